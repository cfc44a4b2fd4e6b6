package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBFragment;
import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import java.util.Enumeration;
import java.util.Vector;

public class CPISVolumeTxn implements JPISErrors, JPISConstants
{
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
			// After a successful rollback, the original remote creation error is not rethrown.
			return;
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
				// is not rethrown and the caller's oNewBlockId still holds the id that was
				// removed.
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
		Enumeration enumBlkList = vVolBlkList.elements();
		for(int i=0; i< oNoOfBlocks.value; i++)
		{
			JPDBFragment fragment = (JPDBFragment)enumBlkList.nextElement();
			// Only blocks older than the newly created block are compacted
			if( ( (JPDBISIdPath)(Object)fragment ).m_nId < oNewVolBlkId.value )
			{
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
		// The count is compared with all listed blocks, not only those older than the new block,
		// so -6008 is raised only when every listed block reported 60012.
		if( BlocksNotCompacted == oNoOfBlocks.value )
		{
			CPISGeneral.ErrorLog(	3,
																-6008,
																"CompactVolume",
																"Volume is already compacted"	);
			throw CImageServer.oExcep;
		}
	}
}
