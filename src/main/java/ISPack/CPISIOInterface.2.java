package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBISDoc;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.IOException;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{
    protected static void ISCompactVolumeBlock(short VolumeId, short SiteId, int VolBlockId, String VolBlockPath, JPDBISDoc[] DocList, CSMSRqstr handleToSMS, JPDBString ImgFileName, JPDBString SMSLabel, JPDBString SMSPath, short DocHeader, short VolBlockHeader, short OldVolumeId, short DiskId, String Version)
                                                                                           throws JPISException
    {
        // Becomes true once the final pending run has been copied, so it is written only once.
        boolean lastDoc = false;

        if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, OldVolumeId, DiskId, Version, ImgFileName))
        {
            CPISGeneral.ErrorLog(3, -6001, "ISCompactVolumeBlock/BuildImageFileName", "Conversion failed while building Image File Name");
            throw CImageServer.oExcep;
        }
		// Process the path for invalid label lengths, if necessary
		JPDBString SMSFilePath = new JPDBString();
		int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
		if(Stat != 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "ISCompactVolumeBlock/ProcessSMSPath", "Invalid SMS label length");
			throw CImageServer.oExcep;
		}
        // SMSPath gets the directory part only, before the file name is appended, for the caller
        // to use later with ISDeleteImgFile.
        SMSPath.value = new String(SMSFilePath.value);

        JPDBString TempImgFilePath = new JPDBString();
        TempImgFilePath.value = new String(SMSFilePath.value);
        // Concate ImgFileName with Path to obtain complete path of the File
        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

        String TempFileName = new String(ImgFileName.value);
        char arrImgFile[] = TempFileName.toCharArray();

        // character 'T' signifies temporary or new file
        arrImgFile[0] = 'T';
        arrImgFile[1] = 'T';
        TempFileName = new String(arrImgFile);

        // Concate TempFileName with Path to obtain complete path of the File
        TempImgFilePath.value = TempImgFilePath.value.concat(TempFileName);

        CSMSFileStruct SMSSrcImgFile = new CSMSFileStruct();
        CSMSFileStruct SMSDestImgFile = new CSMSFileStruct();

        int OffsetInDest = 0;

        // Copy contents of original Image File to new Image File to get the
        // file in correct sequence of blocks.
        // The volume block header is copied first.
        SMSSrcImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);
        SMSDestImgFile.SetAllAttributes(TempImgFilePath.value, SMSLabel.value, 131074, OffsetInDest, VolBlockHeader);

        // Try to get value of size field of the file
        JPDBInteger ImgFileSize = new JPDBInteger();
        // The source size bounds which documents can be copied; documents recorded past this size
        // are treated as missing.
        int SMSStat = handleToSMS.GetFileSize(SMSSrcImgFile, ImgFileSize);
        if(SMSStat != 0)
        {
            CPISGeneral.ErrorLog(1, SMSStat, "ISCompactVolumeBlock/GetFileSize", handleToSMS.m_errStr);
            throw CImageServer.oExcep;
        }
        // Copy the Volume Block Information to new Image File
        byte outData[] = new byte[VolBlockHeader];
        SMSStat = handleToSMS.ReadFile(SMSSrcImgFile, outData);
        if(SMSStat != 0)
        {
            CPISGeneral.ErrorLog(1, SMSStat, "ISCompactVolumeBlock/ReadFile", handleToSMS.m_errStr);
            throw CImageServer.oExcep;
        }
        SMSStat = handleToSMS.WriteFile(SMSDestImgFile, outData);
        if(SMSStat != 0)
        {
            CPISGeneral.ErrorLog(1, SMSStat, "ISCompactVolumeBlock/WriteFile", handleToSMS.m_errStr);
            throw CImageServer.oExcep;
        }
        // Documents are written after the header, so the header length is the first destination
        // offset.
        OffsetInDest = OffsetInDest + VolBlockHeader;

        // The documents are then added to the new image file
        {
            SMSSrcImgFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196609);
            SMSDestImgFile.SetFileAttributes(TempImgFilePath.value, SMSLabel.value, 196610);
        }

        // With an empty DocList the loop does not run and the new file holds only the volume block
        // header.
        int NoOfDocsInBlock = Array.getLength(DocList);
        int baseDocIndex = 0;
        int WriteSize = 0;
        for(int i=0;i<NoOfDocsInBlock;i++)
        {
            // A document is handled only while its header and data end inside the source file size
            // read earlier; the first one that runs past the end flushes the pending run and stops
            // the loop, so later documents are dropped from the new file.
            if((DocList[i].m_nVolBlockOffset + DocList[i].m_nDocSize + DocHeader) <= ImgFileSize.value)
            {
                // Now try to obtain contiguous blocks of document
                if(DocList[i].m_nVolBlockOffset == (WriteSize + DocList[baseDocIndex].m_nVolBlockOffset))
                {
                    WriteSize = WriteSize + DocList[i].m_nDocSize + DocHeader;
                    if(i < (NoOfDocsInBlock - 1))
                    {
                        // A run keeps growing without copying until a gap appears or the list
                        // ends, so the order of DocList sets the order of data in the new file.
                        continue;
                    }
                    else
                    {
                        // Marks that the final document was already merged into the pending run,
                        // so the block below copies that run and the single-document copy is
                        // skipped.
                        lastDoc = true;
                    }
                }
                // If the code reaches here, it implies that either there is no contiguous block or the
                // current doc is the last doc with no contiguous block
                // Copy the contiguous block of immediately previous contiguous blocks
                SMSSrcImgFile.m_nOffset = DocList[baseDocIndex].m_nVolBlockOffset;
                SMSSrcImgFile.m_nSize = WriteSize;
                SMSDestImgFile.m_nSize = WriteSize;
                SMSDestImgFile.m_nOffset = OffsetInDest;
                SMSStat = handleToSMS.CopyFileChunk(SMSSrcImgFile, SMSDestImgFile);
                if(SMSStat != 0)
                {
                    CPISGeneral.ErrorLog(1, SMSStat, "ISCompactVolumeBlock/CopyFileChunk", handleToSMS.m_errStr);
                    throw CImageServer.oExcep;
                }
                // Destination offsets only grow, so documents are packed back to back after the
                // header in the order they are copied.
                OffsetInDest = OffsetInDest + WriteSize;

                // Set WriteSize to the value of current doc and baseDocIndex to current docid
                WriteSize = DocList[i].m_nDocSize + DocHeader;
                // The current document starts a new run and is not yet copied; it is written by a
                // later flush, the last-document branch or the end-of-file branch.
                baseDocIndex = i;

                // The last doc did not join a contiguous block, so copy it on its own
                if((i == (NoOfDocsInBlock-1)) && (!lastDoc))
                {
                    SMSSrcImgFile.m_nOffset = DocList[baseDocIndex].m_nVolBlockOffset;
                    SMSSrcImgFile.m_nSize = WriteSize;
                    SMSDestImgFile.m_nSize = WriteSize;
                    SMSDestImgFile.m_nOffset = OffsetInDest;
                    SMSStat = handleToSMS.CopyFileChunk(SMSSrcImgFile, SMSDestImgFile);
                    if(SMSStat != 0)
                    {
                        CPISGeneral.ErrorLog(1, SMSStat, "ISCompactVolumeBlock/CopyFileChunk", handleToSMS.m_errStr);
                        throw CImageServer.oExcep;
                    }
                    // Stops the end-of-file branch from copying this document again if the loop
                    // were to continue.
                    lastDoc = true;
                }
            }
            else
            // The doc lies beyond the end of the image file
            {
                // When lastDoc is already true the pending run was already copied, so copying it
                // here again would duplicate data.
                if(!lastDoc)
                {
                     // Copy the contiguous block of previous contiguous blocks
                SMSSrcImgFile.m_nOffset = DocList[baseDocIndex].m_nVolBlockOffset;
                SMSSrcImgFile.m_nSize = WriteSize;
                SMSDestImgFile.m_nSize = WriteSize;
                SMSDestImgFile.m_nOffset = OffsetInDest;
                SMSStat = handleToSMS.CopyFileChunk(SMSSrcImgFile, SMSDestImgFile);
                if(SMSStat != 0)
                {
                    CPISGeneral.ErrorLog(1, SMSStat, "ISCompactVolumeBlock/CopyFileChunk", handleToSMS.m_errStr);
                    throw CImageServer.oExcep;
                }
                }
                break;
            }
        }
    }

    /**
     * Ends a compaction. With 'O' the original image file is deleted and the 'T' file is renamed
     * to its name; with 'T' only the temporary file is deleted. Any other flag does nothing.
     */
    protected static void ISDeleteImgFile(String SMSLabel, String SMSPath, String FileName, char fileFlag, CSMSRqstr handleToSMS)
                                                                                           throws JPISException
    {
        String TempFileName = new String(FileName);
        char arrTemp[] = TempFileName.toCharArray();
        arrTemp[0] = 'T';
        arrTemp[1] = 'T';
        TempFileName = new String(arrTemp);
        CSMSFileStruct OrgFile = new CSMSFileStruct();
        OrgFile.m_sFileName = new String(SMSPath);
        OrgFile.m_sVolName = new String(SMSLabel);
        OrgFile.m_sFileName = OrgFile.m_sFileName.concat(FileName);
        CSMSFileStruct TmpFile = new CSMSFileStruct();
        TmpFile.m_sFileName = new String(SMSPath);
        TmpFile.m_sVolName = new String(SMSLabel);
        TmpFile.m_sFileName = TmpFile.m_sFileName.concat(TempFileName);
        JPDBInteger lVolBlockId = new JPDBInteger();
        // The file is always an image file, so the VolBlkId can be read from its name
        try
        {
            // Characters 5 to 7 of the file name hold the volume block id; it is used only in the
            // error messages below. A name shorter than 8 characters makes substring throw
            // StringIndexOutOfBoundsException, which this catch does not handle.
            CPISGeneral.ConvertTo10(FileName.substring(5,8),lVolBlockId);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            CPISGeneral.ErrorLog(3, -6001, "ISDeleteImgFile/ConvertTo10", "Conversion failed while getting index from Image File");
            throw CImageServer.oExcep;
        }

        // If fileFlag = 'O', try to delete the actual file and then rename the temporary file
        // If fileFlag = 'T', delete the temporary file only

        if(fileFlag == 'O')
        {
            // The original is deleted before the move, so a failed move leaves only the temporary
            // file; the log asks for manual action in that case.
            int SMSStat = handleToSMS.DeleteFile(OrgFile);
            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1, SMSStat, "ISDeleteImgFile/DeleteFile\nFatal Error : Manual intervention required -> Original Image File not deleted for VolBlockId = " + lVolBlockId.value, handleToSMS.m_errStr);
                throw CImageServer.oExcep;
            }
            SMSStat = handleToSMS.MoveFile(TmpFile, OrgFile);
            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1, SMSStat, "ISDeleteImgFile/MoveFile\nFatal Error : Manual intervention required -> Temporary Image File not renamed for VolBlockId = " + lVolBlockId.value, handleToSMS.m_errStr);
                throw CImageServer.oExcep;
            }
        }

        if(fileFlag == 'T')
        {
            int SMSStat = handleToSMS.DeleteFile(TmpFile);
            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1, SMSStat, "ISDeleteImgFile/DeleteFile\nError : Unnecessary media space used -> Temporary Image File not deleted for VolBlockId = " + lVolBlockId.value, handleToSMS.m_errStr);
                throw CImageServer.oExcep;
            }
        }

        return;
    }

    /**
     * Writes the recovery header for a new volume block. Version 2.0 files get no header; for 3.0
     * the header is 112 bytes and for 3.5 it is 433.
     */
    protected static void ISCreateVolBlock(short VolumeId, JPISRecoverVolBlock VolBlockInfo, int VolBlockId, String Version)
                                                                                           throws JPISException
    {
        JPDBString ImgFileName = new JPDBString();
        if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, VolBlockInfo.m_sHomeSite, (short)0, (short)0, Version, ImgFileName))
        {
            CPISGeneral.ErrorLog(3, -6001, "ISCreateVolBlock/BuildImageFileName", "Conversion failed while building Image File Name");
            throw CImageServer.oExcep;
        }

        // Process the path for invalid label lengths, if necessary
        JPDBString SMSLabel = new JPDBString();
        JPDBString SMSFilePath = new JPDBString();
        int Stat = CPISGeneral.ProcessSMSPath(VolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath);
        if(Stat != 0)
        {
            CPISGeneral.ErrorLog(3, -6001, "ISCreateVolBlock/ProcessSMSPath", "Invalid SMS label length");
            throw CImageServer.oExcep;
        }

        // Concate ImgFileName with Path to obtain complete path of the File
        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

            short VolBlockHeader;
            if(Version.trim().equals("3.0"))
                VolBlockHeader=112;
            else if(Version.trim().equals("3.5"))
                VolBlockHeader=433;
            else
                VolBlockHeader=0;
        if(!Version.trim().equals("2.0"))	// Except for version 2.0
        {
            byte[] inData;
            try
            {
                inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlockInfo,Version);
                // The header must have exactly the fixed length, since readers take that many
                // bytes from offset 0.
                if(Array.getLength(inData) != VolBlockHeader)
                {
                    CPISGeneral.ErrorLog(3, -6001, "ISCreateVolBlock/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly");
                    throw CImageServer.oExcep;
                }
            }
            catch(IOException ISExcep)
            {
                CPISGeneral.ErrorLog(3, -6012, "ISCreateVolBlock/ConvertVolBlockInfoToByteArray", "Exception occured while building recovery info " + ISExcep.getMessage());
                throw CImageServer.oExcep;
            }

			// Write the recovery info to the SMS server
			CSMSFileStruct SMSFile = new CSMSFileStruct();
            SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 65536, 0, VolBlockHeader);
            int SMSStat = CImageServer.hSMS.WriteFile(SMSFile, inData);
            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1, SMSStat, "ISCreateVolBlock/WriteFile", CImageServer.hSMS.m_errStr);
                throw CImageServer.oExcep;
            }
        }
    }

    /**
     * Moves an image file to a new path, locally when SiteId is this client's site and otherwise
     * through a new connection to the remote storage server, then rewrites the stored volume block
     * path in its header.
     */
    protected static void ISMoveVolBlock(short VolumeId, short SiteId, int VolBlockId, String OldVolBlkPath, String NewVolBlkPath, String SiteAddress, short PortId, short VolBlockHeader, short DiskId, short OldVolumeId, String Version)
                                                                                   throws JPISException
    {
        CSMSRqstr hRemoteSMS = null;

        JPDBString ImgFileName = new JPDBString();
        if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, OldVolumeId, DiskId, Version, ImgFileName))
        {
            CPISGeneral.ErrorLog(3, -6001, "ISMoveVolBlock/BuildImageFileName", "Conversion failed while building Image File Name");
            throw CImageServer.oExcep;
        }

        // Convert old image file to src
        JPDBString SMSLabel = new JPDBString();
        JPDBString SMSFilePath = new JPDBString();
        int Stat = CPISGeneral.ProcessSMSPath(OldVolBlkPath, SMSLabel, SMSFilePath);
        if(Stat != 0)
        {
            CPISGeneral.ErrorLog(3, -6001, "ISMoveVolBlock/ProcessSMSPath", "Invalid SMS label length");
            throw CImageServer.oExcep;
        }

        // Concate ImgFileName with Path to obtain complete path of the File
        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
        CSMSFileStruct SrcFile = new CSMSFileStruct();
        SrcFile.m_sFileName = new String(SMSFilePath.value);
        SrcFile.m_sVolName = new String(SMSLabel.value);
        // Only the source gets an explicit open mode before MoveFile; the destination keeps its
        // defaults.
        SrcFile.m_nOpenMode = 8;

        // get new Image file as the destination
        SMSLabel = new JPDBString();
        SMSFilePath = new JPDBString();
        Stat = CPISGeneral.ProcessSMSPath(NewVolBlkPath, SMSLabel, SMSFilePath);
        if(Stat != 0)
        {
            CPISGeneral.ErrorLog(3, -6001, "ISMoveVolBlock", "ProcessSMSPath failed");
            throw CImageServer.oExcep;
        }
        // Concate ImgFileName with Path to obtain complete path of the File
        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
        CSMSFileStruct DestFile = new CSMSFileStruct();
        DestFile.m_sFileName = new String(SMSFilePath.value);
        DestFile.m_sVolName = new String(SMSLabel.value);

        // Try the move operation locally if home site
        if(CImageServer.oClientSite.getClientSite() == SiteId)
        {
            int SMSStat = CImageServer.hSMS.MoveFile(SrcFile, DestFile);
            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1, SMSStat, "ISMoveVolBlock/MoveFile", CImageServer.hSMS.m_errStr + " " + SrcFile.m_sVolName + " " + DestFile.m_sVolName);
                throw CImageServer.oExcep;
            }

            // Version 2.0 image files have no volume block header
            if(!Version.trim().equals("2.0"))
            {
            // Now we will modify the OLD VOL BLOCK PATH and do a WriteFile()
            byte[] outData = new byte[VolBlockHeader];
            DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);
            SMSStat = CImageServer.hSMS.ReadFile(DestFile, outData);
            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1, SMSStat, "ISMoveVolBlock/ReadFile", CImageServer.hSMS.m_errStr);
                throw CImageServer.oExcep;
            }
            JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
            try
            {
                CPISGeneral.ConvertByteArrayToVolBlockInfo(outData, VolBlkInfo,Version);
            }
            catch(IOException e)
            {
                CPISGeneral.ErrorLog(3, -6012, "ISMoveVolBlock/ConvertByteArrayToVolBlockInfo", "Exception occured in preparing VolBlock info " + e.getMessage());
                throw CImageServer.oExcep;
            }
            // Only the path field changes; the other recovery data read from the moved file is
            // written back as it was.
            VolBlkInfo.m_strVolBlockPath = NewVolBlkPath;
            DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, 0, VolBlockHeader);
            byte[] inData;
            try
            {
                inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo,Version);
                if(Array.getLength(inData) != VolBlockHeader)
                {
                    CPISGeneral.ErrorLog(3, -6001, "ISMoveVolBlock/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly");
                    throw CImageServer.oExcep;
                }
            }
            catch(IOException ISExcep)
            {
                CPISGeneral.ErrorLog(3, -6012, "ISMoveVolBlock/ConvertVolBlockInfoToByteArray", "Exception occured while building recovery info " + ISExcep.getMessage());
                throw CImageServer.oExcep;
            }
            SMSStat = CImageServer.hSMS.WriteFile(DestFile, inData);
            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1, SMSStat, "ISMoveVolBlock/WriteFile", CImageServer.hSMS.m_errStr);
                throw CImageServer.oExcep;
            }
            }

        }
        else
        // do an RPC call manually to the remote SMS RPC server
        // use the location Server name and Port # to make the call
        {
            // START A NEW CONNECTION
            hRemoteSMS = new CSMSRqstr();
            // Every failure path below disconnects before throwing, so the remote connection is
            // not left open; a new error path must do the same.
            ISConnectToRemoteSMS(hRemoteSMS, SiteAddress, PortId);

            int SMSStat = hRemoteSMS.MoveFile(SrcFile, DestFile);
            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1, SMSStat, "ISMoveVolBlock/MoveFile", hRemoteSMS.m_errStr);
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                throw CImageServer.oExcep;
            }
			// Version 2.0 image files have no volume block header
			if(!Version.trim().equals("2.0"))
			{
            // Now we will modify the OLD VOL BLOCK PATH and do a WriteFile()
            byte[] outData = new byte[VolBlockHeader];
            DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);
            SMSStat = hRemoteSMS.ReadFile(DestFile, outData);
            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1, SMSStat, "ISMoveVolBlock/ReadFile", hRemoteSMS.m_errStr);
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                throw CImageServer.oExcep;
            }
            JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
            try
            {
                CPISGeneral.ConvertByteArrayToVolBlockInfo(outData, VolBlkInfo, Version);
            }
            catch(IOException e)
            {
                CPISGeneral.ErrorLog(3, -6012, "ISMoveVolBlock/ConvertByteArrayToVolBlockInfo", "Exception occured in preparing VolBlock info " + e.getMessage());
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                throw CImageServer.oExcep;
            }
            VolBlkInfo.m_strVolBlockPath = NewVolBlkPath;
            DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, 0, VolBlockHeader);
			byte[] inData;
            try
            {
                inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo,Version);
                if(Array.getLength(inData) != VolBlockHeader)
                {
                    CPISGeneral.ErrorLog(3, -6001, "ISMoveVolBlock/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly");
                    ISDisconnectFromRemoteSMS(hRemoteSMS);
                    throw CImageServer.oExcep;
                }
            }
            catch(IOException ISExcep)
            {
                CPISGeneral.ErrorLog(3, -6012, "ISMoveVolBlock/ConvertVolBlockInfoToByteArray", "Exception occured while building recovery info " + ISExcep.getMessage());
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                throw CImageServer.oExcep;
            }
            SMSStat = hRemoteSMS.WriteFile(DestFile, inData);
            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1, SMSStat, "ISMoveVolBlock/WriteFile", hRemoteSMS.m_errStr);
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                throw CImageServer.oExcep;
            }
			}
            // Close the remote connection once the move is done
            ISDisconnectFromRemoteSMS(hRemoteSMS);
        }
    }
}
