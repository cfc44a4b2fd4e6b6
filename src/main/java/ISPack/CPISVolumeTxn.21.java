package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISDoc;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import java.util.Vector;

/**
 * Volume block maintenance calls (compaction and moving a block to a new storage path) against the
 * Transaction Server, returning failures as JPISException.
 */
public class CPISVolumeTxn implements JPISErrors,JPISConstants {

	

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




	
}//class
