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
import java.io.OutputStream;

/**
 * <p> This interface class wraps the NSMSRqstr APIs to communciate to SMS.
 * </p>
 *
 */




public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{




	/**
	 * Fetches one document from a remote site. SMSType above 1 goes through CPISClient; otherwise
	 * the bytes are read over an SMS connection in fixed chunks. Every exception raised inside the
	 * main try, including the JPISExceptions thrown here with -6001, -6018 or an SMS status, is
	 * caught below and rethrown with code -1000, so callers only ever see -1000.
	 */
	protected static void ISGetRemoteDocInFile_MT(JPISIsIndex IsIndex, short RemoteSiteId, String RemoteSiteAdd,
							short RemotePortId, int RemoteVolBlockId, String RemoteVolBlockPath,
							int ReadSize, int DocOffset, short OldVolumeId, short DiskId, String Version,
							String CabinetName, short SMSType,
							JtsImgSrvr JtsIsrvr, int DocIndex, String FileExt, String FileType,
							JPDBString oneDocumentPerPNFileFlag, JPISIsIndex NewIsIndex) throws JPISException
	{
		// The timestamps mark phase boundaries for the ISPACKTIMELOG line. In the SMSType > 1
		// branch only time1 and time2 are set and no timing line is written.
		long time1 = 0;
		long time2 = 0;
		long time3 = 0;
		long time4 = 0;
		long time5 = 0;
		long time6 = 0;
		long time7 = 0;
		long time8 =0;
		long endtime = 0;
		time1 = System.currentTimeMillis();

		if(CImageServer.IsDebugLogEnabled) 
			CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = After entering ISGetRemoteDocInFile_MT:\r\n\t"+
				"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");

		int Stat;
		CSMSRqstr hRemoteSMS = new CSMSRqstr();
		String message = null;
		OutputStream stream = null;
		JPDBString ImgFileName = new JPDBString();
	
		try
		{

			// The image file name is appended to the SMS path below, so a failed build must stop
			// before any path or connection work.
			if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, RemoteVolBlockId, RemoteSiteId, OldVolumeId, DiskId, Version, ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetRemoteDocInFile_MT", "Conversion failed while building Image File name", false, null);
				message = "ISGetRemoteDocInFile_MT : Conversion failed while building Image File name";
				throw (new JPISException(-6001, message));
			}
		
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
		
			Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath, SMSLabel, SMSFilePath);
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetRemoteDocInFile_MT", "Invalid SMS label length", false, null);
				message = "ISGetRemoteDocInFile_MT : Invalid SMS label length";
				throw (new JPISException(-6001, message));
			}
			time2 = System.currentTimeMillis();
			// SMSFilePath now holds the directory part from ProcessSMSPath followed by the built
			// image file name. Both branches derive their remote names from it.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			
				if(SMSType > 1)
			{
						String sourceFileName = "";
						String prefixreturned = CabinetName.toLowerCase();             
                                                // For documents whose index is at or below
                                                // DOCUMENTINDEXMARK, the configured
                                                // CABINETNAMEPREFIXFORPNFILE replaces the
                                                // lower-cased cabinet name. A mark of 0 disables
                                                // this.
                                                int documentIndexMark = getDocIndexFromStr(CImageServer.readIniForSMS("DOCUMENTINDEXMARK", CabinetName));
                                                if (documentIndexMark != 0 && IsIndex.m_nDocIndex <= documentIndexMark)
                                                    prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE", CabinetName);

						// For file types other than V and U, the name is keyed by the byte offset.
						// V and U name a separate file per document, keyed by DocIndex and
						// extension.
						if (!"V".equals(FileType) && !"U".equals(FileType))
				   		   sourceFileName = new StringBuilder(prefixreturned).append("_").append(SMSFilePath.value).append("_").append(DocOffset).toString();
						else
						{
				   		   sourceFileName = new StringBuilder(prefixreturned).append("_").append(SMSFilePath.value).append("_").append(DocIndex).append(".").append(FileExt).toString();
						}
					
						CPISClient client = CPISClient.get(SMSType);
						try
						{
							client.getDocumentFromUrl(sourceFileName,RemoteSiteId, SMSLabel.value,
							                         CabinetName, JtsIsrvr,IsIndex.m_nDocIndex,
						                                 IsIndex.m_sVolumeId, RemoteVolBlockId, ReadSize, NewIsIndex);
						}
						catch (JPISException JPISex)
						{
							throw (JPISex);
						}
					
				          
			}
			else
			{
				CSMSFileStruct SMSFile;
			
				// A shared file is addressed by path alone and read at DocOffset. V and U types,
				// or one-document-per-file cabinets, name a per-document file instead.
				if (!("V".equals(FileType)) && !("U".equals(FileType)) && !(oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")))
				{
					SMSFile = new CSMSFileStruct();

					SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);
				}
				else
				{
					String strFileName = "";
					if (!"V".equals(FileType) && !"U".equals(FileType))
					{
						// Non-V/U per-document files carry a "_d" suffix; V/U files keep their own
						// extension.
						strFileName = new StringBuilder(SMSFilePath.value).append("_").append(DocIndex).append("_").append("d").toString();
					}
					else
						strFileName = new StringBuilder(SMSFilePath.value).append("_").append(DocIndex).append(".").append(FileExt).toString();
				
					SMSFile = new CSMSFileStruct();
					SMSFile.SetFileAttributes(strFileName, SMSLabel.value, 196610);
				}

				time3 = System.currentTimeMillis();
				if(CImageServer.IsDebugLogEnabled) 
					CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = Before ISConnectToRemoteSMS_MT:\r\n\t"+
					"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");

				// The connection must be open before the chunk loop. Each error path below
				// disconnects before throwing or switching servers.
				ISConnectToRemoteSMS_MT(hRemoteSMS, RemoteSiteAdd, RemotePortId, false, null);
				time4 = System.currentTimeMillis();

				if(CImageServer.IsDebugLogEnabled) 
					CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = After ISConnectToRemoteSMS_MT:\r\n\t"+
					"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");



			// Read the document in chunks of 0x9B000 (634880) bytes.
		

				boolean isRead = false;


				// Reads whole 0x9B000-byte chunks, advancing DocOffset and shrinking ReadSize each
				// pass. For example, ReadSize 1,500,000 gives two full chunks (1,269,760 bytes)
				// and leaves 230,240 for the final read. A ReadSize of 0 or less reads nothing
				// after connecting.
				while (ReadSize >= 0x9B000)
				{
					byte[] outData = new byte[0x9B000];
				
					// Offset and size are set each pass because the archive retry below re-enters
					// the loop for the same chunk.
					SMSFile.m_nOffset = DocOffset;
					SMSFile.m_nSize = 0x9B000;
				

					try 
					{
						if(CImageServer.IsDebugLogEnabled) 
							CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = Before ReadFile:\r\n\t"+
							"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");

						int SMSStat = hRemoteSMS.ReadFile(SMSFile, outData);
				
						if (SMSStat != 0)
						{
							if(CImageServer.IsDebugLogEnabled) 
								CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = ReadFile failed:\r\n\t"+
								"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex> <SMSStat>"+ SMSStat +"</SMSStat>");


							String mess = new String(hRemoteSMS.m_errStr);
							mess = mess +" "+ SMSFile.m_sFileName;

							// Disconnects before deciding on a retry so that hRemoteSMS can be
							// reconnected to the archive server.
							ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

							// Status 2 on the first failure switches to the archive server once.
							// The global ini setting is checked before the cabinet one. continue
							// repeats the same chunk, because DocOffset and ReadSize are only
							// advanced after a successful read. isRead stops a second switch, so a
							// later failure throws.
							if (isRead == false && SMSStat == 2)
							{
								String archiveFlag = "";
								String archiveIP = "";
								String archivePort = "";

								archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
								if(archiveFlag != null && "true".equalsIgnoreCase(archiveFlag)) 
								{
									isRead = true;
									archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
									archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
									// A missing or non-numeric ArchiveSMSPort makes Short.valueOf
									// throw. That exception ends up as -1000 in the outer catch.
									ISConnectToRemoteSMS_MT(hRemoteSMS, archiveIP, Short.valueOf(archivePort).shortValue(), false, null);
									continue;
								}
								if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag", CabinetName)))
								{
									isRead = true;
									archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp", CabinetName);
									archivePort = CImageServer.readIniForSMS("ArchiveSMSPort", CabinetName);
									// The cabinet-level archive connection uses the six-argument
									// overload of ISConnectToRemoteSMS_MT.
									ISConnectToRemoteSMS_MT(hRemoteSMS, archiveIP, Short.valueOf(archivePort).shortValue(), false, null, true);
									continue;
								}
							}
							CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile", mess,false,null);
							message = "ISGetRemoteDocInFile_MT : "+ mess;
							throw (new JPISException(SMSStat, message));
						}
						if(CImageServer.IsDebugLogEnabled) 
							CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = After ReadFile:\r\n\t"+
							"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");

					}
					catch (OutOfMemoryError ISExcep)
					{
						if(CImageServer.IsDebugLogEnabled) 
							CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile:\r\n\t"+
							"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");

						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while reading doc from RemoteSite", false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading doc from RemoteSite";
						throw (new JPISException(-6018, message));
					}

					// Only reached after a successful read. Failures either throw or continue
					// without advancing.
					DocOffset += 0x9B000;
					ReadSize -= 0x9B000;
				}

				time5 = System.currentTimeMillis();

				if(CImageServer.IsDebugLogEnabled) 
					CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = Before ReadFile last chunck:\r\n\t"+
					"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");

			//	For the last chunk of data, or when the document is smaller than one chunk, read from SMS
			
			if(ReadSize > 0 && ReadSize < 634880)
			{
                                // 634880 equals 0x9B000, so this reads the remainder left by the
                                // loop, or the whole document when it is smaller than one chunk.
                                // An exact multiple of the chunk size leaves 0 and skips this
                                // block.
                                byte[] outData = new byte[ReadSize];

                                SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = ReadSize;

				try 
				{
					int SMSStat = hRemoteSMS.ReadFile(SMSFile, outData);
						
					if (SMSStat != 0)
					{
						if(CImageServer.IsDebugLogEnabled) 
							CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = ReadFile failed lastchunck:\r\n\t"+
							"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex> <SMSStat>"+ SMSStat +"</SMSStat>");

						String mess = new String(hRemoteSMS.m_errStr);
						mess = mess +" "+ SMSFile.m_sFileName;

						// The failure is logged before any archive attempt, so the log shows the
						// primary-server error even when the archive read succeeds.
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

						CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile", mess, false, null);
						// Unlike the loop, the last chunk retries inline, once, on status 2 only.
						// The global ArchiveFlag takes precedence over the cabinet setting, and
						// the two are exclusive.
						if (SMSStat == 2)
						{
							//Now check for archivesetting
							String archiveFlag = "";
							String archiveIP = "";
							String archivePort = "";

							archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
							if(archiveFlag != null && "true".equalsIgnoreCase(archiveFlag)) 
							{
								archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
								archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
								ISConnectToRemoteSMS_MT(hRemoteSMS, archiveIP, Short.valueOf(archivePort).shortValue(), false, null);
									
								SMSStat = hRemoteSMS.ReadFile(SMSFile, outData);
								//If still failed then pass the error
								if (SMSStat != 0)
								{
									// The message is refreshed from the archive connection so the
									// thrown error describes the archive failure, not the original
									// one.
									mess = new String(hRemoteSMS.m_errStr);
									mess = mess +" "+ SMSFile.m_sFileName;
								}	
							}
							else if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag", CabinetName)))
							{
								archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp", CabinetName);
								archivePort = CImageServer.readIniForSMS("ArchiveSMSPort", CabinetName);
								ISConnectToRemoteSMS_MT(hRemoteSMS, archiveIP, Short.valueOf(archivePort).shortValue(), false, null, true);
									
								SMSStat = hRemoteSMS.ReadFile(SMSFile, outData);
									//If still failed then pass the error
								if (SMSStat != 0)
								{
									mess = new String(hRemoteSMS.m_errStr);
										mess = mess +" "+ SMSFile.m_sFileName;
								}
							}
						}

						// SMSStat is reassigned by the archive read, so this throws only when
						// there was no successful retry.
						if (SMSStat != 0)
						{
							message = "ISGetRemoteDocInFile_MT : "+ mess;
							throw (new JPISException(SMSStat, message));
						}

						}
						if(CImageServer.IsDebugLogEnabled) 
							CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = After ReadFile lastchunck:\r\n\t"+
							"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");

						}
					catch (OutOfMemoryError ISExcep)
					{
						if(CImageServer.IsDebugLogEnabled) 
							CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile lastchunck:\r\n\t"+
							"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");

						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while reading last chunk from SMS", false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading last chunk from SMS";
						throw (new JPISException(-6018, message));

						}

					
				}
				time6 = System.currentTimeMillis();

				if(CImageServer.IsDebugLogEnabled) 
					CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = Before ISDisconnectFromRemoteSMS_MT:\r\n\t"+
					"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");

				// This normal-path disconnect covers both the chunk loop and the last-chunk read,
				// including any archive connection that was switched in.
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

				endtime = System.currentTimeMillis();

				if(CImageServer.ISPACKTIMELOG) 
				{
					// The columns are: path setup, file-struct setup, connect, full chunks, last
					// chunk and disconnect, each in milliseconds. DocOffset here is the
					// already-advanced offset, not the starting one.
					String TimeMessage = "Time taken for DocOffset: " + DocOffset + " and VolBlockId: " + RemoteVolBlockId + 
					" in ISGetRemoteDocInFile_MT\t\t" + (time2-time1) +"\t"+ (time3-time2) +"\t"+(time4-time3) +"\t"+
					 (time5-time4) +"\t"+(time6-time5) +	"\t"+(endtime-time6) + "\tTotal Time :: " + (endtime-time1);

					CPISGeneral.ErrorLog_MT(0, 0, "ISGetRemoteDocInFile_MT", TimeMessage, false, null);
				}

				if(CImageServer.IsDebugLogEnabled) 
					CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = Before returning from ISGetRemoteDocInFile_MT:\r\n\t"+
							"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");
			}

		}
		catch (Exception e)
		{
			// Errors inside the try have already disconnected where needed. This disconnects again
			// on the way out, so a caught failure never leaves the connection open.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/Exception", e.getMessage(), false, null, e);
			message = "ISGetRemoteDocInFile_MT/Exception : "+ e.getMessage();

			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

			throw (new JPISException(JtsCode, message));
		}
		catch (Error er)
		{
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/Error", er.getMessage(), false, null, er);
			message = "ISGetRemoteDocInFile_MT/Error : "+ er.getMessage();

			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			
			throw (new JPISException(JtsCode, message));
		}
	}
}
