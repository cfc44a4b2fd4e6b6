package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISBoolean;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISDocRepStat;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISSite;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import NSMS.SMSfOpenMode;

import com.newgen.niplj.fileformat.Tif6;
import com.newgen.niplj.io.RandomInputStream;
import com.newgen.niplj.wrapper.PDFImageExtract;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Adds a document file to an image-server volume in a migration flow: registers it with the
 * Transaction Server, stores the bytes on the storage service, and replicates it to the volume's
 * other sites if needed.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants,SMSfOpenMode
{
	/**
	 * These timestamps are static, so every call to this method writes the same fields. The timing
	 * log line is built from whatever values they hold when it runs.
	 */
	public static long time1 = 0,time2 = 0,time3=0,time4 = 0,time5 = 0,time6 = 0,time7=0,endtime = 0;
    
	/**
	 * Fills NewIsIndex with the volume id, document index, page count and stored size on success.
	 * Every failure surfaces as a JPISException.
	 */
	public static void AddDocumentMigration1_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, String FileName, JPDBRecoverDocData oDocDBData, String UserIndex, String srvrType, JPISIsIndex NewIsIndex) throws JPISException {
		time1 = System.currentTimeMillis();
		if (CImageServer.IsDebugLogEnabled) {
			CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After entering AddDocument_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
		}

		int vSize = 0;
		int PageCount = 1;
		int lVolBlockId = -1;
		Vector vSiteList = new Vector();
		Vector vVolReplicas = new Vector();
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		Hashtable VolumeSitesLocal = new Hashtable();
		String ISEncoding = CImageServer.ISEncoding;
		String PasswordAlgorithm = null;
		String EncrKey = null;
		String EFileName = null;
		String EncrServiceClass = null;
		String FileExt = "";
		File hFile;
		try {
			JPISCabinetName.setCabinetName(cabinetName);

			// A server connection is needed from one of two sources: an existing JtsCon, or an
			// address to open a new connection. Only when both are missing is the call rejected.
			if ((JtsCon == null) && (JtsAddress == null)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message = "AddDocumentMigration_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if ((PortId < 0) || (PortId > 65535)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Invalid PortId specified.", false, null);
				message = "AddDocumentMigration_MT : Invalid PortId : " + PortId + " specified.";
				throw new JPISException(-6001, message);
			}
			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Invalid cabinet name specified.", false, null);
				message = "AddDocumentMigration_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);
			}
			if (VolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Invalid VolumeId specified.", false, null);
				message = "AddDocumentMigration_MT : Invalid Volume ID : " + VolumeId + " specified.";
				throw new JPISException(-6001, message);
			}
			// A missing user index is passed on as an empty string, so later calls never receive
			// null for it.
			if (UserIndex == null) {
				UserIndex = new String("");
			}
			if (FileName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Invalid Filename specified.", false, null);
				message = "AddDocumentMigration_MT : Invalid File Name : " + FileName + " specified.";
				throw new JPISException(-6001, message);
			}
			if (NewIsIndex == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Invalid Output Parameter For NewIsIndex:NULL specified.", false, null);
				message = "AddDocumentMigration_MT : Invalid Output Parameter For NewIsIndex : " + NewIsIndex + " specified.";
				throw new JPISException(-6001, message);
			}

			int OrgDocSize;
			int DocSize;

			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before opening document file:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}

			try {
				File hFile1 = new File(FileName);

				boolean fileFlag = hFile1.isFile();
				if (!fileFlag) {
					CPISGeneral.ErrorLog_MT(4, -6004, "AddDocument_MT", "Specified file " + FileName + " not found.", false, null);
					message = "AddDocument_MT : Specified File : " + FileName + " not found.";
					throw new JPISException(-6004, message);
				}
				// Timing stamps split the run into phases for the optional time log: file checks,
				// page counting, connecting, volume lookup and registration, and storage.
				time2=System.currentTimeMillis();
				OrgDocSize = (int) hFile1.length();
				
				// The extension is whatever follows the last dot, trimmed. A name with no dot
				// leaves FileExt as "".
				final int fileExtPos = FileName.lastIndexOf(".");
				if (fileExtPos > -1) {
					FileExt = FileName.substring(fileExtPos + 1).trim();
				}
				
				// For a PDF the page count starts at 0 rather than the default 1. If the PDF
				// cannot be parsed, the count stays 0 and the addition still goes ahead.
				if("pdf".equalsIgnoreCase(FileExt) || "PDF".equalsIgnoreCase(FileExt)){
					PageCount = 0;
					try{
						PageCount = PDFImageExtract.getNumberOfPages(new RandomInputStream(com.google.common.io.Files.toByteArray(hFile1)));
					}catch(Exception e){
						//Consume exception
					}
				}

				// For a TIFF, a failed count leaves PageCount at its default of 1. Any other
				// extension is always recorded as one page.
				if ("tif".equalsIgnoreCase(FileExt) || "tiff".equalsIgnoreCase(FileExt)) {
					try {
						PageCount = Tif6.getPageCount(FileName);
					} catch (Exception e) {
					}
				}
				time3=System.currentTimeMillis();

				// An empty source file is rejected only after page counting has run. Its size
				// comes from the length read earlier.
				if (OrgDocSize == 0) {
					CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of source file." + FileName, false, null);
					message = "AddDocument_MT : Unable to find the size of source file : " + FileName;
					throw new JPISException(-7000, message);
				}
			} catch (NullPointerException Excep) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "FileName cannot be NULL.", false, null, Excep);
				message = "AddDocument_MT : FileName cannot be NULL.";
				throw new JPISException(-6001, message);
			} catch (SecurityException Excep) {
				String Message = Excep.getMessage();
				CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, Excep);
				message = "AddDocument_MT : " + Message;
				throw new JPISException(-7000, message);
			}

			time4 = System.currentTimeMillis();
			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before connecting JTS:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}

			// Any server type other than blank or "JTS" uses the application-server path. With no
			// configured app servers, that path connects through JNDI; otherwise it connects by
			// address alone.
			if ((srvrType != null) && (!srvrType.equalsIgnoreCase("JTS")) && (!srvrType.equalsIgnoreCase(""))) {
				if (CImageServer.AppServers.isEmpty()) {
					if (CImageServer.IsJNDI) {
						try {
							JtsIsrvr = new JtsImgSrvr(ISEncoding);
							JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
							// Setting this flag means the connection was opened here, so every
							// exit path below must close it.
							JtsCloseConFlag = true;
						} catch (JtsException JtsExcep) {
							JtsIsrvr = null;
							int JtsCode = JtsExcep.getErrorCode();
							if (CImageServer.IsDebugLogEnabled) {
								CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = JTS Connection(IsJNDI) failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
							}
							CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT", JtsExcep.errorMsg, false, null, JtsExcep);
							message = "AddDocumentMigration_MT : " + JtsExcep.errorMsg;
							throw new JPISException(JtsCode, message);
						}
					}
				} else {
					try {
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress);
						JtsCloseConFlag = true;
					} catch (JtsException JtsExcep) {
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = JTS Connection failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
						}
						CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocumentMigration_MT", JtsExcep.errorMsg, false, null, JtsExcep);
						message = "AddDocumentMigration_MT : " + JtsExcep.errorMsg;
						throw new JPISException(JtsCode, message);
					}
				}
			} else if (JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);

					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if (CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = JTS Connection(JTS) failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "AddDocument_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else {
				// A caller-supplied connection is wrapped but JtsCloseConFlag stays false, so this
				// method never closes it.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}
			time5 = System.currentTimeMillis();
			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = After connecting JTS and before NGOISAddDocument call:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}
			JPDBShort oHomeSite = new JPDBShort();
			JPDBString oVolumeName = new JPDBString();
			JPDBShort oVolBlockSize = new JPDBShort();
			JPDBString oVolBlockPath = new JPDBString();
			JPDBInteger oSQLStat = new JPDBInteger();
			JPDBString oSiteName = new JPDBString();
			JPDBChar oRepType = new JPDBChar();
			JPDBChar oVolEncrFlag = new JPDBChar();
			JPDBString oEncrKey = new JPDBString();
			JPDBString oPasswordAlgorithm = new JPDBString();
			JPDBString oEncrServiceClass = new JPDBString();
			JPDBString oneDocumentPerPNFileFlag = new JPDBString();
			JPDBString oneFormat = new JPDBString();

			char VolEncrFlag;
			try {
				// Reads the volume's home site, block settings, encryption flag and key material,
				// and the one-document-per-file flag. The flag is passed on to the storage step
				// later.
				JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite, oSiteName, oVolumeName, oVolBlockSize, oRepType, oVolBlockPath, oSQLStat, oVolEncrFlag, oPasswordAlgorithm, oEncrKey, oEncrServiceClass, oneDocumentPerPNFileFlag,oneFormat);
				
				// A non-zero SQL status is treated as failure. The connection is closed here
				// because the outer catch would otherwise be the only place to close it.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocumentMigration_MT", oSQLStat.errorMsg, false, null);
					message = " AddDocument_MT : " + oSQLStat.errorMsg;
					if (JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
					throw new JPISException(oSQLStat.value, message);
				}
				VolEncrFlag = oVolEncrFlag.value;
				EncrKey = oEncrKey.value;
				PasswordAlgorithm = oPasswordAlgorithm.value;
				EncrServiceClass = oEncrServiceClass.value;

			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocumentMigration_MT", Excep.errorMsg, false, null, Excep);
				message = " AddDocument_MT : " + Excep.errorMsg;
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(JtsCode, message);
			}

			// For an encrypted volume, the encrypted copy is what gets stored. DocSize becomes the
			// encrypted length, while OrgDocSize keeps the source length; both are sent to the
			// server.
			if (VolEncrFlag == 'Y') {
				// the encrypted copy is written into the cache directory under the same file name
				String tmpFile = FileName.substring(FileName.lastIndexOf(System.getProperty("file.separator")) + 1);
				EFileName = new StringBuilder(CImageServer.CacheDir.getPath()).append(System.getProperty("file.separator")).append(tmpFile).toString();
				
				try {
					// A non-empty service class name is loaded by reflection. It must implement
					// ISEncryptionService and have a public no-argument constructor. Without one,
					// the built-in encryption with the volume's algorithm and key is used.
					if ((EncrServiceClass != null) && (!"".equals(EncrServiceClass))) {
						try {
							Class customEncryClass = Class.forName(EncrServiceClass);

							ISEncryptionService obj = (ISEncryptionService) customEncryClass.newInstance();

							obj.encryptDoc(FileName, EFileName, UserIndex);
						} catch (ClassNotFoundException cnfe) {
							CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Custom Encrypted Class not found.", false, null, cnfe);
							message = "AddDocumentMigration_MT : Custom Encrypted Class not found.";
							throw new JPISException(-6001, message);
						} catch (IllegalAccessException iae) {
							CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Not able to access Custom Encryption.", false, null, iae);
							message = "AddDocumentMigration_MT : Not able to access Custom Encryption.";
							throw new JPISException(-6001, message);
						} catch (IllegalArgumentException iaex) {
							CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Illegal argument in custom encryption method.", false, null, iaex);
							message = "AddDocumentMigration_MT : Illegal argument in custom encryption method.";
							throw new JPISException(-6001, message);
						} catch (Exception e) {
							String Message = e.getMessage();
							CPISGeneral.ErrorLog_MT(4, -7000, "AddDocumentMigration_MT", Message, false, null, e);
							message = "AddDocumentMigration_MT : " + Message;
							throw new JPISException(-7000, message);
						}

					} else {
						CPISSecureTxn.EncryptDoc_MT(FileName, PasswordAlgorithm, EncrKey, EFileName);
					}
				} catch (JPISException ISExcep) {
					if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
					}
					throw ISExcep;
				}
				// The encrypted output is checked the same way as the source: it must exist and be
				// non-empty. Otherwise nothing is registered on the server.
				try {
					hFile = new File(EFileName);
					boolean fileFlag = hFile.isFile();
					if (!fileFlag) {
						CPISGeneral.ErrorLog_MT(4, -6004, "AddDocument_MT", "Specified Encrypted file " + EFileName + " not found.", false, null);
						message = "AddDocumentMigration_MT : Specified Encrypted File : " + EFileName + " not found.";
						throw new JPISException(-6004, message);
					}
					DocSize = (int) hFile.length();
					if (DocSize == 0) {
						CPISGeneral.ErrorLog_MT(4, -7000, "AddDocumentMigration_MT", "Unable to find the size of Encrypted file." + EFileName, false, null);
						message = "AddDocument_MT : Unable to find the size of Encrypted file : " + EFileName;
						throw new JPISException(-7000, message);
					}
				} catch (NullPointerException Excep) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Encrypted FileName cannot be NULL.", false, null, Excep);
					message = "AddDocument_MT : Encrypted FileName cannot be NULL.";
					throw new JPISException(-6001, message);
				} catch (SecurityException Excep) {
					String Message = Excep.getMessage();
					CPISGeneral.ErrorLog_MT(4, -7000, "AddDocumentMigration_MT", Message, false, null, Excep);
					message = "AddDocument_MT : " + Message;
					throw new JPISException(-7000, message);
				}
			} else {
				// For an unencrypted volume, the stored size equals the source size.
				DocSize = OrgDocSize;

			}

			JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
			JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();
			// Fresh holders are created so that values from the attribute lookup are not mistaken
			// for results of the add call.
			oSQLStat = new JPDBInteger();
			JPDBInteger oDocIndex = new JPDBInteger();
			JPDBInteger oVolBlockId = new JPDBInteger();
			oVolBlockPath = new JPDBString();
			JPDBInteger oDocOffset = new JPDBInteger();
			oVolumeName = new JPDBString();
			oVolBlockSize = new JPDBShort();
			JPDBChar oReplicateType = new JPDBChar();
			oHomeSite = new JPDBShort();
			JPDBString oHomeAdd = new JPDBString();
			JPDBShort oHomePort = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort();
			JPDBString oFileType = new JPDBString();
			JPDBString createdDate = new JPDBString();
			// The extension is derived again with the same rule as before, so FileExt keeps the
			// same value.
			final int fileExtPos = FileName.lastIndexOf(".");

			if (fileExtPos > -1) {
				FileExt = FileName.substring(fileExtPos + 1).trim();
			}
			time6 = System.currentTimeMillis();
			try {
				JtsIsrvr.NGOISAddDocument(cabinetName, VolumeId, DocSize, UserIndex, oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd, oHomePort, oSQLStat, oSMSType, OrgDocSize, VolEncrFlag, FileExt, oFileType, createdDate);

				// Status 60040 is not an error here: it means no current block can take the
				// document, and a block must be created first.
				if ((oSQLStat.value != 0) && (oSQLStat.value != 60040)) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocumentMigration_MT/NGOISAddDocument", oSQLStat.errorMsg, false, null);
					if (CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = NGOISAddDocument failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <SQLStat>" + oSQLStat.value + "</SQLStat>");
					}
					if (JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
					message = "AddDocumentMigration_MT/NGOISAddDocument : " + oSQLStat.errorMsg;
					throw new JPISException(oSQLStat.value, message);
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = NGOISAddDocument failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + oSQLStat.value + "</JtsCode>");
				}
				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocumentMigration_MT/NGOISAddDocument", Excep.errorMsg, false, null, Excep);
				message = "AddDocumentMigration_MT/NGOISAddDocument : " + Excep.errorMsg;
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(JtsCode, message);
			}

			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = After NGOISAddDocument:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <DocOffset>" + oDocOffset.value + "</DocOffset> <DocIndex>" + oDocIndex.value + "</DocIndex> " + "<VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
			}
			
			// This is the block that will hold the document. The creation loop below replaces it
			// whenever a new block is made.
			lVolBlockId = oVolBlockId.value;
				
			String Version = "4.0";

			// status 60040: a new volume block has to be created before the document can be added
			if (oSQLStat.value == 60040) {
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = In CreateVolBlock:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
				}

				// Each pass creates a block on the storage service, then asks the server to add
				// the document into that block. The loop repeats while the server still answers
				// 60040.
				do {
					oBlockRecInfo.m_sHomeSite = oHomeSite.value;
					oBlockRecInfo.m_strDefVolumePath = oVolBlockPath.value;
					oBlockRecInfo.m_strVolumeName = oVolumeName.value;
					oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
					oBlockRecInfo.m_cReplicateType = oReplicateType.value;
					oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value;
					boolean BError = false;
					short port = 0;
					String tempstr1 = "";
					String tempstr2 = "";
					try {
						// The storage service address and port for the home site are read from
						// configuration. If either is blank or the port is not a valid short, the
						// server-supplied home address and port are used instead.
						tempstr1 = CImageServer.readIniForSMS("SMSIp", oHomeSite.value, cabinetName);
						tempstr2 = CImageServer.readIniForSMS("SMSPort", oHomeSite.value, cabinetName);

						try {
							port = Short.parseShort(tempstr2);
						} catch (NumberFormatException e) {
							BError = true;
						}
						
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = Before ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
						}
						
						if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
							CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo, oHomeAdd.value, oHomePort.value, oVolBlockId.value, Version ,cabinetName,oSMSType.value,JtsIsrvr);
						} else {
							CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
							CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo, tempstr1, port, oVolBlockId.value, Version);
						}
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = After ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> " + "<VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
						}
					} catch (JPISException ISExcep) {
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = ISCreateIntermediateVolBlock_MT failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
						}
						if (JtsCloseConFlag) {
							JtsIsrvr.NGOCloseConnection();
						}
						throw ISExcep;
					}
					lVolBlockId = oVolBlockId.value;
					// A new holder is used so that the id read after the next call comes only from
					// that call.
					oVolBlockId = new JPDBInteger();
					try {
							JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName, VolumeId, DocSize, UserIndex, lVolBlockId, oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd, oHomePort, oSQLStat,OrgDocSize,VolEncrFlag,FileExt,oFileType);
							lVolBlockId = oVolBlockId.value;
							if ((oSQLStat.value != 0) && (oSQLStat.value != 60040)) {
								CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", oSQLStat.errorMsg, false, null);
								if (CImageServer.IsDebugLogEnabled) {
									CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> " + "<SQLStat>" + oSQLStat.value + "</SQLStat>");
								}
								if (JtsCloseConFlag) {
									JtsIsrvr.NGOCloseConnection();
								}
								message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + oSQLStat.errorMsg;
								throw new JPISException(oSQLStat.value, message);
							}
						} catch (JtsException Excep) {
							int JtsCode = Excep.getErrorCode();
							CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", Excep.errorMsg, false, null, Excep);
							if (CImageServer.IsDebugLogEnabled) {
								CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
							}
							// If the server call throws, the block just created is deleted again.
							// A failure of that delete is only logged, so the original error is
							// still the one reported.
							try {
								if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
									CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oHomeAdd.value, oHomePort.value,(short) -1,(short) -1,Version);
								} else {
									CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
									CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, tempstr1, port,(short) -1,(short) -1,Version);
								}
							} catch (JPISException ISExcep) {
								CPISGeneral.ErrorLog_MT(1, ISExcep.m_nError, "AddDocument_MT/DeleteVolume_MT", "ISDeleteVolBlock failed for VolBlockId = " + oVolBlockId.value + " " + ISExcep.m_strMsg, false, null, ISExcep);
							}
							message = "AddDocumentMigration_MT/NGOISAddDocWithVolBlockCreation : " + Excep.errorMsg;
							if (JtsCloseConFlag) {
								JtsIsrvr.NGOCloseConnection();
							}
							throw new JPISException(JtsCode, message);
						}
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = After NGOISAddDocWithVolBlockCreation :\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
						}
					} while (oSQLStat.value == 60040);
			}

			// These recovery details describe the registered document for the storage write.
			oDocRecInfo.m_nDocIndex = oDocIndex.value;
			oDocRecInfo.m_nDocSize = DocSize;

			try {
				boolean BError = false;
				short port = 0;
				// The same configuration-or-server choice of storage address is made again for the
				// actual write. It uses the home site as it stands after any block creation.
				String tempstr1 = CImageServer.readIniForSMS("SMSIp", oHomeSite.value, cabinetName);
				String tempstr2 = CImageServer.readIniForSMS("SMSPort", oHomeSite.value, cabinetName);
				try {
					port = Short.parseShort(tempstr2);
				} catch (NumberFormatException e) {
					BError = true;
				}

				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = Before ISAddDoc_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
				}
				time6 = System.currentTimeMillis();


				// On an encrypted volume the encrypted temporary copy is written; otherwise the
				// source file is written directly.
				if (VolEncrFlag == 'Y') {
					if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
						CPISIOInterface.ISAddDocMigration_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oDocRecInfo, oDocDBData, EFileName, oDocOffset.value, oHomeAdd.value, oHomePort.value, Version, cabinetName,oSMSType.value,JtsIsrvr,oDocIndex.value,FileExt,oFileType.value,oneDocumentPerPNFileFlag);
					} else {
						CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
						CPISIOInterface.ISAddDocMigration_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oDocRecInfo, oDocDBData, EFileName, oDocOffset.value, oHomeAdd.value, oHomePort.value, Version, cabinetName,oSMSType.value,JtsIsrvr,oDocIndex.value,FileExt,oFileType.value,oneDocumentPerPNFileFlag);
					}
				} else if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
					CPISIOInterface.ISAddDocMigration_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oDocRecInfo, oDocDBData, FileName, oDocOffset.value, oHomeAdd.value, oHomePort.value, Version, cabinetName,oSMSType.value,JtsIsrvr,oDocIndex.value,FileExt,oFileType.value,oneDocumentPerPNFileFlag);
				} else {
					CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
					CPISIOInterface.ISAddDocMigration_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oDocRecInfo, oDocDBData, FileName, oDocOffset.value, oHomeAdd.value, oHomePort.value, Version, cabinetName,oSMSType.value,JtsIsrvr,oDocIndex.value,FileExt,oFileType.value,oneDocumentPerPNFileFlag);
				}
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = After ISAddDocMigration_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
				}
			} catch (JPISException ISExcep) {
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = ISAddDocMigration_MT failed Deleting Doc from DB:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName> <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
				}
				try {

					JtsIsrvr.NGOISDeleteDoc(cabinetName, VolumeId, oDocIndex.value, oSQLStat);
					if (oSQLStat.value != 0) {
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocumentMigration_MT/NGOISDeleteDoc", oSQLStat.errorMsg, false, null);
					}
				} catch (JtsException Excep) {
					int JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocumentMigration_MT/NGOISDeleteDoc", Excep.errorMsg, false, null, Excep);
				}
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw ISExcep;
			}

			// NewIsIndex is filled only after the bytes are stored, so callers never see an index
			// for a document without data.
			NewIsIndex.m_sVolumeId = VolumeId;
			NewIsIndex.m_nDocIndex = oDocIndex.value;
			NewIsIndex.m_nPageNumber = PageCount;
			NewIsIndex.m_nDocSize = DocSize;
			time7 = System.currentTimeMillis();
			// Replication type 'L' means no replication is done: the method logs timing, closes
			// its own connection and returns.
			if (oReplicateType.value == 'L') {
				endtime = System.currentTimeMillis();
				if(CImageServer.ISPACKTIMELOG){
					// Each tab-separated figure is the difference between consecutive stamps. For
					// example, time1=1000 and time2=1040 give 40 ms for the file checks. The last
					// figure is the total.
					String TimeMessage = "Time taken by file: "+FileName+" in AddDocumentMigration_MT\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(endtime-time6)+"\tTotal Time : "+(endtime-time1);	
					
					CPISGeneral.ErrorLog_MT(0, 0, "AddDocumentMigration_MT", TimeMessage, false, null);
				}

				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = Before returning from AddDocumentMigration_MT for replication type 'L':\r\n\t<VolumeId>" + VolumeId + "</VolumeId> " + "<DocIndex>" + oDocIndex.value + "</DocIndex> <FileName>" + FileName + "</FileName>");
				}
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				return;
			}

			try {
				// The site list for all volumes is fetched and then narrowed to this volume's
				// sites.
				JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);
				if (oSQLStat.value != 0) {
					if (CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + oSQLStat.value + "</ErrorCode>");
					}
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISGetSitesForAllVolumes", oSQLStat.errorMsg, false, null);
					if (JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
					throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
				}
				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISGetSitesForAllVolumes", Excep.errorMsg, false, null, Excep);
				message = "AddDocument_MT/NGOISGetSitesForAllVolumes : " + Excep.errorMsg;
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(JtsCode, message);
			}

			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After NGOISGetSitesForAllVolumes:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}

			CPISGeneral.PrepareSitesForVolume(vVolReplicas, VolumeSitesLocal);

			// The map is keyed by Short, so the primitive volume id is boxed to look it up.
			vSiteList = (Vector) VolumeSitesLocal.get(new Short(VolumeId));
			// If the volume has no other sites, the method returns with nothing to replicate. This
			// counts as success.
			if ((vSiteList == null) || ((vSize = vSiteList.size()) == 0)) {
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				return;
			}

			JPDBISSite[] oSiteList = new JPDBISSite[vSize];
			if (vSiteList != null) {
				vSize = vSiteList.size();
				oSiteList = new JPDBISSite[vSize];
				vSiteList.copyInto(oSiteList);
			}

			// There is one status entry per site, each starting as not replicated.
			JPISDocRepStat[] oRepStatList = new JPISDocRepStat[vSize];

			for (int i = 0; i < vSize; i++) {
				oRepStatList[i] = new JPISDocRepStat();
				oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
				oRepStatList[i].m_bDocStatus = false;
			}

			// First add all the sites into the array and then spawn the replication sites
			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = Before CPISReplication:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}

			// This replication object is built with the document details before any per-site
			// thread is started.
			CPISReplication replication = new CPISReplication(JtsIsrvr, cabinetName, VolumeId, oDocIndex.value, DocSize, oHomeSite.value, UserIndex, oDocRecInfo, oDocDBData, FileName, null, 1);

			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = After CPISReplication:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}

			// One shared flag is passed to every site thread. If any thread sets it, the whole
			// addition is reported as failed with -6025.
			JPISBoolean Error1 = new JPISBoolean(false);
			for (int i = 0; i < vSize; i++) {
				CPISReplication replicas = new CPISReplication(JtsIsrvr, oRepStatList[i].m_sSiteId, oSiteList[i].m_strPath, oSiteList[i].m_nPortId, Error1);
				replicas.start();
			}

			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = After CPISReplication loop:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName>");
			}

			// wait until all replication threads have finished
			while (CPISReplication.replicationGroup.activeCount() != 0) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					CImageServer.writeErrorLog(cabinetName, "", e);
				}
			}

			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			if (Error1.getValue()) {
				JPISException excp = new JPISException(-6025, "Error in document addition");
				CPISGeneral.ErrorLog_MT(3, -6025, "AddDocumentMigration_MT", "Error in document addition", false, null);
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT =Error in document addition:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName> <Error>" + Error1.getValue() + "</Error>");
				}
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw excp;
			}

			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}
         	
			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = Before returning from AddDocumentMigration_MT for replication type 'A':\r\n\t<VolumeId>" + VolumeId + "</VolumeId> " + "<FileName>" + FileName + "</FileName>");
			}
		} catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "AddDocumentMigration_MT/Exception", e.getMessage(), false, null, e);
			message = "AddDocument_MT/Exception : " + e.getMessage();
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "AddDocumentMigration_MT/Error", er.getMessage(), false, null, er);
			message = "AddDocument_MT/Error : " + er.getMessage();
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode, message);
		} finally {
			
			// The encrypted temporary copy in the cache directory is always removed, whether the
			// call succeeded or failed. The source file is never touched.
			if (EFileName != null) {
				hFile = new File(EFileName);
				
				if (hFile.exists()) {
					
					hFile.delete();
				}
			}
		}
	}
    
}
