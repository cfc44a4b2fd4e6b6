package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverVolBlock;
import ISPack.ISUtil.JPISReplicaSiteList;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import java.lang.reflect.Array;
import java.util.Vector;

public class CPISVolumeTxn implements JPISErrors, JPISConstants
{

	private CPISVolumeTxn()
	{}

	/**
	 * Creates the volume's database entry, then its block on the home site, then optional
	 * replicas. The shared CImageServer.oExcep is thrown after the error is logged. NewVolumeId
	 * receives the id assigned by the database.
	 */
	protected static void CreateVolume(String		cabinetName, 
										short 		HomeSite,
										String		VolumeName,
										short 		VolBlockSize,
										String		VolBlockPath,
										char 		RepType,
										short 		NoOfRepSites,
										Vector 		vRepList,
										JPDBShort 	NewVolumeId)throws JPISException
	{

		int			RemoteVolBlockId    = 0;
		StringBuilder msgBuf = new StringBuilder();
		boolean		error = false;
		String Version = "4.0";
		if(cabinetName == null)
		{
			CPISGeneral.ErrorLog(3,-6001,"CreateVolume","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		// Set before the other checks, so the cabinet name is recorded even when a later check
		// fails.
		JPISCabinetName.setCabinetName(cabinetName);

		if(HomeSite <= 0)
		{
			CPISGeneral.ErrorLog(3,-6001,"CreateVolume","Invalid HomeSite Specified");
			throw CImageServer.oExcep;
		}
		if(VolumeName == null || VolumeName.length() > 34)
		{
			CPISGeneral.ErrorLog(3,-6001,"CreateVolume","Invalid VolumeName Specified");
			throw CImageServer.oExcep;
		}

		if(NewVolumeId == null)
		{
			CPISGeneral.ErrorLog(3,-6001,"CreateVolume","Invalid Output Parameter For NewVolumeId:NULL specified");
			throw CImageServer.oExcep;
		}

		// The range is 1 to 2047.
		if(VolBlockSize <= 0 || VolBlockSize >= 2048)
		{
			CPISGeneral.ErrorLog(3,-6001,"CreateVolume","Volume Block Size is beyond the limits. It should be greater than 0 and less than 2048");
			throw CImageServer.oExcep;
		}
		
		// The path must begin with "SMS:" and be 5 to 35 characters long. For example, "SMS:D" is
		// the shortest accepted path.
		if(VolBlockPath == null  ||
		    VolBlockPath.length() > 35 || VolBlockPath.length()<=4)
		{
			CPISGeneral.ErrorLog(3,-6001,"CreateVolume","Invalid VolBlockPath Specified");
			throw CImageServer.oExcep;
		}
		else if(!(VolBlockPath.substring(0,4).equalsIgnoreCase("SMS:")))
		{
			CPISGeneral.ErrorLog(3,-6001,"CreateVolume","Invalid VolBlockPath Specified");
			throw CImageServer.oExcep;
		}

		if(RepType != 'A' && RepType != 'L')
		{
			CPISGeneral.ErrorLog(3,-6001,"CreateVolume","Invalid ReplicateType Specified");
			throw CImageServer.oExcep;
		}

		// Zero means no replication, and vRepList is not read here. Any other count must equal the
		// list size. A null vRepList with a non-zero count throws NullPointerException.
		if(NoOfRepSites != 0 && NoOfRepSites != vRepList.size())
		{
			CPISGeneral.ErrorLog(3,-6001,"CreateVolume","ReplicaList size & NoOfRepSites are different");
			throw CImageServer.oExcep;
		}

		if(!(CImageServer.JtsIsrvr.getConnectionStatus()))
		{
			CPISGeneral.ErrorLog(3,-6003,"CreateVolume","No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if(ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3,-6013,"CreateVolume","Invalid Client Site");
			throw CImageServer.oExcep;
		}
		// ValidateSMS logs its own error. Only the shared exception is thrown here.
		if(CPISGeneral.ValidateSMS() == false)
			throw CImageServer.oExcep;

		JPDBInteger 	oSQLStat = new JPDBInteger();
		JPDBString 		HomeAdd  = new JPDBString();
		JPDBShort 		HomePort = new JPDBShort();
		try{
			CImageServer.JtsIsrvr.NGOISCreateVolume(cabinetName,
									     HomeSite,
									     VolumeName,
									     VolBlockSize,
									     VolBlockPath,
									     RepType,
									     NewVolumeId,
									     HomeAdd,
									     HomePort,
									     oSQLStat);

			if(oSQLStat.value != 0) 
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,"CreateVolume",oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}	
		catch(JtsException Excep)
		{
			int JtsCode =Excep.getErrorCode(); 
			CPISGeneral.ErrorLog(5,JtsCode,"CreateVolume",Excep.errorMsg);
			throw CImageServer.oExcep;
		}
		JPISRecoverVolBlock oBlockRecInfo  = new JPISRecoverVolBlock();
		oBlockRecInfo.m_sHomeSite 		= HomeSite;
		oBlockRecInfo.m_strDefVolumePath 	= VolBlockPath;
		oBlockRecInfo.m_strVolumeName 		= VolumeName;
		oBlockRecInfo.m_sVolBlockSize 		= VolBlockSize;
		oBlockRecInfo.m_cReplicateType 		= RepType;
		oBlockRecInfo.m_strVolBlockPath 	= VolBlockPath;

		try
		{
			// The database entry is created first because the volume id and the home address and
			// port it returns are needed to create the block.
			CPISIOInterface.ISCreateVolume(oBlockRecInfo,NewVolumeId.value,HomeAdd.value,HomePort.value,Version);
		}
		catch(JPISException ISExcep)
		{		
			// roll back the database entry when the volume block could not be created
			try
			{
				// Removes the database row made by NGOISCreateVolume. Without it, a volume id with
				// no volume block on storage would remain. If the rollback itself fails, its error
				// replaces the original I/O exception.
				CImageServer.JtsIsrvr.NGOISDeleteVolumeFromDB(cabinetName,NewVolumeId.value,oSQLStat);
				if(oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog(2,oSQLStat.value,"CreateVolume",oSQLStat.errorMsg);
					throw CImageServer.oExcep;
				}
			}
			catch(JtsException Excep)
			{
				int JtsCode =Excep.getErrorCode(); 
				CPISGeneral.ErrorLog(5,JtsCode,"CreateVolume",Excep.errorMsg);
				throw CImageServer.oExcep;
				
			}			
			throw ISExcep;
		}
		// With no replicas, the volume is finalised right away and the method returns. vRepList is
		// never read on this path.
		if(NoOfRepSites == 0)
		{
			try
			{
				CImageServer.JtsIsrvr.NGOISFinaliseVolume(cabinetName,
									       NewVolumeId.value,
								               oSQLStat);
				if(oSQLStat.value != 0) 
				{
					CPISGeneral.ErrorLog(2,oSQLStat.value,"CreateVolume",oSQLStat.errorMsg);
					throw CImageServer.oExcep;
				}			           
				return;
			}
			catch(JtsException Excep)
			{
				int JtsCode =Excep.getErrorCode(); 
				CPISGeneral.ErrorLog(5,JtsCode,"CreateVolume",Excep.errorMsg);
				throw CImageServer.oExcep;
			}
		}

		// Replication runs only when NoOfRepSites is non-zero. The earlier size check then
		// guarantees the array holds exactly NoOfRepSites entries.
		JPISReplicaSiteList[] oRepList = new JPISReplicaSiteList[vRepList.size()];
		vRepList.copyInto(oRepList);		
		int i;
		// 'L' only registers each replica site in the database. No remote volume block is created
		// here, unlike the asynchronous branch.
		if(RepType == 'L')
		{
			for(int j = 0; j < Array.getLength(oRepList); j++)
			{
				// Null entries, site -1, the "InvalidPath" marker and the home site itself are
				// skipped. A skipped entry keeps its incoming m_bReplicaStatus. The path test uses
				// reference equality, so only that same string instance counts as the marker.
				if(oRepList[j] != null && 
				   oRepList[j].m_sReplicaSite != -1 && 
				   oRepList[j].m_strReplicaPath != "InvalidPath" &&
                                   oRepList[j].m_sReplicaSite != HomeSite)
				{
					// A fresh status holder is used for each site, so a failure left by the
					// previous site cannot be mistaken for this site's result.
					oSQLStat = new JPDBInteger();
					oRepList[j].m_bReplicaStatus = true;
					try
					{
						CImageServer.JtsIsrvr.NGOISAddSiteForVolReplication(cabinetName,
							     NewVolumeId.value,
							     oRepList[j].m_sReplicaSite,
							     oRepList[j].m_strReplicaPath,
							     oSQLStat);
						if(oSQLStat.value != 0)
						{
							// msgBuf is never cleared. Each failure's log text also carries the
							// details of every earlier failed site in this call.
							msgBuf.append("Volume : "+NewVolumeId.value);
							msgBuf.append(" ReplicateSite : "+oRepList[j].m_sReplicaSite);
							msgBuf.append(" Path on Replica Site : "+oRepList[j].m_strReplicaPath);
							msgBuf.append(" "+oSQLStat.errorMsg);
							CPISGeneral.ErrorLog(2,oSQLStat.value,"CreateVolume -> SQLAddSiteForVolReplication failed on Site = "+oRepList[j].m_sReplicaSite,msgBuf.toString());
							oRepList[j].m_bReplicaStatus = false;
							// A replica failure does not stop the loop. The remaining sites are
							// still tried, and the failure is reported only after the volume is
							// finalised.
							error = true;
						}
					}
					catch(JtsException Excep)
					{
						int JtsCode =Excep.getErrorCode(); 
						msgBuf.append("Volume : "+NewVolumeId.value);
						msgBuf.append(" ReplicateSite : "+oRepList[j].m_sReplicaSite);
						msgBuf.append(" Path on Replica Site : "+oRepList[j].m_strReplicaPath);
						msgBuf.append(" "+Excep.errorMsg);
						CPISGeneral.ErrorLog(5,JtsCode,"CreateVolume/NGOISAddSiteForVolReplication",msgBuf.toString());
						oRepList[j].m_bReplicaStatus = false;
						error = true;
					}
				}
			}
		}
		else //REPLICA ASYNC
		{
			for(i = 0; i < Array.getLength(oRepList); i++)
			{
				// Status is set to true before the skip test. Skipped non-null entries therefore
				// come back marked true even though nothing was done for them.
				if(oRepList[i] != null)
					oRepList[i].m_bReplicaStatus = true;
		                if(oRepList[i] == null ||
				   oRepList[i].m_sReplicaSite == -1 || 
				   oRepList[i].m_strReplicaPath == "InvalidPath" ||
                                   oRepList[i].m_sReplicaSite == HomeSite)				
					continue;
				
                               	// These receive the replica site's address and port from
                               	// NGOISCreateVolumeReplica. They are needed to reach that site's
                               	// storage service for ISCreateRemoteVolBlock.
                               	JPDBString oRemoteSiteAdd  = new JPDBString();
                               	JPDBShort oRemotePortId = new JPDBShort();
				oSQLStat = new JPDBInteger();
				try
				{
					CImageServer.JtsIsrvr.NGOISCreateVolumeReplica(cabinetName,
								    NewVolumeId.value,
								    oRepList[i].m_sReplicaSite,
								    oRepList[i].m_strReplicaPath,
								    oRemoteSiteAdd,
								    oRemotePortId,
								    oSQLStat);
					
					if(oSQLStat.value != 0)
					{
						msgBuf.append("Volume : "+NewVolumeId.value);
						msgBuf.append(" ReplicateSite : "+oRepList[i].m_sReplicaSite);
						msgBuf.append(" Path on Replica Site : "+oRepList[i].m_strReplicaPath);
						msgBuf.append(" "+oSQLStat.errorMsg);
						CPISGeneral.ErrorLog(2,oSQLStat.value,"CreateVolume",msgBuf.toString());
						oRepList[i].m_bReplicaStatus = false;
						error = true;
					}
					else
					{

						JPISRecoverVolBlock oRepBlockRecInfo  = new JPISRecoverVolBlock();
						oRepBlockRecInfo.m_sHomeSite 		= HomeSite;
						oRepBlockRecInfo.m_strDefVolumePath 	= oRepList[i].m_strReplicaPath;
						oRepBlockRecInfo.m_strVolumeName 	= VolumeName;
						oRepBlockRecInfo.m_sVolBlockSize 	= VolBlockSize;
						oRepBlockRecInfo.m_cReplicateType 	= RepType;
						oRepBlockRecInfo.m_strVolBlockPath 	= oRepList[i].m_strReplicaPath;

						try
						{
							// RemoteVolBlockId stays 0 throughout and is passed by value, so no
							// block id comes back to this method.
							CPISIOInterface.ISCreateRemoteVolBlock(NewVolumeId.value,
								oRepList[i].m_sReplicaSite,
								oRepBlockRecInfo,
								oRemoteSiteAdd.value,
								oRemotePortId.value,
								RemoteVolBlockId,
								Version);
						}
						catch(JPISException ISExcep)
						{
							msgBuf.append("Volume : "+NewVolumeId.value);
							msgBuf.append(" ReplicateSite : "+oRepList[i].m_sReplicaSite);
							msgBuf.append(" Path on Replica Site : "+oRepList[i].m_strReplicaPath);
							CPISGeneral.ErrorLog(1,ISExcep.m_nError,"CreateVolume/ISCreateRemoteVolBlock",msgBuf.toString());
							oRepList[i].m_bReplicaStatus = false;
							// The database replica entry made just above is not removed when the
							// remote block fails. Only the status flag records the failure.
							error = true;
						}
					}
				}
				catch(JtsException Excep)
				{
					int JtsCode =Excep.getErrorCode(); 
					msgBuf.append("Volume : "+NewVolumeId.value);
					msgBuf.append(" ReplicateSite : "+oRepList[i].m_sReplicaSite);
					msgBuf.append(" Path on Replica Site : "+oRepList[i].m_strReplicaPath);
					msgBuf.append(" "+Excep.errorMsg);
					CPISGeneral.ErrorLog(5,JtsCode,"CreateVolume",msgBuf.toString());
					oRepList[i].m_bReplicaStatus = false;
					error = true;
				}
			}
		}
		// This rebinds the local parameter only. The caller's Vector is left unchanged, although
		// the replica objects it shares with oRepList do carry the updated m_bReplicaStatus.
		vRepList = new Vector();
		for(i = 0; i < Array.getLength(oRepList); i++)
			vRepList.addElement(oRepList[i]);

		oSQLStat = new JPDBInteger();
		try
		{
			// The volume is finalised even when some replicas failed, so the home volume stays
			// usable. The replica errors are raised only at the end.
			CImageServer.JtsIsrvr.NGOISFinaliseVolume(cabinetName,
								   NewVolumeId.value,
								   oSQLStat);
		       
			if(oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,"CreateVolume.NGOISFinaliseVolume",oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException Excep)
		{
			int JtsCode =Excep.getErrorCode(); 
			CPISGeneral.ErrorLog(5,JtsCode,"CreateVolume.NGOISFinaliseVolume",Excep.errorMsg);
			throw CImageServer.oExcep;
		}

		Vector vVolReplicas=new Vector();
		try
		{
			CImageServer.JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName,vVolReplicas,oSQLStat);
			if(oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,"CreateVolume.NGOISGetSitesForAllVolumes",oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException JtsExcep)
		{
			int JtsCode =JtsExcep.getErrorCode(); 
			CPISGeneral.ErrorLog(5,JtsCode,"CreateVolume.NGOISGetSitesForAllVolumes",JtsExcep.errorMsg);
			throw CImageServer.oExcep;
		}

		try
		{
			// If the site table cannot be rebuilt, the cached VolumeSites is cleared rather than
			// left stale.
			CPISGeneral.PrepareSitesForVolume(vVolReplicas);
		}
		catch(JPISException excp)
		{
			CImageServer.VolumeSites=null;
			throw excp;
		}
		// Thrown last, so the volume is fully created and finalised before the caller learns that
		// at least one replica failed.
		if(error)
		{
			JPISException excp=new JPISException(-6024,"Error in Volume creation");
			CPISGeneral.ErrorLog(3,-6024,"CreateVolume","Error in Volume creation");
			throw excp;
		}
		return;		
	}		 	

	
	/**
	 * Only registers the replica site in the database. No volume block is created on that site.
	 */
	protected static void AddSiteForVolReplication(String cabinetName, short VolumeId, short ReplicaSite, String ReplicaPath)throws JPISException
	{
		if(cabinetName == null)
		{
			CPISGeneral.ErrorLog(3,-6001,"AddSiteForVolReplication","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		JPISCabinetName.setCabinetName(cabinetName);

		if(VolumeId <= 0)
		{
			CPISGeneral.ErrorLog(3,-6001,"AddSiteForVolReplication","Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}

		if(ReplicaSite <= 0)
		{
			CPISGeneral.ErrorLog(3,-6001,"AddSiteForVolReplication","Invalid ReplicaSite specified");
			throw CImageServer.oExcep;
		}


		if(ReplicaPath == null ||
                   ReplicaPath.length() > 35 ||  ReplicaPath.length()<=4 )
		{
			CPISGeneral.ErrorLog(3,-6001,"AddSiteForVolReplication","Invalid ReplicaPath specified");
			throw CImageServer.oExcep;
		}
		else if(!(ReplicaPath.substring(0,4).equalsIgnoreCase("SMS:")))
		{
			CPISGeneral.ErrorLog(3,-6001,"AddSiteForVolReplication","Invalid ReplicaPath specified");
			throw CImageServer.oExcep;
		}

		if(!(CImageServer.JtsIsrvr.getConnectionStatus()))
		{
			CPISGeneral.ErrorLog(3,-6003,"AddSiteForVolReplication","No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if(ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3,-6013,"AddSiteForVolReplication","Invalid Client Site");
			throw CImageServer.oExcep;
		}
		if(CPISGeneral.ValidateSMS() == false)
			throw CImageServer.oExcep;

		JPDBInteger 	oSQLStat = new JPDBInteger();
		try{
			CImageServer.JtsIsrvr.NGOISAddSiteForVolReplication(cabinetName,
									     VolumeId,
									     ReplicaSite,
									     ReplicaPath,
									     oSQLStat);

			if(oSQLStat.value != 0) 
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,"AddSiteForVolReplication",oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}	
		catch(JtsException Excep)
		{
			int JtsCode =Excep.getErrorCode(); 
			CPISGeneral.ErrorLog(5,JtsCode,"AddSiteForVolReplication",Excep.errorMsg);
			throw CImageServer.oExcep;
		}
	}




	/**
	 * The database is renamed first and then the storage volume. If the storage rename fails, the
	 * old name is written back to the database.
	 */
	protected static void RenameVolume(String cabinetName, short VolumeId, String NewVolumeName)throws JPISException
	{
		if(cabinetName == null)
		{
			CPISGeneral.ErrorLog(3,-6001,"RenameVolume","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		JPISCabinetName.setCabinetName(cabinetName);

		if(VolumeId <= 0)
		{
			CPISGeneral.ErrorLog(3,-6001,"RenameVolume","Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}

		if(NewVolumeName == null || NewVolumeName.length() > 34)
		{
			CPISGeneral.ErrorLog(3,-6001,"RenameVolume","Invalid VolumeName specified");
			throw CImageServer.oExcep;
		}

		if(!(CImageServer.JtsIsrvr.getConnectionStatus()))
		{
			CPISGeneral.ErrorLog(3,-6003,"RenameVolume","No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if(ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3,-6013,"RenameVolume","Invalid Client Site");
			throw CImageServer.oExcep;
		}
		if(CPISGeneral.ValidateSMS() == false)
			throw CImageServer.oExcep;

		JPDBInteger 	oSQLStat 	= new JPDBInteger();
		JPDBShort 	HomeSite 	= new JPDBShort();
		JPDBString	VolumeName	= new JPDBString();
		JPDBString	HomeSiteAdd 	= new JPDBString();
		JPDBShort 	HomePort 	= new JPDBShort();
		JPDBInteger     CurrVolBlock    = new JPDBInteger();
		JPDBString      CurrVolBlockPath= new JPDBString();
		// The same holders receive output from both rename calls, so the rollback can reuse the
		// values read by the first.
		JPDBString      oneFormat       = new JPDBString();
		try{
			CImageServer.JtsIsrvr.NGOISRenameVolume(cabinetName,
									VolumeId,
									NewVolumeName,
									CurrVolBlock,
									CurrVolBlockPath,
									VolumeName,
									HomeSite,
									HomeSiteAdd,
									HomePort,
									oSQLStat,
									oneFormat);

			if(oSQLStat.value != 0) 
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,"RenameVolume",oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}	
		catch(JtsException Excep)
		{
			int JtsCode =Excep.getErrorCode(); 
			CPISGeneral.ErrorLog(5,JtsCode,"RenameVolume",Excep.errorMsg);
			throw CImageServer.oExcep;
		}
		CPISIOInterface io = new CPISIOInterface();
		CSMSRqstr handleToSMS = null;
		String Version = "4.0";
		try
		{
			handleToSMS = io.GetSMSHandle(HomeSite.value,HomeSiteAdd.value,HomePort.value);

			CPISIOInterface.ISRenameVolume(VolumeId,
					  CurrVolBlock.value,
					  HomeSite.value,
					  CurrVolBlockPath.value,
					  HomeSiteAdd.value,
					  HomePort.value,
					  NewVolumeName,
					  handleToSMS,
					  Version);
		}
		catch(JPISException ISExcep)
		{		
			// restore the old volume name in the database
			try
			{
				// VolumeName holds the old name returned by the first call, and here it is passed
				// back as the new name.
				CImageServer.JtsIsrvr.NGOISRenameVolume(cabinetName,
								VolumeId,
								VolumeName.value,
								CurrVolBlock,
								CurrVolBlockPath,
								VolumeName,
								HomeSite,
								HomeSiteAdd,
								HomePort,
								oSQLStat,
								oneFormat);

				if(oSQLStat.value != 0) 
				{
					CPISGeneral.ErrorLog(2,oSQLStat.value,"RenameVolume-> SQLRenameVolume failed after IO->Again change the VolumeName",oSQLStat.errorMsg);
					// The handle may be freed here and then again just below. Every failure path
					// reaches the release after the catch.
					if(handleToSMS != null)
						io.FreeSMSHandle(handleToSMS);
				}
			}
			catch(JtsException Excep)
			{
				int JtsCode =Excep.getErrorCode(); 
				CPISGeneral.ErrorLog(5,JtsCode,"RenameVolume -> SQLRenameVolume status after IO->Again change the VolumeName to the old one",Excep.errorMsg);
				if(handleToSMS != null)
					io.FreeSMSHandle(handleToSMS);
			}
		        if(handleToSMS != null)
				io.FreeSMSHandle(handleToSMS);
			throw ISExcep;
		}
		// Reached only after GetSMSHandle succeeded, so the handle is set here.
		io.FreeSMSHandle(handleToSMS);
		return;
	}
	
}
