/*
 * Registers sites in a cabinet, changes their stored address, port and name, sets a site's web
 * process, and connects or disconnects a client's SMS session. Transaction Server calls go through
 * a JtsImgSrvr, and SMS calls go through CPISIOInterface. The protected methods use the shared
 * CImageServer.JtsIsrvr handle and report failures by logging through CPISGeneral.ErrorLog and
 * throwing CImageServer.oExcep. The public _MT methods either open their own Transaction Server
 * connection (by JNDI, or by address and port) or wrap the caller's JtsConnection, and they throw
 * new JPISException objects. A registration records the site with NGOISRegisterSite first; when a
 * remote SMS is involved it then registers the site there, and undoes the record with
 * NGOISUnRegisterSite if that step fails. A property change reads the stored address and port with
 * NGOISCheckSite, merges in the caller's non-blank values, and then calls NGOISChangeSiteProperty.
 */
package ISPack;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverSite;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import NSMS.CSMSRqstr;
import java.util.Vector;
import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;

/**
 * The class declares no fields and every method is static, so the state these methods touch lives
 * in CImageServer (the shared handle, the SMS handle, volume sites, client site and configuration
 * flags) and in the holders that callers pass in.
 */
public class CPISRegisterTxn implements JPISErrors, JPISConstants {


/***************************************************************************************
**
**  Function:       RegisterSite()
**                      Registers a new site in the cabinet
**  Input:          cabinetName      - Name of the cabinet.
**                  SiteAddress      - Address of the site
**                  PortId           - Port Id used by RSMS
**                  SiteName         - Name assigned to new site
**  Output:         SiteId           - Site Id assigned
**  Returns:        none
**
***************************************************************************************/

protected static void RegisterSite (String cabinetName, String SiteAddress,
            short PortId, String SiteName, JPDBShort SiteId) throws JPISException
{
    // RegisterSite works on the shared CImageServer.JtsIsrvr connection. It validates the inputs,
    // connects to the remote SMS, records the site, then registers it with the remote SMS.
    // oSQLStat carries the status of each server call: zero means success, and any other value is
    // logged with its errorMsg before the call fails.
    JPDBInteger  oSQLStat;		    /* JPDBInteger to hold the return code from SPs */
    // Remote SMS session. It is opened before the database call, and each failure branch after
    // that point, as well as the normal end, disconnects it.
    CSMSRqstr    hRemoteSMS = null ;
    // Carries the new site's id, address, port and name to ISRegisterSite once the server has
    // assigned the id.
    JPISRecoverSite oSiteInfo;

    // The cabinet name is checked first because it is handed to setCabinetName next and to every
    // server call after that.
    if(cabinetName == null)
    {
        CPISGeneral.ErrorLog(3,-6001,
                             "RegisterSite","Invalid cabinetName specified" );
        // Throws the shared CImageServer.oExcep object; the reason for the failure is the ErrorLog
        // entry written just above with code -6001.
        throw CImageServer.oExcep;
    }

    // Set before the remaining checks run, so a later rejection still leaves this cabinet name
    // recorded.
    JPISCabinetName.setCabinetName(cabinetName);

    // Accepts an address of at most 49 characters; a 50-character address fails here. A null
    // address fails too.
    if((SiteAddress == null) || (SiteAddress.length()>49) )
    {
        CPISGeneral.ErrorLog(3,-6001,
                             "RegisterSite","Invalid SiteAddress specified" );
        throw CImageServer.oExcep;
    }

    // A negative port such as -1 is refused.
    if(!(PortId>=0 && PortId <=65535))
    {
        CPISGeneral.ErrorLog(3,-6001,
                             "RegisterSite","Invalid PortId specified" );
        throw CImageServer.oExcep;
    }

    // Site names may be up to 34 characters long; a 35-character name is refused, and so is a null
    // name.
    if((SiteName == null) || (SiteName.length()>34) )
    {
        CPISGeneral.ErrorLog(3,-6001,
                             "RegisterSite","Invalid SiteName specified" );
        throw CImageServer.oExcep;
    }

    // SiteId is an output holder that NGOISRegisterSite writes the assigned id into, so it has to
    // exist before the call.
    if( SiteId == null )
    {
        CPISGeneral.ErrorLog(3,-6001,
                             "RegisterSite",
                "Invalid Output Parameter For SiteId:NULL specified" );
        throw CImageServer.oExcep;
    }

    /* check for Transaction Server connection */
    if(CImageServer.JtsIsrvr.getConnectionStatus() == false)
    {
        // This method never opens the shared connection itself. If it is not already connected,
        // the call stops here with -6003.
        CPISGeneral.ErrorLog( 3, -6003,
                              "RegisterSite","No connection with Transaction Server");
        throw CImageServer.oExcep;
    }

	// New status holder for this call; its value and errorMsg are read after each server request
	// below.
	oSQLStat = new JPDBInteger();
	hRemoteSMS = new CSMSRqstr();

    // The remote SMS is contacted before anything is written, so an unreachable SMS stops the call
    // with nothing to undo. This call sits outside the try, so its exception goes straight to the
    // caller.
    CPISIOInterface.ISConnectToRemoteSMS(hRemoteSMS,SiteAddress,PortId);
    try
    {
        // Records the site and fills SiteId. A failure can come back in two ways, a non-zero
        // oSQLStat.value or a thrown JtsException, and both are handled below after disconnecting
        // the remote SMS.
        CImageServer.JtsIsrvr.NGOISRegisterSite( cabinetName, SiteAddress,
                                               PortId, SiteName, SiteId, oSQLStat);
        if( oSQLStat.value != 0 )
        {
            CPISGeneral.ErrorLog(2, oSQLStat.value, "RegisterSite",
                                 oSQLStat.errorMsg );
            // Disconnects before throwing, so the remote SMS session is not left open when the
            // site was never recorded.
            CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
            throw CImageServer.oExcep;
        }
    }
    catch(JtsException JtsExcep)
    {
        // The JtsException's own error code is what gets logged, so the log shows the server-side
        // code rather than -6001.
        int JtsCode = JtsExcep.getErrorCode();
        CPISGeneral.ErrorLog(5,JtsCode,"RegisterSite",
                                 JtsExcep.errorMsg);
        CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
        throw CImageServer.oExcep;
    }

    /*--------------- Site registration with other sites will start here -----*/

    oSiteInfo = new JPISRecoverSite();

    // SiteId.value is valid only at this point, because NGOISRegisterSite returned status zero
    // above.
    oSiteInfo.m_sSiteId = SiteId.value;
    oSiteInfo.m_strSiteAddress = new String(SiteAddress);
    oSiteInfo.m_sPortId = PortId;
    oSiteInfo.m_strSiteName = new String(SiteName);

    try
    {
        // Second half of the registration: the remote SMS receives the id, address, port and name
        // that the cabinet now holds.
        CPISIOInterface.ISRegisterSite(oSiteInfo,hRemoteSMS);
    }
    catch(JPISException ISExcep)
    {
        /*----------------ISRegisterSite failed, unregister the site to
                          roll back the site registration ---- */
        try
        {
            // Rollback step: removes the site row added by NGOISRegisterSite, so the cabinet does
            // not keep a site that the remote SMS refused.
            CImageServer.JtsIsrvr.NGOISUnRegisterSite( cabinetName,
                                                  SiteId.value, oSQLStat);
            // If the rollback itself reports a non-zero status, that failure is what the caller
            // gets; ISExcep from the remote step is not rethrown on this path.
            if( oSQLStat.value != 0 )
            {
                CPISGeneral.ErrorLog(2, oSQLStat.value, "RegisterSite",
                                     oSQLStat.errorMsg );
                CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
                throw CImageServer.oExcep;
            }
        }
        catch(JtsException JtsExcep)
        {
            // A transport failure during rollback is logged with its own code, and the SMS session
            // is closed before the shared exception is thrown.
            int JtsCode = JtsExcep.getErrorCode();
            CPISGeneral.ErrorLog(5,JtsCode,"RegisterSite",
                                 JtsExcep.errorMsg);
            CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
            throw CImageServer.oExcep;
        }
        // The rollback succeeded. The session is closed and the remote SMS's own exception is
        // rethrown unchanged, so the caller learns why the remote step failed.
        CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
        throw ISExcep;
    }

    // Normal exit: the site exists both in the cabinet and on the remote SMS, and the session
    // opened at the start is closed.
    CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);

}/*--------------------------------  RegisterSite(.)  ----------------------------------*/

/***************************************************************************************
**
**  Function:       ChangeSiteProperty()
**                      Changes the following properties of a
**                      site in the cabinet
**  Input:          SiteId           - Site Id which needs to be changed
**                  SiteAddress      - New Address of the site
**                  PortId           - New Port Id used by RSMS
**                  SiteName         - New name assigned for the site
**  Output:         SiteInfo         - Filled by NGOISChangeSiteProperty
**  Returns:        none
**
***************************************************************************************/
protected static void ChangeSiteProperty( String cabinetName, String SiteAddress,
        short PortId, String SiteName, short SiteId, Vector oSiteInfo) throws JPISException
{
   // ChangeSiteProperty updates a site through the shared CImageServer.JtsIsrvr connection. It
   // reads the site's stored address and port with NGOISCheckSite and keeps either one where the
   // caller left it blank. It then connects to the remote SMS at the resulting address and port,
   // and sends NGOISChangeSiteProperty, which puts its results into oSiteInfo.
   JPDBString oSiteAddress;
   JPDBShort  oPortId;
   // OldSiteAddress and OldPortId receive the values read back by NGOISCheckSite before the
   // caller's values are merged over them.
   String OldSiteAddress;
   short OldPortId;
   JPDBInteger oSQLStat;
   CSMSRqstr    hRemoteSMS = null ;

   // Built before any validation and seeded with the caller's values; the holders are passed to
   // NGOISCheckSite before their contents are read.
   oSiteAddress = new JPDBString(SiteAddress);
   oPortId = new JPDBShort(PortId);

   if(cabinetName == null)
   {
       CPISGeneral.ErrorLog(3,-6001,
                            "ChangeSiteProperty","Invalid cabinetName specified" );
       throw CImageServer.oExcep;
   }

   // The cabinet name is stored only after the null check, and before the SiteId and connection
   // checks.
   JPISCabinetName.setCabinetName(cabinetName);

   // Site id 0 is accepted; only negative ids, such as -1, are refused here.
   if(SiteId<0 )
   {
       CPISGeneral.ErrorLog(3,-6001,
                            "ChangeSiteProperty","Invalid PortId specified" );
       throw CImageServer.oExcep;
   }

   // oSiteInfo receives the results of NGOISChangeSiteProperty, so a null vector is refused before
   // any server call is made.
   if(oSiteInfo == null)
   {
       CPISGeneral.ErrorLog(3,-6001,
                            "ChangeSiteProperty",
                "Invalid Output Parameter For SiteInfo:NULL specified");
       throw CImageServer.oExcep;
   }

   // As in RegisterSite, the shared handle must already be connected; it fails with -6003
   // otherwise.
   if(CImageServer.JtsIsrvr.getConnectionStatus() == false)
   {
	   CPISGeneral.ErrorLog( 3, -6003,
                              "ChangeSiteProperty","No connection with Transaction Server");
       throw CImageServer.oExcep;
   }

   oSQLStat = new JPDBInteger();
   // The SMS requester is created here, but it is not connected until the stored address and port
   // are known.
   hRemoteSMS = new CSMSRqstr();

   try
   {
       // Looks the site up by SiteId and leaves its stored address and port in the two holders. A
       // failure here happens before any SMS connection exists, so these two failure paths need no
       // disconnect.
       CImageServer.JtsIsrvr.NGOISCheckSite( cabinetName, SiteId, oSiteAddress,
                                   oPortId, oSQLStat);
       if( oSQLStat.value != 0 )
       {
           CPISGeneral.ErrorLog(2,oSQLStat.value, "ChangeSiteProperty",
                                     oSQLStat.errorMsg );
           throw CImageServer.oExcep;
       }
   }
   catch(JtsException JtsExcep)
   {
       int JtsCode = JtsExcep.getErrorCode();
       CPISGeneral.ErrorLog(5,JtsCode,"ChangeSiteProperty",
                                JtsExcep.errorMsg);
       throw CImageServer.oExcep;
   }

   // Taken after NGOISCheckSite and before the merge below overwrites the holders.
   OldSiteAddress = oSiteAddress.value;
   OldPortId = oPortId.value;

   // The stored address is kept unless the caller gave a non-empty string whose first character is
   // not NUL. For example, "" or "\0x" keeps the stored address, while "siteB" replaces it.
   if(SiteAddress != null && SiteAddress.length() > 0 && SiteAddress.charAt(0) != '\0' )
       oSiteAddress.value = SiteAddress;

   // A port of 0 or below keeps the stored port. Passing 0, for example, leaves the value read
   // back by NGOISCheckSite, while 4500 replaces it.
   if(PortId>0 && PortId <=65535)
       oPortId.value = PortId;

   // The remote SMS is reached with the merged address and port.
   CPISIOInterface.ISConnectToRemoteSMS(hRemoteSMS,oSiteAddress.value,oPortId.value);

   try
   {
       // Sends the merged address and port together with SiteName. SiteName is passed as given; it
       // does not follow the blank-means-keep rule used for address and port.
       CImageServer.JtsIsrvr.NGOISChangeSiteProperty(cabinetName, oSiteAddress.value,
                       oPortId.value, SiteName, SiteId, oSQLStat, oSiteInfo);
       if( oSQLStat.value != 0 )
       {
           CPISGeneral.ErrorLog(2,oSQLStat.value, "ChangeSiteProperty",
                                    oSQLStat.errorMsg );
           // The remote SMS session opened just above is closed before the shared exception is
           // thrown.
           CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
           throw CImageServer.oExcep;
       }
   }
   catch(JtsException JtsExcep)
   {
       // A JtsException from the change call is logged with its own code; the session is closed
       // before the shared exception is thrown.
       int JtsCode = JtsExcep.getErrorCode();
       CPISGeneral.ErrorLog(5,JtsCode,"ChangeSiteProperty",
                            JtsExcep.errorMsg);
       CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
       throw CImageServer.oExcep;
   }

   try
   {
       // By this point the change has been applied. A failure in this final disconnect reaches the
       // caller unchanged through the catch below.
       CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
   }
   catch(JPISException ISExcep)
   {
       throw ISExcep;
   }


} /*--------------------------------  ChangeSiteProperty(.) --------------------*/

/***************************************************************************************
**
**  Function:       RegisterConnection
**                      Registers a client and connects to the SMS of a site
**  Input:          PrefSite        - Preferred site of the client.
**  Output:         none
**  Returns:        none
**
***************************************************************************************/
protected static void RegisterConnection( String cabinetName, short PrefSite) throws JPISException
{
	// RegisterConnection checks that PrefSite exists, fetches the sites of all volumes and
	// prepares them, opens the client's SMS connection, and finally records PrefSite as the client
	// site. The SMS address comes from readIniForSMS when both values are set and the port parses;
	// otherwise it is PrefSite's stored address and port.
	JPDBInteger  oSQLStat;		/* JPDBInteger to hold the return code from SP's			*/
	JPDBString   oSiteAddress;	/* JPDBString to hold site address							*/
	JPDBShort    oPortId;		/* JPDBShort to hold Port Id								*/
    // Filled by NGOISGetSitesForAllVolumes and then handed to PrepareSitesForVolume.
    Vector vVolReplicas = new Vector();

    if(cabinetName == null)
    {
        CPISGeneral.ErrorLog(3,-6001,
                             "RegisterConnection","Invalid cabinetName specified" );
        throw CImageServer.oExcep;
    }

    // Stored as soon as the name is known to be non-null, so later failures leave it set.
    JPISCabinetName.setCabinetName(cabinetName);

/*---------------------------- Check for PrefSite -------------------------*/
	if(PrefSite<=0 )
	{
        // A PrefSite of 0 or below lands here; 1 is the smallest id accepted.
        CPISGeneral.ErrorLog(3,-6001,
        						 "RegisterConnection",
									"Invalid SiteId specified" );
		throw CImageServer.oExcep;
	}

    // The shared Transaction Server handle must already be connected before any lookup.
    if(CImageServer.JtsIsrvr.getConnectionStatus() == false )
    {
        CPISGeneral.ErrorLog(3,-6003,
                                "RegisterConnection","No connection with Transaction Server");
        throw CImageServer.oExcep;
    }

    // Empty holders that NGOISCheckSite fills for PrefSite. They become the fallback SMS address
    // and port further down.
    oSQLStat = new JPDBInteger();
	oSiteAddress = new JPDBString();
	oPortId = new JPDBShort();
    try
    {
	    // Confirms that PrefSite exists before any volume data is fetched or any SMS connection is
	    // made.
	    CImageServer.JtsIsrvr.NGOISCheckSite(cabinetName, PrefSite, oSiteAddress, oPortId, oSQLStat);
	    if(oSQLStat.value != 0)
	    {
            CPISGeneral.ErrorLog(2,oSQLStat.value, "RegisterConnection",oSQLStat.errorMsg);
		    throw CImageServer.oExcep;
	    }
    }
    catch(JtsException JtsExcep)
    {
        int JtsCode = JtsExcep.getErrorCode();
        CPISGeneral.ErrorLog(5,JtsCode,"RegisterConnection",
                                JtsExcep.errorMsg);
        throw CImageServer.oExcep;
    }

    try
    {
        // Collects the sites of every volume in the cabinet into vVolReplicas, reusing the same
        // status holder.
        CImageServer.JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName,vVolReplicas,oSQLStat);
        if(oSQLStat.value != 0)
        {
            CPISGeneral.ErrorLog(2,oSQLStat.value,"RegisterConnection",oSQLStat.errorMsg);
            throw CImageServer.oExcep;
        }
    }
    catch(JtsException JtsExcep)
    {
        int JtsCode = JtsExcep.getErrorCode();
        CPISGeneral.ErrorLog(5,JtsCode,"RegisterConnection",
                                JtsExcep.errorMsg);
        throw CImageServer.oExcep;
    }

    /* Prepare Sites For All The Volumes */

    try
    {
        // Hands the fetched list to PrepareSitesForVolume. A JPISException from this call, or from
        // the SMS connect below, ends in the catch that clears hSMS and VolumeSites.
        CPISGeneral.PrepareSitesForVolume(vVolReplicas);
        // Stays 0 unless SMSPort parses; it is used only on the branch where parsing succeeded.
        short port = 0;
        String tempstr1="";
        String tempstr2="";
        // Set when SMSPort does not parse as a short, which forces the fallback to PrefSite's
        // stored address.
        boolean BError = false;
        // SMS address and port settings read for PrefSite in this cabinet. When present, they take
        // the place of the stored site address.
        tempstr1 = CImageServer.readIniForSMS ("SMSIp",PrefSite,cabinetName);
        tempstr2 = CImageServer.readIniForSMS ("SMSPort",PrefSite,cabinetName);
        try
        {
            // Short.parseShort throws NumberFormatException for non-numeric text, for an empty
            // string, and for values outside -32768 to 32767. So "abc", "" and "40000" all set
            // BError.
            port = Short.parseShort(tempstr2);
        }
        catch (NumberFormatException e)
        {
            BError = true;
        }
        // Falls back when either setting is empty or the port did not parse. For example, with
        // SMSIp set and SMSPort "" the call uses NGOISCheckSite's address and port; with both set
        // and SMSPort "3333" it connects to SMSIp on port 3333.
        if(tempstr1.equalsIgnoreCase("") || (tempstr2.equalsIgnoreCase("")) || BError == true)
        {
            /* Ip Address Of Pref Site of That Volume */
            CPISIOInterface.ISConnectToSMS(oSiteAddress.value,oPortId.value);
        }
        else
        {
            // Logs the configured address and port before connecting, so the log shows when the
            // configured values were used instead of the stored site address.
            CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
            CPISIOInterface.ISConnectToSMS (tempstr1,(short)port);
        }
    }
    catch(JPISException excp)
    {
        // Clears the SMS handle and the volume sites so no partial connection state is kept. The
        // client site is left unchanged, because setClientSite below is not reached.
        CImageServer.hSMS = null;
        CImageServer.VolumeSites = null;
        throw excp;
    }
/*------------------------------------------------------------------------*/
	CImageServer.oClientSite.setClientSite(PrefSite);

}	/*----------------------------  RegisterConnection(.)	------------------------------*/

/***************************************************************************************
**
**  Function:       UnRegisterConnection
**                      Unregisters the client and
**                      disconnects from the SMS connected to
**  Input:          none
**  Output:         none
**  Returns:        none
**
***************************************************************************************/
protected static void UnRegisterConnection() throws JPISException
{

/*-------------- Check If SMS is connected ----------------------------------*/
    if (CImageServer.hSMS == null) {
        // UnRegisterConnection closes the client's SMS connection and resets the client site. A
        // null CImageServer.hSMS means there is nothing to close, which is reported with -6017
        // instead of calling the disconnect.
        CPISGeneral.ErrorLog(3, -6017, "UnRegisterConnection",
                "Already disconnected from SMS");
        throw CImageServer.oExcep;
    }

    /*----------------- Disconnect from SMS -----------------------------------*/
    try {
        // The catch only rethrows, so a disconnect failure reaches the caller and the client site
        // below stays as it was.
        CPISIOInterface.ISDisconnectFromSMS();
    } catch (JPISException ISExcep) {
        throw ISExcep;
    }

	// Runs only after a successful disconnect; the client site is then set to -100.
	CImageServer.oClientSite.setClientSite((short) -100);

}	/*--------------------  UnRegisterConnection(.)  -----------------------------------*/

	/*
	 * Module       : CPISRegisterTxn.java
	 * Module Type  : Class
	 * Description : Registers remote sites in the cabinet through the
	 * Transaction Server and with the remote SMS.
	 */
	
	/* Function to Register the Remote Site in the Repository and also register it with the remote SMS
	* Input Parameters :
	*	(JtsConnection)JtsCon 	  : Connection to the Transaction Server, or null to connect here.
	*	(String)JtsAddress		  : Socket Address of the Transaction Server.	
	*	(short)PortId			  : Socket Port Number Of the Transaction Server.
	*	(String)cabinetName		  : Cabinet Name which we are connected to.
	*	(String)SiteAddress		  : Site Address to which we are to connect to (Remote Site (SMS))
	*	(short)sPortId			  : Socket Port Number of Remote Site.
	*	(String)SiteName		  : Site Name (Name of the Remote Site)
	* Output Parameters :
	*	(JPDBShort)SiteId		  : Returns the Site Id of the Site Registered in the cabinet.
	* Returns			:
	*						none
	*/
	 public static void RegisterSite_MT( JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, String SiteAddress, 
                                         short sPortId, String SiteName, JPDBShort SiteId) throws JPISException 
	{

		// Per-call form of RegisterSite. It obtains its own Transaction Server connection or wraps
		// the caller's, and throws new JPISException objects whose code comes from the failing
		// step and whose message is prefixed with that step's name. The steps are: validate,
		// connect to the remote SMS at SiteAddress and sPortId, connect to the Transaction Server,
		// call NGOISRegisterSite, then call ISRegisterSite_MT, rolling back with
		// NGOISUnRegisterSite if it fails.
		CSMSRqstr hRemoteSMS = null;

		// Either created and connected by this method, or built around the caller's JtsConnection.
		JtsImgSrvr JtsIsrvr = null;

		// Becomes true only after NGOConnectToServer succeeds below. Each NGOCloseConnection call
		// is guarded by it, so only a connection this method opened is closed.
		boolean JtsCloseConFlag = false;

		String message = null;

		// Encoding handed to each JtsImgSrvr built in this method.
		String ISEncoding = CImageServer.ISEncoding;

                JPISRecoverSite oSiteInfo = null;
                                
		try
		{
			// A connection source is required: a caller connection or an address to connect to.
			// With both null the call fails with -6001, even though the JNDI path later uses
			// neither.
			if (JtsCon == null && JtsAddress == null)
			{
				// Each rejected input writes all inputs to the image server debug log, but only
				// when debug logging is enabled.
				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId>");

				CPISGeneral.ErrorLog_MT(3, -6001, 
										"RegisterSite_MT", 
										"Invalid Socket Handle or "+
										"Connection parameters to connect to Transaction Server.", 
										false, null);
				message = "RegisterSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				
				// Unlike the protected methods, each failure here builds its own JPISException
				// holding the code and message, instead of throwing a shared object.
				throw new JPISException(-6001, message);
			}

			if (cabinetName == null)
			{
				if(CImageServer.IsDebugLogEnabled)
			    CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId>");

				CPISGeneral.ErrorLog_MT(3, -6001, 
										"RegisterSite_MT", 
										"Invalid cabinet name specified.", 
										false, null);
					
				message = "RegisterSite_MT : Invalid Cabinet Name : "+
						   cabinetName+" specified.";

				throw new JPISException(-6001, message);
			}

			// Same 49-character address limit as RegisterSite; a null address is refused.
			if (SiteAddress == null || (SiteAddress.length() > 49))
			{
				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId>");

				CPISGeneral.ErrorLog_MT(3, -6001, 
										"RegisterSite_MT", 
										"Invalid SiteAddress specified.", 
										false, null);
					
				message = "RegisterSite_MT : Invalid SiteAddress : "+
						   SiteAddress+" specified.";

				throw new JPISException(-6001, message);
			}


			// The range test here is on PortId, the Transaction Server port named in the header,
			// not on sPortId, the site's port. A negative value such as -1 fails.
			if (( PortId < 0 ) || (PortId > 65535))
			{
				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId>");

				CPISGeneral.ErrorLog_MT(3, -6001, 
										"RegisterSite_MT", 
										"Invalid PortId specified.", 
										false, null);
					
				message = "RegisterSite_MT : Invalid PortId : "+
						   PortId+" specified.";

				throw new JPISException(-6001, message);
			}

			// At most 34 characters, as in RegisterSite.
			if (SiteName == null || ( SiteName.length() > 34))
			{
				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId>");

				CPISGeneral.ErrorLog_MT(3, -6001, 
										"RegisterSite_MT", 
										"Invalid SiteName specified.", 
										false, null);
				
				message = "RegisterSite_MT : Invalid SiteName : "+
						   SiteName+" specified.";

				throw new JPISException(-6001, message);
			}

			// SiteId must be a holder for NGOISRegisterSite to write the new id into.
			if ( SiteId == null )
			{
				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId>");

				CPISGeneral.ErrorLog_MT(3, -6001, 
										"RegisterSite_MT", 
										"Invalid Output Parameter For SiteId:NULL specified", 
										false, null);
				
				message = "RegisterSite_MT : Invalid Output Parameter For SiteId:NULL specified";

				throw new JPISException(-6001, message);
			}
			
			/* Status output of the
			* NGOISRegisterSite() Method.
			*/
			JPDBInteger oSQLStat = new JPDBInteger();
			
			/* Create The Object Of The Type CSMSRqstr.
			* and Establish Connection.
			*/
			hRemoteSMS = new CSMSRqstr();
			
			// The remote SMS is connected before the Transaction Server. From here on, each
			// failure path must call ISDisconnectFromRemoteSMS_MT as well as close any connection
			// this method opened.
			CPISIOInterface.ISConnectToRemoteSMS_MT( hRemoteSMS, SiteAddress, sPortId, false, null);

			/* If the source Server is configured to Application Server, 
			* connect to it through JNDI. This connection is closed here.
			*/
			if (CImageServer.IsJNDI)
			{
                // When CImageServer.IsJNDI is set, this branch opens a new connection from the
                // JNDI settings even if the caller passed JtsCon.
                try
		    	{
		    		JtsIsrvr = new JtsImgSrvr( ISEncoding);
		    		
					JtsIsrvr.NGOConnectToServer
					(
						CImageServer.ISProviderURL,
						CImageServer.ISJndiContextFactory,
						CImageServer.ISLookupBean,
						CImageServer.ISUrlPackagePrefix,
						CImageServer.ISPartitionName
					);
					
					// Set only once NGOConnectToServer has returned, so a failed connect never
					// leads to a close call.
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					// The handle is cleared after a failed connect. The flag is still false, so no
					// close is attempted for it.
					JtsIsrvr = null;
					
					int JtsCode = JtsExcep.getErrorCode();

					if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input and JtsIsrvr.NGOConnectToServer failed : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId> . Cause when IsJNDI is true: "+JtsExcep+" Code: "+JtsCode);
																
					//Log the Error Message.
					CPISGeneral.ErrorLog_MT(5, JtsCode, 
											"RegisterSite_MT/NGOConnectToServer", 
											JtsExcep.errorMsg,
											false, null, JtsExcep);

					//Generate the Exception
					message = "RegisterSite_MT/"+
							   "NGOConnectToServer : "+
							   JtsExcep.errorMsg;

					// The remote SMS was connected before this step, so it is released before the
					// error is thrown.
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS, false, null);
					
					throw new JPISException(JtsCode, message);
				}
            }
			/* Without a caller connection, connect directly by address
			* and port. This connection is closed here.
			*/
			else if (JtsCon == null)
			{
                try
				{
					JtsIsrvr = new JtsImgSrvr( ISEncoding);
			   			   
					// Direct connection to JtsAddress on PortId; the third argument is passed as
					// 0.
					JtsIsrvr.NGOConnectToServer( JtsAddress, PortId,0);

					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;

					int JtsCode = JtsExcep.getErrorCode();
										
					if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input and JtsIsrvr.NGOConnectToServer failed : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId> . Cause when IsJNDI is false: "+JtsExcep+" Code: "+JtsCode);
					
					//Log the Error Message.
					CPISGeneral.ErrorLog_MT(5, JtsCode, 
											"RegisterSite_MT/"+
											"NGOConnectToServer", 
											JtsExcep.errorMsg, 
											false, null, JtsExcep);
					//Generate the Exception
					message = "RegisterSite_MT/"+
							   "NGOConnectToServer : "+
							   JtsExcep.errorMsg;

					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS, false, null);

					throw new JPISException(JtsCode, message);
				}
            }
			else
			{
				// Wraps the caller's open connection. JtsCloseConFlag stays false, so the caller
				// remains responsible for closing it.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			/* Register the site in the cabinet.
			*/
			try 
			{
				// Registers the site with sPortId, the remote site's port, and fills SiteId with
				// the new id.
				JtsIsrvr.NGOISRegisterSite( cabinetName, SiteAddress, sPortId,
											SiteName, SiteId, oSQLStat);


				if (oSQLStat.value != 0)
				{
					//Log the Error Message.
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, 
											"RegisterSite_MT/"+
											"NGOISRegisterSite", 
											oSQLStat.errorMsg, 
											false, null);

					message = "RegisterSite_MT/"+
							   "NGOISRegisterSite: "+
							   oSQLStat.errorMsg;

					// On a non-zero status both resources are released, first the Transaction
					// Server connection and then the SMS session, before the throw.
					if (JtsCloseConFlag)
					{
						//Disconnect the Connection
						JtsIsrvr.NGOCloseConnection();
					}

					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS, false, null);
						
					// The server's status value becomes the exception code, so the caller sees the
					// same non-zero value that was logged.
					throw new JPISException(oSQLStat.value, message);
				}
			}
			catch (JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();

				message = "RegisterSite_MT/"+
						   "NGOISRegisterSite: "+
						   Excep.errorMsg;

				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input and After NGOISRegisterSite is generate in DB failed : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId> . Cause : "+Excep+" Code: "+JtsCode);

				//Log the Error Message.
				CPISGeneral.ErrorLog_MT(5, JtsCode, 
										"RegisterSite_MT/"+
										"NGOISRegisterSite",
										message, 
										false, null, Excep);

				// A transport failure during registration releases both resources the same way as
				// a bad status does.
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}

				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS, false, null);

				throw new JPISException(JtsCode, message);
			}
			/* Register the Site With the remote SMS.
			* If that fails, the cabinet registration is undone.
			*/
			oSiteInfo = new JPISRecoverSite();
			// SiteId.value now holds the id assigned by NGOISRegisterSite.
			oSiteInfo.m_sSiteId = SiteId.value;

			oSiteInfo.m_strSiteAddress = new String(SiteAddress);

			oSiteInfo.m_sPortId = sPortId;

			oSiteInfo.m_strSiteName = new String(SiteName);

			try
			{
				// Registers the same id, address, port and name with the remote SMS. If this
				// throws, the cabinet record is rolled back before the error is passed on.
				CPISIOInterface.ISRegisterSite_MT( oSiteInfo,  hRemoteSMS);
			}
			catch (JPISException ISExcep)
			{
				try 
				{
					// Rollback on the same Transaction Server connection, removing the site that
					// was just added.
					JtsIsrvr.NGOISUnRegisterSite( cabinetName, SiteId.value, 
											      oSQLStat);


					// A failed rollback replaces the remote error: the caller receives the
					// rollback's status code and a message naming NGOISUnRegisterSite.
					if (oSQLStat.value != 0)
					{
						if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input and After NGOISRegisterSite is generated in DB but CPISIOInterface.ISRegisterSite_MT failed and JtsIsrvr.NGOISUnRegisterSite executed : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId>");
																				
						//Log the Error Message.
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, 
												"RegisterSite_MT/"+
												"NGOISUnRegisterSite", 
												oSQLStat.errorMsg, 
												false, null);

						message = "RegisterSite_MT/"+
								   "NGOISUnRegisterSite: "+
								   oSQLStat.errorMsg;

						if (JtsCloseConFlag)
						{
							//Disconnect the Connection
							JtsIsrvr.NGOCloseConnection();
						}

						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS, false, null);
							
						throw new JPISException(oSQLStat.value, 
												message);
					}
				}
				catch (JtsException Excep)
				{
					// A transport failure during rollback is reported with its own code, again
					// after closing both resources.
					int JtsCode = Excep.getErrorCode();

					message = "RegisterSite_MT/"+
							   "NGOISUnRegisterSite: "+
							   Excep.errorMsg;

					if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input and After NGOISRegisterSite is generated in DB but CPISIOInterface.ISRegisterSite_MT failed and JtsIsrvr.NGOISUnRegisterSite executed : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId> . Cause : "+Excep+" Code: "+JtsCode);
					
					//Log the Error Message.
					CPISGeneral.ErrorLog_MT(5, JtsCode, 
											"RegisterSite_MT/"+
											"NGOISUnRegisterSite",
											message, 
											false, null, Excep);

					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}

					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS, false, null);

					throw new JPISException(JtsCode, message);
				}

				//Disconnect the Connection
				if (JtsCloseConFlag)
				{
					// After a successful rollback, both resources are released and ISExcep is
					// rethrown as it arrived.
					JtsIsrvr.NGOCloseConnection();
				}

				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS, false, null);
					
				throw ISExcep;
			}
			
			/* Close the connection only if it was opened here;
			* a connection passed in by the caller stays open.
			*/
			if (JtsCloseConFlag)
			{
				// Success path: the Transaction Server connection is closed when this method
				// opened it, and the remote SMS session is closed as well.
				JtsIsrvr.NGOCloseConnection();
			}

			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
							
			return;
		}
		catch(Exception e)
		{
			//Any exception is reported with code -1000
			int JtsCode = -1000;

			//Log the Error with code -1000.
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, 
									"RegisterSite_MT/Exception",
									 e.getMessage(), false, null, e);

			//Generate the Exception.
			message = "RegisterSite_MT/Exception : "+e.getMessage();
			

			/* Close the connection only if it was opened here;
			* a connection passed in by the caller stays open.
			*/
			if (JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}

			// The message is "RegisterSite_MT/Exception : " followed by the original message, and
			// the code is -1000 regardless of the original cause.
			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			//Any error is reported with code -1000
			int JtsCode = -1000;

			//Log the Error with code -1000.
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, 
									"RegisterSite_MT/Error",
									 er.getMessage(), false, null, er);
			
			//Generate the Exception.
			message = "RegisterSite_MT/Error : "+er.getMessage();

			/* Close the connection only if it was opened here;
			* a connection passed in by the caller stays open.
			*/
			if (JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}

			// Because Error is caught as well as Exception, even a JVM error such as
			// StackOverflowError leaves this method as a JPISException with code -1000.
			throw new JPISException(JtsCode, message);

		}
	}
    /* Builds the SMS credentials XML from the access and secret keys
    * and registers the site with the given SMS type.
    */
    public static void RegisterSite_MT( JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, String SiteAddress,short sPortId, String SiteName, JPDBShort SiteId,short SMSType, String strAccessKey, String strSecretKey) throws JPISException
	{
        // Credential form of RegisterSite_MT. It wraps the two keys in UserName and Password
        // elements and hands them to the overload that takes a type XML, which does all the
        // checking and connecting.
        CSMSRqstr hRemoteSMS = null;
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        StringBuilder smsTypeInputXML = new StringBuilder();

        // A key that is null, empty or only whitespace adds no element; a key that is present is
        // appended as given, untrimmed. For example, keys "A" and "  " give
        // "<UserName>A</UserName>" only.
        if (strAccessKey != null && !strAccessKey.trim().isEmpty())
                smsTypeInputXML.append("<UserName>").append(strAccessKey).append("</UserName>");
        if (strSecretKey != null && !strSecretKey.trim().isEmpty())
                smsTypeInputXML.append("<Password>").append(strSecretKey).append("</Password>");
        // Goes to the ten-argument overload that takes SMSTypeXML, so no roleBasedAccess or region
        // is sent on this path.
        RegisterSite_MT(JtsCon, JtsAddress, PortId, cabinetName, SiteAddress,sPortId, SiteName, SiteId, SMSType, smsTypeInputXML.toString());
    }
    /**
     * Adds roleBasedAccess and region to the credential form. It builds the same XML and passes
     * both values through to the overload that also masks the password in its logs.
     */
    public static void RegisterSite_MT( JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName,String SiteAddress,short sPortId, String SiteName, JPDBShort SiteId,short SMSType, String strAccessKey, String strSecretKey,char roleBasedAccess, String region) throws JPISException
	{
        CSMSRqstr hRemoteSMS = null;
        JtsImgSrvr JtsIsrvr = null;
        boolean roleBasedCheck = true;
        String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        StringBuilder smsTypeInputXML = new StringBuilder();        
        // Same XML construction as the shorter overload. With both keys blank, an XML string with
        // no elements is passed on.
        if (strAccessKey != null && !strAccessKey.trim().isEmpty())
                smsTypeInputXML.append("<UserName>").append(strAccessKey).append("</UserName>");
        if (strSecretKey != null && !strSecretKey.trim().isEmpty())
                smsTypeInputXML.append("<Password>").append(strSecretKey).append("</Password>");
        // Delegates to the twelve-argument overload, which sends the XML unmasked to the server
        // and logs only a masked copy.
        RegisterSite_MT(JtsCon, JtsAddress, PortId, cabinetName, SiteAddress,sPortId, SiteName, SiteId, SMSType, smsTypeInputXML.toString(), roleBasedAccess, region);
    }


	/** The SMS type XML with the text of its Password element hidden, for the debug log. */
	private static String maskPassword(String smsXml)
	{
		// The (?s) flag lets . match line breaks, and the reluctant .*? stops at the first closing
		// tag, so each Password element is masked on its own. For example,
		// "<UserName>u</UserName><Password>p</Password>" becomes
		// "<UserName>u</UserName><Password>****</Password>". Matching is case-sensitive, and null
		// input returns null.
		return smsXml == null ? null : smsXml.replaceAll("(?s)<Password>.*?</Password>", "<Password>****</Password>");
	}

		/**
	 * *This will register the site Address and Id with the Storage Management Server.
     * The site is registered with the Transaction Server, which returns its Id.
	 *@param[in] strSiteAddress - Address of the Storage Management Server
	 *@param[in] sPortId - Port of the Storage Management Server 
	 *@param[in] SiteName - Name of the Site being added   Max Length - 34
	 *@param[Out] SiteId - Id of the Site being added
	 *@param[in] cabinetName - Name of the cabinet
	 *@param[In] JtsCon - Optional Connection handle to the Transaction Server
	 *@param[In] JtsAddress - Optional IP Address of the Transaction Server
	 *@param[In] PortId - Optional Port Number of the Transaction Server
	 *@param[in] SMSType - Type of the SMS being added
					1 - Remote SMS
	 *@param[in] smsXml - Smsid and smsparamxml
	 *@param[in] roleBasedAccess -  Role Based Access configured for a site or not
     *@param[in] region   - Site region information
	*/
	public static void RegisterSite_MT( JtsConnection JtsCon, String JtsAddress, short PortId,
			String cabinetName, String strSiteAddress, short sPortId, 
			String SiteName, JPDBShort SiteId, short SMSType, String smsXml, char roleBasedAccess, String region ) throws JPISException
	{
		// Registers a site of type SMSType together with its type XML, roleBasedAccess and region.
		// The address and port checks, the remote SMS connection, the remote registration and its
		// rollback apply only when SMSType is 1; any other type is only recorded through
		// NGOISRegisterSite.
		CSMSRqstr hRemoteSMS = null;
		// The server receives the XML as given; smsXml is only written to the debug log from here on, with the password hidden.
		String smsTypeXml = smsXml;
		smsXml = maskPassword(smsXml);

		JtsImgSrvr JtsIsrvr = null;
		// Same ownership flag as in the other _MT methods: it is true only when this method opened
		// the connection.
		boolean JtsCloseConFlag = false;
		String message = null;
		
		String ISEncoding = CImageServer.ISEncoding;
		
		
		try
		{
			// Validate input parameters
			if( ( JtsCon == null && JtsAddress == null ) )
			{
				// Debug entries in this overload print smsXml after masking, so the text of the
				// Password element appears as ****.
				if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName,
						"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"
								+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
								+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
								 );

				CPISGeneral.ErrorLog_MT( 3, -6001, "RegisterSite_MT",
					"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null );
				message = "RegisterSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException( -6001, message);
			}

			if(cabinetName == null)
			{
				if (CImageServer.IsDebugLogEnabled)			
				CImageServer.writeImageServerDebugLog(cabinetName,
						"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"
								+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
								+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
								 );
				CPISGeneral.ErrorLog_MT( 3, -6001, "RegisterSite_MT",
						"Invalid cabinet name specified.", false, null );
				message = "RegisterSite_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException( -6001, message);
			}

			// For types other than 1, the address may be null or longer than 49 characters,
			// because only type 1 connects to an SMS at that address.
			if( SMSType == 1 &&( ( strSiteAddress == null ) || ( ( strSiteAddress.length() ) > 49 ) ) )
			{
				if (CImageServer.IsDebugLogEnabled)				
				CImageServer.writeImageServerDebugLog(cabinetName,
						"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"
								+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
								+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
								 );										
				CPISGeneral.ErrorLog_MT( 3, -6001, "RegisterSite_MT",
						"Invalid SiteAddress specified.", false, null );
				message = "RegisterSite_MT : Invalid SiteAddress : " + strSiteAddress + " specified.";
				throw new JPISException( -6001, message);

			}		

			// Also only for type 1: the range test is on PortId, and a negative value such as -1
			// fails.
			if( SMSType == 1 &&(PortId < 0 || PortId > 65535) )
			{
				if (CImageServer.IsDebugLogEnabled)				
				CImageServer.writeImageServerDebugLog(cabinetName,
						"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"
								+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
								+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
								 );										
				CPISGeneral.ErrorLog_MT( 3, -6001, "RegisterSite_MT",
						"Invalid PortId specified.", false, null );
				message = "RegisterSite_MT : Invalid PortId : " + PortId + " specified.";
				throw new JPISException( -6001, message);
			}		

			// The name rule applies to every SMS type: at most 34 characters and not null.
			if( ( SiteName == null ) || ( ( SiteName.length() ) > 34 ) )
			{
				if (CImageServer.IsDebugLogEnabled)				
				CImageServer.writeImageServerDebugLog(cabinetName,
						"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"
								+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
								+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
								 );										
				CPISGeneral.ErrorLog_MT( 3, -6001, "RegisterSite_MT",
						"Invalid SiteName specified.", false, null );
				message = "RegisterSite_MT : Invalid SiteName : " + SiteName + " specified.";
				throw new JPISException( -6001, message);
			}		

			if( ( SiteId == null ) )
			{
				if (CImageServer.IsDebugLogEnabled)				
				CImageServer.writeImageServerDebugLog(cabinetName,
						"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"
								+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
								+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
								 );										
				CPISGeneral.ErrorLog_MT( 3, -6001, "RegisterSite_MT",
						"Invalid Output Parameter For SiteId:NULL specified", false, null );
				message = "RegisterSite_MT : Invalid Output Parameter For SiteId:NULL specified";
				throw new JPISException( -6001, message);
			}		

			// Reused for NGOISRegisterSite and, on the rollback path, for NGOISUnRegisterSite.
			JPDBInteger oSQLStat = new JPDBInteger();
			
			// Only type 1 opens a remote SMS session, so hRemoteSMS stays null for other types.
			// Each disconnect below is either guarded by the same type test or sits inside the
			// type 1 block.
			if(SMSType == 1)
			{
				hRemoteSMS = new CSMSRqstr();
				// Connect to the SMS Server
				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,  strSiteAddress, sPortId, false, null );
			}

			// When configured, the JNDI settings take priority over JtsCon and JtsAddress.
			if(CImageServer.IsJNDI)
			{ 
				try 
				{
					JtsIsrvr = new JtsImgSrvr ( ISEncoding );
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix,
							CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep) 
				{ 
					// A failed connect leaves no handle and no ownership, so only the type 1 SMS
					// session needs releasing before the throw.
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode(); 
					if (CImageServer.IsDebugLogEnabled)					
					CImageServer.writeImageServerDebugLog(cabinetName,
							"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input and JtsIsrvr.NGOConnectToServer failed : \r\n"
									+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
									+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
									+ " . Cause when IsJNDI is true: " + JtsExcep + " Code: " + JtsCode ); 
					CPISGeneral.ErrorLog_MT( 5, JtsCode,
							"RegisterSite_MT/NGOConnectToServer", JtsExcep.errorMsg , false, null, JtsExcep);
					message = "RegisterSite_MT/NGOConnectToServer : " + JtsExcep.errorMsg;

					//Disconnect the remote SMS Server
					if(SMSType == 1)
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );

					throw new JPISException( JtsCode, message);
				} 				
			}
			else
			{
				// Without JNDI, the caller's connection is used when given; otherwise a direct
				// connection is opened to JtsAddress.
				if (JtsCon == null)
				{ 
					try 
					{
						JtsIsrvr = new JtsImgSrvr ( ISEncoding );
						JtsIsrvr.NGOConnectToServer(JtsAddress, PortId,0);
						JtsCloseConFlag = true;
					}
					catch (JtsException JtsExcep) 
					{ 
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode(); 
						if (CImageServer.IsDebugLogEnabled)						
						CImageServer.writeImageServerDebugLog(cabinetName,
								"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input and JtsIsrvr.NGOConnectToServer failed : \r\n"
										+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
										+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
										+ " . Cause when IsJNDI is false: " + JtsExcep + " Code: " + JtsCode ); 
						CPISGeneral.ErrorLog_MT( 5, JtsCode,
								"RegisterSite_MT/NGOConnectToServer", JtsExcep.errorMsg , false, null, JtsExcep);
						message = "RegisterSite_MT/NGOConnectToServer : " + JtsExcep.errorMsg;

						//Disconnect the remote SMS Server
						if(SMSType == 1)
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );

						throw new JPISException( JtsCode, message);
					}
				}
				else
					JtsIsrvr = new JtsImgSrvr (JtsCon, ISEncoding);
			}

			try
			{
				// Sends smsTypeXml, the unmasked original, rather than the masked smsXml, along
				// with SMSType, roleBasedAccess and region. SiteId receives the new id.
				JtsIsrvr.NGOISRegisterSite(cabinetName, strSiteAddress, sPortId,
					SiteName, SiteId, oSQLStat, SMSType,smsTypeXml, roleBasedAccess, region);

				if(oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT( 2, oSQLStat.value,
								"RegisterSite_MT/NGOISRegisterSite", oSQLStat.errorMsg , false, null);
					message = "RegisterSite_MT/NGOISRegisterSite: " + oSQLStat.errorMsg;

					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					//Disconnect the remote SMS Server
					if(SMSType == 1)
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );

					throw new JPISException( oSQLStat.value, message);
				}
			}
			catch( JtsException Excep )
			{
				// A transport failure during registration writes a debug entry, logs, and releases
				// the connection and any type 1 session before the throw.
				int JtsCode = Excep.getErrorCode(); 
				if (CImageServer.IsDebugLogEnabled)				
				CImageServer.writeImageServerDebugLog(cabinetName,
						"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = After NGOISRegisterSite is generated in DB : \r\n"
								+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
								+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
								+ " . Cause : " + Excep + " Code: " + JtsCode ); 
				message = "RegisterSite_MT/NGOISRegisterSite: " + Excep.errorMsg;

				CPISGeneral.ErrorLog_MT( 5, JtsCode,
							"RegisterSite_MT/NGOISRegisterSite", message , false, null, Excep);
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				//Disconnect the remote SMS Server
				if(SMSType == 1)
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );

				throw new JPISException( JtsCode, message);
			}

			// If this SMS id is for a remote SMS node, then also update the remote SMS Server
			if( SMSType == 1)
			{
				// Remote site registration call
				JPISRecoverSite oSiteInfo = new JPISRecoverSite();
				// The id just assigned goes to the remote SMS, so both sides hold the same site
				// id.
				oSiteInfo.m_sSiteId = SiteId.value;
				oSiteInfo.m_strSiteAddress = new String(strSiteAddress);
				oSiteInfo.m_sPortId = sPortId;
				oSiteInfo.m_strSiteName = new String(SiteName);

				try
				{
					// If the remote SMS refuses the site, the catch removes the cabinet record
					// again.
					CPISIOInterface.ISRegisterSite_MT(oSiteInfo, hRemoteSMS );

				}
				catch( JPISException  ISExcep )
				{
					try
					{
						//Transaction Rollback needed. If registration with 
					   //remote server fails, unregister the site in TXN DB.

						JtsIsrvr.NGOISUnRegisterSite(cabinetName, SiteId.value, oSQLStat);

						// This debug entry is written after the rollback call whatever its status,
						// and it includes ISExcep from the remote step.
						if (CImageServer.IsDebugLogEnabled)							
						CImageServer.writeImageServerDebugLog(cabinetName,
								"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = For SMS type 1: After NGOISRegisterSite_Input and After NGOISRegisterSite is generated in DB but CPISIOInterface.ISRegisterSite_MT failed and JtsIsrvr.NGOISUnRegisterSite executed  : \r\n"
										+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
										+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
										+ " . Cause (IsExcep): " + ISExcep );
						// A non-zero status means the rollback failed. The caller then gets the
						// rollback's status code, not ISExcep.
						if(oSQLStat.value != 0)
						{
							CPISGeneral.ErrorLog_MT( 2, oSQLStat.value,
									"RegisterSite_MT/NGOISUnRegisterSite", oSQLStat.errorMsg , false, null);
							message = "RegisterSite_MT/NGOISUnRegisterSite: " + oSQLStat.errorMsg;

							if (JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();

							//Disconnect the remote SMS Server
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );

							throw new JPISException( oSQLStat.value, message);
						}
					}
					catch( JtsException Excep )
					{
						// A transport failure during rollback is logged with its own code and
						// becomes the exception code.
						int JtsCode = Excep.getErrorCode(); 
						if (CImageServer.IsDebugLogEnabled)							
						CImageServer.writeImageServerDebugLog(cabinetName,
								"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = For SMS type 1: After NGOISRegisterSite_Input and After NGOISRegisterSite is generated in DB but CPISIOInterface.ISRegisterSite_MT failed and JtsIsrvr.NGOISUnRegisterSite executed  : \r\n"
										+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
										+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
										+ " . Cause : " + Excep + " Code: " + JtsCode ); 
						message = "RegisterSite_MT/NGOISUnRegisterSite: " + Excep.errorMsg;
						CPISGeneral.ErrorLog_MT( 5, JtsCode,
								"RegisterSite_MT/NGOISUnRegisterSite", message , false, null, Excep);
						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						//Disconnect the remote SMS Server
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );

						throw new JPISException( JtsCode, message);
					}

					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					//Disconnect the remote SMS Server
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );

					// The rollback succeeded, so the remote SMS's own exception is passed on
					// unchanged.
					throw ISExcep;
				}
			} // End of RemoteSMS section 

			// Success: close the connection if it was opened here, then release the type 1 SMS
			// session.
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			//Disconnect the remote SMS Server
			if( SMSType == 1)
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );

			return;
		}
		catch( Exception e )
		{
			// Any Exception reaching this handler is logged and rethrown with code -1000 and a
			// message prefixed "RegisterSite_MT/Exception : ".
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode,
				"RegisterSite_MT/Exception", e.getMessage() , false, null, e);
			message = "RegisterSite_MT/Exception : " + e.getMessage();

			if( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException( JtsCode, (String)message);
		}
		catch( Error er )
		{
			// Same conversion for an Error: code -1000, with er.getMessage() in the message.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode,
				"RegisterSite_MT/Error", er.getMessage() , false, null, er);
			message = "RegisterSite_MT/Error : " + er.getMessage();

			if( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException( JtsCode, (String)message);
		}
	}


/**
 * Registers a site with a user name, password and namespace passed to NGOISRegisterSite as
 * separate arguments instead of as an XML string. The address, port, remote connection, remote
 * registration and rollback steps apply only to SMS type 1, as in the XML forms.
 */
public static void RegisterSite_MT(	JtsConnection	JtsCon,
									String			JtsAddress, 
									short			PortId,
									String			cabinetName,	
									String			SiteAddress, 
									short			sPortId, 
									String			SiteName, 
									JPDBShort		SiteId,
									short			SMSType,
									String			strUserName, 
									String			strUserPassword,
									String			strNameSpace )
							throws JPISException
{

	CSMSRqstr		hRemoteSMS				= null;
	JtsImgSrvr		JtsIsrvr				= null;
	boolean			JtsCloseConFlag			= false;
	String			message					= null;
	String			ISEncoding				= CImageServer.ISEncoding;
	
	try
	{
	if( (JtsCon == null) && (JtsAddress==null) )
	{
		// Every debug entry in this method prints the literal text **** where the password would
		// go, so the password itself is never written to the debug log.
		if ( CImageServer.IsDebugLogEnabled )
			CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace>");
		
		
		CPISGeneral.ErrorLog_MT (	3,
									-6001,
									"RegisterSite_MT",
									"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
									false,
									null		);
			message = "RegisterSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			throw new JPISException( -6001, message );
	}
		// The checks form an if/else-if chain: the type 1 address and port tests run only after
		// cabinetName has been found non-null.
		if ( cabinetName == null )
		{
			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace>");
			
			CPISGeneral.ErrorLog_MT (	3,
										-6001,
										"RegisterSite_MT",
										"Invalid cabinet name specified.",
										false,
										null		);
			message = "RegisterSite_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
			throw new JPISException( -6001, message );
		}
		else if( SMSType == 1 )
		{
			// Only type 1 checks the address; a null address or one of 50 characters or more
			// fails.
			if( SiteAddress == null || SiteAddress.length() >  49 )
			{
				if ( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace>");
				
				CPISGeneral.ErrorLog_MT (	3,
											-6001,
											"RegisterSite_MT",
											"Invalid SiteAddress specified.",
											false,
											null		);

				message = "RegisterSite_MT : Invalid SiteAddress : "+SiteAddress+" specified.";
				throw new JPISException( -6001, message );
			}
			else if( PortId < 0 || PortId > 65535)
			{
				// Reached only when the address passed; the test is on PortId, and a negative
				// value is refused.
				if ( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace>");
				
				CPISGeneral.ErrorLog_MT (	3,
											-6001,
											"RegisterSite_MT",
											"Invalid PortId specified.",
											false,
											null		);
				message = "RegisterSite_MT : Invalid PortId : "+PortId+" specified.";
				throw new JPISException( -6001, message );
			}
		}
		// The name rule applies to every type: at most 34 characters and not null.
		if(SiteName==null || SiteName.length() > 34)
		{
			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace>");
			
			CPISGeneral.ErrorLog_MT (	3,
										-6001,
										"RegisterSite_MT",
										"Invalid SiteName specified.",
										false,
										null		);
			message = "RegisterSite_MT : Invalid SiteName : "+SiteName+" specified.";
			throw new JPISException( -6001, message );
		}
		if( SiteId == null )
		{
			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace>");
			
			CPISGeneral.ErrorLog_MT (	3,
										-6001,
										"RegisterSite_MT",
										"Invalid Output Parameter For SiteId:NULL specified",
										false,
										null					);
			message = "RegisterSite_MT : Invalid Output Parameter For SiteId:NULL specified";
			throw new JPISException( -6001, message );
		}
		JPDBInteger	oSQLStat	= new JPDBInteger();
		// The remote SMS session is opened only for type 1, before the Transaction Server
		// connection.
		if( SMSType == 1 )
		{
			hRemoteSMS = new CSMSRqstr();
			
			CPISIOInterface.ISConnectToRemoteSMS_MT(	hRemoteSMS,
														SiteAddress,
														sPortId,
														false,
														null		);
		}
		// JNDI settings take priority over the caller's connection and address.
		if ( CImageServer.IsJNDI )
		{
			try
				{
					JtsIsrvr = new JtsImgSrvr( ISEncoding );
					JtsIsrvr.NGOConnectToServer(	CImageServer.ISProviderURL,
													CImageServer.ISJndiContextFactory,
	                                  				CImageServer.ISLookupBean,
	                                  				CImageServer.ISUrlPackagePrefix,
	                                  				CImageServer.ISPartitionName	);
					
					JtsCloseConFlag = true; 
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					
					int JtsCode	= JtsExcep.getErrorCode();

					if ( CImageServer.IsDebugLogEnabled )
						CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input and JtsIsrvr.NGOConnectToServer failed : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace> .Cause when IsJNDI is true: " + JtsExcep + " Code: "+ JtsCode );
					
					CPISGeneral.ErrorLog_MT (	5,
												JtsCode,
												"RegisterSite_MT/NGOConnectToServer",
												JtsExcep.errorMsg,
												false,
												null,
												JtsExcep				);
					message = "RegisterSite_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					// The remote session opened above is released because the Transaction Server
					// could not be reached.
					if( SMSType == 1 )
					{
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS,
																		false,
																		null		);
					}
					throw new JPISException( JtsCode, message );
				}
		}
		else
		{
			// Without JNDI, the method opens its own connection only when no JtsConnection was
			// passed.
			if(JtsCon == null)
			{
				try
				{
					JtsIsrvr=new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer( JtsAddress, PortId, 0	); 
					
					JtsCloseConFlag=true; 

				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					
					int JtsCode	= JtsExcep.getErrorCode();

					if ( CImageServer.IsDebugLogEnabled )
						CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input and JtsIsrvr.NGOConnectToServer failed : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace> .Cause when IsJNDI is false: " + JtsExcep + " Code: "+ JtsCode );

					CPISGeneral.ErrorLog_MT (	5,
												JtsCode,
												"RegisterSite_MT/NGOConnectToServer",
												JtsExcep.errorMsg,
												false,
												null,
												JtsExcep				);
					message	= "RegisterSite_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					if( SMSType == 1 )
					{
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS,
																		false,
																		null		);
					}
					throw new JPISException( JtsCode, message );
				}
			}
			else
			{
				JtsIsrvr = new JtsImgSrvr( JtsCon, ISEncoding );
			}
		}
		
		try
		{
			// The user name, password and namespace go to the server as given; masking applies
			// only to the debug log.
			JtsIsrvr.NGOISRegisterSite(	cabinetName,
										SiteAddress, 
										sPortId,
										SiteName,
										SiteId,
										oSQLStat,
										SMSType,
										strUserName,
										strUserPassword,
										strNameSpace		);

			if( oSQLStat.value != 0 )
			{
				// Unlike the XML overloads, this path also writes a debug entry when the status is
				// non-zero.
				if ( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> . RegisterSite_MT = After NGOISRegisterSite is generate in DB : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace>");
					
				CPISGeneral.ErrorLog_MT (  	2,
											oSQLStat.value,
											"RegisterSite_MT/NGOISRegisterSite",
											oSQLStat.errorMsg,
											false,
											null				);
				message = "RegisterSite_MT/NGOISRegisterSite: " + oSQLStat.errorMsg;
				
				if (JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection( 				); 
				
				if( SMSType == 1 )
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS,
																	false,
																	null			);
				}
				throw new JPISException( oSQLStat.value, message );
			}
		}
		catch( JtsException Excep )
		{
			int	JtsCode	= Excep.getErrorCode();
			message	= "RegisterSite_MT/NGOISRegisterSite: " + Excep.errorMsg;

			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> . RegisterSite_MT = After NGOISRegisterSite is generate in DB : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace> .Cause when DBRegister failed: " + Excep + " Code: "+ JtsCode );

  			CPISGeneral.ErrorLog_MT (  	5,
  										JtsCode,
  										"RegisterSite_MT/NGOISRegisterSite",
  										message,
  										false,
  										null,
  										Excep					            );

  			if (JtsCloseConFlag )
  				JtsIsrvr.NGOCloseConnection( 				); 
  			if( SMSType == 1 )
  			{
  				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS,
																false,
																null			);
  			}

			throw new JPISException( JtsCode, message );				
		}

  		if( SMSType == 1 )
  		{
  			JPISRecoverSite	oSiteInfo	= new JPISRecoverSite();
  			// SiteId.value is the id assigned by NGOISRegisterSite just above.
  			oSiteInfo.m_sSiteId			= SiteId.value;
  			oSiteInfo.m_strSiteAddress	= new String( SiteAddress );
  			oSiteInfo.m_sPortId			= sPortId;
  			oSiteInfo.m_strSiteName		= new String( SiteName );
  			
  			try
  			{
  				// A refusal from the remote SMS triggers the rollback in the catch below.
  				CPISIOInterface.ISRegisterSite_MT (	oSiteInfo,
													hRemoteSMS 		);
  			}
  			catch( JPISException	ISExcep )
  			{
  				// Roll back the database registration when the remote site could not be registered
  				try
  				{
  					// Removes the cabinet record because the remote SMS did not accept the site.
  					JtsIsrvr.NGOISUnRegisterSite(	cabinetName,
  												SiteId.value,
  												oSQLStat			);
  					
  					if ( CImageServer.IsDebugLogEnabled )
  						CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> .  For SMS type 1: After NGOISRegisterSite_Input and After NGOISRegisterSite is generated in DB but CPISIOInterface.ISRegisterSite_MT failed and JtsIsrvr.NGOISUnRegisterSite executed : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace>" +" + Cause when SiteDB(ISExcep) failed: " + ISExcep);
					
  					// A failed rollback is reported with its own status and message; ISExcep is
  					// not rethrown on this path.
  					if(oSQLStat.value!=0)
  					{
  						CPISGeneral.ErrorLog_MT (  	2,
													oSQLStat.value,
													"RegisterSite_MT/NGOISUnRegisterSite",
													oSQLStat.errorMsg,
													false,
													null							);
  						message	= "RegisterSite_MT/NGOISUnRegisterSite: " + oSQLStat.errorMsg;
  						if (JtsCloseConFlag )
  							JtsIsrvr.NGOCloseConnection( 			); 

  						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS,
																		false,
																		null		);
					
  						throw new JPISException(oSQLStat.value, message);
  					}
  				}
  				catch( JtsException Excep )
  				{
				
  					// A transport failure during rollback takes the place of the remote error.
  					int			JtsCode	= Excep.getErrorCode();
  					message				= "RegisterSite_MT/NGOISUnRegisterSite: " + Excep.errorMsg;

  					if ( CImageServer.IsDebugLogEnabled )
  						CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> .  For SMS type 1: After NGOISRegisterSite_Input and After NGOISRegisterSite is generated in DB but CPISIOInterface.ISRegisterSite_MT failed and JtsIsrvr.NGOISUnRegisterSite executed  : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace>" +" + Cause when SiteDB failed: " + Excep + "Code: "+ JtsCode);
					
  					CPISGeneral.ErrorLog_MT (  	5,
												JtsCode,
												"RegisterSite_MT/NGOISUnRegisterSite",
												message,
												false,
												null,
												Excep					);
  					
  					if (JtsCloseConFlag )
  						JtsIsrvr.NGOCloseConnection( 				); 

  					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS,
																false,
																null		);
					
  					throw new JPISException( JtsCode, message );				
  				}
				
				
  				if (JtsCloseConFlag )
				
  					JtsIsrvr.NGOCloseConnection( 					); 
				
				
  				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(		hRemoteSMS,
																	false,
																	null		);

  				// The rollback succeeded, so the caller receives the remote SMS's exception.
  				throw ISExcep; 
  			}
  		}
  		// Success path: the connection is closed if it was opened here, then the type 1 session is
  		// released.
  		if (JtsCloseConFlag )
  			JtsIsrvr.NGOCloseConnection( 			); 

  		if( SMSType == 1 )
  		{
  			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS,
															false,
															null			);
  		}
	}
	catch( Exception e )
	{
		// Any Exception reaching this point is converted into code -1000 after logging.
		int			JtsCode				= -1000;
			
		CPISGeneral.ErrorLog_MT (	-1000,
				                    JtsCode,
				                    "RegisterSite_MT/Exception",
				                    e.getMessage(),
				                    false,
				                    null,
				                    e				);
		
		message = "RegisterSite_MT/Exception : " + e.getMessage();
		
		if (JtsCloseConFlag )
			JtsIsrvr.NGOCloseConnection( 				); 

		throw new JPISException( JtsCode, message );
	}
	catch( Error er)
	{
		// An Error is converted the same way, with its message kept in the text.
		int			JtsCode				= -1000;
			
		CPISGeneral.ErrorLog_MT (	-1000,
				                    JtsCode,
				                    "RegisterSite_MT/Error",
				                    er.getMessage(),
				                    false,
				                    null,
				                    er				);
		
		message = "RegisterSite_MT/Error : " + er.getMessage();
		
		if (JtsCloseConFlag )
			JtsIsrvr.NGOCloseConnection( 				); 

		throw new JPISException( JtsCode, message );
	}
}


	/**
	 * Storage-settings form. It turns up to four optional values into XML elements and delegates
	 * to the ten-argument SMSTypeXML overload.
	 */
	public static void RegisterSite_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, String SiteAddress, short sPortId, String SiteName, JPDBShort SiteId, short SMSType, String strAccessKey, String strSecretKey, String strNameSpace, String strProtocol) throws JPISException
	 {
		 CSMSRqstr	    hRemoteSMS		= null;
		 JtsImgSrvr			JtsIsrvr			= null;
		 boolean			JtsCloseConFlag		= false;
		 String			    message				= null;
		 String             ISEncoding          = CImageServer.ISEncoding;

		 StringBuilder smsTypeInputXML = new StringBuilder();

		// Build the SMS type XML from the given storage settings.
		 if(strAccessKey != null && !strAccessKey.trim().isEmpty()){
			smsTypeInputXML.append("<UserName>").append(strAccessKey).append("</UserName>");
		 }
		 if(strSecretKey != null && !strSecretKey.trim().isEmpty()){
			smsTypeInputXML.append("<Password>").append(strSecretKey).append("</Password>");
		 }
		 // Elements appear in the fixed order UserName, Password, HCPNameSpace, Protocol, each
		 // only if its value is not blank. For example, with only strNameSpace "ns" and
		 // strProtocol "p" set, the XML is
		 // "<HCPNameSpace>ns</HCPNameSpace><Protocol>p</Protocol>".
		 if(strNameSpace != null && !strNameSpace.trim().isEmpty()){
			smsTypeInputXML.append("<HCPNameSpace>").append(strNameSpace).append("</HCPNameSpace>");
		 }
		 if(strProtocol != null && !strProtocol.trim().isEmpty()){
			smsTypeInputXML.append("<Protocol>").append(strProtocol).append("</Protocol>");
		 }
		 // roleBasedAccess and region are not part of this path; the called overload sends only
		 // SMSType and the XML.
		 RegisterSite_MT(JtsCon, JtsAddress, PortId, cabinetName, SiteAddress, sPortId, SiteName, SiteId, SMSType, smsTypeInputXML.toString());
	 }
	 /**
	  * Registers a site of type SMSType with its type XML. The steps match the roleBasedAccess
	  * overload, but the server call takes only SMSType and SMSTypeXML.
	  */
	 public static void RegisterSite_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, String SiteAddress, short sPortId, String SiteName, JPDBShort SiteId, short SMSType, String SMSTypeXML) throws JPISException
	{
		CSMSRqstr	hRemoteSMS			= null;
		JtsImgSrvr			JtsIsrvr			= null;
		boolean				JtsCloseConFlag		= false;	// True when this method opened the connection and must close it.
		String			    message				= null;			// Used when we form an exception.
		 String             ISEncoding        = CImageServer.ISEncoding;
		// SMS type XML for the debug log, with the password hidden.
		String maskedSMSTypeXML = maskPassword(SMSTypeXML);

		try
		{
			if(JtsCon == null && JtsAddress == null) {
				if (CImageServer.IsDebugLogEnabled)
				{
					// Each debug entry in this overload uses maskedSMSTypeXML and not SMSTypeXML.
					CImageServer.writeImageServerDebugLog(cabinetName,
							"Connection_Details: " +
									"<JtsCon>" + JtsCon + " </JtsCon> " +
									"<JtsAddress> " + JtsAddress + " </JtsAddress> " +
									"<PortId> " + PortId + " </PortId> " +
									"<sPortId> " + sPortId + " </sPortId> . " +
									"RegisterSite_MT = After NGOISRegisterSite_Input : " +
									"\r\n" +
									"\t<SiteName>" + SiteName + "</SiteName> " +
									"<SiteAddress> " + SiteAddress + " </SiteAddress> " +
									"<SiteId>" + SiteId + "</SiteId> " +
									"<SMSType>" + SMSType + "</SMSType> " +
									"<SMSTypeXML>" + maskedSMSTypeXML + "</SMSTypeXML>"
					);

				}
				CPISGeneral.ErrorLog_MT(
						3,                                          // Report a general error.
						-6001,                                      // Invalid connection parameters for TxnSrvr.
						"RegisterSite_MT",                          // Error in RegisterSite_MT execution.
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
						false,                                      // Don't send any mail.
						null);

				// Form the exception.
				message = "RegisterSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if(cabinetName == null) {
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,
							"Connection_Details: " +
									"<JtsCon>" + JtsCon + " </JtsCon> " +
									"<JtsAddress> " + JtsAddress + " </JtsAddress> " +
									"<PortId> " + PortId + " </PortId> " +
									"<sPortId> " + sPortId + " </sPortId> . " +
									"RegisterSite_MT = After NGOISRegisterSite_Input : " +
									"\r\n" +
									"\t<SiteName>" + SiteName + "</SiteName> " +
									"<SiteAddress> " + SiteAddress + " </SiteAddress> " +
									"<SiteId>" + SiteId + "</SiteId> " +
									"<SMSType>" + SMSType + "</SMSType> " +
									"<SMSTypeXML>" + maskedSMSTypeXML + "</SMSTypeXML>"
					);

				}

				CPISGeneral.ErrorLog_MT(
						3,                                          // Report a general error.
						-6001,                                      // Invalid connection parameters for TxnSrvr.
						"RegisterSite_MT",                          // Error in RegisterSite_MT execution.
						"Invalid cabinet name specified.",
						false,                                      // Don't send any mail.
						null);

				// Form the exception.
				message = "RegisterSite_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);
			}

			// The address and port checks apply only to type 1; other types may pass a null
			// address.
			if(SMSType == 1) {
				// The address limit is 49 characters; a null address also fails for type 1.
				if(SiteAddress == null || SiteAddress.length() > 49) {
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,
								"Connection_Details: " +
										"<JtsCon>" + JtsCon + " </JtsCon> " +
										"<JtsAddress> " + JtsAddress + " </JtsAddress> " +
										"<PortId> " + PortId + " </PortId> " +
										"<sPortId> " + sPortId + " </sPortId> . " +
										"RegisterSite_MT = After NGOISRegisterSite_Input : " +
										"\r\n" +
										"\t<SiteName>" + SiteName + "</SiteName> " +
										"<SiteAddress> " + SiteAddress + " </SiteAddress> " +
										"<SiteId>" + SiteId + "</SiteId> " +
										"<SMSType>" + SMSType + "</SMSType> " +
										"<SMSTypeXML>" + maskedSMSTypeXML + "</SMSTypeXML>"
						);

					}

					CPISGeneral.ErrorLog_MT(
							3,                                          // Report a general error.
							-6001,                                      // Invalid connection parameters for TxnSrvr.
							"RegisterSite_MT",                          // Error in RegisterSite_MT execution.
							"Invalid SiteAddress specified.",
							false,                                      // Don't send any mail.
							null);

					// Form the exception.
					message = "RegisterSite_MT : Invalid SiteAddress : " + SiteAddress + " specified.";
					throw new JPISException(-6001, message);
				}

				// PortId here is the Transaction Server port; a negative value such as -1 is
				// refused.
				if(PortId < 0 || PortId > 65535) {
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,
								"Connection_Details: " +
										"<JtsCon>" + JtsCon + " </JtsCon> " +
										"<JtsAddress> " + JtsAddress + " </JtsAddress> " +
										"<PortId> " + PortId + " </PortId> " +
										"<sPortId> " + sPortId + " </sPortId> . " +
										"RegisterSite_MT = After NGOISRegisterSite_Input : " +
										"\r\n" +
										"\t<SiteName>" + SiteName + "</SiteName> " +
										"<SiteAddress> " + SiteAddress + " </SiteAddress> " +
										"<SiteId>" + SiteId + "</SiteId> " +
										"<SMSType>" + SMSType + "</SMSType> " +
										"<SMSTypeXML>" + maskedSMSTypeXML + "</SMSTypeXML>"
						);

					}

					CPISGeneral.ErrorLog_MT(
							3,                                          // Report a general error.
							-6001,                                      // Invalid connection parameters for TxnSrvr.
							"RegisterSite_MT",                          // Error in RegisterSite_MT execution.
							"Invalid PortId specified.",
							false,                                      // Don't send any mail.
							null);

					// Form the exception.
					message = "RegisterSite_MT : Invalid PortId : " + PortId + " specified.";
					throw new JPISException(-6001, message);
				}
			}

			// This check applies to every type: at most 34 characters and not null.
			if(SiteName == null || SiteName.length() > 34) {
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,
							"Connection_Details: " +
									"<JtsCon>" + JtsCon + " </JtsCon> " +
									"<JtsAddress> " + JtsAddress + " </JtsAddress> " +
									"<PortId> " + PortId + " </PortId> " +
									"<sPortId> " + sPortId + " </sPortId> . " +
									"RegisterSite_MT = After NGOISRegisterSite_Input : " +
									"\r\n" +
									"\t<SiteName>" + SiteName + "</SiteName> " +
									"<SiteAddress> " + SiteAddress + " </SiteAddress> " +
									"<SiteId>" + SiteId + "</SiteId> " +
									"<SMSType>" + SMSType + "</SMSType> " +
									"<SMSTypeXML>" + maskedSMSTypeXML + "</SMSTypeXML>"
					);

				}

				CPISGeneral.ErrorLog_MT(
						3,                                          // Report a general error.
						-6001,                                      // Invalid connection parameters for TxnSrvr.
						"RegisterSite_MT",                          // Error in RegisterSite_MT execution.
						"Invalid SiteName specified.",
						false,                                      // Don't send any mail.
						null);

				// Form the exception.
				message = "RegisterSite_MT : Invalid SiteName : " + SiteName + " specified.";
				throw new JPISException(-6001, message);
			}

			// Check the output parameter 'SiteId'.
			if(SiteId == null){
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,
							"Connection_Details: " +
									"<JtsCon>" + JtsCon + " </JtsCon> " +
									"<JtsAddress> " + JtsAddress + " </JtsAddress> " +
									"<PortId> " + PortId + " </PortId> " +
									"<sPortId> " + sPortId + " </sPortId> . " +
									"RegisterSite_MT = After NGOISRegisterSite_Input : " +
									"\r\n" +
									"\t<SiteName>" + SiteName + "</SiteName> " +
									"<SiteAddress> " + SiteAddress + " </SiteAddress> " +
									"<SiteId>" + SiteId + "</SiteId> " +
									"<SMSType>" + SMSType + "</SMSType> " +
									"<SMSTypeXML>" + maskedSMSTypeXML + "</SMSTypeXML>"
					);

				}

				CPISGeneral.ErrorLog_MT(
						3,                                          // Report a general error.
						-6001,                                      // Invalid connection parameters for TxnSrvr.
						"RegisterSite_MT",                          // Error in RegisterSite_MT execution.
						"Invalid Output Parameter For SiteId:NULL specified",
						false,                                      // Don't send any mail.
						null);

				// Form the exception.
				message = "RegisterSite_MT : Invalid Output Parameter For SiteId:NULL specified";
				throw new JPISException(-6001, message);
			}

			// Receives the SQL status of the server calls.
			JPDBInteger oSQLStat  = new JPDBInteger();

			// Only if the given SMS is a layered one (SMS type 1), we must initiate a connection to it first
			// in order to register this current site.

			if(SMSType == 1) {
				hRemoteSMS = new CSMSRqstr();

				// Initiate the connection to the specified SMS.
				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,SiteAddress, sPortId, false, null);
			}

			// JNDI settings take priority over JtsCon and JtsAddress.
			if ( CImageServer.IsJNDI ) 
				{
					try	{
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
						JtsCloseConFlag = true;
					}  catch (JtsException JtsExcep) 
					{
						// A failed connect clears the handle; the flag stays false, so no close is
						// attempted.
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();

						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,
								"Connection_Details: " + 
								"<JtsCon>" + JtsCon + " </JtsCon> " + 
								"<JtsAddress> " +  JtsAddress + " </JtsAddress> " +
								"<PortId> " + PortId + " </PortId> " +
								"<sPortId> " + sPortId + " </sPortId> . " +
								"RegisterSite_MT = After NGOISRegisterSite_Input and JtsIsrvr.NGOConnectToServer failed : " + 
								"\r\n" +  
								"\t<SiteName>" + SiteName + "</SiteName> " + 
								"<SiteAddress> " +  SiteAddress + " </SiteAddress> " +
								"<SiteId>" +  SiteId  + "</SiteId> " +
								"<SMSType>" +  SMSType  + "</SMSType> " +
								"<SMSTypeXML>" +  maskedSMSTypeXML  + "</SMSTypeXML> " +
								"+ Cause when IsJNDI is true: " + JtsExcep + " Code: " + JtsCode
							);
						}

						CPISGeneral.ErrorLog_MT(
							5,     
							JtsCode,                               
							"RegisterSite_MT/NGOConnectToServer",  
							JtsExcep.errorMsg,
							false,                  					
							null, 
							JtsExcep);

						message = "RegisterSite_MT/NGOConnectToServer : " + JtsExcep.errorMsg;

						//Disconnect from the Remote Site.
						if(SMSType == 1)
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

						throw new JPISException(JtsCode, message);
					}	
				} else {	
					// Without JNDI, a direct connection is opened only when the caller gave no
					// JtsConnection.
					if ( JtsCon == null )	{
						try	{
							JtsIsrvr = new JtsImgSrvr(ISEncoding);
							JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
							JtsCloseConFlag = true;
						}  catch (JtsException JtsExcep) 
						{
							JtsIsrvr = null;
							int JtsCode = JtsExcep.getErrorCode();

							if (CImageServer.IsDebugLogEnabled)
							{
								CImageServer.writeImageServerDebugLog(cabinetName,
									"Connection_Details: " + 
									"<JtsCon>" + JtsCon + " </JtsCon> " + 
									"<JtsAddress> " +  JtsAddress + " </JtsAddress> " +
									"<PortId> " + PortId + " </PortId> " +
									"<sPortId> " + sPortId + " </sPortId> . " +
									"RegisterSite_MT = After NGOISRegisterSite_Input and JtsIsrvr.NGOConnectToServer failed : " + 
									"\r\n" +  
									"\t<SiteName>" + SiteName + "</SiteName> " + 
									"<SiteAddress> " +  SiteAddress + " </SiteAddress> " +
									"<SiteId>" +  SiteId  + "</SiteId> " +
									"<SMSType>" +  SMSType  + "</SMSType> " +
									"<SMSTypeXML>" +  maskedSMSTypeXML  + "</SMSTypeXML> " +
									"+ Cause when IsJNDI is false: " + JtsExcep + " Code: " + JtsCode
								);
							}

							CPISGeneral.ErrorLog_MT(
								5,     
								JtsCode,                               
								"RegisterSite_MT/NGOConnectToServer",  
								JtsExcep.errorMsg,
								false,                  					
								null, 
								JtsExcep);

							message = "RegisterSite_MT/NGOConnectToServer : " + JtsExcep.errorMsg;

							//Disconnect from the Remote Site.
							if(SMSType == 1)
								CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

							throw new JPISException(JtsCode, message);
						}	
					} else { 
						// JtsCon != null
						JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
						// The caller owns this connection, so it is not closed here.
					}	
				}		
 
			// SMSTypeXML is sent to the server unmasked; only the log copy is masked.
			try{	// 'try' block for JtsIsrvr.NGOISRegisterSite().
				// Register the Current Site in the Transaction Server DB.
				JtsIsrvr.NGOISRegisterSite(cabinetName, SiteAddress, sPortId, SiteName, SiteId, oSQLStat, SMSType, SMSTypeXML );
				
				// On a non-zero status the connection is closed if it was opened here, the type 1
				// session is released, and the status value becomes the exception code.
				if(oSQLStat.value != 0){
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,
								"Connection_Details: " +
										"<JtsCon>" + JtsCon + " </JtsCon> " +
										"<JtsAddress> " + JtsAddress + " </JtsAddress> " +
										"<PortId> " + PortId + " </PortId> " +
										"<sPortId> " + sPortId + " </sPortId> . " +
										"RegisterSite_MT = After NGOISRegisterSite is generate in DB : " +
										"\r\n" +
										"\t<SiteName>" + SiteName + "</SiteName> " +
										"<SiteAddress> " + SiteAddress + " </SiteAddress> " +
										"<SiteId>" + SiteId + "</SiteId> " +
										"<SMSType>" + SMSType + "</SMSType> " +
										"<SMSTypeXML>" + maskedSMSTypeXML + "</SMSTypeXML>"
						);

					}

					CPISGeneral.ErrorLog_MT(
							2,                                          // Report a DB error.
							oSQLStat.value,                             // NGOISRegisterSite() error code.
							"RegisterSite_MT/NGOISRegisterSite",        // Error in JtsIsrvr.NGOISRegisterSite() execution.
							oSQLStat.errorMsg,
							false,                                      // Don't send any mail.
							null);

					// Form the exception.
					message = "RegisterSite_MT/NGOISRegisterSite: " + oSQLStat.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					// Disconnect from the Remote Site.
					if(SMSType == 1)
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

					throw new JPISException(oSQLStat.value, message);
				}
			}catch(JtsException  Excep){
				// A transport failure is logged with its own code, then resources are released the
				// same way.
				int JtsCode = Excep.getErrorCode();

				message     = "RegisterSite_MT/NGOISRegisterSite: " + Excep.errorMsg;

				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,
							"Connection_Details: " +
									"<JtsCon>" + JtsCon + " </JtsCon> " +
									"<JtsAddress> " + JtsAddress + " </JtsAddress> " +
									"<PortId> " + PortId + " </PortId> " +
									"<sPortId> " + sPortId + " </sPortId> . " +
									"RegisterSite_MT = After NGOISRegisterSite is generate in DB : " +
									"\r\n" +
									"\t<SiteName>" + SiteName + "</SiteName> " +
									"<SiteAddress> " + SiteAddress + " </SiteAddress> " +
									"<SiteId>" + SiteId + "</SiteId> " +
									"<SMSType>" + SMSType + "</SMSType> " +
									"<SMSTypeXML>" + maskedSMSTypeXML + "</SMSTypeXML> " +
									"+ Cause when SiteDB failed: " + Excep + " Code: " + JtsCode
					);
				}

				CPISGeneral.ErrorLog_MT(
						5,                                          // Serious server error.
						JtsCode,                                    // NGOISRegisterSite() error code.
						"RegisterSite_MT/NGOISRegisterSite",        // Error in JtsIsrvr.NGOISRegisterSite() execution.
						message,
						false,                                      // Don't send any mail.
						null,
						Excep);

				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				// Disconnect from the Remote Site.
				if(SMSType == 1) {
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				}
				throw new JPISException(JtsCode, message);
			}

			//When the given site is a remotely layered server, we must successfully register this site in its SMS space.
			if(SMSType == 1){
				// Fill the structure that is to be used for ISRegisterSite_MT(...).
				JPISRecoverSite oSiteInfo = new JPISRecoverSite();
				// The id assigned above, so the remote SMS stores the same site id as the cabinet.
				oSiteInfo.m_sSiteId             = SiteId.value;
				oSiteInfo.m_strSiteAddress      = new String(SiteAddress);
				oSiteInfo.m_sPortId             = sPortId;
				oSiteInfo.m_strSiteName         = new String(SiteName);
				try{// try block for  CPISIOInterface.ISRegisterSite_MT(oSiteInfo, hRemoteSMS);
					// A refusal from the remote SMS leads to the rollback in the catch.
					CPISIOInterface.ISRegisterSite_MT(oSiteInfo, hRemoteSMS);
				}catch(JPISException ISExcep){
					//unregister the SiteInfo from the SiteDB.
					try{
						// Rollback of the cabinet record, because the remote registration failed.
						JtsIsrvr.NGOISUnRegisterSite(cabinetName, SiteId.value, oSQLStat);

						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,
									"Connection_Details: " +
											"<JtsCon>" + JtsCon + " </JtsCon> " +
											"<JtsAddress> " + JtsAddress + " </JtsAddress> " +
											"<PortId> " + PortId + " </PortId> " +
											"<sPortId> " + sPortId + " </sPortId> . " +
											"For SMS type 1: After CPISIOInterface.ISRegisterSite_MT failed and JtsIsrvr.NGOISUnRegisterSite executed" +
											"\r\n" +
											"\t<SiteName>" + SiteName + "</SiteName> " +
											"<SiteAddress> " + SiteAddress + " </SiteAddress> " +
											"<SiteId>" + SiteId + "</SiteId> " +
											"<SMSType>" + SMSType + "</SMSType> " +
											"<SMSTypeXML>" + maskedSMSTypeXML + "</SMSTypeXML> "+
											"+ Cause when SiteDB failed(ISExcep): " + ISExcep
							);
						}

						// A failed rollback takes precedence over ISExcep: the caller gets the
						// unregister status instead.
						if(oSQLStat.value != 0){
							CPISGeneral.ErrorLog_MT(
									2,                                                  // A DB error.
									oSQLStat.value,                                     // Error code returned by JtsIsrvr.NGOISUnRegisterSite() execution.
									"RegisterSite_MT/NGOISUnRegisterSite",              // Error in JtsIsrvr.NGOISUnRegisterSite() execution.
									oSQLStat.errorMsg,
									false,                                              // Don't send any mail.
									null);

							// Form the exception.
							message = "RegisterSite_MT/NGOISUnRegisterSite: " + oSQLStat.errorMsg;
							if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();

							// Disconnect from the Remote Site.
							if(SMSType == 1)
								CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

							throw new JPISException(oSQLStat.value, message);
						}
					}catch(JtsException  Excep){
						// A transport failure during rollback also replaces the remote error.
						int JtsCode = Excep.getErrorCode();

						message     = "RegisterSite_MT/NGOISUnRegisterSite: " + Excep.errorMsg;

						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,
									"Connection_Details: " +
											"<JtsCon>" + JtsCon + " </JtsCon> " +
											"<JtsAddress> " + JtsAddress + " </JtsAddress> " +
											"<PortId> " + PortId + " </PortId> " +
											"<sPortId> " + sPortId + " </sPortId> . " +
											" For SMS type 1: After CPISIOInterface.ISRegisterSite_MT failed and JtsIsrvr.NGOISUnRegisterSite executed : " +
											"\r\n" +
											"\t<SiteName>" + SiteName + "</SiteName> " +
											"<SiteAddress> " + SiteAddress + " </SiteAddress> " +
											"<SiteId>" + SiteId + "</SiteId> " +
											"<SMSType>" + SMSType + "</SMSType> " +
											"<SMSTypeXML>" + maskedSMSTypeXML + "</SMSTypeXML> " +
											"+ Cause when SiteDB failed: " + Excep + " Code: " + JtsCode
							);
						}

						// Serious server error.
						CPISGeneral.ErrorLog_MT(
								5,                                                  // Serious server error.
								JtsCode,                                            // NGOISUnRegisterSite() error code.
								"RegisterSite_MT/NGOISUnRegisterSite",              // Error in JtsIsrvr.NGOISUnRegisterSite() execution.
								message,
								false,                                              // Don't send any mail.
								null,
								Excep);

						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();

						// Disconnect from the Remote Site.
						if(SMSType == 1)
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

						throw new JPISException(JtsCode, message);
					}

					// Disconnect from the JtsServer.
					if(JtsCloseConFlag) 
						JtsIsrvr.NGOCloseConnection();

					// ISRegisterSite_MT() failed and the site was unregistered from the SiteDB above:
					// disconnect from the remote server and pass the error on to the caller.
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					throw ISExcep;                                          // An PISException.
				}
			}

			// Disconnect from the JtsServer.
			if(JtsCloseConFlag) 
				JtsIsrvr.NGOCloseConnection();

			// Disconnect from the Remote Site.
			if( SMSType == 1) 
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

		}	catch(Exception e) 
		  {
			// Catch-all: -1000 is passed both as ErrorLog_MT's first argument and as the error
			// code.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(
				-1000,
				-1000,
				"RegisterSite_MT/Exception",
				e.getMessage(),
				false,
				null,
				e);

			// Form the exception.
			message = "RegisterSite_MT/Exception : " + e.getMessage();

			if(JtsCloseConFlag) 
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		  }
		catch (Error er) 
		 {
			// Same handling for an Error, with its message kept in the text.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(
				-1000,
				-1000,
				"RegisterSite_MT/Error",
				er.getMessage(),
				false,
				null,
				 er);

			// Form the exception.
			message = "RegisterSite_MT/Error : " + er.getMessage();

			if(JtsCloseConFlag) 
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		 }
	}


    /**
     * Changes a site's stored address, port and name over its own or the caller's Transaction
     * Server connection. It reads the stored address and port with NGOISCheckSite, merges in the
     * caller's non-blank values, connects to the remote SMS there, sends NGOISChangeSiteProperty
     * (results go into oSiteInfo) and disconnects. This form reads no SMS type and connects to a
     * remote SMS for every site.
     */
    public static void ChangeSiteProperty_MT(JtsConnection JtsCon,
                                             String JtsAddress,
                                             short JTSPortId,
                                             String cabinetName,
                                             String SiteAddress,
                                             short PortId, String SiteName,
                                             short SiteId,
                                             Vector oSiteInfo)
            throws JPISException {
        // Seeded with the caller's values and handed to NGOISCheckSite before they are read.
        JPDBString iSiteAddress = new JPDBString(SiteAddress);
        JPDBShort iportId = new JPDBShort(PortId);
        CSMSRqstr hRemoteSMS = null;
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        try {
            // A connection source is required even when JNDI is configured; with both null the
            // call fails with -6001.
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3,
                                        -6001,
                                        "ChangeSiteProperty_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                        false, null);
                message = "ChangeSiteProperty_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }

            // JTSPortId is the Transaction Server port; a negative value such as -1 is refused.
            if (JTSPortId < 0 || JTSPortId > 65535) {
                CPISGeneral.ErrorLog_MT(3,
                                        -6001,
                                        "ChangeSiteProperty_MT", "Invalid PortId specified for Transaction Server.",
                                        false, null);
                message = "ChangeSiteProperty_MT: Invalid Invalid PortId : " +
                        JTSPortId + " specified for Transaction Server.";
                throw new JPISException(-6001, message);
            }
            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3,
                                        -6001,
                                        "ChangeSiteProperty_MT", "Invalid cabinet name specified.", false,
                                        null);
                message = "ChangeSiteProperty_MT : Invalid Cabinet Name : " +
                        cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }
            // Site id 0 passes; only negative ids are refused.
            if (SiteId < 0) {
                CPISGeneral.ErrorLog_MT(3,
                                        -6001,
                                        "ChangeSiteProperty_MT", "Invalid SiteId specified.", false, null);
                message = "ChangeSiteProperty_MT : Invalid SiteId : " +
                        SiteId + " specified.";
                throw new JPISException(-6001, message);
            }
            // oSiteInfo receives the change results, so a null vector is refused before
            // connecting.
            if (oSiteInfo == null) {
                CPISGeneral.ErrorLog_MT(3,
                                        -6001,
                                        "ChangeSiteProperty_MT", "Invalid Output Parameter For SiteInfo:NULL specified",
                                        false, null);
                message = "ChangeSiteProperty_MT : Invalid Output Parameter For SiteInfo:NULL specified";
                throw new JPISException(-6001, message);
            }
            JPDBInteger oSQLStat = new JPDBInteger();
            //create an object of CSMSRqstr class & make RS call to remoteSMS
            hRemoteSMS = new CSMSRqstr();
            // The requester created above is not connected yet, so the connect failures below only
            // log and throw.
            if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);

                        JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
                                                    CImageServer.ISJndiContextFactory,
                                                    CImageServer.ISLookupBean,
                                                    CImageServer.ISUrlPackagePrefix,
                                                    CImageServer.
                                                    ISPartitionName);

                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5,
                                            JtsCode,
                                            "ChangeSiteProperty_MT/NGOConnectToServer", JtsExcep.errorMsg,
                                            false, null, JtsExcep);
                    message = "ChangeSiteProperty_MT/NGOConnectToServer : " +
                            JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else if (JtsCon == null) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(JtsAddress, JTSPortId, 0);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5,
                                            JtsCode,
                                            "ChangeSiteProperty_MT/NGOConnectToServer", JtsExcep.errorMsg,
                                            false, null, JtsExcep);
                    message = "ChangeSiteProperty_MT/NGOConnectToServer : " +
                            JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else {
                // Wraps the caller's connection; JtsCloseConFlag stays false, so it is not closed
                // here.
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }
            try {
                // This lookup returns only the stored address and port. A failure here closes the
                // Transaction Server connection but needs no SMS disconnect, since none has been
                // opened yet.
                JtsIsrvr.NGOISCheckSite(cabinetName, SiteId, iSiteAddress,
                                        iportId, oSQLStat);
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2,
                                            oSQLStat.value,
                                            "ChangeSiteProperty_MT/NGOISCheckSite", oSQLStat.errorMsg, false,
                                            null);
                    message = "ChangeSiteProperty_MT/NGOISCheckSite: " +
                            oSQLStat.errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(oSQLStat.value, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                message = "ChangeSiteProperty_MT/NGOISCheckSite: " +
                        Excep.errorMsg;
                CPISGeneral.ErrorLog_MT(5,
                                        JtsCode,
                                        "ChangeSiteProperty_MT/NGOISCheckSite", message, false, null,
                                        Excep);
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(JtsCode, message);
            }
            // Taken before the merge below overwrites the holders.
            String OldSiteAddress = iSiteAddress.value;
            short OldPortId = iportId.value;
            // The caller's address replaces the stored one only when it is non-empty and does not
            // start with a NUL character. Otherwise the address read back by the site check is
            // sent unchanged.
            if (SiteAddress != null && SiteAddress.length() > 0 &&
                SiteAddress.charAt(0) != '\0') {
                iSiteAddress.value = SiteAddress;
            }
            // A port of 0 or below keeps the stored port. For example, 0 keeps the value
            // NGOISCheckSite returned, while 5000 replaces it.
            if (PortId > 0 && PortId <= 65535) {
                iportId.value = PortId;
            }
            // The remote SMS is reached at the merged address and port.
            CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS, iSiteAddress.value,
                                                    iportId.value, false, null);
            try {
                // Sends the merged address and port with SiteName; oSiteInfo receives the results.
                JtsIsrvr.NGOISChangeSiteProperty(cabinetName,
                                                 iSiteAddress.value,
                                                 iportId.value, SiteName,
                                                 SiteId, oSQLStat, oSiteInfo);
                // On a non-zero status the connection is closed if it was opened here and the SMS
                // session is released before the throw.
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2,
                                            oSQLStat.value,
                                            "ChangeSiteProperty_MT/NGOISChangeSiteProperty", oSQLStat.errorMsg,
                                            false, null);
                    message = "ChangeSiteProperty_MT/NGOISChangeSiteProperty: " +
                            oSQLStat.errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
                            false, null);
                    throw new JPISException(oSQLStat.value, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                message = "ChangeSiteProperty_MT/NGOISChangeSiteProperty: " +
                        Excep.errorMsg;
                CPISGeneral.ErrorLog_MT(5,
                                        JtsCode,
                                        "ChangeSiteProperty_MT/NGOISChangeSiteProperty", message, false, null,
                                        Excep);
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false,
                        null);
                throw new JPISException(JtsCode, message);
            }
            // Normal disconnect. If it fails, the Transaction Server connection is still closed
            // before the error goes on.
            try {
                CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false,
                        null);
            } catch (JPISException ISExcep) {
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw ISExcep;
            }
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            return;
        } catch (Exception e) {
            // Any Exception reaching this point becomes a JPISException with code -1000.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                                    "ChangeSiteProperty_MT/Exception", e.getMessage(), false, null, e);
            message = "ChangeSiteProperty_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            // Errors get the same -1000 conversion.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                                    "ChangeSiteProperty_MT/Error", er.getMessage(), false, null, er);
            message = "ChangeSiteProperty_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        }
    }

    /**
     * Key-based form. The site's SMS type is read from the server, and only a type 1 site gets the
     * address and port merge and a remote SMS connection. strAccessKey and strSecK go straight to
     * NGOISChangeSiteProperty together with the type read back.
     */
    public static void ChangeSiteProperty_MT(JtsConnection JtsCon,
                                             String JtsAddress,
                                             short JTSPortId,
                                             String cabinetName,
                                             String SiteAddress,
                                             short PortId, String SiteName,
                                             short SiteId,
                                             Vector oSiteInfo,
            String strAccessKey, String strSecK)
            throws JPISException {
        JPDBString iSiteAddress = new JPDBString(SiteAddress);
        JPDBShort iportId = new JPDBShort(PortId);
        CSMSRqstr hRemoteSMS = null;
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        try {
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3,
                                        -6001,
                                        "ChangeSiteProperty_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                        false, null);
                message = "ChangeSiteProperty_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }

            // The Transaction Server port must not be negative.
            if (JTSPortId < 0 || JTSPortId > 65535) {
                CPISGeneral.ErrorLog_MT(3,
                                        -6001,
                                        "ChangeSiteProperty_MT", "Invalid PortId specified for Transaction Server.",
                                        false, null);
                message = "ChangeSiteProperty_MT: Invalid Invalid PortId : " +
                        JTSPortId + " specified for Transaction Server.";
                throw new JPISException(-6001, message);
            }
            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3,
                                        -6001,
                                        "ChangeSiteProperty_MT", "Invalid cabinet name specified.", false,
                                        null);
                message = "ChangeSiteProperty_MT : Invalid Cabinet Name : " +
                        cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }
            // Site id 0 is accepted; negative ids fail.
            if (SiteId < 0) {
                CPISGeneral.ErrorLog_MT(3,
                                        -6001,
                                        "ChangeSiteProperty_MT", "Invalid SiteId specified.", false, null);
                message = "ChangeSiteProperty_MT : Invalid SiteId : " +
                        SiteId + " specified.";
                throw new JPISException(-6001, message);
            }
            if (oSiteInfo == null) {
                CPISGeneral.ErrorLog_MT(3,
                                        -6001,
                                        "ChangeSiteProperty_MT", "Invalid Output Parameter For SiteInfo:NULL specified",
                                        false, null);
                message = "ChangeSiteProperty_MT : Invalid Output Parameter For SiteInfo:NULL specified";
                throw new JPISException(-6001, message);
            }
            JPDBInteger oSQLStat = new JPDBInteger();
            // Holds the site's SMS type after NGOISCheckSite; its value decides below whether a
            // remote SMS is involved.
            JPDBShort oSMSType = new JPDBShort();
            JPDBString oSMSTYpeXML = new JPDBString();

            // JNDI settings take priority over the caller's connection.
            if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);

                        JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
                                                    CImageServer.ISJndiContextFactory,
                                                    CImageServer.ISLookupBean,
                                                    CImageServer.ISUrlPackagePrefix,
                                                    CImageServer.
                                                    ISPartitionName);

                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5,
                                            JtsCode,
                                            "ChangeSiteProperty_MT/NGOConnectToServer", JtsExcep.errorMsg,
                                            false, null, JtsExcep);
                    message = "ChangeSiteProperty_MT/NGOConnectToServer : " +
                            JtsExcep.errorMsg;
                    if(hRemoteSMS!=null)
                        CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
                            false, null);
                    throw new JPISException(JtsCode, message);
                }
            } else if (JtsCon == null) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(JtsAddress, JTSPortId, 0);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5,
                                            JtsCode,
                                            "ChangeSiteProperty_MT/NGOConnectToServer", JtsExcep.errorMsg,
                                            false, null, JtsExcep);
                    message = "ChangeSiteProperty_MT/NGOConnectToServer : " +
                            JtsExcep.errorMsg;
                    if(hRemoteSMS!=null)
                        CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
                            false, null);
                    throw new JPISException(JtsCode, message);
                }
            } else {
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }
            try {
                // This lookup returns the SMS type and type XML as well as the stored address and
                // port, and passes the flag 'N' alongside SiteId.
                JtsIsrvr.NGOISCheckSite(cabinetName, SiteId,'N', iSiteAddress,
                                        iportId, oSQLStat,oSMSType,oSMSTYpeXML);
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2,
                                            oSQLStat.value,
                                            "ChangeSiteProperty_MT/NGOISCheckSite", oSQLStat.errorMsg, false,
                                            null);
                    message = "ChangeSiteProperty_MT/NGOISCheckSite: " +
                            oSQLStat.errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    if(hRemoteSMS!=null)
                        CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
                            false, null);
                    throw new JPISException(oSQLStat.value, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                message = "ChangeSiteProperty_MT/NGOISCheckSite: " +
                        Excep.errorMsg;
                CPISGeneral.ErrorLog_MT(5,
                                        JtsCode,
                                        "ChangeSiteProperty_MT/NGOISCheckSite", message, false, null,
                                        Excep);
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                if(hRemoteSMS!=null)
                    CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false,
                        null);
                throw new JPISException(JtsCode, message);
            }
            String OldSiteAddress = iSiteAddress.value;
            short OldPortId = iportId.value;
            // For a site whose type is not 1, neither the merge nor a remote connection happens.
            // The stored address and port are sent back unchanged, and the caller's SiteAddress
            // and PortId have no effect.
            if(oSMSType.value==1) {
                if (SiteAddress != null && SiteAddress.length() > 0 &&
                    SiteAddress.charAt(0) != '\0') {
                    iSiteAddress.value = SiteAddress;
                }
                if (PortId > 0 && PortId <= 65535) {
                    iportId.value = PortId;
                }
                // only an SMS of type 1 is reached through a remote SMS connection, at the merged
                // address and port
                hRemoteSMS = new CSMSRqstr();
                // hRemoteSMS becomes non-null only on this path, and the later null checks rely on
                // that to decide whether to disconnect.
                CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS, iSiteAddress.value,
                                                        iportId.value, false, null);
            }
            try {
                // Passes the SMS type read back and the two keys as given.
                JtsIsrvr.NGOISChangeSiteProperty(cabinetName,
                                                 iSiteAddress.value,
                                                 iportId.value, SiteName,
                                                 SiteId, oSQLStat, oSiteInfo,oSMSType.value,strAccessKey, strSecK);
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2,
                                            oSQLStat.value,
                                            "ChangeSiteProperty_MT/NGOISChangeSiteProperty", oSQLStat.errorMsg,
                                            false, null);
                    message = "ChangeSiteProperty_MT/NGOISChangeSiteProperty: " +
                            oSQLStat.errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    if(hRemoteSMS!=null)
                        CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
                            false, null);
                    throw new JPISException(oSQLStat.value, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                message = "ChangeSiteProperty_MT/NGOISChangeSiteProperty: " +
                        Excep.errorMsg;
                CPISGeneral.ErrorLog_MT(5,
                                        JtsCode,
                                        "ChangeSiteProperty_MT/NGOISChangeSiteProperty", message, false, null,
                                        Excep);
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                if(hRemoteSMS!=null)
                    CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false,
                        null);
                throw new JPISException(JtsCode, message);
            }
            // Disconnects only when a remote session was opened for a type 1 site.
            if(hRemoteSMS!=null) {
                try {
                    CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false,
                        null);
                } catch (JPISException ISExcep) {
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw ISExcep;
                }
            }
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            return;
        } catch (Exception e) {
            // Catch-all conversion to code -1000.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                                    "ChangeSiteProperty_MT/Exception", e.getMessage(), false, null, e);
            message = "ChangeSiteProperty_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                                    "ChangeSiteProperty_MT/Error", er.getMessage(), false, null, er);
            message = "ChangeSiteProperty_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        }
    }


	/** Internal class used by CImageServer class for Registering/UnRegistering/Checking statuses of various Sites, Volumes and Managed Objects.
	 * It also perfroms various configuration tasks for the above functionalities */
 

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

		
		// Namespace form of the property change. The lookup, the type 1 merge and the remote
		// connect match the key form, but user name, password and namespace are sent to
		// NGOISChangeSiteProperty.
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
			// Site id 0 passes here.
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
			// Output of NGOISCheckSite; its value selects whether a remote SMS is involved.
			JPDBShort oSMSType = new JPDBShort();
			JPDBString oSMSTYpeXML  = new JPDBString();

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
					//	Disconnect from 'remote' sms.
					if ( hRemoteSMS != null )
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT ( hRemoteSMS, false, null );
					throw new JPISException (JtsCode, message);
				}
			}
			else	// Direct connection to the Transaction Server
			{
				// A direct connection is made only when no JtsConnection was supplied and JNDI is
				// off.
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
					JtsIsrvr = new JtsImgSrvr( JtsCon, ISEncoding );
				}
			}

			// Check if the site specified by SiteId is present on the Image Server or not.
			try
			{
				// Check before change: an unknown SiteId fails here, before any remote connection
				// exists.
				JtsIsrvr.NGOISCheckSite ( cabinetName,
									 SiteId, 'N', iSiteAddress, iportId, 
									 oSQLStat, oSMSType, oSMSTYpeXML );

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

			// Site address and port as stored before the change.
			String OldSiteAddress = iSiteAddress.value;
			short OldPortId = iportId.value;
			// Type 1 only: non-blank caller values replace the stored ones, and the remote SMS is
			// contacted at the result. For other types, the stored values are sent back as read.
			if ( oSMSType.value == 1 )
			{
		
				if ( ( SiteAddress != null ) && ( SiteAddress.length() > 0 ) && ( SiteAddress.charAt(0) != '\0' ) )
					iSiteAddress.value = SiteAddress;
				// For example, PortId 0 keeps the stored port, while PortId 4500 replaces it.
				if ( ( PortId > 0 ) && ( PortId <= 65535 ) )
					iportId.value = PortId;
				//	Connect to the 'remote' sms at the merged address and port.
				hRemoteSMS = new CSMSRqstr ();
				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,	iSiteAddress.value, iportId.value, false, null );
			}
			try
			{	
				// Sends the merged or stored values together with the type and the three
				// credentials; oSiteInfo receives the results.
				JtsIsrvr.NGOISChangeSiteProperty ( cabinetName, iSiteAddress.value,
									iportId.value, SiteName, SiteId, oSQLStat, oSiteInfo,
									oSMSType.value,strUserName,strUserPassword,strNameSpace) ;

				// On a non-zero status the connection is closed if owned, and the remote session
				// is released when one was opened.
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
				// A failed disconnect still closes the Transaction Server connection before the
				// exception goes on.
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
			// Any Exception reaching here becomes code -1000 after logging.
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

		// Type-XML form of the property change. It follows the same flow as the namespace form,
		// but sends SMSTypeXML in place of separate credentials.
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
			// Only negative site ids are refused.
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

			// JNDI settings take priority over the caller's connection.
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
					// No remote session exists yet, so a connect failure only logs and throws.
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
					JtsIsrvr = new JtsImgSrvr( JtsCon, ISEncoding );
				}
			}

			// Check if the site specified by SiteId is present on the Image Server or not.
			try
			{
				// A failed lookup only closes the connection; no SMS session is open at this
				// point.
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

			// Type 1 sites get the merge and a remote connection; other types keep the stored
			// address and port.
			if ( oSMSType.value == 1 )
			{
				if ( ( SiteAddress != null ) && ( SiteAddress.length() > 0 ) && ( SiteAddress.charAt(0) != '\0' ) )
					iSiteAddress.value = SiteAddress;
				if ( ( PortId > 0 ) && ( PortId <= 65535 ) )
					iportId.value = PortId;
				//	Connect to the 'remote' sms at the merged address and port.
				hRemoteSMS = new CSMSRqstr ();
				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,	iSiteAddress.value, iportId.value, false, null );
			}
			try
			{
				// SMSTypeXML goes to the server as given, together with the type read back.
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
				// A failed final disconnect still closes an owned connection before rethrowing.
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
			// Catch-all conversion to -1000.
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


	/**
	*This class contains Methods for Site Operations.
	*/
	
    /*
	**	Prototype :	
	**
	**		public static void ChangeSiteProperty_MT(JtsConnection JtsCon,String JtsAddress,short JTSPortId,String cabinetName,String SiteAddress,short PortId,String SiteName,short SiteId,
	**						  Vector oSiteInfo,String SMSTypeXML,char roleBasedAccess,String region) throws JPISException
	**
	**	Description :
	**
	**		This function Modifies existing property of Site in cabinet.
	**
	**	Parameters :
	**		JtsCon				: Connection handle to JTS server
	**		JtsAddress			: Alternate connection parameter to connect JTS Server directly via java program.
	**		JTSPortId			: Port Number to connect JTS  Server
	**		cabinetName			: Name of the cabinet that holds the site.
	**		SiteAddress			: Address of the Site whose Information should be modified.
	**		PortId 				: Port of the Site whose Information should be modified.
	**		SiteName			: Site Name whose Information should be modified.
	**		SiteId 				: Unique Id of the Site whose Information should be modified.
	**		oSiteInfo			: Vector of contructs of Site property type, passed by reference.
	**		SMSTypeXML			: SMS type specific input XML.
	**		roleBasedAccess		: 'Y' if rolebased Acccess to be done For Site ; 'N' if rolebased Acccess  not to be done For Site.
	**		region				: Region of the Site.
	**		
	**	Return values :
	**		none.
	**
	**	Exceptions :
	**		Communication Exceptions, System Generated exceptions or User Application based Exceptions.
	*/  
	public static void ChangeSiteProperty_MT(JtsConnection JtsCon,String JtsAddress,short JTSPortId,String cabinetName,String SiteAddress,short PortId,String SiteName,short SiteId,
											Vector oSiteInfo,String SMSTypeXML,char roleBasedAccess,String region) throws JPISException{

		// Role-based form: adds roleBasedAccess and region to NGOISChangeSiteProperty. The lookup,
		// the type 1 merge and the remote connect follow the same order as the other typed forms.
		JPDBString iSiteAddress=new JPDBString((String)SiteAddress); 		
		JPDBShort iportId=new JPDBShort((short)PortId); 
		CSMSRqstr hRemoteSMS = null;
            	JtsImgSrvr JtsIsrvr=null;					
		boolean JtsCloseConFlag=false;
    		String message=null;
		String ISEncoding=(String)CImageServer.ISEncoding;
		try{
			if((JtsCon==null && JtsAddress==null) ){
				CPISGeneral.ErrorLog_MT(3,-6001,"ChangeSiteProperty_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message="ChangeSiteProperty_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw (new JPISException(-6001,message));			
			}
			if(JTSPortId<0 || JTSPortId> 65535){
				CPISGeneral.ErrorLog_MT(3,-6001,"ChangeSiteProperty_MT", "Invalid PortId specified for Transaction Server.",false,null);
				message = "ChangeSiteProperty_MT: Invalid Invalid PortId : "+JTSPortId+" specified for Transaction Server." ;
				throw (new JPISException(-6001,message));			
			}
    		 	if(cabinetName==null){
				CPISGeneral.ErrorLog_MT(3,-6001,"ChangeSiteProperty_MT", "Invalid cabinet name specified.",false,null);
				message = "ChangeSiteProperty_MT : Invalid Cabinet Name : "+cabinetName+" specified." ;
				throw (new JPISException(-6001,message));			
    		 	}
    		 	// Site id 0 passes; negative ids are refused.
    		 	if(SiteId<0){
				CPISGeneral.ErrorLog_MT(3,-6001,"ChangeSiteProperty_MT", "Invalid SiteId specified.",false,null);
				message = "ChangeSiteProperty_MT : Invalid SiteId : "+SiteId+" specified." ;
				throw (new JPISException(-6001,message));			
    		 	}
				if(oSiteInfo==null){
				CPISGeneral.ErrorLog_MT(3,-6001,"ChangeSiteProperty_MT", "Invalid Output Parameter For SiteInfo:NULL specified",false,null);
				message = "ChangeSiteProperty_MT : Invalid Output Parameter For SiteInfo:NULL specified";
				throw (new JPISException(-6001,message));			
				}	

				JPDBInteger oSQLStat= new JPDBInteger(); 
				JPDBShort oSMSType= new JPDBShort(); 
				JPDBString oSMSTypeXML= new JPDBString(); 


				// JNDI settings take priority over JtsCon and JtsAddress.
				if(CImageServer.IsJNDI==true){
					try{
						JtsIsrvr=new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag=true;
					}
					catch(JtsException JtsExcep){
						JtsIsrvr=null;
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeSiteProperty_MT/NGOConnectToServer",JtsExcep.errorMsg,false,null,JtsExcep);
						message="ChangeSiteProperty_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
						throw (new JPISException(JtsCode,message));
					}
				}

				else{
					if(JtsCon==null){
						try{
							JtsIsrvr=new JtsImgSrvr(ISEncoding);
							JtsIsrvr.NGOConnectToServer(JtsAddress,JTSPortId,0);
							JtsCloseConFlag=true;
						}
						catch(JtsException JtsExcep){
							JtsIsrvr=null;
							int JtsCode = JtsExcep.getErrorCode();
							CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeSiteProperty_MT/NGOConnectToServer",JtsExcep.errorMsg,false,null,JtsExcep);
							message="ChangeSiteProperty_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
							throw (new JPISException(JtsCode,message));
						}
					}	
					else
						JtsIsrvr=new JtsImgSrvr(JtsCon,ISEncoding);
				}

				try{
					// The lookup supplies the stored address, port and SMS type. A failure here
					// has no SMS session to release.
					JtsIsrvr.NGOISCheckSite(cabinetName,SiteId,(char)'N',iSiteAddress,iportId,oSQLStat,oSMSType,oSMSTypeXML);
					if(oSQLStat.value!=0){
						CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"ChangeSiteProperty_MT/NGOISCheckSite", oSQLStat.errorMsg,false,null);			
						message="ChangeSiteProperty_MT/NGOISCheckSite: "+oSQLStat.errorMsg;
						if(JtsCloseConFlag==true)
							JtsIsrvr.NGOCloseConnection() ;
						throw (new JPISException(oSQLStat.value,message));			
					}
				}
				catch(JtsException Excep){
					int JtsCode = Excep.getErrorCode();
					message="ChangeSiteProperty_MT/NGOISCheckSite: "+Excep.errorMsg;
					CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeSiteProperty_MT/NGOISCheckSite",message,false,null,Excep);
					if(JtsCloseConFlag==true)
						JtsIsrvr.NGOCloseConnection() ;
					throw (new JPISException(JtsCode,message));

				}
				// The merge and the remote connect happen only for a type 1 site.
				if(oSMSType.value==1){
					
					if(((SiteAddress!=null && SiteAddress.length()>0) && SiteAddress.charAt(0)!='\0'))
						iSiteAddress.value =  SiteAddress ;
					if( (PortId>0 && PortId<=65535) )
						iportId.value =PortId;
					// Remote SMS: connect to it at the merged address and port
					hRemoteSMS = new CSMSRqstr();
					CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,iSiteAddress.value,iportId.value,false,null);
				}
				try{
					// Sends roleBasedAccess and region with the merged values and the caller's
					// SMSTypeXML.
					JtsIsrvr.NGOISChangeSiteProperty(cabinetName,iSiteAddress.value,iportId.value,SiteName,SiteId,oSQLStat,oSiteInfo,oSMSType.value,SMSTypeXML,roleBasedAccess,region);

					if(oSQLStat.value!=0){
						CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"ChangeSiteProperty_MT/NGOISChangeSiteProperty", oSQLStat.errorMsg,false,null);			
						message="ChangeSiteProperty_MT/NGOISChangeSiteProperty: "+oSQLStat.errorMsg;
						if(JtsCloseConFlag==true)
							JtsIsrvr.NGOCloseConnection() ;
						if(hRemoteSMS!=null)
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null) ;
						throw (new JPISException(oSQLStat.value,message));			
					}
				}
				catch(JtsException Excep){
					int JtsCode = Excep.getErrorCode();
					message="ChangeSiteProperty_MT/NGOISChangeSiteProperty: "+Excep.errorMsg;
					CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeSiteProperty_MT/NGOISChangeSiteProperty",message,false,null,Excep);
					if(JtsCloseConFlag==true)
						JtsIsrvr.NGOCloseConnection() ;
						if(hRemoteSMS!=null)
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null) ;
					throw (new JPISException(JtsCode,message));
				}
				// Only a type 1 site reaches this disconnect with a session; for other types
				// hRemoteSMS is still null.
				if(hRemoteSMS!=null){
					try{
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null) ;				
					}
					catch(JPISException ISExcep){
						if(JtsCloseConFlag==true)
							JtsIsrvr.NGOCloseConnection() ;
						throw (ISExcep);
					}
				}	

				if(JtsCloseConFlag==true)
					JtsIsrvr.NGOCloseConnection() ;
		}

		catch(Exception e){
			// -1000 is passed as both the first argument and the code, as in the other catch-alls.
			int JtsCode  = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"ChangeSiteProperty_MT/Exception",e.getMessage(),false,null,e);
			message="ChangeSiteProperty_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag==true)
				JtsIsrvr.NGOCloseConnection() ;		
			throw (new JPISException(JtsCode,message));			
		}
		catch(Error er){
			int JtsCode  = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"ChangeSiteProperty_MT/Error",er.getMessage(),false,null,er);
			message="ChangeSiteProperty_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag==true)
				JtsIsrvr.NGOCloseConnection() ;
			throw (new JPISException(JtsCode,message));			
		}
	}

    /*
	**	Prototype :	
	**
	**		public static void WebProcessForSite_MT(JtsConnection JtsCon,String JtsAddress,short PortId,String cabinetName,short SiteId,String WebAddress,short WebPort,short WebProcessid,JPDBString oWebAddress,JPDBShort oWebPort) throws JPISException
	**
	**	Description :
	**
	**		This function sets the web process of a Site in cabinet.
	**
	**	Parameters :
	**		JtsCon				: Connection handle to JTS server
	**		JtsAddress			: Alternate connection parameter to connect JTS Server directly via java program.
	**		PortId				: Port Number to connect JTS  Server
	**		cabinetName			: Name of the cabinet that holds the site.
	**		SiteId				: SiteId of the Site whose Information should be modified.
	**		WebAddress			: Address of the Web Which will give or take image
	**		WebPort 			: Port of the Web Which will give or take image.
	**		WebProcessid		: Flag carrying information about Push or Pull (1 to 3).
	**							  For 1 and 3 "WebAddress" and "WebPort" are mandatory.
	**		oWebAddress			: Web address returned for the Site.
	**		oWebPort			: Web port returned for the Site.
	**		
	**	Return values :
	**		none.
	**
	**	Exceptions :
	**		Communication Exceptions, System Generated exceptions or User Application based Exceptions.
	*/  
   
    public static void WebProcessForSite_MT(JtsConnection JtsCon,String JtsAddress,short PortId,String cabinetName,short SiteId,String WebAddress,short WebPort,short WebProcessid,JPDBString oWebAddress,JPDBShort oWebPort) throws JPISException{
			
            // Sets a site's web process through NGOISWebProcessForSite after validating the
            // inputs, using its own or the caller's Transaction Server connection. No remote SMS
            // is involved. oWebAddress and oWebPort are handed to the server call as output
            // holders.
            JtsImgSrvr JtsIsrvr=null;					
			boolean JtsCloseConFlag=false;
    		String message=null;
		String ISEncoding=(String)CImageServer.ISEncoding;
		try{
			if((JtsCon==null && JtsAddress==null) ){
				CPISGeneral.ErrorLog_MT(3,-6001,"WebProcessForSite_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message="WebProcessForSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw (new JPISException(-6001,message));			
			}
			// PortId here is the Transaction Server port; negative values are refused.
			if(PortId<0 || PortId> 65535){
				CPISGeneral.ErrorLog_MT(3,-6001,"WebProcessForSite_MT", "Invalid PortId specified for Transaction Server.",false,null);
				message = "WebProcessForSite_MT: Invalid Invalid PortId : "+PortId+" specified for Transaction Server." ;
				throw (new JPISException(-6001,message));			
			}
			if(cabinetName==null){
				CPISGeneral.ErrorLog_MT(3,-6001,"WebProcessForSite_MT", "Invalid cabinet name specified.",false,null);
				message = "WebProcessForSite_MT : Invalid Cabinet Name : "+cabinetName+" specified." ;
				throw (new JPISException(-6001,message));			
			}
			// Stricter than the property changes: site id 0 is refused as well as negative ids, so
			// 1 is the lowest id accepted.
			if( SiteId<=0  ){
				CPISGeneral.ErrorLog_MT(3,-6001,"WebProcessForSite_MT", "Invalid SiteId specified.",false,null);
				message = "WebProcessForSite_MT : Invalid SiteId  : "+SiteId+"specified ." ;
				throw (new JPISException(-6001,message));			
			}
			// The web process id must be 1, 2 or 3; 0 and 4 both fail.
			if(WebProcessid<1 || WebProcessid>3 ){
				CPISGeneral.ErrorLog_MT(3,-6001,"WebProcessForSite_MT", "Invalid Web Id specified.",false,null);
				message = "Invalid Web Id : "+WebProcessid+" specified." ;
				throw (new JPISException(-6001,message));			
			}
			// The address and port are required only for process ids 1 and 3. With 2, a null
			// WebAddress and any WebPort pass.
			if(WebProcessid == 1 || WebProcessid == 3){
				// Same 49-character limit as a site address; null fails for ids 1 and 3.
				if( WebAddress==null || WebAddress.length()>49 ){
					CPISGeneral.ErrorLog_MT(3,-6001,"WebProcessForSite_MT", "Invalid SiteAddress specified.",false,null);
					message = "WebProcessForSite_MT : Invalid WebAddress : "+WebAddress+" specified." ;
					throw (new JPISException(-6001,message));			
				}
				if(WebPort<0 || WebPort>65535){
					CPISGeneral.ErrorLog_MT(3,-6001,"WebProcessForSite_MT", "Invalid PortId specified.",false,null);
					message = "WebProcessForSite_MT : Invalid PortId : "+WebPort+" specified." ;
					throw (new JPISException(-6001,message));			
				}
			}
			// Both output holders must exist because they are passed to the server call for its
			// results.
			if(oWebAddress==null){
				CPISGeneral.ErrorLog_MT(3,-6001,"WebProcessForSite_MT", "Invalid Output Parameter For SiteName:NULL specified.",false,null);
				message = "WebProcessForSite_MT : Invalid Output Parameter For SiteName: "+oWebAddress+"specified ." ;
				throw (new JPISException(-6001,message));			
			}
			if(oWebPort==null){
				CPISGeneral.ErrorLog_MT(3,-6001,"WebProcessForSite_MT", "Invalid Output Parameter For SiteName:NULL specified.",false,null);
				message = "WebProcessForSite_MT : Invalid Output Parameter For SiteName: "+oWebPort+"specified ." ;
				throw (new JPISException(-6001,message));			
			}
			JPDBInteger oSQLStat= new JPDBInteger(); 
			// JNDI settings take priority over the caller's connection.
			if(CImageServer.IsJNDI==true){
				try{
					
                	JtsIsrvr=new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag=true;
				}
				catch(JtsException JtsExcep){
					JtsIsrvr=null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"WebProcessForSite_MT/NGOConnectToServer",JtsExcep.errorMsg,false,null,JtsExcep);
					message="WebProcessForSite_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw (new JPISException(JtsCode,message));
				}
			}
			else{
				if(JtsCon==null){
					try{
						JtsIsrvr=new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
						JtsCloseConFlag=true;
					}
					catch(JtsException JtsExcep){
						JtsIsrvr=null;
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"WebProcessForSite_MT/NGOConnectToServer",JtsExcep.errorMsg,false,null,JtsExcep);
						message="WebProcessForSite_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
						throw (new JPISException(JtsCode,message));
					}
				}	
				else
					JtsIsrvr=new JtsImgSrvr(JtsCon,ISEncoding);
			}
			try{
					
				// Sends the web address, web port and process id. WebAddress may be null here when
				// WebProcessid is 2.
				JtsIsrvr.NGOISWebProcessForSite(cabinetName,(short)SiteId,WebAddress,WebPort,WebProcessid,oWebAddress,oWebPort,oSQLStat);
				// On a non-zero status the owned connection is closed and the status value becomes
				// the exception code.
				if(oSQLStat.value!=0){
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"WebProcessForSite_MT/NGOISWebProcessForSite", oSQLStat.errorMsg,false,null);			
					message="WebProcessForSite_MT/NGOISWebProcessForSite : "+oSQLStat.errorMsg;
					if(JtsCloseConFlag==true)
						JtsIsrvr.NGOCloseConnection() ;
					throw (new JPISException(oSQLStat.value,message));			
				}
				
			}
			catch(JtsException Excep){
					int JtsCode = Excep.getErrorCode();
					message="WebProcessForSite_MT/NGOISWebProcessForSite: "+Excep.errorMsg;
					CPISGeneral.ErrorLog_MT(5,JtsCode,"WebProcessForSite_MT/NGOISWebProcessForSite",message,false,null,Excep);
					if(JtsCloseConFlag==true)
						JtsIsrvr.NGOCloseConnection() ;
					throw (new JPISException(JtsCode,message));

			}
			// Closed only when this method opened the connection.
			if(JtsCloseConFlag==true)
				JtsIsrvr.NGOCloseConnection() ;
		}
		catch(Exception e){
			// Any Exception reaching here becomes code -1000 after logging.
			int JtsCode  = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"WebProcessForSite_MT/Exception",e.getMessage(),false,null,e);
			message="WebProcessForSite_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag==true)
				JtsIsrvr.NGOCloseConnection() ;
			throw (new JPISException(JtsCode,message));			
		}
		catch(Error er){
			int JtsCode  = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"WebProcessForSite_MT/Error",er.getMessage(),false,null,er);
			message="WebProcessForSite_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag==true)
				JtsIsrvr.NGOCloseConnection() ;
			throw (new JPISException(JtsCode,message));			
		}

	}	

	// Builds the SMS type XML from the access and secret keys and registers the site with it.
	public static void RegisterSite_MT(JtsConnection JtsCon,String JtsAddress,short PortId,String cabinetName,String SiteAddress,short sPortId,String SiteName,JPDBShort SiteId,short SMSType,String strAccessKey,String strSecretKey,char roleBasedAccess,String region,String vPCEndpoint)  throws JPISException{
		// Builder for the type XML; a blank or null key adds no element.
		StringBuilder smsTypeInputXML = new StringBuilder();
        if (strAccessKey != null && !strAccessKey.trim().isEmpty()) {
            smsTypeInputXML.append("<UserName>").append(strAccessKey).append("</UserName>");
        }
        if (strSecretKey != null && !strSecretKey.trim().isEmpty()) {
            smsTypeInputXML.append("<Password>").append(strSecretKey).append("</Password>");
        }
        // Goes to the thirteen-argument overload, which also sends roleBasedAccess, region and
        // vPCEndpoint.
        RegisterSite_MT(JtsCon,JtsAddress,PortId,cabinetName,SiteAddress,sPortId,SiteName,SiteId,SMSType,smsTypeInputXML.toString(),roleBasedAccess,region,vPCEndpoint);
    }


/**
 * Validates the inputs, connects to the image server (and, for SMS type 1, to the
 * remote SMS), registers the site and returns the new site id in SiteId.
 */
public static void RegisterSite_MT(JtsConnection JtsCon, String JtsAddress,
									  short PortId, String cabinetName,
									  String SiteAddress, short sPortId,
									  String SiteName, JPDBShort SiteId,
									  short SMSType, String smsXml,
									  char roleBasedAccess, String region, String vPCEndpoint)
															throws JPISException
	{
		// Adds vPCEndpoint to the roleBasedAccess flow: the type 1 checks, the remote connect,
		// NGOISRegisterSite with every value, then remote registration with rollback.
		CSMSRqstr hRemoteSMS = null;
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;  // Error Message
		// The server receives the XML as given; smsXml is only written to the debug log from here on, with the password hidden.
		String smsTypeXml = smsXml;
		smsXml = maskPassword(smsXml);
		String ISEncoding = CImageServer.ISEncoding;

		try
		{
			if (JtsCon == null && JtsAddress == null)
			{
				if (CImageServer.IsDebugLogEnabled)
				{
					// vPCEndpoint is appended at the end of this debug entry, after the masked
					// smsXml.
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"+
							"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
							"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
							"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
									"<VPCEndpoint>"+vPCEndpoint+"</VPCEndpoint>");
				}

				CPISGeneral.ErrorLog_MT(3,-6001,
							   "RegisterSite_MT",
							   "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
							   false,null);
				message = "RegisterSite_MT : " +
						  "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";

				throw new JPISException(-6001,message);
			}

			if (cabinetName == null)
			{
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"+
							"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
							"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
							"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
							"<VPCEndpoint>"+vPCEndpoint+"</VPCEndpoint>");
				}

				CPISGeneral.ErrorLog_MT(3, -6001,
							   "RegisterSite_MT",
							   "Invalid cabinet name specified.",
							   false,null);

				message = "RegisterSite_MT : " +
						  "Invalid Cabinet Name : " + cabinetName + " specified.";

				throw new JPISException(-6001, message);
			}

			// Type 1 only: the address must be non-null and at most 49 characters.
			if ((SMSType == 1) &&
				((SiteAddress == null) ||
				(SiteAddress.length() > 49)))
			{
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"+
							"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
							"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
							"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
							"<VPCEndpoint>"+vPCEndpoint+"</VPCEndpoint>");
				}

				CPISGeneral.ErrorLog_MT(3, -6001,
							   "RegisterSite_MT",
							   "Invalid SiteAddress specified.",
							   false,null);

				message = "RegisterSite_MT : " +
						  "Invalid SiteAddress : " + SiteAddress + " specified.";

				throw new JPISException(-6001, message);
			}

			// Type 1 only: the range test is on PortId, the Transaction Server port, and a
			// negative value fails.
			if ((SMSType == 1) &&
				((PortId < 0) ||
				(PortId > 65535)))
			{
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"+
							"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
							"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
							"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
							"<VPCEndpoint>"+vPCEndpoint+"</VPCEndpoint>");
				}

				CPISGeneral.ErrorLog_MT(3, -6001,
							   "RegisterSite_MT",
							   "Invalid PortId specified.",
							   false,null);

				message = "RegisterSite_MT : " +
						  "Invalid PortId : " + PortId + " specified.";

				throw new JPISException(-6001, message);
			}

			// This check applies to every type: at most 34 characters and not null.
			if ((SiteName == null) ||
				(SiteName.length() > 34))
			{
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"+
							"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
							"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
							"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
							"<VPCEndpoint>"+vPCEndpoint+"</VPCEndpoint>");
				}

				CPISGeneral.ErrorLog_MT(3, -6001,
							   "RegisterSite_MT",
							   "Invalid SiteName specified.",
							   false,null);

				message = "RegisterSite_MT : " +
						  "Invalid SiteName : " + SiteName + " specified.";

				throw new JPISException(-6001, message);
			}

			if (SiteId == null)
			{
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"+
							"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
							"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
							"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
							" <VPCEndpoint>"+vPCEndpoint+"</VPCEndpoint>");
				}

				CPISGeneral.ErrorLog_MT(3, -6001,
							   "RegisterSite_MT",
							   "Invalid Output Parameter For " +
							   "SiteId:NULL specified",
							   false,null);

				 message = "RegisterSite_MT : " +
						   "Invalid Output Parameter For SiteId:NULL specified";
				throw new JPISException(-6001, message);
			}

			/**************************************************

			connect to the remote sms

			**************************************************/
			JPDBInteger oSQLStat = new JPDBInteger();

			// The remote SMS session for type 1 is opened before the Transaction Server
			// connection.
			if (SMSType == 1)
			{
				hRemoteSMS = new CSMSRqstr();
				/*connect to the remote server*/
				CPISIOInterface.ISConnectToRemoteSMS_MT(
												  hRemoteSMS,
												  SiteAddress,
												  sPortId,
												  false,
												  null);
			}

			/**************************************************

					connect to the ngo server

			**************************************************/
			if (CImageServer.IsJNDI)
			{
				// JNDI configuration takes priority over the caller's connection.
				try
				{
					 JtsIsrvr = new JtsImgSrvr(ISEncoding);

					 JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
												 CImageServer.ISJndiContextFactory,
												 CImageServer.ISLookupBean,
												 CImageServer.ISUrlPackagePrefix,
												 CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
	
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input and JtsIsrvr.NGOConnectToServer failed : \r\n"+
								"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
								"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
								"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
								" . Cause when IsJNDI is true: "+JtsExcep+" Code: "+ JtsCode+"<VPCEndpoint>"+vPCEndpoint+"</VPCEndpoint>");
					}
	
					CPISGeneral.ErrorLog_MT(5, JtsCode,
									"RegisterSite_MT/NGOConnectToServer",
									JtsExcep.errorMsg,
									false,null,JtsExcep);

					message = "RegisterSite_MT/NGOConnectToServer : " +
						JtsExcep.errorMsg;


					// Releases the SMS session opened above, because the connect failed.
					if (SMSType == 1)
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
															 false,
															 null);
	
					throw new JPISException(JtsCode,message);
				}
			}
			else
			{
				if (JtsCon == null)
				{
					/* try to establish a new connection */
					try
					{
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
	
						JtsIsrvr.NGOConnectToServer(JtsAddress,
												PortId,
												0);
						JtsCloseConFlag = true;
					}
					catch (JtsException JtsExcep)
					{
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
	
						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input and JtsIsrvr.NGOConnectToServer failed : \r\n"+
									"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
									"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
									"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
									" . Cause when IsJNDI is false: "+JtsExcep+" Code: "+ JtsCode+"<VPCEndpoint>"+vPCEndpoint+"</VPCEndpoint>");
						}
	
						CPISGeneral.ErrorLog_MT(5, JtsCode,
										"RegisterSite_MT/NGOConnectToServer",
										JtsExcep.errorMsg,
										false,null,JtsExcep);
	
						message = "RegisterSite_MT/NGOConnectToServer : " +
							JtsExcep.errorMsg;

						if (SMSType == 1)
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
																 false,
																 null);
	
						throw new JPISException(JtsCode,message);
					}
				}
				else
				{
					// The caller's connection is wrapped; JtsCloseConFlag stays false, so it is
					// left open.
					JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
				}
			}

			/**************************************************

					register the new site id

			**************************************************/
			try
			{
				// Registers with smsTypeXml, the unmasked copy, plus roleBasedAccess, region and
				// vPCEndpoint; SiteId receives the new id.
				JtsIsrvr.NGOISRegisterSite(cabinetName,
								   SiteAddress,
								   sPortId,
								   SiteName,
								   SiteId,
								   oSQLStat,
								   SMSType,
								   smsTypeXml,
								   roleBasedAccess,
								   region,
								   vPCEndpoint);
				/*check for error */
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
								   "RegisterSite_MT/NGOISRegisterSite",
								   oSQLStat.errorMsg,
								   false,null);

					message = "RegisterSite_MT/NGOISRegisterSite: " +
							  oSQLStat.errorMsg;
					
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					if (SMSType == 1)
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
															 false,
															 null);

					throw new JPISException(oSQLStat.value,
											 message);
				}
			}
			catch(JtsException Excep)
			{
				// A transport failure during registration writes a debug entry that includes the
				// endpoint, then releases both resources.
				int JtsCode = Excep.getErrorCode();

				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = After NGOISRegisterSite is generated in DB : \r\n"+
							"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
							"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
							"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
							" . Cause : "+Excep+" Code: "+ JtsCode+"<VPCEndpoint>"+vPCEndpoint+"</VPCEndpoint>");
				}

				message = "RegisterSite_MT/NGOISRegisterSite: " + Excep.errorMsg ;
					
				CPISGeneral.ErrorLog_MT(5, JtsCode,
								"RegisterSite_MT/NGOISRegisterSite",
								message,
								false,null,Excep);

				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				if (SMSType == 1)
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
														 false,
														 null);

				throw new JPISException(JtsCode,message);
			}

			/**************************************************

						register the site to the sms

			**************************************************/
			
			// Only SMS type 1 registers the site with the remote SMS
			if (SMSType == 1)
			{
				JPISRecoverSite oSiteInfo = new JPISRecoverSite();

				// Carries the newly assigned id to the remote SMS.
				oSiteInfo.m_sSiteId = SiteId.value;
				oSiteInfo.m_strSiteAddress = new String(SiteAddress);
				oSiteInfo.m_sPortId = sPortId;
				oSiteInfo.m_strSiteName = new String(SiteName);

				try
				{ 
					// If the remote SMS refuses the site, the catch removes the cabinet record
					// again.
					CPISIOInterface.ISRegisterSite_MT(oSiteInfo,
														  hRemoteSMS);
				}
				catch (JPISException ISExcep)
				{
					// roll back the site registered in the database
					try
					{
						// Rollback runs on the same connection as the registration.
						JtsIsrvr.NGOISUnRegisterSite(cabinetName, SiteId.value, oSQLStat);

						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = For SMS type 1: After NGOISRegisterSite_Input and After NGOISRegisterSite is generated in DB but CPISIOInterface.ISRegisterSite_MT failed and JtsIsrvr.NGOISUnRegisterSite executed  : \r\n"+
									"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
									"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
									"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
									" . Cause (IsExcep): "+ISExcep);
						}

						// A failed rollback is what the caller gets; ISExcep is not rethrown on
						// this path.
						if (oSQLStat.value != 0)
						{
							CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
										   "RegisterSite_MT/NGOISUnRegisterSite",
										   oSQLStat.errorMsg,
										   false,null);

							message = "RegisterSite_MT/NGOISUnRegisterSite: " +
									  oSQLStat.errorMsg;

							if (JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();

							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
																 false,
																 null);

							throw new JPISException(oSQLStat.value,
													 message);
						}
					}
					catch(JtsException Excep)
					{
						// A transport failure during rollback replaces the remote error with its
						// own code.
						int JtsCode = Excep.getErrorCode();
	
						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = For SMS type 1: After NGOISRegisterSite_Input and After NGOISRegisterSite is generated in DB but CPISIOInterface.ISRegisterSite_MT failed and JtsIsrvr.NGOISUnRegisterSite executed  : \r\n"+
									"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
									"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
									"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
									" . Cause : "+Excep+" Code: "+ JtsCode);
						}
	
						message = "RegisterSite_MT/NGOISUnRegisterSite: " + Excep.errorMsg ;
							
						CPISGeneral.ErrorLog_MT(5, JtsCode,
										"RegisterSite_MT/NGOISUnRegisterSite",
										message,
										false,null,Excep);

						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();

						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
															 false,
															 null);
	
						throw new JPISException(JtsCode,message);
					}

					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
														 false,
														 null);

					// The rollback is done, so the remote error is rethrown unchanged.
					throw ISExcep;
				}
			}

			// Success: close the connection if owned, then release the type 1 session.
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			if (SMSType == 1)
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
													 false,
													 null);

		}//end of try
		catch (Exception e)
		{
			// Any Exception reaching here is logged and rethrown with code -1000.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000,JtsCode,
						   "RegisterSite_MT/Exception",e.getMessage(),
						   false,null,e);

		 	message = "RegisterSite_MT/Exception : " +
					  e.getMessage();

			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
						
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000,JtsCode,
						   "RegisterSite_MT/Error",er.getMessage(),
						   false,null,er);

		 	message = "RegisterSite_MT/Error : " +
					  er.getMessage();

			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
						
			throw new JPISException(JtsCode,message);
		}
   }//RegisterSite_MT


	
    // Edit Existing Site Properties
public static void ChangeSiteProperty_MT (JtsConnection JtsCon, 
							 String  JtsAddress, 
							 short  JTSPortId, 
							 String  cabinetName, 
							 String  SiteAddress,
							 short   PortId,
							 String  SiteName,
							 short   SiteId, 
                             Vector   oSiteInfo,
							 String  SMSTypeXML,
			                 char  roleBasedAccess,
							 String region,
							 String vPCEndpoint)throws JPISException {
		  // vPCEndpoint form of the property change. It reads the stored address, port and type;
		  // for type 1 it merges the caller's values and connects RSMSObj there. It then sends
		  // everything, including roleBasedAccess, region and vPCEndpoint, to
		  // NGOISChangeSiteProperty.
		  JPDBString  iSiteAddress  = new JPDBString (SiteAddress);
		  JPDBShort   iportId       = new JPDBShort  (PortId);
	
		  // Remote SMS requester, created only for type 1 sites; whether it is null tells the
		  // later steps whether to disconnect.
		  CSMSRqstr RSMSObj = null;

		  JtsImgSrvr JtsIsrvr = null;
		  boolean    JtsCloseConFlag = false;
          String Message = null;
		  String ISEncoding = CImageServer.ISEncoding;
        
        try {
			
			if ((JtsCon == null) &&  
			    (JtsAddress == null)  ) {
				CPISGeneral.ErrorLog_MT (3,
							 -6001,
							 "ChangeSiteProperty_MT",
							 "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", 
							 false, null);
				Message = "ChangeSiteProperty_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, Message); 
			}

			// The Transaction Server port must not be negative.
			if ( (JTSPortId < 0) ||
				 (JTSPortId > 65535) ) {
				CPISGeneral.ErrorLog_MT (3,
							 -6001,
							 "ChangeSiteProperty_MT",
							 "Invalid PortId specified for Transaction Server.", 
							 false, null);
				Message = "ChangeSiteProperty_MT: Invalid Invalid PortId : " +
					      JTSPortId +" specified for Transaction Server.";
				throw new JPISException(-6001, Message); 
			}


			if  ( cabinetName == null) {
				CPISGeneral.ErrorLog_MT(  3, 
							  -6001, 
							  "ChangeSiteProperty_MT", 
							  "Invalid cabinet name specified.", 
							  false, null);
				Message = "ChangeSiteProperty_MT : Invalid Cabinet Name : " +			                  				cabinetName + " specified.";
				throw new JPISException(-6001, Message);
			}
		
		    // Site id 0 passes; only negative ids fail.
		    if ( SiteId < 0 ) {
				CPISGeneral.ErrorLog_MT(  3, 
							  -6001, 
							  "ChangeSiteProperty_MT", 
							  "Invalid SiteId specified.", 
							  false, null);
				Message = "ChangeSiteProperty_MT : Invalid SiteId : " + 			                  				SiteId + " specified.";
				throw new JPISException(-6001, Message);
			}

			if ( oSiteInfo == null ) {
				CPISGeneral.ErrorLog_MT(  3, 
							  -6001, 
							  "ChangeSiteProperty_MT", 
							  "Invalid Output Parameter For SiteInfo:NULL specified", 
							  false, null);
				Message = "ChangeSiteProperty_MT : Invalid Output Parameter For SiteInfo:NULL specified";
				throw new JPISException(-6001, Message);
			}
			
			
            JPDBInteger oSQLStat                 = new JPDBInteger ();
			JPDBShort   oSMSType                 = new JPDBShort   ();
			JPDBString  oSMSTypeXML              = new JPDBString  ();
			

/*****************************************************************************
*				J T S			
*****************************************************************************/
			if ( CImageServer.IsJNDI ) {
				// JNDI settings take priority over JtsCon and JtsAddress.
				try {	
					JtsIsrvr = new JtsImgSrvr (ISEncoding);
					JtsIsrvr.NGOConnectToServer (CImageServer.ISProviderURL,
							CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean,
							CImageServer.ISUrlPackagePrefix,
							CImageServer.ISPartitionName);
					
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode  = JtsExcep.getErrorCode ();
					CPISGeneral.ErrorLog_MT (5,
							JtsCode,
							"ChangeSiteProperty_MT/NGOConnectToServer",
							JtsExcep.errorMsg, false, null, JtsExcep);
                    Message = "ChangeSiteProperty_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					throw new JPISException (JtsCode, Message);
				}		
			}
			else {
				if ( JtsCon  == null )   {
										
					try {
						JtsIsrvr = new JtsImgSrvr (ISEncoding);					
						JtsIsrvr.NGOConnectToServer (JtsAddress, JTSPortId, 0);					
						JtsCloseConFlag = true;
					}
					catch (JtsException JtsExcep) {	
						
						JtsIsrvr = null;
						int JtsCode  = JtsExcep.getErrorCode ();
						CPISGeneral.ErrorLog_MT (5,
								JtsCode,
								"ChangeSiteProperty_MT/NGOConnectToServer",
								JtsExcep.errorMsg, false, null, JtsExcep);
                        Message = "ChangeSiteProperty_MT/NGOConnectToServer : " 									 + JtsExcep.errorMsg;
						throw new JPISException (JtsCode, Message);
					}
				}
				else {
					// The caller's connection is wrapped without taking ownership.
					JtsIsrvr = new JtsImgSrvr (JtsCon, ISEncoding);
				}
			}
			
/*****************************************************************************
*				J T S			
*****************************************************************************/
        // Call NGOISCheckSite to get the IP Address and Port Id from 
	    // storage table against SiteId when Current SMSType is Remote SMS 	    
		try {    
			// The lookup runs for every type and supplies the stored address and port that the
			// merge starts from.
			JtsIsrvr.NGOISCheckSite( cabinetName,
		 				 SiteId,
		 				 'N',
		 				 iSiteAddress,
				                 iportId,
                				 oSQLStat,
                				 oSMSType,
							     oSMSTypeXML);
			
			if (oSQLStat.value != 0) {
				CPISGeneral.ErrorLog_MT(  2, 
							              oSQLStat.value, 
							              "ChangeSiteProperty_MT/NGOISCheckSite", 
							              oSQLStat.errorMsg, false, null);
				Message = "ChangeSiteProperty_MT/NGOISCheckSite: " +
					      oSQLStat.errorMsg;
                if ( JtsCloseConFlag ) {
					JtsIsrvr.NGOCloseConnection ();
				}
				throw new JPISException (oSQLStat.value, Message);
			}
		}
        catch(JtsException Excep) {
            int JtsCode  = Excep.getErrorCode ();
			Message = "ChangeSiteProperty_MT/NGOISCheckSite: " +
				      Excep.errorMsg;
			CPISGeneral.ErrorLog_MT (5,
					                 JtsCode,
                                     "ChangeSiteProperty_MT/NGOISCheckSite", 
                                     Message,
					                 false, null, Excep);
            if ( JtsCloseConFlag ) {
				JtsIsrvr.NGOCloseConnection ();
			}
			throw new JPISException (JtsCode, Message);
        }
		 // Type 1 only. The empty branches mean: keep the stored address when SiteAddress is null,
		 // empty or starts with NUL, and take SiteAddress otherwise.
		 if ((oSMSType.value == 1)) {
              if (((SiteAddress == null)  ||
		   		   (SiteAddress.length() <= 0) || 
		   		   (SiteAddress.charAt(0) == '\0' ))){
		   		 }
		   		 else{
 		  		    iSiteAddress.value = SiteAddress;
 		  		 }
              // Keeps the stored port when PortId is 0 or below; for example, 0 keeps it and 7000
              // replaces it.
              if (((PortId <= 0) ||(PortId > 65535))) {
		  		 }
		  		 else {
 			    	    iportId.value  = PortId;
 		  		 }
			/* Check for RSMS Availability && Connect to SMS at the merged address and port */

			 RSMSObj = new CSMSRqstr();
			 // Connects at the merged address and port before the change is sent.
			 CPISIOInterface.ISConnectToRemoteSMS_MT ( RSMSObj,
			                          iSiteAddress.value,       // A. Address
                                      iportId.value,            // Port Id
                                      false,             // Do Disconnect(Secondary)
                                       null);
            }

         /*
         /	Update the properties of the site
         */

		try {
			// Sends the merged values with the type read back, the caller's SMSTypeXML,
			// roleBasedAccess, region and vPCEndpoint.
			JtsIsrvr.NGOISChangeSiteProperty(  cabinetName,
							   iSiteAddress.value,
							   iportId.value,
							   SiteName,
							   SiteId,
							   oSQLStat,
							   oSiteInfo,
							   oSMSType.value,
							   SMSTypeXML,
		 					   roleBasedAccess,
		 					   region,
		 					   vPCEndpoint);
			
			if (oSQLStat.value != 0) {
				CPISGeneral.ErrorLog_MT(  2, 
						              oSQLStat.value, 
						              "ChangeSiteProperty_MT/NGOISChangeSiteProperty", 
						              oSQLStat.errorMsg, false, null);
				Message = "ChangeSiteProperty_MT/NGOISChangeSiteProperty: " + 
					      oSQLStat.errorMsg;
                if ( JtsCloseConFlag ) {
					JtsIsrvr.NGOCloseConnection ();
				}
	         // Only a type 1 call has an open RSMSObj to release.
	         if ( RSMSObj != null ) {
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT (
						RSMSObj,false, null);
				}
				throw new JPISException (oSQLStat.value, Message);
			}
		}
		catch(JtsException Excep) {
            int JtsCode  = Excep.getErrorCode ();
			Message = "ChangeSiteProperty_MT/NGOISChangeSiteProperty: " + 
				      Excep.errorMsg;
			CPISGeneral.ErrorLog_MT (5,
					                           JtsCode,
						                       "ChangeSiteProperty_MT/NGOISChangeSiteProperty", 
                                               Message,
							                   false, null, Excep);
            if ( JtsCloseConFlag ) {
					JtsIsrvr.NGOCloseConnection ();
			}
            
            if ( RSMSObj != null ) {
					 CPISIOInterface.ISDisconnectFromRemoteSMS_MT (
                                  		      RSMSObj,false, null);
			}
			throw new JPISException (JtsCode, Message);
			
		}
    
	/*
	/	Disconnect SMS if the current SMS is Remote 
	*/ 
         if(RSMSObj != null)
		 {
                        // A failed final disconnect still closes an owned connection before
                        // rethrowing.
                        try {
                                CPISIOInterface.ISDisconnectFromRemoteSMS_MT (
                                 							RSMSObj, false, null);
                        }
                        catch (JPISException ISExcep) {
                            if ( JtsCloseConFlag ) {
									JtsIsrvr.NGOCloseConnection ();
							}
                            throw ISExcep;
                        }
         }
                    /* Closing Connection to JTS */
		        if ( JtsCloseConFlag ) {
					JtsIsrvr.NGOCloseConnection ();
				}
				return;
                    }
                    catch (Exception e) {
                       // Any Exception reaching here is logged and converted to code -1000.
                       int ErrorCode = -1000;
                       CPISGeneral.ErrorLog_MT(ErrorCode, ErrorCode, 
						                  "ChangeSiteProperty_MT/Exception",
					                          e.getMessage(), false, null, e);
                        Message     = "ChangeSiteProperty_MT/Exception : " + e.getMessage();
			                if ( JtsCloseConFlag ) {
									JtsIsrvr.NGOCloseConnection ();
							}     
			                throw new JPISException (ErrorCode, Message);
                    }
                    catch (Error er) {
                        // An Error is converted the same way, with its message kept in the text.
                        int ErrorCode = -1000;
                       CPISGeneral.ErrorLog_MT(ErrorCode, ErrorCode, 
						                  "ChangeSiteProperty_MT/Error",
			            er.getMessage(), false, null, er);
                        Message     = "ChangeSiteProperty_MT/Error : " + er.getMessage();
			                if ( JtsCloseConFlag ) {
									JtsIsrvr.NGOCloseConnection ();
							}     
			                throw new JPISException (ErrorCode, Message);
                    }
	   }

}
