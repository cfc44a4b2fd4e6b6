package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBISDoc;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;

/**
 * Static operations that build a volume block's image file name from its ids and version, then
 * create or delete that file through an SMS requester connected to a given site and port.
 */
public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode {

    /**
     * Deletes a volume block's image file on a replica site. The file name is built with the
     * replica site id, and the compressed-delete request is used.
     */
    protected static void ISDeleteRemoteVolBlock_MT(short VolumeId, short ReplicaSite, String ReplicaSiteAdd, short ReplicaPortId, String VolBlockPath, int VolBlockId, short OldVolumeId, short DiskId, String Version) throws JPISException {
        CSMSRqstr hRemoteSMS = new CSMSRqstr();
        String message = null;
        JPDBString ImgFileName = new JPDBString();
        try {
            // On a false return no connection has been made yet, so nothing needs closing.
            boolean Status = CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, ReplicaSite, OldVolumeId, DiskId, Version, ImgFileName);
            if (!Status) {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISDeleteRemoteVolBlock_MT/BuildImageFileName", "Conversion failed while building Image File Name", false, null);
                message = "ISDeleteRemoteVolBlock_MT/BuildImageFileName : Conversion failed while building Image File Name";
                throw new JPISException(-6001, message);
            }
            JPDBString SMSLabel = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();
            // A non-zero status from ProcessSMSPath is reported as an invalid label length
            // whatever its cause.
            int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
            if (Stat != 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISDeleteRemoteVolBlock_MT/ProcessSMSPath", "Invalid SMS label length", false, null);
                message = "ISDeleteRemoteVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
                throw new JPISException(-6001, message);
            }
            //Attach Image File Name at the end of the path name
            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
            CSMSFileStruct SMSImgFile = new CSMSFileStruct();
            SMSImgFile.m_sFileName = new String(SMSFilePath.value);
            SMSImgFile.m_sVolName = new String(SMSLabel.value);
            // The connection is made only after the name and path are valid, so a bad name never
            // opens a remote session.
            CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS, ReplicaSiteAdd, ReplicaPortId, false, null);
            int SMSStat = hRemoteSMS.DeleteFile_Comp(SMSImgFile);
            if (SMSStat != 0) {
                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISDeleteRemoteVolBlock_MT/DeleteFile", hRemoteSMS.m_errStr, false, null);
                message = "ISDeleteRemoteVolBlock_MT/DeleteFile : " + hRemoteSMS.m_errStr;
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                throw new JPISException(SMSStat, message);
            }
            ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
        } catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISDeleteRemoteVolBlock_MT/Exception", e.getMessage(), false, null, e);
            message = "ISDeleteRemoteVolBlock_MT/Exception : " + e.getMessage();
            if (hRemoteSMS != null) {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISDeleteRemoteVolBlock_MT/Error", er.getMessage(), false, null, er);
            message = "ISDeleteRemoteVolBlock_MT/Error : " + er.getMessage();
            if (hRemoteSMS != null) {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
            throw new JPISException(JtsCode, message);
        }
    }

    /**
     * Deletes a volume block's image file at its home site using the plain delete request. Only
     * the block file is removed, not any per-document files.
     */
    public static void ISDeleteVolBlock_MT(short VolumeId, short HomeSite, int VolBlockId, String VolBlockPath, String SiteAdd, short PortId, short OldVolumeId, short DiskId, String Version) throws JPISException {
        CSMSRqstr hRemoteSMS = null;
        String message = null;
        JPDBString ImgFileName = new JPDBString();
        try {
            boolean Status = CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, HomeSite, OldVolumeId, DiskId, Version, ImgFileName);
            if (!Status) {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISDeleteVolBlock_MT/BuildImageFileName", "Conversion failed while building Image File Name", false, null);
                message = "ISDeleteVolBlock_MT/BuildImageFileName : Conversion failed while building Image File Name";
                throw new JPISException(-6001, message);
            }
            JPDBString SMSLabel = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();
            int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
            if (Stat != 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISDeleteVolBlock_MT/ProcessSMSPath", "Invalid SMS label length", false, null);
                message = "ISDeleteVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
                throw new JPISException(-6001, message);
            }
            //Attach Image File Name at the end of VB Path given..
            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
            //Now Delete the VolBlock
            CSMSFileStruct SMSImgFile = new CSMSFileStruct();
            SMSImgFile.m_sFileName = new String(SMSFilePath.value);
            SMSImgFile.m_sVolName = new String(SMSLabel.value);
            hRemoteSMS = new CSMSRqstr();
            // The requester is created just before connecting, so the catch blocks see null, and
            // skip the disconnect, if the name or path steps fail.
            ISConnectToRemoteSMS_MT(hRemoteSMS, SiteAdd, PortId, false, null);
            int SMSStat = hRemoteSMS.DeleteFile(SMSImgFile);
            if (SMSStat != 0) {
                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISDeleteVolBlock_MT/DeleteFile", hRemoteSMS.m_errStr, false, null);
                message = "ISDeleteVolBlock_MT/DeleteFile : " + hRemoteSMS.m_errStr;
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                throw new JPISException(SMSStat, message);
            }
            ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
        } catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISDeleteVolBlock_MT/Exception", e.getMessage(), false, null, e);
            message = "ISDeleteVolBlock_MT/Exception : " + e.getMessage();
            if (hRemoteSMS != null) {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISDeleteVolBlock_MT/Error", er.getMessage(), false, null, er);
            message = "ISDeleteVolBlock_MT/Error : " + er.getMessage();
            if (hRemoteSMS != null) {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
            throw new JPISException(JtsCode, message);
        }
    }

    /**
     * Deletes a volume block and, for SMS type 1 or lower, each listed document's data and content
     * files on the given site. A null arrISDoc reaches the loop and surfaces as -1000.
     */
    public static void ISDeleteVolBlock_MT(short VolumeId, short HomeSite, int VolBlockId, String VolBlockPath, String SiteAdd, short PortId, short OldVolumeId, short DiskId, String Version, String CabinetName, short SMSType, JtsImgSrvr JtsIsrvr, JPDBISDoc[] arrISDoc, JPDBString oneDocumentPerPNFileFlag) throws JPISException {
        CSMSRqstr hRemoteSMS = null;
        String message = null;
        JPDBString ImgFileName = new JPDBString();
        try {
            boolean Status = CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, HomeSite, OldVolumeId, DiskId, Version, ImgFileName);
            if (!Status) {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISDeleteVolBlock_MT/BuildImageFileName", "Conversion failed while building Image File Name", false, null);
                message = "ISDeleteVolBlock_MT/BuildImageFileName : Conversion failed while building Image File Name";
                throw new JPISException(-6001, message);
            }
            JPDBString SMSLabel = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();
            int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
            if (Stat != 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISDeleteVolBlock_MT/ProcessSMSPath", "Invalid SMS label length", false, null);
                message = "ISDeleteVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
                throw new JPISException(-6001, message);
            }
            //Attach Image File Name at the end of VB Path given..
            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
            // An SMS type above 1 hands the delete to a CPISClient chosen by type. That path uses
            // a lower-cased cabinet name prefix and a trailing underscore, and arrISDoc and the
            // SMS site and port are not used.
            if (SMSType > 1) {
                String strFileName = new StringBuilder(CabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").toString();
                CPISClient client = CPISClient.get(SMSType);
                client.deleteVolBlock(SMSLabel.value, CabinetName, strFileName, HomeSite, JtsIsrvr, VolumeId, VolBlockId);
            } else {
                // Only "Y", in any case, turns on one-document-per-file naming. A null flag value
                // fails here and surfaces as -1000.
                boolean oneDocPerPNFile = oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y");
                //Now Delete the VolBlock
                CSMSFileStruct SMSImgFile = new CSMSFileStruct();
                SMSImgFile.m_sFileName = new String(SMSFilePath.value);
                SMSImgFile.m_sVolName = new String(SMSLabel.value);
                hRemoteSMS = new CSMSRqstr();
                ISConnectToRemoteSMS_MT(hRemoteSMS, SiteAdd, PortId, false, null);
                int SMSStat = hRemoteSMS.DeleteFile_Comp(SMSImgFile);
                if (SMSStat != 0) {
                    CPISGeneral.ErrorLog_MT(1, SMSStat, "ISDeleteVolBlock_MT/DeleteFile", hRemoteSMS.m_errStr, false, null);
                    message = "ISDeleteVolBlock_MT/DeleteFile : " + hRemoteSMS.m_errStr;
                    ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                    throw new JPISException(SMSStat, message);
                }
                // For each document two more files are removed after the block itself:
                // "<path>_<docIndex>" for its data, then its content file. The first failure stops
                // the loop, so earlier deletions stay done.
                for (int j = 0; j < arrISDoc.length; j++) {
                    // Remove the doc data
                    SMSImgFile = new CSMSFileStruct();
                    // Every document of the block gets a separate data file named after the block
                    // path and its document index.
                    SMSImgFile.m_sFileName = new String(new StringBuilder(SMSFilePath.value).append("_").append(arrISDoc[j].m_nDocIndex).toString());
                    SMSImgFile.m_sVolName = new String(SMSLabel.value);
                    SMSStat = hRemoteSMS.DeleteFile_Comp(SMSImgFile);
                    if (SMSStat != 0) {
                        CPISGeneral.ErrorLog_MT(1, SMSStat, "ISDeleteVolBlock_MT/DeleteFile", hRemoteSMS.m_errStr, false, null);
                        message = "ISDeleteVolBlock_MT/DeleteFile : " + hRemoteSMS.m_errStr;
                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                        throw new JPISException(SMSStat, message);
                    }
                    // Remove document content
                    SMSImgFile = new CSMSFileStruct();
                    // 'V' and 'U' documents keep their own extension, e.g. block path P and index
                    // 7 with ext "pdf" give "P_7.pdf". Otherwise, with one document per file, the
                    // name is "P_7_d".
                    if ('V' == arrISDoc[j].m_cFileType || 'U' == arrISDoc[j].m_cFileType || oneDocPerPNFile) {
                        if ('V' == arrISDoc[j].m_cFileType || 'U' == arrISDoc[j].m_cFileType) {
                            SMSImgFile.m_sFileName = new String(new StringBuilder(SMSFilePath.value).append("_").append(arrISDoc[j].m_nDocIndex).append(".").append(arrISDoc[j].m_strFileExt).toString());
                        } else {
                            SMSImgFile.m_sFileName = new String(new StringBuilder(SMSFilePath.value).append("_").append(arrISDoc[j].m_nDocIndex).append("_d").toString());
                        }
                    }
                    SMSImgFile.m_sVolName = new String(SMSLabel.value);
                    SMSStat = hRemoteSMS.DeleteFile_Comp(SMSImgFile);
                    if (SMSStat != 0) {
                        CPISGeneral.ErrorLog_MT(1, SMSStat, "ISDeleteVolBlock_MT/DeleteFile", hRemoteSMS.m_errStr, false, null);
                        message = "ISDeleteVolBlock_MT/DeleteFile : " + hRemoteSMS.m_errStr;
                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                        throw new JPISException(SMSStat, message);
                    }
                }
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
        } catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISDeleteVolBlock_MT/Exception", e.getMessage(), false, null, e);
            message = "ISDeleteVolBlock_MT/Exception : " + e.getMessage();
            if (hRemoteSMS != null) {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISDeleteVolBlock_MT/Error", er.getMessage(), false, null, er);
            message = "ISDeleteVolBlock_MT/Error : " + er.getMessage();
            if (hRemoteSMS != null) {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
            throw new JPISException(JtsCode, message);
        }
    }

    /**
     * Writes the recovery header of a volume block to the replica site as a new image file. The
     * file path comes from the block's default volume path.
     */
    public static void ISCreateRemoteVolBlock_MT(short VolumeId, short RepSite, JPISRecoverVolBlock RemoteVolBlockInfo, String RemoteSiteAdd, short PortId, int VolBlockId, String Version, boolean RepLogFlag, RandomAccessFile repLogFile) throws JPISException {
        CSMSRqstr hRemoteSMS = null;
        String message = null;
        JPDBString ImgFileName = new JPDBString();
        try {
            // Zeros stand in for the old volume and disk ids, so the file name built here depends
            // only on volume, block, site and version.
            boolean Status = CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, RepSite, (short) 0, (short) 0, Version, ImgFileName);
            if (!Status) {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateRemoteVolBlock_MT/BuildImageFileName", "Conversion failed while building Image File Name", RepLogFlag, repLogFile);
                message = "ISCreateRemoteVolBlock_MT/BuildImageFileName : Conversion failed while building Image File Name";
                throw new JPISException(-6001, message);
            }
            JPDBString SMSLabel = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();
            int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath);
            if (Stat != 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateRemoteVolBlock_MT/ProcessSMSPath", "Invalid SMS label length", RepLogFlag, repLogFile);
                message = "ISCreateRemoteVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
                throw new JPISException(-6001, message);
            }
            // Attach Image File Name at the end of VB Path given..
            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
            // Recovery header size depends on the volume block version
            short VolBlockHeader;
            if (Version.trim().equals("3.0")) {
                VolBlockHeader = 112;
            } else if (Version.trim().equals("3.5") || Version.trim().equals("4.0")) {
                VolBlockHeader = 433;
            } else {
                VolBlockHeader = 0;
            }
            // A version "2.0" volume block has no recovery header, so nothing is written and no
            // connection is opened for it.
            if (!Version.trim().equals("2.0")) {
                byte[] inData;
                try {
                    inData = CPISGeneral.ConvertVolBlockInfoToByteArray(RemoteVolBlockInfo, Version);
                    // The serialized recovery info must be exactly the header length chosen above
                    // for this version, so a size change in ConvertVolBlockInfoToByteArray without
                    // a matching change here makes every create fail with -6001.
                    if (Array.getLength(inData) != VolBlockHeader) {
                        CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly", RepLogFlag, repLogFile);
                        message = "ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly";
                        throw new JPISException(-6001, message);
                    }
                } catch (IOException ISExcep) {
                    CPISGeneral.ErrorLog_MT(3, -6012, "ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray", "Exception occured while building recovery info " + ISExcep.getMessage(), RepLogFlag, repLogFile, ISExcep);
                    message = "ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray : Exception occured while building recovery info " + ISExcep.getMessage();
                    throw new JPISException(-6001, message);
                }
                CSMSFileStruct SMSImgFile = new CSMSFileStruct();
                // The header is written into a new image file; 65536 and 0 are passed unchanged
                // with the header length as the last attribute.
                SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 65536, 0, VolBlockHeader);
                hRemoteSMS = new CSMSRqstr();
                ISConnectToRemoteSMS_MT(hRemoteSMS, RemoteSiteAdd, PortId, RepLogFlag, repLogFile);
                int SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
                if (SMSStat != 0) {
                    // The error text is copied before disconnecting so the message survives the
                    // requester being closed.
                    String mess = new String(hRemoteSMS.m_errStr);
                    ISDisconnectFromRemoteSMS(hRemoteSMS);
                    CPISGeneral.ErrorLog_MT(1, SMSStat, "ISCreateRemoteVolBlock_MT/WriteFile", mess, RepLogFlag, repLogFile);
                    throw new JPISException(SMSStat, "ISCreateRemoteVolBlock_MT/WriteFile : " + mess);
                }
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, RepLogFlag, repLogFile);
            }
        } catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISCreateRemoteVolBlock_MT/Exception", e.getMessage(), false, null, e);
            message = "ISCreateRemoteVolBlock_MT/Exception : " + e.getMessage();
            if (hRemoteSMS != null) {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISCreateRemoteVolBlock_MT/Error", er.getMessage(), false, null, er);
            message = "ISCreateRemoteVolBlock_MT/Error : " + er.getMessage();
            if (hRemoteSMS != null) {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
            throw new JPISException(JtsCode, message);
        }
    }
}
