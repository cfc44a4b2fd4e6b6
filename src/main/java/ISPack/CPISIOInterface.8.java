package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode  {

    /**
     * Returns an SMS handle for SiteId; callers should release it through FreeSMSHandle.
     */
    protected CSMSRqstr GetSMSHandle(short SiteId, String SiteAddress,
                                        short PortId) throws JPISException {
        CSMSRqstr handleToSMS;

        // The client's own site reuses the shared handle; any other site gets a new connection.
        if ( CImageServer.oClientSite.getClientSite() == SiteId )
            return CImageServer.hSMS;

        // Creating handle to SMS
        handleToSMS = new CSMSRqstr();
        ISConnectToRemoteSMS(handleToSMS, SiteAddress, PortId);

        return handleToSMS;
    }

    /**
     * The shared handle is never disconnected here; only handles opened for remote sites are.
     */
    protected void FreeSMSHandle(CSMSRqstr handleToSMS) throws JPISException {
        if ( !handleToSMS.equals(CImageServer.hSMS) )
            ISDisconnectFromRemoteSMS(handleToSMS);
    }

    /**
     * Writes the 433 byte recovery header of a volume block to SMS, on the local handle when
     * RepSite is the client site and over a temporary connection otherwise.
     */
    protected static void ISCreateIntermediateVolBlock(short VolumeId,
                    short RepSite, JPISRecoverVolBlock RemoteVolBlockInfo,
                    String RemoteSiteAdd, short PortId, int VolBlockId,
                    String Version) throws JPISException {
        CSMSRqstr hRemoteSMS = null;
        JPDBString ImgFileName = new JPDBString();
        if ( !CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, RepSite,
                        (short)0, (short)0, Version, ImgFileName) ) {
            CPISGeneral.ErrorLog(3, -6001,
                "ISCreateIntermediateVolBlock",
                "Conversion failed while building Image File name");
            throw CImageServer.oExcep;
        }

        // Creating SMS file name i.e "Path/ImageFileName"
        JPDBString SMSLabel = new JPDBString();
        JPDBString SMSFilePath = new JPDBString();
        int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockInfo.
                                m_strDefVolumePath, SMSLabel, SMSFilePath);
        if ( Stat != 0 ) {
            CPISGeneral.ErrorLog(3, -6001,
                "ISCreateIntermediateVolBlock", "Invalid SMS label length");
            throw CImageServer.oExcep;
        }
        // The image file name is appended straight onto the processed path to form the full SMS
        // file name.
        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

        // Recovery info data
        byte  inData[];
        try {
            inData = CPISGeneral.ConvertVolBlockInfoToByteArray(
                                RemoteVolBlockInfo, Version);
            // This method always expects the 433 byte header, whatever Version holds;
            // ISCreateIntermediateVolBlock1 picks the size by version.
            if ( (Array.getLength(inData)) != 433) {
                CPISGeneral.ErrorLog(3, -6001,
                        "ISCreateIntermediateVolBlock/ConvertVolBlockInfo" +
                                "ToByteArray", "Recovery info data not build " +
                                "properly");
                throw CImageServer.oExcep;
            }
        } catch(IOException ISExcep) {
            CPISGeneral.ErrorLog(3, -6012,
                "ISCreateIntermediateVolBlock/ConvertVolBlockInfoToByteArray",
                "Exception occured while building recovery info data " +
                                            ISExcep.getMessage());
            throw CImageServer.oExcep;
        }

        CSMSFileStruct SMSImgFile = new CSMSFileStruct();
        // The write starts at offset 0 and covers exactly the 433 header bytes.
        SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value,
                65536, 0, 433);

        // Writing data to  the intermediate volume file
        // Getting the client site
        short ClientSite = CImageServer.oClientSite.getClientSite();
        // A site of zero or less means the client has no SMS connection.
        if ( ClientSite <= 0 ) {
            CPISGeneral.ErrorLog(3, -6013,
                    "ISCreateIntermediateVolBlock", "Client not connected to SMS");
            throw CImageServer.oExcep;
        }

        // A different replica site needs its own connection, which is closed on success and on
        // each write failure.
        if ( ClientSite != RepSite ) {
            hRemoteSMS = new CSMSRqstr();
            ISConnectToRemoteSMS(hRemoteSMS, RemoteSiteAdd, PortId);

            // writing recovery info data
            int SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
            if ( SMSStat != 0 ) {
                switch(SMSStat) {
                    // Status 80 triggers one retry with open mode 196609; any other status, or a
                    // second failure, is logged and raised.
                    case 80:            SMSImgFile.m_nOpenMode = 196609;
                                        SMSStat = hRemoteSMS.WriteFile
                                                    (SMSImgFile, inData);
                                        if ( SMSStat != 0 ) {
                                            String mess = new
                                                    String(hRemoteSMS.m_errStr);
                                            ISDisconnectFromRemoteSMS
                                                    (hRemoteSMS);
                                            CPISGeneral.ErrorLog(1,
                                                SMSStat,
                                        "ISCreateIntermediateVolBlock/WriteFile",
                                                mess);
                                            throw CImageServer.oExcep;
                                        }
                                        break;
                    default: {
                        String mess = new String(hRemoteSMS.m_errStr);
                        ISDisconnectFromRemoteSMS(hRemoteSMS);
                        CPISGeneral.ErrorLog(1, SMSStat,
                                "ISCreateIntermediateVolBlock/WriteFile", mess);
                        throw CImageServer.oExcep;
                    }
                }
            }
            ISDisconnectFromRemoteSMS(hRemoteSMS);
        } else {
            // writing recovery info data
            int SMSStat = CImageServer.hSMS.WriteFile(SMSImgFile, inData);
            if ( SMSStat != 0 ) {
                switch(SMSStat) {
                    // Status 80 triggers one retry with open mode 196609, as in the remote branch;
                    // this handle is shared, so it is not disconnected.
                    case 80:            SMSImgFile.m_nOpenMode = 196609;
                                        SMSStat = CImageServer.hSMS.WriteFile
                                                    (SMSImgFile, inData);
                                        if ( SMSStat != 0 ) {
                                            CPISGeneral.ErrorLog(1,
                                            SMSStat,
                                        "ISCreateIntermediateVolBlock/WriteFile",
                                            CImageServer.hSMS.m_errStr);
                                            throw CImageServer.oExcep;
                                        }
                                        break;
                    default:
                        CPISGeneral.ErrorLog(1, SMSStat,
                            "ISCreateIntermediateVolBlock", CImageServer.hSMS.m_errStr);
                        throw CImageServer.oExcep;
                }
            }
        }
    }

    /**
     * Copies a document file into an image file after a 965 byte recovery record at DocOffset,
     * writing locally when HomeSite is the client site and remotely otherwise.
     */
    protected void ISAddDoc1(short VolumeId, short HomeSite,
                int VolBlockId, String VolBlockPath,
                JPISRecoverDoc DocInfo, JPDBRecoverDocData DocDBInfo,
                String FileName, int DocOffset, String HomeAdd,
                short HomePort, String Version) throws JPISException {
        CSMSRqstr hRemoteSMS = null;
        JPDBString ImgFileName = new JPDBString();
        if ( !CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, HomeSite,
                        (short)0, (short)0, Version, ImgFileName) ) {
            CPISGeneral.ErrorLog(3, -6001,
                    "ISAddDoc1", "Conversion failed while building Image " +
                    "File name");
            throw CImageServer.oExcep;
        }

        // Creating SMS file name i.e "Path/ImageFileName"
        JPDBString SMSLabel = new JPDBString();
        JPDBString SMSFilePath = new JPDBString();
        int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel,
                SMSFilePath);
        if ( Stat != 0 ) {
            CPISGeneral.ErrorLog(3, -6001,
                    "ISAddDoc1", "Invalid SMS label length");
            throw CImageServer.oExcep;
        }
        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

        // Getting the client site
        short ClientSite = CImageServer.oClientSite.getClientSite();
        // A site of zero or less means the client has no SMS connection, so nothing is opened yet.
        if ( ClientSite <= 0 ) {
            CPISGeneral.ErrorLog(3, -6013, "ISAddDoc1",
                    "Client not connected to SMS");
            throw CImageServer.oExcep;
        }

        int lWriteOffset = DocOffset;
        int lDocSize = DocInfo.m_nDocSize;
        // Recovery info size
        int lRecoverSize = 965;
        // Recovery info data
        byte[] recData;
        try {
            recData = CPISGeneral.ConvertRecoveryInfoToByteArray(
                                DocInfo, DocDBInfo);
            // The recovery record must be exactly 965 bytes, because document data is placed right
            // after it.
            if ( (Array.getLength(recData)) != lRecoverSize) {
                CPISGeneral.ErrorLog(3, -6001, "ISAddDoc1",
                                    "Recovery info data not build properly");
                throw CImageServer.oExcep;
            }
        } catch(IOException ISExcep) {
            CPISGeneral.ErrorLog(3, -6012, "ISAddDoc1",
                "Exception occured while building recovery info data " +
                                                ISExcep.getMessage());
           throw CImageServer.oExcep;
        }
        catch(NullPointerException e){
        	CPISGeneral.ErrorLog(3, -6020, "ISAddDoc1",
            "Null values while parsing recovery info");
            throw CImageServer.oExcep;
        }
        File hFile = new File(FileName);
        FileInputStream freadStream;
        try {
            freadStream = new FileInputStream(hFile);
        } catch(FileNotFoundException ISExcep) {
            CPISGeneral.ErrorLog(4, -7000, "ISAddDoc1",
                                "File not found " + ISExcep.getMessage());
            throw CImageServer.oExcep;
        }

         // The file length must still equal the size recorded in DocInfo, so the chunk loop reads
         // exactly m_nDocSize bytes.
         if ( lDocSize != hFile.length() ) {
            CPISGeneral.ErrorLog(4, -7000, "ISAddDoc1","Size of " +
                    "File to be added has been changed during operation");
            throw CImageServer.oExcep;
        }

        CSMSFileStruct SMSFile = new CSMSFileStruct();
        // Every chunk and the recovery record share this struct; only offset and size change per
        // write.
        SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value,
                                  196610);
        if ( ClientSite == HomeSite ) {
            // Document bytes start after the 965 byte recovery record, so with DocOffset 1000 the
            // first chunk lands at offset 1965 and the record itself fills 1000 to 1964.
            lWriteOffset = lWriteOffset + lRecoverSize;
            // Files are copied in fixed chunks of 634880 bytes, each written at the running
            // offset; e.g. a 1,500,000 byte document goes as two full chunks and a 230,240 byte
            // tail.
            while ( lDocSize >= 634880 ) {
                try {
                    byte inData[] = new byte[634880];
                    int lStat = readDataFromFile(freadStream, inData);
                    // A short read means the file shrank or failed mid copy; the stream is closed
                    // before raising.
                    if ( lStat != 634880 ) {
                        CPISGeneral.ErrorLog(4, -7000, "ISAddDoc1",
                                "Unable to read data from the File");
                        freadStream.close();
                        throw CImageServer.oExcep;
                    }

                    SMSFile.m_nOffset = lWriteOffset;
                    SMSFile.m_nSize = 634880;
                    int SMSStat = CImageServer.hSMS.WriteFile(SMSFile, inData);
                    if ( SMSStat != 0 ) {
                        CPISGeneral.ErrorLog(1, SMSStat,
                                "ISAddDoc1/WriteFile", CImageServer.hSMS.m_errStr);
                        freadStream.close();
                        throw CImageServer.oExcep;
                    }
                    lWriteOffset = lWriteOffset + 634880;
                    lDocSize = lDocSize - 634880;
                } catch(IOException ISExcep) {
                    CPISGeneral.ErrorLog(4, -6012, "ISAddDoc1",
                            "Exception occured while reading from the file " +
                                                    ISExcep.getMessage());
                    // The input stream is not closed on this path.
                    throw CImageServer.oExcep;
                }
            }

            // Data size is less than one chunk
            if ( lDocSize > 0 && lDocSize < 634880) {
                byte  inData[] = new byte[lDocSize];
                try {
                    int lStat = readDataFromFile(freadStream, inData);
                    if ( lStat != lDocSize ) {
                        CPISGeneral.ErrorLog(4, -7000, "ISAddDoc1",
                                "Unable to read data from the File");
                        freadStream.close();
                        throw CImageServer.oExcep;
                    }
                    SMSFile.m_nOffset = lWriteOffset;
                    SMSFile.m_nSize = lDocSize;
                    int SMSStat = CImageServer.hSMS.WriteFile(SMSFile, inData);
                    if (SMSStat != 0) {
                        CPISGeneral.ErrorLog(1, SMSStat,
                                "ISAddDoc1/WriteFile", CImageServer.hSMS.m_errStr);
                        freadStream.close();
                        throw CImageServer.oExcep;
                    }
                } catch(IOException ISExcep) {
                    CPISGeneral.ErrorLog(4, -6012, "ISAddDoc1",
                        "Exception occured while reading from the file " +
                                            ISExcep.getMessage());
                    throw CImageServer.oExcep;
                }
            }

            // writing recovery info data
            SMSFile.m_nOffset = DocOffset;
            SMSFile.m_nSize = lRecoverSize;
            int SMSStat = CImageServer.hSMS.WriteFile(SMSFile, recData);
            if ( SMSStat != 0 ) {
                CPISGeneral.ErrorLog(1, SMSStat,
                    "ISAddDoc1/WriteFile", CImageServer.hSMS.m_errStr);
                throw CImageServer.oExcep;
            }
        } else {
            hRemoteSMS = new CSMSRqstr();
            ISConnectToRemoteSMS(hRemoteSMS, HomeAdd, HomePort);
            // Document bytes start after the 965 byte recovery record, the same layout as the
            // local branch.
            lWriteOffset = lWriteOffset + lRecoverSize;
            while ( lDocSize >= 634880 ) {
                try {
                    byte inData[] = new byte[634880];
                    int lStat = readDataFromFile(freadStream, inData);
                    if ( lStat != 634880 ) {
                        // The remote connection is closed before each raise so the handle is not
                        // left open.
                        ISDisconnectFromRemoteSMS(hRemoteSMS);
                        CPISGeneral.ErrorLog(4, -7000, "ISAddDoc1",
                                "Unable to read data from the File");
                        freadStream.close();
                        throw CImageServer.oExcep;
                    }
                    SMSFile.m_nOffset = lWriteOffset;
                    SMSFile.m_nSize = 634880;
                    int SMSStat = hRemoteSMS.WriteFile(SMSFile, inData);
                    if ( SMSStat != 0) {
                        String mess = new String(hRemoteSMS.m_errStr);
                        // The target file name is added to remote errors so the failing path shows
                        // up in the log.
                        mess = mess + " " + SMSFile.m_sFileName;
                        ISDisconnectFromRemoteSMS(hRemoteSMS);
                        CPISGeneral.ErrorLog(1, SMSStat,
                                "ISAddDoc1/WriteFile", mess);
                        freadStream.close();
                        throw CImageServer.oExcep;
                    }
                    lWriteOffset = lWriteOffset + 634880;
                    lDocSize = lDocSize - 634880;
                } catch(IOException ISExcep) {
                    ISDisconnectFromRemoteSMS(hRemoteSMS);
                    CPISGeneral.ErrorLog(4, -6012, "ISAddDoc1",
                                    "Exception occured while reading from " +
                                    "the file " + ISExcep.getMessage());
                    throw CImageServer.oExcep;
                }
            }

            // Data size is less than one chunk
            if ( lDocSize > 0 && lDocSize < 634880) {
                byte inData[];
                inData = new byte[lDocSize];
                try {
                    int lStat = readDataFromFile(freadStream, inData);
                    if ( lStat != lDocSize) {
                        ISDisconnectFromRemoteSMS(hRemoteSMS);
                        CPISGeneral.ErrorLog(4, -7000, "ISAddDoc1",
                                                "Unable to read data from the File");
                        freadStream.close();
                        throw CImageServer.oExcep;
                    }
                    SMSFile.m_nOffset = lWriteOffset;
                    SMSFile.m_nSize = lDocSize;
                    int SMSStat = hRemoteSMS.WriteFile(SMSFile, inData);
                    if (SMSStat != 0) {
                        String mess = new String(hRemoteSMS.m_errStr);
                        mess = mess + " " + SMSFile.m_sFileName;
                        ISDisconnectFromRemoteSMS(hRemoteSMS);
                        CPISGeneral.ErrorLog(1 , SMSStat,
                                            "ISAddDoc1/WriteFile", mess);
                        freadStream.close();
                        throw CImageServer.oExcep;
                    }
                } catch(IOException ISExcep) {
                    ISDisconnectFromRemoteSMS(hRemoteSMS);
                    CPISGeneral.ErrorLog(4, -6012,
                            "ISAddDoc1", "Exception occured while reading " +
                            "from the file " + ISExcep.getMessage());
                    throw CImageServer.oExcep;
                }
            }

            // writing recovery info data
            SMSFile.m_nOffset = DocOffset;
            SMSFile.m_nSize = lRecoverSize;
            int SMSStat = hRemoteSMS.WriteFile(SMSFile, recData);
            if ( SMSStat != 0) {
                String mess = new String(hRemoteSMS.m_errStr);
                mess = mess + " " + SMSFile.m_sFileName;
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                CPISGeneral.ErrorLog(1, SMSStat,
                        "ISAddDoc1/WriteFile", mess);
                throw CImageServer.oExcep;
            }
            // The remote connection is released only after the recovery record is written.
            ISDisconnectFromRemoteSMS(hRemoteSMS);
        }

        // Closing the input stream can itself fail, and that failure is reported like a read
        // error.
        try {
            freadStream.close();
        } catch(IOException ISExcep) {
            CPISGeneral.ErrorLog(4, -6012, "ISAddDoc1",
                "Exception occured while closing the file " +
                                    ISExcep.getMessage());
            throw CImageServer.oExcep;
        }
    }

    /**
     * Like ISCreateIntermediateVolBlock, but the header size follows Version, and version 2.0
     * writes nothing.
     */
    protected void ISCreateIntermediateVolBlock1(short VolumeId, short RepSite,
                JPISRecoverVolBlock RemoteVolBlockInfo, String RemoteSiteAdd,
                short PortId, int VolBlockId, String Version)
                                throws JPISException {
        CSMSRqstr hRemoteSMS = null;
        JPDBString ImgFileName = new JPDBString();
        if ( !CPISGeneral.BuildImageFileName(VolumeId, VolBlockId,
                                    RepSite, (short)0, (short)0,
                                    Version, ImgFileName) ) {
            CPISGeneral.ErrorLog(3, -6001,
                "ISCreateIntermediateVolBlock1",
                "Conversion failed while building Image File name");
            throw CImageServer.oExcep;
        }

        // Creating SMS file name i.e "Path/ImageFileName"
        JPDBString SMSLabel = new JPDBString();
        JPDBString SMSFilePath = new JPDBString();
        int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockInfo.
                                m_strDefVolumePath, SMSLabel, SMSFilePath);
        if ( Stat != 0 ) {
            CPISGeneral.ErrorLog(3, -6001,
                "ISCreateIntermediateVolBlock1",
                "Invalid SMS label length");
            throw CImageServer.oExcep;
        }
        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

        // Volume block header size depends on the version
        short VolBlockHeader = 0;
        // Header size by version: 3.0 gives 112 bytes, 3.5 gives 433, and any other version gives
        // 0.
        if (Version.trim().equals("3.0")) VolBlockHeader = 112;
        else if (Version.trim().equals("3.5")) VolBlockHeader = 433;
        else VolBlockHeader = 0;

        // Version 2.0 writes no header at all, so the method returns without touching SMS.
        if (!Version.trim().equals("2.0")) {
            byte  inData[];
            try {
                inData = CPISGeneral.ConvertVolBlockInfoToByteArray(
                                RemoteVolBlockInfo, Version);
                // The converted block must match the header size for its version exactly, or
                // nothing is written.
                if ((Array.getLength(inData)) != VolBlockHeader) {
                    CPISGeneral.ErrorLog(3, -6001,
                            "ISCreateIntermediateVolBlock1",
                            "Recovery info data not build properly");
                    throw CImageServer.oExcep;
                }
            } catch (IOException ISExcep) {
                CPISGeneral.ErrorLog(3, -6012,
                "ISCreateIntermediateVolBlock1",
                "Exception occured while building recovery info data " +
                ISExcep.getMessage());
                throw CImageServer.oExcep;
            }

            CSMSFileStruct SMSImgFile = new CSMSFileStruct();
            SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 65536, 0, VolBlockHeader);

            // Writing data to  the intermediate volume file
            // Getting the client site
            short ClientSite = CImageServer.oClientSite.getClientSite();
            // A site of zero or less means the client has no SMS connection.
            if (ClientSite <= 0) {
                CPISGeneral.ErrorLog(3, -6013,
                "ISCreateIntermediateVolBlock1",
                "Client not connected to SMS");
                throw CImageServer.oExcep;
            }

            if ( ClientSite != RepSite ) {
                hRemoteSMS = new CSMSRqstr();
                ISConnectToRemoteSMS(hRemoteSMS, RemoteSiteAdd, PortId);

                // writing recovery info data
                int SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
                if ( SMSStat != 0 ) {
                    switch(SMSStat) {
                        // Status 80 triggers one retry with open mode 196609; any other status, or
                        // a second failure, is logged and raised after disconnecting.
                        case 80:            SMSImgFile.m_nOpenMode = 196609;
                                            SMSStat = hRemoteSMS.WriteFile(
                                            SMSImgFile, inData);
                                            if ( SMSStat != 0 ) {
                                                String mess = new
                                                        String(hRemoteSMS.m_errStr);
                                                CPISGeneral.ErrorLog(1,
                                                SMSStat,
                                                "ISCreateIntermediateVolBlock1" +
                                                "/WriteFile", mess);
                                                ISDisconnectFromRemoteSMS(
                                                hRemoteSMS);
                                                throw CImageServer.oExcep;
                                            }
                                            break;
                        default: {
                            String mess = new String(hRemoteSMS.m_errStr);
                            CPISGeneral.ErrorLog(1, SMSStat,
                                    "ISCreateIntermediateVolBlock1" +
                                    "/WriteFile", mess);
                            ISDisconnectFromRemoteSMS(hRemoteSMS);
                            throw CImageServer.oExcep;
                        }
                    }
                }
                ISDisconnectFromRemoteSMS(hRemoteSMS);
            } else {
                // writing recovery info data
                int SMSStat = CImageServer.hSMS.WriteFile(SMSImgFile, inData);
                if ( SMSStat != 0 ) {
                    switch(SMSStat) {
                        // Status 80 triggers one retry with open mode 196609; the shared handle
                        // stays open on every path.
                        case 80:            SMSImgFile.m_nOpenMode = 196609;
                                            SMSStat = CImageServer.hSMS.WriteFile
                                                        (SMSImgFile, inData);
                                            if ( SMSStat != 0 ) {
                                                CPISGeneral.ErrorLog(1,
                                                    SMSStat,
                                                "ISCreateIntermediateVolBlock1/" +
                                                "WriteFile",  CImageServer.hSMS.m_errStr);
                                                throw CImageServer.oExcep;
                                            }
                                            break;
                        default:
                            CPISGeneral.ErrorLog(1, SMSStat,
                                "ISCreateIntermediateVolBlock", CImageServer.hSMS.m_errStr);
                            throw CImageServer.oExcep;
                    }
                }
            }
        }
    }
}
