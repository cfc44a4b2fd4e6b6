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
import com.newgen.niplj.fileformat.Tif6;
import com.newgen.niplj.generic.NGIMException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

/**
 * Implements the error, constant and open-mode interfaces so that their constants can be used here
 * without qualification.
 */
public class CPISIOInterface implements JPISErrors, JPISConstants,
		SMSfOpenMode {
	// Fetches a single page image, either through a storage client into the local cache
	// or from a remote SMS server, and records timing and debug information along the way.
	protected static void ISGetPage_MT(JPISIsIndex IsIndex, short SiteId,
			String SiteAddress, short PortId, int VolBlockId,
			String VolBlockPath, int DocSize, int DocOffset, int PageNo,
			ByteArrayOutputStream Buf, short OldVolumeId, short DiskId,
			String Version, String CabinetName, short SMSType,
			JtsImgSrvr JtsIsrvr, JPDBString oneDocumentPerPNFileFlag,JPDBString oneFormat,JPDBString createdDate)	throws JPISException 
	{
		// A single page is fetched either into the local cache through a storage client (SMSType
		// greater than 1) or directly from a remote SMS server. These timestamps feed the optional
		// timing log; any that are never reached stay 0.
		long time1 = 0, time2 = 0, time3 = 0, time4 = 0, time5 = 0, time6 = 0, time7 = 0, time8 = 0, time9 = 0, time10 = 0, endtime = 0;
		time1 = System.currentTimeMillis();
		if (CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = After entering ISGetPage_MT:\r\n"
					+ "\t" + "<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"
					+ " " + "<VolBlockId>" + VolBlockId + "</VolBlockId>" + " "
					+ "<SiteId>" + SiteId + "</SiteId>" + " " + "<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
					+ " " + "<PageNo>" + PageNo + "</PageNo>");
		}
		String message = null;
		JPDBString ImgFileName = new JPDBString();
		CSMSRqstr handleToSMS = null;
		OutputStream stream = null;

		try {
			// 1. Build Image File Name
			if (oneFormat.value.equals("Y")) 
			{
				CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,IsIndex.m_nDocIndex, SiteId, OldVolumeId,DiskId, Version,ImgFileName);
				// With the one-format layout, the file name is made unique per document offset.
				// For example, cabinet "cab", built name "IMG" and offset 40 give "cab_IMG_40".
				ImgFileName.value  = CabinetName + "_" + ImgFileName.value + "_" + DocOffset;
			} 
			else 
			{
				// Without the one-format layout, the name is built from the volume block instead
				// of the document index, and a failed build is reported as -6001.
				if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,VolBlockId, SiteId, OldVolumeId,DiskId, Version,ImgFileName)) 
				{
					CPISGeneral.ErrorLog_MT(3,-6001,"ISGetPage_MT/BuildImageFileName","Conversion failed while building Image File Name",false,null);
					message = "ISGetPage_MT/BuildImageFileName : Conversion failed while building Image File Name";
					throw new JPISException(-6001, message);
				}
			}
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			// 2. Process SMS file path
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel,SMSFilePath);	
			// Any nonzero status from path processing is reported as an invalid label length.
			if (Stat != 0) 
			{
				CPISGeneral.ErrorLog_MT(3,	-6001,"ISGetPage_MT/ProcessSMSPath","Invalid SMS label length",false,null);
				message = "ISGetPage_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			time2 = System.currentTimeMillis();
			// The image file name is appended directly to the path, with no separator added, so
			// the path returned above must already end in one if one is needed.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			// 3. Fetch through the storage client or from the remote SMS
			if (SMSType > 1) 
			{
				time3 = System.currentTimeMillis();
				String strFileName = SMSFilePath.value;
				if (! oneFormat.value.equals("Y")) 
				{
					// Here the cabinet name is lowercased before being used as the prefix. For
					// example, "Cab" with path "p/IMG" and offset 8 gives "cab_p/IMG_8".
					strFileName = CabinetName.toLowerCase() + "_" +	SMSFilePath.value + "_" + DocOffset;
				}
				int documentIndexMark = getDocIndexFromStr(CImageServer.readIniForSMS("DOCUMENTINDEXMARK", CabinetName));
				// A mark of 0 disables this rule. Otherwise, documents whose index is at or below
				// the mark use the configured prefix instead of the cabinet name.
				if(documentIndexMark != 0 && IsIndex.m_nDocIndex <= documentIndexMark)
				{
					String prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE", CabinetName);
					strFileName = prefixreturned + "_" + SMSFilePath.value + "_" + DocOffset;
				}
				// The local cache file is named after the full derived storage name, so different
				// documents and offsets never share a cache file.
				File tempFile = new File(CImageServer.CacheDir, strFileName);
				FileOutputStream fwriteStream = null;
				InputStream instream = null;
				CountDownLatch latch = null;
				boolean removeLatch = false;
				String smsName = null;
				String folderName = null;
				// The SMS label may have the form "name:folder". For example, "sms1:docs" gives
				// "sms1" and "docs"; a label with no colon is used whole, with an empty folder.
				int pos = SMSLabel.value.indexOf(":", 0);
				if (pos == -1) 
				{
					smsName = SMSLabel.value;
					folderName = "";
				} 
				else 
				{
					smsName = SMSLabel.value.substring(0, pos);
					folderName = SMSLabel.value.substring(pos + 1);
				}

				time4 = System.currentTimeMillis();
				try 
				{					
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = Before checking for file existence in local cache dir : " + "\r\n" + "\t" + "<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"
								+ " " + "<VolBlockId>" + VolBlockId + "</VolBlockId>" + " "
								+ "<SiteId>" + SiteId + "</SiteId>" + " "
								+ "<DocIndex>" + IsIndex.m_nDocIndex	+ "</DocIndex>" + " " + "<PageNo>" + PageNo
								+ "</PageNo>");
					}
					time5 = System.currentTimeMillis();

					// A cached file is reused only when its length equals DocSize exactly. A
					// missing file, or one that is shorter or longer (for example left over from
					// an interrupted download), is fetched again.
					if (!tempFile.exists()|| tempFile.length() != DocSize) {
						// The latch map keys downloads by cache file name. The first thread to
						// find no latch downloads the file, and later threads for the same name
						// wait on that latch instead of starting a second download.
						latch = CImageServer.mapReadLock.get(strFileName);
						if (latch == null) {							
							if (CImageServer.IsDebugLogEnabled)
							{
								CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = adding latch to map : " + "\r\n" + "\t"
										+ "<VolumeId>"+ IsIndex.m_sVolumeId+ "</VolumeId>"	+ " "+ "<VolBlockId>"+ VolBlockId + "</VolBlockId>"
										+ " "+ "<SiteId>"+ SiteId+ "</SiteId>"+ " "+ "<DocIndex>"+ IsIndex.m_nDocIndex+ "</DocIndex>"
										+ " "+ "<PageNo>"+ PageNo+ "</PageNo>");
							}
							latch = new CountDownLatch(1);
							CImageServer.mapReadLock.put(strFileName, latch);
							// This flag makes the finally block count down and remove the latch if
							// the download throws, so waiting threads are released instead of
							// blocking forever.
							removeLatch = true;
							
							// When pages are not cached, PageMap counts the requests currently
							// using each file. For example, two concurrent readers give a count of
							// 2, and the file is deleted only by the reader that brings it back to
							// 0.
							if (!CImageServer.cachePageDocs) 
							{
								Integer counter = (Integer) CImageServer.PageMap.get(strFileName);
								if (counter == null) 
								{
									counter = new Integer(1);
								} 
								else 
								{
									counter = new Integer(counter.intValue() + 1);
								}
								CImageServer.PageMap.put(strFileName, counter);
							}
							CPISClient client = CPISClient.get(SMSType);
							fwriteStream = new FileOutputStream(tempFile);
							
							time9 = System.currentTimeMillis();
							
							try
							{
								client.getDocument(strFileName, fwriteStream, SiteId,SMSLabel.value, CabinetName, JtsIsrvr,IsIndex.m_nDocIndex,IsIndex.m_sVolumeId, VolBlockId, DocSize);
							}
							catch(JPISException JPISex)
							{
								// If the first lookup fails and a cabinet-name prefix is
								// configured, the download is retried once under the prefixed name
								// into the same open stream. Without a prefix, the original
								// exception is rethrown.
								String prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE", CabinetName);
								if (prefixreturned != null && !prefixreturned.isEmpty()) 
								{
									strFileName = prefixreturned + "_" + SMSFilePath.value + "_" + DocOffset;
									client.getDocument(strFileName, fwriteStream, SiteId,SMSLabel.value, CabinetName, JtsIsrvr,IsIndex.m_nDocIndex,IsIndex.m_sVolumeId, VolBlockId, DocSize);

								}
								else
								{
									throw JPISex;
								}
							}
							
							fwriteStream.flush();
							fwriteStream.close();
							fwriteStream = null;
							
							time10 = System.currentTimeMillis();
							
							if (CImageServer.IsDebugLogEnabled)
							{
								CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = After fetching from Amazon S3 or HCP  or Azure "+ " client : " + "\r\n" + "\t" 
										+ "<VolumeId>"+ IsIndex.m_sVolumeId+ "</VolumeId>"	+ " "	+ "<VolBlockId>"	+ VolBlockId + "</VolBlockId>"
										+ " "	+ "<SiteId>"	+ SiteId	+ "</SiteId>"	+ " "	+ "<DocIndex>"	+ IsIndex.m_nDocIndex + "</DocIndex>"
										+ " "	+ "<PageNo>"	+ PageNo	+ "</PageNo>");
							}
							
							// The latch is released only after the stream has been flushed and
							// closed, so waiters that recheck the length see the complete file.
							latch.countDown();
							CImageServer.mapReadLock.remove(strFileName);
							removeLatch = false;
						} 
						else 
						{
							// A waiting reader registers in PageMap too, so the downloader's
							// cleanup does not treat the file as unused while this reader still
							// needs it.
							if (!CImageServer.cachePageDocs) 
							{
								Integer counter = (Integer) CImageServer.PageMap.get(strFileName);
								if (counter == null) 
								{
									counter = new Integer(1);
								} 
								else 
								{
									counter = new Integer(counter.intValue() + 1);
								}
								CImageServer.PageMap.put(strFileName, counter);
							}
							
							if (CImageServer.IsDebugLogEnabled)
							{
								CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = In wait state : " + "\r\n" + "\t"
										+ "<VolumeId>"	+ IsIndex.m_sVolumeId	+ "</VolumeId>"	+ " "	+ "<VolBlockId>"	+ VolBlockId	+ "</VolBlockId>"
										+ " "	+ "<SiteId>"+ SiteId	+ "</SiteId>"	+ " "	+ "<DocIndex>"	+ IsIndex.m_nDocIndex	+ "</DocIndex>"
										+ " "	+ "<PageNo>"	+ PageNo	+ "</PageNo>");
							}
							
							try
							{
								latch.await();
							}
							catch (InterruptedException iex)
							{
								CImageServer.writeErrorLog(CabinetName, "", iex);
							}
							// A waiter checks the file again after waking. If the downloading
							// thread failed, the file is missing or has the wrong size, and this
							// request fails with a "retry" error rather than reading a partial
							// image.
							if (!tempFile.exists()|| tempFile.length() != DocSize) 
							{
								CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),	-6012,"ISGetPage_MT/Amazon S3 or HCP or Azure "," Read not completed. Retry. : ",false,null,null);														
								message = "ISGetPage_MT/Amazon S3 or HCP or Azure "+ " : Read not completed"	+ " Retry. : ";												
								if (CImageServer.IsDebugLogEnabled)
								{
									CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = " + message + " : " + "\r\n"
												+ "\t" + "<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>" + " "
												+ "<VolBlockId>" + VolBlockId + "</VolBlockId>" + " "
												+ "<SiteId>" + SiteId + "</SiteId>" + " " + "<DocIndex>"
												+ IsIndex.m_nDocIndex + "</DocIndex>" + " " + "<PageNo>"
												+ PageNo + "</PageNo>");
								}
								throw new JPISException(getSMSTypeErrorCode(SMSType), message);
							}
						}
					}
					
					time6 = System.currentTimeMillis();
					
					// 5. Retrieve page	
					Tif6.retrieveTif6Page(tempFile.getAbsolutePath(), PageNo, Buf);
					
					time7 = System.currentTimeMillis();
					
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = After retrieving the page : " + "\r\n" + "\t"
								+ "<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId>"+ " "	+ "<VolBlockId>"+ VolBlockId+ "</VolBlockId>"
								+ " "	+ "<SiteId>"	+ SiteId + "</SiteId>"+ " "+ "<DocIndex>"+ IsIndex.m_nDocIndex+ "</DocIndex>"
								+ " "	+ "<PageNo>"+ PageNo + "</PageNo>");
					}

					// 6. Delete the temporary tif image
					if (!CImageServer.cachePageDocs) 
					{
						Integer counter = (Integer) CImageServer.PageMap.get(strFileName);
						int counterValue = 0;
						if (counter != null) 
						{
							counterValue = counter.intValue();
							// When the count reaches zero, the map entry is dropped. If the file
							// had no entry at all, counterValue stays 0 and the file is also
							// deleted.
							if (--counterValue == 0) 
							{
								CImageServer.PageMap.remove(strFileName);
							} 
							else 
							{
								CImageServer.PageMap.put(strFileName, new Integer(counterValue));
							}
						}
						if (counterValue == 0) 
						{
							boolean deleteFlag = tempFile.delete();
							if (!deleteFlag) 
							{
								// If the file cannot be deleted now, for example because another
								// handle still has it open, deletion is deferred until the JVM
								// exits.
								tempFile.deleteOnExit();
							}
						}
						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = After deleting file from cache : " + "\r\n" + "\t"
                                  + "<VolumeId>"	+ IsIndex.m_sVolumeId+ "</VolumeId>"+ " "	+ "<VolBlockId>"+ VolBlockId+ "</VolBlockId>"
                                  + " "+ "<SiteId>"+ SiteId+ "</SiteId>"+ " "	+ "<DocIndex>"+ IsIndex.m_nDocIndex+ "</DocIndex>"
                                  + " "+ "<PageNo>"	+ PageNo	+ "</PageNo>");
						}
					}
				} catch (FileNotFoundException e) {
					CPISGeneral.ErrorLog_MT(
							getSMSTypeErrorCode(SMSType),
							-6004,
							"ISGetPage_MT/Amazon S3 or HCP or Azure ",
							"Exception occurred while fetching tiff page from Amazon S3 or HCP or Azure "	+ " : "+ e.getMessage(),false,null,e);											
					message = "ISGetPage_MT/Amazon S3 or HCP or Azure "	+ " : "	+ "Exception occurred while fetching tiff page from Amazon S3 or HCP or Azure " + " : "+ e.getMessage();
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = "	+ message	+ " : " + "\r\n" + "\t" + "<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>" + " "
								+ "<VolBlockId>"+ VolBlockId+ "</VolBlockId>"+ " "	+ "<SiteId>"	+ SiteId+ "</SiteId>"+ " "
								+ "<DocIndex>"	+ IsIndex.m_nDocIndex+ "</DocIndex>"+ " "+ "<PageNo>"+ PageNo+ "</PageNo>");
					}
					throw new JPISException(getSMSTypeErrorCode(SMSType),message);
				}
				catch (IllegalAccessException e)
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
							getSMSTypeErrorCode(SMSType),
							"ISGetPage_MT/Amazon S3 or HCP or Azure ",
							" IllegalAccessException occurred while fetching tiff page from "	+ "Amazon S3 or HCP or Azure "+ " : "+ e.getMessage(),false,null,e);					
					message = "ISGetPage_MT/Amazon S3 or HCP or Azure "	+ " : "	+ "IllegalAccessException occurred while fetching tiff page from "+ "Amazon S3 or HCP or Azure" + " : " + e.getMessage();
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = "+ message+ " : " + "\r\n"	+ "\t"+ "<VolumeId>"+ IsIndex.m_sVolumeId+ "</VolumeId>"+ " "
								+ "<VolBlockId>"+ VolBlockId+ "</VolBlockId>"+ " "+ "<SiteId>"+ SiteId+ "</SiteId>"	+ " "+ "<DocIndex>"+ IsIndex.m_nDocIndex+ "</DocIndex>"
								+ " "+ "<PageNo>"+ PageNo+ "</PageNo>");
					}
					throw new JPISException(-6012, message);
				}				
				catch (NGIMException e) 
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
							getSMSTypeErrorCode(SMSType),
							"ISGetPage_MT/Amazon S3 or HCP or Azure ",
							" NGIMException occurred while fetching tiff page from "	+ "Amazon S3 or HCP or Azure " + " : "+ e.getMessage(),false,null,e);
					message = "ISGetPage_MT/Amazon S3 or HCP or Azure "	+ " : "	+ "NGIMException occurred while fetching tiff page from "	+ "Amazon S3 or HCP or Azure" + " : "+ e.getMessage();
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = " + message	+ " : " + "\r\n"	+ "\t"	+ "<VolumeId>"+ IsIndex.m_sVolumeId+ "</VolumeId>"	+ " "	+ "<VolBlockId>"+ VolBlockId+ "</VolBlockId>"
								+ " "+ "<SiteId>"+ SiteId+ "</SiteId>"	+ " "+ "<DocIndex>"+ IsIndex.m_nDocIndex+ "</DocIndex>"+ " "+ "<PageNo>"+ PageNo+ "</PageNo>");
					}
					// Error code -7081 from the TIFF reader is passed through unchanged, so
					// callers can tell a missing page number apart from the generic -6012 read
					// failure.
					if (e.getErrorCode()==-7081)
					{
						throw new JPISException(e.getErrorCode(), " Requested page number does not exists.");
					}
					throw new JPISException(-6012, message);
				}				
				catch (IOException e) 
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),	-6012,"ISGetPage_MT/Amazon S3 or HCP or Azure ",	" IOException occurred while fetching tiff page from "+ "Amazon S3 or HCP or Azure " + " : "+ e.getMessage(),false,null,e);
					message = "ISGetPage_MT/Amazon S3 or HCP or Azure "	+ " : "+ "IOException occurred while fetching tiff page from "	+ "Amazon S3 or HCP or Azure " + " : "+ e.getMessage();
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = "	+ message+ " : " + "\r\n"	+ "\t"	+ "<VolumeId>"	+ IsIndex.m_sVolumeId 	+ "</VolumeId>"	+ " "	+ "<VolBlockId>"+ VolBlockId+ "</VolBlockId>"	+ " "
								+ "<SiteId>"+ SiteId+ "</SiteId>"	+ " "+ "<DocIndex>"+ IsIndex.m_nDocIndex+ "</DocIndex>"+ " "+ "<PageNo>"+ PageNo+ "</PageNo>");
					}
					throw new JPISException(-6012, message);
				}				
				catch (OutOfMemoryError e) 
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),	-6018,"ISGetPage_MT/Amazon S3 or HCP",	" OutOfMemoryError occurred while fetching tiff page from "+ "Amazon S3 or HCP or Azure " + " : "+ e.getMessage(),false,null,e);
					message = "ISGetPage_MT/Amazon S3 or HCP : " + "OutOfMemoryError occurred while fetching tiff page from "	+ "Amazon S3 or HCP or Azure" + " : "+ e.getMessage();
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = "	+ message+ " : " + "\r\n"	+ "\t"	+ "<VolumeId>"+ IsIndex.m_sVolumeId	+ "</VolumeId>"	+ " "
								+ "<VolBlockId>"+ VolBlockId+ "</VolBlockId>"	+ " "	+ "<SiteId>"	+ SiteId	+ "</SiteId>"	+ " "+ "<DocIndex>"
								+ IsIndex.m_nDocIndex	+ "</DocIndex>"	+ " "	+ "<PageNo>"+ PageNo+ "</PageNo>");
					}
					throw new JPISException(-6012, message);
				}
				
				finally {
					if (removeLatch) 
					{
						try 
						{
							latch.countDown();
						} catch (Exception e) {
							CImageServer.writeErrorLog(CabinetName, "", e);
						}
						catch (Error e) {
							CImageServer.writeErrorLog(CabinetName, "", e);
						}
						try 
						{
							CImageServer.mapReadLock.remove(strFileName);
						} catch (Exception e) {
							CImageServer.writeErrorLog(CabinetName, "", e);
						} catch (Error e) {
							CImageServer.writeErrorLog(CabinetName, "", e);
						}
						removeLatch = false;
					}
					if (instream != null)
					{
						instream.close();
					}
					if (fwriteStream != null)
					{
						fwriteStream.close();
					}
					// When caching is off, any file still present in the cache directory under
					// this name is removed as the method leaves, including on error paths.
					if (!CImageServer.cachePageDocs) 
					{
						File file = new File(CImageServer.CacheDir, strFileName);
						if (file.isFile() && file.exists()) 
						{
							file.delete();
							CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = After deleting file from cache");
						}
					}
					if (stream != null)
					{
						stream.close();
					}
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = Before leaving the finally block : " + "\r\n" + "\t"
								+ "<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>" + " "
								+ "<VolBlockId>" + VolBlockId + "</VolBlockId>" + " "
								+ "<SiteId>" + SiteId + "</SiteId>" + " " + "<DocIndex>"
								+ IsIndex.m_nDocIndex + "</DocIndex>" + " " + "<PageNo>"
								+ PageNo + "</PageNo>");
					}

					// The timing columns are the successive gaps between checkpoints. A checkpoint
					// that was never reached is still 0, so its column can show a negative or an
					// inflated value.
					if (CImageServer.ISPACKTIMELOG) 
					{
						endtime = System.currentTimeMillis();
						String TimeMessage = "Time taken for DocOffset: " + DocOffset
								+ " and VolBlockId: " + VolBlockId
								+ " in ISGetPage_MT" + "\t\t" + (time2 - time1)
								+ "\t" + (time3 - time2) + "\t" + (time4 - time3)
								+ "\t" + (time5 - time4) + "\t"
								+ (time6 - time5) + "\t" + (time7 - time6)
								+ "\t" + (time10 - time9) + "\t"
								+ (endtime - time7) + "\tTotal Time :: "
								+ (endtime - time1);
						CPISGeneral.ErrorLog_MT(0, 0, "ISGetPage_MT",
								TimeMessage, false, null);

					}
				}
			} else // SMSType <= 1, i.e SMS
			{
				CSMSFileStruct SMSFile = new CSMSFileStruct();
				String strFileName = SMSFilePath.value;
				// With one document per file, the document index and "_d" are appended. For
				// example, path "p/IMG" and index 12 give "p/IMG_12_d".
				if (oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")) 
				{
					strFileName = strFileName + "_" + IsIndex.m_nDocIndex + "_d";
				}
				SMSFile.SetFileAttributes(strFileName, SMSLabel.value,
						196610, oneFormat.value, createdDate.value);
				// The offset and size locate this document inside the storage file that the SMS
				// reads.
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = DocSize;
				handleToSMS = new CSMSRqstr();
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = Before ISConnectToRemoteSMS_MT:\r\n"	+ "\t"
							+ "<VolumeId>"+ IsIndex.m_sVolumeId+ "</VolumeId>"	+ " "+ "<VolBlockId>"	+ VolBlockId	+ "</VolBlockId>"
							+ " "+ "<SiteId>"+ SiteId+ "</SiteId>"+ " "	+ "<DocIndex>"+ IsIndex.m_nDocIndex+ "</DocIndex>"
							+ " "+ "<PageNo>"+ PageNo+ "</PageNo>");
				}
				time3 = System.currentTimeMillis();

				// Opening the connection happens outside the inner try, so a failure here skips
				// the OutOfMemoryError handler and goes straight to the outer handlers.
				ISConnectToRemoteSMS_MT(handleToSMS, SiteAddress, PortId, false,null);
				time4 = System.currentTimeMillis();
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = After ISConnectToRemoteSMS_MT and before FetchPage:\r\n"
							+ "\t" + "<VolumeId>" + IsIndex.m_sVolumeId	+ "</VolumeId>" + " "
							+ "<VolBlockId>"+ VolBlockId+ "</VolBlockId>"	+ " "+ "<SiteId>"
							+ SiteId+ "</SiteId>"+ " "	+ "<DocIndex>"+ IsIndex.m_nDocIndex
							+ "</DocIndex>" + " "+ "<PageNo>"+ PageNo+ "</PageNo>");
				}
				try 
				{
					// Fetch the page from SMS
					int SMSStat = handleToSMS.FetchPage(SMSFile,(short) PageNo, (short) 0, Buf);
					if (SMSStat != 0) 
					{
						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(CabinetName,
									"ISGetPage_MT = FetchPage failed:\r\n"
											+ "\t" + "<VolumeId>"
											+ IsIndex.m_sVolumeId + "</VolumeId>"
											+ " " + "<VolBlockId>"
											+ VolBlockId + "</VolBlockId>" + " "
											+ "<SiteId>" + SiteId + "</SiteId>"
											+ " " + "<DocIndex>"
											+ IsIndex.m_nDocIndex
											+ "</DocIndex>" + " " + "<PageNo>"
											+ PageNo + "</PageNo>" + " "
											+ "<SMSStat>" + SMSStat
											+ "</SMSStat>");
						}
						CPISGeneral.ErrorLog_MT(1, SMSStat,
								"ISGetPage_MT/FetchPage",
								handleToSMS.m_errStr,false,null);
						message = "ISGetPage_MT/FetchPage : "+ handleToSMS.m_errStr;
						// The connection is closed before the archive retry reuses the same handle
						// to connect to the archive server.
						ISDisconnectFromRemoteSMS_MT(handleToSMS, false,null);
						// Status 2 triggers one retry against the archive SMS, but only when
						// ArchiveFlag is "true". Control still reaches the throw below afterwards.
						if(SMSStat == 2)
						{
							//Either successfully fetched or not shell throw the error
							String archiveFlag = "";
							String archiveIP = ""; 
							String archivePort = "";
							// The archive settings are read first without a cabinet name. Only
							// when that global flag is absent or not "true" are the per-cabinet
							// keys consulted.
							archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
							if (archiveFlag != null && "true".equalsIgnoreCase(archiveFlag))
							{
								archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
								archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
								// The port string is parsed as a short. A missing or non-numeric
								// value throws NumberFormatException, which ends up as a -1000
								// error.
								ISConnectToRemoteSMS_MT(handleToSMS, archiveIP,Short.valueOf(archivePort).shortValue(), false,null);
								SMSStat = handleToSMS.FetchPage(SMSFile,(short) PageNo, (short) 0, Buf);
							
								if (SMSStat != 0) 
								{
									if (CImageServer.IsDebugLogEnabled)
									{
										CImageServer.writeImageServerDebugLog(CabinetName,
												"ISGetPage_MT = FetchPage failed:\r\n"
														+ "\t" + "<VolumeId>"
														+ IsIndex.m_sVolumeId + "</VolumeId>"
														+ " " + "<VolBlockId>"
														+ VolBlockId + "</VolBlockId>" + " "
														+ "<SiteId>" + SiteId + "</SiteId>"
														+ " " + "<DocIndex>"
														+ IsIndex.m_nDocIndex
														+ "</DocIndex>" + " " + "<PageNo>"
														+ PageNo + "</PageNo>" + " "
														+ "<SMSStat>" + SMSStat
														+ "</SMSStat>");
									}
									CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetPage_MT/FetchPage",handleToSMS.m_errStr,false,null);
									message = "ISGetPage_MT/FetchPage : "+ handleToSMS.m_errStr;
									ISDisconnectFromRemoteSMS_MT(handleToSMS, false,null);
									throw new JPISException(SMSStat, message);
								}
							}
							else 
							{
								if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag", CabinetName)))
								{
									archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp", CabinetName);
									archivePort = CImageServer.readIniForSMS("ArchiveSMSPort", CabinetName);
									// The per-cabinet archive connection passes an extra true
									// argument, which the global archive path above does not.
									ISConnectToRemoteSMS_MT(handleToSMS, archiveIP,Short.valueOf(archivePort).shortValue(), false,null, true);
									SMSStat = handleToSMS.FetchPage(SMSFile,(short) PageNo, (short) 0, Buf);
								
									if (SMSStat != 0) 
									{
										if (CImageServer.IsDebugLogEnabled)
										{
											CImageServer.writeImageServerDebugLog(CabinetName,
													"ISGetPage_MT = FetchPage failed:\r\n"
															+ "\t" + "<VolumeId>"
															+ IsIndex.m_sVolumeId + "</VolumeId>"
															+ " " + "<VolBlockId>"
															+ VolBlockId + "</VolBlockId>" + " "
															+ "<SiteId>" + SiteId + "</SiteId>"
															+ " " + "<DocIndex>"
															+ IsIndex.m_nDocIndex
															+ "</DocIndex>" + " " + "<PageNo>"
															+ PageNo + "</PageNo>" + " "
															+ "<SMSStat>" + SMSStat
															+ "</SMSStat>");
										}
										CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetPage_MT/FetchPage",handleToSMS.m_errStr,false,null);
										message = "ISGetPage_MT/FetchPage : "+ handleToSMS.m_errStr;
										ISDisconnectFromRemoteSMS_MT(handleToSMS, false,null);
										throw new JPISException(SMSStat, message);
									}
								}
							}
						}
						throw new JPISException(SMSStat, message);
					}
				} catch (OutOfMemoryError ISExcep) 
				{
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(CabinetName,
								"ISGetPage_MT = Exception in FetchPage:\r\n"
										+ "\t" + "<VolumeId>"
										+ IsIndex.m_sVolumeId + "</VolumeId>"
										+ " " + "<VolBlockId>" + VolBlockId
										+ "</VolBlockId>" + " " + "<SiteId>"
										+ SiteId + "</SiteId>" + " "
										+ "<DocIndex>" + IsIndex.m_nDocIndex
										+ "</DocIndex>" + " " + "<PageNo>"
										+ PageNo + "</PageNo>");
					}
					CPISGeneral.ErrorLog_MT(
							3,
							-6018,
							"ISGetPage_MT",
							"Not enough memory available while fetching page from SMS",false,null,ISExcep);
					// The connection is closed before rethrowing, because the normal disconnect
					// further down is skipped on this path.
					ISDisconnectFromRemoteSMS_MT(handleToSMS,false, null);
					message = "ISGetPage_MT : Not enough memory available while fetching page from SMS";
					throw new JPISException(-6018, message);
				}

				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = After FetchPage:\r\n"	+ "\t"
							+ "<VolumeId>"+ IsIndex.m_sVolumeId+ "</VolumeId>"	+ " "
							+ "<VolBlockId>"+ VolBlockId+ "</VolBlockId>"	+ " "
							+ "<SiteId>"+ SiteId+ "</SiteId>"+ " "	+ "<DocIndex>"
							+ IsIndex.m_nDocIndex+ "</DocIndex>"+ " "+ "<PageNo>"
							+ PageNo+ "</PageNo>");
				}
				time5 = System.currentTimeMillis();	
				ISDisconnectFromRemoteSMS_MT(handleToSMS,false, null);

				endtime = System.currentTimeMillis();
				if (CImageServer.ISPACKTIMELOG) 
				{
					String TimeMessage = "Time taken for DocOffset: "
							+ DocOffset + " and VolBlockId: "
							+ VolBlockId + " in ISGetPage_MT"
							+ "\t\t" + (time2 - time1) + "\t"
							+ (time3 - time2) + "\t" + (time4 - time3)
							+ "\t" + (time5 - time4) + "\t"
							+ (endtime - time5) + "\tTotal Time :: "
							+ (endtime - time1);
					CPISGeneral.ErrorLog_MT(0, 0, "ISGetPage_MT",
							TimeMessage, false, null);

				}
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(CabinetName,
							"ISGetPage_MT = Before returning from ISGetPage_MT:\r\n"
									+ "\t" + "<VolumeId>"
									+ IsIndex.m_sVolumeId + "</VolumeId>"
									+ " " + "<VolBlockId>" + VolBlockId
									+ "</VolBlockId>" + " " + "<SiteId>"
									+ SiteId + "</SiteId>" + " "
									+ "<DocIndex>" + IsIndex.m_nDocIndex
									+ "</DocIndex>" + " " + "<PageNo>"
									+ PageNo + "</PageNo>");
				}
			}
		} catch (Exception e) {
			// Every exception raised above, including the JPISExceptions thrown deliberately with
			// specific codes, reaches this handler and is rethrown with code -1000. Only the
			// message text keeps the original detail.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISGetPage_MT/Exception", e.getMessage(),false,null,e);
			message = "ISGetPage_MT/Exception : " + e.getMessage();

			// The SMS handle is created only in the remote-SMS branch, so it is null for
			// storage-client fetches and there is nothing to disconnect.
			if (handleToSMS != null) {
				ISDisconnectFromRemoteSMS_MT(handleToSMS, false,null);
			}
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISGetPage_MT/Error", er.getMessage(),false,null,er);
			message = "ISGetPage_MT/Error : " + er.getMessage();

			if (handleToSMS != null) {
				ISDisconnectFromRemoteSMS_MT(handleToSMS, false,null);
			}
			
			throw new JPISException(JtsCode, message);
		}
		
	}

}
