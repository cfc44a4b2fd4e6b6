package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import NSMS.SMSfOpenMode;

import java.io.ByteArrayOutputStream;

/////////////////////////////////////////////////////////////////
//
// ISPACK
// ------
// - The Document txn methods and helper functions are declared here
//
/////////////////////////////////////////////////////////////////

public class CPISDocumentTxn implements JPISErrors, JPISConstants
, SMSfOpenMode {
    
    // For Time logging
    public static long time1 ;
    public static long endtime ;
    
    /**
     * This method is used to Encoding the String parameter for Ldap.
     * @param param String Parameter to Encoding
     * @return String
     */
    private static String encodeForLDAP(String param) {
        String encodedParam="";
      
       // A null input returns null rather than an empty string, so callers must handle null
       // themselves.
       if(param == null) return null;
       
       encodedParam = param.replaceAll("'", "'");
     
       return encodedParam;
   }
    
    /**
	 * Reads the SMS IP and port configured for the remote site and calls ISGetPage,
	 * falling back to the given remote site address and port when they are not usable.
	 */
    public static void GetPage_MT(
        short  VolumeId,
        int    DocIndex,
        int    PageNumber,
        String cabinetName, 
        ByteArrayOutputStream Buf,
        JPDBInteger    oVolBlockId,
        JPDBString     oVolBlockPath,
        JPDBInteger    oDocOffset,
        JPDBInteger    oDocSize,
        JPDBShort      oRemoteSiteId,
        JPDBString     oRemoteSiteAdd,
        JPDBShort      oRemotePortId,
        JPDBString     Version,
        JPDBShort      DocHeader,
        JPDBShort      DiskId,
        JPDBShort      OldVolumeId
        ) throws JPISException {
        
        // time1 and endtime are static fields shared by every call and every overload. The elapsed
        // time in the log line comes from whichever call wrote them last.
        time1= System.currentTimeMillis();
        JPISIsIndex IsIndex = new JPISIsIndex();
        String message = null;
        int JtsCode;
       
        
        IsIndex.m_sVolumeId = VolumeId;
        IsIndex.m_nDocIndex = DocIndex;

        //doc offset is now right after the doc header
        oDocOffset    .value +=   DocHeader.value;
        int ReadSize = oDocSize.value ;
        
        JtsImgSrvr JtsIsrvr = null;
        
        try {
            JPDBString siteName = new JPDBString();
            JPDBShort  homeSite = new JPDBShort();
            JPDBString volumeName = new JPDBString();
            JPDBShort  volBlockSize = new JPDBShort();
            JPDBChar   repType = new JPDBChar();
            JPDBString volBlockPath = new JPDBString();
            
            JPDBChar   volEncrFlag   = new JPDBChar();
            JPDBString encrKey       = new JPDBString();
            JPDBString passwordAlgorithm = new JPDBString();
            JPDBString oEncrServiceClass = new JPDBString();
            JPDBString oneDocumentPerPNFileFlag = new JPDBString();
            JPDBInteger oSQLStat = new JPDBInteger();
            JPDBString oneFormat = new JPDBString();
            JPDBString createdDate = new JPDBString();
            
            // This call fills oneDocumentPerPNFileFlag and oneFormat, which are passed on to the
            // page read below. createdDate is passed on without being filled here.
            JtsIsrvr.NGOISGetVolumeAttributes(
			    cabinetName,
			    VolumeId,
			    homeSite,
			    siteName,
			    volumeName,
			    volBlockSize,
			    repType,
			    volBlockPath,
			    oSQLStat,
			    volEncrFlag,
			    passwordAlgorithm,
			    encrKey,
			    oEncrServiceClass,
			    oneDocumentPerPNFileFlag,
			    oneFormat
                );
            
            boolean BError = false;
            short port = 0;
            
            // The SMS address and port are looked up per remote site id and cabinet. If both are
            // usable, they replace the remote site address and port that the caller passed in.
            String tempstr1 = 
                CImageServer.readIniForSMS(
				"SMSIp",
				oRemoteSiteId.value,
				cabinetName);
            String tempstr2 = CImageServer.readIniForSMS(
				"SMSPort",
				oRemoteSiteId.value,
				cabinetName);
            
            // An empty string, a non-numeric value or a number outside the short range (above
            // 32767) all throw here. That sets BError, so the read falls back to oRemoteSiteAdd
            // and oRemotePortId.
            try{
                port = Short.parseShort(tempstr2);
            }
            catch(NumberFormatException e){
                BError = true;
            } 
            
            // All three conditions must hold before the configured SMS endpoint is used. Otherwise
            // the else branch uses the caller's remote site address and port.
            if (!tempstr1.equalsIgnoreCase("") && 
                !tempstr2.equalsIgnoreCase("") && !BError) {
            	
                CPISGeneral.ErrorLog(
				    6,
				    0,
				    "RegisterConnection",
				    "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                
                CPISIOInterface.ISGetPage_MT(
				    IsIndex,
				    oRemoteSiteId.value,
				    tempstr1,
				    port,
				    oVolBlockId.value,
				    oVolBlockPath.value,
				    ReadSize,
				    oDocOffset.value,
				    PageNumber,
				    Buf,
				    OldVolumeId.value,
				    DiskId.value,
                    Version.value,
				    oneDocumentPerPNFileFlag,
				    oneFormat,
				    createdDate
                    );      
                
            } else {
                
                // Fallback path: the remote site address and port come from the caller's holders
                // unchanged.
                CPISIOInterface.ISGetPage_MT(
				    IsIndex,
				    oRemoteSiteId.value,
				    oRemoteSiteAdd.value,
				    oRemotePortId.value,
				    oVolBlockId.value,
				    oVolBlockPath.value,
				    ReadSize,
				    oDocOffset.value,
				    PageNumber,
				    Buf,
				    OldVolumeId.value,
				    DiskId.value,
                    Version.value,
				    oneDocumentPerPNFileFlag,
				    oneFormat,
				    createdDate
                    );
             }
               // The time is measured only on success. A failed read goes to the catch blocks and
               // logs no timing.
               endtime = System.currentTimeMillis();
               if(CImageServer.ISPACKTIMELOG){
                   String TimeMessage = "Time taken by DocIndex: "
            		   + DocIndex +" in GetPage_MT"+"\t\t" + (endtime-time1) + "" +
                       "\tTotal Time : " + (endtime-time1);
                   CPISGeneral.ErrorLog_MT(0,0,"GetPage_MT",TimeMessage,false,null);
               }
                
        }catch (Exception e){
            
            JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(
			    JtsCode,
			    JtsCode,
			    "GetPage_MT/Exception",
			    e.getMessage(),
			    false,
			    null,
			    e
                );
            
            message =  "GetPage_MT/Exception : " + e.getMessage();
            throw new JPISException(JtsCode, message);
        }catch (Error er){
            
            JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(
			    JtsCode,
			    JtsCode,
			    "GetPage_MT/Error",
			    er.getMessage(),
			    false,
			    null,
			    er
                );
            
            message =  "GetPage_MT/Error : " + er.getMessage();
            throw new JPISException(JtsCode, message);
        }
    }
    
    /**
	 * Reads the SMS IP and port configured for the remote site and calls ISGetPage
	 * for a range of pages, falling back to the given remote site address and port
	 * when they are not usable.
	 */
    public static void GetPage_MT(
		short  VolumeId,
		int    DocIndex,
		int StartPageNumber,
		int EndPageNumber,
		String cabinetName , 
		ByteArrayOutputStream Buf,
		JPDBInteger    oVolBlockId,
		JPDBString     oVolBlockPath,
		JPDBInteger    oDocOffset,
		JPDBInteger    oDocSize,
		JPDBShort      oRemoteSiteId,
		JPDBString     oRemoteSiteAdd,
		JPDBShort      oRemotePortId,
		JPDBString     Version,
		JPDBShort      DocHeader,
		JPDBShort      DiskId,
		JPDBShort      OldVolumeId
		) throws JPISException {
        
        time1= System.currentTimeMillis();
        JPISIsIndex IsIndex = new JPISIsIndex();
        String message = null;
        int JtsCode;
        
        IsIndex.m_sVolumeId = VolumeId;
        IsIndex.m_nDocIndex = DocIndex;
        
	    //doc offset is now right after the doc header
        oDocOffset.value += DocHeader.value;
        int ReadSize = oDocSize.value ;
        
        try {
            JtsImgSrvr JtsIsrvr = null;
            JPDBString siteName = new JPDBString();
            JPDBShort  homeSite = new JPDBShort();
            JPDBString volumeName = new JPDBString();
            JPDBShort  volBlockSize = new JPDBShort();
            JPDBChar   repType = new JPDBChar();
            JPDBString volBlockPath = new JPDBString();
            JPDBChar   volEncrFlag   = new JPDBChar();
            JPDBString encrKey       = new JPDBString();
            JPDBString passwordAlgorithm = new JPDBString();
            JPDBString oEncrServiceClass = new JPDBString();
            JPDBString oneDocumentPerPNFileFlag = new JPDBString();
            JPDBInteger oSQLStat = new JPDBInteger();
            JPDBString oneFormat = new JPDBString();
            JPDBString createdDate = new JPDBString();
            
            JtsIsrvr.NGOISGetVolumeAttributes(
				    cabinetName,
				    VolumeId,
				    homeSite,
				    siteName,
				    volumeName,
				    volBlockSize,
				    repType,
				    volBlockPath,
				    oSQLStat,
				    volEncrFlag,
				    passwordAlgorithm,
				    encrKey,
				    oEncrServiceClass,
				    oneDocumentPerPNFileFlag,
				    oneFormat
                  );
            
            boolean BError = false;
            short port = 0;
            
            String tempstr1 = 
                CImageServer.readIniForSMS(
				"SMSIp",
				oRemoteSiteId.value,
				cabinetName);
            String tempstr2 = 
                CImageServer.readIniForSMS(
				"SMSPort",
				oRemoteSiteId.value,
				cabinetName);
            
            // The cabinet name is set only when the port parses. On the fallback path the current
            // cabinet name is left as it was.
            try{
                port = Short.parseShort(tempstr2);
                // set cabinet name
                JPISCabinetName.setCabinetName(cabinetName);
            }
            catch(NumberFormatException e){
                BError = true;
            }
            
            if (!tempstr1.equalsIgnoreCase("") && 
                !tempstr2.equalsIgnoreCase("") && !BError) {
                
                CPISGeneral.ErrorLog(
				    6,
				    0,
				    "RegisterConnection",
				    "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                
                // Same call as the single-page overload, but with both page bounds passed instead
                // of one page number.
                CPISIOInterface.ISGetPage_MT(
				    IsIndex,
				    oRemoteSiteId.value,
				    tempstr1,
				    port,
				    oVolBlockId.value,
				    oVolBlockPath.value,
				    ReadSize,
				    oDocOffset.value,
				    StartPageNumber,
				    EndPageNumber,
				    Buf,
				    OldVolumeId.value,
				    DiskId.value,
                    Version.value,
				    oneDocumentPerPNFileFlag,
				    oneFormat,
				    createdDate
                    );      
                
            } else {
                
                CPISIOInterface.ISGetPage_MT(
				    IsIndex ,
				    oRemoteSiteId.value,
				    oRemoteSiteAdd.value,
				    oRemotePortId.value,
				    oVolBlockId.value,
				    oVolBlockPath.value,
				    ReadSize,
				    oDocOffset.value,
				    StartPageNumber,
				    EndPageNumber,
				    Buf,
				    OldVolumeId.value,
				    DiskId.value,
                    Version.value,
				    oneDocumentPerPNFileFlag,
				    oneFormat,
				    createdDate
                    );
            }
            endtime = System.currentTimeMillis();
            if(CImageServer.ISPACKTIMELOG){
                String TimeMessage = "Time taken by DocIndex: "
                    + DocIndex +" in GetPage_MT"+"\t\t" + (endtime-time1) + "" +
                    "\tTotal Time : " + (endtime-time1);
                CPISGeneral.ErrorLog_MT(0,0,"GetPage_MT",TimeMessage,false,null);
            }
            
        }catch (Exception e){
            
            JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(
			    JtsCode,
			    JtsCode,
			    "GetPage_MT/Exception",
			    e.getMessage(),
			    false,
			    null,
			    e
                );
            
            message =  "GetPage_MT/Exception : " + e.getMessage();
            throw new JPISException(JtsCode, message);
        }catch (Error er){
            
            JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(
			    JtsCode,
			    JtsCode,
			    "GetPage_MT/Error",
			    er.getMessage(),
			    false,
			    null,
			    er
                );
            
            message =  "GetPage_MT/Error : " + er.getMessage();
            throw new JPISException(JtsCode, message);
        }
    }
    
    public static void GetPage_MT(
		short  VolumeId,
		int    DocIndex,
		int    PageNumber,
		ByteArrayOutputStream Buf,
		JPDBInteger    oVolBlockId,
		JPDBString     oVolBlockPath,
		JPDBInteger    oDocOffset,
		JPDBInteger    oDocSize,
		JPDBShort      oRemoteSiteId,
		JPDBString     oRemoteSiteAdd,
		JPDBShort      oRemotePortId,
		JPDBString     Version,
		JPDBShort      DocHeader,
		JPDBShort      DiskId,
		JPDBShort      OldVolumeId
		)  throws JPISException {
        
        time1= System.currentTimeMillis();
        String message = null;
        int JtsCode;
        
        try {
            JtsImgSrvr JtsIsrvr = null;
            JPDBString siteName = new JPDBString();
            JPDBShort  homeSite = new JPDBShort();
            JPDBString volumeName = new JPDBString();
            JPDBShort  volBlockSize = new JPDBShort();
            JPDBChar   repType = new JPDBChar();
            JPDBString volBlockPath = new JPDBString();
            JPDBChar   volEncrFlag   = new JPDBChar();
            JPDBString encrKey       = new JPDBString();
            JPDBString passwordAlgorithm = new JPDBString();
            JPDBString oEncrServiceClass = new JPDBString();
            JPDBString oneDocumentPerPNFileFlag = new JPDBString();
            JPDBInteger oSQLStat = new JPDBInteger();
            JPDBString oneFormat = new JPDBString();
            JPDBString createdDate = new JPDBString();
            
            // This overload has no cabinet parameter and passes null here. It is reached through
            // the overload that sets the current cabinet name first.
            String cabinetName = null ;

            JtsIsrvr.NGOISGetVolumeAttributes(
			    cabinetName,
			    VolumeId,
			    homeSite,
			    siteName,
			    volumeName,
			    volBlockSize,
			    repType,
			    volBlockPath,
			    oSQLStat,
			    volEncrFlag,
			    passwordAlgorithm,
			    encrKey,
			    oEncrServiceClass,
			    oneDocumentPerPNFileFlag,
			    oneFormat
                );
            
            // Here the index and offset are built after the volume attributes are read. If that
            // call throws, oDocOffset is left unchanged, unlike the other overloads, which add the
            // header first.
            JPISIsIndex IsIndex = new JPISIsIndex();
            IsIndex.m_sVolumeId = VolumeId;
            IsIndex.m_nDocIndex = DocIndex;
            
            //doc offset is now right after the doc header
            oDocOffset    .value +=   DocHeader.value;
            
            int ReadSize = oDocSize.value ;
            
            // There is no SMS lookup in this overload. The caller's remote site address and port
            // are always used.
            CPISIOInterface.ISGetPage_MT(
			    IsIndex ,
			    oRemoteSiteId.value,
			    oRemoteSiteAdd.value,
			    oRemotePortId.value,
			    oVolBlockId.value,
			    oVolBlockPath.value,
			    ReadSize,
			    oDocOffset.value,
			    PageNumber,
			    Buf,
			    OldVolumeId.value,
			    DiskId.value,
                Version.value,
			    oneDocumentPerPNFileFlag,
			    oneFormat,
			    createdDate
                );
            
            endtime = System.currentTimeMillis();
            if(CImageServer.ISPACKTIMELOG){
                String TimeMessage = "Time taken by DocIndex: "
                    + DocIndex +" in GetPage_MT"+"\t\t" + (endtime-time1) + "" +
                    "\tTotal Time : " + (endtime-time1);
                CPISGeneral.ErrorLog_MT(0,0,"GetPage_MT",TimeMessage,false,null);
            }
            
        }catch (Exception e){
            
            JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(
			    JtsCode,
			    JtsCode,
			    "GetPage_MT/Exception",
			    e.getMessage(),
			    false,
			    null,
			    e
                );
          
            message = "GetPage_MT/Exception : " + e.getMessage();
            throw new JPISException(JtsCode, message);
        }catch (Error er){
            
            JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(
			    JtsCode,
			    JtsCode,
			    "GetPage_MT/Error",
			    er.getMessage(),
			    false,
			    null,
			    er
                );
            
            message = "GetPage_MT/Error : " + er.getMessage();
            throw new JPISException(JtsCode, message);
        }
    }
	
    /**
	 * Sets the given cabinet name as the current one and reads the page
	 * through the overload that relies on it.
	 */
    public static void GetPage_MT(
		short  VolumeId,
		int    DocIndex,
		int    PageNumber,
		ByteArrayOutputStream Buf,
		JPDBInteger    oVolBlockId,
		JPDBString     oVolBlockPath,
		JPDBInteger    oDocOffset,
		JPDBInteger    oDocSize,
		JPDBShort      oRemoteSiteId,
		JPDBString     oRemoteSiteAdd,
		JPDBShort      oRemotePortId,
		JPDBString     Version,
		JPDBShort      DocHeader,
		JPDBShort      DiskId,
		JPDBShort      OldVolumeId,
		String cabinetName /*(Input)*/ 
		)  throws JPISException {
        
        // The time set here is overwritten by the inner overload, so the logged time covers only
        // the inner call.
        time1= System.currentTimeMillis();
        String message = null;
        int JtsCode;
        
        try {
            // A null cabinet name is rejected before anything is read. The -6001 exception thrown
            // here is caught by the catch block below and rethrown as -1000.
            if (cabinetName == null) {
                // Error 
                JtsCode = -6001;
                CPISGeneral.ErrorLog_MT(
				    3,
				    JtsCode,
				    "DeleteDoc_MT",
				    "Invalid cabinetName specified",
				    false,
				    null
                    );
                message = "DeleteDoc_MT : Invalid cabinetName  : " + cabinetName + " specified.";

                throw new JPISException(JtsCode, message);
            }
            
            // This must run before the call below, because that overload has no cabinet parameter
            // and relies on the current cabinet name.
            JPISCabinetName.setCabinetName(cabinetName);
            
            // Call based on global cabinet name 
            CPISDocumentTxn.GetPage_MT(
			    VolumeId      , 
			    DocIndex      , 
			    PageNumber    , 
			    Buf    , 
			    oVolBlockId   , 
			    oVolBlockPath , 
			    oDocOffset   , 
			    oDocSize     , 
			    oRemoteSiteId , 
			    oRemoteSiteAdd, 
			    oRemotePortId,  
			    Version ,
			    DocHeader ,
			    DiskId ,
			    OldVolumeId
                );
            
            
        }catch (Exception e){
            
            JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(
			    JtsCode,
			    JtsCode,
			    "GetPage_MT/Exception",
			    e.getMessage(),
			    false,
			    null,
			    e
                );
            
            message = "GetPage_MT/Exception : " + e.getMessage();
            throw new JPISException(JtsCode, message);
        }catch (Error er){
            
            JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(
			    JtsCode,
			    JtsCode,
			    "GetPage_MT/Error",
			    er.getMessage(),
			    false,
			    null,
			    er
                );
            
            message = "GetPage_MT/Error : " + er.getMessage();
            throw new JPISException(JtsCode, message);
        }
    }
	
}
