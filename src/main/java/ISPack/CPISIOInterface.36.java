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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers that rewrite fields in the hidden header stored at the front of a volume block,
 * with a read, modify and write cycle over the SMS.
 */
public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode

{

	/**
	 * Replaces the volume name held in the volume block header. When SMSType is above 1 the header
	 * is fetched and stored through a CPISClient; otherwise it is read and written in place
	 * through handleToSMS.
	 */
	protected static void ISRenameVolume_MT(short VolumeId,int VolBlockId,short SiteId,String VolBlockPath,String SiteAddress,short PortId, String NewVolumeName,CSMSRqstr handleToSMS,String Version,String CabinetName, short SMSType, JtsImgSrvr JtsIsrvr,String oneFormat) throws JPISException
	{
		JPDBString	ImgFileName		= new JPDBString();
		String		message			= null;
	
		try
		{
			int Stat=0;
	
			// Prepare Sourc Image File name
			if (CPISGeneral.BuildImageFileName(VolumeId,VolBlockId,SiteId,(short)0,(short)0,Version,ImgFileName)==false)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISRenameVolume_MT", "Conversion failed while building Image File name", false, null);
				throw new JPISException(-6001, "Conversion failed while building Image File name");
			}
			
			if(oneFormat.equals("Y"))
			{
				// With oneFormat "Y" the name gets a cabinet prefix and a "_v" suffix. For
				// example, cabinet "Docs" and image name "A1" give "Docs_A1_v".
				ImgFileName.value = CabinetName+"_"+ImgFileName.value+"_v";
			}	
	
			// Get SMS Label and File Path form VolBlockPath
			JPDBString			SMSLabel			=			new JPDBString();
			JPDBString			SMSFilePath			=			new JPDBString();
			Stat=CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
			if(Stat!=0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISRenameVolume_MT", "Invalid SMS label length", false, null);
				throw new JPISException(-6001, "Invalid SMS label length");
			}
	
			// The header size depends on the version string. 3.0 gives 112 bytes, 3.5 and 4.0 give
			// 433, and any other version gives 0.
			short VolBlockHeader=0;
			
			// Hidden Rest File Header size
			if(Version.trim().equals("3.0"))
				VolBlockHeader=112;
			else if(Version.trim().equals("3.5") || Version.trim().equals("4.0"))
				VolBlockHeader=433;
			else
				VolBlockHeader=0;
	
			// Prepare full SMS File name
			SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);
			if(SMSType > 1)
			{
					// The document name is the lower-cased cabinet, then the path, then "_0". For
					// example, "Docs" and "vol/A1" give "docs_vol/A1_0". With oneFormat "Y" the
					// full path is used as it stands, because the cabinet is already part of the
					// image name.
					String sourceFileName = CabinetName.toLowerCase() + "_" + SMSFilePath.value+ "_"+ 0 ;
					if(oneFormat.equals("Y"))
					{
						sourceFileName = SMSFilePath.value;
					}	
					ByteArrayOutputStream fwriteStream = new ByteArrayOutputStream();

					CPISClient client = CPISClient.get(SMSType);;
					try
					{
						client.getDocument(sourceFileName, fwriteStream, SiteId, SMSLabel.value, CabinetName, JtsIsrvr,-1,VolumeId,VolBlockId,VolBlockHeader);
					}
					catch (JPISException JPISex)
					{
						// Retry with the configured cabinet name prefix, if any
						String prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE",CabinetName);
						// The retry runs only when a non-empty prefix is configured. Otherwise, or
						// when the retry also fails, the original failure is passed up.
						if(prefixreturned!=null && !prefixreturned.equals(""))
						{
							// The prefix replaces the cabinet name as it is, without lower-casing.
							sourceFileName = prefixreturned + "_" + SMSFilePath.value+ "_" + 0;
							client.getDocument(sourceFileName, fwriteStream, SiteId, SMSLabel.value, CabinetName, JtsIsrvr,-1,VolumeId,VolBlockId,VolBlockHeader);
						}
						else
						{
							throw JPISex;
						}
					}
					
					// Create RecoverVolBlock object
					JPISRecoverVolBlock VolBlkInfo =		new JPISRecoverVolBlock();
	
					// Convert streamed data to JPISRecoverVolBlock
					try
					{
						// The stream holds whatever getDocument wrote. A retry writes into the
						// same stream as the first attempt.
						CPISGeneral.ConvertByteArrayToVolBlockInfo(fwriteStream.toByteArray(),VolBlkInfo,Version);
					}
					catch (IOException e)
					{
						CPISGeneral.ErrorLog_MT(3, -6012, "ISRenameVolume_MT/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info " + e.getMessage(), false, null, e);
						throw new JPISException(-6012,"ISRenameVolume_MT/ConvertByteArrayToVolBlockInfo : Exception occured while preparing VolBlock info "+e.getMessage());
					}
					// Only the volume name changes. Every other header field is written back
					// exactly as it was read.
					VolBlkInfo.m_strVolumeName=new String(NewVolumeName);
					byte [] inData;
					try
					{
						inData=CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo,Version);
						// The rebuilt header must be exactly VolBlockHeader bytes. For a version
						// other than 3.0, 3.5 or 4.0 that size is 0, so any non-empty result is
						// rejected here.
						if(Array.getLength(inData)!=VolBlockHeader)
						{
							CPISGeneral.ErrorLog_MT(3, -6001, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly", false, null);
							throw new JPISException(-6001,"ISRenameVolume_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly");
						}
					}
					catch (IOException ISExcep)
					{
						CPISGeneral.ErrorLog_MT(3, -6012, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray", "Exception occured while preparing Recovery info data " + ISExcep.getMessage(), false, null, ISExcep);
						throw new JPISException(-6012,"ISRenameVolume_MT/ConvertVolBlockInfoToByteArray : Exception occured while preparing Recovery info data "+ISExcep.getMessage());
					}
					// The new header is stored under the same name it was read from. No image file
					// name is passed, so only the header is sent.
					String strDestDocHeaderFileName = sourceFileName;
					String strDestDocImageFileName = null;					
					client.addDocument( (String)null, SiteId, inData, strDestDocImageFileName, strDestDocHeaderFileName, SMSLabel.value, CabinetName, JtsIsrvr, VolumeId, 0, 0,-1);
			}
			else
			{
				// Prepare filestructure
				CSMSFileStruct SMSFile=new CSMSFileStruct();
		
				Date currentDate = new Date();
		        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		        String dateString = dateFormat.format(currentDate);
				
				// The file is first described with the attribute used for reading. The attributes
				// are set again with a different value before WriteFile, so that call must stay
				// between the read and the write.
				SMSFile.SetAllAttributes(SMSFilePath.value,SMSLabel.value, 196609, 0, VolBlockHeader,oneFormat,dateString);
				
				// Version 2.0 has no header to rewrite
				if(!Version.trim().equals("2.0"))
				{
					// Read the volume block header
					byte [] outData=new byte [VolBlockHeader];
					Stat=handleToSMS.ReadFile(SMSFile,outData);
					if(Stat!=0)
					{
						CPISGeneral.ErrorLog_MT(1, Stat, "ISRenameVolume_MT/ReadFile", handleToSMS.m_errStr, false, null);
						throw new JPISException(Stat,"ISRenameVolume_MT/ReadFile : "+handleToSMS.m_errStr);
					}
		
					// Create RecoverVolBlock object
					JPISRecoverVolBlock VolBlkInfo =		new JPISRecoverVolBlock();
		
					// Convert streamed data to JPISRecoverVolBlock
					try
					{
						CPISGeneral.ConvertByteArrayToVolBlockInfo(outData,VolBlkInfo,Version);
					}
					catch (IOException e)
					{
						CPISGeneral.ErrorLog_MT(3, -6012, "ISRenameVolume_MT/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info " + e.getMessage(), false, null, e);
						throw new JPISException(-6012,"ISRenameVolume_MT/ConvertByteArrayToVolBlockInfo : Exception occured while preparing VolBlock info "+e.getMessage());
					}
		
					VolBlkInfo.m_strVolumeName=new String(NewVolumeName);
					// The attributes are switched here for the write that follows. The path, label
					// and length stay the same as for the read.
					SMSFile.SetAllAttributes(SMSFilePath.value,SMSLabel.value, 196610, 0, VolBlockHeader,oneFormat,dateString);
		
					byte [] inData;
					try
					{
						inData=CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo,Version);
						if(Array.getLength(inData)!=VolBlockHeader)
						{
							CPISGeneral.ErrorLog_MT(3, -6001, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly", false, null);
							throw new JPISException(-6001,"ISRenameVolume_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly");
						}
					}
					catch (IOException ISExcep)
					{
						CPISGeneral.ErrorLog_MT(3, -6012, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray", "Exception occured while preparing Recovery info data " + ISExcep.getMessage(), false, null, ISExcep);
						throw new JPISException(-6012,"ISRenameVolume_MT/ConvertVolBlockInfoToByteArray : Exception occured while preparing Recovery info data "+ISExcep.getMessage());
					}
		
		
					// Write back all the data to FS
					Stat=handleToSMS.WriteFile(SMSFile,inData);
		
					if(Stat!=0)
					{
						CPISGeneral.ErrorLog_MT(1, Stat, "ISRenameVolume_MT/WriteFile", handleToSMS.m_errStr, false, null);
						throw new JPISException(Stat,"ISRenameVolume_MT/WriteFile : "+handleToSMS.m_errStr);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Every failure thrown inside the try lands in one of these two handlers, including
			// the JPISExceptions raised above with codes such as -6001, -6012 or Stat. The caller
			// therefore always gets -1000, and the specific code survives only in the earlier log
			// entry.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRenameVolume_MT/Exception", e.getMessage(), false, null, e);
			message = "ISRenameVolume_MT/Exception : " + e.getMessage();
			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			// Errors are converted too, so this method only ever throws JPISException.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRenameVolume_MT/Error", er.getMessage(), false, null, er);
			message = "ISRenameVolume_MT/Error : " + er.getMessage();
			throw new JPISException(JtsCode, message);
		}
	}

	/**
	 * Replaces the volume block size held in the volume block header, by reading and writing the
	 * header in place through handleToSMS. It uses the same header sizes and the same version 2.0
	 * skip as ISRenameVolume_MT.
	 */
	protected static void ISChangeVolBlockSize_MT(short VolumeId,int VolBlockId,short SiteId,String VolBlockPath,String SiteAddress,short PortId,short NewVolBlockSize,CSMSRqstr handleToSMS,String Version) throws JPISException
	{
		JPDBString	ImgFileName		= new JPDBString();
		String		message			= null;
	
		try
		{
			int Stat=0;
	
			// Prepare Sourc Image File name
			if (CPISGeneral.BuildImageFileName(VolumeId,VolBlockId,SiteId,(short)0,(short)0,Version,ImgFileName)==false)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISChangeVolBlockSize_MT", "Conversion failed while building Image File name", false, null);
				throw new JPISException(-6001,"ISChangeVolBlockSize_MT: Conversion failed while building Image File name");
			}
	
			// Get SMS Label and File Path form VolBlockPath
			JPDBString			SMSLabel			=			new JPDBString();
			JPDBString			SMSFilePath			=			new JPDBString();
			Stat=CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
			if(Stat!=0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISChangeVolBlockSize_MT", "Invalid SMS label length", false, null);
				throw new JPISException(-6001,"ISChangeVolBlockSize_MT: Invalid SMS label length");
			}
	
			short VolBlockHeader=0;
			// Hidden Rest File Header size
			if(Version.trim().equals("3.0"))
				VolBlockHeader=112;
			else if(Version.trim().equals("3.5") || Version.trim().equals("4.0"))
				VolBlockHeader=433;
			else
				VolBlockHeader=0;
	
			// Prepare full SMS File name
			SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);
	
			// Prepare filestructure
			CSMSFileStruct SMSFile=new CSMSFileStruct();
	
			// This overload takes no oneFormat or date, and the image name gets no cabinet prefix
			// here.
			SMSFile.SetAllAttributes(SMSFilePath.value,SMSLabel.value, 196609, 0, VolBlockHeader);
	
			// Version 2.0 has no header to rewrite
			if(!Version.trim().equals("2.0"))
			{
				// Read the volume block header
				byte [] outData=new byte [VolBlockHeader];
				Stat=handleToSMS.ReadFile(SMSFile,outData);
				if(Stat!=0)
				{
					CPISGeneral.ErrorLog_MT(1, Stat, "ISChangeVolBlockSize_MT/ReadFile", handleToSMS.m_errStr, false, null);
					throw new JPISException(Stat,"ISChangeVolBlockSize_MT: "+handleToSMS.m_errStr);
				}
	
				// Create RecoverVolBlock object
				JPISRecoverVolBlock VolBlkInfo =		new JPISRecoverVolBlock();
	
				// Convert streamed data to JPISRecoverVolBlock
				try
				{
					CPISGeneral.ConvertByteArrayToVolBlockInfo(outData,VolBlkInfo,Version);
				}
				catch (IOException e)
				{
					CPISGeneral.ErrorLog_MT(3, -6012, "ISChangeVolBlockSize_MT/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info " + e.getMessage(), false, null, e);
					throw new JPISException(-6012,"ISChangeVolBlockSize_MT/ConvertByteArrayToVolBlockInfo: Exception occured while preparing VolBlock info "+e.getMessage());
				}
	
				// Only the block size field changes. The rest of the header is rewritten
				// unchanged.
				VolBlkInfo.m_sVolBlockSize=NewVolBlockSize;
				// The attributes must be switched from the read value to the write value before
				// WriteFile.
				SMSFile.SetAllAttributes(SMSFilePath.value,SMSLabel.value, 196610, 0, VolBlockHeader);
	
				byte [] inData;
				try
				{
					inData=CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo,Version);
					if(Array.getLength(inData)!=VolBlockHeader)
					{
						CPISGeneral.ErrorLog_MT(3, -6001, "ISChangeVolBlockSize_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly", false, null);
						throw new JPISException(-6001,"ISChangeVolBlockSize_MT/ConvertVolBlockInfoToByteArray :Recovery info data not build properly");
					}
				}
				catch (IOException ISExcep)
				{
					// Unlike the other handlers, this one leaves the IOException text out of the
					// thrown message. It is available only through the logged exception.
					CPISGeneral.ErrorLog_MT(3, -6012, "ISChangeVolBlockSize_MT", "Exception occured while preparing Recovery info data", false, null, ISExcep);
					throw new JPISException(-6012,"ISChangeVolBlockSize_MT :Exception occured while preparing Recovery info data");
				}
	
				// Write back all the data to FS
				Stat=handleToSMS.WriteFile(SMSFile,inData);
	
				if(Stat!=0)
				{
					CPISGeneral.ErrorLog_MT(1, Stat, "ISChangeVolBlockSize_MT/WriteFile", handleToSMS.m_errStr, false, null);
					throw new JPISException(Stat,"ISChangeVolBlockSize_MT/WriteFile "+handleToSMS.m_errStr);
				}
			}
		}
		catch (Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISChangeVolBlockSize_MT/Exception", e.getMessage(), false, null, e);
			message = "ISChangeVolBlockSize_MT/Exception : " + e.getMessage();
			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISChangeVolBlockSize_MT/Error", er.getMessage(), false, null, er);
			message = "ISChangeVolBlockSize_MT/Error : " + er.getMessage();
			throw new JPISException(JtsCode, message);
		}
	}
	
}
