package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.excp.JtsException;

/**
* Groups all operations which are specific to volumes.
*/
public class CPISVolumeTxn implements JPISErrors, JPISConstants {

    /**************************************************************
       Create site replica for the given volume id
    ***************************************************************/
    public static void AddSiteForVolReplication_MT(JtsConnection JtsCon,
                                            String JtsAddress, 
                                            short PortId,
                                            String cabinetName, 
                                            short VolumeId,
                                            short ReplicaSite, 
                                            String ReplicaPath) throws JPISException {

	// Opens a connection only when no JtsCon is given or JNDI is on, asks the server to add
	// ReplicaSite as a replica of VolumeId in cabinetName, and closes only a connection it opened
	// itself. Every failure is logged, then rethrown as a JPISException.
	JtsImgSrvr JtsIsrvr = null;
	// This flag is true only after this method has opened its own connection. A connection passed
	// in as JtsCon belongs to the caller and is never closed here. Every close below depends on
	// this flag.
	boolean JtsCloseConFlag = false;
	String message = null;
        String ISEncoding = CImageServer.ISEncoding;

	//Validate parameters
	try {
	    // At least one way to reach the Transaction Server is required: an open connection or an
	    // address to connect to.
	    if (JtsCon == null && JtsAddress == null) {
		CPISGeneral.ErrorLog_MT(3,-6001,"AddSiteForVolReplication_MT",
		    "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
		    false, null);
		message = "AddSiteForVolReplication_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";                                                         
		throw new JPISException(-6001,message);}

            if(PortId<0 || PortId>65535) {
		CPISGeneral.ErrorLog_MT(3,-6001,"AddSiteForVolReplication_MT",
		    "Invalid PortId specified for Transaction Server.", false, null);
	    	message = "AddSiteForVolReplication_MT: Invalid PortId : "+PortId+" specified for Transaction Server.";
	    	throw new JPISException(-6001,message);
	    }

            // Only null is rejected here. An empty cabinet name goes through to the server.
            if (cabinetName == null) {
		CPISGeneral.ErrorLog_MT(3,-6001,"AddSiteForVolReplication_MT",
		    "Invalid cabinet name specified.", false, null);
		message = "AddSiteForVolReplication_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
		throw new JPISException(-6001,message); }

            // Volume ids must be positive. Zero and negative values are rejected before any
            // connection is made.
            if (VolumeId <= 0) {
		CPISGeneral.ErrorLog_MT(3,-6001,"AddSiteForVolReplication_MT",
		    "Invalid VolumeId specified.", false, null);
		message = "AddSiteForVolReplication_MT : Invalid VolumeId : "+VolumeId+" specified.";
		throw new JPISException(-6001,message); }

            // Replica site ids must also be positive.
            if (ReplicaSite <= 0) {
		CPISGeneral.ErrorLog_MT(3,-6001,"AddSiteForVolReplication_MT",
		    "Invalid ReplicaSite specified.", false, null);
		message = "AddSiteForVolReplication_MT : Invalid ReplicaSite : "+ReplicaSite+" specified.";
		throw new JPISException(-6001,message); }


        // ReplicaPath must be non-null, 5 to 35 characters long, and start with "SMS:" in any
        // letter case. For example, "SMS:" alone (4 characters) is rejected and "sms:X" (5) is
        // accepted. The null test must come first so length() is never called on null. The length
        // test must come before substring(0,4) so that call cannot run past a shorter string.
        if (ReplicaPath == null || ReplicaPath.length()>35
                || ReplicaPath.length()<=4 
                || !(ReplicaPath.substring(0,4).equalsIgnoreCase("SMS:"))) {
		CPISGeneral.ErrorLog_MT(3,-6001,"AddSiteForVolReplication_MT",
		    "Invalid ReplicaPath specified.", false, null);
		message = "AddSiteForVolReplication_MT : Invalid ReplicaPath : "+ReplicaPath+" specified.";
		throw new JPISException(-6001,message); }

        //Check if connecting to Transaction Server using JNDI
        //If using JNDI, open a connection 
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
                       // JtsIsrvr is reset while JtsCloseConFlag is still false, so no exit path
                       // tries to close a connection that never opened.
                       JtsIsrvr = null;
                       // The server error code is narrowed to int so it can be the JPISException
                       // code. The caller sees that code instead of a generic one.
                       int JtsCode = (int)JtsExcep.getErrorCode();
		       CPISGeneral.ErrorLog_MT(5,JtsCode,"AddSiteForVolReplication_MT/NGOConnectToServer",
		            JtsExcep.errorMsg, false, null,JtsExcep);  
		       message = "AddSiteForVolReplication_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                       throw new JPISException (JtsCode,message);
                }
        } else if (JtsCon == null) {
		try { 
                     JtsIsrvr = new JtsImgSrvr(ISEncoding);
                     JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
                     JtsCloseConFlag = true;

	        } catch (JtsException JtsExcep) {
                       JtsIsrvr = null;
                       int JtsCode = (int)JtsExcep.getErrorCode();
		       CPISGeneral.ErrorLog_MT(5,JtsCode,"AddSiteForVolReplication_MT/NGOConnectToServer",
		            JtsExcep.errorMsg, false, null,JtsExcep);  
		       message = "AddSiteForVolReplication_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                       throw new JPISException (JtsCode,message);
                }
	} else 
            JtsIsrvr = new JtsImgSrvr (JtsCon, ISEncoding);

        // This is an out-parameter that the server call fills with its status code and message.
        JPDBInteger oSQLStat = new JPDBInteger();


             //Add the replication site on the server.
             try {
                    JtsIsrvr.NGOISAddSiteForVolReplication(cabinetName, VolumeId, ReplicaSite, ReplicaPath, oSQLStat);
                    // The call can return without throwing and still fail. A nonzero
                    // oSQLStat.value is the server's status, and it becomes the JPISException
                    // code. Our own connection is closed before the throw.
                    if (oSQLStat.value != 0) {
		         CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddSiteForVolReplication_MT/NGOISAddSiteForVolReplication",
		                  oSQLStat.errorMsg, false, null);
		         message = "AddSiteForVolReplication_MT/NGOISAddSiteForVolReplication : " + oSQLStat.errorMsg;

		         if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
		         throw new JPISException(oSQLStat.value,message);
                    }
	     } catch (JtsException Excep) {
                       int JtsCode = (int)Excep.getErrorCode();
                       message = "AddSiteForVolReplication_MT/NGOISAddSiteForVolReplication : " + Excep.errorMsg;
		       CPISGeneral.ErrorLog_MT(5,JtsCode,"AddSiteForVolReplication_MT/NGOISAddSiteForVolReplication",
		            message, false, null,Excep);
		       if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
                       throw new JPISException(JtsCode,message);
              
	     }

	     // This is the success path. Only a connection opened here is closed.
	     if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
           	 
	 } catch (Exception e) {
	       // Any other Exception is reported with the fixed code -1000. JtsCloseConFlag shows
	       // whether a connection opened here must still be closed.
	       int JtsCode=-1000;
               CPISGeneral.ErrorLog_MT(-1000,JtsCode,"AddSiteForVolReplication_MT/Exception",
	            e.getMessage(), false, null,e);
               message = "AddSiteForVolReplication_MT/Exception : " + e.getMessage();
               if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();                           
               throw new JPISException (JtsCode,message);
         } catch (Error er) {
              // Errors are also caught so the caller always receives a JPISException with code
              // -1000, and a connection opened here is closed first.
              int JtsCode=-1000;
              CPISGeneral.ErrorLog_MT(-1000,JtsCode,"AddSiteForVolReplication_MT/Error",
	            er.getMessage(), false, null,er);
              message = "AddSiteForVolReplication_MT/Error : " + er.getMessage();
              if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();                           
              throw new JPISException (JtsCode,message);
          }
	 
    }

    /**************************************************************
    Drop the site replica for specified volume identifier
    ***************************************************************/
    public static void DeleteSiteForVolReplication_MT(JtsConnection JtsCon,
			                    String JtsAddress, 
			                    short PortId,
			                    String cabinetName, 
			                    short VolumeId,
 				            short ReplicaSite) throws JPISException {
    	// Same flow as AddSiteForVolReplication_MT, but it asks the server to drop ReplicaSite
    	// from VolumeId's replicas. There is no replica path to check.
    	JtsImgSrvr JtsIsrvr = null;
	boolean JtsCloseConFlag = false;
	String message = null;
        String ISEncoding = CImageServer.ISEncoding;

	//Validate parameters
	try {
	    if (JtsCon == null && JtsAddress == null) {
		CPISGeneral.ErrorLog_MT(3,-6001,"DeleteSiteForVolReplication_MT",
		    "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
		    false, null);
		message = "DeleteSiteForVolReplication_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
		throw new JPISException(-6001,message);
	    }
            if(PortId<0 || PortId>65535) {
		CPISGeneral.ErrorLog_MT(3,-6001,"DeleteSiteForVolReplication_MT",
		    "Invalid PortId specified for Transaction Server.", false, null);
	    	message = "DeleteSiteForVolReplication_MT: Invalid PortId : "+PortId+" specified for Transaction Server.";
	    	throw new JPISException(-6001,message);
	    }

            // Only null is rejected. An empty cabinet name goes through to the server.
            if (cabinetName == null) {
		CPISGeneral.ErrorLog_MT(3,-6001,"DeleteSiteForVolReplication_MT",
		    "Invalid cabinet name specified.", false, null);
		message = "DeleteSiteForVolReplication_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
		throw new JPISException(-6001,message);
            }

            if (VolumeId <= 0) {
		CPISGeneral.ErrorLog_MT(3,-6001,"DeleteSiteForVolReplication_MT",
		    "Invalid VolumeId specified.", false, null);
		message = "DeleteSiteForVolReplication_MT : Invalid VolumeId : "+VolumeId+" specified.";
		throw new JPISException(-6001,message);
            }

            // Zero and negative site ids are rejected before any connection is made.
            if (ReplicaSite <= 0) {
		CPISGeneral.ErrorLog_MT(3,-6001,"DeleteSiteForVolReplication_MT",
		    "Invalid ReplicaSite specified.", false, null);
		message = "DeleteSiteForVolReplication_MT : Invalid ReplicaSite : "+ReplicaSite+" specified.";
		throw new JPISException(-6001,message);
            }

        //Check if connecting to Transaction Server using JNDI
        //If using JNDI, open a connection 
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
                       int JtsCode = (int)JtsExcep.getErrorCode();
		       CPISGeneral.ErrorLog_MT(5,JtsCode,"DeleteSiteForVolReplication_MT/NGOConnectToServer",
		            JtsExcep.errorMsg, false, null,JtsExcep);  
		       message = "DeleteSiteForVolReplication_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                       throw new JPISException (JtsCode,message);
                }
        } else if (JtsCon == null) {
		try { 
                     JtsIsrvr = new JtsImgSrvr(ISEncoding);
                     JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
                     JtsCloseConFlag = true;

	        } catch (JtsException JtsExcep) {
                       JtsIsrvr = null;
                       int JtsCode = (int)JtsExcep.getErrorCode();
		       CPISGeneral.ErrorLog_MT(5,JtsCode,"DeleteSiteForVolReplication_MT/NGOConnectToServer",
		            JtsExcep.errorMsg, false, null,JtsExcep);  
		       message = "DeleteSiteForVolReplication_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                       throw new JPISException (JtsCode,message);
                }
	} else 
            JtsIsrvr = new JtsImgSrvr (JtsCon, ISEncoding);


        JPDBInteger oSQLStat = new JPDBInteger();


             //Remove the replication site on the server.
             try {
                    JtsIsrvr.NGOISDeleteSiteForVolReplication(cabinetName, VolumeId, ReplicaSite, oSQLStat);
                    // A nonzero status from the server is a failure even without an exception. It
                    // becomes the JPISException code after our own connection is closed.
                    if (oSQLStat.value != 0) {
		         CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"DeleteSiteForVolReplication_MT/NGOISDeleteSiteForVolReplication",
		                  oSQLStat.errorMsg, false, null);
		         message = "DeleteSiteForVolReplication_MT/NGOISDeleteSiteForVolReplication : " + oSQLStat.errorMsg;

		         if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
		         throw new JPISException(oSQLStat.value,message);
                    }
	     } catch (JtsException Excep) {
                       int JtsCode = (int)Excep.getErrorCode();
                       message = "DeleteSiteForVolReplication_MT/NGOISDeleteSiteForVolReplication : " + Excep.errorMsg;
		       CPISGeneral.ErrorLog_MT(5,JtsCode,"DeleteSiteForVolReplication_MT/NGOISDeleteSiteForVolReplication",
		            message, false, null,Excep);
		       if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
                       throw new JPISException(JtsCode,message);
              
	     }

	     if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
           	 
	 } catch (Exception e) {
	       // Any other Exception is reported with the fixed code -1000, and a connection opened
	       // here is closed first.
	       int JtsCode=-1000;
               CPISGeneral.ErrorLog_MT(-1000,JtsCode,"DeleteSiteForVolReplication_MT/Exception",
	            e.getMessage(), false, null,e);
               message = "DeleteSiteForVolReplication_MT/Exception : " + e.getMessage();
               if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();                           
               throw new JPISException (JtsCode,message);
         } catch (Error er) {
              int JtsCode=-1000;
              CPISGeneral.ErrorLog_MT(-1000,JtsCode,"DeleteSiteForVolReplication_MT/Error",
	            er.getMessage(), false, null,er);
              message = "DeleteSiteForVolReplication_MT/Error : " + er.getMessage();
              if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();                           
              throw new JPISException (JtsCode,message);
          }


    }

}
