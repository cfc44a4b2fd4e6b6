package ISPack;
import ISPack.ISUtil.JPISCabinetName;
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
import java.text.SimpleDateFormat;
import java.util.Date;

public class CPISIOInterface implements JPISErrors,JPISConstants,SMSfOpenMode
{
	/**
	 * To create a new volume in home site given the volume block information.
	 * Splits the default volume path of the volume block information into an SMS label
	 * and a path relative to this label, and appends the image file name to that path.
	 * Obtains a remote requester object (i.e. new SMS connection) and writes the recovery
	 * information of the volume through it. Nothing is written for version 2.0.
	 *
	 * @param VolBlockInfo The volume block information.
	 * @param NewVolumeId Identifier of the new volume.
	 * @param HomeAdd Address of home site.
	 * @param HomePort Port number of home site.
	 * @param Version Image Master version number. e.g. 1.0, 2.0, etc.
	 * @param oneFormat 'Y' to prefix the image file name with the cabinet name and suffix it with "_v".
	 *
	 * @throws JPISException Throws an exception on failure.
	*/
	
	protected static void ISCreateVolume_MT(JPISRecoverVolBlock VolBlockInfo, short NewVolumeId, String HomeAdd,
                                            short HomePort, String Version,char oneFormat) throws JPISException
	{
		byte []      inData = null;
		CSMSRqstr    hRemote     = null;
		int          Stat;
		String       message         = null;
		JPDBString   ImgFileName     = new JPDBString();

		try {
			if(CPISGeneral.BuildImageFileName(NewVolumeId,0,VolBlockInfo.m_sHomeSite,(short)0,(short)0,
					                          Version,ImgFileName) == false) {
				Stat = -6001;

				CPISGeneral.ErrorLog_MT(3, Stat, "ISCreateVolume_MT/BuildImageFileName",
						                "Conversion failed while building Image File Name", false, null);
				message = "ISCreateVolume_MT/BuildImageFileName : " +
					      "Conversion failed while building Image File Name";
				throw new JPISException(Stat,message);
			}
			
			String CabinetName=JPISCabinetName.getCabinetName();
			if(oneFormat=='Y')
			{
				// The cabinet name is prefixed with no separator. For example, cabinet "CAB" and
				// image file name "X" give "CABX_v".
				ImgFileName.value =CabinetName+ImgFileName.value+"_v";
			}

				// Split label and file path from DefVolumePath
			JPDBString SMSLabel    = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			// A non-zero status is reported as an invalid SMS label length. The label and the
			// relative path are both returned through the JPDBString holders.
			int Stat1=CPISGeneral.ProcessSMSPath(VolBlockInfo.m_strDefVolumePath,SMSLabel,SMSFilePath);
			if(Stat1!=0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001,"ISCreateVolume_MT/ProcessSMSPath","Invalid SMS label length",false,null);
				message="ISCreateVolume_MT/ProcessSMSPath : "+"Invalid SMS label length";
				throw new JPISException(-6001,message);
			}

			// The image file name is appended directly, with no separator. ProcessSMSPath must
			// therefore return a path that already ends in its separator. For example, path "dir/"
			// and image file name "X" give "dir/X".
			SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);

			short VolBlockHeader=0;

			// Size in bytes of the recovery block each version must produce: 112 for "3.0", 433
			// for "3.5" and "4.0". Any other version keeps 0, so the length check below fails
			// unless the converted array is empty.
			if(Version.trim().equals("3.0"))
				VolBlockHeader=112;
			else if((Version.trim().equals("3.5") || (Version.trim().equals("4.0"))))
				VolBlockHeader=433;

			// Version 2.0 writes no recovery block at all. The image file name and SMS path are
			// still built and checked first, so bad input still fails.
			if (!Version.trim().equals("2.0"))
			 {
				// Get byte array of volblock information and exceute write image file operation.
				try{
				    inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlockInfo,Version);
					// Guards against a converter that does not match the size table above. The
					// same number is also passed as the header length when the file is written.
					if(Array.getLength(inData) != VolBlockHeader) {
						Stat = -6001;

						CPISGeneral.ErrorLog_MT(3, Stat, "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray",
						                 		"Recovery info data not build properly", false, null);

						message = "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray : " +
							      "Recovery info data not build properly ";
						throw new JPISException(Stat,message);
					}
				}catch(IOException ISExcep) {

					// An IOException from the conversion is reported as -6012, which separates it
					// from the -6001 size-mismatch error.
					Stat = -6012;

					CPISGeneral.ErrorLog_MT(3, Stat, "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray",
							                "Exception occured while building recovery info "+ ISExcep.getMessage(),
							                false, null,ISExcep);

					message = "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray : " +
						      "Exception occured while building recovery info " +ISExcep.getMessage();
			
					throw new JPISException(Stat,message);
				}	  

				CSMSFileStruct SMSImgFile = new CSMSFileStruct();
				SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value,
						                    65536, 0, VolBlockHeader);
				hRemote = new CSMSRqstr();

					// Connect to remote SMS
				ISConnectToRemoteSMS_MT(hRemote,HomeAdd,HomePort,false,null);
				Stat = hRemote.WriteFile(SMSImgFile,inData);
				if(Stat != 0) {
					CPISGeneral.ErrorLog_MT(1, Stat, "ISCreateVolume_MT/WriteFile", hRemote.m_errStr,
					                		false, null);
					message = "ISCreateVolume_MT/WriteFile : " + hRemote.m_errStr;
					// Disconnect before throwing, so a failed write does not leave the remote SMS
					// session open.
					ISDisconnectFromRemoteSMS_MT(hRemote,false,null);
					throw new JPISException(Stat,message);
				}

				ISDisconnectFromRemoteSMS_MT(hRemote,false,null);
			}	  


		}catch (Exception e) {

			// Any exception that reaches here is reported as -1000, whatever code it carried. This
			// includes a null Version or path, since both are dereferenced without a check.
			Stat = -1000;

			CPISGeneral.ErrorLog_MT(-1000, Stat, "ISCreateVolume_MT/Exception",
					                e.getMessage(), false, null,e);

			message = "ISCreateVolume_MT/Exception : " + e.getMessage();

			// hRemote is only non-null once a connection attempt has started, so earlier failures
			// skip the disconnect.
			if(hRemote != null)
				ISDisconnectFromRemoteSMS_MT(hRemote, false, null);   

			throw new JPISException(Stat,message);
		}catch(Error er) {

			Stat = -1000;

			CPISGeneral.ErrorLog_MT(-1000, Stat, "ISCreateVolume_MT/Error",
					                er.getMessage(), false, null,er);

			message = "ISCreateVolume_MT/Error : " + er.getMessage();

			if(hRemote != null)
				ISDisconnectFromRemoteSMS_MT(hRemote, false, null);

			throw new JPISException(Stat,message);       
		}

	}

	/**
	 * Same as the overload above, but the cabinet name is passed in rather than fetched. When
	 * SMSType is greater than 1, the block is stored through a CPISClient with JtsIsrvr instead of
	 * a direct SMS connection.
	 */
	protected static void ISCreateVolume_MT(JPISRecoverVolBlock VolBlockInfo, short NewVolumeId, String HomeAdd,
            short HomePort, String Version, String CabinetName,short SMSType,JtsImgSrvr JtsIsrvr,char oneFormat) throws JPISException
	{
		
		byte []      inData          = null;
		CSMSRqstr    hRemote         = null;
		int          Stat;
		String       message         = null;
		JPDBString   ImgFileName     = new JPDBString();

		try {
			if(CPISGeneral.BuildImageFileName(NewVolumeId,0,VolBlockInfo.m_sHomeSite,(short)0,(short)0,
					                          Version,ImgFileName) == false) {
				Stat = -6001;

				CPISGeneral.ErrorLog_MT(3, Stat, "ISCreateVolume_MT/BuildImageFileName",
						                "Conversion failed while building Image File Name", false, null);
				message = "ISCreateVolume_MT/BuildImageFileName : " +
					      "Conversion failed while building Image File Name";
				throw new JPISException(Stat,message);
			}
			
			
			if(oneFormat=='Y')
			{
				// Unlike the other overload, this one puts an underscore between the cabinet name
				// and the image file name. For example, cabinet "CAB" and image file name "X" give
				// "CAB_X_v".
				ImgFileName.value =CabinetName+"_"+ImgFileName.value+"_v";
			}

				// Split label and file path from DefVolumePath
			JPDBString SMSLabel    = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat1=CPISGeneral.ProcessSMSPath(VolBlockInfo.m_strDefVolumePath,SMSLabel,SMSFilePath);
			if(Stat1!=0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001,"ISCreateVolume_MT/ProcessSMSPath","Invalid SMS label length",false,null);
				message="ISCreateVolume_MT/ProcessSMSPath : "+"Invalid SMS label length";
				throw new JPISException(-6001,message);
			}

			SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);

			short VolBlockHeader=0;

			if(Version.trim().equals("3.0"))
				VolBlockHeader=112;
			else if((Version.trim().equals("3.5") || (Version.trim().equals("4.0"))))
				VolBlockHeader=433;

			if (!Version.trim().equals("2.0"))
			 {
				// Get byte array of volblock information and exceute write image file operation.
				try{
				    inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlockInfo,Version);
					if(Array.getLength(inData) != VolBlockHeader) {
						Stat = -6001;

						CPISGeneral.ErrorLog_MT(3, Stat, "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray",
						                 		"Recovery info data not build properly", false, null);

						message = "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray : " +
							      "Recovery info data not build properly ";
						throw new JPISException(Stat,message);
					}
				}catch(IOException ISExcep) {

					Stat = -6012;

					CPISGeneral.ErrorLog_MT(3, Stat, "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray",
							                "Exception occured while building recovery info "+ ISExcep.getMessage(),
							                false, null,ISExcep);

					message = "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray : " +
						      "Exception occured while building recovery info " +ISExcep.getMessage();
			
					throw new JPISException(Stat,message);
				}	  
				
				// For SMSType values of 0 and 1, the file is written directly to the remote SMS in
				// the else branch.
				if(SMSType > 1)// Other storage types are written through a CPISClient
				{
				 //To Write DH
					int lWriteOffset =0;
					// The offset is always 0 here. For cabinet "CAB" and path "dir/X", the name is
					// "cab_dir/X_0", since only the cabinet part is lower-cased.
					String strDestDocHeaderFileName = CabinetName.toLowerCase()+"_"+SMSFilePath.value+"_"+lWriteOffset;
					if(oneFormat=='Y')
					{
						// In one-format mode, the full SMS file path is used unchanged as the
						// header file name.
						strDestDocHeaderFileName=SMSFilePath.value;
					}
					String strDestDocImageFileName = null;
					CPISClient client = CPISClient.get(SMSType);
					// No image file name is passed, only the header file name, so only the header
					// data goes to the client.
					client.addDocument((String) null, VolBlockInfo.m_sHomeSite, inData, strDestDocImageFileName, strDestDocHeaderFileName, SMSLabel.value, CabinetName, JtsIsrvr, NewVolumeId, 0, 0, -1);
				}
				else
				{
					CSMSFileStruct SMSImgFile = new CSMSFileStruct();
					Date currentDate = new Date();
				    // Today's date in yyyy-MM-dd form, for example 2020-01-31. It is passed with
				    // the one-format flag to the extended SetAllAttributes.
				    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				    String dateString = dateFormat.format(currentDate);
					SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value,
							                    65536, 0, VolBlockHeader,String.valueOf(oneFormat),dateString);
					hRemote = new CSMSRqstr();

						// Connect to remote SMS
					ISConnectToRemoteSMS_MT(hRemote,HomeAdd,HomePort,false,null);
					
					Stat = hRemote.WriteFile(SMSImgFile,inData);
					if(Stat != 0) {
						CPISGeneral.ErrorLog_MT(1, Stat, "ISCreateVolume_MT/WriteFile", hRemote.m_errStr,
								                			false, null);
						message = "ISCreateVolume_MT/WriteFile : " + hRemote.m_errStr;
						ISDisconnectFromRemoteSMS_MT(hRemote,false,null);
						throw new JPISException(Stat,message);
					}

					ISDisconnectFromRemoteSMS_MT(hRemote,false,null);
				}
								  
			}	  


		}catch (Exception e) {

			Stat = -1000;

			CPISGeneral.ErrorLog_MT(-1000, Stat, "ISCreateVolume_MT/Exception",
					                e.getMessage(), false, null,e);

			message = "ISCreateVolume_MT/Exception : " + e.getMessage();

			if(hRemote != null)
				ISDisconnectFromRemoteSMS_MT(hRemote, false, null);   

			throw new JPISException(Stat,message);
		}catch(Error er) {

			Stat = -1000;

			CPISGeneral.ErrorLog_MT(-1000, Stat, "ISCreateVolume_MT/Error",
					                er.getMessage(), false, null,er);

			message = "ISCreateVolume_MT/Error : " + er.getMessage();

			if(hRemote != null)
				ISDisconnectFromRemoteSMS_MT(hRemote, false, null);

			throw new JPISException(Stat,message);       
		}

	}

}
