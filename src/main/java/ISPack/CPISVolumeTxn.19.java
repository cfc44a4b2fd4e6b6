package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBFragment;
import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.excp.JtsException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Static entry points for volume transactions. Each one checks its arguments, obtains a
 * JtsImgSrvr, runs the work and closes the connection only if it opened it.
 */
public class CPISVolumeTxn implements JPISErrors,JPISConstants
{
	/**
	 * Creates a new block in the given volume and returns its id in oNewBlockId. The work is done
	 * by the overload that takes a JtsImgSrvr, which is called with a null address and port 0
	 * because the connection is already set up here.
	 */
	public static void CreateVolBlock_MT(
										short PortId,
										String JtsAddress,
										JtsConnection JtsCon,
										String cabinetName,
										short VolumeId,
										short SiteId,
										JPDBInteger oNewBlockId)throws JPISException
	{
		JtsImgSrvr JtsIsrvr = null;
		// Set to true only when this method opens the connection itself. A caller-supplied JtsCon
		// is wrapped but never closed here, so its owner keeps control of it.
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;
		
		try{

				// At least one of JtsCon or JtsAddress is required. If both are given and JNDI is
				// off, JtsCon is used and the address is ignored.
				if(( JtsCon == null) && (JtsAddress == null))
				{
					if (CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" +VolumeId+ "</VolumeId> <SiteId>" +SiteId+ "</SiteId> <oNewBlockId>" +oNewBlockId+ "</oNewBlockId>");

					CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolBlock_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
					message = "CreateVolBlock_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
					throw new JPISException(-6001, message);
				}

				if (PortId < 0 || PortId > 65535)
				{
					if (CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" +VolumeId+ "</VolumeId> <SiteId>" +SiteId+ "</SiteId> <oNewBlockId>" +oNewBlockId+ "</oNewBlockId>");

					CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolBlock_MT",
									"Invalid PortId specified for Transaction Server.",
									false,
									null);
					message = "CreateVolBlock_MT: Invalid PortId : "+PortId+" specified for Transaction Server.";
					throw new JPISException(-6001, message);
				}


				if (cabinetName == null)
				{
					if (CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" +VolumeId+ "</VolumeId> <SiteId>" +SiteId+ "</SiteId> <oNewBlockId>" +oNewBlockId+ "</oNewBlockId>");

					CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolBlock_MT", "Invalid cabinet name specified.", false,null);
					message = "CreateVolBlock_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
					throw new JPISException(-6001, message);
				}

				// Set only after the null check, so the cabinet name is already recorded if the
				// later argument checks fail.
				JPISCabinetName.setCabinetName(cabinetName);

				// VolumeId and SiteId must be strictly positive; zero is rejected the same as a
				// negative value.
				if (VolumeId <= 0)
				{
					if (CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" +VolumeId+ "</VolumeId> <SiteId>" +SiteId+ "</SiteId> <oNewBlockId>" +oNewBlockId+ "</oNewBlockId>");

					CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolBlock_MT", "Invalid VolumeId specified.", false,null);
					message = "CreateVolBlock_MT : Invalid VolumeId : "+VolumeId+" specified.";
					throw new JPISException(-6001, message);
				}

				if (SiteId <= 0)
				{
					if (CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" +VolumeId+ "</VolumeId> <SiteId>" +SiteId+ "</SiteId> <oNewBlockId>" +oNewBlockId+ "</oNewBlockId>");

					CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolBlock_MT", "Invalid SiteId specified.", false,null);
					message = "CreateVolBlock_MT : Invalid SiteId : "+SiteId+" specified.";
					throw new JPISException(-6001, message);
				}

				// The caller must supply the holder, because the new block id is written into it.
				if (oNewBlockId == null)
				{
					if (CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" +VolumeId+ "</VolumeId> <SiteId>" +SiteId+ "</SiteId> <oNewBlockId>" +oNewBlockId+ "</oNewBlockId>");

					CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolBlock_MT", "Invalid Output Parameter For oNewBlockId:NULL specified.", false,null);
					message = "Invalid Output Parameter For oNewBlockId : "+oNewBlockId +" specified.";
					throw new JPISException(-6001, message);
				}

					// Connect through JNDI when configured, otherwise by address or through the given connection
					if (CImageServer.IsJNDI)
					{
						try {

							// On the JNDI path JtsCon and JtsAddress are not used; the lookup
							// settings come from CImageServer.
							JtsIsrvr = new JtsImgSrvr(ISEncoding);
							JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
							JtsCloseConFlag = true;
						}catch (JtsException JtsExcep) {
							JtsIsrvr = null;
							int JtsCode = JtsExcep.getErrorCode();
							if (CImageServer.IsDebugLogEnabled)
								CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" +VolumeId+ "</VolumeId> <SiteId>" +SiteId+ "</SiteId> <oNewBlockId>" +oNewBlockId+ "</oNewBlockId>  Cause  : CImageServer.IsJNDI is true -> " + JtsExcep + " Code: "+JtsCode);
							CPISGeneral.ErrorLog_MT(5, JtsCode, "CreateVolBlock_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
							message = "CreateVolBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
							throw new JPISException(JtsCode, message);

						}

					}else
					{
						if (JtsCon == null){
							try {

								JtsIsrvr = new JtsImgSrvr(ISEncoding);
								JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
								JtsCloseConFlag = true;
							}catch (JtsException JtsExcep) {
								JtsIsrvr = null;
								int JtsCode = JtsExcep.getErrorCode();
								if (CImageServer.IsDebugLogEnabled)
									CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" +VolumeId+ "</VolumeId> <SiteId>" +SiteId+ "</SiteId> <oNewBlockId>" +oNewBlockId+ "</oNewBlockId>  Cause  : CImageServer.IsJNDI is false -> " + JtsExcep + " Code: "+JtsCode);
								CPISGeneral.ErrorLog_MT(5, JtsCode, "CreateVolBlock_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
								message = "CreateVolBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
								throw new JPISException(JtsCode, message);
							}
						}else{// use the existing JtsConnection object
							// This wrapper does not set JtsCloseConFlag, so the caller's
							// connection stays open after the call.
							JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
						}
				}


			try{
				CreateVolBlock_MT(JtsIsrvr,
							null,
							(short)0,
							cabinetName,
							VolumeId,
							SiteId,
							oNewBlockId);


			}catch(JPISException e){
					// Closes a self-opened connection before rethrowing, so a failed block
					// creation does not leave it open.
					if(JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
					throw e;
			}


			if(JtsCloseConFlag){
				JtsIsrvr.NGOCloseConnection();
			}


		}catch(Exception e) {

			// Any exception or error reaching here is reported with code -1000, and a connection
			// this method opened is closed before the JPISException is thrown.
			int JtsCode = -1000;
			if (CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT , CreateVolBlock_MT Exception . Volume Details :  <VolumeId>" +VolumeId+ "</VolumeId> <SiteId>" +SiteId+ "</SiteId> <oNewBlockId>" +oNewBlockId+ "</oNewBlockId>  Cause   -> " + e+" Code: "+JtsCode);
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "CreateVolBlock_MT/Exception", e.getMessage(), false, null, e);
			message = "CreateVolBlock_MT/Exception : " + e.getMessage();
			if(JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode, message);
		}catch(Error er) {

			int JtsCode = -1000;
			if (CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT , CreateVolBlock_MT Exception . Volume Details :  <VolumeId>" +VolumeId+ "</VolumeId> <SiteId>" +SiteId+ "</SiteId> <oNewBlockId>" +oNewBlockId+ "</oNewBlockId>  Cause   -> " + er+" Code: "+JtsCode);
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "CreateVolBlock_MT/Error", er.getMessage(), false, null,er);
			message = "CreateVolBlock_MT/Error : " + er.getMessage();
			if(JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode, message);
		}
	}
	
	
	
	/**
	 * Compacts a volume. It first creates a new block, then compacts every existing block whose id
	 * is lower than the new block's id. LockBy and ProcId are passed to each block compaction and
	 * must not be null.
	 */
	public static void CompactVolume_MT(	JtsConnection JtsCon,
						String JtsAddress,
						short PortId,
						String cabinetName,
						short VolumeId,
						short SiteId,
						int UserId,
						JPDBInteger LockBy,
						JPDBShort ProcId)throws JPISException
	{


		boolean VolumeReplicaExists = false;

		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;

		try{

				// Same connection rule as CreateVolBlock_MT: a connection or an address is
				// required, and JtsCon takes precedence when JNDI is off.
				if((JtsCon == null) && (JtsAddress == null))
				{
					CPISGeneral.ErrorLog_MT(3, -6001,
							"CompactVolume_MT",
							"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
					message = "CompactVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
					throw new JPISException(-6001, message);
				}

				if (PortId < 0 || PortId > 65535){
							CPISGeneral.ErrorLog_MT(3, -6001,
								"CompactVolume_MT",
								"Invalid PortId specified for Transaction Server.", false, null);
					message = "CompactVolume_MT: Invalid PortId : " + PortId + " specified for Transaction Server.";
					throw new JPISException(-6001, message);
				}


				if (cabinetName == null)
				{
					CPISGeneral.ErrorLog_MT(3, -6001,
								"CompactVolume_MT",
								"Invalid cabinet name specified.", false,null);
					message = "CompactVolume_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
					throw new JPISException(-6001, message);
				}


				if (VolumeId <= 0)
				{
					CPISGeneral.ErrorLog_MT(3, -6001,
								"CompactVolume_MT",
								"Invalid VolumeId specified.", false,null);
					message = "CompactVolume_MT : Invalid VolumeId : "+VolumeId+" specified.";
					throw new JPISException(-6001, message);
				}

				// SiteId also serves as the client site for the block list and for each
				// compaction.
				if (SiteId <= 0)
				{
					CPISGeneral.ErrorLog_MT(3, -6001,
									"CompactVolume_MT",
									"Invalid SiteId specified.", false,null);
					message = "CompactVolume_MT : Invalid SiteId : "+SiteId+" specified.";
					throw new JPISException(-6001, message);
				}

				// LockBy and ProcId are output holders passed to every CompactVolumeBlock_MT call,
				// so both must exist before any work starts.
				if (LockBy == null)
				{
					CPISGeneral.ErrorLog_MT(3, -6001,
							"CompactVolume_MT",
							"Invalid Output Parameter For LockBy:NULL specified.", false,null);
					message = "Invalid Output Parameter For LockBy : "+LockBy +" specified.";
					throw new JPISException(-6001, message);
				}

				if (ProcId == null)
				{
					CPISGeneral.ErrorLog_MT(3, -6001,
							"CompactVolume_MT",
							"Invalid Output Parameter For ProcId:NULL specified.", false,null);
					message = "Invalid Output Parameter For ProcId: "+ProcId+" specified.";
					throw new JPISException(-6001, message);
				}

					// Connect through JNDI when configured, otherwise by address or through the given connection
					if (CImageServer.IsJNDI)
					{
						try {
							JtsIsrvr = new JtsImgSrvr(ISEncoding);
							JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
							JtsCloseConFlag = true;

						}catch (JtsException JtsExcep) {
								JtsIsrvr = null;
								int JtsCode = JtsExcep.getErrorCode();
								CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolume_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
								message = "CompactVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
								throw new JPISException(JtsCode, message);

						}
					}else
					{
						if (JtsCon == null){
							try {
								JtsIsrvr = new JtsImgSrvr(ISEncoding);
								JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
								JtsCloseConFlag = true;
							}catch (JtsException JtsExcep) {
								JtsIsrvr = null;
								int JtsCode = JtsExcep.getErrorCode();
								CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolume_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
								message = "CompactVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
								throw new JPISException(JtsCode, message);
							}
						}else{
							JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
						}
				}




			// The new block must be created before the block list is read. Its id is the cutoff,
			// so blocks added from this point on are not compacted in this run.
			JPDBInteger oNewVolBlkId = new JPDBInteger();
			try{
			CreateVolBlock_MT(JtsIsrvr,
							null,
							(short)0,
							cabinetName,
							VolumeId,
							SiteId,
							oNewVolBlkId);
			}catch (JPISException Excep)
			{
				// The failure is logged with its original code and the same exception is rethrown,
				// after closing a connection this method opened.
				int JtsCode = Excep.m_nError;
				message = "CompactVolume_MT/CreateVolBlock_MT: " + Excep.m_strMsg;
				CPISGeneral.ErrorLog_MT(3, JtsCode, "CompactVolume_MT/CreateVolBlock_MT", message, false, null,Excep);
				if(JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw Excep;
			}

			JPDBInteger oSQLStat = new JPDBInteger();
			Vector	vVolBlkList = new Vector();
			JPDBInteger oNoOfBlocks = new JPDBInteger();
			// Kept as a separate name so the list query and each compaction use the same site.
			short ClientSite = SiteId;

			try{
				// Get the block list of the volume
				JtsIsrvr.NGOISGetVolBlocksList(cabinetName,VolumeId,ClientSite,oNoOfBlocks,oSQLStat,vVolBlkList);
				// A nonzero SQL status is treated as a failure and its value becomes the error
				// code.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CompactVolume_MT/NGOISGetVolBlocksList", oSQLStat.errorMsg, false, null);
					message = "CompactVolume_MT/NGOISGetVolBlocksList: " + oSQLStat.errorMsg;
					if(JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
					throw new JPISException(oSQLStat.value,message);
				}
			}catch (JtsException Excep){
				int JtsCode = Excep.getErrorCode();
				message = "CompactVolume_MT/NGOISGetVolBlocksList: " + Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolume_MT/NGOISGetVolBlocksList", message, false, null,Excep);
				if(JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(JtsCode, message);
			}

			// The loop below runs oNoOfBlocks.value times and calls nextElement each time. If the
			// count and the vector size differ, that would either skip blocks or run past the end,
			// so a mismatch stops the run with -6002.
			if (oNoOfBlocks.value != vVolBlkList.size()) {
				message = "CompactVolume_MT/NGOISGetVolBlocksList: Invalid Vector returned by Transaction Server";
				CPISGeneral.ErrorLog_MT(5, -6002, "CompactVolume_MT/NGOISGetVolBlocksList", message, false, null);
				if(JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(-6002, message);
			}




			int BlocksNotCompacted=0;
			Enumeration enumBlkList = vVolBlkList.elements();
			JPDBFragment fragment;


			// Compact every block older than the newly created one
			for(int i=0; i<oNoOfBlocks.value; i++){
				fragment = (JPDBFragment)enumBlkList.nextElement();
				// The fragment is cast through Object to JPDBISIdPath to read m_nId. Elements of
				// any other type would fail with a ClassCastException.
				if( ((JPDBISIdPath)(Object)fragment).m_nId < oNewVolBlkId.value){
					try{
					CompactVolumeBlock_MT(JtsIsrvr,
										null,
										(short)0,
										cabinetName,
						  				VolumeId,
										((JPDBISIdPath)(Object)fragment).m_nId,
										ClientSite,
										UserId,
										LockBy,
										ProcId);
					}catch(JPISException ISExcep){
						// Error 60012 is counted as a block that was not compacted and the loop
						// continues. Any other error stops the whole volume compaction.
						if(ISExcep.m_nError == 60012)
							BlocksNotCompacted++;
						else
							throw ISExcep;
					}
				}
			}


			// This fails with -6008 only when every listed block returned 60012. Example: with 3
			// blocks of which 2 returned 60012, the counts differ and the call returns normally.
			if (BlocksNotCompacted == oNoOfBlocks.value){

				if(JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				message = "CompactVolume_MT: Volume is already compacted";
				CPISGeneral.ErrorLog_MT(3, -6008, "CompactVolume_MT", message, false, null);
				throw new JPISException(-6008, message);
			}

			// Normal completion: only a connection opened here is closed.
			if(JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}



		}catch(Exception e){

			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "CompactVolume_MT/Exception", e.getMessage(), false, null, e);
			message = "CompactVolume_MT/Exception : " + e.getMessage();
			if(JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode, message);

		}catch(Error er){

			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "CompactVolume_MT/Error", er.getMessage(), false, null,er);
			message = "CompactVolume_MT/Error : " + er.getMessage();
			if(JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode, message);
		}


	}

	
	
}
