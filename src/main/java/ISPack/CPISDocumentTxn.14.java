package ISPack;

import ISPack.ISUtil.JPISCabinetName;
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
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Image Server document retrieval for a cabinet. The constants and open-mode interfaces are
 * implemented so their values can be used here without qualification.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode {
    /**
     * Timestamps of the most recent call, in milliseconds. They are static, so every call and
     * every thread writes the same fields, and the time log reports whichever values were written
     * last.
     */
    public static long time1, time2, time3, time4, time5, time6, endtime;

    /**
     * Gets a document from the Image Server and writes it to the given
     * stream. An encrypted document is first fetched to a temporary file in
     * the cache directory, decrypted to a second temporary file and then
     * copied to the stream.
     *
     * @param JtsCon :The JtsConnection object to be used to connect to the
     * Transaction Server, or null to connect using JtsAddress and PortId.
     * @param JtsAddress : The address of the Transaction Server.
     * @param PortId : The port of the Transaction Server.
     * @param cabinetName : The name of the cabinet from which the document
     * is retrieved.
     * @param SiteId : The id of the site on which the document is residing.
     * @param VolumeId :The volume id in which the document is residing.
     * @param DocIndex : The index of the document.
     * @param UserIndex : The user index; null is treated as empty.
     * @param Buf : The stream the document is written to.
     * @param oSiteName : Receives the site name.
     * @throws ISUtil.JPISException
     *
     */
    public static void GetDocInFile_MT(JtsConnection JtsCon,
            String JtsAddress, short PortId, String cabinetName,
            short SiteId, short VolumeId, int DocIndex, String UserIndex,
            OutputStream Buf, JPDBString oSiteName) throws JPISException {
        time1 = System.currentTimeMillis();
        if (CImageServer.IsDebugLogEnabled) {
            CImageServer.writeImageServerDebugLog(cabinetName,
                    "GetDocInFile_MT = After entering GetDocInFile_MT:\r\n"
                    + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                    + "<SiteId>" + SiteId + "</SiteId> "
                    + "<DocIndex>" + DocIndex + "</DocIndex>");
        }
        JtsImgSrvr JtsIsrvr = null;
        JPISIsIndex IsIndex = new JPISIsIndex();
        // This flag is set only when this method opened the connection itself. A connection passed
        // in through JtsCon is never closed here.
        boolean JtsCloseConFlag = false;
        String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        String SecretWordAlgorithm = null, EncrKey = null, EFileName = null,
                DFileName = null;
        String EncrServiceClass = null;
        FileInputStream fin = null;
        try {
            // At least one way to reach the Transaction Server is required: either an existing
            // connection or an address.
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocInFile_MT",
                        "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                        false, null);
                message = "GetDocInFile_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }

            // A short never exceeds 65535, so only negative ports are rejected by this check.
            if (PortId < 0 || PortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocInFile_MT", "Invalid PortId specified.",
                        false, null);
                message = "GetDocInFile_MT : Invalid PortId : " + PortId + " specified.";
                throw new JPISException(-6001, message);
            }

            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocInFile_MT", "Invalid cabinet name specified.",
                        false, null);
                message = "GetDocInFile_MT : Invalid cabinetName : "
                        + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }

            // The cabinet name is registered before the remaining checks run, so it is already set
            // even when a later check fails.
            JPISCabinetName.setCabinetName(cabinetName);

            if (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocInFile_MT", "Invalid VolumeId specified.",
                        false, null);
                message = "GetDocInFile_MT : Invalid VolumeId : " + VolumeId + " specified.";
                throw new JPISException(-6001, message);
            }

            if (SiteId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocInFile_MT", "Invalid SiteId specified.",
                        false, null);
                message = "GetDocInFile_MT : Invalid SiteId : " + SiteId + " specified.";
                throw new JPISException(-6001, message);
            }

            // A null user index is passed on as an empty string.
            if (UserIndex == null) {
                UserIndex = new String("");
            }

            // DocIndex 0 is accepted, whereas VolumeId and SiteId must be at least 1.
            if (DocIndex < 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocInFile_MT", "Invalid DocIndex specified.",
                        false, null);
                message = "GetDocInFile_MT : Invalid DocIndex : " + DocIndex + " specified.";
                throw new JPISException(-6001, message);
            }
            // oSiteName is an output holder and must be supplied, because NGOISGetDocument fills
            // it in.
            if (oSiteName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocInFile_MT", "Invalid Output Parameter For SiteName:NULL specified.",
                        false, null);
                message = "GetDocInFile_MT : Invalid Output Parameter For SiteName: " + oSiteName
                        + "specified .";
                throw new JPISException(-6001, message);
            }
            time2 = System.currentTimeMillis();
            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName,
                        "GetDocInFile_MT = Before making JTSConnection:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<SiteId>" + SiteId + "</SiteId> "
                        + "<DocIndex>" + DocIndex + "</DocIndex>");
            }
            // Connection settings configured per cabinet take precedence
            if (CImageServer.ISReadIni && CImageServer.CabAppServer.get(cabinetName) != null) {
                // Per-cabinet JNDI properties are used in place of the global settings. Each value
                // goes through encodeForLDAP before it is used.
                try {
                    Properties env = new Properties();
                    env = (Properties) CImageServer.CabAppServer.get(cabinetName);
                    String pURL = encodeForLDAP(env.getProperty("PROVIDER_URL"));
                    String inContext = encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY"));
                    String lookupBean = encodeForLDAP(env.getProperty("LOOKUP_BEAN"));
                    String urlPackage = encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX"));
                    String partition = encodeForLDAP(env.getProperty("PARTITION_NAME"));
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName,
                                "GetDocInFile_MT = Registered JTS Conection :\r\n"
                                + "\t<PROVIDER_URL>" + pURL + "</PROVIDER_URL> "
                                + "<INITIAL_CONTEXT_FACTORY>" + inContext + "</INITIAL_CONTEXT_FACTORY> "
                                + "<LOOKUP_BEAN>" + lookupBean + "</LOOKUP_BEAN> "
                        );
                    }
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(pURL, inContext, lookupBean, urlPackage,
                            partition);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName,
                                "GetDocInFile_MT = JTSConnection failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<SiteId>" + SiteId + "</SiteId> "
                                + "<DocIndex>" + DocIndex + "</DocIndex> <JtsCode>" + JtsCode + "</JtsCode>");
                    }
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocInFile_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "GetDocInFile_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else if (CImageServer.IsJNDI) {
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
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName,
                                "GetDocInFile_MT = JTSConnection failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<SiteId>" + SiteId + "</SiteId> "
                                + "<DocIndex>" + DocIndex + "</DocIndex> <JtsCode>" + JtsCode + "</JtsCode>");
                    }
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocInFile_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "GetDocInFile_MT : " + JtsExcep.errorMsg;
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
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName,
                                "GetDocInFile_MT = JTSConnection failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<SiteId>" + SiteId + "</SiteId> "
                                + "<DocIndex>" + DocIndex + "</DocIndex> <JtsCode>" + JtsCode + "</JtsCode>");
                    }
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocInFile_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "GetDocInFile_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else {
                // The caller's connection is wrapped and stays owned by the caller.
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }
            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName,
                        "GetDocInFile_MT = After JTSConnection and before NGOISGetDocument:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<SiteId>" + SiteId + "</SiteId> "
                        + "<DocIndex>" + DocIndex + "</DocIndex>");
            }

            JPDBInteger oDocOnRemoteSite = new JPDBInteger();
            JPDBInteger oVolBlockId = new JPDBInteger();
            JPDBString oVolBlockPath = new JPDBString();
            JPDBInteger oDocOffset = new JPDBInteger();
            JPDBInteger oDocSize = new JPDBInteger();
            JPDBInteger oSQLStat = new JPDBInteger();
            JPDBShort oRemoteSiteId = new JPDBShort();
            JPDBShort oRemotePortId = new JPDBShort();
            JPDBString oRemoteSiteAdd = new JPDBString();
            // Identifies the document for the later I/O call.
            IsIndex.m_sVolumeId = VolumeId;
            IsIndex.m_nDocIndex = DocIndex;

            JPDBString Version = new JPDBString();
            JPDBShort DocHeader = new JPDBShort();
            JPDBShort VolBlockHeader = new JPDBShort();
            JPDBShort DiskId = new JPDBShort();
            JPDBShort OldVolumeId = new JPDBShort();
            JPDBShort oSMSType = new JPDBShort();
            JPDBChar oIsEncrypt = new JPDBChar();
            JPDBInteger oActualDocSize = new JPDBInteger();
            JPDBString oFileType = new JPDBString();
            JPDBString oFileExt = new JPDBString();
            JPDBString createdDate = new JPDBString();
            time3 = System.currentTimeMillis();
            try {
                // Fills the location, size, remote site, header, store type and encryption outputs
                // that the rest of this method relies on.
                JtsIsrvr.NGOISGetDocument(cabinetName, VolumeId, SiteId,
                        DocIndex, UserIndex, oDocOnRemoteSite,
                        oVolBlockId, oVolBlockPath, oDocOffset, oDocSize,
                        oSiteName, oRemoteSiteId, oRemoteSiteAdd,
                        oRemotePortId, Version,
                        DocHeader, VolBlockHeader, DiskId, OldVolumeId, oSQLStat, oSMSType, oIsEncrypt, oActualDocSize, oFileExt, oFileType, createdDate);
                // A non-zero status means the lookup failed. The connection is closed first if
                // this method opened it.
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocInFile_MT", oSQLStat.errorMsg,
                            false, null);
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName,
                                "GetDocInFile_MT = NGOISGetDocument failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<SiteId>" + SiteId + "</SiteId> "
                                + "<DocIndex>" + DocIndex + "</DocIndex> <SQLStat>" + oSQLStat.value + "</SQLStat>");
                    }
                    message = "GetDocInFile_MT : " + oSQLStat.errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(oSQLStat.value, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocInFile_MT", Excep.errorMsg,
                        false, null, Excep);
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName,
                            "GetDocInFile_MT = NGOISGetDocument failed:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<SiteId>" + SiteId + "</SiteId> "
                            + "<DocIndex>" + DocIndex + "</DocIndex> <JtsCode>" + JtsCode + "</JtsCode>");
                }
                message = "GetDocInFile_MT : " + Excep.errorMsg;
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(JtsCode, message);
            }
            time4 = System.currentTimeMillis();
            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName,
                        "GetDocInFile_MT = After NGOISGetDocument:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<SiteId>" + SiteId + "</SiteId> "
                        + "<DocIndex>" + DocIndex + "</DocIndex>");
            }
            JPDBString siteName = new JPDBString();
            JPDBShort homeSite = new JPDBShort();
            JPDBString volumeName = new JPDBString();
            JPDBShort volBlockSize = new JPDBShort();
            JPDBChar repType = new JPDBChar();
            JPDBString volBlockPath = new JPDBString();
            JPDBChar volEncrFlag = new JPDBChar();
            JPDBString encrKey = new JPDBString();
            JPDBString passwordAlgorithm = new JPDBString();
            JPDBString oEncrServiceClass = new JPDBString();
            JPDBString oneDocumentPerPNFileFlag = new JPDBString();
            JPDBString oneFormat = new JPDBString();
            // The volume attributes supply the one-document-per-file and one-format flags needed
            // to work out the offset.
            JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, homeSite,
                    siteName, volumeName, volBlockSize, repType,
                    volBlockPath, oSQLStat, volEncrFlag,
                    passwordAlgorithm, encrKey, oEncrServiceClass, oneDocumentPerPNFileFlag, oneFormat);
            if (oSQLStat.value != 0) {
                CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocInFile_MT", oSQLStat.errorMsg,
                        false, null);
                message = " GetDocInFile_MT : " + oSQLStat.errorMsg;
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(oSQLStat.value, message);
            }
            // The document header is skipped unless the document is stored on its own
            if (oSMSType.value == 1 && ("V".equals(oFileType.value)
                    || "U".equals(oFileType.value) || oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")) || oneFormat.value.equalsIgnoreCase("Y")) {
            } else {
                // The read starts after the document header. For example, a stored offset of 1000
                // with a header of 64 gives a read offset of 1064. The read size itself is not
                // reduced by the header.
                oDocOffset.value += DocHeader.value;
            }
            // The size comes from the document record. The header adjustment changes only the
            // offset.
            int ReadSize = oDocSize.value;
            char IsEncrypt = oIsEncrypt.value;

            try {
                boolean BError = false;
                short port = 0;
                // Per-site SMS address and port read from the ini settings for the remote site.
                // When both are non-empty and the port parses, they override the address and port
                // returned by the server.
                String tempstr1 = CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
                String tempstr2 = CImageServer.readIniForSMS("SMSPort", oRemoteSiteId.value, cabinetName);
                try {
                    // Short.parseShort rejects values above 32767 and text that is not a number.
                    // Either case sets BError, so the server-supplied remote address and port are
                    // used instead.
                    port = Short.parseShort(tempstr2);
                } catch (NumberFormatException e) {
                    BError = true;
                }
                time5 = System.currentTimeMillis();
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName,
                            "GetDocInFile_MT = Before ISGetRemoteDocInFile_MT:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<SiteId>" + SiteId + "</SiteId> "
                            + "<DocIndex>" + DocIndex + "</DocIndex>");
                }
                // An encrypted document is fetched into the file EFileName, and Buf is left
                // untouched until decryption. An unencrypted document is written directly to Buf.
                if (IsEncrypt == 'Y' || IsEncrypt == 'y') {
                    // Temporary files are named only by DocIndex inside the cache directory. For
                    // example, DocIndex 42 gives "<cache>/Etemp_42" for the encrypted copy and
                    // "<cache>/Dtemp_42" for the decrypted one.
                    EFileName = new StringBuilder(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append("Etemp_").append(DocIndex).toString();
                    DFileName = new StringBuilder(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append("Dtemp_").append(DocIndex).toString();
                    if (!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError) {
                        CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
                        CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value, tempstr1, port,
                                oVolBlockId.value, oVolBlockPath.value,
                                ReadSize, oDocOffset.value,
                                EFileName, OldVolumeId.value, DiskId.value, Version.value, oneFormat.value, createdDate.value,cabinetName);
                    } else {
                    CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
                            oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value, oVolBlockPath.value,
                            ReadSize, oDocOffset.value, EFileName,
                            OldVolumeId.value, DiskId.value, Version.value, cabinetName, oSMSType.value, JtsIsrvr, DocIndex, oFileExt.value, oFileType.value, oneDocumentPerPNFileFlag, oneFormat,createdDate);
                }
                } else {
                    if (!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError) {
                        CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
                        CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
                                tempstr1, port,
                                oVolBlockId.value, oVolBlockPath.value,
                                ReadSize, oDocOffset.value,
                                Buf, OldVolumeId.value, DiskId.value, Version.value, oneFormat.value, createdDate.value);
                } else {
                    CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
                            oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value, oVolBlockPath.value,
                            ReadSize, oDocOffset.value, Buf,
                            OldVolumeId.value, DiskId.value, Version.value, cabinetName, oSMSType.value, JtsIsrvr, DocIndex, oFileExt.value, oFileType.value, oneDocumentPerPNFileFlag, oneFormat,createdDate);
                }
                }

                time6 = System.currentTimeMillis();

                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName,
                            "GetDocInFile_MT = After ISGetRemoteDocInFile_MT:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<SiteId>" + SiteId + "</SiteId> "
                            + "<DocIndex>" + DocIndex + "</DocIndex>");
                }
            } catch (JPISException ISExcep) {
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName,
                            "GetDocInFile_MT = ISGetRemoteDocInFile_MT failed:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<SiteId>" + SiteId + "</SiteId> "
                            + "<DocIndex>" + DocIndex + "</DocIndex> <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
                }

                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw ISExcep;
            }

            if (IsEncrypt == 'Y' || IsEncrypt == 'y') {
                // The parameter is reassigned to a fresh object. The caller's oSiteName therefore
                // keeps the site name filled in by NGOISGetDocument, not the one returned by this
                // second attribute fetch.
                oSiteName = new JPDBString();
                JPDBShort oHomeSite = new JPDBShort();
                JPDBString oVolumeName = new JPDBString();
                JPDBShort oVolBlockSize = new JPDBShort();
                JPDBChar oRepType = new JPDBChar();
                oVolBlockPath = new JPDBString();
                JPDBChar oVolEncrFlag = new JPDBChar();
                JPDBString oEncrSecret = new JPDBString();
                JPDBString oSecretWordAlgorithm = new JPDBString();
                try {
                    // Volume attributes are fetched a second time here to obtain the secret, the
                    // algorithm and the encryption service class used for decryption.
                    JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite,
                            oSiteName, oVolumeName, oVolBlockSize, oRepType,
                            oVolBlockPath, oSQLStat, oVolEncrFlag,
                            oSecretWordAlgorithm, oEncrSecret, oEncrServiceClass, oneDocumentPerPNFileFlag, oneFormat);
                    if (oSQLStat.value != 0) {
                        CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocInFile_MT", oSQLStat.errorMsg,
                                false,
                                null);
                        message = " GetDocInFile_MT : " + oSQLStat.errorMsg;
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException(oSQLStat.value, message);
                    }
                    EncrKey = oEncrSecret.value;
                    SecretWordAlgorithm = oSecretWordAlgorithm.value;
                    EncrServiceClass = oEncrServiceClass.value;
                } catch (JtsException Excep) {
                    int JtsCode = Excep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocInFile_MT", Excep.errorMsg,
                            false, null, Excep);
                    message = " GetDocInFile_MT : " + Excep.errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(JtsCode, message);
                }

                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName,
                            "GetDocInFile_MT = Before DecryptDoc_MT:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<SiteId>" + SiteId + "</SiteId> "
                            + "<DocIndex>" + DocIndex + "</DocIndex>");
                }
                try {
                    // A non-empty service class name selects custom decryption. The class is
                    // loaded by name and created through its no-argument constructor, and it must
                    // implement ISEncryptionService. Any other failure, such as a failed cast,
                    // falls to the general catch and becomes code -7000.
                    if (EncrServiceClass != null && !"".equals(EncrServiceClass)) {
                        try {
                            Class customEncryClass = Class.forName(EncrServiceClass);
                            ISEncryptionService obj = (ISEncryptionService) customEncryClass.newInstance();
                            obj.decryptDoc(EFileName, DFileName, UserIndex);
                        } catch (ClassNotFoundException cnfe) {
                            CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Custom Encrypted Class not found.",
                                    false, null, cnfe);
                            message = "AddDocument_MT : Custom Encrypted Class not found.";
                            throw new JPISException(-6001, message);
                        } catch (IllegalAccessException iae) {
                            CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Not able to access Custom Encryption.",
                                    false, null, iae);
                            message = "AddDocument_MT : Not able to access Custom Encryption.";
                            throw new JPISException(-6001, message);
                        } catch (IllegalArgumentException iaex) {
                            CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Illegal argument in custom encryption method.",
                                    false, null, iaex);
                            message = "AddDocument_MT : Illegal argument in custom encryption method.";
                            throw new JPISException(-6001, message);
                        } catch (Exception e) {
                            String Message = e.getMessage();
                            CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, e);
                            message = "AddDocument_MT : " + Message;
                            throw new JPISException(-7000, message);
                        }
                    } else {
                        // With no custom service class, the built-in decryption runs using the
                        // volume's algorithm and key.
                        CPISSecureTxn.DecryptDoc_MT(EFileName, SecretWordAlgorithm,
                                EncrKey, DFileName);
                    }
                } catch (JPISException ISExcep) {
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw ISExcep;
                }
                // The whole decrypted file is read into memory before it is written to Buf, so
                // memory use grows with the document size.
                fin = new FileInputStream(DFileName);
                byte[] bytes = IOUtils.toByteArray(fin);

                Buf.write(bytes);
                fin.close();
                fin = null;
            }
            endtime = System.currentTimeMillis();
            if (CImageServer.ISPACKTIMELOG) {
                // Tab-separated phase durations: validation, connecting, document lookup,
                // attributes, fetch, decryption and copy, then the total. For example, timestamps
                // of 1000, 1005, 1030, 1100, 1110, 1400 and 1450 log 5, 25, 70, 10, 290 and 50,
                // with a total of 450.
                String TimeMessage = "Time taken by DocIndex: " + DocIndex
                        + " in GetDocInFile_MT" + "\t\t" + (time2 - time1) + "\t" + (time3 - time2) + "\t"
                        + (time4 - time3) + "\t" + (time5 - time4) + "\t" + (time6 - time5) + "\t" + (endtime - time6)
                        + "\t" + "Total Time : " + (endtime - time1);
                CPISGeneral.ErrorLog_MT(0, 0, "GetDocInFile_MT", TimeMessage,
                        false, null);
            }
            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName,
                        "GetDocInFile_MT = Before returning from GetDocInFile_MT:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<SiteId>" + SiteId + "</SiteId> "
                        + "<DocIndex>" + DocIndex + "</DocIndex>");
            }
            // On success, the connection is closed here only if this method opened it.
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
        } catch (Exception e) {
            // Every exception raised in the try block is caught here, including the JPISException
            // thrown by the earlier checks and failure paths. The caller therefore always receives
            // code -1000, and the original code survives only in the message text.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocInFile_MT/Exception",
                    e.getMessage(), false,
                    null, e);
            message = "GetDocInFile_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocInFile_MT/Error",
                    er.getMessage(),
                    false, null, er);
            message = "GetDocInFile_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        } finally {
            // Both temporary files are deleted on every exit path, whether the call succeeds or
            // fails. Neither file outlives the call.
            if (EFileName != null) {
                File hFile = new File(EFileName);
                if (hFile.exists()) {
                    hFile.delete();
                }
            }
            if (DFileName != null) {
                File hFile = new File(DFileName);
                if (hFile.exists()) {
                    hFile.delete();
                }
            }
        }
        return;
    }

}
