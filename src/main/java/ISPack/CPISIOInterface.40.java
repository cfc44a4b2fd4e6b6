package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.FileInputStream;
import java.io.IOException;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode {

    /*--Deletes the original image file on the SMS
	----------original volume
	1.SMSLabel
	2.SMSPath
	3.FileName------image name with extension*/
    protected static void ISDeleteImgFile_MT(final String SMSLabel, final String SMSPath, final String FileName, final CSMSRqstr handleToSMS, final String oneFormat, final String date) throws JPISException {
        String ErrorStr = null;
        String message = null;
        String FuncName = null;
        int SMSStat;
        try {
            CSMSFileStruct OrgFile = new CSMSFileStruct();
            OrgFile.m_sFileName = new String(SMSPath);
            OrgFile.m_sVolName = new String(SMSLabel);
            // No separator is inserted, so SMSPath must supply any trailing separator before
            // FileName.
            OrgFile.m_sFileName = OrgFile.m_sFileName.concat(FileName);
            OrgFile.pnflag = oneFormat;
            OrgFile.createdDate = date;

            //Converting image name to volume block id

            JPDBInteger lVolBlockId = new JPDBInteger();
            try {
                // A 12-character name takes its block id from characters 5 to 7, and any other
                // name from characters 5 to 10. A name too short for its substring throws
                // StringIndexOutOfBoundsException, which is not caught here but by the outer
                // handler.
                if (FileName.length() == 12) {
                    CPISGeneral.ConvertTo10(FileName.substring(5, 8), lVolBlockId);
                } else {
                    CPISGeneral.ConvertTo10(FileName.substring(5, 11), lVolBlockId);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                ErrorStr = "Conversion failed while getting index from Image File";
                FuncName = "ISDeleteImgFile_MT/ConvertTo10";
                CPISGeneral.ErrorLog_MT(3, -6001, FuncName, ErrorStr, false, null, e);
                ErrorStr = FuncName + " : " + ErrorStr;
                throw new JPISException(-6001, ErrorStr);
            }

            SMSStat = handleToSMS.DeleteFile_Comp(OrgFile);

            if (SMSStat != 0) {
                ErrorStr = "Fatal Error : Manual intervention required -> Original Image File not deleted for VolBlockId = " + lVolBlockId.value;
                FuncName = "ISDeleteImgFile_MT/DeleteFile";
                CPISGeneral.ErrorLog_MT(1, SMSStat, FuncName + "\n" + ErrorStr, handleToSMS.m_errStr, false, null);
                ErrorStr += (" " + handleToSMS.m_errStr);
                ErrorStr = FuncName + "\n" + ErrorStr;
                throw new JPISException(SMSStat, ErrorStr);
            }
        } catch (Exception e) {
            ErrorStr = e.getMessage();
            int JtsCode = -1000;
            FuncName = "ISDeleteImgFile_MT/Exception";
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, FuncName, ErrorStr, false, null, e);
            message = FuncName + " : " + ErrorStr;
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            ErrorStr = er.getMessage();
            int JtsCode = -1000;
            FuncName = "ISDeleteImgFile_MT/Error";
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, FuncName, ErrorStr, false, null, er);
            message = FuncName + " : " + ErrorStr;
            throw new JPISException(JtsCode, message);
        }
    }

    //This method is used for reading data from file
    // until the buffer is full or the stream ends.
    public static int readDataFromFile(final FileInputStream freadStream, byte[] inData) throws IOException {
        int TotalNoOfBytesRead = 0, NoOfBytesRead = 0;

        while (TotalNoOfBytesRead < inData.length) {
            NoOfBytesRead = freadStream.read(inData, TotalNoOfBytesRead, (inData.length - TotalNoOfBytesRead));
            if (NoOfBytesRead <= 0) {
                break;
            } else {
                TotalNoOfBytesRead += NoOfBytesRead;
            }
        }
        return TotalNoOfBytesRead;
    }

    /*---------------------------------------------------------------------------------------------
    This method is used to get the INI details from the remote SMS Server.
    ---------------------------------------------------------------------------------------------*/
    public static void ISGetIniDetails_MT(final short SiteId, final String SiteAddress, final short PortId, JPDBString IniDetails) throws JPISException {
        String ErrorStr = null;
        String message = null;
        String FuncName = null;
        int SMSStat = 0;
        CSMSRqstr hRemoteSMS = new CSMSRqstr();

        try {
            ISConnectToRemoteSMS_MT(hRemoteSMS, SiteAddress, PortId, false, null);
            SMSStat = hRemoteSMS.GetServerIni(IniDetails);
            if (SMSStat != 0) {
                // The error text is read before disconnecting, so the log and the exception get
                // the message from GetServerIni.
                String mess = hRemoteSMS.m_errStr;
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                FuncName = "ISGetIniDetails_MT/GetServerIni";
                CPISGeneral.ErrorLog_MT(1, SMSStat, FuncName, mess, false, null);
                // This exception is caught by the handler below, which disconnects a second time
                // and rethrows it with code -1000.
                throw new JPISException(SMSStat, mess);
            } else {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
        } catch (Exception e) {
            ErrorStr = e.getMessage();
            int JtsCode = -1000;
            FuncName = "ISGetIniDetails_MT/Exception";
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, FuncName, ErrorStr, false, null, e);
            message = FuncName + " : " + ErrorStr;
            // hRemoteSMS is assigned before the try block, so this check always passes, and
            // disconnect runs even when the connect itself failed.
            if (hRemoteSMS != null) {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            ErrorStr = er.getMessage();
            int JtsCode = -1000;
            FuncName = "ISGetIniDetails_MT/Error";
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, FuncName, ErrorStr, false, null, er);
            message = FuncName + " : " + ErrorStr;
            if (hRemoteSMS != null) {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
            throw new JPISException(JtsCode, message);
        }
    }
}
