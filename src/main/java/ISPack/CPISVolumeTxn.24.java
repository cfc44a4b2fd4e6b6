package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBFragment;
import Jdts.DataObject.JPDBISAddress;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Runs the replication of one volume block of a cabinet to a replica site. It validates the
 * arguments, then connects to the transaction server. When JNDI is configured, or when no
 * connection is passed in, the method opens its own connection; otherwise it wraps the caller's.
 * It asks the server to set up the block replication, creates the block on the replica when told
 * to, and copies each listed document from the home site's SMS to the replica's SMS.
 */
public class CPISVolumeTxn implements JPISErrors,JPISConstants
{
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
