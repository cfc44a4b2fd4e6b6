package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Static transaction helpers for image server volumes; errors are logged and then raised as
 * JPISException carrying the same code.
 */
public class CPISVolumeTxn implements JPISErrors, JPISConstants
{
    /**
    *   Deletes every block of the given volume replica through the transaction server
    *   and then removes each block at the remote replica site.
    */
    public static void DeleteVolumeReplica_MT ( JtsConnection JtsCon,
         String JtsAddress,
         short PortId,
         String cabinetName,
         short VolumeId,
         short ReplicaSite )
         throws JPISException
    {
        int i = 0;
        JtsImgSrvr      JtsIsrvr = null;
        boolean         JtsCloseConFlag = false;
        String      message = null;
        // Read once so every JtsImgSrvr built below uses the same encoding.
        String ISEncoding = CImageServer.ISEncoding;
        try
        {
            // Either an open connection or an address to connect to is required; with IsJNDI set
            // neither is used, yet one must still be given to pass this check.
            if ( JtsCon == null && JtsAddress == null )
            {
                CPISGeneral.ErrorLog_MT ( 3,
                                          -6001,
                                          "DeleteVolumeReplica_MT",
                                          "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                          false, null );
                message = "DeleteVolumeReplica_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException ( -6001, message );
            }

            // The port is a short, so values above 32767 never arrive and the upper bound never
            // fires; only negatives are caught here.
            if ( PortId < 0 || PortId > 65535  )
            {
                CPISGeneral.ErrorLog_MT ( 3,
                                          -6001,
                                          "DeleteVolumeReplica_MT",
                                          "Invalid PortId specified for Transaction Server.",
                                          false, null );
                message = "DeleteVolumeReplica_MT: Invalid PortId : " + PortId + " specified for Transaction Server.";
                throw new JPISException ( -6001, message );
            }

            if ( cabinetName == null )
            {
                CPISGeneral.ErrorLog_MT ( 3,
                                          -6001,
                                          "DeleteVolumeReplica_MT",
                                          "Invalid cabinet name specified.",
                                          false, null );
                message = "DeleteVolumeReplica_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
                throw new JPISException ( -6001, message );
            }

            // Volume and replica site ids start at 1; zero and negatives are rejected before any
            // connection is opened.
            if ( VolumeId <= 0 )
            {
                CPISGeneral.ErrorLog_MT ( 3,
                                          -6001,
                                          "DeleteVolumeReplica_MT",
                                          "Invalid VolumeId specified.",
                                          false, null );
                message = "DeleteVolumeReplica_MT : Invalid VolumeId : " + VolumeId + " specified.";
                throw new JPISException ( -6001, message );
            }

            if ( ReplicaSite <= 0 )
            {
                CPISGeneral.ErrorLog_MT ( 3,
                                          -6001,
                                          "DeleteVolumeReplica_MT",
                                          "Invalid ReplicaSite specified.",
                                          false, null );
                message = "DeleteVolumeReplica_MT : Invalid ReplicaSite: " + ReplicaSite + " specified.";
                throw new JPISException ( -6001, message );
            }

            // With IsJNDI set, the connection always comes from the image server settings and both
            // JtsCon and JtsAddress are ignored.
            if ( CImageServer.IsJNDI )
            {
                try
                {
                    JtsIsrvr = new JtsImgSrvr ( ISEncoding );
                    JtsIsrvr.NGOConnectToServer ( CImageServer.ISProviderURL,
                                      CImageServer.ISJndiContextFactory,
                                      CImageServer.ISLookupBean,
                                      CImageServer.ISUrlPackagePrefix,
                                      CImageServer.ISPartitionName );
                    // JtsCloseConFlag marks a connection this method opened and so must close on
                    // every exit; a caller's connection is left open.
                    JtsCloseConFlag = true;
                }
                catch ( JtsException JtsExcep )
                {
                    // Cleared so no later path tries to close a connection that never opened; the
                    // flag is still false here anyway.
                    JtsIsrvr = null;
                    int     JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT ( 5,
                                              JtsCode,
                                              "DeleteVolumeReplica_MT/NGOConnectToServer",
                                              JtsExcep.errorMsg,
                                              false, null, JtsExcep );
                    message = "DeleteVolumeReplica_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                    throw new JPISException ( JtsCode, message );
                }
            }
            else
            {
                if ( JtsCon == null )
                {
                    try
                    {
                        JtsIsrvr = new JtsImgSrvr ( ISEncoding );
                        JtsIsrvr.NGOConnectToServer ( JtsAddress, PortId, 0 );
                        JtsCloseConFlag = true;
                    }
                    catch ( JtsException JtsExcep )
                    {
                        JtsIsrvr = null;
                        int     JtsCode = JtsExcep.getErrorCode();
                        CPISGeneral.ErrorLog_MT ( 5,
                                                  JtsCode,
                                                  "DeleteVolumeReplica_MT/NGOConnectToServer",
                                                  JtsExcep.errorMsg,
                                                  false, null, JtsExcep );
                        message = "DeleteVolumeReplica_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                        throw new JPISException ( JtsCode, message );
                    }
                }
                else
                {
                    // Wraps the caller's connection; JtsCloseConFlag stays false so the caller
                    // keeps ownership and it is never closed here.
                    JtsIsrvr = new JtsImgSrvr ( JtsCon, ISEncoding );
                }
            }
            JPDBInteger     oSQLStat = new JPDBInteger();
            JPDBInteger     oNoOfBlocks = new JPDBInteger();
            JPDBISIdPath    oISIdPath = new JPDBISIdPath();
            JPDBString      oRemoteSiteAdd = new JPDBString();
            JPDBShort       oPortId = new JPDBShort();
            Vector vVolBlkList = new Vector();
            try
            {
                // Fills the block count, the remote site address and port, and vVolBlkList with
                // one JPDBISIdPath per block to delete.
                JtsIsrvr.NGOISGetDeleteVolumeReplicaInfo ( cabinetName,
                                                           VolumeId,
                                                           ReplicaSite,
                                                           oNoOfBlocks,
                                                           oRemoteSiteAdd,
                                                           oPortId,
                                                           oSQLStat,
                                                           vVolBlkList );
                // A nonzero status is a server side error; the connection is closed before
                // throwing because the outer JPISException handler rethrows without closing.
                if ( oSQLStat.value != 0 )
                {
                    CPISGeneral.ErrorLog_MT ( 2, oSQLStat.value,
                                              "DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo",
                                              oSQLStat.errorMsg,
                                              false,
                                              null );
                    message = "DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo: " + oSQLStat.errorMsg;
                    // Each throw path closes an owned connection itself, since the outer
                    // JPISException handler only rethrows.
                    if ( JtsCloseConFlag )
                    {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException ( oSQLStat.value, message );
                }
            }
            catch ( JtsException Excep )
            {
                int  JtsCode = Excep.getErrorCode();
                message = "DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo: " + Excep.errorMsg;
                CPISGeneral.ErrorLog_MT ( 5, JtsCode,
                                          "DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo",message,
                                          false,
                                          null,
                                          Excep );
                if ( JtsCloseConFlag )
                {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException ( JtsCode, message );
            }

            // The count and the vector must agree, because the loop reads exactly oNoOfBlocks
            // elements with nextElement; a shorter vector would otherwise fail partway after some
            // blocks were already deleted.
            if ( oNoOfBlocks.value != vVolBlkList.size() )
            {
                message = "DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo: Invalid Vector returned by Transaction Server";
                CPISGeneral.ErrorLog_MT ( 5, -6002,
                                          "DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo",
                                          message,
                                          false,
                                          null );
                if ( JtsCloseConFlag )
                {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException ( -6002, message );
            }

            Enumeration         BlkList = vVolBlkList.elements();
            // These three outputs are reused for every block; each NGOISDeleteVolBlock call fills
            // them before they are passed to the remote delete for the same block.
            JPDBString          Version = new JPDBString();
            JPDBShort           OldVolumeId = new JPDBShort();
            JPDBShort           DiskId = new JPDBShort();

            // A count of zero skips the loop and the method only closes an owned connection and
            // returns.
            for ( i = 0; i < oNoOfBlocks.value  ; i++ )
            {
                oISIdPath = ( JPDBISIdPath ) BlkList.nextElement();
                // A fresh status object per block keeps a nonzero status from an earlier call from
                // being read as the result of this one.
                oSQLStat = new JPDBInteger();
                try
                {
                    // The block is removed on the transaction server first; its Version, DiskId
                    // and OldVolumeId outputs are needed to locate the block at the remote site.
                    JtsIsrvr.NGOISDeleteVolBlock ( cabinetName,
                                                   VolumeId,
                                                   ReplicaSite,
                                                   oISIdPath.m_nId,
                                                   Version,
                                                   DiskId,
                                                   OldVolumeId,
                                                   oSQLStat );
                    if ( oSQLStat.value != 0 )
                    {
                        CPISGeneral.ErrorLog_MT ( 2, oSQLStat.value,
                                                  "DeleteVolumeReplica_MT/NGOISDeleteVolBlock",
                                                  oSQLStat.errorMsg,
                                                  false,
                                                  null );
                        message = "DeleteVolumeReplica_MT/NGOISDeleteVolBlock: " + oSQLStat.errorMsg;
                        if ( JtsCloseConFlag )
                        {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException ( oSQLStat.value, message );
                    }
                }
                catch ( JtsException Excep )
                {
                    int  JtsCode = Excep.getErrorCode();
                    message = "DeleteVolumeReplica_MT/NGOISDeleteVolBlock : " + Excep.errorMsg;
                    CPISGeneral.ErrorLog_MT ( 5, JtsCode, "DeleteVolumeReplica_MT/NGOISDeleteVolBlock",
                                              message,
                                              false,
                                              null,
                                              Excep );
                    if ( JtsCloseConFlag )
                    {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException ( JtsCode, message );
                }

                // A failure at the remote site is only logged; the loop goes on with the next block.
                try
                {
                    // The remote delete runs only after the server side delete of the same block
                    // succeeded, so a remote failure leaves an orphan block at the replica site
                    // rather than a dangling record.
                    CPISIOInterface.ISDeleteRemoteVolBlock_MT (
                        VolumeId,
                        ReplicaSite,
                        oRemoteSiteAdd.value,
                        oPortId.value,
                        oISIdPath.m_strPath,
                        oISIdPath.m_nId,
                        OldVolumeId.value,
                        DiskId.value,
                        Version.value );
                }
                catch ( JPISException ISExcep )
                {
                    CPISGeneral.ErrorLog_MT ( 1, ISExcep.m_nError, "DeleteVolumeReplica_MT",
                                              "ISDeleteRemoteVolBlock failed for VolBlockId = " + oISIdPath.m_nId +
                                              " " + ISExcep.m_strMsg, false,
                                              null,
                                              ISExcep );
                }
            }

            // The loop only ends with i equal to the count, since every failure inside it throws,
            // so this check does not fire after a normal run.
            if ( i != oNoOfBlocks.value )
            {
                CPISGeneral.ErrorLog_MT ( 3, -6006,
                                          "DeleteVolumeReplica_MT",
                                          "Volume Replica not deleted completely",
                                          false,
                                          null );
                message = "DeleteVolumeReplica_MT: Volume Replica not deleted completely";
                if ( JtsCloseConFlag )
                {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException ( -6006, message );
            }

            // Normal exit: close only a connection this method opened.
            if ( JtsCloseConFlag )
            {
                JtsIsrvr.NGOCloseConnection();
            }
            return;
        }
        catch ( JPISException ISExcep )
        {
            // Already logged and the connection already closed; pass it on unchanged.
            throw ISExcep;
        }
        catch ( Exception e )
        {
            // Any other exception, such as a ClassCastException from a vector element that is not
            // a JPDBISIdPath, is mapped to code -1000.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT ( -1000, JtsCode,
                                      "DeleteVolumeReplica_MT/Exception",
                                      e.getMessage(), false, null, e );
            message = "DeleteVolumeReplica_MT/Exception : " + e.getMessage();
            // This path is reached from inside the main block, so an owned connection is still
            // open and must be closed here.
            if ( JtsCloseConFlag )
            {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException ( JtsCode, message );
        }
        catch ( Error er )
        {
            // Errors are also turned into a JPISException with code -1000 so callers see one
            // exception type.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT ( -1000, JtsCode,
                                      "DeleteVolumeReplica_MT/Error",
                                      er.getMessage(), false, null, er );
            message = "DeleteVolumeReplica_MT/Error : " + er.getMessage();
            if ( JtsCloseConFlag )
            {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException ( JtsCode, message );
        }
    }
}
