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
import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBChar;
import java.io.ByteArrayOutputStream;
import Jdts.Client.JtsConnection;
import ISPack.ISUtil.JPISBoolean;
import ISPack.ISUtil.JPISDocRepStat;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBISSite;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;
import java.util.Properties;
import java.io.OutputStream;
import java.io.FileInputStream;
import org.apache.commons.io.IOUtils;
import com.newgen.niplj.fileformat.Tif6;
import com.newgen.niplj.generic.NGIMException;
import com.newgen.niplj.wrapper.PDF;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import com.newgen.niplj.io.RandomInputStream;
import com.newgen.niplj.wrapper.PDFImageExtract;
import Jdts.DataObject.JPDBLong;

/**
 * Static helpers for document operations on the IS: delete, salvage and full or partial download
 * to a file. Each operation validates its inputs, the server connection and the client site first,
 * logs any failure, and then throws CImageServer.oExcep.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode
{
	
	
	/*-------- Timing Variables --------*/
	/**
	 * Shared by every call in the process, so with concurrent calls the logged intervals can mix
	 * values from different requests.
	 */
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

	/**
	 * Static document operations against the transaction server (JtsIsrvr) and the SMS I/O layer.
	 * Every failure is logged through CPISGeneral.ErrorLog and then surfaces as the shared
	 * CImageServer.oExcep, not a new exception per call.
	 */
	/**
	 * Reads one page of a document into Buf. Either a non-negative IsIndex.m_nDocIndex or a
	 * non-empty UserIndex must be given; PageNo starts at 1. Throws before any server call if a
	 * parameter, the server connection, the client site or the SMS check fails.
	 */
	static	protected void	GetPage(	String cabinetName,
										JPISIsIndex IsIndex, String UserIndex,
										int PageNo,
										ByteArrayOutputStream Buf)	throws JPISException
	{

		// Validating parameters.
		if ( cabinetName == null )
		{
			CPISGeneral.ErrorLog(	3, -6001,
									"GetPage",
									"Invalid cabinetName specified");
			throw	CImageServer.oExcep;
		}
		// The cabinet name is stored statically before the remaining checks, so a later validation
		// failure still leaves it set.
		JPISCabinetName.setCabinetName(cabinetName);

		if ( IsIndex == null )
		{
			CPISGeneral.ErrorLog(	3, -6001,
									"GetPage", "Invalid IsIndex specified");
			throw	CImageServer.oExcep;
		}
		if ( UserIndex == null )
		{
			// A null UserIndex is treated as empty so the combined index check below can call
			// equals on it.
			UserIndex = new String("");
		}
		// Rejected only when both identifiers are missing; a negative doc index is accepted if a
		// user index is supplied.
		if	( (IsIndex.m_nDocIndex < 0) && (UserIndex.equals("")) )
		{
			CPISGeneral.ErrorLog(	3, -6001,
									"GetPage", "No valid index passed");
			throw	CImageServer.oExcep;
		}
		if ( PageNo <= 0 )
		{
			CPISGeneral.ErrorLog(	3, -6001,
									"GetPage",
									"Page number requested is not valid. It should be greater than 0");
			throw	CImageServer.oExcep;
		}
		if ( Buf == null )
		{
			CPISGeneral.ErrorLog(	3, -6001,
									"GetPage",
									"Invalid Output Parameter For Buf:NULL specified");
			throw	CImageServer.oExcep;
		}
					
		if ( CImageServer.JtsIsrvr.getConnectionStatus() == false )
		{
			CPISGeneral.ErrorLog(	3, -6003,
									"GetPage", "No connection with Transaction Server");
			throw	CImageServer.oExcep;
		}
		short	ClientSite = CImageServer.oClientSite.getClientSite();
		if ( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog(	3, -6013,
									"GetPage", "Invalid Client Site");
			throw	CImageServer.oExcep;
		}


		// VALIDATES WHETHER SMS ARE UP OR NOT
		if(!CPISGeneral.ValidateSMS())
		{
			throw	CImageServer.oExcep;
		}


		JPDBInteger		oDocOnRemoteSite	= new JPDBInteger();
		JPDBInteger		oVolBlockId			= new JPDBInteger();
		JPDBString		oVolBlockPath		= new JPDBString();
		JPDBInteger		oDocOffset			= new JPDBInteger();
		JPDBInteger		oDocSize			= new JPDBInteger();
		JPDBInteger		oSQLStat			= new JPDBInteger();
		JPDBShort		oRemoteSiteId		= new JPDBShort();
		JPDBShort		oRemotePortId		= new JPDBShort();
		JPDBString		oRemoteSiteAdd		= new JPDBString();
		JPDBString		oSiteName		= new JPDBString();
		JPDBString		Version						= new JPDBString();
		JPDBShort		DocHeader					= new JPDBShort();
		JPDBShort		VolBlockHeader				= new JPDBShort();
		JPDBShort		DiskId						= new JPDBShort();
		JPDBShort		OldVolumeId					= new JPDBShort();


		// Called Transaction routine to retrieve document information
		// from the server.
		try
		{
			CImageServer.JtsIsrvr.NGOISGetDocument(
													cabinetName,
													IsIndex.m_sVolumeId,		ClientSite,
													IsIndex.m_nDocIndex,
													UserIndex, 
													oDocOnRemoteSite,			oVolBlockId,
													oVolBlockPath,				oDocOffset,
													oDocSize,					oSiteName,
													oRemoteSiteId,				oRemoteSiteAdd,
													oRemotePortId,				Version,
													DocHeader,					VolBlockHeader,
													DiskId,						OldVolumeId,
													oSQLStat
													);
			// A non-zero status from the server is treated as failure even though no JtsException
			// was raised.
			if ( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "GetPage", oSQLStat.errorMsg);
				throw	CImageServer.oExcep;
			}
		}
		catch ( JtsException Excep )
		{
			int	JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "GetPage", Excep.errorMsg);
			throw CImageServer.oExcep;
		}


		// If the document is on a remote site, the page is read through the
		// remote site's SMS, otherwise through the client site's SMS.
		if ( oDocOnRemoteSite.value == 0 )
		{
			// The stored offset points at the document header; adding DocHeader makes the read
			// start at the document data. For example, offset 4096 with a 512 header reads from
			// 4608.
			oDocOffset.value += DocHeader.value;
			int	ReadSize = oDocSize.value;
			
			// An SMS address configured for the site overrides the one from the server.
			boolean BError = false;
			short port = 0;
			// The configured IP and port are looked up for the client site here, whereas the
			// remote branch looks them up for oRemoteSiteId.
			String tempstr1 = CImageServer.readIniForSMS("SMSIp",ClientSite,cabinetName);
			String tempstr2 = CImageServer.readIniForSMS("SMSPort",ClientSite,cabinetName);
			try
			{
				// A port that is not a valid short, such as "70000" or "abc", sets BError and
				// falls back to the server-supplied address.
				port = Short.parseShort(tempstr2);	
			}
			catch(NumberFormatException e)
			{
				BError = true;
			}
			// The configured address is used only when both entries are non-empty and the port
			// parsed; otherwise the address and port from NGOISGetDocument are used.
			if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError)
			{
				try
				{
					CPISIOInterface.ISGetPage(
												IsIndex,ClientSite,
												oRemoteSiteAdd.value,oRemotePortId.value,
												oVolBlockId.value,oVolBlockPath.value,
												ReadSize,oDocOffset.value,PageNo,Buf,
												OldVolumeId.value,DiskId.value,Version.value);
				}
				catch(JPISException ISExcep)
				{
					throw	ISExcep;
				}
			}
			else
			{
				CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
				try
				{
					CPISIOInterface.ISGetPage(
												IsIndex,ClientSite,
												tempstr1,port,
												oVolBlockId.value,oVolBlockPath.value,
												ReadSize,oDocOffset.value,PageNo,Buf,
												OldVolumeId.value,DiskId.value,Version.value);
				}
				catch(JPISException ISExcep)
				{
					throw	ISExcep;
				}
			}

		}
		else
		{
			// Same header adjustment as the local branch; only the site id used for the lookup and
			// the read differs.
			oDocOffset.value += DocHeader.value;
			int	ReadSize = oDocSize.value;
			// An SMS address configured for the site overrides the one from the server.
			boolean BError = false;
			short port = 0;
			String tempstr1 = CImageServer.readIniForSMS("SMSIp",oRemoteSiteId.value,cabinetName);
			String tempstr2 = CImageServer.readIniForSMS("SMSPort",oRemoteSiteId.value,cabinetName);
			try
			{
				port = Short.parseShort(tempstr2);	
			}
			catch(NumberFormatException e)
			{
				BError = true;
			}
			if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError)
			{
				try
				{
					CPISIOInterface.ISGetPage(
												IsIndex,oRemoteSiteId.value,
												oRemoteSiteAdd.value,oRemotePortId.value,
												oVolBlockId.value,oVolBlockPath.value,
												ReadSize,oDocOffset.value,PageNo,Buf,
												OldVolumeId.value,DiskId.value,Version.value);
				}
				catch(JPISException ISExcep)
				{
					throw	ISExcep;
				}
			}
			else
			{
				CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
				try
				{
					CPISIOInterface.ISGetPage(
												IsIndex,oRemoteSiteId.value,
												tempstr1,port,
												oVolBlockId.value,oVolBlockPath.value,
												ReadSize,oDocOffset.value,PageNo,Buf,
												OldVolumeId.value,DiskId.value,Version.value);
				}
				catch(JPISException ISExcep)
				{
					throw	ISExcep;
				}
			}
		}
	}

	
	
	/**
	 * Copies a document to ReplicaSite through the already-open SMS connection hRemoteSMS. If the
	 * replica needs new volume blocks, they are created first. The document is then written and
	 * finalised on the server. LockBy and ProcId are output holders passed through to the server
	 * calls.
	 */
	public static void ReplicateDocumentWithConnection(	String				cabinetName,
														JPISIsIndex			IsIndex,
														short				ReplicaSite,
														CSMSRqstr			hRemoteSMS,
														int					UserId,
														JPDBString			SiteName,
														JPDBInteger			LockBy,
														JPDBShort			ProcId
												)
			throws	JPISException
	{
	// Holds the id of the last volume block created on the replica, which the server needs when it
	// is asked to retry the placement.
	int	lVolBlockId	= -1;
	
	if ( cabinetName == null )
	{
		CPISGeneral.ErrorLog(	3, -6001,
								"ReplicateDocumentWithConnection",
								"Invalid cabinetName specified");
		throw CImageServer.oExcep;
	}
	if ( IsIndex == null )
	{
		CPISGeneral.ErrorLog(	3, -6001,
								"ReplicateDocumentWithConnection",
								"Invalid IsIndex specified");
		throw	CImageServer.oExcep;
	}
	if ( ReplicaSite <= 0 )
	{
		CPISGeneral.ErrorLog(	3, -6001,
								"ReplicateDocumentWithConnection",
								"Invalid ReplicaSite specified");
		throw	CImageServer.oExcep;
	}
	if ( SiteName == null )
	{
		CPISGeneral.ErrorLog(	3, -6001,
								"ReplicateDocumentWithConnection",
								"Invalid Output Parameter For SiteName:NULL specified");
		throw	CImageServer.oExcep;
	}
	if ( LockBy == null )
	{
		CPISGeneral.ErrorLog(	3, -6001,
								"ReplicateDocumentWithConnection",
								"Invalid Output Parameter For LockBy:NULL specified");
		throw	CImageServer.oExcep;
	}
	if ( ProcId == null )
	{
		CPISGeneral.ErrorLog(	3, -6001,
								"ReplicateDocumentWithConnection",
								"Invalid Output Parameter For ProcId:NULL specified");
		throw	CImageServer.oExcep;
	}
	if ( CImageServer.JtsIsrvr.getConnectionStatus() == false )
	{
		CPISGeneral.ErrorLog(	3, -6003,
								"ReplicateDocumentWithConnection",
								"No connection with Transaction Server");
		throw CImageServer.oExcep;
	}
	short ClientSite = CImageServer.oClientSite.getClientSite();
	if ( ClientSite <= 0 )
	{
		CPISGeneral.ErrorLog(	3, -6013,
								"ReplicateDocumentWithConnection",
								"Invalid Client Site");
		throw	CImageServer.oExcep;
	}


	// VALIDATES WHETHER SMS ARE UP OR NOT
	if(!CPISGeneral.ValidateSMS())
	{
		throw	CImageServer.oExcep;
	}
	// Checked after the SMS validation, so a missing replica connection is reported only when the
	// general checks have passed.
	if ( hRemoteSMS == null )
	{
		CPISGeneral.ErrorLog(	1, -6017,
								"ReplicateDocumentWithConnection",
								"No connection with ReplicaSite SMS");
		throw	CImageServer.oExcep;
	}
	
	
	JPDBInteger				oSQLStat			= new JPDBInteger();
	JPDBInteger				oVolBlockId			= new JPDBInteger();
	JPDBString				oVolBlockPath		= new JPDBString();
	JPDBInteger				oDocOffset			= new JPDBInteger();
	JPDBInteger				oDocSize			= new JPDBInteger();
	JPDBString				oRepSiteAdd			= new JPDBString();
	JPDBShort				oRepPortId			= new JPDBShort();
	JPDBString				oVolumeName			= new JPDBString();
	JPDBShort				oVolBlockSize		= new JPDBShort();
	JPDBChar				oReplicateType		= new JPDBChar();
	JPDBChar				oDocFlag			= new JPDBChar();
	JPDBString				oUserIndex			= new JPDBString();
	JPDBShort				oHomeSite			= new JPDBShort();
	JPDBString				oFileExt            = new JPDBString();
	JPDBString				oFileType           = new JPDBString();
	JPDBShort				oSMSType			= new JPDBShort();

	
	try
	{
		CImageServer.JtsIsrvr.NGOISReplicateDocument(cabinetName,
													IsIndex.m_sVolumeId,					IsIndex.m_nDocIndex,
													ReplicaSite,
													(short)1,
													UserId,
													(short)1,
													oVolBlockId,
													oVolBlockPath,							oDocOffset,
													oDocSize,								oDocFlag,
													oRepSiteAdd,							oRepPortId,
													oVolumeName,							oVolBlockSize,
													oReplicateType,
													oUserIndex,
													oHomeSite,
													oSQLStat,
													LockBy,									ProcId,
													oSMSType,							    oFileExt, oFileType
													);

		// Status 60040 is not an error here; it means the replica has no room and a new volume
		// block must be created. Any other non-zero status aborts.
		if (( oSQLStat.value != 0 ) && ( oSQLStat.value != 60040 ))
		{
			CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateDocumentWithConnection/NGOISReplicateDocument", oSQLStat.errorMsg);
			throw	CImageServer.oExcep;
		}
	}
	catch ( JtsException Excep )
	{
		int	JtsCode = Excep.getErrorCode();
		CPISGeneral.ErrorLog(5, JtsCode, "ReplicateDocumentWithConnection/NGOISReplicateDocument", Excep.errorMsg);
		throw CImageServer.oExcep;
	}

	// If oSQLStat is 60040 than a new volume block has to be
	// created on the replica site.	

	JPISRecoverVolBlock oRepBlkRecInfo = new JPISRecoverVolBlock();
	lVolBlockId = oVolBlockId.value;
	
	// Passed unchanged to block creation and to the replicate call.
	String	Version				= "4.0";
	
	if ( oSQLStat.value == 60040 )
	{
		// This loop repeats while the server keeps answering 60040. Each round creates one
		// intermediate block and asks again, so it ends only when the server returns 0 or an error
		// is thrown.
		do {
			// Block details come from the previous server answer and are refreshed by each retry
			// call.
			oRepBlkRecInfo.m_sHomeSite				= oHomeSite.value;
			oRepBlkRecInfo.m_strDefVolumePath		= oVolBlockPath.value;
			oRepBlkRecInfo.m_strVolumeName			= oVolumeName.value;
			oRepBlkRecInfo.m_sVolBlockSize			= oVolBlockSize.value;
			oRepBlkRecInfo.m_cReplicateType			= oReplicateType.value;
			oRepBlkRecInfo.m_strVolBlockPath		= oVolBlockPath.value;
			try
			{
				new CPISIOInterface ().ISCreateIntermediateVolBlock1( IsIndex.m_sVolumeId, ReplicaSite, oRepBlkRecInfo, oRepSiteAdd.value, oRepPortId.value, oVolBlockId.value, Version );
			}
			catch(JPISException	ISExcep)
			{
				throw	ISExcep;
			}
			// The id of the block just created is kept before oVolBlockId is replaced by a fresh
			// holder that receives the server's next answer.
			lVolBlockId	= oVolBlockId.value;
			oVolBlockId = new JPDBInteger();
		
			try
			{
				CImageServer.JtsIsrvr.NGOISReplicateDocWithVolBlockCreation(
																	cabinetName,
																	IsIndex.m_sVolumeId,					IsIndex.m_nDocIndex,
																	ReplicaSite,
																	lVolBlockId,
																	(short)1,
																	UserId,
																	(short)1,
																	oVolBlockId,
																	oVolBlockPath,							oDocOffset,
																	oDocSize,					oDocFlag,								oRepSiteAdd,
																	oRepPortId,					oVolumeName,							oVolBlockSize,
																	oReplicateType,
																	oUserIndex,
																	oSQLStat,
																	LockBy,									ProcId, oFileExt, oFileType
																	);
	 			if (( oSQLStat.value != 0 ) && ( oSQLStat.value != 60040 ))
				{
					CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateDocumentWithConnection/NGOISReplicateDocWithVolBlockCreation", oSQLStat.errorMsg);
					throw CImageServer.oExcep;
				}
			}
			catch ( JtsException Excep )
			{
				int	JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog(5, JtsCode, "ReplicateDocumentWithConnection/NGOISReplicateDocWithVolBlockCreation", Excep.errorMsg);
				throw CImageServer.oExcep;
			}
		} while ( oSQLStat.value == 60040 );
	}

	// ReadOffset and ReadSize are computed but not used by the calls that follow.
	int						ReadOffset			= 965;
	int						ReadSize			= oDocSize.value + ReadOffset;
	
	// Since the hSMS is a connection to a remote site open a temporary files
	// on the local disk and perform the operation.

	String	WorkFile = new String("C:\\WorkFile_"+cabinetName+"_"+IsIndex.m_sVolumeId +"_"+ IsIndex.m_nDocIndex + "_"+ReplicaSite);

	try
	{
		// The whole document, from offset 0 for oDocSize bytes, is fetched into WorkFile using the
		// user index returned by the server.
		GetDocPartial(  cabinetName,
						IsIndex,
						oUserIndex.value,
						0,
						oDocSize.value,
						WorkFile,
						SiteName
					);
	}
	catch ( JPISException ISExcep )
	{
		// The original JPISException is replaced by the shared exception after the work file is
		// removed.
		CPISGeneral.deleteFile(WorkFile);
		throw	CImageServer.oExcep;
	}


	//Creating instance of a structure for updating doc table on the
	//on replica site and which would be used at the time of Finalizing doc
	JPDBRecoverDocData	oDocDBData	=	new	JPDBRecoverDocData();
	// These records carry the document identity and size to the replica write. oDocDBData is also
	// filled for use when the document is finalised.
	oDocDBData.m_sVolumeId			=	IsIndex.m_sVolumeId;
	oDocDBData.m_nDocIndex			=	IsIndex.m_nDocIndex;
	JPISRecoverDoc		oRecoverDoc =	new	JPISRecoverDoc();
	oRecoverDoc.m_nDocIndex			=   IsIndex.m_nDocIndex;
	oRecoverDoc.m_nDocSize			=   oDocSize.value;
	try
	{
		CPISIOInterface.ISReplicateDocWithConnection(	IsIndex,
														ReplicaSite,
														oVolBlockId.value, 
														oVolBlockPath.value,
														oDocOffset.value,
														oDocSize.value,
														hRemoteSMS,
														oRecoverDoc,
														oDocDBData,
														Version,
														cabinetName
													);
	}
	catch( JPISException ISExcep )
	{
		CPISGeneral.deleteFile(WorkFile);
		throw	CImageServer.oExcep;
	}

	try
	{
		// Runs only after the replica write succeeded; the document flag returned by the replicate
		// call is passed back unchanged.
		CImageServer.JtsIsrvr.NGOISFinaliseDoc(	cabinetName,
												IsIndex.m_sVolumeId,		ReplicaSite,
												IsIndex.m_nDocIndex,
												oDocFlag.value,
												(short)1,
												UserId,
												(short)1,
												LockBy,						ProcId,
												oSQLStat
											);
		if ( oSQLStat.value != 0 )
		{
			CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateDocumentWithConnection/NGOISFinaliseDoc", oSQLStat.errorMsg);
			CPISGeneral.deleteFile(WorkFile);
			throw	CImageServer.oExcep;
		}
	}
	catch ( JtsException Excep )
	{
		int	JtsCode = Excep.getErrorCode();
		CPISGeneral.ErrorLog(5, JtsCode, "ReplicateDocumentWithConnection/NGOISFinaliseDoc", Excep.errorMsg);
		CPISGeneral.deleteFile(WorkFile);
		throw CImageServer.oExcep;
	}

	// Removes the work file after a successful finalise; failure paths above remove it themselves.
	CPISGeneral.deleteFile(WorkFile);
	}


	/**
	 * Total number of AddDocument1_MT attempts made by AddDocument_MT, not the number of retries
	 * after the first attempt.
	 */
	/***********************************************************************
	*ReplicateDocument
	***********************************************************************/
	public static void ReplicateDocument(String cabinetName, JPISIsIndex IsIndex, short ReplicaSite, int UserId, 
		JPDBString SiteName, JPDBInteger LockBy, JPDBShort ProcId) throws JPISException
	{
		int lVolBlockId = -1;

		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}

		if (IsIndex == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}

		// Site ids must be positive; zero and negative values are rejected before any JTS call.
		if (ReplicaSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid ReplicaSite specified");
			throw CImageServer.oExcep;
		}

		// SiteName, LockBy and ProcId are output holders filled by the calls below, so they must
		// be non-null objects.
		if (SiteName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid Output Parameter For SiteName:NULL specified");
			throw CImageServer.oExcep; 
		}

		if (LockBy == null) 
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid Output Parameter For LockBy:NULL specified");
			throw CImageServer.oExcep;
		}

		if (ProcId == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid Output Parameter For ProcId:NULL specified");
			throw CImageServer.oExcep;
		}

		/* Check connection with JTS */
		if (CImageServer.JtsIsrvr.getConnectionStatus() == false)
		{
			CPISGeneral.ErrorLog(3, -6003, "ReplicateDocument", "No connection with JTS");
			throw CImageServer.oExcep;
		}

		short ClientSite = CImageServer.oClientSite.getClientSite();
		if (ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6013, "ReplicateDocument", "Invalid Client Site");
			throw CImageServer.oExcep;
		}

		// ValidateSMS reports its own error; only the shared exception is thrown here.
		if (CPISGeneral.ValidateSMS() == false)
		{
			throw CImageServer.oExcep;
		}

		/*	Invoke the JTS procedure NGOISReplicateDocument and obtain
		*	all the required output parameters
		*/
		/* Declare all the required variables */
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBInteger oVolBlockId = new JPDBInteger();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBInteger oDocOffset = new JPDBInteger();
		JPDBInteger oDocSize = new JPDBInteger();
		JPDBString oRepSiteAdd = new JPDBString();
		JPDBShort oRepPortId = new JPDBShort();
		JPDBString oVolumeName = new JPDBString();
		JPDBShort oVolBlockSize = new JPDBShort();
		JPDBChar oReplicateType = new JPDBChar();
		JPDBChar oDocFlag = new JPDBChar();
		JPDBString oUserIndex = new JPDBString();
		JPDBShort oHomeSite = new JPDBShort();
		JPDBShort oSMSType = new JPDBShort();
		JPDBString oFileExt = new JPDBString();
		JPDBString oFileType = new JPDBString();
		
		try
		{
			CImageServer.JtsIsrvr.NGOISReplicateDocument(cabinetName, IsIndex.m_sVolumeId, IsIndex.m_nDocIndex, ReplicaSite, (short) 1, UserId, 
									(short) 1, oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oDocFlag, 
									oRepSiteAdd, oRepPortId, oVolumeName, oVolBlockSize, oReplicateType, oUserIndex, oHomeSite, 
									oSQLStat, LockBy, ProcId, oSMSType, oFileExt, oFileType);

			// 60040 is not a failure here; it leads into the volume block creation loop below.
			// Only statuses other than 0 and 60040 are logged and thrown.
			if ((oSQLStat.value != 0) && (oSQLStat.value != 60040))
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateDocument/NGOISReplicateDocument", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "ReplicateDocument/NGOISReplicateDocument", Excep.errorMsg);
			throw CImageServer.oExcep;
		}

		JPISRecoverVolBlock oRepBlkRecInfo = new JPISRecoverVolBlock();
		// If no 60040 loop runs, this keeps the id from the first call; otherwise the loop
		// overwrites it on every pass.
		lVolBlockId = oVolBlockId.value;
		String Version = "4.0";

		/* Status 60040: create an intermediate volume block and call again until another status comes back */
		if (oSQLStat.value == 60040)
		{
			// Each pass hands the volume block id returned by the previous call to
			// NGOISReplicateDocWithVolBlockCreation, so the loop continues only while the
			// procedure keeps returning 60040; any status other than 0 or 60040 throws.
			do
			{
				oRepBlkRecInfo.m_sHomeSite = oHomeSite.value;
				oRepBlkRecInfo.m_strDefVolumePath = oVolBlockPath.value;
				oRepBlkRecInfo.m_strVolumeName = oVolumeName.value;
				oRepBlkRecInfo.m_sVolBlockSize = oVolBlockSize.value;
				oRepBlkRecInfo.m_cReplicateType = oReplicateType.value;
				oRepBlkRecInfo.m_strVolBlockPath = oVolBlockPath.value;

				/* Create an intermediate volume block */
				CPISIOInterface oISIntf = new CPISIOInterface();
				try
				{
					oISIntf.ISCreateIntermediateVolBlock1(IsIndex.m_sVolumeId, ReplicaSite, oRepBlkRecInfo, oRepSiteAdd.value, oRepPortId.value, oVolBlockId.value, Version);
				}
				catch(JPISException ISExcep)
				{
					// The exception is rethrown unchanged, so no work file exists yet and nothing
					// needs cleaning up.
					throw ISExcep;
				}
		
				// The id must be captured before oVolBlockId is replaced, because the next
				// procedure call both takes the current id as input and fills a fresh holder as
				// output.
				lVolBlockId = oVolBlockId.value;
				oVolBlockId = new JPDBInteger();

   				/* 
   				 * Call the JTS procedure NGOISReplicateDocWithVolBlockCreation 
   				 * with the volume block just created.
	    		 */
				try
				{
					CImageServer.JtsIsrvr.NGOISReplicateDocWithVolBlockCreation(cabinetName, IsIndex.m_sVolumeId, IsIndex.m_nDocIndex, ReplicaSite, lVolBlockId, 
													(short) 1, UserId, (short) 1, oVolBlockId, oVolBlockPath, 
													oDocOffset, oDocSize, oDocFlag, oRepSiteAdd, oRepPortId, oVolumeName, 
													oVolBlockSize, oReplicateType, oUserIndex, oSQLStat, LockBy, ProcId, oFileExt, oFileType);

					if ((oSQLStat.value != 0) && (oSQLStat.value != 60040))
					{
						CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateDocument/NGOISReplicateDocWithVolBlockCreation", oSQLStat.errorMsg);
						throw CImageServer.oExcep;
					}
				}
				catch(JtsException Excep)
				{
					int JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog(5, JtsCode, "ReplicateDocument/NGOISReplicateDocWithVolBlockCreation", Excep.errorMsg);
					throw CImageServer.oExcep;
				}
			 }
		  	while (oSQLStat.value == 60040);
		}

		/* 
		 * Get the document into a work file 
		 */
		int ReadOffset = 965;
		// ReadOffset and ReadSize are computed but never passed on; GetDocPartial below reads from
		// offset 0 for exactly oDocSize bytes.
		int ReadSize = oDocSize.value + ReadOffset;

		// The work file name combines cabinet, volume, document index and replica site, so a
		// replication of one document to one site always gets the same path. Every failure path
		// after this point deletes it before rethrowing.
		String WorkFile = new String("C:\\WorkFile_" + cabinetName + "_" + IsIndex.m_sVolumeId + "_" + IsIndex.m_nDocIndex  + "_" + ReplicaSite);

		try
		{
			GetDocPartial(cabinetName, IsIndex, oUserIndex.value, 0, oDocSize.value, WorkFile, SiteName);
		}
		catch(JPISException ISExcep)
		{
			CPISGeneral.deleteFile(WorkFile);
			throw CImageServer.oExcep;
		}

		JPDBRecoverDocData oDocDBData = new JPDBRecoverDocData();
		oDocDBData.m_sVolumeId = IsIndex.m_sVolumeId;
		oDocDBData.m_nDocIndex = IsIndex.m_nDocIndex;

		/* Store the document to destination site */
		JPISRecoverDoc oRecoverDoc = new JPISRecoverDoc();		
		oRecoverDoc.m_nDocIndex = IsIndex.m_nDocIndex;
		oRecoverDoc.m_nDocSize = oDocSize.value;

		try
		{
			CPISIOInterface.ISReplicateDoc(IsIndex, ReplicaSite, oVolBlockId.value, 
									oVolBlockPath.value, oDocOffset.value, oDocSize.value, 
									oRepSiteAdd.value, oRepPortId.value, oRecoverDoc, oDocDBData, Version, cabinetName);
		}
		catch(JPISException ISExcep)
		{
			CPISGeneral.deleteFile(WorkFile);
			throw CImageServer.oExcep;
		}

		/* finalise the document at the replica site */
		try
		{
			CImageServer.JtsIsrvr.NGOISFinaliseDoc(cabinetName, IsIndex.m_sVolumeId, ReplicaSite, IsIndex.m_nDocIndex, oDocFlag.value, 
									(short) 1, UserId, (short) 1, LockBy, ProcId, oSQLStat);

			// Unlike the earlier procedure calls, 60040 is not accepted here; any non-zero status
			// is a failure.
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateDocument/NGOISFinaliseDoc", oSQLStat.errorMsg);
				CPISGeneral.deleteFile(WorkFile);
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "ReplicateDocument/NGOISFinaliseDoc", Excep.errorMsg);
			CPISGeneral.deleteFile(WorkFile);
			throw CImageServer.oExcep;
		}
		CPISGeneral.deleteFile(WorkFile);
	}
	
	/*************************************************************************************
	* AddDocument_MT
	* This method calls AddDocument1_MT() and retries, up to NO_OF_RETRYS attempts,
	* when it fails with error -6026 or -10156.
	*************************************************************************************/
	public static void AddDocument_MT(JtsConnection JtsCon, String JtsAddress,	short PortId, String cabinetName, short VolumeId,
		 String FileName, JPDBRecoverDocData oDocDBData, String UserIndex, JPISIsIndex NewIsIndex) throws JPISException
	{
		int count = 0;
		while (count < NO_OF_RETRYS)
		{
			try
			{
				AddDocument1_MT(JtsCon,	JtsAddress,	PortId, cabinetName, VolumeId, FileName, oDocDBData, UserIndex, NewIsIndex);
				// Success leaves the loop at once; count is only advanced after a failure that is
				// being retried.
				break;
			}
			catch (JPISException Excep)
			{
				// The condition count < NO_OF_RETRYS - 1 makes the last attempt fall through to
				// the else branch, so the final -6026 or -10156 is logged and rethrown, not
				// swallowed. With NO_OF_RETRYS at 5 there are at most 5 calls.
				if (Excep.m_nError == -6026 && (count < NO_OF_RETRYS -1 ))
				{
					// S3DelayInterval is in seconds; a value of 3 means a 3000 ms sleep.
					// Integer.parseInt throws NumberFormatException, which escapes this method, if
					// the setting is not an integer.
					int sleeptime = Integer.parseInt(CImageServer.S3DelayInterval);
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Error -6026 in AddDocument1_MT retrying...After "+sleeptime+" seconds:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <NoOfAttemptsSoFar>"+(count+1)+"</NoOfAttemptsSoFar>");
					}
					if (sleeptime != 0)
					{
						try 
						{
							// An interrupted sleep is logged and the retry goes ahead at once. The
							// thread's interrupt status is not restored.
							Thread.sleep(sleeptime * 1000);
						}
						catch (InterruptedException ex) 
						{
							CImageServer.writeErrorLog(cabinetName, "", ex);
						}
					}
					
				}
				else if(Excep.m_nError == -10156 && (count < NO_OF_RETRYS -1 ))
				{
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Error -10156 in AddDocument1_MT retrying...:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <NoOfAttemptsSoFar>"+(count+1)+"</NoOfAttemptsSoFar>");
					}
				}
				else
				{
					CPISGeneral.ErrorLog_MT(3, Excep.m_nError, "AddDocument_MT", Excep.m_strMsg,
					false, null, Excep);
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Exception in AddDocument1_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+Excep.m_nError+"</ErrorCode>");
					}
					throw Excep;
				}
			}
			count++;
		}
	}


	/**
	 * Adds a document to the Image Server. The order is fixed: validate the input, connect, read the
	 * volume attributes, optionally encrypt to a cache copy, register the document in the database,
	 * write the bytes to the volume block, then replicate. Every failure path closes a connection only
	 * if this class opened it, and then rethrows as a JPISException.
	 */
    /**
     * Timestamps shared by all callers, used only for the optional timing log line. The stage
     * durations are differences of these values: time2-time1 covers validation and the file
     * checks, and endtime-time1 is the total.
     */
    /**
     * Upper bound on attempts in AddDocument_MT. With 5, the first four failures with -10156 are
     * retried and the fifth is thrown.
     */

    /**
     * This method is used to add a document to the Image Server.
     * This routine inserts the document information to the local database, copies
     * the document to the volume described by VolumeId and replicates the document to
     * the sites that have rights on volume described by VolumeId.
     *
     * @param JtsCon - Connection Pool handle.This need not be there in the signature.
     * @param JtsAddress - Imageserver TCP/IP address.
     * @param PortId - Port Id.
     * @param cabinetName Cabinet Name
     * @param VolumeId - Volume Id.
     * @param FileName - Path and name of the file.
     * @param oDocDBData - Document DB Recovery data (Rec info).
     * @param UserIndex - Search criteria
     * @param NewIsIndex - IS Index
     *
     */
    public static void AddDocument1_MT(JtsConnection JtsCon,String JtsAddress, short PortId,
                                                        String cabinetName, short VolumeId,
                                                        String FileName, JPDBRecoverDocData oDocDBData,
                                                        String UserIndex, JPISIsIndex NewIsIndex) throws JPISException {

        time1 = System.currentTimeMillis();
        if (CImageServer.IsDebugLogEnabled) {
            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After entering AddDocument_MT:\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId> " + "<FileName>" + FileName + "</FileName>");
        }

        int vSize = 0;
        int lVolBlockId = -1;

        Vector vSiteList = new Vector();
        Vector vVolReplicas = new Vector();
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null;
        Hashtable VolumeSitesLocal = new Hashtable();
        String ISEncoding = CImageServer.ISEncoding;
        String SecretWordAlgorithm = null;
        String EncrKey = null;
        String EFileName = null;
        StringBuilder EFileDir = null;
        String EncrServiceClass = null;
        /**
         * Document extension
         */
        String FileExt = "";

        try {

            //Check Validity of Connection parameters
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Socket Handle or Connection parameters" + " to connect to Transaction Server.", false, null);
                message = "AddDocument_MT : Invalid Socket Handle or Connection parameters" + " to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            //Validate Port Id
            if (PortId < 0 || PortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid PortId specified.", false, null);
                message = "AddDocument_MT : Invalid PortId : "	+ PortId + " specified.";
                throw new JPISException(-6001, message);
            }
            //Cabinet Name validation

            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid cabinet name specified.", false, null);
                message = "AddDocument_MT : Invalid Cabinet Name : "+ cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }

            JPISCabinetName.setCabinetName(cabinetName);
            //Validate VolumeId

            if (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid VolumeId specified.", false,null);
                message = "AddDocument_MT : Invalid Volume ID : "+ VolumeId + " specified.";
                throw new JPISException(-6001, message);
            }
            if (UserIndex == null) {
                 UserIndex =new String("");
            }

            //Validate FileName

            if (FileName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Filename specified.", false, null);
                message = "AddDocument_MT : Invalid File Name : "	+ FileName + " specified.";
                throw new JPISException(-6001, message);
            }
            //Validate IsIndex

            if (NewIsIndex == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For NewIsIndex:NULL specified.", false, null);
                message = "AddDocument_MT : Invalid Output Parameter For NewIsIndex : " + NewIsIndex + " specified.";
                throw new JPISException(-6001, message);
            }

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before opening document file:\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId> " + "<FileName>" + FileName + "</FileName>");
            }

            int DocSize = 0;
            int OrgDocSize = DocSize;

            try {
                File hFile = new File(FileName);
                boolean fileFlag	= hFile.isFile();

                if (!fileFlag) {
                    CPISGeneral.ErrorLog_MT(4, -6004, "AddDocument_MT", "Specified file " + FileName + " not found.", false, null);
                    message = "AddDocument_MT : Specified File : "
                            + FileName + " not found.";
                    throw new JPISException(-6004, message);
                }

                long OrgActualDocSize = hFile.length();

                if (OrgActualDocSize > CImageServer.MaximumFileSize ) {
                    CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Size of Document : "+OrgActualDocSize + " specified for the specified file : " + FileName + ".", false, null);
                    message = "AddDocument_MT : Document Size Exceeded"+"for the specified file : "+ FileName + ".";
                    throw new JPISException(-6001, message);
                }
                // The database call takes the original size as an int, so any larger file is
                // recorded as 1677721600 (1600 * 1024 * 1024). A 2 GB file therefore records
                // 1677721600, while a 500 MB file records its exact length.
                if(OrgActualDocSize>1677721600){      /*the size passed on as an int is capped at 1600 MB*/
                     OrgDocSize =1677721600;
                }else{
                     OrgDocSize = (int)OrgActualDocSize;
                }
                // A zero length is rejected as "size not found". This means empty files can never
                // be added, and neither can a path File.length reports as 0.
                if(OrgDocSize==0) {
                  CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of source file."+FileName, false, null);
                   message = "AddDocument_MT : Unable to find the size of source file : " + FileName;
                   throw  new JPISException(-7000, message);
                }



            } catch (NullPointerException Excep) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "FileName cannot be NULL.", false, null, Excep);
                message = "AddDocument_MT : FileName cannot be NULL.";
                throw new JPISException(-6001, message);
            } catch (SecurityException Excep) {
                String Message = Excep.getMessage();
                CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, Excep	);
                message = "AddDocument_MT : " + Message;
                throw new JPISException(-7000, message);
            }

            time2 = System.currentTimeMillis();

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before connecting JTS:\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId> " + "<FileName>" + FileName + "</FileName>");
            }

            //Connect to Transaction Server

            if (CImageServer.IsJNDI) {      //If Connection through JNDI

                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
                            CImageServer.ISJndiContextFactory ,
                            CImageServer.ISLookupBean ,
                            CImageServer.ISUrlPackagePrefix,
                            CImageServer.ISPartitionName);
                    // Set only after the connect succeeds, so a failed connect never triggers
                    // NGOCloseConnection on a half-built server object.
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();


                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = JTS Connection(IsJNDI) failed:\r\n\t"
                                + "<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<FileName>" + FileName + "</FileName> "
                                + "<JtsCode>" + JtsCode + "</JtsCode>");
                    }

                    CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "AddDocument_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else if (JtsCon == null) {

                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = JTS Connection failed:\r\n\t"
                                + "<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<FileName>" + FileName + "</FileName> "
                                + "<JtsCode>" + JtsCode + "</JtsCode>");
                    }

                    CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "AddDocument_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else {
                // The caller owns this connection. JtsCloseConFlag stays false, so no path in this
                // method closes it.
                JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
            }

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After connecting JTS and before NGOISAddDocument call:\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId> " + "<FileName>"+ FileName + "</FileName>");
            }

            JPDBShort oHomeSite = new JPDBShort();
            JPDBString oVolumeName = new JPDBString();
            JPDBShort oVolBlockSize = new JPDBShort();
            JPDBString oVolBlockPath = new JPDBString();
            JPDBInteger oSQLStat = new JPDBInteger();
            JPDBString oSiteName = new JPDBString();
            JPDBChar oRepType = new JPDBChar();
            JPDBChar oVolEncrFlag = new JPDBChar();
            JPDBString oEncrSecret = new JPDBString();
            JPDBString oSecretWordAlgorithm = new JPDBString();
            JPDBString oEncrServiceClass = new JPDBString();
            JPDBString oneDocumentPerPNFileFlag = new JPDBString();
            JPDBString oneFormat = new JPDBString();
            JPDBString createdDate = new JPDBString();

            // Assigned only when NGOISGetVolumeAttributes succeeds. Every failure branch throws,
            // which is what lets the compiler accept the reads below.
            char VolEncrFlag;
            try {
                JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,
                        VolumeId,
                        oHomeSite, oSiteName,
                        oVolumeName,
                        oVolBlockSize,
                        oRepType,
                        oVolBlockPath,
                        oSQLStat,oVolEncrFlag, oSecretWordAlgorithm, oEncrSecret,oEncrServiceClass
                         ,
                        oneDocumentPerPNFileFlag,
                        oneFormat);

                // A non-zero SQL status is an error even though no exception was raised. Close the
                // connection before throwing, because the outer catch only closes it for
                // exceptions that reach it.
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT", oSQLStat.errorMsg, false, null);
                    message=" AddDocument_MT : " + oSQLStat.errorMsg;
                    if(JtsCloseConFlag)
                        {
                         JtsIsrvr.NGOCloseConnection();
                        }
                    throw new JPISException(oSQLStat.value, message);
                }
                VolEncrFlag=oVolEncrFlag.value;
                EncrKey=oEncrSecret.value;
                SecretWordAlgorithm=oSecretWordAlgorithm.value;
                EncrServiceClass=oEncrServiceClass.value;

            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT", Excep.errorMsg, false, null, Excep);
                message=" AddDocument_MT : " + Excep.errorMsg;
                if(JtsCloseConFlag)
                    {
                    JtsIsrvr.NGOCloseConnection();
                    }
                throw new JPISException(JtsCode, message);
            }
            // For an encrypted volume, the encrypted copy is what gets stored. It is written into
            // a unique subdirectory of CacheDir so that concurrent adds of files with the same
            // base name cannot overwrite each other. The finally block deletes both the file and
            // the directory.
            if(VolEncrFlag =='Y') {
                String uniqueDocPath = "abc_"+UUID.randomUUID() + System.nanoTime();
                EFileDir = new StringBuilder(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append(uniqueDocPath);
                File dir = new File(new StringBuilder(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append(uniqueDocPath).toString());
                 if (!dir.exists())
                       {
                            dir.mkdirs();
                       }
                // Takes the base name using the platform separator. If FileName uses another
                // separator, or has none, lastIndexOf returns -1 and the whole string is used.
                String tmpFile = FileName.substring(FileName.lastIndexOf(System.getProperty("file.separator")) + 1);
                EFileName=new StringBuilder(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append(uniqueDocPath).append(System.getProperty("file.separator")).append(tmpFile).toString();
                /* Custom Encryption Service */
                try{
                      // An empty or null service class selects the built-in encryption. Otherwise
                      // the named class is loaded by reflection, must implement
                      // ISEncryptionService, and needs a no-argument constructor.
                      if(EncrServiceClass == null || "".equals(EncrServiceClass)) {
                           CPISSecureTxn.EncryptDoc_MT(FileName,SecretWordAlgorithm,EncrKey,EFileName);
                      }else {
                         try {
                            Class customEncryClass = Class.forName(EncrServiceClass);
                            ISEncryptionService obj = (ISEncryptionService) customEncryClass.newInstance();
                            obj.encryptDoc(FileName,EFileName,UserIndex);
                        }catch(ClassNotFoundException cnfe) {
                            CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Custom Encrypted Class not found.", false, null, cnfe);
                            message="AddDocument_MT : Custom Encrypted Class not found.";
                            throw new JPISException(-6001, message);
                         }catch(IllegalAccessException iae) {
                            CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Not able to access Custom Encryption.", false, null, iae);
                            message="AddDocument_MT : Not able to access Custom Encryption.";
                            throw new JPISException(-6001, message);
                         }catch(IllegalArgumentException iaex) {
                            CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Illegal argument in custom encryption method.", false, null, iaex);
                            message="AddDocument_MT : Illegal argument in custom encryption method.";
                            throw new JPISException(-6001, message);
                         }catch(Exception e) {
                            String Message = e.getMessage();
                            CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, e);
                            message="AddDocument_MT : " + Message;
                            throw new JPISException(-7000, message);
                         }
                      }
                }catch (JPISException ISExcep) {
                    if(JtsCloseConFlag)
                    	JtsIsrvr.NGOCloseConnection();
                    throw ISExcep;
                }

                try {
                    File hFile = new File(EFileName);
                    boolean fileFlag	= hFile.isFile();

                    if (!fileFlag) {
                        CPISGeneral.ErrorLog_MT(4, -6004, "AddDocument_MT", "Specified Encrypted file " + EFileName + " not found.", false, null);
                        message = "AddDocument_MT : Specified Encrypted File : "
                                + EFileName + " not found.";
                        throw new JPISException(-6004, message);
                    }

                    // From this point DocSize is the size of the encrypted copy, which is what
                    // occupies space in the volume block. OrgDocSize still holds the original
                    // (capped) size, and both are passed to the database.
                    DocSize = (int) hFile.length();

                     if(DocSize==0) {
                        CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of Encrypted file."+EFileName, false, null);
                         message = "AddDocument_MT : Unable to find the size of Encrypted file : " + EFileName;
                         throw  new JPISException(-7000, message);
                     }



                } catch (NullPointerException Excep) {
                    CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Encrypted FileName cannot be NULL.", false, null, Excep);
                    message = "AddDocument_MT : Encrypted FileName cannot be NULL.";
                    throw new JPISException(-6001, message);
                } catch (SecurityException Excep) {
                    String Message = Excep.getMessage();
                    CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, Excep);
                    message = "AddDocument_MT : " + Message;
                    throw new JPISException(-7000, message);
                }

            }else{
                // Without encryption, the stored size and the original size are the same capped
                // value.
                DocSize=OrgDocSize;
            }

            //Call Transaction Server to get Volume Name , Doc offset and Volume Block Id

            JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
            JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();
            oSQLStat = new JPDBInteger();
            JPDBInteger oDocIndex = new JPDBInteger();
            JPDBInteger oVolBlockId = new JPDBInteger();
            oVolBlockPath = new JPDBString();
            JPDBInteger oDocOffset = new JPDBInteger();
            oVolumeName = new JPDBString();
            oVolBlockSize = new JPDBShort();
            JPDBChar oReplicateType = new JPDBChar();
            oHomeSite = new JPDBShort();
            JPDBString oHomeAdd = new JPDBString();
            JPDBShort oHomePort = new JPDBShort();
            JPDBShort oSMSType = new JPDBShort();
             JPDBString oFileType = new JPDBString();

            time3 = System.currentTimeMillis();


            /**
             * Document extension
             */
            int fileExtPos = FileName.lastIndexOf(".");
		if (fileExtPos > -1) {
			FileExt = FileName.substring(fileExtPos + 1).trim();
		}
            //add the document in to db; if the volume block is full, a new
            //volume block is created below and the document is added again.
            try {
                JtsIsrvr.NGOISAddDocument(cabinetName,
                        VolumeId,
                        DocSize,
						UserIndex,
                        oDocIndex,
                        oVolBlockId,
                        oVolBlockPath,
                        oDocOffset,
                        oVolumeName,
                        oVolBlockSize,
                        oReplicateType,
                        oHomeSite,
                        oHomeAdd,
                        oHomePort,
                        oSQLStat,
                        oSMSType,
                        OrgDocSize,
                        VolEncrFlag,
                        FileExt,
                        oFileType,
                        createdDate);

                // 60040 : volume block full, handled below
                if (oSQLStat.value != 0 && oSQLStat.value != 60040) {
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocument failed:\r\n\t"
                                + "<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<FileName>" + FileName + "</FileName> "
                                + "<SQLStat>" + oSQLStat.value + "</SQLStat>");
                    }

                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISAddDocument", oSQLStat.errorMsg, false, null);

                    if(JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();
                    message="AddDocument_MT/NGOISAddDocument : " + oSQLStat.errorMsg;
                    throw new JPISException(oSQLStat.value, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocument failed:\r\n\t"
                            + "<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName> "
                            + "<JtsCode>" + oSQLStat.value + "</JtsCode>");
                }
                CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISAddDocument", Excep.errorMsg, false, null, Excep);
                message="AddDocument_MT/NGOISAddDocument : " + Excep.errorMsg;
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(JtsCode, message);
            }
            time4 = System.currentTimeMillis();

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After NGOISAddDocument:\r\n\t"
                        + "<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<FileName>" + FileName + "</FileName> "
                        + "<DocOffset>" + oDocOffset.value + "</DocOffset> "
                        + "<DocIndex>" + oDocIndex.value + "</DocIndex> "
                        + "<VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
            }

            // Records the block that received the document. This is overwritten if a new block has
            // to be created.
            lVolBlockId = oVolBlockId.value;
            String Version = "4.0";

            if (oSQLStat.value==60040) {
                // volume block full: create a new volume block and add the document to it
                if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = In CreateVolBlock:\r\n\t"
                                + "<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<FileName>" + FileName + "</FileName>");
                }

                // Repeats until a block accepts the document. Each pass creates an intermediate
                // block on the storage server and asks the database to add the document against
                // it. The loop can only end on status 0, since any other non-60040 status or
                // exception throws.
                do {
                    // fill oBlockRecInfo from the parameters returned by the AddDoc method
                    oBlockRecInfo.m_sHomeSite = oHomeSite.value;
                    oBlockRecInfo.m_strDefVolumePath = oVolBlockPath.value;
                    oBlockRecInfo.m_strVolumeName = oVolumeName.value;
                    oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
                    oBlockRecInfo.m_cReplicateType = oReplicateType.value;
                    oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value;
                    boolean BError = false;
                    // If the INI port is missing or is not a valid short, BError forces the
                    // fallback to the home address and port that the database returned.
                    short port = 0;
                    String tempstr1 = "";
                    String tempstr2 = "";
                    try
                    {
                        tempstr1 = CImageServer.readIniForSMS("SMSIp", oHomeSite.value, cabinetName);

                        tempstr2 = CImageServer.readIniForSMS("SMSPort", oHomeSite.value, cabinetName);
                        try
                        {
                            port = Short.parseShort(tempstr2);
                        }catch(NumberFormatException e){
                            BError = true;
                        }

                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before ISCreateIntermediateVolBlock_MT:\r\n\t"
                                    + "<VolumeId>" + VolumeId + "</VolumeId> "
                                    + "<FileName>" + FileName + "</FileName>");
                        }

                        // Explicit SMS settings from the INI file override the home address. The
                        // connection is direct only when both IP and port are present and the port
                        // parses.
                        if(!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError){
                            CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                            CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo,
                                                                        tempstr1, port, oVolBlockId.value, Version );
                        }
                        else{
                            CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo,
                                    oHomeAdd.value, oHomePort.value,
                                    oVolBlockId.value, Version,cabinetName,oSMSType.value, JtsIsrvr);
                        }

                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After ISCreateIntermediateVolBlock_MT:\r\n\t"
                                    + "<VolumeId>" + VolumeId + "</VolumeId> "
                                    + "<FileName>" + FileName + "</FileName> "
                                    + "<VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
                        }
                    } catch (JPISException ISExcep) {
                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = ISCreateIntermediateVolBlock_MT failed:\r\n\t"
                                    + "<VolumeId>" + VolumeId + "</VolumeId> "
                                    + "<FileName>" + FileName + "</FileName> "
                                    + "<ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
                        }
                         if(JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                         }
                        // For SMS type 3, a "Conflict" message is swallowed and the loop continues
                        // to the database add. Note the connection has already been closed above
                        // if this method opened it.
                        if(oSMSType.value == 3 && ISExcep.m_strMsg.contains("Conflict"))
                        {
                        }
                         else
                        {
                            throw ISExcep;
                        }
                    }
                    // The block id the database returned before creation is the block just
                    // created. It is passed into NGOISAddDocWithVolBlockCreation.
                    lVolBlockId = oVolBlockId.value;

                    // A fresh output holder, so a failed call cannot leave the previous block id
                    // looking like a new one.
                    oVolBlockId = new JPDBInteger();

                    try {
                        JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName, VolumeId,
                                DocSize,UserIndex, lVolBlockId, oDocIndex,oVolBlockId,oVolBlockPath, oDocOffset,
                                oVolumeName, oVolBlockSize, oReplicateType , oHomeSite, oHomeAdd,
                                oHomePort, oSQLStat,OrgDocSize,VolEncrFlag , FileExt, oFileType);
                        // After this call lVolBlockId names the block that actually received the
                        // document. It is used later for the data write and for replication.
                        lVolBlockId = oVolBlockId.value;

                        if (oSQLStat.value != 0 && oSQLStat.value != 60040) {
                            CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", oSQLStat.errorMsg, false, null);
                            if (CImageServer.IsDebugLogEnabled) {
                                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed:\r\n\t"
                                        + "<VolumeId>" + VolumeId + "</VolumeId> "
                                        + "<FileName>" + FileName + "</FileName> "
                                        + "<SQLStat>" + oSQLStat.value + "</SQLStat>");
                            }
                            if(JtsCloseConFlag) {
                                JtsIsrvr.NGOCloseConnection();
                             }
                            message="AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + oSQLStat.errorMsg;
                            throw new JPISException(oSQLStat.value, message);
                        }

                    } catch (JtsException Excep) {
                        int JtsCode = Excep.getErrorCode();
                        CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", Excep.errorMsg, false, null, Excep);
                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n\t"
                                    + "<VolumeId>" + VolumeId + "</VolumeId> "
                                    + "<FileName>" + FileName + "</FileName> "
                                    + "<JtsCode>" + JtsCode + "</JtsCode>");
                        }
                        // The database add failed after the storage block was created, so the
                        // block is removed again to avoid leaving an orphan. A failure to delete
                        // is only logged, and the original JTS error is the one thrown.
                        try{
                            if(!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError){
                                CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                                CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, oHomeSite.value, 
									lVolBlockId, oVolBlockPath.value, tempstr1, port, (short)-1, (short)-1, Version);
                            }else{
                                CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, oHomeSite.value, 
									lVolBlockId, oVolBlockPath.value, oHomeAdd.value, oHomePort.value, (short)-1, (short)-1, Version);
                            }
                        }catch (JPISException ISExcep) {
                            CPISGeneral.ErrorLog_MT(1, ISExcep.m_nError, "AddDocument_MT/DeleteVolume_MT", "ISDeleteVolBlock failed for VolBlockId = " + oVolBlockId.value + " " + ISExcep.m_strMsg, false, null, ISExcep);
                        }
                        message="AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + Excep.errorMsg;
                        if(JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException(JtsCode, message);
                    }

                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After NGOISAddDocWithVolBlockCreation " + ":\r\n\t"
                                + "<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<FileName>" + FileName + "</FileName>");
                    }
                    //repeat while the volume block is still full
                } while (oSQLStat.value==60040);

            }

            // Recovery info for the data write. The size is DocSize, which is the encrypted length
            // when encryption is on.
            oDocRecInfo.m_nDocIndex = oDocIndex.value;
            oDocRecInfo.m_nDocSize = DocSize;

            try {
                boolean BError = false;
                short port = 0;
                String tempstr1 = CImageServer.readIniForSMS("SMSIp", oHomeSite.value, cabinetName);

                String tempstr2 = CImageServer.readIniForSMS("SMSPort", oHomeSite.value, cabinetName);
                try
                {
                    port = Short.parseShort(tempstr2);
                }catch(NumberFormatException e){
                    BError = true;
                }

                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before ISAddDoc_MT:\r\n\t"
                            + "<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName>");
                }
                time5 = System.currentTimeMillis();

                // Encrypted volumes write EFileName and plain volumes write FileName. In both
                // cases the SMS routing is chosen the same way as during block creation.
                if(VolEncrFlag == 'Y'){

                    if(!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError){
                        CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                        CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
                                lVolBlockId, oVolBlockPath.value,
                                oDocRecInfo, oDocDBData, EFileName,
                                oDocOffset.value, tempstr1, port, Version, oDocIndex,FileExt,oFileType.value ,oneDocumentPerPNFileFlag );
                    }else{
                        CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
                                lVolBlockId, oVolBlockPath.value,
                                oDocRecInfo, oDocDBData, EFileName,
                                oDocOffset.value, oHomeAdd.value, oHomePort.value, Version,cabinetName,
                                oSMSType.value, JtsIsrvr, oDocIndex.value,FileExt,oFileType.value,
                                oneDocumentPerPNFileFlag,
                                oneFormat ,createdDate );
                    }

                }else{
                    if(!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError){
                        CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                        CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
                                lVolBlockId, oVolBlockPath.value,
                                oDocRecInfo, oDocDBData, FileName,
                                oDocOffset.value, tempstr1, port, Version, oDocIndex,FileExt,oFileType.value ,oneDocumentPerPNFileFlag );

                    }else{
                        CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
                                lVolBlockId, oVolBlockPath.value,
                                oDocRecInfo, oDocDBData, FileName,
                                oDocOffset.value, oHomeAdd.value, oHomePort.value, Version,cabinetName,
                                oSMSType.value, JtsIsrvr, oDocIndex.value,FileExt,oFileType.value,
                                oneDocumentPerPNFileFlag,
                                oneFormat ,createdDate );
                    }
                }

                time6 = System.currentTimeMillis();

                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After ISAddDoc_MT:\r\n\t"
                            + "<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName>");
                }
            } catch (JPISException ISExcep) {
                // The status logged here is the one left over from the earlier database call, not
                // the write error. The write error itself is ISExcep.
                CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/JPISException", oSQLStat.errorMsg, false, null, ISExcep);

                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = ISAddDoc_MT failed Deleting Doc from DB:\r\n\t"
                            + "<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName> "
                            + "<ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
                }
                try {
                    JtsIsrvr.NGOISDeleteDoc(cabinetName, VolumeId, oDocIndex.value, oSQLStat);
                    if (oSQLStat.value != 0) {
                        CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISDeleteDoc", oSQLStat.errorMsg, false, null);
                    }
                } catch (JtsException Excep) {
                    int JtsCode = Excep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISDeleteDoc", Excep.errorMsg, false, null, Excep);
                }
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw ISExcep;
            }

            // The caller's output object is filled only after the data write succeeds. On any
            // earlier failure it stays untouched.
            NewIsIndex.m_sVolumeId = VolumeId;
            NewIsIndex.m_nDocIndex = oDocIndex.value;

            //Replication for Type 'L'

            if (oReplicateType.value == 'L') {
                endtime = System.currentTimeMillis();
                if(CImageServer.ISPACKTIMELOG)
                {
                    String TimeMessage=  "Time taken by file: " + FileName + " in AddDocument_MT"
                + "\t\t" + (time2 - time1)
                + "\t" + (time3 - time2)
                + "\t" + (time4 - time3)
                + "\t" + (time5 - time4)
                + "\t" + (time6 - time5)
                + "\t" + (endtime - time6)
                + "\tTotal Time : " + (endtime - time1);

                    CPISGeneral.ErrorLog_MT(0, 0, "AddDocument_MT", TimeMessage, false, null);
                }

                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before returning from AddDocument_MT for replication type 'L':\r\n\t"
                            + "<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<DocIndex>" + oDocIndex.value + "</DocIndex> "
                            + "<FileName>" + FileName + "</FileName>");
                }

                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                return;
            }

            //	Get Sites List for all the Replications

            try {
                JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);
                if (oSQLStat.value != 0) {
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t"
                                + "<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<FileName>" + FileName + "</FileName> "
                                + "<ErrorCode>" + oSQLStat.value + "</ErrorCode>");
                    }
                     CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISGetSitesForAllVolumes", oSQLStat.errorMsg, false, null);
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
                }

            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t"
                            + "<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName> "
                            + "<JtsCode>" + JtsCode + "</JtsCode>");
                }
                CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISGetSitesForAllVolumes", Excep.errorMsg, false, null, Excep);
                message="AddDocument_MT/NGOISGetSitesForAllVolumes : "+Excep.errorMsg;
                if(JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();
                throw new JPISException(JtsCode, message);
            }
            if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After NGOISGetSitesForAllVolumes:\r\n\t"
                            + "<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName>");
                }

            CPISGeneral.PrepareSitesForVolume(vVolReplicas, VolumeSitesLocal);
            // The site list for the volume is looked up by a Short key. A volume with no replica
            // sites ends here successfully.
            vSiteList = (Vector) VolumeSitesLocal.get(new Short(VolumeId));

            if (vSiteList == null || (vSize = vSiteList.size()) == 0) {
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                return;
            }

            // Initialize the document replication status object

            JPDBISSite[] oSiteList = new JPDBISSite[vSize];

            // vSiteList is known to be non-null at this point, so this only rebuilds an array of
            // the same size.
            if (vSiteList != null) {
                vSize = vSiteList.size();
                oSiteList = new JPDBISSite[vSize];
                vSiteList.copyInto(oSiteList);
            }

            JPISDocRepStat[] oRepStatList = new JPISDocRepStat[vSize];

            int i;
            for (i = 0; i < vSize; i++) {
                oRepStatList[i] = new JPISDocRepStat();
                oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
                oRepStatList[i].m_bDocStatus = false;
            }

            //Start Replication

             if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before CPISReplication:\r\n\t"
		+ "<VolumeId>"+ VolumeId + "</VolumeId> "
		+ "<FileName>" + FileName + "</FileName>");
                         }

            // The result of this constructor is discarded. It appears to set up the document state
            // shared by the per-site CPISReplication threads started below, so it must run before
            // them.
            new CPISReplication(JtsIsrvr,cabinetName, VolumeId,oDocIndex.value,DocSize,oHomeSite.value,UserIndex,oDocRecInfo,oDocDBData,FileName,null,1);

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After CPISReplication:\r\n\t"
		+ "<VolumeId>"+ VolumeId + "</VolumeId> "
		+ "<FileName>" + FileName + "</FileName>");
                         }

            // One flag shared by all replication threads. If any of them sets it, the whole add is
            // reported as -6025, even though the document is already stored locally.
            JPISBoolean Error1 = new JPISBoolean(false);

            for (i = 0; i < vSize; i++) {
                CPISReplication replicas = new CPISReplication(JtsIsrvr,oRepStatList[i].m_sSiteId, oSiteList[i].m_strPath,oSiteList[i].m_nPortId, Error1);
                replicas.start();
            }

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After CPISReplication loop:\r\n\t"
		+ "<VolumeId>"+ VolumeId + "</VolumeId> "
		+ "<FileName>" + FileName + "</FileName>");
                         }

            // Polls once a second until no thread in the shared replicationGroup is active. Since
            // the group is static, this also waits for replication threads started by other
            // concurrent calls.
            while (CPISReplication.replicationGroup.activeCount() != 0) {
                try {
                            //sleep for one second
                            Thread.sleep(1000);
                } catch (Exception e) {
                            CImageServer.writeErrorLog(cabinetName, "", e);
                }
            }

            if ( JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();

            }

            // The connection may already have been closed just above. Any second close goes
            // through NGOCloseConnection again.
            if (Error1.getValue()) {
                JPISException excp = new JPISException(-6025, "Error in document addition");

                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT =Error in document addition:\r\n\t"
                    + "<VolumeId>"+ VolumeId + "</VolumeId> "
		            + "<FileName>" + FileName + "</FileName> "
                    + "<Error>" + Error1.getValue() + "</Error>");
                }
                CPISGeneral.ErrorLog_MT(3, -6025, "AddDocument_MT", "Error in document addition", false, null);
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw excp;
            }
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before returning from AddDocument_MT for replication type 'A':\r\n\t"
                        + "<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<FileName>" + FileName + "</FileName>");
            }
        } // end of method try block - AddDocument_MT
        catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "AddDocument_MT/Exception", e.getMessage(), false, null, e);
            message="AddDocument_MT/Exception : "+e.getMessage();
            if(JtsCloseConFlag)
                {
                 JtsIsrvr.NGOCloseConnection();
                }
            throw new JPISException(JtsCode,message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "AddDocument_MT/Error", er.getMessage(), false, null, er);
            message="AddDocument_MT/Error : "+er.getMessage();
            if(JtsCloseConFlag)
                {
                 JtsIsrvr.NGOCloseConnection();
                }
            throw new JPISException(JtsCode,message);
        }finally {
           // Always removes the temporary encrypted copy and its unique directory, whether the add
           // succeeded or failed. EFileDir is set whenever EFileName is set. A cleanup failure is
           // only logged.
           try {
		if(EFileName != null){
		    Path path = Paths.get(EFileName);
		    if(Files.exists(path)){
		    Files.delete(path);
		    }
		    Path directory = Paths.get(EFileDir.toString());
		    if (Files.exists(directory) && Files.isDirectory(directory)) {
		      Files.delete(directory);
		    }
		}
           } catch (Exception e) {
            CPISGeneral.ErrorLog(3, -6001, "AddDocument_MT", e.getMessage());
	   }
        }
    }//method

    /* A Retry mechanism  */

    public static void AddDocument_MT(String ISProviderURL,String ISJndiContextFactory, String ISLookupBean, String cabinetName,
                                        short VolumeId, String FileName, JPDBRecoverDocData oDocDBData,
                                        String UserIndex, JPISIsIndex NewIsIndex) throws JPISException
    {

        int count = 0;

        while(count < NO_OF_RETRYS){
        try{
                        AddDocument1_MT(ISProviderURL, ISJndiContextFactory, ISLookupBean, cabinetName, VolumeId,
                                        FileName,oDocDBData, UserIndex, NewIsIndex);
                        break;
                    }catch(JPISException Excep){
                        // The count check makes the final attempt fall through to the throw
                        // instead of looping, so the error is never silently dropped.
                        if(Excep.m_nError == -10156 && count < NO_OF_RETRYS-1){
                            if (CImageServer.IsDebugLogEnabled) {
                                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Error -10156 in AddDocument1_MT retrying...:\r\n\t"
                                        + "<VolumeId>" + VolumeId + "</VolumeId> "
                                        + "<FileName>" + FileName + "</FileName> "
                                        + "<NoOfAttemptsSoFar>" + (count+1) + "</NoOfAttemptsSoFar>");
                            }

                            count++;
                            continue;
                        }else {
                            CPISGeneral.ErrorLog_MT(3, Excep.m_nError, "AddDocument_MT", Excep.m_strMsg, false, null, Excep);
                            if (CImageServer.IsDebugLogEnabled) {
                                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Exception in AddDocument1_MT:\r\n\t"
                                        + "<VolumeId>" + VolumeId + "</VolumeId> "
                                        + "<FileName>" + FileName + "</FileName> "
                                        + "<ErrorCode>" + Excep.m_nError + "</ErrorCode>");
                            }
                            throw Excep;
                        }
                    }
        }

    }


    /**
     * Static timestamps shared by every caller; concurrent calls overwrite each other, so the
     * logged timings describe only one call at a time.
     */

	/**
	 * Total number of attempts made by AddDocument_MT, including the first one.
	 */

    // Adds a document file to the given volume over a new JTS connection. Documents on
    // encrypted volumes are encrypted into a temporary cache file first, and the document
    // is replicated to the volume's sites unless the replication type is 'L'.
    public static void AddDocument1_MT( 
            String ISProviderURL,
            String ISJndiContextFactory, 
			String ISLookupBean, 
            String cabinetName,
            short VolumeId,
            String FileName,
            JPDBRecoverDocData oDocDBData,
            String UserIndex,
            JPISIsIndex NewIsIndex) throws JPISException
    {
    	time1 = System.currentTimeMillis();
    	if(CImageServer.IsDebugLogEnabled)
    		CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After entering AddDocument_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
        int vSize = 0,lVolBlockId = -1;
        Vector vSiteList = new Vector();
        Vector vVolReplicas = new Vector();
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null;
        
        Hashtable VolumeSitesLocal = new Hashtable();
        String ISEncoding = CImageServer.ISEncoding;
        String SecretWordAlgorithm = null;
        String EncrKey = null;
        String EFileName = null;
        String EncrServiceClass = null;
        StringBuilder EFileDir = null;
        String FileExt = "";
       
        try
        {
	        if(cabinetName==null)						
	        {
	        	CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid cabinet name specified.", false, null);
				message = "AddDocument_MT : Invalid Cabinet Name : " + cabinetName +" specified.";
				throw new JPISException(-6001,message);
	        }
	        JPISCabinetName.setCabinetName(cabinetName);
        	
            // Volume ids must be positive; zero and negative values are rejected before any
            // connection is opened.
            if(VolumeId<=0)
            {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid VolumeId specified.", false, null);
				message = "AddDocument_MT : Invalid Volume ID : " + VolumeId +" specified.";
				throw new JPISException(-6001,message);
			}
            if(UserIndex==null)
				UserIndex=new String("");
            if(FileName==null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Filename specified.", false, null);
				message = "AddDocument_MT : Invalid File Name : " + FileName +" specified.";
				throw new JPISException(-6001,message);
			}
            // NewIsIndex is the output holder and is filled in only after the physical write
            // succeeds.
            if(NewIsIndex==null)
            {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For NewIsIndex:NULL specified.", false, null);
				message = "AddDocument_MT : Invalid Output Parameter For NewIsIndex : " + NewIsIndex +" specified.";
				throw new JPISException(-6001,message);
			}

            if(CImageServer.IsDebugLogEnabled)
            	CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before opening document file:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
            int OrgDocSize;
	        try
	        {
                //********VALIDATE THE DOCUMENT SIZE *************************//
				File hFile = new File(FileName);
				// isFile is false both for a missing path and for a directory, so both are
				// reported as "not found" with -6004.
				boolean fileFlag = hFile.isFile();
                if(!fileFlag)
                {
                    CPISGeneral.ErrorLog_MT(4,-6004,"AddDocument_MT","Specified file " + FileName + " not found.",false,null);
	                message = "AddDocument_MT : Specified File : " + FileName + " not found.";
	                throw new JPISException(-6004,message);
                }
                long OrgActualDocSize = hFile.length();
                // The configured maximum is checked against the real 64-bit length before any
                // clamping takes place.
                if(OrgActualDocSize > CImageServer.MaximumFileSize)
                {
                    CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Invalid Size of Document : " + OrgActualDocSize + " specified for the specified file : " + FileName + ".",false,null);
                    message = "AddDocument_MT : Document Size Exceeded" + "for the specified file : " + FileName + ".";
                    throw new JPISException(-6001,message);
                }
                // Sizes above this cap are clamped rather than rejected, so OrgDocSize fits in an
                // int; a 2,000,000,000 byte file is recorded as 1677721600, while a 1,000 byte
                // file passes through as 1000. The clamp applies only after the MaximumFileSize
                // check has passed.
                if (OrgActualDocSize > 1677721600L) 
                {
                	OrgDocSize = 1677721600;
				}
                else
                {
                	OrgDocSize = (int)OrgActualDocSize;
                }
                // A zero-length source file is rejected, as is a size that File.length reports as
                // zero because it could not be read.
                if(OrgDocSize == 0)
                {
                	CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of source file." + FileName, false, null);
                    message = "AddDocument_MT : Unable to find the size of source file : " + FileName;
                    throw new JPISException(-7000,message);
                }
            }
            catch(NullPointerException Excep)
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","FileName cannot be NULL.",false,null,Excep);
                message = "AddDocument_MT : FileName cannot be NULL.";
                throw new JPISException(-6001,message);
            } 
            catch(SecurityException Excep)
            {
                String Message = Excep.getMessage();
                CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, Excep);
                message = "AddDocument_MT : " + Message;
                throw new JPISException(-7000,message);
            }
				
			// *************	CONNECT TO JTS	*****************	//
			
			time2 = System.currentTimeMillis();
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before connecting JTS:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");

			// The shared static home handler is reset before every connect, so each call builds a
			// new lookup from the URL, factory and bean name passed in.
			JtsConnection.clientServiceHandlerHome = null;

			try
			{
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(ISProviderURL,ISJndiContextFactory,ISLookupBean,"","");
				// The flag records that this method opened the connection, and every later error
				// path closes it only when the flag is set.
				JtsCloseConFlag = true;
			}
			catch(JtsException JtsExcep )
			{
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = JTS Connection failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
				}
				CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT",JtsExcep.errorMsg,false,null,JtsExcep);
			 	message = "AddDocument_MT : " + JtsExcep.errorMsg;
				throw new JPISException(JtsCode,message);
			}
            
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After connecting JTS and before NGOISAddDocument call:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			
                            JPDBShort oHomeSite = new JPDBShort();
                            JPDBString oVolumeName = new JPDBString();
                            JPDBShort oVolBlockSize = new JPDBShort();
                            JPDBString oVolBlockPath = new JPDBString();
                            JPDBInteger oSQLStat = new JPDBInteger();
                            JPDBString oSiteName = new JPDBString();
                            JPDBChar oRepType = new JPDBChar();
                            JPDBChar oVolEncrFlag = new JPDBChar();
                            JPDBString oEncrSecret = new JPDBString();
                            JPDBString oSecretWordAlgorithm = new JPDBString();
                            JPDBString oEncrServiceClass = new JPDBString();
                            JPDBString oneDocumentPerPNFileFlag = new JPDBString();
                            JPDBString oneFormat = new JPDBString();
                            JPDBString createdDate = new JPDBString();
                            char VolEncrFlag;
                            //*************** Get The Volume Attributes ***********//
                            try
                            {
                            	// the volume attributes carry the encryption flag and settings
                            	JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,VolumeId,oHomeSite,oSiteName,oVolumeName,oVolBlockSize,oRepType,oVolBlockPath,oSQLStat,oVolEncrFlag,oSecretWordAlgorithm,oEncrSecret,oEncrServiceClass,oneDocumentPerPNFileFlag,oneFormat);
                            
                             // A non-zero SQL status means the volume attributes could not be
                             // read, so the method stops before any file is encrypted or written.
                             if(oSQLStat.value!=0)
                            {
                                CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT",oSQLStat.errorMsg,false,null);
                                message = " AddDocument_MT : " + oSQLStat.errorMsg;
                            	if(JtsCloseConFlag)
                        			JtsIsrvr.NGOCloseConnection();
                                
                                throw new JPISException(oSQLStat.value,message);
                            }
                             
                            VolEncrFlag = oVolEncrFlag.value;
                            EncrKey = oEncrSecret.value;
                            SecretWordAlgorithm = oSecretWordAlgorithm.value;
                            EncrServiceClass = oEncrServiceClass.value;
                             
                            }
                            catch(JtsException Excep)
                            {
                                int JtsCode = Excep.getErrorCode();
                                CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT",Excep.errorMsg,false,null,Excep);
                                message = " AddDocument_MT : " + Excep.errorMsg;
                            	if(JtsCloseConFlag)
                        			JtsIsrvr.NGOCloseConnection();
                            
                                throw new JPISException(JtsCode,message);
                            }

                                int DocSize;

                                // Only the flag value 'Y' turns on encryption; any other value
                                // stores the original file unchanged.
                                if(VolEncrFlag == 'Y')
                                {
                                	// the encrypted copy goes to a unique directory under the cache dir
									String uniqueDocPath = "abc_" + UUID.randomUUID() + System.nanoTime();
                				    EFileDir = new StringBuilder(CImageServer.CacheDir.getAbsolutePath())
				                    		.append(System.getProperty("file.separator")).append(uniqueDocPath);
				                    		
                				    File dir = new File(new StringBuilder(CImageServer.CacheDir.getAbsolutePath())
                				    		.append(System.getProperty("file.separator"))
                				    		.append(uniqueDocPath).toString());
                				    
                				    if (!dir.exists())
                				    {
                				        dir.mkdirs();
                				    }
                				    
				                    // Only the last path segment is kept, so the encrypted copy
				                    // keeps the source file name inside the unique directory; with
				                    // no separator, lastIndexOf returns -1 and the whole name is
				                    // used.
				                    String tmpFile = FileName.substring( FileName.lastIndexOf(System.getProperty("file.separator"))+1);
				               		
                				    EFileName = new StringBuilder(CImageServer.CacheDir.getAbsolutePath())
                							 .append(System.getProperty("file.separator"))
                							 .append(uniqueDocPath)
                							 .append(System.getProperty("file.separator"))
                							 .append(tmpFile)
                							 .toString();
                        				
                                             try
                                             {
                                                 //Get The Encrypted Class
                                                 if((EncrServiceClass != null) && !EncrServiceClass.equals(""))
                                                 {
														try 
														{
															Class customEncryClass = Class.forName(EncrServiceClass);
															ISEncryptionService obj =  (ISEncryptionService) customEncryClass.newInstance();
															//Passing the user Index as well
														    obj.encryptDoc(FileName,EFileName,UserIndex);
														} 
														catch (ClassNotFoundException cnfe) 
														{
															CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Custom Encrypted Class not found.",false,null,cnfe);
			                                                message = "AddDocument_MT : Custom Encrypted Class not found.";
			                                                throw new JPISException(-6001,message);
														} 
														catch (IllegalAccessException iae) 
														{
															CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Not able to access Custom Encryption.",false,null,iae);
			                                                message = "AddDocument_MT : Not able to access Custom Encryption.";
			                                                throw new JPISException(-6001,message);
														} 
														catch (IllegalArgumentException iaex) 
														{
															CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Illegal argument in custom encryption method.",false,null,iaex);
			                                                message = "AddDocument_MT : Illegal argument in custom encryption method.";
			                                                throw new JPISException(-6001,message);
														} 
														catch (Exception e) 
														{
															String Message = e.getMessage();
		                									CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, e);
						                      				message = "AddDocument_MT : " + Message;
			                                                throw new JPISException(-7000,message);
														}
												
												 }
										         else	// built-in encryption
												 {
										        	 CPISSecureTxn.EncryptDoc_MT(FileName,SecretWordAlgorithm,EncrKey,EFileName);
										         }
                                      }
                                      catch(JPISException ISExcep)
                                      {
                                          if(JtsCloseConFlag)
                                    			JtsIsrvr.NGOCloseConnection();
                                          
                                        throw ISExcep;
                                      }

                                    //******** VALIDATE THE DOCUMENT SIZE *************************//

                                     try
                                      {
                                          File hFile = new File(EFileName);
                    				      boolean fileFlag = hFile.isFile();
                    				      if(!fileFlag)
                    				      {
                    				          CPISGeneral.ErrorLog_MT(4,-6004,"AddDocument_MT","Specified Encrypted file " + EFileName + " not found.",false,null);
                    		                  message = "AddDocument_MT : Specified Encrypted File : " + EFileName + " not found.";
                    		                  throw new JPISException(-6004,message);
                    				      }
                    				      // The encrypted size can differ from the original, so
                    				      // DocSize is taken from the encrypted file, while
                    				      // OrgDocSize is still passed separately to the database.
                    				      DocSize = (int)hFile.length();

                                          // A zero-length encrypted output is treated as a failed
                                          // encryption and rejected with -7000.
                                          if (DocSize == 0)
                                          {
                                              CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of Encrypted file." + EFileName, false, null);
                                              message = "AddDocument_MT : Unable to find the size of Encrypted file : " + EFileName;
                                              throw new JPISException(-7000, message);
                                          }
                                      }
                                      catch (NullPointerException Excep)
                                      {
                                          CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Encrypted FileName cannot be NULL.", false, null, Excep);
                                          message = "AddDocument_MT : Encrypted FileName cannot be NULL.";
                                          throw new JPISException(-6001, message);
                                      }
                                      catch (SecurityException Excep)
                                      {
                                          String Message = Excep.getMessage();
                                          CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, Excep);
                                          message = "AddDocument_MT : " + Message;
                                          throw new JPISException(-7000, message);
                                      }
                                       // ********END********** VALIDATE THE DOCUMENT SIZE ******************//
                                }
                                else
                                    DocSize = OrgDocSize;

                                   
                            JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
                            JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();

                            // Fresh holders are created so nothing left over from the attribute
                            // call can be read as a result of the addition.
                            oSQLStat = new JPDBInteger();
                            JPDBInteger oDocIndex = new JPDBInteger();
                            JPDBInteger oVolBlockId = new JPDBInteger();
                            oVolBlockPath = new JPDBString();
                            JPDBInteger oDocOffset = new JPDBInteger();
                            oVolumeName = new JPDBString();
                            oVolBlockSize = new JPDBShort();
                            JPDBChar oReplicateType = new JPDBChar();

                            oHomeSite = new JPDBShort();
                            JPDBString oHomeAdd = new JPDBString();
                            JPDBShort oHomePort = new JPDBShort();

                            JPDBShort oSMSType = new JPDBShort();
                            JPDBString oFileType = new JPDBString();
                         
                            // The extension is whatever follows the last dot in the full path,
                            // trimmed; with no dot, FileExt stays empty.
                            int fileExtPos = FileName.lastIndexOf(".");
                            if(fileExtPos > -1)
                            	FileExt = FileName.substring(fileExtPos+ 1).trim();
                            
                            time3 = System.currentTimeMillis();
				           // *************** Add Document to Database ****************** //
				            try
							{
                                    JtsIsrvr.NGOISAddDocument(cabinetName,VolumeId,DocSize,UserIndex,
                                                         oDocIndex,oVolBlockId,oVolBlockPath,oDocOffset,
                                                         oVolumeName,oVolBlockSize,oReplicateType,
                                                         oHomeSite,oHomeAdd,oHomePort,oSQLStat,oSMSType,OrgDocSize,VolEncrFlag,FileExt,oFileType,createdDate);
							 	// Status 60040 is not treated as a failure here; it falls through
							 	// to the volume block creation loop below, and every other
							 	// non-zero status closes the connection and is thrown.
							 	if(oSQLStat.value!=0 && oSQLStat.value!=60040)
								{
									CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT/NGOISAddDocument",oSQLStat.errorMsg,false,null);
									if(CImageServer.IsDebugLogEnabled)
										CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <SQLStat>" + oSQLStat.value +"</SQLStat>");
									if(JtsCloseConFlag)
										JtsIsrvr.NGOCloseConnection();
			 						message = "AddDocument_MT/NGOISAddDocument : " + oSQLStat.errorMsg;
									throw new JPISException(oSQLStat.value,message);	
								}
							}
							catch(JtsException Excep)
							{
								int JtsCode = Excep.getErrorCode();
								CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT/NGOISAddDocument",Excep.errorMsg,false,null,Excep);
								if(CImageServer.IsDebugLogEnabled)
									CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
								 message = "AddDocument_MT/NGOISAddDocument : " + Excep.errorMsg;
								if(JtsCloseConFlag)
			 						JtsIsrvr.NGOCloseConnection();
								throw new JPISException(JtsCode,message);
							}
				

				time4 = System.currentTimeMillis();
			    if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After NGOISAddDocument:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <DocOffset>" +oDocOffset.value + "</DocOffset> <DocIndex>" +oDocIndex.value+ "</DocIndex> <VolBlockId>" +oVolBlockId.value + "</VolBlockId>");
				// Holds the block from the first addition; the creation loop below replaces it
				// when status 60040 came back.
				lVolBlockId = oVolBlockId.value;
				String Version = "4.0";
					// 60040: a new volume block has to be created before the document can be added
					if(oSQLStat.value==60040)
					{
					    if(CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = In CreateVolBlock:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
						// The loop repeats while the database answers 60040 again, so each pass
						// creates one more intermediate block and retries the addition against it;
						// lVolBlockId always ends up holding the block id from the latest call.
						do
						{
								oBlockRecInfo.m_sHomeSite = oHomeSite.value;
								oBlockRecInfo.m_strDefVolumePath = oVolBlockPath.value;
								oBlockRecInfo.m_strVolumeName = oVolumeName.value;
								oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
								oBlockRecInfo.m_cReplicateType = oReplicateType.value;
								oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value;
								boolean bError = false;
								short   port = 0;
								String tempstr1 = ""; 
								String tempstr2 = "";
								                                
								try 
								{
                                    tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value, cabinetName);
                                    tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value, cabinetName);
									try
									{
			                        	// A port string that does not fit a short, such as
			                        	// "70000", sets bError and sends the call down the
			                        	// database address path instead of failing.
			                        	port = Short.parseShort(tempstr2);
								    }
									catch(NumberFormatException e)
									{
										bError = true;
									}
									if(CImageServer.IsDebugLogEnabled)
										CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
									
									// The SMS address from the ini file is used only when both the
									// IP and the port are non-empty and the port parses as a
									// short; otherwise the home address and port returned by the
									// database are used.
									if(!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !bError)
									{
										CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
							            CPISIOInterface.ISCreateIntermediateVolBlock_MT( VolumeId,
								            								   oHomeSite.value,
								            	                               oBlockRecInfo,
								            	                               tempstr1,
								            	                               port,
								            	                               oVolBlockId.value,
								            	                               Version);
									}
									else
									{
										CPISIOInterface.ISCreateIntermediateVolBlock_MT( VolumeId,
								            								   oHomeSite.value,
								            	                               oBlockRecInfo,
								            	                               oHomeAdd.value,
								            	                               oHomePort.value,
								            	                               oVolBlockId.value,
								            	                               Version,cabinetName,
								            	                               oSMSType.value,JtsIsrvr);
									}
									if(CImageServer.IsDebugLogEnabled)
										CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <VolBlockId>" + oVolBlockId.value  + "</VolBlockId>");
								}
								catch(JPISException ISExcep)
								{
									if(CImageServer.IsDebugLogEnabled)
										CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = ISCreateIntermediateVolBlock_MT failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + ISExcep.m_nError  + "</ErrorCode>");
		 							if(JtsCloseConFlag)
				 								JtsIsrvr.NGOCloseConnection();
		 							throw ISExcep;									
								}
								// The block id is captured before oVolBlockId is replaced with a
								// fresh holder, so the block that was just created is the one
								// passed in as the existing block to the next database call.
								lVolBlockId = oVolBlockId.value;
								oVolBlockId = new JPDBInteger();
                                
							    try 
								{      
									JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName,VolumeId, DocSize, UserIndex,
																			 lVolBlockId, oDocIndex, oVolBlockId, oVolBlockPath,
																			 oDocOffset, oVolumeName, oVolBlockSize, oReplicateType,
																			 oHomeSite, oHomeAdd, oHomePort, oSQLStat, OrgDocSize , VolEncrFlag,FileExt,oFileType);
								    lVolBlockId=oVolBlockId.value;
									if(oSQLStat.value!=0 && oSQLStat.value != 60040)
									{
										CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT/NGOISAddDocWithVolBlockCreation",oSQLStat.errorMsg,false,null);
										if(CImageServer.IsDebugLogEnabled)
											CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <SQLStat>" + oSQLStat.value +"</SQLStat>");
										if(JtsCloseConFlag)
			 								JtsIsrvr.NGOCloseConnection();
										message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + oSQLStat.errorMsg;
										throw new JPISException(oSQLStat.value,message);	
									}
								}
								catch(JtsException Excep)
								{
									int JtsCode = Excep.getErrorCode();
									CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT/NGOISAddDocWithVolBlockCreation",Excep.errorMsg,false,null,Excep);
								if(CImageServer.IsDebugLogEnabled)
											CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode +"</JtsCode>");
									 
									// If the database addition fails after the block was
									// physically created, the block is removed again so the store
									// and the database stay in step; a failure of this cleanup is
									// only logged, and the original JTS error is what gets thrown.
									try
									{
										if(!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !bError)
										{
											CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
											CPISIOInterface.ISDeleteVolBlock_MT( VolumeId,
													   oHomeSite.value,
													   lVolBlockId,
													   oVolBlockPath.value,
													   tempstr1,
                                            	       port,
													   (short) -1,
													   (short) -1, Version);
										}
										else
										{
											CPISIOInterface.ISDeleteVolBlock_MT( VolumeId,
                        									   oHomeSite.value,
                        									   lVolBlockId,
                        									   oVolBlockPath.value,
                        									   oHomeAdd.value,
                        									   oHomePort.value,
                        									   (short) -1,
                        									   (short) -1, Version);
										}
									}
									catch(JPISException ISExcep)
									{
										CPISGeneral.ErrorLog_MT(1,ISExcep.m_nError,"AddDocument_MT/DeleteVolume_MT","ISDeleteVolBlock failed for VolBlockId = " + oVolBlockId.value + " " + ISExcep.m_strMsg,false,null,ISExcep);
									}
									 
									message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + Excep.errorMsg;
			 					if(JtsCloseConFlag)
			 							JtsIsrvr.NGOCloseConnection();
                                throw new JPISException(JtsCode,message);
								}
								if(CImageServer.IsDebugLogEnabled)
											CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After NGOISAddDocWithVolBlockCreation :\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
						}while(oSQLStat.value==60040);
					}
				// The recovery record carries the final document index and the size of the stored
				// file, whether encrypted or not.
				oDocRecInfo.m_nDocIndex = oDocIndex.value;
				oDocRecInfo.m_nDocSize = DocSize;
				 try
				{
					boolean bError = false;
					short   port = 0;
					String tempstr1 = ""; 
					String tempstr2 = "";
										
					tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value, cabinetName);
					tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value, cabinetName);
					try
					{
		            	port = Short.parseShort(tempstr2);
				    }
					catch(NumberFormatException e)
					{
						bError = true;
					}
			     if(CImageServer.IsDebugLogEnabled)
			    	 CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before ISAddDoc_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
				 time5 = System.currentTimeMillis();
					// Encrypted volumes store the encrypted cache copy EFileName, while plain
					// volumes store the caller's FileName directly; DocSize was computed from the
					// same file that is written here.
					if(VolEncrFlag == 'Y')
					{
						if(!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !bError)
						{
							CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
							CPISIOInterface.ISAddDoc_MT(   VolumeId,
									oHomeSite.value,
									lVolBlockId,
									oVolBlockPath.value,
									oDocRecInfo,
									oDocDBData ,
									EFileName,
									oDocOffset.value,
									tempstr1,
									port,
									Version,oDocIndex,FileExt,oFileType.value,oneDocumentPerPNFileFlag);
						}
						else
						{
						CPISIOInterface.ISAddDoc_MT(   VolumeId,
		        							oHomeSite.value,
		        							lVolBlockId,
		        							oVolBlockPath.value,
		        							oDocRecInfo,
		        							oDocDBData ,
		        							EFileName,
		        							oDocOffset.value,
		        							oHomeAdd.value,
		        							oHomePort.value,
		        							Version,cabinetName,oSMSType.value,JtsIsrvr,oDocIndex.value,FileExt,oFileType.value,oneDocumentPerPNFileFlag,oneFormat,createdDate);
								}
					}
					else
					{
						if(!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !bError)
						{
							CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
							CPISIOInterface.ISAddDoc_MT(   VolumeId,
									oHomeSite.value,
									lVolBlockId,
									oVolBlockPath.value,
									oDocRecInfo,
									oDocDBData,
									FileName,
									oDocOffset.value,
									tempstr1,
									port,Version,oDocIndex,FileExt,oFileType.value,oneDocumentPerPNFileFlag);
						}
						else
						{
						CPISIOInterface.ISAddDoc_MT(   VolumeId,
		        							oHomeSite.value,
		        							lVolBlockId,
		        							oVolBlockPath.value,
		        							oDocRecInfo,
		        							oDocDBData,
		        							FileName,
		        							oDocOffset.value,
		        							oHomeAdd.value,
		        							oHomePort.value,
		        							Version,cabinetName,oSMSType.value,JtsIsrvr,oDocIndex.value,FileExt,oFileType.value,oneDocumentPerPNFileFlag,oneFormat,createdDate);
								}
					}
				 time6 = System.currentTimeMillis();
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After ISAddDoc_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
				}
				catch(JPISException ISExcep) // ISAddDoc_MT failed, remove the document entry again
				{
                    if(CImageServer.IsDebugLogEnabled)
                    	CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = ISAddDoc_MT failed Deleting Doc from DB:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + ISExcep.m_nError  + "</ErrorCode>");
					try
					{
						JtsIsrvr.NGOISDeleteDoc(cabinetName, VolumeId,oDocIndex.value , oSQLStat);
						if  (oSQLStat.value!=0)
	    				{
	    					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT/NGOISDeleteDoc",oSQLStat.errorMsg,false,null);
	    				}
					}
					catch(JtsException Excep)
					{
						int JtsCode = Excep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT/NGOISDeleteDoc",Excep.errorMsg,false,null,Excep);
					}
					if(JtsCloseConFlag)
	 					JtsIsrvr.NGOCloseConnection();
					throw ISExcep;
				}
				 // The volume id and the final document index are published only after both the
				 // database row and the physical write have succeeded.
				 NewIsIndex.m_sVolumeId = VolumeId;
				 NewIsIndex.m_nDocIndex = oDocIndex.value;
		
			// ******* Replication type L: nothing to replicate ******* //	 
		   if(oReplicateType.value=='L')
		    {
		        endtime = System.currentTimeMillis();
					if(CImageServer.ISPACKTIMELOG)
					{
						// The tab-separated columns are, in order, validation, attribute read plus
						// encryption, database addition, block creation plus SMS lookup, the
						// physical write, and the remainder; the total runs from entry to return.
						String TimeMessage = "Time taken by file: " + FileName + " in AddDocument_MT\t\t" + (time2 - time1) + "\t" + (time3 - time2) + "\t" + (time4 -time3) + "\t" + (time5 -time4) + "\t" + (time6 -time5) + "\t"+(endtime -time6) + "\tTotal Time : " + (endtime -time1);
						CPISGeneral.ErrorLog_MT(0,0,"AddDocument_MT",TimeMessage,false,null);
					}
					
			    if(CImageServer.IsDebugLogEnabled)
			    	CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before returning from AddDocument_MT for replication type 'L':\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <DocIndex>" + oDocIndex.value + "</DocIndex> <FileName>" + FileName + "</FileName>");
			        
			    if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				return;
		    }
		
			// ********************** Create Replicaset ***************** //
			      
			try
			{
				JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);
				
				if(oSQLStat.value!=0)
				{
				    if(CImageServer.IsDebugLogEnabled)
				    	CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + oSQLStat.value  + "</ErrorCode>");
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT/NGOISGetSitesForAllVolumes",oSQLStat.errorMsg,false,null);
					if(JtsCloseConFlag)
 						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,oSQLStat.errorMsg);
				}
			}
			catch(JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
			    if(CImageServer.IsDebugLogEnabled)
			    	CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode  + "</JtsCode>");
				CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT/NGOISGetSitesForAllVolumes",Excep.errorMsg,false,null,Excep);
                message = "AddDocument_MT/NGOISGetSitesForAllVolumes : " + Excep.errorMsg;
	            if(JtsCloseConFlag)
	 				JtsIsrvr.NGOCloseConnection();

	            throw new JPISException(JtsCode,message);	
			}
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After NGOISGetSitesForAllVolumes:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
		
			// build the volume to sites table
			CPISGeneral.PrepareSitesForVolume(vVolReplicas,VolumeSitesLocal);
				
			// The table is keyed by Short, so the primitive volume id is boxed to Short for the
			// lookup; a volume with no sites, or an empty list, returns after the document was
			// already added at its home site.
			vSiteList = (Vector) VolumeSitesLocal.get(new Short(VolumeId));
			if(vSiteList == null || (vSize = vSiteList.size()) == 0)
			{
				if(JtsCloseConFlag)
 					JtsIsrvr.NGOCloseConnection();
				return;
			} 	
			JPDBISSite[] oSiteList = new JPDBISSite[vSize];
			if(vSiteList != null)
				{
							// vSiteList cannot be null here, so this re-reads the same size and
							// replaces the array allocated just above.
							vSize = vSiteList.size();
							oSiteList = new JPDBISSite[vSize];
							vSiteList.copyInto(oSiteList);
				}
		    
			// Each site starts with status false; the entries line up by index with oSiteList.
			JPISDocRepStat []oRepStatList = new JPISDocRepStat[vSize];
			
			for(int i = 0; i < vSize; i ++)
			{
				// The site id is copied from the matching oSiteList entry.
				oRepStatList[i] = new JPISDocRepStat();
				oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
				oRepStatList[i].m_bDocStatus = false;
			}		
			
			// *********** Prepare replication as client ***********//
				
			if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before CPISReplication:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
				// This constructor is called only for its side effects and its object is
				// discarded; it takes the document details that the per-site threads below are
				// built without.
				new CPISReplication(JtsIsrvr,
									cabinetName,
									VolumeId,
									oDocIndex.value,
									DocSize,
									oHomeSite.value,
									UserIndex,
                                    oDocRecInfo,
                                    oDocDBData,
                                    FileName,
									null,1);	
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After CPISReplication:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
				
				// A single shared flag is handed to every replication thread, so any one site
				// failure makes the whole call report -6025.
				JPISBoolean Error1 = new JPISBoolean(false);
				//********** Start replication of the document to each site *************** //
				for(int i = 0; i < vSize; i ++)
				{
							// One thread per site, each given the site's path and port together
							// with the shared error flag.
							CPISReplication replicas = new CPISReplication(	JtsIsrvr,
																	oRepStatList[i].m_sSiteId,
																	oSiteList[i].m_strPath,
																	oSiteList[i].m_nPortId,
																	Error1);
                                replicas.start();
				}
			if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After CPISReplication loop:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			
				// wait for all replication threads to finish
				while(CPISReplication.replicationGroup.activeCount()!= 0)
				{
			                    try { Thread.sleep(1000); } catch(Exception e) {CImageServer.writeErrorLog(cabinetName, "", e);}
				}
				
				if(JtsCloseConFlag)
 					JtsIsrvr.NGOCloseConnection();
			    
				// The document is already stored at the home site and is not removed when
				// replication fails; the caller only receives -6025.
				if(Error1.getValue())
				{
				  JPISException excp = new JPISException(-6025, "Error in document addition");
				  CPISGeneral.ErrorLog_MT(3, -6025, "AddDocument_MT", "Error in document addition", false,null);
			    if(CImageServer.IsDebugLogEnabled)
			    	CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT =Error in document addition:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <Error>" + Error1.getValue()  + "</Error>");
					if(JtsCloseConFlag)
		 					JtsIsrvr.NGOCloseConnection();
					throw excp;
				}
				else if(JtsCloseConFlag)
 						JtsIsrvr.NGOCloseConnection();
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before returning from AddDocument_MT for replication type 'A':\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			
		}
		catch(Exception e)
		{
			// The value -1000 is passed as both the log level and the error code here.
			int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode, "AddDocument_MT/Exception", e.getMessage(), false,null,e);
            message = "AddDocument_MT/Exception : " + e.getMessage();
            if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode,message);	
        }
		catch(Error er)
		{
			int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode, "AddDocument_MT/Error", er.getMessage(), false,null,er);
            message = "AddDocument_MT/Error : " + er.getMessage();
            if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode,message);	
        }
		finally
		{
			// remove the temporary encrypted file and its directory
			try
			{
				if(EFileName != null )
				{
					Path path = Paths.get(EFileName);
					if(Files.exists(path))
						Files.delete(path);
					
					Path directory = Paths.get(EFileDir.toString());
					// Files.delete removes only an empty directory, so the encrypted file has to
					// be deleted first.
					if (Files.exists(directory) && Files.isDirectory(directory))
						Files.delete(directory);
				}
			}
			catch (Exception e) 
			{
				CPISGeneral.ErrorLog(3,-6001,"AddDocument_MT",e.getMessage());
				
			}
	 	}
	}
	
    // Adds the document, retrying up to NO_OF_RETRYS times while the addition fails with error -10156.
     public static void AddDocument_MT( JtsConnection JtsCon,
            String JtsAddress,
            short PortId,
            String cabinetName,
            short VolumeId,
            String FileName,
            JPDBRecoverDocData oDocDBData,
            String UserIndex,
            JPISIsIndex NewIsIndex,
            String tranFlag) throws JPISException
    {
        // Error -10156 is retried up to NO_OF_RETRYS attempts in total; on the last attempt, or
        // for any other code, the exception is logged and rethrown.
        for (int count=0;count<NO_OF_RETRYS;count++)
        {
            try
            {
                AddDocument1_MT(JtsCon,JtsAddress,PortId,cabinetName,VolumeId,FileName,oDocDBData,UserIndex,NewIsIndex,tranFlag);
                // The first success ends the loop, so a document is added at most once per call.
                break;
            }
            catch(JPISException Excep)
            {
    // The count check makes the final attempt rethrow even -10156 instead of leaving the loop
    // silently with no document added.
    if(Excep.m_nError==-10156 && count<NO_OF_RETRYS-1)
    {
	if(CImageServer.IsDebugLogEnabled)
        	CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Error -10156 in AddDocument1_MT retrying...:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <NoOfAttemptsSoFar>" + (count+1) + "</NoOfAttemptsSoFar>");
		continue;
    }
    else
    {
        CPISGeneral.ErrorLog_MT(3,Excep.m_nError,"AddDocument_MT",Excep.m_strMsg,false,null,Excep);
	if(CImageServer.IsDebugLogEnabled)
        	CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Exception in AddDocument1_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + Excep.m_nError  + "</ErrorCode>");
        throw Excep;	
    }
            }
        }
     }


	/**
	 * Adds documents to image-server volumes: records each document through the transaction server,
	 * writes its bytes to the storage server of the volume's home site, and then replicates it to the
	 * volume's other sites.
	 */
	/**
	 * Timestamps of the stages of the last AddDocument1_MT call. They are static and shared by all
	 * threads, so concurrent calls overwrite each other's values in the timing log.
	 */
	
	/**
	 * Most attempts AddDocumentRename_MT makes; only error -10156 is retried.
	 */

	/**
	 * Validates the input, opens or wraps a transaction-server connection, encrypts the file if
	 * the volume asks for it, registers the document, creating a new volume block when the server
	 * reports one is needed, and writes the bytes to the storage server. For any volume whose
	 * replicate type is not 'L' it then replicates to every site of the volume. The document index
	 * is returned through NewIsIndex. A connection this method opened is closed before it returns
	 * or throws; a connection passed in JtsCon is only wrapped and is left open.
	 */
	public static void AddDocument1_MT(JtsConnection JtsCon,String JtsAddress,short PortId,String cabinetName,short VolumeId,String FileName,JPDBRecoverDocData oDocDBData,String UserIndex,JPISIsIndex NewIsIndex,String tranFlag)
	throws JPISException
	{
		time1=System.currentTimeMillis();
		if(CImageServer.IsDebugLogEnabled){
		  CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After entering AddDocument_MT:\r\n\t<VolumeId>" + VolumeId 
																							 + "</VolumeId> <FileName>" + FileName + "</FileName>");
		}
		int vSize=0;
		int lVolBlockId=-1;
		Vector vSiteList = new Vector();
		Vector vVolReplicas=new Vector();
		JtsImgSrvr JtsIsrvr=null;
		boolean JtsCloseConFlag=false;
		String message=null;
		Hashtable	VolumeSitesLocal=new Hashtable();
		String  ISEncoding = CImageServer.ISEncoding;
		String SecretWordAlgorithm = null;
		String EncrKey = null;
		String EFileName = null;
		StringBuilder EFileDir = null;
		String EncrServiceClass = null;
		String FileExt="";

		try{

		//Validating the parameters passed before moving further

		if(JtsCon==null && JtsAddress==null)
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
			message="AddDocument_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			throw new JPISException(-6001,message);
		}
		if(PortId<0 || PortId>65535)
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Invalid PortId specified.",false,null);
			message="AddDocument_MT : Invalid PortId"+":"+" "+PortId+" specified.";
			throw new JPISException(-6001,message);
		}
		if(cabinetName==null)
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Invalid cabinet name specified.",false,null);
			message="AddDocument_MT : Invalid Cabinet Name"+":"+" "+cabinetName+" specified.";
			throw new JPISException(-6001,message);
		}
		// The cabinet name is recorded here, before the remaining checks, so later work runs
		// against this cabinet.
		JPISCabinetName.setCabinetName(cabinetName);
		if(VolumeId<=0)
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Invalid VolumeId specified.",false,null);
			message="AddDocument_MT : Invalid Volume ID"+":"+" "+VolumeId+" specified.";
			throw new JPISException(-6001,message);
		}
		// A null user index is treated as an empty string from here on.
		if(UserIndex==null)
			UserIndex=new String("");
		if((FileName==null))
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Invalid Filename specified.",false,null);
			message="AddDocument_MT : Invalid File Name"+":"+" "+FileName+" specified.";
			throw new JPISException(-6001,message);
		}
    if(NewIsIndex==null)
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Invalid Output Parameter For NewIsIndex:NULL specified.",false,null);
			message="AddDocument_MT : Invalid Output Parameter For NewIsIndex"+":"+" "+NewIsIndex+" specified.";
			throw new JPISException(-6001,message);
		}
		
		//Checking the input file and its size
		if(CImageServer.IsDebugLogEnabled){
		  CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before opening document file:\r\n\t<VolumeId>" + VolumeId 
																							 + "</VolumeId> <FileName>" + FileName + "</FileName>");
		}      

		// Size sent to the server as an int. It holds the clamped size of the original file,
		// whether or not the volume is encrypted.
		int OrgDocSize=0;
		try
		{
			File hFile = new File(FileName);
			boolean fileFlag = hFile.isFile();
			if(!fileFlag)
			{
				CPISGeneral.ErrorLog_MT(4,-6004,"AddDocument_MT","Specified file "+FileName+" not found.",false,null);
				message="AddDocument_MT : Specified File"+":"+" "+FileName+" not found.";
				throw new JPISException(-6004,message);
			}

			long OrgActualDocSize = hFile.length();
			if(OrgActualDocSize > CImageServer.MaximumFileSize){
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Size of Document : " + OrgActualDocSize + " specified for the specified file : " + FileName + ".", false, null);
				message = "AddDocument_MT : Document Size Exceeded" + "for the specified file : " + FileName + ".";
				throw new JPISException(-6001, message);
			}
			// Sizes above 1677721600 bytes (1600 x 1048576, i.e. 1600 MB) are capped at that value
			// so the int cast cannot overflow. For example, a 2 GB file that passes the
			// MaximumFileSize check is still reported as 1677721600.
			if(OrgActualDocSize > 1677721600){
				OrgDocSize = 1677721600;   //if file size greater than 1600 MB,going with Max Limit
			}
			else{
				OrgDocSize = (int)OrgActualDocSize;
			}
			
			// Zero-byte files are rejected. File.length() also returns 0 when the size cannot be
			// read.
			if(OrgDocSize == 0)
			{
				CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of source file." + FileName, false, null);
				message = "AddDocument_MT : Unable to find the size of source file : " + FileName;
				throw new JPISException(-7000, message);
			}
		}
		catch(NullPointerException Excep)
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","FileName cannot be NULL.",false,null,Excep);
			message="AddDocument_MT : FileName cannot be NULL.";
			throw new JPISException(-6001,message);
		}
		catch(SecurityException Excep)
		{
			String Message=Excep.getMessage();
			CPISGeneral.ErrorLog_MT(4,-7000,"AddDocument_MT",Message,false,null,Excep);
			message="AddDocument_MT : "+Message;
			throw new JPISException(-7000,message);
		}
		time2=System.currentTimeMillis();

		//Opening a connection to JTS
		if(CImageServer.IsDebugLogEnabled){
		  CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before connecting JTS:\r\n\t<VolumeId>" + VolumeId 
																							 + "</VolumeId> <FileName>" + FileName + "</FileName>");
		}
		
		//Create the JTS connection depending upon whether an existing connection is specified or not.
		//Create JTS Connection using JNDI if IsJNDI=true
		if(CImageServer.IsJNDI){
		  try{
		  	JtsIsrvr=new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
				JtsCloseConFlag=true;
	    }
		  catch(JtsException JtsExcep)
		  {
			JtsIsrvr=null;
			int JtsCode=JtsExcep.getErrorCode();
      if(CImageServer.IsDebugLogEnabled){
	  		CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = JTS Connection(IsJNDI) failed:\r\n\t<VolumeId>" + VolumeId 
																								 + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" 
																								 + JtsCode + "</JtsCode>");
      }																							 
			message="AddDocument_MT : "+JtsExcep.errorMsg;
			CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT",JtsExcep.errorMsg,false,null,JtsExcep);
			throw new JPISException(JtsCode,message);
		  }//end of JtsException catch
		}//end of if for IsJNDI
		else if(JtsCon==null)
		{
			try
			{
				//Creating a connection with the given JtsAddress and connection parameters
				JtsIsrvr=new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
				JtsCloseConFlag=true;
			}
			catch(JtsException JtsExcep)
			{
				JtsIsrvr=null;
				int JtsCode=JtsExcep.getErrorCode();
        if(CImageServer.IsDebugLogEnabled){
	  		CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = JTS Connection failed:\r\n\t<VolumeId>" + VolumeId 
																								 + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" 
																								 + JtsCode + "</JtsCode>");
        }																							 
				message="AddDocument_MT : "+JtsExcep.errorMsg;
				CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT",JtsExcep.errorMsg,false,null,JtsExcep);
				throw new JPISException(JtsCode,message);
			}//end of JtsException catch
		}//end of else
		else
		{
			// Only an existing connection is wrapped here. JtsCloseConFlag stays false, so this
			// method never closes it.
			JtsIsrvr=new JtsImgSrvr(JtsCon,ISEncoding);
		}//end of else
	    if(CImageServer.IsDebugLogEnabled){
	      CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After connecting JTS and before NGOISAddDocument call:\r\n\t<VolumeId>" + VolumeId 
																							 + "</VolumeId> <FileName>" + FileName + "</FileName>");
    }																					 
		JPDBShort oHomeSite=new JPDBShort();
		JPDBString oVolumeName=new JPDBString();
		JPDBShort oVolBlockSize=new JPDBShort();
		JPDBString oVolBlockPath=new JPDBString();
		JPDBInteger oSQLStat=new JPDBInteger();
		JPDBString oSiteName=new JPDBString();
		JPDBChar oRepType=new JPDBChar();
		JPDBChar oVolEncrFlag = new JPDBChar();
		JPDBString oEncrSecret = new JPDBString();
		JPDBString oSecretWordAlgorithm = new JPDBString();
		JPDBString oEncrServiceClass = new JPDBString(); 
		JPDBString oneDocumentPerPNFileFlag=new JPDBString();
		JPDBString oneFormat = new JPDBString();
		JPDBString createdDate = new JPDBString();
		char VolEncrFlag='N';
		//Retrieving the volume attributes by calling remote method on the JtsImgSrvr
		try
		{
			// Besides the volume details, this call returns the encryption flag, the algorithm,
			// the key and the optional custom encryption class, which decide whether and how the
			// file is encrypted.
			JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,VolumeId,oHomeSite,oSiteName,oVolumeName,oVolBlockSize,oRepType,oVolBlockPath,oSQLStat,oVolEncrFlag,oSecretWordAlgorithm,oEncrSecret,oEncrServiceClass,oneDocumentPerPNFileFlag,oneFormat);
			if(oSQLStat.value!=0)
			{
				CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT",oSQLStat.errorMsg,false,null);
				message=" AddDocument_MT : "+oSQLStat.errorMsg;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(oSQLStat.value,message);
			}	
			VolEncrFlag = oVolEncrFlag.value;
			EncrKey = oEncrSecret.value;
			SecretWordAlgorithm = oSecretWordAlgorithm.value;
			EncrServiceClass = oEncrServiceClass.value;
		}
		catch(JtsException Excep)
		{
			int JtsCode=Excep.getErrorCode();
			CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT",Excep.errorMsg,false,null,Excep);
			message=" AddDocument_MT : "+Excep.errorMsg;
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		

		// DocSize is the size actually stored. It equals OrgDocSize unless the volume is
		// encrypted, in which case it becomes the size of the encrypted copy.
		int DocSize=OrgDocSize;
		if(VolEncrFlag == 'Y'){

			// A fresh directory under the cache for each call keeps concurrent calls that add
			// files with the same base name from writing the same encrypted file.
			String uniqueDocPath = "abc_"+UUID.randomUUID()+System.nanoTime(); 
			EFileDir = new StringBuilder();
			EFileDir.append(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append(uniqueDocPath);
			File dir = new File(new StringBuilder().append(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append(uniqueDocPath).toString());
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Base name of the source file. With no separator in the path, lastIndexOf gives -1,
			// so the whole name is kept.
			String tmpFile = FileName.substring(FileName.lastIndexOf(System.getProperty("file.separator")) + 1);
			EFileName = new StringBuilder().append(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append(uniqueDocPath).append(System.getProperty("file.separator")).append(tmpFile).toString();
			try{
				// A configured service class takes precedence over the built-in EncryptDoc_MT. It
				// has to implement ISEncryptionService and have a no-argument constructor.
				if(EncrServiceClass != null && !"".equals(EncrServiceClass)){
					try{
						Class customEncryClass = Class.forName(EncrServiceClass);
						ISEncryptionService obj = (ISEncryptionService)customEncryClass.newInstance(); 
						obj.encryptDoc(FileName, EFileName, UserIndex);
					}
					catch (ClassNotFoundException cnfe) {
						CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Custom Encrypted Class not found.", false, null,cnfe);
						message = "AddDocument_MT : Custom Encrypted Class not found.";
							throw new JPISException(-6001,message);
					} catch (IllegalAccessException iae) {
						CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Not able to access Custom Encryption.", false, null,iae);
						message = "AddDocument_MT : Not able to access Custom Encryption.";
							throw new JPISException(-6001,message);
					} catch (IllegalArgumentException iaex){
						CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Illegal argument in custom encryption method.", false, null,iaex);
						message = "AddDocument_MT : Illegal argument in custom encryption method.";
							throw new JPISException(-6001,message);
					} catch (Exception e) {
						String Message = e.getMessage();
						CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null,e);
						message = "AddDocument_MT : " + Message;
						throw new JPISException(-7000,message);
					}
				}
				else{
					CPISSecureTxn.EncryptDoc_MT(FileName,SecretWordAlgorithm,EncrKey,EFileName);
				}
			} catch (JPISException ISExcep){
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw ISExcep;
			}
			try{
					File hFile = new File(EFileName);
					boolean fileFlag = hFile.isFile();
					if(!fileFlag)
					{
						CPISGeneral.ErrorLog_MT(4,-6004,"AddDocument_MT","Specified Encrypted file "+EFileName+" not found.",false,null);
						message="AddDocument_MT : Specified Encrypted File"+":"+" "+EFileName+" not found.";
						throw new JPISException(-6004,message);
					}
					
					// The encrypted copy may differ in size from the original, so its size is
					// measured again. Unlike the original file, it is not clamped to the 1600 MB
					// cap.
					DocSize = (int)hFile.length();
					if(DocSize == 0){
						CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of Encrypted file." + EFileName, false, null);
						message = "AddDocument_MT : Unable to find the size of Encrypted file : " + EFileName;
						throw new JPISException(-7000, message);
					}
			}catch(NullPointerException Excep)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Encrypted FileName cannot be NULL.",false,null,Excep);
				message="AddDocument_MT : Encrypted FileName cannot be NULL.";
				throw new JPISException(-6001,message);
			}
			catch(SecurityException Excep)
			{
				String Message=Excep.getMessage();
				CPISGeneral.ErrorLog_MT(4,-7000,"AddDocument_MT",Message,false,null,Excep);
				message="AddDocument_MT : "+Message;
				throw new JPISException(-7000,message);
			}
		}//End of if(VolEncrFlag == 'Y')
		// Holders are recreated so the add call fills empty objects instead of values left over
		// from the volume-attribute lookup.
		JPISRecoverVolBlock oBlockRecInfo=new JPISRecoverVolBlock();
		JPISRecoverDoc oDocRecInfo=new JPISRecoverDoc();
		oSQLStat=new JPDBInteger();
		JPDBInteger oDocIndex=new JPDBInteger();
		JPDBInteger oVolBlockId=new JPDBInteger();
		oVolBlockPath=new JPDBString();
		JPDBInteger oDocOffset=new JPDBInteger();
		oVolumeName=new JPDBString();
		oVolBlockSize=new JPDBShort();
		JPDBChar oReplicateType=new JPDBChar();
		oHomeSite=new JPDBShort();
		JPDBString oHomeAdd=new JPDBString();
		JPDBShort oHomePort=new JPDBShort();
		JPDBShort oSMSType=new JPDBShort();
		JPDBString oFileType = new JPDBString();
		
		time3=System.currentTimeMillis();

		// Separate Extension from File Name (with full absolute path) for use in calling JTS 
		int fileExtPos = FileName.lastIndexOf(".");
		if(fileExtPos > -1) 
			FileExt = FileName.substring(fileExtPos+1).trim();
		
		try{
			//Adding the document 
			JtsIsrvr.NGOISAddDocument(cabinetName,VolumeId,DocSize,UserIndex,oDocIndex,oVolBlockId,oVolBlockPath,oDocOffset,oVolumeName,oVolBlockSize,oReplicateType,oHomeSite,oHomeAdd,oHomePort,oSQLStat, tranFlag, oSMSType, OrgDocSize,VolEncrFlag,FileExt,oFileType,createdDate);
			// 60040 is not a failure. It means the current volume block is full and a new one must
			// be created before the add is repeated.
			if(oSQLStat.value!=0 && oSQLStat.value!=60040)
			{
			  if(CImageServer.IsDebugLogEnabled){
	    	  CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>" + VolumeId 
																								   + "</VolumeId> <FileName>" + FileName + "</FileName> <SQLStat>" 
																								   + oSQLStat.value + "</SQLStat>");
			  }																								   
				CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT/NGOISAddDocument",oSQLStat.errorMsg,false,null);
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				message="AddDocument_MT/NGOISAddDocument : "+oSQLStat.errorMsg;
				throw new JPISException(oSQLStat.value,message);
			}
		}
		catch(JtsException Excep)
		{
			int JtsCode=Excep.getErrorCode();
			if(CImageServer.IsDebugLogEnabled){
			  CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>" + VolumeId 
																						   + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" 
																						   + oSQLStat.value + "</JtsCode>");
			}																						   
			CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT/NGOISAddDocument",Excep.errorMsg,false,null,Excep);
			message="AddDocument_MT/NGOISAddDocument : "+Excep.errorMsg;
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		time4=System.currentTimeMillis();
	  if(CImageServer.IsDebugLogEnabled){
      CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After NGOISAddDocument:\r\n\t<VolumeId>" + VolumeId 
																							 + "</VolumeId> <FileName>" + FileName + "</FileName>" 
																							 + " <DocOffset>" + oDocOffset.value + "</DocOffset>" 
																							 + " <DocIndex>"  + oDocIndex.value + "</DocIndex>" 
																							 + " <VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
    }																					 	
		lVolBlockId=oVolBlockId.value;
		/*Verifying whether a new volblock needs to be created.If yes then the volblock is created on the SMS
		of the home site and the addition of this document is repeated */
		String Version="4.0";
		if(oSQLStat.value==60040)
		{
		  if(CImageServer.IsDebugLogEnabled){
		    CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = In CreateVolBlock:\r\n\t<VolumeId>" + VolumeId 
																								   + "</VolumeId> <FileName>" + FileName + "</FileName>");
		  }																								   
			// Repeats until the server stops asking for another volume block. Each pass creates
			// one block and retries the add against it.
			do
			{   
				oBlockRecInfo.m_sHomeSite=oHomeSite.value;
				oBlockRecInfo.m_strDefVolumePath=oVolBlockPath.value;
				oBlockRecInfo.m_strVolumeName=oVolumeName.value;
				oBlockRecInfo.m_sVolBlockSize=oVolBlockSize.value;
				oBlockRecInfo.m_cReplicateType=oReplicateType.value;
				oBlockRecInfo.m_strVolBlockPath=oVolBlockPath.value;

				boolean BError = false;
				short port = 0;
				String tempstr1 = "";
				String tempstr2 = "";
				try
				{
					//Creating a create volblock request to DT
					tempstr1 = CImageServer.readIniForSMS("SMSIp", oHomeSite.value, cabinetName);
					tempstr2 = CImageServer.readIniForSMS("SMSPort", oHomeSite.value, cabinetName);

					try
					{
						// Short.parseShort rejects ports above 32767 and anything non-numeric.
						// BError then sends the request to the home address the server returned.
						port = Short.parseShort(tempstr2);
					}
					catch (NumberFormatException e)
					{
						BError = true;
					}


                    if(CImageServer.IsDebugLogEnabled){
					  CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>" + VolumeId 
																									 + "</VolumeId> <FileName>" + FileName + "</FileName>");
                    }																							

					// Storage-server IP and port from the ini file override the server's home
					// address only when both are present and the port parses.
					if (!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError)
					{
						CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
						CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId,oHomeSite.value,oBlockRecInfo,tempstr1,port,oVolBlockId.value,Version);

					}
					else
					{
						CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId,oHomeSite.value,oBlockRecInfo,oHomeAdd.value,oHomePort.value,oVolBlockId.value,Version,cabinetName,oSMSType.value,JtsIsrvr); 
				    }
				    if(CImageServer.IsDebugLogEnabled){
				      CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>" + VolumeId 
																									   + "</VolumeId> <FileName>" + FileName + "</FileName>" 
																									   + " <VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
				    }																								   
				}
				catch(JPISException ISExcep)
				{
					int ErrCode=ISExcep.m_nError;
          if(CImageServer.IsDebugLogEnabled){
		  	  CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = ISCreateIntermediateVolBlock_MT failed:\r\n\t<VolumeId>" 
																									+ VolumeId + "</VolumeId> <FileName>" + FileName 
																									+ "</FileName> <ErrorCode>" + ErrCode + "</ErrorCode>");
          }																							
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw ISExcep;
				}//end of ISException catch
				lVolBlockId=oVolBlockId.value;
				// A new holder is used for the retried add so that the id returned for it is not
				// confused with the block just created.
				oVolBlockId=new JPDBInteger();
				
				try
				{
					//after creating the VolBlock the document is added again
					JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName,VolumeId,DocSize,UserIndex,lVolBlockId,oDocIndex,oVolBlockId,oVolBlockPath,oDocOffset,oVolumeName,oVolBlockSize,oReplicateType,oHomeSite,oHomeAdd,oHomePort,oSQLStat, tranFlag, OrgDocSize,VolEncrFlag);
					// From here, lVolBlockId holds the block the document was placed in, which
					// later SMS writes use.
					lVolBlockId=oVolBlockId.value;
					if(oSQLStat.value!=0 && oSQLStat.value!=60040)
					{
            if(CImageServer.IsDebugLogEnabled){
	  			  CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISAddDocWithVolBlockCreation failed:\r\n\t<VolumeId>" + VolumeId 
																									  + "</VolumeId> <FileName>" + FileName + "</FileName> <SQLStat>" 
																									  + oSQLStat.value + "</SQLStat>");
            }																							  
						CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT/NGOISAddDocWithVolBlockCreation",oSQLStat.errorMsg,false,null);
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						message="AddDocument_MT/NGOISAddDocWithVolBlockCreation : "+oSQLStat.errorMsg;
						throw new JPISException(oSQLStat.value,message);
					}
				}
				catch(JtsException Excep)
				{
					int JtsCode=Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT/NGOISAddDocWithVolBlockCreation",Excep.errorMsg,false,null,Excep);		
		  	  if(CImageServer.IsDebugLogEnabled){
	  			CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n\t<VolumeId>" + VolumeId 
																									  + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" 
																									  + JtsCode + "</JtsCode>");
          }                                                                            
					// If the retried add fails, the volume block just created is deleted so that
					// no block is left without a record. A failure of that delete is only logged,
					// and the original transaction-server error is what gets thrown.
					try
					{
						if (!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError)
						{
							CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
							CPISIOInterface.ISDeleteVolBlock_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,tempstr1,port,(short)-1,(short)-1,Version);

						}
						else
						{
							CPISIOInterface.ISDeleteVolBlock_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oHomeAdd.value,oHomePort.value,(short)-1,(short)-1,Version);
						}
					}
					catch(JPISException ISExcep)
					{
						CPISGeneral.ErrorLog_MT(1,ISExcep.m_nError,"AddDocument_MT/DeleteVolume_MT","ISDeleteVolBlock failed for VolBlockId = "+oVolBlockId.value+" "+ISExcep.m_strMsg,false,null,ISExcep);
					}
					
					message="AddDocument_MT/NGOISAddDocWithVolBlockCreation : "+Excep.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode,message);
				}//end of JtsIsrvrException catch
				if(CImageServer.IsDebugLogEnabled){
		  	  CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After NGOISAddDocWithVolBlockCreation :\r\n\t<VolumeId>" + VolumeId 
																								   + "</VolumeId> <FileName>" + FileName + "</FileName>");
         }																							   
			}
			while(oSQLStat.value==60040);
		}//end of if

		oDocRecInfo.m_nDocIndex=oDocIndex.value;
		// The recorded size is the stored size, so on encrypted volumes it is the size of the
		// encrypted copy.
		oDocRecInfo.m_nDocSize=DocSize;
		try
		{
			boolean BError = false;
			// SMS IP and Port
			short port = 0;
			String tempstr1 = CImageServer.readIniForSMS("SMSIp", oHomeSite.value, cabinetName);
			String tempstr2 = CImageServer.readIniForSMS("SMSPort", oHomeSite.value, cabinetName);

			try
			{
				port = Short.parseShort(tempstr2);
			}
			catch (NumberFormatException e)
			{
				BError = true;
			}
			if(CImageServer.IsDebugLogEnabled){
		  	CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before ISAddDoc_MT:\r\n\t<VolumeId>" + VolumeId 
																							   + "</VolumeId> <FileName>" + FileName + "</FileName>");
      }																							 

			time5=System.currentTimeMillis();
			// On encrypted volumes the encrypted copy in EFileName is written to the storage
			// server, not the original file.
			if(VolEncrFlag == 'Y'){
				if (!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError)
				{
					CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
					CPISIOInterface.ISAddDoc_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,EFileName,oDocOffset.value,tempstr1,port,Version,oDocIndex,FileExt,oFileType.value,oneDocumentPerPNFileFlag);

				}
				else
					CPISIOInterface.ISAddDoc_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,EFileName,oDocOffset.value,oHomeAdd.value,oHomePort.value,Version,cabinetName,oSMSType.value,JtsIsrvr,oDocIndex.value,FileExt,oFileType.value,oneDocumentPerPNFileFlag,oneFormat,createdDate); 
			}
			else{
				//Writing the document to the SMS
				if (!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError)
				{
					CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
					CPISIOInterface.ISAddDoc_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,FileName,oDocOffset.value,tempstr1,port,Version,oDocIndex,FileExt,oFileType.value,oneDocumentPerPNFileFlag);

				}
				else
					CPISIOInterface.ISAddDoc_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,FileName,oDocOffset.value,oHomeAdd.value,oHomePort.value,Version,cabinetName,oSMSType.value,JtsIsrvr,oDocIndex.value,FileExt,oFileType.value,oneDocumentPerPNFileFlag,oneFormat,createdDate); 	
			}//end of else
			time6=System.currentTimeMillis();
		  if(CImageServer.IsDebugLogEnabled){
		  	CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After ISAddDoc_MT:\r\n\t<VolumeId>" + VolumeId 
																							   + "</VolumeId> <FileName>" + FileName + "</FileName>");
      }																							 
		}
		catch(JPISException ISExcep)
		{
			int ErrCode=ISExcep.m_nError;
		  if(CImageServer.IsDebugLogEnabled){
		  	CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = ISAddDoc_MT failed Deleting Doc from DB:\r\n\t<VolumeId>" + VolumeId 
																								+ "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + ErrCode + "</ErrorCode>");
      }																							
		  //when error occurs document is deleted from database 							 
			try
			{
			   JtsIsrvr.NGOISDeleteDoc(cabinetName,VolumeId,oDocIndex.value,oSQLStat);
			   if(oSQLStat.value!=0)
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT/NGOISDeleteDoc",oSQLStat.errorMsg,false,null);
			}
			catch(JtsException Excep)
			{
				int JtsCode=Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT/NGOISDeleteDoc",Excep.errorMsg,false,null,Excep);
			}
			if(JtsCloseConFlag)
		    JtsIsrvr.NGOCloseConnection();
			throw ISExcep;
		}//end of catch
		NewIsIndex.m_sVolumeId=VolumeId;
		NewIsIndex.m_nDocIndex=oDocIndex.value;
		// With replicate type 'L' the document is done after the home-site write. There is no
		// replication, and only this path writes the timing log.
		if(oReplicateType.value=='L')
		{
		// Calculate Time and log it - this works for Local Replication only
		endtime=System.currentTimeMillis();
		if(CImageServer.ISPACKTIMELOG) {
			String TimeMessage = "Time taken by file: "+FileName
									+" in AddDocument_MT\t\t"
									+(time2-time1)+"\t"
									+(time3-time2)+"\t"
									+(time4-time3)+"\t"
									+(time5-time4)+"\t"
									+(time6-time5)+"\t"
									+(endtime-time6)+"\t"
									+"Total Time : "+(endtime-time1);
	
			CPISGeneral.ErrorLog_MT(0,0,"AddDocument_MT",TimeMessage,false,null);
		}
			if(CImageServer.IsDebugLogEnabled){
		  	CImageServer.writeImageServerDebugLog(cabinetName,
		  	"AddDocument_MT = Before returning from AddDocument_MT for replication type 'L':\r\n\t<VolumeId>" 
												+ VolumeId + "</VolumeId> <DocIndex>" + oDocIndex.value + "</DocIndex> <FileName>" 
												+ FileName + "</FileName>");
            }
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			return;
		}
		try
		{
			//For document replication we need to get the information about volume sites
			JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName,vVolReplicas,oSQLStat);
			if(oSQLStat.value!=0)
			{
			  if(CImageServer.IsDebugLogEnabled){
          CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>" + VolumeId 
																									+ "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" 
																									+ oSQLStat.value + "</ErrorCode>");
        }																								
  			CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT/NGOISGetSitesForAllVolumes",oSQLStat.errorMsg,false,null);
	  		if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(oSQLStat.value,oSQLStat.errorMsg);
			}	
		}
		catch(JtsException Excep)
		{
			int JtsCode=Excep.getErrorCode();
			if(CImageServer.IsDebugLogEnabled){
		  	CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>" + VolumeId 
																									+ "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" 
																									+ JtsCode + "</JtsCode>");
      }																									
			CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT/NGOISGetSitesForAllVolumes",Excep.errorMsg,false,null,Excep);	
			message="AddDocument_MT/NGOISGetSitesForAllVolumes : "+Excep.errorMsg;
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}//end of JtsException catch
		if(CImageServer.IsDebugLogEnabled){
      CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After NGOISGetSitesForAllVolumes:\r\n\t<VolumeId>" + VolumeId 
																						+ "</VolumeId> <FileName>" + FileName + "</FileName>");
    }																						
		//PrepareSitesForVolume preparing the datastructures according to the volume id
		CPISGeneral.PrepareSitesForVolume(vVolReplicas,VolumeSitesLocal);
		// The site table is keyed by Short, so the volume id is boxed to look it up.
		vSiteList=(Vector)VolumeSitesLocal.get(new Short(VolumeId));
		// If the volume has no other sites there is nothing to replicate, and the add counts as
		// successful.
		if(vSiteList==null || (vSize=vSiteList.size())==0)
		{
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			return;
		}	
		JPDBISSite[] oSiteList=new JPDBISSite[vSize];
		if(vSiteList!=null)
		{
			vSize=vSiteList.size();
			oSiteList=new JPDBISSite[vSize];
			vSiteList.copyInto(oSiteList);
		}
		int i;
		JPISDocRepStat[] oRepStatList=new JPISDocRepStat[vSize];
		for(i=0;i<vSize;i++)
		{	
			oRepStatList[i]=new JPISDocRepStat();
			oRepStatList[i].m_sSiteId=oSiteList[i].m_nId;
			oRepStatList[i].m_bDocStatus=false;
		}
	  if(CImageServer.IsDebugLogEnabled){
      CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before CPISReplication:\r\n\t<VolumeId>" + VolumeId 
																						+ "</VolumeId> <FileName>" + FileName + "</FileName>");
    }																							
		//Prepare the replication data for the document
		new CPISReplication(JtsIsrvr,cabinetName,VolumeId,oDocIndex.value,DocSize,oHomeSite.value,UserIndex,oDocRecInfo,oDocDBData,FileName,null,1);
	  if(CImageServer.IsDebugLogEnabled){
      CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After CPISReplication:\r\n\t<VolumeId>" + VolumeId 
																						+ "</VolumeId> <FileName>" + FileName + "</FileName>");
    }																						
		// One flag is shared by all replication threads. Any thread can set it, and a single
		// failing site is enough to fail the whole add.
		JPISBoolean Error1 = new JPISBoolean(false);
		for(i=0;i<vSize;i++)
		{
			CPISReplication replicas=new CPISReplication(JtsIsrvr,oRepStatList[i].m_sSiteId,oSiteList[i].m_strPath,oSiteList[i].m_nPortId,Error1);
			replicas.start();
		}
		if(CImageServer.IsDebugLogEnabled){
      CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After CPISReplication loop:\r\n\t<VolumeId>" + VolumeId 
																						+ "</VolumeId> <FileName>" + FileName + "</FileName>");
    }																						
		/*Wait until all threads of the CPISReplication.replicationGroup thread group are done*/
		while(CPISReplication.replicationGroup.activeCount()!=0)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(Exception e)
			{
        CImageServer.writeErrorLog(cabinetName,"",e);
			}
		}
   
		if(JtsCloseConFlag)
		  JtsIsrvr.NGOCloseConnection();

		// Checked only after every thread has ended, so that each site has finished before error
		// -6025 is reported.
		if(Error1.getValue()) {
			JPISException excp= new JPISException(-6025,"Error in document addition");
			CPISGeneral.ErrorLog_MT(3,-6025,"AddDocument_MT","Error in document addition",false,null);
	      if(CImageServer.IsDebugLogEnabled){
		  	CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT =Error in document addition:\r\n\t<VolumeId>" + VolumeId 
																								  + "</VolumeId> <FileName>" + FileName + "</FileName> <Error>" 
																								  + Error1.getValue() + "</Error>");
         }																							  
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw excp;
		}
			
		if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
		if(CImageServer.IsDebugLogEnabled){
									 
		  CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before returning from AddDocument_MT for replication type 'A':\r\n\t<VolumeId>" + VolumeId 
																								   + "</VolumeId> <FileName>" + FileName + "</FileName>");
		}																								   
		}
		catch(Exception e)
		{
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"AddDocument_MT/Exception",e.getMessage(),false,null,e);	
			message="AddDocument_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"AddDocument_MT/Error",er.getMessage(),false,null,er);	
			message="AddDocument_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		finally{
			try{
				if(EFileName != null){
					Path path = Paths.get(EFileName);
					if(Files.exists(path)){
						Files.delete(path);
					}
					Path directory = Paths.get(EFileDir.toString());
					if(Files.exists(directory) && Files.isDirectory(directory)){
						Files.delete(directory);
					}
				}
			}catch(Exception e){

				CPISGeneral.ErrorLog(3,-6001,"AddDocument_MT",e.getMessage());
			}
		}
	}//end of AddDocument1_MT()

	/**
	 * Calls AddDocument1Rename_MT up to NO_OF_RETRYS (5) times. It retries only on error -10156
	 * and stops at the first success. Any other error, or -10156 on the fifth attempt, is logged
	 * and rethrown.
	 */
	public static void AddDocumentRename_MT(JtsConnection JtsCon,String JtsAddress,short PortId,String cabinetName,short VolumeId,String FileName,JPDBRecoverDocData oDocDBData,String UserIndex,JPISIsIndex NewIsIndex,String tranFlag) 
	throws JPISException
	{
		int count=0;
		while(count<NO_OF_RETRYS)
		{
			try
			{
				AddDocument1Rename_MT(JtsCon,JtsAddress,PortId,cabinetName,VolumeId,FileName,oDocDBData,UserIndex,NewIsIndex,tranFlag);
				break;
			}
			catch(JPISException Excep)
			{
				// The count check makes the last allowed attempt rethrow instead of retrying
				// again.
				if(Excep.m_nError==-10156 && count<(NO_OF_RETRYS-1))
				{
				  if(CImageServer.IsDebugLogEnabled){
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocumentRename_MT = Error -10156 in AddDocument1Rename_MT retrying...:\r\n\t<VolumeId>" + VolumeId 
																													   + "</VolumeId> <FileName>" + FileName 
																													   + "</FileName> <NoOfAttemptsSoFar>" + (count+1) + "</NoOfAttemptsSoFar>");
          }																													   
				}
				else
				{
			    CPISGeneral.ErrorLog_MT(3,Excep.m_nError,"AddDocumentRename_MT",Excep.m_strMsg,false,null,Excep);
         if(CImageServer.IsDebugLogEnabled){
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocumentRename_MT = Exception in AddDocument1Rename_MT:\r\n\t<VolumeId>" + VolumeId 
																														+ "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" 
																														+ Excep.m_nError + "</ErrorCode>");
         }																														
					throw Excep;
				}
			}
			count=count+1;
		}
		
		return;
	}


	/**
	 * Handles document related transactions
	 *
	 */
	/**
	 * These timestamps are set at fixed points in AddDocument1Rename_MT and are read only for the
	 * optional timing log.
	 */
	/**
	 * This is the total number of attempts in AddDocument_MT, not the number of retries after the
	 * first try.
	 */

	/**
	 * Adds a file to a volume. The steps are: validate the input, connect, read the volume
	 * attributes, register the document on the server (creating volume blocks as needed), write
	 * the content through the storage service, then replicate it to the other sites of the volume.
	 * On success NewIsIndex receives the volume id and the new document index.
	 */
	public static void AddDocument1Rename_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, String FileName, JPDBRecoverDocData oDocDBData, String UserIndex, JPISIsIndex NewIsIndex, String tranFlag)
	throws JPISException {
		time1 = System.currentTimeMillis();
		if(CImageServer.IsDebugLogEnabled) {
			CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = After entering AddDocument1Rename_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
		}

		int vSize = 0;
		int lVolBlockId = -1;
		Vector vSiteList = new Vector();
		Vector vVolReplicas = new Vector();
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;

		Hashtable VolumeSitesLocal = new Hashtable();

		String ISEncoding = CImageServer.ISEncoding;
		String SecretWordAlgorithm = null;
		String EncrKey = null;
		String EFileName = null;
		String EncrServiceClass = null;

		String FileExt = "";

		try {

			// At least one connection source is required: an existing connection, or an address to
			// open a new one. In JNDI mode neither is used, but one must still be non-null to get
			// past this check.
			if (JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"AddDocument1Rename_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message = "AddDocument1Rename_MT : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if (PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"AddDocument1Rename_MT", "Invalid PortId specified.", false, null);
				message = "AddDocument1Rename_MT : " + "Invalid PortId : " + PortId + " specified.";
				throw new JPISException(-6001, message);
			}

			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"AddDocument1Rename_MT", "Invalid cabinet name specified.", false, null);
				message = "AddDocument1Rename_MT : " + "Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);
			}
			JPISCabinetName.setCabinetName(cabinetName);

			if (VolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"AddDocument1Rename_MT", "Invalid VolumeId specified.", false, null);
				message = "AddDocument1Rename_MT : " + "Invalid Volume ID : " + VolumeId + " specified.";
				throw new JPISException(-6001, message);
			}

			// A missing user index is sent as an empty string rather than null.
			if (UserIndex == null) {
				UserIndex = new String("");
			}


			if (FileName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"AddDocument1Rename_MT", "Invalid Filename specified.", false, null);
				message = "AddDocument1Rename_MT : " + "Invalid File Name : " + FileName + " specified.";
				throw new JPISException(-6001, message);
			}

			if (NewIsIndex == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"AddDocument1Rename_MT", "Invalid Output Parameter For NewIsIndex:NULL specified.", false, null);
				message = "AddDocument1Rename_MT : " + "Invalid Output Parameter For NewIsIndex : " + NewIsIndex + " specified.";
				throw new JPISException(-6001, message);
			}

			if(CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = Before opening document file:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}

			int OrgDocSize;
			int DocSize;

			// Get the file length and check the validity of the file
			try {
				File hFile = new File(FileName);
				boolean fileFlag = hFile.isFile();
				if (!fileFlag) {
					CPISGeneral.ErrorLog_MT(4, -6004,
							"AddDocument1Rename_MT", "Specified file " + FileName + " not found.", false, null);
					message = "AddDocument1Rename_MT : " + "Specified File : " + FileName + " not found.";
					throw new JPISException(-6004, message);
				}

				long OrgActualDocSize = hFile.length();
				// The configured maximum is checked against the unclamped length, so the clamp
				// below only applies to files the configuration allows.
				if (OrgActualDocSize > CImageServer.MaximumFileSize) {
					CPISGeneral.ErrorLog_MT(3, -6001,
							"AddDocument1Rename_MT", "Invalid Size of Document : " + OrgActualDocSize + " specified for the specified file : " + FileName + ".", false, null);
					message = "AddDocument1Rename_MT : " + "Document Size Exceeded" + "for the specified file : " + FileName + ".";
					throw new JPISException(-6001, message);
				}

				// The size is clamped so the int cast below cannot overflow. A 2,000,000,000 byte
				// file is sent as 1677721600, and anything under the cap is passed unchanged.
				if (OrgActualDocSize > 1677721600) {
					OrgDocSize = 1677721600;
				} else {
					OrgDocSize = (int) OrgActualDocSize;
				}

				// An empty file, with length 0, is rejected here, as is a path File cannot size,
				// since length() then also returns 0.
				if (OrgDocSize == 0) {
					CPISGeneral.ErrorLog_MT(4, -7000,
							"AddDocument1Rename_MT", "Unable to find the size of source file." + FileName, false, null);
					message = "AddDocument1Rename_MT : " + "Unable to find the size of source file : " + FileName;
					throw new JPISException(-7000, message);
				}

			} catch (NullPointerException Excep) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"AddDocument1Rename_MT", "FileName cannot be NULL.", false, null, Excep);
				message = "AddDocument1Rename_MT : " + "FileName cannot be NULL.";
				throw new JPISException(-6001, message);
			} catch (SecurityException Excep) {
				String Message = Excep.getMessage();
				CPISGeneral.ErrorLog_MT(4, -7000,
						"AddDocument1Rename_MT", Message, false, null, Excep);
				message = "AddDocument1Rename_MT : " + Message;
				throw new JPISException(-7000, message);
			}

			time2 = System.currentTimeMillis();

			if(CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = Before connecting JTS:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}

			// In JNDI mode the method always opens its own connection, even when JtsCon is given.
			// JtsCloseConFlag is set only for connections opened here, so a caller-supplied
			// connection is never closed by this method.
			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = JTS Connection(IsJNDI) failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode,
							"AddDocument1Rename_MT", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "AddDocument1Rename_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else if (JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = JTS Connection failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument1Rename_MT", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "AddDocument1Rename_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else {
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}
			if(CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument1Rename_MT = After connecting JTS and before NGOISAddDocument call:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}

			JPDBShort oHomeSite = new JPDBShort();
			JPDBString oVolumeName = new JPDBString();
			JPDBShort oVolBlockSize = new JPDBShort();
			JPDBString oVolBlockPath = new JPDBString();
			JPDBInteger oSQLStat = new JPDBInteger();
			JPDBString oSiteName = new JPDBString();
			JPDBChar oRepType = new JPDBChar();
			JPDBChar oVolEncrFlag = new JPDBChar();
			JPDBString oEncrSecret = new JPDBString();
			JPDBString oSecretWordAlgorithm = new JPDBString();
			JPDBString oEncrServiceClass = new JPDBString();
			JPDBString oneDocumentPerPNFileFlag = new JPDBString();
			JPDBString oneFormat = new JPDBString();
			JPDBString createdDate = new JPDBString();

			char VolEncrFlag;
			try {
				// Only the encryption flag and the per-volume file flag from this lookup are used
				// later. The other holders are replaced with fresh ones before the add call.
				JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite, oSiteName, oVolumeName, oVolBlockSize, oRepType, oVolBlockPath, oSQLStat , oVolEncrFlag, oSecretWordAlgorithm, oEncrSecret, oEncrServiceClass, oneDocumentPerPNFileFlag, oneFormat);
				if (oSQLStat.value != 0) {

					CPISGeneral.ErrorLog_MT(2,
							oSQLStat.value, "AddDocument1Rename_MT", oSQLStat.errorMsg, false, null);
					message = " AddDocument1Rename_MT : " + oSQLStat.errorMsg;
					if(JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}

					throw new JPISException(oSQLStat.value, message);
				}

				VolEncrFlag = oVolEncrFlag.value;
				EncrKey = oEncrSecret.value;
				SecretWordAlgorithm = oSecretWordAlgorithm.value;
				EncrServiceClass = oEncrServiceClass.value;
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument1Rename_MT", Excep.errorMsg, false, null, Excep);
				message = " AddDocument1Rename_MT : " + Excep.errorMsg;
				if(JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(JtsCode, message);
			}
			// DocSize and OrgDocSize are both the clamped length. They are passed separately to
			// the server and the block calls.
			DocSize = OrgDocSize;
			JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
			JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();

			oSQLStat = new JPDBInteger();
			JPDBInteger oDocIndex = new JPDBInteger();
			JPDBInteger oVolBlockId = new JPDBInteger();
			oVolBlockPath = new JPDBString();
			JPDBInteger oDocOffset = new JPDBInteger();
			oVolumeName = new JPDBString();
			oVolBlockSize = new JPDBShort();
			JPDBChar oReplicateType = new JPDBChar();
			oHomeSite = new JPDBShort();
			JPDBString oHomeAdd = new JPDBString();
			JPDBShort oHomePort = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort();
			JPDBString oFileType =new JPDBString();

			time3 = System.currentTimeMillis();

			// File extension passed on to the server
			int fileExtPos = FileName.lastIndexOf(".");

			if(fileExtPos > -1){
				FileExt = FileName.substring(fileExtPos+1).trim();
			}

			try {
				JtsIsrvr.NGOISAddDocument(cabinetName, VolumeId, DocSize, UserIndex,oDocIndex, oVolBlockId , oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize,oReplicateType,oHomeSite, oHomeAdd, oHomePort,oSQLStat,tranFlag,oSMSType ,OrgDocSize ,VolEncrFlag, FileExt, oFileType, createdDate);

				// Any status other than 0 or 60040 fails the add. 60040 falls through to the
				// block-creation loop below.
				if ((oSQLStat.value != 0) && (oSQLStat.value != 60040)) {
					if (CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName,
								"AddDocument1Rename_MT = NGOISAddDocument failed:\r\n\t<VolumeId>" +
								VolumeId +
								"</VolumeId> <FileName>" + FileName + "</FileName> <SQLStat>" +
								oSQLStat.value + "</SQLStat>");
					}

					CPISGeneral.ErrorLog_MT(2,
							oSQLStat.value,
							"AddDocument1Rename_MT/NGOISAddDocument",
							oSQLStat.errorMsg, false, null);
					if (JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
					message = "AddDocument1Rename_MT/NGOISAddDocument : " + oSQLStat.errorMsg;
					throw (new JPISException(oSQLStat.value, message));
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,
							"AddDocument1Rename_MT = NGOISAddDocument failed:\r\n\t<VolumeId>" + VolumeId +
							"</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + oSQLStat.value +
							"</JtsCode>");
				}

				CPISGeneral.ErrorLog_MT(5, JtsCode,
						"AddDocument1Rename_MT/NGOISAddDocument", Excep.errorMsg, false, null, Excep);
				message = "AddDocument1Rename_MT/NGOISAddDocument : " + Excep.errorMsg;
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw (new JPISException(JtsCode, message));
			}

			time4 = System.currentTimeMillis();

			if(CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = After NGOISAddDocument:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <DocOffset>" + oDocOffset.value + "</DocOffset> <DocIndex>" + oDocIndex.value + "</DocIndex> <VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
			}

			lVolBlockId = oVolBlockId.value;

			// This version string is passed to every storage service call in this method.
			String Version = "4.0";
			if (oSQLStat.value == 60040) {
				if(CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = In CreateVolBlock:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
				}
				// Status 60040 from the add call means the document still needs a new volume
				// block. Each pass creates an intermediate block on the storage service, then
				// re-requests the add against it, and repeats while the server keeps answering
				// 60040.
				do {
					oBlockRecInfo.m_sHomeSite = oHomeSite.value;
					oBlockRecInfo.m_strDefVolumePath = oVolBlockPath.value;
					oBlockRecInfo.m_strVolumeName = oVolumeName.value;
					oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
					oBlockRecInfo.m_cReplicateType = oReplicateType.value;
					oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value;
					boolean BError = false;
					short port=0;
					String tempstr1="",tempstr2="";
					try{
						tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
						tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
						try{
							// A port outside the short range, for example 70000, throws
							// NumberFormatException here. That sets BError and routes the call to
							// the server-supplied address.
							port = Short.parseShort(tempstr2);
						}catch(NumberFormatException e){
							BError = true;
						}
						if(CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = Before ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
						}
						// The SMS address comes from the ini entries for the home site only when
						// both entries are present and the port parses as a short. Otherwise the
						// home address, port and SMS type returned by the server are used with
						// this connection.
						if(!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError){
							CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1 + ": Port :" + port+":");
							CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo, tempstr1, port, oVolBlockId.value, Version);
						}else{

							CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo, oHomeAdd.value, oHomePort.value, oVolBlockId.value, Version, cabinetName, oSMSType.value, JtsIsrvr);
						}

						if(CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = After ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
						}
					} catch(JPISException ISExcep){
						if(CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = ISCreateIntermediateVolBlock_MT failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
						}
						if(JtsCloseConFlag) {
							JtsIsrvr.NGOCloseConnection();
						}
						throw ISExcep;
					}

					// The block id just used for creation must be captured before oVolBlockId is
					// replaced. The next server call both reads lVolBlockId and writes a fresh id
					// into the new holder.
					lVolBlockId = oVolBlockId.value;
					oVolBlockId = new JPDBInteger();


					try {
						JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName, VolumeId, DocSize, UserIndex, lVolBlockId, oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd, oHomePort, oSQLStat, tranFlag, OrgDocSize, VolEncrFlag);

						// lVolBlockId is updated straight after the call, so both the later
						// document write and the delete in the catch below use the block the
						// server reported last.
						lVolBlockId = oVolBlockId.value;
						if ((oSQLStat.value != 0) && (oSQLStat.value != 60040)) {
							if(CImageServer.IsDebugLogEnabled) {
								CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = NGOISAddDocWithVolBlockCreation failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <SQLStat>" + oSQLStat.value + "</SQLStat>");
							}
							CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument1Rename_MT/NGOISAddDocWithVolBlockCreation", oSQLStat.errorMsg, false, null);
							if(JtsCloseConFlag) {
								JtsIsrvr.NGOCloseConnection();
							}
							message = "AddDocument1Rename_MT/NGOISAddDocWithVolBlockCreation : " + oSQLStat.errorMsg;
							throw (new JPISException(oSQLStat.value, message));
						}

					} catch (JtsException Excep) {
						int JtsCode = Excep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument1Rename_MT/NGOISAddDocWithVolBlockCreation", Excep.errorMsg, false, null, Excep);
						if(CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
						}
						// If the server add fails after the block was created, the new block is
						// removed again so no empty block is left registered. A failure of this
						// cleanup is only logged, so the original server error is the one thrown.
						try{
							if (!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError){
								CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
								CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, tempstr1, port, (short) -1, (short) -1, Version);
							}else
								CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oHomeAdd.value, oHomePort.value, (short) -1, (short) -1, Version);
						}catch(JPISException ISExcep){
							CPISGeneral.ErrorLog_MT(1, ISExcep.m_nError, "AddDocument1Rename_MT/DeleteVolume_MT", "ISDeleteVolBlock failed for VolBlockId = " + oVolBlockId.value + " " + ISExcep.m_strMsg, false, null, ISExcep);
						}
						message = "AddDocument1Rename_MT/NGOISAddDocWithVolBlockCreation : " + Excep.errorMsg;
						if(JtsCloseConFlag){
							JtsIsrvr.NGOCloseConnection();
						}
						throw new JPISException(JtsCode, message);
					}
					if(CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = After NGOISAddDocWithVolBlockCreation :\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
					}

				} while (oSQLStat.value == 60040);
			}

			// The record sent to storage carries the index assigned by the server and the clamped
			// size.
			oDocRecInfo.m_nDocIndex = oDocIndex.value;
			oDocRecInfo.m_nDocSize = DocSize;

			try {
				boolean BError = false;
				short port=0;
				String tempstr1="";
				tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
				String tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
				try {
					port = Short.parseShort(tempstr2);
				} catch (NumberFormatException e) {
					BError = true;
				}
				if(CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = Before ISAddDoc_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
				}
				time5 = System.currentTimeMillis();

				// Both branches pass the server-supplied home address and port, so the ini lookup
				// above only decides whether the connection message is logged.
				if(!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError){
					CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1 + ": Port :" + port+":");
					CPISIOInterface.ISAddDocMigrationRename_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oDocRecInfo, oDocDBData, FileName, oDocOffset.value , oHomeAdd.value, oHomePort.value,Version,cabinetName,oSMSType.value,JtsIsrvr, oDocIndex.value, FileExt, oFileType.value, oneDocumentPerPNFileFlag);
				}else{

					CPISIOInterface.ISAddDocMigrationRename_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oDocRecInfo,oDocDBData , FileName, oDocOffset.value, oHomeAdd.value, oHomePort.value, Version, cabinetName, oSMSType.value, JtsIsrvr, oDocIndex.value, FileExt, oFileType.value, oneDocumentPerPNFileFlag);
				}
				time6 = System.currentTimeMillis();
				if(CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = After ISAddDocMigrationRename_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
				}
			} catch (JPISException ISExcep) {
				if(CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = ISAddDocRename_MT failed Deleting Doc from DB:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
				}
				/**
				 * In case of failure in ISAddDocMigrationRename_MT
				 * this document is deleted from the CS database
				 */
				try {
					JtsIsrvr.NGOISDeleteDoc(cabinetName, VolumeId, oDocIndex.value, oSQLStat);
					if(oSQLStat.value != 0){
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument1Rename_MT/NGOISDeleteDoc", oSQLStat.errorMsg, false, null );
					}
				} catch (JtsException Excep) {
					int JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument1Rename_MT/NGOISDeleteDoc", Excep.errorMsg, false, null, Excep);
				}
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}

				throw ISExcep;
			}

			NewIsIndex.m_sVolumeId = VolumeId;
			NewIsIndex.m_nDocIndex = oDocIndex.value;
			// For replication type 'L' the document is stored only at the home site. The method
			// returns after logging timings, with no replica lookup.
			if( oReplicateType.value == 'L') {

				endtime = System.currentTimeMillis();
				// The columns are file check, connect and volume lookup, server add and block
				// creation, pre-write setup, storage write, and the remainder up to return.
				if(CImageServer.ISPACKTIMELOG) {
					String TimeMessage = "Time taken by file: "+FileName+" in AddDocument1Rename_MT"
					+"\t\t"+(time2-time1)
					+"\t"+(time3-time2)
					+"\t"+(time4-time3)
					+"\t"+(time5-time4)
					+"\t"+(time6-time5)
					+"\t"+(endtime-time6)
					+"\tTotal Time : "+(endtime-time1);
					CPISGeneral.ErrorLog_MT(0,0,"AddDocument1Rename_MT",TimeMessage,false,null);
				}

				if(CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = Before returning from AddDocument1Rename_MT for replication type 'L':\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <DocIndex>" + oDocIndex.value + "</DocIndex> <FileName>" + FileName + "</FileName>");
				}
				if(JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				return;
			}

			try {
				JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);

				if(oSQLStat.value != 0){
					if(CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + oSQLStat.value + "</ErrorCode>");
					}
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument1Rename_MT/NGOISGetSitesForAllVolumes", oSQLStat.errorMsg, false, null);
					if(JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
					throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
				}

			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();

				if(CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
				}

				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument1Rename_MT/NGOISGetSitesForAllVolumes", Excep.errorMsg, false, null, Excep);
				message = "AddDocument1Rename_MT/NGOISGetSitesForAllVolumes : " + Excep.errorMsg;

				if(JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();

				}
				throw new JPISException(JtsCode, message);
			}

			if(CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = After NGOISGetSitesForAllVolumes:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}

			// Only the sites listed for this volume are replicated to. If there are none, the
			// method ends successfully once the home copy is written.
			CPISGeneral.PrepareSitesForVolume(vVolReplicas, VolumeSitesLocal);
			vSiteList = ((Vector) VolumeSitesLocal.get(new Short(VolumeId)));
			if (vSiteList == null || (vSize = vSiteList.size()) == 0) {

				if(JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}

				return;
			}
			JPDBISSite[] oSiteList = new JPDBISSite[vSize];
			if (vSiteList != null) {
				vSize = vSiteList.size();
				oSiteList = new JPDBISSite[vSize];
				vSiteList.copyInto(oSiteList);
			}
			JPISDocRepStat[] oRepStatList = new JPISDocRepStat[vSize];
			int i;
			for (i = 0; i < vSize; i++) {
				oRepStatList[i] = new JPISDocRepStat();
				oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
				oRepStatList[i].m_bDocStatus = false;
			}

			if(CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = Before CPISReplication:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}
			// This instance is built only for its constructor and is never started. The per-site
			// threads below are started separately and share Error1.
			new CPISReplication(JtsIsrvr, cabinetName, VolumeId, oDocIndex.value, DocSize, oHomeSite.value, UserIndex, oDocRecInfo, oDocDBData, FileName,null, 1);

			if(CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = After CPISReplication:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}

			JPISBoolean Error1 = new JPISBoolean(false);
			for (i = 0; i < vSize; i++) {
				CPISReplication replicas = new CPISReplication(JtsIsrvr, oRepStatList[i].m_sSiteId, oSiteList[i].m_strPath, oSiteList[i].m_nPortId, Error1);
				replicas.start();
			}

			if(CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = After CPISReplication loop:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}
			// loop for the completion of the all Replications[CPISReplication]
			while (CPISReplication.replicationGroup.activeCount() != 0) {
				try {
					Thread.sleep(1000); // sleep for a second
				} catch (Exception e) {
					CImageServer.writeErrorLog(cabinetName,"",e);
				}
			}
			if(JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			// check for the error occurs in CPISReplication threads.
			if (Error1.getValue()) {
				JPISException excp = new JPISException(-6025, "Error in document addition");
				CPISGeneral.ErrorLog_MT(3, -6025, "AddDocument1Rename_MT", "Error in document addition", false, null);
				if(CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT =Error in document addition:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <Error>" + Error1.getValue() + "</Error>");
				}

				if(JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw excp;
			}

			if(JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}
			if(CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument1Rename_MT = Before returning from AddDocument1Rename_MT for replication type 'A':\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}
		} catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "AddDocument1Rename_MT/Exception", e.getMessage(), false, null, e);
			message = "AddDocument1Rename_MT/Exception : " + e.getMessage();

			if(JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			throw (new JPISException(JtsCode, message));
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "AddDocument1Rename_MT/Error", er.getMessage(), false, null, er);
			message = "AddDocument1Rename_MT/Error : " + er.getMessage();

			if(JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			throw (new JPISException(JtsCode, message));
		} finally {
			if (EFileName != null) {
				File hFile = new File(EFileName);
				if (hFile.exists()) {
					hFile.delete();
				}
			}
		}
	}



	/**
	 * Retries AddDocument1_MT up to NO_OF_RETRYS times, but only while it fails with -10156. Any
	 * other error, or -10156 on the last attempt, is logged and rethrown. A success ends the loop
	 * at once.
	 */
	public static void AddDocument_MT(JtsConnection JtsCon, String JtsAddress,
			short PortId, String cabinetName,
			short VolumeId, String FileName,
			JPDBRecoverDocData oDocDBData,
			String UserIndex, String srvrType,
			JPISIsIndex NewIsIndex) throws JPISException {
		int count = 0;
		while (count < NO_OF_RETRYS) {
			try{
				AddDocument1_MT(JtsCon, JtsAddress, PortId, cabinetName, VolumeId, FileName,
						oDocDBData, UserIndex, srvrType, NewIsIndex);
				break;
			} catch (JPISException Excep) {
				// The count check lets the fifth -10156 fall through to be logged and thrown, so
				// the loop never ends silently without a result.
				if (Excep.m_nError == -10156
						&& count < NO_OF_RETRYS - 1) {
					if(CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName,
								"AddDocument_MT = Error -10156 in AddDocument1_MT retrying...:\r\n\t<VolumeId>"
								+ VolumeId + "</VolumeId> <FileName>" + FileName
								+ "</FileName> <NoOfAttemptsSoFar>" + (count + 1)
								+ "</NoOfAttemptsSoFar>");
					}
					count++;
					continue;
				}
				CPISGeneral.ErrorLog_MT(3,
						Excep.m_nError, "AddDocument_MT", Excep.m_strMsg, false,
						null,
						Excep);
				if(CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,
							"AddDocument_MT = Exception in AddDocument1_MT:\r\n\t<VolumeId>"
							+ VolumeId + "</VolumeId> <FileName>" + FileName
							+ "</FileName> <ErrorCode>" + Excep.m_nError
							+ "</ErrorCode>");
				}
				throw Excep;
			}

		}
	}





	/**
	*	AddDocument_MT enters the indexing related info for a new
	*	document into the appropriate tables of the database and
	*	copies the Document Image into a logical volume sub-folder.
	*
	*	@param JtsCon Jts Connection Handle.
	*	@param JtsAddress Address of Transaction Server.
	*	@param PortId	PortId of Transaction Server.
	*	@param VolumeId Logical Volume identifier in which
	*	new indexing info for the document is to be entered.
	*	@param FileName Name of the File containing the document
	*	image. Appropriate path for the file should be given.
	*	@param oDocDBData The user index values for the document.
	*	@param cabinetName name of the cabinet where the operation to be performed
	* @param UserIndex User Index String to be added to Image server.
  * @param srvrType type of the server to connect to.
	* @param NewIsIndex receives the index of the new document added.
	* @exception JPISException thrown if one of the folowing condition is true
	*	<OL><LI> if volumeId is not valid.
	*	<LI> if PortId is not valid.
	*	<LI> if created new index is not valid.
	*	<LI> if specified file is not found.
	*	<LI> if FileSize==0.
	*	<LI> if volumes offline or Database fails.<OL>
	**/
  public static void AddDocument1_MT (JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, String FileName, JPDBRecoverDocData oDocDBData,String UserIndex,String srvrType,JPISIsIndex NewIsIndex) throws JPISException
	 {
		time1 = System.currentTimeMillis();
		if(CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After entering AddDocument_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
		}

		int vSize=0, OrgDocSize, lVolBlockId = -1;
		int DocSize = 0;
		Vector vSiteList = new Vector();
		Vector vVolReplicas = new Vector();
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		Hashtable VolumeSitesLocal = new Hashtable();
		String ISEncoding = CImageServer.ISEncoding;
		String SecretWordAlgorithm = null;
        String EncrKey = null;
        String EFileName = null; //For Encryption file.
        StringBuilder EFileDir = null;
        String EncrServiceClass = null; //For User define Enc
        String FileExt = "";

		try{
			// At least one of a ready connection or a server address is required; the port is
			// checked separately below.
			if(JtsCon == null && JtsAddress == null){
				int Error = -6001;
				String InvMsg = "AddDocument_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
         CPISGeneral.ErrorLog_MT(
                                  3,
                                  Error,
                                  "AddDocument_MT",
                                  "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                  false,
                                  null
                                 );
				throw new JPISException (Error, InvMsg);
			}
			if (PortId < 0 || PortId > 65535) {
				int Error = -6001;
				String InvMsg = "AddDocument_MT : Invalid PortId : " + PortId + " specified.";
         CPISGeneral.ErrorLog_MT(
                                  3,
                                  Error,
                                  "AddDocument_MT",
                                  "Invalid PortId specified.",
                                  false,
                                  null
                                 );
				throw new JPISException (Error, InvMsg);
			}

      if( cabinetName == null)
      {
            int Error = -6001;
			String InvMsg = "AddDocument_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
            CPISGeneral.ErrorLog_MT(
                              3,
                              Error,
                              "AddDocument_MT",
                              "Invalid cabinet name specified.",
                              false,
                              null
                             );
            throw new JPISException (Error, InvMsg);
      }
      // The cabinet name is set before the volume and file checks, so it is set even when those
      // checks then reject the call.
      JPISCabinetName.setCabinetName(cabinetName);
			if (VolumeId <= 0) {
				int Error = -6001;
				String InvMsg = "AddDocument_MT : Invalid Volume ID : " + VolumeId + " specified.";
         CPISGeneral.ErrorLog_MT(
                                  3,
                                  Error,
                                  "AddDocument_MT",
                                  "Invalid VolumeId specified.",
                                  false,
                                  null
                                 );
				throw new JPISException (Error, InvMsg);
			}
			// A null user index is passed on as an empty string, not rejected.
			if (UserIndex == null){
				UserIndex = new String("");
			}
			if (FileName == null) {
				int Error = -6001;
				String InvMsg = "AddDocument_MT : Invalid File Name : " + FileName + " specified.";
         CPISGeneral.ErrorLog_MT(
                                  3,
                                  Error,
                                  "AddDocument_MT",
                                  "Invalid Filename specified.",
                                  false,
                                  null
                                 );
				throw new JPISException (Error, InvMsg);
			}
			if (NewIsIndex == null) {
				int Error = -6001;
				String InvMsg = "AddDocument_MT : Invalid Output Parameter For NewIsIndex : " + NewIsIndex + " specified.";
         CPISGeneral.ErrorLog_MT(
                                  3,
                                  Error,
                                  "AddDocument_MT",
                                  "Invalid Output Parameter For NewIsIndex:NULL specified.",
                                  false,
                                  null
                                 );
				throw new JPISException (Error, InvMsg);
			}

			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before opening document file:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
			}

			/* Check that the source file exists and find its size */
			try {
                                File hFile = new File(FileName);
				boolean fileFlag = hFile.isFile();
				if(!fileFlag) {
					int Error = -6004;
					String InvMsg = "AddDocument_MT : Specified File : " + FileName + " not found.";
                    CPISGeneral.ErrorLog_MT(
                                              4,
                                              Error,
                                              "AddDocument_MT",
                                              "Specified file " + FileName+" not found.",
                                              false,
                                              null
                                             );
					throw new JPISException (Error, InvMsg);
				}
				// Checked against the configured maximum before any narrowing to int, so the full
				// long length is compared.
				long OrgActualDocSize1 = hFile.length();
				//max docsize allowed
				if(OrgActualDocSize1 > CImageServer.MaximumFileSize)
					{
						int Error = -6001;
						String InvMsg = "AddDocument_MT : Document Size Exceeded" + "for the specified file :" + FileName + ".";
             			CPISGeneral.ErrorLog_MT(
                                          3,
                                          Error,
                                          "AddDocument_MT",
                                          "Invalid Size of Document : " + OrgActualDocSize1 + "specified for the specified file : " + FileName + ".",
                                          false,
                                          null
                                         );
						throw new JPISException (Error, InvMsg);
					}
				// Sizes above 1677721600 bytes are stored as exactly 1677721600 so that the value
				// fits the int fields. For example, a 2,000,000,000 byte file gives OrgDocSize =
				// 1677721600, while a 5,000 byte file gives 5000.
				if( OrgActualDocSize1 >  1677721600L )
					OrgDocSize = 1677721600;
				else
					OrgDocSize = (int) OrgActualDocSize1;
                                // An empty source file is rejected here, before any connection is
                                // opened or any database row is created.
                                if ( OrgDocSize == 0) {
					int Error = -7000;
					String InvMsg = "AddDocument_MT : Unable to find the size of source file : " + FileName;
           CPISGeneral.ErrorLog_MT(
                                    4,
                                    Error,
                                    "AddDocument_MT",
                                    "Unable to find the size of source file."+FileName,
                                    false,
                                    null
                                   );
					throw new JPISException (Error, InvMsg);
				}
			}
			catch (NullPointerException Excep) {
				int Error = -6001;
				String InvMsg = "AddDocument_MT : FileName cannot be NULL.";
        CPISGeneral.ErrorLog_MT(
                                 3,
                                 Error,
                                 "AddDocument_MT",
                                 "FileName cannot be NULL.",
                                 false,
                                 null,
                                 Excep
                                );
				throw new JPISException (Error, InvMsg);
			}
			catch (SecurityException Excep) {
				String Message = Excep.getMessage();
				int Error = -7000;
				String InvMsg = "AddDocument_MT : " + Message;
        CPISGeneral.ErrorLog_MT(
                                 4,
                                 Error,
                                 "AddDocument_MT",
                                 Message,
                                 false,
                                 null,
                                 Excep
                                );
				throw new JPISException (Error, InvMsg);
			}
			time2 = System.currentTimeMillis();
	/* For no server type or JTS, use the given connection or connect to JtsAddress and PortId.
	 * Otherwise connect through JNDI when no application servers are listed and JNDI is on,
	 * or connect to JtsAddress when application servers are listed. */
		if(CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before connecting JTS:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
		}
		// A null, empty or "JTS" server type uses the socket path: it wraps a caller's JtsCon if
		// one is given, otherwise it connects to JtsAddress and PortId.
		if((srvrType==null || srvrType.equalsIgnoreCase("JTS") || srvrType.equalsIgnoreCase("")))
			{
				if(JtsCon == null)
				{
					try
					{
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer (JtsAddress, PortId, 0);
						// JtsCloseConFlag marks a connection this method opened itself. Every exit
						// closes the connection only when this flag is set, so a caller's JtsCon
						// is never closed here.
						JtsCloseConFlag = true;
					}
					catch(JtsException JtsExcep)
					{
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = JTS Connection(JTS) failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+JtsCode+"</JtsCode>");
						}
            CPISGeneral.ErrorLog_MT(
                                     5,
                                     JtsCode,
                                     "AddDocument_MT",
                                     JtsExcep.errorMsg,
                                     false,
                                     null,
                                     JtsExcep
                                    );
						message = "AddDocument_MT : " + JtsExcep.errorMsg;
						throw new JPISException ( JtsCode, message );
					}
				}
				else
				{
					JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
				}
			}
			else{
				// With no application servers listed and JNDI switched off, no connection is made
				// at all, and JtsIsrvr stays null for the calls that follow.
				if(CImageServer.AppServers.isEmpty())
				{
					if(CImageServer.IsJNDI)
					{
						try
						{
							JtsIsrvr = new JtsImgSrvr(ISEncoding);
							JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
                                                  CImageServer.ISJndiContextFactory,
                                                  CImageServer.ISLookupBean,
                                                  CImageServer.ISUrlPackagePrefix,
                                                  CImageServer.ISPartitionName);
							JtsCloseConFlag = true;
						}
						catch(JtsException JtsExcep)
						{
							JtsIsrvr = null;
							int JtsCode = JtsExcep.getErrorCode();
							if(CImageServer.IsDebugLogEnabled)
							{
								CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = JTS Connection(IsJNDI) failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+JtsCode+"</JtsCode>");
							}
              CPISGeneral.ErrorLog_MT(
                                       5,
                                       JtsCode,
                                       "AddDocument_MT",
                                       JtsExcep.errorMsg,
                                       false,
                                       null,
                                       JtsExcep
                                      );
							message = "AddDocument_MT : " + JtsExcep.errorMsg;
							throw new JPISException ( JtsCode, message );
						}
					}
				}
				else
				{
					try
					{
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer (JtsAddress);
						JtsCloseConFlag = true;
					}
					catch(JtsException JtsExcep)
					{
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = JTS Connection failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+JtsCode+"</JtsCode>");
						}
						CPISGeneral.ErrorLog_MT(
                                           5,
                                           JtsCode,
                                           "AddDocument_MT",
                                           JtsExcep.errorMsg,
                                           false,
                                           null,
                                           JtsExcep
                                          );
						message = "AddDocument_MT : " + JtsExcep.errorMsg;
						throw new JPISException ( JtsCode, message );
					}
				}
			}

			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After connecting JTS and before NGOISAddDocument call:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
			}

			JPDBShort oHomeSite = new JPDBShort();
			JPDBString oVolumeName = new JPDBString();
			JPDBShort oVolBlockSize = new JPDBShort();
			JPDBString oVolBlockPath = new JPDBString();
			JPDBInteger oSQLStat = new JPDBInteger();
			JPDBString oSiteName = new JPDBString();
			JPDBChar oRepType = new JPDBChar();
      JPDBChar oVolEncrFlag = new JPDBChar();
      JPDBString oEncrSecret = new JPDBString();
	  JPDBString oSecretWordAlgorithm = new JPDBString();
      JPDBString oEncrServiceClass = new JPDBString();
	  JPDBString oneDocumentPerPNFileFlag = new JPDBString();
	  JPDBString oneFormat = new JPDBString();     
	  JPDBString createdDate = new JPDBString();
      char VolEncrFlag;
			/* Fetch the volume attributes, including its encryption settings */
			try
			{
				// The encryption flag, key, algorithm and service class of the volume all come
				// from this call, and they decide below whether an encrypted copy is made and how
				// it is produced.
				JtsIsrvr.NGOISGetVolumeAttributes (cabinetName, VolumeId, oHomeSite, oSiteName, oVolumeName, oVolBlockSize, oRepType, oVolBlockPath, oSQLStat,oVolEncrFlag,oSecretWordAlgorithm,oEncrSecret,oEncrServiceClass,oneDocumentPerPNFileFlag,oneFormat);
				if(oSQLStat.value != 0){
          CPISGeneral.ErrorLog_MT(
                                   2,
                                   oSQLStat.value,
                                   "AddDocument_MT",
                                   oSQLStat.errorMsg,
                                   false,
                                   null
                                  );
					message = " AddDocument_MT : " + oSQLStat.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException ( oSQLStat.value, message );
				}
				 VolEncrFlag = oVolEncrFlag.value;
                EncrKey = oEncrSecret.value;
                SecretWordAlgorithm = oSecretWordAlgorithm.value;
                EncrServiceClass = oEncrServiceClass.value;
			}
			catch(JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
        CPISGeneral.ErrorLog_MT(
                                 5,
                                 JtsCode,
                                 "AddDocument_MT",
                                 Excep.errorMsg,
                                 false,
                                 null,
                                 Excep
                                );
				message = " AddDocument_MT : " + Excep.errorMsg;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException ( JtsCode, message );
			}
             //Encrypt into a temporary copy, by custom class or built-in encryption
            if(VolEncrFlag == 'Y')
              {
              // A random UUID plus System.nanoTime makes the folder name distinct for each call,
              // so concurrent adds of files with the same name do not overwrite each other's
              // encrypted copy.
              String uniqueDocPath = "abc_" + UUID.randomUUID() + System.nanoTime(); //Generating unique folder name
              EFileDir = new StringBuilder(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append(uniqueDocPath);
              File dir = new File(new StringBuilder(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append(uniqueDocPath).toString());
              if (!dir.exists())
               {
                 dir.mkdirs();
               }

              // Keeps only the file name part after the last separator. If FileName contains no
              // separator, lastIndexOf returns -1 and the whole name is used.
              String tmpFile = FileName.substring(FileName.lastIndexOf(System.getProperty("file.separator"))+1);
                EFileName = new StringBuilder(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append(uniqueDocPath).append(System.getProperty("file.separator")).append(tmpFile).toString();

			try {
             // A configured service class takes precedence over the built-in encryption. It is
             // loaded by name and must implement ISEncryptionService and have a no-argument
             // constructor.
             if(EncrServiceClass != null && !"".equals(EncrServiceClass))
			        {

            try {
                   Class customEncryClass = Class.forName(EncrServiceClass);
                   ISEncryptionService obj = (ISEncryptionService) customEncryClass.newInstance();
                   obj.encryptDoc(FileName,EFileName,UserIndex);



                } catch (ClassNotFoundException cnfe) {
                                int Error = -6001;
                                    String InvMsg = "AddDocument_MT : Custom Encrypted Class not found.";
                                    CPISGeneral.ErrorLog_MT(
                                        3,
                                        Error,
                                        "AddDocument_MT",
                                        "Custom Encrypted Class not found.",
                                        false,
                                        null,
                                        cnfe
                                       );
                                    throw new JPISException (Error, InvMsg);

                } catch (IllegalAccessException iae) {
                                int Error = -6001;
                                    String InvMsg = "AddDocument_MT : Not able to access Custom Encryption.";
                                    CPISGeneral.ErrorLog_MT(
                                        3,
                                        Error,
                                        "AddDocument_MT",
                                        "Not able to access Custom Encryption.",
                                        false,
                                        null,
                                        iae
                                       );
                                    throw new JPISException (Error, InvMsg);

                } catch (IllegalArgumentException iaex) {
                   int Error = -6001;
                   String InvMsg = "AddDocument_MT : Illegal argument in custom encryption method.";
                   CPISGeneral.ErrorLog_MT(
                       3,
                       Error,
                       "AddDocument_MT",
                       "Illegal argument in custom encryption method.",
                       false,
                       null,
                       iaex
                      );
                   throw new JPISException (Error, InvMsg);

                }catch (Exception e) {
                 String Message = e.getMessage();
                 int Error = -7000;
                 String InvMsg = "AddDocument_MT : " + Message;
                 CPISGeneral.ErrorLog_MT(
                    4,
                    Error,
                    "AddDocument_MT",
                    Message,
                    false,
                    null,
                    e
                   );
                  throw new JPISException (Error, InvMsg);
                }
			        }
			        else
					    CPISSecureTxn.EncryptDoc_MT(FileName,SecretWordAlgorithm,EncrKey, EFileName);
				} catch (JPISException ISExcep) {
					// Any encryption failure closes a connection opened by this method before it
					// is rethrown; an existing JtsCon passed in by the caller is left open.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
						throw ISExcep;
					}

                        /* Check that the encrypted file exists and find its size */
                        try {
                                File hFile = new File(EFileName);
                                boolean fileFlag = hFile.isFile();
				if(!fileFlag) {
					int Error= -6004;
					 String InvMsg = "AddDocument_MT : Specified Encrypted File : " + EFileName + " not found.";
                    CPISGeneral.ErrorLog_MT(
                                              4,
                                              Error,
                                              "AddDocument_MT",
                                              "Specified Encrypted file " + EFileName+" not found.",
                                              false,
                                              null
                                             );
					throw new JPISException (Error, InvMsg);
				}
				// For encrypted volumes, DocSize is the size of the encrypted copy, while
				// OrgDocSize stays the size of the source. Both are passed to the server, so the
				// two may differ.
				DocSize = (int) hFile.length();
				if(DocSize == 0) {
					int Error = -7000;
					 String InvMsg = "AddDocument_MT : Unable to find the size of Encrypted file : " + EFileName;
           CPISGeneral.ErrorLog_MT(
                                    4,
                                    Error,
                                    "AddDocument_MT",
                                    "Unable to find the size of Encrypted file."+EFileName,
                                    false,
                                    null
                                   );
					throw new JPISException (Error, InvMsg);
				}
				}
				catch (NullPointerException Excep) {
					int Error = -6001;
					 String InvMsg = "AddDocument_MT : Encrypted FileName cannot be NULL.";
           CPISGeneral.ErrorLog_MT(
                                    3,
                                    Error,
                                    "AddDocument_MT",
                                    "Encrypted FileName cannot be NULL.",
                                    false,
                                    null,
                                    Excep
                                   );
					throw new JPISException (Error, InvMsg);
			}
				catch (SecurityException Excep) {
					String Message = Excep.getMessage();
					int Error = -7000;
					 String InvMsg = "AddDocument_MT : " + Message;
           CPISGeneral.ErrorLog_MT(
                                    4,
                                    Error,
                                    "AddDocument_MT",
                                    Message,
                                    false,
                                    null,
                                    Excep
                                   );
					throw new JPISException (Error, InvMsg);
			}
     }
     else {
        // Unencrypted volumes store the source bytes as they are, so the stored size equals the
        // source size.
        DocSize = OrgDocSize;
        }

			JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
			JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();
			oSQLStat = new JPDBInteger();
			JPDBInteger oDocIndex = new JPDBInteger();
			JPDBInteger oVolBlockId = new JPDBInteger();
			oVolBlockPath = new JPDBString();
			JPDBInteger oDocOffset = new JPDBInteger();		//file offset
			oVolumeName = new JPDBString();
			oVolBlockSize = new JPDBShort();
			JPDBChar oReplicateType = new JPDBChar();
			oHomeSite = new JPDBShort();
			JPDBString oHomeAdd = new JPDBString();
			JPDBShort oHomePort = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort();
			JPDBString oFileType = new JPDBString();

			// The extension is whatever follows the last dot, trimmed. A file with no dot keeps
			// the default empty extension. A dot only in a directory name, with none in the file
			// name, still yields the text after that dot.
			int fileExtPos = FileName.lastIndexOf(".");
			if(fileExtPos > -1) {
			 FileExt = FileName.substring(fileExtPos + 1).trim();
			}

			time3 = System.currentTimeMillis();

		/**** Appending Document data into database ****/
			try{
				JtsIsrvr.NGOISAddDocument(cabinetName, VolumeId, DocSize, UserIndex, oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd, oHomePort, oSQLStat, oSMSType, OrgDocSize,VolEncrFlag,FileExt,oFileType,createdDate);
				// 60040 is not treated as an error here; it selects the block-creation loop
				// further down. Any other non-zero status ends the call, closing the connection
				// only when this method opened it.
				if(oSQLStat.value!=0 && oSQLStat.value!=60040){
          CPISGeneral.ErrorLog_MT(2,
					oSQLStat.value,
                                        "AddDocument_MT/NGOISAddDocument",
                                        oSQLStat.errorMsg,
                                        false,
                                        null
                                       );
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <SQLStat>"+oSQLStat.value+"</SQLStat>");
					}
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					message = "AddDocument_MT/NGOISAddDocument : " + oSQLStat.errorMsg;
					throw new JPISException ( oSQLStat.value, message );
				}
			}
			catch(JtsException Excep){
				 
				int JtsCode = Excep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+oSQLStat.value+"</JtsCode>");
				}
				CPISGeneral.ErrorLog_MT(
                                         5,
                                         JtsCode,
                                         "AddDocument_MT/NGOISAddDocument",
                                         Excep.errorMsg,
                                         false,
                                         null,
                                         Excep
                                        );
				message = "AddDocument_MT/NGOISAddDocument : " + Excep.errorMsg;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException ( JtsCode, message );
			}

			time4 = System.currentTimeMillis();

			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After NGOISAddDocument:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <DocOffset>"+oDocOffset.value+"</DocOffset> <DocIndex>"+oDocIndex.value+"</DocIndex> <VolBlockId>"+oVolBlockId.value+"</VolBlockId>");
			}

			// This is the block chosen by the first add. It is replaced only if the block-creation
			// loop runs.
			lVolBlockId = oVolBlockId.value;

			String Version="4.0";

			// 60040: the volume block is full, so create a new one and retry
			if ( oSQLStat.value == 60040) {
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = In CreateVolBlock:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
				}
				// Repeats while the server still answers 60040: each pass creates one intermediate
				// block and retries the add against it. The loop has no upper bound, so it ends
				// only on a status other than 60040 or on an exception.
				do{
					/*Creating VolBlock */
					oBlockRecInfo.m_sHomeSite = oHomeSite.value;
					oBlockRecInfo.m_strDefVolumePath = oVolBlockPath.value;
					oBlockRecInfo.m_strVolumeName = oVolumeName.value;
					oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
					oBlockRecInfo.m_cReplicateType = oReplicateType.value;
					oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value;

					boolean BError = false;
					short port = 0;
					String tempstr1="",tempstr2="";
					try	{						
						tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);	
						tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
						try	{
							port = Short.parseShort(tempstr2);
						}
						catch(NumberFormatException e) {
							BError = true;
						}
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>"+
								VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
						}

						// An SMS IP and port from the ini settings take precedence. The volume's
						// home address and port from the database are used only when either
						// setting is empty or the port does not parse as a short, for example
						// "70000" or "abc".
						if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
							CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo, oHomeAdd.value, oHomePort.value, oVolBlockId.value, Version,cabinetName, oSMSType.value, JtsIsrvr);
						}
						else {
							CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");			
							CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId,oHomeSite.value, oBlockRecInfo, tempstr1, port,oVolBlockId.value, Version);
						}		

						if(CImageServer.IsDebugLogEnabled)
						{
								CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <VolBlockId>"+oVolBlockId.value+"</VolBlockId>");
						}
					}
					catch (JPISException ISExcep) {
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = ISCreateIntermediateVolBlock_MT failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+ISExcep.m_nError+"</ErrorCode>");
						}
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw ISExcep;
					}
					// The id of the block just created must be read back before oVolBlockId is
					// replaced on the next line, because that fresh holder receives the id the
					// server actually used for the add.
					lVolBlockId = oVolBlockId.value;

					oVolBlockId = new JPDBInteger();
					try {
						JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName, VolumeId, DocSize, UserIndex, lVolBlockId, oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd, oHomePort, oSQLStat, OrgDocSize,VolEncrFlag,FileExt,oFileType);
						// From here on, lVolBlockId names the block holding the document; the file
						// write below uses it, not the id first returned by NGOISAddDocument.
						lVolBlockId = oVolBlockId.value;
						if(oSQLStat.value!=0 && oSQLStat.value!=60040){
							CPISGeneral.ErrorLog_MT(2,
                                      oSQLStat.value,
                                      "AddDocument_MT/NGOISAddDocWithVolBlockCreation",
                                      oSQLStat.errorMsg,
                                      false,
                                      null
                                     );
							if(CImageServer.IsDebugLogEnabled)
							{
								CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISAddDocWithVolBlockCreation failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <SQLStat>"+oSQLStat.value+"</SQLStat>");
							}
							if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
							message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + oSQLStat.errorMsg;
							throw new JPISException ( oSQLStat.value, message );
						}
					}
					catch(JtsException Excep){
						int JtsCode = Excep.getErrorCode();
          				CPISGeneral.ErrorLog_MT(
                                        			5,
                                        			JtsCode,
                                        			"AddDocument_MT/NGOISAddDocWithVolBlockCreation",
                                        			Excep.errorMsg,
                                        			false,
                                        			null,
                                        			Excep
                                       				);
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+JtsCode+"</JtsCode>");
						}

						// When the add against a newly created block throws, the block is removed
						// again so that no empty block is left behind. A failure of that removal
						// is only logged, and the original Jts error is still the one thrown.
						try{

							// Uses the same SMS endpoint choice as the block creation above, so
							// the delete goes to the host that created the block.
							if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError)
							{
								CPISIOInterface.ISDeleteVolBlock_MT (VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oHomeAdd.value, oHomePort.value, (short)-1,(short)-1,Version);
							}
							else
							{
								CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");			
								CPISIOInterface.ISDeleteVolBlock_MT (VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, tempstr1, port, (short)-1,(short)-1,Version);
							}
						}
						catch(JPISException ISExcep)
						{
							CPISGeneral.ErrorLog_MT(
                                    					1,
                                    					ISExcep.m_nError,
                                    					"AddDocument_MT/DeleteVolume_MT",
                                    					"ISDeleteVolBlock failed for VolBlockId = " + oVolBlockId.value+ " " + ISExcep.m_strMsg,
                                    					false,
                                    					null,
                                    					ISExcep
                                   					);
						}

						message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + Excep.errorMsg;
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException ( JtsCode, message );
					}
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After NGOISAddDocWithVolBlockCreation :\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
					}

				}while(oSQLStat.value==60040);
			}
	  
			// The recovery record carries the stored size, which is the encrypted size for
			// encrypted volumes.
			oDocRecInfo.m_nDocIndex = oDocIndex.value;
			oDocRecInfo.m_nDocSize = DocSize;

			/**** For WRITING Document Data into File ****/

			try	{
			      	// SMS Related modifications.
			      	boolean BError = false;
			      	short port = 0;
			      	String tempstr1=CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
			      	String tempstr2=CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
			      														
				try
				{
					port = Short.parseShort(tempstr2);
				}
				catch(NumberFormatException e)
				{
					BError = true;
				}

				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before ISAddDoc_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
				}

				time5 = System.currentTimeMillis();

				//Encrypted volumes store the encrypted copy
				if(VolEncrFlag=='Y')
				{
	        // Same endpoint rule as for block creation: the ini IP and port when both are present
	        // and valid, otherwise the home address and port returned by the database.
	        if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError)
	        {
            CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oDocRecInfo,
                                        oDocDBData, EFileName, oDocOffset.value, oHomeAdd.value, oHomePort.value, Version,
                                        cabinetName, oSMSType.value, JtsIsrvr, oDocIndex.value,FileExt, oFileType.value, oneDocumentPerPNFileFlag, oneFormat,createdDate);
	        }
	        else
	        {
            CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");			
            CPISIOInterface.ISAddDoc_MT (VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oDocRecInfo,
                                         oDocDBData, EFileName, oDocOffset.value, tempstr1, port, Version, oDocIndex,FileExt,oFileType.value, oneDocumentPerPNFileFlag );
	        }
	      }
	      else {
        if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError)
	        {
            CPISIOInterface.ISAddDoc_MT (VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oDocRecInfo,
                                         oDocDBData, FileName, oDocOffset.value, oHomeAdd.value, oHomePort.value, Version,
                                         cabinetName, oSMSType.value, JtsIsrvr, oDocIndex.value,FileExt, oFileType.value, oneDocumentPerPNFileFlag, oneFormat,createdDate);
	        }
	        else				
	        {
	 				CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");			
            CPISIOInterface.ISAddDoc_MT (VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oDocRecInfo,
                                         oDocDBData, FileName, oDocOffset.value, tempstr1, port, Version, oDocIndex,FileExt,oFileType.value, oneDocumentPerPNFileFlag);
	        }
	      }

				time6 = System.currentTimeMillis();

				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After ISAddDoc_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
				}

			}
			catch(JPISException ISExcep){
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = ISAddDoc_MT failed Deleting Doc from DB:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+ISExcep.m_nError+"</ErrorCode>");
				}
				try{
					JtsIsrvr.NGOISDeleteDoc(cabinetName, VolumeId, oDocIndex.value, oSQLStat);
					if(oSQLStat.value!=0){
						CPISGeneral.ErrorLog_MT(
                                   2,
                                   oSQLStat.value,
                                   "AddDocument_MT/NGOISDeleteDoc",
                                   oSQLStat.errorMsg,
                                   false,
                                   null
                                  );
				}

			}
			catch(JtsException Excep){
				int JtsCode = Excep.getErrorCode();
        CPISGeneral.ErrorLog_MT(
                                 5,
                                 JtsCode,
                                 "AddDocument_MT/NGOISDeleteDoc",
                                 Excep.errorMsg,
                                 false,
                                 null,
                                 Excep
                                );
			}
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw ISExcep;
			}

			// The output index is filled in only after the content is written, so a caller never
			// receives an index for a document whose write failed.
			NewIsIndex.m_sVolumeId = VolumeId;
			NewIsIndex.m_nDocIndex = oDocIndex.value;


			// Replication type 'L' returns here without looking up replica sites.
			if ( oReplicateType.value == 'L' ) {
				/* No Need to Do replication for this type, so simply return the
				control to the caller*/
				endtime = System.currentTimeMillis();
				if(CImageServer.ISPACKTIMELOG)
				{
					String TimeMessage = "Time taken by file: " + FileName + " in AddDocument_MT\t\t"+ (time2-time1) + "\t"+ (time3-time2)+ "\t"+ (time4-time3)+ "\t"+ (time5-time4)+ "\t"+ (time6-time5)+ "\t"+(endtime-time6)+"\t" + "Total Time : "+ (endtime-time1);
					CPISGeneral.ErrorLog_MT(
                                   0,
                                   0,
                                   "AddDocument_MT",
                                   TimeMessage,
                                   false,
                                   null
                                  );
				}
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before returning from AddDocument_MT for replication type 'L':\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <DocIndex>"+oDocIndex.value+"</DocIndex> <FileName>"+FileName+"</FileName>");
				}
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				return;
			}

			try{
				JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);
				if(oSQLStat.value != 0){
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+oSQLStat.value+"</ErrorCode>");
					}
					CPISGeneral.ErrorLog_MT(
                                   2,
									 oSQLStat.value,
                                   "AddDocument_MT/NGOISGetSitesForAllVolumes",
                                   oSQLStat.errorMsg,
                                   false,
                                   null
                                  );
					if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
					throw new JPISException( oSQLStat.value,oSQLStat.errorMsg);
				}
			}
			catch(JtsException Excep){
				int JtsCode = Excep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+JtsCode+"</JtsCode>");
				}
        CPISGeneral.ErrorLog_MT(
                                 5,
                                 JtsCode,
                                 "AddDocument_MT/NGOISGetSitesForAllVolumes",
                                 Excep.errorMsg,
                                 false,
                                 null,
                                 Excep
                                );
				message = "AddDocument_MT/NGOISGetSitesForAllVolumes : " + Excep.errorMsg;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException ( JtsCode, message );
			}

			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After NGOISGetSitesForAllVolumes:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
			}

			// Groups the replica sites by volume id, with Short keys; the lookup below must box
			// VolumeId as a Short for the key to match.
			CPISGeneral.PrepareSitesForVolume(vVolReplicas,VolumeSitesLocal);
			vSiteList= (Vector) VolumeSitesLocal.get(new Short(VolumeId));

			// A volume with no replica sites needs no replication and returns successfully.
			if((vSiteList == null) || ((vSize=vSiteList.size()) == 0)) {
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				return;
			}

			JPDBISSite[] oSiteList = new JPDBISSite[vSize];
			if (vSiteList != null) {
				vSize = vSiteList.size();
				oSiteList = new JPDBISSite[vSize];
				vSiteList.copyInto (oSiteList);
			}

			// Every site starts as not yet replicated.
			JPISDocRepStat[] oRepStatList = new JPISDocRepStat[vSize];
			int i;
			for ( i = 0; i < vSize; i ++) {
				oRepStatList[i] = new JPISDocRepStat();
				oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
				oRepStatList[i].m_bDocStatus = false;
			}
       if(CImageServer.IsDebugLogEnabled)
			 {
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before CPISReplication:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
				}
			// Called once before the per-site threads are started.
			new CPISReplication (JtsIsrvr, cabinetName, VolumeId, oDocIndex.value, DocSize, oHomeSite.value,UserIndex,oDocRecInfo,oDocDBData,FileName,null, 1);
      if(CImageServer.IsDebugLogEnabled)
			 {
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After CPISReplication:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
				}
			// One shared flag is passed to every replication thread; any thread may set it, and it
			// is read only after all of them have finished.
			JPISBoolean Error1 = new JPISBoolean(false);
			for ( i = 0; i < vSize; i ++) {		
				CPISReplication replicas = new CPISReplication(JtsIsrvr, oRepStatList[i].m_sSiteId, oSiteList[i].m_strPath,oSiteList[i].m_nPortId,Error1);
					replicas.start();
			}
			if(CImageServer.IsDebugLogEnabled)
			{
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After CPISReplication loop:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
			}
			// wait for all replication threads to finish
			while(CPISReplication.replicationGroup.activeCount()!=0){
				try{
					Thread.sleep(1000);
				}
				catch(Exception e){
					CImageServer.writeErrorLog(cabinetName,"",e);
				}
			}

			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			// A failure at any replica site turns the whole call into error -6025, even though the
			// document is already stored at its home site.
			if(Error1.getValue())
			{
				JPISException excp = new JPISException(-6025,"Error in document addition");
          CPISGeneral.ErrorLog_MT(
                                 3,
                                 -6025,
                                 "AddDocument_MT",
                                 "Error in document addition",
                                 false,
                                 null
                                );
         if(CImageServer.IsDebugLogEnabled)
			   {
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT =Error in document addition:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <Error>"+Error1.getValue()+"</Error>");
				}
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw excp;
			}
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before returning from AddDocument_MT for replication type 'A':\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
			}

		}
		catch(Exception e){
			int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT(
                                 -1000,
                                 JtsCode,
                                 "AddDocument_MT/Exception",
                                 e.getMessage(),
                                 false,
                                 null,
                                 e
                                );
			message = "AddDocument_MT/Exception : " + e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException ( JtsCode, message );
		}
		catch(Error er){
			int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT(
                                 -1000,
                                 JtsCode,
                                 "AddDocument_MT/Error",
                                 er.getMessage(),
                                 false,
                                 null,
                                 er
                                );
			message = "AddDocument_MT/Error : " + er.getMessage();
			if(JtsCloseConFlag){
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException ( JtsCode, message );
		}
		//Delete the temporary encrypted copy and its folder.
		finally{

				// Runs on success and on every failure. It deletes the file first, because
				// Files.delete on a directory that is not empty would fail. Errors here are only
				// logged, so they never replace the outcome of the add.
				try
				{
					// EFileName is set only for encrypted volumes, so unencrypted adds skip the
					// cleanup.
					if(EFileName != null) {
						Path path = Paths.get(EFileName);
						if (Files.exists(path)) {
							Files.delete(path);
						}
						Path directory = Paths.get(EFileDir.toString());
						if( Files.exists(directory) && Files.isDirectory(directory))
							Files.delete(directory);
					}
				} catch (Exception e) {
                                        CPISGeneral.ErrorLog(3,-6001,"AddDocument_MT", e.getMessage());
				}
		}

	}

	/**
	 * Retries the add while it fails with error -10156, for at most NO_OF_RETRYS attempts in all.
	 * With NO_OF_RETRYS at 5, attempts 1 to 4 that hit -10156 are retried, and a fifth -10156 is
	 * logged and rethrown like any other error. Every other error code is logged and rethrown at
	 * once, without a retry.
	 */
	public static void AddDocument_MT (JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName,short VolumeId, String FileName, JPDBRecoverDocData oDocDBData,String UserIndex,JPISIsIndex NewIsIndex,JPDBInteger oVolBlockId,JPDBString oVolBlockPath,JPDBInteger oDocOffset,	JPDBString oVolumeName,JPDBShort oVolBlockSize,JPDBChar oReplicateType,JPDBShort oHomeSite,JPDBString oHomeAdd,JPDBShort oHomePort) throws JPISException{
	int count = 0;
	// retry on error -10156, up to NO_OF_RETRYS attempts
	while ( count < NO_OF_RETRYS ) {
		try{
			AddDocument1_MT ( JtsCon, JtsAddress, PortId, cabinetName,VolumeId, FileName, oDocDBData, UserIndex, NewIsIndex,oVolBlockId,oVolBlockPath,oDocOffset,oVolumeName,oVolBlockSize,oReplicateType,oHomeSite,oHomeAdd,oHomePort);
			// A success ends the loop at once; count only grows on a -10156 that is retried.
			break;
		}
		catch ( JPISException Excep ) {
			if ( Excep.m_nError == -10156 ) {
				// The last allowed attempt falls through to the log-and-rethrow path, so the
				// caller always sees the final exception rather than a silent exit from the loop.
				if ( count < NO_OF_RETRYS - 1 ) {
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Error -10156 in AddDocument1_MT retrying...:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <NoOfAttemptsSoFar>"+(count+1)+"</NoOfAttemptsSoFar>");
					}
					count ++;
					continue;
				}
			}
      CPISGeneral.ErrorLog_MT(
                                 3,
                                 Excep.m_nError,
                                 "AddDocument_MT",
                                 Excep.m_strMsg,
                                 false,
                                 null,
                                 Excep
                                );
			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Exception in AddDocument1_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+Excep.m_nError+"</ErrorCode>");
			}
			throw Excep;
		}
	}
    }


	/**
	 * This class provides the document transaction services of the image server. AddDocument1_MT
	 * validates its inputs, reserves a document slot through the transaction server, writes the file
	 * to the volume's storage, and optionally replicates it to other sites.
	 */
	/**
	 * These timestamps are static and shared across all calls. When additions run concurrently,
	 * the logged phase timings can mix values from different calls.
	 */

	/*
	 * AddDocument1_MT : Document Addition service. Addition of the document in
	 * Image Server storage area and Image Server Database. Steps:- 1.
	 * Connection. 2. Get volume information. 3. Add Doc (calls sub
	 * methods.). 4. Get Replication information. 5. Replication.
	 */
	public static void AddDocument1_MT(
                JtsConnection JtsCon, 
                String JtsAddress,    
                short PortId, 
                String cabinetName, 
                short VolumeId, 
                String FileName,
                JPDBRecoverDocData oDocDBData, 
                String UserIndex, 
                JPISIsIndex NewIsIndex,
                JPDBInteger oVolBlockId, 
                JPDBString oVolBlockPath, 
                JPDBInteger oDocOffset,
                JPDBString oVolumeName, 
                JPDBShort oVolBlockSize, 
                JPDBChar oReplicateType, 
                JPDBShort oHomeSite,
                JPDBString oHomeAdd, 
                JPDBShort oHomePort) throws JPISException {

		time1 = System.currentTimeMillis();

		if (CImageServer.IsDebugLogEnabled) {
			CImageServer
					.writeImageServerDebugLog(cabinetName,
							"AddDocument_MT = After entering AddDocument_MT:\r\n\t<VolumeId>"
									+ VolumeId
									+ "</VolumeId> <FileName>" + FileName
									+ "</FileName>");
		}
		/* Local Variable -- (Members) */
		int vSize = 0;
		// Holds the volume block that the document is finally written into. It is updated after
		// each add or block creation step.
		int lVolBlockId = -1;
		Vector vSiteList = new Vector();
		Vector vVolReplicas = new Vector();

		JtsImgSrvr JtsIsrvr = null;

		// This is true only when the method opened the connection itself. Every close in the
		// method is guarded by it.
		boolean JtsCloseConFlag = false;
		String message = null;
		Hashtable VolumeSitesLocal = new Hashtable();

		String ISEncoding = CImageServer.ISEncoding;

		String SecretWordAlgorithm = null;
		String EncrKey = null;
		String EFileName = null;
                StringBuilder EFileDir = null;
		String EncrServiceClass = null;

		String FileExt = "";
                try {
                
                    // Invalid socket handler
                    if (JtsCon == null && JtsAddress == null) {
                            CPISGeneral
                                            .ErrorLog_MT(
                                                            3,
                                                            -6001,
                                                            "AddDocument_MT",
                                                            "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                                            false, null);
                            message = "AddDocument_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                            throw new JPISException(-6001,
                                            message);
                    }
                    
                    // Invalid PortId
                    if (((int) PortId) < 0 || ((int) PortId) > 65535) 
                    {
                            
                        CPISGeneral.ErrorLog_MT(3,
                                                    -6001,
                                                    "AddDocument_MT",
                                                    "Invalid PortId specified.",
                                                    false, null);
                        message = "AddDocument_MT : Invalid PortId : " + PortId
                                            + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }

                    // Invalid Cabinet Name
                    if (cabinetName == null) 
                    {
                        CPISGeneral.ErrorLog_MT(3,
                                                    -6001,
                                                    "AddDocument_MT",
                                                    "Invalid cabinet name specified.",
                                                    false, null);
                        message = "AddDocument_MT : Invalid Cabinet Name : "
                                            + cabinetName + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    } 
                    else 
                    {
                        // Setting default values for Image Server.
                        JPISCabinetName.setCabinetName(cabinetName);
                    }
                    
                    // Invalid VolumeId
                    if (VolumeId <= 0) 
                    {
                        CPISGeneral.ErrorLog_MT(3,
                                                    -6001,
                                                    "AddDocument_MT",
                                                    "Invalid VolumeId specified.",
                                                    false, null);
                        message = "AddDocument_MT : Invalid Volume ID : "
                                            + VolumeId + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }
                    
                    // A null user index is replaced with an empty string, so the downstream calls
                    // always receive a non-null value.
                    if (UserIndex == null)
                    {
                        UserIndex = new String("");
                    }

                    // Invalid FileName
                    if (FileName == null) 
                    {
                        CPISGeneral.ErrorLog_MT(3,
                                                    -6001,
                                                    "AddDocument_MT",
                                                    "Invalid Filename specified.",
                                                    false, null);
                        message = "AddDocument_MT : Invalid File Name : "
                                            + FileName + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }

                    // The output holders below must all be non-null. Each missing one is rejected
                    // with -6001 before any file is read or any connection is made.
                    if (NewIsIndex == null) 
                    {
                        CPISGeneral
                                        .ErrorLog_MT(
                                                        3,
                                                        -6001,
                                                        "AddDocument_MT",
                                                        "Invalid Output Parameter For NewIsIndex:NULL specified.",
                                                        false, null);
                        message = "AddDocument_MT : Invalid Output Parameter For NewIsIndex : "
                                            + NewIsIndex + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }

                    if (oVolBlockId == null) 
                    {
                        CPISGeneral
                                        .ErrorLog_MT(
                                                        3,
                                                        -6001,
                                                        "AddDocument_MT",
                                                        "Invalid Output Parameter For oVolBlockId:NULL specified.",
                                                        false, null);
                        message = "AddDocument_MT : Invalid Output Parameter For oVolBlockId : "
                                            + oVolBlockId + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }
                    if (oVolBlockPath == null) 
                    {
                        CPISGeneral
                                        .ErrorLog_MT(
                                                        3,
                                                        -6001,
                                                        "AddDocument_MT",
                                                        "Invalid Output Parameter For oVolBlockPath:NULL specified.",
                                                        false, null);
                        message = "AddDocument_MT : Invalid Output Parameter For oVolBlockPath : "
                                            + oVolBlockPath + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }
                    if (oDocOffset == null) 
                    {
                        CPISGeneral
                                        .ErrorLog_MT(
                                                        3,
                                                        -6001,
                                                        "AddDocument_MT",
                                                        "Invalid Output Parameter For oDocOffset:NULL specified.",
                                                        false, null);
                        message = "AddDocument_MT : Invalid Output Parameter For oDocOffset : "
                                            + oDocOffset + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }
                    if (oVolumeName == null) 
                    {
                        CPISGeneral
                                        .ErrorLog_MT(
                                                        3,
                                                        -6001,
                                                        "AddDocument_MT",
                                                        "Invalid Output Parameter For oVolumeName:NULL specified.",
                                                        false, null);
                        message = "AddDocument_MT : Invalid Output Parameter For oVolumeName : "
                                            + oVolumeName + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }
                    if (oVolBlockSize == null)
                    {
                        CPISGeneral.ErrorLog_MT(3,
                                                    -6001,
                                                    "AddDocument_MT",
                                                    "Invalid Output Parameter For oVolBlockSize:NULL specified.",
                                                    false, null);
                        message = "AddDocument_MT : Invalid Output Parameter For oVolBlockSize : "
                                            + oVolBlockSize + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }

                    if (oReplicateType == null) 
                    {
                        CPISGeneral
                                        .ErrorLog_MT(
                                                        3,
                                                        -6001,
                                                        "AddDocument_MT",
                                                        "Invalid Output Parameter For oReplicateType:NULL specified.",
                                                        false, null);
                        message = "AddDocument_MT : Invalid Output Parameter For oReplicateType : "
                                            + oReplicateType + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }

                    if (oHomeSite == null) 
                    {
                        CPISGeneral.ErrorLog_MT(3,
                                                    -6001,
                                                    "AddDocument_MT",
                                                    "Invalid Output Parameter For oHomeSite:NULL specified.",
                                                    false, null);
                        message = "AddDocument_MT : Invalid Output Parameter For oHomeSite : "
                                            + oHomeSite + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }

                    if (oHomeAdd == null) 
                    {
                        CPISGeneral.ErrorLog_MT(3,
                                                    -6001,
                                                    "AddDocument_MT",
                                                    "Invalid Output Parameter For oHomeAdd:NULL specified.",
                                                    false, null);
                        message = "AddDocument_MT : Invalid Output Parameter For oHomeAdd : "
                                            + oHomeAdd + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }

                    if (oHomePort == null) 
                    {
                        CPISGeneral
                                        .ErrorLog_MT(
                                                        3,
                                                        -6001,
                                                        "AddDocument_MT",
                                                        "Invalid Output Parameter For oHomePort:NULL specified.",
                                                        false, null);
                        message = "AddDocument_MT : Invalid Output Parameter For oHomePort : "
                                            + oHomePort + " specified.";
                        throw new JPISException(-6001,
                                            message);
                    }

                    if (CImageServer.IsDebugLogEnabled) {
                            CImageServer
                                            .writeImageServerDebugLog(cabinetName,
                                                            "AddDocument_MT = Before opening document file:\r\n\t<VolumeId>"
                                                                            + VolumeId
                                                                            + "</VolumeId> <FileName>" + FileName
                                                                            + "</FileName>");
                    }

                    long OrgActualDocSize;
                    int OrgDocSize;
                    try 
                    {
                        // A missing path, or one that names a directory, is reported as -6004.
                        File hFile = new File(FileName);
                
                        boolean fileFlag = hFile.isFile();
                        if (!fileFlag) 
                        {
                            CPISGeneral.ErrorLog_MT(4,
                                                        -6004,
                                                        "AddDocument_MT", "Specified file "
                                                                        + FileName + " not found.", false,
                                                        null);
                            message = "AddDocument_MT : Specified File : "
                                                + FileName + " not found.";
                            throw new JPISException(-6004, message);
                        }

                        OrgActualDocSize = hFile.length();
                        // The configured MaximumFileSize check runs first and compares against the
                        // real 64-bit length, before any capping happens.
                        if (OrgActualDocSize > CImageServer.MaximumFileSize) 
                        {
                            CPISGeneral.ErrorLog_MT(3,
                                                        -6001,
                                                        "AddDocument_MT",
                                                        "Invalid Size of Document : "
                                                                        + OrgActualDocSize
                                                                        + " specified for the specified file : "
                                                                        + FileName + ".", false,
                                                        null);
                            message = "AddDocument_MT : Document Size Exceeded"
                                                + "for the specified file : " + FileName + ".";
                            throw new JPISException(-6001,
                                                message);
                        }
                        
                        // The size passed on is capped at 1677721600 bytes.
                        if (OrgActualDocSize > 1677721600L) 
                        {
                            OrgDocSize = 1677721600;
                        }
                        else
                        {
                            OrgDocSize = (int) OrgActualDocSize;
                        }
                        
                        // Zero means the file is empty, or its length could not be read, since
                        // File.length returns 0 in both cases. Such files are rejected with -7000.
                        if (OrgDocSize == 0) 
                        {
                            CPISGeneral.ErrorLog_MT(4,
                                                        -7000,
                                                        "AddDocument_MT",
                                                        "Unable to find the size of source file."
                                                                        + FileName, false, null);
                            message = "AddDocument_MT : Unable to find the size of source file : "
                                                + FileName;
                            throw new JPISException(-7000,
                                                message);
                        }
                    } catch (NullPointerException Excep) 
                    {
                        CPISGeneral.ErrorLog_MT(3,
                                                        -6001,
                                                        "AddDocument_MT",
                                                        "FileName cannot be NULL.",
                                                        false, null, Excep);
                        message = "AddDocument_MT : FileName cannot be NULL.";
                        throw new JPISException(-6001,
                                            message);
                    } catch (SecurityException Excep) 
                    {
                        String Message = Excep.getMessage();
                        CPISGeneral.ErrorLog_MT(4,
                                                    -7000,
                                                    "AddDocument_MT", Message, false, null,
                                                    Excep);
                        message = "AddDocument_MT : " + Message;
                        throw new JPISException(-7000, message);
                    }

                    /*
                     * Connect To Transaction Server.
                     */
                    time2 = System.currentTimeMillis();

                    if (CImageServer.IsDebugLogEnabled) {
                            CImageServer
                                            .writeImageServerDebugLog(cabinetName,
                                                            "AddDocument_MT = Before connecting JTS:\r\n\t<VolumeId>"
                                                                            + VolumeId
                                                                            + "</VolumeId> <FileName>" + FileName
                                                                            + "</FileName>");
                    }

                    // There are three ways to connect. In JNDI mode a new connection is always
                    // opened, even when JtsCon is supplied. Otherwise a new socket connection is
                    // opened to JtsAddress and PortId only when JtsCon is null. Only connections
                    // opened here set JtsCloseConFlag, so a caller's JtsCon is never closed by
                    // this method.
                    if (CImageServer.IsJNDI) {
                            try {
                                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                                    JtsIsrvr.NGOConnectToServer(
                                                    CImageServer.ISProviderURL,
                                                    CImageServer.ISJndiContextFactory,
                                                    CImageServer.ISLookupBean,
                                                    CImageServer.ISUrlPackagePrefix,
                                                    CImageServer.ISPartitionName);
                                    JtsCloseConFlag = true;
                            } catch (JtsException JtsExcep) {
                                    JtsIsrvr = null;
                                    int JtsCode = JtsExcep.getErrorCode();
                                    if (CImageServer.IsDebugLogEnabled) {
                                            CImageServer
                                                            .writeImageServerDebugLog(
                                                                            cabinetName,
                                                                            "AddDocument_MT = JTS Connection(IsJNDI) failed:\r\n\t<VolumeId>"
                                                                                            + VolumeId
                                                                                            + "</VolumeId> <FileName>"
                                                                                            + FileName
                                                                                            + "</FileName> <JtsCode>"
                                                                                            + JtsCode
                                                                                            + "</JtsCode>");
                                    }
                                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                                                    "AddDocument_MT", JtsExcep.errorMsg,
                                                    false, null, JtsExcep);
                                    message = "AddDocument_MT : " + JtsExcep.errorMsg;
                                    throw new JPISException(JtsCode, message);
                            }
                    } else {
                            if (JtsCon == null) {
                                    try {
                                            JtsIsrvr = new JtsImgSrvr(ISEncoding);
                                            JtsIsrvr.NGOConnectToServer(JtsAddress, PortId,
                                                            0);
                                            JtsCloseConFlag = true;
                                    } catch (JtsException JtsExcep) {
                                            JtsIsrvr = null;
                                            int JtsCode = JtsExcep.getErrorCode();
                                            if (CImageServer.IsDebugLogEnabled) {
                                                    CImageServer
                                                                    .writeImageServerDebugLog(
                                                                                    cabinetName,
                                                                                    "AddDocument_MT = JTS Connection failed:\r\n\t<VolumeId>"
                                                                                                    + VolumeId
                                                                                                    + "</VolumeId> <FileName>"
                                                                                                    + FileName
                                                                                                    + "</FileName> <JtsCode>"
                                                                                                    + JtsCode
                                                                                                    + "</JtsCode>");
                                            }
                                            CPISGeneral.ErrorLog_MT(5, JtsCode,
                                                            "AddDocument_MT", JtsExcep.errorMsg,
                                                            false, null, JtsExcep);
                                            message = "AddDocument_MT : " + JtsExcep.errorMsg;
                                            throw new JPISException(JtsCode, message);
                                    }
                            } else {
                                    // This wraps the caller's existing connection. JtsCloseConFlag
                                    // stays false, so every close below skips it.
                                    JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);

                            }
                    }

                    if (CImageServer.IsDebugLogEnabled) {
                            CImageServer
                                            .writeImageServerDebugLog(cabinetName,
                                                            "AddDocument_MT = After connecting JTS and before NGOISAddDocument call:\r\n\t<VolumeId>"
                                                                            + VolumeId
                                                                            + "</VolumeId> <FileName>" + FileName
                                                                            + "</FileName>");
                    }

                    /* Get Volume Attributes */
                    JPDBInteger oSQLStat = new JPDBInteger();
                    JPDBString oSiteName = new JPDBString();
                    JPDBChar oRepType = new JPDBChar();
                    JPDBChar oVolEncrFlag = new JPDBChar();
                    JPDBString oEncrSecret = new JPDBString();
                    JPDBString oSecretWordAlgorithm = new JPDBString();
                    JPDBString oEncrServiceClass = new JPDBString();
                    JPDBString oneDocumentPerPNFileFlag = new JPDBString();
                    JPDBString oneFormat = new JPDBString();
                    JPDBString createdDate = new JPDBString();
                    char VolEncrFlag;

                    /*
                     * Remote call to get Volume Attributes.
                     */
                    try 
                    {
                        JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId,
                                    oHomeSite, oSiteName, oVolumeName, oVolBlockSize,
                                    oRepType, oVolBlockPath, oSQLStat, oVolEncrFlag,
                                    oSecretWordAlgorithm, oEncrSecret, 
                                                    oEncrServiceClass, oneDocumentPerPNFileFlag,
                                                    oneFormat);
                        // Any non-zero SQL status from the volume lookup aborts the addition
                        // before any file is encrypted or any database entry is made.
                        if (oSQLStat.value != 0) 
                        {
                            CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                                                    "AddDocument_MT", oSQLStat.errorMsg,
                                                    false, null);
                            message = " AddDocument_MT : " + oSQLStat.errorMsg;
                            if (JtsCloseConFlag) {
                                JtsIsrvr.NGOCloseConnection();
                            }
                            throw new JPISException(oSQLStat.value, message);
                        }
                        VolEncrFlag = oVolEncrFlag.value;
                        EncrKey = oEncrSecret.value;
                        SecretWordAlgorithm = oSecretWordAlgorithm.value;
                        EncrServiceClass = oEncrServiceClass.value;
                    } catch (JtsException Excep) 
                    {
                        int JtsCode = Excep.getErrorCode();
                        CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT",
                                        Excep.errorMsg, false, null, Excep);
                        message = " AddDocument_MT : " + Excep.errorMsg;
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException(JtsCode, message);
                    }

                    int DocSize;
                    // Encryption uses the volume's flag: only 'Y' produces an encrypted cache
                    // copy. Any other value sends the plain file.
                    if (VolEncrFlag == 'Y') 
                    {
                        // The random UUID combined with nanoTime gives each call its own cache
                        // subdirectory. Concurrent additions of files with the same base name
                        // therefore never overwrite each other's encrypted copies.
                        String uniqueDocPath = "abc_" + UUID.randomUUID() + System.nanoTime();
                        EFileDir = new StringBuilder(
                                        CImageServer.CacheDir.getAbsolutePath())
                                        .append(System.getProperty("file.separator"))
                                        .append(uniqueDocPath);
                                File dir = new File(new StringBuilder(CImageServer.CacheDir.getAbsolutePath())
                                                .append(System.getProperty("file.separator"))
                                                .append(uniqueDocPath).toString());
                                if (!dir.exists()) {
                                    dir.mkdirs();
                                }
                                // Only the last path segment is kept. For example,
                                // "/in/scan/a.tif" gives "a.tif", which is then placed under the
                                // unique cache directory. If the name has no separator,
                                // lastIndexOf returns -1, so the whole name is used.
                                String tmpFile = FileName.substring(
                                        FileName.lastIndexOf(System.getProperty("file.separator")) + 1);
                        EFileName = new StringBuilder(
                                        CImageServer.CacheDir.getAbsolutePath())
                                        .append(System.getProperty("file.separator"))
                                        .append(uniqueDocPath)
                                        .append(System.getProperty("file.separator"))
                                        .append(tmpFile).toString();
                        try 
                        {
                            if (EncrServiceClass != null
                                                && !"".equals(EncrServiceClass)) 
                            {
                                try 
                                {
                                    // When the volume names a custom service class, it is loaded
                                    // by name. It must have a public no-argument constructor and
                                    // implement ISEncryptionService, otherwise the cast or
                                    // instantiation fails. It writes the encrypted copy to
                                    // EFileName.
                                    Class customEncryClass = Class.forName(EncrServiceClass);
                                    ISEncryptionService obj = (ISEncryptionService) customEncryClass
                                                    .newInstance();
                                    obj.encryptDoc(FileName, EFileName, UserIndex);
                                } 
                                catch (ClassNotFoundException cnfe) 
                                {
                                    CPISGeneral.ErrorLog_MT(
                                                    3,
                                                    -6001,
                                                    "AddDocument_MT",
                                                    "Custom Encrypted Class not found.",
                                                    false, null, cnfe);
                                    message = "AddDocument_MT : Custom Encrypted Class not found.";
                                    throw new JPISException(
                                                    -6001, message);
                                } 
                                catch (IllegalAccessException iae) 
                                {
                                    CPISGeneral
                                                    .ErrorLog_MT(
                                                                    3,
                                                                    -6001,
                                                                    "AddDocument_MT",
                                                                    "Not able to access Custom Encryption.",
                                                                    false, null, iae);
                                    message = "AddDocument_MT : Not able to access Custom Encryption.";
                                    throw new JPISException(
                                                    -6001, message);
                                } 
                                catch (IllegalArgumentException iaex) 
                                {
                                    CPISGeneral
                                                    .ErrorLog_MT(
                                                                    3,
                                                                    -6001,
                                                                    "AddDocument_MT",
                                                                    "Illegal argument in custom encryption method.",
                                                                    false, null, iaex);
                                    message = "AddDocument_MT : Illegal argument in custom encryption method.";
                                    throw new JPISException(
                                                    -6001, message);
                                }
                                catch (Exception e) 
                                {
                                    String Message = e.getMessage();
                                    CPISGeneral.ErrorLog_MT(4,
                                                            -7000, "AddDocument_MT",
                                                            Message, false, null, e);
                                    message = "AddDocument_MT : " + Message;
                                    throw new JPISException(-7000, message);
                                }
                            } 
                            else 
                            {
                                // When no service class is configured, the built-in routine
                                // encrypts the file using the algorithm and key returned in the
                                // volume attributes.
                                CPISSecureTxn.EncryptDoc_MT(FileName,
                                                SecretWordAlgorithm, EncrKey, EFileName);
                            }
                        } 
                        catch (JPISException ISExcep) 
                        {
                            if (JtsCloseConFlag) {
                                JtsIsrvr.NGOCloseConnection();
                            }
                            throw ISExcep;
                        }

                        
                        try 
                        {
                            // This confirms that the encryption step really produced a non-empty
                            // file at EFileName before its size is sent to the server.
                            File hFile = new File(EFileName);
                            boolean fileFlag = hFile.isFile();
                            if (!fileFlag) 
                            {
                                CPISGeneral.ErrorLog_MT(
                                                4,
                                                -6004,
                                                "AddDocument_MT", "Specified Encrypted file "
                                                                + EFileName + " not found.", false,
                                                null);
                                message = "AddDocument_MT : Specified Encrypted File : "
                                                + EFileName + " not found.";
                                throw new JPISException(-6004,
                                                message);
                            }
                            // For encrypted volumes, DocSize is the size of the encrypted copy.
                            // OrgDocSize still holds the plain file's size, and both are sent to
                            // the server.
                            DocSize = (int) hFile.length();
                            if (DocSize == 0) 
                            {
                                CPISGeneral.ErrorLog_MT(4,
                                                -7000,
                                                "AddDocument_MT",
                                                "Unable to find the size of Encrypted file."
                                                        + EFileName, false, null);
                                message = "AddDocument_MT : Unable to find the size of Encrypted file : "
                                                + EFileName;
                                throw new JPISException(-7000,
                                                message);
                            }
                        } 
                        catch (NullPointerException Excep) 
                        {
                            CPISGeneral.ErrorLog_MT(3,
                                            -6001,
                                            "AddDocument_MT",
                                            "Encrypted FileName cannot be NULL.",
                                            false, null, Excep);
                            message = "AddDocument_MT : Encrypted FileName cannot be NULL.";
                            throw new JPISException(-6001,
                                            message);
                        } 
                        catch (SecurityException Excep) 
                        {
                            String Message = Excep.getMessage();
                            CPISGeneral.ErrorLog_MT(4,
                                            -7000,
                                            "AddDocument_MT", Message, false, null,
                                            Excep);
                            message = "AddDocument_MT : " + Message;
                            throw new JPISException(-7000,
                                            message);
                        }
                    } 
                    else 
                    {
                        DocSize = OrgDocSize;
                    }

                    JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
                    JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();
                    oSQLStat = new JPDBInteger();
                    JPDBInteger oDocIndex = new JPDBInteger();
                    JPDBShort oSMSType = new JPDBShort();
                    JPDBString oFileType = new JPDBString();
                    // The extension is the text after the last dot in the full path, trimmed. A
                    // name with no dot leaves FileExt as an empty string.
                    int fileExtPos = FileName.lastIndexOf(".");
                    if (fileExtPos > -1)
                    {
                        FileExt = FileName.substring(fileExtPos + 1).trim();
                    }
                    

                    /*
                     * Call to get document index.
                     */
                    time3 = System.currentTimeMillis();
                    try 
                    {
                        JtsIsrvr.NGOISAddDocument(cabinetName, VolumeId, DocSize, UserIndex, oDocIndex, 
                                    oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize, 
                                    oReplicateType, oHomeSite, oHomeAdd, oHomePort, oSQLStat, oSMSType,
                                    OrgDocSize, VolEncrFlag, FileExt, oFileType, createdDate);
                        // Status 60040 is not treated as an error. It leads to volume block
                        // creation further down, and every other non-zero status aborts the
                        // addition.
                        if ((oSQLStat.value != 0)
                                        && (oSQLStat.value != 60040)) 
                        {
                            if (CImageServer.IsDebugLogEnabled) 
                            {
                                CImageServer
                                                .writeImageServerDebugLog(
                                                                cabinetName,
                                                                "AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>"
                                                                                + VolumeId
                                                                                + "</VolumeId> <FileName>"
                                                                                + FileName
                                                                                + "</FileName> <SQLStat>"
                                                                                + oSQLStat.value
                                                                                + "</SQLStat>");
                            }
                            CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                                            "AddDocument_MT/NGOISAddDocument",
                                            oSQLStat.errorMsg, false, null);
                            if (JtsCloseConFlag) {
                                JtsIsrvr.NGOCloseConnection();
                            }
                            message = "AddDocument_MT/NGOISAddDocument : "
                                            + oSQLStat.errorMsg;
                            throw new JPISException(oSQLStat.value, message);
                        }
                        
                    } catch (JtsException Excep) {
                        int JtsCode = Excep.getErrorCode();
                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer
                                            .writeImageServerDebugLog(
                                                            cabinetName,
                                                            "AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>"
                                                                            + VolumeId
                                                                            + "</VolumeId> <FileName>"
                                                                            + FileName
                                                                            + "</FileName> <JtsCode>"
                                                                            + oSQLStat.value
                                                                            + "</JtsCode>");
                        }

                        CPISGeneral.ErrorLog_MT(5, JtsCode,
                                        "AddDocument_MT/NGOISAddDocument",
                                        Excep.errorMsg, false, null, Excep);
                        message = "AddDocument_MT/NGOISAddDocument : "
                                        + Excep.errorMsg;
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException(JtsCode, message);
                    }

                    time4 = System.currentTimeMillis();

                    if (CImageServer.IsDebugLogEnabled) {
                            CImageServer
                                            .writeImageServerDebugLog(
                                                            cabinetName,
                                                            "AddDocument_MT = After NGOISAddDocument:\r\n\t<VolumeId>"
                                                                            + VolumeId
                                                                            + "</VolumeId> <FileName>"
                                                                            + FileName
                                                                            + "</FileName> <DocOffset>"
                                                                            + oDocOffset.value
                                                                            + "</DocOffset> <DocIndex>"
                                                                            + oDocIndex.value
                                                                            + "</DocIndex> <VolBlockId>"
                                                                            + oVolBlockId.value
                                                                            + "</VolBlockId>");
                    }

                    lVolBlockId = oVolBlockId.value;
                                // The version string is passed unchanged to every storage call
                                // below, including block creation, deletion and document add.
                                String Version = "4.0";
                    /*
                     * If the return code is 60040, create a new VolBlock.
                     */
                    if (oSQLStat.value == 60040) 
                    {
                        if (CImageServer.IsDebugLogEnabled) 
                        {
                            CImageServer
                                            .writeImageServerDebugLog(
                                                            cabinetName,
                                                            "AddDocument_MT = In CreateVolBlock:\r\n\t<VolumeId>"
                                                                            + VolumeId
                                                                            + "</VolumeId> <FileName>"
                                                                            + FileName
                                                                            + "</FileName>");
                        }

                        // When NGOISAddDocument returns 60040, the loop creates an intermediate
                        // volume block and retries the add against it. It keeps going for as long
                        // as the retry also returns 60040, so each pass can create one more block.
                        // Any other non-zero status ends the method with an exception.
                        do 
                        {
                            /*
                             * Fill Volume Block Info (For recovery).
                             */
                            oBlockRecInfo.m_sHomeSite = oHomeSite.value;
                            oBlockRecInfo.m_strDefVolumePath = oVolBlockPath.value;
                            oBlockRecInfo.m_strVolumeName = oVolumeName.value;
                            oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
                            oBlockRecInfo.m_cReplicateType = oReplicateType.value;
                            oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value;

                                                    // The SMS address can be overridden per home site
                                                    // through readIniForSMS. The override is used only
                                                    // when both the IP and the port are non-empty and
                                                    // the port parses as a short. Otherwise the home
                                                    // address and port returned by the server are used,
                                                    // together with the JTS connection.
                                                    boolean BError = false;
                                                    short port = 0;
                                                    String tempstr1 = "";
                                                    String tempstr2 = "";
                                                    try{
                                                            tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
                                                            tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
                                                                    try{
                                                                            port = Short.parseShort(tempstr2);
                                                                    }catch(NumberFormatException e){
                                                                      BError = true;
                                                                    }

                                if (CImageServer.IsDebugLogEnabled) {
                                    CImageServer.writeImageServerDebugLog(cabinetName,
                                                    "AddDocument_MT = Before ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>"
                                                    + VolumeId
                                                    + "</VolumeId> <FileName>"
                                                    + FileName
                                                    + "</FileName>");
                                }
                                        // This fallback path passes cabinetName, the SMS type and
                                        // the open JTS connection. The override path below uses
                                        // the shorter overload, which takes neither.
                                        if(tempstr1.equalsIgnoreCase("")||tempstr2.equalsIgnoreCase("")||BError){
                                            CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId,
                                                                            oHomeSite.value, oBlockRecInfo,
                                                                            oHomeAdd.value, oHomePort.value,
                                                                            oVolBlockId.value, Version, cabinetName,
                                                                            oSMSType.value, JtsIsrvr);
                                        }else{
                                                                            CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                                                                            CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId,
                                                                            oHomeSite.value, oBlockRecInfo,
                                                                            tempstr1, port,
                                                                            oVolBlockId.value, Version);
                                        }	

                                if (CImageServer.IsDebugLogEnabled) {
                                    CImageServer
                                                    .writeImageServerDebugLog(
                                                                    cabinetName,
                                                                    "AddDocument_MT = After ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>"
                                                                                    + VolumeId
                                                                                    + "</VolumeId> <FileName>"
                                                                                    + FileName
                                                                                    + "</FileName> <VolBlockId>"
                                                                                    + oVolBlockId.value
                                                                                    + "</VolBlockId>");
                                }
                                                    } 
                                catch (JPISException ISExcep) 
                                {
                                    if (CImageServer.IsDebugLogEnabled) 
                                    {
                                        CImageServer
                                                        .writeImageServerDebugLog(
                                                                        cabinetName,
                                                                        "AddDocument_MT = ISCreateIntermediateVolBlock_MT failed:\r\n\t<VolumeId>"
                                                                                           + VolumeId
                                                                                           + "</VolumeId> <FileName>"
                                                                                           + FileName
                                                                                           + "</FileName> <ErrorCode>"
                                                                                           + ISExcep.m_nError
                                                                                           + "</ErrorCode>");
                                    }

                                    if (JtsCloseConFlag) {
                                        JtsIsrvr.NGOCloseConnection();
                                    }
                                    throw ISExcep;
                                }

                                // This records the block id the add was issued against, before
                                // oVolBlockId is overwritten. If NGOISAddDocWithVolBlockCreation
                                // throws, the catch block uses this value to delete the block that
                                // was just created.
                                lVolBlockId = oVolBlockId.value;

                                /*
                                 * Call to get document index.
                                 */
                                try 
                                {
                                    // This call passes the new block's id so that the document
                                    // index is assigned within that block. It may itself return
                                    // 60040 again.
                                    JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName,
                                                    VolumeId, DocSize,
                                                    UserIndex, lVolBlockId,
                                                    oDocIndex, oVolBlockId,
                                                    oVolBlockPath, oDocOffset,
                                                    oVolumeName, oVolBlockSize,
                                                    oReplicateType, oHomeSite,
                                                    oHomeAdd, oHomePort,
                                                    oSQLStat, OrgDocSize, VolEncrFlag,
                                                                                        FileExt, oFileType);
                                    // lVolBlockId is set here, before the status is checked, so a
                                    // 60040 pass loops with the newest block id. ISAddDoc_MT later
                                    // writes into whichever block was set last.
                                    lVolBlockId = oVolBlockId.value;
                                    if ((oSQLStat.value != 0)
                                                    && (oSQLStat.value != 60040)) 
                                    {
                                        CPISGeneral
                                                        .ErrorLog_MT(
                                                                        2,
                                                                        oSQLStat.value,
                                                                        "AddDocument_MT/NGOISAddDocWithVolBlockCreation",
                                                                        oSQLStat.errorMsg, false, null);
                                        if (CImageServer.IsDebugLogEnabled) 
                                        {
                                            CImageServer
                                                            .writeImageServerDebugLog(
                                                                            cabinetName,
                                                                            "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed:\r\n\t<VolumeId>"
                                                                                            + VolumeId
                                                                                            + "</VolumeId> <FileName>"
                                                                                            + FileName
                                                                                            + "</FileName> <SQLStat>"
                                                                                            + oSQLStat.value
                                                                                            + "</SQLStat>");
                                        }
                                        if (JtsCloseConFlag) {
                                            JtsIsrvr.NGOCloseConnection();
                                        }
                                        message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "
                                                        + oSQLStat.errorMsg;
                                        throw new JPISException(oSQLStat.value, message);
                                    }
                                } 
                                catch (JtsException Excep) 
                                {
                                    int JtsCode = Excep.getErrorCode();
                                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                                                    "AddDocument_MT/NGOISAddDocWithVolBlockCreation",
                                                    Excep.errorMsg, false, null, Excep);

                                    if (CImageServer.IsDebugLogEnabled) {
                                        CImageServer
                                                        .writeImageServerDebugLog(
                                                                        cabinetName,
                                                                        "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n\t<VolumeId>"
                                                                                        + VolumeId
                                                                                        + "</VolumeId> <FileName>"
                                                                                        + FileName
                                                                                        + "</FileName> <JtsCode>"
                                                                                        + JtsCode
                                                                                        + "</JtsCode>");
                                    }
                                    // This is a compensating step. A volume block created on this
                                    // pass is removed when the add that should use it throws. If
                                    // the delete itself fails, that failure is only logged, and
                                    // the original JtsException is still the one reported.
                                    try {
                                                                            if(tempstr1.equalsIgnoreCase("")||tempstr2.equalsIgnoreCase("")||BError){
                                                                                    CPISIOInterface.ISDeleteVolBlock_MT(
                                                                                                                    VolumeId, oHomeSite.value,
                                                                                                                    lVolBlockId,
                                                                                                                    oVolBlockPath.value,
                                                                                                                    oHomeAdd.value, oHomePort.value,
                                                                                                                    (short) -1, (short) -1,
                                                                                                                    Version);
                                                                            }else{
                                                                                    CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                                                                                    CPISIOInterface.ISDeleteVolBlock_MT(
                                                                                                                    VolumeId, oHomeSite.value,
                                                                                                                    lVolBlockId,
                                                                                                                    oVolBlockPath.value,
                                                                                                                    tempstr1, port,
                                                                                                                    (short) -1, (short) -1,
                                                                                                                    Version);
                                                                            }
                                    } catch (JPISException ISExcep) {
                                        CPISGeneral
                                                        .ErrorLog_MT(
                                                                        1,
                                                                        ISExcep.m_nError,
                                                                        "AddDocument_MT/DeleteVolume_MT",
                                                                        "ISDeleteVolBlock failed for VolBlockId = "
                                                                                        + oVolBlockId.value
                                                                                        + " "
                                                                                        + ISExcep.m_strMsg,
                                                                        false, null, ISExcep);
                                    }
                                    message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "
                                                    + Excep.errorMsg;
                                    if (JtsCloseConFlag) {
                                        JtsIsrvr.NGOCloseConnection();
                                    }
                                    throw new JPISException(JtsCode, message);
                                }

                                if (CImageServer.IsDebugLogEnabled) {
                                    CImageServer
                                                    .writeImageServerDebugLog(
                                                                    cabinetName,
                                                                    "AddDocument_MT = After NGOISAddDocWithVolBlockCreation :\r\n\t<VolumeId>"
                                                                                    + VolumeId
                                                                                    + "</VolumeId> <FileName>"
                                                                                    + FileName
                                                                                    + "</FileName>");
                                }
                            } 
                            while (oSQLStat.value == 60040);
                        }

                        oDocRecInfo.m_nDocIndex = oDocIndex.value;
                        oDocRecInfo.m_nDocSize = DocSize;

                        // The SMS override is read again here because the variables from the loop
                        // are out of scope. It also covers the case where no volume block had to
                        // be created.
                        try {
                                                        boolean BError = false;
                                                        short port = 0;
                                                        String tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
                                                        String tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
                                                                            try{
                                                                                            port = Short.parseShort(tempstr2);
                                                                            }catch(NumberFormatException e){
                                                                            BError = true;
                                                                            }
                                    if (CImageServer.IsDebugLogEnabled) {
                                        CImageServer
                                                        .writeImageServerDebugLog(
                                                                        cabinetName,
                                                                        "AddDocument_MT = Before ISAddDoc_MT:\r\n\t<VolumeId>"
                                                                                        + VolumeId
                                                                                        + "</VolumeId> <FileName>"
                                                                                        + FileName
                                                                                        + "</FileName>");
                                    }

                                    time5 = System.currentTimeMillis();
                                    // Encrypted volumes store EFileName, the cache copy. Other
                                    // volumes store the original FileName directly.
                                    if (VolEncrFlag == 'Y') 
                                    {
                                        /* Writes the file(document) in image server storage area. */
                                        if(tempstr1.equalsIgnoreCase("")||tempstr2.equalsIgnoreCase("")||BError){
                                            CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
                                                            lVolBlockId, oVolBlockPath.value,
                                                            oDocRecInfo, oDocDBData, EFileName,
                                                            oDocOffset.value, oHomeAdd.value,
                                                            oHomePort.value, Version, cabinetName,
                                                                                            oSMSType.value, JtsIsrvr, oDocIndex.value,
                                                                                                            FileExt, oFileType.value, oneDocumentPerPNFileFlag, oneFormat, createdDate);

                                        }else{
                                                                                CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                                                                                CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
                                                            lVolBlockId, oVolBlockPath.value,
                                                            oDocRecInfo, oDocDBData, EFileName,
                                                            oDocOffset.value, tempstr1,
                                                            port, Version, oDocIndex, FileExt,
                                                                            oFileType.value, oneDocumentPerPNFileFlag);
                                                                 }
                                    } 
                                    else 
                                    {
                                                                            if(tempstr1.equalsIgnoreCase("")||tempstr2.equalsIgnoreCase("")||BError){
                                                                                    CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
                                                                                                            lVolBlockId, oVolBlockPath.value,
                                                                                                            oDocRecInfo, oDocDBData, FileName,
                                                                                                            oDocOffset.value, oHomeAdd.value,
                                                                                                            oHomePort.value, Version, cabinetName,
                                                                                                            oSMSType.value, JtsIsrvr,oDocIndex.value,
                                                                                                            FileExt, oFileType.value, oneDocumentPerPNFileFlag, oneFormat, createdDate);
                                                                            }else{
                                                                                    CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                                            CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
                                                            lVolBlockId, oVolBlockPath.value,
                                                            oDocRecInfo, oDocDBData, FileName,
                                                            oDocOffset.value, tempstr1,
                                                                                            port, Version, oDocIndex,
                                                                                            FileExt, oFileType.value, oneDocumentPerPNFileFlag);
                                                                            }
                                    }
                                    time6 = System.currentTimeMillis();

                                    if (CImageServer.IsDebugLogEnabled) {
                                        CImageServer
                                                        .writeImageServerDebugLog(
                                                                        cabinetName,
                                                                        "AddDocument_MT = After ISAddDoc_MT:\r\n\t<VolumeId>"
                                                                                        + VolumeId
                                                                                        + "</VolumeId> <FileName>"
                                                                                        + FileName
                                                                                        + "</FileName>");
                                    }
                                } 
                                catch (JPISException ISExcep) 
                                {
                                    if (CImageServer.IsDebugLogEnabled) {
                                        CImageServer
                                                        .writeImageServerDebugLog(
                                                                        cabinetName,
                                                                        "AddDocument_MT = ISAddDoc_MT failed Deleting Doc from DB:\r\n\t<VolumeId>"
                                                                                        + VolumeId
                                                                                        + "</VolumeId> <FileName>"
                                                                                        + FileName
                                                                                        + "</FileName> <ErrorCode>"
                                                                                        + ISExcep.m_nError
                                                                                        + "</ErrorCode>");
                                    }

                                    /* Deleting document entry from IS DB. */
                                    try 
                                    {
                                        // oSQLStat is reused here as the delete's status holder,
                                        // which overwrites its earlier value.
                                        JtsIsrvr.NGOISDeleteDoc(cabinetName, VolumeId,
                                                        oDocIndex.value, oSQLStat);
                                        if (oSQLStat.value != 0) 
                                        {
                                            CPISGeneral
                                                            .ErrorLog_MT(
                                                                            2,
                                                                            oSQLStat.value,
                                                                            "AddDocument_MT/NGOISDeleteDoc",
                                                                            oSQLStat.errorMsg,
                                                                            false, null);
                                        }
                                    } 
                                    catch (JtsException Excep) 
                                    {
                                        int JtsCode = Excep.getErrorCode();
                                        CPISGeneral.ErrorLog_MT(5,
                                                        JtsCode, "AddDocument_MT/NGOISDeleteDoc",
                                                        Excep.errorMsg, false, null, Excep);
                                    }

                                    if (JtsCloseConFlag) {
                                        JtsIsrvr.NGOCloseConnection();
                                    }
                                    throw ISExcep;
                                }

                                // NewIsIndex is filled in only after the file has been stored, so
                                // on any earlier failure the caller's object is left untouched.
                                NewIsIndex.m_sVolumeId = VolumeId;
                                NewIsIndex.m_nDocIndex = oDocIndex.value;

                                /*
                                 * Replication type is Lazy. If Replication type is lazy
                                 * then no need to take currenct SiteId and siteId
                                 * containing Volume replica.
                                 */
                                if (oReplicateType.value == 'L') 
                                {
                                    endtime = System.currentTimeMillis();

                                    // These timings cover the phases in order: validation and file
                                    // checks, connection and volume lookup, database add, volume
                                    // block handling, storage write, and the remainder.
                                    if (CImageServer.ISPACKTIMELOG) {
                                        String TimeMessage = "Time taken by file: "
                                                        + FileName
                                                        + " in AddDocument_MT\t\t"
                                                        + (time2 - time1) + "\t"
                                                        + (time3 - time2) + "\t"
                                                        + (time4 - time3) + "\t"
                                                        + (time5 - time4) + "\t"
                                                        + (time6 - time5) + "\t"
                                                        + (endtime - time6)
                                                        + "\tTotal Time : " + (endtime - time1);
                                        CPISGeneral.ErrorLog_MT(0, 0,
                                                        "AddDocument_MT", TimeMessage, false,
                                                        null);
                                    }

                                    if (CImageServer.IsDebugLogEnabled) {
                                        CImageServer
                                                        .writeImageServerDebugLog(
                                                                        cabinetName,
                                                                        "AddDocument_MT = Before returning from AddDocument_MT for replication type 'L':\r\n\t<VolumeId>"
                                                                                        + VolumeId
                                                                                        + "</VolumeId> <DocIndex>"
                                                                                        + oDocIndex.value
                                                                                        + "</DocIndex> <FileName>"
                                                                                        + FileName
                                                                                        + "</FileName>");
                                    }

                                    if (JtsCloseConFlag) {
                                        JtsIsrvr.NGOCloseConnection();
                                    }
                                    return;
                                }

                                /*
                                 * Replication step starts.
                                 */

                                /*
                                 * Get Sites information for a particular InfoObject(for a
                                 * particular cabinet) having replicated volume.
                                 */
                                try {
                                    // The site replica list for every volume in the cabinet is
                                    // fetched. PrepareSitesForVolume then groups it into
                                    // VolumeSitesLocal by volume.
                                    JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName,
                                                    vVolReplicas, oSQLStat);
                                    if (oSQLStat.value != 0) {
                                        if (CImageServer.IsDebugLogEnabled) {
                                            CImageServer
                                                            .writeImageServerDebugLog(
                                                                            cabinetName,
                                                                            "AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>"
                                                                                            + VolumeId
                                                                                            + "</VolumeId> <FileName>"
                                                                                            + FileName
                                                                                            + "</FileName> <ErrorCode>"
                                                                                            + oSQLStat.value
                                                                                            + "</ErrorCode>");
                                        }
                                        CPISGeneral
                                                        .ErrorLog_MT(
                                                                        2,
                                                                        oSQLStat.value,
                                                                        "AddDocument_MT/NGOISGetSitesForAllVolumes",
                                                                        oSQLStat.errorMsg, false, null);
                                        if (JtsCloseConFlag) {
                                            JtsIsrvr.NGOCloseConnection();
                                        }
                                        throw new JPISException(oSQLStat.value,
                                                        oSQLStat.errorMsg);
                                    }
                                } catch (JtsException Excep) {
                                    int JtsCode = Excep.getErrorCode();
                                    if (CImageServer.IsDebugLogEnabled) {
                                        CImageServer
                                                        .writeImageServerDebugLog(
                                                                        cabinetName,
                                                                        "AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>"
                                                                                        + VolumeId
                                                                                        + "</VolumeId> <FileName>"
                                                                                        + FileName
                                                                                        + "</FileName> <JtsCode>"
                                                                                        + JtsCode
                                                                                        + "</JtsCode>");
                                    }

                                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                                                    "AddDocument_MT/NGOISGetSitesForAllVolumes",
                                                    Excep.errorMsg, false, null, Excep);
                                    // The message keeps the original JtsException text and error
                                    // code.
                                    message = "AddDocument_MT/NGOISGetSitesForAllVolumes : " + Excep.errorMsg; if (JtsCloseConFlag) {
                                        JtsIsrvr.NGOCloseConnection();
                                    }
                                    throw new JPISException(JtsCode, message);
                                }

                                if (CImageServer.IsDebugLogEnabled) {
                                    CImageServer
                                                    .writeImageServerDebugLog(
                                                                    cabinetName,
                                                                    "AddDocument_MT = After NGOISGetSitesForAllVolumes:\r\n\t<VolumeId>"
                                                                                    + VolumeId
                                                                                    + "</VolumeId> <FileName>"
                                                                                    + FileName
                                                                                    + "</FileName>");
                                }

                                /* Prepares site list for a particular volume. */
                                CPISGeneral.PrepareSitesForVolume(vVolReplicas,
                                                VolumeSitesLocal);

                                /* Gets site list for a particular volume. */
                                vSiteList = (Vector) VolumeSitesLocal
                                                .get(new Short(VolumeId));

                                // If the volume has no replica sites, the addition is complete
                                // without replication. Any connection opened here is closed before
                                // returning.
                                if ((vSiteList == null) || ((vSize = vSiteList.size()) == 0)) 
                                {
                                    /*
                                     * If no more site in site list then returning.
                                     */
                                    if (JtsCloseConFlag) {
                                        JtsIsrvr.NGOCloseConnection();
                                    }
                                    return;
                        }

                        
                        // The array is sized from vSize, which the check above has set to the site
                        // count. The block below rebuilds it from the vector and copies the
                        // JPDBISSite entries in, so oSiteList[i] and oRepStatList[i] describe the
                        // same site for every index i.
                        JPDBISSite[] oSiteList = new JPDBISSite[vSize];
                        if (vSiteList != null) 	/* Convert vector to array. */
                        {
                            vSize = vSiteList.size();
                            oSiteList = new JPDBISSite[vSize];
                            vSiteList.copyInto(oSiteList);
                        }

                        JPISDocRepStat[] oRepStatList = new JPISDocRepStat[vSize];
                        int i;
                        /* Allocating memory for each local variable of type JPISDocRepStat. */
                        for (i = 0; i < vSize; i++) {
                            // Every site starts out with its document status set to false.
                            oRepStatList[i] = new JPISDocRepStat();
                            oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
                            oRepStatList[i].m_bDocStatus = false;
                        }

                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer
                                            .writeImageServerDebugLog(
                                                            cabinetName,
                                                            "AddDocument_MT = Before CPISReplication:\r\n\t<VolumeId>"
                                                                            + VolumeId
                                                                            + "</VolumeId> <FileName>" + FileName
                                                                            + "</FileName>");
                        }

                        /*
                         * Sets up replication of the added document.
                         */
                        new CPISReplication(JtsIsrvr,
                                        cabinetName, VolumeId, oDocIndex.value,
                                        DocSize,
                                        oHomeSite.value, UserIndex,
                                        oDocRecInfo, oDocDBData, FileName, null,
                                        1);

                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer
                                            .writeImageServerDebugLog(
                                                            cabinetName,
                                                            "AddDocument_MT = After CPISReplication:\r\n\t<VolumeId>"
                                                                            + VolumeId
                                                                            + "</VolumeId> <FileName>" + FileName
                                                                            + "</FileName>");
                        }

                        // This one flag object is shared by every replication thread started
                        // below. If any site reports a failure it shows up here, and the whole
                        // addition is then reported with error -6025 after all threads have ended.
                        JPISBoolean Error1 = new JPISBoolean(false);

                        /*
                         * Start a replication thread for each site.
                         */
                        for (i = 0; i < vSize; i++) {
                            // Each thread receives the site id, path and port for one site, taken
                            // from the same index in both arrays.
                            CPISReplication replicas = new CPISReplication(JtsIsrvr,
                                            oRepStatList[i].m_sSiteId,
                                            oSiteList[i].m_strPath,
                                            oSiteList[i].m_nPortId, Error1);
                            replicas.start();
                        }

                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer
                                            .writeImageServerDebugLog(
                                                            cabinetName,
                                                            "AddDocument_MT = After CPISReplication loop:\r\n\t<VolumeId>"
                                                                            + VolumeId
                                                                            + "</VolumeId> <FileName>" + FileName
                                                                            + "</FileName>");
                        }

                        /*
                         * Wait until all replication threads have finished.
                         */
                        while (CPISReplication.replicationGroup.activeCount() != 0) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                CImageServer.writeErrorLog(cabinetName, "", e);
                            }
                        }

                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }

                        // Error1 is set by at least one site thread. The document is already
                        // stored at the home site, but the call still fails with -6025.
                        if (Error1.getValue()) {
                            JPISException excp = new JPISException(-6025,
                                            "Error in document addition");
                            if (CImageServer.IsDebugLogEnabled) {
                                CImageServer
                                                .writeImageServerDebugLog(
                                                                cabinetName,
                                                                "AddDocument_MT =Error in document addition:\r\n\t<VolumeId>"
                                                                                + VolumeId
                                                                                + "</VolumeId> <FileName>"
                                                                                + FileName + "</FileName> <Error>"
                                                                                + Error1.getValue() + "</Error>");
                            }
                            CPISGeneral.ErrorLog_MT(3,
                                            -6025, "AddDocument_MT",
                                            "Error in document addition", false, null);
                            if (JtsCloseConFlag) {
                                JtsIsrvr.NGOCloseConnection();
                            }
                            throw excp;
                        }

                        /* Close server connection. */
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }

                        if (CImageServer.IsDebugLogEnabled) {
                                CImageServer
                                                .writeImageServerDebugLog(
                                                                cabinetName,
                                                                "AddDocument_MT = Before returning from AddDocument_MT for replication type 'A':\r\n\t<VolumeId>"
                                                                                + VolumeId
                                                                                + "</VolumeId> <FileName>" + FileName
                                                                                + "</FileName>");
                        }
                } catch (Exception e) {
                        // Any other exception or Error is reported as -1000 with its message,
                        // after closing a connection this method opened.
                        int JtsCode = -1000;
                        CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                                        "AddDocument_MT/Exception", e.getMessage(),
                                        false, null, e);
                        message = "AddDocument_MT/Exception : " + e.getMessage();
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException(JtsCode, message);
                } catch (Error er) 
                {
                        int JtsCode = -1000;
                        CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                                        "AddDocument_MT/Error", er.getMessage(),
                                        false, null, er);
                        message = "AddDocument_MT/Error : " + er.getMessage();
                        if (JtsCloseConFlag) {
                                JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException(JtsCode, message);
                } finally {
                    // This cleanup runs on every exit path, including the early returns. It
                    // removes the temporary encrypted copy and then its per-call directory. It
                    // only runs when encryption produced an EFileName, and the plain source file
                    // is never touched. Cleanup errors are logged and do not replace the outcome
                    // of the method.
                    try
                    {
                        if(EFileName != null)
                        {
                            Path path = Paths.get(EFileName);
                            if (Files.exists(path)) {
                                Files.delete(path);
                            }
                            // The directory is deleted after the file because Files.delete fails
                            // on a directory that is not empty.
                            Path directory = Paths.get(EFileDir.toString());
                            if (Files.exists(directory)
                                    && Files.isDirectory(directory)) {
                                Files.delete(directory);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        CPISGeneral.ErrorLog(3, -6001,
                                "AddDocument_MT", e.getMessage());
                    }
                }

	}


	// Retrieves a document from the image server into a local file, covering connection setup,
	// remote SMS transfer, optional decryption and timing logs.
	// Members used here that are declared elsewhere in the class:
	//   private static String encodeForLDAP(String param)
    /**
     * These timing fields are static and shared, so concurrent calls overwrite each other's
     * values. The logged intervals are only reliable when one call runs at a time.
     */


    public static void GetDocInFile_MT(JtsConnection JtsCon,

                                       String JtsAddress,

                                       short PortId,

                                       String cabinetName,

                                       short SiteId,

                                       short VolumeId,

                                       int DocIndex,

                                       String UserIndex,

                                       String DocFileName,

                                       JPDBString oSiteName

    ) throws JPISException {


        time1 = System.currentTimeMillis();
        if (CImageServer.IsDebugLogEnabled) {
            CImageServer.writeImageServerDebugLog(cabinetName,
                                                  "GetDocInFile_MT = After entering GetDocInFile_MT:\r\n\t" +
                                                  "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                  "<SiteId>" + SiteId + "</SiteId> " +
                                                  "<DocIndex>" + DocIndex + "</DocIndex>");

        }

        JtsImgSrvr JtsIsrvr = null;
        JPISIsIndex IsIndex = new JPISIsIndex();
        boolean JtsCloseConFlag = false;
        String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        String SecretWordAlgorithm = null;
        String EncrKey = null;
        String EFileName = null;
        String EncrServiceClass = null;

        try {

            // At least one of JtsCon or JtsAddress is needed, because the last fallback needs one
            // of them.
            if ((JtsCon == null) && (JtsAddress == null)) {

                CPISGeneral.ErrorLog_MT(3, -6001,
                            "GetDocInFile_MT",
                            "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);

                message = "GetDocInFile_MT" +
                          " : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";

                throw new JPISException(-6001, message);
            }


            // PortId is not exact but minimum check
            if (PortId < 0 || PortId > 65535) {


                CPISGeneral.ErrorLog_MT(3, -6001,
                            "GetDocInFile_MT", "Invalid PortId specified.", false, null);
                message = "GetDocInFile_MT" +
                          " : Invalid PortId " +
                          " : " + PortId + "" +
                          "specified .";
                throw new JPISException(-6001, message);
            }

            if (cabinetName == null) {

                CPISGeneral.ErrorLog_MT(3, -6001,
                            "GetDocInFile_MT", "Invalid cabinet name specified.", false, null);
                message = "GetDocInFile_MT" +
                          " : Invalid cabinet name " +
                          " : " + cabinetName + "" +
                          "specified .";
                throw new JPISException(-6001, message);

            } else {

                // The cabinet name is recorded in JPISCabinetName before any server call is made.
                JPISCabinetName.setCabinetName(cabinetName);

            }

            if (VolumeId <= 0) {

                CPISGeneral.ErrorLog_MT(3, -6001,
                            "GetDocInFile_MT", "Invalid VolumeId specified.", false, null);
                message = "GetDocInFile_MT" +
                          " : Invalid VolumeId " +
                          " : " + VolumeId + "" +
                          "specified .";
                throw new JPISException(-6001, message);
            }

            if (SiteId <= 0) {

                CPISGeneral.ErrorLog_MT(3, -6001,
                            "GetDocInFile_MT", "Invalid SiteId specified.", false, null);
                message = "GetDocInFile_MT" +
                          " : Invalid SiteId " +
                          " : " + SiteId + "" +
                          "specified .";
                throw new JPISException(-6001, message);
            }

            // A null user index becomes an empty string so it can be passed on to the server and
            // the custom decryptor.
            if (UserIndex == null) UserIndex = new String("");

            // Zero is accepted as a document index; only negatives are rejected.
            if (DocIndex < 0) {

                CPISGeneral.ErrorLog_MT(3, -6001,
                            "GetDocInFile_MT", "Invalid DocIndex specified.", false, null);
                message = "GetDocInFile_MT" +
                          " : Invalid DocIndex " +
                          " : " + DocIndex + "" +
                          "specified .";
                throw new JPISException(-6001, message);

            }

            // oSiteName is an output holder that NGOISGetDocument fills, so it must not be null.
            if (oSiteName == null) {

                CPISGeneral.ErrorLog_MT(3, -6001,
                            "GetDocInFile_MT",
                            "Invalid Output Parameter For SiteName:NULL specified.", false, null);
                message = "GetDocInFile_MT" +
                          " : Invalid Output Parameter For SiteName" +
                          ": " + oSiteName + "" +
                          "specified .";
                throw new JPISException(-6001, message);

            }


            time2 = System.currentTimeMillis();
            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName,
                                                      "GetDocInFile_MT = Before making JTSConnection:\r\n\t" +
                                                      "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                      "<SiteId>" + SiteId + "</SiteId> " +
                                                      "<DocIndex>" + DocIndex + "</DocIndex>");

            }

            // Connection sources are tried in a fixed order: the per-cabinet application-server
            // settings from the ini file, then global JNDI settings, then a new socket to
            // JtsAddress/PortId. A caller-supplied JtsCon is used only when none of these apply.
            if (CImageServer.ISReadIni == true && CImageServer.CabAppServer.get(cabinetName) != null) {

                try {

                    Properties env = new Properties();
                    env = (Properties) CImageServer.CabAppServer.get(cabinetName);

                    // Each property value is passed through encodeForLDAP before it is used for
                    // the naming lookup.
                    String pURL = encodeForLDAP(env.getProperty("PROVIDER_URL"));
                    String inContext = encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY"));
                    String lookupBean = encodeForLDAP(env.getProperty("LOOKUP_BEAN"));
                    String urlPackage =encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX"));
                    String partition = encodeForLDAP(env.getProperty("PARTITION_NAME"));

                    if (CImageServer.IsDebugLogEnabled) {

                        CImageServer.writeImageServerDebugLog(cabinetName,
                                                              "GetDocInFile_MT = Registered JTS Conection :\r\n\t" +
                                                              "<PROVIDER_URL>" + pURL + "</PROVIDER_URL> " +
                                                              "<INITIAL_CONTEXT_FACTORY>" + inContext + "</INITIAL_CONTEXT_FACTORY> " +
                                                              "<LOOKUP_BEAN>" + lookupBean  + "</LOOKUP_BEAN> ");

                    }

                    JtsIsrvr = new JtsImgSrvr(ISEncoding);

                    JtsIsrvr.NGOConnectToServer( pURL,
                                                 inContext,
                                                 lookupBean,
                                                 urlPackage,
                                                 partition );

                    // The flag is set only when this method opened the connection itself. It
                    // ensures every exit path closes only connections it owns and never the
                    // caller's JtsCon.
                    JtsCloseConFlag = true;

                } catch (JtsException JtsExcep) {

                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();

                    if (CImageServer.IsDebugLogEnabled) {

                        CImageServer.writeImageServerDebugLog(cabinetName,
                                                              "GetDocInFile_MT = JTSConnection failed:\r\n\t" +
                                                              "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                              "<SiteId>" + SiteId + "</SiteId> " +
                                                              "<DocIndex>" + DocIndex + "</DocIndex> " +
                                                              "<JtsCode>" + JtsCode + "</JtsCode>");
                    }

                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                                "GetDocInFile_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "GetDocInFile_MT" + " : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }

            } else if (CImageServer.IsJNDI == true) {

                try {

                    JtsIsrvr = new JtsImgSrvr(ISEncoding);


                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
                                                CImageServer.ISJndiContextFactory,
                                                CImageServer.ISLookupBean,
                                                CImageServer.ISUrlPackagePrefix,
                                                CImageServer.ISPartitionName);

                    JtsCloseConFlag = true;

                } catch (JtsException JtsExcep) {

                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();

                    if (CImageServer.IsDebugLogEnabled) {

                        CImageServer.writeImageServerDebugLog(cabinetName,
                                                              "GetDocInFile_MT = JTSConnection failed:\r\n\t" +
                                                              "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                              "<SiteId>" + SiteId + "</SiteId> " +
                                                              "<DocIndex>" + DocIndex + "</DocIndex> " +
                                                              "<JtsCode>" + JtsCode + "</JtsCode>");
                    }

                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                                "GetDocInFile_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "GetDocInFile_MT" + " : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }//end of catch

            }// end of else-if block
              else if (JtsCon == null) {

                try {

                    JtsIsrvr = new JtsImgSrvr(ISEncoding);

                    JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                    JtsCloseConFlag = true;

                } catch (JtsException JtsExcep) {

                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();

                    if (CImageServer.IsDebugLogEnabled) {

                        CImageServer.writeImageServerDebugLog(cabinetName,
                                                              "GetDocInFile_MT = JTSConnection failed:\r\n\t" +
                                                              "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                              "<SiteId>" + SiteId + "</SiteId> " +
                                                              "<DocIndex>" + DocIndex + "</DocIndex> " +
                                                              "<JtsCode>" + JtsCode + "</JtsCode>");
                    }

                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                                "GetDocInFile_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "GetDocInFile_MT" + " : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }//end of catch

            }// end of else-if block

            else {
                // This wraps the caller's existing connection. JtsCloseConFlag stays false, so the
                // connection is left open for the caller.
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }


            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName,
                                                      "GetDocInFile_MT = After JTSConnection and before NGOISGetDocument:\r\n\t" +
                                                      "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                      "<SiteId>" + SiteId + "</SiteId> " +
                                                      "<DocIndex>" + DocIndex + "</DocIndex>");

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

            // IsIndex carries the volume and document index into the remote fetch.
            IsIndex.m_sVolumeId = VolumeId;
            IsIndex.m_nDocIndex = DocIndex;

            JPDBString Version = new JPDBString();
            JPDBShort DocHeader = new JPDBShort();
            JPDBShort VolBlockHeader = new JPDBShort();
            JPDBShort DiskId = new JPDBShort();
            JPDBShort OldVolumeId = new JPDBShort();

            JPDBShort oSMSType = new JPDBShort();
            JPDBChar oIsEncrypt = new JPDBChar();
            JPDBInteger oActualDocSize = new JPDBInteger();
            JPDBString oFileExt = new JPDBString();
            JPDBString oFileType = new JPDBString();
            JPDBString createdDate = new JPDBString();

            time3 = System.currentTimeMillis();

            try {

                // One call returns the document's location (volume block, offset, size), where it
                // lives (remote site id, address, port), header size, storage version, SMS type,
                // encryption flag and file type. Everything after this point depends on these
                // out-parameters.
                JtsIsrvr.NGOISGetDocument(cabinetName, VolumeId,
                                          SiteId, DocIndex,
                                          UserIndex, oDocOnRemoteSite,
                                          oVolBlockId, oVolBlockPath,
                                          oDocOffset, oDocSize,
                                          oSiteName, oRemoteSiteId,
                                          oRemoteSiteAdd, oRemotePortId,Version,
                                          DocHeader,VolBlockHeader,
                                          DiskId,OldVolumeId,oSQLStat,
                                          oSMSType,
                                          oIsEncrypt,
                                          oActualDocSize,
                                          oFileExt,
                                          oFileType,
                                          createdDate);



                // A non-zero SQL status is a server-side failure even though no exception was
                // thrown. The connection is closed before the error is raised.
                if (oSQLStat.value != 0) {

                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                                "GetDocInFile_MT", oSQLStat.errorMsg, false, null);

                    if (CImageServer.IsDebugLogEnabled) {

                        CImageServer.writeImageServerDebugLog(cabinetName,
                                                              "GetDocInFile_MT = NGOISGetDocument failed:\r\n\t" +
                                                              "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                              "<SiteId>" + SiteId + "</SiteId> " +
                                                              "<DocIndex>" + DocIndex + "</DocIndex> " +
                                                              "<SQLStat>" + oSQLStat.value + "</SQLStat>");

                    }

                    if (JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();

                    message = "GetDocInFile_MT" + " : " + oSQLStat.errorMsg;
                    throw new JPISException(oSQLStat.value, message);

                }//end of if block


            } catch (JtsException Excep) {

                int JtsCode = Excep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, JtsCode,
                            "GetDocInFile_MT", Excep.errorMsg, false, null, Excep);

                if (CImageServer.IsDebugLogEnabled) {

                    CImageServer.writeImageServerDebugLog(cabinetName,
                                                          "GetDocInFile_MT = NGOISGetDocument failed:\r\n\t" +
                                                          "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                          "<SiteId>" + SiteId + "</SiteId> " +
                                                          "<DocIndex>" + DocIndex + "</DocIndex> " +
                                                          "<JtsCode>" + JtsCode + "</JtsCode>");


                }

                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();

                message = "GetDocInFile_MT" + " : " + Excep.errorMsg;
                throw new JPISException(JtsCode, message);
            }

            time4 = System.currentTimeMillis();

            if (CImageServer.IsDebugLogEnabled) {

                CImageServer.writeImageServerDebugLog(cabinetName,
                                                      "GetDocInFile_MT = After NGOISGetDocument:\r\n\t" +
                                                      "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                      "<SiteId>" + SiteId + "</SiteId> " +
                                                      "<DocIndex>" + DocIndex + "</DocIndex>");
            }

            JPDBString siteName = new JPDBString();
            JPDBShort homeSite = new JPDBShort();
            JPDBString volumeName = new JPDBString();
            JPDBShort volBlockSize = new JPDBShort();
            JPDBChar repType = new JPDBChar();
            JPDBString volBlockPath = new JPDBString();
            JPDBChar volEncrFlag = new JPDBChar();
            JPDBString encrKey = new JPDBString();
            JPDBString passwordAlgorithm = new JPDBString();
            JPDBString oEncrServiceClass = new JPDBString();
            JPDBString oneDocumentPerPNFileFlag = new JPDBString();
            JPDBString oneFormat = new JPDBString();

            // This call fills oneDocumentPerPNFileFlag and oneFormat, which the header-skip test
            // and the remote fetch both read. It must therefore run before the offset is adjusted.
            // Its own oSQLStat result is not checked here.
            JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, homeSite,
                                              siteName, volumeName, volBlockSize,
                                              repType, volBlockPath, oSQLStat,
                                              volEncrFlag, passwordAlgorithm,
                                              encrKey, oEncrServiceClass,
                                              oneDocumentPerPNFileFlag, oneFormat);

            // Skip the document header unless the document is stored on its own
            if (oSMSType.value == 1 && ("V".equals (oFileType.value) || "U".equals (oFileType.value) || oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y") || oneFormat.value.equals("Y")))
            {

            }

            else
            {
            // The stored offset points at the document header, so the header length is added to
            // reach the content. This is skipped only for SMS type 1 when the file type is "V" or
            // "U", or one of the per-file flags is "Y". In that case the content starts at the
            // stored offset.
            oDocOffset.value += DocHeader.value;
            }

            // The number of bytes read is the stored document size, not oActualDocSize.
            int ReadSize = oDocSize.value;

            // The encryption flag is taken per document from NGOISGetDocument. The volume flag
            // volEncrFlag is not consulted.
            char IsEncrypt = oIsEncrypt.value;

            try {

                boolean BError = false;
                short port = 0;
                String TempStr1 = CImageServer.readIniForSMS("SMSIp",oRemoteSiteId.value,cabinetName);
                String TempStr2 = CImageServer.readIniForSMS("SMSPort",oRemoteSiteId.value,cabinetName);
                try
                {
                    // Short.parseShort rejects ports above 32767, so such a value counts as
                    // invalid and falls back to the server's address.
                    port = Short.parseShort(TempStr2);
                }
                catch(NumberFormatException e)
                {
                    BError = true;
                }

                time5=System.currentTimeMillis();

            if (CImageServer.IsDebugLogEnabled) {

                CImageServer.writeImageServerDebugLog(cabinetName,
                                                      "GetDocInFile_MT = Before ISGetRemoteDocInFile_MT:\r\n\t" +
                                                      "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                      "<SiteId>" + SiteId + "</SiteId> " +
                                                      "<DocIndex>" + DocIndex + "</DocIndex>");


            }

            if ( IsEncrypt=='Y' || IsEncrypt=='y' )
            {

                // Only the bare file name is kept, so the cache copy sits directly under CacheDir.
                // For example, "/out/a.tif" with separator "/" gives "a.tif". If there is no
                // separator, lastIndexOf returns -1 and the whole name is used.
                String tmpFile = DocFileName.substring (DocFileName.lastIndexOf (System.getProperty("file.separator")) + 1);
                EFileName = new StringBuilder (CImageServer.CacheDir.getAbsolutePath()).append (System.getProperty("file.separator")).append (tmpFile).toString();


                // The per-site SMS address and port from the ini file override the address the
                // server returned. Both must be non-empty and the port must parse as a short.
                // Otherwise the server-supplied remote address and port are used.
                if(( !TempStr1.equalsIgnoreCase("")) && (!TempStr2.equalsIgnoreCase("") && !BError ))
                {
                            CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+ TempStr1+": Port :"+port+":" );
                            // This overload takes the ini address and port, the format flag and
                            // the creation date. It does not take the server connection or the
                            // file type details.
                            CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
                                                                    TempStr1, port,
                                                                    oVolBlockId.value, oVolBlockPath.value,
                                                                    ReadSize, oDocOffset.value,
                                                                    EFileName, OldVolumeId.value, DiskId.value, Version.value,
                                                                    oneFormat.value,createdDate.value, cabinetName);
                }
                else
                {
                            // The fallback overload receives the open server connection, document
                            // index, file extension and type, and the flag holders, which the
                            // other overload does not take.
                            CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
                                                                    oRemoteSiteAdd.value, oRemotePortId.value,
                                                                    oVolBlockId.value, oVolBlockPath.value,
                                                                    ReadSize, oDocOffset.value,
                                                                    EFileName, OldVolumeId.value, DiskId.value, Version.value,
                                                                    cabinetName, oSMSType.value,JtsIsrvr,
                                                                    DocIndex, oFileExt.value,
                                                                    oFileType.value,oneDocumentPerPNFileFlag,  oneFormat,createdDate);
                }

            }
            else
            {

                if(( !TempStr1.equalsIgnoreCase("")) && (!TempStr2.equalsIgnoreCase("") && !BError ))
                {
                            CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+ TempStr1+": Port :"+port+":" );
                            CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
                                                                    TempStr1, port,
                                                                    oVolBlockId.value, oVolBlockPath.value,
                                                                    ReadSize, oDocOffset.value,
                                                                    DocFileName, OldVolumeId.value, DiskId.value, Version.value,
                                                                    oneFormat.value,createdDate.value, cabinetName);
                }
                else
                {
                            CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
                                                                    oRemoteSiteAdd.value, oRemotePortId.value,
                                                                    oVolBlockId.value, oVolBlockPath.value,
                                                                    ReadSize, oDocOffset.value,
                                                                    DocFileName, OldVolumeId.value, DiskId.value, Version.value,
                                                                    cabinetName, oSMSType.value,JtsIsrvr,
                                                                    DocIndex, oFileExt.value,oFileType.value,
                                                                    oneDocumentPerPNFileFlag,  oneFormat,createdDate);
                }
            }


            time6=System.currentTimeMillis();

            if (CImageServer.IsDebugLogEnabled) {

                CImageServer.writeImageServerDebugLog(cabinetName,
                                                      "GetDocInFile_MT = After ISGetRemoteDocInFile_MT:\r\n\t" +
                                                      "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                      "<SiteId>" + SiteId + "</SiteId> " +
                                                      "<DocIndex>" + DocIndex + "</DocIndex>");


            }


            } catch (JPISException ISExcep) {

            if (CImageServer.IsDebugLogEnabled) {

                CImageServer.writeImageServerDebugLog(cabinetName,
                                                      "GetDocInFile_MT = ISGetRemoteDocInFile_MT failed:\r\n\t" +
                                                      "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                      "<SiteId>" + SiteId + "</SiteId> " +
                                                      "<DocIndex>" + DocIndex + "</DocIndex> " +
                                                      "<ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");


            }

            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();

            throw ISExcep;
        }


        // An encrypted document was written to the cache copy EFileName, not to DocFileName. The
        // caller's file only exists once decryption below succeeds.
        if ( IsEncrypt=='Y' || IsEncrypt=='y' )
        {

            oSiteName = new JPDBString();
            JPDBShort oHomeSite = new JPDBShort();
            JPDBString oVolumeName = new JPDBString();
            JPDBShort oVolBlockSize = new JPDBShort();
            JPDBChar oRepType = new JPDBChar();
            oVolBlockPath = new JPDBString();
            JPDBChar oVolEncrFlag = new JPDBChar();
            JPDBString oEncrSecret = new JPDBString();
            JPDBString oSecretWordAlgorithm = new JPDBString();



            try
            {
                // Volume attributes are read again to get the decryption secret, algorithm and
                // service class. This reuses oSQLStat, and reuses oSiteName and oVolBlockPath as
                // fresh local objects, so the caller's oSiteName filled earlier is left untouched.
                JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId,oHomeSite,
                                                  oSiteName,oVolumeName,oVolBlockSize,
                                                  oRepType,oVolBlockPath,oSQLStat,
                                                  oVolEncrFlag,oSecretWordAlgorithm,
                                                  oEncrSecret,oEncrServiceClass,
                                                  oneDocumentPerPNFileFlag, oneFormat );

                if (oSQLStat.value != 0)
                {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                                "GetDocInFile_MT", oSQLStat.errorMsg, false, null);

                    message = " "+"GetDocInFile_MT" + " : " + oSQLStat.errorMsg;

                    if (JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();

                    throw new JPISException(oSQLStat.value, message);

                }


                // These values are only assigned after a zero SQL status, so decryption never runs
                // with a key from a failed lookup.
                EncrKey = oEncrSecret.value;

                SecretWordAlgorithm = oSecretWordAlgorithm.value;

                EncrServiceClass = oEncrServiceClass.value;

            }
            catch (JtsException Excep)
            {


                int JtsCode = Excep.getErrorCode();


                CPISGeneral.ErrorLog_MT(5, JtsCode,
                            "GetDocInFile_MT", Excep.errorMsg, false, null, Excep);
                message = " "+"GetDocInFile_MT" + " : " + Excep.errorMsg;
                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();

                throw new JPISException(JtsCode, message);

            }

            if (CImageServer.IsDebugLogEnabled)
            {

                CImageServer.writeImageServerDebugLog(cabinetName,
                                                  "GetDocInFile_MT = Before DecryptDoc_MT:\r\n\t" +
                                                  "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                  "<SiteId>" + SiteId + "</SiteId> " +
                                                  "<DocIndex>" + DocIndex + "</DocIndex>");


            }


            try
            {
                // A null or empty service class selects the built-in decryption. Any other value
                // is loaded by name and must implement ISEncryptionService with a public
                // no-argument constructor.
                if ((EncrServiceClass == null) || ("".equals(EncrServiceClass)))
                {
                    CPISSecureTxn.DecryptDoc_MT(EFileName,SecretWordAlgorithm,
                            EncrKey, DocFileName);

                }
                // Custom encryption implementation
                else
                {
                 //call the encrypt class's decrypt method here
                    try
                    {
                        Class customEncryClass = null;
                        // The class is found by name through Class.forName. Failures to load or
                        // instantiate it are mapped to -6001, and any other exception from
                        // decryption is mapped to -7000.
                        customEncryClass = Class.forName(EncrServiceClass);
                        ISEncryptionService obj = (ISEncryptionService)customEncryClass.newInstance();
                        // The custom decryptor reads the cache copy and writes to DocFileName, and
                        // also receives the user index.
                        obj.decryptDoc(EFileName, DocFileName, UserIndex);
                    }
                    catch(ClassNotFoundException cnfe)
                    {
                        CPISGeneral.ErrorLog_MT(3, -6001,
                        "GetDocInFile_MT", "Custom Encrypted Class not found.", false, null, cnfe);
                        message = "GetDocInFile_MT" +
                        " : Custom Encrypted Class not found.";
                        throw new JPISException(-6001, message);
                    }
                    catch(IllegalAccessException iae)
                    {
                        CPISGeneral.ErrorLog_MT(3, -6001,
                        "GetDocInFile_MT", "Not able to access Custom Encryption.", false, null, iae);
                        message = "GetDocInFile_MT" +
                        " : Not able to access Custom Encryption.";
                        throw new JPISException(-6001, message);
                    }
                    catch(IllegalArgumentException iaex)
                    {
                        CPISGeneral.ErrorLog_MT(3, -6001,
                        "GetDocInFile_MT", "Illegal argument in custom encryption method.", false, null, iaex);
                        message = "GetDocInFile_MT" +
                        " : Illegal argument in custom encryption method.";
                        throw new JPISException(-6001, message);
                    }
                    catch(Exception e)
                    {
                        String Message = e.getMessage();
                        CPISGeneral.ErrorLog_MT(4, -7000,
                                    "GetDocInFile_MT", Message,
                                    false, null, e);
                        message =  "GetDocInFile_MT" + " : " +Message;
                        throw new JPISException(-7000, message);
                    }
                }
            }
            catch(JPISException ISExcep)
            {
                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();
                 throw ISExcep;
            }

        }

        endtime = System.currentTimeMillis();

        // Timings are logged at level 0 only when ISPACKTIMELOG is on, independent of the debug
        // log.
        if (CImageServer.ISPACKTIMELOG)
        {


            String TimeMessage = "Time taken by DocIndex: " + DocIndex + " in GetDocInFile_MT\t\t";

            // The intervals logged, in order, are: validation, connect, document lookup, attribute
            // read with header adjust, remote fetch, and decryption with logging. For example,
            // stamps of 0, 5, 20, 50, 52, 300 and 310 ms log "5 15 30 2 248 10" and a total of
            // 310.
            TimeMessage += "" + (time2-time1) + "\t" + (time3-time2) + "\t" + (time4-time3) + "\t" + (time5-time4) + "\t" + (time6-time5) + "\t" + (endtime-time6);

            TimeMessage += "\tTotal Time : " + (endtime-time1);



            CPISGeneral.ErrorLog_MT(0, 0, "GetDocInFile_MT", TimeMessage, false, null);




        }

        if (CImageServer.IsDebugLogEnabled) {

            CImageServer.writeImageServerDebugLog(cabinetName,
                                                  "GetDocInFile_MT = Before returning from GetDocInFile_MT:\r\n\t" +
                                                  "<VolumeId>" + VolumeId + "</VolumeId> " +
                                                  "<SiteId>" + SiteId + "</SiteId> " +
                                                  "<DocIndex>" + DocIndex + "</DocIndex>");

        }


        // On success an owned connection is closed last, after all server calls, including the
        // second attribute read, are done.
        if (JtsCloseConFlag)
            JtsIsrvr.NGOCloseConnection();

        } //end of try block

        catch (Exception e) { // System Exception if any

            // Any other exception from the body is reported with code -1000 and the original
            // message.
            int JtsCode = -1000;

            CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                        "GetDocInFile_MT" + "/Exception", e.getMessage(), false, null, e);


            message = "GetDocInFile_MT" + "/Exception : " + e.getMessage();

            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();


            throw new JPISException(JtsCode, message);

        }//end of catch block

        catch (Error er) { // System Error if any

            // Errors such as out-of-memory are also turned into a JPISException with code -1000,
            // so callers only ever see JPISException.
            int JtsCode = -1000;


            CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                        "GetDocInFile_MT" + "/Error", er.getMessage(), false, null, er);




            message = "GetDocInFile_MT" + "/Error : " + er.getMessage();

            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();

            throw new JPISException(JtsCode, message);

        }//end of catch block
        finally
        {
            // Remove the temporary encrypted copy from the cache directory
            if (EFileName!=null)
            {
                // EFileName is set only for encrypted documents. Deleting the cache copy here
                // covers success and every failure path once that name is assigned.
                File hFile = new File(EFileName);

                if (hFile.exists()) hFile.delete();

            }

        }

    }//end of GetDocInFile_MT




  /**
   * Fetches one document, located by volume, site and document index, into DocFileName through the
   * transaction server. Uses the caller's connection, or opens its own when JtsCon is null or JNDI
   * is configured. oSiteName and NewIsIndex are output parameters filled by the calls below. Every
   * failure is reported as a JPISException.
   */
  public static void GetDocInFileRequest_MT(JtsConnection JtsCon,
                              String            JtsAddress,
                              short             PortId,
                              String            cabinetName,
                              short             SiteId,
                              short             VolumeId,
                              int  DocIndex,
                              String            UserIndex,
                              String            DocFileName,
                              JPDBString        oSiteName,
							  short             NoOfDays,
							  String            ClassName,
							  /* return NewIsIndex */
							  JPISIsIndex       NewIsIndex
                              ) throws JPISException
  {
	 time1= System.currentTimeMillis();
	 if(CImageServer.IsDebugLogEnabled)
	 	CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = After entering GetDocInFile_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>") ;
	 JtsImgSrvr        JtsIsrvr = null;
     JPISIsIndex       IsIndex  = new JPISIsIndex();
     // True only when this method opened the connection itself. A connection passed in by the
     // caller is wrapped and is never closed here.
     boolean           JtsCloseConFlag = false;
     String            message = null;
     String			   ISEncoding = CImageServer.ISEncoding;
	 String            SecretWordAlgorithm = null;
	 String            EncrKey = null;
	 String            EFileName = null;
	 String            EncrServiceClass = null;
     
     try
     {

       // Check the input parameters
       if ((JtsCon == null) && (JtsAddress == null))
       {
         CPISGeneral.ErrorLog_MT(3,-6001, "GetDocInFileRequest_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server." ,false, null);
         message = "GetDocInFileRequest_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server." ;
         throw new JPISException(-6001,message);
       }
       // Negative ports are rejected here.
       if ((PortId < 0) || (PortId > 65535))
       {
         CPISGeneral.ErrorLog_MT(3,-6001, "GetDocInFileRequest_MT", "Invalid PortId specified." ,false, null);
         message = "GetDocInFileRequest_MT : Invalid PortId  : "+ PortId + "specified .";
         throw new JPISException(-6001,message);
       }
       if (cabinetName == null)
       {
         CPISGeneral.ErrorLog_MT(3,-6001, "GetDocInFileRequest_MT", "Invalid cabinet name specified." ,false, null);
         message = "GetDocInFileRequest_MT : Invalid cabinet name  : "+ cabinetName + "specified .";
         throw new JPISException(-6001,message);
       }
       else
           JPISCabinetName.setCabinetName(cabinetName);
  
       if (VolumeId <= 0 )
	   {
         CPISGeneral.ErrorLog_MT(3,-6001, "GetDocInFileRequest_MT", "Invalid VolumeId specified." ,false, null);
         message = "GetDocInFileRequest_MT : Invalid VolumeId  : "+ VolumeId + "specified .";
         throw new JPISException(-6001,message);
       }
       if (SiteId <= 0)
       {
         CPISGeneral.ErrorLog_MT(3,-6001, "GetDocInFileRequest_MT", "Invalid SiteId specified." ,false, null);
         message = "GetDocInFileRequest_MT : Invalid SiteId  : "+ SiteId + "specified .";
         throw new JPISException(-6001,message);
       }
       // A missing user index is sent to the server as an empty string instead of null.
       if (UserIndex == null)
           UserIndex = new String("");
       // Index 0 is accepted; only negative indexes are rejected.
       if(DocIndex < 0)
       {
         CPISGeneral.ErrorLog_MT(3,-6001, "GetDocInFileRequest_MT", "Invalid DocIndex specified." ,false, null);
         message = "GetDocInFileRequest_MT : Invalid DocIndex  : "+ DocIndex + "specified .";
         throw new JPISException(-6001,message);
       }
       // oSiteName is filled by NGOISGetDocument, so the caller must supply the holder.
       if(oSiteName == null)
       {
         CPISGeneral.ErrorLog_MT(3,-6001, "GetDocInFileRequest_MT", "Invalid Output Parameter For SiteName:NULL specified." ,false, null);
         message = "GetDocInFileRequest_MT : Invalid Output Parameter For SiteName: "+ oSiteName + "specified .";
         throw new JPISException(-6001,message);
       }

	   time2= System.currentTimeMillis();
	   if(CImageServer.IsDebugLogEnabled)
	   	 CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = Before making JTSConnection:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>") ;
       // When JNDI is enabled it takes precedence, and both JtsCon and JtsAddress are ignored.
       if (CImageServer.IsJNDI)
         {
           try
           {
             JtsIsrvr = new JtsImgSrvr(ISEncoding);
             JtsIsrvr.NGOConnectToServer (CImageServer.ISProviderURL, 
									  CImageServer.ISJndiContextFactory,
									  CImageServer.ISLookupBean, 
									  CImageServer.ISUrlPackagePrefix,
									  CImageServer.ISPartitionName);
             JtsCloseConFlag = true;
           }catch (JtsException JtsExcep) {
           	  // Cleared so that no half-built server object is left after a failed connect.
           	  JtsIsrvr = null;
              int JtsCode = JtsExcep.getErrorCode();
              if(CImageServer.IsDebugLogEnabled)
				  CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = JTSConnection failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex +"</DocIndex> <JtsCode>"+JtsCode+"</JtsCode>") ;
               CPISGeneral.ErrorLog_MT(5, JtsCode,"GetDocInFileRequest_MT",JtsExcep.errorMsg,false, null, JtsExcep);
            message = "GetDocInFile_MT : "+JtsExcep.errorMsg ;
            throw new JPISException(JtsCode,message) ;
           }
         }
         else
         {
           if (JtsCon == null)
           {
             try
             {	
               JtsIsrvr = new JtsImgSrvr(ISEncoding);
               JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
               JtsCloseConFlag = true;	
             }catch (JtsException JtsExcep) {
             	JtsIsrvr = null;
              int JtsCode = JtsExcep.getErrorCode();
              if(CImageServer.IsDebugLogEnabled)
				  CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = JTSConnection failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex +"</DocIndex> <JtsCode>"+JtsCode+"</JtsCode>") ;
               CPISGeneral.ErrorLog_MT(5, JtsCode,"GetDocInFileRequest_MT",JtsExcep.errorMsg,false, null, JtsExcep);
              message = "GetDocInFileRequest_MT : "+JtsExcep.errorMsg ;
              throw new JPISException(JtsCode,message) ;
            }
           }
           else
           {	JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
           }
         } 
         
         if(CImageServer.IsDebugLogEnabled)
			  CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = After JTSConnection and before NGOISGetDocument:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>") ;
         // Now get the Item's Info The From table based on Vol Id and Item id
         JPDBInteger  oDocOnRemoteSite      = new JPDBInteger();
         JPDBInteger  oVolBlockId           = new JPDBInteger();
         JPDBString   oVolBlockPath         = new JPDBString();
         JPDBInteger  oDocOffset            = new JPDBInteger();
         JPDBInteger  oDocSize              = new JPDBInteger();
         JPDBInteger  oSQLStat              = new JPDBInteger();
         JPDBShort    oRemoteSiteId         = new JPDBShort();
         JPDBShort    oRemotePortId         = new JPDBShort();
         JPDBString   oRemoteSiteAdd        = new JPDBString();

         // IsIndex carries the volume and document index into the remote fetch below.
         IsIndex.m_sVolumeId         = VolumeId;
         IsIndex.m_nDocIndex         = DocIndex;

         JPDBString   Version                   = new JPDBString();
         JPDBShort    DocHeader                 = new JPDBShort();
         JPDBShort    VolBlockHeader            = new JPDBShort();
         JPDBShort    DiskId                    = new JPDBShort();
         JPDBShort    OldVolumeId               = new JPDBShort();
         JPDBShort    oSMSType                  = new JPDBShort();
         JPDBChar     oIsEncrypt                = new JPDBChar();
		 JPDBInteger  oActualDocSize            = new JPDBInteger();
         JPDBString   oFileExt                  = new JPDBString();
         JPDBString   oFileType                 = new JPDBString();
		 JPDBString   createdDate               = new JPDBString();

		 time3 = System.currentTimeMillis();

         try
         {
           // Fills all the output holders above with the document's location, size, remote site,
           // header sizes, SMS type, encryption flag and file type.
           JtsIsrvr.NGOISGetDocument (cabinetName, VolumeId, SiteId, DocIndex, UserIndex,
             oDocOnRemoteSite,   oVolBlockId, oVolBlockPath, oDocOffset,
             oDocSize,           oSiteName,   oRemoteSiteId, oRemoteSiteAdd, 
             oRemotePortId,      Version,     DocHeader,     VolBlockHeader,
             DiskId,             OldVolumeId,                oSQLStat,
             oSMSType,           oIsEncrypt,                 oActualDocSize,oFileExt,oFileType,
             createdDate);
           // A nonzero SQL status means the lookup failed even though no exception was thrown. An
           // owned connection is closed before the error is raised.
           if (oSQLStat.value != 0 )
           {
             CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocInFileRequest_MT", oSQLStat.errorMsg ,false, null);
			 if(CImageServer.IsDebugLogEnabled)
             	CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = NGOISGetDocument failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <SQLStat>"+oSQLStat.value+"</SQLStat>") ;
             // Close the connection and throw
               if (JtsCloseConFlag)
               	 JtsIsrvr.NGOCloseConnection();
             message = "GetDocInFileRequest_MT : "+ oSQLStat.errorMsg ;
             throw new JPISException(oSQLStat.value,message) ;
           } 
         }catch (JtsException Excep) {
           int JtsCode = Excep.getErrorCode();
           CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocInFile_MT", Excep.errorMsg,false, null, Excep);
           if(CImageServer.IsDebugLogEnabled)
			  CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = NGOISGetDocument failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex +"</DocIndex> <JtsCode>"+JtsCode+"</JtsCode>") ;
           if (JtsCloseConFlag)
        	   JtsIsrvr.NGOCloseConnection();
           message = "GetDocInFileRequest_MT : "+Excep.errorMsg ;
           throw new JPISException(JtsCode,message) ;
         }
         
		 time4 = System.currentTimeMillis();
		 if(CImageServer.IsDebugLogEnabled)
		 	 CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = After NGOISGetDocument:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>") ;

         JPDBString   siteName                  = new JPDBString();
         JPDBShort    homeSite                  = new JPDBShort();
         JPDBString   volumeName                = new JPDBString();
         JPDBShort    volBlockSize              = new JPDBShort();
         JPDBChar     repType                   = new JPDBChar();
         JPDBString   volBlockPath              = new JPDBString();
         JPDBChar     volEncrFlag               = new JPDBChar();
         JPDBString   encrKey                   = new JPDBString();
         JPDBString   passwordAlgorithm         = new JPDBString();
		 JPDBString   oEncrServiceClass         = new JPDBString();
		 JPDBString   oneDocumentPerPNFileFlag  = new JPDBString();
		 JPDBString   oneFormat                 = new JPDBString();

         // Only oneDocumentPerPNFileFlag from these attributes affects the read offset below. Its
         // value must be non-null for the comparison.
         JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, homeSite, 
           siteName, volumeName, volBlockSize, repType, volBlockPath, oSQLStat,
           volEncrFlag, passwordAlgorithm, encrKey, oEncrServiceClass, oneDocumentPerPNFileFlag
		   , oneFormat);
         // Skip the document header, except for SMS type 1 files of type V or U
         // and volumes holding one document per file
         if (oSMSType.value != 1  || (!"V".equals(oFileType.value) && !"U".equals(oFileType.value) 
			  &&  !oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y") ))
           oDocOffset.value = oDocOffset.value + DocHeader.value;
         // Get the Document in the volBlock
         //oDocSize is DocLen

		 //ReadSize is the no of bytes to be read for an item
         int ReadSize = oDocSize.value;
         char IsEncrypt = oIsEncrypt.value;
         try 
         {
         
		 boolean BError = false;
    	 short port = 0;
         CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
		 String tempstr2 = CImageServer.readIniForSMS("SMSPort",oRemoteSiteId.value, cabinetName);
		 
		try
		{
		 port = Short.parseShort(tempstr2);
		}
		catch(NumberFormatException e)
		{
			BError = true;
		}
		   time5 = System.currentTimeMillis();
		   if(CImageServer.IsDebugLogEnabled) 	 
		   		CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = Before ISGetRemoteDocInFile_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>") ;
		   // Reads the document from its volume block, possibly at a remote site, and writes it to
		   // DocFileName. It may also fill NewIsIndex, which the caller receives back.
		   CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
			 		oRemoteSiteAdd.value, oRemotePortId.value, 
			 		oVolBlockId.value, oVolBlockPath.value, ReadSize,
		     		oDocOffset.value, DocFileName, OldVolumeId.value,
		     		DiskId.value, Version.value, cabinetName, oSMSType.value
					, JtsIsrvr, DocIndex, oFileExt.value,oFileType.value,oneDocumentPerPNFileFlag
					,NoOfDays,ClassName,NewIsIndex);
		   time6 = System.currentTimeMillis();
		   if(CImageServer.IsDebugLogEnabled) 	 
		   		CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = After ISGetRemoteDocInFile_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>") ;
         }
		 catch(JPISException ISExcep) { 
			 if(CImageServer.IsDebugLogEnabled)
			 	 CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFileRequest_MT = ISGetRemoteDocInFile_MT failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex +"</DocIndex> <ErrorCode>"+ISExcep.m_nError+"</ErrorCode>") ;
			 // An owned connection is closed before the remote-read failure is passed on.
			 if (JtsCloseConFlag)
			 	JtsIsrvr.NGOCloseConnection();
		 	 throw ISExcep;
		 }
	   endtime = System.currentTimeMillis();
	   if(CImageServer.ISPACKTIMELOG) {
		   // Six tab-separated intervals in milliseconds: validation, connect, document lookup,
		   // attribute lookup and SMS settings, remote read, and wrap-up, followed by the total.
		   // Example: time1=0, time2=5, time3=20, time4=50, time5=60, time6=160, endtime=165
		   // prints 5 15 30 10 100 5 and a total of 165.
		   String TimeMessage = "Time taken by DocIndex: "+DocIndex+" in GetDocInFileRequest_MT"+"\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"
					  +(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(endtime-time6)+"\t"
					  +"Total Time : "+(endtime-time1);
	   	   CPISGeneral.ErrorLog_MT(0, 0,"GetDocInFileRequest_MT", TimeMessage ,false, null);
	   }
		 

	   if(CImageServer.IsDebugLogEnabled) 	 
	   		CImageServer.writeImageServerDebugLog (cabinetName,"GetDocInFile_MT = Before returning from GetDocInFileRequest_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>") ;
       // Normal path: an owned connection is closed only after the document has been written.
       if (JtsCloseConFlag)
          JtsIsrvr.NGOCloseConnection();
     }catch(Exception e){
       // Any other exception is logged and reported with code -1000.
       int JtsCode = -1000;
       CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocInFileRequest_MT/Exception", e.getMessage(),false, null,e);
       message = "GetDocInFileRequest_MT/Exception : "+e.getMessage();
       if (JtsCloseConFlag)
         JtsIsrvr.NGOCloseConnection();
       throw new JPISException(JtsCode,message) ;
     }catch(Error er){
       // Errors such as running out of memory are also converted into a JPISException with code
       // -1000, after an owned connection is closed.
       int JtsCode = -1000;
       CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocInFile_MT/Error", er.getMessage(),false, null,er);
       message = "GetDocInFile_MT/Error : "+er.getMessage();
       if (JtsCloseConFlag)
         JtsIsrvr.NGOCloseConnection();
       throw new JPISException(JtsCode,message) ;
     }
	 finally
	 {
	     // Runs on every exit path and removes the file named by EFileName if it exists.
	     if(EFileName != null)
	     {
	     	File hFile = new File(EFileName);
	     	if(hFile.exists())
	     		hFile.delete();
	     }
	 }
  }


 

	/**
	 * Looks up where a document is stored: site, volume block, offset, size and headers. The
	 * results go into the caller's output holders. It opens its own transaction-server connection
	 * when none is supplied or when JNDI is configured.
	 */
	public static void GetDocattrib_MT(	JtsConnection JtsCon,
										String JtsAddress,
										short PortId,
										String cabinetName,
										short SiteId, 
										short VolumeId,
										int DocIndex,
										String UserIndex,
										JPDBString oSiteName,
										JPDBInteger oVolBlockId,
										JPDBShort oRemotePortId,
										JPDBShort oRemoteSiteId,
										JPDBShort DocHeader,
										JPDBShort VolBlockHeader,
										JPDBString oVolBlockPath,
										JPDBString oRemoteSiteAdd,
										JPDBString Version,
										JPDBShort DiskId, 
										JPDBInteger oDocOnRemoteSite,
										JPDBInteger oDocOffset,
										JPDBInteger oSQLStat,
										JPDBInteger oDocSize ,
										JPDBShort OldVolumeId)
                                                throws JPISException
	{
		
		JtsImgSrvr	JtsIsrvr = null;
		boolean		JtsCloseConFlag = false;
		String		message = null;
		String      ISEncoding = CImageServer.ISEncoding;

		try
		{

		// Every JPISException thrown inside this outer try is caught by the catch(Exception)
		// below. The caller therefore always receives code -1000 with a
		// "GetDocattrib_MT/Exception" prefix, not -6001 or the server code.
		if (JtsCon==null && JtsAddress==null)
		{
			CPISGeneral.ErrorLog_MT(	3, 
						-6001,
						"GetDocattrib_MT",
						"Invalid Socket Handle or Connection parameters to " +
						"connect to Transaction Server.",
						false,
						null);

			message = "GetDocattrib_MT : Invalid Socket Handle or Connection parameters to "
						+ "connect to Transaction Server.";
			throw new JPISException(-6001,message);
		}
		// PortId is a short, so it can never exceed 32767. Only the negative check can reject a
		// value.
		if (PortId < 0 || PortId > 65535)
		{
			CPISGeneral.ErrorLog_MT(	3, 
						-6001,
						"GetDocattrib_MT",
						"Invalid PortId specified.",
						false,
						null);

			message = "GetDocattrib_MT : Invalid PortId  : "+ PortId+"specified .";
			throw new JPISException(-6001,message);
		}
		if(cabinetName == null)
		{
			CPISGeneral.ErrorLog_MT(	3, 
					-6001,
					"GetDocattrib_MT",
					"Invalid cabinet name specified.",
					false,
					null);

			message = "GetDocattrib_MT : Invalid cabinet name  : "+ cabinetName+"specified .";
			throw new JPISException(-6001,message);
		}
                // Stored so that the single-cabinet GetDocInFile_MT overload can read it back
                // through getCabinetName.
                JPISCabinetName.setCabinetName(cabinetName);

		if(VolumeId <= 0)
		{
			CPISGeneral.ErrorLog_MT(	3, 
					-6001,
					"GetDocattrib_MT",
					"Invalid VolumeId specified.",
					false,
					null);

			message = "GetDocattrib_MT : Invalid VolumeId  : "+ VolumeId+"specified .";
			throw new JPISException(-6001,message);
		}
		if(SiteId <= 0)
		{
			CPISGeneral.ErrorLog_MT(	3, 
					-6001,
					"GetDocattrib_MT",
					"Invalid SiteId specified.",
					false,
					null);

			message = "GetDocattrib_MT : Invalid SiteId  : "+ SiteId+"specified .";
			throw new JPISException(-6001,message);
		}
		// A null user index is sent to the server as an empty string.
		if(UserIndex == null)
			UserIndex =new String("");
		if(DocIndex < 0)
		{
			CPISGeneral.ErrorLog_MT(	3, 
					-6001,
					"GetDocattrib_MT",
					"Invalid DocIndex specified.",
					false,
					null);

			message = "GetDocattrib_MT : Invalid DocIndex  : "+ DocIndex+"specified .";
			throw new JPISException(-6001,message);
		}
		if(oSiteName == null)
		{
			CPISGeneral.ErrorLog_MT(	3, 
					-6001,
					"GetDocattrib_MT",
					"Invalid Output Parameter For SiteName:NULL specified.",
					false,
					null);

			message = "GetDocattrib_MT : Invalid Output Parameter For SiteName: "
					  + oSiteName+"specified .";
			throw new JPISException(-6001,message);
		}

		// In JNDI mode both JtsCon and JtsAddress are ignored, and a new connection is always
		// opened from the CImageServer settings.
		if(CImageServer.IsJNDI)
                {
			try
                	{
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				
				JtsIsrvr.NGOConnectToServer( CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
				
				// The flag marks connections opened here. Only those are closed by this method.
				JtsCloseConFlag = true;
			}
			catch (JtsException JtsExcep)
			{
		
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT(	5, 
						JtsCode,
						"GetDocattrib_MT",
						JtsExcep.errorMsg,
						false,
						null,JtsExcep);

				message = "GetDocattrib_MT : "+ JtsExcep.errorMsg;
				throw new JPISException(JtsCode,message);
			}
                }
                else
		{
			if (JtsCon == null)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(	5, 
							JtsCode,
							"GetDocattrib_MT",
							JtsExcep.errorMsg,
							false,
							null,JtsExcep);

					message = "GetDocattrib_MT : "+ JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else
			{
				// This wraps the caller's connection. The flag stays false, so the caller keeps
				// ownership and the connection is not closed here.
				JtsIsrvr=new JtsImgSrvr(JtsCon, ISEncoding);
			}
		}

		try
		{
		  JtsIsrvr.NGOISGetDocument( cabinetName, VolumeId, SiteId, DocIndex,
						UserIndex,oDocOnRemoteSite, oVolBlockId,
						oVolBlockPath, oDocOffset, oDocSize,
						oSiteName, oRemoteSiteId, oRemoteSiteAdd,
						oRemotePortId,Version, DocHeader, VolBlockHeader,
						DiskId,OldVolumeId, oSQLStat);
			// A nonzero oSQLStat means the server rejected the lookup even though no JtsException
			// was raised.
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog_MT(	2, 
						oSQLStat.value,
						"GetDocattrib_MT",
						oSQLStat.errorMsg,
						false,
						null);

				// The connection is closed before throwing because the outer handlers close only
				// on the flag and do not otherwise clean up.
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				message = "GetDocattrib_MT : "+ oSQLStat.errorMsg;
				throw new JPISException(oSQLStat.value,message);
			}

		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog_MT(	5, 
					JtsCode,
					"GetDocattrib_MT",
					Excep.errorMsg,
					false,
					null,Excep);

			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			message = "GetDocattrib_MT : "+ Excep.errorMsg;
			throw new JPISException(JtsCode,message);
		}
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

		}// END OF TRY BLOCK
			catch(Exception e)
		{
			// Catches everything, including this method's own JPISExceptions, and rewraps it with
			// code -1000.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(	-1000, 
						JtsCode,
						"GetDocattrib_MT/Exception",
						e.getMessage(),
						false,
						null,e);

			message = "GetDocattrib_MT/Exception : "+ e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(	-1000, 
						JtsCode,
						"GetDocattrib_MT/Error",
						er.getMessage(),
						false,
						null,er);

			message = "GetDocattrib_MT/Error : "+ er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}
	/**
	 * Streams the document body to Buf, reading DocHeader, oDocOffset and oDocSize from the
	 * caller. The cabinet name comes from JPISCabinetName, so it must be set first, as the
	 * overload below does.
	 */
	public static void GetDocInFile_MT(short VolumeId,
										OutputStream Buf,
										JPDBInteger oVolBlockId, 
										JPDBShort oRemotePortId,
										JPDBShort oRemoteSiteId,
										JPDBString oVolBlockPath,
										JPDBString oRemoteSiteAdd,
										JPDBString Version,
										JPDBShort DiskId,
										JPDBInteger oDocOffset,
										JPDBShort DocHeader,
										JPDBInteger oDocSize,
										JPDBShort OldVolumeId,
										int DocIndex) throws JPISException

	{
		// time1 and endtime are static and shared by all calls. Concurrent calls overwrite each
		// other's timings.
		time1=System.currentTimeMillis();

		if (CImageServer.IsDebugLogEnabled) 
	        { 
	            CImageServer.writeImageServerDebugLog(JPISCabinetName.getCabinetName(),
	                                                  "GetDocInFile_MT = After entering GetDocInFile_MT:"+"\r\n\t" + 
	                                                  "<VolumeId>"+VolumeId+"</VolumeId>" + 
	                                                  " <DocIndex>"+DocIndex+"</DocIndex>");
	        } 
		
		String message = null;

		try
		{
			JPISIsIndex IsIndex = new JPISIsIndex();
			IsIndex.m_sVolumeId = VolumeId;
			IsIndex.m_nDocIndex = DocIndex;

			// Adds the header length to the caller's offset holder, so the caller sees the
			// adjusted offset.
			oDocOffset.value += DocHeader.value;
			int ReadSize = oDocSize.value;

				JtsImgSrvr JtsIsrvr = null;
				boolean		JtsCloseConFlag = false;
				String	ISEncoding= CImageServer.ISEncoding;

				JPDBString siteName = new JPDBString();

 				JPDBShort homeSite=new JPDBShort();
				JPDBString volumeName = new JPDBString();
				JPDBShort volBlockSize=new JPDBShort();
				JPDBChar repType = new JPDBChar();
				JPDBString  volBlockPath  = new JPDBString();
				JPDBChar volEncrFlag=new JPDBChar();
				JPDBString encrKey=new JPDBString();

				JPDBString passwordAlgorithm=new JPDBString();
				JPDBString oEncrServiceClass=new JPDBString();


				JPDBString oneDocumentPerPNFileFlag = new JPDBString();
				JPDBString oneFormat = new JPDBString();

				String cabinetName = JPISCabinetName.getCabinetName();

				// The connection is opened here and closed after the read.
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);

			JPDBInteger oDocOnRemoteSite = new JPDBInteger();
		 	JPDBInteger oSQLStat = new JPDBInteger();

			
			IsIndex.m_sVolumeId = VolumeId;
			IsIndex.m_nDocIndex = DocIndex;

					JPDBShort VolBlockHeader = new JPDBShort();

					JPDBShort oSMSType				= new JPDBShort();
					JPDBChar oIsEncrypt		= new JPDBChar() ;
					JPDBInteger oActualDocSize		= new JPDBInteger();
					JPDBString oFileExt		= new JPDBString();
					JPDBString oFileType	= new JPDBString();
					JPDBString createdDate	= new JPDBString();
                                        JPDBString oSiteName      = new JPDBString();

				time3=System.currentTimeMillis();
						
			// Volume attributes supply oneFormat, which decides whether the document location is
			// fetched again below.
			JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,VolumeId,
				homeSite,siteName,volumeName,
				volBlockSize,repType,volBlockPath,oSQLStat,
				volEncrFlag,passwordAlgorithm,encrKey,
				oEncrServiceClass,oneDocumentPerPNFileFlag,oneFormat);



				// The document location is looked up again only when the volume reports oneFormat
				// "Y". In every other case the call below gets the caller's holders as passed.
				if(oneFormat.value.equals("Y"))	
				{
				JtsIsrvr.NGOISGetDocument(cabinetName,VolumeId,oRemoteSiteId.value,DocIndex,
					"0",oDocOnRemoteSite,oVolBlockId,
					oVolBlockPath,oDocOffset,oDocSize,
					oSiteName,oRemoteSiteId,oRemoteSiteAdd,
					oRemotePortId,Version,DocHeader,VolBlockHeader,
					DiskId,OldVolumeId,oSQLStat,oSMSType,oIsEncrypt,
					oActualDocSize,oFileExt,oFileType,createdDate);
				}
										

			CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
									oRemoteSiteAdd.value, oRemotePortId.value,
									oVolBlockId.value, oVolBlockPath.value,
									ReadSize,(int) oDocOffset.value,
									Buf,OldVolumeId.value,DiskId.value,Version.value,
									oneFormat.value,createdDate.value);
			JtsIsrvr.NGOCloseConnection();
			endtime=System.currentTimeMillis();

			if(CImageServer.ISPACKTIMELOG)
			{
				// Both figures are endtime minus time1, so the log shows the same number twice.
				String TimeMessage = "Time taken by DocIndex: "+DocIndex+" in GetDocInFile_MT"+
									 "\t\t"+"" + (endtime-time1)+"\t"+"Total Time : "+(endtime-time1);		
					
				CPISGeneral.ErrorLog_MT(	0, 
								0,"GetDocInFile_MT",TimeMessage,
								false,null);
			}

			if (CImageServer.IsDebugLogEnabled) 
		        { 
		            CImageServer.writeImageServerDebugLog(JPISCabinetName.getCabinetName(),
		                                                  "GetDocInFile_MT = Before returning from GetDocInFile_MT:"+"\r\n\t" + 
		                                                  "<VolumeId>"+VolumeId+"</VolumeId>" + 
		                                                  " <DocIndex>"+DocIndex+"</DocIndex>");
		        
		        } 
		}
		catch(Exception e)
		{
			// Errors from the remote read are rewrapped with code -1000. Their original code
			// survives only in the log.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(	-1000, 
						JtsCode,
						"GetDocInFile_MT/Exception",
						e.getMessage(),
						false,
						null,e);

			message = "GetDocInFile_MT/Exception : "+ e.getMessage();
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(	-1000, 
						JtsCode,
						"GetDocInFile_MT/Error",
						er.getMessage(),
						false,
						null,er);

			message = "GetDocInFile_MT/Error : "+ er.getMessage();
			throw new JPISException(JtsCode,message);
		}
	}

/**
 * Overload that sets the cabinet name and then delegates. Use it when the cabinet name has not yet
 * been stored for this call path.
 */
public static void GetDocInFile_MT(short VolumeId,
									OutputStream Buf,
									JPDBInteger oVolBlockId, 
									JPDBShort oRemotePortId,
									JPDBShort oRemoteSiteId,
									JPDBString oVolBlockPath,
									JPDBString oRemoteSiteAdd,
									JPDBString Version,
									JPDBShort DiskId,
									JPDBInteger oDocOffset,
									JPDBShort DocHeader,
									JPDBInteger oDocSize,
									JPDBShort OldVolumeId,
									int DocIndex,
									String cabinetName) throws JPISException

	{
		time1=System.currentTimeMillis();
		
		if (CImageServer.IsDebugLogEnabled) 
	        { 
	            CImageServer.writeImageServerDebugLog(cabinetName,
	                                                  "GetDocInFile_MT = After entering GetDocInFile_MT:"+"\r\n\t" + 
	                                                  "<VolumeId>"+VolumeId+"</VolumeId>" + 
	                                                  " <DocIndex>"+DocIndex+"</DocIndex>");
	        } 
		
		String message = null;

		try
		{
			/*
			 * Checking the cabinet name to validate for getting cabinetName
			 */
			
			if (cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(	3, -6001,"DeleteDoc_MT",
	                    "Invalid cabinetName specified",false,null);

				message = "DeleteDoc_MT : Invalid cabinetName  : "+cabinetName + " specified.";
				throw new JPISException(-6001,message);
			}
			
			JPISCabinetName.setCabinetName(cabinetName);
			
			// Any JPISException from the delegate, already coded -1000, is caught below and
			// wrapped again. The message then carries the "GetDocInFile_MT/Exception" prefix
			// twice.
			GetDocInFile_MT(VolumeId,
							Buf,
							oVolBlockId, 
							oRemotePortId,
							oRemoteSiteId,
							oVolBlockPath,
							oRemoteSiteAdd,
							Version,
							DiskId,
							oDocOffset,
							DocHeader,
							oDocSize,
							OldVolumeId,
							DocIndex);
		}
		catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(	-1000, 
						JtsCode,
						"GetDocInFile_MT/Exception",
						e.getMessage(),
						false,
						null,e);

			message = "GetDocInFile_MT/Exception : "+ e.getMessage();
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(	-1000, 
						JtsCode,
						"GetDocInFile_MT/Error",
						er.getMessage(),
						false,
						null,er);

			message = "GetDocInFile_MT/Error : "+ er.getMessage();
			throw new JPISException(JtsCode,message);
		}
	}


	/**
	 * Static helper that streams one stored document into an OutputStream. It looks up the volume, and
	 * for single-format volumes the document location, then reads the document from a remote site or
	 * an ini-configured SMS endpoint.
	 */
	/**
	 * These timing fields are static and shared by every thread, so concurrent calls overwrite
	 * each other's values.
	 */

	/**
	 * Writes document DocIndex of volume VolumeId to Buf. Any Exception or Error is rethrown as
	 * JPISException with code -1000.
	 */
	public static void GetDocInFile_MT(short VolumeId, String cabinetName,
			OutputStream Buf, JPDBInteger oVolBlockId,
			JPDBShort oRemotePortId, JPDBShort oRemoteSiteId,
			JPDBString oVolBlockPath, JPDBString oRemoteSiteAdd,
			JPDBString Version, JPDBShort DiskId, JPDBInteger oDocOffset,
			JPDBShort DocHeader, JPDBInteger oDocSize, JPDBShort OldVolumeId,
			int DocIndex) throws JPISException
	{

		time1 = System.currentTimeMillis();

		if (CImageServer.IsDebugLogEnabled) {
			CImageServer.writeImageServerDebugLog(
					cabinetName,
					"GetDocInFile_MT = "
							+ "After entering GetDocInFile_MT:" + "\r\n\t"
							+ "<VolumeId>" + VolumeId + "</VolumeId>" + " "
							+ "<DocIndex>" + DocIndex + "</DocIndex>");
		}

		JPISIsIndex IsIndex = new JPISIsIndex();
		String message = null;
		IsIndex.m_sVolumeId = VolumeId;
		IsIndex.m_nDocIndex = DocIndex;
		oDocOffset.value += DocHeader.value;
		int ReadSize = oDocSize.value;

		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String ISEncoding = CImageServer.ISEncoding;

		JPDBString siteName = new JPDBString();
		JPDBShort homeSite = new JPDBShort();
		JPDBString volumeName = new JPDBString();
		JPDBShort volBlockSize = new JPDBShort();
		JPDBChar repType = new JPDBChar();
		JPDBString volBlockPath = new JPDBString();
		JPDBChar volEncrFlag = new JPDBChar();
		JPDBString encrKey = new JPDBString();
		JPDBString passwordAlgorithm = new JPDBString();
		JPDBString oEncrServiceClass = new JPDBString();
		JPDBString oneDocumentPerPNFileFlag = new JPDBString();
		JPDBString oneFormat = new JPDBString();

			JtsIsrvr = new JtsImgSrvr(ISEncoding);

			JPDBInteger oDocOnRemoteSite = new JPDBInteger();
			JPDBInteger oSQLStat = new JPDBInteger();

			JPDBShort VolBlockHeader = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort();
			JPDBChar oIsEncrypt = new JPDBChar();
			JPDBInteger oActualDocSize = new JPDBInteger();
			JPDBString oFileExt = new JPDBString();
			JPDBString oFileType = new JPDBString();
			JPDBString createdDate = new JPDBString();
			JPDBString oSiteName = new JPDBString();
			
			time3 = System.currentTimeMillis();

		try
		{
			{
				JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
				boolean BError = false;
				String tempstr1,tempstr2;
				short port = 0;
				tempstr1 = CImageServer.readIniForSMS("SMSIp",oRemoteSiteId.value,cabinetName);
				tempstr2 = CImageServer.readIniForSMS("SMSPort",oRemoteSiteId.value,cabinetName);

				try{
					// A port that does not parse as a short sets BError. That sends the read down
					// the remote-site branch instead of failing.
					port = Short.parseShort(tempstr2);
				}catch(NumberFormatException e){
					BError = true;
				}

				JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId,
						homeSite, siteName, volumeName, volBlockSize,
						repType, volBlockPath, oSQLStat, volEncrFlag,
						passwordAlgorithm, encrKey, oEncrServiceClass,
						oneDocumentPerPNFileFlag, oneFormat);

				// The document location is looked up only when oneFormat is "Y". Otherwise the
				// caller's offset, block and site holders are used as passed.
				if (oneFormat.value.equals("Y"))
				{
					JtsIsrvr.NGOISGetDocument(cabinetName, VolumeId,
							oRemoteSiteId.value, DocIndex, "0", oDocOnRemoteSite,
							oVolBlockId, oVolBlockPath, oDocOffset,
							oDocSize, oSiteName, oRemoteSiteId,
							oRemoteSiteAdd, oRemotePortId, Version, DocHeader,
							VolBlockHeader, DiskId, OldVolumeId,
							oSQLStat, oSMSType, oIsEncrypt, oActualDocSize,
							oFileExt, oFileType, createdDate);
				}

				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(
							cabinetName,
							"GetDocInFile_MT = "
									+ "Before ISGetRemoteDocInFile_MT:" + "\r\n\t"
									+ "<VolumeId>" + VolumeId + "</VolumeId>" + " "
									+ "<DocIndex>" + DocIndex + "</DocIndex>");
				}
				// An SMS address configured in the ini takes precedence over the remote site address
				if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError){
					// Used when either ini value is empty or the port is invalid. The address and
					// port come from the remote site returned by the lookup.
					CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
							oRemoteSiteAdd.value, oRemotePortId.value,
							oVolBlockId.value, oVolBlockPath.value, ReadSize,
							oDocOffset.value, Buf, OldVolumeId.value,
							DiskId.value, Version.value,oneFormat.value,createdDate.value);
				}else{
					
					CPISGeneral.ErrorLog(6, 0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"
						+port+":");
					// Same read, but sent to the ini-configured SMS IP and the parsed port.
					CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
							tempstr1, port,
							oVolBlockId.value, oVolBlockPath.value, ReadSize,
							oDocOffset.value, Buf, OldVolumeId.value,
							DiskId.value, Version.value,oneFormat.value,createdDate.value);
				}
				JtsIsrvr.NGOCloseConnection();
			}

			endtime = System.currentTimeMillis();
			// Both printed durations are measured from time1, so they always show the same number.
			if (CImageServer.ISPACKTIMELOG) {
				String TimeMessage = "Time taken by DocIndex: "
						+ DocIndex
						+ " in GetDocInFile_MT"
						+ "\t\t"
						+ (endtime - time1) + "\t"
						+ "Total Time : "
						+ (endtime - time1);
				CPISGeneral.ErrorLog_MT(0, 0,
						"GetDocInFile_MT", TimeMessage, false, null);
			}
			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(
						cabinetName,
						"GetDocInFile_MT = "
								+ "Before returning from GetDocInFile_MT:" + "\r\n\t"
								+ "<VolumeId>" + VolumeId + "</VolumeId>" + " "
								+ "<DocIndex>" + DocIndex + "</DocIndex>");
			}
		}

		catch (Exception e)
		{
			// Every failure maps to the same code, -1000. The original throwable is kept only in
			// the log, and the rethrown exception carries just its message.
			int JtsCode =-1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,
					"GetDocInFile_MT/Exception", e.getMessage(),
					false, null, e);
			message = "GetDocInFile_MT/Exception : " + e.getMessage();
			throw new JPISException(JtsCode, message);
		}
		catch (Error er) {
			int JtsCode =-1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,
				"GetDocInFile_MT/Error", er.getMessage(),
				false, null, er);
			message = "GetDocInFile_MT/Error : " + er.getMessage();
			throw new JPISException(JtsCode, message);
		}

	} // end of GetDocInFile_MT..


	/**
	 * Image Server document retrieval for a cabinet. The constants and open-mode interfaces are
	 * implemented so their values can be used here without qualification.
	 */
    /**
     * Timestamps of the most recent call, in milliseconds. They are static, so every call and
     * every thread writes the same fields, and the time log reports whichever values were written
     * last.
     */

    /**
     * Gets a document from the Image Server and writes it to the given
     * stream. An encrypted document is first fetched to a temporary file in
     * the cache directory, decrypted to a second temporary file and then
     * copied to the stream.
     *
     * @param JtsCon :The JtsConnection object to be used to connect to the
     * Transaction Server, or null to connect using JtsAddress and PortId.
     * @param JtsAddress : The address of the Transaction Server.
     * @param PortId : The port of the Transaction Server.
     * @param cabinetName : The name of the cabinet from which the document
     * is retrieved.
     * @param SiteId : The id of the site on which the document is residing.
     * @param VolumeId :The volume id in which the document is residing.
     * @param DocIndex : The index of the document.
     * @param UserIndex : The user index; null is treated as empty.
     * @param Buf : The stream the document is written to.
     * @param oSiteName : Receives the site name.
     * @throws ISUtil.JPISException
     *
     */
    public static void GetDocInFile_MT(JtsConnection JtsCon,
            String JtsAddress, short PortId, String cabinetName,
            short SiteId, short VolumeId, int DocIndex, String UserIndex,
            OutputStream Buf, JPDBString oSiteName) throws JPISException {
        time1 = System.currentTimeMillis();
        if (CImageServer.IsDebugLogEnabled) {
            CImageServer.writeImageServerDebugLog(cabinetName,
                    "GetDocInFile_MT = After entering GetDocInFile_MT:\r\n"
                    + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                    + "<SiteId>" + SiteId + "</SiteId> "
                    + "<DocIndex>" + DocIndex + "</DocIndex>");
        }
        JtsImgSrvr JtsIsrvr = null;
        JPISIsIndex IsIndex = new JPISIsIndex();
        // This flag is set only when this method opened the connection itself. A connection passed
        // in through JtsCon is never closed here.
        boolean JtsCloseConFlag = false;
        String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        String SecretWordAlgorithm = null, EncrKey = null, EFileName = null,
                DFileName = null;
        String EncrServiceClass = null;
        FileInputStream fin = null;
        try {
            // At least one way to reach the Transaction Server is required: either an existing
            // connection or an address.
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocInFile_MT",
                        "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                        false, null);
                message = "GetDocInFile_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }

            // A short never exceeds 65535, so only negative ports are rejected by this check.
            if (PortId < 0 || PortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocInFile_MT", "Invalid PortId specified.",
                        false, null);
                message = "GetDocInFile_MT : Invalid PortId : " + PortId + " specified.";
                throw new JPISException(-6001, message);
            }

            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocInFile_MT", "Invalid cabinet name specified.",
                        false, null);
                message = "GetDocInFile_MT : Invalid cabinetName : "
                        + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }

            // The cabinet name is registered before the remaining checks run, so it is already set
            // even when a later check fails.
            JPISCabinetName.setCabinetName(cabinetName);

            if (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocInFile_MT", "Invalid VolumeId specified.",
                        false, null);
                message = "GetDocInFile_MT : Invalid VolumeId : " + VolumeId + " specified.";
                throw new JPISException(-6001, message);
            }

            if (SiteId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocInFile_MT", "Invalid SiteId specified.",
                        false, null);
                message = "GetDocInFile_MT : Invalid SiteId : " + SiteId + " specified.";
                throw new JPISException(-6001, message);
            }

            // A null user index is passed on as an empty string.
            if (UserIndex == null) {
                UserIndex = new String("");
            }

            // DocIndex 0 is accepted, whereas VolumeId and SiteId must be at least 1.
            if (DocIndex < 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocInFile_MT", "Invalid DocIndex specified.",
                        false, null);
                message = "GetDocInFile_MT : Invalid DocIndex : " + DocIndex + " specified.";
                throw new JPISException(-6001, message);
            }
            // oSiteName is an output holder and must be supplied, because NGOISGetDocument fills
            // it in.
            if (oSiteName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocInFile_MT", "Invalid Output Parameter For SiteName:NULL specified.",
                        false, null);
                message = "GetDocInFile_MT : Invalid Output Parameter For SiteName: " + oSiteName
                        + "specified .";
                throw new JPISException(-6001, message);
            }
            time2 = System.currentTimeMillis();
            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName,
                        "GetDocInFile_MT = Before making JTSConnection:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<SiteId>" + SiteId + "</SiteId> "
                        + "<DocIndex>" + DocIndex + "</DocIndex>");
            }
            // Connection settings configured per cabinet take precedence
            if (CImageServer.ISReadIni && CImageServer.CabAppServer.get(cabinetName) != null) {
                // Per-cabinet JNDI properties are used in place of the global settings. Each value
                // goes through encodeForLDAP before it is used.
                try {
                    Properties env = new Properties();
                    env = (Properties) CImageServer.CabAppServer.get(cabinetName);
                    String pURL = encodeForLDAP(env.getProperty("PROVIDER_URL"));
                    String inContext = encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY"));
                    String lookupBean = encodeForLDAP(env.getProperty("LOOKUP_BEAN"));
                    String urlPackage = encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX"));
                    String partition = encodeForLDAP(env.getProperty("PARTITION_NAME"));
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName,
                                "GetDocInFile_MT = Registered JTS Conection :\r\n"
                                + "\t<PROVIDER_URL>" + pURL + "</PROVIDER_URL> "
                                + "<INITIAL_CONTEXT_FACTORY>" + inContext + "</INITIAL_CONTEXT_FACTORY> "
                                + "<LOOKUP_BEAN>" + lookupBean + "</LOOKUP_BEAN> "
                        );
                    }
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(pURL, inContext, lookupBean, urlPackage,
                            partition);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName,
                                "GetDocInFile_MT = JTSConnection failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<SiteId>" + SiteId + "</SiteId> "
                                + "<DocIndex>" + DocIndex + "</DocIndex> <JtsCode>" + JtsCode + "</JtsCode>");
                    }
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocInFile_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "GetDocInFile_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
                            CImageServer.ISJndiContextFactory,
                            CImageServer.ISLookupBean,
                            CImageServer.ISUrlPackagePrefix,
                            CImageServer.ISPartitionName);

                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName,
                                "GetDocInFile_MT = JTSConnection failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<SiteId>" + SiteId + "</SiteId> "
                                + "<DocIndex>" + DocIndex + "</DocIndex> <JtsCode>" + JtsCode + "</JtsCode>");
                    }
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocInFile_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "GetDocInFile_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else if (JtsCon == null) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName,
                                "GetDocInFile_MT = JTSConnection failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<SiteId>" + SiteId + "</SiteId> "
                                + "<DocIndex>" + DocIndex + "</DocIndex> <JtsCode>" + JtsCode + "</JtsCode>");
                    }
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocInFile_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "GetDocInFile_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else {
                // The caller's connection is wrapped and stays owned by the caller.
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }
            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName,
                        "GetDocInFile_MT = After JTSConnection and before NGOISGetDocument:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<SiteId>" + SiteId + "</SiteId> "
                        + "<DocIndex>" + DocIndex + "</DocIndex>");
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
            // Identifies the document for the later I/O call.
            IsIndex.m_sVolumeId = VolumeId;
            IsIndex.m_nDocIndex = DocIndex;

            JPDBString Version = new JPDBString();
            JPDBShort DocHeader = new JPDBShort();
            JPDBShort VolBlockHeader = new JPDBShort();
            JPDBShort DiskId = new JPDBShort();
            JPDBShort OldVolumeId = new JPDBShort();
            JPDBShort oSMSType = new JPDBShort();
            JPDBChar oIsEncrypt = new JPDBChar();
            JPDBInteger oActualDocSize = new JPDBInteger();
            JPDBString oFileType = new JPDBString();
            JPDBString oFileExt = new JPDBString();
            JPDBString createdDate = new JPDBString();
            time3 = System.currentTimeMillis();
            try {
                // Fills the location, size, remote site, header, store type and encryption outputs
                // that the rest of this method relies on.
                JtsIsrvr.NGOISGetDocument(cabinetName, VolumeId, SiteId,
                        DocIndex, UserIndex, oDocOnRemoteSite,
                        oVolBlockId, oVolBlockPath, oDocOffset, oDocSize,
                        oSiteName, oRemoteSiteId, oRemoteSiteAdd,
                        oRemotePortId, Version,
                        DocHeader, VolBlockHeader, DiskId, OldVolumeId, oSQLStat, oSMSType, oIsEncrypt, oActualDocSize, oFileExt, oFileType, createdDate);
                // A non-zero status means the lookup failed. The connection is closed first if
                // this method opened it.
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocInFile_MT", oSQLStat.errorMsg,
                            false, null);
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName,
                                "GetDocInFile_MT = NGOISGetDocument failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<SiteId>" + SiteId + "</SiteId> "
                                + "<DocIndex>" + DocIndex + "</DocIndex> <SQLStat>" + oSQLStat.value + "</SQLStat>");
                    }
                    message = "GetDocInFile_MT : " + oSQLStat.errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(oSQLStat.value, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocInFile_MT", Excep.errorMsg,
                        false, null, Excep);
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName,
                            "GetDocInFile_MT = NGOISGetDocument failed:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<SiteId>" + SiteId + "</SiteId> "
                            + "<DocIndex>" + DocIndex + "</DocIndex> <JtsCode>" + JtsCode + "</JtsCode>");
                }
                message = "GetDocInFile_MT : " + Excep.errorMsg;
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(JtsCode, message);
            }
            time4 = System.currentTimeMillis();
            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName,
                        "GetDocInFile_MT = After NGOISGetDocument:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<SiteId>" + SiteId + "</SiteId> "
                        + "<DocIndex>" + DocIndex + "</DocIndex>");
            }
            JPDBString siteName = new JPDBString();
            JPDBShort homeSite = new JPDBShort();
            JPDBString volumeName = new JPDBString();
            JPDBShort volBlockSize = new JPDBShort();
            JPDBChar repType = new JPDBChar();
            JPDBString volBlockPath = new JPDBString();
            JPDBChar volEncrFlag = new JPDBChar();
            JPDBString encrKey = new JPDBString();
            JPDBString passwordAlgorithm = new JPDBString();
            JPDBString oEncrServiceClass = new JPDBString();
            JPDBString oneDocumentPerPNFileFlag = new JPDBString();
            JPDBString oneFormat = new JPDBString();
            // The volume attributes supply the one-document-per-file and one-format flags needed
            // to work out the offset.
            JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, homeSite,
                    siteName, volumeName, volBlockSize, repType,
                    volBlockPath, oSQLStat, volEncrFlag,
                    passwordAlgorithm, encrKey, oEncrServiceClass, oneDocumentPerPNFileFlag, oneFormat);
            if (oSQLStat.value != 0) {
                CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocInFile_MT", oSQLStat.errorMsg,
                        false, null);
                message = " GetDocInFile_MT : " + oSQLStat.errorMsg;
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(oSQLStat.value, message);
            }
            // The document header is skipped unless the document is stored on its own
            if (oSMSType.value == 1 && ("V".equals(oFileType.value)
                    || "U".equals(oFileType.value) || oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")) || oneFormat.value.equalsIgnoreCase("Y")) {
            } else {
                // The read starts after the document header. For example, a stored offset of 1000
                // with a header of 64 gives a read offset of 1064. The read size itself is not
                // reduced by the header.
                oDocOffset.value += DocHeader.value;
            }
            // The size comes from the document record. The header adjustment changes only the
            // offset.
            int ReadSize = oDocSize.value;
            char IsEncrypt = oIsEncrypt.value;

            try {
                boolean BError = false;
                short port = 0;
                // Per-site SMS address and port read from the ini settings for the remote site.
                // When both are non-empty and the port parses, they override the address and port
                // returned by the server.
                String tempstr1 = CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
                String tempstr2 = CImageServer.readIniForSMS("SMSPort", oRemoteSiteId.value, cabinetName);
                try {
                    // Short.parseShort rejects values above 32767 and text that is not a number.
                    // Either case sets BError, so the server-supplied remote address and port are
                    // used instead.
                    port = Short.parseShort(tempstr2);
                } catch (NumberFormatException e) {
                    BError = true;
                }
                time5 = System.currentTimeMillis();
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName,
                            "GetDocInFile_MT = Before ISGetRemoteDocInFile_MT:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<SiteId>" + SiteId + "</SiteId> "
                            + "<DocIndex>" + DocIndex + "</DocIndex>");
                }
                // An encrypted document is fetched into the file EFileName, and Buf is left
                // untouched until decryption. An unencrypted document is written directly to Buf.
                if (IsEncrypt == 'Y' || IsEncrypt == 'y') {
                    // Temporary files are named only by DocIndex inside the cache directory. For
                    // example, DocIndex 42 gives "<cache>/Etemp_42" for the encrypted copy and
                    // "<cache>/Dtemp_42" for the decrypted one.
                    EFileName = new StringBuilder(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append("Etemp_").append(DocIndex).toString();
                    DFileName = new StringBuilder(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append("Dtemp_").append(DocIndex).toString();
                    if (!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError) {
                        CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
                        CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value, tempstr1, port,
                                oVolBlockId.value, oVolBlockPath.value,
                                ReadSize, oDocOffset.value,
                                EFileName, OldVolumeId.value, DiskId.value, Version.value, oneFormat.value, createdDate.value,cabinetName);
                    } else {
                    CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
                            oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value, oVolBlockPath.value,
                            ReadSize, oDocOffset.value, EFileName,
                            OldVolumeId.value, DiskId.value, Version.value, cabinetName, oSMSType.value, JtsIsrvr, DocIndex, oFileExt.value, oFileType.value, oneDocumentPerPNFileFlag, oneFormat,createdDate);
                }
                } else {
                    if (!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError) {
                        CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
                        CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
                                tempstr1, port,
                                oVolBlockId.value, oVolBlockPath.value,
                                ReadSize, oDocOffset.value,
                                Buf, OldVolumeId.value, DiskId.value, Version.value, oneFormat.value, createdDate.value);
                } else {
                    CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
                            oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value, oVolBlockPath.value,
                            ReadSize, oDocOffset.value, Buf,
                            OldVolumeId.value, DiskId.value, Version.value, cabinetName, oSMSType.value, JtsIsrvr, DocIndex, oFileExt.value, oFileType.value, oneDocumentPerPNFileFlag, oneFormat,createdDate);
                }
                }

                time6 = System.currentTimeMillis();

                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName,
                            "GetDocInFile_MT = After ISGetRemoteDocInFile_MT:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<SiteId>" + SiteId + "</SiteId> "
                            + "<DocIndex>" + DocIndex + "</DocIndex>");
                }
            } catch (JPISException ISExcep) {
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName,
                            "GetDocInFile_MT = ISGetRemoteDocInFile_MT failed:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<SiteId>" + SiteId + "</SiteId> "
                            + "<DocIndex>" + DocIndex + "</DocIndex> <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
                }

                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw ISExcep;
            }

            if (IsEncrypt == 'Y' || IsEncrypt == 'y') {
                // The parameter is reassigned to a fresh object. The caller's oSiteName therefore
                // keeps the site name filled in by NGOISGetDocument, not the one returned by this
                // second attribute fetch.
                oSiteName = new JPDBString();
                JPDBShort oHomeSite = new JPDBShort();
                JPDBString oVolumeName = new JPDBString();
                JPDBShort oVolBlockSize = new JPDBShort();
                JPDBChar oRepType = new JPDBChar();
                oVolBlockPath = new JPDBString();
                JPDBChar oVolEncrFlag = new JPDBChar();
                JPDBString oEncrSecret = new JPDBString();
                JPDBString oSecretWordAlgorithm = new JPDBString();
                try {
                    // Volume attributes are fetched a second time here to obtain the secret, the
                    // algorithm and the encryption service class used for decryption.
                    JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite,
                            oSiteName, oVolumeName, oVolBlockSize, oRepType,
                            oVolBlockPath, oSQLStat, oVolEncrFlag,
                            oSecretWordAlgorithm, oEncrSecret, oEncrServiceClass, oneDocumentPerPNFileFlag, oneFormat);
                    if (oSQLStat.value != 0) {
                        CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocInFile_MT", oSQLStat.errorMsg,
                                false,
                                null);
                        message = " GetDocInFile_MT : " + oSQLStat.errorMsg;
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException(oSQLStat.value, message);
                    }
                    EncrKey = oEncrSecret.value;
                    SecretWordAlgorithm = oSecretWordAlgorithm.value;
                    EncrServiceClass = oEncrServiceClass.value;
                } catch (JtsException Excep) {
                    int JtsCode = Excep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocInFile_MT", Excep.errorMsg,
                            false, null, Excep);
                    message = " GetDocInFile_MT : " + Excep.errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(JtsCode, message);
                }

                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName,
                            "GetDocInFile_MT = Before DecryptDoc_MT:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<SiteId>" + SiteId + "</SiteId> "
                            + "<DocIndex>" + DocIndex + "</DocIndex>");
                }
                try {
                    // A non-empty service class name selects custom decryption. The class is
                    // loaded by name and created through its no-argument constructor, and it must
                    // implement ISEncryptionService. Any other failure, such as a failed cast,
                    // falls to the general catch and becomes code -7000.
                    if (EncrServiceClass != null && !"".equals(EncrServiceClass)) {
                        try {
                            Class customEncryClass = Class.forName(EncrServiceClass);
                            ISEncryptionService obj = (ISEncryptionService) customEncryClass.newInstance();
                            obj.decryptDoc(EFileName, DFileName, UserIndex);
                        } catch (ClassNotFoundException cnfe) {
                            CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Custom Encrypted Class not found.",
                                    false, null, cnfe);
                            message = "AddDocument_MT : Custom Encrypted Class not found.";
                            throw new JPISException(-6001, message);
                        } catch (IllegalAccessException iae) {
                            CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Not able to access Custom Encryption.",
                                    false, null, iae);
                            message = "AddDocument_MT : Not able to access Custom Encryption.";
                            throw new JPISException(-6001, message);
                        } catch (IllegalArgumentException iaex) {
                            CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Illegal argument in custom encryption method.",
                                    false, null, iaex);
                            message = "AddDocument_MT : Illegal argument in custom encryption method.";
                            throw new JPISException(-6001, message);
                        } catch (Exception e) {
                            String Message = e.getMessage();
                            CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, e);
                            message = "AddDocument_MT : " + Message;
                            throw new JPISException(-7000, message);
                        }
                    } else {
                        // With no custom service class, the built-in decryption runs using the
                        // volume's algorithm and key.
                        CPISSecureTxn.DecryptDoc_MT(EFileName, SecretWordAlgorithm,
                                EncrKey, DFileName);
                    }
                } catch (JPISException ISExcep) {
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw ISExcep;
                }
                // The whole decrypted file is read into memory before it is written to Buf, so
                // memory use grows with the document size.
                fin = new FileInputStream(DFileName);
                byte[] bytes = IOUtils.toByteArray(fin);

                Buf.write(bytes);
                fin.close();
                fin = null;
            }
            endtime = System.currentTimeMillis();
            if (CImageServer.ISPACKTIMELOG) {
                // Tab-separated phase durations: validation, connecting, document lookup,
                // attributes, fetch, decryption and copy, then the total. For example, timestamps
                // of 1000, 1005, 1030, 1100, 1110, 1400 and 1450 log 5, 25, 70, 10, 290 and 50,
                // with a total of 450.
                String TimeMessage = "Time taken by DocIndex: " + DocIndex
                        + " in GetDocInFile_MT" + "\t\t" + (time2 - time1) + "\t" + (time3 - time2) + "\t"
                        + (time4 - time3) + "\t" + (time5 - time4) + "\t" + (time6 - time5) + "\t" + (endtime - time6)
                        + "\t" + "Total Time : " + (endtime - time1);
                CPISGeneral.ErrorLog_MT(0, 0, "GetDocInFile_MT", TimeMessage,
                        false, null);
            }
            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName,
                        "GetDocInFile_MT = Before returning from GetDocInFile_MT:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<SiteId>" + SiteId + "</SiteId> "
                        + "<DocIndex>" + DocIndex + "</DocIndex>");
            }
            // On success, the connection is closed here only if this method opened it.
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
        } catch (Exception e) {
            // Every exception raised in the try block is caught here, including the JPISException
            // thrown by the earlier checks and failure paths. The caller therefore always receives
            // code -1000, and the original code survives only in the message text.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocInFile_MT/Exception",
                    e.getMessage(), false,
                    null, e);
            message = "GetDocInFile_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocInFile_MT/Error",
                    er.getMessage(),
                    false, null, er);
            message = "GetDocInFile_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        } finally {
            // Both temporary files are deleted on every exit path, whether the call succeeds or
            // fails. Neither file outlives the call.
            if (EFileName != null) {
                File hFile = new File(EFileName);
                if (hFile.exists()) {
                    hFile.delete();
                }
            }
            if (DFileName != null) {
                File hFile = new File(DFileName);
                if (hFile.exists()) {
                    hFile.delete();
                }
            }
        }
        return;
    }




	/**
	 * Fetches one page of a stored TIFF or PDF document into Buf. It validates the arguments,
	 * connects to the Transaction Server, looks up the document's location and volume, and reads
	 * the page directly, or for encrypted documents copies, decrypts and then extracts it. Every
	 * failure surfaces as JPISException.
	 */
	public static void GetPage_MT(JtsConnection JtsCon, String JtsAddress,
			short PortId, String cabinetName, short SiteId, short VolumeId,
			int DocIndex, String UserIndex, int PageNumber,
			ByteArrayOutputStream Buf) throws JPISException {
		// The timing fields are static, so each call overwrites values that other threads may be
		// reading.
		time1=System.currentTimeMillis();
		String ISEncoding = CImageServer.ISEncoding;
		String SecretWordAlgorithm = null;
		String EncrKey = null;
		String DFileName = null;
		String EFileName = null;
		String EncrServiceClass = null;
		String InitialContectFactory = null;
		String ProviderUrl = null;
		String LookupBean = null;
		Properties env = null;
		String Operation = "GetPage_MT";

		String message = null;
		int JtsCode = 0;
		JtsImgSrvr JtsIsrvr = null;
		JPISIsIndex IsIndex = new JPISIsIndex();
		JPDBInteger oDocOnRemoteSite, oVolBlockId, oDocOffset, oDocSize, oSQLStat, oActualDocSize;
		JPDBShort oRemoteSiteId, oRemotePortId, DocHeader, VolBlockHeader, DiskId, OldVolumeId, oSMSType;
		JPDBString oVolBlockPath, oRemoteSiteAdd, oSiteName, Version, oAppName, oFileExt,oFileType,createdDate;
		JPDBChar oIsEncrypt;
		int ReadSize, ActualDocSize;
		char IsEncrypt;
		boolean BError;
		boolean JtsCloseConFlag = false;


		if(CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = After entering GetPage_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>");
		}

		try {

			// At least one way to reach the Transaction Server must be given. A non-null JtsCon
			// takes priority over JtsAddress in the socket branch.
			if ((JtsCon == null) && (JtsAddress == null)) {
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6001,
								Operation,
								"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message="GetPage_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
			}

			// short can never exceed 65535, so only the negative check has effect; ports above
			// 32767 cannot be passed.
			if ((PortId < 0) || (PortId > 65535)) {
				CPISGeneral
						.ErrorLog_MT(3, -6001, Operation,
								"Invalid PortId specified.",false,null);
				message="GetPage_MT : Invalid PortId : " + PortId + " specified.";
				throw new JPISException(-6001,message);
			}

			if (cabinetName == null) {
				CPISGeneral
						.ErrorLog_MT(3, -6001, Operation,
								"Invalid cabinet name specified.",false,null);
				message="GetPage_MT : Invalid cabinetName : " + cabinetName + " specified ";
				throw new JPISException(-6001,message);
			}

			if (VolumeId <= 0) {
				CPISGeneral
						.ErrorLog_MT(3, -6001, Operation,
								"Invalid VolumeId specified.",false,null);
				message="GetPage_MT : Invalid VolumeId : " + VolumeId
						+ " specified ";
				throw new JPISException(-6001,message);
			}

			if (SiteId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, Operation,
						"Invalid SiteId specified.",false,null);
				message="GetPage_MT : Invalid SiteId : " + SiteId + " specified ";
				throw new JPISException(-6001,message);
			}

			// A missing user index is sent to the server as an empty string rather than rejected.
			if (UserIndex == null)
				UserIndex = new String("");

			// DocIndex 0 is accepted here, unlike VolumeId, SiteId and PageNumber, which must be
			// positive.
			if (DocIndex < 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, Operation,
						"Invalid DocIndex specified.",false,null);
				message="GetPage_MT : Invalid DocIndex : " + DocIndex + " specified ";
				throw new JPISException(-6001,message);
			}
			if (PageNumber <= 0) {
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6001,
								Operation,
								"Page number requested is not valid. It should be greater than 0",false,null);
				message="GetPage_MT : Page number requested is not valid. It should be greater than 0";
				throw new JPISException(-6001,message);
			}

			if (Buf == null) {
				CPISGeneral
						.ErrorLog_MT(3, -6001, Operation,
								"Invalid Output Parameter For Buf:NULL specified.",false,null);
				message="GetPage_MT : Invalid Output Parameter For Buf: "
						+ Buf + " specified ";
				throw new JPISException(-6001,message);
			}
			
			time2=System.currentTimeMillis();

			
			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = Before making JTS Conection:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>");
			}

			// Per-cabinet application server settings take precedence over the global JNDI
			// settings. Either of these paths ignores JtsCon, JtsAddress and PortId.
			if (CImageServer.ISReadIni && CImageServer.CabAppServer.get(cabinetName) != null) {
			    try {
			        env = new Properties();
			        env = (Properties) CImageServer.CabAppServer.get(cabinetName);
			        ProviderUrl = encodeForLDAP(env.getProperty("PROVIDER_URL"));
			        InitialContectFactory = encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY"));
			        LookupBean = encodeForLDAP(env.getProperty("LOOKUP_BEAN"));
							
			        String UrlPackagePrefix = encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX"));
			        String PartitionName = encodeForLDAP(env.getProperty("PARTITION_NAME"));

					if(CImageServer.IsDebugLogEnabled) {
			            CImageServer.writeImageServerDebugLog(cabinetName, "GetPage_MT = Registered JTS Conection :\r\n\t<PROVIDER_URL>" + ProviderUrl + "</PROVIDER_URL>" + " <INITIAL_CONTEXT_FACTORY>" + InitialContectFactory + "</INITIAL_CONTEXT_FACTORY>" + " <LOOKUP_BEAN>" + LookupBean + "</LOOKUP_BEAN> ");
					}
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(ProviderUrl,
							InitialContectFactory, LookupBean,
							UrlPackagePrefix, PartitionName);
					// This flag records that this method owns the connection; every exit path
					// checks it before closing.
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled) {
			            CImageServer.writeImageServerDebugLog(cabinetName, "GetPage_MT = JTS Conection (IsJNDI) failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>" + " <JtsCode>" + JtsCode + "</JtsCode>");
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode, Operation,
							JtsExcep.errorMsg, false, null, JtsExcep);
					message="GetPage_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			} else if (CImageServer.IsJNDI == true) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
							CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean,
							CImageServer.ISUrlPackagePrefix,
							CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled) {
			            CImageServer.writeImageServerDebugLog(cabinetName, "GetPage_MT = JTS Conection (IsJNDI) failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>" + " <JtsCode>" + JtsCode + "</JtsCode>");
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode, Operation,
							JtsExcep.errorMsg, false, null, JtsExcep);
					message="GetPage_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			} else {
				if (JtsCon == null) {
					try {
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
						JtsCloseConFlag = true;
					} catch (JtsException JtsExcep) {
						JtsIsrvr = null;
						JtsCode = JtsExcep.getErrorCode();
						if(CImageServer.IsDebugLogEnabled) {
				            CImageServer.writeImageServerDebugLog(cabinetName, "GetPage_MT = JTS Conection failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>" + " <JtsCode>" + JtsCode + "</JtsCode>");
						}
						CPISGeneral.ErrorLog_MT(5, JtsCode, Operation,
								JtsExcep.errorMsg, false, null, JtsExcep);
						message="GetPage_MT : " + JtsExcep.errorMsg;
						throw new JPISException(JtsCode,message);
					}
				} else {
					// Wraps the caller's existing connection; the flag stays false so this method
					// never closes it.
					JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
				}
			}
			time3=System.currentTimeMillis();			
			
			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = After making JTS Conection and before NGOISGetDocument:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>");
			}

			oDocOnRemoteSite = new JPDBInteger();
			oVolBlockId = new JPDBInteger();
			oVolBlockPath = new JPDBString();
			oDocOffset = new JPDBInteger();
			oDocSize = new JPDBInteger();
			oSQLStat = new JPDBInteger();

			oRemoteSiteId = new JPDBShort();
			oRemotePortId = new JPDBShort();
			oRemoteSiteAdd = new JPDBString();
			oSiteName = new JPDBString();

			IsIndex.m_sVolumeId = VolumeId;
			IsIndex.m_nDocIndex = DocIndex;
			Version = new JPDBString();
			DocHeader = new JPDBShort();
			VolBlockHeader = new JPDBShort();
			DiskId = new JPDBShort();
			OldVolumeId = new JPDBShort();
			oAppName = new JPDBString();
			oSMSType = new JPDBShort();
			oIsEncrypt = new JPDBChar();
			oActualDocSize = new JPDBInteger();
			oFileExt = new JPDBString();
			oFileType = new JPDBString();
			createdDate = new JPDBString();

			try {
				JtsIsrvr
						.NGOISGetDocument(cabinetName, VolumeId, SiteId,
								DocIndex, UserIndex, oDocOnRemoteSite,
								oVolBlockId, oVolBlockPath, oDocOffset,
								oDocSize, oSiteName, oRemoteSiteId,
								oRemoteSiteAdd, oRemotePortId, Version,
								DocHeader, VolBlockHeader, DiskId,
								OldVolumeId, oAppName, oSQLStat, oSMSType,
								oIsEncrypt, oActualDocSize, oFileExt,oFileType,createdDate);
				// A non-zero SQL status is a server-side failure reported through the
				// out-parameter, not an exception. The code and message are passed through
				// unchanged.
				if (oSQLStat.value != 0) {
					CPISGeneral
							.ErrorLog_MT(2, oSQLStat.value, Operation,
									oSQLStat.errorMsg,false,null);
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = NGOISGetDocument failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>" + " <SQLStat>" + oSQLStat.value + "</SQLStat>");
					}
					message="GetPage_MT : " + oSQLStat.errorMsg;
					if (JtsCloseConFlag == true) {
						JtsIsrvr.NGOCloseConnection();
					}
					throw new JPISException(oSQLStat.value,message);
				}
			} catch (JtsException Excep) {
				JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, Operation,
						Excep.errorMsg, false, null, Excep);
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = NGOISGetDocument failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>" + " <JtsCode>" + JtsCode + "</JtsCode>");
				}
				message="GetPage_MT : " + Excep.errorMsg;
				if (JtsCloseConFlag == true) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(JtsCode,message);
			}

			JPDBString siteName = new JPDBString();
			JPDBShort homeSite = new JPDBShort();
			JPDBString volumeName = new JPDBString();
			JPDBShort volBlockSize = new JPDBShort();
			JPDBChar repType = new JPDBChar();
			JPDBString volBlockPath = new JPDBString();
			JPDBChar volEncrFlag = new JPDBChar();
			JPDBString encrKey = new JPDBString();
			JPDBString passwordAlgorithm = new JPDBString();
			JPDBString oEncrServiceClass = new JPDBString();
			JPDBString oneDocumentPerPNFileFlag = new JPDBString();
			JPDBString oneFormat = new JPDBString();

			// The volume attributes supply oneDocumentPerPNFileFlag and oneFormat, which are
			// needed for the offset rule below and for the page readers.
			JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId,
					homeSite, siteName, volumeName, volBlockSize, repType,
					volBlockPath, oSQLStat, volEncrFlag, passwordAlgorithm,
					encrKey, oEncrServiceClass, oneDocumentPerPNFileFlag,oneFormat);
			// The log and message here are labelled GetDocInFile_MT rather than GetPage_MT, so
			// search for that name when tracing this failure.
			if (oSQLStat.value != 0) {
				CPISGeneral
						.ErrorLog_MT(2, oSQLStat.value, "GetDocInFile_MT",
								oSQLStat.errorMsg,false,null);
				message=" GetDocInFile_MT : " + oSQLStat.errorMsg;
				if (JtsCloseConFlag == true) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(oSQLStat.value,message);
			}
			
			// For SMS type 1 with file type V or U, or when the volume stores one document per
			// file, the stored offset already points at the data; otherwise the document header is
			// skipped. For example, offset 4096 with a 64-byte header becomes 4160.
			if(oSMSType.value == 1 && (("V").equals(oFileType.value) || ("U").equals(oFileType.value) || oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")))
			{
				//do not increment docOffset.	
			}
			else
			{
				oDocOffset.value += DocHeader.value;
			}
			ReadSize = oDocSize.value;
			IsEncrypt = oIsEncrypt.value;
			ActualDocSize = oActualDocSize.value;
			
			
			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = After NGOISGetDocument:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>");
			}
			
			// Only 'Y' or 'y' marks a document as encrypted; any other value, including an unset
			// char, reads the page directly from storage.
			if (IsEncrypt != 'Y' && IsEncrypt != 'y') {
				try {
					BError = false;
					short port = 0;
					String tempstr1 = CImageServer.readIniForSMS("SMSIp",
							oRemoteSiteId.value, cabinetName);
					String tempstr2 = CImageServer.readIniForSMS("SMSPort",
							oRemoteSiteId.value, cabinetName);
					
					try
					{
					// The port is parsed before the emptiness checks, so an empty SMSPort also
					// sets BError.
					port = Short.parseShort(tempstr2);
					}
				catch (NumberFormatException e)
				{
					BError = true;
				}
				time4=System.currentTimeMillis();
				
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = Before ISGetPage_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>");
				}
					// If no SMS IP or port is configured for the remote site, or the port is not a
					// valid short, the location returned by the Transaction Server is used.
					// Otherwise the configured SMS endpoint overrides it. A port above 32767 fails
					// parseShort and falls back too.
					if (tempstr1.equalsIgnoreCase("")	|| tempstr2.equalsIgnoreCase("") || BError == true) {
						// An application type other than tif, tiff or pdf matches no branch, so
						// Buf is left untouched and the method returns normally.
						if (oAppName.value.equalsIgnoreCase("tif")
								|| oAppName.value.equalsIgnoreCase("tiff")) {
							CPISIOInterface.ISGetPage_MT(IsIndex,
									oRemoteSiteId.value, oRemoteSiteAdd.value,
									oRemotePortId.value, oVolBlockId.value,
									oVolBlockPath.value, ReadSize,
									oDocOffset.value, PageNumber, Buf,
									OldVolumeId.value, DiskId.value,
									Version.value, cabinetName, oSMSType.value,
									JtsIsrvr,oneDocumentPerPNFileFlag,oneFormat,createdDate);
						} else if (oAppName.value.equalsIgnoreCase("pdf")) {
							CPISIOInterface.ISGetPdfPage_MT(IsIndex,
									oRemoteSiteId.value, oRemoteSiteAdd.value,
									oRemotePortId.value, oVolBlockId.value,
									oVolBlockPath.value, ReadSize,
									oDocOffset.value, PageNumber, Buf,
									OldVolumeId.value, DiskId.value,
									Version.value, cabinetName, oSMSType.value,
									JtsIsrvr,oneDocumentPerPNFileFlag,oneFormat,createdDate);
						}
					} else {
						CPISGeneral.ErrorLog(6, 0, "RegisterConnection",
								"Connecting to SMS using IP:" + tempstr1
										+ ": Port :" + port + ":");
						// Cabinet name is set as shared context before the SMS-endpoint variants,
						// which take no cabinetName argument.
						JPISCabinetName.setCabinetName(cabinetName);
						if (oAppName.value.equalsIgnoreCase("tif")
								|| oAppName.value.equalsIgnoreCase("tiff")) {
							CPISIOInterface.ISGetPage_MT(IsIndex,
									oRemoteSiteId.value, tempstr1, port,
									oVolBlockId.value, oVolBlockPath.value,
									ReadSize, oDocOffset.value, PageNumber,
									Buf, OldVolumeId.value, DiskId.value,
									Version.value,oneDocumentPerPNFileFlag,oneFormat,createdDate);
						} else if (oAppName.value.equalsIgnoreCase("pdf")) {
							CPISIOInterface.ISGetPdfPage_MT(IsIndex,
									oRemoteSiteId.value, tempstr1, port,
									oVolBlockId.value, oVolBlockPath.value,
									ReadSize, oDocOffset.value, PageNumber,
									Buf, OldVolumeId.value, DiskId.value,
									Version.value,oneDocumentPerPNFileFlag,oneFormat,createdDate);
						}
					}
					
					time5=System.currentTimeMillis();
					
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = After ISGetPage_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>" + " <AppName>" + oAppName.value + "</AppName>");
					}

				} catch (JPISException ISExcep) {
					if(CImageServer.IsDebugLogEnabled) {
			            CImageServer.writeImageServerDebugLog(cabinetName, "GetPage_MT = ISGetPage_MT failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>" + " <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
					}
					if (JtsCloseConFlag == true) {
						JtsIsrvr.NGOCloseConnection();
					}
					throw ISExcep;
				}
			} else {
				// Temp file names depend only on CacheDir and DocIndex, so two concurrent requests
				// for the same document share and may overwrite or delete each other's
				// Etemp_/Dtemp_ files.
				EFileName = new StringBuilder(
						CImageServer.CacheDir.getAbsolutePath())
						.append(System.getProperty("file.separator"))
						.append("Etemp_").append(DocIndex).toString();
				DFileName = new StringBuilder(
						CImageServer.CacheDir.getAbsolutePath())
						.append(System.getProperty("file.separator"))
						.append("Dtemp_").append(DocIndex).toString();
				try {
					BError = false;
					short port = 0;
					String tempstr1 = CImageServer.readIniForSMS("SMSIp",
							oRemoteSiteId.value, cabinetName);
					String tempstr2 = CImageServer.readIniForSMS("SMSPort",
							oRemoteSiteId.value, cabinetName);
					
					try
					{
					port = Short.parseShort(tempstr2);
					}
				catch (NumberFormatException e)
				{
					BError = true;
				}

					// On the encrypted path the whole stored document is copied to EFileName
					// first; the page is extracted only after decryption.
					if (tempstr1.equalsIgnoreCase("")
							|| tempstr2.equalsIgnoreCase("") || BError == true) {
						CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex,
								oRemoteSiteId.value, oRemoteSiteAdd.value,
								oRemotePortId.value, oVolBlockId.value,
								oVolBlockPath.value, ReadSize,
								oDocOffset.value, EFileName, OldVolumeId.value,
								DiskId.value, Version.value, cabinetName,
								oSMSType.value, JtsIsrvr,DocIndex,oFileExt.value,oFileType.value,oneDocumentPerPNFileFlag,oneFormat,createdDate);
					} else {
						CPISGeneral.ErrorLog(6, 0, "RegisterConnection",
								"Connecting to SMS using IP:" + tempstr1
										+ ": Port :" + port + ":");
						// The configured-SMS variant takes oneFormat and createdDate as plain
						// values and no JtsIsrvr, unlike the fallback call.
						CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex,
								oRemoteSiteId.value, tempstr1,
								port, oVolBlockId.value,
								oVolBlockPath.value, ReadSize,
								oDocOffset.value, EFileName, OldVolumeId.value,
								DiskId.value, Version.value, oneFormat.value,createdDate.value,cabinetName);
					}
				} catch (JPISException ISExcep) {
				
					
					if(CImageServer.IsDebugLogEnabled) {
			            CImageServer.writeImageServerDebugLog(cabinetName, "GetPage_MT = ISGetPage_MT failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>" + " <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
					}
					if (JtsCloseConFlag == true) {
						JtsIsrvr.NGOCloseConnection();
					}
					throw ISExcep;
				}

				oSiteName = new JPDBString();
				JPDBShort oHomeSite = new JPDBShort();
				JPDBString oVolumeName = new JPDBString();
				JPDBShort oVolBlockSize = new JPDBShort();
				JPDBChar oRepType = new JPDBChar();
				oVolBlockPath = new JPDBString();
				JPDBChar oVolEncrFlag = new JPDBChar();
				JPDBString oEncrSecret = new JPDBString();
				JPDBString oSecretWordAlgorithm = new JPDBString();

				try {
					// Volume attributes are fetched again to obtain the secret, algorithm and
					// service class. The earlier call's results are not reused.
					JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId,
							oHomeSite, oSiteName, oVolumeName,
							oVolBlockSize, oRepType, oVolBlockPath,
							oSQLStat, oVolEncrFlag, oSecretWordAlgorithm,
							oEncrSecret, oEncrServiceClass, oneDocumentPerPNFileFlag,oneFormat);
					if (oSQLStat.value != 0) {
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
								Operation, oSQLStat.errorMsg,false,null);
						message=" GetPage_MT : " + oSQLStat.errorMsg;
						if (JtsCloseConFlag == true) {
							JtsIsrvr.NGOCloseConnection();
						}
						throw new JPISException(oSQLStat.value,message);
					}
					EncrKey = oEncrSecret.value;
					SecretWordAlgorithm = oSecretWordAlgorithm.value;
					EncrServiceClass = oEncrServiceClass.value;
				} catch (JtsException Excep) {
					JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, Operation,
							Excep.errorMsg, false, null, Excep);
					message=" GetPage_MT : " + Excep.errorMsg;
					if (JtsCloseConFlag == true) {
						JtsIsrvr.NGOCloseConnection();
					}
					throw new JPISException(JtsCode,message);
				}

				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = Before DecryptDoc_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>");
				}

				try {
					JPISCabinetName.setCabinetName(cabinetName);


					// A non-empty service class name from the volume attributes selects a
					// pluggable ISEncryptionService loaded by reflection. Otherwise the built-in
					// decryption runs with the volume's algorithm and key.
					if(EncrServiceClass != null && !"".equals(EncrServiceClass)) {
						try{
							Class customEncryClass = Class.forName(EncrServiceClass);
							// The class must have an accessible no-argument constructor and
							// implement ISEncryptionService; a failed cast lands in the generic
							// Exception handler below.
							ISEncryptionService obj=(ISEncryptionService)customEncryClass.newInstance();
							obj.decryptDoc(EFileName,DFileName,UserIndex);
						} 
						catch (ClassNotFoundException cnfe){
							CPISGeneral.ErrorLog_MT(3,-6001, Operation, "Custom Encrypted Class not found.",false,null, cnfe);
							message="GetPage_MT : Custom Encrypted Class not found.";
							throw new JPISException(-6001,message);
						} 
						catch( IllegalAccessException iae){
							CPISGeneral.ErrorLog_MT(3,-6001, Operation, "Not able to access Custom Encryption.",false,null, iae);
							message="GetPage_MT : Not able to access Custom Encryption.";
							throw new JPISException(-6001,message);
						} 
						catch( IllegalArgumentException iaex){
							CPISGeneral.ErrorLog_MT(3,-6001, Operation, "Illegal argument in custom encryption method.",false,null, iaex);
							message="GetPage_MT : Illegal argument in custom encryption method.";
							throw new JPISException(-6001,message);
						}
						catch( Exception e){
							String Message = e.getMessage();
							CPISGeneral.ErrorLog_MT(4, -7000, Operation, Message,false,null,e);
							message="GetPage_MT : " + Message;
							throw new JPISException(-7000,message);
						}
					} else {
						CPISSecureTxn.DecryptDoc_MT(EFileName, SecretWordAlgorithm, EncrKey, DFileName);
					}
				} catch (JPISException ISExcep) {
					if (JtsCloseConFlag == true) {
						JtsIsrvr.NGOCloseConnection();
					}
					throw ISExcep;
				}

				try {
					if (oAppName.value.equalsIgnoreCase("tif")
							|| oAppName.value.equalsIgnoreCase("tiff")) {
						Tif6.retrieveTif6Page(DFileName, PageNumber, Buf);
					} else if (oAppName.value.equalsIgnoreCase("pdf")) {
						// The buffer is sized from the actual (decrypted) document size, not
						// ReadSize, which counts the stored encrypted bytes. readFully throws
						// EOFException if the decrypted file is shorter than this.
						byte[] data = new byte[ActualDocSize];
						DataInputStream inputStream = new DataInputStream(
								new FileInputStream(DFileName));
						// skipBytes(0) does nothing; reading starts at the beginning of the
						// decrypted file.
						inputStream.skipBytes(0);
						inputStream.readFully(data);
						inputStream.close();
						new PDF();
						PDF.extractPage(data, null, PageNumber, Buf);
					}
				} catch (NGIMException e) {
					// NGIM error -7372 is swallowed, so the method returns with whatever Buf
					// holds; any other imaging error becomes -6012.
					if (e.getErrorCode() != -7372)
					{
						CPISGeneral.ErrorLog_MT(-6012,-6012, Operation, " NGIMException occurred while fetching page : " + e.getMessage(),false,null,e);
						message="GetPage_MT : NGIMException occurred while fetching page : " + e.getMessage();
						throw new JPISException(-6012,message);
						
					}
				}

			}
			
			endtime=System.currentTimeMillis();
			
			if(CImageServer.ISPACKTIMELOG)
			{
				// time6 is never assigned in this method, so its two intervals use whatever value
				// another call or its default of 0 left. The timestamps are static fields shared
				// by all threads, so concurrent calls mix their values.
				String TimeMessage = "Time taken by DocIndex: " + DocIndex + " in GetPage_MT\t\t" + (time2 - time1) + "\t" + (time3 - time2) + "\t" + (time4 - time3) + "\t" + (time5 - time4) + "\t" + (time6 - time5) + "\t" + (endtime - time6)	 + "\tTotal Time : " + (endtime - time1);
			
				CPISGeneral.ErrorLog_MT(0,0,Operation,TimeMessage,false,null);
			}
			

			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = Before returning from GetPage_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>" + " <PageNumber>" + PageNumber + "</PageNumber>");
			}

			if (JtsCloseConFlag == true) {
				// Closed only when this method opened the connection itself; a caller-supplied
				// JtsCon is left open for the caller to reuse or close.
				JtsIsrvr.NGOCloseConnection();
			}
		} catch (java.lang.Exception e) {
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, Operation
					+ "/Exception", e.getMessage(), false, null, e);
			message=Operation + "/Exception : " + e.getMessage();
			if (JtsCloseConFlag == true) {
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode,message);
		} catch (java.lang.Error er) {
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, Operation
					+ "/Error", er.getMessage(), false, null, er);
			message=Operation + "/Error : " + er.getMessage();
			if (JtsCloseConFlag == true) {
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode,message);
		} finally {
			File hFile;
			if (EFileName != null) {
				hFile = new File(EFileName);
				if (hFile.exists())
					hFile.delete();
			}
			if (DFileName != null) {
				hFile = new File(DFileName);
				if (hFile.exists())
					hFile.delete();
			}
		}

	}



	// These variables are used for calculating the time taken by each
	// step of the function. The timings are logged when ISPACKTIMELOG is enabled.


	/**
	 * This function is used to get the document inputFile.
	 *
	 * @param JtsCon JTS Object
	 * @param JtsAddress Server address of JTS
	 * @param PortId Port Id
	 * @param cabinetName cabinet name
	 * @param SiteId SiteId where the document is placed
	 * @param VolumeId VolumeId where the document is placed
	 * @param DocIndex DocIndex of the document
	 * @param UserIndex UserIndex of the user
	 * @param userDbId UserDbId of the user 
	 * @param oSiteName Name of the site where the document is placed.
	 * @param NewIsIndex ISIndex object passed on to the remote document fetch
	 * @param accessDetails access details used to validate the session
	 * @param BucketName bucket name (not used)
	 * @throws JPISException 
	 */
	public static void GetFileFromUrl( JtsConnection JtsCon,
										  String JtsAddress,
										  short PortId,
										  String cabinetName,
										  short SiteId,
										  short VolumeId,
										  int DocIndex,
										  String UserIndex,
										  String userDbId,
										  JPDBString oSiteName,
										  JPISIsIndex NewIsIndex,
										  String accessDetails,
										  String BucketName) throws JPISException
	{
		time1 = System.currentTimeMillis();

		if (CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog(cabinetName, "GetDocInFile_MT = After entering GetDocInFile_MT:\r\n" +
					"\t<VolumeId>" + VolumeId + "</VolumeId> " +
					"<SiteId>" + SiteId + "</SiteId> "+
					"<DocIndex>" + DocIndex + "</DocIndex>");
		}
		// local variable declaration
		JtsImgSrvr JtsIsrvr = null;
		JPISIsIndex IsIndex = new JPISIsIndex ( );

		boolean JtsCloseConFlag = false;

		String message = null;	/*Error Message for the exception*/

		/*dummy assignment for JTS default encoding*/
		String ISEncoding = CImageServer.ISEncoding;

		String SecretWordAlgorithm = null,EncrKey= null;
		String EFileName = null;
		String DFileName = null;

		String EncrServiceClass = null;

		FileInputStream fin = null;

		/**
		 *  ** Starting of try ** *
		 */
		try
		{

			/*validation of the input parameters*/

			/*if invalid con object then return error */
			if(JtsCon == null && JtsAddress == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocInFile_MT",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message="GetDocInFile_MT : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			/*if invalid port Id then report the error*/
			if(PortId < 0 || PortId > 0xFFFF)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocInFile_MT",
								"Invalid PortId specified.", false, null);
				message="GetDocInFile_MT : "+"Invalid PortId : "+PortId+" specified.";
				throw new JPISException(-6001, message);
			}

			/*if invalid cabinet name then report the error*/
			if(cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocInFile_MT",
								"Invalid cabinet name specified.", false, null);
				message="GetDocInFile_MT : "+"Invalid cabinetName : "+ cabinetName +" specified.";
				throw new JPISException(-6001, message);
			}

			/**
			 * Cabinet Name is stored in JPISCabinetName  class so that even if it is not
			 * passed in the arguments it can be known from the class
			 */
			JPISCabinetName.setCabinetName(cabinetName);


			/*Input Parameter Validations*/
			/*
			 * 1. Input Parameter For VolumeId: invalid then report the error
			 * 2. Input Parameter For SiteId: invalid then report the error
			 * 3. Input Parameter For DocIndex: invalid then report the error
			 * 4.Output Parameter For SiteName:NULL then report the error
			 */

			/*VolumeId Validations */
			if ( VolumeId <= 0 )
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocInFile_MT",
						"Invalid VolumeId specified.", false, null);
				message="GetDocInFile_MT : "+"Invalid VolumeId : "+ VolumeId +" specified.";
				throw new JPISException(-6001, message);
			}

			/*SiteId Validations */
			if ( SiteId <= 0 )
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocInFile_MT",
						"Invalid SiteId specified.", false, null);
				message="GetDocInFile_MT : "+"Invalid SiteId : "+SiteId+" specified.";
				throw new JPISException(-6001, message);
			}


			/*Convert the NULL UserIndex to ""*/
			if ( UserIndex == null )
			{
				UserIndex = new String ( "" );
			}


			/*DocIndex Validation */
			if ( DocIndex < 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocInFile_MT",
						"Invalid DocIndex specified.", false, null);
				message="GetDocInFile_MT : "+"Invalid DocIndex : "+ DocIndex +" specified.";
				throw new JPISException(-6001, message);
			}


			/* Validation For Output Parameter For SiteName */
			if(oSiteName==null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocInFile_MT",
						"Invalid Output Parameter For SiteName:NULL specified.", false, null);
				message="GetDocInFile_MT : "+"Invalid Output Parameter For SiteName: "+oSiteName+"specified .";
				throw new JPISException(-6001, message);
			}

			/**
			* If JTS Connection is not specified the create the JTS COnnection
			* Creation of JTS Connection
			*/

			time2 = System.currentTimeMillis();

			if (CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName, "GetDocInFile_MT = Before making JTSConnection:\r\n" +
						"\t<VolumeId>" + VolumeId + "</VolumeId> " +
						"<SiteId>" + SiteId + "</SiteId> "+
						"<DocIndex>" + DocIndex + "</DocIndex>");
			}
			/*Registering the JTS connection from the cabinet's application server settings*/
			if ( CImageServer.ISReadIni == true && CImageServer.CabAppServer.get (cabinetName) != null )
			{
			try
			{
				String pURL = null;
				String inContext = null;
				String lookupBean = null;
				String urlPackage = null;
				String partition = null;

				Properties env = new Properties();

				// The Properties created just above is replaced by the cabinet's stored entry;
				// only that entry's values are used.
				env = (Properties)CImageServer.CabAppServer.get(cabinetName);

				// Each JNDI setting is encoded with encodeForLDAP before it is used for the
				// lookup.
				pURL = encodeForLDAP(env.getProperty("PROVIDER_URL"));
				inContext = encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY"));
				lookupBean = encodeForLDAP(env.getProperty("LOOKUP_BEAN"));
				urlPackage = encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX"));
				partition = encodeForLDAP(env.getProperty("PARTITION_NAME"));

				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "GetDocInFile_MT = Registered JTS Conection :\r\n"
							+"\t<PROVIDER_URL>" + pURL + "</PROVIDER_URL> "
							+ "<INITIAL_CONTEXT_FACTORY>" + inContext + "</INITIAL_CONTEXT_FACTORY> "
							+ "<LOOKUP_BEAN>" + lookupBean + "</LOOKUP_BEAN> ");
				}


				JtsIsrvr = new JtsImgSrvr (ISEncoding);
				JtsIsrvr.NGOConnectToServer(pURL,inContext,lookupBean,urlPackage, partition);
				// The flag records that this method opened the connection and must close it; a
				// connection passed in by the caller is never closed here.
				JtsCloseConFlag = true;


			}catch ( JtsException JtsExcep )
			{
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();

				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "GetDocInFile_MT = JTSConnection failed:\r\n" +
							"\t<VolumeId>" + VolumeId + "</VolumeId> " +
							"<SiteId>" + SiteId + "</SiteId> "+
							"<DocIndex>" + DocIndex + "</DocIndex> " +
							"<JtsCode>" + JtsCode + "</JtsCode>");
				}
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocInFile_MT",
						JtsExcep.errorMsg ,false, null, JtsExcep);
				message = "GetDocInFile_MT : " + JtsExcep.errorMsg;
				throw new JPISException(JtsCode, message);
			}
			}else if (CImageServer.IsJNDI)
			{
			try{
				JtsIsrvr = new JtsImgSrvr (ISEncoding);
				JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
				JtsCloseConFlag = true;

			}catch ( JtsException JtsExcep )
			{
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();

				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "GetDocInFile_MT = JTSConnection failed:\r\n" +
							"\t<VolumeId>" + VolumeId + "</VolumeId> " +
							"<SiteId>" + SiteId + "</SiteId> "+
							"<DocIndex>" + DocIndex + "</DocIndex> " +
							"<JtsCode>" + JtsCode + "</JtsCode>");
				}
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocInFile_MT",
						JtsExcep.errorMsg ,false, null, JtsExcep);
				message = "GetDocInFile_MT : " + JtsExcep.errorMsg;
				throw new JPISException(JtsCode, message);
			}
			}
			else if ( JtsCon == null )
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr (ISEncoding);
					JtsIsrvr.NGOConnectToServer (JtsAddress, PortId, 0);
					JtsCloseConFlag = true;

				}catch ( JtsException JtsExcep )
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();

					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName, "GetDocInFile_MT = JTSConnection failed:\r\n" +
								"\t<VolumeId>" + VolumeId + "</VolumeId> " +
								"<SiteId>" + SiteId + "</SiteId> "+
								"<DocIndex>" + DocIndex + "</DocIndex> " +
								"<JtsCode>" + JtsCode + "</JtsCode>");
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocInFile_MT",
							JtsExcep.errorMsg ,false, null, JtsExcep);
					message = "GetDocInFile_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}else
			{
				// A caller-supplied connection is wrapped, not reopened, and JtsCloseConFlag stays
				// false so it is left open on return.
				JtsIsrvr = new JtsImgSrvr (JtsCon,ISEncoding);
			}

			if (CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName, "GetDocInFile_MT = After JTSConnection and before NGOISGetDocument:\r\n" +
						"\t<VolumeId>" + VolumeId + "</VolumeId> " +
						"<SiteId>" + SiteId + "</SiteId> "+
						"<DocIndex>" + DocIndex + "</DocIndex>");
			}
			JPDBInteger oDocOnRemoteSite = new JPDBInteger(),
				oVolBlockId = new JPDBInteger(),
				oDocOffset	= new JPDBInteger(),
				oDocSize = new JPDBInteger(),
				oSQLStat = new JPDBInteger(),
				oActualDocSize = new JPDBInteger();

			JPDBShort   oRemoteSiteId = new JPDBShort (), oRemotePortId = new JPDBShort ();

			JPDBString oRemoteSiteAdd = new JPDBString (),
						oVolBlockPath = new JPDBString (),
						oFileType= new JPDBString(),
						oFileExt = new JPDBString();


			IsIndex.m_sVolumeId = VolumeId;
			IsIndex.m_nDocIndex = DocIndex;

			String password = "";

			JPDBString Version = new JPDBString ();
			JPDBShort DocHeader = new JPDBShort(),
						VolBlockHeader = new JPDBShort(),
						DiskId = new JPDBShort(),
						OldVolumeId = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort ();
			JPDBChar oIsEncrypt = new JPDBChar ();

			JPDBString Status   = new JPDBString();

			time3 = System.currentTimeMillis();
			//Validate the session and fetch the document location
			try
			{
				// An empty string is sent in place of null access details.
				if (accessDetails == null)
				{
					accessDetails = "";
				}
				
				//Check for JTS Login Credentials
				JtsIsrvr.NGOValidateUserForSession(cabinetName, ""+userDbId, password, oSQLStat, Status, accessDetails);				
				if(CImageServer.IsDebugLogEnabled)
					{
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = After connecting JTS and after NGOValidateUserForSession call:\r\n" +
							"\t<VolumeId>" + VolumeId + "</VolumeId>");
					}
				// A non-zero SQL status means the session check failed, and the document is not
				// looked up.
				if ( oSQLStat.value != 0 )
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocumentToS3_MT", oSQLStat.errorMsg, false, null);
					message = " AddDocumentToS3_MT : " + oSQLStat.errorMsg;
					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection ( );
					}
					throw new JPISException(oSQLStat.value, message);
					
				}
				
				JPDBString createdDate=new JPDBString();
				
				JtsIsrvr.NGOISGetDocument ( cabinetName, VolumeId, SiteId, DocIndex, UserIndex,
						oDocOnRemoteSite, oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oSiteName,
						oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, Version, DocHeader, VolBlockHeader, DiskId, OldVolumeId, oSQLStat, oSMSType, oIsEncrypt, oActualDocSize, oFileExt, oFileType, createdDate);

				// Both the server call throwing JtsException and a non-zero SQL status stop the
				// fetch.
				if ( oSQLStat.value != 0 )
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocInFile_MT",
																								oSQLStat.errorMsg, false, null);

					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName, "GetDocInFile_MT = NGOISGetDocument failed:\r\n" +
								"\t<VolumeId>" + VolumeId + "</VolumeId> " +
								"<SiteId>" + SiteId + "</SiteId> "+
								"<DocIndex>" + DocIndex + "</DocIndex> " +
								"<SQLStat>" + oSQLStat.value + "</SQLStat>");
					}

					message="GetDocInFile_MT : " + oSQLStat.errorMsg;

					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection ( );
					}
					throw new JPISException(oSQLStat.value, message);


				}
			}catch ( JtsException Excep )
			{
 				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocInFile_MT",
															Excep.errorMsg ,false, null, Excep);

				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "GetDocInFile_MT = NGOISGetDocument failed:\r\n" +
							"\t<VolumeId>" + VolumeId + "</VolumeId> " +
							"<SiteId>" + SiteId + "</SiteId> "+
							"<DocIndex>" + DocIndex + "</DocIndex> " +
							"<JtsCode>" + JtsCode + "</JtsCode>");
				}
				message = "GetDocInFile_MT : " + Excep.errorMsg;

				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection ( );
				}
				throw new JPISException(JtsCode, message);
			}

			time4 = System.currentTimeMillis();

			if (CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName, "GetDocInFile_MT = After NGOISGetDocument:\r\n" +
						"\t<VolumeId>" + VolumeId + "</VolumeId> " +
						"<SiteId>" + SiteId + "</SiteId> "+
						"<DocIndex>" + DocIndex + "</DocIndex>");
			}

			JPDBString siteName = new JPDBString();
			JPDBShort homeSite = new JPDBShort();
			JPDBString volumeName = new JPDBString();
			JPDBShort volBlockSize = new JPDBShort();
			JPDBChar repType = new JPDBChar();
			JPDBString volBlockPath = new JPDBString();

			JPDBChar volEncrFlag = new JPDBChar() ;
			JPDBString encrKey = new JPDBString() ;
			JPDBString passwordAlgorithm = new JPDBString() ;
			JPDBString EncrService = new JPDBString();

			JPDBString oneDocumentPerPNFileFlag= new JPDBString();
			JPDBString oneFormat=new JPDBString();

			// Volume attributes are read for the one-document-per-file flag used below; oSQLStat
			// is reused, so its value here reflects only this call.
			JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, homeSite, siteName, volumeName, volBlockSize, repType, volBlockPath ,oSQLStat,
								volEncrFlag, passwordAlgorithm, encrKey ,EncrService ,oneDocumentPerPNFileFlag,oneFormat);
			if ( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocInFile_MT",
																						oSQLStat.errorMsg, false, null);
				message = " GetDocInFile_MT : " + oSQLStat.errorMsg;
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection ( );
				}
				throw new JPISException(oSQLStat.value, message);
			}

			// Skip the document header unless the document is stored in its own file
			if(oSMSType.value==1 && ("V".equals(oFileType.value) || "U".equals(oFileType.value) || oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")))
			{

			}
			else
			{
				// Unless the document sits in its own file (SMS type 1 with file type V or U, or
				// one document per file), the stored offset points at the document header, so the
				// header length is added to reach the content.
				oDocOffset.value += DocHeader.value;
			}

			int ReadSize = oDocSize.value;
			char IsEncrypt = oIsEncrypt.value;

			try
			{
				time5 = System.currentTimeMillis();
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "GetDocInFile_MT = Before ISGetRemoteDocInFile_MT:\r\n" +
							"\t<VolumeId>" + VolumeId + "</VolumeId> " +
							"<SiteId>" + SiteId + "</SiteId> "+
							"<DocIndex>" + DocIndex + "</DocIndex>");
				}
				/* Check if this document belongs to an encrypted volume then return error, currently volume encryption
				 * is not supported in this method
				 */
				if(IsEncrypt =='Y' || IsEncrypt =='y')
				{
					throw new JPISException(-6001,"Volume Encryption is not allowed in this method.");
				}
				
				// The remote fetch takes the offset adjusted above and the size from
				// NGOISGetDocument, so the order of those two steps matters.
				CPISIOInterface.ISGetRemoteDocInFile_MT ( IsIndex, oRemoteSiteId.value, oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, OldVolumeId.value, DiskId.value, Version.value, cabinetName, oSMSType.value , JtsIsrvr, DocIndex, oFileExt.value, oFileType.value,oneDocumentPerPNFileFlag,NewIsIndex );


				time6 = System.currentTimeMillis();

				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "GetDocInFile_MT = After ISGetRemoteDocInFile_MT:\r\n" +
							"\t<VolumeId>" + VolumeId + "</VolumeId> " +
							"<SiteId>" + SiteId + "</SiteId> "+
							"<DocIndex>" + DocIndex + "</DocIndex>");
				}
			}catch(JPISException ISExcep)
			{
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "GetDocInFile_MT = ISGetRemoteDocInFile_MT failed:\r\n" +
							"\t<VolumeId>" + VolumeId + "</VolumeId> " +
							"<SiteId>" + SiteId + "</SiteId> "+
							"<DocIndex>" + DocIndex + "</DocIndex> " +
							"<ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
				}
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection ( );
				}
				throw ISExcep;
			}

			endtime = System.currentTimeMillis();
			if(CImageServer.ISPACKTIMELOG==true) {
				// Columns are the time for each step in turn: validation, connecting, document
				// lookup, volume lookup and offset, remote fetch, and the rest, then the total.
				// For example, time1=1000 and endtime=1450 log a total of 450 ms.
				String TimeMessage = "Time taken by DocIndex: "+ DocIndex + " in GetDocInFile_MT" + "\t\t" + (time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(endtime-time6)+"\t"+"Total Time : " + (endtime-time1);
				CPISGeneral.ErrorLog_MT(0, 0, "GetDocInFile_MT", TimeMessage, false, null);
			}
			if (CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName, "GetDocInFile_MT = Before returning from GetDocInFile_MT:\r\n" +
						"\t<VolumeId>" + VolumeId + "</VolumeId> " +
						"<SiteId>" + SiteId + "</SiteId> "+
						"<DocIndex>" + DocIndex + "</DocIndex>");
			}

			/*If the connection was opened inside the function close it*/
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection ( );
			}

		/**
		 *  ** Catch and Final Block for try ** *
		 */
		}
		catch ( Exception e )
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocInFile_MT/" +
												"Exception", e.getMessage(), false, null,e );

			message = "GetDocInFile_MT/Exception : "+ e.getMessage();
			// Every exception raised inside the try, including the JPISException values thrown
			// above for bad input or server status, ends here and is rethrown with code -1000 and
			// the message prefixed.
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection ( );
			throw new JPISException(JtsCode, message);

		} catch (Error er)
		{
			// Errors such as OutOfMemoryError are also turned into a JPISException with code
			// -1000, so callers only ever see JPISException from this method.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocInFile_MT/" +
												"Error", er.getMessage(), false, null,er );

			message = "GetDocInFile_MT/Error : "+ er.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection ( );
			throw new JPISException(JtsCode, message);

		}
		finally
		{
			// EFileName and DFileName are never assigned in this method, so these deletions run
			// only if that changes.
			if ( EFileName != null )
			{

				File hFile = new File ( EFileName );
				if ( hFile.exists ( ) )
				{
				hFile.delete ( );
				}
			}

			if ( DFileName != null )
			{
				File hFile = new File ( DFileName );
				if ( hFile.exists ( ) )
				{
					hFile.delete ( );
				}
			}
		}
	}


	/**
	 * Timing marks are static, so every call to GetPage_MT overwrites them and all callers share
	 * one set; they feed only the optional time log near the end.
	 */

	/*
	 * Fetches a single page of a document from the image server: validates the input, opens the
	 * connection, retrieves the document and its volume details, decrypts if needed, and extracts
	 * the requested page into Buf.
	 */
	public static void GetPage_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short SiteId, short VolumeId, int DocIndex, String UserIndex, int PageNumber, String AppName, ByteArrayOutputStream Buf) throws JPISException
	{
		time1 = System.currentTimeMillis();
		if(CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = After entering GetPage_MT:\r\n"+"\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <PageNumber>" + PageNumber + "</PageNumber>");
		}
		JtsImgSrvr JtsIsrvr = null;
		JPISIsIndex IsIndex = new JPISIsIndex();
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;
		String SecretWordAlgorithm = null;
		String EncrKey = null;
		String EFileName = null;
		String DFileName = null;
		String EncrServiceClass = null;

		try
		{
			// At least one of an open connection or a server address is required; a port alone is
			// not enough.
			if(JtsCon == null && JtsAddress == null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001, "GetPage_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false, null);
				message = "GetPage_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}
			// Negative ports are rejected here.
			if(PortId < 0 || PortId > 65535)
			{
				CPISGeneral.ErrorLog_MT(3,-6001, "GetPage_MT", "Invalid PortId specified.", false, null);
				message = "GetPage_MT : Invalid PortId : " + PortId + " specified.";
				throw new JPISException(-6001, message);
			}
			if(cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001, "GetPage_MT", "Invalid cabinet name specified.", false, null);
				message = "GetPage_MT : Invalid cabinetName : " + cabinetName + " specified ";
				throw new JPISException(-6001, message);
			}
			// The cabinet name is recorded before the remaining checks and is recorded again just
			// before the volume server call.
			JPISCabinetName.setCabinetName(cabinetName);
			// VolumeId and SiteId must be positive, while DocIndex may be zero.
			if(VolumeId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001, "GetPage_MT", "Invalid VolumeId specified.", false, null);
				message = "GetPage_MT : Invalid VolumeId : " + VolumeId + " specified ";
				throw new JPISException(-6001, message);
			}
			if(SiteId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001, "GetPage_MT", "Invalid SiteId specified.", false, null);
				message = "GetPage_MT : Invalid SiteId : " + SiteId + " specified ";
				throw new JPISException(-6001, message);
			}
			// A missing user index becomes an empty string, so the later server and decryption
			// calls never receive null.
			if(UserIndex == null)
			{
				UserIndex = new String("");
			}
			if(DocIndex < 0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001, "GetPage_MT", "Invalid DocIndex specified.", false, null);
				message = "GetPage_MT : Invalid DocIndex : " + DocIndex + " specified ";
				throw new JPISException(-6001, message);
			}
			if(PageNumber <= 0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001, "GetPage_MT", "Page number requested is not valid. It should be greater than 0", false, null);
				message = "GetPage_MT : Page number requested is not valid. It should be greater than 0";
				throw new JPISException(-6001, message);
			}
			if(Buf == null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001, "GetPage_MT", "Invalid Output Parameter For Buf:NULL specified.", false, null);
				message = "GetPage_MT : Invalid Output Parameter For Buf: " + Buf + " specified ";
				throw new JPISException(-6001, message);
			}
			if(AppName == null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001, "GetPage_MT", "Invalid App name specified.", false, null);
				message = "GetPage_MT : Invalid AppName : " + AppName + " specified ";
				throw new JPISException(-6001, message);
			}
			time2 = System.currentTimeMillis();
			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = Before making JTS Conection:\r\n"+"\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <PageNumber>" + PageNumber + "</PageNumber>");
			}

			// The connection source is chosen in this order: per-cabinet settings from the ini,
			// then the global JNDI settings, then the address and port when no connection was
			// passed, and finally the caller's connection.
			if(CImageServer.ISReadIni && CImageServer.CabAppServer.get(cabinetName) != null)
			{
				try
				{
					String pURL, inContext, lookupBean, urlPackage, partition;

					Properties env = new Properties();
					env = (Properties)CImageServer.CabAppServer.get(cabinetName);

					// Each property value passes through encodeForLDAP before it is used for the
					// naming lookup.
					pURL = encodeForLDAP(env.getProperty("PROVIDER_URL"));
					inContext = encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY"));
					lookupBean = encodeForLDAP(env.getProperty("LOOKUP_BEAN"));
					urlPackage = encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX"));
					partition = encodeForLDAP(env.getProperty("PARTITION_NAME"));

					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = Registered JTS Conection :\r\n"+"\t<PROVIDER_URL>" + pURL + "</PROVIDER_URL> <INITIAL_CONTEXT_FACTORY>" + inContext + "</INITIAL_CONTEXT_FACTORY> <LOOKUP_BEAN>" + lookupBean + "</LOOKUP_BEAN> ");
					}

					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(pURL, inContext, lookupBean, urlPackage, partition);
					// The flag is set only when this method opened the connection itself, so it
					// closes only connections it owns.
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = JTS Conection (IsJNDI) failed:\r\n"+"\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <PageNumber>" + PageNumber + "</PageNumber> <JtsCode>" + JtsCode + "</JtsCode>");
					}
					CPISGeneral.ErrorLog_MT(5,JtsCode, "GetPage_MT", JtsExcep.errorMsg, false, null,JtsExcep);
					message = "GetPage_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else if(CImageServer.IsJNDI)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = JTS Conection (IsJNDI) failed:\r\n"+"\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <PageNumber>" + PageNumber + "</PageNumber> <JtsCode>" + JtsCode + "</JtsCode>");
					}
					CPISGeneral.ErrorLog_MT(5,JtsCode, "GetPage_MT", JtsExcep.errorMsg, false, null,JtsExcep);
					message = "GetPage_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else if(JtsCon == null)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = JTS Conection failed:\r\n"+"\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <PageNumber>" + PageNumber + "</PageNumber> <JtsCode>" + JtsCode + "</JtsCode>");
					}
					CPISGeneral.ErrorLog_MT(5,JtsCode, "GetPage_MT", JtsExcep.errorMsg, false, null,JtsExcep);
					message = "GetPage_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else
			{
				// A connection passed in by the caller is wrapped but never closed here, because
				// JtsCloseConFlag stays false.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}
			time3 = System.currentTimeMillis();
			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = After making JTS Conection and before NGOISGetDocument:\r\n"+"\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <PageNumber>" + PageNumber + "</PageNumber>");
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
			JPDBString oSiteName = new JPDBString();
			// IsIndex carries the volume and document ids into every volume server read below.
			IsIndex.m_sVolumeId = VolumeId;
			IsIndex.m_nDocIndex = DocIndex;

			JPDBString Version = new JPDBString();
			JPDBShort DocHeader = new JPDBShort();
			JPDBShort VolBlockHeader = new JPDBShort();
			JPDBShort DiskId = new JPDBShort();
			JPDBShort OldVolumeId = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort();
			JPDBChar oIsEncrypt = new JPDBChar();
			JPDBInteger oActualDocSize = new JPDBInteger();
			JPDBString oFileExt = new JPDBString();
			JPDBString oFileType = new JPDBString();
			JPDBString createdDate = new JPDBString();

			try
			{
				JtsIsrvr.NGOISGetDocument(cabinetName, VolumeId, SiteId, DocIndex, UserIndex, oDocOnRemoteSite, oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oSiteName, oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, Version, DocHeader, VolBlockHeader, DiskId, OldVolumeId, oSQLStat, oSMSType, oIsEncrypt, oActualDocSize, oFileExt, oFileType,createdDate);

				// Any non-zero SQL status from the server counts as failure, even when no
				// exception was thrown.
				if(oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value, "GetPage_MT", oSQLStat.errorMsg, false, null);
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = NGOISGetDocument failed:\r\n"+"\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <PageNumber>" + PageNumber + "</PageNumber> <SQLStat>" + oSQLStat.value + "</SQLStat>");
					}
					message = "GetPage_MT : " + oSQLStat.errorMsg;

					// close the connection
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}
			}

			catch(JtsException Excep)
			{

				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode, "GetPage_MT", Excep.errorMsg, false, null,Excep);
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = NGOISGetDocument failed:\r\n"+"\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <PageNumber>" + PageNumber + "</PageNumber> <JtsCode>" + JtsCode + "</JtsCode>");
				}
				message = "GetPage_MT : " + Excep.errorMsg;

				// close the connection
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
			}

			JPDBString siteName = new JPDBString();
			JPDBShort homeSite = new JPDBShort();
			JPDBString volumeName = new JPDBString();
			JPDBShort volBlockSize = new JPDBShort();
			JPDBChar repType = new JPDBChar();
			JPDBString volBlockPath = new JPDBString();
			JPDBChar volEncrFlag = new JPDBChar();
			JPDBString encrKey = new JPDBString();
			JPDBString passwordAlgorithm = new JPDBString();
			JPDBString oEncrServiceClass = new JPDBString();

			JPDBString oneDocumentPerPNFileFlag = new JPDBString();
			JPDBString oneFormat = new JPDBString();

			JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, homeSite, siteName, volumeName, volBlockSize, repType, volBlockPath, oSQLStat, volEncrFlag, passwordAlgorithm, encrKey, oEncrServiceClass, oneDocumentPerPNFileFlag, oneFormat);

			if(oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog_MT(2,oSQLStat.value, "GetDocInFile_MT", oSQLStat.errorMsg, false, null);
				message = " GetDocInFile_MT : " + oSQLStat.errorMsg;
				// close the connection
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(oSQLStat.value, message);
			}

		
			// The document header length is added to the offset except when the store type is 1
			// with file type "V" or "U" or one document per file, or when the volume stores a
			// single format. For example, offset 1000 with a 64-byte header makes the read start
			// at 1064.
			if(!((oSMSType.value == 1) && (("V".equals(oFileType.value)) || ("U".equals(oFileType.value)) || (oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")))) && !(oneFormat.value.equals("Y")))
			{
				// This must run after NGOISGetVolumeAttributes, because that call fills
				// oneDocumentPerPNFileFlag and oneFormat used in the test above.
				oDocOffset.value += DocHeader.value;
			}
			
			int ReadSize = oDocSize.value;
			char IsEncrypt = oIsEncrypt.value;
			int ActualDocSize = oActualDocSize.value;

			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = After NGOISGetDocument:\r\n"+"\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <PageNumber>" + PageNumber + "</PageNumber>");
			}
			// Only 'Y' or 'y' marks the document as encrypted; any other flag value, including an
			// unset one, takes the plain path that reads the page directly.
			if(!(IsEncrypt == 'Y' || IsEncrypt == 'y'))
			{
				try
				{
					boolean BError = false;
					short port = 0;
						// These ini lookups are keyed by the remote site id and cabinet, so a
						// per-site override replaces the server-reported volume server address.
						String tempstr1=CImageServer.readIniForSMS("SMSIp",oRemoteSiteId.value,cabinetName);
						String tempstr2=CImageServer.readIniForSMS("SMSPort",oRemoteSiteId.value,cabinetName);
						try
						{		
							// parseShort fails on an empty string or on a value outside
							// -32768..32767, such as 40000. BError then forces the fallback to the
							// remote address and port reported by NGOISGetDocument.
							port = Short.parseShort(tempstr2);
						}
						catch(NumberFormatException e)
						{
							BError = true;
						}

					time4 = System.currentTimeMillis();
					
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = Before ISGetPage_MT:\r\n"+"\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <PageNumber>" + PageNumber + "</PageNumber>");
					}
					
					// use the volume server address and port from the ini when both are valid
					if((!tempstr1.equalsIgnoreCase("")) && (!tempstr2.equalsIgnoreCase("")) && (!BError))
					{
					CPISGeneral.ErrorLog( 6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
											JPISCabinetName.setCabinetName(cabinetName);
											//call volume server functions to get page
											if(AppName.equalsIgnoreCase("tif") || AppName.equalsIgnoreCase("tiff"))
											{
												CPISIOInterface.ISGetPage_MT(IsIndex, oRemoteSiteId
												.value, tempstr1, port, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, PageNumber, Buf, OldVolumeId.value, DiskId.value, Version.value, oneDocumentPerPNFileFlag,oneFormat,createdDate);
											    }
											else if(AppName.equalsIgnoreCase("pdf"))
											{
												CPISIOInterface.ISGetPdfPage_MT(IsIndex, oRemoteSiteId
												.value, tempstr1, port, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, PageNumber, Buf, OldVolumeId.value, DiskId.value, Version.value, oneDocumentPerPNFileFlag,oneFormat,createdDate);
											    }
					}
					else
					{                            
						//call volume server functions to get page
						if(AppName.equalsIgnoreCase("tif") || AppName.equalsIgnoreCase("tiff"))
						{
							// The fallback call also passes the cabinet, store type and server
							// connection so the IO layer can work with the server-reported site.
							CPISIOInterface.ISGetPage_MT(IsIndex, oRemoteSiteId
							.value, oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, PageNumber, Buf, OldVolumeId.value, DiskId.value, Version.value, cabinetName, oSMSType.value, JtsIsrvr, oneDocumentPerPNFileFlag, oneFormat,createdDate);
						}
						else if(AppName.equalsIgnoreCase("pdf"))
						{
							CPISIOInterface.ISGetPdfPage_MT(IsIndex, oRemoteSiteId
							.value, oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, PageNumber, Buf, OldVolumeId.value, DiskId.value, Version.value, cabinetName, oSMSType.value, JtsIsrvr, oneDocumentPerPNFileFlag, oneFormat,createdDate);
						}
					}
					time5 = System.currentTimeMillis();
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = After ISGetPage_MT:\r\n"+"\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <PageNumber>" + PageNumber + "</PageNumber> <AppName>" + AppName + "</AppName>");
					}
				}
				catch(JPISException ISExcep)
				{
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = ISGetPage_MT failed:\r\n"+"\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <PageNumber>" + PageNumber + "</PageNumber> <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
					}
					// close the connection
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw ISExcep;
				}
			}
			else // encrypted document: fetch it into a temp file, decrypt it, then extract the page
			{
				// Temp file names depend only on DocIndex inside the cache directory. For example,
				// DocIndex 42 gives Etemp_42 for the fetched data and Dtemp_42 for the decrypted
				// data.
				EFileName = new StringBuilder(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append("Etemp_").append(DocIndex).toString();
				DFileName = new StringBuilder(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append("Dtemp_").append(DocIndex).toString();
				
					try
					{
						boolean BError = false;
						short port = 0;
					
						String tempstr1=CImageServer.readIniForSMS("SMSIp",oRemoteSiteId.value,cabinetName);
						String tempstr2=CImageServer.readIniForSMS("SMSPort",oRemoteSiteId.value,cabinetName);
						
						try
						{		
							port = Short.parseShort(tempstr2);
						}
						catch(NumberFormatException e)
						{
							BError = true;
						}
					
						if((!tempstr1.equalsIgnoreCase("")) && (!tempstr2.equalsIgnoreCase("")) && (!BError))
						{
													
							CPISGeneral.ErrorLog( 6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
													
											// The whole document is written to EFileName first,
											// since decryption needs the complete file before a
											// single page can be taken from it.
											CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId
											.value, tempstr1, port, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, EFileName, OldVolumeId.value, DiskId.value, Version.value,oneFormat.value,createdDate.value,cabinetName);
						}
						else
						{
							CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId
							.value, oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, EFileName, OldVolumeId.value, DiskId.value, Version.value, cabinetName, oSMSType.value, JtsIsrvr,DocIndex, oFileExt.value, oFileType.value, oneDocumentPerPNFileFlag, oneFormat,createdDate);
						}

					}
					catch(JPISException ISExcep)
					{
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = ISGetPage_MT failed:\r\n"+"\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <PageNumber>" + PageNumber + "</PageNumber> <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
						}
						// close the connection
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw ISExcep;
					}

				// Get volume attributes, as the secret word algorithm and key are needed for decryption
				oSiteName = new JPDBString();
				JPDBShort oHomeSite = new JPDBShort();
				JPDBString oVolumeName = new JPDBString();
				JPDBShort oVolBlockSize = new JPDBShort();
				JPDBChar oRepType = new JPDBChar();
				oVolBlockPath = new JPDBString();
				JPDBChar oVolEncrFlag = new JPDBChar();
				JPDBString oEncrSecret = new JPDBString();
				JPDBString oSecretWordAlgorithm = new JPDBString();

				try
				{
					// The volume attributes are fetched again because this call also supplies the
					// secret word algorithm, the key and the service class that decryption needs.
					JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite, oSiteName, oVolumeName, oVolBlockSize, oRepType, oVolBlockPath, oSQLStat, oVolEncrFlag, oSecretWordAlgorithm, oEncrSecret, oEncrServiceClass, oneDocumentPerPNFileFlag, oneFormat);

					if(oSQLStat.value != 0)
					{
						CPISGeneral.ErrorLog_MT(2,oSQLStat.value, "GetPage_MT", oSQLStat.errorMsg, false, null);

						message = " GetPage_MT : " + oSQLStat.errorMsg;
						// close the connection
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value, message);
					}
					EncrKey = oEncrSecret.value;
					SecretWordAlgorithm = oSecretWordAlgorithm.value;

					EncrServiceClass = oEncrServiceClass.value;
				}
				catch(JtsException Excep)
				{

					int JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode, "GetPage_MT", Excep.errorMsg, false, null,Excep);
					message = " GetPage_MT : " + Excep.errorMsg;

					// close the connection
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
				}

				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = Before DecryptDoc_MT:\r\n"+"\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <PageNumber>" + PageNumber + "</PageNumber>");
				}
				try
				{
					// A non-empty service class name switches decryption to that class. It must
					// implement ISEncryptionService and have an accessible no-argument
					// constructor. When the name is empty, the built-in DecryptDoc_MT is used with
					// the volume's algorithm and key.
					if(!(EncrServiceClass == null || "".equals(EncrServiceClass)))
					{
						// custom encryption service configured for the volume
						try
						{
							Class customEncryClass = Class.forName(EncrServiceClass);

							ISEncryptionService obj = (ISEncryptionService)customEncryClass.newInstance();
							obj.decryptDoc(EFileName, DFileName, UserIndex);
						}
						catch(ClassNotFoundException cnfe)
						{
							CPISGeneral.ErrorLog_MT(3,-6001, "GetPage_MT", "Custom Encrypted Class not found.", false, null, cnfe);
							message = "GetPage_MT : Custom Encrypted Class not found.";
							throw new JPISException(-6001, message);
						}
						catch(IllegalAccessException iae)
						{
							CPISGeneral.ErrorLog_MT(3,-6001, "GetPage_MT", "Not able to access Custom Encryption.", false, null, iae);
							message = "GetPage_MT : Not able to access Custom Encryption.";
							throw new JPISException(-6001, message);
						}
						catch(IllegalArgumentException iaex)
						{
							CPISGeneral.ErrorLog_MT(3,-6001, "GetPage_MT", "Illegal argument in custom encryption method.", false, null, iaex);
							message = "GetPage_MT : Illegal argument in custom encryption method.";
							throw new JPISException(-6001, message);
						}
						catch(Exception e)
						{
							String Message = e.getMessage();
							CPISGeneral.ErrorLog_MT( 4 ,-7000, "GetPage_MT", Message, false, null,e);
							message = "GetPage_MT : " + Message;
							throw new JPISException(-7000, message);
						}
					}
					else
					{
						CPISSecureTxn.DecryptDoc_MT(EFileName, SecretWordAlgorithm, EncrKey, DFileName);
					}
				}
				catch(JPISException ISExcep)
				{
					// close the connection
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw ISExcep;
				}

				//Now retrieve page from the DFileName
				try
				{
					if(AppName.equalsIgnoreCase("tif") || AppName.equalsIgnoreCase("tiff"))
					{
						// The page is cut from the decrypted temp file, not from Buf, because the
						// encrypted data cannot be parsed directly.
						Tif6.retrieveTif6Page(DFileName,PageNumber,Buf);
					}
					else if(AppName.equalsIgnoreCase("pdf"))
					{
						// The buffer is sized from the actual document size reported by the
						// server, not the stored read size, because the decrypted file holds the
						// original bytes. If the file is shorter, readFully throws.
						byte data[] = new byte[ActualDocSize];
						DataInputStream inputStream = new DataInputStream(new FileInputStream(DFileName));
						inputStream.skipBytes(0);
						inputStream.readFully(data);
						inputStream.close();
						new PDF();
						PDF.extractPage( data, null, PageNumber,Buf);
					}
				}
				catch(NGIMException e)
				{	
					CPISGeneral.ErrorLog_MT(-6012,-6012, "GetPage_MT", " NGIMException occurred while fetching page : " +e.getMessage(), false, null,e);
					message = "GetPage_MT : NGIMException occurred while fetching page : " +e.getMessage(); 
					throw new JPISException(-6012, message);
				}
			}
			endtime = System.currentTimeMillis();
			if(CImageServer.ISPACKTIMELOG)
			{
				// Each tab-separated figure is the time between two marks: validation, connecting,
				// fetching metadata, reading the page and the rest. For example, time1=100 and
				// time2=130 give 30 ms for validation.
				String TimeMessage = "Time taken by DocIndex: " + DocIndex + " in GetPage_MT" + "\t\t" + (time2 - time1) + "\t" + (time3 - time2) + "\t" + (time4 - time3) + "\t" + (time5 - time4) + "\t" + (time6 - time5) + "\t" + (endtime - time6) + "\t" + "Total Time : " + (endtime - time1);
				CPISGeneral.ErrorLog_MT(0,0, "GetPage_MT", TimeMessage, false, null);
			}
			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = Before returning from GetPage_MT:\r\n"+"\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <PageNumber>" + PageNumber + "</PageNumber>");
			}
			// close the connection
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
		}
		catch(Exception e)
		{
			// Any exception escaping the main block, including a JPISException raised above, is
			// logged and rethrown with code -1000 and the original message.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetPage_MT/Exception", e.getMessage(), false, null, e);
			message = "GetPage_MT/Exception : " + e.getMessage();
			// close the connection
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetPage_MT/Error", er.getMessage(), false, null, er);
			message = "GetPage_MT/Error : " + er.getMessage();
			// close the connection
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}
		finally
		{
			// Delete the temporary files created for an encrypted document
			if(EFileName != null)
			{
				File hFile = new File(EFileName);
				if(hFile.exists())
					hFile.delete();
			}

			if(DFileName != null)
			{
				File hFile = new File(DFileName);
				if(hFile.exists())
					hFile.delete();
			}
		}
	}


	/**
	 * These timing fields are static, so they are shared by every call and hold the values of
	 * whichever call wrote them last. The time log built from them near the end of GetPage_MT
	 * reads them as one set.
	 */
	public static void GetPage_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short SiteId, short VolumeId, int DocIndex, String UserIndex, int StartPageNumber, int EndPageNumber, ByteArrayOutputStream Buf)
			throws JPISException {
		time1 = System.currentTimeMillis();
		if(CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = After entering GetPage_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <StartPageNumber>"+StartPageNumber+"</StartPageNumber> <EndPageNumber>"+EndPageNumber+"</EndPageNumber>");
		}
		JtsImgSrvr JtsIsrvr = null;
		JPISIsIndex IsIndex = new JPISIsIndex();
		boolean JtsCloseConFlag = false;

		String message = null;
		String ISEncoding = CImageServer.ISEncoding;
		String SecretWordAlgorithm = null;
		String EncrKey = null;
		String EFileName = null, DFileName = null;

		FileInputStream fin = null;
		FileOutputStream fout = null;
		String EncrServiceClass = null; 
		try {
			/********************
			 * Check for Input
			 ****************************************************************************************************************************************************/

			if (JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message = "GetPage_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			// PortId is a short, so only negative values are rejected by this check.
			if (PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid PortId specified.", false, null);
				message = "GetPage_MT : Invalid PortId : " + PortId + " specified.";
				throw new JPISException(-6001, message);
			}

			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid cabinet name specified.", false, null);
				message = "GetPage_MT : Invalid cabinetName : " + cabinetName + " specified ";
				throw new JPISException(-6001, message);
			}
			// The cabinet name is recorded as soon as it is known to be non-null, before the
			// remaining checks run.
			JPISCabinetName.setCabinetName(cabinetName);
			if (VolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid VolumeId specified.", false, null);
				message = "GetPage_MT : Invalid VolumeId : " + VolumeId + " specified ";
				throw new JPISException(-6001, message);
			}

			if (SiteId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid SiteId specified.", false, null);
				message = "GetPage_MT : Invalid SiteId : " + SiteId + " specified ";
				throw new JPISException(-6001, message);
			}

			// A null user index is replaced by an empty string so that later calls always receive
			// a non-null value.
			if (UserIndex == null)
				UserIndex = new String("");

			if (DocIndex < 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid DocIndex specified.", false, null);
				message = "GetPage_MT : Invalid DocIndex : " + DocIndex + " specified ";
				throw new JPISException(-6001, message);
			}

			// Page numbers are 1-based, and the range must satisfy 1 <= StartPageNumber <=
			// EndPageNumber.
			if (StartPageNumber <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Start Page number requested is not valid. It should be greater than 0", false, null);
				message = "GetPage_MT : Start Page number requested is not valid. It should be greater than 0";
				throw new JPISException(-6001, message);
			}
			if (EndPageNumber <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "End Page number requested is not valid. It should be greater than 0", false, null);
				message = "GetPage_MT : End Page number requested is not valid. It should be greater than 0";
				throw new JPISException(-6001, message);
			}
			if (StartPageNumber > EndPageNumber) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Start Page can not greater than End Page", false, null);
				message = "GetPage_MT : Start Page can not greater than End Page";
				throw new JPISException(-6001, message);
			}

			// Buf is the only output of this method, so it must be supplied by the caller.
			if (Buf == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid Output Parameter For Buf:NULL specified.", false, null);
				message = "GetPage_MT : Invalid Output Parameter For Buf: " + Buf + " specified ";
				throw new JPISException(-6001, message);
			}

			/************************************************************************************************************************************************************
			 * Get JtsConnection
			 **************************************************************************************************************************************************************/
			time2 = System.currentTimeMillis();
			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = Before making JTS Conection:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <StartPageNumber>"+StartPageNumber+"</StartPageNumber> <EndPageNumber>"+EndPageNumber+"</EndPageNumber>");
			}
			Properties env = null;
			// Cabinet specific connection settings take precedence
			if (CImageServer.ISReadIni && (CImageServer.CabAppServer.get(cabinetName) != null))
			{
				try{
				  env = (Properties)CImageServer.CabAppServer.get(cabinetName);
                  String pURL	= encodeForLDAP(env.getProperty("PROVIDER_URL"));
                  String inContext = encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY"));
                  String lookupBean = encodeForLDAP(env.getProperty("LOOKUP_BEAN"));
                  String urlPackage = encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX"));
                  String partition = encodeForLDAP(env.getProperty("PARTITION_NAME"));
                  if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = Registered JTS Conection :\r\n\t<PROVIDER_URL>"+pURL+"</PROVIDER_URL> <INITIAL_CONTEXT_FACTORY>"+inContext+"</INITIAL_CONTEXT_FACTORY> <LOOKUP_BEAN>"+lookupBean+"</LOOKUP_BEAN> ");
					}
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(pURL,inContext,lookupBean,urlPackage,partition);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT =JTS Conection(IsJNDI) failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <StartPageNumber>"+StartPageNumber+"</StartPageNumber> <EndPageNumber>"+EndPageNumber+"</EndPageNumber> <JtsCode>"+JtsCode+"</JtsCode>");
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "GetPage_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT =JTS Conection(IsJNDI) failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <StartPageNumber>"+StartPageNumber+"</StartPageNumber> <EndPageNumber>"+EndPageNumber+"</EndPageNumber> <JtsCode>"+JtsCode+"</JtsCode>");
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "GetPage_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			// Create a separate connection with JTS
			else if (JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT =JTS Conection failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <StartPageNumber>"+StartPageNumber+"</StartPageNumber> <EndPageNumber>"+EndPageNumber+"</EndPageNumber> <JtsCode>"+JtsCode+"</JtsCode>");
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "GetPage_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}

			}
			// Reuse the already connected JTS connection
			else {
				// An existing connection is wrapped but not owned, so JtsCloseConFlag stays false.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			/********************************
			 * Call JTS NGOISGetDocument to get document attributes
			 **********************************************************************************************************************/
			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT =After JTS Conection and before NGOISGetDocument:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <StartPageNumber>"+StartPageNumber+"</StartPageNumber> <EndPageNumber>"+EndPageNumber+"</EndPageNumber>");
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
			JPDBString oSiteName = new JPDBString();
			IsIndex.m_sVolumeId = VolumeId;
			IsIndex.m_nDocIndex = DocIndex;
			JPDBString Version = new JPDBString();
			JPDBShort DocHeader = new JPDBShort();
			JPDBShort VolBlockHeader = new JPDBShort();
			JPDBShort DiskId = new JPDBShort();
			JPDBShort OldVolumeId = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort();
			JPDBChar oIsEncrypt = new JPDBChar();
			JPDBInteger oActualDocSize = new JPDBInteger();
			JPDBString oFileExt = new JPDBString();
			JPDBString oFileType = new JPDBString();
			JPDBString createdDate = new JPDBString();
			time3 = System.currentTimeMillis();
			try {
				// Most of these holders are outputs. oDocOffset, oDocSize, the remote site fields
				// and the header sizes are the values that drive the read below.
				JtsIsrvr.NGOISGetDocument(cabinetName, VolumeId, SiteId, DocIndex, UserIndex, oDocOnRemoteSite, oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oSiteName, oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, Version, DocHeader, VolBlockHeader, DiskId, OldVolumeId, oSQLStat, oSMSType, oIsEncrypt, oActualDocSize,oFileExt,oFileType,createdDate);
				// A non-zero SQL status means the document could not be located. The connection is
				// closed before throwing only when this method opened it.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetPage_MT", oSQLStat.errorMsg, false, null);
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT =NGOISGetDocument failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <StartPageNumber>"+StartPageNumber+"</StartPageNumber> <EndPageNumber>"+EndPageNumber+"</EndPageNumber> <SQLStat>"+oSQLStat.value+"</SQLStat>");
					}
					message = "GetPage_MT : " + oSQLStat.errorMsg;
					// Close the connection upon failure
					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}
					throw new JPISException(oSQLStat.value, message);
				}
			} /* End Error Checking inside JTS Function Call */
			catch (JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT", Excep.errorMsg, false, null, Excep);
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT =NGOISGetDocument failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <StartPageNumber>"+StartPageNumber+"</StartPageNumber> <EndPageNumber>"+EndPageNumber+"</EndPageNumber> <JtsCode>"+JtsCode+"</JtsCode>");
				}
				message = "GetPage_MT : " + Excep.errorMsg;
				// Close the connection upon failure
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(JtsCode, message);
			}
			time4 = System.currentTimeMillis();
			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT =After NGOISGetDocument:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <StartPageNumber>"+StartPageNumber+"</StartPageNumber> <EndPageNumber>"+EndPageNumber+"</EndPageNumber>");
			}
			/*********************************
			 * Call JTS NGOISGetVolumeAttributes to get Volume Attributes
			 ***********************************************************************************************************************/
			JPDBString siteName = new JPDBString();
			JPDBShort homeSite = new JPDBShort();
			JPDBString volumeName = new JPDBString();
			JPDBShort volBlockSize = new JPDBShort();
			JPDBChar repType = new JPDBChar();
			JPDBString volBlockPath = new JPDBString();
			JPDBChar volEncrFlag = new JPDBChar();
			JPDBString encrKey = new JPDBString();
			JPDBString passwordAlgorithm = new JPDBString();
			JPDBString oEncrServiceClass = new JPDBString(); 
			JPDBString oneDocumentPerPNFileFlag = new JPDBString();
			JPDBString oneFormat = new JPDBString();
			// The one-document-per-file flag and oneFormat returned here decide both the header
			// skip and how the pages are read.
			JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, homeSite, siteName, volumeName, volBlockSize, repType, volBlockPath, oSQLStat, volEncrFlag, passwordAlgorithm, encrKey, oEncrServiceClass,oneDocumentPerPNFileFlag,oneFormat);
			if (oSQLStat.value != 0) {
				CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocInFile_MT", oSQLStat.errorMsg, false, null);
				message = " GetDocInFile_MT : " + oSQLStat.errorMsg;
				// Close the connection upon failure
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(oSQLStat.value, message);
			}
			/**************************************************
			 * Fetch the pages directly, or through a decrypted temporary copy
			 * when the document is encrypted.
			 **************************************************************************************/
			// Skip the document header unless the stored document has none
			if (oSMSType.value != 1 || !"V".equals(oFileType.value) && !"U".equals(oFileType.value) && 
					!oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")) {
				// && binds tighter than ||, so the header is skipped whenever oSMSType is not 1.
				// When oSMSType is 1, it is skipped only if the file type is neither "V" nor "U"
				// and the one-document-per-file flag is not "Y". For example, SMS type 1 with type
				// "V" keeps the offset, while SMS type 2 with type "V" adds DocHeader.
				oDocOffset.value += DocHeader.value;
			}
			int ReadSize = oDocSize.value;
			// Only 'Y' or 'y' marks the document as encrypted. Any other value, including an unset
			// one, is read directly.
			char IsEncrypt = oIsEncrypt.value;
			int ActualDocSize = oActualDocSize.value;

			// On the unencrypted path, the pages are streamed straight into Buf without any
			// temporary file.
			if (IsEncrypt != 'Y' && IsEncrypt != 'y') { // No Encryption
				try {
					boolean BError = false;
					String tempstr1 = null, tempstr2 = null;
					short port = 0;
					tempstr1 = CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
					tempstr2 = CImageServer.readIniForSMS("SMSPort", oRemoteSiteId.value, cabinetName);
					try {
						// A port that is not numeric or does not fit in a short sets BError rather
						// than failing the call.
						port = Short.parseShort(tempstr2);
					} catch (NumberFormatException e) {
						BError = true;
					}
					time5 = System.currentTimeMillis();
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT =Before ISGetPage_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <StartPageNumber>"+StartPageNumber+"</StartPageNumber> <EndPageNumber>"+EndPageNumber+"</EndPageNumber>");
					}
					// The SMS address from the ini file is used only when both the IP and the port
					// are non-empty and the port parses as a short. Otherwise the remote site
					// address and port returned by NGOISGetDocument are used. A port above 32767
					// fails Short.parseShort and so also falls back.
					if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
						// This overload also receives cabinetName, the SMS type and the JTS
						// connection, which the ini-address overload below is not given.
						CPISIOInterface.ISGetPage_MT(IsIndex, oRemoteSiteId.value, oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, StartPageNumber, EndPageNumber, Buf, OldVolumeId.value, DiskId.value, Version.value, cabinetName, oSMSType.value, JtsIsrvr, oneDocumentPerPNFileFlag,oneFormat,createdDate);
					} else {
						CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
						CPISIOInterface.ISGetPage_MT(IsIndex, oRemoteSiteId.value, tempstr1, port, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, StartPageNumber, EndPageNumber, Buf, OldVolumeId.value, DiskId.value, Version.value,oneDocumentPerPNFileFlag,oneFormat,createdDate);
					}
					time6 = System.currentTimeMillis();
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT =After ISGetPage_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <StartPageNumber>"+StartPageNumber+"</StartPageNumber> <EndPageNumber>"+EndPageNumber+"</EndPageNumber>");
					}
					

				} catch (JPISException ISExcep) {
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT =ISGetPage_MT failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <StartPageNumber>"+StartPageNumber+"</StartPageNumber> <EndPageNumber>"+EndPageNumber+"</EndPageNumber> <ErrorCode>"+ISExcep.m_nError+"</ErrorCode>");
					}
					// Close the connection upon failure
					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}
					throw ISExcep;
				}
			} else { // Encrypted Doc
				  // Both temporary names depend only on DocIndex. For example, DocIndex 42 gives
				  // Etemp_42 and Dtemp_42 in the cache directory. The finally block at the end
				  // deletes both on every exit path.
				  EFileName = new StringBuilder(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append("Etemp_").append(DocIndex).toString();
				  DFileName = new StringBuilder(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append("Dtemp_").append(DocIndex).toString();
				  try {
					  boolean BError = false;
					  String tempstr1 = null, tempstr2 = null;
					  short port = 0;
					  tempstr1 = CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
					  tempstr2 = CImageServer.readIniForSMS("SMSPort",oRemoteSiteId.value, cabinetName);
					  try {
						  port = Short.parseShort(tempstr2);
					  }catch (NumberFormatException e){ 
						  BError = true;
					  }
					  
					  if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError){
						  
						  // The encrypted document is first copied whole to EFileName, because it
						  // is decrypted before any page can be read.
						  CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value, oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value, oVolBlockPath.value,
								  ReadSize, oDocOffset.value, EFileName, OldVolumeId.value, DiskId.value, Version.value, cabinetName, oSMSType.value, JtsIsrvr,
								  DocIndex, oFileExt.value, oFileType.value,oneDocumentPerPNFileFlag,oneFormat,createdDate);

					  }else{
						  
						  CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
				   		  CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value, tempstr1, port, oVolBlockId.value, oVolBlockPath.value, 
				   				  ReadSize, oDocOffset.value, EFileName, OldVolumeId.value, DiskId.value, Version.value,oneFormat.value,createdDate.value,
				   				  cabinetName);
					  }
				  } catch (JPISException ISExcep) {
					  if(CImageServer.IsDebugLogEnabled)
					  {
						  CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = ISGetPage_MT failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <StartPageNumber>"+StartPageNumber+"</StartPageNumber> <EndPageNumber>"+EndPageNumber+"</EndPageNumber> <ErrorCode>"+ISExcep.m_nError+"</ErrorCode>");
					  }
					  // Close the connection upon failure
					  if(JtsCloseConFlag)
					  {
						  JtsIsrvr.NGOCloseConnection();
					  }
					  throw ISExcep;
				  }

				oSiteName = new JPDBString();
				JPDBShort oHomeSite = new JPDBShort();
				JPDBString oVolumeName = new JPDBString();
				JPDBShort oVolBlockSize = new JPDBShort();
				JPDBChar oRepType = new JPDBChar();
				oVolBlockPath = new JPDBString();
				JPDBChar oVolEncrFlag = new JPDBChar();
				JPDBString oEncrSecret = new JPDBString();
				JPDBString oSecretWordAlgorithm = new JPDBString();

				try {
					// The volume attributes are fetched again here to obtain the secret, its
					// algorithm and the custom service class that decryption needs.
					JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite, oSiteName, oVolumeName, oVolBlockSize, oRepType, oVolBlockPath, oSQLStat, oVolEncrFlag, oSecretWordAlgorithm, oEncrSecret,oEncrServiceClass,oneDocumentPerPNFileFlag,oneFormat);
					if (oSQLStat.value != 0) {
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetPage_MT", oSQLStat.errorMsg, false, null);
						message = " GetPage_MT : " + oSQLStat.errorMsg;
						// Close the connection upon failure
						if(JtsCloseConFlag)
						{
							JtsIsrvr.NGOCloseConnection();
						}
						throw new JPISException(oSQLStat.value, message);
					}

					EncrKey = oEncrSecret.value;
					SecretWordAlgorithm = oSecretWordAlgorithm.value;
					EncrServiceClass = oEncrServiceClass.value;
				} catch (JtsException Excep)
				{
					int JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT", Excep.errorMsg, false, null, Excep);
					message = " GetPage_MT : " + Excep.errorMsg;
					// Close the connection upon failure
					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}
					throw new JPISException(JtsCode, message);
				}

				/*****************************************
				 * Call DecyptDoc_MT to decrypt encrypted document to DFileName
				 *******************************************************************************************************************/

				/*********************** Call to Custom Encryption Service ***********************/
				
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = Before DecryptDoc_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <StartPageNumber>"+StartPageNumber+"</StartPageNumber> <EndPageNumber>"+EndPageNumber+"</EndPageNumber>");
				}
				try {
					// When the volume names a custom encryption service class, that class is
					// loaded by name and given the user index. Otherwise the built-in
					// DecryptDoc_MT is used with the volume secret and algorithm. Either way the
					// plain document ends up in DFileName.
					if (EncrServiceClass != null && !("".equals(EncrServiceClass))) 
					{
						try 
						{
							Class customEncryClass = Class.forName(EncrServiceClass);
							// The class must have a public no-argument constructor and must
							// implement ISEncryptionService, or the cast fails.
							ISEncryptionService obj = (ISEncryptionService) customEncryClass.newInstance();
							obj.decryptDoc(EFileName, DFileName, UserIndex);
						} catch (ClassNotFoundException cnfe) {
							CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Custom Encrypted Class not found.", false, null, cnfe);
							message = "GetPage_MT : Custom Encrypted Class not found.";
							throw new JPISException(-6001, message);
						} catch (IllegalAccessException iae) {
							CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Not able to access Custom Encryption.", false, null, iae);
							message = "GetPage_MT : Not able to access Custom Encryption.";
							throw new JPISException(-6001, message);
						} catch (IllegalArgumentException iaex) {
							CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Illegal argument in custom encryption method.", false, null, iaex);
							message = "GetPage_MT : Illegal argument in custom encryption method.";
							throw new JPISException(-6001, message);
						} catch (Exception e) {
							String Message1 = e.getMessage();
							CPISGeneral.ErrorLog_MT(4, -7000,"GetPage_MT", Message1, false, null, e);
							message = "GetPage_MT : " + Message1;
							throw new JPISException(-7000, message);
	        }
				} else {
					CPISSecureTxn.DecryptDoc_MT(EFileName, SecretWordAlgorithm, EncrKey, DFileName);
				}

				} catch (JPISException ISExcep) {
					// Close the connection upon failure
					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}
					throw ISExcep;
				}
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT = After DecryptDoc_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <StartPageNumber>"+StartPageNumber+"</StartPageNumber> <EndPageNumber>"+EndPageNumber+"</EndPageNumber>");
				}
				/*********************************
				 * Extract the requested pages from the decrypted TIFF
				 **********************************************************************************************************************/

				try {
					long st = System.currentTimeMillis();
					// A random suffix is added to each working file name so that two requests for
					// the same DocIndex and page range do not write the same file.
					File SrcFile = new File(new StringBuilder(DFileName).append("_retrieveSrcPage").append("tif").append(new SecureRandom().nextInt()).toString());
					File DestFile = new File(new StringBuilder(DFileName).append("_retrieveDestPage").append("tif").append(new SecureRandom().nextInt()).toString());
					ByteArrayOutputStream outData = new ByteArrayOutputStream();
					int PageIndex = 0;
					// The page range is inclusive, so pages 2 to 4 give three iterations. The
					// start page becomes the new DestFile. Each later page is written alone to
					// SrcFile and then appended onto DestFile, so the output keeps the requested
					// order.
					for (PageIndex = StartPageNumber; PageIndex <= EndPageNumber; PageIndex++) {
						Tif6.retrieveTif6Page(DFileName, PageIndex, outData);
						if (PageIndex == StartPageNumber) {
							fout = new FileOutputStream(DestFile);
							byte[] abyte0 = outData.toByteArray();
							fout.write(abyte0);
							// outData is reset after each page so that the next retrieveTif6Page
							// call starts from an empty buffer.
							outData.reset();
							fout.close();
							fout = null;
						} else {
							fout = new FileOutputStream(SrcFile);
							byte[] abyte0 = outData.toByteArray();
							fout.write(abyte0);
							outData.reset();
							fout.close();
							fout = null;
							Tif6.appendTif6IntoTif6(SrcFile.getAbsolutePath(), DestFile.getAbsolutePath());
						}

					}
					// The assembled multi-page TIFF is copied into the caller's Buf one byte at a
					// time. Buf is only ever written to, never cleared.
					fin = new FileInputStream(DestFile);
					int ch;
					while ((ch = fin.read()) != -1) {
						Buf.write(ch);
					}
					fin.close();
					fin = null;
					if (SrcFile.exists())
						SrcFile.delete();
					if (DestFile.exists())
						DestFile.delete();
				} catch (NGIMException e) {
	    	  CPISGeneral.ErrorLog_MT(-6012,-6012,"GetPage_MT", " NGIMException occurred while fetching page : " +e.getMessage(), false, null, e);
	    	  message="GetPage_MT : NGIMException occurred while fetching page : "+e.getMessage();
	    	  throw new JPISException(-6012, message);
				}finally{
	     // These closes cover a failure partway through the loop. The streams are set to null
	     // after a normal close, so they are not closed twice.
	     if(fin!=null) fin.close();
	     if(fout!=null) fout.close();
				}
			}

			endtime = System.currentTimeMillis();
			if (CImageServer.ISPACKTIMELOG) {
				// The columns are, in order: validation, connecting, NGOISGetDocument, volume
				// attributes, page fetch, the remainder, and the total. On the encrypted path
				// time5 and time6 are not set in this call, so those columns come from earlier
				// values.
				String TimeMessage = "Time taken by DocIndex: " + DocIndex + " in GetPage_MT" + "\t\t" + (time2 - time1) + "\t" + (time3 - time2) + "\t" + (time4 - time3) + "\t" + (time5 - time4) + "\t" + (time6 - time5) + "\t" + (endtime - time6) + "\tTotal Time : " + (endtime - time1);
				CPISGeneral.ErrorLog_MT(0, 0, "GetPage_MT", TimeMessage, false, null);
			}

			if(CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName,"GetPage_MT =Before returning from GetPage_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <StartPageNumber>"+StartPageNumber+"</StartPageNumber> <EndPageNumber>"+EndPageNumber+"</EndPageNumber>");
			}
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
		} catch (Exception e) {
			// Any checked or runtime exception reaching this point is reported with code -1000,
			// and a connection opened here is closed first.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetPage_MT/Exception", e.getMessage(), false, null, e);
			message = "GetPage_MT/Exception : " + e.getMessage();
			// Close the connection upon failure
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			} 
			throw new JPISException(JtsCode, message);

		} catch (Error er) {
			// Errors are converted to JPISException with code -1000 in the same way, so callers
			// see only that type.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetPage_MT/Error", er.getMessage(), false, null, er);
			message = "GetPage_MT/Error : " + er.getMessage();
			// Close the connection upon failure
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			} 
			throw new JPISException(JtsCode, message);
		} finally {
			// This cleanup runs on success and on every failure, so the encrypted and decrypted
			// copies never outlive the call. Both names are null on the unencrypted path, so
			// nothing is deleted there.
			if (EFileName != null) {
				File hFile = new File(EFileName);
				if (hFile.exists())
					hFile.delete();
			}

			if (DFileName != null) {
				File hFile = new File(DFileName);
				if (hFile.exists())
					hFile.delete();
			}
		}
	}


	/////////////////////////////////////////////////////////////////
	//
	// ISPACK
	// ------
	// - The Document txn methods and helper functions are declared here
	//
	/////////////////////////////////////////////////////////////////
    
    // For Time logging
    
    /**
     * This method is used to Encoding the String parameter for Ldap.
     * @param param String Parameter to Encoding
     * @return String
     */
    private static String encodeForLDAP(String param) {
        String encodedParam="";
      
       // A null input returns null rather than an empty string, so callers must handle null
       // themselves.
       if(param == null) return null;
       
       encodedParam = param.replaceAll("'", "'");
     
       return encodedParam;
   }
    
    /**
	 * Reads the SMS IP and port configured for the remote site and calls ISGetPage,
	 * falling back to the given remote site address and port when they are not usable.
	 */
    public static void GetPage_MT(
        short  VolumeId,
        int    DocIndex,
        int    PageNumber,
        String cabinetName, 
        ByteArrayOutputStream Buf,
        JPDBInteger    oVolBlockId,
        JPDBString     oVolBlockPath,
        JPDBInteger    oDocOffset,
        JPDBInteger    oDocSize,
        JPDBShort      oRemoteSiteId,
        JPDBString     oRemoteSiteAdd,
        JPDBShort      oRemotePortId,
        JPDBString     Version,
        JPDBShort      DocHeader,
        JPDBShort      DiskId,
        JPDBShort      OldVolumeId
        ) throws JPISException {
        
        // time1 and endtime are static fields shared by every call and every overload. The elapsed
        // time in the log line comes from whichever call wrote them last.
        time1= System.currentTimeMillis();
        JPISIsIndex IsIndex = new JPISIsIndex();
        String message = null;
        int JtsCode;
       
        
        IsIndex.m_sVolumeId = VolumeId;
        IsIndex.m_nDocIndex = DocIndex;

        //doc offset is now right after the doc header
        oDocOffset    .value +=   DocHeader.value;
        int ReadSize = oDocSize.value ;
        
        JtsImgSrvr JtsIsrvr = new JtsImgSrvr(CImageServer.ISEncoding);
        
        try {
            JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
            JPDBString siteName = new JPDBString();
            JPDBShort  homeSite = new JPDBShort();
            JPDBString volumeName = new JPDBString();
            JPDBShort  volBlockSize = new JPDBShort();
            JPDBChar   repType = new JPDBChar();
            JPDBString volBlockPath = new JPDBString();
            
            JPDBChar   volEncrFlag   = new JPDBChar();
            JPDBString encrKey       = new JPDBString();
            JPDBString passwordAlgorithm = new JPDBString();
            JPDBString oEncrServiceClass = new JPDBString();
            JPDBString oneDocumentPerPNFileFlag = new JPDBString();
            JPDBInteger oSQLStat = new JPDBInteger();
            JPDBString oneFormat = new JPDBString();
            JPDBString createdDate = new JPDBString();
            
            // This call fills oneDocumentPerPNFileFlag and oneFormat, which are passed on to the
            // page read below. createdDate is passed on without being filled here.
            JtsIsrvr.NGOISGetVolumeAttributes(
			    cabinetName,
			    VolumeId,
			    homeSite,
			    siteName,
			    volumeName,
			    volBlockSize,
			    repType,
			    volBlockPath,
			    oSQLStat,
			    volEncrFlag,
			    passwordAlgorithm,
			    encrKey,
			    oEncrServiceClass,
			    oneDocumentPerPNFileFlag,
			    oneFormat
                );
            
            boolean BError = false;
            short port = 0;
            
            // The SMS address and port are looked up per remote site id and cabinet. If both are
            // usable, they replace the remote site address and port that the caller passed in.
            String tempstr1 = 
                CImageServer.readIniForSMS(
				"SMSIp",
				oRemoteSiteId.value,
				cabinetName);
            String tempstr2 = CImageServer.readIniForSMS(
				"SMSPort",
				oRemoteSiteId.value,
				cabinetName);
            
            // An empty string, a non-numeric value or a number outside the short range (above
            // 32767) all throw here. That sets BError, so the read falls back to oRemoteSiteAdd
            // and oRemotePortId.
            try{
                port = Short.parseShort(tempstr2);
            }
            catch(NumberFormatException e){
                BError = true;
            } 
            
            // All three conditions must hold before the configured SMS endpoint is used. Otherwise
            // the else branch uses the caller's remote site address and port.
            if (!tempstr1.equalsIgnoreCase("") && 
                !tempstr2.equalsIgnoreCase("") && !BError) {
            	
                CPISGeneral.ErrorLog(
				    6,
				    0,
				    "RegisterConnection",
				    "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                
                CPISIOInterface.ISGetPage_MT(
				    IsIndex,
				    oRemoteSiteId.value,
				    tempstr1,
				    port,
				    oVolBlockId.value,
				    oVolBlockPath.value,
				    ReadSize,
				    oDocOffset.value,
				    PageNumber,
				    Buf,
				    OldVolumeId.value,
				    DiskId.value,
                    Version.value,
				    oneDocumentPerPNFileFlag,
				    oneFormat,
				    createdDate
                    );      
                
            } else {
                
                // Fallback path: the remote site address and port come from the caller's holders
                // unchanged.
                CPISIOInterface.ISGetPage_MT(
				    IsIndex,
				    oRemoteSiteId.value,
				    oRemoteSiteAdd.value,
				    oRemotePortId.value,
				    oVolBlockId.value,
				    oVolBlockPath.value,
				    ReadSize,
				    oDocOffset.value,
				    PageNumber,
				    Buf,
				    OldVolumeId.value,
				    DiskId.value,
                    Version.value,
				    oneDocumentPerPNFileFlag,
				    oneFormat,
				    createdDate
                    );
             }
               JtsIsrvr.NGOCloseConnection();
               // The time is measured only on success. A failed read goes to the catch blocks and
               // logs no timing.
               endtime = System.currentTimeMillis();
               if(CImageServer.ISPACKTIMELOG){
                   String TimeMessage = "Time taken by DocIndex: "
            		   + DocIndex +" in GetPage_MT"+"\t\t" + (endtime-time1) + "" +
                       "\tTotal Time : " + (endtime-time1);
                   CPISGeneral.ErrorLog_MT(0,0,"GetPage_MT",TimeMessage,false,null);
               }
                
        }catch (Exception e){
            
            JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(
			    JtsCode,
			    JtsCode,
			    "GetPage_MT/Exception",
			    e.getMessage(),
			    false,
			    null,
			    e
                );
            
            message =  "GetPage_MT/Exception : " + e.getMessage();
            throw new JPISException(JtsCode, message);
        }catch (Error er){
            
            JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(
			    JtsCode,
			    JtsCode,
			    "GetPage_MT/Error",
			    er.getMessage(),
			    false,
			    null,
			    er
                );
            
            message =  "GetPage_MT/Error : " + er.getMessage();
            throw new JPISException(JtsCode, message);
        }
    }
    
    /**
	 * Reads the SMS IP and port configured for the remote site and calls ISGetPage
	 * for a range of pages, falling back to the given remote site address and port
	 * when they are not usable.
	 */
    public static void GetPage_MT(
		short  VolumeId,
		int    DocIndex,
		int StartPageNumber,
		int EndPageNumber,
		String cabinetName , 
		ByteArrayOutputStream Buf,
		JPDBInteger    oVolBlockId,
		JPDBString     oVolBlockPath,
		JPDBInteger    oDocOffset,
		JPDBInteger    oDocSize,
		JPDBShort      oRemoteSiteId,
		JPDBString     oRemoteSiteAdd,
		JPDBShort      oRemotePortId,
		JPDBString     Version,
		JPDBShort      DocHeader,
		JPDBShort      DiskId,
		JPDBShort      OldVolumeId
		) throws JPISException {
        
        time1= System.currentTimeMillis();
        JPISIsIndex IsIndex = new JPISIsIndex();
        String message = null;
        int JtsCode;
        
        IsIndex.m_sVolumeId = VolumeId;
        IsIndex.m_nDocIndex = DocIndex;
        
	    //doc offset is now right after the doc header
        oDocOffset.value += DocHeader.value;
        int ReadSize = oDocSize.value ;
        
        try {
            JtsImgSrvr JtsIsrvr = new JtsImgSrvr(CImageServer.ISEncoding);
            JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
            JPDBString siteName = new JPDBString();
            JPDBShort  homeSite = new JPDBShort();
            JPDBString volumeName = new JPDBString();
            JPDBShort  volBlockSize = new JPDBShort();
            JPDBChar   repType = new JPDBChar();
            JPDBString volBlockPath = new JPDBString();
            JPDBChar   volEncrFlag   = new JPDBChar();
            JPDBString encrKey       = new JPDBString();
            JPDBString passwordAlgorithm = new JPDBString();
            JPDBString oEncrServiceClass = new JPDBString();
            JPDBString oneDocumentPerPNFileFlag = new JPDBString();
            JPDBInteger oSQLStat = new JPDBInteger();
            JPDBString oneFormat = new JPDBString();
            JPDBString createdDate = new JPDBString();
            
            JtsIsrvr.NGOISGetVolumeAttributes(
				    cabinetName,
				    VolumeId,
				    homeSite,
				    siteName,
				    volumeName,
				    volBlockSize,
				    repType,
				    volBlockPath,
				    oSQLStat,
				    volEncrFlag,
				    passwordAlgorithm,
				    encrKey,
				    oEncrServiceClass,
				    oneDocumentPerPNFileFlag,
				    oneFormat
                  );
            
            boolean BError = false;
            short port = 0;
            
            String tempstr1 = 
                CImageServer.readIniForSMS(
				"SMSIp",
				oRemoteSiteId.value,
				cabinetName);
            String tempstr2 = 
                CImageServer.readIniForSMS(
				"SMSPort",
				oRemoteSiteId.value,
				cabinetName);
            
            // The cabinet name is set only when the port parses. On the fallback path the current
            // cabinet name is left as it was.
            try{
                port = Short.parseShort(tempstr2);
                // set cabinet name
                JPISCabinetName.setCabinetName(cabinetName);
            }
            catch(NumberFormatException e){
                BError = true;
            }
            
            if (!tempstr1.equalsIgnoreCase("") && 
                !tempstr2.equalsIgnoreCase("") && !BError) {
                
                CPISGeneral.ErrorLog(
				    6,
				    0,
				    "RegisterConnection",
				    "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                
                // Same call as the single-page overload, but with both page bounds passed instead
                // of one page number.
                CPISIOInterface.ISGetPage_MT(
				    IsIndex,
				    oRemoteSiteId.value,
				    tempstr1,
				    port,
				    oVolBlockId.value,
				    oVolBlockPath.value,
				    ReadSize,
				    oDocOffset.value,
				    StartPageNumber,
				    EndPageNumber,
				    Buf,
				    OldVolumeId.value,
				    DiskId.value,
                    Version.value,
				    oneDocumentPerPNFileFlag,
				    oneFormat,
				    createdDate
                    );      
                
            } else {
                
                CPISIOInterface.ISGetPage_MT(
				    IsIndex ,
				    oRemoteSiteId.value,
				    oRemoteSiteAdd.value,
				    oRemotePortId.value,
				    oVolBlockId.value,
				    oVolBlockPath.value,
				    ReadSize,
				    oDocOffset.value,
				    StartPageNumber,
				    EndPageNumber,
				    Buf,
				    OldVolumeId.value,
				    DiskId.value,
                    Version.value,
				    oneDocumentPerPNFileFlag,
				    oneFormat,
				    createdDate
                    );
            }
            JtsIsrvr.NGOCloseConnection();
            endtime = System.currentTimeMillis();
            if(CImageServer.ISPACKTIMELOG){
                String TimeMessage = "Time taken by DocIndex: "
                    + DocIndex +" in GetPage_MT"+"\t\t" + (endtime-time1) + "" +
                    "\tTotal Time : " + (endtime-time1);
                CPISGeneral.ErrorLog_MT(0,0,"GetPage_MT",TimeMessage,false,null);
            }
            
        }catch (Exception e){
            
            JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(
			    JtsCode,
			    JtsCode,
			    "GetPage_MT/Exception",
			    e.getMessage(),
			    false,
			    null,
			    e
                );
            
            message =  "GetPage_MT/Exception : " + e.getMessage();
            throw new JPISException(JtsCode, message);
        }catch (Error er){
            
            JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(
			    JtsCode,
			    JtsCode,
			    "GetPage_MT/Error",
			    er.getMessage(),
			    false,
			    null,
			    er
                );
            
            message =  "GetPage_MT/Error : " + er.getMessage();
            throw new JPISException(JtsCode, message);
        }
    }
    
    public static void GetPage_MT(
		short  VolumeId,
		int    DocIndex,
		int    PageNumber,
		ByteArrayOutputStream Buf,
		JPDBInteger    oVolBlockId,
		JPDBString     oVolBlockPath,
		JPDBInteger    oDocOffset,
		JPDBInteger    oDocSize,
		JPDBShort      oRemoteSiteId,
		JPDBString     oRemoteSiteAdd,
		JPDBShort      oRemotePortId,
		JPDBString     Version,
		JPDBShort      DocHeader,
		JPDBShort      DiskId,
		JPDBShort      OldVolumeId
		)  throws JPISException {
        
        time1= System.currentTimeMillis();
        String message = null;
        int JtsCode;
        
        try {
            JtsImgSrvr JtsIsrvr = new JtsImgSrvr(CImageServer.ISEncoding);
            JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
            JPDBString siteName = new JPDBString();
            JPDBShort  homeSite = new JPDBShort();
            JPDBString volumeName = new JPDBString();
            JPDBShort  volBlockSize = new JPDBShort();
            JPDBChar   repType = new JPDBChar();
            JPDBString volBlockPath = new JPDBString();
            JPDBChar   volEncrFlag   = new JPDBChar();
            JPDBString encrKey       = new JPDBString();
            JPDBString passwordAlgorithm = new JPDBString();
            JPDBString oEncrServiceClass = new JPDBString();
            JPDBString oneDocumentPerPNFileFlag = new JPDBString();
            JPDBInteger oSQLStat = new JPDBInteger();
            JPDBString oneFormat = new JPDBString();
            JPDBString createdDate = new JPDBString();
            
            // This overload has no cabinet parameter: it uses the current cabinet name, which the
            // overload below sets first.
            String cabinetName = JPISCabinetName.getCabinetName();

            JtsIsrvr.NGOISGetVolumeAttributes(
			    cabinetName,
			    VolumeId,
			    homeSite,
			    siteName,
			    volumeName,
			    volBlockSize,
			    repType,
			    volBlockPath,
			    oSQLStat,
			    volEncrFlag,
			    passwordAlgorithm,
			    encrKey,
			    oEncrServiceClass,
			    oneDocumentPerPNFileFlag,
			    oneFormat
                );
            
            // Here the index and offset are built after the volume attributes are read. If that
            // call throws, oDocOffset is left unchanged, unlike the other overloads, which add the
            // header first.
            JPISIsIndex IsIndex = new JPISIsIndex();
            IsIndex.m_sVolumeId = VolumeId;
            IsIndex.m_nDocIndex = DocIndex;
            
            //doc offset is now right after the doc header
            oDocOffset    .value +=   DocHeader.value;
            
            int ReadSize = oDocSize.value ;
            
            // There is no SMS lookup in this overload. The caller's remote site address and port
            // are always used.
            CPISIOInterface.ISGetPage_MT(
			    IsIndex ,
			    oRemoteSiteId.value,
			    oRemoteSiteAdd.value,
			    oRemotePortId.value,
			    oVolBlockId.value,
			    oVolBlockPath.value,
			    ReadSize,
			    oDocOffset.value,
			    PageNumber,
			    Buf,
			    OldVolumeId.value,
			    DiskId.value,
                Version.value,
			    oneDocumentPerPNFileFlag,
			    oneFormat,
			    createdDate
                );
            JtsIsrvr.NGOCloseConnection();
            
            endtime = System.currentTimeMillis();
            if(CImageServer.ISPACKTIMELOG){
                String TimeMessage = "Time taken by DocIndex: "
                    + DocIndex +" in GetPage_MT"+"\t\t" + (endtime-time1) + "" +
                    "\tTotal Time : " + (endtime-time1);
                CPISGeneral.ErrorLog_MT(0,0,"GetPage_MT",TimeMessage,false,null);
            }
            
        }catch (Exception e){
            
            JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(
			    JtsCode,
			    JtsCode,
			    "GetPage_MT/Exception",
			    e.getMessage(),
			    false,
			    null,
			    e
                );
          
            message = "GetPage_MT/Exception : " + e.getMessage();
            throw new JPISException(JtsCode, message);
        }catch (Error er){
            
            JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(
			    JtsCode,
			    JtsCode,
			    "GetPage_MT/Error",
			    er.getMessage(),
			    false,
			    null,
			    er
                );
            
            message = "GetPage_MT/Error : " + er.getMessage();
            throw new JPISException(JtsCode, message);
        }
    }
	
    /**
	 * Sets the given cabinet name as the current one and reads the page
	 * through the overload that relies on it.
	 */
    public static void GetPage_MT(
		short  VolumeId,
		int    DocIndex,
		int    PageNumber,
		ByteArrayOutputStream Buf,
		JPDBInteger    oVolBlockId,
		JPDBString     oVolBlockPath,
		JPDBInteger    oDocOffset,
		JPDBInteger    oDocSize,
		JPDBShort      oRemoteSiteId,
		JPDBString     oRemoteSiteAdd,
		JPDBShort      oRemotePortId,
		JPDBString     Version,
		JPDBShort      DocHeader,
		JPDBShort      DiskId,
		JPDBShort      OldVolumeId,
		String cabinetName /*(Input)*/ 
		)  throws JPISException {
        
        // The time set here is overwritten by the inner overload, so the logged time covers only
        // the inner call.
        time1= System.currentTimeMillis();
        String message = null;
        int JtsCode;
        
        try {
            // A null cabinet name is rejected before anything is read. The -6001 exception thrown
            // here is caught by the catch block below and rethrown as -1000.
            if (cabinetName == null) {
                // Error 
                JtsCode = -6001;
                CPISGeneral.ErrorLog_MT(
				    3,
				    JtsCode,
				    "DeleteDoc_MT",
				    "Invalid cabinetName specified",
				    false,
				    null
                    );
                message = "DeleteDoc_MT : Invalid cabinetName  : " + cabinetName + " specified.";

                throw new JPISException(JtsCode, message);
            }
            
            // This must run before the call below, because that overload has no cabinet parameter
            // and relies on the current cabinet name.
            JPISCabinetName.setCabinetName(cabinetName);
            
            // Call based on global cabinet name 
            CPISDocumentTxn.GetPage_MT(
			    VolumeId      , 
			    DocIndex      , 
			    PageNumber    , 
			    Buf    , 
			    oVolBlockId   , 
			    oVolBlockPath , 
			    oDocOffset   , 
			    oDocSize     , 
			    oRemoteSiteId , 
			    oRemoteSiteAdd, 
			    oRemotePortId,  
			    Version ,
			    DocHeader ,
			    DiskId ,
			    OldVolumeId
                );
            
            
        }catch (Exception e){
            
            JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(
			    JtsCode,
			    JtsCode,
			    "GetPage_MT/Exception",
			    e.getMessage(),
			    false,
			    null,
			    e
                );
            
            message = "GetPage_MT/Exception : " + e.getMessage();
            throw new JPISException(JtsCode, message);
        }catch (Error er){
            
            JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(
			    JtsCode,
			    JtsCode,
			    "GetPage_MT/Error",
			    er.getMessage(),
			    false,
			    null,
			    er
                );
            
            message = "GetPage_MT/Error : " + er.getMessage();
            throw new JPISException(JtsCode, message);
        }
    }


	/**
	 * Transaction helpers for documents held on the image server. Each method either reuses a caller's
	 * connection or opens its own, and it closes only a connection it opened itself.
	 */
    
     /**
      * Fetches one page of a stored PDF document into Buf. It first looks up the document's
      * location and volume attributes on the transaction server, then reads the page either from
      * the site's storage or from a configured SMS. Every failure is raised as a JPISException.
      */
     public static void GetPdfPage_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName,
                                     short SiteId, short VolumeId, int DocIndex, String UserIndex, int PageNumber, ByteArrayOutputStream Buf)
    throws JPISException {
        time1 = System.currentTimeMillis();
        JtsImgSrvr JtsIsrvr = null;
        JPISIsIndex IsIndex = new JPISIsIndex();
        boolean JtsCloseConFlag = false;
        String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        try {
            // At least one of an open connection or an address must be given. The address alone is
            // not checked for null later.
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
                                        "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                        false, null);
                message =
                        "GetPdfPage_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            if (PortId < 0 || PortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
                                        "Invalid PortId specified.", false, null);
                message = "GetPdfPage_MT : Invalid PortId : " + PortId + " specified.";
                throw new JPISException(-6001, message);
            }
            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
                                        "Invalid cabinet name specified.", false, null);
                message = "GetPdfPage_MT : Invalid cabinetName : " + cabinetName + " specified ";
                throw new JPISException(-6001, message);
            } else {
                // The cabinet name is stored before the other checks, so it is already set even if
                // a later parameter turns out to be invalid.
                JPISCabinetName.setCabinetName(cabinetName);
            }
            if (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
                                        "Invalid VolumeId specified.", false, null);
                message = "GetPdfPage_MT : Invalid VolumeId : " + VolumeId + " specified ";
                throw new JPISException(-6001, message);
            }
            if (SiteId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
                                        "Invalid SiteId specified.", false, null);
                message = "GetPdfPage_MT : Invalid SiteId : " + SiteId + " specified ";
                throw new JPISException(-6001, message);
            }
            // A missing user index is sent to the server as an empty string rather than being
            // rejected.
            if (UserIndex == null) {
                UserIndex = new String("");
            }
            
            // DocIndex zero is accepted here, while VolumeId and SiteId must be positive.
            if (DocIndex < 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
                                        "Invalid DocIndex specified.", false, null);
                message = "GetPdfPage_MT : Invalid DocIndex : " + DocIndex + " specified ";
                throw new JPISException(-6001, message);
            }
            // Page numbers are one-based, so the first page is 1.
            if (PageNumber <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
                                        "Page number requested is not valid. It should be greater than 0", false, null);
                message = "GetPdfPage_MT : Page number requested is not valid. It should be greater than 0";
                throw new JPISException(-6001, message);
            }
      
            // The page data is written into Buf, so Buf must be supplied by the caller.
            if (Buf == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
                                        "Invalid Output Parameter For Buf:NULL specified.", false, null);
                message = "GetPdfPage_MT : Invalid Output Parameter For Buf: " + Buf + " specified ";
                throw new JPISException(-6001, message);
            }
            // time1 through endtime split the call into phases: validation, connect, document
            // lookup, volume lookup and SMS settings, page read, and cleanup. They are static
            // fields, so concurrent calls overwrite each other's values.
            time2 = System.currentTimeMillis();
            // Connecting to JTS
            if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
                                                CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix,
                                                CImageServer.ISPartitionName);
                    JtsCloseConFlag = true;
                }
                catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPdfPage_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "GetPdfPage_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
                
            }
            else if (JtsCon == null) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                    JtsCloseConFlag = true;
                    
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPdfPage_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "GetPdfPage_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            }
            else {
                JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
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
            JPDBString oSiteName = new JPDBString();
            IsIndex.m_sVolumeId = VolumeId;
            IsIndex.m_nDocIndex = DocIndex;
            JPDBString Version = new JPDBString();
            JPDBShort DocHeader = new JPDBShort();
            JPDBShort VolBlockHeader = new JPDBShort();
            JPDBShort DiskId = new JPDBShort();
            JPDBShort OldVolumeId = new JPDBShort();
            JPDBShort oSMSType = new JPDBShort();
            JPDBChar oIsEncrypt = new JPDBChar();
            JPDBInteger oActualDocSize = new JPDBInteger();
            JPDBString oFileExt = new JPDBString();
            JPDBString oFileType = new JPDBString();
            JPDBString createdDate = new JPDBString();
            time3 = System.currentTimeMillis();
            try {
                JtsIsrvr.NGOISGetDocument(cabinetName, VolumeId, SiteId, DocIndex, UserIndex, oDocOnRemoteSite,
                                          oVolBlockId,oVolBlockPath,
                                          oDocOffset, oDocSize, oSiteName, oRemoteSiteId, oRemoteSiteAdd, oRemotePortId,
                                          Version, DocHeader, VolBlockHeader, DiskId, OldVolumeId, oSQLStat,oSMSType,oIsEncrypt,oActualDocSize,oFileExt,oFileType,createdDate);
              
                // A non-zero oSQLStat means the lookup failed on the server side even though no
                // JtsException was thrown. The connection is closed only if this method opened it.
                if (oSQLStat.value != 0) {
                    
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetPdfPage_MT", oSQLStat.errorMsg, false, null);
                    message = "GetPdfPage_MT : " + oSQLStat.errorMsg;
                    // A caller-supplied JtsCon is never closed here. The caller keeps ownership of
                    // it.
                    if (JtsCloseConFlag == true)
                        JtsIsrvr.NGOCloseConnection();
                     throw new JPISException(oSQLStat.value, message);
                    
                    
                 }

            }
            catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPdfPage_MT", Excep.errorMsg, false, null, Excep);
                message = "GetPdfPage_MT : " + Excep.errorMsg;
                if (JtsCloseConFlag == true)
                    JtsIsrvr.NGOCloseConnection();
                throw new JPISException(JtsCode, message);
            }
            time4 = System.currentTimeMillis();
            // The document body starts after its header, so the stored offset is moved past
            // DocHeader before reading. For example, an offset of 4096 with a 64-byte header gives
            // 4160. ReadSize stays at the stored document size.
            oDocOffset.value += DocHeader.value;   // Add Header offset;
            int ReadSize = oDocSize.value;
            try {
                JPDBString SiteName = new JPDBString();
                JPDBShort HomeSite = new JPDBShort();
                JPDBString VolumeName = new JPDBString();
                JPDBShort VolBlockSize = new JPDBShort();
                JPDBChar RepType = new JPDBChar();
                JPDBString VolblockPath = new JPDBString();
                JPDBChar VolEncrFlag = new JPDBChar();
                JPDBString EncrKey = new JPDBString();
                JPDBString PasswordAlgorithm = new JPDBString();
               JPDBString oEncrServiceClass = new JPDBString();
               JPDBString oneDocumentPerPNFileFlag = new JPDBString();
               JPDBString oneFormat = new JPDBString();
                
               
               // This call fills the one-document-per-file flag and format holders, which both
               // read paths below need. Its oSQLStat result is not checked here.
               JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, HomeSite, SiteName, VolumeName, VolBlockSize, RepType,VolblockPath,oSQLStat, VolEncrFlag,PasswordAlgorithm,EncrKey,oEncrServiceClass,oneDocumentPerPNFileFlag,oneFormat);
                
            // Use the SMS configured for the remote site, if any
                
                boolean BError = false;
                short Port = 0;
                // These settings are looked up by the remote site id that NGOISGetDocument
                // returned, so this must run after that call has filled oRemoteSiteId.
                String tempstr1 = CImageServer.readIniForSMS("SMSIp",oRemoteSiteId.value,cabinetName);
                String tempstr2 = CImageServer.readIniForSMS("SMSPort",oRemoteSiteId.value,cabinetName);
                try
                {
                    // A port outside the short range, such as "70000", also raises
                    // NumberFormatException and sends the read down the fallback path.
                    Port = Short.parseShort(tempstr2);
                }
                catch(NumberFormatException e)
                {
                     BError = true;
                }
                time5 = System.currentTimeMillis();
                // If the SMS address or port for the remote site is empty or not a valid short,
                // the page is read through the site address and port returned by the document
                // lookup. Otherwise it is read from the configured SMS.
                if (tempstr1.equalsIgnoreCase("") ||  tempstr2.equalsIgnoreCase("") || BError == true)
                {
                    CPISIOInterface.ISGetPdfPage_MT(IsIndex, oRemoteSiteId.value, oRemoteSiteAdd.value, oRemotePortId.value,
                                                 oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, PageNumber, Buf,
                                                 OldVolumeId.value, DiskId.value, Version.value, cabinetName, oSMSType.value, JtsIsrvr, oneDocumentPerPNFileFlag,oneFormat,createdDate);
                }
                else
                {
                    // Get the Doc From SMS
                    CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + Port + ":");
                    // The cabinet name is set again right before the SMS read, which uses a call
                    // form that takes no cabinet name parameter.
                    JPISCabinetName.setCabinetName(cabinetName);
                    CPISIOInterface.ISGetPdfPage_MT(IsIndex, oRemoteSiteId.value, tempstr1, Port,oVolBlockId.value,oVolBlockPath.value, ReadSize, oDocOffset.value, PageNumber, Buf,OldVolumeId.value, DiskId.value, Version.value, oneDocumentPerPNFileFlag, oneFormat,createdDate);
                }
                time6 = System.currentTimeMillis();
              
            }
            catch (JPISException ISExcep) {
                if (JtsCloseConFlag == true)
                    JtsIsrvr.NGOCloseConnection();
                throw ISExcep;
            }
            
                endtime = System.currentTimeMillis();
            // Timing is logged only when ISPACKTIMELOG is enabled. The six tab-separated figures
            // follow the phase order listed above, followed by the total.
            if(CImageServer.ISPACKTIMELOG)
            {
                String TimeMessage = "Time taken by DocIndex: "+DocIndex+" in GetPdfPage_MT\t\t"+ (time2-time1) + "\t" + (time3-time2)  + "\t" + (time4-time3) + "\t" + (time5-time4) + "\t" +(time6-time5) + "\t" +(endtime-time6)+ "\tTotal Time : " + (endtime-time1);
                CPISGeneral.ErrorLog_MT(0,0,"GetPdfPage_MT", TimeMessage , false,null);
            }
            if (JtsCloseConFlag == true)
                JtsIsrvr.NGOCloseConnection();
            return;
            
        } catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetPdfPage_MT/Exception", e.getMessage(), false,
                                    null, e);
            message = "GetPdfPage_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag == true)
            JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetPdfPage_MT/Error", er.getMessage(), false, null,
                                    er);
            message = "GetPdfPage_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag == true)
            JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode, message);
        }
    }
    
    
     /**
      * Asks the transaction server to delete the document identified by the volume id and document
      * index in IsIndex. It uses the same connection rules as GetPdfPage_MT.
      */
     public static void DeleteDoc_MT(JtsConnection JtsCon, String JtsAddress, short JtsPortId, String cabinetName,
                                    JPISIsIndex IsIndex) throws JPISException {
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        try {
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDoc_MT",
                                        "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                        false, null);
                message =
                        "DeleteDoc_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            if (JtsPortId < 0 || JtsPortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDoc_MT",
                                        "Invalid PortId specified.", false, null);
                message = "DeleteDoc_MT : Invalid PortId  : " + JtsPortId + " specified.";
                throw new JPISException(-6001, message);
            }
            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDoc_MT",
                                        "Invalid cabinetName specified", false, null);
                message = "DeleteDoc_MT : Invalid cabinetName  : " + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            } else {
                JPISCabinetName.setCabinetName(cabinetName);
            }
            if (IsIndex == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDoc_MT",
                                        "Invalid IsIndex specified", false, null);
                message = "DeleteDoc_MT : Invalid IsIndex  : " + IsIndex + " specified.";
                throw new JPISException(-6001, message);
            }
            // Connecting to JTS
            if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
                                                CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix,
                                                CImageServer.ISPartitionName);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteDoc_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "DeleteDoc_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            }
            else if (JtsCon == null) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteDoc_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "DeleteDoc_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            }
            else {
                JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
            }
            JPDBInteger oSQLStat = new JPDBInteger();
            try {
                JtsIsrvr.NGOISDeleteDoc(cabinetName,IsIndex.m_sVolumeId, IsIndex.m_nDocIndex, oSQLStat);
                // A non-zero status from the delete call means the document was not removed. That
                // status is passed on as the exception's error code.
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "DeleteDoc_MT", oSQLStat.errorMsg, false, null);
                    message = "DeleteDoc_MT : " + oSQLStat.errorMsg;
                    if (JtsCloseConFlag == true)
                        JtsIsrvr.NGOCloseConnection();
                    throw new JPISException(oSQLStat.value, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteDoc_MT", Excep.errorMsg, false, null, Excep);
                message = "DeleteDoc_MT : " + Excep.errorMsg;
                if (JtsCloseConFlag == true)
                    JtsIsrvr.NGOCloseConnection();
                throw new JPISException(JtsCode, message);
            }
            // This is the success path, and it closes only a connection this method opened.
            if (JtsCloseConFlag == true)
                JtsIsrvr.NGOCloseConnection();
            return;
            
        } catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "DeleteDoc_MT/Exception", e.getMessage(), false,
                                    null, e);
            message = "DeleteDoc_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag == true)
                JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "DeleteDoc_MT/Error", er.getMessage(), false, null,
                                    er);
            message = "DeleteDoc_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag == true)
                JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode, message);
        }
    }



/**
 * Deletes the document identified by IsIndex from the remote site SiteId. Validation failures
 * raise -6001. A connection this method opens itself is closed before it returns or throws. A
 * caller-supplied JtsCon is wrapped and left open.
 */
public static void DeleteDocFromRemoteSite_MT(JtsConnection JtsCon, String JtsAddress, short JtsPortId,
        String cabinetName, JPISIsIndex IsIndex, short SiteId) throws JPISException {
    JtsImgSrvr JtsIsrvr = null;
    boolean JtsCloseConFlag = false;
    String message = null;
    String ISEncoding = CImageServer.ISEncoding;
    try {
        // Check the params.
        if ((JtsCon == null) && (JtsAddress == null)) {
            CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
            message = "DeleteDocFromRemoteSite_MT : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
            throw new JPISException(-6001, message);
        }
        // JtsPortId is a short, so only the negative check can reject a value.
        if ((JtsPortId < 0) || (JtsPortId > 65535)) {
            CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid PortId specified.", false, null);
            message = "DeleteDocFromRemoteSite_MT : " + "Invalid PortId  : " + JtsPortId + " specified.";
            throw new JPISException(-6001, message);
        }
        if (cabinetName == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid cabinetName specified", false, null);
            message = "DeleteDocFromRemoteSite_MT : " + "Invalid cabinetName  : " + cabinetName + " specified.";
            throw new JPISException(-6001, message);
        }
        // The cabinet name is recorded globally before the remaining parameters are checked, so it
        // stays set even if a later check fails.
        JPISCabinetName.setCabinetName(cabinetName);
        if (IsIndex == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid IsIndex specified", false, null);
            message = "DeleteDocFromRemoteSite_MT : " + "Invalid IsIndex  : " + IsIndex + " specified.";
            throw new JPISException(-6001, message);
        }
        // Site ids are positive, so zero is rejected along with negative values.
        if (SiteId <= 0) {
            CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid SiteId specified.", false, null);
            message = "DeleteDocFromRemoteSite_MT : " + "Invalid SiteId : " + SiteId + " specified.";
            throw new JPISException(-6001, message);
        }
        // In JNDI mode both JtsCon and JtsAddress are ignored, and a fresh connection is always
        // opened through the lookup settings.
        if (CImageServer.IsJNDI) {
            try {
                JtsIsrvr = new JtsImgSrvr(ISEncoding);
                JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                // The flag is set only after a successful connect. From here on every exit path
                // must close the connection.
                JtsCloseConFlag = true;
            } catch (JtsException JtsExcep) {
                // Nothing was opened, so the flag stays false and no close is attempted.
                JtsIsrvr = null;
                int JtsCode = JtsExcep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteDocFromRemoteSite_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                message = "DeleteDocFromRemoteSite_MT : " + JtsExcep.errorMsg;
                throw new JPISException(JtsCode, message);
            }
        } else {
            if (JtsCon == null) {
                // Create the JtsImgSrvr object
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteDocFromRemoteSite_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "DeleteDocFromRemoteSite_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else {
                // The caller owns this connection, so JtsCloseConFlag stays false and it is never
                // closed here.
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }
        }

        JPDBInteger oSQLStat = new JPDBInteger();
        // Make the delete call
        try {
            JtsIsrvr.NGOISDeleteDocFromRemoteSite(cabinetName, IsIndex.m_sVolumeId, IsIndex.m_nDocIndex, SiteId, oSQLStat);
            // A non-zero status is a server-side failure reported through the out parameter rather
            // than as an exception. Its value becomes the thrown error code.
            if (oSQLStat.value != 0) {
                CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "DeleteDocFromRemoteSite_MT", oSQLStat.errorMsg, false, null);
                message = "DeleteDocFromRemoteSite_MT : " + oSQLStat.errorMsg;
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(oSQLStat.value, message);
            }
        } catch (JtsException Excep) {
            int JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteDocFromRemoteSite_MT", Excep.errorMsg, false, null, Excep);
            message = "DeleteDocFromRemoteSite_MT : " + Excep.errorMsg;
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        }
        // Normal path: release only the connection this method opened.
        if (JtsCloseConFlag) {
            JtsIsrvr.NGOCloseConnection();
        }
    } catch (Exception e) {
        int JtsCode = -1000;
        CPISGeneral.ErrorLog_MT(-1000, JtsCode, "DeleteDocFromRemoteSite_MT/Exception", e.getMessage(), false, null, e);
        message = "DeleteDocFromRemoteSite_MT/Exception : " + e.getMessage();
        if (JtsCloseConFlag) {
            JtsIsrvr.NGOCloseConnection();
        }
        throw new JPISException(JtsCode, message);
    } catch (Error er) {
        int JtsCode = -1000;
        CPISGeneral.ErrorLog_MT(-1000, JtsCode, "DeleteDocFromRemoteSite_MT/Error", er.getMessage(), false, null, er);
        message = "DeleteDocFromRemoteSite_MT/Error : " + er.getMessage();
        if (JtsCloseConFlag) {
            JtsIsrvr.NGOCloseConnection();
        }
        throw new JPISException(JtsCode, message);
    }
}


/**
 * Salvages the document identified by IsIndex in cabinetName. It follows the same connection and
 * cleanup rules as DeleteDocFromRemoteSite_MT but takes no site id.
 */
public static void SalvageDoc_MT(
		JtsConnection JtsCon,
		String JtsAddress,
		short JtsPortId,
		String cabinetName,
		JPISIsIndex IsIndex)
		throws JPISException {
	JtsImgSrvr JtsIsrvr = null;
	boolean JtsCloseConFlag = false;
	String message = null;
	String ISEncoding = CImageServer.ISEncoding;
	try {
		// Check params
		if ((JtsCon == null) && (JtsAddress == null)) {
			CPISGeneral.ErrorLog_MT(
				3,
				-6001,
				"SalvageDoc_MT",
				"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
				false,
				null);
			message =
				"SalvageDoc_MT : "
					+ "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			throw new JPISException(-6001, message);
		}
		if ((JtsPortId < 0) || (JtsPortId > 65535)) {
			CPISGeneral.ErrorLog_MT(
				3,
				-6001,
				"SalvageDoc_MT",
				"Invalid PortId specified.",
				false,
				null);
			message =
				"SalvageDoc_MT : " + "Invalid JtsPortId  : " + JtsPortId + " specified.";
			throw new JPISException(-6001, message);
		}
		if (cabinetName == null) {
			CPISGeneral.ErrorLog_MT(
				3,
				-6001,
				"SalvageDoc_MT",
				"Invalid cabinetName specified",
				false,
				null);
			message =
				"SalvageDoc_MT : " + "Invalid cabinetName  : " + cabinetName + " specified.";
			throw new JPISException(-6001, message);
		}
		// Recorded before IsIndex is checked, so it stays set even when that check fails.
		JPISCabinetName.setCabinetName(cabinetName);
		if (IsIndex == null) {
			CPISGeneral.ErrorLog_MT(
				3,
				-6001,
				"SalvageDoc_MT",
				"Invalid IsIndex specified",
				false,
				null);
			message = "SalvageDoc_MT : " + "Invalid IsIndex  : " + IsIndex + " specified.";
			throw new JPISException(-6001, message);
		}

		// Connect to the Transaction server
		if (CImageServer.IsJNDI) {
			try {
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(
					CImageServer.ISProviderURL,
					CImageServer.ISJndiContextFactory,
					CImageServer.ISLookupBean,
					CImageServer.ISUrlPackagePrefix,
					CImageServer.ISPartitionName);
				// Set only after a successful connect, so the close calls below touch only
				// connections this method created.
				JtsCloseConFlag = true;
			} catch (JtsException JtsExcep) {
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT(
					5,
					JtsCode,
					"SalvageDoc_MT",
					JtsExcep.errorMsg,
					false,
					null,
					JtsExcep);
				message = "SalvageDoc_MT : " + JtsExcep.errorMsg;
				throw new JPISException(JtsCode, message);
			}
		} else {
			if (JtsCon == null) {
				// Create the JtsImgSrvr object
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(
						5,
						JtsCode,
						"SalvageDoc_MT",
						JtsExcep.errorMsg,
						false,
						null,
						JtsExcep);
					message = "SalvageDoc_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else {
				// This connection is owned by the caller and is not closed here.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}
		}


		JPDBInteger oSQLStat = new JPDBInteger();
		// Make the salvage call
		try {
			JtsIsrvr.NGOISSalvageDoc(
				cabinetName,
				IsIndex.m_sVolumeId,
				IsIndex.m_nDocIndex,
				oSQLStat);
			// A non-zero status is the server's error code and is thrown as is, after closing our
			// own connection.
			if (oSQLStat.value != 0) {
				CPISGeneral.ErrorLog_MT(
					2,
					oSQLStat.value,
					"SalvageDoc_MT",
					oSQLStat.errorMsg,
					false,
					null);
				message = "SalvageDoc_MT : " + oSQLStat.errorMsg;
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(oSQLStat.value, message);
			}
		} catch (JtsException Excep) {
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog_MT(
				5,
				JtsCode,
				"SalvageDoc_MT",
				Excep.errorMsg,
				false,
				null,
				Excep);
			message = "SalvageDoc_MT : " + Excep.errorMsg;
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode, message);
		}
		// Close the transaction connection
		if (JtsCloseConFlag) {
			JtsIsrvr.NGOCloseConnection();
		}
	} catch (Exception e) {
		int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT(
			-1000,
			JtsCode,
			"SalvageDoc_MT/Exception",
			e.getMessage(),
			false,
			null,
			e);
		message = "SalvageDoc_MT/Exception : " + e.getMessage();
		if (JtsCloseConFlag) {
			JtsIsrvr.NGOCloseConnection();
		}
		throw new JPISException(JtsCode, message);
	} catch (Error er) {
		int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT(
			-1000,
			JtsCode,
			"SalvageDoc_MT/Error",
			er.getMessage(),
			false,
			null,
			er);
		message = "SalvageDoc_MT/Error : " + er.getMessage();
		if (JtsCloseConFlag) {
			JtsIsrvr.NGOCloseConnection();
		}
		throw new JPISException(JtsCode, message);
	}
}


/**
 * Reads ReadSize bytes starting at ReadOffset within the document's content into DocFileName. It
 * uses the caller's JtsIsrvr, which is never closed here. oSiteName is filled by the document
 * lookup.
 */
public static void GetDocPartial_MT(String cabinetName,
        JPISIsIndex IsIndex,
        String UserIndex,
        int ReadOffset,
        int ReadSize,
        String DocFileName,
        JtsImgSrvr JtsIsrvr,
        CSMSRqstr hRemoteSMSSrc,
        short ClientSite,
        boolean RepLogFlag,
        RandomAccessFile hLogFileOut,
        JPDBString oSiteName) throws JPISException {

    String message = null;
    try {
        // check for the valid cabinetName
        if (cabinetName == null) {
            CPISGeneral.ErrorLog_MT(3,
                    -6001,
                    "GetDocPartial_MT",
                    "Invalid cabinet name specified.",
                    RepLogFlag,
                    hLogFileOut);

            message = "Invalid Cabinet Name : " + cabinetName + " specified.";
            throw new JPISException(-6001, message);
        }
        JPISCabinetName.setCabinetName(cabinetName);
        // check for the valid IsIndex
        if (IsIndex == null) {
            CPISGeneral.ErrorLog_MT(3,
                    -6001,
                    "GetDocPartial_MT",
                    "Invalid IsIndex specified.",
                    RepLogFlag,
                    hLogFileOut);

            message = "Invalid IsIndex : NULL  specified.";
            throw new JPISException(-6001, message);
        }

        // A null user index is normalised to empty, so the check below can treat "no user index"
        // uniformly.
        if (UserIndex == null) {
            UserIndex = new String("");
        }
        // The document must be identified either by a non-negative document index or by a
        // non-empty user index. It is rejected only when both are missing.
        if (IsIndex.m_nDocIndex < 0 && (UserIndex.equals(""))) {
            CPISGeneral.ErrorLog_MT(3,
                    -6001, "GetDocPartial",
                    "No valid index passed",
                    RepLogFlag, hLogFileOut);
            throw new JPISException(-6001,
                    "No valid index passed");
        }

        if (oSiteName == null) {
            CPISGeneral.ErrorLog_MT(3,
                    -6001,
                    "GetDocPartial_MT",
                    "Invalid Output Parameter For SiteName:NULL specified.",
                    RepLogFlag,
                    hLogFileOut);

            message = "Invalid Output Parameter For SiteName: " + oSiteName + " specified.";
            throw new JPISException(-6001, message);
        }

        // Opening in "rw" mode creates the target file if it is absent, which checks early that
        // the path is writable. A null DocFileName surfaces as NullPointerException from the File
        // constructor.
        try {

            File hFile = new File(DocFileName);
            RandomAccessFile WFile = new RandomAccessFile(hFile, "rw");
            WFile.close();
        } catch (NullPointerException Excep) {
            CPISGeneral.ErrorLog_MT(3,
                    -6001,
                    "GetDocPartial_MT",
                    "FileName cannot be NULL.",
                    RepLogFlag, hLogFileOut,
                    Excep);
            message = "FileName cannot be NULL.";
            throw new JPISException(-6001, message);
        } catch (IOException Excep) {
            CPISGeneral.ErrorLog_MT(3,
                    -6001,
                    "GetDocPartial_MT",
                    "Exception while creating the file." + Excep.getMessage(),
                    RepLogFlag, hLogFileOut,
                    Excep);
            message = "Exception while creating the file." + Excep.getMessage();
            throw new JPISException(-6001, message);

        }

        // variables to be passed to the JTs routine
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
        JPDBShort oSMSType = new JPDBShort();

        JPDBChar oIsEncrypt = new JPDBChar();
        JPDBInteger oActualDocSize = new JPDBInteger();
        JPDBString oFileExt = new JPDBString();
        JPDBString oFileType = new JPDBString();
        JPDBString createdDate = new JPDBString();



        // Resolves where the document physically lives: volume block, its offset and size, header
        // length and storage type. The status comes back in oSQLStat rather than as an exception.
        try {
            JtsIsrvr.NGOISGetDocument(cabinetName, IsIndex.m_sVolumeId, ClientSite, IsIndex.m_nDocIndex, UserIndex, oDocOnRemoteSite, oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oSiteName, oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, Version, DocHeader, VolBlockHeader, DiskId, OldVolumeId, oSQLStat, oSMSType, oIsEncrypt, oActualDocSize, oFileExt, oFileType, createdDate);

            if (oSQLStat.value != 0) {
                CPISGeneral.ErrorLog_MT(2,
                        oSQLStat.value,
                        "GetDocPartial_MT/NGOISGetDocument",
                        oSQLStat.errorMsg,
                        RepLogFlag, hLogFileOut);
                message = oSQLStat.errorMsg;
                throw new JPISException(oSQLStat.value, message);
            }
        } catch (JtsException Excep) {
            int JtsCode = Excep.getErrorCode();
            message = Excep.errorMsg;
            CPISGeneral.ErrorLog_MT(5,
                    JtsCode,
                    "GetDocPartial_MT",
                    message,
                    RepLogFlag, hLogFileOut,
                    Excep);
            throw new JPISException(JtsCode, message);
        }

// If the document was on a remote site change the client site to the site returned      
        if (oDocOnRemoteSite.value == 1) {
            ClientSite = oRemoteSiteId.value;
        }

        // The requested range must lie within the document. For example, DocSize 1000 with offset
        // 900 and size 200 gives 1100 and is rejected, while offset 800 and size 200 is accepted.
        if ((ReadOffset + ReadSize) > oDocSize.value) {
            CPISGeneral.ErrorLog_MT(3,
                    -6001,
                    "GetDocPartial_MT",
                    "Size to be read exceeds the DocSize.",
                    RepLogFlag, hLogFileOut);
            message = "Size to be read exceeds the DocSize.";
            throw new JPISException(-6001, message);
        }

        JPDBString siteName = new JPDBString();
        JPDBShort homeSite = new JPDBShort();
        JPDBString volumeName = new JPDBString();
        JPDBShort volBlockSize = new JPDBShort();
        JPDBChar repType = new JPDBChar();
        JPDBString volBlockPath = new JPDBString();

        JPDBChar volEncrFlag = new JPDBChar();
        JPDBString encrKey = new JPDBString();
        JPDBString passwordAlgorithm = new JPDBString();
        JPDBString oEncrServiceClass = new JPDBString();
        JPDBString oneDocumentPerPNFileFlag = new JPDBString();
        JPDBString oneFormat = new JPDBString();
        // oSQLStat is reused here, so it now holds the volume-attribute status. A non-zero value
        // is only logged and does not stop the read.
        JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, IsIndex.m_sVolumeId, homeSite, siteName, volumeName, volBlockSize, repType, volBlockPath, oSQLStat, volEncrFlag, passwordAlgorithm, encrKey, oEncrServiceClass, oneDocumentPerPNFileFlag, oneFormat);

        if (oSQLStat.value != 0) {
            CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocInFile_MT", oSQLStat.errorMsg, false, null);
            message = " GetDocInFile_MT : " + oSQLStat.errorMsg;
        }

        // Stored without a header: offset only by the read position
        if (oSMSType.value == 1) {



            // For these file types, or with one document per file, no document header precedes the
            // data. For example, stored offset 4096 with ReadOffset 100 gives 4196.
            if ("V".equals(oFileType.value) || "U".equals(oFileType.value) || oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")) {
                oDocOffset.value = oDocOffset.value + ReadOffset;
            } else {
                // The header sits before the data and is skipped. For example, offset 4096, header
                // 512 and ReadOffset 100 give 4708.
                oDocOffset.value = oDocOffset.value + DocHeader.value + ReadOffset;
            }
        } else {
            // add the Header here
            oDocOffset.value = oDocOffset.value + DocHeader.value + ReadOffset;

        }


// call the routine to get the partial image
        try {
            // ClientSite may have been replaced by the remote site id above, and oDocOffset is now
            // absolute.
            CPISIOInterface.ISGetDocInFile_MT(IsIndex, ClientSite, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, DocFileName, OldVolumeId.value, DiskId.value, Version.value, hRemoteSMSSrc, RepLogFlag, hLogFileOut, cabinetName, oSMSType.value, JtsIsrvr, oFileExt.value, oFileType.value, oneDocumentPerPNFileFlag);
        } catch (JPISException ISExcep) {
            throw ISExcep;
        }

    } catch (Exception e) {
        int JtsCode = -1000;
        CPISGeneral.ErrorLog_MT(-1000,
                JtsCode,
                "GetDocPartial_MT/Exception",
                e.getMessage(),
                false, null, e);
        message = "GetDocPartial_MT/Exception : " + e.getMessage();
        throw new JPISException(JtsCode, message);
    } catch (Error er) {
        int JtsCode = -1000;
        CPISGeneral.ErrorLog_MT(-1000,
                JtsCode,
                "GetDocPartial_MT/Error",
                er.getMessage(),
                false, null, er);
        message = "GetDocPartial_MT/Error : " + er.getMessage();
        throw new JPISException(JtsCode, message);
    }
}


	/**
	 * Transactional document operations that coordinate the transaction server (Jts) with source and
	 * destination SMS servers. The class implements the error, constant and open-mode interfaces so
	 * their constants can be used directly.
	 */
	/**
	This function replicates the document specified by IsIndex to site specified by ReplicaSite.
	@param 	hRemoteSMSSrc	Reference to remote SMS handle OR
						NULL to connect to the remote SMS. Using Remote SMS handle as the source server.
	@param 	SMSAddressSrc	Address of the source SMS server.
	@param 	SMSPortIdSrc	PortId used by SMS Server.
	@param 	JtsAddress	Address of the Jts Server.
	@param 	PortId		PortId used by Jts.
	@param 	JtsIsrvr		Jts Connection Handle.
	@param 	hRemoteSMSDest	Reference to remote SMS handle OR
						NULL to connect to the remote SMS. Using Remote SMS handle as the Destination server.
	@param 	SMSAddressDest	Address of the Destination SMS server.
	@param 	SMSPortIdDest	PortId used by Destination SMS Server.
	@param 	cabinetName	Name of the cabinet.
	@param 	IsIndex		Image Server Index of the document.
	@param 	ReplicaSite	Site where the document needs to be replicated.
	@param 	UserId		Id of the application users.
	@param 	RepLogFlag	Replication Log Flag.
	@param 	repLogFile	Replication Log File Handle.
	@param 	SiteName	Output parameter for the site name.
	@param 	LockBy		Output parameter for the locking user.
	@param 	ProcId		Output parameter for the process id.
	@exception	JPISException on invalid parameters or when a server call fails.
	*/
	public static void ReplicateDocument_MT ( CSMSRqstr			hRemoteSMSSrc, //Reference to remote SMS handle OR 
 									String			SMSAddressSrc,//NULL to connect to the remote SMS
 									short				SMSPortIdSrc,
 									String 			JtsAddress,
 									short 			PortId,
									JtsImgSrvr 		JtsIsrvr,
									CSMSRqstr		hRemoteSMSDest, //Reference to remote SMS handle OR 
 									String			SMSAddressDest,//NULL to connect to the remote SMS
 									short				SMSPortIdDest,
			          				String 			cabinetName , 
 									JPISIsIndex		IsIndex, 
					          		short 				ReplicaSite,	
 									int				UserId,
									boolean			RepLogFlag,		
									RandomAccessFile	repLogFile,
									JPDBString		SiteName,
									JPDBInteger		LockBy,
									JPDBShort			ProcId ) throws JPISException
	{

		/* Local handle to SMS and Jts. */
		CSMSRqstr 		lhRemoteSMSSrc	= null;
		CSMSRqstr 		lhRemoteSMSDest	= null;
		boolean			JtsCloseConFlag	= false;
		boolean			SMSCloseConFlagSrc	= false;
		boolean			SMSCloseConFlagDest	= false;
		String		ISEncoding = CImageServer.ISEncoding;
		int				lVolBlockId;
		String			message = null;
		int ReadOffset, ReadSize;

		lVolBlockId = -1;

		/* Check For valid parameters */
		try
		{
			// At least one way to reach each server must be given, either an open handle or an
			// address to connect to. Output holders must also be non-null because the server calls
			// write into them.
			if( JtsIsrvr == null  && JtsAddress == null )
        	{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
									"ReplicateDocument_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
												RepLogFlag,repLogFile);
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
            	throw new JPISException(-6001, message);
			}

			if(PortId < 0  || PortId > 65535)
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
									"ReplicateDocument_MT", "Invalid PortId specified for Transaction Server.",
												RepLogFlag,repLogFile);
				message = "Invalid PortId : " + PortId + " specified for Transaction Server.";
            	throw new JPISException(-6001, message);
			}
			
			if( hRemoteSMSSrc == null  && SMSAddressSrc == null )
        	{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
									"ReplicateDocument_MT", "Invalid Socket Handle or Connection parameters to connect to Source SMS.",
												RepLogFlag,repLogFile);
				message = "Invalid Socket Handle or Connection parameters to connect to Source SMS.";
            	throw new JPISException(-6001, message);
			}

			if( SMSPortIdSrc < 0  || SMSPortIdSrc > 65535 )
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
									"ReplicateDocument_MT", "Invalid PortId specified for Source SMS.",
												RepLogFlag,repLogFile);
				message = "Invalid PortId : " + SMSPortIdSrc + " specified for Source SMS.";
            	throw new JPISException(-6001, message);
			}

			if( hRemoteSMSDest == null  && SMSAddressDest == null )
        	{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
									"ReplicateDocument_MT", "Invalid Socket Handle or Connection parameters to connect to Destination SMS.",
												RepLogFlag,repLogFile);
				message = "Invalid Socket Handle or Connection parameters to connect to Destination SMS.";
            	throw new JPISException(-6001, message);
			}

			if( SMSPortIdDest < 0  || SMSPortIdDest > 65535 )
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
									"ReplicateDocument_MT", "Invalid PortId specified for Destination SMS.",
												RepLogFlag,repLogFile);
				message = "Invalid PortId : " + SMSPortIdDest + " specified for Destination SMS.";
            	throw new JPISException(-6001, message);
			}

			if(cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
									"ReplicateDocument_MT", "Invalid cabinet name specified.",
												RepLogFlag,repLogFile);
				message = "Invalid Cabinet Name : " + cabinetName + " specified.";
            	throw new JPISException(-6001, message);
			}
			else
			{
				// The cabinet name is stored through JPISCabinetName before any server call is
				// made. This happens after the null check, so a null name is never stored.
				JPISCabinetName.setCabinetName( cabinetName );
			}
			
			if(IsIndex == null )
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
			 						"ReplicateDocument_MT", "Invalid IsIndex specified.",
				 									RepLogFlag,repLogFile);
				message = "Invalid IsIndex : NULL  specified.";
            	throw new JPISException(-6001, message);
			}
		
			// Replica site ids must be positive. Zero and negative values are rejected before any
			// connection is opened.
			if(ReplicaSite <= 0 )
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
			 						"ReplicateDocument_MT", "Invalid ReplicaSite specified.",
				 									RepLogFlag,repLogFile);
				message = "Invalid ReplicaSite : " + ReplicaSite + " specified.";
            	throw new JPISException( -6001, message );
			}

			if( SiteName == null )
        	{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
						"ReplicateDocument_MT", "Invalid Output Parameter For SiteName:NULL specified.", 
										RepLogFlag, repLogFile);
				message = "Invalid Output Parameter For SiteName:NULL specified.";
            	throw new JPISException(-6001, message);
        	}
			
			if( LockBy == null )
        	{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
						"ReplicateDocument_MT", "Invalid Output Parameter For LockBy:NULL specified.", 
										RepLogFlag, repLogFile);
				message = "Invalid Output Parameter For LockBy: " + LockBy + " specified.";
            	throw new JPISException(-6001, message);
        	}
			
			if( ProcId == null )
        	{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
						"ReplicateDocument_MT", "Invalid Output Parameter For ProcId:NULL specified.", 
										RepLogFlag, repLogFile);
				message = "Invalid Output Parameter For ProcId : " + ProcId + " specified.";
            	throw new JPISException(-6001, message);
        	}
			

			// In JNDI mode a new Jts connection is always opened. Any passed JtsIsrvr, JtsAddress
			// and PortId are ignored, and the connection is owned and closed by this method.
			if( CImageServer.IsJNDI )
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, 
																	CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, 
																  	CImageServer.ISPartitionName);
					// The close flags record which connections this method opened itself. Only
					// those are closed on exit. Handles supplied by the caller stay open and
					// remain the caller's responsibility.
					JtsCloseConFlag = true;
				}
				catch( JtsException JtsExcep )
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode( );
					CPISGeneral.ErrorLog_MT( 5, JtsCode, 
							"ReplicateDocument_MT", JtsExcep.errorMsg, 
							   false, null, JtsExcep );
					message = "ReplicateDocument_MT : " + JtsExcep.errorMsg;
					throw new JPISException ( JtsCode, message);
				}

			}
			else
			{
				if(JtsIsrvr == null)
				{
					try 
					{
						JtsIsrvr = new JtsImgSrvr( ISEncoding );
						JtsIsrvr.NGOConnectToServer( JtsAddress, PortId, 0 );
						JtsCloseConFlag = true;
					}
					catch ( JtsException JtsExcep )
					{
						CImageServer.writeErrorLog(cabinetName, "", JtsExcep );

						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode( );
						CPISGeneral.ErrorLog_MT( 5, JtsCode, "ReplicateDocument_MT", JtsExcep.errorMsg, RepLogFlag, 
																	repLogFile, JtsExcep );
						message = JtsExcep.errorMsg;
						throw new JPISException( JtsCode, message);
					}
				}
			}
			
			if(hRemoteSMSSrc == null )
			{
				try 
				{
					lhRemoteSMSSrc = new CSMSRqstr();
					CPISIOInterface.ISConnectToRemoteSMS_MT(lhRemoteSMSSrc, SMSAddressSrc, SMSPortIdSrc, RepLogFlag, 
																repLogFile);
					SMSCloseConFlagSrc = true;
				}
				catch( JPISException SMSExcep )
				{
					CImageServer.writeErrorLog(cabinetName, "", SMSExcep );

					lhRemoteSMSSrc = null;
					int SMSCode = SMSExcep.m_nError;
					CPISGeneral.ErrorLog_MT( 1, SMSCode, "ReplicateDocument_MT", SMSExcep.m_strMsg, RepLogFlag, repLogFile, 
																SMSExcep );
					message = SMSExcep.m_strMsg;

					// On a connection failure, everything opened so far is released before
					// rethrowing: Jts first, then the source SMS. The destination is not open yet
					// at this point.
					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection( );
					}

					throw new JPISException( SMSCode, message);
				}
			}
			else
			{
				// A caller-supplied source handle is used as is and is never disconnected here,
				// because SMSCloseConFlagSrc stays false.
				lhRemoteSMSSrc = hRemoteSMSSrc;	    
			}
			
			if(hRemoteSMSDest == null )
			{
				try 
				{
					lhRemoteSMSDest = new CSMSRqstr();
					CPISIOInterface.ISConnectToRemoteSMS_MT(lhRemoteSMSDest, SMSAddressDest, SMSPortIdDest, RepLogFlag, 
																repLogFile);
					SMSCloseConFlagDest = true;
				}
				catch( JPISException SMSExcep )
				{
					CImageServer.writeErrorLog(cabinetName, "", SMSExcep );

					lhRemoteSMSDest	= null;
					int SMSCode = SMSExcep.m_nError;
					CPISGeneral.ErrorLog_MT( 1, SMSCode, "ReplicateDocument_MT", SMSExcep.m_strMsg, RepLogFlag, repLogFile, 
																SMSExcep );
					message = SMSExcep.m_strMsg;

					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection( );
					}
					if(SMSCloseConFlagSrc)
					{
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
					}
					throw new JPISException( SMSCode, message);
				}
			}
			else
			{
				// A caller-supplied destination handle is used as is and is never disconnected
				// here, for the same reason.
				lhRemoteSMSDest	 = hRemoteSMSDest;	    
			}

			// These holders receive output from the replicate call. They are reused by the volume
			// block loop and by the later send and finalise steps, so those steps see the values
			// from the last server call.
			JPDBInteger 		oSQLStat 			= new JPDBInteger();
			JPDBInteger 		oVolBlockId			= new JPDBInteger();
			JPDBString  		oVolBlockPath		= new JPDBString();
			JPDBInteger 		oDocOffset			= new JPDBInteger();
			JPDBInteger 		oDocSize			= new JPDBInteger();
			JPDBString  		oRepSiteAdd			= new JPDBString();
			JPDBShort   		oRepPortId			= new JPDBShort();
			JPDBString  		oVolumeName			= new JPDBString();
			JPDBShort   		oVolBlockSize		= new JPDBShort();
			JPDBChar    		oReplicateType		= new JPDBChar();
			JPDBChar			oDocFlag			= new JPDBChar();
			JPDBString  		oUserIndex			= new JPDBString();
			JPDBShort   		oHomeSite			= new JPDBShort();
			JPDBShort			oSMSType			= new JPDBShort();
			JPDBString  		oFileExt			= new JPDBString();
			JPDBString  		oFileType			= new JPDBString();
				

			try
			{
				JtsIsrvr.NGOISReplicateDocument(cabinetName, IsIndex.m_sVolumeId, IsIndex.m_nDocIndex,  
											ReplicaSite,  (short)1,  UserId,   (short)1, oVolBlockId,   
										    oVolBlockPath, oDocOffset, oDocSize, oDocFlag, oRepSiteAdd, oRepPortId, 
											oVolumeName, oVolBlockSize, oReplicateType, oUserIndex, oHomeSite, oSQLStat,
											LockBy, ProcId, oSMSType, oFileExt, oFileType);
				/* 60040 means an intermediate volume block has to be created first. */
				if(oSQLStat.value != 0 && oSQLStat.value != 60040)
					{
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "ReplicateDocument_MT/NGOISReplicateDocument", 
												oSQLStat.errorMsg, RepLogFlag, repLogFile);
						message = oSQLStat.errorMsg;
						if(JtsCloseConFlag)
						{
							JtsIsrvr.NGOCloseConnection();
						}
						if(SMSCloseConFlagSrc)
						{
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
						}
						if(SMSCloseConFlagDest)
						{
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
						}
						throw new JPISException(oSQLStat.value, message);
					}
			}
			catch( JtsException Excep )
			{
				int JtsCode = Excep.getErrorCode( );
				message = Excep.errorMsg;
				CPISGeneral.ErrorLog_MT( 5, JtsCode, "ReplicateDocument_MT/NGOISReplicateDocument", message, RepLogFlag, repLogFile, 
																Excep );

				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}

				if(SMSCloseConFlagSrc)
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
				}
				if(SMSCloseConFlagDest)
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
				}


				throw new JPISException( JtsCode, message);
			}
			
			JPISRecoverVolBlock oRepBlkRecInfo		= new JPISRecoverVolBlock();

			// This keeps the block id from the first replicate call. It is replaced inside the
			// loop each time a new intermediate block is created.
			lVolBlockId								= oVolBlockId.value;
		
			String	Version	= "4.0";
				
			// When the first call reports 60040, each pass creates the intermediate volume block
			// on the destination and then asks the server to replicate again. The loop keeps going
			// as long as the server keeps answering 60040, so several blocks may be created in a
			// row.
			if(oSQLStat.value == 60040)
			{
				do
				{
					oRepBlkRecInfo.m_sHomeSite				= oHomeSite.value;
					oRepBlkRecInfo.m_strDefVolumePath		= oVolBlockPath.value;
					oRepBlkRecInfo.m_strVolumeName			= oVolumeName.value;
					oRepBlkRecInfo.m_sVolBlockSize 			= oVolBlockSize.value;
					oRepBlkRecInfo.m_cReplicateType 		= oReplicateType.value;
					oRepBlkRecInfo.m_strVolBlockPath 		= oVolBlockPath.value;
				
					try
					{
						/* Create the volume block on the remote site through the destination SMS server. */
						new CPISIOInterface( );
						// The block created here takes its id from oVolBlockId as set by the most
						// recent server call. That is the first replicate call on the first pass
						// and the previous pass's call after that.
						CPISIOInterface.ISCreateIntermediateVolBlock1_MT( IsIndex.m_sVolumeId, ReplicaSite, oRepBlkRecInfo,
																		lhRemoteSMSDest, null, (short)0, oVolBlockId.value,
																		Version, RepLogFlag, repLogFile);
					}
					catch( JPISException	ISExcep )
					{
						if(JtsCloseConFlag)
						{
							JtsIsrvr.NGOCloseConnection();
						}

						if(SMSCloseConFlagSrc)
						{
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
						}
						if(SMSCloseConFlagDest)
						{
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
						}


						throw ISExcep;
					}
	
					// The id of the block just created is kept before the holder is replaced. The
					// next server call receives it as input and writes a new id into a fresh
					// holder, so the input value cannot be overwritten by the output.
					lVolBlockId = oVolBlockId.value;
					oVolBlockId	= new JPDBInteger();

					try
					{
						JtsIsrvr.NGOISReplicateDocWithVolBlockCreation(cabinetName, IsIndex.m_sVolumeId, IsIndex.m_nDocIndex,  
					    		       	  	ReplicaSite,  lVolBlockId,  (short)1,  UserId, (short)1, 
												oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oDocFlag, oRepSiteAdd, oRepPortId, 
												oVolumeName, oVolBlockSize, oReplicateType, oUserIndex, oSQLStat, LockBy, ProcId,
												oFileExt, oFileType);


						// The same status rule applies inside the loop. A value of 0 ends the
						// loop, 60040 repeats it, and anything else aborts with cleanup.
						if(oSQLStat.value != 0 && oSQLStat.value != 60040)
						{
							CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "ReplicateDocument_MT/NGOISReplicateDocWithVolBlockCreation", 
													oSQLStat.errorMsg, RepLogFlag, repLogFile);
							message = oSQLStat.errorMsg;
							if(JtsCloseConFlag)
							{
								JtsIsrvr.NGOCloseConnection();
							}
							if(SMSCloseConFlagSrc)
							{
								CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
							}
							if(SMSCloseConFlagDest)
							{
								CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
							}


							throw new JPISException(oSQLStat.value, message);
						}
					}
					catch( JtsException	Excep )
					{
						int JtsCode = Excep.getErrorCode();
						CPISGeneral.ErrorLog_MT( 5, JtsCode, "ReplicateDocument_MT/NGOISReplicateDocWithVolBlockCreation", Excep.errorMsg, RepLogFlag, repLogFile, 
																		Excep );
						message = Excep.errorMsg;

						if(JtsCloseConFlag)
						{
							JtsIsrvr.NGOCloseConnection();
						}

						if(SMSCloseConFlagSrc)
						{
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
						}
						if(SMSCloseConFlagDest)
						{
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
						}

						throw new JPISException( JtsCode, message);
					}
				}
				while(oSQLStat.value == 60040);
			}

			/* Read the document into a work file and send it to the destination SMS. */

			ReadOffset = 965;

			ReadSize = oDocSize.value + ReadOffset;

			// The work file name is unique per cabinet, volume, document and replica site. For
			// example, cabinet "C", volume 3, document 42 and site 2 give "WorkFile_C_3_42_2".
			// Concurrent replications of different documents or sites therefore do not share a
			// file.
			String 	WorkFile	= new String( "WorkFile_" + cabinetName + "_" + IsIndex.m_sVolumeId
													+ "_" + IsIndex.m_nDocIndex 
													+ "_" + ReplicaSite );


			try
			{
				// The whole document is read, from offset 0 for oDocSize bytes, through the source
				// SMS starting at the document's home site. On failure the partial work file is
				// deleted along with the connection cleanup.
				GetDocPartial_MT( cabinetName, IsIndex, oUserIndex.value, 0, oDocSize.value, WorkFile, JtsIsrvr,
									lhRemoteSMSSrc, oHomeSite.value, RepLogFlag, repLogFile, SiteName);
			}
			catch( JPISException ISExcep )
			{
				CPISGeneral.deleteFile(WorkFile);
				if( JtsCloseConFlag  )
					JtsIsrvr.NGOCloseConnection( );

				if( SMSCloseConFlagSrc )
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);

				if( SMSCloseConFlagDest )
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);

				throw ISExcep; 
			}

			JPDBString  oEncrServiceClass = new JPDBString();
			JPDBString  oneDocumentPerPNFileFlag 		= new JPDBString();
			JPDBString  oneFormat = new JPDBString();

			JPDBString  siteName = new JPDBString();
			JPDBShort  	homeSite = new JPDBShort();
			JPDBString  volumeName = new JPDBString();
			JPDBShort  	volBlockSize = new JPDBShort();
			JPDBChar  	repType = new JPDBChar();
			JPDBString  volBlockPath = new JPDBString();
			JPDBChar 	volEncrFlag = new JPDBChar();
			JPDBString  encrKey = new JPDBString();	
			JPDBString password = new JPDBString();


			// The volume attributes are fetched here mainly for the one-document-per-file flag,
			// which is passed on to the send step below.
			JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,IsIndex.m_sVolumeId, homeSite,siteName, volumeName, volBlockSize,
												repType,volBlockPath,oSQLStat,volEncrFlag, password, encrKey, oEncrServiceClass, oneDocumentPerPNFileFlag, oneFormat); 

			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "GetDocInFile_MT", oSQLStat.errorMsg,false,null );
				message = " GetDocInFile_MT : " +oSQLStat.errorMsg;
				if( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection( );
				throw new JPISException( oSQLStat.value, message);
			}

			// These records describe the document to the destination SMS by volume id, document
			// index and size, as taken from the replicate call.
			JPDBRecoverDocData	oDocDBData		= new JPDBRecoverDocData();

			oDocDBData.m_sVolumeId = IsIndex.m_sVolumeId;
			oDocDBData.m_nDocIndex = IsIndex.m_nDocIndex;

			JPISRecoverDoc	oRecoverDoc = new JPISRecoverDoc( );

			oRecoverDoc.m_nDocIndex = IsIndex.m_nDocIndex;
			oRecoverDoc.m_nDocSize = oDocSize.value;
	
			/* call the send bytes interface. */

			try
			{
				// The bytes are sent to the destination block and offset returned by the last
				// server call. If a new block was created in the loop, those values refer to it.
				CPISIOInterface.ISReplicateDoc_MT(IsIndex, ReplicaSite, oVolBlockId.value, 
						  		            oVolBlockPath.value, oDocOffset.value, oDocSize.value,
										lhRemoteSMSDest, oRecoverDoc, oDocDBData, 
										Version, cabinetName, RepLogFlag, repLogFile, cabinetName,oSMSType.value,JtsIsrvr, IsIndex.m_nDocIndex, oFileExt.value, oFileType.value, oneDocumentPerPNFileFlag);
			}
			catch( JPISException ISExcep )
			{
				CPISGeneral.deleteFile(WorkFile);
				if( JtsCloseConFlag  )
					JtsIsrvr.NGOCloseConnection( );

				if( SMSCloseConFlagSrc )
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);

				if( SMSCloseConFlagDest )
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);

				throw ISExcep; 
			}

			/* After replication update the document as Replicated. */
			try
			{
				// The document is finalised only after the bytes have been sent successfully. If
				// the send fails, the document is never marked as replicated.
				JtsIsrvr.NGOISFinaliseDoc(cabinetName, IsIndex.m_sVolumeId, ReplicaSite, IsIndex.m_nDocIndex, oDocFlag.value, 
											(short)1, UserId, (short)1, LockBy, ProcId, oSQLStat);

				if(oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "ReplicateDocument_MT/NGOISFinaliseDoc", 
												oSQLStat.errorMsg, RepLogFlag, repLogFile);
					// The work file is deleted on every path after it was created: send failure,
					// finalise failure and success.
					CPISGeneral.deleteFile(WorkFile);
					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}
					if(SMSCloseConFlagSrc)
					{
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
					}
					if(SMSCloseConFlagDest)
					{
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
					}

					throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
				}
			}
			catch( JtsException Excep )
			{
				int JtsCode = Excep.getErrorCode( );
				CPISGeneral.ErrorLog_MT( 5, JtsCode, "ReplicateDocument_MT/NGOISFinaliseDoc", Excep.errorMsg, 
												RepLogFlag, repLogFile, Excep );
				CPISGeneral.deleteFile(WorkFile);
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}

				if(SMSCloseConFlagSrc)
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
				}
				if(SMSCloseConFlagDest)
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
				}

				throw new JPISException( JtsCode, Excep.errorMsg);
			}

			// Normal completion releases the work file and then every connection this method
			// opened, in the same order as the error paths.
			CPISGeneral.deleteFile(WorkFile);

			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			if(SMSCloseConFlagSrc)
			{
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
			}
			if(SMSCloseConFlagDest)
			{
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
			}

		}
		catch (Exception e)
		{
			// Every exception that leaves the outer try is re-thrown with code -1000, including
			// the JPISException raised deliberately above. Callers therefore see the original code
			// and text only inside the message string.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode, "ReplicateDocument_MT/Exception", e.getMessage(), false, null, e );
            message = "ReplicateDocument_MT/Exception : " + e.getMessage();

			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
            throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode, "ReplicateDocument_MT/Error", er.getMessage(), false, null, er );
            message = "ReplicateDocument_MT/Error : " + er.getMessage();

			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
            throw new JPISException(JtsCode, message);
		}


	}



	/**
	 * Replicates a document from the source SMS to the destination SMS through a Transaction
	 * Server connection, then delegates to the overload that takes an open JtsImgSrvr. Arguments
	 * are checked in order, and the first failing check throws with code -6001.
	 */
	public static void ReplicateDocument_MT(
		JtsConnection JtsCon, String JtsAddress, short PortId,
		CSMSRqstr hRemoteSMSSrc, String SMSAddressSrc, short SMSPortIdSrc,
		CSMSRqstr hRemoteSMSDest, String SMSAddressDest, short SMSPortIdDest,
		String cabinetName,JPISIsIndex IsIndex,short ReplicaSite,int UserId,
		boolean RepLogFlag,RandomAccessFile repLogFile,
    	JPDBString SiteName,JPDBInteger LockBy,
    	JPDBShort ProcId)
	throws JPISException  {
		
		JtsImgSrvr JtsIsrvr = null;
		CSMSRqstr lhRemoteSMSSrc = null;
		CSMSRqstr lhRemoteSMSDest = null;
        boolean JtsCloseConFlag = false;
		boolean SMSCloseConFlagSrc = false;
		boolean SMSCloseConFlagDest = false;

		String ISEncoding = CImageServer.ISEncoding;
			
		String message=null;
		int lVolBlockId=-1;

		try {

			// Either an existing connection or an address is enough. The address is used only when
			// no connection is given and JNDI is off.
			if(JtsCon == null && JtsAddress == null)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT",
					"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
					RepLogFlag,repLogFile);
			
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			
			    throw new JPISException(-6001, message);
			}

			if(PortId < 0 || PortId > 65535)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT","Invalid PortId specified for Transaction Server.",RepLogFlag,repLogFile);
			
				message = "Invalid PortId : "+PortId+" specified for Transaction Server.";
			
			    throw new JPISException(-6001, message);
			}

			if(hRemoteSMSSrc == null && SMSAddressSrc == null)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT",
					"Invalid Socket Handle or Connection parameters to connect to Source SMS.",
					RepLogFlag,repLogFile);
			
				message = "Invalid Socket Handle or Connection parameters to connect to Source SMS.";
			
			    throw new JPISException(-6001, message);
			}

			if(SMSPortIdSrc < 0 || SMSPortIdSrc > 65535)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT","Invalid PortId specified for Source SMS.",RepLogFlag,repLogFile);
			
				message = "Invalid PortId : "+SMSPortIdSrc+" specified for Source SMS.";
			
			    throw new JPISException(-6001, message);
			}

			if(hRemoteSMSDest == null && SMSAddressDest == null)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT",
					"Invalid Socket Handle or Connection parameters to connect to Destination SMS.",
					RepLogFlag,repLogFile);
			
				message = "Invalid Socket Handle or Connection parameters to connect to Destination SMS.";
			
			    throw new JPISException(-6001, message);
			}

			if(SMSPortIdDest < 0 || SMSPortIdDest > 65535)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT","Invalid PortId specified for Destination SMS.",RepLogFlag,repLogFile);
			
				message = "Invalid PortId : "+SMSPortIdDest+" specified for Destination SMS.";
			
			    throw new JPISException(-6001, message);
			}

			if(cabinetName == null)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT","Invalid cabinet name specified.",RepLogFlag,repLogFile);
			
				message = "Invalid Cabinet Name : "+cabinetName+" specified.";
			
			    throw new JPISException(-6001, message);
			}
			else
			{	
				// This is set before the remaining checks run, so it stays changed even if a later
				// check throws.
				JPISCabinetName.setCabinetName(cabinetName);
			}

			if(IsIndex == null)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT","Invalid IsIndex specified.",RepLogFlag,repLogFile);
			
				message = "Invalid IsIndex : NULL  specified.";
			
			    throw new JPISException(-6001, message);
			}

			if(ReplicaSite <= 0)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT","Invalid ReplicaSite specified.",RepLogFlag,repLogFile);
			
				message = "Invalid ReplicaSite : "+ReplicaSite+" specified.";
			
			    throw new JPISException(-6001, message);
			}

			// SiteName, LockBy and ProcId are output holders filled by the delegated call, so they
			// must be non-null objects.
			if(SiteName == null)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT","Invalid Output Parameter For SiteName:NULL specified.",RepLogFlag,repLogFile);
			
				message = "Invalid Output Parameter For SiteName:NULL specified.";
			
			    throw new JPISException(-6001, message);
			}

			if(LockBy == null)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT","Invalid Output Parameter For LockBy:NULL specified.",RepLogFlag,repLogFile);
			
				message = "Invalid Output Parameter For LockBy: "+LockBy+" specified.";
			
			    throw new JPISException(-6001, message);
			}

			if(ProcId == null)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT","Invalid Output Parameter For ProcId:NULL specified.",RepLogFlag,repLogFile);
			
				message = "Invalid Output Parameter For ProcId : "+ProcId+" specified.";
			
			    throw new JPISException(-6001, message);
			}			
			
			int JtsCode;
			// In JNDI mode a new connection is always opened from CImageServer settings, even when
			// JtsCon or JtsAddress is supplied.
			if (CImageServer.IsJNDI) {
				// Create connection to Jts server
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
					// Set only after a successful connect, so the close calls below touch only
					// connections this method opened.
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,
					"ReplicateDocument_MT",JtsExcep.errorMsg,false,null,JtsExcep);

					message="ReplicateDocument_MT : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else if(JtsCon == null) {
                try {
                	JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
                    JtsCloseConFlag = true;
                }
                catch (JtsException JtsExcep) {
                	JtsIsrvr = null;
                    JtsCode=JtsExcep.getErrorCode();
                   	CPISGeneral.ErrorLog_MT(5,JtsCode,
					"ReplicateDocument_MT",JtsExcep.errorMsg,RepLogFlag,repLogFile,JtsExcep);
                   	message=JtsExcep.errorMsg;
                   	throw new JPISException(JtsCode,message);
                }
			}
			else {
         		// A caller-supplied connection is wrapped, not owned. JtsCloseConFlag stays false,
         		// so it is never closed here.
         		JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
			}
	        
			try {
			    // The null and (short)0 fill the overload's second source-side address and port
			    // slots, which this entry point does not supply.
			    ReplicateDocument_MT(
					hRemoteSMSSrc,SMSAddressSrc,SMSPortIdSrc,
					null,(short)0,
					JtsIsrvr,
					hRemoteSMSDest,SMSAddressDest,SMSPortIdDest,
					cabinetName,IsIndex,ReplicaSite,
					UserId,RepLogFlag,repLogFile,
      	  		    SiteName,LockBy,ProcId);
			} 
			catch (JPISException e) {
			    // The connection is closed before rethrowing, so the delegated call's error code
			    // reaches the outer handler intact.
			    if(JtsCloseConFlag == true)
					JtsIsrvr.NGOCloseConnection();
				
				throw e;
			}
			
			if(JtsCloseConFlag == true)
					JtsIsrvr.NGOCloseConnection();
		}		
		catch(java.lang.Exception e)  {
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,
				"ReplicateDocument_MT/Exception",e.getMessage(),false,null,e);
			
			message="ReplicateDocument_MT/Exception : "+e.getMessage();
			// On the rethrow path from the inner catch, this runs after that catch has already
			// closed the connection, so the connection is closed a second time.
			if(JtsCloseConFlag == true)
					JtsIsrvr.NGOCloseConnection();
			
			throw new JPISException(JtsCode,message);
		}
		catch(java.lang.Error er) {
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,
				"ReplicateDocument_MT/Error",er.getMessage(),false,null,er);
			
			message="ReplicateDocument_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag == true)
					JtsIsrvr.NGOCloseConnection();
			
			throw new JPISException(JtsCode,message);
		}
	}


	/**
	 * Resolves the stored file name and SMS label of one document through the transaction server;
	 * results are returned in the JPDB holder arguments.
	 */
	/**
	 * Timing marks shared by every call and thread; only time1, time2 (before connecting), time3
	 * and time4 (around NGOISGetDocument) are written to these statics.
	 */

	/**
	 * Preconditions: either JtsCon or JtsAddress is non-null, the cabinet is non-null, VolumeId
	 * and SiteId are positive, and DocIndex is zero or more. FileName, Label and SmsType are
	 * filled on success.
	 */
	public static void GetFileName_MT(JtsConnection JtsCon, String JtsAddress,
			short PortId, String sCabinet, short SiteId, short VolumeId,
			int DocIndex, String UserIndex, JPDBString oSiteName,
			JPDBString FileName, JPDBString Label, JPDBShort SmsType)
			throws JPISException {
		time1 = System.currentTimeMillis();

		if (CImageServer.IsDebugLogEnabled) {
			CImageServer
					.writeImageServerDebugLog(
							sCabinet,
							"GetFileName_MT = After entering GetFileName_MT:\r\n\t<VolumeId>"
									+ VolumeId + "</VolumeId> <SiteId>"
									+ SiteId + "</SiteId> <DocIndex>"
									+ DocIndex + "</DocIndex>");
		}

		JtsImgSrvr JtsIsrvr = null;
		JPISIsIndex IsIndex = new JPISIsIndex();
		// Set only when this method opens its own connection, so a caller-supplied JtsCon is never
		// closed here.
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;
		String SecretWordAlgorithm = null;
		String EncrKey = null;
		String EFileName = null;
		try {
			// Each check below logs and throws -6001; nothing has been connected yet, so there is
			// nothing to release.
			if (JtsCon == null && JtsAddress == null) {
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6001,
								"GetFileName_MT",
								"Invalid Socket Handle or Connection parameters to connect "
										+ "to Transaction Server.", false, null);
				message = "GetFileName_MT : "
						+ "Invalid Socket Handle or Connection parameters to connect to "
						+ "Transaction Server.";
				throw new JPISException(-6001,
						message);
			}

			if (PortId < 0 || PortId > 65535) {
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6001,
								"GetFileName_MT",
								"Invalid PortId specified.",
								false, null);
				message = "GetFileName_MT : " + "Invalid PortId  : " + PortId
						+ "specified .";
				throw new JPISException(-6001,
						message);
			}

			if (sCabinet == null) {
				CPISGeneral.ErrorLog_MT(3,
						-6001,
						"GetFileName_MT", "Invalid cabinet name specified.",
						false, null);
				message = "GetFileName_MT : " + "Invalid cabinet name  : "
						+ sCabinet + "specified .";
				throw new JPISException(-6001,
						message);
			}

			// Registered before any server call so later logging and calls see this cabinet.
			JPISCabinetName.setCabinetName(sCabinet);

			// Zero is rejected for VolumeId and SiteId, but DocIndex 0 is accepted by the check
			// further down.
			if (VolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3,
						-6001,
						"GetFileName_MT", "Invalid VolumeId specified.",
						false, null);
				message = "GetFileName_MT : " + "Invalid VolumeId  : "
						+ VolumeId + "specified .";
				throw new JPISException(-6001,
						message);
			}

			if (SiteId <= 0) {
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6001,
								"GetFileName_MT",
								"Invalid SiteId specified.",
								false, null);
				message = "GetFileName_MT : " + "Invalid SiteId  : " + SiteId
						+ "specified .";
				throw new JPISException(-6001,
						message);
			}

			// A missing user index is sent as an empty string rather than null.
			if (UserIndex == null)
				UserIndex = new String("");

			if (DocIndex < 0) {
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6001,
								"GetFileName_MT",
								"Invalid DocIndex specified.",
								false, null);
				message = "GetFileName_MT : " + "Invalid DocIndex  : "
						+ DocIndex + "specified .";
				throw new JPISException(-6001,
						message);
			}

			time2 = System.currentTimeMillis();

			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(sCabinet,
						"GetFileName_MT = Before making JTSConnection:\r\n\t<VolumeId>"
								+ VolumeId + "</VolumeId> <SiteId>" + SiteId
								+ "</SiteId> <DocIndex>" + DocIndex
								+ "</DocIndex>");
			}

			// The connection source is chosen in a fixed order: per-cabinet properties from the
			// ini, then the global JNDI settings, then address and port, and finally the caller's
			// open connection.
			if (CImageServer.ISReadIni
					&& CImageServer.CabAppServer.get(sCabinet) != null) {
				try {
					Properties env = new Properties();
					env = (Properties) CImageServer.CabAppServer.get(sCabinet);
					// Each property is passed through encodeForLDAP before being used for the
					// lookup and written to the debug log.
					String pURL = encodeForLDAP(env.getProperty("PROVIDER_URL"));
					
					String inContext = encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY"));
					String lookupBean = encodeForLDAP(env.getProperty("LOOKUP_BEAN"));
					String urlPackage = encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX"));
					String partition = encodeForLDAP(env.getProperty("PARTITION_NAME"));
					
					if (CImageServer.IsDebugLogEnabled) {
						CImageServer
								.writeImageServerDebugLog(
										sCabinet,
										"GetFileName_MT = Registered JTS Conection :\r\n\t<PROVIDER_URL>"
												+ pURL
												+ "</PROVIDER_URL> <INITIAL_CONTEXT_FACTORY>"
												+ inContext
												+ "</INITIAL_CONTEXT_FACTORY> <LOOKUP_BEAN>"
												+ lookupBean + "</LOOKUP_BEAN> ");
					
					}

					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(pURL, inContext,
							lookupBean, urlPackage, partition);

					JtsCloseConFlag = true;

				} catch (JtsException JtsExcep) {
					// Cleared so no half-opened server object is used after a failed connect; the
					// flag is still false, so the outer handlers will not try to close it.
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if (CImageServer.IsDebugLogEnabled) {

						CImageServer
								.writeImageServerDebugLog(
										sCabinet,
										"GetFileName_MT = JTSConnection failed:\r\n\t<VolumeId>"
												+ VolumeId
												+ "</VolumeId> <SiteId>"
												+ SiteId
												+ "</SiteId> <DocIndex>"
												+ DocIndex
												+ "</DocIndex> <JtsCode>"
												+ JtsCode + "</JtsCode>");
					}

					CPISGeneral.ErrorLog_MT(5, JtsCode,
							"GetFileName_MT", JtsExcep.errorMsg, false, null,
							JtsExcep);
					message = "GetFileName_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
							CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean,
							CImageServer.ISUrlPackagePrefix,
							CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if (CImageServer.IsDebugLogEnabled) {

						CImageServer
								.writeImageServerDebugLog(
										sCabinet,
										"GetFileName_MT = JTSConnection failed:\r\n\t<VolumeId>"
												+ VolumeId
												+ "</VolumeId> <SiteId>"
												+ SiteId
												+ "</SiteId> <DocIndex>"
												+ DocIndex
												+ "</DocIndex> <JtsCode>"
												+ JtsCode + "</JtsCode>");
					}

					CPISGeneral.ErrorLog_MT(5, JtsCode,
							"GetFileName_MT", JtsExcep.errorMsg, false, null,
							JtsExcep);
					message = "GetFileName_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else if (JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					// Direct socket connection used only when no JtsCon was given; JtsAddress is
					// non-null here because of the first check.
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if (CImageServer.IsDebugLogEnabled) {
						CImageServer
								.writeImageServerDebugLog(
										sCabinet,
										"GetFileName_MT = JTSConnection failed:\r\n\t<VolumeId>"
												+ VolumeId
												+ "</VolumeId> <SiteId>"
												+ SiteId
												+ "</SiteId> <DocIndex>"
												+ DocIndex
												+ "</DocIndex> <JtsCode>"
												+ JtsCode + "</JtsCode>");
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode,
							"GetFileName_MT", JtsExcep.errorMsg, false, null,
							JtsExcep);
					message = "GetFileName_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);

			if (CImageServer.IsDebugLogEnabled) {
				CImageServer
						.writeImageServerDebugLog(
								sCabinet,
								"GetFileName_MT = After JTSConnection and before NGOISGetDocument:\r\n\t<VolumeId>"
										+ VolumeId + "</VolumeId> <SiteId>"
										+ SiteId + "</SiteId> <DocIndex>"
										+ DocIndex + "</DocIndex>");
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

			// IsIndex carries the volume so the later volume-attribute lookup uses the same
			// VolumeId.
			IsIndex.m_sVolumeId = VolumeId;
			IsIndex.m_nDocIndex = DocIndex;
			JPDBString Version = new JPDBString();
			JPDBShort DocHeader = new JPDBShort();
			JPDBShort VolBlockHeader = new JPDBShort();
			JPDBShort DiskId = new JPDBShort();
			JPDBShort OldVolumeId = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort();
			JPDBChar oIsEncrypt = new JPDBChar();
			JPDBInteger oActualDocSize = new JPDBInteger();
			JPDBString oFileExt = new JPDBString();
			JPDBString oFileType = new JPDBString();
			JPDBString createdDate = new JPDBString();

			time3 = System.currentTimeMillis();
			try {
				//call to JTS Services 
				JtsIsrvr.NGOISGetDocument(sCabinet, VolumeId, SiteId, DocIndex,
						UserIndex, oDocOnRemoteSite, oVolBlockId, oVolBlockPath,
						oDocOffset, oDocSize, oSiteName, oRemoteSiteId,
						oRemoteSiteAdd, oRemotePortId, Version, DocHeader,
						VolBlockHeader, DiskId, OldVolumeId, oSQLStat,
						oSMSType, oIsEncrypt, oActualDocSize, oFileExt,
						oFileType, createdDate);

				// SmsType is copied before the status check, so the caller sees it even when the
				// lookup reports an error.
				SmsType.value = oSMSType.value;
				// A non-zero SQL status is a server-side failure; a connection opened here is
				// closed before the exception is thrown.
				if (oSQLStat.value != 0) {

					CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
							"GetFileName_MT", oSQLStat.errorMsg, false, null);

					if (CImageServer.IsDebugLogEnabled)
						CImageServer
								.writeImageServerDebugLog(
										sCabinet,
										"GetFileName_MT = NGOISGetDocument failed:\r\n\t<VolumeId>"
												+ VolumeId
												+ "</VolumeId> <SiteId>"
												+ SiteId
												+ "</SiteId> <DocIndex>"
												+ DocIndex
												+ "</DocIndex> <SQLStat>"
												+ oSQLStat.value + "</SQLStat>");
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					message = "GetFileName_MT : " + oSQLStat.errorMsg;
					throw new JPISException(oSQLStat.value, message);
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetFileName_MT",
						Excep.errorMsg, false, null, Excep);
				if (CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(sCabinet,
							"GetFileName_MT = NGOISGetDocument failed:\r\n\t<VolumeId>"
									+ VolumeId + "</VolumeId> <SiteId>"
									+ SiteId + "</SiteId> <DocIndex>"
									+ DocIndex + "</DocIndex> <JtsCode>"
									+ JtsCode + "</JtsCode>");
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				message = "GetFileName_MT : " + Excep.errorMsg;
				throw new JPISException(JtsCode, message);
			}
			time4 = System.currentTimeMillis();
			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(sCabinet,
						"GetFileName_MT = After NGOISGetDocument:\r\n\t<VolumeId>"
								+ VolumeId + "</VolumeId> <SiteId>" + SiteId
								+ "</SiteId> <DocIndex>" + DocIndex
								+ "</DocIndex>");

			}

			char IsEncrypt = oIsEncrypt.value;
			// These locals shadow the static time1 to time3, so the timestamps taken below never
			// reach the statics.
			long time1 = 0;
			long time2 = 0;
			long time3 = 0;
			time1 = System.currentTimeMillis();
			JPDBString ImgFileName = new JPDBString();
			// SMS type 1 builds a plain path name; every other type builds a cabinet-prefixed
			// name.
			if (oSMSType.value == 1) {
				// Building the Image File Name
				if (!CPISGeneral.BuildImageFileName(VolumeId,
						oVolBlockId.value, oRemoteSiteId.value, (short) 0,
						(short) 0, Version.value, ImgFileName)) {
					CPISGeneral
							.ErrorLog_MT(
									3,
									-6001,
									"GetFileName_MT/BuildImageFileName",
									"Conversion failed while building Image File Name",
									false, null);
					message = "ISAddDoc_MT/BuildImageFileName "
							+ ": Conversion failed while building Image File Name ";
					throw new JPISException(-6001,
							message);
				}
				JPDBString SMSLabel = new JPDBString();
				JPDBString SMSFilePath = new JPDBString();
			
				// Stat is checked only after the volume attributes are fetched, because those
				// attributes include the one-document-per-file flag needed for the name.
				int Stat = CPISGeneral.ProcessSMSPath(oVolBlockPath.value,
						SMSLabel, SMSFilePath);
// The label is handed back even if Stat later turns out to be non-zero.
Label.value = SMSLabel.value;				
time2 = System.currentTimeMillis();
if (CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(sCabinet,
							"GetFileName_MT = After ProcessSMSPath:\r\n\t<VolumeId>"
									+ VolumeId + "</VolumeId> <VolBlockId>"
									+ oVolBlockId.value
									+ "</VolBlockId> <HomeSite>" + SiteId
									+ "</HomeSite>");
			
				JPDBString siteName = new JPDBString();
				JPDBShort homeSite = new JPDBShort();
				JPDBString volumeName = new JPDBString();
				JPDBShort volBlockSize = new JPDBShort();
				JPDBChar repType = new JPDBChar();
				JPDBString volBlockPath = new JPDBString();
				JPDBChar volEncrFlag = new JPDBChar();
				JPDBString encrKey = new JPDBString();
				JPDBString passwordAlgorithm = new JPDBString();
				JPDBString oEncrServiceClass = new JPDBString();
				JPDBString oneDocumentPerPNFileFlag = new JPDBString();
				JPDBString oneFormat = new JPDBString();
				
				// Result fields are read directly; oSQLStat is reused here, and its value is not
				// checked after this call.
				JtsIsrvr.NGOISGetVolumeAttributes(sCabinet, IsIndex.m_sVolumeId,
				homeSite, siteName, volumeName, volBlockSize, repType, volBlockPath, oSQLStat, volEncrFlag, passwordAlgorithm, encrKey, oEncrServiceClass,oneDocumentPerPNFileFlag,oneFormat);
				
				if (Stat != 0) {
					CPISGeneral
							.ErrorLog_MT(
									3,
									-6001,
									"GetFileName_MT/ProcessSMSPath",
									"Invalid SMS label length", false, null);
					message = "GetFileName_MT/ProcessSMSPath "
							+ ": Invalid SMS label length";
					throw new JPISException(-6001,
							message);
				}
				// The final path is the SMS folder path with the built image file name appended.
				SMSFilePath.value = SMSFilePath.value
						.concat(ImgFileName.value);
				
				//One document per file handling in S3
				if("V".equals(oFileType.value) || "U".equals(oFileType.value) || oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y"))
				{
						String strFileName = "";
						// The per-volume flag wins over the file type. For DocIndex 42 and path P
						// the name is "P_42_d"; for a V or U type with extension pdf it is
						// "P_42.pdf".
						if(oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")){
							strFileName = SMSFilePath.value+"_"+DocIndex+"_d";
						}else {
							strFileName = SMSFilePath.value+"_"+DocIndex+"."+oFileExt.value;
						}
						FileName.value = strFileName;
				}
				else {
					// Any other file type uses the shared volume block file itself.
					FileName.value = SMSFilePath.value;
				}
			} else {
				// Building the Image File Name
				if (!CPISGeneral.BuildImageFileName(VolumeId,
						oVolBlockId.value, oRemoteSiteId.value, (short) 0,
						(short) 0, Version.value, ImgFileName)) {
					CPISGeneral
							.ErrorLog_MT(
									3,
									-6001,
									"GetFileName_MT/BuildImageFileName",
									"Conversion failed while building Image File Name",
									false, null);
					message = "ISAddDoc_MT/BuildImageFileName "
							+ ": Conversion failed while building Image File Name ";
					throw new JPISException(-6001,
							message);
				}
				JPDBString SMSLabel = new JPDBString();
				JPDBString SMSFilePath = new JPDBString();
				int Stat = CPISGeneral.ProcessSMSPath(oVolBlockPath.value,
						SMSLabel, SMSFilePath);
				Label.value = SMSLabel.value;
				SMSFilePath.value = SMSFilePath.value
						.concat(ImgFileName.value);
				time2 = System.currentTimeMillis();
				if (CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(sCabinet,
							"GetFileName_MT = After ProcessSMSPath:\r\n\t<VolumeId>"
									+ VolumeId + "</VolumeId> <VolBlockId>"
									+ oVolBlockId.value
									+ "</VolBlockId> <HomeSite>" + SiteId
									+ "</HomeSite>");
				if (Stat != 0) {
					CPISGeneral
							.ErrorLog_MT(
									3,
									-6001,
									"GetFileName_MT/ProcessSMSPath",
									"Invalid SMS label length", false, null);
					message = "GetFileName_MT/ProcessSMSPath "
							+ ": Invalid SMS label length";
					throw new JPISException(-6001,
							message);
				}
				
				// Compound label: SMS name before ':' and folder name after it
				String smsName = null;
				String folderName = null;
				// A compound label "sms:folder" splits into "sms" and "folder"; with no colon the
				// whole label is the SMS name and the folder is empty.
				int pos = SMSLabel.value
						.indexOf(":", 0);
				if (pos == -1) {
					smsName = SMSLabel.value;
					folderName = "";
				} else {
					smsName = SMSLabel.value.substring(0, pos);
					folderName = SMSLabel.value.substring(pos + 1);
				}

				if (CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(sCabinet,
							"ISAdddocS3File_MT = Creation of PN file name call:\r\n\t<VolumeId>"
									+ IsIndex.m_sVolumeId
									+ "</VolumeId> <FileName>" + FileName
									+ "</FileName>");
				// The default name is the lower-cased cabinet, then "_", the path and oDocOffset
				// joined by underscores. V and U types replace the offset with the document index
				// and extension, as in "cab_P_42.pdf".
				String strFileName = sCabinet.toLowerCase()+"_"+SMSFilePath.value+"_"+oDocOffset;
				if("V".equals(oFileType.value) || "U".equals(oFileType.value))
				{
					strFileName = sCabinet.toLowerCase()+"_"+SMSFilePath.value+"_"+DocIndex+"."+oFileExt.value;
				}
				
				FileName.value = strFileName;
			}
		} catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetFileName_MT/Exception",
					e.getMessage(), false, null, e);
			message = "GetFileName_MT/Exception : " + e.getMessage();

			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetFileName_MT/Error",
					er.getMessage(), false, null, er);
			message = "GetFileName_MT/Error : " + er.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		} finally {
			// EFileName is never assigned in this method, so this cleanup has nothing to delete.
			if (EFileName != null) {
				File hFile = new File(EFileName);
				if (hFile.exists())
					hFile.delete();

			}
		}

	}


  
  /**
   * Timing marks written by GetFileName_MT. They are shared statics, so concurrent calls overwrite
   * each other's values.
   */
  

  /**
   * Resolves where a document's image is stored. On success with SMS type 1, FileName receives the
   * full file path and Label the SMS label; oSiteName is filled by the server lookup. Invalid
   * arguments raise -6001, and connection or lookup failures raise the server's error code.
   */
  public static void GetFileName_MT(JtsConnection JtsCon,String JtsAddress,short PortId,String cabinetName,short SiteId,short VolumeId,int DocIndex,String UserIndex,JPDBString oSiteName ,JPDBString FileName,JPDBString Label)
        throws JPISException {
   
		time1 = System.currentTimeMillis();
		if (CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = After entering GetFileName_MT:\r\n\t" +
																		"<VolumeId>" + VolumeId + "</VolumeId>" +
																		" <SiteId>" + SiteId + "</SiteId>" +
																		" <DocIndex>" + DocIndex + "</DocIndex>"
																);
		}
		JtsImgSrvr JtsIsrvr=null;
		JPISIsIndex IsIndex       =new JPISIsIndex();
		boolean JtsCloseConFlag = false;
        String message=null;
		String ISEncoding = CImageServer.ISEncoding;
        
        String SecretWordAlgorithm = null;
        String EncrKey = null;
        String EFileName = null;
            
	      try
	      {

	          // A null JtsCon is allowed when JtsAddress is given, and vice versa; only both null
	          // is rejected.
	          if((JtsCon==null)&& (JtsAddress==null))
	          {
	             CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT",
	                   "Invalid Socket Handle or Connection parameters to connect to " +
		                   "Transaction Server.",false,null);
	             message= "GetFileName_MT : Invalid Socket Handle or Connection parameters to connect to " +
	              				"Transaction Server.";
	             throw new JPISException(-6001,message);
	          }
	         else
	         if(PortId<0 || PortId>65535)
	         {
	               CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT",
	                                      "Invalid PortId specified.",false,null);
	               message= "GetFileName_MT : Invalid PortId  : "+ PortId + "specified .";
	               throw new JPISException(-6001,message);
	         }
	         else
	         if(cabinetName==null)
	         {
	               CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT",
	                                       "Invalid cabinet name specified.",false,null);
	               message= "GetFileName_MT : Invalid cabinet name  : "+ cabinetName + "specified .";
	               throw new JPISException(-6001,message);
	         }
	         else
	         if(VolumeId<=0)
	         {
	               CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT",
		                                       "Invalid VolumeId specified.",false,null);
	               message= "GetFileName_MT : Invalid VolumeId  : "+ VolumeId + "specified .";
	               throw new JPISException(-6001,message);
	         }
	         else
	         if(SiteId<=0)
	         {
	               CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT",
	                                       "Invalid SiteId specified.",false,null);
	               message= "GetFileName_MT : Invalid SiteId  : "+ SiteId + "specified .";
	               throw new JPISException(-6001,message);
	         }
	         else
	         if(UserIndex==null)
	         {
	        	 UserIndex= new String("");
	         }

	         // DocIndex of zero is accepted, unlike VolumeId and SiteId, which must be positive.
	         if(DocIndex<0)
	         {
	               CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT",
	                                       "Invalid DocIndex specified.",false,null);
	               message= "GetFileName_MT : Invalid DocIndex  : "+ DocIndex + "specified .";
	               throw new JPISException(-6001,message);
	         }

	   time2 = System.currentTimeMillis();

	   if (CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = Before making JTSConnection:\r\n\t" +
																		"<VolumeId>" + VolumeId + "</VolumeId>" +
																		" <SiteId>" + SiteId + "</SiteId>" +
																		" <DocIndex>" + DocIndex + "</DocIndex>"
																);
		}

	   // Connection source is chosen in priority order: per-cabinet properties from CabAppServer
	   // when the INI was read, then the global JNDI settings, then a new socket to JtsAddress and
	   // PortId, and finally the caller's existing JtsCon. Only the first three open a connection
	   // this method owns, which is why JtsCloseConFlag is set only in them.
	   if( (CImageServer.ISReadIni) && (CImageServer.CabAppServer.get(cabinetName) != null))
	   {
		   try
			{
			    Properties env = new Properties();
			    env = (Properties)CImageServer.CabAppServer.get(cabinetName);
			    
			    String pURL = encodeForLDAP(env.getProperty("PROVIDER_URL"));
			    String inContext = encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY"));
			    String lookupBean = encodeForLDAP(env.getProperty("LOOKUP_BEAN"));
			    String urlPackage = encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX"));
			    String partition = encodeForLDAP(env.getProperty("PARTITION_NAME"));
			    
			    if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = Registered JTS Conection :\r\n\t" +
																				"<PROVIDER_URL>" + pURL + "</PROVIDER_URL>" +
																				" <INITIAL_CONTEXT_FACTORY>" + inContext + "</INITIAL_CONTEXT_FACTORY>" +
																				" <LOOKUP_BEAN>" + lookupBean + "</LOOKUP_BEAN> "
																		);
				}
			    
				JtsIsrvr = new JtsImgSrvr(ISEncoding);

	   		    JtsIsrvr.NGOConnectToServer(pURL, 
	   		    		inContext, 
	   					lookupBean, 
	   					urlPackage, 
	   					partition);
	   		    
	   		    // Set only after NGOConnectToServer returns, so a failed connect never triggers a
	   		    // close on a half-built server object.
	   		    JtsCloseConFlag = true;
	   	    }
	   		catch (JtsException JtsExcep) 
	   		{
	   	    	JtsIsrvr = null;
	   	    	int JtsCode= JtsExcep.getErrorCode();
	   	    	
	   	    	if (CImageServer.IsDebugLogEnabled)
	   			{
	   				CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = JTSConnection failed:\r\n\t" +
	   																			"<VolumeId>" + VolumeId + "</VolumeId>" +
	   																			" <SiteId>" + SiteId + "</SiteId>" +
	   																			" <DocIndex>" + DocIndex + "</DocIndex>" +
	   																			" <JtsCode>" + JtsCode + "</JtsCode>"
	   																);
	   			}
	   	    	
	   	    	CPISGeneral.ErrorLog_MT(5,JtsCode,"GetFileName_MT",
	   	                                      JtsExcep.errorMsg,false,null,JtsExcep);
	   	        message = "GetFileName_MT : " + JtsExcep.errorMsg;
	   	        throw new JPISException(JtsCode,message);
	   		}
		   
	   }
	   else
	   if(CImageServer.IsJNDI)
	   {	
		   try
		   {
			    JtsIsrvr = new JtsImgSrvr(ISEncoding);
			   
				JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, 
												CImageServer.ISJndiContextFactory, 
												CImageServer.ISLookupBean, 
												CImageServer.ISUrlPackagePrefix, 
												CImageServer.ISPartitionName);
				
				JtsCloseConFlag = true;
		   }
		   catch (JtsException JtsExcep) 
		   {
		    	JtsIsrvr = null;
		    	int JtsCode= JtsExcep.getErrorCode();
		    	
		    	if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = JTSConnection failed:\r\n\t" +
																				"<VolumeId>" + VolumeId + "</VolumeId>" +
																				" <SiteId>" + SiteId + "</SiteId>" +
																				" <DocIndex>" + DocIndex + "</DocIndex>" +
																				" <JtsCode>" + JtsCode + "</JtsCode>"
																	);
				}
		    	
		    	CPISGeneral.ErrorLog_MT(5,JtsCode,"GetFileName_MT",
		                                      JtsExcep.errorMsg,false,null,JtsExcep);
		        message = "GetFileName_MT : " + JtsExcep.errorMsg;
		        throw new JPISException(JtsCode,message);
		   }
	   }
	   else
	   if(JtsCon==null)
       {
		   try 
		    {
			    JtsIsrvr = new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
				JtsCloseConFlag = true;
	        }
	   	    catch (JtsException JtsExcep) 
	   	    {
		    	JtsIsrvr = null;
		    	int JtsCode= JtsExcep.getErrorCode();
		    	
		    	if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = JTSConnection failed:\r\n\t" +
																				"<VolumeId>" + VolumeId + "</VolumeId>" +
																				" <SiteId>" + SiteId + "</SiteId>" +
																				" <DocIndex>" + DocIndex + "</DocIndex>" +
																				" <JtsCode>" + JtsCode + "</JtsCode>"
																	);
	   			}
		    	
		    	CPISGeneral.ErrorLog_MT(5,JtsCode,"GetFileName_MT",
	                    JtsExcep.errorMsg,false,null,JtsExcep);
		        message = "GetFileName_MT : " + JtsExcep.errorMsg;
		        throw new JPISException(JtsCode,message);
	        }
       }
       else
       {
           // Wraps the caller's connection; JtsCloseConFlag stays false so the error paths never
           // close a connection this method did not open.
           JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
       }
	   
	   if (CImageServer.IsDebugLogEnabled)
	   {
			CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = After JTSConnection and before NGOISGetDocument:\r\n\t" +
																		"<VolumeId>" + VolumeId + "</VolumeId>" +
																		" <SiteId>" + SiteId + "</SiteId>" +
																		" <DocIndex>" + DocIndex + "</DocIndex>"
															);
	   }
	   
	   JPDBInteger oDocOnRemoteSite	=	new JPDBInteger();
	   JPDBInteger oVolBlockId		=	new JPDBInteger();
	   JPDBString  oVolBlockPath	=	new JPDBString();
	   JPDBInteger oDocOffset		=	new JPDBInteger();
	   JPDBInteger oDocSize		    =	new JPDBInteger();
	   JPDBInteger oSQLStat			= 	new JPDBInteger();
	   JPDBShort oRemoteSiteId		=	new JPDBShort();
	   JPDBShort oRemotePortId		=	new JPDBShort();
	   JPDBString oRemoteSiteAdd	=	new JPDBString();
	 	
	   IsIndex.m_sVolumeId  = VolumeId;
	   IsIndex.m_nDocIndex  = DocIndex;
	 	
	   JPDBString Version			= new JPDBString();
	   JPDBShort DocHeader		= new JPDBShort(); 
	   JPDBShort VolBlockHeader	= new JPDBShort(); 
       JPDBShort DiskId				= new JPDBShort(); 
       JPDBShort OldVolumeId		= new JPDBShort(); 
	   
       JPDBShort oSMSType = new JPDBShort();
       
       JPDBChar oIsEncrypt = new JPDBChar();
       
       JPDBInteger oActualDocSize = new JPDBInteger();
	   JPDBString oFileExt = new JPDBString();
	   JPDBString oFileType = new JPDBString();
	   JPDBString createdDate = new JPDBString();
       
       time3 = System.currentTimeMillis();
       try
       {
             JtsIsrvr.NGOISGetDocument(cabinetName,
		  							   VolumeId,
									   SiteId,
									   DocIndex,
									   UserIndex,
									   oDocOnRemoteSite,
									   oVolBlockId,
									   oVolBlockPath,
								   	   oDocOffset,
									   oDocSize,
									   oSiteName,
									   oRemoteSiteId,
									   oRemoteSiteAdd,
									   oRemotePortId,
									   Version,  
									   DocHeader,
									   VolBlockHeader,
									   DiskId,
									   OldVolumeId,
									   oSQLStat,
									    oSMSType,
									   oIsEncrypt,
									   oActualDocSize,
									   oFileExt,
									   oFileType,
									   createdDate
									);
     
              // A nonzero SQL status is reported through oSQLStat rather than a JtsException. The
              // connection is closed before throwing because the JPISException raised here is not
              // caught by the JtsException handler just below.
              if(oSQLStat.value != 0)
              {
                     CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"GetFileName_MT",
                                            oSQLStat.errorMsg,false,null);
                     
                     if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = NGOISGetDocument failed:\r\n\t" +
																					"<VolumeId>" + VolumeId + "</VolumeId>" +
																					" <SiteId>" + SiteId + "</SiteId>" +
																					" <DocIndex>" + DocIndex + "</DocIndex>" +
																					" <SQLStat>" + oSQLStat.value + "</SQLStat>"
																		);
					 }
                     
                     if(JtsCloseConFlag)
                     {
                    	 JtsIsrvr.NGOCloseConnection();
                     }
                     
                     message = "GetFileName_MT : " + oSQLStat.errorMsg;
                     throw new JPISException(oSQLStat.value,message);
              }
       }
       catch(JtsException Excep)
       {
              int JtsCode= Excep.getErrorCode();
              
              CPISGeneral.ErrorLog_MT(5,JtsCode,"GetFileName_MT",
                                                     Excep.errorMsg,false,null,Excep);
              if (CImageServer.IsDebugLogEnabled)
			  {
				  CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = NGOISGetDocument failed:\r\n\t" +
																				"<VolumeId>" + VolumeId + "</VolumeId>" +
																				" <SiteId>" + SiteId + "</SiteId>" +
																				" <DocIndex>" + DocIndex + "</DocIndex>" +
																				" <JtsCode>" + JtsCode + "</JtsCode>"
																	);
			  }
              
              if(JtsCloseConFlag)
              {
             	 JtsIsrvr.NGOCloseConnection();
              }
              
              message = "GetFileName_MT : " + Excep.errorMsg;
              throw new JPISException(JtsCode,message);
       }
       
       time4 = System.currentTimeMillis();
       
       if (CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = After NGOISGetDocument:\r\n\t" +
																		"<VolumeId>" + VolumeId + "</VolumeId>" +
																		" <SiteId>" + SiteId + "</SiteId>" +
																		" <DocIndex>" + DocIndex + "</DocIndex>"
															);
		}
       
       char IsEncrypt = oIsEncrypt.value;
       
       // These locals shadow the static timing fields of the same names, so the assignments below
       // do not update the class-level time1, time2 and time3.
       long time1=0,time2=0,time3=0;
       
       time1 = System.currentTimeMillis();
       
       JPDBString  ImgFileName = new JPDBString();
       
       // The file name and label are built only when the SMS type is 1; for any other type
       // FileName and Label are left as the caller passed them.
       if(oSMSType.value == 1)
       {
             if(CPISGeneral.BuildImageFileName(VolumeId,oVolBlockId.value,oRemoteSiteId.value,
                                                                  (short)0,(short)0,Version.value,ImgFileName)==false)
              {
             	CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT/BuildImageFileName",
               								"Conversion failed while building Image File Name",false,null);
             	message= "ISAddDoc_MT/BuildImageFileName : Conversion failed while building Image File Name ";
             	throw new JPISException(-6001,message);
             } 
          	
          	JPDBString SMSLabel=new JPDBString();
          	JPDBString SMSFilePath=new JPDBString();
          	// Stat is checked only after the volume attributes are fetched, so a bad SMS path
          	// still costs one server round trip before the error is raised.
          	int Stat=CPISGeneral.ProcessSMSPath(oVolBlockPath.value,SMSLabel,SMSFilePath);
          	
          	Label.value  = SMSLabel.value;
          	time2 = System.currentTimeMillis();
          	
          	if (CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(cabinetName, "GetFileName_MT = After ProcessSMSPath:\r\n\t" +
																			"<VolumeId>" + VolumeId + "</VolumeId>" +
																			" <VolBlockId>" + oVolBlockId.value + "</VolBlockId>" + 
																			" <HomeSite>" + SiteId + "</HomeSite>"
																);
			}
          	
          	JPDBString siteName 		= new JPDBString();
			JPDBShort	homeSite        = new JPDBShort();
			JPDBString  volumeName      = new JPDBString();
			JPDBShort   volBlockSize    = new JPDBShort();
			JPDBChar    repType         = new JPDBChar();
			JPDBString  volBlockPath    = new JPDBString();

			JPDBChar volEncrFlag=new JPDBChar();
			JPDBString encrKey=new JPDBString();
			JPDBString passwordAlgorithm=new JPDBString();
			
			JPDBString oEncrServiceClass=new JPDBString();
			JPDBString oneDocumentPerPNFileFlag = new JPDBString();
			JPDBString oneFormat = new JPDBString();
			
			// The SQL status written here is not examined; only oneDocumentPerPNFileFlag is used
			// afterwards.
			JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, 
															IsIndex.m_sVolumeId,
				  									 homeSite, 
				  									siteName,
				  									volumeName,
				  									volBlockSize,  
				  									repType,
				  									volBlockPath,
				  									oSQLStat,
				  									volEncrFlag,
				  									 passwordAlgorithm,		
				  									 encrKey,
				  									 oEncrServiceClass,
				  									 oneDocumentPerPNFileFlag,
				  									 oneFormat
											  ); 												  
          	
          	if(Stat!=0)
          	{
	        	CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT/ProcessSMSPath",
	              								"Invalid SMS label length",false,null);
	        	message= "GetFileName_MT/ProcessSMSPath : Invalid SMS label length";
	        	throw new JPISException(-6001,message);
          	}
           	// The block file name from BuildImageFileName is appended to the directory part
           	// returned by ProcessSMSPath.
           	SMSFilePath.value= SMSFilePath.value.concat(ImgFileName.value);
           	
           	
           	// Types "V" and "U", or a volume flagged one-document-per-file, get a per-document
           	// name derived from the block file path. For example a path ending "blk7" with
           	// DocIndex 42 and extension "pdf" gives "blk7_42.pdf", or "blk7_42_d" when the flag is
           	// "Y"; the flag takes precedence over the type.
           	if(	("V".equals(oFileType.value))|| "U".equals(oFileType.value) || oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y"))
	      	{
           		String strFileName  = "";
           		if(oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y"))
           		{
           		   strFileName = new StringBuilder(SMSFilePath.value).append("_").append(DocIndex).append("_d").toString();
           		}
           		else
           		{
           			strFileName = new StringBuilder(SMSFilePath.value).append("_").append(DocIndex).append(".").append(oFileExt.value).toString();
           		}
           		
           		
           		FileName.value = strFileName;          		
           	
            }
  		    else
    		{
              	FileName.value    = SMSFilePath.value ;
        	}
        }
	            
    }
	   
    catch(Exception e)
    {
      int JtsCode= -1000;
      CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetFileName_MT/Exception",
                                        e.getMessage(),false,null,e);
      message= "GetFileName_MT/Exception : " + e.getMessage();
      if(JtsCloseConFlag)
      {
     	 JtsIsrvr.NGOCloseConnection();
      }
      throw new JPISException(JtsCode,message);
	}
	catch(Error er)
	{
	   int JtsCode= -1000;
	   CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetFileName_MT/Error",
	                                   er.getMessage(),false,null,er);
	   message= "GetFileName_MT/Error : " + er.getMessage();
	   if(JtsCloseConFlag)
	   {
	  	 JtsIsrvr.NGOCloseConnection();
	   }
	   throw new JPISException(JtsCode,message);
	}
	finally
	{
		// Remove the temporary file, if any
		if (EFileName != null)
		{
    		File hFile = new File(EFileName);
    		
    		if (hFile.exists())
    		{
    			hFile.delete();
    		}
		}
	}
   }//GetFileName_MT()
    
    
    /**
     * Adds a document from an in-memory buffer by delegating to AddDocumentFromBuffer1, retrying
     * the specific failure -10156. All arguments are passed through unchanged on every attempt, so
     * the same buffer and index holders are reused across retries.
     */
    public static void AddDocumentFromBuffer(JtsConnection JtsCon,String JtsAddress,short PortId,
    		String cabinetName,short VolumeId,byte[] buffer,JPDBRecoverDocData oDocDBData,String UserIndex,JPISIsIndex NewIsIndex)
    		throws JPISException 
    {
        int count = 0;
        
        // Retry loop around AddDocumentFromBuffer1. A successful attempt breaks out at once, so
        // the count only grows on retried failures. No delay is taken between attempts.
        while (count < NO_OF_RETRYS) 
        {
            try 
            {               	
            	AddDocumentFromBuffer1(JtsCon,JtsAddress,PortId,cabinetName,VolumeId,buffer,oDocDBData,UserIndex,NewIsIndex);                
                break;
            }
            catch (JPISException Excep) 
            {
                // Only error -10156 is retried, and only while attempts remain; any other code, or
                // -10156 on the last attempt, is logged and rethrown unchanged. With NO_OF_RETRYS
                // at 5, the call runs at most five times, so a persistent -10156 surfaces after
                // the fifth failure.
                if (Excep.m_nError != -10156 || count >= NO_OF_RETRYS - 1) 
                {
                    CPISGeneral.ErrorLog_MT(3, Excep.m_nError, "AddDocument_MT", 
                                          Excep.m_strMsg, false, null,Excep);
                	
                    if (CImageServer.IsDebugLogEnabled) 
                	{
                		CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = Exception in AddDocument1_MT:\r\n\t" +
                				"<VolumeId>" + VolumeId + "</VolumeId> <ErrorCode>" + Excep.m_nError + "</ErrorCode>");
                	}
                    throw Excep;
                }
                else 
                {
                	if (CImageServer.IsDebugLogEnabled) 
                	{
                		CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = Error -10156 in AddDocument1_MT retrying...:\r\n\t" +
                				"<VolumeId>" + VolumeId + "</VolumeId> <NoOfAttemptsSoFar>" + (count + 1) + "</NoOfAttemptsSoFar>");
                	}
                	
                    // Incremented only on the retried path; the rethrow branch leaves the loop by
                    // exception, so the while condition never ends the loop silently without
                    // either success or a thrown error.
                    ++count;
                }
            }
        }     
    }


	/**
	 * Static helpers that add a document to an image server volume. The static timing fields are
	 * shared by every caller, so concurrent calls overwrite each other's timestamps.
	 */
	/*
	 * Adds the document held in buffer to the given volume: validates the input, connects to the
	 * transaction server, creates volume blocks while the server asks for one (status 60040), writes
	 * the document on the SMS and replicates it to the other sites, recording timing data along the way.
	 */
	public static void AddDocumentFromBuffer1( JtsConnection JtsCon, String JtsAddress,short PortId, String cabinetName, short VolumeId, byte[] buffer, JPDBRecoverDocData oDocDBData, String UserIndex,JPISIsIndex NewIsIndex)throws JPISException
	{
		boolean bErrorLog=false;
		time1 = System.currentTimeMillis();
		if(CImageServer.IsDebugLogEnabled)
			CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = After entering AddDocumentFromBuffer:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> buffer length: "+(buffer != null ? buffer.length : 0));
		int DocSize=0,vSize=0;
		int lVolBlockId=-1;
		Vector vSiteList =new Vector();
		Vector vVolReplicas = new Vector();
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		Hashtable VolumeSitesLocal=new Hashtable();
		String ISEncoding = CImageServer.ISEncoding;

		//Main try block starts here
		try
		{
			 if(JtsCon == null && JtsAddress == null )
                {
                        CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentFromBuffer","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",bErrorLog,null);
                        message = "AddDocumentFromBuffer"+" : " +"Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                        throw new JPISException(-6001,message);
                }
				if ( PortId < 0 || PortId > 65535)
				{
					 CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentFromBuffer","Invalid PortId specified.",bErrorLog,null);
							message = "AddDocumentFromBuffer"+" : "+"Invalid PortId : "+PortId+" specified.";
							throw new JPISException(-6001,message);
				 }

                if ( cabinetName == null)
                {
                        CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentFromBuffer","Invalid cabinet name specified.",bErrorLog,null);
                        message = "AddDocumentFromBuffer"+" : "+"Invalid Cabinet Name : "+cabinetName+" specified.";
                        throw new JPISException(-6001,message);
				}

				  if(VolumeId <= 0)		   
                   {
							CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentFromBuffer","Invalid VolumeId specified.",bErrorLog,null);
							message = "AddDocumentFromBuffer"+" : "+"Invalid Volume ID : "+VolumeId+" specified.";
							throw new JPISException(-6001,message);
			       }
               	if(UserIndex == null)        
                {     
                        // A missing user index is sent to the server as an empty string rather
                        // than rejected.
                        UserIndex= new String("");
                 }
                if(buffer == null)
                {
                        CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentFromBuffer","Buffer Empty.",bErrorLog,null);
                        message = "AddDocumentFromBuffer"+" : " +"Buffer Empty.";
                        throw new JPISException(-6001,message);
                }
                 if( NewIsIndex == null )
                {
                        CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentFromBuffer","Invalid Output Parameter For NewIsIndex:NULL specified.",bErrorLog,null);
                        message = "AddDocumentFromBuffer"+" : "+"Invalid Output Parameter For NewIsIndex : "+NewIsIndex+" specified.";
                        throw new JPISException(-6001,message);
				}


                try
				{

					// A null buffer was rejected above with -6001. An empty buffer reaches this
					// point and fails with -7000, because a zero-size document is not added.
					if (buffer != null && buffer.length>0)
					{
			  			DocSize = buffer.length;
					}
					else
					{
						CPISGeneral.ErrorLog_MT(4,-7000,"AddDocumentFromBuffer","Data not found.",bErrorLog,null);
						message = "AddDocumentFromBuffer"+" : "+ "Data not found";
						throw new JPISException(-7000,message);
					}
				}catch (NullPointerException Excep)
				{
					CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentFromBuffer","FileName cannot be NULL.",bErrorLog,null,Excep);
					message = "AddDocumentFromBuffer"+" : " +"FileName cannot be NULL.";
					throw new JPISException(-6001,message);
				}
				catch ( SecurityException Excep )
				{
					String Message =Excep.getMessage();
					CPISGeneral.ErrorLog_MT(4,-7000,"AddDocumentFromBuffer",Message,bErrorLog,null,Excep);
					message = "AddDocumentFromBuffer"+" : "+Message;
					throw new JPISException(-7000,message);
				}
			time2 = System.currentTimeMillis();
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = Before connecting JTS:\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");
			// In JNDI mode the caller's connection and address are ignored and a new connection is
			// always opened. The close flag is set only for connections opened here, so a
			// connection the caller passed in is never closed by this method.
			if (CImageServer.IsJNDI)
			{	 	
				try
				{	
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
					JtsCloseConFlag=true;
				}catch (JtsException JtsExcep)
				{				
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = JTS Connection(IsJNDI) failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <JtsCode>"+JtsCode+"</JtsCode>");
					CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocumentFromBuffer",JtsExcep.errorMsg,bErrorLog,null,JtsExcep);
					message = "AddDocumentFromBuffer"+" : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				} 
			} 
			else
			{
				if ( JtsCon == null)
				{
					try
	        		{
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
						JtsCloseConFlag=true; 
					}catch ( JtsException JtsExcep )
					{
						JtsIsrvr = null;
		        		int JtsCode = JtsExcep.getErrorCode();
						if(CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog(cabinetName,  "AddDocumentFromBuffer = JTS Connection failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <JtsCode>"+JtsCode+"</JtsCode>");
						CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocumentFromBuffer",JtsExcep.errorMsg,bErrorLog,null,JtsExcep);
						message = "AddDocumentFromBuffer"+" : " + JtsExcep.errorMsg;
						throw new JPISException(JtsCode,message);
					}
				}
				else
					JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
			}
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = After connecting JTS and before NGOISAddDocument call:\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");

			
			JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
			JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();
			JPDBInteger oSQLStat= new JPDBInteger();
			JPDBInteger oDocIndex = new JPDBInteger();
			JPDBInteger oVolBlockId = new JPDBInteger();
			JPDBString  oVolBlockPath = new JPDBString(); 
			JPDBInteger oDocOffset = new JPDBInteger();
			JPDBString  oVolumeName = new JPDBString() ; 
			JPDBShort oVolBlockSize = new JPDBShort(); 
			JPDBChar oReplicateType = new JPDBChar();
			JPDBShort oHomeSite = new JPDBShort();
			JPDBString oHomeAdd = new JPDBString();
			JPDBShort oHomePort = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort();
			
			time3 = System.currentTimeMillis();
			try{//try-JTS-1
				JtsIsrvr.NGOISAddDocument(cabinetName,VolumeId,DocSize,UserIndex,oDocIndex,oVolBlockId,oVolBlockPath,oDocOffset,oVolumeName,oVolBlockSize,oReplicateType,oHomeSite,oHomeAdd,oHomePort,oSQLStat,oSMSType);
				// Status 60040 is not a failure: the server is asking for a new volume block
				// before the document can be placed, which the loop below handles. Any other
				// non-zero status aborts the add.
				if((oSQLStat.value != 0)&&(oSQLStat.value!=60040))
				{
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = NGOISAddDocument failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SQLStat>"+oSQLStat.value+"</SQLStat>");
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocumentFromBuffer/NGOISAddDocument",oSQLStat.errorMsg,false,null);
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					message = "AddDocumentFromBuffer/NGOISAddDocument"+" : "+oSQLStat.errorMsg;
					throw new JPISException(oSQLStat.value,message);		
				}
			}catch (JtsException Excep)
			{//catch-JTS-1
				int JtsCode = Excep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName,  "AddDocumentFromBuffer = NGOISAddDocument failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <JtsCode>"+oSQLStat.value+"</JtsCode>");
				CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocumentFromBuffer/NGOISAddDocument",Excep.errorMsg,false,null,Excep);
				message = "AddDocumentFromBuffer/NGOISAddDocument"+" : "+Excep.errorMsg;		
                        	if(JtsCloseConFlag)                                        
                                JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}//catch-JTS-1
 			time4 = System.currentTimeMillis();
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = After NGOISAddDocument:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <DocOffset>"+oDocOffset.value+"</DocOffset> <DocIndex>"+oDocIndex.value+"</DocIndex> <VolBlockId>"+oVolBlockId.value+"</VolBlockId>");

			// Without a 60040 status, the block chosen by the first add call is the one written
			// to.
			lVolBlockId=oVolBlockId.value;

			String Version="4.0";
			if(oSQLStat.value==60040)
			{
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = In CreateVolBlock:\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");
				// Repeats while the server keeps answering 60040. Each pass creates the block it
				// asked for on the SMS and then retries the add against that block. The home site,
				// path and size outputs are refreshed by every server call, so each pass uses the
				// latest values.
				do
				{
					 oBlockRecInfo.m_sHomeSite = oHomeSite.value;
					 oBlockRecInfo.m_strDefVolumePath =  oVolBlockPath.value;
					 oBlockRecInfo.m_strVolumeName =  oVolumeName.value;
					 oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;                                                         
					 oBlockRecInfo.m_cReplicateType = oReplicateType.value;
					 oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value; 
					 boolean BError=false;
					 short port=0;
					 String tempstr1 = "";
					 String tempstr2 = "";
					 try
					 {
						 // The SMS settings are read for the current home site, which the server
						 // may change on each pass.
						 tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
						 tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
						 try
						 {
							port = Short.parseShort(tempstr2);
						 } 
						 catch (NumberFormatException e) 
						 {
							 BError=true;
						 }

						 if(CImageServer.IsDebugLogEnabled)
							 CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = Before ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");						 
						 // use the SMS address configured for the home site when it is valid
						 if((!tempstr1.equalsIgnoreCase(""))&&(!tempstr2.equalsIgnoreCase(""))&&(!BError))
						 {
							 CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
							 CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId,oHomeSite.value,oBlockRecInfo,tempstr1,port,oVolBlockId.value,Version);							 
						 }
						 else
						 {	
							 CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId,oHomeSite.value,oBlockRecInfo,oHomeAdd.value,oHomePort.value,oVolBlockId.value,Version,cabinetName,oSMSType.value,JtsIsrvr);							 
						 }
						 if(CImageServer.IsDebugLogEnabled)
							 CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = After ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+oVolBlockId.value+"</VolBlockId>");
					 }
					 catch(JPISException ISExcep)
					 {
						if(CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog(cabinetName,  "AddDocumentFromBuffer = ISCreateIntermediateVolBlock_MT failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <ErrorCode>"+ISExcep.m_nError+"</ErrorCode>");
						
						if(JtsCloseConFlag)                                        
							JtsIsrvr.NGOCloseConnection();
						
						throw ISExcep;
					 }
					 // This is the id of the block just created on the SMS, handed to the server
					 // so it records the document in that block.
					 lVolBlockId=oVolBlockId.value;
					 // A fresh holder is used so the block id read on the next pass comes only
					 // from this call's output, not from the block just created.
					 oVolBlockId=new JPDBInteger();/*Need to Clear the value so that while loop exits properly*/
					 try{   //try-JTS-2
					 JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName,VolumeId,DocSize,UserIndex,lVolBlockId,oDocIndex,oVolBlockId,oVolBlockPath,oDocOffset,oVolumeName,oVolBlockSize,oReplicateType,oHomeSite,oHomeAdd,oHomePort,oSQLStat);
					 lVolBlockId=oVolBlockId.value;
					 if((oSQLStat.value != 0)&&(oSQLStat.value!=60040))
					 {
						 CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocumentFromBuffer/NGOISAddDocWithVolBlockCreation",oSQLStat.errorMsg,false,null);
						 if(CImageServer.IsDebugLogEnabled)
							 CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = NGOISAddDocWithVolBlockCreation failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SQLStat>"+oSQLStat.value+"</SQLStat>");
						 if(JtsCloseConFlag)                                        
							JtsIsrvr.NGOCloseConnection();
						 message = "AddDocumentFromBuffer/NGOISAddDocWithVolBlockCreation"+" : "+oSQLStat.errorMsg;
						 throw new JPISException(oSQLStat.value,message);		
					 }
					 }catch (JtsException Excep)
					 {//catch-JTS-2
						int JtsCode = Excep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocumentFromBuffer/NGOISAddDocWithVolBlockCreation",Excep.errorMsg,false,null,Excep);
						if(CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog(cabinetName,  "AddDocumentFromBuffer = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <JtsCode>"+JtsCode+"</JtsCode>");
						// The server rejected the add after the block was created, so the new
						// block is removed from the SMS. A failed removal is only logged, and the
						// server's original error code is what the caller receives.
						try{
							if((!tempstr1.equalsIgnoreCase(""))&&(!tempstr2.equalsIgnoreCase(""))&&(!BError))
							{		
								CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
								CPISIOInterface.ISDeleteVolBlock_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,tempstr1,port,(short)-1,(short)-1,Version);						
							}
							else
							{				
								CPISIOInterface.ISDeleteVolBlock_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oHomeAdd.value,oHomePort.value,(short)-1,(short)-1,Version);
							}
						}catch(JPISException ISExcep)
						{
							CPISGeneral.ErrorLog_MT(1,ISExcep.m_nError,"AddDocumentFromBuffer/DeleteVolume_MT","ISDeleteVolBlock failed for VolBlockId = "+oVolBlockId.value+" "+ISExcep.m_strMsg,false,null,ISExcep);
						}
						message = "AddDocumentFromBuffer/NGOISAddDocWithVolBlockCreation"+" : "+Excep.errorMsg;
						if(JtsCloseConFlag)                                        
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(JtsCode,message);        
						
					 }//catch-JTS-2
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = After NGOISAddDocWithVolBlockCreation :\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");
				}while(oSQLStat.value==60040);/*If return status is 60040 then iterate*/
			}

		JPDBString siteName = new JPDBString(); 
		JPDBShort homeSite = new JPDBShort(); 
		JPDBString volumeName= new JPDBString(); 
		JPDBShort	volBlockSize= new JPDBShort();   
		JPDBChar repType= new JPDBChar();
		JPDBString volBlockPath =  new JPDBString();
		JPDBChar volEncrFlag = new JPDBChar();
		JPDBString encrKey= new JPDBString();
		JPDBString passwordAlgorithm= new JPDBString();
		JPDBString oEncrServiceClass = new JPDBString();
		JPDBString oneDocumentPerPNFileFlag = new JPDBString();
		JPDBString oneFormat = new JPDBString();
		
		// The volume attributes are needed mainly for the one-document-per-file flag passed to the
		// SMS write. A non-zero status here is logged and reported under the GetDocInFile_MT name.
		JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,VolumeId,homeSite,siteName,volumeName,volBlockSize,repType,volBlockPath,oSQLStat,volEncrFlag,passwordAlgorithm,encrKey,oEncrServiceClass,oneDocumentPerPNFileFlag,oneFormat);
	if (oSQLStat.value != 0)
		{
			CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"GetDocInFile_MT",oSQLStat.errorMsg,false,null);
			message = " GetDocInFile_MT : " + oSQLStat.errorMsg;
			if(JtsCloseConFlag)                                        
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(oSQLStat.value,message);
		}
		oDocRecInfo.m_nDocIndex = oDocIndex.value;
		oDocRecInfo.m_nDocSize = DocSize;

		try{
			boolean BError=false;
			short port=0;
			// The same rule as during block creation applies here: the configured SMS address wins
			// only when both values are present and the port parses.
			String tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
			String tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
			
			try {
				port = Short.parseShort(tempstr2);
			} catch (NumberFormatException e) {
					BError=true;
			}
			/////////ADD DOC TO SMS/////////////
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = Before ISAddDoc_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");
			time5 = System.currentTimeMillis();		
			if((!tempstr1.equalsIgnoreCase(""))&&(!tempstr2.equalsIgnoreCase(""))&&(!BError))
			{
				CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
				CPISIOInterface.ISAddDocFromBuffer1_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,buffer,oDocOffset.value,tempstr1,port,Version,cabinetName,oSMSType.value,JtsIsrvr,oneDocumentPerPNFileFlag);
			}
			else
			{
				CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP: "+oHomeAdd.value+": Port: "+oHomePort.value);
				CPISIOInterface.ISAddDocFromBuffer1_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,buffer,oDocOffset.value,oHomeAdd.value,oHomePort.value,Version,cabinetName,oSMSType.value,JtsIsrvr,oneDocumentPerPNFileFlag);
			}				
			time6 = System.currentTimeMillis();
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = After ISAddDoc_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");
		}//try
		catch(JPISException ISExcep)
		{
			CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocumentFromBuffer/JPISException",oSQLStat.errorMsg,bErrorLog,null,ISExcep);
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName,  "AddDocumentFromBuffer = ISAddDoc_MT failed Deleting Doc from DB:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <ErrorCode>"+ISExcep.m_nError+"</ErrorCode>");
			// The SMS write failed after the server had already registered the document, so its
			// database entry is deleted to avoid a record with no data. Deletion failures are only
			// logged, and the SMS exception is rethrown.
			try{//try-JTS-3
				JtsIsrvr.NGOISDeleteDoc(cabinetName,VolumeId,oDocIndex.value,oSQLStat);
				if(oSQLStat.value != 0)
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocumentFromBuffer/NGOISDeleteDoc",oSQLStat.errorMsg,false,null);
			}catch (JtsException Excep)
			{//catch-JTS-3
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocumentFromBuffer/NGOISDeleteDoc",Excep.errorMsg,false,null,Excep);
			}//catch-JTS-3
			if(JtsCloseConFlag)                            
				JtsIsrvr.NGOCloseConnection();
			throw ISExcep;

		}
		
			// The output index is filled in before replication. A caller that gets the -6025
			// replication error still finds the document's index set here.
			NewIsIndex.m_sVolumeId = VolumeId;
			NewIsIndex.m_nDocIndex = oDocIndex.value;



			// Replication type 'L' stops here with no copies to other sites. Any other type
			// continues to replicate.
			if( oReplicateType.value == 'L' )
			{
				endtime = System.currentTimeMillis();
				if(CImageServer.ISPACKTIMELOG)
				{
					// Each column is one stage: validation, connecting, the add call, block
					// creation with attribute lookup, the SMS write, and the remainder. For
					// example, with time1=1000, time2=1004, time3=1030, time4=1060, time5=1075,
					// time6=1190 and endtime=1192, the line reads 4, 26, 30, 15, 115, 2, total
					// 192.
					String TimeMessage= "Time taken by file in AddDocumentFromBuffer\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+((endtime-time6))+"\tTotal Time : "+(endtime-time1);
					CPISGeneral.ErrorLog_MT(0,0,"AddDocumentFromBuffer",TimeMessage,false,null);
				}
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = Before returning from AddDocumentFromBuffer for replication type 'L':\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <DocIndex>"+oDocIndex.value+"</DocIndex>");

				if(JtsCloseConFlag)                                        
					JtsIsrvr.NGOCloseConnection();
				return;
			}

			try{

				JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName,vVolReplicas,oSQLStat);

				if(oSQLStat.value != 0)
				{
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <ErrorCode>"+oSQLStat.value+"</ErrorCode>");
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocumentFromBuffer/NGOISGetSitesForAllVolumes",oSQLStat.errorMsg,false,null);
					if(JtsCloseConFlag)                                        
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException (oSQLStat.value,oSQLStat.errorMsg);
				}
			}catch(JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <JtsCode>"+JtsCode+"</JtsCode>");
				CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocumentFromBuffer/NGOISGetSitesForAllVolumes",Excep.errorMsg,false,null,Excep);
				message = "AddDocumentFromBuffer/NGOISGetSitesForAllVolumes"+" : "+Excep.errorMsg;
				if(JtsCloseConFlag)                                        
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = After NGOISGetSitesForAllVolumes:\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");
			CPISGeneral.PrepareSitesForVolume(vVolReplicas,VolumeSitesLocal);
			// The map is looked up with a boxed Short. Hashtable keys compare with equals, so an
			// entry stored under an Integer with the same number would not be found.
			vSiteList =(Vector)VolumeSitesLocal.get(new Short(VolumeId));
			  // A volume with no replica sites counts as a successful add. The connection is
			  // closed and the method returns without starting replication.
			  if(vSiteList == null || (vSize=vSiteList.size()) == 0)
			{
				
				if(JtsCloseConFlag)                                        
					JtsIsrvr.NGOCloseConnection();
				return;								
			}
			
			JPDBISSite[] oSiteList = new JPDBISSite[vSize];
	 		if(vSiteList != null)
			{
				vSize = vSiteList.size();
				oSiteList = new JPDBISSite[vSize];
				vSiteList.copyInto(oSiteList);
			}
			int i=0;				
			JPISDocRepStat[] oRepStatList = new JPISDocRepStat[vSize];
			
			// Every site starts marked as not yet holding the document. Each entry pairs a site id
			// with the site's path and port in the same position of the site array.
			for(i=0;i<vSize;i++)
			{
				oRepStatList[i] = new JPISDocRepStat();
				oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
				oRepStatList[i].m_bDocStatus = false;
			}
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = Before CPISReplication:\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");
			// This instance is built with the buffer and document data before the per-site threads
			// start. Its reference is not kept.
			new CPISReplication(JtsIsrvr,cabinetName,VolumeId,oDocIndex.value,DocSize,oHomeSite.value,UserIndex,oDocRecInfo,oDocDBData,null,buffer,2);
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = After CPISReplication:\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");
			// One flag is shared by all replication threads. If any single site fails, the whole
			// call reports -6025 even when other sites succeeded.
			JPISBoolean Error1 = new JPISBoolean(false);
			for(i=0;i<vSize;i++ )
			{
				CPISReplication replicas = new CPISReplication(JtsIsrvr,oRepStatList[i].m_sSiteId,oSiteList[i].m_strPath,oSiteList[i].m_nPortId,Error1);
				replicas.start();
			}
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = After CPISReplication loop:\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");

			 // wait until every replication thread has finished
			 while(CPISReplication.replicationGroup.activeCount()!=0)
			 {
				try
				{
					Thread.sleep(1000);
                }
				catch (Exception e)
				{
					CImageServer.writeErrorLog(cabinetName, "", e);
				}
			 }

			if(JtsCloseConFlag)  
				JtsIsrvr.NGOCloseConnection();
			if(Error1.getValue())
			{
				JPISException excp = new JPISException(-6025,"Error in document addition");
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer =Error in document addition:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <Error>"+Error1.getValue()+"</Error>");
				CPISGeneral.ErrorLog_MT(3,-6025,"AddDocumentFromBuffer","Error in document addition",bErrorLog,null);
				if(JtsCloseConFlag)                                        
					JtsIsrvr.NGOCloseConnection();
				throw excp;
			}

			if(JtsCloseConFlag)                                        
				JtsIsrvr.NGOCloseConnection();
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = Before returning from AddDocumentFromBuffer for replication type 'A':\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");
			return;

		}//Main-try
		catch ( Exception e )
		{
			int JtsCode = -1000;			
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"AddDocumentFromBuffer/Exception",e.getMessage(),false,null,e);
			message = "AddDocumentFromBuffer/Exception"+" : "+ e.getMessage();
			if(JtsCloseConFlag)                                        
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		catch ( Error er )
		{
			int JtsCode = -1000;			
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"AddDocumentFromBuffer/Error",er.getMessage(),false,null,er);
			message = "AddDocumentFromBuffer/Error"+" : "+ er.getMessage();
			if(JtsCloseConFlag)                                        
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}


    /**
     * Adds a migrated document, taking the volume from the VolumeIdInfo mapping for the file's
     * directory instead of the VolumeId argument. Every failure surfaces as a JPISException with
     * code -6001 or the code raised further down.
     */
    public static void AddDocumentMigration_MT(
            JtsConnection JtsCon,
            String JtsAddress,
            short PortId,
            String cabinetName,
            short VolumeId,
            String FileName,
            JPDBRecoverDocData oDocDBData,
            String UserIndex,
            String srvrType,
            JPISIsIndex NewIsIndex)
            throws JPISException {
        try {
            // An empty mapping is reported separately from a missing entry, so an uninitialised
            // mapping is not mistaken for a missing directory.
            if (CImageServer.VolumeIdInfo.isEmpty()) {
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName,
                            "AddDocumentMigration_MT : VolumeIDMapping.xlsx is not initialised" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCon + "</JtsCode>");
                }//if end
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "VolumeIDMapping.xlsx is not initialised",
                        false, null);
                String message = new String("AddDocumentMigration_MT : VolumeIDMapping.xlsx is not initialised " + FileName);
                throw new JPISException(-6001, message);
            }

            // The directory part of the file name selects the volume
            int position = FileName.lastIndexOf("/");
            // FileName must contain "/". The key is everything before the last one, so "a/b/c.tif"
            // gives "a/b".
            String filepathh = FileName.substring(0, position);
            // A null lookup means this directory has no entry in the mapping.
            if (CImageServer.VolumeIdInfo.get(filepathh) == null) {
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName,
                            "AddDocumentMigration_MT : No Volume ID specified in VolumeIDMapping.xlsx for file:"
                            + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCon + "</JtsCode>");
                }//if end
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "VolumeId is not specified in VolumeIDMapping.xlsx for file: " + FileName,
                        false, null);
                String message = new String("AddDocumentMigration_MT : No Volume ID specified in VolumeIDMapping.xlsx for file: " + FileName);
                throw new JPISException(-6001, message);
            }//if end

            try {
                // This overwrites the caller's VolumeId. Only the mapped value reaches the insert.
                // The text must be a decimal that fits in a short (-32768 to 32767), otherwise
                // NumberFormatException is thrown.
                VolumeId = Short.parseShort(CImageServer.VolumeIdInfo.get(filepathh));
            } catch (NumberFormatException e) {
                if (CImageServer.IsDebugLogEnabled) {
                    // VolumeId here is still the caller's value, because the parse failed.
                    CImageServer.writeImageServerDebugLog(cabinetName,
                            "Invalid VolumeId is specified in VolumeIDMapping.xlsx for file:" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCon + "</JtsCode>");
                }//if end
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Invalid VolumeId is specified in VolumeIDMapping.xlsx for file: " + FileName,
                        false, null);
                String message = new String("AddDocumentMigration_MT : Invalid Volume ID specified in VolumeIDMapping.xlsx for file: " + FileName);
                throw new JPISException(-6001, message);
            }//catch

            // Now insert document in Image server
            AddDocumentMigration1_MT(JtsCon, JtsAddress, PortId,
                    cabinetName, VolumeId, FileName, oDocDBData, UserIndex, srvrType, NewIsIndex);
        } catch (JPISException Excep) {

            // This also catches errors raised by AddDocumentMigration1_MT. VolumeId in the log is
            // the mapped value if the parse succeeded.
            CPISGeneral.ErrorLog_MT(3, Excep.m_nError, "AddDocumentMigration_MT",
                    Excep.m_strMsg, false, null, Excep);

            if (CImageServer.IsDebugLogEnabled)
            {
                CImageServer.writeImageServerDebugLog(cabinetName,
                        "AddDocument_MT = Exception in AddDocumentMigration_MT:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                        + " <FileName>" + FileName + "</FileName>"
                        + " <ErrorCode>" + Excep.m_nError + "</ErrorCode>");
            }//if end

            // The same exception is rethrown, so callers see the original error code and message.
            throw Excep;
        }//catch

    }//AddDocumentMigration_MT() end


	/**
	 * Adds a document file to an image-server volume in a migration flow: registers it with the
	 * Transaction Server, stores the bytes on the storage service, and replicates it to the volume's
	 * other sites if needed.
	 */
	/**
	 * These timestamps are static, so every call to this method writes the same fields. The timing
	 * log line is built from whatever values they hold when it runs.
	 */
    
	/**
	 * Fills NewIsIndex with the volume id, document index, page count and stored size on success.
	 * Every failure surfaces as a JPISException.
	 */
	public static void AddDocumentMigration1_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, String FileName, JPDBRecoverDocData oDocDBData, String UserIndex, String srvrType, JPISIsIndex NewIsIndex) throws JPISException {
		time1 = System.currentTimeMillis();
		if (CImageServer.IsDebugLogEnabled) {
			CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After entering AddDocument_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
		}

		int vSize = 0;
		int PageCount = 1;
		int lVolBlockId = -1;
		Vector vSiteList = new Vector();
		Vector vVolReplicas = new Vector();
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		Hashtable VolumeSitesLocal = new Hashtable();
		String ISEncoding = CImageServer.ISEncoding;
		String PasswordAlgorithm = null;
		String EncrKey = null;
		String EFileName = null;
		String EncrServiceClass = null;
		String FileExt = "";
		File hFile;
		try {
			JPISCabinetName.setCabinetName(cabinetName);

			// A server connection is needed from one of two sources: an existing JtsCon, or an
			// address to open a new connection. Only when both are missing is the call rejected.
			if ((JtsCon == null) && (JtsAddress == null)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message = "AddDocumentMigration_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if ((PortId < 0) || (PortId > 65535)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Invalid PortId specified.", false, null);
				message = "AddDocumentMigration_MT : Invalid PortId : " + PortId + " specified.";
				throw new JPISException(-6001, message);
			}
			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Invalid cabinet name specified.", false, null);
				message = "AddDocumentMigration_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);
			}
			if (VolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Invalid VolumeId specified.", false, null);
				message = "AddDocumentMigration_MT : Invalid Volume ID : " + VolumeId + " specified.";
				throw new JPISException(-6001, message);
			}
			// A missing user index is passed on as an empty string, so later calls never receive
			// null for it.
			if (UserIndex == null) {
				UserIndex = new String("");
			}
			if (FileName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Invalid Filename specified.", false, null);
				message = "AddDocumentMigration_MT : Invalid File Name : " + FileName + " specified.";
				throw new JPISException(-6001, message);
			}
			if (NewIsIndex == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Invalid Output Parameter For NewIsIndex:NULL specified.", false, null);
				message = "AddDocumentMigration_MT : Invalid Output Parameter For NewIsIndex : " + NewIsIndex + " specified.";
				throw new JPISException(-6001, message);
			}

			int OrgDocSize;
			int DocSize;

			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before opening document file:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}

			try {
				File hFile1 = new File(FileName);

				boolean fileFlag = hFile1.isFile();
				if (!fileFlag) {
					CPISGeneral.ErrorLog_MT(4, -6004, "AddDocument_MT", "Specified file " + FileName + " not found.", false, null);
					message = "AddDocument_MT : Specified File : " + FileName + " not found.";
					throw new JPISException(-6004, message);
				}
				// Timing stamps split the run into phases for the optional time log: file checks,
				// page counting, connecting, volume lookup and registration, and storage.
				time2=System.currentTimeMillis();
				OrgDocSize = (int) hFile1.length();
				
				// The extension is whatever follows the last dot, trimmed. A name with no dot
				// leaves FileExt as "".
				final int fileExtPos = FileName.lastIndexOf(".");
				if (fileExtPos > -1) {
					FileExt = FileName.substring(fileExtPos + 1).trim();
				}
				
				// For a PDF the page count starts at 0 rather than the default 1. If the PDF
				// cannot be parsed, the count stays 0 and the addition still goes ahead.
				if("pdf".equalsIgnoreCase(FileExt) || "PDF".equalsIgnoreCase(FileExt)){
					PageCount = 0;
					try{
						PageCount = PDFImageExtract.getNumberOfPages(new RandomInputStream(com.google.common.io.Files.toByteArray(hFile1)));
					}catch(Exception e){
						//Consume exception
					}
				}

				// For a TIFF, a failed count leaves PageCount at its default of 1. Any other
				// extension is always recorded as one page.
				if ("tif".equalsIgnoreCase(FileExt) || "tiff".equalsIgnoreCase(FileExt)) {
					try {
						PageCount = Tif6.getPageCount(FileName);
					} catch (Exception e) {
					}
				}
				time3=System.currentTimeMillis();

				// An empty source file is rejected only after page counting has run. Its size
				// comes from the length read earlier.
				if (OrgDocSize == 0) {
					CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of source file." + FileName, false, null);
					message = "AddDocument_MT : Unable to find the size of source file : " + FileName;
					throw new JPISException(-7000, message);
				}
			} catch (NullPointerException Excep) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "FileName cannot be NULL.", false, null, Excep);
				message = "AddDocument_MT : FileName cannot be NULL.";
				throw new JPISException(-6001, message);
			} catch (SecurityException Excep) {
				String Message = Excep.getMessage();
				CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, Excep);
				message = "AddDocument_MT : " + Message;
				throw new JPISException(-7000, message);
			}

			time4 = System.currentTimeMillis();
			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before connecting JTS:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}

			// Any server type other than blank or "JTS" uses the application-server path. With no
			// configured app servers, that path connects through JNDI; otherwise it connects by
			// address alone.
			if ((srvrType != null) && (!srvrType.equalsIgnoreCase("JTS")) && (!srvrType.equalsIgnoreCase(""))) {
				if (CImageServer.AppServers.isEmpty()) {
					if (CImageServer.IsJNDI) {
						try {
							JtsIsrvr = new JtsImgSrvr(ISEncoding);
							JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
							// Setting this flag means the connection was opened here, so every
							// exit path below must close it.
							JtsCloseConFlag = true;
						} catch (JtsException JtsExcep) {
							JtsIsrvr = null;
							int JtsCode = JtsExcep.getErrorCode();
							if (CImageServer.IsDebugLogEnabled) {
								CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = JTS Connection(IsJNDI) failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
							}
							CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT", JtsExcep.errorMsg, false, null, JtsExcep);
							message = "AddDocumentMigration_MT : " + JtsExcep.errorMsg;
							throw new JPISException(JtsCode, message);
						}
					}
				} else {
					try {
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress);
						JtsCloseConFlag = true;
					} catch (JtsException JtsExcep) {
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = JTS Connection failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
						}
						CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocumentMigration_MT", JtsExcep.errorMsg, false, null, JtsExcep);
						message = "AddDocumentMigration_MT : " + JtsExcep.errorMsg;
						throw new JPISException(JtsCode, message);
					}
				}
			} else if (JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);

					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if (CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = JTS Connection(JTS) failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "AddDocument_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else {
				// A caller-supplied connection is wrapped but JtsCloseConFlag stays false, so this
				// method never closes it.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}
			time5 = System.currentTimeMillis();
			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = After connecting JTS and before NGOISAddDocument call:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}
			JPDBShort oHomeSite = new JPDBShort();
			JPDBString oVolumeName = new JPDBString();
			JPDBShort oVolBlockSize = new JPDBShort();
			JPDBString oVolBlockPath = new JPDBString();
			JPDBInteger oSQLStat = new JPDBInteger();
			JPDBString oSiteName = new JPDBString();
			JPDBChar oRepType = new JPDBChar();
			JPDBChar oVolEncrFlag = new JPDBChar();
			JPDBString oEncrKey = new JPDBString();
			JPDBString oPasswordAlgorithm = new JPDBString();
			JPDBString oEncrServiceClass = new JPDBString();
			JPDBString oneDocumentPerPNFileFlag = new JPDBString();
			JPDBString oneFormat = new JPDBString();

			char VolEncrFlag;
			try {
				// Reads the volume's home site, block settings, encryption flag and key material,
				// and the one-document-per-file flag. The flag is passed on to the storage step
				// later.
				JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite, oSiteName, oVolumeName, oVolBlockSize, oRepType, oVolBlockPath, oSQLStat, oVolEncrFlag, oPasswordAlgorithm, oEncrKey, oEncrServiceClass, oneDocumentPerPNFileFlag,oneFormat);
				
				// A non-zero SQL status is treated as failure. The connection is closed here
				// because the outer catch would otherwise be the only place to close it.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocumentMigration_MT", oSQLStat.errorMsg, false, null);
					message = " AddDocument_MT : " + oSQLStat.errorMsg;
					if (JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
					throw new JPISException(oSQLStat.value, message);
				}
				VolEncrFlag = oVolEncrFlag.value;
				EncrKey = oEncrKey.value;
				PasswordAlgorithm = oPasswordAlgorithm.value;
				EncrServiceClass = oEncrServiceClass.value;

			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocumentMigration_MT", Excep.errorMsg, false, null, Excep);
				message = " AddDocument_MT : " + Excep.errorMsg;
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(JtsCode, message);
			}

			// For an encrypted volume, the encrypted copy is what gets stored. DocSize becomes the
			// encrypted length, while OrgDocSize keeps the source length; both are sent to the
			// server.
			if (VolEncrFlag == 'Y') {
				// the encrypted copy is written into the cache directory under the same file name
				String tmpFile = FileName.substring(FileName.lastIndexOf(System.getProperty("file.separator")) + 1);
				EFileName = new StringBuilder(CImageServer.CacheDir.getPath()).append(System.getProperty("file.separator")).append(tmpFile).toString();
				
				try {
					// A non-empty service class name is loaded by reflection. It must implement
					// ISEncryptionService and have a public no-argument constructor. Without one,
					// the built-in encryption with the volume's algorithm and key is used.
					if ((EncrServiceClass != null) && (!"".equals(EncrServiceClass))) {
						try {
							Class customEncryClass = Class.forName(EncrServiceClass);

							ISEncryptionService obj = (ISEncryptionService) customEncryClass.newInstance();

							obj.encryptDoc(FileName, EFileName, UserIndex);
						} catch (ClassNotFoundException cnfe) {
							CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Custom Encrypted Class not found.", false, null, cnfe);
							message = "AddDocumentMigration_MT : Custom Encrypted Class not found.";
							throw new JPISException(-6001, message);
						} catch (IllegalAccessException iae) {
							CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Not able to access Custom Encryption.", false, null, iae);
							message = "AddDocumentMigration_MT : Not able to access Custom Encryption.";
							throw new JPISException(-6001, message);
						} catch (IllegalArgumentException iaex) {
							CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Illegal argument in custom encryption method.", false, null, iaex);
							message = "AddDocumentMigration_MT : Illegal argument in custom encryption method.";
							throw new JPISException(-6001, message);
						} catch (Exception e) {
							String Message = e.getMessage();
							CPISGeneral.ErrorLog_MT(4, -7000, "AddDocumentMigration_MT", Message, false, null, e);
							message = "AddDocumentMigration_MT : " + Message;
							throw new JPISException(-7000, message);
						}

					} else {
						CPISSecureTxn.EncryptDoc_MT(FileName, PasswordAlgorithm, EncrKey, EFileName);
					}
				} catch (JPISException ISExcep) {
					if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
					}
					throw ISExcep;
				}
				// The encrypted output is checked the same way as the source: it must exist and be
				// non-empty. Otherwise nothing is registered on the server.
				try {
					hFile = new File(EFileName);
					boolean fileFlag = hFile.isFile();
					if (!fileFlag) {
						CPISGeneral.ErrorLog_MT(4, -6004, "AddDocument_MT", "Specified Encrypted file " + EFileName + " not found.", false, null);
						message = "AddDocumentMigration_MT : Specified Encrypted File : " + EFileName + " not found.";
						throw new JPISException(-6004, message);
					}
					DocSize = (int) hFile.length();
					if (DocSize == 0) {
						CPISGeneral.ErrorLog_MT(4, -7000, "AddDocumentMigration_MT", "Unable to find the size of Encrypted file." + EFileName, false, null);
						message = "AddDocument_MT : Unable to find the size of Encrypted file : " + EFileName;
						throw new JPISException(-7000, message);
					}
				} catch (NullPointerException Excep) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Encrypted FileName cannot be NULL.", false, null, Excep);
					message = "AddDocument_MT : Encrypted FileName cannot be NULL.";
					throw new JPISException(-6001, message);
				} catch (SecurityException Excep) {
					String Message = Excep.getMessage();
					CPISGeneral.ErrorLog_MT(4, -7000, "AddDocumentMigration_MT", Message, false, null, Excep);
					message = "AddDocument_MT : " + Message;
					throw new JPISException(-7000, message);
				}
			} else {
				// For an unencrypted volume, the stored size equals the source size.
				DocSize = OrgDocSize;

			}

			JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
			JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();
			// Fresh holders are created so that values from the attribute lookup are not mistaken
			// for results of the add call.
			oSQLStat = new JPDBInteger();
			JPDBInteger oDocIndex = new JPDBInteger();
			JPDBInteger oVolBlockId = new JPDBInteger();
			oVolBlockPath = new JPDBString();
			JPDBInteger oDocOffset = new JPDBInteger();
			oVolumeName = new JPDBString();
			oVolBlockSize = new JPDBShort();
			JPDBChar oReplicateType = new JPDBChar();
			oHomeSite = new JPDBShort();
			JPDBString oHomeAdd = new JPDBString();
			JPDBShort oHomePort = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort();
			JPDBString oFileType = new JPDBString();
			JPDBString createdDate = new JPDBString();
			// The extension is derived again with the same rule as before, so FileExt keeps the
			// same value.
			final int fileExtPos = FileName.lastIndexOf(".");

			if (fileExtPos > -1) {
				FileExt = FileName.substring(fileExtPos + 1).trim();
			}
			time6 = System.currentTimeMillis();
			try {
				JtsIsrvr.NGOISAddDocument(cabinetName, VolumeId, DocSize, UserIndex, oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd, oHomePort, oSQLStat, oSMSType, OrgDocSize, VolEncrFlag, FileExt, oFileType, createdDate);

				// Status 60040 is not an error here: it means no current block can take the
				// document, and a block must be created first.
				if ((oSQLStat.value != 0) && (oSQLStat.value != 60040)) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocumentMigration_MT/NGOISAddDocument", oSQLStat.errorMsg, false, null);
					if (CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = NGOISAddDocument failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <SQLStat>" + oSQLStat.value + "</SQLStat>");
					}
					if (JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
					message = "AddDocumentMigration_MT/NGOISAddDocument : " + oSQLStat.errorMsg;
					throw new JPISException(oSQLStat.value, message);
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = NGOISAddDocument failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + oSQLStat.value + "</JtsCode>");
				}
				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocumentMigration_MT/NGOISAddDocument", Excep.errorMsg, false, null, Excep);
				message = "AddDocumentMigration_MT/NGOISAddDocument : " + Excep.errorMsg;
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(JtsCode, message);
			}

			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = After NGOISAddDocument:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <DocOffset>" + oDocOffset.value + "</DocOffset> <DocIndex>" + oDocIndex.value + "</DocIndex> " + "<VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
			}
			
			// This is the block that will hold the document. The creation loop below replaces it
			// whenever a new block is made.
			lVolBlockId = oVolBlockId.value;
				
			String Version = "4.0";

			// status 60040: a new volume block has to be created before the document can be added
			if (oSQLStat.value == 60040) {
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = In CreateVolBlock:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
				}

				// Each pass creates a block on the storage service, then asks the server to add
				// the document into that block. The loop repeats while the server still answers
				// 60040.
				do {
					oBlockRecInfo.m_sHomeSite = oHomeSite.value;
					oBlockRecInfo.m_strDefVolumePath = oVolBlockPath.value;
					oBlockRecInfo.m_strVolumeName = oVolumeName.value;
					oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
					oBlockRecInfo.m_cReplicateType = oReplicateType.value;
					oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value;
					boolean BError = false;
					short port = 0;
					String tempstr1 = "";
					String tempstr2 = "";
					try {
						// The storage service address and port for the home site are read from
						// configuration. If either is blank or the port is not a valid short, the
						// server-supplied home address and port are used instead.
						tempstr1 = CImageServer.readIniForSMS("SMSIp", oHomeSite.value, cabinetName);
						tempstr2 = CImageServer.readIniForSMS("SMSPort", oHomeSite.value, cabinetName);

						try {
							port = Short.parseShort(tempstr2);
						} catch (NumberFormatException e) {
							BError = true;
						}
						
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = Before ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
						}
						
						if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
							CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo, oHomeAdd.value, oHomePort.value, oVolBlockId.value, Version ,cabinetName,oSMSType.value,JtsIsrvr);
						} else {
							CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
							CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo, tempstr1, port, oVolBlockId.value, Version);
						}
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = After ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> " + "<VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
						}
					} catch (JPISException ISExcep) {
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = ISCreateIntermediateVolBlock_MT failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
						}
						if (JtsCloseConFlag) {
							JtsIsrvr.NGOCloseConnection();
						}
						throw ISExcep;
					}
					lVolBlockId = oVolBlockId.value;
					// A new holder is used so that the id read after the next call comes only from
					// that call.
					oVolBlockId = new JPDBInteger();
					try {
							JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName, VolumeId, DocSize, UserIndex, lVolBlockId, oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd, oHomePort, oSQLStat,OrgDocSize,VolEncrFlag,FileExt,oFileType);
							lVolBlockId = oVolBlockId.value;
							if ((oSQLStat.value != 0) && (oSQLStat.value != 60040)) {
								CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", oSQLStat.errorMsg, false, null);
								if (CImageServer.IsDebugLogEnabled) {
									CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> " + "<SQLStat>" + oSQLStat.value + "</SQLStat>");
								}
								if (JtsCloseConFlag) {
									JtsIsrvr.NGOCloseConnection();
								}
								message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + oSQLStat.errorMsg;
								throw new JPISException(oSQLStat.value, message);
							}
						} catch (JtsException Excep) {
							int JtsCode = Excep.getErrorCode();
							CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", Excep.errorMsg, false, null, Excep);
							if (CImageServer.IsDebugLogEnabled) {
								CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
							}
							// If the server call throws, the block just created is deleted again.
							// A failure of that delete is only logged, so the original error is
							// still the one reported.
							try {
								if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
									CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oHomeAdd.value, oHomePort.value,(short) -1,(short) -1,Version);
								} else {
									CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
									CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, tempstr1, port,(short) -1,(short) -1,Version);
								}
							} catch (JPISException ISExcep) {
								CPISGeneral.ErrorLog_MT(1, ISExcep.m_nError, "AddDocument_MT/DeleteVolume_MT", "ISDeleteVolBlock failed for VolBlockId = " + oVolBlockId.value + " " + ISExcep.m_strMsg, false, null, ISExcep);
							}
							message = "AddDocumentMigration_MT/NGOISAddDocWithVolBlockCreation : " + Excep.errorMsg;
							if (JtsCloseConFlag) {
								JtsIsrvr.NGOCloseConnection();
							}
							throw new JPISException(JtsCode, message);
						}
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = After NGOISAddDocWithVolBlockCreation :\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
						}
					} while (oSQLStat.value == 60040);
			}

			// These recovery details describe the registered document for the storage write.
			oDocRecInfo.m_nDocIndex = oDocIndex.value;
			oDocRecInfo.m_nDocSize = DocSize;

			try {
				boolean BError = false;
				short port = 0;
				// The same configuration-or-server choice of storage address is made again for the
				// actual write. It uses the home site as it stands after any block creation.
				String tempstr1 = CImageServer.readIniForSMS("SMSIp", oHomeSite.value, cabinetName);
				String tempstr2 = CImageServer.readIniForSMS("SMSPort", oHomeSite.value, cabinetName);
				try {
					port = Short.parseShort(tempstr2);
				} catch (NumberFormatException e) {
					BError = true;
				}

				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = Before ISAddDoc_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
				}
				time6 = System.currentTimeMillis();


				// On an encrypted volume the encrypted temporary copy is written; otherwise the
				// source file is written directly.
				if (VolEncrFlag == 'Y') {
					if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
						CPISIOInterface.ISAddDocMigration_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oDocRecInfo, oDocDBData, EFileName, oDocOffset.value, oHomeAdd.value, oHomePort.value, Version, cabinetName,oSMSType.value,JtsIsrvr,oDocIndex.value,FileExt,oFileType.value,oneDocumentPerPNFileFlag);
					} else {
						CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
						CPISIOInterface.ISAddDocMigration_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oDocRecInfo, oDocDBData, EFileName, oDocOffset.value, oHomeAdd.value, oHomePort.value, Version, cabinetName,oSMSType.value,JtsIsrvr,oDocIndex.value,FileExt,oFileType.value,oneDocumentPerPNFileFlag);
					}
				} else if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
					CPISIOInterface.ISAddDocMigration_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oDocRecInfo, oDocDBData, FileName, oDocOffset.value, oHomeAdd.value, oHomePort.value, Version, cabinetName,oSMSType.value,JtsIsrvr,oDocIndex.value,FileExt,oFileType.value,oneDocumentPerPNFileFlag);
				} else {
					CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
					CPISIOInterface.ISAddDocMigration_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oDocRecInfo, oDocDBData, FileName, oDocOffset.value, oHomeAdd.value, oHomePort.value, Version, cabinetName,oSMSType.value,JtsIsrvr,oDocIndex.value,FileExt,oFileType.value,oneDocumentPerPNFileFlag);
				}
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = After ISAddDocMigration_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
				}
			} catch (JPISException ISExcep) {
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = ISAddDocMigration_MT failed Deleting Doc from DB:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName> <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
				}
				try {

					JtsIsrvr.NGOISDeleteDoc(cabinetName, VolumeId, oDocIndex.value, oSQLStat);
					if (oSQLStat.value != 0) {
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocumentMigration_MT/NGOISDeleteDoc", oSQLStat.errorMsg, false, null);
					}
				} catch (JtsException Excep) {
					int JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocumentMigration_MT/NGOISDeleteDoc", Excep.errorMsg, false, null, Excep);
				}
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw ISExcep;
			}

			// NewIsIndex is filled only after the bytes are stored, so callers never see an index
			// for a document without data.
			NewIsIndex.m_sVolumeId = VolumeId;
			NewIsIndex.m_nDocIndex = oDocIndex.value;
			NewIsIndex.m_nPageNumber = PageCount;
			NewIsIndex.m_nDocSize = DocSize;
			time7 = System.currentTimeMillis();
			// Replication type 'L' means no replication is done: the method logs timing, closes
			// its own connection and returns.
			if (oReplicateType.value == 'L') {
				endtime = System.currentTimeMillis();
				if(CImageServer.ISPACKTIMELOG){
					// Each tab-separated figure is the difference between consecutive stamps. For
					// example, time1=1000 and time2=1040 give 40 ms for the file checks. The last
					// figure is the total.
					String TimeMessage = "Time taken by file: "+FileName+" in AddDocumentMigration_MT\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(endtime-time6)+"\tTotal Time : "+(endtime-time1);	
					
					CPISGeneral.ErrorLog_MT(0, 0, "AddDocumentMigration_MT", TimeMessage, false, null);
				}

				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = Before returning from AddDocumentMigration_MT for replication type 'L':\r\n\t<VolumeId>" + VolumeId + "</VolumeId> " + "<DocIndex>" + oDocIndex.value + "</DocIndex> <FileName>" + FileName + "</FileName>");
				}
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				return;
			}

			try {
				// The site list for all volumes is fetched and then narrowed to this volume's
				// sites.
				JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);
				if (oSQLStat.value != 0) {
					if (CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + oSQLStat.value + "</ErrorCode>");
					}
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISGetSitesForAllVolumes", oSQLStat.errorMsg, false, null);
					if (JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
					throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCode + "</JtsCode>");
				}
				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISGetSitesForAllVolumes", Excep.errorMsg, false, null, Excep);
				message = "AddDocument_MT/NGOISGetSitesForAllVolumes : " + Excep.errorMsg;
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(JtsCode, message);
			}

			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After NGOISGetSitesForAllVolumes:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}

			CPISGeneral.PrepareSitesForVolume(vVolReplicas, VolumeSitesLocal);

			// The map is keyed by Short, so the primitive volume id is boxed to look it up.
			vSiteList = (Vector) VolumeSitesLocal.get(new Short(VolumeId));
			// If the volume has no other sites, the method returns with nothing to replicate. This
			// counts as success.
			if ((vSiteList == null) || ((vSize = vSiteList.size()) == 0)) {
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				return;
			}

			JPDBISSite[] oSiteList = new JPDBISSite[vSize];
			if (vSiteList != null) {
				vSize = vSiteList.size();
				oSiteList = new JPDBISSite[vSize];
				vSiteList.copyInto(oSiteList);
			}

			// There is one status entry per site, each starting as not replicated.
			JPISDocRepStat[] oRepStatList = new JPISDocRepStat[vSize];

			for (int i = 0; i < vSize; i++) {
				oRepStatList[i] = new JPISDocRepStat();
				oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
				oRepStatList[i].m_bDocStatus = false;
			}

			// First add all the sites into the array and then spawn the replication sites
			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = Before CPISReplication:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}

			// This replication object is built with the document details before any per-site
			// thread is started.
			CPISReplication replication = new CPISReplication(JtsIsrvr, cabinetName, VolumeId, oDocIndex.value, DocSize, oHomeSite.value, UserIndex, oDocRecInfo, oDocDBData, FileName, null, 1);

			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = After CPISReplication:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName>");
			}

			// One shared flag is passed to every site thread. If any thread sets it, the whole
			// addition is reported as failed with -6025.
			JPISBoolean Error1 = new JPISBoolean(false);
			for (int i = 0; i < vSize; i++) {
				CPISReplication replicas = new CPISReplication(JtsIsrvr, oRepStatList[i].m_sSiteId, oSiteList[i].m_strPath, oSiteList[i].m_nPortId, Error1);
				replicas.start();
			}

			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = After CPISReplication loop:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName>");
			}

			// wait until all replication threads have finished
			while (CPISReplication.replicationGroup.activeCount() != 0) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					CImageServer.writeErrorLog(cabinetName, "", e);
				}
			}

			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			if (Error1.getValue()) {
				JPISException excp = new JPISException(-6025, "Error in document addition");
				CPISGeneral.ErrorLog_MT(3, -6025, "AddDocumentMigration_MT", "Error in document addition", false, null);
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT =Error in document addition:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName> <Error>" + Error1.getValue() + "</Error>");
				}
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw excp;
			}

			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}
         	
			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentMigration_MT = Before returning from AddDocumentMigration_MT for replication type 'A':\r\n\t<VolumeId>" + VolumeId + "</VolumeId> " + "<FileName>" + FileName + "</FileName>");
			}
		} catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "AddDocumentMigration_MT/Exception", e.getMessage(), false, null, e);
			message = "AddDocument_MT/Exception : " + e.getMessage();
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "AddDocumentMigration_MT/Error", er.getMessage(), false, null, er);
			message = "AddDocument_MT/Error : " + er.getMessage();
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode, message);
		} finally {
			
			// The encrypted temporary copy in the cache directory is always removed, whether the
			// call succeeded or failed. The source file is never touched.
			if (EFileName != null) {
				hFile = new File(EFileName);
				
				if (hFile.exists()) {
					
					hFile.delete();
				}
			}
		}
	}


	/**
	 * Static helpers that add a document file to an image server volume, working through a Transaction
	 * Server connection.
	 */
	//The number of times we should retry to handle an error. This is currently done
	//in cases of error -10156


	//Calls AddDocumentToS31_MT and retries it up to NO_OF_RETRYS times
	//when it fails with error -10156.
	public static void AddDocumentToS3_MT( String JtsAddress,
			 short PortId,
			 String cabinetName,
			 short VolumeId,
			 String FileName,
			 String SessionID,
             short siteid,
             int docIndex,
			 String Password,
			 JPISIsIndex NewIsIndex)
    throws  JPISException
	{
		int count = 0;
		while(count<NO_OF_RETRYS)
			{
				try
					{
						// Each attempt passes a null connection, null recover data and an empty
						// server type. The inner call therefore opens and closes its own
						// connection on every attempt, and no state carries over from a failed
						// one.
						JtsConnection JtsCon = null;
						JPDBRecoverDocData oDocDBData = null;
						String srvrType="";
						AddDocumentToS31_MT(JtsCon, JtsAddress, PortId, cabinetName, VolumeId, FileName, oDocDBData, SessionID, srvrType,siteid,docIndex,Password,NewIsIndex);
						// Leave the loop after the first attempt that returns normally. Without
						// this break the document would be added up to NO_OF_RETRYS times.
						break;
					}
				catch(JPISException Excep)
					{
					// With NO_OF_RETRYS = 5, attempts with count 0 to 3 may retry. The attempt
					// with count 4 fails the count<4 test, so it falls into the else branch and is
					// thrown.
					if(Excep.m_nError==-10156 && count<(NO_OF_RETRYS-1))
						{
							if(CImageServer.IsDebugLogEnabled)
								{
								    // The logged attempt number starts at 1, so it is count+1.
								    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"Error -10156 in AddDocumentToS3_MT retrying...:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName> <NoOfAttemptsSoFar>"+(count+1)+"</NoOfAttemptsSoFar>");
								}
							count++;
						}
					else
						{
							CPISGeneral.ErrorLog_MT(3, Excep.m_nError, "AddDocumentToS3_MT", Excep.m_strMsg, false, null,Excep);
							if(CImageServer.IsDebugLogEnabled)
								{
								    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"Exception in AddDocumentToS3_MT:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName> <ErrorCode>"+Excep.m_nError+"</ErrorCode>");
								}
							throw(Excep);
						}

					}
			}

	}

    /**
     * Validates the inputs and checks that the local file exists and is not empty. It then
     * connects, validates the session and asks the server where document docIndex on VolumeId is
     * stored. That location and the file are passed to CPISIOInterface.ISAdddocS3File_MT. On
     * success, NewIsIndex is filled as an output parameter. Errors are thrown as JPISException
     * carrying a numeric code.
     */
    public static void AddDocumentToS31_MT( JtsConnection JtsCon,
										   String JtsAddress,
										   short PortId,
										   String cabinetName,
										   short VolumeId,
										   String FileName,
										   JPDBRecoverDocData oDocDBData,
										   String SessionID,
										   String srvrType,
                                           short siteid,
                                           int docIndex,
                                           String Password,
										   JPISIsIndex NewIsIndex)
	                                                       throws  JPISException

    {
		if(CImageServer.IsDebugLogEnabled)
		{
		    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"After entering AddDocumentToS3_MT:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName>");
		}
		int vSize = 0;
		int lVolBlockId = -1;
		JPDBString oFileType = null;
		JPDBShort oSMSType = null;
		Vector VectNewSeekRange = new Vector();
		Vector VectNewDocIndex = new Vector();
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
        String message = null;
		String ISEncoding=CImageServer.ISEncoding;

		String PasswordAlgorithm=null;
		String EncrKey=null;
		String EFileName=null;
		String EncrServiceClass=null;


		String FileExt="";

        try
        {
            /* Validate all input parameters */


            if( JtsCon == null && JtsAddress == null )
            {	
                CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentToS3_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
                message = "AddDocumentToS3_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001,message);
            }
            if ( PortId < 0 || PortId > 65535 )
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentToS3_MT","Invalid PortId specified.", false, null);
                message = "AddDocumentToS3_MT : Invalid PortId : " + PortId + " specified.";
                throw new JPISException(-6001,message);
            }

            if( cabinetName == null)
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentToS3_MT","Invalid cabinet name specified.", false, null);
                message = "AddDocumentToS3_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
                throw new JPISException(-6001,message);
            }

			// This runs after the null check, so the cabinet name set here is never null.
			JPISCabinetName.setCabinetName(cabinetName);

            if( VolumeId <= 0 )
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentToS3_MT","Invalid VolumeId specified.", false, null);
                message = "AddDocumentToS3_MT : Invalid Volume ID : " + VolumeId + " specified.";
                throw new JPISException(-6001,message);
            }
			        // A null session ID is sent to the server as an empty string rather than
			        // rejected.
			        if(SessionID==null)
					{
						SessionID=new String("");
					}
            if( FileName == null )
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentToS3_MT","Invalid Filename specified.", false, null);
                message = "AddDocumentToS3_MT : Invalid File Name : " + FileName + " specified.";
                throw new JPISException(-6001,message);
            }

			if( NewIsIndex == null )
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentToS3_MT","Invalid Output Parameter For NewIsIndex:NULL specified.", false, null);
                message = "AddDocumentToS3_MT : Invalid Output Parameter For NewIsIndex : " + NewIsIndex + " specified.";
                throw new JPISException(-6001,message);
            }



			if(CImageServer.IsDebugLogEnabled)
			{
			    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"Before opening document file:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName>");
			}


        int OrgDocSize;
        boolean fileFlag;
		try{



                        File hFile=new File(FileName);

            // isFile is false both for a missing path and for a directory, and both are reported
            // as -6004.
            fileFlag = hFile.isFile();
            if(!fileFlag)
            {
                CPISGeneral.ErrorLog_MT(4,-6004,"AddDocumentToS3_MT","Specified file " + FileName + " not found.", false, null);
                message = "AddDocumentToS3_MT : Specified File : " + FileName + " not found.";
                throw new JPISException(-6004,message);
            }


            // The local file length is narrowed to int. It is later reported back as the document
            // size in NewIsIndex.
            OrgDocSize = (int) hFile.length();

            // An empty file is rejected with -7000 before any connection is opened.
            if( OrgDocSize == 0)
            {
                CPISGeneral.ErrorLog_MT(4, -7000, "AddDocumentToS3_MT", "Unable to find the size of source file." + FileName, false, null);
                message = "AddDocumentToS3_MT : Unable to find the size of source file : " + FileName;
                throw new JPISException(-7000,message);
            }

        }
        catch (NullPointerException Excep)
        {
            CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentToS3_MT","FileName cannot be NULL.", false, null,Excep);
            message = "AddDocumentToS3_MT : FileName cannot be NULL.";
            throw new JPISException(-6001,message);


        }
      catch(SecurityException Excep)
			{
			   String Message=Excep.getMessage();
				CPISGeneral.ErrorLog_MT(4,-7000,"AddDocumentToS3_MT",Message, false, null,Excep);
				message = "AddDocumentToS3_MT : "+ Message;
				throw new JPISException( -7000,message );
			}


        // time2 is a public static shared by all threads. It holds the time of the most recent
        // call that passed the file checks.
        time2 = System.currentTimeMillis();




			if(CImageServer.IsDebugLogEnabled)
			{
			    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"Before connecting JTS:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName>");
			}


        // In JNDI mode a new connection is always opened and any JtsCon passed in is ignored.
        if( CImageServer.IsJNDI )
        {
            try
             {
                 JtsIsrvr = new JtsImgSrvr(ISEncoding);
                 JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
                 // JtsCloseConFlag is set only for connections opened in this method, so only
                 // those are closed here. A connection supplied by the caller is wrapped below and
                 // left open.
                 JtsCloseConFlag = true;
             }
             catch(JtsException JtsExcep)
             {		JtsIsrvr = null;
                                           int JtsCode = JtsExcep.getErrorCode();
											if(CImageServer.IsDebugLogEnabled)
											{
											    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"JTS Connection(IsJNDI) failed:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName> <JtsCode>"+JtsCode+"</JtsCode>");
											}
                    CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocumentToS3_MT",JtsExcep.errorMsg, false, null,JtsExcep);
                    message = "AddDocumentToS3_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode,message);

            }
        }
        else
         {     if( JtsCon == null)
               {
                try
                  {
					 JtsIsrvr = new JtsImgSrvr(ISEncoding);
                     JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                     JtsCloseConFlag = true;
                  }
                catch(JtsException JtsExcep)
                 {
					JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
					{
					    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"JTS Connection failed:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName> <JtsCode>"+JtsCode+"</JtsCode>");
					}
                    CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocumentToS3_MT",JtsExcep.errorMsg, false, null,JtsExcep);
                    message = "AddDocumentToS3_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode,message);
                 }
               }
            else
			{     JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
			}


         }
		if(CImageServer.IsDebugLogEnabled)
		{
		    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"After connecting JTS and before varibale :\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName>");
		}
		// These holders are output parameters filled in by the server calls below. Many of them
		// are never read in this method.
		JPDBShort oSiteNameFoundIndex = new JPDBShort();
		JPDBString oPasswd = new JPDBString();
		JPDBShort oNewLogonFlag = new JPDBShort();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oSiteName = new JPDBString();
        JPDBChar oCabinetState = new JPDBChar();
        JPDBChar oRetentionMode = new JPDBChar();
		JPDBString oDocumentAllowedFlag = new JPDBString();
		JPDBString oOverwritePersistentIndexFlag = new JPDBString();
		JPDBString oImmediateIndexFlag = new JPDBString();
          JPDBString oneDocumentPerPNFileFlag = new JPDBString();

         JPDBString oCompundDocumentFlag = new JPDBString();
		JPDBShort oPersistentStorage = new JPDBShort();
		JPDBString oIndexServerIP = new JPDBString();
		JPDBShort oIndexServerPort = new JPDBShort();
        JPDBChar oThreadCalled = new JPDBChar();


		JPDBChar oRetVal = new JPDBChar();

        JPDBString oErrorMsg = new JPDBString();
        JPDBString oFCRFlag = new JPDBString();
        JPDBString oUpdateSeqNoflag = new JPDBString();
        
         JPISIsIndex IsIndex = new JPISIsIndex();

              JPDBShort OldVolumeId = new JPDBShort();
            JPDBChar oIsEncrypt       = new JPDBChar();
            JPDBInteger oActualDocSize = new JPDBInteger();
            JPDBString oFileExt = new JPDBString();
            JPDBString Version=new JPDBString();
            JPDBShort DocHeader=new JPDBShort();
            JPDBShort VolBlockHeader=new JPDBShort();
             JPDBShort DiskId=new JPDBShort();
              JPDBShort oRemoteSiteId = new JPDBShort();
            JPDBShort oRemotePortId = new JPDBShort();
            JPDBString oRemoteSiteAdd = new JPDBString();
            JPDBInteger oDocOnRemoteSite = new JPDBInteger();
            JPDBInteger oVolBlockId = new JPDBInteger();
            JPDBInteger oDocOffset = new JPDBInteger();
            JPDBInteger oDocSize = new JPDBInteger();
              oSMSType = new JPDBShort();
              oFileType = new JPDBString();

            JPDBString Status = new JPDBString();
            JPDBString newfilename = new JPDBString();
              // IsIndex names the target volume and document index that are passed to
              // ISAdddocS3File_MT.
              IsIndex.m_sVolumeId=VolumeId;
              IsIndex.m_nDocIndex=docIndex;


								 

								if(CImageServer.IsDebugLogEnabled)
								 {
								     CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"After connecting JTS and before NGOValidateUserForSession call:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName>");
								 }
								try
								{
									
								

									// The session must be valid before the document is looked up.
									// The result is returned through oSQLStat, not thrown.
									JtsIsrvr.NGOValidateUserForSession(cabinetName, SessionID, Password, oSQLStat,  Status);

								  if(CImageServer.IsDebugLogEnabled)
									 {
									     CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"After connecting JTS and after NGOValidateUserForSession call:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName>");
									 }
									 // A non-zero status means failure, and that status becomes
									 // the error code of the thrown exception.
									 if( oSQLStat.value != 0)
									 {
										CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocumentToS3_MT",oSQLStat.errorMsg, false, null);
									   message = " AddDocumentToS3_MT : " + oSQLStat.errorMsg;
									 if( JtsCloseConFlag == true )
										JtsIsrvr.NGOCloseConnection();
									 throw new JPISException(oSQLStat.value,message);
									 }

                JPDBString oneFormat = new JPDBString();
		
					// This fills in where the existing document lives: volume block, offset, size,
					// remote site, headers, disk, old volume, encryption, file extension and type.
					JtsIsrvr.NGOISGetDocument(cabinetName, VolumeId, siteid, docIndex,SessionID, oDocOnRemoteSite,  oVolBlockId, oVolBlockPath,oDocOffset, oDocSize, oSiteName,oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, Version,DocHeader, VolBlockHeader, DiskId,OldVolumeId,oSQLStat,oSMSType, oIsEncrypt, oActualDocSize, oFileExt, oFileType, oneFormat );

			 if(CImageServer.IsDebugLogEnabled)
			{
			    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"After NGOISGetDocument call:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName>");
			}
                        if( oSQLStat.value != 0)
			{
			    CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT",oSQLStat.errorMsg, false, null);
			    message = " AddDocument_MT : " + oSQLStat.errorMsg;
			    if( JtsCloseConFlag == true )
			    {
				JtsIsrvr.NGOCloseConnection();
			    }
			    throw new JPISException(oSQLStat.value,message);
			}
			 // The offset is moved past the document header so it points at the data. For example,
			 // an offset of 1000 with a header of 64 becomes 1064.
			 oDocOffset.value +=DocHeader.value;
		  // The size used for the read is the size the server stored, not the size of the local
		  // file.
		  int ReadSize=oDocSize.value;

			if(CImageServer.IsDebugLogEnabled)
			{
			    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"After NGOISGetDocument and before ISAdddocS3File_MT call:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName>");
			}
			// newfilename is an output holder that is filled here and copied into NewIsIndex
			// below.
			CPISIOInterface.ISAdddocS3File_MT(IsIndex,oRemoteSiteId.value,oRemoteSiteAdd.value,oRemotePortId.value,oVolBlockId.value,oVolBlockPath.value,ReadSize,oDocOffset.value,
											  FileName,OldVolumeId.value,DiskId.value,Version.value, cabinetName, oSMSType.value, JtsIsrvr ,docIndex,oFileExt.value,oFileType.value,oneDocumentPerPNFileFlag,newfilename,OrgDocSize);

			 if(CImageServer.IsDebugLogEnabled)
			 {
			     CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"After ISAdddocS3File_MT call:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName>");
			 }

			 // NewIsIndex is written only after every step has succeeded. Its size is the local
			 // file length OrgDocSize.
			 NewIsIndex.m_sVolumeId=VolumeId;
			 NewIsIndex.m_nDocIndex=docIndex;
			 NewIsIndex.m_nDocSize=OrgDocSize;
                         NewIsIndex.m_nFileNAme=newfilename.value;
								}
								catch(JtsException Excep)
								{
								 // Server-side exceptions keep their own JTS error code.
								 int JtsCode = Excep.getErrorCode();
								 CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocumentToS3_MT",Excep.errorMsg, false, null,Excep);
								 message = " AddDocumentToS3_MT : " + Excep.errorMsg;
								  if( JtsCloseConFlag == true )
									 JtsIsrvr.NGOCloseConnection();
								  throw new JPISException(JtsCode,message);
								}

        }
		catch( Exception e )
        {
             int JtsCode = -1000;
             CPISGeneral.ErrorLog_MT(-1000, JtsCode, "AddDocumentToS3_MT/Exception", e.getMessage(), false, null,e);
             message = "AddDocumentToS3_MT/Exception : " + e.getMessage();
               if( JtsCloseConFlag == true )
                  JtsIsrvr.NGOCloseConnection();
         throw new JPISException(JtsCode,message);
          }
          catch( Error er )
          {
             int JtsCode = -1000;
             CPISGeneral.ErrorLog_MT(-1000, JtsCode, "AddDocumentToS3_MT/Error", er.getMessage(), false, null,er);
             message = "AddDocumentToS3_MT/Error : " + er.getMessage();
              if( JtsCloseConFlag == true )
                 JtsIsrvr.NGOCloseConnection();


           throw new JPISException(JtsCode,message);
          }
        finally
        {
		  // The finally block runs on every path, so a connection opened in this method is closed
		  // here even after a success.
		  if( JtsCloseConFlag == true )
			 JtsIsrvr.NGOCloseConnection();
			File hFile=null;

     	}

    }//end of function AddDocumentToS31_MT(...)


	/**
	 * Document transaction calls to the image server.
	 */
	/**
	 * This method fetches the list of documents in the given volume block.
	 * 
	 * @param JtsCon
	 *            Connection to the Transaction Server. If null, a new
	 *            connection is opened and closed again. Ignored when JNDI is
	 *            used.
	 * @param JtsAddress
	 *            String Transaction Server address.
	 * @param JtsPortId
	 *            short Transaction Server port Id.
	 * @param cabinetName
	 *            String cabinet on which user want to perform the operation.
	 * @param siteId
	 *            short Specifies the site Id on which current operation take
	 *            place
	 * @param volumeId
	 *            short Specifies the volume Id of the source volume on which
	 *            current operation take place
	 * @param volBlockId
	 *            Jdts.DataObject.JPDBInteger Specifies the volume block id.
	 * @param UserDbId
	 *            String UserDbId to work for secure mode. If not in secure mode
	 *            then it may be null.
	 * @param batchSize
	 *            int maximum number of documents to be returned by this call.
	 * @param orderBy
	 *            String sort order of the result.
	 * @param lastDocId
	 *            int Last document id from the last block received.
	 * @param oSQLStat
	 *            Jdts.DataObject.JPDBInteger status of the operation; non-zero
	 *            on failure, with its error message.
	 * @param noOfDocs
	 *            Jdts.DataObject.JPDBInteger No of Documents in Volume Block
	 *            Id
	 * @param noOfRecordsFetched
	 *            Jdts.DataObject.JPDBInteger Specifies the number of returned
	 *            records.
	 * @param totalnoOfRecords
	 *            Jdts.DataObject.JPDBInteger Specifies the number of total
	 *            records.
	 * @param resultSet
	 *            java.util.Vector that receives the document list.
	 * @exception JPISException
	 * @see Jdts.Client.JtsImgSrvr
	 */

	public static void GetDocListForVolBlock(JtsConnection JtsCon, String JtsAddress, short JtsPortId,
			String cabinetName, short siteId, short volumeId, JPDBInteger volBlockId, String UserDbId, int batchSize,
			String orderBy, int lastDocId, JPDBInteger oSQLStat, JPDBInteger noOfDocs, JPDBInteger noOfRecordsFetched,
			JPDBInteger totalnoOfRecords, Vector resultSet) throws JPISException {
		// JtsIsrvr stays null until a connection is made; JtsCloseConFlag turns true only once
		// this method has opened its own connection, so the cleanup paths close only that
		// connection and never a caller-supplied JtsCon.
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;

		try {
			// Either a live connection or an address is required. When JNDI is configured, neither
			// is used, but this check still applies.
			if ((JtsCon == null) && (JtsAddress == null)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListVolBlock",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false,
						null);

				message = "GetDocListVolBlock : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			} else if ((JtsPortId < 0) || (JtsPortId > 65535)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListVolBlock", "Invalid PortId specified.",
						false, null);

				message = "GetDocListVolBlock : Invalid PortId  : " + JtsPortId + " specified.";
				throw new JPISException(-6001, message);
			} else if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListVolBlock", "Invalid cabinetName specified",
						false, null);

				message = "GetDocListVolBlock : Invalid cabinetName  : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);
			}

			// The cabinet name is recorded before any connection is opened, so it is already set
			// for the server call below.
			JPISCabinetName.setCabinetName(cabinetName);
			// A null UserDbId is sent as an empty string, so the server call never receives null
			// here.
			if (UserDbId == null)
				UserDbId = new String("");

			// Volume and site ids must be strictly positive; zero and negative values are rejected
			// before any connection is opened.
			if (volumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListVolBlock", "Invalid VolumeId specified.",
						false, null);
				message = "GetDocInFile_MT : Invalid VolumeId  : " + volumeId + "specified .";
				throw new JPISException(-6001, message);
			}

			if (siteId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListVolBlock", "Invalid SiteId specified.",
						false, null);

				message = "GetDocListVolBlock : Invalid SiteId : " + siteId + " specified.";
				throw new JPISException(-6001, message);
			}

			// JNDI settings take precedence. When CImageServer.IsJNDI is true, both JtsCon and
			// JtsAddress/JtsPortId are ignored and a new connection is always opened and later
			// closed.
			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					// The connect attempt failed, so JtsCloseConFlag is still false and no close
					// is attempted for this instance.
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocListVolBlock", JtsExcep.errorMsg,
							false, null, JtsExcep);
					message = "GetDocListVolBlock : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}

			else if (JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocListVolBlock", JtsExcep.errorMsg,
							false, null, JtsExcep);
					message = "GetDocListVolBlock : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);

			try {
				// Results are returned only through the out-parameters. resultSet receives up to
				// batchSize documents following lastDocId, and noOfRecordsFetched and
				// totalnoOfRecords report the page size and overall count.
				JtsIsrvr.NGOISGetDocListForVolBlock(cabinetName, volumeId, volBlockId, siteId, UserDbId, batchSize,
						orderBy, lastDocId, noOfDocs, noOfRecordsFetched, totalnoOfRecords, oSQLStat, resultSet);

				// The server can report failure through oSQLStat instead of throwing. A non-zero
				// value is turned into a JPISException carrying the same code and the server's
				// message.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocListVolBlock", oSQLStat.errorMsg, false, null);

					message = "GetDocListVolBlock : " + oSQLStat.errorMsg;
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocListVolBlock", Excep.errorMsg, false,
						null, Excep);
				message = "GetDocListVolBlock : " + Excep.errorMsg;
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
			}

			// This is the normal-path close. It runs only after the server call returned a zero
			// status.
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
		} catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocListVolBlock/Exception",
					e.getMessage(), false, null, e);
			message = "GetDocListVolBlock/Exception : " + e.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocListVolBlock/Error",
					er.getMessage(), false, null, er);
			message = "GetDocListVolBlock/Error : " + er.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}
	}

	/**
	 * User can start moving operation for a given list of documents.
	 * 
	 * @param JtsCon
	 *            Connection to the Transaction Server. If null, a new
	 *            connection is opened and closed again. Ignored when JNDI is
	 *            used.
	 * @param JtsAddress
	 *            String Transaction Server address.
	 * @param JtsPortId
	 *            short Transaction Server port Id.
	 * @param cabinetName
	 *            String cabinet on which user want to perform the operation.
	 * @param sourceSiteId
	 *            short Specifies the site Id on which current operation take
	 *            place.
	 * @param sourceVolumeId
	 *            short Specifies the source volume Id on which current operation
	 *            take place.
	 * @param sourceVolBlockId
	 *            Jdts.DataObject.JPDBInteger Specifies the source volume block
	 *            id on which current operation take place.
	 * @param destinationSiteId
	 *            short Specifies the destination site id on which current
	 *            operation take place.
	 * @param destinationVolumeId
	 *            short Specifies the destination volume Id on which current
	 *            operation take place.
	 * @param eligileDocList
	 *            List of eligible document that are to be added for move.
	 * @param UserDbId
	 *            String UserDbId to work for secure mode. If not in secure
	 *            mode then it may be null.
	 * @param scheduledTime
	 *            String time at which the move is scheduled; must not be null
	 *            or empty.
	 * @param oSQLStat
	 *            Jdts.DataObject.JPDBInteger status of the operation; non-zero
	 *            on failure, with its error message.
	 * 
	 * @exception JPISException
	 * @see Jdts.Client.JtsImgSrvr
	 */

	public static void AddEligibleDocumentForMove(JtsConnection JtsCon, String JtsAddress, short JtsPortId,
			String cabinetName, short sourceSiteId, short sourceVolumeId, JPDBInteger sourceVolBlockId,
			short destinationSiteId, short destinationVolumeId, Vector eligileDocList, String UserDbId,
			String scheduledTime, JPDBInteger oSQLStat) throws JPISException {
		// Connection ownership follows the same rules as GetDocListForVolBlock: only a connection
		// opened here is closed here.
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;
		
		try {
			if ((JtsCon == null) && (JtsAddress == null)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddEligibleDocumentForMove",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false,
						null);

				message = "AddEligibleDocumentForMove : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			} else if ((JtsPortId < 0) || (JtsPortId > 65535)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddEligibleDocumentForMove",
						"Invalid PortId specified.", false, null);

				message = "AddEligibleDocumentForMove : Invalid PortId  : " + JtsPortId + " specified.";
				throw new JPISException(-6001, message);
			} else if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddEligibleDocumentForMove",
						"Invalid cabinetName specified", false, null);

				message = "AddEligibleDocumentForMove : Invalid cabinetName  : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);
			} else if ((scheduledTime == null) || (scheduledTime.isEmpty())) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddEligibleDocumentForMove",
						"Invalid Scheduled Time specified", false, null);
				message = "AddEligibleDocumentForMove : Invalid Scheduled Time  : " + scheduledTime + " specified.";
				throw new JPISException(-6001, message);
			}

			JPISCabinetName.setCabinetName(cabinetName);
			// A null UserDbId is sent as an empty string.
			if (UserDbId == null)
				UserDbId = new String("");

			// All four site and volume ids, source and destination, must be strictly positive.
			// sourceVolBlockId and eligileDocList are passed through without any check.
			if (sourceSiteId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddEligibleDocumentForMove",
						"Invalid Source SiteId specified.", false, null);

				message = "AddEligibleDocumentForMove : Invalid Source SiteId : " + sourceSiteId + " specified.";
				throw new JPISException(-6001, message);
			}

			if (sourceVolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "NGOISAddEligibleDocumentForMove",
						"Invalid Source VolumeId specified.", false, null);

				message = "NGOISAddEligibleDocumentForMove : Invalid Source VolumeId  : " + sourceVolumeId
						+ "specified .";
				throw new JPISException(-6001, message);
			}

			if (destinationSiteId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddEligibleDocumentForMove",
						"Invalid Destination SiteId specified.", false, null);

				message = "AddEligibleDocumentForMove : Invalid Destination SiteId : " + destinationSiteId
						+ " specified.";
				throw new JPISException(-6001, message);
			}

			if (destinationVolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddEligibleDocumentForMove",
						"Invalid Destination VolumeId specified.", false, null);

				message = "AddEligibleDocumentForMove : Invalid Destination VolumeId : " + destinationVolumeId
						+ " specified.";
				throw new JPISException(-6001, message);
			}

			// JNDI settings override both JtsCon and the address and port, and they always yield a
			// connection owned by this call.
			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					// The connection was never established, so the flag stays false and the
					// cleanup paths skip the close.
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "AddEligibleDocumentForMove",
							JtsExcep.errorMsg, false, null, JtsExcep);
					message = "AddEligibleDocumentForMove : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}

			else if (JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "AddEligibleDocumentForMove",
							JtsExcep.errorMsg, false, null, JtsExcep);
					message = "AddEligibleDocumentForMove : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} 
			else {
				// The caller's connection is used as is and left open after the call.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			try {
				// The server receives the volume id before the site id, which is the reverse of
				// this method's parameter order; keep that order when editing the call.
				JtsIsrvr.NGOISAddEligibleDocumentForMove(cabinetName, sourceVolumeId, sourceSiteId, sourceVolBlockId,
						destinationVolumeId, destinationSiteId, eligileDocList, UserDbId, scheduledTime, oSQLStat);

				// A non-zero oSQLStat from the server becomes a JPISException with that code,
				// after any connection owned by this call has been closed.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddEligibleDocumentForMove", oSQLStat.errorMsg, false,
							null);

					message = "AddEligibleDocumentForMove : " + oSQLStat.errorMsg;
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddEligibleDocumentForMove", Excep.errorMsg,
						false, null, Excep);
				message = "AddEligibleDocumentForMove : " + Excep.errorMsg;
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
			}

			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
		} catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "NGOISAddEligibleDocumentForMove/Exception",
					e.getMessage(), false, null, e);
			message = "NGOISAddEligibleDocumentForMove/Exception : " + e.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "NGOISAddEligibleDocumentForMove/Error",
					er.getMessage(), false, null, er);
			message = "NGOISAddEligibleDocumentForMove/Error : " + er.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}
	}


	/**
	 * This method asks the image server to create a migration report of the documents eligible to
	 * move from the source site/volume to the destination site/volume. It is checked in this
	 * order: connection parameters, then string arguments, then ids. Each rejected argument is
	 * logged and thrown as -6001 before any connection is opened.
	 */
	public static void CreateMigrationReportForTotalEligibleDocuments(JtsConnection JtsCon,
			String JtsAddress,
			short JtsPortId,
			String cabinetName,
			String reportType,
			short sourceSiteId,
			short sourceVolumeId,
			short destinationSiteId,
			short destinationVolumeId,
			String UserDbId,
			String scheduledTime,
			String schedulerStartTime,
			final int serviceId,
			JPDBInteger oSQLStat)  throws JPISException{
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;
		try {
			// At least one way to reach the server is needed. Either a live JtsCon, or an address
			// so that a connection can be opened here. This check is made before the JNDI setting
			// is looked at.
			if ((JtsCon == null) && (JtsAddress == null)) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForTotalEligibleDocuments",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false,
						null);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if (JtsPortId < 0 || JtsPortId > 65535) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForTotalEligibleDocuments",
						"Invalid PortId specified.", false,
						null);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ "Invalid PortId  : " + JtsPortId + " specified.";
				throw new JPISException(-6001, message);
			}

			// Only null is rejected here, so an empty cabinet name passes. The report type and
			// both time strings below reject empty values as well.
			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForTotalEligibleDocuments",
						"Invalid cabinetName specified", false,
						null);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ "Invalid cabinetName  : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);
			}
			
			if(reportType == null || reportType.isEmpty()) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForTotalEligibleDocuments",
						"Invalid ReportType  specified", false,
						null);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ "Invalid ReportType  : " + reportType + " specified.";
				throw new JPISException(-6001, message);				
			}
			
			if(scheduledTime == null || scheduledTime.isEmpty()) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForTotalEligibleDocuments",
						"Invalid Scheduled Time specified", false,
						null);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ "Invalid Scheduled Time  : " + scheduledTime + " specified.";
				throw new JPISException(-6001, message);				
			}
			
			if(schedulerStartTime == null || schedulerStartTime.isEmpty()) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForTotalEligibleDocuments",
						"Invalid Scheduled StartTime specified", false,
						null);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ "Invalid Scheduled StartTime  : " + schedulerStartTime + " specified.";
				throw new JPISException(-6001, message);				
			}
			// The cabinet name is recorded through JPISCabinetName only after the string arguments
			// are accepted. It is set even if a later id check rejects the call.
			JPISCabinetName.setCabinetName(cabinetName);
				

			// A missing user database id is sent to the server as an empty string rather than
			// null.
			if (UserDbId == null)
				UserDbId = "";

			// Site and volume ids must be positive. Zero and negative values are rejected for both
			// the source and the destination.
			if (sourceSiteId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForTotalEligibleDocuments",
						"Invalid Source SiteId specified.", false,
						null);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ "Invalid Source SiteId : " + sourceSiteId
						+ " specified.";
				throw new JPISException(-6001, message);
			}

			if (sourceVolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForTotalEligibleDocuments",
						"Invalid Source VolumeId specified.", false,
						null);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ "Invalid Source VolumeId  : " + sourceVolumeId
						+ "specified .";
				throw new JPISException(-6001, message);
			}
			
			if (destinationSiteId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForTotalEligibleDocuments",
						"Invalid Destination SiteId specified.", false,
						null);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ "Invalid Destination SiteId : " + destinationSiteId
						+ " specified.";
				throw new JPISException(-6001, message);
			}
			if (destinationVolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForTotalEligibleDocuments",
						"Invalid Destination VolumeId specified.", false,
						null);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ "Invalid Destination VolumeId : " + destinationVolumeId
						+ " specified.";
				throw new JPISException(-6001, message);
			}

			// There are three ways to connect, tried in this order: JNDI settings from
			// CImageServer win even when the caller passes JtsCon or an address; otherwise a new
			// socket connection is made to JtsAddress:JtsPortId; otherwise the caller's JtsCon is
			// wrapped.
			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
							CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean,
							CImageServer.ISUrlPackagePrefix,
							CImageServer.ISPartitionName);
					// The flag is set only after the connect call returns. A failed connect
					// therefore leaves it false, and no close is tried on a server that never
					// connected.
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					// Clearing the reference means a failed connection object is not reused by any
					// later step.
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,
							JtsCode, "CreateMigrationReportForTotalEligibleDocuments",
							JtsExcep.errorMsg, false, null,
							JtsExcep);
					message = "CreateMigrationReportForTotalEligibleDocuments : "
							+ JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else if (JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,
							JtsCode, "CreateMigrationReportForTotalEligibleDocuments",
							JtsExcep.errorMsg, false, null,
							JtsExcep);
					message = "CreateMigrationReportForTotalEligibleDocuments : "
							+ JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else {
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			// From here on, every exit path closes the connection first, but only when this method
			// opened it, which JtsCloseConFlag records. A new return or throw added below must do
			// the same, or a server connection opened here is left open.
			try {

				// The server call takes each volume id before its site id, the reverse of this
				// method's parameter order. Keep the swap when adding or reordering arguments.
				JtsIsrvr.NGOISCreateMigrationReportForTotalEligibleDocuments(
						cabinetName, 
						reportType, 
						sourceVolumeId, 
						sourceSiteId, 
						destinationVolumeId, 
						destinationSiteId, 
						UserDbId,
						scheduledTime, 
						schedulerStartTime, 
						serviceId, 
						oSQLStat);

				// oSQLStat is an output holder filled by the server call. Any nonzero value is
				// treated as failure, and that value becomes the JPISException code with the
				// server's errorMsg as the message.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2,
							oSQLStat.value, "CreateMigrationReportForTotalEligibleDocuments",
							oSQLStat.errorMsg, false, null);
					message = "CreateMigrationReportForTotalEligibleDocuments : "
							+ oSQLStat.errorMsg;
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode,
						"CreateMigrationReportForTotalEligibleDocuments",
						Excep.errorMsg, false, null, Excep);
				message = "CreateMigrationReportForTotalEligibleDocuments : "
						+ Excep.errorMsg;
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
			}

			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			return;
		} catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,
					JtsCode, "CreateMigrationReportForTotalEligibleDocuments/Exception", e.getMessage(),
					false, null, e);
			message = "CreateMigrationReportForTotalEligibleDocuments/Exception : "
					+ e.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,
					JtsCode, "CreateMigrationReportForTotalEligibleDocuments/Error", er.getMessage(),
					false, null, er);
			message = "CreateMigrationReportForTotalEligibleDocuments/Error : "
					+ er.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}
	}
	/**
	 * This method is the same as the method above, except that it reports on volume block status
	 * and also passes sourceVolBlockId to the server. The validation rules, connection choice and
	 * close handling are identical, so a change to one method usually belongs in both.
	 */
	public static void CreateMigrationReportForVolBlockStatus(JtsConnection JtsCon,
			String JtsAddress,
			short JtsPortId,
			String cabinetName,
			String reportType,
			short sourceSiteId,
			short sourceVolumeId,
			JPDBInteger sourceVolBlockId,
			short destinationSiteId,
			short destinationVolumeId,
			String UserDbId,
			String scheduledTime,
			String schedulerStartTime,
			final int serviceId,
			JPDBInteger oSQLStat)  throws JPISException{
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;
		try {
			if ((JtsCon == null) && (JtsAddress == null)) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForVolBlockStatus",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false,
						null);
				message = "CreateMigrationReportForVolBlockStatus : "
						+ "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if (JtsPortId < 0 || JtsPortId > 65535) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForVolBlockStatus",
						"Invalid PortId specified.", false,
						null);
				message = "CreateMigrationReportForVolBlockStatus : "
						+ "Invalid PortId  : " + JtsPortId + " specified.";
				throw new JPISException(-6001, message);
			}
			

			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportData",
						"Invalid cabinetName specified", false,
						null);
				message = "CreateMigrationReportForVolBlockStatus : "
						+ "Invalid cabinetName  : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);
			}

			if(reportType == null || reportType.isEmpty()) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForVolBlockStatus",
						"Invalid ReportType  specified", false,
						null);
				message = "CreateMigrationReportForVolBlockStatus : "
						+ "Invalid ReportType  : " + reportType + " specified.";
				throw new JPISException(-6001, message);				
			}
			
			if(scheduledTime == null || scheduledTime.isEmpty()) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForVolBlockStatus",
						"Invalid Scheduled Time specified", false,
						null);
				message = "CreateMigrationReportForVolBlockStatus : "
						+ "Invalid Scheduled Time  : " + scheduledTime + " specified.";
				throw new JPISException(-6001, message);				
			}
			
			if(schedulerStartTime == null || schedulerStartTime.isEmpty()) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportData",
						"Invalid Scheduled StartTime specified", false,
						null);
				message = "CreateMigrationReportData : "
						+ "Invalid Scheduled StartTime  : " + schedulerStartTime + " specified.";
				throw new JPISException(-6001, message);				
			}			
			// The cabinet name is recorded only after the string checks pass, and before the id
			// checks.
			JPISCabinetName.setCabinetName(cabinetName);
				

			// A null user database id becomes an empty string before the server call.
			if (UserDbId == null)
				UserDbId = "";

			if (sourceSiteId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForVolBlockStatus",
						"Invalid Source SiteId specified.", false,
						null);
				message = "CreateMigrationReportForVolBlockStatus : "
						+ "Invalid Source SiteId : " + sourceSiteId
						+ " specified.";
				throw new JPISException(-6001, message);
			}

			if (sourceVolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForVolBlockStatus",
						"Invalid Source VolumeId specified.", false,
						null);
				message = "CreateMigrationReportForVolBlockStatus : "
						+ "Invalid Source VolumeId  : " + sourceVolumeId
						+ "specified .";
				throw new JPISException(-6001, message);
			}
			

			if (destinationSiteId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForVolBlockStatus",
						"Invalid Destination SiteId specified.", false,
						null);
				message = "CreateMigrationReportForVolBlockStatus : "
						+ "Invalid Destination SiteId : " + destinationSiteId
						+ " specified.";
				throw new JPISException(-6001, message);
			}
			if (destinationVolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						"CreateMigrationReportForVolBlockStatus",
						"Invalid Destination VolumeId specified.", false,
						null);
				message = "CreateMigrationReportForVolBlockStatus : "
						+ "Invalid Destination VolumeId : " + destinationVolumeId
						+ " specified.";
				throw new JPISException(-6001, message);
			}

			// JNDI takes precedence over both JtsCon and JtsAddress, as in the method above.
			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
							CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean,
							CImageServer.ISUrlPackagePrefix,
							CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,
							JtsCode, "CreateMigrationReportForVolBlockStatus",
							JtsExcep.errorMsg, false, null,
							JtsExcep);
					message = "CreateMigrationReportForVolBlockStatus : "
							+ JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else if (JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,
							JtsCode, "CreateMigrationReportForVolBlockStatus",
							JtsExcep.errorMsg, false, null,
							JtsExcep);
					message = "CreateMigrationReportForVolBlockStatus : "
							+ JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else {
				// This connection is owned by the caller, so JtsCloseConFlag stays false and none
				// of the close calls below will shut it down.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			try {
				// As in the method above, each volume id is passed before its site id.
				// sourceVolBlockId is handed over as the JPDBInteger object itself and is not
				// checked here.
				JtsIsrvr.NGOISCreateMigrationReportForVolBlockStatus(
						cabinetName, 
						reportType, 
						sourceVolumeId, 
						sourceSiteId, 
						sourceVolBlockId, 
						destinationVolumeId, 
						destinationSiteId, 
						UserDbId,
						scheduledTime, 
						schedulerStartTime, 
						serviceId, 
						oSQLStat);

				// A nonzero oSQLStat.value reports a server-side failure. Its value is rethrown as
				// the exception code after this method's own connection is closed.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2,
							oSQLStat.value, "CreateMigrationReportForVolBlockStatus",
							oSQLStat.errorMsg, false, null);
					message = "CreateMigrationReportForVolBlockStatus : "
							+ oSQLStat.errorMsg;
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode,
						"CreateMigrationReportForVolBlockStatus",
						Excep.errorMsg, false, null, Excep);
				message = "CreateMigrationReportForVolBlockStatus : "
						+ Excep.errorMsg;
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
			}

			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			return;
		} catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,
					JtsCode, "CreateMigrationReportForVolBlockStatus/Exception", e.getMessage(),
					false, null, e);
			message = "CreateMigrationReportForVolBlockStatus/Exception : "
					+ e.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,
					JtsCode, "CreateMigrationReportForVolBlockStatus/Error", er.getMessage(),
					false, null, er);
			message = "CreateMigrationReportForVolBlockStatus/Error : "
					+ er.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}
	}


	/**
	 * Each public method checks its arguments, opens or borrows a transaction server connection, runs
	 * one query and closes the connection only if it opened it.
	 */
	
	/**
	*
	* This function retrieves the list of eligible Documents for document move.
	*
	* @return          void
	*
	* @param           JtsCon    		    JtsConnection class object
	* @param           JtsAddress 	    Address of the location where transaction Server runs.
	*
	* @param           JtsPortId        Port no of the location where transaction server runs.
	*
	* @param           cabinetName      Name of the cabinet
	*
	* @param           sourceSiteId     Valid Site Identifier of the source
	*
	* @param           sourceVolumeId   Valid Volume Identifier of the source
	*
	* @param           volBlockId       Volume block Identifier
	*
	* @param           destinationSiteId    Valid Site Identifier of the destination
	*
	* @param           destinationVolumeId  Valid Volume Identifier of the destination
	*
	* @param			  UserDbId            DB connectivity User Id of Application for checking Privilleges.
	*
	* @param           resultSet        Receives the fetched records
	*
	* @exception       JPISException    If there is any error while connecting to the Transaction server or
	*									   while calling the NGOISGetEligibleDocumentForMove()
	*
	*/
	public static void GetEligibleDocumentsForMove(JtsConnection JtsCon,
												   String JtsAddress,			
												   short JtsPortId,		
												   String cabinetName,
												   short sourceSiteId, 												   
												   short sourceVolumeId,
												   JPDBInteger volBlockId,
												   short destinationSiteId, 	
												   short destinationVolumeId,
												   String UserDbId,
												   int batchSize,
												   String orderBy,
												   int lastId,	
												   JPDBInteger oSQLStat,
												   JPDBInteger noOfRecordsFetched,
												   JPDBInteger totalnoOfRecords,
												   Vector resultSet
												   ) throws JPISException
	{		
		// socket parameters	
		JtsImgSrvr JtsIsrvr = null;
		// Set to true only after this method has opened its own connection, so a caller-supplied
		// connection is never closed here.
		boolean JtsCloseConFlag = false;
		String message = null;	

		// Read once at entry, so every server object built below uses the same encoding even if
		// the shared setting changes during the call.
		String ISEncoding = CImageServer.ISEncoding;	

		try 
		{
			// Check for validity of Parameters
			if(JtsCon == null && JtsAddress == null) 
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove",
								"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
								false,null);
				message = "GetEligibleDocumentsForMove : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
			}

			// This check runs even when a connection object or JNDI lookup is used and the port is
			// never read.
			if(JtsPortId < 0 || JtsPortId > 65535)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid PortId specified.",
								false,null);
				message = "GetEligibleDocumentsForMove : " + "Invalid PortId  : " + JtsPortId + " specified.";
				throw new JPISException(-6001,message);
			}

			if(cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid cabinetName specified",
								false,null);
				message = "GetEligibleDocumentsForMove : " + "Invalid cabinetName  : " + cabinetName + " specified.";
				throw new JPISException(-6001,message); 		
			}
				// store the cabinet name
			JPISCabinetName.setCabinetName(cabinetName);

			// A null user id is sent to the server as an empty string instead of failing.
			if (UserDbId == null)
				UserDbId = "";
			
			// All four site and volume ids must be at least 1. Zero and negative values are
			// rejected before any connection is made, so nothing needs closing on these paths.
			if(sourceVolumeId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid VolumeId specified.",
								false,null);
				message =  "GetEligibleDocumentsForMove : " + "Invalid VolumeId  : "+ sourceVolumeId  +"specified .";
				throw new JPISException(-6001,message);
			}
			if(sourceSiteId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid SiteId specified.",
								false,null);
				message =  "GetEligibleDocumentsForMove : " + "Invalid SiteId : "+ sourceSiteId + " specified." ;
				throw new JPISException(-6001,message);
			}
			if(destinationSiteId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid Destination SiteId specified.",
								false,null);
				message =  "GetEligibleDocumentsForMove : " + "Invalid Destination SiteId : "+ destinationSiteId + " specified." ;
				throw new JPISException(-6001,message);
			}
			if(destinationVolumeId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid Destination VolumeId specified.",
								false,null);
				message =  "GetEligibleDocumentsForMove : " + "Invalid Destination VolumeId : "+ destinationVolumeId + " specified." ;
				throw new JPISException(-6001,message);
			}

			/* Connect to the server if no connection was given */
			if(CImageServer.IsJNDI)
			{				
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
										
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
												CImageServer.ISJndiContextFactory ,
												CImageServer.ISLookupBean,
											    CImageServer.ISUrlPackagePrefix,
												CImageServer.ISPartitionName);
							
					// Set only after the connect call returns, so a failed connect never leads to
					// a close call on a half-built server object.
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					// Cleared so no later close is tried on a connection that never opened.
					JtsIsrvr = null;
					
					int JtsCode = JtsExcep.getErrorCode();							
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetEligibleDocumentsForMove",
								JtsExcep.errorMsg, false, null, JtsExcep);

					message =  "GetEligibleDocumentsForMove : " + JtsExcep.errorMsg;								
					throw new JPISException(JtsCode, message);
				}
			}// end of if(CImageServer.IsJNDI)
			else if(JtsCon == null)
			{				
				try
				{					
					JtsIsrvr = new JtsImgSrvr(ISEncoding);					

					JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);
							
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;

					int JtsCode = JtsExcep.getErrorCode();							
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetEligibleDocumentsForMove",
								JtsExcep.errorMsg, false, null, JtsExcep);
					
					message =  "GetEligibleDocumentsForMove : " + JtsExcep.errorMsg;								
					throw new JPISException(JtsCode, message);
				}
			}
			else
			{					
				// Wraps the caller's connection. The flag stays false, so the caller keeps
				// ownership and must close it.
				JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
			}

			try
			{
				// Source ids are passed before destination ids, and volume comes before site,
				// which is the reverse of this method's own parameter order. The server fills
				// volBlockId, oSQLStat, the two counters and resultSet.
				JtsIsrvr.NGOISGetEligibleDocumentForMove( cabinetName,
												   sourceVolumeId,
												   sourceSiteId, 
												   volBlockId,
												   destinationVolumeId,
												   destinationSiteId,
												   UserDbId,
												   batchSize,
												   orderBy,
												   lastId,	
												   oSQLStat,
												   noOfRecordsFetched,
												   totalnoOfRecords,
												   resultSet);
								
				// A nonzero SQL status is a server-side failure even though no exception was
				// raised. Its code and message are passed on in the thrown exception.
				if( oSQLStat.value != 0 )
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetEligibleDocumentsForMove",
							oSQLStat.errorMsg , false , null);

					message = "GetEligibleDocumentsForMove : " + oSQLStat.errorMsg;

					// close the connection if it was created in this function
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();		
				
					// throw exception to the caller
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch (JtsException Excep)
			{							
				// Transport or protocol failures during the query are logged with the server error
				// code, and that code is kept in the exception thrown to the caller.
				int JtsCode = Excep.getErrorCode();							
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetEligibleDocumentsForMove",
							Excep.errorMsg, false, null, Excep);
				
				message =  "GetEligibleDocumentsForMove : " + Excep.errorMsg;

				// close the connection if it was created in this function
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();		
				
				// throw exception to the caller
				throw new JPISException(JtsCode,message);	
			}

			// close the connection if it was created in this function
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();		
			
		}// try ends
		catch(Exception e)
		{
			// Anything not handled above is reported with the fixed code -1000, and the original
			// message text is kept.
			int JtsCode = -1000;					
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetEligibleDocumentsForMove/Exception",
						e.getMessage(), false, null, e);

			message =  "GetEligibleDocumentsForMove/Exception : " + e.getMessage();

			// close the connection if it was created in this function
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();		
						
			// throw exception to the caller
			throw new JPISException(JtsCode,message);
		}		
		catch(Error er)
		{
			// Errors from the JVM are also turned into a JPISException with code -1000, so callers
			// only need to handle JPISException.
			int JtsCode = -1000;					
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetEligibleDocumentsForMove/Error",
							er.getMessage(), false, null, er);

			message =  "GetEligibleDocumentsForMove/Error : " + er.getMessage();

			// close the connection if it was created in this function
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();		
						
			// throw exception to the caller
			throw new JPISException(JtsCode,message);
		}		
	}
	
	// Retrieves the list of volume blocks eligible for a move.
	public static void GetEligibleVolBlockListForMove(JtsConnection JtsCon,
													String JtsAddress,			
													short JtsPortId,		
													String cabinetName,
													short sourceSiteId, 												   												   
													short sourceVolumeId,
													short destinationSiteId, 	
													short destinationVolumeId,
													String UserDbId,
													int batchSize,
													String orderBy,
													int lastId,	
													JPDBInteger oSQLStat,
													JPDBInteger noOfRecordsFetched,
													JPDBInteger totalnoOfRecords,
													Vector resultSet
												   ) throws JPISException
	{		
		// socket parameters	
		JtsImgSrvr JtsIsrvr = null;
		// Set to true only after this method has opened its own connection, so a caller-supplied
		// connection is never closed here.
		boolean JtsCloseConFlag = false;
		String message = null;	

		String ISEncoding = CImageServer.ISEncoding;	

		try 
		{
			// Check for validity of Parameters
			if(JtsCon == null && JtsAddress == null) 
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove",
								"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
								false,null);
				message = "GetEligibleDocumentsForMove : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
			}

			if(JtsPortId < 0 || JtsPortId > 65535)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid PortId specified.",
								false,null);
				message = "GetEligibleDocumentsForMove : " + "Invalid PortId  : " + JtsPortId + " specified.";
				throw new JPISException(-6001,message);
			}

			if(cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid cabinetName specified",
								false,null);
				message = "GetEligibleDocumentsForMove : " + "Invalid cabinetName  : " + cabinetName + " specified.";
				throw new JPISException(-6001,message); 		
			}
				// store the cabinet name
			JPISCabinetName.setCabinetName(cabinetName);

			// A null user id is sent to the server as an empty string.
			if (UserDbId == null)
				UserDbId = "";
			
			// All four ids must be at least 1. A failure here happens before any connection is
			// opened.
			if(sourceVolumeId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid VolumeId specified.",
								false,null);
				message =  "GetEligibleDocumentsForMove : " + "Invalid VolumeId  : "+ sourceVolumeId  +"specified .";
				throw new JPISException(-6001,message);
			}
			if(sourceSiteId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid SiteId specified.",
								false,null);
				message =  "GetEligibleDocumentsForMove : " + "Invalid SiteId : "+ sourceSiteId + " specified." ;
				throw new JPISException(-6001,message);
			}
			if(destinationSiteId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid Destination SiteId specified.",
								false,null);
				message =  "GetEligibleDocumentsForMove : " + "Invalid Destination SiteId : "+ destinationSiteId + " specified." ;
				throw new JPISException(-6001,message);
			}
			if(destinationVolumeId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid Destination VolumeId specified.",
								false,null);
				message =  "GetEligibleDocumentsForMove : " + "Invalid Destination VolumeId : "+ destinationVolumeId + " specified." ;
				throw new JPISException(-6001,message);
			}

			/* Connect to the server if no connection was given */
			if(CImageServer.IsJNDI)
			{				
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
										
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
												CImageServer.ISJndiContextFactory ,
												CImageServer.ISLookupBean,
											    CImageServer.ISUrlPackagePrefix,
												CImageServer.ISPartitionName);
							
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;
					
					int JtsCode = JtsExcep.getErrorCode();							
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetEligibleDocumentsForMove",
								JtsExcep.errorMsg, false, null, JtsExcep);

					message =  "GetEligibleDocumentsForMove : " + JtsExcep.errorMsg;								
					throw new JPISException(JtsCode, message);
				}
			}// end of if(CImageServer.IsJNDI)
			else if(JtsCon == null)
			{				
				try
				{					
					JtsIsrvr = new JtsImgSrvr(ISEncoding);					

					JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);
							
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;

					int JtsCode = JtsExcep.getErrorCode();							
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetEligibleDocumentsForMove",
								JtsExcep.errorMsg, false, null, JtsExcep);
					
					message =  "GetEligibleDocumentsForMove : " + JtsExcep.errorMsg;								
					throw new JPISException(JtsCode, message);
				}
			}
			else
			{					
				// Wraps the caller's connection without taking ownership, so it is not closed
				// here.
				JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
			}

			try
			{
				// Source ids are passed before destination ids, with volume before site. No block
				// id is sent, because this query returns the block list itself into resultSet.
				JtsIsrvr.NGOISGetEligibleVolBlockListForMove( cabinetName,
												   sourceVolumeId,
												   sourceSiteId, 												  
												   destinationVolumeId,
												   destinationSiteId,
												   UserDbId,
												   batchSize,
												   orderBy,
												   lastId,	
												   oSQLStat,
												   noOfRecordsFetched,
												   totalnoOfRecords,
												   resultSet);
								
				// A nonzero SQL status means the query failed on the server side. Its code is
				// passed on in the thrown exception.
				if( oSQLStat.value != 0 )
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetEligibleDocumentsForMove",
							oSQLStat.errorMsg , false , null);

					message = "GetEligibleDocumentsForMove : " + oSQLStat.errorMsg;

					// close the connection if it was created in this function
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();		
				
					// throw exception to the caller
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch (JtsException Excep)
			{							
				int JtsCode = Excep.getErrorCode();							
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetEligibleDocumentsForMove",
							Excep.errorMsg, false, null, Excep);
				
				message =  "GetEligibleDocumentsForMove : " + Excep.errorMsg;

				// close the connection if it was created in this function
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();		
				
				// throw exception to the caller
				throw new JPISException(JtsCode,message);	
			}

			// close the connection if it was created in this function
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();		
			
		}// try ends
		catch(Exception e)
		{
			// Any remaining exception is reported with the fixed code -1000 and keeps the original
			// message.
			int JtsCode = -1000;					
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetEligibleDocumentsForMove/Exception",
						e.getMessage(), false, null, e);

			message =  "GetEligibleDocumentsForMove/Exception : " + e.getMessage();

			// close the connection if it was created in this function
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();		
						
			// throw exception to the caller
			throw new JPISException(JtsCode,message);
		}		
		catch(Error er)
		{
			int JtsCode = -1000;					
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetEligibleDocumentsForMove/Error",
							er.getMessage(), false, null, er);

			message =  "GetEligibleDocumentsForMove/Error : " + er.getMessage();

			// close the connection if it was created in this function
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();		
						
			// throw exception to the caller
			throw new JPISException(JtsCode,message);
		}		
	}


	/*
	 *    CPISDocumentTxn class has functions related to document transactions like 
	 *                      Updatemigration document status
	 */
    /**
     * Updates a document's migration status to F or D through the image server, opening and
     * closing its own connection unless a JtsConnection is supplied outside JNDI mode.
     */
    public static void updateMigrationDocStatus(JtsConnection JtsCon, String JtsAddress, short JtsPortId, String cabinetName, short siteId, short volumeId, JPDBInteger volBlockId, int docIndex, String migrationStatus, String UserDbId, JPDBInteger oSQLStat) throws JPISException
    {
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;

        String Message = null;
        String ISEncoding = CImageServer.ISEncoding;

        try
        {
            // A connection or an address is required; JtsPortId is checked next, even when an
            // existing connection is used.
            if (JtsCon == null && JtsAddress == null)
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"NGOISUpdateMigrationDocStatus","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
                Message = "NGOISUpdateMigrationDocStatus : "+"Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001,Message);
            }

            if (JtsPortId<0 || JtsPortId>65535 )
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"NGOISUpdateMigrationDocStatus","Invalid PortId specified.",false,null);
                Message = "NGOISUpdateMigrationDocStatus : Invalid PortId  : "+JtsPortId+ " specified.";
                throw new JPISException(-6001,Message);
            }
            if (cabinetName == null )
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"NGOISUpdateMigrationDocStatus","Invalid cabinetName specified",false,null);
                Message = "NGOISUpdateMigrationDocStatus : " + "Invalid cabinetName  : " + cabinetName + " specified.";
                throw new JPISException(-6001,Message);
            }
            // The cabinet name is recorded before the other checks, so it is set even when a later
            // check rejects the call.
            JPISCabinetName.setCabinetName(cabinetName);
            if(UserDbId == null)
                UserDbId = "";

            if(volumeId <= 0)
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"NGOISUpdateMigrationDocStatus","Invalid VolumeId specified.",false,null);
                Message = "NGOISUpdateMigrationDocStatus : Invalid VolumeId  : "+volumeId + "specified .";
                throw new JPISException(-6001,Message);
            }
            
            if(siteId <= 0)
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"NGOISUpdateMigrationDocStatus","Invalid SiteId specified.",false,null);
                Message = "NGOISUpdateMigrationDocStatus : Invalid SiteId : "+siteId + " specified.";
                throw new JPISException(-6001,Message);
            }
            
            // Only "F" or "D" is accepted, in either case; null is rejected.
            if(migrationStatus == null || (!migrationStatus.equalsIgnoreCase("F") && !migrationStatus.equalsIgnoreCase("D")))
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"NGOISUpdateMigrationDocStatus","Invalid MigrationStatus specified.",false,null);
                Message = "NGOISUpdateMigrationDocStatus : Invalid MigrationStatus : "+migrationStatus + " specified.";
                throw new JPISException(-6001,Message);
            }
            
            // In JNDI mode a new connection is always opened from the CImageServer settings, and
            // any passed JtsCon or address is ignored.
            if(CImageServer.IsJNDI)
            {
            	try 
            	{
                	JtsIsrvr = new JtsImgSrvr(ISEncoding);
                	JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                	// The flag records that this method opened the connection and must close it; a
                	// caller's JtsCon is never closed here.
                	JtsCloseConFlag = true;
                } 
            	catch (JtsException JtsExcep) 
            	{
                	JtsIsrvr = null;
                	int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5,JtsCode,"NGOISUpdateMigrationDocStatus",JtsExcep.errorMsg,false,null,JtsExcep);
                    Message = "NGOISUpdateMigrationDocStatus : "+JtsExcep.errorMsg;
                    throw new JPISException(JtsCode,Message);
                }
            }
            else
            {
	            if(JtsCon != null)
	                JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
	            else 
	            {
	            	try 
	            	{
	                	JtsIsrvr = new JtsImgSrvr(ISEncoding);
	                	JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);
	                	JtsCloseConFlag = true;
	                } 
	            	catch (JtsException JtsExcep) 
	            	{
	                	JtsIsrvr = null;
	                	int JtsCode = JtsExcep.getErrorCode();
	                    CPISGeneral.ErrorLog_MT(5,JtsCode,"NGOISUpdateMigrationDocStatus",JtsExcep.errorMsg,false,null,JtsExcep);
	                    Message = "NGOISUpdateMigrationDocStatus : "+JtsExcep.errorMsg;
	                    throw new JPISException(JtsCode,Message);
	                }
	            }
            }
            try 
            {
                JtsIsrvr.NGOISUpdateMigrationDocStatus(cabinetName,volumeId,volBlockId, siteId, docIndex, migrationStatus, UserDbId, oSQLStat);
                // The server reports failure through oSQLStat rather than by throwing, so a
                // nonzero value is turned into a JPISException.
                if(oSQLStat.value != 0)
                {					
                    CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"NGOISUpdateMigrationDocStatus",oSQLStat.errorMsg,false,null);
                    Message = "NGOISUpdateMigrationDocStatus : "+oSQLStat.errorMsg;
                    if(JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();
                    throw new JPISException(oSQLStat.value,Message);
                }
            } 
            catch(JtsException Excep) 
            {
                int JtsCode = Excep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5,JtsCode,"NGOISUpdateMigrationDocStatus",Excep.errorMsg,false,null,Excep);
                Message = "NGOISUpdateMigrationDocStatus : "+Excep.errorMsg;
                if(JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();
                throw new JPISException(JtsCode,Message);
            }
            
            if(JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();
        } 
        catch(Exception e) 
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"NGOISUpdateMigrationDocStatus/Exception",e.getMessage(),false,null,e);
            Message = "NGOISUpdateMigrationDocStatus/Exception : "+e.getMessage();
            if(JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode,Message);
        }
        catch(Error er)
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"NGOISUpdateMigrationDocStatus/Error",er.getMessage(),false,null,er);
            Message = "NGOISUpdateMigrationDocStatus/Error : "+er.getMessage();
            if(JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode,Message);
        }
    }
    /**
     * Adds a file by calling AddFileFromUrl1, making up to NO_OF_RETRYS attempts in total, and
     * returns normally on the first success.
     */
    public static void AddFileFromUrl(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, String FileName, JPDBRecoverDocData oDocDBData,  String UserIndex, JPISIsIndex NewIsIndex, long size, int userDbId, String accessDetails, String BucketName) throws JPISException
    {
    	if(accessDetails == null) {
    		accessDetails = "";
    	}
      	int count = 0;
       	while(count < NO_OF_RETRYS) 
    	{
    	   	try 
    	   	{
    	   		// BucketName is not passed on; only the twelve leading arguments reach
    	   		// AddFileFromUrl1.
    	   		AddFileFromUrl1(JtsCon, JtsAddress, PortId, cabinetName, VolumeId, FileName, oDocDBData, UserIndex, NewIsIndex, size,userDbId,accessDetails);
    	   		break;
    	   	}
    	   	catch(JPISException Excep) 
    	   	{
    	   		// -6026 waits S3DelayInterval seconds and retries, but only while a later attempt
    	   		// remains; on the last pass it falls to the else branch and is rethrown.
    	   		if(Excep.m_nError == -6026 && count < (NO_OF_RETRYS - 1)) 
    	   		{
    				// S3DelayInterval is parsed on every retry; a non-numeric value throws
    				// NumberFormatException here, out of the catch block.
    				int sleeptime = Integer.parseInt(CImageServer.S3DelayInterval);
					if(CImageServer.IsDebugLogEnabled)
		 			{
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Error -6026 in AddDocument1_MT retrying...After " + sleeptime + " seconds:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <NoOfAttemptsSoFar>" + (count+1) + "</NoOfAttemptsSoFar>");
					}
					if(sleeptime != 0) 
					{
	    				try 
	    				{
	    					// Seconds become milliseconds, so a delay of 3 sleeps 3000 ms.
	    					Thread.sleep((long) (sleeptime * 1000));
						}
	    				catch(InterruptedException ex) 
	    				{
	    					// An interrupt is logged and the retry goes ahead at once; the
	    					// thread's interrupt flag is not restored.
	    					CImageServer.writeErrorLog(cabinetName,"",ex);
						}
					}
				}
				else if(Excep.m_nError == -10156 && count < (NO_OF_RETRYS - 1)) 
				{
					if(CImageServer.IsDebugLogEnabled)
		 			{
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Error -10156 in AddDocument1_MT retrying...:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <NoOfAttemptsSoFar>" + (count+1) + "</NoOfAttemptsSoFar>");
					}
				}
				else 
				{
					CPISGeneral.ErrorLog_MT(3,Excep.m_nError,"AddDocument_MT",Excep.m_strMsg,false,null,Excep);
					if(CImageServer.IsDebugLogEnabled)
		 			{
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Exception in AddDocument1_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + Excep.m_nError + "</ErrorCode>");
					}
    			    // Any other code is logged and rethrown on the first occurrence, so the loop
    			    // retries only the two codes handled above.
    			    throw Excep;
       			}
			}
		    // Reached only after a retryable failure, because success breaks out of the loop and
		    // other errors throw.
		    count++;
		}
    
    }



    
    /**
     * These checkpoints are static and shared by every thread that calls this method, so
     * concurrent calls overwrite each other's timings.
     */

    // Adds a document of the given size to a volume on an Amazon or Azure site,
    // creating new volume blocks when needed and replicating to the volume's other sites.
    public static void AddFileFromUrl1(JtsConnection JtsCon, String JtsAddress, short PortId,
                                   String cabinetName, short VolumeId, String FileName,
                                   JPDBRecoverDocData oDocDBData, String UserIndex,
                                   JPISIsIndex NewIsIndex, long size, int userDbId, String accessDetails) throws JPISException {

        time1 = System.currentTimeMillis();
        if (CImageServer.IsDebugLogEnabled) {
            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After entering AddDocument_MT:\r\n"
            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
            + "<FileName>" + FileName + "</FileName>");
        }
        int vSize = 0;
        int lVolBlockId = -1;
        Vector vSiteList = new Vector();
        Vector vVolReplicas = new Vector();
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null;
        Hashtable VolumeSitesLocal = new Hashtable();
        String ISEncoding = CImageServer.ISEncoding;
        String SecretWordAlgorithm=null;
            String EncrKey = null;
        String EFileName = null;
        String FileExt="", EncrServiceClass = null;

        try {

            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT",
                        "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
                message = "AddDocument_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }

            if (PortId < 0 || PortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT",
                        "Invalid PortId specified.", false, null);
                message = "AddDocument_MT : Invalid PortId : " + PortId + " specified.";
                throw new JPISException(-6001, message);
            }

            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT",
                        "Invalid cabinet name specified.", false, null);
                message = "AddDocument_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }

            // The cabinet name is recorded before the remaining checks, so it is set even when a
            // later check rejects the call.
            JPISCabinetName.setCabinetName(cabinetName);
            if (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT",
                        "Invalid VolumeId specified.", false, null);
                message = "AddDocument_MT : Invalid Volume ID : " + VolumeId + " specified.";
                throw new JPISException(-6001, message);
            }

            // An empty user index is sent to the server in place of null.
            if (UserIndex == null) {
                UserIndex = new String("");
            }

            if (FileName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT",
                        "Invalid Filename specified.", false, null);
                message = "AddDocument_MT : Invalid File Name : " + FileName + " specified.";
                throw new JPISException(-6001, message);
            }

            if (NewIsIndex == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT",
                        "Invalid Output Parameter For NewIsIndex:NULL specified.", false, null);
                message = "AddDocument_MT : Invalid Output Parameter For NewIsIndex : " + NewIsIndex + " specified.";
                throw new JPISException(-6001, message);
            }
            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before opening document file:\r\n"
                + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                + "<FileName>" + FileName + "</FileName>");
            }
            int OrgDocSize;
            try {

                long OrgActualDocSize = size;
                if (OrgActualDocSize > CImageServer.MaximumFileSize) {
                    CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT",
                            "Invalid Size of Document : " + OrgActualDocSize + " specified for the specified file : "
                            + FileName + ".", false, null);
                    message = "AddDocument_MT : Document Size Exceededfor the specified file : "
                            + FileName + ".";
                    throw new JPISException(-6001, message);
                }
                // Sizes above 1677721600 bytes are held at that value, so the int cast below
                // cannot overflow. For example, a size of 2000000000 becomes 1677721600. The real
                // size is limited only by CImageServer.MaximumFileSize above.
                if (OrgActualDocSize > 1677721600L) {
                    OrgDocSize = 1677721600;
                } else {
                    // C Type Casting
                    OrgDocSize = (int) OrgActualDocSize;
                }

                // A size of zero is rejected with -7000. A negative size passes both checks
                // unchanged.
                if (OrgDocSize == 0) {
                    CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT",
                            "Unable to find the size of source file." + FileName, false, null);
                    message = "AddDocument_MT : Unable to find the size of source file : " + FileName;
                    throw new JPISException(-7000, message);
                }
            }
            catch (NullPointerException Excep) {
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT",
                        "FileName cannot be NULL.", false, null, Excep);
                message = "AddDocument_MT : FileName cannot be NULL.";
                throw new JPISException(-6001, message);
            }
            catch (SecurityException Excep) {
                String Message = Excep.getMessage();
                CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT",
                        Message, false, null, Excep);
                message = "AddDocument_MT : " + Message;
                throw new JPISException(-7000, message);
            }

            time2 = System.currentTimeMillis();

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before connecting JTS:\r\n"
                + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                + "<FileName>" + FileName + "</FileName>");
            }
            // In JNDI mode a new connection is always opened and any JtsCon passed in is ignored.
            // Otherwise JtsCon is wrapped when given, and a socket connection is opened only when
            // it is null.
            if (CImageServer.IsJNDI == true) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    // JtsCloseConFlag marks a connection opened here. Only such connections are
                    // closed on each exit path; a caller's JtsCon is left open.
                    JtsCloseConFlag = true;
                }
                catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = JTS Connection(IsJNDI) failed:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<FileName>" + FileName + "</FileName> "
                        + "<JtsCode>" + JtsCode + "</JtsCode>");
                    }
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "AddDocument_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            }
            else {
                if (JtsCon == null) {
                    try {
                        JtsIsrvr = new JtsImgSrvr(ISEncoding);
                        JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                        JtsCloseConFlag = true;
                    }
                    catch (JtsException JtsExcep) {
                        JtsIsrvr = null;
                        int JtsCode = JtsExcep.getErrorCode();

                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = JTS Connection failed:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName> "
                            + "<JtsCode>" + JtsCode + "</JtsCode>");
                        }
                        CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT",
                                JtsExcep.errorMsg, false, null, JtsExcep);
                        message = "AddDocument_MT : " + JtsExcep.errorMsg;
                        throw new JPISException(JtsCode, message);
                    }
                }
                else {
                    JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
                }
            }

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After connecting JTS and before NGOISAddDocument call:\r\n"
                + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                + "<FileName>" + FileName + "</FileName>");
            }
            JPDBShort oHomeSite = new JPDBShort(); // OUT PARAMETER
            JPDBString oVolumeName = new JPDBString(); // OUT PARAMETER
            JPDBShort oVolBlockSize = new JPDBShort(); // OUT PARAMETER
            JPDBString oVolBlockPath = new JPDBString(); // OUT PARAMETER
            JPDBInteger oSQLStat = new JPDBInteger(); // OUT PARAMETER
            String password = "";

            JPDBString SMSTypeXml = new JPDBString();
            JPDBString SMSType = new JPDBString();

            JPDBString oSiteName = new JPDBString();
            JPDBChar oRepType = new JPDBChar();
            JPDBChar oVolEncrFlag = new JPDBChar();
            JPDBString oEncrSecret = new JPDBString();
            JPDBString oSecretWordAlgorithm = new JPDBString();
        JPDBString oEncrServiceClass = new JPDBString();
        JPDBString oneDocumentPerPNFileFlag=new JPDBString();
        JPDBString oOEMFlag=new JPDBString();
        JPDBString oMTL = new JPDBString();
        JPDBString oMTLName = new JPDBString();
        JPDBString Status=new JPDBString();
        JPDBString oneFormat=new JPDBString();
        char VolEncrFlag;
        try {
            // The session must validate before the volume attributes are read. Any non-zero status
            // stops the add before anything is written.
            JtsIsrvr.NGOValidateUserForSession(cabinetName, userDbId + "", password, oSQLStat, Status, accessDetails);
            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = After connecting JTS and after NGOValidateUserForSession call:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<FileName>" + FileName + "</FileName>");
            }
            if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                            "AddDocumentToS3_MT", oSQLStat.errorMsg, false, null);
                    message = " AddDocumentToS3_MT : " + oSQLStat.errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(oSQLStat.value, message);
                }
            JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite,
                        oSiteName, oVolumeName, oVolBlockSize, oRepType,
                        oVolBlockPath, oSQLStat, oVolEncrFlag, oSecretWordAlgorithm,oEncrSecret,oEncrServiceClass,
                        oneDocumentPerPNFileFlag,oneFormat);
                if (oSQLStat.value != 0) {

                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                            "AddDocument_MT", oSQLStat.errorMsg, false, null);
                    message = " AddDocument_MT : " + oSQLStat.errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(oSQLStat.value, message);
                }
                VolEncrFlag = oVolEncrFlag.value;
                EncrKey = oEncrSecret.value;
                SecretWordAlgorithm = oSecretWordAlgorithm.value;
                EncrServiceClass = oEncrServiceClass.value;
            
            }
            catch (JtsException Excep) {
            int JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT",
                        Excep.errorMsg, false, null, Excep);
                message = " AddDocument_MT : " + Excep.errorMsg;
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(JtsCode, message);
        }
        
        try {
        
                JtsIsrvr.NGOISGetSMSClientDetails(cabinetName, oHomeSite.value, 'Y', oSQLStat, SMSTypeXml, SMSType);
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                            "AddDocument_MT", oSQLStat.errorMsg, false, null);
                    message = " AddDocument_MT : " + oSQLStat.errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(oSQLStat.value, message);
                }
            
            // Only SMS types "2" and "4" of the volume's home site are accepted; any other type
            // ends the call with -6001.
            if (!(SMSType.value.equals("2") || SMSType.value.equals("4")))
                throw new JPISException(-6001, "This method is allowed for Amazon and Azure Site.");
        }
        catch (JtsException Excep) {
            int JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT",
                    Excep.errorMsg, false, null, Excep);
            message = " AddDocument_MT : " + Excep.errorMsg;
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        }
        
        // Encrypted volumes are refused both here and again before the file is written, so no
        // encryption key is ever used on this path.
        if (VolEncrFlag == 'Y') {
            throw new JPISException(-6001, "Volume Encryption is not allowed in this method.");
        }
        
            int DocSize = OrgDocSize;

            JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock(); // IN PARAMETER
            JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc(); // IN PARAMETER

            // Fresh holders are made so that the values from the attribute lookup cannot leak into
            // the outputs of NGOISAddDocument.
            oSQLStat = new JPDBInteger(); // OUT PARAMETER
            JPDBInteger oDocIndex = new JPDBInteger(); // OUT PARAMETER
            JPDBInteger oVolBlockId = new JPDBInteger(); // OUT PARAMETER
            oVolBlockPath = new JPDBString(); // OUT PARAMETER
            JPDBInteger oDocOffset = new JPDBInteger(); // OUT PARAMETER
            oVolumeName = new JPDBString(); // OUT PARAMETER
            oVolBlockSize = new JPDBShort(); // OUT PARAMETER
            JPDBChar oReplicateType = new JPDBChar(); // OUT PARAMETER
            oHomeSite = new JPDBShort(); // OUT PARAMETER
            JPDBString oHomeAdd = new JPDBString(); // OUT PARAMETER
            JPDBShort oHomePort = new JPDBShort(); // OUT PARAMETER
            JPDBShort oSMSType = new JPDBShort(); // OUT PARAMETER
            JPDBString oFileType = new JPDBString();
            
            time3 = System.currentTimeMillis();
            // get file type
        int fileExtPos = FileName.lastIndexOf(".");
        if(fileExtPos > -1) {
            FileExt = FileName.substring(fileExtPos + 1).trim();
        }
       try {
            JtsIsrvr.NGOISAddDocument(cabinetName, VolumeId, DocSize, UserIndex, oDocIndex, oVolBlockId,
                        oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize, oReplicateType,
                        oHomeSite, oHomeAdd, oHomePort, oSQLStat, oSMSType, OrgDocSize,VolEncrFlag,FileExt,oFileType,'P');

            // 60040 is not a failure here; it is kept in oSQLStat so the volume block creation
            // loop below runs. Any other non-zero status ends the call.
            if (oSQLStat.value != 0 && oSQLStat.value != 60040) {

                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocument failed:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName> "
                            + "<SQLStat>" + oSQLStat.value + "</SQLStat>");
                }
                CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                        "AddDocument_MT/NGOISAddDocument", oSQLStat.errorMsg, false, null);
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                message = "AddDocument_MT/NGOISAddDocument : " + oSQLStat.errorMsg;
                throw new JPISException(oSQLStat.value, message);
            }
        }
        catch (JtsException Excep) {
            int JtsCode = Excep.getErrorCode();

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocument failed:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<FileName>" + FileName + "</FileName> "
                        + "<JtsCode>" + oSQLStat.value + "</JtsCode>");
            }
            CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISAddDocument",
                    Excep.errorMsg, false, null, Excep);
            message = "AddDocument_MT/NGOISAddDocument : " + Excep.errorMsg;
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        }
        time4 = System.currentTimeMillis();
        if (CImageServer.IsDebugLogEnabled) {
            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After NGOISAddDocument:\r\n"
                    + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                    + "<FileName>" + FileName + "</FileName> "
                    + "<DocOffset>" + oDocOffset.value + "</DocOffset> "
                    + "<DocIndex>" + oDocIndex.value + "</DocIndex> "
                    + "<VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
            }
            lVolBlockId = oVolBlockId.value;
        String Version = "4.0";


        // Create New Vol Block
//--------------------------------------------------------------------------------
        if (oSQLStat.value == 60040) {
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = In CreateVolBlock:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName>");
                }
                // Repeats while the server keeps returning 60040: each pass creates one
                // intermediate volume block and asks the server to place the document again,
                // passing the block just made in lVolBlockId.
                do {
                    oBlockRecInfo.m_sHomeSite = oHomeSite.value;
                    oBlockRecInfo.m_strDefVolumePath = oVolBlockPath.value;
                    oBlockRecInfo.m_strVolumeName = oVolumeName.value;
                    oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
                    oBlockRecInfo.m_cReplicateType = oReplicateType.value;
                    oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value;
                    boolean BError = false;
                    short port = 0;
                    String tempstr1 = "";
                    String tempstr2 = "";

                    try {
                        tempstr1 = CImageServer.readIniForSMS("SMSIp", oHomeSite.value, cabinetName);
                        tempstr2 = CImageServer.readIniForSMS("SMSPort", oHomeSite.value, cabinetName);

                        try {
                            port = Short.parseShort((String) tempstr2);
                        } catch (NumberFormatException e) {
                            BError = true;
                        }
                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before ISCreateIntermediateVolBlock_MT:\r\n"
                                    + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                    + "<FileName>" + FileName + "</FileName>");
                        }
                        // Falls back to the home site address and port returned by the server when
                        // either INI value is empty or the port is not a valid short, for example
                        // "70000" or "abc".
                        if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
                            CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo, oHomeAdd.value, oHomePort.value, oVolBlockId.value, Version, cabinetName, oSMSType.value, JtsIsrvr);
                        } else {
                            CPISGeneral.ErrorLog(6, 0, "RegisterConnection",
                                    "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
                            CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo, (String)tempstr1, port, oVolBlockId.value, Version);
                        }
                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After ISCreateIntermediateVolBlock_MT:\r\n"
                                    + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                    + "<FileName>" + FileName + "</FileName> "
                                    + "<VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
                        }
                    } catch (JPISException ISExcep) {

                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = ISCreateIntermediateVolBlock_MT failed:\r\n"
                                    + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                    + "<FileName>" + FileName + "</FileName> "
                                    + "<ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
                        }

                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        // a "Conflict" on SMS type 3 is tolerated
                        if (!(oSMSType.value == 3 && ISExcep.m_strMsg.contains("Conflict"))) {
                            throw ISExcep;
                        }
                    }

                    // The block id is saved before oVolBlockId is replaced with a fresh holder, so
                    // the next server call can be given the block that was just created.
                    lVolBlockId = oVolBlockId.value;
                    oVolBlockId = new JPDBInteger();

                    try {
                        JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName, VolumeId, DocSize, UserIndex, lVolBlockId, oDocIndex,
                                oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize, oReplicateType, oHomeSite,
                                oHomeAdd, oHomePort, oSQLStat, OrgDocSize,VolEncrFlag,FileExt,oFileType,'P');
                        lVolBlockId = oVolBlockId.value;

                        // As with NGOISAddDocument, 60040 is let through and makes the loop run
                        // again rather than fail.
                        if (oSQLStat.value != 0 && oSQLStat.value != 60040) {
                            CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                                    "AddDocument_MT/NGOISAddDocWithVolBlockCreation", oSQLStat.errorMsg, false, null);
                            if (CImageServer.IsDebugLogEnabled) {
                                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed:\r\n"
                                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                        + "<FileName>" + FileName + "</FileName> "
                                        + "<SQLStat>" + oSQLStat.value + "</SQLStat>");
                            }
                            if (JtsCloseConFlag) {
                                JtsIsrvr.NGOCloseConnection();
                            }
                            message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + oSQLStat.errorMsg;
                            throw new JPISException(oSQLStat.value, message);
                        }

                    } catch (JtsException Excep) {
                        int JtsCode = Excep.getErrorCode();
                        CPISGeneral.ErrorLog_MT(5, JtsCode,
                                "AddDocument_MT/NGOISAddDocWithVolBlockCreation", Excep.errorMsg, false, null, Excep);

                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n"
                                    + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                    + "<FileName>" + FileName + "</FileName> "
                                    + "<JtsCode>" + JtsCode + "</JtsCode>");
                        }

                        // Once the server call has failed, the block created in this pass is
                        // deleted through the same SMS route used to create it. A failed delete is
                        // only logged, so the original JTS error is the one thrown.
                        try {
                            if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
                                CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, (short) oHomeSite.value, lVolBlockId, oVolBlockPath.value,
                                        oHomeAdd.value, oHomePort.value, (short) -1, (short) -1,Version);
                            } else {
                                CPISGeneral.ErrorLog(6, 0, "RegisterConnection",
                                        "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
                                CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, (short) oHomeSite.value, lVolBlockId, oVolBlockPath.value,
                                        (String)tempstr1, port, (short) -1, (short) -1,Version);
                            }
                        } catch (JPISException ISExcep) {
                            CPISGeneral.ErrorLog_MT(1, ISExcep.m_nError,
                                    "AddDocument_MT/DeleteVolume_MT", "ISDeleteVolBlock failed for VolBlockId = "
                                    + oVolBlockId.value + " " + ISExcep.m_strMsg, false, null, ISExcep);
                        }

                        message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + Excep.errorMsg;
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException(JtsCode, message);
                    }

                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After NGOISAddDocWithVolBlockCreation :\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<FileName>" + FileName + "</FileName>");
                    }
                } while (oSQLStat.value == 60040);

            }
            //--------------------------------------------------------------------------------
            // Map the RecoverInfo information
            oDocRecInfo.m_nDocIndex = oDocIndex.value;
            oDocRecInfo.m_nDocSize = DocSize;

            try {
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before ISAddDoc_MT:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName>");
                }
                if (VolEncrFlag == 'Y') {
                    throw new JPISException(-6001, "Volume Encryption is not allowed in this method.");
                }
                // The document is written to storage only after the server has assigned its index,
                // block and offset.
                CPISIOInterface.ISAddDoc_MT(VolumeId, (short) oHomeSite.value, lVolBlockId, oVolBlockPath.value,
                        oDocRecInfo, oDocDBData, FileName, oDocOffset.value, oHomeAdd.value, oHomePort.value,
                        Version, cabinetName, oSMSType.value, JtsIsrvr,oDocIndex.value,FileExt,oFileType.value,
                        oneDocumentPerPNFileFlag,NewIsIndex);
                time6 = System.currentTimeMillis();
                if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After ISAddDoc_MT:\r\n"
                + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                + "<FileName>" + FileName + "</FileName>");
            }
            } catch (JPISException ISExcep) {

                CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/JPISException",
                        oSQLStat.errorMsg, false, null, ISExcep);

                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = ISAddDoc_MT failed Deleting Doc from DB:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName> "
                            + "<ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
                }

                // If the write fails, the database record added above is deleted so that no index
                // is left pointing at a document that was never stored. Errors from this delete
                // are only logged, and the write error is rethrown.
                try {
                    JtsIsrvr.NGOISDeleteDoc(cabinetName, VolumeId, oDocIndex.value, oSQLStat);

                    if (oSQLStat.value != 0) {
                        CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                                "AddDocument_MT/NGOISDeleteDoc", oSQLStat.errorMsg, false, null);
                    }
                } catch (JtsException Excep) {
                    int JtsCode = Excep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISDeleteDoc",
                            Excep.errorMsg, false, null, Excep);
                }
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw ISExcep;
            }

            // The output index is filled only after the document is stored. With replication type
            // 'L' the method returns here, without looking up other sites.
            NewIsIndex.m_sVolumeId = VolumeId;
            NewIsIndex.m_nDocIndex = oDocIndex.value;

            if (oReplicateType.value == 'L') {
            endtime = System.currentTimeMillis();
                    if (CImageServer.ISPACKTIMELOG) {
                        // The columns are the gaps between the time1 to time6 checkpoints. time5
                        // is never set in this method, so the two columns that use it are taken
                        // from whatever value the shared static fields last held.
                        String TimeMessage = "Time taken by file: " + FileName + " in AddDocument_MT\t\t" + (time2 - time1) + "\t" + (time3 - time2) + "\t" + (time4 - time3) + "\t" + (time5 - time4) + "\t" + (time6 - time5) + "\t" + (endtime - time6) + "\tTotal Time : " + (endtime - time1);
                        CPISGeneral.ErrorLog_MT(0, 0,
                                "AddDocument_MT", TimeMessage, false, null);
                    }
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before returning from AddDocument_MT for replication type 'L':\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<DocIndex>" + oDocIndex.value + "</DocIndex> "
                            + "<FileName>" + FileName + "</FileName>");
                }
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                return;
            }

        // Replicate to the other sites of the volume
            try {

                JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);

                if (oSQLStat.value != 0) {
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                                + "<FileName>" + FileName + "</FileName> "
                                + "<ErrorCode>" + oSQLStat.value + "</ErrorCode>");
                    }
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                            "AddDocument_MT/NGOISGetSitesForAllVolumes", oSQLStat.errorMsg, false, null);
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
                }
            } // end try for NGOISGetSitesForAllVolumes
            catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName> "
                            + "<JtsCode>" + JtsCode + "</JtsCode>");
                }
                CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISGetSitesForAllVolumes",
                        Excep.errorMsg, false, null, Excep);
                message = "AddDocument_MT/NGOISGetSitesForAllVolumes : " + Excep.errorMsg;
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(JtsCode, message);
            }

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After NGOISGetSitesForAllVolumes:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<FileName>" + FileName + "</FileName>");
            }

            // Sites are grouped by volume id, and only the sites of this volume are used for
            // replication.
            CPISGeneral.PrepareSitesForVolume(vVolReplicas, VolumeSitesLocal);
            vSiteList = (Vector) VolumeSitesLocal.get(new Short(VolumeId));

            // If the volume has no other sites, the method returns normally with the document
            // stored only on its home site.
            if (vSiteList == null || (vSize = vSiteList.size()) == 0) {
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }

                return;
            }

            JPDBISSite[] oSiteList = new JPDBISSite[vSize];
            if (vSiteList != null) {
                vSize = vSiteList.size();
                oSiteList = new JPDBISSite[vSize];
                vSiteList.copyInto(oSiteList);
            }

            // Every site starts with m_bDocStatus false, with one status entry per site in the
            // same order as oSiteList.
            JPISDocRepStat[] oRepStatList = new JPISDocRepStat[vSize];
            for (int i = 0; i < vSize; i++) {
                oRepStatList[i] = new JPISDocRepStat();
                oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
                oRepStatList[i].m_bDocStatus = false;
            }

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before CPISReplication:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<FileName>" + FileName + "</FileName>");
            }

            // This instance is never started; it is built before the per-site threads and receives
            // the document data, index and size that those threads do not.
            CPISReplication CPISReplicate = new CPISReplication(JtsIsrvr,
                    cabinetName, VolumeId, oDocIndex.value, DocSize,
                    (short) oHomeSite.value,
                    UserIndex, oDocRecInfo, oDocDBData, FileName, null, 1);
            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After CPISReplication:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<FileName>" + FileName + "</FileName>");
            }

            JPISBoolean Error1 = new JPISBoolean(false);

            // Every replica thread gets the same Error1 flag, so a failure at any one site makes
            // the whole call throw -6025 after all threads have ended.
            for (int i = 0; i < vSize; i++) {
                CPISReplication replicas = new CPISReplication(JtsIsrvr,
                        oRepStatList[i].m_sSiteId, oSiteList[i].m_strPath,
                        oSiteList[i].m_nPortId,
                        Error1);
                replicas.start();
            }

            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = After CPISReplication loop:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<FileName>" + FileName + "</FileName>");
            }

            // wait until all replication threads have finished
            while (CPISReplication.replicationGroup.activeCount() != 0) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    CImageServer.writeErrorLog(cabinetName, "", e);
                }
            }

            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

            // The method throws -6025 when any replica thread set the flag. The document stays
            // stored on the home site and is not deleted.
            if (Error1.getValue() == true) {
                JPISException excp = new JPISException(-6025, "Error in document addition");

                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT =Error in document addition:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                            + "<FileName>" + FileName + "</FileName> "
                            + "<Error>" + Error1.getValue() + "</Error>");
                }
                CPISGeneral.ErrorLog_MT(3, -6025,
                        "AddDocument_MT", "Error in document addition", false, null);
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw excp;
            }

            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            if (CImageServer.IsDebugLogEnabled) {
                CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Before returning from AddDocument_MT for replication type 'A':\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId> "
                        + "<FileName>" + FileName + "</FileName>");
            }

        } // try for adding the document
        catch (Exception e) {
            int JtsCode = -1000;

            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "AddDocument_MT/Exception",
                    e.getMessage(), false, null, e);
            message = "AddDocument_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        }
        catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "AddDocument_MT/Error",
                    er.getMessage(), false, null, er);
            message = "AddDocument_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        } finally {
            // EFileName is never assigned in this method, so this cleanup never runs.
            if (EFileName != null) {
                File hFile = new File(EFileName);
                if (hFile.exists() == true) {
                    hFile.delete();
                }
            }
        }
    }


	/**
	 * Wraps a document status change in the image server with a bounded retry loop around connecting,
	 * validating the session and issuing the change.
	 */
    /**
     * Reuses JtsCon when given, unless IsJNDI is set. Otherwise it opens its own connection per
     * attempt. Retries only on -6026 and -10156 and throws JPISException on any other failure or
     * when attempts run out.
     */
    public static void ChangeDocStatus(JtsConnection JtsCon, String cabinetName, short VolumeId, String JtsAddress, short PortId, int DocIndex, String objId, char DocStatus, int userDbId, JPISIsIndex NewIsIndex, String accessDetails, String BucketName) throws JPISException {
        String ISEncoding = CImageServer.ISEncoding;
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        int JtsCode = 0;
        String message = null;
        JPDBInteger oSQLStat = new JPDBInteger();
        JPDBString Status = new JPDBString();
        int count = 0;
        // At most NO_OF_RETRYS attempts. count 0..3 may retry, while a failure at count 4 is
        // rethrown by the else branch below.
        while (count < NO_OF_RETRYS) {
            try {
                if (CImageServer.IsJNDI) {
                    try {
                        JtsIsrvr = new JtsImgSrvr(ISEncoding);
                        JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                        // Marks the connection as opened here, so only such a connection is closed
                        // on the error paths. A caller-supplied JtsCon is never closed by this
                        // method.
                        JtsCloseConFlag = true;
                    }
                    catch (JtsException JtsExcep) {
                        JtsIsrvr = null;
                        JtsCode = JtsExcep.getErrorCode();
                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = JTS Connection(IsJNDI) failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId><JtsCode>" + JtsCode + "</JtsCode>");
                        }
                        CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                        message = "AddDocument_MT : " + JtsExcep.errorMsg;
                        throw new JPISException(JtsCode, message);
                    }
                } else if (JtsCon == null) {
                    try {
                        JtsIsrvr = new JtsImgSrvr(ISEncoding);
                        JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                        JtsCloseConFlag = true;
                    }
                    catch (JtsException JtsExcep) {
                        JtsIsrvr = null;
                        JtsCode = JtsExcep.getErrorCode();
                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = JTS Connection failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId><JtsCode>" + JtsCode + "</JtsCode>");
                        }
                        CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                        message = "AddDocument_MT : " + JtsExcep.errorMsg;
                        throw new JPISException(JtsCode, message);
                    }
                } else {
                    // Wraps the caller's connection. JtsCloseConFlag stays false, so this method
                    // leaves it open.
                    JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
                }
                // Output holders filled by the volume attribute call below. Only oHomeSite is used
                // afterwards.
                JPDBShort oHomeSite = new JPDBShort();
                JPDBString oVolumeName = new JPDBString();
                JPDBShort oVolBlockSize = new JPDBShort();
                JPDBString oVolBlockPath = new JPDBString();
                // The session is validated with the user id as a string and an empty password.
                String password = "";
                JPDBString serverName = new JPDBString();
                JPDBString serverPort = new JPDBString();
                JPDBString oSiteName = new JPDBString();
                JPDBChar oRepType = new JPDBChar();
                JPDBChar oVolEncrFlag = new JPDBChar();
                JPDBString oEncrSecret = new JPDBString();
                JPDBString oSecretWordAlgorithm = new JPDBString();
                JPDBString oEncrServiceClass = new JPDBString();
                JPDBString oneDocumentPerPNFileFlag = new JPDBString();
                JPDBString oneFormat = new JPDBString();
                try {
                    // A null accessDetails is sent as an empty string. The replacement persists
                    // into later attempts.
                    if (accessDetails == null) {
                        accessDetails = "";
                    }
                    JtsIsrvr.NGOValidateUserForSession(cabinetName, "" + userDbId, password, oSQLStat, Status, accessDetails);
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = After connecting JTS and after NGOValidateUserForSession call:\r\n\t<VolumeId>" + VolumeId + "</VolumeId>");
                    }
                    if (oSQLStat.value != 0) {
                        CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocumentToS3_MT", oSQLStat.errorMsg, false, null);
                        message = " AddDocumentToS3_MT : " + oSQLStat.errorMsg;
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException(oSQLStat.value, message);
                    }
                    // Needed before the status change, because it supplies the home site that
                    // NGOISChangeDocStatus takes.
                    JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite, oSiteName, oVolumeName, oVolBlockSize, oRepType, oVolBlockPath, oSQLStat, oVolEncrFlag, oSecretWordAlgorithm, oEncrSecret, oEncrServiceClass, oneDocumentPerPNFileFlag, oneFormat);
                    if (oSQLStat.value != 0) {
                        CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT", oSQLStat.errorMsg, false, null);
                        message = " AddDocument_MT : " + oSQLStat.errorMsg;
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException(oSQLStat.value, message);
                    }
                    JtsIsrvr.NGOISChangeDocStatus(cabinetName, VolumeId, oHomeSite, DocIndex, DocStatus, userDbId, NewIsIndex);
                    // 60040 is accepted as success here, the same as 0.
                    if (oSQLStat.value != 0 && oSQLStat.value != 60040) {
                        if (CImageServer.IsDebugLogEnabled) {
                            CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId><SQLStat>" + oSQLStat.value + "</SQLStat>");
                        }
                        CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISAddDocument", oSQLStat.errorMsg, false, null);
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        message = "AddDocument_MT/NGOISAddDocument : " + oSQLStat.errorMsg;
                        throw new JPISException(oSQLStat.value, message);
                    }
                }
                catch (JtsException Excep) {
                    JtsCode = Excep.getErrorCode();
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>" + VolumeId + "</VolumeId><JtsCode>" + oSQLStat.value + "</JtsCode>");
                    }
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISAddDocument", Excep.errorMsg, false, null, Excep);
                    message = "AddDocument_MT/NGOISAddDocument : " + Excep.errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(JtsCode, message);
                }
                // Reached only when every step succeeded, which ends the loop without further
                // attempts.
                break;
            }
            catch (JPISException Excep) {
                // -6026 is retried after the configured delay, -10156 at once; anything else, or the last attempt, is rethrown
                if (Excep.m_nError == -6026 && count < NO_OF_RETRYS - 1) {
                    // S3DelayInterval is read in seconds. For example, "3" gives a 3000 ms sleep.
                    // A non-numeric value throws NumberFormatException, which is not caught here
                    // and leaves the loop.
                    int sleeptime = Integer.parseInt(CImageServer.S3DelayInterval);
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Error -6026 in AddDocument1_MT retrying...After " + sleeptime + " seconds:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <NoOfAttemptsSoFar>" + (count + 1) + "</NoOfAttemptsSoFar>");
                    }
                    // A delay of 0 retries immediately without sleeping.
                    if (sleeptime != 0) {
                        try {
                            Thread.sleep(sleeptime * 1000);
                        }
                        catch (InterruptedException ex) {
                            // An interrupted sleep is only logged, and the next attempt still
                            // runs.
                            CImageServer.writeErrorLog(cabinetName, "", ex);
                        }
                    }
                } else if (Excep.m_nError == -10156 && count < NO_OF_RETRYS - 1) {
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Error -10156 in AddDocument1_MT retrying...:\r\n\t<VolumeId>" + VolumeId + "</VolumeId><NoOfAttemptsSoFar>" + (count + 1) + "</NoOfAttemptsSoFar>");
                    }
                } else {
                    CPISGeneral.ErrorLog_MT(3, Excep.m_nError, "AddDocument_MT", Excep.m_strMsg, false, null, Excep);
                    if (CImageServer.IsDebugLogEnabled) {
                        CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Exception in AddDocument1_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId><ErrorCode>" + Excep.m_nError + "</ErrorCode>");
                    }
                    throw Excep;
                }
            }
            // Incremented only after a retried failure. Success breaks first and other failures
            // throw, so count always equals the number of failed, retried attempts.
            ++count;
        }
    }


	/**
	 * Transaction helpers for the image server. The fields below hold timestamps from the latest call
	 * and are shared by every thread that calls into this class.
	 */
    /**
     * Timestamps used only for the timing log when ISPACKTIMELOG is set. Concurrent calls
     * overwrite each other's values.
     */

    /***************************************************************************
    Function Name :GetDocSize_MT
    Description    : This function gets the size of a document through the transaction server
    Input Parameters    : JtsCon - Connection to transaction server. The connection can be null.
						  JtsAddress - Address of the transaction server
						  PortId - Port id for connecting to transaction server
						  cabinetName - Name of the cabinet
						  SiteId - Site ID where document is stored
						  VolumeId - Volume ID where document is stored
                          DocIndex - DocumentID
                          UserIndex - UserId for accessing Document (for security)  
    Output Parameters   : docSize - Size of the document 
    Throws              : JPISException on error
    *******************************************************************************/
    public static void  GetDocSize_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName,
                                        short SiteId,  short VolumeId, int DocIndex, String UserIndex, JPDBLong docSize)
                                            throws JPISException 

    {
		if (CImageServer.IsDebugLogEnabled)
   		{
        		CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = After entering GetDocSize_MT:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>");
		}
			JtsImgSrvr  		JtsIsrvr = null;
			String      		DocFileName = null;
			JPISIsIndex 		IsIndex = new JPISIsIndex();
 			boolean 			JtsCloseConFlag = false;    // Flag for whether connection made to Jts should be closed or not.
			String  			message = null;            
			String				ISEncoding = CImageServer.ISEncoding; 
		    	String SecretWordAlgorithm = null;
		    	String EncrKey = null;
			String EFileName = null;  
                        String EncrServiceClass=null;	
			try   
	        	{
        			// A caller may pass an open connection or an address, but at least one must be
        			// given.
        			if((JtsCon == null) && (JtsAddress == null))
        			{
            				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocSize_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
                            message = "GetDocSize_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                            throw new JPISException( -6001 , message);
       			}
		       		 // Check the PortId 
        			if(PortId < 0  || PortId > 65535) 
        			{
            				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocSize_MT", "Invalid PortId specified.",false,null);
           				message = "GetDocSize_MT : Invalid PortId  : "+ PortId + "specified .";
             				throw new JPISException( -6001 , message);
            		 }
            		if(cabinetName== null) 
        		{
            				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocSize_MT", "Invalid cabinet name specified.",false,null);

           				 message = "GetDocSize_MT : Invalid cabinet name  : "+ cabinetName + "specified .";
             				throw new JPISException( -6001 , message);

        		}
            		// The cabinet name is registered before the remaining checks, so it is set
            		// even if a later check fails.
            		JPISCabinetName.setCabinetName(cabinetName);
            		// VolumeId and SiteId must be strictly positive. DocIndex may be zero but not
            		// negative.
            		if(VolumeId <= 0)
        		{ 
               				 CPISGeneral.ErrorLog_MT(3, -6001, "GetDocSize_MT", "Invalid VolumeId specified.",false,null);
              				 message = "GetDocSize_MT : Invalid VolumeId  : "+ VolumeId + "specified .";
               				 throw new JPISException( -6001 , message);
            		}
        		else if(SiteId <= 0)
        		{
              				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocSize_MT", "Invalid SiteId specified.",false,null);
                			message = "GetDocSize_MT : Invalid SiteId  : "+ SiteId + "specified .";
                			throw new JPISException( -6001 , message);
        		}
			// A missing user index is sent as an empty string rather than null.
			if(UserIndex == null)
			{
				UserIndex = new String("");
			}
					// Validate the DocId
			if(DocIndex < 0)
			{
                		CPISGeneral.ErrorLog_MT(3, -6001, "GetDocSize_MT", "Invalid DocIndex specified.",false,null);
                                message = "GetDocSize_MT : Invalid DocIndex  : "+ DocIndex + "specified .";
                               throw new JPISException( -6001 , message);
			}
			 long time2 = System.currentTimeMillis();

			if (CImageServer.IsDebugLogEnabled)
			{
        			CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = Before making JTSConnection:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>");
			}
			// The connection is chosen in this order: settings stored for this cabinet when the
			// ini is read, then the global JNDI settings, then a new socket connection when no
			// connection is passed in. Only if none of these apply is the caller's connection
			// wrapped. In the first three cases JtsCloseConFlag is set, so only connections opened
			// here are ever closed here.
			if (CImageServer.ISReadIni && CImageServer.CabAppServer.get(cabinetName) != null)
			{
                    try
                    {
                        String pURL = null;
                        String inContext = null;
                        String LookupBean = null;
                        String UrlPackage = null;
                        String PartitionName = null;
                        Properties env = new Properties();
                        env=(Properties)CImageServer.CabAppServer.get(cabinetName);
                        pURL = env.getProperty("PROVIDER_URL");
                        // Each stored setting passes through encodeForLDAP before it is used as a
                        // lookup parameter.
                        pURL=encodeForLDAP(pURL);
                        inContext = env.getProperty("INITIAL_CONTEXT_FACTORY");
                        inContext=encodeForLDAP(inContext);
                        LookupBean = env.getProperty("LOOKUP_BEAN");
                        LookupBean=encodeForLDAP(LookupBean);
                        UrlPackage = env.getProperty("URLPACKAGE_PREFIX");
                        UrlPackage=encodeForLDAP(UrlPackage);
                        PartitionName = env.getProperty("PARTITION_NAME");
                        PartitionName=encodeForLDAP(PartitionName);
						if (CImageServer.IsDebugLogEnabled)
						{
                    		CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = Registered JTS Conection :\r\n\t"+"<PROVIDER_URL>"+pURL+"</PROVIDER_URL> <INITIAL_CONTEXT_FACTORY>"+inContext+"</INITIAL_CONTEXT_FACTORY> <LOOKUP_BEAN>"+LookupBean+"</LOOKUP_BEAN> ");
						}
						JtsIsrvr = new JtsImgSrvr ( ISEncoding );
						JtsIsrvr.NGOConnectToServer(pURL, inContext, LookupBean, UrlPackage, PartitionName);
                        JtsCloseConFlag = true;
                    }
					catch( JtsException JtsExcep ) 
					{
							// The handle is cleared on failure so that nothing below treats it as
							// connected.
							JtsIsrvr = null;
							int JtsCode = JtsExcep.getErrorCode(); 
							if (CImageServer.IsDebugLogEnabled)
							{
        							CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = JTSConnection failed:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <JtsCode>"+JtsCode+"</JtsCode>");
							}
							CPISGeneral.ErrorLog_MT(5,  JtsCode, "GetDocSize_MT", JtsExcep.errorMsg,false,null,JtsExcep);
							message = "GetDocSize_MT : "+ JtsExcep.errorMsg ;
							throw new JPISException(JtsCode, message);
					}
			}
			else if (CImageServer.IsJNDI == true)
            {
                    try
                    {
                       
                        JtsIsrvr = new JtsImgSrvr ( ISEncoding );
                        JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                        JtsCloseConFlag = true;
                    }
                    catch( JtsException JtsExcep )
                    {
                            JtsIsrvr = null;
                            int JtsCode = JtsExcep.getErrorCode();
                            if (CImageServer.IsDebugLogEnabled)
                            {
                                    CImageServer.writeImageServerDebugLog(cabinetName, 
								"GetDocSize_MT = JTSConnection failed:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <JtsCode>"+JtsCode+"</JtsCode>");
                            }
                            CPISGeneral.ErrorLog_MT(5,  JtsCode, "GetDocSize_MT", JtsExcep.errorMsg,false, null, JtsExcep);
                            message = "GetDocSize_MT : "+ JtsExcep.errorMsg ;
                            throw new JPISException(JtsCode, message);
                    }
            }
			else if (JtsCon == null)
			{
            			try
            			{
				  	 
                			JtsIsrvr = new JtsImgSrvr ( ISEncoding );
                			// This direct connection uses the given address and port.
                			JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                			JtsCloseConFlag = true;    // set the flag for further action.
            			}
						catch( JtsException JtsExcep )
						{
								JtsIsrvr = null;
								int JtsCode = JtsExcep.getErrorCode();
								if (CImageServer.IsDebugLogEnabled)
        							{
                							CImageServer.writeImageServerDebugLog(cabinetName, 
										"GetDocSize_MT = JTSConnection failed:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <JtsCode>"+JtsCode+"</JtsCode>");
								}
								CPISGeneral.ErrorLog_MT(5,  JtsCode, "GetDocSize_MT", JtsExcep.errorMsg,false, null, JtsExcep);
        				        message = "GetDocSize_MT : "+ JtsExcep.errorMsg ;
						        throw new JPISException(JtsCode, message);
						}
			}    
			else
					JtsIsrvr = new JtsImgSrvr( JtsCon,ISEncoding);
			if (CImageServer.IsDebugLogEnabled)
			{
    					CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = After JTSConnection and before NGOISGetDocument:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>");
			}
		  	// These are output holders that NGOISGetDocument fills. oDocOffset, DocHeader,
		  	// oVolBlockId and the remote-site values feed the size read below.
		  	JPDBInteger 		oDocOnRemoteSite = new JPDBInteger();
			JPDBInteger 		oVolBlockId = new JPDBInteger();
			JPDBString  		oVolBlockPath = new JPDBString();
			JPDBInteger 		oDocOffset = new JPDBInteger();
			JPDBInteger 		oDocSize = new JPDBInteger();

		   	JPDBInteger 		oSQLStat = new JPDBInteger();
			JPDBShort   		oRemoteSiteId = new JPDBShort();
			JPDBShort   		oRemotePortId = new JPDBShort();
			JPDBString  		oRemoteSiteAdd = new JPDBString(); 
			// IsIndex identifies the document to the storage layer.
			IsIndex.m_sVolumeId = VolumeId;
			IsIndex.m_nDocIndex = DocIndex;
			JPDBString			Version = new JPDBString();
			JPDBShort   		DocHeader = new JPDBShort();
			JPDBShort   		VolBlockHeader = new JPDBShort();
			JPDBShort   		DiskId = new JPDBShort();
			JPDBShort   		OldVolumeId = new JPDBShort();
			JPDBShort			oSMSType = new JPDBShort();
			JPDBChar			oIsEncrypt = new JPDBChar();
			JPDBInteger			oActualDocSize = new JPDBInteger();
			JPDBString          oFileExt = new JPDBString();
			JPDBString          oFileType = new JPDBString();
			JPDBString          createdDate = new JPDBString();
			time3 = System.currentTimeMillis();
			JPDBString oSiteName = new JPDBString();
			// Get the document location from the transaction server
			try
			{
				JtsIsrvr.NGOISGetDocument(cabinetName, VolumeId, SiteId, DocIndex, UserIndex,  oDocOnRemoteSite,
											   oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oSiteName, 
												oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, Version,DocHeader,
												VolBlockHeader, DiskId, OldVolumeId, oSQLStat,oSMSType, oIsEncrypt, oActualDocSize, oFileExt, oFileType, createdDate);
				// A nonzero SQL status means the server could not locate the document. That status
				// becomes the exception's error code.
				if(oSQLStat.value != 0x0)
				{
					CPISGeneral.ErrorLog_MT(2,  oSQLStat.value, "GetDocSize_MT", oSQLStat.errorMsg,false,null);
					if (CImageServer.IsDebugLogEnabled)
                                {
					CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = NGOISGetDocument failed:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <SQLStat>"+oSQLStat.value+"</SQLStat> <DocSize>"+oDocSize.value+"</DocSize>");
                                }
					// The connection is closed before throwing, but only if this method opened it.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					message = "GetDocSize_MT : "+ oSQLStat.errorMsg;
					throw new JPISException(oSQLStat.value, message);			
				}
			}
			catch( JtsException Excep )
			{
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocSize_MT", Excep.errorMsg,false,null,Excep);
				if (CImageServer.IsDebugLogEnabled)
    				{
						CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = NGOISGetDocument failed:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <JtsCode>"+JtsCode+"</JtsCode>");	
				}
					if( JtsCloseConFlag )
					{
						JtsIsrvr.NGOCloseConnection();
					}
		        	message = "GetDocSize_MT : "+ Excep.errorMsg ;
                                throw new JPISException(JtsCode, message);
			}
			time4 = System.currentTimeMillis();
			if (CImageServer.IsDebugLogEnabled)
                        {

			CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = After NGOISGetDocument:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> : oFileExt "+oFileExt.value+" : oFileType "+oFileType.value+" : oVolBlockId "+oVolBlockId.value+" : oDocOffset "+oDocOffset.value);  
                        }
			// Only S3 (SMS type 2) is asked for the size; for all others the transaction server's size is used
			if (oSMSType.value != 2)
			{
				if (docSize == null)
					docSize = new JPDBLong(oDocSize.value);
				else
					docSize.value = oDocSize.value;
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = Returning since smstype isn't 2 :\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <docSize>"+docSize+"</docSize>");
				}
				return;
			}
			// The offset moves past the document header so that the storage read starts at the
			// content. For example, an offset of 1000 with a 64-byte header gives 1064.
			oDocOffset.value += DocHeader.value;
			int ReadSize = oDocSize.value;
			char IsEncrypt = oIsEncrypt.value;			
			try
			{
				time5 = System.currentTimeMillis();
                		if (CImageServer.IsDebugLogEnabled)
                        	{
				CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = Before ISGetDocumentSize_MT:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>");
                        	}				
				// This reads the size from the volume block on the storage side and writes it into
				// docSize. The caller therefore needs a non-null docSize on this path.
				CPISIOInterface.ISGetDocumentSize_MT(IsIndex, oRemoteSiteId.value, oVolBlockId.value, oVolBlockPath.value,
                                                                          oDocOffset.value, OldVolumeId.value,DiskId.value,Version.value,
                                                                          cabinetName,oSMSType.value, JtsIsrvr, DocIndex, oFileExt.value, oFileType.value, docSize); 
				time6 = System.currentTimeMillis();
                		if (CImageServer.IsDebugLogEnabled)
                        	{
					CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = After ISGetDocumentSize_MT:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <DocSize>"+docSize.value+"</DocSize> : oFileExt "+oFileExt.value+" : oFileType "+oFileType.value+" : oVolBlockId "+oVolBlockId.value+" : oDocOffset "+oDocOffset.value);  
                        	}
			}
			catch(JPISException ISExcep)
			{
				if (CImageServer.IsDebugLogEnabled)
   				{
        			CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = ISGetDocumentSize_MT failed:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex> <ErrorCode>"+ISExcep.m_nError+"</ErrorCode>");
				}
				// The error code from the storage layer is kept. The connection is closed first if
				// it was opened here.
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw ISExcep;
			}
			endtime = System.currentTimeMillis();
			// timing logs
			if (CImageServer.ISPACKTIMELOG)
            {
      			// The columns are the time spent in each stage between the stored timestamps,
      			// followed by the total since time1.
      			String TimeMessage = "Time taken by DocIndex: "+DocIndex+" in GetDocSize_MT\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(endtime-time6)+"\t"+"Total Time : "+(endtime-time1);
							 CPISGeneral.ErrorLog_MT(0,  0, "GetDocSize_MT", TimeMessage,false, null);
            }
			if (CImageServer.IsDebugLogEnabled)
            		{
         			CImageServer.writeImageServerDebugLog(cabinetName, "GetDocSize_MT = Before returning from GetDocSize_MT:\r\n\t"+"<VolumeId>"+VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+DocIndex+"</DocIndex>");
                    }
			// This is the normal exit. The connection is closed only when this method opened it.
			if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
			
			
		}
		catch (Exception e)
		{
			// Any other exception is reported with the generic code -1000.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,  JtsCode, "GetDocSize_MT/Exception", e.getMessage(),false, null, e);
			message = "GetDocSize_MT/Exception : "+ e.getMessage() ;
					if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
		}
		catch (Error er)
        {
            // JVM errors such as running out of memory are also turned into a JPISException with
            // code -1000, after the connection opened here is closed.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,  JtsCode, "GetDocSize_MT/Error", er.getMessage(),false, null, er);
            message = "GetDocSize_MT/Error : "+ er.getMessage() ;
					if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
            	    throw new JPISException(JtsCode, message);
        }
		finally
		{
					// A temporary file named by EFileName is removed on every exit path if it
					// exists.
					if(EFileName != null)
					{
						File hFile = new File(EFileName);
						if(hFile.exists())
							hFile.delete();
					}	
		}
	}

}
