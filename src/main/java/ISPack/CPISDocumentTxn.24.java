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
import java.io.File;
import java.util.Properties;

/**
 * Resolves the stored file name and SMS label of one document through the transaction server;
 * results are returned in the JPDB holder arguments.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants,
		SMSfOpenMode {
	/**
	 * Timing marks shared by every call and thread; only time1, time2 (before connecting), time3
	 * and time4 (around NGOISGetDocument) are written to these statics.
	 */
	public static long time1, time2, time3, time4;

	/**
	 * Preconditions: either JtsCon or JtsAddress is non-null, the cabinet is non-null, VolumeId
	 * and SiteId are positive, and DocIndex is zero or more. FileName, Label and SmsType are
	 * filled on success.
	 */
	public static void GetFileName_MT(JtsConnection JtsCon, String JtsAddress,
			short PortId, String sCabinet, short SiteId, short VolumeId,
			int DocIndex, String UserIndex, JPDBString oSiteName,
			JPDBString FileName, JPDBString Label, JPDBShort SmsType)
			throws JPISException {
		time1 = System.currentTimeMillis();

		if (CImageServer.IsDebugLogEnabled) {
			CImageServer
					.writeImageServerDebugLog(
							sCabinet,
							"GetFileName_MT = After entering GetFileName_MT:\r\n\t<VolumeId>"
									+ VolumeId + "</VolumeId> <SiteId>"
									+ SiteId + "</SiteId> <DocIndex>"
									+ DocIndex + "</DocIndex>");
		}

		JtsImgSrvr JtsIsrvr = null;
		JPISIsIndex IsIndex = new JPISIsIndex();
		// Set only when this method opens its own connection, so a caller-supplied JtsCon is never
		// closed here.
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;
		String SecretWordAlgorithm = null;
		String EncrKey = null;
		String EFileName = null;
		try {
			// Each check below logs and throws -6001; nothing has been connected yet, so there is
			// nothing to release.
			if (JtsCon == null && JtsAddress == null) {
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6001,
								"GetFileName_MT",
								"Invalid Socket Handle or Connection parameters to connect "
										+ "to Transaction Server.", false, null);
				message = "GetFileName_MT : "
						+ "Invalid Socket Handle or Connection parameters to connect to "
						+ "Transaction Server.";
				throw new JPISException(-6001,
						message);
			}

			if (PortId < 0 || PortId > 65535) {
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6001,
								"GetFileName_MT",
								"Invalid PortId specified.",
								false, null);
				message = "GetFileName_MT : " + "Invalid PortId  : " + PortId
						+ "specified .";
				throw new JPISException(-6001,
						message);
			}

			if (sCabinet == null) {
				CPISGeneral.ErrorLog_MT(3,
						-6001,
						"GetFileName_MT", "Invalid cabinet name specified.",
						false, null);
				message = "GetFileName_MT : " + "Invalid cabinet name  : "
						+ sCabinet + "specified .";
				throw new JPISException(-6001,
						message);
			}

			// Registered before any server call so later logging and calls see this cabinet.
			JPISCabinetName.setCabinetName(sCabinet);

			// Zero is rejected for VolumeId and SiteId, but DocIndex 0 is accepted by the check
			// further down.
			if (VolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3,
						-6001,
						"GetFileName_MT", "Invalid VolumeId specified.",
						false, null);
				message = "GetFileName_MT : " + "Invalid VolumeId  : "
						+ VolumeId + "specified .";
				throw new JPISException(-6001,
						message);
			}

			if (SiteId <= 0) {
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6001,
								"GetFileName_MT",
								"Invalid SiteId specified.",
								false, null);
				message = "GetFileName_MT : " + "Invalid SiteId  : " + SiteId
						+ "specified .";
				throw new JPISException(-6001,
						message);
			}

			// A missing user index is sent as an empty string rather than null.
			if (UserIndex == null)
				UserIndex = new String("");

			if (DocIndex < 0) {
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6001,
								"GetFileName_MT",
								"Invalid DocIndex specified.",
								false, null);
				message = "GetFileName_MT : " + "Invalid DocIndex  : "
						+ DocIndex + "specified .";
				throw new JPISException(-6001,
						message);
			}

			time2 = System.currentTimeMillis();

			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(sCabinet,
						"GetFileName_MT = Before making JTSConnection:\r\n\t<VolumeId>"
								+ VolumeId + "</VolumeId> <SiteId>" + SiteId
								+ "</SiteId> <DocIndex>" + DocIndex
								+ "</DocIndex>");
			}

			// The connection source is chosen in a fixed order: per-cabinet properties from the
			// ini, then the global JNDI settings, then address and port, and finally the caller's
			// open connection.
			if (CImageServer.ISReadIni
					&& CImageServer.CabAppServer.get(sCabinet) != null) {
				try {
					Properties env = new Properties();
					env = (Properties) CImageServer.CabAppServer.get(sCabinet);
					// Each property is passed through encodeForLDAP before being used for the
					// lookup and written to the debug log.
					String pURL = encodeForLDAP(env.getProperty("PROVIDER_URL"));
					
					String inContext = encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY"));
					String lookupBean = encodeForLDAP(env.getProperty("LOOKUP_BEAN"));
					String urlPackage = encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX"));
					String partition = encodeForLDAP(env.getProperty("PARTITION_NAME"));
					
					if (CImageServer.IsDebugLogEnabled) {
						CImageServer
								.writeImageServerDebugLog(
										sCabinet,
										"GetFileName_MT = Registered JTS Conection :\r\n\t<PROVIDER_URL>"
												+ pURL
												+ "</PROVIDER_URL> <INITIAL_CONTEXT_FACTORY>"
												+ inContext
												+ "</INITIAL_CONTEXT_FACTORY> <LOOKUP_BEAN>"
												+ lookupBean + "</LOOKUP_BEAN> ");
					
					}

					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(pURL, inContext,
							lookupBean, urlPackage, partition);

					JtsCloseConFlag = true;

				} catch (JtsException JtsExcep) {
					// Cleared so no half-opened server object is used after a failed connect; the
					// flag is still false, so the outer handlers will not try to close it.
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if (CImageServer.IsDebugLogEnabled) {

						CImageServer
								.writeImageServerDebugLog(
										sCabinet,
										"GetFileName_MT = JTSConnection failed:\r\n\t<VolumeId>"
												+ VolumeId
												+ "</VolumeId> <SiteId>"
												+ SiteId
												+ "</SiteId> <DocIndex>"
												+ DocIndex
												+ "</DocIndex> <JtsCode>"
												+ JtsCode + "</JtsCode>");
					}

					CPISGeneral.ErrorLog_MT(5, JtsCode,
							"GetFileName_MT", JtsExcep.errorMsg, false, null,
							JtsExcep);
					message = "GetFileName_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else if (CImageServer.IsJNDI) {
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
					int JtsCode = JtsExcep.getErrorCode();
					if (CImageServer.IsDebugLogEnabled) {

						CImageServer
								.writeImageServerDebugLog(
										sCabinet,
										"GetFileName_MT = JTSConnection failed:\r\n\t<VolumeId>"
												+ VolumeId
												+ "</VolumeId> <SiteId>"
												+ SiteId
												+ "</SiteId> <DocIndex>"
												+ DocIndex
												+ "</DocIndex> <JtsCode>"
												+ JtsCode + "</JtsCode>");
					}

					CPISGeneral.ErrorLog_MT(5, JtsCode,
							"GetFileName_MT", JtsExcep.errorMsg, false, null,
							JtsExcep);
					message = "GetFileName_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else if (JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					// Direct socket connection used only when no JtsCon was given; JtsAddress is
					// non-null here because of the first check.
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if (CImageServer.IsDebugLogEnabled) {
						CImageServer
								.writeImageServerDebugLog(
										sCabinet,
										"GetFileName_MT = JTSConnection failed:\r\n\t<VolumeId>"
												+ VolumeId
												+ "</VolumeId> <SiteId>"
												+ SiteId
												+ "</SiteId> <DocIndex>"
												+ DocIndex
												+ "</DocIndex> <JtsCode>"
												+ JtsCode + "</JtsCode>");
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode,
							"GetFileName_MT", JtsExcep.errorMsg, false, null,
							JtsExcep);
					message = "GetFileName_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);

			if (CImageServer.IsDebugLogEnabled) {
				CImageServer
						.writeImageServerDebugLog(
								sCabinet,
								"GetFileName_MT = After JTSConnection and before NGOISGetDocument:\r\n\t<VolumeId>"
										+ VolumeId + "</VolumeId> <SiteId>"
										+ SiteId + "</SiteId> <DocIndex>"
										+ DocIndex + "</DocIndex>");
			}
			JPDBInteger oDocOnRemoteSite = new JPDBInteger();
			JPDBInteger oVolBlockId = new JPDBInteger();
			JPDBString oVolBlockPath = new JPDBString();
			JPDBInteger oDocOffset = new JPDBInteger();
			JPDBInteger oDocSize = new JPDBInteger();
			JPDBInteger oSQLStat = new JPDBInteger();
			JPDBShort oRemoteSiteId = new JPDBShort();
			JPDBShort oRemotePortId = new JPDBShort();
			JPDBString oRemoteSiteAdd = new JPDBString();

			// IsIndex carries the volume so the later volume-attribute lookup uses the same
			// VolumeId.
			IsIndex.m_sVolumeId = VolumeId;
			IsIndex.m_nDocIndex = DocIndex;
			JPDBString Version = new JPDBString();
			JPDBShort DocHeader = new JPDBShort();
			JPDBShort VolBlockHeader = new JPDBShort();
			JPDBShort DiskId = new JPDBShort();
			JPDBShort OldVolumeId = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort();
			JPDBChar oIsEncrypt = new JPDBChar();
			JPDBInteger oActualDocSize = new JPDBInteger();
			JPDBString oFileExt = new JPDBString();
			JPDBString oFileType = new JPDBString();
			JPDBString createdDate = new JPDBString();

			time3 = System.currentTimeMillis();
			try {
				//call to JTS Services 
				JtsIsrvr.NGOISGetDocument(sCabinet, VolumeId, SiteId, DocIndex,
						UserIndex, oDocOnRemoteSite, oVolBlockId, oVolBlockPath,
						oDocOffset, oDocSize, oSiteName, oRemoteSiteId,
						oRemoteSiteAdd, oRemotePortId, Version, DocHeader,
						VolBlockHeader, DiskId, OldVolumeId, oSQLStat,
						oSMSType, oIsEncrypt, oActualDocSize, oFileExt,
						oFileType, createdDate);

				// SmsType is copied before the status check, so the caller sees it even when the
				// lookup reports an error.
				SmsType.value = oSMSType.value;
				// A non-zero SQL status is a server-side failure; a connection opened here is
				// closed before the exception is thrown.
				if (oSQLStat.value != 0) {

					CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
							"GetFileName_MT", oSQLStat.errorMsg, false, null);

					if (CImageServer.IsDebugLogEnabled)
						CImageServer
								.writeImageServerDebugLog(
										sCabinet,
										"GetFileName_MT = NGOISGetDocument failed:\r\n\t<VolumeId>"
												+ VolumeId
												+ "</VolumeId> <SiteId>"
												+ SiteId
												+ "</SiteId> <DocIndex>"
												+ DocIndex
												+ "</DocIndex> <SQLStat>"
												+ oSQLStat.value + "</SQLStat>");
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					message = "GetFileName_MT : " + oSQLStat.errorMsg;
					throw new JPISException(oSQLStat.value, message);
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetFileName_MT",
						Excep.errorMsg, false, null, Excep);
				if (CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(sCabinet,
							"GetFileName_MT = NGOISGetDocument failed:\r\n\t<VolumeId>"
									+ VolumeId + "</VolumeId> <SiteId>"
									+ SiteId + "</SiteId> <DocIndex>"
									+ DocIndex + "</DocIndex> <JtsCode>"
									+ JtsCode + "</JtsCode>");
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				message = "GetFileName_MT : " + Excep.errorMsg;
				throw new JPISException(JtsCode, message);
			}
			time4 = System.currentTimeMillis();
			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(sCabinet,
						"GetFileName_MT = After NGOISGetDocument:\r\n\t<VolumeId>"
								+ VolumeId + "</VolumeId> <SiteId>" + SiteId
								+ "</SiteId> <DocIndex>" + DocIndex
								+ "</DocIndex>");

			}

			char IsEncrypt = oIsEncrypt.value;
			// These locals shadow the static time1 to time3, so the timestamps taken below never
			// reach the statics.
			long time1 = 0;
			long time2 = 0;
			long time3 = 0;
			time1 = System.currentTimeMillis();
			JPDBString ImgFileName = new JPDBString();
			// SMS type 1 builds a plain path name; every other type builds a cabinet-prefixed
			// name.
			if (oSMSType.value == 1) {
				// Building the Image File Name
				if (!CPISGeneral.BuildImageFileName(VolumeId,
						oVolBlockId.value, oRemoteSiteId.value, (short) 0,
						(short) 0, Version.value, ImgFileName)) {
					CPISGeneral
							.ErrorLog_MT(
									3,
									-6001,
									"GetFileName_MT/BuildImageFileName",
									"Conversion failed while building Image File Name",
									false, null);
					message = "ISAddDoc_MT/BuildImageFileName "
							+ ": Conversion failed while building Image File Name ";
					throw new JPISException(-6001,
							message);
				}
				JPDBString SMSLabel = new JPDBString();
				JPDBString SMSFilePath = new JPDBString();
			
				// Stat is checked only after the volume attributes are fetched, because those
				// attributes include the one-document-per-file flag needed for the name.
				int Stat = CPISGeneral.ProcessSMSPath(oVolBlockPath.value,
						SMSLabel, SMSFilePath);
// The label is handed back even if Stat later turns out to be non-zero.
Label.value = SMSLabel.value;				
time2 = System.currentTimeMillis();
if (CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(sCabinet,
							"GetFileName_MT = After ProcessSMSPath:\r\n\t<VolumeId>"
									+ VolumeId + "</VolumeId> <VolBlockId>"
									+ oVolBlockId.value
									+ "</VolBlockId> <HomeSite>" + SiteId
									+ "</HomeSite>");
			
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
				
				// Result fields are read directly; oSQLStat is reused here, and its value is not
				// checked after this call.
				JtsIsrvr.NGOISGetVolumeAttributes(sCabinet, IsIndex.m_sVolumeId,
				homeSite, siteName, volumeName, volBlockSize, repType, volBlockPath, oSQLStat, volEncrFlag, passwordAlgorithm, encrKey, oEncrServiceClass,oneDocumentPerPNFileFlag,oneFormat);
				
				if (Stat != 0) {
					CPISGeneral
							.ErrorLog_MT(
									3,
									-6001,
									"GetFileName_MT/ProcessSMSPath",
									"Invalid SMS label length", false, null);
					message = "GetFileName_MT/ProcessSMSPath "
							+ ": Invalid SMS label length";
					throw new JPISException(-6001,
							message);
				}
				// The final path is the SMS folder path with the built image file name appended.
				SMSFilePath.value = SMSFilePath.value
						.concat(ImgFileName.value);
				
				//One document per file handling in S3
				if("V".equals(oFileType.value) || "U".equals(oFileType.value) || oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y"))
				{
						String strFileName = "";
						// The per-volume flag wins over the file type. For DocIndex 42 and path P
						// the name is "P_42_d"; for a V or U type with extension pdf it is
						// "P_42.pdf".
						if(oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")){
							strFileName = SMSFilePath.value+"_"+DocIndex+"_d";
						}else {
							strFileName = SMSFilePath.value+"_"+DocIndex+"."+oFileExt.value;
						}
						FileName.value = strFileName;
				}
				else {
					// Any other file type uses the shared volume block file itself.
					FileName.value = SMSFilePath.value;
				}
			} else {
				// Building the Image File Name
				if (!CPISGeneral.BuildImageFileName(VolumeId,
						oVolBlockId.value, oRemoteSiteId.value, (short) 0,
						(short) 0, Version.value, ImgFileName)) {
					CPISGeneral
							.ErrorLog_MT(
									3,
									-6001,
									"GetFileName_MT/BuildImageFileName",
									"Conversion failed while building Image File Name",
									false, null);
					message = "ISAddDoc_MT/BuildImageFileName "
							+ ": Conversion failed while building Image File Name ";
					throw new JPISException(-6001,
							message);
				}
				JPDBString SMSLabel = new JPDBString();
				JPDBString SMSFilePath = new JPDBString();
				int Stat = CPISGeneral.ProcessSMSPath(oVolBlockPath.value,
						SMSLabel, SMSFilePath);
				Label.value = SMSLabel.value;
				SMSFilePath.value = SMSFilePath.value
						.concat(ImgFileName.value);
				time2 = System.currentTimeMillis();
				if (CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(sCabinet,
							"GetFileName_MT = After ProcessSMSPath:\r\n\t<VolumeId>"
									+ VolumeId + "</VolumeId> <VolBlockId>"
									+ oVolBlockId.value
									+ "</VolBlockId> <HomeSite>" + SiteId
									+ "</HomeSite>");
				if (Stat != 0) {
					CPISGeneral
							.ErrorLog_MT(
									3,
									-6001,
									"GetFileName_MT/ProcessSMSPath",
									"Invalid SMS label length", false, null);
					message = "GetFileName_MT/ProcessSMSPath "
							+ ": Invalid SMS label length";
					throw new JPISException(-6001,
							message);
				}
				
				// Compound label: SMS name before ':' and folder name after it
				String smsName = null;
				String folderName = null;
				// A compound label "sms:folder" splits into "sms" and "folder"; with no colon the
				// whole label is the SMS name and the folder is empty.
				int pos = SMSLabel.value
						.indexOf(":", 0);
				if (pos == -1) {
					smsName = SMSLabel.value;
					folderName = "";
				} else {
					smsName = SMSLabel.value.substring(0, pos);
					folderName = SMSLabel.value.substring(pos + 1);
				}

				if (CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(sCabinet,
							"ISAdddocS3File_MT = Creation of PN file name call:\r\n\t<VolumeId>"
									+ IsIndex.m_sVolumeId
									+ "</VolumeId> <FileName>" + FileName
									+ "</FileName>");
				// The default name is the lower-cased cabinet, then "_", the path and oDocOffset
				// joined by underscores. V and U types replace the offset with the document index
				// and extension, as in "cab_P_42.pdf".
				String strFileName = sCabinet.toLowerCase()+"_"+SMSFilePath.value+"_"+oDocOffset;
				if("V".equals(oFileType.value) || "U".equals(oFileType.value))
				{
					strFileName = sCabinet.toLowerCase()+"_"+SMSFilePath.value+"_"+DocIndex+"."+oFileExt.value;
				}
				
				FileName.value = strFileName;
			}
		} catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetFileName_MT/Exception",
					e.getMessage(), false, null, e);
			message = "GetFileName_MT/Exception : " + e.getMessage();

			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetFileName_MT/Error",
					er.getMessage(), false, null, er);
			message = "GetFileName_MT/Error : " + er.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		} finally {
			// EFileName is never assigned in this method, so this cleanup has nothing to delete.
			if (EFileName != null) {
				File hFile = new File(EFileName);
				if (hFile.exists())
					hFile.delete();

			}
		}

	}

}
