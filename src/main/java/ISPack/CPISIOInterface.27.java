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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.concurrent.CountDownLatch;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{
	/********************************************************************************************************
    ** Function Name : ISGetPage_MT()
    ** Description   : Fetches a range of TIF pages of a document, either through a local cache file
    **                 filled from Amazon S3, HCP or Azure, or from the SMS.
    **                 Fetched pages are written to the output Buffer.
    ** Input Parameters : IsIndex - JPISIsIndex Structure contains, Index information,
    **                              DocIndex - MainDocument.Index,
    **                              SubdocIndex - SubDocument.Info.
    **                    SiteId - ID of the SMS site from which data has to be fetched.
    **                    SiteAddress - Address of the SMS site.
    **                    VolBlockId - Document Offset in the SMS volume.
    **                    VolBlockPath - Offset information specifying SMS label and file path.
    **                    DocSize - Size of the document.
    **                    OldVolumeId - Old volume id of a migrated document.
    **                    StartPageNo - Start page number from where data has to be collected.
    **                    EndPageNo - Page number till which data has to be collected.
    **                    oneFormat - If "Y", the image file name is built from the document index
    **                                instead of the VolBlockId.
    ** Output Variable  : Buf - Contains fetched tiffdata.
    ** Errors           : Thrown as JPISException.
	*********************************************************************************************************/

    protected static void ISGetPage_MT(JPISIsIndex IsIndex,short SiteId,
                                    String SiteAddress,short PortId,int VolBlockId,
                                    String VolBlockPath,int DocSize, int DocOffset,
                                    int StartPageNo,int EndPageNo, ByteArrayOutputStream Buf, 
                                    short OldVolumeId ,short DiskId,String Version,
                                   String CabinetName,short SMSType,JtsImgSrvr JtsIsrvr,JPDBString oneDocumentPerPNFileFlag,JPDBString oneFormat,JPDBString createdDate)
                                       throws JPISException
    {
    	long time1 = 0;
		long time2 =0, time3 = 0, time4 = 0, time5 = 0, time6 = 0;
		
		long time7 = 0, time8 = 0, time9 = 0;
		long endtime = 0;
		time1 = System.currentTimeMillis();
		if(CImageServer.IsDebugLogEnabled)
		CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = After entering ISGetPage_MT:\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
       	         "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
       	         "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
        String message=null;
        JPDBString ImgFileName=new JPDBString();

        CSMSRqstr handleToSMS = null;
		OutputStream stream = null;
        try
        {
        	
        if( oneFormat.value.equals("Y"))
		{
			CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,IsIndex.m_nDocIndex,SiteId,OldVolumeId,DiskId,Version,ImgFileName);
			// In oneFormat mode, the name is built from DocIndex rather than VolBlockId, then
			// wrapped with the cabinet name and offset. Its boolean result is not checked here,
			// unlike the branch below.
			ImgFileName.value = CabinetName+"_"+ImgFileName.value+"_"+DocOffset;
		}
		else
		{
			if(CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,VolBlockId,SiteId,OldVolumeId,DiskId,Version,ImgFileName)==false)
			{
					CPISGeneral.ErrorLog_MT(3,-6001,"ISGetPage_MT/BuildImageFileName","Conversion failed while building Image File Name",false,null);
    		        
					message="ISGetPage_MT/BuildImageFileName : Conversion failed while building Image File Name";
					throw new JPISException(-6001,message);
			}
		}
        		

        JPDBString SMSLabel=new JPDBString();
        JPDBString SMSFilePath=new JPDBString();

        int Stat=CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
        if(Stat!=0)
		{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISGetPage_MT/ProcessSMSPath","Invalid SMS label length",false,null);
    		    message="ISGetPage_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001,message);
		}
		
		time2 = System.currentTimeMillis();
        // The SMS file path and the image file name are joined without a separator, so SMSFilePath
        // must already end with whatever delimiter the store expects.
        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
       
     
        String strFileName = SMSFilePath.value;
        
        if(oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y"))
        {
        	// With one document per file, the document index is appended. For example, DocIndex
        	// 123 turns "path" into "path_123_d".
        	strFileName = strFileName+"_"+IsIndex.m_nDocIndex+"_d";
        }

        
		
	      // SMSType values above 1 take the cloud path: the document is cached in CacheDir, and
	      // pages are cut from that cache file. Lower values fetch the page range directly from an
	      // SMS over a socket.
	      if(SMSType > 1)
	      {
		
				if(!(oneFormat.value.equals("Y")))
				{
					// In the cloud path without oneFormat, the cache name is the lower-cased
					// cabinet, the SMS path and the offset. For example, cabinet "Cab", path
					// "vol/img" and offset 10 give "cab_vol/img_10". This replaces any "_d" suffix
					// added above.
					strFileName = CabinetName.toLowerCase()+"_"+SMSFilePath.value+"_"+DocOffset;			  	
				}

				/*
				* - Document Index Mark value configuration
				*/
				
				int documentIndexMark = getDocIndexFromStr(CImageServer.readIniForSMS("DOCUMENTINDEXMARK",CabinetName));
				
				// A DOCUMENTINDEXMARK of 0 turns this rule off. Otherwise, documents whose index
				// is at or below the mark use the configured cabinet prefix in place of the
				// lower-cased cabinet name.
				if(documentIndexMark!= 0 && IsIndex.m_nDocIndex <= documentIndexMark)
				{
					String prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE",CabinetName);
					strFileName = prefixreturned+"_"+SMSFilePath.value+"_"+DocOffset;
				}
			 
				File tempFile  = new File(CImageServer.CacheDir,strFileName);
				FileOutputStream fwriteStream = null;
			
				InputStream instream = null;
		        FileOutputStream fout=null;
		        FileInputStream fin=null;
		        
		        // A random suffix keeps concurrent requests for the same document from sharing
		        // temporary page files. Both files are deleted in finally.
		        File SrcFile = new File(CImageServer.CacheDir,strFileName+"_retrieveSrcPage"+"tif"+(new SecureRandom().nextInt()));
			    File DestFile = new File(CImageServer.CacheDir,strFileName+"_retrieveDestPage"+"tif"+(new SecureRandom().nextInt()));  
		    
		        String smsName = null;
		        String folderName = null;
		        // The SMS label may be "name:folder". For example, "sms1:docs" gives smsName
		        // "sms1" and folderName "docs". A label with no colon gives an empty folderName.
		        // Only the text after the first colon becomes the folder.
		        int pos = SMSLabel.value.indexOf(":",0);
		        CountDownLatch latch = null;
		        boolean removeLatch = false;
		        
		        if(pos == -1)
		        {
		        	smsName = SMSLabel.value;
		        	folderName = "";
		        }
		        else
		        {
		        	smsName = SMSLabel.value.substring(0,pos);
		        	folderName = SMSLabel.value.substring(pos+1);
		        }
		        try
			    {		
			        	if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = before checking for image in local cache dir :\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
			       	         "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
			       	         "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
			       	 	 
			       	 	 
		        		//If the required document is not there locally or size does not matches get it and increment the count of how many requests are remaining
				         if( (tempFile.exists() == false) || (tempFile.length() != DocSize))
				         {
				         	// This per-file latch lets only one request download a given cache
				         	// file. The first request registers a latch and downloads the file.
				         	// Later requests for the same strFileName find the latch and wait on
				         	// it. The get and put are two separate steps, so two requests arriving
				         	// together can both see null.
				         	latch = CImageServer.mapReadLock.get(strFileName);
				         
				         	if(latch ==  null)
				         	{
				         		if(CImageServer.IsDebugLogEnabled)
								CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = adding latch to map :\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
					       	         "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
					       	         "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
					       	 		latch = new CountDownLatch(1);
				         			CImageServer.mapReadLock.put(strFileName,latch);
				        			// removeLatch stays true until the download succeeds. If
				        			// getDocument throws, the finally block still counts down and
				        			// removes the latch, so waiting requests are released instead
				        			// of blocking forever.
				        			removeLatch = true;
				        			
				        			// The request count per cache file is kept in PageMap. A
				        			// missing entry starts at 1, and an existing one is
				        			// incremented. The waiting branch below counts the same way.
				        			if(CImageServer.cachePageDocs == false)
						            {
							         	Integer counter = (Integer)CImageServer.PageMap.get(strFileName);		
						            	//if count already exist in Map just increase its count else initialize to 1.
						            	if(counter == null)
						            	{
						            		counter = new Integer(1);
						            	}
						            	else
						            	{
						            		counter = new Integer(counter.intValue()+1);
						            	}
						            	CImageServer.PageMap.put(strFileName,counter);
						        	}
						        	    
				         		 
				         		   	CPISClient client = CPISClient.get(SMSType);

					         		fwriteStream = new FileOutputStream(tempFile);
				         		   	try
					         		{
						         		client.getDocument(strFileName,fwriteStream,SiteId,SMSLabel.value,CabinetName,JtsIsrvr,IsIndex.m_nDocIndex,IsIndex.m_sVolumeId,VolBlockId,DocSize);
					         		}
					             	/*
					                 * - Document retrieve from another folder while docindex is less then archived docindex
					                 */
					                 catch(JPISException JPISex)
					                 {
					                 	// The first download failed, so retry with the name built
					                 	// from the configured cabinet prefix. With no prefix
					                 	// configured, the original exception is rethrown
					                 	// unchanged. The retry writes into the same fwriteStream
					                 	// opened above.
					                 	String prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE",CabinetName);
					                 	//throw exception if no prefix is configured
					           	 	if((prefixreturned == null || prefixreturned.equals("")))
					           	 	{
							
					           	 		throw JPISex;
					           	 	}
					           	 	// strFileName is reassigned here. The later map removal and
					           	 	// the cache-file deletion in finally then use the prefixed
					           	 	// name, not the one the latch was registered under.
					           	 	strFileName = prefixreturned+"_"+SMSFilePath.value+"_"+DocOffset;
					           	 	client.getDocument(strFileName,fwriteStream,SiteId,SMSLabel.value,CabinetName,JtsIsrvr,IsIndex.m_nDocIndex,IsIndex.m_sVolumeId,VolBlockId,DocSize);
					                 }
					        	
					         	
					        	time6 = System.currentTimeMillis();
		        				if(CImageServer.IsDebugLogEnabled)
					        	CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = after fetching from Amazon S3 or HCP or Azure stream :\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
			       	         	"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
			       	         	"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
							
							// Count down before removing the map entry so every request already
							// holding this latch is woken. Clearing removeLatch afterwards stops
							// the finally block from releasing it a second time.
							latch.countDown();
							
							CImageServer.mapReadLock.remove(strFileName);
							

							removeLatch = false;
							
							
				         	}
				         	else
				         	{
				 			    if(CImageServer.cachePageDocs == false)
					            {
						         	Integer counter = (Integer)CImageServer.PageMap.get(strFileName);		
					            	//if count already exist in Map just increase its count else initialize to 1.
					            	if(counter == null)
					            	{
					            		counter = new Integer(1);
					            	}
					            	else
					            	{
					            		counter = new Integer(counter.intValue()+1);
					            	}
					            	CImageServer.PageMap.put(strFileName,counter);
					            }		 			 		        	
							 						
							// In Waiting state : another GetPage is already reading the same document, wait for it.
							if(CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT =  In wait state : \r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
			       	         	"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
			       	         	"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
						
							try
							{
								// An interrupted wait is only logged. The code then falls through
								// to the size check below, so an interrupt ends up as a "read not
								// completed" failure unless the file is already complete.
								latch.await();
							}
							catch(InterruptedException iex)
							{
								CImageServer.writeErrorLog(CabinetName,"", iex);
							}
					
							
							//The read by the other request did not complete.
							if(tempFile.exists() == false || (tempFile.length() != DocSize))
							{
								CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),-6012,"ISGetPage_MT/Amazon S3 or HCP or Azure"," Read not completed. Retry. : " ,false,null,null);
		    			
		    					message="ISGetPage_MT/Amazon S3 or HCP or Azure : Read not completed Retry. : ";
								if(CImageServer.IsDebugLogEnabled)
								CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = "+message+" : \r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
					       	         	"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
					       	         	"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
								
								throw new JPISException(getSMSTypeErrorCode(SMSType), message);
							}
				         	}
				         }
					
	   		   	
				time7 = System.currentTimeMillis();
					ByteArrayOutputStream outData = new ByteArrayOutputStream();
					int PageIndex = 0;
					
					// The first page is written to DestFile. Each later page goes to SrcFile, and
					// appendTif6IntoTif6 then appends it to DestFile. For example, StartPageNo 2
					// and EndPageNo 4 give page 2 in DestFile, then pages 3 and 4 appended in
					// order. outData is reset after each page so pages do not pile up in memory.
					// If EndPageNo is below StartPageNo, the loop never runs and DestFile is never
					// created.
					for(PageIndex=StartPageNo;PageIndex<=EndPageNo;PageIndex++)
                    {
                    	if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = before fetching image for page no : "+PageIndex+"\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
							"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
							"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");

                    	Tif6.retrieveTif6Page(tempFile.getAbsolutePath(),PageIndex,outData);
                    	
				      	if(PageIndex==StartPageNo)
                    	{
                			fout=new FileOutputStream(DestFile);
                			byte[] pageBytes = outData.toByteArray();
                	   		fout.write(pageBytes);
                	   		outData.reset();
                	   		fout.close();
                	   		fout = null;
                	   		
                		}
                		else 
                		{
                			//For Next Src file creation
                			fout=new FileOutputStream(SrcFile);
                			byte[] pageBytes = outData.toByteArray();
                	   		fout.write(pageBytes);
                	   		outData.reset();
                	   		fout.close();
                	   		fout = null;

							Tif6.appendTif6IntoTif6(SrcFile.getAbsolutePath(),DestFile.getAbsolutePath());
                		}



                    }
                    time8 = System.currentTimeMillis();
				if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = before fetching image from temporary dest file : \r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
							"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
							"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
                int ch;
    			//copy the temporary destination file into Buf
    			fin = new FileInputStream(DestFile);
    			// The temporary file is copied into Buf one byte at a time. Buf is the caller's
    			// output and receives the whole multi-page TIF.
    			while((ch=fin.read()) !=-1)
				Buf.write(ch);
				fin.close();
				fin = null;
				time9 = System.currentTimeMillis();
        	}        								
        	catch(FileNotFoundException e)
        	{
	    		CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),-6004,"ISGetPage_MT/Amazon S3 or HCP or Azure","Exception occurred while fetching tiff page range from Amazon S3 or HCP or Azure : "+e.getMessage() ,false,null,e);
                
	    		message="ISGetPage_MT/Amazon S3 or HCP or Azure : Exception occurred while fetching tiff page range from Amazon S3 or HCP or Azure : "+e.getMessage();
				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = "+message+" : \r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	       	         	"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	       	         	"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
					
				throw new JPISException(getSMSTypeErrorCode(SMSType), message);
				
    		}
			catch(IllegalAccessException e)
			{
	    		CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),getSMSTypeErrorCode(SMSType),"ISGetPage_MT/Amazon S3 or HCP or Azure"," IllegalAccessException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : "+e.getMessage() ,false,null,e);
                
	    		message="ISGetPage_MT/Amazon S3 or HCP or Azure : IllegalAccessException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : "+e.getMessage();
				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = "+message+" : \r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	       	         	"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	       	         	"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
					
				throw new JPISException(-6012, message);
			}
			catch(NGIMException e)
			{
	    		CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),getSMSTypeErrorCode(SMSType),"ISGetPage_MT/Amazon S3 or HCP or Azure"," NGIMException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : "+e.getMessage() ,false,null,e);
                
	    		message="ISGetPage_MT/Amazon S3 or HCP or Azure: NGIMException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : "+e.getMessage();
				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = "+message+" : \r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	       	         	"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	       	         	"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
					
				throw new JPISException(-6012, message);
			}
    		catch(IOException e)
    		{
	        	CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),-6012,"ISGetPage_MT/Amazon S3 or HCP"," IOException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : "+e.getMessage() ,false,null,e);
                
    			message="ISGetPage_MT/Amazon S3 or HCP : IOException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : "+e.getMessage();
    			
    			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = "+message+" : \r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	       	         	"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	       	         	"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
					
    	    	throw new JPISException(-6012,message);
    		}
    		catch(OutOfMemoryError e)
    		{
	        	CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),-6018,"ISGetPage_MT/Amazon S3 or HCP"," OutOfMemoryError occurred while fetching tiff page range from Amazon S3 or HCP or Azure : "+e.getMessage() ,false,null,e);
                
    			message="ISGetPage_MT/Amazon S3 or HCP : OutOfMemoryError occurred while fetching tiff page range from Amazon S3 or HCP or Azure : "+e.getMessage();
    			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = "+message+" : \r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	       	         	"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	       	         	"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
					
    	    	throw new JPISException(-6012,message);
    		}
		    finally
		    {
		    // This block runs on success and on failure. It releases a latch this request still
		    // owns, closes the streams, and removes the temporary files.
		    if(removeLatch)
			{
				try
		    	{
					latch.countDown();
		    	}
		    	catch(Exception e)
		    	{
		    		CImageServer.writeErrorLog(CabinetName,"",e);
		    	}
		    	catch(Error e)
		    	{
		    		CImageServer.writeErrorLog(CabinetName,"",e);
		    	}
		    	try
		    	{
					CImageServer.mapReadLock.remove(strFileName);
				}
		    	catch(Exception e)
		    	{
		    		CImageServer.writeErrorLog(CabinetName,"",e);
		    	}
		    	catch(Error e)
		    	{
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
			if(fin != null)
			{
				fin.close();
			}
			if(fout != null)
			{
				fout.close();
			}
            if(SrcFile.exists())			
				SrcFile.delete();
			if(DestFile.exists())			
				DestFile.delete();

			// The cache file under the current strFileName is deleted whenever it is a regular
			// file, whatever cachePageDocs is set to.
			File file = new File(CImageServer.CacheDir,strFileName);
			if(file.isFile() && file.exists())
			{
				file.delete();
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = After deleting file from cache");
			}
			if(stream != null)
			{
				stream.close();
			}
			// When page documents are not cached, the downloaded file is also removed through
			// tempFile. PageMap counts requests per file only in this mode.
			if(CImageServer.cachePageDocs == false)
			{
				tempFile.delete();
				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = after deleting from cache dir : \r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
					"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
					"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
			}
		if(CImageServer.IsDebugLogEnabled)
		CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = before retruning from the finally block : \r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
					"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
					"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
			endtime = System.currentTimeMillis();
			// These are tab-separated phase durations. On this path time3, time4 and time5 are
			// never set and stay 0, so several columns come out negative or zero. Only the total
			// (endtime-time1) is a true elapsed time. If an exception skipped some timestamps,
			// their columns are meaningless too.
			if(CImageServer.ISPACKTIMELOG){
				String TimeMessage="Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+VolBlockId+" in ISGetPage_MT\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"
						+(time7-time6)+"\t"+(time8-time7)+"\t"+(time9-time8)+"\t"+(endtime-time9)+"\tTotal Time :: "+(endtime-time1);
				CPISGeneral.ErrorLog_MT(0,0,"ISGetPage_MT",TimeMessage,false,null);
			}
		    }
			 		
         
         }
         else
         {

        //SMS file attributes are filled
        CSMSFileStruct SMSFile=new CSMSFileStruct();
		
        	// The offset and size are set after SetFileAttributes, so the fetch reads DocSize
        	// bytes starting at DocOffset within the SMS file.
        	SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value,196610,oneFormat.value,createdDate.value);
		SMSFile.m_nOffset=DocOffset;
		SMSFile.m_nSize=DocSize;

			
		handleToSMS=new CSMSRqstr();

		time3 = System.currentTimeMillis();

		if(CImageServer.IsDebugLogEnabled)
		CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = Before ISConnectToRemoteSMS_MT:\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	                 "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	                 "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
		ISConnectToRemoteSMS_MT(handleToSMS,SiteAddress,PortId,false,null);
		if(CImageServer.IsDebugLogEnabled)
		CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = After ISConnectToRemoteSMS_MT and before FetchPageRange:\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	                 "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	                 "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
		time4 = System.currentTimeMillis();
	        
		    	try
		    	{
		// Page numbers are narrowed to short, so values above 32767 wrap to negative numbers
		// before they reach the SMS.
		int SMSStat=handleToSMS.FetchPageRange(SMSFile,(short)StartPageNo,(short)EndPageNo,Buf);
			if(SMSStat!=0)
			{
				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = FetchPageRange failed:\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	                 "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	                 "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo> <SMSStat>" + SMSStat +
				 "</SMSStat>");
				CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPage_MT/FetchPageRange",handleToSMS.m_errStr,false,null);
		
    			message="ISGetPage_MT/FetchPageRange : "+handleToSMS.m_errStr;
				ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);

				/* If the SMS is not available, try reading the image from the archive SMS */
				if(SMSStat==2)
				{
					String archiveFlag = "";
					String archiveIP = "";
					String archivePort = "";

        		 	archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
        			if(archiveFlag != null && ("true").equalsIgnoreCase(archiveFlag))
					{
        				archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
        				archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
        				
        				//Making connection with SMS for fetching Document
       					ISConnectToRemoteSMS_MT(handleToSMS,archiveIP,Short.valueOf(archivePort).shortValue(),false,null);
					
       					//fetching the page from the archive SMS
						SMSStat=handleToSMS.FetchPageRange(SMSFile,(short)StartPageNo,(short)EndPageNo,Buf);
						if(SMSStat!=0)
						{
							if(CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = FetchPageRange failed:\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
				                 "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
				                 "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo> <SMSStat>" + SMSStat +
							 "</SMSStat>");
							CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPage_MT/FetchPage",handleToSMS.m_errStr,false,null);
				
	    					message="ISGetPage_MT/FetchPageRange : "+handleToSMS.m_errStr;
							ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
							throw new JPISException(SMSStat, message);
						}
					}
					
					/* Otherwise try the archive SMS configured for the cabinet */
					else if(("true").equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag",CabinetName)))
					{
            			archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp",CabinetName);
            			archivePort = CImageServer.readIniForSMS("ArchiveSMSPort",CabinetName);
            			
            			//Making connection with SMS for fetching Document
						ISConnectToRemoteSMS_MT(handleToSMS,archiveIP,Short.valueOf(archivePort).shortValue(),false,null,true);
                            
						//fetching the page from the archive SMS
						 SMSStat=handleToSMS.FetchPageRange(SMSFile,(short)StartPageNo,(short)EndPageNo,Buf);
						if(SMSStat!=0)
						{
							if(CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = FetchPageRange failed:\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
				                 "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
				                 "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo> <SMSStat>" + SMSStat +
							 "</SMSStat>");
							CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPage_MT/FetchPage",handleToSMS.m_errStr,false,null);
				
	    					message="ISGetPage_MT/FetchPageRange : "+handleToSMS.m_errStr;
							ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
							throw new JPISException(SMSStat, message);
						}
					}

				}
				// Reached when the status was not 2, or when no archive was configured. The
				// original failure is reported with the first SMS status and message.
				if(SMSStat!=0)
				{
		        		throw new JPISException(SMSStat, message);
				}
            		}
			}
		    	catch(OutOfMemoryError ISExcep)
		    	{
			if(CImageServer.IsDebugLogEnabled)
			CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = Exception in FetchPageRange:\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	                 "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	                 "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
			// OutOfMemoryError while fetching from the SMS is mapped to -6018. The connection is
			// closed first so the socket is not left open.
			CPISGeneral.ErrorLog_MT(3,-6018,"ISGetPage_MT","Not enough memory available while fetching pages from SMS",false,null,ISExcep);

				ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
	    			message="ISGetPage_MT : Not enough memory available while fetching pages from SMS";
			throw new JPISException(-6018,message);
		    	}
		time5 = System.currentTimeMillis();
		if(CImageServer.IsDebugLogEnabled)
		CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = After FetchPageRange:\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	                 "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	                 "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
							
		// The SMS connection is closed only after the full range has been written to Buf.
		ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
		endtime = System.currentTimeMillis();
		if(CImageServer.ISPACKTIMELOG){
			String TimeMessage="Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+VolBlockId+" in ISGetPage_MT\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"
					+(endtime-time5)+"\tTotal Time :: "+(endtime-time1);
			CPISGeneral.ErrorLog_MT(0,0,"ISGetPage_MT",TimeMessage,false,null);
		}
		if(CImageServer.IsDebugLogEnabled)
		CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = Before returning from ISGetPage_MT:\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	                 "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	                 "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
       
	           }
        }

        catch(Exception e)
        {
        	// This is the last catch. Anything not handled above is logged, and the SMS connection
        	// is closed if one was opened. The failure is rethrown with code -1000 and the
        	// original message.
        	CImageServer.writeErrorLog(CabinetName,"",e);
			int JtsCode=-1000;
        	CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetPage_MT/Exception",e.getMessage(),false,null,e);
			message="ISGetPage_MT/Exception : "+e.getMessage();
			if(handleToSMS!=null)
			ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
			 
            		throw new JPISException(JtsCode,message);
        }
		catch(Error er)
        {
			// Errors other than those handled above are also turned into a JPISException with code
			// -1000. Callers therefore see a single exception type.
			int JtsCode = -1000;
        	CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetPage_MT/Error",er.getMessage(),false,null,er);
			message="ISGetPage_MT/Error : "+er.getMessage();
			if(handleToSMS!=null)
			ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
			
            	   	throw new JPISException(JtsCode,message);
        }
	
    }

}
