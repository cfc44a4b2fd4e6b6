package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import NSMS.SMSfOpenMode;
import java.io.OutputStream;

/**
 * Static helper that streams one stored document into an OutputStream. It looks up the volume, and
 * for single-format volumes the document location, then reads the document from a remote site or
 * an ini-configured SMS endpoint.
 */
public class  CPISDocumentTxn extends Object implements JPISErrors, JPISConstants, SMSfOpenMode
{

	/**
	 * These timing fields are static and shared by every thread, so concurrent calls overwrite
	 * each other's values.
	 */
	public static long time1 = 0;
	public static long time3 = 0;
	public static long endtime = 0;

	/**
	 * Writes document DocIndex of volume VolumeId to Buf. Any Exception or Error is rethrown as
	 * JPISException with code -1000.
	 */
	public static void GetDocInFile_MT(short VolumeId, String cabinetName,
			OutputStream Buf, JPDBInteger oVolBlockId,
			JPDBShort oRemotePortId, JPDBShort oRemoteSiteId,
			JPDBString oVolBlockPath, JPDBString oRemoteSiteAdd,
			JPDBString Version, JPDBShort DiskId, JPDBInteger oDocOffset,
			JPDBShort DocHeader, JPDBInteger oDocSize, JPDBShort OldVolumeId,
			int DocIndex) throws JPISException
	{

		time1 = System.currentTimeMillis();

		if (CImageServer.IsDebugLogEnabled) {
			CImageServer.writeImageServerDebugLog(
					cabinetName,
					"GetDocInFile_MT = "
							+ "After entering GetDocInFile_MT:" + "\r\n\t"
							+ "<VolumeId>" + VolumeId + "</VolumeId>" + " "
							+ "<DocIndex>" + DocIndex + "</DocIndex>");
		}

		JPISIsIndex IsIndex = new JPISIsIndex();
		String message = null;
		IsIndex.m_sVolumeId = VolumeId;
		IsIndex.m_nDocIndex = DocIndex;
		oDocOffset.value += DocHeader.value;
		int ReadSize = oDocSize.value;

		IsIndex.m_sVolumeId = VolumeId;
		IsIndex.m_nDocIndex = DocIndex;
		oDocOffset.value += DocHeader.value;
		ReadSize = oDocSize.value;

		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String ISEncoding = CImageServer.ISEncoding;

		JPDBString siteName = new JPDBString();
		JPDBShort homeSite = new JPDBShort();
		JPDBString volumeName = new JPDBString();
		JPDBShort volBlockSize = new JPDBShort();
		JPDBChar repType = new JPDBChar();
		JPDBString volBlockPath = new JPDBString();
		JPDBChar volEncrFlag = new JPDBChar();
		JPDBString encrKey = new JPDBString();
		JPDBString passwordAlgorithm = new JPDBString();
		JPDBString oEncrServiceClass = new JPDBString();
		JPDBString oneDocumentPerPNFileFlag = new JPDBString();
		JPDBString oneFormat = new JPDBString();

			JtsIsrvr = new JtsImgSrvr(ISEncoding);

			JPDBInteger oDocOnRemoteSite = new JPDBInteger();
			// Reassigning the holder parameters only changes local references. Values filled in
			// below are never seen by the caller, and the caller's own holders keep whatever was
			// written into them before this point.
			oVolBlockId = new JPDBInteger();
			oVolBlockPath = new JPDBString();
			oDocOffset = new JPDBInteger();
			oDocSize = new JPDBInteger();
			JPDBInteger oSQLStat = new JPDBInteger();
			oRemoteSiteId = new JPDBShort();
			oRemotePortId = new JPDBShort();
			oRemoteSiteAdd = new JPDBString();

			IsIndex.m_sVolumeId = VolumeId;
			IsIndex.m_nDocIndex = DocIndex;
			Version = new JPDBString();
			DocHeader = new JPDBShort();
			JPDBShort VolBlockHeader = new JPDBShort();
			DiskId = new JPDBShort();
			OldVolumeId = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort();
			JPDBChar oIsEncrypt = new JPDBChar();
			JPDBInteger oActualDocSize = new JPDBInteger();
			JPDBString oFileExt = new JPDBString();
			JPDBString oFileType = new JPDBString();
			JPDBString createdDate = new JPDBString();
			JPDBString oSiteName = new JPDBString();
			
			time3 = System.currentTimeMillis();

		try
		{
			{
				boolean BError = false;
				String tempstr1,tempstr2;
				short port = 0;
				// This reads oRemoteSiteId after it was replaced by the new holder above, so the
				// ini lookup uses that holder's initial value, not a site from the caller or from
				// the database.
				tempstr1 = CImageServer.readIniForSMS("SMSIp",oRemoteSiteId.value,cabinetName);
				tempstr2 = CImageServer.readIniForSMS("SMSPort",oRemoteSiteId.value,cabinetName);

				try{
					// A port that does not parse as a short sets BError. That sends the read down
					// the remote-site branch instead of failing.
					port = Short.parseShort(tempstr2);
				}catch(NumberFormatException e){
					BError = true;
				}

				JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId,
						homeSite, siteName, volumeName, volBlockSize,
						repType, volBlockPath, oSQLStat, volEncrFlag,
						passwordAlgorithm, encrKey, oEncrServiceClass,
						oneDocumentPerPNFileFlag, oneFormat);

				// The document location is looked up only when oneFormat is "Y". Otherwise the
				// offset, block and site holders keep the values they were created with.
				if (oneFormat.value.equals("Y"))
				{
					JtsIsrvr.NGOISGetDocument(cabinetName, VolumeId,
							oRemoteSiteId.value, DocIndex, "0", oDocOnRemoteSite,
							oVolBlockId, oVolBlockPath, oDocOffset,
							oDocSize, oSiteName, oRemoteSiteId,
							oRemoteSiteAdd, oRemotePortId, Version, DocHeader,
							VolBlockHeader, DiskId, OldVolumeId,
							oSQLStat, oSMSType, oIsEncrypt, oActualDocSize,
							oFileExt, oFileType, createdDate);
				}

				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(
							cabinetName,
							"GetDocInFile_MT = "
									+ "Before ISGetRemoteDocInFile_MT:" + "\r\n\t"
									+ "<VolumeId>" + VolumeId + "</VolumeId>" + " "
									+ "<DocIndex>" + DocIndex + "</DocIndex>");
				}
				// An SMS address configured in the ini takes precedence over the remote site address
				if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError){
					// Used when either ini value is empty or the port is invalid. The address and
					// port come from the remote site returned by the lookup.
					CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
							oRemoteSiteAdd.value, oRemotePortId.value,
							oVolBlockId.value, oVolBlockPath.value, ReadSize,
							oDocOffset.value, Buf, OldVolumeId.value,
							DiskId.value, Version.value,oneFormat.value,createdDate.value);
				}else{
					
					CPISGeneral.ErrorLog(6, 0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"
						+port+":");
					// Same read, but sent to the ini-configured SMS IP and the parsed port.
					CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
							tempstr1, port,
							oVolBlockId.value, oVolBlockPath.value, ReadSize,
							oDocOffset.value, Buf, OldVolumeId.value,
							DiskId.value, Version.value,oneFormat.value,createdDate.value);
				}
			}

			endtime = System.currentTimeMillis();
			// Both printed durations are measured from time1, so they always show the same number.
			if (CImageServer.ISPACKTIMELOG) {
				String TimeMessage = "Time taken by DocIndex: "
						+ DocIndex
						+ " in GetDocInFile_MT"
						+ "\t\t"
						+ (endtime - time1) + "\t"
						+ "Total Time : "
						+ (endtime - time1);
				CPISGeneral.ErrorLog_MT(0, 0,
						"GetDocInFile_MT", TimeMessage, false, null);
			}
			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(
						cabinetName,
						"GetDocInFile_MT = "
								+ "Before returning from GetDocInFile_MT:" + "\r\n\t"
								+ "<VolumeId>" + VolumeId + "</VolumeId>" + " "
								+ "<DocIndex>" + DocIndex + "</DocIndex>");
			}
		}

		catch (Exception e)
		{
			// Every failure maps to the same code, -1000. The original throwable is kept only in
			// the log, and the rethrown exception carries just its message.
			int JtsCode =-1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,
					"GetDocInFile_MT/Exception", e.getMessage(),
					false, null, e);
			message = "GetDocInFile_MT/Exception : " + e.getMessage();
			throw new JPISException(JtsCode, message);
		}
		catch (Error er) {
			int JtsCode =-1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,
				"GetDocInFile_MT/Error", er.getMessage(),
				false, null, er);
			message = "GetDocInFile_MT/Error : " + er.getMessage();
			throw new JPISException(JtsCode, message);
		}

	} // end of GetDocInFile_MT..
}
