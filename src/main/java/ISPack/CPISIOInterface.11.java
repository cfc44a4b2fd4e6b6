package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverDoc;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;

/**
 * This class defines methods for doing operations on image server volume blocks,
 * such as adding a document to a volume block.
 */
public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{
	
	/**
	 * This count covers every attempt at a content chunk write, including the first. With 5, a
	 * chunk is tried at most five times, with four reconnects in between.
	 */
	private static int NO_OF_RETRYS = 5;
	
	/**
	 * The method takes the VolBlockId, vol path and document contents and adds
	 * the document to the volume block. The document contents are written to
	 * the SMS file in chunks, followed by the recovery information.
	 * This is an MT Safe method i.e., every time a remote SMS is initialised.
	 * 
	 * @param VolumeId
	 *            Volume Id of the doc to be added.
	 * @param VolBlockPath
	 *            Volume Path of the doc to be added.
	 * @param DocInfo
	 *            Recovery Doc to be added.
	 * @param DocDBInfo
	 *            Recovery DB Doc to added.
	 * @param FileName
	 *            Name of file from where to pick up the contents to be added to
	 *            the Volume Block
	 * @param HomeAdd
	 *            The image server to which the volume block belongs.
	 * @param HomePort
	 *            The port number of the image server to which volume block
	 *            belongs.
	 * @param Version
	 *            Version number
	 * @param oDocIndex
	 *            Stores Document  Index
	 * @param FileExt
	 *            Stores File Extension
	 * @param oneDocumentPerPNFileFlag
	 *            Flag to indicate only one document per PN
	 * @exception JPISException
	 *                on error condition
	 */
	public static void ISAddDoc_MT(short VolumeId, short HomeSite,
			int VolBlockId, String VolBlockPath, JPISRecoverDoc DocInfo,
			JPDBRecoverDocData DocDBInfo, String FileName, int DocOffset,
			String HomeAdd, short HomePort, String Version,JPDBInteger oDocIndex,
			String FileExt,String FileType,JPDBString oneDocumentPerPNFileFlag)
			throws JPISException
	{

		long time1 = 0;
		long time2 = 0;
		long time3 = 0;
		long time4 = 0;
		long time5 = 0;
		long time6 = 0;
		long time7 = 0;
		long time8 = 0;
		long endtime = 0;
	
		time1 = System.currentTimeMillis();
		
		if (CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog("",
					"ISAddDoc_MT = After entering ISAddDoc_MT:\r\n\t"
							+ "<VolumeId>" + VolumeId + "</VolumeId> "
							+ "<VolBlockId>" + VolBlockId + "</VolBlockId> "
							+ "<HomeSite>" + HomeSite + "</HomeSite> "
							+ "<FileName>" + FileName + "</FileName>");
		}
		
		byte[] recData;

		String message = null;

		int lExpandSize = 0;
		int lWriteOffset = 0;

		int lReadSize = 0;
		int lDocSize = 0;
		int lRecoverSize = 0;
		int lStat = 0;
		int SMSStat = 0;
		CSMSRqstr hRemoteSMS = null;
        // This buffer is reused for every full chunk, so its length must stay equal to the chunk
        // size used in the copy loop.
        byte[] inData = new byte[634880];
		
		JPDBString ImgFileName = new JPDBString();

		try
		{
            //	Construct the image file name.
			if (CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, HomeSite,
					(short) 0, (short) 0, Version, ImgFileName) == false)
			{
				CPISGeneral.ErrorLog_MT(
						3,
						-6001,
						"ISAddDoc_MT/BuildImageFileName",
						"Conversion failed while building Image File Name",
						false, null);
				message = "ISAddDoc_MT/BuildImageFileName : Conversion failed while building Image File Name ";
				throw new JPISException(-6001,
						message);
			}
			
		//	Get SMS label and the remaining SMS file path.
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			
			// Any nonzero status from splitting VolBlockPath is reported as an invalid label
			// length. The error code is -6001.
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel,
					SMSFilePath);
				
			time2 = System.currentTimeMillis();
			
			if (CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog("",
						"ISAddDoc_MT = After ProcessSMSPath:\r\n\t"
								+ "<VolumeId>" + VolumeId + "</VolumeId> "
								+ "<VolBlockId>" + VolBlockId
								+ "</VolBlockId> " + "<HomeSite>" + HomeSite
								+ "</HomeSite> " + "<FileName>" + FileName
								+ "</FileName>");
			}

			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3,
						-6001,
						"ISAddDoc_MT/ProcessSMSPath",
						"Invalid SMS label length", false, null);
				message = "ISAddDoc_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001,
						message);
			}
			
			// The SMS file path is the path part of VolBlockPath followed by the image file name
			// built above. For per-document files, the index and suffix are added to this combined
			// path.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			
			lWriteOffset = DocOffset;
			lDocSize = DocInfo.m_nDocSize;
			// The recovery record has a fixed length. ConvertRecoveryInfoToByteArray must return
			// exactly this many bytes or the add is rejected, so the two sizes must change
			// together.
			lRecoverSize = 965;
			lReadSize = lDocSize + lRecoverSize;
			lExpandSize = lWriteOffset + lDocSize + lRecoverSize;
			
			try
			{
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,
						DocDBInfo);
				// Rejecting a record of the wrong length here keeps a short or long record from
				// spilling over the document bytes, which begin right after it.
				if ( Array.getLength(recData) != lRecoverSize)
				{
					CPISGeneral
							.ErrorLog_MT(
									3,
									-6001,
									"ISAddDoc_MT/ConvertRecoveryInfoToByteArray",
									"Recovery info data not build properly",
									false, null);
					message = "ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Recovery info data not build properly";
					throw new JPISException(
							-6001, message);
				}

			}
			catch (IOException ISExcep)
			{
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6012,
								"ISAddDoc_MT/ConvertRecoveryInfoToByteArray",
								"Exception occured while building recovery info "
										+ ISExcep.getMessage(), false, null,
								ISExcep);
				message = "ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Exception occured while building recovery info "
						+ ISExcep.getMessage();
				throw new JPISException(-6012,
						message);
			}
			catch (NullPointerException e)
			{
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6020,
								"ISAddDoc_MT/ConvertRecoveryInfoToByteArray",
								"Null values while parsing recovery info",
								false, null, e);
				message = "ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Null values while parsing recovery info";
				throw new JPISException(-6020,
						message);
			}
			
			time3 = System.currentTimeMillis();
			
			if (CImageServer.IsDebugLogEnabled)
			{
				CImageServer
						.writeImageServerDebugLog(
								"",
								"ISAddDoc_MT = After ConvertRecoveryInfoToByteArray:\r\n\t"
										+ "<VolumeId>" + VolumeId
										+ "</VolumeId> " + "<VolBlockId>"
										+ VolBlockId + "</VolBlockId> "
										+ "<HomeSite>" + HomeSite
										+ "</HomeSite> " + "<FileName>"
										+ FileName + "</FileName>");
			}
			
		//	Open remote SMS - before opening SMS file need to initialise SMS
			hRemoteSMS = new CSMSRqstr();
			// A new connection is opened for every call and never shared between calls. That is
			// what lets concurrent adds run independently.
			ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort, false,
					null);

			time4 = System.currentTimeMillis();
			
			if (CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog("",
						"ISAddDoc_MT = After ISConnectToRemoteSMS_MT:\r\n"
								+ "\t<VolumeId>" + VolumeId + "</VolumeId> "
								+ "<VolBlockId>" + VolBlockId + "</VolBlockId> "
								+ "<HomeSite>" + HomeSite + "</HomeSite> "
								+ "<FileName>" + FileName + "</FileName>");
			}
			
			//	Open the file from which document contents have to be read.
			File hFile = new File(FileName);
			FileInputStream freadStream;
			// The stream is not closed by a finally block. Every early exit from here on closes it
			// and disconnects from the remote SMS itself, so any new exit path must do the same.
			try
			{
				freadStream = new FileInputStream(hFile);
			}
			catch (FileNotFoundException ISExcep)
			{
				//	Close the remote SMS
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				CPISGeneral.ErrorLog_MT(4,
						-7000, "ISAddDoc_MT",
						"File not found" + FileName + " "
								+ ISExcep.getMessage(), false, null, ISExcep);
				message = "ISAddDoc_MT : File " + FileName + " not found";
				throw new JPISException(-7000,
						message);
			}
			
			//	Check file size

			if (lDocSize != hFile.length())
			{
				//	File size has changed during the operation.
				CPISGeneral
						.ErrorLog_MT(
								4,
								-7000,
								"ISAddDoc_MT",
								"Size of File to be added has been changed during operation"
										+ FileName, false, null);
				try
				{
					if (freadStream != null)
					{
						freadStream.close();
					}
				}
				catch (IOException e)
				{
					CImageServer.writeErrorLog("", "", e);
				}
				//	Close the remote SMS
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				message = "ISAddDoc_MT : Size of File to be added has been changed during operation "
						+ FileName;
				throw new JPISException(-7000,
						message);
			}
			
			// Only "Y" sets the flag, in any letter case. Any other value, including an empty
			// string, selects the shared file. A null value throws a NullPointerException, which
			// the outer catch reports as -1000.
			boolean oneDocPerPNFile= oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y");
			
			CSMSFileStruct SMSFile;

			// In the shared volume block file, each entry takes DocOffset + 965 + doc size bytes.
			// The 965-byte recovery record sits at DocOffset and the content starts right after
			// it. For example, with DocOffset 10000, content begins at 10965.
			if (!"V".equals(FileType) 
					&& !"U".equals(FileType) 
					&& !oneDocPerPNFile)
			{
				SMSFile = new CSMSFileStruct();
				SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value,
						196610);
				// Content is written after the recovery slot. The slot itself is filled last, at
				// DocOffset, once all content has been written.
				lWriteOffset = lWriteOffset + lRecoverSize;
			}
			else
			{
				// With type "V" or "U", or with the one-document-per-PN flag, each document goes
				// to its own file and content starts at offset 0. Types "V" and "U" are named
				// path_index.FileExt. Other types are named path_index_d.
				String strFileName="";
				if ( !"V".equals(FileType) 
						&& !"U".equals(FileType))
				{
					StringBuffer sBuffer=new StringBuffer(SMSFilePath.value);
					sBuffer.append("_");
					sBuffer.append(oDocIndex);
					sBuffer.append("_d");
					strFileName=sBuffer.toString();
				}
				else
				{	
					strFileName=new StringBuilder(SMSFilePath.value).append("_").append(oDocIndex).append(".").append(FileExt).toString();
				}
				SMSFile = new CSMSFileStruct();
				SMSFile.SetFileAttributes(strFileName, SMSLabel.value, 65536);
				lWriteOffset=0;
			}

			time5 = System.currentTimeMillis();
			
			if (CImageServer.IsDebugLogEnabled)
			{
				CImageServer
						.writeImageServerDebugLog(
								"",
								"ISAddDoc_MT = After setting SMSFileAttributes:\r\n\t"
										+ "<VolumeId>" + VolumeId
										+ "</VolumeId> " + "<VolBlockId>"
										+ VolBlockId + "</VolBlockId> "
										+ "<HomeSite>" + HomeSite
										+ "</HomeSite> " + "<FileName>"
										+ FileName + "</FileName>");
			}
			
		//	Copy the contents from the FILE into SMS
			while (lDocSize >= 634880)
			{
				try
				{
					lStat = CPISIOInterface.readDataFromFile(freadStream,
							inData);
					// A short read of a full chunk means the file ended early. The add stops
					// rather than writing a partly filled buffer.
					if (lStat != 634880)
					{
						//	Error - different amount of data read.
						//	Close the remote SMS
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(4,
								-7000,
								"ISAddDoc_MT",
								"Unable to read data from the File"
										+ FileName, false, null);
						freadStream.close();
						message = "ISAddDoc_MT : Unable to read data from the File"
								+ FileName;
						throw new JPISException(
								-7000, message);
					}

					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = 634880;
					
		        	if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog("",
								"ISAddDoc_MT = Before WriteFile:\r\n\t"
										+ "<VolumeId>" + VolumeId
										+ "</VolumeId> " + "<VolBlockId>"
										+ VolBlockId + "</VolBlockId> "
										+ "<HomeSite>" + HomeSite
										+ "</HomeSite> " + "<FileName>"
										+ FileName + "</FileName>");
					}
					
					// Each chunk gets up to NO_OF_RETRYS write attempts. After a failed attempt,
					// except the last, the connection is dropped and a new CSMSRqstr is connected.
					// The same chunk is then rewritten at the same offset, so a retry never
					// advances lWriteOffset.
					for (int count = 0; count < NO_OF_RETRYS; count++)
					{
						SMSStat = hRemoteSMS.WriteFile(SMSFile, inData);
	
						if (SMSStat == 0)
						{
							//	Write to SMS - SUCCESSFUL
							break;
						}
						else
						{
							String mess;
							// On the last attempt, the SMS status code itself becomes the
							// exception code. The remote error text and the target file name form
							// the message.
							if (count < NO_OF_RETRYS - 1)
							{
								//Disconnecting from Remote SMS
								ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
								//Creating and Connecting to Remote SMS.
								hRemoteSMS = new CSMSRqstr();
								// hRemoteSMS is replaced here, so all later writes and the final
								// disconnect use the new connection.
								ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort, false,
										null);
								if (CImageServer.IsDebugLogEnabled)
								{
									CImageServer.writeImageServerDebugLog(
											"", 
											"ISAddDoc_MT = WriteFile failed, re-trying:\r\n\t"
													+ "<VolumeId>"
													+ VolumeId
													+ "</VolumeId> "
													+ "<VolBlockId>"
													+ VolBlockId
													+ "</VolBlockId> "
													+ "<HomeSite>"
													+ HomeSite
													+ "</HomeSite> "
													+ "<FileName>"
													+ FileName
													+ "</FileName> <SMSStat>"
													+ SMSStat + "</SMSStat>");
								}
							}
							else
							{
								if (CImageServer.IsDebugLogEnabled)
								{
									CImageServer
									.writeImageServerDebugLog(
											"",
											"ISAddDoc_MT = WriteFile failed:\r\n\t"
													+ "<VolumeId>" + VolumeId
													+ "</VolumeId> " + "<VolBlockId>"
													+ VolBlockId
													+ "</VolBlockId> " + "<HomeSite>"
													+ HomeSite + "</HomeSite> "
													+ "<FileName>" + FileName
													+ "</FileName> <SMSStat>"
													+ SMSStat + "</SMSStat>");
								}
								
								
								mess = new String(hRemoteSMS.m_errStr);
								mess = mess + " " + SMSFile.m_sFileName;
								//	Error occured while writting to remote SMS. Close the remote SMS.
								ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
								CPISGeneral.ErrorLog_MT(1, SMSStat,
										"ISAddDoc_MT/WriteFile", mess, false, null);
								freadStream.close();
								message = "ISAddDoc_MT/WriteFile : " + mess;
								throw new JPISException(SMSStat, message);
							}
						}	
					}
					
					if (CImageServer.IsDebugLogEnabled)
		        	{
						CImageServer.writeImageServerDebugLog("",
								"ISAddDoc_MT = After WriteFile:\r\n\t"
										+ "<VolumeId>" + VolumeId+ "</VolumeId> "
										+ "<VolBlockId>" + VolBlockId+ "</VolBlockId> "
										+ "<HomeSite>" + HomeSite+ "</HomeSite> "
										+ "<FileName>" + FileName
										+ "</FileName>");
		        	}
					
					// The offset and the remaining size advance only after a successful write. A
					// failed write never reaches this point.
					lWriteOffset = lWriteOffset + 634880;
					lDocSize = lDocSize - 634880;
					
				}
				catch (IOException ISExcep)
				{
					if (CImageServer.IsDebugLogEnabled)
		        	{
						CImageServer.writeImageServerDebugLog("",
								"ISAddDoc_MT = Exception in WriteFile:\r\n\t"
										+ "<VolumeId>" + VolumeId+ "</VolumeId> "
										+ "<VolBlockId>" + VolBlockId+ "</VolBlockId> "
										+ "<HomeSite>" + HomeSite+ "</HomeSite> "
										+ "<FileName>" + FileName
										+ "</FileName>");
		        	}
					//	Error occured. So close the remote SMS
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(4,
							-6012, "ISAddDoc_MT",
							"Exception occured while reading from the file"
									+ FileName + " " + ISExcep.getMessage(),
							false, null, ISExcep);
					try
					{
						if (freadStream != null)
						{
							freadStream.close();
						}
					}
					catch (IOException e)
					{
						CImageServer.writeErrorLog("", "", e);
					}
					message = "ISAddDoc_MT : Exception occured while reading from the file"
							+ FileName + " " + ISExcep.getMessage();
					throw new JPISException(-6012,
							message);
				}
			}
			time6 = System.currentTimeMillis();
			//	Read whatever left and move it into SMS.
			if (lDocSize > 0 && lDocSize < 634880)
			{
				// The buffer is sized exactly to the remainder, so a successful read fills it
				// completely and the length check below is exact.
				inData = new byte[lDocSize];
				try
				{
					lStat = CPISIOInterface.readDataFromFile(freadStream,
							inData);
					if (lStat != lDocSize)
					{
						//	Error - different amount of data read. Close the remote SMS
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(4,
								-7000, "ISAddDoc_MT",
								"Unable to read data from the File" + FileName,
								false, null);
						freadStream.close();
						message = "ISAddDoc_MT : Unable to read data from the File "
								+ FileName;
						throw new JPISException(
								-7000, message);
					}

					//	Write whatever has been read from the file to the SMS
					//	file.
					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = lDocSize;
					
		        	if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog("",
								"ISAddDoc_MT = Before WriteFile last chunck:\r\n\t"
										+ "<VolumeId>" + VolumeId
										+ "</VolumeId> " + "<VolBlockId>"
										+ VolBlockId + "</VolBlockId> "
										+ "<HomeSite>" + HomeSite
										+ "</HomeSite> " + "<FileName>"
										+ FileName + "</FileName>");
					}
					
					for (int count=0; count < NO_OF_RETRYS; count++)
					{
						SMSStat = hRemoteSMS.WriteFile(SMSFile, inData);
	
						if (SMSStat == 0)
						{
							//	Write to SMS - SUCCESSFUL
							break;
						}
						else
						{
							String mess;
							if (count < NO_OF_RETRYS - 1)
							{
								//Disconnecting from Remote SMS
								ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
								//Creating and Connecting to Remote SMS.
								hRemoteSMS = new CSMSRqstr();
								ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort, false,
										null);
									
								if (CImageServer.IsDebugLogEnabled)
								{
									CImageServer.writeImageServerDebugLog(
											"", 
											"ISAddDoc_MT = WriteFile last chunck failed, re-trying:\r\n\t"
													+ "<VolumeId>"
													+ VolumeId
													+ "</VolumeId> "
													+ "<VolBlockId>"
													+ VolBlockId
													+ "</VolBlockId> "
													+ "<HomeSite>"
													+ HomeSite
													+ "</HomeSite> "
													+ "<FileName>"
													+ FileName
													+ "</FileName> <SMSStat>"
													+ SMSStat + "</SMSStat>");
								}
							}
							else
							{
								if (CImageServer.IsDebugLogEnabled)
								{
									CImageServer
									.writeImageServerDebugLog(
											"",
											"ISAddDoc_MT = WriteFile last chunck failed:\r\n\t"
													+ "<VolumeId>" + VolumeId
													+ "</VolumeId> " + "<VolBlockId>"
													+ VolBlockId
													+ "</VolBlockId> " + "<HomeSite>"
													+ HomeSite + "</HomeSite> "
													+ "<FileName>" + FileName
													+ "</FileName> <SMSStat>"
													+ SMSStat + "</SMSStat>");
								}
								
								
								mess = new String(hRemoteSMS.m_errStr);
								mess = mess + " " + SMSFile.m_sFileName;
								//	Error occured while writting to remote SMS. Close the remote SMS.
								ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
								CPISGeneral.ErrorLog_MT(1, SMSStat,
										"ISAddDoc_MT/WriteFile", mess, false, null);
								freadStream.close();
								message = "ISAddDoc_MT/WriteFile : " + mess;
								throw new JPISException(SMSStat, message);
							}
						}	
					}
					
					if (CImageServer.IsDebugLogEnabled)
		        	{
						CImageServer.writeImageServerDebugLog("",
								"ISAddDoc_MT = After WriteFile last chunck:\r\n\t"
										+ "<VolumeId>" + VolumeId+ "</VolumeId> "
										+ "<VolBlockId>" + VolBlockId+ "</VolBlockId> "
										+ "<HomeSite>" + HomeSite+ "</HomeSite> "
										+ "<FileName>" + FileName
										+ "</FileName>");
		        	}
				}
				catch (IOException ISExcep)
				{
					// Error occurred. Close the remote SMS.
					if (CImageServer.IsDebugLogEnabled)
		        	{
						CImageServer.writeImageServerDebugLog("",
								"ISAddDoc_MT = Exception in WriteFile last chunck:\r\n\t"
										+ "<VolumeId>" + VolumeId+ "</VolumeId> "
										+ "<VolBlockId>" + VolBlockId+ "</VolBlockId> "
										+ "<HomeSite>" + HomeSite+ "</HomeSite> "
										+ "<FileName>" + FileName
										+ "</FileName>");
		        	}
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(4,
							-6012, "ISAddDoc_MT",
							"Exception occured while reading from the file"
									+ FileName + " " + ISExcep.getMessage(),
							false, null, ISExcep);
					try
					{
						if (freadStream != null)
						{
							freadStream.close();
						}
					}
					catch (IOException e)
					{
						CImageServer.writeErrorLog("", "", e);
					}
					message = "ISAddDoc_MT : Exception occured while reading from the file "
							+ FileName + " " + ISExcep.getMessage();
					throw new JPISException(-6012,
							message);
				}
			}
			
			time7 = System.currentTimeMillis();
			
			//	Write the recovery information to the SMS file.
			if (!"V".equals(FileType) 
					&& !"U".equals(FileType)
					&& !oneDocPerPNFile)
			{
				// In the shared file, the recovery record goes back to the slot kept at the
				// original DocOffset, ahead of the content.
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = lRecoverSize;
			}
			else
			{
				// For per-document files, the recovery record goes to a separate file at offset 0.
				// It is named path_index with no suffix, apart from the content file.
				StringBuilder strFileName=new StringBuilder(SMSFilePath.value).append("_").append(oDocIndex);
				SMSFile.m_nOffset = 0;
				SMSFile.m_nSize = lRecoverSize;
				SMSFile.m_sFileName=strFileName.toString();
			}

			// The recovery write is tried once. Unlike content chunks, it has no retry and no
			// reconnect.
			SMSStat = hRemoteSMS.WriteFile(SMSFile, recData);

			time8 = System.currentTimeMillis();
		
			if (SMSStat != 0)
			{
				
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer
					.writeImageServerDebugLog(
							"",
							"ISAddDoc_MT = WriteFile header failed:\r\n\t"
									+ "<VolumeId>" + VolumeId
									+ "</VolumeId> " + "<VolBlockId>"
									+ VolBlockId
									+ "</VolBlockId> " + "<HomeSite>"
									+ HomeSite + "</HomeSite> "
									+ "<FileName>" + FileName
									+ "</FileName> <SMSStat>"
									+ SMSStat + "</SMSStat>");
				}
				
				
				message = new String(hRemoteSMS.m_errStr);
				message = message + " " + SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				CPISGeneral.ErrorLog_MT(1, SMSStat,
						"ISAddDoc_MT/WriteFile", message, false, null);
				try
				{
					if (freadStream != null)
					{
						freadStream.close();
					}
				}
				catch (IOException e)
				{
					CImageServer.writeErrorLog("", "", e);
				}
				message = "ISAddDoc_MT/WriteFile : " + message;
				throw new JPISException(SMSStat, message);
			}
			
			if (CImageServer.IsDebugLogEnabled)
        	{
				CImageServer.writeImageServerDebugLog("",
						"ISAddDoc_MT = After WriteFile header:\r\n\t"
								+ "<VolumeId>" + VolumeId+ "</VolumeId> "
								+ "<VolBlockId>" + VolBlockId+ "</VolBlockId> "
								+ "<HomeSite>" + HomeSite+ "</HomeSite> "
								+ "<FileName>" + FileName
								+ "</FileName>");
        	}
			
		//	Close the remote SMS file as we are finished with add operation
		
			
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			
			if (CImageServer.IsDebugLogEnabled)
        	{
				CImageServer.writeImageServerDebugLog("",
						"ISAddDoc_MT = After ISDisconnectFromRemoteSMS_MT:\r\n\t"
								+ "<VolumeId>" + VolumeId + "</VolumeId> "
								+ "<VolBlockId>" + VolBlockId+ "</VolBlockId> "
								+ "<HomeSite>" + HomeSite + "</HomeSite> "
								+ "<FileName>" + FileName+ "</FileName>");
        	}

			//	Close the local file.
			try
			{
				freadStream.close();
			}
			catch (IOException ISExcep)
			{
				CPISGeneral
						.ErrorLog_MT(4, -6012,
								"ISAddDoc_MT",
								"Exception while closing the file " + FileName
										+ " " + ISExcep.getMessage(), false,
								null, ISExcep);
				message = "ISAddDoc_MT : Exception while closing the file "
						+ FileName + " " + ISExcep.getMessage();
				throw new JPISException(-6012,
						message);
			}
			
			endtime = System.currentTimeMillis();
			
			if (CImageServer.ISPACKTIMELOG)
			{
				// The columns are the elapsed time of each stage, in order: path processing,
				// recovery record build, SMS connect, file open and attribute setup, full chunks,
				// last chunk, recovery write, then disconnect and close.
				String TimeMessage = "Time taken by file: " + FileName
				+ " in ISAddDoc_MT" + "\t\t" + (time2 - time1) + "\t" + (time3 - time2) + "\t" + (time4 - time3)
				+ "\t" + (time5 - time4) + "\t" + (time6 - time5) + "\t" + (time7 - time6)
				+ "\t" + (time8 - time7) + "\t" + (endtime - time8) + "\t" + "Total Time :: " + (endtime - time1);
				
				CPISGeneral
				.ErrorLog_MT(
						0,
						0,
						"AddDocument_MT",
						TimeMessage,
						false,
						null);
			}
			
			if (CImageServer.IsDebugLogEnabled)
        	{
				CImageServer.writeImageServerDebugLog("",
						"ISAddDoc_MT =Before returning from ISAddDoc_MT:\r\n\t"
								+ "<VolumeId>" + VolumeId + "</VolumeId> "
								+ "<VolBlockId>" + VolBlockId+ "</VolBlockId> "
								+ "<HomeSite>" + HomeSite + "</HomeSite> "
								+ "<FileName>" + FileName+ "</FileName>");
        	}
			return;
		}
		catch (Exception e)
		{
			// Any exception or error that escapes the steps above is logged and rethrown as a
			// JPISException with code -1000. The remote SMS is disconnected if it had been
			// created.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISAddDoc_MT/Exception", e.getMessage(), false, null, e);
			message = "ISAddDoc_MT/Exception : " + e.getMessage();
			//	Close the remote SMS
			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISAddDoc_MT/Error", er.getMessage(), false, null, er);
			message = "ISAddDoc_MT/Error : " + er.getMessage();
			//	Close the remote SMS
			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		}

	}
}
