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
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles document related transactions
 *
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode {

	/**
	 * These timestamps are set at fixed points in AddDocument1Rename_MT and are read only for the
	 * optional timing log.
	 */
	public static long time1, time2, time3, time4, time5, time6, endtime;
	/**
	 * This is the total number of attempts in AddDocument_MT, not the number of retries after the
	 * first try.
	 */
	private static int NO_OF_RETRYS = 5;

	/**
	 * Adds a file to a volume. The steps are: validate the input, connect, read the volume
	 * attributes, register the document on the server (creating volume blocks as needed), write
	 * the content through the storage service, then replicate it to the other sites of the volume.
	 * On success NewIsIndex receives the volume id and the new document index.
	 */
	public static void AddDocument1Rename_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, String FileName, JPDBRecoverDocData oDocDBData, String UserIndex, JPISIsIndex NewIsIndex, String tranFlag)
	throws JPISException {
		time1 = System.currentTimeMillis();
		if(CImageServer.IsDebugLogEnabled) {
			CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = After entering AddDocument1Rename_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
		}

		int vSize = 0;
		int lVolBlockId = -1;
		Vector vSiteList = new Vector();
		Vector vVolReplicas = new Vector();
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;

		Hashtable VolumeSitesLocal = new Hashtable();

		String ISEncoding = CImageServer.ISEncoding;
		String SecretWordAlgorithm = null;
		String EncrKey = null;
		String EFileName = null;
		String EncrServiceClass = null;

		String FileExt = "";

		try {

			// At least one connection source is required: an existing connection, or an address to
			// open a new one. In JNDI mode neither is used, but one must still be non-null to get
			// past this check.
			if (JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"AddDocument1Rename_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message = "AddDocument1Rename_MT : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if (PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"AddDocument1Rename_MT", "Invalid PortId specified.", false, null);
				message = "AddDocument1Rename_MT : " + "Invalid PortId : " + PortId + " specified.";
				throw new JPISException(-6001, message);
			}

			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"AddDocument1Rename_MT", "Invalid cabinet name specified.", false, null);
				message = "AddDocument1Rename_MT : " + "Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);
			}
			JPISCabinetName.setCabinetName(cabinetName);

			if (VolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"AddDocument1Rename_MT", "Invalid VolumeId specified.", false, null);
				message = "AddDocument1Rename_MT : " + "Invalid Volume ID : " + VolumeId + " specified.";
				throw new JPISException(-6001, message);
			}

			// A missing user index is sent as an empty string rather than null.
			if (UserIndex == null) {
				UserIndex = new String("");
			}


			if (FileName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"AddDocument1Rename_MT", "Invalid Filename specified.", false, null);
				message = "AddDocument1Rename_MT : " + "Invalid File Name : " + FileName + " specified.";
				throw new JPISException(-6001, message);
			}

			if (NewIsIndex == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"AddDocument1Rename_MT", "Invalid Output Parameter For NewIsIndex:NULL specified.", false, null);
				message = "AddDocument1Rename_MT : " + "Invalid Output Parameter For NewIsIndex : " + NewIsIndex + " specified.";
				throw new JPISException(-6001, message);
			}

			if(CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = Before opening document file:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}

			int OrgDocSize;
			int DocSize;

			// Get the file length and check the validity of the file
			try {
				File hFile = new File(FileName);
				boolean fileFlag = hFile.isFile();
				if (!fileFlag) {
					CPISGeneral.ErrorLog_MT(4, -6004,
							"AddDocument1Rename_MT", "Specified file " + FileName + " not found.", false, null);
					message = "AddDocument1Rename_MT : " + "Specified File : " + FileName + " not found.";
					throw new JPISException(-6004, message);
				}

				long OrgActualDocSize = hFile.length();
				// The configured maximum is checked against the unclamped length, so the clamp
				// below only applies to files the configuration allows.
				if (OrgActualDocSize > CImageServer.MaximumFileSize) {
					CPISGeneral.ErrorLog_MT(3, -6001,
							"AddDocument1Rename_MT", "Invalid Size of Document : " + OrgActualDocSize + " specified for the specified file : " + FileName + ".", false, null);
					message = "AddDocument1Rename_MT : " + "Document Size Exceeded" + "for the specified file : " + FileName + ".";
					throw new JPISException(-6001, message);
				}

				// The size is clamped so the int cast below cannot overflow. A 2,000,000,000 byte
				// file is sent as 1677721600, and anything under the cap is passed unchanged.
				if (OrgActualDocSize > 1677721600) {
					OrgDocSize = 1677721600;
				} else {
					OrgDocSize = (int) OrgActualDocSize;
				}

				// An empty file, with length 0, is rejected here, as is a path File cannot size,
				// since length() then also returns 0.
				if (OrgDocSize == 0) {
					CPISGeneral.ErrorLog_MT(4, -7000,
							"AddDocument1Rename_MT", "Unable to find the size of source file." + FileName, false, null);
					message = "AddDocument1Rename_MT : " + "Unable to find the size of source file : " + FileName;
					throw new JPISException(-7000, message);
				}

			} catch (NullPointerException Excep) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"AddDocument1Rename_MT", "FileName cannot be NULL.", false, null, Excep);
				message = "AddDocument1Rename_MT : " + "FileName cannot be NULL.";
				throw new JPISException(-6001, message);
			} catch (SecurityException Excep) {
				String Message = Excep.getMessage();
				CPISGeneral.ErrorLog_MT(4, -7000,
						"AddDocument1Rename_MT", Message, false, null, Excep);
				message = "AddDocument1Rename_MT : " + Message;
				throw new JPISException(-7000, message);
			}

			time2 = System.currentTimeMillis();

			if(CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = Before connecting JTS:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}

			// In JNDI mode the method always opens its own connection, even when JtsCon is given.
			// JtsCloseConFlag is set only for connections opened here, so a caller-supplied
			// connection is never closed by this method.
			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = JTS Connection(IsJNDI) failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode,
							"AddDocument1Rename_MT", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "AddDocument1Rename_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else if (JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = JTS Connection failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument1Rename_MT", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "AddDocument1Rename_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else {
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}
			if(CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument1Rename_MT = After connecting JTS and before NGOISAddDocument call:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}

			JPDBShort oHomeSite = new JPDBShort();
			JPDBString oVolumeName = new JPDBString();
			JPDBShort oVolBlockSize = new JPDBShort();
			JPDBString oVolBlockPath = new JPDBString();
			JPDBInteger oSQLStat = new JPDBInteger();
			JPDBString oSiteName = new JPDBString();
			JPDBChar oRepType = new JPDBChar();
			JPDBChar oVolEncrFlag = new JPDBChar();
			JPDBString oEncrSecret = new JPDBString();
			JPDBString oSecretWordAlgorithm = new JPDBString();
			JPDBString oEncrServiceClass = new JPDBString();
			JPDBString oneDocumentPerPNFileFlag = new JPDBString();
			JPDBString oneFormat = new JPDBString();
			JPDBString createdDate = new JPDBString();

			char VolEncrFlag;
			try {
				// Only the encryption flag and the per-volume file flag from this lookup are used
				// later. The other holders are replaced with fresh ones before the add call.
				JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite, oSiteName, oVolumeName, oVolBlockSize, oRepType, oVolBlockPath, oSQLStat , oVolEncrFlag, oSecretWordAlgorithm, oEncrSecret, oEncrServiceClass, oneDocumentPerPNFileFlag, oneFormat);
				if (oSQLStat.value != 0) {

					CPISGeneral.ErrorLog_MT(2,
							oSQLStat.value, "AddDocument1Rename_MT", oSQLStat.errorMsg, false, null);
					message = " AddDocument1Rename_MT : " + oSQLStat.errorMsg;
					if(JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}

					throw new JPISException(oSQLStat.value, message);
				}

				VolEncrFlag = oVolEncrFlag.value;
				EncrKey = oEncrSecret.value;
				SecretWordAlgorithm = oSecretWordAlgorithm.value;
				EncrServiceClass = oEncrServiceClass.value;
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument1Rename_MT", Excep.errorMsg, false, null, Excep);
				message = " AddDocument1Rename_MT : " + Excep.errorMsg;
				if(JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(JtsCode, message);
			}
			// DocSize and OrgDocSize are both the clamped length. They are passed separately to
			// the server and the block calls.
			DocSize = OrgDocSize;
			JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
			JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();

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
			JPDBString oFileType =new JPDBString();

			time3 = System.currentTimeMillis();

			// File extension passed on to the server
			int fileExtPos = FileName.lastIndexOf(".");

			if(fileExtPos > -1){
				FileExt = FileName.substring(fileExtPos+1).trim();
			}

			try {
				JtsIsrvr.NGOISAddDocument(cabinetName, VolumeId, DocSize, UserIndex,oDocIndex, oVolBlockId , oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize,oReplicateType,oHomeSite, oHomeAdd, oHomePort,oSQLStat,tranFlag,oSMSType ,OrgDocSize ,VolEncrFlag, FileExt, oFileType, createdDate);

				// Any status other than 0 or 60040 fails the add. 60040 falls through to the
				// block-creation loop below.
				if ((oSQLStat.value != 0) && (oSQLStat.value != 60040)) {
					if (CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName,
								"AddDocument1Rename_MT = NGOISAddDocument failed:\r\n\t<VolumeId>" +
								VolumeId +
								"</VolumeId> <FileName>" + FileName + "</FileName> <SQLStat>" +
								oSQLStat.value + "</SQLStat>");
					}

					CPISGeneral.ErrorLog_MT(2,
							oSQLStat.value,
							"AddDocument1Rename_MT/NGOISAddDocument",
							oSQLStat.errorMsg, false, null);
					if (JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
					message = "AddDocument1Rename_MT/NGOISAddDocument : " + oSQLStat.errorMsg;
					throw (new JPISException(oSQLStat.value, message));
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,
							"AddDocument1Rename_MT = NGOISAddDocument failed:\r\n\t<VolumeId>" + VolumeId +
							"</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + oSQLStat.value +
							"</JtsCode>");
				}

				CPISGeneral.ErrorLog_MT(5, JtsCode,
						"AddDocument1Rename_MT/NGOISAddDocument", Excep.errorMsg, false, null, Excep);
				message = "AddDocument1Rename_MT/NGOISAddDocument : " + Excep.errorMsg;
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw (new JPISException(JtsCode, message));
			}

			time4 = System.currentTimeMillis();

			if(CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = After NGOISAddDocument:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <DocOffset>" + oDocOffset.value + "</DocOffset> <DocIndex>" + oDocIndex.value + "</DocIndex> <VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
			}

			lVolBlockId = oVolBlockId.value;

			// This version string is passed to every storage service call in this method.
			String Version = "4.0";
			if (oSQLStat.value == 60040) {
				if(CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = In CreateVolBlock:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
				}
				// Status 60040 from the add call means the document still needs a new volume
				// block. Each pass creates an intermediate block on the storage service, then
				// re-requests the add against it, and repeats while the server keeps answering
				// 60040.
				do {
					oBlockRecInfo.m_sHomeSite = oHomeSite.value;
					oBlockRecInfo.m_strDefVolumePath = oVolBlockPath.value;
					oBlockRecInfo.m_strVolumeName = oVolumeName.value;
					oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
					oBlockRecInfo.m_cReplicateType = oReplicateType.value;
					oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value;
					boolean BError = false;
					short port=0;
					String tempstr1="",tempstr2="";
					try{
						tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
						tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
						try{
							// A port outside the short range, for example 70000, throws
							// NumberFormatException here. That sets BError and routes the call to
							// the server-supplied address.
							port = Short.parseShort(tempstr2);
						}catch(NumberFormatException e){
							BError = true;
						}
						if(CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = Before ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
						}
						// The SMS address comes from the ini entries for the home site only when
						// both entries are present and the port parses as a short. Otherwise the
						// home address, port and SMS type returned by the server are used with
						// this connection.
						if(!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError){
							CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1 + ": Port :" + port+":");
							CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo, tempstr1, port, oVolBlockId.value, Version);
						}else{

							CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo, oHomeAdd.value, oHomePort.value, oVolBlockId.value, Version, cabinetName, oSMSType.value, JtsIsrvr);
						}

						if(CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = After ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
						}
					} catch(JPISException ISExcep){
						if(CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = ISCreateIntermediateVolBlock_MT failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
						}
						if(JtsCloseConFlag) {
							JtsIsrvr.NGOCloseConnection();
						}
						throw ISExcep;
					}

					// The block id just used for creation must be captured before oVolBlockId is
					// replaced. The next server call both reads lVolBlockId and writes a fresh id
					// into the new holder.
					lVolBlockId = oVolBlockId.value;
					oVolBlockId = new JPDBInteger();


					try {
						JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName, VolumeId, DocSize, UserIndex, lVolBlockId, oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd, oHomePort, oSQLStat, tranFlag, OrgDocSize, VolEncrFlag);

						// lVolBlockId is updated straight after the call, so both the later
						// document write and the delete in the catch below use the block the
						// server reported last.
						lVolBlockId = oVolBlockId.value;
						if ((oSQLStat.value != 0) && (oSQLStat.value != 60040)) {
							if(CImageServer.IsDebugLogEnabled) {
								CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = NGOISAddDocWithVolBlockCreation failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <SQLStat>" + oSQLStat.value + "</SQLStat>");
							}
							CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument1Rename_MT/NGOISAddDocWithVolBlockCreation", oSQLStat.errorMsg, false, null);
							if(JtsCloseConFlag) {
								JtsIsrvr.NGOCloseConnection();
							}
							message = "AddDocument1Rename_MT/NGOISAddDocWithVolBlockCreation : " + oSQLStat.errorMsg;
							throw (new JPISException(oSQLStat.value, message));
						}

					} catch (JtsException Excep) {
						int JtsCode = Excep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument1Rename_MT/NGOISAddDocWithVolBlockCreation", Excep.errorMsg, false, null, Excep);
						if(CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
						}
						// If the server add fails after the block was created, the new block is
						// removed again so no empty block is left registered. A failure of this
						// cleanup is only logged, so the original server error is the one thrown.
						try{
							if (!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError){
								CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
								CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, tempstr1, port, (short) -1, (short) -1, Version);
							}else
								CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oHomeAdd.value, oHomePort.value, (short) -1, (short) -1, Version);
						}catch(JPISException ISExcep){
							CPISGeneral.ErrorLog_MT(1, ISExcep.m_nError, "AddDocument1Rename_MT/DeleteVolume_MT", "ISDeleteVolBlock failed for VolBlockId = " + oVolBlockId.value + " " + ISExcep.m_strMsg, false, null, ISExcep);
						}
						message = "AddDocument1Rename_MT/NGOISAddDocWithVolBlockCreation : " + Excep.errorMsg;
						if(JtsCloseConFlag){
							JtsIsrvr.NGOCloseConnection();
						}
						throw new JPISException(JtsCode, message);
					}
					if(CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = After NGOISAddDocWithVolBlockCreation :\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
					}

				} while (oSQLStat.value == 60040);
			}

			// The record sent to storage carries the index assigned by the server and the clamped
			// size.
			oDocRecInfo.m_nDocIndex = oDocIndex.value;
			oDocRecInfo.m_nDocSize = DocSize;

			try {
				boolean BError = false;
				short port=0;
				String tempstr1="";
				tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
				String tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
				try {
					port = Short.parseShort(tempstr2);
				} catch (NumberFormatException e) {
					BError = true;
				}
				if(CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = Before ISAddDoc_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
				}
				time5 = System.currentTimeMillis();

				// Both branches pass the server-supplied home address and port, so the ini lookup
				// above only decides whether the connection message is logged.
				if(!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError){
					CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1 + ": Port :" + port+":");
					CPISIOInterface.ISAddDocMigrationRename_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oDocRecInfo, oDocDBData, FileName, oDocOffset.value , oHomeAdd.value, oHomePort.value,Version,cabinetName,oSMSType.value,JtsIsrvr, oDocIndex.value, FileExt, oFileType.value, oneDocumentPerPNFileFlag);
				}else{

					CPISIOInterface.ISAddDocMigrationRename_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oDocRecInfo,oDocDBData , FileName, oDocOffset.value, oHomeAdd.value, oHomePort.value, Version, cabinetName, oSMSType.value, JtsIsrvr, oDocIndex.value, FileExt, oFileType.value, oneDocumentPerPNFileFlag);
				}
				time6 = System.currentTimeMillis();
				if(CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = After ISAddDocMigrationRename_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
				}
			} catch (JPISException ISExcep) {
				if(CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = ISAddDocRename_MT failed Deleting Doc from DB:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
				}
				/**
				 * In case of failure in ISAddDocMigrationRename_MT
				 * this document is deleted from the CS database
				 */
				try {
					JtsIsrvr.NGOISDeleteDoc(cabinetName, VolumeId, oDocIndex.value, oSQLStat);
					if(oSQLStat.value != 0){
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument1Rename_MT/NGOISDeleteDoc", oSQLStat.errorMsg, false, null );
					}
				} catch (JtsException Excep) {
					int JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument1Rename_MT/NGOISDeleteDoc", Excep.errorMsg, false, null, Excep);
				}
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}

				throw ISExcep;
			}

			NewIsIndex.m_sVolumeId = VolumeId;
			NewIsIndex.m_nDocIndex = oDocIndex.value;
			// For replication type 'L' the document is stored only at the home site. The method
			// returns after logging timings, with no replica lookup.
			if( oReplicateType.value == 'L') {

				endtime = System.currentTimeMillis();
				// The columns are file check, connect and volume lookup, server add and block
				// creation, pre-write setup, storage write, and the remainder up to return.
				if(CImageServer.ISPACKTIMELOG) {
					String TimeMessage = "Time taken by file: "+FileName+" in AddDocument1Rename_MT"
					+"\t\t"+(time2-time1)
					+"\t"+(time3-time2)
					+"\t"+(time4-time3)
					+"\t"+(time5-time4)
					+"\t"+(time6-time5)
					+"\t"+(endtime-time6)
					+"\tTotal Time : "+(endtime-time1);
					CPISGeneral.ErrorLog_MT(0,0,"AddDocument1Rename_MT",TimeMessage,false,null);
				}

				if(CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = Before returning from AddDocument1Rename_MT for replication type 'L':\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <DocIndex>" + oDocIndex.value + "</DocIndex> <FileName>" + FileName + "</FileName>");
				}
				if(JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				return;
			}

			try {
				JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);

				if(oSQLStat.value != 0){
					if(CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + oSQLStat.value + "</ErrorCode>");
					}
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument1Rename_MT/NGOISGetSitesForAllVolumes", oSQLStat.errorMsg, false, null);
					if(JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
					throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
				}

			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();

				if(CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
				}

				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument1Rename_MT/NGOISGetSitesForAllVolumes", Excep.errorMsg, false, null, Excep);
				message = "AddDocument1Rename_MT/NGOISGetSitesForAllVolumes : " + Excep.errorMsg;

				if(JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();

				}
				throw new JPISException(JtsCode, message);
			}

			if(CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = After NGOISGetSitesForAllVolumes:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}

			// Only the sites listed for this volume are replicated to. If there are none, the
			// method ends successfully once the home copy is written.
			CPISGeneral.PrepareSitesForVolume(vVolReplicas, VolumeSitesLocal);
			vSiteList = ((Vector) VolumeSitesLocal.get(new Short(VolumeId)));
			if (vSiteList == null || (vSize = vSiteList.size()) == 0) {

				if(JtsCloseConFlag) {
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
			JPISDocRepStat[] oRepStatList = new JPISDocRepStat[vSize];
			int i;
			for (i = 0; i < vSize; i++) {
				oRepStatList[i] = new JPISDocRepStat();
				oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
				oRepStatList[i].m_bDocStatus = false;
			}

			if(CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = Before CPISReplication:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}
			// This instance is built only for its constructor and is never started. The per-site
			// threads below are started separately and share Error1.
			new CPISReplication(JtsIsrvr, cabinetName, VolumeId, oDocIndex.value, DocSize, oHomeSite.value, UserIndex, oDocRecInfo, oDocDBData, FileName,null, 1);

			if(CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = After CPISReplication:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}

			JPISBoolean Error1 = new JPISBoolean(false);
			for (i = 0; i < vSize; i++) {
				CPISReplication replicas = new CPISReplication(JtsIsrvr, oRepStatList[i].m_sSiteId, oSiteList[i].m_strPath, oSiteList[i].m_nPortId, Error1);
				replicas.start();
			}

			if(CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = After CPISReplication loop:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}
			// loop for the completion of the all Replications[CPISReplication]
			while (CPISReplication.replicationGroup.activeCount() != 0) {
				try {
					Thread.sleep(1000); // sleep for a second
				} catch (Exception e) {
					CImageServer.writeErrorLog(cabinetName,"",e);
				}
			}
			if(JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			// check for the error occurs in CPISReplication threads.
			if (Error1.getValue()) {
				JPISException excp = new JPISException(-6025, "Error in document addition");
				CPISGeneral.ErrorLog_MT(3, -6025, "AddDocument1Rename_MT", "Error in document addition", false, null);
				if(CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT =Error in document addition:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <Error>" + Error1.getValue() + "</Error>");
				}

				if(JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw excp;
			}

			if(JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}
			if(CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = Before returning from AddDocument1Rename_MT for replication type 'A':\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}
		} catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "AddDocument1Rename_MT/Exception", e.getMessage(), false, null, e);
			message = "AddDocument1Rename_MT/Exception : " + e.getMessage();

			if(JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			throw (new JPISException(JtsCode, message));
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "AddDocument1Rename_MT/Error", er.getMessage(), false, null, er);
			message = "AddDocument1Rename_MT/Error : " + er.getMessage();

			if(JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			throw (new JPISException(JtsCode, message));
		} finally {
			if (EFileName != null) {
				File hFile = new File(EFileName);
				if (hFile.exists()) {
					hFile.delete();
				}
			}
		}
	}



	/**
	 * Retries AddDocument1_MT up to NO_OF_RETRYS times, but only while it fails with -10156. Any
	 * other error, or -10156 on the last attempt, is logged and rethrown. A success ends the loop
	 * at once.
	 */
	public static void AddDocument_MT(JtsConnection JtsCon, String JtsAddress,
			short PortId, String cabinetName,
			short VolumeId, String FileName,
			JPDBRecoverDocData oDocDBData,
			String UserIndex, String srvrType,
			JPISIsIndex NewIsIndex) throws JPISException {
		int count = 0;
		while (count < NO_OF_RETRYS) {
			try{
				AddDocument1_MT(JtsCon, JtsAddress, PortId, cabinetName, VolumeId, FileName,
						oDocDBData, UserIndex, srvrType, NewIsIndex);
				break;
			} catch (JPISException Excep) {
				// The count check lets the fifth -10156 fall through to be logged and thrown, so
				// the loop never ends silently without a result.
				if (Excep.m_nError == -10156
						&& count < NO_OF_RETRYS - 1) {
					if(CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName,
								"AddDocument_MT = Error -10156 in AddDocument1_MT retrying...:\r\n\t<VolumeId>"
								+ VolumeId + "</VolumeId> <FileName>" + FileName
								+ "</FileName> <NoOfAttemptsSoFar>" + (count + 1)
								+ "</NoOfAttemptsSoFar>");
					}
					count++;
					continue;
				}
				CPISGeneral.ErrorLog_MT(3,
						Excep.m_nError, "AddDocument_MT", Excep.m_strMsg, false,
						null,
						Excep);
				if(CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,
							"AddDocument_MT = Exception in AddDocument1_MT:\r\n\t<VolumeId>"
							+ VolumeId + "</VolumeId> <FileName>" + FileName
							+ "</FileName> <ErrorCode>" + Excep.m_nError
							+ "</ErrorCode>");
				}
				throw Excep;
			}

		}
	}

}
