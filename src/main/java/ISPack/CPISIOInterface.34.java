package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISFileParams;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
    The CPISIOInterface is specifially for file I/O operations            <br>
    within the system and with NSMS.

    <p>
    It makes use of NSMS APIs for communicating with SMS if required.
*/

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{
        /**
        This method returns volume data and reserved block information
        from the volume block file located at the specified location.
    <p>
    @param VolBlkFileName     -   The complete path of Volume Block
                                    Index file.
    @param SiteAddress        -   The Site address of the Site where the
                                    Volume resides
    @param PortId             -   The port Id to connect remotely
    @param VolBlkInfo         -   Place holder for the information read
                                    out of the volume block index file.
    @param Param              -   Place holder for the index and size of
                                    the volume to be recovered.
    @param Label              -   Place holder for SMS Label of the volume
                                    block being recovered
    @param Path               -   Place holder for the SMS Path of the volume
                                    block being recovered
    @throws JPISException on failure. This exception encasulates
    exception occured in case invalid file path or label are provided
    */
    public static void ISRecoverVolBlock_MT(String    VolBlkFileName
                                    ,String           SiteAddress
                                    ,short            PortId
                                    ,JPISRecoverVolBlock VolBlkInfo
                                    ,JPISFileParams      Param
                                    ,JPDBString       Label
                                    ,JPDBString       Path)
                                    throws JPISException
    {
        String Version = "";
        JPDBString SMSLabel = new JPDBString();
        JPDBString SMSFilePath = new JPDBString();
        String message = null;

        CSMSRqstr hSMS = null;
        try
        {
            //Process the Path to get the SMSPath and SMSLabel
            int Stat = CPISGeneral.ProcessSMSPath(VolBlkFileName,SMSLabel,SMSFilePath);
            // A non-zero status from ProcessSMSPath is reported as an invalid label length with
            // code -6001.
            if(Stat != 0)
            {
                //Failed to process the path.
                message = "ISRecoverVolBlock_MT/ProcessSMSPath: Invalid SMS label length";
                CPISGeneral.ErrorLog_MT(3,-6001,"ISRecoverVolBlock_MT/ProcessSMSPath",message
                        ,false,null);
                throw new JPISException(-6001,message);
            }
            // A path that parses but yields an empty label has no volume to address, so it is
            // refused before any connection is opened.
            if (SMSLabel.value.length()<=0)
            {

                message = "ISRecoverVolBlock_MT/ProcessSMSPath: Invalid Volume Block File Path. \r\nFilePath Format is \"SMS:<LABEL>\\PN00V0VB.SSS\" \r\nWhere, \r\n\t00V -> Volume \r\n\t0VB -> VolumeBlock \r\n\tSSS -> Site";
                CPISGeneral.ErrorLog_MT(3,-6001,"ISRecoverVolBlock_MT/ProcessSMSPath",message
                        ,false,null);
                throw new JPISException(-6001,message);
            }

            JPDBString SMSPath = new JPDBString();

            //Check for trailing backslash, if any remove it.
            try
            {
                // An empty file path makes charAt(-1) throw, which is caught below and reported as
                // -6001. Only a trailing backslash is removed when copying into SMSPath.
                if(SMSFilePath.value.charAt(SMSFilePath.value.length()-1) == '\\')
                {
                    char[] chArr = SMSFilePath.value.toCharArray();
                    SMSPath.value = new String(chArr,0,SMSFilePath.value.length()-1);
                }
            }
            catch(StringIndexOutOfBoundsException e)
            {
                CImageServer.writeErrorLog("","",e);
                message = "ISRecoverVolBlock_MT: Invalid Volume Block File Path. \r\nFilePath Format is \"SMS:<LABEL>\\PN00V0VB.SSS\" \r\nWhere, \r\n\t00V -> Volume \r\n\t0VB -> VolumeBlock \r\n\tSSS -> Site";
                CPISGeneral.ErrorLog_MT(3,-6001,"ISRecoverVolBlock_MT",message,false,null,e);
                throw new JPISException(-6001,message);
            }
            CSMSFileStruct SMSFile = new CSMSFileStruct();
            SMSFile.SetAllAttributes(SMSPath.value,SMSLabel.value,196609,0x00000,0666);


            JPDBInteger lFileSize = new JPDBInteger();
            // The buffer holds 438 bytes, which covers the largest header read here: 433 bytes
            // plus the five-byte "ISDOC" marker.
            byte[] tempOutData = new byte[438];

            //Connect to SMS
            hSMS = new CSMSRqstr();

            // The requester must be connected before any size or read call. From here on, every
            // failure path disconnects it.
            ISConnectToRemoteSMS_MT(hSMS,SiteAddress,PortId,false,null);

            //Get file size
            int SMSStat = hSMS.GetFileSize(SMSFile,lFileSize);
            if(SMSStat != 0)
            {
                message = "ISRecoverVolBlock_MT/GetFileSize: " + hSMS.m_errStr;
                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISRecoverVolBlock_MT/GetFileSize", message,false,null);
                ISDisconnectFromRemoteSMS_MT(hSMS,false,null);
                throw new JPISException(SMSStat,message);
            }

            //Read the Volume Block File in one go
            SMSStat = hSMS.ReadFile(SMSFile,tempOutData);
            if(SMSStat != 0)
            {
                message = "ISRecoverVolBlock_MT/ReadFile: " + hSMS.m_errStr;
                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISRecoverVolBlock_MT/ReadFile", message,false,null);
                ISDisconnectFromRemoteSMS_MT(hSMS,false,null);
                throw new JPISException(SMSStat,message);
            }

            // The first two bytes of the file mark its format. An "OM" prefix, in any case, is
            // rejected with code 3 before any size-based version check is made.
            String temp = new String(tempOutData,0,2);
            if(temp.equalsIgnoreCase("OM"))
            {
                message = "ISRecoverVolBlock_MT: Omnidocs Version 2.0 found on the server";
                CPISGeneral.ErrorLog_MT(3, SMSStat, "ISRecoverVolBlock_MT", message,false,null);
                ISDisconnectFromRemoteSMS_MT(hSMS,false,null);
                throw new JPISException(3,message);
            }
            //Now check to see which version is it.
            if(lFileSize.value <433)
            {
                Version = "3.0";
            }
            else if(lFileSize.value == 433)
            {
                Version = "3.5";
            }
            else
            {
                //Check if it has ISDOC keyword inside it
                String str = new String(tempOutData,0,438);
                if(str.substring(433,438).equalsIgnoreCase("ISDOC"))
                {
                    Version = "3.5";
                }
                else
                {
                    Version = "3.0";
                }
            }

            // Only "3.0" or "3.5" can be assigned above, so this block always runs.
            if(!Version.trim().equals("2.0"))
            {
                try
                {
                    // VolBlkInfo is filled here, before the file name is parsed. If a later step
                    // fails, VolBlkInfo is already changed while Param, Label and Path are not.
                    CPISGeneral.ConvertByteArrayToVolBlockInfo(tempOutData,VolBlkInfo,Version);
                }
                catch(IOException e)
                {
                    message = "ISRecoverVolBlock_MT/ConvertByteArrayToVolBlockInfo: Exception occured while preparing VolBlock info "+e.getMessage();
                    CPISGeneral.ErrorLog_MT(3,-6012,"ISRecoverVolBlock_MT/ConvertByteArrayToVolBlockInfo",message,false,null,e);
                    ISDisconnectFromRemoteSMS_MT(hSMS,false,null);
                    throw new JPISException(-6012,message);
                }
                //Till Now the Volume Block Info is copied from file to VolBlkInfo structure

                //Now get the Volume, Block, Site Id for the image
                char[] volId = new char[3];
                char[] blkId = new char[3];
                char[] siteId = new char[3];

                try
                {
                    // Take the last 12 characters of the file name, in the form "PN00V0VB.SSS".
                    // Characters 2-4 are the volume, 5-7 the block and 9-11 the site. Index 8 is
                    // the dot and is skipped. A name shorter than 12 characters makes substring or
                    // charAt throw, which is reported as -6001.
                    int len = VolBlkFileName.length() - 12;
                    String ImgFile = VolBlkFileName.substring(len);
                    volId[0] = ImgFile.charAt(2);
                    volId[1] = ImgFile.charAt(3);
                    volId[2] = ImgFile.charAt(4);
                    blkId[0] = ImgFile.charAt(5);
                    blkId[1] = ImgFile.charAt(6);
                    blkId[2] = ImgFile.charAt(7);
                    siteId[0] = ImgFile.charAt(9);
                    siteId[1] = ImgFile.charAt(10);
                    siteId[2] = ImgFile.charAt(11);
                }
                catch(StringIndexOutOfBoundsException e)
                {
                    message = e.getMessage();
                    CPISGeneral.ErrorLog_MT(3,-6001,"ISRecoverVolBlock_MT",message,false,null,e);
                    ISDisconnectFromRemoteSMS_MT(hSMS,false,null);
                    throw new JPISException(-6001,message);
                }

                JPDBShort lVolumeId = new JPDBShort();
                JPDBInteger lVolBlockId = new JPDBInteger();
                JPDBShort lSiteId = new JPDBShort();

                try
                {
                    // Each three-character id is converted by ConvertTo10. Only
                    // ArrayIndexOutOfBoundsException from it is mapped to -6001 here. Any other
                    // exception falls to the outer handler as -1000.
                    CPISGeneral.ConvertTo10(new String(volId),lVolumeId);
                    CPISGeneral.ConvertTo10(new String(blkId),lVolBlockId);
                    CPISGeneral.ConvertTo10(new String(siteId),lSiteId);
                }
                catch(ArrayIndexOutOfBoundsException e)
                {
                    message = "Conversion failed while getting index from Image File";
                    CPISGeneral.ErrorLog_MT(3, -6001,"ISRecoverVolBlock_MT/ConvertTo10",message,false,null,e);
                    ISDisconnectFromRemoteSMS_MT(hSMS,false,null);
                    throw new JPISException(-6001,message);
                }
                Param.m_sVolumeId = lVolumeId.value;
                Param.m_sVolBlockId = lVolBlockId.value;
                Param.m_sSiteId = lSiteId.value;
                Param.m_nFileSize = lFileSize.value;
                //Initialize the start offset to 112(V3.0) or 433(V3.5) with the assumption that File size is valid
                if (Version.equals("3.0"))
                    Param.m_nDocStart = 112;
                else
                    Param.m_nDocStart = 433;

                // Label and Path are written only after every conversion has succeeded, so callers
                // see them unchanged on failure.
                Label.value = new String(SMSLabel.value);
                Path.value = new String(SMSPath.value);
            }
            // On success the connection is closed exactly once before returning. Every error path
            // above also disconnects before it throws.
            ISDisconnectFromRemoteSMS_MT(hSMS,false,null);
            return;
        }
        catch(Exception e)
        {
            // This handler also catches the JPISException thrown inside the try block. Those
            // errors reach the caller rewrapped with code -1000 and a message prefixed with their
            // original text. The requester is disconnected a second time after the inner
            // disconnect.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISRecoverVolBlock_MT/Exception",e.getMessage()
            ,false,null,e);
            message = "ISRecoverVolBlock_MT/Exception : " + e.getMessage();
            if(hSMS != null)
            {
                ISDisconnectFromRemoteSMS_MT(hSMS,false,null);
            }
            throw new JPISException(JtsCode,message);
        }
        catch(Error er)
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISRecoverVolBlock_MT/Error",er.getMessage()
            ,false,null,er);
            message = "ISRecoverVolBlock_MT/Error : " + er.getMessage();
            if(hSMS != null)
            {
                ISDisconnectFromRemoteSMS_MT(hSMS,false,null);
            }
            throw new JPISException(JtsCode,message);
        }
    }

    /**
    This method gets the remote NSMS SMS Labels available at the
    specified site.
    @param SiteId                   -   The Site Id
    @param SiteAddress              -   The remote site address
    @param PortId                   -   The Port to connect to
    @param NoOfVol                  -   The number of volumes located remotely.
    @param VolList                  -   The SMS Label list of the volumes.
    @throws JPISException on failure.
    */
    public static void ISGetSMSLabels_MT(short             SiteId
                                    ,String             SiteAddress
                                    ,short              PortId
                                    ,JPDBShort          NoOfVol
                                    ,Vector             VolList)
                                    throws JPISException
    {
        // The requester is created before the try block, so it is never null in the handlers.
        // Disconnect is always attempted there.
        CSMSRqstr hRemoteSMS = new CSMSRqstr();
        String message = null;
        try
        {
            ISConnectToRemoteSMS_MT(hRemoteSMS,SiteAddress,PortId,false,null);
            // NoOfVol and VolList are filled by GetVolumeList. On a non-zero status the connection
            // is closed first, then the error is logged, then the exception is thrown.
            int SMSStat = hRemoteSMS.GetVolumeList(NoOfVol,VolList);
            if(SMSStat != 0)
            {
                String mess = hRemoteSMS.m_errStr;
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
                CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetSMSLabels_MT/GetVolumeList",mess,false,null);
                // This JPISException is caught by the handler below and rethrown with code -1000.
                throw new JPISException(SMSStat,mess);
            }
            ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
            return;
        }
        catch(Exception e)
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetSMSLabels_MT/Exception",e.getMessage()
                        ,false,null,e);
            message = "ISGetSMSLabels_MT/Exception : " + e.getMessage();
            if(hRemoteSMS != null)
            {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
            }
            throw new JPISException(JtsCode,message);
        }
        catch(Error er)
        {
			int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetSMSLabels_MT/Error",er.getMessage()
                        ,false,null,er);
            message = "ISGetSMSLabels_MT/Error : " + er.getMessage();
            if(hRemoteSMS != null)
            {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
            }
            throw new JPISException(JtsCode,message);
        }
    }

    /**
    Gets the SMS Labels of the specified site. For SMS types above 1
    the labels are fetched through the matching CPISClient, otherwise
    from the remote NSMS.
    */
    public static void ISGetSMSLabels_MT(short             SiteId
                                    ,String             SiteAddress
                                    ,short              PortId
                                    ,JPDBShort          NoOfVol
                                    ,Vector             VolList
                                    ,String             CabinetName
                                    ,short              SMSType
                                    ,JtsImgSrvr         JtsIsrvr)
                                    throws JPISException
    {
        // The requester is created even when SMSType selects a CPISClient. In that case it is
        // never connected, but the handlers still call disconnect on it.
        CSMSRqstr hRemoteSMS = new CSMSRqstr();
        String message = null;
        try
        {
            // SMS types above 1 are served through the CPISClient registered for that type, using
            // the cabinet name and image server. Types 1 and below use the remote NSMS at
            // SiteAddress and PortId.
            if(SMSType > 1)
            {
				CPISClient client = CPISClient.get(SMSType);
				client.getSMSLabel(SiteId, CabinetName,JtsIsrvr,NoOfVol,VolList);
            }
            else
            {
				ISConnectToRemoteSMS_MT(hRemoteSMS,SiteAddress,PortId,false,null);
				int SMSStat = hRemoteSMS.GetVolumeList(NoOfVol,VolList);
				if(SMSStat != 0)
				{
					String mess = hRemoteSMS.m_errStr;
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetSMSLabels_MT/GetVolumeList",mess,false,null);
					throw new JPISException(SMSStat,mess);
				}
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
            }
            return;
        }
        catch(Exception e)
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetSMSLabels_MT/Exception",e.getMessage()
            ,false,null,e);
            message = "ISGetSMSLabels_MT/Exception : " + e.getMessage();
            if(hRemoteSMS != null)
            {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
            }
            throw new JPISException(JtsCode,message);
        }
        catch(Error er)
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetSMSLabels_MT/Error",er.getMessage()
            ,false,null,er);
            message = "ISGetSMSLabels_MT/Error : " + er.getMessage();
            if(hRemoteSMS != null)
            {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
            }
            throw new JPISException(JtsCode,message);
        }
    }

    /**
    This method gets the missing pn files list for a given set of
    pn files present with the remote NSMS.
    @param SiteId                   -   The Site Id
    @param SiteAddress              -   The remote site address
    @param PortId                   -   The Port to connect to
    @param pnList                   -   The vector containing list of pn
                                        files found in local Site
    @param TotalNoOfRecords         -   The count of missing pn files found
                                        via the method
    @param vFileList                -   The list of missing pn files found
                                        via the method
    @throws JPISException on failure.
    */
    public static void ISGetMissingFiles_MT(short               SiteId
                                    ,String             SiteAddress
                                    ,short              PortId
                                    ,Vector             pnList
                                    ,JPDBShort          TotalNoOfRecords
                                    ,HashMap            vFileList)
                                    throws JPISException
    {
        CSMSRqstr hRemoteSMS = new CSMSRqstr();
        String message = null;
        try
        {
            ISConnectToRemoteSMS_MT(hRemoteSMS,SiteAddress,PortId,false,null);
            // TotalNoOfRecords and vFileList receive the pn files reported missing for pnList. A
            // non-zero status closes the connection before logging and throwing.
            int SMSStat = hRemoteSMS.GetPNList(pnList,TotalNoOfRecords,vFileList);
            if(SMSStat != 0)
            {
                String mess = hRemoteSMS.m_errStr;
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
                CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetMissingFiles_MT/GetPNList",mess,false,null);
                // Like the other status errors here, this is caught below and surfaces to the
                // caller with code -1000.
                throw new JPISException(SMSStat,mess);
            }
            ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
            return;
        }
        catch(Exception e)
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetMissingFiles_MT/Exception",e.getMessage()
                        ,false,null,e);
            message = "ISGetMissingFiles_MT/Exception : " + e.getMessage();
            if(hRemoteSMS != null)
            {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
            }
            throw new JPISException(JtsCode,message);
        }
        catch(Error er)
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetMissingFiles_MT/Error",er.getMessage()
                        ,false,null,er);
            message = "ISGetMissingFiles_MT/Error : " + er.getMessage();
            if(hRemoteSMS != null)
            {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
            }
            throw new JPISException(JtsCode,message);
        }
    }

}
