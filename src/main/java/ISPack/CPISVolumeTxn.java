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
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISIdPath;
import java.util.Enumeration;
import Jdts.DataObject.JPDBFragment;
import Jdts.DataObject.JPDBISDoc;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISReturnValue;
import Jdts.DataObject.JPDBISAddress;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import NSMS.SMSVolumeInfo;
import com.newgen.omni.jts.security.EncodeImage;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;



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

	/* Class name		:	CPISVolumeTxn
	   Description		:  	Carries out the Volume Transactions.
	*/
	/*
		Changes the volume block size of the volume specified.
		If the IO step fails, the old volume block size is restored.
	*/
	protected static void ChangeVolBlockSize(String cabinetName, short VolumeId,short NewVolBlockSize) throws JPISException
	{
		if(cabinetName == null)
		{
			CPISGeneral.ErrorLog(3,-6001,"ChangeVolBlockSize","Invalid cabinetName specified");
			throw CImageServer.oExcep;        
		}

        // The cabinet name is set before the other checks, so it stays set even when a later check
        // rejects the call.
        JPISCabinetName.setCabinetName(cabinetName); 		
        		
		if(VolumeId <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "ChangeVolBlockSize", "Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}

		// The accepted block size range is 1 to 2047.
		if(NewVolBlockSize <= 0 || NewVolBlockSize >= 2048)
		{
			CPISGeneral.ErrorLog(3, -6001, "ChangeVolBlockSize", "Volume Block Size is beyond the limits. It should be greater than 0 and less than 2048");
			throw CImageServer.oExcep;    
		}
		
		if(!CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3, -6003, "ChangeVolBlockSize", "No connection with Transaction Server");
			throw CImageServer.oExcep;		          
		}
	            
		// The client site must be positive for any volume transaction to proceed.
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if(ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6013, "ChangeVolBlockSize", "Invalid Client Site");
			throw CImageServer.oExcep;
		}	
		// SMS validation logs its own error, so only the exception is thrown here.
		if(!CPISGeneral.ValidateSMS()) {	        	
        	throw CImageServer.oExcep;
		}       
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBShort HomeSite = new JPDBShort();
		JPDBShort VolBlockSize = new JPDBShort();
		JPDBString HomeSiteAdd = new JPDBString();
		JPDBShort HomePort = new JPDBShort();
		JPDBString	 CurrVolBlockPath = new JPDBString();
		JPDBInteger CurrVolBlock = new JPDBInteger();
		try
		{
			// This first call stores the new size. It also returns the current block, its path,
			// the old block size and the home site address and port, which the IO step and the
			// rollback both need.
			CImageServer.JtsIsrvr.NGOISChangeVolBlockSize(cabinetName,VolumeId,NewVolBlockSize,1,CurrVolBlock,CurrVolBlockPath,VolBlockSize,HomeSite,HomeSiteAdd,HomePort,oSQLStat);
			if(oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,"ChangeVolBlockSize",oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "ChangeVolBlockSize", Excep.errorMsg);
			throw CImageServer.oExcep;
		}
		
		CPISIOInterface io = new CPISIOInterface();
		CSMSRqstr handleToSMS = null;
		String Version = "4.0";
		try
		{
		  	// The SMS handle is opened against the home site returned by the first call, not the
		  	// client site.
		  	handleToSMS = io.GetSMSHandle(HomeSite.value,HomeSiteAdd.value,HomePort.value);
		  	CPISIOInterface.ISChangeVolBlockSize(VolumeId,CurrVolBlock.value,HomeSite.value,CurrVolBlockPath.value,HomeSiteAdd.value,HomePort.value,NewVolBlockSize,handleToSMS,Version);
		}
		
		catch(JPISException ISExcep)
		{
		  	try
		  	{
		   	// Rollback: this passes the old size captured by the first call, with flag 0 instead
		   	// of 1. VolBlockSize is both the input here and an output, so its value is read before
		   	// the call overwrites it.
		   	CImageServer.JtsIsrvr.NGOISChangeVolBlockSize(cabinetName,VolumeId,VolBlockSize.value,0,CurrVolBlock,CurrVolBlockPath,VolBlockSize,HomeSite,HomeSiteAdd,HomePort,oSQLStat);
				if(oSQLStat.value != 0)
				{
				  	CPISGeneral.ErrorLog(2,oSQLStat.value,"ChangeVolBlockSize-> SQLChangeVolBlockSize failed after IO->Again change the VolBlockSize",oSQLStat.errorMsg);
					if(handleToSMS != null) io.FreeSMSHandle(handleToSMS);
		 	 }
			}
			catch(JtsException Excep)
			{
			 	int JtsCode = Excep.getErrorCode();
			 	CPISGeneral.ErrorLog(5, JtsCode, "ChangeVolBlockSize-> SQLChangeVolBlockSize status after IO->Again change the VolumeName to the old one", Excep.errorMsg);
				if(handleToSMS != null) io.FreeSMSHandle(handleToSMS);
			}
			if(handleToSMS != null) io.FreeSMSHandle(handleToSMS);
			// The original IO exception is rethrown, not any rollback error, so the caller sees
			// why the change failed.
			throw ISExcep;
		}		
		// Reached only when the IO step succeeded, so the handle is always non-null here.
		io.FreeSMSHandle(handleToSMS);
	}
	
	/*
		No longer supported.
	*/
	protected static void ReplicateVolumeBlock(String cabinetName, short VolumeId, short ReplicaSite, int VolBlockId) throws JPISException
	{
		CPISGeneral.ErrorLog(3, -6001, "ReplicateVolumeBlock", "This call is no longer Supported.");
		// This always throws, so callers never reach any volume operation.
		throw new JPISException(-6001, "This call is no longer Supported.");
	}

	/*
		No longer supported.
	*/
	
	protected static void ReplicateVolume(String cabinetName, short VolumeId, short ReplicaSite) throws JPISException
	{
		// Maintained but not implemented.
	
		CPISGeneral.ErrorLog(3, -6001, "ReplicateVolume", "This call is no longer Supported.");
		throw new JPISException(-6001, "This call is no longer Supported.");
	}		
	/*
		Change the replication type of the volume specified.
		If the IO step fails, the old replication type is restored.
	*/
	protected static void ChangeReplicateType(String cabinetName, short VolumeId,char  NewReplicateType) throws JPISException
	{
		if(cabinetName == null)
        {
        	CPISGeneral.ErrorLog(3,-6001,"ChangeReplicateType","Invalid cabinetName specified");
            throw CImageServer.oExcep;        
        }

        JPISCabinetName.setCabinetName(cabinetName); 

		if(VolumeId <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "ChangeReplicateType", "Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}

		// Only the replication types 'A' and 'L' are accepted.
		if(NewReplicateType != 'A' && NewReplicateType != 'L')
		{
			CPISGeneral.ErrorLog(3, -6001, "ChangeReplicateType", "Invalid ReplicateType specified");
			throw CImageServer.oExcep;
		}	
		if(!CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3, -6003, "ChangeReplicateType", "No connection with Transaction Server");
			throw CImageServer.oExcep;		          
		}	
		
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if(ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6013, "ChangeReplicateType", "Invalid Client Site");
			throw CImageServer.oExcep;
		}
		if(!CPISGeneral.ValidateSMS()) {	        	
        	throw CImageServer.oExcep;
		}                     
		   	
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBShort HomeSite = new JPDBShort();
		JPDBChar ReplicateType = new JPDBChar();
		JPDBString HomeSiteAdd = new JPDBString();
		JPDBShort HomePort = new JPDBShort();
		JPDBString	 CurrVolBlockPath = new JPDBString();
		JPDBInteger CurrVolBlock = new JPDBInteger();
		
		try
		{
		  // This stores the new type and returns the current block, path, old type and home site
		  // details used for the IO step and the rollback.
		  CImageServer.JtsIsrvr.NGOISChangeReplicateType(cabinetName,VolumeId,NewReplicateType,CurrVolBlock,CurrVolBlockPath,ReplicateType,HomeSite,HomeSiteAdd,HomePort,oSQLStat);
		  if(oSQLStat.value != 0)
		  {
		   CPISGeneral.ErrorLog(2,oSQLStat.value,"ChangeReplicateType",oSQLStat.errorMsg);
		   throw CImageServer.oExcep;
		  }
		}
		
		catch(JtsException Excep)
		{
		  int JtsCode = Excep.getErrorCode();
		  CPISGeneral.ErrorLog(5, JtsCode, "ChangeReplicateType", Excep.errorMsg);
		  throw CImageServer.oExcep;
		}
		
		CPISIOInterface io = new CPISIOInterface();
		CSMSRqstr handleToSMS = null;
		String Version = "4.0";
		try
		{
		  handleToSMS = io.GetSMSHandle(HomeSite.value,HomeSiteAdd.value,HomePort.value);
		  CPISIOInterface.ISChangeReplicateType(VolumeId,CurrVolBlock.value,HomeSite.value,CurrVolBlockPath.value,HomeSiteAdd.value,HomePort.value,NewReplicateType,handleToSMS,Version);
		}
		
		catch(JPISException ISExcep)
		{
		  try
		  {
		   // Rollback: the old type read by the first call is written back. ReplicateType is both
		   // the input here and an output.
		   CImageServer.JtsIsrvr.NGOISChangeReplicateType(cabinetName,VolumeId,ReplicateType.value,CurrVolBlock,CurrVolBlockPath,ReplicateType,HomeSite,HomeSiteAdd,HomePort,oSQLStat);
		   if(oSQLStat.value != 0)
		   {
		   CPISGeneral.ErrorLog(2,oSQLStat.value,"ChangeReplicateType -> SQLChangeReplicateType failed after IO->Again change the ReplicateType",oSQLStat.errorMsg);
		    if(handleToSMS != null) io.FreeSMSHandle(handleToSMS);
		   }
		  }
		  catch(JtsException Excep)
		  {
		   int JtsCode = Excep.getErrorCode();
		   CPISGeneral.ErrorLog(5, JtsCode, "ChangeReplicateType->SQLChangeReplicateType status after IO->Again change the VolumeName to the old one", Excep.errorMsg);
		    if(handleToSMS != null) io.FreeSMSHandle(handleToSMS);
		  }
		  if(handleToSMS != null) io.FreeSMSHandle(handleToSMS);
		  // The caller gets the IO failure, not any rollback failure.
		  throw ISExcep;
		}
		io.FreeSMSHandle(handleToSMS);
	}

	/*	
		Deletes the volume replica at the specified site, block by block,
		and then refreshes the sites of all volumes.
	*/	
	protected static void DeleteVolumeReplica(String cabinetName, short VolumeId, short ReplicaSite) throws JPISException
	{
				int i = 0;
        if(cabinetName == null)
        {
            CPISGeneral.ErrorLog(3,-6001,"DeleteVolumeReplica","Invalid cabinetName specified");
            throw CImageServer.oExcep;        
        }

        JPISCabinetName.setCabinetName(cabinetName); 


		if(VolumeId <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "DeleteVolumeReplica", "Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}	
		
		if(ReplicaSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "DeleteVolumeReplica", "Invalid ReplicaSite specified");
			throw CImageServer.oExcep;
		}
		
		if(!CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3, -6003, "DeleteVolumeReplica", "No connection with Transaction Server");
			throw CImageServer.oExcep;		          
		}

		short ClientSite = CImageServer.oClientSite.getClientSite();
		if(ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6013, "DeleteVolumeReplica", "Invalid Client Site");
			throw CImageServer.oExcep;
		}	
		if(!CPISGeneral.ValidateSMS()) {	        	
        	throw CImageServer.oExcep;
        }            
                                               
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBInteger oNoOfBlocks = new JPDBInteger();
		Vector vVolBlkList = new Vector();
		JPDBISIdPath oISIdPath = new JPDBISIdPath();
		JPDBString oRemoteSiteAdd = new JPDBString();
		JPDBShort oPortId = new JPDBShort();
		
		try
		{
			// This returns the replica site address and port and the list of block ids and paths
			// to remove at that site.
			CImageServer.JtsIsrvr.NGOISGetDeleteVolumeReplicaInfo(cabinetName,VolumeId,ReplicaSite,oNoOfBlocks,oRemoteSiteAdd,oPortId,oSQLStat,vVolBlkList);
			if(oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "DeleteVolumeReplica", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "GetDeleteVolumeReplicaInfo", Excep.errorMsg);
			throw CImageServer.oExcep;
		}

		// The block count and the list must agree before iterating. Otherwise nextElement would
		// run past the end of the list or leave blocks untouched.
		if( oNoOfBlocks.value != vVolBlkList.size() )
		{
			CPISGeneral.ErrorLog(5, -6002, "DeleteVolumeReplica", "Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;		 
		}	
		
		Enumeration BlkList = vVolBlkList.elements();
		JPDBString Version = new JPDBString();
		JPDBShort OldVolumeId = new JPDBShort();
		JPDBShort DiskId = new JPDBShort();

		// deleting all volume blocks of vector vVolBlkList

		for(i=0; i < oNoOfBlocks.value; i++) 
		{
			oISIdPath = (JPDBISIdPath) BlkList.nextElement();
			// Each block gets a fresh status object so a value left by the previous block is not
			// read as this block's result.
			oSQLStat = new JPDBInteger();
			
			try
			{
				// The block record is removed first. Its version, disk and old volume id outputs
				// feed the physical delete below.
				CImageServer.JtsIsrvr.NGOISDeleteVolBlock(cabinetName,VolumeId,ReplicaSite,oISIdPath.m_nId,Version,DiskId,OldVolumeId,oSQLStat);
				if(oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog(2, oSQLStat.value, "DeleteVolumeReplica", oSQLStat.errorMsg);
					throw CImageServer.oExcep;
				}				
			}
			
			catch(JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog(5, JtsCode, "DeleteVolumeReplica", Excep.errorMsg);
				throw CImageServer.oExcep;
			}
		
			try
			{
				// A failed remote delete is swallowed so the remaining blocks are still processed.
				// The record is already gone at this point.
				CPISIOInterface.ISDeleteRemoteVolBlock(VolumeId,ReplicaSite,oRemoteSiteAdd.value,oPortId.value,oISIdPath.m_strPath,oISIdPath.m_nId,OldVolumeId.value,DiskId.value,Version.value);
			}
			
			catch(JPISException ISExcep)
			{
				// If Volume Block not deleted, 
				// Retaining the Volume Block in VB Table can be ignored
			}
		}
		if( i != oNoOfBlocks.value )
		{
			CPISGeneral.ErrorLog(3, -6006, "DeleteVolumeReplica", "Volume Replica not deleted completely");
			throw CImageServer.oExcep;		 
		}
		
		Vector vVolReplicas = new Vector();
		try
		{
			// After the replica blocks are gone, the sites of all volumes are reloaded to rebuild
			// the cached volume-site map.
			CImageServer.JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);
			if(oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "DeleteVolumeReplica.NGOISGetSitesForAllVolumes", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		
		catch(JtsException JtsExcep)
		{
			int JtsCode = JtsExcep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "DeleteVolumeReplica.NGOISGetSitesForAllVolumes", JtsExcep.errorMsg);
			throw CImageServer.oExcep;		
		}
		
		try
		{
			CPISGeneral.PrepareSitesForVolume(vVolReplicas);
		}
		catch(JPISException excp)
		{
			// The cache is cleared on failure so a partly rebuilt map is not used.
			CImageServer.VolumeSites = null;
			throw excp;
		}
		
	}

	/*
		Deletes the specified Volume. All the volume blocks of the volume are
		deleted first, then the volume itself.
	*/
	protected static void DeleteVolume(String cabinetName, short VolumeId) throws JPISException
	{
		
		int i = 0;
        if(cabinetName == null)
        {
            CPISGeneral.ErrorLog(3,-6001,"DeleteVolume","Invalid cabinetName specified");
            throw CImageServer.oExcep;        
        }

        JPISCabinetName.setCabinetName(cabinetName); 


		if(VolumeId <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "DeleteVolume", "Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
		
		if(!CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3, -6003, "DeleteVolume", "No connection with Transaction Server");
			throw CImageServer.oExcep;		          
		}
		
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if(ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6013, "DeleteVolume", "Invalid Client Site");
			throw CImageServer.oExcep;
		}	
		if(!CPISGeneral.ValidateSMS()) {	        	
        	throw CImageServer.oExcep;
		}                                   
		
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oSiteAdd = new JPDBString();
		JPDBShort oHomeSite = new JPDBShort();
		JPDBShort oPortId = new JPDBShort();
		JPDBInteger oNoOfBlocks = new JPDBInteger();
		JPDBISIdPath oISIdPath = new JPDBISIdPath();
		Vector vVolBlkList = new Vector();
		
		try
		{
			// This returns the home site address and port, the block count and the list of block
			// ids and paths for the volume.
			CImageServer.JtsIsrvr.NGOISGetDeleteVolumeInfo(cabinetName,VolumeId,oHomeSite,oSiteAdd,oPortId,oNoOfBlocks,oSQLStat,vVolBlkList);
			if(oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "DeleteVolume", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "DeleteVolume", Excep.errorMsg);
			throw CImageServer.oExcep;
		}
		
				if( oNoOfBlocks.value != vVolBlkList.size() )
		{
			CPISGeneral.ErrorLog(5, -6002, "DeleteVolume", "Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;		 
		}	
		
		Enumeration BlkList = vVolBlkList.elements();
		JPDBString Version = new JPDBString();
		JPDBShort DiskId = new JPDBShort();
		JPDBShort OldVolumeId = new JPDBShort();
		for( i=0; i < oNoOfBlocks.value; i++ )
		{
			oISIdPath = (JPDBISIdPath) BlkList.nextElement();
			oSQLStat = new JPDBInteger();
			try
			{
				// Blocks are removed at the volume's home site, not at a replica site.
				CImageServer.JtsIsrvr.NGOISDeleteVolBlock(cabinetName,VolumeId,oHomeSite.value,oISIdPath.m_nId,Version,DiskId,OldVolumeId,oSQLStat);
				if(oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog(2, oSQLStat.value, "DeleteVolume", oSQLStat.errorMsg);
					throw CImageServer.oExcep;
				}
			}
			
			catch(JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog(5, JtsCode, "DeleteVolume", Excep.errorMsg);
				throw CImageServer.oExcep;
			}
		
			try
			{
				// A failed physical delete is ignored and the loop continues with the next block.
				CPISIOInterface.ISDeleteVolBlock(VolumeId, oHomeSite.value, oISIdPath.m_nId, oISIdPath.m_strPath, 
					oSiteAdd.value, oPortId.value, OldVolumeId.value, DiskId.value, Version.value);
			}
			
			catch(JPISException ISExcep)
			{
				// If Volume Block not deleted, 
				// Retaining the Volume Block in VB Table can be ignored
			}
		}
		
		if( i != oNoOfBlocks.value )
		{
			CPISGeneral.ErrorLog(3, -6005, "DeleteVolume", "Volume not deleted completely");
			throw CImageServer.oExcep;		 
		}
		
		// A fresh status object is used so the last block's status does not leak into this check.
		oSQLStat = new JPDBInteger();
		try
		{
			// The volume record is removed only after every block has been handled.
			CImageServer.JtsIsrvr.NGOISDeleteVolume(cabinetName,VolumeId,oSQLStat);
			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "DeleteVolume", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		
		
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "DeleteVolume", Excep.errorMsg);
			throw CImageServer.oExcep;
		}		
		Vector vVolReplicas = new Vector();
		try
		{
			// The site map is rebuilt so the deleted volume drops out of the cached sites.
			CImageServer.JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);
			if(oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "DeleteVolume.NGOISGetSitesForAllVolumes", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		
		catch(JtsException JtsExcep)
		{
			int JtsCode = JtsExcep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "DeleteVolume.NGOISGetSitesForAllVolumes", JtsExcep.errorMsg);
			throw CImageServer.oExcep;		
		}
		
		try
		{
			CPISGeneral.PrepareSitesForVolume(vVolReplicas);
		}
		catch(JPISException excp)
		{
			// The cache is cleared rather than left with a partial map.
			CImageServer.VolumeSites = null;
			throw excp;
		}	
	}

	/*
		No longer supported.
	*/
	protected static void CompactVolume(String cabinetName, short VolumeId, short SiteId) throws JPISException
	{
		CPISGeneral.ErrorLog(3, -6001, "CompactVolume", "This call is no longer Supported.");
		throw new JPISException(-6001, "This call is no longer Supported.");
	}
	

	/**
	 * This always logs and throws. Unlike the others in this class it is public.
	 */
	public static void CompactVolumeBlock(String cabinetName, short VolumeId,int VolBlockId, short SiteId) throws JPISException
	{
		CPISGeneral.ErrorLog(3, -6001, "CompactVolumeBlock", "This call is no longer Supported.");
		throw new JPISException(-6001, "This call is no longer Supported.");
	}


	/**
	 * Creates a volume block record on the transaction server, then the physical block at the
	 * remote site, removing the record again if the remote step fails.
	 */
	protected static void CreateVolBlock( 	
		String				cabinetName, 
		short 				VolumeId, 
		short				SiteId )	throws JPISException
	{
		// Validation happens in a fixed order: cabinet name, volume, connection, client site, then
		// SMS. The first check that fails logs the error and throws the shared CImageServer
		// exception.
		if( cabinetName == null  )
		{
			if( CImageServer.IsDebugLogEnabled == true )
			{
				
				CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon> .After NGOISCreateVolume_Input call , inside CreateVolume_MT ,Not. Volume Details : <VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>");
			}
			CPISGeneral.ErrorLog(	3,
																-6001,
																"CreateVolBlock",
																"Invalid cabinetName specified"	);
			throw CImageServer.oExcep;
		}
		// The cabinet name is registered only after the null check, so a null name is never
		// stored.
		JPISCabinetName.setCabinetName ( cabinetName  );
		// The SiteId is not range-checked in this overload, although the overload that returns the
		// new block id does check it.
		if( VolumeId <= 0 )
		{
			if( CImageServer.IsDebugLogEnabled == true )
			{
			
				CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon> .After NGOISCreateVolume_Input call , inside CreateVolume_MT ,Not. Volume Details : <VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>");
			}
			CPISGeneral.ErrorLog(	3,
																-6001,
																"CreateVolBlock",
																"Invalid VolumeId specified"	);
			throw CImageServer.oExcep;
		}
		if( CImageServer.JtsIsrvr.getConnectionStatus() == false )
		{
			if( CImageServer.IsDebugLogEnabled == true )
			{
			
				CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon> .After NGOISCreateVolume_Input call , inside CreateVolume_MT ,Not. Volume Details : <VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>");
			}
			CPISGeneral.ErrorLog( 	3,
																-6003,
																"CreateVolBlock",
																"No connection with Transaction Server" );
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite(); 
		// A client site of zero or less means the client site is not set up, and the call is
		// rejected before any server work.
		if( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog(	3,
																-6013,
																"CreateVolBlock",
																"Invalid Client Site"	);
			throw CImageServer.oExcep;
		}


		// ValidateSMS logs its own error, so here the shared exception is only rethrown.
		if( CPISGeneral.ValidateSMS() == false )
			throw CImageServer.oExcep;
	
		JPDBString oVolumeName = new JPDBString();
		JPDBShort oVolBlockSize = new JPDBShort();
		JPDBInteger oNewBlockId = new JPDBInteger();
		JPDBChar oReplicateType = new JPDBChar();
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBString oSiteAddress = new JPDBString();
		JPDBShort oPortId = new JPDBShort();
		JPDBShort oHomeSite = new JPDBShort();
		try
		{
			CImageServer.JtsIsrvr.NGOISCreateVolBlock(	cabinetName,
																						VolumeId, 
																						SiteId, 
																		oVolBlockPath,
																		oVolumeName,
																		oVolBlockSize,
																		oReplicateType,
																		oNewBlockId,
																		oSiteAddress,
																		oPortId,
																		oHomeSite,
																		oSQLStat		);
			// A non-zero SQL status is a server-side failure even when no JtsException is raised.
			// Both paths end in the same thrown exception, with different log levels.
			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog( 	2,
																	oSQLStat.value,
																	"CreateVolBlock", 
																	oSQLStat.errorMsg	);
				throw CImageServer.oExcep;
			}
		} catch( JtsException Excep )
		{
			// The JTS error code is narrowed to int for logging.
			int JtsCode = (int)( Excep.getErrorCode() );
			CPISGeneral.ErrorLog( 	5,
																	JtsCode,
																	"CreateVolBlock",
																	Excep.errorMsg	);
			throw CImageServer.oExcep;
		}
		JPISRecoverVolBlock oBlkRecInfo = new JPISRecoverVolBlock();
		oBlkRecInfo.m_sHomeSite		= oHomeSite.value;
		// The default volume path and the block path are both filled from the single path returned
		// by the transaction server.
		oBlkRecInfo.m_strDefVolumePath	= 	oVolBlockPath.value;
		oBlkRecInfo.m_strVolumeName	=	oVolumeName.value;
		oBlkRecInfo.m_sVolBlockSize	=	oVolBlockSize.value;
		oBlkRecInfo.m_cReplicateType	=	oReplicateType.value;
		oBlkRecInfo.m_strVolBlockPath =	oVolBlockPath.value;
		// The version string is passed through unchanged to the remote block creation call.
		String Version = "4.0";
		try
		{
			CPISIOInterface.ISCreateRemoteVolBlock(	VolumeId,
																							SiteId,
																							oBlkRecInfo,
																							oSiteAddress.value,
																							oPortId.value,
																							oNewBlockId.value,
																Version		);																			
		} catch ( JPISException ISExcep )
		{
			// Remote block creation failed: remove the block record again
			try
			{
				// Rollback of the block record just created, using the id returned above; a
				// failure here is logged as fatal and thrown in place of the original error.
				CImageServer.JtsIsrvr.NGOISDeleteCreatedVolBlock(	cabinetName,
																						VolumeId,
																						SiteId,
																						oNewBlockId.value,
																						oSQLStat				);
				if( oSQLStat.value != 0 )
				{
					CPISGeneral.ErrorLog( 	2,
																	oSQLStat.value,
																	"CreateVolBlock -> Fatal Error : SQLDeleteCreatedVolBlock failed", 
																	oSQLStat.errorMsg	);
					throw CImageServer.oExcep;
				}
			} catch( JtsException Excep )
			{
				int JtsCode = (int)( Excep.getErrorCode() );
				CPISGeneral.ErrorLog( 	5,
																	JtsCode,
																	"CreateVolBlock->SQLDeleteCreateVolBlock Fatal Error",
																	Excep.errorMsg		);
				throw CImageServer.oExcep;
			}
			// After a successful rollback, the original remote creation error is rethrown.
			throw ISExcep;
		}
		return;	
	}
	/**
	 * Kept only for its signature; every call logs -6001 and throws a new exception without
	 * touching the server.
	 */
	protected static void MoveVolBlock(	
			String 	cabinetName,
			short		VolumeId,
			int				VolBlockId,
			short				SiteId,
			String	NewVolBlockPath 		) throws JPISException
	{
		CPISGeneral.ErrorLog( 	3,
														-6001,
														"MoveVolBlock",
														"This call is no longer Supported."	);
		throw new JPISException( -6001, "This call is no longer Supported." );
	}
	/**
	 * Locks a volume block for a user and process. The current holder is reported through LockBy
	 * and ForProcId, so all three output holders must be non-null.
	 */
	protected static void LockObject(
		String			CabinetName,
		short 		 		SiteId,
		short 		  		VolumeId,
		int				VolBlockId,
		int				UserId,
		short				ProcId,		
		JPDBInteger				LockBy,
		JPDBShort				ForProcId,
		JPDBInteger				oSQLStat		) throws JPISException
	{
		if( CabinetName == null )
		{
			CPISGeneral.ErrorLog(	3,
																-6001,
																"LockObject",
																"Invalid cabinetName specified"	);
			throw CImageServer.oExcep;
		}
		if( SiteId <= 0 )
		{
			CPISGeneral.ErrorLog(	3, 
																-6001,
																"LockObject",
																"Invalid SiteId specified"	);
			throw CImageServer.oExcep;
		}
		if( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog(	3,
																-6001,
																"LockObject",
																"Invalid VolumeId specified"	);
			throw CImageServer.oExcep;
		}
		// Block id 0 is accepted here, while volume and site ids must be positive.
		if( VolBlockId < 0 )
		{
			CPISGeneral.ErrorLog(	3,
																-6001,
																"LockObject",
																"Invalid VolumeBlockId specified"	);
			throw CImageServer.oExcep;
		}
		// Only process ids 1 to 3 are accepted.
		if( ( ProcId < 1  ) || ( ProcId > 3 ) )
		{
			CPISGeneral.ErrorLog(	3,
																-6001,
																"LockObject",
																"Invalid Process Id specified"	);
			throw CImageServer.oExcep;
		}
		if( oSQLStat == null )
		{
			CPISGeneral.ErrorLog(	3,
																-6001,
																"LockObject",
																"Invalid Output Parameter For oSQLStat:NULL specified"	);
			throw CImageServer.oExcep;
		}
		if( LockBy == null )
		{
			CPISGeneral.ErrorLog(	3,
																-6001,
																"LockObject",
																"Invalid Output Parameter For LockBy:NULL specified"	);
			throw CImageServer.oExcep;
		}
		if( ForProcId == null )
		{
			CPISGeneral.ErrorLog(	3,
																-6001,
																"LockObject",
																"Invalid Output Parameter For ForProcId:NULL specified"	);
			throw CImageServer.oExcep;
		}
		
		if( CImageServer.JtsIsrvr.getConnectionStatus() == false )
		{
			CPISGeneral.ErrorLog( 	3,
																-6003,
																"LockObject",
																"No connection with Transaction Server" );
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog(	3,
																-6013,
																"LockObject",
																"Invalid Client Site"	);
			throw CImageServer.oExcep;
		}
		try
		{
			CImageServer.JtsIsrvr.NGOISLockObject(	CabinetName,
																							SiteId, 
		 																					VolumeId, 
																							VolBlockId,
																							UserId,
																							ProcId,		
																							LockBy,
																							ForProcId,
																							oSQLStat					);
			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog( 	2,
																oSQLStat.value,
																"LockObject", 
																oSQLStat.errorMsg	);
				throw CImageServer.oExcep;
			}
		}catch( JtsException Excep )
		{
			int JTSCode = (int)( Excep.getErrorCode() );
			CPISGeneral.ErrorLog( 	5,
																JTSCode,
																"LockObject",
																Excep.errorMsg	);
			throw CImageServer.oExcep;
		}
	}
	/**
	 * Releases a block lock. It takes no user or process, so the release is by block only.
	 */
	protected static void UNLockObject(
		String  	CabinetName,
		short			SiteId, 
		short    	VolumeId, 
		int				VolBlockId,
		JPDBInteger  oSQLStat	) throws JPISException
	{
		if( CabinetName == null )
		{
			CPISGeneral.ErrorLog(	3,
																-6001,
																"UNLockObject",
																"Invalid cabinetName specified"	);
			throw CImageServer.oExcep;
		}
		if( SiteId <= 0 )
		{
			CPISGeneral.ErrorLog(	3,  
																-6001,
																"UNLockObject",
																"Invalid SiteId specified"	);
			throw CImageServer.oExcep;
		}
		if( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog(	3,
																-6001,
																"UNLockObject",
																"Invalid VolumeId specified"	);
			throw CImageServer.oExcep;
		}
		if( VolBlockId < 0 )
		{
			CPISGeneral.ErrorLog(	3,
																-6001,
																"UNLockObject",
																"Invalid VolumeBlockId specified"	);
			throw CImageServer.oExcep;
		}
		if( oSQLStat == null )
		{
			CPISGeneral.ErrorLog(	3,
																-6001,
																"UNLockObject",
																"Invalid Output Parameter For oSQLStat:NULL specified"	);
			throw CImageServer.oExcep;
		}
		
		if( CImageServer.JtsIsrvr.getConnectionStatus() == false )
		{
			CPISGeneral.ErrorLog( 	3,
																-6003,
																"UNLockObject",
																"No connection with Transaction Server" );
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog(	3,
																-6013,
																"UNLockObject",
																"Invalid Client Site"	);
			throw CImageServer.oExcep;
		}
		try
		{
			CImageServer.JtsIsrvr.NGOISUNLockObject(	CabinetName,
																							SiteId, 
		 																					VolumeId, 
																							VolBlockId,
																							oSQLStat			);
			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog( 	2,
																oSQLStat.value,
																"UNLockObject", 
																oSQLStat.errorMsg	);
				throw CImageServer.oExcep;
			}
		}catch( JtsException Excep )
		{
			int JTSCode = (int)( Excep.getErrorCode() );
			CPISGeneral.ErrorLog( 	5,
																JTSCode,
																"UNLockObject",
																Excep.errorMsg	);
			throw CImageServer.oExcep;
		}
		return;
	}
	/**
	 * Like the overload above, but the new block id is returned to the caller through oNewBlockId,
	 * which must be non-null, and the SiteId must be positive.
	 */
	protected static void CreateVolBlock( 	
		String						cabinetName,
		short 					 	VolumeId, 
		short							SiteId, 
		JPDBInteger				oNewBlockId	) throws JPISException
	{
		if( cabinetName == null )
		{
			CPISGeneral.ErrorLog(	3,
																-6001,
																"CreateVolBlock",
																"Invalid cabinetName specified"	);
			throw CImageServer.oExcep;
		}
		if( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog(	3,
																-6001,
																"CreateVolBlock",
																"Invalid VolumeId specified"	);
			throw CImageServer.oExcep;
		}
		if( SiteId <= 0 )
		{
			CPISGeneral.ErrorLog(	3,
																-6001,
																"CreateVolBlock",
																"Invalid SiteId specified"	);
			throw CImageServer.oExcep;
		}
		if( oNewBlockId == null )
		{
			CPISGeneral.ErrorLog(	3,
																-6001,
																"CreateVolBlock",
																"Invalid Output Parameter For oNewBlockId:NULL specified"	);
			throw CImageServer.oExcep;
		}
		
		if( CImageServer.JtsIsrvr.getConnectionStatus() == false )
		{
			CPISGeneral.ErrorLog( 	3,
																-6003,
																"CreateVolBlock",
																"No connection with Transaction Server" );
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite(); 
		if( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog(	3,
																-6013,
																"CreateVolBlock",
																"Invalid Client Site"	);
			throw CImageServer.oExcep;
		}


		if( CPISGeneral.ValidateSMS() == false )
			throw CImageServer.oExcep;
	
		JPDBString oVolumeName = new JPDBString();
		JPDBShort oVolBlockSize = new JPDBShort();
		JPDBChar oReplicateType = new JPDBChar();
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBString oSiteAddress = new JPDBString();
		JPDBShort oPortId = new JPDBShort();
		JPDBShort oHomeSite = new JPDBShort();
		try
		{
			// The server writes the new block id directly into the caller's holder, so the caller
			// sees it even if a later step throws.
			CImageServer.JtsIsrvr.NGOISCreateVolBlock(	cabinetName,	
																						VolumeId, 
																						SiteId, 
																						oVolBlockPath,
																						oVolumeName,
																						oVolBlockSize,
																						oReplicateType,
																						oNewBlockId,
																						oSiteAddress,
																						oPortId,
																						oHomeSite,
																						oSQLStat						);
			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog( 	2,
																oSQLStat.value,
																"CreateVolBlock", 
																oSQLStat.errorMsg
															);
				throw CImageServer.oExcep;
			}
		} catch( JtsException Excep )
		{
			int JtsCode = (int)( Excep.getErrorCode() );
			CPISGeneral.ErrorLog( 	5,
																JtsCode,
																"CreateVolBlock",
																Excep.errorMsg	);
			throw CImageServer.oExcep;
		}
		JPISRecoverVolBlock oBlkRecInfo = new JPISRecoverVolBlock();
		oBlkRecInfo.m_sHomeSite		= oHomeSite.value;
		oBlkRecInfo.m_strDefVolumePath	= 	oVolBlockPath.value;
		oBlkRecInfo.m_strVolumeName	=	oVolumeName.value;
		oBlkRecInfo.m_sVolBlockSize	=	oVolBlockSize.value;
		oBlkRecInfo.m_cReplicateType	=	oReplicateType.value;
		oBlkRecInfo.m_strVolBlockPath =	oVolBlockPath.value;
		String Version = "4.0";
		try
		{
			CPISIOInterface.ISCreateRemoteVolBlock(	VolumeId,
																							SiteId,
																							oBlkRecInfo,
																							oSiteAddress.value,
																							oPortId.value,
																							oNewBlockId.value,
																							Version							);																			
		} catch ( JPISException ISExcep )
		{
			// Remote block creation failed: remove the block record again
			try
			{
				// Same rollback as in the other overload; if the delete succeeds, the remote error
				// is rethrown below.
				CImageServer.JtsIsrvr.NGOISDeleteCreatedVolBlock(	cabinetName,
																									VolumeId,
																					SiteId,
																					oNewBlockId.value,
																					oSQLStat					);
				if( oSQLStat.value != 0 )
				{
					CPISGeneral.ErrorLog( 	2,
																	oSQLStat.value,
																	"CreateVolBlock -> Fatal Error : SQLDeleteCreatedVolBlock failed", 
																	oSQLStat.errorMsg	);
					throw CImageServer.oExcep;
				}
			} catch( JtsException Excep )
			{
				int JtsCode = (int)( Excep.getErrorCode() );
				CPISGeneral.ErrorLog( 	5,
																	JtsCode,
																	"CreateVolBlock->SQLDeleteCreateVolBlock Fatal Error",
																	Excep.errorMsg		);
				throw CImageServer.oExcep;
			}
			throw ISExcep;
		}
	}
	/**
	 * Compacts a volume at one site. A new block is created first, then each older block is
	 * compacted into it. LockBy and ProcId are passed through to every block compaction.
	 */
	protected static void CompactVolume( 	
		String						cabinetName, 
		short 				VolumeId, 
		short							SiteId,
		int								UserId,
		JPDBInteger						LockBy,
		JPDBShort						ProcId				) throws JPISException
	{
		// This flag is never set to true in this method.
		boolean VolumeReplicaExists = false;
		if( cabinetName == null )
		{
			CPISGeneral.ErrorLog(	3,
																-6001,
																"CompactVolume",
																"Invalid cabinetName specified"	);
			throw CImageServer.oExcep;
		}
		if( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog(	3,
																-6001,
																"CompactVolume",
																"Invalid VolumeId specified"	);
			throw CImageServer.oExcep;
		}
		if( SiteId <= 0 )
		{
			CPISGeneral.ErrorLog(	3,
																-6001,
																"CompactVolume",
																"Invalid SiteId specified"	);
			throw CImageServer.oExcep;
		}
		if( LockBy == null )
		{
			CPISGeneral.ErrorLog(	3,
																-6001,
																"CompactVolume",
																"Invalid Output Parameter For LockBy:NULL specified"
															);
			throw CImageServer.oExcep;
		}
		if( ProcId == null )
		{
			CPISGeneral.ErrorLog(	3,
																-6001,
																"CompactVolume",
																"Invalid Output Parameter For ProcId:NULL specified"
																);
			throw CImageServer.oExcep;
		}
		
		if( CImageServer.JtsIsrvr.getConnectionStatus() == false )
		{	
			CPISGeneral.ErrorLog( 	3,
																-6003,
																"CompactVolume",
																"No connection with Transaction Server" );
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite(); 
		if( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog(	3,
																-6013,
																"CompactVolume",
																"Invalid Client Site"	);
			throw CImageServer.oExcep;
		}
		if( CPISGeneral.ValidateSMS() == false )
			throw CImageServer.oExcep;
		// A fresh block is created before listing, so its id marks which blocks already existed
		// and are the ones to compact.
		JPDBInteger oNewVolBlkId = new JPDBInteger();		
		// Any failure in block creation propagates from here before the list is read, so no
		// compaction starts without a new target block.
		CreateVolBlock(	cabinetName, 
														VolumeId,
														SiteId,
														oNewVolBlkId			);
		JPDBInteger oSQLStat = new JPDBInteger();		
		Vector vVolBlkList = new Vector();
		JPDBInteger oNoOfBlocks = new JPDBInteger();			
		// ClientSite is reused here to carry the target SiteId, so the block list is fetched for
		// the site being compacted, not for the client's own site.
		ClientSite = (short)SiteId;
		try
		{
			CImageServer.JtsIsrvr.NGOISGetVolBlocksList(	cabinetName,
																								VolumeId,
																								ClientSite,
																								oNoOfBlocks,
																								oSQLStat,
																								vVolBlkList			);
			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog( 	2,
																oSQLStat.value,
																"CompactVolume", 
																oSQLStat.errorMsg	);
				throw CImageServer.oExcep;
			}
		} catch ( JtsException Excep )
		{
			int JtsCode = (int)( Excep.getErrorCode() );
			CPISGeneral.ErrorLog( 	5,
																JtsCode,
																"CompactVolume",
																Excep.errorMsg	);
			throw CImageServer.oExcep;
		}
		// The loop below calls nextElement once per reported block, so it only runs when the
		// reported count matches the vector size.
		if( oNoOfBlocks.value != vVolBlkList.size() )
		{
			CPISGeneral.ErrorLog(	5,
																-6002,
																"CompactVolume",
																"Invalid Vector returned by Transaction Server"
															);
			throw CImageServer.oExcep;
		}
		int BlocksNotCompacted = 0;
		int OlderBlocks = 0;
		Enumeration enumBlkList = vVolBlkList.elements();
		for(int i=0; i< oNoOfBlocks.value; i++)
		{
			JPDBFragment fragment = (JPDBFragment)enumBlkList.nextElement();
			// Only blocks older than the newly created block are compacted
			if( ( (JPDBISIdPath)(Object)fragment ).m_nId < oNewVolBlkId.value )
			{
				OlderBlocks++;
				try
				{
					CompactVolumeBlock(		cabinetName, 
																VolumeId, 
																( (JPDBISIdPath)(Object)fragment ).m_nId,
																(short)ClientSite,
																UserId, 
																LockBy, 
																ProcId							);
				} catch( JPISException ISExcep )
				{
					// Error 60012 from a single block is counted and the loop goes on to the next
					// block; any other failure stops the whole compaction at once.
					if( ISExcep.m_nError == 60012 )
					{
						BlocksNotCompacted++;
					}
					else
						throw ISExcep;
				}
			}
		}
		// -6008 is raised when every block older than the new block reported 60012.
		if( BlocksNotCompacted == OlderBlocks )
		{
			CPISGeneral.ErrorLog(	3,
																-6008,
																"CompactVolume",
																"Volume is already compacted"	);
			throw CImageServer.oExcep;
		}
	}



    /**
     * Compacts one volume block in three ordered steps. First the server reports the block's
     * documents and storage details. Then storage writes the compacted file. Only then is the
     * server told to commit. Storage therefore holds both the old and new files until the server
     * answers, and that answer decides which file is deleted. LockBy and ProcId must be non-null
     * holders, because the server fills them and they are passed back on the commit call.
     */
    public static void CompactVolumeBlock(String cabinetName, short VolumeId, int VolBlockId, short SiteId, int UserId, JPDBInteger LockBy, JPDBShort ProcId)
        throws JPISException
    {
        if(cabinetName == null)
        {
            CPISGeneral.ErrorLog(3, -6001, "CompactVolumeBlock", "Invalid cabinetName specified");
            throw CImageServer.oExcep;
        }
        if(VolumeId <= 0)
        {
            CPISGeneral.ErrorLog(3, -6001, "CompactVolumeBlock", "Invalid VolumeId specified");
            throw CImageServer.oExcep;
        }
        // VolBlockId may be zero, while VolumeId and SiteId must be strictly positive.
        if(VolBlockId < 0)
        {
            CPISGeneral.ErrorLog(3, -6001, "CompactVolumeBlock", "Invalid VolBlockId specified");
            throw CImageServer.oExcep;
        }
        if(SiteId <= 0)
        {
            CPISGeneral.ErrorLog(3, -6013, "CompactVolumeBlock", "Invalid Site specified");
            throw CImageServer.oExcep;
        }
        if(LockBy == null)
        {
            CPISGeneral.ErrorLog(3, -6001, "CompactVolumeBlock", "Invalid Output Parameter For LockBy:NULL specified");
            throw CImageServer.oExcep;
        }
        if(ProcId == null)
        {
            CPISGeneral.ErrorLog(3, -6001, "CompactVolumeBlock", "Invalid Output Parameter For ProcId:NULL specified");
            throw CImageServer.oExcep;
        }
        if(!CImageServer.JtsIsrvr.getConnectionStatus())
        {
            CPISGeneral.ErrorLog(3, -6003, "CompactVolumeBlock", "No connection with Transaction Server");
            throw CImageServer.oExcep;
        }
        if(!CPISGeneral.ValidateSMS())
            throw CImageServer.oExcep;
        Vector vDocList = new Vector();
        JPDBString oVolBlockPath = new JPDBString();
        JPDBInteger oTotalDocs = new JPDBInteger();
        JPDBInteger oSQLStat = new JPDBInteger();
        JPDBString oSiteAddress = new JPDBString();
        JPDBShort oPortId = new JPDBShort();
        JPDBString Version = new JPDBString();
        JPDBShort OldVolumeId = new JPDBShort();
        JPDBShort DiskId = new JPDBShort();
        JPDBShort DocHeader = new JPDBShort();
        JPDBShort VolBlockHeader = new JPDBShort();
        try
        {
            CImageServer.JtsIsrvr.NGOISGetCompactionReport(cabinetName, VolumeId, SiteId, VolBlockId, UserId, (short)2, oVolBlockPath, oTotalDocs, oSiteAddress, oPortId, Version, OldVolumeId, DiskId, DocHeader, VolBlockHeader, oSQLStat, vDocList, LockBy, ProcId);
            if(oSQLStat.value != 0)
            {
                CPISGeneral.ErrorLog(2, oSQLStat.value, "CompactVolumeBlock", oSQLStat.errorMsg);
                throw CImageServer.oExcep;
            }
        }
        catch(JtsException Excep)
        {
            int JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5, JtsCode, "CompactVolumeBlock", Excep.errorMsg);
            throw CImageServer.oExcep;
        }
        // The server's document count must match the vector it returned. copyInto would fail if
        // the vector held more elements than the array sized from oTotalDocs, and fewer would
        // leave null entries for the compaction.
        if(oTotalDocs.value != vDocList.size())
        {
            CPISGeneral.ErrorLog(5, -6002, "CompactVolumeBlock", "Invalid Vector returned by Transaction Server");
            throw CImageServer.oExcep;
        }
        JPDBISDoc arrISDoc[] = new JPDBISDoc[oTotalDocs.value];
        vDocList.copyInto(arrISDoc);
        JPDBString ImgFileName = new JPDBString();
        JPDBString SMSLabel = new JPDBString();
        JPDBString SMSPath = new JPDBString();
        CPISIOInterface gen = new CPISIOInterface();
        // From here on, every exit path, normal or thrown, must free this SMS handle.
        CSMSRqstr handleToSMS = gen.GetSMSHandle(SiteId, oSiteAddress.value, oPortId.value);
        try
        {
            CPISIOInterface.ISCompactVolumeBlock(VolumeId, SiteId, VolBlockId, oVolBlockPath.value, arrISDoc, handleToSMS, ImgFileName, SMSLabel, SMSPath, DocHeader.value, VolBlockHeader.value, OldVolumeId.value, DiskId.value, Version.value);
        }
        catch(JPISException ISExcep)
        {
            gen.FreeSMSHandle(handleToSMS);
            throw ISExcep;
        }
        // A fresh status holder keeps the report call's result from being read as the commit
        // call's result.
        oSQLStat = new JPDBInteger();
        try
        {
            // LockBy and ProcId, filled in by the report call, are sent back here.
            CImageServer.JtsIsrvr.NGOISCompactVolumeBlock(cabinetName, VolumeId, SiteId, VolBlockId, UserId, (short)2, oSQLStat, LockBy, ProcId);
            if(oSQLStat.value != 0)
            {
                CPISGeneral.ErrorLog(2, oSQLStat.value, "CompactVolumeBlock", oSQLStat.errorMsg);
                // the server rejected the compaction: drop the newly written file
                try
                {
                    CPISIOInterface.ISDeleteImgFile(SMSLabel.value, SMSPath.value, ImgFileName.value, 'T', handleToSMS);
                }
                catch(JPISException ISExcep)
                {
                    gen.FreeSMSHandle(handleToSMS);
                    throw ISExcep;
                }
                gen.FreeSMSHandle(handleToSMS);
                throw CImageServer.oExcep;
            }
        }
        catch(JtsException Excep)
        {
            int JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5, JtsCode, "CompactVolumeBlock", Excep.errorMsg);
            try
            {
                // A transport failure on commit is handled like a rejection. The newly written
                // file is deleted and the original is kept, because the server state is assumed
                // unchanged.
                CPISIOInterface.ISDeleteImgFile(SMSLabel.value, SMSPath.value, ImgFileName.value, 'T', handleToSMS);
            }
            catch(JPISException ISExcep)
            {
                gen.FreeSMSHandle(handleToSMS);
                throw ISExcep;
            }
            gen.FreeSMSHandle(handleToSMS);
            throw CImageServer.oExcep;
        }
        // compaction committed: remove the original file
        try
        {
            // This runs only after the server has accepted the compaction. If it fails, the handle
            // is still freed before rethrowing, so the original file stays on storage while the
            // server already points at the compacted one.
            CPISIOInterface.ISDeleteImgFile(SMSLabel.value, SMSPath.value, ImgFileName.value, 'O', handleToSMS);
        }
        catch(JPISException ISExcep)
        {
            gen.FreeSMSHandle(handleToSMS);
            throw ISExcep;
        }
        gen.FreeSMSHandle(handleToSMS);
    }

    /**
     * Moves a volume block to another SMS path. The order is: read the current location, copy the
     * block on storage, switch the server record, then delete whichever copy is no longer
     * referenced. On a server failure the new copy is removed, so the old path stays the only
     * referenced one.
     */
    protected static void MoveVolBlock(String cabinetName, short VolumeId, int VolBlockId, short SiteId, String NewVolBlockPath, int UserId, JPDBInteger LockBy, JPDBShort ProcId)
        throws JPISException
    {
        if(cabinetName == null)
        {
            CPISGeneral.ErrorLog(3, -6001, "MoveVolBlock", "Invalid cabinetName specified");
            throw CImageServer.oExcep;
        }
        if(VolumeId <= 0)
        {
            CPISGeneral.ErrorLog(3, -6001, "MoveVolBlock", "Invalid VolumeId specified");
            throw CImageServer.oExcep;
        }
        if(VolBlockId < 0)
        {
            CPISGeneral.ErrorLog(3, -6001, "MoveVolBlock", "Invalid VolBlockId specified");
            throw CImageServer.oExcep;
        }
        if(SiteId <= 0)
        {
            CPISGeneral.ErrorLog(3, -6001, "MoveVolBlock", "Invalid SiteId specified");
            throw CImageServer.oExcep;
        }
        // The new path must start with "SMS:" in any letter case and be 5 to 35 characters long.
        // For example, "SMS:" alone, at 4 characters, is rejected, while "sms:D1" passes. The
        // length test runs before substring, so a short string never reaches substring(0, 4).
        if(NewVolBlockPath == null || NewVolBlockPath.length() > 35 || NewVolBlockPath.length() <= 4 || !NewVolBlockPath.substring(0, 4).equalsIgnoreCase("SMS:"))
        {
            CPISGeneral.ErrorLog(3, -6001, "MoveVolBlock", "Invalid NewVolBlockPath specified");
            throw CImageServer.oExcep;
        }
        if(LockBy == null)
        {
            CPISGeneral.ErrorLog(3, -6001, "MoveVolBlock", "Invalid Output Parameter For LockBy:NULL specified");
            throw CImageServer.oExcep;
        }
        if(ProcId == null)
        {
            CPISGeneral.ErrorLog(3, -6001, "MoveVolBlock", "Invalid Output Parameter For ProcId:NULL specified");
            throw CImageServer.oExcep;
        }
        if(!CImageServer.JtsIsrvr.getConnectionStatus())
        {
            CPISGeneral.ErrorLog(3, -6003, "MoveVolBlock", "No connection with Transaction Server");
            throw CImageServer.oExcep;
        }
        // The client site is only checked to be positive and is not used further here.
        short ClientSite = CImageServer.oClientSite.getClientSite();
        if(ClientSite <= 0)
        {
            CPISGeneral.ErrorLog(3, -6013, "MoveVolBlock", "Invalid Client Site");
            throw CImageServer.oExcep;
        }
        if(!CPISGeneral.ValidateSMS())
            throw CImageServer.oExcep;
        JPDBInteger oSQLStat = new JPDBInteger();
        JPDBString oOldVolBlockPath = new JPDBString();
        JPDBString oSiteAddress = new JPDBString();
        JPDBShort oPortId = new JPDBShort();
        JPDBInteger oTotalDocs = new JPDBInteger();
        JPDBString Version = new JPDBString();
        JPDBShort VolBlockHeader = new JPDBShort();
        JPDBShort DiskId = new JPDBShort();
        JPDBShort OldVolumeId = new JPDBShort();
        Vector vDocList = new Vector();
        try
        {
            CImageServer.JtsIsrvr.NGOISGetMoveVolBlockInfo(cabinetName, VolumeId, SiteId, VolBlockId, UserId, (short)3, oOldVolBlockPath, oSiteAddress, oPortId, Version, VolBlockHeader, DiskId, OldVolumeId, oSQLStat, LockBy, ProcId, oTotalDocs, vDocList);
            if(oSQLStat.value != 0)
            {
                CPISGeneral.ErrorLog(2, oSQLStat.value, "MoveVolBlock", oSQLStat.errorMsg);
                throw CImageServer.oExcep;
            }
        }
        catch(JtsException Excep)
        {
            int JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5, JtsCode, "MoveVolBlock", Excep.errorMsg);
            throw CImageServer.oExcep;
        }
        // This check needs the old path from the server, so it can only run after that call.
        // Without it, the cleanup after the switch would delete the block at the path the server
        // now records.
        if(oOldVolBlockPath.value.equalsIgnoreCase(NewVolBlockPath))
        {
            CPISGeneral.ErrorLog(3, -6010, "MoveVolBlock", "Same VolBlock path specified");
            throw CImageServer.oExcep;
        }
        try
        {
            // The block is copied before the server record changes. If the copy fails, nothing on
            // the server has been altered.
            CPISIOInterface.ISMoveVolBlock(VolumeId, SiteId, VolBlockId, oOldVolBlockPath.value, NewVolBlockPath, oSiteAddress.value, oPortId.value, VolBlockHeader.value, DiskId.value, OldVolumeId.value, Version.value);
        }
        catch(JPISException ISExcep)
        {
            throw ISExcep;
        }
        try
        {
            // oSQLStat is reused from the info call, so this check depends on the server setting
            // it again.
            CImageServer.JtsIsrvr.NGOISMoveVolumeBlock(cabinetName, VolumeId, SiteId, VolBlockId, UserId, (short)3, NewVolBlockPath, oSQLStat, LockBy, ProcId);
            if(oSQLStat.value != 0)
            {
                CPISGeneral.ErrorLog(2, oSQLStat.value, "MoveVolBlock", oSQLStat.errorMsg);
                // the server rejected the move: drop the copy at the new path
                try
                {
                    CPISIOInterface.ISDeleteVolBlock(VolumeId, SiteId, VolBlockId, NewVolBlockPath, oSiteAddress.value, oPortId.value, OldVolumeId.value, DiskId.value, Version.value);
                }
                catch(JPISException ISExcep)
                {
                    throw ISExcep;
                }
                throw CImageServer.oExcep;
            }
            // move committed: remove the block at the old path
            try
            {
                // This delete is inside the block that catches JtsException, but only a
                // JPISException from it is rethrown here.
                CPISIOInterface.ISDeleteVolBlock(VolumeId, SiteId, VolBlockId, oOldVolBlockPath.value, oSiteAddress.value, oPortId.value, OldVolumeId.value, DiskId.value, Version.value);
            }
            catch(JPISException ISExcep)
            {
                throw ISExcep;
            }
        }
        catch(JtsException Excep)
        {
            int JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5, JtsCode, "MoveVolBlock", Excep.errorMsg);
            try
            {
                // A transport error leaves the server record at the old path, so only the new copy
                // is removed.
                CPISIOInterface.ISDeleteVolBlock(VolumeId, SiteId, VolBlockId, NewVolBlockPath, oSiteAddress.value, oPortId.value, OldVolumeId.value, DiskId.value, Version.value);
            }
            catch(JPISException ISExcep)
            {
                throw ISExcep;
            }
            throw CImageServer.oExcep;
        }
    }

    /**
     * Points a volume's default path at a new SMS location. The server registers a new block and
     * returns its id and volume attributes, and that block is then created on storage at the new
     * path. The path rule is the same as for MoveVolBlock: an "SMS:" prefix and 5 to 35
     * characters.
     */
    protected static void ChangeDefVolumePath(String cabinetName, short VolumeId, short SiteId, String NewDefVolumePath)
        throws JPISException
    {
        if(cabinetName == null)
        {
            CPISGeneral.ErrorLog(3, -6001, "ChangeDefVolumePath", "Invalid cabinetName specified");
            throw CImageServer.oExcep;
        }
        if(VolumeId <= 0)
        {
            CPISGeneral.ErrorLog(3, -6001, "ChangeDefVolumePath", "Invalid VolumeId specified");
            throw CImageServer.oExcep;
        }
        if(SiteId <= 0)
        {
            CPISGeneral.ErrorLog(3, -6001, "ChangeDefVolumePath", "Invalid VolBlockId specified");
            throw CImageServer.oExcep;
        }
        if(NewDefVolumePath == null || NewDefVolumePath.length() > 35 || NewDefVolumePath.length() <= 4 || !NewDefVolumePath.substring(0, 4).equalsIgnoreCase("SMS:"))
        {
            CPISGeneral.ErrorLog(3, -6001, "ChangeDefVolumePath", "Invalid Path specified");
            throw CImageServer.oExcep;
        }
        if(!CImageServer.JtsIsrvr.getConnectionStatus())
        {
            CPISGeneral.ErrorLog(3, -6003, "ChangeDefVolumePath", "No connection with Transaction Server");
            throw CImageServer.oExcep;
        }
        short ClientSite = CImageServer.oClientSite.getClientSite();
        if(ClientSite <= 0)
        {
            CPISGeneral.ErrorLog(3, -6013, "ChangeDefVolumePath", "Invalid Client Site");
            throw CImageServer.oExcep;
        }
        if(!CPISGeneral.ValidateSMS())
            throw CImageServer.oExcep;
        JPDBString oVolumeName = new JPDBString();
        JPDBShort oVolBlockSize = new JPDBShort();
        JPDBInteger oNewBlockId = new JPDBInteger();
        JPDBChar oReplicateType = new JPDBChar();
        JPDBInteger oSQLStat = new JPDBInteger();
        JPDBString oSiteAddress = new JPDBString();
        JPDBShort oPortId = new JPDBShort();
        JPDBShort oHomeSite = new JPDBShort();
        try
        {
            // On success this call has already recorded the new default path and allocated
            // oNewBlockId. A storage failure later must undo that allocation.
            CImageServer.JtsIsrvr.NGOISChangeDefVolumePathExt(cabinetName, VolumeId, SiteId, NewDefVolumePath, oVolumeName, oVolBlockSize, oReplicateType, oNewBlockId, oSiteAddress, oPortId, oHomeSite, oSQLStat);
            if(oSQLStat.value != 0)
            {
                CPISGeneral.ErrorLog(2, oSQLStat.value, "ChangeDefVolumePath", oSQLStat.errorMsg);
                throw CImageServer.oExcep;
            }
        }
        catch(JtsException Excep)
        {
            int JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5, JtsCode, "ChangeDefVolumePath", Excep.errorMsg);
            throw CImageServer.oExcep;
        }
        JPISRecoverVolBlock oBlkRecInfo = new JPISRecoverVolBlock();
        oBlkRecInfo.m_sHomeSite = oHomeSite.value;
        oBlkRecInfo.m_strDefVolumePath = NewDefVolumePath;
        oBlkRecInfo.m_strVolumeName = oVolumeName.value;
        oBlkRecInfo.m_sVolBlockSize = oVolBlockSize.value;
        oBlkRecInfo.m_cReplicateType = oReplicateType.value;
        // The new block is created directly at the new default path, so both path fields get the
        // same value.
        oBlkRecInfo.m_strVolBlockPath = NewDefVolumePath;
        // New blocks are always created with this fixed version string, unlike move and
        // compaction, which pass the version read from the server.
        String Version = "4.0";
        try
        {
            CPISIOInterface.ISCreateRemoteVolBlock(VolumeId, SiteId, oBlkRecInfo, oSiteAddress.value, oPortId.value, oNewBlockId.value, Version);
        }
        catch(JPISException ISExcep)
        {
            // creating the block on storage failed: undo its registration on the server
            try
            {
                // The server registration is undone using the id allocated by the earlier call. If
                // this succeeds, the storage error is rethrown.
                CImageServer.JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName, VolumeId, SiteId, oNewBlockId.value, oSQLStat);
                if(oSQLStat.value != 0)
                {
                    CPISGeneral.ErrorLog(2, oSQLStat.value, "ChangeDefVolumePath -> Fatal Error : SQLDeleteCreatedVolBlock failed", oSQLStat.errorMsg);
                    throw CImageServer.oExcep;
                }
            }
            catch(JtsException Excep)
            {
                int JtsCode = Excep.getErrorCode();
                CPISGeneral.ErrorLog(5, JtsCode, "ChangeDefVolumePath->SQLDeleteCreateVolBlock Fatal Error", Excep.errorMsg);
                throw CImageServer.oExcep;
            }
            throw ISExcep;
        }
    }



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
						                                                ReplicaSite, hRemoteSMS, UserId,
						                                                oSiteName, LockBy, ProcId);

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

							CPISDocumentTxn.ReplicateDocument(cabinetName, oIsIndex, ReplicaSite, UserId, oSiteName, LockBy, ProcId);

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
						ReplicaSite,hRemoteSMS,UserId,oSiteName,LockBy,ProcId);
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
						UserId,oSiteName,LockBy,ProcId);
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


	/**
	 * Volume transactions against the image server. The class implements the error and constant
	 * interfaces so their values are available without qualification.
	 */
	/**
	* Purpose:  Creates A New Volume In A Cabinet.
	*           
	*           This API runs a MT safe.
	*           
	* @parameter  jtsCon The Image Server Connection Reference
	* @parameter  jtsAddress The  Image Server IP Address
	* @parameter  portId The Image Server Port.
	* @parameter  cabname Cabinet Name.
	* @Parameter  homesite The Site Where The Volume Is Created.
	* @parameter  volumeName The User Defined Volume Name (Can  be null).
	* @parameter  volBlockSize Volume Block Size(0 < VolBlockSize < 2048).
	* @parameter  volBlockPath The Path Where The Volume Is Created (Can be null).
	* @parameter  repType Replicate Type, 'A' or 'L'.
	* @parameter  newVolumeId New  Volume Id
	*/
	public static synchronized void CreateVolume_MT(JtsConnection jtsCon, String jtsAddress, short portId, String cabname, short homesite, 
									   String volumeName, short volBlockSize, String volBlockPath, char repType,JPDBShort newVolumeId) throws JPISException
	{
		// Validation runs in a fixed order, and each check logs at level 3 and throws -6001 on
		// failure. Server-side errors are logged at level 2 when they come from the SQL status and
		// at level 5 when they come from a JtsException.
		int remoteVolBlockId = 0; 
		JtsImgSrvr jtsIsrvr = null;
		boolean jtsCloseConFlag = false;
		
		String errorMsg = null;
		int errorCode = 0;
		int JtsCode = 0;
		String ISEncoding = CImageServer.ISEncoding;
		String source = null;
		
		try{
		
		// Names and paths are trimmed before validation, so the length rules below apply to the
		// trimmed text.
		if( volumeName != null )
			volumeName = volumeName.trim();
		
		if( volBlockPath != null )
			volBlockPath = volBlockPath.trim();

		
		// At least one of jtsCon or jtsAddress is needed to reach the server. Both being null is
		// rejected with -6001 before any connection is attempted.
		if( jtsCon == null && jtsAddress == null )
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						".After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			errorCode = -6001;
			source = "CreateVolume_MT";
			errorMsg = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			CPISGeneral.ErrorLog_MT(3 , errorCode , 
							   source , errorMsg , false , null);
			errorMsg = " CreateVolume_MT : " + errorMsg + " ";
			throw new JPISException(errorCode , errorMsg);
		}

		// portId is a short, so it can never exceed 65535. The effective check here is on negative
		// values.
		if(  (portId < 0 ) || ( portId > 65535 ) )
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						".After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			errorCode = -6001;
			source = "CreateVolume_MT";
			errorMsg = "Invalid PortId specified.";
			CPISGeneral.ErrorLog_MT(3 , errorCode , 
							   source , errorMsg , false , null);
			errorMsg = " CreateVolume_MT : " + "Invalid PortId : "+portId+"specified";
			throw new JPISException(errorCode , errorMsg);
		}
		
		if(cabname == null )
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						".After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			errorCode = -6001;
			source = "CreateVolume_MT";
			errorMsg = "Invalid cabinet name specified.";
			CPISGeneral.ErrorLog_MT(3 , errorCode , 
							   source , errorMsg , false , null);
			errorMsg = " CreateVolume_MT : " + "Invalid cabinetName : "+cabname+"specified";
			throw new JPISException(errorCode , errorMsg);
		}
		
		// homesite must be positive. Zero and negative site ids are rejected.
		if( homesite <= 0 )
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						".After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			errorCode = -6001;
			source = "CreateVolume_MT";
			errorMsg = "Invalid HomeSite Specified";
			CPISGeneral.ErrorLog_MT(3 , errorCode , 
							   source , errorMsg , false , null);
			errorMsg = " CreateVolume_MT : " + "Invalid HomeSite : "+homesite+"specified";
			throw new JPISException(errorCode , errorMsg);
		}

		
		// The length is checked after trimming, so surrounding spaces do not count toward the
		// 34-character limit. A null name passes and is filled in by the server later.
		if( (volumeName != null) && ( volumeName.length() > 34 ) )
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						".After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			errorCode = -6001;
			source = "CreateVolume_MT";
			errorMsg = "Invalid VolumeName Specified";
			CPISGeneral.ErrorLog_MT(3 , errorCode , 
							   source , errorMsg , false , null);
			errorMsg = " CreateVolume_MT : " + "Invalid VolumeName : "+volumeName+"specified";
			throw new JPISException(errorCode , errorMsg);
		}
		
		// Both ends are exclusive, so 1 through 2047 are accepted and 0 and 2048 are rejected.
		if( (volBlockSize <= 0 ) || ( volBlockSize>= 2048) )
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						".After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			errorCode = -6001;
			source = "CreateVolume_MT";
			errorMsg = "Volume Block Size is beyond the limits. It should be greater than 0 and less than 2048";
			CPISGeneral.ErrorLog_MT(3 , errorCode , 
							   source , errorMsg , false , null);
			errorMsg = " CreateVolume_MT : " + "Invalid VolBlockSize : "+volBlockSize+"specified";
			throw new JPISException(errorCode , errorMsg);
		}
	
		// Only uppercase 'A' and 'L' are accepted. Lowercase letters are rejected.
		if(( repType != 'A') && ( repType !='L'))
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						".After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			errorCode = -6001;
			source = "CreateVolume_MT";
			errorMsg = "Invalid ReplicateType Specified";
			CPISGeneral.ErrorLog_MT(3 , errorCode , 
							   source , errorMsg , false , null);
			errorMsg = " CreateVolume_MT : " + "Invalid RepType : "+repType+"specified";
			throw new JPISException(errorCode , errorMsg);
		}
		
			
		// newVolumeId receives the id assigned by NGOISCreateVolume. It is then needed for the
		// attribute lookup, the IO call, the rollback and finalising, so a null value is refused
		// up front.
		if(newVolumeId == null )
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						".After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			errorCode = -6001;
			source = "CreateVolume_MT";
			errorMsg = "Invalid Output Parameter For NewVolumeId:NULL specified";
			CPISGeneral.ErrorLog_MT(3 , errorCode , 
							   source , errorMsg , false , null);
			errorMsg = " CreateVolume_MT :" + "Invalid Output Parameter For NewVolumeId: "+newVolumeId+"specified";
			throw new JPISException(errorCode , errorMsg);
		}
		// With JNDI enabled, the connection parameters come from CImageServer settings, and
		// jtsCon, jtsAddress and portId are used only for logging.
		if(CImageServer.IsJNDI)
		{
			try
			{
				jtsIsrvr = new JtsImgSrvr(ISEncoding);

				jtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
												CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,
												CImageServer.ISPartitionName);
				// jtsCloseConFlag is true only when this method opened the connection itself.
				// Every exit path checks it, so a connection passed in by the caller is never
				// closed here.
				jtsCloseConFlag = true;
			}
			catch(JtsException jtsexcep)
			{
				jtsIsrvr = null;
				JtsCode = jtsexcep.getErrorCode();
				if( CImageServer.IsDebugLogEnabled )
				{
					CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						".After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+volumeName+   
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId> . Cause  : CImageServer.IsJNDI is true -> "+jtsexcep+" Code: "+JtsCode);
				}
				CPISGeneral.ErrorLog_MT(5 , JtsCode , 
									   "CreateVolume_MT" , jtsexcep.errorMsg , false , null , jtsexcep );
				errorMsg = " CreateVolume_MT : "+jtsexcep.errorMsg;
				throw new JPISException(JtsCode , errorMsg);
			}
		}
		else
		{
			// Without JNDI, a null jtsCon means a new socket connection is opened to
			// jtsAddress:portId.
			if(jtsCon == null )
			{
				try
				{
					jtsIsrvr = new JtsImgSrvr(ISEncoding);
					jtsIsrvr.NGOConnectToServer(jtsAddress , portId , 0);
					jtsCloseConFlag = true;
				}
				catch(JtsException jtsexcep)
				{
					jtsIsrvr = null;
					JtsCode = jtsexcep.getErrorCode();
					if( CImageServer.IsDebugLogEnabled )
					{
						CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
							"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
							".After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+volumeName+ 
							" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
							"<NewVolumeId>"+newVolumeId+"</NewVolumeId> . Cause  : CImageServer.IsJNDI is false -> "+jtsexcep+" Code: "+JtsCode);
					}
					CPISGeneral.ErrorLog_MT(5 , JtsCode , 
										   "CreateVolume_MT" , jtsexcep.errorMsg , false , null , jtsexcep );
					errorMsg = " CreateVolume_MT : "+jtsexcep.errorMsg;
					throw new JPISException(JtsCode , errorMsg);
				}
			}
			else
			{
				// The caller's connection is wrapped rather than reopened, and ownership stays
				// with the caller.
				jtsIsrvr = new JtsImgSrvr(jtsCon, ISEncoding);
			}
		}
		
		//Check whether the home Site is With in the Cabinet And get its Remote Site Address And Port Id.
		
		JPDBString oRemoteSiteAdd = new JPDBString();
		JPDBShort oRemotePortId = new JPDBShort();
		JPDBInteger oSQLStat = new JPDBInteger();
		
		try{
			
			jtsIsrvr.NGOISCheckSite(cabname , homesite , oRemoteSiteAdd , oRemotePortId , oSQLStat);
		
			if(oSQLStat.value != 0) //Server Error.
			{
				if( CImageServer.IsDebugLogEnabled )
				{
					CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
							"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
							".After NGOISCreateVolume_Input call , inside CreateVolume_MT, JtsIsrvr.NGOISCheckSite failure . Volume Details : <VolumeName> "+volumeName+ 
							" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
							"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(2 , oSQLStat.value , 
									   "CreateVolume_MT" , oSQLStat.errorMsg , false , null);
				errorMsg = " CreateVolume_MT : "+oSQLStat.errorMsg;
				if(jtsCloseConFlag)//To Close The Imange Server Connection.
				jtsIsrvr.NGOCloseConnection();
				throw new JPISException(oSQLStat.value , errorMsg);
			}
		}
		catch(JtsException jtsexcep)
		{
			JtsCode = jtsexcep.getErrorCode();
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
					"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
					".After NGOISCreateVolume_Input call , inside CreateVolume_MT, JtsIsrvr.NGOISCheckSite failure . Volume Details : <VolumeName> "+volumeName+ 
					" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
					"<NewVolumeId>"+newVolumeId+"</NewVolumeId> . Cause -> "+jtsexcep+" Code: "+JtsCode);
			}
			CPISGeneral.ErrorLog_MT(5 , JtsCode , "CreateVolume_MT" , 
								   jtsexcep.errorMsg , false , null , jtsexcep );
			errorMsg = " CreateVolume_MT : "+jtsexcep.errorMsg;
			if(jtsCloseConFlag)//To Close The Imange Server Connection.
			jtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode , errorMsg);
		}
	
//if volBlockPath is null then use the first label associated with the SMS.
	if( volBlockPath == null )
	{
		CSMSRqstr hRemoteSMS = new CSMSRqstr();
		try
		{
			// Connect to the remote SMS And Return a Handle.
			CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS , 
										   oRemoteSiteAdd.value , oRemotePortId.value , false , null);
		}
		catch(JPISException e)
		{
			if(jtsCloseConFlag)//Close The Image server connection in Case of failure.
			jtsIsrvr.NGOCloseConnection();
			throw e;
		}
		
		JPDBShort NoOfLabels = new JPDBShort();
		Vector SMSLabelsList = new Vector();
		
		try
		{
		CPISIOInterface.ISGetSMSLabels(homesite , oRemoteSiteAdd.value , oRemotePortId.value , 
							  NoOfLabels , SMSLabelsList );
		}
		catch(JPISException ISExcep)
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						".CPISIOInterface.ISGetSMSLabels failure . Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId> . Cause -> "+ISExcep);
			}
			if(jtsCloseConFlag)//To Close The Imange Server Connection.
			jtsIsrvr.NGOCloseConnection();
			// On a label lookup failure the SMS handle is released here, because the normal
			// disconnect below is skipped when the exception is thrown.
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS , false , null );
			throw ISExcep;
		}
		
		//Disconnect From The Remote SMS.
		CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false , null);

	//IF NoOfLabels is 0 then no label Found Error.
	if(NoOfLabels.value == 0)
	{
		if( CImageServer.IsDebugLogEnabled )
		{
			CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
					"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
					". NoOfLabels.value = 0 . Volume Details : <VolumeName> "+volumeName+ 
					" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
					"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
		}
		errorCode = -6023;
		source = "CreateVolume_MT";
		errorMsg = "No labels found on SMS.";
		CPISGeneral.ErrorLog_MT(3 , errorCode , 
							   source , errorMsg , false , null);
		errorMsg = " CreateVolume_MT : " + "No labels found on SMS. ";
			if(jtsCloseConFlag)//To Close The Imange Server Connection.
			jtsIsrvr.NGOCloseConnection();
			throw new JPISException(errorCode , errorMsg);
		}
		
		// Pick the VolBlockPath From the first label on the Remote SMS.
		volBlockPath = "SMS:"+((SMSVolumeInfo)SMSLabelsList.elementAt(0)).label;
		
	}// for if (volBlockPath == null)
	else
	{
		//The volBlockPath must be 5 to 35 characters long and Start With "SMS:"
		if(((volBlockPath.length() > 35)  ||  (volBlockPath.length() <= 4 )) 
									|| (!volBlockPath.substring(0,4).equalsIgnoreCase("SMS:")))
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						". Invalid VolBlockPath Specified. Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			errorCode = -6001;
			source = "CreateVolume_MT";
			errorMsg = "Invalid VolBlockPath Specified";
			CPISGeneral.ErrorLog_MT(3 , errorCode , 
							   source , errorMsg , false , null);
			errorMsg = " CreateVolume_MT : " + "Invalid VolBlockPath Specified ";
				if(jtsCloseConFlag)//To Close The Imange Server Connection.
				jtsIsrvr.NGOCloseConnection();
				throw new JPISException(errorCode , errorMsg);
		}
	}//End  else volBlockPath != null..
	
	
	//Call CreateVolume On DB Server INside try Catch
	
	oSQLStat = new JPDBInteger();
	JPDBString HomeAdd = new JPDBString();
	JPDBShort HomePort = new JPDBShort();
	JPDBShort oSMSType = new JPDBShort();
	
	try{
		
		// This call also returns the home address, port and SMS type. The IO interface call below
		// depends on these values, so they must not be replaced.
		jtsIsrvr.NGOISCreateVolume(cabname,homesite,volumeName,volBlockSize,volBlockPath,
							repType,newVolumeId,HomeAdd,HomePort,oSQLStat,oSMSType);
		
		// A nonzero SQL status counts as failure even when no exception is thrown. The same rule
		// applies after every server call in this method.
		if(oSQLStat.value != 0)
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						". JtsIsrvr.NGOISCreateVolume failed. Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			CPISGeneral.ErrorLog_MT(2 , oSQLStat.value , 
								   "CreateVolume_MT" , oSQLStat.errorMsg , false , null);
			errorMsg = " CreateVolume_MT : "+oSQLStat.errorMsg;
			if(jtsCloseConFlag)//To Close The Imange Server Connection.
			jtsIsrvr.NGOCloseConnection();
			throw new JPISException(oSQLStat.value , errorMsg);
		}
	} // try ends.
	catch(JtsException Excep)  //Server Exception.
	{
		JtsCode = Excep.getErrorCode();
		if( CImageServer.IsDebugLogEnabled )
		{
			CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
					"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
					". JtsIsrvr.NGOISCreateVolume failed. Volume Details : <VolumeName> "+volumeName+ 
					" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
					"<NewVolumeId>"+newVolumeId+"</NewVolumeId> . Cause  : "+Excep);
		}
		CPISGeneral.ErrorLog_MT(5 , JtsCode , 
				    "CreateVolume_MT" , Excep.errorMsg , false , null , Excep);
		errorMsg = " CreateVolume_MT : "+Excep.errorMsg;
		if(jtsCloseConFlag)//To Close The Imange Server Connection.
		jtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode , errorMsg);
	}
	
	
	// Without a user defined volume name, read the name given by the server
	// from the volume attributes and pass it on to the IOInterface.
	
	JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
	JPDBString oSiteName = new JPDBString();
	JPDBShort oHomeSite = new JPDBShort();
	JPDBString oVolumeName = new JPDBString();
	JPDBShort oVolBlockSize = new JPDBShort();
	JPDBChar oRepType = new JPDBChar();
	JPDBString oVolBlockPath = new JPDBString();
	
	if(volumeName == null || volumeName.length() == 0)
	{
		try
		{
			// The server assigns a name when none was given. It is read back by the new volume id
			// so that the IO interface receives a real name instead of null or an empty string.
			jtsIsrvr.NGOISGetVolumeAttributes(cabname,newVolumeId.value, 
			 		 oHomeSite, 
					 oSiteName,
					 oVolumeName,
					 oVolBlockSize,
					 oRepType,
					 oVolBlockPath,
					 oSQLStat);
			if(oSQLStat.value != 0)
			{
				if( CImageServer.IsDebugLogEnabled )
				{
					CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
							"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
							". JtsIsrvr.NGOISGetVolumeAttributes failed. Volume Details : <VolumeName> "+volumeName+ 
							" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
							"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(2 , oSQLStat.value , 
									   "CreateVolume_MT" , oSQLStat.errorMsg , false , null);
				errorMsg = " CreateVolume_MT : "+oSQLStat.errorMsg;
				if(jtsCloseConFlag)//To Close The Imange Server Connection.
				jtsIsrvr.NGOCloseConnection();
				throw new JPISException(oSQLStat.value , errorMsg);
			}
			
			// From here on volumeName holds the server-assigned name. The block record built
			// below, and any later log lines, use that name.
			volumeName = oVolumeName.value;
		}
		catch(JtsException Excep)
		{
			JtsCode = Excep.getErrorCode();
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						". JtsIsrvr.NGOISGetVolumeAttributes failed. Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>. Cause : "+Excep+"Code: "+JtsCode);
			}
			CPISGeneral.ErrorLog_MT(5 , JtsCode , 
				    "CreateVolume_MT" , Excep.errorMsg , false , null , Excep);
			errorMsg = " CreateVolume_MT : "+Excep.errorMsg;
			if(jtsCloseConFlag)//To Close The Imange Server Connection.
			jtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode , errorMsg);
		} // JtsException Catch Statement Ends.
	}// If Ends.
	
	// The default volume path and the block path are both set to the same resolved volBlockPath.
	oBlockRecInfo.m_sHomeSite = homesite;
	oBlockRecInfo.m_strDefVolumePath = volBlockPath;
	oBlockRecInfo.m_strVolumeName = volumeName;
	oBlockRecInfo.m_sVolBlockSize = volBlockSize;
	oBlockRecInfo.m_cReplicateType = repType;
	oBlockRecInfo.m_strVolBlockPath = volBlockPath;
	
	
	//Create the volume through the IOInterface.
	//If The Call Returns Exception Then Drop The Volume Id by calling NGOISDeleteVolumeFromDB()
	
	String Version = "4.0";

	// Creating the volume through the IO interface is the only step after the database row exists
	// that triggers a rollback. If it fails, the volume id is dropped with NGOISDeleteVolumeFromDB
	// before the original exception is rethrown. That way the cabinet is not left holding a volume
	// that has no storage behind it.
	try{
	    CPISIOInterface.ISCreateVolume_MT(oBlockRecInfo, newVolumeId.value,
											HomeAdd.value, HomePort.value , 
					Version, cabname , oSMSType.value , jtsIsrvr , 'N' );
	}
	catch(JPISException ISExcep)
	{
		if( CImageServer.IsDebugLogEnabled )
		{
			CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
					"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
					". CPISIOInterface.ISCreateVolume_MT failed. Volume Details : <VolumeName> "+volumeName+ 
					" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
					"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
		}
		CPISGeneral.ErrorLog_MT(1 , ISExcep.m_nError , 
							"CreateVolume_MT/ISCreateVolume_MT" , ISExcep.m_strMsg , false , null,ISExcep);
		try{

//Drop The Volume Id by calling NGOISDeleteVolumeFromDB()
			jtsIsrvr.NGOISDeleteVolumeFromDB(cabname,newVolumeId.value,oSQLStat);
	        // If the rollback itself fails, its SQL error is thrown in place of the original IO
	        // exception.
	        if(oSQLStat.value != 0)
			{
				if( CImageServer.IsDebugLogEnabled )
				{
					CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
							"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
							". CPISIOInterface.ISCreateVolume_MT and JtsIsrvr.NGOISDeleteVolumeFromDB failed. Volume Details : <VolumeName> "+volumeName+ 
							" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
							"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(2 , oSQLStat.value , 
									   "CreateVolume_MT" , oSQLStat.errorMsg , false , null);
				errorMsg = " CreateVolume_MT : "+oSQLStat.errorMsg;
				if(jtsCloseConFlag)//To Close The Imange Server Connection.
				jtsIsrvr.NGOCloseConnection();
				throw new JPISException(oSQLStat.value , errorMsg);
			}
		}
		catch(JtsException Excep)  //Server Exception.
		{
			JtsCode = Excep.getErrorCode();
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						". CPISIOInterface.ISCreateVolume_MT and JtsIsrvr.NGOISDeleteVolumeFromDB failed. Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>  Cause : "+Excep+"Code: "+JtsCode);
			}
			CPISGeneral.ErrorLog_MT(5 , JtsCode , 
					    "CreateVolume_MT" , Excep.errorMsg , false , null , Excep);
			errorMsg = " CreateVolume_MT : "+Excep.errorMsg;
			if(jtsCloseConFlag)//To Close The Imange Server Connection.
			jtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode , errorMsg);
		}
		//Close The Connection.
		if(jtsCloseConFlag)//To Close The Imange Server Connection.
		jtsIsrvr.NGOCloseConnection();
		
		throw ISExcep;
	}
		
	// Finalising comes only after the IO interface has created the volume. The database record is
	// therefore committed only once the storage side exists, and a failure here leaves the record
	// unfinalised rather than rolled back.
	try{
		jtsIsrvr.NGOISFinaliseVolume(cabname,newVolumeId.value,oSQLStat);
	
		if(oSQLStat.value != 0)
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						". JtsIsrvr.NGOISFinaliseVolume failed. Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			CPISGeneral.ErrorLog_MT(2 , oSQLStat.value , 
								   "CreateVolume_MT" , oSQLStat.errorMsg , false , null);
			errorMsg = " CreateVolume_MT : "+oSQLStat.errorMsg;
			if(jtsCloseConFlag)//To Close The Imange Server Connection.
			jtsIsrvr.NGOCloseConnection();
			throw new JPISException(oSQLStat.value , errorMsg);
		}
	}
	catch(JtsException Excep)  //Server Exception.
	{
		JtsCode = Excep.getErrorCode();
		if( CImageServer.IsDebugLogEnabled )
		{
			CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
					"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
					". JtsIsrvr.NGOISFinaliseVolume failed. Volume Details : <VolumeName> "+volumeName+ 
					" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
					"<NewVolumeId>"+newVolumeId+"</NewVolumeId> . Cause : "+Excep+"Code: "+JtsCode);
		}
		CPISGeneral.ErrorLog_MT(5 , JtsCode , 
				    "CreateVolume_MT" , Excep.errorMsg , false , null , Excep);
		errorMsg = " CreateVolume_MT : "+Excep.errorMsg;
		if(jtsCloseConFlag)//To Close The Imange Server Connection.
		jtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode , errorMsg);
	}
	
//Close the Image Server Connection.

	if(jtsCloseConFlag)//To Close The Imange Server Connection.
	   jtsIsrvr.NGOCloseConnection();
//Return
	return ;
	}//try
	
	catch(Exception e)
	{
		// Any other exception or error is logged and rethrown as a JPISException with code -1000,
		// after the owned connection is closed.
		JtsCode = -1000;
		CPISGeneral.ErrorLog_MT(-1000 , JtsCode , 
			    "CreateVolume_MT/Exception" , e.getMessage() , false , null , e );
		errorMsg = "CreateVolume_MT/Exception : "+e.getMessage();
		if(jtsCloseConFlag)//To Close The Imange Server Connection.
		jtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode , errorMsg);
	}
	catch(Error err)
	{
		JtsCode = -1000;
		CPISGeneral.ErrorLog_MT(-1000 , JtsCode , 
				    "CreateVolume_MT/Error" , err.getMessage() , false , null , err );
		errorMsg = "CreateVolume_MT/Error : "+err.getMessage();
		if(jtsCloseConFlag)//To Close The Imange Server Connection.
		jtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode , errorMsg);
	}
}


	/**
	 * Creates image-server volumes. It validates the inputs, registers the volume through the
	 * transaction server, creates its storage, and then finalises the volume.
	 */
	/**
	 * Being synchronized static, only one volume creation runs at a time in this JVM, across all
	 * callers. The new volume id is returned through NewVolumeId, which must be non-null. A null
	 * VolumeName is filled from the cabinet, and a null VolBlockPath is filled from the first SMS
	 * label.
	 */
	public synchronized static void	CreateVolume_MT(JtsConnection JtsCon,
						String JtsAddress,short PortId,String cabinetName, short HomeSite,String VolumeName, 
						 short VolBlockSize,String VolBlockPath, char RepType,char VolEncrFlag,String PasswordAlgorithm,JPDBShort NewVolumeId)
	throws JPISException
	{
		// Several of these locals are declared here but never read later in this method.
		int RemoteVolBlockId = 0;
		JtsImgSrvr JtsIsrvr = null;
		JPDBString oRemoteSiteAdd = null;
		JPDBShort oRemotePortId = null;
		JPDBShort oSMSType = null;
		JPDBInteger oSQLStat = null;
		JPDBString  HomeAdd = null;
		JPDBShort HomePort = null;
		// This version string is passed unchanged to ISCreateVolume_MT when the storage is
		// created.
		String version="4.0";
		// This flag is true only when this method opened the connection itself. A JtsCon supplied
		// by the caller is wrapped but never closed here, so the caller keeps ownership of it.
		boolean JtsCloseConFlag = false;
		JPISRecoverVolBlock oBlockRecInfo = null;
		String message = null;
		String EncrKey = null;
		String strKeySize = "";
		
        // The same encoding is used for every JtsImgSrvr built below, whichever way the connection
        // is made.
        String ISEncoding = CImageServer.ISEncoding;
		try 
		{
			int JtsCode = 0;
			
			// Trimming happens before the length checks, so surrounding blanks do not count toward
			// the 34 and 35 character limits.
			if(VolumeName != null)
				VolumeName	= VolumeName.trim();
			if(VolBlockPath != null)
				VolBlockPath	= VolBlockPath.trim();																

			// At least one way to reach the transaction server is required: an open connection or
			// an address. When JNDI is enabled, neither one is actually used further down.
			if(JtsCon == null && JtsAddress == null)
	 		{ 
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT",
										"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message  = " CreateVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server. ";			
				throw new JPISException(-6001,message);
		 	}
			
			// The port range check runs even when a ready-made JtsCon is supplied and the port
			// will not be used.
			if(PortId < 0  ||  PortId > 65535)
	 		{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT",
										"Invalid PortId specified.",false,null);
				message  = " CreateVolume_MT : Invalid PortId : " + PortId + "specified";			
				throw new JPISException(-6001,message);
		 	}
			
			// A null cabinet name is rejected, but an empty one passes this check.
			if(cabinetName == null)	
			{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT",
										"Invalid cabinet name specified.",false,null);
				message  = " CreateVolume_MT : Invalid cabinetName : " + cabinetName + "specified";			
				throw new JPISException(-6001,message);
			}
			
			// Site numbers start at 1, so zero and negative values are rejected.
			if(HomeSite	<= 0) 
			{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT",
										"Invalid HomeSite Specified",false,null);
				message  = " CreateVolume_MT : Invalid HomeSite : " + HomeSite + "specified";		
				throw new JPISException(-6001,message);
			}

			// A null name is allowed here. It is resolved from the cabinet after the volume record
			// exists.
			if(VolumeName != null)
			{
				if(VolumeName.length() > 34)
				{
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
					}
					CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT",
											"Invalid VolumeName Specified",false,null);
					message  = " CreateVolume_MT : Invalid VolumeName : " + VolumeName + "specified";		
					throw new JPISException(-6001,message);
				}
			}
			
			// The allowed block size range is 1 to 2047 inclusive. For example, 2047 passes and
			// 2048 is rejected.
			if((VolBlockSize	<= 0) || (VolBlockSize >= 2048)) 
			{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT","Volume Block Size is beyond the limits. It should be greater than 0 and less than 2048",false,null);
				message  = " CreateVolume_MT : Invalid VolBlockSize : " + VolBlockSize + "specified";			
				throw new JPISException(-6001,message);
			}
			
			// Only 'A' and 'L' are accepted as replicate types, and the comparison is
			// case-sensitive.
			if ( (RepType != 'A') && (RepType != 'L'))
			{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT",
										"Invalid ReplicateType Specified",false,null);
				message  = " CreateVolume_MT : Invalid RepType : " + RepType + "specified";	
				throw new JPISException(-6001,message);
			}
													
			
			// Only uppercase 'Y' or 'N' are accepted. Lowercase values fail here.
			if (VolEncrFlag != 'Y' &&  VolEncrFlag != 'N')
	 		{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT",
										"Invalid EncryptionFlag Specified",false,null);
				message  = " CreateVolume_MT : Invalid EncryptionFlag : " + VolEncrFlag + "specified";							
				throw new JPISException(-6001,message);
		 	}
			
			// AES is used only when encryption is on and the caller gave no algorithm. With 'N',
			// PasswordAlgorithm is passed through as it came, including null.
			if(VolEncrFlag == 'Y')
			{
				if(PasswordAlgorithm == null)
				 	PasswordAlgorithm = "AES";
			}
			
			
			// This holder is checked before any connection is opened, so a missing output slot
			// never leaves a connection to clean up.
			if(NewVolumeId	== null) 	
			{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT",
										"Invalid Output Parameter For NewVolumeId:NULL specified",false,null);
				message  = " CreateVolume_MT :Invalid Output Parameter For NewVolumeId: " + NewVolumeId + "specified";							
				throw new JPISException(-6001,message);
			}

			JtsIsrvr = null;
			// With JNDI enabled, the provider settings from CImageServer decide where to connect,
			// and JtsCon, JtsAddress and PortId are ignored.
			if(CImageServer.IsJNDI) // Checks whether JNDI is enabled
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;	
				}
				catch(JtsException JtsExcep)
				{
					// The reference is cleared before rethrowing. JtsCloseConFlag is still false
					// at that point, so no handler will try to close it.
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId> . Cause  : CImageServer.IsJNDI is true -> "+JtsExcep+" Code: " + JtsCode);
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT",JtsExcep.errorMsg,false,null,JtsExcep);
					message  = " CreateVolume_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else
			{
				if(JtsCon == null)  // no connection given: connect by address and port
				{
					try
					{
					    JtsIsrvr = new JtsImgSrvr(ISEncoding);
						// Connecting by address and port is the only branch that uses PortId.
						JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0); 
						JtsCloseConFlag = true;	
					}
					catch(JtsException JtsExcep)
					{
						JtsIsrvr = null;
						JtsCode = JtsExcep.getErrorCode();
						
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId> . Cause  : CImageServer.IsJNDI is false -> "+JtsExcep+" Code: " + JtsCode);
						}
						
						CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT",JtsExcep.errorMsg,false,null,JtsExcep);
						message  = " CreateVolume_MT : " + JtsExcep.errorMsg;
						throw new JPISException(JtsCode,message);
					}
				}
				else
					JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}
			//====NGOISCheckSite==
			oRemoteSiteAdd = new JPDBString();
			oRemotePortId = new JPDBShort();
			oSQLStat = new JPDBInteger();
		    try
			{
				JtsIsrvr.NGOISCheckSite(cabinetName, HomeSite, oRemoteSiteAdd, oRemotePortId, oSQLStat);
		        
				// A non-zero SQL status is a failure even though no exception was thrown. The same
				// rule applies to every later server call in this method.
				if(oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,
		    									false, null);	
					message = " CreateVolume_MT : " + oSQLStat.errorMsg;
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISCheckSite failure. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
					}
					// Every early exit after this point closes the connection only if this method
					// opened it. Keep this pattern on any new exit path.
					if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch(JtsException JtsExcep)
			{
				JtsCode = JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT",JtsExcep.errorMsg,false,null,JtsExcep);
				message = " CreateVolume_MT : " + JtsExcep.errorMsg;			
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT, JtsIsrvr.NGOISCheckSite failure . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId> . Cause  -> "+JtsExcep+" Code: " + JtsCode);
				}
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}
			
			// No path given: use the first label found on the SMS
			if(VolBlockPath == null)
			{
				// Both the label count and the label list are filled by ISGetSMSLabels.
				JPDBShort NoOfLabels = new JPDBShort(); //To hold number of labels
				CSMSRqstr hRemoteSMS = new CSMSRqstr();
				try
				{
					// The SMS session is opened only so the labels can be read. It is closed again
					// on both the success path and the failure path below.
					CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS, oRemoteSiteAdd.value, oRemotePortId.value, false, null);
				}
				catch(JPISException e)
				{
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					
					throw e;
				}
                Vector SMSLabelsList = new Vector();
				try
				{
                    CPISIOInterface.ISGetSMSLabels(HomeSite,oRemoteSiteAdd.value, oRemotePortId.value, NoOfLabels, SMSLabelsList);
				}
				catch(JPISException ISExcep)
				{
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					 // On a label-read failure, the transaction connection is closed before the
					 // SMS session is disconnected.
					 CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

					 throw ISExcep;
				}
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false,null);
					// If the SMS has no labels, no default path can be formed, so the call fails
					// with -6023.
					if(NoOfLabels.value	== 0)
					{
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . NoOfLabels.value = 0 . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
						}
						CPISGeneral.ErrorLog_MT(3,-6023,"CreateVolume_MT",
												"No labels found on SMS.",false,null);
						message  = " CreateVolume_MT : No labels found on SMS. ";	
						if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
						throw new JPISException(-6023,message);
					} 
					// Only the first label returned is used. For example, a label "VOL1" becomes
					// the path "SMS:VOL1". The length and prefix checks in the else branch are not
					// applied to this derived path.
					VolBlockPath = "SMS:" + ((SMSVolumeInfo)SMSLabelsList.elementAt( 0 )).label;
			}
			else if((VolBlockPath.length() > 35) || (VolBlockPath.length() <= 4)||(!VolBlockPath.substring(0,4).equalsIgnoreCase("SMS:") ))
			{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . Invalid VolBlockPath Specified. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT",
										"Invalid VolBlockPath Specified",false,null);
				message  = " CreateVolume_MT : Invalid VolBlockPath Specified ";									
				if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
				throw new JPISException(-6001,message);
			}
			
			if (VolEncrFlag == 'Y')
			{
			    
			    //Read the KeySize value from the INI file.
			    int keySize = 256;
			    // The key size defaults to 256 bits. A non-empty KeySize entry in the INI replaces
			    // it. A non-numeric entry, or a size the algorithm rejects, throws an exception
			    // that the general handler at the end reports with code -1000.
			    strKeySize = CImageServer.readIniForSMS("KeySize");
			    if(!strKeySize.isEmpty())
			        keySize = Integer.parseInt(strKeySize);
			    
			    // An unknown algorithm name makes getInstance throw. That also ends in the general
			    // handler with code -1000.
			    KeyGenerator kgen = KeyGenerator.getInstance(PasswordAlgorithm);
			    kgen.init(keySize);
			    SecretKey key = kgen.generateKey();
			    // The raw key bytes are encoded to text so they can be sent with the create
			    // request. EncrKey stays null when encryption is off.
			    EncrKey = EncodeImage.encodeImageData(key.getEncoded()).toString();
			}

			try
			{
				// Fresh holders are used so no status or output from the site check carries into
				// this call.
				oSQLStat = new JPDBInteger();
			    HomeAdd = new JPDBString();
				HomePort = new JPDBShort();
				oSMSType = new JPDBShort();
				
				// On success, this call assigns NewVolumeId and returns the home address, home
				// port and SMS type. The storage creation below needs all of them.
				JtsIsrvr.NGOISCreateVolume(cabinetName,HomeSite,VolumeName,VolBlockSize,VolBlockPath, RepType,NewVolumeId,HomeAdd,HomePort,oSQLStat,oSMSType,VolEncrFlag,PasswordAlgorithm,EncrKey);
		        
		        if(oSQLStat.value	!= 0)
		        {
		        	if(CImageServer.IsDebugLogEnabled)
					{
		        		CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISCreateVolume failed. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
					}
		        	CPISGeneral.ErrorLog_MT(2, oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,
										false, null);
					message = " CreateVolume_MT : " + oSQLStat.errorMsg;
					
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);
		        }
			}
			catch(JtsException Excep)
			{
				JtsCode = Excep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISCreateVolume failed. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId> . Cause  : "+Excep);
				}
			    CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT",Excep.errorMsg,false,null,Excep);
				message  = " CreateVolume_MT : " + Excep.errorMsg;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}
			
			// The recovery block is built only after the database record exists, because it needs
			// the final volume name.
			oBlockRecInfo = new JPISRecoverVolBlock();
			
			//if the volumename is not specified in the input, we have to take it from the cabinet.
			if(VolumeName == null || VolumeName.isEmpty())
			{
				JPDBShort oHomeSite = new JPDBShort();	
				JPDBString oSiteName = new JPDBString();
				JPDBString oVolumeName = new JPDBString();
				JPDBShort oVolBlockSize = new JPDBShort();
				JPDBChar oRepType = new JPDBChar();
				JPDBString oVolBlockPath = new JPDBString();
				JPDBChar oVolEncrFlag = new JPDBChar();
				JPDBString oEncrKey = new JPDBString();
				JPDBString oSecretWordAlgorithm = new JPDBString();

				try
				{
					// The other attributes read here are discarded. Only the volume name is taken
					// from this call.
					JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, NewVolumeId.value, oHomeSite, oSiteName, oVolumeName, oVolBlockSize, oRepType, oVolBlockPath, oSQLStat, oVolEncrFlag, oSecretWordAlgorithm, oEncrKey);
			        
					if(oSQLStat.value != 0)
					{
			        	if(CImageServer.IsDebugLogEnabled)
						{
			        		CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISGetVolumeAttributes failed. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
						}
			        	CPISGeneral.ErrorLog_MT(2, oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,
												false, null);
						message = " CreateVolume_MT : " + oSQLStat.errorMsg;
						
						if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value,message);
					}
					VolumeName = oVolumeName.value;
				}
				catch(JtsException Excep)
				{
					JtsCode = Excep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISGetVolumeAttributes failed. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>. Cause : "+Excep + "Code: " + JtsCode);
					}
				    CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT",Excep.errorMsg,false,null,Excep);
					message  = " CreateVolume_MT : " + Excep.errorMsg;
					if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode,message);
				}
			}
			
			//Creating the structure.
			oBlockRecInfo.m_sHomeSite = HomeSite;
			oBlockRecInfo.m_strDefVolumePath = VolBlockPath;
			oBlockRecInfo.m_strVolumeName = VolumeName;
			oBlockRecInfo.m_sVolBlockSize = VolBlockSize;
			oBlockRecInfo.m_cReplicateType = RepType;
			oBlockRecInfo.m_strVolBlockPath = VolBlockPath;
			 
			try
			{
			    // Physical storage is created only after the database record exists. The final 'N'
			    // is passed as given.
			    CPISIOInterface.ISCreateVolume_MT(oBlockRecInfo, NewVolumeId.value, HomeAdd.value, HomePort.value,
												version, cabinetName, oSMSType.value,JtsIsrvr,'N');
			}
			catch(JPISException ISExcep)
			{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . CPISIOInterface.ISCreateVolume_MT failed. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>  Cause : "+ISExcep);
				}
			    CPISGeneral.ErrorLog_MT(1, ISExcep.m_nError,"CreateVolume_MT/ISCreateVolume_MT",ISExcep.m_strMsg,
						false, null,ISExcep);
				
				// Storage creation failed: delete the volume record again.
				try
				{
					JtsIsrvr.NGOISDeleteVolumeFromDB(cabinetName, NewVolumeId.value, oSQLStat);
					if(oSQLStat.value != 0)
					{
						if(CImageServer.IsDebugLogEnabled)
						{
				        	CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . CPISIOInterface.ISCreateVolume_MT and JtsIsrvr.NGOISDeleteVolumeFromDB failed. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
						}
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,false, null);
						message = " CreateVolume_MT : " + oSQLStat.errorMsg;
						if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value,message);
					}
				}
				catch(JtsException Excep)
				{
					JtsCode = Excep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . CPISIOInterface.ISCreateVolume_MT and JtsIsrvr.NGOISDeleteVolumeFromDB failed. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>  Cause : "+ Excep + "Code: " + JtsCode);
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT",Excep.errorMsg,false,null,Excep);
					message  = " CreateVolume_MT : " + Excep.errorMsg;
					if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();	
					throw new JPISException(JtsCode,message);
				}
				// This line is reached only after a successful delete. The original storage
				// exception is rethrown, not a new one.
				if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();	
				throw ISExcep;
			}
				
			//try to finalize the volume.
			try
			{
				JtsIsrvr.NGOISFinaliseVolume(cabinetName, NewVolumeId.value, oSQLStat);
				if(oSQLStat.value != 0)
				{
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISFinaliseVolume failed. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
					}
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,false, null);
					message = " CreateVolume_MT : " + oSQLStat.errorMsg;
					if(JtsCloseConFlag)	JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch(JtsException Excep)
			{
				JtsCode = Excep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISFinaliseVolume failed. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId> . Cause : "+ Excep + "Code: " + JtsCode);
				}
			    CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT",Excep.errorMsg,false, null,Excep);
				message  = " CreateVolume_MT : " + Excep.errorMsg;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}
			// On success, a connection is closed only if it was opened here. The caller's JtsCon
			// stays open.
			if(JtsCloseConFlag)
	 			JtsIsrvr.NGOCloseConnection();
	 		return;
		}
		catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode,"CreateVolume_MT/Exception",e.getMessage(),
								false, null,e);
			message = "CreateVolume_MT/Exception : " + e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode,"CreateVolume_MT/Error",er.getMessage(),
								false, null,er);
			message = "CreateVolume_MT/Error : " + er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	} //CreateVolume_MT() Fn.


	/**
	 * This method creates a volume in two phases. First it adds the database entry, then it builds
	 * the storage block, and then it finalises the entry. If the storage phase fails, the database
	 * entry is removed. The method is synchronized on the class, so only one volume is created at
	 * a time. NewVolumeId receives the new id. Every failure surfaces as a JPISException.
	 */
	public static synchronized void CreateVolume_MT(JtsConnection JtsCon, String JtsAddress, short
													PortId, String cabinetName,
	   short HomeSite, String VolumeName, short VolBlockSize, String VolBlockPath, char RepType, char VolEncrFlag,
	   String PasswordAlgorithm,String VolEncrServiceClass,
	   JPDBShort NewVolumeId) throws JPISException
	{
		// This value is not read anywhere in the method.
		int RemoteVolBlockId = 0;
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        String EncrKey = null;
        
		try
		{
		         // Inputs are trimmed before validation, so the length limits and the empty-string
		         // tests all apply to the trimmed values.
		         if(VolumeName != null)
			         VolumeName = VolumeName.trim();
		         if(VolBlockPath != null)
			         VolBlockPath = VolBlockPath.trim();
			 if(VolEncrServiceClass != null)
				 VolEncrServiceClass = VolEncrServiceClass.trim();

			// At least one way to reach the transaction server must be given. Either a pooled
			// connection or an address is enough.
			if((JtsCon == null) && (JtsAddress == null))
			{
			        if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
			    CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT",
					"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
					false,null);
			    message = " CreateVolume_MT : Invalid Socket Handle or "+
				            "Connection parameters to connect to Transaction Server. ";
			    throw new JPISException(-6001, message);
			} // end of if pointing to Dummy Socket handle.
			// PortId is a short, so it is never above 65535. In practice this check only rejects
			// negative values.
			if(PortId < 0 || PortId > 65535){
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
			    CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT",
					       "Invalid PortId specified.",false,null);
			    message = " CreateVolume_MT : Invalid PortId : " + PortId + "specified";
			    throw new JPISException(-6001, message);
			} // end of if pointing to invalid port specified.
			if(cabinetName == null){
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
			    CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT",
					       "Invalid cabinet name specified.",false,null);
			    message = " CreateVolume_MT : Invalid cabinetName : " + cabinetName + "specified";
			    throw new JPISException(-6001, message);
			} // end of if pointing to invalid cabinet name specified.
			if(HomeSite <= 0)
			{
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
			    CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT","Invalid HomeSite Specified",
					false,null);
			    message = " CreateVolume_MT : Invalid HomeSite : " + HomeSite + "specified";
			    throw new JPISException(-6001, message);

			}// end of if Invalid home site specified.
			// Names are trimmed before this check, so the 34-character limit applies to the
			// trimmed text. A null or empty name passes and is named by the server later.
			if(VolumeName != null && VolumeName.length() > 34)
			{
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
			    CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT","Invalid VolumeName Specified",
						false,null);
			    message = " CreateVolume_MT : Invalid VolumeName : " + VolumeName+"specified" ;
			    throw new JPISException(-6001, message);
			} // end of if Invalid VolName is Specified.
			// The block size must be between 1 and 2047 inclusive.
			if(VolBlockSize <= 0 || VolBlockSize >= 2048)
			{
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
				CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT",
						"Volume Block Size is beyond the limits. It should be "
			                        +"greater than 0 and less than 2048",false,null);
				message = " CreateVolume_MT : Invalid VolBlockSize : " + VolBlockSize+"specified";
				throw new JPISException(-6001, message);
			}// end of valid volume block size specified.
			// The replication type must be exactly 'A' or 'L' in upper case. Lower-case letters
			// are rejected.
			if(RepType != 'A' && RepType != 'L')
			{
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
				CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT","Invalid ReplicateType Specified",
						false,null);
				message = " CreateVolume_MT : Invalid RepType : " + RepType+"specified";
				throw new JPISException(-6001, message);
			}// end of valid Replicate Type specified.
			// The encryption flag is case sensitive and must be exactly 'Y' or 'N'.
			if(VolEncrFlag != 'Y' && VolEncrFlag != 'N')
			{
				// Invalid Encryption flag specified.
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
				CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT",
						"Invalid EncryptionFlag Specified",false,null);
				message = " CreateVolume_MT : Invalid EncryptionFlag : "
						+ VolEncrFlag+"specified";
				throw new JPISException(-6001, message);
			}
			// Built-in encryption defaults to AES when no algorithm is named. When the flag is
			// 'N', the algorithm is passed through unchanged, even if it is null.
			if(VolEncrFlag == 'Y'&& PasswordAlgorithm == null)
			{
			    PasswordAlgorithm = "AES";
			} 
		    // A custom encryption class must be loadable by name before anything is written. This
		    // stops a volume from being created whose encryption service cannot be found later. An
		    // empty class name means built-in encryption is used.
		    if(VolEncrFlag == 'Y'&& VolEncrServiceClass!=null && !"".equals(VolEncrServiceClass))
		    {
			    try
			    {
			        // Verify the Class for Custom Encryption
			        Class customEncryClass  = Class.forName(VolEncrServiceClass);
			        if(customEncryClass == null)
			        {
			            // Invalid Encryption Service for custom Encryption.
			            if(CImageServer.IsDebugLogEnabled  == true)
				                            CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
								    +"<JtsCon>" +JtsCon +" </JtsCon>"
								    +" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
								    +"<HomeSite>" +HomeSite+"</HomeSite>"
								    +" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                            +"Volume Details : "
							            +"<VolumeName> " +VolumeName +" </VolumeName> "
							            +"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "  
							            +"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "  
							            +"<RepType>" +RepType+"</RepType> "  
							            +"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							            +"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							            +" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>"
							            +" . Cause: Custom Encryption class is null");

				    CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT",
						"Encryption Service Class not found.",
				    		false,null);
				    message ="CreateVolume_MT : Encryption Service Class not found.";
				    throw new JPISException(-6001, message);
			        }
			    }
			    catch(ClassNotFoundException cnfe)
			    {
			        if(CImageServer.IsDebugLogEnabled  == true)
			                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
						    +"<JtsCon>" +JtsCon +" </JtsCon>"
							    +" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							    +"<HomeSite>" +HomeSite+"</HomeSite>"
							    +" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                    +"Volume Details : "
							    +"<VolumeName> " +VolumeName +" </VolumeName> "
							    +"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "  
							    +"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "  
							    +"<RepType>" +RepType+"</RepType> "  
							    +"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							    +"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							    +" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>"
							    +". Exception : "+cnfe);
				        CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT",
					    "Encryption Service Class not found.",
					    false,null,cnfe);
				    message ="CreateVolume_MT : Encryption Service Class not found.";
				    throw new JPISException(-6001, message);
			    }
		    }			
			// NewVolumeId is an output holder for the id the server assigns. It is checked before
			// connecting, because the create call and every later step read NewVolumeId.value.
			if(NewVolumeId == null)
			{
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
				CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT",
					"Invalid Output Parameter For NewVolumeId:NULL specified",
					false,null);
				message = " CreateVolume_MT :Invalid Output Parameter For NewVolumeId: "
					+ NewVolumeId+"specified";
				throw new JPISException(-6001, message);
			}// end of if invalid NewVolumeId output parameter specified.
			// The connection mode is chosen in this order: JNDI first, then a direct socket when
			// no pooled connection is given, and otherwise the caller's pooled connection.
			// JtsCloseConFlag is set only in the first two modes, because only there does this
			// method own the connection.
			if(CImageServer.IsJNDI) // if using JNDI mode to do the transaction
			{
				try{
				    JtsIsrvr = new JtsImgSrvr(ISEncoding);
				    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
				    JtsCloseConFlag =true;

				}catch(JtsException JtsExcep){
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled  == true)
		                                CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>"
							+" . Cause  : CImageServer.IsJNDI is true -> "
							+ JtsExcep+" Code: "+JtsCode);
					CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT",
						     JtsExcep.errorMsg, false, null, JtsExcep);
					message = " CreateVolume_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else if(JtsCon == null) // if using non-pooling mode to do the transaction
			{
				try{
				    JtsIsrvr = new JtsImgSrvr(ISEncoding);
					// JtsAddress and PortId are used only in this mode. The earlier check
					// guarantees that JtsAddress is non-null whenever JtsCon is null.
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
				    JtsCloseConFlag =true;
				}catch(JtsException JtsExcep){
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled  == true)
		                                CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT , JtsIsrvr.NGOConnectToServer failure."
			                                +" Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>"
							+" . Cause  : CImageServer.IsJNDI is false -> "
							+ JtsExcep+" Code: "+JtsCode);
					CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT",
						     JtsExcep.errorMsg, false, null, JtsExcep);
					message = " CreateVolume_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else // if using pooling mode to do the transaction
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			// These holders receive the remote site address, the port and the SQL status from the
			// site check.
			JPDBString oRemoteSiteAdd = new JPDBString();
			JPDBShort oRemotePortId = new JPDBShort();
			JPDBInteger oSQLStat = new JPDBInteger();
			try
			{
				// The check confirms that the home site exists, and it returns the site's storage
				// manager address and port, which the path lookup and the create call rely on.
				JtsIsrvr.NGOISCheckSite(cabinetName,
						HomeSite, oRemoteSiteAdd,
						oRemotePortId,
						oSQLStat);
				if(oSQLStat.value != 0)
				{
					if(CImageServer.IsDebugLogEnabled  == true)
		                                CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT, "
							+"JtsIsrvr.NGOISCheckSite failure . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
				    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,"CreateVolume_MT",
						     oSQLStat.errorMsg, false, null);
				    message = " CreateVolume_MT : " + oSQLStat.errorMsg;
					// Even when this check fails, the error is thrown only after any connection
					// this method opened has been closed.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}
			}
			catch(JtsException JtsExcep){
				int JtsCode = JtsExcep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled  == true)
                                      CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
					    +"<JtsCon>" +JtsCon +" </JtsCon>"
					    +" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
					    +"<HomeSite>" +HomeSite+"</HomeSite>"
					    +" .After NGOISCreateVolume_Input call , inside CreateVolume_MT, "
					    +"JtsIsrvr.NGOISCheckSite failure . "
			                    +"Volume Details : "
						+"<VolumeName> " +VolumeName +" </VolumeName> " 
					    +"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
					    +"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
					    +"<RepType>" +RepType+"</RepType> "
					    +"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
					    +"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
					    +" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>"
					    +" . Cause -> " + JtsExcep+" Code: "+JtsCode);
				CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT",
					     JtsExcep.errorMsg, false, null, JtsExcep);
					message = " CreateVolume_MT : " + JtsExcep.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
			}

			// With no path given, the first label reported by the storage manager of the home site
			// is used. The address and port for that lookup come from NGOISCheckSite, so the site
			// check must run before this step.
			if(VolBlockPath == null)
			{
				CSMSRqstr hRemoteSMS = new CSMSRqstr();
				try{
					CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,
						oRemoteSiteAdd.value, oRemotePortId.value,
						false, null);
				}catch(JPISException e){
					if(JtsCloseConFlag == true){	
						JtsIsrvr.NGOCloseConnection();
					}
					throw e;
				}
				JPDBShort NoOfLabels = new JPDBShort();
				Vector SMSLabelsList = new Vector();
				try{
					CPISIOInterface.ISGetSMSLabels(HomeSite,
						oRemoteSiteAdd.value,
						oRemotePortId.value, NoOfLabels,
						SMSLabelsList);
				}catch(JPISException ISExcep){
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					// The remote storage manager session is closed on both the error path and the
					// success path, so no session is left open.
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(
						hRemoteSMS,false,null);
					throw ISExcep;
				}
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
						false, null);
				if(NoOfLabels.value == 0)
				{
					if(CImageServer.IsDebugLogEnabled  == true)
	                                CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
	                                    +"<JtsCon>" +JtsCon +" </JtsCon>"
	                                    +" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
	                                    +"<HomeSite>" +HomeSite+"</HomeSite>"
	                                    +" . NoOfLabels.value = 0 . "
	                                    +"Volume Details : "
					    +"<VolumeName> " +VolumeName +" </VolumeName> " 
	                                    +"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
	                                    +"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
	                                    +"<RepType>" +RepType+"</RepType> "
	                                    +"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
	                                    +"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
	                                    +" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
                    CPISGeneral.ErrorLog_MT(3, -6023,"CreateVolume_MT",
						"No labels found on SMS.", false,null);
						
						
						message = " CreateVolume_MT : No labels found on SMS. ";
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(-6023, message);
				} // end of if no labels.
				// Only the first label is taken. The zero-label check above ensures that
				// elementAt(0) exists.
				VolBlockPath = "SMS:"+((SMSVolumeInfo)SMSLabelsList.elementAt(0)).label;							
			}// end of VolBlockPath is null.
			else if(VolBlockPath.length() > 35 || VolBlockPath.length() <= 4
						|| !VolBlockPath.substring(0,4).equalsIgnoreCase("SMS:"))
			{
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" . Invalid VolBlockPath Specified. "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
					CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT",
							"Invalid VolBlockPath Specified",false,null);
					message =" CreateVolume_MT : Invalid VolBlockPath Specified ";
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(-6001, message);
			}
				
			if(VolEncrFlag == 'Y'&& (VolEncrServiceClass == null || "".equals(VolEncrServiceClass)))
			{
                                // A key is generated only for built-in encryption.
                                // PasswordAlgorithm was defaulted to "AES" earlier when it was
                                // missing, so it is never null here. An algorithm name the JCE
                                // does not know raises an exception, which the outer handler
                                // reports as -1000.
                                KeyGenerator kgen = KeyGenerator.getInstance(PasswordAlgorithm);  
			        // The 256-bit key size is fixed whatever the algorithm. If the algorithm does
			        // not accept that size, init throws and the volume is not created.
			        int keySize = 256; // Key size of 256 bits.

				kgen.init(keySize);
				SecretKey key = kgen.generateKey();
				// The raw key bytes are encoded into a string, because the server call takes the
				// key as text.
				EncrKey = EncodeImage.encodeImageData(key.getEncoded()).toString();
			}
			// A fresh status holder is used, so the result of the site check cannot be mistaken
			// for the result of the create call.
			oSQLStat = new JPDBInteger();
			JPDBString HomeAdd = new JPDBString();
			JPDBShort HomePort = new JPDBShort(); 
			JPDBShort oSMSType = new JPDBShort();
			try
			{
				// EncrKey is null unless a built-in key was generated above. With a custom service
				// class, or with encryption off, the server gets no key from here. On success,
				// NewVolumeId, HomeAdd, HomePort and oSMSType are filled for the storage step.
				JtsIsrvr.NGOISCreateVolume( cabinetName, HomeSite, VolumeName,
								VolBlockSize, VolBlockPath, 
								RepType, NewVolumeId, HomeAdd, 
								HomePort, oSQLStat,oSMSType, VolEncrFlag, PasswordAlgorithm, EncrKey , VolEncrServiceClass);
				if(oSQLStat.value != 0)
				{
					if(CImageServer.IsDebugLogEnabled  == true)
		                                CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
			                                     +"<JtsCon>" +JtsCon +" </JtsCon>"
					                     +" <JtsAddress> "+JtsAddress+" </JtsAddress>" 
							     +" <PortId> " +PortId +" </PortId>. "
					                     +"<HomeSite>" +HomeSite+"</HomeSite>"
							     +" . JtsIsrvr.NGOISCreateVolume failed. "
			                                     +"Volume Details : "
						 	     +"<VolumeName> " +VolumeName +" </VolumeName> " 
							     +"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							     +"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							     +"<RepType>" +RepType+"</RepType> "
							     +"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							     +"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							     +" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
						"CreateVolume_MT", oSQLStat.errorMsg,
						false, null);
					message = " CreateVolume_MT : " + oSQLStat.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}
			}
			catch(JtsException Excep){
				int JtsCode = Excep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" . JtsIsrvr.NGOISCreateVolume failed. "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>"
							+" . Cause  : " + Excep+" Code : "+JtsCode);
						CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT", 
							Excep.errorMsg,	false, null, Excep);
						message = " CreateVolume_MT : " + Excep.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
			}
			// These output holders exist only for the attribute read-back. Only the volume name
			// taken from them is used afterwards.
			JPISRecoverVolBlock oBlockRecInfo = 
						new JPISRecoverVolBlock();
			JPDBString oSiteName= new JPDBString();
			JPDBShort oHomeSite= new JPDBShort();
			JPDBString oVolumeName= new JPDBString();
			JPDBShort oVolBlockSize= new JPDBShort();
			JPDBChar oRepType = new JPDBChar();
			JPDBString oVolBlockPath= new JPDBString();
			JPDBChar oVolEncrFlag= new JPDBChar();
			JPDBString oEncrKey= new JPDBString();
			JPDBString oPasswordAlgorithm= new JPDBString();
			JPDBString oVolEncrServiceClass= new JPDBString();
			// An empty or missing name lets the server pick one. The chosen name is read back so
			// that the storage block record carries the real name and not null.
			if(VolumeName==null || "".equals(VolumeName))
			{
				// No volume name given: read back the name assigned on creation.
				try
				{
					JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,
								NewVolumeId.value, 
								oHomeSite, 
								oSiteName, 
								oVolumeName, 
								oVolBlockSize, 
								oRepType, 
								oVolBlockPath, 
								oSQLStat,
								oVolEncrFlag,
								oPasswordAlgorithm, 
								oEncrKey,
								oVolEncrServiceClass
								);

					if(oSQLStat.value != 0)
					{
						if(CImageServer.IsDebugLogEnabled  == true)
		                                CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
								+"<JtsCon>" +JtsCon +" </JtsCon>"
								+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
								+"<HomeSite>" +HomeSite+"</HomeSite>"
								+" . JtsIsrvr.NGOISGetVolumeAttributes failed. "
			                                        +"Volume Details : "
						 		+"<VolumeName> " +VolumeName +" </VolumeName> " 
								+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
								+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
								+"<RepType>" +RepType+"</RepType> "
								+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
								+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
								+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
							"CreateVolume_MT", oSQLStat.errorMsg,
							false, null);
						message = " CreateVolume_MT : " + oSQLStat.errorMsg;
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value,
								message);
					}
					else
						VolumeName=oVolumeName.value;
				}
				catch(JtsException Excep){
					int JtsCode = Excep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled  == true)
		                                CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" . JtsIsrvr.NGOISGetVolumeAttributes failed. "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>"
							+". Cause : " + Excep+
				                    	   "Code: "+JtsCode);
					CPISGeneral.ErrorLog_MT(5, JtsCode,
						"CreateVolume_MT",Excep.errorMsg,
						false, null, Excep);
					message = " CreateVolume_MT : " + Excep.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
				}
			}
			// The same path goes into both the default path and the block path of the recovery
			// record.
			oBlockRecInfo.m_sHomeSite = HomeSite;
			oBlockRecInfo.m_strDefVolumePath = VolBlockPath;
	
			oBlockRecInfo.m_strVolumeName = VolumeName;
			oBlockRecInfo.m_sVolBlockSize = VolBlockSize;
			oBlockRecInfo.m_cReplicateType = RepType;
			oBlockRecInfo.m_strVolBlockPath = VolBlockPath;
			// These are the version string and format flag handed to the storage layer for a new
			// volume. Every volume created here gets the same pair.
			String Version = "4.0";
			char oneFormat = 'N';
			try
			{
				CPISIOInterface.ISCreateVolume_MT(oBlockRecInfo,
					NewVolumeId.value, HomeAdd.value, 
					HomePort.value, Version, cabinetName,
					oSMSType.value, JtsIsrvr, oneFormat);
			}
			catch(JPISException ISExcep)
			{
				// Roll back the database entry of the volume that could not be created.
				CPISGeneral.ErrorLog_MT(1, ISExcep.m_nError, 
					"CreateVolume_MT/ISCreateVolume_MT",
					ISExcep.m_strMsg, false, null, ISExcep);
				try
				{
					// This cleans up the row that NGOISCreateVolume added, using the id it
					// returned in NewVolumeId. If the cleanup fails, its own error is thrown in
					// place of the original storage error.
					JtsIsrvr.NGOISDeleteVolumeFromDB(cabinetName,
							NewVolumeId.value, oSQLStat);
					if(oSQLStat.value != 0)
					{
						if(CImageServer.IsDebugLogEnabled  == true)
		                                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							      +"<JtsCon>" +JtsCon +" </JtsCon>"
							      +" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							      +"<HomeSite>" +HomeSite+"</HomeSite>"
							      +" . CPISIOInterface.ISCreateVolume_MT and "
							      +"JtsIsrvr.NGOISDeleteVolumeFromDB failed. "
			                                      +"Volume Details : "
						 	      +"<VolumeName> " +VolumeName +" </VolumeName> " 
							      +"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							      +"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							      +"<RepType>" +RepType+"</RepType> "
							      +"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							      +"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							      +" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
							"CreateVolume_MT", 
							oSQLStat.errorMsg,
							false, null);
						message = " CreateVolume_MT : " +
							oSQLStat.errorMsg;
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value, message);
					}
				}catch(JtsException Excep){
					int JtsCode = Excep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled  == true)
		                                CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" . CPISIOInterface.ISCreateVolume_MT and "
							+"JtsIsrvr.NGOISDeleteVolumeFromDB failed. "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>"
							+"  Cause : " + Excep+ 
					               "Code: "+JtsCode);
						CPISGeneral.ErrorLog_MT(5, JtsCode,
						"CreateVolume_MT", Excep.errorMsg,
						false, null, Excep);
					message = " CreateVolume_MT : " + Excep.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
				}
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				// The cleanup succeeded, so the caller gets the original storage error rather than
				// a cleanup error.
				throw ISExcep;
			}
			try
			{
				// Finalising is the last database step. It runs only after the storage block was
				// created, so a failure here leaves both the row and the block in place.
				JtsIsrvr.NGOISFinaliseVolume(cabinetName,
						NewVolumeId.value,oSQLStat);
				if(oSQLStat.value != 0)
				{
					if(CImageServer.IsDebugLogEnabled  == true)
		                            CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" . JtsIsrvr.NGOISFinaliseVolume failed. "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
						"CreateVolume_MT", oSQLStat.errorMsg,
						false, null);
					message = " CreateVolume_MT : " +oSQLStat.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,
								message);
				}
			}catch(JtsException Excep){
				int JtsCode = Excep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
						+"<JtsCon>" +JtsCon +" </JtsCon>"
						+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
						+"<HomeSite>" +HomeSite+"</HomeSite>"
						+" . JtsIsrvr.NGOISFinaliseVolume failed. "
			                        +"Volume Details : "
						+"<VolumeName> " +VolumeName +" </VolumeName> " 
						+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
						+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
						+"<RepType>" +RepType+"</RepType> "
						+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
						+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
						+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>"
						+" . Cause : " + Excep + 
		                                "Code: "+JtsCode);
						CPISGeneral.ErrorLog_MT(5, JtsCode,
							"CreateVolume_MT", Excep.errorMsg, 
							false, null, Excep);
					message = " CreateVolume_MT : " + Excep.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
			}
			// This is the normal exit. An owned connection is closed only after finalisation has
			// succeeded.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			return;
		}
		catch(Exception e)
		{
			// Any exception reaching this handler is logged and rethrown as a JPISException with
			// code -1000, so callers see one error type whatever the cause.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode,
				"CreateVolume_MT/Exception", e.getMessage(), 
				false, null, e);
			message = "CreateVolume_MT/Exception : " + e.getMessage();
			// Only connections this method opened itself are closed here. A pooled connection
			// passed in as JtsCon belongs to the caller and is left open.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}
		catch(Error er)
		{
			// Errors such as an out-of-memory condition are also turned into code -1000 so the
			// caller gets a JPISException.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode,
				"CreateVolume_MT/Error", er.getMessage(),
				false, null, er);
			message = "CreateVolume_MT/Error : " + er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}
	}


	/**
	 * Volume-creation transaction for the image server. It implements the error and constant
	 * interfaces so their members can be used without qualification.
	 */
	
	/*
	 * Validates the volume parameters, connects to the transaction server,
	 * resolves the block path from the SMS labels when none is given, creates
	 * the volume and finalises it. If the volume cannot be created on the SMS,
	 * its database record is deleted again.
	 */
	public static synchronized void CreateVolume_MT ( 
			JtsConnection JtsCon, String JtsAddress,short PortId ,
				String cabinetName,short HomeSite,
				String VolumeName,short VolBlockSize,
				String VolBlockPath,char RepType,
				char VolEncrFlag,String PasswordAlgorithm,String VolEncrServiceClass,JPDBShort NewVolumeId,String oneDocPerPNFile )
	throws JPISException
	{
			CSMSRqstr	hRemoteSMS;
			JPDBShort		NoOfLabels;
			int			RemoteVolBlockId = 0;
			JtsImgSrvr JtsIsrvr = null;
			boolean JtsCloseConFlag=false;
			Vector		SMSLabelsList;
			String message=null;
	
			String ISEncoding = CImageServer.ISEncoding ;
			String EncrKey = null;
	
		try {
		
			if(VolumeName != null){
				VolumeName=VolumeName.trim();
			}
			
			if(VolBlockPath != null){
				VolBlockPath=VolBlockPath.trim();
			}
			if(VolEncrServiceClass != null){
				VolEncrServiceClass=VolEncrServiceClass.trim();
			}
			
			// At least one way to reach the transaction server is required: either an open
			// connection or an address to connect to.
			if ( JtsCon == null && JtsAddress == null) {
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message=" CreateVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server. ";
				throw new JPISException(-6001 ,message);
			}
			// A negative port is rejected. The value is a short, so it cannot exceed 32767.
			if ( PortId < 0 || PortId > 65535 ) {
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
						"Invalid PortId specified.", false, null);
				message=" CreateVolume_MT : Invalid PortId : " + PortId + "specified";
				throw new JPISException(-6001 , message);
			}
			if ( cabinetName == null ) {
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
						"Invalid cabinet name specified.", false, null);
				message=" CreateVolume_MT : Invalid cabinetName : " + cabinetName + "specified";
				throw new JPISException(-6001 , message);
			}
			// Site ids start at 1; zero and negative values are rejected.
			if ( HomeSite <= 0 ) {
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
						"Invalid HomeSite Specified", false, null);
				message=" CreateVolume_MT : Invalid HomeSite : " + HomeSite +"specified";
				throw new JPISException(-6001 , message);
			}
			// A null or empty name is allowed, and the server then assigns one, which is read back
			// further down. A given name is trimmed first and may then be at most 34 characters.
			if ( VolumeName != null && VolumeName.length() > 34){
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
						"Invalid VolumeName Specified", false, null);
				message=" CreateVolume_MT : Invalid VolumeName : " + VolumeName+ "specified";
				throw new JPISException(-6001, message);
			}
			// The accepted block size is 1 through 2047 inclusive.
			if ( VolBlockSize <=0 || VolBlockSize >= 2048) {
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
						"Volume Block Size is beyond the limits. It should be greater than 0 and less than 2048", false, null);
				message=" CreateVolume_MT : Invalid VolBlockSize : " + VolBlockSize+ "specified";
				throw new JPISException(-6001, message);
			}
				
			// Only the replication types 'A' and 'L' are accepted, and the check is
			// case-sensitive.
			if ( RepType != 'A' &&
				 RepType != 'L' ) {
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
						"Invalid ReplicateType Specified", false, null);
				message=" CreateVolume_MT : Invalid RepType : " + RepType+ "specified";
				throw new JPISException( -6001, message);
			}
			// The flag must be an upper-case 'Y' or 'N'. It is not trimmed or normalised.
			if(VolEncrFlag != 'Y' && VolEncrFlag != 'N'){
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
						"Invalid EncryptionFlag Specified", false, null);
				message=" CreateVolume_MT : Invalid EncryptionFlag : " + VolEncrFlag+ "specified";
				throw new JPISException( -6001, message);
			}
			
			// When encryption is requested without an algorithm, AES is the default. Later steps
			// rely on this value being non-null.
			if(VolEncrFlag == 'Y' && PasswordAlgorithm == null){
				PasswordAlgorithm = "AES";
			}
			
			// The class is only loaded to prove it is on the classpath; it is never instantiated
			// here. Class.forName throws instead of returning null, so a missing class is reported
			// through the ClassNotFoundException branch.
			if(VolEncrFlag == 'Y' && VolEncrServiceClass != null && !"".equals(VolEncrServiceClass)){
	 			try{
					Class customEncryClass = Class.forName(VolEncrServiceClass);
					if(customEncryClass == null){
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
									VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId>  <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. Cause: Custom Encryption class is null");
						}
						CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
								"Encryption Service Class not found.", false, null);
						message="CreateVolume_MT : Encryption Service Class not found.";
						throw new JPISException( -6001, message);
					}
				}catch(ClassNotFoundException cnfe){
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
								VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId>  <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. Exception : " + cnfe);
					}
					CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
							"Encryption Service Class not found.", false, null, cnfe ); 
					message="CreateVolume_MT : Encryption Service Class not found.";
					throw new JPISException( -6001, message);
				}
	 		}
	
			// NewVolumeId is an output holder that the server fills, so it must be supplied
			// non-null.
			if ( NewVolumeId == null ) { 
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
						"Invalid Output Parameter For NewVolumeId:NULL specified", false, null);
				message=" CreateVolume_MT :Invalid Output Parameter For NewVolumeId: " + NewVolumeId+ "specified";
				throw new JPISException(-6001,message);
			}
			
			
			
			// The value must be exactly "Y" or "N". Unlike the other strings it is not trimmed, so
			// " Y" or "y" are rejected.
			if(oneDocPerPNFile == null || (!oneDocPerPNFile.equals("Y") && !oneDocPerPNFile.equals("N"))){
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT .Invalid oneDocPerPnFile value Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
						"Invalid Input Parameter for One Document per PN FIle.", false, null);
				message=" CreateVolume_MT :Invalid value for oneDocPerPNFile" + oneDocPerPNFile+ " specified";
				throw new JPISException(-6001,message);
			}
			// The JNDI setting takes precedence over both a supplied connection and an address. In
			// that mode a new connection is always opened, even if JtsCon was passed in.
			if ( CImageServer.IsJNDI ) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer ( CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,
										CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName );
					// The flag records that this method opened the connection and therefore owns
					// it. Every exit path checks it, so a connection supplied by the caller is
					// never closed here.
					JtsCloseConFlag=true;
				
				}catch(JtsException JtsExcep){ 
					JtsIsrvr=null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
								VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. Cause  : CImageServer.IsJNDI is true -> " +  JtsExcep + " Code: " + JtsCode);
					}
					CPISGeneral.ErrorLog_MT( 5, JtsCode  , "CreateVolume_MT",
							JtsExcep.errorMsg,false,null, JtsExcep);
					 message = " CreateVolume_MT : " + JtsExcep.errorMsg ;
					throw new JPISException( JtsCode ,  message);
				}
			} else if ( JtsCon == null )  {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer ( JtsAddress , PortId , 0 );
					JtsCloseConFlag=true;
				
				}catch(JtsException JtsExcep) {
					JtsIsrvr=null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT , JtsIsrvr.NGOConnectToServer failure. Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
								VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. Cause  : CImageServer.IsJNDI is false -> " +  JtsExcep + " Code: " + JtsCode);
					}
					CPISGeneral.ErrorLog_MT( 5, JtsCode  , "CreateVolume_MT",
							JtsExcep.errorMsg,false,null, JtsExcep);
					 message = " CreateVolume_MT : " + JtsExcep.errorMsg ;
					throw new JPISException ( JtsCode , message );
				}
			}else {
				// The caller's connection is wrapped without setting the close flag, so it stays
				// open after this method returns or throws.
				JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
				
			}
	
			JPDBString oRemoteSiteAdd = new JPDBString();
			JPDBShort oRemotePortId = new JPDBShort();
			JPDBInteger oSQLStat = new JPDBInteger();
			
			try{
				
			// Besides checking that the site exists, this fills the remote address and port. The
			// SMS calls below use them to look up labels.
			JtsIsrvr.NGOISCheckSite( cabinetName , HomeSite , 
									  oRemoteSiteAdd , oRemotePortId ,
									  oSQLStat );
	
			// A non-zero status means the site check failed. The status value itself becomes the
			// error code of the thrown exception.
			if ( oSQLStat.value != 0 ) 
			{
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT, JtsIsrvr.NGOISCheckSite failure . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "CreateVolume_MT",
						oSQLStat.errorMsg, false, null );
				 message = " CreateVolume_MT : " + oSQLStat.errorMsg ;
			
				// The connection is closed before throwing because the outer handlers do not reach
				// this point again. Only a connection opened here is closed.
				if(JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException ( oSQLStat.value  , message );
				
				
			}
			
			}catch (JtsException JtsExcep) {
				int JtsCode = JtsExcep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT, JtsIsrvr.NGOISCheckSite failure . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
						VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. Cause -> " + JtsExcep + " Code: " + JtsCode);
				}
				CPISGeneral.ErrorLog_MT( 5, JtsCode  , "CreateVolume_MT",
						JtsExcep.errorMsg,false,null, JtsExcep);
				 message = " CreateVolume_MT : " + JtsExcep.errorMsg ;
				
				if(JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException( JtsCode , message );
			}
								
			
			// With no block path given, the first label reported by the SMS of the home site is
			// used. A path the caller gives must be 5 to 35 characters long and start with "SMS:"
			// in any letter case. For example "SMS:A" (5 characters) passes, while "SMS:" (4
			// characters) and "VOL:ABC" are rejected with -6001.
			if ( VolBlockPath == null ) {
				hRemoteSMS = new CSMSRqstr();
				try{
				
					// If connecting to the SMS fails, the database connection is released and the
					// original exception is rethrown unchanged.
					CPISIOInterface.ISConnectToRemoteSMS_MT (hRemoteSMS, oRemoteSiteAdd.value, oRemotePortId.value,false,null);
				}catch(JPISException ISExcep)
				{
					if(JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
					
					throw ISExcep;
				}
	
				NoOfLabels = new JPDBShort();
				SMSLabelsList = new Vector();
					
					
				  try{
					  CPISIOInterface.ISGetSMSLabels ( HomeSite,
									 oRemoteSiteAdd.value,oRemotePortId.value,
									 NoOfLabels,
									 SMSLabelsList );
				  }catch(JPISException ISExcep)
				  {
					  if(JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					  }
					
						// On a label lookup failure the SMS connection is dropped as well, so no
						// remote session is left open.
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						 
					 
						throw ISExcep;
					
				  }
				   	
	
					// The SMS session is disconnected before the label count is checked. This way
					// it is released on both the empty and the non-empty path.
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
	
				if (  NoOfLabels.value == 0 )  {
								
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . NoOfLabels.value = 0 . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
								VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
					}
					CPISGeneral.ErrorLog_MT( 3, -6023, "CreateVolume_MT",
							"No labels found on SMS.", false, null );
					 message = " CreateVolume_MT : No labels found on SMS. ";
					if(JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
					
					throw new JPISException(-6023 , message );
				}
	
				// Only the first label in the list is taken, so the path becomes "SMS:" followed
				// by that label. The list is known to be non-empty here because a count of zero
				// has already thrown -6023.
				VolBlockPath = "SMS:" + ((SMSVolumeInfo)SMSLabelsList.elementAt(0)).label;
			} else if ( VolBlockPath.length() > 35 || VolBlockPath.length() <= 4 || ! VolBlockPath.substring(0,4).equalsIgnoreCase ( "SMS:" ) ) {
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . Invalid VolBlockPath Specified. Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT",
						"Invalid VolBlockPath Specified", false, null );
				 message = " CreateVolume_MT : Invalid VolBlockPath Specified ";
								
				if(JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
	
				throw new JPISException( -6001 , message);
			} 
			
			// A key is generated only when encryption is on and no custom service class is named.
			// With a service class set, EncrKey stays null and the class is expected to handle the
			// keys.
			if(VolEncrFlag == 'Y' && (VolEncrServiceClass == null || "".equals(VolEncrServiceClass))){
				// PasswordAlgorithm is "AES" unless the caller supplied one. An algorithm name
				// that KeyGenerator does not know, or one that rejects a 256-bit size, throws
				// here. That exception reaches the outer catch and is rethrown with code -1000.
				KeyGenerator kgen = KeyGenerator.getInstance(PasswordAlgorithm);
	            kgen.init(256);
	            SecretKey key = kgen.generateKey();
	            // The raw key bytes are encoded before being passed with the volume attributes, so
	            // the stored key is text rather than binary.
	            EncrKey = EncodeImage.encodeImageData(key.getEncoded()).toString();
			} 
	
			// A fresh status holder is used so that a leftover value from the site check cannot be
			// mistaken for the create result.
			oSQLStat = new JPDBInteger();
			JPDBString	HomeAdd  	 	= new JPDBString();
			JPDBShort   HomePort 		= new JPDBShort();
			JPDBShort	oSMSType 		= new JPDBShort();
	
			try{
			// This creates the volume record in the database. HomeAdd, HomePort and oSMSType are
			// filled here and used by the SMS creation step that follows.
			JtsIsrvr.NGOISCreateVolume ( cabinetName, HomeSite,
									VolumeName,VolBlockSize,VolBlockPath,
									RepType,NewVolumeId,HomeAdd,HomePort,
									oSQLStat,oSMSType,VolEncrFlag,PasswordAlgorithm,EncrKey,
									VolEncrServiceClass,oneDocPerPNFile);
				if ( oSQLStat.value != 0 ) 
				{
										
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISCreateVolume failed. Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
								VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
					}
					CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "CreateVolume_MT",
							oSQLStat.errorMsg, false, null );
					 message = " CreateVolume_MT : " + oSQLStat.errorMsg ;
					if(JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
	
						throw new JPISException( oSQLStat.value , message );
	
				}
			}catch(JtsException Excep)
			{
				int JtsCode= Excep.getErrorCode();
				
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISCreateVolume failed. Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. Cause  : " + Excep + " Code : " + JtsCode );
				}
					CPISGeneral.ErrorLog_MT( 5, JtsCode  , "CreateVolume_MT",
							Excep.errorMsg,false,null, Excep);
					 message = " CreateVolume_MT : " + Excep.errorMsg ;
									if(JtsCloseConFlag) {
										JtsIsrvr.NGOCloseConnection();
									}
					
							throw new JPISException( JtsCode , message );
			}
	
			
			
			JPISRecoverVolBlock oBlockRecInfo=new JPISRecoverVolBlock();
			JPDBString  	oSiteName 			= new JPDBString();
			JPDBShort		oHomeSite		= new JPDBShort();
			JPDBString	 	oVolumeName		= new JPDBString();
			JPDBShort	 	oVolBlockSize		= new JPDBShort();
			JPDBChar	 	oRepType 			= new JPDBChar();
			JPDBString	 	oVolBlockPath		= new JPDBString();
			JPDBChar		oVolEncrFlag 		= new JPDBChar();
			JPDBString		oEncrKey			= new JPDBString();
			JPDBString		oSecretWordAlgorithm = new JPDBString();
			JPDBString		oVolEncrServiceClass = new JPDBString();
			JPDBString		oneDocumentPerPNFileFlag = new JPDBString();
			JPDBString		oneFormat = new JPDBString();
			
			// read back the one-format setting, and the name the server assigned when none was given
			{
				try{
				
					JtsIsrvr.NGOISGetVolumeAttributes (	cabinetName,NewVolumeId.value,
								oHomeSite,oSiteName,oVolumeName,oVolBlockSize,oRepType,
								oVolBlockPath,oSQLStat,oVolEncrFlag,oSecretWordAlgorithm,oEncrKey,oVolEncrServiceClass,oneDocumentPerPNFileFlag,oneFormat);
								if ( oSQLStat.value != 0 ) 
								{
									
									if(CImageServer.IsDebugLogEnabled)
									{
										CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISGetVolumeAttributes failed. Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
												VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
									}
									CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "CreateVolume_MT",
											oSQLStat.errorMsg, false, null );
									message = " CreateVolume_MT : " + oSQLStat.errorMsg ;
									if(JtsCloseConFlag) {
										JtsIsrvr.NGOCloseConnection();
									}
									throw new JPISException( oSQLStat.value , message );
								}
								// Only the name is taken from the attributes read back; the other
								// returned values are not used to overwrite the caller's inputs.
								if(VolumeName == null || "".equals(VolumeName)) VolumeName = oVolumeName.value;
				}catch(JtsException Excep)
				{
					int JtsCode= Excep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISGetVolumeAttributes failed. Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
								VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. Cause : " + Excep + "Code: " + JtsCode);
					}
						CPISGeneral.ErrorLog_MT( 5, JtsCode  , "CreateVolume_MT",
								Excep.errorMsg,false,null, Excep);
						 message = " CreateVolume_MT : " + Excep.errorMsg ;
										if(JtsCloseConFlag) {
											JtsIsrvr.NGOCloseConnection();
										}
						
								throw new JPISException( JtsCode , message );
				}
			}
	
			
			// The recovery block gets the same path as both the default volume path and the block
			// path.
			oBlockRecInfo.m_sHomeSite = HomeSite;
			oBlockRecInfo.m_strDefVolumePath = VolBlockPath;
			oBlockRecInfo.m_strVolumeName = VolumeName;
			oBlockRecInfo.m_sVolBlockSize = VolBlockSize;
			oBlockRecInfo.m_cReplicateType = RepType;
			oBlockRecInfo.m_strVolBlockPath = VolBlockPath;
					
			// This version string is passed to the SMS volume creation as given.
			String Version = "4.0";

			try{
				// The volume is created on the SMS only after the database record exists. A
				// failure here triggers deletion of that record.
				CPISIOInterface.ISCreateVolume_MT ( 
							oBlockRecInfo,NewVolumeId.value,HomeAdd.value,HomePort.value,
								Version,cabinetName,
								oSMSType.value,
								JtsIsrvr,oneFormat.value.charAt(0) );
			}catch(JPISException ISExcep)
				{
					CPISGeneral.ErrorLog_MT( 1, ISExcep.m_nError  , "CreateVolume_MT/ISCreateVolume_MT",
							ISExcep.m_strMsg,false,null, ISExcep);
					
					// roll back the volume record created in the database
					try{
					// This rolls back the database record so that a volume that does not exist on
					// the SMS is not left behind. If the delete itself fails, its error is thrown
					// in place of the original SMS error.
					JtsIsrvr.NGOISDeleteVolumeFromDB ( cabinetName, NewVolumeId.value, oSQLStat );
					if ( oSQLStat.value != 0 ) 
					{	
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISCreateVolume failed. Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
									VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						}
						CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "CreateVolume_MT",
								oSQLStat.errorMsg, false, null );
						message = " CreateVolume_MT : " + oSQLStat.errorMsg ;
						
						if(JtsCloseConFlag) {
							JtsIsrvr.NGOCloseConnection();
						}
	
							throw new JPISException( oSQLStat.value , message );
		
					}
					}catch(JtsException Excep)
					{
						int JtsCode= Excep.getErrorCode();
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISCreateVolume failed. Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
									VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. Cause  : " + Excep + " Code : " + JtsCode );
						}
							CPISGeneral.ErrorLog_MT( 5, JtsCode  , "CreateVolume_MT",
									Excep.errorMsg,false,null, Excep);
							 message = " CreateVolume_MT : " + Excep.errorMsg ;
											if(JtsCloseConFlag) {
												JtsIsrvr.NGOCloseConnection();
											}
							
									throw new JPISException( JtsCode , message );
					}
					if(JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
					// After a successful rollback, the SMS exception is rethrown as it was.
					throw ISExcep;
				}
				
					
					try{
					
					// The volume is finalised only after both the database record and the SMS
					// volume exist. A failure here does not delete the record.
					JtsIsrvr.NGOISFinaliseVolume ( cabinetName, NewVolumeId.value, oSQLStat );
					if ( oSQLStat.value != 0 ) 
					{
										
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISFinaliseVolume failed. Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
									VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						}
						CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "CreateVolume_MT",
								oSQLStat.errorMsg, false, null );
						message = " CreateVolume_MT : " + oSQLStat.errorMsg ;
						if(JtsCloseConFlag) {
							JtsIsrvr.NGOCloseConnection();
						}
	
						throw new JPISException( oSQLStat.value , message );
						
						
					}
					}catch(JtsException Excep)
					{
						int JtsCode= Excep.getErrorCode();
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISGetVolumeAttributes failed. Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
									VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. Cause : " + Excep + "Code: " + JtsCode);
						}
							CPISGeneral.ErrorLog_MT( 5, JtsCode  , "CreateVolume_MT",
									Excep.errorMsg,false,null, Excep);
							message = " CreateVolume_MT : " + Excep.errorMsg ;
											if(JtsCloseConFlag) {
												JtsIsrvr.NGOCloseConnection();
											}
							
									throw new JPISException( JtsCode , message );
					}
					// This is the normal exit. A connection opened here is closed, and one
					// supplied by the caller stays open.
					if(JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
		}catch(Exception e)
		{
			// Any Exception reaching this handler is logged and rethrown as a JPISException with
			// code -1000, and the original cause survives only in the log.
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode , "CreateVolume_MT/Exception",
					e.getMessage(),false,null, e);
			message = "CreateVolume_MT/Exception : " + e.getMessage();
									if(JtsCloseConFlag) {
										JtsIsrvr.NGOCloseConnection();
									}
					
							throw new JPISException( JtsCode , message);
		}catch(Error er)
		{
			// Errors such as linkage or memory failures are likewise converted to a JPISException
			// with code -1000, after the owned connection is closed.
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode , "CreateVolume_MT/Error",
					er.getMessage(),false,null, er);
			message = "CreateVolume_MT/Error : " + er.getMessage();
									if(JtsCloseConFlag) {
										JtsIsrvr.NGOCloseConnection();
									}
					
							throw new JPISException( JtsCode , message);
		}
	}


	/**
	 * Creates image-server volumes. It checks every argument first, then registers the volume in the
	 * database, creates it physically through the storage layer, and finalises the database entry
	 * last.
	 */
	/**
	 * This method is static synchronized, so all volume creations in the process run one at a
	 * time. NewVolumeId is an output holder that receives the id the server assigns. Either JtsCon
	 * or JtsAddress must be given, unless JNDI is enabled.
	 */
	public static synchronized void CreateVolume_MT(JtsConnection JtsCon,String JtsAddress,short PortId,
			String cabinetName, short HomeSite, String VolumeName, short VolBlockSize, String VolBlockPath,
			char RepType, char VolEncrFlag, String PasswordAlgorithm , String VolEncrServiceClass, 
			JPDBShort NewVolumeId,String oneDocPerPNFile,char OnePNFilePerDoc, char OneFormat)
	throws JPISException
	{
		int RemoteVolBlockId = 0;
		JtsImgSrvr JtsIsrvr      = null;
		boolean JtsCloseConFlag  = false;
		String message           = null;
		// The encoding is read once, so every JtsImgSrvr built in this call uses the same value.
		String ISEncoding        = CImageServer.ISEncoding;
		String EncrKey           = null;

		// Validation runs before any connection is opened, so a rejected argument never leaves a
		// connection to close.
		try{
			/** 
			 * Trim all String Values
			 */
			if( VolumeName != null )
				VolumeName = VolumeName.trim();
			
			if( VolBlockPath != null )
				VolBlockPath = VolBlockPath.trim();
			
			if( VolEncrServiceClass != null )
				VolEncrServiceClass = VolEncrServiceClass.trim();
				
			// *************** CHECK IF DIRECT CONNECTION INFORMATION IS PROVIDED i.e jtsAddress, portId ************
			if( JtsCon == null && JtsAddress == null)
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " + 
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(3, -6001, 
						"CreateVolume_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
						false,null); 
					message = " CreateVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server. ";
					throw new JPISException(-6001, message);
			}// End of Check for Valid Connection Parameters

			// *************** CHECK IF PORT-ID is correctly specified ************
			if( (PortId < 0) || (PortId > 65535) )
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " + 
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
					
					CPISGeneral.ErrorLog_MT(3, -6001, 
						"CreateVolume_MT", "Invalid PortId specified.",
						false,null);
					
					message = " CreateVolume_MT : Invalid PortId : " + PortId + "specified";
					throw new JPISException(-6001, message);
			}// End of PortId Check


			// *************** CHECK FOR VALID CABINET NAME ************
			if(cabinetName == null)
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " + 
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
						CPISGeneral.ErrorLog_MT(3, -6001, 
							"CreateVolume_MT", "Invalid cabinet name specified.",
							false,null);
							message = " CreateVolume_MT : Invalid cabinetName : " + cabinetName + "specified";
							throw new JPISException(-6001, message);
			}// End of Cabinetname check


			// *************** CHECK FOR VALID HOMESITE ************
			if( HomeSite <=0 )
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " + 
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(3, -6001, 
						"CreateVolume_MT", "Invalid HomeSite Specified",
						false,null);
					message = " CreateVolume_MT : Invalid HomeSite : " + HomeSite + "specified";
					throw new JPISException(-6001, message);
			}// End of Invalid HomeSite Check

			// *************** CHECK FOR VALID VOLUME NAME ************
			if( (VolumeName != null) && (VolumeName.length() > 34) )
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " + 
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(3, -6001, 
						"CreateVolume_MT", "Invalid VolumeName Specified",
						false,null);
					message = " CreateVolume_MT : Invalid VolumeName : " + VolumeName + "specified";
					throw new JPISException(-6001, message);
			}// End of Invalid VolumeName Check

			// *************** CHECK FOR VALID VOLBLOCKSIZE ************
			if( (VolBlockSize <=0) || (VolBlockSize >= 2048) )
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " + 
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(3, -6001, 
						"CreateVolume_MT", "Volume Block Size is beyond the limits. It should be greater than 0 and less than 2048",false,null);
					
					message = " CreateVolume_MT : Invalid VolBlockSize : " + VolBlockSize + "specified";
					throw new JPISException(-6001, message);
			}// End of Invalid VolBlockSize Check


			// *************** CHECK FOR VALID REPTYPE ************
			if( (RepType !='A') && (RepType !='L'))
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " + 
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(3, -6001, 
						"CreateVolume_MT", "Invalid ReplicateType Specified",
						false,null);
					message = " CreateVolume_MT : Invalid RepType : " + RepType + "specified";
					throw new JPISException(-6001, message);
			}// End of Invalid RepType Check


			// *************** CHECK FOR VALID VOLUME ENCRYPTION FLAG ************
			if( (VolEncrFlag != 'Y') && (VolEncrFlag != 'N') )
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " + 
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(3, -6001, 
						"CreateVolume_MT", "Invalid EncryptionFlag Specified",
						false,null);
					message = " CreateVolume_MT : Invalid EncryptionFlag : " + VolEncrFlag + "specified";
					throw new JPISException(-6001, message);
			}// End of Invalid Volume Encryption Flag Check
				
				// Encryption without an algorithm defaults to AES. That name is later passed to
				// KeyGenerator and sent to the server, so it must be a valid KeyGenerator
				// algorithm.
				if(VolEncrFlag =='Y' && PasswordAlgorithm==null) 
					PasswordAlgorithm ="AES";
				
			// ****************Check for Custom Encryption Service Class***********************************
				// If The Class specified is not found the it will throw ClassNotFoundException
				if(VolEncrFlag == 'Y' && VolEncrServiceClass!=null && !"".equals(VolEncrServiceClass))
				{
					try{
						// Class.forName loads and initialises the class, or throws
						// ClassNotFoundException. It does not return null, so the missing-class
						// case is handled in the catch below.
						Class customEncryClass = Class.forName(VolEncrServiceClass);
						if( customEncryClass==null ) {
							
							if( CImageServer.IsDebugLogEnabled )
								CImageServer.writeImageServerDebugLog(cabinetName, 
										"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
										" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
										"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
										"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
										" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
										" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
										" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + 
										"</VolEncrFlag> " + 
										"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+
										" <NewVolumeId>" + NewVolumeId + "</NewVolumeId> "+
										" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. " +
										"Cause: Custom Encryption class is null");
										
							CPISGeneral.ErrorLog_MT(3, -6001, 
									"CreateVolume_MT", "Encryption Service Class not found.",
									false,null);
							message = "CreateVolume_MT : Encryption Service Class not found.";
							throw new JPISException(-6001, message);
						}
					}
					catch (ClassNotFoundException cnfe) {
						if( CImageServer.IsDebugLogEnabled )
							CImageServer.writeImageServerDebugLog(cabinetName, 
									"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
									" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
									"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
									"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
									" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
									" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
									" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + 
									"</VolEncrFlag> " + 
									"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+
									" <NewVolumeId>" + NewVolumeId + "</NewVolumeId> "+
									" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. " +
									"Exception : " + cnfe);
									
						CPISGeneral.ErrorLog_MT(3, -6001, 
								"CreateVolume_MT", "Encryption Service Class not found.",
								false,null,cnfe);
						message = "CreateVolume_MT : Encryption Service Class not found.";
						throw new JPISException(-6001, message);
					}
				} // *********** END Check for Custom Encryption Service Class *************************************
				
			// *************** CHECK FOR OUTPUT PARAMETER NULL OF NEWVOLUMEID ************
			if(NewVolumeId == null)
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+ 
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(3, -6001, 
						"CreateVolume_MT", "Invalid Output Parameter For NewVolumeId:NULL specified",
						false,null);
					message = " CreateVolume_MT :Invalid Output Parameter For NewVolumeId: " + NewVolumeId + "specified";
					throw new JPISException(-6001, message);
			}// check for output parameter null of NewVolumeId
			
			// Because && binds tighter than ||, this reads as null OR (not "Y" AND not "N"). The
			// null test comes first, which keeps the equals calls from running on a null value.
			if( (oneDocPerPNFile == null) || ( !oneDocPerPNFile.equals( "Y" )) && (!oneDocPerPNFile.equals("N")) )
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
					"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
					" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
					"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT ." +
					"Invalid oneDocPerPnFile value Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
					" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
					" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
					" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
					"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+ 
					" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
					" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
					
					CPISGeneral.ErrorLog_MT(3,-6001,
											"CreateVolume_MT", 
											"Invalid Input Parameter for One Document per PN FIle.",
											false ,null);
					message = " CreateVolume_MT :Invalid value for oneDocPerPNFile"+oneDocPerPNFile+" specified";
					throw new JPISException(-6001 , message);		
				}
				
				// The flag must be exactly 'Y' or 'N'. OneFormat is passed on without any check.
				if( (OnePNFilePerDoc != 'N') && ( OnePNFilePerDoc != 'Y' ))
				{
					if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
					"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
					" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
					"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT ." +
					"Invalid oneDocPerPnFile value Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
					" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
					" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
					" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
					"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+ 
					" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
					" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>"+
					"<OnePNFilePerDoc>"+OnePNFilePerDoc+
					"</OnePNFilePerDoc><OneFormat>"+OneFormat+"</OneFormat>");
					
					CPISGeneral.ErrorLog_MT(3,-6001,
					"CreateVolume_MT",
					"Invalid Input Parameter for One PN FIle Per one Document .",
					false ,null);
					message = " CreateVolume_MT :Invalid value for OnePNFilePerDoc"+OnePNFilePerDoc+" specified";
						throw new JPISException(-6001 , message);		
					}
		// *************** CHECK IF JNDI IS ENABLED AND CREATE NECESSARY INFORMATION ACCORDINGLY ************
		if( CImageServer.IsJNDI )
		{
			try{
				JtsIsrvr = new JtsImgSrvr( ISEncoding );
				JtsIsrvr.NGOConnectToServer( 	CImageServer.ISProviderURL, 
												CImageServer.ISJndiContextFactory, 
												CImageServer.ISLookupBean, 
												CImageServer.ISUrlPackagePrefix, 
												CImageServer.ISPartitionName);
				// The flag records that this call opened the connection. Every exit path tests it,
				// so only a connection opened here is closed and a caller's JtsCon is left open.
				JtsCloseConFlag = true;
			}
			catch (JtsException JtsExcep)
			{
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+ 
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. " +
						"Cause  : CImageServer.IsJNDI is true -> " + JtsExcep + 
						" Code: " + JtsCode );
					
				CPISGeneral.ErrorLog_MT(5, JtsCode, 
					"CreateVolume_MT",JtsExcep.errorMsg,false,null,JtsExcep);

				message = " CreateVolume_MT : " + JtsExcep.errorMsg;
				throw new JPISException(JtsCode, message);
			}
		} // if : IS_JNDI is enabled
		else
		{
			// *************** CHECK IF JtsConnection Object parameter is provided to the function ************
			if( JtsCon == null )
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr( ISEncoding );
					JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if( CImageServer.IsDebugLogEnabled )
						CImageServer.writeImageServerDebugLog(cabinetName, 
							"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
							" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
							"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT , " +
							"JtsIsrvr.NGOConnectToServer failure. Volume Details : " +
							"<VolumeName> " + VolumeName + " </VolumeName>" + 
							" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
							" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
							" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
							"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+ 
							" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
							" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. " +
							"Cause  : CImageServer.IsJNDI is false -> " + JtsExcep + 
							" Code: " + JtsCode);
						
					CPISGeneral.ErrorLog_MT(5, JtsCode, 
						"CreateVolume_MT",JtsExcep.errorMsg,false,null,JtsExcep);
					message = " CreateVolume_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} // If - JTSConnection object is NULL
			else
			{
				// This wraps the caller's connection. JtsCloseConFlag stays false, so the
				// connection is never closed here.
				JtsIsrvr = new JtsImgSrvr( JtsCon, ISEncoding );
			}// Else - JTSConnection object is NOT NULL
		} // If - IS_JNDI is disabled
	// ****************************** JTS CONNECTION CREATED *******************************************
			
		JPDBString oRemoteSiteAdd = new JPDBString();
		JPDBShort oRemotePortId   = new JPDBShort();
		JPDBInteger oSQLStat = new JPDBInteger();
		try
		{
			// get remote site address and port ID
			JtsIsrvr.NGOISCheckSite(cabinetName, HomeSite, oRemoteSiteAdd, oRemotePortId, oSQLStat);
			if(oSQLStat.value != 0)
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT, " +
						"JtsIsrvr.NGOISCheckSite failure . Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+ 
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, 
							"CreateVolume_MT",  oSQLStat.errorMsg,false,null);
					message = " CreateVolume_MT : " + oSQLStat.errorMsg;
					// Close connection with server as error occurred
					if( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
			}
		}catch(JtsException JtsExcep)
		{
			int JtsCode = JtsExcep.getErrorCode();
			if( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog(cabinetName, 
					"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
					" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
					"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input " +
					"call , inside CreateVolume_MT, " +
					"JtsIsrvr.NGOISCheckSite failure . Volume Details : " +
					"<VolumeName> " + VolumeName + " </VolumeName>" + 
					" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
					" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
					" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
					"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+ 
					" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
					" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. " +
					"Cause -> " + JtsExcep + " Code: " + JtsCode );
					
				CPISGeneral.ErrorLog_MT(5, JtsCode, 
						"CreateVolume_MT",JtsExcep.errorMsg,false,null,JtsExcep);
				message = " CreateVolume_MT : " + JtsExcep.errorMsg;
					// Close connection with server as error occurred
					if( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
		} //catch
		
		// If specified VolBlockPath is NULL, Get the first label from SMS and use it as the default Path.
		if( VolBlockPath == null)
		{
			CSMSRqstr hRemoteSMS = new CSMSRqstr();
			
			try {
				// Connect to available SMS on remote site
				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS, 
					oRemoteSiteAdd.value, 
					oRemotePortId.value,
					false,
					null);
					
			} catch (JPISException e) {
				// Close connection with server as error occurred
				if( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();
				
				throw e;
			}
			
			// get all SMS labels
			JPDBShort NoOfLabels 	= new JPDBShort();
			Vector SMSLabelsList = new Vector();
			
			try
			{
				CPISIOInterface.ISGetSMSLabels(HomeSite, oRemoteSiteAdd.value, oRemotePortId.value, NoOfLabels, SMSLabelsList);
				
			}catch( JPISException ISExcep)
			{
				// ********************** Close connection with server as error occurred
				if( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();
					
				
				// Disconnect from remote SMS and close SMS connection...
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
								
				// RE-Throw the exception
				throw ISExcep;
			}
				//Disconnect from remote SMS
			
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false,null);
					
			
			
			if(NoOfLabels.value == 0)
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> . NoOfLabels.value = 0 . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+ 
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(3, -6023, 
						"CreateVolume_MT",  "No labels found on SMS.",false,null);
					message = " CreateVolume_MT : No labels found on SMS. ";
					// Close connection with server as error occurred
					if( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(-6023, message);
			}
			// The path becomes "SMS:" followed by the label of the first entry in the list. For a
			// label LBL1 the path is "SMS:LBL1".
			VolBlockPath = "SMS:"+ ((SMSVolumeInfo)SMSLabelsList.elementAt(0)).label;
		}
		else // Value of defPath( VolBlockPath) is provided by the user
		{
			// Check the VolBlockPath parameter for 'SMS:' prefix
			if( (VolBlockPath.length()>35) ||
				(VolBlockPath.length()<=4) ||
				!(VolBlockPath.substring(0,4)).equalsIgnoreCase( "SMS:" ) 
			)
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> . Invalid VolBlockPath Specified. " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+  
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
					
					CPISGeneral.ErrorLog_MT(3, -6001, 
						"CreateVolume_MT",  "Invalid VolBlockPath Specified",false,null);
					message = " CreateVolume_MT : Invalid VolBlockPath Specified ";
					// Close connection with server as error occurred
					if( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(-6001, message);
					
			}					
						
		} // else - If VolBlockPath is specified
			// Generate a volume encryption key when no custom encryption service class is given
			if(VolEncrFlag =='Y' &&
			(VolEncrServiceClass==null || "".equals(VolEncrServiceClass)))
			{
						KeyGenerator kgen = KeyGenerator.getInstance( PasswordAlgorithm );
						// The key size is fixed at 256 bits, so the algorithm must accept a
						// 256-bit key. If it does not, init throws and the outer catch reports
						// -1000.
						int keySize = 256;
						kgen.init( keySize );
						SecretKey key = kgen.generateKey();
						// The raw key bytes are encoded into text before being sent to the server
						// together with the algorithm name.
						EncrKey = EncodeImage.encodeImageData(key.getEncoded()).toString();
			}			
		// A fresh status holder is used so that the site-check status cannot be mistaken for the
		// result of volume creation.
		oSQLStat = new JPDBInteger();
		JPDBString HomeAdd = new JPDBString();
		JPDBShort HomePort = new JPDBShort();
		JPDBShort oSMSType = new JPDBShort();
		
		try
		{
			// This registers the volume in the database and fills NewVolumeId, HomeAdd, HomePort
			// and oSMSType. Those outputs drive the physical creation further down.
			JtsIsrvr.NGOISCreateVolume( cabinetName, HomeSite, VolumeName, VolBlockSize, VolBlockPath, RepType, NewVolumeId, 
										HomeAdd, HomePort, oSQLStat, oSMSType , 
										VolEncrFlag , PasswordAlgorithm  , EncrKey , VolEncrServiceClass,oneDocPerPNFile,OnePNFilePerDoc,OneFormat);
										

			if( oSQLStat.value != 0 )
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> . JtsIsrvr.NGOISCreateVolume failed. " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> "+
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>" + 
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
					
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, 
						"CreateVolume_MT",  oSQLStat.errorMsg,false,null);
					message = " CreateVolume_MT : " + oSQLStat.errorMsg;
					// Close connection with server as error occurred
					if( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
			}// error check on function status
		} catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			if( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog(cabinetName, 
					"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
					" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
					"<HomeSite>" + HomeSite + "</HomeSite> . JtsIsrvr.NGOISCreateVolume failed. " +
					"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
					" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
					" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
					" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
					"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>" + 
					" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
					" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. " +
					"Cause  : " + Excep  + " Code : " + JtsCode);
			
				
			CPISGeneral.ErrorLog_MT(5, JtsCode, 
				"CreateVolume_MT",  Excep.errorMsg,false,null,Excep);
			message = " CreateVolume_MT : " + Excep.errorMsg;
			
			// Close connection with server as error occurred
			if( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
				
			throw new JPISException(JtsCode, message);
		}
			
		JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
		JPDBString 	oSiteName  		= new JPDBString();
		JPDBShort 	oHomeSite  		= new JPDBShort();
		JPDBString 	oVolumeName     = new JPDBString();
		JPDBShort 	oVolBlockSize   = new JPDBShort();
		JPDBChar 	oRepType  		= new JPDBChar();
		JPDBString 	oVolBlockPath   = new JPDBString();
		JPDBChar 	oVolEncrFlag	= new JPDBChar();
		JPDBString	oEncrKey = new JPDBString();
		JPDBString	oSecretWordAlgorithm	= new JPDBString();
		JPDBString	oVolEncrServiceClass	= new JPDBString();
		JPDBString oneDocumentPerPNFileFlag = new JPDBString();
		JPDBChar oOnePNFilePerDoc			= new JPDBChar();
		JPDBChar oOneFormat					= new JPDBChar();
		// check for label if specified was NULL
		if( VolumeName==null || VolumeName.equals(""))
		{
				
			try
			{
				// get default label if no label was specified
				JtsIsrvr.NGOISGetVolumeAttributes(	cabinetName, 
													NewVolumeId.value, 
													oHomeSite,
													oSiteName,
													oVolumeName,
													oVolBlockSize,
													oRepType,
													oVolBlockPath,
													oSQLStat,
													oVolEncrFlag , 
													oSecretWordAlgorithm ,
													oEncrKey  ,
													oVolEncrServiceClass,
													oneDocumentPerPNFileFlag,
													oOnePNFilePerDoc,
													oOneFormat);
				
				if(oSQLStat.value!=0)
				{
					if( CImageServer.IsDebugLogEnabled )
						CImageServer.writeImageServerDebugLog(cabinetName, 
							"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
							" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
							"<HomeSite>" + HomeSite + "</HomeSite> . JtsIsrvr.NGOISGetVolumeAttributes failed. " +
							"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
							" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
							" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
							" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
							"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>" + 
							" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
							" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, 
							"CreateVolume_MT",  oSQLStat.errorMsg,false,null);
						message = " CreateVolume_MT : " + oSQLStat.errorMsg;
						// Close connection with server as error occurred
						if( JtsCloseConFlag )
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value, message);
				}
			
				// Only the name is taken from the attributes. The other fetched values are not
				// used here.
				VolumeName = oVolumeName.value;
			}catch( JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> . JtsIsrvr.NGOISGetVolumeAttributes failed. " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>" + 
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. " +
						"Cause : " + Excep + "Code: " + JtsCode);
				
					
				CPISGeneral.ErrorLog_MT(5, JtsCode, 
					"CreateVolume_MT",  Excep.errorMsg,false,null,Excep);
				message = " CreateVolume_MT : " + Excep.errorMsg;
				
				// Close connection with server as error occurred
				if( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
			}
		}// end of if( VolumeName==null..)		
		
		 // ****************** CREATE VOLUME : ISCreateVolume_MT ********************
		oBlockRecInfo.m_sHomeSite				= HomeSite;
		oBlockRecInfo.m_strDefVolumePath      	= VolBlockPath;
		oBlockRecInfo.m_strVolumeName  			= VolumeName;
		oBlockRecInfo.m_sVolBlockSize    		= VolBlockSize;
		oBlockRecInfo.m_cReplicateType  		= RepType;
		oBlockRecInfo.m_strVolBlockPath  		= VolBlockPath;
	
		// This version string is passed unchanged to the physical volume creation.
		String Version = "4.0";
		try
		{
			// The volume is created on storage only after the database row exists. On failure the
			// row is deleted below, so no unfinalised entry is left behind.
			CPISIOInterface.ISCreateVolume_MT( 
				oBlockRecInfo, 
				NewVolumeId.value, 
				HomeAdd.value, 
				HomePort.value, 
				Version,
				cabinetName,
				oSMSType.value,
				JtsIsrvr,
				OneFormat );
			
		}catch( JPISException ISExcep)
		{
			// The storage failure is logged before rollback, so it is recorded even if the delete
			// fails and throws its own error.
			CPISGeneral.ErrorLog_MT(1 , ISExcep.m_nError, 
				"CreateVolume_MT/ISCreateVolume_MT" , ISExcep.m_strMsg,false,null,ISExcep);
			
			// Delete the volume entry from DB on failure
			try
			{
				// This rolls back the database entry made by NGOISCreateVolume when physical
				// creation fails.
				JtsIsrvr.NGOISDeleteVolumeFromDB( cabinetName, NewVolumeId.value, oSQLStat);
	
				if( oSQLStat.value != 0 )
				{
					if( CImageServer.IsDebugLogEnabled )
						CImageServer.writeImageServerDebugLog(cabinetName, 
							"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
							" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
							"<HomeSite>" + HomeSite + "</HomeSite> . JtsIsrvr.NGOISCreateVolume failed. " +
							"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
							" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
							" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
							" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
							"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>" + 
							" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
							" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, 
						"CreateVolume_MT",  oSQLStat.errorMsg,false,null);
					message = " CreateVolume_MT : " + oSQLStat.errorMsg;
					// Close connection with server as error occurred
					if( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}
			}catch( JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> . JtsIsrvr.NGOISCreateVolume failed. " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>" + 
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. " +
						"Cause  : " + Excep  + " Code : " + JtsCode);
					
					
				CPISGeneral.ErrorLog_MT(5, JtsCode, 
					"CreateVolume_MT",  Excep.errorMsg,false,null,Excep);
				message = " CreateVolume_MT : " + Excep.errorMsg;
				
				// Close connection with server as error occurred
				if( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
			}
			
			// Close connection with server as error occurred
			if( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
				
			// RE-Throw the exception
			throw ISExcep;
		}
				
			// ************************ FINALISE VOLUME DATABASE TXN *****************************************
			try
			{
				// The volume is finalised only after physical creation succeeds. A failure here
				// leaves the storage volume and the database row in place.
				JtsIsrvr.NGOISFinaliseVolume(cabinetName, NewVolumeId.value, oSQLStat);
					
				if( oSQLStat.value != 0 )
				{
					if( CImageServer.IsDebugLogEnabled )
						CImageServer.writeImageServerDebugLog(cabinetName, 
							"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
							" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
							"<HomeSite>" + HomeSite + "</HomeSite> . JtsIsrvr.NGOISFinaliseVolume failed. " +
							"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
							" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
							" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
							" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> "+
							"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>" + 
							" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
							" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, 
						"CreateVolume_MT",  oSQLStat.errorMsg,false,null);
					message = " CreateVolume_MT : " + oSQLStat.errorMsg;
					// Close connection with server as error occurred
					if( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}// error check on function status
				// ************************************* END OF DATABASE TXN **************************
			}catch( JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> . JtsIsrvr.NGOISGetVolumeAttributes failed. " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+ 
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. " +
						"Cause : " + Excep  + "Code: " + JtsCode);
				
						
				CPISGeneral.ErrorLog_MT(5, JtsCode, 
					"CreateVolume_MT",  Excep.errorMsg,false,null,Excep);
				message = " CreateVolume_MT : " + Excep.errorMsg;
				
				// Close connection with server as error occurred
				if( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
			}
	// Close connection with server
	if( JtsCloseConFlag )
			JtsIsrvr.NGOCloseConnection();

	}// End of Try
	catch(Exception e){
		// Any other exception, such as one from KeyGenerator, is logged and rethrown as a
		// JPISException with code -1000. The connection is closed first if this call opened it.
		int JtsCode=-1000;
		CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,
			"CreateVolume_MT/Exception",e.getMessage(),
				false,null,e);
		message = "CreateVolume_MT/Exception : "+e.getMessage();
		
		if( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode,message);
	}	
	catch(Error er){
		int JtsCode=-1000;
		CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"CreateVolume_MT/Error",
			er.getMessage(),
				false,null,er);
		message = "CreateVolume_MT/Error : "+er.getMessage();
		
		if( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode,message);
	}	
	} // End of CreateVolume_MT()


	// The lock and unlock methods below act on volume blocks on the image server,
	// validating their arguments and reporting failures through the error log.
	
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


	/**
	* Groups all operations which are specific to volumes.
	*/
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


	/**
	 * Volume changes are applied to the Transaction Server database first and then to the I/O Server.
	 * If the I/O step fails, the database change is rolled back.
	 */
/**
*Call this function to rename a Volume of cabinet in a Image server. To call this function you
* should create a connection to Image server and pass the connection handle or Image server connection parameter.
* A connection opened by this function is closed after function execution.
*
* @param JtsCon - Connection handle to connect to the Image server.
* @param JtsAddress - Image server host address.
* @param PortId - Image server port.
* @param cabinetName - cabinet name to query the volume name.
* @param VolumeId - volume id for which we are changing the name.
* @param NewVolumeName - new Volume Name of the volume.
* @throws JPISException - Throws JPISException in case of error.
*/
public static void RenameVolume_MT(JtsConnection JtsCon, String JtsAddress,
									short PortId, String cabinetName, short VolumeId, String NewVolumeName)
throws JPISException
{


	JtsImgSrvr JtsIsrvr = null;
	boolean JtsCloseConFlag = false;
	String  message = null;
	String ISEncoding = CImageServer.ISEncoding;

	try
	{

		// A connection handle or a host address must be given. This check also runs in JNDI mode,
		// where neither value is used.
		if (JtsCon == null && JtsAddress == null)
		{
				CPISGeneral.ErrorLog_MT(3, -6001,
					   "RenameVolume_MT",
					   "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
					   false, null);
				message = "RenameVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
		}
		// PortId is a short, so it can never exceed 65535. Only negative values fail this test.
		if (PortId < 0 || PortId > 65535)
		{
				CPISGeneral.ErrorLog_MT(3, -6001,
					   "RenameVolume_MT",
					   "Invalid PortId specified for Transaction Server.", false, null);
					message = "RenameVolume_MT: Invalid PortId : " + PortId + " specified for Transaction Server.";
					throw new JPISException(-6001, message);
		}
		// A null cabinet name is rejected. An empty name passes the check.
		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001,
					   "RenameVolume_MT",
					   "Invalid cabinet name specified.", false, null);
					message = "RenameVolume_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
					throw new JPISException(-6001, message);
		}
		// Volume ids must be positive. Zero and negative values are rejected.
		if (VolumeId <=0)
		{
			CPISGeneral.ErrorLog_MT(3, -6001,
					   "RenameVolume_MT",
					   "Invalid VolumeId specified.", false, null);
					message = "RenameVolume_MT : Invalid VolumeId : " + VolumeId + " specified.";
					throw new JPISException(-6001, message);
		}
		// The new name must be non-null and at most 34 characters. For example, 34 characters pass
		// and 35 fail. An empty string passes.
		if (NewVolumeName == null || NewVolumeName.length() > 34)
		{
				CPISGeneral.ErrorLog_MT(3, -6001,
					   "RenameVolume_MT",
					   "Invalid VolumeName specified.", false, null);
				message = "RenameVolume_MT: Invalid VolumeName : " + NewVolumeName + " specified.";
			throw new JPISException(-6001, message);
		}
		if(CImageServer.IsJNDI)
		{
				try
				{

					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
					CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,
					CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
					// The flag is set only after this method opens its own connection. Every exit
					// path closes the connection only when the flag is true, so a connection
					// passed in by the caller stays open.
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
			{
				// The connection is left null so nothing later tries to use or close a half-opened
				// connection.
				JtsIsrvr = null;

				int JtsCode = JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode,
						   "RenameVolume_MT/NGOConnectToServer",
						   JtsExcep.errorMsg, false , null,JtsExcep);
				message="RenameVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
				throw new JPISException(JtsCode, message);
			}


	}
	else  // Connection is not through JNDI
	{

		// Create a new socket
		if (JtsCon == null)
		{
				try
				{

					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
			{
				JtsIsrvr = null;

				int JtsCode = JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode,
						   "RenameVolume_MT/NGOConnectToServer",
						   JtsExcep.errorMsg, false , null,JtsExcep);
				message="RenameVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
				throw new JPISException(JtsCode, message);
			}
		} // end of if socket Handle is null
		else
		{
			// Socket handle is not null. So simply use it for socket connection.

			JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);

		}
	}  //// End of NO JNDI

	// These holders are output parameters that NGOISRenameVolume fills in. The later steps read
	// their value fields.
	JPDBInteger oSQLStat    = new JPDBInteger();
	JPDBShort   HomeSite    = new JPDBShort();
	JPDBString  VolumeName = new JPDBString();

	JPDBString  HomeSiteAdd = new JPDBString();
	JPDBShort		HomePort			= new JPDBShort();
	JPDBInteger CurrVolBlock = new JPDBInteger();
	JPDBString CurrVolBlockPath = new JPDBString();
	JPDBShort   oSMSType    = new JPDBShort();
	JPDBString  oneFormat = new JPDBString();

	// The database is updated before the I/O Server, so the first call also returns the old name
	// in VolumeName. The rollback below depends on that old name if the I/O rename fails.
	try
	{
		// First update the Volume Name in TS database
		JtsIsrvr.NGOISRenameVolume(cabinetName,VolumeId, NewVolumeName,CurrVolBlock,CurrVolBlockPath,
		VolumeName, HomeSite, HomeSiteAdd, HomePort, oSQLStat,oSMSType,oneFormat);
		// Check for the error condition
		if(oSQLStat.value != 0)
		{

			CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
					"RenameVolume_MT/NGOISRenameVolume",
					oSQLStat.errorMsg,
					false, null);
			message = "RenameVolume_MT/NGOISRenameVolume: " + oSQLStat.errorMsg;
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}

			throw new JPISException(oSQLStat.value, message);
		}
	}//End Of try
	catch (JtsException Excep)
	{
		int JtsCode = Excep.getErrorCode();
		message = "RenameVolume_MT/NGOISRenameVolume : " + Excep.errorMsg;
		// Log The ERROR
		CPISGeneral.ErrorLog_MT(5, JtsCode,
			   "RenameVolume_MT/NGOISRenameVolume",
			   message, false, null,Excep	);
		if(JtsCloseConFlag)
		{
			JtsIsrvr.NGOCloseConnection();
		}

		throw new JPISException(JtsCode, message);
	} // End of Catch


        //Connect to the Remote SMS Server if available
	CSMSRqstr  handleToSMS = null;
	String Version = "4.0";
	// A type of 1 means a remote SMS is used. It connects to the HomeSiteAdd and HomePort that the
	// database call just returned, so this must stay after that call.
	if(oSMSType.value == 1)
	{
		// Connect to the SMS Server
		try
		{
			handleToSMS = new CSMSRqstr();
			// If this connect fails, the database already holds the new name and the exception is
			// rethrown without restoring it.
			CPISIOInterface.ISConnectToRemoteSMS_MT(handleToSMS, HomeSiteAdd.value, HomePort.value, false, null);
	 	}
		catch(JPISException e)
		{
			if(JtsCloseConFlag)
			{
					JtsIsrvr.NGOCloseConnection();
			}
			// Throw the caught exception.
			throw e;
		}
	}


	// The I/O Server rename runs only when oneFormat comes back as "N". For any other value, only
	// the database rename is done and no rollback path exists.
	if(oneFormat.value.equals("N"))
	{
		try
		{
			// Rename the volume on the I/O Server
			CPISIOInterface.ISRenameVolume_MT(VolumeId,CurrVolBlock.value, HomeSite.value,
			CurrVolBlockPath.value,HomeSiteAdd.value, HomePort.value,
			NewVolumeName,handleToSMS, Version,cabinetName,oSMSType.value, JtsIsrvr,oneFormat.value);
		}
		catch (JPISException ISExcep)
		{
			try
			{
				// Restore the old Volume Name in TS database
				JtsIsrvr.NGOISRenameVolume(cabinetName,VolumeId,VolumeName.value,CurrVolBlock,
				CurrVolBlockPath, VolumeName,HomeSite, HomeSiteAdd, HomePort, oSQLStat, oneFormat);
				if(oSQLStat.value != 0)
				{
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
						"RenameVolume_MT-> SQLRenameVolume failed after IO->Again change the VolumeName/NGOISRenameVolume",
						oSQLStat.errorMsg,
						false, null);
						message = "RenameVolume_MT-> SQLRenameVolume failed after IO->Again change the VolumeName/NGOISRenameVolume : " + oSQLStat.errorMsg;
						if(JtsCloseConFlag)
						{
							JtsIsrvr.NGOCloseConnection();
						}
						if(handleToSMS != null)
						{
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
						}

						throw new JPISException(oSQLStat.value, message);
				}
			}
			catch (JtsException Excep)
			{	


				int JtsCode = Excep.getErrorCode();
				message = "RenameVolume_MT/NGOISRenameVolume : " + Excep.errorMsg;
						// Log The ERROR
				CPISGeneral.ErrorLog_MT(5, JtsCode,
				  "RenameVolume_MT-> SQLRenameVolume status after IO->Again change the VolumeName to the old one/NGOISRenameVolume ",
					message, false, null,Excep	);
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				if(handleToSMS != null)
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(  handleToSMS,false,null);
				}
				throw new JPISException(JtsCode, message);
			}// end of try
			// The rollback worked, so the resources are released and the original I/O Server error
			// is rethrown to the caller.
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			if(handleToSMS != null)
			{
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(  handleToSMS,false,null);
			}

			// Just throw the catched exception.
			throw ISExcep;
		}
	}
	// On success, release this method's own connection and any SMS connection opened above.
	if(JtsCloseConFlag)
	{
		JtsIsrvr.NGOCloseConnection();
	}
	if(handleToSMS != null)
	{
		CPISIOInterface.ISDisconnectFromRemoteSMS_MT(  handleToSMS,false,null);
	}
}	catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
						   "RenameVolume_MT/Exception",
						   e.getMessage(), false, null,e);
			message="RenameVolume_MT/Exception : " + e.getMessage();
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}

			throw new JPISException(JtsCode, message);
		}
	catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
						   "RenameVolume_MT/Error",
						   er.getMessage(), false, null,er);
			message="RenameVolume_MT/Error : " + er.getMessage();
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}

			throw new JPISException(JtsCode, message);
		}


} // End of RenameVolume_MT
/**
*Call this function to change the block size of a Volume of cabinet in a Image server. To call this function you
* should create a connection to Image server and pass the connection handle or Image server connection parameter.
* A connection opened by this function is closed after function execution.
*
* @param JtsCon - Connection handle to connect to the Image server.
* @param JtsAddress - Image server host address.
* @param PortId - Image server port.
* @param cabinetName - cabinet name to query the volume.
* @param VolumeId - volume id for which we are changing the block size.
* @param NewVolBlockSize - new Volume Block Size of the volume.
* @throws JPISException - Throws JPISException in case of error.
*/
public static void ChangeVolBlockSize_MT(JtsConnection JtsCon, String JtsAddress,
     short PortId, String cabinetName, short VolumeId, short NewVolBlockSize)
   throws JPISException
{


	JtsImgSrvr JtsIsrvr	  = null;
	boolean JtsCloseConFlag		  = false;
	String  message	= null;
    // The SMS handle is declared outside the try, but the outer catch handlers never disconnect
    // it.
    CSMSRqstr handleToSMS = null;
	String ISEncoding = CImageServer.ISEncoding;
	try
	{
		if (JtsCon == null && JtsAddress == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001,
				   "ChangeVolBlockSize_MT",
				   "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
				   false, null);
			message = "ChangeVolBlockSize_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			throw new JPISException(-6001, message);
		}
		if (PortId < 0 || PortId > 65535 )
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "ChangeVolBlockSize_MT",
			"Invalid PortId specified for Transaction Server.", false, null);
			message = "ChangeVolBlockSize_MT: Invalid PortId : " + PortId + " specified for Transaction Server.";
			throw new JPISException(-6001, message);
		}
		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001,"ChangeVolBlockSize_MT",
			"Invalid cabinet name specified.", false, null);
			message = "ChangeVolBlockSize_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
			throw new JPISException(-6001, message);
		}
		if (VolumeId <=0)
		{
			CPISGeneral.ErrorLog_MT(3, -6001,
			"ChangeVolBlockSize_MT", "Invalid VolumeId specified.", false, null);
			message = "ChangeVolBlockSize_MT : Invalid VolumeId : " + VolumeId + " specified.";
			throw new JPISException(-6001, message);
		}
		// The block size must be between 1 and 2047. For example, 2047 is accepted and 2048 is
		// rejected.
		if (NewVolBlockSize <=0 || NewVolBlockSize >= 2048)
		{
			CPISGeneral.ErrorLog_MT(3, -6001,
			"ChangeVolBlockSize_MT", "Volume Block Size is beyond the limits. It should be greater than 0 and less than : " + NewVolBlockSize + " specified.", false, null);
			message = "ChangeVolBlockSize_MT : Invalid Volume Block Size : " + NewVolBlockSize + " specified.";
			throw new JPISException(-6001, message);
		}

		if(CImageServer.IsJNDI)
		{
			try
			{
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
				CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,
				CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
				JtsCloseConFlag = true;
			}
			catch (JtsException JtsExcep)
			{
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode,
						   "ChangeVolBlockSize_MT/NGOConnectToServer",
						   JtsExcep.errorMsg, false , null,JtsExcep);
				message="ChangeVolBlockSize_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
				throw new JPISException(JtsCode, message);
			}
		}
		else
		{
			// Create a new socket when no connection handle is passed
			if (JtsCon == null)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode,
						   "ChangeVolBlockSize_MT/NGOConnectToServer",
						   JtsExcep.errorMsg, false , null,JtsExcep);
					message="ChangeVolBlockSize_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} // end of if socket Handle is null
			else
			{
				// Socket handle is not null. So simply use it for socket connection.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}
		}  //// End of NO JNDI

		JPDBInteger oSQLStat    = new JPDBInteger();
		JPDBShort   HomeSite    = new JPDBShort();
		JPDBShort   VolBlockSize	= new JPDBShort();

		JPDBString  HomeSiteAdd = new JPDBString();
		JPDBShort		HomePort			= new JPDBShort();
		JPDBString CurrVolBlockPath = new JPDBString();
		JPDBInteger CurrVolBlock = new JPDBInteger();
		JPDBShort oSMSType = new JPDBShort();
		try
		{

			// First update the Volume Block Size in TS database and read volume identification
			JtsIsrvr.NGOISChangeVolBlockSize(cabinetName, VolumeId,
					NewVolBlockSize,1,CurrVolBlock, CurrVolBlockPath,VolBlockSize, HomeSite,
					HomeSiteAdd, HomePort, oSQLStat, oSMSType);
			// Check for the error condition
			if(oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
							"ChangeVolBlockSize_MT/NGOISChangeVolBlockSize",
							oSQLStat.errorMsg, false, null);
				message = "ChangeVolBlockSize_MT/NGOISChangeVolBlockSize: " + oSQLStat.errorMsg;
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(oSQLStat.value, message);
			}
		} //End Of try
		catch (JtsException Excep)
		{
				int JtsCode = Excep.getErrorCode();
				message = "ChangeVolBlockSize_MT/NGOISChangeVolBlockSize: " + Excep.errorMsg;

					// Log The ERROR
				CPISGeneral.ErrorLog_MT(5, JtsCode,
					   "ChangeVolBlockSize_MT/NGOISChangeVolBlockSize",
					   message, false, null,Excep);
					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}

					throw new JPISException(JtsCode, message);
		} // End of Catch

		// This version string is passed through to the I/O Server calls.
		String Version = "4.0";
		if(oSMSType.value == 1)
		{
			// Connect to the SMS Server
			try
			{
				 handleToSMS = new CSMSRqstr();
        		// A failed SMS connect leaves the new block size in the database without a
        		// rollback.
        		CPISIOInterface.ISConnectToRemoteSMS_MT(handleToSMS, HomeSiteAdd.value, HomePort.value, false, null);
			}
			catch(JPISException e)
			{
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				// Throw the caught exception.
				throw e;
			}

		}
		try
		{
	      	// Change the block size on the I/O Server
			CPISIOInterface.ISChangeVolBlockSize_MT(VolumeId, CurrVolBlock.value,
    				HomeSite.value, CurrVolBlockPath.value, HomeSiteAdd.value,
			  		HomePort.value, NewVolBlockSize, handleToSMS, Version,
			  		cabinetName,oSMSType.value, JtsIsrvr);
		} // end of try
		catch (JPISException ISExcep)
		{
			try
			{
	      			// Restore the old Volume Block Size in TS database
				JtsIsrvr.NGOISChangeVolBlockSize(cabinetName, VolumeId,
				  	VolBlockSize.value,0,CurrVolBlock, CurrVolBlockPath,VolBlockSize, HomeSite,
				  	HomeSiteAdd, HomePort, oSQLStat);
				if(oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
						"ChangeVolBlockSize_MT-> SQLChangeVolBlockSize failed after IO->Again change the VolBlockSize/NGOISChangeVolBlockSize",
						oSQLStat.errorMsg,
						false, null);
					message = "ChangeVolBlockSize_MT-> SQLChangeVolBlockSize failed after IO->Again change the VolBlockSize/NGOISChangeVolBlockSize: " + oSQLStat.errorMsg;
					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}
					if(handleToSMS != null)
					{
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
					}
					throw new JPISException(oSQLStat.value, message);
				}
			}
			catch (JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				message = "ChangeVolBlockSize_MT/NGOISChangeVolBlockSize : " + Excep.errorMsg;
					// Log The ERROR
				CPISGeneral.ErrorLog_MT(5, JtsCode,
						"ChangeVolBlockSize_MT-> SQLChangeVolBlockSize status after IO->Again change the VolumeName to the old one/NGOISChangeVolBlockSize ",
						message, false, null,Excep	);
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				if(handleToSMS != null)
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(  handleToSMS,false,null);
				}
				throw new JPISException(JtsCode, message);
			}// end of try
			// The rollback succeeded, so resources are released and the original I/O Server error
			// is rethrown.
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			if(handleToSMS != null)
			{
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(  handleToSMS,false,null);
			}
			// Just throw the catched exception.
			throw ISExcep;
		}
		// On success, close the connection only if this method opened it, and disconnect from the
		// SMS if it was used.
		if(JtsCloseConFlag)
		{
			JtsIsrvr.NGOCloseConnection();
		}
		if(handleToSMS != null)
		{
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(  handleToSMS,false,null);
		}
	}	catch(Exception e)
	{
		// Like the rename method, any exception is rethrown here with code -1000, replacing the
		// code it carried.
		int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ChangeVolBlockSize_MT/Exception",
		  			e.getMessage(), false, null,e);
		message="ChangeVolBlockSize_MT/Exception : " + e.getMessage();
		if(JtsCloseConFlag)
		{
			JtsIsrvr.NGOCloseConnection();
		}
		throw new JPISException(JtsCode, message);
	}
		catch(Error er)
		{
		  	int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
								"ChangeVolBlockSize_MT/Error",
						   		er.getMessage(), false, null,er);
			message="ChangeVolBlockSize_MT/Error : " + er.getMessage();
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode, message);
		}
}// End of ChangeVolBlockSize_MT



    /**
     * Changes the replicate type of a volume. If the IO change fails, the old
     * replicate type is written back to the database.
     */
    public static void ChangeReplicateType_MT(JtsConnection JtsCon,
            String JtsAddress, short PortId, String cabinetName, short VolumeId,
            char NewReplicateType)
            throws JPISException {
        // ISConnection Info - Connection Common Info
        JtsImgSrvr JtsIsrvr = null;

        /*
         * Boolean value to decide whether the JtsImgSrvr for the current thread
         * socket has been created by the connect API inside this method. If
         * yes, it should be closed before returning the control. If no there
         * should not be an attempt to close the same.
         */
        boolean JtsCloseConFlag = false;

        String message = null;
        CSMSRqstr handleToSMS = null;

        /*
         * To get the encoding value from the CImageServer class
         */
        String ISEncoding = CImageServer.ISEncoding;

        try {
            // At least one way to reach the Transaction Server is required: an open connection or
            // an address. Both null fails with -6001 before any connection is tried.
            if
            ((JtsCon == null) &&
                    (JtsAddress == null)) {
                CPISGeneral.ErrorLog_MT(3,
                        -6001,
                        "ChangeReplicateType_MT",
                        "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                        false, null);
                message =
                        "ChangeReplicateType_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            // check the port id for validity
            if (PortId < 0 || PortId > 65535) {
                CPISGeneral
                        .ErrorLog_MT(
                                3,
                                -6001,
                                "ChangeReplicateType_MT",
                                "Invalid PortId specified for Transaction Server.",
                                false, null);
                message =
                        "ChangeReplicateType_MT: Invalid PortId : " + PortId
                                + " specified for Transaction Server.";
                throw new JPISException(-6001, message);
            }
            // check for valid cabinet name
            if
            (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3,
                        -6001,
                        "ChangeReplicateType_MT",
                        "Invalid cabinet name specified.", false, null);
                message =
                        "ChangeReplicateType_MT : Invalid Cabinet Name : " + cabinetName
                                + " specified.";
                throw new JPISException(
                        -6001, message);
            }

            // Volume ids start at 1, so zero and negative ids are rejected.
            if
            (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3,
                        -6001,
                        "ChangeReplicateType_MT", "Invalid VolumeId specified.",
                        false, null);
                message =
                        "ChangeReplicateType_MT : Invalid VolumeId : " + VolumeId
                                + " specified.";
                throw new JPISException(-6001, message);
            } // end of checking for VolumeId

            // check for NewReplicateType
            if
            ((NewReplicateType != 'A') &&
                    (NewReplicateType != 'L')) {
                CPISGeneral.ErrorLog_MT(3,
                        -6001,
                        "ChangeReplicateType_MT",
                        "Invalid ReplicateType specified.", false, null);
                message =
                        "ChangeReplicateType_MT : Invalid ReplicateType : " + NewReplicateType
                                + " specified.";
                throw new JPISException(-6001, message);
            } // end of checking for NewReplicateType

            if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    // connect to the server
                    JtsIsrvr
                            .NGOConnectToServer(CImageServer.ISProviderURL,
                                    CImageServer.ISJndiContextFactory,
                                    CImageServer.ISLookupBean,
                                    CImageServer.ISUrlPackagePrefix,
                                    CImageServer.ISPartitionName);
                    // The flag is set only after the connect succeeds. A failed connect therefore
                    // never leads to a close of a server that was never opened.
                    JtsCloseConFlag = true; // connection opened here - so it
                                            // should be closed
                } // End try block
                catch (JtsException JtsExcep) {
                    // JtsIsrvr is cleared so that no half-built server is left behind after a
                    // failed connect. The flag is still false here, so the outer handlers will not
                    // try to close it.
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.
                            ErrorLog_MT(
                                    5,
                                    JtsCode,
                                    "ChangeReplicateType_MT/NGOConnectToServer",
                                    JtsExcep.errorMsg, false, null,
                                    JtsExcep);
                    message =
                            "ChangeReplicateType_MT/NGOConnectToServer : " + JtsExcep.
                            errorMsg;
                    throw new JPISException(JtsCode, message);
                } // End catch block
            } // End of if(CImageServer.IsJNDI)
            else if (JtsCon == null) { // connection is not yet
                                       // established
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    // connect to the server
                    JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                    JtsCloseConFlag = true; // connection opened here - so it
                                            // should be closed
                } // End try block
                catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.
                            ErrorLog_MT(
                                    5,
                                    JtsCode,
                                    "ChangeReplicateType_MT/NGOConnectToServer",
                                    JtsExcep.errorMsg, false, null,
                                    JtsExcep);
                    message =
                            "ChangeReplicateType_MT/NGOConnectToServer : " + JtsExcep.
                            errorMsg;
                    throw new JPISException(JtsCode, message);
                } // End catch block
            } // End if(JtsCon == null)
            else { // connection is already available
                // This wraps the caller's connection. JtsCloseConFlag stays false, so this method
                // never closes a connection it did not open.
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }

            JPDBInteger oSQLStat = new JPDBInteger();
            JPDBShort HomeSite = new JPDBShort();
            JPDBChar ReplicateType = new JPDBChar();
            JPDBString HomeSiteAdd = new JPDBString();
            JPDBShort HomePort = new JPDBShort();
            JPDBString CurrVolBlockPath = new JPDBString();
            JPDBInteger CurrVolBlock = new JPDBInteger();
            JPDBShort oSMSType = new JPDBShort();
            JPDBString oneFormat = new JPDBString();

            // CHANGE THE DATABASE - TABLE
            try {
                // This single call updates the table and also returns the volume's current block,
                // block path, old replicate type, home site, SMS type and format flag. Every later
                // step depends on these output holders.
                JtsIsrvr.
                        NGOISChangeReplicateType(
                                cabinetName, VolumeId,
                                NewReplicateType, CurrVolBlock,
                                CurrVolBlockPath, ReplicateType, HomeSite,
                                HomeSiteAdd, HomePort, oSQLStat, oSMSType,
                                oneFormat);
                // A nonzero status means the table was not changed. No rollback is needed, only
                // the close and the throw.
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2,
                            oSQLStat.value,
                            "ChangeReplicateType_MT/NGOISChangeReplicateType",
                            oSQLStat.errorMsg, false, null);
                    message =
                            "ChangeReplicateType_MT/NGOISChangeReplicateType: " + oSQLStat.
                            errorMsg;
                    // The connection is closed before the throw because nothing later closes it on
                    // this path. A connection passed in by the caller is left open.
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(oSQLStat.value, message);
                }
            } // End try block
            catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                message =
                        "ChangeReplicateType_MT/NGOISChangeReplicateType: " + Excep.
                        errorMsg;
                CPISGeneral.
                        ErrorLog_MT(
                                5,
                                JtsCode,
                                "ChangeReplicateType_MT/NGOISChangeReplicateType",
                                message, false, null, Excep);
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(JtsCode, message);
            } // End catch block

            /*
             * Table got changed successfully. Now connect to the home site if
             * needed and change the volume through IO
             */
            // Value used while updating the volume information
            String Version = "4.0";
            // The home site is reached through a remote SMS handle only when the database reports
            // SMS type 1; for any other type handleToSMS stays null and the IO call below receives
            // null.
            if
            (oSMSType.value == 1) {
                try {
                    /*
                     * Create an SMS Request Object Pointing to the Home
                     * Site as the Remote WebServer
                     */
                    handleToSMS = new CSMSRqstr();
                    // If the SMS connect fails, the table keeps the new type, because no rollback
                    // is attempted on this path. Only the connection is closed before the error is
                    // rethrown.
                    CPISIOInterface.
                            ISConnectToRemoteSMS_MT(handleToSMS,
                                    HomeSiteAdd.value, HomePort.value, false,
                                    null);
                } // End of try block
                catch (JPISException e) {
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw e;
                }
            } // End of if oSMSType.value == 1

            // The IO change runs only when the database returns "N" here; for any other value the
            // method ends after the table update and the cleanup below, with no IO call and no
            // rollback.
            if
            (oneFormat.value.equals("N")) {
                try {
                    CPISIOInterface.
                            ISChangeReplicateType_MT(VolumeId,
                                    CurrVolBlock.value,
                                    HomeSite.value,
                                    CurrVolBlockPath.value, HomeSiteAdd.value,
                                    HomePort.value, NewReplicateType,
                                    handleToSMS, Version, cabinetName,
                                    oSMSType.value, JtsIsrvr,
                                    oneFormat.value);
                } // End of try block
                /*
                 * Change the database table back to its original state if
                 * an exception is encountered.
                 */
                catch (JPISException ISExcep) {
                    // now update the tables with the old replicate type
                    try {
                        // The first call filled ReplicateType with the previous type. The same
                        // holder is passed both as input and as output, so its value is read into
                        // the argument before the call overwrites it.
                        JtsIsrvr.NGOISChangeReplicateType(cabinetName,
                                VolumeId, ReplicateType.value,
                                CurrVolBlock, CurrVolBlockPath,
                                ReplicateType, HomeSite, HomeSiteAdd,
                                HomePort, oSQLStat);
                    } catch (JtsException Excep) {
                        int JtsCode = Excep.getErrorCode();
                        message = "ChangeReplicateType_MT/NGOISChangeReplicateType : " +
                                Excep.errorMsg;
                        CPISGeneral.
                                ErrorLog_MT(
                                        5,
                                        JtsCode,
                                        "ChangeReplicateType_MT-> SQLChangeReplicateType status after IO->Again change the VolumeName to the old one/NGOISChangeReplicateType ",
                                        message, false, null, Excep);
                        // Every exit from here on has to release both the connection opened by
                        // this method and the remote SMS handle. The SMS handle is released on
                        // each path whether or not this method opened the connection.
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        if
                        (handleToSMS != null) {
                            CPISIOInterface.
                            ISDisconnectFromRemoteSMS_MT(handleToSMS,
                                    false, null);
                        }
                        throw new JPISException(JtsCode, message);
                    } // End catch block

                    // The rollback worked, so the caller gets the original IO exception rather
                    // than a database error, and the failure points at its real cause.
                    if (oSQLStat.value == 0) {
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        if
                        (handleToSMS != null) {
                            CPISIOInterface.
                            ISDisconnectFromRemoteSMS_MT(handleToSMS,
                                    false, null);
                        }
                        throw ISExcep; // Rethrow the exception
                    } // End oSQLStat.value == 0
                    else {
                        CPISGeneral.
                                ErrorLog_MT(
                                        2,
                                        oSQLStat.value,
                                        "ChangeReplicateType_MT-> SQLChangeReplicateType failed after IO->Again change the VolBlockSize/NGOISChangeReplicateType",
                                        oSQLStat.errorMsg, false, null);
                        message =
                                "ChangeReplicateType_MT-> SQLChangeReplicateType failed after IO->Again change the VolBlockSize/NGOISChangeReplicateType: " + oSQLStat.
                                errorMsg;
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        if
                        (handleToSMS != null) {
                            CPISIOInterface.
                            ISDisconnectFromRemoteSMS_MT(handleToSMS,
                                    false, null);
                        }
                        throw new JPISException(
                                oSQLStat.value, message);
                    } // End else of oSQLStat.value == 0
                } // End of catch block
            } // End of If oneFormat.value.equals("N")
            // Normal exit: the connection is closed first, then the SMS handle.
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            /*
             * Check if the SMS Object was created. If so dereference it.
             */
            if
            (handleToSMS != null) {
                CPISIOInterface.
                ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
            }
            return;
        }// end of main try block
        catch (Exception e) {
            // Any other Exception or Error raised inside the main block is logged and reported to
            // the caller as code -1000, with the original message attached.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,
                    JtsCode,
                    "ChangeReplicateType_MT/Exception", e.getMessage(), false,
                    null, e);
            message =
                    "ChangeReplicateType_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        } // End catch(Exception e)
        catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,
                    JtsCode,
                    "ChangeReplicateType_MT/Error", er.getMessage(), false,
                    null, er);
            message = "ChangeReplicateType_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        } // End catch(Error er)
    }

    /**
     * Changes the one-PN-file-per-document setting of a volume. If the IO
     * change fails, the old setting is written back to the database.
     */
    public static void ChangeOnePNFilePerDoc_MT(JtsConnection JtsCon,
            String JtsAddress, short PortId, String cabinetName, short VolumeId,
            char OnePNFilePerDoc)
            throws JPISException {
        // ISConnection Info - Connection Common Info
        JtsImgSrvr JtsIsrvr = null;

        /*
         * Boolean value to decide whether the JtsImgSrvr for the current thread
         * socket has been created by the connect API inside this method. If
         * yes, it should be closed before returning the control. If no there
         * should not be an attempt to close the same.
         */
        boolean JtsCloseConFlag = false;

        String message = null;
        CSMSRqstr handleToSMS = null;

        /*
         * To get the encoding value from the CImageServer class
         */
        String ISEncoding = CImageServer.ISEncoding;

        try {
            if
            ((JtsCon == null) &&
                    (JtsAddress == null)) {
                CPISGeneral.ErrorLog_MT(3,
                        -6001,
                        "ChangeOnePNFilePerDoc_MT",
                        "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                        false, null);
                message =
                        "ChangeOnePNFilePerDoc_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            // check the port id for validity
            if (PortId < 0 || PortId > 65535) {
                CPISGeneral
                        .ErrorLog_MT(
                                3,
                                -6001,
                                "ChangeOnePNFilePerDoc_MT",
                                "Invalid PortId specified for Transaction Server.",
                                false, null);
                message =
                        "ChangeOnePNFilePerDoc_MT: Invalid PortId : " + PortId
                                + " specified for Transaction Server.";
                throw new JPISException(-6001, message);
            }
            // check for valid cabinet name
            if
            (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3,
                        -6001,
                        "ChangeOnePNFilePerDoc_MT",
                        "Invalid cabinet name specified.", false, null);
                message =
                        "ChangeOnePNFilePerDoc_MT : Invalid Cabinet Name : " + cabinetName
                                + " specified.";
                throw new JPISException(
                        -6001, message);
            }

            // Volume ids start at 1, so zero and negative ids are rejected.
            if
            (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3,
                        -6001,
                        "ChangeOnePNFilePerDoc_MT",
                        "Invalid VolumeId specified.",
                        false, null);
                message =
                        "ChangeOnePNFilePerDoc_MT : Invalid VolumeId : " + VolumeId
                                + " specified.";
                throw new JPISException(-6001, message);
            } // end of checking for VolumeId

            // check for OnePNFilePerDoc
            if
            ((OnePNFilePerDoc != 'Y') &&
                    (OnePNFilePerDoc != 'N')) {
                CPISGeneral.ErrorLog_MT(3,
                        -6001,
                        "ChangeOnePNFilePerDoc_MT",
                        "Invalid OnePNFilePerDoc specified.", false, null);
                message =
                        "ChangeOnePNFilePerDoc_MT : Invalid OnePNFilePerDoc : " + OnePNFilePerDoc
                                + " specified.";
                throw new JPISException(-6001, message);
            } // end of checking for OnePNFilePerDoc

            // The JNDI setting takes priority: when IsJNDI is set, a fresh connection is always
            // opened and any JtsCon passed in is ignored.
            if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    // connect to the server
                    JtsIsrvr
                            .NGOConnectToServer(CImageServer.ISProviderURL,
                                    CImageServer.ISJndiContextFactory,
                                    CImageServer.ISLookupBean,
                                    CImageServer.ISUrlPackagePrefix,
                                    CImageServer.ISPartitionName);
                    // The flag is set only after the connect succeeds, so a failed connect never
                    // leads to a close.
                    JtsCloseConFlag = true; // connection opened here - so it
                                            // should be closed
                } // End try block
                catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.
                            ErrorLog_MT(
                                    5,
                                    JtsCode,
                                    "ChangeOnePNFilePerDoc_MT/NGOConnectToServer",
                                    JtsExcep.errorMsg, false, null,
                                    JtsExcep);
                    message =
                            "ChangeOnePNFilePerDoc_MT/NGOConnectToServer : " + JtsExcep.
                            errorMsg;
                    throw new JPISException(JtsCode, message);
                } // End catch block
            } // End of if(CImageServer.IsJNDI)
            else if (JtsCon == null) { // connection is not yet
                                       // established
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    // connect to the server
                    JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                    JtsCloseConFlag = true; // connection opened here - so it
                                            // should be closed
                } // End try block
                catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.
                            ErrorLog_MT(
                                    5,
                                    JtsCode,
                                    "ChangeOnePNFilePerDoc_MT/NGOConnectToServer",
                                    JtsExcep.errorMsg, false, null,
                                    JtsExcep);
                    message =
                            "ChangeOnePNFilePerDoc_MT/NGOConnectToServer : " + JtsExcep.
                            errorMsg;
                    throw new JPISException(JtsCode, message);
                } // End catch block
            } // End if(JtsCon == null)
            else { // connection is already available
                // This wraps the caller's connection. The flag stays false, so the connection is
                // left open for the caller.
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }

            JPDBInteger oSQLStat = new JPDBInteger();
            JPDBShort HomeSite = new JPDBShort();
            JPDBChar oOnePNFilePerDoc = new JPDBChar();
            JPDBString HomeSiteAdd = new JPDBString();
            JPDBShort HomePort = new JPDBShort();
            JPDBString CurrVolBlockPath = new JPDBString();
            JPDBInteger CurrVolBlock = new JPDBInteger();
            JPDBShort oSMSType = new JPDBShort();

            // CHANGE THE DATABASE - TABLE
            try {
                // This is the same server call as the replicate-type change, with a trailing true.
                // The new setting goes in the replicate-type slot, and oOnePNFilePerDoc receives
                // the previous setting.
                JtsIsrvr.
                        NGOISChangeReplicateType
                        (cabinetName, VolumeId,
                                OnePNFilePerDoc, CurrVolBlock,
                                CurrVolBlockPath, oOnePNFilePerDoc,
                                HomeSite, HomeSiteAdd, HomePort, oSQLStat,
                                oSMSType, true);
                // A nonzero status means the table was not changed, so the method only closes the
                // connection and throws.
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2,
                            oSQLStat.value,
                            "ChangeOnePNFilePerDoc_MT/NGOISChangeReplicateType",
                            oSQLStat.errorMsg, false, null);
                    message =
                            "ChangeOnePNFilePerDoc_MT/NGOISChangeReplicateType: " + oSQLStat.
                            errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(oSQLStat.value, message);
                }
            } // End try block
            catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                message =
                        "ChangeOnePNFilePerDoc_MT/NGOISChangeReplicateType: " + Excep.
                        errorMsg;
                CPISGeneral.
                        ErrorLog_MT(
                                5,
                                JtsCode,
                                "ChangeOnePNFilePerDoc_MT/NGOISChangeReplicateType",
                                message, false, null, Excep);
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(JtsCode, message);
            } // End catch block

            /*
             * Table got changed successfully. Now connect to the home site if
             * needed and change the volume through IO
             */
            // Value used while updating the volume information
            String Version = "4.0";
            // The remote SMS handle is created only for SMS type 1. Otherwise it stays null and is
            // passed as null to the IO call.
            if
            (oSMSType.value == 1) {
                try {
                    /*
                     * Create an SMS Request Object Pointing to the Home
                     * Site as the Remote WebServer
                     */
                    handleToSMS = new CSMSRqstr();
                    CPISIOInterface.
                            ISConnectToRemoteSMS_MT(handleToSMS,
                                    HomeSiteAdd.value, HomePort.value, false,
                                    null);
                } // End of try block
                catch (JPISException e) {
                    // The table keeps the new setting on this path. Only the connection is closed
                    // before the error is rethrown.
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw e;
                }
            } // End of if oSMSType.value == 1

            // Unlike the replicate-type change, the IO step here runs whatever the format flag
            // says.
            try {
                CPISIOInterface.
                        ISChangeOnePNFilePerDoc_MT(VolumeId,
                                CurrVolBlock.value, HomeSite.value,
                                CurrVolBlockPath.value, HomeSiteAdd.value,
                                HomePort.value, OnePNFilePerDoc,
                                handleToSMS, Version, cabinetName,
                                oSMSType.value, JtsIsrvr);
            } // End of try block
            /*
             * Change the database table back to its original state if an
             * exception is encountered.
             */
            catch (JPISException ISExcep) {
                // now update the tables with the old setting
                try {
                    // Rollback: the previous setting returned by the first call is written back.
                    // The holder is both the input and the output, and its value is read before
                    // the call overwrites it.
                    JtsIsrvr.NGOISChangeReplicateType(cabinetName,
                            VolumeId, oOnePNFilePerDoc.value,
                            CurrVolBlock, CurrVolBlockPath,
                            oOnePNFilePerDoc, HomeSite, HomeSiteAdd,
                            HomePort, oSQLStat, true);
                } catch (JtsException Excep) {
                    int JtsCode = Excep.getErrorCode();
                    message = "ChangeOnePNFilePerDoc_MT/NGOISChangeReplicateType : " +
                            Excep.errorMsg;
                    CPISGeneral.
                            ErrorLog_MT(
                                    5,
                                    JtsCode,
                                    "ChangeOnePNFilePerDoc_MT-> SQLChangeReplicateType status after IO->Again change the VolumeName to the old one/NGOISChangeReplicateType ",
                                    message, false, null, Excep);
                    // Each exit releases the connection opened here and any remote SMS handle.
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    if
                    (handleToSMS != null) {
                        CPISIOInterface.
                        ISDisconnectFromRemoteSMS_MT(handleToSMS,
                                false, null);
                    }
                    throw new JPISException(JtsCode, message);
                } // End catch block

                // The rollback worked, so the original IO exception is rethrown to show the real
                // cause.
                if (oSQLStat.value == 0) {
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    if
                    (handleToSMS != null) {
                        CPISIOInterface.
                        ISDisconnectFromRemoteSMS_MT(handleToSMS, false,
                                null);
                    }
                    throw ISExcep; // Rethrow the exception
                } // End oSQLStat.value == 0
                else {
                    CPISGeneral.
                            ErrorLog_MT(
                                    2,
                                    oSQLStat.value,
                                    "ChangeOnePNFilePerDoc_MT-> SQLChangeReplicateType failed after IO->Again change the VolBlockSize/NGOISChangeReplicateType",
                                    oSQLStat.errorMsg, false, null);
                    message =
                            "ChangeOnePNFilePerDoc_MT-> SQLChangeReplicateType failed after IO->Again change the VolBlockSize/NGOISChangeReplicateType: " + oSQLStat.
                            errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    if
                    (handleToSMS != null) {
                        CPISIOInterface.
                        ISDisconnectFromRemoteSMS_MT(handleToSMS, false,
                                null);
                    }
                    throw new JPISException(oSQLStat.
                            value, message);
                } // End else of oSQLStat.value == 0
            } // End of catch block
            // Normal exit: the connection is closed first, then the SMS handle.
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            /*
             * Check if the SMS Object was created. If so dereference it.
             */
            if
            (handleToSMS != null) {
                CPISIOInterface.
                ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
            }
            return;
        }// end of main try block
        catch (Exception e) {
            // Any other Exception or Error inside the main block is reported as code -1000, with
            // the original message attached.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,
                    JtsCode,
                    "ChangeOnePNFilePerDoc_MT/Exception", e.getMessage(), false,
                    null, e);
            message =
                    "ChangeOnePNFilePerDoc_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        } // End catch(Exception e)
        catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,
                    JtsCode,
                    "ChangeOnePNFilePerDoc_MT/Error", er.getMessage(), false,
                    null, er);
            message = "ChangeOnePNFilePerDoc_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        } // End catch(Error er)
    }


	/**
	 * Static transaction helpers for image server volumes; errors are logged and then raised as
	 * JPISException carrying the same code.
	 */
    /**
    *   Deletes every block of the given volume replica through the transaction server
    *   and then removes each block at the remote replica site.
    */
    public static void DeleteVolumeReplica_MT ( JtsConnection JtsCon,
         String JtsAddress,
         short PortId,
         String cabinetName,
         short VolumeId,
         short ReplicaSite )
         throws JPISException
    {
        int i = 0;
        JtsImgSrvr      JtsIsrvr = null;
        boolean         JtsCloseConFlag = false;
        String      message = null;
        // Read once so every JtsImgSrvr built below uses the same encoding.
        String ISEncoding = CImageServer.ISEncoding;
        try
        {
            // Either an open connection or an address to connect to is required; with IsJNDI set
            // neither is used, yet one must still be given to pass this check.
            if ( JtsCon == null && JtsAddress == null )
            {
                CPISGeneral.ErrorLog_MT ( 3,
                                          -6001,
                                          "DeleteVolumeReplica_MT",
                                          "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                          false, null );
                message = "DeleteVolumeReplica_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException ( -6001, message );
            }

            // The port is a short, so values above 32767 never arrive and the upper bound never
            // fires; only negatives are caught here.
            if ( PortId < 0 || PortId > 65535  )
            {
                CPISGeneral.ErrorLog_MT ( 3,
                                          -6001,
                                          "DeleteVolumeReplica_MT",
                                          "Invalid PortId specified for Transaction Server.",
                                          false, null );
                message = "DeleteVolumeReplica_MT: Invalid PortId : " + PortId + " specified for Transaction Server.";
                throw new JPISException ( -6001, message );
            }

            if ( cabinetName == null )
            {
                CPISGeneral.ErrorLog_MT ( 3,
                                          -6001,
                                          "DeleteVolumeReplica_MT",
                                          "Invalid cabinet name specified.",
                                          false, null );
                message = "DeleteVolumeReplica_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
                throw new JPISException ( -6001, message );
            }

            // Volume and replica site ids start at 1; zero and negatives are rejected before any
            // connection is opened.
            if ( VolumeId <= 0 )
            {
                CPISGeneral.ErrorLog_MT ( 3,
                                          -6001,
                                          "DeleteVolumeReplica_MT",
                                          "Invalid VolumeId specified.",
                                          false, null );
                message = "DeleteVolumeReplica_MT : Invalid VolumeId : " + VolumeId + " specified.";
                throw new JPISException ( -6001, message );
            }

            if ( ReplicaSite <= 0 )
            {
                CPISGeneral.ErrorLog_MT ( 3,
                                          -6001,
                                          "DeleteVolumeReplica_MT",
                                          "Invalid ReplicaSite specified.",
                                          false, null );
                message = "DeleteVolumeReplica_MT : Invalid ReplicaSite: " + ReplicaSite + " specified.";
                throw new JPISException ( -6001, message );
            }

            // With IsJNDI set, the connection always comes from the image server settings and both
            // JtsCon and JtsAddress are ignored.
            if ( CImageServer.IsJNDI )
            {
                try
                {
                    JtsIsrvr = new JtsImgSrvr ( ISEncoding );
                    JtsIsrvr.NGOConnectToServer ( CImageServer.ISProviderURL,
                                      CImageServer.ISJndiContextFactory,
                                      CImageServer.ISLookupBean,
                                      CImageServer.ISUrlPackagePrefix,
                                      CImageServer.ISPartitionName );
                    // JtsCloseConFlag marks a connection this method opened and so must close on
                    // every exit; a caller's connection is left open.
                    JtsCloseConFlag = true;
                }
                catch ( JtsException JtsExcep )
                {
                    // Cleared so no later path tries to close a connection that never opened; the
                    // flag is still false here anyway.
                    JtsIsrvr = null;
                    int     JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT ( 5,
                                              JtsCode,
                                              "DeleteVolumeReplica_MT/NGOConnectToServer",
                                              JtsExcep.errorMsg,
                                              false, null, JtsExcep );
                    message = "DeleteVolumeReplica_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                    throw new JPISException ( JtsCode, message );
                }
            }
            else
            {
                if ( JtsCon == null )
                {
                    try
                    {
                        JtsIsrvr = new JtsImgSrvr ( ISEncoding );
                        JtsIsrvr.NGOConnectToServer ( JtsAddress, PortId, 0 );
                        JtsCloseConFlag = true;
                    }
                    catch ( JtsException JtsExcep )
                    {
                        JtsIsrvr = null;
                        int     JtsCode = JtsExcep.getErrorCode();
                        CPISGeneral.ErrorLog_MT ( 5,
                                                  JtsCode,
                                                  "DeleteVolumeReplica_MT/NGOConnectToServer",
                                                  JtsExcep.errorMsg,
                                                  false, null, JtsExcep );
                        message = "DeleteVolumeReplica_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                        throw new JPISException ( JtsCode, message );
                    }
                }
                else
                {
                    // Wraps the caller's connection; JtsCloseConFlag stays false so the caller
                    // keeps ownership and it is never closed here.
                    JtsIsrvr = new JtsImgSrvr ( JtsCon, ISEncoding );
                }
            }
            JPDBInteger     oSQLStat = new JPDBInteger();
            JPDBInteger     oNoOfBlocks = new JPDBInteger();
            JPDBISIdPath    oISIdPath = new JPDBISIdPath();
            JPDBString      oRemoteSiteAdd = new JPDBString();
            JPDBShort       oPortId = new JPDBShort();
            Vector vVolBlkList = new Vector();
            try
            {
                // Fills the block count, the remote site address and port, and vVolBlkList with
                // one JPDBISIdPath per block to delete.
                JtsIsrvr.NGOISGetDeleteVolumeReplicaInfo ( cabinetName,
                                                           VolumeId,
                                                           ReplicaSite,
                                                           oNoOfBlocks,
                                                           oRemoteSiteAdd,
                                                           oPortId,
                                                           oSQLStat,
                                                           vVolBlkList );
                // A nonzero status is a server side error; the connection is closed before
                // throwing because the outer JPISException handler rethrows without closing.
                if ( oSQLStat.value != 0 )
                {
                    CPISGeneral.ErrorLog_MT ( 2, oSQLStat.value,
                                              "DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo",
                                              oSQLStat.errorMsg,
                                              false,
                                              null );
                    message = "DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo: " + oSQLStat.errorMsg;
                    // Each throw path closes an owned connection itself, since the outer
                    // JPISException handler only rethrows.
                    if ( JtsCloseConFlag )
                    {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException ( oSQLStat.value, message );
                }
            }
            catch ( JtsException Excep )
            {
                int  JtsCode = Excep.getErrorCode();
                message = "DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo: " + Excep.errorMsg;
                CPISGeneral.ErrorLog_MT ( 5, JtsCode,
                                          "DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo",message,
                                          false,
                                          null,
                                          Excep );
                if ( JtsCloseConFlag )
                {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException ( JtsCode, message );
            }

            // The count and the vector must agree, because the loop reads exactly oNoOfBlocks
            // elements with nextElement; a shorter vector would otherwise fail partway after some
            // blocks were already deleted.
            if ( oNoOfBlocks.value != vVolBlkList.size() )
            {
                message = "DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo: Invalid Vector returned by Transaction Server";
                CPISGeneral.ErrorLog_MT ( 5, -6002,
                                          "DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo",
                                          message,
                                          false,
                                          null );
                if ( JtsCloseConFlag )
                {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException ( -6002, message );
            }

            Enumeration         BlkList = vVolBlkList.elements();
            // These three outputs are reused for every block; each NGOISDeleteVolBlock call fills
            // them before they are passed to the remote delete for the same block.
            JPDBString          Version = new JPDBString();
            JPDBShort           OldVolumeId = new JPDBShort();
            JPDBShort           DiskId = new JPDBShort();

            // A count of zero skips the loop and the method only closes an owned connection and
            // returns.
            for ( i = 0; i < oNoOfBlocks.value  ; i++ )
            {
                oISIdPath = ( JPDBISIdPath ) BlkList.nextElement();
                // A fresh status object per block keeps a nonzero status from an earlier call from
                // being read as the result of this one.
                oSQLStat = new JPDBInteger();
                try
                {
                    // The block is removed on the transaction server first; its Version, DiskId
                    // and OldVolumeId outputs are needed to locate the block at the remote site.
                    JtsIsrvr.NGOISDeleteVolBlock ( cabinetName,
                                                   VolumeId,
                                                   ReplicaSite,
                                                   oISIdPath.m_nId,
                                                   Version,
                                                   DiskId,
                                                   OldVolumeId,
                                                   oSQLStat );
                    if ( oSQLStat.value != 0 )
                    {
                        CPISGeneral.ErrorLog_MT ( 2, oSQLStat.value,
                                                  "DeleteVolumeReplica_MT/NGOISDeleteVolBlock",
                                                  oSQLStat.errorMsg,
                                                  false,
                                                  null );
                        message = "DeleteVolumeReplica_MT/NGOISDeleteVolBlock: " + oSQLStat.errorMsg;
                        if ( JtsCloseConFlag )
                        {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException ( oSQLStat.value, message );
                    }
                }
                catch ( JtsException Excep )
                {
                    int  JtsCode = Excep.getErrorCode();
                    message = "DeleteVolumeReplica_MT/NGOISDeleteVolBlock : " + Excep.errorMsg;
                    CPISGeneral.ErrorLog_MT ( 5, JtsCode, "DeleteVolumeReplica_MT/NGOISDeleteVolBlock",
                                              message,
                                              false,
                                              null,
                                              Excep );
                    if ( JtsCloseConFlag )
                    {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException ( JtsCode, message );
                }

                // A failure at the remote site is only logged; the loop goes on with the next block.
                try
                {
                    // The remote delete runs only after the server side delete of the same block
                    // succeeded, so a remote failure leaves an orphan block at the replica site
                    // rather than a dangling record.
                    CPISIOInterface.ISDeleteRemoteVolBlock_MT (
                        VolumeId,
                        ReplicaSite,
                        oRemoteSiteAdd.value,
                        oPortId.value,
                        oISIdPath.m_strPath,
                        oISIdPath.m_nId,
                        OldVolumeId.value,
                        DiskId.value,
                        Version.value );
                }
                catch ( JPISException ISExcep )
                {
                    CPISGeneral.ErrorLog_MT ( 1, ISExcep.m_nError, "DeleteVolumeReplica_MT",
                                              "ISDeleteRemoteVolBlock failed for VolBlockId = " + oISIdPath.m_nId +
                                              " " + ISExcep.m_strMsg, false,
                                              null,
                                              ISExcep );
                }
            }

            // The loop only ends with i equal to the count, since every failure inside it throws,
            // so this check does not fire after a normal run.
            if ( i != oNoOfBlocks.value )
            {
                CPISGeneral.ErrorLog_MT ( 3, -6006,
                                          "DeleteVolumeReplica_MT",
                                          "Volume Replica not deleted completely",
                                          false,
                                          null );
                message = "DeleteVolumeReplica_MT: Volume Replica not deleted completely";
                if ( JtsCloseConFlag )
                {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException ( -6006, message );
            }

            // Normal exit: close only a connection this method opened.
            if ( JtsCloseConFlag )
            {
                JtsIsrvr.NGOCloseConnection();
            }
            return;
        }
        catch ( JPISException ISExcep )
        {
            // Already logged and the connection already closed; pass it on unchanged.
            throw ISExcep;
        }
        catch ( Exception e )
        {
            // Any other exception, such as a ClassCastException from a vector element that is not
            // a JPDBISIdPath, is mapped to code -1000.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT ( -1000, JtsCode,
                                      "DeleteVolumeReplica_MT/Exception",
                                      e.getMessage(), false, null, e );
            message = "DeleteVolumeReplica_MT/Exception : " + e.getMessage();
            // This path is reached from inside the main block, so an owned connection is still
            // open and must be closed here.
            if ( JtsCloseConFlag )
            {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException ( JtsCode, message );
        }
        catch ( Error er )
        {
            // Errors are also turned into a JPISException with code -1000 so callers see one
            // exception type.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT ( -1000, JtsCode,
                                      "DeleteVolumeReplica_MT/Error",
                                      er.getMessage(), false, null, er );
            message = "DeleteVolumeReplica_MT/Error : " + er.getMessage();
            if ( JtsCloseConFlag )
            {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException ( JtsCode, message );
        }
    }


	/**
	 * Volume transactions against the Transaction Server: deleting a whole volume block by block, and
	 * creating a new block in a volume.
	 */
    /**
     * Deletes a volume: it reads the volume's block list, deletes each block's record and then its
     * stored data, and finally deletes the volume record. The connection comes from JNDI, from the
     * given JtsCon, or from a new socket to strJtsAddress:nPortId. It closes only a connection it
     * opened itself.
     */
    public static void DeleteVolume_MT(JtsConnection JtsCon,
                                String strJtsAddress,
                                short nPortId,
                                String strCabinetName,
                                short nVolumeId )  throws JPISException
    {
        // Declared outside the loop so the block count can be checked again after the loop ends.
        int i = 0;

        JtsImgSrvr      JtsIsrvr = null;
        // Set only once this method has opened its own connection. Every exit path checks it, so a
        // connection passed in by the caller is never closed here.
        boolean         JtsCloseConFlag = false;
        String          message = null;
        String ISEncoding = CImageServer.ISEncoding;
    
        try
        {
            // Validation comes before any connection is made. A null JtsCon is accepted only when
            // an address is given to open a fresh socket.
            if(JtsCon == null && strJtsAddress == null)
            {
                CPISGeneral.ErrorLog_MT ( 3, 
                                                -6001, 
                                                "DeleteVolume_MT", 
                                                "Invalid Socket Handle or Connection parameters to connect to Transaction Server." ,
                                                false, null );
  
                message = "DeleteVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            else if(nPortId < 0 || nPortId > 65535 )
            {
                CPISGeneral.ErrorLog_MT ( 3, 
                                                -6001, 
                                                "DeleteVolume_MT", 
                                                "Invalid PortId specified for Transaction Server." ,
                                                 false, null);

                message = "DeleteVolume_MT: Invalid PortId : " + nPortId + " specified for Transaction Server.";
                throw new JPISException(-6001, message);
            }
            else if ( strCabinetName == null )
            {
                CPISGeneral.ErrorLog_MT ( 3, 
                                                -6001, 
                                                "DeleteVolume_MT", 
                                                "Invalid cabinet name specified." , 
                                                false, null);
  
                message = "DeleteVolume_MT : Invalid Cabinet Name : " + strCabinetName + " specified.";
                throw new JPISException(-6001, message);
            }
            else if (nVolumeId <= 0 )
            {
                CPISGeneral.ErrorLog_MT ( 3, 
                                                -6001, 
                                                "DeleteVolume_MT", 
                                                "Invalid VolumeId specified." , 
                                                false, null);
  
                message = "DeleteVolume_MT : Invalid VolumeId : " + nVolumeId + " specified.";
                throw new JPISException(-6001, message);
            }

            // JNDI mode ignores both JtsCon and strJtsAddress/nPortId. It always opens its own
            // connection from the CImageServer settings.
            if(CImageServer.IsJNDI)
            {
                try
                {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName );
                    JtsCloseConFlag = true;
                }
                catch(JtsException JtsExcep)
                {
                    // Cleared so that no exit path can close a server object whose connect failed.
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    
                    
                    CPISGeneral.ErrorLog_MT (5, 
                                                JtsCode, 
                                                "DeleteVolume_MT/NGOConnectToServer", 
                                                JtsExcep.errorMsg, 
                                                false, null, JtsExcep);
  
                    message = "DeleteVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            }
            else
            {
                // When a connection is supplied, the server object wraps it and JtsCloseConFlag
                // stays false, so the caller keeps ownership.
                if ( JtsCon == null )
                {
                    try
                    {
                        JtsIsrvr = new JtsImgSrvr(ISEncoding);
                        // The third argument is passed as 0 here, the same as in
                        // CreateVolBlock_MT.
                        JtsIsrvr.NGOConnectToServer ( strJtsAddress, nPortId, 0 );
                        JtsCloseConFlag = true;
                    }
                    catch(JtsException JtsExcep)
                    {
                        JtsIsrvr = null;
                        int JtsCode = JtsExcep.getErrorCode();
                        
                        CPISGeneral.ErrorLog_MT (5, 
                                                    JtsCode, 
                                                    "DeleteVolume_MT/NGOConnectToServer", 
                                                    JtsExcep.errorMsg, 
                                                    false, null, JtsExcep);
                        
                        message = "DeleteVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                        throw new JPISException(JtsCode, message);
                    }
                }
                else
                    JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
            }
            
            // Output holders filled by the server calls. A value other than 0 in oSQLStat.value
            // means the call failed on the server side, even if no JtsException was thrown.
            JPDBInteger oSQLStat = new JPDBInteger();
            JPDBString  oSiteAdd = new JPDBString();
            JPDBShort oHomeSite = new JPDBShort();
            JPDBShort oPortId = new JPDBShort();
            JPDBInteger oNoOfBlocks = new JPDBInteger();
            JPDBISIdPath oISIdPath = new JPDBISIdPath();
            Vector vVolBlkList = new Vector();
            JPDBShort oSMSType = new JPDBShort();
            // Empty document array handed to every block-data delete below.
            JPDBISDoc[] arrISDoc = new JPDBISDoc[0];

            try {
                // Fills the home site, site address, port, block count, block list and storage
                // type that the later per-block deletes need.
                JtsIsrvr.NGOISGetDeleteVolumeInfo(strCabinetName, nVolumeId, oHomeSite, oSiteAdd, oPortId,
                        oNoOfBlocks, oSQLStat, vVolBlkList, oSMSType);
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "DeleteVolume_MT/NGOISGetDeleteVolumeInfo",
                            oSQLStat.errorMsg, false, null);

                    message = "DeleteVolume_MT/NGOISGetDeleteVolumeInfo: " + oSQLStat.errorMsg;
                    // The connection is closed before the throw because this method opened it. The
                    // outer catch (Exception) below then catches this JPISException too. It logs
                    // it again, calls close a second time, and rethrows it with code -1000.
                    if (JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();
                    throw new JPISException(oSQLStat.value, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();

                message = "DeleteVolume_MT/NGOISGetDeleteVolumeInfo: " + Excep.errorMsg;

                CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteVolume_MT/NGOISGetDeleteVolumeInfo", message,
                        false, null, Excep);
                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();
                throw new JPISException(JtsCode, message);
            }
            // The count the server reports must match the vector it returns. The loop below calls
            // nextElement() exactly oNoOfBlocks times, so a shorter vector would make it run past
            // the end. The whole delete is abandoned before anything is removed.
            if(oNoOfBlocks.value != vVolBlkList.size())
            {
                message = "DeleteVolume_MT/NGOISGetDeleteVolumeInfo: Invalid Vector returned by Transaction Server";
                CPISGeneral.ErrorLog_MT ( 5, -6002, "DeleteVolume_MT/NGOISGetDeleteVolumeInfo", message, false, null);
  
                if(JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();
            
                throw new JPISException(-6002, message);
            }
            
            // Per-block output holders are made once and reused. Each NGOISDeleteVolBlock call
            // overwrites Version, DiskId and OldVolumeId before they are passed on to the storage
            // delete for that same block.
            Enumeration BlkList = vVolBlkList.elements();
            JPDBString Version = new JPDBString();
            JPDBShort DiskId = new JPDBShort();
            JPDBShort OldVolumeId = new JPDBShort();

            JPDBString siteName = new JPDBString();
            JPDBShort homeSite = new JPDBShort();
            JPDBString volumeName = new JPDBString();
            JPDBShort volBlockSize = new JPDBShort();
            JPDBChar repType = new JPDBChar();
            JPDBString volBlockPath = new JPDBString();
            JPDBChar volEncrFlag = new JPDBChar();
            JPDBString encrKey = new JPDBString();
            JPDBString passwordAlgorithm = new JPDBString();
            JPDBString oEncrServiceClass = new JPDBString();
            JPDBString oneDocumentPerPNFileFlag = new JPDBString();
            JPDBString oneFormat= new JPDBString();
            // Called only to fill oneDocumentPerPNFileFlag, which the storage delete needs. Its
            // oSQLStat result is not checked here, and oSQLStat is replaced at the top of each
            // loop pass.
            JtsIsrvr.NGOISGetVolumeAttributes( strCabinetName, nVolumeId, homeSite,siteName, volumeName, volBlockSize,  repType, volBlockPath, oSQLStat, volEncrFlag,  passwordAlgorithm,encrKey,oEncrServiceClass, oneDocumentPerPNFileFlag, oneFormat);
            
            // Each pass handles one block: first its Transaction Server record, then its stored
            // data. If a record delete fails, the loop stops. Blocks already handled stay deleted
            // and the volume record is kept.
            for(i=0 ; i < oNoOfBlocks.value ; i++)
            {
                oISIdPath = (JPDBISIdPath)BlkList.nextElement();
                // A fresh status holder for each block, so an earlier block's status cannot leak
                // into this block's check.
                oSQLStat = new JPDBInteger();
                
                try
                {
                    // Uses the home site from NGOISGetDeleteVolumeInfo, not from
                    // NGOISGetVolumeAttributes. It also fills Version, DiskId and OldVolumeId for
                    // the storage call below.
                    JtsIsrvr.NGOISDeleteVolBlock ( strCabinetName, 
                                                    nVolumeId, 
                                                    oHomeSite.value, 
                                                    oISIdPath.m_nId, 
                                                    Version, 
                                                    DiskId, 
                                                    OldVolumeId, 
                                                    oSQLStat);
                    if (oSQLStat.value != 0)
                    {
                        CPISGeneral.ErrorLog_MT( 2, 
                                                    oSQLStat.value, 
                                                    "DeleteVolume_MT/NGOISDeleteVolBlock", 
                                                    oSQLStat.errorMsg , 
                                                    false, null);
  
                        message = "DeleteVolume_MT/NGOISDeleteVolBlock: " + oSQLStat.errorMsg;
                        
                        if (JtsCloseConFlag)
                            JtsIsrvr.NGOCloseConnection();
                        
                        throw new JPISException(oSQLStat.value, message);
                    }
                }
                catch(JtsException Excep)
                {
                    int JtsCode = Excep.getErrorCode();
                
                    message = "DeleteVolume_MT/NGOISDeleteVolBlock : " + Excep.errorMsg;

                    CPISGeneral.ErrorLog_MT( 5, 
                                                JtsCode, 
                                                "DeleteVolume_MT/NGOISDeleteVolBlock", 
                                                message, 
                                                false, null, Excep);
                        
                    if (JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();

                    throw new JPISException(JtsCode, message);
                }
                
                // Runs only after the server has accepted the record delete for this block. That
                // order means a storage failure here leaves orphaned data, but never a record that
                // points to data already gone.
                try
                {
                    // Remove the block's data from storage; a failure here is only logged
                    CPISIOInterface.ISDeleteVolBlock_MT( nVolumeId, 
                                                            oHomeSite.value,
                                                            oISIdPath.m_nId,
                                                            oISIdPath.m_strPath,
                                                            oSiteAdd.value,
                                                            oPortId.value, 
                                                            OldVolumeId.value, 
                                                            DiskId.value,
                                                            Version.value, strCabinetName, oSMSType.value, JtsIsrvr, arrISDoc, oneDocumentPerPNFileFlag);
                }
                catch(JPISException ISExcep)
                {
                    // Logged at level 1 and then swallowed, so the loop goes on with the next
                    // block and the volume can still be deleted.
                    CPISGeneral.ErrorLog_MT ( 1, ISExcep.m_nError, "DeleteVolume_MT", "ISDeleteVolBlock failed for VolBlockId = " + oISIdPath.m_nId + " " + ISExcep.m_strMsg, false, null, ISExcep);
                }
            }

            // This check is made before the volume record is deleted, so the volume is removed
            // only after every block has gone through the loop.
            if(i != oNoOfBlocks.value)
            {
                CPISGeneral.ErrorLog_MT( 3, 
                                                    -6005, 
                                                    "DeleteVolume_MT", 
                                                    "Volume not deleted completely" , 
                                                    false, null);
  
                message = "DeleteVolume_MT: Volume not deleted completely";

                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();

                throw new JPISException(-6006, message);
            }

            // A fresh status holder, so a status left over from the last block delete cannot be
            // read as the result of the volume delete.
            oSQLStat = new JPDBInteger();

            try
            {
                // The volume record itself is deleted last, after all of its blocks.
                JtsIsrvr.NGOISDeleteVolume ( strCabinetName, 
                                             nVolumeId,
                                             oSQLStat);

                if (oSQLStat.value != 0)
                {
                    CPISGeneral.ErrorLog_MT( 2, 
                                                oSQLStat.value, 
                                                "DeleteVolume_MT/NGOISDeleteVolume", 
                                                oSQLStat.errorMsg , 
                                                false, null);

                    message = "DeleteVolume_MT/NGOISDeleteVolume: " + oSQLStat.errorMsg;
                        
                    if (JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();
                    
                    throw new JPISException(oSQLStat.value, message);
                }
            }
            catch(JtsException Excep)
            {
                int JtsCode = Excep.getErrorCode();
                
                message = "DeleteVolume_MT/NGOISDeleteVolume : " + Excep.errorMsg;
                
                CPISGeneral.ErrorLog_MT( 5, 
                                            JtsCode, 
                                            "DeleteVolume_MT/NGOISDeleteVolume", 
                                            message, 
                                            false, null, Excep);

                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();

                throw new JPISException(JtsCode, message);
            }

            // Normal exit. The connection is closed only when this method opened it.
            if(JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();
        }
        catch ( Exception e )
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT ( -1000, JtsCode, "DeleteVolume_MT/Exception", e.getMessage(), false, null, e);
            message = "DeleteVolume_MT/Exception : " + e.getMessage();

            // May call close on a connection that an inner path has already closed.
            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();

            throw new JPISException(JtsCode, message);
        }
        catch ( Error er )
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT ( -1000, JtsCode, "DeleteVolume_MT/Error", er.getMessage(), false, null, er);
            message = "DeleteVolume_MT/Error : " + er.getMessage();

            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();

            throw new JPISException(JtsCode, message);
        }
    }


    // Connects to the Transaction Server unless a connection is given, then creates a new
    // block in the volume.
    public static void CreateVolBlock_MT(String strJtsAddress,
                                short nPortId,
                                String strCabinetName,
                                short nVolumeId,
                                short nSiteId,
                              JtsConnection JtsCon)  throws JPISException
    {
        JtsImgSrvr      JtsIsrvr = null;
        // True only after this method opens a connection. A JtsCon passed in by the caller is
        // never closed here.
        boolean         JtsCloseConFlag = false;
        String          message = null;
        String ISEncoding = CImageServer.ISEncoding;
        // Created before the try so that the connect-failure debug logs can print it. The id of
        // the new block is written into it, but it is not returned to the caller.
        JPDBInteger         oNewBlockId = new JPDBInteger();
        try
        {
            if(JtsCon == null && strJtsAddress == null)
            {
                // The debug log runs only when it is enabled, and it is written before the error
                // log and the throw. It records the connection and volume details that were
                // rejected.
                if ( CImageServer.IsDebugLogEnabled )
                {
                    CImageServer.writeImageServerDebugLog(strCabinetName, "Connection_Details: <JtsAddress> " + strJtsAddress + " </JtsAddress> <PortId> " + nPortId + " </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" + nVolumeId + "</VolumeId> <SiteId>" + nSiteId + "</SiteId>");
                }

                CPISGeneral.ErrorLog_MT ( 3, 
                                                -6001, 
                                                "CreateVolBlock_MT", 
                                                "Invalid Socket Handle or Connection parameters to connect to Transaction Server." ,
                                                false, null );

  
                message = "CreateVolBlock_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            else if(nPortId < 0 || nPortId > 65535 )
            {
                if ( CImageServer.IsDebugLogEnabled )
                {
                    CImageServer.writeImageServerDebugLog(strCabinetName, "Connection_Details: <JtsAddress> " + strJtsAddress + " </JtsAddress> <PortId> " + nPortId + " </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" + nVolumeId + "</VolumeId> <SiteId>" + nSiteId + "</SiteId>");
                }

                CPISGeneral.ErrorLog_MT ( 3, 
                                                -6001, 
                                                "CreateVolBlock_MT", 
                                                "Invalid PortId specified for Transaction Server." ,
                                                 false, null);
                
                message = "CreateVolBlock_MT: Invalid PortId : " + nPortId + " specified for Transaction Server.";
                throw new JPISException(-6001, message);
            }
            else if ( strCabinetName == null )
            {
                if ( CImageServer.IsDebugLogEnabled )
                {
                    CImageServer.writeImageServerDebugLog(strCabinetName, "Connection_Details: <JtsAddress> " + strJtsAddress + " </JtsAddress> <PortId> " + nPortId + " </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" + nVolumeId + "</VolumeId> <SiteId>" + nSiteId + "</SiteId>");
                }
                
                CPISGeneral.ErrorLog_MT ( 3, 
                                                -6001, 
                                                "CreateVolBlock_MT", 
                                                "Invalid cabinet name specified." , 
                                                false, null);
  
                message = "CreateVolBlock_MT : Invalid Cabinet Name : " + strCabinetName + " specified.";
                throw new JPISException(-6001, message);
            }
            else if (nVolumeId <= 0 )
            {
                
                if ( CImageServer.IsDebugLogEnabled )
                {
                    CImageServer.writeImageServerDebugLog(strCabinetName, "Connection_Details: <JtsAddress> " + strJtsAddress + " </JtsAddress> <PortId> " + nPortId + " </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" + nVolumeId + "</VolumeId> <SiteId>" + nSiteId + "</SiteId>");
                }

                CPISGeneral.ErrorLog_MT ( 3, 
                                                -6001, 
                                                "CreateVolBlock_MT", 
                                                "Invalid VolumeId specified." , 
                                                false, null);
  
                message = "CreateVolBlock_MT : Invalid VolumeId : " + nVolumeId + " specified.";
                throw new JPISException(-6001, message);
            }
            else if (nSiteId <= 0 )
            {
                if ( CImageServer.IsDebugLogEnabled )
                {
                    CImageServer.writeImageServerDebugLog(strCabinetName, "Connection_Details: <JtsAddress> " + strJtsAddress + " </JtsAddress> <PortId> " + nPortId + " </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" + nVolumeId + "</VolumeId> <SiteId>" + nSiteId + "</SiteId>");
                }

                CPISGeneral.ErrorLog_MT ( 3, 
                                                -6001, 
                                                "CreateVolBlock_MT", 
                                                "Invalid SiteId specified." , 
                                                false, null);
  
                message = "CreateVolBlock_MT : Invalid SiteId : " + nSiteId + " specified.";
                throw new JPISException(-6001, message);
            }

            // In JNDI mode the connection settings come from CImageServer, and strJtsAddress,
            // nPortId and JtsCon are ignored.
            if( CImageServer.IsJNDI )
            {
                try
                {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName );
                    JtsCloseConFlag = true;
                }
                catch(JtsException JtsExcep)
                {
                    // Cleared so that no exit path closes a server object that never connected.
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    
                    
                    if ( CImageServer.IsDebugLogEnabled )
                    {
                        CImageServer.writeImageServerDebugLog(strCabinetName, "Connection_Details: <JtsAddress> " + strJtsAddress + " </JtsAddress> <PortId> " + nPortId + " </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" + nVolumeId + "</VolumeId> <SiteId>" + nSiteId + "</SiteId> <oNewBlockId>" + oNewBlockId + "</oNewBlockId>  Cause  : CImageServer.IsJNDI is true -> " + JtsExcep + " Code: " + JtsCode);
                    }

                    CPISGeneral.ErrorLog_MT (5, 
                                            JtsCode, 
                                            "CreateVolBlock_MT/NGOConnectToServer", 
                                            JtsExcep.errorMsg, 
                                            false, null, JtsExcep);
  
                    message = "CreateVolBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            }

            else
            {
                if ( JtsCon == null )
                {
                    try
                    {
                        JtsIsrvr = new JtsImgSrvr(ISEncoding);

                        // The third argument is passed as 0, the same as in DeleteVolume_MT.
                        JtsIsrvr.NGOConnectToServer ( strJtsAddress, nPortId, 0 );

                        JtsCloseConFlag = true;

                    }
                    catch(JtsException JtsExcep)
                    {
                        JtsIsrvr = null;
                        int JtsCode = JtsExcep.getErrorCode();
                        
                        if ( CImageServer.IsDebugLogEnabled )
                        {
                            CImageServer.writeImageServerDebugLog(strCabinetName, "Connection_Details: <JtsAddress> " + strJtsAddress + " </JtsAddress> <PortId> " + nPortId + " </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" + nVolumeId + "</VolumeId> <SiteId>" + nSiteId + "</SiteId> <oNewBlockId>" + oNewBlockId + "</oNewBlockId>  Cause  : CImageServer.IsJNDI is false -> " + JtsExcep + " Code: " + JtsCode);
                        }
                    
                        CPISGeneral.ErrorLog_MT (5, 
                                            JtsCode, 
                                            "CreateVolBlock_MT/NGOConnectToServer", 
                                            JtsExcep.errorMsg, 
                                            false, null, JtsExcep);
            
                        message = "CreateVolBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                        throw new JPISException(JtsCode, message);
                    }
                }
                else
                    JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
            }
            
            try {
                // The overload gets a null address and port 0 because the server object is already
                // connected here.
                CPISVolumeTxn.CreateVolBlock_MT(JtsIsrvr, null, (short) 0, strCabinetName, nVolumeId, nSiteId, oNewBlockId);
            } catch (JPISException e) {
                // The connection is closed before the rethrow. The outer catch (Exception) then
                // catches the same exception, logs it, calls close again and rethrows it with code
                // -1000.
                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();

                throw e;
            }

            // Normal exit. The connection is closed only when this method opened it.
            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();

        }
        catch ( Exception e )
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT ( -1000, JtsCode, "CreateVolBlock_MT/Exception", e.getMessage(), false, null, e);
            message = "CreateVolBlock_MT/Exception : " + e.getMessage();

            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();

            throw new JPISException(JtsCode, message);
        }
        catch ( Error er )
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT ( -1000, JtsCode, "CreateVolBlock_MT/Error", er.getMessage(), false, null, er);
            message = "CreateVolBlock_MT/Error : " + er.getMessage();

            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();

            throw new JPISException(JtsCode, message);
        }
    }


	/**
	 * Creates volume blocks through the transaction server, then on the remote storage site, keeping
	 * both sides in step.
	 */
	///////////////////////////////////////////////
	//CreateVolBlock_MT
	
	public static void CreateVolBlock_MT(JtsImgSrvr JtsIsrvr, String JtsAddress, short PortId, String cabinetName, short VolumeId, short SiteId, JPDBInteger oNewBlockId) throws JPISException
	{
		// Set only when this method opens the connection itself. Every exit path checks it, so a
		// connection passed in by the caller is never closed here.
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;
		try
		{
			// Fails only when both the connection and the address are missing. A supplied JtsIsrvr
			// is enough even if JtsAddress is null.
			if(JtsIsrvr == null && JtsAddress == null)
			{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsAddress> "+ JtsAddress+" </JtsAddress> <PortId> "+ PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : " + " <VolumeId>"+ VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId>"+" <oNewBlockId>"+oNewBlockId+"</oNewBlockId>" );
				}

				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolBlock_MT" , "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message = "CreateVolBlock_MT" + " : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException( -6001, message );

			}

			// PortId is a short, so it can never exceed 32767. In practice this check rejects only
			// negative values.
			if(PortId < 0 || PortId > 65535)
			{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsAddress> "+ JtsAddress+" </JtsAddress> <PortId> "+ PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : " + " <VolumeId>"+ VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId>"+" <oNewBlockId>"+oNewBlockId+"</oNewBlockId>" );
				}

				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolBlock_MT" , "Invalid PortId specified for Transaction Server.", false, null);
				message = "CreateVolBlock_MT" + ": Invalid PortId : "+ PortId+" specified for Transaction Server.";
				throw new JPISException( -6001, message );

			}

			// Only null is rejected here; an empty name goes on to the server.
			if (cabinetName ==null)
			{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsAddress> "+ JtsAddress+" </JtsAddress> <PortId> "+ PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : " + " <VolumeId>"+ VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId>"+" <oNewBlockId>"+oNewBlockId+"</oNewBlockId>" );
				}

				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolBlock_MT" , "Invalid cabinet name specified.", false, null);
				message = "CreateVolBlock_MT" + " : Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException( -6001, message );

			}

			// Volume ids must be positive; zero is rejected.
			if(VolumeId <= 0)
			{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsAddress> "+ JtsAddress+" </JtsAddress> <PortId> "+ PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : " + " <VolumeId>"+ VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId>"+" <oNewBlockId>"+oNewBlockId+"</oNewBlockId>" );
				}
				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolBlock_MT" , "Invalid VolumeId specified.", false, null);
				message = "CreateVolBlock_MT : Invalid VolumeId : " + VolumeId + " specified.";

				throw new JPISException( -6001, message );
			}

			// Site ids must be positive; zero is rejected.
			if(SiteId <= 0 )
			{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsAddress> "+ JtsAddress+" </JtsAddress> <PortId> "+ PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : " + " <VolumeId>"+ VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId>"+" <oNewBlockId>"+oNewBlockId+"</oNewBlockId>" );
				}

				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolBlock_MT" , "Invalid SiteId specified.", false, null);
				message = "CreateVolBlock_MT : Invalid SiteId : " + SiteId + " specified.";

				throw new JPISException( -6001, message );

			}
			// This is an output holder, so the caller must supply it and it is filled by
			// NGOISCreateVolBlock.
			if(oNewBlockId == null)
			{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsAddress> "+ JtsAddress+" </JtsAddress> <PortId> "+ PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : " + " <VolumeId>"+ VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId>"+" <oNewBlockId>"+oNewBlockId+"</oNewBlockId>" );
				}

				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolBlock_MT" , "Invalid Output Parameter For oNewBlockId:NULL specified.", false, null);
				message = "Invalid Output Parameter For oNewBlockId" + " : " + oNewBlockId + " specified.";

				throw new JPISException( -6001, message );
			}

			// In JNDI mode a new connection is always opened from the CImageServer settings. Any
			// JtsIsrvr, JtsAddress or PortId passed in is ignored.
			if(CImageServer.IsJNDI)
			{
				try
				{
					JtsIsrvr= new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);

					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;

					int JtsCode = JtsExcep.getErrorCode();

					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsAddress> "+ JtsAddress+" </JtsAddress> <PortId> "+ PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : " + " <VolumeId>"+ VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId>"+" <oNewBlockId>"+oNewBlockId+"</oNewBlockId>"+" "+" Cause  : CImageServer.IsJNDI is true -> " + JtsExcep + " Code: " + JtsCode );
					}

					CPISGeneral.ErrorLog_MT( 5, JtsCode, "CreateVolBlock_MT" + "/" + "NGOConnectToServer" , JtsExcep.errorMsg, false, null, JtsExcep);
					message = JtsExcep.errorMsg;

					throw new JPISException( JtsCode, message );

				}
			}
			else
			{
				// Outside JNDI mode a caller's connection is reused, and JtsAddress and PortId are
				// used only when none was given.
				if(JtsIsrvr == null)
				{
					try
					{
						JtsIsrvr= new JtsImgSrvr(ISEncoding);
						// The address and port validated above are used here.
						JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);

						JtsCloseConFlag = true;

					}
					catch(JtsException JtsExcep)
					{
						JtsIsrvr = null;

						int JtsCode = JtsExcep.getErrorCode();
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsAddress> "+ JtsAddress+" </JtsAddress> <PortId> "+ PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : " + " <VolumeId>"+ VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId>"+" <oNewBlockId>"+oNewBlockId+"</oNewBlockId>"+" "+" Cause  : CImageServer.IsJNDI is false -> " + JtsExcep + " Code: " + JtsCode );
						}

						CPISGeneral.ErrorLog_MT( 5, JtsCode, "CreateVolBlock_MT" + "/" + "NGOConnectToServer" , JtsExcep.errorMsg, false, null, JtsExcep);

						message = "CreateVolBlock_MT/NGOConnectToServer" + " : " + JtsExcep.errorMsg;

						throw new JPISException( JtsCode, message );
					}
				}
			}

			// These holders are all output parameters of NGOISCreateVolBlock and feed the remote
			// block creation below.
			JPDBString 	oVolumeName  	= new JPDBString();
			JPDBShort 	oVolBlockSize  	= new JPDBShort();
			JPDBChar    oReplicateType  = new JPDBChar();
			JPDBInteger	oSQLStat 	 	= new JPDBInteger();
			JPDBString  oVolBlockPath  	= new JPDBString();
			JPDBString  oSiteAddress   	= new JPDBString();
			JPDBShort  	oPortId			= new JPDBShort();
			JPDBShort 	oHomeSite		= new JPDBShort();
			JPDBShort	oSMSType		= new JPDBShort();
			// This holder is not passed to NGOISCreateVolBlock, so the remote call receives its
			// initial value.
			JPDBChar	oneFormat		= new JPDBChar();

			try
			{
				JtsIsrvr.NGOISCreateVolBlock(cabinetName, VolumeId, SiteId, oVolBlockPath, oVolumeName, oVolBlockSize, oReplicateType, oNewBlockId, oSiteAddress, oPortId, oHomeSite, oSQLStat, oSMSType );

				// A nonzero status means the server did not create the entry. No remote block is
				// attempted and nothing needs rolling back.
				if(oSQLStat.value != 0 )
				{
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: " + " <JtsAddress> "+ JtsAddress+" </JtsAddress> <PortId> "+ PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT , JtsIsrvr.NGOISCreateVolBlock failed. Volume Details : " + " <VolumeId>"+ VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId>"+" <oNewBlockId>"+oNewBlockId+"</oNewBlockId>" );
					}
					CPISGeneral.ErrorLog_MT( 2, oSQLStat.value , "CreateVolBlock_MT" + "/" + "NGOISCreateVolBlock" , oSQLStat.errorMsg, false, null);
					message = "CreateVolBlock_MT"+"/"+"NGOISCreateVolBlock" + ": " + oSQLStat.errorMsg;

					// The connection is closed before throwing, but only if this method opened it.
					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();	
					}

					throw new JPISException( oSQLStat.value, message );

				}
			}
			catch(JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();

				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: " + " <JtsAddress> "+ JtsAddress+" </JtsAddress> <PortId> "+ PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT , JtsIsrvr.NGOISCreateVolBlock failed. Volume Details : " + " <VolumeId>"+ VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId>"+" <oNewBlockId>"+oNewBlockId+"</oNewBlockId>" + " .Cause -> " + Excep+ " Code: " + JtsCode);
				}

				message = "CreateVolBlock_MT" + "/" + "NGOISCreateVolBlock"+ ": " + Excep.errorMsg;

				CPISGeneral.ErrorLog_MT( 5, JtsCode, "CreateVolBlock_MT" + "/" + "NGOISCreateVolBlock" , message, false, null, Excep);

				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();	
				}

				throw new JPISException( JtsCode, message );

			}

			// Copies the server's answer into the structure the remote creation expects.
			JPISRecoverVolBlock oBlkRecInfo = new JPISRecoverVolBlock();
			oBlkRecInfo.m_sHomeSite 		= oHomeSite.value;
			// The default volume path and the block path both take the same server value.
			oBlkRecInfo.m_strDefVolumePath 	= oVolBlockPath.value;
			oBlkRecInfo.m_strVolumeName 	= oVolumeName.value;
			oBlkRecInfo.m_sVolBlockSize 	= oVolBlockSize.value;
			oBlkRecInfo.m_cReplicateType 	= oReplicateType.value;
			oBlkRecInfo.m_strVolBlockPath 	= oVolBlockPath.value;

			// This version string is passed as is to the remote block creation.
			String Version="4.0";

			try
			{
				// The address, port and storage type come from the server's reply, not from the
				// caller's connection details.
				CPISIOInterface.ISCreateRemoteVolBlock_MT(VolumeId,SiteId, oBlkRecInfo,oSiteAddress.value,oPortId.value,oNewBlockId.value, Version, false, null, cabinetName, oSMSType.value, JtsIsrvr, oneFormat.value);
			}
			catch(JPISException ISExcep)
			{	
				// Roll back the block entry that was created on the server
				try
				{
					// oSQLStat is reused, so its earlier success value is overwritten by the
					// result of this delete.
					JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName, VolumeId, SiteId, oNewBlockId.value,oSQLStat);

					// If the rollback itself fails, its status and message are thrown and the
					// original remote failure is only written to the debug log.
					if(oSQLStat.value != 0 )
					{
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: " + " <JtsAddress> "+ JtsAddress+" </JtsAddress> <PortId> "+ PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT , CPISIOInterface.ISCreateRemoteVolBlock_MT failed,JtsIsrvr.NGOISDeleteCreatedVolBlock unsuccessfull . Volume Details : " + " <VolumeId>"+ VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId>"+" <oNewBlockId>"+oNewBlockId+"</oNewBlockId>" + " .Cause (ISExcep)-> "+ISExcep  );
						}						

						CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "CreateVolBlock_MT" + "/" +"NGOISDeleteCreatedVolBlock" , oSQLStat.errorMsg, false, null);
						message = "CreateVolBlock_MT/NGOISDeleteCreatedVolBlock: " + oSQLStat.errorMsg;

						if(JtsCloseConFlag)
						{
							JtsIsrvr.NGOCloseConnection();	
						}

						// This exception leaves the rollback without rethrowing ISExcep.
						throw new JPISException( oSQLStat.value, message );
					}
				}
				catch(JtsException Excep)
				{
					int JtsCode = Excep.getErrorCode();

					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: " + " <JtsAddress> "+ JtsAddress+" </JtsAddress> <PortId> "+ PortId+" </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT , CPISIOInterface.ISCreateRemoteVolBlock_MT failed,JtsIsrvr.NGOISDeleteCreatedVolBlock unsuccessfull. Volume Details : " + " <VolumeId>"+ VolumeId+"</VolumeId> <SiteId>"+SiteId+"</SiteId>"+" <oNewBlockId>"+oNewBlockId+"</oNewBlockId>" + " .Cause -> " + Excep + " Code: "+  JtsCode);
					}

					message = "CreateVolBlock_MT" + "/" + "NGOISDeleteCreatedVolBlock"+ ": " + Excep.errorMsg;

					CPISGeneral.ErrorLog_MT( 5, JtsCode, "CreateVolBlock_MT" + "/" + "NGOISDeleteCreatedVolBlock" , message, false, null, Excep);

					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();	
					}

					throw new JPISException( JtsCode, message );
				}

				// The rollback succeeded here. The connection is closed before the original remote
				// failure is passed on.
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();	
				}
				
				// This rethrows the original exception so the caller sees why the remote creation
				// failed.
				throw ISExcep;
			}

			// Success path: the server entry and the remote block both exist.
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();	
			}

			return;

		}
		catch(Exception e)
		{
			// Any other exception is reported with code -1000 and its message prefixed with the
			// method name.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT( -1000, JtsCode, "CreateVolBlock_MT" + "/" + "Exception" , e.getMessage(), false, null, e);

			message = "CreateVolBlock_MT" + "/" + "Exception"+ " : " + e.getMessage();

			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();	
			}

			throw new JPISException( JtsCode, message );
		}
		catch(Error er)
		{
			// Errors are also turned into a JPISException with code -1000, after closing a
			// connection this method opened.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT( -1000, JtsCode, "CreateVolBlock_MT" + "/" + "Error" , er.getMessage(), false, null, er);

			message = "CreateVolBlock_MT" + "/" + "Error"+ " : " + er.getMessage();

			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();	
			}

			throw new JPISException( JtsCode, message );
		}

	}


	/**
	 * Static entry points for volume transactions. Each one checks its arguments, obtains a
	 * JtsImgSrvr, runs the work and closes the connection only if it opened it.
	 */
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
			int OlderBlocks=0;
			Enumeration enumBlkList = vVolBlkList.elements();
			JPDBFragment fragment;


			// Compact every block older than the newly created one
			for(int i=0; i<oNoOfBlocks.value; i++){
				fragment = (JPDBFragment)enumBlkList.nextElement();
				// The fragment is cast through Object to JPDBISIdPath to read m_nId. Elements of
				// any other type would fail with a ClassCastException.
				if( ((JPDBISIdPath)(Object)fragment).m_nId < oNewVolBlkId.value){
					OlderBlocks++;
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


			// This fails with -6008 when every block older than the new one returned 60012. Example: with 3
			// older blocks of which 2 returned 60012, the counts differ and the call returns normally.
			if (BlocksNotCompacted == OlderBlocks){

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


	/**
	 * Runs one compaction of a volume block: it reads the compaction report, rewrites the block
	 * through CPISIOInterface, then records the result on the Transaction Server. A connection is
	 * closed on exit only when this method opened it.
	 */
    /***
     * @param JtsIsrvr : Connection to the Transaction Server, or null to open a new one
     * @param JtsAddress : The address of the Transaction Server
     * @param PortId : The port for the Transaction Server
     * @param cabinetName : The name of the cabinet
     * @param ProcId : Output parameter.
     * @throws JPISException
     */
    public static void CompactVolumeBlock_MT(JtsImgSrvr    JtsIsrvr,        String JtsAddress,      short PortId,                  String cabinetName,
    		                                 short VolumeId,               int VolBlockId,         short SiteId,                  int UserId,
                                             JPDBInteger  LockBy,          JPDBShort ProcId)    throws JPISException
    {

    	String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        boolean JtsCloseConFlag = false;

        try
		{
            //Check for the parameters passed to initialize the connection to the Transaction Server.
            if(null == JtsIsrvr && null == JtsAddress)
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"CompactVolumeBlock_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message = "CompactVolumeBlock_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001,message);
            }//End of if
            if((PortId < 0) || (PortId > 65535))
            {
            	CPISGeneral.ErrorLog_MT(3,-6001,"CompactVolumeBlock_MT","Invalid PortId specified for Transaction Server.",false,null);
            	message = "CompactVolumeBlock_MT: Invalid PortId : "+PortId+" specified for Transaction Server.";
            	throw new JPISException(-6001,message);
            }
            if(null == cabinetName)
            {
            	CPISGeneral.ErrorLog_MT(3,-6001,"CompactVolumeBlock_MT","Invalid cabinet name specified.",false,null);
				message = "CompactVolumeBlock_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
				throw new JPISException(-6001,message);
            }//End of if
            if(VolumeId <= 0)
            {
            	CPISGeneral.ErrorLog_MT(3,-6001,"CompactVolumeBlock_MT","Invalid VolumeId specified.",false,null);
				message = "CompactVolumeBlock_MT : Invalid VolumeId : "+VolumeId+" specified.";
				throw new JPISException(-6001,message);
            }//End of if
            if(SiteId <= 0)
            {
            	CPISGeneral.ErrorLog_MT(3,-6001,"CompactVolumeBlock_MT","Invalid SiteId specified.",false,null);
				message = "CompactVolumeBlock_MT : Invalid SiteId : "+SiteId+" specified.";
				throw new JPISException(-6001,message);
            }//End of if
            if(VolBlockId < 0)
            {
            	CPISGeneral.ErrorLog_MT(3,-6001,"CompactVolumeBlock_MT","Invalid VolBlockId specified.",false,null);
				message = "CompactVolumeBlock_MT : Invalid VolBlockId : "+VolBlockId+" specified.";
				throw new JPISException(-6001,message);
            }//End of if
            if(null == LockBy)
            {
            	CPISGeneral.ErrorLog_MT(3,-6001,"CompactVolumeBlock_MT","Invalid Output Parameter For LockBy:NULL specified.",false,null);
				message = "Invalid Output Parameter For LockBy : "+LockBy+" specified.";
				throw new JPISException(-6001,message);
            }
            if(null == ProcId)
            {
            	CPISGeneral.ErrorLog_MT(3,-6001,"CompactVolumeBlock_MT","Invalid Output Parameter For ProcId:NULL specified.",false,null);
				message = "Invalid Output Parameter For ProcId: "+ProcId+" specified.";
				throw new JPISException(-6001,message);
            }//End of if
            /*
             * If JNDI is configured then connect to the Transaction Server through the lookup bean
             */
            if (CImageServer.IsJNDI)
            {
                try
                {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,
						CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    // The flag is set only after the connect succeeds. It marks the connection as
                    // owned by this method, so every exit path closes it, while a caller's
                    // connection stays open.
                    JtsCloseConFlag = true;
                }//End of try
                catch (JtsException JtsExcep)
                {
                	JtsIsrvr = null;
                	int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode,"CompactVolumeBlock_MT/NGOConnectToServer",JtsExcep.errorMsg,false,null,JtsExcep);
                    message = JtsExcep.errorMsg;
                    throw new JPISException(JtsCode,message);
                }
            }
            else if(null == JtsIsrvr)
            {
                try
                {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                    JtsCloseConFlag = true;
                }//End of try
                catch (JtsException JtsExcep)
                {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode,"CompactVolumeBlock_MT/NGOConnectToServer",JtsExcep.errorMsg,false,null,JtsExcep);
                    message = "CompactVolumeBlock_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
                    throw new JPISException(JtsCode,message);
                }
			}//End of else if

			//Get the compaction report for the volume block
			Vector  vDocList          = new Vector();
			JPDBString oVolBlockPath  = new JPDBString();
			JPDBInteger oTotalDocs    = new JPDBInteger();
			JPDBInteger oSQLStat      = new JPDBInteger();
			JPDBString oSiteAddress   = new JPDBString();
			JPDBShort oPortId         = new JPDBShort();
			JPDBInteger oTotalDeletedDocs = new JPDBInteger();
			Vector vDeletedDocList = new Vector();
			JPDBString Version = new JPDBString();
			JPDBShort OldVolumeId = new JPDBShort();
			JPDBShort DiskId = new JPDBShort();
			JPDBShort DocHeader = new JPDBShort();
			JPDBShort VolBlockHeader = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort();
			try
			{
				// Besides the status, this fills the block path, the remote SMS address and port,
				// the header values, the SMS type, and both document lists used below.
				JtsIsrvr.NGOISGetCompactionReport(cabinetName, VolumeId, SiteId,
					VolBlockId, UserId, (short) 2, oVolBlockPath, oTotalDocs,
					oSiteAddress, oPortId, Version, OldVolumeId, DiskId, DocHeader,
					VolBlockHeader, oSQLStat, vDocList, LockBy, ProcId,
					oSMSType, oTotalDeletedDocs, vDeletedDocList);
				if (oSQLStat.value != 0)
                {
                	CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CompactVolumeBlock_MT/NGOISGetCompactionReport", oSQLStat.errorMsg, false, null);
                	message = "CompactVolumeBlock_MT/NGOISGetCompactionReport: "+oSQLStat.errorMsg;
                	//Close the Jts connection
                    if(JtsCloseConFlag)
					    JtsIsrvr.NGOCloseConnection();
                    //Throw exception
                    throw new JPISException(oSQLStat.value, message);
                }//End of if
			}//End of try
			catch(JtsException Excep)
            {
                int JtsCode = Excep.getErrorCode();
                message = "CompactVolumeBlock_MT/NGOISGetCompactionReport: "+Excep.errorMsg;
                CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolumeBlock_MT/NGOISGetCompactionReport", message, false, null, Excep);
                if(JtsCloseConFlag)
			    	JtsIsrvr.NGOCloseConnection();
                throw new JPISException(JtsCode, message);
            }//End of catch(JtsException Excep)
            // The arrays below are sized from the reported counts, and Vector.copyInto throws when
            // the vector holds more elements than the array. With 5 reported documents and 6
            // returned, the copy would fail. A count of 0 with an empty vector passes and gives
            // empty arrays.
            if(oTotalDocs.value != vDocList.size())
            {
                message = "CompactVolumeBlock_MT/NGOISGetCompactionReport: Invalid Vector returned by Transaction Server";
            	CPISGeneral.ErrorLog_MT(5,-6002,"CompactVolumeBlock_MT/NGOISGetCompactionReport",message,false,null);
                if(JtsCloseConFlag)
			    	JtsIsrvr.NGOCloseConnection();
                throw new JPISException(-6002,message);
            }//End of if
            if(oTotalDeletedDocs.value != vDeletedDocList.size())
            {
                message = "CompactVolumeBlock_MT/NGOISGetCompactionReport: Invalid Vector returned by Transaction Server for deleted docs";
            	CPISGeneral.ErrorLog_MT(5, -6002, "CompactVolumeBlock_MT/NGOISGetCompactionReport", message, false, null);
                if(JtsCloseConFlag)
			    	JtsIsrvr.NGOCloseConnection();
                throw new JPISException(-6002, message);
            }//End of if
			JPDBISDoc[]  arrISDoc = new JPDBISDoc[oTotalDocs.value];
			vDocList.copyInto(arrISDoc);
			JPDBISDoc[] arrDeletedISDoc = new JPDBISDoc[oTotalDeletedDocs.value];
			vDeletedDocList.copyInto(arrDeletedISDoc);
			JPDBString 	ImgFileName = new JPDBString();
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSPath = new JPDBString();
			//Connect to remote SMS
			CSMSRqstr handleToSMS = null;
			// A remote SMS connection exists only for SMS type 1. For any other type handleToSMS
			// stays null, and every later SMS call is guarded by the same test.
			if(oSMSType.value == 1)
			{
				try
				{
					handleToSMS = new CSMSRqstr();
					CPISIOInterface.ISConnectToRemoteSMS_MT(handleToSMS, oSiteAddress.value, oPortId.value, false, null);
				}
				catch(JPISException Excep)
				{
                    int JtsCode = Excep.m_nError;
                    message = "CompactVolumeBlock_MT/ISConnectToRemoteSMS_MT: "+Excep.m_strMsg;
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolumeBlock_MT/ISConnectToRemoteSMS_MT", message, false, null, Excep);
                    if(JtsCloseConFlag)
				    	JtsIsrvr.NGOCloseConnection();
                    throw new JPISException(JtsCode, message);
				}
			}//End of if(oSMSType.value == 1)
			long t1 = 0;
			long t2 = 0;
			JPDBString oEncrServiceClass = new JPDBString();
			JPDBString oneDocumentPerPNFileFlag = new JPDBString();
			JPDBString oneFormat = new JPDBString();
			JPDBString siteName        = new JPDBString();
			JPDBShort  homeSite        = new JPDBShort();
			JPDBString volumeName      = new JPDBString();
			JPDBShort  volBlockSize    = new JPDBShort();
			JPDBChar   repType         = new JPDBChar();
			JPDBString volBlockPath    = new JPDBString();
			JPDBChar volEncrFlag       = new JPDBChar();
	    	JPDBString encrKey         = new JPDBString();
	    	JPDBString  passwordAlgorithm         = new JPDBString();
	    	
	    	// This call sits outside an inner try, so a JtsException here reaches the outer catch
	    	// and is reported as -1000 rather than with its server code.
	    	JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,VolumeId,
					homeSite,siteName,volumeName,volBlockSize,
					repType,volBlockPath,oSQLStat,volEncrFlag,passwordAlgorithm,encrKey,oEncrServiceClass,oneDocumentPerPNFileFlag, oneFormat);

	    	if(oSQLStat.value != 0)
	    	{
					CPISGeneral.ErrorLog_MT(2,
						oSQLStat.value,
						"GetDocInFile_MT",
						oSQLStat.errorMsg,
						false,
						null);

					message = " GetDocInFile_MT : "+oSQLStat.errorMsg;

					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(oSQLStat.value, message);
	    	}
			try
			{
				t1 = System.currentTimeMillis();
				// Only SMS type 1 passes the encryption service class; the other call omits it.
				if(oSMSType.value == 1)
					CPISIOInterface.ISCompactVolumeBlock_MT(VolumeId, SiteId, VolBlockId, oVolBlockPath.value, arrISDoc, handleToSMS, ImgFileName, SMSLabel, SMSPath, DocHeader.value, VolBlockHeader.value, OldVolumeId.value, DiskId.value, Version.value, cabinetName, oSMSType.value, JtsIsrvr, arrDeletedISDoc, oEncrServiceClass, oneDocumentPerPNFileFlag,  oneFormat.value);
				else
					CPISIOInterface.ISCompactVolumeBlock_MT(VolumeId, SiteId, VolBlockId, oVolBlockPath.value, arrISDoc, handleToSMS, ImgFileName, SMSLabel, SMSPath, DocHeader.value, VolBlockHeader.value, OldVolumeId.value, DiskId.value, Version.value, cabinetName, oSMSType.value, JtsIsrvr, arrDeletedISDoc, oneDocumentPerPNFileFlag,  oneFormat.value);
			}//End of try
			catch(JPISException ISExcep)
			{
				// The rewrite failed, so the SMS link and any owned connection are released and
				// the original exception is rethrown.
				if(oSMSType.value == 1)
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
				}//End of if
                if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw ISExcep;
			}//End of catch(JPISException ISExcep)
			t2 = System.currentTimeMillis();
			// Elapsed wall-clock milliseconds of the rewrite, sent with the record call. For
			// example, t1 = 1000 and t2 = 3500 give 2500.
			long duration = t2-t1;
			//Record the compaction on the Transaction Server
			oSQLStat						= new JPDBInteger();
			try
			{
				// SMS type 1 records the deleted-document list; other types record the full
				// document list.
				if(oSMSType.value == 1)
					JtsIsrvr.NGOISCompactVolumeBlock(cabinetName, VolumeId, SiteId,	VolBlockId, UserId, (short) 2, oSQLStat, LockBy, ProcId, arrDeletedISDoc, duration);
				else
					JtsIsrvr.NGOISCompactVolumeBlock(cabinetName, VolumeId, SiteId,	VolBlockId, UserId, (short) 2, oSQLStat, LockBy, ProcId, arrISDoc, duration);
				// If the server rejects the record, the file the rewrite produced (deleted with
				// type 'T') is removed from the remote SMS. This keeps an unrecorded compacted
				// file from being left behind, and the SMS link is then closed.
				if (oSQLStat.value != 0)
                {
                	//Close the Jts connection
                	if(JtsCloseConFlag)
						 JtsIsrvr.NGOCloseConnection();
                	CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CompactVolumeBlock_MT/NGOISCompactVolumeBlock", oSQLStat.errorMsg, false, null);
                	message = "CompactVolumeBlock_MT/NGOISCompactVolumeBlock: "+oSQLStat.errorMsg;
                	//Delete the image file from the remote SMS
                	if(oSMSType.value == 1)
					{
						try
						{
							CPISIOInterface.ISDeleteImgFile_MT(SMSLabel.value, SMSPath.value, ImgFileName.value, 'T', handleToSMS);
						}//End of try
						catch(JPISException ISExcep)
						{
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
							throw ISExcep;
						}//End of catch(JPISException ISExcep)
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
					}//End of if
					//Throw exception
					throw new JPISException(oSQLStat.value, message);
                }//End of if
            }//End of try
            catch(JtsException Excep)
            {
            	int JtsCode = Excep.getErrorCode();
                message = "CompactVolumeBlock_MT/NGOISCompactVolumeBlock : "+Excep.errorMsg;
                CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolumeBlock_MT/NGOISCompactVolumeBlock ", message, false, null, Excep);
                if(JtsCloseConFlag)
			    	JtsIsrvr.NGOCloseConnection();
                //Delete the image file from the remote SMS
                if(oSMSType.value == 1)
				{
					try
					{
						CPISIOInterface.ISDeleteImgFile_MT(SMSLabel.value, SMSPath.value, ImgFileName.value, 'T', handleToSMS);
					}//End of try
					catch(JPISException ISExcep)
					{
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
						throw ISExcep;
					}//End of catch(JPISException ISExcep)
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
				}//End of if
				throw new JPISException(JtsCode, message);
			}//End of catch(JtsException Excep)
			// Once recording succeeds, the file deleted with type 'O' is removed from the remote
			// SMS, unless oneFormat is "Y". A null oneFormat value throws here and ends in the
			// generic catch.
			if(oSMSType.value == 1 && ! oneFormat.value.equals("Y"))
			{
				try
				{
					CPISIOInterface.ISDeleteImgFile_MT(SMSLabel.value, SMSPath.value, ImgFileName.value, 'O', handleToSMS);
				}//End of try
				catch(JPISException ISExcep)
				{
					// On a delete failure the compaction is already recorded, so only the
					// connections are released before rethrowing.
					if(JtsCloseConFlag)
				    	JtsIsrvr.NGOCloseConnection();
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
					throw ISExcep;
				}//End of catch(JPISException ISExcep)
			}//End of if

			// On success, the owned Transaction Server connection is closed first, then the SMS
			// link.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			if(oSMSType.value == 1)
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
        }//End of try
		catch(JPISException e)
		{
			throw e;
		}//End of catch(JPISException e)
		catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"CompactVolumeBlock_MT/Exception",e.getMessage(),false,null,e);

			message = "CompactVolumeBlock_MT/Exception : "+e.getMessage();

			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode,message);
		}//End of catch(Exception e)
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"CompactVolumeBlock_MT/Error",er.getMessage(),false,null,er);

			message = "CompactVolumeBlock_MT/Error : "+er.getMessage();

			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode,message);
		}//End of catch(Error er)
	}//End of CompactVolumeBlock_MT


	/**
	 * Volume block maintenance calls (compaction and moving a block to a new storage path) against the
	 * Transaction Server, returning failures as JPISException.
	 */
	

	/*********************************************************************************************
	*	Prototype: public static void CompactVolumeBlock_MT( short PortId,String JtsAddress,JtsConnection JtsCon, String cabinetName, short VolumeId,int VolBlockId,
	*							short SiteId,int UserId, JPDBInteger LockBy, JPDBShort ProcId ) throws JPISException;
	*
	*	Description	: This function is used to Compact the Volume Block with Id : <VolBlockId>
	*
	*	Parameters	:
	*			PortId			- Specifies the port id of the Transaction Server.
	*			JtsAddress		- Specifies the Ip address of the Transaction Server
	*									(Applicable only, if JtsCon Object is specified as NULL).
	*			JtsCon			- Specifies the Underlying Transport Object ( JtsConnection Handle )
	*									to communicate with Image Server.If this parameter is specified as
	*									NULL then <PortId> & <JtsAddress> parameters should have valid
	*									values to connect to Image Server and obtain data.
	*			cabinetName	- Specifies the Cabinet Name.
	*			VolumeId		- Specifies the VolumeId.
	*			VolBlockId	- Specifies the Volume Block Id.
	*			SiteId			- Specifies the Site Id. where this command to be executed.
	*			UserId			- Specifies the user id which use to acquire volume block lock for the volume block.
	*			LockBy		- Output Parameter. Receives the user id holding the Volume Block lock.
	*			ProcId		- Output Parameter. Receives the process id of the user/process
	*							holding the Volume Block lock.
	*
	*
	*	Return Type	: void
	*
	*	Exceptions
	*		JPISException	: raised when a parameter is invalid, the connection to the
	*						  Transaction Server fails or the compaction fails.
	**********************************************************************************************/

	public static void CompactVolumeBlock_MT( short PortId,String JtsAddress,JtsConnection JtsCon, String cabinetName, short VolumeId,int VolBlockId, short SiteId,int UserId, JPDBInteger LockBy, JPDBShort ProcId ) throws JPISException
	{
		JtsImgSrvr  JtsIsrvr=null;
		String message=null;
		// Set true only when this method opened the connection itself. Every exit closes the
		// connection only when this is set, so a caller-supplied JtsConnection is never closed
		// here.
		boolean JtsCloseConFlag = false;
		String ISEncoding =CImageServer.ISEncoding;
		int JtsCode=0;
		
		
		try
        {

			// Either an existing connection or an address is needed. The port is checked
			// separately below.
			if ( JtsCon == null && JtsAddress == null)
			{
				CPISGeneral.ErrorLog_MT( 3, -6001,"CompactVolumeBlock_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null );
				message="CompactVolumeBlock_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw( new JPISException(-6001,message));
			}

		if ( PortId < 0 || PortId > 65535) 
			{
				CPISGeneral.ErrorLog_MT( 3, -6001,"CompactVolumeBlock_MT","Invalid PortId specified for Transaction Server.",false,null );
				message="CompactVolumeBlock_MT: Invalid PortId : "+ PortId + " specified for Transaction Server.";
				throw( new JPISException(-6001,message));
			}

		if(cabinetName == null)
		{
				CPISGeneral.ErrorLog_MT( 3, -6001,"CompactVolumeBlock_MT","Invalid cabinet name specified.",false,null );
				message="CompactVolumeBlock_MT : Invalid Cabinet Name : "+ cabinetName+ " specified.";
				throw( new JPISException(-6001,message));
		}

		// The cabinet name is recorded before the remaining checks, so it is set even when a later
		// parameter check fails.
		JPISCabinetName.setCabinetName( cabinetName );
			
		// Volume and site ids must be positive. A block id of zero is accepted.
		if ( VolumeId <= 0 ) 
			{
				CPISGeneral.ErrorLog_MT( 3, -6001,"CompactVolumeBlock_MT","Invalid VolumeId specified.",false,null );
				message="CompactVolumeBlock_MT : Invalid VolumeId : "+ VolumeId + " specified.";
				throw( new JPISException(-6001,message));
			}

		if ( SiteId <= 0 ) 
			{
				CPISGeneral.ErrorLog_MT( 3, -6001,"CompactVolumeBlock_MT","Invalid SiteId specified.",false,null );
				message="CompactVolumeBlock_MT : Invalid SiteId : "+ SiteId + " specified.";
				throw( new JPISException(-6001,message));
			}

		if ( VolBlockId < 0 ) 
			{
				CPISGeneral.ErrorLog_MT( 3, -6001,"CompactVolumeBlock_MT","Invalid VolBlockId specified.",false,null );
				message="CompactVolumeBlock_MT : Invalid VolBlockId : "+ VolBlockId + " specified.";
				throw( new JPISException(-6001,message));
			}

		if ( LockBy == null ) 
			{
				
				CPISGeneral.ErrorLog_MT( 3, -6001,"CompactVolumeBlock_MT","Invalid Output Parameter For LockBy:NULL specified.",false,null );
				message="Invalid Output Parameter For LockBy : " +LockBy+ " specified.";
				throw( new JPISException(-6001,message));
			}
				
		if (ProcId == null)
		{
				CPISGeneral.ErrorLog_MT( 3, -6001,"CompactVolumeBlock_MT","Invalid Output Parameter For ProcId:NULL specified.",false,null );
				message ="Invalid Output Parameter For ProcId: "+ProcId+" specified.";
				throw( new JPISException(-6001,message) );
		}

		// JNDI mode takes precedence: a new connection is opened from the CImageServer settings
		// even when the caller passed JtsCon.
		if( CImageServer.IsJNDI )
		{
			try
			{
				JtsIsrvr=new JtsImgSrvr( ISEncoding );
				JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
				JtsCloseConFlag = true;
				
			}
			catch( JtsException JtsExcep	  )
			{
				// Cleared so nothing below uses a server object whose connect failed.
				// JtsCloseConFlag is still false here, so no close is attempted.
				JtsIsrvr 	= null;
				JtsCode 				= JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT( 5, JtsCode, "CompactVolumeBlock_MT/NGOConnectToServer", JtsExcep.errorMsg,false, null, JtsExcep );
				message ="CompactVolumeBlock_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
				throw(new JPISException(JtsCode,message));
			}
		}
		else if ( JtsCon == null )
		{
			try
			{
				JtsIsrvr=new JtsImgSrvr( ISEncoding );
				JtsIsrvr.NGOConnectToServer( JtsAddress, PortId,0 );
				JtsCloseConFlag = true;
			}
			catch( JtsException JtsExcep )
			{
				JtsIsrvr=null;
				JtsCode=JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT( 5, JtsCode, "CompactVolumeBlock_MT/NGOConnectToServer", JtsExcep.errorMsg,false,null, JtsExcep );
				message ="CompactVolumeBlock_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
				throw( new JPISException(JtsCode,message) );	
			}
		}
		else
		{
			// Wraps the caller's connection. JtsCloseConFlag stays false, so this connection is
			// left open for the caller.
			JtsIsrvr = new JtsImgSrvr( JtsCon,ISEncoding );
		} 
		
		
		// the compaction itself is done by the overload working on an image server object
		try
		{
				// Delegates to the overload that takes a ready server object. The null address and
				// zero port are passed because the connection is already established in JtsIsrvr.
				CompactVolumeBlock_MT(JtsIsrvr, null, (short)0, cabinetName , VolumeId, VolBlockId,  SiteId, UserId,LockBy, ProcId);
		}

		catch (JPISException e)
			{
            // The connection is closed before rethrowing so an opened connection does not outlive
            // a failed compaction. The original exception is rethrown unchanged.
            if(JtsCloseConFlag)
             {
                  JtsIsrvr.NGOCloseConnection();
             }
				throw e;
			}


		// Normal exit: release the connection only if this method opened it.
		if ( JtsCloseConFlag )
			{
			JtsIsrvr.NGOCloseConnection();
			}
		
        }
		catch( Exception e 		)
		{
			// Any other exception or error is logged and rethrown as a JPISException with code
			// -1000. The connection is closed first if this method opened it.
			JtsCode=-1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode, "CompactVolumeBlock_MT/Exception", e.getMessage(),false, null, e );
			message ="CompactVolumeBlock_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
		     {
		          JtsIsrvr.NGOCloseConnection();
		     }
			throw(new JPISException(JtsCode,message));
		}
		catch( Error er  )
		{
			JtsCode=-1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode, "CompactVolumeBlock_MT/Error", er.getMessage(),false, null, er );
			message ="CompactVolumeBlock_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
		     {
		          JtsIsrvr.NGOCloseConnection();
		     }
			throw(new JPISException(JtsCode,message));
		}
	}

	/**************************************************************************************************
	*	Description	: This function moves the Volume Block data specified by <VolBlockId> to
	*						new path specifed by <NewVolBlockPath>.
	*
	*	Prototype:
	*	public static void MoveVolBlock_MT( JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName,
	*															 short VolumeId, int VolBlockId, short SiteId,String NewVolBlockPath,
	*															 int UserId, JPDBInteger LockBy, JPDBShort ProcId ) throws JPISException
	*
	*	Parameters :
	*			JtsCon				- Specifies the Underlying Transport Object ( JtsConnection Handle )
	*										to communicate with Image Server. If this parameter is specified as
	*										NULL, then <PortId> & <JtsAddress> parameters should have valid
	*										values to connect to the Image Server and obtain data.
	*			JtsAddress			- Specifies the address of the Transaction Server
	*										(Applicable only, if JtsCon Object is specified as NULL).
	*			PortId				- Specifies the port id of the Transaction Server.
	*			cabinetName		- Specifies the Cabinet Name.
	*			VolumeId			- Specifies the Volume Id.
	*			VolBlockId		- Specifies the Volume Block Id.
	*			SiteId				- Specifies the Site Id where this Command to be executed.
	*			NewVolBlockPath	- Specifies the path to which Volume Block shall be moved.
	*										It has to begin with "SMS:" keyword followed by
	*										SMS Location Id. The path shall be of format, "SMS:<SMS Loc Id>"
	*			UserId				- Specifies the user id which use to acquire volume block lock for the volume block.
	*			LockBy			- Output Parameter. Receives the user id holding the Volume Block lock.
	*			ProcId				- Output Parameter. Receives the process id of the user/process
	*										holding the Volume Block lock.
	*
	*	Exceptions		: JPISException	: raised when a parameter is invalid, the connection to the
	*								Transaction Server fails or the move fails.
	**************************************************************************************************/

	public static void MoveVolBlock_MT( JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, int VolBlockId, short SiteId, String NewVolBlockPath, int UserId, JPDBInteger LockBy, JPDBShort ProcId ) throws JPISException
	{
		JtsImgSrvr  JtsIsrvr=null;
		boolean JtsCloseConFlag = false;
		String message=null;
		String ISEncoding =CImageServer.ISEncoding;
		int JtsCode=0;

		try
        	{
			// Same rule as for compaction: with no JtsConnection, an address is required to
			// connect.
			if ( JtsCon == null 	  )
			{
				if ( JtsAddress == null 			 )
				{
					CPISGeneral.ErrorLog_MT( 3, -6001,"MoveVolBlock_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null );
					message="MoveVolBlock_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
					throw( new JPISException(-6001,message));
				}
			}

			if ( PortId < 0 || PortId > 65535) 
			{
				CPISGeneral.ErrorLog_MT( 3, -6001,"MoveVolBlock_MT","Invalid PortId specified for Transaction Server.",false,null );
				message="MoveVolBlock_MT: Invalid PortId : "+ PortId + " specified for Transaction Server.";
				throw( new JPISException(-6001,message));
			}

			if(cabinetName == null)
		      {
		          CPISGeneral.ErrorLog_MT( 3, -6001,"MoveVolBlock_MT","Invalid cabinet name specified.",false,null );
			   message="MoveVolBlock_MT : Invalid Cabinet Name : "+ cabinetName+ " specified.";
			   throw( new JPISException(-6001,message));
		      }
			
			if ( VolumeId <= 0 ) 
			{
				CPISGeneral.ErrorLog_MT( 3, -6001,"MoveVolBlock_MT","Invalid VolumeId specified.",false,null );
				message="MoveVolBlock_MT : Invalid VolumeId : "+ VolumeId + " specified.";
				throw( new JPISException(-6001,message));
			}

			if ( SiteId <= 0 ) 
			{
				CPISGeneral.ErrorLog_MT( 3, -6001,"MoveVolBlock_MT","Invalid SiteId specified.",false,null );
				message="MoveVolBlock_MT : Invalid SiteId : "+ SiteId + " specified.";
				throw( new JPISException(-6001,message));
			}

			if ( VolBlockId < 0 ) 
			{
				CPISGeneral.ErrorLog_MT( 3, -6001,"MoveVolBlock_MT","Invalid VolBlockId specified.",false,null );
				message="MoveVolBlock_MT : Invalid VolBlockId : "+ VolBlockId + " specified.";
				throw( new JPISException(-6001,message));
			}

			// The new path must start with "SMS:" in any letter case and be 5 to 35 characters
			// long. For example, "SMS:12" (6 characters) passes, while "SMS:" alone (4 characters)
			// fails.
			if (	NewVolBlockPath == null || NewVolBlockPath.length() > 35  	|| NewVolBlockPath.length() <= 4 || !NewVolBlockPath.substring( 0,4 ).equalsIgnoreCase( "SMS:" ) )
			{
				CPISGeneral.ErrorLog_MT( 3, -6001,"MoveVolBlock_MT","Invalid NewVolBlockPath specified.",false,null );
				message="MoveVolBlock_MT : Invalid NewVolBlockPath : "+ NewVolBlockPath + " specified.";
				throw( new JPISException(-6001,message));
			}

			if(	LockBy == null  					)
			{
				CPISGeneral.ErrorLog_MT( 3, -6001,"MoveVolBlock_MT","Invalid Output Parameter For LockBy:NULL specified.",false,null );
				message ="Invalid Output Parameter For LockBy : "+LockBy+ " specified.";
				throw( new JPISException(-6001,message));
			}

			if	(	ProcId == null		)
			{
				CPISGeneral.ErrorLog_MT( 3, -6001,"MoveVolBlock_MT","Invalid Output Parameter For ProcId:NULL specified.",false,null );
				message ="Invalid Output Parameter For ProcId: "+ProcId+" specified.";
				throw( new JPISException(-6001,message) );
			}
			// JNDI mode takes precedence over a caller-supplied JtsConnection, as in
			// CompactVolumeBlock_MT.
			if( CImageServer.IsJNDI )
			{
				try
				{
					JtsIsrvr=new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				}
				catch( JtsException JtsExcep	  )
				{
					JtsIsrvr	=	null;
					JtsCode	=	JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT( 5, JtsCode, "MoveVolBlock_MT/NGOConnectToServer", JtsExcep.errorMsg,false, null, JtsExcep );
					message="MoveVolBlock_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw(new JPISException(JtsCode,message));
				}
			}
			else if ( JtsCon == null )
			{
				try
				{
					JtsIsrvr=new JtsImgSrvr( ISEncoding );
					JtsIsrvr.NGOConnectToServer( JtsAddress, PortId,0 );
					JtsCloseConFlag = true;
				}
				catch( JtsException JtsExcep )
				{
					JtsIsrvr=null;
					JtsCode=JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT( 5, JtsCode, "MoveVolBlock_MT/NGOConnectToServer", JtsExcep.errorMsg,false,null, JtsExcep );
					message="MoveVolBlock_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw( new JPISException(JtsCode,message) );	
				}
			}else
			{
				JtsIsrvr = new JtsImgSrvr( JtsCon,ISEncoding );
			}

			// Output holders filled by the server calls below. oSQLStat is reused for each call's
			// status.
			JPDBInteger oSQLStat				= new JPDBInteger();
			JPDBString oOldVolBlockPath	= new JPDBString();
			JPDBString oSiteAddress		= new JPDBString();
			JPDBShort oPortId					= new JPDBShort();

			JPDBString Version				= new JPDBString();
			JPDBShort VolBlockHeader		= new JPDBShort();
			JPDBShort DiskId					= new JPDBShort();
			JPDBShort OldVolumeId			= new JPDBShort();

			Vector vDocList			=	new Vector();
			JPDBInteger oTotalDocs	=	new JPDBInteger();

			try
			{

				// Fetches the block's current path, its site address and port, its header details
				// and its document list, and reports who holds the block lock in LockBy/ProcId.
				JtsIsrvr.NGOISGetMoveVolBlockInfo( cabinetName, VolumeId,  SiteId, VolBlockId, UserId , (short)3, oOldVolBlockPath, oSiteAddress, oPortId, Version, VolBlockHeader, DiskId, OldVolumeId, oSQLStat,LockBy,ProcId, oTotalDocs, vDocList );

				// A nonzero status from the server is returned to the caller as the error code.
				if( oSQLStat.value != 0 )
				{
					CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "MoveVolBlock_MT/NGOISGetMoveVolBlockInfo", oSQLStat.errorMsg,false, null );
					message="MoveVolBlock_MT/NGOISGetMoveVolBlockInfo: "+oSQLStat.errorMsg;
					if ( JtsCloseConFlag )
					{
					JtsIsrvr.NGOCloseConnection();
					}
					throw( new JPISException( oSQLStat.value, message ));
				}
				else if(oTotalDocs.value != vDocList.size())
				{
					message="MoveVolBlock_MT/NGOISGetMoveVolBlockInfo: Invalid Vector returned by Transaction Server";
					CPISGeneral.ErrorLog_MT( 5, -6002, "MoveVolBlock_MT/NGOISGetMoveVolBlockInfo", message,false, null );
					if ( JtsCloseConFlag )
					{
						JtsIsrvr.NGOCloseConnection();
					}
					throw( new JPISException( -6002, message ));
				}
			}
			catch( JtsException Excep )
			{
				JtsCode=Excep.getErrorCode();
				message="MoveVolBlock_MT/NGOISGetMoveVolBlockInfo: "+Excep.errorMsg;
				CPISGeneral.ErrorLog_MT( 5, JtsCode, "MoveVolBlock_MT/NGOISGetMoveVolBlockInfo", message,false, null, Excep);
				if ( JtsCloseConFlag )
				{
					JtsIsrvr.NGOCloseConnection();
				}
				throw( new JPISException( JtsCode, message ));
			}

			// A move to the current path (compared ignoring case) is rejected with -6010 before
			// any data is copied.
			if( oOldVolBlockPath.value.equalsIgnoreCase( NewVolBlockPath ) )
			{
				message="MoveVolBlock_MT/NGOISGetMoveVolBlockInfo: Same VolBlock path specified";
				CPISGeneral.ErrorLog_MT( 5, -6010, "MoveVolBlock_MT/NGOISGetMoveVolBlockInfo", message,false, null );
				if ( JtsCloseConFlag )
				{
					JtsIsrvr.NGOCloseConnection();
				}
				throw( new JPISException( -6010, message ));
			}

			JPDBString siteName = new JPDBString();
			JPDBShort homeSite = new JPDBShort();
			JPDBString volumeName = new JPDBString();
			JPDBShort volBlockSize = new JPDBShort();
			JPDBChar repType = new JPDBChar();
			JPDBString volBlockPath = new JPDBString();
			JPDBChar volEncrFlag = new JPDBChar();
			JPDBString encrKey = new JPDBString();
			JPDBString passwordAlgorithm = new JPDBString();
			JPDBString oEncrServiceClass	= new JPDBString();
			JPDBString oneDocumentPerPNFileFlag = new JPDBString();
			JPDBString oneFormat = new JPDBString();
			
			// The volume attributes are fetched for the oneDocumentPerPNFileFlag value that the
			// storage-level move and delete calls need.
			JtsIsrvr.NGOISGetVolumeAttributes( cabinetName, VolumeId, homeSite, siteName, volumeName, volBlockSize,
																		repType, volBlockPath, oSQLStat, volEncrFlag,passwordAlgorithm,encrKey,
																		oEncrServiceClass,oneDocumentPerPNFileFlag,oneFormat);

			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "GetDocInFile_MT", oSQLStat.errorMsg,false, null );
				message=" GetDocInFile_MT : "+oSQLStat.errorMsg;
				if ( JtsCloseConFlag )
				{
					JtsIsrvr.NGOCloseConnection();
				}
				throw( new JPISException( oSQLStat.value, message ));
			}
			// The size is taken from oTotalDocs. The check above guarantees it equals
			// vDocList.size(), so copyInto fits exactly.
			JPDBISDoc arrISDoc[] = new JPDBISDoc[ oTotalDocs.value ];
			vDocList.copyInto(	arrISDoc	);
			try
			{
				// Step 1: copy the block data to the new path. The server record still points to
				// the old path, so a failure here leaves the block where it was.
				CPISIOInterface.ISMoveVolBlock_MT(	VolumeId, SiteId, VolBlockId, oOldVolBlockPath.value, NewVolBlockPath, oSiteAddress.value, oPortId.value,	VolBlockHeader.value, DiskId.value, OldVolumeId.value, Version.value, arrISDoc, oneDocumentPerPNFileFlag);
			}
			catch (JPISException ISExcep)
			{
				if ( JtsCloseConFlag )
				{
					JtsIsrvr.NGOCloseConnection();
				}
				throw( ISExcep );
			}

			try
			{
				// Step 2: record the new path on the server. This is done only after the copy
				// succeeded, so the record never points to data that was not written.
				JtsIsrvr.NGOISMoveVolumeBlock( cabinetName, VolumeId, SiteId, VolBlockId, UserId, (short)3,	NewVolBlockPath, oSQLStat, LockBy, ProcId	);

				if( oSQLStat.value	!= 	0	)
				{
					if (JtsCloseConFlag )
					{
						JtsIsrvr.NGOCloseConnection();
					}
					CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "MoveVolBlock_MT/NGOISMoveVolumeBlock", oSQLStat.errorMsg,false, null );
					message="MoveVolBlock_MT/NGOISMoveVolumeBlock: "+oSQLStat.errorMsg;

					// roll back: remove the copy made at the new path
					try
					{
						CPISIOInterface.ISDeleteVolBlock_MT(	VolumeId,	SiteId, VolBlockId, NewVolBlockPath, oSiteAddress.value, oPortId.value, OldVolumeId.value,	DiskId.value,Version.value,cabinetName,	(short)1, JtsIsrvr,arrISDoc,oneDocumentPerPNFileFlag );
					}
					catch (JPISException ISExcep)
					{
						throw( ISExcep );
					}

					throw( new JPISException(	oSQLStat.value, message ));
				}

				// Step 3: the old copy is deleted only after the server accepted the new path, so
				// at every point at least one complete copy remains.
				try
				{
					CPISIOInterface.ISDeleteVolBlock_MT(	VolumeId,	SiteId, VolBlockId, oOldVolBlockPath.value, oSiteAddress.value, oPortId.value, OldVolumeId.value,	DiskId.value, Version.value,cabinetName,(short)1, JtsIsrvr,arrISDoc,oneDocumentPerPNFileFlag);
				}
				catch ( JPISException ISExcep)
				{
					if ( JtsCloseConFlag )
					{
						JtsIsrvr.NGOCloseConnection();
					}
					throw( ISExcep );
				}
			}
			catch( JtsException Excep )
			{
				JtsCode=Excep.getErrorCode();
				message="MoveVolBlock_MT/NGOISMoveVolumeBlock: "+Excep.errorMsg;
				CPISGeneral.ErrorLog_MT( 5, JtsCode, "MoveVolBlock_MT/NGOISMoveVolumeBlock", message,false, null,Excep );
				if ( JtsCloseConFlag )
				{
					JtsIsrvr.NGOCloseConnection();
				}

				try
				{
					CPISIOInterface.ISDeleteVolBlock_MT(	VolumeId,	SiteId, VolBlockId, NewVolBlockPath, oSiteAddress.value, oPortId.value, OldVolumeId.value,	DiskId.value, Version.value, cabinetName, (short)1, JtsIsrvr,arrISDoc,oneDocumentPerPNFileFlag);
				}
				catch (JPISException ISExcep)
				{
					throw( ISExcep );
				}
				throw( new JPISException(	JtsCode, message ));
			}


			// Normal exit: release the connection only if this method opened it.
			if ( JtsCloseConFlag )
			{
				JtsIsrvr.NGOCloseConnection();
			}
		}
		catch( Exception e 		)
		{
			// Any other exception or error is logged and rethrown as a JPISException with code
			// -1000. The connection is closed first if this method opened it.
			JtsCode=-1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode, "MoveVolBlock_MT/Exception", e.getMessage(),false, null, e );
			message="MoveVolBlock_MT/Exception : "+e.getMessage();
			if ( JtsCloseConFlag )
			{
				JtsIsrvr.NGOCloseConnection();
			}
			throw(new JPISException(JtsCode,message));
		}
		catch( Error er  )
		{
			JtsCode=-1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode, "MoveVolBlock_MT/Error", er.getMessage(),false, null, er );
			message="MoveVolBlock_MT/Error : "+er.getMessage();
			if ( JtsCloseConFlag )
			{
				JtsIsrvr.NGOCloseConnection();
			}
			throw(new JPISException(JtsCode,message));
		}
	}


	/**
	 * Static helpers for volume changes that go through the Transaction Server; each call checks its
	 * inputs, opens or borrows a connection, and closes only connections it opened itself.
	 */
	
	/**
	 * 
	 * ChangeDefVolumePath_MT() changes the default volume path for a given
	 * volume.
	 * 
	 * @param JtsCon -
	 *            existing connection to the Transaction Server, or null.
	 * @param JtsAddress -
	 *            address of the Transaction Server, used when JtsCon is null.
	 * @param PortId -
	 *            port of the Transaction Server.
	 * @param cabinetName -
	 *            repository name
	 * @param VolumeId -
	 *            VolumeIndex who's default volume path needs to be changed.
	 * @param SiteId -
	 *            SiteId.
	 * @param NewDefVolumePath -
	 *            New default volume path to be used.
	 * @throws JPISException
	 *             If the routine fails.
	 * 
	 */
	public static void ChangeDefVolumePath_MT(JtsConnection JtsCon,
	        String JtsAddress, short PortId, String cabinetName, short VolumeId,
	        short SiteId, String NewDefVolumePath) throws JPISException {

		JtsImgSrvr JtsIsrvr = null;
		// Set to true only when this method opens its own connection. A connection passed in by
		// the caller is never closed here.
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;

		try {
			// Check for the validity of input params.
			if (JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
				        "ChangeDefVolumePath_MT",
				        "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
				        false, null);
				message = "ChangeDefVolumePath_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			// The port is checked before any connection is attempted, so a bad port fails even
			// when JtsCon is supplied.
			if (PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3, -6001,
				        "ChangeDefVolumePath_MT",
				        "Invalid PortId specified for Transaction Server.", false, null);
				message = "ChangeDefVolumePath_MT: Invalid PortId : " + PortId
				        + " specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
				        "ChangeDefVolumePath_MT", "Invalid cabinet name specified.", false,
				        null);
				message = "ChangeDefVolumePath_MT : Invalid Cabinet Name : " + cabinetName
				        + " specified.";
				throw new JPISException(-6001, message);
			}

			// VolumeId and SiteId must be strictly positive; zero is rejected like a negative
			// value.
			if (VolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001,
				        "ChangeDefVolumePath_MT", "Invalid VolumeId specified.", false,
				        null);
				message = "ChangeDefVolumePath_MT : Invalid VolumeId : " + VolumeId
				        + " specified.";
				throw new JPISException(-6001, message);
			}

			if (SiteId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001,
				        "ChangeDefVolumePath_MT", "Invalid SiteId specified.", false, null);
				message = "ChangeDefVolumePath_MT : Invalid SiteId : " + SiteId + " specified.";
				throw new JPISException(-6001, message);
			}

			// The path must start with "SMS:" and be at most 35 characters long.
			if (NewDefVolumePath == null || NewDefVolumePath.length() > 35
			        || NewDefVolumePath.length() <= 4
			        || !NewDefVolumePath.substring(0, 4).equalsIgnoreCase(
			                "SMS:")) {
				CPISGeneral.ErrorLog_MT(3, -6001,
				        "ChangeDefVolumePath_MT", "Invalid NewVolBlockPath specified.",
				        false, null);
				message = "ChangeDefVolumePath_MT : Invalid NewVolBlockPath : "
				        + NewDefVolumePath + " specified.";
				throw new JPISException(-6001, message);
			}

			// Get a JtsImgSrv for given socket

			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
					        CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean,
					        CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				}

				catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode,
					        "ChangeDefVolumePath_MT/NGOConnectToServer", JtsExcep.errorMsg,
					        false, null, JtsExcep);
					message = "ChangeDefVolumePath_MT/NGOConnectToServer : "
					        + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}

			} else {

				// JtsAddress and PortId are used only when no connection was passed in. The
				// earlier null check ensures JtsAddress is set on this path.
				if (JtsCon == null) {
					try {
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
						JtsCloseConFlag = true;
					}

					catch (JtsException JtsExcep) {
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5, JtsCode,
						        "ChangeDefVolumePath_MT/NGOConnectToServer", JtsExcep.errorMsg,
						        false, null, JtsExcep);
						message = "ChangeDefVolumePath_MT/NGOConnectToServer : "
						        + JtsExcep.errorMsg;
						throw new JPISException(JtsCode, message);
					}
				} else {
					// This wraps the caller's connection, so JtsCloseConFlag stays false and the
					// caller keeps ownership of it.
					JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
				}
			}

			// Now, try to change the volume path on the database.

			JPDBString oVolumeName = new JPDBString();
			JPDBShort oVolBlockSize = new JPDBShort();
			JPDBInteger oNewBlockId = new JPDBInteger();
			JPDBChar oReplicateType = new JPDBChar();
			JPDBInteger oSQLStat = new JPDBInteger();
			JPDBString oSiteAddress = new JPDBString();
			JPDBShort oPortId = new JPDBShort();
			JPDBShort oHomeSite = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort();
			JPDBChar oOneFormat = new JPDBChar();

			try {
				JtsIsrvr.NGOISChangeDefVolumePathExt(cabinetName, VolumeId, SiteId,
				        NewDefVolumePath, oVolumeName, oVolBlockSize, oReplicateType,
				        oNewBlockId, oSiteAddress, oPortId, oHomeSite, oSQLStat,
				        oSMSType, oOneFormat);

				// A non-zero SQL status means the database row was not changed. Nothing needs to
				// be rolled back, so the method only closes its own connection and reports the
				// failure.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
					        "ChangeDefVolumePath_MT/NGOISChangeDefVolumePathExt",
					        oSQLStat.errorMsg, false, null);
					message = "ChangeDefVolumePath_MT/NGOISChangeDefVolumePathExt: "
					        + oSQLStat.errorMsg;

					if (JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}

					throw new JPISException(oSQLStat.value, message);
				}

			}

			catch (JtsException Excep) {
				// Log the error and Throw the exception to the caller.
				int JtsCode = Excep.getErrorCode();
				message = "ChangeDefVolumePath_MT/NGOISChangeDefVolumePathExt: "
				        + Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5, JtsCode,
				        "ChangeDefVolumePath_MT/NGOISChangeDefVolumePathExt", message, false,
				        null, Excep);

				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}

				throw new JPISException(JtsCode, message);
			}

			// Now that we have successfully changed the default volume path in
			// the database
			// we also need to go ahead and create the volume block on the
			// destination volume.
			// If this fails, delete the entry made in the database.

			// Set up ISRecoverVolBlock

			JPISRecoverVolBlock oBlkRecInfo = new JPISRecoverVolBlock();

			oBlkRecInfo.m_sHomeSite = oHomeSite.value;
			oBlkRecInfo.m_strDefVolumePath = NewDefVolumePath;
			oBlkRecInfo.m_strVolumeName = oVolumeName.value;
			oBlkRecInfo.m_sVolBlockSize = oVolBlockSize.value;
			oBlkRecInfo.m_cReplicateType = oReplicateType.value;
			oBlkRecInfo.m_strVolBlockPath = NewDefVolumePath;

			String Version = "4.0";

			try {
				// The database change is made before the block is created, so a failed creation
				// must be undone through oNewBlockId below.
				CPISIOInterface.ISCreateRemoteVolBlock_MT(VolumeId, SiteId, oBlkRecInfo,
				        oSiteAddress.value, oPortId.value, oNewBlockId.value, Version, false,
				        null, cabinetName, oSMSType.value, JtsIsrvr, oOneFormat.value);
			}

			catch (JPISException ISExcep) {
				// We have to delete the record added to the server.

				try {
					// This is a compensating step. It removes the volume block entry created by
					// the database change, using the block id returned by that change. oSQLStat is
					// reused, so it now holds the status of the delete.
					JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName, VolumeId, SiteId,
					        oNewBlockId.value, oSQLStat);

					if (oSQLStat.value != 0) {
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
						        "ChangeDefVolumePath_MT/NGOISDeleteCreatedVolBlock",
						        oSQLStat.errorMsg, false, null);
						message = "ChangeDefVolumePath_MT/NGOISDeleteCreatedVolBlock: "
						        + oSQLStat.errorMsg;

						if (JtsCloseConFlag) {
							JtsIsrvr.NGOCloseConnection();
						}

						// If the rollback itself fails, its own error is thrown and the original
						// creation error is not reported.
						throw new JPISException(oSQLStat.value, message);
					}

				}

				catch (JtsException Excep) {
					// Log the error and Throw the exception to the caller.
					int JtsCode = Excep.getErrorCode();
					message = "ChangeDefVolumePath_MT/NGOISDeleteCreatedVolBlock: "
					        + Excep.errorMsg;
					CPISGeneral.ErrorLog_MT(5, JtsCode,
					        "ChangeDefVolumePath_MT/NGOISDeleteCreatedVolBlock", message,
					        false, null, Excep);

					if (JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}

					throw new JPISException(JtsCode, message);
				}

				// Now we can throw the original exception to the caller.
				throw ISExcep;
			}

			// Own connections are closed here on success. Each failure path closes them before it
			// throws.
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

		}

		catch (Exception e) {
			// Any other exception, including those thrown above, is logged and rethrown under the
			// fixed code -1000.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
			        "ChangeDefVolumePath_MT/Exception", e.getMessage(), false, null, e);
			message = "ChangeDefVolumePath_MT/Exception : " + e.getMessage();

			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			throw new JPISException(JtsCode, message);
		}

		catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
			        "ChangeDefVolumePath_MT/Error", er.getMessage(), false, null, er);
			message = "ChangeDefVolumePath_MT/Error : " + er.getMessage();

			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			throw new JPISException(JtsCode, message);
		}
	}



	//Method for Multi-Threaded
	public static void ReplicateVolume_MT(JtsConnection JtsCon , String JtsAddress , 
										  short PortId , String cabinetName , 
										  short VolumeId , short ReplicaSite , 
										  int UserId , JPDBInteger LockBy , JPDBShort ProcId)
																				throws JPISException
	{
		// The same vector is handed to the server for every block, and the server fills it with
		// that block's document indexes.
		Vector				vDocIndex			=		new Vector();
		CSMSRqstr			hRemoteSMS			=		null;
		CSMSRqstr			hRemoteSMSSrc		=		null;
		Vector				vVolBlocksList		=		null;	
		Vector				vSitesList			=		null;
		RandomAccessFile	repLogFile			=		null;
		int					DocumentsReplicated	=		0;
		int					DocumentsFailed		=		0;
		JPDBFragment		VolBlockInfo		= 		null;
		JPDBISAddress		SitesInfo			=		null;
		JtsImgSrvr		  	JtsIsrvr		 	= 	    null;
		boolean 			JtsCloseConFlag 	= 		false;
		boolean         	RepLogFlag			= 		false;
		String 			    message ;
		//Define Encoding used for IS Server
		String              ISEncoding = CImageServer.ISEncoding;
		
		String lHomeSiteAdd = null;
		String lHomePortId  =null;

		int                 TotalDocumentsReplicated	=		0;
		int                 TotalDocumentsFailed		=		0;
		
		boolean             home_BError=false;
		short               home_port=0;
		String				tempstr_homeip="";
		String				tempstr_homeport="";
		boolean             remote_BError=false;
		short               remote_port=0;
		String				tempstr_remoteip="";
		String				tempstr_remoteport="";
		

		try
		{			
			// argument validation
			if (JtsCon == null && JtsAddress == null)
			{
				CPISGeneral.ErrorLog_MT(3 , -6001, "ReplicateVolume_MT" , 
								"Invalid Socket Handle or Connection parameters to connect to Transaction Server." , RepLogFlag , repLogFile );
				message = "ReplicateVolume_MT : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001 , message);
			}

			if (PortId < 0  || PortId > 65535)
			{
				CPISGeneral.ErrorLog_MT(3 , -6001 , "ReplicateVolume_MT" ,
								"Invalid PortId specified for Transaction Server." , RepLogFlag , repLogFile );
				message = "ReplicateVolume_MT: Invalid PortId : " + PortId + " specified for Transaction Server.";
				throw new JPISException(-6001 , message);
			}

			if (cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3 , -6001 , "ReplicateVolume_MT" ,
								"Invalid cabinet name specified." , RepLogFlag , repLogFile ); 
				message = "ReplicateVolume_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException(-6001 , message);
			}

			// Volume and replica site ids must be positive. Zero and negative values are rejected
			// with -6001.
			if (VolumeId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3 , -6001 , "ReplicateVolume_MT" ,
								"Invalid VolumeId specified." , RepLogFlag , repLogFile ); 
				message = "ReplicateVolume_MT : Invalid VolumeId : " + VolumeId + " specified.";
				throw new JPISException(-6001 , message);
			}

			if (ReplicaSite <= 0)
			{
				CPISGeneral.ErrorLog_MT(3 , -6001 , "ReplicateVolume_MT" ,
								"Invalid ReplicaSite specified." , RepLogFlag , repLogFile ); 
				message = "ReplicateVolume_MT : Invalid ReplicaSite : " + ReplicaSite + " specified.";
				throw new JPISException(-6001 , message);
			}

			if (LockBy == null)
			{
				CPISGeneral.ErrorLog_MT(3 , -6001 , "ReplicateVolume_MT",
											"Invalid Output Parameter For LockBy:NULL specified." , RepLogFlag , repLogFile );
				message = "Invalid Output Parameter For LockBy : " + LockBy  + " specified.";
				throw new JPISException(-6001 , message);
			}
						
			if (ProcId == null) 
			{
				CPISGeneral.ErrorLog_MT(3 , -6001 , "ReplicateVolume_MT",
											"Invalid Output Parameter For ProcId:NULL specified."  , RepLogFlag , repLogFile );
				message = "Invalid Output Parameter For ProcId: " + ProcId + " specified.";
				throw new JPISException(-6001 , message);
			}						
			
			// When JNDI is configured, it takes precedence, and JtsCon, JtsAddress and PortId are
			// ignored for the connection.
			if (CImageServer.IsJNDI == true)
			{			
				try {					
					JtsIsrvr = new JtsImgSrvr( ISEncoding );
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
												CImageServer.ISJndiContextFactory,  
											    CImageServer.ISLookupBean ,
												CImageServer.ISUrlPackagePrefix, 
												CImageServer.ISPartitionName);
					// The connection is closed on the exit paths only when this method opened it.
					// A caller-supplied JtsCon is wrapped without being closed, so it stays open
					// for the caller.
					JtsCloseConFlag = true;
				} 
				catch(JtsException JtsExcep) 
				{					
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5 , JtsCode, "ReplicateVolume_MT/NGOConnectToServer",
											    JtsExcep.errorMsg ,RepLogFlag , repLogFile , JtsExcep );
					message = "ReplicateVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode , message);
				}
			}
			else
			{			
				if(JtsCon == null)
				{
					try {
						JtsIsrvr = new JtsImgSrvr( ISEncoding );
						JtsIsrvr.NGOConnectToServer(JtsAddress , PortId, 0);
						JtsCloseConFlag = true;
					} 
					catch(JtsException JtsExcep) 
					{
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5 , JtsCode, "ReplicateVolume_MT/NGOConnectToServer",
													JtsExcep.errorMsg ,RepLogFlag , repLogFile , JtsExcep );
						message = "ReplicateVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
						throw new JPISException(JtsCode , message);
					}
				} 
				else
				{
					JtsIsrvr = new JtsImgSrvr( JtsCon , ISEncoding );
				}					
			}		

			JPDBInteger    oSQLStat         =  new JPDBInteger();
			JPDBString     oVolumeName      =  new JPDBString(); 
			JPDBShort      oVolBlockSize    =  new JPDBShort(); 
			JPDBChar       oReplicateType   =  new JPDBChar(); 
			JPDBInteger    oNewVolBlockId   =  new JPDBInteger();
			JPDBInteger    oDocsReplicated  =  new JPDBInteger();
			JPDBInteger    oNoOfDocsToReplicate = new JPDBInteger();
			JPDBString     oReplicatePath   =  new JPDBString();
			JPDBString     oRepSiteAdd      =  new JPDBString();
			JPDBShort      oRepPortId       =  new JPDBShort();
			JPDBShort      oHomeSite        =  new JPDBShort();
			JPDBString     oSiteName        =  new JPDBString();
			JPDBString     oVolBlockPath    =  new JPDBString();
			JPDBInteger    noOfBlocks       =  new JPDBInteger(); 
			JPDBInteger    NoOfSitesFnd     =  new JPDBInteger();

			//Initialize Replication Log file		
			try
			{	
				// An empty RepLog path disables the replication log, and RepLogFlag stays false. A
				// log file that cannot be opened is only recorded, and replication still goes
				// ahead without it.
				String LogPath = CImageServer.RepLog;
				if( LogPath.length() > 0 )
				{					
					repLogFile = new RandomAccessFile( LogPath , "rw" );							
					RepLogFlag = true; 	   				           
				}
			}
			catch( FileNotFoundException excep )
			{
				String jMess = excep.getMessage();
				CPISGeneral.ErrorLog_MT(4 , -6012, "ReplicateVolume_MT/Replication Log Initialization" , jMess , RepLogFlag , repLogFile , excep );					    
			}
			catch( SecurityException excep )
			{
				String jMess = excep.getMessage();
				CPISGeneral.ErrorLog_MT(4 , -6012, "ReplicateVolume_MT/Replication Log Initialization" , jMess , RepLogFlag , repLogFile , excep );
			}
			// oSQLStat is reused by every server call below. Zero means success, and any other
			// value is raised as the error code.
			try
			{				
				//Get the attributes of the Volume
				JtsIsrvr.NGOISGetVolumeAttributes(cabinetName , VolumeId , oHomeSite  , oSiteName , 
											  oVolumeName , oVolBlockSize , oReplicateType , 
											  oVolBlockPath , oSQLStat);
				//0 in oSQLStat implies transaction successful.................
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2 , oSQLStat.value , "ReplicateVolume_MT/NGOISGetVolumeAttributes" , oSQLStat.errorMsg , RepLogFlag , repLogFile);
					message = "ReplicateVolume_MT/NGOISGetVolumeAttributes: " + oSQLStat.errorMsg;
					CPISGeneral.CloseReplicationLog_MT( repLogFile );
					if (JtsCloseConFlag == true)
					{
						JtsIsrvr.NGOCloseConnection();
					}
					throw new JPISException(oSQLStat.value , message);
				}
			}
			catch(JtsException Excep) 
			{
				int JtsCode = Excep.getErrorCode();
				message = "ReplicateVolume_MT/NGOISGetVolumeAttributes: " + Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5, JtsCode, "ReplicateVolume_MT/NGOISGetVolumeAttributes", Excep.errorMsg , RepLogFlag , repLogFile , Excep );
				CPISGeneral.CloseReplicationLog_MT( repLogFile );
				if (JtsCloseConFlag == true)
				{
					JtsIsrvr.NGOCloseConnection();
				}			
				throw new JPISException(JtsCode , message);
			}

			vVolBlocksList = new Vector();
			vSitesList	   = new Vector();

			//Get the List Of Volume Block In the Home Site and Replica Site
			try
			{
				JtsIsrvr.NGOISGetVolBlockListForReplication(cabinetName , VolumeId , oHomeSite.value , ReplicaSite ,
														noOfBlocks , oSQLStat  , vVolBlocksList);
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2 , oSQLStat.value , "ReplicateVolume_MT/NGOISGetVolBlockListForReplication" , oSQLStat.errorMsg , RepLogFlag , repLogFile);
					message = "ReplicateVolume_MT/NGOISGetVolBlockListForReplication: " + oSQLStat.errorMsg;
					CPISGeneral.CloseReplicationLog_MT( repLogFile );
					if (JtsCloseConFlag == true)
					{
						JtsIsrvr.NGOCloseConnection();
					}	
					throw new JPISException(oSQLStat.value , message);
				}
			}
			catch(JtsException Excep) 
			{
				int JtsCode = Excep.getErrorCode();
				message = "ReplicateVolume_MT/NGOISGetVolBlockListForReplication: " + Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5, JtsCode, "ReplicateVolume_MT/NGOISGetVolBlockListForReplication", message, RepLogFlag, repLogFile, Excep);
				if (JtsCloseConFlag == true)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				CPISGeneral.CloseReplicationLog_MT( repLogFile );
				throw new JPISException(JtsCode , message);
			}			
			
			String RepSiteAddress = null;  //Address of the replica site

			//Get the List of Sites for this Cabinet
			try
			{
				JtsIsrvr.NGOISGetSitesList( cabinetName  , NoOfSitesFnd  , oSQLStat , vSitesList , 1 );
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2 , oSQLStat.value , "ReplicateVolume_MT/NGOISGetSitesList" , oSQLStat.errorMsg , RepLogFlag , repLogFile);
					message = "ReplicateVolume_MT/NGOISGetSitesList: " + oSQLStat.errorMsg;						
					if (JtsCloseConFlag == true)
					{
						JtsIsrvr.NGOCloseConnection();
					}			
					CPISGeneral.CloseReplicationLog_MT( repLogFile );
					throw new JPISException(oSQLStat.value , message);
				}

				//Find the Site Info(IP and Port) for the Sites Information
				SitesInfo = null;	
				// This relies on NoOfSitesFnd not exceeding the number of entries in vSitesList.
				// If no entry matches ReplicaSite, RepSiteAddress stays null and prints as such in
				// the log header.
				for(int count = 0 ; count < NoOfSitesFnd.value ; count++)
				{
					SitesInfo = (JPDBISAddress) vSitesList.elementAt(count);
					if (SitesInfo.m_nId == ReplicaSite)
						RepSiteAddress = new String ( SitesInfo.m_strAddress );
					if (SitesInfo.m_nId == oHomeSite.value)
					{						
						lHomeSiteAdd = SitesInfo.m_strAddress;
						lHomePortId  = SitesInfo.m_strPort;
					}
				}
			}
			catch(JtsException Excep) 
			{
				int JtsCode = Excep.getErrorCode();
				message = "ReplicateVolume_MT/NGOISGetSitesList: " + Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5, JtsCode, "ReplicateVolume_MT/NGOISGetSitesList", message , RepLogFlag , repLogFile , Excep );								
				if (JtsCloseConFlag == true)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				CPISGeneral.CloseReplicationLog_MT( repLogFile );
				throw new JPISException(JtsCode , message);
			}

			//Proceed for Replication of the Volume	
			if (RepLogFlag == true)
			{
				//Get the Current System's Date , Time to embed into the Replication Log
				GregorianCalendar rightNow = new GregorianCalendar();
				// HH is a 24-hour field, so the AM/PM marker is printed next to a 24-hour value.
				SimpleDateFormat fmt = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss a");
				String dateString = fmt.format(rightNow.getTime());
			
				CPISGeneral.ReplicationLog_MT("" , repLogFile);
				CPISGeneral.ReplicationLog_MT("" , repLogFile);				
				CPISGeneral.ReplicationLog_MT("******************************************************************************************", repLogFile);
				CPISGeneral.ReplicationLog_MT("Replication started on Cabinet: " + cabinetName + " at " + dateString + " for Volume " + VolumeId + " on Site " + ReplicaSite +" (" + RepSiteAddress + ")" , repLogFile);
				CPISGeneral.ReplicationLog_MT("Volume's Home Site is "+ lHomeSiteAdd , repLogFile);
				CPISGeneral.ReplicationLog_MT(" " , repLogFile);						
				CPISGeneral.ReplicationLog_MT(" " , repLogFile);
			}		
			
			
			VolBlockInfo = null;					
			// Passed to the remote SMS whenever a new volume block is created there.
			String Version		= "4.0";			
			JPDBShort CreateVolBlock = new JPDBShort();

			// Each block goes through these steps in order: server replication call, vector check,
			// optional remote block creation, SMS connections to both sites, per-document copy,
			// then disconnect.
			for(int k = 0 ; k < noOfBlocks.value ; k++)
			{
				VolBlockInfo = (JPDBFragment) vVolBlocksList.elementAt(k);
				try
				{
					// LockBy and ProcId are passed through as output holders, and CreateVolBlock
					// reports whether a new replica block was created.
					JtsIsrvr.NGOISReplicateVolBlock(cabinetName  , VolumeId , VolBlockInfo.m_nId , ReplicaSite , 
												UserId , (short)1 , oVolumeName , oVolBlockSize , oReplicateType , 
												oNewVolBlockId , oDocsReplicated , oNoOfDocsToReplicate , 
												oReplicatePath , oRepSiteAdd , 	oRepPortId , oHomeSite   , 
												oSQLStat , vDocIndex , LockBy , ProcId , CreateVolBlock );

					if (oSQLStat.value != 0)
					{
						CPISGeneral.ErrorLog_MT(2 , oSQLStat.value , "ReplicateVolume_MT/NGOISReplicateVolBlock" , oSQLStat.errorMsg , RepLogFlag , repLogFile);
						message = "ReplicateVolume_MT/NGOISReplicateVolBlock: " + oSQLStat.errorMsg;						
						CPISGeneral.CloseReplicationLog_MT( repLogFile );
						if (JtsCloseConFlag == true)
						{
							JtsIsrvr.NGOCloseConnection();
						}			
						throw new JPISException(oSQLStat.value , message);
					}
				}
				catch(JtsException Excep) 
				{
					int JtsCode = Excep.getErrorCode();
					message = "ReplicateVolume_MT/NGOISReplicateVolBlock: " + Excep.errorMsg;
					CPISGeneral.ErrorLog_MT(5, JtsCode, "ReplicateVolume_MT/NGOISReplicateVolBlock", message, RepLogFlag, repLogFile, Excep);
					if (JtsCloseConFlag == true)
					{
						JtsIsrvr.NGOCloseConnection();
					}
					CPISGeneral.CloseReplicationLog_MT( repLogFile );
					throw new JPISException(JtsCode , message);
				}			

				CPISGeneral.ReplicationLog_MT("VolBlock " + VolBlockInfo.m_nId +" replication started to Label: " + oReplicatePath.value , repLogFile );
				
				//Validate the vector returned by the Server
				if (oNoOfDocsToReplicate.value != vDocIndex.size())
				{
					message = "ReplicateVolume_MT/NGOISReplicateVolBlock: Invalid Vector returned by Transaction Server";
					CPISGeneral.ErrorLog_MT(5 , -6002  , "ReplicateVolume_MT/NGOISReplicateVolBlock" , message , RepLogFlag , repLogFile );				
					
					//If VolumeBlock Was Created then Delete the Entry for the Volume Block Created
					if(CreateVolBlock.value == 1 )
					{
						try
						{
							JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName , VolumeId , 
																ReplicaSite , 0 ,
																oSQLStat );
							if(oSQLStat.value != 0)
							{
								CPISGeneral.ErrorLog_MT(2 , oSQLStat.value , "ReplicateVolume_MT -> Fatal Error : SQLDeleteCreatedVolBlock failed" , oSQLStat.errorMsg , RepLogFlag , repLogFile );
								if (JtsCloseConFlag == true)
								{
									JtsIsrvr.NGOCloseConnection();
								}
								CPISGeneral.CloseReplicationLog_MT( repLogFile );
								throw new JPISException(-6002, "ReplicateVolume_MT->SQLDeleteCreateVolBlock Fatal Error :" + 
														oSQLStat.errorMsg + " [" + "Invalid Vector returned by Transaction Server" + "]");
							}
						}
						catch(JtsException ISExcep)
						{
							int JtsCode = ISExcep.getErrorCode();
							CPISGeneral.ErrorLog_MT(5 , JtsCode , "ReplicateVolume_MT->SQLDeleteCreateVolBlock Fatal Error" , ISExcep.errorMsg , RepLogFlag , repLogFile , ISExcep );
							if (JtsCloseConFlag == true)
							{
								JtsIsrvr.NGOCloseConnection();
							}
							CPISGeneral.CloseReplicationLog_MT( repLogFile );
							throw new JPISException(-6002 , "ReplicateVolume_MT->SQLDeleteCreateVolBlock Fatal Error :" + 
														ISExcep.errorMsg + " [" + "Invalid Vector returned by Transaction Server" + "]");
						}						
					}					

					CPISGeneral.CloseReplicationLog_MT(repLogFile);	
					if (JtsCloseConFlag == true)
					{
						JtsIsrvr.NGOCloseConnection();
					}
					throw new JPISException(-6002, message);
				}


				tempstr_remoteip = CImageServer.readIniForSMS("SMSIp",ReplicaSite,cabinetName);
				tempstr_remoteport = CImageServer.readIniForSMS("SMSPort",ReplicaSite,cabinetName);
				tempstr_homeip = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
				tempstr_homeport = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
				
				// The error flags are never reset inside the block loop. Once a port fails to
				// parse, every later block also uses the fallback address.
				try{
					remote_port = (Short.parseShort(tempstr_remoteport));
				}catch(NumberFormatException e)
				{
					remote_BError = true;
				}
				try{
					home_port = (Short.parseShort(tempstr_homeport));
				}catch(NumberFormatException e){
					home_BError = true;
				}

				
				//A new VolBlock was created for the replica site; create it on the remote SMS too
				if(CreateVolBlock.value == 1 )
				{	
					JPISRecoverVolBlock oRepBlockRecInfo = new JPISRecoverVolBlock();				
							
					oRepBlockRecInfo.m_sHomeSite          = oHomeSite.value;
					oRepBlockRecInfo.m_strDefVolumePath   = oReplicatePath.value;
					oRepBlockRecInfo.m_strVolumeName      = oVolumeName.value;
					oRepBlockRecInfo.m_sVolBlockSize      = oVolBlockSize.value;
					oRepBlockRecInfo.m_cReplicateType     = oReplicateType.value;
					oRepBlockRecInfo.m_strVolBlockPath    = oReplicatePath.value;

					//Use the SMS address from the local ini file when it is configured
					try{	
						// The SMS address from the ini file is used only when the IP and port are
						// both non-empty and the port parsed as a short. For example, "9000" is
						// accepted, while "70000" overflows a short and falls back to the address
						// and port returned by the server.
						if(!tempstr_remoteip.equalsIgnoreCase("") && !tempstr_remoteport.equalsIgnoreCase("") && !remote_BError)
						{
							CPISGeneral.ErrorLog( 6 , 0 , "RegisterConnection", "Connecting to SMS using IP:" + tempstr_remoteip + ": Port :" + (remote_port) + ":");
							CPISIOInterface.ISCreateRemoteVolBlock_MT( VolumeId , ReplicaSite    , oRepBlockRecInfo, 
											   tempstr_remoteip   , remote_port , oNewVolBlockId.value , Version , RepLogFlag , repLogFile);
						}
						else
						{
							CPISIOInterface.ISCreateRemoteVolBlock_MT( VolumeId , ReplicaSite    , oRepBlockRecInfo, 
											   oRepSiteAdd.value   , oRepPortId.value , oNewVolBlockId.value , Version , RepLogFlag , repLogFile);
						}						
					}

					catch(JPISException ISExcep)
					{
						CPISGeneral.ErrorLog_MT(1 , ISExcep.m_nError , "ReplicateVolume_MT/ISCreateRemoteVolBlock_MT" , ISExcep.m_strMsg , RepLogFlag , repLogFile , ISExcep );
						CPISGeneral.ReplicationLog_MT("Error in creating Volume Block. " +  ISExcep.m_strMsg , repLogFile);

						//Delete the Entry for the Volume Block Created
						try
						{
							JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName , VolumeId , ReplicaSite , 0 , oSQLStat );
							if(oSQLStat.value != 0)
							{
								CPISGeneral.ErrorLog_MT(2 , oSQLStat.value , "ReplicateVolume_MT -> Fatal Error : SQLDeleteCreatedVolBlock failed" , 
														oSQLStat.errorMsg , RepLogFlag , repLogFile );
								if (JtsCloseConFlag == true)
								{
									JtsIsrvr.NGOCloseConnection();
								}
								CPISGeneral.CloseReplicationLog_MT( repLogFile );
								throw new JPISException(ISExcep.m_nError, "ReplicateVolume_MT->SQLDeleteCreateVolBlock Fatal Error :" + 
											oSQLStat.errorMsg + " [" + ISExcep.m_strMsg + "]");
							}
						}
						catch(JtsException JTSExcep)
						{
							int JtsCode = JTSExcep.getErrorCode();
							CPISGeneral.ErrorLog_MT(5 , JtsCode , "ReplicateVolume_MT->SQLDeleteCreateVolBlock Fatal Error" , 
								JTSExcep.errorMsg , RepLogFlag , repLogFile , JTSExcep );
							if (JtsCloseConFlag == true)
							{
								JtsIsrvr.NGOCloseConnection();
							}
							CPISGeneral.CloseReplicationLog_MT( repLogFile );
							throw new JPISException(ISExcep.m_nError , "ReplicateVolume_MT->SQLDeleteCreateVolBlock Fatal Error :" + 
								JTSExcep.errorMsg + " [" + ISExcep.m_strMsg + "]");							
						}

						if (JtsCloseConFlag == true)
						{
							JtsIsrvr.NGOCloseConnection();
						}
						CPISGeneral.CloseReplicationLog_MT(repLogFile);
						throw ISExcep;
					}
				}

				//Replicate Each Document Separately:
				//Call ReplicateDocument_MT function to do the replication for each Document
				JPDBInteger[] arrDocIndex = new JPDBInteger[vDocIndex.size()];
				vDocIndex.copyInto(arrDocIndex);

				//Connect to the Remote SMS
				try
				{
					// The replica SMS connection is opened once per block and reused for every
					// document in it.
					hRemoteSMS = new CSMSRqstr();
					if(!tempstr_remoteip.equalsIgnoreCase("") && !tempstr_remoteport.equalsIgnoreCase("") && !remote_BError)
					{
						CPISGeneral.ErrorLog( 6 , 0 , "RegisterConnection", "Connecting to SMS using IP:" + tempstr_remoteip + ": Port :" + (remote_port) + ":");
						CPISIOInterface.ISConnectToRemoteSMS_MT( hRemoteSMS, tempstr_remoteip , remote_port , RepLogFlag , repLogFile );
					}
					else
					{
						CPISIOInterface.ISConnectToRemoteSMS_MT( hRemoteSMS, oRepSiteAdd.value.trim() , oRepPortId.value , RepLogFlag , repLogFile );
					}
				}
				catch(JPISException e)
				{
					CPISGeneral.ErrorLog_MT(1 , e.m_nError , "ReplicateVolume_MT/ISConnectToRemoteSMS_MT" , e.m_strMsg , RepLogFlag , repLogFile , e );					
					if (JtsCloseConFlag == true)
					{
						JtsIsrvr.NGOCloseConnection();
					}
					CPISGeneral.ReplicationLog_MT("Error in connecting to SMS. " +  e.m_strMsg , repLogFile);
					CPISGeneral.CloseReplicationLog_MT( repLogFile );
					throw e;
				}
				
				//Connect to the SMS of the Home Site
				try
				{
					// The source documents are read through the home site's SMS. That is why both
					// connections must be open before the document loop starts.
					hRemoteSMSSrc = new CSMSRqstr();

					if(!tempstr_homeip.equalsIgnoreCase("") && !tempstr_homeport.equalsIgnoreCase("") && !home_BError)
					{
						CPISGeneral.ErrorLog( 6 , 0 , "RegisterConnection", "Connecting to SMS using IP:" + tempstr_homeip + ": Port :" + (home_port) + ":");
						CPISIOInterface.ISConnectToRemoteSMS_MT( hRemoteSMSSrc, tempstr_homeip , home_port , RepLogFlag , repLogFile );
					}
					else
					{
						// This fallback uses the home site address and port found in the site
						// list. If the home site was not in that list, or its port is not a valid
						// short, the resulting exception reaches the outer catch and becomes
						// -1000.
						CPISIOInterface.ISConnectToRemoteSMS_MT( hRemoteSMSSrc, lHomeSiteAdd.trim() , Short.parseShort( lHomePortId.trim()) , RepLogFlag , repLogFile );
					}					
				}
				catch(JPISException e)
				{
					CPISGeneral.ErrorLog_MT(1 , e.m_nError , "ReplicateVolume_MT/ISConnectToRemoteSMS_MT" , e.m_strMsg , RepLogFlag , repLogFile , e );					
					if (JtsCloseConFlag == true)
					{
						JtsIsrvr.NGOCloseConnection();
					}
					CPISGeneral.ReplicationLog_MT("Error in connecting to SMS. " +  e.m_strMsg , repLogFile);					
					//Call ISDisconnectFromRemoteSMS_MT to disconnect from the Remote Site
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS , RepLogFlag , repLogFile);
					CPISGeneral.CloseReplicationLog_MT( repLogFile );
					throw e;
				}


				for(int i = 0 ; i < vDocIndex.size() ; i++)
				{
					JPISIsIndex oIsIndex = new JPISIsIndex();
					// A fresh holder is used for each document so that no value from the previous
					// document carries over.
					oSiteName = new JPDBString();
					oIsIndex.m_sVolumeId  = VolumeId;
					oIsIndex.m_nDocIndex  = arrDocIndex[i].value;

					try
					{
						CPISDocumentTxn.ReplicateDocument_MT(hRemoteSMSSrc , null   , (short)0 , null , (short)0 ,
															 JtsIsrvr       , hRemoteSMS , null  , (short)0 , cabinetName	, 
															 oIsIndex  , ReplicaSite 	, UserId , RepLogFlag , repLogFile ,
															 oSiteName , LockBy , ProcId );
						CPISGeneral.ReplicationLog_MT("Document Index: " + oIsIndex.m_nDocIndex + " Replicated successfully." , repLogFile);
						DocumentsReplicated++;
					}
					catch(JPISException Excep)
					{
						CPISGeneral.ErrorLog_MT(3 , Excep.m_nError , "ReplicateVolume_MT/ReplicateDocument_MT" ,
												Excep.m_strMsg , RepLogFlag , repLogFile , Excep );
						DocumentsFailed++;
						CPISGeneral.ReplicationLog_MT("Error in Replicating document Index: " + oIsIndex.m_nDocIndex + ". [" +  Excep.m_strMsg + " ]" , repLogFile );
						CPISGeneral.ReplicationLog_MT(" " , repLogFile); 

					}					
				}//for loop..

				//Call ISDisconnectFromRemoteSMS_MT to disconnect from the Remote Site
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS , RepLogFlag , repLogFile);
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMSSrc , RepLogFlag , repLogFile);

				CPISGeneral.ReplicationLog_MT("VolBlock " + VolBlockInfo.m_nId +" replication complete." , repLogFile);
				CPISGeneral.ReplicationLog_MT("Number of Documents Replicated in this Volume Block :" + DocumentsReplicated , repLogFile);
				CPISGeneral.ReplicationLog_MT("Number of Documents Failed in this Volume Block :"	   + DocumentsFailed , repLogFile);
				CPISGeneral.ReplicationLog_MT(" " , repLogFile);
				CPISGeneral.ReplicationLog_MT(" " , repLogFile);

				//Add the block's counts to the Volume totals and reset them for the next block
				TotalDocumentsReplicated += DocumentsReplicated;
				TotalDocumentsFailed	 +=	DocumentsFailed;
				DocumentsReplicated = 0;
				DocumentsFailed		= 0;
			}//for loop

			if (RepLogFlag == true)
			{
				//Get the Current System's Date , Time to embed into the Replication Log
				GregorianCalendar rightNow = new GregorianCalendar();
				SimpleDateFormat fmt = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss a");
				String dateString = fmt.format(rightNow.getTime());

				CPISGeneral.ReplicationLog_MT("Replication completed at " + dateString , repLogFile);
				CPISGeneral.ReplicationLog_MT("Total Number of Documents Replicated in this Replication activity :" + TotalDocumentsReplicated , repLogFile);
				CPISGeneral.ReplicationLog_MT("Total Number of Documents Failed in this Replication activity :"	 + TotalDocumentsFailed , repLogFile);							
				CPISGeneral.ReplicationLog_MT("******************************************************************************************", repLogFile);
				CPISGeneral.ReplicationLog_MT("" , repLogFile);
				CPISGeneral.ReplicationLog_MT("" , repLogFile);
				// The log is closed before the failure check, so the summary is written even when
				// documents failed.
				CPISGeneral.CloseReplicationLog_MT( repLogFile );
				RepLogFlag = false;
			}			
			//Throw an exception if All documents are not replicated
			if (TotalDocumentsFailed > 0) 
			{
				throw new JPISException(-6000 , "Not all Documnts Replicated. Please check Jerr.log for more details.");				
			}
			// This is reached only when every document in every block replicated.
			if (JtsCloseConFlag == true)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			
		}// try
		catch(Exception e) 
		{	
			// Every exception raised in the try block ends up here, including the JPISException
			// values thrown above with their own codes and the -6000 partial-failure result. It is
			// rethrown with code -1000, and the original text is kept only inside the message.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000 , JtsCode , "ReplicateVolume_MT/Exception"  , e.getMessage() , false ,null , e );
			message = "ReplicateVolume_MT/Exception : " + e.getMessage();
			if (JtsCloseConFlag == true)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode , message);
		}
		catch(Error er) 
		{	
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000 , JtsCode  , "ReplicateVolume_MT/Error"  , er.getMessage() , false ,null , er );
			message = "ReplicateVolume_MT/Error : " + er.getMessage();
			if (JtsCloseConFlag == true)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode , message );
		}	
	}//end ReplicateVolume_MT


	/**
	 * Runs the replication of one volume block of a cabinet to a replica site. It validates the
	 * arguments, then connects to the transaction server. When JNDI is configured, or when no
	 * connection is passed in, the method opens its own connection; otherwise it wraps the caller's.
	 * It asks the server to set up the block replication, creates the block on the replica when told
	 * to, and copies each listed document from the home site's SMS to the replica's SMS.
	 */
	/**
	 * Replicates every document of a volume block to the given replica site,
	 * creating the block on the remote site first when the transaction server
	 * asks for it, and writes a replication log when one is configured.
	 */
	public static void ReplicateVolumeBlock_MT( JtsConnection JtsCon ,String JtsAddress,
												short PortId,
										 		String cabinetName, 
												short VolumeId,
												short ReplicaSite, 
												int VolBlockId,
												int UserId,
												JPDBInteger  LockBy,
											    JPDBShort   ProcId
										      ) throws JPISException
	{

		CSMSRqstr hRemoteSMS                = null;
		CSMSRqstr hRemoteSMSSrc             = null;
		RandomAccessFile repLogFile			= null;
		Vector vSitesList					= null;
		Vector vDocIndex          			= new Vector();
		JPDBShort CreateVolBlock			= new JPDBShort();
		JtsImgSrvr JtsIsrvr	 				= null;
		boolean JtsCloseConFlag             = false ; //set when this method opened the connection itself and must close it

		boolean RepLogFlag                  = false;
		String  message						= null;
		String ISEncoding                   = CImageServer.ISEncoding;
		String lHomeSiteAdd					= null;
		String lHomePortId					= null;
		int DocumentsReplicated				= 0;
		int DocumentsFailed					= 0;
		boolean home_BError         = false ;
		short home_port 		    = 0	 ;    
		String tempstr_homeip		= "" ;
		String tempstr_homeport     = "" ;

		boolean remote_BError       = false ;
		short remote_port 		    = 0	 ;    
		String tempstr_remoteip		= "" ;
		String tempstr_remoteport   = "" ;



		try{
			// At least one way to reach the transaction server is required: an open connection or
			// an address. A VolBlockId of 0 is accepted, while VolumeId and ReplicaSite must be
			// positive.
			if(JtsCon==null && JtsAddress==null)
			{
			    CPISGeneral.ErrorLog_MT(3,-6001,"ReplicateVolumeBlock_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",RepLogFlag,repLogFile);
				message = "ReplicateVolumeBlock_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message );
			}
	
			// A short can never exceed 65535, so in practice this rejects only negative port ids.
			if(PortId <0 || PortId > 65535) 
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ReplicateVolumeBlock_MT","Invalid PortId specified for Transaction Server.",RepLogFlag,repLogFile);
				message = "ReplicateVolumeBlock_MT: Invalid PortId : "+PortId+" specified for Transaction Server."; 			
				throw new JPISException(-6001,message);
			}
			
			if ( cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ReplicateVolumeBlock_MT","Invalid cabinet name specified.",RepLogFlag,repLogFile);
				message = "ReplicateVolumeBlock_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
				throw new JPISException(-6001,message);
			}
			if ( VolumeId <= 0 )
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ReplicateVolumeBlock_MT","Invalid VolumeId specified.",RepLogFlag,repLogFile);
				message = "ReplicateVolumeBlock_MT : Invalid VolumeId : "+VolumeId+" specified.";
				throw new JPISException(-6001,message);
			}
			if ( ReplicaSite <= 0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ReplicateVolumeBlock_MT","Invalid ReplicaSite specified.",RepLogFlag,repLogFile);
				message = "ReplicateVolumeBlock_MT : Invalid ReplicaSite : "+ReplicaSite+" specified."; 
				throw new JPISException(-6001,message);
			}
			if ( VolBlockId < 0 )
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ReplicateVolumeBlock_MT","Invalid Volume BlockId specified.",RepLogFlag,repLogFile);
				message = "ReplicateVolumeBlock_MT : Invalid Volume BlockId : "+VolBlockId+" specified.";
				throw new JPISException(-6001,message);
			}
			if ( LockBy == null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ReplicateVolumeBlock_MT","Invalid Output Parameter For LockBy:NULL specified.",RepLogFlag,repLogFile);
				message = "Invalid Output Parameter For LockBy : "+ LockBy +" specified.";	
				throw new JPISException(-6001,message);
			}
			if ( ProcId == null )
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ReplicateVolumeBlock_MT","Invalid Output Parameter For ProcId:NULL specified.",RepLogFlag,repLogFile);
				message = "Invalid Output Parameter For ProcId: "+ ProcId + " specified.";							
				throw new JPISException(-6001,message);
			}
			// JNDI takes priority over both JtsCon and JtsAddress. Either connect path sets
			// JtsCloseConFlag, so this method must close that connection on every exit.
			if( CImageServer.IsJNDI )
			{
				try
				{
					JtsIsrvr	= new JtsImgSrvr( ISEncoding );
					JtsIsrvr.NGOConnectToServer( CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName );  
					JtsCloseConFlag=  true ;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT( 5,JtsCode,"ReplicateVolumeBlock_MT/NGOConnectToServer", JtsExcep.errorMsg,RepLogFlag,repLogFile,JtsExcep);
					message = "ReplicateVolumeBlock_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw new JPISException( JtsCode,message);
				}
			} 
			else if (JtsCon==null)
			{
				try
				{
					JtsIsrvr	= new JtsImgSrvr( ISEncoding );
					JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0 );
					JtsCloseConFlag=  true ;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT( 5,JtsCode,"ReplicateVolumeBlock_MT/NGOConnectToServer", JtsExcep.errorMsg,RepLogFlag,repLogFile,JtsExcep);
					message = "ReplicateVolumeBlock_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw new JPISException( JtsCode,message);
				}
			} 
			else 
			{
				JtsIsrvr	= new JtsImgSrvr( JtsCon, ISEncoding );
			}
			JPDBInteger oSQLStat	= new JPDBInteger();
			JPDBString oVolumeName	= new JPDBString();
			JPDBShort oVolBlockSize = new JPDBShort();
			JPDBChar oReplicateType	= new JPDBChar();
			JPDBInteger oNewVolBlockId 	= new JPDBInteger();
			JPDBInteger oDocsReplicated	= new JPDBInteger();
			JPDBInteger oNoOfDocsToReplicate	= new JPDBInteger();
			JPDBString oReplicatePath	= new JPDBString();
			JPDBString oRepSiteAdd           = new JPDBString();
			JPDBShort oRepPortId		= new JPDBShort();
			JPDBShort oHomeSite			= new JPDBShort();
			JPDBString oSiteName		= new JPDBString();
			JPDBString oDocName             = new JPDBString();
			JPDBInteger oDocBlockId			= new JPDBInteger();
			JPDBInteger NoOfSitesFnd	= new JPDBInteger();
			try
			{
				// Replication logging is optional. An empty path disables it. An open failure is
				// logged and the run continues without the log, so RepLogFlag stays false.
				String LogPath=CImageServer.RepLog;
				if(LogPath.length()>0)
				{
					repLogFile		= new RandomAccessFile(LogPath,"rw");
					RepLogFlag		= true ;
				}
			} 
			catch(FileNotFoundException excep) 
			{
				String jMess = excep.getMessage();
				CPISGeneral.ErrorLog_MT(4,-6012,"ReplicateVolumeBlock_MT/Replication Log Initialization",jMess,RepLogFlag,repLogFile,excep);
			} 
			catch(SecurityException excep) 
			{
				String jMess = excep.getMessage();
				CPISGeneral.ErrorLog_MT(4,-6012,"ReplicateVolumeBlock_MT/Replication Log Initialization",jMess,RepLogFlag,repLogFile,excep);
			}
			JPDBFragment VolBlockInfo = new JPDBFragment();
            String Version ="4.0" ;

			VolBlockInfo.m_nId = VolBlockId;
			try
			{
				// This call fills all the o* outputs, vDocIndex, CreateVolBlock, LockBy and
				// ProcId. Every later step depends on it succeeding. Each exit from here on closes
				// the owned connection and the log before throwing.
				JtsIsrvr.NGOISReplicateVolBlock(cabinetName,VolumeId,VolBlockInfo.m_nId, ReplicaSite, UserId,(short)1,oVolumeName,oVolBlockSize,oReplicateType,oNewVolBlockId,oDocsReplicated,oNoOfDocsToReplicate,oReplicatePath,oRepSiteAdd,oRepPortId,oHomeSite, oSQLStat,vDocIndex,LockBy,ProcId,CreateVolBlock);
				if ( oSQLStat.value != 0 )
				{
					// The connection is closed only when this method opened it. A connection
					// supplied by the caller is left open for the caller.
					if( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();

					CPISGeneral.ErrorLog_MT( 2,oSQLStat.value,"ReplicateVolumeBlock_MT/NGOISReplicateVolBlock", oSQLStat.errorMsg,RepLogFlag,repLogFile);
					message = "ReplicateVolumeBlock_MT/NGOISReplicateVolBlock: "+oSQLStat.errorMsg;
					CPISGeneral.CloseReplicationLog_MT(repLogFile);
					throw new JPISException(oSQLStat.value,message);
				}
			} 
			catch (JtsException Excep)
			{
				if( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();

				int JtsCode = Excep.getErrorCode();
				message = "ReplicateVolumeBlock_MT/NGOISReplicateVolBlock: "+Excep.errorMsg;
				CPISGeneral.ErrorLog_MT( 5,JtsCode,"ReplicateVolumeBlock_MT/NGOISReplicateVolBlock", message,RepLogFlag,repLogFile,Excep);
				CPISGeneral.CloseReplicationLog_MT(repLogFile);
				throw new JPISException( JtsCode,message);
			}
			// The count reported by the server must match the number of document indexes it
			// returned, or the block is abandoned. Any block that was created on the replica is
			// deleted first so that no empty block is left behind.
			if ( oNoOfDocsToReplicate.value != vDocIndex.size())
			{
				message = "ReplicateVolumeBlock_MT/NGOISReplicateVolBlock: Invalid Vector returned by Transaction Server";
				CPISGeneral.ErrorLog_MT( 5,-6002,"ReplicateVolumeBlock_MT/NGOISReplicateVolBlock", message,RepLogFlag,repLogFile);
				if ( CreateVolBlock.value == 1 )
				{
					try
					{
						JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName,VolumeId, ReplicaSite,0,oSQLStat);
						if ( oSQLStat.value != 0 )
						{
							CPISGeneral.ErrorLog_MT( 2,oSQLStat.value,"ReplicateVolumeBlock_MT -> Fatal Error : SQLDeleteCreatedVolBlock failed", oSQLStat.errorMsg,RepLogFlag,repLogFile);
							if( JtsCloseConFlag )
								JtsIsrvr.NGOCloseConnection();

							CPISGeneral.CloseReplicationLog_MT(repLogFile);
							throw new JPISException(-6002,"ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :"+oSQLStat.errorMsg+" [Invalid Vector returned by Transaction Server]");
						}
					} 
					catch(JtsException Excep)
					{
						int JtsCode = Excep.getErrorCode();
						CPISGeneral.ErrorLog_MT( 5,JtsCode,"ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error", Excep.errorMsg,RepLogFlag,repLogFile,Excep);
						if( JtsCloseConFlag )
							JtsIsrvr.NGOCloseConnection();

						CPISGeneral.CloseReplicationLog_MT(repLogFile);
						throw new JPISException(-6002 ,"ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :"+Excep.errorMsg+" [Invalid Vector returned by Transaction Server]");
					}
				}

				if( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();

				CPISGeneral.CloseReplicationLog_MT(repLogFile);
				throw new JPISException(-6002 ,message); 
			}

			vSitesList = new Vector();
			String RepSiteAddress = null;
			try
			{
				JtsIsrvr.NGOISGetSitesList(cabinetName, NoOfSitesFnd, oSQLStat, vSitesList,1);
				if( oSQLStat.value !=0 )
				{
					CPISGeneral.ErrorLog_MT( 2,oSQLStat.value,"ReplicateVolumeBlock_MT/NGOISGetSitesList", oSQLStat.errorMsg,RepLogFlag,repLogFile);
					message = "ReplicateVolumeBlock_MT/NGOISGetSitesList: "+oSQLStat.errorMsg;
					if ( CreateVolBlock.value == 1 )
					{
						try
						{
							// A separate status object is used here so that oSQLStat keeps the
							// list failure's code and message for the final exception.
							JPDBInteger oSQLStat1       = new JPDBInteger();
							JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName,VolumeId, ReplicaSite,0,oSQLStat1);
							if ( oSQLStat1.value != 0 )
							{
								CPISGeneral.ErrorLog_MT( 2,oSQLStat1.value,"ReplicateVolumeBlock_MT -> Fatal Error : SQLDeleteCreatedVolBlock failed", oSQLStat1.errorMsg,RepLogFlag,repLogFile);
								if( JtsCloseConFlag )
									JtsIsrvr.NGOCloseConnection();

								CPISGeneral.CloseReplicationLog_MT(repLogFile);
								throw new JPISException( oSQLStat.value,"ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :"+oSQLStat1.errorMsg +" ["+oSQLStat.errorMsg+"]"); 
							}
						} 
						catch(JtsException Excep)
						{
							int JtsCode = Excep.getErrorCode();
							CPISGeneral.ErrorLog_MT( 5,JtsCode,"ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error", Excep.errorMsg,RepLogFlag,repLogFile,Excep);
							if( JtsCloseConFlag )
								JtsIsrvr.NGOCloseConnection();

							CPISGeneral.CloseReplicationLog_MT(repLogFile);
							throw new JPISException( oSQLStat.value,"ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :"+Excep.errorMsg +" ["+oSQLStat.value+"]"); 
						}
					}
					if( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();

					CPISGeneral.CloseReplicationLog_MT(repLogFile);
					throw new JPISException( oSQLStat.value,message);
				}

				JPDBISAddress SitesInfo = null;
				// Only the first NoOfSitesFnd entries are read. If the replica or home site is not
				// in the list, RepSiteAddress or lHomeSiteAdd stays null. It is later shown as
				// "null" in the log, or causes a failure when the home address is needed.
				for(int count=0;count<NoOfSitesFnd.value;count++)
				{
					SitesInfo = (JPDBISAddress)vSitesList.elementAt(count);
					if ( SitesInfo.m_nId == ReplicaSite )
						RepSiteAddress = new String(SitesInfo.m_strAddress);
					if ( SitesInfo.m_nId == oHomeSite.value)
					{
						lHomeSiteAdd = new String(SitesInfo.m_strAddress);
						lHomePortId = new String(SitesInfo.m_strPort);
					}
				}	
			}
			catch(JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				message = "ReplicateVolumeBlock_MT/NGOISGetSitesList: "+Excep.errorMsg;
	
				CPISGeneral.ErrorLog_MT( 5,JtsCode,"ReplicateVolumeBlock_MT/NGOISGetSitesList", message,RepLogFlag,repLogFile,Excep);
				if ( CreateVolBlock.value == 1 )
				{
					try
					{
						JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName,VolumeId, ReplicaSite,0,oSQLStat);
						if ( oSQLStat.value != 0 )
						{
							CPISGeneral.ErrorLog_MT( 2,oSQLStat.value,"ReplicateVolumeBlock_MT -> Fatal Error : SQLDeleteCreatedVolBlock failed", oSQLStat.errorMsg,RepLogFlag,repLogFile);
							if( JtsCloseConFlag )
								JtsIsrvr.NGOCloseConnection();

							CPISGeneral.CloseReplicationLog_MT(repLogFile);
							throw new JPISException(JtsCode,"ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :"+oSQLStat.errorMsg+" ["+Excep.errorMsg+"]");
						}
					} 
					catch(JtsException ISExcep)
					{
						int JtsCode2 = ISExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT( 5,JtsCode2,"ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error", ISExcep.errorMsg,RepLogFlag,repLogFile,ISExcep);
						if( JtsCloseConFlag )
							JtsIsrvr.NGOCloseConnection();

						CPISGeneral.CloseReplicationLog_MT(repLogFile);
						throw new JPISException(JtsCode,"ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :"+ISExcep.errorMsg+" ["+Excep.errorMsg+"]");
					}
				}
				if( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();

				CPISGeneral.CloseReplicationLog_MT(repLogFile);
				throw new JPISException(JtsCode,message);
			}
			// The header is written only when the log file opened. The timestamp uses a
			// 12-hour-style marker with a 24-hour field, for example "05/Mar/2021 14:07:09 PM".
			if( RepLogFlag == true )
			{
				GregorianCalendar rightNow = new GregorianCalendar();
				SimpleDateFormat fmt = new SimpleDateFormat( "dd/MMM/yyyy HH:mm:ss a" );
				String dateString = fmt.format( rightNow.getTime() ); 
				CPISGeneral.ReplicationLog_MT(" ",repLogFile);
				CPISGeneral.ReplicationLog_MT(" ",repLogFile);
				CPISGeneral.ReplicationLog_MT("Replication started on Cabinet: "+cabinetName+" at "+dateString+" for Volume "+VolumeId+" on Site "+ReplicaSite+" ("+RepSiteAddress+")",repLogFile);
				CPISGeneral.ReplicationLog_MT("Volume's Home Site is " + lHomeSiteAdd,repLogFile);
				CPISGeneral.ReplicationLog_MT(" ",repLogFile);
				CPISGeneral.ReplicationLog_MT(" ",repLogFile);
				CPISGeneral.ReplicationLog_MT("VolBlock "+VolBlockInfo.m_nId+" replication started to Label: "+oReplicatePath.value,repLogFile);
				CPISGeneral.ReplicationLog_MT("No of documents to be replicated in this Volume Block: "+oNoOfDocsToReplicate.value,repLogFile);
			}

			// SMS settings are looked up per site and cabinet. An empty string means no override
			// is configured.
			tempstr_remoteip	= CImageServer.readIniForSMS("SMSIp"+"",ReplicaSite,cabinetName);
			tempstr_remoteport	= CImageServer.readIniForSMS("SMSPort"+"",ReplicaSite,cabinetName);

			tempstr_homeip	= CImageServer.readIniForSMS("SMSIp"+"",oHomeSite.value,cabinetName);
			tempstr_homeport	= CImageServer.readIniForSMS("SMSPort"+"",oHomeSite.value,cabinetName);

			// A missing or non-numeric port only sets the error flag. The server-supplied address
			// is then used instead, with no exception raised.
			try
			{
				remote_port = (short)Short.parseShort(tempstr_remoteport);
			}
			catch(NumberFormatException e)
			{
				remote_BError = true ;
			}
			try
			{
				home_port = (short)Short.parseShort(tempstr_homeport);
			}
			catch(NumberFormatException e)
			{
				home_BError = true ;
			}


			// CreateVolBlock is set to 1 by the server when the block must be made on the replica.
			// Every failure after this point must then undo it with NGOISDeleteCreatedVolBlock
			// before rethrowing. If the undo fails as well, the original error code is kept and
			// both messages are joined.
			if( CreateVolBlock.value == 1 )
			{
				JPISRecoverVolBlock oRepBlockRecInfo	= new JPISRecoverVolBlock();
				oRepBlockRecInfo.m_sHomeSite		= oHomeSite.value;
				oRepBlockRecInfo.m_strDefVolumePath = oReplicatePath.value;
				oRepBlockRecInfo.m_strVolumeName       = oVolumeName.value;
				oRepBlockRecInfo.m_sVolBlockSize    = oVolBlockSize.value;
				oRepBlockRecInfo.m_cReplicateType   = oReplicateType.value;
				oRepBlockRecInfo.m_strVolBlockPath  = oReplicatePath.value;
				try 
				{
					if(tempstr_remoteip.equalsIgnoreCase("") || tempstr_remoteport.equalsIgnoreCase("") || remote_BError)
					{
						CPISIOInterface.ISCreateRemoteVolBlock_MT( VolumeId, ReplicaSite, oRepBlockRecInfo, oRepSiteAdd.value, oRepPortId.value, oNewVolBlockId.value,Version,RepLogFlag,repLogFile);
					}        
					else
					{
						CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr_remoteip+": Port :"+remote_port+":");
						CPISIOInterface.ISCreateRemoteVolBlock_MT( VolumeId, ReplicaSite, oRepBlockRecInfo, tempstr_remoteip, remote_port, oNewVolBlockId.value,Version,RepLogFlag,repLogFile);
					}
				} 
				catch( JPISException ISExcep)
				{
					CPISGeneral.ErrorLog_MT( 1,ISExcep.m_nError,"ReplicateVolumeBlock_MT/ISCreateRemoteVolBlock_MT", ISExcep.m_strMsg,RepLogFlag,repLogFile,ISExcep);
					CPISGeneral.ReplicationLog_MT("Error in Creating Volume Block. "+ISExcep.m_strMsg,repLogFile);
					try
					{
						JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName,VolumeId, ReplicaSite,0,oSQLStat);
						if ( oSQLStat.value != 0 )
						{
							CPISGeneral.ErrorLog_MT( 2,oSQLStat.value,"ReplicateVolumeBlock_MT -> Fatal Error : SQLDeleteCreatedVolBlock failed", oSQLStat.errorMsg,RepLogFlag,repLogFile);
							if( JtsCloseConFlag )
								JtsIsrvr.NGOCloseConnection();

							CPISGeneral.CloseReplicationLog_MT(repLogFile);
							throw new JPISException(ISExcep.m_nError,"ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :"+oSQLStat.errorMsg+" ["+ISExcep.m_strMsg+"]");
						}
					} 
					catch(JtsException Excep)
					{
						int JtsCode = Excep.getErrorCode();
						CPISGeneral.ErrorLog_MT( 5,JtsCode,"ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error", Excep.errorMsg,RepLogFlag,repLogFile,Excep);
						if( JtsCloseConFlag )
							JtsIsrvr.NGOCloseConnection();
						CPISGeneral.CloseReplicationLog_MT(repLogFile);
						throw new JPISException(ISExcep.m_nError,"ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :"+Excep.errorMsg+" ["+ISExcep.m_strMsg+"]"); 
					}
					if( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					CPISGeneral.CloseReplicationLog_MT(repLogFile);
					throw ISExcep;		
				}
			}

			JPDBInteger[] arrDocIndex = new JPDBInteger[vDocIndex.size()];
			vDocIndex.copyInto(arrDocIndex);

			try 
			{
				hRemoteSMS = new CSMSRqstr();

				// When the SMS address or port for the replica site is missing, or the port is not
				// a number, the address and port returned by the transaction server are used
				// instead. This is the same choice made for the remote block creation above.
				if (tempstr_remoteip.equalsIgnoreCase("") || tempstr_remoteport.equalsIgnoreCase("") || remote_BError)
				{
					CPISIOInterface.ISConnectToRemoteSMS_MT( hRemoteSMS, oRepSiteAdd.value.trim(), oRepPortId.value,RepLogFlag,repLogFile);    
				}
				else
				{
					CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr_remoteip+": Port :"+remote_port+":");
					CPISIOInterface.ISConnectToRemoteSMS_MT( hRemoteSMS, tempstr_remoteip, remote_port, RepLogFlag,repLogFile);
				}
			} 
			catch( JPISException e) 
			{
				if( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();

				CPISGeneral.ErrorLog_MT( 1,e.m_nError,"ReplicateVolumeBlock_MT/ISConnectToRemoteSMS_MT", e.m_strMsg,RepLogFlag,repLogFile,e);
				CPISGeneral.ReplicationLog_MT("Error in Connecting to SMS. "+e.m_strMsg,repLogFile);
				CPISGeneral.CloseReplicationLog_MT(repLogFile);
				throw e;
			} 

			try 
			{
				hRemoteSMSSrc = new CSMSRqstr();

				// This is the fallback to the home site's address from the sites list. It needs
				// lHomeSiteAdd and lHomePortId to have been found for oHomeSite. If they are null,
				// or the port text does not parse as a short, the RuntimeException escapes this
				// catch and reaches the outer handler.
				if (tempstr_homeip.equalsIgnoreCase("") || tempstr_homeport.equalsIgnoreCase("") || home_BError)
				{
					CPISIOInterface.ISConnectToRemoteSMS_MT( hRemoteSMSSrc, lHomeSiteAdd.trim(),(short)Short.parseShort(lHomePortId.trim()),RepLogFlag,repLogFile);    
				}
				else
				{
					CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr_homeip+": Port :"+home_port+":");
					CPISIOInterface.ISConnectToRemoteSMS_MT( hRemoteSMSSrc, tempstr_homeip, home_port,RepLogFlag,repLogFile);
				}
			} 
			catch( JPISException e) 
			{
				CPISGeneral.ErrorLog_MT( 1,e.m_nError,"ReplicateVolumeBlock_MT/ISConnectToRemoteSMS_MT", e.m_strMsg,RepLogFlag,repLogFile,e);
				CPISGeneral.ReplicationLog_MT("Error in Connecting to SMS. "+e.m_strMsg,repLogFile);
				if( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();

				// The replica SMS connection was already opened, so it is closed before
				// rethrowing. The home connection never opened, so it is not closed.
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,RepLogFlag,repLogFile);
				CPISGeneral.CloseReplicationLog_MT(repLogFile);
				throw e;
			} 
			// The loop bound is the vector size, which the earlier check tied to
			// oNoOfDocsToReplicate. That keeps arrDocIndex and vDocIndex the same length.
			for(int i=0;i<vDocIndex.size();i++)
			{
				JPISIsIndex oIsIndex	 = new JPISIsIndex();
				oSiteName		         = new JPDBString();
				oIsIndex.m_sVolumeId	 = VolumeId;

				oIsIndex.m_nDocIndex     = arrDocIndex[i].value;
				try
				{
					CPISDocumentTxn.ReplicateDocument_MT(hRemoteSMSSrc, null, (short)0, null, (short)0,JtsIsrvr, hRemoteSMS, null,(short)0, cabinetName, oIsIndex, ReplicaSite, UserId, RepLogFlag, repLogFile, oSiteName, LockBy, ProcId  );
					CPISGeneral.ReplicationLog_MT("Document Index: "+oIsIndex.m_nDocIndex+" Replicated successfully.",repLogFile);
					DocumentsReplicated++;
				}
				catch( JPISException Excep )
				{
					CPISGeneral.ErrorLog_MT(3,Excep.m_nError,"ReplicateVolumeBlock_MT/ReplicateDocument_MT",Excep.m_strMsg,RepLogFlag,repLogFile,Excep);
					DocumentsFailed++;
					CPISGeneral.ReplicationLog_MT("Error in Replicating document Index: "+oIsIndex.m_nDocIndex+". ["+Excep.m_strMsg+"] ",repLogFile);
					CPISGeneral.ReplicationLog_MT(" ",repLogFile);
				}
			}
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,RepLogFlag,repLogFile);
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMSSrc,RepLogFlag,repLogFile);
			CPISGeneral.ReplicationLog_MT("VolBlock "+VolBlockInfo.m_nId+" replication complete.",repLogFile);
			CPISGeneral.ReplicationLog_MT("Number of Documents Replicated in this Volume Block :"+DocumentsReplicated,repLogFile);
			CPISGeneral.ReplicationLog_MT("Number of Documents Failed in this Volume Block :"+DocumentsFailed,repLogFile);
			CPISGeneral.ReplicationLog_MT(" ",repLogFile);
			CPISGeneral.ReplicationLog_MT(" ",repLogFile);
			if( RepLogFlag == true )
			{
				GregorianCalendar rightNow = new GregorianCalendar();
				SimpleDateFormat fmt = new SimpleDateFormat( "dd/MMM/yyyy HH:mm:ss a" );
				String dateString = fmt.format( rightNow.getTime() ); 
				CPISGeneral.ReplicationLog_MT("Replication completed at "+dateString,repLogFile);
				CPISGeneral.CloseReplicationLog_MT(repLogFile);
				RepLogFlag = false;
			}
			if( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();

			// Per-document failures do not stop the loop; they are only counted. A block with any
			// failed document still ends in an exception, raised after all cleanup is done.
			if( DocumentsFailed > 0 )
			{
				throw new JPISException(-6000,"Not all Documnts Replicated. Please check Jerr.log for more details.");
			}
		}
		catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000,JtsCode,"ReplicateVolumeBlock_MT/Exception", e.getMessage(),false,null,e);	
			message = "ReplicateVolumeBlock_MT/Exception : "+e.getMessage();
			if( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException( JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000,JtsCode,"ReplicateVolumeBlock_MT/Error", er.getMessage(),false,null,er);	
			message = "ReplicateVolumeBlock_MT/Error : "+er.getMessage();
			if( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException( JtsCode,message);
		}
	}

}
