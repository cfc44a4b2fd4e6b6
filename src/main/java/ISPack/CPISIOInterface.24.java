package ISPack;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;

import java.io.ByteArrayOutputStream;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{

	/**
	 *********************************************************************************
	 *
	 * ISGetPdfPage_MT(): Fetches a page of a PDF document from the remote SMS.
	 * When the SMS reports status 2, the page is looked up on the configured
	 * archive SMS.
	 * @param IsIndex ISIsIndex to which the page is to be fetched
	 * @param SiteId SiteId of the remote SMS machine
	 * @param SiteAddress IPAddress of the remote SMS machine
	 * @param PortId PortId at which the remote SMS machine listens to connection
	 * @param  VolBlockId VolumeBlockId where to fetch data from
	 * @param   VolBlockPath VolumeBlockPath where to fetch data from
	 * @param  DocSize Size of the document in the file
	 * @param  DocOffset Offset at which document data will be located in file
	 * @param  PageNo PageNo to be fetched
	 * @param  Buf OutBuffer in which the document data is to be returned
	 * @param  OldVolumeId VolumeId through which images were previously available
	 ************************************************************************************
	*/
    protected static void ISGetPdfPage_MT(JPISIsIndex IsIndex,
              short SiteId,
              String SiteAddress,
              short PortId,
              int VolBlockId,
              String VolBlockPath,
              int DocSize,
              int DocOffset,
              int PageNo,
              ByteArrayOutputStream Buf,
              short OldVolumeId,
              short DiskId,
              String Version,
              JPDBString oneDocumentPerPNFileFlag,
		   JPDBString oneFormat,
		   JPDBString createdDate) throws JPISException
	{
	     long time1 = 0,time2 = 0,time3 = 0,time4 = 0,time5 = 0,time6 = 0,time7 = 0,time8 = 0, endtime = 0;
	     time1 = System.currentTimeMillis();
            if(CImageServer.IsDebugLogEnabled){
            	CImageServer.writeImageServerDebugLog("","ISGetPdfPage_MT = After entering ISGetPdfPage_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
            						+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
            						+" <SiteId>"+SiteId+"</SiteId>"
            						+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
            						+" <PageNo>"+PageNo+"</PageNo>");
            }
		int Stat;         // stores status
		JPDBString ImgFileName = new JPDBString();
		JPDBString SMSLabel = new JPDBString();              // Stores SMSLabel
		JPDBString SMSFilePath = new JPDBString(); // Stores SMSFilePath
		CSMSFileStruct SMSFile;      // Stores SMSFileStruct
		String strFileName;
		int SMSStat;          // stores status
		CSMSRqstr handleToSMS = null;
		int JtsCode = -1000;
		String message=null;

		try
		{
			String CabinetName;
			CabinetName = JPISCabinetName.getCabinetName();

			if(CImageServer.IsDebugLogEnabled){						
				CImageServer.writeImageServerDebugLog(CabinetName,"ISPack/CPISIOInterface(FileName) = after calling JPISCabinetName.getCabinetName() is CabinetName :" + CabinetName );
			}

			// A null oneFormat.value throws a NullPointerException here, which is reported as
			// -1000.
			if(oneFormat.value.equals("Y"))
			{
				// In one-format mode the name is built from the document index rather than
				// VolBlockId, and the result is ignored. The name is then prefixed with the
				// cabinet and suffixed with the offset, e.g. CAB_<name>_4096.
				CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,IsIndex.m_nDocIndex,SiteId,OldVolumeId,DiskId,Version,ImgFileName);
				ImgFileName.value=CabinetName+"_"+ImgFileName.value+"_"+DocOffset;
			}
			else
			{
				// In this mode a false result is an error, unlike the one-format branch above.
				if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,VolBlockId,SiteId,OldVolumeId,DiskId,Version,ImgFileName))
				{
					CPISGeneral.ErrorLog_MT(3,-6001, "ISGetPdfPage_MT/BuildImageFileName", "Conversion failed while building Image File Name",false, null);
					message = "ISGetPdfPage_MT/BuildImageFileName : Conversion failed while building Image File Name";
					throw new JPISException(-6001,message);
				}
			}

			// A non-zero status means VolBlockPath could not be split into an SMS label and a file
			// path.
			Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISGetPdfPage_MT/ProcessSMSPath", "Invalid SMS label length",false, null);
				message = "ISGetPdfPage_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001,message);
			}

			// The time stamps split the call into phases: name building (time1-time2), file struct
			// setup (time2-time3), connect (time3-time4), fetch (time4-time5) and disconnect
			// (time5-endtime).
			time2 = System.currentTimeMillis();
			// The image file name is appended directly to the directory part returned by
			// ProcessSMSPath. No separator is added here.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			SMSFile = new CSMSFileStruct();

			// Append the document index to the file name when each document has its own file

			strFileName = SMSFilePath.value;
			if (oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y"))
			{ 
				strFileName = strFileName + "_" + IsIndex.m_nDocIndex + "_d";
			}
			// Offset and size are set after the attributes, so the fetch reads DocSize bytes
			// starting at DocOffset within the file.
			SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value, 196610, oneFormat.value, createdDate.value);
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = DocSize;
			// The handle stays null until this point. That is why the outer catch blocks check for
			// null before disconnecting.
			handleToSMS = new CSMSRqstr();
			time3 = System.currentTimeMillis();
	          if(CImageServer.IsDebugLogEnabled){
	            	CImageServer.writeImageServerDebugLog("","ISGetPdfPage_MT = Before ISConnectToRemoteSMS_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
							+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
							+" <SiteId>"+SiteId+"</SiteId>"
							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
							+" <PageNo>"+PageNo+"</PageNo>");
	          }
		    // Connection failures surface as exceptions from this call, and are reported as -1000
		    // by the outer catch.
		    ISConnectToRemoteSMS_MT(handleToSMS,SiteAddress,PortId,false,null);    

		    time4 = System.currentTimeMillis();
	          if(CImageServer.IsDebugLogEnabled){
	            	CImageServer.writeImageServerDebugLog("","ISGetPdfPage_MT = After ISConnectToRemoteSMS_MT and before FetchPdfPage:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
							+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
							+" <SiteId>"+SiteId+"</SiteId>"
							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
							+" <PageNo>"+PageNo+"</PageNo>");
		    }

			// calling EMS API to fetch data from remote SMS
			try{
	    		// PageNo is narrowed to short here, so values above 32767 wrap (40000 becomes
	    		// -25536). The same cast is repeated for both archive retries.
	    		SMSStat = handleToSMS.FetchPdfPage(SMSFile, (short)PageNo, (short)0, Buf);  
	    		if(SMSStat != 0){
	    			if(CImageServer.IsDebugLogEnabled){
	    	            	CImageServer.writeImageServerDebugLog("","ISGetPdfPage_MT = FetchPdfPage failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
									+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
									+" <SiteId>"+SiteId+"</SiteId>"
									+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
									+" <PageNo>"+PageNo+"</PageNo>"
									+" <SMSStat>"+SMSStat+"</SMSStat>");
	    			}
	                              CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPdfPage_MT/FetchPdfPage",handleToSMS.m_errStr ,false,null);
	                              message = "ISGetPdfPage_MT/FetchPdfPage : " + handleToSMS.m_errStr;
								  // The primary connection is closed before any archive attempt,
								  // because the same handle is reconnected to the archive SMS.
								  ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
								  // Only status 2 triggers the archive lookup. Any other non-zero
								  // status falls straight through to the throw below.
								  if(SMSStat==2){
								  	  	String archiveFlag="";
										String archiveIP="";    
										String archivePort="";
										//Condition: If the ini file is configured to exculde cabinet names, assigning common archive server details.
										//Otherwise, assigning cabinet specific archive server details.
										archiveFlag=CImageServer.readIniForSMS("ArchiveFlag");
										// The global ArchiveFlag takes precedence. The
										// cabinet-specific settings are read only when the global
										// flag is absent or not "true".
										if (archiveFlag!=null && "true".equalsIgnoreCase(archiveFlag)){
										  archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
										  archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
											  
											// Short.valueOf throws if ArchivePort is missing or
											// not a number. The outer catch then turns that into
											// -1000.
											ISConnectToRemoteSMS_MT(handleToSMS,archiveIP,Short.valueOf(archivePort).shortValue(),false,null);
											SMSStat = handleToSMS.FetchPdfPage(SMSFile, (short)PageNo, (short)0, Buf);  
								    	     if(SMSStat != 0){
								    	    	 if(CImageServer.IsDebugLogEnabled){
								    	            	CImageServer.writeImageServerDebugLog("","ISGetPage_MT = FetchPage failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
								    							+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
								    							+" <SiteId>"+SiteId+"</SiteId>"
								    							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
								    							+" <PageNo>"+PageNo+"</PageNo>"
																+" <SMSStat>"+SMSStat+"</SMSStat>");
											}
											
												CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPage_MT/FetchPage",handleToSMS.m_errStr ,false,null);
												message = "ISGetPage_MT/FetchPdfPage : " + handleToSMS.m_errStr;
												ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
												throw new JPISException(SMSStat,message);  								     
								    		 }  						  
										}
										else if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag",CabinetName))){													
										  archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp",CabinetName);
										  archivePort = CImageServer.readIniForSMS("ArchiveSMSPort",CabinetName);
										  
										// Unlike the global archive branch, this connect call
										// passes an extra true argument.
										ISConnectToRemoteSMS_MT(handleToSMS,archiveIP,Short.valueOf(archivePort).shortValue(),false,null,true);
										SMSStat = handleToSMS.FetchPdfPage(SMSFile, (short)PageNo, (short)0, Buf);  
							    	     if(SMSStat != 0){
							    	    	 if(CImageServer.IsDebugLogEnabled){
							    	            	CImageServer.writeImageServerDebugLog("","ISGetPage_MT = FetchPage failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
							    							+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
							    							+" <SiteId>"+SiteId+"</SiteId>"
							    							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
							    							+" <PageNo>"+PageNo+"</PageNo>"
															+" <SMSStat>"+SMSStat+"</SMSStat>");
										}
										
											CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPage_MT/FetchPage",handleToSMS.m_errStr ,false,null);
											message = "ISGetPage_MT/FetchPdfPage : " + handleToSMS.m_errStr;
											ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
											throw new JPISException(SMSStat,message);  								     
							    		 }  						  
									}
								     
								  }

								  // The page may have been fetched from the archive SMS
								  if(SMSStat != 0)
								  	  throw new JPISException(SMSStat,message);
	      		    }
				}
	    		catch(OutOfMemoryError ISExcep){
	    			// The rethrown -6018 is not final: the outer catch rewraps it as -1000.
	    			if(CImageServer.IsDebugLogEnabled){
	    	            	CImageServer.writeImageServerDebugLog("","ISGetPdfPage_MT = Exception in FetchPdfPage:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
									+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
									+" <SiteId>"+SiteId+"</SiteId>"
									+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
									+" <PageNo>"+PageNo+"</PageNo>");
				}
	    			CPISGeneral.ErrorLog_MT(3,-6018,"ISGetPdfPage_MT","Not enough memory available while fetching page from SMS",false, null,ISExcep);
					ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
	    			message = "ISGetPdfPage_MT : Not enough memory available while fetching page from SMS";
	    			throw new JPISException(-6018,message);
	    		}		    

			if(CImageServer.IsDebugLogEnabled){
            	CImageServer.writeImageServerDebugLog("","ISGetPdfPage_MT = After FetchPdfPage:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
						+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
						+" <SiteId>"+SiteId+"</SiteId>"
						+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
						+" <PageNo>"+PageNo+"</PageNo>");
		    }
		    time5 = System.currentTimeMillis();		    
	      		// This is the normal-path disconnect. The error paths each disconnect before
	      		// throwing.
	      		ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
	      		endtime = System.currentTimeMillis();
	      		
	      		if(CImageServer.ISPACKTIMELOG){
        			// The phase durations are written tab-separated in the order above, followed
        			// by the total.
        			String TimeMessage = "Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+VolBlockId+" in ISGetPdfPage_MT\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(endtime-time5)+"\tTotal Time :: "+(endtime-time1);
		            CPISGeneral.ErrorLog_MT(0,0,"ISGetPdfPage_MT",TimeMessage,false, null);
		    		}
			if(CImageServer.IsDebugLogEnabled){
            	CImageServer.writeImageServerDebugLog("","ISGetPdfPage_MT = Before returning from\tISGetPdfPage_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
						+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
						+" <SiteId>"+SiteId+"</SiteId>"
						+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
						+" <PageNo>"+PageNo+"</PageNo>");
		    }	      		
			return;	
		}
		catch(Exception e)
		{
			 // The same -1000 value is passed as both the log level and the error code.
			 JtsCode = -1000;	
			 // Every JPISException thrown inside the try, including the -6001, -6018 and SMS
			 // status codes, lands here and is rethrown with code -1000. Callers therefore only
			 // ever see -1000 from this method.
			 CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"ISGetPdfPage_MT/Exception", e.getMessage(),false, null,e);
			 message = "ISGetPdfPage_MT/Exception : " + e.getMessage();
			 // The disconnect can run a second time for a handle that an inner path already closed
			 // before throwing.
			 if(handleToSMS != null)
     			ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null); 
			throw new JPISException(JtsCode,message);
		}
		catch( Error er)
		{
			// Errors other than OutOfMemoryError raised inside the fetch block, and any Error
			// raised elsewhere, end up here.
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"ISGetPdfPage_MT/Error", er.getMessage(),false, null,er);
			message = "ISGetPdfPage_MT/Error : " + er.getMessage() ;
			 if(handleToSMS != null)
     			ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null); 
			throw new JPISException(JtsCode,message);
		}
	}
}
