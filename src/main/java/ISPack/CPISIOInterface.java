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
	    // Expected header sizes are 112 bytes for "3.0" and 433 for "3.5". Any other version
	    // leaves the size at 0, so the check below then passes only if the converter returns an
	    // empty array.
	    if(Version.trim().equals("3.0"))
		VolBlockHeader = 112;
	    else if(Version.trim().equals("3.5"))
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
	    else if(Version.trim().equals("3.5"))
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

}
