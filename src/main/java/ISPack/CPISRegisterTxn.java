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

/**
 * Cabinet-level site and SMS connection transactions; each method validates its input, logs the
 * failure through CPISGeneral.ErrorLog and throws CImageServer.oExcep.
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
    JPDBInteger  oSQLStat;		    /* JPDBInteger to hold the return code from SPs */
    CSMSRqstr    hRemoteSMS = null ;
    JPISRecoverSite oSiteInfo;

    if(cabinetName == null)
    {
        CPISGeneral.ErrorLog(3,-6001,
                             "RegisterSite","Invalid cabinetName specified" );
        throw CImageServer.oExcep;
    }

    JPISCabinetName.setCabinetName(cabinetName);

    // Addresses longer than 49 characters are rejected before any connection or cabinet call is
    // made.
    if((SiteAddress == null) || (SiteAddress.length()>49) )
    {
        CPISGeneral.ErrorLog(3,-6001,
                             "RegisterSite","Invalid SiteAddress specified" );
        throw CImageServer.oExcep;
    }

    if(!(PortId>=0 && PortId <=65535))
    {
        CPISGeneral.ErrorLog(3,-6001,
                             "RegisterSite","Invalid PortId specified" );
        throw CImageServer.oExcep;
    }

    // Site names are limited to 34 characters.
    if((SiteName == null) || (SiteName.length()>34) )
    {
        CPISGeneral.ErrorLog(3,-6001,
                             "RegisterSite","Invalid SiteName specified" );
        throw CImageServer.oExcep;
    }

    // SiteId is an output holder and must be supplied by the caller.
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
        CPISGeneral.ErrorLog( 3, -6003,
                              "RegisterSite","No connection with Transaction Server");
        throw CImageServer.oExcep;
    }

	oSQLStat = new JPDBInteger();
	hRemoteSMS = new CSMSRqstr();

    // The remote SMS is connected before the cabinet registration, so every failure path below
    // must disconnect hRemoteSMS before throwing.
    CPISIOInterface.ISConnectToRemoteSMS(hRemoteSMS,SiteAddress,PortId);
    try
    {
        // On success SiteId.value holds the id the cabinet assigned; a nonzero oSQLStat means
        // nothing was registered and only the connection needs releasing.
        CImageServer.JtsIsrvr.NGOISRegisterSite( cabinetName, SiteAddress,
                                               PortId, SiteName, SiteId, oSQLStat);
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
        int JtsCode = JtsExcep.getErrorCode();
        CPISGeneral.ErrorLog(5,JtsCode,"RegisterSite",
                                 JtsExcep.errorMsg);
        CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
        throw CImageServer.oExcep;
    }

    /*--------------- Site registration with other sites will start here -----*/

    oSiteInfo = new JPISRecoverSite();

    oSiteInfo.m_sSiteId = SiteId.value;
    oSiteInfo.m_strSiteAddress = new String(SiteAddress);
    oSiteInfo.m_sPortId = PortId;
    oSiteInfo.m_strSiteName = new String(SiteName);

    try
    {
        // Only reached after the cabinet has assigned SiteId, so the propagated record carries the
        // id from NGOISRegisterSite.
        CPISIOInterface.ISRegisterSite(oSiteInfo,hRemoteSMS);
    }
    catch(JPISException ISExcep)
    {
        /*----------------ISRegisterSite failed, unregister the site to
                          roll back the site registration ---- */
        try
        {
            // Propagation to other sites failed after the cabinet already holds the new site, so
            // the row is removed again to keep the cabinet and the sites in step.
            CImageServer.JtsIsrvr.NGOISUnRegisterSite( cabinetName,
                                                  SiteId.value, oSQLStat);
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
            int JtsCode = JtsExcep.getErrorCode();
            CPISGeneral.ErrorLog(5,JtsCode,"RegisterSite",
                                 JtsExcep.errorMsg);
            CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
            throw CImageServer.oExcep;
        }
        CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
        // Rethrows the original propagation failure rather than an unregister error, so the caller
        // sees why registration failed; the rollback succeeded at this point.
        throw ISExcep;
    }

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
   JPDBString oSiteAddress;
   JPDBShort  oPortId;
   String OldSiteAddress;
   short OldPortId;
   JPDBInteger oSQLStat;
   CSMSRqstr    hRemoteSMS = null ;

   oSiteAddress = new JPDBString(SiteAddress);
   oPortId = new JPDBShort(PortId);

   if(cabinetName == null)
   {
       CPISGeneral.ErrorLog(3,-6001,
                            "ChangeSiteProperty","Invalid cabinetName specified" );
       throw CImageServer.oExcep;
   }

   JPISCabinetName.setCabinetName(cabinetName);

   if(SiteId<0 )
   {
       CPISGeneral.ErrorLog(3,-6001,
                            "ChangeSiteProperty","Invalid PortId specified" );
       throw CImageServer.oExcep;
   }

   if(oSiteInfo == null)
   {
       CPISGeneral.ErrorLog(3,-6001,
                            "ChangeSiteProperty",
                "Invalid Output Parameter For SiteInfo:NULL specified");
       throw CImageServer.oExcep;
   }

   if(CImageServer.JtsIsrvr.getConnectionStatus() == false)
   {
	   CPISGeneral.ErrorLog( 3, -6003,
                              "ChangeSiteProperty","No connection with Transaction Server");
       throw CImageServer.oExcep;
   }

   oSQLStat = new JPDBInteger();
   hRemoteSMS = new CSMSRqstr();

   // The remote SMS is reached with the address and port exactly as passed, before the stored
   // values are read.
   CPISIOInterface.ISConnectToRemoteSMS(hRemoteSMS,SiteAddress,PortId);

   try
   {
       // Overwrites oSiteAddress and oPortId with the values currently stored for SiteId, and
       // fails if the site is unknown.
       CImageServer.JtsIsrvr.NGOISCheckSite( cabinetName, SiteId, oSiteAddress,
                                   oPortId, oSQLStat);
       if( oSQLStat.value != 0 )
       {
           CPISGeneral.ErrorLog(2,oSQLStat.value, "ChangeSiteProperty",
                                     oSQLStat.errorMsg );
           CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
           throw CImageServer.oExcep;
       }
   }
   catch(JtsException JtsExcep)
   {
       int JtsCode = JtsExcep.getErrorCode();
       CPISGeneral.ErrorLog(5,JtsCode,"ChangeSiteProperty",
                                JtsExcep.errorMsg);
       CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
       throw CImageServer.oExcep;
   }

   OldSiteAddress = oSiteAddress.value;
   OldPortId = oPortId.value;

   // An empty address, or one starting with a NUL character, keeps the stored address instead of
   // replacing it.
   if(SiteAddress != null && SiteAddress.length() > 0 && SiteAddress.charAt(0) != '\0' )
       oSiteAddress.value = SiteAddress;

   // A port of 0 or below keeps the stored port; for example, passing 0 changes only the address
   // and name.
   if(PortId>0 && PortId <=65535)
       oPortId.value = PortId;

   try
   {
       // Receives the merged address and port, so omitted fields are written back unchanged;
       // results are returned in oSiteInfo.
       CImageServer.JtsIsrvr.NGOISChangeSiteProperty(cabinetName, oSiteAddress.value,
                       oPortId.value, SiteName, SiteId, oSQLStat, oSiteInfo);
       if( oSQLStat.value != 0 )
       {
           CPISGeneral.ErrorLog(2,oSQLStat.value, "ChangeSiteProperty",
                                    oSQLStat.errorMsg );
           CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
           throw CImageServer.oExcep;
       }
   }
   catch(JtsException JtsExcep)
   {
       int JtsCode = JtsExcep.getErrorCode();
       CPISGeneral.ErrorLog(5,JtsCode,"ChangeSiteProperty",
                            JtsExcep.errorMsg);
       CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
       throw CImageServer.oExcep;
   }

   // The remote connection is only closed here on success; each error path above closes it itself.
   try
   {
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
	JPDBInteger  oSQLStat;		/* JPDBInteger to hold the return code from SP's			*/
	JPDBString   oSiteAddress;	/* JPDBString to hold site address							*/
	JPDBShort    oPortId;		/* JPDBShort to hold Port Id								*/
    Vector vVolReplicas = new Vector();

    if(cabinetName == null)
    {
        CPISGeneral.ErrorLog(3,-6001,
                             "RegisterConnection","Invalid cabinetName specified" );
        throw CImageServer.oExcep;
    }

    JPISCabinetName.setCabinetName(cabinetName);

/*---------------------------- Check for PrefSite -------------------------*/
	if(PrefSite<=0 )
	{
        CPISGeneral.ErrorLog(3,-6001,
        						 "RegisterConnection",
									"Invalid SiteId specified" );
		throw CImageServer.oExcep;
	}

    if(CImageServer.JtsIsrvr.getConnectionStatus() == false )
    {
        CPISGeneral.ErrorLog(3,-6003,
                                "RegisterConnection","No connection with Transaction Server");
        throw CImageServer.oExcep;
    }

    oSQLStat = new JPDBInteger();
	oSiteAddress = new JPDBString();
	oPortId = new JPDBShort();
    try
    {
	    // Fetches the preferred site's stored address and port, used as the fallback SMS endpoint
	    // below.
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
        // Collects the replica sites of every volume so PrepareSitesForVolume can build the
        // per-volume site table.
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
        CPISGeneral.PrepareSitesForVolume(vVolReplicas);
        short port = 0;
        String tempstr1="";
        String tempstr2="";
        boolean BError = false;
        // An SMS IP and port in the ini for this site and cabinet take precedence over the address
        // stored in the cabinet.
        tempstr1 = CImageServer.readIniForSMS ("SMSIp",PrefSite,cabinetName);
        tempstr2 = CImageServer.readIniForSMS ("SMSPort",PrefSite,cabinetName);
        try
        {
            port = Short.parseShort(tempstr2);
        }
        catch (NumberFormatException e)
        {
            BError = true;
        }
        // Falls back to the cabinet's address when either ini entry is empty or the port is not a
        // valid short, so a partial ini entry is ignored.
        if(tempstr1.equalsIgnoreCase("") || (tempstr2.equalsIgnoreCase("")) || BError == true)
        {
            /* Ip Address Of Pref Site of That Volume */
            CPISIOInterface.ISConnectToSMS(oSiteAddress.value,oPortId.value);
        }
        else
        {
            CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
            CPISIOInterface.ISConnectToSMS (tempstr1,(short)port);
        }
    }
    catch(JPISException excp)
    {
        // Clears the SMS handle and volume site table so a failed connect leaves the client marked
        // as not connected.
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
        CPISGeneral.ErrorLog(3, -6017, "UnRegisterConnection",
                "Already disconnected from SMS");
        throw CImageServer.oExcep;
    }

    /*----------------- Disconnect from SMS -----------------------------------*/
    try {
        CPISIOInterface.ISDisconnectFromSMS();
    } catch (JPISException ISExcep) {
        throw ISExcep;
    }

	// Replaces the preferred site recorded by RegisterConnection with -100, which
	// RegisterConnection never accepts as a site id.
	CImageServer.oClientSite.setClientSite((short) -100);

}	/*--------------------  UnRegisterConnection(.)  -----------------------------------*/

}
