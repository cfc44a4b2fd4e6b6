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
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{
	/**
	 * Builds the recovery info for a volume block and writes it as an image file on the remote SMS
	 * at RemoteSiteAdd:PortId. Any failure is logged and surfaces as a JPISException.
	 */
	public static void ISCreateIntermediateVolBlock_MT(
		short			VolumeId,
		short			RepSite,
		JPISRecoverVolBlock	RemoteVolBlockInfo,
		String			RemoteSiteAdd,
		short			PortId,
		int			VolBlockId,
		String			Version) throws JPISException
	{
		if ( CImageServer.IsDebugLogEnabled )
			CImageServer.writeImageServerDebugLog("", "ISCreateIntermediateVolBlock_MT = After entering ISCreateIntermediateVolBlock_MT:\r\n" +
								"\t<VolumeId>" + VolumeId + "</VolumeId>" +
								" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
								" <SiteId>" + RepSite + "</SiteId>");

		CSMSRqstr	hRemoteSMS = null;
		String 		message = null;

		JPDBString ImgFileName = new JPDBString();

		try
		{
			// The two zero arguments are fixed for intermediate volume blocks. A false return
			// aborts before any remote work is started.
			if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, RepSite, (short) 0, (short) 0, Version, ImgFileName)) 
			{
				CPISGeneral.ErrorLog_MT(3, -6001,"ISCreateIntermediateVolBlock_MT", "Conversion failed while building Image File name", false, null);
				message = "ISCreateIntermediateVolBlock_MT : Conversion failed while building Image File name";
				throw new JPISException(-6001, message);
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			// A non-zero status from ProcessSMSPath is reported as an invalid label length,
			// whatever the cause.
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath);

			if (Stat != 0)  
			{
				CPISGeneral.ErrorLog_MT(3, -6001,"ISCreateIntermediateVolBlock_MT", "Invalid SMS label length", false, null);
				message = "ISCreateIntermediateVolBlock_MT : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}

			// The image file name is appended to the path part returned by ProcessSMSPath, and the
			// label is kept separately for the file struct.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			byte[] inData;

			try 
			{
				inData = CPISGeneral.ConvertVolBlockInfoToByteArray(RemoteVolBlockInfo, Version);

				// The block must be exactly 433 bytes, the same length later given to
				// SetAllAttributes. Any other size is rejected before anything is sent.
				if (Array.getLength(inData) != 433) 
				{
					CPISGeneral.ErrorLog_MT(3, -6001,"ISCreateIntermediateVolBlock_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly", false, null);
					message = "ISCreateIntermediateVolBlock_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly";
					throw new JPISException(-6001, message);
				}
			} 
			catch (IOException ISExcep) 
			{
				CPISGeneral.ErrorLog_MT(3, -6012,"ISCreateIntermediateVolBlock_MT/ConvertVolBlockInfoToByteArray", "Exception occured while building recovery info data " + ISExcep.getMessage(), false, null, ISExcep);
				message = "ISCreateIntermediateVolBlock_MT/ConvertVolBlockInfoToByteArray : Exception occured while building recovery info data " + ISExcep.getMessage();
				throw new JPISException(-6012, message);
			}
			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog("", "ISCreateIntermediateVolBlock_MT = After ConvertVolBlockInfoToByteArray:\r\n" + 
									"\t<VolumeId>" + VolumeId + "</VolumeId>" +
									" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
									" <SiteId>" + RepSite + "</SiteId>");

			CSMSFileStruct SMSImgFile = new CSMSFileStruct();

			// The last argument, 433, matches the length checked on inData above. Change both
			// together.
			SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 65536, 0, 433);

			hRemoteSMS = new CSMSRqstr();
			
			ISConnectToRemoteSMS_MT(hRemoteSMS, RemoteSiteAdd, PortId, false, null);
			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog("", "ISCreateIntermediateVolBlock_MT = After connecting SMS and before writefile:\r\n" + 
									"\t<VolumeId>" + VolumeId + "</VolumeId>" +
									" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
									" <SiteId>" + RepSite + "</SiteId>");
			int SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
			if (SMSStat != 0) 
			{
				if ( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog("", "ISCreateIntermediateVolBlock_MT = WriteFile failed:\r\n" + 
										"\t<VolumeId>" + VolumeId + "</VolumeId>" +
										" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
										" <SiteId>" + RepSite + "</SiteId>" +
										" <SMSStat>" + SMSStat + "</SMSStat>");
				switch( SMSStat ) 
				{
					// Status 80 is the only status that gets a second attempt, made on the same
					// connection with open mode 196609. Any other non-zero status fails at once.
					case 80:
					// Retry the write with a different open mode
					SMSImgFile.m_nOpenMode = 196609;
					SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
		
					if (SMSStat != 0) 
					{
						// Copy the SMS error text before disconnecting, so it is still available
						// for the log and the exception.
						String mess = new String(hRemoteSMS.m_errStr);
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(1, SMSStat, "ISCreateIntermediateVolBlock_MT/WriteFile", mess, false, null);
						message = "ISCreateIntermediateVolBlock_MT/WriteFile : " + mess;
						throw new JPISException(SMSStat, message);
					}
					break;
				default:
					// Copy the SMS error text before disconnecting, so it is still available for
					// the log and the exception.
					String mess = new String(hRemoteSMS.m_errStr);
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(1, SMSStat, "ISCreateIntermediateVolBlock_MT/WriteFile", mess, false, null);
					message = "ISCreateIntermediateVolBlock_MT/WriteFile : " + mess;
					throw new JPISException(SMSStat, message);
				}
			}
			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog("", "ISCreateIntermediateVolBlock_MT = After writefile:\r\n" + 
									"\t<VolumeId>" + VolumeId + "</VolumeId>" +
									" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
									" <SiteId>" + RepSite + "</SiteId>");

			// Close the connection on success. The failure branches above disconnect before
			// throwing.
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog("", "ISCreateIntermediateVolBlock_MT = Before returning from ISCreateIntermediateVolBlock_MT:\r\n" + 
									"\t<VolumeId>" + VolumeId + "</VolumeId>" +
									" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
									" <SiteId>" + RepSite + "</SiteId>");
		} 
		catch (Exception e) 
		{
			// Every exception raised in the try block lands here, including the JPISException
			// thrown there with -6001, -6012 or the WriteFile status. So callers of this method
			// only ever see code -1000, with the inner message text kept after the prefix.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISCreateIntermediateVolBlock_MT/Exception", e.getMessage(), false, null, e);
			message = "ISCreateIntermediateVolBlock_MT/Exception : " + e.getMessage();
			// hRemoteSMS is only set once the file struct has been built, so earlier failures have
			// no connection to close.
			if(hRemoteSMS!=null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		} 
		catch (Error er) 
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISCreateIntermediateVolBlock_MT/Error", er.getMessage(), false, null, er);
			message = "ISCreateIntermediateVolBlock_MT/Error : " + er.getMessage();
			if(hRemoteSMS!=null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		}
		return;
	}

	/**
	 * Overload of the method above that also takes a cabinet, an SMS type and an image server. An
	 * SMSType above 1 routes the block through a CPISClient instead of a direct SMS connection.
	 */
	public static void ISCreateIntermediateVolBlock_MT(
		short			VolumeId,
		short			RepSite,
		JPISRecoverVolBlock	RemoteVolBlockInfo,
		String			RemoteSiteAdd,
		short			PortId,
		int			VolBlockId,
		String			Version,
		String			CabinetName,
		short			SMSType,
		JtsImgSrvr		JtsIsrvr) throws JPISException
	{
		// Debug log entries go to the cabinet's log, whereas the first overload logs with an empty
		// cabinet name.
		if ( CImageServer.IsDebugLogEnabled )
			CImageServer.writeImageServerDebugLog(CabinetName,
								"ISCreateIntermediateVolBlock_MT = After entering ISCreateIntermediateVolBlock_MT:\r\n" +
								"\t<VolumeId>" + VolumeId + "</VolumeId>" +
								" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
								" <SiteId>" + RepSite + "</SiteId>");

		CSMSRqstr	hRemoteSMS = null;
		String 		message = null;

		JPDBString ImgFileName = new JPDBString();

		try
		{
			// The two zero arguments are fixed for intermediate volume blocks. A false return
			// aborts before any remote work is started.
			if (!CPISGeneral.BuildImageFileName(VolumeId,
							    VolBlockId, 
							    RepSite, 
							    (short) 0, 
							    (short) 0, 
							    Version, 
							    ImgFileName)) 
			{
				CPISGeneral.ErrorLog_MT(3,
							-6001,
							"ISCreateIntermediateVolBlock_MT",
							"Conversion failed while building Image File name",
							false, null);
				message = "ISCreateIntermediateVolBlock_MT : Conversion failed "+
					  "while building Image File name";
				throw new JPISException(-6001, message);
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			// A non-zero status from ProcessSMSPath is reported as an invalid label length,
			// whatever the cause.
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath);

			if (Stat != 0)  
			{
				CPISGeneral.ErrorLog_MT(3,
							-6001,
							"ISCreateIntermediateVolBlock_MT",
							"Invalid SMS label length",
							false, null);
				message = "ISCreateIntermediateVolBlock_MT : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}

			// The image file name is appended to the path part returned by ProcessSMSPath, and the
			// label is kept separately for the file struct.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			byte[] inData;

			try 
			{
				inData = CPISGeneral.ConvertVolBlockInfoToByteArray(RemoteVolBlockInfo, Version);

				// The block must be exactly 433 bytes, the same length later given to
				// SetAllAttributes. Any other size is rejected before anything is sent.
				if (Array.getLength(inData) != 433) 
				{
					CPISGeneral.ErrorLog_MT(3,
								-6001,
								"ISCreateIntermediateVolBlock_MT/ConvertVolBlockInfoToByteArray",
								"Recovery info data not build properly",
								false, null);
					message = "ISCreateIntermediateVolBlock_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly";
					throw new JPISException(-6001, message);
				}
			} 
			catch (IOException ISExcep) 
			{
				CPISGeneral.ErrorLog_MT(3,
							-6012,
							"ISCreateIntermediateVolBlock_MT/ConvertVolBlockInfoToByteArray",
							"Exception occured while building recovery info data " + ISExcep.getMessage(),
							false, null, ISExcep);
				message = "ISCreateIntermediateVolBlock_MT/ConvertVolBlockInfoToByteArray : Exception "+
					  "occured while building recovery info data " + ISExcep.getMessage();
				throw new JPISException(-6012, message);
			}
                	if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog(CabinetName, 
								"ISCreateIntermediateVolBlock_MT = After ConvertVolBlockInfoToByteArray:\r\n" + 
								"\t<VolumeId>" + VolumeId + "</VolumeId>" +
								" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
								" <SiteId>" + RepSite + "</SiteId>");

			// Types 0 and 1 write over a direct SMS connection. Larger types delegate to the
			// client registered for that type, and RemoteSiteAdd and PortId are not used on that
			// path.
			if( SMSType > 1 )
			{
				int lWriteOffset = 0;
				String strDestDocImageFileName = null;

				// Header name is the lowercased cabinet, the SMS path and the offset joined by
				// underscores. For example, cabinet "Main" with path "v/f" gives "main_v/f_0".
				// CabinetName must not be null here.
				String strDestDocHeaderFileName = new StringBuilder( CabinetName.toLowerCase( ) ).append( "_" ).append( SMSFilePath.value ).append( "_" ).append( lWriteOffset ).toString( );
				CPISClient client = CPISClient.get(SMSType);
				// The image file name is passed as null and both offsets are 0, so only the
				// recovery block data and the header name identify the document.
				client.addDocument((String)null, RepSite, inData, strDestDocImageFileName, strDestDocHeaderFileName, SMSLabel.value, CabinetName, JtsIsrvr, VolumeId, lWriteOffset, lWriteOffset, -1);
			} else {
			CSMSFileStruct SMSImgFile = new CSMSFileStruct();

			// The last argument, 433, matches the length checked on inData above. Change both
			// together.
			SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 65536, 0, 433);

			hRemoteSMS = new CSMSRqstr();
			
			ISConnectToRemoteSMS_MT(hRemoteSMS, RemoteSiteAdd, PortId, false, null);

			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog(CabinetName,
									"ISCreateIntermediateVolBlock_MT = After connecting SMS and before writefile:\r\n" + 
									"\t<VolumeId>" + VolumeId + "</VolumeId>" +
									" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
									" <SiteId>" + RepSite + "</SiteId>");

			int SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
			if (SMSStat != 0) 
			{
				if ( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(CabinetName,
										"ISCreateIntermediateVolBlock_MT = WriteFile failed:\r\n" + 
										"\t<VolumeId>" + VolumeId + "</VolumeId>" +
										" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
										" <SiteId>" + RepSite + "</SiteId>" +
										" <SMSStat>" + SMSStat + "</SMSStat>");
				switch( SMSStat ) 
				{
					// Status 80 is the only status that gets a second attempt, made on the same
					// connection with open mode 196609. Any other non-zero status fails at once.
					case 80:
					// Retry the write with a different open mode
					SMSImgFile.m_nOpenMode = 196609;
					SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
		
					if (SMSStat != 0) 
					{
						// Copy the SMS error text before disconnecting, so it is still available
						// for the log and the exception.
						String mess = new String(hRemoteSMS.m_errStr);
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(1,
									SMSStat, "ISCreateIntermediateVolBlock_MT/WriteFile",
									mess,
									false, null);
						message = "ISCreateIntermediateVolBlock_MT/WriteFile : " + mess;
						throw new JPISException(SMSStat, message);
					}
					break;

				default:
					// Copy the SMS error text before disconnecting, so it is still available for
					// the log and the exception.
					String mess = new String(hRemoteSMS.m_errStr);
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(1, SMSStat,
								"ISCreateIntermediateVolBlock_MT/WriteFile",
								mess,
								false, null);
					message = "ISCreateIntermediateVolBlock_MT/WriteFile : " + mess;
					throw new JPISException(SMSStat, message);
				}
			}
			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog(CabinetName,
									"ISCreateIntermediateVolBlock_MT = After writefile:\r\n" + 
									"\t<VolumeId>" + VolumeId + "</VolumeId>" +
									" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
									" <SiteId>" + RepSite + "</SiteId>");

			// Close the connection on success. The failure branches above disconnect before
			// throwing.
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog(CabinetName, 
								"ISCreateIntermediateVolBlock_MT = Before returning from ISCreateIntermediateVolBlock_MT:\r\n" + 
								"\t<VolumeId>" + VolumeId + "</VolumeId>" +
								" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
								" <SiteId>" + RepSite + "</SiteId>");
		}
		} 
		catch (Exception e) 
		{
			// Every exception raised in the try block lands here, including the JPISException
			// thrown there with -6001, -6012 or the WriteFile status. So callers of this method
			// only ever see code -1000, with the inner message text kept after the prefix.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,
						JtsCode,
						"ISCreateIntermediateVolBlock_MT/Exception",
						e.getMessage(),
						false, null, e);
			message = "ISCreateIntermediateVolBlock_MT/Exception : " + e.getMessage();
			// hRemoteSMS is only set on the direct SMS path after the write attributes are built.
			// A failure before that point, or on the client path, has no connection to close.
			if(hRemoteSMS!=null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		} 
		catch (Error er) 
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,
						JtsCode,
						"ISCreateIntermediateVolBlock_MT/Error",
						er.getMessage(),
						false, null, er);
			message = "ISCreateIntermediateVolBlock_MT/Error : " + er.getMessage();
			if(hRemoteSMS!=null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		}
		return;
	}
}
