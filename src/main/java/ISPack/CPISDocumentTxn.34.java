package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISBoolean;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISDocRepStat;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISSite;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode {

    
    /**
     * These checkpoints are static and shared by every thread that calls this method, so
     * concurrent calls overwrite each other's timings.
     */
    public static long time1, time2, time3, time4, time5, time6, endtime;

    // Adds a document of the given size to a volume on an Amazon or Azure site,
    // creating new volume blocks when needed and replicating to the volume's other sites.
    public static void AddFileFromUrl1(JtsConnection JtsCon, String JtsAddress, short PortId,
                                   String cabinetName, short VolumeId, String FileName,
                                   JPDBRecoverDocData oDocDBData, String UserIndex,
                                   JPISIsIndex NewIsIndex, long size, int userDbId, String accessDetails) throws JPISException {

        time1 = System.currentTimeMillis();
        if (CImageServer.IsDebugLogEnabled) {
            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After entering AddDocument_MT:\r\n"
            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
            + "<FileName>" + FileName + "</FileName>");
        }
        int vSize = 0;
        int lVolBlockId = -1;
        Vector vSiteList = new Vector();
        Vector vVolReplicas = new Vector();
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null;
        Hashtable VolumeSitesLocal = new Hashtable();
        String ISEncoding = CImageServer.ISEncoding;
        String SecretWordAlgorithm=null;
            String EncrKey = null;
        String EFileName = null;
        String FileExt="", EncrServiceClass = null;

        try {

            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT",
                        "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
                message = "AddDocument_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }

            if (PortId < 0 || PortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT",
                        "Invalid PortId specified.", false, null);
                message = "AddDocument_MT : Invalid PortId : " + PortId + " specified.";
                throw new JPISException(-6001, message);
            }

            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT",
                        "Invalid cabinet name specified.", false, null);
                message = "AddDocument_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }

            // The cabinet name is recorded before the remaining checks, so it is set even when a
            // later check rejects the call.
            JPISCabinetName.setCabinetName(cabinetName);
            if (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT",
                        "Invalid VolumeId specified.", false, null);
                message = "AddDocument_MT : Invalid Volume ID : " + VolumeId + " specified.";
                throw new JPISException(-6001, message);
            }

            // An empty user index is sent to the server in place of null.
            if (UserIndex == null) {
                UserIndex = new String("");
            }

            if (FileName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT",
                        "Invalid Filename specified.", false, null);
                message = "AddDocument_MT : Invalid File Name : " + FileName + " specified.";
                throw new JPISException(-6001, message);
            }

            if (NewIsIndex == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT",
                        "Invalid Output Parameter For NewIsIndex:NULL specified.", false, null);
                message = "AddDocument_MT : Invalid Output Parameter For NewIsIndex : " + NewIsIndex + " specified.";
                throw new JPISException(-6001, message);
            }
            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before opening document file:\r\n"
                + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                + "<FileName>" + FileName + "</FileName>");
            }
            int OrgDocSize;
            try {

                long OrgActualDocSize = size;
                if (OrgActualDocSize > CImageServer.MaximumFileSize) {
                    CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT",
                            "Invalid Size of Document : " + OrgActualDocSize + " specified for the specified file : "
                            + FileName + ".", false, null);
                    message = "AddDocument_MT : Document Size Exceededfor the specified file : "
                            + FileName + ".";
                    throw new JPISException(-6001, message);
                }
                // Sizes above 1677721600 bytes are held at that value, so the int cast below
                // cannot overflow. For example, a size of 2000000000 becomes 1677721600. The real
                // size is limited only by CImageServer.MaximumFileSize above.
                if (OrgActualDocSize > 1677721600L) {
                    OrgDocSize = 1677721600;
                } else {
                    // C Type Casting
                    OrgDocSize = (int) OrgActualDocSize;
                }

                // A size of zero is rejected with -7000. A negative size passes both checks
                // unchanged.
                if (OrgDocSize == 0) {
                    CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT",
                            "Unable to find the size of source file." + FileName, false, null);
                    message = "AddDocument_MT : Unable to find the size of source file : " + FileName;
                    throw new JPISException(-7000, message);
                }
            }
            catch (NullPointerException Excep) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT",
                        "FileName cannot be NULL.", false, null, Excep);
                message = "AddDocument_MT : FileName cannot be NULL.";
                throw new JPISException(-6001, message);
            }
            catch (SecurityException Excep) {
                String Message = Excep.getMessage();
                CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT",
                        Message, false, null, Excep);
                message = "AddDocument_MT : " + Message;
                throw new JPISException(-7000, message);
            }

            time2 = System.currentTimeMillis();

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before connecting JTS:\r\n"
                + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                + "<FileName>" + FileName + "</FileName>");
            }
            // In JNDI mode a new connection is always opened and any JtsCon passed in is ignored.
            // Otherwise JtsCon is wrapped when given, and a socket connection is opened only when
            // it is null.
            if (CImageServer.IsJNDI == true) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    // JtsCloseConFlag marks a connection opened here. Only such connections are
                    // closed on each exit path; a caller's JtsCon is left open.
                    JtsCloseConFlag = true;
                }
                catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = JTS Connection(IsJNDI) failed:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<FileName>" + FileName + "</FileName> "
                        + "<JtsCode>" + JtsCode + "</JtsCode>");
                    }
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "AddDocument_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            }
            else {
                if (JtsCon == null) {
                    try {
                        JtsIsrvr = new JtsImgSrvr(ISEncoding);
                        JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                        JtsCloseConFlag = true;
                    }
                    catch (JtsException JtsExcep) {
                        JtsIsrvr = null;
                        int JtsCode = JtsExcep.getErrorCode();

                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = JTS Connection failed:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName> "
                            + "<JtsCode>" + JtsCode + "</JtsCode>");
                        }
                        CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT",
                                JtsExcep.errorMsg, false, null, JtsExcep);
                        message = "AddDocument_MT : " + JtsExcep.errorMsg;
                        throw new JPISException(JtsCode, message);
                    }
                }
                else {
                    JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
                }
            }

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After connecting JTS and before NGOISAddDocument call:\r\n"
                + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                + "<FileName>" + FileName + "</FileName>");
            }
            JPDBShort oHomeSite = new JPDBShort(); // OUT PARAMETER
            JPDBString oVolumeName = new JPDBString(); // OUT PARAMETER
            JPDBShort oVolBlockSize = new JPDBShort(); // OUT PARAMETER
            JPDBString oVolBlockPath = new JPDBString(); // OUT PARAMETER
            JPDBInteger oSQLStat = new JPDBInteger(); // OUT PARAMETER
            String password = "";

            JPDBString SMSTypeXml = new JPDBString();
            JPDBString SMSType = new JPDBString();

            JPDBString oSiteName = new JPDBString();
            JPDBChar oRepType = new JPDBChar();
            JPDBChar oVolEncrFlag = new JPDBChar();
            JPDBString oEncrSecret = new JPDBString();
            JPDBString oSecretWordAlgorithm = new JPDBString();
        JPDBString oEncrServiceClass = new JPDBString();
        JPDBString oneDocumentPerPNFileFlag=new JPDBString();
        JPDBString oOEMFlag=new JPDBString();
        JPDBString oMTL = new JPDBString();
        JPDBString oMTLName = new JPDBString();
        JPDBString Status=new JPDBString();
        JPDBString oneFormat=new JPDBString();
        char VolEncrFlag;
        try {
            // The session must validate before the volume attributes are read. Any non-zero status
            // stops the add before anything is written.
            JtsIsrvr.NGOValidateUserForSession(cabinetName, userDbId + "", password, oSQLStat, Status, accessDetails);
            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = After connecting JTS and after NGOValidateUserForSession call:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<FileName>" + FileName + "</FileName>");
            }
            if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                            "AddDocumentToS3_MT", oSQLStat.errorMsg, false, null);
                    message = " AddDocumentToS3_MT : " + oSQLStat.errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(oSQLStat.value, message);
                }
            JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite,
                        oSiteName, oVolumeName, oVolBlockSize, oRepType,
                        oVolBlockPath, oSQLStat, oVolEncrFlag, oSecretWordAlgorithm,oEncrSecret,oEncrServiceClass,
                        oneDocumentPerPNFileFlag,oneFormat);
                if (oSQLStat.value != 0) {

                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                            "AddDocument_MT", oSQLStat.errorMsg, false, null);
                    message = " AddDocument_MT : " + oSQLStat.errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(oSQLStat.value, message);
                }
                VolEncrFlag = oVolEncrFlag.value;
                EncrKey = oEncrSecret.value;
                SecretWordAlgorithm = oSecretWordAlgorithm.value;
                EncrServiceClass = oEncrServiceClass.value;
            
            }
            catch (JtsException Excep) {
            int JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT",
                        Excep.errorMsg, false, null, Excep);
                message = " AddDocument_MT : " + Excep.errorMsg;
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(JtsCode, message);
        }
        
        try {
        
                JtsIsrvr.NGOISGetSMSClientDetails(cabinetName, oHomeSite.value, 'Y', oSQLStat, SMSTypeXml, SMSType);
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                            "AddDocument_MT", oSQLStat.errorMsg, false, null);
                    message = " AddDocument_MT : " + oSQLStat.errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(oSQLStat.value, message);
                }
            
            // Only SMS types "2" and "4" of the volume's home site are accepted; any other type
            // ends the call with -6001.
            if (!(SMSType.value.equals("2") || SMSType.value.equals("4")))
                throw new JPISException(-6001, "This method is allowed for Amazon and Azure Site.");
        }
        catch (JtsException Excep) {
            int JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT",
                    Excep.errorMsg, false, null, Excep);
            message = " AddDocument_MT : " + Excep.errorMsg;
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        }
        
        // Encrypted volumes are refused both here and again before the file is written, so no
        // encryption key is ever used on this path.
        if (VolEncrFlag == 'Y') {
            throw new JPISException(-6001, "Volume Encryption is not allowed in this method.");
        }
        
            int DocSize = OrgDocSize;

            JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock(); // IN PARAMETER
            JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc(); // IN PARAMETER

            // Fresh holders are made so that the values from the attribute lookup cannot leak into
            // the outputs of NGOISAddDocument.
            oSQLStat = new JPDBInteger(); // OUT PARAMETER
            JPDBInteger oDocIndex = new JPDBInteger(); // OUT PARAMETER
            JPDBInteger oVolBlockId = new JPDBInteger(); // OUT PARAMETER
            oVolBlockPath = new JPDBString(); // OUT PARAMETER
            JPDBInteger oDocOffset = new JPDBInteger(); // OUT PARAMETER
            oVolumeName = new JPDBString(); // OUT PARAMETER
            oVolBlockSize = new JPDBShort(); // OUT PARAMETER
            JPDBChar oReplicateType = new JPDBChar(); // OUT PARAMETER
            oHomeSite = new JPDBShort(); // OUT PARAMETER
            JPDBString oHomeAdd = new JPDBString(); // OUT PARAMETER
            JPDBShort oHomePort = new JPDBShort(); // OUT PARAMETER
            JPDBShort oSMSType = new JPDBShort(); // OUT PARAMETER
            JPDBString oFileType = new JPDBString();
            
            time3 = System.currentTimeMillis();
            // get file type
        int fileExtPos = FileName.lastIndexOf(".");
        if(fileExtPos > -1) {
            FileExt = FileName.substring(fileExtPos + 1).trim();
        }
       try {
            JtsIsrvr.NGOISAddDocument(cabinetName, VolumeId, DocSize, UserIndex, oDocIndex, oVolBlockId,
                        oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize, oReplicateType,
                        oHomeSite, oHomeAdd, oHomePort, oSQLStat, oSMSType, OrgDocSize,VolEncrFlag,FileExt,oFileType,'P');

            // 60040 is not a failure here; it is kept in oSQLStat so the volume block creation
            // loop below runs. Any other non-zero status ends the call.
            if (oSQLStat.value != 0 && oSQLStat.value != 60040) {

                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocument failed:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName> "
                            + "<SQLStat>" + oSQLStat.value + "</SQLStat>");
                }
                CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                        "AddDocument_MT/NGOISAddDocument", oSQLStat.errorMsg, false, null);
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                message = "AddDocument_MT/NGOISAddDocument : " + oSQLStat.errorMsg;
                throw new JPISException(oSQLStat.value, message);
            }
        }
        catch (JtsException Excep) {
            int JtsCode = Excep.getErrorCode();

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocument failed:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<FileName>" + FileName + "</FileName> "
                        + "<JtsCode>" + oSQLStat.value + "</JtsCode>");
            }
            CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISAddDocument",
                    Excep.errorMsg, false, null, Excep);
            message = "AddDocument_MT/NGOISAddDocument : " + Excep.errorMsg;
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        }
        time4 = System.currentTimeMillis();
        if (CImageServer.IsDebugLogEnabled) {
            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After NGOISAddDocument:\r\n"
                    + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                    + "<FileName>" + FileName + "</FileName> "
                    + "<DocOffset>" + oDocOffset.value + "</DocOffset> "
                    + "<DocIndex>" + oDocIndex.value + "</DocIndex> "
                    + "<VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
            }
            lVolBlockId = oVolBlockId.value;
        String Version = "4.0";


        // Create New Vol Block
//--------------------------------------------------------------------------------
        if (oSQLStat.value == 60040) {
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = In CreateVolBlock:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName>");
                }
                // Repeats while the server keeps returning 60040: each pass creates one
                // intermediate volume block and asks the server to place the document again,
                // passing the block just made in lVolBlockId.
                do {
                    oBlockRecInfo.m_sHomeSite = oHomeSite.value;
                    oBlockRecInfo.m_strDefVolumePath = oVolBlockPath.value;
                    oBlockRecInfo.m_strVolumeName = oVolumeName.value;
                    oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
                    oBlockRecInfo.m_cReplicateType = oReplicateType.value;
                    oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value;
                    boolean BError = false;
                    short port = 0;
                    String tempstr1 = "";
                    String tempstr2 = "";

                    try {
                        tempstr1 = CImageServer.readIniForSMS("SMSIp", oHomeSite.value, cabinetName);
                        tempstr2 = CImageServer.readIniForSMS("SMSPort", oHomeSite.value, cabinetName);

                        try {
                            port = Short.parseShort((String) tempstr2);
                        } catch (NumberFormatException e) {
                            BError = true;
                        }
                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before ISCreateIntermediateVolBlock_MT:\r\n"
                                    + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                    + "<FileName>" + FileName + "</FileName>");
                        }
                        // Falls back to the home site address and port returned by the server when
                        // either INI value is empty or the port is not a valid short, for example
                        // "70000" or "abc".
                        if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
                            CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo, oHomeAdd.value, oHomePort.value, oVolBlockId.value, Version, cabinetName, oSMSType.value, JtsIsrvr);
                        } else {
                            CPISGeneral.ErrorLog(6, 0, "RegisterConnection",
                                    "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
                            CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo, (String)tempstr1, port, oVolBlockId.value, Version);
                        }
                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After ISCreateIntermediateVolBlock_MT:\r\n"
                                    + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                    + "<FileName>" + FileName + "</FileName> "
                                    + "<VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
                        }
                    } catch (JPISException ISExcep) {

                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = ISCreateIntermediateVolBlock_MT failed:\r\n"
                                    + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                    + "<FileName>" + FileName + "</FileName> "
                                    + "<ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
                        }

                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        // a "Conflict" on SMS type 3 is tolerated
                        if (!(oSMSType.value == 3 && ISExcep.m_strMsg.contains("Conflict"))) {
                            throw ISExcep;
                        }
                    }

                    // The block id is saved before oVolBlockId is replaced with a fresh holder, so
                    // the next server call can be given the block that was just created.
                    lVolBlockId = oVolBlockId.value;
                    oVolBlockId = new JPDBInteger();

                    try {
                        JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName, VolumeId, DocSize, UserIndex, lVolBlockId, oDocIndex,
                                oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize, oReplicateType, oHomeSite,
                                oHomeAdd, oHomePort, oSQLStat, OrgDocSize,VolEncrFlag,FileExt,oFileType,'P');
                        lVolBlockId = oVolBlockId.value;

                        // As with NGOISAddDocument, 60040 is let through and makes the loop run
                        // again rather than fail.
                        if (oSQLStat.value != 0 && oSQLStat.value != 60040) {
                            CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                                    "AddDocument_MT/NGOISAddDocWithVolBlockCreation", oSQLStat.errorMsg, false, null);
                            if (CImageServer.IsDebugLogEnabled) {
                                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed:\r\n"
                                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                        + "<FileName>" + FileName + "</FileName> "
                                        + "<SQLStat>" + oSQLStat.value + "</SQLStat>");
                            }
                            if (JtsCloseConFlag) {
                                JtsIsrvr.NGOCloseConnection();
                            }
                            message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + oSQLStat.errorMsg;
                            throw new JPISException(oSQLStat.value, message);
                        }

                    } catch (JtsException Excep) {
                        int JtsCode = Excep.getErrorCode();
                        CPISGeneral.ErrorLog_MT(5, JtsCode,
                                "AddDocument_MT/NGOISAddDocWithVolBlockCreation", Excep.errorMsg, false, null, Excep);

                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n"
                                    + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                    + "<FileName>" + FileName + "</FileName> "
                                    + "<JtsCode>" + JtsCode + "</JtsCode>");
                        }

                        // Once the server call has failed, the block created in this pass is
                        // deleted through the same SMS route used to create it. A failed delete is
                        // only logged, so the original JTS error is the one thrown.
                        try {
                            if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
                                CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, (short) oHomeSite.value, lVolBlockId, oVolBlockPath.value,
                                        oHomeAdd.value, oHomePort.value, (short) -1, (short) -1,Version);
                            } else {
                                CPISGeneral.ErrorLog(6, 0, "RegisterConnection",
                                        "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
                                CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, (short) oHomeSite.value, lVolBlockId, oVolBlockPath.value,
                                        (String)tempstr1, port, (short) -1, (short) -1,Version);
                            }
                        } catch (JPISException ISExcep) {
                            CPISGeneral.ErrorLog_MT(1, ISExcep.m_nError,
                                    "AddDocument_MT/DeleteVolume_MT", "ISDeleteVolBlock failed for VolBlockId = "
                                    + oVolBlockId.value + " " + ISExcep.m_strMsg, false, null, ISExcep);
                        }

                        message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + Excep.errorMsg;
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException(JtsCode, message);
                    }

                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After NGOISAddDocWithVolBlockCreation :\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<FileName>" + FileName + "</FileName>");
                    }
                } while (oSQLStat.value == 60040);

            }
            //--------------------------------------------------------------------------------
            // Map the RecoverInfo information
            oDocRecInfo.m_nDocIndex = oDocIndex.value;
            oDocRecInfo.m_nDocSize = DocSize;

            try {
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before ISAddDoc_MT:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName>");
                }
                if (VolEncrFlag == 'Y') {
                    throw new JPISException(-6001, "Volume Encryption is not allowed in this method.");
                }
                // The document is written to storage only after the server has assigned its index,
                // block and offset.
                CPISIOInterface.ISAddDoc_MT(VolumeId, (short) oHomeSite.value, lVolBlockId, oVolBlockPath.value,
                        oDocRecInfo, oDocDBData, FileName, oDocOffset.value, oHomeAdd.value, oHomePort.value,
                        Version, cabinetName, oSMSType.value, JtsIsrvr,oDocIndex.value,FileExt,oFileType.value,
                        oneDocumentPerPNFileFlag,NewIsIndex);
                time6 = System.currentTimeMillis();
                if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After ISAddDoc_MT:\r\n"
                + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                + "<FileName>" + FileName + "</FileName>");
            }
            } catch (JPISException ISExcep) {

                CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/JPISException",
                        oSQLStat.errorMsg, false, null, ISExcep);

                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = ISAddDoc_MT failed Deleting Doc from DB:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName> "
                            + "<ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
                }

                // If the write fails, the database record added above is deleted so that no index
                // is left pointing at a document that was never stored. Errors from this delete
                // are only logged, and the write error is rethrown.
                try {
                    JtsIsrvr.NGOISDeleteDoc(cabinetName, VolumeId, oDocIndex.value, oSQLStat);

                    if (oSQLStat.value != 0) {
                        CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                                "AddDocument_MT/NGOISDeleteDoc", oSQLStat.errorMsg, false, null);
                    }
                } catch (JtsException Excep) {
                    int JtsCode = Excep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISDeleteDoc",
                            Excep.errorMsg, false, null, Excep);
                }
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw ISExcep;
            }

            // The output index is filled only after the document is stored. With replication type
            // 'L' the method returns here, without looking up other sites.
            NewIsIndex.m_sVolumeId = VolumeId;
            NewIsIndex.m_nDocIndex = oDocIndex.value;

            if (oReplicateType.value == 'L') {
            endtime = System.currentTimeMillis();
                    if (CImageServer.ISPACKTIMELOG) {
                        // The columns are the gaps between the time1 to time6 checkpoints. time5
                        // is never set in this method, so the two columns that use it are taken
                        // from whatever value the shared static fields last held.
                        String TimeMessage = "Time taken by file: " + FileName + " in AddDocument_MT\t\t" + (time2 - time1) + "\t" + (time3 - time2) + "\t" + (time4 - time3) + "\t" + (time5 - time4) + "\t" + (time6 - time5) + "\t" + (endtime - time6) + "\tTotal Time : " + (endtime - time1);
                        CPISGeneral.ErrorLog_MT(0, 0,
                                "AddDocument_MT", TimeMessage, false, null);
                    }
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before returning from AddDocument_MT for replication type 'L':\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<DocIndex>" + oDocIndex.value + "</DocIndex> "
                            + "<FileName>" + FileName + "</FileName>");
                }
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                return;
            }

        // Replicate to the other sites of the volume
            try {

                JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);

                if (oSQLStat.value != 0) {
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<FileName>" + FileName + "</FileName> "
                                + "<ErrorCode>" + oSQLStat.value + "</ErrorCode>");
                    }
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                            "AddDocument_MT/NGOISGetSitesForAllVolumes", oSQLStat.errorMsg, false, null);
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
                }
            } // end try for NGOISGetSitesForAllVolumes
            catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName> "
                            + "<JtsCode>" + JtsCode + "</JtsCode>");
                }
                CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISGetSitesForAllVolumes",
                        Excep.errorMsg, false, null, Excep);
                message = "AddDocument_MT/NGOISGetSitesForAllVolumes : " + Excep.errorMsg;
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(JtsCode, message);
            }

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After NGOISGetSitesForAllVolumes:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<FileName>" + FileName + "</FileName>");
            }

            // Sites are grouped by volume id, and only the sites of this volume are used for
            // replication.
            CPISGeneral.PrepareSitesForVolume(vVolReplicas, VolumeSitesLocal);
            vSiteList = (Vector) VolumeSitesLocal.get(new Short(VolumeId));

            // If the volume has no other sites, the method returns normally with the document
            // stored only on its home site.
            if (vSiteList == null || (vSize = vSiteList.size()) == 0) {
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }

                return;
            }

            JPDBISSite[] oSiteList = new JPDBISSite[vSize];
            if (vSiteList != null) {
                vSize = vSiteList.size();
                oSiteList = new JPDBISSite[vSize];
                vSiteList.copyInto(oSiteList);
            }

            // Every site starts with m_bDocStatus false, with one status entry per site in the
            // same order as oSiteList.
            JPISDocRepStat[] oRepStatList = new JPISDocRepStat[vSize];
            for (int i = 0; i < vSize; i++) {
                oRepStatList[i] = new JPISDocRepStat();
                oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
                oRepStatList[i].m_bDocStatus = false;
            }

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before CPISReplication:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<FileName>" + FileName + "</FileName>");
            }

            // This instance is never started; it is built before the per-site threads and receives
            // the document data, index and size that those threads do not.
            CPISReplication CPISReplicate = new CPISReplication(JtsIsrvr,
                    cabinetName, VolumeId, oDocIndex.value, DocSize,
                    (short) oHomeSite.value,
                    UserIndex, oDocRecInfo, oDocDBData, FileName, null, 1);
            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After CPISReplication:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<FileName>" + FileName + "</FileName>");
            }

            JPISBoolean Error1 = new JPISBoolean(false);

            // Every replica thread gets the same Error1 flag, so a failure at any one site makes
            // the whole call throw -6025 after all threads have ended.
            for (int i = 0; i < vSize; i++) {
                CPISReplication replicas = new CPISReplication(JtsIsrvr,
                        oRepStatList[i].m_sSiteId, oSiteList[i].m_strPath,
                        oSiteList[i].m_nPortId,
                        Error1);
                replicas.start();
            }

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After CPISReplication loop:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<FileName>" + FileName + "</FileName>");
            }

            // wait until all replication threads have finished
            while (CPISReplication.replicationGroup.activeCount() != 0) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    CImageServer.writeErrorLog(cabinetName, "", e);
                }
            }

            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

            // The method throws -6025 when any replica thread set the flag. The document stays
            // stored on the home site and is not deleted.
            if (Error1.getValue() == true) {
                JPISException excp = new JPISException(-6025, "Error in document addition");

                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT =Error in document addition:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName> "
                            + "<Error>" + Error1.getValue() + "</Error>");
                }
                CPISGeneral.ErrorLog_MT(3, -6025,
                        "AddDocument_MT", "Error in document addition", false, null);
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw excp;
            }

            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before returning from AddDocument_MT for replication type 'A':\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<FileName>" + FileName + "</FileName>");
            }

        } // try for adding the document
        catch (Exception e) {
            int JtsCode = -1000;

            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "AddDocument_MT/Exception",
                    e.getMessage(), false, null, e);
            message = "AddDocument_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        }
        catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "AddDocument_MT/Error",
                    er.getMessage(), false, null, er);
            message = "AddDocument_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        } finally {
            // EFileName is never assigned in this method, so this cleanup never runs.
            if (EFileName != null) {
                File hFile = new File(EFileName);
                if (hFile.exists() == true) {
                    hFile.delete();
                }
            }
        }
    }

}
