package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.util.Properties;

public class CPISDocumentTxn implements JPISErrors,JPISConstants,SMSfOpenMode{
  
  /**
   * Timing marks written by GetFileName_MT. They are shared statics, so concurrent calls overwrite
   * each other's values.
   */
  public static long time1 = 0;
  public static long time2 = 0;
  public static long time3 = 0;
  public static long time4 = 0;
  
  private static int NO_OF_RETRYS=5;

  /**
   * Resolves where a document's image is stored. On success with SMS type 1, FileName receives the
   * full file path and Label the SMS label; oSiteName is filled by the server lookup. Invalid
   * arguments raise -6001, and connection or lookup failures raise the server's error code.
   */
  public static void GetFileName_MT(JtsConnection JtsCon,String JtsAddress,short PortId,String cabinetName,short SiteId,short VolumeId,int DocIndex,String UserIndex,JPDBString oSiteName ,JPDBString FileName,JPDBString Label)
        throws JPISException {
   
		time1 = System.currentTimeMillis();
		if (CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = After entering GetFileName_MT:\r\n\t" +
																		"<VolumeId>" + VolumeId + "</VolumeId>" +
																		" <SiteId>" + SiteId + "</SiteId>" +
																		" <DocIndex>" + DocIndex + "</DocIndex>"
																);
		}
		JtsImgSrvr JtsIsrvr=null;
		JPISIsIndex IsIndex       =new JPISIsIndex();
		boolean JtsCloseConFlag = false;
        String message=null;
		String ISEncoding = CImageServer.ISEncoding;
        
        String SecretWordAlgorithm = null;
        String EncrKey = null;
        String EFileName = null;
            
	      try
	      {

	          // A null JtsCon is allowed when JtsAddress is given, and vice versa; only both null
	          // is rejected.
	          if((JtsCon==null)&& (JtsAddress==null))
	          {
	             CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT",
	                   "Invalid Socket Handle or Connection parameters to connect to " +
		                   "Transaction Server.",false,null);
	             message= "GetFileName_MT : Invalid Socket Handle or Connection parameters to connect to " +
	              				"Transaction Server.";
	             throw new JPISException(-6001,message);
	          }
	         else
	         if(PortId<0 || PortId>65535)
	         {
	               CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT",
	                                      "Invalid PortId specified.",false,null);
	               message= "GetFileName_MT : Invalid PortId  : "+ PortId + "specified .";
	               throw new JPISException(-6001,message);
	         }
	         else
	         if(cabinetName==null)
	         {
	               CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT",
	                                       "Invalid cabinet name specified.",false,null);
	               message= "GetFileName_MT : Invalid cabinet name  : "+ cabinetName + "specified .";
	               throw new JPISException(-6001,message);
	         }
	         else
	         if(VolumeId<=0)
	         {
	               CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT",
		                                       "Invalid VolumeId specified.",false,null);
	               message= "GetFileName_MT : Invalid VolumeId  : "+ VolumeId + "specified .";
	               throw new JPISException(-6001,message);
	         }
	         else
	         if(SiteId<=0)
	         {
	               CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT",
	                                       "Invalid SiteId specified.",false,null);
	               message= "GetFileName_MT : Invalid SiteId  : "+ SiteId + "specified .";
	               throw new JPISException(-6001,message);
	         }
	         else
	         if(UserIndex==null)
	         {
	        	 UserIndex= new String("");
	         }

	         // DocIndex of zero is accepted, unlike VolumeId and SiteId, which must be positive.
	         if(DocIndex<0)
	         {
	               CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT",
	                                       "Invalid DocIndex specified.",false,null);
	               message= "GetFileName_MT : Invalid DocIndex  : "+ DocIndex + "specified .";
	               throw new JPISException(-6001,message);
	         }

	   time2 = System.currentTimeMillis();

	   if (CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = Before making JTSConnection:\r\n\t" +
																		"<VolumeId>" + VolumeId + "</VolumeId>" +
																		" <SiteId>" + SiteId + "</SiteId>" +
																		" <DocIndex>" + DocIndex + "</DocIndex>"
																);
		}

	   // Connection source is chosen in priority order: per-cabinet properties from CabAppServer
	   // when the INI was read, then the global JNDI settings, then a new socket to JtsAddress and
	   // PortId, and finally the caller's existing JtsCon. Only the first three open a connection
	   // this method owns, which is why JtsCloseConFlag is set only in them.
	   if( (CImageServer.ISReadIni) && (CImageServer.CabAppServer.get(cabinetName) != null))
	   {
		   try
			{
			    Properties env = new Properties();
			    env = (Properties)CImageServer.CabAppServer.get(cabinetName);
			    
			    String pURL = encodeForLDAP(env.getProperty("PROVIDER_URL"));
			    String inContext = encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY"));
			    String lookupBean = encodeForLDAP(env.getProperty("LOOKUP_BEAN"));
			    String urlPackage = encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX"));
			    String partition = encodeForLDAP(env.getProperty("PARTITION_NAME"));
			    
			    if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = Registered JTS Conection :\r\n\t" +
																				"<PROVIDER_URL>" + pURL + "</PROVIDER_URL>" +
																				" <INITIAL_CONTEXT_FACTORY>" + inContext + "</INITIAL_CONTEXT_FACTORY>" +
																				" <LOOKUP_BEAN>" + lookupBean + "</LOOKUP_BEAN> "
																		);
				}
			    
				JtsIsrvr = new JtsImgSrvr(ISEncoding);

	   		    JtsIsrvr.NGOConnectToServer(pURL, 
	   		    		inContext, 
	   					lookupBean, 
	   					urlPackage, 
	   					partition);
	   		    
	   		    // Set only after NGOConnectToServer returns, so a failed connect never triggers a
	   		    // close on a half-built server object.
	   		    JtsCloseConFlag = true;
	   	    }
	   		catch (JtsException JtsExcep) 
	   		{
	   	    	JtsIsrvr = null;
	   	    	int JtsCode= JtsExcep.getErrorCode();
	   	    	
	   	    	if (CImageServer.IsDebugLogEnabled)
	   			{
	   				CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = JTSConnection failed:\r\n\t" +
	   																			"<VolumeId>" + VolumeId + "</VolumeId>" +
	   																			" <SiteId>" + SiteId + "</SiteId>" +
	   																			" <DocIndex>" + DocIndex + "</DocIndex>" +
	   																			" <JtsCode>" + JtsCode + "</JtsCode>"
	   																);
	   			}
	   	    	
	   	    	CPISGeneral.ErrorLog_MT(5,JtsCode,"GetFileName_MT",
	   	                                      JtsExcep.errorMsg,false,null,JtsExcep);
	   	        message = "GetFileName_MT : " + JtsExcep.errorMsg;
	   	        throw new JPISException(JtsCode,message);
	   		}
		   
	   }
	   else
	   if(CImageServer.IsJNDI)
	   {	
		   try
		   {
			    JtsIsrvr = new JtsImgSrvr(ISEncoding);
			   
				JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, 
												CImageServer.ISJndiContextFactory, 
												CImageServer.ISLookupBean, 
												CImageServer.ISUrlPackagePrefix, 
												CImageServer.ISPartitionName);
				
				JtsCloseConFlag = true;
		   }
		   catch (JtsException JtsExcep) 
		   {
		    	JtsIsrvr = null;
		    	int JtsCode= JtsExcep.getErrorCode();
		    	
		    	if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = JTSConnection failed:\r\n\t" +
																				"<VolumeId>" + VolumeId + "</VolumeId>" +
																				" <SiteId>" + SiteId + "</SiteId>" +
																				" <DocIndex>" + DocIndex + "</DocIndex>" +
																				" <JtsCode>" + JtsCode + "</JtsCode>"
																	);
				}
		    	
		    	CPISGeneral.ErrorLog_MT(5,JtsCode,"GetFileName_MT",
		                                      JtsExcep.errorMsg,false,null,JtsExcep);
		        message = "GetFileName_MT : " + JtsExcep.errorMsg;
		        throw new JPISException(JtsCode,message);
		   }
	   }
	   else
	   if(JtsCon==null)
       {
		   try 
		    {
			    JtsIsrvr = new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
				JtsCloseConFlag = true;
	        }
	   	    catch (JtsException JtsExcep) 
	   	    {
		    	JtsIsrvr = null;
		    	int JtsCode= JtsExcep.getErrorCode();
		    	
		    	if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = JTSConnection failed:\r\n\t" +
																				"<VolumeId>" + VolumeId + "</VolumeId>" +
																				" <SiteId>" + SiteId + "</SiteId>" +
																				" <DocIndex>" + DocIndex + "</DocIndex>" +
																				" <JtsCode>" + JtsCode + "</JtsCode>"
																	);
	   			}
		    	
		    	CPISGeneral.ErrorLog_MT(5,JtsCode,"GetFileName_MT",
	                    JtsExcep.errorMsg,false,null,JtsExcep);
		        message = "GetFileName_MT : " + JtsExcep.errorMsg;
		        throw new JPISException(JtsCode,message);
	        }
       }
       else
       {
           // Wraps the caller's connection; JtsCloseConFlag stays false so the error paths never
           // close a connection this method did not open.
           JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
       }
	   
	   if (CImageServer.IsDebugLogEnabled)
	   {
			CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = After JTSConnection and before NGOISGetDocument:\r\n\t" +
																		"<VolumeId>" + VolumeId + "</VolumeId>" +
																		" <SiteId>" + SiteId + "</SiteId>" +
																		" <DocIndex>" + DocIndex + "</DocIndex>"
															);
	   }
	   
	   JPDBInteger oDocOnRemoteSite	=	new JPDBInteger();
	   JPDBInteger oVolBlockId		=	new JPDBInteger();
	   JPDBString  oVolBlockPath	=	new JPDBString();
	   JPDBInteger oDocOffset		=	new JPDBInteger();
	   JPDBInteger oDocSize		    =	new JPDBInteger();
	   JPDBInteger oSQLStat			= 	new JPDBInteger();
	   JPDBShort oRemoteSiteId		=	new JPDBShort();
	   JPDBShort oRemotePortId		=	new JPDBShort();
	   JPDBString oRemoteSiteAdd	=	new JPDBString();
	 	
	   IsIndex.m_sVolumeId  = VolumeId;
	   IsIndex.m_nDocIndex  = DocIndex;
	 	
	   JPDBString Version			= new JPDBString();
	   JPDBShort DocHeader		= new JPDBShort(); 
	   JPDBShort VolBlockHeader	= new JPDBShort(); 
       JPDBShort DiskId				= new JPDBShort(); 
       JPDBShort OldVolumeId		= new JPDBShort(); 
	   
       JPDBShort oSMSType = new JPDBShort();
       
       JPDBChar oIsEncrypt = new JPDBChar();
       
       JPDBInteger oActualDocSize = new JPDBInteger();
	   JPDBString oFileExt = new JPDBString();
	   JPDBString oFileType = new JPDBString();
	   JPDBString createdDate = new JPDBString();
       
       time3 = System.currentTimeMillis();
       try
       {
             JtsIsrvr.NGOISGetDocument(cabinetName,
		  							   VolumeId,
									   SiteId,
									   DocIndex,
									   UserIndex,
									   oDocOnRemoteSite,
									   oVolBlockId,
									   oVolBlockPath,
								   	   oDocOffset,
									   oDocSize,
									   oSiteName,
									   oRemoteSiteId,
									   oRemoteSiteAdd,
									   oRemotePortId,
									   Version,  
									   DocHeader,
									   VolBlockHeader,
									   DiskId,
									   OldVolumeId,
									   oSQLStat,
									    oSMSType,
									   oIsEncrypt,
									   oActualDocSize,
									   oFileExt,
									   oFileType,
									   createdDate
									);
     
              // A nonzero SQL status is reported through oSQLStat rather than a JtsException. The
              // connection is closed before throwing because the JPISException raised here is not
              // caught by the JtsException handler just below.
              if(oSQLStat.value != 0)
              {
                     CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"GetFileName_MT",
                                            oSQLStat.errorMsg,false,null);
                     
                     if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = NGOISGetDocument failed:\r\n\t" +
																					"<VolumeId>" + VolumeId + "</VolumeId>" +
																					" <SiteId>" + SiteId + "</SiteId>" +
																					" <DocIndex>" + DocIndex + "</DocIndex>" +
																					" <SQLStat>" + oSQLStat.value + "</SQLStat>"
																		);
					 }
                     
                     if(JtsCloseConFlag)
                     {
                    	 JtsIsrvr.NGOCloseConnection();
                     }
                     
                     message = "GetFileName_MT : " + oSQLStat.errorMsg;
                     throw new JPISException(oSQLStat.value,message);
              }
       }
       catch(JtsException Excep)
       {
              int JtsCode= Excep.getErrorCode();
              
              CPISGeneral.ErrorLog_MT(5,JtsCode,"GetFileName_MT",
                                                     Excep.errorMsg,false,null,Excep);
              if (CImageServer.IsDebugLogEnabled)
			  {
				  CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = NGOISGetDocument failed:\r\n\t" +
																				"<VolumeId>" + VolumeId + "</VolumeId>" +
																				" <SiteId>" + SiteId + "</SiteId>" +
																				" <DocIndex>" + DocIndex + "</DocIndex>" +
																				" <JtsCode>" + JtsCode + "</JtsCode>"
																	);
			  }
              
              if(JtsCloseConFlag)
              {
             	 JtsIsrvr.NGOCloseConnection();
              }
              
              message = "GetFileName_MT : " + Excep.errorMsg;
              throw new JPISException(JtsCode,message);
       }
       
       time4 = System.currentTimeMillis();
       
       if (CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = After NGOISGetDocument:\r\n\t" +
																		"<VolumeId>" + VolumeId + "</VolumeId>" +
																		" <SiteId>" + SiteId + "</SiteId>" +
																		" <DocIndex>" + DocIndex + "</DocIndex>"
															);
		}
       
       char IsEncrypt = oIsEncrypt.value;
       
       // These locals shadow the static timing fields of the same names, so the assignments below
       // do not update the class-level time1, time2 and time3.
       long time1=0,time2=0,time3=0;
       
       time1 = System.currentTimeMillis();
       
       JPDBString  ImgFileName = new JPDBString();
       
       // The file name and label are built only when the SMS type is 1; for any other type
       // FileName and Label are left as the caller passed them.
       if(oSMSType.value == 1)
       {
             if(CPISGeneral.BuildImageFileName(VolumeId,oVolBlockId.value,oRemoteSiteId.value,
                                                                  (short)0,(short)0,Version.value,ImgFileName)==false)
              {
             	CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT/BuildImageFileName",
               								"Conversion failed while building Image File Name",false,null);
             	message= "ISAddDoc_MT/BuildImageFileName : Conversion failed while building Image File Name ";
             	throw new JPISException(-6001,message);
             } 
          	
          	JPDBString SMSLabel=new JPDBString();
          	JPDBString SMSFilePath=new JPDBString();
          	// Stat is checked only after the volume attributes are fetched, so a bad SMS path
          	// still costs one server round trip before the error is raised.
          	int Stat=CPISGeneral.ProcessSMSPath(oVolBlockPath.value,SMSLabel,SMSFilePath);
          	
          	Label.value  = SMSLabel.value;
          	time2 = System.currentTimeMillis();
          	
          	if (CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = After ProcessSMSPath:\r\n\t" +
																			"<VolumeId>" + VolumeId + "</VolumeId>" +
																			" <VolBlockId>" + oVolBlockId.value + "</VolBlockId>" + 
																			" <HomeSite>" + SiteId + "</HomeSite>"
																);
			}
          	
          	JPDBString siteName 		= new JPDBString();
			JPDBShort	homeSite        = new JPDBShort();
			JPDBString  volumeName      = new JPDBString();
			JPDBShort   volBlockSize    = new JPDBShort();
			JPDBChar    repType         = new JPDBChar();
			JPDBString  volBlockPath    = new JPDBString();

			JPDBChar volEncrFlag=new JPDBChar();
			JPDBString encrKey=new JPDBString();
			JPDBString passwordAlgorithm=new JPDBString();
			
			JPDBString oEncrServiceClass=new JPDBString();
			JPDBString oneDocumentPerPNFileFlag = new JPDBString();
			JPDBString oneFormat = new JPDBString();
			
			// The SQL status written here is not examined; only oneDocumentPerPNFileFlag is used
			// afterwards.
			JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, 
															IsIndex.m_sVolumeId,
				  									 homeSite, 
				  									siteName,
				  									volumeName,
				  									volBlockSize,  
				  									repType,
				  									volBlockPath,
				  									oSQLStat,
				  									volEncrFlag,
				  									 passwordAlgorithm,		
				  									 encrKey,
				  									 oEncrServiceClass,
				  									 oneDocumentPerPNFileFlag,
				  									 oneFormat
											  ); 												  
          	
          	if(Stat!=0)
          	{
	        	CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT/ProcessSMSPath",
	              								"Invalid SMS label length",false,null);
	        	message= "GetFileName_MT/ProcessSMSPath : Invalid SMS label length";
	        	throw new JPISException(-6001,message);
          	}
           	// The block file name from BuildImageFileName is appended to the directory part
           	// returned by ProcessSMSPath.
           	SMSFilePath.value= SMSFilePath.value.concat(ImgFileName.value);
           	
           	
           	// Types "V" and "U", or a volume flagged one-document-per-file, get a per-document
           	// name derived from the block file path. For example a path ending "blk7" with
           	// DocIndex 42 and extension "pdf" gives "blk7_42.pdf", or "blk7_42_d" when the flag is
           	// "Y"; the flag takes precedence over the type.
           	if(	("V".equals(oFileType.value))|| "U".equals(oFileType.value) || oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y"))
	      	{
           		String strFileName  = "";
           		if(oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y"))
           		{
           		   strFileName = new StringBuilder(SMSFilePath.value).append("_").append(DocIndex).append("_d").toString();
           		}
           		else
           		{
           			strFileName = new StringBuilder(SMSFilePath.value).append("_").append(DocIndex).append(".").append(oFileExt.value).toString();
           		}
           		
           		
           		FileName.value = strFileName;          		
           	
            }
  		    else
    		{
              	FileName.value    = SMSFilePath.value ;
        	}
        }
	            
    }
	   
    catch(Exception e)
    {
      int JtsCode= -1000;
      CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetFileName_MT/Exception",
                                        e.getMessage(),false,null,e);
      message= "GetFileName_MT/Exception : " + e.getMessage();
      if(JtsCloseConFlag)
      {
     	 JtsIsrvr.NGOCloseConnection();
      }
      throw new JPISException(JtsCode,message);
	}
	catch(Error er)
	{
	   int JtsCode= -1000;
	   CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetFileName_MT/Error",
	                                   er.getMessage(),false,null,er);
	   message= "GetFileName_MT/Error : " + er.getMessage();
	   if(JtsCloseConFlag)
	   {
	  	 JtsIsrvr.NGOCloseConnection();
	   }
	   throw new JPISException(JtsCode,message);
	}
	finally
	{
		// Remove the temporary file, if any
		if (EFileName != null)
		{
    		File hFile = new File(EFileName);
    		
    		if (hFile.exists())
    		{
    			hFile.delete();
    		}
		}
	}
   }//GetFileName_MT()
    
    
    /**
     * Adds a document from an in-memory buffer by delegating to AddDocumentFromBuffer1, retrying
     * the specific failure -10156. All arguments are passed through unchanged on every attempt, so
     * the same buffer and index holders are reused across retries.
     */
    public static void AddDocumentFromBuffer(JtsConnection JtsCon,String JtsAddress,short PortId,
    		String cabinetName,short VolumeId,byte[] buffer,JPDBRecoverDocData oDocDBData,String UserIndex,JPISIsIndex NewIsIndex)
    		throws JPISException 
    {
        int count = 0;
        
        // Retry loop around AddDocumentFromBuffer1. A successful attempt breaks out at once, so
        // the count only grows on retried failures. No delay is taken between attempts.
        while (count < NO_OF_RETRYS) 
        {
            try 
            {               	
            	AddDocumentFromBuffer1(JtsCon,JtsAddress,PortId,cabinetName,VolumeId,buffer,oDocDBData,UserIndex,NewIsIndex);                
                break;
            }
            catch (JPISException Excep) 
            {
                // Only error -10156 is retried, and only while attempts remain; any other code, or
                // -10156 on the last attempt, is logged and rethrown unchanged. With NO_OF_RETRYS
                // at 5, the call runs at most five times, so a persistent -10156 surfaces after
                // the fifth failure.
                if (Excep.m_nError != -10156 || count >= NO_OF_RETRYS - 1) 
                {
                    CPISGeneral.ErrorLog_MT(3, Excep.m_nError, "AddDocument_MT", 
                                          Excep.m_strMsg, false, null,Excep);
                	
                    if (CImageServer.IsDebugLogEnabled) 
                	{
                		CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = Exception in AddDocument1_MT:\r\n\t" +
                				"<VolumeId>" + VolumeId + "</VolumeId> <ErrorCode>" + Excep.m_nError + "</ErrorCode>");
                	}
                    throw Excep;
                }
                else 
                {
                	if (CImageServer.IsDebugLogEnabled) 
                	{
                		CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = Error -10156 in AddDocument1_MT retrying...:\r\n\t" +
                				"<VolumeId>" + VolumeId + "</VolumeId> <NoOfAttemptsSoFar>" + (count + 1) + "</NoOfAttemptsSoFar>");
                	}
                	
                    // Incremented only on the retried path; the rethrow branch leaves the loop by
                    // exception, so the while condition never ends the loop silently without
                    // either success or a thrown error.
                    ++count;
                }
            }
        }     
    }
	
	
}//CPISDocumentTxn
