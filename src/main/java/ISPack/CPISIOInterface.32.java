package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode 
{
     /**
      * Writes only the recovery header of a remote volume block; version "2.0" writes nothing and
      * returns. Every failure, including the JPISExceptions thrown inside, is caught below and
      * rethrown as code -1000, so callers never see -6001 or an SMS status code.
      */
     public static void ISCreateRemoteVolBlock_MT(short VolumeId, short RepSite,JPISRecoverVolBlock RemoteVolBlockInfo, String RemoteSiteAdd,short PortId, int VolBlockId,String Version, boolean RepLogFlag, RandomAccessFile repLogFile, String CabinetName, short SMSType, JtsImgSrvr JtsIsrvr, char oneFormat)
			throws JPISException 
	{
		CSMSRqstr hRemoteSMS = null;
		String message = null;
		int JtsCode = 0;
		JPDBString ImgFileName = new JPDBString();
		
		try 
		{
			if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, RepSite,(short) 0, (short) 0, Version, ImgFileName)) 
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateRemoteVolBlock_MT/BuildImageFileName", "Conversion failed while building Image File Name", RepLogFlag, repLogFile);
				message = "ISCreateRemoteVolBlock_MT/BuildImageFileName : Conversion failed while building Image File Name";
				throw (new JPISException(-6001, message));
			}

			if (oneFormat == 'Y')
			{
				// With the single-file format the cabinet name is prefixed and "_v" appended, so
				// the same block gets a different remote name than in the split format.
				ImgFileName.value = new String(CabinetName + "_"+ ImgFileName.value + "_v");
			}
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath);
			if (Stat != 0) 
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateRemoteVolBlock_MT/ProcessSMSPath", "Invalid SMS label length", RepLogFlag, repLogFile);
				message = "ISCreateRemoteVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
				throw (new JPISException(-6001, message));
			}
		
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISCreateRemoteVolBlock_MT : SMSFilePath.value = "+ SMSFilePath.value);
			
			// Size of the recovery header depends on the volume block version
			short VolBlockHeader;
			// Any version other than "3.0", "3.5" or "4.0" gets a header size of 0, so the length
			// check below fails unless the converter also returns an empty array.
			if (Version.trim().equals("3.0")) {
	    		VolBlockHeader = 112;				
	    	} else {
	    		if (Version.trim().equals("3.5") || Version.trim().equals("4.0")) {
	    			VolBlockHeader = 433;
		    	} else {
		    		VolBlockHeader = 0;			
		    	}
		    }
			if(! Version.trim().equals("2.0"))
			{
			 /*
				 * Write the recovery info of the volume block
				 */
				byte[] inData;
				try 
				{
					inData = CPISGeneral.ConvertVolBlockInfoToByteArray(RemoteVolBlockInfo,Version);
					// The converted header must match the size expected for its version exactly,
					// e.g. 433 bytes for "4.0"; a mismatch aborts before anything is sent
					// remotely.
					if (Array.getLength(inData) != VolBlockHeader) 
					{
						CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly", RepLogFlag, repLogFile);
						message = "ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly";
						throw new JPISException(-6001, message);
					}
				}
				catch (IOException ISExcep) 
				{
					CPISGeneral.ErrorLog_MT(3,-6012, "ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray","Exception occured while building recovery info " + ISExcep.getMessage(), RepLogFlag, repLogFile, ISExcep);
					message = "ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray : Exception occured while building recovery info " + ISExcep.getMessage();
					// The logged code is -6012 but the thrown code is -6001.
					throw (new JPISException(-6001, message));
				}
				// SMS types above 1 go through a CPISClient instead of a direct SMS connection.
				if(SMSType>1){
				int lWriteOffset = 0;
             	// The header name is the lower-cased cabinet name, the file path and the write
             	// offset, e.g. "cab_path_0"; single-file format uses the bare path instead.
             	String strDestDocHeaderFileName = new StringBuilder(CabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").append(lWriteOffset).toString();
                   if(oneFormat=='Y') 
                  strDestDocHeaderFileName = SMSFilePath.value;
                  String strDestDocImageFileName=null;

                   CPISClient client = CPISClient.get(SMSType);
				   // No image file name is passed, only the header bytes.
				   client.addDocument((String) null, RepSite, inData, strDestDocImageFileName, strDestDocHeaderFileName,SMSLabel.value, CabinetName, JtsIsrvr, VolumeId, 0, 0,-1);
				}
			   else
				{
					// Create an instance of SMSfile and write the bytes
					// Get today's date
				
					Date currentDate = new Date();
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					/* Format the date according to "dateFormat" */
					String dateString = dateFormat.format(currentDate);

					CSMSFileStruct SMSImgFile = new CSMSFileStruct();
					// The header length is passed as the file size attribute, so the remote file
					// holds exactly the recovery header.
					SMSImgFile.SetAllAttributes(SMSFilePath.value,SMSLabel.value, 65536, 0,VolBlockHeader, String.valueOf(oneFormat), dateString);
						hRemoteSMS = new CSMSRqstr();
						
						ISConnectToRemoteSMS_MT(hRemoteSMS, RemoteSiteAdd,PortId, RepLogFlag, repLogFile);
						int SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
						if (SMSStat != 0) 
						{
							String mess = new String(hRemoteSMS.m_errStr);
							// The connection is closed before the error is logged, since the
							// exception thrown next is caught below, which would otherwise
							// disconnect again only through the catch path.
							ISDisconnectFromRemoteSMS(hRemoteSMS);
							CPISGeneral.ErrorLog_MT(1, SMSStat,"ISCreateRemoteVolBlock_MT/WriteFile",mess, RepLogFlag,repLogFile);
							throw new JPISException(SMSStat,"ISCreateRemoteVolBlock_MT/WriteFile : "+ mess);
						}
						
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, RepLogFlag,repLogFile);
				}
			}
		}
		catch (Exception e) {
			  
			  JPDBString m_dbgBuf = new JPDBString();
			  JtsCode = -1000;
			  CPISGeneral.ErrorLog_MT(-1000,JtsCode, "ISCreateRemoteVolBlock_MT/Exception",e.getMessage(), false, null,e);
			  m_dbgBuf.value = "ISCreateRemoteVolBlock_MT/Exception : " + e.getMessage();
			  // Closes a connection left open when the failure came after connecting.
			  if (hRemoteSMS != null)
			  {
				  ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			  }
			  throw new JPISException(JtsCode, m_dbgBuf.value);
		} catch (Error er) {					
			JPDBString m_dbgBuf = new JPDBString();
			  JtsCode = -1000;
			  CPISGeneral.ErrorLog_MT(-1000,JtsCode, "ISCreateRemoteVolBlock_MT/Error",er.getMessage(), false, null, er);
			  m_dbgBuf.value = "ISCreateRemoteVolBlock_MT/Error : " + er.getMessage();
			  if (hRemoteSMS != null)
			  {
				  ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			  }
			  throw new JPISException(JtsCode, m_dbgBuf.value);
		}
	}

	/**
	 * Moves one volume block image file from the old volume path to the new one on the remote SMS;
	 * the file name is the same at both ends and only the label and directory change. Like the
	 * create method, every failure is rethrown as -1000.
	 */
	public static void ISMoveVolBlock_MT(short VolumeId, short SiteId,
			int VolBlockId, String OldVolBlkPath, String NewVolBlkPath,
			String SiteAddress, short PortId, short VolBlockHeader,
			short DiskId, short OldVolumeId, String Version)
			throws JPISException {
		CSMSRqstr hRemoteSMS = null;
		String message = null;
		int JtsCode = 0;
		JPDBString ImgFileName = new JPDBString();
		
		try {

			// Build the name of the image file.
	  if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, OldVolumeId,DiskId, Version, ImgFileName)) 
	  {
		CPISGeneral.ErrorLog_MT(3, -6001,
				"ISMoveVolBlock_MT /BuildImageFileName",
				"Conversion failed while building Image File Name", false,
				null);
		message = "ISMoveVolBlock_MT /BuildImageFileName : Conversion failed while building Image File Name";
		throw (new JPISException(-6001, message));
      }
      JPDBString SMSLabel = new JPDBString();
      JPDBString SMSFilePath = new JPDBString();
      int Stat = CPISGeneral.ProcessSMSPath(OldVolBlkPath, SMSLabel,SMSFilePath);
	  if (Stat != 0) 
	  {
		  CPISGeneral.ErrorLog_MT(3, -6001,
					"ISMoveVolBlock_MT /ProcessSMSPath",
					"Invalid SMS label length", false, null);
		  message = "ISMoveVolBlock_MT /ProcessSMSPath : Invalid SMS label length";
			throw (new JPISException(-6001, message));
	  }
	  SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
	  CSMSFileStruct SrcFile = new CSMSFileStruct();
	  SrcFile.m_sFileName = new String(SMSFilePath.value);
	  SrcFile.m_sVolName = new String(SMSLabel.value);
	  // Open mode 8 is set on the source only; the destination keeps its default mode.
	  SrcFile.m_nOpenMode = 8;
	 
	  // New holders are used so the source struct keeps the strings it was built from.
	  SMSLabel = new JPDBString();
	  SMSFilePath = new JPDBString();
	  Stat = CPISGeneral.ProcessSMSPath(NewVolBlkPath, SMSLabel, SMSFilePath);
	  if (Stat != 0) 
	  {
		  CPISGeneral.ErrorLog_MT(3, -6001,
		  			"ISMoveVolBlock_MT/ProcessSMSPath",
		  			"Invalid SMS label length", false, null);
		  message = "ISMoveVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
		  throw (new JPISException(-6001, message));
	  }
	  SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
	  CSMSFileStruct DestFile = new CSMSFileStruct();
	  DestFile.m_sFileName = new String(SMSFilePath.value);
	  DestFile.m_sVolName = new String(SMSLabel.value);
	  hRemoteSMS = new CSMSRqstr();
	  ISConnectToRemoteSMS(hRemoteSMS, SiteAddress, PortId);
	  int SMSStat = hRemoteSMS.MoveFile(SrcFile, DestFile);
	  if (SMSStat != 0) 
	  {
		CPISGeneral.ErrorLog_MT(1, SMSStat, "ISMoveVolBlock_MT/MoveFile",hRemoteSMS.m_errStr, false, null);
	    message = "ISMoveVolBlock_MT/MoveFile: " +hRemoteSMS.m_errStr;
	    // Disconnects here as well as in the catch block, so a failed move may disconnect twice.
	    ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
	    throw (new JPISException(SMSStat, message));
	  }
	  ISDisconnectFromRemoteSMS(hRemoteSMS);
		}
		catch (Exception e) {
			  
			  JPDBString m_dbgBuf = new JPDBString();
			  JtsCode = -1000;
			  CPISGeneral.ErrorLog_MT(-1000,JtsCode, "ISMoveVolBlock_MT/Exception",e.getMessage(), false, null,e);
			  m_dbgBuf.value = "ISMoveVolBlock_MT/Exception : " + e.getMessage();
			  if (hRemoteSMS != null)
			  {
				  ISDisconnectFromRemoteSMS(hRemoteSMS);
			  }
			  throw new JPISException(JtsCode, m_dbgBuf.value);
		} catch (Error er) {					
			JPDBString m_dbgBuf = new JPDBString();
			  JtsCode = -1000;
			  CPISGeneral.ErrorLog_MT(-1000,JtsCode, "ISMoveVolBlock_MT/Error",er.getMessage(), false, null, er);
			  m_dbgBuf.value = "ISMoveVolBlock_MT/Error : " + er.getMessage();
			  if (hRemoteSMS != null)
			  {
				  ISDisconnectFromRemoteSMS(hRemoteSMS);
			  }
			  throw new JPISException(JtsCode, m_dbgBuf.value);
		}
	}

}
