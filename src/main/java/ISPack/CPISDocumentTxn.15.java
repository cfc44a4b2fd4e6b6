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
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import NSMS.SMSfOpenMode;

import com.newgen.niplj.fileformat.Tif6;
import com.newgen.niplj.generic.NGIMException;
import com.newgen.niplj.wrapper.PDF;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class CPISDocumentTxn implements JPISErrors, JPISConstants,
		SMSfOpenMode

{

	public static long time1;
	public static long time2;
	public static long time3;
	public static long time4;
	public static long time5;
	public static long time6;
	public static long endtime;

	/**
	 * Fetches one page of a stored TIFF or PDF document into Buf. It validates the arguments,
	 * connects to the Transaction Server, looks up the document's location and volume, and reads
	 * the page directly, or for encrypted documents copies, decrypts and then extracts it. Every
	 * failure surfaces as JPISException.
	 */
	public static void GetPage_MT(JtsConnection JtsCon, String JtsAddress,
			short PortId, String cabinetName, short SiteId, short VolumeId,
			int DocIndex, String UserIndex, int PageNumber,
			ByteArrayOutputStream Buf) throws JPISException {
		// The timing fields are static, so each call overwrites values that other threads may be
		// reading.
		time1=System.currentTimeMillis();
		String ISEncoding = CImageServer.ISEncoding;
		String SecretWordAlgorithm = null;
		String EncrKey = null;
		String DFileName = null;
		String EFileName = null;
		String EncrServiceClass = null;
		String InitialContectFactory = null;
		String ProviderUrl = null;
		String LookupBean = null;
		Properties env = null;
		String Operation = "GetPage_MT";

		String message = null;
		int JtsCode = 0;
		JtsImgSrvr JtsIsrvr = null;
		JPISIsIndex IsIndex = new JPISIsIndex();
		JPDBInteger oDocOnRemoteSite, oVolBlockId, oDocOffset, oDocSize, oSQLStat, oActualDocSize;
		JPDBShort oRemoteSiteId, oRemotePortId, DocHeader, VolBlockHeader, DiskId, OldVolumeId, oSMSType;
		JPDBString oVolBlockPath, oRemoteSiteAdd, oSiteName, Version, oAppName, oFileExt,oFileType,createdDate;
		JPDBChar oIsEncrypt;
		int ReadSize, ActualDocSize;
		char IsEncrypt;
		boolean BError;
		boolean JtsCloseConFlag = false;


		if(CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = After entering GetPage_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>");
		}

		try {

			// At least one way to reach the Transaction Server must be given. A non-null JtsCon
			// takes priority over JtsAddress in the socket branch.
			if ((JtsCon == null) && (JtsAddress == null)) {
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6001,
								Operation,
								"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message="GetPage_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
			}

			// short can never exceed 65535, so only the negative check has effect; ports above
			// 32767 cannot be passed.
			if ((PortId < 0) || (PortId > 65535)) {
				CPISGeneral
						.ErrorLog_MT(3, -6001, Operation,
								"Invalid PortId specified.",false,null);
				message="GetPage_MT : Invalid PortId : " + PortId + " specified.";
				throw new JPISException(-6001,message);
			}

			if (cabinetName == null) {
				CPISGeneral
						.ErrorLog_MT(3, -6001, Operation,
								"Invalid cabinet name specified.",false,null);
				message="GetPage_MT : Invalid cabinetName : " + cabinetName + " specified ";
				throw new JPISException(-6001,message);
			}

			if (VolumeId <= 0) {
				CPISGeneral
						.ErrorLog_MT(3, -6001, Operation,
								"Invalid VolumeId specified.",false,null);
				message="GetPage_MT : Invalid VolumeId : " + VolumeId
						+ " specified ";
				throw new JPISException(-6001,message);
			}

			if (SiteId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, Operation,
						"Invalid SiteId specified.",false,null);
				message="GetPage_MT : Invalid SiteId : " + SiteId + " specified ";
				throw new JPISException(-6001,message);
			}

			// A missing user index is sent to the server as an empty string rather than rejected.
			if (UserIndex == null)
				UserIndex = new String("");

			// DocIndex 0 is accepted here, unlike VolumeId, SiteId and PageNumber, which must be
			// positive.
			if (DocIndex < 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, Operation,
						"Invalid DocIndex specified.",false,null);
				message="GetPage_MT : Invalid DocIndex : " + DocIndex + " specified ";
				throw new JPISException(-6001,message);
			}
			if (PageNumber <= 0) {
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6001,
								Operation,
								"Page number requested is not valid. It should be greater than 0",false,null);
				message="GetPage_MT : Page number requested is not valid. It should be greater than 0";
				throw new JPISException(-6001,message);
			}

			if (Buf == null) {
				CPISGeneral
						.ErrorLog_MT(3, -6001, Operation,
								"Invalid Output Parameter For Buf:NULL specified.",false,null);
				message="GetPage_MT : Invalid Output Parameter For Buf: "
						+ Buf + " specified ";
				throw new JPISException(-6001,message);
			}
			
			time2=System.currentTimeMillis();

			
			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = Before making JTS Conection:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>");
			}

			// Per-cabinet application server settings take precedence over the global JNDI
			// settings. Either of these paths ignores JtsCon, JtsAddress and PortId.
			if (CImageServer.ISReadIni && CImageServer.CabAppServer.get(cabinetName) != null) {
			    try {
			        env = new Properties();
			        env = (Properties) CImageServer.CabAppServer.get(cabinetName);
			        ProviderUrl = encodeForLDAP(env.getProperty("PROVIDER_URL"));
			        InitialContectFactory = encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY"));
			        LookupBean = encodeForLDAP(env.getProperty("LOOKUP_BEAN"));
							
			        String UrlPackagePrefix = encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX"));
			        String PartitionName = encodeForLDAP(env.getProperty("PARTITION_NAME"));

					if(CImageServer.IsDebugLogEnabled) {
			            CImageServer.writeImageServerDebugLog(cabinetName, "GetPage_MT = Registered JTS Conection :\r\n\t<PROVIDER_URL>" + ProviderUrl + "</PROVIDER_URL>" + " <INITIAL_CONTEXT_FACTORY>" + InitialContectFactory + "</INITIAL_CONTEXT_FACTORY>" + " <LOOKUP_BEAN>" + LookupBean + "</LOOKUP_BEAN> ");
					}
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(ProviderUrl,
							InitialContectFactory, LookupBean,
							UrlPackagePrefix, PartitionName);
					// This flag records that this method owns the connection; every exit path
					// checks it before closing.
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled) {
			            CImageServer.writeImageServerDebugLog(cabinetName, "GetPage_MT = JTS Conection (IsJNDI) failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>" + " <JtsCode>" + JtsCode + "</JtsCode>");
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode, Operation,
							JtsExcep.errorMsg, false, null, JtsExcep);
					message="GetPage_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			} else if (CImageServer.IsJNDI == true) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
							CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean,
							CImageServer.ISUrlPackagePrefix,
							CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled) {
			            CImageServer.writeImageServerDebugLog(cabinetName, "GetPage_MT = JTS Conection (IsJNDI) failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>" + " <JtsCode>" + JtsCode + "</JtsCode>");
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode, Operation,
							JtsExcep.errorMsg, false, null, JtsExcep);
					message="GetPage_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			} else {
				if (JtsCon == null) {
					try {
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
						JtsCloseConFlag = true;
					} catch (JtsException JtsExcep) {
						JtsIsrvr = null;
						JtsCode = JtsExcep.getErrorCode();
						if(CImageServer.IsDebugLogEnabled) {
				            CImageServer.writeImageServerDebugLog(cabinetName, "GetPage_MT = JTS Conection failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>" + " <JtsCode>" + JtsCode + "</JtsCode>");
						}
						CPISGeneral.ErrorLog_MT(5, JtsCode, Operation,
								JtsExcep.errorMsg, false, null, JtsExcep);
						message="GetPage_MT : " + JtsExcep.errorMsg;
						throw new JPISException(JtsCode,message);
					}
				} else {
					// Wraps the caller's existing connection; the flag stays false so this method
					// never closes it.
					JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
				}
			}
			time3=System.currentTimeMillis();			
			
			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = After making JTS Conection and before NGOISGetDocument:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>");
			}

			oDocOnRemoteSite = new JPDBInteger();
			oVolBlockId = new JPDBInteger();
			oVolBlockPath = new JPDBString();
			oDocOffset = new JPDBInteger();
			oDocSize = new JPDBInteger();
			oSQLStat = new JPDBInteger();

			oRemoteSiteId = new JPDBShort();
			oRemotePortId = new JPDBShort();
			oRemoteSiteAdd = new JPDBString();
			oSiteName = new JPDBString();

			IsIndex.m_sVolumeId = VolumeId;
			IsIndex.m_nDocIndex = DocIndex;
			Version = new JPDBString();
			DocHeader = new JPDBShort();
			VolBlockHeader = new JPDBShort();
			DiskId = new JPDBShort();
			OldVolumeId = new JPDBShort();
			oAppName = new JPDBString();
			oSMSType = new JPDBShort();
			oIsEncrypt = new JPDBChar();
			oActualDocSize = new JPDBInteger();
			oFileExt = new JPDBString();
			oFileType = new JPDBString();
			createdDate = new JPDBString();

			try {
				JtsIsrvr
						.NGOISGetDocument(cabinetName, VolumeId, SiteId,
								DocIndex, UserIndex, oDocOnRemoteSite,
								oVolBlockId, oVolBlockPath, oDocOffset,
								oDocSize, oSiteName, oRemoteSiteId,
								oRemoteSiteAdd, oRemotePortId, Version,
								DocHeader, VolBlockHeader, DiskId,
								OldVolumeId, oAppName, oSQLStat, oSMSType,
								oIsEncrypt, oActualDocSize, oFileExt,oFileType,createdDate);
				// A non-zero SQL status is a server-side failure reported through the
				// out-parameter, not an exception. The code and message are passed through
				// unchanged.
				if (oSQLStat.value != 0) {
					CPISGeneral
							.ErrorLog_MT(2, oSQLStat.value, Operation,
									oSQLStat.errorMsg,false,null);
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = NGOISGetDocument failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>" + " <SQLStat>" + oSQLStat.value + "</SQLStat>");
					}
					message="GetPage_MT : " + oSQLStat.errorMsg;
					if (JtsCloseConFlag == true) {
						JtsIsrvr.NGOCloseConnection();
					}
					throw new JPISException(oSQLStat.value,message);
				}
			} catch (JtsException Excep) {
				JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, Operation,
						Excep.errorMsg, false, null, Excep);
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = NGOISGetDocument failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>" + " <JtsCode>" + JtsCode + "</JtsCode>");
				}
				message="GetPage_MT : " + Excep.errorMsg;
				if (JtsCloseConFlag == true) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(JtsCode,message);
			}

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

			// The volume attributes supply oneDocumentPerPNFileFlag and oneFormat, which are
			// needed for the offset rule below and for the page readers.
			JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId,
					homeSite, siteName, volumeName, volBlockSize, repType,
					volBlockPath, oSQLStat, volEncrFlag, passwordAlgorithm,
					encrKey, oEncrServiceClass, oneDocumentPerPNFileFlag,oneFormat);
			// The log and message here are labelled GetDocInFile_MT rather than GetPage_MT, so
			// search for that name when tracing this failure.
			if (oSQLStat.value != 0) {
				CPISGeneral
						.ErrorLog_MT(2, oSQLStat.value, "GetDocInFile_MT",
								oSQLStat.errorMsg,false,null);
				message=" GetDocInFile_MT : " + oSQLStat.errorMsg;
				if (JtsCloseConFlag == true) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(oSQLStat.value,message);
			}
			
			// For SMS type 1 with file type V or U, or when the volume stores one document per
			// file, the stored offset already points at the data; otherwise the document header is
			// skipped. For example, offset 4096 with a 64-byte header becomes 4160.
			if(oSMSType.value == 1 && (("V").equals(oFileType.value) || ("U").equals(oFileType.value) || oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")))
			{
				//do not increment docOffset.	
			}
			else
			{
				oDocOffset.value += DocHeader.value;
			}
			ReadSize = oDocSize.value;
			IsEncrypt = oIsEncrypt.value;
			ActualDocSize = oActualDocSize.value;
			
			
			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = After NGOISGetDocument:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>");
			}
			
			// Only 'Y' or 'y' marks a document as encrypted; any other value, including an unset
			// char, reads the page directly from storage.
			if (IsEncrypt != 'Y' && IsEncrypt != 'y') {
				try {
					BError = false;
					short port = 0;
					String tempstr1 = CImageServer.readIniForSMS("SMSIp",
							oRemoteSiteId.value, cabinetName);
					String tempstr2 = CImageServer.readIniForSMS("SMSPort",
							oRemoteSiteId.value, cabinetName);
					
					try
					{
					// The port is parsed before the emptiness checks, so an empty SMSPort also
					// sets BError.
					port = Short.parseShort(tempstr2);
					}
				catch (NumberFormatException e)
				{
					BError = true;
				}
				time4=System.currentTimeMillis();
				
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = Before ISGetPage_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>");
				}
					// If no SMS IP or port is configured for the remote site, or the port is not a
					// valid short, the location returned by the Transaction Server is used.
					// Otherwise the configured SMS endpoint overrides it. A port above 32767 fails
					// parseShort and falls back too.
					if (tempstr1.equalsIgnoreCase("")	|| tempstr2.equalsIgnoreCase("") || BError == true) {
						// An application type other than tif, tiff or pdf matches no branch, so
						// Buf is left untouched and the method returns normally.
						if (oAppName.value.equalsIgnoreCase("tif")
								|| oAppName.value.equalsIgnoreCase("tiff")) {
							CPISIOInterface.ISGetPage_MT(IsIndex,
									oRemoteSiteId.value, oRemoteSiteAdd.value,
									oRemotePortId.value, oVolBlockId.value,
									oVolBlockPath.value, ReadSize,
									oDocOffset.value, PageNumber, Buf,
									OldVolumeId.value, DiskId.value,
									Version.value, cabinetName, oSMSType.value,
									JtsIsrvr,oneDocumentPerPNFileFlag,oneFormat,createdDate);
						} else if (oAppName.value.equalsIgnoreCase("pdf")) {
							CPISIOInterface.ISGetPdfPage_MT(IsIndex,
									oRemoteSiteId.value, oRemoteSiteAdd.value,
									oRemotePortId.value, oVolBlockId.value,
									oVolBlockPath.value, ReadSize,
									oDocOffset.value, PageNumber, Buf,
									OldVolumeId.value, DiskId.value,
									Version.value, cabinetName, oSMSType.value,
									JtsIsrvr,oneDocumentPerPNFileFlag,oneFormat,createdDate);
						}
					} else {
						CPISGeneral.ErrorLog(6, 0, "RegisterConnection",
								"Connecting to SMS using IP:" + tempstr1
										+ ": Port :" + port + ":");
						// Cabinet name is set as shared context before the SMS-endpoint variants,
						// which take no cabinetName argument.
						JPISCabinetName.setCabinetName(cabinetName);
						if (oAppName.value.equalsIgnoreCase("tif")
								|| oAppName.value.equalsIgnoreCase("tiff")) {
							CPISIOInterface.ISGetPage_MT(IsIndex,
									oRemoteSiteId.value, tempstr1, port,
									oVolBlockId.value, oVolBlockPath.value,
									ReadSize, oDocOffset.value, PageNumber,
									Buf, OldVolumeId.value, DiskId.value,
									Version.value,oneDocumentPerPNFileFlag,oneFormat,createdDate);
						} else if (oAppName.value.equalsIgnoreCase("pdf")) {
							CPISIOInterface.ISGetPdfPage_MT(IsIndex,
									oRemoteSiteId.value, tempstr1, port,
									oVolBlockId.value, oVolBlockPath.value,
									ReadSize, oDocOffset.value, PageNumber,
									Buf, OldVolumeId.value, DiskId.value,
									Version.value,oneDocumentPerPNFileFlag,oneFormat,createdDate);
						}
					}
					
					time5=System.currentTimeMillis();
					
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = After ISGetPage_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>" + " <AppName>" + oAppName.value + "</AppName>");
					}

				} catch (JPISException ISExcep) {
					if(CImageServer.IsDebugLogEnabled) {
			            CImageServer.writeImageServerDebugLog(cabinetName, "GetPage_MT = ISGetPage_MT failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>" + " <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
					}
					if (JtsCloseConFlag == true) {
						JtsIsrvr.NGOCloseConnection();
					}
					throw ISExcep;
				}
			} else {
				// Temp file names depend only on CacheDir and DocIndex, so two concurrent requests
				// for the same document share and may overwrite or delete each other's
				// Etemp_/Dtemp_ files.
				EFileName = new StringBuilder(
						CImageServer.CacheDir.getAbsolutePath())
						.append(System.getProperty("file.separator"))
						.append("Etemp_").append(DocIndex).toString();
				DFileName = new StringBuilder(
						CImageServer.CacheDir.getAbsolutePath())
						.append(System.getProperty("file.separator"))
						.append("Dtemp_").append(DocIndex).toString();
				try {
					BError = false;
					short port = 0;
					String tempstr1 = CImageServer.readIniForSMS("SMSIp",
							oRemoteSiteId.value, cabinetName);
					String tempstr2 = CImageServer.readIniForSMS("SMSPort",
							oRemoteSiteId.value, cabinetName);
					
					try
					{
					port = Short.parseShort(tempstr2);
					}
				catch (NumberFormatException e)
				{
					BError = true;
				}

					// On the encrypted path the whole stored document is copied to EFileName
					// first; the page is extracted only after decryption.
					if (tempstr1.equalsIgnoreCase("")
							|| tempstr2.equalsIgnoreCase("") || BError == true) {
						CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex,
								oRemoteSiteId.value, oRemoteSiteAdd.value,
								oRemotePortId.value, oVolBlockId.value,
								oVolBlockPath.value, ReadSize,
								oDocOffset.value, EFileName, OldVolumeId.value,
								DiskId.value, Version.value, cabinetName,
								oSMSType.value, JtsIsrvr,DocIndex,oFileExt.value,oFileType.value,oneDocumentPerPNFileFlag,oneFormat,createdDate);
					} else {
						CPISGeneral.ErrorLog(6, 0, "RegisterConnection",
								"Connecting to SMS using IP:" + tempstr1
										+ ": Port :" + port + ":");
						// The configured-SMS variant takes oneFormat and createdDate as plain
						// values and no JtsIsrvr, unlike the fallback call.
						CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex,
								oRemoteSiteId.value, tempstr1,
								port, oVolBlockId.value,
								oVolBlockPath.value, ReadSize,
								oDocOffset.value, EFileName, OldVolumeId.value,
								DiskId.value, Version.value, oneFormat.value,createdDate.value,cabinetName);
					}
				} catch (JPISException ISExcep) {
				
					
					if(CImageServer.IsDebugLogEnabled) {
			            CImageServer.writeImageServerDebugLog(cabinetName, "GetPage_MT = ISGetPage_MT failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>" + " <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
					}
					if (JtsCloseConFlag == true) {
						JtsIsrvr.NGOCloseConnection();
					}
					throw ISExcep;
				}

				oSiteName = new JPDBString();
				JPDBShort oHomeSite = new JPDBShort();
				JPDBString oVolumeName = new JPDBString();
				JPDBShort oVolBlockSize = new JPDBShort();
				JPDBChar oRepType = new JPDBChar();
				oVolBlockPath = new JPDBString();
				JPDBChar oVolEncrFlag = new JPDBChar();
				JPDBString oEncrSecret = new JPDBString();
				JPDBString oSecretWordAlgorithm = new JPDBString();

				try {
					// Volume attributes are fetched again to obtain the secret, algorithm and
					// service class. The earlier call's results are not reused.
					JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId,
							oHomeSite, oSiteName, oVolumeName,
							oVolBlockSize, oRepType, oVolBlockPath,
							oSQLStat, oVolEncrFlag, oSecretWordAlgorithm,
							oEncrSecret, oEncrServiceClass, oneDocumentPerPNFileFlag,oneFormat);
					if (oSQLStat.value != 0) {
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
								Operation, oSQLStat.errorMsg,false,null);
						message=" GetPage_MT : " + oSQLStat.errorMsg;
						if (JtsCloseConFlag == true) {
							JtsIsrvr.NGOCloseConnection();
						}
						throw new JPISException(oSQLStat.value,message);
					}
					EncrKey = oEncrSecret.value;
					SecretWordAlgorithm = oSecretWordAlgorithm.value;
					EncrServiceClass = oEncrServiceClass.value;
				} catch (JtsException Excep) {
					JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, Operation,
							Excep.errorMsg, false, null, Excep);
					message=" GetPage_MT : " + Excep.errorMsg;
					if (JtsCloseConFlag == true) {
						JtsIsrvr.NGOCloseConnection();
					}
					throw new JPISException(JtsCode,message);
				}

				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = Before DecryptDoc_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>");
				}

				try {
					JPISCabinetName.setCabinetName(cabinetName);


					// A non-empty service class name from the volume attributes selects a
					// pluggable ISEncryptionService loaded by reflection. Otherwise the built-in
					// decryption runs with the volume's algorithm and key.
					if(EncrServiceClass != null && !"".equals(EncrServiceClass)) {
						try{
							Class customEncryClass = Class.forName(EncrServiceClass);
							// The class must have an accessible no-argument constructor and
							// implement ISEncryptionService; a failed cast lands in the generic
							// Exception handler below.
							ISEncryptionService obj=(ISEncryptionService)customEncryClass.newInstance();
							obj.decryptDoc(EFileName,DFileName,UserIndex);
						} 
						catch (ClassNotFoundException cnfe){
							CPISGeneral.ErrorLog_MT(3,-6001, Operation, "Custom Encrypted Class not found.",false,null, cnfe);
							message="GetPage_MT : Custom Encrypted Class not found.";
							throw new JPISException(-6001,message);
						} 
						catch( IllegalAccessException iae){
							CPISGeneral.ErrorLog_MT(3,-6001, Operation, "Not able to access Custom Encryption.",false,null, iae);
							message="GetPage_MT : Not able to access Custom Encryption.";
							throw new JPISException(-6001,message);
						} 
						catch( IllegalArgumentException iaex){
							CPISGeneral.ErrorLog_MT(3,-6001, Operation, "Illegal argument in custom encryption method.",false,null, iaex);
							message="GetPage_MT : Illegal argument in custom encryption method.";
							throw new JPISException(-6001,message);
						}
						catch( Exception e){
							String Message = e.getMessage();
							CPISGeneral.ErrorLog_MT(4, -7000, Operation, Message,false,null,e);
							message="GetPage_MT : " + Message;
							throw new JPISException(-7000,message);
						}
					} else {
						CPISSecureTxn.DecryptDoc_MT(EFileName, SecretWordAlgorithm, EncrKey, DFileName);
					}
				} catch (JPISException ISExcep) {
					if (JtsCloseConFlag == true) {
						JtsIsrvr.NGOCloseConnection();
					}
					throw ISExcep;
				}

				try {
					if (oAppName.value.equalsIgnoreCase("tif")
							|| oAppName.value.equalsIgnoreCase("tiff")) {
						Tif6.retrieveTif6Page(DFileName, PageNumber, Buf);
					} else if (oAppName.value.equalsIgnoreCase("pdf")) {
						// The buffer is sized from the actual (decrypted) document size, not
						// ReadSize, which counts the stored encrypted bytes. readFully throws
						// EOFException if the decrypted file is shorter than this.
						byte[] data = new byte[ActualDocSize];
						DataInputStream inputStream = new DataInputStream(
								new FileInputStream(DFileName));
						// skipBytes(0) does nothing; reading starts at the beginning of the
						// decrypted file.
						inputStream.skipBytes(0);
						inputStream.readFully(data);
						inputStream.close();
						new PDF();
						PDF.extractPage(data, null, PageNumber, Buf);
					}
				} catch (NGIMException e) {
					// NGIM error -7372 is swallowed, so the method returns with whatever Buf
					// holds; any other imaging error becomes -6012.
					if (e.getErrorCode() != -7372)
					{
						CPISGeneral.ErrorLog_MT(-6012,-6012, Operation, " NGIMException occurred while fetching page : " + e.getMessage(),false,null,e);
						message="GetPage_MT : NGIMException occurred while fetching page : " + e.getMessage();
						throw new JPISException(-6012,message);
						
					}
				}

			}
			
			endtime=System.currentTimeMillis();
			
			if(CImageServer.ISPACKTIMELOG)
			{
				// time6 is never assigned in this method, so its two intervals use whatever value
				// another call or its default of 0 left. The timestamps are static fields shared
				// by all threads, so concurrent calls mix their values.
				String TimeMessage = "Time taken by DocIndex: " + DocIndex + " in GetPage_MT\t\t" + (time2 - time1) + "\t" + (time3 - time2) + "\t" + (time4 - time3) + "\t" + (time5 - time4) + "\t" + (time6 - time5) + "\t" + (endtime - time6)	 + "\tTotal Time : " + (endtime - time1);
			
				CPISGeneral.ErrorLog_MT(0,0,Operation,TimeMessage,false,null);
			}
			

			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = Before returning from GetPage_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>");
			}

			if (JtsCloseConFlag == true) {
				// Closed only when this method opened the connection itself; a caller-supplied
				// JtsCon is left open for the caller to reuse or close.
				JtsIsrvr.NGOCloseConnection();
			}
		} catch (java.lang.Exception e) {
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, Operation
					+ "/Exception", e.getMessage(), false, null, e);
			message=Operation + "/Exception : " + e.getMessage();
			if (JtsCloseConFlag == true) {
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode,message);
		} catch (java.lang.Error er) {
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, Operation
					+ "/Error", er.getMessage(), false, null, er);
			message=Operation + "/Error : " + er.getMessage();
			if (JtsCloseConFlag == true) {
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode,message);
		} finally {
			File hFile;
			if (EFileName != null) {
				hFile = new File(EFileName);
				if (hFile.exists())
					hFile.delete();
			}
			if (DFileName != null) {
				hFile = new File(DFileName);
				if (hFile.exists())
					hFile.delete();
			}
		}

	}

}
