package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.excp.JtsException;

// The lock and unlock methods below act on volume blocks on the image server,
// validating their arguments and reporting failures through the error log.
public class CPISVolumeTxn implements JPISErrors, JPISConstants	{
	
	/**
	 * Locks one volume block on the image server for UserId and process ProcId. Every argument is
	 * checked before any connection is made, and each failure is logged with code -6001 and
	 * thrown. On success, LockBy, ForProcId and oSQLStat hold the values set by the server call. A
	 * connection this method opens is closed on every exit.
	 */
	public static void LockObject_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String CabinetName, short SiteId, short VolumeId, int VolBlockId, int UserId, short ProcId, JPDBInteger LockBy, JPDBShort ForProcId, JPDBInteger oSQLStat) throws JPISException	{
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String ISEncoding = CImageServer.ISEncoding;
        String message = null;
        try{
            if(((JtsCon == null) && (JtsAddress == null))){
                CPISGeneral.ErrorLog_MT(3, (-6001), "LockObject_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
                message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw (new JPISException((-6001), message));
            }
            // PortId is a short, so it can never exceed 32767. In practice this check rejects only
            // negative ports. Port 0 passes.
            if(((PortId < 0) || (PortId > 65535))){
                CPISGeneral.ErrorLog_MT(3, (-6001), "LockObject_MT", "Invalid PortId specified for Transaction Server.", false, null);
                message = "Invalid PortId : " + PortId + " specified for Transaction Server.";
                throw (new JPISException((-6001), message));
            }
            // Only null is rejected; an empty cabinet name passes through to the server.
            if((CabinetName == null)){
                CPISGeneral.ErrorLog_MT(3, (-6001), "LockObject_MT", "Invalid cabinet name specified.", false, null);
                message = "Invalid Cabinet Name : " + CabinetName + " specified.";
                throw (new JPISException((-6001), message));
            }
            // SiteId and VolumeId must be at least 1, while a VolBlockId of 0 is accepted.
            if((SiteId <= 0)){
                CPISGeneral.ErrorLog_MT(3, (-6001), "LockObject_MT", "Invalid SiteId specified.", false, null);
                message = "Invalid SiteId : " + SiteId + " specified.";
                throw (new JPISException((-6001), message));
            }
            if((VolumeId <= 0)){
                CPISGeneral.ErrorLog_MT(3, (-6001), "LockObject_MT", "Invalid VolumeId specified.", false, null);
                message = "Invalid VolumeId : " + VolumeId + " specified.";
                throw (new JPISException((-6001), message));
            }
            if((VolBlockId < 0)){
                CPISGeneral.ErrorLog_MT(3, (-6001), "LockObject_MT", "Invalid Volume BlockId specified.", false, null);
                message = "Invalid Volume BlockId : " + VolBlockId + " specified.";
                throw (new JPISException((-6001), message));
            }
            // ProcId must lie in 1..4. For example, 0 or 5 fails here.
            if(((ProcId < 1) || (ProcId > 4))){
                CPISGeneral.ErrorLog_MT(3, (-6001), "LockObject_MT", "Invalid Process Id specified.", false, null);
                message = "Invalid Process Id : " + ProcId + " specified.";
                throw (new JPISException((-6001), message));
            }
            // The outputs are checked before connecting, so a missing output never costs a server
            // round trip.
            if((oSQLStat == null)){
                CPISGeneral.ErrorLog_MT(3, (-6001), "LockObject_MT", "Invalid Output Parameter For oSQLStat:NULL specified.", false, null);
                message = "Invalid Output Parameter For oSQLStat : " + oSQLStat + " specified.";
                throw (new JPISException((-6001), message));
            }
            if((LockBy == null)){
                CPISGeneral.ErrorLog_MT(3, (-6001), "LockObject_MT", "Invalid Output Parameter For LockBy:NULL specified.", false, null);
                message = "Invalid Output Parameter For LockBy : " + LockBy + " specified.";
                throw (new JPISException((-6001), message));
            }
            if((ForProcId == null)){
                CPISGeneral.ErrorLog_MT(3, (-6001), "LockObject_MT", "Invalid Output Parameter For ForProcId:NULL specified.", false, null);
                message = "Invalid Output Parameter For ForProcId: " + ForProcId + " specified.";
                throw (new JPISException((-6001), message));
            }
            // The JNDI setting takes priority over the arguments. When it is on, JtsCon,
            // JtsAddress and PortId are ignored and a new connection is always opened from the
            // CImageServer lookup settings. The check above still requires JtsCon or JtsAddress to
            // be non-null.
            if(CImageServer.IsJNDI){
                try{
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    JtsCloseConFlag = true;
                }catch(JtsException JtsExcep){
                    // Clearing the handle here, with JtsCloseConFlag still false, keeps the outer
                    // catch blocks from trying to close a connection that never opened.
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "LockObject_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = JtsExcep.errorMsg;
                    throw (new JPISException(JtsCode, message));
                }
            }else{
                // A passed-in connection is reused as is. Only when none is given does the method
                // dial JtsAddress:PortId itself and mark the connection for closing.
                if((JtsCon == null)){
                    try{
                        JtsIsrvr = new JtsImgSrvr(ISEncoding);
                        JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                        JtsCloseConFlag = true;
                    }catch(JtsException JtsExcep){
                        JtsIsrvr = null;
                        int JtsCode = JtsExcep.getErrorCode();
                        CPISGeneral.ErrorLog_MT(5, JtsCode, "LockObject_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                        message = JtsExcep.errorMsg;
                        throw (new JPISException(JtsCode, message));
                    }
                }else{
                    JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
                }
            }
            try{
                JtsIsrvr.NGOISLockObject(CabinetName, SiteId, VolumeId, VolBlockId, UserId, ProcId, LockBy, ForProcId, oSQLStat);
                // A server call can return normally yet report failure: any non-zero
                // oSQLStat.value is turned into an exception carrying that status and the server's
                // message.
                if((oSQLStat.value != 0)){
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "LockObject_MT/NGOISLockObject", oSQLStat.errorMsg, false, null);
                    message = oSQLStat.errorMsg;
                    // A connection opened by this method must be closed before the exception
                    // leaves. A caller-supplied JtsCon is never closed here; it stays owned by the
                    // caller.
                    if(JtsCloseConFlag){
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw (new JPISException(oSQLStat.value, message));
                }
            }catch(JtsException Excep){
                int JtsCode = Excep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, JtsCode, "LockObject_MT/NGOISLockObject", Excep.errorMsg, false, null, Excep);
                message = Excep.errorMsg;
                if(JtsCloseConFlag){
                    JtsIsrvr.NGOCloseConnection();
                }
                throw (new JPISException(JtsCode, message));
            }
            // Success path: only a connection this method opened is closed.
            if(JtsCloseConFlag){
                JtsIsrvr.NGOCloseConnection();
            }
        }catch(java.lang.Exception e){
            int JtsCode = (-1000);
            CPISGeneral.ErrorLog_MT((-1000), JtsCode, "LockObject_MT/Exception", e.getMessage(), false, null, e);
            message = "LockObject_MT/Exception : " + e.getMessage();
            if(JtsCloseConFlag){
                JtsIsrvr.NGOCloseConnection();
            }
            throw (new JPISException(JtsCode, message));
        }catch(java.lang.Error er){
            int JtsCode = (-1000);
            CPISGeneral.ErrorLog_MT((-1000), JtsCode, "LockObject_MT/Error", er.getMessage(), false, null, er);
            message = "LockObject_MT/Error : " + er.getMessage();
            if(JtsCloseConFlag){
                JtsIsrvr.NGOCloseConnection();
            }
            throw (new JPISException(JtsCode, message));
        }
	}
	
	/**
	 * Releases the server-side lock on one volume block. Same validation, connection choice, error
	 * mapping and connection ownership as LockObject_MT, but there is no ProcId check and no
	 * LockBy or ForProcId outputs. Only oSQLStat is filled in.
	 */
	public static void UNLockObject_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String CabinetName, short SiteId, short VolumeId, int VolBlockId, JPDBInteger oSQLStat) throws JPISException	{
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String ISEncoding = CImageServer.ISEncoding;
        String message = null;
        try{
            // Either a live connection or a server address is required, except that the JNDI
            // branch below ignores both.
            if(((JtsCon == null) && (JtsAddress == null))){
                CPISGeneral.ErrorLog_MT(3, (-6001), "UNLockObject_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
                message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw (new JPISException((-6001), message));
            }
            if(((PortId < 0) || (PortId > 65535))){
                CPISGeneral.ErrorLog_MT(3, (-6001), "UNLockObject_MT", "Invalid PortId specified for Transaction Server.", false, null);
                message = "Invalid PortId : " + PortId + " specified for Transaction Server.";
                throw (new JPISException((-6001), message));
            }
            if((CabinetName == null)){
                CPISGeneral.ErrorLog_MT(3, (-6001), "UNLockObject_MT", "Invalid cabinet name specified.", false, null);
                message = "Invalid Cabinet Name : " + CabinetName + " specified.";
                throw (new JPISException((-6001), message));
            }
            if((SiteId <= 0)){
                CPISGeneral.ErrorLog_MT(3, (-6001), "UNLockObject_MT", "Invalid SiteId specified.", false, null);
                message = "Invalid SiteId : " + SiteId + " specified.";
                throw (new JPISException((-6001), message));
            }
            if((VolumeId <= 0)){
                CPISGeneral.ErrorLog_MT(3, (-6001), "UNLockObject_MT", "Invalid VolumeId specified.", false, null);
                message = "Invalid VolumeId : " + VolumeId + " specified.";
                throw (new JPISException((-6001), message));
            }
            if((VolBlockId < 0)){
                CPISGeneral.ErrorLog_MT(3, (-6001), "UNLockObject_MT", "Invalid Volume BlockId specified.", false, null);
                message = "Invalid Volume BlockId : " + VolBlockId + " specified.";
                throw (new JPISException((-6001), message));
            }
            if((oSQLStat == null)){
                CPISGeneral.ErrorLog_MT(3, (-6001), "UNLockObject_MT", "Invalid Output Parameter For oSQLStat:NULL specified.", false, null);
                message = "Invalid Output Parameter For oSQLStat : " + oSQLStat + " specified.";
                throw (new JPISException((-6001), message));
            }
            if(CImageServer.IsJNDI){
                try{
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    JtsCloseConFlag = true;
                }catch(JtsException JtsExcep){
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "UNLockObject_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = JtsExcep.errorMsg;
                    throw (new JPISException(JtsCode, message));
                }
            }else{
                if((JtsCon == null)){
                    try{
                        JtsIsrvr = new JtsImgSrvr(ISEncoding);
                        JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                        JtsCloseConFlag = true;
                    }catch(JtsException JtsExcep){
                        JtsIsrvr = null;
                        int JtsCode = JtsExcep.getErrorCode();
                        CPISGeneral.ErrorLog_MT(5, JtsCode, "UNLockObject_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                        message = JtsExcep.errorMsg;
                        throw (new JPISException(JtsCode, message));
                    }
                }else{
                    // The caller's connection is wrapped and is never closed by this method.
                    JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
                }
            }
            try{
                JtsIsrvr.NGOISUNLockObject(CabinetName, SiteId, VolumeId, VolBlockId, oSQLStat);
                // A non-zero status from the unlock call is treated as failure even when no
                // JtsException is thrown.
                if((oSQLStat.value != 0)){
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "UNLockObject_MT/NGOISUNLockObject", oSQLStat.errorMsg, false, null);
                    message = oSQLStat.errorMsg;
                    if(JtsCloseConFlag){
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw (new JPISException(oSQLStat.value, message));
                }
            }catch(JtsException Excep){
                int JtsCode = Excep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, JtsCode, "UNLockObject_MT/NGOISUNLockObject", Excep.errorMsg, false, null, Excep);
                message = Excep.errorMsg;
                if(JtsCloseConFlag){
                    JtsIsrvr.NGOCloseConnection();
                }
                throw (new JPISException(JtsCode, message));
            }
            if(JtsCloseConFlag){
                JtsIsrvr.NGOCloseConnection();
            }
        }catch(java.lang.Exception e){
            int JtsCode = (-1000);
            CPISGeneral.ErrorLog_MT((-1000), JtsCode, "UNLockObject_MT/Exception", e.getMessage(), false, null, e);
            message = "UNLockObject_MT/Exception : " + e.getMessage();
            if(JtsCloseConFlag){
                JtsIsrvr.NGOCloseConnection();
            }
            throw (new JPISException(JtsCode, message));
        }catch(java.lang.Error er){
            int JtsCode = (-1000);
            CPISGeneral.ErrorLog_MT((-1000), JtsCode, "UNLockObject_MT/Error", er.getMessage(), false, null, er);
            message = "UNLockObject_MT/Error : " + er.getMessage();
            if(JtsCloseConFlag){
                JtsIsrvr.NGOCloseConnection();
            }
            throw (new JPISException(JtsCode, message));
        }
	}	
	
	/**
	 * This overload passes ReplicaSiteId on to the server unlock call. ReplicaSiteId itself is not
	 * validated, so any short value, including 0 or a negative, is sent. Everything else matches
	 * the other UNLockObject_MT.
	 */
	public static void UNLockObject_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String CabinetName, short SiteId, short VolumeId, int VolBlockId, short ReplicaSiteId, JPDBInteger oSQLStat) throws JPISException	{
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String ISEncoding = CImageServer.ISEncoding;
        String message = null;
        try{
            // Either a live connection or a server address is required, except that the JNDI
            // branch below ignores both.
            if(((JtsCon == null) && (JtsAddress == null))){
                CPISGeneral.ErrorLog_MT(3, (-6001), "UNLockObject_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
                message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw (new JPISException((-6001), message));
            }
            if(((PortId < 0) || (PortId > 65535))){
                CPISGeneral.ErrorLog_MT(3, (-6001), "UNLockObject_MT", "Invalid PortId specified for Transaction Server.", false, null);
                message = "Invalid PortId : " + PortId + " specified for Transaction Server.";
                throw (new JPISException((-6001), message));
            }
            if((CabinetName == null)){
                CPISGeneral.ErrorLog_MT(3, (-6001), "UNLockObject_MT", "Invalid cabinet name specified.", false, null);
                message = "Invalid Cabinet Name : " + CabinetName + " specified.";
                throw (new JPISException((-6001), message));
            }
            if((SiteId <= 0)){
                CPISGeneral.ErrorLog_MT(3, (-6001), "UNLockObject_MT", "Invalid SiteId specified.", false, null);
                message = "Invalid SiteId : " + SiteId + " specified.";
                throw (new JPISException((-6001), message));
            }
            if((VolumeId <= 0)){
                CPISGeneral.ErrorLog_MT(3, (-6001), "UNLockObject_MT", "Invalid VolumeId specified.", false, null);
                message = "Invalid VolumeId : " + VolumeId + " specified.";
                throw (new JPISException((-6001), message));
            }
            if((VolBlockId < 0)){
                CPISGeneral.ErrorLog_MT(3, (-6001), "UNLockObject_MT", "Invalid Volume BlockId specified.", false, null);
                message = "Invalid Volume BlockId : " + VolBlockId + " specified.";
                throw (new JPISException((-6001), message));
            }
            if((oSQLStat == null)){
                CPISGeneral.ErrorLog_MT(3, (-6001), "UNLockObject_MT", "Invalid Output Parameter For oSQLStat:NULL specified.", false, null);
                message = "Invalid Output Parameter For oSQLStat : " + oSQLStat + " specified.";
                throw (new JPISException((-6001), message));
            }
            if(CImageServer.IsJNDI){
                try{
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    JtsCloseConFlag = true;
                }catch(JtsException JtsExcep){
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "UNLockObject_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = JtsExcep.errorMsg;
                    throw (new JPISException(JtsCode, message));
                }
            }else{
                if((JtsCon == null)){
                    try{
                        JtsIsrvr = new JtsImgSrvr(ISEncoding);
                        JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                        JtsCloseConFlag = true;
                    }catch(JtsException JtsExcep){
                        JtsIsrvr = null;
                        int JtsCode = JtsExcep.getErrorCode();
                        CPISGeneral.ErrorLog_MT(5, JtsCode, "UNLockObject_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                        message = JtsExcep.errorMsg;
                        throw (new JPISException(JtsCode, message));
                    }
                }else{
                    // The caller's connection is wrapped and is never closed by this method.
                    JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
                }
            }
            try{
                JtsIsrvr.NGOISUNLockObject(CabinetName, SiteId, VolumeId, VolBlockId, ReplicaSiteId, oSQLStat);
                // A non-zero status from the replica-aware unlock is raised as a JPISException
                // with that status value.
                if((oSQLStat.value != 0)){
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "UNLockObject_MT/NGOISUNLockObject", oSQLStat.errorMsg, false, null);
                    message = oSQLStat.errorMsg;
                    if(JtsCloseConFlag){
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw (new JPISException(oSQLStat.value, message));
                }
            }catch(JtsException Excep){
                int JtsCode = Excep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, JtsCode, "UNLockObject_MT/NGOISUNLockObject", Excep.errorMsg, false, null, Excep);
                message = Excep.errorMsg;
                if(JtsCloseConFlag){
                    JtsIsrvr.NGOCloseConnection();
                }
                throw (new JPISException(JtsCode, message));
            }
            if(JtsCloseConFlag){
                JtsIsrvr.NGOCloseConnection();
            }
        }catch(java.lang.Exception e){
            int JtsCode = (-1000);
            CPISGeneral.ErrorLog_MT((-1000), JtsCode, "UNLockObject_MT/Exception", e.getMessage(), false, null, e);
            message = "UNLockObject_MT/Exception : " + e.getMessage();
            if(JtsCloseConFlag){
                JtsIsrvr.NGOCloseConnection();
            }
            throw (new JPISException(JtsCode, message));
        }catch(java.lang.Error er){
            int JtsCode = (-1000);
            CPISGeneral.ErrorLog_MT((-1000), JtsCode, "UNLockObject_MT/Error", er.getMessage(), false, null, er);
            message = "UNLockObject_MT/Error : " + er.getMessage();
            if(JtsCloseConFlag){
                JtsIsrvr.NGOCloseConnection();
            }
            throw (new JPISException(JtsCode, message));
        }
	}	
}
