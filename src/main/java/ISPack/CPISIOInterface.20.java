package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;

/**
 * Writes document images and volume block headers to volume block files held at remote sites,
 * through a CSMSRqstr connection to the remote SMS.
 */
public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{
	/**
	  * Adds a document (image file) to a volume block stored at a remote site.
	  * The contents of the local file are written through the remote SMS after the
	  * recovery info area, and the recovery info is written at the document offset.
	  * <br>
	  * @param	VolumeId		-	Volume Id, to which the volume block belongs
	  * @param	HomeSite		-	Id of the site, to which the volume block belongs
	  * @param	VolBlockId		-	Volume Block Id, to which the document is to be added
	  * @param	VolBlockPath	-	Path of the volume block, to which the document is to be added
	  * @param	DocInfo			-	Recovery info data structure of the document
	  * @param	DocDBInfo		-	Document info data structure
	  * @param	FileName		-	Name of the file containing image, to be added to the volume block
	  * @param	DocOffset		-	Document offset within the volume block, at which data will be stored.
	  * @param  HomeAdd			-   Address of the remote site at which volume block is stored.
	  * @param  HomePort		-	Port of the remote SMS
	  * @param	Version			-	Version of the volume block
	  */
	protected void ISAddDoc1_MT(	short VolumeId,
									short HomeSite,
									int VolBlockId,
									String VolBlockPath,
									JPISRecoverDoc DocInfo,
									JPDBRecoverDocData DocDBInfo,
									String  FileName,
									int DocOffset,
						            String HomeAdd,
									short  HomePort,
                                    String Version	)	throws JPISException
	{
		CSMSRqstr hRemoteSMS = null;
		String message = null;
		JPDBString ImgFileName = new JPDBString();

		try
		{
 			// build image file name
			if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, HomeSite, (short)0, (short)0, Version, ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISAddDoc1_MT", "Conversion failed while building Image File name", false, null);
				message = "ISAddDoc1_MT : Conversion failed while building Image File name";
				throw new JPISException(-6001, message);
			}

            // Build SMS file path
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);

			if(Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISAddDoc1_MT", "Invalid SMS label length", false, null);
				message = "ISAddDoc1_MT : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}

			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			int lWriteOffset = DocOffset;
			int	lDocSize = DocInfo.m_nDocSize;
			// The converted recovery info must be exactly this many bytes, because the document
			// data is written this far past DocOffset.
			int	lRecoverSize = 965;
			byte recData[];

			try
			{
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo, DocDBInfo);
				if (Array.getLength(recData) != lRecoverSize)
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISAddDoc1_MT", "Recovery info data not build properly", false, null);
					message = "ISAddDoc1_MT : Recovery info data not build properly";
					throw new JPISException(-6001, message);
				}
			}
			catch(IOException ISExcep)
			{
				CPISGeneral.ErrorLog_MT(3, -6012, "ISAddDoc1_MT", "Exception occured while building recovery info data " + ISExcep.getMessage(), false, null, ISExcep);
				message = "ISAddDoc1_MT : Exception occured while building recovery info data " + ISExcep.getMessage();
				throw new JPISException(-6012, message);
			}
			catch(NullPointerException e)
			{
				CPISGeneral.ErrorLog_MT(3, -6020, "ISAddDoc1_MT", "Null values while parsing recovery info", false, null, e);
				message = "ISAddDoc1_MT : Null values while parsing recovery info";
				throw new JPISException(-6020, message);
			}

			// open local file & return handle to it
			File hFile = new File(FileName);
			// open the file using File InputStream
			FileInputStream freadStream;

			try
			{
				freadStream = new FileInputStream(hFile);
			}
			catch(FileNotFoundException ISExcep)
			{
				CPISGeneral.ErrorLog_MT(4, -7000, "ISAddDoc1_MT", "File not found " + FileName + " " + ISExcep.getMessage(), false, null, ISExcep);
				message = "ISAddDoc1_MT : File not found " + FileName + " " + ISExcep.getMessage();
				throw new JPISException(-7000, message);
			}

			// The number of bytes written is taken from DocInfo.m_nDocSize, not from the file, so
			// the two must match. If the size is 0, no data is written and only the recovery info
			// is.
			if(lDocSize != hFile.length())
			{
				CPISGeneral.ErrorLog_MT(4, -7000, "ISAddDoc1_MT", "Size of File to be added has been changed during operation " + FileName, false, null);
				// close local file, now
				freadStream.close();

				message = "ISAddDoc1_MT : Size of File to be added has been changed during operation " + FileName;
				throw new JPISException(-7000, message);
			}

			// initialize SMSFileStruct structure
			CSMSFileStruct SMSFile = new CSMSFileStruct();
			// The same file structure is used for every write; only m_nOffset and m_nSize change
			// between calls.
			SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);

			hRemoteSMS = new CSMSRqstr();
			// The connection is opened only after the local checks pass, so errors before this
			// point have no remote connection to close.
			ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort, false, null);

			int SMSStat;

			// document data starts after the recovery info
			lWriteOffset += lRecoverSize;

		  	// Data is sent in chunks of 634880 bytes, then one shorter write for the rest. For
		  	// example, with DocOffset 1000 and a size of 1,500,000, the chunks go to offsets 1965
		  	// and 636845, and the last 230,240 bytes go to 1,271,725.
		  	while(lDocSize >= 634880)
			{
				try
				{
					byte[] inData = new byte[634880];

					// A short read is treated as a failure. The chunk is never written partly.
					int lStat = readDataFromFile(freadStream, inData);
					if(lStat != 634880)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(4, -7000, "ISAddDoc1_MT", "Unable to read data from the File " + FileName, false, null);
						// close local file, now
						freadStream.close();

						message = "ISAddDoc1_MT : Unable to read data from the File " + FileName;
						throw new JPISException(-7000, message);
					}

					// update file size and offset
					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = 634880;

					SMSStat = hRemoteSMS.WriteFile(SMSFile, inData);
					if(SMSStat != 0)
					{
						// The SMS error text is read before disconnecting, while the handle still
						// holds it.
						String mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(1, SMSStat, "ISAddDoc1_MT/WriteFile", mess, false, null);
						// close local file, now
						freadStream.close();

						message = "ISAddDoc1_MT : " + mess;
						throw new JPISException(SMSStat, message);
					}

					// advance the write offset
					lWriteOffset += 634880;

					// decrement the size
					lDocSize -= 634880;
				}
				catch(IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(4, -6012, "ISAddDoc1_MT", "Exception occured while reading from the file " + FileName + " " + ISExcep.getMessage(), false, null, ISExcep);
					message = "ISAddDoc1_MT : Exception occured while reading from the file " + FileName + " " + ISExcep.getMessage();
					throw new JPISException(-6012, message);
				}
		   	} // while

			// write the remaining data, if any
			if ((lDocSize > 0) && (lDocSize < 634880))
			{
				// The buffer is sized to the remainder, so readDataFromFile must fill it exactly.
				byte[] inData = new byte[lDocSize];

				try
				{
					int lStat = readDataFromFile(freadStream, inData);
					if(lStat != lDocSize)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(4, -7000, "ISAddDoc1_MT", "Unable to read data from the File " + FileName, false, null);
						// close local file, now
						freadStream.close();

						message = "ISAddDoc1_MT : Unable to read data from the File " + FileName;
						throw new JPISException(-7000, message);
					}

					// update file size and offset
					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = lDocSize;

					SMSStat = hRemoteSMS.WriteFile(SMSFile, inData);
					if(SMSStat != 0)
					{
						String mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(1, SMSStat, "ISAddDoc1_MT/WriteFile", mess, false, null);
						// close local file, now
						freadStream.close();

						message = "ISAddDoc1_MT : " + mess;
						throw new JPISException(SMSStat, message);
					}
				}
				catch(IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(4, -6012, "ISAddDoc1_MT", "Exception occured while reading from the file " + FileName + " " + ISExcep.getMessage(), false, null, ISExcep);
					message = "ISAddDoc1_MT : Exception occured while reading from the file " + FileName + " " + ISExcep.getMessage();
					throw new JPISException(-6012, message);
				}
			}

			// before closing the connection, write the recovery info into the vol block

			// update file size and offset
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = lRecoverSize;

			// The recovery info is written only after all document data has been written, so any
			// failed read or write throws before it. It goes at DocOffset itself, in the 965 bytes
			// kept free ahead of the data.
			SMSStat = hRemoteSMS.WriteFile(SMSFile, recData);
			if(SMSStat != 0)
			{
				String mess = new String(hRemoteSMS.m_errStr);
				mess = mess + " " + SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				CPISGeneral.ErrorLog_MT(1, SMSStat, "ISAddDoc1_MT/WriteFile", mess, false, null);
				// close local file, now
				freadStream.close();

				message = "ISAddDoc1_MT/WriteFile : " + mess;
				throw new JPISException(SMSStat, message);
			}

			// disconnect from the SMS
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

			// close local file, now
			try
			{
				freadStream.close();
			}
			catch(IOException ISExcep)
			{
				CPISGeneral.ErrorLog_MT(4, -6012, "ISAddDoc1_MT", "Exception occured while closing the file " + FileName + " " + ISExcep.getMessage(), false, null, ISExcep);
				message = "ISAddDoc1_MT : Exception occured while closing the file " + FileName + " " + ISExcep.getMessage();
				throw new JPISException(-6012, message);
			}
		}
		catch(Exception e)
		{
  			// Every exception from the try block ends here, including the JPISException thrown
  			// above, so it is rethrown with code -1000 and the message prefixed with
  			// "ISAddDoc1_MT/Exception : ".
  			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "ISAddDoc1_MT/Exception", e.getMessage(), false, null, e);
			message = "ISAddDoc1_MT/Exception : " + e.getMessage();
			// just close the remote sms connection
			if(hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

  			throw new JPISException(JtsCode, message);
  		}
		catch(Error er)
		{
  			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "ISAddDoc1_MT/Error", er.getMessage(), false, null, er);
			message = "ISAddDoc1_MT/Error : " + er.getMessage();
			// just close the remote sms connection
			if(hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

  			throw new JPISException(JtsCode, message);
  		}
	}

	/**
	  * Writes the header of an intermediate volume block at a remote site, built from the
	  * volume block recovery info. For version "2.0" no header is written.
	  * <br>
	  * @param	VolumeId			-	(input) Volume Id, to which the volume block belongs
	  * @param	RepSite				-	(input) Id of the site, used to build the image file name
	  * @param	RemoteVolBlockInfo	-	(input) Recovery info of the volume block
	  * @param	hRemoteSMS			-	(input) Connected remote SMS handle, or null to connect here
	  * @param	RemoteSiteAdd		-	(input) Address of the remote site, used when hRemoteSMS is null
	  * @param  PortId				-	(input) Port of the remote SMS
	  * @param	VolBlockId			-	(input) Volume Block Id
	  * @param	Version				-	(input) Version of the volume block
	  * @param	RepLogFlag			-	(input) Replication Log enable/disable Flag
	  * @param	repLogFile			-	(input) Replication Log File
	  */
	public static void ISCreateIntermediateVolBlock1_MT(	short  VolumeId,
										short RepSite,
										JPISRecoverVolBlock RemoteVolBlockInfo,
										CSMSRqstr hRemoteSMS,
										String RemoteSiteAdd,
										short PortId,
										int VolBlockId,
										String Version,
										boolean RepLogFlag,
										RandomAccessFile repLogFile	)	throws JPISException
	{
		CSMSRqstr LhRemoteSMS = null;
		String message = null;
		// This is set only when the connection was opened here. A handle passed in by the caller
		// is not disconnected on the normal and checked error paths.
		boolean SMSCloseConFlag = false;

		try
		{
			if((PortId < 0) || (PortId > 65535))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateIntermediateVolBlock1_MT", "Invalid PortId specified for SMS.", RepLogFlag, repLogFile);
				message = "Invalid PortId : " + PortId + " specified for SMS.";
				throw new JPISException(-6001, message);
			}
			else
			{
				// Either a connected handle or an address to connect to is required.
				if((hRemoteSMS == null) && (RemoteSiteAdd == null))
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateIntermediateVolBlock1_MT", "Invalid Socket Handle or Connection parameters to connect to SMS.", RepLogFlag, repLogFile);
					message = "Invalid Socket Handle or Connection parameters to connect to SMS.";
					throw new JPISException(-6001, message);
				}
				else
				{
					if(hRemoteSMS == null) 
					{
						try
						{
							LhRemoteSMS = new CSMSRqstr(); 
							ISConnectToRemoteSMS_MT(LhRemoteSMS, RemoteSiteAdd, PortId, RepLogFlag, repLogFile);
							SMSCloseConFlag = true;
						}
						catch(JPISException SMSExcep)
						{
							// This stays null, so the outer catch does not try to disconnect a
							// connection that never opened.
							LhRemoteSMS = null;
							int SMSCode = SMSExcep.m_nError;
							CPISGeneral.ErrorLog_MT(1, SMSCode, "ISCreateIntermediateVolBlock1_MT", SMSExcep.m_strMsg, RepLogFlag, repLogFile, SMSExcep);
                            message = SMSExcep.m_strMsg;
			                throw new JPISException(SMSCode, message);
            			}
					}
        			else
						LhRemoteSMS = hRemoteSMS; 
       			}
    		}

			// build the image file name and the SMS file path of the volume block
			JPDBString ImgFileName = new JPDBString();
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, RepSite, (short)0, (short)0, Version, ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateIntermediateVolBlock1_MT", "Conversion failed while building Image File name", RepLogFlag, repLogFile);
				message = "Conversion failed while building Image File name";
				if(SMSCloseConFlag)
					ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);
				throw new JPISException(-6001, message);
			}

			// The path comes from the default volume path in the recovery info, not from a
			// parameter.
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath);
			if(Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateIntermediateVolBlock1_MT", "Invalid SMS label length", RepLogFlag, repLogFile);
				message = "Invalid SMS label length";
				if(SMSCloseConFlag)
					ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);

				throw new JPISException(-6001, message);
			}

			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			short VolBlockHeader;

			// The expected header length depends on the version: "3.0" gives 112 bytes, "3.5" and
			// "4.0" give 433, and any other version gives 0. Version must not be null, or trim
			// throws and the call fails with code -1000.
			if(Version.trim().equals("3.0"))
        		VolBlockHeader = 112;
			else if((Version.trim().equals("3.5")) || (Version.trim().equals("4.0")))
        		VolBlockHeader = 433;
			else
        		VolBlockHeader = 0;

       		// Version "2.0" writes no header; the method then only checks the connection, the
       		// image file name and the SMS path.
       		if(!(Version.trim().equals("2.0")))
       		{
        		byte[] inData;
    
        		try
        		{
                    		inData = CPISGeneral.ConvertVolBlockInfoToByteArray(RemoteVolBlockInfo, Version);
                    		// The converted header must have exactly the length picked above,
                    		// since the write size is set to VolBlockHeader.
                    		if (Array.getLength(inData) != VolBlockHeader)
                    		{
                            CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateIntermediateVolBlock1_MT", "Recovery info data not build properly", RepLogFlag, repLogFile);
                            message = "Recovery info data not build properly";
                            if(SMSCloseConFlag)
                                ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);

							throw new JPISException(-6001, message);
						}
        		}
        		catch(IOException ISExcep)
        		{
                    		CPISGeneral.ErrorLog_MT(3, -6012, "ISCreateIntermediateVolBlock1_MT", "Exception occured while building recovery info data " + ISExcep.getMessage(), RepLogFlag, repLogFile, ISExcep);
                    		message = "Exception occured while building recovery info data " + ISExcep.getMessage();
                    		if(SMSCloseConFlag)
                            	ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);

                    	throw new JPISException(-6012, message);
        		}

       			// write the volume block header through the SMS
        		CSMSFileStruct SMSImgFile = new CSMSFileStruct();
        		// The header is written at offset 0 of the volume block file.
        		SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 65536, 0, VolBlockHeader);

        		int SMSStat = LhRemoteSMS.WriteFile(SMSImgFile, inData);

        		if(SMSStat != 0)
        		{
					switch(SMSStat)
					{
						// file does not exist yet: retry with a create open mode
						case 80		:
						{
							// The retry keeps the same offset, size and data; only the open mode
							// changes. A second failure is thrown with the SMS code.
							SMSImgFile.m_nOpenMode = 196609;
							SMSStat = LhRemoteSMS.WriteFile(SMSImgFile, inData);

							if(SMSStat != 0)
							{
    								String mess = new String(LhRemoteSMS.m_errStr);
                                	CPISGeneral.ErrorLog_MT(1, SMSStat, "ISCreateIntermediateVolBlock1_MT/WriteFile", mess, RepLogFlag, repLogFile);
 								if(SMSCloseConFlag)
	    							ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);

                                message = mess;
    							throw new JPISException(SMSStat, message);
                       		}
                       	}
                       	break;

                       	default :
                       	{
                            	String mess = new String(LhRemoteSMS.m_errStr);

                            	CPISGeneral.ErrorLog_MT(1, SMSStat, "ISCreateIntermediateVolBlock1_MT/WriteFile", mess, RepLogFlag, repLogFile);
 						 	if(SMSCloseConFlag)
		 					   	ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);

                            	message = mess;
                            	throw new JPISException(SMSStat, message);
                      	}
					}
				}

				if(SMSCloseConFlag)
					ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);
            }

            return;
		}
		catch(Exception e)
		{
  			// As in ISAddDoc1_MT, every exception from the try block, including JPISException, is
  			// rethrown with code -1000. Logging here ignores RepLogFlag and repLogFile.
  			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "ISCreateIntermediateVolBlock1_MT/Exception", e.getMessage(), false, null, e);
			message = "ISCreateIntermediateVolBlock1_MT/Exception : " + e.getMessage();
			// just close the remote sms connection
			if(LhRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, false, null);

  			throw new JPISException(JtsCode, message);
  		}
		catch(Error er)
		{
  			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "ISCreateIntermediateVolBlock1_MT/Error", er.getMessage(), false, null, er);
			message = "ISCreateIntermediateVolBlock1_MT/Error : " + er.getMessage();
			// just close the remote sms connection
			if(LhRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, false, null);

  			throw new JPISException(JtsCode, message);
  		}
	}
}
