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
import com.newgen.niplj.generic.NGIMException;
import com.newgen.niplj.wrapper.PDF;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode 
{

	protected static void ISGetPdfPage_MT(JPISIsIndex IsIndex,short SiteId,String SiteAddress,short PortId,int VolBlockId,String VolBlockPath,int DocSize,int DocOffset,int PageNo,ByteArrayOutputStream Buf,short OldVolumeId,short DiskId,String Version,String CabinetName, short SMSType,JtsImgSrvr JtsIsrvr, JPDBString oneDocumentPerPNFileFlag,JPDBString oneFormat, JPDBString createdDate) throws JPISException
	{
		long time1=0;
		long time2=0;
		long time3=0;
		long time4=0;
		long time5=0;
		long time6=0;
		long time7=0;
		long time8=0;
		long endtime=0;
 
		time1 = System.currentTimeMillis();
	
		if(CImageServer.IsDebugLogEnabled)
			CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPdfPage_MT = After entering ISGetPdfPage_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>");
		
		String message = null;
		
		CSMSRqstr handleToSMS = null;
		     
		OutputStream stream = null; 

		JPDBString ImgFileName = new JPDBString();
		
		try{
			
			// In the "Y" format, the image file name is built from the document index and then
			// wrapped with the cabinet name and the offset. Its success result is not checked,
			// unlike the other branch.
			if(oneFormat.value.equals("Y")){

					CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,IsIndex.m_nDocIndex,SiteId,OldVolumeId,DiskId,Version,ImgFileName);
					ImgFileName.value=CabinetName+"_"+ImgFileName.value+"_"+DocOffset;
			}
			else if(!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,VolBlockId,SiteId,OldVolumeId,DiskId,Version,ImgFileName ) )
			{	
				CPISGeneral.ErrorLog_MT(3,-6001,"ISGetPdfPage_MT/BuildImageFileName","Conversion failed while building Image File Name",false,null);
				message = "ISGetPdfPage_MT/BuildImageFileName : Conversion failed while building Image File Name";
				throw new JPISException(-6001, message);			
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			// A non-zero status means the volume block path could not be split into an SMS label
			// and a file path.
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
			if(Stat != 0 )
			{   
				CPISGeneral.ErrorLog_MT(3,-6001,"ISGetPdfPage_MT/ProcessSMSPath","Invalid SMS label length",false,null);
				message = "ISGetPdfPage_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);  
			}
			
			time2 = System.currentTimeMillis();
			
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			 
			// Types above 1 fetch through a CPISClient into the local cache directory. Type 1 and
			// below read the page directly from an SMS server.
			if(SMSType >1)
			{
				String strFileName = SMSFilePath.value;
				if(!oneFormat.value.equals("Y")){
					// For non-"Y" formats the cache name is built from the lower-cased cabinet,
					// the SMS path and the offset. For example, cabinet "Cab", path "lbl/f1" and
					// offset 512 give "cab_lbl/f1_512".
					strFileName=CabinetName.toLowerCase()+"_"+SMSFilePath.value+"_"+DocOffset;
				}
				int documentIndexMark= getDocIndexFromStr(CImageServer.readIniForSMS("DOCUMENTINDEXMARK",CabinetName));     

				// A mark of 0 turns the prefix rule off. Otherwise, documents whose index is at or
				// below the mark take their cache name from the configured prefix instead of the
				// cabinet name.
				if( documentIndexMark != 0 )	{
												
					if (IsIndex.m_nDocIndex <= documentIndexMark  )		{
						String prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE",CabinetName);
						strFileName = prefixreturned + "_"+SMSFilePath.value+"_"+DocOffset ;
					}
				}

				File tempFile = new File(CImageServer.CacheDir,strFileName);

				FileOutputStream fwriteStream = null;
				InputStream instream = null;

				CountDownLatch latch = null;
				boolean removeLatch = false;

				// Split the SMS label into SMS name and folder name
				String smsName = null, folderName = null;
              		
				// The text before the first ':' is the SMS name and the rest is the folder. With
				// no ':', the whole label is the SMS name and the folder is empty; for example,
				// "s1:f/a" gives "s1" and "f/a".
				int pos = SMSLabel.value.indexOf(":", 0);
				if(pos == -1) {
					smsName = SMSLabel.value;
					folderName = "";
				} else {
					smsName = SMSLabel.value.substring(0,pos);
					folderName = SMSLabel.value.substring(pos+1);
				}

				docLocked:
				{
				try{
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = before checking for pdf in local cache dir :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
                                 
					// The cached file counts as usable only when it exists and its length equals
					// DocSize exactly; a partial or stale file of any other length is downloaded
					// again.
					if(!tempFile.exists() || tempFile.length() !=DocSize )
					{
						// only one thread downloads the document; the others wait on its latch
						latch = CImageServer.mapReadLock.get(strFileName);
						if(latch == null){
							if(CImageServer.IsDebugLogEnabled) {
								CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPage_MT = adding latch to map : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
							}

							latch = new CountDownLatch(1);
							// While removeLatch is true, the finally block must release the latch
							// and remove the map entry. This keeps waiting threads from blocking
							// forever when getDocument or the stream close throws.
							removeLatch = true;
							CImageServer.mapReadLock.put(strFileName, latch);
							// When whole documents are not cached, PageMap counts the requests
							// that touched this file name. Both the downloading and the waiting
							// branch increment it.
							if(!CImageServer.cachePageDocs){  
								Integer counter = (Integer)CImageServer.PageMap.get(strFileName);
								if(counter == null)
									counter = new Integer(1);
								else
									counter = new Integer(counter.intValue()+ 1);                                    
								CImageServer.PageMap.put(strFileName, counter);
							}

							CPISClient client = CPISClient.get(SMSType);
							fwriteStream = new FileOutputStream(tempFile);

							client.getDocument(strFileName,fwriteStream,SiteId,SMSLabel.value,CabinetName,JtsIsrvr,IsIndex.m_nDocIndex,IsIndex.m_sVolumeId,VolBlockId,DocSize);

							fwriteStream.flush();
							fwriteStream.close();
							fwriteStream = null;
							time6 = System.currentTimeMillis();

							if(CImageServer.IsDebugLogEnabled)	  	
								CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = after reading from Amazon S3 or HCP  or Azure stream :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));

							// Count down before removing the map entry. A thread that already
							// holds this latch is woken, and a thread arriving later sees no entry
							// and starts a new download only if the file is still incomplete.
							latch.countDown();
							CImageServer.mapReadLock.remove(strFileName);
							// Cleared so the finally block does not release the same latch a
							// second time.
							removeLatch = false;
						}
						else {
              					
							if(!CImageServer.cachePageDocs){  
              					
								Integer counter = (Integer)CImageServer.PageMap.get(strFileName);
								if(counter == null)
									counter = new Integer(1);
								else
									counter = new Integer(counter.intValue()+ 1);
              					
								CImageServer.PageMap.put(strFileName, counter);	        					
							}
							if(CImageServer.IsDebugLogEnabled) {
								CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = In wait state :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
							}
              					
							try {
								// If the wait is interrupted, the error is only logged and
								// execution goes on to the size check below, so an unfinished file
								// is still reported as a failure and never read.
								latch.await();
							}
							catch(InterruptedException iex) {
								CImageServer.writeErrorLog(CabinetName,"",iex);
							}

							// Waking up only means the downloading thread has finished, not that
							// it succeeded. The size is checked again, and a short or missing file
							// fails this request with the storage-type error code.
							if(!tempFile.exists() || tempFile.length() !=DocSize )
							{
								CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),-6012,"ISGetPdfPage_MT/Amazon S3 or HCP  or Azure"," Read not completed. Retry. : ",false,null,null);
								message = "ISGetPdfPage_MT/Amazon S3 or HCP  or Azure : Read not completed Retry. : ";	
                                                       
								if(CImageServer.IsDebugLogEnabled)		
									CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = " + message + " :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
								throw new JPISException(getSMSTypeErrorCode(SMSType), message);
							}
						}
					}
					time7 = System.currentTimeMillis();
					// The whole file is read into memory, so the cast to int limits it to under 2
					// GB. Very large files end in the OutOfMemoryError handler below.
					byte[] data = new byte[(int)tempFile.length()];
					DataInputStream inputStream1 = new DataInputStream(new FileInputStream(tempFile.getAbsolutePath()));
					inputStream1.skipBytes(0);
					inputStream1.readFully(data);
					inputStream1.close();
					PDF pdfObj1 = new PDF();
					pdfObj1.extractPage(data,null,PageNo,Buf);
					time8 = System.currentTimeMillis();
					if(CImageServer.IsDebugLogEnabled)		{
						CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = after fetching the pdf page :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));	  }
		
					// Without page caching, the local copy is deleted after every page request, so
					// the next request downloads it again.
					if(!CImageServer.cachePageDocs){
						tempFile.delete();                                            				 
						if(CImageServer.IsDebugLogEnabled)		{
							CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = after deleting from the pdf from local cache dir :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));	  }
					}
				}//try	             
				catch(FileNotFoundException fe)
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),-6004,"ISGetPage_MT/Amazon S3 or HCP  or Azure","Exception occurred while fetching pdf page from Amazon S3 or HCP : "+fe.getMessage(),false,null,fe);
					message = "ISGetPdfPage_MT/Amazon S3 or HCP  or Azure : Exception occurred while fetching pdf page from Amazon S3 or HCP : "+fe.getMessage();	
					if(CImageServer.IsDebugLogEnabled)		
						CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = " + message + " :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
					throw new JPISException(getSMSTypeErrorCode(SMSType), message);
				}
				catch(NGIMException jex){
					// For -7372, control leaves the labelled block and the method returns normally
					// with whatever extractPage already wrote to Buf. The finally block still runs
					// first.
					if (jex.getErrorCode() == -7372) 
						break docLocked;    // error -7372 is ignored
					else  if (jex.getErrorCode()==-6009) 
						throw new JPISException(jex.getErrorCode()," Requested page number does not exists.");
					else {
						CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),getSMSTypeErrorCode(SMSType),"ISGetPdfPage_MT/Amazon S3 or HCP or Azure"," NGIMException occurred while fetching pdf page from Amazon S3 or HCP : "+jex.getMessage(),false,null,jex);
						message = "ISGetPdfPage_MT/Amazon S3 or HCP or Azure: NGIMException occurred while fetching pdf page from Amazon S3 or HCP : "+jex.getMessage();
						if(CImageServer.IsDebugLogEnabled)		
							CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = " + message + " :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
						throw new JPISException(-6012, message);
					}
				}
				catch(IOException ioex) 
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),-6012,"ISGetPdfPage_MT/Amazon S3 or HCP or Azure"," IOException occurred while fetching pdf page from Amazon S3 or HCP : "+ioex.getMessage(),false,null,ioex);
					message = "ISGetPdfPage_MT/Amazon S3 or HCP or Azure : IOException occurred while fetching pdf page from Amazon S3 or HCP : "+ioex.getMessage();	
					if(CImageServer.IsDebugLogEnabled)		
						CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = " + message + " :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
					throw new JPISException(-6012, message);
				}
				catch(OutOfMemoryError me)
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),-6018,"ISGetPdfPage_MT/Amazon S3 or HCP or Azure"," OutOfMemoryError occurred while fetching pdf page from Amazon S3 or HCP : "+me.getMessage(),false,null,me);
					message = "ISGetPdfPage_MT/Amazon S3 or HCP or Azure : OutOfMemoryError occurred while fetching pdf page from Amazon S3 or HCP : "+me.getMessage();
					if(CImageServer.IsDebugLogEnabled)		
						CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = " + message + " :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
					throw new JPISException(-6012, message);
				}
				finally
				{			
					if( removeLatch ){
						try {
							latch.countDown();
						}catch (Exception e) {
							CImageServer.writeErrorLog(CabinetName,"",e);
						}catch (Error e) {
							CImageServer.writeErrorLog(CabinetName,"",e);
						}
                           	
						try {
							CImageServer.mapReadLock.remove(strFileName);
						}catch (Exception e) {
							CImageServer.writeErrorLog(CabinetName,"",e);
						}catch (Error e) {
							CImageServer.writeErrorLog(CabinetName,"",e);
						}

						removeLatch = false;
					}

					if(instream != null)
					{
						instream.close();                     
					}
					if(fwriteStream != null)
					{
						fwriteStream.close();
					}
							
					if(stream != null)
					{
						stream.close();
					}
					if(CImageServer.IsDebugLogEnabled)		
						CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = before returning from finally block :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
												                                                   
					endtime = System.currentTimeMillis();
	 
					// Each column is the gap between two of the timestamps. Stages this path never
					// sets stay at 0, so their columns can show negative values or the full
					// elapsed time.
					if(CImageServer.ISPACKTIMELOG)
					{
						String TimeMessage = "Time taken for DocOffset: "+DocOffset +" and VolBlockId: "+VolBlockId+" in ISGetPdfPage_MT"+"\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(time7-time6)+"\t"+(time8-time7)+"\t"+(endtime-time8)+"\t"+"Total Time :: "+(endtime-time1);
						CPISGeneral.ErrorLog_MT(0,0,"ISGetPdfPage_MT",TimeMessage,false,null);
					}
				} // finally
				}
			}
			else // for SMS
			{
				CSMSFileStruct SMSFile = new CSMSFileStruct();
				
				String strFileName = SMSFilePath.value;
				
				// With one document per physical file, the file name gets the document index and
				// "_d" appended. For example, path "x" and index 42 give "x_42_d".
				if(oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")){
					strFileName = strFileName + "_" + IsIndex.m_nDocIndex + "_d";
				}
				
				SMSFile.SetFileAttributes(strFileName,SMSLabel.value,196610,oneFormat.value,createdDate.value);
												
				// The server reads DocSize bytes starting at DocOffset within the volume block
				// file.
				SMSFile.m_nOffset =  DocOffset;
				SMSFile.m_nSize = DocSize;

				handleToSMS = new CSMSRqstr();
				
				time3 = System.currentTimeMillis();
				if(CImageServer.IsDebugLogEnabled)		
					CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = Before ISConnectToRemoteSMS_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
				
				// connect to the SMS from which the document is to be obtained
				ISConnectToRemoteSMS_MT(handleToSMS,SiteAddress,PortId,false,null);
				
				time4 = System.currentTimeMillis();

				if(CImageServer.IsDebugLogEnabled)		
					CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = After ISConnectToRemoteSMS_MT and before FetchPdfPage:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
					
				try{		
					int SMSStat = handleToSMS.FetchPdfPage(SMSFile,(short)PageNo,(short)0,Buf);	

					if(SMSStat !=0)
					{
						if(CImageServer.IsDebugLogEnabled)		
							CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = FetchPdfPage failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo> <SMSStat>"+SMSStat+"</SMSStat>"));
		  
						CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPdfPage_MT/FetchPdfPage",handleToSMS.m_errStr,false,null);
						message = "ISGetPdfPage_MT/FetchPdfPage : "+ handleToSMS.m_errStr;
						
						ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
						
						// Status 2 is the only one that triggers a retry on the archive server.
						// The global ArchiveFlag is checked first, and the cabinet-level flag is
						// used only when the global one is not "true".
						if(SMSStat == 2){
							String archiveFlag = "";
							String archiveIP = "";
							String archivePort = "";
										        	
							archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
							if(archiveFlag != null && "true".equalsIgnoreCase(archiveFlag)){
								//connect to server from archive server
								archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
								archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
								// The port read from the ini must parse as a short, or a
								// NumberFormatException leaves this path and the outer handler
								// reports it as -1000.
								ISConnectToRemoteSMS_MT(handleToSMS,archiveIP, Short.valueOf(archivePort).shortValue(),false,null);				        		
								SMSStat = handleToSMS.FetchPdfPage(SMSFile,(short)PageNo,(short)0,Buf);
								if(SMSStat !=0)
								{
									if(CImageServer.IsDebugLogEnabled)		
										CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPage_MT = FetchPage failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo> <SMSStat>"+SMSStat+"</SMSStat>"));
						  
									CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPage_MT/FetchPage",handleToSMS.m_errStr,false,null);
									message = "ISGetPage_MT/FetchPdfPage : "+ handleToSMS.m_errStr;
        							
									ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
									throw new JPISException(SMSStat,message);
								}
							} else if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag",CabinetName)))  {
            		        	
								archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp",CabinetName);
								archivePort = CImageServer.readIniForSMS("ArchiveSMSPort",CabinetName);
            		        
								ISConnectToRemoteSMS_MT(handleToSMS,archiveIP, Short.valueOf(archivePort).shortValue(),false,null, true);				        		
								SMSStat = handleToSMS.FetchPdfPage(SMSFile,(short)PageNo,(short)0,Buf);
								if(SMSStat !=0)
								{
									if(CImageServer.IsDebugLogEnabled)		
										CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPage_MT = FetchPage failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo> <SMSStat>"+SMSStat+"</SMSStat>"));
						  
									CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPage_MT/FetchPage",handleToSMS.m_errStr,false,null);
									message = "ISGetPage_MT/FetchPdfPage : "+ handleToSMS.m_errStr;
										
									ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
									throw new JPISException(SMSStat,message);
								}
							}
						}
						// Reached with a non-zero status when no archive retry applied. The
						// message still holds the first fetch error.
						if(SMSStat != 0)
							throw new JPISException(SMSStat,message);
					}
				}
				catch(OutOfMemoryError ISExcep)
				{
					if(CImageServer.IsDebugLogEnabled)		
						CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = Exception in FetchPdfPage:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
				
					CPISGeneral.ErrorLog_MT(3,-6018,"ISGetPdfPage_MT","Not enough memory available while fetching page from SMS",false,null,ISExcep);

					// The connection is closed here because the outer catch only disconnects for
					// exceptions that reach it.
					ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
					message="ISGetPdfPage_MT : Not enough memory available while fetching page from SMS";
					throw new JPISException(-6018,message);
				}
				if(CImageServer.IsDebugLogEnabled)		
					CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = After FetchPdfPage:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
				
				time5 = System.currentTimeMillis();

				ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
				
				endtime = System.currentTimeMillis();
				 
				if(CImageServer.ISPACKTIMELOG)
				{ 
					String TimeMessage = "Time taken for DocOffset: "+DocOffset +" and VolBlockId: "+VolBlockId+" in ISGetPdfPage_MT"+"\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(endtime-time5)+"\t"+"Total Time :: "+(endtime-time1);
					CPISGeneral.ErrorLog_MT(0,0,"ISGetPdfPage_MT",TimeMessage,false,null);
				}
				
				if(CImageServer.IsDebugLogEnabled)		
					CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = Before returning from\tISGetPdfPage_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
			}
		}
		catch(Exception e )
		{ 
			int JtsCode =-1000;

			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetPdfPage_MT/Exception",e.getMessage(),false,null,e);
			message = "ISGetPdfPage_MT/Exception : " + e.getMessage();
			if(handleToSMS != null)
				ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null); 
			throw new JPISException(JtsCode,message);
		}
		catch(Error er )
		{
			int JtsCode =-1000;

			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetPdfPage_MT/Error",er.getMessage(),false,null,er);
			message = "ISGetPdfPage_MT/Error : " + er.getMessage();
			if(handleToSMS != null)
				ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
			throw new JPISException(JtsCode,message);
		}
	}

}
