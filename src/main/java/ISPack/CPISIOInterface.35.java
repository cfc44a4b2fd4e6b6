package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISGetDocString;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;

/** The class that does all Remote SMS Interface functions
 * of the ISInterface Library.
 */
public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode {

	/************************************************************************
		ISGetDocString_MT retrieves the next DocString starting at DocStart.
		Each document found adds "index#size#offset," to the string.
	*************************************************************************/
	protected static void ISGetDocString_MT( String SiteAddress, short PortId,
		String SMSLabel, String SMSFilePath, int DocStart, int FileSize,
		JPISGetDocString DocString, JPDBShort NoOfDocs ) throws JPISException{

		// The connection is opened inside the try and closed on every exit path, both normal and
		// error.
		CSMSRqstr hRemoteSMS = new CSMSRqstr();
		JPISRecoverDoc recDoc = null;

		int	count = 0     ,
			TagSize = 5   ,
			beginIndex = 0,
			fromIndex = 0 ;

		boolean validOffset = false;
		byte[]	PartStr = null, ReadStr = null, TmpPartStr = null;

		int ReadSize = 960;

		CSMSFileStruct SMSFile = new CSMSFileStruct();

		String str = new String();
		String message = null;

		try{
			String tagString = new String( "ISDOC" );
			// 196609 is the open mode used here for reading. The rename method uses the same value
			// before its read and 196610 before its write.
			SMSFile.SetFileAttributes( SMSFilePath, SMSLabel, 196609 );

			ISConnectToRemoteSMS_MT( hRemoteSMS, SiteAddress, PortId, false, null );
			// Full 620 KB chunks are read while at least that much remains. The shorter tail is
			// handled by the block below, which must read exactly FileSize - DocStart bytes.
			while( DocStart < FileSize && (FileSize - DocStart) >= 620 * 1024 ){
				byte[] outData = new byte[ 620 * 1024 ];
				SMSFile.m_nSize = 620 * 1024;
				SMSFile.m_nOffset = DocStart;
				int SMSStat = hRemoteSMS.ReadFile( SMSFile, outData );
				if( SMSStat != 0 ){
					String mess = new String(hRemoteSMS.m_errStr );
					mess = mess + " " + SMSFile.m_sFileName;
					CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISGetDocString_MT/ReadFile",
						hRemoteSMS.m_errStr, false, null );
					ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
					throw new JPISException( SMSStat, mess );
				}
				if( PartStr == null ){
					PartStr = outData;
				}
				else {
					TmpPartStr = new byte[ PartStr.length + outData.length ];
					System.arraycopy( PartStr, 0, TmpPartStr, 0, PartStr.length);
					System.arraycopy( outData, 0, TmpPartStr,
						PartStr.length, outData.length );
					PartStr = TmpPartStr;
				}
				int len = PartStr.length;
				do{
					try{
					beginIndex =
						CPISGeneral.getBinaryStartIndex( PartStr, tagString.getBytes(CImageServer.ISEncoding), fromIndex );
					}
					catch( UnsupportedEncodingException e ){
						String mess = "Encoding not supported :" + e.getMessage();

						CPISGeneral.ErrorLog_MT( 4, -6012,
								"ISGetDocString_MT/getBinaryStartIndex", mess, false, null, e );
						ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
						throw new JPISException(-6012, mess);
					}
					if( beginIndex == -1 ){
						// No tag in this chunk: skip all but the last TagSize-1 bytes, since a tag
						// split across the read boundary can still start there. The buffer is
						// dropped and the next read starts at that offset.
						DocStart += ( len - TagSize + 1 );
						PartStr = null; fromIndex = beginIndex = 0;
						break;
					}
					fromIndex = beginIndex + TagSize;
					// beginIndex is relative to the current buffer, which always starts at
					// DocStart, so this moves DocStart onto the tag.
					DocStart += beginIndex;
					// The fixed-size recovery block after the tag is not fully in this buffer, so
					// drop it and reread from DocStart, which now points at the tag.
					if( (fromIndex + ReadSize) > len ){
						fromIndex = beginIndex = 0;
						PartStr = null;
						break;
					}
					recDoc = new JPISRecoverDoc();
					try{
						ReadStr	= new byte[ ReadSize ];
						System.arraycopy( PartStr, fromIndex, ReadStr,
							0, ReadSize );
						CPISGeneral.ConvertByteArrayToRecoveryInfo( ReadStr,
							recDoc, new JPDBRecoverDocData() );
					}
					catch( IOException e ){
						CPISGeneral.ErrorLog_MT( 4, -6012,
							"ISGetDocString_MT/ConvertByteArrayToRecoveryInfo",
							"Exception occured while preparing Recovery info " + e.getMessage(),
							false, null, e );
						ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
						throw new JPISException( -6012,
							"Exception occured while preparing Recovery info " + e.getMessage() );
					}
					// Each entry is "index#size#offset,", and the offset is the file position of
					// the ISDOC tag. For example, a tag at 1000 gives "7#2048#1000,".
					str += "" + recDoc.m_nDocIndex + "#" + recDoc.m_nDocSize + "#" + DocStart + ",";
					count += 1;
					// DocStart now points just past the recovery block, at the start of the
					// document body.
					DocStart += (TagSize + ReadSize);
					fromIndex += ReadSize;
					// The document body runs past this buffer, so skip over it by offset and start
					// the next read just after it instead of holding it in memory.
					if( (fromIndex + recDoc.m_nDocSize) >= len ){
						  PartStr = null;
						  fromIndex = beginIndex = 0;
						  DocStart += recDoc.m_nDocSize;
						  break;
					}
					DocStart += recDoc.m_nDocSize;
					// After this, beginIndex is the buffer offset just past the document body. The
					// remaining bytes are moved to a new buffer so the next search starts at index
					// 0, in step with DocStart.
					beginIndex += (TagSize + ReadSize + recDoc.m_nDocSize );
					len -= beginIndex;
					TmpPartStr = new byte[PartStr.length - beginIndex];
					System.arraycopy( PartStr, beginIndex, TmpPartStr, 0, TmpPartStr.length );
					PartStr = TmpPartStr;
					fromIndex = beginIndex = 0;
					len = PartStr.length;
				}while(true);
			}
			// The tail read covers the rest of the file, so no later read can complete a partial
			// tag or block. A missing tag here simply consumes the remaining length.
			if( DocStart < FileSize && (FileSize - DocStart) < (620 * 1024) ){
				byte[] outData = new byte[ FileSize - DocStart ];
				SMSFile.m_nOffset = DocStart;
				SMSFile.m_nSize = FileSize - DocStart;
				int SMSStat = hRemoteSMS.ReadFile( SMSFile, outData );
				if( SMSStat != 0 ){
					CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISGetDocString_MT/ReadFile",
						hRemoteSMS.m_errStr, false, null );
					ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
					throw new JPISException( SMSStat, hRemoteSMS.m_errStr );
				}
				if( PartStr ==  null ){
					PartStr = outData;
				}
				else {
					TmpPartStr = new byte[ PartStr.length + outData.length ];
					System.arraycopy( PartStr, 0, TmpPartStr, 0, PartStr.length);
					System.arraycopy( outData, 0, TmpPartStr,
						PartStr.length, outData.length );
					PartStr = TmpPartStr;
				}
				int len = PartStr.length;
				do{
					try{
					beginIndex =
						CPISGeneral.getBinaryStartIndex( PartStr, tagString.getBytes(CImageServer.ISEncoding), fromIndex );
					}
					catch( UnsupportedEncodingException e ){
						String mess = "Encoding not supported :" + e.getMessage();

						CPISGeneral.ErrorLog_MT( 4, -6012,
								"ISGetDocString_MT/getBinaryStartIndex", mess, false, null, e );
						ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
						throw new JPISException(-6012, mess);
					}
					if( beginIndex == -1 ){
						DocStart += len;
						fromIndex = beginIndex = 0;
						break;
					}
					DocStart += beginIndex;
					fromIndex = beginIndex + TagSize;
					recDoc = new JPISRecoverDoc();
					try{
						// Unlike the full-chunk loop, there is no check that ReadSize bytes remain
						// after the tag. A tag near the end of the file makes arraycopy throw, and
						// the outer catch reports it as -1000.
						ReadStr	= new byte[ ReadSize ];
						System.arraycopy( PartStr, fromIndex, ReadStr,
							0, ReadSize );
						CPISGeneral.ConvertByteArrayToRecoveryInfo( ReadStr,
							recDoc, new JPDBRecoverDocData() );
					}
					catch( IOException e ){
						CPISGeneral.ErrorLog_MT( 4, -6012,
							"ISGetDocString_MT/ConvertByteArrayToRecoveryInfo",
							"Exception occured while preparing Recovery info " + e.getMessage(),
							false, null, e );
						ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
						throw new JPISException( -6012,
							"Exception occured while preparing Recovery info " + e.getMessage() );
					}
					str += "" + recDoc.m_nDocIndex + "#" + recDoc.m_nDocSize + "#" + DocStart + ",";
					count += 1;
					DocStart += (  ReadSize + recDoc.m_nDocSize + TagSize );
					beginIndex += (TagSize + ReadSize + recDoc.m_nDocSize );
					// The document ends at or past the end of the file, so the scan stops here.
					// DocStart has already moved past it.
					if(beginIndex >= len)break;
					len -= beginIndex;
					TmpPartStr = new byte[PartStr.length - beginIndex];
					System.arraycopy( PartStr, beginIndex, TmpPartStr, 0,
						TmpPartStr.length );
					PartStr = TmpPartStr;
					len = PartStr.length;
					fromIndex = beginIndex = 0;
				}while(true);
			}
			// DocString receives the accumulated entries and the offset from which a later call
			// can resume. NoOfDocs is narrowed to short.
			DocString.m_strDocString = new String( str );
			DocString.m_nNextDocStart = DocStart;
			NoOfDocs.value = (short )count;
			ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
		}catch( Exception e ){
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode,
				"ISGetDocString_MT/Exception",
				e.getMessage(), false, null, e );
			message = "ISGetDocString_MT/Exception : " + e.getMessage();
			if( hRemoteSMS != null )
				ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
			throw new JPISException( JtsCode, message );
		}catch( Error er ){
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode,
				"ISGetDocString_MT/Error",
				er.getMessage(), false, null, er );
			message = "ISGetDocString_MT/Error : " + er.getMessage();
			if( hRemoteSMS != null )
				ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
			throw new JPISException( JtsCode, message );
		}
	}

	/**********************************************************************
		void ISRenameVolume_MT renames the Volume
	************************************************************************/
	protected static void ISRenameVolume_MT( short VolumeId, int VolBlockId,
		short SiteId, String VolBlockPath, String SiteAddress,
		short PortId, String NewVolumeName, CSMSRqstr handleToSMS, String Version )throws JPISException{

		JPDBString ImgFileName = new JPDBString();
		String message = null;

		try{
			boolean Stat = CPISGeneral.BuildImageFileName( VolumeId, VolBlockId,
			SiteId, (short )0, (short )0, Version, ImgFileName );

			if( !Stat ){
				CPISGeneral.ErrorLog_MT( 3,
				-6001, "ISRenameVolume_MT",
				"Conversion failed while building Image File name", false, null );
				throw new JPISException( -6001,
				"Conversion failed while building Image File name" );
			}
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stt = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath );
			if( Stt != 0 ){
				CPISGeneral.ErrorLog_MT( 3,
				-6001, "ISRenameVolume_MT",
				"Invalid SMS label length", false, null );
					throw new JPISException( -6001, "Invalid SMS label length" );
			}

			short VolBlockHeader;
			// The header length depends on the volume format version. Any version other than 3.0,
			// 3.5 or 4.0 gives 0.
			if( Version.trim().equals( "3.0" ) )
				VolBlockHeader = 112 ;
			else if( Version.trim().equals( "3.5" ) || Version.trim().equals( "4.0" ) )
				VolBlockHeader = 433 ;
			else VolBlockHeader = 0;

			SMSFilePath.value = SMSFilePath.value.concat( ImgFileName.value );
			CSMSFileStruct SMSFile = new CSMSFileStruct();
			// The read covers offset 0 for VolBlockHeader bytes, which is the whole volume block
			// header.
			SMSFile.SetAllAttributes( SMSFilePath.value, SMSLabel.value, 196609,
				(int )0, (int )VolBlockHeader );

			// Version 2.0 files are left untouched, so the rename only rewrites the header for the
			// other versions.
			if( !Version.trim().equals( "2.0" ) ){
				byte[] outData = new byte[VolBlockHeader];
				int SMSStat = handleToSMS.ReadFile( SMSFile, outData );
				if( SMSStat != 0 ){
					CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISRenameVolume_MT/ReadFile",
						handleToSMS.m_errStr, false, null );
					throw new JPISException( SMSStat, "ISRenameVolume_MT/ReadFile : "+
						handleToSMS.m_errStr );
				}

				JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
				try{
					CPISGeneral.ConvertByteArrayToVolBlockInfo( outData, VolBlkInfo, Version );
				}
				catch( IOException e ){
					CPISGeneral.ErrorLog_MT( 3,
					-6012, "ISRenameVolume_MT/ConvertByteArrayToVolBlockInfo",
					"Exception occured while preparing VolBlock info " + e.getMessage(), false, null, e );
					throw new JPISException( -6012,
					"ISRenameVolume_MT/ConvertByteArrayToVolBlockInfo : Exception occured while preparing VolBlock info " +
					e.getMessage() );
				}
				// Only the volume name changes; all other header fields are written back exactly
				// as they were read.
				VolBlkInfo.m_strVolumeName = new String( NewVolumeName );
				SMSFile.SetAllAttributes( SMSFilePath.value, SMSLabel.value, 196610,
					(int )0, (int )VolBlockHeader );
				byte[ ] inData;
				try{
					inData = CPISGeneral.ConvertVolBlockInfoToByteArray( VolBlkInfo, Version );
					// The rebuilt header must be exactly the original length, so the write
					// overwrites only the header and never shifts or touches the data behind it.
					if( Array.getLength(inData) != VolBlockHeader ){
						CPISGeneral.ErrorLog_MT( 3,
							-6001, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray",
							"Recovery info data not build properly", false, null );
						throw new JPISException( -6001,
							"ISRenameVolume_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly" );
					}
				}
				catch( IOException ISExcep ){
					CPISGeneral.ErrorLog_MT( 3,
						-6012, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray",
						"Exception occured while preparing Recovery info data " + ISExcep.getMessage(), false, null, ISExcep );
					throw new JPISException( -6012,
						"ISRenameVolume_MT/ConvertVolBlockInfoToByteArray : " +
						"Exception occured while preparing Recovery info data " + ISExcep.getMessage() );
				}
				// The header is overwritten in place at offset 0 through the caller's connection.
				// This method does not connect or disconnect.
				SMSStat = handleToSMS.WriteFile( SMSFile, inData );
				if( SMSStat != 0 ){
					CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISRenameVolume_MT/WriteFile",
						handleToSMS.m_errStr, false, null );
					throw new JPISException( SMSStat, "ISRenameVolume_MT/WriteFile : "+
						handleToSMS.m_errStr );
				}
			}
		}catch( Exception e ){
		  int JtsCode = -1000;
		  CPISGeneral.ErrorLog_MT( -1000, JtsCode, "ISRenameVolume_MT/Exception",
				e.getMessage(), false, null, e );
		  message = "ISRenameVolume_MT/Exception : " + e.getMessage();
		  throw new JPISException( JtsCode, message );
		}catch( Error er ){
		  int JtsCode = -1000;
		  CPISGeneral.ErrorLog_MT( -1000, JtsCode, "ISRenameVolume_MT/Error",
			er.getMessage(), false, null, er );
		  message = "ISRenameVolume_MT/Error : " + er.getMessage();
		  throw new JPISException( JtsCode, message );
		}
	}
}
