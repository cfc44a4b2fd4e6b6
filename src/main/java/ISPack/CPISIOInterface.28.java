package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;

/**
 * This class contains IS functions related to Remote SMS Server.
 */

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{
	protected static void ISGetDocInFile_MT(JPISIsIndex IsIndex, short ClientSite, int VolBlockId,
                                            String VolBlockPath, int ReadSize, int DocOffset, String FileName,
                                            short OldVolumeId, short DiskId, String Version, CSMSRqstr hRemoteSMSSrc,
                                            boolean RepLogFlag, RandomAccessFile repLogFile, String CabinetName, short SMSType,
                                            JtsImgSrvr JtsIsrvr, String FileExt, String FileType, JPDBString
                                            oneDocumentPerPNFileFlag)
			throws JPISException
	{
		// These timestamps mark the phases reported in the time log. time2 follows the path split,
		// time3 the local file open, time4 the chunk loop, and endtime the tail write.
		long time1=0, time2=0, time3=0, time4=0, time5=0, time6=0, time7=0, time8=0, endtime=0;
		time1 = System.currentTimeMillis();
		String message = null;

		JPDBString ImgFileName = new JPDBString();

        try {
            // The image file name is built from the volume, block, site, disk and version. A false
            // result aborts the method before anything is read or created.
            if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, VolBlockId, ClientSite, OldVolumeId,
                    DiskId, Version, ImgFileName)) {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISGetDocInFile_MT",
                        "Conversion failed while building Image File name", RepLogFlag, repLogFile);
                message = "Conversion failed while building Image File name";
                throw new JPISException(-6001, message);
            }

            JPDBString SMSLabel = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();

            /*
            *  Split the SMS path coming from database into label name as SMS label name and the SMS file name which contains the path of the file
            *
            */
            int Stat;

            // A non-zero status from splitting the stored path stops the method before the local
            // file is created.
            Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
            if (Stat != 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISGetDocInFile_MT",
                        "Invalid SMS label length", RepLogFlag, repLogFile);
                message = "Invalid SMS label length";
                throw new JPISException(-6001, message);
            }
            time2 = System.currentTimeMillis();


//			 Append the file name and extension to the SMS file path
            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

            CSMSFileStruct SMSFile = new CSMSFileStruct();

            String strFileName = SMSFilePath.value;

            // The SMS file name gets a suffix in two cases. For FileType "V" or "U" it becomes
            // path_docIndex.ext, e.g. "img" with index 42 and ext "tif" gives "img_42.tif".
            // Otherwise, if the one-document-per-file flag is "Y", it becomes "img_42_d". The flag
            // is only read when FileType is neither "V" nor "U".
            if (("V".equals(FileType)) || ("U".equals(FileType)) ||
                    (oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y"))) {
                if (("V".equals(FileType)) || ("U".equals(FileType))) {
                    strFileName = (new StringBuilder(strFileName).append("_").append(IsIndex.m_nDocIndex).append(".")
                            .append(FileExt)).toString();
                } else {
                    strFileName = (new StringBuilder(strFileName).append("_").append(IsIndex.m_nDocIndex).append("_d")).toString();
                }
            }

            // The name and label set here identify the remote file for every ReadFile call below.
            // Only the offset and size change per read.
            SMSFile.SetFileAttributes(strFileName, SMSLabel.value, 196610);

//			 Open the output file (i.e. the specified local file) for output
            FileOutputStream fwriteStream;

            try {

                // Opening the canonical path truncates any existing file of that name. The file is
                // created before any SMS read, so a later read failure leaves a partial or empty
                // file behind.
                fwriteStream = new FileOutputStream(new File(FileName).getCanonicalFile());

            } catch (IOException e) {
                CPISGeneral.ErrorLog_MT(4, -6012, "ISGetDocInFile_MT",
                        "Exception occured while creating the file : " + FileName.trim() + ". " + e.getMessage(),
                        RepLogFlag, repLogFile, e);
                message = "Exception occured while creating the file : " + FileName.trim() + ". " + e.getMessage();
                throw new JPISException(-6012, message);
            }
            time3 = System.currentTimeMillis();


//			 Process 620K of Data At One Time
            while (ReadSize >= 634880) {
                byte[] outData = new byte[634880];
//				 Read the Document Data from SMS
                SMSFile.m_nOffset = DocOffset;
                SMSFile.m_nSize = 634880;

                try {
                    int SMSStat = hRemoteSMSSrc.ReadFile(SMSFile, outData);

                    if (SMSStat != 0) {
                        CPISGeneral.ErrorLog_MT(3, -6001, "ISGetDocInFile_MT",
                                "ReadFile" + hRemoteSMSSrc.m_errStr, RepLogFlag, repLogFile);
                        message = hRemoteSMSSrc.m_errStr;
                        fwriteStream.close();
                        throw new JPISException(-6001, message);
                    }
                } catch (OutOfMemoryError ISExcep) {
                    CPISGeneral.ErrorLog_MT(3, -6001, "ISGetDocInFile_MT",
                            "Not enough memory available while reading doc from SMS", RepLogFlag, repLogFile, ISExcep);

                    try {
                        if (fwriteStream != null)
                            fwriteStream.close();
                    } catch (IOException e) {
                        CImageServer.writeErrorLog(CabinetName, "", e);
                    }
                    message = "Not enough memory available while reading doc from SMS";
                    throw new JPISException(-6001, message);
                } catch (IOException e) {
                    CPISGeneral.ErrorLog_MT(3, -6001, "ISGetDocInFile_MT",
                            "Exception while closing the file. " + e.getMessage(), RepLogFlag, repLogFile, e);

                    try {
                        if (fwriteStream != null)
                            fwriteStream.close();
                    } catch (IOException excep) {
                        CImageServer.writeErrorLog(CabinetName, "", excep);
                    }
                    message = "Exception while closing the file. " + e.getMessage();
                    throw new JPISException(-6001, message);
                }

                try {

//					 Write this chunk to the output File
                    fwriteStream.write(outData, 0, Array.getLength(outData));
                    fwriteStream.flush();

                    // The offset and remaining size advance only after a successful write. A
                    // failure therefore never skips data silently, because the method throws
                    // instead.
                    DocOffset += 634880;
                    ReadSize -= 634880;
                } catch (IOException ISExcep) {

                    CPISGeneral.ErrorLog_MT(4, -6012, "ISGetDocInFile_MT",
                            "Exception occured while writing to the file : " + FileName.trim() + ". " +
                                    ISExcep.getMessage(), RepLogFlag, repLogFile, ISExcep);
                    try {
                        fwriteStream.close();
                    } catch (IOException e) {
                        CImageServer.writeErrorLog(CabinetName, "", e);
                    }
                    message = "Exception occured while writing to the file : " + FileName.trim() + ". " +
                            ISExcep.getMessage();
                    throw new JPISException(-6012, message);
                } catch (OutOfMemoryError ISExcep) {
                    CPISGeneral.ErrorLog_MT(3, -6018, "ISGetDocInFile_MT",
                            "Not enough memory available while preparing doc on local disk", RepLogFlag,
                            repLogFile, ISExcep);

                    try {
                        fwriteStream.close();
                    } catch (IOException e) {
                        CImageServer.writeErrorLog(CabinetName, "", e);
                    }
                    message = "Not enough memory available while preparing doc on local disk. ";
                    throw new JPISException(-6018, message);
                }
            }
            time4 = System.currentTimeMillis();


//			Process Last Remaining Data
            if ((ReadSize > 0) && (ReadSize < 634880)) {
                byte[] outData = new byte[ReadSize];
                // Read the Document Data from SMS
                SMSFile.m_nOffset = DocOffset;
                SMSFile.m_nSize = ReadSize;

                try {
                    int SMSStat = hRemoteSMSSrc.ReadFile(SMSFile, outData);

                    if (SMSStat != 0) {
                        CPISGeneral.ErrorLog_MT(3, -6001, "ISGetDocInFile_MT",
                                "ReadFile" + hRemoteSMSSrc.m_errStr, RepLogFlag, repLogFile);
                        message = hRemoteSMSSrc.m_errStr;
                        fwriteStream.close();
                        throw new JPISException(-6001, message);
                    }
                } catch (OutOfMemoryError ISExcep) {
                    CPISGeneral.ErrorLog_MT(3, -6001, "ISGetDocInFile_MT",
                            "Not enough memory available while reading last chunk from SMS", RepLogFlag,
                            repLogFile, ISExcep);

                    try {
                        if (fwriteStream != null)
                            fwriteStream.close();
                    } catch (IOException e) {
                        CImageServer.writeErrorLog(CabinetName, "", e);
                    }
                    message = "Not enough memory available while reading last chunk from SMS";
                    throw new JPISException(-6001, message);
                } catch (IOException e) {
                    CPISGeneral.ErrorLog_MT(3, -6001, "ISGetDocInFile_MT",
                            "Exception occured while closing the file. " + e.getMessage(), RepLogFlag, repLogFile, e);

                    try {
                        if (fwriteStream != null)
                            fwriteStream.close();
                    } catch (IOException excep) {
                        CImageServer.writeErrorLog(CabinetName, "", excep);
                    }
                    message = "Exception occured while closing the file. " + e.getMessage();
                    throw new JPISException(-6001, message);
                }

                try {
                    // Write the remaining data to the output File
                    fwriteStream.write(outData, 0, Array.getLength(outData));
                    fwriteStream.flush();

//			 		Close the output file handle
                    fwriteStream.close();
                } catch (IOException ISExcep) {
                    CPISGeneral.ErrorLog_MT(3, -6001, "ISGetDocInFile_MT",
                            "Exception while writing to the file. " + ISExcep.getMessage(), RepLogFlag, repLogFile, ISExcep);

                    try {
                        if (fwriteStream != null)
                            fwriteStream.close();
                    } catch (IOException e) {
                        CImageServer.writeErrorLog(CabinetName, "", e);
                    }
                    message = "Exception while writing to the file. " + ISExcep.getMessage();
                    throw new JPISException(-6001, message);
                } catch (OutOfMemoryError ISExcep) {
                    CPISGeneral.ErrorLog_MT(3, -6001, "ISGetDocInFile_MT",
                            "Not enough memory available while preparing doc on local disk", RepLogFlag,
                            repLogFile, ISExcep);

                    try {
                        if (fwriteStream != null)
                            fwriteStream.close();
                    } catch (IOException e) {
                        CImageServer.writeErrorLog(CabinetName, "", e);
                    }
                    message = "Not enough memory available while preparing doc on local disk";
                    throw new JPISException(-6001, message);
                }
            } else {
                // No remaining data: the whole document was written in full chunks
                fwriteStream.close();
            }
            endtime = System.currentTimeMillis();
            // The per-phase timings are logged only when the time-log switch is on. Their
            // DocOffset value is already advanced past the copied data.
            if (CImageServer.ISPACKTIMELOG)
            {
              String TimeMessage = "Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+
                    VolBlockId+" in ISGetDocInFile_MT\t\t"+
                     ((time2 - time1))+"\t"+((time3 - time2))+"\t"+((time4 - time3))+"\t"+
                     ((endtime - time4))+"\tTotal Time :: "+((endtime - time1));
                    CPISGeneral.ErrorLog_MT(0, 0, "ISGetDocInFile_MT", TimeMessage, false, null);
            }
        }
        catch (Exception e)  {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetDocInFile_MT/Exception", e.getMessage(), false, null, e);
            message = "ISGetDocInFile_MT/Exception : " + e.getMessage();
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetDocInFile_MT/Error", er.getMessage(), false, null, er);
            message = "ISGetDocInFile_MT/Error : " + er.getMessage();
            throw new JPISException(JtsCode, message);
        }
	}

}
