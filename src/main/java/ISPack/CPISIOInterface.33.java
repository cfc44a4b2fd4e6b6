package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverSite;
import Jdts.DataObject.JPDBISDoc;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.IOException;
import java.lang.reflect.Array;

//--------------------------------------------------------------------------------------------------------------------------------


public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{

	/********************************************************************************
	** ISMoveVolBlock_MT
	**  	This function moves the image file from old volume id to new volume id. 
	*********************************************************************************/
	public static void ISMoveVolBlock_MT(short VolumeId, short SiteId, int VolBlockId, String OldVolBlkPath, String NewVolBlkPath, String SiteAddress, short PortId, short VolBlockHeader, short DiskId, short OldVolumeId, String Version, JPDBISDoc[] arrISDoc, JPDBString oneDocumentPerPNFileFlag) throws JPISException
	{
		CSMSRqstr hRemoteSMS = null;
		String message = null;
		JPDBString ImgFileName = new JPDBString();

		try
		{
			if (CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, OldVolumeId, DiskId, Version, ImgFileName) == false)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /BuildImageFileName", "Conversion failed while building Image File Name", false, null);
				message = "ISMoveVolBlock_MT /BuildImageFileName : Conversion failed while building Image File Name";
				throw new JPISException(-6001, message);
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			int Stat = CPISGeneral.ProcessSMSPath(OldVolBlkPath, SMSLabel, SMSFilePath);
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /ProcessSMSPath", "Invalid SMS label length", false, null);
				message = "ISMoveVolBlock_MT /ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			// ProcessSMSPath splits the path into a volume label and a directory part. The image
			// file name is appended to the directory part.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			CSMSFileStruct SrcFile = new CSMSFileStruct();;
			SrcFile.m_sFileName = new String(SMSFilePath.value);
			SrcFile.m_sVolName = new String(SMSLabel.value);
			// Sources are opened with mode 8 from SMSfOpenMode. Destinations leave m_nOpenMode at
			// its default.
			SrcFile.m_nOpenMode = 8;

			// Process New Volume Block Path
			SMSLabel = new JPDBString();
			SMSFilePath = new JPDBString();

			Stat = CPISGeneral.ProcessSMSPath(NewVolBlkPath,SMSLabel, SMSFilePath);
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT/ProcessSMSPath", "Invalid SMS label length", false, null);
				message = "ISMoveVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value); // Append the image file name to the SMS path

			CSMSFileStruct DestFile = new CSMSFileStruct();;
			DestFile.m_sFileName = new String(SMSFilePath.value);
			DestFile.m_sVolName = new String(SMSLabel.value);

			hRemoteSMS = new CSMSRqstr();

			// Connect to a SMS Server
			ISConnectToRemoteSMS(hRemoteSMS, SiteAddress, PortId);

			// The block-level move comes first and runs once. Document files are moved only after
			// it succeeds. A failure part way through the loop leaves earlier files already on the
			// new volume.
			int SMSStat = hRemoteSMS.MoveFile(SrcFile, DestFile);
			if (SMSStat != 0)
			{
				// A JPISException thrown inside this try is caught below as an Exception. The
				// caller therefore always sees code -1000 with the nested message, never SMSStat
				// or -6001 directly.
				CPISGeneral.ErrorLog_MT(1, SMSStat, "ISMoveVolBlock_MT/MoveFile", hRemoteSMS.m_errStr, false, null);
				message = "ISMoveVolBlock_MT/MoveFile: " + hRemoteSMS.m_errStr;
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
				throw new JPISException(SMSStat, message);
			}

			// Only "Y", in any case, counts as set; any other value leaves the single-file naming.
			// A null value in the flag object throws, and that surfaces as code -1000.
			boolean oneDocPerPNFile = oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y");

			// An empty document array moves only the block file. A null array throws, and that
			// becomes code -1000.
			for (int j = 0; j < arrISDoc.length; j++)
			{
				// ImgFileName is rebuilt from the same inputs each time, so every source and
				// destination starts from the identical base name. Only the old volume id is
				// passed, so the file name does not change across volumes. Only the label and path
				// do.
				if (CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, OldVolumeId, DiskId, Version, ImgFileName) == false)
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /BuildImageFileName", "Conversion failed while building Image File Name", false, null);
					message = "ISMoveVolBlock_MT /BuildImageFileName : Conversion failed while building Image File Name";
					throw new JPISException(-6001, message);
				}

				SMSLabel = new JPDBString();
				SMSFilePath = new JPDBString();

				Stat = CPISGeneral.ProcessSMSPath(OldVolBlkPath, SMSLabel, SMSFilePath);
				if (Stat != 0)
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /ProcessSMSPath", "Invalid SMS label length", false, null);
					message = "ISMoveVolBlock_MT /ProcessSMSPath : Invalid SMS label length";
					throw new JPISException(-6001, message);
				}

				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
				// For each document, the file moved here is the image name plus "_" and the
				// document index, for example "...IMG_3". That suffix is used only for file types
				// 'V' and 'U' or when the one-document-per-file flag is on. Otherwise this repeats
				// the block-level move of the bare image name.
				if('V' == arrISDoc[j].m_cFileType || 'U' == arrISDoc[j].m_cFileType 
					  ||	oneDocPerPNFile)
					SMSFilePath.value = new StringBuilder(SMSFilePath.value).append( "_").append(arrISDoc[j].m_nDocIndex).toString();

				SrcFile = new CSMSFileStruct();
				SrcFile.m_sFileName = new String(SMSFilePath.value);
				SrcFile.m_sVolName = new String(SMSLabel.value);
				SrcFile.m_nOpenMode = 8;

				// Process New Volume Block Path
				SMSLabel = new JPDBString();
				SMSFilePath = new JPDBString();

				Stat = CPISGeneral.ProcessSMSPath(NewVolBlkPath,SMSLabel, SMSFilePath);
				if (Stat != 0)
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT/ProcessSMSPath", "Invalid SMS label length", false, null);
					message = "ISMoveVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
					throw new JPISException(-6001, message);
				}
				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value); // Append the image file name to the SMS path
				// The destination name must be built with exactly the same suffix rule as the
				// source, or the file is renamed while moving.
				if('V' == arrISDoc[j].m_cFileType || 'U' == arrISDoc[j].m_cFileType 
					    || oneDocPerPNFile)
					SMSFilePath.value = new StringBuilder(SMSFilePath.value).append("_").append(arrISDoc[j].m_nDocIndex).toString();

				DestFile = new CSMSFileStruct();
				DestFile.m_sFileName = new String(SMSFilePath.value);
				DestFile.m_sVolName = new String(SMSLabel.value);

				SMSStat = hRemoteSMS.MoveFile(SrcFile,DestFile);
				if (SMSStat != 0)
				{
					CPISGeneral.ErrorLog_MT(1, SMSStat, "ISMoveVolBlock_MT/MoveFile", hRemoteSMS.m_errStr, false, null);
					message = "ISMoveVolBlock_MT/MoveFile: " + hRemoteSMS.m_errStr;
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					throw new JPISException(SMSStat, message);
				}


				if (CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, OldVolumeId, DiskId, Version, ImgFileName) == false)
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /BuildImageFileName", "Conversion failed while building Image File Name", false, null);
					message = "ISMoveVolBlock_MT /BuildImageFileName : Conversion failed while building Image File Name";
					throw new JPISException(-6001, message);
				}

				SMSLabel = new JPDBString();
				SMSFilePath = new JPDBString();

				Stat = CPISGeneral.ProcessSMSPath(OldVolBlkPath, SMSLabel, SMSFilePath);
				if (Stat != 0)
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /ProcessSMSPath", "Invalid SMS label length", false, null);
					message = "ISMoveVolBlock_MT /ProcessSMSPath : Invalid SMS label length";
					throw new JPISException(-6001, message);
				}

				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
				// The third move per document targets a companion file. Types 'V' and 'U' get
				// "_index.ext" from m_strFileExt, for example "_3.pdf". Under the flag alone they
				// get "_index_d". With neither, the bare name is moved again.
				if ('V' == arrISDoc[j].m_cFileType || 'U' == arrISDoc[j].m_cFileType 
						||  oneDocPerPNFile)
				{
					// Type 'V'/'U' takes precedence over the flag, so a 'V' document with the flag
					// set still gets the extension form, not "_d".
					if('V' == arrISDoc[j].m_cFileType || 'U' == arrISDoc[j].m_cFileType )
						SMSFilePath.value = new StringBuilder(SMSFilePath.value).append( "_").append(arrISDoc[j].m_nDocIndex).append( ".").append(arrISDoc[j].m_strFileExt).toString();
					else 
						SMSFilePath.value = new StringBuilder(SMSFilePath.value).append( "_").append(arrISDoc[j].m_nDocIndex).append( "_d").toString();
				}	


				SrcFile = new CSMSFileStruct();
				SrcFile.m_sFileName = new String(SMSFilePath.value);
				SrcFile.m_sVolName = new String(SMSLabel.value);
				SrcFile.m_nOpenMode = 8;

				// Process New Volume Block Path
				SMSLabel = new JPDBString();
				SMSFilePath = new JPDBString();

				Stat = CPISGeneral.ProcessSMSPath(NewVolBlkPath,SMSLabel, SMSFilePath);
				if (Stat != 0)
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT/ProcessSMSPath", "Invalid SMS label length", false, null);
					message = "ISMoveVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
					throw new JPISException(-6001, message);
				}
				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value); // Append the image file name to the SMS path
				// Mirrors the source rule so the companion keeps its name on the new volume.
				if ('V' == arrISDoc[j].m_cFileType || 'U' == arrISDoc[j].m_cFileType 
					   ||	oneDocPerPNFile)
					{
						if('V' == arrISDoc[j].m_cFileType || 'U' == arrISDoc[j].m_cFileType )
						SMSFilePath.value = new StringBuilder(SMSFilePath.value).append( "_").append(arrISDoc[j].m_nDocIndex).append( ".").append(arrISDoc[j].m_strFileExt).toString();
						else 
						SMSFilePath.value = new StringBuilder(SMSFilePath.value).append( "_").append(arrISDoc[j].m_nDocIndex).append( "_d").toString();
					}

				DestFile = new CSMSFileStruct();
				DestFile.m_sFileName = new String(SMSFilePath.value);
				DestFile.m_sVolName = new String(SMSLabel.value);

				SMSStat = hRemoteSMS.MoveFile(SrcFile,DestFile);
				if (SMSStat != 0)
				{
					CPISGeneral.ErrorLog_MT(1, SMSStat, "ISMoveVolBlock_MT/MoveFile", hRemoteSMS.m_errStr, false, null);
					message = "ISMoveVolBlock_MT/MoveFile: " + hRemoteSMS.m_errStr;
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					throw new JPISException(SMSStat, message);
				}
			}
			// Disconnects from a SMS Server
			ISDisconnectFromRemoteSMS(hRemoteSMS); 
			return;
		}
		catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISMoveVolBlock_MT/Exception", e.getMessage(), false, null, e);
			message = "ISMoveVolBlock_MT/Exception : " + e.getMessage();

			// The handle is non-null once created even if connecting failed, so disconnect is
			// attempted in that case too.
			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS(hRemoteSMS);

			throw new JPISException(JtsCode,message);
		}		
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISMoveVolBlock_MT/Error", er.getMessage(), false,  null, er);
			message = "ISMoveVolBlock_MT/Error : " + er.getMessage();

			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS(hRemoteSMS);

			throw new JPISException(JtsCode,message);
		}
	} //End of ISMoveVolBlock_MT

	/********************************************************************************
	** ISRegisterSite_MT
	**  This function registers site recovery information with SMS server
	*********************************************************************************/
	protected static void ISRegisterSite_MT(JPISRecoverSite SiteInfo, CSMSRqstr HandleToSMS) throws JPISException
	{
		byte [] inData = null;
		String message  = null;
		try
		{
			try
			{
				inData = CPISGeneral.ConvertSiteInfoToByteArray(SiteInfo, "4.0");			
				// The converted recovery record must be exactly 194 bytes; any other length is
				// rejected before anything is sent.
				if ( Array.getLength(inData) != 194 )
				{ 				
					message = "ISRegisterSite_MT/ConvertSiteInfoToByteArray: Recovery info data not build properly";
					CPISGeneral.ErrorLog_MT(3, -6001, "ISRegisterSite_MT/ConvertSiteInfoToByteArray", message, false, null);
					throw new JPISException(-6001,message);
				}
				
				else if(Array.getLength(inData) != 89)
				{
				}
			}
			catch ( IOException ISExcep)
			{
				message = "ISRegisterSite_MT/ConvertSiteInfoToByteArray: Exception occured while building recovery info "+ ISExcep.getMessage()  ;
				CPISGeneral.ErrorLog_MT(3, -6012, "ISRegisterSite_MT/ConvertSiteInfoToByteArray", message,false,null , ISExcep);
				throw new JPISException(-6012,message);
			}

			JPDBString SiteString = new JPDBString();
			try
			{
				// The site id is rendered with ConvertTo36 to form the file name "Site<id>.Reg".
				// The same naming is used in ISRecoverSite_MT, so both must change together.
				CPISGeneral.ConvertTo36(SiteInfo.m_sSiteId,SiteString);		
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				message = "ISRegisterSite_MT/ConvertTo36: Index out of range during parameter conversion for Image File";
				CPISGeneral.ErrorLog_MT(3, -6012 , "ISRegisterSite_MT/ConvertTo36",message, false,null,e);
				throw new JPISException(-6012,message);

			}

			String RecFileName = new String("Site" + SiteString.value +".Reg" );
			// Registration writes the record under that name on the server reached through the
			// caller's handle. This method neither connects nor disconnects it.
			int SMSStat = HandleToSMS.SetSiterecoveryInfo(RecFileName,inData);
			if (SMSStat != 0)
			{
				message = "ISRegisterSite_MT/SetSiterecoveryInfo: " + HandleToSMS.m_errStr;
				CPISGeneral.ErrorLog_MT(1, SMSStat, "ISRegisterSite_MT/SetSiterecoveryInfo",message, false, null);
				throw new JPISException(SMSStat,message);
			}
			return;
		}
		catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRegisterSite_MT/Exception", e.getMessage(), false, null, e);
			message = "ISRegisterSite_MT/Exception : " + e.getMessage();

			throw new JPISException(JtsCode,message);

		}		
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRegisterSite_MT/Error", er.getMessage(), false, null, er);
			message = "ISRegisterSite_MT/Error : " + er.getMessage();

			throw new JPISException(JtsCode,message);

		}
	} //End of ISRegisterSite_MT

/********************************************************************************
** ISRecoverSite_MT
**  This function recovers site information from SMS server 
*********************************************************************************/
	public static void ISRecoverSite_MT(short SiteId, String SiteAddress,short PortId, JPISRecoverSite SiteInfo) throws JPISException
	{
		CSMSRqstr hRemoteSMS = null;
		String message = null;
		JPDBString FileName  = new JPDBString();
		try
		{	
			try
			{
				CPISGeneral.ConvertTo36(SiteId,FileName);
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				message = "ISRecoverSite_MT/ConvertTo36: Index out of range during parameter conversion for Image File";
				CPISGeneral.ErrorLog_MT(3, -6001 , "ISRecoverSite_MT/ConvertTo36",message, false,null,e);
				throw new JPISException(-6001,message);
			}
			// The name must match the one written by ISRegisterSite_MT, or the lookup fails with
			// status 2.
			String recFileName = new String("Site" + FileName.value +".Reg" );

			hRemoteSMS = new CSMSRqstr();		
			ISConnectToRemoteSMS_MT(hRemoteSMS, SiteAddress, PortId,false,null);

			JPDBInteger RetVal = new JPDBInteger();

			byte[] outData = hRemoteSMS.GetSiterecoveryInfo( recFileName,  RetVal );
			if (RetVal.value != 0) 
			{
				message = hRemoteSMS.m_errStr;
				// Status 2 is reported with a fixed "site not found" message instead of the
				// server's error text.
				if(RetVal.value == 2)
				{
					message  = new String("Unable to locate the specified Site on SMS Server.");
				}
				CPISGeneral.ErrorLog_MT(1, RetVal.value, "ISRecoverSite_MT/GetSiterecoveryInfo",message, false, null);

				// Disconnects from a SMS Server
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);

				throw new JPISException(RetVal.value,message); 
			}

			try
			{
				// SiteInfo is filled in place. After a conversion failure it may be partly
				// written.
				CPISGeneral.ConvertByteArrayToSiteInfo(outData, SiteInfo);		
			} 
			catch (IOException e) 
			{
				message = "Exception occured in preparing Site info " + e.getMessage(); 
				CPISGeneral.ErrorLog_MT(3, -6012,"ISRecoverSite_MT/ConvertByteArrayToSiteInfo", message, false, null, e);

				// Disconnects from a SMS Server
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);

				throw new JPISException(-6012,message); 
			}

			// Disconnects from a SMS Server
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);

			return; 
		}	
		catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRecoverSite_MT/Exception", e.getMessage(), false, null, e);
			message = "ISRecoverSite_MT/Exception : " + e.getMessage();

			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);

			throw new JPISException(JtsCode,message);

		}		
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRecoverSite_MT/Error", er.getMessage(), false, null, er);
			message = "ISRecoverSite_MT/Error : " + er.getMessage();

			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);

			throw new JPISException(JtsCode,message);

		}
	}
} // End of CPISIOInterface
