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

import java.io.ByteArrayOutputStream;

/**
 * Transaction helpers for documents held on the image server. Each method either reuses a caller's
 * connection or opens its own, and it closes only a connection it opened itself.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode{
    
    public static long time1, time2, time3, time4, time5, time6,endtime;
     /**
      * Fetches one page of a stored PDF document into Buf. It first looks up the document's
      * location and volume attributes on the transaction server, then reads the page either from
      * the site's storage or from a configured SMS. Every failure is raised as a JPISException.
      */
     public static void GetPdfPage_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName,
                                     short SiteId, short VolumeId, int DocIndex, String UserIndex, int PageNumber, ByteArrayOutputStream Buf)
    throws JPISException {
        time1 = System.currentTimeMillis();
        JtsImgSrvr JtsIsrvr = null;
        JPISIsIndex IsIndex = new JPISIsIndex();
        boolean JtsCloseConFlag = false;
        String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        try {
            // At least one of an open connection or an address must be given. The address alone is
            // not checked for null later.
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
                                        "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                        false, null);
                message =
                        "GetPdfPage_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            if (PortId < 0 || PortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
                                        "Invalid PortId specified.", false, null);
                message = "GetPdfPage_MT : Invalid PortId : " + PortId + " specified.";
                throw new JPISException(-6001, message);
            }
            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
                                        "Invalid cabinet name specified.", false, null);
                message = "GetPdfPage_MT : Invalid cabinetName : " + cabinetName + " specified ";
                throw new JPISException(-6001, message);
            } else {
                // The cabinet name is stored before the other checks, so it is already set even if
                // a later parameter turns out to be invalid.
                JPISCabinetName.setCabinetName(cabinetName);
            }
            if (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
                                        "Invalid VolumeId specified.", false, null);
                message = "GetPdfPage_MT : Invalid VolumeId : " + VolumeId + " specified ";
                throw new JPISException(-6001, message);
            }
            if (SiteId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
                                        "Invalid SiteId specified.", false, null);
                message = "GetPdfPage_MT : Invalid SiteId : " + SiteId + " specified ";
                throw new JPISException(-6001, message);
            }
            // A missing user index is sent to the server as an empty string rather than being
            // rejected.
            if (UserIndex == null) {
                UserIndex = new String("");
            }
            
            // DocIndex zero is accepted here, while VolumeId and SiteId must be positive.
            if (DocIndex < 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
                                        "Invalid DocIndex specified.", false, null);
                message = "GetPdfPage_MT : Invalid DocIndex : " + DocIndex + " specified ";
                throw new JPISException(-6001, message);
            }
            // Page numbers are one-based, so the first page is 1.
            if (PageNumber <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
                                        "Page number requested is not valid. It should be greater than 0", false, null);
                message = "GetPdfPage_MT : Page number requested is not valid. It should be greater than 0";
                throw new JPISException(-6001, message);
            }
      
            // The page data is written into Buf, so Buf must be supplied by the caller.
            if (Buf == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
                                        "Invalid Output Parameter For Buf:NULL specified.", false, null);
                message = "GetPdfPage_MT : Invalid Output Parameter For Buf: " + Buf + " specified ";
                throw new JPISException(-6001, message);
            }
            // time1 through endtime split the call into phases: validation, connect, document
            // lookup, volume lookup and SMS settings, page read, and cleanup. They are static
            // fields, so concurrent calls overwrite each other's values.
            time2 = System.currentTimeMillis();
            // Connecting to JTS
            if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
                                                CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix,
                                                CImageServer.ISPartitionName);
                    JtsCloseConFlag = true;
                }
                catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPdfPage_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "GetPdfPage_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
                
            }
            else if (JtsCon == null) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                    JtsCloseConFlag = true;
                    
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPdfPage_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "GetPdfPage_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            }
            else {
                JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
            }
            JPDBInteger oDocOnRemoteSite = new JPDBInteger();
            JPDBInteger oVolBlockId = new JPDBInteger();
            JPDBString oVolBlockPath = new JPDBString();
            JPDBInteger oDocOffset = new JPDBInteger();
            JPDBInteger oDocSize = new JPDBInteger();
            JPDBInteger oSQLStat = new JPDBInteger();
            JPDBShort oRemoteSiteId = new JPDBShort();
            JPDBShort oRemotePortId = new JPDBShort();
            JPDBString oRemoteSiteAdd = new JPDBString();
            JPDBString oSiteName = new JPDBString();
            IsIndex.m_sVolumeId = VolumeId;
            IsIndex.m_nDocIndex = DocIndex;
            JPDBString Version = new JPDBString();
            JPDBShort DocHeader = new JPDBShort();
            JPDBShort VolBlockHeader = new JPDBShort();
            JPDBShort DiskId = new JPDBShort();
            JPDBShort OldVolumeId = new JPDBShort();
            JPDBShort oSMSType = new JPDBShort();
            JPDBChar oIsEncrypt = new JPDBChar();
            JPDBInteger oActualDocSize = new JPDBInteger();
            JPDBString oFileExt = new JPDBString();
            JPDBString oFileType = new JPDBString();
            JPDBString createdDate = new JPDBString();
            time3 = System.currentTimeMillis();
            try {
                JtsIsrvr.NGOISGetDocument(cabinetName, VolumeId, SiteId, DocIndex, UserIndex, oDocOnRemoteSite,
                                          oVolBlockId,oVolBlockPath,
                                          oDocOffset, oDocSize, oSiteName, oRemoteSiteId, oRemoteSiteAdd, oRemotePortId,
                                          Version, DocHeader, VolBlockHeader, DiskId, OldVolumeId, oSQLStat,oSMSType,oIsEncrypt,oActualDocSize,oFileExt,oFileType,createdDate);
              
                // A non-zero oSQLStat means the lookup failed on the server side even though no
                // JtsException was thrown. The connection is closed only if this method opened it.
                if (oSQLStat.value != 0) {
                    
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetPdfPage_MT", oSQLStat.errorMsg, false, null);
                    message = "GetPdfPage_MT : " + oSQLStat.errorMsg;
                    // A caller-supplied JtsCon is never closed here. The caller keeps ownership of
                    // it.
                    if (JtsCloseConFlag == true)
                        JtsIsrvr.NGOCloseConnection();
                     throw new JPISException(oSQLStat.value, message);
                    
                    
                 }

            }
            catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPdfPage_MT", Excep.errorMsg, false, null, Excep);
                message = "GetPdfPage_MT : " + Excep.errorMsg;
                if (JtsCloseConFlag == true)
                    JtsIsrvr.NGOCloseConnection();
                throw new JPISException(JtsCode, message);
            }
            time4 = System.currentTimeMillis();
            // The document body starts after its header, so the stored offset is moved past
            // DocHeader before reading. For example, an offset of 4096 with a 64-byte header gives
            // 4160. ReadSize stays at the stored document size.
            oDocOffset.value += DocHeader.value;   // Add Header offset;
            int ReadSize = oDocSize.value;
            try {
                JPDBString SiteName = new JPDBString();
                JPDBShort HomeSite = new JPDBShort();
                JPDBString VolumeName = new JPDBString();
                JPDBShort VolBlockSize = new JPDBShort();
                JPDBChar RepType = new JPDBChar();
                JPDBString VolblockPath = new JPDBString();
                JPDBChar VolEncrFlag = new JPDBChar();
                JPDBString EncrKey = new JPDBString();
                JPDBString PasswordAlgorithm = new JPDBString();
               JPDBString oEncrServiceClass = new JPDBString();
               JPDBString oneDocumentPerPNFileFlag = new JPDBString();
               JPDBString oneFormat = new JPDBString();
                
               
               // This call fills the one-document-per-file flag and format holders, which both
               // read paths below need. Its oSQLStat result is not checked here.
               JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, HomeSite, SiteName, VolumeName, VolBlockSize, RepType,VolblockPath,oSQLStat, VolEncrFlag,PasswordAlgorithm,EncrKey,oEncrServiceClass,oneDocumentPerPNFileFlag,oneFormat);
                
            // Use the SMS configured for the remote site, if any
                
                boolean BError = false;
                short Port = 0;
                // These settings are looked up by the remote site id that NGOISGetDocument
                // returned, so this must run after that call has filled oRemoteSiteId.
                String tempstr1 = CImageServer.readIniForSMS("SMSIp",oRemoteSiteId.value,cabinetName);
                String tempstr2 = CImageServer.readIniForSMS("SMSPort",oRemoteSiteId.value,cabinetName);
                try
                {
                    // A port outside the short range, such as "70000", also raises
                    // NumberFormatException and sends the read down the fallback path.
                    Port = Short.parseShort(tempstr2);
                }
                catch(NumberFormatException e)
                {
                     BError = true;
                }
                time5 = System.currentTimeMillis();
                // If the SMS address or port for the remote site is empty or not a valid short,
                // the page is read through the site address and port returned by the document
                // lookup. Otherwise it is read from the configured SMS.
                if (tempstr1.equalsIgnoreCase("") ||  tempstr2.equalsIgnoreCase("") || BError == true)
                {
                    CPISIOInterface.ISGetPdfPage_MT(IsIndex, oRemoteSiteId.value, oRemoteSiteAdd.value, oRemotePortId.value,
                                                 oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, PageNumber, Buf,
                                                 OldVolumeId.value, DiskId.value, Version.value, cabinetName, oSMSType.value, JtsIsrvr, oneDocumentPerPNFileFlag,oneFormat,createdDate);
                }
                else
                {
                    // Get the Doc From SMS
                    CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + Port + ":");
                    // The cabinet name is set again right before the SMS read, which uses a call
                    // form that takes no cabinet name parameter.
                    JPISCabinetName.setCabinetName(cabinetName);
                    CPISIOInterface.ISGetPdfPage_MT(IsIndex, oRemoteSiteId.value, tempstr1, Port,oVolBlockId.value,oVolBlockPath.value, ReadSize, oDocOffset.value, PageNumber, Buf,OldVolumeId.value, DiskId.value, Version.value, oneDocumentPerPNFileFlag, oneFormat,createdDate);
                }
                time6 = System.currentTimeMillis();
              
            }
            catch (JPISException ISExcep) {
                if (JtsCloseConFlag == true)
                    JtsIsrvr.NGOCloseConnection();
                throw ISExcep;
            }
            
                endtime = System.currentTimeMillis();
            // Timing is logged only when ISPACKTIMELOG is enabled. The six tab-separated figures
            // follow the phase order listed above, followed by the total.
            if(CImageServer.ISPACKTIMELOG)
            {
                String TimeMessage = "Time taken by DocIndex: "+DocIndex+" in GetPdfPage_MT\t\t"+ (time2-time1) + "\t" + (time3-time2)  + "\t" + (time4-time3) + "\t" + (time5-time4) + "\t" +(time6-time5) + "\t" +(endtime-time6)+ "\tTotal Time : " + (endtime-time1);
                CPISGeneral.ErrorLog_MT(0,0,"GetPdfPage_MT", TimeMessage , false,null);
            }
            if (JtsCloseConFlag == true)
                JtsIsrvr.NGOCloseConnection();
            return;
            
        } catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetPdfPage_MT/Exception", e.getMessage(), false,
                                    null, e);
            message = "GetPdfPage_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag == true)
            JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetPdfPage_MT/Error", er.getMessage(), false, null,
                                    er);
            message = "GetPdfPage_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag == true)
            JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode, message);
        }
    }
    
    
     /**
      * Asks the transaction server to delete the document identified by the volume id and document
      * index in IsIndex. It uses the same connection rules as GetPdfPage_MT.
      */
     public static void DeleteDoc_MT(JtsConnection JtsCon, String JtsAddress, short JtsPortId, String cabinetName,
                                    JPISIsIndex IsIndex) throws JPISException {
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        try {
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDoc_MT",
                                        "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                        false, null);
                message =
                        "DeleteDoc_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            if (JtsPortId < 0 || JtsPortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDoc_MT",
                                        "Invalid PortId specified.", false, null);
                message = "DeleteDoc_MT : Invalid PortId  : " + JtsPortId + " specified.";
                throw new JPISException(-6001, message);
            }
            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDoc_MT",
                                        "Invalid cabinetName specified", false, null);
                message = "DeleteDoc_MT : Invalid cabinetName  : " + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            } else {
                JPISCabinetName.setCabinetName(cabinetName);
            }
            if (IsIndex == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDoc_MT",
                                        "Invalid IsIndex specified", false, null);
                message = "DeleteDoc_MT : Invalid IsIndex  : " + IsIndex + " specified.";
                throw new JPISException(-6001, message);
            }
            // Connecting to JTS
            if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
                                                CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix,
                                                CImageServer.ISPartitionName);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteDoc_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "DeleteDoc_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            }
            else if (JtsCon == null) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteDoc_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "DeleteDoc_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            }
            else {
                JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
            }
            JPDBInteger oSQLStat = new JPDBInteger();
            try {
                JtsIsrvr.NGOISDeleteDoc(cabinetName,IsIndex.m_sVolumeId, IsIndex.m_nDocIndex, oSQLStat);
                // A non-zero status from the delete call means the document was not removed. That
                // status is passed on as the exception's error code.
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "DeleteDoc_MT", oSQLStat.errorMsg, false, null);
                    message = "DeleteDoc_MT : " + oSQLStat.errorMsg;
                    if (JtsCloseConFlag == true)
                        JtsIsrvr.NGOCloseConnection();
                    throw new JPISException(oSQLStat.value, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteDoc_MT", Excep.errorMsg, false, null, Excep);
                message = "DeleteDoc_MT : " + Excep.errorMsg;
                if (JtsCloseConFlag == true)
                    JtsIsrvr.NGOCloseConnection();
                throw new JPISException(JtsCode, message);
            }
            // This is the success path, and it closes only a connection this method opened.
            if (JtsCloseConFlag == true)
                JtsIsrvr.NGOCloseConnection();
            return;
            
        } catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "DeleteDoc_MT/Exception", e.getMessage(), false,
                                    null, e);
            message = "DeleteDoc_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag == true)
                JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "DeleteDoc_MT/Error", er.getMessage(), false, null,
                                    er);
            message = "DeleteDoc_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag == true)
                JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode, message);
        }
    }
    
       
}
