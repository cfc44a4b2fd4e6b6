package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBString;
import NSMS.SMSfOpenMode;
import java.io.OutputStream;

/**
 * Entry points for image-server I/O; this class uses the shared error codes, constants and open
 * modes.
 */
public class CPISIOInterface implements JPISErrors,
							 JPISConstants,SMSfOpenMode	
{	
	/*
	 * Fetches a remote document from an S3 site into a file, logging timing data along the way.
	 */
	protected static void ISGetRemoteDocInFile_MT(JPISIsIndex IsIndex,
		short RemoteSiteId,
		String RemoteSiteAdd,
		short RemotePortId,
		int RemoteVolBlockId,
		String RemoteVolBlockPath,
		int ReadSize,
		int DocOffset,
		String FileName,
		short OldVolumeId,
		short DiskId,
		String Version,
		String CabinetName,
		short SMSType,
		JtsImgSrvr JtsIsrvr,
		int DocIndex,
		String FileExt,
		String FileType,
		JPDBString oneDocumentPerPNFileFlag,
		short NoOfDays,
		String ClassName,
		JPISIsIndex NewIsIndex) throws JPISException
	{
		// Phase timestamps for the timing log; a phase that is never reached keeps 0.
		long							time1 = 0, time2 = 0, time3 = 0, time4 = 0, time5 = 0, time6=0, time7=0, time8=0, endtime = 0;
		
		time1 = System.currentTimeMillis();
		if(CImageServer.IsDebugLogEnabled)
		{	               
			CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT" + " = " + "After entering ISGetRemoteDocInFile_MT:\r\n\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
				"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> <SiteId>" + RemoteSiteId +
				"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex +
				"</DocIndex>");    
		}
		
		String		message = null;
		
		OutputStream stream = null;

		JPDBString ImgFileName = new  JPDBString();
		try {
			// Builds the image file name from the volume, block, site, disk and version; a false
			// result is reported as -6001.
			if(!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,
               RemoteVolBlockId,
               RemoteSiteId,
               OldVolumeId,
               DiskId,
               Version,
			   ImgFileName))	
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetRemoteDocInFile_MT", "Conversion failed while building Image File name", false, null);
				message = "ISGetRemoteDocInFile_MT : Conversion failed while building Image File name";
				throw new JPISException(-6001, message);
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			// Splits the block path into an SMS label and a file path; any nonzero status is
			// rejected as -6001.
			int	Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath, SMSLabel, SMSFilePath);
			if(Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetRemoteDocInFile_MT", "Invalid SMS label length", false, null);
				message = "ISGetRemoteDocInFile_MT : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			time2 = System.currentTimeMillis();
			

			// The image file name is appended to the SMS file path; the combined value forms the
			// middle of the remote object name.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
				
			
			// Only SMS type 2 is handled here; any other type fails with -7000 before a client is
			// fetched.
			if(SMSType != 2)
			{
				CPISGeneral.ErrorLog_MT(4, -7000, "ISAdddocS3File_MT", "GetDocInFileRequest_MT is only for S3 site."+FileName, false, null);
				message = "GetDocInFileRequest_MT :GetDocInFileRequest_MT is only for S3 site: "+FileName;
				throw new JPISException(-7000, message);
			}
			else
			{				
				String sourceFileName = "";
		        // For types "V" and "U" the name ends in the document index and extension, e.g.
		        // cabinet "Cab", index 12, extension "pdf" gives "cab_<path>_12.pdf". Other types
		        // end in the document offset instead, e.g. "cab_<path>_4096".
		        if ("V".equals(FileType) || "U".equals(FileType))            
		            sourceFileName = new StringBuilder(CabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").append(DocIndex).append(".").append(FileExt).toString();
		        else
		            sourceFileName = new StringBuilder(CabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").append(DocOffset).toString(); 
				
				time3 = System.currentTimeMillis();
                CPISClient client = CPISClient.get(SMSType);                
                try {
                	time4 = System.currentTimeMillis();
                    client.getDocumentRequest(sourceFileName, RemoteSiteId, SMSLabel.value, CabinetName, JtsIsrvr, IsIndex.m_nDocIndex, IsIndex.m_sVolumeId, RemoteVolBlockId, ReadSize, NoOfDays, ClassName, NewIsIndex);
                    time5 = System.currentTimeMillis();

                } catch (JPISException JPISex) {
                	// retry with the configured PN file name prefix instead of the cabinet name
                	String prefixreturned=CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE", CabinetName);
                    // The retry runs only when a nonempty prefix is configured for the cabinet;
                    // otherwise the original exception is rethrown. The prefix is used as read,
                    // not lowercased.
                    if (prefixreturned != null && !prefixreturned.isEmpty() ) {
                    	if ("V".equals(FileType) || "U".equals(FileType))            
                    		sourceFileName = new StringBuilder(prefixreturned).append("_").append(SMSFilePath.value).append("_").append(DocIndex).append(".").append(FileExt).toString();
        		        else
        		        	sourceFileName = new StringBuilder(prefixreturned).append("_").append(SMSFilePath.value).append("_").append(DocOffset).toString();
                    		// A failure on this second attempt is not retried again and goes to
                    		// the outer handlers.
                    		client.getDocumentRequest(sourceFileName, RemoteSiteId, SMSLabel.value, CabinetName, JtsIsrvr, IsIndex.m_nDocIndex, IsIndex.m_sVolumeId, RemoteVolBlockId, ReadSize, NoOfDays, ClassName, NewIsIndex);           		
                    } else
                    	throw JPISex;
				}
			}
		}
		catch(Exception e)
		{
			// Any exception from the steps above, including rethrown JPISExceptions, is logged
			// here under code -1000.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/Exception", e.getMessage(), false, null , e);
			message = "ISGetRemoteDocInFile_MT/Exception : " + e.getMessage();   
		}
		catch(Error er)
		{
			// Errors are logged the same way as exceptions, under code -1000.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/Error", er.getMessage(), false, null , er);
			message = "ISGetRemoteDocInFile_MT/Error : " + er.getMessage();
		}	
		finally
		{
			
			if (CImageServer.ISPACKTIMELOG)
			{
		
				// Tab-separated phase durations: path setup, name building, client lookup, remote
				// request, then the remainder and the total.
				String TimeMessage = "Time taken for GetDocInFileRequest_MT " +
									 "Doument Index: " + IsIndex + " and VolBlockId: " + RemoteVolBlockId+
									" in GetDocInFileRequest_MT" + 
									"\t\t" + (time2-time1) + "\t" + (time3-time2) + "\t" + (time4-time3) + "\t" + 
									(time5-time4) + "\t" + (endtime-time5) + "\t" + "Total Time :: "+ (endtime-time1);
				CPISGeneral.ErrorLog_MT(0, 0, "GetDocInFileRequest_MT", TimeMessage, false, null);	
				
			}			
		}
	}
}
