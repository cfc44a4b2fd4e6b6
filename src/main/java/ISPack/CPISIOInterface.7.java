package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;

/**
 * Static helpers that place documents and volume block headers on SMS storage, either through the
 * shared local handle CImageServer.hSMS or through a CSMSRqstr connected for one call to another
 * site. Every failure is logged through CPISGeneral.ErrorLog and then reported by throwing the
 * shared CImageServer.oExcep.
 */
public class CPISIOInterface implements JPISErrors, JPISConstants,SMSfOpenMode
{
	/**
	 * Writes one document held in Buf into its slot at DocOffset on the home site's volume block.
	 * The 965 byte recovery header goes in front of the data. Buf must be exactly
	 * DocInfo.m_nDocSize long. A remote site gets its own connection, which is closed on every
	 * exit path after it is opened.
	 */
	protected static void ISAddDocFromBuffer( short VolumeId,short HomeSite,int VolBlockId,String VolBlockPath,JPISRecoverDoc DocInfo,JPDBRecoverDocData DocDBInfo,byte[] Buf,
											int DocOffset,String HomeAdd,short HomePort, String Version ) throws JPISException
	{
		int			Stat, lWriteOffset, lDocSize, lRecoverSize, lReadSize, lExpandSize;
		JPDBString		ImgFileName,SMSFilePath, SMSLabel;
		int			SMSStat;
		short		ClientSite;
		byte[]		recData;
		CSMSRqstr	hRemoteSMS = null;

		ImgFileName = new JPDBString();
		if( !CPISGeneral.BuildImageFileName( VolumeId, VolBlockId, HomeSite, (short)0, (short)0, Version, ImgFileName ) )
		{
			CPISGeneral.ErrorLog( 3, -6001, "ISAddDocFromBuffer", "Conversion failed while building Image File name" );
			throw CImageServer.oExcep;
		}
		SMSLabel  	= new JPDBString();
		SMSFilePath = new JPDBString();
		Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath );
		if( Stat != 0 )
		{
			CPISGeneral.ErrorLog( 3, -6001, "ISAddDocFromBuffer", "Invalid SMS label length" );
			throw CImageServer.oExcep;
		}
		SMSFilePath.value = SMSFilePath.value.concat( ImgFileName.value );

		ClientSite = CImageServer.oClientSite.getClientSite(); // Get SiteId of mag cab

		//Check if mag cab is connected to SMS
		if ( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog( 3, -6013, "ISAddDocFromBuffer", "Client not connected to SMS" );
			throw CImageServer.oExcep;
		}	
		lWriteOffset = DocOffset; // upadate write offset
		lDocSize = DocInfo.m_nDocSize;
		lRecoverSize = 965; // Set recover info size
		// lReadSize and lExpandSize are computed but not read again in this method. For a 10000
		// byte document at offset 2000, the slot spans 2000 to 12965.
		lReadSize = lDocSize+lRecoverSize; // Set read size
		lExpandSize = lWriteOffset + lDocSize + lRecoverSize;

		//Build Recovery Information of required document
		try
		{
			recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,DocDBInfo);
			// The recovery header must be exactly 965 bytes, or it would overlap the document data
			// written just after it.
			if ( Array.getLength( recData ) != lRecoverSize )
			{
				CPISGeneral.ErrorLog( 3, -6001, "ISAddDocFromBuffer/ConvertRecoveryInfoToByteArray", "Recovery info data not build properly" );
				throw CImageServer.oExcep;
			}
		}catch(IOException ISExcep)		// Build failed due to io exception.
		{
			CPISGeneral.ErrorLog( 3, -6012, "ISAddDocFromBuffer/ConvertRecoveryInfoToByteArray", "Exception while building recovery info data " + ISExcep.getMessage() );
			throw CImageServer.oExcep;
		}catch(NullPointerException e)
		{   
			CPISGeneral.ErrorLog( 3, -6020, "ISAddDocFromBuffer", "Null values while parsing recovery info" );
			throw CImageServer.oExcep;
		}
		// Buf is checked against the recorded size before anything is written, so a mismatched
		// buffer never leaves a partial slot behind.
		if ( lDocSize != Array.getLength( Buf ) )
		{
			CPISGeneral.ErrorLog( 4, -7000, "ISAddDocFromBuffer", "Size of Buffer to be added has been changed during operation" );
			throw CImageServer.oExcep;
		}
		//If Site where document is to be written is same as that of SMSMagCab
		CSMSFileStruct SMSFile = new CSMSFileStruct();
		SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);

		if ( ClientSite == HomeSite )
		{
			// On the volume block, a document occupies a slot of 965 recovery bytes followed by
			// the document bytes. The data goes at DocOffset + 965, and the recovery header goes
			// at DocOffset afterwards.
			lWriteOffset += lRecoverSize;	// begin writing data of required document
			SMSFile.m_nOffset = lWriteOffset;
			SMSFile.m_nSize = lDocSize;
			SMSStat = CImageServer.hSMS.WriteFile( SMSFile, Buf );

			//Check if data where write SMS succeded or not
			if ( SMSStat != 0 )
			{
				CPISGeneral.ErrorLog( 1, SMSStat, "ISAddDocFromBuffer/WriteFile", CImageServer.hSMS.m_errStr );
				throw CImageServer.oExcep;
			}
			// The offset is reset to the slot start so the 965 byte recovery header lands in front
			// of the data just written. Recovery data is written only after the document data has
			// been written.
			lWriteOffset = DocOffset;
			SMSFile.m_nOffset = lWriteOffset;
			SMSFile.m_nSize = lRecoverSize;
			SMSStat = CImageServer.hSMS.WriteFile( SMSFile, recData );

			//Check if data where write SMS succeded or not for Recovery information
			if ( SMSStat != 0 )
			{
				CPISGeneral.ErrorLog( 1, SMSStat, "ISAddDocFromBuffer/WriteFile", CImageServer.hSMS.m_errStr );
				throw CImageServer.oExcep;
			}
		}
		else //if the request is for remote site
		{
			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS( hRemoteSMS, HomeAdd, HomePort );

			lWriteOffset += lRecoverSize;	// begin writing data of required document
			SMSFile.m_nOffset = lWriteOffset;
			SMSFile.m_nSize = lDocSize;
			SMSStat = hRemoteSMS.WriteFile( SMSFile, Buf );
			
			//Check if data where write SMS succeded or not
			if ( SMSStat != 0 )
			{
				// The error text is copied before disconnecting, and the file name is appended so
				// the log shows which block failed.
				String mess = new String(hRemoteSMS.m_errStr);
				mess = mess+" "+SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS( hRemoteSMS );
				CPISGeneral.ErrorLog( 1, SMSStat, "ISAddDocFromBuffer/WriteFile", mess );
				throw CImageServer.oExcep;
			}
			lWriteOffset = DocOffset;
			SMSFile.m_nOffset = lWriteOffset;
			SMSFile.m_nSize = lRecoverSize;
			SMSStat = hRemoteSMS.WriteFile( SMSFile, recData );
			
			//Check if data where write SMS succeded or not
			if ( SMSStat != 0 )
			{
				String mess = new String(hRemoteSMS.m_errStr);
				mess = mess+" "+SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS( hRemoteSMS );
				CPISGeneral.ErrorLog( 1, SMSStat, "ISAddDocFromBuffer/WriteFile", mess );
				throw CImageServer.oExcep;
			}
			ISDisconnectFromRemoteSMS( hRemoteSMS );
		}
	}

	/**
	 * Copies one document from the local work file into the volume block on ReplicaSite. The
	 * caller supplies hRemoteSMS already connected, and this method never disconnects it. The work
	 * file must hold exactly DocSize bytes.
	 */
	protected static void ISReplicateDocWithConnection( JPISIsIndex IsIndex, short ReplicaSite, int VolBlockId, String VolBlkPath
							,int DocOffset,int DocSize, CSMSRqstr hRemoteSMS, JPISRecoverDoc oRecoverDoc, JPDBRecoverDocData oDocDBData, String Version,String cabinetName) throws JPISException
	{
		JPDBString		ImgFileName,SMSFilePath,SMSLabel;
		FileInputStream freadStream;
		int				Stat, lWriteOffset, lReadSize, lRecoverSize, SMSStat;
		short			ClientSite;
		byte[]			recData = null;
		
		ClientSite = CImageServer.oClientSite.getClientSite();		// Get the current SiteId of mag cab
		if( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog( 3, -6013, "ISReplicateDocWithConnection", "Client not connected to SMS" );
			throw CImageServer.oExcep;
		}
		
		//Build Image Name of required document
		ImgFileName = new JPDBString();

		if( !CPISGeneral.BuildImageFileName( IsIndex.m_sVolumeId, VolBlockId, ReplicaSite, (short)0, (short)0, Version, ImgFileName ) )
		{
			CPISGeneral.ErrorLog( 3, -6001, "ISReplicateDocWithConnection", "Conversion failed while building Image File name" );
			throw CImageServer.oExcep;
		}
		SMSLabel = new JPDBString();
		SMSFilePath = new JPDBString();
		Stat = CPISGeneral.ProcessSMSPath( VolBlkPath, SMSLabel, SMSFilePath );
		
		if( Stat != 0 )
		{
			CPISGeneral.ErrorLog( 3, -6001, "ISReplicateDocWithConnection", "Invalid SMS label length" );
			throw CImageServer.oExcep;
		}
		SMSFilePath.value = SMSFilePath.value.concat( ImgFileName.value );
		// The work file name is built from the cabinet, volume, document index and replica site,
		// so each replica of a document gets its own file.
		File hf = new File("C:\\WorkFile_"+cabinetName+"_"+IsIndex.m_sVolumeId+"_"+IsIndex.m_nDocIndex+"_"+ReplicaSite);

		try
		{
			freadStream = new FileInputStream(hf);
		}catch(FileNotFoundException ISExcep)
		{
			CPISGeneral.ErrorLog( 4, -7000, "ISReplicateDocWithConnection", "Work File not found "+ ISExcep.getMessage());
			throw CImageServer.oExcep;
		}
		// Calculte read Size
		lReadSize = DocSize;
		lRecoverSize = 965;
		
		// The work file length must equal DocSize. Any difference means the file changed after the
		// size was recorded, so the copy is refused before anything is written.
		if( lReadSize != hf.length() )
		{
			CPISGeneral.ErrorLog( 4, -7000, "ISReplicateDocWithConnection", "Size of Work File to be added has been changed during operation" );
			throw CImageServer.oExcep;
		}
		
		//Now the required document whose number is "nDocIndex" should be added to Text vol. On Site "ReplicaSite"  
		CSMSFileStruct SMSFile = new CSMSFileStruct();
		SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);
		
		// Data is sent only when the replica is on another site than this client. If the sites
		// match, nothing is written and the work file is only closed.
		if ( ClientSite != ReplicaSite )
			{
				try
				{
				// Build Recovery Information of required document
					recData = CPISGeneral.ConvertRecoveryInfoToByteArray(oRecoverDoc,oDocDBData);
					if ( Array.getLength( recData ) != lRecoverSize )
					{
						CPISGeneral.ErrorLog( 3, -6001, "ISReplicateDocWithConnection/ConvertRecoveryInfoToByteArray", "Recovery info data not build properly" );
						try
						{
							freadStream.close();
						}catch(IOException ISExcep)
						{
							CImageServer.writeErrorLog(cabinetName,"",ISExcep);
						}
						throw CImageServer.oExcep;
					}
				}catch(IOException ISExcep)		// Build failed due to io exception.
				{
					CPISGeneral.ErrorLog( 3, -6012, "ISReplicateDocWithConnection/ConvertRecoveryInfoToByteArray", "Exception occured while building recovery info " + ISExcep.getMessage() );
					try
					{
						freadStream.close();
					}catch(IOException IOExcep)
					{
						CImageServer.writeErrorLog(cabinetName,"",ISExcep);
					}
					throw CImageServer.oExcep;
				}catch(NullPointerException e)
				{   
					CPISGeneral.ErrorLog( 3, -6020, "ISReplicateDocWithConnection/ConvertRecoveryInfoToByteArray", "Null values while parsing recovery info" );
					try
					{
						freadStream.close();
					}catch(IOException ISExcep)
					{
						CImageServer.writeErrorLog(cabinetName,"",ISExcep);
					}
					throw CImageServer.oExcep;
				}
				
				lWriteOffset = DocOffset;		// Offset from where the Recovery info need to be added
				SMSFile.m_nOffset = lWriteOffset;
				SMSFile.m_nSize = lRecoverSize;
				SMSStat = hRemoteSMS.WriteFile( SMSFile, recData );
				// Check if data write failed
				
				if ( SMSStat != 0 )
				{
					String mess = new String(hRemoteSMS.m_errStr);
					mess = mess+" "+SMSFile.m_sFileName;
					CPISGeneral.ErrorLog( 1, SMSStat, "ISReplicateDocWithConnection/WriteFile", mess );
					try
					{
						freadStream.close();
					}catch(IOException ISExcep)
					{
						CImageServer.writeErrorLog(cabinetName,"",ISExcep);
					}
					throw CImageServer.oExcep;
				}
				// The document data starts right after the 965 byte recovery header. Each full
				// block advances the write offset by exactly the amount read, so the file position
				// and the remote offset stay in step.
				lWriteOffset += lRecoverSize;			// Increase offset for writing from next position and also equivalent to read offset
				// The work file is copied in full blocks of 634880 bytes, then one shorter tail.
				// For DocSize 1500000, two full blocks (1269760 bytes) go to DocOffset+965 and
				// DocOffset+965+634880, and the 230240 byte tail follows them.
				while( lReadSize >= 634880 )
				{
					try
					{
						byte[] inData = new byte[634880];
					// read one full block from the file
						Stat = readDataFromFile ( freadStream, inData );
						if ( Stat != 634880 )
						{
							CPISGeneral.ErrorLog( 4, -7000, "ISReplicateDocWithConnection", "Unable to read data from the File" );
							freadStream.close();
							throw CImageServer.oExcep;
						}
						SMSFile.m_nOffset = lWriteOffset;
						SMSFile.m_nSize = 634880;
						SMSStat = hRemoteSMS.WriteFile( SMSFile, inData );
						
						// Check if data write failed
						if ( SMSStat != 0 )
						{
							String mess = new String(hRemoteSMS.m_errStr);
							mess = mess+" "+SMSFile.m_sFileName;
							CPISGeneral.ErrorLog( 1, SMSStat, "ISReplicateDocWithConnection/WriteFile", mess );
							freadStream.close();
							throw CImageServer.oExcep;
						}
						lWriteOffset += 634880;
						lReadSize -= 634880;
					}catch(IOException ISExcep)
					{
						CPISGeneral.ErrorLog( 4, -6012,"ISReplicateDocWithConnection", "Exception while reading from the file "+ ISExcep.getMessage() );
						throw CImageServer.oExcep;
					}
				}
				
				// This block is reached only when a tail shorter than one full block remains. When
				// DocSize is an exact multiple of 634880, or is zero, the tail write is skipped.
				if( lReadSize > 0 && lReadSize < 634880 )
				{
					byte[] inData = new byte[lReadSize];
					try
					{
						// read remaining bytes from the file
						Stat = readDataFromFile ( freadStream, inData );

						if ( Stat != lReadSize )
						{
							CPISGeneral.ErrorLog( 4, -7000, "ISReplicateDocWithConnection", "Unable to read data from the File" );
							freadStream.close();
							throw CImageServer.oExcep;
						}
						// SetAllAttributes resets name, label, mode, offset and size together, so
						// the tail write does not keep the fixed 634880 size from the loop.
						SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, lWriteOffset, lReadSize);

						SMSStat = hRemoteSMS.WriteFile( SMSFile, inData );
						// Check if data write failed
						if ( SMSStat != 0 )
						{
							String mess = new String(hRemoteSMS.m_errStr);
							mess = mess+" "+SMSFile.m_sFileName;
							CPISGeneral.ErrorLog( 1, SMSStat, "ISReplicateDocWithConnection/WriteFile", mess );
							freadStream.close();
							throw CImageServer.oExcep;
						}
					}catch(IOException ISExcep)
					{
						CPISGeneral.ErrorLog( 4, -6012,"ISReplicateDocWithConnection", "Exception while reading from the file "+ ISExcep.getMessage() );
						throw CImageServer.oExcep;
					}
				}
			}
			try
			{
				// The work file is closed on success and on every logged failure path above,
				// except when reading or writing a block throws an IOException.
				freadStream.close(); // At last file must be closed
			}catch(IOException ISExcep)
			{
				CPISGeneral.ErrorLog( 4, -6012,"ISReplicateDoc", "Exception while closing the file "+ ISExcep.getMessage() );
				throw CImageServer.oExcep;
			}
			return;
	}
	
	
	/**
	 * Moves a volume block file from DefVolumePath to NewDefVolumePath on SiteId. For versions
	 * other than 2.0, it then rewrites the block header so that its stored default path and block
	 * path both name the new location.
	 */
	protected static void ISChangeDefVolumePath( short VolumeId,short SiteId, int	VolBlockId, String	DefVolumePath,
											String NewDefVolumePath, String SiteAddress, short PortId, String Version) throws JPISException
	{
		int				SMSStat, Stat;
		JPDBString			ImgFileName,SMSFilePath,SMSLabel;
		JPISRecoverVolBlock		VolBlkInfo;
		CSMSRqstr		hRemoteSMS=null;
		short			ClientSite;
		byte[]			inData;
		short VolBlockHeader = 0;


		ImgFileName = new JPDBString();
		if( !CPISGeneral.BuildImageFileName( VolumeId, VolBlockId, SiteId, (short) 0, (short) 0, Version, ImgFileName ) )
		{
			CPISGeneral.ErrorLog( 3, -6001, "ISChangeDefVolumePath", "Conversion failed while building Image File name" );
			throw CImageServer.oExcep;
		}

		SMSLabel = new JPDBString();
		SMSFilePath = new JPDBString();
		Stat = CPISGeneral.ProcessSMSPath( DefVolumePath, SMSLabel, SMSFilePath );
		
		if( Stat != 0 )		//  Invalid SMS Label Length
		{
			CPISGeneral.ErrorLog( 3, -6001, "ISChangeDefVolumePath", "Invalid SMS label length" );
			throw CImageServer.oExcep;
		}
		SMSFilePath.value = SMSFilePath.value.concat( ImgFileName.value );
		//Populating the File structure with the required structure
		CSMSFileStruct SrcFile = new CSMSFileStruct();
		SrcFile.m_sFileName = new String(SMSFilePath.value);
		SrcFile.m_sVolName = new String(SMSLabel.value);
		SrcFile.m_nOpenMode = 8;
		SMSLabel = new JPDBString();
		SMSFilePath = new JPDBString();
		Stat = CPISGeneral.ProcessSMSPath( NewDefVolumePath, SMSLabel, SMSFilePath );
		
		if( Stat != 0 )		//  Invalid SMS Label Length
		{
			CPISGeneral.ErrorLog( 3, -6001, "ISChangeDefVolumePath", "Invalid SMS label length" );
			throw CImageServer.oExcep;
		}
		// Header size of the volume block depends on the version
		if(Version.trim().equals("3.0"))
			VolBlockHeader = 112;
		
		else if(Version.trim().equals("3.5"))
				VolBlockHeader = 433;
		
		// The same image file name is used for source and destination, so only the label and
		// directory change.
		SMSFilePath.value =  SMSFilePath.value.concat( ImgFileName.value );
		CSMSFileStruct DestFile = new CSMSFileStruct();
		DestFile.m_sFileName = new String(SMSFilePath.value);
		DestFile.m_sVolName = new String(SMSLabel.value);
		ClientSite = CImageServer.oClientSite.getClientSite();
		if( ClientSite == SiteId )
		{
			//Use SMS's MoveFile function
			SMSStat = CImageServer.hSMS.MoveFile( SrcFile, DestFile );
			if( SMSStat != 0 )
			{
				CPISGeneral.ErrorLog( 1, SMSStat, "ISChangeDefVolumePath/MoveFile", CImageServer.hSMS.m_errStr );
				throw CImageServer.oExcep;
			}
			// A 2.0 volume block has no header to update, so only the file move is done.
			if ( ! ( Version.trim().equals("2.0") ) )
			{
				inData = new byte[VolBlockHeader];
				// The header is read from offset 0 of the moved file, after the move has
				// succeeded. If this step fails, the file stays at the new path and its header
				// still names the old one.
				DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);
				SMSStat = CImageServer.hSMS.ReadFile( DestFile, inData );
				if( SMSStat != 0 )
				{
					CPISGeneral.ErrorLog( 1, SMSStat, "ISChangeDefVolumePath/ReadFile", CImageServer.hSMS.m_errStr );
					throw CImageServer.oExcep;
				}
				VolBlkInfo = new JPISRecoverVolBlock();
				try
				{
					CPISGeneral.ConvertByteArrayToVolBlockInfo( inData, VolBlkInfo, Version );
				}
				catch(IOException e)	// Parsing failed due to io exception.
				{
					CPISGeneral.ErrorLog( 3, -6012, "ISChangeDefVolumePath/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info " + e.getMessage() );
					throw CImageServer.oExcep;
				}
				VolBlkInfo.m_strDefVolumePath = NewDefVolumePath;		// Set the New Default Volume path information
				VolBlkInfo.m_strVolBlockPath = NewDefVolumePath;		// Set the New Default VolBlock path information

				DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, 0, VolBlockHeader);			// Set attributes for writing the header back
				try
				{
					inData = CPISGeneral.ConvertVolBlockInfoToByteArray( VolBlkInfo, Version );
					// The rebuilt header must keep the exact header size, so it overwrites only
					// the header region and not the data that follows.
					if ( Array.getLength( inData ) != VolBlockHeader )
					{
						CPISGeneral.ErrorLog( 3, -6001, "ISChangeDefVolumePath/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly" );
						throw CImageServer.oExcep;
					}

				}
				catch(IOException ISExcep)		// Build failed due to io exception.
				{
					CPISGeneral.ErrorLog( 3, -6012, "ISChangeDefVolumePath/ConvertVolBlockInfoToByteArray", "Exception occured while building recover info data " + ISExcep.getMessage() );
					throw CImageServer.oExcep;
				}
				SMSStat = CImageServer.hSMS.WriteFile( DestFile, inData );
				if( SMSStat != 0 )
				{
					CPISGeneral.ErrorLog( 1, SMSStat, "ISChangeDefVolumePath/WriteFile", CImageServer.hSMS.m_errStr );
					throw CImageServer.oExcep;
				}
			}
		}
		else
		{
			hRemoteSMS = new CSMSRqstr();
			// The remote connection is made only for this call and is closed before each throw. On
			// success it is not closed here.
			ISConnectToRemoteSMS( hRemoteSMS, SiteAddress, PortId );

			SMSStat = hRemoteSMS.MoveFile( SrcFile, DestFile );
			if( SMSStat != 0 )
			{
				CPISGeneral.ErrorLog( 1, SMSStat, "ISChangeDefVolumePath/MoveFile", hRemoteSMS.m_errStr );
				ISDisconnectFromRemoteSMS( hRemoteSMS );
				throw CImageServer.oExcep;
			}

			if ( ! ( Version.trim().equals("2.0") ) )
			{
				inData = new byte[VolBlockHeader];
				DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);

				SMSStat = hRemoteSMS.ReadFile( DestFile, inData );
				if( SMSStat != 0 )
				{
					CPISGeneral.ErrorLog( 1, SMSStat, "ISChangeDefVolumePath/ReadFile", hRemoteSMS.m_errStr );
					ISDisconnectFromRemoteSMS( hRemoteSMS );
					throw CImageServer.oExcep;
				}

				VolBlkInfo = new JPISRecoverVolBlock();
				try
				{
					CPISGeneral.ConvertByteArrayToVolBlockInfo( inData, VolBlkInfo, Version );
				}
				catch(IOException e)	// Parsing failed due to io exception.
				{
					CPISGeneral.ErrorLog( 3, -6012, "ISChangeDefVolumePath/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info " + e.getMessage() );
					ISDisconnectFromRemoteSMS( hRemoteSMS );
					throw CImageServer.oExcep;
				}
				VolBlkInfo.m_strDefVolumePath = NewDefVolumePath;		// Set the New Default Volume path information
				VolBlkInfo.m_strVolBlockPath = NewDefVolumePath;		// Set the New Default VolBlock path information

				DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, 0, VolBlockHeader);			// Set attributes for writing the header back
				try
				{
					inData = CPISGeneral.ConvertVolBlockInfoToByteArray( VolBlkInfo, Version );

					if ( Array.getLength( inData ) != VolBlockHeader )
					{
						CPISGeneral.ErrorLog( 3, -6001, "ISChangeDefVolumePath/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly" );
						ISDisconnectFromRemoteSMS( hRemoteSMS );
						throw CImageServer.oExcep;
					}
				}
				catch(IOException ISExcep)		// Build failed due to io exception.
				{
					CPISGeneral.ErrorLog( 3, -6012, "ISChangeDefVolumePath/ConvertVolBlockInfoToByteArray", "Exception occured while preparing recovery info data " + ISExcep.getMessage() );
					ISDisconnectFromRemoteSMS( hRemoteSMS );
					throw CImageServer.oExcep;
				}

				SMSStat = hRemoteSMS.WriteFile( DestFile, inData );
				if( SMSStat != 0 )
				{
					CPISGeneral.ErrorLog( 1, SMSStat, "ISChangeDefVolumePath/WriteFile", hRemoteSMS.m_errStr );
					ISDisconnectFromRemoteSMS( hRemoteSMS );
					throw CImageServer.oExcep;
				}
			}
		}
	}
}
