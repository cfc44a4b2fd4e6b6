package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.hcp.HCPClient;
import ISPack.hcp.HCPException;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.google.common.io.Files;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;

import org.apache.commons.io.FileUtils;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{
	// Adds a document during migration: writes its recovery header and document data either to an
	// SMS target or to an S3, HCP or Azure target.
	public static void ISAddDocMigration_MT(short VolumeId, short HomeSite, int VolBlockId,String VolBlockPath, JPISRecoverDoc DocInfo, JPDBRecoverDocData DocDBInfo,String FileName, int DocOffset,String HomeAdd, short HomePort, String Version, String cabinetName, short SMSType,JtsImgSrvr JtsIsrvr, int DocIndex, String FileExt, String FileType, JPDBString oneDocumentPerPNFileFlag) throws JPISException
	{
		// Each stamp marks the end of one step. Stamps for steps that were skipped stay 0, so
		// their differences in the timing log can be negative or very large.
		long time1 = 0, time2 = 0, time3 = 0,time4 = 0,time5 = 0,time6 = 0,time7 = 0,time8 = 0,endtime = 0;
		time1 = System.currentTimeMillis();
		
		if(CImageServer.IsDebugLogEnabled)
			CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After entering ISAddDocMigration_MT :\r\n\t"
					+"<VolumeId>"+VolumeId+"</VolumeId>"
  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
  					+" <HomeSite>"+HomeSite+"</HomeSite>"
  					+" <FileName>"+FileName+"</FileName>");
		byte [] inData = new byte[634880];
		int lReadSize;
		final int lRecoverSize =  965;
		CSMSRqstr hRemoteSMS = null;
		String message = null;

		int SMSStat;

		JPDBString ImgFileName = new JPDBString();
		int lWriteOffset = 0;
		int lDocSize = 0;
		int lExpandSize;

		try 
		{
			// The image file name is built from the volume, block, site and version. It is
			// appended to the SMS path below to give the full target file name.
			if(!CPISGeneral.BuildImageFileName(VolumeId,
					VolBlockId,
					HomeSite,
					(short)0,
					(short)0,
					Version,
					ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3,
						-6001,
						"ISAddDocMigration_MT /BuildImageFileName",
						"Conversion failed while building Image File Name",
						false, null);
				message = "ISAddDocMigration_MT /BuildImageFileName : Conversion failed while building Image File Name ";
				throw new JPISException(-6001,message);
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = 0;

			// A non-zero status means the block path did not split into a valid SMS label and file
			// path. Nothing has been written at that point.
			Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
			time2 = System.currentTimeMillis();
			
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After ProcessSMSPath:\r\n\t"
						+"<VolumeId>"+VolumeId+"</VolumeId>"
	  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
	  					+" <HomeSite>"+HomeSite+"</HomeSite>"
	  					+" <FileName>"+FileName+"</FileName>");
			if (Stat != 0) 
			{
				CPISGeneral.ErrorLog_MT(3,
						-6001,
						"ISAddDocMigration_MT /ProcessSMSPath",
						"Invalid SMS label length",
						false, null);
				message = "ISAddDocMigration_MT /ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001,message);
			}			

			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			lWriteOffset = DocOffset;
			lDocSize = DocInfo.m_nDocSize;
			// lReadSize covers the document plus its fixed 965-byte recovery header. For example,
			// a 5000-byte document gives 5965.
			lReadSize = lDocSize + lRecoverSize;
			// lExpandSize is where the written data ends in the volume block. For example,
			// DocOffset 4096 and a 5000-byte document give 4096 + 5000 + 965 = 10061.
			lExpandSize = lWriteOffset + lDocSize + lRecoverSize;

			byte[] recData = null;
			try
			{
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,DocDBInfo);
				// The recovery header must be exactly lRecoverSize (965) bytes, because every
				// later offset and object name adds that fixed size. Any other length stops the
				// add with -6001 before anything is written.
				if(Array.getLength(recData) != lRecoverSize)
				{
					CPISGeneral.ErrorLog_MT(3,
							-6001,
							"ISAddDocMigration_MT /ConvertRecoveryInfoToByteArray",
							"Recovery info data not build properly",
							false, null);
					message = "ISAddDocMigration_MT /ConvertRecoveryInfoToByteArray : Recovery info data not build properly";
					throw new JPISException(-6001,message);
				}
			}
			catch (IOException ISExcep) 
			{

				CPISGeneral.ErrorLog_MT(3,
						-6012,
						"ISAddDocMigration_MT /ConvertRecoveryInfoToByteArray",
						"Exception occured while building recovery info "+ISExcep.getMessage(),
						false, null, ISExcep);
				message = "ISAddDocMigration_MT /ConvertRecoveryInfoToByteArray : Exception occured while building recovery info "+ISExcep.getMessage();
				throw new JPISException(-6012,message);
			}
			catch(NullPointerException e)

			{
				CPISGeneral.ErrorLog_MT(3,
						-6020,
						"ISAddDocMigration_MT /ConvertRecoveryInfoToByteArray",
						"Null values while parsing recovery info",
						false, null, e);
				message = "ISAddDocMigration_MT /ConvertRecoveryInfoToByteArray : Null values while parsing recovery info";
				throw new JPISException(-6020,message);
			}
			time3 = System.currentTimeMillis();
			
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After ConvertRecoveryInfoToByteArray:\r\n\t"
						+"<VolumeId>"+VolumeId+"</VolumeId>"
	  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
	  					+" <HomeSite>"+HomeSite+"</HomeSite>"
	  					+" <FileName>"+FileName+"</FileName>");
			
			// 2 = Amazon S3, 3 = HCP, 4 = Azure; anything else goes to a remote SMS
			if(SMSType != 2 && SMSType != 3 && SMSType != 4){
				hRemoteSMS = new CSMSRqstr();

				// The connection is opened before any file attributes are set. Every exit from
				// this branch closes it, either directly or through the outer catch.
				ISConnectToRemoteSMS_MT( hRemoteSMS, HomeAdd, HomePort,false, null);
				time4 = System.currentTimeMillis();
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After ISConnectToRemoteSMS_MT:\r\n\t"
							+"<VolumeId>"+VolumeId+"</VolumeId>"
		  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
		  					+" <HomeSite>"+HomeSite+"</HomeSite>"
		  					+" <FileName>"+FileName+"</FileName>");
				File hFile = null;
				hFile = new File(FileName);
				

				CSMSFileStruct SMSFile;
				// The flag matches "Y" in any letter case; every other value keeps the shared-file
				// layout. A null value throws here and is reported by the outer catch as -1000.
				boolean oneDocPerPNFile = oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y") ? true : false;
				String strFileName="";
				// V and U file types, or the one-document-per-file flag, store each document in
				// its own file named after the block path and DocIndex. All other types append to
				// the shared volume-block file.
				if( "V".equals(FileType) || "U".equals(FileType) || oneDocPerPNFile)
				{
				   if("V".equals(FileType) || "U".equals(FileType))
					  strFileName = new StringBuilder(SMSFilePath.value).append("_").append(DocIndex).append(".").append(FileExt).toString(); 
				   else
					  strFileName = new StringBuffer(SMSFilePath.value).append("_").append(DocIndex).append("_d").toString();
					
				    SMSFile = new CSMSFileStruct();
					SMSFile.SetFileAttributes(strFileName, SMSLabel.value,
							65536);
					
					// A per-document file holds only this document, so its offsets start at 0 and
					// do not depend on DocOffset.
					lWriteOffset = 0;
					time5 = System.currentTimeMillis();
				}
				else
				{
					SMSFile = new CSMSFileStruct();
					SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value,
							196610);
					// In a shared volume-block file the 965-byte header sits at DocOffset and the
					// document data follows it. For example, DocOffset 4096 moves the data offset
					// to 5061.
					lWriteOffset += lRecoverSize;
				}

				time6 = System.currentTimeMillis();
				// This puts strFileName in place of the text after the last '/'. String.replace
				// changes every occurrence of that text, not only the final path segment.
				FileName = FileName.replace(FileName.substring(
						FileName.lastIndexOf('/') + 1, FileName.length()), strFileName);
				
				//Rename the local file to the name of the stored document.

				File newFile = new File(FileName);
				// The local file is renamed only when the source exists and the target does not,
				// so an existing file is never overwritten. A failed move is logged and the add
				// continues.
				if(hFile.exists() && !newFile.exists()){
					try{
						com.google.common.io.Files.move(hFile, newFile);
					}catch (Exception e){
						//Dont throw any error. This is fail safe code only.
						CPISGeneral.ErrorLog_MT(0, 0, "AddDocument_MT", e.getMessage(),false, null);
					}
				}
				
				//Set to null and let the GC reclaim it.
				hFile = null;
				newFile=null;
				time7 = System.currentTimeMillis();
				
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After setting SMSFileAttributes:\r\n\t"
							+"<VolumeId>"+VolumeId+"</VolumeId>"
		  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
		  					+" <HomeSite>"+HomeSite+"</HomeSite>"
		  					+" <FileName>"+FileName+"</FileName>");

				// In per-document mode the header goes to its own file, named "_"+DocIndex with no
				// extension, at offset 0. In shared mode it goes to the block file at DocOffset.
				if( "V".equals(FileType) || "U".equals(FileType) || oneDocPerPNFile)
				{
					strFileName = new StringBuilder(SMSFilePath.value).append("_").append(DocIndex).toString();
					SMSFile.m_nOffset=0;
					SMSFile.m_nSize=lRecoverSize;
					SMSFile.m_sFileName=strFileName;
				}
				else
				{
					SMSFile.m_nOffset=DocOffset;
					SMSFile.m_nSize=lRecoverSize;
				}
				
				// Only the recovery header, lRecoverSize bytes, is written to the SMS here. The
				// offset and name chosen above decide where it lands.
				SMSStat = hRemoteSMS.WriteFile(SMSFile, recData);
				time8 = System.currentTimeMillis();
				if(SMSStat != 0)
				{
					
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = WriteFile header failed:\r\n\t"
								+"<VolumeId>"+VolumeId+"</VolumeId>"
			  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
			  					+" <HomeSite>"+HomeSite+"</HomeSite>"
			  					+" <FileName>"+FileName+"</FileName>"
			  					+" <SMSStat>"+SMSStat+"</SMSStat>");
					
					
					// The SMS error text is read before the connection is closed.
					String mess = new String(hRemoteSMS.m_errStr);
					mess = mess+" "+SMSFile.m_sFileName;
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					
					CPISGeneral.ErrorLog_MT(1,SMSStat,
							"ISAddDocMigration_MT /WriteFile",
							mess,false, null);
					message = "ISAddDocMigration_MT /WriteFile : "+mess;
					throw new JPISException(SMSStat,message);
				}

				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After WriteFile header:\r\n\t"
							+"<VolumeId>"+VolumeId+"</VolumeId>"
		  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
		  					+" <HomeSite>"+HomeSite+"</HomeSite>"
		  					+" <FileName>"+FileName+"</FileName>");
				
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
				
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After ISDisconnectFromRemoteSMS_MT:\r\n\t"
							+"<VolumeId>"+VolumeId+"</VolumeId>"
		  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
		  					+" <HomeSite>"+HomeSite+"</HomeSite>"
		  					+" <FileName>"+FileName+"</FileName>");
				endtime = System.currentTimeMillis();
				if(CImageServer.ISPACKTIMELOG) {
					String TimeMessage = "Time taken by file: "+FileName+" in ISAddDocMigration_MT " +
							"\t\t"+(time2-time1)+"" +
					"\t"+(time3-time2)+"" +
					"\t"+(time4-time3)+"" +
					"\t"+(time5-time4)+"" +
					"\t"+(time6-time5)+"" +
					"\t"+(time7-time6)+"" +
					"\t"+(time8-time7)+"" +
					"\t"+(endtime-time8)+"" +
					"\tTotal Time :: "+(endtime - time1);
					CPISGeneral.ErrorLog_MT(0, 0, "AddDocument_MT", TimeMessage,false, null);
				}
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " =Before returning from ISAddDocMigration_MT :\r\n\t"
							+"<VolumeId>"+VolumeId+"</VolumeId>"
		  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
		  					+" <HomeSite>"+HomeSite+"</HomeSite>"
		  					+" <FileName>"+FileName+"</FileName>");
			}
			else{
				String smsName = null;
				String folderName = null;
				
				// The label has the form "bucket:folder". Without a colon the whole label is the
				// bucket and the folder is empty, so the S3 key then starts with "/".
				int pos = SMSLabel.value.indexOf(":", 0); 
				if(pos==-1) 
				{
					smsName = SMSLabel.value;
					folderName = "";
				}
				else {
					smsName = SMSLabel.value.substring(0, pos);
					folderName = SMSLabel.value.substring(pos+1);
				}

				String strFileName = "";
				// Cloud object names are the lower-cased cabinet, the block path and the current
				// offset. The header object uses DocOffset, and only V and U types add the file
				// extension.
				if( "V".equals(FileType) || "U".equals(FileType))
					strFileName = new StringBuilder(cabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").append(lWriteOffset).append(".").append(FileExt).toString(); 
				else
					strFileName = new StringBuilder(cabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").append(lWriteOffset).toString();
				

				// The header is first written to a temporary file in CacheDir so each store can
				// upload a file. The finally block deletes it whether the upload worked or not.
				File headerFile = new File(CImageServer.CacheDir,strFileName);
				FileOutputStream fos = null;
				try
				{
					fos = new FileOutputStream(headerFile);
					fos.write(recData);
					fos.flush();
					time4 = System.currentTimeMillis();

					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After writing header to file:\r\n\t"
								+"<VolumeId>"+VolumeId+"</VolumeId>"
			  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
			  					+" <HomeSite>"+HomeSite+"</HomeSite>"
			  					+" <FileName>"+FileName+"</FileName>");
					
					//Put file to Amazon S3 or HCP or AzureFS 
					AmazonS3 objS3 = null;
					HCPClient hcpClient = null;
					// 2 selects Amazon S3, 3 selects HCP and 4 selects Azure. The header upload
					// and the document upload follow the same order, so the header always exists
					// before the data object.
					if(SMSType == 2){

						objS3 = CImageServer.JPISGetAS3Object(cabinetName, HomeSite, JtsIsrvr);

						if(CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After fetching Amazon S3 or HCP object:\r\n\t"
									+"<VolumeId>"+VolumeId+"</VolumeId>"
				  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
				  					+" <HomeSite>"+HomeSite+"</HomeSite>"
				  					+" <FileName>"+FileName+"</FileName>");

						// The S3 key takes the folder from the label. The HCP and Azure uploads
						// below use only the bucket or container name and the object name.
						PutObjectRequest putRequest = new PutObjectRequest(smsName, folderName + "/" + strFileName, headerFile);
						ObjectMetadata objectMetadata = new ObjectMetadata();
						// Server-side AES-256 is requested on every S3 put, for both the header
						// and the document object.
						objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
						putRequest.setMetadata(objectMetadata);
						objS3.putObject(putRequest);

					}else if(SMSType == 3){
						
						hcpClient = CImageServer.JPISGetHCPClient(cabinetName, HomeSite, JtsIsrvr);

						if(CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After fetching Amazon S3 or HCP object:\r\n\t"
									+"<VolumeId>"+VolumeId+"</VolumeId>"
				  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
				  					+" <HomeSite>"+HomeSite+"</HomeSite>"
				  					+" <FileName>"+FileName+"</FileName>");

						hcpClient.putObject(smsName,strFileName,headerFile);
						
					}else if(SMSType == 4){
						
						CloudBlobClient serviceClient = CImageServer.JPISGetAzureServiceClient(cabinetName, HomeSite, JtsIsrvr);
						CloudBlobContainer container = serviceClient.getContainerReference(smsName);
						CloudBlockBlob blob = container.getBlockBlobReference(strFileName);
						// Azure uploads from a stream, so the length is passed explicitly.
						// try-with-resources closes the stream even when the upload fails.
						try (FileInputStream headerStream = new FileInputStream(headerFile)) {
							blob.upload(headerStream, headerFile.length());
						}
					
					}

					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After adding header to Amazon S3 or HCP or Azure:\r\n\t"
								+"<VolumeId>"+VolumeId+"</VolumeId>"
			  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
			  					+" <HomeSite>"+HomeSite+"</HomeSite>"
			  					+" <FileName>"+FileName+"</FileName>");
					
					time5 = System.currentTimeMillis();

					// The document object is named with the offset plus 965, so it never collides
					// with the header object. For example, DocOffset 0 gives a header named ..._0
					// and data named ..._965. The data name never gets an extension.
					lWriteOffset = lWriteOffset + lRecoverSize;
					strFileName = new StringBuilder(cabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").append(lWriteOffset).toString();
					

					//Put file to Amazon S3 or HCP or Azure
					File hFile = new File(FileName);

					// objS3 and hcpClient were set in the header step above for the same SMSType,
					// so they are reused here. Azure gets a new container reference instead.
					if(SMSType == 2){
						PutObjectRequest putRequest = new PutObjectRequest(smsName, folderName + "/" + strFileName,hFile);

						ObjectMetadata objectMetadata = new ObjectMetadata();
						objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
						putRequest.setMetadata(objectMetadata);
						objS3.putObject(putRequest);
					}else if(SMSType == 3){
						hcpClient.putObject(smsName,strFileName,hFile);
					}else if(SMSType == 4){
						CloudBlobClient serviceClient = CImageServer.JPISGetAzureServiceClient(cabinetName, HomeSite, JtsIsrvr);
						CloudBlobContainer container = serviceClient.getContainerReference(smsName);
						CloudBlockBlob blob = container.getBlockBlobReference(strFileName);
						try (FileInputStream docStream = new FileInputStream(hFile)) {
							blob.upload(docStream, hFile.length());
						}
					}

					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After adding document file to Amazon S3 or HCP or Azure:\r\n\t"
								+"<VolumeId>"+VolumeId+"</VolumeId>"
			  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
			  					+" <HomeSite>"+HomeSite+"</HomeSite>"
			  					+" <FileName>"+FileName+"</FileName>");

					// The cached copy has the same name as the document object, so a later read
					// can be served from CacheDir under the name it was stored with.
					if(CImageServer.cacheAddDocs){
						File destFile = new File(CImageServer.CacheDir,strFileName);
						FileUtils.copyFile(hFile, destFile);

						if(CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After copying to cache dir:\r\n\t"
									+"<VolumeId>"+VolumeId+"</VolumeId>"
				  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
				  					+" <HomeSite>"+HomeSite+"</HomeSite>"
				  					+" <FileName>"+FileName+"</FileName>");
					}
				}catch(FileNotFoundException e){
					// Every cloud failure is logged with getSMSTypeErrorCode(SMSType) as its
					// category. The rethrown code is that value, except for IOException, which
					// rethrows -6012.
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
							-6004,
							"ISAddDocMigration_MT /Amazon S3 or HCP or HCP or Azure",
							"Exception occured while adding to Amazon S3 or HCP or Azure : "+e.getMessage(),
							false, null, e);
					message = "ISAddDocMigration_MT /Amazon S3 or HCP or HCP or Azure : Exception occured while adding to Amazon S3 or HCP or Azure : "+e.getMessage();
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = "+message+":\r\n\t"
								+"<VolumeId>"+VolumeId+"</VolumeId>"
			  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
			  					+" <HomeSite>"+HomeSite+"</HomeSite>"
			  					+" <FileName>"+FileName+"</FileName>");
					throw new JPISException(getSMSTypeErrorCode(SMSType), message);
				}catch (IOException e) {
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
							-6012,
							"ISAddDocMigration_MT /Amazon S3 or HCP or HCP or Azure",
							" IOException occured while adding to Amazon S3 or HCP or Azure : "+e.getMessage(),
							false, null, e);
					message = "ISAddDocMigration_MT /Amazon S3 or HCP or Azure: IOException occured while adding to Amazon S3 or HCP or Azure : "+e.getMessage();
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = "+message+":\r\n\t"
								+"<VolumeId>"+VolumeId+"</VolumeId>"
			  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
			  					+" <HomeSite>"+HomeSite+"</HomeSite>"
			  					+" <FileName>"+FileName+"</FileName>");
					throw new JPISException(-6012, message);
				}catch(AmazonServiceException e){
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
							getSMSTypeErrorCode(SMSType),
							"ISAddDocMigration_MT /Amazon S3 or HCP",
							" AmazonServiceException occured while adding to Amazon S3 or HCP : "+e.getMessage(),
							false, null, e);
					message = "ISAddDocMigration_MT /Amazon S3 or HCP : AmazonServiceException occured while adding to Amazon S3 or HCP : "+e.getMessage();
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = "+message+":\r\n\t"
								+"<VolumeId>"+VolumeId+"</VolumeId>"
			  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
			  					+" <HomeSite>"+HomeSite+"</HomeSite>"
			  					+" <FileName>"+FileName+"</FileName>");
					throw new JPISException(getSMSTypeErrorCode(SMSType), message);
				}catch(AmazonClientException e){
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
							getSMSTypeErrorCode(SMSType),
							"ISAddDocMigration_MT /Amazon S3 or HCP",
							" AmazonClientException occured while adding to Amazon S3 or HCP : "+e.getMessage(),
							false, null, e);
					message = "ISAddDocMigration_MT /Amazon S3 or HCP : AmazonClientException occured while adding to Amazon S3 or HCP : "+e.getMessage();
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = "+message+":\r\n\t"
								+"<VolumeId>"+VolumeId+"</VolumeId>"
			  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
			  					+" <HomeSite>"+HomeSite+"</HomeSite>"
			  					+" <FileName>"+FileName+"</FileName>");
					throw new JPISException(getSMSTypeErrorCode(SMSType), message);
				}catch (StorageException e) {
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
							getSMSTypeErrorCode(SMSType),
							"ISAddDocMigration_MT /Azure",
							" Azure StorageException occured while adding to Azure : "+e.getMessage(),
							false, null, e);
					message = "ISAddDocMigration_MT /Azure : Azure StorageException occured while adding to Azure : "+e.getMessage();
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = "+message+":\r\n\t"
								+"<VolumeId>"+VolumeId+"</VolumeId>"
			  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
			  					+" <HomeSite>"+HomeSite+"</HomeSite>"
			  					+" <FileName>"+FileName+"</FileName>");
					throw new JPISException(getSMSTypeErrorCode(SMSType), message); 
				} catch (HCPException e) {
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
							getSMSTypeErrorCode(SMSType),
							"ISAddDocMigration_MT /Amazon S3 or HCP",
							" HCPException occured while adding to Amazon S3 or HCP : "+e.getMessage(),
							false, null, e);
					message = "ISAddDocMigration_MT /Amazon S3 or HCP : HCPException occured while adding to Amazon S3 or HCP : "+e.getMessage();
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = "+message+":\r\n\t"
								+"<VolumeId>"+VolumeId+"</VolumeId>"
			  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
			  					+" <HomeSite>"+HomeSite+"</HomeSite>"
			  					+" <FileName>"+FileName+"</FileName>");
					throw new JPISException(getSMSTypeErrorCode(SMSType), message);
				} finally {
					
					// Closing happens before the delete so the temporary header file is not held
					// open when it is removed.
					if(fos != null){
						fos.close();
					}
					if(headerFile.exists()){
						headerFile.delete();
					}
					if (CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT " + " = before leaving the finally block:\r\n\t" + "<VolumeId>"
								+ VolumeId + "</VolumeId>" + " <VolBlockId>" + VolBlockId + "</VolBlockId>"
								+ " <HomeSite>" + HomeSite + "</HomeSite>" + " <FileName>" + FileName + "</FileName>");
					endtime = System.currentTimeMillis();
					if (CImageServer.ISPACKTIMELOG) {
						String TimeMessage = "Time taken by file: " + FileName + " in ISAddDocMigration_MT " + "\t\t" + (time2 - time1) + "\t"
								+ (time3 - time2) + "\t" + (time4 - time3) + "\t" + (time5 - time4) + "\t"
								+ (time6 - time5) + "\t" + (time7 - time6) + "\t" + (time8 - time7) + "\t"
								+ (endtime - time8) + "\tTotal Time :: " + (endtime - time1);
						CPISGeneral.ErrorLog_MT(0, 0, "AddDocument_MT", TimeMessage, false, null);
					}
				}
		  }

			
		}catch(Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,
					JtsCode,
					"ISAddDocMigration_MT /Exception",
					e.getMessage(),
					false, null, e);
			message = "ISAddDocMigration_MT /Exception : "+e.getMessage();
			// hRemoteSMS is non-null only on the SMS path, so cloud failures skip the disconnect.
			if(hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
			}

			throw new JPISException(JtsCode,message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,
					JtsCode,
					"ISAddDocMigration_MT /Error",
					er.getMessage(),
					false, null, er);
			message = "ISAddDocMigration_MT /Error : "+er.getMessage();
			if(hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
			}
			throw new JPISException(JtsCode,message);
		}finally {
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = before leaving the finally block:\r\n\t"
							+"<VolumeId>"+VolumeId+"</VolumeId>"
		  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
		  					+" <HomeSite>"+HomeSite+"</HomeSite>"
		  					+" <FileName>"+FileName+"</FileName>");
				endtime = System.currentTimeMillis();
				if(CImageServer.ISPACKTIMELOG) {
					String TimeMessage = "Time taken by file: "+FileName+" in ISAddDocMigration_MT " +
							"\t\t"+(time2-time1)+"" +
					"\t"+(time3-time2)+"" +
					"\t"+(time4-time3)+"" +
					"\t"+(time5-time4)+"" +
					"\t"+(time6-time5)+"" +
					"\t"+(time7-time6)+"" +
					"\t"+(time8-time7)+"" +
					"\t"+(endtime-time8)+"" +
					"\tTotal Time :: "+(endtime - time1);
					CPISGeneral.ErrorLog_MT(0, 0, "ISAddDocMigration_MT", TimeMessage,false, null);
				}
		}
		  
	}

}
