package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import java.util.Enumeration;
import java.util.Vector;

/* Class name		:	CPISVolumeTxn
   Description		:  	Carries out the Volume Transactions.
*/
public class CPISVolumeTxn implements JPISErrors, JPISConstants
{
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
	
}
