package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;

public class CPISIOInterface	implements JPISErrors, JPISConstants,SMSfOpenMode
{

 // Class Methods
 //--------------------------------------------------------------------

 protected static void ISGetRemoteDocInFile_MT(JPISIsIndex IsIndex,
											   short RemoteSiteId,
											   String RemoteSiteAdd,
											   short RemotePortId,
											   int RemoteVolBlockId,
											   String RemoteVolBlockPath,
											   int ReadSize,
											   int DocOffset,
											   String FileName,
											   short OldVolumeId,
											   short DiskId,
											   String Version,
											   String oneFormat,
											   String createdDate,
											   String cabinetName
											  ) throws JPISException
 {
	// size of each chunk read from the remote SMS
	final int ISIOIF_MAX_CACHE_BUFF_SIZE = 1024 * 620;

	int Stat;
	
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
	  CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = After "+
    										"entering ISGetRemoteDocInFile_MT:\r\n\t"+
    										"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    										"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    										"<SiteId>"+RemoteSiteId+"</SiteId> "+
    										"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
	}

    CSMSRqstr SMSSrv;
    FileOutputStream fwriteStream = null;
    String message = null;

    SMSSrv = new CSMSRqstr();
    
    JPDBString ImgFileName = new JPDBString();
    JPDBString SMSLabel = new JPDBString();
    JPDBString SMSFilePath = new JPDBString();
    try
    {
        /*-- build the source and target filename --*/
    
	if(oneFormat.equals("Y"))
	{
	    //build file name using IsIndex.m_sVolumeId, IsIndex.m_nDocIndex
	    CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, IsIndex.m_nDocIndex, 
	    															RemoteSiteId,
									  									OldVolumeId, DiskId, 
									              Version, ImgFileName);
	 	  // Example: cabinet "C1", built name "N" and DocOffset 4096 give "C1_N_4096".
	 	  ImgFileName.value = cabinetName + "_" + ImgFileName.value+"_"+DocOffset;
   }
	 else if(!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, RemoteVolBlockId,
		    		RemoteSiteId,
		    		OldVolumeId, DiskId,
		    		Version, ImgFileName))
        {      /*-- unable to build file name --*/
            CPISGeneral.ErrorLog_MT(3,-6001,"ISGetRemoteDocInFile_MT","Conversion failed while "+
				"building Image File name",false,null);
            message = "ISGetRemoteDocInFile_MT : Conversion failed while building Image File name";
		    throw(new JPISException(-6001,message));
        }

        /*-- convert the SMS file path to label and filename --*/
        Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath, SMSLabel, SMSFilePath);
        if(Stat != 0)
        {
            CPISGeneral.ErrorLog_MT(3,-6001,"ISGetRemoteDocInFile_MT",
									"Invalid SMS label length",false,null);
            message = "ISGetRemoteDocInFile_MT : Invalid SMS label length";
			throw(new JPISException(-6001,message));
        }
        
		time2  = System.currentTimeMillis();

        /*-- append the image file name to the SMS file path --*/
        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

        CSMSFileStruct SMSFile = new CSMSFileStruct();
        SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 
          196610,oneFormat,createdDate);
        
		time3  = System.currentTimeMillis();
        
        if (CImageServer.IsDebugLogEnabled)
	{
	  CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = Before ISConnectToRemoteSMS_MT:\r\n\t"+
    										"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    										"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    										"<SiteId>"+RemoteSiteId+"</SiteId> "+
    										"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
	}
        // The connection is opened before the local output file is created. Both therefore have to
        // be released on every exit after this point.
        ISConnectToRemoteSMS_MT(SMSSrv, RemoteSiteAdd, RemotePortId, false, null);
        try
        {
           // FileName is opened for overwrite, so any existing file with that name is truncated
           // even if the remote read later fails.
           fwriteStream = new FileOutputStream(FileName);
        }
        catch(IOException Isexcep)
        {
            CPISGeneral.ErrorLog_MT(4,-6012,"ISGetRemoteDocInFile_MT",
									"Exception occured while creating the file : "+FileName.trim()+" "+
									Isexcep.getMessage(),false,null,Isexcep);
            message = "ISGetRemoteDocInFile_MT : Exception occured while creating the file : "+
					   FileName.trim()+" "+Isexcep.getMessage();
			throw(new JPISException(-6012,message));
        }
	
	time4  = System.currentTimeMillis();
        
        if (CImageServer.IsDebugLogEnabled)
	{
	  CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = After ISConnectToRemoteSMS_MT:\r\n\t"+
    										"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    										"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    										"<SiteId>"+RemoteSiteId+"</SiteId> "+
    										"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
	}
	
		// Copy the document in fixed chunks of ISIOIF_MAX_CACHE_BUFF_SIZE bytes (1024 * 620 =
		// 634880) and leave any remainder to the single read below. For example, a ReadSize of
		// 1500000 gives two full chunks totalling 1269760 bytes, then a last chunk of 230240
		// bytes. If ReadSize is an exact multiple of the chunk size, it ends at 0 and the
		// last-chunk block is skipped. If ReadSize is zero or negative, nothing is read and
		// FileName is left as an empty file.
		while(ReadSize >= ISIOIF_MAX_CACHE_BUFF_SIZE)
		{
			// A fresh buffer is allocated for every chunk, so a full-sized array is requested on
			// each pass. That is why allocation and reading sit inside the OutOfMemoryError
			// handler.
			byte[] outData = new byte[ISIOIF_MAX_CACHE_BUFF_SIZE];
			
			// The offset and size must be set on SMSFile before each ReadFile, because the same
			// struct is reused for every chunk.
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = ISIOIF_MAX_CACHE_BUFF_SIZE;

			/*-- read the file from SMS --*/
			try
			{
			  if (CImageServer.IsDebugLogEnabled)
		     {
		     	CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = Before ReadFile:\r\n\t"+
	    															"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
	    															"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
	    															"<SiteId>"+RemoteSiteId+"</SiteId> "+
	    															"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
				int SMSStat = SMSSrv.ReadFile(SMSFile, outData); 
				if (SMSStat != 0)
		     {
		     	if (CImageServer.IsDebugLogEnabled)
		     	{
					CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = ReadFile failed:\r\n\t"+
    															"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    															"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    															"<SiteId>"+RemoteSiteId+"</SiteId> "+
	    															"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> "+
	    															"<SMSStat>"+SMSStat+"</SMSStat>");
				}
				String mess = new String(SMSSrv.m_errStr);
				mess += " " + SMSFile.m_sFileName;
		     // disconnect from the site
		     ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
				CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetRemoteDocInFile_MT/ReadFile",mess,
	  										false,null);
		  		try
		  		{
		  			fwriteStream.close();
		  		}
	    		catch(IOException e)
	    		{
	    			CImageServer.writeErrorLog("", "", e);
	    		}
	  			message = "ISGetRemoteDocInFile_MT : "+mess;
		     	throw(new JPISException(SMSStat,message));
			  }
		     else
		     {
				  if (CImageServer.IsDebugLogEnabled)
				  {
				  CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = After ReadFile:\r\n\t"+
	    															"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
	    															"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
	    															"<SiteId>"+RemoteSiteId+"</SiteId> "+
	    															"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
					}
		     }
		  }
		  catch(OutOfMemoryError ISExcep)
		  {
		     if (CImageServer.IsDebugLogEnabled)
		     {
				  CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile:\r\n\t"+
	    															"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
	    															"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
	    															"<SiteId>"+RemoteSiteId+"</SiteId> "+
	    															"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
              // disconnect from the site
		     ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
			  CPISGeneral.ErrorLog_MT(3,-6018,"ISGetRemoteDocInFile_MT",
				                          "Not enough memory available while reading doc from RemoteSite",
				                          false,null,ISExcep);
	  		  try
	  		  {
	  			if (fwriteStream != null)
	  			{
	  				fwriteStream.close();
	  			}
	  		  }
	    	  catch(IOException e)
	    	  {
	    			CImageServer.writeErrorLog("", "", e);
	          }

	  		  message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading doc from RemoteSite";
			  throw(new JPISException(-6018,message));		  

		  }
		  try			
        { 
		     // The whole buffer is written, so this relies on a status of 0 from ReadFile meaning
		     // all m_nSize bytes were filled.
		     fwriteStream.write(outData, 0,(int)Array.getLength(outData));
		     fwriteStream.flush();
		     // DocOffset and ReadSize advance only after the write and flush succeed, so a failed
		     // chunk never counts as copied.
		     DocOffset += ISIOIF_MAX_CACHE_BUFF_SIZE;
		     ReadSize -= ISIOIF_MAX_CACHE_BUFF_SIZE;
		  }
		  catch(IOException ISExcep)
		  {
		     // disconnect from the site
		     ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
			  CPISGeneral.ErrorLog_MT(4,-6012,
				                          "ISGetRemoteDocInFile_MT","Exception occured while writing to the file : "+
				                          FileName.trim()+" "+ISExcep.getMessage(),false,null,ISExcep);
	  		  try
	  		  {
	  			fwriteStream.close();
	  		  }
	    	  catch(IOException e)
	    	  {
	    			CImageServer.writeErrorLog("", "", e);
	          }

	  		  message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the file : "+
				           FileName.trim()+" "+ISExcep.getMessage();
			  throw(new JPISException(-6012,message));
		  }
		  catch(OutOfMemoryError e)
	          {
		     // disconnect from the site
		     ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
			  CPISGeneral.ErrorLog_MT(3,-6018,"ISGetRemoteDocInFile_MT",
				                          "Not enough memory available while preparing doc on local disk",
				                          false,null,e);
	  		  try
	  		  {
	  			fwriteStream.close();
	  		  }
	    	  catch(IOException Ex)
	    	  {
	    			CImageServer.writeErrorLog("", "", Ex);
	          }

	  		  message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
			  throw(new JPISException(-6018,message));

	          }
		}
	
		time5  = System.currentTimeMillis();

		if (CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = Before ReadFile last chunck:\r\n\t"+
    																									"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    																									"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    																									"<SiteId>"+RemoteSiteId+"</SiteId> "+
    																									"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
		}
		// The ReadSize < chunk-size test always holds after the loop. Only the ReadSize > 0 test
		// decides whether a partial chunk remains.
		if((ReadSize > 0) && (ReadSize < ISIOIF_MAX_CACHE_BUFF_SIZE))
		{
			// The last buffer is sized to exactly the remaining bytes, so the write below copies
			// nothing beyond the document.
			byte[] outData = new byte[ReadSize];
		
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = ReadSize;

			/*-- read the file from SMS --*/
			try
			{
				int SMSStat = SMSSrv.ReadFile(SMSFile, outData);
				if (SMSStat != 0)
			   {
				    if (CImageServer.IsDebugLogEnabled)
				    {
			    	CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = ReadFile failed lastchunck:\r\n\t"+
    																	"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    																	"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    																	"<SiteId>"+RemoteSiteId+"</SiteId> "+
    																	"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> "+
																		"<SMSStat>"+SMSStat+"</SMSStat>");
					}
				    String mess = new String(SMSSrv.m_errStr);
				    mess += " " + SMSFile.m_sFileName;
				    // disconnect from the site
				    ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
			        CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetRemoteDocInFile_MT/ReadFile",
						                       mess,false,null);

				    // Unlike the other failure paths, this close is not wrapped in its own try. An
				    // IOException from it is caught by the IOException handler below and reported
				    // as a close failure with code -6012.
				    fwriteStream.close();
				    
				    message = "ISGetRemoteDocInFile_MT :"+mess;
		            throw(new JPISException(SMSStat,message));
			    }
			    else
			    {
				   if (CImageServer.IsDebugLogEnabled)
				   {
				   CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = After ReadFile lastchunck:\r\n\t"+
    																										"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    																										"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    																										"<SiteId>"+RemoteSiteId+"</SiteId> "+
    																										"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
					}
				}
			}
			catch(OutOfMemoryError ISExcep)
		    {
		        if (CImageServer.IsDebugLogEnabled)
		        {
		        	CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile lastchunck:\r\n\t"+
    																												"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    																												"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    																												"<SiteId>"+RemoteSiteId+"</SiteId> "+
    																												"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
		        // disconnect from the site
		        ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
			    CPISGeneral.ErrorLog_MT(3,-6018,"ISGetRemoteDocInFile_MT",
				                          "Not enough memory available while reading last chunk from SMS",
				                          false,null,ISExcep);
			    try
			    {
				    fwriteStream.close();
				}
				catch(IOException exp)
				{
					CImageServer.writeErrorLog("", "", exp);
				}

				message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading last chunk from SMS";
			    throw(new JPISException(-6018,message));		  
			}
	    	catch(IOException e)
	    	{
	        	if (CImageServer.IsDebugLogEnabled)
	        	{
	        	CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = IOException in ReadFile lastchunck:\r\n\t"+
    																											"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    																											"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    																											"<SiteId>"+RemoteSiteId+"</SiteId> "+
    																											"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
			    // disconnect from the site
		        ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
		        CPISGeneral.ErrorLog_MT(4,-6012,
		        								"ISGetRemoteDocInFile_MT","Exception occured while closing the file "+
												FileName+" "+e.getMessage(),false,null,e);
				try			
				{	
					fwriteStream.close();
				}
	    		catch(IOException expt)
	    		{
	    			CImageServer.writeErrorLog("", "", expt);
	    		}

	            message = "ISGetRemoteDocInFile_MT : Exception occured while closing the file "+
				             FileName+" "+e.getMessage();
	    		throw(new JPISException(-6012,message));
	        }			
		  	try			
	  		{	   	  
		        fwriteStream.write(outData, 0,(int)Array.getLength(outData));
		        fwriteStream.flush();
			}
			catch(IOException ISExcep)
	    	{
		        // disconnect from the site
		        ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
		        CPISGeneral.ErrorLog_MT(4,-6012,"ISGetRemoteDocInFile_MT",
					                     "Exception occured while writing to the file : "+
										 FileName.trim()+" "+ISExcep.getMessage(),false,null,ISExcep);
                try
				{			
					fwriteStream.close();
				}
	    		catch(IOException exptn)
	    		{
	    			CImageServer.writeErrorLog("", "", exptn);
	    		}

	    			message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the file : "+
				             		FileName.trim()+" "+ISExcep.getMessage();
		            throw(new JPISException(-6012,message));

	    	}
		    catch(OutOfMemoryError ISExcep)
	        {
		        // disconnect from the site
		        ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
		        CPISGeneral.ErrorLog_MT(3,-6018,"ISGetRemoteDocInFile_MT",
					                     "Not enough memory available while preparing doc on local disk",false,
										 null,ISExcep);
	  			try
	  			{			
		  			fwriteStream.close();
	  			}
	    		catch(IOException e)
	    		{
	    			CImageServer.writeErrorLog("", "", e);
	    		}

		  		message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
				throw(new JPISException(-6018,message));

	        }
		}
	
		time6 = System.currentTimeMillis();
	
        if (CImageServer.IsDebugLogEnabled)
        {
           CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = Before ISDisconnectFromRemoteSMS_MT:\r\n\t"+
    																						"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    																						"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    																						"<SiteId>"+RemoteSiteId+"</SiteId> "+
    																						"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
		}
	    // A failure to close the finished file is only logged. The method still disconnects and
	    // returns normally.
	    try
	    {
			fwriteStream.close();
	    }
	    catch(IOException e)
	    {
	    	CImageServer.writeErrorLog("", "", e);
	    }

		// The disconnect on the success path happens after the local file is closed.
		ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
	
		endtime  = System.currentTimeMillis();
	
		String TimeMessage;

        if (CImageServer.ISPACKTIMELOG)
	    {
		   // DocOffset here has already been advanced by the loop, so it is the start of the last
		   // chunk read, not the offset passed in. The columns are, in order: name building,
		   // file-struct setup, connect plus file create, full chunks, last chunk, close plus
		   // disconnect, and total time.
		   TimeMessage = "Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+RemoteVolBlockId+
			             " in ISGetRemoteDocInFile_MT\t\t"+
						 (time2-time1)+"\t"+(time3-time2)+"\t"+
						 (time4-time3)+"\t"+(time5-time4)+"\t"+
						 (time6-time5)+"\t"+(endtime-time6)+"\t"+
						 "Total Time :: "+(endtime-time1);
	    
		   CPISGeneral.ErrorLog_MT(0,0,
	   	                             "ISGetRemoteDocInFile_MT",TimeMessage,false,null);
	 	}
	 	if (CImageServer.IsDebugLogEnabled)
		{
		   CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = Before returning from ISGetRemoteDocInFile_MT:\r\n\t"+
    																									"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    																									"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    																									"<SiteId>"+RemoteSiteId+"</SiteId> "+
    																									"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
		}

        }
        catch(Exception e)
        {
            Stat = -1000;
            CPISGeneral.ErrorLog_MT(-1000,Stat,"ISGetRemoteDocInFile_MT/Exception",
									e.getMessage(),false,null,e);
            message = "ISGetRemoteDocInFile_MT/Exception : "+e.getMessage();
            // SMSSrv is assigned before the try block begins, so this check always passes here.
            if(SMSSrv != null)
            {
                ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
            }
            throw(new JPISException(Stat,message));
        }
        
        catch(Error er)
	    {
	        Stat = -1000;
            CPISGeneral.ErrorLog_MT(-1000,Stat,"ISGetRemoteDocInFile_MT/Error",
									er.getMessage(),false,null,er);
            message = "ISGetRemoteDocInFile_MT/Error : "+er.getMessage();
            if(SMSSrv != null)
            {
                ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
            }
            throw(new JPISException(Stat,message));
	          
	    } 
       }
 
}
