package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBLong;
import Jdts.DataObject.JPDBString;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Class CPISIOInterface.
 */
public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{
	/**
	 * Uploads a local file to the type 2 store under a name derived from the cabinet, block path
	 * and offset. On success the stored name is returned through newfilename. All failures surface
	 * as JPISException with code -1000.
	 */
	protected static void ISAdddocS3File_MT(JPISIsIndex IsIndex,
			short RemoteSiteId, String RemoteSiteAdd, short RemotePortId,
			int RemoteVolBlockId, String RemoteVolBlockPath,int ReadSize,
			int DocOffset,String FileName, short OldVolumeId, short DiskId,
			String Version, String CabinetName, short SMSType,
			JtsImgSrvr JtsIsrvr, int DocIndex, String FileExt,
			String FileType,JPDBString oneDocumentPerPNFileFlag, JPDBString newfilename, int OrgDocSize) throws JPISException
	{
		 
		if (CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog(CabinetName,
					"ISAdddocS3File_MT = After entering ISAdddocS3File_MT:"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
					+ "</VolumeId>" + " <VolBlockId>" + RemoteVolBlockId
					+ "</VolBlockId>" + " <SiteId>" + RemoteSiteId
					+ "</SiteId>" + " <DocIndex>" + IsIndex.m_nDocIndex
					+ "</DocIndex>");
			
 
			
		}
		CSMSRqstr hRemoteSMS = new CSMSRqstr();
		FileOutputStream fwriteStream = null;
		String message = null;
		JPDBString ImgFileName = new JPDBString();
		
		try
		{
			// The image file name is derived from the volume, block, site, old volume, disk and
			// version. A false return stops the add with -6001 before any remote call.
			if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,RemoteVolBlockId, RemoteSiteId, OldVolumeId, DiskId,Version, ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3,
						-6001,
						"ISAdddocS3File_MT",
						"Conversion failed while building Image File name",
						false, null);
				message = "ISAdddocS3File_MT : Conversion failed while building Image File name";
				throw new JPISException(
						-6001, message);
			}
			if (CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(CabinetName,
						"ISAdddocS3File_MT = Before creation of file name call:"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
						+ "</VolumeId>" + " <FileName>" + FileName
						+ "</FileName>");
			 
			}
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			// A non-zero status splits nothing usable out of the block path. That is reported as
			// -6001 with the same code as a name-building failure.
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath,SMSLabel, SMSFilePath);
			
			if(Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISAdddocS3File_MT","Invalid SMS label length", false, null);
				message = "ISAdddocS3File_MT : Invalid SMS label length";
				throw new JPISException(-6001,message);
			}
			// The image file name is appended directly to the path part, so any separator between
			// them must already be in the path returned by ProcessSMSPath.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
	

			// Only SMS type 2 is handled. Any other type ends in the -7000 branch below.
			if(SMSType == 2)
			{
				
				String smsName=null;
				String folderName=null;
				// The label is split at its first colon only. Anything after it, including further
				// colons, goes to the folder part.
				int pos = SMSLabel.value.indexOf(":", 0);
				if(pos == -1){
					smsName=SMSLabel.value;
					folderName="";			
				}else{
					smsName=SMSLabel.value.substring(0, pos);
					folderName=SMSLabel.value.substring(pos+1);		
				}
					
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(CabinetName,
							"ISAdddocS3File_MT = Creation of PN file name call:"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
							+ "</VolumeId>" + " <FileName>" + FileName
							+ "</FileName>");
				 
				}
				// The object key is the lower-cased cabinet name, the SMS path with the image file
				// name appended, and the document offset, joined by underscores. For example,
				// cabinet "Cab", path "dir/img01" and offset 512 give "cab_dir/img01_512".
				String strFileName = new StringBuilder(CabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").append(DocOffset).toString();
				 
				String FileExtIn = null;
				String Actualfilename  = null;
				
				// The bare name is what follows the last separator, with everything from the last
				// dot removed. For example, "in/a.b.pdf" gives "a.b".
				int lastPath = FileName.lastIndexOf(File.separator);
				if (lastPath != -1) {
					Actualfilename = FileName.substring(lastPath+1);
					Actualfilename = Actualfilename.substring(0, Actualfilename.lastIndexOf("."));
				}
				// The extension is the text after the last dot in the whole path, trimmed. It
				// stays null when the path has no dot.
				int fileExtPos = FileName.lastIndexOf(".");
				if(fileExtPos>-1){
					FileExtIn =  FileName.substring(fileExtPos+1).trim();
				}
				
				// The stored name puts the original bare name before "#" and keeps the original
				// extension. For example, "a.b#cab_dir/img01_512.pdf".
				StringBuilder strFileNameNew = new StringBuilder(Actualfilename).append("#").append(strFileName).append(".").append(FileExtIn);
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(CabinetName,
							"ISAdddocS3File_MT = Creation of PN file name:"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
							+ "</VolumeId>" + " <NEWFileName>" + strFileNameNew
							+ "</NEWFileName>");
				 
				}
			 
				InputStream instream = null;
				try
				{
					if(SMSType == 2)
					{
						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(CabinetName,
									"ISAdddocS3File_MT = Before AmazonS3 objS3 creation:"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
									+ "</VolumeId>" + " <NEWFileName>" + strFileNameNew
									+ "</NEWFileName>");
						 
						}
						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(CabinetName,
									"ISAdddocS3File_MT = After AmazonS3 objS3 creation:"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
									+ "</VolumeId>" + " <NEWFileName>" + strFileNameNew
									+ "</NEWFileName>");
						 
						}
				        File hFile = new File (FileName); //local file to be added
				        // The caller measured OrgDocSize earlier. A different length now means the
				        // file changed in between, so nothing is sent.
				        if (OrgDocSize != hFile.length())
						{
							CPISGeneral
									.ErrorLog(
											4,
											-7000,
											"ISAdddocS3File_MT",
											"Size of File to be added has been changed during operation");
							throw CImageServer.oExcep;
						}
				        if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(CabinetName,
									"ISAdddocS3File_MT = Before adding file to S3 :"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
									+ "</VolumeId>" + " <NEWFileName>" + strFileNameNew
									+ "</NEWFileName>");
						 
						}
				        CPISClient client = CPISClient.get(SMSType);
				        client.addDocumentmetadata(FileName, RemoteSiteId, strFileNameNew, SMSLabel.value,
				        		CabinetName, JtsIsrvr, IsIndex.m_sVolumeId, RemoteVolBlockId,OrgDocSize);
				        if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(CabinetName,
									"ISAdddocS3File_MT = After adding file to S3 :"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
									+ "</VolumeId>" + " <NEWFileName>" + strFileNameNew
									+ "</NEWFileName>");
						 
						}
				        // The new name is returned to the caller only after addDocumentmetadata
				        // returns without throwing.
				        newfilename.value = strFileNameNew.toString();
				        
							
						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(CabinetName,
									 
									+ IsIndex.m_sVolumeId + "</VolumeId>"
									+ " <VolBlockId>" + RemoteVolBlockId
									+ "</VolBlockId>" + " <SiteId>"
									+ RemoteSiteId + "</SiteId>"
									+ " <DocIndex>" + IsIndex.m_nDocIndex
									+ "</DocIndex>");
					
						}
						
					}
				}
				finally
				{
					if (fwriteStream != null)
					{
						fwriteStream = null;
					}
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(CabinetName,
								"ISAdddocS3File_MT = before leaving the finally block :"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
								+ "</VolumeId>" + " <VolBlockId>" + RemoteVolBlockId
								+ "</VolBlockId>" + " <SiteId>" + RemoteSiteId
								+ "</SiteId>" + " <DocIndex>" + IsIndex.m_nDocIndex
								+ "</DocIndex>");
						 
					}
				}
			}
			else
			{
				if (SMSType != 2)
				{
					CPISGeneral
							.ErrorLog_MT(
									4,
									-7000,
									"ISAdddocS3File_MT",
									"AddDocumentToS3_MT is only for S3 site."
											+ FileName, false, null);
					message = "ISAdddocS3File_MT :"
							+ "AddDocumentToS3_MT is only for S3 site: "
							+ FileName;
					throw new JPISException(-7000,
							message);
				}
			}
			
			
		}
		catch (Exception e)
		{
			// Every exception, including a JPISException carrying its own code, is reported to the
			// caller as -1000. Only its message text survives.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISAdddocS3File_MT/Exception", e.getMessage(), false,
					null, e);
			 
			message = "ISAdddocS3File_MT/Exception : " + e.getMessage();
			
			// The requester is created before the try, so it is never null here. The disconnect
			// therefore runs on every failure path.
			if (hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			// JVM errors are also converted into a checked JPISException with code -1000 rather
			// than propagating as errors.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISAdddocS3File_MT/Error", er.getMessage(), false, null,
					er);
			 
			message = "ISAdddocS3File_MT/Error : " + er.getMessage();
			
			if (hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		}
	}
/**
 * Type 2 maps to -6026 and every other type maps to -6027.
 */
private static int getSMSTypeErrorCode(short smsType) {
	if(smsType==2){
		return -6026;
	}
	else
	{
		return -6027;
	}
}
	
/**
 * Null, blank or non-numeric text yields 0, and 0 is treated by callers as "no mark". Surrounding
 * spaces are checked by trim, but parseInt receives the untrimmed text, so " 5" yields 0.
 */
private static int getDocIndexFromStr(String docIndex)
{
	int docIndextoReturn = 0;
	if(docIndex != null && !docIndex.trim().equals("")){
		try
		{
			docIndextoReturn = Integer.parseInt(docIndex);
		} catch (NumberFormatException e)
		{
			docIndextoReturn = 0;
		}
	}
	return docIndextoReturn;
}
/**
 * Looks up the stored size of a document and writes it into docsize. Only SMS type 2 performs a
 * lookup. For other types the method returns without setting docsize.
 */
protected static void ISGetDocumentSize_MT(JPISIsIndex IsIndex,
		short RemoteSiteId, int RemoteVolBlockId, String RemoteVolBlockPath,
		int DocOffset, short OldVolumeId, short DiskId, String Version,
		String CabinetName, short SMSType, JtsImgSrvr JtsIsrvr,
		int DocIndex, String FileExt, String FileType,
		JPDBLong docsize) throws JPISException
	{
	try{
		long time1 = 0L;
		long time2 = 0L;
		long time3 = 0L;
		long time4 = 0L;
		long time5 = 0L;
		long time6 = 0L;
		long time7= 0L;
		long time8 = 0L;
		long endtime=0L;
		time1 = System.currentTimeMillis();
		if (CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog(CabinetName,
					"ISGetDocumentSize_MT = After entering ISGetDocumentSize_MT:"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
					+ "</VolumeId>" + " <VolBlockId>" + RemoteVolBlockId
					+ "</VolBlockId>" + " <SiteId>" + RemoteSiteId
					+ "</SiteId>" + " <DocIndex>" + IsIndex.m_nDocIndex
					+ "</DocIndex>"+" : FileExt " + FileExt
					+ " : FileType " + FileType
					+ " : RemoteVolBlockId "
					+ RemoteVolBlockId + " : DocOffset "
					+ DocOffset);
		 
		}
		CSMSRqstr hRemoteSMS = new CSMSRqstr();
		String message = null;
		OutputStream stream = null;
		JPDBString ImgFileName = new JPDBString();
		
		try
		{
			if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,
					RemoteVolBlockId, RemoteSiteId, OldVolumeId, DiskId,
					Version, ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3,
						-6001,
						"ISGetDocumentSize_MT",
						"Conversion failed while building Image File name",
						false, null);
				message = "ISGetDocumentSize_MT : Conversion failed while building Image File name";
				throw new JPISException(
						-6001, message);
			}

			if (CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(CabinetName,
						"ISGetDocumentSize_MT = After BuildImageFileName:"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
						+ "</VolumeId>" + " <VolBlockId>" + RemoteVolBlockId
						+ "</VolBlockId>" + " <SiteId>" + RemoteSiteId
						+ "</SiteId>" + " <DocIndex>" + IsIndex.m_nDocIndex
						+ "</DocIndex>"+" : FileExt " + FileExt
						+ " : FileType " + FileType
						+ " : RemoteVolBlockId "
						+ RemoteVolBlockId + " : DocOffset "
						+ DocOffset + " : ImgFileName " + ImgFileName.value
						 );
			 
			}
			
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath, SMSLabel, SMSFilePath);
			if(Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISGetDocumentSize_MT","Invalid SMS label length", false, null);
				message = "ISGetDocumentSize_MT : Invalid SMS label length";
				throw new JPISException(-6001,message);
			}
			time2 = System.currentTimeMillis();
				
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			if (SMSType
					== 2)
			{
				String sourceFileName="";
				// The cabinet name is lower-cased here to match the key format used when adding.
				// The configured prefix that may replace it is used exactly as read.
				String prefixreturned=CabinetName.toLowerCase();
				int documentIndexMark = getDocIndexFromStr(CImageServer.readIniForSMS(
						"DOCUMENTINDEXMARK", CabinetName));
				
				// DOCUMENTINDEXMARK set to 0, blank or non-numeric disables this rule. Otherwise
				// documents whose index is at or below the mark are looked up under the configured
				// PN-file prefix instead of the cabinet name.
				if (documentIndexMark != 0 && IsIndex.m_nDocIndex <= documentIndexMark)
				{
					prefixreturned = CImageServer.readIniForSMS(
							"CABINETNAMEPREFIXFORPNFILE", CabinetName);
				}
				// Types "V" and "U" are keyed by DocIndex plus extension. For example,
				// "cab_dir/img01_77.pdf". All other types are keyed by DocOffset with no
				// extension.
				if("V".equals(FileType) || "U".equals(FileType)){
					sourceFileName = new StringBuilder( prefixreturned).append("_").append(SMSFilePath.value).append("_").append(DocIndex).append(".").append(FileExt).toString();
					CImageServer.writeImageServerDebugLog(null,
								"Inside v & U type check: "
										+ DocIndex + " : sourceFileName "
										+ sourceFileName + " : FileType "
										+ FileType);
				}
				else{
					sourceFileName = new StringBuilder( prefixreturned).append("_").append(SMSFilePath.value).append("_").append(DocOffset).toString();
					CImageServer.writeImageServerDebugLog(null,
								"Failed v & U type check: "
										+ DocIndex + " : sourceFileName "
										+ sourceFileName + " : FileType "
										+ FileType);
				}	
				CPISClient client = CPISClient.get(SMSType);
				
				try{
				client.getDocumentSize(sourceFileName, SMSLabel.value, RemoteSiteId,
						 CabinetName, JtsIsrvr, docsize);
				}
				catch(JPISException JPISex){
					//retry with the cabinet name prefix configured for the PN file
					prefixreturned = CImageServer.readIniForSMS(
							"CABINETNAMEPREFIXFORPNFILE", CabinetName);
					// With no prefix configured there is nothing else to try, so the first lookup
					// failure is rethrown.
					if(prefixreturned == null || prefixreturned == ""){
						throw JPISex;
					}
					else{
						if("V".equals(FileType) || "U".equals(FileType)){
							sourceFileName = new StringBuilder( prefixreturned).append("_").append(SMSFilePath.value).append("_").append(DocIndex).append(".").append(FileExt).toString();
						}
						else{
							sourceFileName = new StringBuilder( prefixreturned).append("_").append(SMSFilePath.value).append("_").append(DocOffset).toString();
						}
						
						// This is the only retry. A failure here is not caught locally and reaches
						// the outer handler.
						client.getDocumentSize(sourceFileName, SMSLabel.value, RemoteSiteId,
								 CabinetName, JtsIsrvr, docsize);
					}
				}
			}
		}
		catch (Exception e)
		{
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISGetDocumentSize_MT/Exception", e.getMessage(),
					false, null, e);
			message = "ISGetDocumentSize_MT/Exception : "
					+ e.getMessage();
			
			if (hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISGetDocumentSize_MT/Error", er.getMessage(), false,
					null, er);
			message = "ISGetDocumentSize_MT/Error : "
					+ er.getMessage();
			
			if (hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		}
	}
	finally
	{
	
	}
}
}
