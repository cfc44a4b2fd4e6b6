package ISPack;

import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;

public class CPISVolumeTxn implements JPISErrors, JPISConstants {

    /**
     * Changes the replicate type of a volume. If the IO change fails, the old
     * replicate type is written back to the database.
     */
    public static void ChangeReplicateType_MT(JtsConnection JtsCon,
            String JtsAddress, short PortId, String cabinetName, short VolumeId,
            char NewReplicateType)
            throws JPISException {
        // ISConnection Info - Connection Common Info
        JtsImgSrvr JtsIsrvr = null;

        /*
         * Boolean value to decide whether the JtsImgSrvr for the current thread
         * socket has been created by the connect API inside this method. If
         * yes, it should be closed before returning the control. If no there
         * should not be an attempt to close the same.
         */
        boolean JtsCloseConFlag = false;

        String message = null;
        CSMSRqstr handleToSMS = null;

        /*
         * To get the encoding value from the CImageServer class
         */
        String ISEncoding = CImageServer.ISEncoding;

        try {
            // At least one way to reach the Transaction Server is required: an open connection or
            // an address. Both null fails with -6001 before any connection is tried.
            if
            ((JtsCon == null) &&
                    (JtsAddress == null)) {
                CPISGeneral.ErrorLog_MT(3,
                        -6001,
                        "ChangeReplicateType_MT",
                        "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                        false, null);
                message =
                        "ChangeReplicateType_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            // check the port id for validity
            if (PortId < 0 || PortId > 65535) {
                CPISGeneral
                        .ErrorLog_MT(
                                3,
                                -6001,
                                "ChangeReplicateType_MT",
                                "Invalid PortId specified for Transaction Server.",
                                false, null);
                message =
                        "ChangeReplicateType_MT: Invalid PortId : " + PortId
                                + " specified for Transaction Server.";
                throw new JPISException(-6001, message);
            }
            // check for valid cabinet name
            if
            (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3,
                        -6001,
                        "ChangeReplicateType_MT",
                        "Invalid cabinet name specified.", false, null);
                message =
                        "ChangeReplicateType_MT : Invalid Cabinet Name : " + cabinetName
                                + " specified.";
                throw new JPISException(
                        -6001, message);
            }

            // Volume ids start at 1, so zero and negative ids are rejected.
            if
            (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3,
                        -6001,
                        "ChangeReplicateType_MT", "Invalid VolumeId specified.",
                        false, null);
                message =
                        "ChangeReplicateType_MT : Invalid VolumeId : " + VolumeId
                                + " specified.";
                throw new JPISException(-6001, message);
            } // end of checking for VolumeId

            // check for NewReplicateType
            if
            ((NewReplicateType != 'A') &&
                    (NewReplicateType != 'L')) {
                CPISGeneral.ErrorLog_MT(3,
                        -6001,
                        "ChangeReplicateType_MT",
                        "Invalid ReplicateType specified.", false, null);
                message =
                        "ChangeReplicateType_MT : Invalid ReplicateType : " + NewReplicateType
                                + " specified.";
                throw new JPISException(-6001, message);
            } // end of checking for NewReplicateType

            if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    // connect to the server
                    JtsIsrvr
                            .NGOConnectToServer(CImageServer.ISProviderURL,
                                    CImageServer.ISJndiContextFactory,
                                    CImageServer.ISLookupBean,
                                    CImageServer.ISUrlPackagePrefix,
                                    CImageServer.ISPartitionName);
                    // The flag is set only after the connect succeeds. A failed connect therefore
                    // never leads to a close of a server that was never opened.
                    JtsCloseConFlag = true; // connection opened here - so it
                                            // should be closed
                } // End try block
                catch (JtsException JtsExcep) {
                    // JtsIsrvr is cleared so that no half-built server is left behind after a
                    // failed connect. The flag is still false here, so the outer handlers will not
                    // try to close it.
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.
                            ErrorLog_MT(
                                    5,
                                    JtsCode,
                                    "ChangeReplicateType_MT/NGOConnectToServer",
                                    JtsExcep.errorMsg, false, null,
                                    JtsExcep);
                    message =
                            "ChangeReplicateType_MT/NGOConnectToServer : " + JtsExcep.
                            errorMsg;
                    throw new JPISException(JtsCode, message);
                } // End catch block
            } // End of if(CImageServer.IsJNDI)
            else if (JtsCon == null) { // connection is not yet
                                       // established
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    // connect to the server
                    JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                    JtsCloseConFlag = true; // connection opened here - so it
                                            // should be closed
                } // End try block
                catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.
                            ErrorLog_MT(
                                    5,
                                    JtsCode,
                                    "ChangeReplicateType_MT/NGOConnectToServer",
                                    JtsExcep.errorMsg, false, null,
                                    JtsExcep);
                    message =
                            "ChangeReplicateType_MT/NGOConnectToServer : " + JtsExcep.
                            errorMsg;
                    throw new JPISException(JtsCode, message);
                } // End catch block
            } // End if(JtsCon == null)
            else { // connection is already available
                // This wraps the caller's connection. JtsCloseConFlag stays false, so this method
                // never closes a connection it did not open.
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }

            JPDBInteger oSQLStat = new JPDBInteger();
            JPDBShort HomeSite = new JPDBShort();
            JPDBChar ReplicateType = new JPDBChar();
            JPDBString HomeSiteAdd = new JPDBString();
            JPDBShort HomePort = new JPDBShort();
            JPDBString CurrVolBlockPath = new JPDBString();
            JPDBInteger CurrVolBlock = new JPDBInteger();
            JPDBShort oSMSType = new JPDBShort();
            JPDBString oneFormat = new JPDBString();

            // CHANGE THE DATABASE - TABLE
            try {
                // This single call updates the table and also returns the volume's current block,
                // block path, old replicate type, home site, SMS type and format flag. Every later
                // step depends on these output holders.
                JtsIsrvr.
                        NGOISChangeReplicateType(
                                cabinetName, VolumeId,
                                NewReplicateType, CurrVolBlock,
                                CurrVolBlockPath, ReplicateType, HomeSite,
                                HomeSiteAdd, HomePort, oSQLStat, oSMSType,
                                oneFormat);
                // A nonzero status means the table was not changed. No rollback is needed, only
                // the close and the throw.
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2,
                            oSQLStat.value,
                            "ChangeReplicateType_MT/NGOISChangeReplicateType",
                            oSQLStat.errorMsg, false, null);
                    message =
                            "ChangeReplicateType_MT/NGOISChangeReplicateType: " + oSQLStat.
                            errorMsg;
                    // The connection is closed before the throw because nothing later closes it on
                    // this path. A connection passed in by the caller is left open.
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(oSQLStat.value, message);
                }
            } // End try block
            catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                message =
                        "ChangeReplicateType_MT/NGOISChangeReplicateType: " + Excep.
                        errorMsg;
                CPISGeneral.
                        ErrorLog_MT(
                                5,
                                JtsCode,
                                "ChangeReplicateType_MT/NGOISChangeReplicateType",
                                message, false, null, Excep);
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(JtsCode, message);
            } // End catch block

            /*
             * Table got changed successfully. Now connect to the home site if
             * needed and change the volume through IO
             */
            // Value used while updating the volume information
            String Version = "4.0";
            // The home site is reached through a remote SMS handle only when the database reports
            // SMS type 1; for any other type handleToSMS stays null and the IO call below receives
            // null.
            if
            (oSMSType.value == 1) {
                try {
                    /*
                     * Create an SMS Request Object Pointing to the Home
                     * Site as the Remote WebServer
                     */
                    handleToSMS = new CSMSRqstr();
                    // If the SMS connect fails, the table keeps the new type, because no rollback
                    // is attempted on this path. Only the connection is closed before the error is
                    // rethrown.
                    CPISIOInterface.
                            ISConnectToRemoteSMS_MT(handleToSMS,
                                    HomeSiteAdd.value, HomePort.value, false,
                                    null);
                } // End of try block
                catch (JPISException e) {
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw e;
                }
            } // End of if oSMSType.value == 1

            // The IO change runs only when the database returns "N" here; for any other value the
            // method ends after the table update and the cleanup below, with no IO call and no
            // rollback.
            if
            (oneFormat.value.equals("N")) {
                try {
                    CPISIOInterface.
                            ISChangeReplicateType_MT(VolumeId,
                                    CurrVolBlock.value,
                                    HomeSite.value,
                                    CurrVolBlockPath.value, HomeSiteAdd.value,
                                    HomePort.value, NewReplicateType,
                                    handleToSMS, Version, cabinetName,
                                    oSMSType.value, JtsIsrvr,
                                    oneFormat.value);
                } // End of try block
                /*
                 * Change the database table back to its original state if
                 * an exception is encountered.
                 */
                catch (JPISException ISExcep) {
                    // now update the tables with the old replicate type
                    try {
                        // The first call filled ReplicateType with the previous type. The same
                        // holder is passed both as input and as output, so its value is read into
                        // the argument before the call overwrites it.
                        JtsIsrvr.NGOISChangeReplicateType(cabinetName,
                                VolumeId, ReplicateType.value,
                                CurrVolBlock, CurrVolBlockPath,
                                ReplicateType, HomeSite, HomeSiteAdd,
                                HomePort, oSQLStat);
                    } catch (JtsException Excep) {
                        int JtsCode = Excep.getErrorCode();
                        message = "ChangeReplicateType_MT/NGOISChangeReplicateType : " +
                                Excep.errorMsg;
                        CPISGeneral.
                                ErrorLog_MT(
                                        5,
                                        JtsCode,
                                        "ChangeReplicateType_MT-> SQLChangeReplicateType status after IO->Again change the VolumeName to the old one/NGOISChangeReplicateType ",
                                        message, false, null, Excep);
                        // Every exit from here on has to release both the connection opened by
                        // this method and the remote SMS handle. The SMS handle is released on
                        // each path whether or not this method opened the connection.
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        if
                        (handleToSMS != null) {
                            CPISIOInterface.
                            ISDisconnectFromRemoteSMS_MT(handleToSMS,
                                    false, null);
                        }
                        throw new JPISException(JtsCode, message);
                    } // End catch block

                    // The rollback worked, so the caller gets the original IO exception rather
                    // than a database error, and the failure points at its real cause.
                    if (oSQLStat.value == 0) {
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        if
                        (handleToSMS != null) {
                            CPISIOInterface.
                            ISDisconnectFromRemoteSMS_MT(handleToSMS,
                                    false, null);
                        }
                        throw ISExcep; // Rethrow the exception
                    } // End oSQLStat.value == 0
                    else {
                        CPISGeneral.
                                ErrorLog_MT(
                                        2,
                                        oSQLStat.value,
                                        "ChangeReplicateType_MT-> SQLChangeReplicateType failed after IO->Again change the VolBlockSize/NGOISChangeReplicateType",
                                        oSQLStat.errorMsg, false, null);
                        message =
                                "ChangeReplicateType_MT-> SQLChangeReplicateType failed after IO->Again change the VolBlockSize/NGOISChangeReplicateType: " + oSQLStat.
                                errorMsg;
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        if
                        (handleToSMS != null) {
                            CPISIOInterface.
                            ISDisconnectFromRemoteSMS_MT(handleToSMS,
                                    false, null);
                        }
                        throw new JPISException(
                                oSQLStat.value, message);
                    } // End else of oSQLStat.value == 0
                } // End of catch block
            } // End of If oneFormat.value.equals("N")
            // Normal exit: the connection is closed first, then the SMS handle.
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            /*
             * Check if the SMS Object was created. If so dereference it.
             */
            if
            (handleToSMS != null) {
                CPISIOInterface.
                ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
            }
            return;
        }// end of main try block
        catch (Exception e) {
            // Any other Exception or Error raised inside the main block is logged and reported to
            // the caller as code -1000, with the original message attached.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,
                    JtsCode,
                    "ChangeReplicateType_MT/Exception", e.getMessage(), false,
                    null, e);
            message =
                    "ChangeReplicateType_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        } // End catch(Exception e)
        catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,
                    JtsCode,
                    "ChangeReplicateType_MT/Error", er.getMessage(), false,
                    null, er);
            message = "ChangeReplicateType_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        } // End catch(Error er)
    }

    /**
     * Changes the one-PN-file-per-document setting of a volume. If the IO
     * change fails, the old setting is written back to the database.
     */
    public static void ChangeOnePNFilePerDoc_MT(JtsConnection JtsCon,
            String JtsAddress, short PortId, String cabinetName, short VolumeId,
            char OnePNFilePerDoc)
            throws JPISException {
        // ISConnection Info - Connection Common Info
        JtsImgSrvr JtsIsrvr = null;

        /*
         * Boolean value to decide whether the JtsImgSrvr for the current thread
         * socket has been created by the connect API inside this method. If
         * yes, it should be closed before returning the control. If no there
         * should not be an attempt to close the same.
         */
        boolean JtsCloseConFlag = false;

        String message = null;
        CSMSRqstr handleToSMS = null;

        /*
         * To get the encoding value from the CImageServer class
         */
        String ISEncoding = CImageServer.ISEncoding;

        try {
            if
            ((JtsCon == null) &&
                    (JtsAddress == null)) {
                CPISGeneral.ErrorLog_MT(3,
                        -6001,
                        "ChangeOnePNFilePerDoc_MT",
                        "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                        false, null);
                message =
                        "ChangeOnePNFilePerDoc_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            // check the port id for validity
            if (PortId < 0 || PortId > 65535) {
                CPISGeneral
                        .ErrorLog_MT(
                                3,
                                -6001,
                                "ChangeOnePNFilePerDoc_MT",
                                "Invalid PortId specified for Transaction Server.",
                                false, null);
                message =
                        "ChangeOnePNFilePerDoc_MT: Invalid PortId : " + PortId
                                + " specified for Transaction Server.";
                throw new JPISException(-6001, message);
            }
            // check for valid cabinet name
            if
            (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3,
                        -6001,
                        "ChangeOnePNFilePerDoc_MT",
                        "Invalid cabinet name specified.", false, null);
                message =
                        "ChangeOnePNFilePerDoc_MT : Invalid Cabinet Name : " + cabinetName
                                + " specified.";
                throw new JPISException(
                        -6001, message);
            }

            // Volume ids start at 1, so zero and negative ids are rejected.
            if
            (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3,
                        -6001,
                        "ChangeOnePNFilePerDoc_MT",
                        "Invalid VolumeId specified.",
                        false, null);
                message =
                        "ChangeOnePNFilePerDoc_MT : Invalid VolumeId : " + VolumeId
                                + " specified.";
                throw new JPISException(-6001, message);
            } // end of checking for VolumeId

            // check for OnePNFilePerDoc
            if
            ((OnePNFilePerDoc != 'Y') &&
                    (OnePNFilePerDoc != 'N')) {
                CPISGeneral.ErrorLog_MT(3,
                        -6001,
                        "ChangeOnePNFilePerDoc_MT",
                        "Invalid OnePNFilePerDoc specified.", false, null);
                message =
                        "ChangeOnePNFilePerDoc_MT : Invalid OnePNFilePerDoc : " + OnePNFilePerDoc
                                + " specified.";
                throw new JPISException(-6001, message);
            } // end of checking for OnePNFilePerDoc

            // The JNDI setting takes priority: when IsJNDI is set, a fresh connection is always
            // opened and any JtsCon passed in is ignored.
            if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    // connect to the server
                    JtsIsrvr
                            .NGOConnectToServer(CImageServer.ISProviderURL,
                                    CImageServer.ISJndiContextFactory,
                                    CImageServer.ISLookupBean,
                                    CImageServer.ISUrlPackagePrefix,
                                    CImageServer.ISPartitionName);
                    // The flag is set only after the connect succeeds, so a failed connect never
                    // leads to a close.
                    JtsCloseConFlag = true; // connection opened here - so it
                                            // should be closed
                } // End try block
                catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.
                            ErrorLog_MT(
                                    5,
                                    JtsCode,
                                    "ChangeOnePNFilePerDoc_MT/NGOConnectToServer",
                                    JtsExcep.errorMsg, false, null,
                                    JtsExcep);
                    message =
                            "ChangeOnePNFilePerDoc_MT/NGOConnectToServer : " + JtsExcep.
                            errorMsg;
                    throw new JPISException(JtsCode, message);
                } // End catch block
            } // End of if(CImageServer.IsJNDI)
            else if (JtsCon == null) { // connection is not yet
                                       // established
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    // connect to the server
                    JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                    JtsCloseConFlag = true; // connection opened here - so it
                                            // should be closed
                } // End try block
                catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.
                            ErrorLog_MT(
                                    5,
                                    JtsCode,
                                    "ChangeOnePNFilePerDoc_MT/NGOConnectToServer",
                                    JtsExcep.errorMsg, false, null,
                                    JtsExcep);
                    message =
                            "ChangeOnePNFilePerDoc_MT/NGOConnectToServer : " + JtsExcep.
                            errorMsg;
                    throw new JPISException(JtsCode, message);
                } // End catch block
            } // End if(JtsCon == null)
            else { // connection is already available
                // This wraps the caller's connection. The flag stays false, so the connection is
                // left open for the caller.
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }

            JPDBInteger oSQLStat = new JPDBInteger();
            JPDBShort HomeSite = new JPDBShort();
            JPDBChar oOnePNFilePerDoc = new JPDBChar();
            JPDBString HomeSiteAdd = new JPDBString();
            JPDBShort HomePort = new JPDBShort();
            JPDBString CurrVolBlockPath = new JPDBString();
            JPDBInteger CurrVolBlock = new JPDBInteger();
            JPDBShort oSMSType = new JPDBShort();

            // CHANGE THE DATABASE - TABLE
            try {
                // This is the same server call as the replicate-type change, with a trailing true.
                // The new setting goes in the replicate-type slot, and oOnePNFilePerDoc receives
                // the previous setting.
                JtsIsrvr.
                        NGOISChangeReplicateType
                        (cabinetName, VolumeId,
                                OnePNFilePerDoc, CurrVolBlock,
                                CurrVolBlockPath, oOnePNFilePerDoc,
                                HomeSite, HomeSiteAdd, HomePort, oSQLStat,
                                oSMSType, true);
                // A nonzero status means the table was not changed, so the method only closes the
                // connection and throws.
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2,
                            oSQLStat.value,
                            "ChangeOnePNFilePerDoc_MT/NGOISChangeReplicateType",
                            oSQLStat.errorMsg, false, null);
                    message =
                            "ChangeOnePNFilePerDoc_MT/NGOISChangeReplicateType: " + oSQLStat.
                            errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(oSQLStat.value, message);
                }
            } // End try block
            catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                message =
                        "ChangeOnePNFilePerDoc_MT/NGOISChangeReplicateType: " + Excep.
                        errorMsg;
                CPISGeneral.
                        ErrorLog_MT(
                                5,
                                JtsCode,
                                "ChangeOnePNFilePerDoc_MT/NGOISChangeReplicateType",
                                message, false, null, Excep);
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(JtsCode, message);
            } // End catch block

            /*
             * Table got changed successfully. Now connect to the home site if
             * needed and change the volume through IO
             */
            // Value used while updating the volume information
            String Version = "4.0";
            // The remote SMS handle is created only for SMS type 1. Otherwise it stays null and is
            // passed as null to the IO call.
            if
            (oSMSType.value == 1) {
                try {
                    /*
                     * Create an SMS Request Object Pointing to the Home
                     * Site as the Remote WebServer
                     */
                    handleToSMS = new CSMSRqstr();
                    CPISIOInterface.
                            ISConnectToRemoteSMS_MT(handleToSMS,
                                    HomeSiteAdd.value, HomePort.value, false,
                                    null);
                } // End of try block
                catch (JPISException e) {
                    // The table keeps the new setting on this path. Only the connection is closed
                    // before the error is rethrown.
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw e;
                }
            } // End of if oSMSType.value == 1

            // Unlike the replicate-type change, the IO step here runs whatever the format flag
            // says.
            try {
                CPISIOInterface.
                        ISChangeOnePNFilePerDoc_MT(VolumeId,
                                CurrVolBlock.value, HomeSite.value,
                                CurrVolBlockPath.value, HomeSiteAdd.value,
                                HomePort.value, OnePNFilePerDoc,
                                handleToSMS, Version, cabinetName,
                                oSMSType.value, JtsIsrvr);
            } // End of try block
            /*
             * Change the database table back to its original state if an
             * exception is encountered.
             */
            catch (JPISException ISExcep) {
                // now update the tables with the old setting
                try {
                    // Rollback: the previous setting returned by the first call is written back.
                    // The holder is both the input and the output, and its value is read before
                    // the call overwrites it.
                    JtsIsrvr.NGOISChangeReplicateType(cabinetName,
                            VolumeId, oOnePNFilePerDoc.value,
                            CurrVolBlock, CurrVolBlockPath,
                            oOnePNFilePerDoc, HomeSite, HomeSiteAdd,
                            HomePort, oSQLStat, true);
                } catch (JtsException Excep) {
                    int JtsCode = Excep.getErrorCode();
                    message = "ChangeOnePNFilePerDoc_MT/NGOISChangeReplicateType : " +
                            Excep.errorMsg;
                    CPISGeneral.
                            ErrorLog_MT(
                                    5,
                                    JtsCode,
                                    "ChangeOnePNFilePerDoc_MT-> SQLChangeReplicateType status after IO->Again change the VolumeName to the old one/NGOISChangeReplicateType ",
                                    message, false, null, Excep);
                    // Each exit releases the connection opened here and any remote SMS handle.
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    if
                    (handleToSMS != null) {
                        CPISIOInterface.
                        ISDisconnectFromRemoteSMS_MT(handleToSMS,
                                false, null);
                    }
                    throw new JPISException(JtsCode, message);
                } // End catch block

                // The rollback worked, so the original IO exception is rethrown to show the real
                // cause.
                if (oSQLStat.value == 0) {
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    if
                    (handleToSMS != null) {
                        CPISIOInterface.
                        ISDisconnectFromRemoteSMS_MT(handleToSMS, false,
                                null);
                    }
                    throw ISExcep; // Rethrow the exception
                } // End oSQLStat.value == 0
                else {
                    CPISGeneral.
                            ErrorLog_MT(
                                    2,
                                    oSQLStat.value,
                                    "ChangeOnePNFilePerDoc_MT-> SQLChangeReplicateType failed after IO->Again change the VolBlockSize/NGOISChangeReplicateType",
                                    oSQLStat.errorMsg, false, null);
                    message =
                            "ChangeOnePNFilePerDoc_MT-> SQLChangeReplicateType failed after IO->Again change the VolBlockSize/NGOISChangeReplicateType: " + oSQLStat.
                            errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    if
                    (handleToSMS != null) {
                        CPISIOInterface.
                        ISDisconnectFromRemoteSMS_MT(handleToSMS, false,
                                null);
                    }
                    throw new JPISException(oSQLStat.
                            value, message);
                } // End else of oSQLStat.value == 0
            } // End of catch block
            // Normal exit: the connection is closed first, then the SMS handle.
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            /*
             * Check if the SMS Object was created. If so dereference it.
             */
            if
            (handleToSMS != null) {
                CPISIOInterface.
                ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
            }
            return;
        }// end of main try block
        catch (Exception e) {
            // Any other Exception or Error inside the main block is reported as code -1000, with
            // the original message attached.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,
                    JtsCode,
                    "ChangeOnePNFilePerDoc_MT/Exception", e.getMessage(), false,
                    null, e);
            message =
                    "ChangeOnePNFilePerDoc_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        } // End catch(Exception e)
        catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,
                    JtsCode,
                    "ChangeOnePNFilePerDoc_MT/Error", er.getMessage(), false,
                    null, er);
            message = "ChangeOnePNFilePerDoc_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        } // End catch(Error er)
    }
}
