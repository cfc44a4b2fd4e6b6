package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

/**
 * Creates volume blocks through the transaction server, then on the remote storage site, keeping
 * both sides in step.
 */
public class CPISVolumeTxn implements JPISErrors, JPISConstants
{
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
}
