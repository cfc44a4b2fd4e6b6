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
 * Registers a site in the image server database and, for SMSType 1, also on the remote SMS at
 * SiteAddress:sPortId. The new site id is written back through SiteId. Any failure ends in a
 * JPISException.
 */
public static void RegisterSite_MT(	JtsConnection	JtsCon,
									String			JtsAddress, 
									short			PortId,
									String			cabinetName,	
									String			SiteAddress, 
									short			sPortId, 
									String			SiteName, 
									JPDBShort		SiteId,
									short			SMSType,
									String			strUserName, 
									String			strUserPassword,
									String			strNameSpace )
							throws JPISException
{

	CSMSRqstr		hRemoteSMS				= null;
	JtsImgSrvr		JtsIsrvr				= null;
	boolean			JtsCloseConFlag			= false;
	String			message					= null;
	// The encoding is read once so that both ways of building a JtsImgSrvr use the same value.
	String			ISEncoding				= CImageServer.ISEncoding;
	
	try
	{
	// At least one of an open connection or a server address is required. Both being null is the
	// only connection case rejected.
	if( (JtsCon == null) && (JtsAddress==null) )
	{
		// The password is always masked as **** in this debug line and the ones like it; the other
		// parameters are logged as given.
		if ( CImageServer.IsDebugLogEnabled )
			CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace>");
		
		
		CPISGeneral.ErrorLog_MT (	3,
									-6001,
									"RegisterSite_MT",
									"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
									false,
									null		);
			message = "RegisterSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			throw new JPISException( -6001, message );
	}
		if ( cabinetName == null )
		{
			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace>");
			
			CPISGeneral.ErrorLog_MT (	3,
										-6001,
										"RegisterSite_MT",
										"Invalid cabinet name specified.",
										false,
										null		);
			message = "RegisterSite_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
			throw new JPISException( -6001, message );
		}
		else if( SMSType == 1 )
		{
			// SiteAddress is checked only for SMSType 1. Other types pass it straight to the
			// database call, possibly as null. It may be at most 49 characters long.
			if( SiteAddress == null || SiteAddress.length() >  49 )
			{
				if ( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace>");
				
				CPISGeneral.ErrorLog_MT (	3,
											-6001,
											"RegisterSite_MT",
											"Invalid SiteAddress specified.",
											false,
											null		);

				message = "RegisterSite_MT : Invalid SiteAddress : "+SiteAddress+" specified.";
				throw new JPISException( -6001, message );
			}
			else if( PortId < 0 || PortId > 65535)
			{
				if ( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace>");
				
				CPISGeneral.ErrorLog_MT (	3,
											-6001,
											"RegisterSite_MT",
											"Invalid PortId specified.",
											false,
											null		);
				message = "RegisterSite_MT : Invalid PortId : "+PortId+" specified.";
				throw new JPISException( -6001, message );
			}
		}
		// SiteName may be at most 34 characters long, and null is rejected for every SMSType.
		if(SiteName==null || SiteName.length() > 34)
		{
			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace>");
			
			CPISGeneral.ErrorLog_MT (	3,
										-6001,
										"RegisterSite_MT",
										"Invalid SiteName specified.",
										false,
										null		);
			message = "RegisterSite_MT : Invalid SiteName : "+SiteName+" specified.";
			throw new JPISException( -6001, message );
		}
		// SiteId is an output holder filled in by NGOISRegisterSite, so it must be supplied even
		// though its value on entry is not used.
		if( SiteId == null )
		{
			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace>");
			
			CPISGeneral.ErrorLog_MT (	3,
										-6001,
										"RegisterSite_MT",
										"Invalid Output Parameter For SiteId:NULL specified",
										false,
										null					);
			message = "RegisterSite_MT : Invalid Output Parameter For SiteId:NULL specified";
			throw new JPISException( -6001, message );
		}
		// This status holder receives the database result from the register call and, on rollback,
		// from the unregister call.
		JPDBInteger	oSQLStat	= new JPDBInteger();
		if( SMSType == 1 )
		{
			// The remote SMS connection is opened before the image server connection. Every
			// failure path from here on must disconnect it when SMSType is 1.
			hRemoteSMS = new CSMSRqstr();
			
			CPISIOInterface.ISConnectToRemoteSMS_MT(	hRemoteSMS,
														SiteAddress,
														sPortId,
														false,
														null		);
		}
		// In JNDI mode the server is located from the CImageServer settings. JtsCon, JtsAddress
		// and PortId are not used for this connection.
		if ( CImageServer.IsJNDI )
		{
			try
				{
					JtsIsrvr = new JtsImgSrvr( ISEncoding );
					JtsIsrvr.NGOConnectToServer(	CImageServer.ISProviderURL,
													CImageServer.ISJndiContextFactory,
	                                  				CImageServer.ISLookupBean,
	                                  				CImageServer.ISUrlPackagePrefix,
	                                  				CImageServer.ISPartitionName	);
					
					// The flag is set only when this method opened the connection itself. A
					// caller-supplied JtsCon is wrapped but never closed here, because the caller
					// owns it.
					JtsCloseConFlag = true; 
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					
					int JtsCode	= JtsExcep.getErrorCode();

					if ( CImageServer.IsDebugLogEnabled )
						CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input and JtsIsrvr.NGOConnectToServer failed : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace> .Cause when IsJNDI is true: " + JtsExcep + " Code: "+ JtsCode );
					
					CPISGeneral.ErrorLog_MT (	5,
												JtsCode,
												"RegisterSite_MT/NGOConnectToServer",
												JtsExcep.errorMsg,
												false,
												null,
												JtsExcep				);
					message = "RegisterSite_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					if( SMSType == 1 )
					{
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS,
																		false,
																		null		);
					}
					throw new JPISException( JtsCode, message );
				}
		}
		else
		{
			// Without a caller connection, a new one is opened to JtsAddress:PortId. The first
			// check guarantees JtsAddress is non-null in this case.
			if(JtsCon == null)
			{
				try
				{
					JtsIsrvr=new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer( JtsAddress, PortId, 0	); 
					
					JtsCloseConFlag=true; 

				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					
					int JtsCode	= JtsExcep.getErrorCode();

					if ( CImageServer.IsDebugLogEnabled )
						CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> . RegisterSite_MT = After NGOISRegisterSite_Input and JtsIsrvr.NGOConnectToServer failed : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace> .Cause when IsJNDI is false: " + JtsExcep + " Code: "+ JtsCode );

					CPISGeneral.ErrorLog_MT (	5,
												JtsCode,
												"RegisterSite_MT/NGOConnectToServer",
												JtsExcep.errorMsg,
												false,
												null,
												JtsExcep				);
					message	= "RegisterSite_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					if( SMSType == 1 )
					{
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS,
																		false,
																		null		);
					}
					throw new JPISException( JtsCode, message );
				}
			}
			else
			{
				// This reuses the caller's open connection. JtsCloseConFlag stays false, so none
				// of the cleanup paths close it.
				JtsIsrvr = new JtsImgSrvr( JtsCon, ISEncoding );
			}
		}
		
		try
		{
			JtsIsrvr.NGOISRegisterSite(	cabinetName,
										SiteAddress, 
										sPortId,
										SiteName,
										SiteId,
										oSQLStat,
										SMSType,
										strUserName,
										strUserPassword,
										strNameSpace		);

			// A non-zero status is a database-level failure reported without an exception. It must
			// be turned into a JPISException here, or the failure would be treated as success.
			if( oSQLStat.value != 0 )
			{
				if ( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> . RegisterSite_MT = After NGOISRegisterSite is generate in DB : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace>");
					
				CPISGeneral.ErrorLog_MT (  	2,
											oSQLStat.value,
											"RegisterSite_MT/NGOISRegisterSite",
											oSQLStat.errorMsg,
											false,
											null				);
				message = "RegisterSite_MT/NGOISRegisterSite: " + oSQLStat.errorMsg;
				
				if (JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection( 				); 
				
				if( SMSType == 1 )
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS,
																	false,
																	null			);
				}
				throw new JPISException( oSQLStat.value, message );
			}
		}
		catch( JtsException Excep )
		{
			int	JtsCode	= Excep.getErrorCode();
			message	= "RegisterSite_MT/NGOISRegisterSite: " + Excep.errorMsg;

			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> . RegisterSite_MT = After NGOISRegisterSite is generate in DB : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace> .Cause when DBRegister failed: " + Excep + " Code: "+ JtsCode );

  			CPISGeneral.ErrorLog_MT (  	5,
  										JtsCode,
  										"RegisterSite_MT/NGOISRegisterSite",
  										message,
  										false,
  										null,
  										Excep					            );

  			if (JtsCloseConFlag )
  				JtsIsrvr.NGOCloseConnection( 				); 
  			if( SMSType == 1 )
  			{
  				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS,
																false,
																null			);
  			}

			throw new JPISException( JtsCode, message );				
		}

  		// The remote registration runs only after the database insert has succeeded, so
  		// SiteId.value holds the new id and the database row can be rolled back if the remote step
  		// fails.
  		if( SMSType == 1 )
  		{
  			JPISRecoverSite	oSiteInfo	= new JPISRecoverSite();
  			oSiteInfo.m_sSiteId			= SiteId.value;
  			// These copies detach the recovery record from the caller's strings. SiteAddress and
  			// SiteName are non-null here because of the SMSType 1 checks above.
  			oSiteInfo.m_strSiteAddress	= new String( SiteAddress );
  			oSiteInfo.m_sPortId			= sPortId;
  			oSiteInfo.m_strSiteName		= new String( SiteName );
  			
  			try
  			{
  				CPISIOInterface.ISRegisterSite_MT (	oSiteInfo,
													hRemoteSMS 		);
  			}
  			catch( JPISException	ISExcep )
  			{
  				// Roll back the database registration when the remote site could not be registered
  				try
  				{
  					// This is the rollback of the database row just created. It reuses oSQLStat,
  					// so that object's status now reflects the unregister call, not the register
  					// call.
  					JtsIsrvr.NGOISUnRegisterSite(	cabinetName,
  												SiteId.value,
  												oSQLStat			);
  					
  					if ( CImageServer.IsDebugLogEnabled )
  						CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> .  For SMS type 1: After NGOISRegisterSite_Input and After NGOISRegisterSite is generated in DB but CPISIOInterface.ISRegisterSite_MT failed and JtsIsrvr.NGOISUnRegisterSite executed : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace>" +" + Cause when SiteDB(ISExcep) failed: " + ISExcep);
					
  					// If the rollback itself fails, that failure is thrown instead of the original
  					// remote error, and the database row may remain.
  					if(oSQLStat.value!=0)
  					{
  						CPISGeneral.ErrorLog_MT (  	2,
													oSQLStat.value,
													"RegisterSite_MT/NGOISUnRegisterSite",
													oSQLStat.errorMsg,
													false,
													null							);
  						message	= "RegisterSite_MT/NGOISUnRegisterSite: " + oSQLStat.errorMsg;
  						if (JtsCloseConFlag )
  							JtsIsrvr.NGOCloseConnection( 			); 

  						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS,
																		false,
																		null		);
					
  						throw new JPISException(oSQLStat.value, message);
  					}
  				}
  				catch( JtsException Excep )
  				{
				
  					int			JtsCode	= Excep.getErrorCode();
  					message				= "RegisterSite_MT/NGOISUnRegisterSite: " + Excep.errorMsg;

  					if ( CImageServer.IsDebugLogEnabled )
  						CImageServer.writeImageServerDebugLog( 	cabinetName, 	"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon> <JtsAddress> " + JtsAddress + " </JtsAddress> <PortId> " + PortId + " </PortId> <sPortId> "+sPortId+" </sPortId> .  For SMS type 1: After NGOISRegisterSite_Input and After NGOISRegisterSite is generated in DB but CPISIOInterface.ISRegisterSite_MT failed and JtsIsrvr.NGOISUnRegisterSite executed  : " + "\r\n\t<SiteName>"+SiteName+"</SiteName>"+ " <SiteAddress> " + SiteAddress + " </SiteAddress> " + "<SiteId>"+SiteId+"</SiteId>" + " <SMSType>"+SMSType+"</SMSType>" + " <strUserName>"+strUserName+"</strUserName>" + " <strUserPassword>****</strUserPassword>"+" <strNameSpace>"+strNameSpace+"</strNameSpace>" +" + Cause when SiteDB failed: " + Excep + "Code: "+ JtsCode);
					
  					CPISGeneral.ErrorLog_MT (  	5,
												JtsCode,
												"RegisterSite_MT/NGOISUnRegisterSite",
												message,
												false,
												null,
												Excep					);
  					
  					if (JtsCloseConFlag )
  						JtsIsrvr.NGOCloseConnection( 				); 

  					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS,
																false,
																null		);
					
  					throw new JPISException( JtsCode, message );				
  				}
				
				
  				if (JtsCloseConFlag )
				
  					JtsIsrvr.NGOCloseConnection( 					); 
				
				
  				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(		hRemoteSMS,
																	false,
																	null		);

  				// After the rollback and cleanup succeed, the original remote failure is rethrown
  				// unchanged, so the caller sees why registration failed and not the rollback
  				// result.
  				throw ISExcep; 
  			}
  		}
  		// On success, the image server connection is closed only if this method opened it. The
  		// remote SMS handle is released after that.
  		if (JtsCloseConFlag )
  			JtsIsrvr.NGOCloseConnection( 			); 

  		if( SMSType == 1 )
  		{
  			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS,
															false,
															null			);
  		}
	}
	catch( Exception e )
	{
		int			JtsCode				= -1000;
			
		CPISGeneral.ErrorLog_MT (	-1000,
				                    JtsCode,
				                    "RegisterSite_MT/Exception",
				                    e.getMessage(),
				                    false,
				                    null,
				                    e				);
		
		message = "RegisterSite_MT/Exception : " + e.getMessage();
		
		if (JtsCloseConFlag )
			JtsIsrvr.NGOCloseConnection( 				); 

		throw new JPISException( JtsCode, message );
	}
	catch( Error er)
	{
		int			JtsCode				= -1000;
			
		CPISGeneral.ErrorLog_MT (	-1000,
				                    JtsCode,
				                    "RegisterSite_MT/Error",
				                    er.getMessage(),
				                    false,
				                    null,
				                    er				);
		
		message = "RegisterSite_MT/Error : " + er.getMessage();
		
		if (JtsCloseConFlag )
			JtsIsrvr.NGOCloseConnection( 				); 

		throw new JPISException( JtsCode, message );
	}
}
}
