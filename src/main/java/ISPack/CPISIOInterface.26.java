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

import java.io.ByteArrayOutputStream;

/**
 * Implements the error, constant and open-mode interfaces so their constants can be used without
 * qualification.
 */
public class CPISIOInterface implements JPISErrors,JPISConstants,SMSfOpenMode
{   
   /************************************************************************************
   Function	  : ISGetPage_MT
   Input  	  : IsIndex  	-> Indexing information
      			    SiteId		-> Site ID			
               SiteAddress	-> SMS site address 
               PortId	-> SMS port
               VolBlockId	-> Volume block ID
               VolBlockPath	-> SMS path of the volume block
               DocSize	-> Document Size
               DocOffset	-> Document Offset 
               StartPageNo	-> Start page number
               EndPageNo	-> End page number 
               Buf	-> Receives the fetched pages
               OldVolumeId -> Old volume ID
               DiskId	-> Disk ID
               Version	-> Version of Imgae services
   Returns	  : None
   Global Vars:
   Description: Fetches a range of pages from the SMS into Buf. When the fetch
                returns status 2, the archive SMS configured in the ini is tried.
   ************************************************************************************/   
    protected static void ISGetPage_MT(JPISIsIndex IsIndex,short SiteId, String SiteAddress,
                                       short  PortId, int VolBlockId, String VolBlockPath, 
                int DocSize, int DocOffset,int StartPageNo, int EndPageNo, 
                ByteArrayOutputStream Buf, 
                short OldVolumeId, short DiskId, String Version, JPDBString oneDocumentPerPNFileFlag,JPDBString oneFormat,JPDBString createdDate) throws JPISException 
                
    {
       // Only time1 through time5 and endtime feed the timing log below.
       long time1=0,time2=0,time3=0,time4=0,time5=0,time6=0,time7=0,time8=0,endtime=0;
       time1=System.currentTimeMillis(); 
       if (CImageServer.IsDebugLogEnabled) {
           CImageServer.writeImageServerDebugLog("","ISGetPage_MT = After entering ISGetPage_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>" +
               " <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>" +
               " <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
       }
       String message=null;      
       JPDBString ImgFileName = new JPDBString();
       CSMSRqstr handleToSMS = null;
       try
       {
    	   // The cabinet name is used both as a file name prefix in the one-format layout and as
    	   // the key for the cabinet-specific archive settings.
    	   String CabinetName = JPISCabinetName.getCabinetName();
                   if (CImageServer.IsDebugLogEnabled) {
                      CImageServer.writeImageServerDebugLog(CabinetName, "ISPack/CPISIOInterface(FileName) = after calling JPISCabinetName.getCabinetName() is CabinetName :"+CabinetName);
                    }
    	   	// A oneFormat value of exactly "Y" (case-sensitive) builds the name from the document
    	   	// index instead of the volume block ID. It then prefixes the cabinet and suffixes the
    	   	// document offset. For example, cabinet "CAB", built name "IMG" and offset 4096 give
    	   	// "CAB_IMG_4096". A null oneFormat value throws here and ends up as a -1000 failure.
    	   	if(oneFormat.value.equals("Y"))
    	   	{
            CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, IsIndex.m_nDocIndex, 
                SiteId, OldVolumeId, DiskId, Version,ImgFileName);
           	// File name pattern: <cabinet>_<image file name>_<offset>
        	ImgFileName.value=CabinetName + "_" + ImgFileName.value + "_" + DocOffset ;	

    	   	}
    	   	else 
    	   	{
           // In the per-volume-block layout the name comes from VolBlockId, and a failed build is
           // reported as -6001.
           if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, VolBlockId, 
                SiteId, OldVolumeId, DiskId, Version, ImgFileName))
           {
               CPISGeneral.ErrorLog_MT(3, -6001, "ISGetPage_MT/BuildImageFileName", 
                    "Conversion failed while building Image File Name", false,null);
               message = "ISGetPage_MT/BuildImageFileName : Conversion failed while building Image File Name";
               throw new JPISException(-6001,message);
           }
    	  }
           JPDBString SMSLabel = new JPDBString();
           JPDBString SMSFilePath = new JPDBString();
           // Any non-zero status from splitting the SMS path into label and file path is reported
           // as an invalid label length with code -6001.
           int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel, SMSFilePath);
           if ( Stat != 0) 
           {
               CPISGeneral.ErrorLog_MT(3,-6001,"ISGetPage_MT/ProcessSMSPath",
                        "Invalid SMS label length",false,null);
               message = "ISGetPage_MT/ProcessSMSPath : Invalid SMS label length";
               throw new JPISException(-6001,message);
           }
          time2=System.currentTimeMillis();
        // The image file name is appended directly with no separator added, so SMSFilePath must
        // already end in whatever separator the SMS expects.
        SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);
        CSMSFileStruct SMSFile = new CSMSFileStruct();
        String strFileName = SMSFilePath.value;
    	// oneDocumentPerPNFileFlag is compared case-insensitively, unlike oneFormat above.
    	if(oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")) {
    	   strFileName = strFileName + "_" + IsIndex.m_nDocIndex + "_d";
    	}
        SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value,196610,oneFormat.value,createdDate.value);
        // Offset and size locate this document inside the SMS file. Both are used by the primary
        // fetch and by any archive retry.
        SMSFile.m_nOffset = DocOffset;
        SMSFile.m_nSize = DocSize;
        // The handle is created only after the name and path checks pass. Earlier failures leave
        // it null, which the outer catch blocks test for before disconnecting.
        handleToSMS = new CSMSRqstr();
        time3=System.currentTimeMillis();     
        
           if (CImageServer.IsDebugLogEnabled) {
              CImageServer.writeImageServerDebugLog("","ISGetPage_MT = Before ISConnectToRemoteSMS_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>" +
                  " <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>" +
                  " <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
           }
        ISConnectToRemoteSMS_MT(handleToSMS,SiteAddress,PortId,
                                false, null);
           if (CImageServer.IsDebugLogEnabled) {
              CImageServer.writeImageServerDebugLog("","ISGetPage_MT = After ISConnectToRemoteSMS_MT and before FetchPageRange:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>" +
                  " <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>" +
                  " <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
           }
        time4=System.currentTimeMillis();
        try {
            // Page numbers are narrowed to short. Values above 32767 wrap to negative numbers
            // before they reach the SMS.
            int SMSStat = handleToSMS.FetchPageRange(SMSFile, (short)StartPageNo, (short)EndPageNo, Buf);
            if ( SMSStat != 0 )
            {
                if (CImageServer.IsDebugLogEnabled) {
                   CImageServer.writeImageServerDebugLog("","ISGetPage_MT = FetchPageRange failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>" +
                         " <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>" +
                         " <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>" +
                         " <SMSStat>"+SMSStat+"</SMSStat>");
                }
                CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPage_MT/FetchPageRange",handleToSMS.m_errStr,false,null);
              message = "ISGetPage_MT/FetchPageRange : " + handleToSMS.m_errStr;
                // The same handle is reused to connect to the archive SMS, so the primary
                // connection is closed before reconnecting.
                ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);              
              
               // Status 2 is the only fetch failure that gets a second try, against an archive
               // SMS. The global ArchiveFlag setting is checked first, and the cabinet-specific
               // one only when the global flag is not "true". Any other non-zero status skips this
               // block and is thrown below.
               if ( SMSStat == 2 ) 
               {   
                  String archiveFlag = "";
                  String archiveIP = "";
                  String archivePort = "";

                  archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
                  // readIniForSMS may return null here, so the null check comes before the
                  // comparison. A null or any value other than "true" selects the cabinet-specific
                  // settings.
                  if (archiveFlag != null && "true".equalsIgnoreCase(archiveFlag)) 
                  {
                   archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
                   archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
            
                  // Short.valueOf throws NumberFormatException when ArchiveSMSPort is missing,
                  // non-numeric or outside the short range. The outer catch then reports it as
                  // -1000.
                  ISConnectToRemoteSMS_MT(handleToSMS,archiveIP,Short.valueOf(archivePort).shortValue(),
                                    false, null);       

                
                       SMSStat = handleToSMS.FetchPageRange(SMSFile, (short) StartPageNo,  (short)EndPageNo, Buf);

                       if ( SMSStat != 0 )
                       {
                           if (CImageServer.IsDebugLogEnabled) 
                           {
                              CImageServer.writeImageServerDebugLog("","ISGetPage_MT = FetchPageRange failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>" +
                                " <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>" +
                                " <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>" +
                                " <SMSStat>"+SMSStat+"</SMSStat>");
                           }
                           CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPage_MT/FetchPage",handleToSMS.m_errStr,false,null);
                            message = "ISGetPage_MT/FetchPageRange : " + handleToSMS.m_errStr;
                            ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);              
                            throw new JPISException(SMSStat,message);
                       }
                   }
                 else 
                  {  
                   // Otherwise use the cabinet-specific archive settings
                      String tempCabinetName = CabinetName;
                      
                      if ("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag", tempCabinetName)))                          
                      {
                              archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp", tempCabinetName);
                              archivePort = CImageServer.readIniForSMS("ArchiveSMSPort", tempCabinetName);
                              
                            // This connect call passes an extra trailing true argument, unlike the
                            // primary and global-archive connects.
                            ISConnectToRemoteSMS_MT(handleToSMS,archiveIP,Short.valueOf(archivePort).shortValue(),
                                    false, null,true);       
                   
                         SMSStat = handleToSMS.FetchPageRange(SMSFile, (short) StartPageNo,  (short)EndPageNo, Buf);
              if ( SMSStat != 0 )
              {
                  if (CImageServer.IsDebugLogEnabled) {
                     CImageServer.writeImageServerDebugLog("","ISGetPage_MT = FetchPageRange failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>" +
                           " <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>" +
                           " <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>" +
                           " <SMSStat>"+SMSStat+"</SMSStat>");
                  }
                 CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPage_MT/FetchPage",handleToSMS.m_errStr,false,null);
				 message = "ISGetPage_MT/FetchPageRange : " + handleToSMS.m_errStr;
	             ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);              
                 throw new JPISException(SMSStat,message);
               }
                 }

                 }
              }
              // Non-zero statuses other than 2 are thrown here. After a successful archive retry
              // SMSStat is 0, so execution falls through to the normal success path. The archive
              // branches throw their own failures and disconnect first.
              if ( SMSStat != 0 )
              {
                 throw new JPISException(SMSStat,message);
              }
            }
        } catch (OutOfMemoryError ISExcep) {
           if (CImageServer.IsDebugLogEnabled) {
              CImageServer.writeImageServerDebugLog("","ISGetPage_MT = Exception in FetchPageRange:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>" +
                  " <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>" +
                  " <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
           }
           CPISGeneral.ErrorLog_MT(3,-6018,"ISGetPage_MT",
                "Not enough memory available while fetching pages from SMS", false,null, ISExcep);
           ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);                         
           message = "ISGetPage_MT : Not enough memory available while fetching pages from SMS";
           throw new JPISException(-6018,message);
         }    
        time5=System.currentTimeMillis();     
        if (CImageServer.IsDebugLogEnabled) {
           CImageServer.writeImageServerDebugLog("","ISGetPage_MT = After FetchPageRange:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>" +
               " <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>" +
               " <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
        }
        // This disconnect is on the success path. Every failure path inside the try disconnects on
        // its own before throwing.
        ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);    
        endtime=System.currentTimeMillis();     
        if(CImageServer.ISPACKTIMELOG)
        {
        String TimeMessage="";
        // The tab-separated columns, in order, are: name and path building, file struct setup,
        // connect, fetch (including any archive retry), and disconnect. For example, time1=1000,
        // time2=1005, time3=1006, time4=1020, time5=1120 and endtime=1122 log 5, 1, 14, 100, 2 and
        // a total of 122 ms.
        TimeMessage="Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+VolBlockId+" in ISGetPage_MT\t\t"+(time2-time1)+"\t"
        +(time3-time2)+"\t"
        +(time4-time3)+"\t"
        +(time5-time4)+"\t"
        +(endtime-time5)+"\tTotal Time :: "+(endtime-time1);
        CPISGeneral.ErrorLog_MT(0,0,"ISGetPage_MT",TimeMessage,false,null);
        TimeMessage="";
        }
        
           if (CImageServer.IsDebugLogEnabled) {
              CImageServer.writeImageServerDebugLog("","ISGetPage_MT = Before returning from ISGetPage_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>" +
                  " <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>" +
                  " <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
           }
        return;
      } catch ( Exception e )
      {
          // Any Exception raised in the try, including a JPISException thrown above if it is an
          // Exception, is logged and rethrown with code -1000. The original code is replaced.
          int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetPage_MT/Exception",e.getMessage(),false,null,e);
            message = "ISGetPage_MT/Exception : " + e.getMessage();
            if (handleToSMS != null) {
               ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
            }
            throw new JPISException(JtsCode,message);
      } catch ( Error er )
      {
          // Errors other than the OutOfMemoryError handled around the fetch also end up as code
          // -1000.
          int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetPage_MT/Error",er.getMessage(),false,null,er);
            message = "ISGetPage_MT/Error : " + er.getMessage();
            if (handleToSMS != null) {
               ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
           }
            throw new JPISException(JtsCode,message);
      }
    }
}
