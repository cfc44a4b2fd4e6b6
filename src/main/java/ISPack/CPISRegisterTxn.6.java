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

public class CPISRegisterTxn implements JPISErrors, JPISConstants {
    /**
     * Changes a site's address, port and name through the transaction server, after checking that
     * the site exists and connecting to the remote SMS at the new address. Results go into
     * oSiteInfo, and any failure is reported as a JPISException.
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
        JPDBString iSiteAddress = new JPDBString(SiteAddress);
        JPDBShort iportId = new JPDBShort(PortId);
        CSMSRqstr hRemoteSMS = null;
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        try {
            // At least one of two things is required: an existing connection, or an address to
            // connect to.
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3,
                                        -6001,
                                        "ChangeSiteProperty_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                        false, null);
                message = "ChangeSiteProperty_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }

            // JTSPortId is a short, so only negative values can fail this check. The upper bound
            // can never be reached.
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
            if (SiteId < 0) {
                CPISGeneral.ErrorLog_MT(3,
                                        -6001,
                                        "ChangeSiteProperty_MT", "Invalid SiteId specified.", false, null);
                message = "ChangeSiteProperty_MT : Invalid SiteId : " +
                        SiteId + " specified.";
                throw new JPISException(-6001, message);
            }
            // oSiteInfo is an output parameter that the property change fills, so it must be
            // supplied by the caller.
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
            // The remote SMS connection is opened before the transaction server connection. From
            // here on, every failure path has to disconnect it as well as close any server
            // connection this method opened.
            CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS, SiteAddress,
                                                    PortId, false, null);
            // JNDI configuration takes precedence, so a connection supplied by the caller is
            // ignored when it is set. Connections opened here set JtsCloseConFlag, and this method
            // owns and closes them.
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
                    // JtsIsrvr is cleared and the flag is left false, so the outer handlers do not
                    // try to close a connection that never opened.
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5,
                                            JtsCode,
                                            "ChangeSiteProperty_MT/NGOConnectToServer", JtsExcep.errorMsg,
                                            false, null, JtsExcep);
                    message = "ChangeSiteProperty_MT/NGOConnectToServer : " +
                            JtsExcep.errorMsg;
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
                    // JtsIsrvr is cleared and the flag is left false, so the outer handlers do not
                    // try to close a connection that never opened.
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5,
                                            JtsCode,
                                            "ChangeSiteProperty_MT/NGOConnectToServer", JtsExcep.errorMsg,
                                            false, null, JtsExcep);
                    message = "ChangeSiteProperty_MT/NGOConnectToServer : " +
                            JtsExcep.errorMsg;
                    CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
                            false, null);
                    throw new JPISException(JtsCode, message);
                }
            } else {
                // The caller's connection is only wrapped. JtsCloseConFlag stays false, so the
                // connection is never closed here and stays open for the caller.
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }
            try {
                // The site check fills iSiteAddress and iportId with the values currently stored
                // for the site. A non-zero oSQLStat aborts the change.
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
                CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false,
                        null);
                throw new JPISException(JtsCode, message);
            }
            String OldSiteAddress = iSiteAddress.value;
            short OldPortId = iportId.value;
            // The caller's address replaces the stored one only when it is non-null and does not
            // start with a NUL character. Otherwise the address read back by the site check is
            // sent unchanged.
            if (SiteAddress != null && SiteAddress.charAt(0) != '\0' &&
                SiteAddress.length() > 0) {
                iSiteAddress.value = SiteAddress;
            }
            // PortId is a short, so it can never exceed 32767, and only the lower bound filters
            // anything. A zero or negative value keeps the stored port. For example, 0 leaves the
            // port from the check in place.
            if (PortId > 0 && PortId <= 65535) {
                iportId.value = PortId;
            }
            try {
                JtsIsrvr.NGOISChangeSiteProperty(cabinetName,
                                                 iSiteAddress.value,
                                                 iportId.value, SiteName,
                                                 SiteId, oSQLStat, oSiteInfo);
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
            // The remote SMS is disconnected before the server connection is closed. If the
            // disconnect fails, the owned server connection is still closed before the error
            // propagates.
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

    /**
     * Same flow as the other overload, with two differences. The SMS type returned by the site
     * check decides whether a remote SMS connection is opened and whether the new address and port
     * are applied. The type and both key strings are passed on to the property change.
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
            // At least one of two things is required: an existing connection, or an address to
            // connect to.
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3,
                                        -6001,
                                        "ChangeSiteProperty_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                        false, null);
                message = "ChangeSiteProperty_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }

            // JTSPortId is a short, so only negative values can fail this check. The upper bound
            // can never be reached.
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
            if (SiteId < 0) {
                CPISGeneral.ErrorLog_MT(3,
                                        -6001,
                                        "ChangeSiteProperty_MT", "Invalid SiteId specified.", false, null);
                message = "ChangeSiteProperty_MT : Invalid SiteId : " +
                        SiteId + " specified.";
                throw new JPISException(-6001, message);
            }
            // oSiteInfo is an output parameter that the property change fills, so it must be
            // supplied by the caller.
            if (oSiteInfo == null) {
                CPISGeneral.ErrorLog_MT(3,
                                        -6001,
                                        "ChangeSiteProperty_MT", "Invalid Output Parameter For SiteInfo:NULL specified",
                                        false, null);
                message = "ChangeSiteProperty_MT : Invalid Output Parameter For SiteInfo:NULL specified";
                throw new JPISException(-6001, message);
            }
            JPDBInteger oSQLStat = new JPDBInteger();
            JPDBShort oSMSType = new JPDBShort();
            JPDBString oSMSTYpeXML = new JPDBString();

            // JNDI configuration takes precedence, so a connection supplied by the caller is
            // ignored when it is set. Connections opened here set JtsCloseConFlag, and this method
            // owns and closes them.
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
                    // hRemoteSMS is still null at this point, because the remote SMS is connected
                    // only after the site check. The guard keeps this path from disconnecting a
                    // handle that was never opened.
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
                // The caller's connection is only wrapped. JtsCloseConFlag stays false, so the
                // connection is never closed here and stays open for the caller.
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }
            try {
                // Besides the stored address and port, this check returns the SMS type, which
                // drives every later step.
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
            // only an SMS of type 1 is reached through a remote SMS connection
            if(oSMSType.value==1) {
                // The remote SMS is reached at the new address and port given by the caller, not
                // at the stored ones.
                hRemoteSMS = new CSMSRqstr();
                CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS, SiteAddress,
                                                        PortId, false, null);
            }
            String OldSiteAddress = iSiteAddress.value;
            short OldPortId = iportId.value;
            // For any SMS type other than 1, the address and port read back by the site check are
            // sent unchanged, and the caller's values are ignored.
            if(oSMSType.value==1) {
                // The caller's address replaces the stored one only when it is non-null and does
                // not start with a NUL character. Otherwise the address read back by the site
                // check is sent unchanged.
                if (SiteAddress != null && SiteAddress.charAt(0) != '\0' &&
                    SiteAddress.length() > 0) {
                    iSiteAddress.value = SiteAddress;
                }
                // PortId is a short, so it can never exceed 32767, and only the lower bound
                // filters anything. A zero or negative value keeps the stored port.
                if (PortId > 0 && PortId <= 65535) {
                    iportId.value = PortId;
                }
            }
            try {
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
            // The remote SMS is disconnected only if it was opened, which happens for type 1 only.
            // If the disconnect fails, the owned server connection is still closed before the
            // error propagates.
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

}
