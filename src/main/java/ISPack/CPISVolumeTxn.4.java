package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISDoc;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import java.util.Vector;

public class CPISVolumeTxn
    implements JPISErrors, JPISConstants
{

    /**
     * Compacts one volume block in three ordered steps. First the server reports the block's
     * documents and storage details. Then storage writes the compacted file. Only then is the
     * server told to commit. Storage therefore holds both the old and new files until the server
     * answers, and that answer decides which file is deleted. LockBy and ProcId must be non-null
     * holders, because the server fills them and they are passed back on the commit call.
     */
    public static void CompactVolumeBlock(String cabinetName, short VolumeId, int VolBlockId, short SiteId, int UserId, JPDBInteger LockBy, JPDBShort ProcId)
        throws JPISException
    {
        if(cabinetName == null)
        {
            CPISGeneral.ErrorLog(3, -6001, "CompactVolumeBlock", "Invalid cabinetName specified");
            throw CImageServer.oExcep;
        }
        if(VolumeId <= 0)
        {
            CPISGeneral.ErrorLog(3, -6001, "CompactVolumeBlock", "Invalid VolumeId specified");
            throw CImageServer.oExcep;
        }
        // VolBlockId may be zero, while VolumeId and SiteId must be strictly positive.
        if(VolBlockId < 0)
        {
            CPISGeneral.ErrorLog(3, -6001, "CompactVolumeBlock", "Invalid VolBlockId specified");
            throw CImageServer.oExcep;
        }
        if(SiteId <= 0)
        {
            CPISGeneral.ErrorLog(3, -6013, "CompactVolumeBlock", "Invalid Site specified");
            throw CImageServer.oExcep;
        }
        if(LockBy == null)
        {
            CPISGeneral.ErrorLog(3, -6001, "CompactVolumeBlock", "Invalid Output Parameter For LockBy:NULL specified");
            throw CImageServer.oExcep;
        }
        if(ProcId == null)
        {
            CPISGeneral.ErrorLog(3, -6001, "CompactVolumeBlock", "Invalid Output Parameter For ProcId:NULL specified");
            throw CImageServer.oExcep;
        }
        if(!CImageServer.JtsIsrvr.getConnectionStatus())
        {
            CPISGeneral.ErrorLog(3, -6003, "CompactVolumeBlock", "No connection with Transaction Server");
            throw CImageServer.oExcep;
        }
        if(!CPISGeneral.ValidateSMS())
            throw CImageServer.oExcep;
        Vector vDocList = new Vector();
        JPDBString oVolBlockPath = new JPDBString();
        JPDBInteger oTotalDocs = new JPDBInteger();
        JPDBInteger oSQLStat = new JPDBInteger();
        JPDBString oSiteAddress = new JPDBString();
        JPDBShort oPortId = new JPDBShort();
        JPDBString Version = new JPDBString();
        JPDBShort OldVolumeId = new JPDBShort();
        JPDBShort DiskId = new JPDBShort();
        JPDBShort DocHeader = new JPDBShort();
        JPDBShort VolBlockHeader = new JPDBShort();
        try
        {
            CImageServer.JtsIsrvr.NGOISGetCompactionReport(cabinetName, VolumeId, SiteId, VolBlockId, UserId, (short)2, oVolBlockPath, oTotalDocs, oSiteAddress, oPortId, Version, OldVolumeId, DiskId, DocHeader, VolBlockHeader, oSQLStat, vDocList, LockBy, ProcId);
            if(oSQLStat.value != 0)
            {
                CPISGeneral.ErrorLog(2, oSQLStat.value, "CompactVolumeBlock", oSQLStat.errorMsg);
                throw CImageServer.oExcep;
            }
        }
        catch(JtsException Excep)
        {
            int JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5, JtsCode, "CompactVolumeBlock", Excep.errorMsg);
            throw CImageServer.oExcep;
        }
        // The server's document count must match the vector it returned. copyInto would fail if
        // the vector held more elements than the array sized from oTotalDocs, and fewer would
        // leave null entries for the compaction.
        if(oTotalDocs.value != vDocList.size())
        {
            CPISGeneral.ErrorLog(5, -6002, "CompactVolumeBlock", "Invalid Vector returned by Transaction Server");
            throw CImageServer.oExcep;
        }
        JPDBISDoc arrISDoc[] = new JPDBISDoc[oTotalDocs.value];
        vDocList.copyInto(arrISDoc);
        JPDBString ImgFileName = new JPDBString();
        JPDBString SMSLabel = new JPDBString();
        JPDBString SMSPath = new JPDBString();
        CPISIOInterface gen = new CPISIOInterface();
        // From here on, every exit path, normal or thrown, must free this SMS handle.
        CSMSRqstr handleToSMS = gen.GetSMSHandle(SiteId, oSiteAddress.value, oPortId.value);
        try
        {
            CPISIOInterface.ISCompactVolumeBlock(VolumeId, SiteId, VolBlockId, oVolBlockPath.value, arrISDoc, handleToSMS, ImgFileName, SMSLabel, SMSPath, DocHeader.value, VolBlockHeader.value, OldVolumeId.value, DiskId.value, Version.value);
        }
        catch(JPISException ISExcep)
        {
            gen.FreeSMSHandle(handleToSMS);
            throw ISExcep;
        }
        // A fresh status holder keeps the report call's result from being read as the commit
        // call's result.
        oSQLStat = new JPDBInteger();
        try
        {
            // LockBy and ProcId, filled in by the report call, are sent back here.
            CImageServer.JtsIsrvr.NGOISCompactVolumeBlock(cabinetName, VolumeId, SiteId, VolBlockId, UserId, (short)2, oSQLStat, LockBy, ProcId);
            if(oSQLStat.value != 0)
            {
                CPISGeneral.ErrorLog(2, oSQLStat.value, "CompactVolumeBlock", oSQLStat.errorMsg);
                // the server rejected the compaction: drop the newly written file
                try
                {
                    CPISIOInterface.ISDeleteImgFile(SMSLabel.value, SMSPath.value, ImgFileName.value, 'T', handleToSMS);
                }
                catch(JPISException ISExcep)
                {
                    gen.FreeSMSHandle(handleToSMS);
                    throw ISExcep;
                }
                gen.FreeSMSHandle(handleToSMS);
                throw CImageServer.oExcep;
            }
        }
        catch(JtsException Excep)
        {
            int JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5, JtsCode, "CompactVolumeBlock", Excep.errorMsg);
            try
            {
                // A transport failure on commit is handled like a rejection. The newly written
                // file is deleted and the original is kept, because the server state is assumed
                // unchanged.
                CPISIOInterface.ISDeleteImgFile(SMSLabel.value, SMSPath.value, ImgFileName.value, 'T', handleToSMS);
            }
            catch(JPISException ISExcep)
            {
                gen.FreeSMSHandle(handleToSMS);
                throw ISExcep;
            }
            gen.FreeSMSHandle(handleToSMS);
            throw CImageServer.oExcep;
        }
        // compaction committed: remove the original file
        try
        {
            // This runs only after the server has accepted the compaction. If it fails, the handle
            // is still freed before rethrowing, so the original file stays on storage while the
            // server already points at the compacted one.
            CPISIOInterface.ISDeleteImgFile(SMSLabel.value, SMSPath.value, ImgFileName.value, 'O', handleToSMS);
        }
        catch(JPISException ISExcep)
        {
            gen.FreeSMSHandle(handleToSMS);
            throw ISExcep;
        }
        gen.FreeSMSHandle(handleToSMS);
    }

    /**
     * Moves a volume block to another SMS path. The order is: read the current location, copy the
     * block on storage, switch the server record, then delete whichever copy is no longer
     * referenced. On a server failure the new copy is removed, so the old path stays the only
     * referenced one.
     */
    protected static void MoveVolBlock(String cabinetName, short VolumeId, int VolBlockId, short SiteId, String NewVolBlockPath, int UserId, JPDBInteger LockBy, JPDBShort ProcId)
        throws JPISException
    {
        if(cabinetName == null)
        {
            CPISGeneral.ErrorLog(3, -6001, "MoveVolBlock", "Invalid cabinetName specified");
            throw CImageServer.oExcep;
        }
        if(VolumeId <= 0)
        {
            CPISGeneral.ErrorLog(3, -6001, "MoveVolBlock", "Invalid VolumeId specified");
            throw CImageServer.oExcep;
        }
        if(VolBlockId < 0)
        {
            CPISGeneral.ErrorLog(3, -6001, "MoveVolBlock", "Invalid VolBlockId specified");
            throw CImageServer.oExcep;
        }
        if(SiteId <= 0)
        {
            CPISGeneral.ErrorLog(3, -6001, "MoveVolBlock", "Invalid SiteId specified");
            throw CImageServer.oExcep;
        }
        // The new path must start with "SMS:" in any letter case and be 5 to 35 characters long.
        // For example, "SMS:" alone, at 4 characters, is rejected, while "sms:D1" passes. The
        // length test runs before substring, so a short string never reaches substring(0, 4).
        if(NewVolBlockPath == null || NewVolBlockPath.length() > 35 || NewVolBlockPath.length() <= 4 || !NewVolBlockPath.substring(0, 4).equalsIgnoreCase("SMS:"))
        {
            CPISGeneral.ErrorLog(3, -6001, "MoveVolBlock", "Invalid NewVolBlockPath specified");
            throw CImageServer.oExcep;
        }
        if(LockBy == null)
        {
            CPISGeneral.ErrorLog(3, -6001, "MoveVolBlock", "Invalid Output Parameter For LockBy:NULL specified");
            throw CImageServer.oExcep;
        }
        if(ProcId == null)
        {
            CPISGeneral.ErrorLog(3, -6001, "MoveVolBlock", "Invalid Output Parameter For ProcId:NULL specified");
            throw CImageServer.oExcep;
        }
        if(!CImageServer.JtsIsrvr.getConnectionStatus())
        {
            CPISGeneral.ErrorLog(3, -6003, "MoveVolBlock", "No connection with Transaction Server");
            throw CImageServer.oExcep;
        }
        // The client site is only checked to be positive and is not used further here.
        short ClientSite = CImageServer.oClientSite.getClientSite();
        if(ClientSite <= 0)
        {
            CPISGeneral.ErrorLog(3, -6013, "MoveVolBlock", "Invalid Client Site");
            throw CImageServer.oExcep;
        }
        if(!CPISGeneral.ValidateSMS())
            throw CImageServer.oExcep;
        JPDBInteger oSQLStat = new JPDBInteger();
        JPDBString oOldVolBlockPath = new JPDBString();
        JPDBString oSiteAddress = new JPDBString();
        JPDBShort oPortId = new JPDBShort();
        JPDBInteger oTotalDocs = new JPDBInteger();
        JPDBString Version = new JPDBString();
        JPDBShort VolBlockHeader = new JPDBShort();
        JPDBShort DiskId = new JPDBShort();
        JPDBShort OldVolumeId = new JPDBShort();
        Vector vDocList = new Vector();
        try
        {
            CImageServer.JtsIsrvr.NGOISGetMoveVolBlockInfo(cabinetName, VolumeId, SiteId, VolBlockId, UserId, (short)3, oOldVolBlockPath, oSiteAddress, oPortId, Version, VolBlockHeader, DiskId, OldVolumeId, oSQLStat, LockBy, ProcId, oTotalDocs, vDocList);
            if(oSQLStat.value != 0)
            {
                CPISGeneral.ErrorLog(2, oSQLStat.value, "MoveVolBlock", oSQLStat.errorMsg);
                throw CImageServer.oExcep;
            }
        }
        catch(JtsException Excep)
        {
            int JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5, JtsCode, "MoveVolBlock", Excep.errorMsg);
            throw CImageServer.oExcep;
        }
        // This check needs the old path from the server, so it can only run after that call.
        // Without it, the cleanup after the switch would delete the block at the path the server
        // now records.
        if(oOldVolBlockPath.value.equalsIgnoreCase(NewVolBlockPath))
        {
            CPISGeneral.ErrorLog(3, -6010, "MoveVolBlock", "Same VolBlock path specified");
            throw CImageServer.oExcep;
        }
        try
        {
            // The block is copied before the server record changes. If the copy fails, nothing on
            // the server has been altered.
            CPISIOInterface.ISMoveVolBlock(VolumeId, SiteId, VolBlockId, oOldVolBlockPath.value, NewVolBlockPath, oSiteAddress.value, oPortId.value, VolBlockHeader.value, DiskId.value, OldVolumeId.value, Version.value);
        }
        catch(JPISException ISExcep)
        {
            throw ISExcep;
        }
        try
        {
            // oSQLStat is reused from the info call, so this check depends on the server setting
            // it again.
            CImageServer.JtsIsrvr.NGOISMoveVolumeBlock(cabinetName, VolumeId, SiteId, VolBlockId, UserId, (short)3, NewVolBlockPath, oSQLStat, LockBy, ProcId);
            if(oSQLStat.value != 0)
            {
                CPISGeneral.ErrorLog(2, oSQLStat.value, "MoveVolBlock", oSQLStat.errorMsg);
                // the server rejected the move: drop the copy at the new path
                try
                {
                    CPISIOInterface.ISDeleteVolBlock(VolumeId, SiteId, VolBlockId, NewVolBlockPath, oSiteAddress.value, oPortId.value, OldVolumeId.value, DiskId.value, Version.value);
                }
                catch(JPISException ISExcep)
                {
                    throw ISExcep;
                }
                throw CImageServer.oExcep;
            }
            // move committed: remove the block at the old path
            try
            {
                // This delete is inside the block that catches JtsException, but only a
                // JPISException from it is rethrown here.
                CPISIOInterface.ISDeleteVolBlock(VolumeId, SiteId, VolBlockId, oOldVolBlockPath.value, oSiteAddress.value, oPortId.value, OldVolumeId.value, DiskId.value, Version.value);
            }
            catch(JPISException ISExcep)
            {
                throw ISExcep;
            }
        }
        catch(JtsException Excep)
        {
            int JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5, JtsCode, "MoveVolBlock", Excep.errorMsg);
            try
            {
                // A transport error leaves the server record at the old path, so only the new copy
                // is removed.
                CPISIOInterface.ISDeleteVolBlock(VolumeId, SiteId, VolBlockId, NewVolBlockPath, oSiteAddress.value, oPortId.value, OldVolumeId.value, DiskId.value, Version.value);
            }
            catch(JPISException ISExcep)
            {
                throw ISExcep;
            }
            throw CImageServer.oExcep;
        }
    }

    /**
     * Points a volume's default path at a new SMS location. The server registers a new block and
     * returns its id and volume attributes, and that block is then created on storage at the new
     * path. The path rule is the same as for MoveVolBlock: an "SMS:" prefix and 5 to 35
     * characters.
     */
    protected static void ChangeDefVolumePath(String cabinetName, short VolumeId, short SiteId, String NewDefVolumePath)
        throws JPISException
    {
        if(cabinetName == null)
        {
            CPISGeneral.ErrorLog(3, -6001, "ChangeDefVolumePath", "Invalid cabinetName specified");
            throw CImageServer.oExcep;
        }
        if(VolumeId <= 0)
        {
            CPISGeneral.ErrorLog(3, -6001, "ChangeDefVolumePath", "Invalid VolumeId specified");
            throw CImageServer.oExcep;
        }
        if(SiteId <= 0)
        {
            CPISGeneral.ErrorLog(3, -6001, "ChangeDefVolumePath", "Invalid VolBlockId specified");
            throw CImageServer.oExcep;
        }
        if(NewDefVolumePath == null || NewDefVolumePath.length() > 35 || NewDefVolumePath.length() <= 4 || !NewDefVolumePath.substring(0, 4).equalsIgnoreCase("SMS:"))
        {
            CPISGeneral.ErrorLog(3, -6001, "ChangeDefVolumePath", "Invalid Path specified");
            throw CImageServer.oExcep;
        }
        if(!CImageServer.JtsIsrvr.getConnectionStatus())
        {
            CPISGeneral.ErrorLog(3, -6003, "ChangeDefVolumePath", "No connection with Transaction Server");
            throw CImageServer.oExcep;
        }
        short ClientSite = CImageServer.oClientSite.getClientSite();
        if(ClientSite <= 0)
        {
            CPISGeneral.ErrorLog(3, -6013, "ChangeDefVolumePath", "Invalid Client Site");
            throw CImageServer.oExcep;
        }
        if(!CPISGeneral.ValidateSMS())
            throw CImageServer.oExcep;
        JPDBString oVolumeName = new JPDBString();
        JPDBShort oVolBlockSize = new JPDBShort();
        JPDBInteger oNewBlockId = new JPDBInteger();
        JPDBChar oReplicateType = new JPDBChar();
        JPDBInteger oSQLStat = new JPDBInteger();
        JPDBString oSiteAddress = new JPDBString();
        JPDBShort oPortId = new JPDBShort();
        JPDBShort oHomeSite = new JPDBShort();
        try
        {
            // On success this call has already recorded the new default path and allocated
            // oNewBlockId. A storage failure later must undo that allocation.
            CImageServer.JtsIsrvr.NGOISChangeDefVolumePathExt(cabinetName, VolumeId, SiteId, NewDefVolumePath, oVolumeName, oVolBlockSize, oReplicateType, oNewBlockId, oSiteAddress, oPortId, oHomeSite, oSQLStat);
            if(oSQLStat.value != 0)
            {
                CPISGeneral.ErrorLog(2, oSQLStat.value, "ChangeDefVolumePath", oSQLStat.errorMsg);
                throw CImageServer.oExcep;
            }
        }
        catch(JtsException Excep)
        {
            int JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5, JtsCode, "ChangeDefVolumePath", Excep.errorMsg);
            throw CImageServer.oExcep;
        }
        JPISRecoverVolBlock oBlkRecInfo = new JPISRecoverVolBlock();
        oBlkRecInfo.m_sHomeSite = oHomeSite.value;
        oBlkRecInfo.m_strDefVolumePath = NewDefVolumePath;
        oBlkRecInfo.m_strVolumeName = oVolumeName.value;
        oBlkRecInfo.m_sVolBlockSize = oVolBlockSize.value;
        oBlkRecInfo.m_cReplicateType = oReplicateType.value;
        // The new block is created directly at the new default path, so both path fields get the
        // same value.
        oBlkRecInfo.m_strVolBlockPath = NewDefVolumePath;
        // New blocks are always created with this fixed version string, unlike move and
        // compaction, which pass the version read from the server.
        String Version = "4.0";
        try
        {
            CPISIOInterface.ISCreateRemoteVolBlock(VolumeId, SiteId, oBlkRecInfo, oSiteAddress.value, oPortId.value, oNewBlockId.value, Version);
        }
        catch(JPISException ISExcep)
        {
            // creating the block on storage failed: undo its registration on the server
            try
            {
                // The server registration is undone using the id allocated by the earlier call. If
                // this succeeds, the catch block ends without rethrowing.
                CImageServer.JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName, VolumeId, SiteId, oNewBlockId.value, oSQLStat);
                if(oSQLStat.value != 0)
                {
                    CPISGeneral.ErrorLog(2, oSQLStat.value, "ChangeDefVolumePath -> Fatal Error : SQLDeleteCreatedVolBlock failed", oSQLStat.errorMsg);
                    throw CImageServer.oExcep;
                }
            }
            catch(JtsException Excep)
            {
                int JtsCode = Excep.getErrorCode();
                CPISGeneral.ErrorLog(5, JtsCode, "ChangeDefVolumePath->SQLDeleteCreateVolBlock Fatal Error", Excep.errorMsg);
                throw CImageServer.oExcep;
            }
        }
    }
}
