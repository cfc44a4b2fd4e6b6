package ISPack;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.RandomAccessFile;

public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode {

	/**
	 * Replicates a document from the source SMS to the destination SMS through a Transaction
	 * Server connection, then delegates to the overload that takes an open JtsImgSrvr. Arguments
	 * are checked in order, and the first failing check throws with code -6001.
	 */
	public static void ReplicateDocument_MT(
		JtsConnection JtsCon, String JtsAddress, short PortId,
		CSMSRqstr hRemoteSMSSrc, String SMSAddressSrc, short SMSPortIdSrc,
		CSMSRqstr hRemoteSMSDest, String SMSAddressDest, short SMSPortIdDest,
		String cabinetName,JPISIsIndex IsIndex,short ReplicaSite,int UserId,
		boolean RepLogFlag,RandomAccessFile repLogFile,
    	JPDBString SiteName,JPDBInteger LockBy,
    	JPDBShort ProcId)
	throws JPISException  {
		
		JtsImgSrvr JtsIsrvr = null;
		CSMSRqstr lhRemoteSMSSrc = null;
		CSMSRqstr lhRemoteSMSDest = null;
        boolean JtsCloseConFlag = false;
		boolean SMSCloseConFlagSrc = false;
		boolean SMSCloseConFlagDest = false;

		String ISEncoding = CImageServer.ISEncoding;
			
		String message=null;
		int lVolBlockId=-1;

		try {

			// Either an existing connection or an address is enough. The address is used only when
			// no connection is given and JNDI is off.
			if(JtsCon == null && JtsAddress == null)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT",
					"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
					RepLogFlag,repLogFile);
			
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			
			    throw new JPISException(-6001, message);
			}

			if(PortId < 0 || PortId > 65535)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT","Invalid PortId specified for Transaction Server.",RepLogFlag,repLogFile);
			
				message = "Invalid PortId : "+PortId+" specified for Transaction Server.";
			
			    throw new JPISException(-6001, message);
			}

			if(hRemoteSMSSrc == null && SMSAddressSrc == null)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT",
					"Invalid Socket Handle or Connection parameters to connect to Source SMS.",
					RepLogFlag,repLogFile);
			
				message = "Invalid Socket Handle or Connection parameters to connect to Source SMS.";
			
			    throw new JPISException(-6001, message);
			}

			if(SMSPortIdSrc < 0 || SMSPortIdSrc > 65535)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT","Invalid PortId specified for Source SMS.",RepLogFlag,repLogFile);
			
				message = "Invalid PortId : "+SMSPortIdSrc+" specified for Source SMS.";
			
			    throw new JPISException(-6001, message);
			}

			if(hRemoteSMSDest == null && SMSAddressDest == null)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT",
					"Invalid Socket Handle or Connection parameters to connect to Destination SMS.",
					RepLogFlag,repLogFile);
			
				message = "Invalid Socket Handle or Connection parameters to connect to Destination SMS.";
			
			    throw new JPISException(-6001, message);
			}

			if(SMSPortIdDest < 0 || SMSPortIdDest > 65535)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT","Invalid PortId specified for Destination SMS.",RepLogFlag,repLogFile);
			
				message = "Invalid PortId : "+SMSPortIdDest+" specified for Destination SMS.";
			
			    throw new JPISException(-6001, message);
			}

			if(cabinetName == null)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT","Invalid cabinet name specified.",RepLogFlag,repLogFile);
			
				message = "Invalid Cabinet Name : "+cabinetName+" specified.";
			
			    throw new JPISException(-6001, message);
			}
			else
			{	
				// This is set before the remaining checks run, so it stays changed even if a later
				// check throws.
				JPISCabinetName.setCabinetName(cabinetName);
			}

			if(IsIndex == null)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT","Invalid IsIndex specified.",RepLogFlag,repLogFile);
			
				message = "Invalid IsIndex : NULL  specified.";
			
			    throw new JPISException(-6001, message);
			}

			if(ReplicaSite <= 0)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT","Invalid ReplicaSite specified.",RepLogFlag,repLogFile);
			
				message = "Invalid ReplicaSite : "+ReplicaSite+" specified.";
			
			    throw new JPISException(-6001, message);
			}

			// SiteName, LockBy and ProcId are output holders filled by the delegated call, so they
			// must be non-null objects.
			if(SiteName == null)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT","Invalid Output Parameter For SiteName:NULL specified.",RepLogFlag,repLogFile);
			
				message = "Invalid Output Parameter For SiteName:NULL specified.";
			
			    throw new JPISException(-6001, message);
			}

			if(LockBy == null)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT","Invalid Output Parameter For LockBy:NULL specified.",RepLogFlag,repLogFile);
			
				message = "Invalid Output Parameter For LockBy: "+LockBy+" specified.";
			
			    throw new JPISException(-6001, message);
			}

			if(ProcId == null)  {
               	CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ReplicateDocument_MT","Invalid Output Parameter For ProcId:NULL specified.",RepLogFlag,repLogFile);
			
				message = "Invalid Output Parameter For ProcId : "+ProcId+" specified.";
			
			    throw new JPISException(-6001, message);
			}			
			
			int JtsCode;
			// In JNDI mode a new connection is always opened from CImageServer settings, even when
			// JtsCon or JtsAddress is supplied.
			if (CImageServer.IsJNDI) {
				// Create connection to Jts server
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
					// Set only after a successful connect, so the close calls below touch only
					// connections this method opened.
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,
					"ReplicateDocument_MT",JtsExcep.errorMsg,false,null,JtsExcep);

					message="ReplicateDocument_MT : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else if(JtsCon == null) {
                try {
                	JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
                    JtsCloseConFlag = true;
                }
                catch (JtsException JtsExcep) {
                	JtsIsrvr = null;
                    JtsCode=JtsExcep.getErrorCode();
                   	CPISGeneral.ErrorLog_MT(5,JtsCode,
					"ReplicateDocument_MT",JtsExcep.errorMsg,RepLogFlag,repLogFile,JtsExcep);
                   	message=JtsExcep.errorMsg;
                   	throw new JPISException(JtsCode,message);
                }
			}
			else {
         		// A caller-supplied connection is wrapped, not owned. JtsCloseConFlag stays false,
         		// so it is never closed here.
         		JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
			}
	        
			try {
			    // The null and (short)0 fill the overload's second source-side address and port
			    // slots, which this entry point does not supply.
			    ReplicateDocument_MT(
					hRemoteSMSSrc,SMSAddressSrc,SMSPortIdSrc,
					null,(short)0,
					JtsIsrvr,
					hRemoteSMSDest,SMSAddressDest,SMSPortIdDest,
					cabinetName,IsIndex,ReplicaSite,
					UserId,RepLogFlag,repLogFile,
      	  		    SiteName,LockBy,ProcId);
			} 
			catch (JPISException e) {
			    // The connection is closed before rethrowing, so the delegated call's error code
			    // reaches the outer handler intact.
			    if(JtsCloseConFlag == true)
					JtsIsrvr.NGOCloseConnection();
				
				throw e;
			}
			
			if(JtsCloseConFlag == true)
					JtsIsrvr.NGOCloseConnection();
		}		
		catch(java.lang.Exception e)  {
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,
				"ReplicateDocument_MT/Exception",e.getMessage(),false,null,e);
			
			message="ReplicateDocument_MT/Exception : "+e.getMessage();
			// On the rethrow path from the inner catch, this runs after that catch has already
			// closed the connection, so the connection is closed a second time.
			if(JtsCloseConFlag == true)
					JtsIsrvr.NGOCloseConnection();
			
			throw new JPISException(JtsCode,message);
		}
		catch(java.lang.Error er) {
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,
				"ReplicateDocument_MT/Error",er.getMessage(),false,null,er);
			
			message="ReplicateDocument_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag == true)
					JtsIsrvr.NGOCloseConnection();
			
			throw new JPISException(JtsCode,message);
		}
	}
}
