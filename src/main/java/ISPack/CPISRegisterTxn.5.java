package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverSite;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;

public class CPISRegisterTxn implements JPISErrors, JPISConstants
{
	/**
	 * Convenience overload that turns the storage settings into the SMS type XML and hands it to
	 * the main overload. A null or blank value leaves its element out. With only strAccessKey "ab"
	 * set, the result is "<UserName>ab</UserName>". With none set, an empty string is passed on.
	 */
	public static void RegisterSite_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, String SiteAddress, short sPortId, String SiteName, JPDBShort SiteId, short SMSType, String strAccessKey, String strSecretKey, String strNameSpace, String strProtocol) throws JPISException
	 {
		 CSMSRqstr	    hRemoteSMS		= null;
		 JtsImgSrvr			JtsIsrvr			= null;
		 boolean			JtsCloseConFlag		= false;
		 String			    message				= null;
		 String             ISEncoding          = CImageServer.ISEncoding;

		 StringBuilder smsTypeInputXML = new StringBuilder();

		// Build the SMS type XML from the given storage settings.
		 if(strAccessKey != null && !strAccessKey.trim().isEmpty()){
			// Values are appended as given, so they reach the XML exactly as the caller passed
			// them.
			smsTypeInputXML.append("<UserName>").append(strAccessKey).append("</UserName>");
		 }
		 if(strSecretKey != null && !strSecretKey.trim().isEmpty()){
			smsTypeInputXML.append("<Password>").append(strSecretKey).append("</Password>");
		 }
		 if(strNameSpace != null && !strNameSpace.trim().isEmpty()){
			smsTypeInputXML.append("<HCPNameSpace>").append(strNameSpace).append("</HCPNameSpace>");
		 }
		 if(strProtocol != null && !strProtocol.trim().isEmpty()){
			smsTypeInputXML.append("<Protocol>").append(strProtocol).append("</Protocol>");
		 }
		 // Every check, connection and log step is done by this overload, so callers of either
		 // overload behave the same.
		 RegisterSite_MT(JtsCon, JtsAddress, PortId, cabinetName, SiteAddress, sPortId, SiteName, SiteId, SMSType, smsTypeInputXML.toString());
	 }
	 /**
	  * Registers a site in the Transaction Server DB. When SMSType is 1 it also registers the site
	  * with the remote SMS and unregisters it from the DB again if that step fails. SiteId is an
	  * output parameter filled by the DB registration. A connection is opened here only when
	  * neither JNDI nor a caller connection supplies one.
	  */
	 public static void RegisterSite_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, String SiteAddress, short sPortId, String SiteName, JPDBShort SiteId, short SMSType, String SMSTypeXML) throws JPISException
	{
		CSMSRqstr	hRemoteSMS			= null;
		JtsImgSrvr			JtsIsrvr			= null;
		boolean				JtsCloseConFlag		= false;	// True when this method opened the connection and must close it.
		String			    message				= null;			// Used when we form an exception.
		 String             ISEncoding        = CImageServer.ISEncoding;
		// SMS type XML for the debug log, with the password hidden.
		String maskedSMSTypeXML = SMSTypeXML == null ? null : SMSTypeXML.replaceAll("(?s)<Password>.*?</Password>", "<Password>****</Password>");

		try
		{
			// Either a live connection or an address to open one is needed. With both null there
			// is nothing to connect through.
			if(JtsCon == null && JtsAddress == null) {
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,
							"Connection_Details: " +
									"<JtsCon>" + JtsCon + " </JtsCon> " +
									"<JtsAddress> " + JtsAddress + " </JtsAddress> " +
									"<PortId> " + PortId + " </PortId> " +
									"<sPortId> " + sPortId + " </sPortId> . " +
									"RegisterSite_MT = After NGOISRegisterSite_Input : " +
									"\r\n" +
									"\t<SiteName>" + SiteName + "</SiteName> " +
									"<SiteAddress> " + SiteAddress + " </SiteAddress> " +
									"<SiteId>" + SiteId + "</SiteId> " +
									"<SMSType>" + SMSType + "</SMSType> " +
									"<SMSTypeXML>" + maskedSMSTypeXML + "</SMSTypeXML>"
					);

				}
				CPISGeneral.ErrorLog_MT(
						3,                                          // Report a general error.
						-6001,                                      // Invalid connection parameters for TxnSrvr.
						"RegisterSite_MT",                          // Error in RegisterSite_MT execution.
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
						false,                                      // Don't send any mail.
						null);

				// Form the exception.
				message = "RegisterSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if(cabinetName == null) {
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,
							"Connection_Details: " +
									"<JtsCon>" + JtsCon + " </JtsCon> " +
									"<JtsAddress> " + JtsAddress + " </JtsAddress> " +
									"<PortId> " + PortId + " </PortId> " +
									"<sPortId> " + sPortId + " </sPortId> . " +
									"RegisterSite_MT = After NGOISRegisterSite_Input : " +
									"\r\n" +
									"\t<SiteName>" + SiteName + "</SiteName> " +
									"<SiteAddress> " + SiteAddress + " </SiteAddress> " +
									"<SiteId>" + SiteId + "</SiteId> " +
									"<SMSType>" + SMSType + "</SMSType> " +
									"<SMSTypeXML>" + maskedSMSTypeXML + "</SMSTypeXML>"
					);

				}

				CPISGeneral.ErrorLog_MT(
						3,                                          // Report a general error.
						-6001,                                      // Invalid connection parameters for TxnSrvr.
						"RegisterSite_MT",                          // Error in RegisterSite_MT execution.
						"Invalid cabinet name specified.",
						false,                                      // Don't send any mail.
						null);

				// Form the exception.
				message = "RegisterSite_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);
			}

			// Site address and port are checked only for SMS type 1. Other types pass them through
			// unchecked.
			if(SMSType == 1) {
				// A null address or one longer than 49 characters is rejected. An empty address
				// passes.
				if(SiteAddress == null || SiteAddress.length() > 49) {
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,
								"Connection_Details: " +
										"<JtsCon>" + JtsCon + " </JtsCon> " +
										"<JtsAddress> " + JtsAddress + " </JtsAddress> " +
										"<PortId> " + PortId + " </PortId> " +
										"<sPortId> " + sPortId + " </sPortId> . " +
										"RegisterSite_MT = After NGOISRegisterSite_Input : " +
										"\r\n" +
										"\t<SiteName>" + SiteName + "</SiteName> " +
										"<SiteAddress> " + SiteAddress + " </SiteAddress> " +
										"<SiteId>" + SiteId + "</SiteId> " +
										"<SMSType>" + SMSType + "</SMSType> " +
										"<SMSTypeXML>" + maskedSMSTypeXML + "</SMSTypeXML>"
						);

					}

					CPISGeneral.ErrorLog_MT(
							3,                                          // Report a general error.
							-6001,                                      // Invalid connection parameters for TxnSrvr.
							"RegisterSite_MT",                          // Error in RegisterSite_MT execution.
							"Invalid SiteAddress specified.",
							false,                                      // Don't send any mail.
							null);

					// Form the exception.
					message = "RegisterSite_MT : Invalid SiteAddress : " + SiteAddress + " specified.";
					throw new JPISException(-6001, message);
				}

				// PortId is a short, so it can never exceed 65535 and only negative values are
				// rejected here. For example, a short of -1 fails this test.
				if(PortId < 0 || PortId > 65535) {
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,
								"Connection_Details: " +
										"<JtsCon>" + JtsCon + " </JtsCon> " +
										"<JtsAddress> " + JtsAddress + " </JtsAddress> " +
										"<PortId> " + PortId + " </PortId> " +
										"<sPortId> " + sPortId + " </sPortId> . " +
										"RegisterSite_MT = After NGOISRegisterSite_Input : " +
										"\r\n" +
										"\t<SiteName>" + SiteName + "</SiteName> " +
										"<SiteAddress> " + SiteAddress + " </SiteAddress> " +
										"<SiteId>" + SiteId + "</SiteId> " +
										"<SMSType>" + SMSType + "</SMSType> " +
										"<SMSTypeXML>" + maskedSMSTypeXML + "</SMSTypeXML>"
						);

					}

					CPISGeneral.ErrorLog_MT(
							3,                                          // Report a general error.
							-6001,                                      // Invalid connection parameters for TxnSrvr.
							"RegisterSite_MT",                          // Error in RegisterSite_MT execution.
							"Invalid PortId specified.",
							false,                                      // Don't send any mail.
							null);

					// Form the exception.
					message = "RegisterSite_MT : Invalid PortId : " + PortId + " specified.";
					throw new JPISException(-6001, message);
				}
			}

			// A null SiteName or one longer than 34 characters is rejected for every SMS type.
			if(SiteName == null || SiteName.length() > 34) {
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,
							"Connection_Details: " +
									"<JtsCon>" + JtsCon + " </JtsCon> " +
									"<JtsAddress> " + JtsAddress + " </JtsAddress> " +
									"<PortId> " + PortId + " </PortId> " +
									"<sPortId> " + sPortId + " </sPortId> . " +
									"RegisterSite_MT = After NGOISRegisterSite_Input : " +
									"\r\n" +
									"\t<SiteName>" + SiteName + "</SiteName> " +
									"<SiteAddress> " + SiteAddress + " </SiteAddress> " +
									"<SiteId>" + SiteId + "</SiteId> " +
									"<SMSType>" + SMSType + "</SMSType> " +
									"<SMSTypeXML>" + maskedSMSTypeXML + "</SMSTypeXML>"
					);

				}

				CPISGeneral.ErrorLog_MT(
						3,                                          // Report a general error.
						-6001,                                      // Invalid connection parameters for TxnSrvr.
						"RegisterSite_MT",                          // Error in RegisterSite_MT execution.
						"Invalid SiteName specified.",
						false,                                      // Don't send any mail.
						null);

				// Form the exception.
				message = "RegisterSite_MT : Invalid SiteName : " + SiteName + " specified.";
				throw new JPISException(-6001, message);
			}

			// Check the output parameter 'SiteId'.
			if(SiteId == null){
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,
							"Connection_Details: " +
									"<JtsCon>" + JtsCon + " </JtsCon> " +
									"<JtsAddress> " + JtsAddress + " </JtsAddress> " +
									"<PortId> " + PortId + " </PortId> " +
									"<sPortId> " + sPortId + " </sPortId> . " +
									"RegisterSite_MT = After NGOISRegisterSite_Input : " +
									"\r\n" +
									"\t<SiteName>" + SiteName + "</SiteName> " +
									"<SiteAddress> " + SiteAddress + " </SiteAddress> " +
									"<SiteId>" + SiteId + "</SiteId> " +
									"<SMSType>" + SMSType + "</SMSType> " +
									"<SMSTypeXML>" + maskedSMSTypeXML + "</SMSTypeXML>"
					);

				}

				CPISGeneral.ErrorLog_MT(
						3,                                          // Report a general error.
						-6001,                                      // Invalid connection parameters for TxnSrvr.
						"RegisterSite_MT",                          // Error in RegisterSite_MT execution.
						"Invalid Output Parameter For SiteId:NULL specified",
						false,                                      // Don't send any mail.
						null);

				// Form the exception.
				message = "RegisterSite_MT : Invalid Output Parameter For SiteId:NULL specified";
				throw new JPISException(-6001, message);
			}

			// Receives the SQL status of the server calls.
			JPDBInteger oSQLStat  = new JPDBInteger();

			// Only if the given SMS is a layered one (SMS type 1), we must initiate a connection to it first
			// in order to register this current site.

			if(SMSType == 1) {
				// The remote SMS connection is opened before the Transaction Server connection.
				// Each failure path after this point must disconnect it before throwing.
				hRemoteSMS = new CSMSRqstr();

				// Initiate the connection to the specified SMS.
				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,SiteAddress, sPortId, false, null);
			}

			// When IsJNDI is set, JNDI is used even if the caller passed JtsCon or JtsAddress.
			if ( CImageServer.IsJNDI ) 
				{
					try	{
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
						// Set only after a successful connect, so the failure paths never close a
						// connection that was not opened.
						JtsCloseConFlag = true;
					}  catch (JtsException JtsExcep) 
					{
						// Cleared so that no half-built server object is used after a failed
						// connect.
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();

						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,
								"Connection_Details: " + 
								"<JtsCon>" + JtsCon + " </JtsCon> " + 
								"<JtsAddress> " +  JtsAddress + " </JtsAddress> " +
								"<PortId> " + PortId + " </PortId> " +
								"<sPortId> " + sPortId + " </sPortId> . " +
								"RegisterSite_MT = After NGOISRegisterSite_Input and JtsIsrvr.NGOConnectToServer failed : " + 
								"\r\n" +  
								"\t<SiteName>" + SiteName + "</SiteName> " + 
								"<SiteAddress> " +  SiteAddress + " </SiteAddress> " +
								"<SiteId>" +  SiteId  + "</SiteId> " +
								"<SMSType>" +  SMSType  + "</SMSType> " +
								"<SMSTypeXML>" +  maskedSMSTypeXML  + "</SMSTypeXML> " +
								"+ Cause when IsJNDI is true: " + JtsExcep + " Code: " + JtsCode
							);
						}

						CPISGeneral.ErrorLog_MT(
							5,     
							JtsCode,                               
							"RegisterSite_MT/NGOConnectToServer",  
							JtsExcep.errorMsg,
							false,                  					
							null, 
							JtsExcep);

						message = "RegisterSite_MT/NGOConnectToServer : " + JtsExcep.errorMsg;

						//Disconnect from the Remote Site.
						if(SMSType == 1)
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

						throw new JPISException(JtsCode, message);
					}	
				} else {	
					// Without JNDI, a caller connection takes precedence over JtsAddress and
					// PortId.
					if ( JtsCon == null )	{
						try	{
							JtsIsrvr = new JtsImgSrvr(ISEncoding);
							// PortId is used here for the Transaction Server as well, while
							// sPortId is the site's own port.
							JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
							JtsCloseConFlag = true;
						}  catch (JtsException JtsExcep) 
						{
							JtsIsrvr = null;
							int JtsCode = JtsExcep.getErrorCode();

							if (CImageServer.IsDebugLogEnabled)
							{
								CImageServer.writeImageServerDebugLog(cabinetName,
									"Connection_Details: " + 
									"<JtsCon>" + JtsCon + " </JtsCon> " + 
									"<JtsAddress> " +  JtsAddress + " </JtsAddress> " +
									"<PortId> " + PortId + " </PortId> " +
									"<sPortId> " + sPortId + " </sPortId> . " +
									"RegisterSite_MT = After NGOISRegisterSite_Input and JtsIsrvr.NGOConnectToServer failed : " + 
									"\r\n" +  
									"\t<SiteName>" + SiteName + "</SiteName> " + 
									"<SiteAddress> " +  SiteAddress + " </SiteAddress> " +
									"<SiteId>" +  SiteId  + "</SiteId> " +
									"<SMSType>" +  SMSType  + "</SMSType> " +
									"<SMSTypeXML>" +  maskedSMSTypeXML  + "</SMSTypeXML> " +
									"+ Cause when IsJNDI is false: " + JtsExcep + " Code: " + JtsCode
								);
							}

							CPISGeneral.ErrorLog_MT(
								5,     
								JtsCode,                               
								"RegisterSite_MT/NGOConnectToServer",  
								JtsExcep.errorMsg,
								false,                  					
								null, 
								JtsExcep);

							message = "RegisterSite_MT/NGOConnectToServer : " + JtsExcep.errorMsg;

							//Disconnect from the Remote Site.
							if(SMSType == 1)
								CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

							throw new JPISException(JtsCode, message);
						}	
					} else { 
						// JtsCon != null
						JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
						// The caller owns this connection, so it is not closed here.
					}	
				}		
 
			try{	// 'try' block for JtsIsrvr.NGOISRegisterSite().
				// Register the Current Site in the Transaction Server DB.
				JtsIsrvr.NGOISRegisterSite(cabinetName, SiteAddress, sPortId, SiteName, SiteId, oSQLStat, SMSType, SMSTypeXML );
				
				// A nonzero SQL status means the DB refused the registration even though no
				// exception was thrown.
				if(oSQLStat.value != 0){
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,
								"Connection_Details: " +
										"<JtsCon>" + JtsCon + " </JtsCon> " +
										"<JtsAddress> " + JtsAddress + " </JtsAddress> " +
										"<PortId> " + PortId + " </PortId> " +
										"<sPortId> " + sPortId + " </sPortId> . " +
										"RegisterSite_MT = After NGOISRegisterSite is generate in DB : " +
										"\r\n" +
										"\t<SiteName>" + SiteName + "</SiteName> " +
										"<SiteAddress> " + SiteAddress + " </SiteAddress> " +
										"<SiteId>" + SiteId + "</SiteId> " +
										"<SMSType>" + SMSType + "</SMSType> " +
										"<SMSTypeXML>" + maskedSMSTypeXML + "</SMSTypeXML>"
						);

					}

					CPISGeneral.ErrorLog_MT(
							2,                                          // Report a DB error.
							oSQLStat.value,                             // NGOISRegisterSite() error code.
							"RegisterSite_MT/NGOISRegisterSite",        // Error in JtsIsrvr.NGOISRegisterSite() execution.
							oSQLStat.errorMsg,
							false,                                      // Don't send any mail.
							null);

					// Form the exception.
					message = "RegisterSite_MT/NGOISRegisterSite: " + oSQLStat.errorMsg;
					// The Transaction Server connection is closed before the remote SMS is
					// disconnected, the same order used on every exit path.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					// Disconnect from the Remote Site.
					if(SMSType == 1)
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

					throw new JPISException(oSQLStat.value, message);
				}
			}catch(JtsException  Excep){
				// Transport or server exceptions from the registration call are logged as serious
				// (level 5), unlike the status failure above, which is logged as a DB error (level
				// 2).
				int JtsCode = Excep.getErrorCode();

				message     = "RegisterSite_MT/NGOISRegisterSite: " + Excep.errorMsg;

				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,
							"Connection_Details: " +
									"<JtsCon>" + JtsCon + " </JtsCon> " +
									"<JtsAddress> " + JtsAddress + " </JtsAddress> " +
									"<PortId> " + PortId + " </PortId> " +
									"<sPortId> " + sPortId + " </sPortId> . " +
									"RegisterSite_MT = After NGOISRegisterSite is generate in DB : " +
									"\r\n" +
									"\t<SiteName>" + SiteName + "</SiteName> " +
									"<SiteAddress> " + SiteAddress + " </SiteAddress> " +
									"<SiteId>" + SiteId + "</SiteId> " +
									"<SMSType>" + SMSType + "</SMSType> " +
									"<SMSTypeXML>" + maskedSMSTypeXML + "</SMSTypeXML> " +
									"+ Cause when SiteDB failed: " + Excep + " Code: " + JtsCode
					);
				}

				CPISGeneral.ErrorLog_MT(
						5,                                          // Serious server error.
						JtsCode,                                    // NGOISRegisterSite() error code.
						"RegisterSite_MT/NGOISRegisterSite",        // Error in JtsIsrvr.NGOISRegisterSite() execution.
						message,
						false,                                      // Don't send any mail.
						null,
						Excep);

				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				// Disconnect from the Remote Site.
				if(SMSType == 1) {
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				}
				throw new JPISException(JtsCode, message);
			}

			//When the given site is a remotely layered server, we must successfully register this site in its SMS space.
			if(SMSType == 1){
				// Fill the structure that is to be used for ISRegisterSite_MT(...).
				JPISRecoverSite oSiteInfo = new JPISRecoverSite();
				// SiteId.value now holds the id assigned by the DB registration above.
				oSiteInfo.m_sSiteId             = SiteId.value;
				oSiteInfo.m_strSiteAddress      = new String(SiteAddress);
				oSiteInfo.m_sPortId             = sPortId;
				oSiteInfo.m_strSiteName         = new String(SiteName);
				// If the remote SMS refuses the site, the DB entry made above is removed so that
				// the DB and the SMS agree.
				try{// try block for  CPISIOInterface.ISRegisterSite_MT(oSiteInfo, hRemoteSMS);
					CPISIOInterface.ISRegisterSite_MT(oSiteInfo, hRemoteSMS);
				}catch(JPISException ISExcep){
					//unregister the SiteInfo from the SiteDB.
					try{
						// Rollback of the DB registration. The original remote error is rethrown
						// only if this succeeds. Otherwise the unregister failure is thrown in its
						// place.
						JtsIsrvr.NGOISUnRegisterSite(cabinetName, SiteId.value, oSQLStat);

						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,
									"Connection_Details: " +
											"<JtsCon>" + JtsCon + " </JtsCon> " +
											"<JtsAddress> " + JtsAddress + " </JtsAddress> " +
											"<PortId> " + PortId + " </PortId> " +
											"<sPortId> " + sPortId + " </sPortId> . " +
											"For SMS type 1: After CPISIOInterface.ISRegisterSite_MT failed and JtsIsrvr.NGOISUnRegisterSite executed" +
											"\r\n" +
											"\t<SiteName>" + SiteName + "</SiteName> " +
											"<SiteAddress> " + SiteAddress + " </SiteAddress> " +
											"<SiteId>" + SiteId + "</SiteId> " +
											"<SMSType>" + SMSType + "</SMSType> " +
											"<SMSTypeXML>" + maskedSMSTypeXML + "</SMSTypeXML> "+
											"+ Cause when SiteDB failed(ISExcep): " + ISExcep
							);
						}

						// The unregister status replaces the registration status in oSQLStat.
						if(oSQLStat.value != 0){
							CPISGeneral.ErrorLog_MT(
									2,                                                  // A DB error.
									oSQLStat.value,                                     // Error code returned by JtsIsrvr.NGOISUnRegisterSite() execution.
									"RegisterSite_MT/NGOISUnRegisterSite",              // Error in JtsIsrvr.NGOISUnRegisterSite() execution.
									oSQLStat.errorMsg,
									false,                                              // Don't send any mail.
									null);

							// Form the exception.
							message = "RegisterSite_MT/NGOISUnRegisterSite: " + oSQLStat.errorMsg;
							if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();

							// Disconnect from the Remote Site.
							if(SMSType == 1)
								CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

							throw new JPISException(oSQLStat.value, message);
						}
					}catch(JtsException  Excep){
						int JtsCode = Excep.getErrorCode();

						message     = "RegisterSite_MT/NGOISUnRegisterSite: " + Excep.errorMsg;

						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,
									"Connection_Details: " +
											"<JtsCon>" + JtsCon + " </JtsCon> " +
											"<JtsAddress> " + JtsAddress + " </JtsAddress> " +
											"<PortId> " + PortId + " </PortId> " +
											"<sPortId> " + sPortId + " </sPortId> . " +
											" For SMS type 1: After CPISIOInterface.ISRegisterSite_MT failed and JtsIsrvr.NGOISUnRegisterSite executed : " +
											"\r\n" +
											"\t<SiteName>" + SiteName + "</SiteName> " +
											"<SiteAddress> " + SiteAddress + " </SiteAddress> " +
											"<SiteId>" + SiteId + "</SiteId> " +
											"<SMSType>" + SMSType + "</SMSType> " +
											"<SMSTypeXML>" + maskedSMSTypeXML + "</SMSTypeXML> " +
											"+ Cause when SiteDB failed: " + Excep + " Code: " + JtsCode
							);
						}

						// Serious server error.
						CPISGeneral.ErrorLog_MT(
								5,                                                  // Serious server error.
								JtsCode,                                            // NGOISUnRegisterSite() error code.
								"RegisterSite_MT/NGOISUnRegisterSite",              // Error in JtsIsrvr.NGOISUnRegisterSite() execution.
								message,
								false,                                              // Don't send any mail.
								null,
								Excep);

						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();

						// Disconnect from the Remote Site.
						if(SMSType == 1)
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

						throw new JPISException(JtsCode, message);
					}

					// Disconnect from the JtsServer.
					if(JtsCloseConFlag) 
						JtsIsrvr.NGOCloseConnection();

					// ISRegisterSite_MT() failed and the site was unregistered from the SiteDB above:
					// disconnect from the remote server and pass the error on to the caller.
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					// The remote registration error reaches the caller unchanged, with its own
					// code.
					throw ISExcep;                                          // An PISException.
				}
			}

			// Disconnect from the JtsServer.
			if(JtsCloseConFlag) 
				JtsIsrvr.NGOCloseConnection();

			// Disconnect from the Remote Site.
			if( SMSType == 1) 
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

		}	catch(Exception e) 
		  {
			// -1000 is used both as the log level and as the error code for unexpected exceptions.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(
				-1000,
				-1000,
				"RegisterSite_MT/Exception",
				e.getMessage(),
				false,
				null,
				e);

			// Form the exception.
			message = "RegisterSite_MT/Exception : " + e.getMessage();

			if(JtsCloseConFlag) 
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		  }
		catch (Error er) 
		 {
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(
				-1000,
				-1000,
				"RegisterSite_MT/Error",
				er.getMessage(),
				false,
				null,
				 er);

			// Form the exception.
			message = "RegisterSite_MT/Error : " + er.getMessage();

			if(JtsCloseConFlag) 
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		 }
	}
}
