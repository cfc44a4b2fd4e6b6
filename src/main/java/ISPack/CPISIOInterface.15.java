package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;

/**
 * Copies a document page that has no local image from a remote site's storage into a local file,
 * either through a pluggable client or by reading the remote SMS directly.
 */
public class CPISIOInterface implements JPISErrors,JPISConstants, SMSfOpenMode
{
	/**
	***Purpose - This function contains logic for fetching any page
	***			 for which image physical does not exist at host's site
	***			 and writing it into the local file FileName.
	**/
	protected static
	void ISGetRemoteDocInFile_MT(
		JPISIsIndex IsIndex, 
		short RemoteSiteId, String RemoteSiteAdd, short RemotePortId, 
		int RemoteVolBlockId, String RemoteVolBlockPath, int ReadSize, int DocOffset, 
		String FileName, short OldVolumeId, short DiskId, String Version, 
		String CabinetName,short SMSType,JtsImgSrvr JtsIsrvr,
		int DocIndex,String FileExt, String FileType,
		JPDBString oneDocumentPerPNFileFlag,JPDBString oneFormat,
		JPDBString createdDate) throws JPISException 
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
		if(CImageServer.IsDebugLogEnabled == true)
		{
				CImageServer.writeImageServerDebugLog(CabinetName,
				"ISGetRemoteDocInFile_MT = "+ 
					"After entering ISGetRemoteDocInFile_MT:\r\n\t" +
				"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
				"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
				"<SiteId>" + RemoteSiteId + "</SiteId> " +
				"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
		}

		CSMSRqstr hRemoteSMS = new CSMSRqstr();
		FileOutputStream fwriteStream = null;
		String message = null;
		OutputStream stream = null;
		JPDBString ImgFileName = new JPDBString();

		try
		{
			// In one-format mode the name is built from DocIndex rather than the volume block. It
			// is then prefixed with the cabinet and suffixed with the offset, and the builder's
			// result is not checked on this path.
			if(oneFormat.value.equals("Y") )	
			{
				CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,DocIndex, 
					RemoteSiteId, OldVolumeId, DiskId, Version, ImgFileName);
				
		        ImgFileName.value = CabinetName + "_" + ImgFileName.value + "_" + DocOffset;
			}
			else
			{
				// In every other mode a failed name build stops the copy before any file or
				// connection is opened.
				if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,
					RemoteVolBlockId, RemoteSiteId, OldVolumeId, 
					DiskId, Version, ImgFileName) )
				{
					CPISGeneral.ErrorLog_MT(3, -6001,
						"ISGetRemoteDocInFile_MT",
						"Conversion failed while building Image "
							+ "File name", false, null);
	
					message = "ISGetRemoteDocInFile_MT : Conversion failed while building Image File name";
	
					throw new JPISException(-6001, message);
				}
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath= new JPDBString();
			// This splits the remote block path into an SMS label and a directory path. A nonzero
			// status means the label could not be taken and the copy is refused.
			int Stat = CPISGeneral.ProcessSMSPath(	RemoteVolBlockPath, SMSLabel, 
													SMSFilePath);
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001,
					"ISGetRemoteDocInFile_MT",
					"Invalid SMS label length", false, null);

				message = "ISGetRemoteDocInFile_MT : Invalid SMS label length";

				throw new JPISException(-6001, message);
			}
			
			time2 = System.currentTimeMillis();

			// From here SMSFilePath holds the full remote path, directory plus image name. Every
			// source-name variant below is built on it.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			
			// SMS types above 1 go through CPISClient and its getDocument call. Types 0 and 1 use
			// the direct connect and chunked read further down.
			if(SMSType > 1)
			{
				String sourceFileName = "";
				String prefixreturned = "";
				prefixreturned = CabinetName;
				prefixreturned = prefixreturned.toLowerCase();

				// A mark of 0 turns the prefix switch off. Otherwise documents whose index is at
				// or below the mark use the configured PN-file prefix instead of the lower-cased
				// cabinet name.
				int documentIndexMark = getDocIndexFromStr(CImageServer.readIniForSMS("DOCUMENTINDEXMARK",CabinetName));
				if(documentIndexMark !=0 )
				{
					if(IsIndex.m_nDocIndex <= documentIndexMark)
					{
						prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE",CabinetName);
					}
				}
				if(oneFormat.value.equals("Y") )
				{
					// A one-format source name is the remote path plus the file extension, with no
					// cabinet prefix.
					sourceFileName = SMSFilePath.value.concat(".").concat(FileExt);
				}
				else
					if("V".equals(FileType) || "U".equals(FileType))
				{
					sourceFileName = prefixreturned + "_" + SMSFilePath.value + "_"
							+ DocIndex + "." + FileExt;
				}
				else
				{
					sourceFileName = prefixreturned + "_" + SMSFilePath.value + "_"
							+ DocOffset;
				}
				CPISClient client =	CPISClient.get(SMSType);
				// The local file is created before the first fetch, so a failed fetch can leave a
				// partly written or empty file behind.
				fwriteStream = new FileOutputStream(FileName);
				try
				{
					client.getDocument(sourceFileName,fwriteStream,RemoteSiteId, 
									   SMSLabel.value, CabinetName,JtsIsrvr,
									   IsIndex.m_nDocIndex,IsIndex.m_sVolumeId,
									   RemoteVolBlockId,ReadSize);
				}
				catch(JPISException JPISex)// on failure, retry with the configured PN file prefix
				{
					prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE",
							CabinetName);
					if( (prefixreturned == null) || prefixreturned.isEmpty() )
						throw JPISex;
					else
					{
						if("V".equals(FileType) || "U".equals(FileType))
					{
							sourceFileName = prefixreturned + "_" + SMSFilePath.value + "_"
								+ DocIndex + "." + FileExt;
						}
						else
						{
							sourceFileName = prefixreturned + "_" + SMSFilePath.value + "_"
								 + DocOffset;
						}	
						client.getDocument(sourceFileName,fwriteStream,RemoteSiteId, 
									   SMSLabel.value, CabinetName,JtsIsrvr,
									   IsIndex.m_nDocIndex,IsIndex.m_sVolumeId,
									   RemoteVolBlockId,ReadSize);
					}
				}
			}
			else
			{
				CSMSFileStruct SMSFile = null;
				// Types V and U, or one document per PN file, are stored under their own file
				// name. Otherwise the whole volume-block path is opened and the document is found
				// by offset.
				if("V".equals(FileType) || "U".equals(FileType) ||
					oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y"))
				{
					String strFileName = "";
					if(!oneFormat.value.equalsIgnoreCase("Y"))
					{
						if("V".equals(FileType) || "U".equals(FileType))
						{
							strFileName = SMSFilePath.value + "_" + DocIndex + "." + FileExt;
						}
						else
						{
							strFileName = SMSFilePath.value + "_" + DocIndex + "_d";
						}
					}
					else
					{
						if("V".equals(FileType) || "U".equals(FileType))
						{
							// In one-format mode the name is the bare image name, without the SMS
							// directory path.
							strFileName = ImgFileName.value + "." + FileExt;
						}
						else
						{
							strFileName = ImgFileName.value;
						}
					}
					SMSFile = new CSMSFileStruct();
					SMSFile.SetFileAttributes(strFileName, SMSLabel.value, 
						 196610, oneFormat.value,createdDate.value);
				}
				else
				{
					SMSFile = new CSMSFileStruct();

					SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 
						 196610, oneFormat.value,createdDate.value);
				}
				
				time3 = System.currentTimeMillis();

				if(CImageServer.IsDebugLogEnabled == true)
				{
				CImageServer.writeImageServerDebugLog(CabinetName,
				"ISGetRemoteDocInFile_MT = "+ 
					"Before ISConnectToRemoteSMS_MT:\r\n\t" +
				"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
				"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
				"<SiteId>" + RemoteSiteId + "</SiteId> " +
				"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
				}

				// The connection is made before the local file is created, so a failed connect
				// leaves no file at FileName.
				ISConnectToRemoteSMS_MT(hRemoteSMS, RemoteSiteAdd, 
					RemotePortId, false, null);

				try
				{
					fwriteStream = new FileOutputStream(FileName);
				}
				catch(IOException e)
				{
					CPISGeneral.ErrorLog_MT(4, -6012,
									"ISGetRemoteDocInFile_MT",
									"Exception occured while creating the file : "+
									FileName.trim() + " " + e.getMessage(), 
									false, null, e);
					
					message = "ISGetRemoteDocInFile_MT : Exception occured while creating the file : " +
							FileName.trim() + " " + e.getMessage();

					throw new JPISException(-6012, message);
				}
				time4 = System.currentTimeMillis();

				if(CImageServer.IsDebugLogEnabled == true)
				{
				CImageServer.writeImageServerDebugLog(CabinetName,
				"ISGetRemoteDocInFile_MT = "+ 
					"After ISConnectToRemoteSMS_MT:\r\n\t" +
				"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
				"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
				"<SiteId>" + RemoteSiteId + "</SiteId> " +
				"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
				}
				// read the document from the remote SMS in chunks of 634880 bytes
				while( ReadSize >= 634880 )
				{
					// A fresh buffer is allocated for each chunk. Running out of memory here is
					// reported as -6018 rather than as a general error.
					byte[] outData = new byte[634880];

					// Offset and size are set again before every read, because the loop changes
					// DocOffset each time round.
					SMSFile.m_nOffset = DocOffset;

					int SMSStat;

					SMSFile.m_nSize = 634880;

					try
					{
						if(CImageServer.IsDebugLogEnabled == true)
						{
						CImageServer.writeImageServerDebugLog(CabinetName,
						"ISGetRemoteDocInFile_MT = "+ 
							"Before ReadFile:\r\n\t" +
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
						"<SiteId>" + RemoteSiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
						}

						SMSStat = hRemoteSMS.ReadFile(SMSFile, outData);

						if (SMSStat != 0)
						{
							if(CImageServer.IsDebugLogEnabled == true)
							{
							CImageServer.writeImageServerDebugLog(CabinetName,
							"ISGetRemoteDocInFile_MT = "+ 
								"ReadFile failed:\r\n\t" +
							"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
							"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
							"<SiteId>" + RemoteSiteId + "</SiteId> " +
							"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
							"<SMSStat>" + SMSStat + "</SMSStat>");
							}

							// The remote error text and the requested file name are taken before
							// disconnecting, so both survive into the log and the exception.
							String mess = new String(hRemoteSMS.m_errStr);

							mess = mess + " " + SMSFile.m_sFileName;

							ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

							CPISGeneral.ErrorLog_MT(1, SMSStat,
											"ISGetRemoteDocInFile_MT/ReadFile", 
											mess, false, null);

							try
							{
								fwriteStream.close();
							}
							catch(IOException e)
							{
								CImageServer.writeErrorLog(CabinetName,"",e);
							}

							message = "ISGetRemoteDocInFile_MT : " + mess;

							throw new JPISException(SMSStat, message);
						}
						
						if(CImageServer.IsDebugLogEnabled == true)
						{
						CImageServer.writeImageServerDebugLog(CabinetName,
						"ISGetRemoteDocInFile_MT = "+ 
							"After ReadFile:\r\n\t" +
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
						"<SiteId>" + RemoteSiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
						}
					}
					catch(OutOfMemoryError ISExcep)
					{
						if(CImageServer.IsDebugLogEnabled == true)
						{
						CImageServer.writeImageServerDebugLog(CabinetName,
						"ISGetRemoteDocInFile_MT = "+ 
							"OutOfMemoryError in ReadFile:\r\n\t" +
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
						"<SiteId>" + RemoteSiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
						}

						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

						CPISGeneral.ErrorLog_MT(3, -6018,
								"ISGetRemoteDocInFile_MT",
								"Not enough memory available while reading " +
								"doc from RemoteSite", false, null, ISExcep);
						try
						{
							if (fwriteStream != null)
								fwriteStream.close();
						}
						catch(IOException e)
						{
							CImageServer.writeErrorLog(CabinetName,"",e);
						}

						message = "ISGetRemoteDocInFile_MT : Not enough memory " +
								"available while reading doc from RemoteSite";

						throw new JPISException(-6018, message);
					}

					try
					{
						// The whole buffer is written, which assumes ReadFile filled all 634880
						// bytes whenever it returned 0.
						fwriteStream.write(outData,0,Array.getLength(outData));					
						fwriteStream.flush();
						// The offset and remaining size move on only after the chunk has been
						// written. So on failure they still point at the chunk that was not
						// stored.
						DocOffset = DocOffset + 634880;
						ReadSize =  ReadSize - 634880;
					}
					catch(IOException ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

						CPISGeneral.ErrorLog_MT(4, -6012,
										"ISGetRemoteDocInFile_MT",
										"Exception occured while writing to " +
										"the file : " + FileName.trim() + " " +
										ISExcep.getMessage(), 
										false, null, ISExcep);
						try
						{
							fwriteStream.close();
						}
						catch(IOException e)
						{
							CImageServer.writeErrorLog(CabinetName,"",e);
						}
						message = "ISGetRemoteDocInFile_MT : Exception occured while writing to " +
								"the file : " + FileName.trim() + " " +
								ISExcep.getMessage();

						throw new JPISException(-6012, message);
					}
					catch(OutOfMemoryError ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

						CPISGeneral.ErrorLog_MT(3, -6018,
								"ISGetRemoteDocInFile_MT", "Not enough memory available " +
								"while preparing doc on local disk", false, null,ISExcep);
						try
						{
							fwriteStream.close();
						}
						catch(IOException e)
						{
							CImageServer.writeErrorLog(CabinetName,"",e);
						}
						message = "ISGetRemoteDocInFile_MT : Not enough memory available " +
								"while preparing doc on local disk";

						throw new JPISException(-6018, message);
					}
				}

				time5 = System.currentTimeMillis();

				if(CImageServer.IsDebugLogEnabled == true)
				{
				CImageServer.writeImageServerDebugLog(CabinetName,
				"ISGetRemoteDocInFile_MT = "+ 
					"Before ReadFile last chunck:\r\n\t" +
				"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
				"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
				"<SiteId>" + RemoteSiteId + "</SiteId> " +
				"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
				}

				// A ReadSize of 0 or less skips reading altogether, which leaves an empty file at
				// FileName.
				if ((ReadSize > 0)&&(ReadSize < 634880))
				{
					// The last buffer is sized exactly to the remainder, so no trailing padding
					// reaches the file.
					byte[] outData = new byte[ReadSize];

					SMSFile.m_nOffset = DocOffset;

					SMSFile.m_nSize = ReadSize;

					try
					{
						int SMSStat = hRemoteSMS.ReadFile(SMSFile, outData);

						if (SMSStat != 0)
						{
							if(CImageServer.IsDebugLogEnabled == true)
							{
							CImageServer.writeImageServerDebugLog(CabinetName,
							"ISGetRemoteDocInFile_MT = "+ 
								"ReadFile failed lastchunck:\r\n\t" +
							"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
							"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
							"<SiteId>" + RemoteSiteId + "</SiteId> " +
							"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
							"<SMSStat>" + SMSStat + "</SMSStat>");
							}

							String mess = new String(hRemoteSMS.m_errStr);

							mess = mess + " " + SMSFile.m_sFileName;

							ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

							CPISGeneral.ErrorLog_MT(
											1, SMSStat,
											"ISGetRemoteDocInFile_MT/ReadFile",
											mess, false, null);
							
							// If this close fails, the IOException handler below logs it as a
							// close failure with code -6012.
							fwriteStream.close();
							
							message = "ISGetRemoteDocInFile_MT :" + mess;

							throw new JPISException(SMSStat, message);
						}
						
						if(CImageServer.IsDebugLogEnabled == true)
						{
						CImageServer.writeImageServerDebugLog(CabinetName,
						"ISGetRemoteDocInFile_MT = "+ 
							"After ReadFile lastchunck:\r\n\t" +
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
						"<SiteId>" + RemoteSiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
						}
					}
  				catch(OutOfMemoryError ISExcep)
					{
						if(CImageServer.IsDebugLogEnabled == true)
						{
						CImageServer.writeImageServerDebugLog(CabinetName,
						"ISGetRemoteDocInFile_MT = "+ 
							"OutOfMemoryError in ReadFile lastchunck:\r\n\t" +
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
						"<SiteId>" + RemoteSiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
						}

						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

						CPISGeneral.ErrorLog_MT(3, -6018,
								"ISGetRemoteDocInFile_MT",
								"Not enough memory available while reading " +
								"last chunk from SMS", false, null, ISExcep);

						try
						{
							fwriteStream.close();
						}
						catch(IOException exp)
						{
							CImageServer.writeErrorLog(CabinetName,"",exp);
						}

						message = "ISGetRemoteDocInFile_MT : Not enough memory available " +
								"while reading last chunk from SMS";

						throw new JPISException(-6018, message);
					}
					catch(IOException e)
					{
						if(CImageServer.IsDebugLogEnabled == true)
						{
						CImageServer.writeImageServerDebugLog(CabinetName,
						"ISGetRemoteDocInFile_MT = "+ 
							"IOException in ReadFile lastchunck:\r\n\t" +
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
						"<SiteId>" + RemoteSiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
						}

						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

						CPISGeneral.ErrorLog_MT(4, -6012,
										"ISGetRemoteDocInFile_MT",
										"Exception occured while closing the file " + FileName + " " +
										e.getMessage(), false, null, e);
							
						try
						{
							fwriteStream.close();
						}
						catch(IOException expt)
						{
							CImageServer.writeErrorLog(CabinetName,"",expt);
						}

						message = "ISGetRemoteDocInFile_MT : Exception occured while closing the file " 
								+ FileName + " " + e.getMessage();

						throw new JPISException(-6012, message);
					}

					try
					{
						fwriteStream.write(outData,0,Array.getLength(outData));					
						
						fwriteStream.flush();
					}
					catch(IOException ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

						CPISGeneral.ErrorLog_MT(4, -6012,
										"ISGetRemoteDocInFile_MT",
										"Exception occured while writing to " +
										"the file : " + FileName.trim() + " " +
										ISExcep.getMessage(), false, null, ISExcep);
						try
						{
							fwriteStream.close();
						}
						catch(IOException exptn)
						{
							CImageServer.writeErrorLog(CabinetName,"",exptn);
						}

						message = "ISGetRemoteDocInFile_MT : Exception occured while writing to " +
							"the file : " + FileName.trim() + " " +	ISExcep.getMessage();

						throw new JPISException(-6012, message);
					}
					catch(OutOfMemoryError ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

						CPISGeneral.ErrorLog_MT(3, -6018,
								"ISGetRemoteDocInFile_MT", "Not enough memory available " +
								"while preparing doc on local disk", false, null, ISExcep);
						try
						{
							fwriteStream.close();
						}
						catch(IOException e)
						{
							CImageServer.writeErrorLog(CabinetName,"",e);
						}
						message = "ISGetRemoteDocInFile_MT : Not enough memory available " +
								"while preparing doc on local disk";

						throw new JPISException(-6018, message);
					}
				}

				// The time stamps time1 to time6 and endtime mark the phases: name build,
				// file-struct setup, connect plus file creation, full chunks, last chunk, and
				// close plus disconnect.
				time6 = System.currentTimeMillis();

				if(CImageServer.IsDebugLogEnabled == true)
				{
				CImageServer.writeImageServerDebugLog(CabinetName,
				"ISGetRemoteDocInFile_MT = "+ 
					"Before ISDisconnectFromRemoteSMS_MT:\r\n\t" +
				"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
				"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
				"<SiteId>" + RemoteSiteId + "</SiteId> " +
				"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
				}

				try
				{
					fwriteStream.close();
				}
				catch(IOException e)
				{
					CImageServer.writeErrorLog(CabinetName,"",e);
				}
				// The stream is closed before the disconnect, so the local file is complete even
				// if the disconnect reports an error.
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

				endtime  =  System.currentTimeMillis();	
				// The timing line is tab separated so the phase durations can be compared column
				// by column. It is written through the error log at level 0 with code 0.
				if(CImageServer.ISPACKTIMELOG == true)
				{
					String TimeMessage = 	"Time taken for DocOffset: " + DocOffset + 
										"" +" and VolBlockId: " + RemoteVolBlockId + "" +
										" in ISGetRemoteDocInFile_MT" +
										"\t\t"+ (time2-time1) + "\t" + (time3-time2) + "\t" +
										 (time4-time3) + "\t" + (time5-time4) + "\t" +
										 (time6-time5)+ "\t" + (endtime-time6) +
										 "\tTotal Time :: " +(endtime-time1);
					CPISGeneral.ErrorLog_MT(0, 0, "ISGetRemoteDocInFile_MT", TimeMessage , 
											false, null);
				}

				if(CImageServer.IsDebugLogEnabled == true)
				{
				CImageServer.writeImageServerDebugLog(CabinetName,
				"ISGetRemoteDocInFile_MT = "+ 
					"Before returning from ISGetRemoteDocInFile_MT:\r\n\t" +
				"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
				"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
				"<SiteId>" + RemoteSiteId + "</SiteId> " +
				"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
				}
			}
			
			// This closes the stream opened on the client path. On the direct path it has already
			// been closed above.
			if(fwriteStream!=null)
			{
				fwriteStream.close();
			}
		}
		catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetRemoteDocInFile_MT/Exception",
				e.getMessage(),false,null,e);

			message = "ISGetRemoteDocInFile_MT/Exception : " + e.getMessage();
			// The disconnect is attempted on every error path. On many of them
			// ISDisconnectFromRemoteSMS_MT has already run once in an inner handler, so it may run
			// twice.
			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetRemoteDocInFile_MT/Error",
				er.getMessage(),false,null,er);

			message = "ISGetRemoteDocInFile_MT/Error : " + er.getMessage();
			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

			throw new JPISException(JtsCode,message);
		}
		finally
		{
			if(fwriteStream!=null)
			{
				try
				{
					fwriteStream.close();
				}
				catch(IOException e)
				{
					// A failure while closing in the finally block throws a new JPISException,
					// which replaces any exception already on its way out.
					int JtsCode = -1000;
					CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetRemoteDocInFile_MT/IOException",
						e.getMessage(),false,null,e);

					message = "ISGetRemoteDocInFile_MT/IOException : " + e.getMessage();
					if (hRemoteSMS != null)
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

					throw new JPISException(JtsCode,message);
				}
			}
		}
	}//end of ISGetRemoteDocInFile_MT
}
