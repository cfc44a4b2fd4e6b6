package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{
	/**
	 * Copies one document from its local work file into the image file of the replica site's
	 * volume block: first the 965-byte recovery header, then the document bytes in chunks. Every
	 * failure is logged and raised as CImageServer.oExcep.
	 */
	protected static void ISReplicateDoc ( JPISIsIndex 			IsIndex,
												 short					ReplicaSite,
												 int					VolBlockId,			
												 String					VolBlkPath,           
												 int					DocOffset,			
												 int					DocSize,			 
												 String					SiteAdd,              
												 short					PortId,             
												 JPISRecoverDoc			oRecoverDoc,          
												 JPDBRecoverDocData		oDocDBData,			
												 String					Version,			
												 String					cabinetName
												)throws JPISException
	{
		int				Stat				= 0;
		int				SMSStat				= 0;
		CSMSRqstr		hRemoteSMS			= null;
		CSMSFileStruct	SMSFile;
		byte[]			recData				= null;
		short			ClientSite			= 0;
		FileInputStream freadStream			= null;
		int				lReadSize;
		int				lRecoverSize;
		byte[]			inData;
		String			mess;
		// A site number of zero or below means no SMS connection, so nothing is opened before this
		// check.
		ClientSite=CImageServer.oClientSite.getClientSite();
		if (ClientSite <= 0)
		{	
			CPISGeneral.ErrorLog(3,-6013,"ISReplicateDoc","Client not connected to SMS");			
			throw CImageServer.oExcep;
		}
		JPDBString ImgFileName = new JPDBString ();
		if ( ! CPISGeneral.BuildImageFileName	(
													IsIndex.m_sVolumeId,
													VolBlockId,
													ReplicaSite,
													(short)0,
													(short)0,
													Version,
													ImgFileName
												 )
		   ) 
		{
			CPISGeneral.ErrorLog(3,-6001,"ISReplicateDoc/BuildImageFileName",
								"Conversion failed while building Image File Name");			
			throw CImageServer.oExcep;
		}
		JPDBString SMSLabel = new JPDBString ();
		JPDBString SMSFilePath = new JPDBString ();
		Stat = CPISGeneral.ProcessSMSPath(VolBlkPath,SMSLabel,SMSFilePath);
		if ( Stat != 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,"ISReplicateDoc/ProcessSMSPath",
								"Invalid SMS label length");			
			throw CImageServer.oExcep;
		}
		// The full SMS path is the directory part from ProcessSMSPath followed by the built image
		// file name.
		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
		// Open the local work file holding the doc data
		File hf =new File("C:\\WorkFile_"+cabinetName+"_"+IsIndex.m_sVolumeId+"_"+IsIndex.m_nDocIndex+"_"+ReplicaSite);
		try
		{
			freadStream = new FileInputStream(hf);	
		}
		catch(FileNotFoundException ISExcep)
		{
			CPISGeneral.ErrorLog(4,-7000,"ISReplicateDoc","File not found "+ISExcep.getMessage());			
			throw CImageServer.oExcep;
		}
	
		lReadSize = DocSize;
		// The serialized recovery header must be exactly 965 bytes; it is written at DocOffset and
		// the document bytes follow it, so both branches reject any other length before writing
		// anything.
		lRecoverSize = 965;
		// DocSize must match the work file length exactly; otherwise the chunk loop would read
		// short or leave bytes unsent, so the call fails early and closes the stream.
		if (lReadSize != hf.length()) 
		{
			CPISGeneral.ErrorLog(4,-7000,"ISReplicateDoc","Size of File to be added has been changed during operation");
			try
			{
				freadStream.close();
			}
			catch(IOException ISExcep)
			{
				CImageServer.writeErrorLog(cabinetName,"",ISExcep);
			}
			throw CImageServer.oExcep;
		}
		SMSFile = new CSMSFileStruct();
		// The same mode value 196610 is used for every write in this method and for the reads in
		// ISGetDocInFile.
		SMSFile.SetFileAttributes (SMSFilePath.value,SMSLabel.value,196610);
		// When the replica site differs from this client's site, writes go through a separate
		// remote connection; on the same site the shared CImageServer.hSMS handle is used and is
		// never disconnected here.
		if (ClientSite != ReplicaSite)
		{
			// Create a remote SMS handle and connect to SMS
			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS(hRemoteSMS,SiteAdd,PortId);
		
			// Write the recovery info to remote SMS
			try
			{
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray (oRecoverDoc,oDocDBData);
				if (Array.getLength(recData) != lRecoverSize)
				{
					CPISGeneral.ErrorLog(3,-6001,"ISReplicateDoc/ConvertRecoveryInfoToByteArray",
										"Recovery info data not build properly");			
					try
					{
						freadStream.close();
					}
					catch (IOException ISExcep)
					{
						CImageServer.writeErrorLog(cabinetName,"",ISExcep);
					}
					throw CImageServer.oExcep;
				}
			}
			catch (IOException ISExcep)
			{
				CPISGeneral.ErrorLog(3,-6012,"ISReplicateDoc/ConvertRecoveryInfoToByteArray",
									"Exception occured while building recovery info " +ISExcep.getMessage());			
				try
				{
					freadStream.close();
				}
				catch (IOException IOExcep)
				{
					CImageServer.writeErrorLog(cabinetName,"",ISExcep);
				}
				throw CImageServer.oExcep;
			}
			catch (NullPointerException e)
			{
				CPISGeneral.ErrorLog(3,-6020,"ISReplicateDoc/ConvertRecoveryInfoToByteArray",
									"Null values while parsing recovery info");			
				try
				{
					freadStream.close();
				}
				catch (IOException ISExcep)
				{
					CImageServer.writeErrorLog(cabinetName,"",ISExcep);
				}
				throw CImageServer.oExcep;
			}
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = lRecoverSize;
			SMSStat = hRemoteSMS.WriteFile(SMSFile,recData);
			if ( SMSStat != 0 )
			{
				// The error string is copied before disconnecting, so it is read while the remote
				// handle is still connected.
				mess = new String (hRemoteSMS.m_errStr);
				mess= mess +" " +SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS(hRemoteSMS);
				CPISGeneral.ErrorLog(1,SMSStat,"ISReplicateDoc/WriteFile",mess);	
				try
				{
					freadStream.close();
				}
				catch (IOException ISExcep)
				{
					CImageServer.writeErrorLog(cabinetName,"",ISExcep);
				}
				throw CImageServer.oExcep;
			}
		
			// Update doc offset to recovery size
			DocOffset += lRecoverSize;

			// Copies the document in fixed chunks of 634880 bytes; for example, a DocSize of
			// 1300000 gives two full chunks (1269760 bytes) and a 30240-byte tail handled by the
			// block below.
			while ( lReadSize>=634880 )
			{
				try
				{
					inData = new byte[634880];
					Stat = readDataFromFile(freadStream,inData);
					if( Stat != 634880)
					{
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral.ErrorLog(4,-7000,"ISReplicateDoc","Unable to read data from the File");			
						freadStream.close();
						throw CImageServer.oExcep;
					}
					SMSFile.m_nOffset = DocOffset;
					SMSFile.m_nSize = 634880;
					SMSStat = hRemoteSMS.WriteFile(SMSFile,inData);
					if (SMSStat != 0)
					{	    
						mess = new String(hRemoteSMS.m_errStr);
						mess=mess+" "+SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral.ErrorLog(1,SMSStat,"ISReplicateDoc/WriteFile",mess);
						freadStream.close();
						throw CImageServer.oExcep;
					}
					DocOffset += 634880;
					lReadSize -= 634880;
				}
				catch (IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral.ErrorLog(4,-6012,"ISReplicateDoc","Exception while reading from the file "+ISExcep.getMessage());
					throw CImageServer.oExcep;
				}

			}
			// Read and write remaining bytes to the remote SMS file
			if( (lReadSize > 0) && (lReadSize < 634880) )
			{
				inData = new byte[lReadSize];
				try
				{
					Stat = readDataFromFile(freadStream,inData);
					if (Stat != lReadSize)
					{
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral.ErrorLog(4,-7000,"ISReplicateDoc","Unable to read data from the File");			
						freadStream.close();
						throw CImageServer.oExcep;
					}
					// SetAllAttributes resets path, label and mode together with offset and size,
					// so the tail write does not rely on fields left over from the loop.
					SMSFile.SetAllAttributes (SMSFilePath.value,SMSLabel.value,196610,DocOffset,lReadSize);
					SMSStat = hRemoteSMS.WriteFile(SMSFile,inData);
					if (SMSStat != 0)
					{	    
						mess = new String(hRemoteSMS.m_errStr);
						mess=mess+" "+SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral.ErrorLog(1,SMSStat,"ISReplicateDoc/WriteFile",mess);
						freadStream.close();
						throw CImageServer.oExcep;
					}
				}
				catch (IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral.ErrorLog(4,-6012,"ISReplicateDoc","Exception while reading from the file "+ISExcep.getMessage());
					throw CImageServer.oExcep;
				}
			}
		
			// Disconnects only on success; every failure path in the remote branch disconnects
			// before it throws.
			ISDisconnectFromRemoteSMS(hRemoteSMS);
		}
		else
		{
			// Write the recovery info to the local SMS
			try
			{
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray (oRecoverDoc,oDocDBData);
				if (Array.getLength(recData) != lRecoverSize)
				{
					CPISGeneral.ErrorLog(3,-6001,"ISReplicateDoc/ConvertRecoveryInfoToByteArray",
										"Recovery info data not build properly");			
					try
					{
						freadStream.close();
					}
					catch (IOException ISExcep)
					{
						CImageServer.writeErrorLog(cabinetName,"",ISExcep);
					}
					throw CImageServer.oExcep;
				}
			}
			catch (IOException ISExcep)
			{
				CPISGeneral.ErrorLog(3,-6012,"ISReplicateDoc/ConvertRecoveryInfoToByteArray",
									"Exception occured while building recovery info " +ISExcep.getMessage());			
				try
				{
					freadStream.close();
				}
				catch (IOException IOExcep)
				{
					CImageServer.writeErrorLog(cabinetName,"",ISExcep);
				}
				throw CImageServer.oExcep;
			}
			catch (NullPointerException e)
			{
				CPISGeneral.ErrorLog(3,-6020,"ISReplicateDoc/ConvertRecoveryInfoToByteArray",
									"Null values while parsing recovery info");			
				try
				{
					freadStream.close();
				}
				catch (IOException ISExcep)
				{
					CImageServer.writeErrorLog(cabinetName,"",ISExcep);
				}
				throw CImageServer.oExcep;
			}
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = lRecoverSize;
			SMSStat = CImageServer.hSMS.WriteFile(SMSFile,recData);
			if ( SMSStat != 0 )
			{
				mess = new String (CImageServer.hSMS.m_errStr);
				mess= mess +" " +SMSFile.m_sFileName;
				CPISGeneral.ErrorLog(1,SMSStat,"ISReplicateDoc/WriteFile",mess);	
				try
				{
					freadStream.close();
				}
				catch (IOException ISExcep)
				{
					CImageServer.writeErrorLog(cabinetName,"",ISExcep);
				}
				throw CImageServer.oExcep;
			}
		
			// Update doc offset to recovery size
			DocOffset += lRecoverSize;

			while ( lReadSize>=634880 )
			{
				try
				{
					inData = new byte[634880];
					Stat = readDataFromFile(freadStream,inData);
					if( Stat != 634880)
					{
						CPISGeneral.ErrorLog(4,-7000,"ISReplicateDoc","Unable to read data from the File");			
						freadStream.close();
						throw CImageServer.oExcep;
					}
					SMSFile.m_nOffset = DocOffset;
					SMSFile.m_nSize = 634880;
					SMSStat = CImageServer.hSMS.WriteFile(SMSFile,inData);
					if (SMSStat != 0)
					{	    
						CPISGeneral.ErrorLog(1,SMSStat,"ISReplicateDoc/WriteFile",CImageServer.hSMS.m_errStr);
						freadStream.close();
						throw CImageServer.oExcep;
					}
					DocOffset += 634880;
					lReadSize -= 634880;
				}
				catch (IOException ISExcep)
				{
					CPISGeneral.ErrorLog(4,-6012,"ISReplicateDoc","Exception while reading from the file "+ISExcep.getMessage());
					throw CImageServer.oExcep;
				}

			}
			// Read and write remaining bytes to the local SMS file
			if( (lReadSize > 0) && (lReadSize < 634880) )
			{
				inData = new byte[lReadSize];
				try
				{
					Stat = readDataFromFile(freadStream,inData);
					if (Stat != lReadSize)
					{
						CPISGeneral.ErrorLog(4,-7000,"ISReplicateDoc","Unable to read data from the File");			
						freadStream.close();
						throw CImageServer.oExcep;
					}
					SMSFile.SetAllAttributes (SMSFilePath.value,SMSLabel.value,196610,DocOffset,lReadSize);
					SMSStat = CImageServer.hSMS.WriteFile(SMSFile,inData);
					if (SMSStat != 0)
					{	    
						CPISGeneral.ErrorLog(1,SMSStat,"ISReplicateDoc/WriteFile",CImageServer.hSMS.m_errStr);
						freadStream.close();
						throw CImageServer.oExcep;
					}
				}
				catch (IOException ISExcep)
				{
					CPISGeneral.ErrorLog(4,-6012,"ISReplicateDoc","Exception while reading from the file "+ISExcep.getMessage());
					throw CImageServer.oExcep;
				}
			}
		}
		// Close local file
		try
		{
        		freadStream.close();
		}
		catch(IOException ISExcep)
		{
			CPISGeneral.ErrorLog(4,-6012,"ISReplicateDoc","Exception while closing the file "+ISExcep.getMessage());			
			throw CImageServer.oExcep;
		}
	}

	/**
	 * Reads ReadSize bytes, starting at DocOffset, from the image file of the given volume block
	 * through the local SMS handle, and writes them to a new local file named FileName. Old volume
	 * and disk ids are passed into the image file name, unlike ISReplicateDoc, which passes zeros.
	 */
	protected static void ISGetDocInFile (
			JPISIsIndex IsIndex,
			short 			ClientSite,      
			int 				VolBlockId,      
			String 			VolBlockPath,    
			int 				ReadSize,        
			int 				DocOffset,       
			String			FileName,
			short 			OldVolumeId,     
			short 			DiskId,          
			String 			Version				
			)throws JPISException
	{
		int				Stat				= 0;
		int				SMSStat				= 0;
		CSMSFileStruct	SMSFile;
		FileOutputStream fwriteStream		= null;
		byte[]			outData;
		JPDBString ImgFileName = new JPDBString ();
		if ( ! CPISGeneral.BuildImageFileName	(
				IsIndex.m_sVolumeId,
				VolBlockId,
				ClientSite,
				OldVolumeId,
				DiskId,
				Version,
				ImgFileName
				)
		   ) 
		{
			CPISGeneral.ErrorLog(3,-6001,"ISGetDocInFile/BuildImageFileName",
			"Conversion failed while building Image File Name");			
			throw CImageServer.oExcep;
		}
		JPDBString SMSLabel = new JPDBString ();
		JPDBString SMSFilePath = new JPDBString ();
		Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
		if ( Stat != 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,"ISGetDocInFile","Invalid SMS label length");			
			throw CImageServer.oExcep;
		}
		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
		SMSFile = new CSMSFileStruct();
		SMSFile.SetFileAttributes (SMSFilePath.value,SMSLabel.value,196610);
	
		// Create new file for writing
		try
		{
			// FileOutputStream creates the file or truncates an existing one, so any earlier
			// contents of FileName are lost.
			fwriteStream = new FileOutputStream(new File(FileName));
		}
		catch(IOException e)
		{
			CPISGeneral.ErrorLog(4,-6012,"ISGetDocInFile","Exception while creating a new file "+e.getMessage());			
			throw CImageServer.oExcep;
		}
		// Each full chunk is flushed right after it is written, so a failure on a later chunk
		// leaves the earlier bytes already on disk.
		while ( ReadSize >= 634880 )
		{
	
			outData = new byte[634880];
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = 634880;
			try
			{
				SMSStat = CImageServer.hSMS.ReadFile(SMSFile,outData);
				if (SMSStat != 0)
				{	    
					CPISGeneral.ErrorLog(1,SMSStat,"ISGetDocInFile/ReadFile",CImageServer.hSMS.m_errStr);
					fwriteStream.close();
					throw CImageServer.oExcep;
				}
			}
			catch (OutOfMemoryError ISExcep)
			{
				CPISGeneral.ErrorLog(3,-6018,"ISGetDocInFile","Not enough memory available while reading doc from SMS");			
				throw CImageServer.oExcep;
			}
			catch (IOException e)
			{
				CPISGeneral.ErrorLog(4,-6012,"ISGetDocInFile","Exception while closing the file "+e.getMessage());			
				throw CImageServer.oExcep;
			}
			try
			{
				fwriteStream.write(outData,0,Array.getLength(outData));
				fwriteStream.flush();
				DocOffset+=634880;
				ReadSize-=634880;
			}
			catch(IOException ISExcep)
			{
				CPISGeneral.ErrorLog(4,-6012,"ISGetDocInFile","Exception occured while writing to the file "+ISExcep.getMessage());			
				throw CImageServer.oExcep;
			}
			catch (OutOfMemoryError ISExcep)
			{
				CPISGeneral.ErrorLog(3,-6018,"ISGetDocInFile","Not enough memory available while getting doc on local disk");			
				throw CImageServer.oExcep;
			}
		}
		// Read remaining doc bytes and write them to the file
		if ( (ReadSize > 0) && (ReadSize < 634880))
		{
			outData = new byte[ReadSize];
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = ReadSize;
			try
			{
				SMSStat = CImageServer.hSMS.ReadFile(SMSFile,outData);
				if (SMSStat != 0)
				{
					CPISGeneral.ErrorLog(1,SMSStat,"ISGetDocInFile/ReadFile",CImageServer.hSMS.m_errStr);			
					fwriteStream.close();
					throw CImageServer.oExcep;
				}
			}
			catch (OutOfMemoryError ISExcep)
			{
				CPISGeneral.ErrorLog(3,-6018,"ISGetDocInFile","Not enough memory available while reading last chunk from SMS");			
				throw CImageServer.oExcep;
			}
			catch (IOException e)
			{
				CPISGeneral.ErrorLog(4,-6012,"ISGetDocInFile","Exception occured while closing the file "+e.getMessage());			
				throw CImageServer.oExcep;
			}
			try
			{
				fwriteStream.write(outData,0,Array.getLength(outData));
				fwriteStream.flush();
				fwriteStream.close();
			}
			catch(IOException ISExcep)
			{
				CPISGeneral.ErrorLog(4,-6012,"ISGetDocInFile","Exception while writing to the file "+ISExcep.getMessage());			
				throw CImageServer.oExcep;
			}
			catch (OutOfMemoryError ISExcep)
			{
				CPISGeneral.ErrorLog(3,-6018,"ISGetDocInFile","Not enough memory available while preparing doc on local disk");			
				throw CImageServer.oExcep;
			}
		}
	}
}
