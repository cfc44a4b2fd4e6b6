package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBISDoc;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode {

	/**
	 * Compacts a volume block. For SMSType above 1 it only deletes each document and its header
	 * through the SMS client and returns. Otherwise it deletes the files of removed documents and
	 * copies the remaining documents into a temporary image file whose name starts with "TT".
	 */
	protected static void ISCompactVolumeBlock_MT(short VolumeId, short SiteId, int VolBlockId, String VolBlockPath, JPDBISDoc[] DocList, CSMSRqstr handleToSMS, JPDBString ImgFileName, JPDBString SMSLabel, JPDBString SMSPath, short DocHeader, short VolBlockHeader, short OldVolumeId, short DiskId, String Version, String CabinetName, short SMSType, JtsImgSrvr JtsIsrvr, JPDBISDoc[] DeletedDocList, JPDBString oneDocumentPerPNFileFlag, String oneFormat)throws JPISException
	{
		boolean	lastDoc = false;
		String Func = null;
		try
		{
			if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, OldVolumeId, DiskId, Version, ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISCompactVolumeBlock_MT/BuildImageFileName","Conversion failed while building Image File Name",false,null);
				Func =  "ISCompactVolumeBlock_MT/BuildImageFileName";
				throw new JPISException( -6001 , Func+" : "+"Conversion failed while building Image File Name");
			}

			// Extract the SMS Label from the Volume Block Path and construct the SMS File Path (The Image File Name is not included in this)

			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath);
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISCompactVolumeBlock_MT/ProcessSMSPath","Invalid SMS label length",false,null);
				Func =  "ISCompactVolumeBlock_MT/ProcessSMSPath";
				throw new JPISException( -6001,Func + " : "+"Invalid SMS label length");
			}
			SMSPath.value = new String(SMSFilePath.value);

			JPDBString TempImgFilePath = new JPDBString();
			TempImgFilePath.value = new String(SMSFilePath.value);	// Make a copy of path for the Temp Image File

			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			// For SMS types above 1 the documents are deleted through the SMS client

			if( SMSType > 1)
			{
				// Obtain the client for this SMS type
				CPISClient client = CPISClient.get( SMSType);

				int NoOfDocsInBlock = Array.getLength(DocList);
				String prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE",CabinetName);
				for (int i = 0; i < NoOfDocsInBlock; i++)
				{
					int lWriteOffset = DocList[i].m_nVolBlockOffset;
					String strFileName = "";

					if('V' == DocList[i].m_cFileType || 'U' == DocList[i].m_cFileType)
						strFileName =(new StringBuilder(CabinetName.toLowerCase()).append( "_" )).append( SMSFilePath.value ).append( "_" ).append( DocList[i].m_nDocIndex ).append( "." ).append(DocList[i].m_strFileExt ).toString();
					else
						strFileName =(new StringBuilder(CabinetName.toLowerCase()).append( "_" )).append( SMSFilePath.value ).append( "_" ).append( lWriteOffset ).toString();

					try
					{
						client.deleteDocument( strFileName, SMSLabel.value, CabinetName, SiteId, JtsIsrvr, VolumeId, VolBlockId);
					}
					catch(JPISException JPISex)
					{
						// With no configured prefix, a failed delete is passed straight up.
						// Otherwise the name is rebuilt with the prefix in place of the lowercase
						// cabinet name and tried once more, and a second failure propagates.
						if(prefixreturned==null || prefixreturned.isEmpty())
							throw JPISex;
						else
						{
							if('V' == DocList[i].m_cFileType || 'U' == DocList[i].m_cFileType)
								strFileName =(new StringBuilder(prefixreturned).append( "_" )).append( SMSFilePath.value ).append( "_" ).append( DocList[i].m_nDocIndex ).append( "." ).append(DocList[i].m_strFileExt ).toString();
							else
								strFileName =(new StringBuilder(prefixreturned).append( "_" )).append( SMSFilePath.value ).append( "_" ).append( lWriteOffset ).toString();

							client.deleteDocument( strFileName, SMSLabel.value, CabinetName, SiteId, JtsIsrvr, VolumeId, VolBlockId);
						}
					}

					// The header file of a document is keyed by the offset just past its header.
					// Example: offset 4096 and DocHeader 512 give 4608.
					lWriteOffset += DocHeader;

					if('V' == DocList[i].m_cFileType || 'U' == DocList[i].m_cFileType)
						strFileName =(new StringBuilder(CabinetName.toLowerCase()).append( "_" )).append( SMSFilePath.value ).append( "_" ).append( DocList[i].m_nDocIndex ).toString();
					else
						strFileName =(new StringBuilder(CabinetName.toLowerCase()).append( "_" )).append( SMSFilePath.value ).append( "_" ).append( lWriteOffset ).toString();

					try
					{
						client.deleteDocument( strFileName, SMSLabel.value, CabinetName, SiteId, JtsIsrvr, VolumeId, VolBlockId);
					}
					catch(JPISException JPISex)
					{
						if(prefixreturned==null || prefixreturned.isEmpty())
							throw JPISex;
						else
						{
							if('V' == DocList[i].m_cFileType || 'U' == DocList[i].m_cFileType)
								strFileName =(new StringBuilder(prefixreturned).append( "_" )).append( SMSFilePath.value ).append( "_" ).append( DocList[i].m_nDocIndex ).toString();
							else
								strFileName =(new StringBuilder(prefixreturned).append( "_" )).append( SMSFilePath.value ).append( "_" ).append( lWriteOffset ).toString();

							client.deleteDocument( strFileName, SMSLabel.value, CabinetName, SiteId, JtsIsrvr, VolumeId, VolBlockId);
						}
					}
				}

				// No temp image file is built for client-based SMS types, so nothing below applies
				// to them.
				return;
			}

			// Get the Count of No Of Deleted Docs on this Volume Block

			int NoOfDeletedDocsInBlock = Array.getLength (DeletedDocList);
			// The Temporary Image Filename due to the Naming convention used in the SMS

			String TempFileName = new String(ImgFileName.value);
			// The first two characters are overwritten, so the image file name must be at least
			// two characters long. A shorter name fails here and surfaces as a -1000 error.
			char[] arrImgFile = TempFileName.toCharArray();
			arrImgFile[0] = 'T';
			arrImgFile[1] = 'T';
			TempFileName = new String(arrImgFile);
			TempImgFilePath.value = TempImgFilePath.value.concat(TempFileName);

			CSMSFileStruct SMSSrcImgFile = new CSMSFileStruct();
			CSMSFileStruct SMSDestImgFile = new CSMSFileStruct();
			int OffsetInDest = 0;


			// The volume block header is read from offset 0 of the source and written first to the
			// temp file, so document chunks are appended after it.
			SMSSrcImgFile.SetAllAttributes( SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);
			SMSDestImgFile.SetAllAttributes( TempImgFilePath.value, SMSLabel.value, 131074, OffsetInDest, VolBlockHeader);

			JPDBInteger ImgFileSize = new JPDBInteger();
			int SMSStat = handleToSMS.GetFileSize( SMSSrcImgFile, ImgFileSize);
			if (SMSStat != 0)
			{
				CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/GetFileSize",handleToSMS.m_errStr,false,null);
				Func =  "ISCompactVolumeBlock_MT/GetFileSize";
				throw new JPISException(SMSStat, Func +" : "+handleToSMS.m_errStr);
			}

			// The buffer size equals VolBlockHeader, which is therefore the number of bytes read
			// as the header.
			byte[] outData = new byte[VolBlockHeader];
			SMSStat = handleToSMS.ReadFile( SMSSrcImgFile, outData);

			if (SMSStat != 0)
			{
				CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/ReadFile",handleToSMS.m_errStr,false,null);
				Func =  "ISCompactVolumeBlock_MT/ReadFile";
				throw new JPISException(SMSStat, Func +" : "+handleToSMS.m_errStr);
			}

			SMSStat = handleToSMS.WriteFile( SMSDestImgFile, outData);

			if (SMSStat != 0)
			{
				CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/WriteFile",handleToSMS.m_errStr,false,null);
				Func =  "ISCompactVolumeBlock_MT/WriteFile";
				throw new JPISException(SMSStat, Func +" : "+handleToSMS.m_errStr);
			}

			// From here OffsetInDest is the next free position in the temp file, and it advances
			// by each copied chunk.
			OffsetInDest += VolBlockHeader;


			// Set the attributes of the source and the temporary image files

			SMSSrcImgFile.SetFileAttributes( SMSFilePath.value, SMSLabel.value, 196609);
			SMSDestImgFile.SetFileAttributes( TempImgFilePath.value, SMSLabel.value, 196610);


			// Count the documents in the current Volume Block
			int NoOfDocsInBlock = Array.getLength(DocList);
			int baseDocIndex = 0, WriteSize = 0;


			// When this flag is "Y", deleted documents of every type get their separate files
			// removed, not only 'V' and 'U' types.
			boolean oneDocPerPNFile = oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y");
			// If the document is of type 'V' or 'U', or one document per PN file is used, delete its files from the location.
			for (int i = 0; i < NoOfDeletedDocsInBlock; i++)
			{
				if ( ('V' == DeletedDocList[i].m_cFileType) || ('U' == DeletedDocList[i].m_cFileType) || (oneDocPerPNFile))
				{
					String strFileName = SMSFilePath.value;
					String strFileNameHeader = SMSFilePath.value;

					try
					{
						if( ('V' == DeletedDocList[i].m_cFileType) || ('U' == DeletedDocList[i].m_cFileType) )
						{
							strFileName =(new StringBuilder(SMSFilePath.value).append( "_" )).append( DeletedDocList[i].m_nDocIndex ).append( "." ).append(DeletedDocList[i].m_strFileExt).toString() ;
							strFileNameHeader =(new StringBuilder(SMSFilePath.value).append( "_" )).append( DeletedDocList[i].m_nDocIndex ).toString() ;

							ISDeleteImgFile_MT(SMSLabel.value, SMSPath.value, strFileName, handleToSMS, oneFormat, DeletedDocList[i].m_createdDate);
							ISDeleteImgFile_MT(SMSLabel.value, SMSPath.value, strFileNameHeader, handleToSMS, oneFormat, DeletedDocList[i].m_createdDate);
						}
						else if(oneDocPerPNFile)
						{
							// In this mode the data file carries the "_d" suffix, and the header
							// file has no suffix.
							strFileName =(new StringBuilder(SMSFilePath.value).append( "_" )).append( DeletedDocList[i].m_nDocIndex ).append( "_d").toString() ;
							strFileNameHeader =(new StringBuilder(SMSFilePath.value).append( "_" )).append( DeletedDocList[i].m_nDocIndex ).toString() ;

							ISDeleteImgFile_MT(SMSLabel.value, SMSPath.value, strFileName, handleToSMS, oneFormat, DeletedDocList[i].m_createdDate);
							ISDeleteImgFile_MT(SMSLabel.value, SMSPath.value, strFileNameHeader, handleToSMS, oneFormat, DeletedDocList[i].m_createdDate);
						}
					}
					catch(JPISException ISExcep)
					{
						/* Disconnect from the Remote SMS */
						ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
						/* Rethrow the error to the calling function */
						throw ISExcep;
					}
				}

				i = 0;
				// This resets the loop variable of the enclosing for loop and reuses it as the
				// index into DocList. The copy pass therefore runs inside each iteration over
				// DeletedDocList, and it never runs when DeletedDocList is empty.
				while(i < NoOfDocsInBlock)
				{
					// Only documents lying within the image file size are copied

					if ((DocList[i].m_nVolBlockOffset + DocList[i].m_nDocSize + DocHeader) <= ImgFileSize.value)
					{
						// Extend the current chunk while the documents are contiguous

						if (DocList[i].m_nVolBlockOffset == (DocList[baseDocIndex].m_nVolBlockOffset + WriteSize))
						{
							WriteSize += DocList[i].m_nDocSize + DocHeader;

							if (i < (NoOfDocsInBlock - 1))
							{
								i++;
								continue;
							}
							else
								lastDoc = true;
						}

						// Copy the data from Source File to the Temp Image File at the specified offset

						SMSSrcImgFile.m_nOffset = DocList[baseDocIndex].m_nVolBlockOffset;
						SMSSrcImgFile.m_nSize = WriteSize;
						SMSDestImgFile.m_nSize = WriteSize;
						SMSDestImgFile.m_nOffset = OffsetInDest;

						SMSStat = handleToSMS.CopyFileChunk( SMSSrcImgFile, SMSDestImgFile);

						if (SMSStat != 0)
						{
							CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/CopyFileChunk",handleToSMS.m_errStr,false,null);
							Func =  "ISCompactVolumeBlock_MT/CopyFileChunk";
							throw new JPISException(SMSStat, Func +" : "+handleToSMS.m_errStr);
						}

						// The current document did not extend the chunk that was just written, so
						// it becomes the start of a new chunk.
						OffsetInDest +=  WriteSize;
						WriteSize = DocList[i].m_nDocSize + DocHeader;
						baseDocIndex = i;

						// If the final document started a new chunk, nothing else would copy it,
						// so it is flushed here and lastDoc marks the block as finished.
						if(i == (NoOfDocsInBlock - 1) && (lastDoc == false))
						{
							// Copy the data from Source File to the Temp Image File at the specified offset

							SMSSrcImgFile.m_nOffset = DocList[baseDocIndex].m_nVolBlockOffset;
							SMSSrcImgFile.m_nSize = WriteSize;
							SMSDestImgFile.m_nSize = WriteSize;
							SMSDestImgFile.m_nOffset = OffsetInDest;

							SMSStat = handleToSMS.CopyFileChunk( SMSSrcImgFile, SMSDestImgFile);
							if (SMSStat != 0)
							{
								CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/CopyFileChunk",handleToSMS.m_errStr,false,null);
								Func =  "ISCompactVolumeBlock_MT/CopyFileChunk";
								throw new JPISException(SMSStat, Func +" : "+handleToSMS.m_errStr);
							}

							lastDoc = true;
						}
						i++;
						continue;
					}
					else if(!lastDoc)
					{
						// Copy the data from Source File to the Temp Image File at the specified offset

						SMSSrcImgFile.m_nOffset = DocList[baseDocIndex].m_nVolBlockOffset;
						SMSSrcImgFile.m_nSize = WriteSize;
						SMSDestImgFile.m_nSize = WriteSize;
						SMSDestImgFile.m_nOffset = OffsetInDest;

						SMSStat = handleToSMS.CopyFileChunk( SMSSrcImgFile, SMSDestImgFile);
						if (SMSStat != 0)
						{
							CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/CopyFileChunk",handleToSMS.m_errStr,false,null);
							Func =  "ISCompactVolumeBlock_MT/CopyFileChunk";
							throw new JPISException(SMSStat, Func +" : "+handleToSMS.m_errStr);
						}
					}
					break;

				}
			}
		}
		catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISCompactVolumeBlock_MT/Exception",e.getMessage(),false,null,e);
			 Func =  "ISCompactVolumeBlock_MT/Exception";
			throw new JPISException( JtsCode,Func + " : "+e.getMessage() );
		}
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISCompactVolumeBlock_MT/Error",er.getMessage(),false,null,er);
			 Func =  "ISCompactVolumeBlock_MT/Error";
			throw new JPISException( JtsCode,Func + " : "+er.getMessage() );
		}
	}

	/**
	 * Derives the temp name by replacing the first two characters of FileName with 'T'. With flag
	 * 'O' it deletes the original and renames the temp file into its place. With flag 'T' it
	 * deletes only the temp file. Any other flag performs no file operation.
	 */
	protected static void ISDeleteImgFile_MT(String SMSLabel, String SMSPath, String FileName, char fileFlag, CSMSRqstr handleToSMS)throws JPISException
	{
		String Func = null;
		try
		{
			// The Temporary Image Filename due to the Naming convention used in the SMS

			String TempFileName = new String(FileName);
			char[] arrTemp = TempFileName.toCharArray();
			arrTemp[0] = 'T';
			arrTemp[1] = 'T';
			TempFileName = new String(arrTemp);

			// Initialize the Handle to the File Structures

			CSMSFileStruct OrgFile = new CSMSFileStruct();
			OrgFile.m_sFileName = new String(SMSPath);
			OrgFile.m_sVolName = new String(SMSLabel);
			OrgFile.m_sFileName = OrgFile.m_sFileName.concat(FileName);

			CSMSFileStruct TmpFile = new CSMSFileStruct();
			TmpFile.m_sFileName = new String(SMSPath);
			TmpFile.m_sVolName = new String(SMSLabel);
			TmpFile.m_sFileName = TmpFile.m_sFileName.concat(TempFileName);

			JPDBInteger lVolBlockId = new JPDBInteger();
			try
			{
				// A 12-character name takes the block id from characters 5 to 7. Any other name
				// takes it from characters 5 to 10, so it must be at least 11 characters long. A
				// shorter name throws StringIndexOutOfBoundsException, which this catch does not
				// handle, so it reaches the outer catch as a -1000 error.
				if(FileName.length() == 12)
					CPISGeneral.ConvertTo10(FileName.substring(5, 8),lVolBlockId);
				else
					CPISGeneral.ConvertTo10(FileName.substring(5, 11),lVolBlockId);
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISDeleteImgFile_MT/ConvertTo10","Conversion failed while getting index from Image File",false,null,e);
				Func =  "ISDeleteImgFile_MT/ConvertTo10";
				throw new JPISException( -6001 , Func +" : "+"Conversion failed while getting index from Image File");
			}
			if (fileFlag == 'O')
			{
				// Delete the original image file and rename the temporary image file to it

				int SMSStat = handleToSMS.DeleteFile_Comp( OrgFile);
				if (SMSStat != 0)
				{
					CPISGeneral.ErrorLog_MT(1,SMSStat,"ISDeleteImgFile_MT/DeleteFile\nFatal Error : Manual intervention required -> Original Image File not deleted for VolBlockId = "+lVolBlockId.value, handleToSMS.m_errStr,false,null);
					Func =  "ISDeleteImgFile_MT/DeleteFile\nFatal Error : Manual intervention required -> Original Image File not deleted for VolBlockId = "+lVolBlockId.value;
					throw new JPISException( SMSStat ,Func + " "+handleToSMS.m_errStr);
				}

				SMSStat = handleToSMS.MoveFile( TmpFile, OrgFile);
				if (SMSStat != 0)
				{
					CPISGeneral.ErrorLog_MT(1,SMSStat,"ISDeleteImgFile_MT/MoveFile\nFatal Error : Manual intervention required -> Temporary Image File not renamed for VolBlockId = "+lVolBlockId.value,handleToSMS.m_errStr,false,null);
					Func =  "ISDeleteImgFile_MT/MoveFile\nFatal Error : Manual intervention required -> Temporary Image File not renamed for VolBlockId = "+lVolBlockId.value;
					throw new JPISException( SMSStat,Func + " "+handleToSMS.m_errStr);
				}
			}

			if (fileFlag == 'T')
			{
				// Delete the temporary image file from the SMS
				int SMSStat = handleToSMS.DeleteFile_Comp( TmpFile);
				if (SMSStat != 0)
				{
					CPISGeneral.ErrorLog_MT(1,SMSStat,"ISDeleteImgFile_MT/DeleteFile\nError : Unnecessary media space used -> Temporary Image File not deleted for VolBlockId = "+lVolBlockId.value,(handleToSMS.m_errStr),false,null);
					Func =  "ISDeleteImgFile_MT/DeleteFile\nError : Unnecessary media space used -> Temporary Image File not deleted for VolBlockId = "+lVolBlockId.value;
					throw new JPISException( SMSStat,Func + " "+handleToSMS.m_errStr);
				}
			}
		}
		catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISDeleteImgFile_MT/Exception",e.getMessage(),false,null,e);
			 Func =  "ISDeleteImgFile_MT/Exception";
			throw new JPISException( JtsCode, Func +" : "+e.getMessage());
		}
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISDeleteImgFile_MT/Error",er.getMessage(),false,null,er);
			 Func =  "ISDeleteImgFile_MT/Error";
			throw new JPISException( JtsCode, Func +" : "+er.getMessage());
		}

	}


}
