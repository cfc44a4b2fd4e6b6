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

/**
 * Registers a storage site with the Transaction Server and, for remote SMS sites, also with the
 * remote SMS server, undoing the first step if the second fails.
 */
public class CPISRegisterTxn implements JPISErrors, JPISConstants
{
		/**
	 * *This will register the site Address and Id with the Storage Management Server.
     * The site is registered with the Transaction Server, which returns its Id.
	 *@param[in] strSiteAddress - Address of the Storage Management Server
	 *@param[in] sPortId - Port of the Storage Management Server 
	 *@param[in] SiteName - Name of the Site being added   Max Length - 34
	 *@param[Out] SiteId - Id of the Site being added
	 *@param[in] cabinetName - Name of the cabinet
	 *@param[In] JtsCon - Optional Connection handle to the Transaction Server
	 *@param[In] JtsAddress - Optional IP Address of the Transaction Server
	 *@param[In] PortId - Optional Port Number of the Transaction Server
	 *@param[in] SMSType - Type of the SMS being added
					1 - Remote SMS
	 *@param[in] smsXml - Smsid and smsparamxml
	 *@param[in] roleBasedAccess -  Role Based Access configured for a site or not
     *@param[in] region   - Site region information
	*/
	public static void RegisterSite_MT( JtsConnection JtsCon, String JtsAddress, short PortId,
			String cabinetName, String strSiteAddress, short sPortId, 
			String SiteName, JPDBShort SiteId, short SMSType, String smsXml, char roleBasedAccess, String region ) throws JPISException
	{
		CSMSRqstr hRemoteSMS = null;

		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		
		String ISEncoding = CImageServer.ISEncoding;
		
		
		try
		{
			// Validate input parameters
			if( ( JtsCon == null && JtsAddress == null ) )
			{
				if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName,
						"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"
								+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
								+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
								 );

				CPISGeneral.ErrorLog_MT( 3, -6001, "RegisterSite_MT",
					"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null );
				message = "RegisterSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException( -6001, message);
			}

			// Unlike the other checks, a null cabinet name is rejected for every SMS type.
			if(cabinetName == null)
			{
				if (CImageServer.IsDebugLogEnabled)			
				CImageServer.writeImageServerDebugLog(cabinetName,
						"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"
								+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
								+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
								 );
				CPISGeneral.ErrorLog_MT( 3, -6001, "RegisterSite_MT",
						"Invalid cabinet name specified.", false, null );
				message = "RegisterSite_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException( -6001, message);
			}

			// Only remote SMS sites (type 1) need an address, limited to 49 characters. For other
			// types a null address is accepted.
			if( SMSType == 1 &&( ( strSiteAddress == null ) || ( ( strSiteAddress.length() ) > 49 ) ) )
			{
				if (CImageServer.IsDebugLogEnabled)				
				CImageServer.writeImageServerDebugLog(cabinetName,
						"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"
								+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
								+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
								 );										
				CPISGeneral.ErrorLog_MT( 3, -6001, "RegisterSite_MT",
						"Invalid SiteAddress specified.", false, null );
				message = "RegisterSite_MT : Invalid SiteAddress : " + strSiteAddress + " specified.";
				throw new JPISException( -6001, message);

			}		

			// The PortId range is checked only for remote SMS sites. Because PortId is a Java
			// short (at most 32767), the upper bound can never trip; only negative values are
			// rejected.
			if( SMSType == 1 &&(PortId < 0 || PortId > 65535) )
			{
				if (CImageServer.IsDebugLogEnabled)				
				CImageServer.writeImageServerDebugLog(cabinetName,
						"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"
								+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
								+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
								 );										
				CPISGeneral.ErrorLog_MT( 3, -6001, "RegisterSite_MT",
						"Invalid PortId specified.", false, null );
				message = "RegisterSite_MT : Invalid PortId : " + PortId + " specified.";
				throw new JPISException( -6001, message);
			}		

			// SiteName is required for every SMS type and is limited to 34 characters.
			if( ( SiteName == null ) || ( ( SiteName.length() ) > 34 ) )
			{
				if (CImageServer.IsDebugLogEnabled)				
				CImageServer.writeImageServerDebugLog(cabinetName,
						"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"
								+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
								+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
								 );										
				CPISGeneral.ErrorLog_MT( 3, -6001, "RegisterSite_MT",
						"Invalid SiteName specified.", false, null );
				message = "RegisterSite_MT : Invalid SiteName : " + SiteName + " specified.";
				throw new JPISException( -6001, message);
			}		

			// SiteId is an output holder and must be supplied so the assigned Id can be returned
			// in it.
			if( ( SiteId == null ) )
			{
				if (CImageServer.IsDebugLogEnabled)				
				CImageServer.writeImageServerDebugLog(cabinetName,
						"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"
								+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
								+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
								 );										
				CPISGeneral.ErrorLog_MT( 3, -6001, "RegisterSite_MT",
						"Invalid Output Parameter For SiteId:NULL specified", false, null );
				message = "RegisterSite_MT : Invalid Output Parameter For SiteId:NULL specified";
				throw new JPISException( -6001, message);
			}		

			// oSQLStat receives the database status of the register and unregister calls; 0 means
			// success.
			JPDBInteger oSQLStat = new JPDBInteger();
			
			// The remote SMS link is opened before the Transaction Server connection. Every
			// failure path after this point must therefore disconnect hRemoteSMS when SMSType is
			// 1.
			if(SMSType == 1)
			{
				hRemoteSMS = new CSMSRqstr();
				// Connect to the SMS Server
				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,  strSiteAddress, sPortId, false, null );
			}

			// With JNDI enabled, the configured provider settings are always used, and both JtsCon
			// and JtsAddress are ignored.
			if(CImageServer.IsJNDI)
			{ 
				try 
				{
					JtsIsrvr = new JtsImgSrvr ( ISEncoding );
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix,
							CImageServer.ISPartitionName);
					// The flag records that this method opened the connection itself. Only such
					// connections are closed later; a caller-supplied JtsCon stays open for the
					// caller.
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep) 
				{ 
					// JtsIsrvr is cleared and the flag stays false, so the outer catch will not
					// try to close a connection that was never opened.
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode(); 
					if (CImageServer.IsDebugLogEnabled)					
					CImageServer.writeImageServerDebugLog(cabinetName,
							"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input and JtsIsrvr.NGOConnectToServer failed : \r\n"
									+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
									+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
									+ " . Cause when IsJNDI is true: " + JtsExcep + " Code: " + JtsCode ); 
					CPISGeneral.ErrorLog_MT( 5, JtsCode,
							"RegisterSite_MT/NGOConnectToServer", JtsExcep.errorMsg , false, null, JtsExcep);
					message = "RegisterSite_MT/NGOConnectToServer : " + JtsExcep.errorMsg;

					//Disconnect the remote SMS Server
					if(SMSType == 1)
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );

					throw new JPISException( JtsCode, message);
				} 				
			}
			else
			{
				if (JtsCon == null)
				{ 
					try 
					{
						JtsIsrvr = new JtsImgSrvr ( ISEncoding );
						JtsIsrvr.NGOConnectToServer(JtsAddress, PortId,0);
						JtsCloseConFlag = true;
					}
					catch (JtsException JtsExcep) 
					{ 
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode(); 
						if (CImageServer.IsDebugLogEnabled)						
						CImageServer.writeImageServerDebugLog(cabinetName,
								"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input and JtsIsrvr.NGOConnectToServer failed : \r\n"
										+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
										+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
										+ " . Cause when IsJNDI is false: " + JtsExcep + " Code: " + JtsCode ); 
						CPISGeneral.ErrorLog_MT( 5, JtsCode,
								"RegisterSite_MT/NGOConnectToServer", JtsExcep.errorMsg , false, null, JtsExcep);
						message = "RegisterSite_MT/NGOConnectToServer : " + JtsExcep.errorMsg;

						//Disconnect the remote SMS Server
						if(SMSType == 1)
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );

						throw new JPISException( JtsCode, message);
					}
				}
				else
					JtsIsrvr = new JtsImgSrvr (JtsCon, ISEncoding);
			}

			try
			{
				// SiteId is filled in by the server here and read back as SiteId.value below. A
				// nonzero oSQLStat.value reports a server-side failure without raising
				// JtsException.
				JtsIsrvr.NGOISRegisterSite(cabinetName, strSiteAddress, sPortId,
					SiteName, SiteId, oSQLStat, SMSType,smsXml, roleBasedAccess, region);

				if(oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT( 2, oSQLStat.value,
								"RegisterSite_MT/NGOISRegisterSite", oSQLStat.errorMsg , false, null);
					message = "RegisterSite_MT/NGOISRegisterSite: " + oSQLStat.errorMsg;

					// Cleanup order for this path: close a connection opened here, then drop the
					// remote SMS link, then throw.
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					//Disconnect the remote SMS Server
					if(SMSType == 1)
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );

					throw new JPISException( oSQLStat.value, message);
				}
			}
			catch( JtsException Excep )
			{
				int JtsCode = Excep.getErrorCode(); 
				if (CImageServer.IsDebugLogEnabled)				
				CImageServer.writeImageServerDebugLog(cabinetName,
						"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = After NGOISRegisterSite is generated in DB : \r\n"
								+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
								+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
								+ " . Cause : " + Excep + " Code: " + JtsCode ); 
				message = "RegisterSite_MT/NGOISRegisterSite: " + Excep.errorMsg;

				CPISGeneral.ErrorLog_MT( 5, JtsCode,
							"RegisterSite_MT/NGOISRegisterSite", message , false, null, Excep);
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				//Disconnect the remote SMS Server
				if(SMSType == 1)
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );

				throw new JPISException( JtsCode, message);
			}

			// If this SMS id is for a remote SMS node, then also update the remote SMS Server
			if( SMSType == 1)
			{
				// Remote site registration call
				JPISRecoverSite oSiteInfo = new JPISRecoverSite();
				// The Id assigned by the Transaction Server is what gets passed to the remote SMS,
				// so both sides hold the same site Id.
				oSiteInfo.m_sSiteId = SiteId.value;
				oSiteInfo.m_strSiteAddress = new String(strSiteAddress);
				oSiteInfo.m_sPortId = sPortId;
				oSiteInfo.m_strSiteName = new String(SiteName);

				try
				{
					CPISIOInterface.ISRegisterSite_MT(oSiteInfo, hRemoteSMS );

				}
				catch( JPISException  ISExcep )
				{
					// Rollback step: the site row already exists in the Transaction Server, so it
					// is removed again. This keeps the database from listing a site that the
					// remote SMS never accepted. It reuses oSQLStat, which still holds 0 from the
					// successful registration.
					try
					{
						//Transaction Rollback needed. If registration with 
					   //remote server fails, unregister the site in TXN DB.

						JtsIsrvr.NGOISUnRegisterSite(cabinetName, SiteId.value, oSQLStat);

						if (CImageServer.IsDebugLogEnabled)							
						CImageServer.writeImageServerDebugLog(cabinetName,
								"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = For SMS type 1: After NGOISRegisterSite_Input and After NGOISRegisterSite is generated in DB but CPISIOInterface.ISRegisterSite_MT failed and JtsIsrvr.NGOISUnRegisterSite executed  : \r\n"
										+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
										+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
										+ " . Cause (IsExcep): " + ISExcep );
						if(oSQLStat.value != 0)
						{
							CPISGeneral.ErrorLog_MT( 2, oSQLStat.value,
									"RegisterSite_MT/NGOISUnRegisterSite", oSQLStat.errorMsg , false, null);
							message = "RegisterSite_MT/NGOISUnRegisterSite: " + oSQLStat.errorMsg;

							if (JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();

							//Disconnect the remote SMS Server
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );

							throw new JPISException( oSQLStat.value, message);
						}
					}
					catch( JtsException Excep )
					{
						int JtsCode = Excep.getErrorCode(); 
						if (CImageServer.IsDebugLogEnabled)							
						CImageServer.writeImageServerDebugLog(cabinetName,
								"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> " + sPortId + " </sPortId> . RegisterSite_MT = For SMS type 1: After NGOISRegisterSite_Input and After NGOISRegisterSite is generated in DB but CPISIOInterface.ISRegisterSite_MT failed and JtsIsrvr.NGOISUnRegisterSite executed  : \r\n"
										+ "\t<SiteName>" + SiteName + "</SiteName> <SiteAddress> " + strSiteAddress + " </SiteAddress> <SiteId>" + SiteId + "</SiteId> <SMSType>" + SMSType + "</SMSType>"
										+		" <smsXml>" + smsXml + "</smsXml> <roleBasedAccess>" + roleBasedAccess + "</roleBasedAccess> <region>" + region + "</region>"
										+ " . Cause : " + Excep + " Code: " + JtsCode ); 
						message = "RegisterSite_MT/NGOISUnRegisterSite: " + Excep.errorMsg;
						CPISGeneral.ErrorLog_MT( 5, JtsCode,
								"RegisterSite_MT/NGOISUnRegisterSite", message , false, null, Excep);
						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						//Disconnect the remote SMS Server
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );

						throw new JPISException( JtsCode, message);
					}

					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					//Disconnect the remote SMS Server
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );

					// The original remote registration failure is rethrown only after a clean
					// unregister. Failures of the unregister itself take precedence and are thrown
					// from the blocks above instead.
					throw ISExcep;
				}
			} // End of RemoteSMS section 

			// Normal exit: both connections opened by this method are released before returning.
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			//Disconnect the remote SMS Server
			if( SMSType == 1)
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );

			return;
		}
		catch( Exception e )
		{
			// Every exception raised inside the outer try ends up here, including each
			// JPISException thrown above. It is rethrown with code -1000, and the earlier code
			// survives only inside the message text. Callers that need the specific code cannot
			// rely on the exception's own code.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode,
				"RegisterSite_MT/Exception", e.getMessage() , false, null, e);
			message = "RegisterSite_MT/Exception : " + e.getMessage();

			if( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException( JtsCode, (String)message);
		}
		catch( Error er )
		{
			// Errors such as OutOfMemoryError are also converted to JPISException with code -1000.
			// Only the Transaction Server connection is closed at this point.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode,
				"RegisterSite_MT/Error", er.getMessage() , false, null, er);
			message = "RegisterSite_MT/Error : " + er.getMessage();

			if( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException( JtsCode, (String)message);
		}
	}

}
