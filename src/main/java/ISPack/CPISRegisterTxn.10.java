package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;

import java.util.Vector;

public class CPISRegisterTxn implements JPISErrors, JPISConstants {
	
    // Edit Existing Site Properties
public static void ChangeSiteProperty_MT (JtsConnection JtsCon, 
							 String  JtsAddress, 
							 short  JTSPortId, 
							 String  cabinetName, 
							 String  SiteAddress,
							 short   PortId,
							 String  SiteName,
							 short   SiteId, 
                             Vector   oSiteInfo,
							 String  SMSTypeXML,
			                 char  roleBasedAccess,
							 String region,
							 String vPCEndpoint)throws JPISException {
		  // These holders start with the caller's values, but NGOISCheckSite can overwrite them
		  // with the values stored for the site.
		  JPDBString  iSiteAddress  = new JPDBString (SiteAddress);
		  JPDBShort   iportId       = new JPDBShort  (PortId);
	
		  CSMSRqstr RSMSObj = null;

		  JtsImgSrvr JtsIsrvr = null;
		  boolean    JtsCloseConFlag = false;
          String Message = null;
		  String ISEncoding = CImageServer.ISEncoding;
        
        try {
			
			// Only rejects the call when both are missing; either a caller-supplied connection or
			// an address to open a new one is enough.
			if ((JtsCon == null) &&  
			    (JtsAddress == null)  ) {
				CPISGeneral.ErrorLog_MT (3,
							 -6001,
							 "ChangeSiteProperty_MT",
							 "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", 
							 false, null);
				Message = "ChangeSiteProperty_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, Message); 
			}

			// Negative ports are rejected here; a port of 0 still passes this check.
			if ( (JTSPortId < 0) ||
				 (JTSPortId > 65535) ) {
				CPISGeneral.ErrorLog_MT (3,
							 -6001,
							 "ChangeSiteProperty_MT",
							 "Invalid PortId specified for Transaction Server.", 
							 false, null);
				Message = "ChangeSiteProperty_MT: Invalid Invalid PortId : " +
					      JTSPortId +" specified for Transaction Server.";
				throw new JPISException(-6001, Message); 
			}


			if  ( cabinetName == null) {
				CPISGeneral.ErrorLog_MT(  3, 
							  -6001, 
							  "ChangeSiteProperty_MT", 
							  "Invalid cabinet name specified.", 
							  false, null);
				Message = "ChangeSiteProperty_MT : Invalid Cabinet Name : " +			                  				cabinetName + " specified.";
				throw new JPISException(-6001, Message);
			}
		
		    if ( SiteId < 0 ) {
				CPISGeneral.ErrorLog_MT(  3, 
							  -6001, 
							  "ChangeSiteProperty_MT", 
							  "Invalid SiteId specified.", 
							  false, null);
				Message = "ChangeSiteProperty_MT : Invalid SiteId : " + 			                  				SiteId + " specified.";
				throw new JPISException(-6001, Message);
			}

			if ( oSiteInfo == null ) {
				CPISGeneral.ErrorLog_MT(  3, 
							  -6001, 
							  "ChangeSiteProperty_MT", 
							  "Invalid Output Parameter For SiteInfo:NULL specified", 
							  false, null);
				Message = "ChangeSiteProperty_MT : Invalid Output Parameter For SiteInfo:NULL specified";
				throw new JPISException(-6001, Message);
			}
			
			
            // Output holders filled by the server calls; oSQLStat must be zero for a call to count
            // as successful.
            JPDBInteger oSQLStat                 = new JPDBInteger ();
			JPDBShort   oSMSType                 = new JPDBShort   ();
			JPDBString  oSMSTypeXML              = new JPDBString  ();
			

/*****************************************************************************
*				J T S			
*****************************************************************************/
			if ( CImageServer.IsJNDI ) {
				try {	
					JtsIsrvr = new JtsImgSrvr (ISEncoding);
					JtsIsrvr.NGOConnectToServer (CImageServer.ISProviderURL,
							CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean,
							CImageServer.ISUrlPackagePrefix,
							CImageServer.ISPartitionName);
					
					// Set only when this method opened the connection, so only that connection is
					// closed on every exit path; a JtsCon passed in is left open for the caller.
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode  = JtsExcep.getErrorCode ();
					CPISGeneral.ErrorLog_MT (5,
							JtsCode,
							"ChangeSiteProperty_MT/NGOConnectToServer",
							JtsExcep.errorMsg, false, null, JtsExcep);
                    Message = "ChangeSiteProperty_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					throw new JPISException (JtsCode, Message);
				}		
			}
			else {
				if ( JtsCon  == null )   {
										
					try {
						JtsIsrvr = new JtsImgSrvr (ISEncoding);					
						JtsIsrvr.NGOConnectToServer (JtsAddress, JTSPortId, 0);					
						JtsCloseConFlag = true;
					}
					catch (JtsException JtsExcep) {	
						
						JtsIsrvr = null;
						int JtsCode  = JtsExcep.getErrorCode ();
						CPISGeneral.ErrorLog_MT (5,
								JtsCode,
								"ChangeSiteProperty_MT/NGOConnectToServer",
								JtsExcep.errorMsg, false, null, JtsExcep);
                        Message = "ChangeSiteProperty_MT/NGOConnectToServer : " 									 + JtsExcep.errorMsg;
						throw new JPISException (JtsCode, Message);
					}
				}
				else {
					// Wraps the caller's connection; JtsCloseConFlag stays false, so this method
					// never closes it.
					JtsIsrvr = new JtsImgSrvr (JtsCon, ISEncoding);
				}
			}
			
/*****************************************************************************
*				J T S			
*****************************************************************************/
        // Call NGOISCheckSite to get the IP Address and Port Id from 
	    // storage table against SiteId when Current SMSType is Remote SMS 	    
		try {    
			// Reads the stored address, port and SMS type for SiteId into iSiteAddress, iportId
			// and oSMSType before anything is changed.
			JtsIsrvr.NGOISCheckSite( cabinetName,
		 				 SiteId,
		 				 'N',
		 				 iSiteAddress,
				                 iportId,
                				 oSQLStat,
                				 oSMSType,
							     oSMSTypeXML);
			
			// A nonzero status means the site lookup failed, so the method stops before any remote
			// SMS connection or property change is attempted.
			if (oSQLStat.value != 0) {
				CPISGeneral.ErrorLog_MT(  2, 
							              oSQLStat.value, 
							              "ChangeSiteProperty_MT/NGOISCheckSite", 
							              oSQLStat.errorMsg, false, null);
				Message = "ChangeSiteProperty_MT/NGOISCheckSite: " +
					      oSQLStat.errorMsg;
                if ( JtsCloseConFlag ) {
					JtsIsrvr.NGOCloseConnection ();
				}
				throw new JPISException (oSQLStat.value, Message);
			}
		}
        catch(JtsException Excep) {
            int JtsCode  = Excep.getErrorCode ();
			Message = "ChangeSiteProperty_MT/NGOISCheckSite: " +
				      Excep.errorMsg;
			CPISGeneral.ErrorLog_MT (5,
					                 JtsCode,
                                     "ChangeSiteProperty_MT/NGOISCheckSite", 
                                     Message,
					                 false, null, Excep);
            if ( JtsCloseConFlag ) {
				JtsIsrvr.NGOCloseConnection ();
			}
			throw new JPISException (JtsCode, Message);
        }
        // SMS type 1 marks a remote SMS; a connection to it is opened at the caller's new address
        // and port before the update.
        if ((oSMSType.value == 1)) { 


			/* Check for RSMS Availability && Connect to SMS */

			 RSMSObj = new CSMSRqstr();
			 CPISIOInterface.ISConnectToRemoteSMS_MT ( RSMSObj,
			                          SiteAddress,       // A. Address
                                      PortId,            // Port Id
                                      false,             // Do Disconnect(Secondary)
                                       null);
         }

		 // For a remote SMS the caller's address and port replace the stored values only when
		 // usable; otherwise the stored values are sent unchanged. For example, PortId 0 keeps the
		 // stored port, while PortId 8080 replaces it.
		 if ((oSMSType.value == 1)) {
              // A null, empty or NUL-led address counts as not supplied.
              if (((SiteAddress == null)  ||
		   		   (SiteAddress.length() <= 0) || 
		   		   (SiteAddress.charAt(0) == '\0' ))){
		   		 }
		   		 else{
 		  		    iSiteAddress.value = SiteAddress;
 		  		 }
              // Ports outside 1 to 65535 count as not supplied.
              if (((PortId <= 0) ||(PortId > 65535))) {
		  		 }
		  		 else {
 			    	    iportId.value  = PortId;
 		  		 }
            }

         /*
         /	Update the properties of the site
         */

		try {
			// oSiteInfo is filled by this call with the resulting site information, and the SMS
			// type read earlier is passed back unchanged.
			JtsIsrvr.NGOISChangeSiteProperty(  cabinetName,
							   iSiteAddress.value,
							   iportId.value,
							   SiteName,
							   SiteId,
							   oSQLStat,
							   oSiteInfo,
							   oSMSType.value,
							   SMSTypeXML,
		 					   roleBasedAccess,
		 					   region,
		 					   vPCEndpoint);
			
			if (oSQLStat.value != 0) {
				CPISGeneral.ErrorLog_MT(  2, 
						              oSQLStat.value, 
						              "ChangeSiteProperty_MT/NGOISChangeSiteProperty", 
						              oSQLStat.errorMsg, false, null);
				Message = "ChangeSiteProperty_MT/NGOISChangeSiteProperty: " + 
					      oSQLStat.errorMsg;
                if ( JtsCloseConFlag ) {
					JtsIsrvr.NGOCloseConnection ();
				}
	         // The remote SMS connection opened above is released before the error is raised, so a
	         // failed update leaves no open SMS session.
	         if ( RSMSObj != null ) {
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT (
						RSMSObj,false, null);
				}
				throw new JPISException (oSQLStat.value, Message);
			}
		}
		catch(JtsException Excep) {
            int JtsCode  = Excep.getErrorCode ();
			Message = "ChangeSiteProperty_MT/NGOISChangeSiteProperty: " + 
				      Excep.errorMsg;
			CPISGeneral.ErrorLog_MT (5,
					                           JtsCode,
						                       "ChangeSiteProperty_MT/NGOISChangeSiteProperty", 
                                               Message,
							                   false, null, Excep);
            if ( JtsCloseConFlag ) {
					JtsIsrvr.NGOCloseConnection ();
			}
            
            // Same cleanup as the status failure path: the owned JTS connection is closed and the
            // remote SMS is disconnected before rethrowing.
            if ( RSMSObj != null ) {
					 CPISIOInterface.ISDisconnectFromRemoteSMS_MT (
                                  		      RSMSObj,false, null);
			}
			throw new JPISException (JtsCode, Message);
			
		}
    
	/*
	/	Disconnect SMS if the current SMS is Remote 
	*/ 
         if(RSMSObj != null)
		 {
                        // A failed disconnect still closes the owned JTS connection before the
                        // exception propagates.
                        try {
                                CPISIOInterface.ISDisconnectFromRemoteSMS_MT (
                                 							RSMSObj, false, null);
                        }
                        catch (JPISException ISExcep) {
                            if ( JtsCloseConFlag ) {
									JtsIsrvr.NGOCloseConnection ();
							}
                            throw ISExcep;
                        }
         }
                    /* Closing Connection to JTS */
		        if ( JtsCloseConFlag ) {
					JtsIsrvr.NGOCloseConnection ();
				}
				return;
                    }
                    catch (Exception e) {
                       // Any other exception is reported with the fixed code -1000 and the
                       // exception's message.
                       int ErrorCode = -1000;
                       CPISGeneral.ErrorLog_MT(ErrorCode, ErrorCode, 
						                  "ChangeSiteProperty_MT/Exception",
					                          e.getMessage(), false, null, e);
                        Message     = "ChangeSiteProperty_MT/Exception : " + e.getMessage();
			                if ( JtsCloseConFlag ) {
									JtsIsrvr.NGOCloseConnection ();
							}     
			                throw new JPISException (ErrorCode, Message);
                    }
                    catch (Error er) {
                        int ErrorCode = -1000;
                       CPISGeneral.ErrorLog_MT(ErrorCode, ErrorCode, 
						                  "ChangeSiteProperty_MT/Error",
			            er.getMessage(), false, null, er);
                        Message     = "ChangeSiteProperty_MT/Error : " + er.getMessage();
			                if ( JtsCloseConFlag ) {
									JtsIsrvr.NGOCloseConnection ();
							}     
			                throw new JPISException (ErrorCode, Message);
                    }
	   }

}
