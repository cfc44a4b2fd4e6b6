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

public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode
{
	/**
	 * This method asks the image server to create a migration report of the documents eligible to
	 * move from the source site/volume to the destination site/volume. It is checked in this
	 * order: connection parameters, then string arguments, then ids. Each rejected argument is
	 * logged and thrown as -6001 before any connection is opened.
	 */
	public static void CreateMigrationReportForTotalEligibleDocuments(JtsConnection JtsCon,
			String JtsAddress,
			short JtsPortId,
			String cabinetName,
			String reportType,
			short sourceSiteId,
			short sourceVolumeId,
			short destinationSiteId,
			short destinationVolumeId,
			String UserDbId,
			String scheduledTime,
			String schedulerStartTime,
			final int serviceId,
			JPDBInteger oSQLStat)  throws JPISException{
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;
		try {
			// At least one way to reach the server is needed. Either a live JtsCon, or an address
			// so that a connection can be opened here. This check is made before the JNDI setting
			// is looked at.
			if ((JtsCon == null) && (JtsAddress == null)) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForTotalEligibleDocuments",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false,
						null);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if (JtsPortId < 0 || JtsPortId > 65535) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForTotalEligibleDocuments",
						"Invalid PortId specified.", false,
						null);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ "Invalid PortId  : " + JtsPortId + " specified.";
				throw new JPISException(-6001, message);
			}

			// Only null is rejected here, so an empty cabinet name passes. The report type and
			// both time strings below reject empty values as well.
			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForTotalEligibleDocuments",
						"Invalid cabinetName specified", false,
						null);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ "Invalid cabinetName  : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);
			}
			
			if(reportType == null || reportType.isEmpty()) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForTotalEligibleDocuments",
						"Invalid ReportType  specified", false,
						null);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ "Invalid ReportType  : " + reportType + " specified.";
				throw new JPISException(-6001, message);				
			}
			
			if(scheduledTime == null || scheduledTime.isEmpty()) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForTotalEligibleDocuments",
						"Invalid Scheduled Time specified", false,
						null);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ "Invalid Scheduled Time  : " + scheduledTime + " specified.";
				throw new JPISException(-6001, message);				
			}
			
			if(schedulerStartTime == null || schedulerStartTime.isEmpty()) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForTotalEligibleDocuments",
						"Invalid Scheduled StartTime specified", false,
						null);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ "Invalid Scheduled StartTime  : " + schedulerStartTime + " specified.";
				throw new JPISException(-6001, message);				
			}
			// The cabinet name is recorded through JPISCabinetName only after the string arguments
			// are accepted. It is set even if a later id check rejects the call.
			JPISCabinetName.setCabinetName(cabinetName);
				

			// A missing user database id is sent to the server as an empty string rather than
			// null.
			if (UserDbId == null)
				UserDbId = "";

			// Site and volume ids must be positive. Zero and negative values are rejected for both
			// the source and the destination.
			if (sourceSiteId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForTotalEligibleDocuments",
						"Invalid Source SiteId specified.", false,
						null);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ "Invalid Source SiteId : " + sourceSiteId
						+ " specified.";
				throw new JPISException(-6001, message);
			}

			if (sourceVolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForTotalEligibleDocuments",
						"Invalid Source VolumeId specified.", false,
						null);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ "Invalid Source VolumeId  : " + sourceVolumeId
						+ "specified .";
				throw new JPISException(-6001, message);
			}
			
			if (destinationSiteId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForTotalEligibleDocuments",
						"Invalid Destination SiteId specified.", false,
						null);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ "Invalid Destination SiteId : " + destinationSiteId
						+ " specified.";
				throw new JPISException(-6001, message);
			}
			if (destinationVolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForTotalEligibleDocuments",
						"Invalid Destination VolumeId specified.", false,
						null);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ "Invalid Destination VolumeId : " + destinationVolumeId
						+ " specified.";
				throw new JPISException(-6001, message);
			}

			// There are three ways to connect, tried in this order: JNDI settings from
			// CImageServer win even when the caller passes JtsCon or an address; otherwise a new
			// socket connection is made to JtsAddress:JtsPortId; otherwise the caller's JtsCon is
			// wrapped.
			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
							CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean,
							CImageServer.ISUrlPackagePrefix,
							CImageServer.ISPartitionName);
					// The flag is set only after the connect call returns. A failed connect
					// therefore leaves it false, and no close is tried on a server that never
					// connected.
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					// Clearing the reference means a failed connection object is not reused by any
					// later step.
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,
							JtsCode, "CreateMigrationReportForTotalEligibleDocuments",
							JtsExcep.errorMsg, false, null,
							JtsExcep);
					message = "CreateMigrationReportForTotalEligibleDocuments : "
							+ JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else if (JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,
							JtsCode, "CreateMigrationReportForTotalEligibleDocuments",
							JtsExcep.errorMsg, false, null,
							JtsExcep);
					message = "CreateMigrationReportForTotalEligibleDocuments : "
							+ JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else {
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			// From here on, every exit path closes the connection first, but only when this method
			// opened it, which JtsCloseConFlag records. A new return or throw added below must do
			// the same, or a server connection opened here is left open.
			try {

				// The server call takes each volume id before its site id, the reverse of this
				// method's parameter order. Keep the swap when adding or reordering arguments.
				JtsIsrvr.NGOISCreateMigrationReportForTotalEligibleDocuments(
						cabinetName, 
						reportType, 
						sourceVolumeId, 
						sourceSiteId, 
						destinationVolumeId, 
						destinationSiteId, 
						UserDbId,
						scheduledTime, 
						schedulerStartTime, 
						serviceId, 
						oSQLStat);

				// oSQLStat is an output holder filled by the server call. Any nonzero value is
				// treated as failure, and that value becomes the JPISException code with the
				// server's errorMsg as the message.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2,
							oSQLStat.value, "CreateMigrationReportForTotalEligibleDocuments",
							oSQLStat.errorMsg, false, null);
					message = "CreateMigrationReportForTotalEligibleDocuments : "
							+ oSQLStat.errorMsg;
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode,
						"CreateMigrationReportForTotalEligibleDocuments",
						Excep.errorMsg, false, null, Excep);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ Excep.errorMsg;
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
			}

			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			return;
		} catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,
					JtsCode, "CreateMigrationReportForTotalEligibleDocuments/Exception", e.getMessage(),
					false, null, e);
			message = "CreateMigrationReportForTotalEligibleDocuments/Exception : "
					+ e.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,
					JtsCode, "CreateMigrationReportForTotalEligibleDocuments/Error", er.getMessage(),
					false, null, er);
			message = "CreateMigrationReportForTotalEligibleDocuments/Error : "
					+ er.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}
	}
	/**
	 * This method is the same as the method above, except that it reports on volume block status
	 * and also passes sourceVolBlockId to the server. The validation rules, connection choice and
	 * close handling are identical, so a change to one method usually belongs in both.
	 */
	public static void CreateMigrationReportForVolBlockStatus(JtsConnection JtsCon,
			String JtsAddress,
			short JtsPortId,
			String cabinetName,
			String reportType,
			short sourceSiteId,
			short sourceVolumeId,
			JPDBInteger sourceVolBlockId,
			short destinationSiteId,
			short destinationVolumeId,
			String UserDbId,
			String scheduledTime,
			String schedulerStartTime,
			final int serviceId,
			JPDBInteger oSQLStat)  throws JPISException{
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;
		try {
			if ((JtsCon == null) && (JtsAddress == null)) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForVolBlockStatus",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false,
						null);
				message = "CreateMigrationReportForVolBlockStatus : "
						+ "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if (JtsPortId < 0 || JtsPortId > 65535) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForVolBlockStatus",
						"Invalid PortId specified.", false,
						null);
				message = "CreateMigrationReportForVolBlockStatus : "
						+ "Invalid PortId  : " + JtsPortId + " specified.";
				throw new JPISException(-6001, message);
			}
			

			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportData",
						"Invalid cabinetName specified", false,
						null);
				message = "CreateMigrationReportForVolBlockStatus : "
						+ "Invalid cabinetName  : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);
			}

			if(reportType == null || reportType.isEmpty()) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForVolBlockStatus",
						"Invalid ReportType  specified", false,
						null);
				message = "CreateMigrationReportForVolBlockStatus : "
						+ "Invalid ReportType  : " + reportType + " specified.";
				throw new JPISException(-6001, message);				
			}
			
			if(scheduledTime == null || scheduledTime.isEmpty()) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForVolBlockStatus",
						"Invalid Scheduled Time specified", false,
						null);
				message = "CreateMigrationReportForVolBlockStatus : "
						+ "Invalid Scheduled Time  : " + scheduledTime + " specified.";
				throw new JPISException(-6001, message);				
			}
			
			if(schedulerStartTime == null || schedulerStartTime.isEmpty()) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportData",
						"Invalid Scheduled StartTime specified", false,
						null);
				message = "CreateMigrationReportData : "
						+ "Invalid Scheduled StartTime  : " + schedulerStartTime + " specified.";
				throw new JPISException(-6001, message);				
			}			
			// The cabinet name is recorded only after the string checks pass, and before the id
			// checks.
			JPISCabinetName.setCabinetName(cabinetName);
				

			// A null user database id becomes an empty string before the server call.
			if (UserDbId == null)
				UserDbId = "";

			if (sourceSiteId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForVolBlockStatus",
						"Invalid Source SiteId specified.", false,
						null);
				message = "CreateMigrationReportForVolBlockStatus : "
						+ "Invalid Source SiteId : " + sourceSiteId
						+ " specified.";
				throw new JPISException(-6001, message);
			}

			if (sourceVolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForVolBlockStatus",
						"Invalid Source VolumeId specified.", false,
						null);
				message = "CreateMigrationReportForVolBlockStatus : "
						+ "Invalid Source VolumeId  : " + sourceVolumeId
						+ "specified .";
				throw new JPISException(-6001, message);
			}
			

			if (destinationSiteId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForVolBlockStatus",
						"Invalid Destination SiteId specified.", false,
						null);
				message = "CreateMigrationReportForVolBlockStatus : "
						+ "Invalid Destination SiteId : " + destinationSiteId
						+ " specified.";
				throw new JPISException(-6001, message);
			}
			if (destinationVolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForVolBlockStatus",
						"Invalid Destination VolumeId specified.", false,
						null);
				message = "CreateMigrationReportForVolBlockStatus : "
						+ "Invalid Destination VolumeId : " + destinationVolumeId
						+ " specified.";
				throw new JPISException(-6001, message);
			}

			// JNDI takes precedence over both JtsCon and JtsAddress, as in the method above.
			if (CImageServer.IsJNDI) {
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
					CPISGeneral.ErrorLog_MT(5,
							JtsCode, "CreateMigrationReportForVolBlockStatus",
							JtsExcep.errorMsg, false, null,
							JtsExcep);
					message = "CreateMigrationReportForVolBlockStatus : "
							+ JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else if (JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,
							JtsCode, "CreateMigrationReportForVolBlockStatus",
							JtsExcep.errorMsg, false, null,
							JtsExcep);
					message = "CreateMigrationReportForVolBlockStatus : "
							+ JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else {
				// This connection is owned by the caller, so JtsCloseConFlag stays false and none
				// of the close calls below will shut it down.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			try {
				// As in the method above, each volume id is passed before its site id.
				// sourceVolBlockId is handed over as the JPDBInteger object itself and is not
				// checked here.
				JtsIsrvr.NGOISCreateMigrationReportForVolBlockStatus(
						cabinetName, 
						reportType, 
						sourceVolumeId, 
						sourceSiteId, 
						sourceVolBlockId, 
						destinationVolumeId, 
						destinationSiteId, 
						UserDbId,
						scheduledTime, 
						schedulerStartTime, 
						serviceId, 
						oSQLStat);

				// A nonzero oSQLStat.value reports a server-side failure. Its value is rethrown as
				// the exception code after this method's own connection is closed.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2,
							oSQLStat.value, "CreateMigrationReportForVolBlockStatus",
							oSQLStat.errorMsg, false, null);
					message = "CreateMigrationReportForVolBlockStatus : "
							+ oSQLStat.errorMsg;
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode,
						"CreateMigrationReportForVolBlockStatus",
						Excep.errorMsg, false, null, Excep);
				message = "CreateMigrationReportForVolBlockStatus : "
						+ Excep.errorMsg;
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
			}

			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			return;
		} catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,
					JtsCode, "CreateMigrationReportForVolBlockStatus/Exception", e.getMessage(),
					false, null, e);
			message = "CreateMigrationReportForVolBlockStatus/Exception : "
					+ e.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,
					JtsCode, "CreateMigrationReportForVolBlockStatus/Error", er.getMessage(),
					false, null, er);
			message = "CreateMigrationReportForVolBlockStatus/Error : "
					+ er.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}
	}
}
