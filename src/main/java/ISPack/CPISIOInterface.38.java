package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBISDoc;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode 
{

	/**
	 * Rewrites the replicate type stored in the header of one volume block file. The header is
	 * read, decoded, changed and then written back at the same size. Any failure, including the
	 * ones raised inside, leaves this method as a JPISException with code -1000 and the message
	 * prefixed by "ISChangeReplicateType_MT/Exception".
	 */
	protected static void ISChangeReplicateType_MT(	short VolumeId, 
												 	int VolBlockId,
													short SiteId, 
													String VolBlockPath, 
													String SiteAddress, 
													short PortId, 
													char NewReplicateType,
													CSMSRqstr handleToSMS,
													String Version,
													String CabinetName,short SMSType,JtsImgSrvr JtsIsrvr,String oneFormat) throws JPISException					
	{
		try
		{
			JPDBString ImgFileName = new JPDBString();
	
			if(!CPISGeneral.BuildImageFileName(
														VolumeId,
														VolBlockId,
														SiteId,
														(short)0,
														(short)0,
														Version,
														ImgFileName	))
			{
				CPISGeneral.ErrorLog_MT(
								3,
								-6001,
								"ISChangeReplicateType_MT",
								"Conversion failed while building Image File name",
								false,null );		
				
				throw(new JPISException(	-6001,
										"ISChangeReplicateType_MT: Conversion failed while building Image File name"));
				
			}
			// In one-file format the name is wrapped as cabinet_name_v. Any value other than "Y"
			// (ignoring case) keeps the plain name.
			if(oneFormat.equalsIgnoreCase("Y"))
			{
				ImgFileName.value = new StringBuilder(CabinetName).append("_").append(ImgFileName.value).append("_v").toString();
			}
			
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			
			int nStat	=	CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
			
			if(nStat != 0 )
			{
				CPISGeneral.ErrorLog_MT(
								3,
								-6001,
								"ISChangeReplicateType_MT",
								"Invalid SMS label length",
								false,null );		
						
				throw(new JPISException(	-6001,
										"ISChangeReplicateType_MT: Invalid SMS label length"));
			}
			
			// Header size of the volume block depends on the storage version
			short VolBlockHeader=0;
			// Versions other than 3.0, 3.5 and 4.0 leave the header size at 0. Version 2.0 then
			// skips the header read and write below.
			if(Version.trim().equals("3.0"))
				VolBlockHeader=112;
			else if((Version.trim().equals("3.5"))||(Version.trim().equals("4.0"))){
				VolBlockHeader=433;
			}
			
			SMSFilePath.value	=	SMSFilePath.value.concat(ImgFileName.value);
			
			// SMS types 2 and 3 only get the path built here. Their header is never touched.
			if(SMSType==2 || SMSType==3)
			{}
			else
			{
				CSMSFileStruct 		SMSFile  			=   new CSMSFileStruct();
				// The current date, as yyyy-MM-dd, is passed to the SMS file in both the read and
				// the write call.
				Date d= new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String currentdate=sdf.format(d);
				SMSFile.SetAllAttributes(	SMSFilePath.value,
													SMSLabel.value, 
													196609,
													0,
													VolBlockHeader,oneFormat,currentdate);
				// Version 2.0 has no volume block header to rewrite, so nothing is read or written
				// for it.
				if(Version.trim().equals("2.0"))
				{}
				
				else
				{
					// The buffer is sized to the header only, so only the header bytes are read
					// from the start of the file.
					byte			outData[] 		=   new byte[VolBlockHeader];
					int				SMSStat						=	handleToSMS.ReadFile( SMSFile, outData);
					if( SMSStat != 0)
					{
						CPISGeneral.ErrorLog_MT(
												1,
												SMSStat,
												"ISChangeReplicateType_MT/ReadFile",
												handleToSMS.m_errStr,
												false,null );		
			
						throw(new JPISException( SMSStat, 	"ISChangeReplicateType_MT/ReadFile: " +	handleToSMS.m_errStr));						
					}
					JPISRecoverVolBlock VolBlkInfo =   new JPISRecoverVolBlock();
					try
					{
					CPISGeneral.ConvertByteArrayToVolBlockInfo
									( 
										outData, 
										VolBlkInfo, 
										Version
									);
					}
					catch(java.io.IOException e)
					{
						CPISGeneral.ErrorLog_MT(3,
												 -6012,
                                                  "ISChangeReplicateType_MT/ConvertByteArrayToVolBlockInfo", 
                                                  "Exception occured while preparing VolBlock info " + e.getMessage() ,
                                                  false,null,e);
					
						throw(new JPISException( -6012, 
						"ISChangeReplicateType_MT/ConvertByteArrayToVolBlockInfo: Exception occured while preparing VolBlock info " + 
						e.getMessage()));										
					}
					// Only the replicate type changes. Every other header field is written back
					// exactly as it was read.
					VolBlkInfo.m_cReplicateType = NewReplicateType;
					SMSFile.SetAllAttributes(	SMSFilePath.value,
														SMSLabel.value, 
														196610, 
														0,
														VolBlockHeader,
														oneFormat,currentdate);
	
					byte	inData[] =new byte[0];
					int			DataSize = 0;
					try
					{
						inData	=	CPISGeneral.ConvertVolBlockInfoToByteArray
												( 
															VolBlkInfo, 
															Version
												);
						DataSize =	java.lang.reflect.Array.getLength(inData );
						// The encoded header must be exactly as long as the one read. A different
						// length would spill into, or leave gaps before, the document data that
						// follows it.
						if( DataSize != VolBlockHeader )
						{
							CPISGeneral.ErrorLog_MT(3,
											-6001,
											"ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray",
											"Recovery info data not build properly",
											false,null );		
							
							throw(new JPISException( -6001, 	"ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly"));
						}
					}
					catch(java.io.IOException ISExcep)
					{
						CPISGeneral.ErrorLog_MT(3,
							-6012,
							 "ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray", 
							 "Exception occured while preparing recovery info data " + ISExcep.getMessage() ,
							 false,null, ISExcep);
					
						throw(new JPISException( -6012, 
							"ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray : Exception occured while preparing recovery info data " + 
							ISExcep.getMessage()));										
					}	
					SMSStat			=	handleToSMS.WriteFile( SMSFile, inData);					
					if( SMSStat != 0)
					{
						CPISGeneral.ErrorLog_MT(
												1,
												SMSStat,
												"ISChangeReplicateType_MT/WriteFile",
												handleToSMS.m_errStr,
												false,null );		
						
						throw(new JPISException( SMSStat,  "ISChangeReplicateType_MT/WriteFile : " +	handleToSMS.m_errStr));
					}
				}
			}
		}
		catch(Exception e)
		{
			int		JtsCode	=	-1000;
				
			CPISGeneral.ErrorLog_MT(-1000,
									JtsCode,
									"ISChangeReplicateType_MT/Exception", 
									e.getMessage() ,
									false,null, e);
			
			throw(new JPISException( JtsCode, 
									"ISChangeReplicateType_MT/Exception : " + 
									e.getMessage()));
		}
		catch (Error er)
		{
			int		JtsCode	=	-1000;
			
			CPISGeneral.ErrorLog_MT(-1000,
									JtsCode,
									"ISChangeReplicateType_MT/Error", 
									er.getMessage() ,
									false,null, er);
			
			throw(new JPISException( JtsCode, 
									"ISChangeReplicateType_MT/Error : " + 
									er.getMessage()));
		}
	}		
	
	/**
	 * Compacts a volume block in two steps. First it deletes the per-document files listed in
	 * arrDeletedISDoc. Then, in the non one-file format only, it copies the header and the
	 * surviving documents into a file whose name starts with "TT". ImgFileName, SMSLabel and
	 * SMSPath are outputs. ImgFileName is overwritten again for each deleted document in one-file
	 * format.
	 */
	protected static void ISCompactVolumeBlock_MT
										(
											short VolumeId,
											short SiteId,
											int VolBlockId,
											String VolBlockPath,
											JPDBISDoc [] DocList,
											CSMSRqstr handleToSMS,
											JPDBString ImgFileName,
											JPDBString SMSLabel,
											JPDBString SMSPath,
											short DocHeader,
											short VolBlockHeader, 
											short OldVolumeId,
											short DiskId,
											String Version,
											String cabinetName,
											short value,JtsImgSrvr jtsIsrvr,
											JPDBISDoc[] arrDeletedISDoc,
											JPDBString oEncrServiceClass,JPDBString oneDocumentPerPNFileFlag,
											String oneFormat
										)throws JPISException
			{
				try
				{
					if(!CPISGeneral.BuildImageFileName( VolumeId,VolBlockId,SiteId,OldVolumeId,DiskId ,Version,ImgFileName))
					{
						CPISGeneral.ErrorLog_MT(
												3,
												-6001,
												"ISCompactVolumeBlock_MT/BuildImageFileName",
												"Conversion failed while building Image File Name",
												false,null );		
						
						throw(new JPISException(	-6001,
												"ISCompactVolumeBlock_MT/BuildImageFileName : Conversion failed while building Image File Name"));		
					}

					JPDBString SMSFilePath = new JPDBString();
					int nStat		=		CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
					
					if(nStat != 0 )
					{
						CPISGeneral.ErrorLog_MT(
										3,
										-6001,
										"ISCompactVolumeBlock_MT/ProcessSMSPath",
										"Invalid SMS label length",
										false,null );		
			
						throw(new JPISException(	-6001,
								"ISCompactVolumeBlock_MT/ProcessSMSPath : Invalid SMS label length"));
					}
					
					// SMSPath receives the directory only, before the image file name is appended.
					// It is the directory the delete calls below work in.
					SMSPath.value	= new String(SMSFilePath.value);
	
					JPDBString TempImgFilePath = new JPDBString();
					TempImgFilePath.value		= new String(SMSFilePath.value);
					
					SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);	
						
					String TempFileName = new String(ImgFileName.value);	 
					
					// The temporary file name starts with "TT" in place of the first two characters
					char[] arrImgFile = TempFileName.toCharArray();
					
					// The image file name must have at least two characters. A shorter name fails
					// here and is reported as code -1000.
					arrImgFile[0] = 'T';
					arrImgFile[1] = 'T';
					
					TempFileName	= new String(arrImgFile);
					
					TempImgFilePath.value = TempImgFilePath.value.concat(TempFileName);	
				
					CSMSFileStruct SMSSrcImgFile 	=   new CSMSFileStruct();
					CSMSFileStruct SMSDestImgFile   =   new CSMSFileStruct();
	
					int OffsetInDest = 0;
	
					SMSSrcImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0,VolBlockHeader);
																											
					// The destination starts at offset 0, so the header lands at the start of the
					// temporary file.
					SMSDestImgFile.SetAllAttributes(TempImgFilePath.value, SMSLabel.value, 131074, OffsetInDest, VolBlockHeader);
					
					JPDBInteger ImgFileSize = new JPDBInteger();
					
					// Only the "N" format copies the header and the documents. With "Y" the method
					// just deletes the files of removed documents.
					if(oneFormat.equals("N")){
						int  SMSStat							=		handleToSMS.GetFileSize(SMSSrcImgFile, ImgFileSize);
						if( SMSStat != 0)
						{
							CPISGeneral.ErrorLog_MT(
													1,
													SMSStat,
													"ISCompactVolumeBlock_MT/GetFileSize",
													handleToSMS.m_errStr,
													false,null );		
							
							throw(new JPISException(	SMSStat, 	"ISCompactVolumeBlock_MT/GetFileSize : " +	handleToSMS.m_errStr));
						}
						
						byte outData[] = new byte [VolBlockHeader];
											
						 SMSStat 								=		handleToSMS.ReadFile( SMSSrcImgFile, outData);
						if( SMSStat != 0)
						{
							CPISGeneral.ErrorLog_MT(
													1,
													SMSStat,
													"ISCompactVolumeBlock_MT/ReadFile",
													handleToSMS.m_errStr,
													false,null );		
							
							throw(new JPISException(	SMSStat, 	"ISCompactVolumeBlock_MT/ReadFile : " +	handleToSMS.m_errStr));
						}	
						SMSStat									=		handleToSMS.WriteFile( SMSDestImgFile, outData );
						if(SMSStat != 0)
						{
							CPISGeneral.ErrorLog_MT(
													1,
													SMSStat,
													"ISCompactVolumeBlock_MT/WriteFile",
													handleToSMS.m_errStr,
													false,null );		
							
							throw(new JPISException(	SMSStat, 	"ISCompactVolumeBlock_MT/WriteFile : " + handleToSMS.m_errStr));
						}
						// Document data in the destination starts right after the header. For
						// example, with a version 4.0 header of 433 bytes, the first run is
						// written at offset 433.
						OffsetInDest += VolBlockHeader;
						SMSSrcImgFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196609);
						SMSDestImgFile.SetFileAttributes(TempImgFilePath.value, SMSLabel.value, 196610);
					}
					int	NoOfDocsInBlock = java.lang.reflect.Array.getLength(DocList);
	
					int	BaseDocIndex	=	0;
					int WriteSize		=	0;
					boolean LastFlag	=	false;
					int SMSStat = 0;
				
					int NoOfDeletedDocsInBlock = java.lang.reflect.Array.getLength(arrDeletedISDoc);
					boolean oneDocPerPNFile = (oneDocumentPerPNFileFlag.value).equalsIgnoreCase("Y");
					
					// Each deleted document may own a data file and a header file. Both are
					// removed, and on failure the SMS connection is dropped before the error is
					// rethrown.
					for(int i = 0 ; i < NoOfDeletedDocsInBlock;i++)
					{
						if(oneFormat.equals("Y"))
						{
							CPISGeneral.BuildImageFileName( VolumeId,arrDeletedISDoc[i].m_nDocIndex,SiteId,OldVolumeId,DiskId ,Version,ImgFileName);
								
							// One-file names are cabinet_name_offset, with .ext added for V and U
							// files. The header file is cabinet_name.
							String strFileName = new StringBuilder(cabinetName).append("_").append(ImgFileName.value).append("_").append(arrDeletedISDoc[i].m_nVolBlockOffset).toString();
							String strFileNameHeader =  new StringBuilder(cabinetName).append("_").append(ImgFileName.value).toString();
							
							if(arrDeletedISDoc[i].m_cFileType == 'V' || arrDeletedISDoc[i].m_cFileType == 'U')
								strFileName = strFileName.concat(".").concat(arrDeletedISDoc[i].m_strFileExt);	
							
							try
							{
								ISDeleteImgFile_MT(	SMSLabel.value,
													SMSPath.value,
													strFileName,
													handleToSMS,oneFormat,arrDeletedISDoc[i].m_createdDate);
											
								ISDeleteImgFile_MT(	SMSLabel.value,
													SMSPath.value,
													strFileNameHeader,
													handleToSMS,oneFormat,arrDeletedISDoc[i].m_createdDate);
							}
							catch(JPISException ISExcep)
							{
								ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
								throw ISExcep;
							}
								
						}
						
						// In the "N" format, separate files exist only for V and U documents, or
						// when one document per file is set. Other deleted documents live inside
						// the block and are removed simply by not being copied.
						if((('V' == arrDeletedISDoc[i].m_cFileType) ||('U' == arrDeletedISDoc[i].m_cFileType)
								|| oneDocPerPNFile) && oneFormat.equals("N"))
						{
							String strFileName = SMSFilePath.value;
							String strFileNameHeader = SMSFilePath.value;
							if(('V' != arrDeletedISDoc[i].m_cFileType) && ('U' != arrDeletedISDoc[i].m_cFileType))
							{
								if(oneDocPerPNFile)
								{
									// Other types, one document per file: the data file is
									// path_docindex_d and the header file is path_docindex.
									strFileName = new StringBuilder(SMSFilePath.value).append("_").append(arrDeletedISDoc[i].m_nDocIndex).append("_d").toString();
									strFileNameHeader = new StringBuilder(SMSFilePath.value).append("_").append(arrDeletedISDoc[i].m_nDocIndex).toString();
									
									try
									{
										ISDeleteImgFile_MT(	SMSLabel.value,
														SMSPath.value,
														strFileName,
														handleToSMS,oneFormat,arrDeletedISDoc[i].m_createdDate);
										
										ISDeleteImgFile_MT(	SMSLabel.value,
														SMSPath.value,
														strFileNameHeader,
														handleToSMS,oneFormat,arrDeletedISDoc[i].m_createdDate);
									}
									catch(JPISException ISExcep)
									{
										ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
										throw ISExcep;
									}
								}
							}	
							else
							{
								// V and U types: the data file is path_docindex.ext and the header
								// file is path_docindex.
								strFileName = new StringBuilder(SMSFilePath.value).append("_").append(arrDeletedISDoc[i].m_nDocIndex).append(".").append(arrDeletedISDoc[i].m_strFileExt).toString();
								strFileNameHeader = new StringBuilder(SMSFilePath.value).append("_").append(arrDeletedISDoc[i].m_nDocIndex).toString();
								
								try
								{
									ISDeleteImgFile_MT(	SMSLabel.value,
													SMSPath.value,
													strFileName,
													handleToSMS,oneFormat,arrDeletedISDoc[i].m_createdDate);
								
									ISDeleteImgFile_MT(	SMSLabel.value,
													SMSPath.value,
													strFileNameHeader,
													handleToSMS,oneFormat,arrDeletedISDoc[i].m_createdDate);
								}
								catch(JPISException ISExcep)
								{
									ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
									throw ISExcep;
								}
							}							
						}
					}
					
					// Copy contiguous runs of documents into the temporary file
					if(oneFormat.equals("N"))
					{
						for (int i=0; i<NoOfDocsInBlock; i++)
						{	
							// A document whose end, including its header, passes the source file
							// size stops the copy. The pending run is flushed unless it was
							// already written, and the method returns. Later documents are not
							// copied.
							if((DocList[i].m_nVolBlockOffset + DocList[i].m_nDocSize + DocHeader) > ImgFileSize.value)
							{
								if(!LastFlag)
								{
									SMSSrcImgFile.m_nOffset				=	DocList[BaseDocIndex].m_nVolBlockOffset;
									SMSSrcImgFile.m_nSize				=	WriteSize;
									SMSDestImgFile.m_nSize				=	WriteSize;
									SMSDestImgFile.m_nOffset			=	OffsetInDest;
									SMSStat								=	handleToSMS.CopyFileChunk( SMSSrcImgFile, SMSDestImgFile );
									if(SMSStat != 0)
									{
										CPISGeneral.ErrorLog_MT(
																1,
																SMSStat,
																"ISCompactVolumeBlock_MT/CopyFileChunk",
																handleToSMS.m_errStr,
																false,null );		
										
										throw(new JPISException(SMSStat,  "ISCompactVolumeBlock_MT/CopyFileChunk : " + handleToSMS.m_errStr));
									}
								}
								return;
							}
				
							// A document joins the current run when it starts exactly where the
							// run ends. The first entry always joins, since WriteSize is 0 and the
							// base is itself. For example, with DocHeader 20, a base at 433 of
							// size 100 gives a run of 120, so the next document joins only if it
							// starts at 553.
							if(DocList[i].m_nVolBlockOffset	==	WriteSize		+	DocList[BaseDocIndex].m_nVolBlockOffset)
							{
								WriteSize	=	WriteSize		+	DocList[i].m_nDocSize	+	DocHeader;
								// The last document closes the run. LastFlag marks that the flush
								// below is the final copy.
								if(i < (NoOfDocsInBlock-1))
									continue;
								else
									LastFlag = true;
							}
				
							// Reached on a gap, or after the last contiguous document. The
							// accumulated run is copied to the destination in one call.
							SMSSrcImgFile.m_nOffset				=	DocList[BaseDocIndex].m_nVolBlockOffset;
							SMSSrcImgFile.m_nSize				=	WriteSize;
							SMSDestImgFile.m_nSize				=	WriteSize;
							SMSDestImgFile.m_nOffset			=	OffsetInDest;
							
							SMSStat								=	handleToSMS.CopyFileChunk( SMSSrcImgFile, SMSDestImgFile );
										
							if(SMSStat != 0)
							{
								CPISGeneral.ErrorLog_MT(
														1,
														SMSStat,
														"ISCompactVolumeBlock_MT/CopyFileChunk",
														handleToSMS.m_errStr,
														false,null );		
								
								throw(new JPISException(SMSStat,  "ISCompactVolumeBlock_MT/CopyFileChunk : " + handleToSMS.m_errStr));
							}
	
							OffsetInDest			+=	WriteSize;
							// A new run starts at the document that broke contiguity.
							WriteSize				=	DocList[i].m_nDocSize	+	DocHeader;
							BaseDocIndex			=	i;
	
							// When the last document opened a new run, that run still has to be
							// copied.
							if((i == (NoOfDocsInBlock-1))	&&		(!LastFlag))
							{
								SMSSrcImgFile.m_nOffset				=	DocList[BaseDocIndex].m_nVolBlockOffset;
								SMSSrcImgFile.m_nSize				=	WriteSize;
								SMSDestImgFile.m_nSize				=	WriteSize;
								SMSDestImgFile.m_nOffset			=	OffsetInDest;
										
								 SMSStat								=	handleToSMS.CopyFileChunk( SMSSrcImgFile, SMSDestImgFile );
												
								if(SMSStat != 0)
								{
									CPISGeneral.ErrorLog_MT(
														1,
														SMSStat,
														"ISCompactVolumeBlock_MT/CopyFileChunk",
														handleToSMS.m_errStr,
														false,null );		
								
									throw(new JPISException(SMSStat,  "ISCompactVolumeBlock_MT/CopyFileChunk : " + handleToSMS.m_errStr));
								}
								LastFlag = true;
							}
						}
					}								
		
			    }
			    catch(Exception e)
			    {
			    	int		JtsCode	=	-1000;
			    	CPISGeneral.ErrorLog_MT(-1000,
			    								 	JtsCode,
			    								"ISCompactVolumeBlock_MT/Exception", 
			    								e.getMessage() ,
													false,null, e);
			    	throw(new JPISException(	JtsCode,		"ISCompactVolumeBlock_MT/Exception : " + e.getMessage()));
			    }
			    catch (Error er)
			    {
			    	int		JtsCode	=	-1000;
			    	CPISGeneral.ErrorLog_MT(-1000,
			    								 JtsCode,
			    								 "ISCompactVolumeBlock_MT/Error", 
			    								 er.getMessage() ,
													false,null, er);
			    	throw(new JPISException( JtsCode,"ISCompactVolumeBlock_MT/Error : " + er.getMessage()));
			    }
	    }
	
}
