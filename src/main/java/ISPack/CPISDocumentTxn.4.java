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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

/**
 * Adds a document to the Image Server. The order is fixed: validate the input, connect, read the
 * volume attributes, optionally encrypt to a cache copy, register the document in the database,
 * write the bytes to the volume block, then replicate. Every failure path closes a connection only
 * if this class opened it, and then rethrows as a JPISException.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode {

    /**
     * Timestamps shared by all callers, used only for the optional timing log line. The stage
     * durations are differences of these values: time2-time1 covers validation and the file
     * checks, and endtime-time1 is the total.
     */
    public static long time1;
    public static long time2;
    public static long time3;
    public static long time4;
    public static long time5;
    public static long time6;
    public static long endtime;
    /**
     * Upper bound on attempts in AddDocument_MT. With 5, the first four failures with -10156 are
     * retried and the fifth is thrown.
     */
    private static int NO_OF_RETRYS = 5;

    /**
     * This method is used to add a document to the Image Server.
     * This routine inserts the document information to the local database, copies
     * the document to the volume described by VolumeId and replicates the document to
     * the sites that have rights on volume described by VolumeId.
     *
     * @param JtsCon - Connection Pool handle.This need not be there in the signature.
     * @param JtsAddress - Imageserver TCP/IP address.
     * @param PortId - Port Id.
     * @param cabinetName Cabinet Name
     * @param VolumeId - Volume Id.
     * @param FileName - Path and name of the file.
     * @param oDocDBData - Document DB Recovery data (Rec info).
     * @param UserIndex - Search criteria
     * @param NewIsIndex - IS Index
     *
     */
    public static void AddDocument1_MT(JtsConnection JtsCon,String JtsAddress, short PortId,
                                                        String cabinetName, short VolumeId,
                                                        String FileName, JPDBRecoverDocData oDocDBData,
                                                        String UserIndex, JPISIsIndex NewIsIndex) throws JPISException {

        time1 = System.currentTimeMillis();
        if (CImageServer.IsDebugLogEnabled) {
            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After entering AddDocument_MT:\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId> " + "<FileName>" + FileName + "</FileName>");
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
        String SecretWordAlgorithm = null;
        String EncrKey = null;
        String EFileName = null;
        StringBuilder EFileDir = null;
        String EncrServiceClass = null;
        /**
         * Document extension
         */
        String FileExt = "";

        try {

            //Check Validity of Connection parameters
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Socket Handle or Connection parameters" + " to connect to Transaction Server.", false, null);
                message = "AddDocument_MT : Invalid Socket Handle or Connection parameters" + " to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            //Validate Port Id
            if (PortId < 0 || PortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid PortId specified.", false, null);
                message = "AddDocument_MT : Invalid PortId : "	+ PortId + " specified.";
                throw new JPISException(-6001, message);
            }
            //Cabinet Name validation

            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid cabinet name specified.", false, null);
                message = "AddDocument_MT : Invalid Cabinet Name : "+ cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }

            JPISCabinetName.setCabinetName(cabinetName);
            //Validate VolumeId

            if (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid VolumeId specified.", false,null);
                message = "AddDocument_MT : Invalid Volume ID : "+ VolumeId + " specified.";
                throw new JPISException(-6001, message);
            }
            if (UserIndex == null) {
                 UserIndex =new String("");
            }

            //Validate FileName

            if (FileName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Filename specified.", false, null);
                message = "AddDocument_MT : Invalid File Name : "	+ FileName + " specified.";
                throw new JPISException(-6001, message);
            }
            //Validate IsIndex

            if (NewIsIndex == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For NewIsIndex:NULL specified.", false, null);
                message = "AddDocument_MT : Invalid Output Parameter For NewIsIndex : " + NewIsIndex + " specified.";
                throw new JPISException(-6001, message);
            }

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before opening document file:\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId> " + "<FileName>" + FileName + "</FileName>");
            }

            int DocSize = 0;
            int OrgDocSize = DocSize;

            try {
                File hFile = new File(FileName);
                boolean fileFlag	= hFile.isFile();

                if (!fileFlag) {
                    CPISGeneral.ErrorLog_MT(4, -6004, "AddDocument_MT", "Specified file " + FileName + " not found.", false, null);
                    message = "AddDocument_MT : Specified File : "
                            + FileName + " not found.";
                    throw new JPISException(-6004, message);
                }

                long OrgActualDocSize = hFile.length();

                if (OrgActualDocSize > CImageServer.MaximumFileSize ) {
                    CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Size of Document : "+OrgActualDocSize + " specified for the specified file : " + FileName + ".", false, null);
                    message = "AddDocument_MT : Document Size Exceeded"+"for the specified file : "+ FileName + ".";
                    throw new JPISException(-6001, message);
                }
                // The database call takes the original size as an int, so any larger file is
                // recorded as 1677721600 (1600 * 1024 * 1024). A 2 GB file therefore records
                // 1677721600, while a 500 MB file records its exact length.
                if(OrgActualDocSize>1677721600){      /*the size passed on as an int is capped at 1600 MB*/
                     OrgDocSize =1677721600;
                }else{
                     OrgDocSize = (int)OrgActualDocSize;
                }
                // A zero length is rejected as "size not found". This means empty files can never
                // be added, and neither can a path File.length reports as 0.
                if(OrgDocSize==0) {
                  CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of source file."+FileName, false, null);
                   message = "AddDocument_MT : Unable to find the size of source file : " + FileName;
                   throw  new JPISException(-7000, message);
                }



            } catch (NullPointerException Excep) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "FileName cannot be NULL.", false, null, Excep);
                message = "AddDocument_MT : FileName cannot be NULL.";
                throw new JPISException(-6001, message);
            } catch (SecurityException Excep) {
                String Message = Excep.getMessage();
                CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, Excep	);
                message = "AddDocument_MT : " + Message;
                throw new JPISException(-7000, message);
            }

            time2 = System.currentTimeMillis();

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before connecting JTS:\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId> " + "<FileName>" + FileName + "</FileName>");
            }

            //Connect to Transaction Server

            if (CImageServer.IsJNDI) {      //If Connection through JNDI

                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
                            CImageServer.ISJndiContextFactory ,
                            CImageServer.ISLookupBean ,
                            CImageServer.ISUrlPackagePrefix,
                            CImageServer.ISPartitionName);
                    // Set only after the connect succeeds, so a failed connect never triggers
                    // NGOCloseConnection on a half-built server object.
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();


                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = JTS Connection(IsJNDI) failed:\r\n\t"
                                + "<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<FileName>" + FileName + "</FileName> "
                                + "<JtsCode>" + JtsCode + "</JtsCode>");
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
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = JTS Connection failed:\r\n\t"
                                + "<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<FileName>" + FileName + "</FileName> "
                                + "<JtsCode>" + JtsCode + "</JtsCode>");
                    }

                    CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "AddDocument_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else {
                // The caller owns this connection. JtsCloseConFlag stays false, so no path in this
                // method closes it.
                JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
            }

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After connecting JTS and before NGOISAddDocument call:\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId> " + "<FileName>"+ FileName + "</FileName>");
            }

            JPDBShort oHomeSite = new JPDBShort();
            JPDBString oVolumeName = new JPDBString();
            JPDBShort oVolBlockSize = new JPDBShort();
            JPDBString oVolBlockPath = new JPDBString();
            JPDBInteger oSQLStat = new JPDBInteger();
            JPDBString oSiteName = new JPDBString();
            JPDBChar oRepType = new JPDBChar();
            JPDBChar oVolEncrFlag = new JPDBChar();
            JPDBString oEncrSecret = new JPDBString();
            JPDBString oSecretWordAlgorithm = new JPDBString();
            JPDBString oEncrServiceClass = new JPDBString();
            JPDBString oneDocumentPerPNFileFlag = new JPDBString();
            JPDBString oneFormat = new JPDBString();
            JPDBString createdDate = new JPDBString();

            // Assigned only when NGOISGetVolumeAttributes succeeds. Every failure branch throws,
            // which is what lets the compiler accept the reads below.
            char VolEncrFlag;
            try {
                JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,
                        VolumeId,
                        oHomeSite, oSiteName,
                        oVolumeName,
                        oVolBlockSize,
                        oRepType,
                        oVolBlockPath,
                        oSQLStat,oVolEncrFlag, oSecretWordAlgorithm, oEncrSecret,oEncrServiceClass
                         ,
                        oneDocumentPerPNFileFlag,
                        oneFormat);

                // A non-zero SQL status is an error even though no exception was raised. Close the
                // connection before throwing, because the outer catch only closes it for
                // exceptions that reach it.
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT", oSQLStat.errorMsg, false, null);
                    message=" AddDocument_MT : " + oSQLStat.errorMsg;
                    if(JtsCloseConFlag)
                        {
                         JtsIsrvr.NGOCloseConnection();
                        }
                    throw new JPISException(oSQLStat.value, message);
                }
                VolEncrFlag=oVolEncrFlag.value;
                EncrKey=oEncrSecret.value;
                SecretWordAlgorithm=oSecretWordAlgorithm.value;
                EncrServiceClass=oEncrServiceClass.value;

            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT", Excep.errorMsg, false, null, Excep);
                message=" AddDocument_MT : " + Excep.errorMsg;
                if(JtsCloseConFlag)
                    {
                    JtsIsrvr.NGOCloseConnection();
                    }
                throw new JPISException(JtsCode, message);
            }
            // For an encrypted volume, the encrypted copy is what gets stored. It is written into
            // a unique subdirectory of CacheDir so that concurrent adds of files with the same
            // base name cannot overwrite each other. The finally block deletes both the file and
            // the directory.
            if(VolEncrFlag =='Y') {
                String uniqueDocPath = "abc_"+UUID.randomUUID() + System.nanoTime();
                EFileDir = new StringBuilder(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append(uniqueDocPath);
                File dir = new File(new StringBuilder(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append(uniqueDocPath).toString());
                 if (!dir.exists())
                       {
                            dir.mkdirs();
                       }
                // Takes the base name using the platform separator. If FileName uses another
                // separator, or has none, lastIndexOf returns -1 and the whole string is used.
                String tmpFile = FileName.substring(FileName.lastIndexOf(System.getProperty("file.separator")) + 1);
                EFileName=new StringBuilder(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append(uniqueDocPath).append(System.getProperty("file.separator")).append(tmpFile).toString();
                /* Custom Encryption Service */
                try{
                      // An empty or null service class selects the built-in encryption. Otherwise
                      // the named class is loaded by reflection, must implement
                      // ISEncryptionService, and needs a no-argument constructor.
                      if(EncrServiceClass == null || "".equals(EncrServiceClass)) {
                           CPISSecureTxn.EncryptDoc_MT(FileName,SecretWordAlgorithm,EncrKey,EFileName);
                      }else {
                         try {
                            Class customEncryClass = Class.forName(EncrServiceClass);
                            ISEncryptionService obj = (ISEncryptionService) customEncryClass.newInstance();
                            obj.encryptDoc(FileName,EFileName,UserIndex);
                        }catch(ClassNotFoundException cnfe) {
                            CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Custom Encrypted Class not found.", false, null, cnfe);
                            message="AddDocument_MT : Custom Encrypted Class not found.";
                            throw new JPISException(-6001, message);
                         }catch(IllegalAccessException iae) {
                            CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Not able to access Custom Encryption.", false, null, iae);
                            message="AddDocument_MT : Not able to access Custom Encryption.";
                            throw new JPISException(-6001, message);
                         }catch(IllegalArgumentException iaex) {
                            CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Illegal argument in custom encryption method.", false, null, iaex);
                            message="AddDocument_MT : Illegal argument in custom encryption method.";
                            throw new JPISException(-6001, message);
                         }catch(Exception e) {
                            String Message = e.getMessage();
                            CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, e);
                            message="AddDocument_MT : " + Message;
                            throw new JPISException(-7000, message);
                         }
                      }
                }catch (JPISException ISExcep) {
                    if(JtsCloseConFlag)
                    	JtsIsrvr.NGOCloseConnection();
                    throw ISExcep;
                }

                try {
                    File hFile = new File(EFileName);
                    boolean fileFlag	= hFile.isFile();

                    if (!fileFlag) {
                        CPISGeneral.ErrorLog_MT(4, -6004, "AddDocument_MT", "Specified Encrypted file " + EFileName + " not found.", false, null);
                        message = "AddDocument_MT : Specified Encrypted File : "
                                + EFileName + " not found.";
                        throw new JPISException(-6004, message);
                    }

                    // From this point DocSize is the size of the encrypted copy, which is what
                    // occupies space in the volume block. OrgDocSize still holds the original
                    // (capped) size, and both are passed to the database.
                    DocSize = (int) hFile.length();

                     if(DocSize==0) {
                        CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of Encrypted file."+EFileName, false, null);
                         message = "AddDocument_MT : Unable to find the size of Encrypted file : " + EFileName;
                         throw  new JPISException(-7000, message);
                     }



                } catch (NullPointerException Excep) {
                    CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Encrypted FileName cannot be NULL.", false, null, Excep);
                    message = "AddDocument_MT : Encrypted FileName cannot be NULL.";
                    throw new JPISException(-6001, message);
                } catch (SecurityException Excep) {
                    String Message = Excep.getMessage();
                    CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, Excep);
                    message = "AddDocument_MT : " + Message;
                    throw new JPISException(-7000, message);
                }

            }else{
                // Without encryption, the stored size and the original size are the same capped
                // value.
                DocSize=OrgDocSize;
            }

            //Call Transaction Server to get Volume Name , Doc offset and Volume Block Id

            JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
            JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();
            oSQLStat = new JPDBInteger();
            JPDBInteger oDocIndex = new JPDBInteger();
            JPDBInteger oVolBlockId = new JPDBInteger();
            oVolBlockPath = new JPDBString();
            JPDBInteger oDocOffset = new JPDBInteger();
            oVolumeName = new JPDBString();
            oVolBlockSize = new JPDBShort();
            JPDBChar oReplicateType = new JPDBChar();
            oHomeSite = new JPDBShort();
            JPDBString oHomeAdd = new JPDBString();
            JPDBShort oHomePort = new JPDBShort();
            JPDBShort oSMSType = new JPDBShort();
             JPDBString oFileType = new JPDBString();

            time3 = System.currentTimeMillis();


            /**
             * Document extension
             */
            int fileExtPos = FileName.lastIndexOf(".");
		if (fileExtPos > -1) {
			FileExt = FileName.substring(fileExtPos + 1).trim();
		}
            //add the document in to db; if the volume block is full, a new
            //volume block is created below and the document is added again.
            try {
                JtsIsrvr.NGOISAddDocument(cabinetName,
                        VolumeId,
                        DocSize,
						UserIndex,
                        oDocIndex,
                        oVolBlockId,
                        oVolBlockPath,
                        oDocOffset,
                        oVolumeName,
                        oVolBlockSize,
                        oReplicateType,
                        oHomeSite,
                        oHomeAdd,
                        oHomePort,
                        oSQLStat,
                        oSMSType,
                        OrgDocSize,
                        VolEncrFlag,
                        FileExt,
                        oFileType,
                        createdDate);

                // 60040 : volume block full, handled below
                if (oSQLStat.value != 0 && oSQLStat.value != 60040) {
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocument failed:\r\n\t"
                                + "<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<FileName>" + FileName + "</FileName> "
                                + "<SQLStat>" + oSQLStat.value + "</SQLStat>");
                    }

                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISAddDocument", oSQLStat.errorMsg, false, null);

                    if(JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();
                    message="AddDocument_MT/NGOISAddDocument : " + oSQLStat.errorMsg;
                    throw new JPISException(oSQLStat.value, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocument failed:\r\n\t"
                            + "<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName> "
                            + "<JtsCode>" + oSQLStat.value + "</JtsCode>");
                }
                CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISAddDocument", Excep.errorMsg, false, null, Excep);
                message="AddDocument_MT/NGOISAddDocument : " + Excep.errorMsg;
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(JtsCode, message);
            }
            time4 = System.currentTimeMillis();

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After NGOISAddDocument:\r\n\t"
                        + "<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<FileName>" + FileName + "</FileName> "
                        + "<DocOffset>" + oDocOffset.value + "</DocOffset> "
                        + "<DocIndex>" + oDocIndex.value + "</DocIndex> "
                        + "<VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
            }

            // Records the block that received the document. This is overwritten if a new block has
            // to be created.
            lVolBlockId = oVolBlockId.value;
            String Version = "4.0";

            if (oSQLStat.value==60040) {
                // volume block full: create a new volume block and add the document to it
                if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = In CreateVolBlock:\r\n\t"
                                + "<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<FileName>" + FileName + "</FileName>");
                }

                // Repeats until a block accepts the document. Each pass creates an intermediate
                // block on the storage server and asks the database to add the document against
                // it. The loop can only end on status 0, since any other non-60040 status or
                // exception throws.
                do {
                    // fill oBlockRecInfo from the parameters returned by the AddDoc method
                    oBlockRecInfo.m_sHomeSite = oHomeSite.value;
                    oBlockRecInfo.m_strDefVolumePath = oVolBlockPath.value;
                    oBlockRecInfo.m_strVolumeName = oVolumeName.value;
                    oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
                    oBlockRecInfo.m_cReplicateType = oReplicateType.value;
                    oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value;
                    boolean BError = false;
                    // If the INI port is missing or is not a valid short, BError forces the
                    // fallback to the home address and port that the database returned.
                    short port = 0;
                    String tempstr1 = "";
                    String tempstr2 = "";
                    try
                    {
                        tempstr1 = CImageServer.readIniForSMS("SMSIp", oHomeSite.value, cabinetName);

                        tempstr2 = CImageServer.readIniForSMS("SMSPort", oHomeSite.value, cabinetName);
                        try
                        {
                            port = Short.parseShort(tempstr2);
                        }catch(NumberFormatException e){
                            BError = true;
                        }

                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before ISCreateIntermediateVolBlock_MT:\r\n\t"
                                    + "<VolumeId>" + VolumeId + "</VolumeId> "
                                    + "<FileName>" + FileName + "</FileName>");
                        }

                        // Explicit SMS settings from the INI file override the home address. The
                        // connection is direct only when both IP and port are present and the port
                        // parses.
                        if(!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError){
                            CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                            CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo,
                                                                        tempstr1, port, oVolBlockId.value, Version );
                        }
                        else{
                            CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo,
                                    oHomeAdd.value, oHomePort.value,
                                    oVolBlockId.value, Version,cabinetName,oSMSType.value, JtsIsrvr);
                        }

                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After ISCreateIntermediateVolBlock_MT:\r\n\t"
                                    + "<VolumeId>" + VolumeId + "</VolumeId> "
                                    + "<FileName>" + FileName + "</FileName> "
                                    + "<VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
                        }
                    } catch (JPISException ISExcep) {
                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = ISCreateIntermediateVolBlock_MT failed:\r\n\t"
                                    + "<VolumeId>" + VolumeId + "</VolumeId> "
                                    + "<FileName>" + FileName + "</FileName> "
                                    + "<ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
                        }
                         if(JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                         }
                        // For SMS type 3, a "Conflict" message is swallowed and the loop continues
                        // to the database add. Note the connection has already been closed above
                        // if this method opened it.
                        if(oSMSType.value == 3 && ISExcep.m_strMsg.contains("Conflict"))
                        {
                        }
                         else
                        {
                            throw ISExcep;
                        }
                    }
                    // The block id the database returned before creation is the block just
                    // created. It is passed into NGOISAddDocWithVolBlockCreation.
                    lVolBlockId = oVolBlockId.value;

                    // A fresh output holder, so a failed call cannot leave the previous block id
                    // looking like a new one.
                    oVolBlockId = new JPDBInteger();

                    try {
                        JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName, VolumeId,
                                DocSize,UserIndex, lVolBlockId, oDocIndex,oVolBlockId,oVolBlockPath, oDocOffset,
                                oVolumeName, oVolBlockSize, oReplicateType , oHomeSite, oHomeAdd,
                                oHomePort, oSQLStat,OrgDocSize,VolEncrFlag , FileExt, oFileType);
                        // After this call lVolBlockId names the block that actually received the
                        // document. It is used later for the data write and for replication.
                        lVolBlockId = oVolBlockId.value;

                        if (oSQLStat.value != 0 && oSQLStat.value != 60040) {
                            CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", oSQLStat.errorMsg, false, null);
                            if (CImageServer.IsDebugLogEnabled) {
                                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed:\r\n\t"
                                        + "<VolumeId>" + VolumeId + "</VolumeId> "
                                        + "<FileName>" + FileName + "</FileName> "
                                        + "<SQLStat>" + oSQLStat.value + "</SQLStat>");
                            }
                            if(JtsCloseConFlag) {
                                JtsIsrvr.NGOCloseConnection();
                             }
                            message="AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + oSQLStat.errorMsg;
                            throw new JPISException(oSQLStat.value, message);
                        }

                    } catch (JtsException Excep) {
                        int JtsCode = Excep.getErrorCode();
                        CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", Excep.errorMsg, false, null, Excep);
                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n\t"
                                    + "<VolumeId>" + VolumeId + "</VolumeId> "
                                    + "<FileName>" + FileName + "</FileName> "
                                    + "<JtsCode>" + JtsCode + "</JtsCode>");
                        }
                        // The database add failed after the storage block was created, so the
                        // block is removed again to avoid leaving an orphan. A failure to delete
                        // is only logged, and the original JTS error is the one thrown.
                        try{
                            if(!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError){
                                CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                                CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, oHomeSite.value, 
									lVolBlockId, oVolBlockPath.value, tempstr1, port, (short)-1, (short)-1, Version);
                            }else{
                                CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, oHomeSite.value, 
									lVolBlockId, oVolBlockPath.value, oHomeAdd.value, oHomePort.value, (short)-1, (short)-1, Version);
                            }
                        }catch (JPISException ISExcep) {
                            CPISGeneral.ErrorLog_MT(1, ISExcep.m_nError, "AddDocument_MT/DeleteVolume_MT", "ISDeleteVolBlock failed for VolBlockId = " + oVolBlockId.value + " " + ISExcep.m_strMsg, false, null, ISExcep);
                        }
                        message="AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + Excep.errorMsg;
                        if(JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException(JtsCode, message);
                    }

                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After NGOISAddDocWithVolBlockCreation " + ":\r\n\t"
                                + "<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<FileName>" + FileName + "</FileName>");
                    }
                    //repeat while the volume block is still full
                } while (oSQLStat.value==60040);

            }

            // Recovery info for the data write. The size is DocSize, which is the encrypted length
            // when encryption is on.
            oDocRecInfo.m_nDocIndex = oDocIndex.value;
            oDocRecInfo.m_nDocSize = DocSize;

            try {
                boolean BError = false;
                short port = 0;
                String tempstr1 = CImageServer.readIniForSMS("SMSIp", oHomeSite.value, cabinetName);

                String tempstr2 = CImageServer.readIniForSMS("SMSPort", oHomeSite.value, cabinetName);
                try
                {
                    port = Short.parseShort(tempstr2);
                }catch(NumberFormatException e){
                    BError = true;
                }

                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before ISAddDoc_MT:\r\n\t"
                            + "<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName>");
                }
                time5 = System.currentTimeMillis();

                // Encrypted volumes write EFileName and plain volumes write FileName. In both
                // cases the SMS routing is chosen the same way as during block creation.
                if(VolEncrFlag == 'Y'){

                    if(!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError){
                        CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                        CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
                                lVolBlockId, oVolBlockPath.value,
                                oDocRecInfo, oDocDBData, EFileName,
                                oDocOffset.value, tempstr1, port, Version, oDocIndex,FileExt,oFileType.value ,oneDocumentPerPNFileFlag );
                    }else{
                        CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
                                lVolBlockId, oVolBlockPath.value,
                                oDocRecInfo, oDocDBData, EFileName,
                                oDocOffset.value, oHomeAdd.value, oHomePort.value, Version,cabinetName,
                                oSMSType.value, JtsIsrvr, oDocIndex.value,FileExt,oFileType.value,
                                oneDocumentPerPNFileFlag,
                                oneFormat ,createdDate );
                    }

                }else{
                    if(!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError){
                        CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                        CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
                                lVolBlockId, oVolBlockPath.value,
                                oDocRecInfo, oDocDBData, FileName,
                                oDocOffset.value, tempstr1, port, Version, oDocIndex,FileExt,oFileType.value ,oneDocumentPerPNFileFlag );

                    }else{
                        CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
                                lVolBlockId, oVolBlockPath.value,
                                oDocRecInfo, oDocDBData, FileName,
                                oDocOffset.value, oHomeAdd.value, oHomePort.value, Version,cabinetName,
                                oSMSType.value, JtsIsrvr, oDocIndex.value,FileExt,oFileType.value,
                                oneDocumentPerPNFileFlag,
                                oneFormat ,createdDate );
                    }
                }

                time6 = System.currentTimeMillis();

                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After ISAddDoc_MT:\r\n\t"
                            + "<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName>");
                }
            } catch (JPISException ISExcep) {
                // The status logged here is the one left over from the earlier database call, not
                // the write error. The write error itself is ISExcep.
                CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/JPISException", oSQLStat.errorMsg, false, null, ISExcep);

                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = ISAddDoc_MT failed Deleting Doc from DB:\r\n\t"
                            + "<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName> "
                            + "<ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
                }
                try {
                    JtsIsrvr.NGOISDeleteDoc(cabinetName, VolumeId, oDocIndex.value, oSQLStat);
                    if (oSQLStat.value != 0) {
                        CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISDeleteDoc", oSQLStat.errorMsg, false, null);
                    }
                } catch (JtsException Excep) {
                    int JtsCode = Excep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISDeleteDoc", Excep.errorMsg, false, null, Excep);
                }
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw ISExcep;
            }

            // The caller's output object is filled only after the data write succeeds. On any
            // earlier failure it stays untouched.
            NewIsIndex.m_sVolumeId = VolumeId;
            NewIsIndex.m_nDocIndex = oDocIndex.value;

            //Replication for Type 'L'

            if (oReplicateType.value == 'L') {
                endtime = System.currentTimeMillis();
                if(CImageServer.ISPACKTIMELOG)
                {
                    String TimeMessage=  "Time taken by file: " + FileName + " in AddDocument_MT"
                + "\t\t" + (time2 - time1)
                + "\t" + (time3 - time2)
                + "\t" + (time4 - time3)
                + "\t" + (time5 - time4)
                + "\t" + (time6 - time5)
                + "\t" + (endtime - time6)
                + "\tTotal Time : " + (endtime - time1);

                    CPISGeneral.ErrorLog_MT(0, 0, "AddDocument_MT", TimeMessage, false, null);
                }

                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before returning from AddDocument_MT for replication type 'L':\r\n\t"
                            + "<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<DocIndex>" + oDocIndex.value + "</DocIndex> "
                            + "<FileName>" + FileName + "</FileName>");
                }

                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                return;
            }

            //	Get Sites List for all the Replications

            try {
                JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);
                if (oSQLStat.value != 0) {
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t"
                                + "<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<FileName>" + FileName + "</FileName> "
                                + "<ErrorCode>" + oSQLStat.value + "</ErrorCode>");
                    }
                     CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISGetSitesForAllVolumes", oSQLStat.errorMsg, false, null);
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
                }

            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t"
                            + "<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName> "
                            + "<JtsCode>" + JtsCode + "</JtsCode>");
                }
                CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISGetSitesForAllVolumes", Excep.errorMsg, false, null, Excep);
                message="AddDocument_MT/NGOISGetSitesForAllVolumes : "+Excep.errorMsg;
                if(JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();
                throw new JPISException(JtsCode, message);
            }
            if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After NGOISGetSitesForAllVolumes:\r\n\t"
                            + "<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName>");
                }

            CPISGeneral.PrepareSitesForVolume(vVolReplicas, VolumeSitesLocal);
            // The site list for the volume is looked up by a Short key. A volume with no replica
            // sites ends here successfully.
            vSiteList = (Vector) VolumeSitesLocal.get(new Short(VolumeId));

            if (vSiteList == null || (vSize = vSiteList.size()) == 0) {
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                return;
            }

            // Initialize the document replication status object

            JPDBISSite[] oSiteList = new JPDBISSite[vSize];

            // vSiteList is known to be non-null at this point, so this only rebuilds an array of
            // the same size.
            if (vSiteList != null) {
                vSize = vSiteList.size();
                oSiteList = new JPDBISSite[vSize];
                vSiteList.copyInto(oSiteList);
            }

            JPISDocRepStat[] oRepStatList = new JPISDocRepStat[vSize];

            int i;
            for (i = 0; i < vSize; i++) {
                oRepStatList[i] = new JPISDocRepStat();
                oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
                oRepStatList[i].m_bDocStatus = false;
            }

            //Start Replication

             if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before CPISReplication:\r\n\t"
		+ "<VolumeId>"+ VolumeId + "</VolumeId> "
		+ "<FileName>" + FileName + "</FileName>");
                         }

            // The result of this constructor is discarded. It appears to set up the document state
            // shared by the per-site CPISReplication threads started below, so it must run before
            // them.
            new CPISReplication(JtsIsrvr,cabinetName, VolumeId,oDocIndex.value,DocSize,oHomeSite.value,UserIndex,oDocRecInfo,oDocDBData,FileName,null,1);

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After CPISReplication:\r\n\t"
		+ "<VolumeId>"+ VolumeId + "</VolumeId> "
		+ "<FileName>" + FileName + "</FileName>");
                         }

            // One flag shared by all replication threads. If any of them sets it, the whole add is
            // reported as -6025, even though the document is already stored locally.
            JPISBoolean Error1 = new JPISBoolean(false);

            for (i = 0; i < vSize; i++) {
                CPISReplication replicas = new CPISReplication(JtsIsrvr,oRepStatList[i].m_sSiteId, oSiteList[i].m_strPath,oSiteList[i].m_nPortId, Error1);
                replicas.start();
            }

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After CPISReplication loop:\r\n\t"
		+ "<VolumeId>"+ VolumeId + "</VolumeId> "
		+ "<FileName>" + FileName + "</FileName>");
                         }

            // Polls once a second until no thread in the shared replicationGroup is active. Since
            // the group is static, this also waits for replication threads started by other
            // concurrent calls.
            while (CPISReplication.replicationGroup.activeCount() != 0) {
                try {
                            //sleep for one second
                            Thread.sleep(1000);
                } catch (Exception e) {
                            CImageServer.writeErrorLog(cabinetName, "", e);
                }
            }

            if ( JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();

            }

            // The connection may already have been closed just above. Any second close goes
            // through NGOCloseConnection again.
            if (Error1.getValue()) {
                JPISException excp = new JPISException(-6025, "Error in document addition");

                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT =Error in document addition:\r\n\t"
                    + "<VolumeId>"+ VolumeId + "</VolumeId> "
		            + "<FileName>" + FileName + "</FileName> "
                    + "<Error>" + Error1.getValue() + "</Error>");
                }
                CPISGeneral.ErrorLog_MT(3, -6025, "AddDocument_MT", "Error in document addition", false, null);
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw excp;
            }
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before returning from AddDocument_MT for replication type 'A':\r\n\t"
                        + "<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<FileName>" + FileName + "</FileName>");
            }
        } // end of method try block - AddDocument_MT
        catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "AddDocument_MT/Exception", e.getMessage(), false, null, e);
            message="AddDocument_MT/Exception : "+e.getMessage();
            if(JtsCloseConFlag)
                {
                 JtsIsrvr.NGOCloseConnection();
                }
            throw new JPISException(JtsCode,message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "AddDocument_MT/Error", er.getMessage(), false, null, er);
            message="AddDocument_MT/Error : "+er.getMessage();
            if(JtsCloseConFlag)
                {
                 JtsIsrvr.NGOCloseConnection();
                }
            throw new JPISException(JtsCode,message);
        }finally {
           // Always removes the temporary encrypted copy and its unique directory, whether the add
           // succeeded or failed. EFileDir is set whenever EFileName is set. A cleanup failure is
           // only logged.
           try {
		if(EFileName != null){
		    Path path = Paths.get(EFileName);
		    if(Files.exists(path)){
		    Files.delete(path);
		    }
		    Path directory = Paths.get(EFileDir.toString());
		    if (Files.exists(directory) && Files.isDirectory(directory)) {
		      Files.delete(directory);
		    }
		}
           } catch (Exception e) {
            CPISGeneral.ErrorLog(3, -6001, "AddDocument_MT", e.getMessage());
	   }
        }
    }//method

    /* A Retry mechanism  */

    public static void AddDocument_MT(String ISProviderURL,String ISJndiContextFactory, String ISLookupBean, String cabinetName,
                                        short VolumeId, String FileName, JPDBRecoverDocData oDocDBData,
                                        String UserIndex, JPISIsIndex NewIsIndex) throws JPISException
    {

        int count = 0;

        while(count < NO_OF_RETRYS){
        try{
                        AddDocument1_MT(ISProviderURL, ISJndiContextFactory, ISLookupBean, cabinetName, VolumeId,
                                        FileName,oDocDBData, UserIndex, NewIsIndex);
                        break;
                    }catch(JPISException Excep){
                        // The count check makes the final attempt fall through to the throw
                        // instead of looping, so the error is never silently dropped.
                        if(Excep.m_nError == -10156 && count < NO_OF_RETRYS-1){
                            if (CImageServer.IsDebugLogEnabled) {
                                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Error -10156 in AddDocument1_MT retrying...:\r\n\t"
                                        + "<VolumeId>" + VolumeId + "</VolumeId> "
                                        + "<FileName>" + FileName + "</FileName> "
                                        + "<NoOfAttemptsSoFar>" + (count+1) + "</NoOfAttemptsSoFar>");
                            }

                            count++;
                            continue;
                        }else {
                            CPISGeneral.ErrorLog_MT(3, Excep.m_nError, "AddDocument_MT", Excep.m_strMsg, false, null, Excep);
                            if (CImageServer.IsDebugLogEnabled) {
                                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Exception in AddDocument1_MT:\r\n\t"
                                        + "<VolumeId>" + VolumeId + "</VolumeId> "
                                        + "<FileName>" + FileName + "</FileName> "
                                        + "<ErrorCode>" + Excep.m_nError + "</ErrorCode>");
                            }
                            throw Excep;
                        }
                    }
        }

    }

} // end of class
