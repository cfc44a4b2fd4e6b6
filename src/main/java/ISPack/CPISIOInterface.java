package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverSite;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBString;
import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Date;
import Jdts.DataObject.JPDBISDoc;
import Jdts.DataObject.JPDBInteger;
import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISRecoverDoc;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import ISPack.ISUtil.JPISIsIndex;
import java.io.FileOutputStream;
import ISPack.ISUtil.JPISFileParams;
import Jdts.DataObject.JPDBShort;
import java.util.Vector;
import ISPack.ISUtil.JPISGetDocString;
import java.io.UnsupportedEncodingException;
import ISPack.ISUtil.JPISCabinetName;
import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import Jdts.Client.JtsImgSrvr;
import java.text.SimpleDateFormat;
import org.apache.commons.io.FileUtils;
import java.io.OutputStream;
import com.newgen.niplj.fileformat.Tif6;
import com.newgen.niplj.generic.NGIMException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import com.newgen.niplj.wrapper.PDF;
import java.io.DataInputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import ISPack.hcp.HCPClient;
import ISPack.hcp.HCPException;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.google.common.io.Files;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import Jdts.DataObject.JPDBLong;

/*
 * Static routines that register sites with the SMS, connect and disconnect
 * from local and remote SMS servers, and create or delete volume block
 * image files.
 */
public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{
    private static int NO_OF_RETRYS = 5;

    /**
     * Stores a site's recovery info as the file "Site<converted id>.Reg" on the SMS at the site's
     * own address. It uses the shared local connection when none is open, or a separate requester
     * otherwise. Every failure is logged and then CImageServer.oExcep is thrown.
     */
    protected static void ISRegisterSite(JPISRecoverSite SiteInfo) throws JPISException
    {
        byte[] inData       = null;          
        CSMSRqstr hRemoteSMS    = null;
        
	try 
	{
            // Site info is always serialised in the "4.0" layout, whatever version the volumes
            // use.
            inData = CPISGeneral.ConvertSiteInfoToByteArray(SiteInfo, "4.0");
            if(Array.getLength(inData) != 194) 
            {
                // size mismatch is ignored
            }               

            if(Array.getLength(inData) != 89) 
            {
                // size mismatch is ignored
            }               
	}
	catch (IOException ISExcep) 
	{
            CPISGeneral.ErrorLog(3,
                                 -6012,
                                 "ISRegisterSite/ConvertSiteInfoToByteArray", 
                                 "Exception occured while building recovery info "+ISExcep.getMessage());
            // Errors are reported by logging the detail first and then throwing the shared
            // CImageServer.oExcep instance. Callers get the same exception object every time and
            // must read the log for the cause.
            throw CImageServer.oExcep;
	}

	JPDBString SiteString = new JPDBString();
        
	try 
	{
            // The site id is converted with ConvertTo36 to form the registration file name. An
            // index overflow during the conversion arrives as ArrayIndexOutOfBoundsException and
            // is turned into the shared exception.
            CPISGeneral.ConvertTo36(SiteInfo.m_sSiteId, SiteString);
	}
	catch (ArrayIndexOutOfBoundsException e) 
	{
            CPISGeneral.ErrorLog(3,
                            -6001,
                            "ISRegisterSite/ConvertTo36", 
                            "Index out of range during parameter conversion for Image File");
            throw CImageServer.oExcep;
	}

        String RecFileName = new String("Site"+SiteString.value+".Reg");

        // When no local SMS connection is open, one is opened to the site's address just for this
        // write and closed again afterwards, so hSMS is null again on return. When a local
        // connection already exists, it is left untouched and a separate requester carries the
        // write instead.
        if(CImageServer.hSMS == null)
        {
            ISConnectToSMS(SiteInfo.m_strSiteAddress, SiteInfo.m_sPortId);

            int SMSStat = CImageServer.hSMS.SetSiterecoveryInfo(RecFileName, inData);

            if(SMSStat != 0)
            {
                // The error text is copied before disconnecting, so the log shows the message from
                // the failed call rather than anything the disconnect leaves behind.
                String mess = new String(CImageServer.hSMS.m_errStr);
                ISDisconnectFromSMS();
	        CPISGeneral.ErrorLog(1,
		                 SMSStat,
                                 "ISRegisterSite/SetSiterecoveryInfo",
                                 mess);
                CImageServer.hSMS = null;
		throw CImageServer.oExcep;
            }

            ISDisconnectFromSMS();
            CImageServer.hSMS = null;
        }
        else
        {
            // This requester belongs to this call only; it is connected, used once and
            // disconnected here.
            hRemoteSMS = new CSMSRqstr();
            ISConnectToRemoteSMS(hRemoteSMS, SiteInfo.m_strSiteAddress, SiteInfo.m_sPortId);
            int SMSStat = hRemoteSMS.SetSiterecoveryInfo(RecFileName, inData);

            if(SMSStat != 0)
            {
                String mess = new String(hRemoteSMS.m_errStr);
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                CPISGeneral.ErrorLog(1,
                                     SMSStat,
                                     "ISRegisterSite/SetSiterecoveryInfo",
                                     mess);
                hRemoteSMS = null;
                throw CImageServer.oExcep;
            }
            ISDisconnectFromRemoteSMS(hRemoteSMS);
            hRemoteSMS = null;
        }
    }

    // Routines to connect and disconnect from SMS
    public static void ISConnectToSMS(String SiteAddress, short PortId) throws JPISException
    {
	String tempStr;
	// Address and port text reused in every log line below, e.g. "SMSAddress  host Port  7" for
	// address "host " and port 7.
	tempStr = "SMSAddress "+" "+SiteAddress.trim()+" Port "+" "+PortId;

	if(CImageServer.hSMS != null)
        {
            CPISGeneral.ErrorLog(3,
			                 -6016,
                                         "ISConnectToSMS",
                                         "Client already connected to SMS "+tempStr);
            throw CImageServer.oExcep;
        }

	// hSMS is assigned before Connect runs, so it is already non-null when Connect returns a
	// status.
	CImageServer.hSMS = new CSMSRqstr();
	int SMSStat = CImageServer.hSMS.Connect(SiteAddress, 
                PortId, CImageServer.ISEncoding, 
                CImageServer.SMSTimeOut, 
                CImageServer.SMS_READ_SLEEP_TIME, 
                CImageServer.SMS_NO_OF_RETRYS, 
                CImageServer.SMS_GENERATE_LOG);

        if(SMSStat != 0)
        {
	    CPISGeneral.ErrorLog(1,
				 SMSStat,
                                 "ISConnectToSMS/Connect",
                                 CImageServer.hSMS.m_errStr+tempStr);
	    throw CImageServer.oExcep;
        }

	Date dd = new Date();
	// Successful connects are logged at level 6 with status 0 and a timestamp.
	CPISGeneral.ErrorLog(6,
		    	     0,
		  	     "Panorama Image Server",
			     "Connected with SMS ["+tempStr+"] on "+dd);
    }


    /**
     * Closes the shared local SMS connection. Calling it with no connection open is logged with
     * -6017 and throws.
     */
    public static void ISDisconnectFromSMS() throws JPISException
    {
        if(CImageServer.hSMS == null) 
        {
            CPISGeneral.ErrorLog(3,
				 -6017,
				 "ISDisconnectFromSMS",
				 "Already disconnected from SMS");
            throw CImageServer.oExcep;
        }

        int SMSStat = CImageServer.hSMS.Disconnect();

        if(SMSStat != 0)
        {
            CPISGeneral.ErrorLog(1,
                                 SMSStat,
                                 "ISDisconnectFromSMS/Disconnect",
                                 CImageServer.hSMS.m_errStr);
            throw CImageServer.oExcep;
        }

	// hSMS is cleared only after Disconnect reports success; when Disconnect fails, the reference
	// stays set.
	CImageServer.hSMS = null;
	Date dd = new Date();
	CPISGeneral.ErrorLog(6,
	                     0,
			     "Panorama Image Server",
                             "Disconnected From SMS on "+dd);
    }

    /**
     * Connects a caller-owned requester to another site's SMS, using the same encoding, timeout,
     * sleep, retry and logging settings as the local connection. Being a synchronized static
     * method, it serialises these calls across threads on the class lock.
     */
    public synchronized static void ISConnectToRemoteSMS(CSMSRqstr hRemote, String SiteAddress, short PortId) throws JPISException
    {
	String tempStr;
	tempStr = "SMSAddress "+" "+SiteAddress.trim()+" Port "+" "+PortId;

	int SMSStat = hRemote.Connect(SiteAddress,
                PortId,
                CImageServer.ISEncoding,
                CImageServer.SMSTimeOut,
                CImageServer.SMS_READ_SLEEP_TIME,
                CImageServer.SMS_NO_OF_RETRYS,
                CImageServer.SMS_GENERATE_LOG);

        if(SMSStat != 0)
        {
	    CPISGeneral.ErrorLog(1,
				 SMSStat,
                                 "ISConnectToRemoteSMS/Connect",
                                 hRemote.m_errStr+" "+tempStr);
	    throw CImageServer.oExcep;
        }

	CPISGeneral.ErrorLog(6,
		    	     0,
		  	     "",
			     "Connected with SMS ["+tempStr+"] ");
    }

    /**
     * Disconnects a caller-owned requester; a null requester is logged with -6017 and throws. The
     * caller keeps ownership of the object.
     */
    public synchronized static void ISDisconnectFromRemoteSMS(CSMSRqstr hRemote) throws JPISException
    {
        if(hRemote == null)
        {
            CPISGeneral.ErrorLog(3,
			    	 -6017,
                                 "ISDisconnectFromRemoteSMS",
                                 "Already disconnected from Remote SMS");
            throw CImageServer.oExcep;
        }

        int SMSStat = hRemote.Disconnect();

        if(SMSStat != 0)
        {
            CPISGeneral.ErrorLog(1,
                                 SMSStat,
                                 "ISDisconnectFromRemoteSMS/Disconnect",
                                 hRemote.m_errStr);
            throw CImageServer.oExcep;
        }

	hRemote = null;
    }

    /**
     * Writes the volume block header file for a new volume (volume block id 0) to the volume's
     * home site. Version "2.0" writes nothing, because that version has no header file.
     */
    protected static void ISCreateVolume(JPISRecoverVolBlock VolBlockInfo, short NewVolumeId, String HomeAdd, 
			                 short HomePort, String Version) throws JPISException
    {
	byte[] inData   = null;

    	CSMSFileStruct SMSImgFile;
	CSMSRqstr hRemote = null;

	short ClientSite = CImageServer.oClientSite.getClientSite();

	// The client must have a positive site id, meaning it is registered with the SMS, before any
	// file is written.
	if(ClientSite <= 0)
        {
            CPISGeneral.ErrorLog(3,
                            -6013,
                            "ISCreateVolume",
                            "Client not connected to SMS"); 
            throw CImageServer.oExcep;
        }

	JPDBString ImgFileName = new JPDBString();

        // A new volume has no previous volume or disk, so zeros are passed for those parts of the
        // name.
        if(!(CPISGeneral.BuildImageFileName(NewVolumeId,
                                            (int)0,
                                            VolBlockInfo.m_sHomeSite, 
                                            (short)0, 
                                            (short)0, 
                                            Version, 
                                            ImgFileName))) 
        {
            CPISGeneral.ErrorLog(3,
                             -6001,
                             "ISCreateVolume/BuildImageFileName",
                             "Conversion failed while building Image File Name");
            throw CImageServer.oExcep;
        }

	JPDBString SMSLabel    = new JPDBString();
        JPDBString SMSFilePath = new JPDBString();

	// Splits the default volume path into an SMS label and a directory; a non-zero status means
	// the label length was rejected.
	int Stat = CPISGeneral.ProcessSMSPath(VolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath);
			
	if(Stat != 0)
	{
            CPISGeneral.ErrorLog(3,
                                 -6001,
                                 "ISCreateVolume/ProcessSMSPath",
                                 "Invalid SMS label length");
	    throw CImageServer.oExcep;
	}
		
        // The full SMS file name is that directory followed directly by the image file name, so
        // any separator must already be present in the directory part.
        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

        // version 2.0 volumes have no volume block header file
        if(!(Version.trim().equals("2.0")))
        {
	    short VolBlockHeader = 0;
	    // Expected header sizes are 112 bytes for "3.0" and 433 for "3.5" and "4.0". Any other version
	    // leaves the size at 0, so the check below then passes only if the converter returns an
	    // empty array.
	    if(Version.trim().equals("3.0"))
		VolBlockHeader = 112;
	    else if(Version.trim().equals("3.5") || Version.trim().equals("4.0"))
		VolBlockHeader = 433;
            try 
	    {
                inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlockInfo, Version);

	        // A length mismatch between the serialised block and the version's header size is
	        // treated as a build error, and nothing is written.
	        if(Array.getLength(inData) != VolBlockHeader) 
            	{
                    CPISGeneral.ErrorLog(3,
		    			 -6001,
					 "ISCreateVolume/ConvertVolBlockInfoToByteArray",
		    			 "Recovery info data not build properly");
		    throw CImageServer.oExcep;
	        }
		
	    } 
	    catch (IOException ISExcep) 
    	    {
                CPISGeneral.ErrorLog(3,
		                     -6012,
                                     "ISCreateVolume/ConvertVolBlockInfoToByteArray",
		    		     "Exception occured while building recovery info "+ISExcep.getMessage());
		throw CImageServer.oExcep;
	    }

	    SMSImgFile = new CSMSFileStruct();
	    SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value,
	   		                65536, 0, VolBlockHeader);
	
	    int SMSStat;

            // When the home site is this client's own site, the already-open shared connection is
            // used; otherwise a temporary connection is opened to the home address and closed
            // after the write.
            if(VolBlockInfo.m_sHomeSite == ClientSite)
            {
	        SMSStat = CImageServer.hSMS.WriteFile(SMSImgFile, inData);

                if(SMSStat != 0)
                {
	            CPISGeneral.ErrorLog(1,
			    			     SMSStat,
					    		 "ISCreateVolume/WriteFile",
						         CImageServer.hSMS.m_errStr);
                    throw CImageServer.oExcep;
                }
	    }

	    else
            {
	        hRemote = new CSMSRqstr();

                ISConnectToRemoteSMS(hRemote, HomeAdd, HomePort);

                SMSStat = hRemote.WriteFile(SMSImgFile, inData);

                if(SMSStat != 0)
                {
                    String mess = new String(hRemote.m_errStr);
                    ISDisconnectFromRemoteSMS(hRemote);
                    CPISGeneral.ErrorLog(1,
                                         SMSStat,
                                         "ISCreateVolume/WriteFile",
                                         mess);
                    throw CImageServer.oExcep;
                }

                ISDisconnectFromRemoteSMS(hRemote);
            }
        }
    }

    /**
     * Writes a volume block header file for a replica at RepSite, routing the write in the same
     * way as ISCreateVolume but keyed on the replica site.
     */
    public static void ISCreateRemoteVolBlock(short VolumeId,
                                       short RepSite,
                                       JPISRecoverVolBlock RemoteVolBlockInfo,
                                       String RemoteSiteAdd,
                                       short PortId,
                                       int VolBlockId,
                                       String Version) throws JPISException
    {
	byte[] inData = null;

        CSMSFileStruct SMSImgFile;
	CSMSRqstr hRemoteSMS = null;

	JPDBString ImgFileName = new JPDBString();

	if(!(CPISGeneral.BuildImageFileName(VolumeId, 
                                            VolBlockId, 
                                            RepSite, 
                                            (short)0, 
                                            (short)0, 
                                            Version, 
                                            ImgFileName))) 
        {
            CPISGeneral.ErrorLog(3,
                                 -6001,
                                 "ISCreateRemoteVolBlock/BuildImageFileName",
                                 "Conversion failed while building Image File Name");
            throw CImageServer.oExcep;
        }

        JPDBString SMSLabel    = new JPDBString();
        JPDBString SMSFilePath = new JPDBString();

        int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath);

        if(Stat != 0)
        {
            CPISGeneral.ErrorLog(3,
                                 -6001,
                                 "ISCreateRemoteVolBlock/ProcessSMSPath",
                                 "Invalid SMS label length");
            throw CImageServer.oExcep;
        }

        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

        // version 2.0 volumes have no volume block header file
        if(!(Version.trim().equals("2.0")))
	{
            short VolBlockHeader = 0;

            if(Version.trim().equals("3.0"))
		VolBlockHeader = 112;
	    else if(Version.trim().equals("3.5") || Version.trim().equals("4.0"))
	        VolBlockHeader = 433;

	    try 
	    {
		inData = CPISGeneral.ConvertVolBlockInfoToByteArray(RemoteVolBlockInfo, Version);
		
		if(Array.getLength(inData) != VolBlockHeader) 
		{
                    CPISGeneral.ErrorLog(3,
                                         -6001,
                                         "ISCreateRemoteVolBlock/ConvertVolBlockInfoToByteArray",
                                         "Recovery info data not build properly");
		    throw CImageServer.oExcep;
                }
	    } 
            catch (IOException ISExcep) 
            {
  	        CPISGeneral.ErrorLog(3,
                                     -6012,
                                     "ISCreateRemoteVolBlock/ConvertVolBlockInfoToByteArray",
                                     "Exception occured while building recovery info "+ISExcep.getMessage());
		throw CImageServer.oExcep;		
            }
		
            SMSImgFile = new CSMSFileStruct();
	    SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value,
		    			65536, 0, VolBlockHeader);

	    short ClientSite = CImageServer.oClientSite.getClientSite();		

	    int SMSStat;

            // Only a negative site id is rejected here; the check runs after the file attributes
            // are built but before any connection is made.
            if(ClientSite < 0)
            {
                CPISGeneral.ErrorLog(3,
                                     -6013,
                                     "ISCreateRemoteVolBlock",
                                     "Client not connected to SMS");
                throw CImageServer.oExcep;
            }

            // A write for another site goes through a temporary connection to RemoteSiteAdd; a
            // write for this client's own site uses the shared hSMS.
            if(ClientSite != RepSite)
	    {
	        hRemoteSMS = new CSMSRqstr();

                ISConnectToRemoteSMS(hRemoteSMS, RemoteSiteAdd, PortId);

                SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);

                if(SMSStat != 0)
                {
                    String mess = new String(hRemoteSMS.m_errStr);
                    ISDisconnectFromRemoteSMS(hRemoteSMS);
                    CPISGeneral.ErrorLog(1,
                                         SMSStat,
                                         "ISCreateRemoteVolBlock/WriteFile",
                                         mess);
                    throw CImageServer.oExcep;
                }

                ISDisconnectFromRemoteSMS(hRemoteSMS);
            }
            else
            {	
                SMSStat = CImageServer.hSMS.WriteFile(SMSImgFile, inData);

                if(SMSStat != 0)
                {
                    CPISGeneral.ErrorLog(1,
                                         SMSStat,
                                         "ISCreateRemoteVolBlock/WriteFile",
                                         CImageServer.hSMS.m_errStr);
                    throw CImageServer.oExcep;
                }
            }
        }
    }

    /**
     * Deletes a replica's volume block image file. Unlike creation, the name includes the old
     * volume id and disk id, so these must match the values used when the file was named.
     */
    protected static void ISDeleteRemoteVolBlock(short VolumeId,
                                          short ReplicaSite,
                                          String ReplicaSiteAdd,
                                          short ReplicaPortId,
                                          String VolBlockPath,
                                          int VolBlockId,
                                          short OldVolumeId,
                                          short DiskId,
                                          String Version) throws JPISException
    {
        // This requester is created on every call but is only connected when the replica lives at
        // another site.
        CSMSRqstr hRemoteSMS = new CSMSRqstr();

	JPDBString ImgFileName = new JPDBString();
	
	if(!(CPISGeneral.BuildImageFileName(VolumeId, 
                                            VolBlockId, 
                                            ReplicaSite, 
                                            OldVolumeId, 
                                            DiskId, 
                                            Version, 
                                            ImgFileName)))
	{
	    CPISGeneral.ErrorLog(3,
			    	 -6001,
				 "ISDeleteRemoteVolBlock/BuildImageFileName",
				 "Conversion failed while building Image File Name"); 
	    throw CImageServer.oExcep;
	}

	JPDBString SMSLabel    = new JPDBString();
        JPDBString SMSFilePath    = new JPDBString();

	int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
			
	if(Stat != 0)
	{
            CPISGeneral.ErrorLog(3,
                                 -6001,
                                 "ISDeleteRemoteVolBlock/ProcessSMSPath",
                                 "Invalid SMS label length");
	    throw CImageServer.oExcep;
	}
		
	SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
        CSMSFileStruct SMSImgFile = new CSMSFileStruct();

        // A delete needs only the file name and the volume label; no size or header attributes are
        // set.
        SMSImgFile.m_sFileName = new String(SMSFilePath.value);
        SMSImgFile.m_sVolName  = new String(SMSLabel.value);

	short ClientSite = CImageServer.oClientSite.getClientSite();		

	int SMSStat;

        // Runs after the name is built but before any connection is made.
        if(ClientSite < 0)
        {
            CPISGeneral.ErrorLog(3,
                                 -6013,
                                 "ISDeleteRemoteVolBlock",
                                 "Client not connected to SMS");
            throw CImageServer.oExcep;
        }

        if(ClientSite != ReplicaSite)
	{
            ISConnectToRemoteSMS(hRemoteSMS, ReplicaSiteAdd, ReplicaPortId);

            SMSStat = hRemoteSMS.DeleteFile(SMSImgFile);

            if(SMSStat != 0)
            {
                String mess = new String(hRemoteSMS.m_errStr);
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                CPISGeneral.ErrorLog(1,
                                     SMSStat,
                                     "ISDeleteteRemoteVolBlock/DeleteFile",
                                     mess);
                throw CImageServer.oExcep;
            }

            ISDisconnectFromRemoteSMS(hRemoteSMS);
        }
        else
        {
            SMSStat = CImageServer.hSMS.DeleteFile(SMSImgFile);

            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1,
                                     SMSStat,
                                     "ISDeleteteRemoteVolBlock/DeleteFile",
                                     CImageServer.hSMS.m_errStr);
                throw CImageServer.oExcep;
            }
        }
    }

    /**
     * Deletes a volume block image file at its home site. It goes through the shared connection
     * when the home site is this client's own site, and through a temporary connection to SiteAdd
     * otherwise.
     */
    protected static void ISDeleteVolBlock(short VolumeId,
                                    short HomeSite,
                                    int VolBlockId, 
                                    String VolBlockPath, 
			            String SiteAdd, 
			            short PortId, 
			            short OldVolumeId, 
			            short DiskId, 
			            String Version) throws JPISException
    {
	CSMSRqstr hRemoteSMS = null;

	JPDBString ImgFileName = new JPDBString();
	
	if(!(CPISGeneral.BuildImageFileName(VolumeId,
                                            VolBlockId,
                                            HomeSite,
                                            OldVolumeId,
                                            DiskId,
                                            Version,
                                            ImgFileName)))
	{
	    CPISGeneral.ErrorLog(3,
			    	 -6001,
				 "ISDeleteVolBlock/BuildImageFileName",
				 "Conversion failed while building Image File Name"); 
	    throw CImageServer.oExcep;
	}

	JPDBString SMSLabel    = new JPDBString();
        JPDBString SMSFilePath    = new JPDBString();

	int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
			
	if(Stat != 0)
	{
            CPISGeneral.ErrorLog(3,
                                 -6001,
                                 "ISDeleteVolBlock/ProcessSMSPath",
                                 "Invalid SMS label length");

	    throw CImageServer.oExcep;
	}
		
	SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
        CSMSFileStruct SMSImgFile = new CSMSFileStruct();

        SMSImgFile.m_sFileName = new String(SMSFilePath.value);
        SMSImgFile.m_sVolName  = new String(SMSLabel.value);

	short ClientSite = CImageServer.oClientSite.getClientSite();		

	int SMSStat;

        if(ClientSite < 0)
        {
            CPISGeneral.ErrorLog(3,
                                 -6013,
                                 "ISDeleteVolBlock",
                                 "Client not connected to SMS");
            throw CImageServer.oExcep;
        }

        if(HomeSite == ClientSite)
        {
            SMSStat = CImageServer.hSMS.DeleteFile(SMSImgFile);

            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1,
                                     SMSStat,
                                     "ISDeleteteVolBlock/DeleteFile",
                                     CImageServer.hSMS.m_errStr);
                throw CImageServer.oExcep;
            }
	}
        else
        {
            hRemoteSMS = new CSMSRqstr();

            ISConnectToRemoteSMS(hRemoteSMS, SiteAdd, PortId);

            SMSStat = hRemoteSMS.DeleteFile(SMSImgFile);

            if(SMSStat != 0)
            {
                String mess = new String(hRemoteSMS.m_errStr);

                // The remote failure message also carries the full file name, so the log shows
                // which file could not be deleted.
                mess = mess + " " + SMSImgFile.m_sFileName;
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                CPISGeneral.ErrorLog(1,
                                     SMSStat,
                                     "ISDeleteteVolBlock/DeleteFile",
                                     mess);
                throw CImageServer.oExcep;
            }

            ISDisconnectFromRemoteSMS(hRemoteSMS);
        }
    }

    protected static void ISCompactVolumeBlock(short VolumeId, short SiteId, int VolBlockId, String VolBlockPath, JPDBISDoc[] DocList, CSMSRqstr handleToSMS, JPDBString ImgFileName, JPDBString SMSLabel, JPDBString SMSPath, short DocHeader, short VolBlockHeader, short OldVolumeId, short DiskId, String Version)
                                                                                           throws JPISException
    {
        // Becomes true once the final pending run has been copied, so it is written only once.
        boolean lastDoc = false;

        if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, OldVolumeId, DiskId, Version, ImgFileName))
        {
            CPISGeneral.ErrorLog(3, -6001, "ISCompactVolumeBlock/BuildImageFileName", "Conversion failed while building Image File Name");
            throw CImageServer.oExcep;
        }
		// Process the path for invalid label lengths, if necessary
		JPDBString SMSFilePath = new JPDBString();
		int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
		if(Stat != 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "ISCompactVolumeBlock/ProcessSMSPath", "Invalid SMS label length");
			throw CImageServer.oExcep;
		}
        // SMSPath gets the directory part only, before the file name is appended, for the caller
        // to use later with ISDeleteImgFile.
        SMSPath.value = new String(SMSFilePath.value);

        JPDBString TempImgFilePath = new JPDBString();
        TempImgFilePath.value = new String(SMSFilePath.value);
        // Concate ImgFileName with Path to obtain complete path of the File
        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

        String TempFileName = new String(ImgFileName.value);
        char arrImgFile[] = TempFileName.toCharArray();

        // character 'T' signifies temporary or new file
        arrImgFile[0] = 'T';
        arrImgFile[1] = 'T';
        TempFileName = new String(arrImgFile);

        // Concate TempFileName with Path to obtain complete path of the File
        TempImgFilePath.value = TempImgFilePath.value.concat(TempFileName);

        CSMSFileStruct SMSSrcImgFile = new CSMSFileStruct();
        CSMSFileStruct SMSDestImgFile = new CSMSFileStruct();

        int OffsetInDest = 0;

        // Copy contents of original Image File to new Image File to get the
        // file in correct sequence of blocks.
        // The volume block header is copied first.
        SMSSrcImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);
        SMSDestImgFile.SetAllAttributes(TempImgFilePath.value, SMSLabel.value, 131074, OffsetInDest, VolBlockHeader);

        // Try to get value of size field of the file
        JPDBInteger ImgFileSize = new JPDBInteger();
        // The source size bounds which documents can be copied; documents recorded past this size
        // are treated as missing.
        int SMSStat = handleToSMS.GetFileSize(SMSSrcImgFile, ImgFileSize);
        if(SMSStat != 0)
        {
            CPISGeneral.ErrorLog(1, SMSStat, "ISCompactVolumeBlock/GetFileSize", handleToSMS.m_errStr);
            throw CImageServer.oExcep;
        }
        // Copy the Volume Block Information to new Image File
        byte outData[] = new byte[VolBlockHeader];
        SMSStat = handleToSMS.ReadFile(SMSSrcImgFile, outData);
        if(SMSStat != 0)
        {
            CPISGeneral.ErrorLog(1, SMSStat, "ISCompactVolumeBlock/ReadFile", handleToSMS.m_errStr);
            throw CImageServer.oExcep;
        }
        SMSStat = handleToSMS.WriteFile(SMSDestImgFile, outData);
        if(SMSStat != 0)
        {
            CPISGeneral.ErrorLog(1, SMSStat, "ISCompactVolumeBlock/WriteFile", handleToSMS.m_errStr);
            throw CImageServer.oExcep;
        }
        // Documents are written after the header, so the header length is the first destination
        // offset.
        OffsetInDest = OffsetInDest + VolBlockHeader;

        // The documents are then added to the new image file
        {
            SMSSrcImgFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196609);
            SMSDestImgFile.SetFileAttributes(TempImgFilePath.value, SMSLabel.value, 196610);
        }

        // With an empty DocList the loop does not run and the new file holds only the volume block
        // header.
        int NoOfDocsInBlock = Array.getLength(DocList);
        int baseDocIndex = 0;
        int WriteSize = 0;
        for(int i=0;i<NoOfDocsInBlock;i++)
        {
            // A document is handled only while its header and data end inside the source file size
            // read earlier; the first one that runs past the end flushes the pending run and stops
            // the loop, so later documents are dropped from the new file.
            if((DocList[i].m_nVolBlockOffset + DocList[i].m_nDocSize + DocHeader) <= ImgFileSize.value)
            {
                // Now try to obtain contiguous blocks of document
                if(DocList[i].m_nVolBlockOffset == (WriteSize + DocList[baseDocIndex].m_nVolBlockOffset))
                {
                    WriteSize = WriteSize + DocList[i].m_nDocSize + DocHeader;
                    if(i < (NoOfDocsInBlock - 1))
                    {
                        // A run keeps growing without copying until a gap appears or the list
                        // ends, so the order of DocList sets the order of data in the new file.
                        continue;
                    }
                    else
                    {
                        // Marks that the final document was already merged into the pending run,
                        // so the block below copies that run and the single-document copy is
                        // skipped.
                        lastDoc = true;
                    }
                }
                // If the code reaches here, it implies that either there is no contiguous block or the
                // current doc is the last doc with no contiguous block
                // Copy the contiguous block of immediately previous contiguous blocks
                SMSSrcImgFile.m_nOffset = DocList[baseDocIndex].m_nVolBlockOffset;
                SMSSrcImgFile.m_nSize = WriteSize;
                SMSDestImgFile.m_nSize = WriteSize;
                SMSDestImgFile.m_nOffset = OffsetInDest;
                SMSStat = handleToSMS.CopyFileChunk(SMSSrcImgFile, SMSDestImgFile);
                if(SMSStat != 0)
                {
                    CPISGeneral.ErrorLog(1, SMSStat, "ISCompactVolumeBlock/CopyFileChunk", handleToSMS.m_errStr);
                    throw CImageServer.oExcep;
                }
                // Destination offsets only grow, so documents are packed back to back after the
                // header in the order they are copied.
                OffsetInDest = OffsetInDest + WriteSize;

                // Set WriteSize to the value of current doc and baseDocIndex to current docid
                WriteSize = DocList[i].m_nDocSize + DocHeader;
                // The current document starts a new run and is not yet copied; it is written by a
                // later flush, the last-document branch or the end-of-file branch.
                baseDocIndex = i;

                // The last doc did not join a contiguous block, so copy it on its own
                if((i == (NoOfDocsInBlock-1)) && (!lastDoc))
                {
                    SMSSrcImgFile.m_nOffset = DocList[baseDocIndex].m_nVolBlockOffset;
                    SMSSrcImgFile.m_nSize = WriteSize;
                    SMSDestImgFile.m_nSize = WriteSize;
                    SMSDestImgFile.m_nOffset = OffsetInDest;
                    SMSStat = handleToSMS.CopyFileChunk(SMSSrcImgFile, SMSDestImgFile);
                    if(SMSStat != 0)
                    {
                        CPISGeneral.ErrorLog(1, SMSStat, "ISCompactVolumeBlock/CopyFileChunk", handleToSMS.m_errStr);
                        throw CImageServer.oExcep;
                    }
                    // Stops the end-of-file branch from copying this document again if the loop
                    // were to continue.
                    lastDoc = true;
                }
            }
            else
            // The doc lies beyond the end of the image file
            {
                // When lastDoc is already true the pending run was already copied, so copying it
                // here again would duplicate data.
                if(!lastDoc)
                {
                     // Copy the contiguous block of previous contiguous blocks
                SMSSrcImgFile.m_nOffset = DocList[baseDocIndex].m_nVolBlockOffset;
                SMSSrcImgFile.m_nSize = WriteSize;
                SMSDestImgFile.m_nSize = WriteSize;
                SMSDestImgFile.m_nOffset = OffsetInDest;
                SMSStat = handleToSMS.CopyFileChunk(SMSSrcImgFile, SMSDestImgFile);
                if(SMSStat != 0)
                {
                    CPISGeneral.ErrorLog(1, SMSStat, "ISCompactVolumeBlock/CopyFileChunk", handleToSMS.m_errStr);
                    throw CImageServer.oExcep;
                }
                }
                break;
            }
        }
    }

    /**
     * Ends a compaction. With 'O' the original image file is deleted and the 'T' file is renamed
     * to its name; with 'T' only the temporary file is deleted. Any other flag does nothing.
     */
    protected static void ISDeleteImgFile(String SMSLabel, String SMSPath, String FileName, char fileFlag, CSMSRqstr handleToSMS)
                                                                                           throws JPISException
    {
        String TempFileName = new String(FileName);
        char arrTemp[] = TempFileName.toCharArray();
        arrTemp[0] = 'T';
        arrTemp[1] = 'T';
        TempFileName = new String(arrTemp);
        CSMSFileStruct OrgFile = new CSMSFileStruct();
        OrgFile.m_sFileName = new String(SMSPath);
        OrgFile.m_sVolName = new String(SMSLabel);
        OrgFile.m_sFileName = OrgFile.m_sFileName.concat(FileName);
        CSMSFileStruct TmpFile = new CSMSFileStruct();
        TmpFile.m_sFileName = new String(SMSPath);
        TmpFile.m_sVolName = new String(SMSLabel);
        TmpFile.m_sFileName = TmpFile.m_sFileName.concat(TempFileName);
        JPDBInteger lVolBlockId = new JPDBInteger();
        // The file is always an image file, so the VolBlkId can be read from its name
        try
        {
            // Characters 5 to 7 of the file name hold the volume block id; it is used only in the
            // error messages below. A name shorter than 8 characters makes substring throw
            // StringIndexOutOfBoundsException, which this catch does not handle.
            CPISGeneral.ConvertTo10(FileName.substring(5,8),lVolBlockId);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            CPISGeneral.ErrorLog(3, -6001, "ISDeleteImgFile/ConvertTo10", "Conversion failed while getting index from Image File");
            throw CImageServer.oExcep;
        }

        // If fileFlag = 'O', try to delete the actual file and then rename the temporary file
        // If fileFlag = 'T', delete the temporary file only

        if(fileFlag == 'O')
        {
            // The original is deleted before the move, so a failed move leaves only the temporary
            // file; the log asks for manual action in that case.
            int SMSStat = handleToSMS.DeleteFile(OrgFile);
            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1, SMSStat, "ISDeleteImgFile/DeleteFile\nFatal Error : Manual intervention required -> Original Image File not deleted for VolBlockId = " + lVolBlockId.value, handleToSMS.m_errStr);
                throw CImageServer.oExcep;
            }
            SMSStat = handleToSMS.MoveFile(TmpFile, OrgFile);
            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1, SMSStat, "ISDeleteImgFile/MoveFile\nFatal Error : Manual intervention required -> Temporary Image File not renamed for VolBlockId = " + lVolBlockId.value, handleToSMS.m_errStr);
                throw CImageServer.oExcep;
            }
        }

        if(fileFlag == 'T')
        {
            int SMSStat = handleToSMS.DeleteFile(TmpFile);
            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1, SMSStat, "ISDeleteImgFile/DeleteFile\nError : Unnecessary media space used -> Temporary Image File not deleted for VolBlockId = " + lVolBlockId.value, handleToSMS.m_errStr);
                throw CImageServer.oExcep;
            }
        }

        return;
    }

    /**
     * Writes the recovery header for a new volume block. Version 2.0 files get no header; for 3.0
     * the header is 112 bytes and for 3.5 and 4.0 it is 433.
     */
    protected static void ISCreateVolBlock(short VolumeId, JPISRecoverVolBlock VolBlockInfo, int VolBlockId, String Version)
                                                                                           throws JPISException
    {
        JPDBString ImgFileName = new JPDBString();
        if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, VolBlockInfo.m_sHomeSite, (short)0, (short)0, Version, ImgFileName))
        {
            CPISGeneral.ErrorLog(3, -6001, "ISCreateVolBlock/BuildImageFileName", "Conversion failed while building Image File Name");
            throw CImageServer.oExcep;
        }

        // Process the path for invalid label lengths, if necessary
        JPDBString SMSLabel = new JPDBString();
        JPDBString SMSFilePath = new JPDBString();
        int Stat = CPISGeneral.ProcessSMSPath(VolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath);
        if(Stat != 0)
        {
            CPISGeneral.ErrorLog(3, -6001, "ISCreateVolBlock/ProcessSMSPath", "Invalid SMS label length");
            throw CImageServer.oExcep;
        }

        // Concate ImgFileName with Path to obtain complete path of the File
        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

            short VolBlockHeader;
            if(Version.trim().equals("3.0"))
                VolBlockHeader=112;
            else if(Version.trim().equals("3.5") || Version.trim().equals("4.0"))
                VolBlockHeader=433;
            else
                VolBlockHeader=0;
        if(!Version.trim().equals("2.0"))	// Except for version 2.0
        {
            byte[] inData;
            try
            {
                inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlockInfo,Version);
                // The header must have exactly the fixed length, since readers take that many
                // bytes from offset 0.
                if(Array.getLength(inData) != VolBlockHeader)
                {
                    CPISGeneral.ErrorLog(3, -6001, "ISCreateVolBlock/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly");
                    throw CImageServer.oExcep;
                }
            }
            catch(IOException ISExcep)
            {
                CPISGeneral.ErrorLog(3, -6012, "ISCreateVolBlock/ConvertVolBlockInfoToByteArray", "Exception occured while building recovery info " + ISExcep.getMessage());
                throw CImageServer.oExcep;
            }

			// Write the recovery info to the SMS server
			CSMSFileStruct SMSFile = new CSMSFileStruct();
            SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 65536, 0, VolBlockHeader);
            int SMSStat = CImageServer.hSMS.WriteFile(SMSFile, inData);
            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1, SMSStat, "ISCreateVolBlock/WriteFile", CImageServer.hSMS.m_errStr);
                throw CImageServer.oExcep;
            }
        }
    }

    /**
     * Moves an image file to a new path, locally when SiteId is this client's site and otherwise
     * through a new connection to the remote storage server, then rewrites the stored volume block
     * path in its header.
     */
    protected static void ISMoveVolBlock(short VolumeId, short SiteId, int VolBlockId, String OldVolBlkPath, String NewVolBlkPath, String SiteAddress, short PortId, short VolBlockHeader, short DiskId, short OldVolumeId, String Version)
                                                                                   throws JPISException
    {
        CSMSRqstr hRemoteSMS = null;

        JPDBString ImgFileName = new JPDBString();
        if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, OldVolumeId, DiskId, Version, ImgFileName))
        {
            CPISGeneral.ErrorLog(3, -6001, "ISMoveVolBlock/BuildImageFileName", "Conversion failed while building Image File Name");
            throw CImageServer.oExcep;
        }

        // Convert old image file to src
        JPDBString SMSLabel = new JPDBString();
        JPDBString SMSFilePath = new JPDBString();
        int Stat = CPISGeneral.ProcessSMSPath(OldVolBlkPath, SMSLabel, SMSFilePath);
        if(Stat != 0)
        {
            CPISGeneral.ErrorLog(3, -6001, "ISMoveVolBlock/ProcessSMSPath", "Invalid SMS label length");
            throw CImageServer.oExcep;
        }

        // Concate ImgFileName with Path to obtain complete path of the File
        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
        CSMSFileStruct SrcFile = new CSMSFileStruct();
        SrcFile.m_sFileName = new String(SMSFilePath.value);
        SrcFile.m_sVolName = new String(SMSLabel.value);
        // Only the source gets an explicit open mode before MoveFile; the destination keeps its
        // defaults.
        SrcFile.m_nOpenMode = 8;

        // get new Image file as the destination
        SMSLabel = new JPDBString();
        SMSFilePath = new JPDBString();
        Stat = CPISGeneral.ProcessSMSPath(NewVolBlkPath, SMSLabel, SMSFilePath);
        if(Stat != 0)
        {
            CPISGeneral.ErrorLog(3, -6001, "ISMoveVolBlock", "ProcessSMSPath failed");
            throw CImageServer.oExcep;
        }
        // Concate ImgFileName with Path to obtain complete path of the File
        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
        CSMSFileStruct DestFile = new CSMSFileStruct();
        DestFile.m_sFileName = new String(SMSFilePath.value);
        DestFile.m_sVolName = new String(SMSLabel.value);

        // Try the move operation locally if home site
        if(CImageServer.oClientSite.getClientSite() == SiteId)
        {
            int SMSStat = CImageServer.hSMS.MoveFile(SrcFile, DestFile);
            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1, SMSStat, "ISMoveVolBlock/MoveFile", CImageServer.hSMS.m_errStr + " " + SrcFile.m_sVolName + " " + DestFile.m_sVolName);
                throw CImageServer.oExcep;
            }

            // Version 2.0 image files have no volume block header
            if(!Version.trim().equals("2.0"))
            {
            // Now we will modify the OLD VOL BLOCK PATH and do a WriteFile()
            byte[] outData = new byte[VolBlockHeader];
            DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);
            SMSStat = CImageServer.hSMS.ReadFile(DestFile, outData);
            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1, SMSStat, "ISMoveVolBlock/ReadFile", CImageServer.hSMS.m_errStr);
                throw CImageServer.oExcep;
            }
            JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
            try
            {
                CPISGeneral.ConvertByteArrayToVolBlockInfo(outData, VolBlkInfo,Version);
            }
            catch(IOException e)
            {
                CPISGeneral.ErrorLog(3, -6012, "ISMoveVolBlock/ConvertByteArrayToVolBlockInfo", "Exception occured in preparing VolBlock info " + e.getMessage());
                throw CImageServer.oExcep;
            }
            // Only the path field changes; the other recovery data read from the moved file is
            // written back as it was.
            VolBlkInfo.m_strVolBlockPath = NewVolBlkPath;
            DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, 0, VolBlockHeader);
            byte[] inData;
            try
            {
                inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo,Version);
                if(Array.getLength(inData) != VolBlockHeader)
                {
                    CPISGeneral.ErrorLog(3, -6001, "ISMoveVolBlock/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly");
                    throw CImageServer.oExcep;
                }
            }
            catch(IOException ISExcep)
            {
                CPISGeneral.ErrorLog(3, -6012, "ISMoveVolBlock/ConvertVolBlockInfoToByteArray", "Exception occured while building recovery info " + ISExcep.getMessage());
                throw CImageServer.oExcep;
            }
            SMSStat = CImageServer.hSMS.WriteFile(DestFile, inData);
            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1, SMSStat, "ISMoveVolBlock/WriteFile", CImageServer.hSMS.m_errStr);
                throw CImageServer.oExcep;
            }
            }

        }
        else
        // do an RPC call manually to the remote SMS RPC server
        // use the location Server name and Port # to make the call
        {
            // START A NEW CONNECTION
            hRemoteSMS = new CSMSRqstr();
            // Every failure path below disconnects before throwing, so the remote connection is
            // not left open; a new error path must do the same.
            ISConnectToRemoteSMS(hRemoteSMS, SiteAddress, PortId);

            int SMSStat = hRemoteSMS.MoveFile(SrcFile, DestFile);
            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1, SMSStat, "ISMoveVolBlock/MoveFile", hRemoteSMS.m_errStr);
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                throw CImageServer.oExcep;
            }
			// Version 2.0 image files have no volume block header
			if(!Version.trim().equals("2.0"))
			{
            // Now we will modify the OLD VOL BLOCK PATH and do a WriteFile()
            byte[] outData = new byte[VolBlockHeader];
            DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);
            SMSStat = hRemoteSMS.ReadFile(DestFile, outData);
            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1, SMSStat, "ISMoveVolBlock/ReadFile", hRemoteSMS.m_errStr);
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                throw CImageServer.oExcep;
            }
            JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
            try
            {
                CPISGeneral.ConvertByteArrayToVolBlockInfo(outData, VolBlkInfo, Version);
            }
            catch(IOException e)
            {
                CPISGeneral.ErrorLog(3, -6012, "ISMoveVolBlock/ConvertByteArrayToVolBlockInfo", "Exception occured in preparing VolBlock info " + e.getMessage());
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                throw CImageServer.oExcep;
            }
            VolBlkInfo.m_strVolBlockPath = NewVolBlkPath;
            DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, 0, VolBlockHeader);
			byte[] inData;
            try
            {
                inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo,Version);
                if(Array.getLength(inData) != VolBlockHeader)
                {
                    CPISGeneral.ErrorLog(3, -6001, "ISMoveVolBlock/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly");
                    ISDisconnectFromRemoteSMS(hRemoteSMS);
                    throw CImageServer.oExcep;
                }
            }
            catch(IOException ISExcep)
            {
                CPISGeneral.ErrorLog(3, -6012, "ISMoveVolBlock/ConvertVolBlockInfoToByteArray", "Exception occured while building recovery info " + ISExcep.getMessage());
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                throw CImageServer.oExcep;
            }
            SMSStat = hRemoteSMS.WriteFile(DestFile, inData);
            if(SMSStat != 0)
            {
                CPISGeneral.ErrorLog(1, SMSStat, "ISMoveVolBlock/WriteFile", hRemoteSMS.m_errStr);
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                throw CImageServer.oExcep;
            }
			}
            // Close the remote connection once the move is done
            ISDisconnectFromRemoteSMS(hRemoteSMS);
        }
    }

 



    /* ------------------------------------------------------------------------
    ** Routine      : ISAddDoc
    ** Description  : Adding a document to the Specified location. The document is
	read from the file specified by the 'FileName'. The Document is located
	indicated by the various parameters like volume Id, home site of the document,
	volume Block Id and total size of the document. Also
	recovery related information is supplied in the structure 'DocInfo' and its
	extension in the structure 'DocDBInfo'. Here a distinction is made on the 
	basis of document location; for a local document, the information is
	written through the local SMS while for a remote document, the
	document is written using the write utility of the remote SMS.
    ** Input      : -volume Id, home site, volume block Id and path of the volume
	block ID as found in the volume information table.
		-document related information
		-File name of the file from which image is to be read.
		-offset of this document in the image file.
		-home address and port where the remote server is running
			for remote documents.
		-version to which this volume block is mapped currently.
    ** Output     : none
    ** Returns    : none; throws JPISException on failure
    **------------------------------------------------------------------------
    */
    protected static synchronized void ISAddDoc(
			short VolumeId,
			short HomeSite,
			int VolBlockId,
			String VolBlockPath,
			JPISRecoverDoc DocInfo,
			JPDBRecoverDocData DocDBInfo,
			String FileName,
			int DocOffset,
			String HomeAdd,
			short HomePort,
			String Version
		)
	throws JPISException
    {
	CSMSRqstr hRemoteSMS = null; // Remote SMS connection

	// Building the ImageFileName according to the Volume and Version
	JPDBString ImgFileName = new JPDBString();
	// Both zero arguments take part in the image file name, so every call in this method addresses
	// the same image file for a given volume, block, site and version.
	if (!CPISGeneral.BuildImageFileName(VolumeId,VolBlockId,HomeSite,
		(short)0,(short)0,Version,ImgFileName))
	{
		CPISGeneral.ErrorLog(3,-6001,"ISAddDoc/BuildImageFileName",
		"Conversion failed while building Image File Name");
		throw CImageServer.oExcep;
	}

	// Retrieving the VolumeBlock Path
	JPDBString SMSLabel = new JPDBString();
	JPDBString SMSFilePath = new JPDBString();

	int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
	if (Stat != 0)
	{
		CPISGeneral.ErrorLog(3,-6001,"ISAddDoc/ProcessSMSPath",
		"Invalid SMS label length");
		throw CImageServer.oExcep;
	}

	// The Complete SMS Path name
	SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

    	// Client Site
    	short ClientSite = CImageServer.oClientSite.getClientSite();
    	// A negative client site means there is no SMS connection. The local-versus-remote
    	// decision below depends on a valid site.
    	if(ClientSite < 0)
    	{
  	   	CPISGeneral.ErrorLog(3,-6013,"ISAddDoc",
		"Client not connected to SMS");
		throw CImageServer.oExcep;
    	}

    	int lWriteOffset = DocOffset;
    	int lDocSize = DocInfo.m_nDocSize;
    	// The stored layout is a fixed 965-byte recovery header at DocOffset, followed directly by
    	// the document bytes. Example: DocOffset 0 with a 1000-byte document puts the header at
    	// 0..964 and the data at 965..1964.
    	int lRecoverSize = 965; // Size of Recovery info
	int lReadSize = lDocSize + lRecoverSize;
	// lReadSize and lExpandSize are computed here but are not used anywhere later in this method.
	int lExpandSize = lWriteOffset + lDocSize + lRecoverSize;

	// Build the Recover Info structure as Byte Array
	byte[] recData;
	try
	{
		recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,DocDBInfo);
		// ConvertRecoveryInfoToByteArray must yield exactly lRecoverSize bytes. A shorter or
		// longer array would shift the document data away from the offset the header describes.
		if (Array.getLength(recData) != lRecoverSize)
		{
  	   		CPISGeneral.ErrorLog(3,-6001,"ISAddDoc/ConvertRecoveryInfoToByteArray",
			"Recovery info data not build properly");
			throw CImageServer.oExcep;
		}
	}
	catch (IOException ISExcep)
	{
  	   	CPISGeneral.ErrorLog(3,-6012,"ISAddDoc/ConvertRecoveryInfoToByteArray",
		"Exception occured while building recovery info "+ISExcep.getMessage());
		throw CImageServer.oExcep;
	}
	catch (NullPointerException e)
	{
  	   	CPISGeneral.ErrorLog(3,-6020,"ISAddDoc/ConvertRecoveryInfoToByteArray",
		"Null values while parsing recovery info");
		throw CImageServer.oExcep;
	}

    	// Open the File If it could be opened
    	File hFile = new File(FileName);
    	FileInputStream freadStream;

	try
	{
		freadStream = new FileInputStream(hFile);
	}
	catch (FileNotFoundException ISExcep)
	{
		CPISGeneral.ErrorLog(4,-7000,"ISAddDoc",
		"File not found "+ISExcep.getMessage());
		throw CImageServer.oExcep;
	}

	// The document size from DocInfo has to match the file on disk. Otherwise the chunked copy
	// below would read past the end of the file or leave part of it unread.
	if (lDocSize != hFile.length())
    	{
  	   CPISGeneral.ErrorLog(4,-7000,"ISAddDoc",
		"Size of File to be added has been changed during operation");
		throw CImageServer.oExcep;
    	}

    	// Determine the Home Site Id Of Volume
    	CSMSFileStruct SMSFile = new CSMSFileStruct();
	// Setting the file attributes
	SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value,196610);
    	// A document whose home site is this client is written through the shared local SMS
    	// handle. Any other document is written through a fresh connection to the SMS at
    	// HomeAdd/HomePort, and that connection is closed on every exit path in that branch.
    	if (ClientSite == HomeSite)    		// If locally created
    	{
		// Fix the Record Info Offset
		lWriteOffset += lRecoverSize;
		// Copying the file
		while (lDocSize >= 634880)
    		{
		  	// Allocate Buffer of 634880 bytes

		  	// Reading the File
		  	try
		  	{
				byte[] inData = new byte[634880];
				int lStat = readDataFromFile(freadStream,inData);
		    		if (lStat != 634880)
		    		{
			   		CPISGeneral.ErrorLog(4,-7000,"ISAddDoc",
					"Unable to read data from the File");
					freadStream.close();
					throw CImageServer.oExcep;
		    		}

		    		// Writing File to the SMS
		    		SMSFile.m_nOffset = lWriteOffset;
		    		SMSFile.m_nSize = 634880;

				int SMSStat = CImageServer.hSMS.WriteFile(SMSFile,inData);
		    		if (SMSStat != 0)
		    		{
	           			// Error in writing file to SMS
					CPISGeneral.ErrorLog(1,SMSStat,"ISAddDoc/WriteFile",CImageServer.hSMS.m_errStr);
	           			// Close the File
					freadStream.close();
					throw CImageServer.oExcep;
		    		}
		  	}
		  	catch (IOException ISExcep)
		  	{
			  	// An IOException from the read or the close leaves freadStream open when the
			  	// exception is thrown.
			  	CPISGeneral.ErrorLog(4,-6012,"ISAddDoc",
				"Exception occured while reading from the file "+ISExcep.getMessage());
				throw CImageServer.oExcep;
		  	}

		  	lWriteOffset += 634880;
		  	lDocSize -= 634880;
    		}

		// This handles the tail shorter than one chunk. A document whose size is an exact multiple
		// of 634880 leaves lDocSize at 0, and nothing more is read.
		if (lDocSize > 0 && lDocSize < 634880)
    		{
  	   		// Allocate Buffer for the remaining bytes
  	   		byte[] inData = new byte[lDocSize];

			// Reading File
			try
			{
  				int lStat = readDataFromFile(freadStream,inData);
				if (lStat != lDocSize)
				{
			   		CPISGeneral.ErrorLog(4,-7000,"ISAddDoc",
					"Unable to read data from the File");
  	      				// Close the File
					freadStream.close();
					throw CImageServer.oExcep;
				}

				// Writing File to SMS
				SMSFile.m_nOffset = lWriteOffset;
				SMSFile.m_nSize = lDocSize;

				int SMSStat = CImageServer.hSMS.WriteFile(SMSFile,inData);
				if (SMSStat != 0)
				{
		   			// Error in writing file to SMS
	   				CPISGeneral.ErrorLog(1,SMSStat,"ISAddDoc/WriteFile",CImageServer.hSMS.m_errStr);
			   		// Close the File
					freadStream.close();
					throw CImageServer.oExcep;
				}
			}
  			catch (IOException ISExcep)
  			{
			  	CPISGeneral.ErrorLog(4,-6012,"ISAddDoc",
				"Exception occured while reading from the file "+ISExcep.getMessage());
				throw CImageServer.oExcep;
  			}
    		}

	    	// Set Offset to start of the Record Structure
	    	SMSFile.m_nOffset = DocOffset;   	// Start of the document
    		SMSFile.m_nSize = lRecoverSize;

            	// The recovery header is written last, after all the data chunks have succeeded.
            	// If a data write fails, the image therefore has no new header for this document.
            	int SMSStat = CImageServer.hSMS.WriteFile(SMSFile,recData);
            	if (SMSStat != 0)
            	{
               		// Error in writing file to SMS
		   	CPISGeneral.ErrorLog(1,SMSStat,"ISAddDoc/WriteFile",CImageServer.hSMS.m_errStr);
			throw CImageServer.oExcep;
            	}
    	}    	
	else
    	{
		// This else tests whether the document is not created on the local site,
		// it means that the document is from a remote site.
		hRemoteSMS = new CSMSRqstr();
		// If the connection fails here, the file stream opened above is not closed before control
		// leaves the method.
		ISConnectToRemoteSMS(hRemoteSMS,HomeAdd,HomePort);
			lWriteOffset += lRecoverSize;

			// Copying the file
			while (lDocSize >= 634880)
			{
		  		// Allocate Buffer of 634880 bytes
		  		// Reading File
				try
				{
      					byte[] inData = new byte[634880];
					int lStat = readDataFromFile(freadStream,inData);
					if (lStat != 634880)
					{
				   		ISDisconnectFromRemoteSMS(hRemoteSMS);	// Disconnect from the remote SMS
				   		CPISGeneral.ErrorLog(4,-7000,"ISAddDoc",
						"Unable to read data from the File");
				   		// Close the File
						freadStream.close();
						throw CImageServer.oExcep;
					}

					// Writing File to SMS
					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = 634880;
					int SMSStat = hRemoteSMS.WriteFile(SMSFile,inData);
					if (SMSStat != 0)
					{
		   				// Error in writing file to SMS
						String mess = new String(hRemoteSMS.m_errStr);
						// Add the file name for tracing errors
     						mess += " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS(hRemoteSMS);	// Disconnect from the remote SMS
		   				CPISGeneral.ErrorLog(1,SMSStat,"ISAddDoc/WriteFile",
						mess);
  						// Close the File
						freadStream.close();
						throw CImageServer.oExcep;
					}
				}
  				catch (IOException ISExcep)
  				{
				  	ISDisconnectFromRemoteSMS(hRemoteSMS);	// Disconnect from the remote SMS
			  		CPISGeneral.ErrorLog(4,-6012,"ISAddDoc",
					"Exception occured while reading from the file "+ISExcep.getMessage());
					throw CImageServer.oExcep;
  				}
				lWriteOffset += 634880;
				lDocSize -= 634880;
			}

			if (lDocSize > 0 && lDocSize < 634880)
			{
				// Allocate Buffer for the remaining bytes
				byte[] inData = new byte[lDocSize];
				try
				{
					int lStat = readDataFromFile(freadStream,inData);
					if (lStat != lDocSize)
					{
				   		ISDisconnectFromRemoteSMS(hRemoteSMS);	// Disconnect from the remote SMS
				   		CPISGeneral.ErrorLog(4,-7000,"ISAddDoc",
						"Unable to read data from the File");
						freadStream.close();
						throw CImageServer.oExcep;
					}
					// Writing File to SMS
					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = lDocSize;
					int SMSStat = hRemoteSMS.WriteFile(SMSFile,inData);
					if (SMSStat != 0)
					{
		   				// Error in writing file to SMS
						String mess = new String(hRemoteSMS.m_errStr);
						// Add the file name for tracing errors
						mess += " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS(hRemoteSMS);	// Disconnect from the remote SMS
			   			CPISGeneral.ErrorLog(1,SMSStat,"ISAddDoc/WriteFile",
						mess);
			   			// Close file stream
						freadStream.close();
						throw CImageServer.oExcep;
					}
				}
				catch (IOException ISExcep)
				{
				  	ISDisconnectFromRemoteSMS(hRemoteSMS);	// Disconnect from the remote SMS
			  		CPISGeneral.ErrorLog(4,-6012,"ISAddDoc",
					"Exception occured while reading from the file "+ISExcep.getMessage());
					throw CImageServer.oExcep;
				}
			}

	    		// Set Offset to start of the Record Structure
	    		SMSFile.m_nOffset = DocOffset;   	// Start of the document
			SMSFile.m_nSize = lRecoverSize;
	            	int SMSStat = hRemoteSMS.WriteFile(SMSFile,recData);
	            	if (SMSStat != 0)
	            	{
	               		// Error in writing file to SMS
				String mess = new String(hRemoteSMS.m_errStr);
				// Add the file name for tracing errors
     				mess += " " + SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS(hRemoteSMS);
				CPISGeneral.ErrorLog(1,SMSStat,"ISAddDoc/WriteFile",
					mess);
				throw CImageServer.oExcep;
	            	}
			// The remote connection is closed only after both the data and the header writes have
			// succeeded. Each error path above disconnects on its own before it throws.
			ISDisconnectFromRemoteSMS(hRemoteSMS);
    	}

	// Close the File
	try
	{
		// The input stream is closed only after every write has finished. The error paths above
		// close it themselves before throwing.
		freadStream.close();
	}
	catch (IOException ISExcep)
	{
  	 	CPISGeneral.ErrorLog(4,-6012,"ISAddDoc",
		"Exception while closing the file "+ISExcep.getMessage());
		throw CImageServer.oExcep;
	}
    }


	/**
	 * Copies one document from its local work file into the image file of the replica site's
	 * volume block: first the 965-byte recovery header, then the document bytes in chunks. Every
	 * failure is logged and raised as CImageServer.oExcep.
	 */
	protected static void ISReplicateDoc ( JPISIsIndex 			IsIndex,
												 short					ReplicaSite,
												 int					VolBlockId,			
												 String					VolBlkPath,           
												 int					DocOffset,			
												 int					DocSize,			 
												 String					SiteAdd,              
												 short					PortId,             
												 JPISRecoverDoc			oRecoverDoc,          
												 JPDBRecoverDocData		oDocDBData,			
												 String					Version,			
												 String					cabinetName
												)throws JPISException
	{
		int				Stat				= 0;
		int				SMSStat				= 0;
		CSMSRqstr		hRemoteSMS			= null;
		CSMSFileStruct	SMSFile;
		byte[]			recData				= null;
		short			ClientSite			= 0;
		FileInputStream freadStream			= null;
		int				lReadSize;
		int				lRecoverSize;
		byte[]			inData;
		String			mess;
		// A site number of zero or below means no SMS connection, so nothing is opened before this
		// check.
		ClientSite=CImageServer.oClientSite.getClientSite();
		if (ClientSite <= 0)
		{	
			CPISGeneral.ErrorLog(3,-6013,"ISReplicateDoc","Client not connected to SMS");			
			throw CImageServer.oExcep;
		}
		JPDBString ImgFileName = new JPDBString ();
		if ( ! CPISGeneral.BuildImageFileName	(
													IsIndex.m_sVolumeId,
													VolBlockId,
													ReplicaSite,
													(short)0,
													(short)0,
													Version,
													ImgFileName
												 )
		   ) 
		{
			CPISGeneral.ErrorLog(3,-6001,"ISReplicateDoc/BuildImageFileName",
								"Conversion failed while building Image File Name");			
			throw CImageServer.oExcep;
		}
		JPDBString SMSLabel = new JPDBString ();
		JPDBString SMSFilePath = new JPDBString ();
		Stat = CPISGeneral.ProcessSMSPath(VolBlkPath,SMSLabel,SMSFilePath);
		if ( Stat != 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,"ISReplicateDoc/ProcessSMSPath",
								"Invalid SMS label length");			
			throw CImageServer.oExcep;
		}
		// The full SMS path is the directory part from ProcessSMSPath followed by the built image
		// file name.
		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
		// Open the local work file holding the doc data
		File hf =new File("C:\\WorkFile_"+cabinetName+"_"+IsIndex.m_sVolumeId+"_"+IsIndex.m_nDocIndex+"_"+ReplicaSite);
		try
		{
			freadStream = new FileInputStream(hf);	
		}
		catch(FileNotFoundException ISExcep)
		{
			CPISGeneral.ErrorLog(4,-7000,"ISReplicateDoc","File not found "+ISExcep.getMessage());			
			throw CImageServer.oExcep;
		}
	
		lReadSize = DocSize;
		// The serialized recovery header must be exactly 965 bytes; it is written at DocOffset and
		// the document bytes follow it, so both branches reject any other length before writing
		// anything.
		lRecoverSize = 965;
		// DocSize must match the work file length exactly; otherwise the chunk loop would read
		// short or leave bytes unsent, so the call fails early and closes the stream.
		if (lReadSize != hf.length()) 
		{
			CPISGeneral.ErrorLog(4,-7000,"ISReplicateDoc","Size of File to be added has been changed during operation");
			try
			{
				freadStream.close();
			}
			catch(IOException ISExcep)
			{
				CImageServer.writeErrorLog(cabinetName,"",ISExcep);
			}
			throw CImageServer.oExcep;
		}
		SMSFile = new CSMSFileStruct();
		// The same mode value 196610 is used for every write in this method and for the reads in
		// ISGetDocInFile.
		SMSFile.SetFileAttributes (SMSFilePath.value,SMSLabel.value,196610);
		// When the replica site differs from this client's site, writes go through a separate
		// remote connection; on the same site the shared CImageServer.hSMS handle is used and is
		// never disconnected here.
		if (ClientSite != ReplicaSite)
		{
			// Create a remote SMS handle and connect to SMS
			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS(hRemoteSMS,SiteAdd,PortId);
		
			// Write the recovery info to remote SMS
			try
			{
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray (oRecoverDoc,oDocDBData);
				if (Array.getLength(recData) != lRecoverSize)
				{
					CPISGeneral.ErrorLog(3,-6001,"ISReplicateDoc/ConvertRecoveryInfoToByteArray",
										"Recovery info data not build properly");			
					try
					{
						freadStream.close();
					}
					catch (IOException ISExcep)
					{
						CImageServer.writeErrorLog(cabinetName,"",ISExcep);
					}
					throw CImageServer.oExcep;
				}
			}
			catch (IOException ISExcep)
			{
				CPISGeneral.ErrorLog(3,-6012,"ISReplicateDoc/ConvertRecoveryInfoToByteArray",
									"Exception occured while building recovery info " +ISExcep.getMessage());			
				try
				{
					freadStream.close();
				}
				catch (IOException IOExcep)
				{
					CImageServer.writeErrorLog(cabinetName,"",ISExcep);
				}
				throw CImageServer.oExcep;
			}
			catch (NullPointerException e)
			{
				CPISGeneral.ErrorLog(3,-6020,"ISReplicateDoc/ConvertRecoveryInfoToByteArray",
									"Null values while parsing recovery info");			
				try
				{
					freadStream.close();
				}
				catch (IOException ISExcep)
				{
					CImageServer.writeErrorLog(cabinetName,"",ISExcep);
				}
				throw CImageServer.oExcep;
			}
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = lRecoverSize;
			SMSStat = hRemoteSMS.WriteFile(SMSFile,recData);
			if ( SMSStat != 0 )
			{
				// The error string is copied before disconnecting, so it is read while the remote
				// handle is still connected.
				mess = new String (hRemoteSMS.m_errStr);
				mess= mess +" " +SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS(hRemoteSMS);
				CPISGeneral.ErrorLog(1,SMSStat,"ISReplicateDoc/WriteFile",mess);	
				try
				{
					freadStream.close();
				}
				catch (IOException ISExcep)
				{
					CImageServer.writeErrorLog(cabinetName,"",ISExcep);
				}
				throw CImageServer.oExcep;
			}
		
			// Update doc offset to recovery size
			DocOffset += lRecoverSize;

			// Copies the document in fixed chunks of 634880 bytes; for example, a DocSize of
			// 1300000 gives two full chunks (1269760 bytes) and a 30240-byte tail handled by the
			// block below.
			while ( lReadSize>=634880 )
			{
				try
				{
					inData = new byte[634880];
					Stat = readDataFromFile(freadStream,inData);
					if( Stat != 634880)
					{
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral.ErrorLog(4,-7000,"ISReplicateDoc","Unable to read data from the File");			
						freadStream.close();
						throw CImageServer.oExcep;
					}
					SMSFile.m_nOffset = DocOffset;
					SMSFile.m_nSize = 634880;
					SMSStat = hRemoteSMS.WriteFile(SMSFile,inData);
					if (SMSStat != 0)
					{	    
						mess = new String(hRemoteSMS.m_errStr);
						mess=mess+" "+SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral.ErrorLog(1,SMSStat,"ISReplicateDoc/WriteFile",mess);
						freadStream.close();
						throw CImageServer.oExcep;
					}
					DocOffset += 634880;
					lReadSize -= 634880;
				}
				catch (IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral.ErrorLog(4,-6012,"ISReplicateDoc","Exception while reading from the file "+ISExcep.getMessage());
					throw CImageServer.oExcep;
				}

			}
			// Read and write remaining bytes to the remote SMS file
			if( (lReadSize > 0) && (lReadSize < 634880) )
			{
				inData = new byte[lReadSize];
				try
				{
					Stat = readDataFromFile(freadStream,inData);
					if (Stat != lReadSize)
					{
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral.ErrorLog(4,-7000,"ISReplicateDoc","Unable to read data from the File");			
						freadStream.close();
						throw CImageServer.oExcep;
					}
					// SetAllAttributes resets path, label and mode together with offset and size,
					// so the tail write does not rely on fields left over from the loop.
					SMSFile.SetAllAttributes (SMSFilePath.value,SMSLabel.value,196610,DocOffset,lReadSize);
					SMSStat = hRemoteSMS.WriteFile(SMSFile,inData);
					if (SMSStat != 0)
					{	    
						mess = new String(hRemoteSMS.m_errStr);
						mess=mess+" "+SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral.ErrorLog(1,SMSStat,"ISReplicateDoc/WriteFile",mess);
						freadStream.close();
						throw CImageServer.oExcep;
					}
				}
				catch (IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral.ErrorLog(4,-6012,"ISReplicateDoc","Exception while reading from the file "+ISExcep.getMessage());
					throw CImageServer.oExcep;
				}
			}
		
			// Disconnects only on success; every failure path in the remote branch disconnects
			// before it throws.
			ISDisconnectFromRemoteSMS(hRemoteSMS);
		}
		else
		{
			// Write the recovery info to the local SMS
			try
			{
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray (oRecoverDoc,oDocDBData);
				if (Array.getLength(recData) != lRecoverSize)
				{
					CPISGeneral.ErrorLog(3,-6001,"ISReplicateDoc/ConvertRecoveryInfoToByteArray",
										"Recovery info data not build properly");			
					try
					{
						freadStream.close();
					}
					catch (IOException ISExcep)
					{
						CImageServer.writeErrorLog(cabinetName,"",ISExcep);
					}
					throw CImageServer.oExcep;
				}
			}
			catch (IOException ISExcep)
			{
				CPISGeneral.ErrorLog(3,-6012,"ISReplicateDoc/ConvertRecoveryInfoToByteArray",
									"Exception occured while building recovery info " +ISExcep.getMessage());			
				try
				{
					freadStream.close();
				}
				catch (IOException IOExcep)
				{
					CImageServer.writeErrorLog(cabinetName,"",ISExcep);
				}
				throw CImageServer.oExcep;
			}
			catch (NullPointerException e)
			{
				CPISGeneral.ErrorLog(3,-6020,"ISReplicateDoc/ConvertRecoveryInfoToByteArray",
									"Null values while parsing recovery info");			
				try
				{
					freadStream.close();
				}
				catch (IOException ISExcep)
				{
					CImageServer.writeErrorLog(cabinetName,"",ISExcep);
				}
				throw CImageServer.oExcep;
			}
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = lRecoverSize;
			SMSStat = CImageServer.hSMS.WriteFile(SMSFile,recData);
			if ( SMSStat != 0 )
			{
				mess = new String (CImageServer.hSMS.m_errStr);
				mess= mess +" " +SMSFile.m_sFileName;
				CPISGeneral.ErrorLog(1,SMSStat,"ISReplicateDoc/WriteFile",mess);	
				try
				{
					freadStream.close();
				}
				catch (IOException ISExcep)
				{
					CImageServer.writeErrorLog(cabinetName,"",ISExcep);
				}
				throw CImageServer.oExcep;
			}
		
			// Update doc offset to recovery size
			DocOffset += lRecoverSize;

			while ( lReadSize>=634880 )
			{
				try
				{
					inData = new byte[634880];
					Stat = readDataFromFile(freadStream,inData);
					if( Stat != 634880)
					{
						CPISGeneral.ErrorLog(4,-7000,"ISReplicateDoc","Unable to read data from the File");			
						freadStream.close();
						throw CImageServer.oExcep;
					}
					SMSFile.m_nOffset = DocOffset;
					SMSFile.m_nSize = 634880;
					SMSStat = CImageServer.hSMS.WriteFile(SMSFile,inData);
					if (SMSStat != 0)
					{	    
						CPISGeneral.ErrorLog(1,SMSStat,"ISReplicateDoc/WriteFile",CImageServer.hSMS.m_errStr);
						freadStream.close();
						throw CImageServer.oExcep;
					}
					DocOffset += 634880;
					lReadSize -= 634880;
				}
				catch (IOException ISExcep)
				{
					CPISGeneral.ErrorLog(4,-6012,"ISReplicateDoc","Exception while reading from the file "+ISExcep.getMessage());
					throw CImageServer.oExcep;
				}

			}
			// Read and write remaining bytes to the local SMS file
			if( (lReadSize > 0) && (lReadSize < 634880) )
			{
				inData = new byte[lReadSize];
				try
				{
					Stat = readDataFromFile(freadStream,inData);
					if (Stat != lReadSize)
					{
						CPISGeneral.ErrorLog(4,-7000,"ISReplicateDoc","Unable to read data from the File");			
						freadStream.close();
						throw CImageServer.oExcep;
					}
					SMSFile.SetAllAttributes (SMSFilePath.value,SMSLabel.value,196610,DocOffset,lReadSize);
					SMSStat = CImageServer.hSMS.WriteFile(SMSFile,inData);
					if (SMSStat != 0)
					{	    
						CPISGeneral.ErrorLog(1,SMSStat,"ISReplicateDoc/WriteFile",CImageServer.hSMS.m_errStr);
						freadStream.close();
						throw CImageServer.oExcep;
					}
				}
				catch (IOException ISExcep)
				{
					CPISGeneral.ErrorLog(4,-6012,"ISReplicateDoc","Exception while reading from the file "+ISExcep.getMessage());
					throw CImageServer.oExcep;
				}
			}
		}
		// Close local file
		try
		{
        		freadStream.close();
		}
		catch(IOException ISExcep)
		{
			CPISGeneral.ErrorLog(4,-6012,"ISReplicateDoc","Exception while closing the file "+ISExcep.getMessage());			
			throw CImageServer.oExcep;
		}
	}

	/**
	 * Reads ReadSize bytes, starting at DocOffset, from the image file of the given volume block
	 * through the local SMS handle, and writes them to a new local file named FileName. Old volume
	 * and disk ids are passed into the image file name, unlike ISReplicateDoc, which passes zeros.
	 */
	protected static void ISGetDocInFile (
			JPISIsIndex IsIndex,
			short 			ClientSite,      
			int 				VolBlockId,      
			String 			VolBlockPath,    
			int 				ReadSize,        
			int 				DocOffset,       
			String			FileName,
			short 			OldVolumeId,     
			short 			DiskId,          
			String 			Version				
			)throws JPISException
	{
		int				Stat				= 0;
		int				SMSStat				= 0;
		CSMSFileStruct	SMSFile;
		FileOutputStream fwriteStream		= null;
		byte[]			outData;
		JPDBString ImgFileName = new JPDBString ();
		if ( ! CPISGeneral.BuildImageFileName	(
				IsIndex.m_sVolumeId,
				VolBlockId,
				ClientSite,
				OldVolumeId,
				DiskId,
				Version,
				ImgFileName
				)
		   ) 
		{
			CPISGeneral.ErrorLog(3,-6001,"ISGetDocInFile/BuildImageFileName",
			"Conversion failed while building Image File Name");			
			throw CImageServer.oExcep;
		}
		JPDBString SMSLabel = new JPDBString ();
		JPDBString SMSFilePath = new JPDBString ();
		Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
		if ( Stat != 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,"ISGetDocInFile","Invalid SMS label length");			
			throw CImageServer.oExcep;
		}
		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
		SMSFile = new CSMSFileStruct();
		SMSFile.SetFileAttributes (SMSFilePath.value,SMSLabel.value,196610);
	
		// Create new file for writing
		try
		{
			// FileOutputStream creates the file or truncates an existing one, so any earlier
			// contents of FileName are lost.
			fwriteStream = new FileOutputStream(new File(FileName));
		}
		catch(IOException e)
		{
			CPISGeneral.ErrorLog(4,-6012,"ISGetDocInFile","Exception while creating a new file "+e.getMessage());			
			throw CImageServer.oExcep;
		}
		// Each full chunk is flushed right after it is written, so a failure on a later chunk
		// leaves the earlier bytes already on disk.
		while ( ReadSize >= 634880 )
		{
	
			outData = new byte[634880];
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = 634880;
			try
			{
				SMSStat = CImageServer.hSMS.ReadFile(SMSFile,outData);
				if (SMSStat != 0)
				{	    
					CPISGeneral.ErrorLog(1,SMSStat,"ISGetDocInFile/ReadFile",CImageServer.hSMS.m_errStr);
					fwriteStream.close();
					throw CImageServer.oExcep;
				}
			}
			catch (OutOfMemoryError ISExcep)
			{
				CPISGeneral.ErrorLog(3,-6018,"ISGetDocInFile","Not enough memory available while reading doc from SMS");			
				throw CImageServer.oExcep;
			}
			catch (IOException e)
			{
				CPISGeneral.ErrorLog(4,-6012,"ISGetDocInFile","Exception while closing the file "+e.getMessage());			
				throw CImageServer.oExcep;
			}
			try
			{
				fwriteStream.write(outData,0,Array.getLength(outData));
				fwriteStream.flush();
				DocOffset+=634880;
				ReadSize-=634880;
			}
			catch(IOException ISExcep)
			{
				CPISGeneral.ErrorLog(4,-6012,"ISGetDocInFile","Exception occured while writing to the file "+ISExcep.getMessage());			
				throw CImageServer.oExcep;
			}
			catch (OutOfMemoryError ISExcep)
			{
				CPISGeneral.ErrorLog(3,-6018,"ISGetDocInFile","Not enough memory available while getting doc on local disk");			
				throw CImageServer.oExcep;
			}
		}
		// Read remaining doc bytes and write them to the file
		if ( (ReadSize > 0) && (ReadSize < 634880))
		{
			outData = new byte[ReadSize];
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = ReadSize;
			try
			{
				SMSStat = CImageServer.hSMS.ReadFile(SMSFile,outData);
				if (SMSStat != 0)
				{
					CPISGeneral.ErrorLog(1,SMSStat,"ISGetDocInFile/ReadFile",CImageServer.hSMS.m_errStr);			
					fwriteStream.close();
					throw CImageServer.oExcep;
				}
			}
			catch (OutOfMemoryError ISExcep)
			{
				CPISGeneral.ErrorLog(3,-6018,"ISGetDocInFile","Not enough memory available while reading last chunk from SMS");			
				throw CImageServer.oExcep;
			}
			catch (IOException e)
			{
				CPISGeneral.ErrorLog(4,-6012,"ISGetDocInFile","Exception occured while closing the file "+e.getMessage());			
				throw CImageServer.oExcep;
			}
			try
			{
				fwriteStream.write(outData,0,Array.getLength(outData));
				fwriteStream.flush();
				fwriteStream.close();
			}
			catch(IOException ISExcep)
			{
				CPISGeneral.ErrorLog(4,-6012,"ISGetDocInFile","Exception while writing to the file "+ISExcep.getMessage());			
				throw CImageServer.oExcep;
			}
			catch (OutOfMemoryError ISExcep)
			{
				CPISGeneral.ErrorLog(3,-6018,"ISGetDocInFile","Not enough memory available while preparing doc on local disk");			
				throw CImageServer.oExcep;
			}
		}
	}


	//###################################################################
	//                  C L A S S     D E F I N I T I O N
	//###################################################################
   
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


	/**
	 * Static helpers that, among others, read image documents and volume blocks from SMS
	 * storage, scan them for document tags, and rewrite volume block attributes such as
	 * name, size and replicate type.
	 */
  /***************************************************************************
    Function    : 	ISGetDocString

    Description : 	Scans the volume block from DocStart for document tags,
                  reads the recovery info of each document found and
                  builds a string of "index#size#offset," entries.
                  The block is read in large sections; the remainder
                  at the end of the block is read in one last section.
 ***************************************************************************/
    protected static void ISGetDocString(String SMSLabel, String SMSFilePath, int DocStart,
                    int FileSize, JPISGetDocString DocString, JPDBShort NoOfDocs)
            throws JPISException
    {
        int SMSStat, count = 0, TagSize = 5, beginIndex = 0, fromIndex = 0;
        boolean validOffset = false;
        byte[] PartStr = null, ReadStr = null, TmpPartStr = null;
        byte[] outData = null;
        int ReadSize = 960;
        CSMSFileStruct SMSFile = new CSMSFileStruct();
        String docInfo = new String();
        String tagString = new String("ISDOC");

        // The block is opened in the read mode; the same value is used for the reads in the other
        // methods.
        SMSFile.SetFileAttributes(SMSFilePath,SMSLabel,196609);

		// Full 634880-byte sections are read while at least that much remains; anything shorter is
		// left for the final read below.
		while(DocStart<FileSize && (FileSize-DocStart) >= 634880)
		{
			outData = new byte[634880];
			SMSFile.m_nSize = 634880;
			SMSFile.m_nOffset = DocStart;

			SMSStat = CImageServer.hSMS.ReadFile(SMSFile,outData);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISGetDocString/ReadFile", CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep ;
			}
			if(PartStr== null)
				PartStr = outData;
			else
			{
				TmpPartStr = new byte[(PartStr.length + outData.length)];
				System.arraycopy(PartStr,0,TmpPartStr,0,PartStr.length);
				System.arraycopy(outData,0,TmpPartStr,PartStr.length,outData.length);

				PartStr = TmpPartStr;
			}
			int len = PartStr.length;
			while(true)
			{
				try
				{
					beginIndex = CPISGeneral.getBinaryStartIndex(PartStr,tagString.getBytes(CImageServer.ISEncoding),fromIndex);
				}
				catch(UnsupportedEncodingException e)
				{
					CPISGeneral.ErrorLog(1, SMSStat, "ISGetDocString/ReadFile","Encoding not supported :"+e.getMessage());
					throw CImageServer.oExcep;
				}
				if(beginIndex == -1)		//Substring not found in the byte array.
				{
					// A miss keeps the last TagSize-1 bytes unaccounted: DocStart advances by
					// len-4 but PartStr is dropped, so a tag split across two reads is not
					// reassembled; the next read starts at the new DocStart instead.
					DocStart += (len-TagSize+1);
					PartStr = null;
					fromIndex = beginIndex = 0;
					break;
				}
				fromIndex = beginIndex+TagSize;	//set from index for next call to getBinaryStartIndex
				// DocStart tracks the absolute block offset of the tag so it can be reported as
				// the document offset; it stays in step with beginIndex only while PartStr starts
				// at DocStart's old value.
				DocStart += beginIndex;
				// A tag whose 960-byte recovery info does not fit in the buffer is dropped with
				// the buffer; DocStart already points at the tag, so the next read starts there
				// and sees the tag and its info whole.
				if((fromIndex+ReadSize) > len)
				{
					fromIndex = beginIndex = 0;
					PartStr= null;
					break;
				}
				JPISRecoverDoc recDoc = new JPISRecoverDoc();
				try
				{
					ReadStr = new byte[ReadSize];
					System.arraycopy(PartStr,fromIndex,ReadStr,0,ReadSize);
					CPISGeneral.ConvertByteArrayToRecoveryInfo(ReadStr, recDoc,new JPDBRecoverDocData());
				}
				catch (IOException e)
				{
					CPISGeneral.ErrorLog(3, -6012, "ISGetDocString/ConvertByteArrayToRecoveryInfo", "Exception occured while preparing Recovery info " + e.getMessage());
					throw CImageServer.oExcep;
				}
				docInfo=docInfo.concat(recDoc.m_nDocIndex + "#" + recDoc.m_nDocSize + "#" + DocStart + ",");
				count++;
				// DocStart now points past the tag and the 960-byte recovery info, i.e. at the
				// first byte of the document body.
				DocStart += (TagSize+ReadSize); // skip the tag and the recovery info
				fromIndex+=(ReadSize);			// Move the index to next data.
				// If the document body runs past the buffered data, the whole body is skipped by
				// offset and the buffer dropped, so the next 634880-byte read starts right after
				// this document.
				if(fromIndex+recDoc.m_nDocSize >= len)
				{
					PartStr = null;
					fromIndex = beginIndex = 0;
					DocStart += recDoc.m_nDocSize;
					break;
				}
				DocStart+=(recDoc.m_nDocSize);
				// beginIndex becomes the buffer index just after this document; e.g. tag at 100,
				// size 2000 gives 100+5+960+2000 = 3065, and the buffer is trimmed to start there.
				beginIndex +=(TagSize+ReadSize+recDoc.m_nDocSize);
				len-=(beginIndex);
				TmpPartStr = new byte[(PartStr.length-beginIndex)];
				System.arraycopy(PartStr,beginIndex,TmpPartStr,0,TmpPartStr.length);
				PartStr = TmpPartStr;
				fromIndex = 0;
				beginIndex = 0;
				len = PartStr.length;
			}
		}
		// The tail of the block, shorter than one section, is read in one go and scanned to the
		// end.
		if(DocStart<FileSize && (FileSize-DocStart) < 634880)		//remaining data
		{
			outData = new byte[(FileSize-DocStart)];
			SMSFile.m_nOffset = DocStart;
			SMSFile.m_nSize = FileSize-DocStart;

			SMSStat = CImageServer.hSMS.ReadFile(SMSFile,outData);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISGetDocString/ReadFile", CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep ;
			}
			if(PartStr == null)
				PartStr = outData;
			else
			{
				TmpPartStr = new byte[(PartStr.length + outData.length)];
				System.arraycopy(PartStr,0,TmpPartStr,0,PartStr.length);
				System.arraycopy(outData,0,TmpPartStr,PartStr.length,outData.length);
				PartStr = TmpPartStr;
			}
			int len = PartStr.length;
			while(true)
			{
				try
				{
					beginIndex = CPISGeneral.getBinaryStartIndex(PartStr,tagString.getBytes(CImageServer.ISEncoding),fromIndex);
				}
				catch(UnsupportedEncodingException e)
				{
					CPISGeneral.ErrorLog(1, SMSStat, "ISGetDocString/ReadFile","Encoding not supported :"+e.getMessage());
					throw CImageServer.oExcep;
				}
				if(beginIndex == -1)		//Substring not found in the byte array.
				{
					// In the last section nothing follows, so the whole remainder is counted as
					// scanned and DocStart ends at FileSize.
					DocStart += len;
					fromIndex = beginIndex = 0;
					break;
				}
				DocStart += beginIndex;
				fromIndex=(beginIndex+TagSize);
				JPISRecoverDoc recDoc = new JPISRecoverDoc();
				try
				{
					ReadStr = new byte[ReadSize];
					// This copy assumes the tail holds the full 960-byte recovery info after the
					// tag; a shorter remainder makes arraycopy throw.
					System.arraycopy(PartStr,fromIndex,ReadStr,0,ReadSize);
					CPISGeneral.ConvertByteArrayToRecoveryInfo(ReadStr, recDoc,new JPDBRecoverDocData());
				}
				catch (IOException e)
				{
					CPISGeneral.ErrorLog(3, -6012, "ISGetDocString/ConvertByteArrayToRecoveryInfo", "Exception occured while preparing Recovery info " + e.getMessage());
					throw CImageServer.oExcep;
				}
				docInfo=docInfo.concat(recDoc.m_nDocIndex + "#" + recDoc.m_nDocSize + "#" + DocStart + ",");
				count++;
				DocStart+=(ReadSize+recDoc.m_nDocSize+TagSize); // DocStart will be the startPos for new Doc
				beginIndex +=(TagSize + ReadSize+recDoc.m_nDocSize);
				// Once the document body reaches the end of the tail buffer the scan stops;
				// DocStart may then lie past FileSize if the stored size exceeds the data.
				if(beginIndex >= len)
					break;
				else
				{
					len-=(beginIndex);
					TmpPartStr = new byte[(PartStr.length-beginIndex)];
					System.arraycopy(PartStr,beginIndex,TmpPartStr,0,TmpPartStr.length);
					PartStr = TmpPartStr;
					len = PartStr.length;
					fromIndex = beginIndex = 0;
				}
			}
		}
	// Entries are "index#size#offset," with a trailing comma; NoOfDocs is narrowed to short, so
	// counts above 32767 wrap.
	DocString.m_strDocString = new String(docInfo);
	// The caller can resume scanning from this offset, which points after the last document or
	// scanned byte.
	DocString.m_nNextDocStart = DocStart;
	NoOfDocs.value = (short)count;
    }

	/***************************************************************************
	 Function 	 :  ISRenameVolume
	 Description :  Sets the volume name in the recovery info of the volume block.
	 ***************************************************************************/
	protected static void ISRenameVolume(short VolumeId, int VolBlockId, short SiteId,
			String VolBlockPath, String SiteAddress, short PortId, String NewVolumeName,
			CSMSRqstr handleToSMS, String Version) throws JPISException
	{
		JPDBString ImgFileName = new JPDBString();
		if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, (short) 0, (short) 0, Version, ImgFileName))
		{
			CPISGeneral.ErrorLog(3,-6001,"ISRenameVolume","Conversion failed while building Image File name");
			throw CImageServer.oExcep;
		}
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
		if(Stat != 0)
		{
			CPISGeneral.ErrorLog(3,-6001,"ISRenameVolume","Invalid SMS label length");
			throw CImageServer.oExcep;
		}
		// Only versions 3.0, 3.5 and 4.0 have a header size; other versions keep 0 and, apart from 2.0,
		// read and write a zero-length header.
		short VolBlockHeader = 0;
		if (Version.trim().equals("3.0"))
		{
			VolBlockHeader = 112;
		}
		else if (Version.trim().equals("3.5") || Version.trim().equals("4.0"))
		{
			VolBlockHeader = 433;
		}
		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
		CSMSFileStruct SMSFile = new CSMSFileStruct();
		SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);

		short ClientSite = CImageServer.oClientSite.getClientSite();
		// Only a negative client site counts as not connected here, while ISChangeVolBlockSize
		// also rejects 0.
		if(ClientSite < 0)
		{
			CPISGeneral.ErrorLog(3, -6013, "ISRenameVolume", "Client not connected to SMS");
			throw CImageServer.oExcep;
		}
		else
		{
			// Version 2.0 volume blocks keep no volume block info, so nothing is rewritten.
			if(Version.trim().equals("2.0"))
				return;
			byte[] outData = new byte[(int)VolBlockHeader];
			int SMSStat = handleToSMS.ReadFile(SMSFile, outData);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISRenameVolume/ReadFile", handleToSMS.m_errStr);
				throw CImageServer.oExcep;
			}
			JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
			try
			{
				CPISGeneral.ConvertByteArrayToVolBlockInfo(outData, VolBlkInfo, Version);
			}
			catch (IOException e)
			{
				CPISGeneral.ErrorLog(3, -6012, "ISRenameVolume/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info " + e.getMessage());
				throw CImageServer.oExcep;
			}
			VolBlkInfo.m_strVolumeName = new String(NewVolumeName);

			// Now open the same for write purpose.
			SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, 0, VolBlockHeader);
			byte[] inData = null;
			try
			{
				inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo, Version);
				// The rebuilt header must be exactly the length read, or it would overwrite the
				// start of the document data or leave old bytes behind.
				if(Array.getLength(inData) != VolBlockHeader)
				{
					CPISGeneral.ErrorLog(3, -6001, "ISRenameVolume/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly");
					throw CImageServer.oExcep;
				}
			}
			catch (IOException ISExcep)
			{
				CPISGeneral.ErrorLog(3, -6012, "ISRenameVolume/ConvertVolBlockInfoToByteArray", "Exception occured while preparing Recovery info data " + ISExcep.getMessage());
				throw CImageServer.oExcep;
			}
			SMSStat = handleToSMS.WriteFile(SMSFile, inData);
			if (SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISRenameVolume/WriteFile", handleToSMS.m_errStr);
				throw CImageServer.oExcep;
			}
		}
	}

	/***************************************************************************
	 Function    : ISChangeVolBlockSize
	 Description : Sets the volume block size in the recovery info of the
	 volume block.
	 ***************************************************************************/
	protected static void ISChangeVolBlockSize(short VolumeId, int VolBlockId, short SiteId,
			String VolBlockPath, String SiteAddress, short PortId, short NewVolBlockSize,
 			CSMSRqstr handleToSMS, String Version) throws JPISException
	{
		JPDBString ImgFileName = new JPDBString();
		if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, (short) 0, (short) 0, Version, ImgFileName))
		{
			CPISGeneral.ErrorLog(3, -6001, "ISChangeVolBlockSize", "Conversion failed while building Image File name");
			throw CImageServer.oExcep;
		}
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
		if(Stat != 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "ISChangeVolBlockSize", "Invalid SMS label length");
			throw CImageServer.oExcep;
		}
		short VolBlockHeader = 0;
		if (Version.trim().equals("3.0"))
		{
			VolBlockHeader = 112;
		}
		else if (Version.trim().equals("3.5") || Version.trim().equals("4.0"))
		{
			VolBlockHeader = 433;
		}
		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
		CSMSFileStruct SMSFile = new CSMSFileStruct();
		SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);

		short ClientSite = CImageServer.oClientSite.getClientSite();
		// Unlike the rename and replicate-type methods, a client site of 0 is also refused here.
		if(ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3,-6013,"ISChangeVolBlockSize","Client not connected to SMS");
			throw CImageServer.oExcep;
		}
		else
		{
			if(Version.trim().equals("2.0"))
				return;
			byte[] outData = new byte[(int)VolBlockHeader];
			int SMSStat = handleToSMS.ReadFile(SMSFile, outData);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1,SMSStat,"ISChangeVolBlockSize/ReadFile",handleToSMS.m_errStr);
				throw CImageServer.oExcep;
			}
			JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
			try
			{
				CPISGeneral.ConvertByteArrayToVolBlockInfo(outData,VolBlkInfo, Version);
			}
			catch (IOException e)
			{
				CPISGeneral.ErrorLog(3,-6012,"ISChangeVolBlockSize/ConvertByteArrayToVolBlockInfo","Exception occured while preparing VolBlock info "+e.getMessage());
				throw CImageServer.oExcep;
			}
			// Only the block size changes; every other header field is written back as read.
			VolBlkInfo.m_sVolBlockSize = NewVolBlockSize;

			SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, 0, VolBlockHeader);
			byte[] inData = null;
			try
			{
				inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo, Version);
				// The rebuilt header must match the read length so the write covers exactly the
				// header and nothing past it.
				if(Array.getLength(inData) != VolBlockHeader)
				{
					CPISGeneral.ErrorLog(3,-6001,"ISChangeVolBlockSize/ConvertVolBlockInfoToByteArray","Recovery info data not build properly");
					throw CImageServer.oExcep;
				}
			}
			catch (IOException ISExcep)
			{
				CPISGeneral.ErrorLog(3,-6012,"ISChangeVolBlockSize",
									"Exception occured while preparing Recovery info data " + ISExcep.getMessage());
				throw CImageServer.oExcep;
			}
			SMSStat = handleToSMS.WriteFile(SMSFile,inData);
			if (SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISChangeVolBlockSize/WriteFile", handleToSMS.m_errStr);
				throw CImageServer.oExcep;
			}
		}
	}

	/***************************************************************************
	 Function    : ISChangeReplicateType
	 Description : Sets the replicate type in the recovery info of the
	 volume block.
	 ***************************************************************************/
	protected static void ISChangeReplicateType(short VolumeId, int VolBlockId,
			short SiteId, String VolBlockPath, String SiteAddress, short PortId,
			char NewReplicateType, CSMSRqstr handleToSMS, String Version) throws JPISException
	{
		JPDBString ImgFileName = new JPDBString();
		if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, (short) 0, (short) 0, Version, ImgFileName))
		{
			CPISGeneral.ErrorLog(3, -6001, "ISChangeReplicateType",
                                                        "Conversion failed while building Image File name");
			throw CImageServer.oExcep;
		}
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
		if(Stat != 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "ISChangeReplicateType", "Invalid SMS label length");
			throw CImageServer.oExcep;
		}
		short VolBlockHeader = 0;
		if (Version.trim().equals("3.0"))
		{
			VolBlockHeader = 112;
		}
		else if (Version.trim().equals("3.5") || Version.trim().equals("4.0"))
		{
			VolBlockHeader = 433;
		}
		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
		CSMSFileStruct SMSFile = new CSMSFileStruct();
		SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);

		short ClientSite = CImageServer.oClientSite.getClientSite();
		if(ClientSite < 0)
		{
			CPISGeneral.ErrorLog(3, -6013, "ISChangeReplicateType", "Client not connected to SMS");
			throw CImageServer.oExcep;
		}
		else
		{
			if(Version.trim().equals("2.0"))
				return;
			byte[] outData = new byte[(int)VolBlockHeader];
			int SMSStat = handleToSMS.ReadFile(SMSFile, outData);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISChangeReplicateType/ReadFile", handleToSMS.m_errStr);
				throw CImageServer.oExcep;
			}
			JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
			try
			{
				CPISGeneral.ConvertByteArrayToVolBlockInfo(outData, VolBlkInfo, Version);
			}
			catch (IOException e)
			{
				CPISGeneral.ErrorLog(3, -6012, "ISChangeReplicateType/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info " + e.getMessage());
				throw CImageServer.oExcep;
			}
			// Only the replicate type changes; the rest of the header is written back unchanged.
			VolBlkInfo.m_cReplicateType = NewReplicateType;

			SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, 0, VolBlockHeader);
			byte[] inData = null;
			try
			{
				inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo,Version);
				// A length mismatch is refused before writing, so a wrongly built header never
				// reaches storage.
				if(Array.getLength(inData) != VolBlockHeader)
				{
					CPISGeneral.ErrorLog(3, -6001, "ISChangeReplicateType/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly");
					throw CImageServer.oExcep;
				}
			}
			catch (IOException ISExcep)
			{
				CPISGeneral.ErrorLog(3, -6012, "ISChangeReplicateType/ConvertVolBlockInfoToByteArray", "Exception occured while preparing recovery info data " + ISExcep.getMessage());
				throw CImageServer.oExcep;
			}
	    		SMSStat = handleToSMS.WriteFile(SMSFile,inData);
	  		if (SMSStat != 0)
	  		{
				CPISGeneral.ErrorLog(1,SMSStat,"ISChangeReplicateType/WriteFile",handleToSMS.m_errStr);
	    			throw CImageServer.oExcep;
	  		}
		}
	}


	/**
	 * Static helpers that place documents and volume block headers on SMS storage, either through the
	 * shared local handle CImageServer.hSMS or through a CSMSRqstr connected for one call to another
	 * site. Every failure is logged through CPISGeneral.ErrorLog and then reported by throwing the
	 * shared CImageServer.oExcep.
	 */
	/**
	 * Writes one document held in Buf into its slot at DocOffset on the home site's volume block.
	 * The 965 byte recovery header goes in front of the data. Buf must be exactly
	 * DocInfo.m_nDocSize long. A remote site gets its own connection, which is closed on every
	 * exit path after it is opened.
	 */
	protected static void ISAddDocFromBuffer( short VolumeId,short HomeSite,int VolBlockId,String VolBlockPath,JPISRecoverDoc DocInfo,JPDBRecoverDocData DocDBInfo,byte[] Buf,
											int DocOffset,String HomeAdd,short HomePort, String Version ) throws JPISException
	{
		int			Stat, lWriteOffset, lDocSize, lRecoverSize, lReadSize, lExpandSize;
		JPDBString		ImgFileName,SMSFilePath, SMSLabel;
		int			SMSStat;
		short		ClientSite;
		byte[]		recData;
		CSMSRqstr	hRemoteSMS = null;

		ImgFileName = new JPDBString();
		if( !CPISGeneral.BuildImageFileName( VolumeId, VolBlockId, HomeSite, (short)0, (short)0, Version, ImgFileName ) )
		{
			CPISGeneral.ErrorLog( 3, -6001, "ISAddDocFromBuffer", "Conversion failed while building Image File name" );
			throw CImageServer.oExcep;
		}
		SMSLabel  	= new JPDBString();
		SMSFilePath = new JPDBString();
		Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath );
		if( Stat != 0 )
		{
			CPISGeneral.ErrorLog( 3, -6001, "ISAddDocFromBuffer", "Invalid SMS label length" );
			throw CImageServer.oExcep;
		}
		SMSFilePath.value = SMSFilePath.value.concat( ImgFileName.value );

		ClientSite = CImageServer.oClientSite.getClientSite(); // Get SiteId of mag cab

		//Check if mag cab is connected to SMS
		if ( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog( 3, -6013, "ISAddDocFromBuffer", "Client not connected to SMS" );
			throw CImageServer.oExcep;
		}	
		lWriteOffset = DocOffset; // upadate write offset
		lDocSize = DocInfo.m_nDocSize;
		lRecoverSize = 965; // Set recover info size
		// lReadSize and lExpandSize are computed but not read again in this method. For a 10000
		// byte document at offset 2000, the slot spans 2000 to 12965.
		lReadSize = lDocSize+lRecoverSize; // Set read size
		lExpandSize = lWriteOffset + lDocSize + lRecoverSize;

		//Build Recovery Information of required document
		try
		{
			recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,DocDBInfo);
			// The recovery header must be exactly 965 bytes, or it would overlap the document data
			// written just after it.
			if ( Array.getLength( recData ) != lRecoverSize )
			{
				CPISGeneral.ErrorLog( 3, -6001, "ISAddDocFromBuffer/ConvertRecoveryInfoToByteArray", "Recovery info data not build properly" );
				throw CImageServer.oExcep;
			}
		}catch(IOException ISExcep)		// Build failed due to io exception.
		{
			CPISGeneral.ErrorLog( 3, -6012, "ISAddDocFromBuffer/ConvertRecoveryInfoToByteArray", "Exception while building recovery info data " + ISExcep.getMessage() );
			throw CImageServer.oExcep;
		}catch(NullPointerException e)
		{   
			CPISGeneral.ErrorLog( 3, -6020, "ISAddDocFromBuffer", "Null values while parsing recovery info" );
			throw CImageServer.oExcep;
		}
		// Buf is checked against the recorded size before anything is written, so a mismatched
		// buffer never leaves a partial slot behind.
		if ( lDocSize != Array.getLength( Buf ) )
		{
			CPISGeneral.ErrorLog( 4, -7000, "ISAddDocFromBuffer", "Size of Buffer to be added has been changed during operation" );
			throw CImageServer.oExcep;
		}
		//If Site where document is to be written is same as that of SMSMagCab
		CSMSFileStruct SMSFile = new CSMSFileStruct();
		SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);

		if ( ClientSite == HomeSite )
		{
			// On the volume block, a document occupies a slot of 965 recovery bytes followed by
			// the document bytes. The data goes at DocOffset + 965, and the recovery header goes
			// at DocOffset afterwards.
			lWriteOffset += lRecoverSize;	// begin writing data of required document
			SMSFile.m_nOffset = lWriteOffset;
			SMSFile.m_nSize = lDocSize;
			SMSStat = CImageServer.hSMS.WriteFile( SMSFile, Buf );

			//Check if data where write SMS succeded or not
			if ( SMSStat != 0 )
			{
				CPISGeneral.ErrorLog( 1, SMSStat, "ISAddDocFromBuffer/WriteFile", CImageServer.hSMS.m_errStr );
				throw CImageServer.oExcep;
			}
			// The offset is reset to the slot start so the 965 byte recovery header lands in front
			// of the data just written. Recovery data is written only after the document data has
			// been written.
			lWriteOffset = DocOffset;
			SMSFile.m_nOffset = lWriteOffset;
			SMSFile.m_nSize = lRecoverSize;
			SMSStat = CImageServer.hSMS.WriteFile( SMSFile, recData );

			//Check if data where write SMS succeded or not for Recovery information
			if ( SMSStat != 0 )
			{
				CPISGeneral.ErrorLog( 1, SMSStat, "ISAddDocFromBuffer/WriteFile", CImageServer.hSMS.m_errStr );
				throw CImageServer.oExcep;
			}
		}
		else //if the request is for remote site
		{
			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS( hRemoteSMS, HomeAdd, HomePort );

			lWriteOffset += lRecoverSize;	// begin writing data of required document
			SMSFile.m_nOffset = lWriteOffset;
			SMSFile.m_nSize = lDocSize;
			SMSStat = hRemoteSMS.WriteFile( SMSFile, Buf );
			
			//Check if data where write SMS succeded or not
			if ( SMSStat != 0 )
			{
				// The error text is copied before disconnecting, and the file name is appended so
				// the log shows which block failed.
				String mess = new String(hRemoteSMS.m_errStr);
				mess = mess+" "+SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS( hRemoteSMS );
				CPISGeneral.ErrorLog( 1, SMSStat, "ISAddDocFromBuffer/WriteFile", mess );
				throw CImageServer.oExcep;
			}
			lWriteOffset = DocOffset;
			SMSFile.m_nOffset = lWriteOffset;
			SMSFile.m_nSize = lRecoverSize;
			SMSStat = hRemoteSMS.WriteFile( SMSFile, recData );
			
			//Check if data where write SMS succeded or not
			if ( SMSStat != 0 )
			{
				String mess = new String(hRemoteSMS.m_errStr);
				mess = mess+" "+SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS( hRemoteSMS );
				CPISGeneral.ErrorLog( 1, SMSStat, "ISAddDocFromBuffer/WriteFile", mess );
				throw CImageServer.oExcep;
			}
			ISDisconnectFromRemoteSMS( hRemoteSMS );
		}
	}

	/**
	 * Copies one document from the local work file into the volume block on ReplicaSite. The
	 * caller supplies hRemoteSMS already connected, and this method never disconnects it. The work
	 * file must hold exactly DocSize bytes.
	 */
	protected static void ISReplicateDocWithConnection( JPISIsIndex IsIndex, short ReplicaSite, int VolBlockId, String VolBlkPath
							,int DocOffset,int DocSize, CSMSRqstr hRemoteSMS, JPISRecoverDoc oRecoverDoc, JPDBRecoverDocData oDocDBData, String Version,String cabinetName) throws JPISException
	{
		JPDBString		ImgFileName,SMSFilePath,SMSLabel;
		FileInputStream freadStream;
		int				Stat, lWriteOffset, lReadSize, lRecoverSize, SMSStat;
		short			ClientSite;
		byte[]			recData = null;
		
		ClientSite = CImageServer.oClientSite.getClientSite();		// Get the current SiteId of mag cab
		if( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog( 3, -6013, "ISReplicateDocWithConnection", "Client not connected to SMS" );
			throw CImageServer.oExcep;
		}
		
		//Build Image Name of required document
		ImgFileName = new JPDBString();

		if( !CPISGeneral.BuildImageFileName( IsIndex.m_sVolumeId, VolBlockId, ReplicaSite, (short)0, (short)0, Version, ImgFileName ) )
		{
			CPISGeneral.ErrorLog( 3, -6001, "ISReplicateDocWithConnection", "Conversion failed while building Image File name" );
			throw CImageServer.oExcep;
		}
		SMSLabel = new JPDBString();
		SMSFilePath = new JPDBString();
		Stat = CPISGeneral.ProcessSMSPath( VolBlkPath, SMSLabel, SMSFilePath );
		
		if( Stat != 0 )
		{
			CPISGeneral.ErrorLog( 3, -6001, "ISReplicateDocWithConnection", "Invalid SMS label length" );
			throw CImageServer.oExcep;
		}
		SMSFilePath.value = SMSFilePath.value.concat( ImgFileName.value );
		// The work file name is built from the cabinet, volume, document index and replica site,
		// so each replica of a document gets its own file.
		File hf = new File("C:\\WorkFile_"+cabinetName+"_"+IsIndex.m_sVolumeId+"_"+IsIndex.m_nDocIndex+"_"+ReplicaSite);

		try
		{
			freadStream = new FileInputStream(hf);
		}catch(FileNotFoundException ISExcep)
		{
			CPISGeneral.ErrorLog( 4, -7000, "ISReplicateDocWithConnection", "Work File not found "+ ISExcep.getMessage());
			throw CImageServer.oExcep;
		}
		// Calculte read Size
		lReadSize = DocSize;
		lRecoverSize = 965;
		
		// The work file length must equal DocSize. Any difference means the file changed after the
		// size was recorded, so the copy is refused before anything is written.
		if( lReadSize != hf.length() )
		{
			CPISGeneral.ErrorLog( 4, -7000, "ISReplicateDocWithConnection", "Size of Work File to be added has been changed during operation" );
			throw CImageServer.oExcep;
		}
		
		//Now the required document whose number is "nDocIndex" should be added to Text vol. On Site "ReplicaSite"  
		CSMSFileStruct SMSFile = new CSMSFileStruct();
		SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);
		
		// Data is sent only when the replica is on another site than this client. If the sites
		// match, nothing is written and the work file is only closed.
		if ( ClientSite != ReplicaSite )
			{
				try
				{
				// Build Recovery Information of required document
					recData = CPISGeneral.ConvertRecoveryInfoToByteArray(oRecoverDoc,oDocDBData);
					if ( Array.getLength( recData ) != lRecoverSize )
					{
						CPISGeneral.ErrorLog( 3, -6001, "ISReplicateDocWithConnection/ConvertRecoveryInfoToByteArray", "Recovery info data not build properly" );
						try
						{
							freadStream.close();
						}catch(IOException ISExcep)
						{
							CImageServer.writeErrorLog(cabinetName,"",ISExcep);
						}
						throw CImageServer.oExcep;
					}
				}catch(IOException ISExcep)		// Build failed due to io exception.
				{
					CPISGeneral.ErrorLog( 3, -6012, "ISReplicateDocWithConnection/ConvertRecoveryInfoToByteArray", "Exception occured while building recovery info " + ISExcep.getMessage() );
					try
					{
						freadStream.close();
					}catch(IOException IOExcep)
					{
						CImageServer.writeErrorLog(cabinetName,"",ISExcep);
					}
					throw CImageServer.oExcep;
				}catch(NullPointerException e)
				{   
					CPISGeneral.ErrorLog( 3, -6020, "ISReplicateDocWithConnection/ConvertRecoveryInfoToByteArray", "Null values while parsing recovery info" );
					try
					{
						freadStream.close();
					}catch(IOException ISExcep)
					{
						CImageServer.writeErrorLog(cabinetName,"",ISExcep);
					}
					throw CImageServer.oExcep;
				}
				
				lWriteOffset = DocOffset;		// Offset from where the Recovery info need to be added
				SMSFile.m_nOffset = lWriteOffset;
				SMSFile.m_nSize = lRecoverSize;
				SMSStat = hRemoteSMS.WriteFile( SMSFile, recData );
				// Check if data write failed
				
				if ( SMSStat != 0 )
				{
					String mess = new String(hRemoteSMS.m_errStr);
					mess = mess+" "+SMSFile.m_sFileName;
					CPISGeneral.ErrorLog( 1, SMSStat, "ISReplicateDocWithConnection/WriteFile", mess );
					try
					{
						freadStream.close();
					}catch(IOException ISExcep)
					{
						CImageServer.writeErrorLog(cabinetName,"",ISExcep);
					}
					throw CImageServer.oExcep;
				}
				// The document data starts right after the 965 byte recovery header. Each full
				// block advances the write offset by exactly the amount read, so the file position
				// and the remote offset stay in step.
				lWriteOffset += lRecoverSize;			// Increase offset for writing from next position and also equivalent to read offset
				// The work file is copied in full blocks of 634880 bytes, then one shorter tail.
				// For DocSize 1500000, two full blocks (1269760 bytes) go to DocOffset+965 and
				// DocOffset+965+634880, and the 230240 byte tail follows them.
				while( lReadSize >= 634880 )
				{
					try
					{
						byte[] inData = new byte[634880];
					// read one full block from the file
						Stat = readDataFromFile ( freadStream, inData );
						if ( Stat != 634880 )
						{
							CPISGeneral.ErrorLog( 4, -7000, "ISReplicateDocWithConnection", "Unable to read data from the File" );
							freadStream.close();
							throw CImageServer.oExcep;
						}
						SMSFile.m_nOffset = lWriteOffset;
						SMSFile.m_nSize = 634880;
						SMSStat = hRemoteSMS.WriteFile( SMSFile, inData );
						
						// Check if data write failed
						if ( SMSStat != 0 )
						{
							String mess = new String(hRemoteSMS.m_errStr);
							mess = mess+" "+SMSFile.m_sFileName;
							CPISGeneral.ErrorLog( 1, SMSStat, "ISReplicateDocWithConnection/WriteFile", mess );
							freadStream.close();
							throw CImageServer.oExcep;
						}
						lWriteOffset += 634880;
						lReadSize -= 634880;
					}catch(IOException ISExcep)
					{
						CPISGeneral.ErrorLog( 4, -6012,"ISReplicateDocWithConnection", "Exception while reading from the file "+ ISExcep.getMessage() );
						throw CImageServer.oExcep;
					}
				}
				
				// This block is reached only when a tail shorter than one full block remains. When
				// DocSize is an exact multiple of 634880, or is zero, the tail write is skipped.
				if( lReadSize > 0 && lReadSize < 634880 )
				{
					byte[] inData = new byte[lReadSize];
					try
					{
						// read remaining bytes from the file
						Stat = readDataFromFile ( freadStream, inData );

						if ( Stat != lReadSize )
						{
							CPISGeneral.ErrorLog( 4, -7000, "ISReplicateDocWithConnection", "Unable to read data from the File" );
							freadStream.close();
							throw CImageServer.oExcep;
						}
						// SetAllAttributes resets name, label, mode, offset and size together, so
						// the tail write does not keep the fixed 634880 size from the loop.
						SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, lWriteOffset, lReadSize);

						SMSStat = hRemoteSMS.WriteFile( SMSFile, inData );
						// Check if data write failed
						if ( SMSStat != 0 )
						{
							String mess = new String(hRemoteSMS.m_errStr);
							mess = mess+" "+SMSFile.m_sFileName;
							CPISGeneral.ErrorLog( 1, SMSStat, "ISReplicateDocWithConnection/WriteFile", mess );
							freadStream.close();
							throw CImageServer.oExcep;
						}
					}catch(IOException ISExcep)
					{
						CPISGeneral.ErrorLog( 4, -6012,"ISReplicateDocWithConnection", "Exception while reading from the file "+ ISExcep.getMessage() );
						throw CImageServer.oExcep;
					}
				}
			}
			try
			{
				// The work file is closed on success and on every logged failure path above,
				// except when reading or writing a block throws an IOException.
				freadStream.close(); // At last file must be closed
			}catch(IOException ISExcep)
			{
				CPISGeneral.ErrorLog( 4, -6012,"ISReplicateDoc", "Exception while closing the file "+ ISExcep.getMessage() );
				throw CImageServer.oExcep;
			}
			return;
	}
	
	
	/**
	 * Moves a volume block file from DefVolumePath to NewDefVolumePath on SiteId. For versions
	 * other than 2.0, it then rewrites the block header so that its stored default path and block
	 * path both name the new location.
	 */
	protected static void ISChangeDefVolumePath( short VolumeId,short SiteId, int	VolBlockId, String	DefVolumePath,
											String NewDefVolumePath, String SiteAddress, short PortId, String Version) throws JPISException
	{
		int				SMSStat, Stat;
		JPDBString			ImgFileName,SMSFilePath,SMSLabel;
		JPISRecoverVolBlock		VolBlkInfo;
		CSMSRqstr		hRemoteSMS=null;
		short			ClientSite;
		byte[]			inData;
		short VolBlockHeader = 0;


		ImgFileName = new JPDBString();
		if( !CPISGeneral.BuildImageFileName( VolumeId, VolBlockId, SiteId, (short) 0, (short) 0, Version, ImgFileName ) )
		{
			CPISGeneral.ErrorLog( 3, -6001, "ISChangeDefVolumePath", "Conversion failed while building Image File name" );
			throw CImageServer.oExcep;
		}

		SMSLabel = new JPDBString();
		SMSFilePath = new JPDBString();
		Stat = CPISGeneral.ProcessSMSPath( DefVolumePath, SMSLabel, SMSFilePath );
		
		if( Stat != 0 )		//  Invalid SMS Label Length
		{
			CPISGeneral.ErrorLog( 3, -6001, "ISChangeDefVolumePath", "Invalid SMS label length" );
			throw CImageServer.oExcep;
		}
		SMSFilePath.value = SMSFilePath.value.concat( ImgFileName.value );
		//Populating the File structure with the required structure
		CSMSFileStruct SrcFile = new CSMSFileStruct();
		SrcFile.m_sFileName = new String(SMSFilePath.value);
		SrcFile.m_sVolName = new String(SMSLabel.value);
		SrcFile.m_nOpenMode = 8;
		SMSLabel = new JPDBString();
		SMSFilePath = new JPDBString();
		Stat = CPISGeneral.ProcessSMSPath( NewDefVolumePath, SMSLabel, SMSFilePath );
		
		if( Stat != 0 )		//  Invalid SMS Label Length
		{
			CPISGeneral.ErrorLog( 3, -6001, "ISChangeDefVolumePath", "Invalid SMS label length" );
			throw CImageServer.oExcep;
		}
		// Header size of the volume block depends on the version
		if(Version.trim().equals("3.0"))
			VolBlockHeader = 112;
		
		else if(Version.trim().equals("3.5") || Version.trim().equals("4.0"))
				VolBlockHeader = 433;
		
		// The same image file name is used for source and destination, so only the label and
		// directory change.
		SMSFilePath.value =  SMSFilePath.value.concat( ImgFileName.value );
		CSMSFileStruct DestFile = new CSMSFileStruct();
		DestFile.m_sFileName = new String(SMSFilePath.value);
		DestFile.m_sVolName = new String(SMSLabel.value);
		ClientSite = CImageServer.oClientSite.getClientSite();
		if( ClientSite == SiteId )
		{
			//Use SMS's MoveFile function
			SMSStat = CImageServer.hSMS.MoveFile( SrcFile, DestFile );
			if( SMSStat != 0 )
			{
				CPISGeneral.ErrorLog( 1, SMSStat, "ISChangeDefVolumePath/MoveFile", CImageServer.hSMS.m_errStr );
				throw CImageServer.oExcep;
			}
			// A 2.0 volume block has no header to update, so only the file move is done.
			if ( ! ( Version.trim().equals("2.0") ) )
			{
				inData = new byte[VolBlockHeader];
				// The header is read from offset 0 of the moved file, after the move has
				// succeeded. If this step fails, the file stays at the new path and its header
				// still names the old one.
				DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);
				SMSStat = CImageServer.hSMS.ReadFile( DestFile, inData );
				if( SMSStat != 0 )
				{
					CPISGeneral.ErrorLog( 1, SMSStat, "ISChangeDefVolumePath/ReadFile", CImageServer.hSMS.m_errStr );
					throw CImageServer.oExcep;
				}
				VolBlkInfo = new JPISRecoverVolBlock();
				try
				{
					CPISGeneral.ConvertByteArrayToVolBlockInfo( inData, VolBlkInfo, Version );
				}
				catch(IOException e)	// Parsing failed due to io exception.
				{
					CPISGeneral.ErrorLog( 3, -6012, "ISChangeDefVolumePath/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info " + e.getMessage() );
					throw CImageServer.oExcep;
				}
				VolBlkInfo.m_strDefVolumePath = NewDefVolumePath;		// Set the New Default Volume path information
				VolBlkInfo.m_strVolBlockPath = NewDefVolumePath;		// Set the New Default VolBlock path information

				DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, 0, VolBlockHeader);			// Set attributes for writing the header back
				try
				{
					inData = CPISGeneral.ConvertVolBlockInfoToByteArray( VolBlkInfo, Version );
					// The rebuilt header must keep the exact header size, so it overwrites only
					// the header region and not the data that follows.
					if ( Array.getLength( inData ) != VolBlockHeader )
					{
						CPISGeneral.ErrorLog( 3, -6001, "ISChangeDefVolumePath/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly" );
						throw CImageServer.oExcep;
					}

				}
				catch(IOException ISExcep)		// Build failed due to io exception.
				{
					CPISGeneral.ErrorLog( 3, -6012, "ISChangeDefVolumePath/ConvertVolBlockInfoToByteArray", "Exception occured while building recover info data " + ISExcep.getMessage() );
					throw CImageServer.oExcep;
				}
				SMSStat = CImageServer.hSMS.WriteFile( DestFile, inData );
				if( SMSStat != 0 )
				{
					CPISGeneral.ErrorLog( 1, SMSStat, "ISChangeDefVolumePath/WriteFile", CImageServer.hSMS.m_errStr );
					throw CImageServer.oExcep;
				}
			}
		}
		else
		{
			hRemoteSMS = new CSMSRqstr();
			// The remote connection is made only for this call and is closed before each throw. On
			// success it is not closed here.
			ISConnectToRemoteSMS( hRemoteSMS, SiteAddress, PortId );

			SMSStat = hRemoteSMS.MoveFile( SrcFile, DestFile );
			if( SMSStat != 0 )
			{
				CPISGeneral.ErrorLog( 1, SMSStat, "ISChangeDefVolumePath/MoveFile", hRemoteSMS.m_errStr );
				ISDisconnectFromRemoteSMS( hRemoteSMS );
				throw CImageServer.oExcep;
			}

			if ( ! ( Version.trim().equals("2.0") ) )
			{
				inData = new byte[VolBlockHeader];
				DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);

				SMSStat = hRemoteSMS.ReadFile( DestFile, inData );
				if( SMSStat != 0 )
				{
					CPISGeneral.ErrorLog( 1, SMSStat, "ISChangeDefVolumePath/ReadFile", hRemoteSMS.m_errStr );
					ISDisconnectFromRemoteSMS( hRemoteSMS );
					throw CImageServer.oExcep;
				}

				VolBlkInfo = new JPISRecoverVolBlock();
				try
				{
					CPISGeneral.ConvertByteArrayToVolBlockInfo( inData, VolBlkInfo, Version );
				}
				catch(IOException e)	// Parsing failed due to io exception.
				{
					CPISGeneral.ErrorLog( 3, -6012, "ISChangeDefVolumePath/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info " + e.getMessage() );
					ISDisconnectFromRemoteSMS( hRemoteSMS );
					throw CImageServer.oExcep;
				}
				VolBlkInfo.m_strDefVolumePath = NewDefVolumePath;		// Set the New Default Volume path information
				VolBlkInfo.m_strVolBlockPath = NewDefVolumePath;		// Set the New Default VolBlock path information

				DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, 0, VolBlockHeader);			// Set attributes for writing the header back
				try
				{
					inData = CPISGeneral.ConvertVolBlockInfoToByteArray( VolBlkInfo, Version );

					if ( Array.getLength( inData ) != VolBlockHeader )
					{
						CPISGeneral.ErrorLog( 3, -6001, "ISChangeDefVolumePath/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly" );
						ISDisconnectFromRemoteSMS( hRemoteSMS );
						throw CImageServer.oExcep;
					}
				}
				catch(IOException ISExcep)		// Build failed due to io exception.
				{
					CPISGeneral.ErrorLog( 3, -6012, "ISChangeDefVolumePath/ConvertVolBlockInfoToByteArray", "Exception occured while preparing recovery info data " + ISExcep.getMessage() );
					ISDisconnectFromRemoteSMS( hRemoteSMS );
					throw CImageServer.oExcep;
				}

				SMSStat = hRemoteSMS.WriteFile( DestFile, inData );
				if( SMSStat != 0 )
				{
					CPISGeneral.ErrorLog( 1, SMSStat, "ISChangeDefVolumePath/WriteFile", hRemoteSMS.m_errStr );
					ISDisconnectFromRemoteSMS( hRemoteSMS );
					throw CImageServer.oExcep;
				}
			}
		}
	}



    /**
     * Returns an SMS handle for SiteId; callers should release it through FreeSMSHandle.
     */
    protected CSMSRqstr GetSMSHandle(short SiteId, String SiteAddress,
                                        short PortId) throws JPISException {
        CSMSRqstr handleToSMS;

        // The client's own site reuses the shared handle; any other site gets a new connection.
        if ( CImageServer.oClientSite.getClientSite() == SiteId )
            return CImageServer.hSMS;

        // Creating handle to SMS
        handleToSMS = new CSMSRqstr();
        ISConnectToRemoteSMS(handleToSMS, SiteAddress, PortId);

        return handleToSMS;
    }

    /**
     * The shared handle is never disconnected here; only handles opened for remote sites are.
     */
    protected void FreeSMSHandle(CSMSRqstr handleToSMS) throws JPISException {
        if ( !handleToSMS.equals(CImageServer.hSMS) )
            ISDisconnectFromRemoteSMS(handleToSMS);
    }

    /**
     * Writes the 433 byte recovery header of a volume block to SMS, on the local handle when
     * RepSite is the client site and over a temporary connection otherwise.
     */
    protected static void ISCreateIntermediateVolBlock(short VolumeId,
                    short RepSite, JPISRecoverVolBlock RemoteVolBlockInfo,
                    String RemoteSiteAdd, short PortId, int VolBlockId,
                    String Version) throws JPISException {
        CSMSRqstr hRemoteSMS = null;
        JPDBString ImgFileName = new JPDBString();
        if ( !CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, RepSite,
                        (short)0, (short)0, Version, ImgFileName) ) {
            CPISGeneral.ErrorLog(3, -6001,
                "ISCreateIntermediateVolBlock",
                "Conversion failed while building Image File name");
            throw CImageServer.oExcep;
        }

        // Creating SMS file name i.e "Path/ImageFileName"
        JPDBString SMSLabel = new JPDBString();
        JPDBString SMSFilePath = new JPDBString();
        int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockInfo.
                                m_strDefVolumePath, SMSLabel, SMSFilePath);
        if ( Stat != 0 ) {
            CPISGeneral.ErrorLog(3, -6001,
                "ISCreateIntermediateVolBlock", "Invalid SMS label length");
            throw CImageServer.oExcep;
        }
        // The image file name is appended straight onto the processed path to form the full SMS
        // file name.
        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

        // Recovery info data
        byte  inData[];
        try {
            inData = CPISGeneral.ConvertVolBlockInfoToByteArray(
                                RemoteVolBlockInfo, Version);
            // This method always expects the 433 byte header, whatever Version holds;
            // ISCreateIntermediateVolBlock1 picks the size by version.
            if ( (Array.getLength(inData)) != 433) {
                CPISGeneral.ErrorLog(3, -6001,
                        "ISCreateIntermediateVolBlock/ConvertVolBlockInfo" +
                                "ToByteArray", "Recovery info data not build " +
                                "properly");
                throw CImageServer.oExcep;
            }
        } catch(IOException ISExcep) {
            CPISGeneral.ErrorLog(3, -6012,
                "ISCreateIntermediateVolBlock/ConvertVolBlockInfoToByteArray",
                "Exception occured while building recovery info data " +
                                            ISExcep.getMessage());
            throw CImageServer.oExcep;
        }

        CSMSFileStruct SMSImgFile = new CSMSFileStruct();
        // The write starts at offset 0 and covers exactly the 433 header bytes.
        SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value,
                65536, 0, 433);

        // Writing data to  the intermediate volume file
        // Getting the client site
        short ClientSite = CImageServer.oClientSite.getClientSite();
        // A site of zero or less means the client has no SMS connection.
        if ( ClientSite <= 0 ) {
            CPISGeneral.ErrorLog(3, -6013,
                    "ISCreateIntermediateVolBlock", "Client not connected to SMS");
            throw CImageServer.oExcep;
        }

        // A different replica site needs its own connection, which is closed on success and on
        // each write failure.
        if ( ClientSite != RepSite ) {
            hRemoteSMS = new CSMSRqstr();
            ISConnectToRemoteSMS(hRemoteSMS, RemoteSiteAdd, PortId);

            // writing recovery info data
            int SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
            if ( SMSStat != 0 ) {
                switch(SMSStat) {
                    // Status 80 triggers one retry with open mode 196609; any other status, or a
                    // second failure, is logged and raised.
                    case 80:            SMSImgFile.m_nOpenMode = 196609;
                                        SMSStat = hRemoteSMS.WriteFile
                                                    (SMSImgFile, inData);
                                        if ( SMSStat != 0 ) {
                                            String mess = new
                                                    String(hRemoteSMS.m_errStr);
                                            ISDisconnectFromRemoteSMS
                                                    (hRemoteSMS);
                                            CPISGeneral.ErrorLog(1,
                                                SMSStat,
                                        "ISCreateIntermediateVolBlock/WriteFile",
                                                mess);
                                            throw CImageServer.oExcep;
                                        }
                                        break;
                    default: {
                        String mess = new String(hRemoteSMS.m_errStr);
                        ISDisconnectFromRemoteSMS(hRemoteSMS);
                        CPISGeneral.ErrorLog(1, SMSStat,
                                "ISCreateIntermediateVolBlock/WriteFile", mess);
                        throw CImageServer.oExcep;
                    }
                }
            }
            ISDisconnectFromRemoteSMS(hRemoteSMS);
        } else {
            // writing recovery info data
            int SMSStat = CImageServer.hSMS.WriteFile(SMSImgFile, inData);
            if ( SMSStat != 0 ) {
                switch(SMSStat) {
                    // Status 80 triggers one retry with open mode 196609, as in the remote branch;
                    // this handle is shared, so it is not disconnected.
                    case 80:            SMSImgFile.m_nOpenMode = 196609;
                                        SMSStat = CImageServer.hSMS.WriteFile
                                                    (SMSImgFile, inData);
                                        if ( SMSStat != 0 ) {
                                            CPISGeneral.ErrorLog(1,
                                            SMSStat,
                                        "ISCreateIntermediateVolBlock/WriteFile",
                                            CImageServer.hSMS.m_errStr);
                                            throw CImageServer.oExcep;
                                        }
                                        break;
                    default:
                        CPISGeneral.ErrorLog(1, SMSStat,
                            "ISCreateIntermediateVolBlock", CImageServer.hSMS.m_errStr);
                        throw CImageServer.oExcep;
                }
            }
        }
    }

    /**
     * Copies a document file into an image file after a 965 byte recovery record at DocOffset,
     * writing locally when HomeSite is the client site and remotely otherwise.
     */
    protected void ISAddDoc1(short VolumeId, short HomeSite,
                int VolBlockId, String VolBlockPath,
                JPISRecoverDoc DocInfo, JPDBRecoverDocData DocDBInfo,
                String FileName, int DocOffset, String HomeAdd,
                short HomePort, String Version) throws JPISException {
        CSMSRqstr hRemoteSMS = null;
        JPDBString ImgFileName = new JPDBString();
        if ( !CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, HomeSite,
                        (short)0, (short)0, Version, ImgFileName) ) {
            CPISGeneral.ErrorLog(3, -6001,
                    "ISAddDoc1", "Conversion failed while building Image " +
                    "File name");
            throw CImageServer.oExcep;
        }

        // Creating SMS file name i.e "Path/ImageFileName"
        JPDBString SMSLabel = new JPDBString();
        JPDBString SMSFilePath = new JPDBString();
        int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel,
                SMSFilePath);
        if ( Stat != 0 ) {
            CPISGeneral.ErrorLog(3, -6001,
                    "ISAddDoc1", "Invalid SMS label length");
            throw CImageServer.oExcep;
        }
        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

        // Getting the client site
        short ClientSite = CImageServer.oClientSite.getClientSite();
        // A site of zero or less means the client has no SMS connection, so nothing is opened yet.
        if ( ClientSite <= 0 ) {
            CPISGeneral.ErrorLog(3, -6013, "ISAddDoc1",
                    "Client not connected to SMS");
            throw CImageServer.oExcep;
        }

        int lWriteOffset = DocOffset;
        int lDocSize = DocInfo.m_nDocSize;
        // Recovery info size
        int lRecoverSize = 965;
        // Recovery info data
        byte[] recData;
        try {
            recData = CPISGeneral.ConvertRecoveryInfoToByteArray(
                                DocInfo, DocDBInfo);
            // The recovery record must be exactly 965 bytes, because document data is placed right
            // after it.
            if ( (Array.getLength(recData)) != lRecoverSize) {
                CPISGeneral.ErrorLog(3, -6001, "ISAddDoc1",
                                    "Recovery info data not build properly");
                throw CImageServer.oExcep;
            }
        } catch(IOException ISExcep) {
            CPISGeneral.ErrorLog(3, -6012, "ISAddDoc1",
                "Exception occured while building recovery info data " +
                                                ISExcep.getMessage());
           throw CImageServer.oExcep;
        }
        catch(NullPointerException e){
        	CPISGeneral.ErrorLog(3, -6020, "ISAddDoc1",
            "Null values while parsing recovery info");
            throw CImageServer.oExcep;
        }
        File hFile = new File(FileName);
        FileInputStream freadStream;
        try {
            freadStream = new FileInputStream(hFile);
        } catch(FileNotFoundException ISExcep) {
            CPISGeneral.ErrorLog(4, -7000, "ISAddDoc1",
                                "File not found " + ISExcep.getMessage());
            throw CImageServer.oExcep;
        }

         // The file length must still equal the size recorded in DocInfo, so the chunk loop reads
         // exactly m_nDocSize bytes.
         if ( lDocSize != hFile.length() ) {
            CPISGeneral.ErrorLog(4, -7000, "ISAddDoc1","Size of " +
                    "File to be added has been changed during operation");
            throw CImageServer.oExcep;
        }

        CSMSFileStruct SMSFile = new CSMSFileStruct();
        // Every chunk and the recovery record share this struct; only offset and size change per
        // write.
        SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value,
                                  196610);
        if ( ClientSite == HomeSite ) {
            // Document bytes start after the 965 byte recovery record, so with DocOffset 1000 the
            // first chunk lands at offset 1965 and the record itself fills 1000 to 1964.
            lWriteOffset = lWriteOffset + lRecoverSize;
            // Files are copied in fixed chunks of 634880 bytes, each written at the running
            // offset; e.g. a 1,500,000 byte document goes as two full chunks and a 230,240 byte
            // tail.
            while ( lDocSize >= 634880 ) {
                try {
                    byte inData[] = new byte[634880];
                    int lStat = readDataFromFile(freadStream, inData);
                    // A short read means the file shrank or failed mid copy; the stream is closed
                    // before raising.
                    if ( lStat != 634880 ) {
                        CPISGeneral.ErrorLog(4, -7000, "ISAddDoc1",
                                "Unable to read data from the File");
                        freadStream.close();
                        throw CImageServer.oExcep;
                    }

                    SMSFile.m_nOffset = lWriteOffset;
                    SMSFile.m_nSize = 634880;
                    int SMSStat = CImageServer.hSMS.WriteFile(SMSFile, inData);
                    if ( SMSStat != 0 ) {
                        CPISGeneral.ErrorLog(1, SMSStat,
                                "ISAddDoc1/WriteFile", CImageServer.hSMS.m_errStr);
                        freadStream.close();
                        throw CImageServer.oExcep;
                    }
                    lWriteOffset = lWriteOffset + 634880;
                    lDocSize = lDocSize - 634880;
                } catch(IOException ISExcep) {
                    CPISGeneral.ErrorLog(4, -6012, "ISAddDoc1",
                            "Exception occured while reading from the file " +
                                                    ISExcep.getMessage());
                    // The input stream is not closed on this path.
                    throw CImageServer.oExcep;
                }
            }

            // Data size is less than one chunk
            if ( lDocSize > 0 && lDocSize < 634880) {
                byte  inData[] = new byte[lDocSize];
                try {
                    int lStat = readDataFromFile(freadStream, inData);
                    if ( lStat != lDocSize ) {
                        CPISGeneral.ErrorLog(4, -7000, "ISAddDoc1",
                                "Unable to read data from the File");
                        freadStream.close();
                        throw CImageServer.oExcep;
                    }
                    SMSFile.m_nOffset = lWriteOffset;
                    SMSFile.m_nSize = lDocSize;
                    int SMSStat = CImageServer.hSMS.WriteFile(SMSFile, inData);
                    if (SMSStat != 0) {
                        CPISGeneral.ErrorLog(1, SMSStat,
                                "ISAddDoc1/WriteFile", CImageServer.hSMS.m_errStr);
                        freadStream.close();
                        throw CImageServer.oExcep;
                    }
                } catch(IOException ISExcep) {
                    CPISGeneral.ErrorLog(4, -6012, "ISAddDoc1",
                        "Exception occured while reading from the file " +
                                            ISExcep.getMessage());
                    throw CImageServer.oExcep;
                }
            }

            // writing recovery info data
            SMSFile.m_nOffset = DocOffset;
            SMSFile.m_nSize = lRecoverSize;
            int SMSStat = CImageServer.hSMS.WriteFile(SMSFile, recData);
            if ( SMSStat != 0 ) {
                CPISGeneral.ErrorLog(1, SMSStat,
                    "ISAddDoc1/WriteFile", CImageServer.hSMS.m_errStr);
                throw CImageServer.oExcep;
            }
        } else {
            hRemoteSMS = new CSMSRqstr();
            ISConnectToRemoteSMS(hRemoteSMS, HomeAdd, HomePort);
            // Document bytes start after the 965 byte recovery record, the same layout as the
            // local branch.
            lWriteOffset = lWriteOffset + lRecoverSize;
            while ( lDocSize >= 634880 ) {
                try {
                    byte inData[] = new byte[634880];
                    int lStat = readDataFromFile(freadStream, inData);
                    if ( lStat != 634880 ) {
                        // The remote connection is closed before each raise so the handle is not
                        // left open.
                        ISDisconnectFromRemoteSMS(hRemoteSMS);
                        CPISGeneral.ErrorLog(4, -7000, "ISAddDoc1",
                                "Unable to read data from the File");
                        freadStream.close();
                        throw CImageServer.oExcep;
                    }
                    SMSFile.m_nOffset = lWriteOffset;
                    SMSFile.m_nSize = 634880;
                    int SMSStat = hRemoteSMS.WriteFile(SMSFile, inData);
                    if ( SMSStat != 0) {
                        String mess = new String(hRemoteSMS.m_errStr);
                        // The target file name is added to remote errors so the failing path shows
                        // up in the log.
                        mess = mess + " " + SMSFile.m_sFileName;
                        ISDisconnectFromRemoteSMS(hRemoteSMS);
                        CPISGeneral.ErrorLog(1, SMSStat,
                                "ISAddDoc1/WriteFile", mess);
                        freadStream.close();
                        throw CImageServer.oExcep;
                    }
                    lWriteOffset = lWriteOffset + 634880;
                    lDocSize = lDocSize - 634880;
                } catch(IOException ISExcep) {
                    ISDisconnectFromRemoteSMS(hRemoteSMS);
                    CPISGeneral.ErrorLog(4, -6012, "ISAddDoc1",
                                    "Exception occured while reading from " +
                                    "the file " + ISExcep.getMessage());
                    throw CImageServer.oExcep;
                }
            }

            // Data size is less than one chunk
            if ( lDocSize > 0 && lDocSize < 634880) {
                byte inData[];
                inData = new byte[lDocSize];
                try {
                    int lStat = readDataFromFile(freadStream, inData);
                    if ( lStat != lDocSize) {
                        ISDisconnectFromRemoteSMS(hRemoteSMS);
                        CPISGeneral.ErrorLog(4, -7000, "ISAddDoc1",
                                                "Unable to read data from the File");
                        freadStream.close();
                        throw CImageServer.oExcep;
                    }
                    SMSFile.m_nOffset = lWriteOffset;
                    SMSFile.m_nSize = lDocSize;
                    int SMSStat = hRemoteSMS.WriteFile(SMSFile, inData);
                    if (SMSStat != 0) {
                        String mess = new String(hRemoteSMS.m_errStr);
                        mess = mess + " " + SMSFile.m_sFileName;
                        ISDisconnectFromRemoteSMS(hRemoteSMS);
                        CPISGeneral.ErrorLog(1 , SMSStat,
                                            "ISAddDoc1/WriteFile", mess);
                        freadStream.close();
                        throw CImageServer.oExcep;
                    }
                } catch(IOException ISExcep) {
                    ISDisconnectFromRemoteSMS(hRemoteSMS);
                    CPISGeneral.ErrorLog(4, -6012,
                            "ISAddDoc1", "Exception occured while reading " +
                            "from the file " + ISExcep.getMessage());
                    throw CImageServer.oExcep;
                }
            }

            // writing recovery info data
            SMSFile.m_nOffset = DocOffset;
            SMSFile.m_nSize = lRecoverSize;
            int SMSStat = hRemoteSMS.WriteFile(SMSFile, recData);
            if ( SMSStat != 0) {
                String mess = new String(hRemoteSMS.m_errStr);
                mess = mess + " " + SMSFile.m_sFileName;
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                CPISGeneral.ErrorLog(1, SMSStat,
                        "ISAddDoc1/WriteFile", mess);
                throw CImageServer.oExcep;
            }
            // The remote connection is released only after the recovery record is written.
            ISDisconnectFromRemoteSMS(hRemoteSMS);
        }

        // Closing the input stream can itself fail, and that failure is reported like a read
        // error.
        try {
            freadStream.close();
        } catch(IOException ISExcep) {
            CPISGeneral.ErrorLog(4, -6012, "ISAddDoc1",
                "Exception occured while closing the file " +
                                    ISExcep.getMessage());
            throw CImageServer.oExcep;
        }
    }

    /**
     * Like ISCreateIntermediateVolBlock, but the header size follows Version, and version 2.0
     * writes nothing.
     */
    protected void ISCreateIntermediateVolBlock1(short VolumeId, short RepSite,
                JPISRecoverVolBlock RemoteVolBlockInfo, String RemoteSiteAdd,
                short PortId, int VolBlockId, String Version)
                                throws JPISException {
        CSMSRqstr hRemoteSMS = null;
        JPDBString ImgFileName = new JPDBString();
        if ( !CPISGeneral.BuildImageFileName(VolumeId, VolBlockId,
                                    RepSite, (short)0, (short)0,
                                    Version, ImgFileName) ) {
            CPISGeneral.ErrorLog(3, -6001,
                "ISCreateIntermediateVolBlock1",
                "Conversion failed while building Image File name");
            throw CImageServer.oExcep;
        }

        // Creating SMS file name i.e "Path/ImageFileName"
        JPDBString SMSLabel = new JPDBString();
        JPDBString SMSFilePath = new JPDBString();
        int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockInfo.
                                m_strDefVolumePath, SMSLabel, SMSFilePath);
        if ( Stat != 0 ) {
            CPISGeneral.ErrorLog(3, -6001,
                "ISCreateIntermediateVolBlock1",
                "Invalid SMS label length");
            throw CImageServer.oExcep;
        }
        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

        // Volume block header size depends on the version
        short VolBlockHeader = 0;
        // Header size by version: 3.0 gives 112 bytes, 3.5 and 4.0 give 433, and any other version gives
        // 0.
        if (Version.trim().equals("3.0")) VolBlockHeader = 112;
        else if (Version.trim().equals("3.5") || Version.trim().equals("4.0")) VolBlockHeader = 433;
        else VolBlockHeader = 0;

        // Version 2.0 writes no header at all, so the method returns without touching SMS.
        if (!Version.trim().equals("2.0")) {
            byte  inData[];
            try {
                inData = CPISGeneral.ConvertVolBlockInfoToByteArray(
                                RemoteVolBlockInfo, Version);
                // The converted block must match the header size for its version exactly, or
                // nothing is written.
                if ((Array.getLength(inData)) != VolBlockHeader) {
                    CPISGeneral.ErrorLog(3, -6001,
                            "ISCreateIntermediateVolBlock1",
                            "Recovery info data not build properly");
                    throw CImageServer.oExcep;
                }
            } catch (IOException ISExcep) {
                CPISGeneral.ErrorLog(3, -6012,
                "ISCreateIntermediateVolBlock1",
                "Exception occured while building recovery info data " +
                ISExcep.getMessage());
                throw CImageServer.oExcep;
            }

            CSMSFileStruct SMSImgFile = new CSMSFileStruct();
            SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 65536, 0, VolBlockHeader);

            // Writing data to  the intermediate volume file
            // Getting the client site
            short ClientSite = CImageServer.oClientSite.getClientSite();
            // A site of zero or less means the client has no SMS connection.
            if (ClientSite <= 0) {
                CPISGeneral.ErrorLog(3, -6013,
                "ISCreateIntermediateVolBlock1",
                "Client not connected to SMS");
                throw CImageServer.oExcep;
            }

            if ( ClientSite != RepSite ) {
                hRemoteSMS = new CSMSRqstr();
                ISConnectToRemoteSMS(hRemoteSMS, RemoteSiteAdd, PortId);

                // writing recovery info data
                int SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
                if ( SMSStat != 0 ) {
                    switch(SMSStat) {
                        // Status 80 triggers one retry with open mode 196609; any other status, or
                        // a second failure, is logged and raised after disconnecting.
                        case 80:            SMSImgFile.m_nOpenMode = 196609;
                                            SMSStat = hRemoteSMS.WriteFile(
                                            SMSImgFile, inData);
                                            if ( SMSStat != 0 ) {
                                                String mess = new
                                                        String(hRemoteSMS.m_errStr);
                                                CPISGeneral.ErrorLog(1,
                                                SMSStat,
                                                "ISCreateIntermediateVolBlock1" +
                                                "/WriteFile", mess);
                                                ISDisconnectFromRemoteSMS(
                                                hRemoteSMS);
                                                throw CImageServer.oExcep;
                                            }
                                            break;
                        default: {
                            String mess = new String(hRemoteSMS.m_errStr);
                            CPISGeneral.ErrorLog(1, SMSStat,
                                    "ISCreateIntermediateVolBlock1" +
                                    "/WriteFile", mess);
                            ISDisconnectFromRemoteSMS(hRemoteSMS);
                            throw CImageServer.oExcep;
                        }
                    }
                }
                ISDisconnectFromRemoteSMS(hRemoteSMS);
            } else {
                // writing recovery info data
                int SMSStat = CImageServer.hSMS.WriteFile(SMSImgFile, inData);
                if ( SMSStat != 0 ) {
                    switch(SMSStat) {
                        // Status 80 triggers one retry with open mode 196609; the shared handle
                        // stays open on every path.
                        case 80:            SMSImgFile.m_nOpenMode = 196609;
                                            SMSStat = CImageServer.hSMS.WriteFile
                                                        (SMSImgFile, inData);
                                            if ( SMSStat != 0 ) {
                                                CPISGeneral.ErrorLog(1,
                                                    SMSStat,
                                                "ISCreateIntermediateVolBlock1/" +
                                                "WriteFile",  CImageServer.hSMS.m_errStr);
                                                throw CImageServer.oExcep;
                                            }
                                            break;
                        default:
                            CPISGeneral.ErrorLog(1, SMSStat,
                                "ISCreateIntermediateVolBlock", CImageServer.hSMS.m_errStr);
                            throw CImageServer.oExcep;
                    }
                }
            }
        }
    }



	
	
	/**
	 * Stores one document in a volume block file. Each document takes a recovery info block
	 * followed by its data, both at DocOffset. Every failure is logged and ends in
	 * CImageServer.oExcep.
	 */
	protected void ISAddDocFromBuffer1(
										short VolumeId, 
										short HomeSite, 
										int VolBlockId, 
										String VolBlockPath,
										JPISRecoverDoc DocInfo,
										JPDBRecoverDocData DocDBInfo, 
										byte[] Buf, 
										int DocOffset, 
										String HomeAdd,
										short HomePort,
										String Version) throws JPISException
	{
        CSMSRqstr hRemoteSMS = null;
		// Get the file name
		JPDBString ImgFileName = new JPDBString();
		if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, HomeSite, (short)0, (short)0, Version, ImgFileName))
		{
			CPISGeneral.ErrorLog(3, -6001, "ISAddDocFromBuffer1", "Conversion failed while building Image File name");
			// Failures here throw the shared CImageServer.oExcep, after ErrorLog has recorded the
			// code and text.
			throw CImageServer.oExcep;
		}
		// Extract the label and the path from the smsPath
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
		if(Stat != 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "ISAddDocFromBuffer1", "Invalid SMS label length");
			throw CImageServer.oExcep;
		}
		// ProcessSMSPath returns the directory part, and the image file name from
		// BuildImageFileName is appended to it to give the full file path on the SMS volume.
		SMSFilePath.value =  SMSFilePath.value.concat(ImgFileName.value);
		// Get the client Id and see if connected or not
		short ClientSite = CImageServer.oClientSite.getClientSite();
		// A site id of zero or below means the client has not connected to SMS. No file is touched
		// in that case.
		if(ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6013, "ISAddDocFromBuffer1", "Client not connected to SMS");
			throw CImageServer.oExcep;
		}
		// The recovery info block is written at DocOffset and the document data
		// follows it
		int lWriteOffset = DocOffset;
		int lDocSize = DocInfo.m_nDocSize;
		// The recovery block has a fixed size of 965 bytes, and the document data is placed
		// directly after it. Any change to this size moves where every document starts in the
		// volume block file.
		int lRecoverSize = 965;
		byte[] recData = null;
		try
		{
			recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo, DocDBInfo);
			if(Array.getLength(recData) != lRecoverSize)
			{
				CPISGeneral.ErrorLog(3, -6001, "ISAddDocFromBuffer1", "Recovery info data not build properly");
				throw CImageServer.oExcep;
			}
		}
		catch(IOException ISExcep)
		{
			CPISGeneral.ErrorLog(3, -6012, "ISAddDocFromBuffer1", "Exception occured while building recovery info data "+ISExcep.getMessage());
			throw CImageServer.oExcep;
		}
		catch(NullPointerException e)
		{
			CPISGeneral.ErrorLog(3, -6020, "ISAddDocFromBuffer1", "Null values while parsing recovery info");
			throw CImageServer.oExcep;
		}
		// Buf must hold exactly DocInfo.m_nDocSize bytes, since that count is written as the
		// document size and also sets where the recovery block ends. A mismatch is rejected before
		// anything reaches SMS.
		if(lDocSize != Array.getLength(Buf))
		{
				CPISGeneral.ErrorLog(4, -7000, "ISAddDocFromBuffer", "Size of Buffer to be added has been changed during operation");
				throw CImageServer.oExcep;
		}
		CSMSFileStruct SMSFile = new CSMSFileStruct();
		SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);
		// When the client is attached to the document's home site, the shared SMS handle is used.
		// Otherwise a separate connection to HomeAdd:HomePort is opened for these two writes and
		// closed afterwards.
		if(ClientSite == HomeSite)
		{
			// The document data is written first, 965 bytes past DocOffset, so the recovery block
			// written afterwards at DocOffset describes data already on disk. Example: DocOffset
			// 1000 puts the recovery block in bytes 1000 to 1964 and the document from byte 1965.
			lWriteOffset = lWriteOffset + lRecoverSize;
			SMSFile.m_nOffset = lWriteOffset;
			SMSFile.m_nSize = lDocSize;
			int SMSStat = CImageServer.hSMS.WriteFile(SMSFile, Buf);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISAddDocFromBuffer/WriteFile", CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep;
			}
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = lRecoverSize;
			SMSStat = CImageServer.hSMS.WriteFile(SMSFile, recData);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISAddDocFromBuffer1/WriteFile", CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep;
			}
		}
		else
		{
			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS(hRemoteSMS, HomeAdd, HomePort);
			lWriteOffset = lWriteOffset + lRecoverSize;
			SMSFile.m_nOffset = lWriteOffset;
			SMSFile.m_nSize = lDocSize;
			int SMSStat = hRemoteSMS.WriteFile(SMSFile, Buf);
			if(SMSStat != 0)
			{
				String mess = new String(hRemoteSMS.m_errStr);
				mess = mess + " "+SMSFile.m_sFileName;
				// The remote connection is closed before the exception is thrown, so a failed
				// write does not leave the per-call handle connected.
				ISDisconnectFromRemoteSMS(hRemoteSMS);
				CPISGeneral.ErrorLog(1, SMSStat, "ISAddDocFromBuffer1/WriteFile", mess);
				throw CImageServer.oExcep;
			}
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = lRecoverSize;
			SMSStat = hRemoteSMS.WriteFile(SMSFile, recData);
			if(SMSStat != 0)
			{
				String mess = new String(hRemoteSMS.m_errStr);
				mess = mess + " "+SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS(hRemoteSMS);
				CPISGeneral.ErrorLog(1, SMSStat, "ISAddDocFromBuffer1/WriteFile", mess);
				throw CImageServer.oExcep;
			}
			// This point is reached only when both remote writes succeed, so each path through
			// this branch closes the connection exactly once.
			ISDisconnectFromRemoteSMS(hRemoteSMS);
		}
	}

	/**
	 * Builds the site recovery info record and stores it on SMS under the name "Site" + the site
	 * id in base 36 + ".Reg", using the handle the caller supplies.
	 */
	protected static void ISRegisterSite(JPISRecoverSite SiteInfo, CSMSRqstr HandleToSMS) throws JPISException
	{
		byte[] inData = null;
		try
		{
		  inData = CPISGeneral.ConvertSiteInfoToByteArray(SiteInfo, "4.0");		
		  // Both length checks have empty bodies, so a record of any length goes on to be stored.
		  if(Array.getLength(inData) != 194)
		  {
		  }
		  if(Array.getLength(inData) != 89)
		  {
		  }

		}
		catch(IOException ISExcep)
		{
			CPISGeneral.ErrorLog(3, -6012, "ISRegisterSite/ConvertSiteInfoToByteArray", "Exception occured while building recovery info " + ISExcep.getMessage());
			throw CImageServer.oExcep;
		}
		JPDBString SiteString = new JPDBString();
		try
		{
			// Out of range input during the base 36 conversion is reported as a conversion error
			// instead of being allowed to propagate.
			CPISGeneral.ConvertTo36(SiteInfo.m_sSiteId, SiteString);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			CPISGeneral.ErrorLog(3, -6001, "ISRegisterSite/ConvertTo36", "Index out of range during parameter conversion for Image File");
			throw CImageServer.oExcep;
		}
		String RecFileName = new String("Site"+SiteString.value+".Reg");
		int SMSStat = HandleToSMS.SetSiterecoveryInfo(RecFileName, inData);
		if(SMSStat != 0)
		{
			String mess = new String(HandleToSMS.m_errStr);
			CPISGeneral.ErrorLog(1, SMSStat, "ISRegisterSite/SetSiterecoveryInfo", mess);
			throw CImageServer.oExcep;
		}		
	}

	/**
	 * Fetches page PageNo of the document at DocOffset/DocSize in the volume block file and writes
	 * it into Buf. The file name also depends on OldVolumeId and DiskId, which ISAddDocFromBuffer1
	 * passes as 0.
	 */
	protected static void ISGetPage(
							JPISIsIndex IsIndex,
							short SiteId,
							String SiteAddress,
							short PortId,
							int VolBlockId, 
							String VolBlockPath,
							int DocSize,
							int DocOffset,  
							int PageNo,
							ByteArrayOutputStream Buf,
							short OldVolumeId,
							short DiskId,
							String Version) throws JPISException
	{
        JPDBString ImgFileName = new JPDBString();
		if(!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, VolBlockId, SiteId, OldVolumeId, DiskId, Version, ImgFileName))
		{
			CPISGeneral.ErrorLog(3, -6001, "ISGetPage/BuildImageFileName", "Conversion failed while building Image File Name");
			throw CImageServer.oExcep;
		}
		// Extract the label and the path from the smsPath
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
		if(Stat != 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "ISGetPage/ProcessSMSPath", "Invalid SMS label length");
			throw CImageServer.oExcep;
		}
		SMSFilePath.value =  SMSFilePath.value.concat(ImgFileName.value);
		CSMSFileStruct SMSFile = new CSMSFileStruct();
		SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);
		SMSFile.m_nOffset = DocOffset;
		SMSFile.m_nSize = DocSize;
		CSMSRqstr handleToSMS = (new CPISIOInterface()).GetSMSHandle(SiteId, SiteAddress, PortId);
                
		try
		{
			// PageNo is cast to short, so page numbers above 32767 wrap to negative values.
			int SMSStat = handleToSMS.FetchPage(SMSFile, (short)PageNo, (short)0, Buf);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISGetPage/FetchPage", handleToSMS.m_errStr);
				throw CImageServer.oExcep;
			}
		}
		catch(OutOfMemoryError ISExcep)
		{
			CPISGeneral.ErrorLog(3, -6018, "ISGetPage", "Not enough memory available while fetching page from SMS");
			throw CImageServer.oExcep;
		}
	}
    
    /**
     * Connects hRemote in one of three ways. If the global cluster flag is set, it uses
     * ClusterSMSIp1/Port1 and falls back to Ip2/Port2. Failing that, if the cabinet's own
     * ISCLUSTER entry is "true", it does the same with per-cabinet settings. Otherwise it connects
     * to SiteAddress:PortId. In both cluster modes SiteAddress and PortId are used only in the
     * error message.
     */
    public static void ISConnectToRemoteSMS_MT(CSMSRqstr hRemote, 
                                                String SiteAddress,
                                                short PortId,
                                                boolean RepLogFlag, 
                                                RandomAccessFile repLogFile) throws JPISException
    {
        try {
            String tempStr = "SMSAddress " + SiteAddress.trim() + " Port  " + PortId;
            String message = null;
            String CabinetName = JPISCabinetName.getCabinetName();
            if (CImageServer.IsDebugLogEnabled) 
            {
                CImageServer.writeImageServerDebugLog(CabinetName, "ISPack/CPISIOInterface(FileName) = after calling JPISCabinetName.getCabinetName() is CabinetName :" + CabinetName);
            }

        if (CImageServer.ISCLUSTER) 
        {
        boolean BError = false;
        short port=0;
            String tempstr1 = CImageServer.readIniForSMS("ClusterSMSIp1");
            CImageServer.writeImageServerDebugLog(CabinetName,"ISPack/CPISIOInterface(IP) = after default single parameter readIniForSMS given isCluster is true " + tempstr1);
            String tempstr2 = CImageServer.readIniForSMS("ClusterSMSPort1");
            CImageServer.writeImageServerDebugLog(CabinetName,"ISPack/CPISIOInterface(Port) = after default single parameter readIniForSMS given isCluster is true " + tempstr2);
            try
            {
                // An unparsable port leaves port at 0, or at the value from the first attempt, and
                // the connect is still tried. BError is set but never read.
                port = Short.parseShort(tempstr2);

            }
            catch(NumberFormatException e)
            {
                BError = true;
            }
            if(CImageServer.IsDebugLogEnabled)
            {
            CImageServer.writeImageServerDebugLog(CabinetName, "ISConnectToRemoteSMS_MT = Before Connecting to CluseterSMS1: " + tempstr1 + " Port: " + port);
            }
            int SMSStat = hRemote.Connect(tempstr1, port, CImageServer.ISEncoding,CImageServer.SMSTimeOut,CImageServer.SMS_READ_SLEEP_TIME, CImageServer.SMS_NO_OF_RETRYS, CImageServer.SMS_GENERATE_LOG);
            if (SMSStat != 0) 
            {
                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISConnectToRemoteSMS_MT/Connect","SMSAddress " + tempstr1 + " Port  " + port + " " + hRemote.m_errStr, RepLogFlag, repLogFile);
                if (CImageServer.IsDebugLogEnabled) 
                {
                    CImageServer.writeImageServerDebugLog(CabinetName, "ISConnectToRemoteSMS_MT = Connecting to CluseterSMS1: " + tempstr1 + " Port: " + port + " Failed");
                }
            // The second cluster address is read only after the first connect fails, and only a
            // failure on both ends raises JPISException.
            tempstr1 = CImageServer.readIniForSMS("ClusterSMSIp2");
            tempstr2 = CImageServer.readIniForSMS("ClusterSMSPort2");
            try
            {
                    port = Short.parseShort(tempstr2);
            }
            catch(NumberFormatException e)
            {
                    BError = true;
            }    
                if(CImageServer.IsDebugLogEnabled)
                {
                CImageServer.writeImageServerDebugLog(CabinetName, "ISConnectToRemoteSMS_MT = Before Connecting to CluseterSMS2: " + tempstr1 + " Port: " + port);
                }
                SMSStat = hRemote.Connect(tempstr1, port, CImageServer.ISEncoding,CImageServer.SMSTimeOut, CImageServer.SMS_READ_SLEEP_TIME, CImageServer.SMS_NO_OF_RETRYS, CImageServer.SMS_GENERATE_LOG);
                if (SMSStat != 0) 
                {
                    CPISGeneral.ErrorLog_MT(1, SMSStat, "ISConnectToRemoteSMS_MT/Connect","SMSAddress " + tempstr1 + " Port  " + port + " " + hRemote.m_errStr, RepLogFlag, repLogFile);
                    message = hRemote.m_errStr + tempStr;
                    if(CImageServer.IsDebugLogEnabled)
                    {
                        CImageServer.writeImageServerDebugLog(CabinetName, "ISConnectToRemoteSMS_MT = Connecting to CluseterSMS2: " + tempstr1 + " Port: " + port + " Failed");
                    }
                    throw new JPISException(SMSStat, message);
                }
            
            }
        }
            else if ("true".equalsIgnoreCase(CImageServer.readIniForSMS("ISCLUSTER", CabinetName))) 
            {
                boolean BError = false;
                short port=0;
                String tempstr1 = CImageServer.readIniForSMS("ClusterSMSIp1", CabinetName);
                CImageServer.writeImageServerDebugLog(CabinetName,"ISPack/CPISIOInterface(ClusterSMSIp1) = after default double parameter with CabinetName from readIniForSMS given isCluster is true " + tempstr1);
                String tempstr2 = CImageServer.readIniForSMS("ClusterSMSPort1", CabinetName);
                CImageServer.writeImageServerDebugLog(CabinetName,"ISPack/CPISIOInterface(ClusterSMSPort1) = after default double parameter with CabinetName from readIniForSMS given isCluster is true " + tempstr2);
                try
                {
                    port = Short.parseShort(tempstr2);
                }
                catch(NumberFormatException e)
                {
                    BError = true;
                }
                if(CImageServer.IsDebugLogEnabled)
                {
                CImageServer.writeImageServerDebugLog(CabinetName, "ISConnectToRemoteSMS_MT = Before Connecting to CluseterSMS1: " + tempstr1 + " Port: " + port);
                }
                int SMSStat = hRemote.Connect(tempstr1, port, CImageServer.ISEncoding,CImageServer.SMSTimeOut,CImageServer.SMS_READ_SLEEP_TIME, CImageServer.SMS_NO_OF_RETRYS,CImageServer.SMS_GENERATE_LOG);
                if (SMSStat != 0) 
                {
                    CPISGeneral.ErrorLog_MT(1, SMSStat, "ISConnectToRemoteSMS_MT/Connect","SMSAddress " + tempstr1 + " Port  " + port + " " + hRemote.m_errStr, RepLogFlag, repLogFile);
                    if (CImageServer.IsDebugLogEnabled) 
                    {
                        CImageServer.writeImageServerDebugLog(CabinetName, "ISConnectToRemoteSMS_MT = Connecting to CluseterSMS1: " + tempstr1 + " Port: " + port + " Failed");
                    }
                    tempstr1 = CImageServer.readIniForSMS("ClusterSMSIp2", CabinetName);
                    CImageServer.writeImageServerDebugLog(CabinetName,"ISPack/CPISIOInterface(ClusterSMSIp2) = after default double parameter with CabinetName from readIniForSMS given isCluster is true " + tempstr1);
                    tempstr2 = CImageServer.readIniForSMS("ClusterSMSPort2", CabinetName);
                    CImageServer.writeImageServerDebugLog(CabinetName,"ISPack/CPISIOInterface(ClusterSMSPort2) = after default double parameter with CabinetName from readIniForSMS given isCluster is true " + tempstr2);
                    try 
                    {
                            port = Short.parseShort(tempstr2);
                    }
                    catch(NumberFormatException e)
                    {
                            BError = true;
                    }    
                    if(CImageServer.IsDebugLogEnabled)
                    {
                    CImageServer.writeImageServerDebugLog(CabinetName, "ISConnectToRemoteSMS_MT = Before Connecting to CluseterSMS2: " + tempstr1 + " Port: " + port);
                    }
                    SMSStat = hRemote.Connect(tempstr1, port, CImageServer.ISEncoding,CImageServer.SMSTimeOut, CImageServer.SMS_READ_SLEEP_TIME,CImageServer.SMS_NO_OF_RETRYS, CImageServer.SMS_GENERATE_LOG);
                    if (SMSStat != 0) 
                        {
                        CPISGeneral.ErrorLog_MT(1, SMSStat, "ISConnectToRemoteSMS_MT/Connect","SMSAddress " + tempstr1 + " Port  " + port + " " + hRemote.m_errStr, RepLogFlag, repLogFile);
                            message = hRemote.m_errStr + tempStr;
                            if(CImageServer.IsDebugLogEnabled)
                            {
                                CImageServer.writeImageServerDebugLog(CabinetName, "ISConnectToRemoteSMS_MT = Connecting to CluseterSMS2: " + tempstr1 + " Port: " + port + " Failed");
                            }
                        throw new JPISException(SMSStat, message);
                    }
                }
            } 
            else
            {
                int SMSStat = hRemote.Connect(SiteAddress, PortId, CImageServer.ISEncoding,CImageServer.SMSTimeOut,CImageServer.SMS_READ_SLEEP_TIME, CImageServer.SMS_NO_OF_RETRYS, CImageServer.SMS_GENERATE_LOG);
                if (SMSStat != 0) 
                {
                    CPISGeneral.ErrorLog_MT(1, SMSStat, "ISConnectToRemoteSMS_MT/Connect", tempStr + " " + hRemote.m_errStr, RepLogFlag, repLogFile);
                    message = hRemote.m_errStr + tempStr;
                    throw new JPISException(SMSStat, message);
                }
            } 
        }
        finally
        {
            // The cabinet name map is cleared on every exit, including after an exception, since
            // getCabinetName was called at the start.
            JPISCabinetName.clearCabinetHashMap();
        }    
        }
    
    /**
     * With IsArchiveFlag set, any cluster settings are bypassed and the connection goes straight
     * to SiteAddress:PortId. Otherwise this overload defers to the cluster-aware one.
     */
    public static void ISConnectToRemoteSMS_MT(CSMSRqstr hRemote, String SiteAddress, short PortId, boolean RepLogFlag, RandomAccessFile repLogFile, boolean IsArchiveFlag)throws JPISException
	{
        String tempStr = "SMSAddress " + SiteAddress.trim() + " Port  " + PortId;
        String message = null;
        if (IsArchiveFlag) 
        {
            int SMSStat = hRemote.Connect(SiteAddress, PortId, CImageServer.ISEncoding,CImageServer.SMSTimeOut,CImageServer.SMS_READ_SLEEP_TIME, CImageServer.SMS_NO_OF_RETRYS, CImageServer.SMS_GENERATE_LOG);
            if (SMSStat != 0) 
            {
                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISConnectToRemoteSMS_MT/Connect", tempStr + " " + hRemote.m_errStr, RepLogFlag, repLogFile);
                message = hRemote.m_errStr + tempStr;
                throw new JPISException(SMSStat, message);
            }
        } 
        else
        {
            ISConnectToRemoteSMS_MT(hRemote, SiteAddress, PortId, RepLogFlag, repLogFile);
        }
    }
    
    /**
     * A null handle is treated as already disconnected and reported with code -6017. A nonzero
     * Disconnect status is raised with the SMS error text.
     */
    public static void ISDisconnectFromRemoteSMS_MT(CSMSRqstr hRemote, boolean RepLogFlag, RandomAccessFile repLogFile) throws JPISException
    {
        String message = null;
        if( hRemote == null)
        {
            CPISGeneral.ErrorLog_MT(3, -6017, "ISDisconnectFromRemoteSMS_MT", "Already disconnected from Remote SMS", RepLogFlag, repLogFile);
            message = "Already disconnected from Remote SMS ";
            throw new JPISException(-6017, message);
        }
        int SMSStat = hRemote.Disconnect();
        if(SMSStat != 0)
        {
            CPISGeneral.ErrorLog_MT(1, SMSStat, "ISDisconnectFromRemoteSMS_MT/Disconnect", hRemote.m_errStr, RepLogFlag, repLogFile);
            message = hRemote.m_errStr;
            throw new JPISException(SMSStat, message);
        }
		// This only clears the local parameter. The caller's reference to the handle is left
		// unchanged.
		hRemote = null;
    }


	/**
	 * To create a new volume in home site given the volume block information.
	 * Splits the default volume path of the volume block information into an SMS label
	 * and a path relative to this label, and appends the image file name to that path.
	 * Obtains a remote requester object (i.e. new SMS connection) and writes the recovery
	 * information of the volume through it. Nothing is written for version 2.0.
	 *
	 * @param VolBlockInfo The volume block information.
	 * @param NewVolumeId Identifier of the new volume.
	 * @param HomeAdd Address of home site.
	 * @param HomePort Port number of home site.
	 * @param Version Image Master version number. e.g. 1.0, 2.0, etc.
	 * @param oneFormat 'Y' to prefix the image file name with the cabinet name and suffix it with "_v".
	 *
	 * @throws JPISException Throws an exception on failure.
	*/
	
	protected static void ISCreateVolume_MT(JPISRecoverVolBlock VolBlockInfo, short NewVolumeId, String HomeAdd,
                                            short HomePort, String Version,char oneFormat) throws JPISException
	{
		byte []      inData = null;
		CSMSRqstr    hRemote     = null;
		int          Stat;
		String       message         = null;
		JPDBString   ImgFileName     = new JPDBString();

		try {
			if(CPISGeneral.BuildImageFileName(NewVolumeId,0,VolBlockInfo.m_sHomeSite,(short)0,(short)0,
					                          Version,ImgFileName) == false) {
				Stat = -6001;

				CPISGeneral.ErrorLog_MT(3, Stat, "ISCreateVolume_MT/BuildImageFileName",
						                "Conversion failed while building Image File Name", false, null);
				message = "ISCreateVolume_MT/BuildImageFileName : " +
					      "Conversion failed while building Image File Name";
				throw new JPISException(Stat,message);
			}
			
			String CabinetName=JPISCabinetName.getCabinetName();
			if(oneFormat=='Y')
			{
				// The cabinet name is prefixed with no separator. For example, cabinet "CAB" and
				// image file name "X" give "CABX_v".
				ImgFileName.value =CabinetName+ImgFileName.value+"_v";
			}

				// Split label and file path from DefVolumePath
			JPDBString SMSLabel    = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			// A non-zero status is reported as an invalid SMS label length. The label and the
			// relative path are both returned through the JPDBString holders.
			int Stat1=CPISGeneral.ProcessSMSPath(VolBlockInfo.m_strDefVolumePath,SMSLabel,SMSFilePath);
			if(Stat1!=0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001,"ISCreateVolume_MT/ProcessSMSPath","Invalid SMS label length",false,null);
				message="ISCreateVolume_MT/ProcessSMSPath : "+"Invalid SMS label length";
				throw new JPISException(-6001,message);
			}

			// The image file name is appended directly, with no separator. ProcessSMSPath must
			// therefore return a path that already ends in its separator. For example, path "dir/"
			// and image file name "X" give "dir/X".
			SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);

			short VolBlockHeader=0;

			// Size in bytes of the recovery block each version must produce: 112 for "3.0", 433
			// for "3.5" and "4.0". Any other version keeps 0, so the length check below fails
			// unless the converted array is empty.
			if(Version.trim().equals("3.0"))
				VolBlockHeader=112;
			else if((Version.trim().equals("3.5") || (Version.trim().equals("4.0"))))
				VolBlockHeader=433;

			// Version 2.0 writes no recovery block at all. The image file name and SMS path are
			// still built and checked first, so bad input still fails.
			if (!Version.trim().equals("2.0"))
			 {
				// Get byte array of volblock information and exceute write image file operation.
				try{
				    inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlockInfo,Version);
					// Guards against a converter that does not match the size table above. The
					// same number is also passed as the header length when the file is written.
					if(Array.getLength(inData) != VolBlockHeader) {
						Stat = -6001;

						CPISGeneral.ErrorLog_MT(3, Stat, "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray",
						                 		"Recovery info data not build properly", false, null);

						message = "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray : " +
							      "Recovery info data not build properly ";
						throw new JPISException(Stat,message);
					}
				}catch(IOException ISExcep) {

					// An IOException from the conversion is reported as -6012, which separates it
					// from the -6001 size-mismatch error.
					Stat = -6012;

					CPISGeneral.ErrorLog_MT(3, Stat, "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray",
							                "Exception occured while building recovery info "+ ISExcep.getMessage(),
							                false, null,ISExcep);

					message = "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray : " +
						      "Exception occured while building recovery info " +ISExcep.getMessage();
			
					throw new JPISException(Stat,message);
				}	  

				CSMSFileStruct SMSImgFile = new CSMSFileStruct();
				SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value,
						                    65536, 0, VolBlockHeader);
				hRemote = new CSMSRqstr();

					// Connect to remote SMS
				ISConnectToRemoteSMS_MT(hRemote,HomeAdd,HomePort,false,null);
				Stat = hRemote.WriteFile(SMSImgFile,inData);
				if(Stat != 0) {
					CPISGeneral.ErrorLog_MT(1, Stat, "ISCreateVolume_MT/WriteFile", hRemote.m_errStr,
					                		false, null);
					message = "ISCreateVolume_MT/WriteFile : " + hRemote.m_errStr;
					// Disconnect before throwing, so a failed write does not leave the remote SMS
					// session open.
					ISDisconnectFromRemoteSMS_MT(hRemote,false,null);
					throw new JPISException(Stat,message);
				}

				ISDisconnectFromRemoteSMS_MT(hRemote,false,null);
			}	  


		}catch (Exception e) {

			// Any exception that reaches here is reported as -1000, whatever code it carried. This
			// includes a null Version or path, since both are dereferenced without a check.
			Stat = -1000;

			CPISGeneral.ErrorLog_MT(-1000, Stat, "ISCreateVolume_MT/Exception",
					                e.getMessage(), false, null,e);

			message = "ISCreateVolume_MT/Exception : " + e.getMessage();

			// hRemote is only non-null once a connection attempt has started, so earlier failures
			// skip the disconnect.
			if(hRemote != null)
				ISDisconnectFromRemoteSMS_MT(hRemote, false, null);   

			throw new JPISException(Stat,message);
		}catch(Error er) {

			Stat = -1000;

			CPISGeneral.ErrorLog_MT(-1000, Stat, "ISCreateVolume_MT/Error",
					                er.getMessage(), false, null,er);

			message = "ISCreateVolume_MT/Error : " + er.getMessage();

			if(hRemote != null)
				ISDisconnectFromRemoteSMS_MT(hRemote, false, null);

			throw new JPISException(Stat,message);       
		}

	}

	/**
	 * Same as the overload above, but the cabinet name is passed in rather than fetched. When
	 * SMSType is greater than 1, the block is stored through a CPISClient with JtsIsrvr instead of
	 * a direct SMS connection.
	 */
	protected static void ISCreateVolume_MT(JPISRecoverVolBlock VolBlockInfo, short NewVolumeId, String HomeAdd,
            short HomePort, String Version, String CabinetName,short SMSType,JtsImgSrvr JtsIsrvr,char oneFormat) throws JPISException
	{
		
		byte []      inData          = null;
		CSMSRqstr    hRemote         = null;
		int          Stat;
		String       message         = null;
		JPDBString   ImgFileName     = new JPDBString();

		try {
			if(CPISGeneral.BuildImageFileName(NewVolumeId,0,VolBlockInfo.m_sHomeSite,(short)0,(short)0,
					                          Version,ImgFileName) == false) {
				Stat = -6001;

				CPISGeneral.ErrorLog_MT(3, Stat, "ISCreateVolume_MT/BuildImageFileName",
						                "Conversion failed while building Image File Name", false, null);
				message = "ISCreateVolume_MT/BuildImageFileName : " +
					      "Conversion failed while building Image File Name";
				throw new JPISException(Stat,message);
			}
			
			
			if(oneFormat=='Y')
			{
				// Unlike the other overload, this one puts an underscore between the cabinet name
				// and the image file name. For example, cabinet "CAB" and image file name "X" give
				// "CAB_X_v".
				ImgFileName.value =CabinetName+"_"+ImgFileName.value+"_v";
			}

				// Split label and file path from DefVolumePath
			JPDBString SMSLabel    = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat1=CPISGeneral.ProcessSMSPath(VolBlockInfo.m_strDefVolumePath,SMSLabel,SMSFilePath);
			if(Stat1!=0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001,"ISCreateVolume_MT/ProcessSMSPath","Invalid SMS label length",false,null);
				message="ISCreateVolume_MT/ProcessSMSPath : "+"Invalid SMS label length";
				throw new JPISException(-6001,message);
			}

			SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);

			short VolBlockHeader=0;

			if(Version.trim().equals("3.0"))
				VolBlockHeader=112;
			else if((Version.trim().equals("3.5") || (Version.trim().equals("4.0"))))
				VolBlockHeader=433;

			if (!Version.trim().equals("2.0"))
			 {
				// Get byte array of volblock information and exceute write image file operation.
				try{
				    inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlockInfo,Version);
					if(Array.getLength(inData) != VolBlockHeader) {
						Stat = -6001;

						CPISGeneral.ErrorLog_MT(3, Stat, "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray",
						                 		"Recovery info data not build properly", false, null);

						message = "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray : " +
							      "Recovery info data not build properly ";
						throw new JPISException(Stat,message);
					}
				}catch(IOException ISExcep) {

					Stat = -6012;

					CPISGeneral.ErrorLog_MT(3, Stat, "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray",
							                "Exception occured while building recovery info "+ ISExcep.getMessage(),
							                false, null,ISExcep);

					message = "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray : " +
						      "Exception occured while building recovery info " +ISExcep.getMessage();
			
					throw new JPISException(Stat,message);
				}	  
				
				// For SMSType values of 0 and 1, the file is written directly to the remote SMS in
				// the else branch.
				if(SMSType > 1)// Other storage types are written through a CPISClient
				{
				 //To Write DH
					int lWriteOffset =0;
					// The offset is always 0 here. For cabinet "CAB" and path "dir/X", the name is
					// "cab_dir/X_0", since only the cabinet part is lower-cased.
					String strDestDocHeaderFileName = CabinetName.toLowerCase()+"_"+SMSFilePath.value+"_"+lWriteOffset;
					if(oneFormat=='Y')
					{
						// In one-format mode, the full SMS file path is used unchanged as the
						// header file name.
						strDestDocHeaderFileName=SMSFilePath.value;
					}
					String strDestDocImageFileName = null;
					CPISClient client = CPISClient.get(SMSType);
					// No image file name is passed, only the header file name, so only the header
					// data goes to the client.
					client.addDocument((String) null, VolBlockInfo.m_sHomeSite, inData, strDestDocImageFileName, strDestDocHeaderFileName, SMSLabel.value, CabinetName, JtsIsrvr, NewVolumeId, 0, 0, -1);
				}
				else
				{
					CSMSFileStruct SMSImgFile = new CSMSFileStruct();
					Date currentDate = new Date();
				    // Today's date in yyyy-MM-dd form, for example 2020-01-31. It is passed with
				    // the one-format flag to the extended SetAllAttributes.
				    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				    String dateString = dateFormat.format(currentDate);
					SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value,
							                    65536, 0, VolBlockHeader,String.valueOf(oneFormat),dateString);
					hRemote = new CSMSRqstr();

						// Connect to remote SMS
					ISConnectToRemoteSMS_MT(hRemote,HomeAdd,HomePort,false,null);
					
					Stat = hRemote.WriteFile(SMSImgFile,inData);
					if(Stat != 0) {
						CPISGeneral.ErrorLog_MT(1, Stat, "ISCreateVolume_MT/WriteFile", hRemote.m_errStr,
								                			false, null);
						message = "ISCreateVolume_MT/WriteFile : " + hRemote.m_errStr;
						ISDisconnectFromRemoteSMS_MT(hRemote,false,null);
						throw new JPISException(Stat,message);
					}

					ISDisconnectFromRemoteSMS_MT(hRemote,false,null);
				}
								  
			}	  


		}catch (Exception e) {

			Stat = -1000;

			CPISGeneral.ErrorLog_MT(-1000, Stat, "ISCreateVolume_MT/Exception",
					                e.getMessage(), false, null,e);

			message = "ISCreateVolume_MT/Exception : " + e.getMessage();

			if(hRemote != null)
				ISDisconnectFromRemoteSMS_MT(hRemote, false, null);   

			throw new JPISException(Stat,message);
		}catch(Error er) {

			Stat = -1000;

			CPISGeneral.ErrorLog_MT(-1000, Stat, "ISCreateVolume_MT/Error",
					                er.getMessage(), false, null,er);

			message = "ISCreateVolume_MT/Error : " + er.getMessage();

			if(hRemote != null)
				ISDisconnectFromRemoteSMS_MT(hRemote, false, null);

			throw new JPISException(Stat,message);       
		}

	}


	/**
	 * This class defines methods for doing operations on image server volume blocks,
	 * such as adding a document to a volume block.
	 */
	
	/**
	 * This count covers every attempt at a content chunk write, including the first. With 5, a
	 * chunk is tried at most five times, with four reconnects in between.
	 */
	
	/**
	 * The method takes the VolBlockId, vol path and document contents and adds
	 * the document to the volume block. The document contents are written to
	 * the SMS file in chunks, followed by the recovery information.
	 * This is an MT Safe method i.e., every time a remote SMS is initialised.
	 * 
	 * @param VolumeId
	 *            Volume Id of the doc to be added.
	 * @param VolBlockPath
	 *            Volume Path of the doc to be added.
	 * @param DocInfo
	 *            Recovery Doc to be added.
	 * @param DocDBInfo
	 *            Recovery DB Doc to added.
	 * @param FileName
	 *            Name of file from where to pick up the contents to be added to
	 *            the Volume Block
	 * @param HomeAdd
	 *            The image server to which the volume block belongs.
	 * @param HomePort
	 *            The port number of the image server to which volume block
	 *            belongs.
	 * @param Version
	 *            Version number
	 * @param oDocIndex
	 *            Stores Document  Index
	 * @param FileExt
	 *            Stores File Extension
	 * @param oneDocumentPerPNFileFlag
	 *            Flag to indicate only one document per PN
	 * @exception JPISException
	 *                on error condition
	 */
	public static void ISAddDoc_MT(short VolumeId, short HomeSite,
			int VolBlockId, String VolBlockPath, JPISRecoverDoc DocInfo,
			JPDBRecoverDocData DocDBInfo, String FileName, int DocOffset,
			String HomeAdd, short HomePort, String Version,JPDBInteger oDocIndex,
			String FileExt,String FileType,JPDBString oneDocumentPerPNFileFlag)
			throws JPISException
	{

		long time1 = 0;
		long time2 = 0;
		long time3 = 0;
		long time4 = 0;
		long time5 = 0;
		long time6 = 0;
		long time7 = 0;
		long time8 = 0;
		long endtime = 0;
	
		time1 = System.currentTimeMillis();
		
		if (CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog("",
					"ISAddDoc_MT = After entering ISAddDoc_MT:\r\n\t"
							+ "<VolumeId>" + VolumeId + "</VolumeId> "
							+ "<VolBlockId>" + VolBlockId + "</VolBlockId> "
							+ "<HomeSite>" + HomeSite + "</HomeSite> "
							+ "<FileName>" + FileName + "</FileName>");
		}
		
		byte[] recData;

		String message = null;

		int lExpandSize = 0;
		int lWriteOffset = 0;

		int lReadSize = 0;
		int lDocSize = 0;
		int lRecoverSize = 0;
		int lStat = 0;
		int SMSStat = 0;
		CSMSRqstr hRemoteSMS = null;
        // This buffer is reused for every full chunk, so its length must stay equal to the chunk
        // size used in the copy loop.
        byte[] inData = new byte[634880];
		
		JPDBString ImgFileName = new JPDBString();

		try
		{
            //	Construct the image file name.
			if (CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, HomeSite,
					(short) 0, (short) 0, Version, ImgFileName) == false)
			{
				CPISGeneral.ErrorLog_MT(
						3,
						-6001,
						"ISAddDoc_MT/BuildImageFileName",
						"Conversion failed while building Image File Name",
						false, null);
				message = "ISAddDoc_MT/BuildImageFileName : Conversion failed while building Image File Name ";
				throw new JPISException(-6001,
						message);
			}
			
		//	Get SMS label and the remaining SMS file path.
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			
			// Any nonzero status from splitting VolBlockPath is reported as an invalid label
			// length. The error code is -6001.
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel,
					SMSFilePath);
				
			time2 = System.currentTimeMillis();
			
			if (CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog("",
						"ISAddDoc_MT = After ProcessSMSPath:\r\n\t"
								+ "<VolumeId>" + VolumeId + "</VolumeId> "
								+ "<VolBlockId>" + VolBlockId
								+ "</VolBlockId> " + "<HomeSite>" + HomeSite
								+ "</HomeSite> " + "<FileName>" + FileName
								+ "</FileName>");
			}

			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3,
						-6001,
						"ISAddDoc_MT/ProcessSMSPath",
						"Invalid SMS label length", false, null);
				message = "ISAddDoc_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001,
						message);
			}
			
			// The SMS file path is the path part of VolBlockPath followed by the image file name
			// built above. For per-document files, the index and suffix are added to this combined
			// path.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			
			lWriteOffset = DocOffset;
			lDocSize = DocInfo.m_nDocSize;
			// The recovery record has a fixed length. ConvertRecoveryInfoToByteArray must return
			// exactly this many bytes or the add is rejected, so the two sizes must change
			// together.
			lRecoverSize = 965;
			lReadSize = lDocSize + lRecoverSize;
			lExpandSize = lWriteOffset + lDocSize + lRecoverSize;
			
			try
			{
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,
						DocDBInfo);
				// Rejecting a record of the wrong length here keeps a short or long record from
				// spilling over the document bytes, which begin right after it.
				if ( Array.getLength(recData) != lRecoverSize)
				{
					CPISGeneral
							.ErrorLog_MT(
									3,
									-6001,
									"ISAddDoc_MT/ConvertRecoveryInfoToByteArray",
									"Recovery info data not build properly",
									false, null);
					message = "ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Recovery info data not build properly";
					throw new JPISException(
							-6001, message);
				}

			}
			catch (IOException ISExcep)
			{
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6012,
								"ISAddDoc_MT/ConvertRecoveryInfoToByteArray",
								"Exception occured while building recovery info "
										+ ISExcep.getMessage(), false, null,
								ISExcep);
				message = "ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Exception occured while building recovery info "
						+ ISExcep.getMessage();
				throw new JPISException(-6012,
						message);
			}
			catch (NullPointerException e)
			{
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6020,
								"ISAddDoc_MT/ConvertRecoveryInfoToByteArray",
								"Null values while parsing recovery info",
								false, null, e);
				message = "ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Null values while parsing recovery info";
				throw new JPISException(-6020,
						message);
			}
			
			time3 = System.currentTimeMillis();
			
			if (CImageServer.IsDebugLogEnabled)
			{
				CImageServer
						.writeImageServerDebugLog(
								"",
								"ISAddDoc_MT = After ConvertRecoveryInfoToByteArray:\r\n\t"
										+ "<VolumeId>" + VolumeId
										+ "</VolumeId> " + "<VolBlockId>"
										+ VolBlockId + "</VolBlockId> "
										+ "<HomeSite>" + HomeSite
										+ "</HomeSite> " + "<FileName>"
										+ FileName + "</FileName>");
			}
			
		//	Open remote SMS - before opening SMS file need to initialise SMS
			hRemoteSMS = new CSMSRqstr();
			// A new connection is opened for every call and never shared between calls. That is
			// what lets concurrent adds run independently.
			ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort, false,
					null);

			time4 = System.currentTimeMillis();
			
			if (CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog("",
						"ISAddDoc_MT = After ISConnectToRemoteSMS_MT:\r\n"
								+ "\t<VolumeId>" + VolumeId + "</VolumeId> "
								+ "<VolBlockId>" + VolBlockId + "</VolBlockId> "
								+ "<HomeSite>" + HomeSite + "</HomeSite> "
								+ "<FileName>" + FileName + "</FileName>");
			}
			
			//	Open the file from which document contents have to be read.
			File hFile = new File(FileName);
			FileInputStream freadStream;
			// The stream is not closed by a finally block. Every early exit from here on closes it
			// and disconnects from the remote SMS itself, so any new exit path must do the same.
			try
			{
				freadStream = new FileInputStream(hFile);
			}
			catch (FileNotFoundException ISExcep)
			{
				//	Close the remote SMS
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				CPISGeneral.ErrorLog_MT(4,
						-7000, "ISAddDoc_MT",
						"File not found" + FileName + " "
								+ ISExcep.getMessage(), false, null, ISExcep);
				message = "ISAddDoc_MT : File " + FileName + " not found";
				throw new JPISException(-7000,
						message);
			}
			
			//	Check file size

			if (lDocSize != hFile.length())
			{
				//	File size has changed during the operation.
				CPISGeneral
						.ErrorLog_MT(
								4,
								-7000,
								"ISAddDoc_MT",
								"Size of File to be added has been changed during operation"
										+ FileName, false, null);
				try
				{
					if (freadStream != null)
					{
						freadStream.close();
					}
				}
				catch (IOException e)
				{
					CImageServer.writeErrorLog("", "", e);
				}
				//	Close the remote SMS
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				message = "ISAddDoc_MT : Size of File to be added has been changed during operation "
						+ FileName;
				throw new JPISException(-7000,
						message);
			}
			
			// Only "Y" sets the flag, in any letter case. Any other value, including an empty
			// string, selects the shared file. A null value throws a NullPointerException, which
			// the outer catch reports as -1000.
			boolean oneDocPerPNFile= oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y");
			
			CSMSFileStruct SMSFile;

			// In the shared volume block file, each entry takes DocOffset + 965 + doc size bytes.
			// The 965-byte recovery record sits at DocOffset and the content starts right after
			// it. For example, with DocOffset 10000, content begins at 10965.
			if (!"V".equals(FileType) 
					&& !"U".equals(FileType) 
					&& !oneDocPerPNFile)
			{
				SMSFile = new CSMSFileStruct();
				SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value,
						196610);
				// Content is written after the recovery slot. The slot itself is filled last, at
				// DocOffset, once all content has been written.
				lWriteOffset = lWriteOffset + lRecoverSize;
			}
			else
			{
				// With type "V" or "U", or with the one-document-per-PN flag, each document goes
				// to its own file and content starts at offset 0. Types "V" and "U" are named
				// path_index.FileExt. Other types are named path_index_d.
				String strFileName="";
				if ( !"V".equals(FileType) 
						&& !"U".equals(FileType))
				{
					StringBuffer sBuffer=new StringBuffer(SMSFilePath.value);
					sBuffer.append("_");
					sBuffer.append(oDocIndex);
					sBuffer.append("_d");
					strFileName=sBuffer.toString();
				}
				else
				{	
					strFileName=new StringBuilder(SMSFilePath.value).append("_").append(oDocIndex).append(".").append(FileExt).toString();
				}
				SMSFile = new CSMSFileStruct();
				SMSFile.SetFileAttributes(strFileName, SMSLabel.value, 65536);
				lWriteOffset=0;
			}

			time5 = System.currentTimeMillis();
			
			if (CImageServer.IsDebugLogEnabled)
			{
				CImageServer
						.writeImageServerDebugLog(
								"",
								"ISAddDoc_MT = After setting SMSFileAttributes:\r\n\t"
										+ "<VolumeId>" + VolumeId
										+ "</VolumeId> " + "<VolBlockId>"
										+ VolBlockId + "</VolBlockId> "
										+ "<HomeSite>" + HomeSite
										+ "</HomeSite> " + "<FileName>"
										+ FileName + "</FileName>");
			}
			
		//	Copy the contents from the FILE into SMS
			while (lDocSize >= 634880)
			{
				try
				{
					lStat = CPISIOInterface.readDataFromFile(freadStream,
							inData);
					// A short read of a full chunk means the file ended early. The add stops
					// rather than writing a partly filled buffer.
					if (lStat != 634880)
					{
						//	Error - different amount of data read.
						//	Close the remote SMS
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(4,
								-7000,
								"ISAddDoc_MT",
								"Unable to read data from the File"
										+ FileName, false, null);
						freadStream.close();
						message = "ISAddDoc_MT : Unable to read data from the File"
								+ FileName;
						throw new JPISException(
								-7000, message);
					}

					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = 634880;
					
		        	if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog("",
								"ISAddDoc_MT = Before WriteFile:\r\n\t"
										+ "<VolumeId>" + VolumeId
										+ "</VolumeId> " + "<VolBlockId>"
										+ VolBlockId + "</VolBlockId> "
										+ "<HomeSite>" + HomeSite
										+ "</HomeSite> " + "<FileName>"
										+ FileName + "</FileName>");
					}
					
					// Each chunk gets up to NO_OF_RETRYS write attempts. After a failed attempt,
					// except the last, the connection is dropped and a new CSMSRqstr is connected.
					// The same chunk is then rewritten at the same offset, so a retry never
					// advances lWriteOffset.
					for (int count = 0; count < NO_OF_RETRYS; count++)
					{
						SMSStat = hRemoteSMS.WriteFile(SMSFile, inData);
	
						if (SMSStat == 0)
						{
							//	Write to SMS - SUCCESSFUL
							break;
						}
						else
						{
							String mess;
							// On the last attempt, the SMS status code itself becomes the
							// exception code. The remote error text and the target file name form
							// the message.
							if (count < NO_OF_RETRYS - 1)
							{
								//Disconnecting from Remote SMS
								ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
								//Creating and Connecting to Remote SMS.
								hRemoteSMS = new CSMSRqstr();
								// hRemoteSMS is replaced here, so all later writes and the final
								// disconnect use the new connection.
								ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort, false,
										null);
								if (CImageServer.IsDebugLogEnabled)
								{
									CImageServer.writeImageServerDebugLog(
											"", 
											"ISAddDoc_MT = WriteFile failed, re-trying:\r\n\t"
													+ "<VolumeId>"
													+ VolumeId
													+ "</VolumeId> "
													+ "<VolBlockId>"
													+ VolBlockId
													+ "</VolBlockId> "
													+ "<HomeSite>"
													+ HomeSite
													+ "</HomeSite> "
													+ "<FileName>"
													+ FileName
													+ "</FileName> <SMSStat>"
													+ SMSStat + "</SMSStat>");
								}
							}
							else
							{
								if (CImageServer.IsDebugLogEnabled)
								{
									CImageServer
									.writeImageServerDebugLog(
											"",
											"ISAddDoc_MT = WriteFile failed:\r\n\t"
													+ "<VolumeId>" + VolumeId
													+ "</VolumeId> " + "<VolBlockId>"
													+ VolBlockId
													+ "</VolBlockId> " + "<HomeSite>"
													+ HomeSite + "</HomeSite> "
													+ "<FileName>" + FileName
													+ "</FileName> <SMSStat>"
													+ SMSStat + "</SMSStat>");
								}
								
								
								mess = new String(hRemoteSMS.m_errStr);
								mess = mess + " " + SMSFile.m_sFileName;
								//	Error occured while writting to remote SMS. Close the remote SMS.
								ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
								CPISGeneral.ErrorLog_MT(1, SMSStat,
										"ISAddDoc_MT/WriteFile", mess, false, null);
								freadStream.close();
								message = "ISAddDoc_MT/WriteFile : " + mess;
								throw new JPISException(SMSStat, message);
							}
						}	
					}
					
					if (CImageServer.IsDebugLogEnabled)
		        	{
						CImageServer.writeImageServerDebugLog("",
								"ISAddDoc_MT = After WriteFile:\r\n\t"
										+ "<VolumeId>" + VolumeId+ "</VolumeId> "
										+ "<VolBlockId>" + VolBlockId+ "</VolBlockId> "
										+ "<HomeSite>" + HomeSite+ "</HomeSite> "
										+ "<FileName>" + FileName
										+ "</FileName>");
		        	}
					
					// The offset and the remaining size advance only after a successful write. A
					// failed write never reaches this point.
					lWriteOffset = lWriteOffset + 634880;
					lDocSize = lDocSize - 634880;
					
				}
				catch (IOException ISExcep)
				{
					if (CImageServer.IsDebugLogEnabled)
		        	{
						CImageServer.writeImageServerDebugLog("",
								"ISAddDoc_MT = Exception in WriteFile:\r\n\t"
										+ "<VolumeId>" + VolumeId+ "</VolumeId> "
										+ "<VolBlockId>" + VolBlockId+ "</VolBlockId> "
										+ "<HomeSite>" + HomeSite+ "</HomeSite> "
										+ "<FileName>" + FileName
										+ "</FileName>");
		        	}
					//	Error occured. So close the remote SMS
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(4,
							-6012, "ISAddDoc_MT",
							"Exception occured while reading from the file"
									+ FileName + " " + ISExcep.getMessage(),
							false, null, ISExcep);
					try
					{
						if (freadStream != null)
						{
							freadStream.close();
						}
					}
					catch (IOException e)
					{
						CImageServer.writeErrorLog("", "", e);
					}
					message = "ISAddDoc_MT : Exception occured while reading from the file"
							+ FileName + " " + ISExcep.getMessage();
					throw new JPISException(-6012,
							message);
				}
			}
			time6 = System.currentTimeMillis();
			//	Read whatever left and move it into SMS.
			if (lDocSize > 0 && lDocSize < 634880)
			{
				// The buffer is sized exactly to the remainder, so a successful read fills it
				// completely and the length check below is exact.
				inData = new byte[lDocSize];
				try
				{
					lStat = CPISIOInterface.readDataFromFile(freadStream,
							inData);
					if (lStat != lDocSize)
					{
						//	Error - different amount of data read. Close the remote SMS
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(4,
								-7000, "ISAddDoc_MT",
								"Unable to read data from the File" + FileName,
								false, null);
						freadStream.close();
						message = "ISAddDoc_MT : Unable to read data from the File "
								+ FileName;
						throw new JPISException(
								-7000, message);
					}

					//	Write whatever has been read from the file to the SMS
					//	file.
					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = lDocSize;
					
		        	if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog("",
								"ISAddDoc_MT = Before WriteFile last chunck:\r\n\t"
										+ "<VolumeId>" + VolumeId
										+ "</VolumeId> " + "<VolBlockId>"
										+ VolBlockId + "</VolBlockId> "
										+ "<HomeSite>" + HomeSite
										+ "</HomeSite> " + "<FileName>"
										+ FileName + "</FileName>");
					}
					
					for (int count=0; count < NO_OF_RETRYS; count++)
					{
						SMSStat = hRemoteSMS.WriteFile(SMSFile, inData);
	
						if (SMSStat == 0)
						{
							//	Write to SMS - SUCCESSFUL
							break;
						}
						else
						{
							String mess;
							if (count < NO_OF_RETRYS - 1)
							{
								//Disconnecting from Remote SMS
								ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
								//Creating and Connecting to Remote SMS.
								hRemoteSMS = new CSMSRqstr();
								ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort, false,
										null);
									
								if (CImageServer.IsDebugLogEnabled)
								{
									CImageServer.writeImageServerDebugLog(
											"", 
											"ISAddDoc_MT = WriteFile last chunck failed, re-trying:\r\n\t"
													+ "<VolumeId>"
													+ VolumeId
													+ "</VolumeId> "
													+ "<VolBlockId>"
													+ VolBlockId
													+ "</VolBlockId> "
													+ "<HomeSite>"
													+ HomeSite
													+ "</HomeSite> "
													+ "<FileName>"
													+ FileName
													+ "</FileName> <SMSStat>"
													+ SMSStat + "</SMSStat>");
								}
							}
							else
							{
								if (CImageServer.IsDebugLogEnabled)
								{
									CImageServer
									.writeImageServerDebugLog(
											"",
											"ISAddDoc_MT = WriteFile last chunck failed:\r\n\t"
													+ "<VolumeId>" + VolumeId
													+ "</VolumeId> " + "<VolBlockId>"
													+ VolBlockId
													+ "</VolBlockId> " + "<HomeSite>"
													+ HomeSite + "</HomeSite> "
													+ "<FileName>" + FileName
													+ "</FileName> <SMSStat>"
													+ SMSStat + "</SMSStat>");
								}
								
								
								mess = new String(hRemoteSMS.m_errStr);
								mess = mess + " " + SMSFile.m_sFileName;
								//	Error occured while writting to remote SMS. Close the remote SMS.
								ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
								CPISGeneral.ErrorLog_MT(1, SMSStat,
										"ISAddDoc_MT/WriteFile", mess, false, null);
								freadStream.close();
								message = "ISAddDoc_MT/WriteFile : " + mess;
								throw new JPISException(SMSStat, message);
							}
						}	
					}
					
					if (CImageServer.IsDebugLogEnabled)
		        	{
						CImageServer.writeImageServerDebugLog("",
								"ISAddDoc_MT = After WriteFile last chunck:\r\n\t"
										+ "<VolumeId>" + VolumeId+ "</VolumeId> "
										+ "<VolBlockId>" + VolBlockId+ "</VolBlockId> "
										+ "<HomeSite>" + HomeSite+ "</HomeSite> "
										+ "<FileName>" + FileName
										+ "</FileName>");
		        	}
				}
				catch (IOException ISExcep)
				{
					// Error occurred. Close the remote SMS.
					if (CImageServer.IsDebugLogEnabled)
		        	{
						CImageServer.writeImageServerDebugLog("",
								"ISAddDoc_MT = Exception in WriteFile last chunck:\r\n\t"
										+ "<VolumeId>" + VolumeId+ "</VolumeId> "
										+ "<VolBlockId>" + VolBlockId+ "</VolBlockId> "
										+ "<HomeSite>" + HomeSite+ "</HomeSite> "
										+ "<FileName>" + FileName
										+ "</FileName>");
		        	}
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(4,
							-6012, "ISAddDoc_MT",
							"Exception occured while reading from the file"
									+ FileName + " " + ISExcep.getMessage(),
							false, null, ISExcep);
					try
					{
						if (freadStream != null)
						{
							freadStream.close();
						}
					}
					catch (IOException e)
					{
						CImageServer.writeErrorLog("", "", e);
					}
					message = "ISAddDoc_MT : Exception occured while reading from the file "
							+ FileName + " " + ISExcep.getMessage();
					throw new JPISException(-6012,
							message);
				}
			}
			
			time7 = System.currentTimeMillis();
			
			//	Write the recovery information to the SMS file.
			if (!"V".equals(FileType) 
					&& !"U".equals(FileType)
					&& !oneDocPerPNFile)
			{
				// In the shared file, the recovery record goes back to the slot kept at the
				// original DocOffset, ahead of the content.
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = lRecoverSize;
			}
			else
			{
				// For per-document files, the recovery record goes to a separate file at offset 0.
				// It is named path_index with no suffix, apart from the content file.
				StringBuilder strFileName=new StringBuilder(SMSFilePath.value).append("_").append(oDocIndex);
				SMSFile.m_nOffset = 0;
				SMSFile.m_nSize = lRecoverSize;
				SMSFile.m_sFileName=strFileName.toString();
			}

			// The recovery write is tried once. Unlike content chunks, it has no retry and no
			// reconnect.
			SMSStat = hRemoteSMS.WriteFile(SMSFile, recData);

			time8 = System.currentTimeMillis();
		
			if (SMSStat != 0)
			{
				
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer
					.writeImageServerDebugLog(
							"",
							"ISAddDoc_MT = WriteFile header failed:\r\n\t"
									+ "<VolumeId>" + VolumeId
									+ "</VolumeId> " + "<VolBlockId>"
									+ VolBlockId
									+ "</VolBlockId> " + "<HomeSite>"
									+ HomeSite + "</HomeSite> "
									+ "<FileName>" + FileName
									+ "</FileName> <SMSStat>"
									+ SMSStat + "</SMSStat>");
				}
				
				
				message = new String(hRemoteSMS.m_errStr);
				message = message + " " + SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				CPISGeneral.ErrorLog_MT(1, SMSStat,
						"ISAddDoc_MT/WriteFile", message, false, null);
				try
				{
					if (freadStream != null)
					{
						freadStream.close();
					}
				}
				catch (IOException e)
				{
					CImageServer.writeErrorLog("", "", e);
				}
				message = "ISAddDoc_MT/WriteFile : " + message;
				throw new JPISException(SMSStat, message);
			}
			
			if (CImageServer.IsDebugLogEnabled)
        	{
				CImageServer.writeImageServerDebugLog("",
						"ISAddDoc_MT = After WriteFile header:\r\n\t"
								+ "<VolumeId>" + VolumeId+ "</VolumeId> "
								+ "<VolBlockId>" + VolBlockId+ "</VolBlockId> "
								+ "<HomeSite>" + HomeSite+ "</HomeSite> "
								+ "<FileName>" + FileName
								+ "</FileName>");
        	}
			
		//	Close the remote SMS file as we are finished with add operation
		
			
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			
			if (CImageServer.IsDebugLogEnabled)
        	{
				CImageServer.writeImageServerDebugLog("",
						"ISAddDoc_MT = After ISDisconnectFromRemoteSMS_MT:\r\n\t"
								+ "<VolumeId>" + VolumeId + "</VolumeId> "
								+ "<VolBlockId>" + VolBlockId+ "</VolBlockId> "
								+ "<HomeSite>" + HomeSite + "</HomeSite> "
								+ "<FileName>" + FileName+ "</FileName>");
        	}

			//	Close the local file.
			try
			{
				freadStream.close();
			}
			catch (IOException ISExcep)
			{
				CPISGeneral
						.ErrorLog_MT(4, -6012,
								"ISAddDoc_MT",
								"Exception while closing the file " + FileName
										+ " " + ISExcep.getMessage(), false,
								null, ISExcep);
				message = "ISAddDoc_MT : Exception while closing the file "
						+ FileName + " " + ISExcep.getMessage();
				throw new JPISException(-6012,
						message);
			}
			
			endtime = System.currentTimeMillis();
			
			if (CImageServer.ISPACKTIMELOG)
			{
				// The columns are the elapsed time of each stage, in order: path processing,
				// recovery record build, SMS connect, file open and attribute setup, full chunks,
				// last chunk, recovery write, then disconnect and close.
				String TimeMessage = "Time taken by file: " + FileName
				+ " in ISAddDoc_MT" + "\t\t" + (time2 - time1) + "\t" + (time3 - time2) + "\t" + (time4 - time3)
				+ "\t" + (time5 - time4) + "\t" + (time6 - time5) + "\t" + (time7 - time6)
				+ "\t" + (time8 - time7) + "\t" + (endtime - time8) + "\t" + "Total Time :: " + (endtime - time1);
				
				CPISGeneral
				.ErrorLog_MT(
						0,
						0,
						"AddDocument_MT",
						TimeMessage,
						false,
						null);
			}
			
			if (CImageServer.IsDebugLogEnabled)
        	{
				CImageServer.writeImageServerDebugLog("",
						"ISAddDoc_MT =Before returning from ISAddDoc_MT:\r\n\t"
								+ "<VolumeId>" + VolumeId + "</VolumeId> "
								+ "<VolBlockId>" + VolBlockId+ "</VolBlockId> "
								+ "<HomeSite>" + HomeSite + "</HomeSite> "
								+ "<FileName>" + FileName+ "</FileName>");
        	}
			return;
		}
		catch (Exception e)
		{
			// Any exception or error that escapes the steps above is logged and rethrown as a
			// JPISException with code -1000. The remote SMS is disconnected if it had been
			// created.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISAddDoc_MT/Exception", e.getMessage(), false, null, e);
			message = "ISAddDoc_MT/Exception : " + e.getMessage();
			//	Close the remote SMS
			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISAddDoc_MT/Error", er.getMessage(), false, null, er);
			message = "ISAddDoc_MT/Error : " + er.getMessage();
			//	Close the remote SMS
			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		}

	}


	/**
	 * Adds one document to an image volume block. It builds the block's image file name, resolves the
	 * SMS path, and packs the document's recovery data into a fixed 965-byte record. When SMSType is
	 * above 1, it hands the document to the SMS client for that type. Every failure leaves the method
	 * as a JPISException.
	 */
	/*
	* Function: ISAddDoc_MT
	* Parameters:
	* ----------
	* <in> short VolumeId    - Volume ID of Image Volume
	* <in> short HomeSite    - Home site ID
	* <in> int VolBlockId    - Volume Block ID of Image Volume
	* <in> String VolBlockPath - Path of volume block
	* <in> JPISRecoverDoc DocInfo - RecoverDoc information
	* <in> String FileName  - Name of image file (including path)
	* <in> int DocOffset  - The offset of the document in the volume block
	* <in> String Version - Version used when building the image file name
	* <in> JPISIsIndex NewIsIndex - New Image Store Index info
	*/
	public static void ISAddDoc_MT(short VolumeId, short HomeSite, int VolBlockId, String VolBlockPath,
			JPISRecoverDoc DocInfo, JPDBRecoverDocData DocDBInfo, String FileName, int DocOffset, String HomeAdd, short HomePort, String Version,
			String cabinetName, short SMSType, JtsImgSrvr JtsIsrvr, int DocIndex, String FileExt, String FileType,
			JPDBString oneDocumentPerPNFileFlag,
			JPISIsIndex NewIsIndex)
			throws JPISException
{
	long time1 = 0;
	long time2 = 0;
	long time3 = 0;
	long time4 = 0;
	long time5 = 0;
	long time6 = 0;
	long time7 = 0;
	long time8 = 0;
	long endtime = 0;

	// The time values are only captured as timestamps; none of them changes the flow.
	time1 = System.currentTimeMillis();
	if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDoc_MT = After entering ISAddDoc_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite> <FileName>"+FileName+"</FileName>");

        int Stat, lReadSize, lWriteOffset, lExpandSize;
        int lDocSize, lRecoverSize;

        byte[] recData = null; // Recover data

        CSMSRqstr       hRemoteSMS = null;  // handle of remote SMS, if needed
        String message = null;
        JPDBString			ImgFileName = new JPDBString();

        // build image file name
        try {
            // Later destination names are built from this name, so a failed build stops the add
            // before any path or recovery work.
            if ( !CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, HomeSite, (short)0, (short)0,
                    Version, ImgFileName) ) {
                CPISGeneral.ErrorLog_MT(3, -6001, 
        			"ISAddDoc_MT/BuildImageFileName",
        			"Conversion failed while building Image File Name", false, null);
                message = "ISAddDoc_MT/BuildImageFileName : Conversion failed while building Image File Name ";
                throw new JPISException(-6001, message);
              }

            //Now check the SMS Path if given in FullPath format
            JPDBString    SMSLabel = new JPDBString(), SMSFilePath = new JPDBString();
            Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
            time2 = System.currentTimeMillis();
            if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDoc_MT = After ProcessSMSPath:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite> <FileName>"+FileName+"</FileName>");

            // Any nonzero status from ProcessSMSPath is reported as an invalid label length,
            // whatever the actual cause.
            if ( Stat != 0 ) {
                    CPISGeneral.ErrorLog_MT(3, -6001, 
                        			"ISAddDoc_MT/ProcessSMSPath",
                        			"Invalid SMS label length", false, null);
                    message = "ISAddDoc_MT/ProcessSMSPath : Invalid SMS label length";
                    throw new JPISException(-6001, message);
            }
            // The destination path is the resolved SMS file path followed directly by the image
            // file name, with no separator added here.
            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value); // image file name appended to the path
            lWriteOffset = DocOffset; 
            lDocSize = DocInfo.m_nDocSize;
            // size of the recovery data stored with the document
            lRecoverSize = 965;
            lReadSize = lDocSize + lRecoverSize;
            lExpandSize = lWriteOffset + lDocSize + lRecoverSize;
            try {
                recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo, DocDBInfo);
                // recovery data should have exact size
                if (Array.getLength(recData) != lRecoverSize) {
                    CPISGeneral.ErrorLog_MT(3, -6001, 
                			"ISAddDoc_MT/ConvertRecoveryInfoToByteArray",
                			"Recovery info data not build properly", false, null);
                    message = "ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Recovery info data not build properly";
                    throw new JPISException(-6001, message);
                }
            } catch(IOException ISExcep) {
                CPISGeneral.ErrorLog_MT(3, -6012, 
            			"ISAddDoc_MT/ConvertRecoveryInfoToByteArray",
            			"Exception occured while building recovery info "+ISExcep.getMessage(), false, null,ISExcep);
                message = "ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Exception occured while building recovery info "+ISExcep.getMessage();
                throw new JPISException(-6012, message);
            }
            catch(NullPointerException e) {
                CPISGeneral.ErrorLog_MT(3, -6020, 
        			"ISAddDoc_MT/ConvertRecoveryInfoToByteArray",
        			"Null values while parsing recovery info", false, null,e);
                message = "ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Null values while parsing recovery info";
                throw new JPISException(-6020, message);
            }  
            
            time3 = System.currentTimeMillis();
            if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDoc_MT = After ConvertRecoveryInfoToByteArray:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite> <FileName>"+FileName+"</FileName>");

            // For SMSType 0 or 1, nothing is sent or written; the method returns after validation
            // and conversion only.
            if (SMSType > 1) {
                // build the destination names, then hand the document and
                // its recovery data to the SMS client
            	String strDestDocHeaderFileName = "";
            	String strDestDocImageFileName = "";
            	// V and U documents are named by DocIndex and keep the file extension. All others
            	// are named by byte offset. For example, cabinet "Main" at offset 1000 gives
            	// header "main_<path>_1000" and image "main_<path>_1965" (1000 + 965), which marks
            	// where the image starts after the header.
            	if("V".equals(FileType) || "U".equals(FileType) )
	       		{
	       			strDestDocHeaderFileName = new StringBuilder(cabinetName.toLowerCase())
	        			.append("_").append(SMSFilePath.value).append("_").append(DocIndex).toString();
	            	strDestDocImageFileName = new StringBuilder(cabinetName.toLowerCase())
	       				.append("_").append(SMSFilePath.value).append("_").append(DocIndex).append(".").append(FileExt).toString();
	       		}
	       		else
	       		{
	       			strDestDocHeaderFileName = new StringBuilder(cabinetName.toLowerCase())
	       				.append("_").append(SMSFilePath.value).append("_").append(lWriteOffset).toString();
	            	strDestDocImageFileName = new StringBuilder(cabinetName.toLowerCase())
	       				.append("_").append(SMSFilePath.value).append("_").append(lWriteOffset+lRecoverSize).toString();
	       		}
                
                // The client is chosen by SMSType, so SMSType must be a value CPISClient.get
                // accepts.
                CPISClient client = CPISClient.get(SMSType);

                client.addDocumentFromUrl(FileName, HomeSite, recData, strDestDocImageFileName, strDestDocHeaderFileName, SMSLabel.value, cabinetName, JtsIsrvr, VolumeId, VolBlockId, lDocSize, DocIndex, NewIsIndex);
                // The cache copy happens only after the client call returns. A copy failure still
                // ends in the generic exception path, even though the document was already handed
                // to the client.
                if(CImageServer.cacheAddDocs){
                	// The cached copy uses the image destination name, so the V/U and offset
                	// naming rules apply to cache files too.
                	File destFile = new File(CImageServer.CacheDir, strDestDocImageFileName);
                	FileUtils.copyFile(new File(FileName), destFile);
                	if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDoc_MT = After copying to cache dir:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite> <FileName>"+FileName+"</FileName>");
                }
            }
            
            return;
        }
        catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, 
					"ISAddDoc_MT/Exception",
					e.getMessage(), false, null, e);
                message = "ISAddDoc_MT/Exception : "+e.getMessage();
			if ( hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
        }
        catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, 
					"ISAddDoc_MT/Error",
					er.getMessage(), false, null, er);
                message = "ISAddDoc_MT/Error : "+er.getMessage();
			if ( hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
        }
    }


	/**
	 * Total number of WriteFile attempts per chunk, counting the first one. A reconnect happens
	 * between attempts, but not after the last one.
	 */

	/**
	 * Adds a document to a volume block. For SMS types above 1 the document is handed to the
	 * storage client (and optionally copied to the cache directory); otherwise the document data
	 * and its recovery header are written to the remote SMS, with timing and debug logging.
	 */
	public static void ISAddDoc_MT(short VolumeId,short HomeSite,int VolBlockId,
		String VolBlockPath,JPISRecoverDoc DocInfo,
		JPDBRecoverDocData DocDBInfo,
		String FileName,int DocOffset, String HomeAdd,short HomePort,String Version,String cabinetName,short SMSType,JtsImgSrvr JtsIsrvr, int DocIndex,String FileExt,String FileType,JPDBString oneDocumentPerPNFileFlag, JPDBString oneFormat, JPDBString createdDate) throws JPISException
	{
		long time1=0L,time2=0L,time3=0L,time4=0L,time5=0L,time6=0L,time7=0L,time8=0L,endtime=0L;
		time1 = System.currentTimeMillis();
		if (CImageServer.IsDebugLogEnabled) {
			CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = After entering ISAddDoc_MT:\r\n\t" 
					   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
					   + " <FileName>"+FileName+"</FileName>");					
		}
		int lStat,Stat;
		int JtsCode,SMSStat;
		String message=null;
		// transfer buffer, 634880 bytes per chunk
		byte[] inData = new byte[634880];
		CSMSRqstr hRemoteSMS=null;
		JPDBString ImgFileName=new JPDBString();
		JPDBString SMSLabel;
		JPDBString SMSFilePath;
		int lWriteOffset,lExpandSize,lDocSize,lRecoverSize,lReadSize;
		CSMSFileStruct SMSFile;
		File hFile;
		FileInputStream freadStream;
		byte[] recData;
		CPISClient  client=null;
		String strDestDocImageFileName = "";
		String strDestDocHeaderFileName= "" ;
		String strFileName ="";
		try
		{
			// build image file name
			
			if(oneFormat.value.equals("Y"))
			{
				// With oneFormat, the image name is keyed by DocIndex instead of VolBlockId, and
				// its boolean result is not checked.
				CPISGeneral.BuildImageFileName(VolumeId,DocIndex, 
								HomeSite,(short)0,(short)0,Version,ImgFileName);
			}else
			{
			
				if (!CPISGeneral.BuildImageFileName(VolumeId,VolBlockId, 
								HomeSite,(short)0,(short)0,Version,ImgFileName)) 
				{
					CPISGeneral.ErrorLog_MT(3,-6001,
					"ISAddDoc_MT/BuildImageFileName",
					"Conversion failed while building Image File Name",
					false,null);
					message="ISAddDoc_MT/BuildImageFileName : Conversion failed while building Image File Name ";
					throw new JPISException(-6001,message);
				}
			}
			
			// process SMS label from volume block path
			SMSLabel = new JPDBString();
			SMSFilePath = new JPDBString();
			Stat=CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
			time2 = System.currentTimeMillis();
			if (CImageServer.IsDebugLogEnabled) {
				CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = After ProcessSMSPath:\r\n\t" 
						   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
						   + " <FileName>"+FileName+"</FileName>");						
			}
			if(Stat != 0)     // invalid sms label
			{
				CPISGeneral.ErrorLog_MT(3,-6001,
				"ISAddDoc_MT/ProcessSMSPath",
				"Invalid SMS label length",
				false,null);
				message="ISAddDoc_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001,message);
			}
			// The image file name is appended to the path part taken from the volume block path.
			// The destination names below are all built from this combined value.
			SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);
			lWriteOffset=DocOffset;
			// build recovery info data
			lDocSize=DocInfo.m_nDocSize;
			// size of the recovery header stored with each document
			lRecoverSize = 965;
			lReadSize = lDocSize + lRecoverSize;
			lExpandSize = lWriteOffset + lDocSize + lRecoverSize; 
			try
			{
				recData=CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,DocDBInfo);
				// The header is written using this fixed size as m_nSize, so a converted array of
				// any other length is rejected before anything is sent.
				if(Array.getLength(recData) != lRecoverSize)
				{
					CPISGeneral.ErrorLog_MT(3,-6001,
					"ISAddDoc_MT/ConvertRecoveryInfoToByteArray",
					"Recovery info data not build properly",
					false,null);
					message="ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Recovery info data not build properly";
					throw new JPISException(-6001,message);
				}
		 	}catch(IOException ISExcep)
			{
				CPISGeneral.ErrorLog_MT(3,-6012,
				"ISAddDoc_MT/ConvertRecoveryInfoToByteArray",
				"Exception occured while building recovery info "
				+ ISExcep.getMessage(),false,null,ISExcep);
				message="ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Exception occured while building recovery info "+ISExcep.getMessage();
				throw new JPISException(-6012,message);
			}
			catch(NullPointerException e)
			{
				CPISGeneral.ErrorLog_MT(3,-6020,
				"ISAddDoc_MT/ConvertRecoveryInfoToByteArray",
				"Null values while parsing recovery info",
				false,null,e);
				message="ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Null values while parsing recovery info";
				throw new JPISException(-6020,message);
			}
				time3 = System.currentTimeMillis();
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = After ConvertRecoveryInfoToByteArray:\r\n\t" 
							   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
							   + " <FileName>"+FileName+"</FileName>");					
				}
			
			SMSFile = new CSMSFileStruct();
			if(oneFormat.value.equalsIgnoreCase("Y"))
			{
				// This name is reused later by the V/U and one-document-per-file branch, and by
				// the storage client when SMSType is above 1.
				strDestDocImageFileName = cabinetName.toLowerCase()+"_"+SMSFilePath.value+"_"+lWriteOffset;
			
				SMSFile.SetFileAttributes(strDestDocImageFileName,	
					SMSLabel.value,	
					65536,
					oneFormat.value,
					createdDate.value);
						
					//appending File Name with the file extension
				if(FileType.equals("V") 
					|| FileType.equals("U"))
				{
					strDestDocImageFileName = strDestDocImageFileName +"."+FileExt;
				}
				// In this layout each document is stored in its own file, so writes start at
				// offset 0. The file name above was built before this reset, so it still includes
				// the original offset.
				lWriteOffset=0;

			}
			// Types above 1 never open a remote SMS connection. The storage client receives the
			// recovery bytes and both destination names, and no chunking or retry happens here.
			if(SMSType>1)
			{
				// hand the document to the storage client for this SMS type
				if(!oneFormat.value.equalsIgnoreCase("Y"))
				{

					if("V".equals(FileType) 
					|| "U".equals(FileType))
					{
						strDestDocHeaderFileName = cabinetName.toLowerCase()+"_"+SMSFilePath.value+"_"+DocIndex;
						strDestDocImageFileName = cabinetName.toLowerCase()+"_"+SMSFilePath.value+"_"+DocIndex +"."+FileExt;
					}
					else
					{
						// In the shared block layout the header sits at the document offset and
						// the image directly after it. For lWriteOffset 2000 the names end in
						// _2000 and _2965.
						strDestDocHeaderFileName = cabinetName.toLowerCase()+"_"+SMSFilePath.value+"_"+lWriteOffset;
						strDestDocImageFileName = cabinetName.toLowerCase()+"_"+SMSFilePath.value+"_"+(lWriteOffset+lRecoverSize);
					}
				}else
				{
					// With oneFormat, the header name has no offset or index suffix. The image
					// name comes from the oneFormat block above.
					strDestDocHeaderFileName = cabinetName.toLowerCase()+"_"+SMSFilePath.value;
				}		
				client = CPISClient.get(SMSType);
				client.addDocument(FileName,HomeSite,recData,strDestDocImageFileName,strDestDocHeaderFileName,SMSLabel.value, cabinetName,JtsIsrvr,VolumeId,VolBlockId,lDocSize,DocIndex);
				
				// The cached copy is stored under the destination image file name, so a later
				// lookup in CacheDir must use that same name.
				if(CImageServer.cacheAddDocs){
					File destFile=new File(CImageServer.CacheDir,strDestDocImageFileName);
					FileUtils.copyFile(new File(FileName), destFile);
					if (CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = After copying to cache dir:\r\n\t" 
								   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
								   + " <FileName>"+FileName+"</FileName>");					
					}					
				}
			}else
			{
				// The connection is opened before the source file is opened, so every early
				// failure below disconnects before it throws.
				hRemoteSMS = new CSMSRqstr();
				ISConnectToRemoteSMS_MT(hRemoteSMS,HomeAdd,HomePort,false,null);
				time4 = System.currentTimeMillis();
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = After ISConnectToRemoteSMS_MT:\r\n\t" 
							   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
							   + " <FileName>"+FileName+"</FileName>");					
				}				
				hFile = new File(FileName);
				try
				{
					freadStream = new FileInputStream(hFile);
				} catch(FileNotFoundException ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					CPISGeneral.ErrorLog_MT(4,-7000,
						"ISAddDoc_MT","File not found"+FileName+" "+ISExcep.getMessage(),
						false,null,ISExcep);
					message="ISAddDoc_MT : File "+FileName+" not found";
					throw new JPISException(-7000,message);
				}
				// The length recorded in DocInfo drives the chunk count and the header. If the
				// file on disk differs, the add is refused before any data is sent.
				if (lDocSize!=hFile.length())
				{
					CPISGeneral.ErrorLog_MT(4,-7000,
						 "ISAddDoc_MT","Size of File to be added has been changed during operation"
						 +FileName,false,null);
					try
					{
						if(freadStream!=null)
						{
							freadStream.close();
						}
					}catch(IOException e)
					{
						CImageServer.writeErrorLog("","",e);
					}
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					message = "ISAddDoc_MT : Size of File to be added has been changed during operation "+FileName;
					throw new JPISException(-7000,message);
				}
				// set sms file attributes
				boolean oneDocPerPNFile = (oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")?true:false);
				if("V".equals(FileType) 
					|| "U".equals(FileType)
					|| oneDocPerPNFile)
				{
					// Under oneFormat, the name built earlier (with any extension) is kept.
					// Otherwise the name is derived from SMSFilePath and DocIndex: V/U files get
					// the extension, and all other files get a "_d" suffix.
					strFileName = strDestDocImageFileName;
					if(!oneFormat.value.equals("Y"))
					{
						if("V".equals(FileType) || "U".equals(FileType))
							strFileName = new StringBuilder(SMSFilePath.value).append("_").append(DocIndex).append(".").append(FileExt).toString();
						else
							strFileName = new StringBuffer(SMSFilePath.value).append("_").append(DocIndex).append("_d").toString();
					}
					SMSFile= new CSMSFileStruct();
					SMSFile.SetFileAttributes(strFileName,
					SMSLabel.value, 65536,
					oneFormat.value,
					createdDate.value);
					// Separate data files hold only the document, so data starts at offset 0 and
					// the header later goes into a sibling file.
					lWriteOffset=0;
				}
				else
				{
					if(!oneFormat.value.equalsIgnoreCase("Y"))
					{	SMSFile= new CSMSFileStruct();
						SMSFile.SetFileAttributes(SMSFilePath.value,
						SMSLabel.value, 196610);
						// In a shared block file the data goes after the header slot. The header
						// itself is written later at the original DocOffset, so data and header
						// never overlap.
						lWriteOffset = lWriteOffset + lRecoverSize;
					}
				}
				

				time5 = System.currentTimeMillis();
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = After setting SMSFileAttributes:\r\n\t" 
							   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
							   + " <FileName>"+FileName+"</FileName>");					
				}
		
					// read and write data in full-size chunks
				while(lDocSize >= 634880)
				{
					try
					{
		
						lStat=readDataFromFile(freadStream, inData);
						if(lStat != 634880)
						{
							ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
							CPISGeneral.ErrorLog_MT(4,-7000,"ISAddDoc_MT",
											"Unable to read data from the File"
											+FileName,false,null);
							freadStream.close();
							message="ISAddDoc_MT : Unable to read data from the File"+FileName;
							throw new JPISException(-7000,message);
						}
						SMSFile.m_nOffset = lWriteOffset;
						SMSFile.m_nSize = 634880;
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = Before WriteFile:\r\n\t" 
									   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
									   + " <FileName>"+FileName+"</FileName>");				
						}
						// retry with a new connection up to NO_OF_RETRYS times
						for(int count=0;count<NO_OF_RETRYS;count++)
						{
							SMSStat = hRemoteSMS.WriteFile(SMSFile,inData);
							if(SMSStat==0) break;
							
							if(count<NO_OF_RETRYS-1)
							{
								ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
								hRemoteSMS = new CSMSRqstr();
								ISConnectToRemoteSMS_MT(hRemoteSMS,HomeAdd,HomePort,false,null);
								if (CImageServer.IsDebugLogEnabled) {
									CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = WriteFile failed, re-trying:\r\n\t" 
										   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
										   + " <FileName>"+FileName+"</FileName>" 
										   + " <SMSStat>"+SMSStat+"</SMSStat>");				
								}
								continue;
							}	
							else
							{
								if (CImageServer.IsDebugLogEnabled) {
									CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = WriteFile failed:\r\n\t" 
											   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
											   + " <FileName>"+FileName+"</FileName>" 
											   + " <SMSStat>"+SMSStat+"</SMSStat>");				
								}
								String mess = new String(hRemoteSMS.m_errStr);
					
								mess = mess+" "+SMSFile.m_sFileName;
								ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
								CPISGeneral.ErrorLog_MT(1,SMSStat,
												"ISAddDoc_MT/WriteFile",
												mess,false,null);
								freadStream.close();
								message="ISAddDoc_MT/WriteFile : "+mess;
								throw new JPISException(SMSStat,message);
							}
						}
					
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = After WriteFile:\r\n\t" 
									   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
									   + " <FileName>"+FileName+"</FileName>");				
						}
						// The offset and the remaining size move together, so lWriteOffset plus
						// lDocSize stays constant across chunks.
						lWriteOffset = lWriteOffset + 634880;
						lDocSize = lDocSize - 634880;
					}catch(IOException ISExcep)
					{
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = Exception in WriteFile:\r\n\t" 
									   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
									   + " <FileName>"+FileName+"</FileName>");				
						}
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(4,-6012,
						"ISAddDoc_MT","Exception occured while reading from the file"
						+ FileName + " "+ISExcep.getMessage(),false,null,ISExcep);
						try
						{
							if(freadStream!=null)
							{
								freadStream.close();
							}
						}catch(IOException e)
						{
							CImageServer.writeErrorLog("","",e);
						}
						message="ISAddDoc_MT : Exception occured while reading from the file"+FileName+" "+ISExcep.getMessage();
						throw new JPISException(-6012,message);
					}
				}
				time6 = System.currentTimeMillis();
				// A zero-length document skips the data writes entirely, and only the recovery
				// header is written.
				if(lDocSize > 0 && lDocSize < 634880)
				{
					// WriteFile receives the whole array, so the final buffer is sized exactly to
					// the remaining bytes instead of reusing the larger chunk buffer.
					inData = new byte[lDocSize];
					try
					{
						lStat=readDataFromFile(freadStream, inData);
						if(lStat != lDocSize)
						{
							ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
							CPISGeneral.ErrorLog_MT(4,-7000,"ISAddDoc_MT",
											"Unable to read data from the File"
											+FileName,false,null);
							freadStream.close();
							message="ISAddDoc_MT : Unable to read data from the File "+ FileName;
							throw new JPISException(-7000,message);
						}
						SMSFile.m_nOffset = lWriteOffset;
						SMSFile.m_nSize = lDocSize;
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = Before WriteFile last chunck:\r\n\t" 
									   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
									   + " <FileName>"+FileName+"</FileName>");				
						}
						// retry with a new connection up to NO_OF_RETRYS times
						for(int count=0;count<NO_OF_RETRYS;count++)
						{
							SMSStat = hRemoteSMS.WriteFile(SMSFile,inData);
							if(SMSStat==0) break;
							if(count<NO_OF_RETRYS-1)						
							{
								ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
								hRemoteSMS = new CSMSRqstr();
								ISConnectToRemoteSMS_MT(hRemoteSMS,HomeAdd,HomePort,false,null);
								if (CImageServer.IsDebugLogEnabled) {
									CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = WriteFile last chunck failed, re-trying:\r\n\t" 
											   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
											   + " <FileName>"+FileName+"</FileName>" 
											   + " <SMSStat>"+SMSStat+"</SMSStat>");				
								}
								continue;
							}	
							else
							{
								if (CImageServer.IsDebugLogEnabled) {
									CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = WriteFile last chunck failed:\r\n\t" 
											   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
											   + " <FileName>"+FileName+"</FileName>" 
											   + " <SMSStat>"+SMSStat+"</SMSStat>");				
								}
								String mess = new String(hRemoteSMS.m_errStr);
								mess = mess+" "+SMSFile.m_sFileName;
								ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
								CPISGeneral.ErrorLog_MT(1,SMSStat,
												"ISAddDoc_MT/WriteFile",
												mess,
												false,null);
								freadStream.close();
								message = "ISAddDoc_MT/WriteFile : "+mess;
								throw new JPISException(SMSStat,message);
							}
						}
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = After WriteFile last chunck:\r\n\t" 
									   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
									   + " <FileName>"+FileName+"</FileName>");				
						}	
					}catch(IOException ISExcep)
					{
						if (CImageServer.IsDebugLogEnabled) {
							CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = Exception in WriteFile last chunck:\r\n\t" 
									   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
									   + " <FileName>"+FileName+"</FileName>");				
						}
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(4,-6012,
							 "ISAddDoc_MT","Exception occured while reading from the file" 
							 + FileName + " "+ISExcep.getMessage(),false,null,ISExcep);
						try
						{
							if(freadStream!=null)
							{
								freadStream.close();
							}
						}catch(IOException e)
						{
							CImageServer.writeErrorLog("","",e);
						}
						message="ISAddDoc_MT : Exception occured while reading from the file "+FileName+" "+ISExcep.getMessage();
						throw new JPISException(-6012,message);
					}
				}
				time7 = System.currentTimeMillis();
				// set the sms filename and position for the recovery header
				if("V".equals(FileType) 
					|| "U".equals(FileType)
					|| oneDocPerPNFile)
				{
					strFileName = "";
					if(oneFormat.value.equalsIgnoreCase("Y"))
					{
						strFileName = new StringBuilder(cabinetName.toLowerCase()).append("_").append(SMSFilePath.value).toString();
					}
					else
						strFileName=new StringBuilder(SMSFilePath.value).append("_").append(DocIndex).toString();
		
					SMSFile.m_nOffset=0;
					SMSFile.m_nSize = lRecoverSize;
					SMSFile.m_sFileName = strFileName;

				}else
				{
					if(oneFormat.value.equalsIgnoreCase("Y"))
					{
						strFileName = new StringBuilder(cabinetName.toLowerCase()).append("_").append(SMSFilePath.value).toString();
						SMSFile.m_sFileName = strFileName;
					}
					SMSFile.m_nOffset = DocOffset;
					SMSFile.m_nSize=lRecoverSize;
				}
		
				// The header is written only after all data chunks succeed, and it gets a single
				// attempt with no reconnect-and-retry.
				SMSStat = hRemoteSMS.WriteFile(SMSFile,recData);
				time8 = System.currentTimeMillis();
				if(SMSStat != 0)
				{	
					if (CImageServer.IsDebugLogEnabled) {
						CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = WriteFile header failed:\r\n\t" 
								   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
								   + " <FileName>"+FileName+"</FileName>" 
								   + " <SMSStat>"+SMSStat+"</SMSStat>");				
					}
					String mess = new String(hRemoteSMS.m_errStr);
					mess = mess+" "+SMSFile.m_sFileName;
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					CPISGeneral.ErrorLog_MT(1,SMSStat,
						"ISAddDoc_MT/WriteFile",
						mess,
						false,null);
					try
					{
						if(freadStream!=null)
						{
							freadStream.close();
						}
					}catch(IOException e)
					{
						CImageServer.writeErrorLog("","",e);
					}
					message="ISAddDoc_MT/WriteFile : "+mess;
					throw new JPISException(SMSStat,message);
				}	
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = After WriteFile header:\r\n\t" 
							   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
							   + " <FileName>"+FileName+"</FileName>");				
				}
				// The connection is released before the local stream is closed, so a close failure
				// still leaves no open SMS connection.
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT = After ISDisconnectFromRemoteSMS_MT:\r\n\t" 
							   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
							   + " <FileName>"+FileName+"</FileName>");				
				}
				try
				{
					freadStream.close();
				}catch(IOException ISExcep)
				{
					CPISGeneral.ErrorLog_MT(4, -6012,
						"ISAddDoc_MT","Exception while closing the file " 
						+ FileName + " "+ISExcep.getMessage(),false,null,ISExcep);
					message="ISAddDoc_MT : Exception while closing the file "+FileName+" "+ISExcep.getMessage();
					throw new JPISException(-6012,message);
				}
				endtime = System.currentTimeMillis();
				if(CImageServer.ISPACKTIMELOG)
				{
					// Columns in order: path parsing, recovery conversion, connect, attribute
					// setup, full chunks, last chunk, header write, teardown, and total. The time4
					// value is set only on the remote SMS path.
					String TimeMessage = "Time taken by file: "+FileName+" in ISAddDoc_MT\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(time7-time6)+"\t"+(time8-time7)+"\t"+(endtime-time8)+"\tTotal Time :: "+(endtime - time1);
					CPISGeneral.ErrorLog_MT(0,0,"AddDocument_MT",TimeMessage,false,null);
				}
				
				if (CImageServer.IsDebugLogEnabled) {
					CImageServer.writeImageServerDebugLog(cabinetName,"ISAddDoc_MT =Before returning from ISAddDoc_MT:\r\n\t" 
							   + "<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <HomeSite>"+HomeSite+"</HomeSite>" 
							   + " <FileName>"+FileName+"</FileName>");				
				}
			}
		}
		catch(Exception e)
		{
			JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISAddDoc_MT/Exception",e.getMessage(),false,null,e);
			
			message = "ISAddDoc_MT/Exception : "+e.getMessage();
			// Only the remote SMS branch creates hRemoteSMS, so failures before connecting, or on
			// the storage client path, have nothing to disconnect.
			if(hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISAddDoc_MT/Error",er.getMessage(),false,null,er);
			message = "ISAddDoc_MT/Error : "+er.getMessage();
			if(hRemoteSMS != null)
				 ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
			throw new JPISException(JtsCode,message);
		}
	}



 // Class Methods
 //--------------------------------------------------------------------

 protected static void ISGetRemoteDocInFile_MT(JPISIsIndex IsIndex,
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
											   String Version,
											   String oneFormat,
											   String createdDate,
											   String cabinetName
											  ) throws JPISException
 {
	// size of each chunk read from the remote SMS
	final int ISIOIF_MAX_CACHE_BUFF_SIZE = 1024 * 620;

	int Stat;
	
	long time1 = 0;
	long time2 = 0;
	long time3 = 0;
	long time4 = 0;
	long time5 = 0;
	long time6 = 0;
	long time7 = 0;
	long time8 = 0;
	long endtime = 0;

	time1 = System.currentTimeMillis();
	
	if (CImageServer.IsDebugLogEnabled)
	{
	  CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = After "+
    										"entering ISGetRemoteDocInFile_MT:\r\n\t"+
    										"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    										"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    										"<SiteId>"+RemoteSiteId+"</SiteId> "+
    										"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
	}

    CSMSRqstr SMSSrv;
    FileOutputStream fwriteStream = null;
    String message = null;

    SMSSrv = new CSMSRqstr();
    
    JPDBString ImgFileName = new JPDBString();
    JPDBString SMSLabel = new JPDBString();
    JPDBString SMSFilePath = new JPDBString();
    try
    {
        /*-- build the source and target filename --*/
    
	if(oneFormat.equals("Y"))
	{
	    //build file name using IsIndex.m_sVolumeId, IsIndex.m_nDocIndex
	    CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, IsIndex.m_nDocIndex, 
	    															RemoteSiteId,
									  									OldVolumeId, DiskId, 
									              Version, ImgFileName);
	 	  // Example: cabinet "C1", built name "N" and DocOffset 4096 give "C1_N_4096".
	 	  ImgFileName.value = cabinetName + "_" + ImgFileName.value+"_"+DocOffset;
   }
	 else if(!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, RemoteVolBlockId,
		    		RemoteSiteId,
		    		OldVolumeId, DiskId,
		    		Version, ImgFileName))
        {      /*-- unable to build file name --*/
            CPISGeneral.ErrorLog_MT(3,-6001,"ISGetRemoteDocInFile_MT","Conversion failed while "+
				"building Image File name",false,null);
            message = "ISGetRemoteDocInFile_MT : Conversion failed while building Image File name";
		    throw(new JPISException(-6001,message));
        }

        /*-- convert the SMS file path to label and filename --*/
        Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath, SMSLabel, SMSFilePath);
        if(Stat != 0)
        {
            CPISGeneral.ErrorLog_MT(3,-6001,"ISGetRemoteDocInFile_MT",
									"Invalid SMS label length",false,null);
            message = "ISGetRemoteDocInFile_MT : Invalid SMS label length";
			throw(new JPISException(-6001,message));
        }
        
		time2  = System.currentTimeMillis();

        /*-- append the image file name to the SMS file path --*/
        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

        CSMSFileStruct SMSFile = new CSMSFileStruct();
        SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 
          196610,oneFormat,createdDate);
        
		time3  = System.currentTimeMillis();
        
        if (CImageServer.IsDebugLogEnabled)
	{
	  CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = Before ISConnectToRemoteSMS_MT:\r\n\t"+
    										"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    										"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    										"<SiteId>"+RemoteSiteId+"</SiteId> "+
    										"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
	}
        // The connection is opened before the local output file is created. Both therefore have to
        // be released on every exit after this point.
        ISConnectToRemoteSMS_MT(SMSSrv, RemoteSiteAdd, RemotePortId, false, null);
        try
        {
           // FileName is opened for overwrite, so any existing file with that name is truncated
           // even if the remote read later fails.
           fwriteStream = new FileOutputStream(FileName);
        }
        catch(IOException Isexcep)
        {
            CPISGeneral.ErrorLog_MT(4,-6012,"ISGetRemoteDocInFile_MT",
									"Exception occured while creating the file : "+FileName.trim()+" "+
									Isexcep.getMessage(),false,null,Isexcep);
            message = "ISGetRemoteDocInFile_MT : Exception occured while creating the file : "+
					   FileName.trim()+" "+Isexcep.getMessage();
			throw(new JPISException(-6012,message));
        }
	
	time4  = System.currentTimeMillis();
        
        if (CImageServer.IsDebugLogEnabled)
	{
	  CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = After ISConnectToRemoteSMS_MT:\r\n\t"+
    										"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    										"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    										"<SiteId>"+RemoteSiteId+"</SiteId> "+
    										"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
	}
	
		// Copy the document in fixed chunks of ISIOIF_MAX_CACHE_BUFF_SIZE bytes (1024 * 620 =
		// 634880) and leave any remainder to the single read below. For example, a ReadSize of
		// 1500000 gives two full chunks totalling 1269760 bytes, then a last chunk of 230240
		// bytes. If ReadSize is an exact multiple of the chunk size, it ends at 0 and the
		// last-chunk block is skipped. If ReadSize is zero or negative, nothing is read and
		// FileName is left as an empty file.
		while(ReadSize >= ISIOIF_MAX_CACHE_BUFF_SIZE)
		{
			// A fresh buffer is allocated for every chunk, so a full-sized array is requested on
			// each pass. That is why allocation and reading sit inside the OutOfMemoryError
			// handler.
			byte[] outData = new byte[ISIOIF_MAX_CACHE_BUFF_SIZE];
			
			// The offset and size must be set on SMSFile before each ReadFile, because the same
			// struct is reused for every chunk.
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = ISIOIF_MAX_CACHE_BUFF_SIZE;

			/*-- read the file from SMS --*/
			try
			{
			  if (CImageServer.IsDebugLogEnabled)
		     {
		     	CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = Before ReadFile:\r\n\t"+
	    															"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
	    															"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
	    															"<SiteId>"+RemoteSiteId+"</SiteId> "+
	    															"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
				int SMSStat = SMSSrv.ReadFile(SMSFile, outData); 
				if (SMSStat != 0)
		     {
		     	if (CImageServer.IsDebugLogEnabled)
		     	{
					CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = ReadFile failed:\r\n\t"+
    															"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    															"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    															"<SiteId>"+RemoteSiteId+"</SiteId> "+
	    															"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> "+
	    															"<SMSStat>"+SMSStat+"</SMSStat>");
				}
				String mess = new String(SMSSrv.m_errStr);
				mess += " " + SMSFile.m_sFileName;
		     // disconnect from the site
		     ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
				CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetRemoteDocInFile_MT/ReadFile",mess,
	  										false,null);
		  		try
		  		{
		  			fwriteStream.close();
		  		}
	    		catch(IOException e)
	    		{
	    			CImageServer.writeErrorLog("", "", e);
	    		}
	  			message = "ISGetRemoteDocInFile_MT : "+mess;
		     	throw(new JPISException(SMSStat,message));
			  }
		     else
		     {
				  if (CImageServer.IsDebugLogEnabled)
				  {
				  CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = After ReadFile:\r\n\t"+
	    															"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
	    															"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
	    															"<SiteId>"+RemoteSiteId+"</SiteId> "+
	    															"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
					}
		     }
		  }
		  catch(OutOfMemoryError ISExcep)
		  {
		     if (CImageServer.IsDebugLogEnabled)
		     {
				  CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile:\r\n\t"+
	    															"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
	    															"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
	    															"<SiteId>"+RemoteSiteId+"</SiteId> "+
	    															"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
              // disconnect from the site
		     ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
			  CPISGeneral.ErrorLog_MT(3,-6018,"ISGetRemoteDocInFile_MT",
				                          "Not enough memory available while reading doc from RemoteSite",
				                          false,null,ISExcep);
	  		  try
	  		  {
	  			if (fwriteStream != null)
	  			{
	  				fwriteStream.close();
	  			}
	  		  }
	    	  catch(IOException e)
	    	  {
	    			CImageServer.writeErrorLog("", "", e);
	          }

	  		  message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading doc from RemoteSite";
			  throw(new JPISException(-6018,message));		  

		  }
		  try			
        { 
		     // The whole buffer is written, so this relies on a status of 0 from ReadFile meaning
		     // all m_nSize bytes were filled.
		     fwriteStream.write(outData, 0,(int)Array.getLength(outData));
		     fwriteStream.flush();
		     // DocOffset and ReadSize advance only after the write and flush succeed, so a failed
		     // chunk never counts as copied.
		     DocOffset += ISIOIF_MAX_CACHE_BUFF_SIZE;
		     ReadSize -= ISIOIF_MAX_CACHE_BUFF_SIZE;
		  }
		  catch(IOException ISExcep)
		  {
		     // disconnect from the site
		     ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
			  CPISGeneral.ErrorLog_MT(4,-6012,
				                          "ISGetRemoteDocInFile_MT","Exception occured while writing to the file : "+
				                          FileName.trim()+" "+ISExcep.getMessage(),false,null,ISExcep);
	  		  try
	  		  {
	  			fwriteStream.close();
	  		  }
	    	  catch(IOException e)
	    	  {
	    			CImageServer.writeErrorLog("", "", e);
	          }

	  		  message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the file : "+
				           FileName.trim()+" "+ISExcep.getMessage();
			  throw(new JPISException(-6012,message));
		  }
		  catch(OutOfMemoryError e)
	          {
		     // disconnect from the site
		     ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
			  CPISGeneral.ErrorLog_MT(3,-6018,"ISGetRemoteDocInFile_MT",
				                          "Not enough memory available while preparing doc on local disk",
				                          false,null,e);
	  		  try
	  		  {
	  			fwriteStream.close();
	  		  }
	    	  catch(IOException Ex)
	    	  {
	    			CImageServer.writeErrorLog("", "", Ex);
	          }

	  		  message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
			  throw(new JPISException(-6018,message));

	          }
		}
	
		time5  = System.currentTimeMillis();

		if (CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = Before ReadFile last chunck:\r\n\t"+
    																									"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    																									"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    																									"<SiteId>"+RemoteSiteId+"</SiteId> "+
    																									"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
		}
		// The ReadSize < chunk-size test always holds after the loop. Only the ReadSize > 0 test
		// decides whether a partial chunk remains.
		if((ReadSize > 0) && (ReadSize < ISIOIF_MAX_CACHE_BUFF_SIZE))
		{
			// The last buffer is sized to exactly the remaining bytes, so the write below copies
			// nothing beyond the document.
			byte[] outData = new byte[ReadSize];
		
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = ReadSize;

			/*-- read the file from SMS --*/
			try
			{
				int SMSStat = SMSSrv.ReadFile(SMSFile, outData);
				if (SMSStat != 0)
			   {
				    if (CImageServer.IsDebugLogEnabled)
				    {
			    	CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = ReadFile failed lastchunck:\r\n\t"+
    																	"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    																	"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    																	"<SiteId>"+RemoteSiteId+"</SiteId> "+
    																	"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> "+
																		"<SMSStat>"+SMSStat+"</SMSStat>");
					}
				    String mess = new String(SMSSrv.m_errStr);
				    mess += " " + SMSFile.m_sFileName;
				    // disconnect from the site
				    ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
			        CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetRemoteDocInFile_MT/ReadFile",
						                       mess,false,null);

				    // Unlike the other failure paths, this close is not wrapped in its own try. An
				    // IOException from it is caught by the IOException handler below and reported
				    // as a close failure with code -6012.
				    fwriteStream.close();
				    
				    message = "ISGetRemoteDocInFile_MT :"+mess;
		            throw(new JPISException(SMSStat,message));
			    }
			    else
			    {
				   if (CImageServer.IsDebugLogEnabled)
				   {
				   CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = After ReadFile lastchunck:\r\n\t"+
    																										"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    																										"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    																										"<SiteId>"+RemoteSiteId+"</SiteId> "+
    																										"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
					}
				}
			}
			catch(OutOfMemoryError ISExcep)
		    {
		        if (CImageServer.IsDebugLogEnabled)
		        {
		        	CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile lastchunck:\r\n\t"+
    																												"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    																												"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    																												"<SiteId>"+RemoteSiteId+"</SiteId> "+
    																												"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
		        // disconnect from the site
		        ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
			    CPISGeneral.ErrorLog_MT(3,-6018,"ISGetRemoteDocInFile_MT",
				                          "Not enough memory available while reading last chunk from SMS",
				                          false,null,ISExcep);
			    try
			    {
				    fwriteStream.close();
				}
				catch(IOException exp)
				{
					CImageServer.writeErrorLog("", "", exp);
				}

				message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading last chunk from SMS";
			    throw(new JPISException(-6018,message));		  
			}
	    	catch(IOException e)
	    	{
	        	if (CImageServer.IsDebugLogEnabled)
	        	{
	        	CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = IOException in ReadFile lastchunck:\r\n\t"+
    																											"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    																											"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    																											"<SiteId>"+RemoteSiteId+"</SiteId> "+
    																											"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
			    // disconnect from the site
		        ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
		        CPISGeneral.ErrorLog_MT(4,-6012,
		        								"ISGetRemoteDocInFile_MT","Exception occured while closing the file "+
												FileName+" "+e.getMessage(),false,null,e);
				try			
				{	
					fwriteStream.close();
				}
	    		catch(IOException expt)
	    		{
	    			CImageServer.writeErrorLog("", "", expt);
	    		}

	            message = "ISGetRemoteDocInFile_MT : Exception occured while closing the file "+
				             FileName+" "+e.getMessage();
	    		throw(new JPISException(-6012,message));
	        }			
		  	try			
	  		{	   	  
		        fwriteStream.write(outData, 0,(int)Array.getLength(outData));
		        fwriteStream.flush();
			}
			catch(IOException ISExcep)
	    	{
		        // disconnect from the site
		        ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
		        CPISGeneral.ErrorLog_MT(4,-6012,"ISGetRemoteDocInFile_MT",
					                     "Exception occured while writing to the file : "+
										 FileName.trim()+" "+ISExcep.getMessage(),false,null,ISExcep);
                try
				{			
					fwriteStream.close();
				}
	    		catch(IOException exptn)
	    		{
	    			CImageServer.writeErrorLog("", "", exptn);
	    		}

	    			message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the file : "+
				             		FileName.trim()+" "+ISExcep.getMessage();
		            throw(new JPISException(-6012,message));

	    	}
		    catch(OutOfMemoryError ISExcep)
	        {
		        // disconnect from the site
		        ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
		        CPISGeneral.ErrorLog_MT(3,-6018,"ISGetRemoteDocInFile_MT",
					                     "Not enough memory available while preparing doc on local disk",false,
										 null,ISExcep);
	  			try
	  			{			
		  			fwriteStream.close();
	  			}
	    		catch(IOException e)
	    		{
	    			CImageServer.writeErrorLog("", "", e);
	    		}

		  		message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
				throw(new JPISException(-6018,message));

	        }
		}
	
		time6 = System.currentTimeMillis();
	
        if (CImageServer.IsDebugLogEnabled)
        {
           CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = Before ISDisconnectFromRemoteSMS_MT:\r\n\t"+
    																						"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    																						"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    																						"<SiteId>"+RemoteSiteId+"</SiteId> "+
    																						"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
		}
	    // A failure to close the finished file is only logged. The method still disconnects and
	    // returns normally.
	    try
	    {
			fwriteStream.close();
	    }
	    catch(IOException e)
	    {
	    	CImageServer.writeErrorLog("", "", e);
	    }

		// The disconnect on the success path happens after the local file is closed.
		ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
	
		endtime  = System.currentTimeMillis();
	
		String TimeMessage;

        if (CImageServer.ISPACKTIMELOG)
	    {
		   // DocOffset here has already been advanced by the loop, so it is the start of the last
		   // chunk read, not the offset passed in. The columns are, in order: name building,
		   // file-struct setup, connect plus file create, full chunks, last chunk, close plus
		   // disconnect, and total time.
		   TimeMessage = "Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+RemoteVolBlockId+
			             " in ISGetRemoteDocInFile_MT\t\t"+
						 (time2-time1)+"\t"+(time3-time2)+"\t"+
						 (time4-time3)+"\t"+(time5-time4)+"\t"+
						 (time6-time5)+"\t"+(endtime-time6)+"\t"+
						 "Total Time :: "+(endtime-time1);
	    
		   CPISGeneral.ErrorLog_MT(0,0,
	   	                             "ISGetRemoteDocInFile_MT",TimeMessage,false,null);
	 	}
	 	if (CImageServer.IsDebugLogEnabled)
		{
		   CImageServer.writeImageServerDebugLog("","ISGetRemoteDocInFile_MT = Before returning from ISGetRemoteDocInFile_MT:\r\n\t"+
    																									"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
    																									"<VolBlockId>"+RemoteVolBlockId+"</VolBlockId> "+
    																									"<SiteId>"+RemoteSiteId+"</SiteId> "+
    																									"<DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
		}

        }
        catch(Exception e)
        {
            Stat = -1000;
            CPISGeneral.ErrorLog_MT(-1000,Stat,"ISGetRemoteDocInFile_MT/Exception",
									e.getMessage(),false,null,e);
            message = "ISGetRemoteDocInFile_MT/Exception : "+e.getMessage();
            // SMSSrv is assigned before the try block begins, so this check always passes here.
            if(SMSSrv != null)
            {
                ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
            }
            throw(new JPISException(Stat,message));
        }
        
        catch(Error er)
	    {
	        Stat = -1000;
            CPISGeneral.ErrorLog_MT(-1000,Stat,"ISGetRemoteDocInFile_MT/Error",
									er.getMessage(),false,null,er);
            message = "ISGetRemoteDocInFile_MT/Error : "+er.getMessage();
            if(SMSSrv != null)
            {
                ISDisconnectFromRemoteSMS_MT(SMSSrv, false, null);
            }
            throw(new JPISException(Stat,message));
	          
	    } 
       }


	/**
	 * Copies a document page that has no local image from a remote site's storage into a local file,
	 * either through a pluggable client or by reading the remote SMS directly.
	 */
	/**
	***Purpose - This function contains logic for fetching any page
	***			 for which image physical does not exist at host's site
	***			 and writing it into the local file FileName.
	**/
	protected static
	void ISGetRemoteDocInFile_MT(
		JPISIsIndex IsIndex, 
		short RemoteSiteId, String RemoteSiteAdd, short RemotePortId, 
		int RemoteVolBlockId, String RemoteVolBlockPath, int ReadSize, int DocOffset, 
		String FileName, short OldVolumeId, short DiskId, String Version, 
		String CabinetName,short SMSType,JtsImgSrvr JtsIsrvr,
		int DocIndex,String FileExt, String FileType,
		JPDBString oneDocumentPerPNFileFlag,JPDBString oneFormat,
		JPDBString createdDate) throws JPISException 
	{
		long time1 = 0;
		long time2 = 0;
		long time3 = 0;
		long time4 = 0;
		long time5 = 0;
		long time6 = 0;
		long time7 = 0;
		long time8 = 0;
		long endtime = 0;

		time1 = System.currentTimeMillis();
		if(CImageServer.IsDebugLogEnabled == true)
		{
				CImageServer.writeImageServerDebugLog(CabinetName,
				"ISGetRemoteDocInFile_MT = "+ 
					"After entering ISGetRemoteDocInFile_MT:\r\n\t" +
				"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
				"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
				"<SiteId>" + RemoteSiteId + "</SiteId> " +
				"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
		}

		CSMSRqstr hRemoteSMS = new CSMSRqstr();
		FileOutputStream fwriteStream = null;
		String message = null;
		OutputStream stream = null;
		JPDBString ImgFileName = new JPDBString();

		try
		{
			// In one-format mode the name is built from DocIndex rather than the volume block. It
			// is then prefixed with the cabinet and suffixed with the offset, and the builder's
			// result is not checked on this path.
			if(oneFormat.value.equals("Y") )	
			{
				CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,DocIndex, 
					RemoteSiteId, OldVolumeId, DiskId, Version, ImgFileName);
				
		        ImgFileName.value = CabinetName + "_" + ImgFileName.value + "_" + DocOffset;
			}
			else
			{
				// In every other mode a failed name build stops the copy before any file or
				// connection is opened.
				if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,
					RemoteVolBlockId, RemoteSiteId, OldVolumeId, 
					DiskId, Version, ImgFileName) )
				{
					CPISGeneral.ErrorLog_MT(3, -6001,
						"ISGetRemoteDocInFile_MT",
						"Conversion failed while building Image "
							+ "File name", false, null);
	
					message = "ISGetRemoteDocInFile_MT : Conversion failed while building Image File name";
	
					throw new JPISException(-6001, message);
				}
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath= new JPDBString();
			// This splits the remote block path into an SMS label and a directory path. A nonzero
			// status means the label could not be taken and the copy is refused.
			int Stat = CPISGeneral.ProcessSMSPath(	RemoteVolBlockPath, SMSLabel, 
													SMSFilePath);
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001,
					"ISGetRemoteDocInFile_MT",
					"Invalid SMS label length", false, null);

				message = "ISGetRemoteDocInFile_MT : Invalid SMS label length";

				throw new JPISException(-6001, message);
			}
			
			time2 = System.currentTimeMillis();

			// From here SMSFilePath holds the full remote path, directory plus image name. Every
			// source-name variant below is built on it.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			
			// SMS types above 1 go through CPISClient and its getDocument call. Types 0 and 1 use
			// the direct connect and chunked read further down.
			if(SMSType > 1)
			{
				String sourceFileName = "";
				String prefixreturned = "";
				prefixreturned = CabinetName;
				prefixreturned = prefixreturned.toLowerCase();

				// A mark of 0 turns the prefix switch off. Otherwise documents whose index is at
				// or below the mark use the configured PN-file prefix instead of the lower-cased
				// cabinet name.
				int documentIndexMark = getDocIndexFromStr(CImageServer.readIniForSMS("DOCUMENTINDEXMARK",CabinetName));
				if(documentIndexMark !=0 )
				{
					if(IsIndex.m_nDocIndex <= documentIndexMark)
					{
						prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE",CabinetName);
					}
				}
				if(oneFormat.value.equals("Y") )
				{
					// A one-format source name is the remote path plus the file extension, with no
					// cabinet prefix.
					sourceFileName = SMSFilePath.value.concat(".").concat(FileExt);
				}
				else
					if("V".equals(FileType) || "U".equals(FileType))
				{
					sourceFileName = prefixreturned + "_" + SMSFilePath.value + "_"
							+ DocIndex + "." + FileExt;
				}
				else
				{
					sourceFileName = prefixreturned + "_" + SMSFilePath.value + "_"
							+ DocOffset;
				}
				CPISClient client =	CPISClient.get(SMSType);
				// The local file is created before the first fetch, so a failed fetch can leave a
				// partly written or empty file behind.
				fwriteStream = new FileOutputStream(FileName);
				try
				{
					client.getDocument(sourceFileName,fwriteStream,RemoteSiteId, 
									   SMSLabel.value, CabinetName,JtsIsrvr,
									   IsIndex.m_nDocIndex,IsIndex.m_sVolumeId,
									   RemoteVolBlockId,ReadSize);
				}
				catch(JPISException JPISex)// on failure, retry with the configured PN file prefix
				{
					prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE",
							CabinetName);
					if( (prefixreturned == null) || prefixreturned.isEmpty() )
						throw JPISex;
					else
					{
						if("V".equals(FileType) || "U".equals(FileType))
					{
							sourceFileName = prefixreturned + "_" + SMSFilePath.value + "_"
								+ DocIndex + "." + FileExt;
						}
						else
						{
							sourceFileName = prefixreturned + "_" + SMSFilePath.value + "_"
								 + DocOffset;
						}	
						client.getDocument(sourceFileName,fwriteStream,RemoteSiteId, 
									   SMSLabel.value, CabinetName,JtsIsrvr,
									   IsIndex.m_nDocIndex,IsIndex.m_sVolumeId,
									   RemoteVolBlockId,ReadSize);
					}
				}
			}
			else
			{
				CSMSFileStruct SMSFile = null;
				// Types V and U, or one document per PN file, are stored under their own file
				// name. Otherwise the whole volume-block path is opened and the document is found
				// by offset.
				if("V".equals(FileType) || "U".equals(FileType) ||
					oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y"))
				{
					String strFileName = "";
					if(!oneFormat.value.equalsIgnoreCase("Y"))
					{
						if("V".equals(FileType) || "U".equals(FileType))
						{
							strFileName = SMSFilePath.value + "_" + DocIndex + "." + FileExt;
						}
						else
						{
							strFileName = SMSFilePath.value + "_" + DocIndex + "_d";
						}
					}
					else
					{
						if("V".equals(FileType) || "U".equals(FileType))
						{
							// In one-format mode the name is the bare image name, without the SMS
							// directory path.
							strFileName = ImgFileName.value + "." + FileExt;
						}
						else
						{
							strFileName = ImgFileName.value;
						}
					}
					SMSFile = new CSMSFileStruct();
					SMSFile.SetFileAttributes(strFileName, SMSLabel.value, 
						 196610, oneFormat.value,createdDate.value);
				}
				else
				{
					SMSFile = new CSMSFileStruct();

					SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 
						 196610, oneFormat.value,createdDate.value);
				}
				
				time3 = System.currentTimeMillis();

				if(CImageServer.IsDebugLogEnabled == true)
				{
				CImageServer.writeImageServerDebugLog(CabinetName,
				"ISGetRemoteDocInFile_MT = "+ 
					"Before ISConnectToRemoteSMS_MT:\r\n\t" +
				"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
				"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
				"<SiteId>" + RemoteSiteId + "</SiteId> " +
				"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
				}

				// The connection is made before the local file is created, so a failed connect
				// leaves no file at FileName.
				ISConnectToRemoteSMS_MT(hRemoteSMS, RemoteSiteAdd, 
					RemotePortId, false, null);

				try
				{
					fwriteStream = new FileOutputStream(FileName);
				}
				catch(IOException e)
				{
					CPISGeneral.ErrorLog_MT(4, -6012,
									"ISGetRemoteDocInFile_MT",
									"Exception occured while creating the file : "+
									FileName.trim() + " " + e.getMessage(), 
									false, null, e);
					
					message = "ISGetRemoteDocInFile_MT : Exception occured while creating the file : " +
							FileName.trim() + " " + e.getMessage();

					throw new JPISException(-6012, message);
				}
				time4 = System.currentTimeMillis();

				if(CImageServer.IsDebugLogEnabled == true)
				{
				CImageServer.writeImageServerDebugLog(CabinetName,
				"ISGetRemoteDocInFile_MT = "+ 
					"After ISConnectToRemoteSMS_MT:\r\n\t" +
				"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
				"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
				"<SiteId>" + RemoteSiteId + "</SiteId> " +
				"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
				}
				// read the document from the remote SMS in chunks of 634880 bytes
				while( ReadSize >= 634880 )
				{
					// A fresh buffer is allocated for each chunk. Running out of memory here is
					// reported as -6018 rather than as a general error.
					byte[] outData = new byte[634880];

					// Offset and size are set again before every read, because the loop changes
					// DocOffset each time round.
					SMSFile.m_nOffset = DocOffset;

					int SMSStat;

					SMSFile.m_nSize = 634880;

					try
					{
						if(CImageServer.IsDebugLogEnabled == true)
						{
						CImageServer.writeImageServerDebugLog(CabinetName,
						"ISGetRemoteDocInFile_MT = "+ 
							"Before ReadFile:\r\n\t" +
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
						"<SiteId>" + RemoteSiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
						}

						SMSStat = hRemoteSMS.ReadFile(SMSFile, outData);

						if (SMSStat != 0)
						{
							if(CImageServer.IsDebugLogEnabled == true)
							{
							CImageServer.writeImageServerDebugLog(CabinetName,
							"ISGetRemoteDocInFile_MT = "+ 
								"ReadFile failed:\r\n\t" +
							"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
							"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
							"<SiteId>" + RemoteSiteId + "</SiteId> " +
							"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
							"<SMSStat>" + SMSStat + "</SMSStat>");
							}

							// The remote error text and the requested file name are taken before
							// disconnecting, so both survive into the log and the exception.
							String mess = new String(hRemoteSMS.m_errStr);

							mess = mess + " " + SMSFile.m_sFileName;

							ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

							CPISGeneral.ErrorLog_MT(1, SMSStat,
											"ISGetRemoteDocInFile_MT/ReadFile", 
											mess, false, null);

							try
							{
								fwriteStream.close();
							}
							catch(IOException e)
							{
								CImageServer.writeErrorLog(CabinetName,"",e);
							}

							message = "ISGetRemoteDocInFile_MT : " + mess;

							throw new JPISException(SMSStat, message);
						}
						
						if(CImageServer.IsDebugLogEnabled == true)
						{
						CImageServer.writeImageServerDebugLog(CabinetName,
						"ISGetRemoteDocInFile_MT = "+ 
							"After ReadFile:\r\n\t" +
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
						"<SiteId>" + RemoteSiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
						}
					}
					catch(OutOfMemoryError ISExcep)
					{
						if(CImageServer.IsDebugLogEnabled == true)
						{
						CImageServer.writeImageServerDebugLog(CabinetName,
						"ISGetRemoteDocInFile_MT = "+ 
							"OutOfMemoryError in ReadFile:\r\n\t" +
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
						"<SiteId>" + RemoteSiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
						}

						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

						CPISGeneral.ErrorLog_MT(3, -6018,
								"ISGetRemoteDocInFile_MT",
								"Not enough memory available while reading " +
								"doc from RemoteSite", false, null, ISExcep);
						try
						{
							if (fwriteStream != null)
								fwriteStream.close();
						}
						catch(IOException e)
						{
							CImageServer.writeErrorLog(CabinetName,"",e);
						}

						message = "ISGetRemoteDocInFile_MT : Not enough memory " +
								"available while reading doc from RemoteSite";

						throw new JPISException(-6018, message);
					}

					try
					{
						// The whole buffer is written, which assumes ReadFile filled all 634880
						// bytes whenever it returned 0.
						fwriteStream.write(outData,0,Array.getLength(outData));					
						fwriteStream.flush();
						// The offset and remaining size move on only after the chunk has been
						// written. So on failure they still point at the chunk that was not
						// stored.
						DocOffset = DocOffset + 634880;
						ReadSize =  ReadSize - 634880;
					}
					catch(IOException ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

						CPISGeneral.ErrorLog_MT(4, -6012,
										"ISGetRemoteDocInFile_MT",
										"Exception occured while writing to " +
										"the file : " + FileName.trim() + " " +
										ISExcep.getMessage(), 
										false, null, ISExcep);
						try
						{
							fwriteStream.close();
						}
						catch(IOException e)
						{
							CImageServer.writeErrorLog(CabinetName,"",e);
						}
						message = "ISGetRemoteDocInFile_MT : Exception occured while writing to " +
								"the file : " + FileName.trim() + " " +
								ISExcep.getMessage();

						throw new JPISException(-6012, message);
					}
					catch(OutOfMemoryError ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

						CPISGeneral.ErrorLog_MT(3, -6018,
								"ISGetRemoteDocInFile_MT", "Not enough memory available " +
								"while preparing doc on local disk", false, null,ISExcep);
						try
						{
							fwriteStream.close();
						}
						catch(IOException e)
						{
							CImageServer.writeErrorLog(CabinetName,"",e);
						}
						message = "ISGetRemoteDocInFile_MT : Not enough memory available " +
								"while preparing doc on local disk";

						throw new JPISException(-6018, message);
					}
				}

				time5 = System.currentTimeMillis();

				if(CImageServer.IsDebugLogEnabled == true)
				{
				CImageServer.writeImageServerDebugLog(CabinetName,
				"ISGetRemoteDocInFile_MT = "+ 
					"Before ReadFile last chunck:\r\n\t" +
				"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
				"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
				"<SiteId>" + RemoteSiteId + "</SiteId> " +
				"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
				}

				// A ReadSize of 0 or less skips reading altogether, which leaves an empty file at
				// FileName.
				if ((ReadSize > 0)&&(ReadSize < 634880))
				{
					// The last buffer is sized exactly to the remainder, so no trailing padding
					// reaches the file.
					byte[] outData = new byte[ReadSize];

					SMSFile.m_nOffset = DocOffset;

					SMSFile.m_nSize = ReadSize;

					try
					{
						int SMSStat = hRemoteSMS.ReadFile(SMSFile, outData);

						if (SMSStat != 0)
						{
							if(CImageServer.IsDebugLogEnabled == true)
							{
							CImageServer.writeImageServerDebugLog(CabinetName,
							"ISGetRemoteDocInFile_MT = "+ 
								"ReadFile failed lastchunck:\r\n\t" +
							"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
							"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
							"<SiteId>" + RemoteSiteId + "</SiteId> " +
							"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
							"<SMSStat>" + SMSStat + "</SMSStat>");
							}

							String mess = new String(hRemoteSMS.m_errStr);

							mess = mess + " " + SMSFile.m_sFileName;

							ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

							CPISGeneral.ErrorLog_MT(
											1, SMSStat,
											"ISGetRemoteDocInFile_MT/ReadFile",
											mess, false, null);
							
							// If this close fails, the IOException handler below logs it as a
							// close failure with code -6012.
							fwriteStream.close();
							
							message = "ISGetRemoteDocInFile_MT :" + mess;

							throw new JPISException(SMSStat, message);
						}
						
						if(CImageServer.IsDebugLogEnabled == true)
						{
						CImageServer.writeImageServerDebugLog(CabinetName,
						"ISGetRemoteDocInFile_MT = "+ 
							"After ReadFile lastchunck:\r\n\t" +
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
						"<SiteId>" + RemoteSiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
						}
					}
  				catch(OutOfMemoryError ISExcep)
					{
						if(CImageServer.IsDebugLogEnabled == true)
						{
						CImageServer.writeImageServerDebugLog(CabinetName,
						"ISGetRemoteDocInFile_MT = "+ 
							"OutOfMemoryError in ReadFile lastchunck:\r\n\t" +
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
						"<SiteId>" + RemoteSiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
						}

						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

						CPISGeneral.ErrorLog_MT(3, -6018,
								"ISGetRemoteDocInFile_MT",
								"Not enough memory available while reading " +
								"last chunk from SMS", false, null, ISExcep);

						try
						{
							fwriteStream.close();
						}
						catch(IOException exp)
						{
							CImageServer.writeErrorLog(CabinetName,"",exp);
						}

						message = "ISGetRemoteDocInFile_MT : Not enough memory available " +
								"while reading last chunk from SMS";

						throw new JPISException(-6018, message);
					}
					catch(IOException e)
					{
						if(CImageServer.IsDebugLogEnabled == true)
						{
						CImageServer.writeImageServerDebugLog(CabinetName,
						"ISGetRemoteDocInFile_MT = "+ 
							"IOException in ReadFile lastchunck:\r\n\t" +
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
						"<SiteId>" + RemoteSiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
						}

						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

						CPISGeneral.ErrorLog_MT(4, -6012,
										"ISGetRemoteDocInFile_MT",
										"Exception occured while closing the file " + FileName + " " +
										e.getMessage(), false, null, e);
							
						try
						{
							fwriteStream.close();
						}
						catch(IOException expt)
						{
							CImageServer.writeErrorLog(CabinetName,"",expt);
						}

						message = "ISGetRemoteDocInFile_MT : Exception occured while closing the file " 
								+ FileName + " " + e.getMessage();

						throw new JPISException(-6012, message);
					}

					try
					{
						fwriteStream.write(outData,0,Array.getLength(outData));					
						
						fwriteStream.flush();
					}
					catch(IOException ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

						CPISGeneral.ErrorLog_MT(4, -6012,
										"ISGetRemoteDocInFile_MT",
										"Exception occured while writing to " +
										"the file : " + FileName.trim() + " " +
										ISExcep.getMessage(), false, null, ISExcep);
						try
						{
							fwriteStream.close();
						}
						catch(IOException exptn)
						{
							CImageServer.writeErrorLog(CabinetName,"",exptn);
						}

						message = "ISGetRemoteDocInFile_MT : Exception occured while writing to " +
							"the file : " + FileName.trim() + " " +	ISExcep.getMessage();

						throw new JPISException(-6012, message);
					}
					catch(OutOfMemoryError ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

						CPISGeneral.ErrorLog_MT(3, -6018,
								"ISGetRemoteDocInFile_MT", "Not enough memory available " +
								"while preparing doc on local disk", false, null, ISExcep);
						try
						{
							fwriteStream.close();
						}
						catch(IOException e)
						{
							CImageServer.writeErrorLog(CabinetName,"",e);
						}
						message = "ISGetRemoteDocInFile_MT : Not enough memory available " +
								"while preparing doc on local disk";

						throw new JPISException(-6018, message);
					}
				}

				// The time stamps time1 to time6 and endtime mark the phases: name build,
				// file-struct setup, connect plus file creation, full chunks, last chunk, and
				// close plus disconnect.
				time6 = System.currentTimeMillis();

				if(CImageServer.IsDebugLogEnabled == true)
				{
				CImageServer.writeImageServerDebugLog(CabinetName,
				"ISGetRemoteDocInFile_MT = "+ 
					"Before ISDisconnectFromRemoteSMS_MT:\r\n\t" +
				"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
				"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
				"<SiteId>" + RemoteSiteId + "</SiteId> " +
				"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
				}

				try
				{
					fwriteStream.close();
				}
				catch(IOException e)
				{
					CImageServer.writeErrorLog(CabinetName,"",e);
				}
				// The stream is closed before the disconnect, so the local file is complete even
				// if the disconnect reports an error.
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

				endtime  =  System.currentTimeMillis();	
				// The timing line is tab separated so the phase durations can be compared column
				// by column. It is written through the error log at level 0 with code 0.
				if(CImageServer.ISPACKTIMELOG == true)
				{
					String TimeMessage = 	"Time taken for DocOffset: " + DocOffset + 
										"" +" and VolBlockId: " + RemoteVolBlockId + "" +
										" in ISGetRemoteDocInFile_MT" +
										"\t\t"+ (time2-time1) + "\t" + (time3-time2) + "\t" +
										 (time4-time3) + "\t" + (time5-time4) + "\t" +
										 (time6-time5)+ "\t" + (endtime-time6) +
										 "\tTotal Time :: " +(endtime-time1);
					CPISGeneral.ErrorLog_MT(0, 0, "ISGetRemoteDocInFile_MT", TimeMessage , 
											false, null);
				}

				if(CImageServer.IsDebugLogEnabled == true)
				{
				CImageServer.writeImageServerDebugLog(CabinetName,
				"ISGetRemoteDocInFile_MT = "+ 
					"Before returning from ISGetRemoteDocInFile_MT:\r\n\t" +
				"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
				"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
				"<SiteId>" + RemoteSiteId + "</SiteId> " +
				"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
				}
			}
			
			// This closes the stream opened on the client path. On the direct path it has already
			// been closed above.
			if(fwriteStream!=null)
			{
				fwriteStream.close();
			}
		}
		catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetRemoteDocInFile_MT/Exception",
				e.getMessage(),false,null,e);

			message = "ISGetRemoteDocInFile_MT/Exception : " + e.getMessage();
			// The disconnect is attempted on every error path. On many of them
			// ISDisconnectFromRemoteSMS_MT has already run once in an inner handler, so it may run
			// twice.
			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetRemoteDocInFile_MT/Error",
				er.getMessage(),false,null,er);

			message = "ISGetRemoteDocInFile_MT/Error : " + er.getMessage();
			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

			throw new JPISException(JtsCode,message);
		}
		finally
		{
			if(fwriteStream!=null)
			{
				try
				{
					fwriteStream.close();
				}
				catch(IOException e)
				{
					// A failure while closing in the finally block throws a new JPISException,
					// which replaces any exception already on its way out.
					int JtsCode = -1000;
					CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetRemoteDocInFile_MT/IOException",
						e.getMessage(),false,null,e);

					message = "ISGetRemoteDocInFile_MT/IOException : " + e.getMessage();
					if (hRemoteSMS != null)
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

					throw new JPISException(JtsCode,message);
				}
			}
		}
	}//end of ISGetRemoteDocInFile_MT


	/**
	 * Entry points for image-server I/O; this class uses the shared error codes, constants and open
	 * modes.
	 */
	
	/*
	 * Fetches a remote document from an S3 site into a file, logging timing data along the way.
	 */
	protected static void ISGetRemoteDocInFile_MT(JPISIsIndex IsIndex,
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
		String Version,
		String CabinetName,
		short SMSType,
		JtsImgSrvr JtsIsrvr,
		int DocIndex,
		String FileExt,
		String FileType,
		JPDBString oneDocumentPerPNFileFlag,
		short NoOfDays,
		String ClassName,
		JPISIsIndex NewIsIndex) throws JPISException
	{
		// Phase timestamps for the timing log; a phase that is never reached keeps 0.
		long							time1 = 0, time2 = 0, time3 = 0, time4 = 0, time5 = 0, time6=0, time7=0, time8=0, endtime = 0;
		
		time1 = System.currentTimeMillis();
		if(CImageServer.IsDebugLogEnabled)
		{	               
			CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT" + " = " + "After entering ISGetRemoteDocInFile_MT:\r\n\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
				"<VolBlockId>" + RemoteVolBlockId + "</VolBlockId> <SiteId>" + RemoteSiteId +
				"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex +
				"</DocIndex>");    
		}
		
		String		message = null;
		
		OutputStream stream = null;

		JPDBString ImgFileName = new  JPDBString();
		try {
			// Builds the image file name from the volume, block, site, disk and version; a false
			// result is reported as -6001.
			if(!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,
               RemoteVolBlockId,
               RemoteSiteId,
               OldVolumeId,
               DiskId,
               Version,
			   ImgFileName))	
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetRemoteDocInFile_MT", "Conversion failed while building Image File name", false, null);
				message = "ISGetRemoteDocInFile_MT : Conversion failed while building Image File name";
				throw new JPISException(-6001, message);
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			// Splits the block path into an SMS label and a file path; any nonzero status is
			// rejected as -6001.
			int	Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath, SMSLabel, SMSFilePath);
			if(Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetRemoteDocInFile_MT", "Invalid SMS label length", false, null);
				message = "ISGetRemoteDocInFile_MT : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			time2 = System.currentTimeMillis();
			

			// The image file name is appended to the SMS file path; the combined value forms the
			// middle of the remote object name.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
				
			
			// Only SMS type 2 is handled here; any other type fails with -7000 before a client is
			// fetched.
			if(SMSType != 2)
			{
				CPISGeneral.ErrorLog_MT(4, -7000, "ISAdddocS3File_MT", "GetDocInFileRequest_MT is only for S3 site."+FileName, false, null);
				message = "GetDocInFileRequest_MT :GetDocInFileRequest_MT is only for S3 site: "+FileName;
				throw new JPISException(-7000, message);
			}
			else
			{				
				String sourceFileName = "";
		        // For types "V" and "U" the name ends in the document index and extension, e.g.
		        // cabinet "Cab", index 12, extension "pdf" gives "cab_<path>_12.pdf". Other types
		        // end in the document offset instead, e.g. "cab_<path>_4096".
		        if ("V".equals(FileType) || "U".equals(FileType))            
		            sourceFileName = new StringBuilder(CabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").append(DocIndex).append(".").append(FileExt).toString();
		        else
		            sourceFileName = new StringBuilder(CabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").append(DocOffset).toString(); 
				
				time3 = System.currentTimeMillis();
                CPISClient client = CPISClient.get(SMSType);                
                try {
                	time4 = System.currentTimeMillis();
                    client.getDocumentRequest(sourceFileName, RemoteSiteId, SMSLabel.value, CabinetName, JtsIsrvr, IsIndex.m_nDocIndex, IsIndex.m_sVolumeId, RemoteVolBlockId, ReadSize, NoOfDays, ClassName, NewIsIndex);
                    time5 = System.currentTimeMillis();

                } catch (JPISException JPISex) {
                	// retry with the configured PN file name prefix instead of the cabinet name
                	String prefixreturned=CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE", CabinetName);
                    // The retry runs only when a nonempty prefix is configured for the cabinet;
                    // otherwise the original exception is rethrown. The prefix is used as read,
                    // not lowercased.
                    if (prefixreturned != null && !prefixreturned.isEmpty() ) {
                    	if ("V".equals(FileType) || "U".equals(FileType))            
                    		sourceFileName = new StringBuilder(prefixreturned).append("_").append(SMSFilePath.value).append("_").append(DocIndex).append(".").append(FileExt).toString();
        		        else
        		        	sourceFileName = new StringBuilder(prefixreturned).append("_").append(SMSFilePath.value).append("_").append(DocOffset).toString();
                    		// A failure on this second attempt is not retried again and goes to
                    		// the outer handlers.
                    		client.getDocumentRequest(sourceFileName, RemoteSiteId, SMSLabel.value, CabinetName, JtsIsrvr, IsIndex.m_nDocIndex, IsIndex.m_sVolumeId, RemoteVolBlockId, ReadSize, NoOfDays, ClassName, NewIsIndex);           		
                    } else
                    	throw JPISex;
				}
			}
		}
		catch(Exception e)
		{
			// Any exception from the steps above, including rethrown JPISExceptions, is logged
			// here under code -1000.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/Exception", e.getMessage(), false, null , e);
			message = "ISGetRemoteDocInFile_MT/Exception : " + e.getMessage();   
		}
		catch(Error er)
		{
			// Errors are logged the same way as exceptions, under code -1000.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/Error", er.getMessage(), false, null , er);
			message = "ISGetRemoteDocInFile_MT/Error : " + er.getMessage();
		}	
		finally
		{
			
			if (CImageServer.ISPACKTIMELOG)
			{
		
				// Tab-separated phase durations: path setup, name building, client lookup, remote
				// request, then the remainder and the total.
				String TimeMessage = "Time taken for GetDocInFileRequest_MT " +
									 "Doument Index: " + IsIndex + " and VolBlockId: " + RemoteVolBlockId+
									" in GetDocInFileRequest_MT" + 
									"\t\t" + (time2-time1) + "\t" + (time3-time2) + "\t" + (time4-time3) + "\t" + 
									(time5-time4) + "\t" + (endtime-time5) + "\t" + "Total Time :: "+ (endtime-time1);
				CPISGeneral.ErrorLog_MT(0, 0, "GetDocInFileRequest_MT", TimeMessage, false, null);	
				
			}			
		}
	}


	/**
	 * Reads ReadSize bytes starting at DocOffset from an image file on a remote SMS and writes
	 * them to fwriteStream in order. Callers own the stream; it is flushed after each chunk but
	 * never closed here. On any failure the SMS connection is dropped and a JPISException is
	 * thrown.
	 */
	protected static void ISGetRemoteDocInFile_MT (JPISIsIndex IsIndex, short RemoteSiteId, String RemoteSiteAdd,
			short RemotePortId, int RemoteVolBlockId, String RemoteVolBlockPath, 
			int ReadSize, int DocOffset, OutputStream fwriteStream,short OldVolumeId, short DiskId, String Version, String oneFormat, String createdDate) throws JPISException {
		long time1 = 0;
		long time2= 0;
		long time3=0;
		long time4=0;
		long time5=0;
		long time6=0;
		long time7=0;
		long time8=0;
		long endtime=0;
		// The time1 to time6 marks feed the timing log written at the end when ISPACKTIMELOG is
		// set.
		time1=System.currentTimeMillis();
		if(	CImageServer.IsDebugLogEnabled){
			CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = After entering ISGetRemoteDocInFile_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
		}
		CSMSRqstr hRemoteSMS = new CSMSRqstr();
		int SMSStat = 0;
		String message = null;
		JPDBString ImgFileName = new JPDBString();
		try
		{	
	/*
	 * First obtain full image file name now.
	 */
			String CabinetName = JPISCabinetName.getCabinetName();
			if(	CImageServer.IsDebugLogEnabled){
				CImageServer.writeImageServerDebugLog(CabinetName, "ISPack/CPISIOInterface(FileName) = after calling JPISCabinetName.getCabinetName() is CabinetName :"+CabinetName);
			}
			// Only the exact value "Y" selects this naming; oneFormat must not be null. In this
			// mode the name is built from the document index rather than the volume block id. The
			// cabinet name and the document offset are added around it.
			if(oneFormat.equals("Y"))
			{
				CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, IsIndex.m_nDocIndex,RemoteSiteId, OldVolumeId, DiskId,Version, ImgFileName);
				// Example: cabinet "CAB", built name "N", offset 4096 give "CAB_N_4096".
				ImgFileName.value=CabinetName+"_"+ImgFileName.value+"_"+DocOffset;
			}
			else
			{
		   	 	// In the other mode, a false return from the builder aborts with -6001.
		   	 	if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, RemoteVolBlockId, RemoteSiteId, OldVolumeId, DiskId,Version, ImgFileName))
		   	 	{	
		   	 		CPISGeneral.ErrorLog_MT (3, -6001,
		   	 				"ISGetRemoteDocInFile_MT","Conversion failed while building Image File name",false, null);
			   	 	message = "ISGetRemoteDocInFile_MT : Conversion failed while building Image File name" ;
			   		throw new JPISException (-6001,message );
		   	 	}
			}
		    
	/*
	 * Obtain the SMS label & proper file path for this file.
	 * 
	 */
    		JPDBString SMSLabel = new JPDBString();
    		JPDBString SMSFilePath = new JPDBString();
	    	// A non-zero status means the path could not be split into label and directory, and
	    	// the method aborts with -6001.
	    	int Stat = CPISGeneral.ProcessSMSPath ( RemoteVolBlockPath, SMSLabel, SMSFilePath );
	    	if (Stat != 0)
	    	{
	    		CPISGeneral.ErrorLog_MT (3,
	    				-6001,
	    				"ISGetRemoteDocInFile_MT","Invalid SMS label length",false, null);
	    		message = "ISGetRemoteDocInFile_MT : Invalid SMS label length" ;
	    		throw new JPISException (-6001,message );
	    	}
	    	time2= System.currentTimeMillis();
	    		    		
   	 		// SMSFilePath must end where the file name starts, because the two are joined with no
   	 		// separator.
   	 		SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);
	    	
			CSMSFileStruct SMSFile = new CSMSFileStruct();
			SMSFile.SetFileAttributes (SMSFilePath.value , SMSLabel.value, 
				196610,oneFormat,createdDate);
			time3=System.currentTimeMillis();
  		  
	/*
	 * Connect to the remote SMS and read the file in chunks.
	 * 
	 */
			if(	CImageServer.IsDebugLogEnabled){
				CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = Before ISConnectToRemoteSMS_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
			}
    		ISConnectToRemoteSMS_MT(hRemoteSMS, RemoteSiteAdd,RemotePortId,false,null);
    		time4=System.currentTimeMillis();
    		if(	CImageServer.IsDebugLogEnabled){
    			CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = After ISConnectToRemoteSMS_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
    		}
   			boolean isRead=false;
    		// Full chunks are 634880 bytes each; the remainder is read by the single block after
    		// the loop. For example, ReadSize 1500000 gives two full chunks (1269760 bytes) and a
    		// final chunk of 230240 bytes.
    		while ( ReadSize >= 634880 )
    		{
    	    	byte[] outData = new byte[634880];
    			// The offset and size are set again on every pass because the SMSFile object is
    			// shared by all chunk reads.
    			SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize	= 634880;
				try{
					if(	CImageServer.IsDebugLogEnabled){
						CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = Before ReadFile:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
					}
					SMSStat = hRemoteSMS.ReadFile(SMSFile,outData);
					if ( SMSStat != 0 )
			 		{
			 			if(	CImageServer.IsDebugLogEnabled){
			 				CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = ReadFile failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"+" <SMSStat>"+SMSStat+"</SMSStat>");
			 			}
						// The error text and file name are captured before disconnecting, so the
						// message still reflects the failed read.
						String mess = new String(hRemoteSMS.m_errStr);
						mess = mess+ " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false,null);
						// isRead allows only one archive fallback across all full chunks. A second
						// failed read after switching goes straight to the error path.
						if(isRead==false)
						{
							// File not found on the SMS disk: retry once from the archive SMS
							if( SMSStat==2)
							{
								String archiveFlag="";
								String archiveIP="";
								String archivePort="";
								archiveFlag=CImageServer.readIniForSMS("ArchiveFlag");
								if(archiveFlag!=null && "true".equalsIgnoreCase(archiveFlag))
								{
									// Set before connecting, so a failure after the switch is not
									// retried again.
									isRead=true;
									archiveIP=CImageServer.readIniForSMS("ArchiveSMSIp");
									archivePort=CImageServer.readIniForSMS("ArchiveSMSPort");
									ISConnectToRemoteSMS_MT(hRemoteSMS,archiveIP, Short.valueOf(archivePort).shortValue(),false,null,true);
								}
								else if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag",CabinetName))){
									isRead=true;
									archiveIP=CImageServer.readIniForSMS("ArchiveSMSIp", CabinetName);
									archivePort=CImageServer.readIniForSMS("ArchiveSMSPort", CabinetName);
									ISConnectToRemoteSMS_MT(hRemoteSMS,archiveIP, Short.valueOf(archivePort).shortValue(),false,null, true);
								}
								ISConnectToRemoteSMS_MT(hRemoteSMS,archiveIP, Short.valueOf(archivePort).shortValue(),false,null, true);
								// continue leaves DocOffset and ReadSize unchanged, so the same
								// chunk is re-read, now from the archive connection.
								continue;
						    }
						}
						CPISGeneral.ErrorLog_MT (1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile", mess, false, null);
				
						message = "ISGetRemoteDocInFile_MT : " + mess;
						throw new JPISException (SMSStat,message );
			 		}
			 		
	/*
	 * The chunk was read fine; write it into the stream passed to us as a parameter.
	 */
					if(	CImageServer.IsDebugLogEnabled){
						CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = After ReadFile:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
					}
				} catch ( OutOfMemoryError ISExcep)
				{
					if(	CImageServer.IsDebugLogEnabled){
						CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
					}
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false,null);
					CPISGeneral.ErrorLog_MT (3, -6018, "ISGetRemoteDocInFile_MT",
							"Not enough memory available while reading doc from RemoteSite", 
							false, null, ISExcep);
					message = "ISGetRemoteDocInFile_MT : Not enough memory available "+
							"while reading doc from RemoteSite" ;

					throw new JPISException (-6018,
							message );
				}
				try
				{		
								
					// The whole buffer is written, so the read is expected to fill all 634880
					// bytes.
					fwriteStream.write(outData,0,Array.getLength( outData ));
					fwriteStream.flush();
					// DocOffset and ReadSize advance only after a successful write, keeping the
					// file offset and the stream position in step.
					DocOffset += 634880;
			 		ReadSize -= 634880;
				} catch (IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT (4, -6012, 
							"ISGetRemoteDocInFile_MT", "Exception occured while writing to stream "+
							ISExcep.getMessage(), false, null, ISExcep);
					message = "ISGetRemoteDocInFile_MT : Exception occured while "+
						"writing to stream "+ISExcep.getMessage();

					throw new JPISException (-6012,
						message );
				}
				catch (OutOfMemoryError ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT (3, 
							-6018, 
							"ISGetRemoteDocInFile_MT", 
							"Not enough memory available while preparing doc on local disk",
							false, null, ISExcep);
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while" +
							" preparing doc on local disk" ;

					throw new JPISException (-6018,
							message );
				}
    		}
    		time5 =  System.currentTimeMillis();
    		if(	CImageServer.IsDebugLogEnabled){
				CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = Before ReadFile last chunck:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
			}
			// Reached with ReadSize below 634880 after the loop. A ReadSize of zero or less skips
			// the read entirely, so nothing is written for it.
			if ( ReadSize > 0 && ReadSize < 634880 )
			{
    			// The buffer is sized to the exact remainder, so a full write does not pad the
    			// stream.
    			byte[] outData = new byte[ReadSize];
    			SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize	= ReadSize;
				try{
					SMSStat = hRemoteSMS.ReadFile(SMSFile,outData);
					if ( SMSStat != 0 )
			 		{
			 			if(	CImageServer.IsDebugLogEnabled){
			 				CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = ReadFile failed lastchunck:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"+" <SMSStat>"+SMSStat+"</SMSStat>");
			 			}
						String mess = new String(hRemoteSMS.m_errStr);
					
						mess = mess+ " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						

						// The first failure is logged even when the archive read below then
						// succeeds.
						CPISGeneral.ErrorLog_MT (1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile", mess, false, null);
						// File not found on the SMS disk: try reading it from the archive SMS
			 			if( SMSStat==2)
						{
			 				String archiveFlag="";
			 				String archiveIP="";
			 				String archivePort="";
			 				archiveFlag=CImageServer.readIniForSMS("ArchiveFlag");
							if(archiveFlag!=null && "true".equalsIgnoreCase(archiveFlag))
							{
								archiveIP=CImageServer.readIniForSMS("ArchiveSMSIp");
								archivePort=CImageServer.readIniForSMS("ArchiveSMSPort");
								ISConnectToRemoteSMS_MT(hRemoteSMS,archiveIP, Short.valueOf(archivePort).shortValue(),false,null);
								// The same SMSFile offset and size are reused, so the archive read
								// targets the same byte range.
								SMSStat = hRemoteSMS.ReadFile(SMSFile,outData);
								if ( SMSStat != 0 )
								{
						 		mess = new String(hRemoteSMS.m_errStr);
						 		mess = mess+ " " + SMSFile.m_sFileName;
						 		}

							}
							else if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag",CabinetName))){
									archiveIP=CImageServer.readIniForSMS("ArchiveSMSIp", CabinetName);
									archivePort=CImageServer.readIniForSMS("ArchiveSMSPort", CabinetName);
									ISConnectToRemoteSMS_MT(hRemoteSMS,archiveIP, Short.valueOf(archivePort).shortValue(),false,null, true);
									SMSStat = hRemoteSMS.ReadFile(SMSFile,outData);
									if ( SMSStat != 0 )
									{
							 		mess = new String(hRemoteSMS.m_errStr);
							 		mess = mess+ " " + SMSFile.m_sFileName;
							 		}
								}
						}
						// SMSStat is non-zero only if the original read failed with a status other
						// than 2 or the archive read also failed. In that case mess holds the
						// latest error text.
						if(SMSStat!=0){
						message = "ISGetRemoteDocInFile_MT : " + mess;

						throw new JPISException (SMSStat,message );
						}
			 		}
					if(	CImageServer.IsDebugLogEnabled){
						CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = After ReadFile lastchunck:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
					}
				}catch ( OutOfMemoryError ISExcep)
				{
					if(	CImageServer.IsDebugLogEnabled){
						CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile lastchunck:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
					}
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT (3, -6018, "ISGetRemoteDocInFile_MT",
							"Not enough memory available while reading last chunk from SMS", false, null, ISExcep);
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while" +
							" reading last chunk from SMS" ;

					throw new JPISException (-6018,
							message );
				}
		try
				{		
					
				 	fwriteStream.write(outData,0,Array.getLength( outData ));
				 	fwriteStream.flush();
					
				} catch (IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT (4, -6012, "ISGetRemoteDocInFile_MT",
							"Exception occured while writing to the stream "+ISExcep.getMessage(),
							false, null, ISExcep);
					message = "ISGetRemoteDocInFile_MT : Exception occured while "+
						"writing to the stream "+ISExcep.getMessage() ;

					throw new JPISException (-6012,
						message );
				}
				catch (OutOfMemoryError ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT (3, 
							-6018, 
							"ISGetRemoteDocInFile_MT",
							"Not enough memory available while preparing doc on local disk", 
							false, null, ISExcep);
					message = "ISGetRemoteDocInFile_MT : Not enough memory available "+
							"while preparing doc on local disk" ;

					throw new JPISException (-6018,
						message );
				}

			}
			time6=System.currentTimeMillis();
				if(	CImageServer.IsDebugLogEnabled){
					CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = Before ISDisconnectFromRemoteSMS_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
				// This is the normal-path disconnect. The error paths disconnect before throwing.
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				endtime=System.currentTimeMillis();
				if( CImageServer.ISPACKTIMELOG ){
					// The columns are, in order: path setup, file attributes, connect, full-chunk
					// loop, last chunk and disconnect. DocOffset here has advanced by the full
					// chunks only, not by the last chunk.
					String TimeMessage="Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+RemoteVolBlockId+" in ISGetRemoteDocInFile_MT\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(endtime-time6)+"\tTotal Time :: "+(endtime-time1);
					CPISGeneral.ErrorLog_MT (0, 0, "ISGetRemoteDocInFile_MT", TimeMessage, false, null);
				}
				if(	CImageServer.IsDebugLogEnabled){
					CImageServer.writeImageServerDebugLog("", "ISGetRemoteDocInFile_MT = Before returning from ISGetRemoteDocInFile_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"+" <SiteId>"+RemoteSiteId+"</SiteId>"+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
	}
    catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT (-1000, JtsCode, "ISGetRemoteDocInFile_MT/Exception", 
            		e.getMessage(), false, null, e);
            message = "ISGetRemoteDocInFile_MT/Exception : " + e.getMessage();
            if (hRemoteSMS != null) ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false,null);
            throw new JPISException ( JtsCode,message );
        }
		catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT (-1000, JtsCode, "ISGetRemoteDocInFile_MT/Error", 
            		er.getMessage(), false, null, er);
            message = "ISGetRemoteDocInFile_MT/Error : " + er.getMessage();
            if (hRemoteSMS != null) ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
            throw new JPISException ( JtsCode,message );
        }
	}



	/**
	 * Copies one document from a remote storage site into fwriteStream. It starts at DocOffset and
	 * copies ReadSize bytes. When SMSType is above 1, the read goes through a CPISClient.
	 * Otherwise the bytes are read in fixed-size chunks over a direct SMS connection. Any failure
	 * is logged and raised as a JPISException.
	 */
	protected static void ISGetRemoteDocInFile_MT(JPISIsIndex IsIndex, short RemoteSiteId, String RemoteSiteAdd, short RemotePortId,
	int RemoteVolBlockId, String RemoteVolBlockPath, int ReadSize, int DocOffset, OutputStream fwriteStream, short OldVolumeId,
	short DiskId, String Version, String CabinetName, short SMSType, JtsImgSrvr JtsIsrvr, int DocIndex, String FileExt,
	String FileType, JPDBString oneDocumentPerPNFileFlag, JPDBString oneFormat, JPDBString createdDate)
		throws JPISException
	{
		long time1=0, time2=0, time3=0, time4=0, time5=0, time6=0, time7=0, time8=0, endtime=0;
		time1=System.currentTimeMillis();
		if(CImageServer.IsDebugLogEnabled)
			CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = After entering ISGetRemoteDocInFile_MT:\r\n\t"+
				"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
				" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
				" <SiteId>" + RemoteSiteId + "</SiteId>"+
				" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
		CSMSRqstr					hRemoteSMS = new CSMSRqstr();
		CSMSFileStruct				SMSFile;
		JPDBString					ImgFileName = new JPDBString();
		boolean						isRead=false;
		String                      message = null;
		OutputStream fwriteStreamTmp = null;
		try {
			// In one-format mode the file name is built from DocIndex and wrapped as
			// cabinet_name_offset. For example, cabinet "cab", name "X" and offset 100 give
			// "cab_X_100". Otherwise the name is built from the volume block id, and a failed
			// build stops the call with -6001.
			if ( oneFormat.value.equals("Y") ) {
				CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, DocIndex, RemoteSiteId, 
															OldVolumeId, DiskId, Version, ImgFileName);
				ImgFileName.value = CabinetName + "_" + ImgFileName.value + "_" + DocOffset;
			} else if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, RemoteVolBlockId, RemoteSiteId, 
															OldVolumeId, DiskId, Version, ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"ISGetRemoteDocInFile_MT",
										"Conversion failed while building Image File name",
										false, null);
				message = "ISGetRemoteDocInFile_MT : Conversion failed while building Image File name";
				throw new JPISException(-6001, message);
			}

			JPDBString SMSLabel			= new JPDBString();
			JPDBString SMSFilePath		= new JPDBString();
			// A non-zero status from ProcessSMSPath stops the call before any connection is made.
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath, SMSLabel, SMSFilePath);
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"ISGetRemoteDocInFile_MT",
										"Invalid SMS label length",
										false, null);
				message = "ISGetRemoteDocInFile_MT : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}

			time2=System.currentTimeMillis();
			// From here on, SMSFilePath holds the directory part followed by the image file name,
			// and the source names below build on it.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			if (SMSType > 1)
			{
				String sourceFileName = "";
				String prefixreturned = CabinetName.toLowerCase();
				//code to read cluster files cabinetwise
				int documentIndexMark = getDocIndexFromStr(CImageServer.readIniForSMS("DOCUMENTINDEXMARK", CabinetName));
				// A mark of 0 turns this rule off. Documents whose index is at or below the mark
				// use the configured cabinet prefix instead of the lower-cased cabinet name.
				if(documentIndexMark != 0 && IsIndex.m_nDocIndex <= documentIndexMark){
					prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE", CabinetName);
				}
				if(!oneFormat.value.equals("Y")) {
					// V and U types carry the document index and the file extension in the name.
					// Other types carry the document offset.
					if("V".equals(FileType) || "U".equals(FileType)) {
						sourceFileName = prefixreturned + "_" + SMSFilePath.value+"_"+DocIndex+"."+FileExt;
					} else {
						sourceFileName = prefixreturned+"_"+SMSFilePath.value+"_"+DocOffset;
					}
				} else {
					if("V".equals(FileType) || "U".equals(FileType)) {
						sourceFileName = SMSFilePath.value+"."+FileExt;
					} else {
						sourceFileName = SMSFilePath.value;
					}
				}
				CPISClient client = CPISClient.get(SMSType);
				// If the first fetch fails, it is retried only when a non-empty cabinet prefix is
				// configured. Otherwise the original exception is rethrown unchanged.
				try {
					client.getDocument(sourceFileName, fwriteStream, RemoteSiteId, SMSLabel.value, CabinetName, 
									   JtsIsrvr, IsIndex.m_nDocIndex, IsIndex.m_sVolumeId, RemoteVolBlockId, ReadSize);
				} catch ( JPISException JPISex) {
					// retry with the configured cabinet prefix
					prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE", CabinetName);
					if((prefixreturned != null) && !prefixreturned.isEmpty())
					{
						if("V".equals(FileType) || "U".equals(FileType)) {
							// The retry name is built the same way as the non-one-format name, but
							// with the configured prefix. It is used even when oneFormat is Y.
							sourceFileName = prefixreturned + "_" + SMSFilePath.value+"_"+DocIndex+"."+FileExt;
						} else {
							sourceFileName = prefixreturned+"_"+SMSFilePath.value+"_"+DocOffset;
						}
						client.getDocument(sourceFileName, fwriteStream, RemoteSiteId, SMSLabel.value, CabinetName, 
										   JtsIsrvr, IsIndex.m_nDocIndex, IsIndex.m_sVolumeId, RemoteVolBlockId, ReadSize);
					} else
						throw JPISex;
				}
			}
			else
			{
				// V and U types, and one-document-per-file storage, address the document by its
				// own file name. Any other case reads from the shared block file at SMSFilePath.
				if ( "V".equals(FileType) || "U".equals(FileType) || oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y") ) {
					String strFileName = "";
					if ( ! oneFormat.value.equalsIgnoreCase("Y")) {
						if (  "V".equals(FileType) || "U".equals(FileType) ) {
							strFileName = SMSFilePath.value+"_"+DocIndex+"."+FileExt;
						} else {
							strFileName = SMSFilePath.value+"_"+DocIndex+"_d";
						}
					} else {
						if ( "V".equals(FileType) || "U".equals(FileType) ) {
							strFileName = ImgFileName.value + "."+FileExt;
						} else {
							strFileName = ImgFileName.value;
						}
					}
					SMSFile = new CSMSFileStruct();
					// 196610: open mode flags
					SMSFile.SetFileAttributes(strFileName, SMSLabel.value, 196610, oneFormat.value, createdDate.value);
				} else {
					SMSFile = new CSMSFileStruct();
					SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610, oneFormat.value, createdDate.value);
				}

				time3=System.currentTimeMillis();
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = Before ISConnectToRemoteSMS_MT:\r\n\t"+
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
						" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
						" <SiteId>" + RemoteSiteId + "</SiteId>"+
						" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
				ISConnectToRemoteSMS_MT(hRemoteSMS, RemoteSiteAdd, RemotePortId,false, null);
				time4=System.currentTimeMillis();
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = After ISConnectToRemoteSMS_MT:\r\n\t"+
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
						" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
						" <SiteId>" + RemoteSiteId + "</SiteId>"+
						" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");

				// read the document in chunks of 634880 bytes
				while ( (ReadSize >= 634880)  ) {

				byte[] outData;

				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = Before ReadFile:\r\n\t"+
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
						" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
						" <SiteId>" + RemoteSiteId + "</SiteId>"+
						" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");

				outData = new byte[634880];

				// offset to be controled by us
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = 634880;

try{

				int  SMSStat = hRemoteSMS.ReadFile (SMSFile,outData);
				if ( SMSStat != 0)
				{
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = ReadFile failed:\r\n\t"+
							"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
							" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
							" <SiteId>" + RemoteSiteId + "</SiteId>"+
							" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"+
							" <SMSStat>" + SMSStat + "</SMSStat>");

					// The error text is captured before disconnecting, so the message reflects the
					// failed read.
					String mess= new String(hRemoteSMS.m_errStr);
					mess	= mess+" "+SMSFile.m_sFileName;

					ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);

					// on status 2, retry once from the archive SMS
					if ( !isRead  && SMSStat == 2 ){
						String isReadFromArchivesms = "";
						String ArchivesmsIP = "";
						String ArchivesmsPORT = "";
						isReadFromArchivesms = CImageServer.readIniForSMS("ArchiveFlag");
						if(isReadFromArchivesms!= null && "true".equalsIgnoreCase(isReadFromArchivesms))
						{
							isRead = true;
							ArchivesmsIP = CImageServer.readIniForSMS("ArchiveSMSIp");
							ArchivesmsPORT = CImageServer.readIniForSMS("ArchiveSMSPort");
							// A port value that is not a valid short throws NumberFormatException
							// here. That exception reaches the outer Exception handler and is
							// raised with code -1000.
							ISConnectToRemoteSMS_MT (hRemoteSMS, ArchivesmsIP, Short.valueOf(ArchivesmsPORT).shortValue(), false, null);
							continue;
						}
						else if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag", CabinetName) ) )
						{
							isRead= true;
							ArchivesmsIP = CImageServer.readIniForSMS("ArchiveSMSIp", CabinetName);
							ArchivesmsPORT = CImageServer.readIniForSMS("ArchiveSMSPort", CabinetName);
							// The cabinet-level archive settings connect through the overload with
							// an extra true flag. The global settings use the shorter form.
							ISConnectToRemoteSMS_MT (hRemoteSMS, ArchivesmsIP, Short.valueOf(ArchivesmsPORT).shortValue(), false, null, true);
							continue;
						}
						continue;

					}
					else
					{
						 // Any status other than 2, or a second status 2 after the archive switch,
						 // ends the copy.
						 CPISGeneral.ErrorLog_MT ( 1,
										   SMSStat,
										   "ISGetRemoteDocInFile_MT/ReadFile",
										   mess,
										   false, null );
			 			message = "ISGetRemoteDocInFile_MT : "+ mess;
						throw new JPISException(SMSStat, message);
					}

				}
				
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = After ReadFile:\r\n\t"+
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
						" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
						" <SiteId>" + RemoteSiteId + "</SiteId>"+
						" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");

}catch ( OutOfMemoryError ISExcep )
{
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile:\r\n\t"+
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
						" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
						" <SiteId>" + RemoteSiteId + "</SiteId>"+
						" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");

					ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
	CPISGeneral.ErrorLog_MT(3,
										-6018,
										"ISGetRemoteDocInFile_MT",
										"Not enough memory available while reading doc from RemoteSite",
										false, null, ISExcep);

		message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading doc from RemoteSite";
		throw new JPISException(-6018, message);

}
				
				try {
				/* Write the chunk to the output stream */
					fwriteStream.write(outData,0,Array.getLength(outData));
					fwriteStream.flush();
				
				/* update the offset and readsize for next read */
				DocOffset = DocOffset+ 634880;
				ReadSize  = ReadSize - 634880;
}//end of try
				catch ( IOException ISExcep ) {
					ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(4,
											-6012,
											"ISGetRemoteDocInFile_MT",
											"Exception occured while writing to stream "+ISExcep.getMessage(),
											false, null, ISExcep);
					message = "ISGetRemoteDocInFile_MT : Exception occured while writing to stream "+ISExcep.getMessage();
					throw new JPISException(-6012, message);
				} catch ( OutOfMemoryError ISExcep ) {
					ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(3,
											-6018,
											"ISGetRemoteDocInFile_MT",
											"Not enough memory available while preparing doc on local disk",
											false, null, ISExcep);
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
					throw new JPISException(-6018, message);
				}

} // ReadSize is smaller than the chunk size
time5=System.currentTimeMillis();

			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = Before ReadFile last chunck:\r\n\t"+
					"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
					" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
					" <SiteId>" + RemoteSiteId + "</SiteId>"+
					" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");

				// Read remaining bytes
			 if ( ReadSize>0 && ReadSize <  634880 )
			 {
			 	byte[] outData;
			 
				// The buffer is sized to the remainder, so the write below emits exactly the
				// remaining bytes.
				outData = new byte[ReadSize];

				// offset to be controled by us
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = ReadSize;

try {
				int	SMSStat = hRemoteSMS.ReadFile (SMSFile,outData);
				if ( SMSStat != 0)
				{
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = ReadFile failed lastchunck:\r\n\t"+
							"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
							" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
							" <SiteId>" + RemoteSiteId + "</SiteId>"+
							" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"+
							" <SMSStat>" + SMSStat + "</SMSStat>");

					String mess= new String(hRemoteSMS.m_errStr);
					mess	= mess+" "+SMSFile.m_sFileName;

					ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
					// The first failure is logged before any archive retry. As a result, a tail
					// that is later read successfully still leaves an error entry.
					CPISGeneral.ErrorLog_MT(	1,
							SMSStat,
								"ISGetRemoteDocInFile_MT/ReadFile",
								mess,
							false, null );

			// on status 2, retry from the archive SMS
			if(SMSStat == 2 ){
				String isReadFromArchivesms = "";
				String ArchivesmsIP = "";
				String ArchivesmsPORT = "";
				isReadFromArchivesms = CImageServer.readIniForSMS("ArchiveFlag");
				if(isReadFromArchivesms!= null && "true".equalsIgnoreCase(isReadFromArchivesms) )
				{
					ArchivesmsIP = CImageServer.readIniForSMS("ArchiveSMSIp");
					ArchivesmsPORT = CImageServer.readIniForSMS("ArchiveSMSPort");
					ISConnectToRemoteSMS_MT (hRemoteSMS, ArchivesmsIP, Short.valueOf(ArchivesmsPORT).shortValue(), false, null);
					SMSStat = hRemoteSMS.ReadFile (SMSFile,outData);
					if (SMSStat != 0)
					{
						mess = new String (hRemoteSMS.m_errStr);
						mess	= mess+" "+SMSFile.m_sFileName;
					}
				}
				else if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag", CabinetName)) )
				{
					ArchivesmsIP = CImageServer.readIniForSMS("ArchiveSMSIp", CabinetName);
					ArchivesmsPORT = CImageServer.readIniForSMS("ArchiveSMSPort", CabinetName);
					ISConnectToRemoteSMS_MT (hRemoteSMS, ArchivesmsIP, Short.valueOf(ArchivesmsPORT).shortValue(), false, null, true);
					SMSStat = hRemoteSMS.ReadFile (SMSFile,outData);
					if (SMSStat != 0)
					{
						mess = new String (hRemoteSMS.m_errStr);
						mess	= mess+" "+SMSFile.m_sFileName;
					}
				}
			}
			 
			// After any archive retry, the final status decides whether the call fails. The
			// message is the most recent error text.
			if (SMSStat != 0)
			{
				message = "ISGetRemoteDocInFile_MT : "+ mess;
				throw new JPISException(SMSStat, message);
			}

			}
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = After ReadFile lastchunck:\r\n\t"+
					"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
					" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
					" <SiteId>" + RemoteSiteId + "</SiteId>"+
					" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
						 
}
catch ( OutOfMemoryError ISExcep )
{
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile lastchunck:\r\n\t"+
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
						" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
						" <SiteId>" + RemoteSiteId + "</SiteId>"+
						" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");

					ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
	CPISGeneral.ErrorLog_MT(3,
										-6018,
										"ISGetRemoteDocInFile_MT",
										"Not enough memory available while reading last chunk from SMS",
										false, null, ISExcep);

		message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading last chunk from SMS";
		throw new JPISException(-6018, message);
}

				try {
				/* Write the chunk to the output stream */
				fwriteStream.write(outData,0,Array.getLength(outData));
				fwriteStream.flush();
}//end of try								
catch ( IOException ISExcep ) {
					ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(4,
											-6012,
											"ISGetRemoteDocInFile_MT",
											"Exception occured while writing to the stream "+ISExcep.getMessage(),
											false, null, ISExcep);
					message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the stream "+ISExcep.getMessage();
					throw new JPISException(-6012, message);
				} catch ( OutOfMemoryError ISExcep ) {
					ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(3,
											-6018,
											"ISGetRemoteDocInFile_MT",
											"Not enough memory available while preparing doc on local disk",
											false, null, ISExcep);
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
					throw new JPISException(-6018, message);
				}

				}
time6=System.currentTimeMillis();
	
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = Before ISDisconnectFromRemoteSMS_MT:\r\n\t"+
					"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
					" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
					" <SiteId>" + RemoteSiteId + "</SiteId>"+
					" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
			// A successful copy always ends with a disconnect. The failure paths disconnect before
			// raising.
			ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);

				endtime=System.currentTimeMillis();
	        if(CImageServer.ISPACKTIMELOG){
			// The columns are, in order: name building, setting up the file attributes,
			// connecting, the full-chunk loop, the tail read, disconnecting and logging, and then
			// the total.
			String TimeMessage = "Time taken for DocOffset: " + DocOffset + " and VolBlockId: "+RemoteVolBlockId+" in ISGetRemoteDocInFile_MT\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(endtime-time6)+"\tTotal Time :: "+(endtime-time1);
			CPISGeneral.ErrorLog_MT(0,
                					0,
							"ISGetRemoteDocInFile_MT",
							TimeMessage,
							false, null);}
							
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetRemoteDocInFile_MT = Before returning from ISGetRemoteDocInFile_MT:\r\n\t"+
					"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"+
					" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>"+
					" <SiteId>" + RemoteSiteId + "</SiteId>"+
					" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
		}
	}
	catch ( Exception e )
	{
		// Any exception that escapes the steps above is logged and raised with code -1000, after
		// the connection is released.
		int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT(JtsCode,
								JtsCode,
								"ISGetRemoteDocInFile_MT/Exception",
								e.getMessage(),
								false, null, e);
		message = "ISGetRemoteDocInFile_MT/Exception : "+e.getMessage();
		if (null != hRemoteSMS)
			ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
		throw new JPISException(JtsCode, message);
	}
	catch ( Error er )
	{
		// Errors other than those already handled in the inner catch blocks end up here. They are
		// raised with the same -1000 code.
		int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT(JtsCode,
								JtsCode,
								"ISGetRemoteDocInFile_MT/Error",
								er.getMessage(),
								false, null, er);
		message = "ISGetRemoteDocInFile_MT/Error : "+er.getMessage();
		if (null != hRemoteSMS)
			ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
		throw new JPISException(JtsCode, message);
	}
}


	/**
	 * Builds the recovery info for a volume block and writes it as an image file on the remote SMS
	 * at RemoteSiteAdd:PortId. Any failure is logged and surfaces as a JPISException.
	 */
	public static void ISCreateIntermediateVolBlock_MT(
		short			VolumeId,
		short			RepSite,
		JPISRecoverVolBlock	RemoteVolBlockInfo,
		String			RemoteSiteAdd,
		short			PortId,
		int			VolBlockId,
		String			Version) throws JPISException
	{
		if ( CImageServer.IsDebugLogEnabled )
			CImageServer.writeImageServerDebugLog("", "ISCreateIntermediateVolBlock_MT = After entering ISCreateIntermediateVolBlock_MT:\r\n" +
								"\t<VolumeId>" + VolumeId + "</VolumeId>" +
								" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
								" <SiteId>" + RepSite + "</SiteId>");

		CSMSRqstr	hRemoteSMS = null;
		String 		message = null;

		JPDBString ImgFileName = new JPDBString();

		try
		{
			// The two zero arguments are fixed for intermediate volume blocks. A false return
			// aborts before any remote work is started.
			if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, RepSite, (short) 0, (short) 0, Version, ImgFileName)) 
			{
				CPISGeneral.ErrorLog_MT(3, -6001,"ISCreateIntermediateVolBlock_MT", "Conversion failed while building Image File name", false, null);
				message = "ISCreateIntermediateVolBlock_MT : Conversion failed while building Image File name";
				throw new JPISException(-6001, message);
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			// A non-zero status from ProcessSMSPath is reported as an invalid label length,
			// whatever the cause.
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath);

			if (Stat != 0)  
			{
				CPISGeneral.ErrorLog_MT(3, -6001,"ISCreateIntermediateVolBlock_MT", "Invalid SMS label length", false, null);
				message = "ISCreateIntermediateVolBlock_MT : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}

			// The image file name is appended to the path part returned by ProcessSMSPath, and the
			// label is kept separately for the file struct.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			byte[] inData;

			try 
			{
				inData = CPISGeneral.ConvertVolBlockInfoToByteArray(RemoteVolBlockInfo, Version);

				// The block must be exactly 433 bytes, the same length later given to
				// SetAllAttributes. Any other size is rejected before anything is sent.
				if (Array.getLength(inData) != 433) 
				{
					CPISGeneral.ErrorLog_MT(3, -6001,"ISCreateIntermediateVolBlock_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly", false, null);
					message = "ISCreateIntermediateVolBlock_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly";
					throw new JPISException(-6001, message);
				}
			} 
			catch (IOException ISExcep) 
			{
				CPISGeneral.ErrorLog_MT(3, -6012,"ISCreateIntermediateVolBlock_MT/ConvertVolBlockInfoToByteArray", "Exception occured while building recovery info data " + ISExcep.getMessage(), false, null, ISExcep);
				message = "ISCreateIntermediateVolBlock_MT/ConvertVolBlockInfoToByteArray : Exception occured while building recovery info data " + ISExcep.getMessage();
				throw new JPISException(-6012, message);
			}
			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog("", "ISCreateIntermediateVolBlock_MT = After ConvertVolBlockInfoToByteArray:\r\n" + 
									"\t<VolumeId>" + VolumeId + "</VolumeId>" +
									" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
									" <SiteId>" + RepSite + "</SiteId>");

			CSMSFileStruct SMSImgFile = new CSMSFileStruct();

			// The last argument, 433, matches the length checked on inData above. Change both
			// together.
			SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 65536, 0, 433);

			hRemoteSMS = new CSMSRqstr();
			
			ISConnectToRemoteSMS_MT(hRemoteSMS, RemoteSiteAdd, PortId, false, null);
			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog("", "ISCreateIntermediateVolBlock_MT = After connecting SMS and before writefile:\r\n" + 
									"\t<VolumeId>" + VolumeId + "</VolumeId>" +
									" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
									" <SiteId>" + RepSite + "</SiteId>");
			int SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
			if (SMSStat != 0) 
			{
				if ( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog("", "ISCreateIntermediateVolBlock_MT = WriteFile failed:\r\n" + 
										"\t<VolumeId>" + VolumeId + "</VolumeId>" +
										" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
										" <SiteId>" + RepSite + "</SiteId>" +
										" <SMSStat>" + SMSStat + "</SMSStat>");
				switch( SMSStat ) 
				{
					// Status 80 is the only status that gets a second attempt, made on the same
					// connection with open mode 196609. Any other non-zero status fails at once.
					case 80:
					// Retry the write with a different open mode
					SMSImgFile.m_nOpenMode = 196609;
					SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
		
					if (SMSStat != 0) 
					{
						// Copy the SMS error text before disconnecting, so it is still available
						// for the log and the exception.
						String mess = new String(hRemoteSMS.m_errStr);
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(1, SMSStat, "ISCreateIntermediateVolBlock_MT/WriteFile", mess, false, null);
						message = "ISCreateIntermediateVolBlock_MT/WriteFile : " + mess;
						throw new JPISException(SMSStat, message);
					}
					break;
				default:
					// Copy the SMS error text before disconnecting, so it is still available for
					// the log and the exception.
					String mess = new String(hRemoteSMS.m_errStr);
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(1, SMSStat, "ISCreateIntermediateVolBlock_MT/WriteFile", mess, false, null);
					message = "ISCreateIntermediateVolBlock_MT/WriteFile : " + mess;
					throw new JPISException(SMSStat, message);
				}
			}
			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog("", "ISCreateIntermediateVolBlock_MT = After writefile:\r\n" + 
									"\t<VolumeId>" + VolumeId + "</VolumeId>" +
									" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
									" <SiteId>" + RepSite + "</SiteId>");

			// Close the connection on success. The failure branches above disconnect before
			// throwing.
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog("", "ISCreateIntermediateVolBlock_MT = Before returning from ISCreateIntermediateVolBlock_MT:\r\n" + 
									"\t<VolumeId>" + VolumeId + "</VolumeId>" +
									" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
									" <SiteId>" + RepSite + "</SiteId>");
		} 
		catch (Exception e) 
		{
			// Every exception raised in the try block lands here, including the JPISException
			// thrown there with -6001, -6012 or the WriteFile status. So callers of this method
			// only ever see code -1000, with the inner message text kept after the prefix.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISCreateIntermediateVolBlock_MT/Exception", e.getMessage(), false, null, e);
			message = "ISCreateIntermediateVolBlock_MT/Exception : " + e.getMessage();
			// hRemoteSMS is only set once the file struct has been built, so earlier failures have
			// no connection to close.
			if(hRemoteSMS!=null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		} 
		catch (Error er) 
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISCreateIntermediateVolBlock_MT/Error", er.getMessage(), false, null, er);
			message = "ISCreateIntermediateVolBlock_MT/Error : " + er.getMessage();
			if(hRemoteSMS!=null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		}
		return;
	}

	/**
	 * Overload of the method above that also takes a cabinet, an SMS type and an image server. An
	 * SMSType above 1 routes the block through a CPISClient instead of a direct SMS connection.
	 */
	public static void ISCreateIntermediateVolBlock_MT(
		short			VolumeId,
		short			RepSite,
		JPISRecoverVolBlock	RemoteVolBlockInfo,
		String			RemoteSiteAdd,
		short			PortId,
		int			VolBlockId,
		String			Version,
		String			CabinetName,
		short			SMSType,
		JtsImgSrvr		JtsIsrvr) throws JPISException
	{
		// Debug log entries go to the cabinet's log, whereas the first overload logs with an empty
		// cabinet name.
		if ( CImageServer.IsDebugLogEnabled )
			CImageServer.writeImageServerDebugLog(CabinetName,
								"ISCreateIntermediateVolBlock_MT = After entering ISCreateIntermediateVolBlock_MT:\r\n" +
								"\t<VolumeId>" + VolumeId + "</VolumeId>" +
								" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
								" <SiteId>" + RepSite + "</SiteId>");

		CSMSRqstr	hRemoteSMS = null;
		String 		message = null;

		JPDBString ImgFileName = new JPDBString();

		try
		{
			// The two zero arguments are fixed for intermediate volume blocks. A false return
			// aborts before any remote work is started.
			if (!CPISGeneral.BuildImageFileName(VolumeId,
							    VolBlockId, 
							    RepSite, 
							    (short) 0, 
							    (short) 0, 
							    Version, 
							    ImgFileName)) 
			{
				CPISGeneral.ErrorLog_MT(3,
							-6001,
							"ISCreateIntermediateVolBlock_MT",
							"Conversion failed while building Image File name",
							false, null);
				message = "ISCreateIntermediateVolBlock_MT : Conversion failed "+
					  "while building Image File name";
				throw new JPISException(-6001, message);
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			// A non-zero status from ProcessSMSPath is reported as an invalid label length,
			// whatever the cause.
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath);

			if (Stat != 0)  
			{
				CPISGeneral.ErrorLog_MT(3,
							-6001,
							"ISCreateIntermediateVolBlock_MT",
							"Invalid SMS label length",
							false, null);
				message = "ISCreateIntermediateVolBlock_MT : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}

			// The image file name is appended to the path part returned by ProcessSMSPath, and the
			// label is kept separately for the file struct.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			byte[] inData;

			try 
			{
				inData = CPISGeneral.ConvertVolBlockInfoToByteArray(RemoteVolBlockInfo, Version);

				// The block must be exactly 433 bytes, the same length later given to
				// SetAllAttributes. Any other size is rejected before anything is sent.
				if (Array.getLength(inData) != 433) 
				{
					CPISGeneral.ErrorLog_MT(3,
								-6001,
								"ISCreateIntermediateVolBlock_MT/ConvertVolBlockInfoToByteArray",
								"Recovery info data not build properly",
								false, null);
					message = "ISCreateIntermediateVolBlock_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly";
					throw new JPISException(-6001, message);
				}
			} 
			catch (IOException ISExcep) 
			{
				CPISGeneral.ErrorLog_MT(3,
							-6012,
							"ISCreateIntermediateVolBlock_MT/ConvertVolBlockInfoToByteArray",
							"Exception occured while building recovery info data " + ISExcep.getMessage(),
							false, null, ISExcep);
				message = "ISCreateIntermediateVolBlock_MT/ConvertVolBlockInfoToByteArray : Exception "+
					  "occured while building recovery info data " + ISExcep.getMessage();
				throw new JPISException(-6012, message);
			}
                	if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog(CabinetName, 
								"ISCreateIntermediateVolBlock_MT = After ConvertVolBlockInfoToByteArray:\r\n" + 
								"\t<VolumeId>" + VolumeId + "</VolumeId>" +
								" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
								" <SiteId>" + RepSite + "</SiteId>");

			// Types 0 and 1 write over a direct SMS connection. Larger types delegate to the
			// client registered for that type, and RemoteSiteAdd and PortId are not used on that
			// path.
			if( SMSType > 1 )
			{
				int lWriteOffset = 0;
				String strDestDocImageFileName = null;

				// Header name is the lowercased cabinet, the SMS path and the offset joined by
				// underscores. For example, cabinet "Main" with path "v/f" gives "main_v/f_0".
				// CabinetName must not be null here.
				String strDestDocHeaderFileName = new StringBuilder( CabinetName.toLowerCase( ) ).append( "_" ).append( SMSFilePath.value ).append( "_" ).append( lWriteOffset ).toString( );
				CPISClient client = CPISClient.get(SMSType);
				// The image file name is passed as null and both offsets are 0, so only the
				// recovery block data and the header name identify the document.
				client.addDocument((String)null, RepSite, inData, strDestDocImageFileName, strDestDocHeaderFileName, SMSLabel.value, CabinetName, JtsIsrvr, VolumeId, lWriteOffset, lWriteOffset, -1);
			} else {
			CSMSFileStruct SMSImgFile = new CSMSFileStruct();

			// The last argument, 433, matches the length checked on inData above. Change both
			// together.
			SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 65536, 0, 433);

			hRemoteSMS = new CSMSRqstr();
			
			ISConnectToRemoteSMS_MT(hRemoteSMS, RemoteSiteAdd, PortId, false, null);

			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog(CabinetName,
									"ISCreateIntermediateVolBlock_MT = After connecting SMS and before writefile:\r\n" + 
									"\t<VolumeId>" + VolumeId + "</VolumeId>" +
									" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
									" <SiteId>" + RepSite + "</SiteId>");

			int SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
			if (SMSStat != 0) 
			{
				if ( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(CabinetName,
										"ISCreateIntermediateVolBlock_MT = WriteFile failed:\r\n" + 
										"\t<VolumeId>" + VolumeId + "</VolumeId>" +
										" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
										" <SiteId>" + RepSite + "</SiteId>" +
										" <SMSStat>" + SMSStat + "</SMSStat>");
				switch( SMSStat ) 
				{
					// Status 80 is the only status that gets a second attempt, made on the same
					// connection with open mode 196609. Any other non-zero status fails at once.
					case 80:
					// Retry the write with a different open mode
					SMSImgFile.m_nOpenMode = 196609;
					SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
		
					if (SMSStat != 0) 
					{
						// Copy the SMS error text before disconnecting, so it is still available
						// for the log and the exception.
						String mess = new String(hRemoteSMS.m_errStr);
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(1,
									SMSStat, "ISCreateIntermediateVolBlock_MT/WriteFile",
									mess,
									false, null);
						message = "ISCreateIntermediateVolBlock_MT/WriteFile : " + mess;
						throw new JPISException(SMSStat, message);
					}
					break;

				default:
					// Copy the SMS error text before disconnecting, so it is still available for
					// the log and the exception.
					String mess = new String(hRemoteSMS.m_errStr);
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(1, SMSStat,
								"ISCreateIntermediateVolBlock_MT/WriteFile",
								mess,
								false, null);
					message = "ISCreateIntermediateVolBlock_MT/WriteFile : " + mess;
					throw new JPISException(SMSStat, message);
				}
			}
			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog(CabinetName,
									"ISCreateIntermediateVolBlock_MT = After writefile:\r\n" + 
									"\t<VolumeId>" + VolumeId + "</VolumeId>" +
									" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
									" <SiteId>" + RepSite + "</SiteId>");

			// Close the connection on success. The failure branches above disconnect before
			// throwing.
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			if ( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog(CabinetName, 
								"ISCreateIntermediateVolBlock_MT = Before returning from ISCreateIntermediateVolBlock_MT:\r\n" + 
								"\t<VolumeId>" + VolumeId + "</VolumeId>" +
								" <VolBlockId>" + VolBlockId + "</VolBlockId>" +
								" <SiteId>" + RepSite + "</SiteId>");
		}
		} 
		catch (Exception e) 
		{
			// Every exception raised in the try block lands here, including the JPISException
			// thrown there with -6001, -6012 or the WriteFile status. So callers of this method
			// only ever see code -1000, with the inner message text kept after the prefix.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,
						JtsCode,
						"ISCreateIntermediateVolBlock_MT/Exception",
						e.getMessage(),
						false, null, e);
			message = "ISCreateIntermediateVolBlock_MT/Exception : " + e.getMessage();
			// hRemoteSMS is only set on the direct SMS path after the write attributes are built.
			// A failure before that point, or on the client path, has no connection to close.
			if(hRemoteSMS!=null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		} 
		catch (Error er) 
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,
						JtsCode,
						"ISCreateIntermediateVolBlock_MT/Error",
						er.getMessage(),
						false, null, er);
			message = "ISCreateIntermediateVolBlock_MT/Error : " + er.getMessage();
			if(hRemoteSMS!=null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		}
		return;
	}


	/**
	 * Writes document images and volume block headers to volume block files held at remote sites,
	 * through a CSMSRqstr connection to the remote SMS.
	 */
	/**
	  * Adds a document (image file) to a volume block stored at a remote site.
	  * The contents of the local file are written through the remote SMS after the
	  * recovery info area, and the recovery info is written at the document offset.
	  * <br>
	  * @param	VolumeId		-	Volume Id, to which the volume block belongs
	  * @param	HomeSite		-	Id of the site, to which the volume block belongs
	  * @param	VolBlockId		-	Volume Block Id, to which the document is to be added
	  * @param	VolBlockPath	-	Path of the volume block, to which the document is to be added
	  * @param	DocInfo			-	Recovery info data structure of the document
	  * @param	DocDBInfo		-	Document info data structure
	  * @param	FileName		-	Name of the file containing image, to be added to the volume block
	  * @param	DocOffset		-	Document offset within the volume block, at which data will be stored.
	  * @param  HomeAdd			-   Address of the remote site at which volume block is stored.
	  * @param  HomePort		-	Port of the remote SMS
	  * @param	Version			-	Version of the volume block
	  */
	protected void ISAddDoc1_MT(	short VolumeId,
									short HomeSite,
									int VolBlockId,
									String VolBlockPath,
									JPISRecoverDoc DocInfo,
									JPDBRecoverDocData DocDBInfo,
									String  FileName,
									int DocOffset,
						            String HomeAdd,
									short  HomePort,
                                    String Version	)	throws JPISException
	{
		CSMSRqstr hRemoteSMS = null;
		String message = null;
		JPDBString ImgFileName = new JPDBString();

		try
		{
 			// build image file name
			if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, HomeSite, (short)0, (short)0, Version, ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISAddDoc1_MT", "Conversion failed while building Image File name", false, null);
				message = "ISAddDoc1_MT : Conversion failed while building Image File name";
				throw new JPISException(-6001, message);
			}

            // Build SMS file path
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);

			if(Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISAddDoc1_MT", "Invalid SMS label length", false, null);
				message = "ISAddDoc1_MT : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}

			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			int lWriteOffset = DocOffset;
			int	lDocSize = DocInfo.m_nDocSize;
			// The converted recovery info must be exactly this many bytes, because the document
			// data is written this far past DocOffset.
			int	lRecoverSize = 965;
			byte recData[];

			try
			{
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo, DocDBInfo);
				if (Array.getLength(recData) != lRecoverSize)
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISAddDoc1_MT", "Recovery info data not build properly", false, null);
					message = "ISAddDoc1_MT : Recovery info data not build properly";
					throw new JPISException(-6001, message);
				}
			}
			catch(IOException ISExcep)
			{
				CPISGeneral.ErrorLog_MT(3, -6012, "ISAddDoc1_MT", "Exception occured while building recovery info data " + ISExcep.getMessage(), false, null, ISExcep);
				message = "ISAddDoc1_MT : Exception occured while building recovery info data " + ISExcep.getMessage();
				throw new JPISException(-6012, message);
			}
			catch(NullPointerException e)
			{
				CPISGeneral.ErrorLog_MT(3, -6020, "ISAddDoc1_MT", "Null values while parsing recovery info", false, null, e);
				message = "ISAddDoc1_MT : Null values while parsing recovery info";
				throw new JPISException(-6020, message);
			}

			// open local file & return handle to it
			File hFile = new File(FileName);
			// open the file using File InputStream
			FileInputStream freadStream;

			try
			{
				freadStream = new FileInputStream(hFile);
			}
			catch(FileNotFoundException ISExcep)
			{
				CPISGeneral.ErrorLog_MT(4, -7000, "ISAddDoc1_MT", "File not found " + FileName + " " + ISExcep.getMessage(), false, null, ISExcep);
				message = "ISAddDoc1_MT : File not found " + FileName + " " + ISExcep.getMessage();
				throw new JPISException(-7000, message);
			}

			// The number of bytes written is taken from DocInfo.m_nDocSize, not from the file, so
			// the two must match. If the size is 0, no data is written and only the recovery info
			// is.
			if(lDocSize != hFile.length())
			{
				CPISGeneral.ErrorLog_MT(4, -7000, "ISAddDoc1_MT", "Size of File to be added has been changed during operation " + FileName, false, null);
				// close local file, now
				freadStream.close();

				message = "ISAddDoc1_MT : Size of File to be added has been changed during operation " + FileName;
				throw new JPISException(-7000, message);
			}

			// initialize SMSFileStruct structure
			CSMSFileStruct SMSFile = new CSMSFileStruct();
			// The same file structure is used for every write; only m_nOffset and m_nSize change
			// between calls.
			SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);

			hRemoteSMS = new CSMSRqstr();
			// The connection is opened only after the local checks pass, so errors before this
			// point have no remote connection to close.
			ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort, false, null);

			int SMSStat;

			// document data starts after the recovery info
			lWriteOffset += lRecoverSize;

		  	// Data is sent in chunks of 634880 bytes, then one shorter write for the rest. For
		  	// example, with DocOffset 1000 and a size of 1,500,000, the chunks go to offsets 1965
		  	// and 636845, and the last 230,240 bytes go to 1,271,725.
		  	while(lDocSize >= 634880)
			{
				try
				{
					byte[] inData = new byte[634880];

					// A short read is treated as a failure. The chunk is never written partly.
					int lStat = readDataFromFile(freadStream, inData);
					if(lStat != 634880)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(4, -7000, "ISAddDoc1_MT", "Unable to read data from the File " + FileName, false, null);
						// close local file, now
						freadStream.close();

						message = "ISAddDoc1_MT : Unable to read data from the File " + FileName;
						throw new JPISException(-7000, message);
					}

					// update file size and offset
					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = 634880;

					SMSStat = hRemoteSMS.WriteFile(SMSFile, inData);
					if(SMSStat != 0)
					{
						// The SMS error text is read before disconnecting, while the handle still
						// holds it.
						String mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(1, SMSStat, "ISAddDoc1_MT/WriteFile", mess, false, null);
						// close local file, now
						freadStream.close();

						message = "ISAddDoc1_MT : " + mess;
						throw new JPISException(SMSStat, message);
					}

					// advance the write offset
					lWriteOffset += 634880;

					// decrement the size
					lDocSize -= 634880;
				}
				catch(IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(4, -6012, "ISAddDoc1_MT", "Exception occured while reading from the file " + FileName + " " + ISExcep.getMessage(), false, null, ISExcep);
					message = "ISAddDoc1_MT : Exception occured while reading from the file " + FileName + " " + ISExcep.getMessage();
					throw new JPISException(-6012, message);
				}
		   	} // while

			// write the remaining data, if any
			if ((lDocSize > 0) && (lDocSize < 634880))
			{
				// The buffer is sized to the remainder, so readDataFromFile must fill it exactly.
				byte[] inData = new byte[lDocSize];

				try
				{
					int lStat = readDataFromFile(freadStream, inData);
					if(lStat != lDocSize)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(4, -7000, "ISAddDoc1_MT", "Unable to read data from the File " + FileName, false, null);
						// close local file, now
						freadStream.close();

						message = "ISAddDoc1_MT : Unable to read data from the File " + FileName;
						throw new JPISException(-7000, message);
					}

					// update file size and offset
					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = lDocSize;

					SMSStat = hRemoteSMS.WriteFile(SMSFile, inData);
					if(SMSStat != 0)
					{
						String mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(1, SMSStat, "ISAddDoc1_MT/WriteFile", mess, false, null);
						// close local file, now
						freadStream.close();

						message = "ISAddDoc1_MT : " + mess;
						throw new JPISException(SMSStat, message);
					}
				}
				catch(IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(4, -6012, "ISAddDoc1_MT", "Exception occured while reading from the file " + FileName + " " + ISExcep.getMessage(), false, null, ISExcep);
					message = "ISAddDoc1_MT : Exception occured while reading from the file " + FileName + " " + ISExcep.getMessage();
					throw new JPISException(-6012, message);
				}
			}

			// before closing the connection, write the recovery info into the vol block

			// update file size and offset
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = lRecoverSize;

			// The recovery info is written only after all document data has been written, so any
			// failed read or write throws before it. It goes at DocOffset itself, in the 965 bytes
			// kept free ahead of the data.
			SMSStat = hRemoteSMS.WriteFile(SMSFile, recData);
			if(SMSStat != 0)
			{
				String mess = new String(hRemoteSMS.m_errStr);
				mess = mess + " " + SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				CPISGeneral.ErrorLog_MT(1, SMSStat, "ISAddDoc1_MT/WriteFile", mess, false, null);
				// close local file, now
				freadStream.close();

				message = "ISAddDoc1_MT/WriteFile : " + mess;
				throw new JPISException(SMSStat, message);
			}

			// disconnect from the SMS
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

			// close local file, now
			try
			{
				freadStream.close();
			}
			catch(IOException ISExcep)
			{
				CPISGeneral.ErrorLog_MT(4, -6012, "ISAddDoc1_MT", "Exception occured while closing the file " + FileName + " " + ISExcep.getMessage(), false, null, ISExcep);
				message = "ISAddDoc1_MT : Exception occured while closing the file " + FileName + " " + ISExcep.getMessage();
				throw new JPISException(-6012, message);
			}
		}
		catch(Exception e)
		{
  			// Every exception from the try block ends here, including the JPISException thrown
  			// above, so it is rethrown with code -1000 and the message prefixed with
  			// "ISAddDoc1_MT/Exception : ".
  			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "ISAddDoc1_MT/Exception", e.getMessage(), false, null, e);
			message = "ISAddDoc1_MT/Exception : " + e.getMessage();
			// just close the remote sms connection
			if(hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

  			throw new JPISException(JtsCode, message);
  		}
		catch(Error er)
		{
  			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "ISAddDoc1_MT/Error", er.getMessage(), false, null, er);
			message = "ISAddDoc1_MT/Error : " + er.getMessage();
			// just close the remote sms connection
			if(hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

  			throw new JPISException(JtsCode, message);
  		}
	}

	/**
	  * Writes the header of an intermediate volume block at a remote site, built from the
	  * volume block recovery info. For version "2.0" no header is written.
	  * <br>
	  * @param	VolumeId			-	(input) Volume Id, to which the volume block belongs
	  * @param	RepSite				-	(input) Id of the site, used to build the image file name
	  * @param	RemoteVolBlockInfo	-	(input) Recovery info of the volume block
	  * @param	hRemoteSMS			-	(input) Connected remote SMS handle, or null to connect here
	  * @param	RemoteSiteAdd		-	(input) Address of the remote site, used when hRemoteSMS is null
	  * @param  PortId				-	(input) Port of the remote SMS
	  * @param	VolBlockId			-	(input) Volume Block Id
	  * @param	Version				-	(input) Version of the volume block
	  * @param	RepLogFlag			-	(input) Replication Log enable/disable Flag
	  * @param	repLogFile			-	(input) Replication Log File
	  */
	public static void ISCreateIntermediateVolBlock1_MT(	short  VolumeId,
										short RepSite,
										JPISRecoverVolBlock RemoteVolBlockInfo,
										CSMSRqstr hRemoteSMS,
										String RemoteSiteAdd,
										short PortId,
										int VolBlockId,
										String Version,
										boolean RepLogFlag,
										RandomAccessFile repLogFile	)	throws JPISException
	{
		CSMSRqstr LhRemoteSMS = null;
		String message = null;
		// This is set only when the connection was opened here. A handle passed in by the caller
		// is not disconnected on the normal and checked error paths.
		boolean SMSCloseConFlag = false;

		try
		{
			if((PortId < 0) || (PortId > 65535))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateIntermediateVolBlock1_MT", "Invalid PortId specified for SMS.", RepLogFlag, repLogFile);
				message = "Invalid PortId : " + PortId + " specified for SMS.";
				throw new JPISException(-6001, message);
			}
			else
			{
				// Either a connected handle or an address to connect to is required.
				if((hRemoteSMS == null) && (RemoteSiteAdd == null))
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateIntermediateVolBlock1_MT", "Invalid Socket Handle or Connection parameters to connect to SMS.", RepLogFlag, repLogFile);
					message = "Invalid Socket Handle or Connection parameters to connect to SMS.";
					throw new JPISException(-6001, message);
				}
				else
				{
					if(hRemoteSMS == null) 
					{
						try
						{
							LhRemoteSMS = new CSMSRqstr(); 
							ISConnectToRemoteSMS_MT(LhRemoteSMS, RemoteSiteAdd, PortId, RepLogFlag, repLogFile);
							SMSCloseConFlag = true;
						}
						catch(JPISException SMSExcep)
						{
							// This stays null, so the outer catch does not try to disconnect a
							// connection that never opened.
							LhRemoteSMS = null;
							int SMSCode = SMSExcep.m_nError;
							CPISGeneral.ErrorLog_MT(1, SMSCode, "ISCreateIntermediateVolBlock1_MT", SMSExcep.m_strMsg, RepLogFlag, repLogFile, SMSExcep);
                            message = SMSExcep.m_strMsg;
			                throw new JPISException(SMSCode, message);
            			}
					}
        			else
						LhRemoteSMS = hRemoteSMS; 
       			}
    		}

			// build the image file name and the SMS file path of the volume block
			JPDBString ImgFileName = new JPDBString();
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, RepSite, (short)0, (short)0, Version, ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateIntermediateVolBlock1_MT", "Conversion failed while building Image File name", RepLogFlag, repLogFile);
				message = "Conversion failed while building Image File name";
				if(SMSCloseConFlag)
					ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);
				throw new JPISException(-6001, message);
			}

			// The path comes from the default volume path in the recovery info, not from a
			// parameter.
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath);
			if(Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateIntermediateVolBlock1_MT", "Invalid SMS label length", RepLogFlag, repLogFile);
				message = "Invalid SMS label length";
				if(SMSCloseConFlag)
					ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);

				throw new JPISException(-6001, message);
			}

			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			short VolBlockHeader;

			// The expected header length depends on the version: "3.0" gives 112 bytes, "3.5" and
			// "4.0" give 433, and any other version gives 0. Version must not be null, or trim
			// throws and the call fails with code -1000.
			if(Version.trim().equals("3.0"))
        		VolBlockHeader = 112;
			else if((Version.trim().equals("3.5")) || (Version.trim().equals("4.0")))
        		VolBlockHeader = 433;
			else
        		VolBlockHeader = 0;

       		// Version "2.0" writes no header; the method then only checks the connection, the
       		// image file name and the SMS path.
       		if(!(Version.trim().equals("2.0")))
       		{
        		byte[] inData;
    
        		try
        		{
                    		inData = CPISGeneral.ConvertVolBlockInfoToByteArray(RemoteVolBlockInfo, Version);
                    		// The converted header must have exactly the length picked above,
                    		// since the write size is set to VolBlockHeader.
                    		if (Array.getLength(inData) != VolBlockHeader)
                    		{
                            CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateIntermediateVolBlock1_MT", "Recovery info data not build properly", RepLogFlag, repLogFile);
                            message = "Recovery info data not build properly";
                            if(SMSCloseConFlag)
                                ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);

							throw new JPISException(-6001, message);
						}
        		}
        		catch(IOException ISExcep)
        		{
                    		CPISGeneral.ErrorLog_MT(3, -6012, "ISCreateIntermediateVolBlock1_MT", "Exception occured while building recovery info data " + ISExcep.getMessage(), RepLogFlag, repLogFile, ISExcep);
                    		message = "Exception occured while building recovery info data " + ISExcep.getMessage();
                    		if(SMSCloseConFlag)
                            	ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);

                    	throw new JPISException(-6012, message);
        		}

       			// write the volume block header through the SMS
        		CSMSFileStruct SMSImgFile = new CSMSFileStruct();
        		// The header is written at offset 0 of the volume block file.
        		SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 65536, 0, VolBlockHeader);

        		int SMSStat = LhRemoteSMS.WriteFile(SMSImgFile, inData);

        		if(SMSStat != 0)
        		{
					switch(SMSStat)
					{
						// file does not exist yet: retry with a create open mode
						case 80		:
						{
							// The retry keeps the same offset, size and data; only the open mode
							// changes. A second failure is thrown with the SMS code.
							SMSImgFile.m_nOpenMode = 196609;
							SMSStat = LhRemoteSMS.WriteFile(SMSImgFile, inData);

							if(SMSStat != 0)
							{
    								String mess = new String(LhRemoteSMS.m_errStr);
                                	CPISGeneral.ErrorLog_MT(1, SMSStat, "ISCreateIntermediateVolBlock1_MT/WriteFile", mess, RepLogFlag, repLogFile);
 								if(SMSCloseConFlag)
	    							ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);

                                message = mess;
    							throw new JPISException(SMSStat, message);
                       		}
                       	}
                       	break;

                       	default :
                       	{
                            	String mess = new String(LhRemoteSMS.m_errStr);

                            	CPISGeneral.ErrorLog_MT(1, SMSStat, "ISCreateIntermediateVolBlock1_MT/WriteFile", mess, RepLogFlag, repLogFile);
 						 	if(SMSCloseConFlag)
		 					   	ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);

                            	message = mess;
                            	throw new JPISException(SMSStat, message);
                      	}
					}
				}

				if(SMSCloseConFlag)
					ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);
            }

            return;
		}
		catch(Exception e)
		{
  			// As in ISAddDoc1_MT, every exception from the try block, including JPISException, is
  			// rethrown with code -1000. Logging here ignores RepLogFlag and repLogFile.
  			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "ISCreateIntermediateVolBlock1_MT/Exception", e.getMessage(), false, null, e);
			message = "ISCreateIntermediateVolBlock1_MT/Exception : " + e.getMessage();
			// just close the remote sms connection
			if(LhRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, false, null);

  			throw new JPISException(JtsCode, message);
  		}
		catch(Error er)
		{
  			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "ISCreateIntermediateVolBlock1_MT/Error", er.getMessage(), false, null, er);
			message = "ISCreateIntermediateVolBlock1_MT/Error : " + er.getMessage();
			// just close the remote sms connection
			if(LhRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, false, null);

  			throw new JPISException(JtsCode, message);
  		}
	}



	/**
	 * Writes one document and its recovery header to the remote SMS. With the per-document flag
	 * off, both go into the shared volume block image file: the header at DocOffset and the
	 * document right after it. With the flag on, each goes into its own file at offset 0. The
	 * document is written before the header.
	 */
	protected static void ISAddDocFromBuffer1_MT( short	VolumeId,
											   short	HomeSite,
											   int	VolBlockId,
											   String	VolBlockPath,
											   JPISRecoverDoc  DocInfo,
											   JPDBRecoverDocData DocDBInfo,
											   byte[]	Buf,
											   int	DocOffset,
											   String HomeAdd,
											   short HomePort,   
	                                           String Version,
	                                           JPDBString oneDocumentPerPNFileFlag)
		throws JPISException 
	{
		int Stat = 0;
		CSMSRqstr   hRemoteSMS = null;
		String message = null;
		
		int lWriteOffset;
		int lDocSize;
		int lRecoverSize;
		
		try
		{	
			JPDBString	ImgFileName = new JPDBString();
			String sFileName = null;
			
			// The image file name is built from the volume, block and home site, and later
			// appended to the directory part of VolBlockPath. A false return ends the call with
			// -6001.
			if ( ! CPISGeneral.BuildImageFileName( VolumeId, VolBlockId, HomeSite, (short)0, (short)0, Version, ImgFileName ) )
			{
				CPISGeneral.ErrorLog_MT( 3, 
										-6001, 
										"ISAddDocFromBuffer1_MT", 
										"Conversion failed while building Image File name",
										false , null);
				message = "ISAddDocFromBuffer1_MT : Conversion failed while building Image File name";
				throw( new JPISException( -6001, message ) );
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			// ProcessSMSPath splits VolBlockPath into the SMS label and the file path. Any nonzero
			// status is reported as an invalid label length.
			Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath );

			if ( Stat != 0 ) 
			{
				CPISGeneral.ErrorLog_MT( 3, 
										-6001, 
										"ISAddDocFromBuffer1_MT", 
										"Invalid SMS label length",
										false , null);
				message = "ISAddDocFromBuffer1_MT : Invalid SMS label length";
				throw( new JPISException( -6001, message ) );
			}
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			lWriteOffset = DocOffset;
			lDocSize = DocInfo.m_nDocSize;

			// size of the recovery header stored in front of the document data
			lRecoverSize = 965;
							
			byte[]	recData = null;
						
			try
			{
				// The header bytes must be exactly lRecoverSize long. The offset arithmetic below
				// reserves exactly that many bytes in front of the document, so a longer header
				// would overwrite document bytes.
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray( DocInfo, DocDBInfo );
				
				if( Array.getLength( recData ) != lRecoverSize )
				{
					CPISGeneral.ErrorLog_MT( 3, 
											-6001, 
											"ISAddDocFromBuffer1_MT", 
											"Recovery info data not build properly",
											false , null);
					message = "ISAddDocFromBuffer1_MT : Recovery info data not build properly";
					throw( new JPISException( -6001, message ) );	
				}
			} 
			catch ( IOException ISExcep )
			{
				CPISGeneral.ErrorLog_MT( 3, 
										-6012, 
										"ISAddDocFromBuffer1_MT", 
										"Exception occured while building recovery info data "+ISExcep.getMessage(),
										false , null, ISExcep);
				message = "ISAddDocFromBuffer1_MT : Exception occured while building recovery info data " + ISExcep.getMessage();
				throw( new JPISException( -6012, message ) );		
				
			}
			catch (NullPointerException e) 
			{
				CPISGeneral.ErrorLog_MT( 3, 
										-6020, 
										"ISAddDocFromBuffer1_MT", 
										"Null values while parsing recovery info",
										false , null, e);
				message = "ISAddDocFromBuffer1_MT : Null values while parsing recovery info";
				throw( new JPISException( -6020, message ) );		
			}

							
			// If the document data has been changed during the operation
			// then the Error.
			if( lDocSize != Array.getLength( Buf ) )
			{
				CPISGeneral.ErrorLog_MT( 4, 
										-7000, 
										"ISAddDocFromBuffer1_MT", 
										"Size of Buffer to be added has been changed during operation",
										false , null);
				message = "ISAddDocFromBuffer1_MT : Size of Buffer to be added has been changed during operation";
				throw( new JPISException( -7000, message ) );
			}


			CSMSFileStruct SMSFile = new CSMSFileStruct();				

			SMSFile.m_nSize = lDocSize;
			
			// Only "Y", in any case, selects one file per document. Any other value, including an
			// empty one, uses the shared block file.
			boolean oneDocPerPNFile = oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y");
			
			if( oneDocPerPNFile )
			{
				// Document file name is the image path plus "_<docIndex>_d". For example, path
				// ".../IMG01" and index 7 give ".../IMG01_7_d".
				sFileName = new StringBuffer(SMSFilePath.value).append("_").append(DocInfo.m_nDocIndex).append("_d").toString();
				SMSFile.SetFileAttributes( sFileName, SMSLabel.value, 65536 );
				SMSFile.m_nOffset = 0;
			}
			else
			{
				// In the shared file the document starts after its header. For example, DocOffset
				// 1000 puts the header at 1000..1964 and the document at 1965.
				SMSFile.SetFileAttributes( SMSFilePath.value, SMSLabel.value, 196610 );
				lWriteOffset += lRecoverSize;
				SMSFile.m_nOffset = lWriteOffset;
			}
		//connectToRemoteSMS
			hRemoteSMS = new CSMSRqstr();
			
			ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort, false, null );
			
			// If this write fails, the header is never written and the connection is closed before
			// the exception is thrown.
			Stat = hRemoteSMS.WriteFile( SMSFile, Buf );
			if ( Stat != 0 )
			{
				String mess = new String( hRemoteSMS.m_errStr );
				mess = mess + " " + SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);				
				CPISGeneral.ErrorLog_MT( 1, 
										Stat, 
										"ISAddDocFromBuffer1_MT/WriteFile", 
										mess,
										false , null);
				mess = "ISAddDocFromBuffer1_MT : " + mess;
				throw( new JPISException( Stat, mess ) );
			}

            // The header gets its own file, named without the "_d" suffix, for example
            // ".../IMG01_7". It is written at offset 0 with the fixed header size.
            if( oneDocPerPNFile )
			{
				sFileName = new StringBuilder(SMSFilePath.value).append("_").append(DocInfo.m_nDocIndex).toString();
				SMSFile.m_nOffset = 0;
				SMSFile.m_nSize = lRecoverSize;
				SMSFile.m_sFileName = sFileName;
			}
			else
			{
				// The header goes back to the original DocOffset, into the gap reserved in front
				// of the document.
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = lRecoverSize;
			}
			
			Stat = hRemoteSMS.WriteFile( SMSFile, recData );
			
			if ( Stat != 0 )
			{
				String mess = new String( hRemoteSMS.m_errStr );
				mess = mess + " " + SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);								
				CPISGeneral.ErrorLog_MT( 1, 
										Stat, 
										"ISAddDocFromBuffer1_MT/WriteFile", 
										mess,
										false , null);
				mess = "ISAddDocFromBuffer1_MT : " + mess;
				throw( new JPISException( Stat, mess ) );
			}

			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);												
			return;
			
		} catch ( Exception e ) {
			  int JtsCode = -1000;
			  CPISGeneral.ErrorLog_MT( -1000, 
									  JtsCode, 
									  "ISAddDocFromBuffer1_MT/Exception", 
									  e.getMessage(),
									  false , null,e);
			  message = "ISAddDocFromBuffer1_MT/Exception : " + e.getMessage();
			  if ( hRemoteSMS != null ) 
			  {
				  ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);												  
			  }
			  throw( new JPISException( JtsCode, message ) );
			  
		  } catch ( Error er ) {
			  int JtsCode = -1000;
			  CPISGeneral.ErrorLog_MT( -1000, 
									  JtsCode, 
									  "ISAddDocFromBuffer1_MT/Error", 
									  er.getMessage(),
									  false , null,er);
			  message = "ISAddDocFromBuffer1_MT/Error : " + er.getMessage();
			  if ( hRemoteSMS != null ) 
			  {
				  ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);												
			  }
			  throw( new JPISException( JtsCode, message ) );
			  
		  }	 
	}
	
	/**
	 * Same as the other overload, but an SMSType above 1 hands the document to the CPISClient for
	 * that type instead of writing through CSMSRqstr. In that case no SMS connection is opened and
	 * the per-document flag is not consulted.
	 */
	protected static void ISAddDocFromBuffer1_MT( short	VolumeId,
	                                               short	HomeSite,
	                                               int	VolBlockId,
	                                               String	VolBlockPath,
	                                               JPISRecoverDoc  DocInfo,
	                                               JPDBRecoverDocData DocDBInfo,
	                                               byte[]	Buf,
	                                               int	DocOffset,
	                                               String HomeAdd,
	                                               short HomePort,   
	                                               String Version,
	                                               String cabinetName,
	                                               short SMSType,
	                                               JtsImgSrvr JtsIsrvr,
	                                               JPDBString oneDocumentPerPNFileFlag)
	        throws JPISException 
	{
	    int Stat = 0;
	    CSMSRqstr   hRemoteSMS = null;
	    String message = null;
	    
	    int lWriteOffset;
	    int lDocSize;
	    int lRecoverSize;
	    
	    long time1 = 0, time2 = 0, time3 = 0, time4 = 0, time5 = 0, time6 = 0, time7 = 0, time8 = 0, endtime = 0;
	    
	    try
	    {	
	        JPDBString	ImgFileName = new JPDBString();
	        String sFileName = null;
	        
	        if ( ! CPISGeneral.BuildImageFileName( VolumeId, VolBlockId, HomeSite, (short)0, (short)0, Version, ImgFileName ) )
	        {
	            CPISGeneral.ErrorLog_MT( 3, 
	                    -6001, 
	                    "ISAddDocFromBuffer1_MT", 
	                    "Conversion failed while building Image File name",
	                    false , null);
	            message = "ISAddDocFromBuffer1_MT : Conversion failed while building Image File name";
	            throw( new JPISException( -6001, message ) );
	        }
	        
	        JPDBString SMSLabel = new JPDBString();
	        JPDBString SMSFilePath = new JPDBString();
	        
	        Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath );
	        
	        if ( Stat != 0 ) 
	        {
	            CPISGeneral.ErrorLog_MT( 3, 
	                    -6001, 
	                    "ISAddDocFromBuffer1_MT", 
	                    "Invalid SMS label length",
	                    false , null);
	            message = "ISAddDocFromBuffer1_MT : Invalid SMS label length";
	            throw( new JPISException( -6001, message ) );
	        }
	        // The image file name is appended to the directory part of the SMS path to give the
	        // full block file path.
	        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
	        
	        lWriteOffset = DocOffset;
	        lDocSize = DocInfo.m_nDocSize;
	        
	        // size of the recovery header stored in front of the document data
	        lRecoverSize = 965;
	        
	        byte[]	recData = null;
	        
	        try
	        {
	            recData = CPISGeneral.ConvertRecoveryInfoToByteArray( DocInfo, DocDBInfo );
	            
	            if( Array.getLength( recData ) != lRecoverSize )
	            {
	                CPISGeneral.ErrorLog_MT( 3, 
	                        -6001, 
	                        "ISAddDocFromBuffer1_MT", 
	                        "Recovery info data not build properly",
	                        false , null);
	                message = "ISAddDocFromBuffer1_MT : Recovery info data not build properly";
	                throw( new JPISException( -6001, message ) );	
	            }
	        } 
	        catch ( IOException ISExcep )
	        {
	            CPISGeneral.ErrorLog_MT( 3, 
	                    -6012, 
	                    "ISAddDocFromBuffer1_MT", 
	                    "Exception occured while building recovery info data "+ISExcep.getMessage(),
	                    false , null, ISExcep);
	            message = "ISAddDocFromBuffer1_MT : Exception occured while building recovery info data " + ISExcep.getMessage();
	            throw( new JPISException( -6012, message ) );		
	            
	        }
	        catch (NullPointerException e) 
	        {
	            CPISGeneral.ErrorLog_MT( 3, 
	                    -6020, 
	                    "ISAddDocFromBuffer1_MT", 
	                    "Null values while parsing recovery info",
	                    false , null, e);
	            message = "ISAddDocFromBuffer1_MT : Null values while parsing recovery info";
	            throw( new JPISException( -6020, message ) );		
	        }
	        
	        
	        // If the document data has been changed during the operation
	        // then the Error.
	        if( lDocSize != Array.getLength( Buf ) )
	        {
	            CPISGeneral.ErrorLog_MT( 4, 
	                    -7000, 
	                    "ISAddDocFromBuffer1_MT", 
	                    "Size of Buffer to be added has been changed during operation",
	                    false , null);
	            message = "ISAddDocFromBuffer1_MT : Size of Buffer to be added has been changed during operation";
	            throw( new JPISException( -7000, message ) );
	        }
	        
            // Here lWriteOffset still equals DocOffset, because it is only advanced in the
            // CSMSRqstr branch further down.
            if(SMSType > 1) {
                CPISClient cpisClient = CPISClient.get(SMSType);
                
                // Header and image names encode the lowercase cabinet name, the block path and the
                // byte offset. For example, cabinet "Main", path "p", DocOffset 1000 and header
                // size 965 give "main_p_1000" for the header and "main_p_1965" for the image. A
                // null cabinetName fails here with a NullPointerException, which is reported as
                // -1000.
                String strDestDocHeaderFileName =new StringBuilder(cabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").append(lWriteOffset).toString();
                String strDestDocImageFileName =  new StringBuilder(cabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").append(lWriteOffset + lRecoverSize).toString(); 
                String sSMSLabel = SMSLabel.value;
                cpisClient.addDocument(Buf, HomeSite, recData, strDestDocImageFileName, strDestDocHeaderFileName, sSMSLabel, cabinetName, JtsIsrvr, VolumeId, VolBlockId, lDocSize, -1);
                // Returns without touching hRemoteSMS, so no disconnect is needed on this path.
                return;
            }
	        
	        CSMSFileStruct SMSFile = new CSMSFileStruct();				
	        
	        SMSFile.m_nSize = lDocSize;
	        
            // Only "Y", in any case, selects one file per document. Any other value writes into
            // the shared block file.
            boolean oneDocPerPNFile = oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y");
            
            if( oneDocPerPNFile )
            {
                sFileName = new StringBuilder(SMSFilePath.value).append("_").append(DocInfo.m_nDocIndex).append("_d").toString();
                SMSFile.SetFileAttributes( sFileName, SMSLabel.value, 65536 );
                SMSFile.m_nOffset = 0;
            }
            else
            {
                SMSFile.SetFileAttributes( SMSFilePath.value, SMSLabel.value, 196610 );
                // The document goes after the space reserved for its header at DocOffset.
                lWriteOffset += lRecoverSize;
                SMSFile.m_nOffset = lWriteOffset;
            }
	        
	        //connectToRemoteSMS
	        hRemoteSMS = new CSMSRqstr();
	        
	        ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort, false, null );
	        
	        // The document is written first. If this write fails, no header is written.
	        Stat = hRemoteSMS.WriteFile( SMSFile, Buf );
	        if ( Stat != 0 )
	        {
	            String mess = new String( hRemoteSMS.m_errStr );
	            mess = mess + " " + SMSFile.m_sFileName;
	            ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);				
	            CPISGeneral.ErrorLog_MT( 1, 
	                    Stat, 
	                    "ISAddDocFromBuffer1_MT/WriteFile", 
	                    mess,
	                    false , null);
	            mess = "ISAddDocFromBuffer1_MT : " + mess;
	            throw( new JPISException( Stat, mess ) );
	        }
	        
            // The per-document header file uses the same name as the document file without the
            // "_d" suffix, at offset 0.
            if( oneDocPerPNFile )
            {
                sFileName = new StringBuilder(SMSFilePath.value).append("_").append(DocInfo.m_nDocIndex).toString();
                SMSFile.m_nOffset = 0;
                SMSFile.m_nSize = lRecoverSize;
                SMSFile.m_sFileName = sFileName;
            }
            else
            {
                // Fills the header gap left at DocOffset in front of the document written above.
                SMSFile.m_nOffset = DocOffset;
                SMSFile.m_nSize = lRecoverSize;
            }
	        
	        Stat = hRemoteSMS.WriteFile( SMSFile, recData );
	        
	        if ( Stat != 0 )
	        {
	            String mess = new String( hRemoteSMS.m_errStr );
	            mess = mess + " " + SMSFile.m_sFileName;
	            ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);								
	            CPISGeneral.ErrorLog_MT( 1, 
	                    Stat, 
	                    "ISAddDocFromBuffer1_MT/WriteFile", 
	                    mess,
	                    false , null);
	            mess = "ISAddDocFromBuffer1_MT : " + mess;
	            throw( new JPISException( Stat, mess ) );
	        }
	        
	        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);												
	        return;
	    } catch ( Exception e ) {
	        int JtsCode = -1000;
	        CPISGeneral.ErrorLog_MT( -1000, 
	                JtsCode, 
	                "ISAddDocFromBuffer1_MT/Exception", 
	                e.getMessage(),
	                false , null,e);
	        message = "ISAddDocFromBuffer1_MT/Exception : " + e.getMessage();
	        if ( hRemoteSMS != null ) 
	        {
	            ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);												  
	        }
	        throw( new JPISException( JtsCode, message ) );
	        
	    } catch ( Error er ) {
	        int JtsCode = -1000;
	        CPISGeneral.ErrorLog_MT( -1000, 
	                JtsCode, 
	                "ISAddDocFromBuffer1_MT/Error", 
	                er.getMessage(),
	                false , null,er);
	        message = "ISAddDocFromBuffer1_MT/Error : " + er.getMessage();
	        if ( hRemoteSMS != null ) 
	        {
	            ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);												
	        }
	        throw( new JPISException( JtsCode, message ) );
	        
	    }	 
	}


	/**
	 * Interface layer between the ImageServer module and the
	 * SMS module
	 */
	/**
	 * Fetches one page of a document from the SMS holding its volume block and writes it into Buf.
	 * Every failure reaches the caller as a JPISException, and the SMS connection is released on
	 * each path after it is opened.
	 */
	protected static void ISGetPage_MT(JPISIsIndex IsIndex, short SiteId, 
										String SiteAddress, short PortId,
										int VolBlockId, String VolBlockPath,
										int DocSize, int DocOffset, int PageNo, ByteArrayOutputStream  Buf,
										short OldVolumeId, short DiskId, String Version, JPDBString oneDocumentPerPNFileFlag, JPDBString oneFormat, JPDBString createdDate)
		throws JPISException
	{
		// These timestamps split the call into phases for the ISPACKTIMELOG line: name building,
		// path prep, connect, fetch and disconnect.
		long time1=0,time2=0,time3=0,time4=0,time5=0,time6=0,time7=0,time8=0,endtime=0;
		time1=System.currentTimeMillis();
		
		if (CImageServer.IsDebugLogEnabled)
			CImageServer.writeImageServerDebugLog("","ISGetPage_MT = After entering ISGetPage_MT:\r\n\t" + 
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + VolBlockId+ "</VolBlockId> " +
						"<SiteId>" + SiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
						"<PageNo>" + PageNo + "</PageNo>");
		
		String message = null;		// used for error messages from exceptions
		JPDBString ImgFileName = new JPDBString();	// used to build the image name
		CSMSRqstr handleToSMS = null;  	// used for making SMS connection handle and is needed
										// by the exception handler.So should be declared here.
		try
		{
			String CabinetName = JPISCabinetName.getCabinetName();
			
			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISPack/CPISIOInterface(FileName) = after calling JPISCabinetName.getCabinetName() is CabinetName :" + CabinetName);

			// A null oneFormat.value throws here, which the outer catch reports as code -1000.
			if(oneFormat.value.equals("Y"))
			{
					// In this mode the name is built from the document index, not VolBlockId, and
					// the boolean result is not checked.
					CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, IsIndex.m_nDocIndex, 
											SiteId, OldVolumeId, DiskId, Version, ImgFileName);
				
					//Append the 'CabinetName' along with offset which is the unique
					//Document Index for each document to the image filename.
					ImgFileName.value = CabinetName + '_' + ImgFileName.value + '_' + DocOffset;
			}
			else
			{
				if(CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, VolBlockId, 
											SiteId, OldVolumeId, DiskId, Version, ImgFileName)==false)
				{
					CPISGeneral.ErrorLog_MT(3,-6001,
							"ISGetPage_MT/BuildImageFileName",
							"Conversion failed while building Image File Name",
							false, null);
		
					//expand arguments and throw exception 
					message = "ISGetPage_MT/BuildImageFileName : "
							+ "Conversion failed while building Image File Name";
					throw new JPISException(-6001, message);
				}
			}

			JPDBString SMSLabel= new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			
			// A non-zero status means VolBlockPath could not be split into a label and a file
			// path.
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);

			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,
					"ISGetPage_MT/ProcessSMSPath","Invalid SMS label length",
					false, null);

				//expand arguments and throw exception 
				message = "ISGetPage_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			time2=System.currentTimeMillis();

			// The image name is appended directly to the SMS path, so the path must already end
			// with its separator.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			CSMSFileStruct SMSFile = new CSMSFileStruct();
			
			String strFileName = SMSFilePath.value;
			
			//If one file mode all documents one pagenumbers, the consecutive document index as 
			//pagenumber will be appended to the striped file incremental volume format.
			if(oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y"))
				strFileName = strFileName+"_"+IsIndex.m_nDocIndex+"_d";
				
			SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value,
						196610, oneFormat.value, createdDate.value);

			//assign the doc offset and doc size
			SMSFile.m_nOffset = DocOffset;
			// here document size is passed.
			SMSFile.m_nSize = DocSize;

			// This is assigned only here, so the catch blocks see null if failure happens before
			// this point and skip the disconnect.
			handleToSMS = new CSMSRqstr();
			
			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog("","ISGetPage_MT = Before ISConnectToRemoteSMS_MT:\r\n\t" + 
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + VolBlockId+ "</VolBlockId> " +
						"<SiteId>" + SiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
						"<PageNo>" + PageNo + "</PageNo>");
			time3=System.currentTimeMillis();
			ISConnectToRemoteSMS_MT(handleToSMS, SiteAddress, PortId, false, null);
			time4=System.currentTimeMillis();

			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog("","ISGetPage_MT = After ISConnectToRemoteSMS_MT and before FetchPage:\r\n\t" + 
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + VolBlockId+ "</VolBlockId> " +
						"<SiteId>" + SiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
						"<PageNo>" + PageNo + "</PageNo>");
			// This inner catch covers only OutOfMemoryError during the fetch. Any other throwable
			// goes to the outer handlers.
			try
			{
				// call to access SMS APIs
				int SMSStat = handleToSMS.FetchPage(SMSFile, (short)PageNo, (short)0, Buf);
				
				if (SMSStat != 0)
				{
					if (CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog("","ISGetPage_MT = FetchPage failed:\r\n\t" + 
								"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
								"<VolBlockId>" + VolBlockId+ "</VolBlockId> " +
								"<SiteId>" + SiteId + "</SiteId> " +
								"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
								"<PageNo>" + PageNo + "</PageNo> " +
								"<SMSStat>" + SMSStat + "</SMSStat>");
					
					//this just gives in error log the name of the file for which image could not be retrieved
					CPISGeneral.ErrorLog_MT(1, SMSStat, 
								"ISGetPage_MT/FetchPage",handleToSMS.m_errStr,
								false, null);

					message = "ISGetPage_MT/FetchPage : " + handleToSMS.m_errStr;

					// The primary connection is closed before any archive retry, and the retry
					// reopens the same handle.
					ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);

//if SMSStat is 2 (file not found), based on flag value ArchiveFlag, we read values for ArchiveSMSPort and ArchiveSMSIp from ini file
//and again try to read image from archive SMS.
			if(SMSStat==2)
				{		
					String archiveFlag="";
					String ArchiveSMSIp= "";
					String ArchiveSMSPort = "";

							// The global ArchiveFlag is checked first. The per-cabinet setting is
							// read only when the global flag is absent or not "true".
							archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
							if(archiveFlag!=null && "true".equalsIgnoreCase(archiveFlag))
							{
								//read ip and port form ini file
								ArchiveSMSIp = CImageServer.readIniForSMS("ArchiveSMSIp");
								ArchiveSMSPort = CImageServer.readIniForSMS("ArchiveSMSPort");

								// A missing or non-numeric ArchiveSMSPort makes Short.valueOf
								// throw. The outer catch then reports it as code -1000.
								ISConnectToRemoteSMS_MT(handleToSMS, ArchiveSMSIp, Short.valueOf(ArchiveSMSPort).shortValue(), false, null);

								// call to access SMS APIs
								SMSStat = handleToSMS.FetchPage(SMSFile, (short)PageNo, (short)0, Buf);

								if (SMSStat != 0)
								{
									if (CImageServer.IsDebugLogEnabled)
										CImageServer.writeImageServerDebugLog("","ISGetPage_MT = FetchPage failed:\r\n\t" + 
												"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
												"<VolBlockId>" + VolBlockId+ "</VolBlockId> " +
												"<SiteId>" + SiteId + "</SiteId> " +
												"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
												"<PageNo>" + PageNo + "</PageNo> " +
												"<SMSStat>" + SMSStat + "</SMSStat>");

									CPISGeneral.ErrorLog_MT(1, SMSStat, 
												"ISGetPage_MT/FetchPage",handleToSMS.m_errStr,
												false, null);

									message = "ISGetPage_MT/FetchPage : " + handleToSMS.m_errStr;

									ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);

									throw new JPISException(SMSStat, message);
								}
							}
							else if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag",CabinetName)))
							{
								//read ip and port form ini file for this cabinet
								ArchiveSMSIp = CImageServer.readIniForSMS("ArchiveSMSIp",CabinetName);
								ArchiveSMSPort = CImageServer.readIniForSMS("ArchiveSMSPort",CabinetName);

								// Unlike the global branch, this connect uses the six-argument
								// overload.
								ISConnectToRemoteSMS_MT(handleToSMS, ArchiveSMSIp, Short.valueOf(ArchiveSMSPort).shortValue(), false, null, true);

								// call to access SMS APIs
								SMSStat = handleToSMS.FetchPage(SMSFile, (short)PageNo, (short)0, Buf);

								if (SMSStat != 0)
								{
									if (CImageServer.IsDebugLogEnabled)
										CImageServer.writeImageServerDebugLog("","ISGetPage_MT = FetchPage failed:\r\n\t" + 
												"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
												"<VolBlockId>" + VolBlockId+ "</VolBlockId> " +
												"<SiteId>" + SiteId + "</SiteId> " +
												"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
												"<PageNo>" + PageNo + "</PageNo> " +
												"<SMSStat>" + SMSStat + "</SMSStat>");

									CPISGeneral.ErrorLog_MT(1, SMSStat, 
												"ISGetPage_MT/FetchPage",handleToSMS.m_errStr,
												false, null);

									message = "ISGetPage_MT/FetchPage : " + handleToSMS.m_errStr;

									ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);

									throw new JPISException(SMSStat, message);
								}
							}
				}

					// fail unless the page was read from the archive SMS
					if (SMSStat != 0)
						throw new JPISException(SMSStat, message);
				}
			}
			catch (OutOfMemoryError ISExcep)
			{
				if (CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog("","ISGetPage_MT = Exception in FetchPage:\r\n\t" + 
									"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
									"<VolBlockId>" + VolBlockId+ "</VolBlockId> " +
									"<SiteId>" + SiteId + "</SiteId> " +
									"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
									"<PageNo>" + PageNo + "</PageNo>");
				
				CPISGeneral.ErrorLog_MT(3,
							-6018,
							"ISGetPage_MT",
							"Not enough memory available while fetching page from SMS",
							false, null, ISExcep);

				//Disconnect from the SMS and release the acquired connection
				ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
				
				message = "ISGetPage_MT : " +
						"Not enough memory available while fetching page from SMS";
				// This exception is also caught by the outer Exception handler, so the caller sees
				// code -1000 rather than -6018.
				throw new JPISException(-6018, message);
			}
			
			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog("","ISGetPage_MT = After FetchPage:\r\n\t" + 
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + VolBlockId+ "</VolBlockId> " +
						"<SiteId>" + SiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
						"<PageNo>" + PageNo + "</PageNo>");
			time5=System.currentTimeMillis();
			// This disconnect runs only on success. Failure paths disconnect in their own branches
			// or in the catch blocks.
			ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
			endtime=System.currentTimeMillis();
			if(CImageServer.ISPACKTIMELOG)
			{
				// Each tab-separated figure is the milliseconds for one phase. For example, 1000,
				// 1005, 1010, 1050, 1300 and 1302 give 5, 5, 40, 250, 2 and a total of 302.
				String TimeMessage="Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+VolBlockId+" in ISGetPage_MT\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(endtime-time5)+"\tTotal Time :: "+(endtime-time1);
				CPISGeneral.ErrorLog_MT(0, 0, "ISGetPage_MT", TimeMessage, false, null);
			}
			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog("","ISGetPage_MT = Before returning from ISGetPage_MT:\r\n\t" + 
						"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> " +
						"<VolBlockId>" + VolBlockId+ "</VolBlockId> " +
						"<SiteId>" + SiteId + "</SiteId> " +
						"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> " +
						"<PageNo>" + PageNo + "</PageNo>");
			
		return;
		}//try
		catch (Exception e)
		{
			// Every exception thrown inside the try, including the JPISExceptions raised above,
			// ends here. The caller therefore always gets -1000 with the original message
			// appended.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,
								JtsCode, "ISGetPage_MT/Exception",
								e.getMessage(), false, null, e);
			
			//expand arguments and throw exception
			message = "ISGetPage_MT/Exception : " + e.getMessage();

			if (handleToSMS != null) // was allocated and filled 
			{
				ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,
								JtsCode, "ISGetPage_MT/Error",
								er.getMessage(), false, null, er);
			
			//expand arguments and throw exception
			message = "ISGetPage_MT/Error : " + er.getMessage();

			if (handleToSMS != null) // was allocated and filled 
			{
				ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		}

	}


	/**
	 * Implements the error, constant and open-mode interfaces so that their constants can be used here
	 * without qualification.
	 */
	// Fetches a single page image, either through a storage client into the local cache
	// or from a remote SMS server, and records timing and debug information along the way.
	protected static void ISGetPage_MT(JPISIsIndex IsIndex, short SiteId,
			String SiteAddress, short PortId, int VolBlockId,
			String VolBlockPath, int DocSize, int DocOffset, int PageNo,
			ByteArrayOutputStream Buf, short OldVolumeId, short DiskId,
			String Version, String CabinetName, short SMSType,
			JtsImgSrvr JtsIsrvr, JPDBString oneDocumentPerPNFileFlag,JPDBString oneFormat,JPDBString createdDate)	throws JPISException 
	{
		// A single page is fetched either into the local cache through a storage client (SMSType
		// greater than 1) or directly from a remote SMS server. These timestamps feed the optional
		// timing log; any that are never reached stay 0.
		long time1 = 0, time2 = 0, time3 = 0, time4 = 0, time5 = 0, time6 = 0, time7 = 0, time8 = 0, time9 = 0, time10 = 0, endtime = 0;
		time1 = System.currentTimeMillis();
		if (CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = After entering ISGetPage_MT:\r\n"
					+ "\t" + "<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"
					+ " " + "<VolBlockId>" + VolBlockId + "</VolBlockId>" + " "
					+ "<SiteId>" + SiteId + "</SiteId>" + " " + "<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
					+ " " + "<PageNo>" + PageNo + "</PageNo>");
		}
		String message = null;
		JPDBString ImgFileName = new JPDBString();
		CSMSRqstr handleToSMS = null;
		OutputStream stream = null;

		try {
			// 1. Build Image File Name
			if (oneFormat.value.equals("Y")) 
			{
				CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,IsIndex.m_nDocIndex, SiteId, OldVolumeId,DiskId, Version,ImgFileName);
				// With the one-format layout, the file name is made unique per document offset.
				// For example, cabinet "cab", built name "IMG" and offset 40 give "cab_IMG_40".
				ImgFileName.value  = CabinetName + "_" + ImgFileName.value + "_" + DocOffset;
			} 
			else 
			{
				// Without the one-format layout, the name is built from the volume block instead
				// of the document index, and a failed build is reported as -6001.
				if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,VolBlockId, SiteId, OldVolumeId,DiskId, Version,ImgFileName)) 
				{
					CPISGeneral.ErrorLog_MT(3,-6001,"ISGetPage_MT/BuildImageFileName","Conversion failed while building Image File Name",false,null);
					message = "ISGetPage_MT/BuildImageFileName : Conversion failed while building Image File Name";
					throw new JPISException(-6001, message);
				}
			}
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			// 2. Process SMS file path
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel,SMSFilePath);	
			// Any nonzero status from path processing is reported as an invalid label length.
			if (Stat != 0) 
			{
				CPISGeneral.ErrorLog_MT(3,	-6001,"ISGetPage_MT/ProcessSMSPath","Invalid SMS label length",false,null);
				message = "ISGetPage_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			time2 = System.currentTimeMillis();
			// The image file name is appended directly to the path, with no separator added, so
			// the path returned above must already end in one if one is needed.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			// 3. Fetch through the storage client or from the remote SMS
			if (SMSType > 1) 
			{
				time3 = System.currentTimeMillis();
				String strFileName = SMSFilePath.value;
				if (! oneFormat.value.equals("Y")) 
				{
					// Here the cabinet name is lowercased before being used as the prefix. For
					// example, "Cab" with path "p/IMG" and offset 8 gives "cab_p/IMG_8".
					strFileName = CabinetName.toLowerCase() + "_" +	SMSFilePath.value + "_" + DocOffset;
				}
				int documentIndexMark = getDocIndexFromStr(CImageServer.readIniForSMS("DOCUMENTINDEXMARK", CabinetName));
				// A mark of 0 disables this rule. Otherwise, documents whose index is at or below
				// the mark use the configured prefix instead of the cabinet name.
				if(documentIndexMark != 0 && IsIndex.m_nDocIndex <= documentIndexMark)
				{
					String prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE", CabinetName);
					strFileName = prefixreturned + "_" + SMSFilePath.value + "_" + DocOffset;
				}
				// The local cache file is named after the full derived storage name, so different
				// documents and offsets never share a cache file.
				File tempFile = new File(CImageServer.CacheDir, strFileName);
				FileOutputStream fwriteStream = null;
				InputStream instream = null;
				CountDownLatch latch = null;
				boolean removeLatch = false;
				String smsName = null;
				String folderName = null;
				// The SMS label may have the form "name:folder". For example, "sms1:docs" gives
				// "sms1" and "docs"; a label with no colon is used whole, with an empty folder.
				int pos = SMSLabel.value.indexOf(":", 0);
				if (pos == -1) 
				{
					smsName = SMSLabel.value;
					folderName = "";
				} 
				else 
				{
					smsName = SMSLabel.value.substring(0, pos);
					folderName = SMSLabel.value.substring(pos + 1);
				}

				time4 = System.currentTimeMillis();
				try 
				{					
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = Before checking for file existence in local cache dir : " + "\r\n" + "\t" + "<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>"
								+ " " + "<VolBlockId>" + VolBlockId + "</VolBlockId>" + " "
								+ "<SiteId>" + SiteId + "</SiteId>" + " "
								+ "<DocIndex>" + IsIndex.m_nDocIndex	+ "</DocIndex>" + " " + "<PageNo>" + PageNo
								+ "</PageNo>");
					}
					time5 = System.currentTimeMillis();

					// A cached file is reused only when its length equals DocSize exactly. A
					// missing file, or one that is shorter or longer (for example left over from
					// an interrupted download), is fetched again.
					if (!tempFile.exists()|| tempFile.length() != DocSize) {
						// The latch map keys downloads by cache file name. The first thread to
						// find no latch downloads the file, and later threads for the same name
						// wait on that latch instead of starting a second download.
						latch = CImageServer.mapReadLock.get(strFileName);
						if (latch == null) {							
							if (CImageServer.IsDebugLogEnabled)
							{
								CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = adding latch to map : " + "\r\n" + "\t"
										+ "<VolumeId>"+ IsIndex.m_sVolumeId+ "</VolumeId>"	+ " "+ "<VolBlockId>"+ VolBlockId + "</VolBlockId>"
										+ " "+ "<SiteId>"+ SiteId+ "</SiteId>"+ " "+ "<DocIndex>"+ IsIndex.m_nDocIndex+ "</DocIndex>"
										+ " "+ "<PageNo>"+ PageNo+ "</PageNo>");
							}
							latch = new CountDownLatch(1);
							CImageServer.mapReadLock.put(strFileName, latch);
							// This flag makes the finally block count down and remove the latch if
							// the download throws, so waiting threads are released instead of
							// blocking forever.
							removeLatch = true;
							
							// When pages are not cached, PageMap counts the requests currently
							// using each file. For example, two concurrent readers give a count of
							// 2, and the file is deleted only by the reader that brings it back to
							// 0.
							if (!CImageServer.cachePageDocs) 
							{
								Integer counter = (Integer) CImageServer.PageMap.get(strFileName);
								if (counter == null) 
								{
									counter = new Integer(1);
								} 
								else 
								{
									counter = new Integer(counter.intValue() + 1);
								}
								CImageServer.PageMap.put(strFileName, counter);
							}
							CPISClient client = CPISClient.get(SMSType);
							fwriteStream = new FileOutputStream(tempFile);
							
							time9 = System.currentTimeMillis();
							
							try
							{
								client.getDocument(strFileName, fwriteStream, SiteId,SMSLabel.value, CabinetName, JtsIsrvr,IsIndex.m_nDocIndex,IsIndex.m_sVolumeId, VolBlockId, DocSize);
							}
							catch(JPISException JPISex)
							{
								// If the first lookup fails and a cabinet-name prefix is
								// configured, the download is retried once under the prefixed name
								// into the same open stream. Without a prefix, the original
								// exception is rethrown.
								String prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE", CabinetName);
								if (prefixreturned != null && !prefixreturned.isEmpty()) 
								{
									strFileName = prefixreturned + "_" + SMSFilePath.value + "_" + DocOffset;
									client.getDocument(strFileName, fwriteStream, SiteId,SMSLabel.value, CabinetName, JtsIsrvr,IsIndex.m_nDocIndex,IsIndex.m_sVolumeId, VolBlockId, DocSize);

								}
								else
								{
									throw JPISex;
								}
							}
							
							fwriteStream.flush();
							fwriteStream.close();
							fwriteStream = null;
							
							time10 = System.currentTimeMillis();
							
							if (CImageServer.IsDebugLogEnabled)
							{
								CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = After fetching from Amazon S3 or HCP  or Azure "+ " client : " + "\r\n" + "\t" 
										+ "<VolumeId>"+ IsIndex.m_sVolumeId+ "</VolumeId>"	+ " "	+ "<VolBlockId>"	+ VolBlockId + "</VolBlockId>"
										+ " "	+ "<SiteId>"	+ SiteId	+ "</SiteId>"	+ " "	+ "<DocIndex>"	+ IsIndex.m_nDocIndex + "</DocIndex>"
										+ " "	+ "<PageNo>"	+ PageNo	+ "</PageNo>");
							}
							
							// The latch is released only after the stream has been flushed and
							// closed, so waiters that recheck the length see the complete file.
							latch.countDown();
							CImageServer.mapReadLock.remove(strFileName);
							removeLatch = false;
						} 
						else 
						{
							// A waiting reader registers in PageMap too, so the downloader's
							// cleanup does not treat the file as unused while this reader still
							// needs it.
							if (!CImageServer.cachePageDocs) 
							{
								Integer counter = (Integer) CImageServer.PageMap.get(strFileName);
								if (counter == null) 
								{
									counter = new Integer(1);
								} 
								else 
								{
									counter = new Integer(counter.intValue() + 1);
								}
								CImageServer.PageMap.put(strFileName, counter);
							}
							
							if (CImageServer.IsDebugLogEnabled)
							{
								CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = In wait state : " + "\r\n" + "\t"
										+ "<VolumeId>"	+ IsIndex.m_sVolumeId	+ "</VolumeId>"	+ " "	+ "<VolBlockId>"	+ VolBlockId	+ "</VolBlockId>"
										+ " "	+ "<SiteId>"+ SiteId	+ "</SiteId>"	+ " "	+ "<DocIndex>"	+ IsIndex.m_nDocIndex	+ "</DocIndex>"
										+ " "	+ "<PageNo>"	+ PageNo	+ "</PageNo>");
							}
							
							try
							{
								latch.await();
							}
							catch (InterruptedException iex)
							{
								CImageServer.writeErrorLog(CabinetName, "", iex);
							}
							// A waiter checks the file again after waking. If the downloading
							// thread failed, the file is missing or has the wrong size, and this
							// request fails with a "retry" error rather than reading a partial
							// image.
							if (!tempFile.exists()|| tempFile.length() != DocSize) 
							{
								CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),	-6012,"ISGetPage_MT/Amazon S3 or HCP or Azure "," Read not completed. Retry. : ",false,null,null);														
								message = "ISGetPage_MT/Amazon S3 or HCP or Azure "+ " : Read not completed"	+ " Retry. : ";												
								if (CImageServer.IsDebugLogEnabled)
								{
									CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = " + message + " : " + "\r\n"
												+ "\t" + "<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>" + " "
												+ "<VolBlockId>" + VolBlockId + "</VolBlockId>" + " "
												+ "<SiteId>" + SiteId + "</SiteId>" + " " + "<DocIndex>"
												+ IsIndex.m_nDocIndex + "</DocIndex>" + " " + "<PageNo>"
												+ PageNo + "</PageNo>");
								}
								throw new JPISException(getSMSTypeErrorCode(SMSType), message);
							}
						}
					}
					
					time6 = System.currentTimeMillis();
					
					// 5. Retrieve page	
					Tif6.retrieveTif6Page(tempFile.getAbsolutePath(), PageNo, Buf);
					
					time7 = System.currentTimeMillis();
					
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = After retrieving the page : " + "\r\n" + "\t"
								+ "<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId>"+ " "	+ "<VolBlockId>"+ VolBlockId+ "</VolBlockId>"
								+ " "	+ "<SiteId>"	+ SiteId + "</SiteId>"+ " "+ "<DocIndex>"+ IsIndex.m_nDocIndex+ "</DocIndex>"
								+ " "	+ "<PageNo>"+ PageNo + "</PageNo>");
					}

					// 6. Delete the temporary tif image
					if (!CImageServer.cachePageDocs) 
					{
						Integer counter = (Integer) CImageServer.PageMap.get(strFileName);
						int counterValue = 0;
						if (counter != null) 
						{
							counterValue = counter.intValue();
							// When the count reaches zero, the map entry is dropped. If the file
							// had no entry at all, counterValue stays 0 and the file is also
							// deleted.
							if (--counterValue == 0) 
							{
								CImageServer.PageMap.remove(strFileName);
							} 
							else 
							{
								CImageServer.PageMap.put(strFileName, new Integer(counterValue));
							}
						}
						if (counterValue == 0) 
						{
							boolean deleteFlag = tempFile.delete();
							if (!deleteFlag) 
							{
								// If the file cannot be deleted now, for example because another
								// handle still has it open, deletion is deferred until the JVM
								// exits.
								tempFile.deleteOnExit();
							}
						}
						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = After deleting file from cache : " + "\r\n" + "\t"
                                  + "<VolumeId>"	+ IsIndex.m_sVolumeId+ "</VolumeId>"+ " "	+ "<VolBlockId>"+ VolBlockId+ "</VolBlockId>"
                                  + " "+ "<SiteId>"+ SiteId+ "</SiteId>"+ " "	+ "<DocIndex>"+ IsIndex.m_nDocIndex+ "</DocIndex>"
                                  + " "+ "<PageNo>"	+ PageNo	+ "</PageNo>");
						}
					}
				} catch (FileNotFoundException e) {
					CPISGeneral.ErrorLog_MT(
							getSMSTypeErrorCode(SMSType),
							-6004,
							"ISGetPage_MT/Amazon S3 or HCP or Azure ",
							"Exception occurred while fetching tiff page from Amazon S3 or HCP or Azure "	+ " : "+ e.getMessage(),false,null,e);											
					message = "ISGetPage_MT/Amazon S3 or HCP or Azure "	+ " : "	+ "Exception occurred while fetching tiff page from Amazon S3 or HCP or Azure " + " : "+ e.getMessage();
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = "	+ message	+ " : " + "\r\n" + "\t" + "<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>" + " "
								+ "<VolBlockId>"+ VolBlockId+ "</VolBlockId>"+ " "	+ "<SiteId>"	+ SiteId+ "</SiteId>"+ " "
								+ "<DocIndex>"	+ IsIndex.m_nDocIndex+ "</DocIndex>"+ " "+ "<PageNo>"+ PageNo+ "</PageNo>");
					}
					throw new JPISException(getSMSTypeErrorCode(SMSType),message);
				}
				catch (IllegalAccessException e)
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
							getSMSTypeErrorCode(SMSType),
							"ISGetPage_MT/Amazon S3 or HCP or Azure ",
							" IllegalAccessException occurred while fetching tiff page from "	+ "Amazon S3 or HCP or Azure "+ " : "+ e.getMessage(),false,null,e);					
					message = "ISGetPage_MT/Amazon S3 or HCP or Azure "	+ " : "	+ "IllegalAccessException occurred while fetching tiff page from "+ "Amazon S3 or HCP or Azure" + " : " + e.getMessage();
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = "+ message+ " : " + "\r\n"	+ "\t"+ "<VolumeId>"+ IsIndex.m_sVolumeId+ "</VolumeId>"+ " "
								+ "<VolBlockId>"+ VolBlockId+ "</VolBlockId>"+ " "+ "<SiteId>"+ SiteId+ "</SiteId>"	+ " "+ "<DocIndex>"+ IsIndex.m_nDocIndex+ "</DocIndex>"
								+ " "+ "<PageNo>"+ PageNo+ "</PageNo>");
					}
					throw new JPISException(-6012, message);
				}				
				catch (NGIMException e) 
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
							getSMSTypeErrorCode(SMSType),
							"ISGetPage_MT/Amazon S3 or HCP or Azure ",
							" NGIMException occurred while fetching tiff page from "	+ "Amazon S3 or HCP or Azure " + " : "+ e.getMessage(),false,null,e);
					message = "ISGetPage_MT/Amazon S3 or HCP or Azure "	+ " : "	+ "NGIMException occurred while fetching tiff page from "	+ "Amazon S3 or HCP or Azure" + " : "+ e.getMessage();
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = " + message	+ " : " + "\r\n"	+ "\t"	+ "<VolumeId>"+ IsIndex.m_sVolumeId+ "</VolumeId>"	+ " "	+ "<VolBlockId>"+ VolBlockId+ "</VolBlockId>"
								+ " "+ "<SiteId>"+ SiteId+ "</SiteId>"	+ " "+ "<DocIndex>"+ IsIndex.m_nDocIndex+ "</DocIndex>"+ " "+ "<PageNo>"+ PageNo+ "</PageNo>");
					}
					// Error code -7081 from the TIFF reader is passed through unchanged, so
					// callers can tell a missing page number apart from the generic -6012 read
					// failure.
					if (e.getErrorCode()==-7081)
					{
						throw new JPISException(e.getErrorCode(), " Requested page number does not exists.");
					}
					throw new JPISException(-6012, message);
				}				
				catch (IOException e) 
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),	-6012,"ISGetPage_MT/Amazon S3 or HCP or Azure ",	" IOException occurred while fetching tiff page from "+ "Amazon S3 or HCP or Azure " + " : "+ e.getMessage(),false,null,e);
					message = "ISGetPage_MT/Amazon S3 or HCP or Azure "	+ " : "+ "IOException occurred while fetching tiff page from "	+ "Amazon S3 or HCP or Azure " + " : "+ e.getMessage();
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = "	+ message+ " : " + "\r\n"	+ "\t"	+ "<VolumeId>"	+ IsIndex.m_sVolumeId 	+ "</VolumeId>"	+ " "	+ "<VolBlockId>"+ VolBlockId+ "</VolBlockId>"	+ " "
								+ "<SiteId>"+ SiteId+ "</SiteId>"	+ " "+ "<DocIndex>"+ IsIndex.m_nDocIndex+ "</DocIndex>"+ " "+ "<PageNo>"+ PageNo+ "</PageNo>");
					}
					throw new JPISException(-6012, message);
				}				
				catch (OutOfMemoryError e) 
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),	-6018,"ISGetPage_MT/Amazon S3 or HCP",	" OutOfMemoryError occurred while fetching tiff page from "+ "Amazon S3 or HCP or Azure " + " : "+ e.getMessage(),false,null,e);
					message = "ISGetPage_MT/Amazon S3 or HCP : " + "OutOfMemoryError occurred while fetching tiff page from "	+ "Amazon S3 or HCP or Azure" + " : "+ e.getMessage();
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = "	+ message+ " : " + "\r\n"	+ "\t"	+ "<VolumeId>"+ IsIndex.m_sVolumeId	+ "</VolumeId>"	+ " "
								+ "<VolBlockId>"+ VolBlockId+ "</VolBlockId>"	+ " "	+ "<SiteId>"	+ SiteId	+ "</SiteId>"	+ " "+ "<DocIndex>"
								+ IsIndex.m_nDocIndex	+ "</DocIndex>"	+ " "	+ "<PageNo>"+ PageNo+ "</PageNo>");
					}
					throw new JPISException(-6012, message);
				}
				
				finally {
					if (removeLatch) 
					{
						try 
						{
							latch.countDown();
						} catch (Exception e) {
							CImageServer.writeErrorLog(CabinetName, "", e);
						}
						catch (Error e) {
							CImageServer.writeErrorLog(CabinetName, "", e);
						}
						try 
						{
							CImageServer.mapReadLock.remove(strFileName);
						} catch (Exception e) {
							CImageServer.writeErrorLog(CabinetName, "", e);
						} catch (Error e) {
							CImageServer.writeErrorLog(CabinetName, "", e);
						}
						removeLatch = false;
					}
					if (instream != null)
					{
						instream.close();
					}
					if (fwriteStream != null)
					{
						fwriteStream.close();
					}
					// When caching is off, any file still present in the cache directory under
					// this name is removed as the method leaves, including on error paths.
					if (!CImageServer.cachePageDocs) 
					{
						File file = new File(CImageServer.CacheDir, strFileName);
						if (file.isFile() && file.exists()) 
						{
							file.delete();
							CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = After deleting file from cache");
						}
					}
					if (stream != null)
					{
						stream.close();
					}
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = Before leaving the finally block : " + "\r\n" + "\t"
								+ "<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>" + " "
								+ "<VolBlockId>" + VolBlockId + "</VolBlockId>" + " "
								+ "<SiteId>" + SiteId + "</SiteId>" + " " + "<DocIndex>"
								+ IsIndex.m_nDocIndex + "</DocIndex>" + " " + "<PageNo>"
								+ PageNo + "</PageNo>");
					}

					// The timing columns are the successive gaps between checkpoints. A checkpoint
					// that was never reached is still 0, so its column can show a negative or an
					// inflated value.
					if (CImageServer.ISPACKTIMELOG) 
					{
						endtime = System.currentTimeMillis();
						String TimeMessage = "Time taken for DocOffset: " + DocOffset
								+ " and VolBlockId: " + VolBlockId
								+ " in ISGetPage_MT" + "\t\t" + (time2 - time1)
								+ "\t" + (time3 - time2) + "\t" + (time4 - time3)
								+ "\t" + (time5 - time4) + "\t"
								+ (time6 - time5) + "\t" + (time7 - time6)
								+ "\t" + (time10 - time9) + "\t"
								+ (endtime - time7) + "\tTotal Time :: "
								+ (endtime - time1);
						CPISGeneral.ErrorLog_MT(0, 0, "ISGetPage_MT",
								TimeMessage, false, null);

					}
				}
			} else // SMSType <= 1, i.e SMS
			{
				CSMSFileStruct SMSFile = new CSMSFileStruct();
				String strFileName = SMSFilePath.value;
				// With one document per file, the document index and "_d" are appended. For
				// example, path "p/IMG" and index 12 give "p/IMG_12_d".
				if (oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")) 
				{
					strFileName = strFileName + "_" + IsIndex.m_nDocIndex + "_d";
				}
				SMSFile.SetFileAttributes(strFileName, SMSLabel.value,
						196610, oneFormat.value, createdDate.value);
				// The offset and size locate this document inside the storage file that the SMS
				// reads.
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = DocSize;
				handleToSMS = new CSMSRqstr();
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = Before ISConnectToRemoteSMS_MT:\r\n"	+ "\t"
							+ "<VolumeId>"+ IsIndex.m_sVolumeId+ "</VolumeId>"	+ " "+ "<VolBlockId>"	+ VolBlockId	+ "</VolBlockId>"
							+ " "+ "<SiteId>"+ SiteId+ "</SiteId>"+ " "	+ "<DocIndex>"+ IsIndex.m_nDocIndex+ "</DocIndex>"
							+ " "+ "<PageNo>"+ PageNo+ "</PageNo>");
				}
				time3 = System.currentTimeMillis();

				// Opening the connection happens outside the inner try, so a failure here skips
				// the OutOfMemoryError handler and goes straight to the outer handlers.
				ISConnectToRemoteSMS_MT(handleToSMS, SiteAddress, PortId, false,null);
				time4 = System.currentTimeMillis();
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = After ISConnectToRemoteSMS_MT and before FetchPage:\r\n"
							+ "\t" + "<VolumeId>" + IsIndex.m_sVolumeId	+ "</VolumeId>" + " "
							+ "<VolBlockId>"+ VolBlockId+ "</VolBlockId>"	+ " "+ "<SiteId>"
							+ SiteId+ "</SiteId>"+ " "	+ "<DocIndex>"+ IsIndex.m_nDocIndex
							+ "</DocIndex>" + " "+ "<PageNo>"+ PageNo+ "</PageNo>");
				}
				try 
				{
					// Fetch the page from SMS
					int SMSStat = handleToSMS.FetchPage(SMSFile,(short) PageNo, (short) 0, Buf);
					if (SMSStat != 0) 
					{
						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(CabinetName,
									"ISGetPage_MT = FetchPage failed:\r\n"
											+ "\t" + "<VolumeId>"
											+ IsIndex.m_sVolumeId + "</VolumeId>"
											+ " " + "<VolBlockId>"
											+ VolBlockId + "</VolBlockId>" + " "
											+ "<SiteId>" + SiteId + "</SiteId>"
											+ " " + "<DocIndex>"
											+ IsIndex.m_nDocIndex
											+ "</DocIndex>" + " " + "<PageNo>"
											+ PageNo + "</PageNo>" + " "
											+ "<SMSStat>" + SMSStat
											+ "</SMSStat>");
						}
						CPISGeneral.ErrorLog_MT(1, SMSStat,
								"ISGetPage_MT/FetchPage",
								handleToSMS.m_errStr,false,null);
						message = "ISGetPage_MT/FetchPage : "+ handleToSMS.m_errStr;
						// The connection is closed before the archive retry reuses the same handle
						// to connect to the archive server.
						ISDisconnectFromRemoteSMS_MT(handleToSMS, false,null);
						// Status 2 triggers one retry against the archive SMS, but only when
						// ArchiveFlag is "true". Control still reaches the throw below afterwards.
						if(SMSStat == 2)
						{
							//Either successfully fetched or not shell throw the error
							String archiveFlag = "";
							String archiveIP = ""; 
							String archivePort = "";
							// The archive settings are read first without a cabinet name. Only
							// when that global flag is absent or not "true" are the per-cabinet
							// keys consulted.
							archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
							if (archiveFlag != null && "true".equalsIgnoreCase(archiveFlag))
							{
								archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
								archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
								// The port string is parsed as a short. A missing or non-numeric
								// value throws NumberFormatException, which ends up as a -1000
								// error.
								ISConnectToRemoteSMS_MT(handleToSMS, archiveIP,Short.valueOf(archivePort).shortValue(), false,null);
								SMSStat = handleToSMS.FetchPage(SMSFile,(short) PageNo, (short) 0, Buf);
							
								if (SMSStat != 0) 
								{
									if (CImageServer.IsDebugLogEnabled)
									{
										CImageServer.writeImageServerDebugLog(CabinetName,
												"ISGetPage_MT = FetchPage failed:\r\n"
														+ "\t" + "<VolumeId>"
														+ IsIndex.m_sVolumeId + "</VolumeId>"
														+ " " + "<VolBlockId>"
														+ VolBlockId + "</VolBlockId>" + " "
														+ "<SiteId>" + SiteId + "</SiteId>"
														+ " " + "<DocIndex>"
														+ IsIndex.m_nDocIndex
														+ "</DocIndex>" + " " + "<PageNo>"
														+ PageNo + "</PageNo>" + " "
														+ "<SMSStat>" + SMSStat
														+ "</SMSStat>");
									}
									CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetPage_MT/FetchPage",handleToSMS.m_errStr,false,null);
									message = "ISGetPage_MT/FetchPage : "+ handleToSMS.m_errStr;
									ISDisconnectFromRemoteSMS_MT(handleToSMS, false,null);
									throw new JPISException(SMSStat, message);
								}
							}
							else 
							{
								if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag", CabinetName)))
								{
									archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp", CabinetName);
									archivePort = CImageServer.readIniForSMS("ArchiveSMSPort", CabinetName);
									// The per-cabinet archive connection passes an extra true
									// argument, which the global archive path above does not.
									ISConnectToRemoteSMS_MT(handleToSMS, archiveIP,Short.valueOf(archivePort).shortValue(), false,null, true);
									SMSStat = handleToSMS.FetchPage(SMSFile,(short) PageNo, (short) 0, Buf);
								
									if (SMSStat != 0) 
									{
										if (CImageServer.IsDebugLogEnabled)
										{
											CImageServer.writeImageServerDebugLog(CabinetName,
													"ISGetPage_MT = FetchPage failed:\r\n"
															+ "\t" + "<VolumeId>"
															+ IsIndex.m_sVolumeId + "</VolumeId>"
															+ " " + "<VolBlockId>"
															+ VolBlockId + "</VolBlockId>" + " "
															+ "<SiteId>" + SiteId + "</SiteId>"
															+ " " + "<DocIndex>"
															+ IsIndex.m_nDocIndex
															+ "</DocIndex>" + " " + "<PageNo>"
															+ PageNo + "</PageNo>" + " "
															+ "<SMSStat>" + SMSStat
															+ "</SMSStat>");
										}
										CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetPage_MT/FetchPage",handleToSMS.m_errStr,false,null);
										message = "ISGetPage_MT/FetchPage : "+ handleToSMS.m_errStr;
										ISDisconnectFromRemoteSMS_MT(handleToSMS, false,null);
										throw new JPISException(SMSStat, message);
									}
								}
							}
						}
						throw new JPISException(SMSStat, message);
					}
				} catch (OutOfMemoryError ISExcep) 
				{
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(CabinetName,
								"ISGetPage_MT = Exception in FetchPage:\r\n"
										+ "\t" + "<VolumeId>"
										+ IsIndex.m_sVolumeId + "</VolumeId>"
										+ " " + "<VolBlockId>" + VolBlockId
										+ "</VolBlockId>" + " " + "<SiteId>"
										+ SiteId + "</SiteId>" + " "
										+ "<DocIndex>" + IsIndex.m_nDocIndex
										+ "</DocIndex>" + " " + "<PageNo>"
										+ PageNo + "</PageNo>");
					}
					CPISGeneral.ErrorLog_MT(
							3,
							-6018,
							"ISGetPage_MT",
							"Not enough memory available while fetching page from SMS",false,null,ISExcep);
					// The connection is closed before rethrowing, because the normal disconnect
					// further down is skipped on this path.
					ISDisconnectFromRemoteSMS_MT(handleToSMS,false, null);
					message = "ISGetPage_MT : Not enough memory available while fetching page from SMS";
					throw new JPISException(-6018, message);
				}

				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(CabinetName,	"ISGetPage_MT = After FetchPage:\r\n"	+ "\t"
							+ "<VolumeId>"+ IsIndex.m_sVolumeId+ "</VolumeId>"	+ " "
							+ "<VolBlockId>"+ VolBlockId+ "</VolBlockId>"	+ " "
							+ "<SiteId>"+ SiteId+ "</SiteId>"+ " "	+ "<DocIndex>"
							+ IsIndex.m_nDocIndex+ "</DocIndex>"+ " "+ "<PageNo>"
							+ PageNo+ "</PageNo>");
				}
				time5 = System.currentTimeMillis();	
				ISDisconnectFromRemoteSMS_MT(handleToSMS,false, null);

				endtime = System.currentTimeMillis();
				if (CImageServer.ISPACKTIMELOG) 
				{
					String TimeMessage = "Time taken for DocOffset: "
							+ DocOffset + " and VolBlockId: "
							+ VolBlockId + " in ISGetPage_MT"
							+ "\t\t" + (time2 - time1) + "\t"
							+ (time3 - time2) + "\t" + (time4 - time3)
							+ "\t" + (time5 - time4) + "\t"
							+ (endtime - time5) + "\tTotal Time :: "
							+ (endtime - time1);
					CPISGeneral.ErrorLog_MT(0, 0, "ISGetPage_MT",
							TimeMessage, false, null);

				}
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(CabinetName,
							"ISGetPage_MT = Before returning from ISGetPage_MT:\r\n"
									+ "\t" + "<VolumeId>"
									+ IsIndex.m_sVolumeId + "</VolumeId>"
									+ " " + "<VolBlockId>" + VolBlockId
									+ "</VolBlockId>" + " " + "<SiteId>"
									+ SiteId + "</SiteId>" + " "
									+ "<DocIndex>" + IsIndex.m_nDocIndex
									+ "</DocIndex>" + " " + "<PageNo>"
									+ PageNo + "</PageNo>");
				}
			}
		} catch (Exception e) {
			// Every exception raised above, including the JPISExceptions thrown deliberately with
			// specific codes, reaches this handler and is rethrown with code -1000. Only the
			// message text keeps the original detail.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISGetPage_MT/Exception", e.getMessage(),false,null,e);
			message = "ISGetPage_MT/Exception : " + e.getMessage();

			// The SMS handle is created only in the remote-SMS branch, so it is null for
			// storage-client fetches and there is nothing to disconnect.
			if (handleToSMS != null) {
				ISDisconnectFromRemoteSMS_MT(handleToSMS, false,null);
			}
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISGetPage_MT/Error", er.getMessage(),false,null,er);
			message = "ISGetPage_MT/Error : " + er.getMessage();

			if (handleToSMS != null) {
				ISDisconnectFromRemoteSMS_MT(handleToSMS, false,null);
			}
			
			throw new JPISException(JtsCode, message);
		}
		
	}



	/**
	 *********************************************************************************
	 *
	 * ISGetPdfPage_MT(): Fetches a page of a PDF document from the remote SMS.
	 * When the SMS reports status 2, the page is looked up on the configured
	 * archive SMS.
	 * @param IsIndex ISIsIndex to which the page is to be fetched
	 * @param SiteId SiteId of the remote SMS machine
	 * @param SiteAddress IPAddress of the remote SMS machine
	 * @param PortId PortId at which the remote SMS machine listens to connection
	 * @param  VolBlockId VolumeBlockId where to fetch data from
	 * @param   VolBlockPath VolumeBlockPath where to fetch data from
	 * @param  DocSize Size of the document in the file
	 * @param  DocOffset Offset at which document data will be located in file
	 * @param  PageNo PageNo to be fetched
	 * @param  Buf OutBuffer in which the document data is to be returned
	 * @param  OldVolumeId VolumeId through which images were previously available
	 ************************************************************************************
	*/
    protected static void ISGetPdfPage_MT(JPISIsIndex IsIndex,
              short SiteId,
              String SiteAddress,
              short PortId,
              int VolBlockId,
              String VolBlockPath,
              int DocSize,
              int DocOffset,
              int PageNo,
              ByteArrayOutputStream Buf,
              short OldVolumeId,
              short DiskId,
              String Version,
              JPDBString oneDocumentPerPNFileFlag,
		   JPDBString oneFormat,
		   JPDBString createdDate) throws JPISException
	{
	     long time1 = 0,time2 = 0,time3 = 0,time4 = 0,time5 = 0,time6 = 0,time7 = 0,time8 = 0, endtime = 0;
	     time1 = System.currentTimeMillis();
            if(CImageServer.IsDebugLogEnabled){
            	CImageServer.writeImageServerDebugLog("","ISGetPdfPage_MT = After entering ISGetPdfPage_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
            						+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
            						+" <SiteId>"+SiteId+"</SiteId>"
            						+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
            						+" <PageNo>"+PageNo+"</PageNo>");
            }
		int Stat;         // stores status
		JPDBString ImgFileName = new JPDBString();
		JPDBString SMSLabel = new JPDBString();              // Stores SMSLabel
		JPDBString SMSFilePath = new JPDBString(); // Stores SMSFilePath
		CSMSFileStruct SMSFile;      // Stores SMSFileStruct
		String strFileName;
		int SMSStat;          // stores status
		CSMSRqstr handleToSMS = null;
		int JtsCode = -1000;
		String message=null;

		try
		{
			String CabinetName;
			CabinetName = JPISCabinetName.getCabinetName();

			if(CImageServer.IsDebugLogEnabled){						
				CImageServer.writeImageServerDebugLog(CabinetName,"ISPack/CPISIOInterface(FileName) = after calling JPISCabinetName.getCabinetName() is CabinetName :" + CabinetName );
			}

			// A null oneFormat.value throws a NullPointerException here, which is reported as
			// -1000.
			if(oneFormat.value.equals("Y"))
			{
				// In one-format mode the name is built from the document index rather than
				// VolBlockId, and the result is ignored. The name is then prefixed with the
				// cabinet and suffixed with the offset, e.g. CAB_<name>_4096.
				CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,IsIndex.m_nDocIndex,SiteId,OldVolumeId,DiskId,Version,ImgFileName);
				ImgFileName.value=CabinetName+"_"+ImgFileName.value+"_"+DocOffset;
			}
			else
			{
				// In this mode a false result is an error, unlike the one-format branch above.
				if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,VolBlockId,SiteId,OldVolumeId,DiskId,Version,ImgFileName))
				{
					CPISGeneral.ErrorLog_MT(3,-6001, "ISGetPdfPage_MT/BuildImageFileName", "Conversion failed while building Image File Name",false, null);
					message = "ISGetPdfPage_MT/BuildImageFileName : Conversion failed while building Image File Name";
					throw new JPISException(-6001,message);
				}
			}

			// A non-zero status means VolBlockPath could not be split into an SMS label and a file
			// path.
			Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISGetPdfPage_MT/ProcessSMSPath", "Invalid SMS label length",false, null);
				message = "ISGetPdfPage_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001,message);
			}

			// The time stamps split the call into phases: name building (time1-time2), file struct
			// setup (time2-time3), connect (time3-time4), fetch (time4-time5) and disconnect
			// (time5-endtime).
			time2 = System.currentTimeMillis();
			// The image file name is appended directly to the directory part returned by
			// ProcessSMSPath. No separator is added here.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			SMSFile = new CSMSFileStruct();

			// Append the document index to the file name when each document has its own file

			strFileName = SMSFilePath.value;
			if (oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y"))
			{ 
				strFileName = strFileName + "_" + IsIndex.m_nDocIndex + "_d";
			}
			// Offset and size are set after the attributes, so the fetch reads DocSize bytes
			// starting at DocOffset within the file.
			SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value, 196610, oneFormat.value, createdDate.value);
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = DocSize;
			// The handle stays null until this point. That is why the outer catch blocks check for
			// null before disconnecting.
			handleToSMS = new CSMSRqstr();
			time3 = System.currentTimeMillis();
	          if(CImageServer.IsDebugLogEnabled){
	            	CImageServer.writeImageServerDebugLog("","ISGetPdfPage_MT = Before ISConnectToRemoteSMS_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
							+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
							+" <SiteId>"+SiteId+"</SiteId>"
							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
							+" <PageNo>"+PageNo+"</PageNo>");
	          }
		    // Connection failures surface as exceptions from this call, and are reported as -1000
		    // by the outer catch.
		    ISConnectToRemoteSMS_MT(handleToSMS,SiteAddress,PortId,false,null);    

		    time4 = System.currentTimeMillis();
	          if(CImageServer.IsDebugLogEnabled){
	            	CImageServer.writeImageServerDebugLog("","ISGetPdfPage_MT = After ISConnectToRemoteSMS_MT and before FetchPdfPage:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
							+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
							+" <SiteId>"+SiteId+"</SiteId>"
							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
							+" <PageNo>"+PageNo+"</PageNo>");
		    }

			// calling EMS API to fetch data from remote SMS
			try{
	    		// PageNo is narrowed to short here, so values above 32767 wrap (40000 becomes
	    		// -25536). The same cast is repeated for both archive retries.
	    		SMSStat = handleToSMS.FetchPdfPage(SMSFile, (short)PageNo, (short)0, Buf);  
	    		if(SMSStat != 0){
	    			if(CImageServer.IsDebugLogEnabled){
	    	            	CImageServer.writeImageServerDebugLog("","ISGetPdfPage_MT = FetchPdfPage failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
									+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
									+" <SiteId>"+SiteId+"</SiteId>"
									+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
									+" <PageNo>"+PageNo+"</PageNo>"
									+" <SMSStat>"+SMSStat+"</SMSStat>");
	    			}
	                              CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPdfPage_MT/FetchPdfPage",handleToSMS.m_errStr ,false,null);
	                              message = "ISGetPdfPage_MT/FetchPdfPage : " + handleToSMS.m_errStr;
								  // The primary connection is closed before any archive attempt,
								  // because the same handle is reconnected to the archive SMS.
								  ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
								  // Only status 2 triggers the archive lookup. Any other non-zero
								  // status falls straight through to the throw below.
								  if(SMSStat==2){
								  	  	String archiveFlag="";
										String archiveIP="";    
										String archivePort="";
										//Condition: If the ini file is configured to exculde cabinet names, assigning common archive server details.
										//Otherwise, assigning cabinet specific archive server details.
										archiveFlag=CImageServer.readIniForSMS("ArchiveFlag");
										// The global ArchiveFlag takes precedence. The
										// cabinet-specific settings are read only when the global
										// flag is absent or not "true".
										if (archiveFlag!=null && "true".equalsIgnoreCase(archiveFlag)){
										  archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
										  archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
											  
											// Short.valueOf throws if ArchivePort is missing or
											// not a number. The outer catch then turns that into
											// -1000.
											ISConnectToRemoteSMS_MT(handleToSMS,archiveIP,Short.valueOf(archivePort).shortValue(),false,null);
											SMSStat = handleToSMS.FetchPdfPage(SMSFile, (short)PageNo, (short)0, Buf);  
								    	     if(SMSStat != 0){
								    	    	 if(CImageServer.IsDebugLogEnabled){
								    	            	CImageServer.writeImageServerDebugLog("","ISGetPage_MT = FetchPage failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
								    							+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
								    							+" <SiteId>"+SiteId+"</SiteId>"
								    							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
								    							+" <PageNo>"+PageNo+"</PageNo>"
																+" <SMSStat>"+SMSStat+"</SMSStat>");
											}
											
												CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPage_MT/FetchPage",handleToSMS.m_errStr ,false,null);
												message = "ISGetPage_MT/FetchPdfPage : " + handleToSMS.m_errStr;
												ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
												throw new JPISException(SMSStat,message);  								     
								    		 }  						  
										}
										else if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag",CabinetName))){													
										  archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp",CabinetName);
										  archivePort = CImageServer.readIniForSMS("ArchiveSMSPort",CabinetName);
										  
										// Unlike the global archive branch, this connect call
										// passes an extra true argument.
										ISConnectToRemoteSMS_MT(handleToSMS,archiveIP,Short.valueOf(archivePort).shortValue(),false,null,true);
										SMSStat = handleToSMS.FetchPdfPage(SMSFile, (short)PageNo, (short)0, Buf);  
							    	     if(SMSStat != 0){
							    	    	 if(CImageServer.IsDebugLogEnabled){
							    	            	CImageServer.writeImageServerDebugLog("","ISGetPage_MT = FetchPage failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
							    							+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
							    							+" <SiteId>"+SiteId+"</SiteId>"
							    							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
							    							+" <PageNo>"+PageNo+"</PageNo>"
															+" <SMSStat>"+SMSStat+"</SMSStat>");
										}
										
											CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPage_MT/FetchPage",handleToSMS.m_errStr ,false,null);
											message = "ISGetPage_MT/FetchPdfPage : " + handleToSMS.m_errStr;
											ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
											throw new JPISException(SMSStat,message);  								     
							    		 }  						  
									}
								     
								  }

								  // The page may have been fetched from the archive SMS
								  if(SMSStat != 0)
								  	  throw new JPISException(SMSStat,message);
	      		    }
				}
	    		catch(OutOfMemoryError ISExcep){
	    			// The rethrown -6018 is not final: the outer catch rewraps it as -1000.
	    			if(CImageServer.IsDebugLogEnabled){
	    	            	CImageServer.writeImageServerDebugLog("","ISGetPdfPage_MT = Exception in FetchPdfPage:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
									+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
									+" <SiteId>"+SiteId+"</SiteId>"
									+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
									+" <PageNo>"+PageNo+"</PageNo>");
				}
	    			CPISGeneral.ErrorLog_MT(3,-6018,"ISGetPdfPage_MT","Not enough memory available while fetching page from SMS",false, null,ISExcep);
					ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
	    			message = "ISGetPdfPage_MT : Not enough memory available while fetching page from SMS";
	    			throw new JPISException(-6018,message);
	    		}		    

			if(CImageServer.IsDebugLogEnabled){
            	CImageServer.writeImageServerDebugLog("","ISGetPdfPage_MT = After FetchPdfPage:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
						+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
						+" <SiteId>"+SiteId+"</SiteId>"
						+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
						+" <PageNo>"+PageNo+"</PageNo>");
		    }
		    time5 = System.currentTimeMillis();		    
	      		// This is the normal-path disconnect. The error paths each disconnect before
	      		// throwing.
	      		ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
	      		endtime = System.currentTimeMillis();
	      		
	      		if(CImageServer.ISPACKTIMELOG){
        			// The phase durations are written tab-separated in the order above, followed
        			// by the total.
        			String TimeMessage = "Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+VolBlockId+" in ISGetPdfPage_MT\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(endtime-time5)+"\tTotal Time :: "+(endtime-time1);
		            CPISGeneral.ErrorLog_MT(0,0,"ISGetPdfPage_MT",TimeMessage,false, null);
		    		}
			if(CImageServer.IsDebugLogEnabled){
            	CImageServer.writeImageServerDebugLog("","ISGetPdfPage_MT = Before returning from\tISGetPdfPage_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
						+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
						+" <SiteId>"+SiteId+"</SiteId>"
						+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
						+" <PageNo>"+PageNo+"</PageNo>");
		    }	      		
			return;	
		}
		catch(Exception e)
		{
			 // The same -1000 value is passed as both the log level and the error code.
			 JtsCode = -1000;	
			 // Every JPISException thrown inside the try, including the -6001, -6018 and SMS
			 // status codes, lands here and is rethrown with code -1000. Callers therefore only
			 // ever see -1000 from this method.
			 CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"ISGetPdfPage_MT/Exception", e.getMessage(),false, null,e);
			 message = "ISGetPdfPage_MT/Exception : " + e.getMessage();
			 // The disconnect can run a second time for a handle that an inner path already closed
			 // before throwing.
			 if(handleToSMS != null)
     			ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null); 
			throw new JPISException(JtsCode,message);
		}
		catch( Error er)
		{
			// Errors other than OutOfMemoryError raised inside the fetch block, and any Error
			// raised elsewhere, end up here.
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"ISGetPdfPage_MT/Error", er.getMessage(),false, null,er);
			message = "ISGetPdfPage_MT/Error : " + er.getMessage() ;
			 if(handleToSMS != null)
     			ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null); 
			throw new JPISException(JtsCode,message);
		}
	}



	protected static void ISGetPdfPage_MT(JPISIsIndex IsIndex,short SiteId,String SiteAddress,short PortId,int VolBlockId,String VolBlockPath,int DocSize,int DocOffset,int PageNo,ByteArrayOutputStream Buf,short OldVolumeId,short DiskId,String Version,String CabinetName, short SMSType,JtsImgSrvr JtsIsrvr, JPDBString oneDocumentPerPNFileFlag,JPDBString oneFormat, JPDBString createdDate) throws JPISException
	{
		long time1=0;
		long time2=0;
		long time3=0;
		long time4=0;
		long time5=0;
		long time6=0;
		long time7=0;
		long time8=0;
		long endtime=0;
 
		time1 = System.currentTimeMillis();
	
		if(CImageServer.IsDebugLogEnabled)
			CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPdfPage_MT = After entering ISGetPdfPage_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>");
		
		String message = null;
		
		CSMSRqstr handleToSMS = null;
		     
		OutputStream stream = null; 

		JPDBString ImgFileName = new JPDBString();
		
		try{
			
			// In the "Y" format, the image file name is built from the document index and then
			// wrapped with the cabinet name and the offset. Its success result is not checked,
			// unlike the other branch.
			if(oneFormat.value.equals("Y")){

					CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,IsIndex.m_nDocIndex,SiteId,OldVolumeId,DiskId,Version,ImgFileName);
					ImgFileName.value=CabinetName+"_"+ImgFileName.value+"_"+DocOffset;
			}
			else if(!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,VolBlockId,SiteId,OldVolumeId,DiskId,Version,ImgFileName ) )
			{	
				CPISGeneral.ErrorLog_MT(3,-6001,"ISGetPdfPage_MT/BuildImageFileName","Conversion failed while building Image File Name",false,null);
				message = "ISGetPdfPage_MT/BuildImageFileName : Conversion failed while building Image File Name";
				throw new JPISException(-6001, message);			
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			// A non-zero status means the volume block path could not be split into an SMS label
			// and a file path.
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
			if(Stat != 0 )
			{   
				CPISGeneral.ErrorLog_MT(3,-6001,"ISGetPdfPage_MT/ProcessSMSPath","Invalid SMS label length",false,null);
				message = "ISGetPdfPage_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);  
			}
			
			time2 = System.currentTimeMillis();
			
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			 
			// Types above 1 fetch through a CPISClient into the local cache directory. Type 1 and
			// below read the page directly from an SMS server.
			if(SMSType >1)
			{
				String strFileName = SMSFilePath.value;
				if(!oneFormat.value.equals("Y")){
					// For non-"Y" formats the cache name is built from the lower-cased cabinet,
					// the SMS path and the offset. For example, cabinet "Cab", path "lbl/f1" and
					// offset 512 give "cab_lbl/f1_512".
					strFileName=CabinetName.toLowerCase()+"_"+SMSFilePath.value+"_"+DocOffset;
				}
				int documentIndexMark= getDocIndexFromStr(CImageServer.readIniForSMS("DOCUMENTINDEXMARK",CabinetName));     

				// A mark of 0 turns the prefix rule off. Otherwise, documents whose index is at or
				// below the mark take their cache name from the configured prefix instead of the
				// cabinet name.
				if( documentIndexMark != 0 )	{
												
					if (IsIndex.m_nDocIndex <= documentIndexMark  )		{
						String prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE",CabinetName);
						strFileName = prefixreturned + "_"+SMSFilePath.value+"_"+DocOffset ;
					}
				}

				File tempFile = new File(CImageServer.CacheDir,strFileName);

				FileOutputStream fwriteStream = null;
				InputStream instream = null;

				CountDownLatch latch = null;
				boolean removeLatch = false;

				// Split the SMS label into SMS name and folder name
				String smsName = null, folderName = null;
              		
				// The text before the first ':' is the SMS name and the rest is the folder. With
				// no ':', the whole label is the SMS name and the folder is empty; for example,
				// "s1:f/a" gives "s1" and "f/a".
				int pos = SMSLabel.value.indexOf(":", 0);
				if(pos == -1) {
					smsName = SMSLabel.value;
					folderName = "";
				} else {
					smsName = SMSLabel.value.substring(0,pos);
					folderName = SMSLabel.value.substring(pos+1);
				}

				docLocked:
				{
				try{
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = before checking for pdf in local cache dir :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
                                 
					// The cached file counts as usable only when it exists and its length equals
					// DocSize exactly; a partial or stale file of any other length is downloaded
					// again.
					if(!tempFile.exists() || tempFile.length() !=DocSize )
					{
						// only one thread downloads the document; the others wait on its latch
						latch = CImageServer.mapReadLock.get(strFileName);
						if(latch == null){
							if(CImageServer.IsDebugLogEnabled) {
								CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPage_MT = adding latch to map : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
							}

							latch = new CountDownLatch(1);
							// While removeLatch is true, the finally block must release the latch
							// and remove the map entry. This keeps waiting threads from blocking
							// forever when getDocument or the stream close throws.
							removeLatch = true;
							CImageServer.mapReadLock.put(strFileName, latch);
							// When whole documents are not cached, PageMap counts the requests
							// that touched this file name. Both the downloading and the waiting
							// branch increment it.
							if(!CImageServer.cachePageDocs){  
								Integer counter = (Integer)CImageServer.PageMap.get(strFileName);
								if(counter == null)
									counter = new Integer(1);
								else
									counter = new Integer(counter.intValue()+ 1);                                    
								CImageServer.PageMap.put(strFileName, counter);
							}

							CPISClient client = CPISClient.get(SMSType);
							fwriteStream = new FileOutputStream(tempFile);

							client.getDocument(strFileName,fwriteStream,SiteId,SMSLabel.value,CabinetName,JtsIsrvr,IsIndex.m_nDocIndex,IsIndex.m_sVolumeId,VolBlockId,DocSize);

							fwriteStream.flush();
							fwriteStream.close();
							fwriteStream = null;
							time6 = System.currentTimeMillis();

							if(CImageServer.IsDebugLogEnabled)	  	
								CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = after reading from Amazon S3 or HCP  or Azure stream :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));

							// Count down before removing the map entry. A thread that already
							// holds this latch is woken, and a thread arriving later sees no entry
							// and starts a new download only if the file is still incomplete.
							latch.countDown();
							CImageServer.mapReadLock.remove(strFileName);
							// Cleared so the finally block does not release the same latch a
							// second time.
							removeLatch = false;
						}
						else {
              					
							if(!CImageServer.cachePageDocs){  
              					
								Integer counter = (Integer)CImageServer.PageMap.get(strFileName);
								if(counter == null)
									counter = new Integer(1);
								else
									counter = new Integer(counter.intValue()+ 1);
              					
								CImageServer.PageMap.put(strFileName, counter);	        					
							}
							if(CImageServer.IsDebugLogEnabled) {
								CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = In wait state :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
							}
              					
							try {
								// If the wait is interrupted, the error is only logged and
								// execution goes on to the size check below, so an unfinished file
								// is still reported as a failure and never read.
								latch.await();
							}
							catch(InterruptedException iex) {
								CImageServer.writeErrorLog(CabinetName,"",iex);
							}

							// Waking up only means the downloading thread has finished, not that
							// it succeeded. The size is checked again, and a short or missing file
							// fails this request with the storage-type error code.
							if(!tempFile.exists() || tempFile.length() !=DocSize )
							{
								CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),-6012,"ISGetPdfPage_MT/Amazon S3 or HCP  or Azure"," Read not completed. Retry. : ",false,null,null);
								message = "ISGetPdfPage_MT/Amazon S3 or HCP  or Azure : Read not completed Retry. : ";	
                                                       
								if(CImageServer.IsDebugLogEnabled)		
									CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = " + message + " :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
								throw new JPISException(getSMSTypeErrorCode(SMSType), message);
							}
						}
					}
					time7 = System.currentTimeMillis();
					// The whole file is read into memory, so the cast to int limits it to under 2
					// GB. Very large files end in the OutOfMemoryError handler below.
					byte[] data = new byte[(int)tempFile.length()];
					DataInputStream inputStream1 = new DataInputStream(new FileInputStream(tempFile.getAbsolutePath()));
					inputStream1.skipBytes(0);
					inputStream1.readFully(data);
					inputStream1.close();
					PDF pdfObj1 = new PDF();
					pdfObj1.extractPage(data,null,PageNo,Buf);
					time8 = System.currentTimeMillis();
					if(CImageServer.IsDebugLogEnabled)		{
						CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = after fetching the pdf page :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));	  }
		
					// Without page caching, the local copy is deleted after every page request, so
					// the next request downloads it again.
					if(!CImageServer.cachePageDocs){
						tempFile.delete();                                            				 
						if(CImageServer.IsDebugLogEnabled)		{
							CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = after deleting from the pdf from local cache dir :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));	  }
					}
				}//try	             
				catch(FileNotFoundException fe)
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),-6004,"ISGetPage_MT/Amazon S3 or HCP  or Azure","Exception occurred while fetching pdf page from Amazon S3 or HCP : "+fe.getMessage(),false,null,fe);
					message = "ISGetPdfPage_MT/Amazon S3 or HCP  or Azure : Exception occurred while fetching pdf page from Amazon S3 or HCP : "+fe.getMessage();	
					if(CImageServer.IsDebugLogEnabled)		
						CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = " + message + " :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
					throw new JPISException(getSMSTypeErrorCode(SMSType), message);
				}
				catch(NGIMException jex){
					// For -7372, control leaves the labelled block and the method returns normally
					// with whatever extractPage already wrote to Buf. The finally block still runs
					// first.
					if (jex.getErrorCode() == -7372) 
						break docLocked;    // error -7372 is ignored
					else  if (jex.getErrorCode()==-6009) 
						throw new JPISException(jex.getErrorCode()," Requested page number does not exists.");
					else {
						CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),getSMSTypeErrorCode(SMSType),"ISGetPdfPage_MT/Amazon S3 or HCP or Azure"," NGIMException occurred while fetching pdf page from Amazon S3 or HCP : "+jex.getMessage(),false,null,jex);
						message = "ISGetPdfPage_MT/Amazon S3 or HCP or Azure: NGIMException occurred while fetching pdf page from Amazon S3 or HCP : "+jex.getMessage();
						if(CImageServer.IsDebugLogEnabled)		
							CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = " + message + " :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
						throw new JPISException(-6012, message);
					}
				}
				catch(IOException ioex) 
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),-6012,"ISGetPdfPage_MT/Amazon S3 or HCP or Azure"," IOException occurred while fetching pdf page from Amazon S3 or HCP : "+ioex.getMessage(),false,null,ioex);
					message = "ISGetPdfPage_MT/Amazon S3 or HCP or Azure : IOException occurred while fetching pdf page from Amazon S3 or HCP : "+ioex.getMessage();	
					if(CImageServer.IsDebugLogEnabled)		
						CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = " + message + " :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
					throw new JPISException(-6012, message);
				}
				catch(OutOfMemoryError me)
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),-6018,"ISGetPdfPage_MT/Amazon S3 or HCP or Azure"," OutOfMemoryError occurred while fetching pdf page from Amazon S3 or HCP : "+me.getMessage(),false,null,me);
					message = "ISGetPdfPage_MT/Amazon S3 or HCP or Azure : OutOfMemoryError occurred while fetching pdf page from Amazon S3 or HCP : "+me.getMessage();
					if(CImageServer.IsDebugLogEnabled)		
						CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = " + message + " :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
					throw new JPISException(-6012, message);
				}
				finally
				{			
					if( removeLatch ){
						try {
							latch.countDown();
						}catch (Exception e) {
							CImageServer.writeErrorLog(CabinetName,"",e);
						}catch (Error e) {
							CImageServer.writeErrorLog(CabinetName,"",e);
						}
                           	
						try {
							CImageServer.mapReadLock.remove(strFileName);
						}catch (Exception e) {
							CImageServer.writeErrorLog(CabinetName,"",e);
						}catch (Error e) {
							CImageServer.writeErrorLog(CabinetName,"",e);
						}

						removeLatch = false;
					}

					if(instream != null)
					{
						instream.close();                     
					}
					if(fwriteStream != null)
					{
						fwriteStream.close();
					}
							
					if(stream != null)
					{
						stream.close();
					}
					if(CImageServer.IsDebugLogEnabled)		
						CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = before returning from finally block :\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
												                                                   
					endtime = System.currentTimeMillis();
	 
					// Each column is the gap between two of the timestamps. Stages this path never
					// sets stay at 0, so their columns can show negative values or the full
					// elapsed time.
					if(CImageServer.ISPACKTIMELOG)
					{
						String TimeMessage = "Time taken for DocOffset: "+DocOffset +" and VolBlockId: "+VolBlockId+" in ISGetPdfPage_MT"+"\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(time7-time6)+"\t"+(time8-time7)+"\t"+(endtime-time8)+"\t"+"Total Time :: "+(endtime-time1);
						CPISGeneral.ErrorLog_MT(0,0,"ISGetPdfPage_MT",TimeMessage,false,null);
					}
				} // finally
				}
			}
			else // for SMS
			{
				CSMSFileStruct SMSFile = new CSMSFileStruct();
				
				String strFileName = SMSFilePath.value;
				
				// With one document per physical file, the file name gets the document index and
				// "_d" appended. For example, path "x" and index 42 give "x_42_d".
				if(oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")){
					strFileName = strFileName + "_" + IsIndex.m_nDocIndex + "_d";
				}
				
				SMSFile.SetFileAttributes(strFileName,SMSLabel.value,196610,oneFormat.value,createdDate.value);
												
				// The server reads DocSize bytes starting at DocOffset within the volume block
				// file.
				SMSFile.m_nOffset =  DocOffset;
				SMSFile.m_nSize = DocSize;

				handleToSMS = new CSMSRqstr();
				
				time3 = System.currentTimeMillis();
				if(CImageServer.IsDebugLogEnabled)		
					CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = Before ISConnectToRemoteSMS_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
				
				// connect to the SMS from which the document is to be obtained
				ISConnectToRemoteSMS_MT(handleToSMS,SiteAddress,PortId,false,null);
				
				time4 = System.currentTimeMillis();

				if(CImageServer.IsDebugLogEnabled)		
					CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = After ISConnectToRemoteSMS_MT and before FetchPdfPage:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
					
				try{		
					int SMSStat = handleToSMS.FetchPdfPage(SMSFile,(short)PageNo,(short)0,Buf);	

					if(SMSStat !=0)
					{
						if(CImageServer.IsDebugLogEnabled)		
							CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = FetchPdfPage failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo> <SMSStat>"+SMSStat+"</SMSStat>"));
		  
						CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPdfPage_MT/FetchPdfPage",handleToSMS.m_errStr,false,null);
						message = "ISGetPdfPage_MT/FetchPdfPage : "+ handleToSMS.m_errStr;
						
						ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
						
						// Status 2 is the only one that triggers a retry on the archive server.
						// The global ArchiveFlag is checked first, and the cabinet-level flag is
						// used only when the global one is not "true".
						if(SMSStat == 2){
							String archiveFlag = "";
							String archiveIP = "";
							String archivePort = "";
										        	
							archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
							if(archiveFlag != null && "true".equalsIgnoreCase(archiveFlag)){
								//connect to server from archive server
								archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
								archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
								// The port read from the ini must parse as a short, or a
								// NumberFormatException leaves this path and the outer handler
								// reports it as -1000.
								ISConnectToRemoteSMS_MT(handleToSMS,archiveIP, Short.valueOf(archivePort).shortValue(),false,null);				        		
								SMSStat = handleToSMS.FetchPdfPage(SMSFile,(short)PageNo,(short)0,Buf);
								if(SMSStat !=0)
								{
									if(CImageServer.IsDebugLogEnabled)		
										CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPage_MT = FetchPage failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo> <SMSStat>"+SMSStat+"</SMSStat>"));
						  
									CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPage_MT/FetchPage",handleToSMS.m_errStr,false,null);
									message = "ISGetPage_MT/FetchPdfPage : "+ handleToSMS.m_errStr;
        							
									ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
									throw new JPISException(SMSStat,message);
								}
							} else if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag",CabinetName)))  {
            		        	
								archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp",CabinetName);
								archivePort = CImageServer.readIniForSMS("ArchiveSMSPort",CabinetName);
            		        
								ISConnectToRemoteSMS_MT(handleToSMS,archiveIP, Short.valueOf(archivePort).shortValue(),false,null, true);				        		
								SMSStat = handleToSMS.FetchPdfPage(SMSFile,(short)PageNo,(short)0,Buf);
								if(SMSStat !=0)
								{
									if(CImageServer.IsDebugLogEnabled)		
										CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPage_MT = FetchPage failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo> <SMSStat>"+SMSStat+"</SMSStat>"));
						  
									CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPage_MT/FetchPage",handleToSMS.m_errStr,false,null);
									message = "ISGetPage_MT/FetchPdfPage : "+ handleToSMS.m_errStr;
										
									ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
									throw new JPISException(SMSStat,message);
								}
							}
						}
						// Reached with a non-zero status when no archive retry applied. The
						// message still holds the first fetch error.
						if(SMSStat != 0)
							throw new JPISException(SMSStat,message);
					}
				}
				catch(OutOfMemoryError ISExcep)
				{
					if(CImageServer.IsDebugLogEnabled)		
						CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = Exception in FetchPdfPage:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
				
					CPISGeneral.ErrorLog_MT(3,-6018,"ISGetPdfPage_MT","Not enough memory available while fetching page from SMS",false,null,ISExcep);

					// The connection is closed here because the outer catch only disconnects for
					// exceptions that reach it.
					ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
					message="ISGetPdfPage_MT : Not enough memory available while fetching page from SMS";
					throw new JPISException(-6018,message);
				}
				if(CImageServer.IsDebugLogEnabled)		
					CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = After FetchPdfPage:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
				
				time5 = System.currentTimeMillis();

				ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
				
				endtime = System.currentTimeMillis();
				 
				if(CImageServer.ISPACKTIMELOG)
				{ 
					String TimeMessage = "Time taken for DocOffset: "+DocOffset +" and VolBlockId: "+VolBlockId+" in ISGetPdfPage_MT"+"\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(endtime-time5)+"\t"+"Total Time :: "+(endtime-time1);
					CPISGeneral.ErrorLog_MT(0,0,"ISGetPdfPage_MT",TimeMessage,false,null);
				}
				
				if(CImageServer.IsDebugLogEnabled)		
					CImageServer.writeImageServerDebugLog(CabinetName,("ISGetPdfPage_MT = Before returning from\tISGetPdfPage_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>"));
			}
		}
		catch(Exception e )
		{ 
			int JtsCode =-1000;

			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetPdfPage_MT/Exception",e.getMessage(),false,null,e);
			message = "ISGetPdfPage_MT/Exception : " + e.getMessage();
			if(handleToSMS != null)
				ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null); 
			throw new JPISException(JtsCode,message);
		}
		catch(Error er )
		{
			int JtsCode =-1000;

			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetPdfPage_MT/Error",er.getMessage(),false,null,er);
			message = "ISGetPdfPage_MT/Error : " + er.getMessage();
			if(handleToSMS != null)
				ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
			throw new JPISException(JtsCode,message);
		}
	}


	/**
	 * Implements the error, constant and open-mode interfaces so their constants can be used without
	 * qualification.
	 */
   
   /************************************************************************************
   Function	  : ISGetPage_MT
   Input  	  : IsIndex  	-> Indexing information
      			    SiteId		-> Site ID			
               SiteAddress	-> SMS site address 
               PortId	-> SMS port
               VolBlockId	-> Volume block ID
               VolBlockPath	-> SMS path of the volume block
               DocSize	-> Document Size
               DocOffset	-> Document Offset 
               StartPageNo	-> Start page number
               EndPageNo	-> End page number 
               Buf	-> Receives the fetched pages
               OldVolumeId -> Old volume ID
               DiskId	-> Disk ID
               Version	-> Version of Imgae services
   Returns	  : None
   Global Vars:
   Description: Fetches a range of pages from the SMS into Buf. When the fetch
                returns status 2, the archive SMS configured in the ini is tried.
   ************************************************************************************/   
    protected static void ISGetPage_MT(JPISIsIndex IsIndex,short SiteId, String SiteAddress,
                                       short  PortId, int VolBlockId, String VolBlockPath, 
                int DocSize, int DocOffset,int StartPageNo, int EndPageNo, 
                ByteArrayOutputStream Buf, 
                short OldVolumeId, short DiskId, String Version, JPDBString oneDocumentPerPNFileFlag,JPDBString oneFormat,JPDBString createdDate) throws JPISException 
                
    {
       // Only time1 through time5 and endtime feed the timing log below.
       long time1=0,time2=0,time3=0,time4=0,time5=0,time6=0,time7=0,time8=0,endtime=0;
       time1=System.currentTimeMillis(); 
       if (CImageServer.IsDebugLogEnabled) {
           CImageServer.writeImageServerDebugLog("","ISGetPage_MT = After entering ISGetPage_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>" +
               " <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>" +
               " <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
       }
       String message=null;      
       JPDBString ImgFileName = new JPDBString();
       CSMSRqstr handleToSMS = null;
       try
       {
    	   // The cabinet name is used both as a file name prefix in the one-format layout and as
    	   // the key for the cabinet-specific archive settings.
    	   String CabinetName = JPISCabinetName.getCabinetName();
                   if (CImageServer.IsDebugLogEnabled) {
                      CImageServer.writeImageServerDebugLog(CabinetName, "ISPack/CPISIOInterface(FileName) = after calling JPISCabinetName.getCabinetName() is CabinetName :"+CabinetName);
                    }
    	   	// A oneFormat value of exactly "Y" (case-sensitive) builds the name from the document
    	   	// index instead of the volume block ID. It then prefixes the cabinet and suffixes the
    	   	// document offset. For example, cabinet "CAB", built name "IMG" and offset 4096 give
    	   	// "CAB_IMG_4096". A null oneFormat value throws here and ends up as a -1000 failure.
    	   	if(oneFormat.value.equals("Y"))
    	   	{
            CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, IsIndex.m_nDocIndex, 
                SiteId, OldVolumeId, DiskId, Version,ImgFileName);
           	// File name pattern: <cabinet>_<image file name>_<offset>
        	ImgFileName.value=CabinetName + "_" + ImgFileName.value + "_" + DocOffset ;	

    	   	}
    	   	else 
    	   	{
           // In the per-volume-block layout the name comes from VolBlockId, and a failed build is
           // reported as -6001.
           if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, VolBlockId, 
                SiteId, OldVolumeId, DiskId, Version, ImgFileName))
           {
               CPISGeneral.ErrorLog_MT(3, -6001, "ISGetPage_MT/BuildImageFileName", 
                    "Conversion failed while building Image File Name", false,null);
               message = "ISGetPage_MT/BuildImageFileName : Conversion failed while building Image File Name";
               throw new JPISException(-6001,message);
           }
    	  }
           JPDBString SMSLabel = new JPDBString();
           JPDBString SMSFilePath = new JPDBString();
           // Any non-zero status from splitting the SMS path into label and file path is reported
           // as an invalid label length with code -6001.
           int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel, SMSFilePath);
           if ( Stat != 0) 
           {
               CPISGeneral.ErrorLog_MT(3,-6001,"ISGetPage_MT/ProcessSMSPath",
                        "Invalid SMS label length",false,null);
               message = "ISGetPage_MT/ProcessSMSPath : Invalid SMS label length";
               throw new JPISException(-6001,message);
           }
          time2=System.currentTimeMillis();
        // The image file name is appended directly with no separator added, so SMSFilePath must
        // already end in whatever separator the SMS expects.
        SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);
        CSMSFileStruct SMSFile = new CSMSFileStruct();
        String strFileName = SMSFilePath.value;
    	// oneDocumentPerPNFileFlag is compared case-insensitively, unlike oneFormat above.
    	if(oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")) {
    	   strFileName = strFileName + "_" + IsIndex.m_nDocIndex + "_d";
    	}
        SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value,196610,oneFormat.value,createdDate.value);
        // Offset and size locate this document inside the SMS file. Both are used by the primary
        // fetch and by any archive retry.
        SMSFile.m_nOffset = DocOffset;
        SMSFile.m_nSize = DocSize;
        // The handle is created only after the name and path checks pass. Earlier failures leave
        // it null, which the outer catch blocks test for before disconnecting.
        handleToSMS = new CSMSRqstr();
        time3=System.currentTimeMillis();     
        
           if (CImageServer.IsDebugLogEnabled) {
              CImageServer.writeImageServerDebugLog("","ISGetPage_MT = Before ISConnectToRemoteSMS_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>" +
                  " <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>" +
                  " <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
           }
        ISConnectToRemoteSMS_MT(handleToSMS,SiteAddress,PortId,
                                false, null);
           if (CImageServer.IsDebugLogEnabled) {
              CImageServer.writeImageServerDebugLog("","ISGetPage_MT = After ISConnectToRemoteSMS_MT and before FetchPageRange:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>" +
                  " <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>" +
                  " <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
           }
        time4=System.currentTimeMillis();
        try {
            // Page numbers are narrowed to short. Values above 32767 wrap to negative numbers
            // before they reach the SMS.
            int SMSStat = handleToSMS.FetchPageRange(SMSFile, (short)StartPageNo, (short)EndPageNo, Buf);
            if ( SMSStat != 0 )
            {
                if (CImageServer.IsDebugLogEnabled) {
                   CImageServer.writeImageServerDebugLog("","ISGetPage_MT = FetchPageRange failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>" +
                         " <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>" +
                         " <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>" +
                         " <SMSStat>"+SMSStat+"</SMSStat>");
                }
                CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPage_MT/FetchPageRange",handleToSMS.m_errStr,false,null);
              message = "ISGetPage_MT/FetchPageRange : " + handleToSMS.m_errStr;
                // The same handle is reused to connect to the archive SMS, so the primary
                // connection is closed before reconnecting.
                ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);              
              
               // Status 2 is the only fetch failure that gets a second try, against an archive
               // SMS. The global ArchiveFlag setting is checked first, and the cabinet-specific
               // one only when the global flag is not "true". Any other non-zero status skips this
               // block and is thrown below.
               if ( SMSStat == 2 ) 
               {   
                  String archiveFlag = "";
                  String archiveIP = "";
                  String archivePort = "";

                  archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
                  // readIniForSMS may return null here, so the null check comes before the
                  // comparison. A null or any value other than "true" selects the cabinet-specific
                  // settings.
                  if (archiveFlag != null && "true".equalsIgnoreCase(archiveFlag)) 
                  {
                   archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
                   archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
            
                  // Short.valueOf throws NumberFormatException when ArchiveSMSPort is missing,
                  // non-numeric or outside the short range. The outer catch then reports it as
                  // -1000.
                  ISConnectToRemoteSMS_MT(handleToSMS,archiveIP,Short.valueOf(archivePort).shortValue(),
                                    false, null);       

                
                       SMSStat = handleToSMS.FetchPageRange(SMSFile, (short) StartPageNo,  (short)EndPageNo, Buf);

                       if ( SMSStat != 0 )
                       {
                           if (CImageServer.IsDebugLogEnabled) 
                           {
                              CImageServer.writeImageServerDebugLog("","ISGetPage_MT = FetchPageRange failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>" +
                                " <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>" +
                                " <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>" +
                                " <SMSStat>"+SMSStat+"</SMSStat>");
                           }
                           CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPage_MT/FetchPage",handleToSMS.m_errStr,false,null);
                            message = "ISGetPage_MT/FetchPageRange : " + handleToSMS.m_errStr;
                            ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);              
                            throw new JPISException(SMSStat,message);
                       }
                   }
                 else 
                  {  
                   // Otherwise use the cabinet-specific archive settings
                      String tempCabinetName = CabinetName;
                      
                      if ("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag", tempCabinetName)))                          
                      {
                              archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp", tempCabinetName);
                              archivePort = CImageServer.readIniForSMS("ArchiveSMSPort", tempCabinetName);
                              
                            // This connect call passes an extra trailing true argument, unlike the
                            // primary and global-archive connects.
                            ISConnectToRemoteSMS_MT(handleToSMS,archiveIP,Short.valueOf(archivePort).shortValue(),
                                    false, null,true);       
                   
                         SMSStat = handleToSMS.FetchPageRange(SMSFile, (short) StartPageNo,  (short)EndPageNo, Buf);
              if ( SMSStat != 0 )
              {
                  if (CImageServer.IsDebugLogEnabled) {
                     CImageServer.writeImageServerDebugLog("","ISGetPage_MT = FetchPageRange failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>" +
                           " <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>" +
                           " <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>" +
                           " <SMSStat>"+SMSStat+"</SMSStat>");
                  }
                 CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPage_MT/FetchPage",handleToSMS.m_errStr,false,null);
				 message = "ISGetPage_MT/FetchPageRange : " + handleToSMS.m_errStr;
	             ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);              
                 throw new JPISException(SMSStat,message);
               }
                 }

                 }
              }
              // Non-zero statuses other than 2 are thrown here. After a successful archive retry
              // SMSStat is 0, so execution falls through to the normal success path. The archive
              // branches throw their own failures and disconnect first.
              if ( SMSStat != 0 )
              {
                 throw new JPISException(SMSStat,message);
              }
            }
        } catch (OutOfMemoryError ISExcep) {
           if (CImageServer.IsDebugLogEnabled) {
              CImageServer.writeImageServerDebugLog("","ISGetPage_MT = Exception in FetchPageRange:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>" +
                  " <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>" +
                  " <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
           }
           CPISGeneral.ErrorLog_MT(3,-6018,"ISGetPage_MT",
                "Not enough memory available while fetching pages from SMS", false,null, ISExcep);
           ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);                         
           message = "ISGetPage_MT : Not enough memory available while fetching pages from SMS";
           throw new JPISException(-6018,message);
         }    
        time5=System.currentTimeMillis();     
        if (CImageServer.IsDebugLogEnabled) {
           CImageServer.writeImageServerDebugLog("","ISGetPage_MT = After FetchPageRange:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>" +
               " <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>" +
               " <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
        }
        // This disconnect is on the success path. Every failure path inside the try disconnects on
        // its own before throwing.
        ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);    
        endtime=System.currentTimeMillis();     
        if(CImageServer.ISPACKTIMELOG)
        {
        String TimeMessage="";
        // The tab-separated columns, in order, are: name and path building, file struct setup,
        // connect, fetch (including any archive retry), and disconnect. For example, time1=1000,
        // time2=1005, time3=1006, time4=1020, time5=1120 and endtime=1122 log 5, 1, 14, 100, 2 and
        // a total of 122 ms.
        TimeMessage="Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+VolBlockId+" in ISGetPage_MT\t\t"+(time2-time1)+"\t"
        +(time3-time2)+"\t"
        +(time4-time3)+"\t"
        +(time5-time4)+"\t"
        +(endtime-time5)+"\tTotal Time :: "+(endtime-time1);
        CPISGeneral.ErrorLog_MT(0,0,"ISGetPage_MT",TimeMessage,false,null);
        TimeMessage="";
        }
        
           if (CImageServer.IsDebugLogEnabled) {
              CImageServer.writeImageServerDebugLog("","ISGetPage_MT = Before returning from ISGetPage_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>" +
                  " <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>" +
                  " <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
           }
        return;
      } catch ( Exception e )
      {
          // Any Exception raised in the try, including a JPISException thrown above if it is an
          // Exception, is logged and rethrown with code -1000. The original code is replaced.
          int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetPage_MT/Exception",e.getMessage(),false,null,e);
            message = "ISGetPage_MT/Exception : " + e.getMessage();
            if (handleToSMS != null) {
               ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
            }
            throw new JPISException(JtsCode,message);
      } catch ( Error er )
      {
          // Errors other than the OutOfMemoryError handled around the fetch also end up as code
          // -1000.
          int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetPage_MT/Error",er.getMessage(),false,null,er);
            message = "ISGetPage_MT/Error : " + er.getMessage();
            if (handleToSMS != null) {
               ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
           }
            throw new JPISException(JtsCode,message);
      }
    }


	/********************************************************************************************************
    ** Function Name : ISGetPage_MT()
    ** Description   : Fetches a range of TIF pages of a document, either through a local cache file
    **                 filled from Amazon S3, HCP or Azure, or from the SMS.
    **                 Fetched pages are written to the output Buffer.
    ** Input Parameters : IsIndex - JPISIsIndex Structure contains, Index information,
    **                              DocIndex - MainDocument.Index,
    **                              SubdocIndex - SubDocument.Info.
    **                    SiteId - ID of the SMS site from which data has to be fetched.
    **                    SiteAddress - Address of the SMS site.
    **                    VolBlockId - Document Offset in the SMS volume.
    **                    VolBlockPath - Offset information specifying SMS label and file path.
    **                    DocSize - Size of the document.
    **                    OldVolumeId - Old volume id of a migrated document.
    **                    StartPageNo - Start page number from where data has to be collected.
    **                    EndPageNo - Page number till which data has to be collected.
    **                    oneFormat - If "Y", the image file name is built from the document index
    **                                instead of the VolBlockId.
    ** Output Variable  : Buf - Contains fetched tiffdata.
    ** Errors           : Thrown as JPISException.
	*********************************************************************************************************/

    protected static void ISGetPage_MT(JPISIsIndex IsIndex,short SiteId,
                                    String SiteAddress,short PortId,int VolBlockId,
                                    String VolBlockPath,int DocSize, int DocOffset,
                                    int StartPageNo,int EndPageNo, ByteArrayOutputStream Buf, 
                                    short OldVolumeId ,short DiskId,String Version,
                                   String CabinetName,short SMSType,JtsImgSrvr JtsIsrvr,JPDBString oneDocumentPerPNFileFlag,JPDBString oneFormat,JPDBString createdDate)
                                       throws JPISException
    {
    	long time1 = 0;
		long time2 =0, time3 = 0, time4 = 0, time5 = 0, time6 = 0;
		
		long time7 = 0, time8 = 0, time9 = 0;
		long endtime = 0;
		time1 = System.currentTimeMillis();
		if(CImageServer.IsDebugLogEnabled)
		CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = After entering ISGetPage_MT:\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
       	         "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
       	         "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
        String message=null;
        JPDBString ImgFileName=new JPDBString();

        CSMSRqstr handleToSMS = null;
		OutputStream stream = null;
        try
        {
        	
        if( oneFormat.value.equals("Y"))
		{
			CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,IsIndex.m_nDocIndex,SiteId,OldVolumeId,DiskId,Version,ImgFileName);
			// In oneFormat mode, the name is built from DocIndex rather than VolBlockId, then
			// wrapped with the cabinet name and offset. Its boolean result is not checked here,
			// unlike the branch below.
			ImgFileName.value = CabinetName+"_"+ImgFileName.value+"_"+DocOffset;
		}
		else
		{
			if(CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,VolBlockId,SiteId,OldVolumeId,DiskId,Version,ImgFileName)==false)
			{
					CPISGeneral.ErrorLog_MT(3,-6001,"ISGetPage_MT/BuildImageFileName","Conversion failed while building Image File Name",false,null);
    		        
					message="ISGetPage_MT/BuildImageFileName : Conversion failed while building Image File Name";
					throw new JPISException(-6001,message);
			}
		}
        		

        JPDBString SMSLabel=new JPDBString();
        JPDBString SMSFilePath=new JPDBString();

        int Stat=CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
        if(Stat!=0)
		{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISGetPage_MT/ProcessSMSPath","Invalid SMS label length",false,null);
    		    message="ISGetPage_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001,message);
		}
		
		time2 = System.currentTimeMillis();
        // The SMS file path and the image file name are joined without a separator, so SMSFilePath
        // must already end with whatever delimiter the store expects.
        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
       
     
        String strFileName = SMSFilePath.value;
        
        if(oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y"))
        {
        	// With one document per file, the document index is appended. For example, DocIndex
        	// 123 turns "path" into "path_123_d".
        	strFileName = strFileName+"_"+IsIndex.m_nDocIndex+"_d";
        }

        
		
	      // SMSType values above 1 take the cloud path: the document is cached in CacheDir, and
	      // pages are cut from that cache file. Lower values fetch the page range directly from an
	      // SMS over a socket.
	      if(SMSType > 1)
	      {
		
				if(!(oneFormat.value.equals("Y")))
				{
					// In the cloud path without oneFormat, the cache name is the lower-cased
					// cabinet, the SMS path and the offset. For example, cabinet "Cab", path
					// "vol/img" and offset 10 give "cab_vol/img_10". This replaces any "_d" suffix
					// added above.
					strFileName = CabinetName.toLowerCase()+"_"+SMSFilePath.value+"_"+DocOffset;			  	
				}

				/*
				* - Document Index Mark value configuration
				*/
				
				int documentIndexMark = getDocIndexFromStr(CImageServer.readIniForSMS("DOCUMENTINDEXMARK",CabinetName));
				
				// A DOCUMENTINDEXMARK of 0 turns this rule off. Otherwise, documents whose index
				// is at or below the mark use the configured cabinet prefix in place of the
				// lower-cased cabinet name.
				if(documentIndexMark!= 0 && IsIndex.m_nDocIndex <= documentIndexMark)
				{
					String prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE",CabinetName);
					strFileName = prefixreturned+"_"+SMSFilePath.value+"_"+DocOffset;
				}
			 
				File tempFile  = new File(CImageServer.CacheDir,strFileName);
				FileOutputStream fwriteStream = null;
			
				InputStream instream = null;
		        FileOutputStream fout=null;
		        FileInputStream fin=null;
		        
		        // A random suffix keeps concurrent requests for the same document from sharing
		        // temporary page files. Both files are deleted in finally.
		        File SrcFile = new File(CImageServer.CacheDir,strFileName+"_retrieveSrcPage"+"tif"+(new SecureRandom().nextInt()));
			    File DestFile = new File(CImageServer.CacheDir,strFileName+"_retrieveDestPage"+"tif"+(new SecureRandom().nextInt()));  
		    
		        String smsName = null;
		        String folderName = null;
		        // The SMS label may be "name:folder". For example, "sms1:docs" gives smsName
		        // "sms1" and folderName "docs". A label with no colon gives an empty folderName.
		        // Only the text after the first colon becomes the folder.
		        int pos = SMSLabel.value.indexOf(":",0);
		        CountDownLatch latch = null;
		        boolean removeLatch = false;
		        
		        if(pos == -1)
		        {
		        	smsName = SMSLabel.value;
		        	folderName = "";
		        }
		        else
		        {
		        	smsName = SMSLabel.value.substring(0,pos);
		        	folderName = SMSLabel.value.substring(pos+1);
		        }
		        try
			    {		
			        	if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = before checking for image in local cache dir :\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
			       	         "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
			       	         "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
			       	 	 
			       	 	 
		        		//If the required document is not there locally or size does not matches get it and increment the count of how many requests are remaining
				         if( (tempFile.exists() == false) || (tempFile.length() != DocSize))
				         {
				         	// This per-file latch lets only one request download a given cache
				         	// file. The first request registers a latch and downloads the file.
				         	// Later requests for the same strFileName find the latch and wait on
				         	// it. The get and put are two separate steps, so two requests arriving
				         	// together can both see null.
				         	latch = CImageServer.mapReadLock.get(strFileName);
				         
				         	if(latch ==  null)
				         	{
				         		if(CImageServer.IsDebugLogEnabled)
								CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = adding latch to map :\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
					       	         "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
					       	         "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
					       	 		latch = new CountDownLatch(1);
				         			CImageServer.mapReadLock.put(strFileName,latch);
				        			// removeLatch stays true until the download succeeds. If
				        			// getDocument throws, the finally block still counts down and
				        			// removes the latch, so waiting requests are released instead
				        			// of blocking forever.
				        			removeLatch = true;
				        			
				        			// The request count per cache file is kept in PageMap. A
				        			// missing entry starts at 1, and an existing one is
				        			// incremented. The waiting branch below counts the same way.
				        			if(CImageServer.cachePageDocs == false)
						            {
							         	Integer counter = (Integer)CImageServer.PageMap.get(strFileName);		
						            	//if count already exist in Map just increase its count else initialize to 1.
						            	if(counter == null)
						            	{
						            		counter = new Integer(1);
						            	}
						            	else
						            	{
						            		counter = new Integer(counter.intValue()+1);
						            	}
						            	CImageServer.PageMap.put(strFileName,counter);
						        	}
						        	    
				         		 
				         		   	CPISClient client = CPISClient.get(SMSType);

					         		fwriteStream = new FileOutputStream(tempFile);
				         		   	try
					         		{
						         		client.getDocument(strFileName,fwriteStream,SiteId,SMSLabel.value,CabinetName,JtsIsrvr,IsIndex.m_nDocIndex,IsIndex.m_sVolumeId,VolBlockId,DocSize);
					         		}
					             	/*
					                 * - Document retrieve from another folder while docindex is less then archived docindex
					                 */
					                 catch(JPISException JPISex)
					                 {
					                 	// The first download failed, so retry with the name built
					                 	// from the configured cabinet prefix. With no prefix
					                 	// configured, the original exception is rethrown
					                 	// unchanged. The retry writes into the same fwriteStream
					                 	// opened above.
					                 	String prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE",CabinetName);
					                 	//throw exception if no prefix is configured
					           	 	if((prefixreturned == null || prefixreturned.equals("")))
					           	 	{
							
					           	 		throw JPISex;
					           	 	}
					           	 	// strFileName is reassigned here. The later map removal and
					           	 	// the cache-file deletion in finally then use the prefixed
					           	 	// name, not the one the latch was registered under.
					           	 	strFileName = prefixreturned+"_"+SMSFilePath.value+"_"+DocOffset;
					           	 	client.getDocument(strFileName,fwriteStream,SiteId,SMSLabel.value,CabinetName,JtsIsrvr,IsIndex.m_nDocIndex,IsIndex.m_sVolumeId,VolBlockId,DocSize);
					                 }
					        	
					         	
					        	time6 = System.currentTimeMillis();
		        				if(CImageServer.IsDebugLogEnabled)
					        	CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = after fetching from Amazon S3 or HCP or Azure stream :\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
			       	         	"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
			       	         	"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
							
							// Count down before removing the map entry so every request already
							// holding this latch is woken. Clearing removeLatch afterwards stops
							// the finally block from releasing it a second time.
							latch.countDown();
							
							CImageServer.mapReadLock.remove(strFileName);
							

							removeLatch = false;
							
							
				         	}
				         	else
				         	{
				 			    if(CImageServer.cachePageDocs == false)
					            {
						         	Integer counter = (Integer)CImageServer.PageMap.get(strFileName);		
					            	//if count already exist in Map just increase its count else initialize to 1.
					            	if(counter == null)
					            	{
					            		counter = new Integer(1);
					            	}
					            	else
					            	{
					            		counter = new Integer(counter.intValue()+1);
					            	}
					            	CImageServer.PageMap.put(strFileName,counter);
					            }		 			 		        	
							 						
							// In Waiting state : another GetPage is already reading the same document, wait for it.
							if(CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT =  In wait state : \r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
			       	         	"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
			       	         	"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
						
							try
							{
								// An interrupted wait is only logged. The code then falls through
								// to the size check below, so an interrupt ends up as a "read not
								// completed" failure unless the file is already complete.
								latch.await();
							}
							catch(InterruptedException iex)
							{
								CImageServer.writeErrorLog(CabinetName,"", iex);
							}
					
							
							//The read by the other request did not complete.
							if(tempFile.exists() == false || (tempFile.length() != DocSize))
							{
								CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),-6012,"ISGetPage_MT/Amazon S3 or HCP or Azure"," Read not completed. Retry. : " ,false,null,null);
		    			
		    					message="ISGetPage_MT/Amazon S3 or HCP or Azure : Read not completed Retry. : ";
								if(CImageServer.IsDebugLogEnabled)
								CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = "+message+" : \r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
					       	         	"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
					       	         	"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
								
								throw new JPISException(getSMSTypeErrorCode(SMSType), message);
							}
				         	}
				         }
					
	   		   	
				time7 = System.currentTimeMillis();
					ByteArrayOutputStream outData = new ByteArrayOutputStream();
					int PageIndex = 0;
					
					// The first page is written to DestFile. Each later page goes to SrcFile, and
					// appendTif6IntoTif6 then appends it to DestFile. For example, StartPageNo 2
					// and EndPageNo 4 give page 2 in DestFile, then pages 3 and 4 appended in
					// order. outData is reset after each page so pages do not pile up in memory.
					// If EndPageNo is below StartPageNo, the loop never runs and DestFile is never
					// created.
					for(PageIndex=StartPageNo;PageIndex<=EndPageNo;PageIndex++)
                    {
                    	if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = before fetching image for page no : "+PageIndex+"\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
							"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
							"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");

                    	Tif6.retrieveTif6Page(tempFile.getAbsolutePath(),PageIndex,outData);
                    	
				      	if(PageIndex==StartPageNo)
                    	{
                			fout=new FileOutputStream(DestFile);
                			byte[] pageBytes = outData.toByteArray();
                	   		fout.write(pageBytes);
                	   		outData.reset();
                	   		fout.close();
                	   		fout = null;
                	   		
                		}
                		else 
                		{
                			//For Next Src file creation
                			fout=new FileOutputStream(SrcFile);
                			byte[] pageBytes = outData.toByteArray();
                	   		fout.write(pageBytes);
                	   		outData.reset();
                	   		fout.close();
                	   		fout = null;

							Tif6.appendTif6IntoTif6(SrcFile.getAbsolutePath(),DestFile.getAbsolutePath());
                		}



                    }
                    time8 = System.currentTimeMillis();
				if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = before fetching image from temporary dest file : \r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
							"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
							"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
                int ch;
    			//copy the temporary destination file into Buf
    			fin = new FileInputStream(DestFile);
    			// The temporary file is copied into Buf one byte at a time. Buf is the caller's
    			// output and receives the whole multi-page TIF.
    			while((ch=fin.read()) !=-1)
				Buf.write(ch);
				fin.close();
				fin = null;
				time9 = System.currentTimeMillis();
        	}        								
        	catch(FileNotFoundException e)
        	{
	    		CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),-6004,"ISGetPage_MT/Amazon S3 or HCP or Azure","Exception occurred while fetching tiff page range from Amazon S3 or HCP or Azure : "+e.getMessage() ,false,null,e);
                
	    		message="ISGetPage_MT/Amazon S3 or HCP or Azure : Exception occurred while fetching tiff page range from Amazon S3 or HCP or Azure : "+e.getMessage();
				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = "+message+" : \r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	       	         	"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	       	         	"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
					
				throw new JPISException(getSMSTypeErrorCode(SMSType), message);
				
    		}
			catch(IllegalAccessException e)
			{
	    		CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),getSMSTypeErrorCode(SMSType),"ISGetPage_MT/Amazon S3 or HCP or Azure"," IllegalAccessException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : "+e.getMessage() ,false,null,e);
                
	    		message="ISGetPage_MT/Amazon S3 or HCP or Azure : IllegalAccessException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : "+e.getMessage();
				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = "+message+" : \r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	       	         	"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	       	         	"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
					
				throw new JPISException(-6012, message);
			}
			catch(NGIMException e)
			{
	    		CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),getSMSTypeErrorCode(SMSType),"ISGetPage_MT/Amazon S3 or HCP or Azure"," NGIMException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : "+e.getMessage() ,false,null,e);
                
	    		message="ISGetPage_MT/Amazon S3 or HCP or Azure: NGIMException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : "+e.getMessage();
				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = "+message+" : \r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	       	         	"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	       	         	"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
					
				throw new JPISException(-6012, message);
			}
    		catch(IOException e)
    		{
	        	CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),-6012,"ISGetPage_MT/Amazon S3 or HCP"," IOException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : "+e.getMessage() ,false,null,e);
                
    			message="ISGetPage_MT/Amazon S3 or HCP : IOException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : "+e.getMessage();
    			
    			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = "+message+" : \r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	       	         	"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	       	         	"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
					
    	    	throw new JPISException(-6012,message);
    		}
    		catch(OutOfMemoryError e)
    		{
	        	CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),-6018,"ISGetPage_MT/Amazon S3 or HCP"," OutOfMemoryError occurred while fetching tiff page range from Amazon S3 or HCP or Azure : "+e.getMessage() ,false,null,e);
                
    			message="ISGetPage_MT/Amazon S3 or HCP : OutOfMemoryError occurred while fetching tiff page range from Amazon S3 or HCP or Azure : "+e.getMessage();
    			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = "+message+" : \r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	       	         	"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	       	         	"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
					
    	    	throw new JPISException(-6012,message);
    		}
		    finally
		    {
		    // This block runs on success and on failure. It releases a latch this request still
		    // owns, closes the streams, and removes the temporary files.
		    if(removeLatch)
			{
				try
		    	{
					latch.countDown();
		    	}
		    	catch(Exception e)
		    	{
		    		CImageServer.writeErrorLog(CabinetName,"",e);
		    	}
		    	catch(Error e)
		    	{
		    		CImageServer.writeErrorLog(CabinetName,"",e);
		    	}
		    	try
		    	{
					CImageServer.mapReadLock.remove(strFileName);
				}
		    	catch(Exception e)
		    	{
		    		CImageServer.writeErrorLog(CabinetName,"",e);
		    	}
		    	catch(Error e)
		    	{
		    		CImageServer.writeErrorLog(CabinetName,"",e);
		    	}
	
				removeLatch = false;
			}
			if(instream != null)
			{
				instream.close();
			}
			if(fwriteStream != null)
			{
				fwriteStream.close();
			}
			if(fin != null)
			{
				fin.close();
			}
			if(fout != null)
			{
				fout.close();
			}
            if(SrcFile.exists())			
				SrcFile.delete();
			if(DestFile.exists())			
				DestFile.delete();

			// The cache file under the current strFileName is deleted whenever it is a regular
			// file, whatever cachePageDocs is set to.
			File file = new File(CImageServer.CacheDir,strFileName);
			if(file.isFile() && file.exists())
			{
				file.delete();
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = After deleting file from cache");
			}
			if(stream != null)
			{
				stream.close();
			}
			// When page documents are not cached, the downloaded file is also removed through
			// tempFile. PageMap counts requests per file only in this mode.
			if(CImageServer.cachePageDocs == false)
			{
				tempFile.delete();
				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = after deleting from cache dir : \r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
					"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
					"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
			}
		if(CImageServer.IsDebugLogEnabled)
		CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = before retruning from the finally block : \r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
					"</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
					"</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
			endtime = System.currentTimeMillis();
			// These are tab-separated phase durations. On this path time3, time4 and time5 are
			// never set and stay 0, so several columns come out negative or zero. Only the total
			// (endtime-time1) is a true elapsed time. If an exception skipped some timestamps,
			// their columns are meaningless too.
			if(CImageServer.ISPACKTIMELOG){
				String TimeMessage="Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+VolBlockId+" in ISGetPage_MT\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"
						+(time7-time6)+"\t"+(time8-time7)+"\t"+(time9-time8)+"\t"+(endtime-time9)+"\tTotal Time :: "+(endtime-time1);
				CPISGeneral.ErrorLog_MT(0,0,"ISGetPage_MT",TimeMessage,false,null);
			}
		    }
			 		
         
         }
         else
         {

        //SMS file attributes are filled
        CSMSFileStruct SMSFile=new CSMSFileStruct();
		
        	// The offset and size are set after SetFileAttributes, so the fetch reads DocSize
        	// bytes starting at DocOffset within the SMS file.
        	SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value,196610,oneFormat.value,createdDate.value);
		SMSFile.m_nOffset=DocOffset;
		SMSFile.m_nSize=DocSize;

			
		handleToSMS=new CSMSRqstr();

		time3 = System.currentTimeMillis();

		if(CImageServer.IsDebugLogEnabled)
		CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = Before ISConnectToRemoteSMS_MT:\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	                 "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	                 "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
		ISConnectToRemoteSMS_MT(handleToSMS,SiteAddress,PortId,false,null);
		if(CImageServer.IsDebugLogEnabled)
		CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = After ISConnectToRemoteSMS_MT and before FetchPageRange:\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	                 "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	                 "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
		time4 = System.currentTimeMillis();
	        
		    	try
		    	{
		// Page numbers are narrowed to short, so values above 32767 wrap to negative numbers
		// before they reach the SMS.
		int SMSStat=handleToSMS.FetchPageRange(SMSFile,(short)StartPageNo,(short)EndPageNo,Buf);
			if(SMSStat!=0)
			{
				if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = FetchPageRange failed:\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	                 "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	                 "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo> <SMSStat>" + SMSStat +
				 "</SMSStat>");
				CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPage_MT/FetchPageRange",handleToSMS.m_errStr,false,null);
		
    			message="ISGetPage_MT/FetchPageRange : "+handleToSMS.m_errStr;
				ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);

				/* If the SMS is not available, try reading the image from the archive SMS */
				if(SMSStat==2)
				{
					String archiveFlag = "";
					String archiveIP = "";
					String archivePort = "";

        		 	archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
        			if(archiveFlag != null && ("true").equalsIgnoreCase(archiveFlag))
					{
        				archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
        				archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
        				
        				//Making connection with SMS for fetching Document
       					ISConnectToRemoteSMS_MT(handleToSMS,archiveIP,Short.valueOf(archivePort).shortValue(),false,null);
					
       					//fetching the page from the archive SMS
						SMSStat=handleToSMS.FetchPageRange(SMSFile,(short)StartPageNo,(short)EndPageNo,Buf);
						if(SMSStat!=0)
						{
							if(CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = FetchPageRange failed:\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
				                 "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
				                 "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo> <SMSStat>" + SMSStat +
							 "</SMSStat>");
							CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPage_MT/FetchPage",handleToSMS.m_errStr,false,null);
				
	    					message="ISGetPage_MT/FetchPageRange : "+handleToSMS.m_errStr;
							ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
							throw new JPISException(SMSStat, message);
						}
					}
					
					/* Otherwise try the archive SMS configured for the cabinet */
					else if(("true").equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag",CabinetName)))
					{
            			archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp",CabinetName);
            			archivePort = CImageServer.readIniForSMS("ArchiveSMSPort",CabinetName);
            			
            			//Making connection with SMS for fetching Document
						ISConnectToRemoteSMS_MT(handleToSMS,archiveIP,Short.valueOf(archivePort).shortValue(),false,null,true);
                            
						//fetching the page from the archive SMS
						 SMSStat=handleToSMS.FetchPageRange(SMSFile,(short)StartPageNo,(short)EndPageNo,Buf);
						if(SMSStat!=0)
						{
							if(CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = FetchPageRange failed:\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
				                 "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
				                 "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo> <SMSStat>" + SMSStat +
							 "</SMSStat>");
							CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPage_MT/FetchPage",handleToSMS.m_errStr,false,null);
				
	    					message="ISGetPage_MT/FetchPageRange : "+handleToSMS.m_errStr;
							ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
							throw new JPISException(SMSStat, message);
						}
					}

				}
				// Reached when the status was not 2, or when no archive was configured. The
				// original failure is reported with the first SMS status and message.
				if(SMSStat!=0)
				{
		        		throw new JPISException(SMSStat, message);
				}
            		}
			}
		    	catch(OutOfMemoryError ISExcep)
		    	{
			if(CImageServer.IsDebugLogEnabled)
			CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = Exception in FetchPageRange:\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	                 "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	                 "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
			// OutOfMemoryError while fetching from the SMS is mapped to -6018. The connection is
			// closed first so the socket is not left open.
			CPISGeneral.ErrorLog_MT(3,-6018,"ISGetPage_MT","Not enough memory available while fetching pages from SMS",false,null,ISExcep);

				ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
	    			message="ISGetPage_MT : Not enough memory available while fetching pages from SMS";
			throw new JPISException(-6018,message);
		    	}
		time5 = System.currentTimeMillis();
		if(CImageServer.IsDebugLogEnabled)
		CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = After FetchPageRange:\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	                 "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	                 "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
							
		// The SMS connection is closed only after the full range has been written to Buf.
		ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
		endtime = System.currentTimeMillis();
		if(CImageServer.ISPACKTIMELOG){
			String TimeMessage="Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+VolBlockId+" in ISGetPage_MT\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"
					+(endtime-time5)+"\tTotal Time :: "+(endtime-time1);
			CPISGeneral.ErrorLog_MT(0,0,"ISGetPage_MT",TimeMessage,false,null);
		}
		if(CImageServer.IsDebugLogEnabled)
		CImageServer.writeImageServerDebugLog(CabinetName,"ISGetPage_MT = Before returning from ISGetPage_MT:\r\n\t<VolumeId>" + IsIndex.m_sVolumeId +
	                 "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId +
	                 "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
       
	           }
        }

        catch(Exception e)
        {
        	// This is the last catch. Anything not handled above is logged, and the SMS connection
        	// is closed if one was opened. The failure is rethrown with code -1000 and the
        	// original message.
        	CImageServer.writeErrorLog(CabinetName,"",e);
			int JtsCode=-1000;
        	CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetPage_MT/Exception",e.getMessage(),false,null,e);
			message="ISGetPage_MT/Exception : "+e.getMessage();
			if(handleToSMS!=null)
			ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
			 
            		throw new JPISException(JtsCode,message);
        }
		catch(Error er)
        {
			// Errors other than those handled above are also turned into a JPISException with code
			// -1000. Callers therefore see a single exception type.
			int JtsCode = -1000;
        	CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetPage_MT/Error",er.getMessage(),false,null,er);
			message="ISGetPage_MT/Error : "+er.getMessage();
			if(handleToSMS!=null)
			ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
			
            	   	throw new JPISException(JtsCode,message);
        }
	
    }


	/**
	 * This class contains IS functions related to Remote SMS Server.
	 */
	protected static void ISGetDocInFile_MT(JPISIsIndex IsIndex, short ClientSite, int VolBlockId,
                                            String VolBlockPath, int ReadSize, int DocOffset, String FileName,
                                            short OldVolumeId, short DiskId, String Version, CSMSRqstr hRemoteSMSSrc,
                                            boolean RepLogFlag, RandomAccessFile repLogFile, String CabinetName, short SMSType,
                                            JtsImgSrvr JtsIsrvr, String FileExt, String FileType, JPDBString
                                            oneDocumentPerPNFileFlag)
			throws JPISException
	{
		// These timestamps mark the phases reported in the time log. time2 follows the path split,
		// time3 the local file open, time4 the chunk loop, and endtime the tail write.
		long time1=0, time2=0, time3=0, time4=0, time5=0, time6=0, time7=0, time8=0, endtime=0;
		time1 = System.currentTimeMillis();
		String message = null;

		JPDBString ImgFileName = new JPDBString();

        try {
            // The image file name is built from the volume, block, site, disk and version. A false
            // result aborts the method before anything is read or created.
            if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, VolBlockId, ClientSite, OldVolumeId,
                    DiskId, Version, ImgFileName)) {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISGetDocInFile_MT",
                        "Conversion failed while building Image File name", RepLogFlag, repLogFile);
                message = "Conversion failed while building Image File name";
                throw new JPISException(-6001, message);
            }

            JPDBString SMSLabel = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();

            /*
            *  Split the SMS path coming from database into label name as SMS label name and the SMS file name which contains the path of the file
            *
            */
            int Stat;

            // A non-zero status from splitting the stored path stops the method before the local
            // file is created.
            Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
            if (Stat != 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISGetDocInFile_MT",
                        "Invalid SMS label length", RepLogFlag, repLogFile);
                message = "Invalid SMS label length";
                throw new JPISException(-6001, message);
            }
            time2 = System.currentTimeMillis();


//			 Append the file name and extension to the SMS file path
            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

            CSMSFileStruct SMSFile = new CSMSFileStruct();

            String strFileName = SMSFilePath.value;

            // The SMS file name gets a suffix in two cases. For FileType "V" or "U" it becomes
            // path_docIndex.ext, e.g. "img" with index 42 and ext "tif" gives "img_42.tif".
            // Otherwise, if the one-document-per-file flag is "Y", it becomes "img_42_d". The flag
            // is only read when FileType is neither "V" nor "U".
            if (("V".equals(FileType)) || ("U".equals(FileType)) ||
                    (oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y"))) {
                if (("V".equals(FileType)) || ("U".equals(FileType))) {
                    strFileName = (new StringBuilder(strFileName).append("_").append(IsIndex.m_nDocIndex).append(".")
                            .append(FileExt)).toString();
                } else {
                    strFileName = (new StringBuilder(strFileName).append("_").append(IsIndex.m_nDocIndex).append("_d")).toString();
                }
            }

            // The name and label set here identify the remote file for every ReadFile call below.
            // Only the offset and size change per read.
            SMSFile.SetFileAttributes(strFileName, SMSLabel.value, 196610);

//			 Open the output file (i.e. the specified local file) for output
            FileOutputStream fwriteStream;

            try {

                // Opening the canonical path truncates any existing file of that name. The file is
                // created before any SMS read, so a later read failure leaves a partial or empty
                // file behind.
                fwriteStream = new FileOutputStream(new File(FileName).getCanonicalFile());

            } catch (IOException e) {
                CPISGeneral.ErrorLog_MT(4, -6012, "ISGetDocInFile_MT",
                        "Exception occured while creating the file : " + FileName.trim() + ". " + e.getMessage(),
                        RepLogFlag, repLogFile, e);
                message = "Exception occured while creating the file : " + FileName.trim() + ". " + e.getMessage();
                throw new JPISException(-6012, message);
            }
            time3 = System.currentTimeMillis();


//			 Process 620K of Data At One Time
            while (ReadSize >= 634880) {
                byte[] outData = new byte[634880];
//				 Read the Document Data from SMS
                SMSFile.m_nOffset = DocOffset;
                SMSFile.m_nSize = 634880;

                try {
                    int SMSStat = hRemoteSMSSrc.ReadFile(SMSFile, outData);

                    if (SMSStat != 0) {
                        CPISGeneral.ErrorLog_MT(3, -6001, "ISGetDocInFile_MT",
                                "ReadFile" + hRemoteSMSSrc.m_errStr, RepLogFlag, repLogFile);
                        message = hRemoteSMSSrc.m_errStr;
                        fwriteStream.close();
                        throw new JPISException(-6001, message);
                    }
                } catch (OutOfMemoryError ISExcep) {
                    CPISGeneral.ErrorLog_MT(3, -6001, "ISGetDocInFile_MT",
                            "Not enough memory available while reading doc from SMS", RepLogFlag, repLogFile, ISExcep);

                    try {
                        if (fwriteStream != null)
                            fwriteStream.close();
                    } catch (IOException e) {
                        CImageServer.writeErrorLog(CabinetName, "", e);
                    }
                    message = "Not enough memory available while reading doc from SMS";
                    throw new JPISException(-6001, message);
                } catch (IOException e) {
                    CPISGeneral.ErrorLog_MT(3, -6001, "ISGetDocInFile_MT",
                            "Exception while closing the file. " + e.getMessage(), RepLogFlag, repLogFile, e);

                    try {
                        if (fwriteStream != null)
                            fwriteStream.close();
                    } catch (IOException excep) {
                        CImageServer.writeErrorLog(CabinetName, "", excep);
                    }
                    message = "Exception while closing the file. " + e.getMessage();
                    throw new JPISException(-6001, message);
                }

                try {

//					 Write this chunk to the output File
                    fwriteStream.write(outData, 0, Array.getLength(outData));
                    fwriteStream.flush();

                    // The offset and remaining size advance only after a successful write. A
                    // failure therefore never skips data silently, because the method throws
                    // instead.
                    DocOffset += 634880;
                    ReadSize -= 634880;
                } catch (IOException ISExcep) {

                    CPISGeneral.ErrorLog_MT(4, -6012, "ISGetDocInFile_MT",
                            "Exception occured while writing to the file : " + FileName.trim() + ". " +
                                    ISExcep.getMessage(), RepLogFlag, repLogFile, ISExcep);
                    try {
                        fwriteStream.close();
                    } catch (IOException e) {
                        CImageServer.writeErrorLog(CabinetName, "", e);
                    }
                    message = "Exception occured while writing to the file : " + FileName.trim() + ". " +
                            ISExcep.getMessage();
                    throw new JPISException(-6012, message);
                } catch (OutOfMemoryError ISExcep) {
                    CPISGeneral.ErrorLog_MT(3, -6018, "ISGetDocInFile_MT",
                            "Not enough memory available while preparing doc on local disk", RepLogFlag,
                            repLogFile, ISExcep);

                    try {
                        fwriteStream.close();
                    } catch (IOException e) {
                        CImageServer.writeErrorLog(CabinetName, "", e);
                    }
                    message = "Not enough memory available while preparing doc on local disk. ";
                    throw new JPISException(-6018, message);
                }
            }
            time4 = System.currentTimeMillis();


//			Process Last Remaining Data
            if ((ReadSize > 0) && (ReadSize < 634880)) {
                byte[] outData = new byte[ReadSize];
                // Read the Document Data from SMS
                SMSFile.m_nOffset = DocOffset;
                SMSFile.m_nSize = ReadSize;

                try {
                    int SMSStat = hRemoteSMSSrc.ReadFile(SMSFile, outData);

                    if (SMSStat != 0) {
                        CPISGeneral.ErrorLog_MT(3, -6001, "ISGetDocInFile_MT",
                                "ReadFile" + hRemoteSMSSrc.m_errStr, RepLogFlag, repLogFile);
                        message = hRemoteSMSSrc.m_errStr;
                        fwriteStream.close();
                        throw new JPISException(-6001, message);
                    }
                } catch (OutOfMemoryError ISExcep) {
                    CPISGeneral.ErrorLog_MT(3, -6001, "ISGetDocInFile_MT",
                            "Not enough memory available while reading last chunk from SMS", RepLogFlag,
                            repLogFile, ISExcep);

                    try {
                        if (fwriteStream != null)
                            fwriteStream.close();
                    } catch (IOException e) {
                        CImageServer.writeErrorLog(CabinetName, "", e);
                    }
                    message = "Not enough memory available while reading last chunk from SMS";
                    throw new JPISException(-6001, message);
                } catch (IOException e) {
                    CPISGeneral.ErrorLog_MT(3, -6001, "ISGetDocInFile_MT",
                            "Exception occured while closing the file. " + e.getMessage(), RepLogFlag, repLogFile, e);

                    try {
                        if (fwriteStream != null)
                            fwriteStream.close();
                    } catch (IOException excep) {
                        CImageServer.writeErrorLog(CabinetName, "", excep);
                    }
                    message = "Exception occured while closing the file. " + e.getMessage();
                    throw new JPISException(-6001, message);
                }

                try {
                    // Write the remaining data to the output File
                    fwriteStream.write(outData, 0, Array.getLength(outData));
                    fwriteStream.flush();

//			 		Close the output file handle
                    fwriteStream.close();
                } catch (IOException ISExcep) {
                    CPISGeneral.ErrorLog_MT(3, -6001, "ISGetDocInFile_MT",
                            "Exception while writing to the file. " + ISExcep.getMessage(), RepLogFlag, repLogFile, ISExcep);

                    try {
                        if (fwriteStream != null)
                            fwriteStream.close();
                    } catch (IOException e) {
                        CImageServer.writeErrorLog(CabinetName, "", e);
                    }
                    message = "Exception while writing to the file. " + ISExcep.getMessage();
                    throw new JPISException(-6001, message);
                } catch (OutOfMemoryError ISExcep) {
                    CPISGeneral.ErrorLog_MT(3, -6001, "ISGetDocInFile_MT",
                            "Not enough memory available while preparing doc on local disk", RepLogFlag,
                            repLogFile, ISExcep);

                    try {
                        if (fwriteStream != null)
                            fwriteStream.close();
                    } catch (IOException e) {
                        CImageServer.writeErrorLog(CabinetName, "", e);
                    }
                    message = "Not enough memory available while preparing doc on local disk";
                    throw new JPISException(-6001, message);
                }
            } else {
                // No remaining data: the whole document was written in full chunks
                fwriteStream.close();
            }
            endtime = System.currentTimeMillis();
            // The per-phase timings are logged only when the time-log switch is on. Their
            // DocOffset value is already advanced past the copied data.
            if (CImageServer.ISPACKTIMELOG)
            {
              String TimeMessage = "Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+
                    VolBlockId+" in ISGetDocInFile_MT\t\t"+
                     ((time2 - time1))+"\t"+((time3 - time2))+"\t"+((time4 - time3))+"\t"+
                     ((endtime - time4))+"\tTotal Time :: "+((endtime - time1));
                    CPISGeneral.ErrorLog_MT(0, 0, "ISGetDocInFile_MT", TimeMessage, false, null);
            }
        }
        catch (Exception e)  {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetDocInFile_MT/Exception", e.getMessage(), false, null, e);
            message = "ISGetDocInFile_MT/Exception : " + e.getMessage();
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetDocInFile_MT/Error", er.getMessage(), false, null, er);
            message = "ISGetDocInFile_MT/Error : " + er.getMessage();
            throw new JPISException(JtsCode, message);
        }
	}


	/**
	 * <p> This interface class wraps the NSMSRqstr APIs to communciate to SMS.
	 * </p>
	 *
	 */
	/**
	 * Fetches one document from a remote site. SMSType above 1 goes through CPISClient; otherwise
	 * the bytes are read over an SMS connection in fixed chunks. Every exception raised inside the
	 * main try, including the JPISExceptions thrown here with -6001, -6018 or an SMS status, is
	 * caught below and rethrown with code -1000, so callers only ever see -1000.
	 */
	protected static void ISGetRemoteDocInFile_MT(JPISIsIndex IsIndex, short RemoteSiteId, String RemoteSiteAdd,
							short RemotePortId, int RemoteVolBlockId, String RemoteVolBlockPath,
							int ReadSize, int DocOffset, short OldVolumeId, short DiskId, String Version,
							String CabinetName, short SMSType,
							JtsImgSrvr JtsIsrvr, int DocIndex, String FileExt, String FileType,
							JPDBString oneDocumentPerPNFileFlag, JPISIsIndex NewIsIndex) throws JPISException
	{
		// The timestamps mark phase boundaries for the ISPACKTIMELOG line. In the SMSType > 1
		// branch only time1 and time2 are set and no timing line is written.
		long time1 = 0;
		long time2 = 0;
		long time3 = 0;
		long time4 = 0;
		long time5 = 0;
		long time6 = 0;
		long time7 = 0;
		long time8 =0;
		long endtime = 0;
		time1 = System.currentTimeMillis();

		if(CImageServer.IsDebugLogEnabled) 
			CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = After entering ISGetRemoteDocInFile_MT:\r\n\t"+
				"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");

		int Stat;
		CSMSRqstr hRemoteSMS = new CSMSRqstr();
		String message = null;
		OutputStream stream = null;
		JPDBString ImgFileName = new JPDBString();
	
		try
		{

			// The image file name is appended to the SMS path below, so a failed build must stop
			// before any path or connection work.
			if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, RemoteVolBlockId, RemoteSiteId, OldVolumeId, DiskId, Version, ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetRemoteDocInFile_MT", "Conversion failed while building Image File name", false, null);
				message = "ISGetRemoteDocInFile_MT : Conversion failed while building Image File name";
				throw (new JPISException(-6001, message));
			}
		
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
		
			Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath, SMSLabel, SMSFilePath);
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetRemoteDocInFile_MT", "Invalid SMS label length", false, null);
				message = "ISGetRemoteDocInFile_MT : Invalid SMS label length";
				throw (new JPISException(-6001, message));
			}
			time2 = System.currentTimeMillis();
			// SMSFilePath now holds the directory part from ProcessSMSPath followed by the built
			// image file name. Both branches derive their remote names from it.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			
				if(SMSType > 1)
			{
						String sourceFileName = "";
						String prefixreturned = CabinetName.toLowerCase();             
                                                // For documents whose index is at or below
                                                // DOCUMENTINDEXMARK, the configured
                                                // CABINETNAMEPREFIXFORPNFILE replaces the
                                                // lower-cased cabinet name. A mark of 0 disables
                                                // this.
                                                int documentIndexMark = getDocIndexFromStr(CImageServer.readIniForSMS("DOCUMENTINDEXMARK", CabinetName));
                                                if (documentIndexMark != 0 && IsIndex.m_nDocIndex <= documentIndexMark)
                                                    prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE", CabinetName);

						// For file types other than V and U, the name is keyed by the byte offset.
						// V and U name a separate file per document, keyed by DocIndex and
						// extension.
						if (!"V".equals(FileType) && !"U".equals(FileType))
				   		   sourceFileName = new StringBuilder(prefixreturned).append("_").append(SMSFilePath.value).append("_").append(DocOffset).toString();
						else
						{
				   		   sourceFileName = new StringBuilder(prefixreturned).append("_").append(SMSFilePath.value).append("_").append(DocIndex).append(".").append(FileExt).toString();
						}
					
						CPISClient client = CPISClient.get(SMSType);
						try
						{
							client.getDocumentFromUrl(sourceFileName,RemoteSiteId, SMSLabel.value,
							                         CabinetName, JtsIsrvr,IsIndex.m_nDocIndex,
						                                 IsIndex.m_sVolumeId, RemoteVolBlockId, ReadSize, NewIsIndex);
						}
						catch (JPISException JPISex)
						{
							throw (JPISex);
						}
					
				          
			}
			else
			{
				CSMSFileStruct SMSFile;
			
				// A shared file is addressed by path alone and read at DocOffset. V and U types,
				// or one-document-per-file cabinets, name a per-document file instead.
				if (!("V".equals(FileType)) && !("U".equals(FileType)) && !(oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")))
				{
					SMSFile = new CSMSFileStruct();

					SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);
				}
				else
				{
					String strFileName = "";
					if (!"V".equals(FileType) && !"U".equals(FileType))
					{
						// Non-V/U per-document files carry a "_d" suffix; V/U files keep their own
						// extension.
						strFileName = new StringBuilder(SMSFilePath.value).append("_").append(DocIndex).append("_").append("d").toString();
					}
					else
						strFileName = new StringBuilder(SMSFilePath.value).append("_").append(DocIndex).append(".").append(FileExt).toString();
				
					SMSFile = new CSMSFileStruct();
					SMSFile.SetFileAttributes(strFileName, SMSLabel.value, 196610);
				}

				time3 = System.currentTimeMillis();
				if(CImageServer.IsDebugLogEnabled) 
					CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = Before ISConnectToRemoteSMS_MT:\r\n\t"+
					"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");

				// The connection must be open before the chunk loop. Each error path below
				// disconnects before throwing or switching servers.
				ISConnectToRemoteSMS_MT(hRemoteSMS, RemoteSiteAdd, RemotePortId, false, null);
				time4 = System.currentTimeMillis();

				if(CImageServer.IsDebugLogEnabled) 
					CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = After ISConnectToRemoteSMS_MT:\r\n\t"+
					"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");



			// Read the document in chunks of 0x9B000 (634880) bytes.
		

				boolean isRead = false;


				// Reads whole 0x9B000-byte chunks, advancing DocOffset and shrinking ReadSize each
				// pass. For example, ReadSize 1,500,000 gives two full chunks (1,269,760 bytes)
				// and leaves 230,240 for the final read. A ReadSize of 0 or less reads nothing
				// after connecting.
				while (ReadSize >= 0x9B000)
				{
					byte[] outData = new byte[0x9B000];
				
					// Offset and size are set each pass because the archive retry below re-enters
					// the loop for the same chunk.
					SMSFile.m_nOffset = DocOffset;
					SMSFile.m_nSize = 0x9B000;
				

					try 
					{
						if(CImageServer.IsDebugLogEnabled) 
							CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = Before ReadFile:\r\n\t"+
							"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");

						int SMSStat = hRemoteSMS.ReadFile(SMSFile, outData);
				
						if (SMSStat != 0)
						{
							if(CImageServer.IsDebugLogEnabled) 
								CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = ReadFile failed:\r\n\t"+
								"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex> <SMSStat>"+ SMSStat +"</SMSStat>");


							String mess = new String(hRemoteSMS.m_errStr);
							mess = mess +" "+ SMSFile.m_sFileName;

							// Disconnects before deciding on a retry so that hRemoteSMS can be
							// reconnected to the archive server.
							ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

							// Status 2 on the first failure switches to the archive server once.
							// The global ini setting is checked before the cabinet one. continue
							// repeats the same chunk, because DocOffset and ReadSize are only
							// advanced after a successful read. isRead stops a second switch, so a
							// later failure throws.
							if (isRead == false && SMSStat == 2)
							{
								String archiveFlag = "";
								String archiveIP = "";
								String archivePort = "";

								archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
								if(archiveFlag != null && "true".equalsIgnoreCase(archiveFlag)) 
								{
									isRead = true;
									archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
									archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
									// A missing or non-numeric ArchiveSMSPort makes Short.valueOf
									// throw. That exception ends up as -1000 in the outer catch.
									ISConnectToRemoteSMS_MT(hRemoteSMS, archiveIP, Short.valueOf(archivePort).shortValue(), false, null);
									continue;
								}
								if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag", CabinetName)))
								{
									isRead = true;
									archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp", CabinetName);
									archivePort = CImageServer.readIniForSMS("ArchiveSMSPort", CabinetName);
									// The cabinet-level archive connection uses the six-argument
									// overload of ISConnectToRemoteSMS_MT.
									ISConnectToRemoteSMS_MT(hRemoteSMS, archiveIP, Short.valueOf(archivePort).shortValue(), false, null, true);
									continue;
								}
							}
							CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile", mess,false,null);
							message = "ISGetRemoteDocInFile_MT : "+ mess;
							throw (new JPISException(SMSStat, message));
						}
						if(CImageServer.IsDebugLogEnabled) 
							CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = After ReadFile:\r\n\t"+
							"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");

					}
					catch (OutOfMemoryError ISExcep)
					{
						if(CImageServer.IsDebugLogEnabled) 
							CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile:\r\n\t"+
							"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");

						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while reading doc from RemoteSite", false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading doc from RemoteSite";
						throw (new JPISException(-6018, message));
					}

					// Only reached after a successful read. Failures either throw or continue
					// without advancing.
					DocOffset += 0x9B000;
					ReadSize -= 0x9B000;
				}

				time5 = System.currentTimeMillis();

				if(CImageServer.IsDebugLogEnabled) 
					CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = Before ReadFile last chunck:\r\n\t"+
					"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");

			//	For the last chunk of data, or when the document is smaller than one chunk, read from SMS
			
			if(ReadSize > 0 && ReadSize < 634880)
			{
                                // 634880 equals 0x9B000, so this reads the remainder left by the
                                // loop, or the whole document when it is smaller than one chunk.
                                // An exact multiple of the chunk size leaves 0 and skips this
                                // block.
                                byte[] outData = new byte[ReadSize];

                                SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = ReadSize;

				try 
				{
					int SMSStat = hRemoteSMS.ReadFile(SMSFile, outData);
						
					if (SMSStat != 0)
					{
						if(CImageServer.IsDebugLogEnabled) 
							CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = ReadFile failed lastchunck:\r\n\t"+
							"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex> <SMSStat>"+ SMSStat +"</SMSStat>");

						String mess = new String(hRemoteSMS.m_errStr);
						mess = mess +" "+ SMSFile.m_sFileName;

						// The failure is logged before any archive attempt, so the log shows the
						// primary-server error even when the archive read succeeds.
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

						CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile", mess, false, null);
						// Unlike the loop, the last chunk retries inline, once, on status 2 only.
						// The global ArchiveFlag takes precedence over the cabinet setting, and
						// the two are exclusive.
						if (SMSStat == 2)
						{
							//Now check for archivesetting
							String archiveFlag = "";
							String archiveIP = "";
							String archivePort = "";

							archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
							if(archiveFlag != null && "true".equalsIgnoreCase(archiveFlag)) 
							{
								archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
								archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
								ISConnectToRemoteSMS_MT(hRemoteSMS, archiveIP, Short.valueOf(archivePort).shortValue(), false, null);
									
								SMSStat = hRemoteSMS.ReadFile(SMSFile, outData);
								//If still failed then pass the error
								if (SMSStat != 0)
								{
									// The message is refreshed from the archive connection so the
									// thrown error describes the archive failure, not the original
									// one.
									mess = new String(hRemoteSMS.m_errStr);
									mess = mess +" "+ SMSFile.m_sFileName;
								}	
							}
							else if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ArchiveFlag", CabinetName)))
							{
								archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp", CabinetName);
								archivePort = CImageServer.readIniForSMS("ArchiveSMSPort", CabinetName);
								ISConnectToRemoteSMS_MT(hRemoteSMS, archiveIP, Short.valueOf(archivePort).shortValue(), false, null, true);
									
								SMSStat = hRemoteSMS.ReadFile(SMSFile, outData);
									//If still failed then pass the error
								if (SMSStat != 0)
								{
									mess = new String(hRemoteSMS.m_errStr);
										mess = mess +" "+ SMSFile.m_sFileName;
								}
							}
						}

						// SMSStat is reassigned by the archive read, so this throws only when
						// there was no successful retry.
						if (SMSStat != 0)
						{
							message = "ISGetRemoteDocInFile_MT : "+ mess;
							throw (new JPISException(SMSStat, message));
						}

						}
						if(CImageServer.IsDebugLogEnabled) 
							CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = After ReadFile lastchunck:\r\n\t"+
							"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");

						}
					catch (OutOfMemoryError ISExcep)
					{
						if(CImageServer.IsDebugLogEnabled) 
							CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile lastchunck:\r\n\t"+
							"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");

						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while reading last chunk from SMS", false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading last chunk from SMS";
						throw (new JPISException(-6018, message));

						}

					
				}
				time6 = System.currentTimeMillis();

				if(CImageServer.IsDebugLogEnabled) 
					CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = Before ISDisconnectFromRemoteSMS_MT:\r\n\t"+
					"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");

				// This normal-path disconnect covers both the chunk loop and the last-chunk read,
				// including any archive connection that was switched in.
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

				endtime = System.currentTimeMillis();

				if(CImageServer.ISPACKTIMELOG) 
				{
					// The columns are: path setup, file-struct setup, connect, full chunks, last
					// chunk and disconnect, each in milliseconds. DocOffset here is the
					// already-advanced offset, not the starting one.
					String TimeMessage = "Time taken for DocOffset: " + DocOffset + " and VolBlockId: " + RemoteVolBlockId + 
					" in ISGetRemoteDocInFile_MT\t\t" + (time2-time1) +"\t"+ (time3-time2) +"\t"+(time4-time3) +"\t"+
					 (time5-time4) +"\t"+(time6-time5) +	"\t"+(endtime-time6) + "\tTotal Time :: " + (endtime-time1);

					CPISGeneral.ErrorLog_MT(0, 0, "ISGetRemoteDocInFile_MT", TimeMessage, false, null);
				}

				if(CImageServer.IsDebugLogEnabled) 
					CImageServer.writeImageServerDebugLog(CabinetName, "ISGetRemoteDocInFile_MT = Before returning from ISGetRemoteDocInFile_MT:\r\n\t"+
							"<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+ IsIndex.m_nDocIndex +"</DocIndex>");
			}

		}
		catch (Exception e)
		{
			// Errors inside the try have already disconnected where needed. This disconnects again
			// on the way out, so a caught failure never leaves the connection open.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/Exception", e.getMessage(), false, null, e);
			message = "ISGetRemoteDocInFile_MT/Exception : "+ e.getMessage();

			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

			throw (new JPISException(JtsCode, message));
		}
		catch (Error er)
		{
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/Error", er.getMessage(), false, null, er);
			message = "ISGetRemoteDocInFile_MT/Error : "+ er.getMessage();

			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			
			throw (new JPISException(JtsCode, message));
		}
	}


	/**
	 * Static helpers that move one document's bytes between a local file and a remote SMS through a
	 * CSMSRqstr, in fixed chunks of 634880 bytes plus one shorter tail chunk.
	 */
			/**********************************************************************************************
			**
			** 	Name		: ISGetRemoteDocInFile_MT  (Multi Threaded)
			**
			**	Purpose		: Fetches document from Remote SMS and writes them on a local file.
			**
			**********************************************************************************************/

			protected static void ISGetRemoteDocInFile_MT (
														JPISIsIndex 	IsIndex, 
														short 			RemoteSiteId, 
														int 			RemoteVolBlockId, 
														String 			RemoteVolBlockPath , 
														int 			ReadSize , 
														int 			DocOffset, 
														String 			FileName, 
														short 			OldVolumeId, 
														short 			DiskId,
														String 			Version,
														CSMSRqstr 		hRemoteSMS 
														)
																								throws JPISException
			{
	
				long	time1 				= 0L;
				long	time2 				= 0L;
				long	time3 				= 0L;
				long	time4 				= 0L;
				long	time5 				= 0L;
				long	time6 				= 0L;
				long	time7 				= 0L;
				long	time8 				= 0L;
				long	endtime 			= 0L;
				
				time1 = System.currentTimeMillis();
	
				FileOutputStream 		fwriteStream 			= null;
				String 					message 				= null;
				JPDBString 				ImgFileName 			= new JPDBString();

				try
				{
					if( !CPISGeneral.BuildImageFileName(	IsIndex.m_sVolumeId,
															RemoteVolBlockId,
															RemoteSiteId,
															OldVolumeId,
															DiskId,
															Version,
															ImgFileName )
					)
					{
						CPISGeneral.ErrorLog_MT	(	3,
													-6001, 
													"ISGetRemoteDocInFile_MT", 
													"Conversion failed while building Image File name", 
													false, 
													null	
												);
						message = "ISGetRemoteDocInFile_MT : " + "Conversion failed while building Image File name";
	
						throw new JPISException( -6001, message );					
					}
					
					JPDBString 				SMSLabel 				= new JPDBString();
					JPDBString 				SMSFilePath 			= new JPDBString();
	
					int 	Stat				= CPISGeneral.ProcessSMSPath(	RemoteVolBlockPath,
																		SMSLabel,
																		SMSFilePath );
	
					if( Stat != 0 )
					{
						CPISGeneral.ErrorLog_MT (	3,
													-6001, 
													"ISGetRemoteDocInFile_MT", 
													"Invalid SMS label length", 
													false, 
													null	
												);
	
						message = "ISGetRemoteDocInFile_MT : " + "Invalid SMS label length";
	
						throw new JPISException( -6001, message );
					}
	
					time2 = System.currentTimeMillis();
					// The remote file path is the directory part taken from RemoteVolBlockPath
					// plus the built image file name.
					SMSFilePath.value = SMSFilePath.value.concat ( ImgFileName.value );
					CSMSFileStruct 		SMSFile 					= new CSMSFileStruct();
					// 196610 is the open mode for reading the shared volume block file. The write
					// side in ISReplicateDoc_MT uses the same value for its shared mode.
					SMSFile.SetFileAttributes ( SMSFilePath.value, SMSLabel.value, 196610 );

					try
					{
						// This creates or truncates the local target file. Any earlier contents of
						// FileName are lost, even if the remote read later fails.
						fwriteStream = new FileOutputStream(FileName); 
					}
					catch(IOException e)
					{
						CPISGeneral.ErrorLog_MT (	4,
													-6012, 
													"ISGetRemoteDocInFile_MT", 
													"Exception occured while creating the file : " +
													FileName.trim() + ". " + e.getMessage(), 
													false, 
													null,
													e
												);
						message = "ISGetRemoteDocInFile_MT : " + "Exception occured while creating the file : " + FileName.trim() + ". " + e.getMessage();
						throw new JPISException( -6012, message );					
					}
					time3 = System.currentTimeMillis();
	
					// Copy the document in chunks of 634880 bytes
					while (ReadSize >= 634880 )
					{
						byte[]	outData = new byte [634880];
						// The remote read position moves forward with DocOffset, so each chunk is
						// taken from where the previous one ended.
						SMSFile.m_nOffset = DocOffset;
						SMSFile.m_nSize = 634880;
						try
						{
							int 	SMSStat  = hRemoteSMS.ReadFile( SMSFile,outData);
							if( SMSStat !=0 )
							{
								String mess	 = new String (	hRemoteSMS.m_errStr  );
								mess = mess + " " + (SMSFile.m_sFileName) ;
								CPISGeneral.ErrorLog_MT (	1, 
															SMSStat,
															"ISGetRemoteDocInFile_MT/ReadFile", 
															mess, 
															false, 
															null	
														);
								
								try
								{
									fwriteStream.close();
								}
								catch(IOException e)
								{
									CImageServer.writeErrorLog("", "", e);
								}
								
								message = "ISGetRemoteDocInFile_MT : " + mess;
								throw new JPISException( SMSStat, message );
							}
						}
						catch( OutOfMemoryError ISExcep )
						{
							CPISGeneral.ErrorLog_MT(	3, 
														-6018, 
														"ISGetRemoteDocInFile_MT", 
														"Not enough memory available while reading doc from RemoteSite", 
														false, 
														null,
														ISExcep	
													);
							message = "ISGetRemoteDocInFile_MT : " + "Not enough memory available while reading doc from RemoteSite";
							throw new JPISException( -6018,message );					
						}
	
						try
						{
							// The full buffer is written whether or not ReadFile filled it. Only a
							// nonzero status is treated as failure.
							fwriteStream.write( outData, 0, Array.getLength( outData ) );
							fwriteStream.flush();
							// The offset and remaining size move forward only after a successful
							// write, so the two always stay in step.
							DocOffset = DocOffset + 634880;
							ReadSize = ReadSize - 634880;
						}
						catch(IOException ISExcep)
						{
							CPISGeneral.ErrorLog_MT(	4,
														-6012, 
														"ISGetRemoteDocInFile_MT", 
														"Exception occured while writing to the file : " +
														FileName.trim() + ". " + ISExcep.getMessage(), 
														false, 
														null,
														ISExcep
													);
							try
							{
								fwriteStream.close();
							}
							catch(IOException e)
							{
								CImageServer.writeErrorLog("", "", e);
							}
							message = "ISGetRemoteDocInFile_MT : " + "Exception occured while writing to the file : " + FileName.trim() + ". " + ISExcep.getMessage();
							throw new JPISException( -6012, message);
						}
						catch( OutOfMemoryError ISExcep )
						{
							CPISGeneral.ErrorLog_MT(	3, 
														-6018, 
														"ISGetRemoteDocInFile_MT", 
														"Not enough memory available while preparing doc on local disk", 
														false, 
														null,
														ISExcep 
													);
	
							try
							{
								fwriteStream.close();
							}
							catch(IOException e)
							{
								CImageServer.writeErrorLog("", "", e);
							}
							
							message = "ISGetRemoteDocInFile_MT : " + "Not enough memory available while preparing doc on local disk";
							throw new JPISException( -6018, message );					
						}
					}
					time4 = System.currentTimeMillis();	
	
					// ReadSize 0 skips this block and leaves an empty file. A negative ReadSize
					// skips both loops, so the result is also an empty file.
					if( ReadSize > 0 && ReadSize < 634880 )
					{
						byte[]	outData = new byte [ReadSize];
						SMSFile.m_nOffset = DocOffset;
	
						SMSFile.m_nSize = ReadSize;
						try
						{
							int 	SMSStat  = hRemoteSMS.ReadFile( SMSFile,outData);
							if( SMSStat != 0 ) 
							{
								String mess	 = new String (	hRemoteSMS.m_errStr  );
								mess = mess + " " + (SMSFile.m_sFileName) ;
								CPISGeneral.ErrorLog_MT(	1, 
															SMSStat,
															"ISGetRemoteDocInFile_MT/ReadFile", 
															mess, 
															false, 
															null
														);
								// This close is not wrapped in its own try. An IOException here is
								// caught by the catch at the same level and reported as -6012, a
								// failure on closing the file.
								fwriteStream.close();
	
								message = "ISGetRemoteDocInFile_MT :" + mess;
								throw new JPISException( SMSStat, message);
							}	
						}
						catch( OutOfMemoryError ISExcep )
						{
							CPISGeneral.ErrorLog_MT (	3, 
														-6018, 
														"ISGetRemoteDocInFile_MT", 
														"Not enough memory available while reading last chunk from SMS", 
														false, 
														null,
														ISExcep	
													);

							try
							{
								fwriteStream.close();
							}
							catch(IOException exp)
							{
								CImageServer.writeErrorLog("", "", exp);
							}
							message = "ISGetRemoteDocInFile_MT : " + "Not enough memory available while reading last chunk from SMS";
							throw new JPISException( -6018 ,message );					
						}	
						catch(IOException e)
						{
							CPISGeneral.ErrorLog_MT (	4, 
														-6012, 
														"ISGetRemoteDocInFile_MT",
														"Exception occured while closing the file " +
														FileName + ". "  + e.getMessage(), 
														false,
														null,
														e
													);
							try
							{
								fwriteStream.close();
							}
							catch(IOException expt)
							{
								CImageServer.writeErrorLog("", "", expt);
							}
							message = "ISGetRemoteDocInFile_MT : " + "Exception occured while closing the file " + FileName + ". " + e.getMessage();
							throw new JPISException(  -6012, message );					
						}
	
						try
						{
							fwriteStream.write( outData, 0 , Array.getLength(outData) );
							fwriteStream.flush();
						}
						catch( IOException ISExcep )
						{
							CPISGeneral.ErrorLog_MT( 4, 
														-6012,
														"ISGetRemoteDocInFile_MT",
														"Exception occured while writing to the file : " +
														FileName.trim() + ". " + ISExcep.getMessage(), 
														false,
														null,
														ISExcep
													);

							try
							{
								fwriteStream.close();
							}
							catch( IOException exptn )
							{
								CImageServer.writeErrorLog("", "", exptn);
							}
							message	 = "ISGetRemoteDocInFile_MT : " + "Exception occured while writing to the file : " + FileName.trim() + ". " + ISExcep.getMessage();
							throw new JPISException( -6012, message );
						}
						catch( OutOfMemoryError ISExcep )
						{
							CPISGeneral.ErrorLog_MT(	3, 
														-6018, 
														"ISGetRemoteDocInFile_MT", 
														"Not enough memory available while preparing doc on local disk", 
														false, 
														null,
														ISExcep
													);
				
							try
							{
								fwriteStream.close();
							}
							catch(IOException e)
							{
								CImageServer.writeErrorLog("", "", e);
							}
							message = "ISGetRemoteDocInFile_MT : " + "Not enough memory available while preparing doc on local disk";
							throw new JPISException( -6018, message );					
						}		
					}
	
					time5 = System.currentTimeMillis();
					
					// An error on the final close is ignored. The data has already been flushed
					// after every chunk.
					try
					{
						// Close Stream
						fwriteStream.close();
					}
					catch(IOException e)
					{
					}
					
					endtime = System.currentTimeMillis();

					// The five intervals logged are name building, file opening, full chunks, tail
					// chunk and close, followed by the total.
					if( CImageServer.ISPACKTIMELOG )
					{
						String TimeMessage 	= 	"Time taken for DocOffset: " + DocOffset+ " and VolBlockId: " + RemoteVolBlockId +" in ISGetRemoteDocInFile_MT\t\t" + 
												( time2 - time1 ) + "\t" + ( time3 - time2 )+ "\t" +
												( time4 - time3 ) + "\t" + ( time5 - time4 ) + "\t" + ( endtime - time5 ) + "\t" +
												"Total Time :: " + ( endtime - time1 ) ; 
						CPISGeneral.ErrorLog_MT( 0, 0, "ISGetRemoteDocInFile_MT" , TimeMessage , false , null);
					}

				}
				catch(Exception e)
				{
					int JtsCode = -1000;
					CPISGeneral.ErrorLog_MT (	-1000,
												JtsCode,
												"ISGetRemoteDocInFile_MT/Exception", 
												e.getMessage(),
												false,
												null,
												e
											);
					message = "ISGetRemoteDocInFile_MT/Exception : " + e.getMessage();
					throw new JPISException( JtsCode, message );
				}
				catch(Error er)
				{
					int JtsCode = -1000;
					CPISGeneral.ErrorLog_MT (	-1000,
												JtsCode,
												"ISGetRemoteDocInFile_MT/Error", 
												er.getMessage(),
												false,
												null,
												er	
											);
					message = "ISGetRemoteDocInFile_MT/Error : " + er.getMessage();
					throw new JPISException( JtsCode, message );
				}

			}	/* end of ISGetRemoteDocInFile_MT	*/




			/**********************************************************************************************
			**
			** 	Name		: ISReplicateDoc_MT (Multi Threaded)
			**
			**	Purpose		: Fetches document from Work File and Replicates it on Remote site.
			**
			**********************************************************************************************/

			protected static void ISReplicateDoc_MT (	JPISIsIndex 			IsIndex,
														short 					ReplicaSite,
														int 					VolBlockId,
														String 					VolBlkPath,
														int 					DocOffset,
														int 					DocSize,
														CSMSRqstr 				hRemoteSMS,
														JPISRecoverDoc 			oRecoverDoc,
														JPDBRecoverDocData 		oDocDBData,
														String 					Version, 					
														String 					cabinetName,		
														boolean 				RepLogFlag,
														RandomAccessFile 		repLogFile,	
														String 					CabinetName, 				
														short 					SMSType, 					
														JtsImgSrvr 				JtsIsrvr, 	
														int 					DocIndex, 	
														String 					FileExt, 
														String 					FileType,
														JPDBString 				oneDocumentPerPNFileFlag
												) throws JPISException
			{

				byte[] 					recData 				= null;
				JPDBString 				ImgFileName 			= new JPDBString();
				String 					message 				= null;

				try
				{
					// Zero old volume id and disk id are passed, so the name is built for the
					// current volume.
					if(	!CPISGeneral.BuildImageFileName(	IsIndex.m_sVolumeId,
															VolBlockId,
															ReplicaSite,
															(short)0,						// ClosedOldVolId
															(short)0,						// ClosedDiskId
															Version,
															ImgFileName )
					)
					{
						CPISGeneral.ErrorLog_MT(	3, 
													-6001, 
													"ISReplicateDoc_MT", 
													"Conversion failed while building Image File name", 
													RepLogFlag, 
													repLogFile	
												);
						throw new JPISException( -6001 , "Conversion failed while building Image File name");
				
					}

					JPDBString SMSLabel 		= new JPDBString();
					JPDBString SMSFilePath 		= new JPDBString();

					int 	Stat = CPISGeneral.ProcessSMSPath( VolBlkPath, SMSLabel, SMSFilePath );

					if( Stat != 0 )
					{
						CPISGeneral.ErrorLog_MT (	3, 
													-6001, 
													"ISReplicateDoc_MT", 
													"Invalid SMS label length", 
													RepLogFlag, 
													repLogFile	
												);

						throw new JPISException( -6001, "Conversion failed while building Image File name");
				
					}

					SMSFilePath.value = SMSFilePath.value.concat ( ImgFileName.value );
	
					// Open Work File using Java API
					File 			hf 					= new File( "WorkFile_"+cabinetName+"_"+IsIndex.m_sVolumeId+"_"+IsIndex.m_nDocIndex+"_"+ReplicaSite);
					FileInputStream 	freadStream = null;
					try
					{
						freadStream = new FileInputStream( hf.getCanonicalFile() );
					}
					catch ( FileNotFoundException ISExcep )
					{
						CPISGeneral.ErrorLog_MT(	4, 
													-7000, 
													"ISReplicateDoc_MT", 
													"Work File not found. " + ISExcep.getMessage(), 
													RepLogFlag, 
													repLogFile,
													ISExcep
												);

						throw new JPISException(  -7000, "Work File not found. " + ISExcep.getMessage() );
					}

					int lReadSize = DocSize;
					// The recovery record always has exactly 965 bytes. Any other length from the
					// conversion aborts the replication before anything is sent.
					int lRecoverSize = 965;

					// The work file must hold exactly DocSize bytes. Otherwise the chunk loop
					// below would read past its end or leave bytes unsent, so the copy stops
					// before anything is written remotely.
					if( lReadSize != hf.length() )
					{
						CPISGeneral.ErrorLog_MT (	4, 
													-7000,
													"ISReplicateDoc_MT", 
													"Size of Work File to be added has been changed during operation", 
													RepLogFlag, 
													repLogFile
												);
						try
						{
							if( freadStream != null )
								freadStream.close();
						}
						catch( IOException e )
						{
							CImageServer.writeErrorLog( cabinetName, "", e );
						}

						throw new JPISException( -7000, "Size of Work File to be added has been changed during operation");
					}

					CSMSFileStruct SMSFile = new CSMSFileStruct();

					// Types V and U, or one document per file, are written to a file of their own
					if( !"V".equals(FileType) && !"U".equals(FileType) && !oneDocumentPerPNFileFlag.value.equalsIgnoreCase( "Y" ) )
					{
						SMSFile.SetFileAttributes ( SMSFilePath.value, SMSLabel.value, 196610 );
					}
					else
					{
						String strFileName	=	"";
						if( ( "V".equals(FileType) ) || 
							( "U".equals(FileType) )  )
						{
							strFileName = SMSFilePath.value.concat( "_" )+DocIndex+"."+FileExt;

						}
						else
						{
							strFileName = SMSFilePath.value.concat( "_" )+DocIndex+"_d";
						}
	
						SMSFile.SetFileAttributes ( strFileName, SMSLabel.value, 65536 );
					}

					// Build the recovery info record
					try
					{
						// The record is built before any data is read, and it is written first so
						// that it comes before the document bytes.
						recData = CPISGeneral.ConvertRecoveryInfoToByteArray( oRecoverDoc , oDocDBData );

						// A short or long record would shift every data byte that follows it in
						// shared mode, so the length is checked before the write.
						if( Array.getLength(recData) != lRecoverSize )
						{
							CPISGeneral.ErrorLog_MT (	3, 
														-6001, 
														"ISReplicateDoc_MT/ConvertRecoveryInfoToByteArray", 
														"Recovery info data not build properly", 
														RepLogFlag, 
														repLogFile	
													);

							try
							{
								freadStream.close();
							}
							catch( IOException ISExcep )
							{
								CImageServer.writeErrorLog( cabinetName, "", ISExcep );
							}

							throw new JPISException( -6001, "Recovery info data not build properly");
						}
					}
					catch( IOException ISExcep )
					{
						CPISGeneral.ErrorLog_MT (	3, 
													-6012, 
													"ISReplicateDoc_MT/ConvertRecoveryInfoToByteArray", 
													"Exception occured while building recovery info. " + 
													ISExcep.getMessage() , 
													RepLogFlag, 
													repLogFile,	
													ISExcep
												);

						try
						{
							freadStream.close();
						}
						catch( IOException IOExcep )
						{
							CImageServer.writeErrorLog( cabinetName, "", IOExcep );
						}
						throw new JPISException( -6012, "Exception occured while building recovery info. " + ISExcep.getMessage());
					}
					catch( NullPointerException e )
					{
						CPISGeneral.ErrorLog_MT (	3, 
													-6020, 
													"ISReplicateDoc_MT/ConvertRecoveryInfoToByteArray",
													"Null values while parsing recovery info", 
													RepLogFlag, 
													repLogFile,
													e	
												);

						try
						{
							freadStream.close();
						}
						catch( IOException ISExcep )
						{
							CImageServer.writeErrorLog( cabinetName, "", ISExcep );
						}
						throw new JPISException( -6020, "Null values while parsing recovery info" );
					}

					// Shared mode writes the record at DocOffset inside the volume block file.
					if( !"V".equals(FileType) && !"U".equals(FileType) && !oneDocumentPerPNFileFlag.value.equalsIgnoreCase( "Y" ) )
					{
						SMSFile.m_nOffset = DocOffset ;
						SMSFile.m_nSize = lRecoverSize;
					}
					else
					{
						String strFileName	=	SMSFilePath.value.concat( "_" )+DocIndex;
						// In separate-file mode the recovery record goes to its own file named
						// path_DocIndex (no extension or suffix), written at offset 0.
						SMSFile.m_nOffset = 0;
						SMSFile.m_nSize = lRecoverSize;
						SMSFile.m_sFileName = strFileName;
					}

					int SMSStat = hRemoteSMS.WriteFile ( SMSFile, recData );
	
					if( SMSStat != 0 )
					{
						String mess	 = new String (	hRemoteSMS.m_errStr  );
						mess = mess + " " + (SMSFile.m_sFileName) ;
						CPISGeneral.ErrorLog_MT (	1, 
													SMSStat, 
													"ISReplicateDoc_MT/WriteFile", 
													mess, 
													RepLogFlag, 
													repLogFile	
												);

						try
						{
							freadStream.close();
						}
						catch( IOException ISExcep )
						{
							CImageServer.writeErrorLog( cabinetName, "", ISExcep );
						}
						throw new JPISException( 1 , mess );
					}
		
					// Shared mode: the data follows the 965-byte record in the same file, so the
					// offset moves past it. Separate mode: the name switches back to the data file
					// set up above, and the data starts at offset 0.
					if( !"V".equals(FileType) && !"U".equals(FileType) && !oneDocumentPerPNFileFlag.value.equalsIgnoreCase( "Y" ) )
					{
						DocOffset = DocOffset + lRecoverSize;
					}
					else
					{
						String strFileName	= "";
						if( ( "V".equals(FileType) ) || 
							( "U".equals(FileType) )  )
						{
							strFileName = SMSFilePath.value.concat( "_" )+DocIndex+"."+FileExt;

						}
						else
						{
							strFileName = SMSFilePath.value.concat( "_" )+DocIndex+"_d";
						}

						SMSFile.m_sFileName = strFileName;
						DocOffset =0;
					}

					// Each pass reads exactly 634880 bytes from the work file and writes them at
					// DocOffset. The remote offset begins after the 965-byte recovery record, or
					// at 0 for a separate file.
					while(lReadSize >= 634880 )
					{
						try
						{
							byte[]	inData = new byte[634880];

							// A short read means the file changed or ended early, and the copy
							// stops with -7000.
							Stat =readDataFromFile ( freadStream, inData );
							if( Stat != 634880 )
							{
								CPISGeneral.ErrorLog_MT (	4, 
															-7000,
															"ISReplicateDoc_MT", 
															"Unable to read data from the File", 
															RepLogFlag, 
															repLogFile	
														);
								freadStream.close();
								throw new JPISException( -7000 , "Unable to read data from the File"); 
							}
							SMSFile.m_nOffset = DocOffset;
							SMSFile.m_nSize = 634880;
							SMSStat = hRemoteSMS.WriteFile( SMSFile,inData );
	
							if( SMSStat != 0 ) 
							{
								String mess	 = new String (	hRemoteSMS.m_errStr  );
								mess = mess + " " + (SMSFile.m_sFileName) ;

								CPISGeneral.ErrorLog_MT (	1,
															SMSStat, 
															"ISReplicateDoc_MT/WriteFile",
															mess, 
															RepLogFlag, 
															repLogFile
														);

								freadStream.close(); 
								throw new JPISException( SMSStat , mess );
							}
							DocOffset = DocOffset + 634880;
							lReadSize = lReadSize - 634880;
						}
						catch( IOException ISExcep )
						{
							CPISGeneral.ErrorLog_MT(	4, 
														-6012, 
														"ISReplicateDoc_MT", 
														"Exception while writing to SMS. " +
														ISExcep.getMessage() , 
														RepLogFlag, 
														repLogFile,
														ISExcep
													);

							try
							{
								if( freadStream != null )
									freadStream.close();
							}
							catch( IOException e )
							{
								CImageServer.writeErrorLog( cabinetName, "", e );
							}
							throw new JPISException ( -6012 , "Exception while writing to SMS. " + ISExcep.getMessage());
						}

					}
	
					if( lReadSize > 0 && lReadSize < 634880 )
					{
						byte[]	inData = new byte[lReadSize];
						try
						{
							Stat = readDataFromFile ( freadStream, inData );
							if( Stat != lReadSize )
							{
								CPISGeneral.ErrorLog_MT (	4, 
															-7000, 
															"ISReplicateDoc_MT", 
															"Unable to read data from the File", 
															RepLogFlag, 
															repLogFile	
														);

								freadStream.close();
								throw new JPISException( -7000 , "Unable to read data from the File"); 
							}
							SMSFile.m_nOffset = DocOffset;
							SMSFile.m_nSize = lReadSize;
							SMSStat = hRemoteSMS.WriteFile ( SMSFile,inData );
							if( SMSStat != 0 ) 
							{
								String mess	 = new String (	hRemoteSMS.m_errStr  );
								mess = mess + " " + (SMSFile.m_sFileName) ;

								CPISGeneral.ErrorLog_MT (	1, 
															SMSStat, 
															"ISReplicateDoc_MT/WriteFile", 
															mess, 
															RepLogFlag, 
															repLogFile	
														);

								freadStream.close();
								throw new JPISException( SMSStat ,mess);
							}
						}
						catch (IOException ISExcep )
						{
							CPISGeneral.ErrorLog_MT(	4, 
														-6012, 
														"ISReplicateDoc_MT", 
														"Exception while reading from the file. " +
														ISExcep.getMessage(), 
														RepLogFlag, 
														repLogFile,
														ISExcep
													);
							throw new JPISException( -6012 , "Exception while reading from the file. " + ISExcep.getMessage());
						}
					}

					try
					{
						freadStream.close();
					}
					catch( IOException ISExcep )
					{
						CPISGeneral.ErrorLog_MT(	4, 
													-6012, 
													"ISReplicateDoc_MT", 
													"Exception while closing the file. "+ISExcep.getMessage(), 
													RepLogFlag, 
													repLogFile,
													ISExcep
												);

						throw new JPISException( 4, "Exception while closing the file. " + ISExcep.getMessage() );
					}
				}
				catch( Exception e )
				{
					int JtsCode = -1000;
					CPISGeneral.ErrorLog_MT(	-1000, 
												JtsCode, 
												"ISReplicateDoc_MT/Exception", 
												e.getMessage(), 
												false, 
												null,
												e	
												);

					message = "ISReplicateDoc_MT/Exception : " + e.getMessage();
					throw new JPISException( JtsCode, message );
				}
				catch( Error er )
				{
					int JtsCode = -1000;
					CPISGeneral.ErrorLog_MT(	-1000,
												JtsCode, 
												"ISReplicateDoc_MT/Error", 
												er.getMessage(), 
												false, 
												null,
												er
												);
					message = "ISReplicateDoc_MT/Error : " + er.getMessage();
					throw new JPISException( JtsCode , message );
				}
			}	/* end of ISReplicateDoc_MT	*/


	/**
	 * Static operations that build a volume block's image file name from its ids and version, then
	 * create or delete that file through an SMS requester connected to a given site and port.
	 */
    /**
     * Deletes a volume block's image file on a replica site. The file name is built with the
     * replica site id, and the compressed-delete request is used.
     */
    protected static void ISDeleteRemoteVolBlock_MT(short VolumeId, short ReplicaSite, String ReplicaSiteAdd, short ReplicaPortId, String VolBlockPath, int VolBlockId, short OldVolumeId, short DiskId, String Version) throws JPISException {
        CSMSRqstr hRemoteSMS = new CSMSRqstr();
        String message = null;
        JPDBString ImgFileName = new JPDBString();
        try {
            // On a false return no connection has been made yet, so nothing needs closing.
            boolean Status = CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, ReplicaSite, OldVolumeId, DiskId, Version, ImgFileName);
            if (!Status) {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISDeleteRemoteVolBlock_MT/BuildImageFileName", "Conversion failed while building Image File Name", false, null);
                message = "ISDeleteRemoteVolBlock_MT/BuildImageFileName : Conversion failed while building Image File Name";
                throw new JPISException(-6001, message);
            }
            JPDBString SMSLabel = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();
            // A non-zero status from ProcessSMSPath is reported as an invalid label length
            // whatever its cause.
            int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
            if (Stat != 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISDeleteRemoteVolBlock_MT/ProcessSMSPath", "Invalid SMS label length", false, null);
                message = "ISDeleteRemoteVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
                throw new JPISException(-6001, message);
            }
            //Attach Image File Name at the end of the path name
            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
            CSMSFileStruct SMSImgFile = new CSMSFileStruct();
            SMSImgFile.m_sFileName = new String(SMSFilePath.value);
            SMSImgFile.m_sVolName = new String(SMSLabel.value);
            // The connection is made only after the name and path are valid, so a bad name never
            // opens a remote session.
            CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS, ReplicaSiteAdd, ReplicaPortId, false, null);
            int SMSStat = hRemoteSMS.DeleteFile_Comp(SMSImgFile);
            if (SMSStat != 0) {
                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISDeleteRemoteVolBlock_MT/DeleteFile", hRemoteSMS.m_errStr, false, null);
                message = "ISDeleteRemoteVolBlock_MT/DeleteFile : " + hRemoteSMS.m_errStr;
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                throw new JPISException(SMSStat, message);
            }
            ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
        } catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISDeleteRemoteVolBlock_MT/Exception", e.getMessage(), false, null, e);
            message = "ISDeleteRemoteVolBlock_MT/Exception : " + e.getMessage();
            if (hRemoteSMS != null) {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISDeleteRemoteVolBlock_MT/Error", er.getMessage(), false, null, er);
            message = "ISDeleteRemoteVolBlock_MT/Error : " + er.getMessage();
            if (hRemoteSMS != null) {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
            throw new JPISException(JtsCode, message);
        }
    }

    /**
     * Deletes a volume block's image file at its home site using the plain delete request. Only
     * the block file is removed, not any per-document files.
     */
    public static void ISDeleteVolBlock_MT(short VolumeId, short HomeSite, int VolBlockId, String VolBlockPath, String SiteAdd, short PortId, short OldVolumeId, short DiskId, String Version) throws JPISException {
        CSMSRqstr hRemoteSMS = null;
        String message = null;
        JPDBString ImgFileName = new JPDBString();
        try {
            boolean Status = CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, HomeSite, OldVolumeId, DiskId, Version, ImgFileName);
            if (!Status) {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISDeleteVolBlock_MT/BuildImageFileName", "Conversion failed while building Image File Name", false, null);
                message = "ISDeleteVolBlock_MT/BuildImageFileName : Conversion failed while building Image File Name";
                throw new JPISException(-6001, message);
            }
            JPDBString SMSLabel = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();
            int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
            if (Stat != 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISDeleteVolBlock_MT/ProcessSMSPath", "Invalid SMS label length", false, null);
                message = "ISDeleteVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
                throw new JPISException(-6001, message);
            }
            //Attach Image File Name at the end of VB Path given..
            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
            //Now Delete the VolBlock
            CSMSFileStruct SMSImgFile = new CSMSFileStruct();
            SMSImgFile.m_sFileName = new String(SMSFilePath.value);
            SMSImgFile.m_sVolName = new String(SMSLabel.value);
            hRemoteSMS = new CSMSRqstr();
            // The requester is created just before connecting, so the catch blocks see null, and
            // skip the disconnect, if the name or path steps fail.
            ISConnectToRemoteSMS_MT(hRemoteSMS, SiteAdd, PortId, false, null);
            int SMSStat = hRemoteSMS.DeleteFile(SMSImgFile);
            if (SMSStat != 0) {
                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISDeleteVolBlock_MT/DeleteFile", hRemoteSMS.m_errStr, false, null);
                message = "ISDeleteVolBlock_MT/DeleteFile : " + hRemoteSMS.m_errStr;
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                throw new JPISException(SMSStat, message);
            }
            ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
        } catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISDeleteVolBlock_MT/Exception", e.getMessage(), false, null, e);
            message = "ISDeleteVolBlock_MT/Exception : " + e.getMessage();
            if (hRemoteSMS != null) {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISDeleteVolBlock_MT/Error", er.getMessage(), false, null, er);
            message = "ISDeleteVolBlock_MT/Error : " + er.getMessage();
            if (hRemoteSMS != null) {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
            throw new JPISException(JtsCode, message);
        }
    }

    /**
     * Deletes a volume block and, for SMS type 1 or lower, each listed document's data and content
     * files on the given site. A null arrISDoc reaches the loop and surfaces as -1000.
     */
    public static void ISDeleteVolBlock_MT(short VolumeId, short HomeSite, int VolBlockId, String VolBlockPath, String SiteAdd, short PortId, short OldVolumeId, short DiskId, String Version, String CabinetName, short SMSType, JtsImgSrvr JtsIsrvr, JPDBISDoc[] arrISDoc, JPDBString oneDocumentPerPNFileFlag) throws JPISException {
        CSMSRqstr hRemoteSMS = null;
        String message = null;
        JPDBString ImgFileName = new JPDBString();
        try {
            boolean Status = CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, HomeSite, OldVolumeId, DiskId, Version, ImgFileName);
            if (!Status) {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISDeleteVolBlock_MT/BuildImageFileName", "Conversion failed while building Image File Name", false, null);
                message = "ISDeleteVolBlock_MT/BuildImageFileName : Conversion failed while building Image File Name";
                throw new JPISException(-6001, message);
            }
            JPDBString SMSLabel = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();
            int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
            if (Stat != 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISDeleteVolBlock_MT/ProcessSMSPath", "Invalid SMS label length", false, null);
                message = "ISDeleteVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
                throw new JPISException(-6001, message);
            }
            //Attach Image File Name at the end of VB Path given..
            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
            // An SMS type above 1 hands the delete to a CPISClient chosen by type. That path uses
            // a lower-cased cabinet name prefix and a trailing underscore, and arrISDoc and the
            // SMS site and port are not used.
            if (SMSType > 1) {
                String strFileName = new StringBuilder(CabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").toString();
                CPISClient client = CPISClient.get(SMSType);
                client.deleteVolBlock(SMSLabel.value, CabinetName, strFileName, HomeSite, JtsIsrvr, VolumeId, VolBlockId);
            } else {
                // Only "Y", in any case, turns on one-document-per-file naming. A null flag value
                // fails here and surfaces as -1000.
                boolean oneDocPerPNFile = oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y");
                //Now Delete the VolBlock
                CSMSFileStruct SMSImgFile = new CSMSFileStruct();
                SMSImgFile.m_sFileName = new String(SMSFilePath.value);
                SMSImgFile.m_sVolName = new String(SMSLabel.value);
                hRemoteSMS = new CSMSRqstr();
                ISConnectToRemoteSMS_MT(hRemoteSMS, SiteAdd, PortId, false, null);
                int SMSStat = hRemoteSMS.DeleteFile_Comp(SMSImgFile);
                if (SMSStat != 0) {
                    CPISGeneral.ErrorLog_MT(1, SMSStat, "ISDeleteVolBlock_MT/DeleteFile", hRemoteSMS.m_errStr, false, null);
                    message = "ISDeleteVolBlock_MT/DeleteFile : " + hRemoteSMS.m_errStr;
                    ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                    throw new JPISException(SMSStat, message);
                }
                // For each document two more files are removed after the block itself:
                // "<path>_<docIndex>" for its data, then its content file. The first failure stops
                // the loop, so earlier deletions stay done.
                for (int j = 0; j < arrISDoc.length; j++) {
                    // Remove the doc data
                    SMSImgFile = new CSMSFileStruct();
                    // Every document of the block gets a separate data file named after the block
                    // path and its document index.
                    SMSImgFile.m_sFileName = new String(new StringBuilder(SMSFilePath.value).append("_").append(arrISDoc[j].m_nDocIndex).toString());
                    SMSImgFile.m_sVolName = new String(SMSLabel.value);
                    SMSStat = hRemoteSMS.DeleteFile_Comp(SMSImgFile);
                    if (SMSStat != 0) {
                        CPISGeneral.ErrorLog_MT(1, SMSStat, "ISDeleteVolBlock_MT/DeleteFile", hRemoteSMS.m_errStr, false, null);
                        message = "ISDeleteVolBlock_MT/DeleteFile : " + hRemoteSMS.m_errStr;
                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                        throw new JPISException(SMSStat, message);
                    }
                    // Remove document content
                    SMSImgFile = new CSMSFileStruct();
                    // 'V' and 'U' documents keep their own extension, e.g. block path P and index
                    // 7 with ext "pdf" give "P_7.pdf". Otherwise, with one document per file, the
                    // name is "P_7_d".
                    if ('V' == arrISDoc[j].m_cFileType || 'U' == arrISDoc[j].m_cFileType || oneDocPerPNFile) {
                        if ('V' == arrISDoc[j].m_cFileType || 'U' == arrISDoc[j].m_cFileType) {
                            SMSImgFile.m_sFileName = new String(new StringBuilder(SMSFilePath.value).append("_").append(arrISDoc[j].m_nDocIndex).append(".").append(arrISDoc[j].m_strFileExt).toString());
                        } else {
                            SMSImgFile.m_sFileName = new String(new StringBuilder(SMSFilePath.value).append("_").append(arrISDoc[j].m_nDocIndex).append("_d").toString());
                        }
                    }
                    SMSImgFile.m_sVolName = new String(SMSLabel.value);
                    SMSStat = hRemoteSMS.DeleteFile_Comp(SMSImgFile);
                    if (SMSStat != 0) {
                        CPISGeneral.ErrorLog_MT(1, SMSStat, "ISDeleteVolBlock_MT/DeleteFile", hRemoteSMS.m_errStr, false, null);
                        message = "ISDeleteVolBlock_MT/DeleteFile : " + hRemoteSMS.m_errStr;
                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                        throw new JPISException(SMSStat, message);
                    }
                }
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
        } catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISDeleteVolBlock_MT/Exception", e.getMessage(), false, null, e);
            message = "ISDeleteVolBlock_MT/Exception : " + e.getMessage();
            if (hRemoteSMS != null) {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISDeleteVolBlock_MT/Error", er.getMessage(), false, null, er);
            message = "ISDeleteVolBlock_MT/Error : " + er.getMessage();
            if (hRemoteSMS != null) {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
            throw new JPISException(JtsCode, message);
        }
    }

    /**
     * Writes the recovery header of a volume block to the replica site as a new image file. The
     * file path comes from the block's default volume path.
     */
    public static void ISCreateRemoteVolBlock_MT(short VolumeId, short RepSite, JPISRecoverVolBlock RemoteVolBlockInfo, String RemoteSiteAdd, short PortId, int VolBlockId, String Version, boolean RepLogFlag, RandomAccessFile repLogFile) throws JPISException {
        CSMSRqstr hRemoteSMS = null;
        String message = null;
        JPDBString ImgFileName = new JPDBString();
        try {
            // Zeros stand in for the old volume and disk ids, so the file name built here depends
            // only on volume, block, site and version.
            boolean Status = CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, RepSite, (short) 0, (short) 0, Version, ImgFileName);
            if (!Status) {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateRemoteVolBlock_MT/BuildImageFileName", "Conversion failed while building Image File Name", RepLogFlag, repLogFile);
                message = "ISCreateRemoteVolBlock_MT/BuildImageFileName : Conversion failed while building Image File Name";
                throw new JPISException(-6001, message);
            }
            JPDBString SMSLabel = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();
            int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath);
            if (Stat != 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateRemoteVolBlock_MT/ProcessSMSPath", "Invalid SMS label length", RepLogFlag, repLogFile);
                message = "ISCreateRemoteVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
                throw new JPISException(-6001, message);
            }
            // Attach Image File Name at the end of VB Path given..
            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
            // Recovery header size depends on the volume block version
            short VolBlockHeader;
            if (Version.trim().equals("3.0")) {
                VolBlockHeader = 112;
            } else if (Version.trim().equals("3.5") || Version.trim().equals("4.0")) {
                VolBlockHeader = 433;
            } else {
                VolBlockHeader = 0;
            }
            // A version "2.0" volume block has no recovery header, so nothing is written and no
            // connection is opened for it.
            if (!Version.trim().equals("2.0")) {
                byte[] inData;
                try {
                    inData = CPISGeneral.ConvertVolBlockInfoToByteArray(RemoteVolBlockInfo, Version);
                    // The serialized recovery info must be exactly the header length chosen above
                    // for this version, so a size change in ConvertVolBlockInfoToByteArray without
                    // a matching change here makes every create fail with -6001.
                    if (Array.getLength(inData) != VolBlockHeader) {
                        CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly", RepLogFlag, repLogFile);
                        message = "ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly";
                        throw new JPISException(-6001, message);
                    }
                } catch (IOException ISExcep) {
                    CPISGeneral.ErrorLog_MT(3, -6012, "ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray", "Exception occured while building recovery info " + ISExcep.getMessage(), RepLogFlag, repLogFile, ISExcep);
                    message = "ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray : Exception occured while building recovery info " + ISExcep.getMessage();
                    throw new JPISException(-6001, message);
                }
                CSMSFileStruct SMSImgFile = new CSMSFileStruct();
                // The header is written into a new image file; 65536 and 0 are passed unchanged
                // with the header length as the last attribute.
                SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 65536, 0, VolBlockHeader);
                hRemoteSMS = new CSMSRqstr();
                ISConnectToRemoteSMS_MT(hRemoteSMS, RemoteSiteAdd, PortId, RepLogFlag, repLogFile);
                int SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
                if (SMSStat != 0) {
                    // The error text is copied before disconnecting so the message survives the
                    // requester being closed.
                    String mess = new String(hRemoteSMS.m_errStr);
                    ISDisconnectFromRemoteSMS(hRemoteSMS);
                    CPISGeneral.ErrorLog_MT(1, SMSStat, "ISCreateRemoteVolBlock_MT/WriteFile", mess, RepLogFlag, repLogFile);
                    throw new JPISException(SMSStat, "ISCreateRemoteVolBlock_MT/WriteFile : " + mess);
                }
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, RepLogFlag, repLogFile);
            }
        } catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISCreateRemoteVolBlock_MT/Exception", e.getMessage(), false, null, e);
            message = "ISCreateRemoteVolBlock_MT/Exception : " + e.getMessage();
            if (hRemoteSMS != null) {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISCreateRemoteVolBlock_MT/Error", er.getMessage(), false, null, er);
            message = "ISCreateRemoteVolBlock_MT/Error : " + er.getMessage();
            if (hRemoteSMS != null) {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
            throw new JPISException(JtsCode, message);
        }
    }


     /**
      * Writes only the recovery header of a remote volume block; version "2.0" writes nothing and
      * returns. Every failure, including the JPISExceptions thrown inside, is caught below and
      * rethrown as code -1000, so callers never see -6001 or an SMS status code.
      */
     public static void ISCreateRemoteVolBlock_MT(short VolumeId, short RepSite,JPISRecoverVolBlock RemoteVolBlockInfo, String RemoteSiteAdd,short PortId, int VolBlockId,String Version, boolean RepLogFlag, RandomAccessFile repLogFile, String CabinetName, short SMSType, JtsImgSrvr JtsIsrvr, char oneFormat)
			throws JPISException 
	{
		CSMSRqstr hRemoteSMS = null;
		String message = null;
		int JtsCode = 0;
		JPDBString ImgFileName = new JPDBString();
		
		try 
		{
			if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, RepSite,(short) 0, (short) 0, Version, ImgFileName)) 
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateRemoteVolBlock_MT/BuildImageFileName", "Conversion failed while building Image File Name", RepLogFlag, repLogFile);
				message = "ISCreateRemoteVolBlock_MT/BuildImageFileName : Conversion failed while building Image File Name";
				throw (new JPISException(-6001, message));
			}

			if (oneFormat == 'Y')
			{
				// With the single-file format the cabinet name is prefixed and "_v" appended, so
				// the same block gets a different remote name than in the split format.
				ImgFileName.value = new String(CabinetName + "_"+ ImgFileName.value + "_v");
			}
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath);
			if (Stat != 0) 
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateRemoteVolBlock_MT/ProcessSMSPath", "Invalid SMS label length", RepLogFlag, repLogFile);
				message = "ISCreateRemoteVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
				throw (new JPISException(-6001, message));
			}
		
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(CabinetName,"ISCreateRemoteVolBlock_MT : SMSFilePath.value = "+ SMSFilePath.value);
			
			// Size of the recovery header depends on the volume block version
			short VolBlockHeader;
			// Any version other than "3.0", "3.5" or "4.0" gets a header size of 0, so the length
			// check below fails unless the converter also returns an empty array.
			if (Version.trim().equals("3.0")) {
	    		VolBlockHeader = 112;				
	    	} else {
	    		if (Version.trim().equals("3.5") || Version.trim().equals("4.0")) {
	    			VolBlockHeader = 433;
		    	} else {
		    		VolBlockHeader = 0;			
		    	}
		    }
			if(! Version.trim().equals("2.0"))
			{
			 /*
				 * Write the recovery info of the volume block
				 */
				byte[] inData;
				try 
				{
					inData = CPISGeneral.ConvertVolBlockInfoToByteArray(RemoteVolBlockInfo,Version);
					// The converted header must match the size expected for its version exactly,
					// e.g. 433 bytes for "4.0"; a mismatch aborts before anything is sent
					// remotely.
					if (Array.getLength(inData) != VolBlockHeader) 
					{
						CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly", RepLogFlag, repLogFile);
						message = "ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly";
						throw new JPISException(-6001, message);
					}
				}
				catch (IOException ISExcep) 
				{
					CPISGeneral.ErrorLog_MT(3,-6012, "ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray","Exception occured while building recovery info " + ISExcep.getMessage(), RepLogFlag, repLogFile, ISExcep);
					message = "ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray : Exception occured while building recovery info " + ISExcep.getMessage();
					// The logged code is -6012 but the thrown code is -6001.
					throw (new JPISException(-6001, message));
				}
				// SMS types above 1 go through a CPISClient instead of a direct SMS connection.
				if(SMSType>1){
				int lWriteOffset = 0;
             	// The header name is the lower-cased cabinet name, the file path and the write
             	// offset, e.g. "cab_path_0"; single-file format uses the bare path instead.
             	String strDestDocHeaderFileName = new StringBuilder(CabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").append(lWriteOffset).toString();
                   if(oneFormat=='Y') 
                  strDestDocHeaderFileName = SMSFilePath.value;
                  String strDestDocImageFileName=null;

                   CPISClient client = CPISClient.get(SMSType);
				   // No image file name is passed, only the header bytes.
				   client.addDocument((String) null, RepSite, inData, strDestDocImageFileName, strDestDocHeaderFileName,SMSLabel.value, CabinetName, JtsIsrvr, VolumeId, 0, 0,-1);
				}
			   else
				{
					// Create an instance of SMSfile and write the bytes
					// Get today's date
				
					Date currentDate = new Date();
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					/* Format the date according to "dateFormat" */
					String dateString = dateFormat.format(currentDate);

					CSMSFileStruct SMSImgFile = new CSMSFileStruct();
					// The header length is passed as the file size attribute, so the remote file
					// holds exactly the recovery header.
					SMSImgFile.SetAllAttributes(SMSFilePath.value,SMSLabel.value, 65536, 0,VolBlockHeader, String.valueOf(oneFormat), dateString);
						hRemoteSMS = new CSMSRqstr();
						
						ISConnectToRemoteSMS_MT(hRemoteSMS, RemoteSiteAdd,PortId, RepLogFlag, repLogFile);
						int SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
						if (SMSStat != 0) 
						{
							String mess = new String(hRemoteSMS.m_errStr);
							// The connection is closed before the error is logged, since the
							// exception thrown next is caught below, which would otherwise
							// disconnect again only through the catch path.
							ISDisconnectFromRemoteSMS(hRemoteSMS);
							CPISGeneral.ErrorLog_MT(1, SMSStat,"ISCreateRemoteVolBlock_MT/WriteFile",mess, RepLogFlag,repLogFile);
							throw new JPISException(SMSStat,"ISCreateRemoteVolBlock_MT/WriteFile : "+ mess);
						}
						
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, RepLogFlag,repLogFile);
				}
			}
		}
		catch (Exception e) {
			  
			  JPDBString m_dbgBuf = new JPDBString();
			  JtsCode = -1000;
			  CPISGeneral.ErrorLog_MT(-1000,JtsCode, "ISCreateRemoteVolBlock_MT/Exception",e.getMessage(), false, null,e);
			  m_dbgBuf.value = "ISCreateRemoteVolBlock_MT/Exception : " + e.getMessage();
			  // Closes a connection left open when the failure came after connecting.
			  if (hRemoteSMS != null)
			  {
				  ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			  }
			  throw new JPISException(JtsCode, m_dbgBuf.value);
		} catch (Error er) {					
			JPDBString m_dbgBuf = new JPDBString();
			  JtsCode = -1000;
			  CPISGeneral.ErrorLog_MT(-1000,JtsCode, "ISCreateRemoteVolBlock_MT/Error",er.getMessage(), false, null, er);
			  m_dbgBuf.value = "ISCreateRemoteVolBlock_MT/Error : " + er.getMessage();
			  if (hRemoteSMS != null)
			  {
				  ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			  }
			  throw new JPISException(JtsCode, m_dbgBuf.value);
		}
	}

	/**
	 * Moves one volume block image file from the old volume path to the new one on the remote SMS;
	 * the file name is the same at both ends and only the label and directory change. Like the
	 * create method, every failure is rethrown as -1000.
	 */
	public static void ISMoveVolBlock_MT(short VolumeId, short SiteId,
			int VolBlockId, String OldVolBlkPath, String NewVolBlkPath,
			String SiteAddress, short PortId, short VolBlockHeader,
			short DiskId, short OldVolumeId, String Version)
			throws JPISException {
		CSMSRqstr hRemoteSMS = null;
		String message = null;
		int JtsCode = 0;
		JPDBString ImgFileName = new JPDBString();
		
		try {

			// Build the name of the image file.
	  if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, OldVolumeId,DiskId, Version, ImgFileName)) 
	  {
		CPISGeneral.ErrorLog_MT(3, -6001,
				"ISMoveVolBlock_MT /BuildImageFileName",
				"Conversion failed while building Image File Name", false,
				null);
		message = "ISMoveVolBlock_MT /BuildImageFileName : Conversion failed while building Image File Name";
		throw (new JPISException(-6001, message));
      }
      JPDBString SMSLabel = new JPDBString();
      JPDBString SMSFilePath = new JPDBString();
      int Stat = CPISGeneral.ProcessSMSPath(OldVolBlkPath, SMSLabel,SMSFilePath);
	  if (Stat != 0) 
	  {
		  CPISGeneral.ErrorLog_MT(3, -6001,
					"ISMoveVolBlock_MT /ProcessSMSPath",
					"Invalid SMS label length", false, null);
		  message = "ISMoveVolBlock_MT /ProcessSMSPath : Invalid SMS label length";
			throw (new JPISException(-6001, message));
	  }
	  SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
	  CSMSFileStruct SrcFile = new CSMSFileStruct();
	  SrcFile.m_sFileName = new String(SMSFilePath.value);
	  SrcFile.m_sVolName = new String(SMSLabel.value);
	  // Open mode 8 is set on the source only; the destination keeps its default mode.
	  SrcFile.m_nOpenMode = 8;
	 
	  // New holders are used so the source struct keeps the strings it was built from.
	  SMSLabel = new JPDBString();
	  SMSFilePath = new JPDBString();
	  Stat = CPISGeneral.ProcessSMSPath(NewVolBlkPath, SMSLabel, SMSFilePath);
	  if (Stat != 0) 
	  {
		  CPISGeneral.ErrorLog_MT(3, -6001,
		  			"ISMoveVolBlock_MT/ProcessSMSPath",
		  			"Invalid SMS label length", false, null);
		  message = "ISMoveVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
		  throw (new JPISException(-6001, message));
	  }
	  SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
	  CSMSFileStruct DestFile = new CSMSFileStruct();
	  DestFile.m_sFileName = new String(SMSFilePath.value);
	  DestFile.m_sVolName = new String(SMSLabel.value);
	  hRemoteSMS = new CSMSRqstr();
	  ISConnectToRemoteSMS(hRemoteSMS, SiteAddress, PortId);
	  int SMSStat = hRemoteSMS.MoveFile(SrcFile, DestFile);
	  if (SMSStat != 0) 
	  {
		CPISGeneral.ErrorLog_MT(1, SMSStat, "ISMoveVolBlock_MT/MoveFile",hRemoteSMS.m_errStr, false, null);
	    message = "ISMoveVolBlock_MT/MoveFile: " +hRemoteSMS.m_errStr;
	    // Disconnects here as well as in the catch block, so a failed move may disconnect twice.
	    ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
	    throw (new JPISException(SMSStat, message));
	  }
	  ISDisconnectFromRemoteSMS(hRemoteSMS);
		}
		catch (Exception e) {
			  
			  JPDBString m_dbgBuf = new JPDBString();
			  JtsCode = -1000;
			  CPISGeneral.ErrorLog_MT(-1000,JtsCode, "ISMoveVolBlock_MT/Exception",e.getMessage(), false, null,e);
			  m_dbgBuf.value = "ISMoveVolBlock_MT/Exception : " + e.getMessage();
			  if (hRemoteSMS != null)
			  {
				  ISDisconnectFromRemoteSMS(hRemoteSMS);
			  }
			  throw new JPISException(JtsCode, m_dbgBuf.value);
		} catch (Error er) {					
			JPDBString m_dbgBuf = new JPDBString();
			  JtsCode = -1000;
			  CPISGeneral.ErrorLog_MT(-1000,JtsCode, "ISMoveVolBlock_MT/Error",er.getMessage(), false, null, er);
			  m_dbgBuf.value = "ISMoveVolBlock_MT/Error : " + er.getMessage();
			  if (hRemoteSMS != null)
			  {
				  ISDisconnectFromRemoteSMS(hRemoteSMS);
			  }
			  throw new JPISException(JtsCode, m_dbgBuf.value);
		}
	}


	//--------------------------------------------------------------------------------------------------------------------------------
	/********************************************************************************
	** ISMoveVolBlock_MT
	**  	This function moves the image file from old volume id to new volume id. 
	*********************************************************************************/
	public static void ISMoveVolBlock_MT(short VolumeId, short SiteId, int VolBlockId, String OldVolBlkPath, String NewVolBlkPath, String SiteAddress, short PortId, short VolBlockHeader, short DiskId, short OldVolumeId, String Version, JPDBISDoc[] arrISDoc, JPDBString oneDocumentPerPNFileFlag) throws JPISException
	{
		CSMSRqstr hRemoteSMS = null;
		String message = null;
		JPDBString ImgFileName = new JPDBString();

		try
		{
			if (CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, OldVolumeId, DiskId, Version, ImgFileName) == false)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /BuildImageFileName", "Conversion failed while building Image File Name", false, null);
				message = "ISMoveVolBlock_MT /BuildImageFileName : Conversion failed while building Image File Name";
				throw new JPISException(-6001, message);
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			int Stat = CPISGeneral.ProcessSMSPath(OldVolBlkPath, SMSLabel, SMSFilePath);
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /ProcessSMSPath", "Invalid SMS label length", false, null);
				message = "ISMoveVolBlock_MT /ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			// ProcessSMSPath splits the path into a volume label and a directory part. The image
			// file name is appended to the directory part.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			CSMSFileStruct SrcFile = new CSMSFileStruct();;
			SrcFile.m_sFileName = new String(SMSFilePath.value);
			SrcFile.m_sVolName = new String(SMSLabel.value);
			// Sources are opened with mode 8 from SMSfOpenMode. Destinations leave m_nOpenMode at
			// its default.
			SrcFile.m_nOpenMode = 8;

			// Process New Volume Block Path
			SMSLabel = new JPDBString();
			SMSFilePath = new JPDBString();

			Stat = CPISGeneral.ProcessSMSPath(NewVolBlkPath,SMSLabel, SMSFilePath);
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT/ProcessSMSPath", "Invalid SMS label length", false, null);
				message = "ISMoveVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value); // Append the image file name to the SMS path

			CSMSFileStruct DestFile = new CSMSFileStruct();;
			DestFile.m_sFileName = new String(SMSFilePath.value);
			DestFile.m_sVolName = new String(SMSLabel.value);

			hRemoteSMS = new CSMSRqstr();

			// Connect to a SMS Server
			ISConnectToRemoteSMS(hRemoteSMS, SiteAddress, PortId);

			// The block-level move comes first and runs once. Document files are moved only after
			// it succeeds. A failure part way through the loop leaves earlier files already on the
			// new volume.
			int SMSStat = hRemoteSMS.MoveFile(SrcFile, DestFile);
			if (SMSStat != 0)
			{
				// A JPISException thrown inside this try is caught below as an Exception. The
				// caller therefore always sees code -1000 with the nested message, never SMSStat
				// or -6001 directly.
				CPISGeneral.ErrorLog_MT(1, SMSStat, "ISMoveVolBlock_MT/MoveFile", hRemoteSMS.m_errStr, false, null);
				message = "ISMoveVolBlock_MT/MoveFile: " + hRemoteSMS.m_errStr;
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
				throw new JPISException(SMSStat, message);
			}

			// Only "Y", in any case, counts as set; any other value leaves the single-file naming.
			// A null value in the flag object throws, and that surfaces as code -1000.
			boolean oneDocPerPNFile = oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y");

			// An empty document array moves only the block file. A null array throws, and that
			// becomes code -1000.
			for (int j = 0; j < arrISDoc.length; j++)
			{
				// ImgFileName is rebuilt from the same inputs each time, so every source and
				// destination starts from the identical base name. Only the old volume id is
				// passed, so the file name does not change across volumes. Only the label and path
				// do.
				if (CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, OldVolumeId, DiskId, Version, ImgFileName) == false)
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /BuildImageFileName", "Conversion failed while building Image File Name", false, null);
					message = "ISMoveVolBlock_MT /BuildImageFileName : Conversion failed while building Image File Name";
					throw new JPISException(-6001, message);
				}

				SMSLabel = new JPDBString();
				SMSFilePath = new JPDBString();

				Stat = CPISGeneral.ProcessSMSPath(OldVolBlkPath, SMSLabel, SMSFilePath);
				if (Stat != 0)
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /ProcessSMSPath", "Invalid SMS label length", false, null);
					message = "ISMoveVolBlock_MT /ProcessSMSPath : Invalid SMS label length";
					throw new JPISException(-6001, message);
				}

				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
				// For each document, the file moved here is the image name plus "_" and the
				// document index, for example "...IMG_3". That suffix is used only for file types
				// 'V' and 'U' or when the one-document-per-file flag is on. Otherwise this repeats
				// the block-level move of the bare image name.
				if('V' == arrISDoc[j].m_cFileType || 'U' == arrISDoc[j].m_cFileType 
					  ||	oneDocPerPNFile)
					SMSFilePath.value = new StringBuilder(SMSFilePath.value).append( "_").append(arrISDoc[j].m_nDocIndex).toString();

				SrcFile = new CSMSFileStruct();
				SrcFile.m_sFileName = new String(SMSFilePath.value);
				SrcFile.m_sVolName = new String(SMSLabel.value);
				SrcFile.m_nOpenMode = 8;

				// Process New Volume Block Path
				SMSLabel = new JPDBString();
				SMSFilePath = new JPDBString();

				Stat = CPISGeneral.ProcessSMSPath(NewVolBlkPath,SMSLabel, SMSFilePath);
				if (Stat != 0)
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT/ProcessSMSPath", "Invalid SMS label length", false, null);
					message = "ISMoveVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
					throw new JPISException(-6001, message);
				}
				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value); // Append the image file name to the SMS path
				// The destination name must be built with exactly the same suffix rule as the
				// source, or the file is renamed while moving.
				if('V' == arrISDoc[j].m_cFileType || 'U' == arrISDoc[j].m_cFileType 
					    || oneDocPerPNFile)
					SMSFilePath.value = new StringBuilder(SMSFilePath.value).append("_").append(arrISDoc[j].m_nDocIndex).toString();

				DestFile = new CSMSFileStruct();
				DestFile.m_sFileName = new String(SMSFilePath.value);
				DestFile.m_sVolName = new String(SMSLabel.value);

				SMSStat = hRemoteSMS.MoveFile(SrcFile,DestFile);
				if (SMSStat != 0)
				{
					CPISGeneral.ErrorLog_MT(1, SMSStat, "ISMoveVolBlock_MT/MoveFile", hRemoteSMS.m_errStr, false, null);
					message = "ISMoveVolBlock_MT/MoveFile: " + hRemoteSMS.m_errStr;
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					throw new JPISException(SMSStat, message);
				}


				if (CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, OldVolumeId, DiskId, Version, ImgFileName) == false)
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /BuildImageFileName", "Conversion failed while building Image File Name", false, null);
					message = "ISMoveVolBlock_MT /BuildImageFileName : Conversion failed while building Image File Name";
					throw new JPISException(-6001, message);
				}

				SMSLabel = new JPDBString();
				SMSFilePath = new JPDBString();

				Stat = CPISGeneral.ProcessSMSPath(OldVolBlkPath, SMSLabel, SMSFilePath);
				if (Stat != 0)
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /ProcessSMSPath", "Invalid SMS label length", false, null);
					message = "ISMoveVolBlock_MT /ProcessSMSPath : Invalid SMS label length";
					throw new JPISException(-6001, message);
				}

				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
				// The third move per document targets a companion file. Types 'V' and 'U' get
				// "_index.ext" from m_strFileExt, for example "_3.pdf". Under the flag alone they
				// get "_index_d". With neither, the bare name is moved again.
				if ('V' == arrISDoc[j].m_cFileType || 'U' == arrISDoc[j].m_cFileType 
						||  oneDocPerPNFile)
				{
					// Type 'V'/'U' takes precedence over the flag, so a 'V' document with the flag
					// set still gets the extension form, not "_d".
					if('V' == arrISDoc[j].m_cFileType || 'U' == arrISDoc[j].m_cFileType )
						SMSFilePath.value = new StringBuilder(SMSFilePath.value).append( "_").append(arrISDoc[j].m_nDocIndex).append( ".").append(arrISDoc[j].m_strFileExt).toString();
					else 
						SMSFilePath.value = new StringBuilder(SMSFilePath.value).append( "_").append(arrISDoc[j].m_nDocIndex).append( "_d").toString();
				}	


				SrcFile = new CSMSFileStruct();
				SrcFile.m_sFileName = new String(SMSFilePath.value);
				SrcFile.m_sVolName = new String(SMSLabel.value);
				SrcFile.m_nOpenMode = 8;

				// Process New Volume Block Path
				SMSLabel = new JPDBString();
				SMSFilePath = new JPDBString();

				Stat = CPISGeneral.ProcessSMSPath(NewVolBlkPath,SMSLabel, SMSFilePath);
				if (Stat != 0)
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT/ProcessSMSPath", "Invalid SMS label length", false, null);
					message = "ISMoveVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
					throw new JPISException(-6001, message);
				}
				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value); // Append the image file name to the SMS path
				// Mirrors the source rule so the companion keeps its name on the new volume.
				if ('V' == arrISDoc[j].m_cFileType || 'U' == arrISDoc[j].m_cFileType 
					   ||	oneDocPerPNFile)
					{
						if('V' == arrISDoc[j].m_cFileType || 'U' == arrISDoc[j].m_cFileType )
						SMSFilePath.value = new StringBuilder(SMSFilePath.value).append( "_").append(arrISDoc[j].m_nDocIndex).append( ".").append(arrISDoc[j].m_strFileExt).toString();
						else 
						SMSFilePath.value = new StringBuilder(SMSFilePath.value).append( "_").append(arrISDoc[j].m_nDocIndex).append( "_d").toString();
					}

				DestFile = new CSMSFileStruct();
				DestFile.m_sFileName = new String(SMSFilePath.value);
				DestFile.m_sVolName = new String(SMSLabel.value);

				SMSStat = hRemoteSMS.MoveFile(SrcFile,DestFile);
				if (SMSStat != 0)
				{
					CPISGeneral.ErrorLog_MT(1, SMSStat, "ISMoveVolBlock_MT/MoveFile", hRemoteSMS.m_errStr, false, null);
					message = "ISMoveVolBlock_MT/MoveFile: " + hRemoteSMS.m_errStr;
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					throw new JPISException(SMSStat, message);
				}
			}
			// Disconnects from a SMS Server
			ISDisconnectFromRemoteSMS(hRemoteSMS); 
			return;
		}
		catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISMoveVolBlock_MT/Exception", e.getMessage(), false, null, e);
			message = "ISMoveVolBlock_MT/Exception : " + e.getMessage();

			// The handle is non-null once created even if connecting failed, so disconnect is
			// attempted in that case too.
			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS(hRemoteSMS);

			throw new JPISException(JtsCode,message);
		}		
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISMoveVolBlock_MT/Error", er.getMessage(), false,  null, er);
			message = "ISMoveVolBlock_MT/Error : " + er.getMessage();

			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS(hRemoteSMS);

			throw new JPISException(JtsCode,message);
		}
	} //End of ISMoveVolBlock_MT

	/********************************************************************************
	** ISRegisterSite_MT
	**  This function registers site recovery information with SMS server
	*********************************************************************************/
	protected static void ISRegisterSite_MT(JPISRecoverSite SiteInfo, CSMSRqstr HandleToSMS) throws JPISException
	{
		byte [] inData = null;
		String message  = null;
		try
		{
			try
			{
				inData = CPISGeneral.ConvertSiteInfoToByteArray(SiteInfo, "4.0");			
				// The converted recovery record must be exactly 194 bytes; any other length is
				// rejected before anything is sent.
				if ( Array.getLength(inData) != 194 )
				{ 				
					message = "ISRegisterSite_MT/ConvertSiteInfoToByteArray: Recovery info data not build properly";
					CPISGeneral.ErrorLog_MT(3, -6001, "ISRegisterSite_MT/ConvertSiteInfoToByteArray", message, false, null);
					throw new JPISException(-6001,message);
				}
				
				else if(Array.getLength(inData) != 89)
				{
				}
			}
			catch ( IOException ISExcep)
			{
				message = "ISRegisterSite_MT/ConvertSiteInfoToByteArray: Exception occured while building recovery info "+ ISExcep.getMessage()  ;
				CPISGeneral.ErrorLog_MT(3, -6012, "ISRegisterSite_MT/ConvertSiteInfoToByteArray", message,false,null , ISExcep);
				throw new JPISException(-6012,message);
			}

			JPDBString SiteString = new JPDBString();
			try
			{
				// The site id is rendered with ConvertTo36 to form the file name "Site<id>.Reg".
				// The same naming is used in ISRecoverSite_MT, so both must change together.
				CPISGeneral.ConvertTo36(SiteInfo.m_sSiteId,SiteString);		
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				message = "ISRegisterSite_MT/ConvertTo36: Index out of range during parameter conversion for Image File";
				CPISGeneral.ErrorLog_MT(3, -6012 , "ISRegisterSite_MT/ConvertTo36",message, false,null,e);
				throw new JPISException(-6012,message);

			}

			String RecFileName = new String("Site" + SiteString.value +".Reg" );
			// Registration writes the record under that name on the server reached through the
			// caller's handle. This method neither connects nor disconnects it.
			int SMSStat = HandleToSMS.SetSiterecoveryInfo(RecFileName,inData);
			if (SMSStat != 0)
			{
				message = "ISRegisterSite_MT/SetSiterecoveryInfo: " + HandleToSMS.m_errStr;
				CPISGeneral.ErrorLog_MT(1, SMSStat, "ISRegisterSite_MT/SetSiterecoveryInfo",message, false, null);
				throw new JPISException(SMSStat,message);
			}
			return;
		}
		catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRegisterSite_MT/Exception", e.getMessage(), false, null, e);
			message = "ISRegisterSite_MT/Exception : " + e.getMessage();

			throw new JPISException(JtsCode,message);

		}		
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRegisterSite_MT/Error", er.getMessage(), false, null, er);
			message = "ISRegisterSite_MT/Error : " + er.getMessage();

			throw new JPISException(JtsCode,message);

		}
	} //End of ISRegisterSite_MT

/********************************************************************************
** ISRecoverSite_MT
**  This function recovers site information from SMS server 
*********************************************************************************/
	public static void ISRecoverSite_MT(short SiteId, String SiteAddress,short PortId, JPISRecoverSite SiteInfo) throws JPISException
	{
		CSMSRqstr hRemoteSMS = null;
		String message = null;
		JPDBString FileName  = new JPDBString();
		try
		{	
			try
			{
				CPISGeneral.ConvertTo36(SiteId,FileName);
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				message = "ISRecoverSite_MT/ConvertTo36: Index out of range during parameter conversion for Image File";
				CPISGeneral.ErrorLog_MT(3, -6001 , "ISRecoverSite_MT/ConvertTo36",message, false,null,e);
				throw new JPISException(-6001,message);
			}
			// The name must match the one written by ISRegisterSite_MT, or the lookup fails with
			// status 2.
			String recFileName = new String("Site" + FileName.value +".Reg" );

			hRemoteSMS = new CSMSRqstr();		
			ISConnectToRemoteSMS_MT(hRemoteSMS, SiteAddress, PortId,false,null);

			JPDBInteger RetVal = new JPDBInteger();

			byte[] outData = hRemoteSMS.GetSiterecoveryInfo( recFileName,  RetVal );
			if (RetVal.value != 0) 
			{
				message = hRemoteSMS.m_errStr;
				// Status 2 is reported with a fixed "site not found" message instead of the
				// server's error text.
				if(RetVal.value == 2)
				{
					message  = new String("Unable to locate the specified Site on SMS Server.");
				}
				CPISGeneral.ErrorLog_MT(1, RetVal.value, "ISRecoverSite_MT/GetSiterecoveryInfo",message, false, null);

				// Disconnects from a SMS Server
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);

				throw new JPISException(RetVal.value,message); 
			}

			try
			{
				// SiteInfo is filled in place. After a conversion failure it may be partly
				// written.
				CPISGeneral.ConvertByteArrayToSiteInfo(outData, SiteInfo);		
			} 
			catch (IOException e) 
			{
				message = "Exception occured in preparing Site info " + e.getMessage(); 
				CPISGeneral.ErrorLog_MT(3, -6012,"ISRecoverSite_MT/ConvertByteArrayToSiteInfo", message, false, null, e);

				// Disconnects from a SMS Server
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);

				throw new JPISException(-6012,message); 
			}

			// Disconnects from a SMS Server
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);

			return; 
		}	
		catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRecoverSite_MT/Exception", e.getMessage(), false, null, e);
			message = "ISRecoverSite_MT/Exception : " + e.getMessage();

			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);

			throw new JPISException(JtsCode,message);

		}		
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRecoverSite_MT/Error", er.getMessage(), false, null, er);
			message = "ISRecoverSite_MT/Error : " + er.getMessage();

			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);

			throw new JPISException(JtsCode,message);

		}
	}


	/**
	    The CPISIOInterface is specifially for file I/O operations            <br>
	    within the system and with NSMS.
	
	    <p>
	    It makes use of NSMS APIs for communicating with SMS if required.
	*/
        /**
        This method returns volume data and reserved block information
        from the volume block file located at the specified location.
    <p>
    @param VolBlkFileName     -   The complete path of Volume Block
                                    Index file.
    @param SiteAddress        -   The Site address of the Site where the
                                    Volume resides
    @param PortId             -   The port Id to connect remotely
    @param VolBlkInfo         -   Place holder for the information read
                                    out of the volume block index file.
    @param Param              -   Place holder for the index and size of
                                    the volume to be recovered.
    @param Label              -   Place holder for SMS Label of the volume
                                    block being recovered
    @param Path               -   Place holder for the SMS Path of the volume
                                    block being recovered
    @throws JPISException on failure. This exception encasulates
    exception occured in case invalid file path or label are provided
    */
    public static void ISRecoverVolBlock_MT(String    VolBlkFileName
                                    ,String           SiteAddress
                                    ,short            PortId
                                    ,JPISRecoverVolBlock VolBlkInfo
                                    ,JPISFileParams      Param
                                    ,JPDBString       Label
                                    ,JPDBString       Path)
                                    throws JPISException
    {
        String Version = "";
        JPDBString SMSLabel = new JPDBString();
        JPDBString SMSFilePath = new JPDBString();
        String message = null;

        CSMSRqstr hSMS = null;
        try
        {
            //Process the Path to get the SMSPath and SMSLabel
            int Stat = CPISGeneral.ProcessSMSPath(VolBlkFileName,SMSLabel,SMSFilePath);
            // A non-zero status from ProcessSMSPath is reported as an invalid label length with
            // code -6001.
            if(Stat != 0)
            {
                //Failed to process the path.
                message = "ISRecoverVolBlock_MT/ProcessSMSPath: Invalid SMS label length";
                CPISGeneral.ErrorLog_MT(3,-6001,"ISRecoverVolBlock_MT/ProcessSMSPath",message
                        ,false,null);
                throw new JPISException(-6001,message);
            }
            // A path that parses but yields an empty label has no volume to address, so it is
            // refused before any connection is opened.
            if (SMSLabel.value.length()<=0)
            {

                message = "ISRecoverVolBlock_MT/ProcessSMSPath: Invalid Volume Block File Path. \r\nFilePath Format is \"SMS:<LABEL>\\PN00V0VB.SSS\" \r\nWhere, \r\n\t00V -> Volume \r\n\t0VB -> VolumeBlock \r\n\tSSS -> Site";
                CPISGeneral.ErrorLog_MT(3,-6001,"ISRecoverVolBlock_MT/ProcessSMSPath",message
                        ,false,null);
                throw new JPISException(-6001,message);
            }

            JPDBString SMSPath = new JPDBString();

            //Check for trailing backslash, if any remove it.
            try
            {
                // An empty file path makes charAt(-1) throw, which is caught below and reported as
                // -6001. Only a trailing backslash is removed when copying into SMSPath.
                if(SMSFilePath.value.charAt(SMSFilePath.value.length()-1) == '\\')
                {
                    char[] chArr = SMSFilePath.value.toCharArray();
                    SMSPath.value = new String(chArr,0,SMSFilePath.value.length()-1);
                }
            }
            catch(StringIndexOutOfBoundsException e)
            {
                CImageServer.writeErrorLog("","",e);
                message = "ISRecoverVolBlock_MT: Invalid Volume Block File Path. \r\nFilePath Format is \"SMS:<LABEL>\\PN00V0VB.SSS\" \r\nWhere, \r\n\t00V -> Volume \r\n\t0VB -> VolumeBlock \r\n\tSSS -> Site";
                CPISGeneral.ErrorLog_MT(3,-6001,"ISRecoverVolBlock_MT",message,false,null,e);
                throw new JPISException(-6001,message);
            }
            CSMSFileStruct SMSFile = new CSMSFileStruct();
            SMSFile.SetAllAttributes(SMSPath.value,SMSLabel.value,196609,0x00000,0666);


            JPDBInteger lFileSize = new JPDBInteger();
            // The buffer holds 438 bytes, which covers the largest header read here: 433 bytes
            // plus the five-byte "ISDOC" marker.
            byte[] tempOutData = new byte[438];

            //Connect to SMS
            hSMS = new CSMSRqstr();

            // The requester must be connected before any size or read call. From here on, every
            // failure path disconnects it.
            ISConnectToRemoteSMS_MT(hSMS,SiteAddress,PortId,false,null);

            //Get file size
            int SMSStat = hSMS.GetFileSize(SMSFile,lFileSize);
            if(SMSStat != 0)
            {
                message = "ISRecoverVolBlock_MT/GetFileSize: " + hSMS.m_errStr;
                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISRecoverVolBlock_MT/GetFileSize", message,false,null);
                ISDisconnectFromRemoteSMS_MT(hSMS,false,null);
                throw new JPISException(SMSStat,message);
            }

            //Read the Volume Block File in one go
            SMSStat = hSMS.ReadFile(SMSFile,tempOutData);
            if(SMSStat != 0)
            {
                message = "ISRecoverVolBlock_MT/ReadFile: " + hSMS.m_errStr;
                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISRecoverVolBlock_MT/ReadFile", message,false,null);
                ISDisconnectFromRemoteSMS_MT(hSMS,false,null);
                throw new JPISException(SMSStat,message);
            }

            // The first two bytes of the file mark its format. An "OM" prefix, in any case, is
            // rejected with code 3 before any size-based version check is made.
            String temp = new String(tempOutData,0,2);
            if(temp.equalsIgnoreCase("OM"))
            {
                message = "ISRecoverVolBlock_MT: Omnidocs Version 2.0 found on the server";
                CPISGeneral.ErrorLog_MT(3, SMSStat, "ISRecoverVolBlock_MT", message,false,null);
                ISDisconnectFromRemoteSMS_MT(hSMS,false,null);
                throw new JPISException(3,message);
            }
            //Now check to see which version is it.
            if(lFileSize.value <433)
            {
                Version = "3.0";
            }
            else if(lFileSize.value == 433)
            {
                Version = "3.5";
            }
            else
            {
                //Check if it has ISDOC keyword inside it
                String str = new String(tempOutData,0,438);
                if(str.substring(433,438).equalsIgnoreCase("ISDOC"))
                {
                    Version = "3.5";
                }
                else
                {
                    Version = "3.0";
                }
            }

            // Only "3.0" or "3.5" can be assigned above, so this block always runs.
            if(!Version.trim().equals("2.0"))
            {
                try
                {
                    // VolBlkInfo is filled here, before the file name is parsed. If a later step
                    // fails, VolBlkInfo is already changed while Param, Label and Path are not.
                    CPISGeneral.ConvertByteArrayToVolBlockInfo(tempOutData,VolBlkInfo,Version);
                }
                catch(IOException e)
                {
                    message = "ISRecoverVolBlock_MT/ConvertByteArrayToVolBlockInfo: Exception occured while preparing VolBlock info "+e.getMessage();
                    CPISGeneral.ErrorLog_MT(3,-6012,"ISRecoverVolBlock_MT/ConvertByteArrayToVolBlockInfo",message,false,null,e);
                    ISDisconnectFromRemoteSMS_MT(hSMS,false,null);
                    throw new JPISException(-6012,message);
                }
                //Till Now the Volume Block Info is copied from file to VolBlkInfo structure

                //Now get the Volume, Block, Site Id for the image
                char[] volId = new char[3];
                char[] blkId = new char[3];
                char[] siteId = new char[3];

                try
                {
                    // Take the last 12 characters of the file name, in the form "PN00V0VB.SSS".
                    // Characters 2-4 are the volume, 5-7 the block and 9-11 the site. Index 8 is
                    // the dot and is skipped. A name shorter than 12 characters makes substring or
                    // charAt throw, which is reported as -6001.
                    int len = VolBlkFileName.length() - 12;
                    String ImgFile = VolBlkFileName.substring(len);
                    volId[0] = ImgFile.charAt(2);
                    volId[1] = ImgFile.charAt(3);
                    volId[2] = ImgFile.charAt(4);
                    blkId[0] = ImgFile.charAt(5);
                    blkId[1] = ImgFile.charAt(6);
                    blkId[2] = ImgFile.charAt(7);
                    siteId[0] = ImgFile.charAt(9);
                    siteId[1] = ImgFile.charAt(10);
                    siteId[2] = ImgFile.charAt(11);
                }
                catch(StringIndexOutOfBoundsException e)
                {
                    message = e.getMessage();
                    CPISGeneral.ErrorLog_MT(3,-6001,"ISRecoverVolBlock_MT",message,false,null,e);
                    ISDisconnectFromRemoteSMS_MT(hSMS,false,null);
                    throw new JPISException(-6001,message);
                }

                JPDBShort lVolumeId = new JPDBShort();
                JPDBInteger lVolBlockId = new JPDBInteger();
                JPDBShort lSiteId = new JPDBShort();

                try
                {
                    // Each three-character id is converted by ConvertTo10. Only
                    // ArrayIndexOutOfBoundsException from it is mapped to -6001 here. Any other
                    // exception falls to the outer handler as -1000.
                    CPISGeneral.ConvertTo10(new String(volId),lVolumeId);
                    CPISGeneral.ConvertTo10(new String(blkId),lVolBlockId);
                    CPISGeneral.ConvertTo10(new String(siteId),lSiteId);
                }
                catch(ArrayIndexOutOfBoundsException e)
                {
                    message = "Conversion failed while getting index from Image File";
                    CPISGeneral.ErrorLog_MT(3, -6001,"ISRecoverVolBlock_MT/ConvertTo10",message,false,null,e);
                    ISDisconnectFromRemoteSMS_MT(hSMS,false,null);
                    throw new JPISException(-6001,message);
                }
                Param.m_sVolumeId = lVolumeId.value;
                Param.m_sVolBlockId = lVolBlockId.value;
                Param.m_sSiteId = lSiteId.value;
                Param.m_nFileSize = lFileSize.value;
                //Initialize the start offset to 112(V3.0) or 433(V3.5) with the assumption that File size is valid
                if (Version.equals("3.0"))
                    Param.m_nDocStart = 112;
                else
                    Param.m_nDocStart = 433;

                // Label and Path are written only after every conversion has succeeded, so callers
                // see them unchanged on failure.
                Label.value = new String(SMSLabel.value);
                Path.value = new String(SMSPath.value);
            }
            // On success the connection is closed exactly once before returning. Every error path
            // above also disconnects before it throws.
            ISDisconnectFromRemoteSMS_MT(hSMS,false,null);
            return;
        }
        catch(Exception e)
        {
            // This handler also catches the JPISException thrown inside the try block. Those
            // errors reach the caller rewrapped with code -1000 and a message prefixed with their
            // original text. The requester is disconnected a second time after the inner
            // disconnect.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISRecoverVolBlock_MT/Exception",e.getMessage()
            ,false,null,e);
            message = "ISRecoverVolBlock_MT/Exception : " + e.getMessage();
            if(hSMS != null)
            {
                ISDisconnectFromRemoteSMS_MT(hSMS,false,null);
            }
            throw new JPISException(JtsCode,message);
        }
        catch(Error er)
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISRecoverVolBlock_MT/Error",er.getMessage()
            ,false,null,er);
            message = "ISRecoverVolBlock_MT/Error : " + er.getMessage();
            if(hSMS != null)
            {
                ISDisconnectFromRemoteSMS_MT(hSMS,false,null);
            }
            throw new JPISException(JtsCode,message);
        }
    }

    /**
    This method gets the remote NSMS SMS Labels available at the
    specified site.
    @param SiteId                   -   The Site Id
    @param SiteAddress              -   The remote site address
    @param PortId                   -   The Port to connect to
    @param NoOfVol                  -   The number of volumes located remotely.
    @param VolList                  -   The SMS Label list of the volumes.
    @throws JPISException on failure.
    */
    public static void ISGetSMSLabels_MT(short             SiteId
                                    ,String             SiteAddress
                                    ,short              PortId
                                    ,JPDBShort          NoOfVol
                                    ,Vector             VolList)
                                    throws JPISException
    {
        // The requester is created before the try block, so it is never null in the handlers.
        // Disconnect is always attempted there.
        CSMSRqstr hRemoteSMS = new CSMSRqstr();
        String message = null;
        try
        {
            ISConnectToRemoteSMS_MT(hRemoteSMS,SiteAddress,PortId,false,null);
            // NoOfVol and VolList are filled by GetVolumeList. On a non-zero status the connection
            // is closed first, then the error is logged, then the exception is thrown.
            int SMSStat = hRemoteSMS.GetVolumeList(NoOfVol,VolList);
            if(SMSStat != 0)
            {
                String mess = hRemoteSMS.m_errStr;
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
                CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetSMSLabels_MT/GetVolumeList",mess,false,null);
                // This JPISException is caught by the handler below and rethrown with code -1000.
                throw new JPISException(SMSStat,mess);
            }
            ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
            return;
        }
        catch(Exception e)
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetSMSLabels_MT/Exception",e.getMessage()
                        ,false,null,e);
            message = "ISGetSMSLabels_MT/Exception : " + e.getMessage();
            if(hRemoteSMS != null)
            {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
            }
            throw new JPISException(JtsCode,message);
        }
        catch(Error er)
        {
			int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetSMSLabels_MT/Error",er.getMessage()
                        ,false,null,er);
            message = "ISGetSMSLabels_MT/Error : " + er.getMessage();
            if(hRemoteSMS != null)
            {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
            }
            throw new JPISException(JtsCode,message);
        }
    }

    /**
    Gets the SMS Labels of the specified site. For SMS types above 1
    the labels are fetched through the matching CPISClient, otherwise
    from the remote NSMS.
    */
    public static void ISGetSMSLabels_MT(short             SiteId
                                    ,String             SiteAddress
                                    ,short              PortId
                                    ,JPDBShort          NoOfVol
                                    ,Vector             VolList
                                    ,String             CabinetName
                                    ,short              SMSType
                                    ,JtsImgSrvr         JtsIsrvr)
                                    throws JPISException
    {
        // The requester is created even when SMSType selects a CPISClient. In that case it is
        // never connected, but the handlers still call disconnect on it.
        CSMSRqstr hRemoteSMS = new CSMSRqstr();
        String message = null;
        try
        {
            // SMS types above 1 are served through the CPISClient registered for that type, using
            // the cabinet name and image server. Types 1 and below use the remote NSMS at
            // SiteAddress and PortId.
            if(SMSType > 1)
            {
				CPISClient client = CPISClient.get(SMSType);
				client.getSMSLabel(SiteId, CabinetName,JtsIsrvr,NoOfVol,VolList);
            }
            else
            {
				ISConnectToRemoteSMS_MT(hRemoteSMS,SiteAddress,PortId,false,null);
				int SMSStat = hRemoteSMS.GetVolumeList(NoOfVol,VolList);
				if(SMSStat != 0)
				{
					String mess = hRemoteSMS.m_errStr;
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetSMSLabels_MT/GetVolumeList",mess,false,null);
					throw new JPISException(SMSStat,mess);
				}
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
            }
            return;
        }
        catch(Exception e)
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetSMSLabels_MT/Exception",e.getMessage()
            ,false,null,e);
            message = "ISGetSMSLabels_MT/Exception : " + e.getMessage();
            if(hRemoteSMS != null)
            {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
            }
            throw new JPISException(JtsCode,message);
        }
        catch(Error er)
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetSMSLabels_MT/Error",er.getMessage()
            ,false,null,er);
            message = "ISGetSMSLabels_MT/Error : " + er.getMessage();
            if(hRemoteSMS != null)
            {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
            }
            throw new JPISException(JtsCode,message);
        }
    }

    /**
    This method gets the missing pn files list for a given set of
    pn files present with the remote NSMS.
    @param SiteId                   -   The Site Id
    @param SiteAddress              -   The remote site address
    @param PortId                   -   The Port to connect to
    @param pnList                   -   The vector containing list of pn
                                        files found in local Site
    @param TotalNoOfRecords         -   The count of missing pn files found
                                        via the method
    @param vFileList                -   The list of missing pn files found
                                        via the method
    @throws JPISException on failure.
    */
    public static void ISGetMissingFiles_MT(short               SiteId
                                    ,String             SiteAddress
                                    ,short              PortId
                                    ,Vector             pnList
                                    ,JPDBShort          TotalNoOfRecords
                                    ,HashMap            vFileList)
                                    throws JPISException
    {
        CSMSRqstr hRemoteSMS = new CSMSRqstr();
        String message = null;
        try
        {
            ISConnectToRemoteSMS_MT(hRemoteSMS,SiteAddress,PortId,false,null);
            // TotalNoOfRecords and vFileList receive the pn files reported missing for pnList. A
            // non-zero status closes the connection before logging and throwing.
            int SMSStat = hRemoteSMS.GetPNList(pnList,TotalNoOfRecords,vFileList);
            if(SMSStat != 0)
            {
                String mess = hRemoteSMS.m_errStr;
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
                CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetMissingFiles_MT/GetPNList",mess,false,null);
                // Like the other status errors here, this is caught below and surfaces to the
                // caller with code -1000.
                throw new JPISException(SMSStat,mess);
            }
            ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
            return;
        }
        catch(Exception e)
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetMissingFiles_MT/Exception",e.getMessage()
                        ,false,null,e);
            message = "ISGetMissingFiles_MT/Exception : " + e.getMessage();
            if(hRemoteSMS != null)
            {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
            }
            throw new JPISException(JtsCode,message);
        }
        catch(Error er)
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetMissingFiles_MT/Error",er.getMessage()
                        ,false,null,er);
            message = "ISGetMissingFiles_MT/Error : " + er.getMessage();
            if(hRemoteSMS != null)
            {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
            }
            throw new JPISException(JtsCode,message);
        }
    }


	/** The class that does all Remote SMS Interface functions
	 * of the ISInterface Library.
	 */
	/************************************************************************
		ISGetDocString_MT retrieves the next DocString starting at DocStart.
		Each document found adds "index#size#offset," to the string.
	*************************************************************************/
	protected static void ISGetDocString_MT( String SiteAddress, short PortId,
		String SMSLabel, String SMSFilePath, int DocStart, int FileSize,
		JPISGetDocString DocString, JPDBShort NoOfDocs ) throws JPISException{

		// The connection is opened inside the try and closed on every exit path, both normal and
		// error.
		CSMSRqstr hRemoteSMS = new CSMSRqstr();
		JPISRecoverDoc recDoc = null;

		int	count = 0     ,
			TagSize = 5   ,
			beginIndex = 0,
			fromIndex = 0 ;

		boolean validOffset = false;
		byte[]	PartStr = null, ReadStr = null, TmpPartStr = null;

		int ReadSize = 960;

		CSMSFileStruct SMSFile = new CSMSFileStruct();

		String str = new String();
		String message = null;

		try{
			String tagString = new String( "ISDOC" );
			// 196609 is the open mode used here for reading. The rename method uses the same value
			// before its read and 196610 before its write.
			SMSFile.SetFileAttributes( SMSFilePath, SMSLabel, 196609 );

			ISConnectToRemoteSMS_MT( hRemoteSMS, SiteAddress, PortId, false, null );
			// Full 620 KB chunks are read while at least that much remains. The shorter tail is
			// handled by the block below, which must read exactly FileSize - DocStart bytes.
			while( DocStart < FileSize && (FileSize - DocStart) >= 620 * 1024 ){
				byte[] outData = new byte[ 620 * 1024 ];
				SMSFile.m_nSize = 620 * 1024;
				SMSFile.m_nOffset = DocStart;
				int SMSStat = hRemoteSMS.ReadFile( SMSFile, outData );
				if( SMSStat != 0 ){
					String mess = new String(hRemoteSMS.m_errStr );
					mess = mess + " " + SMSFile.m_sFileName;
					CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISGetDocString_MT/ReadFile",
						hRemoteSMS.m_errStr, false, null );
					ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
					throw new JPISException( SMSStat, mess );
				}
				if( PartStr == null ){
					PartStr = outData;
				}
				else {
					TmpPartStr = new byte[ PartStr.length + outData.length ];
					System.arraycopy( PartStr, 0, TmpPartStr, 0, PartStr.length);
					System.arraycopy( outData, 0, TmpPartStr,
						PartStr.length, outData.length );
					PartStr = TmpPartStr;
				}
				int len = PartStr.length;
				do{
					try{
					beginIndex =
						CPISGeneral.getBinaryStartIndex( PartStr, tagString.getBytes(CImageServer.ISEncoding), fromIndex );
					}
					catch( UnsupportedEncodingException e ){
						String mess = "Encoding not supported :" + e.getMessage();

						CPISGeneral.ErrorLog_MT( 4, -6012,
								"ISGetDocString_MT/getBinaryStartIndex", mess, false, null, e );
						ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
						throw new JPISException(-6012, mess);
					}
					if( beginIndex == -1 ){
						// No tag in this chunk: skip all but the last TagSize-1 bytes, since a tag
						// split across the read boundary can still start there. The buffer is
						// dropped and the next read starts at that offset.
						DocStart += ( len - TagSize + 1 );
						PartStr = null; fromIndex = beginIndex = 0;
						break;
					}
					fromIndex = beginIndex + TagSize;
					// beginIndex is relative to the current buffer, which always starts at
					// DocStart, so this moves DocStart onto the tag.
					DocStart += beginIndex;
					// The fixed-size recovery block after the tag is not fully in this buffer, so
					// drop it and reread from DocStart, which now points at the tag.
					if( (fromIndex + ReadSize) > len ){
						fromIndex = beginIndex = 0;
						PartStr = null;
						break;
					}
					recDoc = new JPISRecoverDoc();
					try{
						ReadStr	= new byte[ ReadSize ];
						System.arraycopy( PartStr, fromIndex, ReadStr,
							0, ReadSize );
						CPISGeneral.ConvertByteArrayToRecoveryInfo( ReadStr,
							recDoc, new JPDBRecoverDocData() );
					}
					catch( IOException e ){
						CPISGeneral.ErrorLog_MT( 4, -6012,
							"ISGetDocString_MT/ConvertByteArrayToRecoveryInfo",
							"Exception occured while preparing Recovery info " + e.getMessage(),
							false, null, e );
						ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
						throw new JPISException( -6012,
							"Exception occured while preparing Recovery info " + e.getMessage() );
					}
					// Each entry is "index#size#offset,", and the offset is the file position of
					// the ISDOC tag. For example, a tag at 1000 gives "7#2048#1000,".
					str += "" + recDoc.m_nDocIndex + "#" + recDoc.m_nDocSize + "#" + DocStart + ",";
					count += 1;
					// DocStart now points just past the recovery block, at the start of the
					// document body.
					DocStart += (TagSize + ReadSize);
					fromIndex += ReadSize;
					// The document body runs past this buffer, so skip over it by offset and start
					// the next read just after it instead of holding it in memory.
					if( (fromIndex + recDoc.m_nDocSize) >= len ){
						  PartStr = null;
						  fromIndex = beginIndex = 0;
						  DocStart += recDoc.m_nDocSize;
						  break;
					}
					DocStart += recDoc.m_nDocSize;
					// After this, beginIndex is the buffer offset just past the document body. The
					// remaining bytes are moved to a new buffer so the next search starts at index
					// 0, in step with DocStart.
					beginIndex += (TagSize + ReadSize + recDoc.m_nDocSize );
					len -= beginIndex;
					TmpPartStr = new byte[PartStr.length - beginIndex];
					System.arraycopy( PartStr, beginIndex, TmpPartStr, 0, TmpPartStr.length );
					PartStr = TmpPartStr;
					fromIndex = beginIndex = 0;
					len = PartStr.length;
				}while(true);
			}
			// The tail read covers the rest of the file, so no later read can complete a partial
			// tag or block. A missing tag here simply consumes the remaining length.
			if( DocStart < FileSize && (FileSize - DocStart) < (620 * 1024) ){
				byte[] outData = new byte[ FileSize - DocStart ];
				SMSFile.m_nOffset = DocStart;
				SMSFile.m_nSize = FileSize - DocStart;
				int SMSStat = hRemoteSMS.ReadFile( SMSFile, outData );
				if( SMSStat != 0 ){
					CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISGetDocString_MT/ReadFile",
						hRemoteSMS.m_errStr, false, null );
					ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
					throw new JPISException( SMSStat, hRemoteSMS.m_errStr );
				}
				if( PartStr ==  null ){
					PartStr = outData;
				}
				else {
					TmpPartStr = new byte[ PartStr.length + outData.length ];
					System.arraycopy( PartStr, 0, TmpPartStr, 0, PartStr.length);
					System.arraycopy( outData, 0, TmpPartStr,
						PartStr.length, outData.length );
					PartStr = TmpPartStr;
				}
				int len = PartStr.length;
				do{
					try{
					beginIndex =
						CPISGeneral.getBinaryStartIndex( PartStr, tagString.getBytes(CImageServer.ISEncoding), fromIndex );
					}
					catch( UnsupportedEncodingException e ){
						String mess = "Encoding not supported :" + e.getMessage();

						CPISGeneral.ErrorLog_MT( 4, -6012,
								"ISGetDocString_MT/getBinaryStartIndex", mess, false, null, e );
						ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
						throw new JPISException(-6012, mess);
					}
					if( beginIndex == -1 ){
						DocStart += len;
						fromIndex = beginIndex = 0;
						break;
					}
					DocStart += beginIndex;
					fromIndex = beginIndex + TagSize;
					recDoc = new JPISRecoverDoc();
					try{
						// Unlike the full-chunk loop, there is no check that ReadSize bytes remain
						// after the tag. A tag near the end of the file makes arraycopy throw, and
						// the outer catch reports it as -1000.
						ReadStr	= new byte[ ReadSize ];
						System.arraycopy( PartStr, fromIndex, ReadStr,
							0, ReadSize );
						CPISGeneral.ConvertByteArrayToRecoveryInfo( ReadStr,
							recDoc, new JPDBRecoverDocData() );
					}
					catch( IOException e ){
						CPISGeneral.ErrorLog_MT( 4, -6012,
							"ISGetDocString_MT/ConvertByteArrayToRecoveryInfo",
							"Exception occured while preparing Recovery info " + e.getMessage(),
							false, null, e );
						ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
						throw new JPISException( -6012,
							"Exception occured while preparing Recovery info " + e.getMessage() );
					}
					str += "" + recDoc.m_nDocIndex + "#" + recDoc.m_nDocSize + "#" + DocStart + ",";
					count += 1;
					DocStart += (  ReadSize + recDoc.m_nDocSize + TagSize );
					beginIndex += (TagSize + ReadSize + recDoc.m_nDocSize );
					// The document ends at or past the end of the file, so the scan stops here.
					// DocStart has already moved past it.
					if(beginIndex >= len)break;
					len -= beginIndex;
					TmpPartStr = new byte[PartStr.length - beginIndex];
					System.arraycopy( PartStr, beginIndex, TmpPartStr, 0,
						TmpPartStr.length );
					PartStr = TmpPartStr;
					len = PartStr.length;
					fromIndex = beginIndex = 0;
				}while(true);
			}
			// DocString receives the accumulated entries and the offset from which a later call
			// can resume. NoOfDocs is narrowed to short.
			DocString.m_strDocString = new String( str );
			DocString.m_nNextDocStart = DocStart;
			NoOfDocs.value = (short )count;
			ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
		}catch( Exception e ){
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode,
				"ISGetDocString_MT/Exception",
				e.getMessage(), false, null, e );
			message = "ISGetDocString_MT/Exception : " + e.getMessage();
			if( hRemoteSMS != null )
				ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
			throw new JPISException( JtsCode, message );
		}catch( Error er ){
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode,
				"ISGetDocString_MT/Error",
				er.getMessage(), false, null, er );
			message = "ISGetDocString_MT/Error : " + er.getMessage();
			if( hRemoteSMS != null )
				ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
			throw new JPISException( JtsCode, message );
		}
	}

	/**********************************************************************
		void ISRenameVolume_MT renames the Volume
	************************************************************************/
	protected static void ISRenameVolume_MT( short VolumeId, int VolBlockId,
		short SiteId, String VolBlockPath, String SiteAddress,
		short PortId, String NewVolumeName, CSMSRqstr handleToSMS, String Version )throws JPISException{

		JPDBString ImgFileName = new JPDBString();
		String message = null;

		try{
			boolean Stat = CPISGeneral.BuildImageFileName( VolumeId, VolBlockId,
			SiteId, (short )0, (short )0, Version, ImgFileName );

			if( !Stat ){
				CPISGeneral.ErrorLog_MT( 3,
				-6001, "ISRenameVolume_MT",
				"Conversion failed while building Image File name", false, null );
				throw new JPISException( -6001,
				"Conversion failed while building Image File name" );
			}
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stt = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath );
			if( Stt != 0 ){
				CPISGeneral.ErrorLog_MT( 3,
				-6001, "ISRenameVolume_MT",
				"Invalid SMS label length", false, null );
					throw new JPISException( -6001, "Invalid SMS label length" );
			}

			short VolBlockHeader;
			// The header length depends on the volume format version. Any version other than 3.0,
			// 3.5 or 4.0 gives 0.
			if( Version.trim().equals( "3.0" ) )
				VolBlockHeader = 112 ;
			else if( Version.trim().equals( "3.5" ) || Version.trim().equals( "4.0" ) )
				VolBlockHeader = 433 ;
			else VolBlockHeader = 0;

			SMSFilePath.value = SMSFilePath.value.concat( ImgFileName.value );
			CSMSFileStruct SMSFile = new CSMSFileStruct();
			// The read covers offset 0 for VolBlockHeader bytes, which is the whole volume block
			// header.
			SMSFile.SetAllAttributes( SMSFilePath.value, SMSLabel.value, 196609,
				(int )0, (int )VolBlockHeader );

			// Version 2.0 files are left untouched, so the rename only rewrites the header for the
			// other versions.
			if( !Version.trim().equals( "2.0" ) ){
				byte[] outData = new byte[VolBlockHeader];
				int SMSStat = handleToSMS.ReadFile( SMSFile, outData );
				if( SMSStat != 0 ){
					CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISRenameVolume_MT/ReadFile",
						handleToSMS.m_errStr, false, null );
					throw new JPISException( SMSStat, "ISRenameVolume_MT/ReadFile : "+
						handleToSMS.m_errStr );
				}

				JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
				try{
					CPISGeneral.ConvertByteArrayToVolBlockInfo( outData, VolBlkInfo, Version );
				}
				catch( IOException e ){
					CPISGeneral.ErrorLog_MT( 3,
					-6012, "ISRenameVolume_MT/ConvertByteArrayToVolBlockInfo",
					"Exception occured while preparing VolBlock info " + e.getMessage(), false, null, e );
					throw new JPISException( -6012,
					"ISRenameVolume_MT/ConvertByteArrayToVolBlockInfo : Exception occured while preparing VolBlock info " +
					e.getMessage() );
				}
				// Only the volume name changes; all other header fields are written back exactly
				// as they were read.
				VolBlkInfo.m_strVolumeName = new String( NewVolumeName );
				SMSFile.SetAllAttributes( SMSFilePath.value, SMSLabel.value, 196610,
					(int )0, (int )VolBlockHeader );
				byte[ ] inData;
				try{
					inData = CPISGeneral.ConvertVolBlockInfoToByteArray( VolBlkInfo, Version );
					// The rebuilt header must be exactly the original length, so the write
					// overwrites only the header and never shifts or touches the data behind it.
					if( Array.getLength(inData) != VolBlockHeader ){
						CPISGeneral.ErrorLog_MT( 3,
							-6001, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray",
							"Recovery info data not build properly", false, null );
						throw new JPISException( -6001,
							"ISRenameVolume_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly" );
					}
				}
				catch( IOException ISExcep ){
					CPISGeneral.ErrorLog_MT( 3,
						-6012, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray",
						"Exception occured while preparing Recovery info data " + ISExcep.getMessage(), false, null, ISExcep );
					throw new JPISException( -6012,
						"ISRenameVolume_MT/ConvertVolBlockInfoToByteArray : " +
						"Exception occured while preparing Recovery info data " + ISExcep.getMessage() );
				}
				// The header is overwritten in place at offset 0 through the caller's connection.
				// This method does not connect or disconnect.
				SMSStat = handleToSMS.WriteFile( SMSFile, inData );
				if( SMSStat != 0 ){
					CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISRenameVolume_MT/WriteFile",
						handleToSMS.m_errStr, false, null );
					throw new JPISException( SMSStat, "ISRenameVolume_MT/WriteFile : "+
						handleToSMS.m_errStr );
				}
			}
		}catch( Exception e ){
		  int JtsCode = -1000;
		  CPISGeneral.ErrorLog_MT( -1000, JtsCode, "ISRenameVolume_MT/Exception",
				e.getMessage(), false, null, e );
		  message = "ISRenameVolume_MT/Exception : " + e.getMessage();
		  throw new JPISException( JtsCode, message );
		}catch( Error er ){
		  int JtsCode = -1000;
		  CPISGeneral.ErrorLog_MT( -1000, JtsCode, "ISRenameVolume_MT/Error",
			er.getMessage(), false, null, er );
		  message = "ISRenameVolume_MT/Error : " + er.getMessage();
		  throw new JPISException( JtsCode, message );
		}
	}


	/**
	 * Static helpers that rewrite fields in the hidden header stored at the front of a volume block,
	 * with a read, modify and write cycle over the SMS.
	 */
	/**
	 * Replaces the volume name held in the volume block header. When SMSType is above 1 the header
	 * is fetched and stored through a CPISClient; otherwise it is read and written in place
	 * through handleToSMS.
	 */
	protected static void ISRenameVolume_MT(short VolumeId,int VolBlockId,short SiteId,String VolBlockPath,String SiteAddress,short PortId, String NewVolumeName,CSMSRqstr handleToSMS,String Version,String CabinetName, short SMSType, JtsImgSrvr JtsIsrvr,String oneFormat) throws JPISException
	{
		JPDBString	ImgFileName		= new JPDBString();
		String		message			= null;
	
		try
		{
			int Stat=0;
	
			// Prepare Sourc Image File name
			if (CPISGeneral.BuildImageFileName(VolumeId,VolBlockId,SiteId,(short)0,(short)0,Version,ImgFileName)==false)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISRenameVolume_MT", "Conversion failed while building Image File name", false, null);
				throw new JPISException(-6001, "Conversion failed while building Image File name");
			}
			
			if(oneFormat.equals("Y"))
			{
				// With oneFormat "Y" the name gets a cabinet prefix and a "_v" suffix. For
				// example, cabinet "Docs" and image name "A1" give "Docs_A1_v".
				ImgFileName.value = CabinetName+"_"+ImgFileName.value+"_v";
			}	
	
			// Get SMS Label and File Path form VolBlockPath
			JPDBString			SMSLabel			=			new JPDBString();
			JPDBString			SMSFilePath			=			new JPDBString();
			Stat=CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
			if(Stat!=0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISRenameVolume_MT", "Invalid SMS label length", false, null);
				throw new JPISException(-6001, "Invalid SMS label length");
			}
	
			// The header size depends on the version string. 3.0 gives 112 bytes, 3.5 and 4.0 give
			// 433, and any other version gives 0.
			short VolBlockHeader=0;
			
			// Hidden Rest File Header size
			if(Version.trim().equals("3.0"))
				VolBlockHeader=112;
			else if(Version.trim().equals("3.5") || Version.trim().equals("4.0"))
				VolBlockHeader=433;
			else
				VolBlockHeader=0;
	
			// Prepare full SMS File name
			SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);
			if(SMSType > 1)
			{
					// The document name is the lower-cased cabinet, then the path, then "_0". For
					// example, "Docs" and "vol/A1" give "docs_vol/A1_0". With oneFormat "Y" the
					// full path is used as it stands, because the cabinet is already part of the
					// image name.
					String sourceFileName = CabinetName.toLowerCase() + "_" + SMSFilePath.value+ "_"+ 0 ;
					if(oneFormat.equals("Y"))
					{
						sourceFileName = SMSFilePath.value;
					}	
					ByteArrayOutputStream fwriteStream = new ByteArrayOutputStream();

					CPISClient client = CPISClient.get(SMSType);;
					try
					{
						client.getDocument(sourceFileName, fwriteStream, SiteId, SMSLabel.value, CabinetName, JtsIsrvr,-1,VolumeId,VolBlockId,VolBlockHeader);
					}
					catch (JPISException JPISex)
					{
						// Retry with the configured cabinet name prefix, if any
						String prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE",CabinetName);
						// The retry runs only when a non-empty prefix is configured. Otherwise, or
						// when the retry also fails, the original failure is passed up.
						if(prefixreturned!=null && !prefixreturned.equals(""))
						{
							// The prefix replaces the cabinet name as it is, without lower-casing.
							sourceFileName = prefixreturned + "_" + SMSFilePath.value+ "_" + 0;
							client.getDocument(sourceFileName, fwriteStream, SiteId, SMSLabel.value, CabinetName, JtsIsrvr,-1,VolumeId,VolBlockId,VolBlockHeader);
						}
						else
						{
							throw JPISex;
						}
					}
					
					// Create RecoverVolBlock object
					JPISRecoverVolBlock VolBlkInfo =		new JPISRecoverVolBlock();
	
					// Convert streamed data to JPISRecoverVolBlock
					try
					{
						// The stream holds whatever getDocument wrote. A retry writes into the
						// same stream as the first attempt.
						CPISGeneral.ConvertByteArrayToVolBlockInfo(fwriteStream.toByteArray(),VolBlkInfo,Version);
					}
					catch (IOException e)
					{
						CPISGeneral.ErrorLog_MT(3, -6012, "ISRenameVolume_MT/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info " + e.getMessage(), false, null, e);
						throw new JPISException(-6012,"ISRenameVolume_MT/ConvertByteArrayToVolBlockInfo : Exception occured while preparing VolBlock info "+e.getMessage());
					}
					// Only the volume name changes. Every other header field is written back
					// exactly as it was read.
					VolBlkInfo.m_strVolumeName=new String(NewVolumeName);
					byte [] inData;
					try
					{
						inData=CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo,Version);
						// The rebuilt header must be exactly VolBlockHeader bytes. For a version
						// other than 3.0, 3.5 or 4.0 that size is 0, so any non-empty result is
						// rejected here.
						if(Array.getLength(inData)!=VolBlockHeader)
						{
							CPISGeneral.ErrorLog_MT(3, -6001, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly", false, null);
							throw new JPISException(-6001,"ISRenameVolume_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly");
						}
					}
					catch (IOException ISExcep)
					{
						CPISGeneral.ErrorLog_MT(3, -6012, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray", "Exception occured while preparing Recovery info data " + ISExcep.getMessage(), false, null, ISExcep);
						throw new JPISException(-6012,"ISRenameVolume_MT/ConvertVolBlockInfoToByteArray : Exception occured while preparing Recovery info data "+ISExcep.getMessage());
					}
					// The new header is stored under the same name it was read from. No image file
					// name is passed, so only the header is sent.
					String strDestDocHeaderFileName = sourceFileName;
					String strDestDocImageFileName = null;					
					client.addDocument( (String)null, SiteId, inData, strDestDocImageFileName, strDestDocHeaderFileName, SMSLabel.value, CabinetName, JtsIsrvr, VolumeId, 0, 0,-1);
			}
			else
			{
				// Prepare filestructure
				CSMSFileStruct SMSFile=new CSMSFileStruct();
		
				Date currentDate = new Date();
		        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		        String dateString = dateFormat.format(currentDate);
				
				// The file is first described with the attribute used for reading. The attributes
				// are set again with a different value before WriteFile, so that call must stay
				// between the read and the write.
				SMSFile.SetAllAttributes(SMSFilePath.value,SMSLabel.value, 196609, 0, VolBlockHeader,oneFormat,dateString);
				
				// Version 2.0 has no header to rewrite
				if(!Version.trim().equals("2.0"))
				{
					// Read the volume block header
					byte [] outData=new byte [VolBlockHeader];
					Stat=handleToSMS.ReadFile(SMSFile,outData);
					if(Stat!=0)
					{
						CPISGeneral.ErrorLog_MT(1, Stat, "ISRenameVolume_MT/ReadFile", handleToSMS.m_errStr, false, null);
						throw new JPISException(Stat,"ISRenameVolume_MT/ReadFile : "+handleToSMS.m_errStr);
					}
		
					// Create RecoverVolBlock object
					JPISRecoverVolBlock VolBlkInfo =		new JPISRecoverVolBlock();
		
					// Convert streamed data to JPISRecoverVolBlock
					try
					{
						CPISGeneral.ConvertByteArrayToVolBlockInfo(outData,VolBlkInfo,Version);
					}
					catch (IOException e)
					{
						CPISGeneral.ErrorLog_MT(3, -6012, "ISRenameVolume_MT/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info " + e.getMessage(), false, null, e);
						throw new JPISException(-6012,"ISRenameVolume_MT/ConvertByteArrayToVolBlockInfo : Exception occured while preparing VolBlock info "+e.getMessage());
					}
		
					VolBlkInfo.m_strVolumeName=new String(NewVolumeName);
					// The attributes are switched here for the write that follows. The path, label
					// and length stay the same as for the read.
					SMSFile.SetAllAttributes(SMSFilePath.value,SMSLabel.value, 196610, 0, VolBlockHeader,oneFormat,dateString);
		
					byte [] inData;
					try
					{
						inData=CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo,Version);
						if(Array.getLength(inData)!=VolBlockHeader)
						{
							CPISGeneral.ErrorLog_MT(3, -6001, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly", false, null);
							throw new JPISException(-6001,"ISRenameVolume_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly");
						}
					}
					catch (IOException ISExcep)
					{
						CPISGeneral.ErrorLog_MT(3, -6012, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray", "Exception occured while preparing Recovery info data " + ISExcep.getMessage(), false, null, ISExcep);
						throw new JPISException(-6012,"ISRenameVolume_MT/ConvertVolBlockInfoToByteArray : Exception occured while preparing Recovery info data "+ISExcep.getMessage());
					}
		
		
					// Write back all the data to FS
					Stat=handleToSMS.WriteFile(SMSFile,inData);
		
					if(Stat!=0)
					{
						CPISGeneral.ErrorLog_MT(1, Stat, "ISRenameVolume_MT/WriteFile", handleToSMS.m_errStr, false, null);
						throw new JPISException(Stat,"ISRenameVolume_MT/WriteFile : "+handleToSMS.m_errStr);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Every failure thrown inside the try lands in one of these two handlers, including
			// the JPISExceptions raised above with codes such as -6001, -6012 or Stat. The caller
			// therefore always gets -1000, and the specific code survives only in the earlier log
			// entry.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRenameVolume_MT/Exception", e.getMessage(), false, null, e);
			message = "ISRenameVolume_MT/Exception : " + e.getMessage();
			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			// Errors are converted too, so this method only ever throws JPISException.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRenameVolume_MT/Error", er.getMessage(), false, null, er);
			message = "ISRenameVolume_MT/Error : " + er.getMessage();
			throw new JPISException(JtsCode, message);
		}
	}

	/**
	 * Replaces the volume block size held in the volume block header, by reading and writing the
	 * header in place through handleToSMS. It uses the same header sizes and the same version 2.0
	 * skip as ISRenameVolume_MT.
	 */
	protected static void ISChangeVolBlockSize_MT(short VolumeId,int VolBlockId,short SiteId,String VolBlockPath,String SiteAddress,short PortId,short NewVolBlockSize,CSMSRqstr handleToSMS,String Version) throws JPISException
	{
		JPDBString	ImgFileName		= new JPDBString();
		String		message			= null;
	
		try
		{
			int Stat=0;
	
			// Prepare Sourc Image File name
			if (CPISGeneral.BuildImageFileName(VolumeId,VolBlockId,SiteId,(short)0,(short)0,Version,ImgFileName)==false)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISChangeVolBlockSize_MT", "Conversion failed while building Image File name", false, null);
				throw new JPISException(-6001,"ISChangeVolBlockSize_MT: Conversion failed while building Image File name");
			}
	
			// Get SMS Label and File Path form VolBlockPath
			JPDBString			SMSLabel			=			new JPDBString();
			JPDBString			SMSFilePath			=			new JPDBString();
			Stat=CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
			if(Stat!=0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISChangeVolBlockSize_MT", "Invalid SMS label length", false, null);
				throw new JPISException(-6001,"ISChangeVolBlockSize_MT: Invalid SMS label length");
			}
	
			short VolBlockHeader=0;
			// Hidden Rest File Header size
			if(Version.trim().equals("3.0"))
				VolBlockHeader=112;
			else if(Version.trim().equals("3.5") || Version.trim().equals("4.0"))
				VolBlockHeader=433;
			else
				VolBlockHeader=0;
	
			// Prepare full SMS File name
			SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);
	
			// Prepare filestructure
			CSMSFileStruct SMSFile=new CSMSFileStruct();
	
			// This overload takes no oneFormat or date, and the image name gets no cabinet prefix
			// here.
			SMSFile.SetAllAttributes(SMSFilePath.value,SMSLabel.value, 196609, 0, VolBlockHeader);
	
			// Version 2.0 has no header to rewrite
			if(!Version.trim().equals("2.0"))
			{
				// Read the volume block header
				byte [] outData=new byte [VolBlockHeader];
				Stat=handleToSMS.ReadFile(SMSFile,outData);
				if(Stat!=0)
				{
					CPISGeneral.ErrorLog_MT(1, Stat, "ISChangeVolBlockSize_MT/ReadFile", handleToSMS.m_errStr, false, null);
					throw new JPISException(Stat,"ISChangeVolBlockSize_MT: "+handleToSMS.m_errStr);
				}
	
				// Create RecoverVolBlock object
				JPISRecoverVolBlock VolBlkInfo =		new JPISRecoverVolBlock();
	
				// Convert streamed data to JPISRecoverVolBlock
				try
				{
					CPISGeneral.ConvertByteArrayToVolBlockInfo(outData,VolBlkInfo,Version);
				}
				catch (IOException e)
				{
					CPISGeneral.ErrorLog_MT(3, -6012, "ISChangeVolBlockSize_MT/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info " + e.getMessage(), false, null, e);
					throw new JPISException(-6012,"ISChangeVolBlockSize_MT/ConvertByteArrayToVolBlockInfo: Exception occured while preparing VolBlock info "+e.getMessage());
				}
	
				// Only the block size field changes. The rest of the header is rewritten
				// unchanged.
				VolBlkInfo.m_sVolBlockSize=NewVolBlockSize;
				// The attributes must be switched from the read value to the write value before
				// WriteFile.
				SMSFile.SetAllAttributes(SMSFilePath.value,SMSLabel.value, 196610, 0, VolBlockHeader);
	
				byte [] inData;
				try
				{
					inData=CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo,Version);
					if(Array.getLength(inData)!=VolBlockHeader)
					{
						CPISGeneral.ErrorLog_MT(3, -6001, "ISChangeVolBlockSize_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly", false, null);
						throw new JPISException(-6001,"ISChangeVolBlockSize_MT/ConvertVolBlockInfoToByteArray :Recovery info data not build properly");
					}
				}
				catch (IOException ISExcep)
				{
					// Unlike the other handlers, this one leaves the IOException text out of the
					// thrown message. It is available only through the logged exception.
					CPISGeneral.ErrorLog_MT(3, -6012, "ISChangeVolBlockSize_MT", "Exception occured while preparing Recovery info data", false, null, ISExcep);
					throw new JPISException(-6012,"ISChangeVolBlockSize_MT :Exception occured while preparing Recovery info data");
				}
	
				// Write back all the data to FS
				Stat=handleToSMS.WriteFile(SMSFile,inData);
	
				if(Stat!=0)
				{
					CPISGeneral.ErrorLog_MT(1, Stat, "ISChangeVolBlockSize_MT/WriteFile", handleToSMS.m_errStr, false, null);
					throw new JPISException(Stat,"ISChangeVolBlockSize_MT/WriteFile "+handleToSMS.m_errStr);
				}
			}
		}
		catch (Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISChangeVolBlockSize_MT/Exception", e.getMessage(), false, null, e);
			message = "ISChangeVolBlockSize_MT/Exception : " + e.getMessage();
			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISChangeVolBlockSize_MT/Error", er.getMessage(), false, null, er);
			message = "ISChangeVolBlockSize_MT/Error : " + er.getMessage();
			throw new JPISException(JtsCode, message);
		}
	}



   /**
    * Sets a new volume block size in the header of a volume block's image file. Both paths work as
    * read, decode, change one field, encode and write; any failure ends with a JPISException.
    */
   protected static void ISChangeVolBlockSize_MT( short VolumeId,int VolBlockId,short SiteId,
					String VolBlockPath,String SiteAddress, short PortId
					,short NewVolBlockSize, CSMSRqstr handleToSMS,String Version
                    , String CabinetName,short SMSType,JtsImgSrvr JtsIsrvr)throws JPISException
   {
	   	JPDBString ImgFileName = new JPDBString();
		String message = null ;
	    try
		{ 
			// Retrieve Image File Name  
			if (!CPISGeneral.BuildImageFileName( VolumeId, VolBlockId, SiteId
							   , (short)0 ,(short)0, Version, ImgFileName))
				  {
				 	CPISGeneral.ErrorLog_MT( 3, -6001, "ISChangeVolBlockSize_MT", "Conversion failed while building Image File name" , false, null);
					throw new JPISException ( -6001, "ISChangeVolBlockSize_MT: Conversion failed while building Image File name");
				   }

			// Parsing SMS file path to obtain File name and File path.
			JPDBString SMSLabel = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();
            int Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath);
			if (Stat == 0){
				// Relative RecoInfo offset within the Image File is 0 
			 	short  VolBlockHeader;
	            // Determine the Volume Header Size
	            if (Version.trim().equals("3.0"))
			         VolBlockHeader=112;
					else 
					if (Version.trim().equals("3.5")||Version.trim().equals("4.0"))
				    	VolBlockHeader=433;
					else 
				    	VolBlockHeader=0;
				// Complete the SMS path name with file name.
				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
				
				// SM Server Related changes
		
				if( SMSType > 1 )
				{

                   // The source name is the lower-cased cabinet name, the SMS path with the image
                   // file name, and the suffix 0, each joined by an underscore; with cabinet
                   // "Main" and path "vol/img" this gives "main_vol/img_0".
                   String sourceFileName = new StringBuilder(CabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").append(0).toString();


			       ByteArrayOutputStream fwriteStream = new ByteArrayOutputStream();
  		           CPISClient client = CPISClient.get( SMSType);

				   try {

				         // The -1 argument and the VolBlockHeader length are passed straight to
				         // the client, which returns the header bytes into fwriteStream.
				         client.getDocument(sourceFileName , fwriteStream , SiteId, 
					    SMSLabel.value, CabinetName, JtsIsrvr, -1, VolumeId, VolBlockId, VolBlockHeader);

				   }

				          catch( JPISException JPISex )
									{
										 // If the link to master file is created with cabinet name, check for the file with this cabinetname in the src file name
										String prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE", CabinetName );
										if(prefixreturned == null || prefixreturned.isEmpty())
										{
											// With no prefix configured there is no alternative
											// name to try, so the original failure is rethrown
											// unchanged and then wrapped as -1000 by the outer
											// catch.
											throw JPISex;
										}
										// The retry reuses fwriteStream without resetting it, so
										// any bytes written by the failed first attempt stay in
										// front of the second attempt's data and feed the
										// conversion below.
										sourceFileName = new StringBuilder(prefixreturned).append("_").append(SMSFilePath.value).append("_").append(0).toString();
										client.getDocument(sourceFileName , fwriteStream, SiteId, 
									    SMSLabel.value, CabinetName, JtsIsrvr, -1, VolumeId, VolBlockId, VolBlockHeader);
									}
                    
                   JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();

                   try
                   {
                       CPISGeneral.ConvertByteArrayToVolBlockInfo( fwriteStream.toByteArray(), VolBlkInfo, Version );
                   }
               
                   catch (java.io.IOException e) 	
                   {
                      CPISGeneral.ErrorLog_MT( 3, -6012, "ISChangeVolBlockSize_MT/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info " + e.getMessage(), false, null, e);
                      throw new JPISException ( -6012, "ISChangeVolBlockSize_MT/ConvertByteArrayToVolBlockInfo : Exception occured while preparing VolBlock info " + e.getMessage());
                   }

				   // Only the block size is changed; every other field decoded from the stored
				   // header is written back as it was read.
				   VolBlkInfo.m_sVolBlockSize = NewVolBlockSize;
				   byte[] inData;

					try{		 
						inData = CPISGeneral.ConvertVolBlockInfoToByteArray( VolBlkInfo, Version    );    
					  // The rebuilt header must be exactly VolBlockHeader bytes so the write
					  // covers the header region and nothing more; any other length is rejected
					  // with -6001 before anything is written.
					  if( Array.getLength(inData) != VolBlockHeader)
							{
								CPISGeneral.ErrorLog_MT( 3, -6001, "ISChangeVolBlockSize_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly" , false, null);
								throw new JPISException ( -6001, "ISChangeVolBlockSize_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly");
							}
						}
						catch( java.io.IOException ISExcep)	
						{
					        CPISGeneral.ErrorLog_MT(  3, -6012, "ISChangeVolBlockSize_MT/ConvertVolBlockInfoToByteArray", "Exception occured while preparing Recovery info data " + ISExcep.getMessage(), false, null, ISExcep);
							throw new JPISException ( -6012, "ISChangeVolBlockSize_MT/ConvertVolBlockInfoToByteArray : Exception occured while preparing Recovery info data " + ISExcep.getMessage());
						}

                       // The header is written back under whichever source name succeeded, so
                       // after the prefix fallback the update goes to the prefixed file rather
                       // than the cabinet-named one.
                       String strDestDocHeaderFileName = sourceFileName;
		               String strDestDocImageFileName = null;
                       // Only the header bytes are sent; the image file name is passed as null, so
                       // only the header file is written.
                       client.addDocument((String) null, SiteId, inData, strDestDocImageFileName, strDestDocHeaderFileName, 
                           SMSLabel.value, CabinetName, JtsIsrvr,VolumeId, 0,  0, -1); 

				}
				else
				{
					CSMSFileStruct SMSFile = new CSMSFileStruct();
					// 196609 opens the file for reading at offset 0 over VolBlockHeader bytes; the
					// same structure is reused with 196610 further down for the write.
					SMSFile.SetAllAttributes( SMSFilePath.value, SMSLabel.value, 196609 
										    , 0, VolBlockHeader);
					// Version 2.0 image files are left alone here, so for 2.0 this path returns
					// without reading or writing anything.
					if (!Version.trim().equals("2.0"))
					{	
						// Need not execute for Image Files  - Version 2.0
						byte[] outData = new byte[VolBlockHeader];
						int SMSStat = handleToSMS.ReadFile( SMSFile, outData);
						if ( SMSStat!= 0 )    { 
								CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISChangeVolBlockSize_MT/ReadFile", handleToSMS.m_errStr , false, null);
								throw new JPISException ( SMSStat, "ISChangeVolBlockSize_MT: " + handleToSMS.m_errStr);
						     }
						else {
                                JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();

								try
								{
									CPISGeneral.ConvertByteArrayToVolBlockInfo(outData, VolBlkInfo, Version    );
								}
								catch (java.io.IOException e) { 
								CPISGeneral.ErrorLog_MT( 3, -6012, "ISChangeVolBlockSize_MT/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info " + e.getMessage(), false, null, e);
								throw new JPISException ( -6012, "ISChangeVolBlockSize_MT/ConvertByteArrayToVolBlockInfo: Exception occured while preparing VolBlock info " + e.getMessage());
									}
							VolBlkInfo.m_sVolBlockSize = NewVolBlockSize;
							// Write Recoinfo into the file 
							// Modify Mode attribute of the file structure
							SMSFile.SetAllAttributes( SMSFilePath.value, SMSLabel.value, 196610 
								                    , 0, VolBlockHeader);	
							byte[] inData;
							try 
								{		 
								inData = CPISGeneral.ConvertVolBlockInfoToByteArray( VolBlkInfo, Version    );
								// Same length rule as the SM Server path: a header that does not
								// match VolBlockHeader is refused before WriteFile is called.
								if( Array.getLength(inData) != VolBlockHeader)
									{
									CPISGeneral.ErrorLog_MT( 3, -6001, "ISChangeVolBlockSize_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly" , false, null);
									throw new JPISException ( -6001, "ISChangeVolBlockSize_MT/ConvertVolBlockInfoToByteArray :Recovery info data not build properly");
									}
								}
							catch( java.io.IOException ISExcep)	
								{
								CPISGeneral.ErrorLog_MT(  3, -6012, "ISChangeVolBlockSize_MT", "Exception occured while preparing Recovery info data" , false, null, ISExcep);
								throw new JPISException ( -6012, "ISChangeVolBlockSize_MT :Exception occured while preparing Recovery info data");
								}


							// The header is written back at offset 0, so it replaces the one just
							// read; a nonzero status is logged with handleToSMS.m_errStr and
							// thrown.
							SMSStat = handleToSMS.WriteFile( SMSFile, inData);
							if ( SMSStat != 0 ) {
								CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISChangeVolBlockSize_MT/WriteFile", handleToSMS.m_errStr , false, null);
								throw new JPISException ( SMSStat, "ISChangeVolBlockSize_MT/WriteFile " + handleToSMS.m_errStr);
							} // end of WriteFile 
						}// end of ReadFile
					} // end of if Version 2.0
				}
			}// if status=0 for cvt sms label
			else {
					// A nonzero status from ProcessSMSPath is always reported as an invalid label
					// length, whatever the actual cause.
					CPISGeneral.ErrorLog_MT( 3, -6001, "ISChangeVolBlockSize_MT", "Invalid SMS label length" , false, null);
					throw new JPISException ( -6001, "ISChangeVolBlockSize_MT: Invalid SMS label length");
					}
			}

			catch (Exception e) {  
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT( JtsCode,JtsCode,"ISChangeVolBlockSize_MT/Exception", e.getMessage() , false, null, e);	
				message = "ISChangeVolBlockSize_MT/Exception : " + e.getMessage() ;
				// Every Exception raised above, including JPISException with a specific code such
				// as -6001, -6012 or an SMS status, is caught here and rethrown as -1000, so
				// callers only ever see -1000 and the original code survives only in the message
				// text.
				throw new JPISException (JtsCode, message );
					}
			catch(Error er) {  
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT( JtsCode,JtsCode,"ISChangeVolBlockSize_MT/Error", er.getMessage() , false, null, er);	
				message ="ISChangeVolBlockSize_MT/Error : " +  er.getMessage() ;
				throw new JPISException (JtsCode, message );
					}


	}



   
   /**
    * Sets the replicate type in a volume block's header by reading it over handleToSMS, changing
    * that single field and writing it back to the same place. Files of version 2.0 are skipped.
    */
   protected static void ISChangeReplicateType_MT( short VolumeId,int VolBlockId, short SiteId
            ,String VolBlockPath, String SiteAddress, short PortId, char NewReplicateType
            , CSMSRqstr handleToSMS,String Version )throws JPISException
   {
	   JPDBString ImgFileName = new JPDBString();
	   String message = null;
	    try
        { 
         // Retrieve Image File Name
         if (!CPISGeneral.BuildImageFileName( VolumeId, VolBlockId, SiteId
            , (short)0 ,(short)0, Version, ImgFileName))
         {
            CPISGeneral.ErrorLog_MT( 3, -6001, "ISChangeReplicateType_MT", "Conversion failed while building Image File name" , false, null);
			throw new JPISException ( -6001, "ISChangeReplicateType_MT: Conversion failed while building Image File name");
         }

		// Parsing SMS file path to obtain File name and File path.
			JPDBString SMSLabel = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();
            int Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath);
			if (Stat == 0) {
				// Relative RecoInfo offset within the Image File is 0 
				short VolBlockHeader;
		
			// Determine the Volume Header Size
				if (Version.trim().equals("3.0") ) 
					VolBlockHeader = 112;
				else if (Version.trim().equals("3.5")||Version.trim().equals("4.0"))
					VolBlockHeader=433;
				else 
					VolBlockHeader = 0;
				// Complete the SMS path name with file name.
				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
				CSMSFileStruct SMSFile = new CSMSFileStruct();
				SMSFile.SetAllAttributes( SMSFilePath.value, SMSLabel.value, 196609 
										, 0, VolBlockHeader);
				if (!Version.trim().equals("2.0") )
				{ // Need not execute for Image Files  - Version 2.0
					byte[] outData = new byte[VolBlockHeader];
					int SMSStat = handleToSMS.ReadFile( SMSFile, outData);
					if ( SMSStat != 0 ) {
						CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISChangeReplicateType_MT/ReadFile", handleToSMS.m_errStr , false, null);
						throw new JPISException ( SMSStat, "ISChangeReplicateType_MT/ReadFile: " + handleToSMS.m_errStr);
					}
					else {
                            JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();

							try
							{
								CPISGeneral.ConvertByteArrayToVolBlockInfo(outData, VolBlkInfo, Version    );
							}
							catch (java.io.IOException e) { 
							CPISGeneral.ErrorLog_MT( 3, -6012, "ISChangeReplicateType_MT/ConvertByteArrayToVolBlockInfo","Exception occured while preparing VolBlock info " + e.getMessage(), false, null, e);
							throw new JPISException ( -6012, "ISChangeReplicateType_MT/ConvertByteArrayToVolBlockInfo: Exception occured while preparing VolBlock info " + e.getMessage());
							}
						// Only the replicate type changes; all other decoded fields are written
						// back unchanged.
						VolBlkInfo.m_cReplicateType = NewReplicateType;

						// Write Recoinfo into the file 
						// Modify Mode attribute of the file structure
						SMSFile.SetAllAttributes( SMSFilePath.value, SMSLabel.value, 196610 
											    , 0, VolBlockHeader);
						byte[] inData;
						try 
						{		 
						inData = CPISGeneral.ConvertVolBlockInfoToByteArray( VolBlkInfo, Version    );
						// The rebuilt header must be exactly the size that was read, so the write
						// overwrites only the header region; a mismatch ends with -6001 and
						// nothing is written.
						if( Array.getLength(inData) != VolBlockHeader)
							{
							CPISGeneral.ErrorLog_MT( 3, -6001, "ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly" , false, null);
							throw new JPISException ( -6001, "ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly");
							}
						}
						catch( java.io.IOException ISExcep)	
							{
							CPISGeneral.ErrorLog_MT(  3, -6012, "ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray", "Exception occured while preparing recovery info data " + ISExcep.getMessage(), false, null, ISExcep);
							throw new JPISException ( -6012, "ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray : Exception occured while preparing recovery info data " + ISExcep.getMessage());
							}


						SMSStat = handleToSMS.WriteFile( SMSFile, inData);

						if ( SMSStat != 0 ) {
							CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISChangeReplicateType_MT/WriteFile", handleToSMS.m_errStr , false, null);	
							throw new JPISException ( SMSStat, "ISChangeReplicateType_MT/WriteFile : " + handleToSMS.m_errStr);
						} // end of WriteFile 
					}// end of ReadFile
				} // end of if Version 2.0
		}//if status=0 for cvt sms label
		else {
			CPISGeneral.ErrorLog_MT( 3, -6001, "ISChangeReplicateType_MT", "Invalid SMS label length" , false, null);
			throw new JPISException ( -6001, "ISChangeReplicateType_MT: Invalid SMS label length");
			}
			}	
			catch (Exception e) {  
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT( JtsCode,JtsCode,"ISChangeReplicateType_MT/Exception", e.getMessage() , false, null, e);	
				message = "ISChangeReplicateType_MT/Exception : " + e.getMessage();
				// Every failure above, including the specific -6001, -6012 and SMS status codes,
				// reaches callers as -1000; the original code is kept only inside the message.
				throw new JPISException (JtsCode, message );
					}
			catch(Error er) {  
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT( JtsCode,JtsCode,"ISChangeReplicateType_MT/Error", er.getMessage() , false, null, er);	
				message = "ISChangeReplicateType_MT/Error : " + er.getMessage();
				throw new JPISException (JtsCode, message );
					}

   }



   /**
    * Sets the one-PN-file-per-document flag in a volume block's header. SM Server types 2 and 3
    * are skipped, and so are version 2.0 files; log and exception texts use the
    * ISChangeReplicateType_MT name.
    */
   protected static void ISChangeOnePNFilePerDoc_MT( short VolumeId,int VolBlockId,short SiteId
							,String VolBlockPath,String SiteAddress, short PortId,char OnePNFilePerDoc 
            , CSMSRqstr handleToSMS,String Version
			, String CabinetName,short SMSType,JtsImgSrvr JtsIsrvr)throws JPISException
   {
	JPDBString ImgFileName = new JPDBString();
	String message = null;
	 try
     {
	    // Retrieve Image File Name  
		if (!CPISGeneral.BuildImageFileName( VolumeId, VolBlockId, SiteId
								 , (short)0 ,(short)0, Version, ImgFileName))
		   {
				CPISGeneral.ErrorLog_MT( 3, -6001, "ISChangeReplicateType_MT", "Conversion failed while building Image File name" , false, null);
				throw new JPISException ( -6001, "ISChangeReplicateType_MT: Conversion failed while building Image File name");
		   }
		
		// Parsing SMS file path to obtain File name and File path.
        JPDBString SMSLabel = new JPDBString();
        JPDBString SMSFilePath = new JPDBString();
        int Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath);
		if (Stat == 0) {
			// Relative RecoInfo offset within the Image File is 0 
			short VolBlockHeader;
			
			if (Version.trim().equals("3.0") ) 
					VolBlockHeader = 112;
			else if (Version.trim().equals("3.5")||Version.trim().equals("4.0"))
					VolBlockHeader=433;
			else 
					VolBlockHeader = 0;	

			// Complete the SMS path name with file name.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value); 
			
			// Nothing to update for SM Server types 2 and 3
			if( SMSType == 2 || SMSType == 3 ) 
				{
				}

			else
			{
				CSMSFileStruct SMSFile = new CSMSFileStruct();
				SMSFile.SetAllAttributes( SMSFilePath.value, SMSLabel.value, 196609 
										,0, VolBlockHeader);
				if (!Version.trim().equals("2.0"))
				{ // Need not execute for Image Files  - Version 2.0
					byte[] outData = new byte[VolBlockHeader];
					int SMSStat = handleToSMS.ReadFile( SMSFile, outData);
					if ( SMSStat != 0 ) {
						CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISChangeReplicateType_MT/ReadFile", handleToSMS.m_errStr , false, null);	
						throw new JPISException ( SMSStat, "ISChangeReplicateType_MT/ReadFile: " + handleToSMS.m_errStr);
					}
					else {
                            JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();

							try
							{
								CPISGeneral.ConvertByteArrayToVolBlockInfo(outData, VolBlkInfo, Version    );
							}
							catch (java.io.IOException e) { 
							CPISGeneral.ErrorLog_MT( 3, -6012, "ISChangeReplicateType_MT/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info " + e.getMessage(), false, null, e);
							throw new JPISException ( -6012, "ISChangeReplicateType_MT/ConvertByteArrayToVolBlockInfo: Exception occured while preparing VolBlock info " + e.getMessage());

							}
					// Only this flag changes; the rest of the header is written back as it was
					// decoded.
					VolBlkInfo.m_cOnePNFilePerDoc = OnePNFilePerDoc;
		
					// Write Recoinfo into the file 
					// Modify Mode attribute of the file structure
					SMSFile.SetAllAttributes( SMSFilePath.value, SMSLabel.value, 196610 
										    , 0, VolBlockHeader);

					byte[] inData;
					try 
						{		 
						inData = CPISGeneral.ConvertVolBlockInfoToByteArray( VolBlkInfo, Version    );
						// The encoded header must match VolBlockHeader exactly before WriteFile is
						// called; otherwise the method fails with -6001 and nothing is written.
						if( Array.getLength(inData) != VolBlockHeader)
							{
							CPISGeneral.ErrorLog_MT( 3, -6001, "ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly" , false, null);
							throw new JPISException ( -6001, "ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly");
							}
					}
						catch( java.io.IOException ISExcep)	
							{
							CPISGeneral.ErrorLog_MT(  3, -6012, "ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray", "Exception occured while preparing recovery info data " + ISExcep.getMessage(), false, null, ISExcep);
							throw new JPISException ( -6012, "ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray : Exception occured while preparing recovery info data " + ISExcep.getMessage());

							}

					SMSStat = handleToSMS.WriteFile( SMSFile, inData);
					if ( SMSStat != 0 ) {
						CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISChangeReplicateType_MT/WriteFile", handleToSMS.m_errStr , false, null);	
						throw new JPISException ( SMSStat, "ISChangeReplicateType_MT/WriteFile : " + handleToSMS.m_errStr);
					} // end of WriteFile 
					}// if status=0 for ReadInfo
				} // end of if Version 2.0
			} // end of else 
		}// if status=0 for cvt sms label
		else {
				CPISGeneral.ErrorLog_MT( 3, -6001, "ISChangeReplicateType_MT", "Invalid SMS label length" , false, null);
				throw new JPISException ( -6001, "ISChangeReplicateType_MT: Invalid SMS label length");
			 }

	}
			catch (Exception e) {
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT( JtsCode,JtsCode,"ISChangeReplicateType_MT/Exception", e.getMessage() , false, null, e);	
				message = "ISChangeReplicateType_MT/Exception : " + e.getMessage();
				// As in the other methods, all inner error codes are replaced by -1000 here; only
				// the message text carries the original reason.
				throw new JPISException (JtsCode, message );
				}
			catch(Error er) {  
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT( JtsCode,JtsCode,"ISChangeReplicateType_MT/Error", er.getMessage() , false, null, er);	
				message = "ISChangeReplicateType_MT/Error : " + er.getMessage();
				throw new JPISException (JtsCode, message );
				}
    }



	/**
	 * Rewrites the replicate type stored in the header of one volume block file. The header is
	 * read, decoded, changed and then written back at the same size. Any failure, including the
	 * ones raised inside, leaves this method as a JPISException with code -1000 and the message
	 * prefixed by "ISChangeReplicateType_MT/Exception".
	 */
	protected static void ISChangeReplicateType_MT(	short VolumeId, 
												 	int VolBlockId,
													short SiteId, 
													String VolBlockPath, 
													String SiteAddress, 
													short PortId, 
													char NewReplicateType,
													CSMSRqstr handleToSMS,
													String Version,
													String CabinetName,short SMSType,JtsImgSrvr JtsIsrvr,String oneFormat) throws JPISException					
	{
		try
		{
			JPDBString ImgFileName = new JPDBString();
	
			if(!CPISGeneral.BuildImageFileName(
														VolumeId,
														VolBlockId,
														SiteId,
														(short)0,
														(short)0,
														Version,
														ImgFileName	))
			{
				CPISGeneral.ErrorLog_MT(
								3,
								-6001,
								"ISChangeReplicateType_MT",
								"Conversion failed while building Image File name",
								false,null );		
				
				throw(new JPISException(	-6001,
										"ISChangeReplicateType_MT: Conversion failed while building Image File name"));
				
			}
			// In one-file format the name is wrapped as cabinet_name_v. Any value other than "Y"
			// (ignoring case) keeps the plain name.
			if(oneFormat.equalsIgnoreCase("Y"))
			{
				ImgFileName.value = new StringBuilder(CabinetName).append("_").append(ImgFileName.value).append("_v").toString();
			}
			
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			
			int nStat	=	CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
			
			if(nStat != 0 )
			{
				CPISGeneral.ErrorLog_MT(
								3,
								-6001,
								"ISChangeReplicateType_MT",
								"Invalid SMS label length",
								false,null );		
						
				throw(new JPISException(	-6001,
										"ISChangeReplicateType_MT: Invalid SMS label length"));
			}
			
			// Header size of the volume block depends on the storage version
			short VolBlockHeader=0;
			// Versions other than 3.0, 3.5 and 4.0 leave the header size at 0. Version 2.0 then
			// skips the header read and write below.
			if(Version.trim().equals("3.0"))
				VolBlockHeader=112;
			else if((Version.trim().equals("3.5"))||(Version.trim().equals("4.0"))){
				VolBlockHeader=433;
			}
			
			SMSFilePath.value	=	SMSFilePath.value.concat(ImgFileName.value);
			
			// SMS types 2 and 3 only get the path built here. Their header is never touched.
			if(SMSType==2 || SMSType==3)
			{}
			else
			{
				CSMSFileStruct 		SMSFile  			=   new CSMSFileStruct();
				// The current date, as yyyy-MM-dd, is passed to the SMS file in both the read and
				// the write call.
				Date d= new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String currentdate=sdf.format(d);
				SMSFile.SetAllAttributes(	SMSFilePath.value,
													SMSLabel.value, 
													196609,
													0,
													VolBlockHeader,oneFormat,currentdate);
				// Version 2.0 has no volume block header to rewrite, so nothing is read or written
				// for it.
				if(Version.trim().equals("2.0"))
				{}
				
				else
				{
					// The buffer is sized to the header only, so only the header bytes are read
					// from the start of the file.
					byte			outData[] 		=   new byte[VolBlockHeader];
					int				SMSStat						=	handleToSMS.ReadFile( SMSFile, outData);
					if( SMSStat != 0)
					{
						CPISGeneral.ErrorLog_MT(
												1,
												SMSStat,
												"ISChangeReplicateType_MT/ReadFile",
												handleToSMS.m_errStr,
												false,null );		
			
						throw(new JPISException( SMSStat, 	"ISChangeReplicateType_MT/ReadFile: " +	handleToSMS.m_errStr));						
					}
					JPISRecoverVolBlock VolBlkInfo =   new JPISRecoverVolBlock();
					try
					{
					CPISGeneral.ConvertByteArrayToVolBlockInfo
									( 
										outData, 
										VolBlkInfo, 
										Version
									);
					}
					catch(java.io.IOException e)
					{
						CPISGeneral.ErrorLog_MT(3,
												 -6012,
                                                  "ISChangeReplicateType_MT/ConvertByteArrayToVolBlockInfo", 
                                                  "Exception occured while preparing VolBlock info " + e.getMessage() ,
                                                  false,null,e);
					
						throw(new JPISException( -6012, 
						"ISChangeReplicateType_MT/ConvertByteArrayToVolBlockInfo: Exception occured while preparing VolBlock info " + 
						e.getMessage()));										
					}
					// Only the replicate type changes. Every other header field is written back
					// exactly as it was read.
					VolBlkInfo.m_cReplicateType = NewReplicateType;
					SMSFile.SetAllAttributes(	SMSFilePath.value,
														SMSLabel.value, 
														196610, 
														0,
														VolBlockHeader,
														oneFormat,currentdate);
	
					byte	inData[] =new byte[0];
					int			DataSize = 0;
					try
					{
						inData	=	CPISGeneral.ConvertVolBlockInfoToByteArray
												( 
															VolBlkInfo, 
															Version
												);
						DataSize =	java.lang.reflect.Array.getLength(inData );
						// The encoded header must be exactly as long as the one read. A different
						// length would spill into, or leave gaps before, the document data that
						// follows it.
						if( DataSize != VolBlockHeader )
						{
							CPISGeneral.ErrorLog_MT(3,
											-6001,
											"ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray",
											"Recovery info data not build properly",
											false,null );		
							
							throw(new JPISException( -6001, 	"ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly"));
						}
					}
					catch(java.io.IOException ISExcep)
					{
						CPISGeneral.ErrorLog_MT(3,
							-6012,
							 "ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray", 
							 "Exception occured while preparing recovery info data " + ISExcep.getMessage() ,
							 false,null, ISExcep);
					
						throw(new JPISException( -6012, 
							"ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray : Exception occured while preparing recovery info data " + 
							ISExcep.getMessage()));										
					}	
					SMSStat			=	handleToSMS.WriteFile( SMSFile, inData);					
					if( SMSStat != 0)
					{
						CPISGeneral.ErrorLog_MT(
												1,
												SMSStat,
												"ISChangeReplicateType_MT/WriteFile",
												handleToSMS.m_errStr,
												false,null );		
						
						throw(new JPISException( SMSStat,  "ISChangeReplicateType_MT/WriteFile : " +	handleToSMS.m_errStr));
					}
				}
			}
		}
		catch(Exception e)
		{
			int		JtsCode	=	-1000;
				
			CPISGeneral.ErrorLog_MT(-1000,
									JtsCode,
									"ISChangeReplicateType_MT/Exception", 
									e.getMessage() ,
									false,null, e);
			
			throw(new JPISException( JtsCode, 
									"ISChangeReplicateType_MT/Exception : " + 
									e.getMessage()));
		}
		catch (Error er)
		{
			int		JtsCode	=	-1000;
			
			CPISGeneral.ErrorLog_MT(-1000,
									JtsCode,
									"ISChangeReplicateType_MT/Error", 
									er.getMessage() ,
									false,null, er);
			
			throw(new JPISException( JtsCode, 
									"ISChangeReplicateType_MT/Error : " + 
									er.getMessage()));
		}
	}		
	
	/**
	 * Compacts a volume block in two steps. First it deletes the per-document files listed in
	 * arrDeletedISDoc. Then, in the non one-file format only, it copies the header and the
	 * surviving documents into a file whose name starts with "TT". ImgFileName, SMSLabel and
	 * SMSPath are outputs. ImgFileName is overwritten again for each deleted document in one-file
	 * format.
	 */
	protected static void ISCompactVolumeBlock_MT
										(
											short VolumeId,
											short SiteId,
											int VolBlockId,
											String VolBlockPath,
											JPDBISDoc [] DocList,
											CSMSRqstr handleToSMS,
											JPDBString ImgFileName,
											JPDBString SMSLabel,
											JPDBString SMSPath,
											short DocHeader,
											short VolBlockHeader, 
											short OldVolumeId,
											short DiskId,
											String Version,
											String cabinetName,
											short value,JtsImgSrvr jtsIsrvr,
											JPDBISDoc[] arrDeletedISDoc,
											JPDBString oEncrServiceClass,JPDBString oneDocumentPerPNFileFlag,
											String oneFormat
										)throws JPISException
			{
				try
				{
					if(!CPISGeneral.BuildImageFileName( VolumeId,VolBlockId,SiteId,OldVolumeId,DiskId ,Version,ImgFileName))
					{
						CPISGeneral.ErrorLog_MT(
												3,
												-6001,
												"ISCompactVolumeBlock_MT/BuildImageFileName",
												"Conversion failed while building Image File Name",
												false,null );		
						
						throw(new JPISException(	-6001,
												"ISCompactVolumeBlock_MT/BuildImageFileName : Conversion failed while building Image File Name"));		
					}

					JPDBString SMSFilePath = new JPDBString();
					int nStat		=		CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
					
					if(nStat != 0 )
					{
						CPISGeneral.ErrorLog_MT(
										3,
										-6001,
										"ISCompactVolumeBlock_MT/ProcessSMSPath",
										"Invalid SMS label length",
										false,null );		
			
						throw(new JPISException(	-6001,
								"ISCompactVolumeBlock_MT/ProcessSMSPath : Invalid SMS label length"));
					}
					
					// SMSPath receives the directory only, before the image file name is appended.
					// It is the directory the delete calls below work in.
					SMSPath.value	= new String(SMSFilePath.value);
	
					JPDBString TempImgFilePath = new JPDBString();
					TempImgFilePath.value		= new String(SMSFilePath.value);
					
					SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);	
						
					String TempFileName = new String(ImgFileName.value);	 
					
					// The temporary file name starts with "TT" in place of the first two characters
					char[] arrImgFile = TempFileName.toCharArray();
					
					// The image file name must have at least two characters. A shorter name fails
					// here and is reported as code -1000.
					arrImgFile[0] = 'T';
					arrImgFile[1] = 'T';
					
					TempFileName	= new String(arrImgFile);
					
					TempImgFilePath.value = TempImgFilePath.value.concat(TempFileName);	
				
					CSMSFileStruct SMSSrcImgFile 	=   new CSMSFileStruct();
					CSMSFileStruct SMSDestImgFile   =   new CSMSFileStruct();
	
					int OffsetInDest = 0;
	
					SMSSrcImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0,VolBlockHeader);
																											
					// The destination starts at offset 0, so the header lands at the start of the
					// temporary file.
					SMSDestImgFile.SetAllAttributes(TempImgFilePath.value, SMSLabel.value, 131074, OffsetInDest, VolBlockHeader);
					
					JPDBInteger ImgFileSize = new JPDBInteger();
					
					// Only the "N" format copies the header and the documents. With "Y" the method
					// just deletes the files of removed documents.
					if(oneFormat.equals("N")){
						int  SMSStat							=		handleToSMS.GetFileSize(SMSSrcImgFile, ImgFileSize);
						if( SMSStat != 0)
						{
							CPISGeneral.ErrorLog_MT(
													1,
													SMSStat,
													"ISCompactVolumeBlock_MT/GetFileSize",
													handleToSMS.m_errStr,
													false,null );		
							
							throw(new JPISException(	SMSStat, 	"ISCompactVolumeBlock_MT/GetFileSize : " +	handleToSMS.m_errStr));
						}
						
						byte outData[] = new byte [VolBlockHeader];
											
						 SMSStat 								=		handleToSMS.ReadFile( SMSSrcImgFile, outData);
						if( SMSStat != 0)
						{
							CPISGeneral.ErrorLog_MT(
													1,
													SMSStat,
													"ISCompactVolumeBlock_MT/ReadFile",
													handleToSMS.m_errStr,
													false,null );		
							
							throw(new JPISException(	SMSStat, 	"ISCompactVolumeBlock_MT/ReadFile : " +	handleToSMS.m_errStr));
						}	
						SMSStat									=		handleToSMS.WriteFile( SMSDestImgFile, outData );
						if(SMSStat != 0)
						{
							CPISGeneral.ErrorLog_MT(
													1,
													SMSStat,
													"ISCompactVolumeBlock_MT/WriteFile",
													handleToSMS.m_errStr,
													false,null );		
							
							throw(new JPISException(	SMSStat, 	"ISCompactVolumeBlock_MT/WriteFile : " + handleToSMS.m_errStr));
						}
						// Document data in the destination starts right after the header. For
						// example, with a version 4.0 header of 433 bytes, the first run is
						// written at offset 433.
						OffsetInDest += VolBlockHeader;
						SMSSrcImgFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196609);
						SMSDestImgFile.SetFileAttributes(TempImgFilePath.value, SMSLabel.value, 196610);
					}
					int	NoOfDocsInBlock = java.lang.reflect.Array.getLength(DocList);
	
					int	BaseDocIndex	=	0;
					int WriteSize		=	0;
					boolean LastFlag	=	false;
					int SMSStat = 0;
				
					int NoOfDeletedDocsInBlock = java.lang.reflect.Array.getLength(arrDeletedISDoc);
					boolean oneDocPerPNFile = (oneDocumentPerPNFileFlag.value).equalsIgnoreCase("Y");
					
					// Each deleted document may own a data file and a header file. Both are
					// removed, and on failure the SMS connection is dropped before the error is
					// rethrown.
					for(int i = 0 ; i < NoOfDeletedDocsInBlock;i++)
					{
						if(oneFormat.equals("Y"))
						{
							CPISGeneral.BuildImageFileName( VolumeId,arrDeletedISDoc[i].m_nDocIndex,SiteId,OldVolumeId,DiskId ,Version,ImgFileName);
								
							// One-file names are cabinet_name_offset, with .ext added for V and U
							// files. The header file is cabinet_name.
							String strFileName = new StringBuilder(cabinetName).append("_").append(ImgFileName.value).append("_").append(arrDeletedISDoc[i].m_nVolBlockOffset).toString();
							String strFileNameHeader =  new StringBuilder(cabinetName).append("_").append(ImgFileName.value).toString();
							
							if(arrDeletedISDoc[i].m_cFileType == 'V' || arrDeletedISDoc[i].m_cFileType == 'U')
								strFileName = strFileName.concat(".").concat(arrDeletedISDoc[i].m_strFileExt);	
							
							try
							{
								ISDeleteImgFile_MT(	SMSLabel.value,
													SMSPath.value,
													strFileName,
													handleToSMS,oneFormat,arrDeletedISDoc[i].m_createdDate);
											
								ISDeleteImgFile_MT(	SMSLabel.value,
													SMSPath.value,
													strFileNameHeader,
													handleToSMS,oneFormat,arrDeletedISDoc[i].m_createdDate);
							}
							catch(JPISException ISExcep)
							{
								ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
								throw ISExcep;
							}
								
						}
						
						// In the "N" format, separate files exist only for V and U documents, or
						// when one document per file is set. Other deleted documents live inside
						// the block and are removed simply by not being copied.
						if((('V' == arrDeletedISDoc[i].m_cFileType) ||('U' == arrDeletedISDoc[i].m_cFileType)
								|| oneDocPerPNFile) && oneFormat.equals("N"))
						{
							String strFileName = SMSFilePath.value;
							String strFileNameHeader = SMSFilePath.value;
							if(('V' != arrDeletedISDoc[i].m_cFileType) && ('U' != arrDeletedISDoc[i].m_cFileType))
							{
								if(oneDocPerPNFile)
								{
									// Other types, one document per file: the data file is
									// path_docindex_d and the header file is path_docindex.
									strFileName = new StringBuilder(SMSFilePath.value).append("_").append(arrDeletedISDoc[i].m_nDocIndex).append("_d").toString();
									strFileNameHeader = new StringBuilder(SMSFilePath.value).append("_").append(arrDeletedISDoc[i].m_nDocIndex).toString();
									
									try
									{
										ISDeleteImgFile_MT(	SMSLabel.value,
														SMSPath.value,
														strFileName,
														handleToSMS,oneFormat,arrDeletedISDoc[i].m_createdDate);
										
										ISDeleteImgFile_MT(	SMSLabel.value,
														SMSPath.value,
														strFileNameHeader,
														handleToSMS,oneFormat,arrDeletedISDoc[i].m_createdDate);
									}
									catch(JPISException ISExcep)
									{
										ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
										throw ISExcep;
									}
								}
							}	
							else
							{
								// V and U types: the data file is path_docindex.ext and the header
								// file is path_docindex.
								strFileName = new StringBuilder(SMSFilePath.value).append("_").append(arrDeletedISDoc[i].m_nDocIndex).append(".").append(arrDeletedISDoc[i].m_strFileExt).toString();
								strFileNameHeader = new StringBuilder(SMSFilePath.value).append("_").append(arrDeletedISDoc[i].m_nDocIndex).toString();
								
								try
								{
									ISDeleteImgFile_MT(	SMSLabel.value,
													SMSPath.value,
													strFileName,
													handleToSMS,oneFormat,arrDeletedISDoc[i].m_createdDate);
								
									ISDeleteImgFile_MT(	SMSLabel.value,
													SMSPath.value,
													strFileNameHeader,
													handleToSMS,oneFormat,arrDeletedISDoc[i].m_createdDate);
								}
								catch(JPISException ISExcep)
								{
									ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
									throw ISExcep;
								}
							}							
						}
					}
					
					// Copy contiguous runs of documents into the temporary file
					if(oneFormat.equals("N"))
					{
						for (int i=0; i<NoOfDocsInBlock; i++)
						{	
							// A document whose end, including its header, passes the source file
							// size stops the copy. The pending run is flushed unless it was
							// already written, and the method returns. Later documents are not
							// copied.
							if((DocList[i].m_nVolBlockOffset + DocList[i].m_nDocSize + DocHeader) > ImgFileSize.value)
							{
								if(!LastFlag)
								{
									SMSSrcImgFile.m_nOffset				=	DocList[BaseDocIndex].m_nVolBlockOffset;
									SMSSrcImgFile.m_nSize				=	WriteSize;
									SMSDestImgFile.m_nSize				=	WriteSize;
									SMSDestImgFile.m_nOffset			=	OffsetInDest;
									SMSStat								=	handleToSMS.CopyFileChunk( SMSSrcImgFile, SMSDestImgFile );
									if(SMSStat != 0)
									{
										CPISGeneral.ErrorLog_MT(
																1,
																SMSStat,
																"ISCompactVolumeBlock_MT/CopyFileChunk",
																handleToSMS.m_errStr,
																false,null );		
										
										throw(new JPISException(SMSStat,  "ISCompactVolumeBlock_MT/CopyFileChunk : " + handleToSMS.m_errStr));
									}
								}
								return;
							}
				
							// A document joins the current run when it starts exactly where the
							// run ends. The first entry always joins, since WriteSize is 0 and the
							// base is itself. For example, with DocHeader 20, a base at 433 of
							// size 100 gives a run of 120, so the next document joins only if it
							// starts at 553.
							if(DocList[i].m_nVolBlockOffset	==	WriteSize		+	DocList[BaseDocIndex].m_nVolBlockOffset)
							{
								WriteSize	=	WriteSize		+	DocList[i].m_nDocSize	+	DocHeader;
								// The last document closes the run. LastFlag marks that the flush
								// below is the final copy.
								if(i < (NoOfDocsInBlock-1))
									continue;
								else
									LastFlag = true;
							}
				
							// Reached on a gap, or after the last contiguous document. The
							// accumulated run is copied to the destination in one call.
							SMSSrcImgFile.m_nOffset				=	DocList[BaseDocIndex].m_nVolBlockOffset;
							SMSSrcImgFile.m_nSize				=	WriteSize;
							SMSDestImgFile.m_nSize				=	WriteSize;
							SMSDestImgFile.m_nOffset			=	OffsetInDest;
							
							SMSStat								=	handleToSMS.CopyFileChunk( SMSSrcImgFile, SMSDestImgFile );
										
							if(SMSStat != 0)
							{
								CPISGeneral.ErrorLog_MT(
														1,
														SMSStat,
														"ISCompactVolumeBlock_MT/CopyFileChunk",
														handleToSMS.m_errStr,
														false,null );		
								
								throw(new JPISException(SMSStat,  "ISCompactVolumeBlock_MT/CopyFileChunk : " + handleToSMS.m_errStr));
							}
	
							OffsetInDest			+=	WriteSize;
							// A new run starts at the document that broke contiguity.
							WriteSize				=	DocList[i].m_nDocSize	+	DocHeader;
							BaseDocIndex			=	i;
	
							// When the last document opened a new run, that run still has to be
							// copied.
							if((i == (NoOfDocsInBlock-1))	&&		(!LastFlag))
							{
								SMSSrcImgFile.m_nOffset				=	DocList[BaseDocIndex].m_nVolBlockOffset;
								SMSSrcImgFile.m_nSize				=	WriteSize;
								SMSDestImgFile.m_nSize				=	WriteSize;
								SMSDestImgFile.m_nOffset			=	OffsetInDest;
										
								 SMSStat								=	handleToSMS.CopyFileChunk( SMSSrcImgFile, SMSDestImgFile );
												
								if(SMSStat != 0)
								{
									CPISGeneral.ErrorLog_MT(
														1,
														SMSStat,
														"ISCompactVolumeBlock_MT/CopyFileChunk",
														handleToSMS.m_errStr,
														false,null );		
								
									throw(new JPISException(SMSStat,  "ISCompactVolumeBlock_MT/CopyFileChunk : " + handleToSMS.m_errStr));
								}
								LastFlag = true;
							}
						}
					}								
		
			    }
			    catch(Exception e)
			    {
			    	int		JtsCode	=	-1000;
			    	CPISGeneral.ErrorLog_MT(-1000,
			    								 	JtsCode,
			    								"ISCompactVolumeBlock_MT/Exception", 
			    								e.getMessage() ,
													false,null, e);
			    	throw(new JPISException(	JtsCode,		"ISCompactVolumeBlock_MT/Exception : " + e.getMessage()));
			    }
			    catch (Error er)
			    {
			    	int		JtsCode	=	-1000;
			    	CPISGeneral.ErrorLog_MT(-1000,
			    								 JtsCode,
			    								 "ISCompactVolumeBlock_MT/Error", 
			    								 er.getMessage() ,
													false,null, er);
			    	throw(new JPISException( JtsCode,"ISCompactVolumeBlock_MT/Error : " + er.getMessage()));
			    }
	    }



	/**
	 * Compacts a volume block. For SMSType above 1 it only deletes each document and its header
	 * through the SMS client and returns. Otherwise it deletes the files of removed documents and
	 * copies the remaining documents into a temporary image file whose name starts with "TT".
	 */
	protected static void ISCompactVolumeBlock_MT(short VolumeId, short SiteId, int VolBlockId, String VolBlockPath, JPDBISDoc[] DocList, CSMSRqstr handleToSMS, JPDBString ImgFileName, JPDBString SMSLabel, JPDBString SMSPath, short DocHeader, short VolBlockHeader, short OldVolumeId, short DiskId, String Version, String CabinetName, short SMSType, JtsImgSrvr JtsIsrvr, JPDBISDoc[] DeletedDocList, JPDBString oneDocumentPerPNFileFlag, String oneFormat)throws JPISException
	{
		boolean	lastDoc = false;
		String Func = null;
		try
		{
			if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, OldVolumeId, DiskId, Version, ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISCompactVolumeBlock_MT/BuildImageFileName","Conversion failed while building Image File Name",false,null);
				Func =  "ISCompactVolumeBlock_MT/BuildImageFileName";
				throw new JPISException( -6001 , Func+" : "+"Conversion failed while building Image File Name");
			}

			// Extract the SMS Label from the Volume Block Path and construct the SMS File Path (The Image File Name is not included in this)

			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath);
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISCompactVolumeBlock_MT/ProcessSMSPath","Invalid SMS label length",false,null);
				Func =  "ISCompactVolumeBlock_MT/ProcessSMSPath";
				throw new JPISException( -6001,Func + " : "+"Invalid SMS label length");
			}
			SMSPath.value = new String(SMSFilePath.value);

			JPDBString TempImgFilePath = new JPDBString();
			TempImgFilePath.value = new String(SMSFilePath.value);	// Make a copy of path for the Temp Image File

			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			// For SMS types above 1 the documents are deleted through the SMS client

			if( SMSType > 1)
			{
				// Obtain the client for this SMS type
				CPISClient client = CPISClient.get( SMSType);

				int NoOfDocsInBlock = Array.getLength(DocList);
				String prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE",CabinetName);
				for (int i = 0; i < NoOfDocsInBlock; i++)
				{
					int lWriteOffset = DocList[i].m_nVolBlockOffset;
					String strFileName = "";

					if('V' == DocList[i].m_cFileType || 'U' == DocList[i].m_cFileType)
						strFileName =(new StringBuilder(CabinetName.toLowerCase()).append( "_" )).append( SMSFilePath.value ).append( "_" ).append( DocList[i].m_nDocIndex ).append( "." ).append(DocList[i].m_strFileExt ).toString();
					else
						strFileName =(new StringBuilder(CabinetName.toLowerCase()).append( "_" )).append( SMSFilePath.value ).append( "_" ).append( lWriteOffset ).toString();

					try
					{
						client.deleteDocument( strFileName, SMSLabel.value, CabinetName, SiteId, JtsIsrvr, VolumeId, VolBlockId);
					}
					catch(JPISException JPISex)
					{
						// With no configured prefix, a failed delete is passed straight up.
						// Otherwise the name is rebuilt with the prefix in place of the lowercase
						// cabinet name and tried once more, and a second failure propagates.
						if(prefixreturned==null || prefixreturned.isEmpty())
							throw JPISex;
						else
						{
							if('V' == DocList[i].m_cFileType || 'U' == DocList[i].m_cFileType)
								strFileName =(new StringBuilder(prefixreturned).append( "_" )).append( SMSFilePath.value ).append( "_" ).append( DocList[i].m_nDocIndex ).append( "." ).append(DocList[i].m_strFileExt ).toString();
							else
								strFileName =(new StringBuilder(prefixreturned).append( "_" )).append( SMSFilePath.value ).append( "_" ).append( lWriteOffset ).toString();

							client.deleteDocument( strFileName, SMSLabel.value, CabinetName, SiteId, JtsIsrvr, VolumeId, VolBlockId);
						}
					}

					// The header file of a document is keyed by the offset just past its header.
					// Example: offset 4096 and DocHeader 512 give 4608.
					lWriteOffset += DocHeader;

					if('V' == DocList[i].m_cFileType || 'U' == DocList[i].m_cFileType)
						strFileName =(new StringBuilder(CabinetName.toLowerCase()).append( "_" )).append( SMSFilePath.value ).append( "_" ).append( DocList[i].m_nDocIndex ).toString();
					else
						strFileName =(new StringBuilder(CabinetName.toLowerCase()).append( "_" )).append( SMSFilePath.value ).append( "_" ).append( lWriteOffset ).toString();

					try
					{
						client.deleteDocument( strFileName, SMSLabel.value, CabinetName, SiteId, JtsIsrvr, VolumeId, VolBlockId);
					}
					catch(JPISException JPISex)
					{
						if(prefixreturned==null || prefixreturned.isEmpty())
							throw JPISex;
						else
						{
							if('V' == DocList[i].m_cFileType || 'U' == DocList[i].m_cFileType)
								strFileName =(new StringBuilder(prefixreturned).append( "_" )).append( SMSFilePath.value ).append( "_" ).append( DocList[i].m_nDocIndex ).toString();
							else
								strFileName =(new StringBuilder(prefixreturned).append( "_" )).append( SMSFilePath.value ).append( "_" ).append( lWriteOffset ).toString();

							client.deleteDocument( strFileName, SMSLabel.value, CabinetName, SiteId, JtsIsrvr, VolumeId, VolBlockId);
						}
					}
				}

				// No temp image file is built for client-based SMS types, so nothing below applies
				// to them.
				return;
			}

			// Get the Count of No Of Deleted Docs on this Volume Block

			int NoOfDeletedDocsInBlock = Array.getLength (DeletedDocList);
			// The Temporary Image Filename due to the Naming convention used in the SMS

			String TempFileName = new String(ImgFileName.value);
			// The first two characters are overwritten, so the image file name must be at least
			// two characters long. A shorter name fails here and surfaces as a -1000 error.
			char[] arrImgFile = TempFileName.toCharArray();
			arrImgFile[0] = 'T';
			arrImgFile[1] = 'T';
			TempFileName = new String(arrImgFile);
			TempImgFilePath.value = TempImgFilePath.value.concat(TempFileName);

			CSMSFileStruct SMSSrcImgFile = new CSMSFileStruct();
			CSMSFileStruct SMSDestImgFile = new CSMSFileStruct();
			int OffsetInDest = 0;


			// The volume block header is read from offset 0 of the source and written first to the
			// temp file, so document chunks are appended after it.
			SMSSrcImgFile.SetAllAttributes( SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);
			SMSDestImgFile.SetAllAttributes( TempImgFilePath.value, SMSLabel.value, 131074, OffsetInDest, VolBlockHeader);

			JPDBInteger ImgFileSize = new JPDBInteger();
			int SMSStat = handleToSMS.GetFileSize( SMSSrcImgFile, ImgFileSize);
			if (SMSStat != 0)
			{
				CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/GetFileSize",handleToSMS.m_errStr,false,null);
				Func =  "ISCompactVolumeBlock_MT/GetFileSize";
				throw new JPISException(SMSStat, Func +" : "+handleToSMS.m_errStr);
			}

			// The buffer size equals VolBlockHeader, which is therefore the number of bytes read
			// as the header.
			byte[] outData = new byte[VolBlockHeader];
			SMSStat = handleToSMS.ReadFile( SMSSrcImgFile, outData);

			if (SMSStat != 0)
			{
				CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/ReadFile",handleToSMS.m_errStr,false,null);
				Func =  "ISCompactVolumeBlock_MT/ReadFile";
				throw new JPISException(SMSStat, Func +" : "+handleToSMS.m_errStr);
			}

			SMSStat = handleToSMS.WriteFile( SMSDestImgFile, outData);

			if (SMSStat != 0)
			{
				CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/WriteFile",handleToSMS.m_errStr,false,null);
				Func =  "ISCompactVolumeBlock_MT/WriteFile";
				throw new JPISException(SMSStat, Func +" : "+handleToSMS.m_errStr);
			}

			// From here OffsetInDest is the next free position in the temp file, and it advances
			// by each copied chunk.
			OffsetInDest += VolBlockHeader;


			// Set the attributes of the source and the temporary image files

			SMSSrcImgFile.SetFileAttributes( SMSFilePath.value, SMSLabel.value, 196609);
			SMSDestImgFile.SetFileAttributes( TempImgFilePath.value, SMSLabel.value, 196610);


			// Count the documents in the current Volume Block
			int NoOfDocsInBlock = Array.getLength(DocList);
			int baseDocIndex = 0, WriteSize = 0;


			// When this flag is "Y", deleted documents of every type get their separate files
			// removed, not only 'V' and 'U' types.
			boolean oneDocPerPNFile = oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y");
			// If the document is of type 'V' or 'U', or one document per PN file is used, delete its files from the location.
			for (int i = 0; i < NoOfDeletedDocsInBlock; i++)
			{
				if ( ('V' == DeletedDocList[i].m_cFileType) || ('U' == DeletedDocList[i].m_cFileType) || (oneDocPerPNFile))
				{
					String strFileName = SMSFilePath.value;
					String strFileNameHeader = SMSFilePath.value;

					try
					{
						if( ('V' == DeletedDocList[i].m_cFileType) || ('U' == DeletedDocList[i].m_cFileType) )
						{
							strFileName =(new StringBuilder(SMSFilePath.value).append( "_" )).append( DeletedDocList[i].m_nDocIndex ).append( "." ).append(DeletedDocList[i].m_strFileExt).toString() ;
							strFileNameHeader =(new StringBuilder(SMSFilePath.value).append( "_" )).append( DeletedDocList[i].m_nDocIndex ).toString() ;

							ISDeleteImgFile_MT(SMSLabel.value, SMSPath.value, strFileName, handleToSMS, oneFormat, DeletedDocList[i].m_createdDate);
							ISDeleteImgFile_MT(SMSLabel.value, SMSPath.value, strFileNameHeader, handleToSMS, oneFormat, DeletedDocList[i].m_createdDate);
						}
						else if(oneDocPerPNFile)
						{
							// In this mode the data file carries the "_d" suffix, and the header
							// file has no suffix.
							strFileName =(new StringBuilder(SMSFilePath.value).append( "_" )).append( DeletedDocList[i].m_nDocIndex ).append( "_d").toString() ;
							strFileNameHeader =(new StringBuilder(SMSFilePath.value).append( "_" )).append( DeletedDocList[i].m_nDocIndex ).toString() ;

							ISDeleteImgFile_MT(SMSLabel.value, SMSPath.value, strFileName, handleToSMS, oneFormat, DeletedDocList[i].m_createdDate);
							ISDeleteImgFile_MT(SMSLabel.value, SMSPath.value, strFileNameHeader, handleToSMS, oneFormat, DeletedDocList[i].m_createdDate);
						}
					}
					catch(JPISException ISExcep)
					{
						/* Disconnect from the Remote SMS */
						ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
						/* Rethrow the error to the calling function */
						throw ISExcep;
					}
				}

				i = 0;
				// This resets the loop variable of the enclosing for loop and reuses it as the
				// index into DocList. The copy pass therefore runs inside each iteration over
				// DeletedDocList, and it never runs when DeletedDocList is empty.
				while(i < NoOfDocsInBlock)
				{
					// Only documents lying within the image file size are copied

					if ((DocList[i].m_nVolBlockOffset + DocList[i].m_nDocSize + DocHeader) <= ImgFileSize.value)
					{
						// Extend the current chunk while the documents are contiguous

						if (DocList[i].m_nVolBlockOffset == (DocList[baseDocIndex].m_nVolBlockOffset + WriteSize))
						{
							WriteSize += DocList[i].m_nDocSize + DocHeader;

							if (i < (NoOfDocsInBlock - 1))
							{
								i++;
								continue;
							}
							else
								lastDoc = true;
						}

						// Copy the data from Source File to the Temp Image File at the specified offset

						SMSSrcImgFile.m_nOffset = DocList[baseDocIndex].m_nVolBlockOffset;
						SMSSrcImgFile.m_nSize = WriteSize;
						SMSDestImgFile.m_nSize = WriteSize;
						SMSDestImgFile.m_nOffset = OffsetInDest;

						SMSStat = handleToSMS.CopyFileChunk( SMSSrcImgFile, SMSDestImgFile);

						if (SMSStat != 0)
						{
							CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/CopyFileChunk",handleToSMS.m_errStr,false,null);
							Func =  "ISCompactVolumeBlock_MT/CopyFileChunk";
							throw new JPISException(SMSStat, Func +" : "+handleToSMS.m_errStr);
						}

						// The current document did not extend the chunk that was just written, so
						// it becomes the start of a new chunk.
						OffsetInDest +=  WriteSize;
						WriteSize = DocList[i].m_nDocSize + DocHeader;
						baseDocIndex = i;

						// If the final document started a new chunk, nothing else would copy it,
						// so it is flushed here and lastDoc marks the block as finished.
						if(i == (NoOfDocsInBlock - 1) && (lastDoc == false))
						{
							// Copy the data from Source File to the Temp Image File at the specified offset

							SMSSrcImgFile.m_nOffset = DocList[baseDocIndex].m_nVolBlockOffset;
							SMSSrcImgFile.m_nSize = WriteSize;
							SMSDestImgFile.m_nSize = WriteSize;
							SMSDestImgFile.m_nOffset = OffsetInDest;

							SMSStat = handleToSMS.CopyFileChunk( SMSSrcImgFile, SMSDestImgFile);
							if (SMSStat != 0)
							{
								CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/CopyFileChunk",handleToSMS.m_errStr,false,null);
								Func =  "ISCompactVolumeBlock_MT/CopyFileChunk";
								throw new JPISException(SMSStat, Func +" : "+handleToSMS.m_errStr);
							}

							lastDoc = true;
						}
						i++;
						continue;
					}
					else if(!lastDoc)
					{
						// Copy the data from Source File to the Temp Image File at the specified offset

						SMSSrcImgFile.m_nOffset = DocList[baseDocIndex].m_nVolBlockOffset;
						SMSSrcImgFile.m_nSize = WriteSize;
						SMSDestImgFile.m_nSize = WriteSize;
						SMSDestImgFile.m_nOffset = OffsetInDest;

						SMSStat = handleToSMS.CopyFileChunk( SMSSrcImgFile, SMSDestImgFile);
						if (SMSStat != 0)
						{
							CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/CopyFileChunk",handleToSMS.m_errStr,false,null);
							Func =  "ISCompactVolumeBlock_MT/CopyFileChunk";
							throw new JPISException(SMSStat, Func +" : "+handleToSMS.m_errStr);
						}
					}
					break;

				}
			}
		}
		catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISCompactVolumeBlock_MT/Exception",e.getMessage(),false,null,e);
			 Func =  "ISCompactVolumeBlock_MT/Exception";
			throw new JPISException( JtsCode,Func + " : "+e.getMessage() );
		}
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISCompactVolumeBlock_MT/Error",er.getMessage(),false,null,er);
			 Func =  "ISCompactVolumeBlock_MT/Error";
			throw new JPISException( JtsCode,Func + " : "+er.getMessage() );
		}
	}

	/**
	 * Derives the temp name by replacing the first two characters of FileName with 'T'. With flag
	 * 'O' it deletes the original and renames the temp file into its place. With flag 'T' it
	 * deletes only the temp file. Any other flag performs no file operation.
	 */
	protected static void ISDeleteImgFile_MT(String SMSLabel, String SMSPath, String FileName, char fileFlag, CSMSRqstr handleToSMS)throws JPISException
	{
		String Func = null;
		try
		{
			// The Temporary Image Filename due to the Naming convention used in the SMS

			String TempFileName = new String(FileName);
			char[] arrTemp = TempFileName.toCharArray();
			arrTemp[0] = 'T';
			arrTemp[1] = 'T';
			TempFileName = new String(arrTemp);

			// Initialize the Handle to the File Structures

			CSMSFileStruct OrgFile = new CSMSFileStruct();
			OrgFile.m_sFileName = new String(SMSPath);
			OrgFile.m_sVolName = new String(SMSLabel);
			OrgFile.m_sFileName = OrgFile.m_sFileName.concat(FileName);

			CSMSFileStruct TmpFile = new CSMSFileStruct();
			TmpFile.m_sFileName = new String(SMSPath);
			TmpFile.m_sVolName = new String(SMSLabel);
			TmpFile.m_sFileName = TmpFile.m_sFileName.concat(TempFileName);

			JPDBInteger lVolBlockId = new JPDBInteger();
			try
			{
				// A 12-character name takes the block id from characters 5 to 7. Any other name
				// takes it from characters 5 to 10, so it must be at least 11 characters long. A
				// shorter name throws StringIndexOutOfBoundsException, which this catch does not
				// handle, so it reaches the outer catch as a -1000 error.
				if(FileName.length() == 12)
					CPISGeneral.ConvertTo10(FileName.substring(5, 8),lVolBlockId);
				else
					CPISGeneral.ConvertTo10(FileName.substring(5, 11),lVolBlockId);
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISDeleteImgFile_MT/ConvertTo10","Conversion failed while getting index from Image File",false,null,e);
				Func =  "ISDeleteImgFile_MT/ConvertTo10";
				throw new JPISException( -6001 , Func +" : "+"Conversion failed while getting index from Image File");
			}
			if (fileFlag == 'O')
			{
				// Delete the original image file and rename the temporary image file to it

				int SMSStat = handleToSMS.DeleteFile_Comp( OrgFile);
				if (SMSStat != 0)
				{
					CPISGeneral.ErrorLog_MT(1,SMSStat,"ISDeleteImgFile_MT/DeleteFile\nFatal Error : Manual intervention required -> Original Image File not deleted for VolBlockId = "+lVolBlockId.value, handleToSMS.m_errStr,false,null);
					Func =  "ISDeleteImgFile_MT/DeleteFile\nFatal Error : Manual intervention required -> Original Image File not deleted for VolBlockId = "+lVolBlockId.value;
					throw new JPISException( SMSStat ,Func + " "+handleToSMS.m_errStr);
				}

				SMSStat = handleToSMS.MoveFile( TmpFile, OrgFile);
				if (SMSStat != 0)
				{
					CPISGeneral.ErrorLog_MT(1,SMSStat,"ISDeleteImgFile_MT/MoveFile\nFatal Error : Manual intervention required -> Temporary Image File not renamed for VolBlockId = "+lVolBlockId.value,handleToSMS.m_errStr,false,null);
					Func =  "ISDeleteImgFile_MT/MoveFile\nFatal Error : Manual intervention required -> Temporary Image File not renamed for VolBlockId = "+lVolBlockId.value;
					throw new JPISException( SMSStat,Func + " "+handleToSMS.m_errStr);
				}
			}

			if (fileFlag == 'T')
			{
				// Delete the temporary image file from the SMS
				int SMSStat = handleToSMS.DeleteFile_Comp( TmpFile);
				if (SMSStat != 0)
				{
					CPISGeneral.ErrorLog_MT(1,SMSStat,"ISDeleteImgFile_MT/DeleteFile\nError : Unnecessary media space used -> Temporary Image File not deleted for VolBlockId = "+lVolBlockId.value,(handleToSMS.m_errStr),false,null);
					Func =  "ISDeleteImgFile_MT/DeleteFile\nError : Unnecessary media space used -> Temporary Image File not deleted for VolBlockId = "+lVolBlockId.value;
					throw new JPISException( SMSStat,Func + " "+handleToSMS.m_errStr);
				}
			}
		}
		catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISDeleteImgFile_MT/Exception",e.getMessage(),false,null,e);
			 Func =  "ISDeleteImgFile_MT/Exception";
			throw new JPISException( JtsCode, Func +" : "+e.getMessage());
		}
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISDeleteImgFile_MT/Error",er.getMessage(),false,null,er);
			 Func =  "ISDeleteImgFile_MT/Error";
			throw new JPISException( JtsCode, Func +" : "+er.getMessage());
		}

	}



    /*--Deletes the original image file on the SMS
	----------original volume
	1.SMSLabel
	2.SMSPath
	3.FileName------image name with extension*/
    protected static void ISDeleteImgFile_MT(final String SMSLabel, final String SMSPath, final String FileName, final CSMSRqstr handleToSMS, final String oneFormat, final String date) throws JPISException {
        String ErrorStr = null;
        String message = null;
        String FuncName = null;
        int SMSStat;
        try {
            CSMSFileStruct OrgFile = new CSMSFileStruct();
            OrgFile.m_sFileName = new String(SMSPath);
            OrgFile.m_sVolName = new String(SMSLabel);
            // No separator is inserted, so SMSPath must supply any trailing separator before
            // FileName.
            OrgFile.m_sFileName = OrgFile.m_sFileName.concat(FileName);
            OrgFile.pnflag = oneFormat;
            OrgFile.createdDate = date;

            //Converting image name to volume block id

            JPDBInteger lVolBlockId = new JPDBInteger();
            try {
                // A 12-character name takes its block id from characters 5 to 7, and any other
                // name from characters 5 to 10. A name too short for its substring throws
                // StringIndexOutOfBoundsException, which is not caught here but by the outer
                // handler.
                if (FileName.length() == 12) {
                    CPISGeneral.ConvertTo10(FileName.substring(5, 8), lVolBlockId);
                } else {
                    CPISGeneral.ConvertTo10(FileName.substring(5, 11), lVolBlockId);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                ErrorStr = "Conversion failed while getting index from Image File";
                FuncName = "ISDeleteImgFile_MT/ConvertTo10";
                CPISGeneral.ErrorLog_MT(3, -6001, FuncName, ErrorStr, false, null, e);
                ErrorStr = FuncName + " : " + ErrorStr;
                throw new JPISException(-6001, ErrorStr);
            }

            SMSStat = handleToSMS.DeleteFile_Comp(OrgFile);

            if (SMSStat != 0) {
                ErrorStr = "Fatal Error : Manual intervention required -> Original Image File not deleted for VolBlockId = " + lVolBlockId.value;
                FuncName = "ISDeleteImgFile_MT/DeleteFile";
                CPISGeneral.ErrorLog_MT(1, SMSStat, FuncName + "\n" + ErrorStr, handleToSMS.m_errStr, false, null);
                ErrorStr += (" " + handleToSMS.m_errStr);
                ErrorStr = FuncName + "\n" + ErrorStr;
                throw new JPISException(SMSStat, ErrorStr);
            }
        } catch (Exception e) {
            ErrorStr = e.getMessage();
            int JtsCode = -1000;
            FuncName = "ISDeleteImgFile_MT/Exception";
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, FuncName, ErrorStr, false, null, e);
            message = FuncName + " : " + ErrorStr;
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            ErrorStr = er.getMessage();
            int JtsCode = -1000;
            FuncName = "ISDeleteImgFile_MT/Error";
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, FuncName, ErrorStr, false, null, er);
            message = FuncName + " : " + ErrorStr;
            throw new JPISException(JtsCode, message);
        }
    }

    //This method is used for reading data from file
    // until the buffer is full or the stream ends.
    public static int readDataFromFile(final FileInputStream freadStream, byte[] inData) throws IOException {
        int TotalNoOfBytesRead = 0, NoOfBytesRead = 0;

        while (TotalNoOfBytesRead < inData.length) {
            NoOfBytesRead = freadStream.read(inData, TotalNoOfBytesRead, (inData.length - TotalNoOfBytesRead));
            if (NoOfBytesRead <= 0) {
                break;
            } else {
                TotalNoOfBytesRead += NoOfBytesRead;
            }
        }
        return TotalNoOfBytesRead;
    }

    /*---------------------------------------------------------------------------------------------
    This method is used to get the INI details from the remote SMS Server.
    ---------------------------------------------------------------------------------------------*/
    public static void ISGetIniDetails_MT(final short SiteId, final String SiteAddress, final short PortId, JPDBString IniDetails) throws JPISException {
        String ErrorStr = null;
        String message = null;
        String FuncName = null;
        int SMSStat = 0;
        CSMSRqstr hRemoteSMS = new CSMSRqstr();

        try {
            ISConnectToRemoteSMS_MT(hRemoteSMS, SiteAddress, PortId, false, null);
            SMSStat = hRemoteSMS.GetServerIni(IniDetails);
            if (SMSStat != 0) {
                // The error text is read before disconnecting, so the log and the exception get
                // the message from GetServerIni.
                String mess = hRemoteSMS.m_errStr;
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                FuncName = "ISGetIniDetails_MT/GetServerIni";
                CPISGeneral.ErrorLog_MT(1, SMSStat, FuncName, mess, false, null);
                // This exception is caught by the handler below, which disconnects a second time
                // and rethrows it with code -1000.
                throw new JPISException(SMSStat, mess);
            } else {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
        } catch (Exception e) {
            ErrorStr = e.getMessage();
            int JtsCode = -1000;
            FuncName = "ISGetIniDetails_MT/Exception";
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, FuncName, ErrorStr, false, null, e);
            message = FuncName + " : " + ErrorStr;
            // hRemoteSMS is assigned before the try block, so this check always passes, and
            // disconnect runs even when the connect itself failed.
            if (hRemoteSMS != null) {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            ErrorStr = er.getMessage();
            int JtsCode = -1000;
            FuncName = "ISGetIniDetails_MT/Error";
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, FuncName, ErrorStr, false, null, er);
            message = FuncName + " : " + ErrorStr;
            if (hRemoteSMS != null) {
                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            }
            throw new JPISException(JtsCode, message);
        }
    }


	// Adds a document during migration: writes its recovery header and document data either to an
	// SMS target or to an S3, HCP or Azure target.
	public static void ISAddDocMigration_MT(short VolumeId, short HomeSite, int VolBlockId,String VolBlockPath, JPISRecoverDoc DocInfo, JPDBRecoverDocData DocDBInfo,String FileName, int DocOffset,String HomeAdd, short HomePort, String Version, String cabinetName, short SMSType,JtsImgSrvr JtsIsrvr, int DocIndex, String FileExt, String FileType, JPDBString oneDocumentPerPNFileFlag) throws JPISException
	{
		// Each stamp marks the end of one step. Stamps for steps that were skipped stay 0, so
		// their differences in the timing log can be negative or very large.
		long time1 = 0, time2 = 0, time3 = 0,time4 = 0,time5 = 0,time6 = 0,time7 = 0,time8 = 0,endtime = 0;
		time1 = System.currentTimeMillis();
		
		if(CImageServer.IsDebugLogEnabled)
			CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After entering ISAddDocMigration_MT :\r\n\t"
					+"<VolumeId>"+VolumeId+"</VolumeId>"
  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
  					+" <HomeSite>"+HomeSite+"</HomeSite>"
  					+" <FileName>"+FileName+"</FileName>");
		byte [] inData = new byte[634880];
		int lReadSize;
		final int lRecoverSize =  965;
		CSMSRqstr hRemoteSMS = null;
		String message = null;

		int SMSStat;

		JPDBString ImgFileName = new JPDBString();
		int lWriteOffset = 0;
		int lDocSize = 0;
		int lExpandSize;

		try 
		{
			// The image file name is built from the volume, block, site and version. It is
			// appended to the SMS path below to give the full target file name.
			if(!CPISGeneral.BuildImageFileName(VolumeId,
					VolBlockId,
					HomeSite,
					(short)0,
					(short)0,
					Version,
					ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3,
						-6001,
						"ISAddDocMigration_MT /BuildImageFileName",
						"Conversion failed while building Image File Name",
						false, null);
				message = "ISAddDocMigration_MT /BuildImageFileName : Conversion failed while building Image File Name ";
				throw new JPISException(-6001,message);
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = 0;

			// A non-zero status means the block path did not split into a valid SMS label and file
			// path. Nothing has been written at that point.
			Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
			time2 = System.currentTimeMillis();
			
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After ProcessSMSPath:\r\n\t"
						+"<VolumeId>"+VolumeId+"</VolumeId>"
	  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
	  					+" <HomeSite>"+HomeSite+"</HomeSite>"
	  					+" <FileName>"+FileName+"</FileName>");
			if (Stat != 0) 
			{
				CPISGeneral.ErrorLog_MT(3,
						-6001,
						"ISAddDocMigration_MT /ProcessSMSPath",
						"Invalid SMS label length",
						false, null);
				message = "ISAddDocMigration_MT /ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001,message);
			}			

			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			lWriteOffset = DocOffset;
			lDocSize = DocInfo.m_nDocSize;
			// lReadSize covers the document plus its fixed 965-byte recovery header. For example,
			// a 5000-byte document gives 5965.
			lReadSize = lDocSize + lRecoverSize;
			// lExpandSize is where the written data ends in the volume block. For example,
			// DocOffset 4096 and a 5000-byte document give 4096 + 5000 + 965 = 10061.
			lExpandSize = lWriteOffset + lDocSize + lRecoverSize;

			byte[] recData = null;
			try
			{
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,DocDBInfo);
				// The recovery header must be exactly lRecoverSize (965) bytes, because every
				// later offset and object name adds that fixed size. Any other length stops the
				// add with -6001 before anything is written.
				if(Array.getLength(recData) != lRecoverSize)
				{
					CPISGeneral.ErrorLog_MT(3,
							-6001,
							"ISAddDocMigration_MT /ConvertRecoveryInfoToByteArray",
							"Recovery info data not build properly",
							false, null);
					message = "ISAddDocMigration_MT /ConvertRecoveryInfoToByteArray : Recovery info data not build properly";
					throw new JPISException(-6001,message);
				}
			}
			catch (IOException ISExcep) 
			{

				CPISGeneral.ErrorLog_MT(3,
						-6012,
						"ISAddDocMigration_MT /ConvertRecoveryInfoToByteArray",
						"Exception occured while building recovery info "+ISExcep.getMessage(),
						false, null, ISExcep);
				message = "ISAddDocMigration_MT /ConvertRecoveryInfoToByteArray : Exception occured while building recovery info "+ISExcep.getMessage();
				throw new JPISException(-6012,message);
			}
			catch(NullPointerException e)

			{
				CPISGeneral.ErrorLog_MT(3,
						-6020,
						"ISAddDocMigration_MT /ConvertRecoveryInfoToByteArray",
						"Null values while parsing recovery info",
						false, null, e);
				message = "ISAddDocMigration_MT /ConvertRecoveryInfoToByteArray : Null values while parsing recovery info";
				throw new JPISException(-6020,message);
			}
			time3 = System.currentTimeMillis();
			
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After ConvertRecoveryInfoToByteArray:\r\n\t"
						+"<VolumeId>"+VolumeId+"</VolumeId>"
	  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
	  					+" <HomeSite>"+HomeSite+"</HomeSite>"
	  					+" <FileName>"+FileName+"</FileName>");
			
			// 2 = Amazon S3, 3 = HCP, 4 = Azure; anything else goes to a remote SMS
			if(SMSType != 2 && SMSType != 3 && SMSType != 4){
				hRemoteSMS = new CSMSRqstr();

				// The connection is opened before any file attributes are set. Every exit from
				// this branch closes it, either directly or through the outer catch.
				ISConnectToRemoteSMS_MT( hRemoteSMS, HomeAdd, HomePort,false, null);
				time4 = System.currentTimeMillis();
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After ISConnectToRemoteSMS_MT:\r\n\t"
							+"<VolumeId>"+VolumeId+"</VolumeId>"
		  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
		  					+" <HomeSite>"+HomeSite+"</HomeSite>"
		  					+" <FileName>"+FileName+"</FileName>");
				File hFile = null;
				hFile = new File(FileName);
				

				CSMSFileStruct SMSFile;
				// The flag matches "Y" in any letter case; every other value keeps the shared-file
				// layout. A null value throws here and is reported by the outer catch as -1000.
				boolean oneDocPerPNFile = oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y") ? true : false;
				String strFileName="";
				// V and U file types, or the one-document-per-file flag, store each document in
				// its own file named after the block path and DocIndex. All other types append to
				// the shared volume-block file.
				if( "V".equals(FileType) || "U".equals(FileType) || oneDocPerPNFile)
				{
				   if("V".equals(FileType) || "U".equals(FileType))
					  strFileName = new StringBuilder(SMSFilePath.value).append("_").append(DocIndex).append(".").append(FileExt).toString(); 
				   else
					  strFileName = new StringBuffer(SMSFilePath.value).append("_").append(DocIndex).append("_d").toString();
					
				    SMSFile = new CSMSFileStruct();
					SMSFile.SetFileAttributes(strFileName, SMSLabel.value,
							65536);
					
					// A per-document file holds only this document, so its offsets start at 0 and
					// do not depend on DocOffset.
					lWriteOffset = 0;
					time5 = System.currentTimeMillis();
				}
				else
				{
					SMSFile = new CSMSFileStruct();
					SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value,
							196610);
					// In a shared volume-block file the 965-byte header sits at DocOffset and the
					// document data follows it. For example, DocOffset 4096 moves the data offset
					// to 5061.
					lWriteOffset += lRecoverSize;
				}

				time6 = System.currentTimeMillis();
				// This puts strFileName in place of the text after the last '/'. String.replace
				// changes every occurrence of that text, not only the final path segment.
				FileName = FileName.replace(FileName.substring(
						FileName.lastIndexOf('/') + 1, FileName.length()), strFileName);
				
				//Rename the local file to the name of the stored document.

				File newFile = new File(FileName);
				// The local file is renamed only when the source exists and the target does not,
				// so an existing file is never overwritten. A failed move is logged and the add
				// continues.
				if(hFile.exists() && !newFile.exists()){
					try{
						com.google.common.io.Files.move(hFile, newFile);
					}catch (Exception e){
						//Dont throw any error. This is fail safe code only.
						CPISGeneral.ErrorLog_MT(0, 0, "AddDocument_MT", e.getMessage(),false, null);
					}
				}
				
				//Set to null and let the GC reclaim it.
				hFile = null;
				newFile=null;
				time7 = System.currentTimeMillis();
				
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After setting SMSFileAttributes:\r\n\t"
							+"<VolumeId>"+VolumeId+"</VolumeId>"
		  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
		  					+" <HomeSite>"+HomeSite+"</HomeSite>"
		  					+" <FileName>"+FileName+"</FileName>");

				// In per-document mode the header goes to its own file, named "_"+DocIndex with no
				// extension, at offset 0. In shared mode it goes to the block file at DocOffset.
				if( "V".equals(FileType) || "U".equals(FileType) || oneDocPerPNFile)
				{
					strFileName = new StringBuilder(SMSFilePath.value).append("_").append(DocIndex).toString();
					SMSFile.m_nOffset=0;
					SMSFile.m_nSize=lRecoverSize;
					SMSFile.m_sFileName=strFileName;
				}
				else
				{
					SMSFile.m_nOffset=DocOffset;
					SMSFile.m_nSize=lRecoverSize;
				}
				
				// Only the recovery header, lRecoverSize bytes, is written to the SMS here. The
				// offset and name chosen above decide where it lands.
				SMSStat = hRemoteSMS.WriteFile(SMSFile, recData);
				time8 = System.currentTimeMillis();
				if(SMSStat != 0)
				{
					
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = WriteFile header failed:\r\n\t"
								+"<VolumeId>"+VolumeId+"</VolumeId>"
			  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
			  					+" <HomeSite>"+HomeSite+"</HomeSite>"
			  					+" <FileName>"+FileName+"</FileName>"
			  					+" <SMSStat>"+SMSStat+"</SMSStat>");
					
					
					// The SMS error text is read before the connection is closed.
					String mess = new String(hRemoteSMS.m_errStr);
					mess = mess+" "+SMSFile.m_sFileName;
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					
					CPISGeneral.ErrorLog_MT(1,SMSStat,
							"ISAddDocMigration_MT /WriteFile",
							mess,false, null);
					message = "ISAddDocMigration_MT /WriteFile : "+mess;
					throw new JPISException(SMSStat,message);
				}

				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After WriteFile header:\r\n\t"
							+"<VolumeId>"+VolumeId+"</VolumeId>"
		  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
		  					+" <HomeSite>"+HomeSite+"</HomeSite>"
		  					+" <FileName>"+FileName+"</FileName>");
				
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
				
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After ISDisconnectFromRemoteSMS_MT:\r\n\t"
							+"<VolumeId>"+VolumeId+"</VolumeId>"
		  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
		  					+" <HomeSite>"+HomeSite+"</HomeSite>"
		  					+" <FileName>"+FileName+"</FileName>");
				endtime = System.currentTimeMillis();
				if(CImageServer.ISPACKTIMELOG) {
					String TimeMessage = "Time taken by file: "+FileName+" in ISAddDocMigration_MT " +
							"\t\t"+(time2-time1)+"" +
					"\t"+(time3-time2)+"" +
					"\t"+(time4-time3)+"" +
					"\t"+(time5-time4)+"" +
					"\t"+(time6-time5)+"" +
					"\t"+(time7-time6)+"" +
					"\t"+(time8-time7)+"" +
					"\t"+(endtime-time8)+"" +
					"\tTotal Time :: "+(endtime - time1);
					CPISGeneral.ErrorLog_MT(0, 0, "AddDocument_MT", TimeMessage,false, null);
				}
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " =Before returning from ISAddDocMigration_MT :\r\n\t"
							+"<VolumeId>"+VolumeId+"</VolumeId>"
		  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
		  					+" <HomeSite>"+HomeSite+"</HomeSite>"
		  					+" <FileName>"+FileName+"</FileName>");
			}
			else{
				String smsName = null;
				String folderName = null;
				
				// The label has the form "bucket:folder". Without a colon the whole label is the
				// bucket and the folder is empty, so the S3 key then starts with "/".
				int pos = SMSLabel.value.indexOf(":", 0); 
				if(pos==-1) 
				{
					smsName = SMSLabel.value;
					folderName = "";
				}
				else {
					smsName = SMSLabel.value.substring(0, pos);
					folderName = SMSLabel.value.substring(pos+1);
				}

				String strFileName = "";
				// Cloud object names are the lower-cased cabinet, the block path and the current
				// offset. The header object uses DocOffset, and only V and U types add the file
				// extension.
				if( "V".equals(FileType) || "U".equals(FileType))
					strFileName = new StringBuilder(cabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").append(lWriteOffset).append(".").append(FileExt).toString(); 
				else
					strFileName = new StringBuilder(cabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").append(lWriteOffset).toString();
				

				// The header is first written to a temporary file in CacheDir so each store can
				// upload a file. The finally block deletes it whether the upload worked or not.
				File headerFile = new File(CImageServer.CacheDir,strFileName);
				FileOutputStream fos = null;
				try
				{
					fos = new FileOutputStream(headerFile);
					fos.write(recData);
					fos.flush();
					time4 = System.currentTimeMillis();

					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After writing header to file:\r\n\t"
								+"<VolumeId>"+VolumeId+"</VolumeId>"
			  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
			  					+" <HomeSite>"+HomeSite+"</HomeSite>"
			  					+" <FileName>"+FileName+"</FileName>");
					
					//Put file to Amazon S3 or HCP or AzureFS 
					AmazonS3 objS3 = null;
					HCPClient hcpClient = null;
					// 2 selects Amazon S3, 3 selects HCP and 4 selects Azure. The header upload
					// and the document upload follow the same order, so the header always exists
					// before the data object.
					if(SMSType == 2){

						objS3 = CImageServer.JPISGetAS3Object(cabinetName, HomeSite, JtsIsrvr);

						if(CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After fetching Amazon S3 or HCP object:\r\n\t"
									+"<VolumeId>"+VolumeId+"</VolumeId>"
				  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
				  					+" <HomeSite>"+HomeSite+"</HomeSite>"
				  					+" <FileName>"+FileName+"</FileName>");

						// The S3 key takes the folder from the label. The HCP and Azure uploads
						// below use only the bucket or container name and the object name.
						PutObjectRequest putRequest = new PutObjectRequest(smsName, folderName + "/" + strFileName, headerFile);
						ObjectMetadata objectMetadata = new ObjectMetadata();
						// Server-side AES-256 is requested on every S3 put, for both the header
						// and the document object.
						objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
						putRequest.setMetadata(objectMetadata);
						objS3.putObject(putRequest);

					}else if(SMSType == 3){
						
						hcpClient = CImageServer.JPISGetHCPClient(cabinetName, HomeSite, JtsIsrvr);

						if(CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After fetching Amazon S3 or HCP object:\r\n\t"
									+"<VolumeId>"+VolumeId+"</VolumeId>"
				  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
				  					+" <HomeSite>"+HomeSite+"</HomeSite>"
				  					+" <FileName>"+FileName+"</FileName>");

						hcpClient.putObject(smsName,strFileName,headerFile);
						
					}else if(SMSType == 4){
						
						CloudBlobClient serviceClient = CImageServer.JPISGetAzureServiceClient(cabinetName, HomeSite, JtsIsrvr);
						CloudBlobContainer container = serviceClient.getContainerReference(smsName);
						CloudBlockBlob blob = container.getBlockBlobReference(strFileName);
						// Azure uploads from a stream, so the length is passed explicitly.
						// try-with-resources closes the stream even when the upload fails.
						try (FileInputStream headerStream = new FileInputStream(headerFile)) {
							blob.upload(headerStream, headerFile.length());
						}
					
					}

					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After adding header to Amazon S3 or HCP or Azure:\r\n\t"
								+"<VolumeId>"+VolumeId+"</VolumeId>"
			  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
			  					+" <HomeSite>"+HomeSite+"</HomeSite>"
			  					+" <FileName>"+FileName+"</FileName>");
					
					time5 = System.currentTimeMillis();

					// The document object is named with the offset plus 965, so it never collides
					// with the header object. For example, DocOffset 0 gives a header named ..._0
					// and data named ..._965. The data name never gets an extension.
					lWriteOffset = lWriteOffset + lRecoverSize;
					strFileName = new StringBuilder(cabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").append(lWriteOffset).toString();
					

					//Put file to Amazon S3 or HCP or Azure
					File hFile = new File(FileName);

					// objS3 and hcpClient were set in the header step above for the same SMSType,
					// so they are reused here. Azure gets a new container reference instead.
					if(SMSType == 2){
						PutObjectRequest putRequest = new PutObjectRequest(smsName, folderName + "/" + strFileName,hFile);

						ObjectMetadata objectMetadata = new ObjectMetadata();
						objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
						putRequest.setMetadata(objectMetadata);
						objS3.putObject(putRequest);
					}else if(SMSType == 3){
						hcpClient.putObject(smsName,strFileName,hFile);
					}else if(SMSType == 4){
						CloudBlobClient serviceClient = CImageServer.JPISGetAzureServiceClient(cabinetName, HomeSite, JtsIsrvr);
						CloudBlobContainer container = serviceClient.getContainerReference(smsName);
						CloudBlockBlob blob = container.getBlockBlobReference(strFileName);
						try (FileInputStream docStream = new FileInputStream(hFile)) {
							blob.upload(docStream, hFile.length());
						}
					}

					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After adding document file to Amazon S3 or HCP or Azure:\r\n\t"
								+"<VolumeId>"+VolumeId+"</VolumeId>"
			  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
			  					+" <HomeSite>"+HomeSite+"</HomeSite>"
			  					+" <FileName>"+FileName+"</FileName>");

					// The cached copy has the same name as the document object, so a later read
					// can be served from CacheDir under the name it was stored with.
					if(CImageServer.cacheAddDocs){
						File destFile = new File(CImageServer.CacheDir,strFileName);
						FileUtils.copyFile(hFile, destFile);

						if(CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = After copying to cache dir:\r\n\t"
									+"<VolumeId>"+VolumeId+"</VolumeId>"
				  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
				  					+" <HomeSite>"+HomeSite+"</HomeSite>"
				  					+" <FileName>"+FileName+"</FileName>");
					}
				}catch(FileNotFoundException e){
					// Every cloud failure is logged with getSMSTypeErrorCode(SMSType) as its
					// category. The rethrown code is that value, except for IOException, which
					// rethrows -6012.
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
							-6004,
							"ISAddDocMigration_MT /Amazon S3 or HCP or HCP or Azure",
							"Exception occured while adding to Amazon S3 or HCP or Azure : "+e.getMessage(),
							false, null, e);
					message = "ISAddDocMigration_MT /Amazon S3 or HCP or HCP or Azure : Exception occured while adding to Amazon S3 or HCP or Azure : "+e.getMessage();
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = "+message+":\r\n\t"
								+"<VolumeId>"+VolumeId+"</VolumeId>"
			  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
			  					+" <HomeSite>"+HomeSite+"</HomeSite>"
			  					+" <FileName>"+FileName+"</FileName>");
					throw new JPISException(getSMSTypeErrorCode(SMSType), message);
				}catch (IOException e) {
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
							-6012,
							"ISAddDocMigration_MT /Amazon S3 or HCP or HCP or Azure",
							" IOException occured while adding to Amazon S3 or HCP or Azure : "+e.getMessage(),
							false, null, e);
					message = "ISAddDocMigration_MT /Amazon S3 or HCP or Azure: IOException occured while adding to Amazon S3 or HCP or Azure : "+e.getMessage();
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = "+message+":\r\n\t"
								+"<VolumeId>"+VolumeId+"</VolumeId>"
			  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
			  					+" <HomeSite>"+HomeSite+"</HomeSite>"
			  					+" <FileName>"+FileName+"</FileName>");
					throw new JPISException(-6012, message);
				}catch(AmazonServiceException e){
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
							getSMSTypeErrorCode(SMSType),
							"ISAddDocMigration_MT /Amazon S3 or HCP",
							" AmazonServiceException occured while adding to Amazon S3 or HCP : "+e.getMessage(),
							false, null, e);
					message = "ISAddDocMigration_MT /Amazon S3 or HCP : AmazonServiceException occured while adding to Amazon S3 or HCP : "+e.getMessage();
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = "+message+":\r\n\t"
								+"<VolumeId>"+VolumeId+"</VolumeId>"
			  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
			  					+" <HomeSite>"+HomeSite+"</HomeSite>"
			  					+" <FileName>"+FileName+"</FileName>");
					throw new JPISException(getSMSTypeErrorCode(SMSType), message);
				}catch(AmazonClientException e){
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
							getSMSTypeErrorCode(SMSType),
							"ISAddDocMigration_MT /Amazon S3 or HCP",
							" AmazonClientException occured while adding to Amazon S3 or HCP : "+e.getMessage(),
							false, null, e);
					message = "ISAddDocMigration_MT /Amazon S3 or HCP : AmazonClientException occured while adding to Amazon S3 or HCP : "+e.getMessage();
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = "+message+":\r\n\t"
								+"<VolumeId>"+VolumeId+"</VolumeId>"
			  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
			  					+" <HomeSite>"+HomeSite+"</HomeSite>"
			  					+" <FileName>"+FileName+"</FileName>");
					throw new JPISException(getSMSTypeErrorCode(SMSType), message);
				}catch (StorageException e) {
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
							getSMSTypeErrorCode(SMSType),
							"ISAddDocMigration_MT /Azure",
							" Azure StorageException occured while adding to Azure : "+e.getMessage(),
							false, null, e);
					message = "ISAddDocMigration_MT /Azure : Azure StorageException occured while adding to Azure : "+e.getMessage();
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = "+message+":\r\n\t"
								+"<VolumeId>"+VolumeId+"</VolumeId>"
			  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
			  					+" <HomeSite>"+HomeSite+"</HomeSite>"
			  					+" <FileName>"+FileName+"</FileName>");
					throw new JPISException(getSMSTypeErrorCode(SMSType), message); 
				} catch (HCPException e) {
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
							getSMSTypeErrorCode(SMSType),
							"ISAddDocMigration_MT /Amazon S3 or HCP",
							" HCPException occured while adding to Amazon S3 or HCP : "+e.getMessage(),
							false, null, e);
					message = "ISAddDocMigration_MT /Amazon S3 or HCP : HCPException occured while adding to Amazon S3 or HCP : "+e.getMessage();
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = "+message+":\r\n\t"
								+"<VolumeId>"+VolumeId+"</VolumeId>"
			  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
			  					+" <HomeSite>"+HomeSite+"</HomeSite>"
			  					+" <FileName>"+FileName+"</FileName>");
					throw new JPISException(getSMSTypeErrorCode(SMSType), message);
				} finally {
					
					// Closing happens before the delete so the temporary header file is not held
					// open when it is removed.
					if(fos != null){
						fos.close();
					}
					if(headerFile.exists()){
						headerFile.delete();
					}
					if (CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT " + " = before leaving the finally block:\r\n\t" + "<VolumeId>"
								+ VolumeId + "</VolumeId>" + " <VolBlockId>" + VolBlockId + "</VolBlockId>"
								+ " <HomeSite>" + HomeSite + "</HomeSite>" + " <FileName>" + FileName + "</FileName>");
					endtime = System.currentTimeMillis();
					if (CImageServer.ISPACKTIMELOG) {
						String TimeMessage = "Time taken by file: " + FileName + " in ISAddDocMigration_MT " + "\t\t" + (time2 - time1) + "\t"
								+ (time3 - time2) + "\t" + (time4 - time3) + "\t" + (time5 - time4) + "\t"
								+ (time6 - time5) + "\t" + (time7 - time6) + "\t" + (time8 - time7) + "\t"
								+ (endtime - time8) + "\tTotal Time :: " + (endtime - time1);
						CPISGeneral.ErrorLog_MT(0, 0, "AddDocument_MT", TimeMessage, false, null);
					}
				}
		  }

			
		}catch(Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,
					JtsCode,
					"ISAddDocMigration_MT /Exception",
					e.getMessage(),
					false, null, e);
			message = "ISAddDocMigration_MT /Exception : "+e.getMessage();
			// hRemoteSMS is non-null only on the SMS path, so cloud failures skip the disconnect.
			if(hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
			}

			throw new JPISException(JtsCode,message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,
					JtsCode,
					"ISAddDocMigration_MT /Error",
					er.getMessage(),
					false, null, er);
			message = "ISAddDocMigration_MT /Error : "+er.getMessage();
			if(hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
			}
			throw new JPISException(JtsCode,message);
		}finally {
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "ISAddDocMigration_MT "+ " = before leaving the finally block:\r\n\t"
							+"<VolumeId>"+VolumeId+"</VolumeId>"
		  					+" <VolBlockId>"+VolBlockId+"</VolBlockId>"
		  					+" <HomeSite>"+HomeSite+"</HomeSite>"
		  					+" <FileName>"+FileName+"</FileName>");
				endtime = System.currentTimeMillis();
				if(CImageServer.ISPACKTIMELOG) {
					String TimeMessage = "Time taken by file: "+FileName+" in ISAddDocMigration_MT " +
							"\t\t"+(time2-time1)+"" +
					"\t"+(time3-time2)+"" +
					"\t"+(time4-time3)+"" +
					"\t"+(time5-time4)+"" +
					"\t"+(time6-time5)+"" +
					"\t"+(time7-time6)+"" +
					"\t"+(time8-time7)+"" +
					"\t"+(endtime-time8)+"" +
					"\tTotal Time :: "+(endtime - time1);
					CPISGeneral.ErrorLog_MT(0, 0, "ISAddDocMigration_MT", TimeMessage,false, null);
				}
		}
		  
	}



	/**
	 * Adds one document's recovery header to SMS storage for migration, and renames the local file
	 * to its per-document name when one applies. Every failure reaches the caller as a
	 * JPISException with code -1000.
	 */
	public static void ISAddDocMigrationRename_MT(short VolumeId, short HomeSite,
			int VolBlockId, String VolBlockPath, JPISRecoverDoc DocInfo,
			JPDBRecoverDocData DocDBInfo, String FileName, int DocOffset,
			String HomeAdd, short HomePort, String Version, String cabinetName,
			short SMSType, JtsImgSrvr JtsIsrvr, int DocIndex, String FileExt,
			String FileType, JPDBString oneDocumentPerPNFileFlag)
			throws JPISException {
		long time1 = 0, time2 = 0, time3 = 0, time4 = 0, time5 = 0, time6 = 0, time7 = 0, time8 = 0, endtime = 0;
		time1 = System.currentTimeMillis();

		if (CImageServer.IsDebugLogEnabled)
			CImageServer.writeImageServerDebugLog(
					cabinetName,
					"ISAddDocMigrationRename_MT  = After entering ISAddDocMigrationRename_MT :"
							+ "\r\n" + "\t<VolumeId>" + VolumeId + "</VolumeId>"
							+ " <VolBlockId>" + VolBlockId + "</VolBlockId>"
							+ " <HomeSite>" + HomeSite + "</HomeSite>"
							+ " <FileName>" + FileName + "</FileName>");

		byte[] inData = new byte[634880];
		CSMSRqstr hRemoteSMS = null;
		String message = null;
		JPDBString ImgFileName = new JPDBString();
		/*
		 * Get the image file name for the document.
		 */
		try {

			if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, HomeSite,
					(short) 0, (short) 0, Version, ImgFileName)) {
				CPISGeneral.ErrorLog_MT(
						3,
						-6001,
						"ISAddDocMigrationRename_MT /BuildImageFileName",
						"Conversion failed while building Image File Name",
						false, null);
				message = "ISAddDocMigrationRename_MT /BuildImageFileName"
						+ " : Conversion failed while building Image File Name ";
				throw new JPISException(-6001, message);
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel,
					SMSFilePath);
			time2 = System.currentTimeMillis();
			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(
						cabinetName,
						"ISAddDocMigrationRename_MT  = After ProcessSMSPath:"
								+ "\r\n" + "\t<VolumeId>" + VolumeId
								+ "</VolumeId>" + " <VolBlockId>" + VolBlockId
								+ "</VolBlockId>" + " <HomeSite>" + HomeSite
								+ "</HomeSite>" + " <FileName>" + FileName
								+ "</FileName>");
			if (Stat != 0) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"ISAddDocMigrationRename_MT /ProcessSMSPath",
						"Invalid SMS label length", false, null);
				message = "ISAddDocMigrationRename_MT /ProcessSMSPath"
						+ " : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}

			/* Form the file name as Volume Path + Image File Name */
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			int lWriteOffset = DocOffset;
			int lDocSize = DocInfo.m_nDocSize;
			int lRecoverSize = 965;
			// For example, a 10000-byte document at offset 2048 gives a read size of 10965 and an
			// expand size of 13013.
			int lReadSize = lDocSize + lRecoverSize;
			int lExpandSize = lWriteOffset + lDocSize + lRecoverSize;
			byte[] recData;
			try {
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,
						DocDBInfo);
				// The header written to SMS must be exactly lRecoverSize (965) bytes, so any other
				// length is rejected before connecting.
				if (Array.getLength(recData) != lRecoverSize) {
					CPISGeneral
							.ErrorLog_MT(
									3,
									-6001,
									"ISAddDocMigrationRename_MT /ConvertRecoveryInfoToByteArray",
									"Recovery info data not build properly",
									false, null);
					message = "ISAddDocMigrationRename_MT /ConvertRecoveryInfoToByteArray"
							+ " : Recovery info data not build properly";
					throw new JPISException(-6001, message);
				}
			} catch (IOException ISExcep) {
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6012,
								"ISAddDocMigrationRename_MT /ConvertRecoveryInfoToByteArray",
								"Exception occured while building recovery info "
										+ ISExcep.getMessage(), false, null,
								ISExcep);
				message = "ISAddDocMigrationRename_MT /ConvertRecoveryInfoToByteArray"
						+ " : Exception occured while building recovery info "
						+ ISExcep.getMessage();
				throw new JPISException(-6012, message);
			} catch (NullPointerException e) {
				/*
				 * Null values for variables passed to parsing method.
				 */
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6020,
								"ISAddDocMigrationRename_MT /ConvertRecoveryInfoToByteArray",
								"Null values while parsing recovery info",
								false, null, e);
				message = "ISAddDocMigrationRename_MT /ConvertRecoveryInfoToByteArray"
						+ " : Null values while parsing recovery info";
				throw new JPISException(-6020, message);
			}
			time3 = System.currentTimeMillis();
			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(
						cabinetName,
						"ISAddDocMigrationRename_MT  = After ConvertRecoveryInfoToByteArray:"
								+ "\r\n" + "\t<VolumeId>" + VolumeId
								+ "</VolumeId>" + " <VolBlockId>" + VolBlockId
								+ "</VolBlockId>" + " <HomeSite>" + HomeSite
								+ "</HomeSite>" + " <FileName>" + FileName
								+ "</FileName>");

			/*
			 * SMS types 2, 3 and 4 are not supported by this method.
			 */
			if (SMSType == 2 || SMSType == 3
					|| SMSType == 4) {

				Exception e = null;
				CPISGeneral
						.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
								getSMSTypeErrorCode(SMSType),
								"ISAddDocMigrationRename_MT_SMS_Type_Check",
								"ISAddDocMigrationRename_MT /Amazon S3 or HCP or HCP or Azure not supported"
										+ " : ", false, null, e);

				message = "ISAddDocMigrationRename_MT /Amazon S3 or HCP or HCP or Azure not supported"
						+ ": ";

				if (CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(
							cabinetName,
							"ISAddDocMigrationRename_MT  "
									+ "(Amazon S3 or HCP or HCP or Azure not supported)"
									+ " = " + message + ":" + "\r\n"
									+ "\t<VolumeId>" + VolumeId + "</VolumeId>"
									+ " <VolBlockId>" + VolBlockId
									+ "</VolBlockId>" + " <HomeSite>"
									+ HomeSite + "</HomeSite>" + " <FileName>"
									+ FileName + "</FileName>");
				throw new JPISException(
						getSMSTypeErrorCode(SMSType), message);
			}
			hRemoteSMS = new CSMSRqstr();

			// Once hRemoteSMS is assigned, the catch blocks below disconnect it on failure.
			ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort, false, null);
			time4 = System.currentTimeMillis();
			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(
						cabinetName,
						"ISAddDocMigrationRename_MT  = After ISConnectToRemoteSMS_MT:"
								+ "\r\n" + "\t<VolumeId>" + VolumeId
								+ "</VolumeId>" + " <VolBlockId>" + VolBlockId
								+ "</VolBlockId>" + " <HomeSite>" + HomeSite
								+ "</HomeSite>" + " <FileName>" + FileName
								+ "</FileName>");

			File hFile = new File(FileName);
			
			// A null flag value throws NullPointerException here, which is reported as -1000. Only
			// "Y" or "y" selects one document per file.
			final boolean oneDocPerPNFile = oneDocumentPerPNFileFlag.value
					.equalsIgnoreCase("Y");
			
			CSMSFileStruct SMSFile = null;
			String strFileName = "";
			
			// A shared volume file is used only when the file type is neither "V" nor "U" and the
			// one-document-per-file flag is off. Every other case gets its own file named from the
			// volume path and DocIndex.
			if (!"V".equals(FileType)
					&& !"U".equals(FileType)
					&& !oneDocPerPNFile) {
				SMSFile = new CSMSFileStruct();
				SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value,
						196610);
				// This offset is not used again below. The header write takes its offset from
				// DocOffset instead.
				lWriteOffset += lRecoverSize;
			} else {
				if ("V".equals(FileType)
						|| "U".equals(FileType)) {
					// "V" and "U" files keep their extension, for example path_12.pdf. Other
					// per-document files get a "_d" suffix, for example path_12_d.
					strFileName = new StringBuilder(SMSFilePath.value)
							.append("_")
							.append(DocIndex)
							.append(".")
							.append(FileExt)
							.toString();						
				
				} else {
					strFileName = new StringBuffer(SMSFilePath.value)
							.append("_").append(DocIndex).append("_d")
							.toString();
				}
				SMSFile = new CSMSFileStruct();
				SMSFile.SetFileAttributes(strFileName,
						SMSLabel.value,
						65536);
				// A per-document file holds a single document, so writing starts at its beginning.
				lWriteOffset = 0;
				time5 = System.currentTimeMillis();
			}
			time6 = System.currentTimeMillis();
			String Actualfilename = "";
			// If FileName has no separator, Actualfilename stays empty and the new name is
			// resolved relative to the working directory.
			int lastPath = FileName.lastIndexOf(File.separator);

			if (lastPath != -1) {
				Actualfilename = FileName.substring(0, lastPath + 1);
			}
			File newFile = new File(Actualfilename+strFileName);
			// The file is renamed only when the source exists and the target does not, so an
			// existing target is never overwritten.
			if(hFile.exists() && ! newFile.exists())
			{
				// Move the local file to its new name in the same directory
                try {
					Files.move( hFile, newFile );               		 
                	
				} catch (Exception e) {
					// A failed rename is only logged, and the header write still goes ahead.
					CPISGeneral.ErrorLog_MT(0, 0, "ISAddDocMigrationRename_MT", e.getMessage(), false, null);
				}
			}
			
			hFile = null;
			newFile = null;
			
			time7 = System.currentTimeMillis();
			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(
						cabinetName,
						"ISAddDocMigrationRename_MT  = After setting SMSFileAttributes:"
								+ "\r\n" + "\t<VolumeId>" + VolumeId
								+ "</VolumeId>" + " <VolBlockId>" + VolBlockId
								+ "</VolBlockId>" + " <HomeSite>" + HomeSite
								+ "</HomeSite>" + " <FileName>" + FileName
								+ "</FileName>");
			// This must pick the same branch as the file-attribute step above. It decides which
			// target the header goes to: the shared volume file at DocOffset, or a per-document
			// file at offset 0.
			if (!"V".equals(FileType)
					&& !"U".equals(FileType)
					&& !oneDocPerPNFile) {
				SMSFile.m_nOffset = DocOffset;
				// Only the recovery header is written here, so the size is always lRecoverSize and
				// never the document size.
				SMSFile.m_nSize = lRecoverSize;
			} else {
				// This replaces the name set above with path + "_" + DocIndex, dropping the
				// extension or the "_d" suffix. The header write therefore targets that bare name.
				strFileName = new StringBuilder(SMSFilePath.value).append("_")
						.append(DocIndex).toString();
				SMSFile.m_nOffset = 0;
				SMSFile.m_nSize = lRecoverSize;
				SMSFile.m_sFileName = strFileName;
			}

			int SMSStat = hRemoteSMS.WriteFile(SMSFile, recData);
			time8 = System.currentTimeMillis();
			/* Check for SMS Errors */

			if (SMSStat != 0) {
				if (CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName,
							"ISAddDocMigrationRename_MT "
									+ " = WriteFile header failed:" + "\r\n"
									+ "\t<VolumeId>" + VolumeId + "</VolumeId>"
									+ " <VolBlockId>" + VolBlockId
									+ "</VolBlockId>" + " <HomeSite>"
									+ HomeSite + "</HomeSite>" + " <FileName>"
									+ FileName + "</FileName>"
									+ " <SMSStat>" + SMSStat + "</SMSStat>");
				String mess = new String(hRemoteSMS.m_errStr);
				mess = mess + " " + SMSFile.m_sFileName;
				// The connection is closed before the throw. The outer catch then closes it again
				// because hRemoteSMS is not null.
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				CPISGeneral.ErrorLog_MT(1, SMSStat,
						"ISAddDocMigrationRename_MT /WriteFile", mess,
						false, null);
				message = "ISAddDocMigrationRename_MT /WriteFile"
						+ " : " + mess;
				throw new JPISException(SMSStat, message);
			}
			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(
						cabinetName,
						"ISAddDocMigrationRename_MT "
								+ " = After WriteFile header:" + "\r\n"
								+ "\t<VolumeId>" + VolumeId + "</VolumeId>"
								+ " <VolBlockId>" + VolBlockId + "</VolBlockId>"
								+ " <HomeSite>" + HomeSite + "</HomeSite>"
								+ " <FileName>" + FileName + "</FileName>");

			/*
			 * Disconnect from SMS
			 */
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(
						cabinetName,
						"ISAddDocMigrationRename_MT "
								+ " = After ISDisconnectFromRemoteSMS_MT:"
								+ "\r\n" + "\t<VolumeId>" + VolumeId
								+ "</VolumeId>" + " <VolBlockId>" + VolBlockId
								+ "</VolBlockId>" + " <HomeSite>" + HomeSite
								+ "</HomeSite>" + " <FileName>" + FileName
								+ "</FileName>");

			endtime = System.currentTimeMillis();

			// The same timing line is logged again in the finally block, so a successful run
			// records it twice.
			if (CImageServer.ISPACKTIMELOG) {

				String TimeMessage = "Time taken by file: " + FileName
						+ " in ISAddDocMigrationRename_MT " + "\t\t"
						+ (time2 - time1) + "\t" + (time3 - time2) + "\t"
						+ (time4 - time3) + "\t" + (time5 - time4) + "\t"
						+ (time6 - time5) + "\t" + (time7 - time6) + "\t"
						+ (time8 - time7) + "\t" + (endtime - time8)
						+ "\t" + "Total Time :: "
						+ (endtime - time1);

				CPISGeneral.ErrorLog_MT(0, 0, "AddDocument_MT", TimeMessage,
						false, null);
			}
			if (CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(
						cabinetName,
						"ISAddDocMigrationRename_MT "
								+ " =Before returning from ISAddDocMigrationRename_MT :"
								+ "\r\n" + "\t<VolumeId>" + VolumeId
								+ "</VolumeId>" + " <VolBlockId>" + VolBlockId
								+ "</VolBlockId>" + " <HomeSite>" + HomeSite
								+ "</HomeSite>" + " <FileName>" + FileName
								+ "</FileName>");

		} catch (Exception e) {

			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISAddDocMigrationRename_MT /Exception", e.getMessage(),
					false, null, e);
			message = "ISAddDocMigrationRename_MT /Exception"
					+ " : " + e.getMessage();
			// On a failed WriteFile, the connection was already closed before the throw, so the
			// disconnect runs a second time on that path.
			if (hRemoteSMS != null) {
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISAddDocMigrationRename_MT /Error",
					er.getMessage(), false, null, er);
			message = "ISAddDocMigrationRename_MT /Error"
					+ " : " + er.getMessage();
			if (hRemoteSMS != null) {
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		} finally{
			if (CImageServer.IsDebugLogEnabled)
				CImageServer
						.writeImageServerDebugLog(
								cabinetName,
								"ISAddDocMigrationRename_MT "
										+ " = before leaving the finally block:"
										+ "\r\n" + "\t<VolumeId>" + VolumeId
										+ "</VolumeId>" + " <VolBlockId>"
										+ VolBlockId + "</VolBlockId>"
										+ " <HomeSite>" + HomeSite
										+ "</HomeSite>" + " <FileName>"
										+ FileName + "</FileName>");

			endtime = System.currentTimeMillis();

			if (CImageServer.ISPACKTIMELOG) {

				String TimeMessage = "Time taken by file: " + FileName
						+ " in ISAddDocMigrationRename_MT " + "\t\t"
						+ (time2 - time1) + "\t" + (time3 - time2) + "\t"
						+ (time4 - time3) + "\t" + (time5 - time4) + "\t"
						+ (time6 - time5) + "\t" + (time7 - time6) + "\t"
						+ (time8 - time7) + "\t" + (endtime - time8)
						+ "\t" + "Total Time :: "
						+ (endtime - time1);

				CPISGeneral.ErrorLog_MT(0, 0, "ISAddDocMigrationRename_MT",
						TimeMessage, false, null);
			}
		}

	}


	/**
	 * The Class CPISIOInterface.
	 */
	/**
	 * Uploads a local file to the type 2 store under a name derived from the cabinet, block path
	 * and offset. On success the stored name is returned through newfilename. All failures surface
	 * as JPISException with code -1000.
	 */
	protected static void ISAdddocS3File_MT(JPISIsIndex IsIndex,
			short RemoteSiteId, String RemoteSiteAdd, short RemotePortId,
			int RemoteVolBlockId, String RemoteVolBlockPath,int ReadSize,
			int DocOffset,String FileName, short OldVolumeId, short DiskId,
			String Version, String CabinetName, short SMSType,
			JtsImgSrvr JtsIsrvr, int DocIndex, String FileExt,
			String FileType,JPDBString oneDocumentPerPNFileFlag, JPDBString newfilename, int OrgDocSize) throws JPISException
	{
		 
		if (CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog(CabinetName,
					"ISAdddocS3File_MT = After entering ISAdddocS3File_MT:"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
					+ "</VolumeId>" + " <VolBlockId>" + RemoteVolBlockId
					+ "</VolBlockId>" + " <SiteId>" + RemoteSiteId
					+ "</SiteId>" + " <DocIndex>" + IsIndex.m_nDocIndex
					+ "</DocIndex>");
			
 
			
		}
		CSMSRqstr hRemoteSMS = new CSMSRqstr();
		FileOutputStream fwriteStream = null;
		String message = null;
		JPDBString ImgFileName = new JPDBString();
		
		try
		{
			// The image file name is derived from the volume, block, site, old volume, disk and
			// version. A false return stops the add with -6001 before any remote call.
			if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,RemoteVolBlockId, RemoteSiteId, OldVolumeId, DiskId,Version, ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3,
						-6001,
						"ISAdddocS3File_MT",
						"Conversion failed while building Image File name",
						false, null);
				message = "ISAdddocS3File_MT : Conversion failed while building Image File name";
				throw new JPISException(
						-6001, message);
			}
			if (CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(CabinetName,
						"ISAdddocS3File_MT = Before creation of file name call:"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
						+ "</VolumeId>" + " <FileName>" + FileName
						+ "</FileName>");
			 
			}
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			// A non-zero status splits nothing usable out of the block path. That is reported as
			// -6001 with the same code as a name-building failure.
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath,SMSLabel, SMSFilePath);
			
			if(Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISAdddocS3File_MT","Invalid SMS label length", false, null);
				message = "ISAdddocS3File_MT : Invalid SMS label length";
				throw new JPISException(-6001,message);
			}
			// The image file name is appended directly to the path part, so any separator between
			// them must already be in the path returned by ProcessSMSPath.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
	

			// Only SMS type 2 is handled. Any other type ends in the -7000 branch below.
			if(SMSType == 2)
			{
				
				String smsName=null;
				String folderName=null;
				// The label is split at its first colon only. Anything after it, including further
				// colons, goes to the folder part.
				int pos = SMSLabel.value.indexOf(":", 0);
				if(pos == -1){
					smsName=SMSLabel.value;
					folderName="";			
				}else{
					smsName=SMSLabel.value.substring(0, pos);
					folderName=SMSLabel.value.substring(pos+1);		
				}
					
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(CabinetName,
							"ISAdddocS3File_MT = Creation of PN file name call:"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
							+ "</VolumeId>" + " <FileName>" + FileName
							+ "</FileName>");
				 
				}
				// The object key is the lower-cased cabinet name, the SMS path with the image file
				// name appended, and the document offset, joined by underscores. For example,
				// cabinet "Cab", path "dir/img01" and offset 512 give "cab_dir/img01_512".
				String strFileName = new StringBuilder(CabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").append(DocOffset).toString();
				 
				String FileExtIn = null;
				String Actualfilename  = null;
				
				// The bare name is what follows the last separator, with everything from the last
				// dot removed. For example, "in/a.b.pdf" gives "a.b".
				int lastPath = FileName.lastIndexOf(File.separator);
				if (lastPath != -1) {
					Actualfilename = FileName.substring(lastPath+1);
					Actualfilename = Actualfilename.substring(0, Actualfilename.lastIndexOf("."));
				}
				// The extension is the text after the last dot in the whole path, trimmed. It
				// stays null when the path has no dot.
				int fileExtPos = FileName.lastIndexOf(".");
				if(fileExtPos>-1){
					FileExtIn =  FileName.substring(fileExtPos+1).trim();
				}
				
				// The stored name puts the original bare name before "#" and keeps the original
				// extension. For example, "a.b#cab_dir/img01_512.pdf".
				StringBuilder strFileNameNew = new StringBuilder(Actualfilename).append("#").append(strFileName).append(".").append(FileExtIn);
				if (CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(CabinetName,
							"ISAdddocS3File_MT = Creation of PN file name:"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
							+ "</VolumeId>" + " <NEWFileName>" + strFileNameNew
							+ "</NEWFileName>");
				 
				}
			 
				InputStream instream = null;
				try
				{
					if(SMSType == 2)
					{
						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(CabinetName,
									"ISAdddocS3File_MT = Before AmazonS3 objS3 creation:"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
									+ "</VolumeId>" + " <NEWFileName>" + strFileNameNew
									+ "</NEWFileName>");
						 
						}
						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(CabinetName,
									"ISAdddocS3File_MT = After AmazonS3 objS3 creation:"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
									+ "</VolumeId>" + " <NEWFileName>" + strFileNameNew
									+ "</NEWFileName>");
						 
						}
				        File hFile = new File (FileName); //local file to be added
				        // The caller measured OrgDocSize earlier. A different length now means the
				        // file changed in between, so nothing is sent.
				        if (OrgDocSize != hFile.length())
						{
							CPISGeneral
									.ErrorLog(
											4,
											-7000,
											"ISAdddocS3File_MT",
											"Size of File to be added has been changed during operation");
							throw CImageServer.oExcep;
						}
				        if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(CabinetName,
									"ISAdddocS3File_MT = Before adding file to S3 :"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
									+ "</VolumeId>" + " <NEWFileName>" + strFileNameNew
									+ "</NEWFileName>");
						 
						}
				        CPISClient client = CPISClient.get(SMSType);
				        client.addDocumentmetadata(FileName, RemoteSiteId, strFileNameNew, SMSLabel.value,
				        		CabinetName, JtsIsrvr, IsIndex.m_sVolumeId, RemoteVolBlockId,OrgDocSize);
				        if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(CabinetName,
									"ISAdddocS3File_MT = After adding file to S3 :"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
									+ "</VolumeId>" + " <NEWFileName>" + strFileNameNew
									+ "</NEWFileName>");
						 
						}
				        // The new name is returned to the caller only after addDocumentmetadata
				        // returns without throwing.
				        newfilename.value = strFileNameNew.toString();
				        
							
						if (CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(CabinetName,
									 
									+ IsIndex.m_sVolumeId + "</VolumeId>"
									+ " <VolBlockId>" + RemoteVolBlockId
									+ "</VolBlockId>" + " <SiteId>"
									+ RemoteSiteId + "</SiteId>"
									+ " <DocIndex>" + IsIndex.m_nDocIndex
									+ "</DocIndex>");
					
						}
						
					}
				}
				finally
				{
					if (fwriteStream != null)
					{
						fwriteStream = null;
					}
					if (CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(CabinetName,
								"ISAdddocS3File_MT = before leaving the finally block :"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
								+ "</VolumeId>" + " <VolBlockId>" + RemoteVolBlockId
								+ "</VolBlockId>" + " <SiteId>" + RemoteSiteId
								+ "</SiteId>" + " <DocIndex>" + IsIndex.m_nDocIndex
								+ "</DocIndex>");
						 
					}
				}
			}
			else
			{
				if (SMSType != 2)
				{
					CPISGeneral
							.ErrorLog_MT(
									4,
									-7000,
									"ISAdddocS3File_MT",
									"AddDocumentToS3_MT is only for S3 site."
											+ FileName, false, null);
					message = "ISAdddocS3File_MT :"
							+ "AddDocumentToS3_MT is only for S3 site: "
							+ FileName;
					throw new JPISException(-7000,
							message);
				}
			}
			
			
		}
		catch (Exception e)
		{
			// Every exception, including a JPISException carrying its own code, is reported to the
			// caller as -1000. Only its message text survives.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISAdddocS3File_MT/Exception", e.getMessage(), false,
					null, e);
			 
			message = "ISAdddocS3File_MT/Exception : " + e.getMessage();
			
			// The requester is created before the try, so it is never null here. The disconnect
			// therefore runs on every failure path.
			if (hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			// JVM errors are also converted into a checked JPISException with code -1000 rather
			// than propagating as errors.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISAdddocS3File_MT/Error", er.getMessage(), false, null,
					er);
			 
			message = "ISAdddocS3File_MT/Error : " + er.getMessage();
			
			if (hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		}
	}
/**
 * Type 2 maps to -6026 and every other type maps to -6027.
 */
private static int getSMSTypeErrorCode(short smsType) {
	if(smsType==2){
		return -6026;
	}
	else
	{
		return -6027;
	}
}
	
/**
 * Null, blank or non-numeric text yields 0, and 0 is treated by callers as "no mark". Surrounding
 * spaces are checked by trim, but parseInt receives the untrimmed text, so " 5" yields 0.
 */
private static int getDocIndexFromStr(String docIndex)
{
	int docIndextoReturn = 0;
	if(docIndex != null && !docIndex.trim().equals("")){
		try
		{
			docIndextoReturn = Integer.parseInt(docIndex);
		} catch (NumberFormatException e)
		{
			docIndextoReturn = 0;
		}
	}
	return docIndextoReturn;
}
/**
 * Looks up the stored size of a document and writes it into docsize. Only SMS type 2 performs a
 * lookup. For other types the method returns without setting docsize.
 */
protected static void ISGetDocumentSize_MT(JPISIsIndex IsIndex,
		short RemoteSiteId, int RemoteVolBlockId, String RemoteVolBlockPath,
		int DocOffset, short OldVolumeId, short DiskId, String Version,
		String CabinetName, short SMSType, JtsImgSrvr JtsIsrvr,
		int DocIndex, String FileExt, String FileType,
		JPDBLong docsize) throws JPISException
	{
	try{
		long time1 = 0L;
		long time2 = 0L;
		long time3 = 0L;
		long time4 = 0L;
		long time5 = 0L;
		long time6 = 0L;
		long time7= 0L;
		long time8 = 0L;
		long endtime=0L;
		time1 = System.currentTimeMillis();
		if (CImageServer.IsDebugLogEnabled)
		{
			CImageServer.writeImageServerDebugLog(CabinetName,
					"ISGetDocumentSize_MT = After entering ISGetDocumentSize_MT:"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
					+ "</VolumeId>" + " <VolBlockId>" + RemoteVolBlockId
					+ "</VolBlockId>" + " <SiteId>" + RemoteSiteId
					+ "</SiteId>" + " <DocIndex>" + IsIndex.m_nDocIndex
					+ "</DocIndex>"+" : FileExt " + FileExt
					+ " : FileType " + FileType
					+ " : RemoteVolBlockId "
					+ RemoteVolBlockId + " : DocOffset "
					+ DocOffset);
		 
		}
		CSMSRqstr hRemoteSMS = new CSMSRqstr();
		String message = null;
		OutputStream stream = null;
		JPDBString ImgFileName = new JPDBString();
		
		try
		{
			if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,
					RemoteVolBlockId, RemoteSiteId, OldVolumeId, DiskId,
					Version, ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3,
						-6001,
						"ISGetDocumentSize_MT",
						"Conversion failed while building Image File name",
						false, null);
				message = "ISGetDocumentSize_MT : Conversion failed while building Image File name";
				throw new JPISException(
						-6001, message);
			}

			if (CImageServer.IsDebugLogEnabled)
			{
				CImageServer.writeImageServerDebugLog(CabinetName,
						"ISGetDocumentSize_MT = After BuildImageFileName:"+ "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId
						+ "</VolumeId>" + " <VolBlockId>" + RemoteVolBlockId
						+ "</VolBlockId>" + " <SiteId>" + RemoteSiteId
						+ "</SiteId>" + " <DocIndex>" + IsIndex.m_nDocIndex
						+ "</DocIndex>"+" : FileExt " + FileExt
						+ " : FileType " + FileType
						+ " : RemoteVolBlockId "
						+ RemoteVolBlockId + " : DocOffset "
						+ DocOffset + " : ImgFileName " + ImgFileName.value
						 );
			 
			}
			
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath, SMSLabel, SMSFilePath);
			if(Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISGetDocumentSize_MT","Invalid SMS label length", false, null);
				message = "ISGetDocumentSize_MT : Invalid SMS label length";
				throw new JPISException(-6001,message);
			}
			time2 = System.currentTimeMillis();
				
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			if (SMSType
					== 2)
			{
				String sourceFileName="";
				// The cabinet name is lower-cased here to match the key format used when adding.
				// The configured prefix that may replace it is used exactly as read.
				String prefixreturned=CabinetName.toLowerCase();
				int documentIndexMark = getDocIndexFromStr(CImageServer.readIniForSMS(
						"DOCUMENTINDEXMARK", CabinetName));
				
				// DOCUMENTINDEXMARK set to 0, blank or non-numeric disables this rule. Otherwise
				// documents whose index is at or below the mark are looked up under the configured
				// PN-file prefix instead of the cabinet name.
				if (documentIndexMark != 0 && IsIndex.m_nDocIndex <= documentIndexMark)
				{
					prefixreturned = CImageServer.readIniForSMS(
							"CABINETNAMEPREFIXFORPNFILE", CabinetName);
				}
				// Types "V" and "U" are keyed by DocIndex plus extension. For example,
				// "cab_dir/img01_77.pdf". All other types are keyed by DocOffset with no
				// extension.
				if("V".equals(FileType) || "U".equals(FileType)){
					sourceFileName = new StringBuilder( prefixreturned).append("_").append(SMSFilePath.value).append("_").append(DocIndex).append(".").append(FileExt).toString();
					CImageServer.writeImageServerDebugLog(null,
								"Inside v & U type check: "
										+ DocIndex + " : sourceFileName "
										+ sourceFileName + " : FileType "
										+ FileType);
				}
				else{
					sourceFileName = new StringBuilder( prefixreturned).append("_").append(SMSFilePath.value).append("_").append(DocOffset).toString();
					CImageServer.writeImageServerDebugLog(null,
								"Failed v & U type check: "
										+ DocIndex + " : sourceFileName "
										+ sourceFileName + " : FileType "
										+ FileType);
				}	
				CPISClient client = CPISClient.get(SMSType);
				
				try{
				client.getDocumentSize(sourceFileName, SMSLabel.value, RemoteSiteId,
						 CabinetName, JtsIsrvr, docsize);
				}
				catch(JPISException JPISex){
					//retry with the cabinet name prefix configured for the PN file
					prefixreturned = CImageServer.readIniForSMS(
							"CABINETNAMEPREFIXFORPNFILE", CabinetName);
					// With no prefix configured there is nothing else to try, so the first lookup
					// failure is rethrown.
					if(prefixreturned == null || prefixreturned == ""){
						throw JPISex;
					}
					else{
						if("V".equals(FileType) || "U".equals(FileType)){
							sourceFileName = new StringBuilder( prefixreturned).append("_").append(SMSFilePath.value).append("_").append(DocIndex).append(".").append(FileExt).toString();
						}
						else{
							sourceFileName = new StringBuilder( prefixreturned).append("_").append(SMSFilePath.value).append("_").append(DocOffset).toString();
						}
						
						// This is the only retry. A failure here is not caught locally and reaches
						// the outer handler.
						client.getDocumentSize(sourceFileName, SMSLabel.value, RemoteSiteId,
								 CabinetName, JtsIsrvr, docsize);
					}
				}
			}
		}
		catch (Exception e)
		{
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISGetDocumentSize_MT/Exception", e.getMessage(),
					false, null, e);
			message = "ISGetDocumentSize_MT/Exception : "
					+ e.getMessage();
			
			if (hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISGetDocumentSize_MT/Error", er.getMessage(), false,
					null, er);
			message = "ISGetDocumentSize_MT/Error : "
					+ er.getMessage();
			
			if (hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		}
	}
	finally
	{
	
	}
}

}
