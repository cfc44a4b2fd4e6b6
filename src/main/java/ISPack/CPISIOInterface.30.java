package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;

/**
 * Static helpers that move one document's bytes between a local file and a remote SMS through a
 * CSMSRqstr, in fixed chunks of 634880 bytes plus one shorter tail chunk.
 */
public class CPISIOInterface implements JPISErrors,JPISConstants,SMSfOpenMode
{

			/**********************************************************************************************
			**
			** 	Name		: ISGetRemoteDocInFile_MT  (Multi Threaded)
			**
			**	Purpose		: Fetches document from Remote SMS and writes them on a local file.
			**
			**********************************************************************************************/

			protected static void ISGetRemoteDocInFile_MT (
														JPISIsIndex 	IsIndex, 
														short 			RemoteSiteId, 
														int 			RemoteVolBlockId, 
														String 			RemoteVolBlockPath , 
														int 			ReadSize , 
														int 			DocOffset, 
														String 			FileName, 
														short 			OldVolumeId, 
														short 			DiskId,
														String 			Version,
														CSMSRqstr 		hRemoteSMS 
														)
																								throws JPISException
			{
	
				long	time1 				= 0L;
				long	time2 				= 0L;
				long	time3 				= 0L;
				long	time4 				= 0L;
				long	time5 				= 0L;
				long	time6 				= 0L;
				long	time7 				= 0L;
				long	time8 				= 0L;
				long	endtime 			= 0L;
				
				time1 = System.currentTimeMillis();
	
				FileOutputStream 		fwriteStream 			= null;
				String 					message 				= null;
				JPDBString 				ImgFileName 			= new JPDBString();

				try
				{
					if( !CPISGeneral.BuildImageFileName(	IsIndex.m_sVolumeId,
															RemoteVolBlockId,
															RemoteSiteId,
															OldVolumeId,
															DiskId,
															Version,
															ImgFileName )
					)
					{
						CPISGeneral.ErrorLog_MT	(	3,
													-6001, 
													"ISGetRemoteDocInFile_MT", 
													"Conversion failed while building Image File name", 
													false, 
													null	
												);
						message = "ISGetRemoteDocInFile_MT : " + "Conversion failed while building Image File name";
	
						throw new JPISException( -6001, message );					
					}
					
					JPDBString 				SMSLabel 				= new JPDBString();
					JPDBString 				SMSFilePath 			= new JPDBString();
	
					int 	Stat				= CPISGeneral.ProcessSMSPath(	RemoteVolBlockPath,
																		SMSLabel,
																		SMSFilePath );
	
					if( Stat != 0 )
					{
						CPISGeneral.ErrorLog_MT (	3,
													-6001, 
													"ISGetRemoteDocInFile_MT", 
													"Invalid SMS label length", 
													false, 
													null	
												);
	
						message = "ISGetRemoteDocInFile_MT : " + "Invalid SMS label length";
	
						throw new JPISException( -6001, message );
					}
	
					time2 = System.currentTimeMillis();
					// The remote file path is the directory part taken from RemoteVolBlockPath
					// plus the built image file name.
					SMSFilePath.value = SMSFilePath.value.concat ( ImgFileName.value );
					CSMSFileStruct 		SMSFile 					= new CSMSFileStruct();
					// 196610 is the open mode for reading the shared volume block file. The write
					// side in ISReplicateDoc_MT uses the same value for its shared mode.
					SMSFile.SetFileAttributes ( SMSFilePath.value, SMSLabel.value, 196610 );

					try
					{
						// This creates or truncates the local target file. Any earlier contents of
						// FileName are lost, even if the remote read later fails.
						fwriteStream = new FileOutputStream(FileName); 
					}
					catch(IOException e)
					{
						CPISGeneral.ErrorLog_MT (	4,
													-6012, 
													"ISGetRemoteDocInFile_MT", 
													"Exception occured while creating the file : " +
													FileName.trim() + ". " + e.getMessage(), 
													false, 
													null,
													e
												);
						message = "ISGetRemoteDocInFile_MT : " + "Exception occured while creating the file : " + FileName.trim() + ". " + e.getMessage();
						throw new JPISException( -6012, message );					
					}
					time3 = System.currentTimeMillis();
	
					// Copy the document in chunks of 634880 bytes
					while (ReadSize >= 634880 )
					{
						byte[]	outData = new byte [634880];
						// The remote read position moves forward with DocOffset, so each chunk is
						// taken from where the previous one ended.
						SMSFile.m_nOffset = DocOffset;
						SMSFile.m_nSize = 634880;
						try
						{
							int 	SMSStat  = hRemoteSMS.ReadFile( SMSFile,outData);
							if( SMSStat !=0 )
							{
								String mess	 = new String (	hRemoteSMS.m_errStr  );
								mess = mess + " " + (SMSFile.m_sFileName) ;
								CPISGeneral.ErrorLog_MT (	1, 
															SMSStat,
															"ISGetRemoteDocInFile_MT/ReadFile", 
															mess, 
															false, 
															null	
														);
								
								try
								{
									fwriteStream.close();
								}
								catch(IOException e)
								{
									CImageServer.writeErrorLog("", "", e);
								}
								
								message = "ISGetRemoteDocInFile_MT : " + mess;
								throw new JPISException( SMSStat, message );
							}
						}
						catch( OutOfMemoryError ISExcep )
						{
							CPISGeneral.ErrorLog_MT(	3, 
														-6018, 
														"ISGetRemoteDocInFile_MT", 
														"Not enough memory available while reading doc from RemoteSite", 
														false, 
														null,
														ISExcep	
													);
							message = "ISGetRemoteDocInFile_MT : " + "Not enough memory available while reading doc from RemoteSite";
							throw new JPISException( -6018,message );					
						}
	
						try
						{
							// The full buffer is written whether or not ReadFile filled it. Only a
							// nonzero status is treated as failure.
							fwriteStream.write( outData, 0, Array.getLength( outData ) );
							fwriteStream.flush();
							// The offset and remaining size move forward only after a successful
							// write, so the two always stay in step.
							DocOffset = DocOffset + 634880;
							ReadSize = ReadSize - 634880;
						}
						catch(IOException ISExcep)
						{
							CPISGeneral.ErrorLog_MT(	4,
														-6012, 
														"ISGetRemoteDocInFile_MT", 
														"Exception occured while writing to the file : " +
														FileName.trim() + ". " + ISExcep.getMessage(), 
														false, 
														null,
														ISExcep
													);
							try
							{
								fwriteStream.close();
							}
							catch(IOException e)
							{
								CImageServer.writeErrorLog("", "", e);
							}
							message = "ISGetRemoteDocInFile_MT : " + "Exception occured while writing to the file : " + FileName.trim() + ". " + ISExcep.getMessage();
							throw new JPISException( -6012, message);
						}
						catch( OutOfMemoryError ISExcep )
						{
							CPISGeneral.ErrorLog_MT(	3, 
														-6018, 
														"ISGetRemoteDocInFile_MT", 
														"Not enough memory available while preparing doc on local disk", 
														false, 
														null,
														ISExcep 
													);
	
							try
							{
								fwriteStream.close();
							}
							catch(IOException e)
							{
								CImageServer.writeErrorLog("", "", e);
							}
							
							message = "ISGetRemoteDocInFile_MT : " + "Not enough memory available while preparing doc on local disk";
							throw new JPISException( -6018, message );					
						}
					}
					time4 = System.currentTimeMillis();	
	
					// ReadSize 0 skips this block and leaves an empty file. A negative ReadSize
					// skips both loops, so the result is also an empty file.
					if( ReadSize > 0 && ReadSize < 634880 )
					{
						byte[]	outData = new byte [ReadSize];
						SMSFile.m_nOffset = DocOffset;
	
						SMSFile.m_nSize = ReadSize;
						try
						{
							int 	SMSStat  = hRemoteSMS.ReadFile( SMSFile,outData);
							if( SMSStat != 0 ) 
							{
								String mess	 = new String (	hRemoteSMS.m_errStr  );
								mess = mess + " " + (SMSFile.m_sFileName) ;
								CPISGeneral.ErrorLog_MT(	1, 
															SMSStat,
															"ISGetRemoteDocInFile_MT/ReadFile", 
															mess, 
															false, 
															null
														);
								// This close is not wrapped in its own try. An IOException here is
								// caught by the catch at the same level and reported as -6012, a
								// failure on closing the file.
								fwriteStream.close();
	
								message = "ISGetRemoteDocInFile_MT :" + mess;
								throw new JPISException( SMSStat, message);
							}	
						}
						catch( OutOfMemoryError ISExcep )
						{
							CPISGeneral.ErrorLog_MT (	3, 
														-6018, 
														"ISGetRemoteDocInFile_MT", 
														"Not enough memory available while reading last chunk from SMS", 
														false, 
														null,
														ISExcep	
													);

							try
							{
								fwriteStream.close();
							}
							catch(IOException exp)
							{
								CImageServer.writeErrorLog("", "", exp);
							}
							message = "ISGetRemoteDocInFile_MT : " + "Not enough memory available while reading last chunk from SMS";
							throw new JPISException( -6018 ,message );					
						}	
						catch(IOException e)
						{
							CPISGeneral.ErrorLog_MT (	4, 
														-6012, 
														"ISGetRemoteDocInFile_MT",
														"Exception occured while closing the file " +
														FileName + ". "  + e.getMessage(), 
														false,
														null,
														e
													);
							try
							{
								fwriteStream.close();
							}
							catch(IOException expt)
							{
								CImageServer.writeErrorLog("", "", expt);
							}
							message = "ISGetRemoteDocInFile_MT : " + "Exception occured while closing the file " + FileName + ". " + e.getMessage();
							throw new JPISException(  -6012, message );					
						}
	
						try
						{
							fwriteStream.write( outData, 0 , Array.getLength(outData) );
							fwriteStream.flush();
						}
						catch( IOException ISExcep )
						{
							CPISGeneral.ErrorLog_MT( 4, 
														-6012,
														"ISGetRemoteDocInFile_MT",
														"Exception occured while writing to the file : " +
														FileName.trim() + ". " + ISExcep.getMessage(), 
														false,
														null,
														ISExcep
													);

							try
							{
								fwriteStream.close();
							}
							catch( IOException exptn )
							{
								CImageServer.writeErrorLog("", "", exptn);
							}
							message	 = "ISGetRemoteDocInFile_MT : " + "Exception occured while writing to the file : " + FileName.trim() + ". " + ISExcep.getMessage();
							throw new JPISException( -6012, message );
						}
						catch( OutOfMemoryError ISExcep )
						{
							CPISGeneral.ErrorLog_MT(	3, 
														-6018, 
														"ISGetRemoteDocInFile_MT", 
														"Not enough memory available while preparing doc on local disk", 
														false, 
														null,
														ISExcep
													);
				
							try
							{
								fwriteStream.close();
							}
							catch(IOException e)
							{
								CImageServer.writeErrorLog("", "", e);
							}
							message = "ISGetRemoteDocInFile_MT : " + "Not enough memory available while preparing doc on local disk";
							throw new JPISException( -6018, message );					
						}		
					}
	
					time5 = System.currentTimeMillis();
					
					// An error on the final close is ignored. The data has already been flushed
					// after every chunk.
					try
					{
						// Close Stream
						fwriteStream.close();
					}
					catch(IOException e)
					{
					}
					
					endtime = System.currentTimeMillis();

					// The five intervals logged are name building, file opening, full chunks, tail
					// chunk and close, followed by the total.
					if( CImageServer.ISPACKTIMELOG )
					{
						String TimeMessage 	= 	"Time taken for DocOffset: " + DocOffset+ " and VolBlockId: " + RemoteVolBlockId +" in ISGetRemoteDocInFile_MT\t\t" + 
												( time2 - time1 ) + "\t" + ( time3 - time2 )+ "\t" +
												( time4 - time3 ) + "\t" + ( time5 - time4 ) + "\t" + ( endtime - time5 ) + "\t" +
												"Total Time :: " + ( endtime - time1 ) ; 
						CPISGeneral.ErrorLog_MT( 0, 0, "ISGetRemoteDocInFile_MT" , TimeMessage , false , null);
					}

				}
				catch(Exception e)
				{
					int JtsCode = -1000;
					CPISGeneral.ErrorLog_MT (	-1000,
												JtsCode,
												"ISGetRemoteDocInFile_MT/Exception", 
												e.getMessage(),
												false,
												null,
												e
											);
					message = "ISGetRemoteDocInFile_MT/Exception : " + e.getMessage();
					throw new JPISException( JtsCode, message );
				}
				catch(Error er)
				{
					int JtsCode = -1000;
					CPISGeneral.ErrorLog_MT (	-1000,
												JtsCode,
												"ISGetRemoteDocInFile_MT/Error", 
												er.getMessage(),
												false,
												null,
												er	
											);
					message = "ISGetRemoteDocInFile_MT/Error : " + er.getMessage();
					throw new JPISException( JtsCode, message );
				}

			}	/* end of ISGetRemoteDocInFile_MT	*/




			/**********************************************************************************************
			**
			** 	Name		: ISReplicateDoc_MT (Multi Threaded)
			**
			**	Purpose		: Fetches document from Work File and Replicates it on Remote site.
			**
			**********************************************************************************************/

			protected static void ISReplicateDoc_MT (	JPISIsIndex 			IsIndex,
														short 					ReplicaSite,
														int 					VolBlockId,
														String 					VolBlkPath,
														int 					DocOffset,
														int 					DocSize,
														CSMSRqstr 				hRemoteSMS,
														JPISRecoverDoc 			oRecoverDoc,
														JPDBRecoverDocData 		oDocDBData,
														String 					Version, 					
														String 					cabinetName,		
														boolean 				RepLogFlag,
														RandomAccessFile 		repLogFile,	
														String 					CabinetName, 				
														short 					SMSType, 					
														JtsImgSrvr 				JtsIsrvr, 	
														int 					DocIndex, 	
														String 					FileExt, 
														String 					FileType,
														JPDBString 				oneDocumentPerPNFileFlag
												) throws JPISException
			{

				byte[] 					recData 				= null;
				JPDBString 				ImgFileName 			= new JPDBString();
				String 					message 				= null;

				try
				{
					// Zero old volume id and disk id are passed, so the name is built for the
					// current volume.
					if(	!CPISGeneral.BuildImageFileName(	IsIndex.m_sVolumeId,
															VolBlockId,
															ReplicaSite,
															(short)0,						// ClosedOldVolId
															(short)0,						// ClosedDiskId
															Version,
															ImgFileName )
					)
					{
						CPISGeneral.ErrorLog_MT(	3, 
													-6001, 
													"ISReplicateDoc_MT", 
													"Conversion failed while building Image File name", 
													RepLogFlag, 
													repLogFile	
												);
						throw new JPISException( -6001 , "Conversion failed while building Image File name");
				
					}

					JPDBString SMSLabel 		= new JPDBString();
					JPDBString SMSFilePath 		= new JPDBString();

					int 	Stat = CPISGeneral.ProcessSMSPath( VolBlkPath, SMSLabel, SMSFilePath );

					if( Stat != 0 )
					{
						CPISGeneral.ErrorLog_MT (	3, 
													-6001, 
													"ISReplicateDoc_MT", 
													"Invalid SMS label length", 
													RepLogFlag, 
													repLogFile	
												);

						throw new JPISException( -6001, "Conversion failed while building Image File name");
				
					}

					SMSFilePath.value = SMSFilePath.value.concat ( ImgFileName.value );
	
					// Open Work File using Java API
					File 			hf 					= new File( "WorkFile_"+cabinetName+"_"+IsIndex.m_sVolumeId+"_"+IsIndex.m_nDocIndex+"_"+ReplicaSite);
					FileInputStream 	freadStream = null;
					try
					{
						freadStream = new FileInputStream( hf.getCanonicalFile() );
					}
					catch ( FileNotFoundException ISExcep )
					{
						CPISGeneral.ErrorLog_MT(	4, 
													-7000, 
													"ISReplicateDoc_MT", 
													"Work File not found. " + ISExcep.getMessage(), 
													RepLogFlag, 
													repLogFile,
													ISExcep
												);

						throw new JPISException(  -7000, "Work File not found. " + ISExcep.getMessage() );
					}

					int lReadSize = DocSize;
					// The recovery record always has exactly 965 bytes. Any other length from the
					// conversion aborts the replication before anything is sent.
					int lRecoverSize = 965;

					// The work file must hold exactly DocSize bytes. Otherwise the chunk loop
					// below would read past its end or leave bytes unsent, so the copy stops
					// before anything is written remotely.
					if( lReadSize != hf.length() )
					{
						CPISGeneral.ErrorLog_MT (	4, 
													-7000,
													"ISReplicateDoc_MT", 
													"Size of Work File to be added has been changed during operation", 
													RepLogFlag, 
													repLogFile
												);
						try
						{
							if( freadStream != null )
								freadStream.close();
						}
						catch( IOException e )
						{
							CImageServer.writeErrorLog( cabinetName, "", e );
						}

						throw new JPISException( -7000, "Size of Work File to be added has been changed during operation");
					}

					CSMSFileStruct SMSFile = new CSMSFileStruct();

					// Types V and U, or one document per file, are written to a file of their own
					if( !"V".equals(FileType) && !"U".equals(FileType) && !oneDocumentPerPNFileFlag.value.equalsIgnoreCase( "Y" ) )
					{
						SMSFile.SetFileAttributes ( SMSFilePath.value, SMSLabel.value, 196610 );
					}
					else
					{
						String strFileName	=	"";
						if( ( "V".equals(FileType) ) || 
							( "U".equals(FileType) )  )
						{
							strFileName = SMSFilePath.value.concat( "_" )+DocIndex+"."+FileExt;

						}
						else
						{
							strFileName = SMSFilePath.value.concat( "_" )+DocIndex+"_d";
						}
	
						SMSFile.SetFileAttributes ( strFileName, SMSLabel.value, 65536 );
					}

					// Build the recovery info record
					try
					{
						// The record is built before any data is read, and it is written first so
						// that it comes before the document bytes.
						recData = CPISGeneral.ConvertRecoveryInfoToByteArray( oRecoverDoc , oDocDBData );

						// A short or long record would shift every data byte that follows it in
						// shared mode, so the length is checked before the write.
						if( Array.getLength(recData) != lRecoverSize )
						{
							CPISGeneral.ErrorLog_MT (	3, 
														-6001, 
														"ISReplicateDoc_MT/ConvertRecoveryInfoToByteArray", 
														"Recovery info data not build properly", 
														RepLogFlag, 
														repLogFile	
													);

							try
							{
								freadStream.close();
							}
							catch( IOException ISExcep )
							{
								CImageServer.writeErrorLog( cabinetName, "", ISExcep );
							}

							throw new JPISException( -6001, "Recovery info data not build properly");
						}
					}
					catch( IOException ISExcep )
					{
						CPISGeneral.ErrorLog_MT (	3, 
													-6012, 
													"ISReplicateDoc_MT/ConvertRecoveryInfoToByteArray", 
													"Exception occured while building recovery info. " + 
													ISExcep.getMessage() , 
													RepLogFlag, 
													repLogFile,	
													ISExcep
												);

						try
						{
							freadStream.close();
						}
						catch( IOException IOExcep )
						{
							CImageServer.writeErrorLog( cabinetName, "", IOExcep );
						}
						throw new JPISException( -6012, "Exception occured while building recovery info. " + ISExcep.getMessage());
					}
					catch( NullPointerException e )
					{
						CPISGeneral.ErrorLog_MT (	3, 
													-6020, 
													"ISReplicateDoc_MT/ConvertRecoveryInfoToByteArray",
													"Null values while parsing recovery info", 
													RepLogFlag, 
													repLogFile,
													e	
												);

						try
						{
							freadStream.close();
						}
						catch( IOException ISExcep )
						{
							CImageServer.writeErrorLog( cabinetName, "", ISExcep );
						}
						throw new JPISException( -6020, "Null values while parsing recovery info" );
					}

					// Shared mode writes the record at DocOffset inside the volume block file.
					if( !"V".equals(FileType) && !"U".equals(FileType) && !oneDocumentPerPNFileFlag.value.equalsIgnoreCase( "Y" ) )
					{
						SMSFile.m_nOffset = DocOffset ;
						SMSFile.m_nSize = lRecoverSize;
					}
					else
					{
						String strFileName	=	SMSFilePath.value.concat( "_" )+DocIndex;
						// In separate-file mode the recovery record goes to its own file named
						// path_DocIndex (no extension or suffix), written at offset 0.
						SMSFile.m_nOffset = 0;
						SMSFile.m_nSize = lRecoverSize;
						SMSFile.m_sFileName = strFileName;
					}

					int SMSStat = hRemoteSMS.WriteFile ( SMSFile, recData );
	
					if( SMSStat != 0 )
					{
						String mess	 = new String (	hRemoteSMS.m_errStr  );
						mess = mess + " " + (SMSFile.m_sFileName) ;
						CPISGeneral.ErrorLog_MT (	1, 
													SMSStat, 
													"ISReplicateDoc_MT/WriteFile", 
													mess, 
													RepLogFlag, 
													repLogFile	
												);

						try
						{
							freadStream.close();
						}
						catch( IOException ISExcep )
						{
							CImageServer.writeErrorLog( cabinetName, "", ISExcep );
						}
						throw new JPISException( 1 , mess );
					}
		
					// Shared mode: the data follows the 965-byte record in the same file, so the
					// offset moves past it. Separate mode: the name switches back to the data file
					// set up above, and the data starts at offset 0.
					if( !"V".equals(FileType) && !"U".equals(FileType) && !oneDocumentPerPNFileFlag.value.equalsIgnoreCase( "Y" ) )
					{
						DocOffset = DocOffset + lRecoverSize;
					}
					else
					{
						String strFileName	= "";
						if( ( "V".equals(FileType) ) || 
							( "U".equals(FileType) )  )
						{
							strFileName = SMSFilePath.value.concat( "_" )+DocIndex+"."+FileExt;

						}
						else
						{
							strFileName = SMSFilePath.value.concat( "_" )+DocIndex+"_d";
						}

						SMSFile.m_sFileName = strFileName;
						DocOffset =0;
					}

					// Each pass reads exactly 634880 bytes from the work file and writes them at
					// DocOffset. The remote offset begins after the 965-byte recovery record, or
					// at 0 for a separate file.
					while(lReadSize >= 634880 )
					{
						try
						{
							byte[]	inData = new byte[634880];

							// A short read means the file changed or ended early, and the copy
							// stops with -7000.
							Stat =readDataFromFile ( freadStream, inData );
							if( Stat != 634880 )
							{
								CPISGeneral.ErrorLog_MT (	4, 
															-7000,
															"ISReplicateDoc_MT", 
															"Unable to read data from the File", 
															RepLogFlag, 
															repLogFile	
														);
								freadStream.close();
								throw new JPISException( -7000 , "Unable to read data from the File"); 
							}
							SMSFile.m_nOffset = DocOffset;
							SMSFile.m_nSize = 634880;
							SMSStat = hRemoteSMS.WriteFile( SMSFile,inData );
	
							if( SMSStat != 0 ) 
							{
								String mess	 = new String (	hRemoteSMS.m_errStr  );
								mess = mess + " " + (SMSFile.m_sFileName) ;

								CPISGeneral.ErrorLog_MT (	1,
															SMSStat, 
															"ISReplicateDoc_MT/WriteFile",
															mess, 
															RepLogFlag, 
															repLogFile
														);

								freadStream.close(); 
								throw new JPISException( SMSStat , mess );
							}
							DocOffset = DocOffset + 634880;
							lReadSize = lReadSize - 634880;
						}
						catch( IOException ISExcep )
						{
							CPISGeneral.ErrorLog_MT(	4, 
														-6012, 
														"ISReplicateDoc_MT", 
														"Exception while writing to SMS. " +
														ISExcep.getMessage() , 
														RepLogFlag, 
														repLogFile,
														ISExcep
													);

							try
							{
								if( freadStream != null )
									freadStream.close();
							}
							catch( IOException e )
							{
								CImageServer.writeErrorLog( cabinetName, "", e );
							}
							throw new JPISException ( -6012 , "Exception while writing to SMS. " + ISExcep.getMessage());
						}

					}
	
					if( lReadSize > 0 && lReadSize < 634880 )
					{
						byte[]	inData = new byte[lReadSize];
						try
						{
							Stat = readDataFromFile ( freadStream, inData );
							if( Stat != lReadSize )
							{
								CPISGeneral.ErrorLog_MT (	4, 
															-7000, 
															"ISReplicateDoc_MT", 
															"Unable to read data from the File", 
															RepLogFlag, 
															repLogFile	
														);

								freadStream.close();
								throw new JPISException( -7000 , "Unable to read data from the File"); 
							}
							SMSFile.m_nOffset = DocOffset;
							SMSFile.m_nSize = lReadSize;
							SMSStat = hRemoteSMS.WriteFile ( SMSFile,inData );
							if( SMSStat != 0 ) 
							{
								String mess	 = new String (	hRemoteSMS.m_errStr  );
								mess = mess + " " + (SMSFile.m_sFileName) ;

								CPISGeneral.ErrorLog_MT (	1, 
															SMSStat, 
															"ISReplicateDoc_MT/WriteFile", 
															mess, 
															RepLogFlag, 
															repLogFile	
														);

								freadStream.close();
								throw new JPISException( SMSStat ,mess);
							}
						}
						catch (IOException ISExcep )
						{
							CPISGeneral.ErrorLog_MT(	4, 
														-6012, 
														"ISReplicateDoc_MT", 
														"Exception while reading from the file. " +
														ISExcep.getMessage(), 
														RepLogFlag, 
														repLogFile,
														ISExcep
													);
							throw new JPISException( -6012 , "Exception while reading from the file. " + ISExcep.getMessage());
						}
					}

					try
					{
						freadStream.close();
					}
					catch( IOException ISExcep )
					{
						CPISGeneral.ErrorLog_MT(	4, 
													-6012, 
													"ISReplicateDoc_MT", 
													"Exception while closing the file. "+ISExcep.getMessage(), 
													RepLogFlag, 
													repLogFile,
													ISExcep
												);

						throw new JPISException( 4, "Exception while closing the file. " + ISExcep.getMessage() );
					}
				}
				catch( Exception e )
				{
					int JtsCode = -1000;
					CPISGeneral.ErrorLog_MT(	-1000, 
												JtsCode, 
												"ISReplicateDoc_MT/Exception", 
												e.getMessage(), 
												false, 
												null,
												e	
												);

					message = "ISReplicateDoc_MT/Exception : " + e.getMessage();
					throw new JPISException( JtsCode, message );
				}
				catch( Error er )
				{
					int JtsCode = -1000;
					CPISGeneral.ErrorLog_MT(	-1000,
												JtsCode, 
												"ISReplicateDoc_MT/Error", 
												er.getMessage(), 
												false, 
												null,
												er
												);
					message = "ISReplicateDoc_MT/Error : " + er.getMessage();
					throw new JPISException( JtsCode , message );
				}
			}	/* end of ISReplicateDoc_MT	*/

}
