package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverVolBlock;
import ISPack.ISUtil.JPISReturnValue;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBFragment;
import Jdts.DataObject.JPDBISAddress;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Vector;

public class CPISVolumeTxn implements JPISErrors, JPISConstants
{

	// Replicates a volume block to ReplicaSite, creating a new VolBlock on the
	// remote site if required.
	// This method will also call ReplicateDocument method on each document included in vDocIndex
	public static void ReplicateVolumeBlock(String cabinetName, short VolumeId,  short ReplicaSite, 
		int VolBlockId, int UserId, JPDBInteger LockBy, JPDBShort ProcId)	throws JPISException
	{

		CSMSRqstr		hRemoteSMS		=	null;
		Vector			vSitesList		=	null;
		Vector			vDocIndex		=	new	Vector();
		JPDBShort		CreateVolBlock	=	new	JPDBShort();

		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, 
					"ReplicateVolumeBlock","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		// Ids of zero or below are rejected for volume, replica site and client site, while
		// VolBlockId may be zero.
		if (VolumeId <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, 
				"ReplicateVolumeBlock","Invalid VolumeId specified");
			throw CImageServer.oExcep;		
		}
		if (ReplicaSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, 
				"ReplicateVolumeBlock","Invalid ReplicaSite specified");
			throw CImageServer.oExcep;		
		}
		if (VolBlockId < 0 )
		{
			CPISGeneral.ErrorLog(3, -6001, 
				"ReplicateVolumeBlock","Invalid Volume BlockId specified");
			throw CImageServer.oExcep;		
		}
		if (LockBy == null)
		{
			CPISGeneral.ErrorLog(3, -6001, 
				"ReplicateVolumeBlock","Invalid Output Parameter For LockBy:NULL specified");
			throw CImageServer.oExcep;		
		}

		if (ProcId == null)
		{
			CPISGeneral.ErrorLog(3, -6001, 
				"ReplicateVolumeBlock","Invalid Output Parameter For ProcId:NULL specified");
			throw CImageServer.oExcep;		
		}

		if (CImageServer.JtsIsrvr.getConnectionStatus()	== false)
		{
			CPISGeneral.ErrorLog(3, -6003, 
				"ReplicateVolumeBlock","No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		short	ClientSite	=	CImageServer.oClientSite.getClientSite();
		//Validate ClientSite
		if (ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6013,
				"ReplicateVolumeBlock","Invalid Client Site");
			throw CImageServer.oExcep;
		}

		// Validate SMS
		if(CPISGeneral.ValidateSMS() != true )
		{
			throw CImageServer.oExcep;
		}

		JPDBInteger		oSQLStat				=	new JPDBInteger();
		JPDBString		oVolumeName				=	new JPDBString();
		JPDBShort		oVolBlockSize			=	new JPDBShort();
		JPDBChar		oReplicateType			=	new JPDBChar();
		JPDBInteger		oNewVolBlockId			=	new JPDBInteger();
		JPDBInteger		oDocsReplicated			=	new JPDBInteger();
		JPDBInteger		oNoOfDocsToReplicate	=	new JPDBInteger();
		JPDBString		oReplicatePath			=	new JPDBString();
		JPDBString		oRepSiteAdd				=	new JPDBString();
		JPDBShort		oRepPortId				=	new JPDBShort();
		JPDBShort		oHomeSite				=	new JPDBShort();
		JPDBString		oSiteName				=	new JPDBString();
		JPDBString		sAspXServer				=	new JPDBString();
		JPDBInteger		oAspXPort				=	new JPDBInteger();
		JPDBInteger		NoOfSitesFnd			=	new JPDBInteger();

		// The flag is cleared before the log is opened so that a failed open, caught below, leaves
		// replication logging off and the method goes on without it.
		CImageServer.oClientSite.setReplicationFlag(false);

		//Open the replication log
		try
		{
			//Get the replication log path
			String LogPath = CImageServer.RepLog;

			if(LogPath.length() > 0)
			{
				File repLogFile = new File(LogPath);
				CImageServer.oClientSite.setRandomAccessFile(repLogFile);
				CImageServer.oClientSite.setReplicationFlag(true);
			}
			else //No path specified for replication log
				CImageServer.oClientSite.setReplicationFlag(false);
		}catch(IOException excep)
		{
			String jMess = excep.getMessage();
			CImageServer.oExcep = new JPISException(-6012);
			CImageServer.oRetVal = new JPISReturnValue(4, -6012,
				"ReplicateVolumeBlock", jMess);
			CImageServer.oClientSite.setReplicationFlag(false);
			CPISGeneral.ErrorLog(4, -6012,
				"ReplicateVolumeBlock","Error: " + jMess);
		}//end catch

		// List of sites where the volume may be replicated
		vSitesList	=	new	Vector();

		if (CImageServer.oClientSite.getReplicationFlag() == true)
		{
			JPDBISAddress SitesInfo = null;
			String RepSiteAddress = null;
			String HomeSiteAddress = null;
			try
			{
				//Call Txn
				CImageServer.JtsIsrvr.NGOISGetSitesList(cabinetName, NoOfSitesFnd, oSQLStat,
					vSitesList);

				// A non-zero SQL status is an error even though no exception was thrown; the log
				// is closed before throwing so the file is not left open.
				if(oSQLStat.value !=0)
				{
					CPISGeneral.ErrorLog(2, oSQLStat.value,
						"ReplicateVolumeBlock/NGOISGetSitesList","Error: " + oSQLStat.errorMsg);
					CPISGeneral.CloseReplicationLog();
					throw CImageServer.oExcep;
				}
			
				// Only the first NoOfSitesFnd entries of vSitesList are read; if ReplicaSite is
				// not among them RepSiteAddress stays null and the log line shows "null".
				for (int count = 0 ; count < NoOfSitesFnd.value;count++)
				{
					SitesInfo = (	JPDBISAddress	)	vSitesList.elementAt(count);
					if(SitesInfo.m_nId == ReplicaSite)
						RepSiteAddress = new String(SitesInfo.m_strAddress);
					// oHomeSite is filled only by NGOISReplicateVolBlock further down, so at this
					// point it still holds its initial value; HomeSiteAddress is set only if a
					// site happens to have that id and otherwise is logged as null.
					if(SitesInfo.m_nId == oHomeSite.value)
						HomeSiteAddress = new String(SitesInfo.m_strAddress);
				}

			} catch (JtsException oExcep)
			{	
				int JtsCode	=	oExcep.getErrorCode();
				CPISGeneral.ErrorLog(5,JtsCode,
					"ReplicateVolumeBlock/NGOISGetSitesList",oExcep.errorMsg);
				CPISGeneral.CloseReplicationLog();
				throw CImageServer.oExcep;
			}

			// Print the current date and time to the replication log
			GregorianCalendar rightNow = new GregorianCalendar();
			// Example: a start at 14:05:09 on 3 March 2021 formats as "03/Mar/2021 14:05:09 PM";
			// HH is the 24-hour field, so the AM/PM marker repeats what the hour already shows.
			SimpleDateFormat fmt = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss a");
			String dateString = fmt.format(rightNow.getTime());
			CPISGeneral.ReplicationLog("Replication started on Cabinet: "
				+ cabinetName + " at " + dateString + " for Volume "
				+ VolumeId + " on Site " + ReplicaSite + " (" + RepSiteAddress + ")");
			CPISGeneral.ReplicationLog("Volume's Home Site is " + HomeSiteAddress);
			CPISGeneral.ReplicationLog(" ");
			CPISGeneral.ReplicationLog(" ");
		}//end if Replication
	
		// Call Transaction server NGOISReplicateVolBlock
		//To get VolBlock struct (in a replicate context
		JPDBFragment VolBlockInfo = new JPDBFragment();
		// This version string is passed only to ISCreateRemoteVolBlock.
		String Version = "4.0";

		VolBlockInfo.m_nId = VolBlockId;

		try
		{
			// LockBy and ProcId are output holders filled by this call, which is why null for
			// either is rejected at entry.
			CImageServer.JtsIsrvr.NGOISReplicateVolBlock(cabinetName,VolumeId,VolBlockInfo.m_nId,
				ReplicaSite, UserId , (short) 1,  oVolumeName, oVolBlockSize, oReplicateType, 
				oNewVolBlockId, oDocsReplicated, oNoOfDocsToReplicate, oReplicatePath, 
				oRepSiteAdd, oRepPortId, oHomeSite, oSQLStat, vDocIndex, 
				LockBy,ProcId, CreateVolBlock);

			if(oSQLStat.value != 0) 
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value,
					"ReplicateVolumeBlock/NGOISReplicateVolBlock",	oSQLStat.errorMsg);
				CPISGeneral.ReplicationLog("Error in NGOISReplicateVolBlock while replicating VolBlock ID " 
					+ VolBlockInfo.m_nId);
				CPISGeneral.CloseReplicationLog();
				throw CImageServer.oExcep;
			}
		}catch (JtsException Excep)
		{
			int	JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5,JtsCode, "ReplicateVolumeBlock/NGOISReplicateVolBlock", 
				Excep.errorMsg);
			CPISGeneral.ReplicationLog("Error in NGOISReplicateVolBlock while replicating VolBlock ID " + VolBlockInfo.m_nId);
			CPISGeneral.CloseReplicationLog();
			throw CImageServer.oExcep;
		}
	
		CPISGeneral.ReplicationLog("VolBlock " + VolBlockInfo.m_nId + " replication started to Label: " + oReplicatePath.value);

		// The document count reported by the Transaction Server must match the number of indexes
		// it returned; the loops below index arrDocIndex by position, so a mismatch is treated as
		// a failed call rather than replicating a partial list.
		if	(	oNoOfDocsToReplicate.value != vDocIndex.size()	)
		{
			//Invalid vector retuned by TxnServer
			CPISGeneral.ErrorLog(5,-6002, "ReplicateVolumeBlock",
				"Invalid Vector returned by Transactioon Server");
			CPISGeneral.CloseReplicationLog();
			throw CImageServer.oExcep;
		}

		// Only when the Transaction Server sets CreateVolBlock to 1 is a new block built on the
		// replica site, using the path, name, size and type it returned; for any other value the
		// block is assumed to exist already.
		if (CreateVolBlock.value == 1)
		{
			JPISRecoverVolBlock oRepBlockRecInfo = new JPISRecoverVolBlock();

			oRepBlockRecInfo.m_sHomeSite = oHomeSite.value;
			oRepBlockRecInfo.m_strDefVolumePath = oReplicatePath.value;
			oRepBlockRecInfo.m_strVolumeName = oVolumeName.value;
			oRepBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
			oRepBlockRecInfo.m_cReplicateType = oReplicateType.value;
			oRepBlockRecInfo.m_strVolBlockPath = oReplicatePath.value;

			try
			{
				CPISIOInterface.ISCreateRemoteVolBlock(VolumeId,ReplicaSite,
					oRepBlockRecInfo,oRepSiteAdd.value,oRepPortId.value,oNewVolBlockId.value,Version);
			}catch (JPISException ISExcep)
			{
				//Close the replication log and rethrow
				CPISGeneral.CloseReplicationLog();
				throw ISExcep;
			}
		}//end if CreateVolBlock.value == 1

		// The vector is copied to a typed array so each element can be read as a JPDBInteger
		// without a cast in the loops.
		JPDBInteger [] arrDocIndex = new JPDBInteger[vDocIndex.size()];
		vDocIndex.copyInto(arrDocIndex);

		// A remote replica site uses one SMS connection opened here and shared by every document;
		// when the replica site is the client's own site, each document goes through
		// ReplicateDocument without a held connection.
		if (ClientSite != ReplicaSite)
		{
			//For Each Document Call ReplicateDocument To Do Actual Replication 
			hRemoteSMS =	new	CSMSRqstr();

			CPISIOInterface.ISConnectToRemoteSMS(hRemoteSMS,oRepSiteAdd.value.trim(),oRepPortId.value);

			for (int i =	0	;	i	<	vDocIndex.size()	;	i++)
			{	
				JPISIsIndex oIsIndex = new JPISIsIndex();
				oSiteName = new JPDBString();

				oIsIndex.m_sVolumeId	=	VolumeId;
				oIsIndex.m_nDocIndex=	arrDocIndex[i].value;

				// A failure on one document is written to the replication log and does not stop
				// the block; the method still reports the block as complete.
				try
				{
					//Send Document path , Name
					CPISDocumentTxn.ReplicateDocumentWithConnection(cabinetName,oIsIndex,
						ReplicaSite,hRemoteSMS,oSiteName);
				}catch (JPISException Excep)
				{
					//Log the failed document and continue with the next one
					CPISGeneral.ReplicationLog("Error in Replicating document "	+	
												"Index: "	+	oIsIndex.m_nDocIndex	+	".");
					CPISGeneral.ReplicationLog(" ");
				}
			}//end	for	(	int	i	=	0	;	i	<	vDocIndex.size()	;	i++	)
			// The disconnect is reached only if every call before it returns or throws
			// JPISException, since only that type is caught inside the loop.
			CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
		}//end if (ClientSite != ReplicaSite)
		else if (ClientSite == ReplicaSite)
		{
			for (int i =	0	;	i	<	vDocIndex.size()	;	i++)
			{	
				JPISIsIndex oIsIndex = new JPISIsIndex();
				oSiteName = new JPDBString();

				oIsIndex.m_sVolumeId	=	VolumeId;
				oIsIndex.m_nDocIndex=	arrDocIndex[i].value;
				try
				{
					//Send Document path , Name
					CPISDocumentTxn.ReplicateDocument(cabinetName,oIsIndex,ReplicaSite,
						oSiteName);
				}catch (JPISException Excep)
				{
					//Log the failed document and continue with the next one
					CPISGeneral.ReplicationLog("Error in Replicating document "	+	
												"Index: "	+	oIsIndex.m_nDocIndex	+	".");
					CPISGeneral.ReplicationLog(" ");
				}
			}//end	for	(	int	i	=	0	;	i	<	vDocIndex.size()	;	i++	)

		}//end else

		CPISGeneral.ReplicationLog("VolBlock " + VolBlockInfo.m_nId + " replication complete.");
		CPISGeneral.ReplicationLog(" ");
		CPISGeneral.ReplicationLog(" ");
		
		// The replication log is opened only when CImageServer.RepLog is non-empty and the file
		// could be set; closing it is tied to the same flag.
		if (CImageServer.oClientSite.getReplicationFlag() == true)
		{
			//Print the current date and time to the replication log
			GregorianCalendar rightNow = new GregorianCalendar();
			SimpleDateFormat fmt = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss a");
			String dateString = fmt.format(rightNow.getTime());
			CPISGeneral.ReplicationLog("Replication completed at " + dateString);
			CPISGeneral.CloseReplicationLog();
		}

		//Get the sites where volumes are replicated	
		Vector	vVolReplicas	=	new	Vector();
		
		try
		{
			// The site list for all volumes is read again after replication so that
			// CImageServer.VolumeSites can be rebuilt to include this replica.
			CImageServer.JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);

			if ( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,
					"ReplicateVolumeBlock.NGOISGetSitesForAllVolumes",oSQLStat.errorMsg);
				throw	CImageServer.oExcep;
			}
		}catch (JtsException JtsExcep)
		{
			int JtsCode	=	JtsExcep.getErrorCode();
			CPISGeneral.ErrorLog(5,JtsCode,
				"ReplicateVolumeBlock.NGOISGetSitesForAllVolumes",JtsExcep.errorMsg);
			throw	CImageServer.oExcep;
		}

		try
		{
			CPISGeneral.PrepareSitesForVolume(vVolReplicas);
		}catch(JPISException excp)
		{
			// If building the site list fails, VolumeSites is cleared rather than left holding a
			// partly prepared list.
			CImageServer.VolumeSites = null;
			throw excp; 
		}
	}

}
