package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.RandomAccessFile;

/**
 * Transactional document operations that coordinate the transaction server (Jts) with source and
 * destination SMS servers. The class implements the error, constant and open-mode interfaces so
 * their constants can be used directly.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode
{

	/**
	This function replicates the document specified by IsIndex to site specified by ReplicaSite.
	@param 	hRemoteSMSSrc	Reference to remote SMS handle OR
						NULL to connect to the remote SMS. Using Remote SMS handle as the source server.
	@param 	SMSAddressSrc	Address of the source SMS server.
	@param 	SMSPortIdSrc	PortId used by SMS Server.
	@param 	JtsAddress	Address of the Jts Server.
	@param 	PortId		PortId used by Jts.
	@param 	JtsIsrvr		Jts Connection Handle.
	@param 	hRemoteSMSDest	Reference to remote SMS handle OR
						NULL to connect to the remote SMS. Using Remote SMS handle as the Destination server.
	@param 	SMSAddressDest	Address of the Destination SMS server.
	@param 	SMSPortIdDest	PortId used by Destination SMS Server.
	@param 	cabinetName	Name of the cabinet.
	@param 	IsIndex		Image Server Index of the document.
	@param 	ReplicaSite	Site where the document needs to be replicated.
	@param 	UserId		Id of the application users.
	@param 	RepLogFlag	Replication Log Flag.
	@param 	repLogFile	Replication Log File Handle.
	@param 	SiteName	Output parameter for the site name.
	@param 	LockBy		Output parameter for the locking user.
	@param 	ProcId		Output parameter for the process id.
	@exception	JPISException on invalid parameters or when a server call fails.
	*/
	public static void ReplicateDocument_MT ( CSMSRqstr			hRemoteSMSSrc, //Reference to remote SMS handle OR 
 									String			SMSAddressSrc,//NULL to connect to the remote SMS
 									short				SMSPortIdSrc,
 									String 			JtsAddress,
 									short 			PortId,
									JtsImgSrvr 		JtsIsrvr,
									CSMSRqstr		hRemoteSMSDest, //Reference to remote SMS handle OR 
 									String			SMSAddressDest,//NULL to connect to the remote SMS
 									short				SMSPortIdDest,
			          				String 			cabinetName , 
 									JPISIsIndex		IsIndex, 
					          		short 				ReplicaSite,	
 									int				UserId,
									boolean			RepLogFlag,		
									RandomAccessFile	repLogFile,
									JPDBString		SiteName,
									JPDBInteger		LockBy,
									JPDBShort			ProcId ) throws JPISException
	{

		/* Local handle to SMS and Jts. */
		CSMSRqstr 		lhRemoteSMSSrc	= null;
		CSMSRqstr 		lhRemoteSMSDest	= null;
		boolean			JtsCloseConFlag	= false;
		boolean			SMSCloseConFlagSrc	= false;
		boolean			SMSCloseConFlagDest	= false;
		String		ISEncoding = CImageServer.ISEncoding;
		int				lVolBlockId;
		String			message = null;
		int ReadOffset, ReadSize;

		lVolBlockId = -1;

		/* Check For valid parameters */
		try
		{
			// At least one way to reach each server must be given, either an open handle or an
			// address to connect to. Output holders must also be non-null because the server calls
			// write into them.
			if( JtsIsrvr == null  && JtsAddress == null )
        	{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
									"ReplicateDocument_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
												RepLogFlag,repLogFile);
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
            	throw new JPISException(-6001, message);
			}

			if(PortId < 0  || PortId > 65535)
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
									"ReplicateDocument_MT", "Invalid PortId specified for Transaction Server.",
												RepLogFlag,repLogFile);
				message = "Invalid PortId : " + PortId + " specified for Transaction Server.";
            	throw new JPISException(-6001, message);
			}
			
			if( hRemoteSMSSrc == null  && SMSAddressSrc == null )
        	{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
									"ReplicateDocument_MT", "Invalid Socket Handle or Connection parameters to connect to Source SMS.",
												RepLogFlag,repLogFile);
				message = "Invalid Socket Handle or Connection parameters to connect to Source SMS.";
            	throw new JPISException(-6001, message);
			}

			if( SMSPortIdSrc < 0  || SMSPortIdSrc > 65535 )
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
									"ReplicateDocument_MT", "Invalid PortId specified for Source SMS.",
												RepLogFlag,repLogFile);
				message = "Invalid PortId : " + SMSPortIdSrc + " specified for Source SMS.";
            	throw new JPISException(-6001, message);
			}

			if( hRemoteSMSDest == null  && SMSAddressDest == null )
        	{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
									"ReplicateDocument_MT", "Invalid Socket Handle or Connection parameters to connect to Destination SMS.",
												RepLogFlag,repLogFile);
				message = "Invalid Socket Handle or Connection parameters to connect to Destination SMS.";
            	throw new JPISException(-6001, message);
			}

			if( SMSPortIdDest < 0  || SMSPortIdDest > 65535 )
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
									"ReplicateDocument_MT", "Invalid PortId specified for Destination SMS.",
												RepLogFlag,repLogFile);
				message = "Invalid PortId : " + SMSPortIdDest + " specified for Destination SMS.";
            	throw new JPISException(-6001, message);
			}

			if(cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
									"ReplicateDocument_MT", "Invalid cabinet name specified.",
												RepLogFlag,repLogFile);
				message = "Invalid Cabinet Name : " + cabinetName + " specified.";
            	throw new JPISException(-6001, message);
			}
			else
			{
				// The cabinet name is stored through JPISCabinetName before any server call is
				// made. This happens after the null check, so a null name is never stored.
				JPISCabinetName.setCabinetName( cabinetName );
			}
			
			if(IsIndex == null )
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
			 						"ReplicateDocument_MT", "Invalid IsIndex specified.",
				 									RepLogFlag,repLogFile);
				message = "Invalid IsIndex : NULL  specified.";
            	throw new JPISException(-6001, message);
			}
		
			// Replica site ids must be positive. Zero and negative values are rejected before any
			// connection is opened.
			if(ReplicaSite <= 0 )
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
			 						"ReplicateDocument_MT", "Invalid ReplicaSite specified.",
				 									RepLogFlag,repLogFile);
				message = "Invalid ReplicaSite : " + ReplicaSite + " specified.";
            	throw new JPISException( -6001, message );
			}

			if( SiteName == null )
        	{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
						"ReplicateDocument_MT", "Invalid Output Parameter For SiteName:NULL specified.", 
										RepLogFlag, repLogFile);
				message = "Invalid Output Parameter For SiteName:NULL specified.";
            	throw new JPISException(-6001, message);
        	}
			
			if( LockBy == null )
        	{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
						"ReplicateDocument_MT", "Invalid Output Parameter For LockBy:NULL specified.", 
										RepLogFlag, repLogFile);
				message = "Invalid Output Parameter For LockBy: " + LockBy + " specified.";
            	throw new JPISException(-6001, message);
        	}
			
			if( ProcId == null )
        	{
				CPISGeneral.ErrorLog_MT( 3, -6001, 
						"ReplicateDocument_MT", "Invalid Output Parameter For ProcId:NULL specified.", 
										RepLogFlag, repLogFile);
				message = "Invalid Output Parameter For ProcId : " + ProcId + " specified.";
            	throw new JPISException(-6001, message);
        	}
			

			// In JNDI mode a new Jts connection is always opened. Any passed JtsIsrvr, JtsAddress
			// and PortId are ignored, and the connection is owned and closed by this method.
			if( CImageServer.IsJNDI )
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, 
																	CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, 
																  	CImageServer.ISPartitionName);
					// The close flags record which connections this method opened itself. Only
					// those are closed on exit. Handles supplied by the caller stay open and
					// remain the caller's responsibility.
					JtsCloseConFlag = true;
				}
				catch( JtsException JtsExcep )
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode( );
					CPISGeneral.ErrorLog_MT( 5, JtsCode, 
							"ReplicateDocument_MT", JtsExcep.errorMsg, 
							   false, null, JtsExcep );
					message = "ReplicateDocument_MT : " + JtsExcep.errorMsg;
					throw new JPISException ( JtsCode, message);
				}

			}
			else
			{
				if(JtsIsrvr == null)
				{
					try 
					{
						JtsIsrvr = new JtsImgSrvr( ISEncoding );
						JtsIsrvr.NGOConnectToServer( JtsAddress, PortId, 0 );
						JtsCloseConFlag = true;
					}
					catch ( JtsException JtsExcep )
					{
						CImageServer.writeErrorLog(cabinetName, "", JtsExcep );

						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode( );
						CPISGeneral.ErrorLog_MT( 5, JtsCode, "ReplicateDocument_MT", JtsExcep.errorMsg, RepLogFlag, 
																	repLogFile, JtsExcep );
						message = JtsExcep.errorMsg;
						throw new JPISException( JtsCode, message);
					}
				}
			}
			
			if(hRemoteSMSSrc == null )
			{
				try 
				{
					lhRemoteSMSSrc = new CSMSRqstr();
					CPISIOInterface.ISConnectToRemoteSMS_MT(lhRemoteSMSSrc, SMSAddressSrc, SMSPortIdSrc, RepLogFlag, 
																repLogFile);
					SMSCloseConFlagSrc = true;
				}
				catch( JPISException SMSExcep )
				{
					CImageServer.writeErrorLog(cabinetName, "", SMSExcep );

					lhRemoteSMSSrc = null;
					int SMSCode = SMSExcep.m_nError;
					CPISGeneral.ErrorLog_MT( 1, SMSCode, "ReplicateDocument_MT", SMSExcep.m_strMsg, RepLogFlag, repLogFile, 
																SMSExcep );
					message = SMSExcep.m_strMsg;

					// On a connection failure, everything opened so far is released before
					// rethrowing: Jts first, then the source SMS. The destination is not open yet
					// at this point.
					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection( );
					}

					throw new JPISException( SMSCode, message);
				}
			}
			else
			{
				// A caller-supplied source handle is used as is and is never disconnected here,
				// because SMSCloseConFlagSrc stays false.
				lhRemoteSMSSrc = hRemoteSMSSrc;	    
			}
			
			if(hRemoteSMSDest == null )
			{
				try 
				{
					lhRemoteSMSDest = new CSMSRqstr();
					CPISIOInterface.ISConnectToRemoteSMS_MT(lhRemoteSMSDest, SMSAddressDest, SMSPortIdDest, RepLogFlag, 
																repLogFile);
					SMSCloseConFlagDest = true;
				}
				catch( JPISException SMSExcep )
				{
					CImageServer.writeErrorLog(cabinetName, "", SMSExcep );

					lhRemoteSMSDest	= null;
					int SMSCode = SMSExcep.m_nError;
					CPISGeneral.ErrorLog_MT( 1, SMSCode, "ReplicateDocument_MT", SMSExcep.m_strMsg, RepLogFlag, repLogFile, 
																SMSExcep );
					message = SMSExcep.m_strMsg;

					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection( );
					}
					if(SMSCloseConFlagSrc)
					{
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
					}
					throw new JPISException( SMSCode, message);
				}
			}
			else
			{
				// A caller-supplied destination handle is used as is and is never disconnected
				// here, for the same reason.
				lhRemoteSMSDest	 = hRemoteSMSDest;	    
			}

			// These holders receive output from the replicate call. They are reused by the volume
			// block loop and by the later send and finalise steps, so those steps see the values
			// from the last server call.
			JPDBInteger 		oSQLStat 			= new JPDBInteger();
			JPDBInteger 		oVolBlockId			= new JPDBInteger();
			JPDBString  		oVolBlockPath		= new JPDBString();
			JPDBInteger 		oDocOffset			= new JPDBInteger();
			JPDBInteger 		oDocSize			= new JPDBInteger();
			JPDBString  		oRepSiteAdd			= new JPDBString();
			JPDBShort   		oRepPortId			= new JPDBShort();
			JPDBString  		oVolumeName			= new JPDBString();
			JPDBShort   		oVolBlockSize		= new JPDBShort();
			JPDBChar    		oReplicateType		= new JPDBChar();
			JPDBChar			oDocFlag			= new JPDBChar();
			JPDBString  		oUserIndex			= new JPDBString();
			JPDBShort   		oHomeSite			= new JPDBShort();
			JPDBShort			oSMSType			= new JPDBShort();
			JPDBString  		oFileExt			= new JPDBString();
			JPDBString  		oFileType			= new JPDBString();
				

			try
			{
				JtsIsrvr.NGOISReplicateDocument(cabinetName, IsIndex.m_sVolumeId, IsIndex.m_nDocIndex,  
											ReplicaSite,  (short)1,  UserId,   (short)1, oVolBlockId,   
										    oVolBlockPath, oDocOffset, oDocSize, oDocFlag, oRepSiteAdd, oRepPortId, 
											oVolumeName, oVolBlockSize, oReplicateType, oUserIndex, oHomeSite, oSQLStat,
											LockBy, ProcId, oSMSType, oFileExt, oFileType);
				/* 60040 means an intermediate volume block has to be created first. */
				if(oSQLStat.value != 0 && oSQLStat.value != 60040)
					{
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "ReplicateDocument_MT/NGOISReplicateDocument", 
												oSQLStat.errorMsg, RepLogFlag, repLogFile);
						message = oSQLStat.errorMsg;
						if(JtsCloseConFlag)
						{
							JtsIsrvr.NGOCloseConnection();
						}
						if(SMSCloseConFlagSrc)
						{
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
						}
						if(SMSCloseConFlagDest)
						{
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
						}
						throw new JPISException(oSQLStat.value, message);
					}
			}
			catch( JtsException Excep )
			{
				int JtsCode = Excep.getErrorCode( );
				message = Excep.errorMsg;
				CPISGeneral.ErrorLog_MT( 5, JtsCode, "ReplicateDocument_MT/NGOISReplicateDocument", message, RepLogFlag, repLogFile, 
																Excep );

				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}

				if(SMSCloseConFlagSrc)
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
				}
				if(SMSCloseConFlagDest)
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
				}


				throw new JPISException( JtsCode, message);
			}
			
			JPISRecoverVolBlock oRepBlkRecInfo		= new JPISRecoverVolBlock();

			// This keeps the block id from the first replicate call. It is replaced inside the
			// loop each time a new intermediate block is created.
			lVolBlockId								= oVolBlockId.value;
		
			String	Version	= "4.0";
				
			// When the first call reports 60040, each pass creates the intermediate volume block
			// on the destination and then asks the server to replicate again. The loop keeps going
			// as long as the server keeps answering 60040, so several blocks may be created in a
			// row.
			if(oSQLStat.value == 60040)
			{
				do
				{
					oRepBlkRecInfo.m_sHomeSite				= oHomeSite.value;
					oRepBlkRecInfo.m_strDefVolumePath		= oVolBlockPath.value;
					oRepBlkRecInfo.m_strVolumeName			= oVolumeName.value;
					oRepBlkRecInfo.m_sVolBlockSize 			= oVolBlockSize.value;
					oRepBlkRecInfo.m_cReplicateType 		= oReplicateType.value;
					oRepBlkRecInfo.m_strVolBlockPath 		= oVolBlockPath.value;
				
					try
					{
						/* Create the volume block on the remote site through the destination SMS server. */
						new CPISIOInterface( );
						// The block created here takes its id from oVolBlockId as set by the most
						// recent server call. That is the first replicate call on the first pass
						// and the previous pass's call after that.
						CPISIOInterface.ISCreateIntermediateVolBlock1_MT( IsIndex.m_sVolumeId, ReplicaSite, oRepBlkRecInfo,
																		lhRemoteSMSDest, null, (short)0, oVolBlockId.value,
																		Version, RepLogFlag, repLogFile);
					}
					catch( JPISException	ISExcep )
					{
						if(JtsCloseConFlag)
						{
							JtsIsrvr.NGOCloseConnection();
						}

						if(SMSCloseConFlagSrc)
						{
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
						}
						if(SMSCloseConFlagDest)
						{
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
						}


						throw ISExcep;
					}
	
					// The id of the block just created is kept before the holder is replaced. The
					// next server call receives it as input and writes a new id into a fresh
					// holder, so the input value cannot be overwritten by the output.
					lVolBlockId = oVolBlockId.value;
					oVolBlockId	= new JPDBInteger();

					try
					{
						JtsIsrvr.NGOISReplicateDocWithVolBlockCreation(cabinetName, IsIndex.m_sVolumeId, IsIndex.m_nDocIndex,  
					    		       	  	ReplicaSite,  lVolBlockId,  (short)1,  UserId, (short)1, 
												oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oDocFlag, oRepSiteAdd, oRepPortId, 
												oVolumeName, oVolBlockSize, oReplicateType, oUserIndex, oSQLStat, LockBy, ProcId,
												oFileExt, oFileType);


						// The same status rule applies inside the loop. A value of 0 ends the
						// loop, 60040 repeats it, and anything else aborts with cleanup.
						if(oSQLStat.value != 0 && oSQLStat.value != 60040)
						{
							CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "ReplicateDocument_MT/NGOISReplicateDocWithVolBlockCreation", 
													oSQLStat.errorMsg, RepLogFlag, repLogFile);
							message = oSQLStat.errorMsg;
							if(JtsCloseConFlag)
							{
								JtsIsrvr.NGOCloseConnection();
							}
							if(SMSCloseConFlagSrc)
							{
								CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
							}
							if(SMSCloseConFlagDest)
							{
								CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
							}


							throw new JPISException(oSQLStat.value, message);
						}
					}
					catch( JtsException	Excep )
					{
						int JtsCode = Excep.getErrorCode();
						CPISGeneral.ErrorLog_MT( 5, JtsCode, "ReplicateDocument_MT/NGOISReplicateDocWithVolBlockCreation", Excep.errorMsg, RepLogFlag, repLogFile, 
																		Excep );
						message = Excep.errorMsg;

						if(JtsCloseConFlag)
						{
							JtsIsrvr.NGOCloseConnection();
						}

						if(SMSCloseConFlagSrc)
						{
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
						}
						if(SMSCloseConFlagDest)
						{
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
						}

						throw new JPISException( JtsCode, message);
					}
				}
				while(oSQLStat.value == 60040);
			}

			/* Read the document into a work file and send it to the destination SMS. */

			ReadOffset = 965;

			ReadSize = oDocSize.value + ReadOffset;

			// The work file name is unique per cabinet, volume, document and replica site. For
			// example, cabinet "C", volume 3, document 42 and site 2 give "WorkFile_C_3_42_2".
			// Concurrent replications of different documents or sites therefore do not share a
			// file.
			String 	WorkFile	= new String( "WorkFile_" + cabinetName + "_" + IsIndex.m_sVolumeId
													+ "_" + IsIndex.m_nDocIndex 
													+ "_" + ReplicaSite );


			try
			{
				// The whole document is read, from offset 0 for oDocSize bytes, through the source
				// SMS starting at the document's home site. On failure the partial work file is
				// deleted along with the connection cleanup.
				GetDocPartial_MT( cabinetName, IsIndex, oUserIndex.value, 0, oDocSize.value, WorkFile, JtsIsrvr,
									lhRemoteSMSSrc, oHomeSite.value, RepLogFlag, repLogFile, SiteName);
			}
			catch( JPISException ISExcep )
			{
				CPISGeneral.deleteFile(WorkFile);
				if( JtsCloseConFlag  )
					JtsIsrvr.NGOCloseConnection( );

				if( SMSCloseConFlagSrc )
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);

				if( SMSCloseConFlagDest )
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);

				throw ISExcep; 
			}

			JPDBString  oEncrServiceClass = new JPDBString();
			JPDBString  oneDocumentPerPNFileFlag 		= new JPDBString();
			JPDBString  oneFormat = new JPDBString();

			JPDBString  siteName = new JPDBString();
			JPDBShort  	homeSite = new JPDBShort();
			JPDBString  volumeName = new JPDBString();
			JPDBShort  	volBlockSize = new JPDBShort();
			JPDBChar  	repType = new JPDBChar();
			JPDBString  volBlockPath = new JPDBString();
			JPDBChar 	volEncrFlag = new JPDBChar();
			JPDBString  encrKey = new JPDBString();	
			JPDBString password = new JPDBString();


			// The volume attributes are fetched here mainly for the one-document-per-file flag,
			// which is passed on to the send step below.
			JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,IsIndex.m_sVolumeId, homeSite,siteName, volumeName, volBlockSize,
												repType,volBlockPath,oSQLStat,volEncrFlag, password, encrKey, oEncrServiceClass, oneDocumentPerPNFileFlag, oneFormat); 

			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "GetDocInFile_MT", oSQLStat.errorMsg,false,null );
				message = " GetDocInFile_MT : " +oSQLStat.errorMsg;
				if( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection( );
				throw new JPISException( oSQLStat.value, message);
			}

			// These records describe the document to the destination SMS by volume id, document
			// index and size, as taken from the replicate call.
			JPDBRecoverDocData	oDocDBData		= new JPDBRecoverDocData();

			oDocDBData.m_sVolumeId = IsIndex.m_sVolumeId;
			oDocDBData.m_nDocIndex = IsIndex.m_nDocIndex;

			JPISRecoverDoc	oRecoverDoc = new JPISRecoverDoc( );

			oRecoverDoc.m_nDocIndex = IsIndex.m_nDocIndex;
			oRecoverDoc.m_nDocSize = oDocSize.value;
	
			/* call the send bytes interface. */

			try
			{
				// The bytes are sent to the destination block and offset returned by the last
				// server call. If a new block was created in the loop, those values refer to it.
				CPISIOInterface.ISReplicateDoc_MT(IsIndex, ReplicaSite, oVolBlockId.value, 
						  		            oVolBlockPath.value, oDocOffset.value, oDocSize.value,
										lhRemoteSMSDest, oRecoverDoc, oDocDBData, 
										Version, cabinetName, RepLogFlag, repLogFile, cabinetName,oSMSType.value,JtsIsrvr, IsIndex.m_nDocIndex, oFileExt.value, oFileType.value, oneDocumentPerPNFileFlag);
			}
			catch( JPISException ISExcep )
			{
				CPISGeneral.deleteFile(WorkFile);
				if( JtsCloseConFlag  )
					JtsIsrvr.NGOCloseConnection( );

				if( SMSCloseConFlagSrc )
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);

				if( SMSCloseConFlagDest )
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);

				throw ISExcep; 
			}

			/* After replication update the document as Replicated. */
			try
			{
				// The document is finalised only after the bytes have been sent successfully. If
				// the send fails, the document is never marked as replicated.
				JtsIsrvr.NGOISFinaliseDoc(cabinetName, IsIndex.m_sVolumeId, ReplicaSite, IsIndex.m_nDocIndex, oDocFlag.value, 
											(short)1, UserId, (short)1, LockBy, ProcId, oSQLStat);

				if(oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "ReplicateDocument_MT/NGOISFinaliseDoc", 
												oSQLStat.errorMsg, RepLogFlag, repLogFile);
					// The work file is deleted on every path after it was created: send failure,
					// finalise failure and success.
					CPISGeneral.deleteFile(WorkFile);
					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}
					if(SMSCloseConFlagSrc)
					{
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
					}
					if(SMSCloseConFlagDest)
					{
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
					}

					throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
				}
			}
			catch( JtsException Excep )
			{
				int JtsCode = Excep.getErrorCode( );
				CPISGeneral.ErrorLog_MT( 5, JtsCode, "ReplicateDocument_MT/NGOISFinaliseDoc", Excep.errorMsg, 
												RepLogFlag, repLogFile, Excep );
				CPISGeneral.deleteFile(WorkFile);
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}

				if(SMSCloseConFlagSrc)
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
				}
				if(SMSCloseConFlagDest)
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
				}

				throw new JPISException( JtsCode, Excep.errorMsg);
			}

			// Normal completion releases the work file and then every connection this method
			// opened, in the same order as the error paths.
			CPISGeneral.deleteFile(WorkFile);

			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			if(SMSCloseConFlagSrc)
			{
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
			}
			if(SMSCloseConFlagDest)
			{
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
			}

		}
		catch (Exception e)
		{
			// Every exception that leaves the outer try is re-thrown with code -1000, including
			// the JPISException raised deliberately above. Callers therefore see the original code
			// and text only inside the message string.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode, "ReplicateDocument_MT/Exception", e.getMessage(), false, null, e );
            message = "ReplicateDocument_MT/Exception : " + e.getMessage();

			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
            throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode, "ReplicateDocument_MT/Error", er.getMessage(), false, null, er );
            message = "ReplicateDocument_MT/Error : " + er.getMessage();

			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
            throw new JPISException(JtsCode, message);
		}


	}
}
