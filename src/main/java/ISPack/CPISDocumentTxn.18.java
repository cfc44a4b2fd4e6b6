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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Properties;

public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode
{
	/**
	 * These timing fields are static, so they are shared by every call and hold the values of
	 * whichever call wrote them last. The time log built from them near the end of GetPage_MT
	 * reads them as one set.
	 */
	public static long time1, time2, time3, time4,time5,time6,endtime;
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

}
