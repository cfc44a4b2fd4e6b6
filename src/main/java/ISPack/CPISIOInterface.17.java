package ISPack;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode {
	/**
	 * Reads ReadSize bytes starting at DocOffset from an image file on a remote SMS and writes
	 * them to fwriteStream in order. Callers own the stream; it is flushed after each chunk but
	 * never closed here. On any failure the SMS connection is dropped and a JPISException is
	 * thrown.
	 */
	protected static void ISGetRemoteDocInFile_MT (JPISIsIndex IsIndex, short RemoteSiteId, String RemoteSiteAdd,
			short RemotePortId, int RemoteVolBlockId, String RemoteVolBlockPath, 
			int ReadSize, int DocOffset, OutputStream fwriteStream,short OldVolumeId, short DiskId, String Version, String oneFormat, String createdDate) throws JPISException {
		long time1 = 0;
		long time2= 0;
		long time3=0;
		long time4=0;
		long time5=0;
		long time6=0;
		long time7=0;
		long time8=0;
		long endtime=0;
		// The time1 to time6 marks feed the timing log written at the end when ISPACKTIMELOG is
		// set.
		time1=System.currentTimeMillis();
		if(	CImageServer.IsDebugLogEnabled){
			CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = After entering ISGetRemoteDocInFile_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
		}
		CSMSRqstr hRemoteSMS = new CSMSRqstr();
		int SMSStat = 0;
		String message = null;
		JPDBString ImgFileName = new JPDBString();
		try
		{	
	/*
	 * First obtain full image file name now.
	 */
			String CabinetName = JPISCabinetName.getCabinetName();
			if(	CImageServer.IsDebugLogEnabled){
				CImageServer.writeImageServerDebugLog(CabinetName, "ISPack/CPISIOInterface(FileName) = after calling JPISCabinetName.getCabinetName() is CabinetName :"+CabinetName);
			}
			// Only the exact value "Y" selects this naming; oneFormat must not be null. In this
			// mode the name is built from the document index rather than the volume block id. The
			// cabinet name and the document offset are added around it.
			if(oneFormat.equals("Y"))
			{
				CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, IsIndex.m_nDocIndex,RemoteSiteId, OldVolumeId, DiskId,Version, ImgFileName);
				// Example: cabinet "CAB", built name "N", offset 4096 give "CAB_N_4096".
				ImgFileName.value=CabinetName+"_"+ImgFileName.value+"_"+DocOffset;
			}
			else
			{
		   	 	// In the other mode, a false return from the builder aborts with -6001.
		   	 	if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, RemoteVolBlockId, RemoteSiteId, OldVolumeId, DiskId,Version, ImgFileName))
		   	 	{	
		   	 		CPISGeneral.ErrorLog_MT (3, -6001,
		   	 				"ISGetRemoteDocInFile_MT","Conversion failed while building Image File name",false, null);
			   	 	message = "ISGetRemoteDocInFile_MT : Conversion failed while building Image File name" ;
			   		throw new JPISException (-6001,message );
		   	 	}
			}
		    
	/*
	 * Obtain the SMS label & proper file path for this file.
	 * 
	 */
    		JPDBString SMSLabel = new JPDBString();
    		JPDBString SMSFilePath = new JPDBString();
	    	// A non-zero status means the path could not be split into label and directory, and
	    	// the method aborts with -6001.
	    	int Stat = CPISGeneral.ProcessSMSPath ( RemoteVolBlockPath, SMSLabel, SMSFilePath );
	    	if (Stat != 0)
	    	{
	    		CPISGeneral.ErrorLog_MT (3,
	    				-6001,
	    				"ISGetRemoteDocInFile_MT","Invalid SMS label length",false, null);
	    		message = "ISGetRemoteDocInFile_MT : Invalid SMS label length" ;
	    		throw new JPISException (-6001,message );
	    	}
	    	time2= System.currentTimeMillis();
	    		    		
   	 		// SMSFilePath must end where the file name starts, because the two are joined with no
   	 		// separator.
   	 		SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);
	    	
			CSMSFileStruct SMSFile = new CSMSFileStruct();
			SMSFile.SetFileAttributes (SMSFilePath.value , SMSLabel.value, 
				196610,oneFormat,createdDate);
			time3=System.currentTimeMillis();
  		  
	/*
	 * Connect to the remote SMS and read the file in chunks.
	 * 
	 */
			if(	CImageServer.IsDebugLogEnabled){
				CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = Before ISConnectToRemoteSMS_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
			}
    		ISConnectToRemoteSMS_MT(hRemoteSMS, RemoteSiteAdd,RemotePortId,false,null);
    		time4=System.currentTimeMillis();
    		if(	CImageServer.IsDebugLogEnabled){
    			CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = After ISConnectToRemoteSMS_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
    		}
   			boolean isRead=false;
    		// Full chunks are 634880 bytes each; the remainder is read by the single block after
    		// the loop. For example, ReadSize 1500000 gives two full chunks (1269760 bytes) and a
    		// final chunk of 230240 bytes.
    		while ( ReadSize >= 634880 )
    		{
    	    	byte[] outData = new byte[634880];
    			// The offset and size are set again on every pass because the SMSFile object is
    			// shared by all chunk reads.
    			SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize	= 634880;
				try{
					if(	CImageServer.IsDebugLogEnabled){
						CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = Before ReadFile:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
					}
					SMSStat = hRemoteSMS.ReadFile(SMSFile,outData);
					if ( SMSStat != 0 )
			 		{
			 			if(	CImageServer.IsDebugLogEnabled){
			 				CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = ReadFile failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"+" <SMSStat>"+SMSStat+"</SMSStat>");
			 			}
						// The error text and file name are captured before disconnecting, so the
						// message still reflects the failed read.
						String mess = new String(hRemoteSMS.m_errStr);
						mess = mess+ " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false,null);
						// isRead allows only one archive fallback across all full chunks. A second
						// failed read after switching goes straight to the error path.
						if(isRead==false)
						{
							// File not found on the SMS disk: retry once from the archive SMS
							if( SMSStat==2)
							{
								String archiveFlag="";
								String archiveIP="";
								String archivePort="";
								archiveFlag=CImageServer.readIniForSMS("ArchiveFlag");
								if(archiveFlag!=null && "true".equalsIgnoreCase(archiveFlag))
								{
									// Set before connecting, so a failure after the switch is not
									// retried again.
									isRead=true;
									archiveIP=CImageServer.readIniForSMS("ArchiveSMSIp");
									archivePort=CImageServer.readIniForSMS("ArchiveSMSPort");
									ISConnectToRemoteSMS_MT(hRemoteSMS,archiveIP, Short.valueOf(archivePort).shortValue(),false,null,true);
								}
								else if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag",CabinetName))){
									isRead=true;
									archiveIP=CImageServer.readIniForSMS("ArchiveSMSIp", CabinetName);
									archivePort=CImageServer.readIniForSMS("ArchiveSMSPort", CabinetName);
									ISConnectToRemoteSMS_MT(hRemoteSMS,archiveIP, Short.valueOf(archivePort).shortValue(),false,null, true);
								}
								ISConnectToRemoteSMS_MT(hRemoteSMS,archiveIP, Short.valueOf(archivePort).shortValue(),false,null, true);
								// continue leaves DocOffset and ReadSize unchanged, so the same
								// chunk is re-read, now from the archive connection.
								continue;
						    }
						}
						CPISGeneral.ErrorLog_MT (1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile", mess, false, null);
				
						message = "ISGetRemoteDocInFile_MT : " + mess;
						throw new JPISException (SMSStat,message );
			 		}
			 		
	/*
	 * The chunk was read fine; write it into the stream passed to us as a parameter.
	 */
					if(	CImageServer.IsDebugLogEnabled){
						CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = After ReadFile:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
					}
				} catch ( OutOfMemoryError ISExcep)
				{
					if(	CImageServer.IsDebugLogEnabled){
						CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
					}
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false,null);
					CPISGeneral.ErrorLog_MT (3, -6018, "ISGetRemoteDocInFile_MT",
							"Not enough memory available while reading doc from RemoteSite", 
							false, null, ISExcep);
					message = "ISGetRemoteDocInFile_MT : Not enough memory available "+
							"while reading doc from RemoteSite" ;

					throw new JPISException (-6018,
							message );
				}
				try
				{		
								
					// The whole buffer is written, so the read is expected to fill all 634880
					// bytes.
					fwriteStream.write(outData,0,Array.getLength( outData ));
					fwriteStream.flush();
					// DocOffset and ReadSize advance only after a successful write, keeping the
					// file offset and the stream position in step.
					DocOffset += 634880;
			 		ReadSize -= 634880;
				} catch (IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT (4, -6012, 
							"ISGetRemoteDocInFile_MT", "Exception occured while writing to stream "+
							ISExcep.getMessage(), false, null, ISExcep);
					message = "ISGetRemoteDocInFile_MT : Exception occured while "+
						"writing to stream "+ISExcep.getMessage();

					throw new JPISException (-6012,
						message );
				}
				catch (OutOfMemoryError ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT (3, 
							-6018, 
							"ISGetRemoteDocInFile_MT", 
							"Not enough memory available while preparing doc on local disk",
							false, null, ISExcep);
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while" +
							" preparing doc on local disk" ;

					throw new JPISException (-6018,
							message );
				}
    		}
    		time5 =  System.currentTimeMillis();
    		if(	CImageServer.IsDebugLogEnabled){
				CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = Before ReadFile last chunck:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
			}
			// Reached with ReadSize below 634880 after the loop. A ReadSize of zero or less skips
			// the read entirely, so nothing is written for it.
			if ( ReadSize > 0 && ReadSize < 634880 )
			{
    			// The buffer is sized to the exact remainder, so a full write does not pad the
    			// stream.
    			byte[] outData = new byte[ReadSize];
    			SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize	= ReadSize;
				try{
					SMSStat = hRemoteSMS.ReadFile(SMSFile,outData);
					if ( SMSStat != 0 )
			 		{
			 			if(	CImageServer.IsDebugLogEnabled){
			 				CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = ReadFile failed lastchunck:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"+" <SMSStat>"+SMSStat+"</SMSStat>");
			 			}
						String mess = new String(hRemoteSMS.m_errStr);
					
						mess = mess+ " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						

						// The first failure is logged even when the archive read below then
						// succeeds.
						CPISGeneral.ErrorLog_MT (1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile", mess, false, null);
						// File not found on the SMS disk: try reading it from the archive SMS
			 			if( SMSStat==2)
						{
			 				String archiveFlag="";
			 				String archiveIP="";
			 				String archivePort="";
			 				archiveFlag=CImageServer.readIniForSMS("ArchiveFlag");
							if(archiveFlag!=null && "true".equalsIgnoreCase(archiveFlag))
							{
								archiveIP=CImageServer.readIniForSMS("ArchiveSMSIp");
								archivePort=CImageServer.readIniForSMS("ArchiveSMSPort");
								ISConnectToRemoteSMS_MT(hRemoteSMS,archiveIP, Short.valueOf(archivePort).shortValue(),false,null);
								// The same SMSFile offset and size are reused, so the archive read
								// targets the same byte range.
								SMSStat = hRemoteSMS.ReadFile(SMSFile,outData);
								if ( SMSStat != 0 )
								{
						 		mess = new String(hRemoteSMS.m_errStr);
						 		mess = mess+ " " + SMSFile.m_sFileName;
						 		}

							}
							else if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag",CabinetName))){
									archiveIP=CImageServer.readIniForSMS("ArchiveSMSIp", CabinetName);
									archivePort=CImageServer.readIniForSMS("ArchiveSMSPort", CabinetName);
									ISConnectToRemoteSMS_MT(hRemoteSMS,archiveIP, Short.valueOf(archivePort).shortValue(),false,null, true);
									SMSStat = hRemoteSMS.ReadFile(SMSFile,outData);
									if ( SMSStat != 0 )
									{
							 		mess = new String(hRemoteSMS.m_errStr);
							 		mess = mess+ " " + SMSFile.m_sFileName;
							 		}
								}
						}
						// SMSStat is non-zero only if the original read failed with a status other
						// than 2 or the archive read also failed. In that case mess holds the
						// latest error text.
						if(SMSStat!=0){
						message = "ISGetRemoteDocInFile_MT : " + mess;

						throw new JPISException (SMSStat,message );
						}
			 		}
					if(	CImageServer.IsDebugLogEnabled){
						CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = After ReadFile lastchunck:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
					}
				}catch ( OutOfMemoryError ISExcep)
				{
					if(	CImageServer.IsDebugLogEnabled){
						CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile lastchunck:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
					}
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT (3, -6018, "ISGetRemoteDocInFile_MT",
							"Not enough memory available while reading last chunk from SMS", false, null, ISExcep);
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while" +
							" reading last chunk from SMS" ;

					throw new JPISException (-6018,
							message );
				}
		try
				{		
					
				 	fwriteStream.write(outData,0,Array.getLength( outData ));
				 	fwriteStream.flush();
					
				} catch (IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT (4, -6012, "ISGetRemoteDocInFile_MT",
							"Exception occured while writing to the stream "+ISExcep.getMessage(),
							false, null, ISExcep);
					message = "ISGetRemoteDocInFile_MT : Exception occured while "+
						"writing to the stream "+ISExcep.getMessage() ;

					throw new JPISException (-6012,
						message );
				}
				catch (OutOfMemoryError ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT (3, 
							-6018, 
							"ISGetRemoteDocInFile_MT",
							"Not enough memory available while preparing doc on local disk", 
							false, null, ISExcep);
					message = "ISGetRemoteDocInFile_MT : Not enough memory available "+
							"while preparing doc on local disk" ;

					throw new JPISException (-6018,
						message );
				}

			}
			time6=System.currentTimeMillis();
				if(	CImageServer.IsDebugLogEnabled){
					CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = Before ISDisconnectFromRemoteSMS_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
				// This is the normal-path disconnect. The error paths disconnect before throwing.
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				endtime=System.currentTimeMillis();
				if( CImageServer.ISPACKTIMELOG ){
					// The columns are, in order: path setup, file attributes, connect, full-chunk
					// loop, last chunk and disconnect. DocOffset here has advanced by the full
					// chunks only, not by the last chunk.
					String TimeMessage="Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+RemoteVolBlockId+" in ISGetRemoteDocInFile_MT\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(endtime-time6)+"\tTotal Time :: "+(endtime-time1);
					CPISGeneral.ErrorLog_MT (0, 0, "ISGetRemoteDocInFile_MT", TimeMessage, false, null);
				}
				if(	CImageServer.IsDebugLogEnabled){
					CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = Before returning from ISGetRemoteDocInFile_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
	}
    catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT (-1000, JtsCode, "ISGetRemoteDocInFile_MT/Exception", 
            		e.getMessage(), false, null, e);
            message = "ISGetRemoteDocInFile_MT/Exception : " + e.getMessage();
            if (hRemoteSMS != null) ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false,null);
            throw new JPISException ( JtsCode,message );
        }
		catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT (-1000, JtsCode, "ISGetRemoteDocInFile_MT/Error", 
            		er.getMessage(), false, null, er);
            message = "ISGetRemoteDocInFile_MT/Error : " + er.getMessage();
            if (hRemoteSMS != null) ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
            throw new JPISException ( JtsCode,message );
        }
	}}
