package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;

import java.util.Vector;

/** Internal class used by CImageServer class for Registering/UnRegistering/Checking statuses of various Sites, Volumes and Managed Objects.
 * It also perfroms various configuration tasks for the above functionalities */

public class CPISRegisterTxn implements JPISErrors , JPISConstants { 

    /**
	 * Change the properties of a site.
	 * This method connects to an image server having a valid <code>JtsConnection</code> Object or having a connection parameters to
	 * connect to one and calls the method <code>NGOISChangeSiteProperty()</code>.
	 * <p> Change specified site to specified new values for siteAddress, portid, sitename and siteid.
	 * @param JtsCon A valid Open connection to TransactionServer, via a JtsConnection Object. May be NULL, in which case method connects to the
	 * TransactionServer to get a connection.
	 * @param JtsAddress    IP Address of the "Transaction Server" for the image server database. May be NULL if valid JtsConnection Object specified.
	 * @param JTSPortId     Port on which the "Transaction Server" is listening. May be 0 if valid JtsConnection Object specified.
	 * @param cabinetName   Name of the ImageServer from which the user wants to change the properties of an Site.
	 * @param SiteAddress   New IP Address of the Site,  which is to be changed.
	 * @param PortId        Listening port of the <code>library server </code>.
	 * @param SiteName      New name of the Site which has to be changed.
	 * @param SiteId        Site Id of the site which has to be changed.
	 * @param oSiteInfo     A vector of SiteInfo Objects.
	 * @param strUserName   Name of the user.
	 * @param strUserPassword  Password of the user.  
	 * @param strNameSpace     Namespace name.
     * @exception JPISException Thrown for any exception.
	 * @see ISPack.CPISRegisterTxn#ChangeSiteProperty_MT(JtsConnection,String,short,String,String,short,String,short,Vector,String)
	 * @see ISPack.CPISRegisterTxn#ChangeSiteProperty_MT(JtsConnection,String,short,String,String,short,String,short,Vector,String,String,String)
	 */	
	public static void ChangeSiteProperty_MT (
							JtsConnection JtsCon, 
							String JtsAddress, 
							short JTSPortId,
							String cabinetName, 
							String SiteAddress, 
							short PortId, 
							String SiteName, 
							short SiteId, 
							Vector oSiteInfo,
							String strUserName,
							String strUserPassword,
							String strNameSpace
							) throws JPISException {

		
		JPDBString iSiteAddress = new JPDBString(SiteAddress);
		JPDBShort iportId = new JPDBShort(PortId);
		CSMSRqstr hRemoteSMS = null;
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		// The encoding is read once from CImageServer at entry, so a change to that static during
		// the call does not affect this call.
		String ISEncoding = CImageServer.ISEncoding;	// Get the default Encoding as specified by the User
	

		try
		{
			//	Validate the input parameters.
			if ((JtsCon == null) && (JtsAddress == null))
			{
				//	Invalid Input Parameters.
				CPISGeneral.ErrorLog_MT (3, -6001, "ChangeSiteProperty_MT",
								"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message = "ChangeSiteProperty_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				// Every JPISException thrown inside this try is also caught by the catch
				// (Exception) at the end of the method. The caller therefore receives it rewrapped
				// with code -1000, and the message gains the "ChangeSiteProperty_MT/Exception"
				// prefix.
				throw new JPISException (-6001, message);
			}
			// Check portId's validity.
			if ((JTSPortId < 0) || (JTSPortId> 65535)) {
				// Invalid Port Id specified for Transaction Server. Log Error and Return
				CPISGeneral.ErrorLog_MT (3, -6001, "ChangeSiteProperty_MT",
								"Invalid PortId specified for Transaction Server.", false, null);
				message = "ChangeSiteProperty_MT: Invalid Invalid PortId : " + JTSPortId + " specified for Transaction Server.";
				throw new JPISException (-6001, message);
			}
			//	Validate all the necessary input parameters.
			if ( cabinetName == null )
			{
				//	Invalid cabinet specified.
				CPISGeneral.ErrorLog_MT (3, -6001, "ChangeSiteProperty_MT",
								"Invalid cabinet name specified.", false, null);

				message = "ChangeSiteProperty_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException (-6001, message);
			}
			if ( SiteId < 0 )
			{
				//	Invalid SiteId Specified.
				CPISGeneral.ErrorLog_MT (3, -6001, "ChangeSiteProperty_MT",
								"Invalid SiteId specified.", false, null);
				message = "ChangeSiteProperty_MT : Invalid SiteId : " + SiteId + " specified.";
				throw new JPISException (-6001, message);
			}
			if ( oSiteInfo == null )
			{
				//	Invalid Output Parameter for SiteInfo.
				CPISGeneral.ErrorLog_MT (3, -6001, "ChangeSiteProperty_MT",
								"Invalid Output Parameter For SiteInfo:NULL specified", false, null);
				message = "ChangeSiteProperty_MT : Invalid Output Parameter For SiteInfo:NULL specified";
				throw new JPISException (-6001, message);
			}
			JPDBInteger oSQLStat = new JPDBInteger();
			JPDBShort oSMSType = new JPDBShort();
			JPDBString oSMSTYpeXML  = new JPDBString();

			// In JNDI mode both JtsCon and JtsAddress/JTSPortId are ignored. The connection is
			// always opened from the CImageServer JNDI settings, and this method owns it.
			if (CImageServer.IsJNDI)	// If it is JNDI Communication Link
			{
				// Connect to the JTS.
				try {
					JtsIsrvr = new JtsImgSrvr( ISEncoding );
					JtsIsrvr.NGOConnectToServer( CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
												CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName );
					// Only a connection opened by this method is closed by it. A caller-supplied
					// JtsCon is never closed here.
					JtsCloseConFlag = true ; // Set Flag to indiate connection to Transaction Server is obtained by this method.This flag is used at the end of this method to close the connection to the Transaction Server.

				} catch ( JtsException JtsExcep ) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT (5, JtsCode, "ChangeSiteProperty_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "ChangeSiteProperty_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					//	Disconnect from 'remote' sms.
					if ( hRemoteSMS != null )
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT ( hRemoteSMS, false, null );
					throw new JPISException (JtsCode, message);
				}
			}
			else	// Direct connection to the Transaction Server
			{
				if (JtsCon == null)	{
					//	JTS Connection Object is NULL. Unable to call the JTS method.
					// Connect to the JTS.
					try {
						JtsIsrvr = new JtsImgSrvr( ISEncoding );
						JtsIsrvr.NGOConnectToServer(JtsAddress, JTSPortId, 0);
						JtsCloseConFlag = true ; // Set Flag to indiate connection to Transaction Server is obtained by this method.This flag is used at the end of this method to close the connection to the Transaction Server.

					}catch ( JtsException JtsExcep ){
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT (5, JtsCode, "ChangeSiteProperty_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
						message = "ChangeSiteProperty_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
						//	Disconnect from 'remote' sms.
						if ( hRemoteSMS != null )
						  CPISIOInterface.ISDisconnectFromRemoteSMS_MT ( hRemoteSMS, false, null );
						throw new JPISException(JtsCode, message);
					}
				}
				else
				{
					// The caller owns this connection, so JtsCloseConFlag stays false and every
					// exit path leaves it open.
					JtsIsrvr = new JtsImgSrvr( JtsCon, ISEncoding );
				}
			}

			// Check if the site specified by SiteId is present on the Image Server or not.
			try
			{
				// iSiteAddress and iportId are passed as holders. They start with the new address
				// and port, and the call may overwrite them with the values stored for the site.
				// oSMSType decides which values are sent in the change call below.
				JtsIsrvr.NGOISCheckSite ( cabinetName,
									 SiteId, 'N', iSiteAddress, iportId, 
									 oSQLStat, oSMSType, oSMSTYpeXML );

				// A non-zero status is a server-side failure with no JtsException. It is logged at
				// level 2 and thrown with the server status as the code.
				if (oSQLStat.value != 0)
				{
					// Error return from Transaction Server for method NGOISCheckSite .
					// Log the error & return.
					CPISGeneral.ErrorLog_MT (2, oSQLStat.value, "ChangeSiteProperty_MT/NGOISCheckSite",
								oSQLStat.errorMsg, false, null);
					message = "ChangeSiteProperty_MT/NGOISCheckSite: " + oSQLStat.errorMsg;
					if ( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					//	Disconnect from 'remote' sms.
					if ( hRemoteSMS != null )
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT ( hRemoteSMS, false, null );
					throw new JPISException(oSQLStat.value, message);
				}

			}catch ( JtsException Excep )	{
				int JtsCode = Excep.getErrorCode();
				message = "ChangeSiteProperty_MT/NGOISCheckSite: " + Excep.errorMsg;
				CPISGeneral.ErrorLog_MT (5, JtsCode, "ChangeSiteProperty_MT/NGOISCheckSite", message, false, null, Excep);
				if ( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();
				//	Disconnect from 'remote' sms.
				if ( hRemoteSMS != null )
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT ( hRemoteSMS, false, null );
				throw new JPISException(JtsCode, message);
			}

			//	Connect to the 'remote' sms, if required.
			if ( oSMSType.value == 1 )
			{
				// The remote SMS is reached with the new SiteAddress and PortId from the caller,
				// not with the stored values read back into the holders.
				hRemoteSMS = new CSMSRqstr ();
				//	Connect to the 'remote' sms.
				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,	SiteAddress, PortId, false, null );
			}

			// Site address and port as stored before the change.
			String OldSiteAddress = iSiteAddress.value;
			// These hold the address and port as stored before the change, captured before the
			// holders may be overwritten below.
			short OldPortId = iportId.value;
			if ( oSMSType.value == 1 )
			{
		
				// For oSMSType 1 only, a new address replaces the stored one, unless it is null,
				// empty, or begins with a NUL character. In those cases the address from
				// NGOISCheckSite is kept.
				if ( ( SiteAddress != null ) && ( SiteAddress.length() > 0 ) && ( SiteAddress.charAt(0) != '\0' ) )
					iSiteAddress.value = SiteAddress;
				// A new port is applied only when it is positive. PortId 0 or a negative value
				// keeps the stored port. Because PortId is a short, the upper bound always holds.
				if ( ( PortId > 0 ) && ( PortId <= 65535 ) )
					iportId.value = PortId;
			}
			try
			{	
				// oSiteInfo is filled by this call. The caller must pass a non-null Vector, which
				// was checked above. The user name, password and namespace are passed through
				// unchanged.
				JtsIsrvr.NGOISChangeSiteProperty ( cabinetName, iSiteAddress.value,
									iportId.value, SiteName, SiteId, oSQLStat, oSiteInfo,
									oSMSType.value,strUserName,strUserPassword,strNameSpace) ;

				// Each failure path closes the owned connection and the remote SMS before
				// throwing, so both are released whichever step fails.
				if (oSQLStat.value != 0)
				{
					// Error return from Transaction Server for method NGOISChangeSiteProperty .
					// Log the error & return.
					CPISGeneral.ErrorLog_MT (2, oSQLStat.value, "ChangeSiteProperty_MT/NGOISChangeSiteProperty",
							oSQLStat.errorMsg, false, null);


					message = "ChangeSiteProperty_MT/NGOISChangeSiteProperty: " + oSQLStat.errorMsg;
					if ( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					//	Disconnect from 'remote' sms.
					if ( hRemoteSMS != null )
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT ( hRemoteSMS, false, null );
					throw new JPISException(oSQLStat.value, message);
				}
			}catch ( JtsException Excep ){
				int JtsCode = Excep.getErrorCode();
				message = "ChangeSiteProperty_MT/NGOISChangeSiteProperty: " + Excep.errorMsg;
				CPISGeneral.ErrorLog_MT (5, JtsCode, "ChangeSiteProperty_MT/NGOISChangeSiteProperty",
							message, false, null, Excep);
				if ( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();
				//	Disconnect from 'remote' sms.
				if ( hRemoteSMS != null )
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT ( hRemoteSMS, false, null );
				throw new JPISException(JtsCode, message);
			}

			//	Disconnect from the 'remote' SMS.
			if ( hRemoteSMS != null )
			{
				// A failure to disconnect from the remote SMS still closes the owned connection
				// before the exception is rethrown.
				try {
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT ( hRemoteSMS, false, null );
				} catch (JPISException ISExcep) {
					if ( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					throw (ISExcep);
				}
			}
			
			// This is the normal exit. The remote SMS is disconnected before the Transaction
			// Server connection is closed.
			if ( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection(); 

			return;

		} catch (Exception e) {
			// All unexpected exceptions, including any JPISException from the steps above, become
			// code -1000. The owned connection is closed again here if JtsCloseConFlag is set.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT (-1000, JtsCode,
						 "ChangeSiteProperty_MT/Exception", e.getMessage(), false, null, e);
			message = "ChangeSiteProperty_MT/Exception : " + e.getMessage();
			if ( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			// Errors are caught as well and converted to a JPISException with code -1000, so
			// callers see only JPISException from this method.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT (-1000, JtsCode,
					 "ChangeSiteProperty_MT/Error", er.getMessage(), false, null, er);
			 message = "ChangeSiteProperty_MT/Error : " + er.getMessage();
			 if ( JtsCloseConFlag )
				  JtsIsrvr.NGOCloseConnection();
			 throw new JPISException(JtsCode, message);
		}
	}

	/**
	 * Change the properties of a site.
	 * This method connects to an image server having a valid <code>JtsConnection</code> Object or having a connection parameters to
	 * connect to one and calls the method <code>NGOISChangeSiteProperty()</code>.
	 * <p> Change specified site to specified new values for siteAddress, portid, sitename and siteid.
	 * @param JtsCon A valid Open connection to TransactionServer, via a JtsConnection Object. May be NULL, in which case method connects to the
	 * TransactionServer to get a connection.
	 * @param JtsAddress    IP Address of the "Transaction Server" for the image server database. May be NULL if valid JtsConnection Object specified.
	 * @param JTSPortId     Port on which the "Transaction Server" is listening. May be 0 if valid JtsConnection Object specified.
	 * @param cabinetName   Name of the ImageServer from which the user wants to change the properties of an Site.
	 * @param SiteAddress   New IP Address of the Site,  which is to be changed.
	 * @param PortId        Listening port of the <code>library server </code>.
	 * @param SiteName      New name of the Site which has to be changed.
	 * @param SiteId        Site Id of the site which has to be changed.
	 * @param oSiteInfo     A vector of SiteInfo Objects.
	 * @param SMSTypeXML    XMLized string of the remote SMS Object.
	 * @exception JPISException Thrown for any exception.
	 * @see ISPack.CPISRegisterTxn#ChangeSiteProperty_MT(JtsConnection,String,short,String,String,short,String,short,Vector,String,String,String)
	 */
	public static void ChangeSiteProperty_MT (
			JtsConnection JtsCon,
			String JtsAddress,
			short JTSPortId,
			String cabinetName,
			String SiteAddress,
			short PortId,
			String SiteName,
			short SiteId,
			Vector oSiteInfo,
			String SMSTypeXML
	) throws JPISException {

		JPDBString iSiteAddress = new JPDBString(SiteAddress);
		JPDBShort iportId = new JPDBShort(PortId);
		CSMSRqstr hRemoteSMS = null;
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;	// Get the default Encoding as specified by the User


		try
		{
			//	Validate the input parameters.
			if ((JtsCon == null) && (JtsAddress == null))
			{
				//	Invalid Input Parameters.
				CPISGeneral.ErrorLog_MT (3, -6001, "ChangeSiteProperty_MT",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				// The same validation rules apply as in the overload that takes user credentials.
				// Either a connection or a Transaction Server address must be given.
				message = "ChangeSiteProperty_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException (-6001, message);
			}
			// Check portId's validity.
			if ((JTSPortId < 0) || (JTSPortId> 65535)) {
				// Invalid Port Id specified for Transaction Server. Log Error and Return
				CPISGeneral.ErrorLog_MT (3, -6001, "ChangeSiteProperty_MT",
						"Invalid PortId specified for Transaction Server.", false, null);
				message = "ChangeSiteProperty_MT: Invalid Invalid PortId : " + JTSPortId + " specified for Transaction Server.";
				throw new JPISException (-6001, message);
			}
			//	Validate all the necessary input parameters.
			if ( cabinetName == null )
			{
				//	Invalid cabinet specified.
				CPISGeneral.ErrorLog_MT (3, -6001, "ChangeSiteProperty_MT",
						"Invalid cabinet name specified.", false, null);

				message = "ChangeSiteProperty_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException (-6001, message);
			}
			if ( SiteId < 0 )
			{
				//	Invalid SiteId Specified.
				CPISGeneral.ErrorLog_MT (3, -6001, "ChangeSiteProperty_MT",
						"Invalid SiteId specified.", false, null);
				message = "ChangeSiteProperty_MT : Invalid SiteId : " + SiteId + " specified.";
				throw new JPISException (-6001, message);
			}
			if ( oSiteInfo == null )
			{
				//	Invalid Output Parameter for SiteInfo.
				CPISGeneral.ErrorLog_MT (3, -6001, "ChangeSiteProperty_MT",
						"Invalid Output Parameter For SiteInfo:NULL specified", false, null);
				message = "ChangeSiteProperty_MT : Invalid Output Parameter For SiteInfo:NULL specified";
				throw new JPISException (-6001, message);
			}
			JPDBInteger oSQLStat = new JPDBInteger();
			JPDBShort oSMSType = new JPDBShort();
			JPDBString oSMSTypeXML  = new JPDBString();

			// In JNDI mode the connection is always opened from the CImageServer settings, and the
			// caller's JtsCon is ignored.
			if (CImageServer.IsJNDI)	// If it is JNDI Communication Link
			{
				// Connect to the JTS.
				try {
					JtsIsrvr = new JtsImgSrvr( ISEncoding );
					JtsIsrvr.NGOConnectToServer( CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName );
					JtsCloseConFlag = true ; // Set Flag to indiate connection to Transaction Server is obtained by this method.This flag is used at the end of this method to close the connection to the Transaction Server.

				} catch ( JtsException JtsExcep ) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT (5, JtsCode, "ChangeSiteProperty_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "ChangeSiteProperty_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					throw new JPISException (JtsCode, message);
				}
			}
			else	// Direct connection to the Transaction Server
			{
				if (JtsCon == null)	{
					//	JTS Connection Object is NULL. Unable to call the JTS method.
					// Connect to the JTS.
					try {
						JtsIsrvr = new JtsImgSrvr( ISEncoding );
						JtsIsrvr.NGOConnectToServer(JtsAddress, JTSPortId, 0);
						JtsCloseConFlag = true ; // Set Flag to indiate connection to Transaction Server is obtained by this method.This flag is used at the end of this method to close the connection to the Transaction Server.

					}catch ( JtsException JtsExcep ){
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT (5, JtsCode, "ChangeSiteProperty_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
						message = "ChangeSiteProperty_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
						throw new JPISException(JtsCode, message);
					}
				}
				else
				{
					// The caller owns this connection, so it is not closed on any path.
					JtsIsrvr = new JtsImgSrvr( JtsCon, ISEncoding );
				}
			}

			// Check if the site specified by SiteId is present on the Image Server or not.
			try
			{
				// iSiteAddress and iportId may be replaced by the values stored for the site. The
				// XML returned into oSMSTypeXML is not used for the change call.
				JtsIsrvr.NGOISCheckSite ( cabinetName,
						SiteId, 'N', iSiteAddress, iportId,
						oSQLStat, oSMSType, oSMSTypeXML );

				if (oSQLStat.value != 0)
				{
					// Error return from Transaction Server for method NGOISCheckSite .
					// Log the error & return.
					CPISGeneral.ErrorLog_MT (2, oSQLStat.value, "ChangeSiteProperty_MT/NGOISCheckSite",
							oSQLStat.errorMsg, false, null);
					message = "ChangeSiteProperty_MT/NGOISCheckSite: " + oSQLStat.errorMsg;
					if ( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}

			}catch ( JtsException Excep )	{
				int JtsCode = Excep.getErrorCode();
				message = "ChangeSiteProperty_MT/NGOISCheckSite: " + Excep.errorMsg;
				CPISGeneral.ErrorLog_MT (5, JtsCode, "ChangeSiteProperty_MT/NGOISCheckSite", message, false, null, Excep);
				if ( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
			}

			//	Connect to the 'remote' sms, if required.
			if ( oSMSType.value == 1 )
			{
				// The remote SMS connection uses the new SiteAddress and PortId supplied by the
				// caller.
				hRemoteSMS = new CSMSRqstr ();
				//	Connect to the 'remote' sms.
				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,	SiteAddress, PortId, false, null );
			}

			if ( oSMSType.value == 1 )
			{
				// The new address and port replace the stored ones only for oSMSType 1 and only
				// when they are usable. A null, empty or NUL-led address, or a non-positive port,
				// keeps the stored value.
				if ( ( SiteAddress != null ) && ( SiteAddress.length() > 0 ) && ( SiteAddress.charAt(0) != '\0' ) )
					iSiteAddress.value = SiteAddress;
				if ( ( PortId > 0 ) && ( PortId <= 65535 ) )
					iportId.value = PortId;
			}
			try
			{
				// Unlike the other overload, this passes the caller's SMSTypeXML in place of user
				// credentials.
				JtsIsrvr.NGOISChangeSiteProperty ( cabinetName, iSiteAddress.value,
						iportId.value, SiteName, SiteId, oSQLStat, oSiteInfo,
						oSMSType.value,SMSTypeXML) ;

				if (oSQLStat.value != 0)
				{
					// Error return from Transaction Server for method NGOISChangeSiteProperty .
					// Log the error & return.
					CPISGeneral.ErrorLog_MT (2, oSQLStat.value, "ChangeSiteProperty_MT/NGOISChangeSiteProperty",
							oSQLStat.errorMsg, false, null);


					message = "ChangeSiteProperty_MT/NGOISChangeSiteProperty: " + oSQLStat.errorMsg;
					if ( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					//	Disconnect from 'remote' sms.
					if ( hRemoteSMS != null )
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT ( hRemoteSMS, false, null );
					throw new JPISException(oSQLStat.value, message);
				}
			}catch ( JtsException Excep ){
				int JtsCode = Excep.getErrorCode();
				message = "ChangeSiteProperty_MT/NGOISChangeSiteProperty: " + Excep.errorMsg;
				CPISGeneral.ErrorLog_MT (5, JtsCode, "ChangeSiteProperty_MT/NGOISChangeSiteProperty",
						message, false, null, Excep);
				if ( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();
				//	Disconnect from 'remote' sms.
				if ( hRemoteSMS != null )
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT ( hRemoteSMS, false, null );
				throw new JPISException(JtsCode, message);
			}

			//	Disconnect from the 'remote' SMS.
			if ( hRemoteSMS != null )
			{
				// Closing the owned connection before rethrowing keeps a disconnect failure from
				// leaving it open.
				try {
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT ( hRemoteSMS, false, null );
				} catch (JPISException ISExcep) {
					if ( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					throw (ISExcep);
				}
			}

			if ( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();

			return;

		} catch (Exception e) {
			// Any JPISException raised above ends up here and is rethrown with code -1000.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT (-1000, JtsCode,
					"ChangeSiteProperty_MT/Exception", e.getMessage(), false, null, e);
			message = "ChangeSiteProperty_MT/Exception : " + e.getMessage();
			if ( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT (-1000, JtsCode,
					"ChangeSiteProperty_MT/Error", er.getMessage(), false, null, er);
			message = "ChangeSiteProperty_MT/Error : " + er.getMessage();
			if ( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}
	}

}
