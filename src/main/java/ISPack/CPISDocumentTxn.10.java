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
import java.util.Properties;

// Retrieves a document from the image server into a local file, covering connection setup,
// remote SMS transfer, optional decryption and timing logs.
// Members used here that are declared elsewhere in the class:
//   private static String encodeForLDAP(String param)
public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode {


    /**
     * These timing fields are static and shared, so concurrent calls overwrite each other's
     * values. The logged intervals are only reliable when one call runs at a time.
     */
    public static long time1, time2, time3, time4, time5, time6, endtime;


    public static void GetDocInFile_MT(JtsConnection JtsCon,

                                       String JtsAddress,

                                       short PortId,

                                       String cabinetName,

                                       short SiteId,

                                       short VolumeId,

                                       int DocIndex,

                                       String UserIndex,

                                       String DocFileName,

                                       JPDBString oSiteName

    ) throws JPISException {


        time1 = System.currentTimeMillis();
        if (CImageServer.IsDebugLogEnabled) {
            CImageServer.writeImageServerDebugLog(cabinetName,
                                                  "GetDocInFile_MT = After entering GetDocInFile_MT:\r\n\t" +
                                                  "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                  "<SiteId>" + SiteId + "</SiteId> " +
                                                  "<DocIndex>" + DocIndex + "</DocIndex>");

        }

        JtsImgSrvr JtsIsrvr = null;
        JPISIsIndex IsIndex = new JPISIsIndex();
        boolean JtsCloseConFlag = false;
        String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        String SecretWordAlgorithm = null;
        String EncrKey = null;
        String EFileName = null;
        String EncrServiceClass = null;

        try {

            // At least one of JtsCon or JtsAddress is needed, because the last fallback needs one
            // of them.
            if ((JtsCon == null) && (JtsAddress == null)) {

                CPISGeneral.ErrorLog_MT(3, -6001,
                            "GetDocInFile_MT",
                            "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);

                message = "GetDocInFile_MT" +
                          " : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";

                throw new JPISException(-6001, message);
            }


            // PortId is not exact but minimum check
            if (PortId < 0 || PortId > 65535) {


                CPISGeneral.ErrorLog_MT(3, -6001,
                            "GetDocInFile_MT", "Invalid PortId specified.", false, null);
                message = "GetDocInFile_MT" +
                          " : Invalid PortId " +
                          " : " + PortId + "" +
                          "specified .";
                throw new JPISException(-6001, message);
            }

            if (cabinetName == null) {

                CPISGeneral.ErrorLog_MT(3, -6001,
                            "GetDocInFile_MT", "Invalid cabinet name specified.", false, null);
                message = "GetDocInFile_MT" +
                          " : Invalid cabinet name " +
                          " : " + cabinetName + "" +
                          "specified .";
                throw new JPISException(-6001, message);

            } else {

                // The cabinet name is recorded in JPISCabinetName before any server call is made.
                JPISCabinetName.setCabinetName(cabinetName);

            }

            if (VolumeId <= 0) {

                CPISGeneral.ErrorLog_MT(3, -6001,
                            "GetDocInFile_MT", "Invalid VolumeId specified.", false, null);
                message = "GetDocInFile_MT" +
                          " : Invalid VolumeId " +
                          " : " + VolumeId + "" +
                          "specified .";
                throw new JPISException(-6001, message);
            }

            if (SiteId <= 0) {

                CPISGeneral.ErrorLog_MT(3, -6001,
                            "GetDocInFile_MT", "Invalid SiteId specified.", false, null);
                message = "GetDocInFile_MT" +
                          " : Invalid SiteId " +
                          " : " + SiteId + "" +
                          "specified .";
                throw new JPISException(-6001, message);
            }

            // A null user index becomes an empty string so it can be passed on to the server and
            // the custom decryptor.
            if (UserIndex == null) UserIndex = new String("");

            // Zero is accepted as a document index; only negatives are rejected.
            if (DocIndex < 0) {

                CPISGeneral.ErrorLog_MT(3, -6001,
                            "GetDocInFile_MT", "Invalid DocIndex specified.", false, null);
                message = "GetDocInFile_MT" +
                          " : Invalid DocIndex " +
                          " : " + DocIndex + "" +
                          "specified .";
                throw new JPISException(-6001, message);

            }

            // oSiteName is an output holder that NGOISGetDocument fills, so it must not be null.
            if (oSiteName == null) {

                CPISGeneral.ErrorLog_MT(3, -6001,
                            "GetDocInFile_MT",
                            "Invalid Output Parameter For SiteName:NULL specified.", false, null);
                message = "GetDocInFile_MT" +
                          " : Invalid Output Parameter For SiteName" +
                          ": " + oSiteName + "" +
                          "specified .";
                throw new JPISException(-6001, message);

            }


            time2 = System.currentTimeMillis();
            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName,
                                                      "GetDocInFile_MT = Before making JTSConnection:\r\n\t" +
                                                      "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                      "<SiteId>" + SiteId + "</SiteId> " +
                                                      "<DocIndex>" + DocIndex + "</DocIndex>");

            }

            // Connection sources are tried in a fixed order: the per-cabinet application-server
            // settings from the ini file, then global JNDI settings, then a new socket to
            // JtsAddress/PortId. A caller-supplied JtsCon is used only when none of these apply.
            if (CImageServer.ISReadIni == true && CImageServer.CabAppServer.get(cabinetName) != null) {

                try {

                    Properties env = new Properties();
                    env = (Properties) CImageServer.CabAppServer.get(cabinetName);

                    // Each property value is passed through encodeForLDAP before it is used for
                    // the naming lookup.
                    String pURL = encodeForLDAP(env.getProperty("PROVIDER_URL"));
                    String inContext = encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY"));
                    String lookupBean = encodeForLDAP(env.getProperty("LOOKUP_BEAN"));
                    String urlPackage =encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX"));
                    String partition = encodeForLDAP(env.getProperty("PARTITION_NAME"));

                    if (CImageServer.IsDebugLogEnabled) {

                        CImageServer.writeImageServerDebugLog(cabinetName,
                                                              "GetDocInFile_MT = Registered JTS Conection :\r\n\t" +
                                                              "<PROVIDER_URL>" + pURL + "</PROVIDER_URL> " +
                                                              "<INITIAL_CONTEXT_FACTORY>" + inContext + "</INITIAL_CONTEXT_FACTORY> " +
                                                              "<LOOKUP_BEAN>" + lookupBean  + "</LOOKUP_BEAN> ");

                    }

                    JtsIsrvr = new JtsImgSrvr(ISEncoding);

                    JtsIsrvr.NGOConnectToServer( pURL,
                                                 inContext,
                                                 lookupBean,
                                                 urlPackage,
                                                 partition );

                    // The flag is set only when this method opened the connection itself. It
                    // ensures every exit path closes only connections it owns and never the
                    // caller's JtsCon.
                    JtsCloseConFlag = true;

                } catch (JtsException JtsExcep) {

                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();

                    if (CImageServer.IsDebugLogEnabled) {

                        CImageServer.writeImageServerDebugLog(cabinetName,
                                                              "GetDocInFile_MT = JTSConnection failed:\r\n\t" +
                                                              "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                              "<SiteId>" + SiteId + "</SiteId> " +
                                                              "<DocIndex>" + DocIndex + "</DocIndex> " +
                                                              "<JtsCode>" + JtsCode + "</JtsCode>");
                    }

                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                                "GetDocInFile_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "GetDocInFile_MT" + " : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }

            } else if (CImageServer.IsJNDI == true) {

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
                                                              "GetDocInFile_MT = JTSConnection failed:\r\n\t" +
                                                              "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                              "<SiteId>" + SiteId + "</SiteId> " +
                                                              "<DocIndex>" + DocIndex + "</DocIndex> " +
                                                              "<JtsCode>" + JtsCode + "</JtsCode>");
                    }

                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                                "GetDocInFile_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "GetDocInFile_MT" + " : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }//end of catch

            }// end of else-if block
              else if (JtsCon == null) {

                try {

                    JtsIsrvr = new JtsImgSrvr(ISEncoding);

                    JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                    JtsCloseConFlag = true;

                } catch (JtsException JtsExcep) {

                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();

                    if (CImageServer.IsDebugLogEnabled) {

                        CImageServer.writeImageServerDebugLog(cabinetName,
                                                              "GetDocInFile_MT = JTSConnection failed:\r\n\t" +
                                                              "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                              "<SiteId>" + SiteId + "</SiteId> " +
                                                              "<DocIndex>" + DocIndex + "</DocIndex> " +
                                                              "<JtsCode>" + JtsCode + "</JtsCode>");
                    }

                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                                "GetDocInFile_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "GetDocInFile_MT" + " : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }//end of catch

            }// end of else-if block

            else {
                // This wraps the caller's existing connection. JtsCloseConFlag stays false, so the
                // connection is left open for the caller.
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }


            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName,
                                                      "GetDocInFile_MT = After JTSConnection and before NGOISGetDocument:\r\n\t" +
                                                      "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                      "<SiteId>" + SiteId + "</SiteId> " +
                                                      "<DocIndex>" + DocIndex + "</DocIndex>");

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

            // IsIndex carries the volume and document index into the remote fetch.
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
            JPDBString oFileExt = new JPDBString();
            JPDBString oFileType = new JPDBString();
            JPDBString createdDate = new JPDBString();

            time3 = System.currentTimeMillis();

            try {

                // One call returns the document's location (volume block, offset, size), where it
                // lives (remote site id, address, port), header size, storage version, SMS type,
                // encryption flag and file type. Everything after this point depends on these
                // out-parameters.
                JtsIsrvr.NGOISGetDocument(cabinetName, VolumeId,
                                          SiteId, DocIndex,
                                          UserIndex, oDocOnRemoteSite,
                                          oVolBlockId, oVolBlockPath,
                                          oDocOffset, oDocSize,
                                          oSiteName, oRemoteSiteId,
                                          oRemoteSiteAdd, oRemotePortId,Version,
                                          DocHeader,VolBlockHeader,
                                          DiskId,OldVolumeId,oSQLStat,
                                          oSMSType,
                                          oIsEncrypt,
                                          oActualDocSize,
                                          oFileExt,
                                          oFileType,
                                          createdDate);



                // A non-zero SQL status is a server-side failure even though no exception was
                // thrown. The connection is closed before the error is raised.
                if (oSQLStat.value != 0) {

                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                                "GetDocInFile_MT", oSQLStat.errorMsg, false, null);

                    if (CImageServer.IsDebugLogEnabled) {

                        CImageServer.writeImageServerDebugLog(cabinetName,
                                                              "GetDocInFile_MT = NGOISGetDocument failed:\r\n\t" +
                                                              "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                              "<SiteId>" + SiteId + "</SiteId> " +
                                                              "<DocIndex>" + DocIndex + "</DocIndex> " +
                                                              "<SQLStat>" + oSQLStat.value + "</SQLStat>");

                    }

                    if (JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();

                    message = "GetDocInFile_MT" + " : " + oSQLStat.errorMsg;
                    throw new JPISException(oSQLStat.value, message);

                }//end of if block


            } catch (JtsException Excep) {

                int JtsCode = Excep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, JtsCode,
                            "GetDocInFile_MT", Excep.errorMsg, false, null, Excep);

                if (CImageServer.IsDebugLogEnabled) {

                    CImageServer.writeImageServerDebugLog(cabinetName,
                                                          "GetDocInFile_MT = NGOISGetDocument failed:\r\n\t" +
                                                          "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                          "<SiteId>" + SiteId + "</SiteId> " +
                                                          "<DocIndex>" + DocIndex + "</DocIndex> " +
                                                          "<JtsCode>" + JtsCode + "</JtsCode>");


                }

                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();

                message = "GetDocInFile_MT" + " : " + Excep.errorMsg;
                throw new JPISException(JtsCode, message);
            }

            time4 = System.currentTimeMillis();

            if (CImageServer.IsDebugLogEnabled) {

                CImageServer.writeImageServerDebugLog(cabinetName,
                                                      "GetDocInFile_MT = After NGOISGetDocument:\r\n\t" +
                                                      "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                      "<SiteId>" + SiteId + "</SiteId> " +
                                                      "<DocIndex>" + DocIndex + "</DocIndex>");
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

            // This call fills oneDocumentPerPNFileFlag and oneFormat, which the header-skip test
            // and the remote fetch both read. It must therefore run before the offset is adjusted.
            // Its own oSQLStat result is not checked here.
            JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, homeSite,
                                              siteName, volumeName, volBlockSize,
                                              repType, volBlockPath, oSQLStat,
                                              volEncrFlag, passwordAlgorithm,
                                              encrKey, oEncrServiceClass,
                                              oneDocumentPerPNFileFlag, oneFormat);

            // Skip the document header unless the document is stored on its own
            if (oSMSType.value == 1 && ("V".equals (oFileType.value) || "U".equals (oFileType.value) || oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y") || oneFormat.value.equals("Y")))
            {

            }

            else
            {
            // The stored offset points at the document header, so the header length is added to
            // reach the content. This is skipped only for SMS type 1 when the file type is "V" or
            // "U", or one of the per-file flags is "Y". In that case the content starts at the
            // stored offset.
            oDocOffset.value += DocHeader.value;
            }

            // The number of bytes read is the stored document size, not oActualDocSize.
            int ReadSize = oDocSize.value;

            // The encryption flag is taken per document from NGOISGetDocument. The volume flag
            // volEncrFlag is not consulted.
            char IsEncrypt = oIsEncrypt.value;

            try {

                boolean BError = false;
                short port = 0;
                String TempStr1 = CImageServer.readIniForSMS("SMSIp",oRemoteSiteId.value,cabinetName);
                String TempStr2 = CImageServer.readIniForSMS("SMSPort",oRemoteSiteId.value,cabinetName);
                try
                {
                    // Short.parseShort rejects ports above 32767, so such a value counts as
                    // invalid and falls back to the server's address.
                    port = Short.parseShort(TempStr2);
                }
                catch(NumberFormatException e)
                {
                    BError = true;
                }

                time5=System.currentTimeMillis();

            if (CImageServer.IsDebugLogEnabled) {

                CImageServer.writeImageServerDebugLog(cabinetName,
                                                      "GetDocInFile_MT = Before ISGetRemoteDocInFile_MT:\r\n\t" +
                                                      "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                      "<SiteId>" + SiteId + "</SiteId> " +
                                                      "<DocIndex>" + DocIndex + "</DocIndex>");


            }

            if ( IsEncrypt=='Y' || IsEncrypt=='y' )
            {

                // Only the bare file name is kept, so the cache copy sits directly under CacheDir.
                // For example, "/out/a.tif" with separator "/" gives "a.tif". If there is no
                // separator, lastIndexOf returns -1 and the whole name is used.
                String tmpFile = DocFileName.substring (DocFileName.lastIndexOf (System.getProperty("file.separator")) + 1);
                EFileName = new StringBuilder (CImageServer.CacheDir.getAbsolutePath()).append (System.getProperty("file.separator")).append (tmpFile).toString();


                // The per-site SMS address and port from the ini file override the address the
                // server returned. Both must be non-empty and the port must parse as a short.
                // Otherwise the server-supplied remote address and port are used.
                if(( !TempStr1.equalsIgnoreCase("")) && (!TempStr2.equalsIgnoreCase("") && !BError ))
                {
                            CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+ TempStr1+": Port :"+port+":" );
                            // This overload takes the ini address and port, the format flag and
                            // the creation date. It does not take the server connection or the
                            // file type details.
                            CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
                                                                    TempStr1, port,
                                                                    oVolBlockId.value, oVolBlockPath.value,
                                                                    ReadSize, oDocOffset.value,
                                                                    EFileName, OldVolumeId.value, DiskId.value, Version.value,
                                                                    oneFormat.value,createdDate.value, cabinetName);
                }
                else
                {
                            // The fallback overload receives the open server connection, document
                            // index, file extension and type, and the flag holders, which the
                            // other overload does not take.
                            CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
                                                                    oRemoteSiteAdd.value, oRemotePortId.value,
                                                                    oVolBlockId.value, oVolBlockPath.value,
                                                                    ReadSize, oDocOffset.value,
                                                                    EFileName, OldVolumeId.value, DiskId.value, Version.value,
                                                                    cabinetName, oSMSType.value,JtsIsrvr,
                                                                    DocIndex, oFileExt.value,
                                                                    oFileType.value,oneDocumentPerPNFileFlag,  oneFormat,createdDate);
                }

            }
            else
            {

                if(( !TempStr1.equalsIgnoreCase("")) && (!TempStr2.equalsIgnoreCase("") && !BError ))
                {
                            CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+ TempStr1+": Port :"+port+":" );
                            CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
                                                                    TempStr1, port,
                                                                    oVolBlockId.value, oVolBlockPath.value,
                                                                    ReadSize, oDocOffset.value,
                                                                    DocFileName, OldVolumeId.value, DiskId.value, Version.value,
                                                                    oneFormat.value,createdDate.value, cabinetName);
                }
                else
                {
                            CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
                                                                    oRemoteSiteAdd.value, oRemotePortId.value,
                                                                    oVolBlockId.value, oVolBlockPath.value,
                                                                    ReadSize, oDocOffset.value,
                                                                    DocFileName, OldVolumeId.value, DiskId.value, Version.value,
                                                                    cabinetName, oSMSType.value,JtsIsrvr,
                                                                    DocIndex, oFileExt.value,oFileType.value,
                                                                    oneDocumentPerPNFileFlag,  oneFormat,createdDate);
                }
            }


            time6=System.currentTimeMillis();

            if (CImageServer.IsDebugLogEnabled) {

                CImageServer.writeImageServerDebugLog(cabinetName,
                                                      "GetDocInFile_MT = After ISGetRemoteDocInFile_MT:\r\n\t" +
                                                      "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                      "<SiteId>" + SiteId + "</SiteId> " +
                                                      "<DocIndex>" + DocIndex + "</DocIndex>");


            }


            } catch (JPISException ISExcep) {

            if (CImageServer.IsDebugLogEnabled) {

                CImageServer.writeImageServerDebugLog(cabinetName,
                                                      "GetDocInFile_MT = ISGetRemoteDocInFile_MT failed:\r\n\t" +
                                                      "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                      "<SiteId>" + SiteId + "</SiteId> " +
                                                      "<DocIndex>" + DocIndex + "</DocIndex> " +
                                                      "<ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");


            }

            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();

            throw ISExcep;
        }


        // An encrypted document was written to the cache copy EFileName, not to DocFileName. The
        // caller's file only exists once decryption below succeeds.
        if ( IsEncrypt=='Y' || IsEncrypt=='y' )
        {

            oSiteName = new JPDBString();
            JPDBShort oHomeSite = new JPDBShort();
            JPDBString oVolumeName = new JPDBString();
            JPDBShort oVolBlockSize = new JPDBShort();
            JPDBChar oRepType = new JPDBChar();
            oVolBlockPath = new JPDBString();
            JPDBChar oVolEncrFlag = new JPDBChar();
            JPDBString oEncrSecret = new JPDBString();
            JPDBString oSecretWordAlgorithm = new JPDBString();



            try
            {
                // Volume attributes are read again to get the decryption secret, algorithm and
                // service class. This reuses oSQLStat, and reuses oSiteName and oVolBlockPath as
                // fresh local objects, so the caller's oSiteName filled earlier is left untouched.
                JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId,oHomeSite,
                                                  oSiteName,oVolumeName,oVolBlockSize,
                                                  oRepType,oVolBlockPath,oSQLStat,
                                                  oVolEncrFlag,oSecretWordAlgorithm,
                                                  oEncrSecret,oEncrServiceClass,
                                                  oneDocumentPerPNFileFlag, oneFormat );

                if (oSQLStat.value != 0)
                {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                                "GetDocInFile_MT", oSQLStat.errorMsg, false, null);

                    message = " "+"GetDocInFile_MT" + " : " + oSQLStat.errorMsg;

                    if (JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();

                    throw new JPISException(oSQLStat.value, message);

                }


                // These values are only assigned after a zero SQL status, so decryption never runs
                // with a key from a failed lookup.
                EncrKey = oEncrSecret.value;

                SecretWordAlgorithm = oSecretWordAlgorithm.value;

                EncrServiceClass = oEncrServiceClass.value;

            }
            catch (JtsException Excep)
            {


                int JtsCode = Excep.getErrorCode();


                CPISGeneral.ErrorLog_MT(5, JtsCode,
                            "GetDocInFile_MT", Excep.errorMsg, false, null, Excep);
                message = " "+"GetDocInFile_MT" + " : " + Excep.errorMsg;
                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();

                throw new JPISException(JtsCode, message);

            }

            if (CImageServer.IsDebugLogEnabled)
            {

                CImageServer.writeImageServerDebugLog(cabinetName,
                                                  "GetDocInFile_MT = Before DecryptDoc_MT:\r\n\t" +
                                                  "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                  "<SiteId>" + SiteId + "</SiteId> " +
                                                  "<DocIndex>" + DocIndex + "</DocIndex>");


            }


            try
            {
                // A null or empty service class selects the built-in decryption. Any other value
                // is loaded by name and must implement ISEncryptionService with a public
                // no-argument constructor.
                if ((EncrServiceClass == null) || ("".equals(EncrServiceClass)))
                {
                    CPISSecureTxn.DecryptDoc_MT(EFileName,SecretWordAlgorithm,
                            EncrKey, DocFileName);

                }
                // Custom encryption implementation
                else
                {
                 //call the encrypt class's decrypt method here
                    try
                    {
                        Class customEncryClass = null;
                        // The class is found by name through Class.forName. Failures to load or
                        // instantiate it are mapped to -6001, and any other exception from
                        // decryption is mapped to -7000.
                        customEncryClass = Class.forName(EncrServiceClass);
                        ISEncryptionService obj = (ISEncryptionService)customEncryClass.newInstance();
                        // The custom decryptor reads the cache copy and writes to DocFileName, and
                        // also receives the user index.
                        obj.decryptDoc(EFileName, DocFileName, UserIndex);
                    }
                    catch(ClassNotFoundException cnfe)
                    {
                        CPISGeneral.ErrorLog_MT(3, -6001,
                        "GetDocInFile_MT", "Custom Encrypted Class not found.", false, null, cnfe);
                        message = "GetDocInFile_MT" +
                        " : Custom Encrypted Class not found.";
                        throw new JPISException(-6001, message);
                    }
                    catch(IllegalAccessException iae)
                    {
                        CPISGeneral.ErrorLog_MT(3, -6001,
                        "GetDocInFile_MT", "Not able to access Custom Encryption.", false, null, iae);
                        message = "GetDocInFile_MT" +
                        " : Not able to access Custom Encryption.";
                        throw new JPISException(-6001, message);
                    }
                    catch(IllegalArgumentException iaex)
                    {
                        CPISGeneral.ErrorLog_MT(3, -6001,
                        "GetDocInFile_MT", "Illegal argument in custom encryption method.", false, null, iaex);
                        message = "GetDocInFile_MT" +
                        " : Illegal argument in custom encryption method.";
                        throw new JPISException(-6001, message);
                    }
                    catch(Exception e)
                    {
                        String Message = e.getMessage();
                        CPISGeneral.ErrorLog_MT(4, -7000,
                                    "GetDocInFile_MT", Message,
                                    false, null, e);
                        message =  "GetDocInFile_MT" + " : " +Message;
                        throw new JPISException(-7000, message);
                    }
                }
            }
            catch(JPISException ISExcep)
            {
                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();
                 throw ISExcep;
            }

        }

        endtime = System.currentTimeMillis();

        // Timings are logged at level 0 only when ISPACKTIMELOG is on, independent of the debug
        // log.
        if (CImageServer.ISPACKTIMELOG)
        {


            String TimeMessage = "Time taken by DocIndex: " + DocIndex + " in GetDocInFile_MT\t\t";

            // The intervals logged, in order, are: validation, connect, document lookup, attribute
            // read with header adjust, remote fetch, and decryption with logging. For example,
            // stamps of 0, 5, 20, 50, 52, 300 and 310 ms log "5 15 30 2 248 10" and a total of
            // 310.
            TimeMessage += "" + (time2-time1) + "\t" + (time3-time2) + "\t" + (time4-time3) + "\t" + (time5-time4) + "\t" + (time6-time5) + "\t" + (endtime-time6);

            TimeMessage += "\tTotal Time : " + (endtime-time1);



            CPISGeneral.ErrorLog_MT(0, 0, "GetDocInFile_MT", TimeMessage, false, null);




        }

        if (CImageServer.IsDebugLogEnabled) {

            CImageServer.writeImageServerDebugLog(cabinetName,
                                                  "GetDocInFile_MT = Before returning from GetDocInFile_MT:\r\n\t" +
                                                  "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                  "<SiteId>" + SiteId + "</SiteId> " +
                                                  "<DocIndex>" + DocIndex + "</DocIndex>");

        }


        // On success an owned connection is closed last, after all server calls, including the
        // second attribute read, are done.
        if (JtsCloseConFlag)
            JtsIsrvr.NGOCloseConnection();

        } //end of try block

        catch (Exception e) { // System Exception if any

            // Any other exception from the body is reported with code -1000 and the original
            // message.
            int JtsCode = -1000;

            CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                        "GetDocInFile_MT" + "/Exception", e.getMessage(), false, null, e);


            message = "GetDocInFile_MT" + "/Exception : " + e.getMessage();

            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();


            throw new JPISException(JtsCode, message);

        }//end of catch block

        catch (Error er) { // System Error if any

            // Errors such as out-of-memory are also turned into a JPISException with code -1000,
            // so callers only ever see JPISException.
            int JtsCode = -1000;


            CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                        "GetDocInFile_MT" + "/Error", er.getMessage(), false, null, er);




            message = "GetDocInFile_MT" + "/Error : " + er.getMessage();

            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();

            throw new JPISException(JtsCode, message);

        }//end of catch block
        finally
        {
            // Remove the temporary encrypted copy from the cache directory
            if (EFileName!=null)
            {
                // EFileName is set only for encrypted documents. Deleting the cache copy here
                // covers success and every failure path once that name is assigned.
                File hFile = new File(EFileName);

                if (hFile.exists()) hFile.delete();

            }

        }

    }//end of GetDocInFile_MT


}
