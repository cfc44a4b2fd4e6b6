package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISDoc;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import java.util.Vector;

/**
 * Runs one compaction of a volume block: it reads the compaction report, rewrites the block
 * through CPISIOInterface, then records the result on the Transaction Server. A connection is
 * closed on exit only when this method opened it.
 */
public class CPISVolumeTxn implements  JPISErrors,JPISConstants
{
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
}
