package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{

	/**
	 * Copies one document from a remote storage site into fwriteStream. It starts at DocOffset and
	 * copies ReadSize bytes. When SMSType is above 1, the read goes through a CPISClient.
	 * Otherwise the bytes are read in fixed-size chunks over a direct SMS connection. Any failure
	 * is logged and raised as a JPISException.
	 */
	protected static void ISGetRemoteDocInFile_MT(JPISIsIndex IsIndex, short RemoteSiteId, String RemoteSiteAdd, short RemotePortId,
	int RemoteVolBlockId, String RemoteVolBlockPath, int ReadSize, int DocOffset, OutputStream fwriteStream, short OldVolumeId,
	short DiskId, String Version, String CabinetName, short SMSType, JtsImgSrvr JtsIsrvr, int DocIndex, String FileExt,
	String FileType, JPDBString oneDocumentPerPNFileFlag, JPDBString oneFormat, JPDBString createdDate)
		throws JPISException
	{
		long time1=0, time2=0, time3=0, time4=0, time5=0, time6=0, time7=0, time8=0, endtime=0;
		time1=System.currentTimeMillis();
		if(CImageServer.IsDebugLogEnabled)
			CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = After entering ISGetRemoteDocInFile_MT:\r\n\t"+
				"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
				" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
				" <SiteId>" + RemoteSiteId + "</SiteId>"+
				" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
		CSMSRqstr					hRemoteSMS = new CSMSRqstr();
		CSMSFileStruct				SMSFile;
		JPDBString					ImgFileName = new JPDBString();
		boolean						isRead=false;
		String                      message = null;
		OutputStream fwriteStreamTmp = null;
		try {
			// In one-format mode the file name is built from DocIndex and wrapped as
			// cabinet_name_offset. For example, cabinet "cab", name "X" and offset 100 give
			// "cab_X_100". Otherwise the name is built from the volume block id, and a failed
			// build stops the call with -6001.
			if ( oneFormat.value.equals("Y") ) {
				CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, DocIndex, RemoteSiteId, 
															OldVolumeId, DiskId, Version, ImgFileName);
				ImgFileName.value = CabinetName + "_" + ImgFileName.value + "_" + DocOffset;
			} else if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, RemoteVolBlockId, RemoteSiteId, 
															OldVolumeId, DiskId, Version, ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"ISGetRemoteDocInFile_MT",
										"Conversion failed while building Image File name",
										false, null);
				message = "ISGetRemoteDocInFile_MT : Conversion failed while building Image File name";
				throw new JPISException(-6001, message);
			}

			JPDBString SMSLabel			= new JPDBString();
			JPDBString SMSFilePath		= new JPDBString();
			// A non-zero status from ProcessSMSPath stops the call before any connection is made.
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath, SMSLabel, SMSFilePath);
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"ISGetRemoteDocInFile_MT",
										"Invalid SMS label length",
										false, null);
				message = "ISGetRemoteDocInFile_MT : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}

			time2=System.currentTimeMillis();
			// From here on, SMSFilePath holds the directory part followed by the image file name,
			// and the source names below build on it.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			if (SMSType > 1)
			{
				String sourceFileName = "";
				String prefixreturned = CabinetName.toLowerCase();
				//code to read cluster files cabinetwise
				int documentIndexMark = getDocIndexFromStr(CImageServer.readIniForSMS("DOCUMENTINDEXMARK", CabinetName));
				// A mark of 0 turns this rule off. Documents whose index is at or below the mark
				// use the configured cabinet prefix instead of the lower-cased cabinet name.
				if(documentIndexMark != 0 && IsIndex.m_nDocIndex <= documentIndexMark){
					prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE", CabinetName);
				}
				if(!oneFormat.value.equals("Y")) {
					// V and U types carry the document index and the file extension in the name.
					// Other types carry the document offset.
					if("V".equals(FileType) || "U".equals(FileType)) {
						sourceFileName = prefixreturned + "_" + SMSFilePath.value+"_"+DocIndex+"."+FileExt;
					} else {
						sourceFileName = prefixreturned+"_"+SMSFilePath.value+"_"+DocOffset;
					}
				} else {
					if("V".equals(FileType) || "U".equals(FileType)) {
						sourceFileName = SMSFilePath.value+"."+FileExt;
					} else {
						sourceFileName = SMSFilePath.value;
					}
				}
				CPISClient client = CPISClient.get(SMSType);
				// If the first fetch fails, it is retried only when a non-empty cabinet prefix is
				// configured. Otherwise the original exception is rethrown unchanged.
				try {
					client.getDocument(sourceFileName, fwriteStream, RemoteSiteId, SMSLabel.value, CabinetName, 
									   JtsIsrvr, IsIndex.m_nDocIndex, IsIndex.m_sVolumeId, RemoteVolBlockId, ReadSize);
				} catch ( JPISException JPISex) {
					// retry with the configured cabinet prefix
					prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE", CabinetName);
					if((prefixreturned != null) && !prefixreturned.isEmpty())
					{
						if("V".equals(FileType) || "U".equals(FileType)) {
							// The retry name is built the same way as the non-one-format name, but
							// with the configured prefix. It is used even when oneFormat is Y.
							sourceFileName = prefixreturned + "_" + SMSFilePath.value+"_"+DocIndex+"."+FileExt;
						} else {
							sourceFileName = prefixreturned+"_"+SMSFilePath.value+"_"+DocOffset;
						}
						client.getDocument(sourceFileName, fwriteStream, RemoteSiteId, SMSLabel.value, CabinetName, 
										   JtsIsrvr, IsIndex.m_nDocIndex, IsIndex.m_sVolumeId, RemoteVolBlockId, ReadSize);
					} else
						throw JPISex;
				}
			}
			else
			{
				// V and U types, and one-document-per-file storage, address the document by its
				// own file name. Any other case reads from the shared block file at SMSFilePath.
				if ( "V".equals(FileType) || "U".equals(FileType) || oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y") ) {
					String strFileName = "";
					if ( ! oneFormat.value.equalsIgnoreCase("Y")) {
						if (  "V".equals(FileType) || "U".equals(FileType) ) {
							strFileName = SMSFilePath.value+"_"+DocIndex+"."+FileExt;
						} else {
							strFileName = SMSFilePath.value+"_"+DocIndex+"_d";
						}
					} else {
						if ( "V".equals(FileType) || "U".equals(FileType) ) {
							strFileName = ImgFileName.value + "."+FileExt;
						} else {
							strFileName = ImgFileName.value;
						}
					}
					SMSFile = new CSMSFileStruct();
					// 196610: open mode flags
					SMSFile.SetFileAttributes(strFileName, SMSLabel.value, 196610, oneFormat.value, createdDate.value);
				} else {
					SMSFile = new CSMSFileStruct();
					SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610, oneFormat.value, createdDate.value);
				}

				time3=System.currentTimeMillis();
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = Before ISConnectToRemoteSMS_MT:\r\n\t"+
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
						" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
						" <SiteId>" + RemoteSiteId + "</SiteId>"+
						" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
				ISConnectToRemoteSMS_MT(hRemoteSMS, RemoteSiteAdd, RemotePortId,false, null);
				time4=System.currentTimeMillis();
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = After ISConnectToRemoteSMS_MT:\r\n\t"+
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
						" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
						" <SiteId>" + RemoteSiteId + "</SiteId>"+
						" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");

				// read the document in chunks of 634880 bytes
				while ( (ReadSize >= 634880)  ) {

				byte[] outData;

				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = Before ReadFile:\r\n\t"+
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
						" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
						" <SiteId>" + RemoteSiteId + "</SiteId>"+
						" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");

				outData = new byte[634880];

				// offset to be controled by us
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = 634880;

try{

				int  SMSStat = hRemoteSMS.ReadFile (SMSFile,outData);
				if ( SMSStat != 0)
				{
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = ReadFile failed:\r\n\t"+
							"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
							" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
							" <SiteId>" + RemoteSiteId + "</SiteId>"+
							" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"+
							" <SMSStat>" + SMSStat + "</SMSStat>");

					// The error text is captured before disconnecting, so the message reflects the
					// failed read.
					String mess= new String(hRemoteSMS.m_errStr);
					mess	= mess+" "+SMSFile.m_sFileName;

					ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);

					// on status 2, retry once from the archive SMS
					if ( !isRead  && SMSStat == 2 ){
						String isReadFromArchivesms = "";
						String ArchivesmsIP = "";
						String ArchivesmsPORT = "";
						isReadFromArchivesms = CImageServer.readIniForSMS("ArchiveFlag");
						if(isReadFromArchivesms!= null && "true".equalsIgnoreCase(isReadFromArchivesms))
						{
							isRead = true;
							ArchivesmsIP = CImageServer.readIniForSMS("ArchiveSMSIp");
							ArchivesmsPORT = CImageServer.readIniForSMS("ArchiveSMSPort");
							// A port value that is not a valid short throws NumberFormatException
							// here. That exception reaches the outer Exception handler and is
							// raised with code -1000.
							ISConnectToRemoteSMS_MT (hRemoteSMS, ArchivesmsIP, Short.valueOf(ArchivesmsPORT).shortValue(), false, null);
							continue;
						}
						else if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag", CabinetName) ) )
						{
							isRead= true;
							ArchivesmsIP = CImageServer.readIniForSMS("ArchiveSMSIp", CabinetName);
							ArchivesmsPORT = CImageServer.readIniForSMS("ArchiveSMSPort", CabinetName);
							// The cabinet-level archive settings connect through the overload with
							// an extra true flag. The global settings use the shorter form.
							ISConnectToRemoteSMS_MT (hRemoteSMS, ArchivesmsIP, Short.valueOf(ArchivesmsPORT).shortValue(), false, null, true);
							continue;
						}
						continue;

					}
					else
					{
						 // Any status other than 2, or a second status 2 after the archive switch,
						 // ends the copy.
						 CPISGeneral.ErrorLog_MT ( 1,
										   SMSStat,
										   "ISGetRemoteDocInFile_MT/ReadFile",
										   mess,
										   false, null );
			 			message = "ISGetRemoteDocInFile_MT : "+ mess;
						throw new JPISException(SMSStat, message);
					}

				}
				
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = After ReadFile:\r\n\t"+
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
						" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
						" <SiteId>" + RemoteSiteId + "</SiteId>"+
						" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");

}catch ( OutOfMemoryError ISExcep )
{
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile:\r\n\t"+
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
						" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
						" <SiteId>" + RemoteSiteId + "</SiteId>"+
						" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");

					ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
	CPISGeneral.ErrorLog_MT(3,
										-6018,
										"ISGetRemoteDocInFile_MT",
										"Not enough memory available while reading doc from RemoteSite",
										false, null, ISExcep);

		message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading doc from RemoteSite";
		throw new JPISException(-6018, message);

}
				
				try {
				/* Write the chunk to the output stream */
					fwriteStream.write(outData,0,Array.getLength(outData));
					fwriteStream.flush();
				
				/* update the offset and readsize for next read */
				DocOffset = DocOffset+ 634880;
				ReadSize  = ReadSize - 634880;
}//end of try
				catch ( IOException ISExcep ) {
					ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(4,
											-6012,
											"ISGetRemoteDocInFile_MT",
											"Exception occured while writing to stream "+ISExcep.getMessage(),
											false, null, ISExcep);
					message = "ISGetRemoteDocInFile_MT : Exception occured while writing to stream "+ISExcep.getMessage();
					throw new JPISException(-6012, message);
				} catch ( OutOfMemoryError ISExcep ) {
					ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(3,
											-6018,
											"ISGetRemoteDocInFile_MT",
											"Not enough memory available while preparing doc on local disk",
											false, null, ISExcep);
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
					throw new JPISException(-6018, message);
				}

} // ReadSize is smaller than the chunk size
time5=System.currentTimeMillis();

			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = Before ReadFile last chunck:\r\n\t"+
					"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
					" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
					" <SiteId>" + RemoteSiteId + "</SiteId>"+
					" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");

				// Read remaining bytes
			 if ( ReadSize>0 && ReadSize <  634880 )
			 {
			 	byte[] outData;
			 
				// The buffer is sized to the remainder, so the write below emits exactly the
				// remaining bytes.
				outData = new byte[ReadSize];

				// offset to be controled by us
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = ReadSize;

try {
				int	SMSStat = hRemoteSMS.ReadFile (SMSFile,outData);
				if ( SMSStat != 0)
				{
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = ReadFile failed lastchunck:\r\n\t"+
							"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
							" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
							" <SiteId>" + RemoteSiteId + "</SiteId>"+
							" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"+
							" <SMSStat>" + SMSStat + "</SMSStat>");

					String mess= new String(hRemoteSMS.m_errStr);
					mess	= mess+" "+SMSFile.m_sFileName;

					ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
					// The first failure is logged before any archive retry. As a result, a tail
					// that is later read successfully still leaves an error entry.
					CPISGeneral.ErrorLog_MT(	1,
							SMSStat,
								"ISGetRemoteDocInFile_MT/ReadFile",
								mess,
							false, null );

			// on status 2, retry from the archive SMS
			if(SMSStat == 2 ){
				String isReadFromArchivesms = "";
				String ArchivesmsIP = "";
				String ArchivesmsPORT = "";
				isReadFromArchivesms = CImageServer.readIniForSMS("ArchiveFlag");
				if(isReadFromArchivesms!= null && "true".equalsIgnoreCase(isReadFromArchivesms) )
				{
					ArchivesmsIP = CImageServer.readIniForSMS("ArchiveSMSIp");
					ArchivesmsPORT = CImageServer.readIniForSMS("ArchiveSMSPort");
					ISConnectToRemoteSMS_MT (hRemoteSMS, ArchivesmsIP, Short.valueOf(ArchivesmsPORT).shortValue(), false, null);
					SMSStat = hRemoteSMS.ReadFile (SMSFile,outData);
					if (SMSStat != 0)
					{
						mess = new String (hRemoteSMS.m_errStr);
						mess	= mess+" "+SMSFile.m_sFileName;
					}
				}
				else if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag", CabinetName)) )
				{
					ArchivesmsIP = CImageServer.readIniForSMS("ArchiveSMSIp", CabinetName);
					ArchivesmsPORT = CImageServer.readIniForSMS("ArchiveSMSPort", CabinetName);
					ISConnectToRemoteSMS_MT (hRemoteSMS, ArchivesmsIP, Short.valueOf(ArchivesmsPORT).shortValue(), false, null, true);
					SMSStat = hRemoteSMS.ReadFile (SMSFile,outData);
					if (SMSStat != 0)
					{
						mess = new String (hRemoteSMS.m_errStr);
						mess	= mess+" "+SMSFile.m_sFileName;
					}
				}
			}
			 
			// After any archive retry, the final status decides whether the call fails. The
			// message is the most recent error text.
			if (SMSStat != 0)
			{
				message = "ISGetRemoteDocInFile_MT : "+ mess;
				throw new JPISException(SMSStat, message);
			}

			}
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = After ReadFile lastchunck:\r\n\t"+
					"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
					" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
					" <SiteId>" + RemoteSiteId + "</SiteId>"+
					" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
						 
}
catch ( OutOfMemoryError ISExcep )
{
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile lastchunck:\r\n\t"+
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
						" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
						" <SiteId>" + RemoteSiteId + "</SiteId>"+
						" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");

					ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
	CPISGeneral.ErrorLog_MT(3,
										-6018,
										"ISGetRemoteDocInFile_MT",
										"Not enough memory available while reading last chunk from SMS",
										false, null, ISExcep);

		message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading last chunk from SMS";
		throw new JPISException(-6018, message);
}

				try {
				/* Write the chunk to the output stream */
				fwriteStream.write(outData,0,Array.getLength(outData));
				fwriteStream.flush();
}//end of try								
catch ( IOException ISExcep ) {
					ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(4,
											-6012,
											"ISGetRemoteDocInFile_MT",
											"Exception occured while writing to the stream "+ISExcep.getMessage(),
											false, null, ISExcep);
					message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the stream "+ISExcep.getMessage();
					throw new JPISException(-6012, message);
				} catch ( OutOfMemoryError ISExcep ) {
					ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(3,
											-6018,
											"ISGetRemoteDocInFile_MT",
											"Not enough memory available while preparing doc on local disk",
											false, null, ISExcep);
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
					throw new JPISException(-6018, message);
				}

				}
time6=System.currentTimeMillis();
	
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = Before ISDisconnectFromRemoteSMS_MT:\r\n\t"+
					"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
					" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
					" <SiteId>" + RemoteSiteId + "</SiteId>"+
					" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
			// A successful copy always ends with a disconnect. The failure paths disconnect before
			// raising.
			ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);

				endtime=System.currentTimeMillis();
	        if(CImageServer.ISPACKTIMELOG){
			// The columns are, in order: name building, setting up the file attributes,
			// connecting, the full-chunk loop, the tail read, disconnecting and logging, and then
			// the total.
			String TimeMessage = "Time taken for DocOffset: " + DocOffset + " and VolBlockId: "+RemoteVolBlockId+" in ISGetRemoteDocInFile_MT\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(endtime-time6)+"\tTotal Time :: "+(endtime-time1);
			CPISGeneral.ErrorLog_MT(0,
                					0,
							"ISGetRemoteDocInFile_MT",
							TimeMessage,
							false, null);}
							
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = Before returning from ISGetRemoteDocInFile_MT:\r\n\t"+
					"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
					" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
					" <SiteId>" + RemoteSiteId + "</SiteId>"+
					" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
		}
	}
	catch ( Exception e )
	{
		// Any exception that escapes the steps above is logged and raised with code -1000, after
		// the connection is released.
		int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT(JtsCode,
								JtsCode,
								"ISGetRemoteDocInFile_MT/Exception",
								e.getMessage(),
								false, null, e);
		message = "ISGetRemoteDocInFile_MT/Exception : "+e.getMessage();
		if (null != hRemoteSMS)
			ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
		throw new JPISException(JtsCode, message);
	}
	catch ( Error er )
	{
		// Errors other than those already handled in the inner catch blocks end up here. They are
		// raised with the same -1000 code.
		int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT(JtsCode,
								JtsCode,
								"ISGetRemoteDocInFile_MT/Error",
								er.getMessage(),
								false, null, er);
		message = "ISGetRemoteDocInFile_MT/Error : "+er.getMessage();
		if (null != hRemoteSMS)
			ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
		throw new JPISException(JtsCode, message);
	}
}

}
