package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

/**
 * Static helpers for volume changes that go through the Transaction Server; each call checks its
 * inputs, opens or borrows a connection, and closes only connections it opened itself.
 */
public class CPISVolumeTxn implements JPISErrors, JPISConstants {
	
	/**
	 * 
	 * ChangeDefVolumePath_MT() changes the default volume path for a given
	 * volume.
	 * 
	 * @param JtsCon -
	 *            existing connection to the Transaction Server, or null.
	 * @param JtsAddress -
	 *            address of the Transaction Server, used when JtsCon is null.
	 * @param PortId -
	 *            port of the Transaction Server.
	 * @param cabinetName -
	 *            repository name
	 * @param VolumeId -
	 *            VolumeIndex who's default volume path needs to be changed.
	 * @param SiteId -
	 *            SiteId.
	 * @param NewDefVolumePath -
	 *            New default volume path to be used.
	 * @throws JPISException
	 *             If the routine fails.
	 * 
	 */
	public static void ChangeDefVolumePath_MT(JtsConnection JtsCon,
	        String JtsAddress, short PortId, String cabinetName, short VolumeId,
	        short SiteId, String NewDefVolumePath) throws JPISException {

		JtsImgSrvr JtsIsrvr = null;
		// Set to true only when this method opens its own connection. A connection passed in by
		// the caller is never closed here.
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;

		try {
			// Check for the validity of input params.
			if (JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
				        "ChangeDefVolumePath_MT",
				        "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
				        false, null);
				message = "ChangeDefVolumePath_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			// The port is checked before any connection is attempted, so a bad port fails even
			// when JtsCon is supplied.
			if (PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3, -6001,
				        "ChangeDefVolumePath_MT",
				        "Invalid PortId specified for Transaction Server.", false, null);
				message = "ChangeDefVolumePath_MT: Invalid PortId : " + PortId
				        + " specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
				        "ChangeDefVolumePath_MT", "Invalid cabinet name specified.", false,
				        null);
				message = "ChangeDefVolumePath_MT : Invalid Cabinet Name : " + cabinetName
				        + " specified.";
				throw new JPISException(-6001, message);
			}

			// VolumeId and SiteId must be strictly positive; zero is rejected like a negative
			// value.
			if (VolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001,
				        "ChangeDefVolumePath_MT", "Invalid VolumeId specified.", false,
				        null);
				message = "ChangeDefVolumePath_MT : Invalid VolumeId : " + VolumeId
				        + " specified.";
				throw new JPISException(-6001, message);
			}

			if (SiteId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001,
				        "ChangeDefVolumePath_MT", "Invalid SiteId specified.", false, null);
				message = "ChangeDefVolumePath_MT : Invalid SiteId : " + SiteId + " specified.";
				throw new JPISException(-6001, message);
			}

			// The path must start with "SMS:" and be at most 35 characters long.
			if (NewDefVolumePath == null || NewDefVolumePath.length() > 35
			        || NewDefVolumePath.length() <= 4
			        || !NewDefVolumePath.substring(0, 4).equalsIgnoreCase(
			                "SMS:")) {
				CPISGeneral.ErrorLog_MT(3, -6001,
				        "ChangeDefVolumePath_MT", "Invalid NewVolBlockPath specified.",
				        false, null);
				message = "ChangeDefVolumePath_MT : Invalid NewVolBlockPath : "
				        + NewDefVolumePath + " specified.";
				throw new JPISException(-6001, message);
			}

			// Get a JtsImgSrv for given socket

			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
					        CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean,
					        CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				}

				catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode,
					        "ChangeDefVolumePath_MT/NGOConnectToServer", JtsExcep.errorMsg,
					        false, null, JtsExcep);
					message = "ChangeDefVolumePath_MT/NGOConnectToServer : "
					        + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}

			} else {

				// JtsAddress and PortId are used only when no connection was passed in. The
				// earlier null check ensures JtsAddress is set on this path.
				if (JtsCon == null) {
					try {
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
						JtsCloseConFlag = true;
					}

					catch (JtsException JtsExcep) {
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5, JtsCode,
						        "ChangeDefVolumePath_MT/NGOConnectToServer", JtsExcep.errorMsg,
						        false, null, JtsExcep);
						message = "ChangeDefVolumePath_MT/NGOConnectToServer : "
						        + JtsExcep.errorMsg;
						throw new JPISException(JtsCode, message);
					}
				} else {
					// This wraps the caller's connection, so JtsCloseConFlag stays false and the
					// caller keeps ownership of it.
					JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
				}
			}

			// Now, try to change the volume path on the database.

			JPDBString oVolumeName = new JPDBString();
			JPDBShort oVolBlockSize = new JPDBShort();
			JPDBInteger oNewBlockId = new JPDBInteger();
			JPDBChar oReplicateType = new JPDBChar();
			JPDBInteger oSQLStat = new JPDBInteger();
			JPDBString oSiteAddress = new JPDBString();
			JPDBShort oPortId = new JPDBShort();
			JPDBShort oHomeSite = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort();
			JPDBChar oOneFormat = new JPDBChar();

			try {
				JtsIsrvr.NGOISChangeDefVolumePathExt(cabinetName, VolumeId, SiteId,
				        NewDefVolumePath, oVolumeName, oVolBlockSize, oReplicateType,
				        oNewBlockId, oSiteAddress, oPortId, oHomeSite, oSQLStat,
				        oSMSType, oOneFormat);

				// A non-zero SQL status means the database row was not changed. Nothing needs to
				// be rolled back, so the method only closes its own connection and reports the
				// failure.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
					        "ChangeDefVolumePath_MT/NGOISChangeDefVolumePathExt",
					        oSQLStat.errorMsg, false, null);
					message = "ChangeDefVolumePath_MT/NGOISChangeDefVolumePathExt: "
					        + oSQLStat.errorMsg;

					if (JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}

					throw new JPISException(oSQLStat.value, message);
				}

			}

			catch (JtsException Excep) {
				// Log the error and Throw the exception to the caller.
				int JtsCode = Excep.getErrorCode();
				message = "ChangeDefVolumePath_MT/NGOISChangeDefVolumePathExt: "
				        + Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5, JtsCode,
				        "ChangeDefVolumePath_MT/NGOISChangeDefVolumePathExt", message, false,
				        null, Excep);

				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}

				throw new JPISException(JtsCode, message);
			}

			// Now that we have successfully changed the default volume path in
			// the database
			// we also need to go ahead and create the volume block on the
			// destination volume.
			// If this fails, delete the entry made in the database.

			// Set up ISRecoverVolBlock

			JPISRecoverVolBlock oBlkRecInfo = new JPISRecoverVolBlock();

			oBlkRecInfo.m_sHomeSite = oHomeSite.value;
			oBlkRecInfo.m_strDefVolumePath = NewDefVolumePath;
			oBlkRecInfo.m_strVolumeName = oVolumeName.value;
			oBlkRecInfo.m_sVolBlockSize = oVolBlockSize.value;
			oBlkRecInfo.m_cReplicateType = oReplicateType.value;
			oBlkRecInfo.m_strVolBlockPath = NewDefVolumePath;

			String Version = "4.0";

			try {
				// The database change is made before the block is created, so a failed creation
				// must be undone through oNewBlockId below.
				CPISIOInterface.ISCreateRemoteVolBlock_MT(VolumeId, SiteId, oBlkRecInfo,
				        oSiteAddress.value, oPortId.value, oNewBlockId.value, Version, false,
				        null, cabinetName, oSMSType.value, JtsIsrvr, oOneFormat.value);
			}

			catch (JPISException ISExcep) {
				// We have to delete the record added to the server.

				try {
					// This is a compensating step. It removes the volume block entry created by
					// the database change, using the block id returned by that change. oSQLStat is
					// reused, so it now holds the status of the delete.
					JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName, VolumeId, SiteId,
					        oNewBlockId.value, oSQLStat);

					if (oSQLStat.value != 0) {
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
						        "ChangeDefVolumePath_MT/NGOISDeleteCreatedVolBlock",
						        oSQLStat.errorMsg, false, null);
						message = "ChangeDefVolumePath_MT/NGOISDeleteCreatedVolBlock: "
						        + oSQLStat.errorMsg;

						if (JtsCloseConFlag) {
							JtsIsrvr.NGOCloseConnection();
						}

						// If the rollback itself fails, its own error is thrown and the original
						// creation error is not reported.
						throw new JPISException(oSQLStat.value, message);
					}

				}

				catch (JtsException Excep) {
					// Log the error and Throw the exception to the caller.
					int JtsCode = Excep.getErrorCode();
					message = "ChangeDefVolumePath_MT/NGOISDeleteCreatedVolBlock: "
					        + Excep.errorMsg;
					CPISGeneral.ErrorLog_MT(5, JtsCode,
					        "ChangeDefVolumePath_MT/NGOISDeleteCreatedVolBlock", message,
					        false, null, Excep);

					if (JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}

					throw new JPISException(JtsCode, message);
				}

				// Now we can throw the original exception to the caller.
				throw ISExcep;
			}

			// Own connections are closed here on success. Each failure path closes them before it
			// throws.
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

		}

		catch (Exception e) {
			// Any other exception, including those thrown above, is logged and rethrown under the
			// fixed code -1000.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
			        "ChangeDefVolumePath_MT/Exception", e.getMessage(), false, null, e);
			message = "ChangeDefVolumePath_MT/Exception : " + e.getMessage();

			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			throw new JPISException(JtsCode, message);
		}

		catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
			        "ChangeDefVolumePath_MT/Error", er.getMessage(), false, null, er);
			message = "ChangeDefVolumePath_MT/Error : " + er.getMessage();

			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			throw new JPISException(JtsCode, message);
		}
	}

}
