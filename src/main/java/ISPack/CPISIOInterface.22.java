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

/**
 * Interface layer between the ImageServer module and the
 * SMS module
 */
 public class CPISIOInterface implements JPISErrors,JPISConstants,SMSfOpenMode
{
	/**
	 * Fetches one page of a document from the SMS holding its volume block and writes it into Buf.
	 * Every failure reaches the caller as a JPISException, and the SMS connection is released on
	 * each path after it is opened.
	 */
	protected static void ISGetPage_MT(JPISIsIndex IsIndex, short SiteId, 
										String SiteAddress, short PortId,
										int VolBlockId, String VolBlockPath,
										int DocSize, int DocOffset, int PageNo, ByteArrayOutputStream  Buf,
										short OldVolumeId, short DiskId, String Version, JPDBString oneDocumentPerPNFileFlag, JPDBString oneFormat, JPDBString createdDate)
		throws JPISException
	{
		// These timestamps split the call into phases for the ISPACKTIMELOG line: name building,
		// path prep, connect, fetch and disconnect.
		long time1=0,time2=0,time3=0,time4=0,time5=0,time6=0,time7=0,time8=0,endtime=0;
		time1=System.currentTimeMillis();
		
		if (CImageServer.IsDebugLogEnabled)
			CImageServer.writeImageServerDebugLog("","ISGetPage_MT = After entering ISGetPage_MT:\r\n\t" + 
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + VolBlockId+ "</VolBlockId> " +
						"<SiteId>" + SiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
						"<PageNo>" + PageNo + "</PageNo>");
		
		String message = null;		// used for error messages from exceptions
		JPDBString ImgFileName = new JPDBString();	// used to build the image name
		CSMSRqstr handleToSMS = null;  	// used for making SMS connection handle and is needed
										// by the exception handler.So should be declared here.
		try
		{
			String CabinetName = JPISCabinetName.getCabinetName();
			
			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISPack/CPISIOInterface(FileName) = after calling JPISCabinetName.getCabinetName() is CabinetName :" + CabinetName);

			// A null oneFormat.value throws here, which the outer catch reports as code -1000.
			if(oneFormat.value.equals("Y"))
			{
					// In this mode the name is built from the document index, not VolBlockId, and
					// the boolean result is not checked.
					CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, IsIndex.m_nDocIndex, 
											SiteId, OldVolumeId, DiskId, Version, ImgFileName);
				
					//Append the 'CabinetName' along with offset which is the unique
					//Document Index for each document to the image filename.
					ImgFileName.value = CabinetName + '_' + ImgFileName.value + '_' + DocOffset;
			}
			else
			{
				if(CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, VolBlockId, 
											SiteId, OldVolumeId, DiskId, Version, ImgFileName)==false)
				{
					CPISGeneral.ErrorLog_MT(3,-6001,
							"ISGetPage_MT/BuildImageFileName",
							"Conversion failed while building Image File Name",
							false, null);
		
					//expand arguments and throw exception 
					message = "ISGetPage_MT/BuildImageFileName : "
							+ "Conversion failed while building Image File Name";
					throw new JPISException(-6001, message);
				}
			}

			JPDBString SMSLabel= new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			
			// A non-zero status means VolBlockPath could not be split into a label and a file
			// path.
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);

			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,
					"ISGetPage_MT/ProcessSMSPath","Invalid SMS label length",
					false, null);

				//expand arguments and throw exception 
				message = "ISGetPage_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			time2=System.currentTimeMillis();

			// The image name is appended directly to the SMS path, so the path must already end
			// with its separator.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			CSMSFileStruct SMSFile = new CSMSFileStruct();
			
			String strFileName = SMSFilePath.value;
			
			//If one file mode all documents one pagenumbers, the consecutive document index as 
			//pagenumber will be appended to the striped file incremental volume format.
			if(oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y"))
				strFileName = strFileName+"_"+IsIndex.m_nDocIndex+"_d";
				
			SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value,
						196610, oneFormat.value, createdDate.value);

			//assign the doc offset and doc size
			SMSFile.m_nOffset = DocOffset;
			// here document size is passed.
			SMSFile.m_nSize = DocSize;

			// This is assigned only here, so the catch blocks see null if failure happens before
			// this point and skip the disconnect.
			handleToSMS = new CSMSRqstr();
			
			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog("","ISGetPage_MT = Before ISConnectToRemoteSMS_MT:\r\n\t" + 
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + VolBlockId+ "</VolBlockId> " +
						"<SiteId>" + SiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
						"<PageNo>" + PageNo + "</PageNo>");
			time3=System.currentTimeMillis();
			ISConnectToRemoteSMS_MT(handleToSMS, SiteAddress, PortId, false, null);
			time4=System.currentTimeMillis();

			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog("","ISGetPage_MT = After ISConnectToRemoteSMS_MT and before FetchPage:\r\n\t" + 
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + VolBlockId+ "</VolBlockId> " +
						"<SiteId>" + SiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
						"<PageNo>" + PageNo + "</PageNo>");
			// This inner catch covers only OutOfMemoryError during the fetch. Any other throwable
			// goes to the outer handlers.
			try
			{
				// call to access SMS APIs
				int SMSStat = handleToSMS.FetchPage(SMSFile, (short)PageNo, (short)0, Buf);
				
				if (SMSStat != 0)
				{
					if (CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog("","ISGetPage_MT = FetchPage failed:\r\n\t" + 
								"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
								"<VolBlockId>" + VolBlockId+ "</VolBlockId> " +
								"<SiteId>" + SiteId + "</SiteId> " +
								"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
								"<PageNo>" + PageNo + "</PageNo> " +
								"<SMSStat>" + SMSStat + "</SMSStat>");
					
					//this just gives in error log the name of the file for which image could not be retrieved
					CPISGeneral.ErrorLog_MT(1, SMSStat, 
								"ISGetPage_MT/FetchPage",handleToSMS.m_errStr,
								false, null);

					message = "ISGetPage_MT/FetchPage : " + handleToSMS.m_errStr;

					// The primary connection is closed before any archive retry, and the retry
					// reopens the same handle.
					ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);

//if SMSStat is 2 (file not found), based on flag value ArchiveFlag, we read values for ArchiveSMSPort and ArchiveSMSIp from ini file
//and again try to read image from archive SMS.
			if(SMSStat==2)
				{		
					String archiveFlag="";
					String ArchiveSMSIp= "";
					String ArchiveSMSPort = "";

							// The global ArchiveFlag is checked first. The per-cabinet setting is
							// read only when the global flag is absent or not "true".
							archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
							if(archiveFlag!=null && "true".equalsIgnoreCase(archiveFlag))
							{
								//read ip and port form ini file
								ArchiveSMSIp = CImageServer.readIniForSMS("ArchiveSMSIp");
								ArchiveSMSPort = CImageServer.readIniForSMS("ArchiveSMSPort");

								// A missing or non-numeric ArchiveSMSPort makes Short.valueOf
								// throw. The outer catch then reports it as code -1000.
								ISConnectToRemoteSMS_MT(handleToSMS, ArchiveSMSIp, Short.valueOf(ArchiveSMSPort).shortValue(), false, null);

								// call to access SMS APIs
								SMSStat = handleToSMS.FetchPage(SMSFile, (short)PageNo, (short)0, Buf);

								if (SMSStat != 0)
								{
									if (CImageServer.IsDebugLogEnabled)
										CImageServer.writeImageServerDebugLog("","ISGetPage_MT = FetchPage failed:\r\n\t" + 
												"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
												"<VolBlockId>" + VolBlockId+ "</VolBlockId> " +
												"<SiteId>" + SiteId + "</SiteId> " +
												"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
												"<PageNo>" + PageNo + "</PageNo> " +
												"<SMSStat>" + SMSStat + "</SMSStat>");

									CPISGeneral.ErrorLog_MT(1, SMSStat, 
												"ISGetPage_MT/FetchPage",handleToSMS.m_errStr,
												false, null);

									message = "ISGetPage_MT/FetchPage : " + handleToSMS.m_errStr;

									ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);

									throw new JPISException(SMSStat, message);
								}
							}
							else if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag",CabinetName)))
							{
								//read ip and port form ini file for this cabinet
								ArchiveSMSIp = CImageServer.readIniForSMS("ArchiveSMSIp",CabinetName);
								ArchiveSMSPort = CImageServer.readIniForSMS("ArchiveSMSPort",CabinetName);

								// Unlike the global branch, this connect uses the six-argument
								// overload.
								ISConnectToRemoteSMS_MT(handleToSMS, ArchiveSMSIp, Short.valueOf(ArchiveSMSPort).shortValue(), false, null, true);

								// call to access SMS APIs
								SMSStat = handleToSMS.FetchPage(SMSFile, (short)PageNo, (short)0, Buf);

								if (SMSStat != 0)
								{
									if (CImageServer.IsDebugLogEnabled)
										CImageServer.writeImageServerDebugLog("","ISGetPage_MT = FetchPage failed:\r\n\t" + 
												"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
												"<VolBlockId>" + VolBlockId+ "</VolBlockId> " +
												"<SiteId>" + SiteId + "</SiteId> " +
												"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
												"<PageNo>" + PageNo + "</PageNo> " +
												"<SMSStat>" + SMSStat + "</SMSStat>");

									CPISGeneral.ErrorLog_MT(1, SMSStat, 
												"ISGetPage_MT/FetchPage",handleToSMS.m_errStr,
												false, null);

									message = "ISGetPage_MT/FetchPage : " + handleToSMS.m_errStr;

									ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);

									throw new JPISException(SMSStat, message);
								}
							}
				}

					// fail unless the page was read from the archive SMS
					if (SMSStat != 0)
						throw new JPISException(SMSStat, message);
				}
			}
			catch (OutOfMemoryError ISExcep)
			{
				if (CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog("","ISGetPage_MT = Exception in FetchPage:\r\n\t" + 
									"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
									"<VolBlockId>" + VolBlockId+ "</VolBlockId> " +
									"<SiteId>" + SiteId + "</SiteId> " +
									"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
									"<PageNo>" + PageNo + "</PageNo>");
				
				CPISGeneral.ErrorLog_MT(3,
							-6018,
							"ISGetPage_MT",
							"Not enough memory available while fetching page from SMS",
							false, null, ISExcep);

				//Disconnect from the SMS and release the acquired connection
				ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
				
				message = "ISGetPage_MT : " +
						"Not enough memory available while fetching page from SMS";
				// This exception is also caught by the outer Exception handler, so the caller sees
				// code -1000 rather than -6018.
				throw new JPISException(-6018, message);
			}
			
			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog("","ISGetPage_MT = After FetchPage:\r\n\t" + 
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + VolBlockId+ "</VolBlockId> " +
						"<SiteId>" + SiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
						"<PageNo>" + PageNo + "</PageNo>");
			time5=System.currentTimeMillis();
			// This disconnect runs only on success. Failure paths disconnect in their own branches
			// or in the catch blocks.
			ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
			endtime=System.currentTimeMillis();
			if(CImageServer.ISPACKTIMELOG)
			{
				// Each tab-separated figure is the milliseconds for one phase. For example, 1000,
				// 1005, 1010, 1050, 1300 and 1302 give 5, 5, 40, 250, 2 and a total of 302.
				String TimeMessage="Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+VolBlockId+" in ISGetPage_MT\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(endtime-time5)+"\tTotal Time :: "+(endtime-time1);
				CPISGeneral.ErrorLog_MT(0, 0, "ISGetPage_MT", TimeMessage, false, null);
			}
			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog("","ISGetPage_MT = Before returning from ISGetPage_MT:\r\n\t" + 
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + VolBlockId+ "</VolBlockId> " +
						"<SiteId>" + SiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
						"<PageNo>" + PageNo + "</PageNo>");
			
		return;
		}//try
		catch (Exception e)
		{
			// Every exception thrown inside the try, including the JPISExceptions raised above,
			// ends here. The caller therefore always gets -1000 with the original message
			// appended.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,
								JtsCode, "ISGetPage_MT/Exception",
								e.getMessage(), false, null, e);
			
			//expand arguments and throw exception
			message = "ISGetPage_MT/Exception : " + e.getMessage();

			if (handleToSMS != null) // was allocated and filled 
			{
				ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,
								JtsCode, "ISGetPage_MT/Error",
								er.getMessage(), false, null, er);
			
			//expand arguments and throw exception
			message = "ISGetPage_MT/Error : " + er.getMessage();

			if (handleToSMS != null) // was allocated and filled 
			{
				ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		}

	}

}
