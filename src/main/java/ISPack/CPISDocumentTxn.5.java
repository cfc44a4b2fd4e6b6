package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISBoolean;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISDocRepStat;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISSite;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

public class CPISDocumentTxn implements JPISErrors,JPISConstants, SMSfOpenMode
{
    /**
     * Static timestamps shared by every caller; concurrent calls overwrite each other, so the
     * logged timings describe only one call at a time.
     */
    public static long time1 = 0,time2 = 0,time3 = 0,time4 = 0,time5 = 0,time6 = 0;
    public static long endtime = 0;

	/**
	 * Total number of attempts made by AddDocument_MT, including the first one.
	 */
	private static int NO_OF_RETRYS = 5;

    // Adds a document file to the given volume over a new JTS connection. Documents on
    // encrypted volumes are encrypted into a temporary cache file first, and the document
    // is replicated to the volume's sites unless the replication type is 'L'.
    public static void AddDocument1_MT( 
            String ISProviderURL,
            String ISJndiContextFactory, 
			String ISLookupBean, 
            String cabinetName,
            short VolumeId,
            String FileName,
            JPDBRecoverDocData oDocDBData,
            String UserIndex,
            JPISIsIndex NewIsIndex) throws JPISException
    {
    	time1 = System.currentTimeMillis();
    	if(CImageServer.IsDebugLogEnabled)
    		CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After entering AddDocument_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
        int vSize = 0,lVolBlockId = -1;
        Vector vSiteList = new Vector();
        Vector vVolReplicas = new Vector();
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null;
        
        Hashtable VolumeSitesLocal = new Hashtable();
        String ISEncoding = CImageServer.ISEncoding;
        String SecretWordAlgorithm = null;
        String EncrKey = null;
        String EFileName = null;
        String EncrServiceClass = null;
        StringBuilder EFileDir = null;
        String FileExt = "";
       
        try
        {
	        if(cabinetName==null)						
	        {
	        	CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid cabinet name specified.", false, null);
				message = "AddDocument_MT : Invalid Cabinet Name : " + cabinetName +" specified.";
				throw new JPISException(-6001,message);
	        }
	        JPISCabinetName.setCabinetName(cabinetName);
        	
            // Volume ids must be positive; zero and negative values are rejected before any
            // connection is opened.
            if(VolumeId<=0)
            {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid VolumeId specified.", false, null);
				message = "AddDocument_MT : Invalid Volume ID : " + VolumeId +" specified.";
				throw new JPISException(-6001,message);
			}
            if(UserIndex==null)
				UserIndex=new String("");
            if(FileName==null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Filename specified.", false, null);
				message = "AddDocument_MT : Invalid File Name : " + FileName +" specified.";
				throw new JPISException(-6001,message);
			}
            // NewIsIndex is the output holder and is filled in only after the physical write
            // succeeds.
            if(NewIsIndex==null)
            {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For NewIsIndex:NULL specified.", false, null);
				message = "AddDocument_MT : Invalid Output Parameter For NewIsIndex : " + NewIsIndex +" specified.";
				throw new JPISException(-6001,message);
			}

            if(CImageServer.IsDebugLogEnabled)
            	CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before opening document file:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
            int OrgDocSize;
	        try
	        {
                //********VALIDATE THE DOCUMENT SIZE *************************//
				File hFile = new File(FileName);
				// isFile is false both for a missing path and for a directory, so both are
				// reported as "not found" with -6004.
				boolean fileFlag = hFile.isFile();
                if(!fileFlag)
                {
                    CPISGeneral.ErrorLog_MT(4,-6004,"AddDocument_MT","Specified file " + FileName + " not found.",false,null);
	                message = "AddDocument_MT : Specified File : " + FileName + " not found.";
	                throw new JPISException(-6004,message);
                }
                long OrgActualDocSize = hFile.length();
                // The configured maximum is checked against the real 64-bit length before any
                // clamping takes place.
                if(OrgActualDocSize > CImageServer.MaximumFileSize)
                {
                    CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Invalid Size of Document : " + OrgActualDocSize + " specified for the specified file : " + FileName + ".",false,null);
                    message = "AddDocument_MT : Document Size Exceeded" + "for the specified file : " + FileName + ".";
                    throw new JPISException(-6001,message);
                }
                // Sizes above this cap are clamped rather than rejected, so OrgDocSize fits in an
                // int; a 2,000,000,000 byte file is recorded as 1677721600, while a 1,000 byte
                // file passes through as 1000. The clamp applies only after the MaximumFileSize
                // check has passed.
                if (OrgActualDocSize > 1677721600L) 
                {
                	OrgDocSize = 1677721600;
				}
                else
                {
                	OrgDocSize = (int)OrgActualDocSize;
                }
                // A zero-length source file is rejected, as is a size that File.length reports as
                // zero because it could not be read.
                if(OrgDocSize == 0)
                {
                	CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of source file." + FileName, false, null);
                    message = "AddDocument_MT : Unable to find the size of source file : " + FileName;
                    throw new JPISException(-7000,message);
                }
            }
            catch(NullPointerException Excep)
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","FileName cannot be NULL.",false,null,Excep);
                message = "AddDocument_MT : FileName cannot be NULL.";
                throw new JPISException(-6001,message);
            } 
            catch(SecurityException Excep)
            {
                String Message = Excep.getMessage();
                CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, Excep);
                message = "AddDocument_MT : " + Message;
                throw new JPISException(-7000,message);
            }
				
			// *************	CONNECT TO JTS	*****************	//
			
			time2 = System.currentTimeMillis();
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before connecting JTS:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");

			// The shared static home handler is reset before every connect, so each call builds a
			// new lookup from the URL, factory and bean name passed in.
			JtsConnection.clientServiceHandlerHome = null;

			try
			{
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(ISProviderURL,ISJndiContextFactory,ISLookupBean,"","");
				// The flag records that this method opened the connection, and every later error
				// path closes it only when the flag is set.
				JtsCloseConFlag = true;
			}
			catch(JtsException JtsExcep )
			{
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = JTS Connection failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
				}
				CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT",JtsExcep.errorMsg,false,null,JtsExcep);
			 	message = "AddDocument_MT : " + JtsExcep.errorMsg;
				throw new JPISException(JtsCode,message);
			}
            
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After connecting JTS and before NGOISAddDocument call:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			
                            JPDBShort oHomeSite = new JPDBShort();
                            JPDBString oVolumeName = new JPDBString();
                            JPDBShort oVolBlockSize = new JPDBShort();
                            JPDBString oVolBlockPath = new JPDBString();
                            JPDBInteger oSQLStat = new JPDBInteger();
                            JPDBString oSiteName = new JPDBString();
                            JPDBChar oRepType = new JPDBChar();
                            JPDBChar oVolEncrFlag = new JPDBChar();
                            JPDBString oEncrSecret = new JPDBString();
                            JPDBString oSecretWordAlgorithm = new JPDBString();
                            JPDBString oEncrServiceClass = new JPDBString();
                            JPDBString oneDocumentPerPNFileFlag = new JPDBString();
                            JPDBString oneFormat = new JPDBString();
                            JPDBString createdDate = new JPDBString();
                            char VolEncrFlag;
                            //*************** Get The Volume Attributes ***********//
                            try
                            {
                            	// the volume attributes carry the encryption flag and settings
                            	JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,VolumeId,oHomeSite,oSiteName,oVolumeName,oVolBlockSize,oRepType,oVolBlockPath,oSQLStat,oVolEncrFlag,oSecretWordAlgorithm,oEncrSecret,oEncrServiceClass,oneDocumentPerPNFileFlag,oneFormat);
                            
                             // A non-zero SQL status means the volume attributes could not be
                             // read, so the method stops before any file is encrypted or written.
                             if(oSQLStat.value!=0)
                            {
                                CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT",oSQLStat.errorMsg,false,null);
                                message = " AddDocument_MT : " + oSQLStat.errorMsg;
                            	if(JtsCloseConFlag)
                        			JtsIsrvr.NGOCloseConnection();
                                
                                throw new JPISException(oSQLStat.value,message);
                            }
                             
                            VolEncrFlag = oVolEncrFlag.value;
                            EncrKey = oEncrSecret.value;
                            SecretWordAlgorithm = oSecretWordAlgorithm.value;
                            EncrServiceClass = oEncrServiceClass.value;
                             
                            }
                            catch(JtsException Excep)
                            {
                                int JtsCode = Excep.getErrorCode();
                                CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT",Excep.errorMsg,false,null,Excep);
                                message = " AddDocument_MT : " + Excep.errorMsg;
                            	if(JtsCloseConFlag)
                        			JtsIsrvr.NGOCloseConnection();
                            
                                throw new JPISException(JtsCode,message);
                            }

                                int DocSize;

                                // Only the flag value 'Y' turns on encryption; any other value
                                // stores the original file unchanged.
                                if(VolEncrFlag == 'Y')
                                {
                                	// the encrypted copy goes to a unique directory under the cache dir
									String uniqueDocPath = "abc_" + UUID.randomUUID() + System.nanoTime();
                				    EFileDir = new StringBuilder(CImageServer.CacheDir.getAbsolutePath())
				                    		.append(System.getProperty("file.separator")).append(uniqueDocPath);
				                    		
                				    File dir = new File(new StringBuilder(CImageServer.CacheDir.getAbsolutePath())
                				    		.append(System.getProperty("file.separator"))
                				    		.append(uniqueDocPath).toString());
                				    
                				    if (!dir.exists())
                				    {
                				        dir.mkdirs();
                				    }
                				    
				                    // Only the last path segment is kept, so the encrypted copy
				                    // keeps the source file name inside the unique directory; with
				                    // no separator, lastIndexOf returns -1 and the whole name is
				                    // used.
				                    String tmpFile = FileName.substring( FileName.lastIndexOf(System.getProperty("file.separator"))+1);
				               		
                				    EFileName = new StringBuilder(CImageServer.CacheDir.getAbsolutePath())
                							 .append(System.getProperty("file.separator"))
                							 .append(uniqueDocPath)
                							 .append(System.getProperty("file.separator"))
                							 .append(tmpFile)
                							 .toString();
                        				
                                             try
                                             {
                                                 //Get The Encrypted Class
                                                 if((EncrServiceClass != null) && !EncrServiceClass.equals(""))
                                                 {
														try 
														{
															Class customEncryClass = Class.forName(EncrServiceClass);
															ISEncryptionService obj =  (ISEncryptionService) customEncryClass.newInstance();
															//Passing the user Index as well
														    obj.encryptDoc(FileName,EFileName,UserIndex);
														} 
														catch (ClassNotFoundException cnfe) 
														{
															CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Custom Encrypted Class not found.",false,null,cnfe);
			                                                message = "AddDocument_MT : Custom Encrypted Class not found.";
			                                                throw new JPISException(-6001,message);
														} 
														catch (IllegalAccessException iae) 
														{
															CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Not able to access Custom Encryption.",false,null,iae);
			                                                message = "AddDocument_MT : Not able to access Custom Encryption.";
			                                                throw new JPISException(-6001,message);
														} 
														catch (IllegalArgumentException iaex) 
														{
															CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Illegal argument in custom encryption method.",false,null,iaex);
			                                                message = "AddDocument_MT : Illegal argument in custom encryption method.";
			                                                throw new JPISException(-6001,message);
														} 
														catch (Exception e) 
														{
															String Message = e.getMessage();
		                									CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, e);
						                      				message = "AddDocument_MT : " + Message;
			                                                throw new JPISException(-7000,message);
														}
												
												 }
										         else	// built-in encryption
												 {
										        	 CPISSecureTxn.EncryptDoc_MT(FileName,SecretWordAlgorithm,EncrKey,EFileName);
										         }
                                      }
                                      catch(JPISException ISExcep)
                                      {
                                          if(JtsCloseConFlag)
                                    			JtsIsrvr.NGOCloseConnection();
                                          
                                        throw ISExcep;
                                      }

                                    //******** VALIDATE THE DOCUMENT SIZE *************************//

                                     try
                                      {
                                          File hFile = new File(EFileName);
                    				      boolean fileFlag = hFile.isFile();
                    				      if(!fileFlag)
                    				      {
                    				          CPISGeneral.ErrorLog_MT(4,-6004,"AddDocument_MT","Specified Encrypted file " + EFileName + " not found.",false,null);
                    		                  message = "AddDocument_MT : Specified Encrypted File : " + EFileName + " not found.";
                    		                  throw new JPISException(-6004,message);
                    				      }
                    				      // The encrypted size can differ from the original, so
                    				      // DocSize is taken from the encrypted file, while
                    				      // OrgDocSize is still passed separately to the database.
                    				      DocSize = (int)hFile.length();

                                          // A zero-length encrypted output is treated as a failed
                                          // encryption and rejected with -7000.
                                          if (DocSize == 0)
                                          {
                                              CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of Encrypted file." + EFileName, false, null);
                                              message = "AddDocument_MT : Unable to find the size of Encrypted file : " + EFileName;
                                              throw new JPISException(-7000, message);
                                          }
                                      }
                                      catch (NullPointerException Excep)
                                      {
                                          CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Encrypted FileName cannot be NULL.", false, null, Excep);
                                          message = "AddDocument_MT : Encrypted FileName cannot be NULL.";
                                          throw new JPISException(-6001, message);
                                      }
                                      catch (SecurityException Excep)
                                      {
                                          String Message = Excep.getMessage();
                                          CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, Excep);
                                          message = "AddDocument_MT : " + Message;
                                          throw new JPISException(-7000, message);
                                      }
                                       // ********END********** VALIDATE THE DOCUMENT SIZE ******************//
                                }
                                else
                                    DocSize = OrgDocSize;

                                   
                            JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
                            JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();

                            // Fresh holders are created so nothing left over from the attribute
                            // call can be read as a result of the addition.
                            oSQLStat = new JPDBInteger();
                            JPDBInteger oDocIndex = new JPDBInteger();
                            JPDBInteger oVolBlockId = new JPDBInteger();
                            oVolBlockPath = new JPDBString();
                            JPDBInteger oDocOffset = new JPDBInteger();
                            oVolumeName = new JPDBString();
                            oVolBlockSize = new JPDBShort();
                            JPDBChar oReplicateType = new JPDBChar();

                            oHomeSite = new JPDBShort();
                            JPDBString oHomeAdd = new JPDBString();
                            JPDBShort oHomePort = new JPDBShort();

                            JPDBShort oSMSType = new JPDBShort();
                            JPDBString oFileType = new JPDBString();
                         
                            // The extension is whatever follows the last dot in the full path,
                            // trimmed; with no dot, FileExt stays empty.
                            int fileExtPos = FileName.lastIndexOf(".");
                            if(fileExtPos > -1)
                            	FileExt = FileName.substring(fileExtPos+ 1).trim();
                            
                            time3 = System.currentTimeMillis();
				           // *************** Add Document to Database ****************** //
				            try
							{
                                    JtsIsrvr.NGOISAddDocument(cabinetName,VolumeId,DocSize,UserIndex,
                                                         oDocIndex,oVolBlockId,oVolBlockPath,oDocOffset,
                                                         oVolumeName,oVolBlockSize,oReplicateType,
                                                         oHomeSite,oHomeAdd,oHomePort,oSQLStat,oSMSType,OrgDocSize,VolEncrFlag,FileExt,oFileType,createdDate);
							 	// Status 60040 is not treated as a failure here; it falls through
							 	// to the volume block creation loop below, and every other
							 	// non-zero status closes the connection and is thrown.
							 	if(oSQLStat.value!=0 && oSQLStat.value!=60040)
								{
									CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT/NGOISAddDocument",oSQLStat.errorMsg,false,null);
									if(CImageServer.IsDebugLogEnabled)
										CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <SQLStat>" + oSQLStat.value +"</SQLStat>");
									if(JtsCloseConFlag)
										JtsIsrvr.NGOCloseConnection();
			 						message = "AddDocument_MT/NGOISAddDocument : " + oSQLStat.errorMsg;
									throw new JPISException(oSQLStat.value,message);	
								}
							}
							catch(JtsException Excep)
							{
								int JtsCode = Excep.getErrorCode();
								CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT/NGOISAddDocument",Excep.errorMsg,false,null,Excep);
								if(CImageServer.IsDebugLogEnabled)
									CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
								 message = "AddDocument_MT/NGOISAddDocument : " + Excep.errorMsg;
								if(JtsCloseConFlag)
			 						JtsIsrvr.NGOCloseConnection();
								throw new JPISException(JtsCode,message);
							}
				

				time4 = System.currentTimeMillis();
			    if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After NGOISAddDocument:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <DocOffset>" +oDocOffset.value + "</DocOffset> <DocIndex>" +oDocIndex.value+ "</DocIndex> <VolBlockId>" +oVolBlockId.value + "</VolBlockId>");
				// Holds the block from the first addition; the creation loop below replaces it
				// when status 60040 came back.
				lVolBlockId = oVolBlockId.value;
				String Version = "4.0";
					// 60040: a new volume block has to be created before the document can be added
					if(oSQLStat.value==60040)
					{
					    if(CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = In CreateVolBlock:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
						// The loop repeats while the database answers 60040 again, so each pass
						// creates one more intermediate block and retries the addition against it;
						// lVolBlockId always ends up holding the block id from the latest call.
						do
						{
								oBlockRecInfo.m_sHomeSite = oHomeSite.value;
								oBlockRecInfo.m_strDefVolumePath = oVolBlockPath.value;
								oBlockRecInfo.m_strVolumeName = oVolumeName.value;
								oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
								oBlockRecInfo.m_cReplicateType = oReplicateType.value;
								oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value;
								boolean bError = false;
								short   port = 0;
								String tempstr1 = ""; 
								String tempstr2 = "";
								                                
								try 
								{
                                    tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value, cabinetName);
                                    tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value, cabinetName);
									try
									{
			                        	// A port string that does not fit a short, such as
			                        	// "70000", sets bError and sends the call down the
			                        	// database address path instead of failing.
			                        	port = Short.parseShort(tempstr2);
								    }
									catch(NumberFormatException e)
									{
										bError = true;
									}
									if(CImageServer.IsDebugLogEnabled)
										CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
									
									// The SMS address from the ini file is used only when both the
									// IP and the port are non-empty and the port parses as a
									// short; otherwise the home address and port returned by the
									// database are used.
									if(!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !bError)
									{
										CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
							            CPISIOInterface.ISCreateIntermediateVolBlock_MT( VolumeId,
								            								   oHomeSite.value,
								            	                               oBlockRecInfo,
								            	                               tempstr1,
								            	                               port,
								            	                               oVolBlockId.value,
								            	                               Version);
									}
									else
									{
										CPISIOInterface.ISCreateIntermediateVolBlock_MT( VolumeId,
								            								   oHomeSite.value,
								            	                               oBlockRecInfo,
								            	                               oHomeAdd.value,
								            	                               oHomePort.value,
								            	                               oVolBlockId.value,
								            	                               Version,cabinetName,
								            	                               oSMSType.value,JtsIsrvr);
									}
									if(CImageServer.IsDebugLogEnabled)
										CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <VolBlockId>" + oVolBlockId.value  + "</VolBlockId>");
								}
								catch(JPISException ISExcep)
								{
									if(CImageServer.IsDebugLogEnabled)
										CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = ISCreateIntermediateVolBlock_MT failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + ISExcep.m_nError  + "</ErrorCode>");
		 							if(JtsCloseConFlag)
				 								JtsIsrvr.NGOCloseConnection();
		 							throw ISExcep;									
								}
								// The block id is captured before oVolBlockId is replaced with a
								// fresh holder, so the block that was just created is the one
								// passed in as the existing block to the next database call.
								lVolBlockId = oVolBlockId.value;
								oVolBlockId = new JPDBInteger();
                                
							    try 
								{      
									JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName,VolumeId, DocSize, UserIndex,
																			 lVolBlockId, oDocIndex, oVolBlockId, oVolBlockPath,
																			 oDocOffset, oVolumeName, oVolBlockSize, oReplicateType,
																			 oHomeSite, oHomeAdd, oHomePort, oSQLStat, OrgDocSize , VolEncrFlag,FileExt,oFileType);
								    lVolBlockId=oVolBlockId.value;
									if(oSQLStat.value!=0 && oSQLStat.value != 60040)
									{
										CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT/NGOISAddDocWithVolBlockCreation",oSQLStat.errorMsg,false,null);
										if(CImageServer.IsDebugLogEnabled)
											CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <SQLStat>" + oSQLStat.value +"</SQLStat>");
										if(JtsCloseConFlag)
			 								JtsIsrvr.NGOCloseConnection();
										message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + oSQLStat.errorMsg;
										throw new JPISException(oSQLStat.value,message);	
									}
								}
								catch(JtsException Excep)
								{
									int JtsCode = Excep.getErrorCode();
									CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT/NGOISAddDocWithVolBlockCreation",Excep.errorMsg,false,null,Excep);
								if(CImageServer.IsDebugLogEnabled)
											CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode +"</JtsCode>");
									 
									// If the database addition fails after the block was
									// physically created, the block is removed again so the store
									// and the database stay in step; a failure of this cleanup is
									// only logged, and the original JTS error is what gets thrown.
									try
									{
										if(!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !bError)
										{
											CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
											CPISIOInterface.ISDeleteVolBlock_MT( VolumeId,
													   oHomeSite.value,
													   lVolBlockId,
													   oVolBlockPath.value,
													   tempstr1,
                                            	       port,
													   (short) -1,
													   (short) -1, Version);
										}
										else
										{
											CPISIOInterface.ISDeleteVolBlock_MT( VolumeId,
                        									   oHomeSite.value,
                        									   lVolBlockId,
                        									   oVolBlockPath.value,
                        									   oHomeAdd.value,
                        									   oHomePort.value,
                        									   (short) -1,
                        									   (short) -1, Version);
										}
									}
									catch(JPISException ISExcep)
									{
										CPISGeneral.ErrorLog_MT(1,ISExcep.m_nError,"AddDocument_MT/DeleteVolume_MT","ISDeleteVolBlock failed for VolBlockId = " + oVolBlockId.value + " " + ISExcep.m_strMsg,false,null,ISExcep);
									}
									 
									message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + Excep.errorMsg;
			 					if(JtsCloseConFlag)
			 							JtsIsrvr.NGOCloseConnection();
                                throw new JPISException(JtsCode,message);
								}
								if(CImageServer.IsDebugLogEnabled)
											CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After NGOISAddDocWithVolBlockCreation :\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
						}while(oSQLStat.value==60040);
					}
				// The recovery record carries the final document index and the size of the stored
				// file, whether encrypted or not.
				oDocRecInfo.m_nDocIndex = oDocIndex.value;
				oDocRecInfo.m_nDocSize = DocSize;
				 try
				{
					boolean bError = false;
					short   port = 0;
					String tempstr1 = ""; 
					String tempstr2 = "";
										
					tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value, cabinetName);
					tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value, cabinetName);
					try
					{
		            	port = Short.parseShort(tempstr2);
				    }
					catch(NumberFormatException e)
					{
						bError = true;
					}
			     if(CImageServer.IsDebugLogEnabled)
			    	 CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before ISAddDoc_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
				 time5 = System.currentTimeMillis();
					// Encrypted volumes store the encrypted cache copy EFileName, while plain
					// volumes store the caller's FileName directly; DocSize was computed from the
					// same file that is written here.
					if(VolEncrFlag == 'Y')
					{
						if(!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !bError)
						{
							CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
							CPISIOInterface.ISAddDoc_MT(   VolumeId,
									oHomeSite.value,
									lVolBlockId,
									oVolBlockPath.value,
									oDocRecInfo,
									oDocDBData ,
									EFileName,
									oDocOffset.value,
									tempstr1,
									port,
									Version,oDocIndex,FileExt,oFileType.value,oneDocumentPerPNFileFlag);
						}
						else
						{
						CPISIOInterface.ISAddDoc_MT(   VolumeId,
		        							oHomeSite.value,
		        							lVolBlockId,
		        							oVolBlockPath.value,
		        							oDocRecInfo,
		        							oDocDBData ,
		        							EFileName,
		        							oDocOffset.value,
		        							oHomeAdd.value,
		        							oHomePort.value,
		        							Version,cabinetName,oSMSType.value,JtsIsrvr,oDocIndex.value,FileExt,oFileType.value,oneDocumentPerPNFileFlag,oneFormat,createdDate);
								}
					}
					else
					{
						if(!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !bError)
						{
							CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
							CPISIOInterface.ISAddDoc_MT(   VolumeId,
									oHomeSite.value,
									lVolBlockId,
									oVolBlockPath.value,
									oDocRecInfo,
									oDocDBData,
									FileName,
									oDocOffset.value,
									tempstr1,
									port,Version,oDocIndex,FileExt,oFileType.value,oneDocumentPerPNFileFlag);
						}
						else
						{
						CPISIOInterface.ISAddDoc_MT(   VolumeId,
		        							oHomeSite.value,
		        							lVolBlockId,
		        							oVolBlockPath.value,
		        							oDocRecInfo,
		        							oDocDBData,
		        							FileName,
		        							oDocOffset.value,
		        							oHomeAdd.value,
		        							oHomePort.value,
		        							Version,cabinetName,oSMSType.value,JtsIsrvr,oDocIndex.value,FileExt,oFileType.value,oneDocumentPerPNFileFlag,oneFormat,createdDate);
								}
					}
				 time6 = System.currentTimeMillis();
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After ISAddDoc_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
				}
				catch(JPISException ISExcep) // ISAddDoc_MT failed, remove the document entry again
				{
                    if(CImageServer.IsDebugLogEnabled)
                    	CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = ISAddDoc_MT failed Deleting Doc from DB:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + ISExcep.m_nError  + "</ErrorCode>");
					try
					{
						JtsIsrvr.NGOISDeleteDoc(cabinetName, VolumeId,oDocIndex.value , oSQLStat);
						if  (oSQLStat.value!=0)
	    				{
	    					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT/NGOISDeleteDoc",oSQLStat.errorMsg,false,null);
	    				}
					}
					catch(JtsException Excep)
					{
						int JtsCode = Excep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT/NGOISDeleteDoc",Excep.errorMsg,false,null,Excep);
					}
					if(JtsCloseConFlag)
	 					JtsIsrvr.NGOCloseConnection();
					throw ISExcep;
				}
				 // The volume id and the final document index are published only after both the
				 // database row and the physical write have succeeded.
				 NewIsIndex.m_sVolumeId = VolumeId;
				 NewIsIndex.m_nDocIndex = oDocIndex.value;
		
			// ******* Replication type L: nothing to replicate ******* //	 
		   if(oReplicateType.value=='L')
		    {
		        endtime = System.currentTimeMillis();
					if(CImageServer.ISPACKTIMELOG)
					{
						// The tab-separated columns are, in order, validation, attribute read plus
						// encryption, database addition, block creation plus SMS lookup, the
						// physical write, and the remainder; the total runs from entry to return.
						String TimeMessage = "Time taken by file: " + FileName + " in AddDocument_MT\t\t" + (time2 - time1) + "\t" + (time3 - time2) + "\t" + (time4 -time3) + "\t" + (time5 -time4) + "\t" + (time6 -time5) + "\t"+(endtime -time6) + "\tTotal Time : " + (endtime -time1);
						CPISGeneral.ErrorLog_MT(0,0,"AddDocument_MT",TimeMessage,false,null);
					}
					
			    if(CImageServer.IsDebugLogEnabled)
			    	CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before returning from AddDocument_MT for replication type 'L':\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <DocIndex>" + oDocIndex.value + "</DocIndex> <FileName>" + FileName + "</FileName>");
			        
			    if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				return;
		    }
		
			// ********************** Create Replicaset ***************** //
			      
			try
			{
				JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);
				
				if(oSQLStat.value!=0)
				{
				    if(CImageServer.IsDebugLogEnabled)
				    	CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + oSQLStat.value  + "</ErrorCode>");
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT/NGOISGetSitesForAllVolumes",oSQLStat.errorMsg,false,null);
					if(JtsCloseConFlag)
 						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,oSQLStat.errorMsg);
				}
			}
			catch(JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
			    if(CImageServer.IsDebugLogEnabled)
			    	CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode  + "</JtsCode>");
				CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT/NGOISGetSitesForAllVolumes",Excep.errorMsg,false,null,Excep);
                message = "AddDocument_MT/NGOISGetSitesForAllVolumes : " + Excep.errorMsg;
	            if(JtsCloseConFlag)
	 				JtsIsrvr.NGOCloseConnection();

	            throw new JPISException(JtsCode,message);	
			}
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After NGOISGetSitesForAllVolumes:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
		
			// build the volume to sites table
			CPISGeneral.PrepareSitesForVolume(vVolReplicas,VolumeSitesLocal);
				
			// The table is keyed by Short, so the primitive volume id is boxed to Short for the
			// lookup; a volume with no sites, or an empty list, returns after the document was
			// already added at its home site.
			vSiteList = (Vector) VolumeSitesLocal.get(new Short(VolumeId));
			if(vSiteList == null || (vSize = vSiteList.size()) == 0)
			{
				if(JtsCloseConFlag)
 					JtsIsrvr.NGOCloseConnection();
				return;
			} 	
			JPDBISSite[] oSiteList = new JPDBISSite[vSize];
			if(vSiteList != null)
				{
							// vSiteList cannot be null here, so this re-reads the same size and
							// replaces the array allocated just above.
							vSize = vSiteList.size();
							oSiteList = new JPDBISSite[vSize];
							vSiteList.copyInto(oSiteList);
				}
		    
			// Each site starts with status false; the entries line up by index with oSiteList.
			JPISDocRepStat []oRepStatList = new JPISDocRepStat[vSize];
			
			for(int i = 0; i < vSize; i ++)
			{
				// The site id is copied from the matching oSiteList entry.
				oRepStatList[i] = new JPISDocRepStat();
				oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
				oRepStatList[i].m_bDocStatus = false;
			}		
			
			// *********** Prepare replication as client ***********//
				
			if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before CPISReplication:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
				// This constructor is called only for its side effects and its object is
				// discarded; it takes the document details that the per-site threads below are
				// built without.
				new CPISReplication(JtsIsrvr,
									cabinetName,
									VolumeId,
									oDocIndex.value,
									DocSize,
									oHomeSite.value,
									UserIndex,
                                    oDocRecInfo,
                                    oDocDBData,
                                    FileName,
									null,1);	
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After CPISReplication:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
				
				// A single shared flag is handed to every replication thread, so any one site
				// failure makes the whole call report -6025.
				JPISBoolean Error1 = new JPISBoolean(false);
				//********** Start replication of the document to each site *************** //
				for(int i = 0; i < vSize; i ++)
				{
							// One thread per site, each given the site's path and port together
							// with the shared error flag.
							CPISReplication replicas = new CPISReplication(	JtsIsrvr,
																	oRepStatList[i].m_sSiteId,
																	oSiteList[i].m_strPath,
																	oSiteList[i].m_nPortId,
																	Error1);
                                replicas.start();
				}
			if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After CPISReplication loop:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			
				// wait for all replication threads to finish
				while(CPISReplication.replicationGroup.activeCount()!= 0)
				{
			                    try { Thread.sleep(1000); } catch(Exception e) {CImageServer.writeErrorLog(cabinetName, "", e);}
				}
				
				if(JtsCloseConFlag)
 					JtsIsrvr.NGOCloseConnection();
			    
				// The document is already stored at the home site and is not removed when
				// replication fails; the caller only receives -6025.
				if(Error1.getValue())
				{
				  JPISException excp = new JPISException(-6025, "Error in document addition");
				  CPISGeneral.ErrorLog_MT(3, -6025, "AddDocument_MT", "Error in document addition", false,null);
			    if(CImageServer.IsDebugLogEnabled)
			    	CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT =Error in document addition:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <Error>" + Error1.getValue()  + "</Error>");
					if(JtsCloseConFlag)
		 					JtsIsrvr.NGOCloseConnection();
					throw excp;
				}
				else if(JtsCloseConFlag)
 						JtsIsrvr.NGOCloseConnection();
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before returning from AddDocument_MT for replication type 'A':\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			
		}
		catch(Exception e)
		{
			// The value -1000 is passed as both the log level and the error code here.
			int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode, "AddDocument_MT/Exception", e.getMessage(), false,null,e);
            message = "AddDocument_MT/Exception : " + e.getMessage();
            if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode,message);	
        }
		catch(Error er)
		{
			int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode, "AddDocument_MT/Error", er.getMessage(), false,null,er);
            message = "AddDocument_MT/Error : " + er.getMessage();
            if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode,message);	
        }
		finally
		{
			// remove the temporary encrypted file and its directory
			try
			{
				if(EFileName != null )
				{
					Path path = Paths.get(EFileName);
					if(Files.exists(path))
						Files.delete(path);
					
					Path directory = Paths.get(EFileDir.toString());
					// Files.delete removes only an empty directory, so the encrypted file has to
					// be deleted first.
					if (Files.exists(directory) && Files.isDirectory(directory))
						Files.delete(directory);
				}
			}
			catch (Exception e) 
			{
				CPISGeneral.ErrorLog(3,-6001,"AddDocument_MT",e.getMessage());
				
			}
	 	}
	}
	
    // Adds the document, retrying up to NO_OF_RETRYS times while the addition fails with error -10156.
     public static void AddDocument_MT( JtsConnection JtsCon,
            String JtsAddress,
            short PortId,
            String cabinetName,
            short VolumeId,
            String FileName,
            JPDBRecoverDocData oDocDBData,
            String UserIndex,
            JPISIsIndex NewIsIndex,
            String tranFlag) throws JPISException
    {
        // Error -10156 is retried up to NO_OF_RETRYS attempts in total; on the last attempt, or
        // for any other code, the exception is logged and rethrown.
        for (int count=0;count<NO_OF_RETRYS;count++)
        {
            try
            {
                AddDocument1_MT(JtsCon,JtsAddress,PortId,cabinetName,VolumeId,FileName,oDocDBData,UserIndex,NewIsIndex,tranFlag);
                // The first success ends the loop, so a document is added at most once per call.
                break;
            }
            catch(JPISException Excep)
            {
    // The count check makes the final attempt rethrow even -10156 instead of leaving the loop
    // silently with no document added.
    if(Excep.m_nError==-10156 && count<NO_OF_RETRYS-1)
    {
	if(CImageServer.IsDebugLogEnabled)
        	CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Error -10156 in AddDocument1_MT retrying...:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <NoOfAttemptsSoFar>" + (count+1) + "</NoOfAttemptsSoFar>");
		continue;
    }
    else
    {
        CPISGeneral.ErrorLog_MT(3,Excep.m_nError,"AddDocument_MT",Excep.m_strMsg,false,null,Excep);
	if(CImageServer.IsDebugLogEnabled)
        	CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Exception in AddDocument1_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + Excep.m_nError  + "</ErrorCode>");
        throw Excep;	
    }
            }
        }
     }

}
