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
 * This class provides the document transaction services of the image server. AddDocument1_MT
 * validates its inputs, reserves a document slot through the transaction server, writes the file
 * to the volume's storage, and optionally replicates it to other sites.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants,
		SMSfOpenMode {

	/**
	 * These timestamps are static and shared across all calls. When additions run concurrently,
	 * the logged phase timings can mix values from different calls.
	 */
	public static long time1;
	public static long time2;
	public static long time3;
	public static long time4;
	public static long time5;
	public static long time6;
	public static long endtime;

	/*
	 * AddDocument1_MT : Document Addition service. Addition of the document in
	 * Image Server storage area and Image Server Database. Steps:- 1.
	 * Connection. 2. Get volume information. 3. Add Doc (calls sub
	 * methods.). 4. Get Replication information. 5. Replication.
	 */
	public static void AddDocument1_MT(
                JtsConnection JtsCon, 
                String JtsAddress,    
                short PortId, 
                String cabinetName, 
                short VolumeId, 
                String FileName,
                JPDBRecoverDocData oDocDBData, 
                String UserIndex, 
                JPISIsIndex NewIsIndex,
                JPDBInteger oVolBlockId, 
                JPDBString oVolBlockPath, 
                JPDBInteger oDocOffset,
                JPDBString oVolumeName, 
                JPDBShort oVolBlockSize, 
                JPDBChar oReplicateType, 
                JPDBShort oHomeSite,
                JPDBString oHomeAdd, 
                JPDBShort oHomePort) throws JPISException {

		time1 = System.currentTimeMillis();

		if (CImageServer.IsDebugLogEnabled) {
			CImageServer
					.writeImageServerDebugLog(cabinetName,
							"AddDocument_MT = After entering AddDocument_MT:\r\n\t<VolumeId>"
									+ VolumeId
									+ "</VolumeId> <FileName>" + FileName
									+ "</FileName>");
		}
		/* Local Variable -- (Members) */
		int vSize = 0;
		// Holds the volume block that the document is finally written into. It is updated after
		// each add or block creation step.
		int lVolBlockId = -1;
		Vector vSiteList = new Vector();
		Vector vVolReplicas = new Vector();

		JtsImgSrvr JtsIsrvr = null;

		// This is true only when the method opened the connection itself. Every close in the
		// method is guarded by it.
		boolean JtsCloseConFlag = false;
		String message = null;
		Hashtable VolumeSitesLocal = new Hashtable();

		String ISEncoding = CImageServer.ISEncoding;

		String SecretWordAlgorithm = null;
		String EncrKey = null;
		String EFileName = null;
                StringBuilder EFileDir = null;
		String EncrServiceClass = null;

		String FileExt = "";
                try {
                
                    // Invalid socket handler
                    if (JtsCon == null && JtsAddress == null) {
                            CPISGeneral
                                            .ErrorLog_MT(
                                                            3,
                                                            -6001,
                                                            "AddDocument_MT",
                                                            "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                                            false, null);
                            message = "AddDocument_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                            throw new JPISException(-6001,
                                            message);
                    }
                    
                    // Invalid PortId
                    if (((int) PortId) < 0 || ((int) PortId) > 65535) 
                    {
                            
                        CPISGeneral.ErrorLog_MT(3,
                                                    -6001,
                                                    "AddDocument_MT",
                                                    "Invalid PortId specified.",
                                                    false, null);
                        message = "AddDocument_MT : Invalid PortId : " + PortId
                                            + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }

                    // Invalid Cabinet Name
                    if (cabinetName == null) 
                    {
                        CPISGeneral.ErrorLog_MT(3,
                                                    -6001,
                                                    "AddDocument_MT",
                                                    "Invalid cabinet name specified.",
                                                    false, null);
                        message = "AddDocument_MT : Invalid Cabinet Name : "
                                            + cabinetName + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    } 
                    else 
                    {
                        // Setting default values for Image Server.
                        JPISCabinetName.setCabinetName(cabinetName);
                    }
                    
                    // Invalid VolumeId
                    if (VolumeId <= 0) 
                    {
                        CPISGeneral.ErrorLog_MT(3,
                                                    -6001,
                                                    "AddDocument_MT",
                                                    "Invalid VolumeId specified.",
                                                    false, null);
                        message = "AddDocument_MT : Invalid Volume ID : "
                                            + VolumeId + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }
                    
                    // A null user index is replaced with an empty string, so the downstream calls
                    // always receive a non-null value.
                    if (UserIndex == null)
                    {
                        UserIndex = new String("");
                    }

                    // Invalid FileName
                    if (FileName == null) 
                    {
                        CPISGeneral.ErrorLog_MT(3,
                                                    -6001,
                                                    "AddDocument_MT",
                                                    "Invalid Filename specified.",
                                                    false, null);
                        message = "AddDocument_MT : Invalid File Name : "
                                            + FileName + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }

                    // The output holders below must all be non-null. Each missing one is rejected
                    // with -6001 before any file is read or any connection is made.
                    if (NewIsIndex == null) 
                    {
                        CPISGeneral
                                        .ErrorLog_MT(
                                                        3,
                                                        -6001,
                                                        "AddDocument_MT",
                                                        "Invalid Output Parameter For NewIsIndex:NULL specified.",
                                                        false, null);
                        message = "AddDocument_MT : Invalid Output Parameter For NewIsIndex : "
                                            + NewIsIndex + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }

                    if (oVolBlockId == null) 
                    {
                        CPISGeneral
                                        .ErrorLog_MT(
                                                        3,
                                                        -6001,
                                                        "AddDocument_MT",
                                                        "Invalid Output Parameter For oVolBlockId:NULL specified.",
                                                        false, null);
                        message = "AddDocument_MT : Invalid Output Parameter For oVolBlockId : "
                                            + oVolBlockId + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }
                    if (oVolBlockPath == null) 
                    {
                        CPISGeneral
                                        .ErrorLog_MT(
                                                        3,
                                                        -6001,
                                                        "AddDocument_MT",
                                                        "Invalid Output Parameter For oVolBlockPath:NULL specified.",
                                                        false, null);
                        message = "AddDocument_MT : Invalid Output Parameter For oVolBlockPath : "
                                            + oVolBlockPath + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }
                    if (oDocOffset == null) 
                    {
                        CPISGeneral
                                        .ErrorLog_MT(
                                                        3,
                                                        -6001,
                                                        "AddDocument_MT",
                                                        "Invalid Output Parameter For oDocOffset:NULL specified.",
                                                        false, null);
                        message = "AddDocument_MT : Invalid Output Parameter For oDocOffset : "
                                            + oDocOffset + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }
                    if (oVolumeName == null) 
                    {
                        CPISGeneral
                                        .ErrorLog_MT(
                                                        3,
                                                        -6001,
                                                        "AddDocument_MT",
                                                        "Invalid Output Parameter For oVolumeName:NULL specified.",
                                                        false, null);
                        message = "AddDocument_MT : Invalid Output Parameter For oVolumeName : "
                                            + oVolumeName + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }
                    if (oVolBlockSize == null)
                    {
                        CPISGeneral.ErrorLog_MT(3,
                                                    -6001,
                                                    "AddDocument_MT",
                                                    "Invalid Output Parameter For oVolBlockSize:NULL specified.",
                                                    false, null);
                        message = "AddDocument_MT : Invalid Output Parameter For oVolBlockSize : "
                                            + oVolBlockSize + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }

                    if (oReplicateType == null) 
                    {
                        CPISGeneral
                                        .ErrorLog_MT(
                                                        3,
                                                        -6001,
                                                        "AddDocument_MT",
                                                        "Invalid Output Parameter For oReplicateType:NULL specified.",
                                                        false, null);
                        message = "AddDocument_MT : Invalid Output Parameter For oReplicateType : "
                                            + oReplicateType + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }

                    if (oHomeSite == null) 
                    {
                        CPISGeneral.ErrorLog_MT(3,
                                                    -6001,
                                                    "AddDocument_MT",
                                                    "Invalid Output Parameter For oHomeSite:NULL specified.",
                                                    false, null);
                        message = "AddDocument_MT : Invalid Output Parameter For oHomeSite : "
                                            + oHomeSite + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }

                    if (oHomeAdd == null) 
                    {
                        CPISGeneral.ErrorLog_MT(3,
                                                    -6001,
                                                    "AddDocument_MT",
                                                    "Invalid Output Parameter For oHomeAdd:NULL specified.",
                                                    false, null);
                        message = "AddDocument_MT : Invalid Output Parameter For oHomeAdd : "
                                            + oHomeAdd + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }

                    if (oHomePort == null) 
                    {
                        CPISGeneral
                                        .ErrorLog_MT(
                                                        3,
                                                        -6001,
                                                        "AddDocument_MT",
                                                        "Invalid Output Parameter For oHomePort:NULL specified.",
                                                        false, null);
                        message = "AddDocument_MT : Invalid Output Parameter For oHomePort : "
                                            + oHomePort + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }

                    if (CImageServer.IsDebugLogEnabled) {
                            CImageServer
                                            .writeImageServerDebugLog(cabinetName,
                                                            "AddDocument_MT = Before opening document file:\r\n\t<VolumeId>"
                                                                            + VolumeId
                                                                            + "</VolumeId> <FileName>" + FileName
                                                                            + "</FileName>");
                    }

                    long OrgActualDocSize;
                    int OrgDocSize;
                    try 
                    {
                        // A missing path, or one that names a directory, is reported as -6004.
                        File hFile = new File(FileName);
                
                        boolean fileFlag = hFile.isFile();
                        if (!fileFlag) 
                        {
                            CPISGeneral.ErrorLog_MT(4,
                                                        -6004,
                                                        "AddDocument_MT", "Specified file "
                                                                        + FileName + " not found.", false,
                                                        null);
                            message = "AddDocument_MT : Specified File : "
                                                + FileName + " not found.";
                            throw new JPISException(-6004, message);
                        }

                        OrgActualDocSize = hFile.length();
                        // The configured MaximumFileSize check runs first and compares against the
                        // real 64-bit length, before any capping happens.
                        if (OrgActualDocSize > CImageServer.MaximumFileSize) 
                        {
                            CPISGeneral.ErrorLog_MT(3,
                                                        -6001,
                                                        "AddDocument_MT",
                                                        "Invalid Size of Document : "
                                                                        + OrgActualDocSize
                                                                        + " specified for the specified file : "
                                                                        + FileName + ".", false,
                                                        null);
                            message = "AddDocument_MT : Document Size Exceeded"
                                                + "for the specified file : " + FileName + ".";
                            throw new JPISException(-6001,
                                                message);
                        }
                        
                        // The size passed on is capped at 1677721600 bytes.
                        if (OrgActualDocSize > 1677721600L) 
                        {
                            OrgDocSize = 1677721600;
                        }
                        else
                        {
                            OrgDocSize = (int) OrgActualDocSize;
                        }
                        
                        // Zero means the file is empty, or its length could not be read, since
                        // File.length returns 0 in both cases. Such files are rejected with -7000.
                        if (OrgDocSize == 0) 
                        {
                            CPISGeneral.ErrorLog_MT(4,
                                                        -7000,
                                                        "AddDocument_MT",
                                                        "Unable to find the size of source file."
                                                                        + FileName, false, null);
                            message = "AddDocument_MT : Unable to find the size of source file : "
                                                + FileName;
                            throw new JPISException(-7000,
                                                message);
                        }
                    } catch (NullPointerException Excep) 
                    {
                        CPISGeneral.ErrorLog_MT(3,
                                                        -6001,
                                                        "AddDocument_MT",
                                                        "FileName cannot be NULL.",
                                                        false, null, Excep);
                        message = "AddDocument_MT : FileName cannot be NULL.";
                        throw new JPISException(-6001,
                                            message);
                    } catch (SecurityException Excep) 
                    {
                        String Message = Excep.getMessage();
                        CPISGeneral.ErrorLog_MT(4,
                                                    -7000,
                                                    "AddDocument_MT", Message, false, null,
                                                    Excep);
                        message = "AddDocument_MT : " + Message;
                        throw new JPISException(-7000, message);
                    }

                    /*
                     * Connect To Transaction Server.
                     */
                    time2 = System.currentTimeMillis();

                    if (CImageServer.IsDebugLogEnabled) {
                            CImageServer
                                            .writeImageServerDebugLog(cabinetName,
                                                            "AddDocument_MT = Before connecting JTS:\r\n\t<VolumeId>"
                                                                            + VolumeId
                                                                            + "</VolumeId> <FileName>" + FileName
                                                                            + "</FileName>");
                    }

                    // There are three ways to connect. In JNDI mode a new connection is always
                    // opened, even when JtsCon is supplied. Otherwise a new socket connection is
                    // opened to JtsAddress and PortId only when JtsCon is null. Only connections
                    // opened here set JtsCloseConFlag, so a caller's JtsCon is never closed by
                    // this method.
                    if (CImageServer.IsJNDI) {
                            try {
                                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                                    JtsIsrvr.NGOConnectToServer(
                                                    CImageServer.ISProviderURL,
                                                    CImageServer.ISJndiContextFactory,
                                                    CImageServer.ISLookupBean,
                                                    CImageServer.ISUrlPackagePrefix,
                                                    CImageServer.ISPartitionName);
                                    JtsCloseConFlag = true;
                            } catch (JtsException JtsExcep) {
                                    JtsIsrvr = null;
                                    int JtsCode = JtsExcep.getErrorCode();
                                    if (CImageServer.IsDebugLogEnabled) {
                                            CImageServer
                                                            .writeImageServerDebugLog(
                                                                            cabinetName,
                                                                            "AddDocument_MT = JTS Connection(IsJNDI) failed:\r\n\t<VolumeId>"
                                                                                            + VolumeId
                                                                                            + "</VolumeId> <FileName>"
                                                                                            + FileName
                                                                                            + "</FileName> <JtsCode>"
                                                                                            + JtsCode
                                                                                            + "</JtsCode>");
                                    }
                                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                                                    "AddDocument_MT", JtsExcep.errorMsg,
                                                    false, null, JtsExcep);
                                    message = "AddDocument_MT : " + JtsExcep.errorMsg;
                                    throw new JPISException(JtsCode, message);
                            }
                    } else {
                            if (JtsCon == null) {
                                    try {
                                            JtsIsrvr = new JtsImgSrvr(ISEncoding);
                                            JtsIsrvr.NGOConnectToServer(JtsAddress, PortId,
                                                            0);
                                            JtsCloseConFlag = true;
                                    } catch (JtsException JtsExcep) {
                                            JtsIsrvr = null;
                                            int JtsCode = JtsExcep.getErrorCode();
                                            if (CImageServer.IsDebugLogEnabled) {
                                                    CImageServer
                                                                    .writeImageServerDebugLog(
                                                                                    cabinetName,
                                                                                    "AddDocument_MT = JTS Connection failed:\r\n\t<VolumeId>"
                                                                                                    + VolumeId
                                                                                                    + "</VolumeId> <FileName>"
                                                                                                    + FileName
                                                                                                    + "</FileName> <JtsCode>"
                                                                                                    + JtsCode
                                                                                                    + "</JtsCode>");
                                            }
                                            CPISGeneral.ErrorLog_MT(5, JtsCode,
                                                            "AddDocument_MT", JtsExcep.errorMsg,
                                                            false, null, JtsExcep);
                                            message = "AddDocument_MT : " + JtsExcep.errorMsg;
                                            throw new JPISException(JtsCode, message);
                                    }
                            } else {
                                    // This wraps the caller's existing connection. JtsCloseConFlag
                                    // stays false, so every close below skips it.
                                    JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);

                            }
                    }

                    if (CImageServer.IsDebugLogEnabled) {
                            CImageServer
                                            .writeImageServerDebugLog(cabinetName,
                                                            "AddDocument_MT = After connecting JTS and before NGOISAddDocument call:\r\n\t<VolumeId>"
                                                                            + VolumeId
                                                                            + "</VolumeId> <FileName>" + FileName
                                                                            + "</FileName>");
                    }

                    /* Get Volume Attributes */
                    oHomeSite = new JPDBShort();
                    oVolumeName = new JPDBString();
                    oVolBlockSize = new JPDBShort();
                    oVolBlockPath = new JPDBString();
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
                    char VolEncrFlag;

                    /*
                     * Remote call to get Volume Attributes.
                     */
                    try 
                    {
                        JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId,
                                    oHomeSite, oSiteName, oVolumeName, oVolBlockSize,
                                    oRepType, oVolBlockPath, oSQLStat, oVolEncrFlag,
                                    oSecretWordAlgorithm, oEncrSecret, 
                                                    oEncrServiceClass, oneDocumentPerPNFileFlag,
                                                    oneFormat);
                        // Any non-zero SQL status from the volume lookup aborts the addition
                        // before any file is encrypted or any database entry is made.
                        if (oSQLStat.value != 0) 
                        {
                            CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                                                    "AddDocument_MT", oSQLStat.errorMsg,
                                                    false, null);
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
                    } catch (JtsException Excep) 
                    {
                        int JtsCode = Excep.getErrorCode();
                        CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT",
                                        Excep.errorMsg, false, null, Excep);
                        message = " AddDocument_MT : " + Excep.errorMsg;
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException(JtsCode, message);
                    }

                    int DocSize;
                    // Encryption uses the volume's flag: only 'Y' produces an encrypted cache
                    // copy. Any other value sends the plain file.
                    if (VolEncrFlag == 'Y') 
                    {
                        // The random UUID combined with nanoTime gives each call its own cache
                        // subdirectory. Concurrent additions of files with the same base name
                        // therefore never overwrite each other's encrypted copies.
                        String uniqueDocPath = "abc_" + UUID.randomUUID() + System.nanoTime();
                        EFileDir = new StringBuilder(
                                        CImageServer.CacheDir.getAbsolutePath())
                                        .append(System.getProperty("file.separator"))
                                        .append(uniqueDocPath);
                                File dir = new File(new StringBuilder(CImageServer.CacheDir.getAbsolutePath())
                                                .append(System.getProperty("file.separator"))
                                                .append(uniqueDocPath).toString());
                                if (!dir.exists()) {
                                    dir.mkdirs();
                                }
                                // Only the last path segment is kept. For example,
                                // "/in/scan/a.tif" gives "a.tif", which is then placed under the
                                // unique cache directory. If the name has no separator,
                                // lastIndexOf returns -1, so the whole name is used.
                                String tmpFile = FileName.substring(
                                        FileName.lastIndexOf(System.getProperty("file.separator")) + 1);
                        EFileName = new StringBuilder(
                                        CImageServer.CacheDir.getAbsolutePath())
                                        .append(System.getProperty("file.separator"))
                                        .append(uniqueDocPath)
                                        .append(System.getProperty("file.separator"))
                                        .append(tmpFile).toString();
                        try 
                        {
                            if (EncrServiceClass != null
                                                && !"".equals(EncrServiceClass)) 
                            {
                                try 
                                {
                                    // When the volume names a custom service class, it is loaded
                                    // by name. It must have a public no-argument constructor and
                                    // implement ISEncryptionService, otherwise the cast or
                                    // instantiation fails. It writes the encrypted copy to
                                    // EFileName.
                                    Class customEncryClass = Class.forName(EncrServiceClass);
                                    ISEncryptionService obj = (ISEncryptionService) customEncryClass
                                                    .newInstance();
                                    obj.encryptDoc(FileName, EFileName, UserIndex);
                                } 
                                catch (ClassNotFoundException cnfe) 
                                {
                                    CPISGeneral.ErrorLog_MT(
                                                    3,
                                                    -6001,
                                                    "AddDocument_MT",
                                                    "Custom Encrypted Class not found.",
                                                    false, null, cnfe);
                                    message = "AddDocument_MT : Custom Encrypted Class not found.";
                                    throw new JPISException(
                                                    -6001, message);
                                } 
                                catch (IllegalAccessException iae) 
                                {
                                    CPISGeneral
                                                    .ErrorLog_MT(
                                                                    3,
                                                                    -6001,
                                                                    "AddDocument_MT",
                                                                    "Not able to access Custom Encryption.",
                                                                    false, null, iae);
                                    message = "AddDocument_MT : Not able to access Custom Encryption.";
                                    throw new JPISException(
                                                    -6001, message);
                                } 
                                catch (IllegalArgumentException iaex) 
                                {
                                    CPISGeneral
                                                    .ErrorLog_MT(
                                                                    3,
                                                                    -6001,
                                                                    "AddDocument_MT",
                                                                    "Illegal argument in custom encryption method.",
                                                                    false, null, iaex);
                                    message = "AddDocument_MT : Illegal argument in custom encryption method.";
                                    throw new JPISException(
                                                    -6001, message);
                                }
                                catch (Exception e) 
                                {
                                    String Message = e.getMessage();
                                    CPISGeneral.ErrorLog_MT(4,
                                                            -7000, "AddDocument_MT",
                                                            Message, false, null, e);
                                    message = "AddDocument_MT : " + Message;
                                    throw new JPISException(-7000, message);
                                }
                            } 
                            else 
                            {
                                // When no service class is configured, the built-in routine
                                // encrypts the file using the algorithm and key returned in the
                                // volume attributes.
                                CPISSecureTxn.EncryptDoc_MT(FileName,
                                                SecretWordAlgorithm, EncrKey, EFileName);
                            }
                        } 
                        catch (JPISException ISExcep) 
                        {
                            if (JtsCloseConFlag) {
                                JtsIsrvr.NGOCloseConnection();
                            }
                            throw ISExcep;
                        }

                        
                        try 
                        {
                            // This confirms that the encryption step really produced a non-empty
                            // file at EFileName before its size is sent to the server.
                            File hFile = new File(EFileName);
                            boolean fileFlag = hFile.isFile();
                            if (!fileFlag) 
                            {
                                CPISGeneral.ErrorLog_MT(
                                                4,
                                                -6004,
                                                "AddDocument_MT", "Specified Encrypted file "
                                                                + EFileName + " not found.", false,
                                                null);
                                message = "AddDocument_MT : Specified Encrypted File : "
                                                + EFileName + " not found.";
                                throw new JPISException(-6004,
                                                message);
                            }
                            // For encrypted volumes, DocSize is the size of the encrypted copy.
                            // OrgDocSize still holds the plain file's size, and both are sent to
                            // the server.
                            DocSize = (int) hFile.length();
                            if (DocSize == 0) 
                            {
                                CPISGeneral.ErrorLog_MT(4,
                                                -7000,
                                                "AddDocument_MT",
                                                "Unable to find the size of Encrypted file."
                                                        + EFileName, false, null);
                                message = "AddDocument_MT : Unable to find the size of Encrypted file : "
                                                + EFileName;
                                throw new JPISException(-7000,
                                                message);
                            }
                        } 
                        catch (NullPointerException Excep) 
                        {
                            CPISGeneral.ErrorLog_MT(3,
                                            -6001,
                                            "AddDocument_MT",
                                            "Encrypted FileName cannot be NULL.",
                                            false, null, Excep);
                            message = "AddDocument_MT : Encrypted FileName cannot be NULL.";
                            throw new JPISException(-6001,
                                            message);
                        } 
                        catch (SecurityException Excep) 
                        {
                            String Message = Excep.getMessage();
                            CPISGeneral.ErrorLog_MT(4,
                                            -7000,
                                            "AddDocument_MT", Message, false, null,
                                            Excep);
                            message = "AddDocument_MT : " + Message;
                            throw new JPISException(-7000,
                                            message);
                        }
                    } 
                    else 
                    {
                        DocSize = OrgDocSize;
                    }

                    JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
                    JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();
                    oSQLStat = new JPDBInteger();
                    JPDBInteger oDocIndex = new JPDBInteger();
                    JPDBShort oSMSType = new JPDBShort();
                    JPDBString oFileType = new JPDBString();
                    // The extension is the text after the last dot in the full path, trimmed. A
                    // name with no dot leaves FileExt as an empty string.
                    int fileExtPos = FileName.lastIndexOf(".");
                    if (fileExtPos > -1)
                    {
                        FileExt = FileName.substring(fileExtPos + 1).trim();
                    }
                    

                    /*
                     * Call to get document index.
                     */
                    time3 = System.currentTimeMillis();
                    try 
                    {
                        JtsIsrvr.NGOISAddDocument(cabinetName, VolumeId, DocSize, UserIndex, oDocIndex, 
                                    oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize, 
                                    oReplicateType, oHomeSite, oHomeAdd, oHomePort, oSQLStat, oSMSType,
                                    OrgDocSize, VolEncrFlag, FileExt, oFileType, createdDate);
                        // Status 60040 is not treated as an error. It leads to volume block
                        // creation further down, and every other non-zero status aborts the
                        // addition.
                        if ((oSQLStat.value != 0)
                                        && (oSQLStat.value != 60040)) 
                        {
                            if (CImageServer.IsDebugLogEnabled) 
                            {
                                CImageServer
                                                .writeImageServerDebugLog(
                                                                cabinetName,
                                                                "AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>"
                                                                                + VolumeId
                                                                                + "</VolumeId> <FileName>"
                                                                                + FileName
                                                                                + "</FileName> <SQLStat>"
                                                                                + oSQLStat.value
                                                                                + "</SQLStat>");
                            }
                            CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                                            "AddDocument_MT/NGOISAddDocument",
                                            oSQLStat.errorMsg, false, null);
                            if (JtsCloseConFlag) {
                                JtsIsrvr.NGOCloseConnection();
                            }
                            message = "AddDocument_MT/NGOISAddDocument : "
                                            + oSQLStat.errorMsg;
                            throw new JPISException(oSQLStat.value, message);
                        }
                        
                    } catch (JtsException Excep) {
                        int JtsCode = Excep.getErrorCode();
                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer
                                            .writeImageServerDebugLog(
                                                            cabinetName,
                                                            "AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>"
                                                                            + VolumeId
                                                                            + "</VolumeId> <FileName>"
                                                                            + FileName
                                                                            + "</FileName> <JtsCode>"
                                                                            + oSQLStat.value
                                                                            + "</JtsCode>");
                        }

                        CPISGeneral.ErrorLog_MT(5, JtsCode,
                                        "AddDocument_MT/NGOISAddDocument",
                                        Excep.errorMsg, false, null, Excep);
                        message = "AddDocument_MT/NGOISAddDocument : "
                                        + Excep.errorMsg;
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException(JtsCode, message);
                    }

                    time4 = System.currentTimeMillis();

                    if (CImageServer.IsDebugLogEnabled) {
                            CImageServer
                                            .writeImageServerDebugLog(
                                                            cabinetName,
                                                            "AddDocument_MT = After NGOISAddDocument:\r\n\t<VolumeId>"
                                                                            + VolumeId
                                                                            + "</VolumeId> <FileName>"
                                                                            + FileName
                                                                            + "</FileName> <DocOffset>"
                                                                            + oDocOffset.value
                                                                            + "</DocOffset> <DocIndex>"
                                                                            + oDocIndex.value
                                                                            + "</DocIndex> <VolBlockId>"
                                                                            + oVolBlockId.value
                                                                            + "</VolBlockId>");
                    }

                    lVolBlockId = oVolBlockId.value;
                                // The version string is passed unchanged to every storage call
                                // below, including block creation, deletion and document add.
                                String Version = "4.0";
                    /*
                     * If the return code is 60040, create a new VolBlock.
                     */
                    if (oSQLStat.value == 60040) 
                    {
                        if (CImageServer.IsDebugLogEnabled) 
                        {
                            CImageServer
                                            .writeImageServerDebugLog(
                                                            cabinetName,
                                                            "AddDocument_MT = In CreateVolBlock:\r\n\t<VolumeId>"
                                                                            + VolumeId
                                                                            + "</VolumeId> <FileName>"
                                                                            + FileName
                                                                            + "</FileName>");
                        }

                        // When NGOISAddDocument returns 60040, the loop creates an intermediate
                        // volume block and retries the add against it. It keeps going for as long
                        // as the retry also returns 60040, so each pass can create one more block.
                        // Any other non-zero status ends the method with an exception.
                        do 
                        {
                            /*
                             * Fill Volume Block Info (For recovery).
                             */
                            oBlockRecInfo.m_sHomeSite = oHomeSite.value;
                            oBlockRecInfo.m_strDefVolumePath = oVolBlockPath.value;
                            oBlockRecInfo.m_strVolumeName = oVolumeName.value;
                            oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
                            oBlockRecInfo.m_cReplicateType = oReplicateType.value;
                            oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value;

                                                    // The SMS address can be overridden per home site
                                                    // through readIniForSMS. The override is used only
                                                    // when both the IP and the port are non-empty and
                                                    // the port parses as a short. Otherwise the home
                                                    // address and port returned by the server are used,
                                                    // together with the JTS connection.
                                                    boolean BError = false;
                                                    short port = 0;
                                                    String tempstr1 = "";
                                                    String tempstr2 = "";
                                                    try{
                                                            tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
                                                            tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
                                                                    try{
                                                                            port = Short.parseShort(tempstr2);
                                                                    }catch(NumberFormatException e){
                                                                      BError = true;
                                                                    }

                                if (CImageServer.IsDebugLogEnabled) {
                                    CImageServer.writeImageServerDebugLog(cabinetName,
                                                    "AddDocument_MT = Before ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>"
                                                    + VolumeId
                                                    + "</VolumeId> <FileName>"
                                                    + FileName
                                                    + "</FileName>");
                                }
                                        // This fallback path passes cabinetName, the SMS type and
                                        // the open JTS connection. The override path below uses
                                        // the shorter overload, which takes neither.
                                        if(tempstr1.equalsIgnoreCase("")||tempstr2.equalsIgnoreCase("")||BError){
                                            CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId,
                                                                            oHomeSite.value, oBlockRecInfo,
                                                                            oHomeAdd.value, oHomePort.value,
                                                                            oVolBlockId.value, Version, cabinetName,
                                                                            oSMSType.value, JtsIsrvr);
                                        }else{
                                                                            CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                                                                            CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId,
                                                                            oHomeSite.value, oBlockRecInfo,
                                                                            tempstr1, port,
                                                                            oVolBlockId.value, Version);
                                        }	

                                if (CImageServer.IsDebugLogEnabled) {
                                    CImageServer
                                                    .writeImageServerDebugLog(
                                                                    cabinetName,
                                                                    "AddDocument_MT = After ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>"
                                                                                    + VolumeId
                                                                                    + "</VolumeId> <FileName>"
                                                                                    + FileName
                                                                                    + "</FileName> <VolBlockId>"
                                                                                    + oVolBlockId.value
                                                                                    + "</VolBlockId>");
                                }
                                                    } 
                                catch (JPISException ISExcep) 
                                {
                                    if (CImageServer.IsDebugLogEnabled) 
                                    {
                                        CImageServer
                                                        .writeImageServerDebugLog(
                                                                        cabinetName,
                                                                        "AddDocument_MT = ISCreateIntermediateVolBlock_MT failed:\r\n\t<VolumeId>"
                                                                                           + VolumeId
                                                                                           + "</VolumeId> <FileName>"
                                                                                           + FileName
                                                                                           + "</FileName> <ErrorCode>"
                                                                                           + ISExcep.m_nError
                                                                                           + "</ErrorCode>");
                                    }

                                    if (JtsCloseConFlag) {
                                        JtsIsrvr.NGOCloseConnection();
                                    }
                                    throw ISExcep;
                                }

                                // This records the block id the add was issued against, before
                                // oVolBlockId is replaced. If NGOISAddDocWithVolBlockCreation
                                // throws, the catch block uses this value to delete the block that
                                // was just created.
                                lVolBlockId = oVolBlockId.value;

                                // A fresh holder is needed because oVolBlockId is also an output
                                // of the next call. The caller's own oVolBlockId object, if any,
                                // is no longer updated after this point.
                                oVolBlockId = new JPDBInteger();
                                /*
                                 * Call to get document index.
                                 */
                                try 
                                {
                                    // This call passes the new block's id so that the document
                                    // index is assigned within that block. It may itself return
                                    // 60040 again.
                                    JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName,
                                                    VolumeId, DocSize,
                                                    UserIndex, lVolBlockId,
                                                    oDocIndex, oVolBlockId,
                                                    oVolBlockPath, oDocOffset,
                                                    oVolumeName, oVolBlockSize,
                                                    oReplicateType, oHomeSite,
                                                    oHomeAdd, oHomePort,
                                                    oSQLStat, OrgDocSize, VolEncrFlag,
                                                                                        FileExt, oFileType);
                                    // lVolBlockId is set here, before the status is checked, so a
                                    // 60040 pass loops with the newest block id. ISAddDoc_MT later
                                    // writes into whichever block was set last.
                                    lVolBlockId = oVolBlockId.value;
                                    if ((oSQLStat.value != 0)
                                                    && (oSQLStat.value != 60040)) 
                                    {
                                        CPISGeneral
                                                        .ErrorLog_MT(
                                                                        2,
                                                                        oSQLStat.value,
                                                                        "AddDocument_MT/NGOISAddDocWithVolBlockCreation",
                                                                        oSQLStat.errorMsg, false, null);
                                        if (CImageServer.IsDebugLogEnabled) 
                                        {
                                            CImageServer
                                                            .writeImageServerDebugLog(
                                                                            cabinetName,
                                                                            "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed:\r\n\t<VolumeId>"
                                                                                            + VolumeId
                                                                                            + "</VolumeId> <FileName>"
                                                                                            + FileName
                                                                                            + "</FileName> <SQLStat>"
                                                                                            + oSQLStat.value
                                                                                            + "</SQLStat>");
                                        }
                                        if (JtsCloseConFlag) {
                                            JtsIsrvr.NGOCloseConnection();
                                        }
                                        message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "
                                                        + oSQLStat.errorMsg;
                                        throw new JPISException(oSQLStat.value, message);
                                    }
                                } 
                                catch (JtsException Excep) 
                                {
                                    int JtsCode = Excep.getErrorCode();
                                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                                                    "AddDocument_MT/NGOISAddDocWithVolBlockCreation",
                                                    Excep.errorMsg, false, null, Excep);

                                    if (CImageServer.IsDebugLogEnabled) {
                                        CImageServer
                                                        .writeImageServerDebugLog(
                                                                        cabinetName,
                                                                        "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n\t<VolumeId>"
                                                                                        + VolumeId
                                                                                        + "</VolumeId> <FileName>"
                                                                                        + FileName
                                                                                        + "</FileName> <JtsCode>"
                                                                                        + JtsCode
                                                                                        + "</JtsCode>");
                                    }
                                    // This is a compensating step. A volume block created on this
                                    // pass is removed when the add that should use it throws. If
                                    // the delete itself fails, that failure is only logged, and
                                    // the original JtsException is still the one reported.
                                    try {
                                                                            if(tempstr1.equalsIgnoreCase("")||tempstr2.equalsIgnoreCase("")||BError){
                                                                                    CPISIOInterface.ISDeleteVolBlock_MT(
                                                                                                                    VolumeId, oHomeSite.value,
                                                                                                                    lVolBlockId,
                                                                                                                    oVolBlockPath.value,
                                                                                                                    oHomeAdd.value, oHomePort.value,
                                                                                                                    (short) -1, (short) -1,
                                                                                                                    Version);
                                                                            }else{
                                                                                    CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                                                                                    CPISIOInterface.ISDeleteVolBlock_MT(
                                                                                                                    VolumeId, oHomeSite.value,
                                                                                                                    lVolBlockId,
                                                                                                                    oVolBlockPath.value,
                                                                                                                    tempstr1, port,
                                                                                                                    (short) -1, (short) -1,
                                                                                                                    Version);
                                                                            }
                                    } catch (JPISException ISExcep) {
                                        CPISGeneral
                                                        .ErrorLog_MT(
                                                                        1,
                                                                        ISExcep.m_nError,
                                                                        "AddDocument_MT/DeleteVolume_MT",
                                                                        "ISDeleteVolBlock failed for VolBlockId = "
                                                                                        + oVolBlockId.value
                                                                                        + " "
                                                                                        + ISExcep.m_strMsg,
                                                                        false, null, ISExcep);
                                    }
                                    message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "
                                                    + Excep.errorMsg;
                                    if (JtsCloseConFlag) {
                                        JtsIsrvr.NGOCloseConnection();
                                    }
                                    throw new JPISException(JtsCode, message);
                                }

                                if (CImageServer.IsDebugLogEnabled) {
                                    CImageServer
                                                    .writeImageServerDebugLog(
                                                                    cabinetName,
                                                                    "AddDocument_MT = After NGOISAddDocWithVolBlockCreation :\r\n\t<VolumeId>"
                                                                                    + VolumeId
                                                                                    + "</VolumeId> <FileName>"
                                                                                    + FileName
                                                                                    + "</FileName>");
                                }
                            } 
                            while (oSQLStat.value == 60040);
                        }

                        oDocRecInfo.m_nDocIndex = oDocIndex.value;
                        oDocRecInfo.m_nDocSize = DocSize;

                        // The SMS override is read again here because the variables from the loop
                        // are out of scope. It also covers the case where no volume block had to
                        // be created.
                        try {
                                                        boolean BError = false;
                                                        short port = 0;
                                                        String tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
                                                        String tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
                                                                            try{
                                                                                            port = Short.parseShort(tempstr2);
                                                                            }catch(NumberFormatException e){
                                                                            BError = true;
                                                                            }
                                    if (CImageServer.IsDebugLogEnabled) {
                                        CImageServer
                                                        .writeImageServerDebugLog(
                                                                        cabinetName,
                                                                        "AddDocument_MT = Before ISAddDoc_MT:\r\n\t<VolumeId>"
                                                                                        + VolumeId
                                                                                        + "</VolumeId> <FileName>"
                                                                                        + FileName
                                                                                        + "</FileName>");
                                    }

                                    time5 = System.currentTimeMillis();
                                    // Encrypted volumes store EFileName, the cache copy. Other
                                    // volumes store the original FileName directly.
                                    if (VolEncrFlag == 'Y') 
                                    {
                                        /* Writes the file(document) in image server storage area. */
                                        if(tempstr1.equalsIgnoreCase("")||tempstr2.equalsIgnoreCase("")||BError){
                                            CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
                                                            lVolBlockId, oVolBlockPath.value,
                                                            oDocRecInfo, oDocDBData, EFileName,
                                                            oDocOffset.value, oHomeAdd.value,
                                                            oHomePort.value, Version, cabinetName,
                                                                                            oSMSType.value, JtsIsrvr, oDocIndex.value,
                                                                                                            FileExt, oFileType.value, oneDocumentPerPNFileFlag, oneFormat, createdDate);

                                        }else{
                                                                                CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                                                                                CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
                                                            lVolBlockId, oVolBlockPath.value,
                                                            oDocRecInfo, oDocDBData, EFileName,
                                                            oDocOffset.value, tempstr1,
                                                            port, Version, oDocIndex, FileExt,
                                                                            oFileType.value, oneDocumentPerPNFileFlag);
                                                                 }
                                    } 
                                    else 
                                    {
                                                                            if(tempstr1.equalsIgnoreCase("")||tempstr2.equalsIgnoreCase("")||BError){
                                                                                    CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
                                                                                                            lVolBlockId, oVolBlockPath.value,
                                                                                                            oDocRecInfo, oDocDBData, FileName,
                                                                                                            oDocOffset.value, oHomeAdd.value,
                                                                                                            oHomePort.value, Version, cabinetName,
                                                                                                            oSMSType.value, JtsIsrvr,oDocIndex.value,
                                                                                                            FileExt, oFileType.value, oneDocumentPerPNFileFlag, oneFormat, createdDate);
                                                                            }else{
                                                                                    CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                                            CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
                                                            lVolBlockId, oVolBlockPath.value,
                                                            oDocRecInfo, oDocDBData, FileName,
                                                            oDocOffset.value, tempstr1,
                                                                                            port, Version, oDocIndex,
                                                                                            FileExt, oFileType.value, oneDocumentPerPNFileFlag);
                                                                            }
                                    }
                                    time6 = System.currentTimeMillis();

                                    if (CImageServer.IsDebugLogEnabled) {
                                        CImageServer
                                                        .writeImageServerDebugLog(
                                                                        cabinetName,
                                                                        "AddDocument_MT = After ISAddDoc_MT:\r\n\t<VolumeId>"
                                                                                        + VolumeId
                                                                                        + "</VolumeId> <FileName>"
                                                                                        + FileName
                                                                                        + "</FileName>");
                                    }
                                } 
                                catch (JPISException ISExcep) 
                                {
                                    if (CImageServer.IsDebugLogEnabled) {
                                        CImageServer
                                                        .writeImageServerDebugLog(
                                                                        cabinetName,
                                                                        "AddDocument_MT = ISAddDoc_MT failed Deleting Doc from DB:\r\n\t<VolumeId>"
                                                                                        + VolumeId
                                                                                        + "</VolumeId> <FileName>"
                                                                                        + FileName
                                                                                        + "</FileName> <ErrorCode>"
                                                                                        + ISExcep.m_nError
                                                                                        + "</ErrorCode>");
                                    }

                                    /* Deleting document entry from IS DB. */
                                    try 
                                    {
                                        // oSQLStat is reused here as the delete's status holder,
                                        // which overwrites its earlier value.
                                        JtsIsrvr.NGOISDeleteDoc(cabinetName, VolumeId,
                                                        oDocIndex.value, oSQLStat);
                                        if (oSQLStat.value != 0) 
                                        {
                                            CPISGeneral
                                                            .ErrorLog_MT(
                                                                            2,
                                                                            oSQLStat.value,
                                                                            "AddDocument_MT/NGOISDeleteDoc",
                                                                            oSQLStat.errorMsg,
                                                                            false, null);
                                        }
                                    } 
                                    catch (JtsException Excep) 
                                    {
                                        int JtsCode = Excep.getErrorCode();
                                        CPISGeneral.ErrorLog_MT(5,
                                                        JtsCode, "AddDocument_MT/NGOISDeleteDoc",
                                                        Excep.errorMsg, false, null, Excep);
                                    }

                                    if (JtsCloseConFlag) {
                                        JtsIsrvr.NGOCloseConnection();
                                    }
                                    throw ISExcep;
                                }

                                // NewIsIndex is filled in only after the file has been stored, so
                                // on any earlier failure the caller's object is left untouched.
                                NewIsIndex.m_sVolumeId = VolumeId;
                                NewIsIndex.m_nDocIndex = oDocIndex.value;

                                /*
                                 * Replication type is Lazy. If Replication type is lazy
                                 * then no need to take currenct SiteId and siteId
                                 * containing Volume replica.
                                 */
                                if (oReplicateType.value == 'L') 
                                {
                                    endtime = System.currentTimeMillis();

                                    // These timings cover the phases in order: validation and file
                                    // checks, connection and volume lookup, database add, volume
                                    // block handling, storage write, and the remainder.
                                    if (CImageServer.ISPACKTIMELOG) {
                                        String TimeMessage = "Time taken by file: "
                                                        + FileName
                                                        + " in AddDocument_MT\t\t"
                                                        + (time2 - time1) + "\t"
                                                        + (time3 - time2) + "\t"
                                                        + (time4 - time3) + "\t"
                                                        + (time5 - time4) + "\t"
                                                        + (time6 - time5) + "\t"
                                                        + (endtime - time6)
                                                        + "\tTotal Time : " + (endtime - time1);
                                        CPISGeneral.ErrorLog_MT(0, 0,
                                                        "AddDocument_MT", TimeMessage, false,
                                                        null);
                                    }

                                    if (CImageServer.IsDebugLogEnabled) {
                                        CImageServer
                                                        .writeImageServerDebugLog(
                                                                        cabinetName,
                                                                        "AddDocument_MT = Before returning from AddDocument_MT for replication type 'L':\r\n\t<VolumeId>"
                                                                                        + VolumeId
                                                                                        + "</VolumeId> <DocIndex>"
                                                                                        + oDocIndex.value
                                                                                        + "</DocIndex> <FileName>"
                                                                                        + FileName
                                                                                        + "</FileName>");
                                    }

                                    if (JtsCloseConFlag) {
                                        JtsIsrvr.NGOCloseConnection();
                                    }
                                    return;
                                }

                                /*
                                 * Replication step starts.
                                 */

                                /*
                                 * Get Sites information for a particular InfoObject(for a
                                 * particular cabinet) having replicated volume.
                                 */
                                try {
                                    // The site replica list for every volume in the cabinet is
                                    // fetched. PrepareSitesForVolume then groups it into
                                    // VolumeSitesLocal by volume.
                                    JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName,
                                                    vVolReplicas, oSQLStat);
                                    if (oSQLStat.value != 0) {
                                        if (CImageServer.IsDebugLogEnabled) {
                                            CImageServer
                                                            .writeImageServerDebugLog(
                                                                            cabinetName,
                                                                            "AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>"
                                                                                            + VolumeId
                                                                                            + "</VolumeId> <FileName>"
                                                                                            + FileName
                                                                                            + "</FileName> <ErrorCode>"
                                                                                            + oSQLStat.value
                                                                                            + "</ErrorCode>");
                                        }
                                        CPISGeneral
                                                        .ErrorLog_MT(
                                                                        2,
                                                                        oSQLStat.value,
                                                                        "AddDocument_MT/NGOISGetSitesForAllVolumes",
                                                                        oSQLStat.errorMsg, false, null);
                                        if (JtsCloseConFlag) {
                                            JtsIsrvr.NGOCloseConnection();
                                        }
                                        throw new JPISException(oSQLStat.value,
                                                        oSQLStat.errorMsg);
                                    }
                                } catch (JtsException Excep) {
                                    int JtsCode = Excep.getErrorCode();
                                    if (CImageServer.IsDebugLogEnabled) {
                                        CImageServer
                                                        .writeImageServerDebugLog(
                                                                        cabinetName,
                                                                        "AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>"
                                                                                        + VolumeId
                                                                                        + "</VolumeId> <FileName>"
                                                                                        + FileName
                                                                                        + "</FileName> <JtsCode>"
                                                                                        + JtsCode
                                                                                        + "</JtsCode>");
                                    }

                                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                                                    "AddDocument_MT/NGOISGetSitesForAllVolumes",
                                                    Excep.errorMsg, false, null, Excep);
                                    // The message keeps the original JtsException text and error
                                    // code.
                                    message = "AddDocument_MT/NGOISGetSitesForAllVolumes : " + Excep.errorMsg; if (JtsCloseConFlag) {
                                        JtsIsrvr.NGOCloseConnection();
                                    }
                                    throw new JPISException(JtsCode, message);
                                }

                                if (CImageServer.IsDebugLogEnabled) {
                                    CImageServer
                                                    .writeImageServerDebugLog(
                                                                    cabinetName,
                                                                    "AddDocument_MT = After NGOISGetSitesForAllVolumes:\r\n\t<VolumeId>"
                                                                                    + VolumeId
                                                                                    + "</VolumeId> <FileName>"
                                                                                    + FileName
                                                                                    + "</FileName>");
                                }

                                /* Prepares site list for a particular volume. */
                                CPISGeneral.PrepareSitesForVolume(vVolReplicas,
                                                VolumeSitesLocal);

                                /* Gets site list for a particular volume. */
                                vSiteList = (Vector) VolumeSitesLocal
                                                .get(new Short(VolumeId));

                                // If the volume has no replica sites, the addition is complete
                                // without replication. Any connection opened here is closed before
                                // returning.
                                if ((vSiteList == null) || ((vSize = vSiteList.size()) == 0)) 
                                {
                                    /*
                                     * If no more site in site list then returning.
                                     */
                                    if (JtsCloseConFlag) {
                                        JtsIsrvr.NGOCloseConnection();
                                    }
                                    return;
                        }

                        
                        // The array is sized from vSize, which the check above has set to the site
                        // count. The block below rebuilds it from the vector and copies the
                        // JPDBISSite entries in, so oSiteList[i] and oRepStatList[i] describe the
                        // same site for every index i.
                        JPDBISSite[] oSiteList = new JPDBISSite[vSize];
                        if (vSiteList != null) 	/* Convert vector to array. */
                        {
                            vSize = vSiteList.size();
                            oSiteList = new JPDBISSite[vSize];
                            vSiteList.copyInto(oSiteList);
                        }

                        JPISDocRepStat[] oRepStatList = new JPISDocRepStat[vSize];
                        int i;
                        /* Allocating memory for each local variable of type JPISDocRepStat. */
                        for (i = 0; i < vSize; i++) {
                            // Every site starts out with its document status set to false.
                            oRepStatList[i] = new JPISDocRepStat();
                            oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
                            oRepStatList[i].m_bDocStatus = false;
                        }

                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer
                                            .writeImageServerDebugLog(
                                                            cabinetName,
                                                            "AddDocument_MT = Before CPISReplication:\r\n\t<VolumeId>"
                                                                            + VolumeId
                                                                            + "</VolumeId> <FileName>" + FileName
                                                                            + "</FileName>");
                        }

                        /*
                         * Sets up replication of the added document.
                         */
                        new CPISReplication(JtsIsrvr,
                                        cabinetName, VolumeId, oDocIndex.value,
                                        DocSize,
                                        oHomeSite.value, UserIndex,
                                        oDocRecInfo, oDocDBData, FileName, null,
                                        1);

                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer
                                            .writeImageServerDebugLog(
                                                            cabinetName,
                                                            "AddDocument_MT = After CPISReplication:\r\n\t<VolumeId>"
                                                                            + VolumeId
                                                                            + "</VolumeId> <FileName>" + FileName
                                                                            + "</FileName>");
                        }

                        // This one flag object is shared by every replication thread started
                        // below. If any site reports a failure it shows up here, and the whole
                        // addition is then reported with error -6025 after all threads have ended.
                        JPISBoolean Error1 = new JPISBoolean(false);

                        /*
                         * Start a replication thread for each site.
                         */
                        for (i = 0; i < vSize; i++) {
                            // Each thread receives the site id, path and port for one site, taken
                            // from the same index in both arrays.
                            CPISReplication replicas = new CPISReplication(JtsIsrvr,
                                            oRepStatList[i].m_sSiteId,
                                            oSiteList[i].m_strPath,
                                            oSiteList[i].m_nPortId, Error1);
                            replicas.start();
                        }

                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer
                                            .writeImageServerDebugLog(
                                                            cabinetName,
                                                            "AddDocument_MT = After CPISReplication loop:\r\n\t<VolumeId>"
                                                                            + VolumeId
                                                                            + "</VolumeId> <FileName>" + FileName
                                                                            + "</FileName>");
                        }

                        /*
                         * Wait until all replication threads have finished.
                         */
                        while (CPISReplication.replicationGroup.activeCount() != 0) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                CImageServer.writeErrorLog(cabinetName, "", e);
                            }
                        }

                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }

                        // Error1 is set by at least one site thread. The document is already
                        // stored at the home site, but the call still fails with -6025.
                        if (Error1.getValue()) {
                            JPISException excp = new JPISException(-6025,
                                            "Error in document addition");
                            if (CImageServer.IsDebugLogEnabled) {
                                CImageServer
                                                .writeImageServerDebugLog(
                                                                cabinetName,
                                                                "AddDocument_MT =Error in document addition:\r\n\t<VolumeId>"
                                                                                + VolumeId
                                                                                + "</VolumeId> <FileName>"
                                                                                + FileName + "</FileName> <Error>"
                                                                                + Error1.getValue() + "</Error>");
                            }
                            CPISGeneral.ErrorLog_MT(3,
                                            -6025, "AddDocument_MT",
                                            "Error in document addition", false, null);
                            if (JtsCloseConFlag) {
                                JtsIsrvr.NGOCloseConnection();
                            }
                            throw excp;
                        }

                        /* Close server connection. */
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }

                        if (CImageServer.IsDebugLogEnabled) {
                                CImageServer
                                                .writeImageServerDebugLog(
                                                                cabinetName,
                                                                "AddDocument_MT = Before returning from AddDocument_MT for replication type 'A':\r\n\t<VolumeId>"
                                                                                + VolumeId
                                                                                + "</VolumeId> <FileName>" + FileName
                                                                                + "</FileName>");
                        }
                } catch (Exception e) {
                        // Any other exception or Error is reported as -1000 with its message,
                        // after closing a connection this method opened.
                        int JtsCode = -1000;
                        CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                                        "AddDocument_MT/Exception", e.getMessage(),
                                        false, null, e);
                        message = "AddDocument_MT/Exception : " + e.getMessage();
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException(JtsCode, message);
                } catch (Error er) 
                {
                        int JtsCode = -1000;
                        CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                                        "AddDocument_MT/Error", er.getMessage(),
                                        false, null, er);
                        message = "AddDocument_MT/Error : " + er.getMessage();
                        if (JtsCloseConFlag) {
                                JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException(JtsCode, message);
                } finally {
                    // This cleanup runs on every exit path, including the early returns. It
                    // removes the temporary encrypted copy and then its per-call directory. It
                    // only runs when encryption produced an EFileName, and the plain source file
                    // is never touched. Cleanup errors are logged and do not replace the outcome
                    // of the method.
                    try
                    {
                        if(EFileName != null)
                        {
                            Path path = Paths.get(EFileName);
                            if (Files.exists(path)) {
                                Files.delete(path);
                            }
                            // The directory is deleted after the file because Files.delete fails
                            // on a directory that is not empty.
                            Path directory = Paths.get(EFileDir.toString());
                            if (Files.exists(directory)
                                    && Files.isDirectory(directory)) {
                                Files.delete(directory);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        CPISGeneral.ErrorLog(3, -6001,
                                "AddDocument_MT", e.getMessage());
                    }
                }

	}
}
