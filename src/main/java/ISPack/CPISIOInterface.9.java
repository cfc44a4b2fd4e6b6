package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverSite;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{

	
	
	/**
	 * Stores one document in a volume block file. Each document takes a recovery info block
	 * followed by its data, both at DocOffset. Every failure is logged and ends in
	 * CImageServer.oExcep.
	 */
	protected void ISAddDocFromBuffer1(
										short VolumeId, 
										short HomeSite, 
										int VolBlockId, 
										String VolBlockPath,
										JPISRecoverDoc DocInfo,
										JPDBRecoverDocData DocDBInfo, 
										byte[] Buf, 
										int DocOffset, 
										String HomeAdd,
										short HomePort,
										String Version) throws JPISException
	{
        CSMSRqstr hRemoteSMS = null;
		// Get the file name
		JPDBString ImgFileName = new JPDBString();
		if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, HomeSite, (short)0, (short)0, Version, ImgFileName))
		{
			CPISGeneral.ErrorLog(3, -6001, "ISAddDocFromBuffer1", "Conversion failed while building Image File name");
			// Failures here throw the shared CImageServer.oExcep, after ErrorLog has recorded the
			// code and text.
			throw CImageServer.oExcep;
		}
		// Extract the label and the path from the smsPath
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
		if(Stat != 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "ISAddDocFromBuffer1", "Invalid SMS label length");
			throw CImageServer.oExcep;
		}
		// ProcessSMSPath returns the directory part, and the image file name from
		// BuildImageFileName is appended to it to give the full file path on the SMS volume.
		SMSFilePath.value =  SMSFilePath.value.concat(ImgFileName.value);
		// Get the client Id and see if connected or not
		short ClientSite = CImageServer.oClientSite.getClientSite();
		// A site id of zero or below means the client has not connected to SMS. No file is touched
		// in that case.
		if(ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6013, "ISAddDocFromBuffer1", "Client not connected to SMS");
			throw CImageServer.oExcep;
		}
		// The recovery info block is written at DocOffset and the document data
		// follows it
		int lWriteOffset = DocOffset;
		int lDocSize = DocInfo.m_nDocSize;
		// The recovery block has a fixed size of 965 bytes, and the document data is placed
		// directly after it. Any change to this size moves where every document starts in the
		// volume block file.
		int lRecoverSize = 965;
		byte[] recData = null;
		try
		{
			recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo, DocDBInfo);
			if(Array.getLength(recData) != lRecoverSize)
			{
				CPISGeneral.ErrorLog(3, -6001, "ISAddDocFromBuffer1", "Recovery info data not build properly");
				throw CImageServer.oExcep;
			}
		}
		catch(IOException ISExcep)
		{
			CPISGeneral.ErrorLog(3, -6012, "ISAddDocFromBuffer1", "Exception occured while building recovery info data "+ISExcep.getMessage());
			throw CImageServer.oExcep;
		}
		catch(NullPointerException e)
		{
			CPISGeneral.ErrorLog(3, -6020, "ISAddDocFromBuffer1", "Null values while parsing recovery info");
			throw CImageServer.oExcep;
		}
		// Buf must hold exactly DocInfo.m_nDocSize bytes, since that count is written as the
		// document size and also sets where the recovery block ends. A mismatch is rejected before
		// anything reaches SMS.
		if(lDocSize != Array.getLength(Buf))
		{
				CPISGeneral.ErrorLog(4, -7000, "ISAddDocFromBuffer", "Size of Buffer to be added has been changed during operation");
				throw CImageServer.oExcep;
		}
		CSMSFileStruct SMSFile = new CSMSFileStruct();
		SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);
		// When the client is attached to the document's home site, the shared SMS handle is used.
		// Otherwise a separate connection to HomeAdd:HomePort is opened for these two writes and
		// closed afterwards.
		if(ClientSite == HomeSite)
		{
			// The document data is written first, 965 bytes past DocOffset, so the recovery block
			// written afterwards at DocOffset describes data already on disk. Example: DocOffset
			// 1000 puts the recovery block in bytes 1000 to 1964 and the document from byte 1965.
			lWriteOffset = lWriteOffset + lRecoverSize;
			SMSFile.m_nOffset = lWriteOffset;
			SMSFile.m_nSize = lDocSize;
			int SMSStat = CImageServer.hSMS.WriteFile(SMSFile, Buf);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISAddDocFromBuffer/WriteFile", CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep;
			}
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = lRecoverSize;
			SMSStat = CImageServer.hSMS.WriteFile(SMSFile, recData);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISAddDocFromBuffer1/WriteFile", CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep;
			}
		}
		else
		{
			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS(hRemoteSMS, HomeAdd, HomePort);
			lWriteOffset = lWriteOffset + lRecoverSize;
			SMSFile.m_nOffset = lWriteOffset;
			SMSFile.m_nSize = lDocSize;
			int SMSStat = hRemoteSMS.WriteFile(SMSFile, Buf);
			if(SMSStat != 0)
			{
				String mess = new String(hRemoteSMS.m_errStr);
				mess = mess + " "+SMSFile.m_sFileName;
				// The remote connection is closed before the exception is thrown, so a failed
				// write does not leave the per-call handle connected.
				ISDisconnectFromRemoteSMS(hRemoteSMS);
				CPISGeneral.ErrorLog(1, SMSStat, "ISAddDocFromBuffer1/WriteFile", mess);
				throw CImageServer.oExcep;
			}
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = lRecoverSize;
			SMSStat = hRemoteSMS.WriteFile(SMSFile, recData);
			if(SMSStat != 0)
			{
				String mess = new String(hRemoteSMS.m_errStr);
				mess = mess + " "+SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS(hRemoteSMS);
				CPISGeneral.ErrorLog(1, SMSStat, "ISAddDocFromBuffer1/WriteFile", mess);
				throw CImageServer.oExcep;
			}
			// This point is reached only when both remote writes succeed, so each path through
			// this branch closes the connection exactly once.
			ISDisconnectFromRemoteSMS(hRemoteSMS);
		}
	}

	/**
	 * Builds the site recovery info record and stores it on SMS under the name "Site" + the site
	 * id in base 36 + ".Reg", using the handle the caller supplies.
	 */
	protected static void ISRegisterSite(JPISRecoverSite SiteInfo, CSMSRqstr HandleToSMS) throws JPISException
	{
		byte[] inData = null;
		try
		{
		  inData = CPISGeneral.ConvertSiteInfoToByteArray(SiteInfo, "4.0");		
		  // Both length checks have empty bodies, so a record of any length goes on to be stored.
		  if(Array.getLength(inData) != 194)
		  {
		  }
		  if(Array.getLength(inData) != 89)
		  {
		  }

		}
		catch(IOException ISExcep)
		{
			CPISGeneral.ErrorLog(3, -6012, "ISRegisterSite/ConvertSiteInfoToByteArray", "Exception occured while building recovery info " + ISExcep.getMessage());
			throw CImageServer.oExcep;
		}
		JPDBString SiteString = new JPDBString();
		try
		{
			// Out of range input during the base 36 conversion is reported as a conversion error
			// instead of being allowed to propagate.
			CPISGeneral.ConvertTo36(SiteInfo.m_sSiteId, SiteString);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			CPISGeneral.ErrorLog(3, -6001, "ISRegisterSite/ConvertTo36", "Index out of range during parameter conversion for Image File");
			throw CImageServer.oExcep;
		}
		String RecFileName = new String("Site"+SiteString.value+".Reg");
		int SMSStat = HandleToSMS.SetSiterecoveryInfo(RecFileName, inData);
		if(SMSStat != 0)
		{
			String mess = new String(HandleToSMS.m_errStr);
			CPISGeneral.ErrorLog(1, SMSStat, "ISRegisterSite/SetSiterecoveryInfo", mess);
			throw CImageServer.oExcep;
		}		
	}

	/**
	 * Fetches page PageNo of the document at DocOffset/DocSize in the volume block file and writes
	 * it into Buf. The file name also depends on OldVolumeId and DiskId, which ISAddDocFromBuffer1
	 * passes as 0.
	 */
	protected static void ISGetPage(
							JPISIsIndex IsIndex,
							short SiteId,
							String SiteAddress,
							short PortId,
							int VolBlockId, 
							String VolBlockPath,
							int DocSize,
							int DocOffset,  
							int PageNo,
							ByteArrayOutputStream Buf,
							short OldVolumeId,
							short DiskId,
							String Version) throws JPISException
	{
        JPDBString ImgFileName = new JPDBString();
		if(!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, VolBlockId, SiteId, OldVolumeId, DiskId, Version, ImgFileName))
		{
			CPISGeneral.ErrorLog(3, -6001, "ISGetPage/BuildImageFileName", "Conversion failed while building Image File Name");
			throw CImageServer.oExcep;
		}
		// Extract the label and the path from the smsPath
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
		if(Stat != 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "ISGetPage/ProcessSMSPath", "Invalid SMS label length");
			throw CImageServer.oExcep;
		}
		SMSFilePath.value =  SMSFilePath.value.concat(ImgFileName.value);
		CSMSFileStruct SMSFile = new CSMSFileStruct();
		SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);
		SMSFile.m_nOffset = DocOffset;
		SMSFile.m_nSize = DocSize;
		CSMSRqstr handleToSMS = (new CPISIOInterface()).GetSMSHandle(SiteId, SiteAddress, PortId);
                
		try
		{
			// PageNo is cast to short, so page numbers above 32767 wrap to negative values.
			int SMSStat = handleToSMS.FetchPage(SMSFile, (short)PageNo, (short)0, Buf);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISGetPage/FetchPage", handleToSMS.m_errStr);
				throw CImageServer.oExcep;
			}
		}
		catch(OutOfMemoryError ISExcep)
		{
			CPISGeneral.ErrorLog(3, -6018, "ISGetPage", "Not enough memory available while fetching page from SMS");
			throw CImageServer.oExcep;
		}
	}
    
    /**
     * Connects hRemote in one of three ways. If the global cluster flag is set, it uses
     * ClusterSMSIp1/Port1 and falls back to Ip2/Port2. Failing that, if the cabinet's own
     * ISCLUSTER entry is "true", it does the same with per-cabinet settings. Otherwise it connects
     * to SiteAddress:PortId. In both cluster modes SiteAddress and PortId are used only in the
     * error message.
     */
    public static void ISConnectToRemoteSMS_MT(CSMSRqstr hRemote, 
                                                String SiteAddress,
                                                short PortId,
                                                boolean RepLogFlag, 
                                                RandomAccessFile repLogFile) throws JPISException
    {
        try {
            String tempStr = "SMSAddress " + SiteAddress.trim() + " Port  " + PortId;
            String message = null;
            String CabinetName = JPISCabinetName.getCabinetName();
            if (CImageServer.IsDebugLogEnabled) 
            {
                CImageServer.writeImageServerDebugLog(CabinetName, "ISPack/CPISIOInterface(FileName) = after calling JPISCabinetName.getCabinetName() is CabinetName :" + CabinetName);
            }

        if (CImageServer.ISCLUSTER) 
        {
        boolean BError = false;
        short port=0;
            String tempstr1 = CImageServer.readIniForSMS("ClusterSMSIp1");
            CImageServer.writeImageServerDebugLog(CabinetName,"ISPack/CPISIOInterface(IP) = after default single parameter readIniForSMS given isCluster is true " + tempstr1);
            String tempstr2 = CImageServer.readIniForSMS("ClusterSMSPort1");
            CImageServer.writeImageServerDebugLog(CabinetName,"ISPack/CPISIOInterface(Port) = after default single parameter readIniForSMS given isCluster is true " + tempstr2);
            try
            {
                // An unparsable port leaves port at 0, or at the value from the first attempt, and
                // the connect is still tried. BError is set but never read.
                port = Short.parseShort(tempstr2);

            }
            catch(NumberFormatException e)
            {
                BError = true;
            }
            if(CImageServer.IsDebugLogEnabled)
            {
            CImageServer.writeImageServerDebugLog(CabinetName, "ISConnectToRemoteSMS_MT = Before Connecting to CluseterSMS1: " + tempstr1 + " Port: " + port);
            }
            int SMSStat = hRemote.Connect(tempstr1, port, CImageServer.ISEncoding,CImageServer.SMSTimeOut,CImageServer.SMS_READ_SLEEP_TIME, CImageServer.SMS_NO_OF_RETRYS, CImageServer.SMS_GENERATE_LOG);
            if (SMSStat != 0) 
            {
                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISConnectToRemoteSMS_MT/Connect","SMSAddress " + tempstr1 + " Port  " + port + " " + hRemote.m_errStr, RepLogFlag, repLogFile);
                if (CImageServer.IsDebugLogEnabled) 
                {
                    CImageServer.writeImageServerDebugLog(CabinetName, "ISConnectToRemoteSMS_MT = Connecting to CluseterSMS1: " + tempstr1 + " Port: " + port + " Failed");
                }
            // The second cluster address is read only after the first connect fails, and only a
            // failure on both ends raises JPISException.
            tempstr1 = CImageServer.readIniForSMS("ClusterSMSIp2");
            tempstr2 = CImageServer.readIniForSMS("ClusterSMSPort2");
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
                CImageServer.writeImageServerDebugLog(CabinetName, "ISConnectToRemoteSMS_MT = Before Connecting to CluseterSMS2: " + tempstr1 + " Port: " + port);
                }
                SMSStat = hRemote.Connect(tempstr1, port, CImageServer.ISEncoding,CImageServer.SMSTimeOut, CImageServer.SMS_READ_SLEEP_TIME, CImageServer.SMS_NO_OF_RETRYS, CImageServer.SMS_GENERATE_LOG);
                if (SMSStat != 0) 
                {
                    CPISGeneral.ErrorLog_MT(1, SMSStat, "ISConnectToRemoteSMS_MT/Connect","SMSAddress " + tempstr1 + " Port  " + port + " " + hRemote.m_errStr, RepLogFlag, repLogFile);
                    message = hRemote.m_errStr + tempStr;
                    if(CImageServer.IsDebugLogEnabled)
                    {
                        CImageServer.writeImageServerDebugLog(CabinetName, "ISConnectToRemoteSMS_MT = Connecting to CluseterSMS2: " + tempstr1 + " Port: " + port + " Failed");
                    }
                    throw new JPISException(SMSStat, message);
                }
            
            }
        }
            else if ("true".equalsIgnoreCase(CImageServer.readIniForSMS("ISCLUSTER", CabinetName))) 
            {
                boolean BError = false;
                short port=0;
                String tempstr1 = CImageServer.readIniForSMS("ClusterSMSIp1", CabinetName);
                CImageServer.writeImageServerDebugLog(CabinetName,"ISPack/CPISIOInterface(ClusterSMSIp1) = after default double parameter with CabinetName from readIniForSMS given isCluster is true " + tempstr1);
                String tempstr2 = CImageServer.readIniForSMS("ClusterSMSPort1", CabinetName);
                CImageServer.writeImageServerDebugLog(CabinetName,"ISPack/CPISIOInterface(ClusterSMSPort1) = after default double parameter with CabinetName from readIniForSMS given isCluster is true " + tempstr2);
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
                CImageServer.writeImageServerDebugLog(CabinetName, "ISConnectToRemoteSMS_MT = Before Connecting to CluseterSMS1: " + tempstr1 + " Port: " + port);
                }
                int SMSStat = hRemote.Connect(tempstr1, port, CImageServer.ISEncoding,CImageServer.SMSTimeOut,CImageServer.SMS_READ_SLEEP_TIME, CImageServer.SMS_NO_OF_RETRYS,CImageServer.SMS_GENERATE_LOG);
                if (SMSStat != 0) 
                {
                    CPISGeneral.ErrorLog_MT(1, SMSStat, "ISConnectToRemoteSMS_MT/Connect","SMSAddress " + tempstr1 + " Port  " + port + " " + hRemote.m_errStr, RepLogFlag, repLogFile);
                    if (CImageServer.IsDebugLogEnabled) 
                    {
                        CImageServer.writeImageServerDebugLog(CabinetName, "ISConnectToRemoteSMS_MT = Connecting to CluseterSMS1: " + tempstr1 + " Port: " + port + " Failed");
                    }
                    tempstr1 = CImageServer.readIniForSMS("ClusterSMSIp2", CabinetName);
                    CImageServer.writeImageServerDebugLog(CabinetName,"ISPack/CPISIOInterface(ClusterSMSIp2) = after default double parameter with CabinetName from readIniForSMS given isCluster is true " + tempstr1);
                    tempstr2 = CImageServer.readIniForSMS("ClusterSMSPort2", CabinetName);
                    CImageServer.writeImageServerDebugLog(CabinetName,"ISPack/CPISIOInterface(ClusterSMSPort2) = after default double parameter with CabinetName from readIniForSMS given isCluster is true " + tempstr2);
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
                    CImageServer.writeImageServerDebugLog(CabinetName, "ISConnectToRemoteSMS_MT = Before Connecting to CluseterSMS2: " + tempstr1 + " Port: " + port);
                    }
                    SMSStat = hRemote.Connect(tempstr1, port, CImageServer.ISEncoding,CImageServer.SMSTimeOut, CImageServer.SMS_READ_SLEEP_TIME,CImageServer.SMS_NO_OF_RETRYS, CImageServer.SMS_GENERATE_LOG);
                    if (SMSStat != 0) 
                        {
                        CPISGeneral.ErrorLog_MT(1, SMSStat, "ISConnectToRemoteSMS_MT/Connect","SMSAddress " + tempstr1 + " Port  " + port + " " + hRemote.m_errStr, RepLogFlag, repLogFile);
                            message = hRemote.m_errStr + tempStr;
                            if(CImageServer.IsDebugLogEnabled)
                            {
                                CImageServer.writeImageServerDebugLog(CabinetName, "ISConnectToRemoteSMS_MT = Connecting to CluseterSMS2: " + tempstr1 + " Port: " + port + " Failed");
                            }
                        throw new JPISException(SMSStat, message);
                    }
                }
            } 
            else
            {
                int SMSStat = hRemote.Connect(SiteAddress, PortId, CImageServer.ISEncoding,CImageServer.SMSTimeOut,CImageServer.SMS_READ_SLEEP_TIME, CImageServer.SMS_NO_OF_RETRYS, CImageServer.SMS_GENERATE_LOG);
                if (SMSStat != 0) 
                {
                    CPISGeneral.ErrorLog_MT(1, SMSStat, "ISConnectToRemoteSMS_MT/Connect", tempStr + " " + hRemote.m_errStr, RepLogFlag, repLogFile);
                    message = hRemote.m_errStr + tempStr;
                    throw new JPISException(SMSStat, message);
                }
            } 
        }
        finally
        {
            // The cabinet name map is cleared on every exit, including after an exception, since
            // getCabinetName was called at the start.
            JPISCabinetName.clearCabinetHashMap();
        }    
        }
    
    /**
     * With IsArchiveFlag set, any cluster settings are bypassed and the connection goes straight
     * to SiteAddress:PortId. Otherwise this overload defers to the cluster-aware one.
     */
    public static void ISConnectToRemoteSMS_MT(CSMSRqstr hRemote, String SiteAddress, short PortId, boolean RepLogFlag, RandomAccessFile repLogFile, boolean IsArchiveFlag)throws JPISException
	{
        String tempStr = "SMSAddress " + SiteAddress.trim() + " Port  " + PortId;
        String message = null;
        if (IsArchiveFlag) 
        {
            int SMSStat = hRemote.Connect(SiteAddress, PortId, CImageServer.ISEncoding,CImageServer.SMSTimeOut,CImageServer.SMS_READ_SLEEP_TIME, CImageServer.SMS_NO_OF_RETRYS, CImageServer.SMS_GENERATE_LOG);
            if (SMSStat != 0) 
            {
                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISConnectToRemoteSMS_MT/Connect", tempStr + " " + hRemote.m_errStr, RepLogFlag, repLogFile);
                message = hRemote.m_errStr + tempStr;
                throw new JPISException(SMSStat, message);
            }
        } 
        else
        {
            ISConnectToRemoteSMS_MT(hRemote, SiteAddress, PortId, RepLogFlag, repLogFile);
        }
    }
    
    /**
     * A null handle is treated as already disconnected and reported with code -6017. A nonzero
     * Disconnect status is raised with the SMS error text.
     */
    public static void ISDisconnectFromRemoteSMS_MT(CSMSRqstr hRemote, boolean RepLogFlag, RandomAccessFile repLogFile) throws JPISException
    {
        String message = null;
        if( hRemote == null)
        {
            CPISGeneral.ErrorLog_MT(3, -6017, "ISDisconnectFromRemoteSMS_MT", "Already disconnected from Remote SMS", RepLogFlag, repLogFile);
            message = "Already disconnected from Remote SMS ";
            throw new JPISException(-6017, message);
        }
        int SMSStat = hRemote.Disconnect();
        if(SMSStat != 0)
        {
            CPISGeneral.ErrorLog_MT(1, SMSStat, "ISDisconnectFromRemoteSMS_MT/Disconnect", hRemote.m_errStr, RepLogFlag, repLogFile);
            message = hRemote.m_errStr;
            throw new JPISException(SMSStat, message);
        }
		// This only clears the local parameter. The caller's reference to the handle is left
		// unchanged.
		hRemote = null;
    }
}
