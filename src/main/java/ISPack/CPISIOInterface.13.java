package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverDoc;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;

import org.apache.commons.io.FileUtils;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode 
{
	/**
	 * Total number of WriteFile attempts per chunk, counting the first one. A reconnect happens
	 * between attempts, but not after the last one.
	 */
	private static int NO_OF_RETRYS=5;

	/**
	 * Adds a document to a volume block. For SMS types above 1 the document is handed to the
	 * storage client (and optionally copied to the cache directory); otherwise the document data
	 * and its recovery header are written to the remote SMS, with timing and debug logging.
	 */
	public static void ISAddDoc_MT(short VolumeId,short HomeSite,int VolBlockId,
		String VolBlockPath,JPISRecoverDoc DocInfo,
		JPDBRecoverDocData DocDBInfo,
		String FileName,int DocOffset, String HomeAdd,short HomePort,String Version,String cabinetName,short SMSType,JtsImgSrvr JtsIsrvr, int DocIndex,String FileExt,String FileType,JPDBString oneDocumentPerPNFileFlag, JPDBString oneFormat, JPDBString createdDate) throws JPISException
	{
		long time1=0L,time2=0L,time3=0L,time4=0L,time5=0L,time6=0L,time7=0L,time8=0L,endtime=0L;
		time1 = System.currentTimeMillis();
		if (CImageServer.IsDebugLogEnabled) {
			CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = After entering ISAddDoc_MT:\r\n\t" 
					   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
					   + " <FileName>"+FileName+"</FileName>");					
		}
		int lStat,Stat;
		int JtsCode,SMSStat;
		String message=null;
		// transfer buffer, 634880 bytes per chunk
		byte[] inData = new byte[634880];
		CSMSRqstr hRemoteSMS=null;
		JPDBString ImgFileName=new JPDBString();
		JPDBString SMSLabel;
		JPDBString SMSFilePath;
		int lWriteOffset,lExpandSize,lDocSize,lRecoverSize,lReadSize;
		CSMSFileStruct SMSFile;
		File hFile;
		FileInputStream freadStream;
		byte[] recData;
		CPISClient  client=null;
		String strDestDocImageFileName = "";
		String strDestDocHeaderFileName= "" ;
		String strFileName ="";
		try
		{
			// build image file name
			
			if(oneFormat.value.equals("Y"))
			{
				// With oneFormat, the image name is keyed by DocIndex instead of VolBlockId, and
				// its boolean result is not checked.
				CPISGeneral.BuildImageFileName(VolumeId,DocIndex, 
								HomeSite,(short)0,(short)0,Version,ImgFileName);
			}else
			{
			
				if (!CPISGeneral.BuildImageFileName(VolumeId,VolBlockId, 
								HomeSite,(short)0,(short)0,Version,ImgFileName)) 
				{
					CPISGeneral.ErrorLog_MT(3,-6001,
					"ISAddDoc_MT/BuildImageFileName",
					"Conversion failed while building Image File Name",
					false,null);
					message="ISAddDoc_MT/BuildImageFileName : Conversion failed while building Image File Name ";
					throw new JPISException(-6001,message);
				}
			}
			
			// process SMS label from volume block path
			SMSLabel = new JPDBString();
			SMSFilePath = new JPDBString();
			Stat=CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
			time2 = System.currentTimeMillis();
			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = After ProcessSMSPath:\r\n\t" 
						   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
						   + " <FileName>"+FileName+"</FileName>");						
			}
			if(Stat != 0)     // invalid sms label
			{
				CPISGeneral.ErrorLog_MT(3,-6001,
				"ISAddDoc_MT/ProcessSMSPath",
				"Invalid SMS label length",
				false,null);
				message="ISAddDoc_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001,message);
			}
			// The image file name is appended to the path part taken from the volume block path.
			// The destination names below are all built from this combined value.
			SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);
			lWriteOffset=DocOffset;
			// build recovery info data
			lDocSize=DocInfo.m_nDocSize;
			// size of the recovery header stored with each document
			lRecoverSize = 965;
			lReadSize = lDocSize + lRecoverSize;
			lExpandSize = lWriteOffset + lDocSize + lRecoverSize; 
			try
			{
				recData=CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,DocDBInfo);
				// The header is written using this fixed size as m_nSize, so a converted array of
				// any other length is rejected before anything is sent.
				if(Array.getLength(recData) != lRecoverSize)
				{
					CPISGeneral.ErrorLog_MT(3,-6001,
					"ISAddDoc_MT/ConvertRecoveryInfoToByteArray",
					"Recovery info data not build properly",
					false,null);
					message="ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Recovery info data not build properly";
					throw new JPISException(-6001,message);
				}
		 	}catch(IOException ISExcep)
			{
				CPISGeneral.ErrorLog_MT(3,-6012,
				"ISAddDoc_MT/ConvertRecoveryInfoToByteArray",
				"Exception occured while building recovery info "
				+ ISExcep.getMessage(),false,null,ISExcep);
				message="ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Exception occured while building recovery info "+ISExcep.getMessage();
				throw new JPISException(-6012,message);
			}
			catch(NullPointerException e)
			{
				CPISGeneral.ErrorLog_MT(3,-6020,
				"ISAddDoc_MT/ConvertRecoveryInfoToByteArray",
				"Null values while parsing recovery info",
				false,null,e);
				message="ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Null values while parsing recovery info";
				throw new JPISException(-6020,message);
			}
				time3 = System.currentTimeMillis();
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = After ConvertRecoveryInfoToByteArray:\r\n\t" 
							   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
							   + " <FileName>"+FileName+"</FileName>");					
				}
			
			SMSFile = new CSMSFileStruct();
			if(oneFormat.value.equalsIgnoreCase("Y"))
			{
				// This name is reused later by the V/U and one-document-per-file branch, and by
				// the storage client when SMSType is above 1.
				strDestDocImageFileName = cabinetName.toLowerCase()+"_"+SMSFilePath.value+"_"+lWriteOffset;
			
				SMSFile.SetFileAttributes(strDestDocImageFileName,	
					SMSLabel.value,	
					65536,
					oneFormat.value,
					createdDate.value);
						
					//appending File Name with the file extension
				if(FileType.equals("V") 
					|| FileType.equals("U"))
				{
					strDestDocImageFileName = strDestDocImageFileName +"."+FileExt;
				}
				// In this layout each document is stored in its own file, so writes start at
				// offset 0. The file name above was built before this reset, so it still includes
				// the original offset.
				lWriteOffset=0;

			}
			// Types above 1 never open a remote SMS connection. The storage client receives the
			// recovery bytes and both destination names, and no chunking or retry happens here.
			if(SMSType>1)
			{
				// hand the document to the storage client for this SMS type
				if(!oneFormat.value.equalsIgnoreCase("Y"))
				{

					if("V".equals(FileType) 
					|| "U".equals(FileType))
					{
						strDestDocHeaderFileName = cabinetName.toLowerCase()+"_"+SMSFilePath.value+"_"+DocIndex;
						strDestDocImageFileName = cabinetName.toLowerCase()+"_"+SMSFilePath.value+"_"+DocIndex +"."+FileExt;
					}
					else
					{
						// In the shared block layout the header sits at the document offset and
						// the image directly after it. For lWriteOffset 2000 the names end in
						// _2000 and _2965.
						strDestDocHeaderFileName = cabinetName.toLowerCase()+"_"+SMSFilePath.value+"_"+lWriteOffset;
						strDestDocImageFileName = cabinetName.toLowerCase()+"_"+SMSFilePath.value+"_"+(lWriteOffset+lRecoverSize);
					}
				}else
				{
					// With oneFormat, the header name has no offset or index suffix. The image
					// name comes from the oneFormat block above.
					strDestDocHeaderFileName = cabinetName.toLowerCase()+"_"+SMSFilePath.value;
				}		
				client = CPISClient.get(SMSType);
				client.addDocument(FileName,HomeSite,recData,strDestDocImageFileName,strDestDocHeaderFileName,SMSLabel.value, cabinetName,JtsIsrvr,VolumeId,VolBlockId,lDocSize,DocIndex);
				
				// The cached copy is stored under the destination image file name, so a later
				// lookup in CacheDir must use that same name.
				if(CImageServer.cacheAddDocs){
					File destFile=new File(CImageServer.CacheDir,strDestDocImageFileName);
					FileUtils.copyFile(new File(FileName), destFile);
					if (CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = After copying to cache dir:\r\n\t" 
								   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
								   + " <FileName>"+FileName+"</FileName>");					
					}					
				}
			}else
			{
				// The connection is opened before the source file is opened, so every early
				// failure below disconnects before it throws.
				hRemoteSMS = new CSMSRqstr();
				ISConnectToRemoteSMS_MT(hRemoteSMS,HomeAdd,HomePort,false,null);
				time4 = System.currentTimeMillis();
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = After ISConnectToRemoteSMS_MT:\r\n\t" 
							   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
							   + " <FileName>"+FileName+"</FileName>");					
				}				
				hFile = new File(FileName);
				try
				{
					freadStream = new FileInputStream(hFile);
				} catch(FileNotFoundException ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					CPISGeneral.ErrorLog_MT(4,-7000,
						"ISAddDoc_MT","File not found"+FileName+" "+ISExcep.getMessage(),
						false,null,ISExcep);
					message="ISAddDoc_MT : File "+FileName+" not found";
					throw new JPISException(-7000,message);
				}
				// The length recorded in DocInfo drives the chunk count and the header. If the
				// file on disk differs, the add is refused before any data is sent.
				if (lDocSize!=hFile.length())
				{
					CPISGeneral.ErrorLog_MT(4,-7000,
						 "ISAddDoc_MT","Size of File to be added has been changed during operation"
						 +FileName,false,null);
					try
					{
						if(freadStream!=null)
						{
							freadStream.close();
						}
					}catch(IOException e)
					{
						CImageServer.writeErrorLog("","",e);
					}
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					message = "ISAddDoc_MT : Size of File to be added has been changed during operation "+FileName;
					throw new JPISException(-7000,message);
				}
				// set sms file attributes
				boolean oneDocPerPNFile = (oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")?true:false);
				if("V".equals(FileType) 
					|| "U".equals(FileType)
					|| oneDocPerPNFile)
				{
					// Under oneFormat, the name built earlier (with any extension) is kept.
					// Otherwise the name is derived from SMSFilePath and DocIndex: V/U files get
					// the extension, and all other files get a "_d" suffix.
					strFileName = strDestDocImageFileName;
					if(!oneFormat.value.equals("Y"))
					{
						if("V".equals(FileType) || "U".equals(FileType))
							strFileName = new StringBuilder(SMSFilePath.value).append("_").append(DocIndex).append(".").append(FileExt).toString();
						else
							strFileName = new StringBuffer(SMSFilePath.value).append("_").append(DocIndex).append("_d").toString();
					}
					SMSFile= new CSMSFileStruct();
					SMSFile.SetFileAttributes(strFileName,
					SMSLabel.value, 65536,
					oneFormat.value,
					createdDate.value);
					// Separate data files hold only the document, so data starts at offset 0 and
					// the header later goes into a sibling file.
					lWriteOffset=0;
				}
				else
				{
					if(!oneFormat.value.equalsIgnoreCase("Y"))
					{	SMSFile= new CSMSFileStruct();
						SMSFile.SetFileAttributes(SMSFilePath.value,
						SMSLabel.value, 196610);
						// In a shared block file the data goes after the header slot. The header
						// itself is written later at the original DocOffset, so data and header
						// never overlap.
						lWriteOffset = lWriteOffset + lRecoverSize;
					}
				}
				

				time5 = System.currentTimeMillis();
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = After setting SMSFileAttributes:\r\n\t" 
							   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
							   + " <FileName>"+FileName+"</FileName>");					
				}
		
					// read and write data in full-size chunks
				while(lDocSize >= 634880)
				{
					try
					{
		
						lStat=readDataFromFile(freadStream, inData);
						if(lStat != 634880)
						{
							ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
							CPISGeneral.ErrorLog_MT(4,-7000,"ISAddDoc_MT",
											"Unable to read data from the File"
											+FileName,false,null);
							freadStream.close();
							message="ISAddDoc_MT : Unable to read data from the File"+FileName;
							throw new JPISException(-7000,message);
						}
						SMSFile.m_nOffset = lWriteOffset;
						SMSFile.m_nSize = 634880;
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = Before WriteFile:\r\n\t" 
									   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
									   + " <FileName>"+FileName+"</FileName>");				
						}
						// retry with a new connection up to NO_OF_RETRYS times
						for(int count=0;count<NO_OF_RETRYS;count++)
						{
							SMSStat = hRemoteSMS.WriteFile(SMSFile,inData);
							if(SMSStat==0) break;
							
							if(count<NO_OF_RETRYS-1)
							{
								ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
								hRemoteSMS = new CSMSRqstr();
								ISConnectToRemoteSMS_MT(hRemoteSMS,HomeAdd,HomePort,false,null);
								if (CImageServer.IsDebugLogEnabled) {
									CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = WriteFile failed, re-trying:\r\n\t" 
										   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
										   + " <FileName>"+FileName+"</FileName>" 
										   + " <SMSStat>"+SMSStat+"</SMSStat>");				
								}
								continue;
							}	
							else
							{
								if (CImageServer.IsDebugLogEnabled) {
									CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = WriteFile failed:\r\n\t" 
											   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
											   + " <FileName>"+FileName+"</FileName>" 
											   + " <SMSStat>"+SMSStat+"</SMSStat>");				
								}
								String mess = new String(hRemoteSMS.m_errStr);
					
								mess = mess+" "+SMSFile.m_sFileName;
								ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
								CPISGeneral.ErrorLog_MT(1,SMSStat,
												"ISAddDoc_MT/WriteFile",
												mess,false,null);
								freadStream.close();
								message="ISAddDoc_MT/WriteFile : "+mess;
								throw new JPISException(SMSStat,message);
							}
						}
					
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = After WriteFile:\r\n\t" 
									   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
									   + " <FileName>"+FileName+"</FileName>");				
						}
						// The offset and the remaining size move together, so lWriteOffset plus
						// lDocSize stays constant across chunks.
						lWriteOffset = lWriteOffset + 634880;
						lDocSize = lDocSize - 634880;
					}catch(IOException ISExcep)
					{
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = Exception in WriteFile:\r\n\t" 
									   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
									   + " <FileName>"+FileName+"</FileName>");				
						}
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(4,-6012,
						"ISAddDoc_MT","Exception occured while reading from the file"
						+ FileName + " "+ISExcep.getMessage(),false,null,ISExcep);
						try
						{
							if(freadStream!=null)
							{
								freadStream.close();
							}
						}catch(IOException e)
						{
							CImageServer.writeErrorLog("","",e);
						}
						message="ISAddDoc_MT : Exception occured while reading from the file"+FileName+" "+ISExcep.getMessage();
						throw new JPISException(-6012,message);
					}
				}
				time6 = System.currentTimeMillis();
				// A zero-length document skips the data writes entirely, and only the recovery
				// header is written.
				if(lDocSize > 0 && lDocSize < 634880)
				{
					// WriteFile receives the whole array, so the final buffer is sized exactly to
					// the remaining bytes instead of reusing the larger chunk buffer.
					inData = new byte[lDocSize];
					try
					{
						lStat=readDataFromFile(freadStream, inData);
						if(lStat != lDocSize)
						{
							ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
							CPISGeneral.ErrorLog_MT(4,-7000,"ISAddDoc_MT",
											"Unable to read data from the File"
											+FileName,false,null);
							freadStream.close();
							message="ISAddDoc_MT : Unable to read data from the File "+ FileName;
							throw new JPISException(-7000,message);
						}
						SMSFile.m_nOffset = lWriteOffset;
						SMSFile.m_nSize = lDocSize;
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = Before WriteFile last chunck:\r\n\t" 
									   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
									   + " <FileName>"+FileName+"</FileName>");				
						}
						// retry with a new connection up to NO_OF_RETRYS times
						for(int count=0;count<NO_OF_RETRYS;count++)
						{
							SMSStat = hRemoteSMS.WriteFile(SMSFile,inData);
							if(SMSStat==0) break;
							if(count<NO_OF_RETRYS-1)						
							{
								ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
								hRemoteSMS = new CSMSRqstr();
								ISConnectToRemoteSMS_MT(hRemoteSMS,HomeAdd,HomePort,false,null);
								if (CImageServer.IsDebugLogEnabled) {
									CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = WriteFile last chunck failed, re-trying:\r\n\t" 
											   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
											   + " <FileName>"+FileName+"</FileName>" 
											   + " <SMSStat>"+SMSStat+"</SMSStat>");				
								}
								continue;
							}	
							else
							{
								if (CImageServer.IsDebugLogEnabled) {
									CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = WriteFile last chunck failed:\r\n\t" 
											   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
											   + " <FileName>"+FileName+"</FileName>" 
											   + " <SMSStat>"+SMSStat+"</SMSStat>");				
								}
								String mess = new String(hRemoteSMS.m_errStr);
								mess = mess+" "+SMSFile.m_sFileName;
								ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
								CPISGeneral.ErrorLog_MT(1,SMSStat,
												"ISAddDoc_MT/WriteFile",
												mess,
												false,null);
								freadStream.close();
								message = "ISAddDoc_MT/WriteFile : "+mess;
								throw new JPISException(SMSStat,message);
							}
						}
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = After WriteFile last chunck:\r\n\t" 
									   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
									   + " <FileName>"+FileName+"</FileName>");				
						}	
					}catch(IOException ISExcep)
					{
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = Exception in WriteFile last chunck:\r\n\t" 
									   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
									   + " <FileName>"+FileName+"</FileName>");				
						}
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(4,-6012,
							 "ISAddDoc_MT","Exception occured while reading from the file" 
							 + FileName + " "+ISExcep.getMessage(),false,null,ISExcep);
						try
						{
							if(freadStream!=null)
							{
								freadStream.close();
							}
						}catch(IOException e)
						{
							CImageServer.writeErrorLog("","",e);
						}
						message="ISAddDoc_MT : Exception occured while reading from the file "+FileName+" "+ISExcep.getMessage();
						throw new JPISException(-6012,message);
					}
				}
				time7 = System.currentTimeMillis();
				// set the sms filename and position for the recovery header
				if("V".equals(FileType) 
					|| "U".equals(FileType)
					|| oneDocPerPNFile)
				{
					strFileName = "";
					if(oneFormat.value.equalsIgnoreCase("Y"))
					{
						strFileName = new StringBuilder(cabinetName.toLowerCase()).append("_").append(SMSFilePath.value).toString();
					}
					else
						strFileName=new StringBuilder(SMSFilePath.value).append("_").append(DocIndex).toString();
		
					SMSFile.m_nOffset=0;
					SMSFile.m_nSize = lRecoverSize;
					SMSFile.m_sFileName = strFileName;

				}else
				{
					if(oneFormat.value.equalsIgnoreCase("Y"))
					{
						strFileName = new StringBuilder(cabinetName.toLowerCase()).append("_").append(SMSFilePath.value).toString();
						SMSFile.m_sFileName = strFileName;
					}
					SMSFile.m_nOffset = DocOffset;
					SMSFile.m_nSize=lRecoverSize;
				}
		
				// The header is written only after all data chunks succeed, and it gets a single
				// attempt with no reconnect-and-retry.
				SMSStat = hRemoteSMS.WriteFile(SMSFile,recData);
				time8 = System.currentTimeMillis();
				if(SMSStat != 0)
				{	
					if (CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = WriteFile header failed:\r\n\t" 
								   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
								   + " <FileName>"+FileName+"</FileName>" 
								   + " <SMSStat>"+SMSStat+"</SMSStat>");				
					}
					String mess = new String(hRemoteSMS.m_errStr);
					mess = mess+" "+SMSFile.m_sFileName;
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					CPISGeneral.ErrorLog_MT(1,SMSStat,
						"ISAddDoc_MT/WriteFile",
						mess,
						false,null);
					try
					{
						if(freadStream!=null)
						{
							freadStream.close();
						}
					}catch(IOException e)
					{
						CImageServer.writeErrorLog("","",e);
					}
					message="ISAddDoc_MT/WriteFile : "+mess;
					throw new JPISException(SMSStat,message);
				}	
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = After WriteFile header:\r\n\t" 
							   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
							   + " <FileName>"+FileName+"</FileName>");				
				}
				// The connection is released before the local stream is closed, so a close failure
				// still leaves no open SMS connection.
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = After ISDisconnectFromRemoteSMS_MT:\r\n\t" 
							   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
							   + " <FileName>"+FileName+"</FileName>");				
				}
				try
				{
					freadStream.close();
				}catch(IOException ISExcep)
				{
					CPISGeneral.ErrorLog_MT(4, -6012,
						"ISAddDoc_MT","Exception while closing the file " 
						+ FileName + " "+ISExcep.getMessage(),false,null,ISExcep);
					message="ISAddDoc_MT : Exception while closing the file "+FileName+" "+ISExcep.getMessage();
					throw new JPISException(-6012,message);
				}
				endtime = System.currentTimeMillis();
				if(CImageServer.ISPACKTIMELOG)
				{
					// Columns in order: path parsing, recovery conversion, connect, attribute
					// setup, full chunks, last chunk, header write, teardown, and total. The time4
					// value is set only on the remote SMS path.
					String TimeMessage = "Time taken by file: "+FileName+" in ISAddDoc_MT\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(time7-time6)+"\t"+(time8-time7)+"\t"+(endtime-time8)+"\tTotal Time :: "+(endtime - time1);
					CPISGeneral.ErrorLog_MT(0,0,"AddDocument_MT",TimeMessage,false,null);
				}
				
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT =Before returning from ISAddDoc_MT:\r\n\t" 
							   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
							   + " <FileName>"+FileName+"</FileName>");				
				}
			}
		}
		catch(Exception e)
		{
			JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISAddDoc_MT/Exception",e.getMessage(),false,null,e);
			
			message = "ISAddDoc_MT/Exception : "+e.getMessage();
			// Only the remote SMS branch creates hRemoteSMS, so failures before connecting, or on
			// the storage client path, have nothing to disconnect.
			if(hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISAddDoc_MT/Error",er.getMessage(),false,null,er);
			message = "ISAddDoc_MT/Error : "+er.getMessage();
			if(hRemoteSMS != null)
				 ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
			throw new JPISException(JtsCode,message);
		}
	}
}
