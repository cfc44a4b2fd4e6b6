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
 * This class holds the transaction that registers a site. Each step checks inputs or opens a
 * connection, and every failure releases what was opened before throwing JPISException.
 */
public class CPISRegisterTxn implements JPISErrors, JPISConstants
{
/**
 * Validates the inputs, connects to the image server (and, for SMS type 1, to the
 * remote SMS), registers the site and returns the new site id in SiteId.
 */
public static void RegisterSite_MT(JtsConnection JtsCon, String JtsAddress,
									  short PortId, String cabinetName,
									  String SiteAddress, short sPortId,
									  String SiteName, JPDBShort SiteId,
									  short SMSType, String smsXml,
									  char roleBasedAccess, String region, String vPCEndpoint)
															throws JPISException
	{
		CSMSRqstr hRemoteSMS = null;
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;  // Error Message
		String ISEncoding = CImageServer.ISEncoding;

		try
		{
			// At least one way to reach the transaction server is required: either an open JtsCon
			// or an address to connect to. When IsJNDI is set, the JNDI settings are used and
			// neither value is read beyond this check.
			if (JtsCon == null && JtsAddress == null)
			{
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"+
							"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
							"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
							"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
									"<VPCEndpoint>"+vPCEndpoint+"</VPCEndpoint>");
				}

				CPISGeneral.ErrorLog_MT(3,-6001,
							   "RegisterSite_MT",
							   "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
							   false,null);
				message = "RegisterSite_MT : " +
						  "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";

				throw new JPISException(-6001,message);
			}

			// The cabinet name is checked after the connection parameters. The debug log above is
			// keyed by cabinetName, so here it receives null.
			if (cabinetName == null)
			{
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"+
							"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
							"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
							"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
							"<VPCEndpoint>"+vPCEndpoint+"</VPCEndpoint>");
				}

				CPISGeneral.ErrorLog_MT(3, -6001,
							   "RegisterSite_MT",
							   "Invalid cabinet name specified.",
							   false,null);

				message = "RegisterSite_MT : " +
						  "Invalid Cabinet Name : " + cabinetName + " specified.";

				throw new JPISException(-6001, message);
			}

			// The site address is mandatory only for SMS type 1, where it is also used to reach
			// the remote SMS. It may be at most 49 characters; for example, a 50-character address
			// is rejected.
			if ((SMSType == 1) &&
				((SiteAddress == null) ||
				(SiteAddress.length() > 49)))
			{
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"+
							"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
							"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
							"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
							"<VPCEndpoint>"+vPCEndpoint+"</VPCEndpoint>");
				}

				CPISGeneral.ErrorLog_MT(3, -6001,
							   "RegisterSite_MT",
							   "Invalid SiteAddress specified.",
							   false,null);

				message = "RegisterSite_MT : " +
						  "Invalid SiteAddress : " + SiteAddress + " specified.";

				throw new JPISException(-6001, message);
			}

			// PortId is a short, so its values lie between -32768 and 32767. As a result, only the
			// negative test can reject a value.
			if ((SMSType == 1) &&
				((PortId < 0) ||
				(PortId > 65535)))
			{
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"+
							"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
							"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
							"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
							"<VPCEndpoint>"+vPCEndpoint+"</VPCEndpoint>");
				}

				CPISGeneral.ErrorLog_MT(3, -6001,
							   "RegisterSite_MT",
							   "Invalid PortId specified.",
							   false,null);

				message = "RegisterSite_MT : " +
						  "Invalid PortId : " + PortId + " specified.";

				throw new JPISException(-6001, message);
			}

			// The site name is mandatory for every SMS type and may be at most 34 characters.
			if ((SiteName == null) ||
				(SiteName.length() > 34))
			{
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"+
							"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
							"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
							"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
							"<VPCEndpoint>"+vPCEndpoint+"</VPCEndpoint>");
				}

				CPISGeneral.ErrorLog_MT(3, -6001,
							   "RegisterSite_MT",
							   "Invalid SiteName specified.",
							   false,null);

				message = "RegisterSite_MT : " +
						  "Invalid SiteName : " + SiteName + " specified.";

				throw new JPISException(-6001, message);
			}

			// SiteId is an output holder that receives the new site id. It must be supplied
			// non-null so that the result can be written into it.
			if (SiteId == null)
			{
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n"+
							"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
							"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
							"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
							" <VPCEndpoint>"+vPCEndpoint+"</VPCEndpoint>");
				}

				CPISGeneral.ErrorLog_MT(3, -6001,
							   "RegisterSite_MT",
							   "Invalid Output Parameter For " +
							   "SiteId:NULL specified",
							   false,null);

				 message = "RegisterSite_MT : " +
						   "Invalid Output Parameter For SiteId:NULL specified";
				throw new JPISException(-6001, message);
			}

			/**************************************************

			connect to the remote sms

			**************************************************/
			JPDBInteger oSQLStat = new JPDBInteger();

			// The SMS connection is opened before the image server connection. As a result, every
			// later failure path must disconnect it when SMSType is 1.
			if (SMSType == 1)
			{
				// hRemoteSMS stays null for every other SMS type. Each disconnect call is
				// therefore guarded by SMSType == 1.
				hRemoteSMS = new CSMSRqstr();
				/*connect to the remote server*/
				CPISIOInterface.ISConnectToRemoteSMS_MT(
												  hRemoteSMS,
												  SiteAddress,
												  sPortId,
												  false,
												  null);
			}

			/**************************************************

					connect to the ngo server

			**************************************************/
			if (CImageServer.IsJNDI)
			{
				try
				{
					 // ISEncoding is taken once from CImageServer at entry. A later change to that
					 // setting does not affect this call.
					 JtsIsrvr = new JtsImgSrvr(ISEncoding);

					 JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
												 CImageServer.ISJndiContextFactory,
												 CImageServer.ISLookupBean,
												 CImageServer.ISUrlPackagePrefix,
												 CImageServer.ISPartitionName);
					// The flag records that this method owns the connection and must close it. A
					// caller-supplied JtsCon is wrapped but never closed here.
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					// JtsIsrvr is cleared on a failed connect so that no half-initialised server
					// object is used afterwards.
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
	
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input and JtsIsrvr.NGOConnectToServer failed : \r\n"+
								"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
								"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
								"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
								" . Cause when IsJNDI is true: "+JtsExcep+" Code: "+ JtsCode+"<VPCEndpoint>"+vPCEndpoint+"</VPCEndpoint>");
					}
	
					CPISGeneral.ErrorLog_MT(5, JtsCode,
									"RegisterSite_MT/NGOConnectToServer",
									JtsExcep.errorMsg,
									false,null,JtsExcep);

					message = "RegisterSite_MT/NGOConnectToServer : " +
						JtsExcep.errorMsg;


					// The remote SMS connection was opened before the image server connection. It
					// has to be released on this failure path, or it would stay open.
					if (SMSType == 1)
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
															 false,
															 null);
	
					throw new JPISException(JtsCode,message);
				}
			}
			else
			{
				// When JNDI is not in use and no connection is supplied, a new one is opened from
				// JtsAddress and PortId. The first check guarantees that JtsAddress is non-null
				// here.
				if (JtsCon == null)
				{
					/* try to establish a new connection */
					try
					{
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
	
						JtsIsrvr.NGOConnectToServer(JtsAddress,
												PortId,
												0);
						JtsCloseConFlag = true;
					}
					catch (JtsException JtsExcep)
					{
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
	
						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input and JtsIsrvr.NGOConnectToServer failed : \r\n"+
									"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
									"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
									"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
									" . Cause when IsJNDI is false: "+JtsExcep+" Code: "+ JtsCode+"<VPCEndpoint>"+vPCEndpoint+"</VPCEndpoint>");
						}
	
						CPISGeneral.ErrorLog_MT(5, JtsCode,
										"RegisterSite_MT/NGOConnectToServer",
										JtsExcep.errorMsg,
										false,null,JtsExcep);
	
						message = "RegisterSite_MT/NGOConnectToServer : " +
							JtsExcep.errorMsg;

						if (SMSType == 1)
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
																 false,
																 null);
	
						throw new JPISException(JtsCode,message);
					}
				}
				else
				{
					// The caller's existing connection is reused. JtsCloseConFlag stays false, so
					// none of the exit paths close it.
					JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
				}
			}

			/**************************************************

					register the new site id

			**************************************************/
			try
			{
				JtsIsrvr.NGOISRegisterSite(cabinetName,
								   SiteAddress,
								   sPortId,
								   SiteName,
								   SiteId,
								   oSQLStat,
								   SMSType,
								   smsXml,
								   roleBasedAccess,
								   region,
								   vPCEndpoint);
				/*check for error */
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
								   "RegisterSite_MT/NGOISRegisterSite",
								   oSQLStat.errorMsg,
								   false,null);

					message = "RegisterSite_MT/NGOISRegisterSite: " +
							  oSQLStat.errorMsg;
					
					// Cleanup mirrors the setup in reverse: the image server connection first,
					// then the remote SMS.
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					if (SMSType == 1)
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
															 false,
															 null);

					throw new JPISException(oSQLStat.value,
											 message);
				}
			}
			catch(JtsException Excep)
			{
				// This path covers a transport or server exception from NGOISRegisterSite. The Jts
				// error code is kept as the code of the thrown exception.
				int JtsCode = Excep.getErrorCode();

				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = After NGOISRegisterSite is generated in DB : \r\n"+
							"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
							"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
							"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
							" . Cause : "+Excep+" Code: "+ JtsCode+"<VPCEndpoint>"+vPCEndpoint+"</VPCEndpoint>");
				}

				message = "RegisterSite_MT/NGOISRegisterSite: " + Excep.errorMsg ;
					
				CPISGeneral.ErrorLog_MT(5, JtsCode,
								"RegisterSite_MT/NGOISRegisterSite",
								message,
								false,null,Excep);

				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				if (SMSType == 1)
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
														 false,
														 null);

				throw new JPISException(JtsCode,message);
			}

			/**************************************************

						register the site to the sms

			**************************************************/
			
			// Only SMS type 1 registers the site with the remote SMS
			if (SMSType == 1)
			{
				// The SMS record is built from the id just assigned by the database, together with
				// the validated address, port and name. SiteAddress is non-null here because of
				// the SMS type 1 check.
				JPISRecoverSite oSiteInfo = new JPISRecoverSite();

				oSiteInfo.m_sSiteId = SiteId.value;
				oSiteInfo.m_strSiteAddress = new String(SiteAddress);
				oSiteInfo.m_sPortId = sPortId;
				oSiteInfo.m_strSiteName = new String(SiteName);

				try
				{ 
					CPISIOInterface.ISRegisterSite_MT(oSiteInfo,
														  hRemoteSMS);
				}
				catch (JPISException ISExcep)
				{
					// roll back the site registered in the database
					try
					{
						// If the remote SMS registration fails, the site row already created in
						// the database is removed again. This keeps the database and the SMS in
						// step. SiteId.value still holds the id that NGOISRegisterSite returned.
						// The same oSQLStat object is reused, so its value now reflects the
						// unregister call.
						JtsIsrvr.NGOISUnRegisterSite(cabinetName, SiteId.value, oSQLStat);

						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = For SMS type 1: After NGOISRegisterSite_Input and After NGOISRegisterSite is generated in DB but CPISIOInterface.ISRegisterSite_MT failed and JtsIsrvr.NGOISUnRegisterSite executed  : \r\n"+
									"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
									"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
									"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
									" . Cause (IsExcep): "+ISExcep);
						}

						// A nonzero status means the rollback itself failed. Both connections are
						// released, and that status is thrown instead of the original SMS error.
						if (oSQLStat.value != 0)
						{
							CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
										   "RegisterSite_MT/NGOISUnRegisterSite",
										   oSQLStat.errorMsg,
										   false,null);

							message = "RegisterSite_MT/NGOISUnRegisterSite: " +
									  oSQLStat.errorMsg;

							if (JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();

							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
																 false,
																 null);

							throw new JPISException(oSQLStat.value,
													 message);
						}
					}
					catch(JtsException Excep)
					{
						int JtsCode = Excep.getErrorCode();
	
						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> " +JtsAddress+ " </JtsAddress> <PortId> "+PortId+" </PortId> <sPortId> " +sPortId+ " </sPortId> . RegisterSite_MT = For SMS type 1: After NGOISRegisterSite_Input and After NGOISRegisterSite is generated in DB but CPISIOInterface.ISRegisterSite_MT failed and JtsIsrvr.NGOISUnRegisterSite executed  : \r\n"+
									"\t<SiteName>"+SiteName+"</SiteName> <SiteAddress> "+SiteAddress+" </SiteAddress> " +
									"<SiteId>"+SiteId+"</SiteId> <SMSType>"+SMSType+"</SMSType> " +
									"<smsXml>"+smsXml+"</smsXml> <roleBasedAccess>"+roleBasedAccess+"</roleBasedAccess> <region>"+region+"</region>" +
									" . Cause : "+Excep+" Code: "+ JtsCode);
						}
	
						message = "RegisterSite_MT/NGOISUnRegisterSite: " + Excep.errorMsg ;
							
						CPISGeneral.ErrorLog_MT(5, JtsCode,
										"RegisterSite_MT/NGOISUnRegisterSite",
										message,
										false,null,Excep);

						// The rollback call threw. The connection is closed only if this method
						// opened it. The SMS handle is always disconnected here, because this path
						// runs only for SMS type 1.
						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();

						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
															 false,
															 null);
	
						throw new JPISException(JtsCode,message);
					}

					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
														 false,
														 null);

					// The cleanup has already run. The original SMS failure is thrown again, so
					// the caller sees the registration error rather than the outcome of the
					// rollback.
					throw ISExcep;
				}
			}

			// On success, only connections that this method opened are released; a caller-supplied
			// JtsCon stays open.
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			if (SMSType == 1)
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
													 false,
													 null);

		}//end of try
		catch (Exception e)
		{
			// Every exception that escapes the try block reaches this handler and is thrown again
			// as a JPISException with code -1000. Only the image server connection opened here is
			// closed at this point; the remote SMS is not disconnected in this handler.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000,JtsCode,
						   "RegisterSite_MT/Exception",e.getMessage(),
						   false,null,e);

		 	message = "RegisterSite_MT/Exception : " +
					  e.getMessage();

			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
						
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000;

			// Errors such as out-of-memory are converted into a JPISException with code -1000 as
			// well. The connection is closed only if this method opened it.
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,
						   "RegisterSite_MT/Error",er.getMessage(),
						   false,null,er);

		 	message = "RegisterSite_MT/Error : " +
					  er.getMessage();

			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
						
			throw new JPISException(JtsCode,message);
		}
   }//RegisterSite_MT
}
