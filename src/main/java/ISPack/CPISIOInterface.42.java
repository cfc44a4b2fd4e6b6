package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverDoc;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import com.google.common.io.Files;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode {

	/**
	 * Adds one document's recovery header to SMS storage for migration, and renames the local file
	 * to its per-document name when one applies. Every failure reaches the caller as a
	 * JPISException with code -1000.
	 */
	public static void ISAddDocMigrationRename_MT(short VolumeId, short HomeSite,
			int VolBlockId, String VolBlockPath, JPISRecoverDoc DocInfo,
			JPDBRecoverDocData DocDBInfo, String FileName, int DocOffset,
			String HomeAdd, short HomePort, String Version, String cabinetName,
			short SMSType, JtsImgSrvr JtsIsrvr, int DocIndex, String FileExt,
			String FileType, JPDBString oneDocumentPerPNFileFlag)
			throws JPISException {
		long time1 = 0, time2 = 0, time3 = 0, time4 = 0, time5 = 0, time6 = 0, time7 = 0, time8 = 0, endtime = 0;
		time1 = System.currentTimeMillis();

		if (CImageServer.IsDebugLogEnabled)
			CImageServer.writeImageServerDebugLog(
					cabinetName,
					"ISAddDocMigrationRename_MT  = After entering ISAddDocMigrationRename_MT :"
							+ "\r\n" + "\t<VolumeId>" + VolumeId + "</VolumeId>"
							+ " <VolBlockId>" + VolBlockId + "</VolBlockId>"
							+ " <HomeSite>" + HomeSite + "</HomeSite>"
							+ " <FileName>" + FileName + "</FileName>");

		byte[] inData = new byte[634880];
		CSMSRqstr hRemoteSMS = null;
		String message = null;
		JPDBString ImgFileName = new JPDBString();
		/*
		 * Get the image file name for the document.
		 */
		try {

			if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, HomeSite,
					(short) 0, (short) 0, Version, ImgFileName)) {
				CPISGeneral.ErrorLog_MT(
						3,
						-6001,
						"ISAddDocMigrationRename_MT /BuildImageFileName",
						"Conversion failed while building Image File Name",
						false, null);
				message = "ISAddDocMigrationRename_MT /BuildImageFileName"
						+ " : Conversion failed while building Image File Name ";
				throw new JPISException(-6001, message);
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel,
					SMSFilePath);
			time2 = System.currentTimeMillis();
			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(
						cabinetName,
						"ISAddDocMigrationRename_MT  = After ProcessSMSPath:"
								+ "\r\n" + "\t<VolumeId>" + VolumeId
								+ "</VolumeId>" + " <VolBlockId>" + VolBlockId
								+ "</VolBlockId>" + " <HomeSite>" + HomeSite
								+ "</HomeSite>" + " <FileName>" + FileName
								+ "</FileName>");
			if (Stat != 0) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"ISAddDocMigrationRename_MT /ProcessSMSPath",
						"Invalid SMS label length", false, null);
				message = "ISAddDocMigrationRename_MT /ProcessSMSPath"
						+ " : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}

			/* Form the file name as Volume Path + Image File Name */
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			int lWriteOffset = DocOffset;
			int lDocSize = DocInfo.m_nDocSize;
			int lRecoverSize = 965;
			// For example, a 10000-byte document at offset 2048 gives a read size of 10965 and an
			// expand size of 13013.
			int lReadSize = lDocSize + lRecoverSize;
			int lExpandSize = lWriteOffset + lDocSize + lRecoverSize;
			byte[] recData;
			try {
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,
						DocDBInfo);
				// The header written to SMS must be exactly lRecoverSize (965) bytes, so any other
				// length is rejected before connecting.
				if (Array.getLength(recData) != lRecoverSize) {
					CPISGeneral
							.ErrorLog_MT(
									3,
									-6001,
									"ISAddDocMigrationRename_MT /ConvertRecoveryInfoToByteArray",
									"Recovery info data not build properly",
									false, null);
					message = "ISAddDocMigrationRename_MT /ConvertRecoveryInfoToByteArray"
							+ " : Recovery info data not build properly";
					throw new JPISException(-6001, message);
				}
			} catch (IOException ISExcep) {
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6012,
								"ISAddDocMigrationRename_MT /ConvertRecoveryInfoToByteArray",
								"Exception occured while building recovery info "
										+ ISExcep.getMessage(), false, null,
								ISExcep);
				message = "ISAddDocMigrationRename_MT /ConvertRecoveryInfoToByteArray"
						+ " : Exception occured while building recovery info "
						+ ISExcep.getMessage();
				throw new JPISException(-6012, message);
			} catch (NullPointerException e) {
				/*
				 * Null values for variables passed to parsing method.
				 */
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6020,
								"ISAddDocMigrationRename_MT /ConvertRecoveryInfoToByteArray",
								"Null values while parsing recovery info",
								false, null, e);
				message = "ISAddDocMigrationRename_MT /ConvertRecoveryInfoToByteArray"
						+ " : Null values while parsing recovery info";
				throw new JPISException(-6020, message);
			}
			time3 = System.currentTimeMillis();
			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(
						cabinetName,
						"ISAddDocMigrationRename_MT  = After ConvertRecoveryInfoToByteArray:"
								+ "\r\n" + "\t<VolumeId>" + VolumeId
								+ "</VolumeId>" + " <VolBlockId>" + VolBlockId
								+ "</VolBlockId>" + " <HomeSite>" + HomeSite
								+ "</HomeSite>" + " <FileName>" + FileName
								+ "</FileName>");

			/*
			 * SMS types 2, 3 and 4 are not supported by this method.
			 */
			if (SMSType == 2 || SMSType == 3
					|| SMSType == 4) {

				Exception e = null;
				CPISGeneral
						.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
								getSMSTypeErrorCode(SMSType),
								"ISAddDocMigrationRename_MT_SMS_Type_Check",
								"ISAddDocMigrationRename_MT /Amazon S3 or HCP or HCP or Azure not supported"
										+ " : ", false, null, e);

				message = "ISAddDocMigrationRename_MT /Amazon S3 or HCP or HCP or Azure not supported"
						+ ": ";

				if (CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(
							cabinetName,
							"ISAddDocMigrationRename_MT  "
									+ "(Amazon S3 or HCP or HCP or Azure not supported)"
									+ " = " + message + ":" + "\r\n"
									+ "\t<VolumeId>" + VolumeId + "</VolumeId>"
									+ " <VolBlockId>" + VolBlockId
									+ "</VolBlockId>" + " <HomeSite>"
									+ HomeSite + "</HomeSite>" + " <FileName>"
									+ FileName + "</FileName>");
				throw new JPISException(
						getSMSTypeErrorCode(SMSType), message);
			}
			hRemoteSMS = new CSMSRqstr();

			// Once hRemoteSMS is assigned, the catch blocks below disconnect it on failure.
			ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort, false, null);
			time4 = System.currentTimeMillis();
			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(
						cabinetName,
						"ISAddDocMigrationRename_MT  = After ISConnectToRemoteSMS_MT:"
								+ "\r\n" + "\t<VolumeId>" + VolumeId
								+ "</VolumeId>" + " <VolBlockId>" + VolBlockId
								+ "</VolBlockId>" + " <HomeSite>" + HomeSite
								+ "</HomeSite>" + " <FileName>" + FileName
								+ "</FileName>");

			File hFile = new File(FileName);
			
			// A null flag value throws NullPointerException here, which is reported as -1000. Only
			// "Y" or "y" selects one document per file.
			final boolean oneDocPerPNFile = oneDocumentPerPNFileFlag.value
					.equalsIgnoreCase("Y");
			
			CSMSFileStruct SMSFile = null;
			String strFileName = "";
			
			// A shared volume file is used only when the file type is neither "V" nor "U" and the
			// one-document-per-file flag is off. Every other case gets its own file named from the
			// volume path and DocIndex.
			if (!"V".equals(FileType)
					&& !"U".equals(FileType)
					&& !oneDocPerPNFile) {
				SMSFile = new CSMSFileStruct();
				SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value,
						196610);
				// This offset is not used again below. The header write takes its offset from
				// DocOffset instead.
				lWriteOffset += lRecoverSize;
			} else {
				if ("V".equals(FileType)
						|| "U".equals(FileType)) {
					// "V" and "U" files keep their extension, for example path_12.pdf. Other
					// per-document files get a "_d" suffix, for example path_12_d.
					strFileName = new StringBuilder(SMSFilePath.value)
							.append("_")
							.append(DocIndex)
							.append(".")
							.append(FileExt)
							.toString();						
				
				} else {
					strFileName = new StringBuffer(SMSFilePath.value)
							.append("_").append(DocIndex).append("_d")
							.toString();
				}
				SMSFile = new CSMSFileStruct();
				SMSFile.SetFileAttributes(strFileName,
						SMSLabel.value,
						65536);
				// A per-document file holds a single document, so writing starts at its beginning.
				lWriteOffset = 0;
				time5 = System.currentTimeMillis();
			}
			time6 = System.currentTimeMillis();
			String Actualfilename = "";
			// If FileName has no separator, Actualfilename stays empty and the new name is
			// resolved relative to the working directory.
			int lastPath = FileName.lastIndexOf(File.separator);

			if (lastPath != -1) {
				Actualfilename = FileName.substring(0, lastPath + 1);
			}
			File newFile = new File(Actualfilename+strFileName);
			// The file is renamed only when the source exists and the target does not, so an
			// existing target is never overwritten.
			if(hFile.exists() && ! newFile.exists())
			{
				// Move the local file to its new name in the same directory
                try {
					Files.move( hFile, newFile );               		 
                	
				} catch (Exception e) {
					// A failed rename is only logged, and the header write still goes ahead.
					CPISGeneral.ErrorLog_MT(0, 0, "ISAddDocMigrationRename_MT", e.getMessage(), false, null);
				}
			}
			
			hFile = null;
			newFile = null;
			
			time7 = System.currentTimeMillis();
			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(
						cabinetName,
						"ISAddDocMigrationRename_MT  = After setting SMSFileAttributes:"
								+ "\r\n" + "\t<VolumeId>" + VolumeId
								+ "</VolumeId>" + " <VolBlockId>" + VolBlockId
								+ "</VolBlockId>" + " <HomeSite>" + HomeSite
								+ "</HomeSite>" + " <FileName>" + FileName
								+ "</FileName>");
			// This must pick the same branch as the file-attribute step above. It decides which
			// target the header goes to: the shared volume file at DocOffset, or a per-document
			// file at offset 0.
			if (!"V".equals(FileType)
					&& !"U".equals(FileType)
					&& !oneDocPerPNFile) {
				SMSFile.m_nOffset = DocOffset;
				// Only the recovery header is written here, so the size is always lRecoverSize and
				// never the document size.
				SMSFile.m_nSize = lRecoverSize;
			} else {
				// This replaces the name set above with path + "_" + DocIndex, dropping the
				// extension or the "_d" suffix. The header write therefore targets that bare name.
				strFileName = new StringBuilder(SMSFilePath.value).append("_")
						.append(DocIndex).toString();
				SMSFile.m_nOffset = 0;
				SMSFile.m_nSize = lRecoverSize;
				SMSFile.m_sFileName = strFileName;
			}

			int SMSStat = hRemoteSMS.WriteFile(SMSFile, recData);
			time8 = System.currentTimeMillis();
			/* Check for SMS Errors */

			if (SMSStat != 0) {
				if (CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName,
							"ISAddDocMigrationRename_MT "
									+ " = WriteFile header failed:" + "\r\n"
									+ "\t<VolumeId>" + VolumeId + "</VolumeId>"
									+ " <VolBlockId>" + VolBlockId
									+ "</VolBlockId>" + " <HomeSite>"
									+ HomeSite + "</HomeSite>" + " <FileName>"
									+ FileName + "</FileName>"
									+ " <SMSStat>" + SMSStat + "</SMSStat>");
				String mess = new String(hRemoteSMS.m_errStr);
				mess = mess + " " + SMSFile.m_sFileName;
				// The connection is closed before the throw. The outer catch then closes it again
				// because hRemoteSMS is not null.
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				CPISGeneral.ErrorLog_MT(1, SMSStat,
						"ISAddDocMigrationRename_MT /WriteFile", mess,
						false, null);
				message = "ISAddDocMigrationRename_MT /WriteFile"
						+ " : " + mess;
				throw new JPISException(SMSStat, message);
			}
			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(
						cabinetName,
						"ISAddDocMigrationRename_MT "
								+ " = After WriteFile header:" + "\r\n"
								+ "\t<VolumeId>" + VolumeId + "</VolumeId>"
								+ " <VolBlockId>" + VolBlockId + "</VolBlockId>"
								+ " <HomeSite>" + HomeSite + "</HomeSite>"
								+ " <FileName>" + FileName + "</FileName>");

			/*
			 * Disconnect from SMS
			 */
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(
						cabinetName,
						"ISAddDocMigrationRename_MT "
								+ " = After ISDisconnectFromRemoteSMS_MT:"
								+ "\r\n" + "\t<VolumeId>" + VolumeId
								+ "</VolumeId>" + " <VolBlockId>" + VolBlockId
								+ "</VolBlockId>" + " <HomeSite>" + HomeSite
								+ "</HomeSite>" + " <FileName>" + FileName
								+ "</FileName>");

			endtime = System.currentTimeMillis();

			// The same timing line is logged again in the finally block, so a successful run
			// records it twice.
			if (CImageServer.ISPACKTIMELOG) {

				String TimeMessage = "Time taken by file: " + FileName
						+ " in ISAddDocMigrationRename_MT " + "\t\t"
						+ (time2 - time1) + "\t" + (time3 - time2) + "\t"
						+ (time4 - time3) + "\t" + (time5 - time4) + "\t"
						+ (time6 - time5) + "\t" + (time7 - time6) + "\t"
						+ (time8 - time7) + "\t" + (endtime - time8)
						+ "\t" + "Total Time :: "
						+ (endtime - time1);

				CPISGeneral.ErrorLog_MT(0, 0, "AddDocument_MT", TimeMessage,
						false, null);
			}
			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(
						cabinetName,
						"ISAddDocMigrationRename_MT "
								+ " =Before returning from ISAddDocMigrationRename_MT :"
								+ "\r\n" + "\t<VolumeId>" + VolumeId
								+ "</VolumeId>" + " <VolBlockId>" + VolBlockId
								+ "</VolBlockId>" + " <HomeSite>" + HomeSite
								+ "</HomeSite>" + " <FileName>" + FileName
								+ "</FileName>");

		} catch (Exception e) {

			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISAddDocMigrationRename_MT /Exception", e.getMessage(),
					false, null, e);
			message = "ISAddDocMigrationRename_MT /Exception"
					+ " : " + e.getMessage();
			// On a failed WriteFile, the connection was already closed before the throw, so the
			// disconnect runs a second time on that path.
			if (hRemoteSMS != null) {
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISAddDocMigrationRename_MT /Error",
					er.getMessage(), false, null, er);
			message = "ISAddDocMigrationRename_MT /Error"
					+ " : " + er.getMessage();
			if (hRemoteSMS != null) {
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		} finally{
			if (CImageServer.IsDebugLogEnabled)
				CImageServer
						.writeImageServerDebugLog(
								cabinetName,
								"ISAddDocMigrationRename_MT "
										+ " = before leaving the finally block:"
										+ "\r\n" + "\t<VolumeId>" + VolumeId
										+ "</VolumeId>" + " <VolBlockId>"
										+ VolBlockId + "</VolBlockId>"
										+ " <HomeSite>" + HomeSite
										+ "</HomeSite>" + " <FileName>"
										+ FileName + "</FileName>");

			endtime = System.currentTimeMillis();

			if (CImageServer.ISPACKTIMELOG) {

				String TimeMessage = "Time taken by file: " + FileName
						+ " in ISAddDocMigrationRename_MT " + "\t\t"
						+ (time2 - time1) + "\t" + (time3 - time2) + "\t"
						+ (time4 - time3) + "\t" + (time5 - time4) + "\t"
						+ (time6 - time5) + "\t" + (time7 - time6) + "\t"
						+ (time8 - time7) + "\t" + (endtime - time8)
						+ "\t" + "Total Time :: "
						+ (endtime - time1);

				CPISGeneral.ErrorLog_MT(0, 0, "ISAddDocMigrationRename_MT",
						TimeMessage, false, null);
			}
		}

	}
}
