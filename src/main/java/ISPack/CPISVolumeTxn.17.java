package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISDoc;
import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Volume transactions against the Transaction Server: deleting a whole volume block by block, and
 * creating a new block in a volume.
 */
public class CPISVolumeTxn implements JPISConstants, JPISErrors
{
    /**
     * Deletes a volume: it reads the volume's block list, deletes each block's record and then its
     * stored data, and finally deletes the volume record. The connection comes from JNDI, from the
     * given JtsCon, or from a new socket to strJtsAddress:nPortId. It closes only a connection it
     * opened itself.
     */
    public static void DeleteVolume_MT(JtsConnection JtsCon,
                                String strJtsAddress,
                                short nPortId,
                                String strCabinetName,
                                short nVolumeId )  throws JPISException
    {
        // Declared outside the loop so the block count can be checked again after the loop ends.
        int i = 0;

        JtsImgSrvr      JtsIsrvr = null;
        // Set only once this method has opened its own connection. Every exit path checks it, so a
        // connection passed in by the caller is never closed here.
        boolean         JtsCloseConFlag = false;
        String          message = null;
        String ISEncoding = CImageServer.ISEncoding;
    
        try
        {
            // Validation comes before any connection is made. A null JtsCon is accepted only when
            // an address is given to open a fresh socket.
            if(JtsCon == null && strJtsAddress == null)
            {
                CPISGeneral.ErrorLog_MT ( 3, 
                                                -6001, 
                                                "DeleteVolume_MT", 
                                                "Invalid Socket Handle or Connection parameters to connect to Transaction Server." ,
                                                false, null );
  
                message = "DeleteVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            else if(nPortId < 0 || nPortId > 65535 )
            {
                CPISGeneral.ErrorLog_MT ( 3, 
                                                -6001, 
                                                "DeleteVolume_MT", 
                                                "Invalid PortId specified for Transaction Server." ,
                                                 false, null);

                message = "DeleteVolume_MT: Invalid PortId : " + nPortId + " specified for Transaction Server.";
                throw new JPISException(-6001, message);
            }
            else if ( strCabinetName == null )
            {
                CPISGeneral.ErrorLog_MT ( 3, 
                                                -6001, 
                                                "DeleteVolume_MT", 
                                                "Invalid cabinet name specified." , 
                                                false, null);
  
                message = "DeleteVolume_MT : Invalid Cabinet Name : " + strCabinetName + " specified.";
                throw new JPISException(-6001, message);
            }
            else if (nVolumeId <= 0 )
            {
                CPISGeneral.ErrorLog_MT ( 3, 
                                                -6001, 
                                                "DeleteVolume_MT", 
                                                "Invalid VolumeId specified." , 
                                                false, null);
  
                message = "DeleteVolume_MT : Invalid VolumeId : " + nVolumeId + " specified.";
                throw new JPISException(-6001, message);
            }

            // JNDI mode ignores both JtsCon and strJtsAddress/nPortId. It always opens its own
            // connection from the CImageServer settings.
            if(CImageServer.IsJNDI)
            {
                try
                {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName );
                    JtsCloseConFlag = true;
                }
                catch(JtsException JtsExcep)
                {
                    // Cleared so that no exit path can close a server object whose connect failed.
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    
                    
                    CPISGeneral.ErrorLog_MT (5, 
                                                JtsCode, 
                                                "DeleteVolume_MT/NGOConnectToServer", 
                                                JtsExcep.errorMsg, 
                                                false, null, JtsExcep);
  
                    message = "DeleteVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            }
            else
            {
                // When a connection is supplied, the server object wraps it and JtsCloseConFlag
                // stays false, so the caller keeps ownership.
                if ( JtsCon == null )
                {
                    try
                    {
                        JtsIsrvr = new JtsImgSrvr(ISEncoding);
                        // The third argument is passed as 0 here, the same as in
                        // CreateVolBlock_MT.
                        JtsIsrvr.NGOConnectToServer ( strJtsAddress, nPortId, 0 );
                        JtsCloseConFlag = true;
                    }
                    catch(JtsException JtsExcep)
                    {
                        JtsIsrvr = null;
                        int JtsCode = JtsExcep.getErrorCode();
                        
                        CPISGeneral.ErrorLog_MT (5, 
                                                    JtsCode, 
                                                    "DeleteVolume_MT/NGOConnectToServer", 
                                                    JtsExcep.errorMsg, 
                                                    false, null, JtsExcep);
                        
                        message = "DeleteVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                        throw new JPISException(JtsCode, message);
                    }
                }
                else
                    JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
            }
            
            // Output holders filled by the server calls. A value other than 0 in oSQLStat.value
            // means the call failed on the server side, even if no JtsException was thrown.
            JPDBInteger oSQLStat = new JPDBInteger();
            JPDBString  oSiteAdd = new JPDBString();
            JPDBShort oHomeSite = new JPDBShort();
            JPDBShort oPortId = new JPDBShort();
            JPDBInteger oNoOfBlocks = new JPDBInteger();
            JPDBISIdPath oISIdPath = new JPDBISIdPath();
            Vector vVolBlkList = new Vector();
            JPDBShort oSMSType = new JPDBShort();
            // Empty document array handed to every block-data delete below.
            JPDBISDoc[] arrISDoc = new JPDBISDoc[0];

            try {
                // Fills the home site, site address, port, block count, block list and storage
                // type that the later per-block deletes need.
                JtsIsrvr.NGOISGetDeleteVolumeInfo(strCabinetName, nVolumeId, oHomeSite, oSiteAdd, oPortId,
                        oNoOfBlocks, oSQLStat, vVolBlkList, oSMSType);
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "DeleteVolume_MT/NGOISGetDeleteVolumeInfo",
                            oSQLStat.errorMsg, false, null);

                    message = "DeleteVolume_MT/NGOISGetDeleteVolumeInfo: " + oSQLStat.errorMsg;
                    // The connection is closed before the throw because this method opened it. The
                    // outer catch (Exception) below then catches this JPISException too. It logs
                    // it again, calls close a second time, and rethrows it with code -1000.
                    if (JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();
                    throw new JPISException(oSQLStat.value, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();

                message = "DeleteVolume_MT/NGOISGetDeleteVolumeInfo: " + Excep.errorMsg;

                CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteVolume_MT/NGOISGetDeleteVolumeInfo", message,
                        false, null, Excep);
                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();
                throw new JPISException(JtsCode, message);
            }
            // The count the server reports must match the vector it returns. The loop below calls
            // nextElement() exactly oNoOfBlocks times, so a shorter vector would make it run past
            // the end. The whole delete is abandoned before anything is removed.
            if(oNoOfBlocks.value != vVolBlkList.size())
            {
                message = "DeleteVolume_MT/NGOISGetDeleteVolumeInfo: Invalid Vector returned by Transaction Server";
                CPISGeneral.ErrorLog_MT ( 5, -6002, "DeleteVolume_MT/NGOISGetDeleteVolumeInfo", message, false, null);
  
                if(JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();
            
                throw new JPISException(-6002, message);
            }
            
            // Per-block output holders are made once and reused. Each NGOISDeleteVolBlock call
            // overwrites Version, DiskId and OldVolumeId before they are passed on to the storage
            // delete for that same block.
            Enumeration BlkList = vVolBlkList.elements();
            JPDBString Version = new JPDBString();
            JPDBShort DiskId = new JPDBShort();
            JPDBShort OldVolumeId = new JPDBShort();

            JPDBString siteName = new JPDBString();
            JPDBShort homeSite = new JPDBShort();
            JPDBString volumeName = new JPDBString();
            JPDBShort volBlockSize = new JPDBShort();
            JPDBChar repType = new JPDBChar();
            JPDBString volBlockPath = new JPDBString();
            JPDBChar volEncrFlag = new JPDBChar();
            JPDBString encrKey = new JPDBString();
            JPDBString passwordAlgorithm = new JPDBString();
            JPDBString oEncrServiceClass = new JPDBString();
            JPDBString oneDocumentPerPNFileFlag = new JPDBString();
            JPDBString oneFormat= new JPDBString();
            // Called only to fill oneDocumentPerPNFileFlag, which the storage delete needs. Its
            // oSQLStat result is not checked here, and oSQLStat is replaced at the top of each
            // loop pass.
            JtsIsrvr.NGOISGetVolumeAttributes( strCabinetName, nVolumeId, homeSite,siteName, volumeName, volBlockSize,  repType, volBlockPath, oSQLStat, volEncrFlag,  passwordAlgorithm,encrKey,oneDocumentPerPNFileFlag, oEncrServiceClass, oneFormat);
            
            // Each pass handles one block: first its Transaction Server record, then its stored
            // data. If a record delete fails, the loop stops. Blocks already handled stay deleted
            // and the volume record is kept.
            for(i=0 ; i < oNoOfBlocks.value ; i++)
            {
                oISIdPath = (JPDBISIdPath)BlkList.nextElement();
                // A fresh status holder for each block, so an earlier block's status cannot leak
                // into this block's check.
                oSQLStat = new JPDBInteger();
                
                try
                {
                    // Uses the home site from NGOISGetDeleteVolumeInfo, not from
                    // NGOISGetVolumeAttributes. It also fills Version, DiskId and OldVolumeId for
                    // the storage call below.
                    JtsIsrvr.NGOISDeleteVolBlock ( strCabinetName, 
                                                    nVolumeId, 
                                                    oHomeSite.value, 
                                                    oISIdPath.m_nId, 
                                                    Version, 
                                                    DiskId, 
                                                    OldVolumeId, 
                                                    oSQLStat);
                    if (oSQLStat.value != 0)
                    {
                        CPISGeneral.ErrorLog_MT( 2, 
                                                    oSQLStat.value, 
                                                    "DeleteVolume_MT/NGOISDeleteVolBlock", 
                                                    oSQLStat.errorMsg , 
                                                    false, null);
  
                        message = "DeleteVolume_MT/NGOISDeleteVolBlock: " + oSQLStat.errorMsg;
                        
                        if (JtsCloseConFlag)
                            JtsIsrvr.NGOCloseConnection();
                        
                        throw new JPISException(oSQLStat.value, message);
                    }
                }
                catch(JtsException Excep)
                {
                    int JtsCode = Excep.getErrorCode();
                
                    message = "DeleteVolume_MT/NGOISDeleteVolBlock : " + Excep.errorMsg;

                    CPISGeneral.ErrorLog_MT( 5, 
                                                JtsCode, 
                                                "DeleteVolume_MT/NGOISDeleteVolBlock", 
                                                message, 
                                                false, null, Excep);
                        
                    if (JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();

                    throw new JPISException(JtsCode, message);
                }
                
                // Runs only after the server has accepted the record delete for this block. That
                // order means a storage failure here leaves orphaned data, but never a record that
                // points to data already gone.
                try
                {
                    // Remove the block's data from storage; a failure here is only logged
                    CPISIOInterface.ISDeleteVolBlock_MT( nVolumeId, 
                                                            oHomeSite.value,
                                                            oISIdPath.m_nId,
                                                            oISIdPath.m_strPath,
                                                            oSiteAdd.value,
                                                            oPortId.value, 
                                                            OldVolumeId.value, 
                                                            DiskId.value,
                                                            Version.value, strCabinetName, oSMSType.value, JtsIsrvr, arrISDoc, oneDocumentPerPNFileFlag);
                }
                catch(JPISException ISExcep)
                {
                    // Logged at level 1 and then swallowed, so the loop goes on with the next
                    // block and the volume can still be deleted.
                    CPISGeneral.ErrorLog_MT ( 1, ISExcep.m_nError, "DeleteVolume_MT", "ISDeleteVolBlock failed for VolBlockId = " + oISIdPath.m_nId + " " + ISExcep.m_strMsg, false, null, ISExcep);
                }
            }

            // This check is made before the volume record is deleted, so the volume is removed
            // only after every block has gone through the loop.
            if(i != oNoOfBlocks.value)
            {
                CPISGeneral.ErrorLog_MT( 3, 
                                                    -6005, 
                                                    "DeleteVolume_MT", 
                                                    "Volume not deleted completely" , 
                                                    false, null);
  
                message = "DeleteVolume_MT: Volume not deleted completely";

                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();

                throw new JPISException(-6006, message);
            }

            // A fresh status holder, so a status left over from the last block delete cannot be
            // read as the result of the volume delete.
            oSQLStat = new JPDBInteger();

            try
            {
                // The volume record itself is deleted last, after all of its blocks.
                JtsIsrvr.NGOISDeleteVolume ( strCabinetName, 
                                             nVolumeId,
                                             oSQLStat);

                if (oSQLStat.value != 0)
                {
                    CPISGeneral.ErrorLog_MT( 2, 
                                                oSQLStat.value, 
                                                "DeleteVolume_MT/NGOISDeleteVolume", 
                                                oSQLStat.errorMsg , 
                                                false, null);

                    message = "DeleteVolume_MT/NGOISDeleteVolume: " + oSQLStat.errorMsg;
                        
                    if (JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();
                    
                    throw new JPISException(oSQLStat.value, message);
                }
            }
            catch(JtsException Excep)
            {
                int JtsCode = Excep.getErrorCode();
                
                message = "DeleteVolume_MT/NGOISDeleteVolume : " + Excep.errorMsg;
                
                CPISGeneral.ErrorLog_MT( 5, 
                                            JtsCode, 
                                            "DeleteVolume_MT/NGOISDeleteVolume", 
                                            message, 
                                            false, null, Excep);

                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();

                throw new JPISException(JtsCode, message);
            }

            // Normal exit. The connection is closed only when this method opened it.
            if(JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();
        }
        catch ( Exception e )
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT ( -1000, JtsCode, "DeleteVolume_MT/Exception", e.getMessage(), false, null, e);
            message = "DeleteVolume_MT/Exception : " + e.getMessage();

            // May call close on a connection that an inner path has already closed.
            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();

            throw new JPISException(JtsCode, message);
        }
        catch ( Error er )
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT ( -1000, JtsCode, "DeleteVolume_MT/Error", er.getMessage(), false, null, er);
            message = "DeleteVolume_MT/Error : " + er.getMessage();

            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();

            throw new JPISException(JtsCode, message);
        }
    }


    // Connects to the Transaction Server unless a connection is given, then creates a new
    // block in the volume.
    public static void CreateVolBlock_MT(String strJtsAddress,
                                short nPortId,
                                String strCabinetName,
                                short nVolumeId,
                                short nSiteId,
                              JtsConnection JtsCon)  throws JPISException
    {
        JtsImgSrvr      JtsIsrvr = null;
        // True only after this method opens a connection. A JtsCon passed in by the caller is
        // never closed here.
        boolean         JtsCloseConFlag = false;
        String          message = null;
        String ISEncoding = CImageServer.ISEncoding;
        // Created before the try so that the connect-failure debug logs can print it. The id of
        // the new block is written into it, but it is not returned to the caller.
        JPDBInteger         oNewBlockId = new JPDBInteger();
        try
        {
            if(JtsCon == null && strJtsAddress == null)
            {
                // The debug log runs only when it is enabled, and it is written before the error
                // log and the throw. It records the connection and volume details that were
                // rejected.
                if ( CImageServer.IsDebugLogEnabled )
                {
                    CImageServer.writeImageServerDebugLog(strCabinetName, "Connection_Details: <JtsAddress> " + strJtsAddress + " </JtsAddress> <PortId> " + nPortId + " </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" + nVolumeId + "</VolumeId> <SiteId>" + nSiteId + "</SiteId>");
                }

                CPISGeneral.ErrorLog_MT ( 3, 
                                                -6001, 
                                                "CreateVolBlock_MT", 
                                                "Invalid Socket Handle or Connection parameters to connect to Transaction Server." ,
                                                false, null );

  
                message = "CreateVolBlock_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            else if(nPortId < 0 || nPortId > 65535 )
            {
                if ( CImageServer.IsDebugLogEnabled )
                {
                    CImageServer.writeImageServerDebugLog(strCabinetName, "Connection_Details: <JtsAddress> " + strJtsAddress + " </JtsAddress> <PortId> " + nPortId + " </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" + nVolumeId + "</VolumeId> <SiteId>" + nSiteId + "</SiteId>");
                }

                CPISGeneral.ErrorLog_MT ( 3, 
                                                -6001, 
                                                "CreateVolBlock_MT", 
                                                "Invalid PortId specified for Transaction Server." ,
                                                 false, null);
                
                message = "CreateVolBlock_MT: Invalid PortId : " + nPortId + " specified for Transaction Server.";
                throw new JPISException(-6001, message);
            }
            else if ( strCabinetName == null )
            {
                if ( CImageServer.IsDebugLogEnabled )
                {
                    CImageServer.writeImageServerDebugLog(strCabinetName, "Connection_Details: <JtsAddress> " + strJtsAddress + " </JtsAddress> <PortId> " + nPortId + " </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" + nVolumeId + "</VolumeId> <SiteId>" + nSiteId + "</SiteId>");
                }
                
                CPISGeneral.ErrorLog_MT ( 3, 
                                                -6001, 
                                                "CreateVolBlock_MT", 
                                                "Invalid cabinet name specified." , 
                                                false, null);
  
                message = "CreateVolBlock_MT : Invalid Cabinet Name : " + strCabinetName + " specified.";
                throw new JPISException(-6001, message);
            }
            else if (nVolumeId <= 0 )
            {
                
                if ( CImageServer.IsDebugLogEnabled )
                {
                    CImageServer.writeImageServerDebugLog(strCabinetName, "Connection_Details: <JtsAddress> " + strJtsAddress + " </JtsAddress> <PortId> " + nPortId + " </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" + nVolumeId + "</VolumeId> <SiteId>" + nSiteId + "</SiteId>");
                }

                CPISGeneral.ErrorLog_MT ( 3, 
                                                -6001, 
                                                "CreateVolBlock_MT", 
                                                "Invalid VolumeId specified." , 
                                                false, null);
  
                message = "CreateVolBlock_MT : Invalid VolumeId : " + nVolumeId + " specified.";
                throw new JPISException(-6001, message);
            }
            else if (nSiteId <= 0 )
            {
                if ( CImageServer.IsDebugLogEnabled )
                {
                    CImageServer.writeImageServerDebugLog(strCabinetName, "Connection_Details: <JtsAddress> " + strJtsAddress + " </JtsAddress> <PortId> " + nPortId + " </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" + nVolumeId + "</VolumeId> <SiteId>" + nSiteId + "</SiteId>");
                }

                CPISGeneral.ErrorLog_MT ( 3, 
                                                -6001, 
                                                "CreateVolBlock_MT", 
                                                "Invalid SiteId specified." , 
                                                false, null);
  
                message = "CreateVolBlock_MT : Invalid SiteId : " + nSiteId + " specified.";
                throw new JPISException(-6001, message);
            }

            // In JNDI mode the connection settings come from CImageServer, and strJtsAddress,
            // nPortId and JtsCon are ignored.
            if( CImageServer.IsJNDI )
            {
                try
                {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName );
                    JtsCloseConFlag = true;
                }
                catch(JtsException JtsExcep)
                {
                    // Cleared so that no exit path closes a server object that never connected.
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    
                    
                    if ( CImageServer.IsDebugLogEnabled )
                    {
                        CImageServer.writeImageServerDebugLog(strCabinetName, "Connection_Details: <JtsAddress> " + strJtsAddress + " </JtsAddress> <PortId> " + nPortId + " </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" + nVolumeId + "</VolumeId> <SiteId>" + nSiteId + "</SiteId> <oNewBlockId>" + oNewBlockId + "</oNewBlockId>  Cause  : CImageServer.IsJNDI is true -> " + JtsExcep + " Code: " + JtsCode);
                    }

                    CPISGeneral.ErrorLog_MT (5, 
                                            JtsCode, 
                                            "CreateVolBlock_MT/NGOConnectToServer", 
                                            JtsExcep.errorMsg, 
                                            false, null, JtsExcep);
  
                    message = "CreateVolBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            }

            else
            {
                if ( JtsCon == null )
                {
                    try
                    {
                        JtsIsrvr = new JtsImgSrvr(ISEncoding);

                        // The third argument is passed as 0, the same as in DeleteVolume_MT.
                        JtsIsrvr.NGOConnectToServer ( strJtsAddress, nPortId, 0 );

                        JtsCloseConFlag = true;

                    }
                    catch(JtsException JtsExcep)
                    {
                        JtsIsrvr = null;
                        int JtsCode = JtsExcep.getErrorCode();
                        
                        if ( CImageServer.IsDebugLogEnabled )
                        {
                            CImageServer.writeImageServerDebugLog(strCabinetName, "Connection_Details: <JtsAddress> " + strJtsAddress + " </JtsAddress> <PortId> " + nPortId + " </PortId> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details :  <VolumeId>" + nVolumeId + "</VolumeId> <SiteId>" + nSiteId + "</SiteId> <oNewBlockId>" + oNewBlockId + "</oNewBlockId>  Cause  : CImageServer.IsJNDI is false -> " + JtsExcep + " Code: " + JtsCode);
                        }
                    
                        CPISGeneral.ErrorLog_MT (5, 
                                            JtsCode, 
                                            "CreateVolBlock_MT/NGOConnectToServer", 
                                            JtsExcep.errorMsg, 
                                            false, null, JtsExcep);
            
                        message = "CreateVolBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                        throw new JPISException(JtsCode, message);
                    }
                }
                else
                    JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
            }
            
            try {
                // The overload gets a null address and port 0 because the server object is already
                // connected here.
                CPISVolumeTxn.CreateVolBlock_MT(JtsIsrvr, null, (short) 0, strCabinetName, nVolumeId, nSiteId, oNewBlockId);
            } catch (JPISException e) {
                // The connection is closed before the rethrow. The outer catch (Exception) then
                // catches the same exception, logs it, calls close again and rethrows it with code
                // -1000.
                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();

                throw e;
            }

            // Normal exit. The connection is closed only when this method opened it.
            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();

        }
        catch ( Exception e )
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT ( -1000, JtsCode, "CreateVolBlock_MT/Exception", e.getMessage(), false, null, e);
            message = "CreateVolBlock_MT/Exception : " + e.getMessage();

            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();

            throw new JPISException(JtsCode, message);
        }
        catch ( Error er )
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT ( -1000, JtsCode, "CreateVolBlock_MT/Error", er.getMessage(), false, null, er);
            message = "CreateVolBlock_MT/Error : " + er.getMessage();

            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();

            throw new JPISException(JtsCode, message);
        }
    }
}
