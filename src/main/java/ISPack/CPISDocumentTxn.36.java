package ISPack;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBLong;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.util.Properties;

/**
 * Transaction helpers for the image server. The fields below hold timestamps from the latest call
 * and are shared by every thread that calls into this class.
 */
public class CPISDocumentTxn implements JPISErrors,  JPISConstants, SMSfOpenMode
{

    /**
     * Timestamps used only for the timing log when ISPACKTIMELOG is set. Concurrent calls
     * overwrite each other's values.
     */
    public static long time1 = 0, time2 =0,  time3=0, time4=0, time5=0, time6=0;
    public static long endtime=0;

    /***************************************************************************
    Function Name :GetDocSize_MT
    Description    : This function gets the size of a document through the transaction server
    Input Parameters    : JtsCon - Connection to transaction server. The connection can be null.
						  JtsAddress - Address of the transaction server
						  PortId - Port id for connecting to transaction server
						  cabinetName - Name of the cabinet
						  SiteId - Site ID where document is stored
						  VolumeId - Volume ID where document is stored
                          DocIndex - DocumentID
                          UserIndex - UserId for accessing Document (for security)  
    Output Parameters   : docSize - Size of the document 
    Throws              : JPISException on error
    *******************************************************************************/
    public static void  GetDocSize_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName,
                                        short SiteId,  short VolumeId, int DocIndex, String UserIndex, JPDBLong docSize)
                                            throws JPISException 

    {
		if (CImageServer.IsDebugLogEnabled)
   		{
        		CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = After entering GetDocSize_MT:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>");
		}
			JtsImgSrvr  		JtsIsrvr = null;
			String      		DocFileName = null;
			JPISIsIndex 		IsIndex = new JPISIsIndex();
 			boolean 			JtsCloseConFlag = false;    // Flag for whether connection made to Jts should be closed or not.
			String  			message = null;            
			String				ISEncoding = CImageServer.ISEncoding; 
		    	String SecretWordAlgorithm = null;
		    	String EncrKey = null;
			String EFileName = null;  
                        String EncrServiceClass=null;	
			try   
	        	{
        			// A caller may pass an open connection or an address, but at least one must be
        			// given.
        			if((JtsCon == null) && (JtsAddress == null))
        			{
            				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocSize_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
                            message = "GetDocSize_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                            throw new JPISException( -6001 , message);
       			}
		       		 // Check the PortId 
        			if(PortId < 0  || PortId > 65535) 
        			{
            				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocSize_MT", "Invalid PortId specified.",false,null);
           				message = "GetDocSize_MT : Invalid PortId  : "+ PortId + "specified .";
             				throw new JPISException( -6001 , message);
            		 }
            		if(cabinetName== null) 
        		{
            				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocSize_MT", "Invalid cabinet name specified.",false,null);

           				 message = "GetDocSize_MT : Invalid cabinet name  : "+ cabinetName + "specified .";
             				throw new JPISException( -6001 , message);

        		}
            		// The cabinet name is registered before the remaining checks, so it is set
            		// even if a later check fails.
            		JPISCabinetName.setCabinetName(cabinetName);
            		// VolumeId and SiteId must be strictly positive. DocIndex may be zero but not
            		// negative.
            		if(VolumeId <= 0)
        		{ 
               				 CPISGeneral.ErrorLog_MT(3, -6001, "GetDocSize_MT", "Invalid VolumeId specified.",false,null);
              				 message = "GetDocSize_MT : Invalid VolumeId  : "+ VolumeId + "specified .";
               				 throw new JPISException( -6001 , message);
            		}
        		else if(SiteId <= 0)
        		{
              				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocSize_MT", "Invalid SiteId specified.",false,null);
                			message = "GetDocSize_MT : Invalid SiteId  : "+ SiteId + "specified .";
                			throw new JPISException( -6001 , message);
        		}
			// A missing user index is sent as an empty string rather than null.
			if(UserIndex == null)
			{
				UserIndex = new String("");
			}
					// Validate the DocId
			if(DocIndex < 0)
			{
                		CPISGeneral.ErrorLog_MT(3, -6001, "GetDocSize_MT", "Invalid DocIndex specified.",false,null);
                                message = "GetDocSize_MT : Invalid DocIndex  : "+ DocIndex + "specified .";
                               throw new JPISException( -6001 , message);
			}
			 long time2 = System.currentTimeMillis();

			if (CImageServer.IsDebugLogEnabled)
			{
        			CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = Before making JTSConnection:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>");
			}
			// The connection is chosen in this order: settings stored for this cabinet when the
			// ini is read, then the global JNDI settings, then a new socket connection when no
			// connection is passed in. Only if none of these apply is the caller's connection
			// wrapped. In the first three cases JtsCloseConFlag is set, so only connections opened
			// here are ever closed here.
			if (CImageServer.ISReadIni && CImageServer.CabAppServer.get(cabinetName) != null)
			{
                    try
                    {
                        String pURL = null;
                        String inContext = null;
                        String LookupBean = null;
                        String UrlPackage = null;
                        String PartitionName = null;
                        Properties env = new Properties();
                        env=(Properties)CImageServer.CabAppServer.get(cabinetName);
                        pURL = env.getProperty("PROVIDER_URL");
                        // Each stored setting passes through encodeForLDAP before it is used as a
                        // lookup parameter.
                        pURL=encodeForLDAP(pURL);
                        inContext = env.getProperty("INITIAL_CONTEXT_FACTORY");
                        inContext=encodeForLDAP(inContext);
                        LookupBean = env.getProperty("LOOKUP_BEAN");
                        LookupBean=encodeForLDAP(LookupBean);
                        UrlPackage = env.getProperty("URLPACKAGE_PREFIX");
                        UrlPackage=encodeForLDAP(UrlPackage);
                        PartitionName = env.getProperty("PARTITION_NAME");
                        PartitionName=encodeForLDAP(PartitionName);
						if (CImageServer.IsDebugLogEnabled)
						{
                    		CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = Registered JTS Conection :\r\n\t"+"<PROVIDER_URL>"+pURL+"</PROVIDER_URL> <INITIAL_CONTEXT_FACTORY>"+inContext+"</INITIAL_CONTEXT_FACTORY> <LOOKUP_BEAN>"+LookupBean+"</LOOKUP_BEAN> ");
						}
						JtsIsrvr = new JtsImgSrvr ( ISEncoding );
						JtsIsrvr.NGOConnectToServer(pURL, inContext, LookupBean, UrlPackage, PartitionName);
                        JtsCloseConFlag = true;
                    }
					catch( JtsException JtsExcep ) 
					{
							// The handle is cleared on failure so that nothing below treats it as
							// connected.
							JtsIsrvr = null;
							int JtsCode = JtsExcep.getErrorCode(); 
							if (CImageServer.IsDebugLogEnabled)
							{
        							CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = JTSConnection failed:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <JtsCode>"+JtsCode+"</JtsCode>");
							}
							CPISGeneral.ErrorLog_MT(5,  JtsCode, "GetDocSize_MT", JtsExcep.errorMsg,false,null,JtsExcep);
							message = "GetDocSize_MT : "+ JtsExcep.errorMsg ;
							throw new JPISException(JtsCode, message);
					}
			}
			else if (CImageServer.IsJNDI == true)
            {
                    try
                    {
                       
                        JtsIsrvr = new JtsImgSrvr ( ISEncoding );
                        JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                        JtsCloseConFlag = true;
                    }
                    catch( JtsException JtsExcep )
                    {
                            JtsIsrvr = null;
                            int JtsCode = JtsExcep.getErrorCode();
                            if (CImageServer.IsDebugLogEnabled)
                            {
                                    CImageServer.writeImageServerDebugLog(cabinetName, 
								"GetDocSize_MT = JTSConnection failed:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <JtsCode>"+JtsCode+"</JtsCode>");
                            }
                            CPISGeneral.ErrorLog_MT(5,  JtsCode, "GetDocSize_MT", JtsExcep.errorMsg,false, null, JtsExcep);
                            message = "GetDocSize_MT : "+ JtsExcep.errorMsg ;
                            throw new JPISException(JtsCode, message);
                    }
            }
			else if (JtsCon == null)
			{
            			try
            			{
				  	 
                			JtsIsrvr = new JtsImgSrvr ( ISEncoding );
                			// This direct connection uses the given address and port.
                			JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                			JtsCloseConFlag = true;    // set the flag for further action.
            			}
						catch( JtsException JtsExcep )
						{
								JtsIsrvr = null;
								int JtsCode = JtsExcep.getErrorCode();
								if (CImageServer.IsDebugLogEnabled)
        							{
                							CImageServer.writeImageServerDebugLog(cabinetName, 
										"GetDocSize_MT = JTSConnection failed:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <JtsCode>"+JtsCode+"</JtsCode>");
								}
								CPISGeneral.ErrorLog_MT(5,  JtsCode, "GetDocSize_MT", JtsExcep.errorMsg,false, null, JtsExcep);
        				        message = "GetDocSize_MT : "+ JtsExcep.errorMsg ;
						        throw new JPISException(JtsCode, message);
						}
			}    
			else
					JtsIsrvr = new JtsImgSrvr( JtsCon,ISEncoding);
			if (CImageServer.IsDebugLogEnabled)
			{
    					CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = After JTSConnection and before NGOISGetDocument:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>");
			}
		  	// These are output holders that NGOISGetDocument fills. oDocOffset, DocHeader,
		  	// oVolBlockId and the remote-site values feed the size read below.
		  	JPDBInteger 		oDocOnRemoteSite = new JPDBInteger();
			JPDBInteger 		oVolBlockId = new JPDBInteger();
			JPDBString  		oVolBlockPath = new JPDBString();
			JPDBInteger 		oDocOffset = new JPDBInteger();
			JPDBInteger 		oDocSize = new JPDBInteger();

		   	JPDBInteger 		oSQLStat = new JPDBInteger();
			JPDBShort   		oRemoteSiteId = new JPDBShort();
			JPDBShort   		oRemotePortId = new JPDBShort();
			JPDBString  		oRemoteSiteAdd = new JPDBString(); 
			// IsIndex identifies the document to the storage layer.
			IsIndex.m_sVolumeId = VolumeId;
			IsIndex.m_nDocIndex = DocIndex;
			JPDBString			Version = new JPDBString();
			JPDBShort   		DocHeader = new JPDBShort();
			JPDBShort   		VolBlockHeader = new JPDBShort();
			JPDBShort   		DiskId = new JPDBShort();
			JPDBShort   		OldVolumeId = new JPDBShort();
			JPDBShort			oSMSType = new JPDBShort();
			JPDBChar			oIsEncrypt = new JPDBChar();
			JPDBInteger			oActualDocSize = new JPDBInteger();
			JPDBString          oFileExt = new JPDBString();
			JPDBString          oFileType = new JPDBString();
			JPDBString          createdDate = new JPDBString();
			time3 = System.currentTimeMillis();
			JPDBString oSiteName = new JPDBString();
			// Get the document location from the transaction server
			try
			{
				JtsIsrvr.NGOISGetDocument(cabinetName, VolumeId, SiteId, DocIndex, UserIndex,  oDocOnRemoteSite,
											   oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oSiteName, 
												oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, Version,DocHeader,
												VolBlockHeader, DiskId, OldVolumeId, oSQLStat,oSMSType, oIsEncrypt, oActualDocSize, oFileExt, oFileType, createdDate);
				// A nonzero SQL status means the server could not locate the document. That status
				// becomes the exception's error code.
				if(oSQLStat.value != 0x0)
				{
					CPISGeneral.ErrorLog_MT(2,  oSQLStat.value, "GetDocSize_MT", oSQLStat.errorMsg,false,null);
					if (CImageServer.IsDebugLogEnabled)
                                {
					CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = NGOISGetDocument failed:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <SQLStat>"+oSQLStat.value+"</SQLStat> <DocSize>"+oDocSize.value+"</DocSize>");
                                }
					// The connection is closed before throwing, but only if this method opened it.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					message = "GetDocSize_MT : "+ oSQLStat.errorMsg;
					throw new JPISException(oSQLStat.value, message);			
				}
			}
			catch( JtsException Excep )
			{
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocSize_MT", Excep.errorMsg,false,null,Excep);
				if (CImageServer.IsDebugLogEnabled)
    				{
						CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = NGOISGetDocument failed:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <JtsCode>"+JtsCode+"</JtsCode>");	
				}
					if( JtsCloseConFlag )
					{
						JtsIsrvr.NGOCloseConnection();
					}
		        	message = "GetDocSize_MT : "+ Excep.errorMsg ;
                                throw new JPISException(JtsCode, message);
			}
			time4 = System.currentTimeMillis();
			if (CImageServer.IsDebugLogEnabled)
                        {

			CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = After NGOISGetDocument:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> : oFileExt "+oFileExt.value+" : oFileType "+oFileType.value+" : oVolBlockId "+oVolBlockId.value+" : oDocOffset "+oDocOffset.value);  
                        }
			JPDBString siteName 		= new JPDBString();
			JPDBShort homeSite 	= new JPDBShort();
			JPDBString volumeName 	= new JPDBString();
			JPDBShort volBlockSize 	= new JPDBShort();
			JPDBChar	repType 		= new JPDBChar();
			JPDBString volBlockPath = new JPDBString();
			JPDBChar volEncrFlag = new JPDBChar();
		        JPDBString encrKey = new JPDBString();
			JPDBString passwordAlgorithm = new JPDBString();
			JPDBString oEncrServiceClass = new JPDBString();
			JPDBString oneDocumentPerPNFileFlag	= new JPDBString();	
			JPDBString oneFormat		= new JPDBString();
			// get volume attributes
			 JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, homeSite, siteName, volumeName,
                                                  volBlockSize, repType, volBlockPath, oSQLStat, volEncrFlag, passwordAlgorithm, encrKey,oEncrServiceClass, oneDocumentPerPNFileFlag,oneFormat);
			// For these documents the size returned by the transaction server is used as it is
			if (oSMSType.value == 1 && ("V".equals(oFileType.value) || "U".equals(oFileType.value)
					|| oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")))
			{
				if (docSize == null)
					docSize = new JPDBLong(oDocSize.value);
				else
					docSize.value = oDocSize.value;
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = Returning since smstype isn't 2 :\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <docSize>"+docSize+"</docSize>");
				}
				return;
			}
			// The offset moves past the document header so that the storage read starts at the
			// content. For example, an offset of 1000 with a 64-byte header gives 1064.
			oDocOffset.value += DocHeader.value;
			int ReadSize = oDocSize.value;
			char IsEncrypt = oIsEncrypt.value;			
			try
			{
				time5 = System.currentTimeMillis();
                		if (CImageServer.IsDebugLogEnabled)
                        	{
				CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = Before ISGetDocumentSize_MT:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>");
                        	}				
				// This reads the size from the volume block on the storage side and writes it into
				// docSize. The caller therefore needs a non-null docSize on this path.
				CPISIOInterface.ISGetDocumentSize_MT(IsIndex, oRemoteSiteId.value, oVolBlockId.value, oVolBlockPath.value,
                                                                          oDocOffset.value, OldVolumeId.value,DiskId.value,Version.value,
                                                                          cabinetName,oSMSType.value, JtsIsrvr, DocIndex, oFileExt.value, oFileType.value, docSize); 
				time6 = System.currentTimeMillis();
                		if (CImageServer.IsDebugLogEnabled)
                        	{
					CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = After ISGetDocumentSize_MT:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <DocSize>"+docSize.value+"</DocSize> : oFileExt "+oFileExt.value+" : oFileType "+oFileType.value+" : oVolBlockId "+oVolBlockId.value+" : oDocOffset "+oDocOffset.value);  
                        	}
			}
			catch(JPISException ISExcep)
			{
				if (CImageServer.IsDebugLogEnabled)
   				{
        			CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = ISGetDocumentSize_MT failed:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <ErrorCode>"+ISExcep.m_nError+"</ErrorCode>");
				}
				// The error code from the storage layer is kept. The connection is closed first if
				// it was opened here.
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw ISExcep;
			}
			endtime = System.currentTimeMillis();
			// timing logs
			if (CImageServer.ISPACKTIMELOG)
            {
      			// The columns are the time spent in each stage between the stored timestamps,
      			// followed by the total since time1.
      			String TimeMessage = "Time taken by DocIndex: "+DocIndex+" in GetDocSize_MT\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(endtime-time6)+"\t"+"Total Time : "+(endtime-time1);
							 CPISGeneral.ErrorLog_MT(0,  0, "GetDocSize_MT", TimeMessage,false, null);
            }
			if (CImageServer.IsDebugLogEnabled)
            		{
         			CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = Before returning from GetDocSize_MT:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>");
                    }
			// This is the normal exit. The connection is closed only when this method opened it.
			if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
			
			
		}
		catch (Exception e)
		{
			// Any other exception is reported with the generic code -1000.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,  JtsCode, "GetDocSize_MT/Exception", e.getMessage(),false, null, e);
			message = "GetDocSize_MT/Exception : "+ e.getMessage() ;
					if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
		}
		catch (Error er)
        {
            // JVM errors such as running out of memory are also turned into a JPISException with
            // code -1000, after the connection opened here is closed.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,  JtsCode, "GetDocSize_MT/Error", er.getMessage(),false, null, er);
            message = "GetDocSize_MT/Error : "+ er.getMessage() ;
					if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
            	    throw new JPISException(JtsCode, message);
        }
		finally
		{
					// A temporary file named by EFileName is removed on every exit path if it
					// exists.
					if(EFileName != null)
					{
						File hFile = new File(EFileName);
						if(hFile.exists())
							hFile.delete();
					}	
		}
	}
}
