package ISPack;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import NSMS.SMSfOpenMode;

import com.newgen.niplj.fileformat.Tif6;
import com.newgen.niplj.generic.NGIMException;
import com.newgen.niplj.wrapper.PDF;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class CPISDocumentTxn implements JPISErrors, JPISConstants,SMSfOpenMode
{
	/**
	 * Timing marks are static, so every call to GetPage_MT overwrites them and all callers share
	 * one set; they feed only the optional time log near the end.
	 */
	public static long time1, time2, time3, time4, time5, time6, endtime;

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

}
