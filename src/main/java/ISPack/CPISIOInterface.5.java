package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISFileParams;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverSite;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

//###################################################################
//                  C L A S S     D E F I N I T I O N
//###################################################################

public class CPISIOInterface implements JPISErrors,
                                                    JPISConstants,
                                                    SMSfOpenMode    
{   
    //###############################################################
    //                  F U N C T I O N   D E F I N I T I O N
    //###############################################################
    
    protected static void ISGetRemoteDocInFile( JPISIsIndex IsIndex,
                                                short RemoteSiteId,
                                                String RemoteSiteAdd,
                                                short RemotePortId,
                                                int RemoteVolBlockId,
                                                String RemoteVolBlockPath,
                                                int ReadSize,
                                                int DocOffset,
                                                String FileName,
                                                short OldVolumeId,
                                                short DiskId,
                                                String Version) throws JPISException
    {
        /* Create SMS object*/
        CSMSRqstr hRemoteSMS = new CSMSRqstr( );
        ISConnectToRemoteSMS( hRemoteSMS,RemoteSiteAdd,RemotePortId );
        
        /* Prepare the image file name */
        JPDBString ImgFileName = new JPDBString( );
        // The image file name is built from the volume in IsIndex together with the volume block,
        // site, old volume, disk and version. If this fails, the SMS connection opened above is
        // released before the throw.
        if( !CPISGeneral.BuildImageFileName( IsIndex.m_sVolumeId,RemoteVolBlockId,RemoteSiteId,OldVolumeId,DiskId,Version,ImgFileName ) ) {
            ISDisconnectFromRemoteSMS(hRemoteSMS);
            CPISGeneral.ErrorLog( 3,-6001,"ISGetRemoteDocInFile","Conversion failed while building Image File name" );
            throw CImageServer.oExcep;
        }
        
        JPDBString SMSLabel = new JPDBString( );
        JPDBString SMSFilePath = new JPDBString( );
        
        int Stat;
        // This splits the SMS path into a label and a file path. The image file name is then
        // appended to that path, so the path is expected to end with a separator.
        Stat = CPISGeneral.ProcessSMSPath( RemoteVolBlockPath,SMSLabel,SMSFilePath );
        if( Stat != 0 ) {
            ISDisconnectFromRemoteSMS(hRemoteSMS);
            CPISGeneral.ErrorLog( 3,-6001,"ISGetRemoteDocInFile","Invalid SMS label length" );
            throw CImageServer.oExcep;
        }
        /* Open the Image File on the SMS for reading */
        /* Add image file name to SMS path */
        SMSFilePath.value = SMSFilePath.value.concat( ImgFileName.value );
        
        CSMSFileStruct SMSFile = new CSMSFileStruct( );
        // Every failure path logs through ErrorLog and then throws the shared CImageServer.oExcep
        // instance, so callers cannot tell the causes apart by the exception object.
        SMSFile.SetFileAttributes( SMSFilePath.value, SMSLabel.value, 196610 );
        
        FileOutputStream fwriteStream;
        try {
            // A failure to create the local file leaves the remote connection open, because no
            // disconnect is made on this path.
            fwriteStream = new FileOutputStream( new File(FileName) );
        }catch( IOException e ) {
            CPISGeneral.ErrorLog( 4,-6012,"ISGetRemoteDocInFile","Exception occured while creating the file "+e.getMessage() );
            throw CImageServer.oExcep;
        }
        /* Read data from the remote SMS in chunks */
        while( ReadSize >= 620*1024 ) {
            byte outData[] = new byte[620*1024];

            // Offset and size are set on the shared file struct before every read, so each
            // ReadFile call takes the next chunk in order.
            SMSFile.m_nOffset = DocOffset;
            SMSFile.m_nSize   = 620*1024;
            try {
                int SMSStat = hRemoteSMS.ReadFile( SMSFile,outData );
                if( SMSStat != 0 ) {
                    // The error text is copied before disconnecting, since the disconnect comes
                    // before the log call.
                    String mess = new String( hRemoteSMS.m_errStr );
                    mess+= (" "+SMSFile.m_sFileName);
                    ISDisconnectFromRemoteSMS(hRemoteSMS);
                    CPISGeneral.ErrorLog( 1,SMSStat, "ISGetRemoteDocInFile/ReadFile", mess);
                    // The local file is closed before the throw so the handle is released. The
                    // partly written file stays on disk.
                    fwriteStream.close( ); 
                    throw CImageServer.oExcep;
                }
            }catch( OutOfMemoryError ISExcep ) {
                 ISDisconnectFromRemoteSMS(hRemoteSMS);
                 CPISGeneral.ErrorLog( 3,-6018,"ISGetRemoteDocInFile","Not enough memory available while reading doc from RemoteSite" );
                throw CImageServer.oExcep;
            }catch( IOException e ) {
                CPISGeneral.ErrorLog( 4,-6012,"ISGetRemoteDocInFile","Exception occured while writing to the file "+e.getMessage() );
                throw CImageServer.oExcep;
            }
            /* Write the data read from remote SMS onto local disk */
            try {
                // The whole buffer is written, so the chunk length always equals the size that was
                // requested from the SMS.
                fwriteStream.write( outData,0, Array.getLength(outData));
                fwriteStream.flush(); 
                        
                // The offset and remaining size advance only after the write succeeds, which keeps
                // the remote position and the local file length in step.
                DocOffset += 620*1024;
                ReadSize -= 620*1024;
            }catch( IOException ISExcep ) {
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                CPISGeneral.ErrorLog( 4,-6012,"ISGetRemoteDocInFile","Exception occured while writing to the file " + ISExcep.getMessage() );
                throw CImageServer.oExcep;
            }catch( OutOfMemoryError ISExcep ) {
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                CPISGeneral.ErrorLog( 3,-6018,"ISGetRemoteDocInFile","Not enough memory available while preparing doc on local disk" );
                throw CImageServer.oExcep;
            }
        }
        
        // Only a non-empty remainder is read here. When ReadSize is an exact multiple of the chunk
        // size, or zero or negative from the start, this branch is skipped and the else branch
        // just closes the file.
        if( ReadSize > 0 && ReadSize < 620*1024 ) {
            byte outData[] = new byte[ReadSize];

            SMSFile.m_nOffset = DocOffset;
            SMSFile.m_nSize   = ReadSize;

            try {
            int SMSStat = hRemoteSMS.ReadFile( SMSFile,outData );
                if( SMSStat != 0 ) {
                    String mess = new String( hRemoteSMS.m_errStr );
                    mess += (" "+SMSFile.m_sFileName);
                    ISDisconnectFromRemoteSMS(hRemoteSMS);
                    CPISGeneral.ErrorLog( 1,SMSStat, "ISGetRemoteDocInFile/ReadFile", mess );
                    fwriteStream.close( ); 
                    throw CImageServer.oExcep;
                }
            }catch( OutOfMemoryError ISExcep ) {
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                CPISGeneral.ErrorLog( 3,-6018,"ISGetRemoteDocInFile","Not enough memory available while reading last chunk from SMS" );
                throw CImageServer.oExcep;
            }catch( IOException e ) {
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                CPISGeneral.ErrorLog( 4,-6012,"ISGetRemoteDocInFile","Exception occured while closing the file "+e.getMessage() );
                throw CImageServer.oExcep;
            }
            
            /* Write the data read from remote SMS onto local disk */
            try {
                fwriteStream.write( outData,0, Array.getLength(outData));
                fwriteStream.flush(); 
                fwriteStream.close( ); 
            }catch( IOException ISExcep ) {
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                CPISGeneral.ErrorLog( 4,-6012,"ISGetRemoteDocInFile","Exception occured while writing to the file " + ISExcep.getMessage() );
                throw CImageServer.oExcep;
            }catch( OutOfMemoryError ISExcep ) {
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                CPISGeneral.ErrorLog( 3,-6018,"ISGetRemoteDocInFile","Not enough memory available while preparing doc on local disk" );
                throw CImageServer.oExcep;
            }
        } else {
            /* No last partial chunk: the local file still has to be closed */
            try {
                fwriteStream.close( );
            }catch( IOException e ) {
                // closing failed; the data was already flushed
            }
        }
        /* Disconnect from the remote site */
        ISDisconnectFromRemoteSMS(hRemoteSMS);
    }
    //******************************************************************
    
    
    protected static void ISGetSMSLabels( short SiteId,String SiteAddress,
                                           short PortId,
                                           JPDBShort NoOfVol,
                                           Vector VolList ) throws JPISException
    {
        /* Create SMS object*/
        CSMSRqstr hRemoteSMS = new CSMSRqstr( );

        /* Local site: read the volume list from the local SMS */
        if( CImageServer.oClientSite.getClientSite() == SiteId ) {
            int SMSStat = CImageServer.hSMS.GetVolumeList( NoOfVol,VolList );
            if( SMSStat != 0 ) {
                CPISGeneral.ErrorLog( 1,SMSStat, "ISGetSMSLabels/GetVolumeList", CImageServer.hSMS.m_errStr );
                throw CImageServer.oExcep;
            }
            return;
        }

        /* Request for a connection to remote site */
        ISConnectToRemoteSMS( hRemoteSMS,SiteAddress,PortId );

        // NoOfVol and VolList are filled in by the SMS call. On failure the connection is closed
        // before the exception is thrown.
        int SMSStat = hRemoteSMS.GetVolumeList( NoOfVol,VolList );
        if( SMSStat != 0 ) {
            String mess = new String( hRemoteSMS.m_errStr );
            ISDisconnectFromRemoteSMS( hRemoteSMS );
            CPISGeneral.ErrorLog( 1,SMSStat, "ISGetSMSLabels/GetVolumeList", mess );
            throw CImageServer.oExcep;
        }

        ISDisconnectFromRemoteSMS( hRemoteSMS );
    }
    
    protected static void ISRecoverSite( short SiteId, String SiteAddress, short PortId, JPISRecoverSite SiteInfo ) throws JPISException
    {
        JPDBString FileName = new JPDBString();
        try{
            // The site id is converted to base-36 text to form the recovery file name
            // "Site<id>.Reg".
            CPISGeneral.ConvertTo36( SiteId, FileName );
        }catch( ArrayIndexOutOfBoundsException e ){
            CPISGeneral.ErrorLog( 3,-6001,"ISRecoverSite/ConvertTo36","Index out of range during parameter conversion for Image File" );
            throw CImageServer.oExcep;
        }
        String recFileName = new String( "Site" + FileName.value + ".Reg" );
        
        CSMSRqstr hRemoteSMS = new CSMSRqstr();
        ISConnectToRemoteSMS( hRemoteSMS, SiteAddress, PortId );
    
        JPDBInteger RetVal = new JPDBInteger();
        byte[] outData = hRemoteSMS.GetSiterecoveryInfo( recFileName, RetVal );
        if( RetVal.value != 0 ){
            String mess = new String( hRemoteSMS.m_errStr );
            // A return value of 2 gets a clearer message about the site not being found, in place
            // of the SMS error text.
            if( RetVal.value == 2 )
                mess = new String( "Unable to locate the specified Site on SMS Server." );
            ISDisconnectFromRemoteSMS( hRemoteSMS );
            CPISGeneral.ErrorLog( 1,RetVal.value, "ISRecoverSite/GetSiterecoveryInfo", mess);
            throw CImageServer.oExcep;
        }
        
        try {
            // SiteInfo is filled from the raw recovery bytes returned by the remote SMS.
            CPISGeneral.ConvertByteArrayToSiteInfo( outData, SiteInfo );
        }catch( IOException e ) {
            String mess = new String( hRemoteSMS.m_errStr );
            ISDisconnectFromRemoteSMS( hRemoteSMS );
            CPISGeneral.ErrorLog( 3,-6012,"ISRecoverSite/ConvertByteArrayToSiteInfo","Exception occured in preparing Site info "+e.getMessage() );
            throw CImageServer.oExcep;
        }
        
        ISDisconnectFromRemoteSMS( hRemoteSMS );
    }
    
    protected static void ISRecoverVolBlock( String VolBlkFileName, JPISRecoverVolBlock VolBlkInfo,
                JPISFileParams Param, JPDBString Label, JPDBString Path  ) throws JPISException
    {
        /*
         *  Read the VB header from the local SMS and retrieve the VB info
         */
        String Version = "";
        JPDBString SMSLabel = new JPDBString();
        JPDBString SMSFilePath = new JPDBString();
        
        int Stat;
        Stat = CPISGeneral.ProcessSMSPath( VolBlkFileName,SMSLabel,SMSFilePath );
        if( Stat != 0 ) {
            CPISGeneral.ErrorLog( 3,-6001,"ISRecoverVolBlock","Invalid SMS label length" );
            throw CImageServer.oExcep;
        }
        
        // An empty label means the path was not in the SMS:<LABEL> form, so the block header
        // cannot be located.
        if( SMSLabel.value.length() <= 0 ) {
            CPISGeneral.ErrorLog( 3,-6001,"ISRecoverVolBlock","Invalid Volume Block File Path. \r\n"
                                  +"FilePath Format is \"SMS:<LABEL>"
                                  +"\\PN00V0VB.SSS\" \r\n"
                                  +"Where, \r\n"
                                  +"\t00V -> Volume \r\n"
                                  +"\t0VB -> VolumeBlock \r\n"
                                  +"\tSSS -> Site" );
            throw CImageServer.oExcep;
            
        }
        
        JPDBString SMSPath = new JPDBString();
        
        try{
            // Only a trailing backslash is stripped. If the path does not end in a backslash,
            // SMSPath stays at its default value. An empty path throws
            // StringIndexOutOfBoundsException, which is reported as an invalid path.
            if( SMSFilePath.value.charAt( SMSFilePath.value.length()-1 ) == '\\') {
                char[] chArr = SMSFilePath.value.toCharArray();
                SMSPath.value = new String( chArr,0,SMSFilePath.value.length()-1 );
            }
        }catch( StringIndexOutOfBoundsException e ) {
            CImageServer.writeErrorLog( "","",e );
            CPISGeneral.ErrorLog( 3,-6001,"ISRecoverVolBlock","Invalid Volume Block File Path. \r\n"
                                  +"FilePath Format is \"SMS:<LABEL>"
                                  +"\\PN00V0VB.SSS\" \r\n"
                                  +"Where, \r\n"
                                  +"\t00V -> Volume \r\n"
                                  +"\t0VB -> VolumeBlock \r\n"
                                  +"\tSSS -> Site" );
            throw CImageServer.oExcep;
        }
        
        CSMSFileStruct SMSFile = new CSMSFileStruct();
        // Only the first 438 bytes of the header are read, which is enough for both layouts and
        // for the 5-byte marker at offset 433.
        SMSFile.SetAllAttributes( SMSPath.value, SMSLabel.value, 196609, 0, 438 );
        
        JPDBInteger lFileSize = new JPDBInteger();
        
        byte[] tempOutData = new byte[438];
        
        int SMSStat = CImageServer.hSMS.GetFileSize( SMSFile, lFileSize );
        if( SMSStat != 0 ){
            CPISGeneral.ErrorLog( 1,SMSStat, "ISRecoverVolBlock/GetFileSize", CImageServer.hSMS.m_errStr );
            throw CImageServer.oExcep;
        }
        
        SMSStat = CImageServer.hSMS.ReadFile( SMSFile, tempOutData );
        if( SMSStat != 0 ){
            CPISGeneral.ErrorLog( 1,SMSStat, "ISRecoverVolBlock/ReadFile", CImageServer.hSMS.m_errStr );
            throw CImageServer.oExcep;
        }
    
        // A file that starts with "OM" is rejected as a version 2.0 block, which is not supported.
        String temp = new String( tempOutData, 0, 2 );
        if( temp.equalsIgnoreCase( "OM" ) ) {
             CPISGeneral.ErrorLog( 1,SMSStat, "ISRecoverVolBlock/ReadFile", "Omnidocs Version 2.0 found on the server." );
             throw CImageServer.oExcep;
        }
            
        // The layout is decided by file size. Under 433 bytes means 3.0 and exactly 433 means 3.5.
        // Anything larger is 3.5 only when bytes 433 to 437 read "ISDOC".
        if(  lFileSize.value < 433 ) {
            Version = "3.0";
        }else if( lFileSize.value == 433 ) {
            Version = "3.5";
        }else{
            String str = new String( tempOutData, 0, 438 );
            if( str.substring( 433, 438 ).equalsIgnoreCase( "ISDOC") )
                Version = "3.5";
            else
                Version = "3.0";
        }
    
    
        // Version is only ever set to "3.0" or "3.5" above, so this block always runs.
        if( !Version.trim( ).equals( "2.0" ) ) {
            try {
                CPISGeneral.ConvertByteArrayToVolBlockInfo( tempOutData,VolBlkInfo,Version );
            }catch( IOException e ){
                CPISGeneral.ErrorLog( 3,-6012,"ISRecoverVolBlock/ConvertByteArrayToVolBlockInfo","Exception occured while preparing VolBlock info "+e.getMessage() );
                throw CImageServer.oExcep;
            }
            
            
            /*
             *  Extract the Volume/VolBlock and Site ids from the Image File name.
             */
             
            char[] volId = new char[3];
            char[] blkId = new char[3];
            char[] siteId= new char[3];
            
            try{
                // The last 12 characters of the path are taken as the image file name. Characters
                // 2-4 are the volume, 5-7 are the block, and 9-11 are the site, each written in
                // base 36. A path shorter than 12 characters throws here and is reported.
                int len = VolBlkFileName.length() - 12;
                String ImgFile = VolBlkFileName.substring( len );
                
                volId[0] = ImgFile.charAt( 2 );
                volId[1] = ImgFile.charAt( 3 );
                volId[2] = ImgFile.charAt( 4 );
                
                blkId[0] = ImgFile.charAt( 5 );
                blkId[1] = ImgFile.charAt( 6 );
                blkId[2] = ImgFile.charAt( 7 );
                
                siteId[0] = ImgFile.charAt( 9 );
                siteId[1] = ImgFile.charAt( 10 );
                siteId[2] = ImgFile.charAt( 11 );
            }catch( StringIndexOutOfBoundsException e ) {
                CPISGeneral.ErrorLog( 3,-6001,"ISRecoverVolBlock", e.getMessage() );
                throw CImageServer.oExcep;
            }
            
            JPDBShort lVolumeId = new JPDBShort();
            JPDBInteger lVolBlockId = new JPDBInteger();
            JPDBShort lSiteId = new JPDBShort();
            
            try {
                // The three ids are converted back from base 36. Malformed characters surface as
                // ArrayIndexOutOfBoundsException.
                CPISGeneral.ConvertTo10( new String(volId),lVolumeId );
                CPISGeneral.ConvertTo10( new String(blkId),lVolBlockId );
                CPISGeneral.ConvertTo10( new String(siteId), lSiteId );
            }catch( ArrayIndexOutOfBoundsException e ){
                CPISGeneral.ErrorLog( 3,-6001,"ISRecoverVolBlock/ConvertTo10","Conversion failed while getting index from Image File" );
                throw CImageServer.oExcep;
            }
            
            Param.m_sVolumeId  = lVolumeId.value;
            Param.m_sVolBlockId = lVolBlockId.value;
            Param.m_sSiteId = lSiteId.value;
            Param.m_nFileSize = lFileSize.value;
            
            // Document data starts after the header: at byte 112 for 3.0 and at byte 433 for 3.5.
            if( Version.equals("3.0"))
                Param.m_nDocStart = 112;
            else
                Param.m_nDocStart = 433;
    
            // The label and path are copied into the caller's holders only after every step has
            // succeeded.
            Label.value = new String( SMSLabel.value );
            Path.value = new String( SMSPath.value );
        }
    }
    //******************************************************************

}

//###################################################################
//                  C L A S S     D E F I N I T I O N    E N D
//###################################################################
