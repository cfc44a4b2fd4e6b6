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
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class CPISDocumentTxn implements JPISErrors,JPISConstants,SMSfOpenMode
{

	// These variables are used for calculating the time taken by each
	// step of the function. The timings are logged when ISPACKTIMELOG is enabled.
	public static long time1, time2, time3, time4, time5, time6, endtime;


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



}
