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

/**
 * Static helpers that, among others, read image documents and volume blocks from SMS
 * storage, scan them for document tags, and rewrite volume block attributes such as
 * name, size and replicate type.
 */
public class CPISIOInterface implements JPISErrors,JPISConstants,SMSfOpenMode
{

  /***************************************************************************
    Function    : 	ISGetDocString

    Description : 	Scans the volume block from DocStart for document tags,
                  reads the recovery info of each document found and
                  builds a string of "index#size#offset," entries.
                  The block is read in large sections; the remainder
                  at the end of the block is read in one last section.
 ***************************************************************************/
    protected static void ISGetDocString(String SMSLabel, String SMSFilePath, int DocStart,
                    int FileSize, JPISGetDocString DocString, JPDBShort NoOfDocs)
            throws JPISException
    {
        int SMSStat, count = 0, TagSize = 5, beginIndex = 0, fromIndex = 0;
        boolean validOffset = false;
        byte[] PartStr = null, ReadStr = null, TmpPartStr = null;
        byte[] outData = null;
        int ReadSize = 960;
        CSMSFileStruct SMSFile = new CSMSFileStruct();
        String docInfo = new String();
        String tagString = new String("ISDOC");

        // The block is opened in the read mode; the same value is used for the reads in the other
        // methods.
        SMSFile.SetFileAttributes(SMSFilePath,SMSLabel,196609);

		// Full 634880-byte sections are read while at least that much remains; anything shorter is
		// left for the final read below.
		while(DocStart<FileSize && (FileSize-DocStart) >= 634880)
		{
			outData = new byte[634880];
			SMSFile.m_nSize = 634880;
			SMSFile.m_nOffset = DocStart;

			SMSStat = CImageServer.hSMS.ReadFile(SMSFile,outData);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISGetDocString/ReadFile", CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep ;
			}
			if(PartStr== null)
				PartStr = outData;
			else
			{
				TmpPartStr = new byte[(PartStr.length + outData.length)];
				System.arraycopy(PartStr,0,TmpPartStr,0,PartStr.length);
				System.arraycopy(outData,0,TmpPartStr,PartStr.length,outData.length);

				PartStr = TmpPartStr;
			}
			int len = PartStr.length;
			while(true)
			{
				try
				{
					beginIndex = CPISGeneral.getBinaryStartIndex(PartStr,tagString.getBytes(CImageServer.ISEncoding),fromIndex);
				}
				catch(UnsupportedEncodingException e)
				{
					CPISGeneral.ErrorLog(1, SMSStat, "ISGetDocString/ReadFile","Encoding not supported :"+e.getMessage());
					throw CImageServer.oExcep;
				}
				if(beginIndex == -1)		//Substring not found in the byte array.
				{
					// A miss keeps the last TagSize-1 bytes unaccounted: DocStart advances by
					// len-4 but PartStr is dropped, so a tag split across two reads is not
					// reassembled; the next read starts at the new DocStart instead.
					DocStart += (len-TagSize+1);
					PartStr = null;
					fromIndex = beginIndex = 0;
					break;
				}
				fromIndex = beginIndex+TagSize;	//set from index for next call to getBinaryStartIndex
				// DocStart tracks the absolute block offset of the tag so it can be reported as
				// the document offset; it stays in step with beginIndex only while PartStr starts
				// at DocStart's old value.
				DocStart += beginIndex;
				// A tag whose 960-byte recovery info does not fit in the buffer is dropped with
				// the buffer; DocStart already points at the tag, so the next read starts there
				// and sees the tag and its info whole.
				if((fromIndex+ReadSize) > len)
				{
					fromIndex = beginIndex = 0;
					PartStr= null;
					break;
				}
				JPISRecoverDoc recDoc = new JPISRecoverDoc();
				try
				{
					ReadStr = new byte[ReadSize];
					System.arraycopy(PartStr,fromIndex,ReadStr,0,ReadSize);
					CPISGeneral.ConvertByteArrayToRecoveryInfo(ReadStr, recDoc,new JPDBRecoverDocData());
				}
				catch (IOException e)
				{
					CPISGeneral.ErrorLog(3, -6012, "ISGetDocString/ConvertByteArrayToRecoveryInfo", "Exception occured while preparing Recovery info " + e.getMessage());
					throw CImageServer.oExcep;
				}
				docInfo=docInfo.concat(recDoc.m_nDocIndex + "#" + recDoc.m_nDocSize + "#" + DocStart + ",");
				count++;
				// DocStart now points past the tag and the 960-byte recovery info, i.e. at the
				// first byte of the document body.
				DocStart += (TagSize+ReadSize); // skip the tag and the recovery info
				fromIndex+=(ReadSize);			// Move the index to next data.
				// If the document body runs past the buffered data, the whole body is skipped by
				// offset and the buffer dropped, so the next 634880-byte read starts right after
				// this document.
				if(fromIndex+recDoc.m_nDocSize >= len)
				{
					PartStr = null;
					fromIndex = beginIndex = 0;
					DocStart += recDoc.m_nDocSize;
					break;
				}
				DocStart+=(recDoc.m_nDocSize);
				// beginIndex becomes the buffer index just after this document; e.g. tag at 100,
				// size 2000 gives 100+5+960+2000 = 3065, and the buffer is trimmed to start there.
				beginIndex +=(TagSize+ReadSize+recDoc.m_nDocSize);
				len-=(beginIndex);
				TmpPartStr = new byte[(PartStr.length-beginIndex)];
				System.arraycopy(PartStr,beginIndex,TmpPartStr,0,TmpPartStr.length);
				PartStr = TmpPartStr;
				fromIndex = 0;
				beginIndex = 0;
				len = PartStr.length;
			}
		}
		// The tail of the block, shorter than one section, is read in one go and scanned to the
		// end.
		if(DocStart<FileSize && (FileSize-DocStart) < 634880)		//remaining data
		{
			outData = new byte[(FileSize-DocStart)];
			SMSFile.m_nOffset = DocStart;
			SMSFile.m_nSize = FileSize-DocStart;

			SMSStat = CImageServer.hSMS.ReadFile(SMSFile,outData);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISGetDocString/ReadFile", CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep ;
			}
			if(PartStr == null)
				PartStr = outData;
			else
			{
				TmpPartStr = new byte[(PartStr.length + outData.length)];
				System.arraycopy(PartStr,0,TmpPartStr,0,PartStr.length);
				System.arraycopy(outData,0,TmpPartStr,PartStr.length,outData.length);
				PartStr = TmpPartStr;
			}
			int len = PartStr.length;
			while(true)
			{
				try
				{
					beginIndex = CPISGeneral.getBinaryStartIndex(PartStr,tagString.getBytes(CImageServer.ISEncoding),fromIndex);
				}
				catch(UnsupportedEncodingException e)
				{
					CPISGeneral.ErrorLog(1, SMSStat, "ISGetDocString/ReadFile","Encoding not supported :"+e.getMessage());
					throw CImageServer.oExcep;
				}
				if(beginIndex == -1)		//Substring not found in the byte array.
				{
					// In the last section nothing follows, so the whole remainder is counted as
					// scanned and DocStart ends at FileSize.
					DocStart += len;
					fromIndex = beginIndex = 0;
					break;
				}
				DocStart += beginIndex;
				fromIndex=(beginIndex+TagSize);
				JPISRecoverDoc recDoc = new JPISRecoverDoc();
				try
				{
					ReadStr = new byte[ReadSize];
					// This copy assumes the tail holds the full 960-byte recovery info after the
					// tag; a shorter remainder makes arraycopy throw.
					System.arraycopy(PartStr,fromIndex,ReadStr,0,ReadSize);
					CPISGeneral.ConvertByteArrayToRecoveryInfo(ReadStr, recDoc,new JPDBRecoverDocData());
				}
				catch (IOException e)
				{
					CPISGeneral.ErrorLog(3, -6012, "ISGetDocString/ConvertByteArrayToRecoveryInfo", "Exception occured while preparing Recovery info " + e.getMessage());
					throw CImageServer.oExcep;
				}
				docInfo=docInfo.concat(recDoc.m_nDocIndex + "#" + recDoc.m_nDocSize + "#" + DocStart + ",");
				count++;
				DocStart+=(ReadSize+recDoc.m_nDocSize+TagSize); // DocStart will be the startPos for new Doc
				beginIndex +=(TagSize + ReadSize+recDoc.m_nDocSize);
				// Once the document body reaches the end of the tail buffer the scan stops;
				// DocStart may then lie past FileSize if the stored size exceeds the data.
				if(beginIndex >= len)
					break;
				else
				{
					len-=(beginIndex);
					TmpPartStr = new byte[(PartStr.length-beginIndex)];
					System.arraycopy(PartStr,beginIndex,TmpPartStr,0,TmpPartStr.length);
					PartStr = TmpPartStr;
					len = PartStr.length;
					fromIndex = beginIndex = 0;
				}
			}
		}
	// Entries are "index#size#offset," with a trailing comma; NoOfDocs is narrowed to short, so
	// counts above 32767 wrap.
	DocString.m_strDocString = new String(docInfo);
	// The caller can resume scanning from this offset, which points after the last document or
	// scanned byte.
	DocString.m_nNextDocStart = DocStart;
	NoOfDocs.value = (short)count;
    }

	/***************************************************************************
	 Function 	 :  ISRenameVolume
	 Description :  Sets the volume name in the recovery info of the volume block.
	 ***************************************************************************/
	protected static void ISRenameVolume(short VolumeId, int VolBlockId, short SiteId,
			String VolBlockPath, String SiteAddress, short PortId, String NewVolumeName,
			CSMSRqstr handleToSMS, String Version) throws JPISException
	{
		JPDBString ImgFileName = new JPDBString();
		if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, (short) 0, (short) 0, Version, ImgFileName))
		{
			CPISGeneral.ErrorLog(3,-6001,"ISRenameVolume","Conversion failed while building Image File name");
			throw CImageServer.oExcep;
		}
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
		if(Stat != 0)
		{
			CPISGeneral.ErrorLog(3,-6001,"ISRenameVolume","Invalid SMS label length");
			throw CImageServer.oExcep;
		}
		// Only versions 3.0 and 3.5 have a header size; other versions keep 0 and, apart from 2.0,
		// read and write a zero-length header.
		short VolBlockHeader = 0;
		if (Version.trim().equals("3.0"))
		{
			VolBlockHeader = 112;
		}
		else if (Version.trim().equals("3.5"))
		{
			VolBlockHeader = 433;
		}
		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
		CSMSFileStruct SMSFile = new CSMSFileStruct();
		SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);

		short ClientSite = CImageServer.oClientSite.getClientSite();
		// Only a negative client site counts as not connected here, while ISChangeVolBlockSize
		// also rejects 0.
		if(ClientSite < 0)
		{
			CPISGeneral.ErrorLog(3, -6013, "ISRenameVolume", "Client not connected to SMS");
			throw CImageServer.oExcep;
		}
		else
		{
			// Version 2.0 volume blocks keep no volume block info, so nothing is rewritten.
			if(Version.trim().equals("2.0"))
				return;
			byte[] outData = new byte[(int)VolBlockHeader];
			int SMSStat = handleToSMS.ReadFile(SMSFile, outData);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISRenameVolume/ReadFile", handleToSMS.m_errStr);
				throw CImageServer.oExcep;
			}
			JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
			try
			{
				CPISGeneral.ConvertByteArrayToVolBlockInfo(outData, VolBlkInfo, Version);
			}
			catch (IOException e)
			{
				CPISGeneral.ErrorLog(3, -6012, "ISRenameVolume/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info " + e.getMessage());
				throw CImageServer.oExcep;
			}
			VolBlkInfo.m_strVolumeName = new String(NewVolumeName);

			// Now open the same for write purpose.
			SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, 0, VolBlockHeader);
			byte[] inData = null;
			try
			{
				inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo, Version);
				// The rebuilt header must be exactly the length read, or it would overwrite the
				// start of the document data or leave old bytes behind.
				if(Array.getLength(inData) != VolBlockHeader)
				{
					CPISGeneral.ErrorLog(3, -6001, "ISRenameVolume/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly");
					throw CImageServer.oExcep;
				}
			}
			catch (IOException ISExcep)
			{
				CPISGeneral.ErrorLog(3, -6012, "ISRenameVolume/ConvertVolBlockInfoToByteArray", "Exception occured while preparing Recovery info data " + ISExcep.getMessage());
				throw CImageServer.oExcep;
			}
			SMSStat = handleToSMS.WriteFile(SMSFile, inData);
			if (SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISRenameVolume/WriteFile", handleToSMS.m_errStr);
				throw CImageServer.oExcep;
			}
		}
	}

	/***************************************************************************
	 Function    : ISChangeVolBlockSize
	 Description : Sets the volume block size in the recovery info of the
	 volume block.
	 ***************************************************************************/
	protected static void ISChangeVolBlockSize(short VolumeId, int VolBlockId, short SiteId,
			String VolBlockPath, String SiteAddress, short PortId, short NewVolBlockSize,
 			CSMSRqstr handleToSMS, String Version) throws JPISException
	{
		JPDBString ImgFileName = new JPDBString();
		if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, (short) 0, (short) 0, Version, ImgFileName))
		{
			CPISGeneral.ErrorLog(3, -6001, "ISChangeVolBlockSize", "Conversion failed while building Image File name");
			throw CImageServer.oExcep;
		}
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
		if(Stat != 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "ISChangeVolBlockSize", "Invalid SMS label length");
			throw CImageServer.oExcep;
		}
		short VolBlockHeader = 0;
		if (Version.trim().equals("3.0"))
		{
			VolBlockHeader = 112;
		}
		else if (Version.trim().equals("3.5"))
		{
			VolBlockHeader = 433;
		}
		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
		CSMSFileStruct SMSFile = new CSMSFileStruct();
		SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);

		short ClientSite = CImageServer.oClientSite.getClientSite();
		// Unlike the rename and replicate-type methods, a client site of 0 is also refused here.
		if(ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3,-6013,"ISChangeVolBlockSize","Client not connected to SMS");
			throw CImageServer.oExcep;
		}
		else
		{
			if(Version.trim().equals("2.0"))
				return;
			byte[] outData = new byte[(int)VolBlockHeader];
			int SMSStat = handleToSMS.ReadFile(SMSFile, outData);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1,SMSStat,"ISChangeVolBlockSize/ReadFile",handleToSMS.m_errStr);
				throw CImageServer.oExcep;
			}
			JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
			try
			{
				CPISGeneral.ConvertByteArrayToVolBlockInfo(outData,VolBlkInfo, Version);
			}
			catch (IOException e)
			{
				CPISGeneral.ErrorLog(3,-6012,"ISChangeVolBlockSize/ConvertByteArrayToVolBlockInfo","Exception occured while preparing VolBlock info "+e.getMessage());
				throw CImageServer.oExcep;
			}
			// Only the block size changes; every other header field is written back as read.
			VolBlkInfo.m_sVolBlockSize = NewVolBlockSize;

			SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, 0, VolBlockHeader);
			byte[] inData = null;
			try
			{
				inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo, Version);
				// The rebuilt header must match the read length so the write covers exactly the
				// header and nothing past it.
				if(Array.getLength(inData) != VolBlockHeader)
				{
					CPISGeneral.ErrorLog(3,-6001,"ISChangeVolBlockSize/ConvertVolBlockInfoToByteArray","Recovery info data not build properly");
					throw CImageServer.oExcep;
				}
			}
			catch (IOException ISExcep)
			{
				CPISGeneral.ErrorLog(3,-6012,"ISChangeVolBlockSize",
									"Exception occured while preparing Recovery info data " + ISExcep.getMessage());
				throw CImageServer.oExcep;
			}
			SMSStat = handleToSMS.WriteFile(SMSFile,inData);
			if (SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISChangeVolBlockSize/WriteFile", handleToSMS.m_errStr);
				throw CImageServer.oExcep;
			}
		}
	}

	/***************************************************************************
	 Function    : ISChangeReplicateType
	 Description : Sets the replicate type in the recovery info of the
	 volume block.
	 ***************************************************************************/
	protected static void ISChangeReplicateType(short VolumeId, int VolBlockId,
			short SiteId, String VolBlockPath, String SiteAddress, short PortId,
			char NewReplicateType, CSMSRqstr handleToSMS, String Version) throws JPISException
	{
		JPDBString ImgFileName = new JPDBString();
		if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, (short) 0, (short) 0, Version, ImgFileName))
		{
			CPISGeneral.ErrorLog(3, -6001, "ISChangeReplicateType",
                                                        "Conversion failed while building Image File name");
			throw CImageServer.oExcep;
		}
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
		if(Stat != 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "ISChangeReplicateType", "Invalid SMS label length");
			throw CImageServer.oExcep;
		}
		short VolBlockHeader = 0;
		if (Version.trim().equals("3.0"))
		{
			VolBlockHeader = 112;
		}
		else if (Version.trim().equals("3.5"))
		{
			VolBlockHeader = 433;
		}
		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
		CSMSFileStruct SMSFile = new CSMSFileStruct();
		SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);

		short ClientSite = CImageServer.oClientSite.getClientSite();
		if(ClientSite < 0)
		{
			CPISGeneral.ErrorLog(3, -6013, "ISChangeReplicateType", "Client not connected to SMS");
			throw CImageServer.oExcep;
		}
		else
		{
			if(Version.trim().equals("2.0"))
				return;
			byte[] outData = new byte[(int)VolBlockHeader];
			int SMSStat = handleToSMS.ReadFile(SMSFile, outData);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISChangeReplicateType/ReadFile", handleToSMS.m_errStr);
				throw CImageServer.oExcep;
			}
			JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
			try
			{
				CPISGeneral.ConvertByteArrayToVolBlockInfo(outData, VolBlkInfo, Version);
			}
			catch (IOException e)
			{
				CPISGeneral.ErrorLog(3, -6012, "ISChangeReplicateType/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info " + e.getMessage());
				throw CImageServer.oExcep;
			}
			// Only the replicate type changes; the rest of the header is written back unchanged.
			VolBlkInfo.m_cReplicateType = NewReplicateType;

			SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, 0, VolBlockHeader);
			byte[] inData = null;
			try
			{
				inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo,Version);
				// A length mismatch is refused before writing, so a wrongly built header never
				// reaches storage.
				if(Array.getLength(inData) != VolBlockHeader)
				{
					CPISGeneral.ErrorLog(3, -6001, "ISChangeReplicateType/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly");
					throw CImageServer.oExcep;
				}
			}
			catch (IOException ISExcep)
			{
				CPISGeneral.ErrorLog(3, -6012, "ISChangeReplicateType/ConvertVolBlockInfoToByteArray", "Exception occured while preparing recovery info data " + ISExcep.getMessage());
				throw CImageServer.oExcep;
			}
	    		SMSStat = handleToSMS.WriteFile(SMSFile,inData);
	  		if (SMSStat != 0)
	  		{
				CPISGeneral.ErrorLog(1,SMSStat,"ISChangeReplicateType/WriteFile",handleToSMS.m_errStr);
	    			throw CImageServer.oExcep;
	  		}
		}
	}
}
