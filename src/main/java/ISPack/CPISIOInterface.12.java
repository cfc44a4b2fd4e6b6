package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBString;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;

import org.apache.commons.io.FileUtils;

/**
 * Adds one document to an image volume block. It builds the block's image file name, resolves the
 * SMS path, and packs the document's recovery data into a fixed 965-byte record. When SMSType is
 * above 1, it hands the document to the SMS client for that type. Every failure leaves the method
 * as a JPISException.
 */
public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode {

	/*
	* Function: ISAddDoc_MT
	* Parameters:
	* ----------
	* <in> short VolumeId    - Volume ID of Image Volume
	* <in> short HomeSite    - Home site ID
	* <in> int VolBlockId    - Volume Block ID of Image Volume
	* <in> String VolBlockPath - Path of volume block
	* <in> JPISRecoverDoc DocInfo - RecoverDoc information
	* <in> String FileName  - Name of image file (including path)
	* <in> int DocOffset  - The offset of the document in the volume block
	* <in> String Version - Version used when building the image file name
	* <in> JPISIsIndex NewIsIndex - New Image Store Index info
	*/
	public static void ISAddDoc_MT(short VolumeId, short HomeSite, int VolBlockId, String VolBlockPath,
			JPISRecoverDoc DocInfo, JPDBRecoverDocData DocDBInfo, String FileName, int DocOffset, String HomeAdd, short HomePort, String Version,
			String cabinetName, short SMSType, JtsImgSrvr JtsIsrvr, int DocIndex, String FileExt, String FileType,
			JPDBString oneDocumentPerPNFileFlag,
			JPISIsIndex NewIsIndex)
			throws JPISException
{
	long time1 = 0;
	long time2 = 0;
	long time3 = 0;
	long time4 = 0;
	long time5 = 0;
	long time6 = 0;
	long time7 = 0;
	long time8 = 0;
	long endtime = 0;

	// The time values are only captured as timestamps; none of them changes the flow.
	time1 = System.currentTimeMillis();
	if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDoc_MT = After entering ISAddDoc_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite> <FileName>"+FileName+"</FileName>");

        int Stat, lReadSize, lWriteOffset, lExpandSize;
        int lDocSize, lRecoverSize;

        byte[] recData = null; // Recover data

        CSMSRqstr       hRemoteSMS = null;  // handle of remote SMS, if needed
        String message = null;
        JPDBString			ImgFileName = new JPDBString();

        // build image file name
        try {
            // Later destination names are built from this name, so a failed build stops the add
            // before any path or recovery work.
            if ( !CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, HomeSite, (short)0, (short)0,
                    Version, ImgFileName) ) {
                CPISGeneral.ErrorLog_MT(3, -6001, 
        			"ISAddDoc_MT/BuildImageFileName",
        			"Conversion failed while building Image File Name", false, null);
                message = "ISAddDoc_MT/BuildImageFileName : Conversion failed while building Image File Name ";
                throw new JPISException(-6001, message);
              }

            //Now check the SMS Path if given in FullPath format
            JPDBString    SMSLabel = new JPDBString(), SMSFilePath = new JPDBString();
            Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
            time2 = System.currentTimeMillis();
            if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDoc_MT = After ProcessSMSPath:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite> <FileName>"+FileName+"</FileName>");

            // Any nonzero status from ProcessSMSPath is reported as an invalid label length,
            // whatever the actual cause.
            if ( Stat != 0 ) {
                    CPISGeneral.ErrorLog_MT(3, -6001, 
                        			"ISAddDoc_MT/ProcessSMSPath",
                        			"Invalid SMS label length", false, null);
                    message = "ISAddDoc_MT/ProcessSMSPath : Invalid SMS label length";
                    throw new JPISException(-6001, message);
            }
            // The destination path is the resolved SMS file path followed directly by the image
            // file name, with no separator added here.
            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value); // image file name appended to the path
            lWriteOffset = DocOffset; 
            lDocSize = DocInfo.m_nDocSize;
            // size of the recovery data stored with the document
            lRecoverSize = 965;
            lReadSize = lDocSize + lRecoverSize;
            lExpandSize = lWriteOffset + lDocSize + lRecoverSize;
            try {
                recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo, DocDBInfo);
                // recovery data should have exact size
                if (Array.getLength(recData) != lRecoverSize) {
                    CPISGeneral.ErrorLog_MT(3, -6001, 
                			"ISAddDoc_MT/ConvertRecoveryInfoToByteArray",
                			"Recovery info data not build properly", false, null);
                    message = "ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Recovery info data not build properly";
                    throw new JPISException(-6001, message);
                }
            } catch(IOException ISExcep) {
                CPISGeneral.ErrorLog_MT(3, -6012, 
            			"ISAddDoc_MT/ConvertRecoveryInfoToByteArray",
            			"Exception occured while building recovery info "+ISExcep.getMessage(), false, null,ISExcep);
                message = "ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Exception occured while building recovery info "+ISExcep.getMessage();
                throw new JPISException(-6012, message);
            }
            catch(NullPointerException e) {
                CPISGeneral.ErrorLog_MT(3, -6020, 
        			"ISAddDoc_MT/ConvertRecoveryInfoToByteArray",
        			"Null values while parsing recovery info", false, null,e);
                message = "ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Null values while parsing recovery info";
                throw new JPISException(-6020, message);
            }  
            
            time3 = System.currentTimeMillis();
            if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDoc_MT = After ConvertRecoveryInfoToByteArray:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite> <FileName>"+FileName+"</FileName>");

            // For SMSType 0 or 1, nothing is sent or written; the method returns after validation
            // and conversion only.
            if (SMSType > 1) {
                // build the destination names, then hand the document and
                // its recovery data to the SMS client
            	String strDestDocHeaderFileName = "";
            	String strDestDocImageFileName = "";
            	// V and U documents are named by DocIndex and keep the file extension. All others
            	// are named by byte offset. For example, cabinet "Main" at offset 1000 gives
            	// header "main_<path>_1000" and image "main_<path>_1965" (1000 + 965), which marks
            	// where the image starts after the header.
            	if("V".equals(FileType) || "U".equals(FileType) )
	       		{
	       			strDestDocHeaderFileName = new StringBuilder(cabinetName.toLowerCase())
	        			.append("_").append(SMSFilePath.value).append("_").append(DocIndex).toString();
	            	strDestDocImageFileName = new StringBuilder(cabinetName.toLowerCase())
	       				.append("_").append(SMSFilePath.value).append("_").append(DocIndex).append(".").append(FileExt).toString();
	       		}
	       		else
	       		{
	       			strDestDocHeaderFileName = new StringBuilder(cabinetName.toLowerCase())
	       				.append("_").append(SMSFilePath.value).append("_").append(lWriteOffset).toString();
	            	strDestDocImageFileName = new StringBuilder(cabinetName.toLowerCase())
	       				.append("_").append(SMSFilePath.value).append("_").append(lWriteOffset+lRecoverSize).toString();
	       		}
                
                // The client is chosen by SMSType, so SMSType must be a value CPISClient.get
                // accepts.
                CPISClient client = CPISClient.get(SMSType);

                client.addDocumentFromUrl(FileName, HomeSite, recData, strDestDocImageFileName, strDestDocHeaderFileName, SMSLabel.value, cabinetName, JtsIsrvr, VolumeId, VolBlockId, lDocSize, DocIndex, NewIsIndex);
                // The cache copy happens only after the client call returns. A copy failure still
                // ends in the generic exception path, even though the document was already handed
                // to the client.
                if(CImageServer.cacheAddDocs){
                	// The cached copy uses the image destination name, so the V/U and offset
                	// naming rules apply to cache files too.
                	File destFile = new File(CImageServer.CacheDir, strDestDocImageFileName);
                	FileUtils.copyFile(new File(FileName), destFile);
                	if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDoc_MT = After copying to cache dir:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite> <FileName>"+FileName+"</FileName>");
                }
            }
            
            return;
        }
        catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, 
					"ISAddDoc_MT/Exception",
					e.getMessage(), false, null, e);
                message = "ISAddDoc_MT/Exception : "+e.getMessage();
			if ( hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
        }
        catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, 
					"ISAddDoc_MT/Error",
					er.getMessage(), false, null, er);
                message = "ISAddDoc_MT/Error : "+er.getMessage();
			if ( hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
        }
    }

}
