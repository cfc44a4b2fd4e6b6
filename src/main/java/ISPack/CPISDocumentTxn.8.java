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

public class CPISDocumentTxn implements JPISErrors, JPISConstants ,
				SMSfOpenMode {

	public static long time1,time2,time3,time4,time5,time6;
	public static long endtime;

  	private static int NO_OF_RETRYS = 5;

	/**
	*	AddDocument_MT enters the indexing related info for a new
	*	document into the appropriate tables of the database and
	*	copies the Document Image into a logical volume sub-folder.
	*
	*	@param JtsCon Jts Connection Handle.
	*	@param JtsAddress Address of Transaction Server.
	*	@param PortId	PortId of Transaction Server.
	*	@param VolumeId Logical Volume identifier in which
	*	new indexing info for the document is to be entered.
	*	@param FileName Name of the File containing the document
	*	image. Appropriate path for the file should be given.
	*	@param oDocDBData The user index values for the document.
	*	@param cabinetName name of the cabinet where the operation to be performed
	* @param UserIndex User Index String to be added to Image server.
  * @param srvrType type of the server to connect to.
	* @param NewIsIndex receives the index of the new document added.
	* @exception JPISException thrown if one of the folowing condition is true
	*	<OL><LI> if volumeId is not valid.
	*	<LI> if PortId is not valid.
	*	<LI> if created new index is not valid.
	*	<LI> if specified file is not found.
	*	<LI> if FileSize==0.
	*	<LI> if volumes offline or Database fails.<OL>
	**/
  public static void AddDocument1_MT (JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, String FileName, JPDBRecoverDocData oDocDBData,String UserIndex,String srvrType,JPISIsIndex NewIsIndex) throws JPISException
	 {
		time1 = System.currentTimeMillis();
		if(CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After entering AddDocument_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
		}

		int vSize=0, OrgDocSize, lVolBlockId = -1;
		int DocSize = 0;
		Vector vSiteList = new Vector();
		Vector vVolReplicas = new Vector();
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		Hashtable VolumeSitesLocal = new Hashtable();
		String ISEncoding = CImageServer.ISEncoding;
		String SecretWordAlgorithm = null;
        String EncrKey = null;
        String EFileName = null; //For Encryption file.
        StringBuilder EFileDir = null;
        String EncrServiceClass = null; //For User define Enc
        String FileExt = "";

		try{
			// At least one of a ready connection or a server address is required; the port is
			// checked separately below.
			if(JtsCon == null && JtsAddress == null){
				int Error = -6001;
				String InvMsg = "AddDocument_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
         CPISGeneral.ErrorLog_MT(
                                  3,
                                  Error,
                                  "AddDocument_MT",
                                  "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                  false,
                                  null
                                 );
				throw new JPISException (Error, InvMsg);
			}
			if (PortId < 0 || PortId > 65535) {
				int Error = -6001;
				String InvMsg = "AddDocument_MT : Invalid PortId : " + PortId + " specified.";
         CPISGeneral.ErrorLog_MT(
                                  3,
                                  Error,
                                  "AddDocument_MT",
                                  "Invalid PortId specified.",
                                  false,
                                  null
                                 );
				throw new JPISException (Error, InvMsg);
			}

      if( cabinetName == null)
      {
            int Error = -6001;
			String InvMsg = "AddDocument_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
            CPISGeneral.ErrorLog_MT(
                              3,
                              Error,
                              "AddDocument_MT",
                              "Invalid cabinet name specified.",
                              false,
                              null
                             );
            throw new JPISException (Error, InvMsg);
      }
      // The cabinet name is set before the volume and file checks, so it is set even when those
      // checks then reject the call.
      JPISCabinetName.setCabinetName(cabinetName);
			if (VolumeId <= 0) {
				int Error = -6001;
				String InvMsg = "AddDocument_MT : Invalid Volume ID : " + VolumeId + " specified.";
         CPISGeneral.ErrorLog_MT(
                                  3,
                                  Error,
                                  "AddDocument_MT",
                                  "Invalid VolumeId specified.",
                                  false,
                                  null
                                 );
				throw new JPISException (Error, InvMsg);
			}
			// A null user index is passed on as an empty string, not rejected.
			if (UserIndex == null){
				UserIndex = new String("");
			}
			if (FileName == null) {
				int Error = -6001;
				String InvMsg = "AddDocument_MT : Invalid File Name : " + FileName + " specified.";
         CPISGeneral.ErrorLog_MT(
                                  3,
                                  Error,
                                  "AddDocument_MT",
                                  "Invalid Filename specified.",
                                  false,
                                  null
                                 );
				throw new JPISException (Error, InvMsg);
			}
			if (NewIsIndex == null) {
				int Error = -6001;
				String InvMsg = "AddDocument_MT : Invalid Output Parameter For NewIsIndex : " + NewIsIndex + " specified.";
         CPISGeneral.ErrorLog_MT(
                                  3,
                                  Error,
                                  "AddDocument_MT",
                                  "Invalid Output Parameter For NewIsIndex:NULL specified.",
                                  false,
                                  null
                                 );
				throw new JPISException (Error, InvMsg);
			}

			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before opening document file:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
			}

			/* Check that the source file exists and find its size */
			try {
                                File hFile = new File(FileName);
				boolean fileFlag = hFile.isFile();
				if(!fileFlag) {
					int Error = -6004;
					String InvMsg = "AddDocument_MT : Specified File : " + FileName + " not found.";
                    CPISGeneral.ErrorLog_MT(
                                              4,
                                              Error,
                                              "AddDocument_MT",
                                              "Specified file " + FileName+" not found.",
                                              false,
                                              null
                                             );
					throw new JPISException (Error, InvMsg);
				}
				// Checked against the configured maximum before any narrowing to int, so the full
				// long length is compared.
				long OrgActualDocSize1 = hFile.length();
				//max docsize allowed
				if(OrgActualDocSize1 > CImageServer.MaximumFileSize)
					{
						int Error = -6001;
						String InvMsg = "AddDocument_MT : Document Size Exceeded" + "for the specified file :" + FileName + ".";
             			CPISGeneral.ErrorLog_MT(
                                          3,
                                          Error,
                                          "AddDocument_MT",
                                          "Invalid Size of Document : " + OrgActualDocSize1 + "specified for the specified file : " + FileName + ".",
                                          false,
                                          null
                                         );
						throw new JPISException (Error, InvMsg);
					}
				// Sizes above 1677721600 bytes are stored as exactly 1677721600 so that the value
				// fits the int fields. For example, a 2,000,000,000 byte file gives OrgDocSize =
				// 1677721600, while a 5,000 byte file gives 5000.
				if( OrgActualDocSize1 >  1677721600L )
					OrgDocSize = 1677721600;
				else
					OrgDocSize = (int) OrgActualDocSize1;
                                // An empty source file is rejected here, before any connection is
                                // opened or any database row is created.
                                if ( OrgDocSize == 0) {
					int Error = -7000;
					String InvMsg = "AddDocument_MT : Unable to find the size of source file : " + FileName;
           CPISGeneral.ErrorLog_MT(
                                    4,
                                    Error,
                                    "AddDocument_MT",
                                    "Unable to find the size of source file."+FileName,
                                    false,
                                    null
                                   );
					throw new JPISException (Error, InvMsg);
				}
			}
			catch (NullPointerException Excep) {
				int Error = -6001;
				String InvMsg = "AddDocument_MT : FileName cannot be NULL.";
        CPISGeneral.ErrorLog_MT(
                                 3,
                                 Error,
                                 "AddDocument_MT",
                                 "FileName cannot be NULL.",
                                 false,
                                 null,
                                 Excep
                                );
				throw new JPISException (Error, InvMsg);
			}
			catch (SecurityException Excep) {
				String Message = Excep.getMessage();
				int Error = -7000;
				String InvMsg = "AddDocument_MT : " + Message;
        CPISGeneral.ErrorLog_MT(
                                 4,
                                 Error,
                                 "AddDocument_MT",
                                 Message,
                                 false,
                                 null,
                                 Excep
                                );
				throw new JPISException (Error, InvMsg);
			}
			time2 = System.currentTimeMillis();
	/* For no server type or JTS, use the given connection or connect to JtsAddress and PortId.
	 * Otherwise connect through JNDI when no application servers are listed and JNDI is on,
	 * or connect to JtsAddress when application servers are listed. */
		if(CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before connecting JTS:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
		}
		// A null, empty or "JTS" server type uses the socket path: it wraps a caller's JtsCon if
		// one is given, otherwise it connects to JtsAddress and PortId.
		if((srvrType==null || srvrType.equalsIgnoreCase("JTS") || srvrType.equalsIgnoreCase("")))
			{
				if(JtsCon == null)
				{
					try
					{
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer (JtsAddress, PortId, 0);
						// JtsCloseConFlag marks a connection this method opened itself. Every exit
						// closes the connection only when this flag is set, so a caller's JtsCon
						// is never closed here.
						JtsCloseConFlag = true;
					}
					catch(JtsException JtsExcep)
					{
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = JTS Connection(JTS) failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+JtsCode+"</JtsCode>");
						}
            CPISGeneral.ErrorLog_MT(
                                     5,
                                     JtsCode,
                                     "AddDocument_MT",
                                     JtsExcep.errorMsg,
                                     false,
                                     null,
                                     JtsExcep
                                    );
						message = "AddDocument_MT : " + JtsExcep.errorMsg;
						throw new JPISException ( JtsCode, message );
					}
				}
				else
				{
					JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
				}
			}
			else{
				// With no application servers listed and JNDI switched off, no connection is made
				// at all, and JtsIsrvr stays null for the calls that follow.
				if(CImageServer.AppServers.isEmpty())
				{
					if(CImageServer.IsJNDI)
					{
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
						catch(JtsException JtsExcep)
						{
							JtsIsrvr = null;
							int JtsCode = JtsExcep.getErrorCode();
							if(CImageServer.IsDebugLogEnabled)
							{
								CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = JTS Connection(IsJNDI) failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+JtsCode+"</JtsCode>");
							}
              CPISGeneral.ErrorLog_MT(
                                       5,
                                       JtsCode,
                                       "AddDocument_MT",
                                       JtsExcep.errorMsg,
                                       false,
                                       null,
                                       JtsExcep
                                      );
							message = "AddDocument_MT : " + JtsExcep.errorMsg;
							throw new JPISException ( JtsCode, message );
						}
					}
				}
				else
				{
					try
					{
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer (JtsAddress);
						JtsCloseConFlag = true;
					}
					catch(JtsException JtsExcep)
					{
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = JTS Connection failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+JtsCode+"</JtsCode>");
						}
						CPISGeneral.ErrorLog_MT(
                                           5,
                                           JtsCode,
                                           "AddDocument_MT",
                                           JtsExcep.errorMsg,
                                           false,
                                           null,
                                           JtsExcep
                                          );
						message = "AddDocument_MT : " + JtsExcep.errorMsg;
						throw new JPISException ( JtsCode, message );
					}
				}
			}

			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After connecting JTS and before NGOISAddDocument call:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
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
      char VolEncrFlag;
			/* Fetch the volume attributes, including its encryption settings */
			try
			{
				// The encryption flag, key, algorithm and service class of the volume all come
				// from this call, and they decide below whether an encrypted copy is made and how
				// it is produced.
				JtsIsrvr.NGOISGetVolumeAttributes (cabinetName, VolumeId, oHomeSite, oSiteName, oVolumeName, oVolBlockSize, oRepType, oVolBlockPath, oSQLStat,oVolEncrFlag,oSecretWordAlgorithm,oEncrSecret,oEncrServiceClass,oneDocumentPerPNFileFlag,oneFormat);
				if(oSQLStat.value != 0){
          CPISGeneral.ErrorLog_MT(
                                   2,
                                   oSQLStat.value,
                                   "AddDocument_MT",
                                   oSQLStat.errorMsg,
                                   false,
                                   null
                                  );
					message = " AddDocument_MT : " + oSQLStat.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException ( oSQLStat.value, message );
				}
				 VolEncrFlag = oVolEncrFlag.value;
                EncrKey = oEncrSecret.value;
                SecretWordAlgorithm = oSecretWordAlgorithm.value;
                EncrServiceClass = oEncrServiceClass.value;
			}
			catch(JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
        CPISGeneral.ErrorLog_MT(
                                 5,
                                 JtsCode,
                                 "AddDocument_MT",
                                 Excep.errorMsg,
                                 false,
                                 null,
                                 Excep
                                );
				message = " AddDocument_MT : " + Excep.errorMsg;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException ( JtsCode, message );
			}
             //Encrypt into a temporary copy, by custom class or built-in encryption
            if(VolEncrFlag == 'Y')
              {
              // A random UUID plus System.nanoTime makes the folder name distinct for each call,
              // so concurrent adds of files with the same name do not overwrite each other's
              // encrypted copy.
              String uniqueDocPath = "abc_" + UUID.randomUUID() + System.nanoTime(); //Generating unique folder name
              EFileDir = new StringBuilder(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append(uniqueDocPath);
              File dir = new File(new StringBuilder(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append(uniqueDocPath).toString());
              if (!dir.exists())
               {
                 dir.mkdirs();
               }

              // Keeps only the file name part after the last separator. If FileName contains no
              // separator, lastIndexOf returns -1 and the whole name is used.
              String tmpFile = FileName.substring(FileName.lastIndexOf(System.getProperty("file.separator"))+1);
                EFileName = new StringBuilder(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append(uniqueDocPath).append(System.getProperty("file.separator")).append(tmpFile).toString();

			try {
             // A configured service class takes precedence over the built-in encryption. It is
             // loaded by name and must implement ISEncryptionService and have a no-argument
             // constructor.
             if(EncrServiceClass != null && !"".equals(EncrServiceClass))
			        {

            try {
                   Class customEncryClass = Class.forName(EncrServiceClass);
                   ISEncryptionService obj = (ISEncryptionService) customEncryClass.newInstance();
                   obj.encryptDoc(FileName,EFileName,UserIndex);



                } catch (ClassNotFoundException cnfe) {
                                int Error = -6001;
                                    String InvMsg = "AddDocument_MT : Custom Encrypted Class not found.";
                                    CPISGeneral.ErrorLog_MT(
                                        3,
                                        Error,
                                        "AddDocument_MT",
                                        "Custom Encrypted Class not found.",
                                        false,
                                        null,
                                        cnfe
                                       );
                                    throw new JPISException (Error, InvMsg);

                } catch (IllegalAccessException iae) {
                                int Error = -6001;
                                    String InvMsg = "AddDocument_MT : Not able to access Custom Encryption.";
                                    CPISGeneral.ErrorLog_MT(
                                        3,
                                        Error,
                                        "AddDocument_MT",
                                        "Not able to access Custom Encryption.",
                                        false,
                                        null,
                                        iae
                                       );
                                    throw new JPISException (Error, InvMsg);

                } catch (IllegalArgumentException iaex) {
                   int Error = -6001;
                   String InvMsg = "AddDocument_MT : Illegal argument in custom encryption method.";
                   CPISGeneral.ErrorLog_MT(
                       3,
                       Error,
                       "AddDocument_MT",
                       "Illegal argument in custom encryption method.",
                       false,
                       null,
                       iaex
                      );
                   throw new JPISException (Error, InvMsg);

                }catch (Exception e) {
                 String Message = e.getMessage();
                 int Error = -7000;
                 String InvMsg = "AddDocument_MT : " + Message;
                 CPISGeneral.ErrorLog_MT(
                    4,
                    Error,
                    "AddDocument_MT",
                    Message,
                    false,
                    null,
                    e
                   );
                  throw new JPISException (Error, InvMsg);
                }
			        }
			        else
					    CPISSecureTxn.EncryptDoc_MT(FileName,SecretWordAlgorithm,EncrKey, EFileName);
				} catch (JPISException ISExcep) {
					// Any encryption failure closes a connection opened by this method before it
					// is rethrown; an existing JtsCon passed in by the caller is left open.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
						throw ISExcep;
					}

                        /* Check that the encrypted file exists and find its size */
                        try {
                                File hFile = new File(EFileName);
                                boolean fileFlag = hFile.isFile();
				if(!fileFlag) {
					int Error= -6004;
					 String InvMsg = "AddDocument_MT : Specified Encrypted File : " + EFileName + " not found.";
                    CPISGeneral.ErrorLog_MT(
                                              4,
                                              Error,
                                              "AddDocument_MT",
                                              "Specified Encrypted file " + EFileName+" not found.",
                                              false,
                                              null
                                             );
					throw new JPISException (Error, InvMsg);
				}
				// For encrypted volumes, DocSize is the size of the encrypted copy, while
				// OrgDocSize stays the size of the source. Both are passed to the server, so the
				// two may differ.
				DocSize = (int) hFile.length();
				if(DocSize == 0) {
					int Error = -7000;
					 String InvMsg = "AddDocument_MT : Unable to find the size of Encrypted file : " + EFileName;
           CPISGeneral.ErrorLog_MT(
                                    4,
                                    Error,
                                    "AddDocument_MT",
                                    "Unable to find the size of Encrypted file."+EFileName,
                                    false,
                                    null
                                   );
					throw new JPISException (Error, InvMsg);
				}
				}
				catch (NullPointerException Excep) {
					int Error = -6001;
					 String InvMsg = "AddDocument_MT : Encrypted FileName cannot be NULL.";
           CPISGeneral.ErrorLog_MT(
                                    3,
                                    Error,
                                    "AddDocument_MT",
                                    "Encrypted FileName cannot be NULL.",
                                    false,
                                    null,
                                    Excep
                                   );
					throw new JPISException (Error, InvMsg);
			}
				catch (SecurityException Excep) {
					String Message = Excep.getMessage();
					int Error = -7000;
					 String InvMsg = "AddDocument_MT : " + Message;
           CPISGeneral.ErrorLog_MT(
                                    4,
                                    Error,
                                    "AddDocument_MT",
                                    Message,
                                    false,
                                    null,
                                    Excep
                                   );
					throw new JPISException (Error, InvMsg);
			}
     }
     else {
        // Unencrypted volumes store the source bytes as they are, so the stored size equals the
        // source size.
        DocSize = OrgDocSize;
        }

			JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
			JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();
			oSQLStat = new JPDBInteger();
			JPDBInteger oDocIndex = new JPDBInteger();
			JPDBInteger oVolBlockId = new JPDBInteger();
			oVolBlockPath = new JPDBString();
			JPDBInteger oDocOffset = new JPDBInteger();		//file offset
			oVolumeName = new JPDBString();
			oVolBlockSize = new JPDBShort();
			JPDBChar oReplicateType = new JPDBChar();
			oHomeSite = new JPDBShort();
			JPDBString oHomeAdd = new JPDBString();
			JPDBShort oHomePort = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort();
			JPDBString oFileType = new JPDBString();

			// The extension is whatever follows the last dot, trimmed. A file with no dot keeps
			// the default empty extension. A dot only in a directory name, with none in the file
			// name, still yields the text after that dot.
			int fileExtPos = FileName.lastIndexOf(".");
			if(fileExtPos > -1) {
			 FileExt = FileName.substring(fileExtPos + 1).trim();
			}

			time3 = System.currentTimeMillis();

		/**** Appending Document data into database ****/
			try{
				JtsIsrvr.NGOISAddDocument(cabinetName, VolumeId, DocSize, UserIndex, oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd, oHomePort, oSQLStat, oSMSType, OrgDocSize,VolEncrFlag,FileExt,oFileType,createdDate);
				// 60040 is not treated as an error here; it selects the block-creation loop
				// further down. Any other non-zero status ends the call, closing the connection
				// only when this method opened it.
				if(oSQLStat.value!=0 && oSQLStat.value!=60040){
          CPISGeneral.ErrorLog_MT(2,
					oSQLStat.value,
                                        "AddDocument_MT/NGOISAddDocument",
                                        oSQLStat.errorMsg,
                                        false,
                                        null
                                       );
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <SQLStat>"+oSQLStat.value+"</SQLStat>");
					}
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					message = "AddDocument_MT/NGOISAddDocument : " + oSQLStat.errorMsg;
					throw new JPISException ( oSQLStat.value, message );
				}
			}
			catch(JtsException Excep){
				 
				int JtsCode = Excep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+oSQLStat.value+"</JtsCode>");
				}
				CPISGeneral.ErrorLog_MT(
                                         5,
                                         JtsCode,
                                         "AddDocument_MT/NGOISAddDocument",
                                         Excep.errorMsg,
                                         false,
                                         null,
                                         Excep
                                        );
				message = "AddDocument_MT/NGOISAddDocument : " + Excep.errorMsg;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException ( JtsCode, message );
			}

			time4 = System.currentTimeMillis();

			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After NGOISAddDocument:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <DocOffset>"+oDocOffset.value+"</DocOffset> <DocIndex>"+oDocIndex.value+"</DocIndex> <VolBlockId>"+oVolBlockId.value+"</VolBlockId>");
			}

			// This is the block chosen by the first add. It is replaced only if the block-creation
			// loop runs.
			lVolBlockId = oVolBlockId.value;

			String Version="4.0";

			// 60040: the volume block is full, so create a new one and retry
			if ( oSQLStat.value == 60040) {
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = In CreateVolBlock:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
				}
				// Repeats while the server still answers 60040: each pass creates one intermediate
				// block and retries the add against it. The loop has no upper bound, so it ends
				// only on a status other than 60040 or on an exception.
				do{
					/*Creating VolBlock */
					oBlockRecInfo.m_sHomeSite = oHomeSite.value;
					oBlockRecInfo.m_strDefVolumePath = oVolBlockPath.value;
					oBlockRecInfo.m_strVolumeName = oVolumeName.value;
					oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
					oBlockRecInfo.m_cReplicateType = oReplicateType.value;
					oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value;

					boolean BError = false;
					short port = 0;
					String tempstr1="",tempstr2="";
					try	{						
						tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);	
						tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
						try	{
							port = Short.parseShort(tempstr2);
						}
						catch(NumberFormatException e) {
							BError = true;
						}
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>"+
								VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
						}

						// An SMS IP and port from the ini settings take precedence. The volume's
						// home address and port from the database are used only when either
						// setting is empty or the port does not parse as a short, for example
						// "70000" or "abc".
						if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
							CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo, oHomeAdd.value, oHomePort.value, oVolBlockId.value, Version,cabinetName, oSMSType.value, JtsIsrvr);
						}
						else {
							CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");			
							CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId,oHomeSite.value, oBlockRecInfo, tempstr1, port,oVolBlockId.value, Version);
						}		

						if(CImageServer.IsDebugLogEnabled)
						{
								CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <VolBlockId>"+oVolBlockId.value+"</VolBlockId>");
						}
					}
					catch (JPISException ISExcep) {
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = ISCreateIntermediateVolBlock_MT failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+ISExcep.m_nError+"</ErrorCode>");
						}
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw ISExcep;
					}
					// The id of the block just created must be read back before oVolBlockId is
					// replaced on the next line, because that fresh holder receives the id the
					// server actually used for the add.
					lVolBlockId = oVolBlockId.value;

					oVolBlockId = new JPDBInteger();
					try {
						JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName, VolumeId, DocSize, UserIndex, lVolBlockId, oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd, oHomePort, oSQLStat, OrgDocSize,VolEncrFlag,FileExt,oFileType);
						// From here on, lVolBlockId names the block holding the document; the file
						// write below uses it, not the id first returned by NGOISAddDocument.
						lVolBlockId = oVolBlockId.value;
						if(oSQLStat.value!=0 && oSQLStat.value!=60040){
							CPISGeneral.ErrorLog_MT(2,
                                      oSQLStat.value,
                                      "AddDocument_MT/NGOISAddDocWithVolBlockCreation",
                                      oSQLStat.errorMsg,
                                      false,
                                      null
                                     );
							if(CImageServer.IsDebugLogEnabled)
							{
								CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISAddDocWithVolBlockCreation failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <SQLStat>"+oSQLStat.value+"</SQLStat>");
							}
							if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
							message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + oSQLStat.errorMsg;
							throw new JPISException ( oSQLStat.value, message );
						}
					}
					catch(JtsException Excep){
						int JtsCode = Excep.getErrorCode();
          				CPISGeneral.ErrorLog_MT(
                                        			5,
                                        			JtsCode,
                                        			"AddDocument_MT/NGOISAddDocWithVolBlockCreation",
                                        			Excep.errorMsg,
                                        			false,
                                        			null,
                                        			Excep
                                       				);
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+JtsCode+"</JtsCode>");
						}

						// When the add against a newly created block throws, the block is removed
						// again so that no empty block is left behind. A failure of that removal
						// is only logged, and the original Jts error is still the one thrown.
						try{

							// Uses the same SMS endpoint choice as the block creation above, so
							// the delete goes to the host that created the block.
							if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError)
							{
								CPISIOInterface.ISDeleteVolBlock_MT (VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oHomeAdd.value, oHomePort.value, (short)-1,(short)-1,Version);
							}
							else
							{
								CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");			
								CPISIOInterface.ISDeleteVolBlock_MT (VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, tempstr1, port, (short)-1,(short)-1,Version);
							}
						}
						catch(JPISException ISExcep)
						{
							CPISGeneral.ErrorLog_MT(
                                    					1,
                                    					ISExcep.m_nError,
                                    					"AddDocument_MT/DeleteVolume_MT",
                                    					"ISDeleteVolBlock failed for VolBlockId = " + oVolBlockId.value+ " " + ISExcep.m_strMsg,
                                    					false,
                                    					null,
                                    					ISExcep
                                   					);
						}

						message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + Excep.errorMsg;
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException ( JtsCode, message );
					}
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After NGOISAddDocWithVolBlockCreation :\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
					}

				}while(oSQLStat.value==60040);
			}
	  
			// The recovery record carries the stored size, which is the encrypted size for
			// encrypted volumes.
			oDocRecInfo.m_nDocIndex = oDocIndex.value;
			oDocRecInfo.m_nDocSize = DocSize;

			/**** For WRITING Document Data into File ****/

			try	{
			      	// SMS Related modifications.
			      	boolean BError = false;
			      	short port = 0;
			      	String tempstr1=CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
			      	String tempstr2=CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
			      														
				try
				{
					port = Short.parseShort(tempstr2);
				}
				catch(NumberFormatException e)
				{
					BError = true;
				}

				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before ISAddDoc_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
				}

				time5 = System.currentTimeMillis();

				//Encrypted volumes store the encrypted copy
				if(VolEncrFlag=='Y')
				{
	        // Same endpoint rule as for block creation: the ini IP and port when both are present
	        // and valid, otherwise the home address and port returned by the database.
	        if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError)
	        {
            CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oDocRecInfo,
                                        oDocDBData, EFileName, oDocOffset.value, oHomeAdd.value, oHomePort.value, Version,
                                        cabinetName, oSMSType.value, JtsIsrvr, oDocIndex.value,FileExt, oFileType.value, oneDocumentPerPNFileFlag, oneFormat,createdDate);
	        }
	        else
	        {
            CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");			
            CPISIOInterface.ISAddDoc_MT (VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oDocRecInfo,
                                         oDocDBData, EFileName, oDocOffset.value, tempstr1, port, Version, oDocIndex,FileExt,oFileType.value, oneDocumentPerPNFileFlag );
	        }
	      }
	      else {
        if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError)
	        {
            CPISIOInterface.ISAddDoc_MT (VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oDocRecInfo,
                                         oDocDBData, FileName, oDocOffset.value, oHomeAdd.value, oHomePort.value, Version,
                                         cabinetName, oSMSType.value, JtsIsrvr, oDocIndex.value,FileExt, oFileType.value, oneDocumentPerPNFileFlag, oneFormat,createdDate);
	        }
	        else				
	        {
	 				CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");			
            CPISIOInterface.ISAddDoc_MT (VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oDocRecInfo,
                                         oDocDBData, FileName, oDocOffset.value, tempstr1, port, Version, oDocIndex,FileExt,oFileType.value, oneDocumentPerPNFileFlag);
	        }
	      }

				time6 = System.currentTimeMillis();

				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After ISAddDoc_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
				}

			}
			catch(JPISException ISExcep){
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = ISAddDoc_MT failed Deleting Doc from DB:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+ISExcep.m_nError+"</ErrorCode>");
				}
				try{
					JtsIsrvr.NGOISDeleteDoc(cabinetName, VolumeId, oDocIndex.value, oSQLStat);
					if(oSQLStat.value!=0){
						CPISGeneral.ErrorLog_MT(
                                   2,
                                   oSQLStat.value,
                                   "AddDocument_MT/NGOISDeleteDoc",
                                   oSQLStat.errorMsg,
                                   false,
                                   null
                                  );
				}

			}
			catch(JtsException Excep){
				int JtsCode = Excep.getErrorCode();
        CPISGeneral.ErrorLog_MT(
                                 5,
                                 JtsCode,
                                 "AddDocument_MT/NGOISDeleteDoc",
                                 Excep.errorMsg,
                                 false,
                                 null,
                                 Excep
                                );
			}
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw ISExcep;
			}

			// The output index is filled in only after the content is written, so a caller never
			// receives an index for a document whose write failed.
			NewIsIndex.m_sVolumeId = VolumeId;
			NewIsIndex.m_nDocIndex = oDocIndex.value;


			// Replication type 'L' returns here without looking up replica sites.
			if ( oReplicateType.value == 'L' ) {
				/* No Need to Do replication for this type, so simply return the
				control to the caller*/
				endtime = System.currentTimeMillis();
				if(CImageServer.ISPACKTIMELOG)
				{
					String TimeMessage = "Time taken by file: " + FileName + " in AddDocument_MT\t\t"+ (time2-time1) + "\t"+ (time3-time2)+ "\t"+ (time4-time3)+ "\t"+ (time5-time4)+ "\t"+ (time6-time5)+ "\t"+(endtime-time6)+"\t" + "Total Time : "+ (endtime-time1);
					CPISGeneral.ErrorLog_MT(
                                   0,
                                   0,
                                   "AddDocument_MT",
                                   TimeMessage,
                                   false,
                                   null
                                  );
				}
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before returning from AddDocument_MT for replication type 'L':\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <DocIndex>"+oDocIndex.value+"</DocIndex> <FileName>"+FileName+"</FileName>");
				}
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				return;
			}

			try{
				JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);
				if(oSQLStat.value != 0){
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+oSQLStat.value+"</ErrorCode>");
					}
					CPISGeneral.ErrorLog_MT(
                                   2,
									 oSQLStat.value,
                                   "AddDocument_MT/NGOISGetSitesForAllVolumes",
                                   oSQLStat.errorMsg,
                                   false,
                                   null
                                  );
					if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
					throw new JPISException( oSQLStat.value,oSQLStat.errorMsg);
				}
			}
			catch(JtsException Excep){
				int JtsCode = Excep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+JtsCode+"</JtsCode>");
				}
        CPISGeneral.ErrorLog_MT(
                                 5,
                                 JtsCode,
                                 "AddDocument_MT/NGOISGetSitesForAllVolumes",
                                 Excep.errorMsg,
                                 false,
                                 null,
                                 Excep
                                );
				message = "AddDocument_MT/NGOISGetSitesForAllVolumes : " + Excep.errorMsg;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException ( JtsCode, message );
			}

			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After NGOISGetSitesForAllVolumes:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
			}

			// Groups the replica sites by volume id, with Short keys; the lookup below must box
			// VolumeId as a Short for the key to match.
			CPISGeneral.PrepareSitesForVolume(vVolReplicas,VolumeSitesLocal);
			vSiteList= (Vector) VolumeSitesLocal.get(new Short(VolumeId));

			// A volume with no replica sites needs no replication and returns successfully.
			if((vSiteList == null) || ((vSize=vSiteList.size()) == 0)) {
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				return;
			}

			JPDBISSite[] oSiteList = new JPDBISSite[vSize];
			if (vSiteList != null) {
				vSize = vSiteList.size();
				oSiteList = new JPDBISSite[vSize];
				vSiteList.copyInto (oSiteList);
			}

			// Every site starts as not yet replicated.
			JPISDocRepStat[] oRepStatList = new JPISDocRepStat[vSize];
			int i;
			for ( i = 0; i < vSize; i ++) {
				oRepStatList[i] = new JPISDocRepStat();
				oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
				oRepStatList[i].m_bDocStatus = false;
			}
       if(CImageServer.IsDebugLogEnabled)
			 {
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before CPISReplication:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
				}
			// Called once before the per-site threads are started.
			new CPISReplication (JtsIsrvr, cabinetName, VolumeId, oDocIndex.value, DocSize, oHomeSite.value,UserIndex,oDocRecInfo,oDocDBData,FileName,null, 1);
      if(CImageServer.IsDebugLogEnabled)
			 {
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After CPISReplication:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
				}
			// One shared flag is passed to every replication thread; any thread may set it, and it
			// is read only after all of them have finished.
			JPISBoolean Error1 = new JPISBoolean(false);
			for ( i = 0; i < vSize; i ++) {		
				CPISReplication replicas = new CPISReplication(JtsIsrvr, oRepStatList[i].m_sSiteId, oSiteList[i].m_strPath,oSiteList[i].m_nPortId,Error1);
					replicas.start();
			}
			if(CImageServer.IsDebugLogEnabled)
			{
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After CPISReplication loop:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
			}
			// wait for all replication threads to finish
			while(CPISReplication.replicationGroup.activeCount()!=0){
				try{
					Thread.sleep(1000);
				}
				catch(Exception e){
					CImageServer.writeErrorLog(cabinetName,"",e);
				}
			}

			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			// A failure at any replica site turns the whole call into error -6025, even though the
			// document is already stored at its home site.
			if(Error1.getValue())
			{
				JPISException excp = new JPISException(-6025,"Error in document addition");
          CPISGeneral.ErrorLog_MT(
                                 3,
                                 -6025,
                                 "AddDocument_MT",
                                 "Error in document addition",
                                 false,
                                 null
                                );
         if(CImageServer.IsDebugLogEnabled)
			   {
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT =Error in document addition:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <Error>"+Error1.getValue()+"</Error>");
				}
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw excp;
			}
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before returning from AddDocument_MT for replication type 'A':\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
			}

		}
		catch(Exception e){
			int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT(
                                 -1000,
                                 JtsCode,
                                 "AddDocument_MT/Exception",
                                 e.getMessage(),
                                 false,
                                 null,
                                 e
                                );
			message = "AddDocument_MT/Exception : " + e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException ( JtsCode, message );
		}
		catch(Error er){
			int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT(
                                 -1000,
                                 JtsCode,
                                 "AddDocument_MT/Error",
                                 er.getMessage(),
                                 false,
                                 null,
                                 er
                                );
			message = "AddDocument_MT/Error : " + er.getMessage();
			if(JtsCloseConFlag){
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException ( JtsCode, message );
		}
		//Delete the temporary encrypted copy and its folder.
		finally{

				// Runs on success and on every failure. It deletes the file first, because
				// Files.delete on a directory that is not empty would fail. Errors here are only
				// logged, so they never replace the outcome of the add.
				try
				{
					// EFileName is set only for encrypted volumes, so unencrypted adds skip the
					// cleanup.
					if(EFileName != null) {
						Path path = Paths.get(EFileName);
						if (Files.exists(path)) {
							Files.delete(path);
						}
						Path directory = Paths.get(EFileDir.toString());
						if( Files.exists(directory) && Files.isDirectory(directory))
							Files.delete(directory);
					}
				} catch (Exception e) {
                                        CPISGeneral.ErrorLog(3,-6001,"AddDocument_MT", e.getMessage());
				}
		}

	}

	/**
	 * Retries the add while it fails with error -10156, for at most NO_OF_RETRYS attempts in all.
	 * With NO_OF_RETRYS at 5, attempts 1 to 4 that hit -10156 are retried, and a fifth -10156 is
	 * logged and rethrown like any other error. Every other error code is logged and rethrown at
	 * once, without a retry.
	 */
	public static void AddDocument_MT (JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName,short VolumeId, String FileName, JPDBRecoverDocData oDocDBData,String UserIndex,JPISIsIndex NewIsIndex,JPDBInteger oVolBlockId,JPDBString oVolBlockPath,JPDBInteger oDocOffset,	JPDBString oVolumeName,JPDBShort oVolBlockSize,JPDBChar oReplicateType,JPDBShort oHomeSite,JPDBString oHomeAdd,JPDBShort oHomePort) throws JPISException{
	int count = 0;
	// retry on error -10156, up to NO_OF_RETRYS attempts
	while ( count < NO_OF_RETRYS ) {
		try{
			AddDocument1_MT ( JtsCon, JtsAddress, PortId, cabinetName,VolumeId, FileName, oDocDBData, UserIndex, NewIsIndex,oVolBlockId,oVolBlockPath,oDocOffset,oVolumeName,oVolBlockSize,oReplicateType,oHomeSite,oHomeAdd,oHomePort);
			// A success ends the loop at once; count only grows on a -10156 that is retried.
			break;
		}
		catch ( JPISException Excep ) {
			if ( Excep.m_nError == -10156 ) {
				// The last allowed attempt falls through to the log-and-rethrow path, so the
				// caller always sees the final exception rather than a silent exit from the loop.
				if ( count < NO_OF_RETRYS - 1 ) {
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Error -10156 in AddDocument1_MT retrying...:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <NoOfAttemptsSoFar>"+(count+1)+"</NoOfAttemptsSoFar>");
					}
					count ++;
					continue;
				}
			}
      CPISGeneral.ErrorLog_MT(
                                 3,
                                 Excep.m_nError,
                                 "AddDocument_MT",
                                 Excep.m_strMsg,
                                 false,
                                 null,
                                 Excep
                                );
			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Exception in AddDocument1_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+Excep.m_nError+"</ErrorCode>");
			}
			throw Excep;
		}
	}
    }
}
