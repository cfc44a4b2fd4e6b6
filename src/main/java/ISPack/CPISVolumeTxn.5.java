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

public class CPISVolumeTxn implements JPISErrors, JPISConstants {

	/*
	 * Function: ReplicateVolume(..)
	 * It gathers data by itself and then instructs remote sites to replicate data.
	 * So on return from this function all volblocks for the volumeIds are
	 * replicated.
	 */
	protected static void ReplicateVolume(String cabinetName,
	                                      short VolumeId,
	                                      short ReplicaSite,
	                                      int UserId,
	                                      JPDBInteger LockBy,
	                                      JPDBShort ProcId) throws JPISException {

		CSMSRqstr hRemoteSMS = null;
		Vector vDocIndex = new Vector(), vVolBlocksList = null, vSitesList = null;
		int DocumentsReplicated = 0, DocumentsFailed = 0;

		/*
		 * Validate all input parameters
		 */
		if (cabinetName == null) {
			CPISGeneral.ErrorLog(3,
					-6001,
			                     "ReplicateVolume", "Invalid cabinetName specified");
			// Every validation failure throws the shared CImageServer.oExcep, which is set up by
			// the preceding ErrorLog call.
			throw CImageServer.oExcep;
		}
		if (VolumeId <= 0) {
			CPISGeneral.ErrorLog(3,
					-6001,
			                     "ReplicateVolume", "Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
		if (ReplicaSite <= 0) {
			CPISGeneral.ErrorLog(3,
					-6001,
			                     "ReplicateVolume", "Invalid ReplicaSite specified");
			throw CImageServer.oExcep;
		}
		if (LockBy == null) {
			CPISGeneral.ErrorLog(3,
					-6001,
					"ReplicateVolume",
					"Invalid Output Parameter For LockBy:NULL specified");
			throw CImageServer.oExcep;
		}
		// ProcId is an out parameter as well, and it is passed to the same call as LockBy.
		if (ProcId == null) {
			CPISGeneral.ErrorLog(3,
					-6001,
					"ReplicateVolume",
					"Invalid Output Parameter For ProcId:NULL specified");
			throw CImageServer.oExcep;
		}

		/* Get the current status of the connection to TS */
		if (!CImageServer.JtsIsrvr.getConnectionStatus()) {
			CPISGeneral.ErrorLog(3,
					-6003,
			                     "ReplicateVolume", "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}

		short ClientSite = CImageServer.oClientSite.getClientSite();
		if (ClientSite <= 0) {
			CPISGeneral.ErrorLog(3,
					-6013,
			                     "ReplicateVolume", "Invalid Client Site");
			throw CImageServer.oExcep;
		}

		/*
		 * Sanity checks done. So do not worry about parameter validation
		 * from now on.
		 */

		// Check if a connection is available with at least one SMS or not?
		// If not, throw exception
		if(!CPISGeneral.ValidateSMS()){
			throw CImageServer.oExcep;
		}

		/* Declare all local variables */
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oVolumeName = new JPDBString();
		JPDBShort oVolBlockSize = new JPDBShort();
		JPDBChar oReplicateType = new JPDBChar();
		JPDBInteger oNewVolBlockId = new JPDBInteger();
		JPDBInteger oDocsReplicated = new JPDBInteger();
		JPDBInteger oNoOfDocsToReplicate = new JPDBInteger();
		JPDBString oReplicatePath = new JPDBString();
		JPDBString oRepSiteAdd = new JPDBString();
		JPDBShort oRepPortId = new JPDBShort();
		JPDBShort oHomeSite = new JPDBShort();
		JPDBString oSiteName = new JPDBString();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBInteger noOfBlocks = new JPDBInteger();
		JPDBInteger NoOfSitesFnd = new JPDBInteger();


		/*
		 * Open the Pre-Specified Replication Log For Replication Logging
		 */
		CImageServer.oClientSite.setReplicationFlag(false);
		// A failure to open the replication log does not stop replication. The flag is reset to
		// false, so every later log block is skipped.
		try {
			String LogPath = CImageServer.RepLog;
			// An empty RepLog path turns replication logging off.
			if (LogPath.length() > 0) {
				File repLogFile = new File(LogPath);
				CImageServer.oClientSite.setRandomAccessFile(repLogFile);
				CImageServer.oClientSite.setReplicationFlag(true);
			}
			else {
				CImageServer.oClientSite.setReplicationFlag(false);
			}

		} catch (IOException excep) {
			String jMess = excep.getMessage();
			CImageServer.oExcep = new JPISException(-6012);
			CImageServer.oRetVal = new JPISReturnValue(4,
			                                           -6012, "ReplicateVolume",
			                                           jMess);
			CImageServer.oClientSite.setReplicationFlag(false);
		}

		/*
		 * Get VolumeAttributes from the TS
		 */
		try {
			CImageServer.JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId,
			                                               oHomeSite, oSiteName, oVolumeName,
			                                               oVolBlockSize,
			                                               oReplicateType, oVolBlockPath,
			                                               oSQLStat);

			if (oSQLStat.value != 0) {
				CPISGeneral.ErrorLog(2,
				                     oSQLStat.value,
				                     "ReplicateVolume/NGOISGetVolumeAttributes",
				                     oSQLStat.errorMsg);
				/*
				 * Close the Pre-Specified Replication Log For Replication Logging
				 */
				CPISGeneral.CloseReplicationLog();
				throw CImageServer.oExcep;
			}
		} catch (JtsException Excep) {
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode,
			                     "ReplicateVolume/NGOISGetVolumeAttributes",
			                     Excep.errorMsg);
			/*
			 * Close the Pre-Specified Replication Log For Replication Logging
			 */

			CPISGeneral.CloseReplicationLog();
			throw CImageServer.oExcep;
		}

		/*
		 * Get the Volume blocks and its documents for the Home-Site from TS
		 */
		vVolBlocksList = new Vector();
		vSitesList = new Vector();
		// The block list is fetched for the volume's home site, which is why
		// NGOISGetVolumeAttributes must run first to fill oHomeSite.
		try {
			CImageServer.JtsIsrvr.
					NGOISGetVolBlockListForReplication(cabinetName,
			                                                   VolumeId, oHomeSite.value,
			                                                   ReplicaSite, noOfBlocks,
			                                                   oSQLStat,
			                                                   vVolBlocksList);
			if (oSQLStat.value != 0) {
				CPISGeneral.ErrorLog(2,
				                     oSQLStat.value,
				                     "ReplicateVolume/NGOISGetVolBlockListForReplication",
				                     oSQLStat.errorMsg);
				/*
				 * Close the Pre-Specified Replication Log For Replication Logging
				 */
				CPISGeneral.CloseReplicationLog();
				throw CImageServer.oExcep;
			}

		} catch (JtsException Excep) {
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode,
			                     "ReplicateVolume/NGOISGetVolBlockListForReplication",
			                     Excep.errorMsg);
			/*
			 * Close the Pre-Specified Replication Log For Replication Logging
			 */

			CPISGeneral.CloseReplicationLog();
			throw CImageServer.oExcep;
		}


		/*
		 * Log Replication Start Log Data to the Replication Log.
		 */
		if (CImageServer.oClientSite.getReplicationFlag()) {

			String RepSiteAddress = null;
			String HomeSiteAddress = null;
			/*
			 * Get the site addresses of both the Replication site and the
			 * Home site
			 */

			try {
				CImageServer.JtsIsrvr.NGOISGetSitesList(cabinetName,
				                                        NoOfSitesFnd, oSQLStat, vSitesList);
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog(2,
					                     oSQLStat.value,
					                     "ReplicateVolume/NGOISGetSitesList",
					                     oSQLStat.errorMsg);
					/*
					 * Close the Pre-Specified Replication Log For Replication Logging
					 */
					CPISGeneral.CloseReplicationLog();
					throw CImageServer.oExcep;
				}

				JPDBISAddress SitesInfo = null;
				// Entries are walked up to NoOfSitesFnd, not vSitesList.size(), so the two must
				// agree. If no site matches, the address stays null and prints as "null" in the
				// log.
				for (int count = 0; count < NoOfSitesFnd.value; count++) {
					SitesInfo = (JPDBISAddress) vSitesList.elementAt(count);
					if (SitesInfo.m_nId == ReplicaSite) {
						RepSiteAddress = new String(SitesInfo.m_strAddress);
					}
					if (SitesInfo.m_nId == oHomeSite.value) {
						HomeSiteAddress = new String(SitesInfo.m_strAddress);
					}
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog(5,
				                     JtsCode,
				                     "ReplicateVolume/NGOISGetSitesList",
				                     Excep.errorMsg);
				/*
				 * Close the Pre-Specified Replication Log For Replication Logging
				 */

				CPISGeneral.CloseReplicationLog();
				throw CImageServer.oExcep;
			}

			GregorianCalendar rightNow =
					new GregorianCalendar();
			SimpleDateFormat fmt =
					new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss a");
			String dateString = fmt.format(rightNow.getTime());
			CPISGeneral.ReplicationLog("");
			CPISGeneral.ReplicationLog("");
			CPISGeneral.
					ReplicationLog("******************************************************************************************");
			CPISGeneral.ReplicationLog("Replication started on Cabinet: "
			                                   + cabinetName + " at " + dateString
			                                   + " for Volume " + VolumeId + " on Site " +
			                                   ReplicaSite + " (" + RepSiteAddress +
			                                   ")");
			CPISGeneral.ReplicationLog("Volume's Home Site is " +
			                                   HomeSiteAddress);
			CPISGeneral.ReplicationLog(" ");
			CPISGeneral.ReplicationLog(" ");

		}

		/*
		 * Replicate each volume block. Loop through the vector which
		 * holds the list of volume blocks and their documents for this
		 * volume.
		 */
		JPDBFragment VolBlockInfo = null;
		// This version string is passed to every ISCreateRemoteVolBlock call.
		String Version = "4.0";
		JPDBShort CreateVolBlock=new JPDBShort();
		// Blocks are read up to noOfBlocks, which the server reports. vVolBlocksList must hold at
		// least that many entries, or elementAt throws.
		for (int k = 0; k < noOfBlocks.value; k++) {
			VolBlockInfo = (JPDBFragment) vVolBlocksList.elementAt(k);

			/*
			 * Get replication path and new ReplicaBlock Id from the TS
			 */
			try {
				// The same output holders are reused for every block, so each call overwrites the
				// values from the block before it. vDocIndex is refilled here with this block's
				// document indexes.
				CImageServer.JtsIsrvr.NGOISReplicateVolBlock(cabinetName,
				                                             VolumeId,
				                                             VolBlockInfo.m_nId,
				                                             ReplicaSite,
				                                             UserId,
				                                             (short) 1,
				                                             oVolumeName,
				                                             oVolBlockSize,
				                                             oReplicateType,
				                                             oNewVolBlockId,
				                                             oDocsReplicated,
				                                             oNoOfDocsToReplicate,
				                                             oReplicatePath,
				                                             oRepSiteAdd,
				                                             oRepPortId,
				                                             oHomeSite, oSQLStat,
				                                             vDocIndex, LockBy,
				                                             ProcId,CreateVolBlock);
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog(2,
					                     oSQLStat.value,
					                     "ReplicateVolume/NGOISReplicateVolBlock",
					                     oSQLStat.errorMsg);
					/*
					 * Close the Pre-Specified Replication Log For Replication Logging
					 */

					CPISGeneral.CloseReplicationLog();
					throw CImageServer.oExcep;
				}

			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog(5, JtsCode,
				                     "ReplicateVolume/NGOISReplicateVolBlock",
				                     Excep.errorMsg);
				CPISGeneral.
						ReplicationLog("Error in NGOISReplicateVolBlock while replicating VolBlock ID " +
				(VolBlockInfo.m_nId));
				/*
				 * Close the Pre-Specified Replication Log For Replication Logging
				 */

				CPISGeneral.CloseReplicationLog();
				throw CImageServer.oExcep;
			}
			CPISGeneral.ReplicationLog("VolBlock " +
			                                   (VolBlockInfo.m_nId) + " replication started to Label: " +
			                                   (oReplicatePath.value));

			/*
			 * Get and verify the no of docs, it returns to the vector
			 */
			if (oNoOfDocsToReplicate.value != vDocIndex.size()) {
				CPISGeneral.ErrorLog(5,
				                     -6002,
				                     "ReplicateVolume", "Invalid Vector returned by Transaction Server");
				CPISGeneral.
						ReplicationLog("Error in NGOISReplicateVolBlock while replicating VolBlock ID " +
				(VolBlockInfo.m_nId));
				/*
				 * Close the Pre-Specified Replication Log For Replication Logging
				 */


				CPISGeneral.CloseReplicationLog();
				throw CImageServer.oExcep;

			}



			// If a new Volume Block is to be created at the remote end
			// The createVolBlock flag is obtained from DB and checked.
			if(CreateVolBlock.value==1)
			{
				// Fill the required Fields for the ISCreateRemoteVolBlock interface
				// and call that function
				JPISRecoverVolBlock oRepBlockRecInfo=new JPISRecoverVolBlock();
				oRepBlockRecInfo.m_sHomeSite = oHomeSite.value;
				oRepBlockRecInfo.m_strDefVolumePath = oReplicatePath.value;
				oRepBlockRecInfo.m_strVolumeName =oVolumeName.value;
				oRepBlockRecInfo.m_sVolBlockSize=oVolBlockSize.value;
				oRepBlockRecInfo.m_cReplicateType=oReplicateType.value;
				oRepBlockRecInfo.m_strVolBlockPath=oReplicatePath.value;
				try
				{
					// A failure here aborts the whole volume. Blocks handled earlier stay
					// replicated.
					CPISIOInterface.ISCreateRemoteVolBlock(VolumeId, ReplicaSite,
					                                       oRepBlockRecInfo, oRepSiteAdd.value,
					                                       oRepPortId.value,
					                                       oNewVolBlockId.value, Version);
				}
				catch(JPISException ISExcep)
				{
					/*
					 * Close the Pre-Specified Replication Log For Replication Logging
					 */
					CPISGeneral.CloseReplicationLog();
					throw ISExcep;
				}
			}

			/*
			 * Replicate documents one by one given by the above
			 * vector:
			 */

			JPDBInteger[] arrDocIndex = new JPDBInteger[vDocIndex.size()];
			// The indexes are copied to an array once per block, so the inner loops read a fixed
			// snapshot of the indexes.
			vDocIndex.copyInto(arrDocIndex);
			/*
			 * Check if replica site = client site. The same logic is
			 * implemented for replicateDocument
			 */
			if (ClientSite != ReplicaSite) {
				//remote replication
				if (k == 0)
					hRemoteSMS = new CSMSRqstr();


				// Connect once to the remote SMS for all volume blocks
				if (k == 0) {
					// Any exception from connecting passes straight out of this method, and the
					// replication log is not closed on that path.
					CPISIOInterface.ISConnectToRemoteSMS(hRemoteSMS,
					                                     oRepSiteAdd.value.
					                                     trim(),
					                                     oRepPortId.value);
				}

				for (int i = 0; i < vDocIndex.size(); i++) {

					JPISIsIndex oIsIndex = new JPISIsIndex();
					oSiteName = new JPDBString();
					oIsIndex.m_sVolumeId = VolumeId;
					oIsIndex.m_nDocIndex = arrDocIndex[i].value;

					// One failed document is counted and logged, and replication moves on to the
					// next document. It never aborts the block.
					try {
						// The connection is not opened or closed for each document
						CPISDocumentTxn.ReplicateDocumentWithConnection(cabinetName, oIsIndex,
						                                                ReplicaSite, hRemoteSMS,
						                                                oSiteName);

						CPISGeneral.ReplicationLog("Document Index: " +
						                                   oIsIndex.m_nDocIndex +
						                                   " Replicated successfully.");
						DocumentsReplicated++;
					} catch (JPISException Excep) {
						DocumentsFailed++;
						CPISGeneral.ReplicationLog("Error in Replicating document Index: "  +  oIsIndex.m_nDocIndex + ".");
						CPISGeneral.ReplicationLog(" ");
					}

				}// end for

				// Disconnecting only after the last block pairs with the single connect on the
				// first block. Any earlier exit from the loop by a throw skips this disconnect.
				if (k == noOfBlocks.value - 1){
					// Disconnects the ISClient from the SMS
					CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
				}
			}
			else {
				//local replication
				if (ClientSite == ReplicaSite) {
					for (int i = 0; i < vDocIndex.size(); i++) {

						JPISIsIndex oIsIndex = new JPISIsIndex();
						oSiteName = new JPDBString();

						oIsIndex.m_sVolumeId = VolumeId;
						oIsIndex.m_nDocIndex = arrDocIndex[i].value;

						try {

							CPISDocumentTxn.ReplicateDocument(cabinetName, oIsIndex, ReplicaSite, oSiteName);

							CPISGeneral.ReplicationLog("Document Index: " + oIsIndex.m_nDocIndex + " Replicated successfully.");
							DocumentsReplicated ++;

						}
						catch(JPISException Excep) {
							DocumentsFailed ++;
							CPISGeneral.ReplicationLog("Error in Replicating document Index: "  +  oIsIndex.m_nDocIndex + ".");
							CPISGeneral.ReplicationLog(" ");

						}

					}// end for loop

				}//end if clientsite = replicatesite = local

			}//end else local replication


			CPISGeneral.ReplicationLog("VolBlock " + (VolBlockInfo.m_nId) + " replication complete.");
			CPISGeneral.ReplicationLog(" ");
			CPISGeneral.ReplicationLog(" ");

		} // end main for k=0;k<noOfBlocks;k++

		/*
		 * Log Replication Complete Log Data to the Replication Log
		 */

		if (CImageServer.oClientSite.getReplicationFlag()) {
			GregorianCalendar rightNow =
					new GregorianCalendar();
			SimpleDateFormat fmt =
					new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss a");
			String dateString = fmt.format(rightNow.getTime());
			CPISGeneral.ReplicationLog("Replication completed at " +
			                                   dateString);

			// The totals cover every block and count documents, not blocks. Failed documents are
			// included here and are not reported as errors to the caller.
			CPISGeneral.ReplicationLog("Number of Documents Replicated in this Replication activity :" +DocumentsReplicated);
			CPISGeneral.ReplicationLog("Number of Documents Failed in this Replication activity :" +DocumentsFailed);
			CPISGeneral.ReplicationLog("******************************************************************************************");
			CPISGeneral.ReplicationLog("");
			CPISGeneral.ReplicationLog("");
			// The log is closed only when it was opened. The error paths above call
			// CloseReplicationLog whether or not logging was enabled.
			CPISGeneral.CloseReplicationLog();

		}

		/*
		 * Refresh the site lists of all volumes
		 */

		Vector vVolReplicas = new Vector();

		try {
			CImageServer.JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName,
			                                                 vVolReplicas,
			                                                 oSQLStat);
			// A failure here comes after all documents were already replicated. The caller still
			// gets an exception even though the data was copied.
			if (oSQLStat.value != 0) {
				CPISGeneral.ErrorLog(2, oSQLStat.value,
				                     "ReplicateVolume.NGOISGetSitesForAllVolumes",
				                     oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		} catch (JtsException JtsExcep) {
			int JtsCode = JtsExcep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode,
			                     "ReplicateVolume.NGOISGetSitesForAllVolumes",
			                     JtsExcep.errorMsg);
			throw CImageServer.oExcep;
		}

		/*
		 * Reconstruct the data-structures for sites maintained in image
		 * server
		 */
		try {
			CPISGeneral.PrepareSitesForVolume(vVolReplicas);

		} catch(JPISException excp)
		{
			// If rebuilding fails, the site table is cleared rather than left half-built, so later
			// lookups see no sites instead of partial data.
			CImageServer.VolumeSites=null;
			throw excp;
		}

	} /* End Function ReplicateVolume */

}
