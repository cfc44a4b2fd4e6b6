package ISPack;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import NSMS.SMSfOpenMode;
import java.io.File;

public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode {

  /**
   * Shared by every call in the process, so with concurrent calls the logged intervals can mix
   * values from different requests.
   */
  public static long time1,
  time2,
  time3,
  time4,
  time5,
  time6,
  endtime
  ;

  /**
   * Fetches one document, located by volume, site and document index, into DocFileName through the
   * transaction server. Uses the caller's connection, or opens its own when JtsCon is null or JNDI
   * is configured. oSiteName and NewIsIndex are output parameters filled by the calls below. Every
   * failure is reported as a JPISException.
   */
  public static void GetDocInFileRequest_MT(JtsConnection JtsCon,
                              String            JtsAddress,
                              short             PortId,
                              String            cabinetName,
                              short             SiteId,
                              short             VolumeId,
                              int  DocIndex,
                              String            UserIndex,
                              String            DocFileName,
                              JPDBString        oSiteName,
							  short             NoOfDays,
							  String            ClassName,
							  /* return NewIsIndex */
							  JPISIsIndex       NewIsIndex
                              ) throws JPISException
  {
	 time1= System.currentTimeMillis();
	 if(CImageServer.IsDebugLogEnabled)
	 	CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = After entering GetDocInFile_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>") ;
	 JtsImgSrvr        JtsIsrvr = null;
     JPISIsIndex       IsIndex  = new JPISIsIndex();
     // True only when this method opened the connection itself. A connection passed in by the
     // caller is wrapped and is never closed here.
     boolean           JtsCloseConFlag = false;
     String            message = null;
     String			   ISEncoding = CImageServer.ISEncoding;
	 String            SecretWordAlgorithm = null;
	 String            EncrKey = null;
	 String            EFileName = null;
	 String            EncrServiceClass = null;
     
     try
     {

       // Check the input parameters
       if ((JtsCon == null) && (JtsAddress == null))
       {
         CPISGeneral.ErrorLog_MT(3,-6001, "GetDocInFileRequest_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server." ,false, null);
         message = "GetDocInFileRequest_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server." ;
         throw new JPISException(-6001,message);
       }
       // Negative ports are rejected here.
       if ((PortId < 0) || (PortId > 65535))
       {
         CPISGeneral.ErrorLog_MT(3,-6001, "GetDocInFileRequest_MT", "Invalid PortId specified." ,false, null);
         message = "GetDocInFileRequest_MT : Invalid PortId  : "+ PortId + "specified .";
         throw new JPISException(-6001,message);
       }
       if (cabinetName == null)
       {
         CPISGeneral.ErrorLog_MT(3,-6001, "GetDocInFileRequest_MT", "Invalid cabinet name specified." ,false, null);
         message = "GetDocInFileRequest_MT : Invalid cabinet name  : "+ cabinetName + "specified .";
         throw new JPISException(-6001,message);
       }
       else
           JPISCabinetName.setCabinetName(cabinetName);
  
       if (VolumeId <= 0 )
	   {
         CPISGeneral.ErrorLog_MT(3,-6001, "GetDocInFileRequest_MT", "Invalid VolumeId specified." ,false, null);
         message = "GetDocInFileRequest_MT : Invalid VolumeId  : "+ VolumeId + "specified .";
         throw new JPISException(-6001,message);
       }
       if (SiteId <= 0)
       {
         CPISGeneral.ErrorLog_MT(3,-6001, "GetDocInFileRequest_MT", "Invalid SiteId specified." ,false, null);
         message = "GetDocInFileRequest_MT : Invalid SiteId  : "+ SiteId + "specified .";
         throw new JPISException(-6001,message);
       }
       // A missing user index is sent to the server as an empty string instead of null.
       if (UserIndex == null)
           UserIndex = new String("");
       // Index 0 is accepted; only negative indexes are rejected.
       if(DocIndex < 0)
       {
         CPISGeneral.ErrorLog_MT(3,-6001, "GetDocInFileRequest_MT", "Invalid DocIndex specified." ,false, null);
         message = "GetDocInFileRequest_MT : Invalid DocIndex  : "+ DocIndex + "specified .";
         throw new JPISException(-6001,message);
       }
       // oSiteName is filled by NGOISGetDocument, so the caller must supply the holder.
       if(oSiteName == null)
       {
         CPISGeneral.ErrorLog_MT(3,-6001, "GetDocInFileRequest_MT", "Invalid Output Parameter For SiteName:NULL specified." ,false, null);
         message = "GetDocInFileRequest_MT : Invalid Output Parameter For SiteName: "+ oSiteName + "specified .";
         throw new JPISException(-6001,message);
       }

	   time2= System.currentTimeMillis();
	   if(CImageServer.IsDebugLogEnabled)
	   	 CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = Before making JTSConnection:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>") ;
       // When JNDI is enabled it takes precedence, and both JtsCon and JtsAddress are ignored.
       if (CImageServer.IsJNDI)
         {
           try
           {
             JtsIsrvr = new JtsImgSrvr(ISEncoding);
             JtsIsrvr.NGOConnectToServer (CImageServer.ISProviderURL, 
									  CImageServer.ISJndiContextFactory,
									  CImageServer.ISLookupBean, 
									  CImageServer.ISUrlPackagePrefix,
									  CImageServer.ISPartitionName);
             JtsCloseConFlag = true;
           }catch (JtsException JtsExcep) {
           	  // Cleared so that no half-built server object is left after a failed connect.
           	  JtsIsrvr = null;
              int JtsCode = JtsExcep.getErrorCode();
              if(CImageServer.IsDebugLogEnabled)
				  CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = JTSConnection failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex +"</DocIndex> <JtsCode>"+JtsCode+"</JtsCode>") ;
               CPISGeneral.ErrorLog_MT(5, JtsCode,"GetDocInFileRequest_MT",JtsExcep.errorMsg,false, null, JtsExcep);
            message = "GetDocInFile_MT : "+JtsExcep.errorMsg ;
            throw new JPISException(JtsCode,message) ;
           }
         }
         else
         {
           if (JtsCon == null)
           {
             try
             {	
               JtsIsrvr = new JtsImgSrvr(ISEncoding);
               JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
               JtsCloseConFlag = true;	
             }catch (JtsException JtsExcep) {
             	JtsIsrvr = null;
              int JtsCode = JtsExcep.getErrorCode();
              if(CImageServer.IsDebugLogEnabled)
				  CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = JTSConnection failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex +"</DocIndex> <JtsCode>"+JtsCode+"</JtsCode>") ;
               CPISGeneral.ErrorLog_MT(5, JtsCode,"GetDocInFileRequest_MT",JtsExcep.errorMsg,false, null, JtsExcep);
              message = "GetDocInFileRequest_MT : "+JtsExcep.errorMsg ;
              throw new JPISException(JtsCode,message) ;
            }
           }
           else
           {	JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
           }
         } 
         
         if(CImageServer.IsDebugLogEnabled)
			  CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = After JTSConnection and before NGOISGetDocument:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>") ;
         // Now get the Item's Info The From table based on Vol Id and Item id
         JPDBInteger  oDocOnRemoteSite      = new JPDBInteger();
         JPDBInteger  oVolBlockId           = new JPDBInteger();
         JPDBString   oVolBlockPath         = new JPDBString();
         JPDBInteger  oDocOffset            = new JPDBInteger();
         JPDBInteger  oDocSize              = new JPDBInteger();
         JPDBInteger  oSQLStat              = new JPDBInteger();
         JPDBShort    oRemoteSiteId         = new JPDBShort();
         JPDBShort    oRemotePortId         = new JPDBShort();
         JPDBString   oRemoteSiteAdd        = new JPDBString();

         // IsIndex carries the volume and document index into the remote fetch below.
         IsIndex.m_sVolumeId         = VolumeId;
         IsIndex.m_nDocIndex         = DocIndex;

         JPDBString   Version                   = new JPDBString();
         JPDBShort    DocHeader                 = new JPDBShort();
         JPDBShort    VolBlockHeader            = new JPDBShort();
         JPDBShort    DiskId                    = new JPDBShort();
         JPDBShort    OldVolumeId               = new JPDBShort();
         JPDBShort    oSMSType                  = new JPDBShort();
         JPDBChar     oIsEncrypt                = new JPDBChar();
		 JPDBInteger  oActualDocSize            = new JPDBInteger();
         JPDBString   oFileExt                  = new JPDBString();
         JPDBString   oFileType                 = new JPDBString();
		 JPDBString   createdDate               = new JPDBString();

		 time3 = System.currentTimeMillis();

         try
         {
           // Fills all the output holders above with the document's location, size, remote site,
           // header sizes, SMS type, encryption flag and file type.
           JtsIsrvr.NGOISGetDocument (cabinetName, VolumeId, SiteId, DocIndex, UserIndex,
             oDocOnRemoteSite,   oVolBlockId, oVolBlockPath, oDocOffset,
             oDocSize,           oSiteName,   oRemoteSiteId, oRemoteSiteAdd, 
             oRemotePortId,      Version,     DocHeader,     VolBlockHeader,
             DiskId,             OldVolumeId,                oSQLStat,
             oSMSType,           oIsEncrypt,                 oActualDocSize,oFileExt,oFileType,
             createdDate);
           // A nonzero SQL status means the lookup failed even though no exception was thrown. An
           // owned connection is closed before the error is raised.
           if (oSQLStat.value != 0 )
           {
             CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocInFileRequest_MT", oSQLStat.errorMsg ,false, null);
			 if(CImageServer.IsDebugLogEnabled)
             	CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = NGOISGetDocument failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <SQLStat>"+oSQLStat.value+"</SQLStat>") ;
             // Close the connection and throw
               if (JtsCloseConFlag)
               	 JtsIsrvr.NGOCloseConnection();
             message = "GetDocInFileRequest_MT : "+ oSQLStat.errorMsg ;
             throw new JPISException(oSQLStat.value,message) ;
           } 
         }catch (JtsException Excep) {
           int JtsCode = Excep.getErrorCode();
           CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocInFile_MT", Excep.errorMsg,false, null, Excep);
           if(CImageServer.IsDebugLogEnabled)
			  CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = NGOISGetDocument failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex +"</DocIndex> <JtsCode>"+JtsCode+"</JtsCode>") ;
           if (JtsCloseConFlag)
        	   JtsIsrvr.NGOCloseConnection();
           message = "GetDocInFileRequest_MT : "+Excep.errorMsg ;
           throw new JPISException(JtsCode,message) ;
         }
         
		 time4 = System.currentTimeMillis();
		 if(CImageServer.IsDebugLogEnabled)
		 	 CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = After NGOISGetDocument:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>") ;

         JPDBString   siteName                  = new JPDBString();
         JPDBShort    homeSite                  = new JPDBShort();
         JPDBString   volumeName                = new JPDBString();
         JPDBShort    volBlockSize              = new JPDBShort();
         JPDBChar     repType                   = new JPDBChar();
         JPDBString   volBlockPath              = new JPDBString();
         JPDBChar     volEncrFlag               = new JPDBChar();
         JPDBString   encrKey                   = new JPDBString();
         JPDBString   passwordAlgorithm         = new JPDBString();
		 JPDBString   oEncrServiceClass         = new JPDBString();
		 JPDBString   oneDocumentPerPNFileFlag  = new JPDBString();
		 JPDBString   oneFormat                 = new JPDBString();

         // Only oneDocumentPerPNFileFlag from these attributes affects the read offset below. Its
         // value must be non-null for the comparison.
         JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, homeSite, 
           siteName, volumeName, volBlockSize, repType, volBlockPath, oSQLStat,
           volEncrFlag, passwordAlgorithm, encrKey, oEncrServiceClass, oneDocumentPerPNFileFlag
		   , oneFormat);
         // Skip the document header, except for SMS type 1 files of type V or U
         // and volumes holding one document per file
         if (oSMSType.value != 1  || (!"V".equals(oFileType.value) && !"U".equals(oFileType.value) 
			  &&  !oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y") ))
           oDocOffset.value = oDocOffset.value + DocHeader.value;
         // Get the Document in the volBlock
         //oDocSize is DocLen

		 //ReadSize is the no of bytes to be read for an item
         int ReadSize = oDocSize.value;
         char IsEncrypt = oIsEncrypt.value;
         try 
         {
         
		 boolean BError = false;
    	 short port = 0;
         CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
		 String tempstr2 = CImageServer.readIniForSMS("SMSPort",oRemoteSiteId.value, cabinetName);
		 
		try
		{
		 port = Short.parseShort(tempstr2);
		}
		catch(NumberFormatException e)
		{
			BError = true;
		}
		   time5 = System.currentTimeMillis();
		   if(CImageServer.IsDebugLogEnabled) 	 
		   		CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = Before ISGetRemoteDocInFile_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>") ;
		   // Reads the document from its volume block, possibly at a remote site, and writes it to
		   // DocFileName. It may also fill NewIsIndex, which the caller receives back.
		   CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
			 		oRemoteSiteAdd.value, oRemotePortId.value, 
			 		oVolBlockId.value, oVolBlockPath.value, ReadSize,
		     		oDocOffset.value, DocFileName, OldVolumeId.value,
		     		DiskId.value, Version.value, cabinetName, oSMSType.value
					, JtsIsrvr, DocIndex, oFileExt.value,oFileType.value,oneDocumentPerPNFileFlag
					,NoOfDays,ClassName,NewIsIndex);
		   time6 = System.currentTimeMillis();
		   if(CImageServer.IsDebugLogEnabled) 	 
		   		CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = After ISGetRemoteDocInFile_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>") ;
         }
		 catch(JPISException ISExcep) { 
			 if(CImageServer.IsDebugLogEnabled)
			 	 CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = ISGetRemoteDocInFile_MT failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex +"</DocIndex> <ErrorCode>"+ISExcep.m_nError+"</ErrorCode>") ;
			 // An owned connection is closed before the remote-read failure is passed on.
			 if (JtsCloseConFlag)
			 	JtsIsrvr.NGOCloseConnection();
		 	 throw ISExcep;
		 }
	   endtime = System.currentTimeMillis();
	   if(CImageServer.ISPACKTIMELOG) {
		   // Six tab-separated intervals in milliseconds: validation, connect, document lookup,
		   // attribute lookup and SMS settings, remote read, and wrap-up, followed by the total.
		   // Example: time1=0, time2=5, time3=20, time4=50, time5=60, time6=160, endtime=165
		   // prints 5 15 30 10 100 5 and a total of 165.
		   String TimeMessage = "Time taken by DocIndex: "+DocIndex+" in GetDocInFileRequest_MT"+"\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"
					  +(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(endtime-time6)+"\t"
					  +"Total Time : "+(endtime-time1);
	   	   CPISGeneral.ErrorLog_MT(0, 0,"GetDocInFileRequest_MT", TimeMessage ,false, null);
	   }
		 

	   if(CImageServer.IsDebugLogEnabled) 	 
	   		CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFile_MT = Before returning from GetDocInFileRequest_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>") ;
       // Normal path: an owned connection is closed only after the document has been written.
       if (JtsCloseConFlag)
          JtsIsrvr.NGOCloseConnection();
     }catch(Exception e){
       // Any other exception is logged and reported with code -1000.
       int JtsCode = -1000;
       CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocInFileRequest_MT/Exception", e.getMessage(),false, null,e);
       message = "GetDocInFileRequest_MT/Exception : "+e.getMessage();
       if (JtsCloseConFlag)
         JtsIsrvr.NGOCloseConnection();
       throw new JPISException(JtsCode,message) ;
     }catch(Error er){
       // Errors such as running out of memory are also converted into a JPISException with code
       // -1000, after an owned connection is closed.
       int JtsCode = -1000;
       CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocInFile_MT/Error", er.getMessage(),false, null,er);
       message = "GetDocInFile_MT/Error : "+er.getMessage();
       if (JtsCloseConFlag)
         JtsIsrvr.NGOCloseConnection();
       throw new JPISException(JtsCode,message) ;
     }
	 finally
	 {
	     // Runs on every exit path and removes the file named by EFileName if it exists.
	     if(EFileName != null)
	     {
	     	File hFile = new File(EFileName);
	     	if(hFile.exists())
	     		hFile.delete();
	     }
	 }
  }

}
