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

public class CPISVolumeTxn implements JPISErrors  , JPISConstants
{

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

}
