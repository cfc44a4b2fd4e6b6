package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsConnection;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import NSMS.SMSfOpenMode;

public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode
{
	/**
	 * Total number of AddDocument1_MT attempts made by AddDocument_MT, not the number of retries
	 * after the first attempt.
	 */
	private static int NO_OF_RETRYS = 5;
	/***********************************************************************
	*ReplicateDocument
	***********************************************************************/
	public static void ReplicateDocument(String cabinetName, JPISIsIndex IsIndex, short ReplicaSite, int UserId, 
		JPDBString SiteName, JPDBInteger LockBy, JPDBShort ProcId) throws JPISException
	{
		int lVolBlockId = -1;

		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}

		if (IsIndex == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}

		// Site ids must be positive; zero and negative values are rejected before any JTS call.
		if (ReplicaSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid ReplicaSite specified");
			throw CImageServer.oExcep;
		}

		// SiteName, LockBy and ProcId are output holders filled by the calls below, so they must
		// be non-null objects.
		if (SiteName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid Output Parameter For SiteName:NULL specified");
			throw CImageServer.oExcep; 
		}

		if (LockBy == null) 
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid Output Parameter For LockBy:NULL specified");
			throw CImageServer.oExcep;
		}

		if (ProcId == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid Output Parameter For ProcId:NULL specified");
			throw CImageServer.oExcep;
		}

		/* Check connection with JTS */
		if (CImageServer.JtsIsrvr.getConnectionStatus() == false)
		{
			CPISGeneral.ErrorLog(3, -6003, "ReplicateDocument", "No connection with JTS");
			throw CImageServer.oExcep;
		}

		short ClientSite = CImageServer.oClientSite.getClientSite();
		if (ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6013, "ReplicateDocument", "Invalid Client Site");
			throw CImageServer.oExcep;
		}

		// ValidateSMS reports its own error; only the shared exception is thrown here.
		if (CPISGeneral.ValidateSMS() == false)
		{
			throw CImageServer.oExcep;
		}

		/*	Invoke the JTS procedure NGOISReplicateDocument and obtain
		*	all the required output parameters
		*/
		/* Declare all the required variables */
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBInteger oVolBlockId = new JPDBInteger();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBInteger oDocOffset = new JPDBInteger();
		JPDBInteger oDocSize = new JPDBInteger();
		JPDBString oRepSiteAdd = new JPDBString();
		JPDBShort oRepPortId = new JPDBShort();
		JPDBString oVolumeName = new JPDBString();
		JPDBShort oVolBlockSize = new JPDBShort();
		JPDBChar oReplicateType = new JPDBChar();
		JPDBChar oDocFlag = new JPDBChar();
		JPDBString oUserIndex = new JPDBString();
		JPDBShort oHomeSite = new JPDBShort();
		JPDBShort oSMSType = new JPDBShort();
		JPDBString oFileExt = new JPDBString();
		JPDBString oFileType = new JPDBString();
		
		try
		{
			CImageServer.JtsIsrvr.NGOISReplicateDocument(cabinetName, IsIndex.m_sVolumeId, IsIndex.m_nDocIndex, ReplicaSite, (short) 1, UserId, 
									(short) 1, oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oDocFlag, 
									oRepSiteAdd, oRepPortId, oVolumeName, oVolBlockSize, oReplicateType, oUserIndex, oHomeSite, 
									oSQLStat, LockBy, ProcId, oSMSType, oFileExt, oFileType);

			// 60040 is not a failure here; it leads into the volume block creation loop below.
			// Only statuses other than 0 and 60040 are logged and thrown.
			if ((oSQLStat.value != 0) && (oSQLStat.value != 60040))
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateDocument/NGOISReplicateDocument", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "ReplicateDocument/NGOISReplicateDocument", Excep.errorMsg);
			throw CImageServer.oExcep;
		}

		JPISRecoverVolBlock oRepBlkRecInfo = new JPISRecoverVolBlock();
		// If no 60040 loop runs, this keeps the id from the first call; otherwise the loop
		// overwrites it on every pass.
		lVolBlockId = oVolBlockId.value;
		String Version = "4.0";

		/* Status 60040: create an intermediate volume block and call again until another status comes back */
		if (oSQLStat.value == 60040)
		{
			// Each pass hands the volume block id returned by the previous call to
			// NGOISReplicateDocWithVolBlockCreation, so the loop continues only while the
			// procedure keeps returning 60040; any status other than 0 or 60040 throws.
			do
			{
				oRepBlkRecInfo.m_sHomeSite = oHomeSite.value;
				oRepBlkRecInfo.m_strDefVolumePath = oVolBlockPath.value;
				oRepBlkRecInfo.m_strVolumeName = oVolumeName.value;
				oRepBlkRecInfo.m_sVolBlockSize = oVolBlockSize.value;
				oRepBlkRecInfo.m_cReplicateType = oReplicateType.value;
				oRepBlkRecInfo.m_strVolBlockPath = oVolBlockPath.value;

				/* Create an intermediate volume block */
				CPISIOInterface oISIntf = new CPISIOInterface();
				try
				{
					oISIntf.ISCreateIntermediateVolBlock1(IsIndex.m_sVolumeId, ReplicaSite, oRepBlkRecInfo, oRepSiteAdd.value, oRepPortId.value, oVolBlockId.value, Version);
				}
				catch(JPISException ISExcep)
				{
					// The exception is rethrown unchanged, so no work file exists yet and nothing
					// needs cleaning up.
					throw ISExcep;
				}
		
				// The id must be captured before oVolBlockId is replaced, because the next
				// procedure call both takes the current id as input and fills a fresh holder as
				// output.
				lVolBlockId = oVolBlockId.value;
				oVolBlockId = new JPDBInteger();

   				/* 
   				 * Call the JTS procedure NGOISReplicateDocWithVolBlockCreation 
   				 * with the volume block just created.
	    		 */
				try
				{
					CImageServer.JtsIsrvr.NGOISReplicateDocWithVolBlockCreation(cabinetName, IsIndex.m_sVolumeId, IsIndex.m_nDocIndex, ReplicaSite, lVolBlockId, 
													(short) 1, UserId, (short) 1, oVolBlockId, oVolBlockPath, 
													oDocOffset, oDocSize, oDocFlag, oRepSiteAdd, oRepPortId, oVolumeName, 
													oVolBlockSize, oReplicateType, oUserIndex, oSQLStat, LockBy, ProcId, oFileExt, oFileType);

					if ((oSQLStat.value != 0) && (oSQLStat.value != 60040))
					{
						CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateDocument/NGOISReplicateDocWithVolBlockCreation", oSQLStat.errorMsg);
						throw CImageServer.oExcep;
					}
				}
				catch(JtsException Excep)
				{
					int JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog(5, JtsCode, "ReplicateDocument/NGOISReplicateDocWithVolBlockCreation", Excep.errorMsg);
					throw CImageServer.oExcep;
				}
			 }
		  	while (oSQLStat.value == 60040);
		}

		/* 
		 * Get the document into a work file 
		 */
		int ReadOffset = 965;
		// ReadOffset and ReadSize are computed but never passed on; GetDocPartial below reads from
		// offset 0 for exactly oDocSize bytes.
		int ReadSize = oDocSize.value + ReadOffset;

		// The work file name combines cabinet, volume, document index and replica site, so a
		// replication of one document to one site always gets the same path. Every failure path
		// after this point deletes it before rethrowing.
		String WorkFile = new String("C:\\WorkFile_" + cabinetName + "_" + IsIndex.m_sVolumeId + "_" + IsIndex.m_nDocIndex  + "_" + ReplicaSite);

		try
		{
			GetDocPartial(cabinetName, IsIndex, oUserIndex.value, 0, oDocSize.value, WorkFile, SiteName);
		}
		catch(JPISException ISExcep)
		{
			CPISGeneral.deleteFile(WorkFile);
			throw CImageServer.oExcep;
		}

		JPDBRecoverDocData oDocDBData = new JPDBRecoverDocData();
		oDocDBData.m_sVolumeId = IsIndex.m_sVolumeId;
		oDocDBData.m_nDocIndex = IsIndex.m_nDocIndex;

		/* Store the document to destination site */
		JPISRecoverDoc oRecoverDoc = new JPISRecoverDoc();		
		oRecoverDoc.m_nDocIndex = IsIndex.m_nDocIndex;
		oRecoverDoc.m_nDocSize = oDocSize.value;

		try
		{
			CPISIOInterface.ISReplicateDoc(IsIndex, ReplicaSite, oVolBlockId.value, 
									oVolBlockPath.value, oDocOffset.value, oDocSize.value, 
									oRepSiteAdd.value, oRepPortId.value, oRecoverDoc, oDocDBData, Version, cabinetName);
		}
		catch(JPISException ISExcep)
		{
			CPISGeneral.deleteFile(WorkFile);
			throw CImageServer.oExcep;
		}

		/* finalise the document at the replica site */
		try
		{
			CImageServer.JtsIsrvr.NGOISFinaliseDoc(cabinetName, IsIndex.m_sVolumeId, ReplicaSite, IsIndex.m_nDocIndex, oDocFlag.value, 
									(short) 1, UserId, (short) 1, LockBy, ProcId, oSQLStat);

			// Unlike the earlier procedure calls, 60040 is not accepted here; any non-zero status
			// is a failure.
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateDocument/NGOISFinaliseDoc", oSQLStat.errorMsg);
				CPISGeneral.deleteFile(WorkFile);
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "ReplicateDocument/NGOISFinaliseDoc", Excep.errorMsg);
			CPISGeneral.deleteFile(WorkFile);
			throw CImageServer.oExcep;
		}
		CPISGeneral.deleteFile(WorkFile);
	}
	
	/*************************************************************************************
	* AddDocument_MT
	* This method calls AddDocument1_MT() and retries, up to NO_OF_RETRYS attempts,
	* when it fails with error -6026 or -10156.
	*************************************************************************************/
	public static void AddDocument_MT(JtsConnection JtsCon, String JtsAddress,	short PortId, String cabinetName, short VolumeId,
		 String FileName, JPDBRecoverDocData oDocDBData, String UserIndex, JPISIsIndex NewIsIndex) throws JPISException
	{
		int count = 0;
		while (count < NO_OF_RETRYS)
		{
			try
			{
				AddDocument1_MT(JtsCon,	JtsAddress,	PortId, cabinetName, VolumeId, FileName, oDocDBData, UserIndex, NewIsIndex);
				// Success leaves the loop at once; count is only advanced after a failure that is
				// being retried.
				break;
			}
			catch (JPISException Excep)
			{
				// The condition count < NO_OF_RETRYS - 1 makes the last attempt fall through to
				// the else branch, so the final -6026 or -10156 is logged and rethrown, not
				// swallowed. With NO_OF_RETRYS at 5 there are at most 5 calls.
				if (Excep.m_nError == -6026 && (count < NO_OF_RETRYS -1 ))
				{
					// S3DelayInterval is in seconds; a value of 3 means a 3000 ms sleep.
					// Integer.parseInt throws NumberFormatException, which escapes this method, if
					// the setting is not an integer.
					int sleeptime = Integer.parseInt(CImageServer.S3DelayInterval);
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Error -6026 in AddDocument1_MT retrying...After "+sleeptime+" seconds:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <NoOfAttemptsSoFar>"+(count+1)+"</NoOfAttemptsSoFar>");
					}
					if (sleeptime != 0)
					{
						try 
						{
							// An interrupted sleep is logged and the retry goes ahead at once. The
							// thread's interrupt status is not restored.
							Thread.sleep(sleeptime * 1000);
						}
						catch (InterruptedException ex) 
						{
							CImageServer.writeErrorLog(cabinetName, "", ex);
						}
					}
					
				}
				else if(Excep.m_nError == -10156 && (count < NO_OF_RETRYS -1 ))
				{
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Error -10156 in AddDocument1_MT retrying...:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <NoOfAttemptsSoFar>"+(count+1)+"</NoOfAttemptsSoFar>");
					}
				}
				else
				{
					CPISGeneral.ErrorLog_MT(3, Excep.m_nError, "AddDocument_MT", Excep.m_strMsg,
					false, null, Excep);
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName, "AddDocument_MT = Exception in AddDocument1_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+Excep.m_nError+"</ErrorCode>");
					}
					throw Excep;
				}
			}
			count++;
		}
	}
}
