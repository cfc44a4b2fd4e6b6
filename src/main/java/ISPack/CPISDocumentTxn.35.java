package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import NSMS.SMSfOpenMode;

/**
 * Wraps a document status change in the image server with a bounded retry loop around connecting,
 * validating the session and issuing the change.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode {
    private static int NO_OF_RETRYS = 5;

    /**
     * Reuses JtsCon when given, unless IsJNDI is set. Otherwise it opens its own connection per
     * attempt. Retries only on -6026 and -10156 and throws JPISException on any other failure or
     * when attempts run out.
     */
    public static void ChangeDocStatus(JtsConnection JtsCon, String cabinetName, short VolumeId, String JtsAddress, short PortId, int DocIndex, String objId, char DocStatus, int userDbId, JPISIsIndex NewIsIndex, String accessDetails, String BucketName) throws JPISException {
        String ISEncoding = CImageServer.ISEncoding;
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        int JtsCode = 0;
        String message = null;
        JPDBInteger oSQLStat = new JPDBInteger();
        JPDBString Status = new JPDBString();
        int count = 0;
        // At most NO_OF_RETRYS attempts. count 0..3 may retry, while a failure at count 4 is
        // rethrown by the else branch below.
        while (count < NO_OF_RETRYS) {
            try {
                if (CImageServer.IsJNDI) {
                    try {
                        JtsIsrvr = new JtsImgSrvr(ISEncoding);
                        JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                        // Marks the connection as opened here, so only such a connection is closed
                        // on the error paths. A caller-supplied JtsCon is never closed by this
                        // method.
                        JtsCloseConFlag = true;
                    }
                    catch (JtsException JtsExcep) {
                        JtsIsrvr = null;
                        JtsCode = JtsExcep.getErrorCode();
                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = JTS Connection(IsJNDI) failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId><JtsCode>" + JtsCode + "</JtsCode>");
                        }
                        CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                        message = "AddDocument_MT : " + JtsExcep.errorMsg;
                        throw new JPISException(JtsCode, message);
                    }
                } else if (JtsCon == null) {
                    try {
                        JtsIsrvr = new JtsImgSrvr(ISEncoding);
                        JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                        JtsCloseConFlag = true;
                    }
                    catch (JtsException JtsExcep) {
                        JtsIsrvr = null;
                        JtsCode = JtsExcep.getErrorCode();
                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = JTS Connection failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId><JtsCode>" + JtsCode + "</JtsCode>");
                        }
                        CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                        message = "AddDocument_MT : " + JtsExcep.errorMsg;
                        throw new JPISException(JtsCode, message);
                    }
                } else {
                    // Wraps the caller's connection. JtsCloseConFlag stays false, so this method
                    // leaves it open.
                    JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
                }
                // Output holders filled by the volume attribute call below. Only oHomeSite is used
                // afterwards.
                JPDBShort oHomeSite = new JPDBShort();
                JPDBString oVolumeName = new JPDBString();
                JPDBShort oVolBlockSize = new JPDBShort();
                JPDBString oVolBlockPath = new JPDBString();
                // The session is validated with the user id as a string and an empty password.
                String password = "";
                JPDBString serverName = new JPDBString();
                JPDBString serverPort = new JPDBString();
                JPDBString oSiteName = new JPDBString();
                JPDBChar oRepType = new JPDBChar();
                JPDBChar oVolEncrFlag = new JPDBChar();
                JPDBString oEncrSecret = new JPDBString();
                JPDBString oSecretWordAlgorithm = new JPDBString();
                JPDBString oEncrServiceClass = new JPDBString();
                JPDBString oneDocumentPerPNFileFlag = new JPDBString();
                JPDBString oneFormat = new JPDBString();
                try {
                    // A null accessDetails is sent as an empty string. The replacement persists
                    // into later attempts.
                    if (accessDetails == null) {
                        accessDetails = "";
                    }
                    JtsIsrvr.NGOValidateUserForSession(cabinetName, "" + userDbId, password, oSQLStat, Status, accessDetails);
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = After connecting JTS and after NGOValidateUserForSession call:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>");
                    }
                    if (oSQLStat.value != 0) {
                        CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocumentToS3_MT", oSQLStat.errorMsg, false, null);
                        message = " AddDocumentToS3_MT : " + oSQLStat.errorMsg;
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException(oSQLStat.value, message);
                    }
                    // Needed before the status change, because it supplies the home site that
                    // NGOISChangeDocStatus takes.
                    JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite, oSiteName, oVolumeName, oVolBlockSize, oRepType, oVolBlockPath, oSQLStat, oVolEncrFlag, oSecretWordAlgorithm, oEncrSecret, oEncrServiceClass, oneDocumentPerPNFileFlag, oneFormat);
                    if (oSQLStat.value != 0) {
                        CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT", oSQLStat.errorMsg, false, null);
                        message = " AddDocument_MT : " + oSQLStat.errorMsg;
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException(oSQLStat.value, message);
                    }
                    JtsIsrvr.NGOISChangeDocStatus(cabinetName, VolumeId, oHomeSite, DocIndex, DocStatus, userDbId, NewIsIndex);
                    // 60040 is accepted as success here, the same as 0.
                    if (oSQLStat.value != 0 && oSQLStat.value != 60040) {
                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId><SQLStat>" + oSQLStat.value + "</SQLStat>");
                        }
                        CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISAddDocument", oSQLStat.errorMsg, false, null);
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        message = "AddDocument_MT/NGOISAddDocument : " + oSQLStat.errorMsg;
                        throw new JPISException(oSQLStat.value, message);
                    }
                }
                catch (JtsException Excep) {
                    JtsCode = Excep.getErrorCode();
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId><JtsCode>" + oSQLStat.value + "</JtsCode>");
                    }
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISAddDocument", Excep.errorMsg, false, null, Excep);
                    message = "AddDocument_MT/NGOISAddDocument : " + Excep.errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(JtsCode, message);
                }
                // Reached only when every step succeeded, which ends the loop without further
                // attempts.
                break;
            }
            catch (JPISException Excep) {
                // -6026 is retried after the configured delay, -10156 at once; anything else, or the last attempt, is rethrown
                if (Excep.m_nError == -6026 && count < NO_OF_RETRYS - 1) {
                    // S3DelayInterval is read in seconds. For example, "3" gives a 3000 ms sleep.
                    // A non-numeric value throws NumberFormatException, which is not caught here
                    // and leaves the loop.
                    int sleeptime = Integer.parseInt(CImageServer.S3DelayInterval);
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Error -6026 in AddDocument1_MT retrying...After " + sleeptime + " seconds:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <NoOfAttemptsSoFar>" + (count + 1) + "</NoOfAttemptsSoFar>");
                    }
                    // A delay of 0 retries immediately without sleeping.
                    if (sleeptime != 0) {
                        try {
                            Thread.sleep(sleeptime * 1000);
                        }
                        catch (InterruptedException ex) {
                            // An interrupted sleep is only logged, and the next attempt still
                            // runs.
                            CImageServer.writeErrorLog(cabinetName, "", ex);
                        }
                    }
                } else if (Excep.m_nError == -10156 && count < NO_OF_RETRYS - 1) {
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Error -10156 in AddDocument1_MT retrying...:\r\n\t<VolumeId>" + VolumeId + "</VolumeId><NoOfAttemptsSoFar>" + (count + 1) + "</NoOfAttemptsSoFar>");
                    }
                } else {
                    CPISGeneral.ErrorLog_MT(3, Excep.m_nError, "AddDocument_MT", Excep.m_strMsg, false, null, Excep);
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Exception in AddDocument1_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId><ErrorCode>" + Excep.m_nError + "</ErrorCode>");
                    }
                    throw Excep;
                }
            }
            // Incremented only after a retried failure. Success breaks first and other failures
            // throw, so count always equals the number of failed, retried attempts.
            ++count;
        }
    }
}
