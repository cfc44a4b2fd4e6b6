package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;

import java.io.ByteArrayOutputStream;

/**
 * Static document operations against the transaction server (JtsIsrvr) and the SMS I/O layer.
 * Every failure is logged through CPISGeneral.ErrorLog and then surfaces as the shared
 * CImageServer.oExcep, not a new exception per call.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode
{
	/**
	 * Reads one page of a document into Buf. Either a non-negative IsIndex.m_nDocIndex or a
	 * non-empty UserIndex must be given; PageNo starts at 1. Throws before any server call if a
	 * parameter, the server connection, the client site or the SMS check fails.
	 */
	static	protected void	GetPage(	String cabinetName,
										JPISIsIndex IsIndex, String UserIndex,
										int PageNo,
										ByteArrayOutputStream Buf)	throws JPISException
	{

		// Validating parameters.
		if ( cabinetName == null )
		{
			CPISGeneral.ErrorLog(	3, -6001,
									"GetPage",
									"Invalid cabinetName specified");
			throw	CImageServer.oExcep;
		}
		// The cabinet name is stored statically before the remaining checks, so a later validation
		// failure still leaves it set.
		JPISCabinetName.setCabinetName(cabinetName);

		if ( IsIndex == null )
		{
			CPISGeneral.ErrorLog(	3, -6001,
									"GetPage", "Invalid IsIndex specified");
			throw	CImageServer.oExcep;
		}
		if ( UserIndex == null )
		{
			// A null UserIndex is treated as empty so the combined index check below can call
			// equals on it.
			UserIndex = new String("");
		}
		// Rejected only when both identifiers are missing; a negative doc index is accepted if a
		// user index is supplied.
		if	( (IsIndex.m_nDocIndex < 0) && (UserIndex.equals("")) )
		{
			CPISGeneral.ErrorLog(	3, -6001,
									"GetPage", "No valid index passed");
			throw	CImageServer.oExcep;
		}
		if ( PageNo <= 0 )
		{
			CPISGeneral.ErrorLog(	3, -6001,
									"GetPage",
									"Page number requested is not valid. It should be greater than 0");
			throw	CImageServer.oExcep;
		}
		if ( Buf == null )
		{
			CPISGeneral.ErrorLog(	3, -6001,
									"GetPage",
									"Invalid Output Parameter For Buf:NULL specified");
			throw	CImageServer.oExcep;
		}
					
		if ( CImageServer.JtsIsrvr.getConnectionStatus() == false )
		{
			CPISGeneral.ErrorLog(	3, -6003,
									"GetPage", "No connection with Transaction Server");
			throw	CImageServer.oExcep;
		}
		short	ClientSite = CImageServer.oClientSite.getClientSite();
		if ( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog(	3, -6013,
									"GetPage", "Invalid Client Site");
			throw	CImageServer.oExcep;
		}


		// VALIDATES WHETHER SMS ARE UP OR NOT
		if(!CPISGeneral.ValidateSMS())
		{
			throw	CImageServer.oExcep;
		}


		JPDBInteger		oDocOnRemoteSite	= new JPDBInteger();
		JPDBInteger		oVolBlockId			= new JPDBInteger();
		JPDBString		oVolBlockPath		= new JPDBString();
		JPDBInteger		oDocOffset			= new JPDBInteger();
		JPDBInteger		oDocSize			= new JPDBInteger();
		JPDBInteger		oSQLStat			= new JPDBInteger();
		JPDBShort		oRemoteSiteId		= new JPDBShort();
		JPDBShort		oRemotePortId		= new JPDBShort();
		JPDBString		oRemoteSiteAdd		= new JPDBString();
		JPDBString		oSiteName		= new JPDBString();
		JPDBString		Version						= new JPDBString();
		JPDBShort		DocHeader					= new JPDBShort();
		JPDBShort		VolBlockHeader				= new JPDBShort();
		JPDBShort		DiskId						= new JPDBShort();
		JPDBShort		OldVolumeId					= new JPDBShort();


		// Called Transaction routine to retrieve document information
		// from the server.
		try
		{
			CImageServer.JtsIsrvr.NGOISGetDocument(
													cabinetName,
													IsIndex.m_sVolumeId,		ClientSite,
													IsIndex.m_nDocIndex,
													UserIndex, 
													oDocOnRemoteSite,			oVolBlockId,
													oVolBlockPath,				oDocOffset,
													oDocSize,					oSiteName,
													oRemoteSiteId,				oRemoteSiteAdd,
													oRemotePortId,				Version,
													DocHeader,					VolBlockHeader,
													DiskId,						OldVolumeId,
													oSQLStat
													);
			// A non-zero status from the server is treated as failure even though no JtsException
			// was raised.
			if ( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "GetPage", oSQLStat.errorMsg);
				throw	CImageServer.oExcep;
			}
		}
		catch ( JtsException Excep )
		{
			int	JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "GetPage", Excep.errorMsg);
			throw CImageServer.oExcep;
		}


		// If the document is on a remote site, the page is read through the
		// remote site's SMS, otherwise through the client site's SMS.
		if ( oDocOnRemoteSite.value == 0 )
		{
			// The stored offset points at the document header; adding DocHeader makes the read
			// start at the document data. For example, offset 4096 with a 512 header reads from
			// 4608.
			oDocOffset.value += DocHeader.value;
			int	ReadSize = oDocSize.value;
			
			// An SMS address configured for the site overrides the one from the server.
			boolean BError = false;
			short port = 0;
			// The configured IP and port are looked up for the client site here, whereas the
			// remote branch looks them up for oRemoteSiteId.
			String tempstr1 = CImageServer.readIniForSMS("SMSIp",ClientSite,cabinetName);
			String tempstr2 = CImageServer.readIniForSMS("SMSPort",ClientSite,cabinetName);
			try
			{
				// A port that is not a valid short, such as "70000" or "abc", sets BError and
				// falls back to the server-supplied address.
				port = Short.parseShort(tempstr2);	
			}
			catch(NumberFormatException e)
			{
				BError = true;
			}
			// The configured address is used only when both entries are non-empty and the port
			// parsed; otherwise the address and port from NGOISGetDocument are used.
			if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError)
			{
				try
				{
					CPISIOInterface.ISGetPage(
												IsIndex,ClientSite,
												oRemoteSiteAdd.value,oRemotePortId.value,
												oVolBlockId.value,oVolBlockPath.value,
												ReadSize,oDocOffset.value,PageNo,Buf,
												OldVolumeId.value,DiskId.value,Version.value);
				}
				catch(JPISException ISExcep)
				{
					throw	ISExcep;
				}
			}
			else
			{
				CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
				try
				{
					CPISIOInterface.ISGetPage(
												IsIndex,ClientSite,
												tempstr1,port,
												oVolBlockId.value,oVolBlockPath.value,
												ReadSize,oDocOffset.value,PageNo,Buf,
												OldVolumeId.value,DiskId.value,Version.value);
				}
				catch(JPISException ISExcep)
				{
					throw	ISExcep;
				}
			}

		}
		else
		{
			// Same header adjustment as the local branch; only the site id used for the lookup and
			// the read differs.
			oDocOffset.value += DocHeader.value;
			int	ReadSize = oDocSize.value;
			// An SMS address configured for the site overrides the one from the server.
			boolean BError = false;
			short port = 0;
			String tempstr1 = CImageServer.readIniForSMS("SMSIp",oRemoteSiteId.value,cabinetName);
			String tempstr2 = CImageServer.readIniForSMS("SMSPort",oRemoteSiteId.value,cabinetName);
			try
			{
				port = Short.parseShort(tempstr2);	
			}
			catch(NumberFormatException e)
			{
				BError = true;
			}
			if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError)
			{
				try
				{
					CPISIOInterface.ISGetPage(
												IsIndex,oRemoteSiteId.value,
												oRemoteSiteAdd.value,oRemotePortId.value,
												oVolBlockId.value,oVolBlockPath.value,
												ReadSize,oDocOffset.value,PageNo,Buf,
												OldVolumeId.value,DiskId.value,Version.value);
				}
				catch(JPISException ISExcep)
				{
					throw	ISExcep;
				}
			}
			else
			{
				CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
				try
				{
					CPISIOInterface.ISGetPage(
												IsIndex,oRemoteSiteId.value,
												tempstr1,port,
												oVolBlockId.value,oVolBlockPath.value,
												ReadSize,oDocOffset.value,PageNo,Buf,
												OldVolumeId.value,DiskId.value,Version.value);
				}
				catch(JPISException ISExcep)
				{
					throw	ISExcep;
				}
			}
		}
	}

	
	
	/**
	 * Copies a document to ReplicaSite through the already-open SMS connection hRemoteSMS. If the
	 * replica needs new volume blocks, they are created first. The document is then written and
	 * finalised on the server. LockBy and ProcId are output holders passed through to the server
	 * calls.
	 */
	public static void ReplicateDocumentWithConnection(	String				cabinetName,
														JPISIsIndex			IsIndex,
														short				ReplicaSite,
														CSMSRqstr			hRemoteSMS,
														int					UserId,
														JPDBString			SiteName,
														JPDBInteger			LockBy,
														JPDBShort			ProcId
												)
			throws	JPISException
	{
	// Holds the id of the last volume block created on the replica, which the server needs when it
	// is asked to retry the placement.
	int	lVolBlockId	= -1;
	
	if ( cabinetName == null )
	{
		CPISGeneral.ErrorLog(	3, -6001,
								"ReplicateDocumentWithConnection",
								"Invalid cabinetName specified");
		throw CImageServer.oExcep;
	}
	if ( IsIndex == null )
	{
		CPISGeneral.ErrorLog(	3, -6001,
								"ReplicateDocumentWithConnection",
								"Invalid IsIndex specified");
		throw	CImageServer.oExcep;
	}
	if ( ReplicaSite <= 0 )
	{
		CPISGeneral.ErrorLog(	3, -6001,
								"ReplicateDocumentWithConnection",
								"Invalid ReplicaSite specified");
		throw	CImageServer.oExcep;
	}
	if ( SiteName == null )
	{
		CPISGeneral.ErrorLog(	3, -6001,
								"ReplicateDocumentWithConnection",
								"Invalid Output Parameter For SiteName:NULL specified");
		throw	CImageServer.oExcep;
	}
	if ( LockBy == null )
	{
		CPISGeneral.ErrorLog(	3, -6001,
								"ReplicateDocumentWithConnection",
								"Invalid Output Parameter For LockBy:NULL specified");
		throw	CImageServer.oExcep;
	}
	if ( ProcId == null )
	{
		CPISGeneral.ErrorLog(	3, -6001,
								"ReplicateDocumentWithConnection",
								"Invalid Output Parameter For ProcId:NULL specified");
		throw	CImageServer.oExcep;
	}
	if ( CImageServer.JtsIsrvr.getConnectionStatus() == false )
	{
		CPISGeneral.ErrorLog(	3, -6003,
								"ReplicateDocumentWithConnection",
								"No connection with Transaction Server");
		throw CImageServer.oExcep;
	}
	short ClientSite = CImageServer.oClientSite.getClientSite();
	if ( ClientSite <= 0 )
	{
		CPISGeneral.ErrorLog(	3, -6013,
								"ReplicateDocumentWithConnection",
								"Invalid Client Site");
		throw	CImageServer.oExcep;
	}


	// VALIDATES WHETHER SMS ARE UP OR NOT
	if(!CPISGeneral.ValidateSMS())
	{
		throw	CImageServer.oExcep;
	}
	// Checked after the SMS validation, so a missing replica connection is reported only when the
	// general checks have passed.
	if ( hRemoteSMS == null )
	{
		CPISGeneral.ErrorLog(	1, -6017,
								"ReplicateDocumentWithConnection",
								"No connection with ReplicaSite SMS");
		throw	CImageServer.oExcep;
	}
	
	
	JPDBInteger				oSQLStat			= new JPDBInteger();
	JPDBInteger				oVolBlockId			= new JPDBInteger();
	JPDBString				oVolBlockPath		= new JPDBString();
	JPDBInteger				oDocOffset			= new JPDBInteger();
	JPDBInteger				oDocSize			= new JPDBInteger();
	JPDBString				oRepSiteAdd			= new JPDBString();
	JPDBShort				oRepPortId			= new JPDBShort();
	JPDBString				oVolumeName			= new JPDBString();
	JPDBShort				oVolBlockSize		= new JPDBShort();
	JPDBChar				oReplicateType		= new JPDBChar();
	JPDBChar				oDocFlag			= new JPDBChar();
	JPDBString				oUserIndex			= new JPDBString();
	JPDBShort				oHomeSite			= new JPDBShort();
	JPDBString				oFileExt            = new JPDBString();
	JPDBString				oFileType           = new JPDBString();
	JPDBShort				oSMSType			= new JPDBShort();

	
	try
	{
		CImageServer.JtsIsrvr.NGOISReplicateDocument(cabinetName,
													IsIndex.m_sVolumeId,					IsIndex.m_nDocIndex,
													ReplicaSite,
													(short)1,
													UserId,
													(short)1,
													oVolBlockId,
													oVolBlockPath,							oDocOffset,
													oDocSize,								oDocFlag,
													oRepSiteAdd,							oRepPortId,
													oVolumeName,							oVolBlockSize,
													oReplicateType,
													oUserIndex,
													oHomeSite,
													oSQLStat,
													LockBy,									ProcId,
													oSMSType,							    oFileExt, oFileType
													);

		// Status 60040 is not an error here; it means the replica has no room and a new volume
		// block must be created. Any other non-zero status aborts.
		if (( oSQLStat.value != 0 ) && ( oSQLStat.value != 60040 ))
		{
			CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateDocumentWithConnection/NGOISReplicateDocument", oSQLStat.errorMsg);
			throw	CImageServer.oExcep;
		}
	}
	catch ( JtsException Excep )
	{
		int	JtsCode = Excep.getErrorCode();
		CPISGeneral.ErrorLog(5, JtsCode, "ReplicateDocumentWithConnection/NGOISReplicateDocument", Excep.errorMsg);
		throw CImageServer.oExcep;
	}

	// If oSQLStat is 60040 than a new volume block has to be
	// created on the replica site.	

	JPISRecoverVolBlock oRepBlkRecInfo = new JPISRecoverVolBlock();
	lVolBlockId = oVolBlockId.value;
	
	// Passed unchanged to block creation and to the replicate call.
	String	Version				= "4.0";
	
	if ( oSQLStat.value == 60040 )
	{
		// This loop repeats while the server keeps answering 60040. Each round creates one
		// intermediate block and asks again, so it ends only when the server returns 0 or an error
		// is thrown.
		do {
			// Block details come from the previous server answer and are refreshed by each retry
			// call.
			oRepBlkRecInfo.m_sHomeSite				= oHomeSite.value;
			oRepBlkRecInfo.m_strDefVolumePath		= oVolBlockPath.value;
			oRepBlkRecInfo.m_strVolumeName			= oVolumeName.value;
			oRepBlkRecInfo.m_sVolBlockSize			= oVolBlockSize.value;
			oRepBlkRecInfo.m_cReplicateType			= oReplicateType.value;
			oRepBlkRecInfo.m_strVolBlockPath		= oVolBlockPath.value;
			try
			{
				new CPISIOInterface ().ISCreateIntermediateVolBlock1( IsIndex.m_sVolumeId, ReplicaSite, oRepBlkRecInfo, oRepSiteAdd.value, oRepPortId.value, oVolBlockId.value, Version );
			}
			catch(JPISException	ISExcep)
			{
				throw	ISExcep;
			}
			// The id of the block just created is kept before oVolBlockId is replaced by a fresh
			// holder that receives the server's next answer.
			lVolBlockId	= oVolBlockId.value;
			oVolBlockId = new JPDBInteger();
		
			try
			{
				CImageServer.JtsIsrvr.NGOISReplicateDocWithVolBlockCreation(
																	cabinetName,
																	IsIndex.m_sVolumeId,					IsIndex.m_nDocIndex,
																	ReplicaSite,
																	lVolBlockId,
																	(short)1,
																	UserId,
																	(short)1,
																	oVolBlockId,
																	oVolBlockPath,							oDocOffset,
																	oDocSize,					oDocFlag,								oRepSiteAdd,
																	oRepPortId,					oVolumeName,							oVolBlockSize,
																	oReplicateType,
																	oUserIndex,
																	oSQLStat,
																	LockBy,									ProcId, oFileExt, oFileType
																	);
	 			if (( oSQLStat.value != 0 ) && ( oSQLStat.value != 60040 ))
				{
					CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateDocumentWithConnection/NGOISReplicateDocWithVolBlockCreation", oSQLStat.errorMsg);
					throw CImageServer.oExcep;
				}
			}
			catch ( JtsException Excep )
			{
				int	JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog(5, JtsCode, "ReplicateDocumentWithConnection/NGOISReplicateDocWithVolBlockCreation", Excep.errorMsg);
				throw CImageServer.oExcep;
			}
		} while ( oSQLStat.value == 60040 );
	}

	// ReadOffset and ReadSize are computed but not used by the calls that follow.
	int						ReadOffset			= 965;
	int						ReadSize			= oDocSize.value + ReadOffset;
	
	// Since the hSMS is a connection to a remote site open a temporary files
	// on the local disk and perform the operation.

	String	WorkFile = new String("C:\\WorkFile_"+cabinetName+"_"+IsIndex.m_sVolumeId +"_"+ IsIndex.m_nDocIndex + "_"+ReplicaSite);

	try
	{
		// The whole document, from offset 0 for oDocSize bytes, is fetched into WorkFile using the
		// user index returned by the server.
		GetDocPartial(  cabinetName,
						IsIndex,
						oUserIndex.value,
						0,
						oDocSize.value,
						WorkFile,
						SiteName
					);
	}
	catch ( JPISException ISExcep )
	{
		// The original JPISException is replaced by the shared exception after the work file is
		// removed.
		CPISGeneral.deleteFile(WorkFile);
		throw	CImageServer.oExcep;
	}


	//Creating instance of a structure for updating doc table on the
	//on replica site and which would be used at the time of Finalizing doc
	JPDBRecoverDocData	oDocDBData	=	new	JPDBRecoverDocData();
	// These records carry the document identity and size to the replica write. oDocDBData is also
	// filled for use when the document is finalised.
	oDocDBData.m_sVolumeId			=	IsIndex.m_sVolumeId;
	oDocDBData.m_nDocIndex			=	IsIndex.m_nDocIndex;
	JPISRecoverDoc		oRecoverDoc =	new	JPISRecoverDoc();
	oRecoverDoc.m_nDocIndex			=   IsIndex.m_nDocIndex;
	oRecoverDoc.m_nDocSize			=   oDocSize.value;
	try
	{
		CPISIOInterface.ISReplicateDocWithConnection(	IsIndex,
														ReplicaSite,
														oVolBlockId.value, 
														oVolBlockPath.value,
														oDocOffset.value,
														oDocSize.value,
														hRemoteSMS,
														oRecoverDoc,
														oDocDBData,
														Version,
														cabinetName
													);
	}
	catch( JPISException ISExcep )
	{
		CPISGeneral.deleteFile(WorkFile);
		throw	CImageServer.oExcep;
	}

	try
	{
		// Runs only after the replica write succeeded; the document flag returned by the replicate
		// call is passed back unchanged.
		CImageServer.JtsIsrvr.NGOISFinaliseDoc(	cabinetName,
												IsIndex.m_sVolumeId,		ReplicaSite,
												IsIndex.m_nDocIndex,
												oDocFlag.value,
												(short)1,
												UserId,
												(short)1,
												LockBy,						ProcId,
												oSQLStat
											);
		if ( oSQLStat.value != 0 )
		{
			CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateDocumentWithConnection/NGOISFinaliseDoc", oSQLStat.errorMsg);
			CPISGeneral.deleteFile(WorkFile);
			throw	CImageServer.oExcep;
		}
	}
	catch ( JtsException Excep )
	{
		int	JtsCode = Excep.getErrorCode();
		CPISGeneral.ErrorLog(5, JtsCode, "ReplicateDocumentWithConnection/NGOISFinaliseDoc", Excep.errorMsg);
		CPISGeneral.deleteFile(WorkFile);
		throw CImageServer.oExcep;
	}

	// Removes the work file after a successful finalise; failure paths above remove it themselves.
	CPISGeneral.deleteFile(WorkFile);
	}
}
