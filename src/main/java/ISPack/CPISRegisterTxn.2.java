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

/*
 * Module       : CPISRegisterTxn.java
 * Module Type  : Class
 * Description : Registers remote sites in the cabinet through the
 * Transaction Server and with the remote SMS.
 */
public class CPISRegisterTxn implements JPISErrors, JPISConstants
{
	
	/* Function to Register the Remote Site in the Repository and also register it with the remote SMS
	* Input Parameters :
	*	(JtsConnection)JtsCon 	  : Connection to the Transaction Server, or null to connect here.
	*	(String)JtsAddress		  : Socket Address of the Transaction Server.	
	*	(short)PortId			  : Socket Port Number Of the Transaction Server.
	*	(String)cabinetName		  : Cabinet Name which we are connected to.
	*	(String)SiteAddress		  : Site Address to which we are to connect to (Remote Site (SMS))
	*	(short)sPortId			  : Socket Port Number of Remote Site.
	*	(String)SiteName		  : Site Name (Name of the Remote Site)
	* Output Parameters :
	*	(JPDBShort)SiteId		  : Returns the Site Id of the Site Registered in the cabinet.
	* Returns			:
	*						none
	*/
	 public static void RegisterSite_MT( JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, String SiteAddress, 
                                         short sPortId, String SiteName, JPDBShort SiteId) throws JPISException 
	{

		CSMSRqstr hRemoteSMS = null;

		JtsImgSrvr JtsIsrvr = null;

		boolean JtsCloseConFlag = false;

		String message = null;

		String ISEncoding = CImageServer.ISEncoding;

                JPISRecoverSite oSiteInfo = null;
                                
		try
		{
			// Both null means there is no way to reach the Transaction Server. A caller connection
			// with a null address is accepted, and so is a null connection with an address given.
			if (JtsCon == null && JtsAddress == null)
			{
				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId>");

				CPISGeneral.ErrorLog_MT(3, -6001, 
										"RegisterSite_MT", 
										"Invalid Socket Handle or "+
										"Connection parameters to connect to Transaction Server.", 
										false, null);
				message = "RegisterSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				
				throw new JPISException(-6001, message);
			}

			if (cabinetName == null)
			{
				if(CImageServer.IsDebugLogEnabled)
			    CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId>");

				CPISGeneral.ErrorLog_MT(3, -6001, 
										"RegisterSite_MT", 
										"Invalid cabinet name specified.", 
										false, null);
					
				message = "RegisterSite_MT : Invalid Cabinet Name : "+
						   cabinetName+" specified.";

				throw new JPISException(-6001, message);
			}

			// SiteAddress may be at most 49 characters. A 49-character address passes and a
			// 50-character one is rejected with -6001.
			if (SiteAddress == null || (SiteAddress.length() > 49))
			{
				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId>");

				CPISGeneral.ErrorLog_MT(3, -6001, 
										"RegisterSite_MT", 
										"Invalid SiteAddress specified.", 
										false, null);
					
				message = "RegisterSite_MT : Invalid SiteAddress : "+
						   SiteAddress+" specified.";

				throw new JPISException(-6001, message);
			}


			// Only the Transaction Server port is range-checked here. sPortId, the remote site
			// port, is passed on without a check.
			if (( PortId < 0 ) || (PortId > 65535))
			{
				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId>");

				CPISGeneral.ErrorLog_MT(3, -6001, 
										"RegisterSite_MT", 
										"Invalid PortId specified.", 
										false, null);
					
				message = "RegisterSite_MT : Invalid PortId : "+
						   PortId+" specified.";

				throw new JPISException(-6001, message);
			}

			// SiteName may be at most 34 characters, so a 35-character name is rejected with
			// -6001.
			if (SiteName == null || ( SiteName.length() > 34))
			{
				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId>");

				CPISGeneral.ErrorLog_MT(3, -6001, 
										"RegisterSite_MT", 
										"Invalid SiteName specified.", 
										false, null);
				
				message = "RegisterSite_MT : Invalid SiteName : "+
						   SiteName+" specified.";

				throw new JPISException(-6001, message);
			}

			// SiteId is an output holder that NGOISRegisterSite fills in, so it must exist before
			// the call.
			if ( SiteId == null )
			{
				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId>");

				CPISGeneral.ErrorLog_MT(3, -6001, 
										"RegisterSite_MT", 
										"Invalid Output Parameter For SiteId:NULL specified", 
										false, null);
				
				message = "RegisterSite_MT : Invalid Output Parameter For SiteId:NULL specified";

				throw new JPISException(-6001, message);
			}
			
			/* Status output of the
			* NGOISRegisterSite() Method.
			*/
			JPDBInteger oSQLStat = new JPDBInteger();
			
			/* Create The Object Of The Type CSMSRqstr.
			* and Establish Connection.
			*/
			hRemoteSMS = new CSMSRqstr();
			
			// The remote SMS is connected before the Transaction Server. Because of that, every
			// failure path after this point must call ISDisconnectFromRemoteSMS_MT as well as
			// closing any connection opened here.
			CPISIOInterface.ISConnectToRemoteSMS_MT( hRemoteSMS, SiteAddress, sPortId, false, null);

			/* If the source Server is configured to Application Server, 
			* connect to it through JNDI. This connection is closed here.
			*/
			if (CImageServer.IsJNDI)
			{
                try
		    	{
		    		JtsIsrvr = new JtsImgSrvr( ISEncoding);
		    		
					JtsIsrvr.NGOConnectToServer
					(
						CImageServer.ISProviderURL,
						CImageServer.ISJndiContextFactory,
						CImageServer.ISLookupBean,
						CImageServer.ISUrlPackagePrefix,
						CImageServer.ISPartitionName
					);
					
					// The flag is set only after the connect call returns. A failed connect
					// therefore never leads to NGOCloseConnection.
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					// JtsCloseConFlag is still false here, so the outer handlers will not try to
					// close this failed connection.
					JtsIsrvr = null;
					
					int JtsCode = JtsExcep.getErrorCode();

					if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input and JtsIsrvr.NGOConnectToServer failed : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId> . Cause when IsJNDI is true: "+JtsExcep+" Code: "+JtsCode);
																
					//Log the Error Message.
					CPISGeneral.ErrorLog_MT(5, JtsCode, 
											"RegisterSite_MT/NGOConnectToServer", 
											JtsExcep.errorMsg,
											false, null, JtsExcep);

					//Generate the Exception
					message = "RegisterSite_MT/"+
							   "NGOConnectToServer : "+
							   JtsExcep.errorMsg;

					// The SMS connection opened above has to be released before the error is
					// raised.
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS, false, null);
					
					throw new JPISException(JtsCode, message);
				}
            }
			/* Without a caller connection, connect directly by address
			* and port. This connection is closed here.
			*/
			else if (JtsCon == null)
			{
                try
				{
					JtsIsrvr = new JtsImgSrvr( ISEncoding);
			   			   
					JtsIsrvr.NGOConnectToServer( JtsAddress, PortId,0);

					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;

					int JtsCode = JtsExcep.getErrorCode();
										
					if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input and JtsIsrvr.NGOConnectToServer failed : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId> . Cause when IsJNDI is false: "+JtsExcep+" Code: "+JtsCode);
					
					//Log the Error Message.
					CPISGeneral.ErrorLog_MT(5, JtsCode, 
											"RegisterSite_MT/"+
											"NGOConnectToServer", 
											JtsExcep.errorMsg, 
											false, null, JtsExcep);
					//Generate the Exception
					message = "RegisterSite_MT/"+
							   "NGOConnectToServer : "+
							   JtsExcep.errorMsg;

					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS, false, null);

					throw new JPISException(JtsCode, message);
				}
            }
			else
			{
				// The caller's connection is wrapped, and JtsCloseConFlag stays false. This method
				// never closes a connection it did not open.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			/* Register the site in the cabinet.
			*/
			try 
			{
				// On success this fills SiteId with the id assigned in the cabinet and leaves
				// oSQLStat at 0.
				JtsIsrvr.NGOISRegisterSite( cabinetName, SiteAddress, sPortId,
											SiteName, SiteId, oSQLStat);


				// Any nonzero status is a failure, and oSQLStat.errorMsg carries the server's
				// text. Nothing has been registered with the SMS yet, so there is nothing to undo.
				if (oSQLStat.value != 0)
				{
					//Log the Error Message.
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, 
											"RegisterSite_MT/"+
											"NGOISRegisterSite", 
											oSQLStat.errorMsg, 
											false, null);

					message = "RegisterSite_MT/"+
							   "NGOISRegisterSite: "+
							   oSQLStat.errorMsg;

					// The Transaction Server is closed before the SMS is disconnected, in the same
					// order as every other failure path.
					if (JtsCloseConFlag)
					{
						//Disconnect the Connection
						JtsIsrvr.NGOCloseConnection();
					}

					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS, false, null);
						
					throw new JPISException(oSQLStat.value, message);
				}
			}
			catch (JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();

				message = "RegisterSite_MT/"+
						   "NGOISRegisterSite: "+
						   Excep.errorMsg;

				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input and After NGOISRegisterSite is generate in DB failed : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId> . Cause : "+Excep+" Code: "+JtsCode);

				//Log the Error Message.
				CPISGeneral.ErrorLog_MT(5, JtsCode, 
										"RegisterSite_MT/"+
										"NGOISRegisterSite",
										message, 
										false, null, Excep);

				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}

				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS, false, null);

				throw new JPISException(JtsCode, message);
			}
			/* Register the Site With the remote SMS.
			* If that fails, the cabinet registration is undone.
			*/
			oSiteInfo = new JPISRecoverSite();
			// This copies the id just assigned in the cabinet, so the SMS records the site under
			// the same id.
			oSiteInfo.m_sSiteId = SiteId.value;

			oSiteInfo.m_strSiteAddress = new String(SiteAddress);

			oSiteInfo.m_sPortId = sPortId;

			oSiteInfo.m_strSiteName = new String(SiteName);

			try
			{
				// If this throws, the site already exists in the cabinet but not on the SMS. The
				// handler below removes the cabinet entry so the two stay in step.
				CPISIOInterface.ISRegisterSite_MT( oSiteInfo,  hRemoteSMS);
			}
			catch (JPISException ISExcep)
			{
				try 
				{
					// This is the compensating step. It uses the same connection and reuses
					// oSQLStat, overwriting the status from the registration.
					JtsIsrvr.NGOISUnRegisterSite( cabinetName, SiteId.value, 
											      oSQLStat);


					// If the undo itself fails, its error is raised instead of the original SMS
					// error, and the cabinet entry may remain.
					if (oSQLStat.value != 0)
					{
						if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input and After NGOISRegisterSite is generated in DB but CPISIOInterface.ISRegisterSite_MT failed and JtsIsrvr.NGOISUnRegisterSite executed : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId>");
																				
						//Log the Error Message.
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, 
												"RegisterSite_MT/"+
												"NGOISUnRegisterSite", 
												oSQLStat.errorMsg, 
												false, null);

						message = "RegisterSite_MT/"+
								   "NGOISUnRegisterSite: "+
								   oSQLStat.errorMsg;

						if (JtsCloseConFlag)
						{
							//Disconnect the Connection
							JtsIsrvr.NGOCloseConnection();
						}

						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS, false, null);
							
						throw new JPISException(oSQLStat.value, 
												message);
					}
				}
				catch (JtsException Excep)
				{
					int JtsCode = Excep.getErrorCode();

					message = "RegisterSite_MT/"+
							   "NGOISUnRegisterSite: "+
							   Excep.errorMsg;

					if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>" + JtsCon + " </JtsCon>"+" <JtsAddress> " + JtsAddress + " </JtsAddress>"+" <PortId> " + PortId +" </PortId> " + " <sPortId> "+sPortId+" </sPortId>" + " . RegisterSite_MT = After NGOISRegisterSite_Input and After NGOISRegisterSite is generated in DB but CPISIOInterface.ISRegisterSite_MT failed and JtsIsrvr.NGOISUnRegisterSite executed : \r\n\t"+"<SiteName>" + SiteName +"</SiteName>"+" <SiteAddress> "+SiteAddress+" </SiteAddress>" + " <SiteId>" + SiteId + "</SiteId> . Cause : "+Excep+" Code: "+JtsCode);
					
					//Log the Error Message.
					CPISGeneral.ErrorLog_MT(5, JtsCode, 
											"RegisterSite_MT/"+
											"NGOISUnRegisterSite",
											message, 
											false, null, Excep);

					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}

					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS, false, null);

					// The SMS failure that led here is replaced by the unregister failure.
					throw new JPISException(JtsCode, message);
				}

				//Disconnect the Connection
				if (JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}

				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(	hRemoteSMS, false, null);
					
				// This is reached only after a successful undo. The original SMS exception is
				// rethrown unchanged, so the caller sees the real cause.
				throw ISExcep;
			}
			
			/* Close the connection only if it was opened here;
			* a connection passed in by the caller stays open.
			*/
			if (JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}

			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
							
			return;
		}
		catch(Exception e)
		{
			//Any exception is reported with code -1000
			int JtsCode = -1000;

			//Log the Error with code -1000.
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, 
									"RegisterSite_MT/Exception",
									 e.getMessage(), false, null, e);

			//Generate the Exception.
			message = "RegisterSite_MT/Exception : "+e.getMessage();
			

			/* Close the connection only if it was opened here;
			* a connection passed in by the caller stays open.
			*/
			if (JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}

			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			//Any error is reported with code -1000
			int JtsCode = -1000;

			//Log the Error with code -1000.
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, 
									"RegisterSite_MT/Error",
									 er.getMessage(), false, null, er);
			
			//Generate the Exception.
			message = "RegisterSite_MT/Error : "+er.getMessage();

			/* Close the connection only if it was opened here;
			* a connection passed in by the caller stays open.
			*/
			if (JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}

			throw new JPISException(JtsCode, message);

		}
	}
    /* Builds the SMS credentials XML from the access and secret keys
    * and registers the site with the given SMS type.
    */
    public static void RegisterSite_MT( JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, String SiteAddress,short sPortId, String SiteName, JPDBShort SiteId,short SMSType, String strAccessKey, String strSecretKey) throws JPISException
	{
        CSMSRqstr hRemoteSMS = null;
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        StringBuilder smsTypeInputXML = new StringBuilder();

        // A key that is null, empty or only whitespace is left out of the fragment. For example,
        // an access key "a" with a secret key " " gives "<UserName>a</UserName>", and two blank
        // keys give an empty string.
        if (strAccessKey != null && !strAccessKey.trim().isEmpty())
                smsTypeInputXML.append("<UserName>").append(strAccessKey).append("</UserName>");
        if (strSecretKey != null && !strSecretKey.trim().isEmpty())
                smsTypeInputXML.append("<Password>").append(strSecretKey).append("</Password>");
        // Validation, connection handling and rollback all happen in the overload called here.
        RegisterSite_MT(JtsCon, JtsAddress, PortId, cabinetName, SiteAddress,sPortId, SiteName, SiteId, SMSType, smsTypeInputXML.toString());
    }
    /**
     * This overload is the same as the one above, but also passes roleBasedAccess and region
     * through unchanged.
     */
    public static void RegisterSite_MT( JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName,String SiteAddress,short sPortId, String SiteName, JPDBShort SiteId,short SMSType, String strAccessKey, String strSecretKey,char roleBasedAccess, String region) throws JPISException
	{
        CSMSRqstr hRemoteSMS = null;
        JtsImgSrvr JtsIsrvr = null;
        boolean roleBasedCheck = true;
        String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        StringBuilder smsTypeInputXML = new StringBuilder();        
        // The same blank-key rule applies, so either element may be missing from the fragment.
        if (strAccessKey != null && !strAccessKey.trim().isEmpty())
                smsTypeInputXML.append("<UserName>").append(strAccessKey).append("</UserName>");
        if (strSecretKey != null && !strSecretKey.trim().isEmpty())
                smsTypeInputXML.append("<Password>").append(strSecretKey).append("</Password>");
        // The XML is built exactly as in the overload above, so both produce identical credentials
        // for the same keys.
        RegisterSite_MT(JtsCon, JtsAddress, PortId, cabinetName, SiteAddress,sPortId, SiteName, SiteId, SMSType, smsTypeInputXML.toString(), roleBasedAccess, region);
    }
}
