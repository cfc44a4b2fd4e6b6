package ISPack;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Static helpers for document operations on the IS: delete, salvage and full or partial download
 * to a file. Each operation validates its inputs, the server connection and the client site first,
 * logs any failure, and then throws CImageServer.oExcep.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode
{
	
	
	/*-------- Timing Variables --------*/
	public static long time1, time2, time3, time4, time5, time6, time7;
	public static long endtime;
	
	private static int NO_OF_RETRYS = 5;
	
	/**
	 * Private constructor; the class has only static members.
	 */
	private CPISDocumentTxn() {}
	
	// Copies the given file into a per-document debug folder.
	// Used only when ISDumpEnabled is set.
	protected static void createTempDebugFile(String cabinetName, int m_nDocIndex, String FilePathodwebini){
		if(CImageServer.ISDumpEnabled){
			String FileName = new File(FilePathodwebini).getName();
			File dir = new File(CImageServer.PropPath+"ISDocs"+File.separator+m_nDocIndex);
			if(!dir.exists()){
				dir.mkdirs();
			}
			Path from = new File(FilePathodwebini).toPath();
			Path to = new File(dir.getPath()+File.separator+m_nDocIndex+"__"+FileName).toPath();
			try{
		        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
			}catch(IOException e){
				CPISGeneral.ErrorLog(3, -6004, "createTempDebugFile", e.getMessage());
			}
		}
	}
	
	
	/**
	 * The function DeleteDoc is used to delete a document from the IS, 
	 * by specifying IsIndex.
	 * 
	 * @param cabinetName name of the cabinet
	 * @param IsIndex volume id and document index of the document
	 * @throws JPISException
	 */
	

	protected static void DeleteDoc(String cabinetName, JPISIsIndex IsIndex) throws JPISException
	{
		JPDBInteger oSQLStat = new JPDBInteger();

		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "DeleteDoc", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		// The cabinet name is recorded before the remaining checks, so it is already set when a
		// later check fails.
		JPISCabinetName.setCabinetName(cabinetName);
		if (IsIndex == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "DeleteDoc", "Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}
		if (!CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3, -6003, "DeleteDoc", "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite();
		// A client site of zero or below is rejected because the site id is passed to the server
		// for document retrieval.
		if (ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6013, "DeleteDoc", "Invalid Client Site");
			throw CImageServer.oExcep;
		}
		try
		{
			CImageServer.JtsIsrvr.NGOISDeleteDoc(cabinetName, IsIndex.m_sVolumeId, IsIndex.m_nDocIndex, oSQLStat);
			// A JtsException and a non-zero SQL status are both logged and then rethrown as the
			// shared CImageServer.oExcep, so callers see a single exception type.
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "DeleteDoc", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep1)
		{
			int JtsCode = Excep1.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "DeleteDoc", Excep1.errorMsg);
			throw CImageServer.oExcep;
		}
	}

	/**
	 * The function SalvageDoc is used to salvage a deleted document from the IS, 
	 * by specifying IsIndex.  
	 * @param cabinetName name of the cabinet
	 * @param IsIndex volume id and document index of the document
	 * @throws JPISException
	 */

	protected static void SalvageDoc(String cabinetName, JPISIsIndex IsIndex) throws JPISException
	{
		JPDBInteger oSQLStat = new JPDBInteger();

		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "SalvageDoc", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		JPISCabinetName.setCabinetName(cabinetName);
		if (IsIndex == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "SalvageDoc", "Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}
		if (!CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3, -6003, "SalvageDoc", "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if (ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6013, "SalvageDoc", "Invalid Client Site");
			throw CImageServer.oExcep;
		}
		try
		{
			CImageServer.JtsIsrvr.NGOISSalvageDoc(cabinetName, IsIndex.m_sVolumeId, IsIndex.m_nDocIndex, oSQLStat);
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "SalvageDoc", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep1)
		{
			int JtsCode = Excep1.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "SalvageDoc", Excep1.errorMsg);
			throw CImageServer.oExcep;
		}
	}



	/**
	 *This is same as GetDocInfile .. but this function is used for Partial Download
	 * of Document.
	 *PARAMETERS
	 *		IsIndex 
	 *				pointer to JPISIsIndex Object whose attributes :
	 *				m_sVolumeId = volume of the document
	 *				m_nDocIndex = document index; if < 0, UserIndex must be given
	 *		UserIndex
	 *				String specifying the document Index Name
	 *		ReadOffset
	 *				the offset in the document from where download should start. The offset is being
	 *				specified relative to the Doc Start
	 *		ReadSize
	 *				the size in the document u want to download.
	 *		DocFileName
	 *				the name of the file in which image is to be downloaded. 
	 *		oSiteName
	 *				receives the site name returned by the Transaction Server.
	 */
	
	protected static void GetDocPartial(String cabinetName, JPISIsIndex IsIndex,
			String UserIndex,
			int ReadOffset, int ReadSize,
			String DocFileName, JPDBString oSiteName) throws JPISException
	{
		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocPartial", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		JPISCabinetName.setCabinetName(cabinetName);
		if (IsIndex == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocPartial", "Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}
		if (UserIndex == null)
		{
			UserIndex = new String("");
		}
		// A negative document index means the document is looked up by UserIndex instead, so at
		// least one of the two must identify it. A null UserIndex is treated as empty.
		if (IsIndex.m_nDocIndex < 0 && UserIndex.equals(""))
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocPartial", "No valid index passed");
			throw CImageServer.oExcep;
		}
		if (oSiteName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocPartial", "Invalid Output Parameter For SiteName:NULL specified");
			throw CImageServer.oExcep;
		}
		try
		{
			// first operation to check File Validity
			File hFile;
			hFile = new File(DocFileName);
			RandomAccessFile WFile = new RandomAccessFile(hFile, "rw");
			WFile.close();
		}
		catch (NullPointerException Excep2)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocPartial", "FileName cannot be NULL");
			throw CImageServer.oExcep;
		}
		catch (IOException Excep1)
		{
			Excep1.getMessage();
			CPISGeneral.ErrorLog(4, -7000, "GetDocPartial", "Exception while creating the file");
			throw CImageServer.oExcep;
		}
		if (!CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3, -6003, "GetDocPartial", "No connection with Transaction server");
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if (ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6013, "GetDocPartial", "Invalid Client Site");
			throw CImageServer.oExcep;
		}
		JPDBInteger oDocOnRemoteSite = new JPDBInteger();
		JPDBInteger oVolBlockId = new JPDBInteger();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBInteger oDocOffset = new JPDBInteger();
		JPDBInteger oDocSize = new JPDBInteger();
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBShort oRemoteSiteId = new JPDBShort();
		JPDBShort oRemotePortId = new JPDBShort();
		JPDBString oRemoteSiteAdd = new JPDBString();
		JPDBString Version = new JPDBString();
		JPDBShort DocHeader = new JPDBShort();
		JPDBShort VolBlockHeader = new JPDBShort();
		JPDBShort DiskId = new JPDBShort();
		JPDBShort OldVolumeId = new JPDBShort();

		try
		{
			CImageServer.JtsIsrvr.NGOISGetDocument(cabinetName, IsIndex.m_sVolumeId, ClientSite, IsIndex.m_nDocIndex,
				UserIndex, oDocOnRemoteSite, oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oSiteName,
				oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, Version, DocHeader, VolBlockHeader, DiskId, OldVolumeId, oSQLStat);
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "GetDocPartial", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep4)
		{
			int JtsCode = Excep4.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "GetDocPartial", Excep4.errorMsg);
			throw CImageServer.oExcep;
		}
		// A value of 0 means the document is stored on this site and is read through the local
		// volume block; any other value reads it from the remote site's SMS.
		if (oDocOnRemoteSite.value == 0)
		{
			// The range check runs only for documents on this site; a remote partial read is sent
			// without checking ReadOffset plus ReadSize against the document size.
			if (ReadOffset + ReadSize > oDocSize.value)
			{
				CPISGeneral.ErrorLog(3, -6011, "GetDocPartial", "Size to be read exceeds the DocSize");
				throw CImageServer.oExcep;
			}

			// The stored document offset points at its header, so DocHeader is skipped before
			// adding the caller's offset. Example: stored offset 1000, header 64, ReadOffset 200
			// gives a read start of 1264.
			oDocOffset.value += DocHeader.value + ReadOffset;
			try
			{
				CPISIOInterface.ISGetDocInFile(IsIndex, ClientSite, oVolBlockId.value,
					oVolBlockPath.value, ReadSize, oDocOffset.value, DocFileName, OldVolumeId.value, 
					DiskId.value, Version.value);
			}
			catch (JPISException ISExcep)
			{
				throw ISExcep;
			}
		}
		else
		{
			// Same offset arithmetic as the local branch: header length plus caller offset added
			// to the stored document offset.
			oDocOffset.value += DocHeader.value + ReadOffset;
			try
			{
				CPISIOInterface.ISGetRemoteDocInFile(IsIndex, oRemoteSiteId.value,
						oRemoteSiteAdd.value, oRemotePortId.value,
						oVolBlockId.value, oVolBlockPath.value, ReadSize,
						oDocOffset.value, DocFileName, OldVolumeId.value,
						DiskId.value, Version.value);
			}
			catch (JPISException ISExcep1)
			{
				throw ISExcep1;
			}

		}
	}


	/**
	 *The function gets the document from the IS and puts it into the file. 
	 *		IsIndex 
	 *				pointer to JPISIsIndex Object whose attributes :
	 *				m_sVolumeId = volume of the document
	 *				m_nDocIndex = document index; if < 0, UserIndex must be given
	 *		DocFileName
	 *				the name of the file in which image is to be downloaded. 
	 *		oSiteName
	 *				receives the site name returned by the Transaction Server.
	 */
	
	protected static void GetDocInFile(String cabinetName, JPISIsIndex IsIndex, String UserIndex, String DocFileName, JPDBString oSiteName) throws JPISException
	{
		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocInFile", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		JPISCabinetName.setCabinetName(cabinetName);
		if (IsIndex == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocInFile", "Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}
		if (UserIndex == null)
		{
			UserIndex = new String("");
		}
		if (IsIndex.m_nDocIndex < 0 && UserIndex.equals(""))
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocInFile", "No valid index passed");
			throw CImageServer.oExcep;
		}
		if (oSiteName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocInFile", "Invalid Output Parameter For SiteName:NULL specified");
			throw CImageServer.oExcep;
		}
		if (!CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3, -6003, "GetDocInFile", "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if (ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6013, "GetDocInFile", "Invalid Client Site");
			throw CImageServer.oExcep;
		}
		// Unlike GetDocPartial, a whole-document read also requires a valid SMS connection before
		// querying the Transaction Server.
		if (CPISGeneral.ValidateSMS() == false)
			throw CImageServer.oExcep;

		JPDBInteger oDocOnRemoteSite = new JPDBInteger();
		JPDBInteger oVolBlockId = new JPDBInteger();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBInteger oDocOffset = new JPDBInteger();
		JPDBInteger oDocSize = new JPDBInteger();
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBShort oRemoteSiteId = new JPDBShort();
		JPDBShort oRemotePortId = new JPDBShort();
		JPDBString oRemoteSiteAdd = new JPDBString();
		JPDBString Version = new JPDBString();
		JPDBShort DocHeader = new JPDBShort();
		JPDBShort VolBlockHeader = new JPDBShort();
		JPDBShort DiskId = new JPDBShort();
		JPDBShort OldVolumeId = new JPDBShort();

		try
		{
			CImageServer.JtsIsrvr.NGOISGetDocument(cabinetName, IsIndex.m_sVolumeId, ClientSite, IsIndex.m_nDocIndex, UserIndex,
				oDocOnRemoteSite, oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oSiteName, 
				oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, Version, DocHeader, VolBlockHeader, DiskId, OldVolumeId, oSQLStat);
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "GetDocInFile", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep3)
		{
			int JtsCode = Excep3.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "GetDocInFile", Excep3.errorMsg);
			throw CImageServer.oExcep;
		}
		if (oDocOnRemoteSite.value == 0)
		{
			// A whole-document read starts just past the header and uses the size returned by the
			// Transaction Server as the read length.
			oDocOffset.value += DocHeader.value;
			int ReadSize = oDocSize.value;
			try
			{
				CPISIOInterface.ISGetDocInFile(IsIndex, ClientSite, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value,
						DocFileName, OldVolumeId.value, DiskId.value, Version.value);
			}
			catch (JPISException ISExcep)
			{
				throw ISExcep;
			}
		}
		else
		{
			oDocOffset.value += DocHeader.value;
			int ReadSize = oDocSize.value;
			try
			{
				boolean BError = false;
				short port = 0;
				String tempstr1, tempstr2;

				// SMS address configured for the remote site overrides the one from the Transaction Server
				tempstr1 = CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
				tempstr2 = CImageServer.readIniForSMS("SMSPort", oRemoteSiteId.value, cabinetName);
				try
				{
					// An empty or non-numeric port string throws NumberFormatException, which only
					// marks BError so the fallback address is chosen instead of failing the call.
					port = Short.parseShort(tempstr2);
				}
				catch(NumberFormatException e)
				{
					BError = true;
				}

				if (!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError)
				{
					CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
					CPISIOInterface.ISGetRemoteDocInFile(IsIndex, oRemoteSiteId.value,
						tempstr1, port,
						oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, DocFileName, OldVolumeId.value, DiskId.value, Version.value);
				}
				else
				{
					CPISIOInterface.ISGetRemoteDocInFile(IsIndex, oRemoteSiteId.value,
						oRemoteSiteAdd.value, oRemotePortId.value,
						oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, DocFileName, OldVolumeId.value, DiskId.value, Version.value);
				}
			}
			catch (JPISException ISExcep)
			{
				throw ISExcep;
			}
		}
	}

	/*************		D E P R E C A T E D			***************/
	public static void ReplicateDocument(String cabinetName, JPISIsIndex IsIndex, short ReplicaSite, JPDBString SiteName) throws JPISException
	{
		CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "This call is no longer Supported.");
		throw new JPISException(-6001, "This call is no longer Supported.");
	}
	/*************		D E P R E C A T E D			***************/
	public static void ReplicateDocumentWithConnection(String cabinetName, JPISIsIndex IsIndex, short ReplicaSite, CSMSRqstr hRemoteSMS, JPDBString SiteName) throws JPISException
	{
		CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "This call is no longer Supported.");
		throw new JPISException(-6001, "This call is no longer Supported.");
	}

}
