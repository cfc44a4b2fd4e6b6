package ISPack;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.excp.JtsException;
import NSMS.SMSfOpenMode;
import java.util.Vector;

/**
 * Document transaction calls to the image server.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode {

	/**
	 * This method fetches the list of documents in the given volume block.
	 * 
	 * @param JtsCon
	 *            Connection to the Transaction Server. If null, a new
	 *            connection is opened and closed again. Ignored when JNDI is
	 *            used.
	 * @param JtsAddress
	 *            String Transaction Server address.
	 * @param JtsPortId
	 *            short Transaction Server port Id.
	 * @param cabinetName
	 *            String cabinet on which user want to perform the operation.
	 * @param siteId
	 *            short Specifies the site Id on which current operation take
	 *            place
	 * @param volumeId
	 *            short Specifies the volume Id of the source volume on which
	 *            current operation take place
	 * @param volBlockId
	 *            Jdts.DataObject.JPDBInteger Specifies the volume block id.
	 * @param UserDbId
	 *            String UserDbId to work for secure mode. If not in secure mode
	 *            then it may be null.
	 * @param batchSize
	 *            int maximum number of documents to be returned by this call.
	 * @param orderBy
	 *            String sort order of the result.
	 * @param lastDocId
	 *            int Last document id from the last block received.
	 * @param oSQLStat
	 *            Jdts.DataObject.JPDBInteger status of the operation; non-zero
	 *            on failure, with its error message.
	 * @param noOfDocs
	 *            Jdts.DataObject.JPDBInteger No of Documents in Volume Block
	 *            Id
	 * @param noOfRecordsFetched
	 *            Jdts.DataObject.JPDBInteger Specifies the number of returned
	 *            records.
	 * @param totalnoOfRecords
	 *            Jdts.DataObject.JPDBInteger Specifies the number of total
	 *            records.
	 * @param resultSet
	 *            java.util.Vector that receives the document list.
	 * @exception JPISException
	 * @see Jdts.Client.JtsImgSrvr
	 */

	public static void GetDocListForVolBlock(JtsConnection JtsCon, String JtsAddress, short JtsPortId,
			String cabinetName, short siteId, short volumeId, JPDBInteger volBlockId, String UserDbId, int batchSize,
			String orderBy, int lastDocId, JPDBInteger oSQLStat, JPDBInteger noOfDocs, JPDBInteger noOfRecordsFetched,
			JPDBInteger totalnoOfRecords, Vector resultSet) throws JPISException {
		// JtsIsrvr stays null until a connection is made; JtsCloseConFlag turns true only once
		// this method has opened its own connection, so the cleanup paths close only that
		// connection and never a caller-supplied JtsCon.
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;

		try {
			// Either a live connection or an address is required. When JNDI is configured, neither
			// is used, but this check still applies.
			if ((JtsCon == null) && (JtsAddress == null)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListVolBlock",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false,
						null);

				message = "GetDocListVolBlock : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			} else if ((JtsPortId < 0) || (JtsPortId > 65535)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListVolBlock", "Invalid PortId specified.",
						false, null);

				message = "GetDocListVolBlock : Invalid PortId  : " + JtsPortId + " specified.";
				throw new JPISException(-6001, message);
			} else if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListVolBlock", "Invalid cabinetName specified",
						false, null);

				message = "GetDocListVolBlock : Invalid cabinetName  : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);
			}

			// The cabinet name is recorded before any connection is opened, so it is already set
			// for the server call below.
			JPISCabinetName.setCabinetName(cabinetName);
			// A null UserDbId is sent as an empty string, so the server call never receives null
			// here.
			if (UserDbId == null)
				UserDbId = new String("");

			// Volume and site ids must be strictly positive; zero and negative values are rejected
			// before any connection is opened.
			if (volumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListVolBlock", "Invalid VolumeId specified.",
						false, null);
				message = "GetDocInFile_MT : Invalid VolumeId  : " + volumeId + "specified .";
				throw new JPISException(-6001, message);
			}

			if (siteId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListVolBlock", "Invalid SiteId specified.",
						false, null);

				message = "GetDocListVolBlock : Invalid SiteId : " + siteId + " specified.";
				throw new JPISException(-6001, message);
			}

			// JNDI settings take precedence. When CImageServer.IsJNDI is true, both JtsCon and
			// JtsAddress/JtsPortId are ignored and a new connection is always opened and later
			// closed.
			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					// The connect attempt failed, so JtsCloseConFlag is still false and no close
					// is attempted for this instance.
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocListVolBlock", JtsExcep.errorMsg,
							false, null, JtsExcep);
					message = "GetDocListVolBlock : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}

			else if (JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocListVolBlock", JtsExcep.errorMsg,
							false, null, JtsExcep);
					message = "GetDocListVolBlock : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);

			try {
				// Results are returned only through the out-parameters. resultSet receives up to
				// batchSize documents following lastDocId, and noOfRecordsFetched and
				// totalnoOfRecords report the page size and overall count.
				JtsIsrvr.NGOISGetDocListForVolBlock(cabinetName, volumeId, volBlockId, siteId, UserDbId, batchSize,
						orderBy, lastDocId, noOfDocs, noOfRecordsFetched, totalnoOfRecords, oSQLStat, resultSet);

				// The server can report failure through oSQLStat instead of throwing. A non-zero
				// value is turned into a JPISException carrying the same code and the server's
				// message.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocListVolBlock", oSQLStat.errorMsg, false, null);

					message = "GetDocListVolBlock : " + oSQLStat.errorMsg;
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocListVolBlock", Excep.errorMsg, false,
						null, Excep);
				message = "GetDocListVolBlock : " + Excep.errorMsg;
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
			}

			// This is the normal-path close. It runs only after the server call returned a zero
			// status.
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
		} catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocListVolBlock/Exception",
					e.getMessage(), false, null, e);
			message = "GetDocListVolBlock/Exception : " + e.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocListVolBlock/Error",
					er.getMessage(), false, null, er);
			message = "GetDocListVolBlock/Error : " + er.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}
	}

	/**
	 * User can start moving operation for a given list of documents.
	 * 
	 * @param JtsCon
	 *            Connection to the Transaction Server. If null, a new
	 *            connection is opened and closed again. Ignored when JNDI is
	 *            used.
	 * @param JtsAddress
	 *            String Transaction Server address.
	 * @param JtsPortId
	 *            short Transaction Server port Id.
	 * @param cabinetName
	 *            String cabinet on which user want to perform the operation.
	 * @param sourceSiteId
	 *            short Specifies the site Id on which current operation take
	 *            place.
	 * @param sourceVolumeId
	 *            short Specifies the source volume Id on which current operation
	 *            take place.
	 * @param sourceVolBlockId
	 *            Jdts.DataObject.JPDBInteger Specifies the source volume block
	 *            id on which current operation take place.
	 * @param destinationSiteId
	 *            short Specifies the destination site id on which current
	 *            operation take place.
	 * @param destinationVolumeId
	 *            short Specifies the destination volume Id on which current
	 *            operation take place.
	 * @param eligileDocList
	 *            List of eligible document that are to be added for move.
	 * @param UserDbId
	 *            String UserDbId to work for secure mode. If not in secure
	 *            mode then it may be null.
	 * @param scheduledTime
	 *            String time at which the move is scheduled; must not be null
	 *            or empty.
	 * @param oSQLStat
	 *            Jdts.DataObject.JPDBInteger status of the operation; non-zero
	 *            on failure, with its error message.
	 * 
	 * @exception JPISException
	 * @see Jdts.Client.JtsImgSrvr
	 */

	public static void AddEligibleDocumentForMove(JtsConnection JtsCon, String JtsAddress, short JtsPortId,
			String cabinetName, short sourceSiteId, short sourceVolumeId, JPDBInteger sourceVolBlockId,
			short destinationSiteId, short destinationVolumeId, Vector eligileDocList, String UserDbId,
			String scheduledTime, JPDBInteger oSQLStat) throws JPISException {
		// Connection ownership follows the same rules as GetDocListForVolBlock: only a connection
		// opened here is closed here.
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;
		
		try {
			if ((JtsCon == null) && (JtsAddress == null)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddEligibleDocumentForMove",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false,
						null);

				message = "AddEligibleDocumentForMove : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			} else if ((JtsPortId < 0) || (JtsPortId > 65535)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddEligibleDocumentForMove",
						"Invalid PortId specified.", false, null);

				message = "AddEligibleDocumentForMove : Invalid PortId  : " + JtsPortId + " specified.";
				throw new JPISException(-6001, message);
			} else if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddEligibleDocumentForMove",
						"Invalid cabinetName specified", false, null);

				message = "AddEligibleDocumentForMove : Invalid cabinetName  : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);
			} else if ((scheduledTime == null) || (scheduledTime.isEmpty())) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddEligibleDocumentForMove",
						"Invalid Scheduled Time specified", false, null);
				message = "AddEligibleDocumentForMove : Invalid Scheduled Time  : " + scheduledTime + " specified.";
				throw new JPISException(-6001, message);
			}

			JPISCabinetName.setCabinetName(cabinetName);
			// A null UserDbId is sent as an empty string.
			if (UserDbId == null)
				UserDbId = new String("");

			// All four site and volume ids, source and destination, must be strictly positive.
			// sourceVolBlockId and eligileDocList are passed through without any check.
			if (sourceSiteId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddEligibleDocumentForMove",
						"Invalid Source SiteId specified.", false, null);

				message = "AddEligibleDocumentForMove : Invalid Source SiteId : " + sourceSiteId + " specified.";
				throw new JPISException(-6001, message);
			}

			if (sourceVolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "NGOISAddEligibleDocumentForMove",
						"Invalid Source VolumeId specified.", false, null);

				message = "NGOISAddEligibleDocumentForMove : Invalid Source VolumeId  : " + sourceVolumeId
						+ "specified .";
				throw new JPISException(-6001, message);
			}

			if (destinationSiteId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddEligibleDocumentForMove",
						"Invalid Destination SiteId specified.", false, null);

				message = "AddEligibleDocumentForMove : Invalid Destination SiteId : " + destinationSiteId
						+ " specified.";
				throw new JPISException(-6001, message);
			}

			if (destinationVolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddEligibleDocumentForMove",
						"Invalid Destination VolumeId specified.", false, null);

				message = "AddEligibleDocumentForMove : Invalid Destination VolumeId : " + destinationVolumeId
						+ " specified.";
				throw new JPISException(-6001, message);
			}

			// JNDI settings override both JtsCon and the address and port, and they always yield a
			// connection owned by this call.
			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					// The connection was never established, so the flag stays false and the
					// cleanup paths skip the close.
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "AddEligibleDocumentForMove",
							JtsExcep.errorMsg, false, null, JtsExcep);
					message = "AddEligibleDocumentForMove : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}

			else if (JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "AddEligibleDocumentForMove",
							JtsExcep.errorMsg, false, null, JtsExcep);
					message = "AddEligibleDocumentForMove : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} 
			else {
				// The caller's connection is used as is and left open after the call.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			try {
				// The server receives the volume id before the site id, which is the reverse of
				// this method's parameter order; keep that order when editing the call.
				JtsIsrvr.NGOISAddEligibleDocumentForMove(cabinetName, sourceVolumeId, sourceSiteId, sourceVolBlockId,
						destinationVolumeId, destinationSiteId, eligileDocList, UserDbId, scheduledTime, oSQLStat);

				// A non-zero oSQLStat from the server becomes a JPISException with that code,
				// after any connection owned by this call has been closed.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddEligibleDocumentForMove", oSQLStat.errorMsg, false,
							null);

					message = "AddEligibleDocumentForMove : " + oSQLStat.errorMsg;
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddEligibleDocumentForMove", Excep.errorMsg,
						false, null, Excep);
				message = "AddEligibleDocumentForMove : " + Excep.errorMsg;
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
			}

			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
		} catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "NGOISAddEligibleDocumentForMove/Exception",
					e.getMessage(), false, null, e);
			message = "NGOISAddEligibleDocumentForMove/Exception : " + e.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "NGOISAddEligibleDocumentForMove/Error",
					er.getMessage(), false, null, er);
			message = "NGOISAddEligibleDocumentForMove/Error : " + er.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}
	}
}
