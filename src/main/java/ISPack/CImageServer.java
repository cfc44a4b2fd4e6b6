/*
 * Connects callers to an image server and keeps all shared state in static fields. A static
 * initializer finds the config folders, loads IS.ini and a volume-ID workbook into those fields,
 * and the rest of the class reads them. Most instance methods follow one pattern: Init resets the
 * shared oRetVal and oExcep, a null JtsIsrvr gives -6020, the work goes to a CPIS*Txn class, and
 * the method returns 1 or an error code. The constructors and Switch set JtsIsrvr and
 * JtsCloseConFlag, so every instance and thread shares one active connection. Static helpers also
 * cache cloud storage clients per cabinet and site, read SMS settings from IS.ini, and write logs
 * with password data removed.
 */
package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISGlobal;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISReturnValue;
import ISPack.hcp.HCPClient;
import ISPack.hcp.HCPCredentials;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.Parser.XMLParser;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.newgen.commonlogger.NGUtil;
import com.newgen.encryption.DataEncryption;
import com.newgen.omni.jts.excp.JTSException;
import com.newgen.omni.jts.srvr.OmniConfigLocator;
import com.newgen.omni.jts.txn.NGOClientServiceHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;

public class CImageServer implements JPISConstants, JPISErrors {

	/**
	 * Shared by every instance; Init replaces it with a fresh JPISException at the start of each
	 * operation, and the constructors store in it the failure they throw.
	 */
	public static JPISException oExcep;
	/**
	 * Preferred site of the active connection; Switch replaces it with the one held by an
	 * IsrvrConnections.
	 */
	protected static JPISGlobal oClientSite;
	// the Jts image server connection
	protected static JtsImgSrvr JtsIsrvr = null;
	/**
	 * Result slot shared by all callers: Init resets it, and the non-_MT wrappers read its
	 * m_nErrorCode after a JPISException to choose their return value.
	 */
	public static JPISReturnValue oRetVal;
	public static File logFile;
	public static RandomAccessFile logRW;
	/**
	 * SMS requester handle; within this class only Switch assigns it.
	 */
	protected static CSMSRqstr hSMS = null;
	/**
	 * Volume site data; Switch replaces the whole table with the one from the given
	 * IsrvrConnections.
	 */
	protected static Hashtable VolumeSites = new Hashtable();
	/**
	 * Character set name passed to every JtsImgSrvr created here; readIni replaces it only with a
	 * non-empty Encoding tag.
	 */
	public static String ISEncoding = "ISO8859_1";
	/**
	 * Replaced by readIni only with a parsed SMSTimeOut of zero or more.
	 */
	public static int SMSTimeOut = 60000;
	/**
	 * Set from the LogPath tag of IS.ini and returned by readIni("LogPath").
	 */
	public static String RepLog = "";
	/**
	 * Decides whether the constructors call NGOConnectToServer and whether readIni composes
	 * ISProviderURL.
	 */
	public static boolean IsJNDI = true;
	public static String ISLookupBean = "";
	public static String ISJndiContextFactory = "";
	public static String ISJndiServerPort = "";
	public static String ISJndiServerName = "";
	public static String ISIIOPURL = "";
	/**
	 * Built at the end of readIni from ISIIOPURL, ISJndiServerName, ISJndiServerPort and the
	 * optional IScontextSuffix, and only when all three of the first parts are non-empty.
	 */
	public static String ISProviderURL = "";
	public static boolean ISPACKTIMELOG = false;
	public static String ISUrlPackagePrefix = "";
	/**
	 * Filled from the PartitionName tag, or from a system property when that tag is empty.
	 */
	public static String ISPartitionName = "";
	
	// Start EJB lookup settings
	public static String ISendPointURL = "";
	public static String ISxmlParamName = "";
	public static String ISheaderKey = "";
	public static String ISheaderValue = "";
	public static String IScontextSuffix = null;
	/**
	 * The user name and the password below are stored exactly as read from IS.ini; unlike
	 * ProxyPassword, no decryption step is applied to them here.
	 */
	public static String sWildFlyUserName = null;
	public static String sWildFlyUserPwd = null;
	public static String ISClientLocalLookUpName = "";
	public static String ISClientRemoteLookUpName = "";
	public static String ISServerType = "";
	public static String ISLookUpType = "";
	/**
	 * Maps each jndiServerName from the J2eeServersList entries to the NGOClientServiceHandler
	 * looked up for it; the first handler stored for a name is kept.
	 */
	public static Hashtable AppServers = new Hashtable();
	// End EJB lookup settings
	
	public static int SMS_READ_SLEEP_TIME = 30000;
	public static int S3_DELAY_INTERVAL = 0 ; //0s (0ms)
	/**
	 * Replaced by a non-negative SMSRetryCount from IS.ini; a value that fails to parse is logged
	 * and ignored.
	 */
	public static int SMS_NO_OF_RETRYS = 3;
	/**
	 * Only an SMSGenerateLog value of false turns it off; nothing in this class turns it back on.
	 */
	public static boolean SMS_GENERATE_LOG = true;

	private static String strLog4JPropertiesPath = null;
	public static Properties propLog4jAll = null;
	public static Properties pLog4j = null;
	/**
	 * Cache from cabinet name to a Hashtable that maps site id text to SMSSiteInfo; readIniForSMS
	 * replaces the whole table on every cache miss.
	 */
	public static Hashtable SMSInfo = new Hashtable();
	/**
	 * Maps the trimmed first column of the volume workbook's first sheet to its fourth column; it
	 * is filled only while empty.
	 */
	public static Hashtable<String, String> VolumeIdInfo = new Hashtable<String, String>();

	/**
	 * True when JtsIsrvr was opened here and so is closed here before being replaced; false when
	 * it wraps a caller's connection, which this class leaves open.
	 */
	protected static boolean JtsCloseConFlag = false;
	/**
	 * Lets readIni write its settings summary once per class load; it is cleared after the first
	 * write.
	 */
	private static boolean GenerateISIniLog = true;
	public static boolean ISCLUSTER = false;
	/**
	 * Turned on by readIni once CabAppServer holds at least one cabinet entry, and never reset
	 * here.
	 */
	public static boolean ISReadIni = false;
	/**
	 * Maps a cabinet name to a Properties holding its JNDI settings under the plain keys put by
	 * readIni; the first entry per cabinet is kept.
	 */
	public static Hashtable CabAppServer = new Hashtable();
	
	// Start Support AWS S3
	public static boolean IsAS3 = false;
	public static String ProxyHost = "";
	public static String S3DelayInterval = "";
	/**
	 * -1 means no proxy port; JPISPutAS3Object uses a proxy only when this and the host, user and
	 * password are all set.
	 */
	public static int ProxyPort = -1;
	public static String ProxyUserName = "";
	/**
	 * Holds the decrypted ProxyPassword, or an empty string when reading or decrypting it fails.
	 */
	public static String proxySecretWord = "";
	public static String region = "";
	/**
	 * When true and no full proxy setting exists, S3 clients get instance-profile credentials
	 * rather than static keys.
	 */
	public static boolean enableRoleBasedAccess = false;
	/**
	 * Folder that holds the IS.ini read by readIni, or the working directory when that File has no
	 * parent.
	 */
	public static String HomeFolder = null;
	/**
	 * Amazon S3 clients keyed as cabinet name, underscore, site id, for example "c_3"; new entries
	 * are added under the class lock by JPISPutAS3Object.
	 */
	public static HashMap AS3Map = new HashMap();
	public static HashMap PageMap = new HashMap();
	// End AWS S3
	
	// Start Support Cache
	public static boolean cacheAddDocs = false;
	public static boolean cachePageDocs = false;
	/**
	 * Created by readIni under CacheProp from the CacheDir tag, or as "CacheDocs" when that tag is
	 * empty or resolving it fails.
	 */
	public static File CacheDir = null;
	// End Cache
	
	public static ConcurrentHashMap<String,CountDownLatch> mapReadLock = new ConcurrentHashMap<String, CountDownLatch>();
	public static boolean ISCheckSum = false;
	/**
	 * Azure blob clients keyed like AS3Map and filled by JPISGetAzureServiceClient.
	 */
	public static HashMap<String, Object> azureMap = new HashMap<String, Object>();	
	
	public static boolean cacheCPISClinet = false;
	
	//Multiple Part Upload
	public static boolean IsMultiplePartUpload = false;
	/**
	 * readIni replaces it from NOOFMULTIPLEPARTTHREADS, falling back to 5 for zero or an
	 * unparseable value.
	 */
	public static int NoOfMultiplePartThreads = 5;
	public static int SizeOfMultiplePartUploadChunks = 5;
	/**
	 * Holds 10 until readIni parses IS.ini; after that it is a byte count, for example 10
	 * megabytes becomes 10485760, and the same value is copied to ConfigDetails.
	 */
	public static int SizeOfMultiplePartDocument = 10;
	public static long MaximumFileSize = 1600L * 1024L * 1024L;	// Maximum file size in bytes (default 1600MB)
	public static final int MaximumFileSizePermissible=1677721600; // it's value is (1600*1024*1024) i.e. 1.6gb
	public static boolean IsDebugLogEnabled = false;
	/**
	 * Set from AddDocUrlExpiryTime, falling back to 120 when that value cannot be parsed.
	 */
	public static int AddDocUrlExpiryTime = 120;
	public static boolean ISDumpEnabled = false;
	/**
	 * Config folder with a trailing separator, or "NOT_FOUND" plus a separator when the locator
	 * reports no config; readIniForSMS(Parameter, siteId, CabinetName) then finds no file there
	 * and uses the working directory.
	 */
	public static String PropPath = null;
	/**
	 * Cache base folder with a trailing separator; readIni builds CacheDir from it, so it has to
	 * be set before readIni runs.
	 */
	public static String CacheProp = null;
	public static boolean InvokeODImageMicroservice = false;
	public static String ODImageMicroServiceURL = "";
	public static boolean IsODImageMicroServiceLogEnabled = false;
	static {
		PropPath = null;

		// Both folders come from the config locator; if loading throws, the trace is printed and
		// both fields stay null.
		OmniConfigLocator configInstance = OmniConfigLocator.getInstance();
		try {
			OmniConfigLocator.loadProperty();
			if (!configInstance.getStatus()) {
				PropPath = "NOT_FOUND";
				CacheProp = "NOT_FOUND";
			} else {
				PropPath = configInstance.getLocation("Omni_Config_Location");
				CacheProp = configInstance.getLocation("Omni_Cache_Location");
			}
			// The separator is added in both branches, so callers can join file names directly
			// onto these values.
			PropPath = PropPath + File.separator;
			CacheProp = CacheProp + File.separator;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The shared result and exception objects have to exist before readIni and the logger
		// below run.
		oClientSite = new JPISGlobal();
		oRetVal = new JPISReturnValue();
		oExcep = new JPISException();
		
		// Loads every IS.ini setting; the Encoding tag only selects the return value, which is
		// ignored here. This runs after CacheProp is set because the cache folder is built from
		// it.
		readIni("Encoding");
		// Reads the volume id mapping details
		readVolumeIdFromFile();
		// Records the encoding in effect once readIni has run.
		Date dd = new Date();
		CPISGeneral.ErrorLog(6, 0, "Panorama Image Server", "Connected with ImageServer on " + dd + " Encoding:"
				+ ISEncoding);
	}

	public CImageServer() {
		// Resets only the shared result objects; no connection is opened, so JtsIsrvr keeps
		// whatever an earlier constructor or Switch set.
		Init();
		// Creating an instance triggers the static initializer
	}

	/**
	 * With a null con, opens a new connection owned by this class; otherwise wraps con, which
	 * stays owned by the caller. In both cases an owned live connection is closed first, and
	 * iCon.InitializeJts runs last so it sees the new handle. A JtsException while connecting is
	 * logged, stored in oExcep and oRetVal, and rethrown as a JPISException whose message adds
	 * IpAddress and PortId.
	 */
	public CImageServer(JtsConnection con, String IpAddress, short PortId, IsrvrConnections iCon) throws JPISException {

		Init();
		JtsConnection JtsCon = null;
		if (con == null) {
			try {
				// Only a live connection this class owns is closed; a wrapped caller connection is
				// left open.
				if ((JtsIsrvr != null) && JtsIsrvr.getConnectionStatus()) {
					if (JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
				}
				// The new handle replaces the old one even when IsJNDI is false; in that case it
				// is created but not connected here.
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				if (IsJNDI) {
					JtsIsrvr.NGOConnectToServer(ISProviderURL, ISJndiContextFactory, ISLookupBean,ISUrlPackagePrefix, ISPartitionName);
				}
				// Marks the handle as owned, so the next constructor or JPISUnRegisterConnection
				// closes it.
				JtsCloseConFlag = true;
			} catch (JtsException JtsExcep) {
				int JtsCode = JtsExcep.getErrorCode();
				// Message example: error text E with address A and port 9000 becomes "E A 9000".
				String tempMsg = JtsExcep.errorMsg + " " + IpAddress + " " + PortId;
				oExcep = new JPISException(JtsCode, tempMsg);
				oRetVal = new JPISReturnValue(5, JtsCode, "Initialization", tempMsg);
				CPISGeneral.ErrorLog(5, JtsCode, "Initialization", tempMsg);
				throw oExcep;
			}

		} else {
			// Same close rule as the branch above, applied before the caller's connection is
			// swapped in.
			if ((JtsIsrvr != null) && JtsIsrvr.getConnectionStatus()) {
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
			}
			JtsIsrvr = new JtsImgSrvr(con, ISEncoding);
			// The caller keeps ownership of con, so replacing it later will not close it.
			JtsCloseConFlag = false;
		}
		// Runs only after JtsIsrvr is set; a failure thrown above skips it.
		iCon.InitializeJts();

	}

	/**
	 * Makes conn's handles the active static state, so every later call on any instance uses its
	 * connection, SMS handle, preferred site and volume sites. Nothing is closed here, and the
	 * ownership flag is copied from conn.
	 */
	public static void Switch(IsrvrConnections conn) {
		Init();
		hSMS = conn.handleToSMS;
		JtsIsrvr = conn.handleToJts;
		oClientSite = conn.PreferedSite;
		VolumeSites = conn.SitesForVolumes;
		JtsCloseConFlag = conn.JtsCloseConFlag;
	}

	/**
	 * Opens and owns a new connection only when IsJNDI is true; otherwise JtsIsrvr is left
	 * unchanged. Unlike the overload above, an owned connection is not closed before the handle is
	 * replaced.
	 */
	public CImageServer(JtsConnection con, String IpAddress, short PortId) throws JPISException {
		Init();
		JtsConnection JtsCon = null;
		if (IsJNDI) {
			try {
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(ISProviderURL, ISJndiContextFactory, ISLookupBean, ISUrlPackagePrefix, ISPartitionName);
				JtsCloseConFlag = true;
			} catch (JtsException JtsExcep) {
				int JtsCode = JtsExcep.getErrorCode();
				String tempMsg = JtsExcep.errorMsg + " " + IpAddress + " " + PortId;
				oRetVal = new JPISReturnValue(5, JtsCode, "Initialization", tempMsg);
				oExcep = new JPISException(JtsCode, tempMsg);
				CPISGeneral.ErrorLog(5, JtsCode, "Initialization", tempMsg);
				throw oExcep;
			}
		}
	}

	/**
	 * Address and name are trimmed, so a null one throws NullPointerException to the caller. On
	 * JPISException the code comes from oRetVal, which Init reset on entry, so it holds only what
	 * was recorded during this call. The other wrappers below share this pattern.
	 */
	public int JPISRegisterSite(String cabinetName, String SiteAddress, short PortId, String SiteName, JPDBShort SiteId) {
		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISRegisterTxn.RegisterSite(cabinetName, SiteAddress.trim(), PortId, SiteName.trim(), SiteId);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	}

	/**
	 * Trims address and name and passes oSiteInfo on; returns 1, -6020 without a connection, or
	 * oRetVal's code.
	 */
	public int JPISChangeSiteProperty(String cabinetName, String SiteAddress, short PortId, String SiteName,
			short SiteId, Vector oSiteInfo) {
		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISRegisterTxn.ChangeSiteProperty(cabinetName, SiteAddress.trim(), PortId, SiteName.trim(), SiteId,
					oSiteInfo);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	}

	/**
	 * Registers the connection with PrefSite as preferred site; return codes follow
	 * JPISRegisterSite.
	 */
	public int JPISRegisterConnection(String cabinetName, short PrefSite) {
		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISRegisterTxn.RegisterConnection(cabinetName, PrefSite);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	}

	/**
	 * Same registration, but con.Initialize runs only after it succeeds, so a failed registration
	 * leaves con untouched.
	 */
	public int JPISRegisterConnection(String cabinetName, short PrefSite, IsrvrConnections con) {
		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISRegisterTxn.RegisterConnection(cabinetName, PrefSite);
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		con.Initialize();
		return 1;
	}

	/**
	 * Unregisters first, then closes JtsIsrvr only if this class owns it, then clears the handle
	 * so later calls return -6020. There is no null check first, and a failure in the delegate
	 * returns early with JtsIsrvr kept.
	 */
	public int JPISUnRegisterConnection() {
		Init();
		try {
			CPISRegisterTxn.UnRegisterConnection();
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		if ((JtsIsrvr != null) && JtsIsrvr.getConnectionStatus()) {
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
				// Cleared so a later constructor does not close the same connection again.
				JtsCloseConFlag = false;
			}
		}
		JtsIsrvr = null;
		return 1;
	}

	/**
	 * VolumeName and VolBlockPath are trimmed before the call; NewVolumeId is handed to the
	 * delegate unchanged.
	 */
	public int JPISCreateVolume(String cabinetName, short HomeSite, String VolumeName, short VolBlockSize,
			String VolBlockPath, char RepType, short NoOfRepSites, Vector RepList, JPDBShort NewVolumeId) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISVolumeTxn.CreateVolume(cabinetName, HomeSite, VolumeName.trim(), VolBlockSize, VolBlockPath.trim(),
					RepType, NoOfRepSites, RepList, NewVolumeId);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}

	}

	/**
	 * ReplicatePath is trimmed; the other arguments go to CPISVolumeTxn as given.
	 */
	public int JPISAddSiteForVolReplication(String cabinetName, short VolumeId, short ReplicaSite,
			String ReplicatePath) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISVolumeTxn.AddSiteForVolReplication(cabinetName, VolumeId, ReplicaSite, ReplicatePath.trim());
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	}

	/**
	 * NewVolumeName is trimmed inside the try, so a null name throws NullPointerException, which
	 * is not caught here.
	 */
	public int JPISRenameVolume(String cabinetName, short VolumeId, String NewVolumeName) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISVolumeTxn.RenameVolume(cabinetName, VolumeId, NewVolumeName.trim());
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	}

	/**
	 * NewVolBlockSize is passed through with no range check at this level.
	 */
	public int JPISChangeVolBlockSize(String cabinetName, short VolumeId, short NewVolBlockSize) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISVolumeTxn.ChangeVolBlockSize(cabinetName, VolumeId, NewVolBlockSize);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	}

	/**
	 * Whole-volume replication to RepSite; the locking overload further down adds user and process
	 * ids.
	 */
	public int JPISReplicateVolume(String cabinetName, short VolumeId, short RepSite) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISVolumeTxn.ReplicateVolume(cabinetName, VolumeId, RepSite);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	}

	/**
	 * Return codes follow JPISRegisterSite: 1, -6020 without a connection, or oRetVal's code.
	 */
	public int JPISChangeReplicateType(String cabinetName, short VolumeId, char NewReplicateType) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISVolumeTxn.ChangeReplicateType(cabinetName, VolumeId, NewReplicateType);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	}

	/**
	 * Removes the replica held at RepSite; codes as in JPISRegisterSite.
	 */
	public int JPISDeleteVolumeReplica(String cabinetName, short VolumeId, short RepSite) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISVolumeTxn.DeleteVolumeReplica(cabinetName, VolumeId, RepSite);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	}

	/**
	 * Codes as in JPISRegisterSite.
	 */
	public int JPISDeleteVolume(String cabinetName, short VolumeId) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISVolumeTxn.DeleteVolume(cabinetName, VolumeId);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}

	}

	/**
	 * Besides JPISException, any other Exception is written to the cabinet's error log and returns
	 * -1000.
	 */
	public int JPISCompactVolume(String cabinetName, short VolumeId, short SiteId) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISVolumeTxn.CompactVolume(cabinetName, VolumeId, SiteId);
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		} catch (Exception e) {
			writeErrorLog(cabinetName, "", e);
			return -1000;
		}
		return 1;
	}

	/**
	 * Only JPISException is caught here, so other runtime exceptions reach the caller, unlike
	 * JPISCompactVolume.
	 */
	public int JPISCompactVolumeBlock(String cabinetName, short VolumeId, int VolBlockId, short SiteId) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISVolumeTxn.CompactVolumeBlock(cabinetName, VolumeId, VolBlockId, SiteId);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	}

	public int JPISCreateVolBlock(String cabinetName, short VolumeId, short SiteId) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISVolumeTxn.CreateVolBlock(cabinetName, VolumeId, SiteId);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}

	}

	/**
	 * The failure is also written to the cabinet's error log before oRetVal's code is returned.
	 */
	public int JPISMoveVolBlock(String cabinetName, short VolumeId, int VolBlockId, short SiteId, String NewVolBlockPath) {
		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISVolumeTxn.MoveVolBlock(cabinetName, VolumeId, VolBlockId, SiteId, NewVolBlockPath.trim());
			return 1;
		} catch (JPISException Excep) {
			writeErrorLog(cabinetName, "", Excep);
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	}

	/**
	 * Codes as in JPISRegisterSite.
	 */
	public int JPISDeleteDoc(String cabinetName, JPISIsIndex IsIndex) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISDocumentTxn.DeleteDoc(cabinetName, IsIndex);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;

		}

	}

	/**
	 * Codes as in JPISRegisterSite.
	 */
	public int JPISSalvageDoc(String cabinetName, JPISIsIndex IsIndex) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISDocumentTxn.SalvageDoc(cabinetName, IsIndex);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}

	}

	/**
	 * UserIndex and DocFileName are trimmed; ReadOffset and ReadSize are passed as given.
	 */
	public int JPISGetDocPartial(String cabinetName, JPISIsIndex IsIndex, String UserIndex, int ReadOffset,
			int ReadSize, String DocFileName, JPDBString SiteName) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISDocumentTxn.GetDocPartial(cabinetName, IsIndex, UserIndex.trim(), ReadOffset, ReadSize,
					DocFileName.trim(), SiteName);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}

	}

	/**
	 * UserIndex and DocFileName are trimmed, so null values throw NullPointerException to the
	 * caller.
	 */
	public int JPISGetDocInFile(String cabinetName, JPISIsIndex IsIndex, String UserIndex, String DocFileName,
			JPDBString SiteName) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISDocumentTxn.GetDocInFile(cabinetName, IsIndex, UserIndex.trim(), DocFileName.trim(), SiteName);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;

		}

	}

	/**
	 * NoOfVolumes and VolumeList go to the report delegate unchanged.
	 */
	public int JPISGetVolumesList(String cabinetName, JPDBInteger NoOfVolumes, Vector VolumeList) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISReportTxn.GetVolumesList(cabinetName, NoOfVolumes, VolumeList);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}

	}

	/**
	 * Codes as in JPISRegisterSite.
	 */
	public int JPISGetSitesForVolume(String cabinetName, short VolumeId, JPDBInteger NoOfSitesFnd, Vector SiteInfoList) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISReportTxn.GetSitesForVolume(cabinetName, VolumeId, NoOfSitesFnd, SiteInfoList);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	}

	public int JPISGetSitesList(String cabinetName, JPDBInteger NoOfSitesFnd, Vector SiteList) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISReportTxn.GetSitesList(cabinetName, NoOfSitesFnd, SiteList);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}

	}

	/**
	 * Assigning error only changes the local copy, so the caller's value is unaffected and zero is
	 * always what reaches the delegate.
	 */
	public int JPISGetSitesList(String cabinetName, JPDBInteger NoOfSitesFnd, Vector SiteList, int error) {
		error = 0;
		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISReportTxn.GetSitesList(cabinetName, NoOfSitesFnd, SiteList, error);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	}

	/**
	 * The holder arguments are passed to the report delegate unchanged.
	 */
	public int JPISGetVolumeAttributes(String cabinetName, short VolumeId, JPDBShort HomeSite, JPDBString SiteName,
			JPDBString VolumeName, JPDBShort VolBlockSize, JPDBChar RepType, JPDBString DefVolumePath) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISReportTxn.GetVolumeAttributes(cabinetName, VolumeId, HomeSite, SiteName, VolumeName, VolBlockSize,
					RepType, DefVolumePath);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}

	}

	public int JPISGetVolumeReplicationStatus(String cabinetName, short VolumeId, JPDBShort VolHomeSite,
			JPDBInteger NoOfDocsOnHomeSite, JPDBInteger NoOfRepSites, Vector ReplicaStatList) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISReportTxn.GetVolumeReplicationStatus(cabinetName, VolumeId, VolHomeSite, NoOfDocsOnHomeSite,
					NoOfRepSites, ReplicaStatList);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	}

	/**
	 * VolumeName is trimmed before the lookup.
	 */
	public int JPISGetVolumeIdFromName(String cabinetName, String VolumeName, JPDBShort VolumeId) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISReportTxn.GetVolumeIdFromName(cabinetName, VolumeName.trim(), VolumeId);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	}

	public int JPISGetDataReport(String cabinetName, short VolumeId, short SiteId, JPDBInteger DocSum) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISReportTxn.GetDataReport(cabinetName, VolumeId, SiteId, DocSum);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}

	}

	/**
	 * StartDate and EndDate are trimmed; their format is left to the delegate.
	 */
	public int JPISGetPeriodicDataReport(String cabinetName, short VolumeId, short SiteId, String StartDate,
			String EndDate, JPDBInteger DocSum) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISReportTxn.GetPeriodicDataReport(cabinetName, VolumeId, SiteId, StartDate.trim(), EndDate.trim(), DocSum);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}

	}

	/**
	 * Codes as in JPISRegisterSite.
	 */
	public int JPISGetDocSize(String cabinetName, // Name of Cabinet
			JPISIsIndex IsIndex, // Document InfoStore Index
			JPDBInteger DocSize) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISReportTxn.GetDocSize(cabinetName, IsIndex, DocSize);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}

	}

	public int JPISGetVolumeBlocksList(String cabinetName, short VolumeId, short SiteId, JPDBInteger NoOfBlocks,
			Vector VolBlocksList) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISReportTxn.GetVolumeBlocksList(cabinetName, VolumeId, SiteId, NoOfBlocks, VolBlocksList);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}

	}

	/**
	 * Same as the overload above, with sortOrder passed through.
	 */
	public int JPISGetVolumeBlocksList(String cabinetName, short VolumeId, short SiteId, JPDBInteger NoOfBlocks,
			Vector VolBlocksList, int sortOrder) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISReportTxn.GetVolumeBlocksList(cabinetName, VolumeId, SiteId, NoOfBlocks, VolBlocksList, sortOrder);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}

	}

	public int JPISGetSMSLabels(String cabinetName, short SiteId, JPDBShort NoOfVol, Vector VolList) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISReportTxn.GetSMSLabels(cabinetName, SiteId, NoOfVol, VolList);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}

	}

	public int JPISRecoverSite(String cabinetName, short SiteId, String SiteAddress, short PortId, JPDBString SiteName) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISRecoveryTxn.RecoverSite(cabinetName, SiteId, SiteAddress.trim(), PortId, SiteName);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	}

	public int JPISRecoverVolBlock(String cabinetName, String VolBlkFile) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISRecoveryTxn.RecoverVolBlock(cabinetName, VolBlkFile.trim());
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}

	}

	/**
	 * Codes as in JPISRegisterSite.
	 */
	public int JPISDeleteDocumentList(String CabinetName, int NoOfDocs, Vector IsIndexList) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISReportTxn.DeleteDocumentList(CabinetName, NoOfDocs, IsIndexList);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}

	}

	/**
	 * Called first by every operation and constructor here, so each call starts with new default
	 * result and exception objects.
	 */
	private static void Init() {

		oRetVal = new JPISReturnValue();
		oExcep = new JPISException();

	}

	/**
	 * UserIndex is passed untrimmed here, unlike the file-based readers above.
	 */
	public int JPISGetPage(String cabinetName, JPISIsIndex IsIndex, String UserIndex, int PageNo,
			ByteArrayOutputStream Buf) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISDocumentTxn.GetPage(cabinetName, IsIndex, UserIndex, PageNo, Buf);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}

	}

	/**
	 * Works on the given connection, address and port instead of the shared JtsIsrvr, so there is
	 * no -6020 check; on failure it returns the code carried by the exception, not oRetVal's. The
	 * other _MT methods follow the same rules.
	 */
	public int JPISAddDocument_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName,
			short VolumeId, String FileName, JPDBRecoverDocData oDocDBData, String UserIndex, JPISIsIndex NewIsIndex) {

		Init();
		try {
			CPISDocumentTxn.AddDocument_MT(JtsCon, JtsAddress, PortId, cabinetName, VolumeId, FileName, oDocDBData,
					UserIndex, NewIsIndex);
			return 1;
		} catch (JPISException e) {
			int Stat = e.m_nError;
			return Stat;
		}
	}

	/**
	 * Its parameters shadow the static fields of the same names, so the values passed in are used
	 * and the static ISProviderURL and related fields are not.
	 */
	public int JPISAddDocument_MT(String ISProviderURL, String ISJndiContextFactory, String ISLookupBean,
			String cabinetName, short VolumeId, String FileName, JPDBRecoverDocData oDocDBData, String UserIndex,
			JPISIsIndex NewIsIndex) {

		Init();
		try {
			CPISDocumentTxn.AddDocument_MT(ISProviderURL, ISJndiContextFactory, ISLookupBean, cabinetName, VolumeId,
					FileName, oDocDBData, UserIndex, NewIsIndex);
			return 1;
		} catch (JPISException e) {
			int Stat = e.m_nError;
			return Stat;
		}
	}

	/**
	 * Writes the document to DocFileName through the caller's connection; codes come from the
	 * exception.
	 */
	public int JPISGetDocInFile_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName,
			short SiteId, short VolumeId, int DocIndex, String UserIndex, String DocFileName, JPDBString oSiteName) {

		Init();
		try {
			CPISDocumentTxn.GetDocInFile_MT(JtsCon, JtsAddress, PortId, cabinetName, SiteId, VolumeId, DocIndex,
					UserIndex, DocFileName, oSiteName);
			return 1;
		} catch (JPISException e) {
			int Stat = e.m_nError;
			return Stat;
		}
	}

	/**
	 * All the holder arguments are passed to the delegate unchanged; codes come from the
	 * exception.
	 */
	public int JPISGetDocattrib_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName,
			short SiteId, short VolumeId, int DocIndex,
			String UserIndex, JPDBString oSiteName, JPDBInteger oVolBlockId, JPDBShort oRemotePortId,
			JPDBShort oRemoteSiteId, JPDBShort DocHeader, JPDBShort VolBlockHeader, JPDBString oVolBlockPath,
			JPDBString oRemoteSiteAdd, JPDBString Version, JPDBShort DiskId, JPDBInteger oDocOnRemoteSite,
			JPDBInteger oDocOffset, JPDBInteger oSQLStat, JPDBInteger oDocSize, JPDBShort OldVolumeId) {

		Init();
		try {
			CPISDocumentTxn.GetDocattrib_MT(JtsCon, JtsAddress, PortId, cabinetName, SiteId, VolumeId, DocIndex,
					UserIndex, oSiteName, oVolBlockId, oRemotePortId, oRemoteSiteId, DocHeader, VolBlockHeader,
					oVolBlockPath, oRemoteSiteAdd, Version, DiskId, oDocOnRemoteSite, oDocOffset, oSQLStat, oDocSize,
					OldVolumeId);
			return 1;
		} catch (JPISException e) {
			int Stat = e.m_nError;
			return Stat;
		}
	}

	/**
	 * Takes the same location holders that JPISGetDocattrib_MT also takes, and streams into Buf.
	 */
	public int JPISGetDocInFile_MT(short VolumeId, OutputStream Buf, JPDBInteger oVolBlockId, JPDBShort oRemotePortId,
			JPDBShort oRemoteSiteId, JPDBString oVolBlockPath, JPDBString oRemoteSiteAdd, JPDBString Version,
			JPDBShort DiskId, JPDBInteger oDocOffset, JPDBShort DocHeader, JPDBInteger oDocSize, JPDBShort OldVolumeId,
			int DocIndex) {
		int Stat = 0;
		Init();
		try {
			CPISDocumentTxn.GetDocInFile_MT(VolumeId, Buf, oVolBlockId, oRemotePortId, oRemoteSiteId, oVolBlockPath,
					oRemoteSiteAdd, Version, DiskId, oDocOffset, DocHeader, oDocSize, OldVolumeId, DocIndex);
			return 1;
		} catch (JPISException e) {
			Stat = e.m_nError;
			return Stat;
		}
	}

	/**
	 * Stream variant of the _MT reader above, writing to Buf instead of a file name.
	 */
	public int JPISGetDocInFile_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName,
			short SiteId, short VolumeId, int DocIndex, String UserIndex, OutputStream Buf, JPDBString oSiteName) {
		Init();
		try {
			CPISDocumentTxn.GetDocInFile_MT(JtsCon, JtsAddress, PortId, cabinetName, SiteId, VolumeId, DocIndex,
					UserIndex, Buf, oSiteName);
			return 1;
		} catch (JPISException e) {
			int Stat = e.m_nError;
			return Stat;
		}
	}

	/**
	 * Fetches PageNumber into Buf through the caller's connection.
	 */
	public int JPISGetPage_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short SiteId,
			short VolumeId, int DocIndex, String UserIndex, int PageNumber, ByteArrayOutputStream Buf) {

		Init();
		try {
			CPISDocumentTxn.GetPage_MT(JtsCon, JtsAddress, PortId, cabinetName, SiteId, VolumeId, DocIndex, UserIndex,
					PageNumber, Buf);
			return 1;
		} catch (JPISException e) {
			int Stat = e.m_nError;
			return Stat;
		}

	}

	/**
	 * Page reader that takes location holders rather than a connection.
	 */
	public int JPISGetPage_MT(short VolumeId, int DocIndex, int PageNumber, ByteArrayOutputStream Buf,
			JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset, JPDBInteger oDocSize,
			JPDBShort oRemoteSiteId, JPDBString oRemoteSiteAdd, JPDBShort oRemotePortId, JPDBString Version,
			JPDBShort DocHeader, JPDBShort DiskId, JPDBShort OldVolumeId) {
		Init();
		try {
			CPISDocumentTxn.GetPage_MT(VolumeId, DocIndex, PageNumber, Buf, oVolBlockId, oVolBlockPath, oDocOffset,
					oDocSize, oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, Version, DocHeader, DiskId, OldVolumeId);
			return 1;
		} catch (JPISException e) {
			int Stat = e.m_nError;
			return Stat;
		}

	}

	/**
	 * Creates a volume over the caller's connection; NewVolumeId goes to the delegate.
	 */
	public int JPISCreateVolume_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName,
			short HomeSite, String VolumeName, short VolBlockSize, String VolBlockPath, char RepType,
			JPDBShort NewVolumeId) {
		Init();
		try {
			CPISVolumeTxn.CreateVolume_MT(JtsCon, JtsAddress, PortId, cabinetName, HomeSite, VolumeName, VolBlockSize,
					VolBlockPath, RepType, NewVolumeId);
			return 1;
		} catch (JPISException e) {
			int Stat = e.m_nError;
			return Stat;
		}

	}

	/**
	 * Deletes through the caller's connection and address.
	 */
	public int JPISDeleteDoc_MT(JtsConnection JtsCon, String JtsAddress, short JtsPortId, String cabinetName,
			JPISIsIndex IsIndex) {
		Init();
		try {
			CPISDocumentTxn.DeleteDoc_MT(JtsCon, JtsAddress, JtsPortId, cabinetName, IsIndex);
			return 1;
		} catch (JPISException e) {
			int Stat = e.m_nError;
			return Stat;
		}
	}

	/**
	 * Salvages through the caller's connection and address.
	 */
	public int JPISSalvageDoc_MT(JtsConnection JtsCon, String JtsAddress, short JtsPortId, String cabinetName,
			JPISIsIndex IsIndex) {
		Init();
		try {
			CPISDocumentTxn.SalvageDoc_MT(JtsCon, JtsAddress, JtsPortId, cabinetName, IsIndex);
			return 1;
		} catch (JPISException e) {
			int Stat = e.m_nError;
			return Stat;
		}
	}

	/**
	 * Replicates one block, VolBlockId, to RepSite; codes as in JPISRegisterSite.
	 */
	public int JPISReplicateVolumeBlock(String cabinetName, short VolumeId, short RepSite, int VolBlockId) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISVolumeTxn.ReplicateVolumeBlock(cabinetName, VolumeId, RepSite, VolBlockId);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	}

	/**
	 * Codes as in JPISRegisterSite.
	 */
	public int JPISGetVolumeBlocksListForReplication(String cabinetName, short VolumeId, short SiteId,
			JPDBInteger NoOfBlocks, java.util.Vector VolBlocksList) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISReportTxn.GetVolumeBlocksListForReplication(cabinetName, VolumeId, SiteId, NoOfBlocks, VolBlocksList);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	}

	/**
	 * Returns the Omni_Config_Location path obtained from the config locator through reflection.
	 * It returns an empty string when the class or a method cannot be found, a call fails, or the
	 * status check does not pass; failures go to the error log.
	 */
	public static String readLog4j() {

		Object[] input_Param_Values = new Object[1];
		Class[] input_Param_Type = new Class[1];
		String confLocation = null;
		
		try {
			Class configLocator = Class.forName("com.newgen.omni.jts.srvr.OmniConfigLocator");
			Method getInstance = configLocator.getMethod("getInstance");
			Object configInstance = getInstance.invoke(null);

			if (configInstance != null) {
				Method loadProperty = configLocator.getDeclaredMethod("loadProperty");
				loadProperty.invoke(configInstance);
				Method getStatus = configLocator.getDeclaredMethod("getStatus");
				String loadStatus = getStatus.invoke(configInstance).toString();
				if (loadStatus == "true") {
					input_Param_Type[0] = Class.forName("java.lang.String");
					Method getLocation = configLocator.getDeclaredMethod("getLocation", input_Param_Type);
					input_Param_Values[0] = "Omni_Config_Location";
					confLocation = getLocation.invoke(configInstance, input_Param_Values).toString();
					getLocation = null;
				}
				loadProperty = null;
				getStatus = null;
			}
			configInstance = null;
			getInstance = null;
			input_Param_Values[0] = null;
		} catch (ClassNotFoundException e) {
			writeErrorLog("", "", e);
		} catch (Exception e) {
			writeErrorLog("", "", e);
		}

		// Callers get an empty string rather than null when no location was found.
		if (confLocation == null) {
			confLocation = "";
		}
		return confLocation;
	}

	/**
	 * Same lookup, but gated by getStatusOmniLogsLocator and reading the location key named by
	 * logLocation.
	 */
	public static String readLog4j(String logLocation) {

		Object[] input_Param_Values = new Object[1];
		Class[] input_Param_Type = new Class[1];
		String confLocation = null;
		
		try {
			Class configLocator = Class.forName("com.newgen.omni.jts.srvr.OmniConfigLocator");
			Method getInstance = configLocator.getMethod("getInstance");
			Object configInstance = getInstance.invoke(null);

			if (configInstance != null) {
				Method loadProperty = configLocator.getDeclaredMethod("loadProperty");
				loadProperty.invoke(configInstance);
				Method getStatus = configLocator.getDeclaredMethod("getStatusOmniLogsLocator");
				String loadStatus = getStatus.invoke(configInstance).toString();
				if (loadStatus == "true") {
					input_Param_Type[0] = Class.forName("java.lang.String");
					Method getLocation = configLocator.getDeclaredMethod("getLocation", input_Param_Type);
					input_Param_Values[0] = logLocation;
					confLocation = getLocation.invoke(configInstance, input_Param_Values).toString();
					getLocation = null;
				}
				loadProperty = null;
				getStatus = null;
			}
			configInstance = null;
			getInstance = null;
			input_Param_Values[0] = null;
		} catch (ClassNotFoundException e) {
			writeErrorLog("", "", e);
		} catch (Exception e) {
			writeErrorLog("", "", e);
		}

		if (confLocation == null) {
			confLocation = "";
		}
		return confLocation;
	}

	/**
	 * Fills VolumeIdInfo from the first sheet of a workbook, and does nothing when the map is
	 * already non-empty. The default file in the working directory is replaced by
	 * VolumeIDMapping.xlsx in the config folder when the locator's status check passes. A missing
	 * file leaves the map empty, so the next call tries again.
	 */
	public static void readVolumeIdFromFile() {
		if (VolumeIdInfo.isEmpty()) {
			try {
				File IniFileObj = new File("VolumeIDMapping.xls");

				Object[] input_Param_Values = new Object[1];
				Class[] input_Param_Type = new Class[1];
				try {
					Class configLocator = Class.forName("com.newgen.omni.jts.srvr.OmniConfigLocator");
					Method getInstance = configLocator.getMethod("getInstance");
					Object configInstance = getInstance.invoke(null);

					if (configInstance != null) {
						Method loadProperty = configLocator.getDeclaredMethod("loadProperty");
						loadProperty.invoke(configInstance);
						Method getStatus = configLocator.getDeclaredMethod("getStatus");
						String loadStatus = getStatus.invoke(configInstance).toString();
						if (loadStatus == "true") {
							input_Param_Type[0] = Class.forName("java.lang.String");
							Method getLocation = configLocator.getDeclaredMethod("getLocation", input_Param_Type);
							input_Param_Values[0] = "Omni_Config_Location";
							String confLocation = getLocation.invoke(configInstance, input_Param_Values).toString();
							IniFileObj = new File(confLocation + File.separator + "VolumeIDMapping.xlsx");
							getLocation = null;
						}
						loadProperty = null;
						getStatus = null;
					}
					configInstance = null;
					getInstance = null;
					input_Param_Values[0] = null;
				} catch (ClassNotFoundException e) {
					writeErrorLog("", "", e);
				}
				if (IniFileObj.exists()) {
					FileInputStream fis = null;
					try {

						fis = new FileInputStream(IniFileObj);

						// Finds the workbook instance for XLSX file
						XSSFWorkbook workbook = new XSSFWorkbook(fis);

						// Return first sheet from the XLSX workbook
						XSSFSheet sheet = workbook.getSheetAt(0);

						// Go through all the rows in current sheet
						for (Row row : sheet) {
							// Rows without column 0 or column 3 are skipped, and a repeated key
							// takes the later row's value. getStringCellValue needs text cells; a
							// numeric cell throws, the outer catch logs it, and the rows already
							// added stay.
							if (row.getCell(0) != null && row.getCell(3) != null) {
								VolumeIdInfo.put(row.getCell(0).getStringCellValue().trim(), row.getCell(3).getStringCellValue());
							}
						}
						workbook.close();
						fis.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				CImageServer.writeErrorLog("", "Exception in reading VolumeIDMapping.xls", e);
			}
		}
	}

	/**
	 * Reads IS.ini into the static settings and returns the current value for Tag: LogPath,
	 * Encoding, SMSTimeOut, SMSReadInterval, SMSRetryCount or SMSGenerateLog, and an empty string
	 * for any other tag. The file comes from the config folder when the locator's status check
	 * passes, else from the working directory. Each call re-reads the file; flags that only a
	 * value of true changes stay set when a later read omits their tag.
	 */
	public static String readIni(String Tag) {

		String LogPath = "";
		try {
			Object[] input_Param_Values = new Object[1];
			Class[] input_Param_Type = new Class[1];
			File IniFileObj = new File("IS.ini");

			try {
				Class configLocator = Class.forName("com.newgen.omni.jts.srvr.OmniConfigLocator");
				Method getInstance = configLocator.getMethod("getInstance");
				Object configInstance = getInstance.invoke(null);

				if (configInstance != null) {
					Method loadProperty = configLocator.getDeclaredMethod("loadProperty");
					loadProperty.invoke(configInstance);
					Method getStatus = configLocator.getDeclaredMethod("getStatus");
					String loadStatus = getStatus.invoke(configInstance).toString();
					if (loadStatus == "true") {
						input_Param_Type[0] = Class.forName("java.lang.String");
						Method getLocation = configLocator.getDeclaredMethod("getLocation", input_Param_Type);
						input_Param_Values[0] = "Omni_Config_Location";
						String confLocation = getLocation.invoke(configInstance, input_Param_Values).toString();
						IniFileObj = new File(confLocation+File.separator+"IS.ini");
						getLocation = null;
						// Writes the resolved config folder to the debug log.
						writeImageServerDebugLog(JPISCabinetName.getCabinetName(), "confLocation : " +confLocation);
					}
					loadProperty = null;
					getStatus = null;
				}
				configInstance = null;
				getInstance = null;
				input_Param_Values[0] = null;
			} catch (ClassNotFoundException e) {
				writeErrorLog("", "", e);
			}

			// A missing file reports a length of 0; the exists test below skips it anyway.
			long IniLength = IniFileObj.length();
			FileReader IniFileReader = null;
			if (IniFileObj.exists()) {

				IniFileReader = new FileReader(IniFileObj);

				// An empty file skips all parsing, so no setting changes, but ISProviderURL and
				// the return value below are still computed.
				if (IniLength == 0) {
				} else {

					char[] IniChars = new char[(int) IniLength];
					IniFileReader.read(IniChars, 0, (int) IniLength);
					IniFileReader.close();
					String IniFile = new String(IniChars);

					XMLParser OutXML = new XMLParser(IniFile, true);
					LogPath = OutXML.getValueOf("LogPath", true);
					if (LogPath != "") {
						RepLog = LogPath;
					}
					String TmpEncoding = OutXML.getValueOf("Encoding", true);
					// An absent Encoding tag keeps the current charset name.
					if (!TmpEncoding.equalsIgnoreCase("")) {
						ISEncoding = TmpEncoding;
					}

					String TmpStrSMSTimeOut = OutXML.getValueOf("SMSTimeOut", true);
					// Worked case: "abc" fails to parse, is logged and leaves 60000; "-5" parses
					// but fails the >= 0 test and is ignored; "0" is accepted.
					int TmpSMSTimeOut = SMSTimeOut;
					try {
						TmpSMSTimeOut = Integer.parseInt(TmpStrSMSTimeOut);
					} catch (Exception e) {
						writeErrorLog("", "", e);
					}
					if (TmpSMSTimeOut >= 0) {
						SMSTimeOut = TmpSMSTimeOut;
					}

					// Same parse-or-keep rule as SMSTimeOut, for the read interval.
					String TmpStrSMSSleepTime = OutXML.getValueOf("SMSReadInterval", true);
					int TmpSMSSleepTime = SMS_READ_SLEEP_TIME;
					try {
						TmpSMSSleepTime = Integer.parseInt(TmpStrSMSSleepTime);
					} catch (Exception e) {
						writeErrorLog("", "", e);
					}
					if (TmpSMSSleepTime >= 0) {
						SMS_READ_SLEEP_TIME = TmpSMSSleepTime;
					}

					String TmpStrSMSRetryCount = OutXML.getValueOf("SMSRetryCount", true);
					int TmpSMSRetryCount = SMS_NO_OF_RETRYS;
					try {
						TmpSMSRetryCount = Integer.parseInt(TmpStrSMSRetryCount);
					} catch (Exception e) {
						writeErrorLog("", "", e);
					}
					if (TmpSMSRetryCount >= 0) {
						SMS_NO_OF_RETRYS = TmpSMSRetryCount;
					}

					String TmpStrSMSGenLog = OutXML.getValueOf("SMSGenerateLog", true);
					// Any value other than false, including an absent tag, leaves the flag
					// unchanged.
					if (TmpStrSMSGenLog.equalsIgnoreCase("false")) {
						SMS_GENERATE_LOG = false;
					}
					
					// IsJNDI stays true unless changed elsewhere
					try {
						String TmpIsJNDI = OutXML.getValueOf("IsJNDI", true);
						if (TmpIsJNDI.equalsIgnoreCase("true")) {
							IsJNDI = true;
						}
					} catch (Exception e) {
						IsJNDI = true;
					}
					
					//HomeFolder is the folder containing IS.ini, or the working directory
					HomeFolder = IniFileObj.getParent();
					// getParent is null when IniFileObj is the bare "IS.ini" of the working
					// directory, hence the user.dir fallback.
					if(HomeFolder == null) {
						HomeFolder = System.getProperty("user.dir");
					}
					
					//Read proxy and S3 settings if present in IS.ini 
					
					try{
						ProxyHost = OutXML.getValueOf("ProxyHost",true);
					}catch (Exception e) {
						ProxyHost = "";
					}
					try{
						// An empty ProxyPort keeps the current port; a non-numeric one resets it
						// to -1.
						String strTempPort = OutXML.getValueOf("ProxyPort",true);
						if(strTempPort != ""){
							ProxyPort = Integer.parseInt(strTempPort);
						}
					}catch (Exception e) {
						ProxyPort = -1;
					}
					try{
						
						ProxyUserName = OutXML.getValueOf("ProxyUserName",true);;
					}catch (Exception e) {
						ProxyUserName = "";
					}
					try{
						// The stored value is decrypted; a failure in reading or decrypting leaves
						// the password empty, which disables the proxy in JPISPutAS3Object.
						proxySecretWord =OutXML.getValueOf("ProxyPassword",true);
						proxySecretWord = DataEncryption.decrypt(proxySecretWord);
					}catch (Exception e) {
						proxySecretWord ="";
					}
					try{
						// An empty region makes JPISPutAS3Object use the constructors that take no
						// region.
						region = OutXML.getValueOf("region",true);
					}catch (Exception e) {
						region = "";
					}
					try{
						String strTempCache = OutXML.getValueOf("enableRoleBasedAccess",true);
						if(strTempCache.equalsIgnoreCase("true")){
							enableRoleBasedAccess = true;
						}
					}catch (Exception e) {
						enableRoleBasedAccess = false;
					}
					try{
						// AddCache and PageCache only switch caching on; an exception while
						// reading switches it off.
						String strTempCache = OutXML.getValueOf("AddCache",true);
						if(strTempCache.equalsIgnoreCase("true")){
							cacheAddDocs = true;
						}
					}catch (Exception e) {
						cacheAddDocs = false;
					}
					try{
						String strTempCache = OutXML.getValueOf("PageCache",true);
						if(strTempCache.equalsIgnoreCase("true")){
							cachePageDocs = true;
						}
					}catch (Exception e) {
						cachePageDocs = false;
					}
					try{
						S3DelayInterval = OutXML.getValueOf("S3DelayInterval",true);
					}catch (Exception e) {
						S3DelayInterval = "";
					}
					
					try{
						String strTempCache = OutXML.getValueOf("CacheDir",true);
						// An empty CacheDir tag means the "CacheDocs" folder.
						if(strTempCache.equalsIgnoreCase("")){
							strTempCache = "CacheDocs";
						}
						
						// Example: CacheProp "/data/" with "CacheDocs" gives "/data/CacheDocs"; a
						// name such as "../x" normalizes to "/x".
						Path cannPropPath = Paths.get(CacheProp + strTempCache);
					    Path normalizedPath = cannPropPath.normalize();
						
						// With an empty input, resolveFilePathTravel returns the normalized
						// absolute path itself; if it returned null, new File would throw and the
						// catch below would use CacheProp plus "CacheDocs".
						CacheDir = new File(CImageServer.resolveFilePathTravel(normalizedPath.toFile().getAbsolutePath(),""));
						// mkdirs creates any missing parents and leaves an existing folder alone.
						CacheDir.mkdirs();
					}catch (Exception e) {
						String strTempCache = "CacheDocs";
						CacheDir = new File(CacheProp+strTempCache);
						CacheDir.mkdirs();
					}
					try{
																					
						String IsMultiPartUpload = OutXML.getValueOf("ISMULTIPLEPARTUPLOAD",false);
						if(IsMultiPartUpload.equalsIgnoreCase("true")){
							IsMultiplePartUpload = true;
						}						
					}catch (Exception e) {
						IsMultiplePartUpload = false;
					}
					
					try{
						
						// "0" or an unparseable value gives 5; any other integer, a negative one
						// included, is kept.
						Integer NoOfMultiThreads = Integer.parseInt(OutXML.getValueOf("NOOFMULTIPLEPARTTHREADS","5"));
						NoOfMultiplePartThreads = NoOfMultiThreads;
						if(NoOfMultiThreads==null || NoOfMultiThreads==0)
							NoOfMultiplePartThreads=5;

					}catch (Exception e) {
						NoOfMultiplePartThreads=5;
					}
					
					
					try{
						// Same fallback to 5 for the chunk count.
						Integer SizeOfMultiUploadChunks = Integer.parseInt(OutXML.getValueOf("SIZEOFMULTIPLEPARTUPLOADCHUNKS","5"));
						SizeOfMultiplePartUploadChunks = SizeOfMultiUploadChunks;
						if(SizeOfMultiUploadChunks==null || SizeOfMultiUploadChunks==0)
							SizeOfMultiplePartUploadChunks=5;
					}catch (Exception e) {
						SizeOfMultiplePartUploadChunks=5;
					}
					// ConfigDetails gets the chunk count only after the fallback has been applied.
					ConfigDetails.NumberOfMultiplePartUploadChunks = CImageServer.SizeOfMultiplePartUploadChunks;

					try{

						Integer SizeOfMultiPartDocument = Integer.parseInt(OutXML.getValueOf("SIZEOFMULTIPLEPARTDOCUMENT","10"));
						// The tag is in megabytes: "10" gives 10 * 1024 * 1024 = 10485760 bytes.
						// The product uses int arithmetic, so values of 2048 or more wrap past
						// Integer.MAX_VALUE.
						SizeOfMultiplePartDocument = SizeOfMultiPartDocument  * 1024 * 1024;
						if(SizeOfMultiPartDocument==null || SizeOfMultiPartDocument==0)
							SizeOfMultiplePartDocument=10*1024*1024;
					}catch (Exception e) {
						SizeOfMultiplePartDocument=10*1024*1024;
					}
					ConfigDetails.SizeOfMultiplePartDocument = CImageServer.SizeOfMultiplePartDocument;
					
					try {
						// Also megabytes, but computed as long: the default "1600" gives
						// 1677721600 bytes, the same as MaximumFileSizePermissible, and "0" or an
						// unparseable value falls back to that figure.
						Long MaximumFileSizeDocument = Long.parseLong(OutXML.getValueOf("MAXIMUMFILESIZE","1600"));
						MaximumFileSize = MaximumFileSizeDocument * 1024 * 1024;
						if (MaximumFileSizeDocument == null || MaximumFileSizeDocument == 0) {
							MaximumFileSize = (long) MaximumFileSizePermissible;
						}
					} catch (Exception e) {
						MaximumFileSize = (long) MaximumFileSizePermissible;
					}
					
					try {
						// An unparseable value falls back to 120.
						int finalAddDocUrlExpiryTime = Integer.parseInt(OutXML.getValueOf("AddDocUrlExpiryTime", "120"));
						AddDocUrlExpiryTime = finalAddDocUrlExpiryTime;
					} catch (Exception e) {
						AddDocUrlExpiryTime = 120;
					}
					
					// These JNDI parts are stored as read; ISProviderURL is composed from them
					// after the try block.
					String TmpIIOPURL = OutXML.getValueOf("ProviderUrl", true);
					ISIIOPURL = TmpIIOPURL;
					String TmpJndiServerName = OutXML.getValueOf("jndiServerName", true);
					ISJndiServerName = TmpJndiServerName;
					String TmpJndiServerPort = OutXML.getValueOf("jndiServerPort", true);
					ISJndiServerPort = TmpJndiServerPort;
					String TmpJndiContextFactory = OutXML.getValueOf("JndiContextFactory", true);
					ISJndiContextFactory = TmpJndiContextFactory;
					String TmpLookupBean = OutXML.getValueOf("LookupBean", true);
					ISLookupBean = TmpLookupBean;
					ISUrlPackagePrefix = OutXML.getValueOf("UrlPackagePrefix", true);

					ISPartitionName = OutXML.getValueOf("PartitionName", true);
					// With no PartitionName tag, the partition comes from a system property, with
					// "DefaultPartition" as its default, and is passed through encodeForLDAP.
					if(ISPartitionName.equals("")){
					ISPartitionName = System.getProperty("jboss.partition.name", "DefaultPartition");
					ISPartitionName = encodeForLDAP(ISPartitionName);
					}
					
					//EJB lookup settings
					ISendPointURL  = OutXML.getValueOf("endPointURL", true);
					ISClientLocalLookUpName = OutXML.getValueOf("ClientLocalLookUpName", true);
					ISClientRemoteLookUpName = OutXML.getValueOf("ClientRemoteLookUpName", true);
					ISServerType = OutXML.getValueOf("ServerType", true);
					ISLookUpType = OutXML.getValueOf("LookUpType", true);
					ISxmlParamName = OutXML.getValueOf("xmlParamName", true);
					ISheaderKey = OutXML.getValueOf("HeaderKey", true);
					ISheaderValue = OutXML.getValueOf("HeaderValue", true);
					String tempcontextSuffix = OutXML.getValueOf("ContextSuffix", true);
					IScontextSuffix = tempcontextSuffix;
					sWildFlyUserName  = OutXML.getValueOf("WildFlyUserName", true);
					sWildFlyUserPwd  = OutXML.getValueOf("WildFlyPassword", true);
					//EJB lookup settings end
					
					String ISPackISDumpEnabled = OutXML.getValueOf("ISDumpEnabled", true);
				    // Only a value of true changes the flag.
				    if (ISPackISDumpEnabled.equalsIgnoreCase("true")) {
				    	ISDumpEnabled=true;
					}
				    
					/* Reads multiple server info from IS.ini */
					StringBuilder tmpStr = null;
					String tempSrvrInfo = null;
					// J2eeServersList holds ServerInfo entries. For each entry with IsJNDI true, a
					// client service handler is looked up and cached in AppServers under its
					// jndiServerName, and the first entry for a name wins. A failed lookup is
					// logged and only that entry is skipped.
					tempSrvrInfo = new StringBuilder(OutXML.getValueOf("J2eeServersList", true)).toString();
					// Each ServerInfo element is taken in turn with getNextValueOf, and empty ones
					// are skipped.
					XMLParser tmpSrvrs = new XMLParser(tempSrvrInfo);
					int n = tmpSrvrs.getNoOfFields("ServerInfo");
					for (int i = 0; i < n; i++) {
						tempSrvrInfo = tmpSrvrs.getNextValueOf("ServerInfo");
						if(!tempSrvrInfo.equalsIgnoreCase("")){
						XMLParser tmpSrvr = new XMLParser(tempSrvrInfo, true);
						String tmp_IsJNDI = tmpSrvr.getValueOf("IsJNDI", true);
						if (tmp_IsJNDI.trim().equalsIgnoreCase("true")) {
							String tmp_ProviderUrl = tmpSrvr.getValueOf("ProviderUrl", true);
							String tmp_jndiServerName = tmpSrvr.getValueOf("jndiServerName", true);
							String tmp_jndiServerPort = tmpSrvr.getValueOf("jndiServerPort", true);
							String tmp_JndiContextFactory = tmpSrvr.getValueOf("JndiContextFactory", true);
							String tmp_LookupBean = tmpSrvr.getValueOf("LookupBean", true);
							NGOClientServiceHandler tmp_obj = null;
							/** Server Name will be the key value **/
							String key = tmp_jndiServerName;
							try {
								Properties env = new Properties();
								env.put(Context.INITIAL_CONTEXT_FACTORY, tmp_JndiContextFactory);
								// Provider URL example: ProviderUrl P, server H and port 1099 give
								// "PH:1099".
								env.put(Context.PROVIDER_URL, tmp_ProviderUrl + tmp_jndiServerName + ":"
										+ tmp_jndiServerPort);
								Context ctx = new InitialContext(env);
								// The result of this lookup is discarded, but a NamingException
								// from it still makes the entry be logged and skipped.
								ctx.lookup(tmp_LookupBean);
								// For the server type checked here, a no-argument InitialContext
								// replaces ctx, so the handler lookup below uses the default
								// environment.
								if (ISServerType != null && !ISServerType.trim().isEmpty()
										&& ISServerType.equalsIgnoreCase("LIBERTY")) {
									ctx = new InitialContext();
								}
								String slookuptype = ISLookUpType;
								// With no endpoint URL, LookUpType Remote uses
								// ClientRemoteLookUpName and any other type uses
								// ClientLocalLookUpName, each only when it is not blank.
								if ((ISendPointURL == null || ISendPointURL.equals(""))
										&& (slookuptype.equalsIgnoreCase("Remote") && ISClientRemoteLookUpName != null && !ISClientRemoteLookUpName
												.trim().isEmpty())) {
									tmp_obj = (NGOClientServiceHandler) ctx.lookup(ISClientRemoteLookUpName);

								} else if ((ISendPointURL == null || ISendPointURL.equals(""))
										&& (!slookuptype.equalsIgnoreCase("Remote") && ISClientLocalLookUpName != null && !ISClientLocalLookUpName
												.trim().isEmpty())) {
									tmp_obj = (NGOClientServiceHandler) ctx.lookup(ISClientLocalLookUpName);

								} else {
									// This branch is taken when an endpoint URL is set, or when no
									// lookup name matches the lookup type. It is logged below and
									// the entry is skipped.
									throw new JTSException(-1000,
											"Unable to lookup ClientServiceHandler. Please check your config.");
								}

							} catch (NamingException e) {
								writeErrorLog("", "", e);
								continue;
							} catch (Exception e) {
								writeErrorLog("", "", e);
								continue;
							} catch (Error e) {
								// Errors are caught too, so one bad server entry does not stop the
								// rest of IS.ini from loading.
								writeErrorLog("", "", e);
								continue;
							}

							// A name already stored, from this call or an earlier readIni, keeps
							// its first handler.
							if (!AppServers.containsKey(key)) {
								AppServers.put(key, tmp_obj);
								tmp_obj = null;
							}
						}
					  }
					}
					String TmpISPACKTIMELOG = OutXML.getValueOf("ISPACKTIMELOG", true);
					if (TmpISPACKTIMELOG.equalsIgnoreCase("true")) {
						ISPACKTIMELOG = true;
					}
					
					String TmpIsDebugLogEnabled = OutXML.getValueOf("IsDebugLogEnabled", true);
					if (TmpIsDebugLogEnabled.equalsIgnoreCase("true")) {
						IsDebugLogEnabled = true;
					}
					
					String tempInvokeODImageMicroservice = OutXML.getValueOf("InvokeODImageMicroservice", true);
					if (tempInvokeODImageMicroservice.equalsIgnoreCase("true")) {
						InvokeODImageMicroservice = true;
					}	
					String tempISODMicroServiceLogEnabled = OutXML.getValueOf("IsODImageMicroServiceLogEnabled", true);
					if (tempISODMicroServiceLogEnabled.equalsIgnoreCase("true")) {
						IsODImageMicroServiceLogEnabled = true;
					}
					ODImageMicroServiceURL = OutXML.getValueOf("ODImageMicroServiceURL", true);
					
					// Only a value of true changes ISCLUSTER; the same holds for CHECKSUM below.
					String TmpISCLUSTER = OutXML.getValueOf("ISCLUSTER", true);
					if (TmpISCLUSTER.equalsIgnoreCase("true")) {
						ISCLUSTER = true;
					}

					String TmpISCheckSum = OutXML.getValueOf("CHECKSUM", true);
					if (TmpISCheckSum.equalsIgnoreCase("true")) {
						ISCheckSum = true;
					}

					// Each Cabinet element with IsJNDI true becomes a Properties under plain keys
					// such as PROVIDER_URL, not the javax.naming constants used above; no lookup
					// is made for these entries.
					String StrCabName = OutXML.getValueOf("Cabinets", true);
					XMLParser OutXML1 = new XMLParser(StrCabName);
					for (int noOfFields = OutXML1.getNoOfFields("Cabinet"); noOfFields > 0; noOfFields--) {
						String CabinetStrTmp = new String();
						CabinetStrTmp = OutXML1.getNextValueOf("Cabinet");
						XMLParser CabinetXML = new XMLParser(CabinetStrTmp, true);
						String CabName = CabinetXML.getValueOf("CabinetName", true);
						String temp_IsJNDI = CabinetXML.getValueOf("IsJNDI", true);
						if (temp_IsJNDI.trim().equalsIgnoreCase("true")) {
							String temp_ProviderUrl = CabinetXML.getValueOf("ProviderUrl", true);
							String temp_jndiServerName = CabinetXML.getValueOf("jndiServerName", true);
							String temp_jndiServerPort = CabinetXML.getValueOf("jndiServerPort", true);
							String temp_JndiContextFactory = CabinetXML.getValueOf("JndiContextFactory", true);
							String temp_LookupBean = CabinetXML.getValueOf("LookupBean", true);
							String temp_UrlPackage = CabinetXML.getValueOf("UrlPackagePrefix", true);
							String temp_Partition = CabinetXML.getValueOf("PartitionName", true);
							Properties env = new Properties();
							env.put("INITIAL_CONTEXT_FACTORY", temp_JndiContextFactory);
							// Composed the same way as a server list provider URL.
							env.put("PROVIDER_URL", temp_ProviderUrl + temp_jndiServerName + ":" + temp_jndiServerPort);
							env.put("LOOKUP_BEAN", temp_LookupBean);
							env.put("URLPACKAGE_PREFIX", temp_UrlPackage);
							env.put("PARTITION_NAME", temp_Partition);

							if (!CabAppServer.containsKey(CabName)) {
								CabAppServer.put(CabName, env);
							}
						}
					}// end for
					// ISReadIni turns true once any cabinet is stored, and is never reset here.
					if (!CabAppServer.isEmpty()) {
						ISReadIni = true;
					}
				}
			}// end if
		}// end try
		catch (Exception e) {
			// A failure partway through keeps the settings already assigned, and the code below
			// still runs.
			CImageServer.writeErrorLog("", "Exception in reading IS.ini", e);
		}
	
		if (IsJNDI) {
			// Worked case: ISIIOPURL P, server H, port 1099 and ContextSuffix S give "PH:1099/S";
			// with a null or empty suffix the result is "PH:1099". If any of the three parts is
			// empty, ISProviderURL keeps its earlier value.
			if (!ISIIOPURL.equals("") && !ISJndiServerName.equals("") && !ISJndiServerPort.equals("")) {
				ISProviderURL = ISIIOPURL + ISJndiServerName + ":" + ISJndiServerPort + ((IScontextSuffix != null && !IScontextSuffix.equals("")) ? "/" + IScontextSuffix : "");
			}
		}
		// Writes the settings summary on the first call only.
		if (GenerateISIniLog) {
			Date dd = new Date();
			CPISGeneral.ErrorLog(6, 0, "Panorama Image Server", "Image Server Initialized on " + dd
					+ " Replication Log File:" + RepLog + ":" + " Image Server Encoding :" + ISEncoding + ":"
					+ " SMS TimeOut :" + SMSTimeOut + ":" + " SMS Read Interval :" + SMS_READ_SLEEP_TIME + ":"
					+ " SMS Retry Count :" + SMS_NO_OF_RETRYS + ":" + " SMS Generate Log Flag :" + SMS_GENERATE_LOG
					+ ":" + " JNDI Lookup Enabled : " + IsJNDI + ":" 
					+ " ISLookupBean : " + ISLookupBean + ":" + " Provider URL :" + ISIIOPURL
					+ ":" + " JNDI Server Name :" + ISJndiServerName + ":" + " JNDI Server Port :" + ISJndiServerPort
					+ ":" + " Image Server JNDI ContextFactory :" + ISJndiContextFactory+":"+ " ISPACKTIMELOG : "
					+ ISPACKTIMELOG + ":" + " HomeFolder : " + HomeFolder + ":"+" ProxyHost : " + ProxyHost +":" +" ProxyPort : " +ProxyPort + ":"+
					" ProxyUserName : " +ProxyUserName+":" + " cacheAddDocs : " + cacheAddDocs + ":" + " cachePageDocs : " + cachePageDocs + ":" + 
					" CacheDir : " + CacheDir + " : ISCLUSTER : " + ISCLUSTER + " : ISCheckSum : " + ISCheckSum + " : ISReadIni : " + ISReadIni + " : InvokeODImageMicroservice : " + InvokeODImageMicroservice 
					+ " : ODImageMicroServiceURL : "+ ODImageMicroServiceURL + " : IsODImageMicroServiceLogEnabled : "+IsODImageMicroServiceLogEnabled);
			GenerateISIniLog = false;
		}
		// Tag is compared without regard to case; numbers and the flag come back as text, such as
		// "60000" or "true".
		if (Tag.equalsIgnoreCase("LogPath"))
			return RepLog;
		else if (Tag.equalsIgnoreCase("Encoding")) {
			return ISEncoding;
		} else if (Tag.equalsIgnoreCase("SMSTimeOut")) {
			return "" + SMSTimeOut;
		} else if (Tag.equalsIgnoreCase("SMSReadInterval")) {
			return "" + SMS_READ_SLEEP_TIME;
		} else if (Tag.equalsIgnoreCase("SMSRetryCount")) {
			return "" + SMS_NO_OF_RETRYS;
		} else if (Tag.equalsIgnoreCase("SMSGenerateLog")) {
			return "" + SMS_GENERATE_LOG;
		}

		else
			return "";
	}

	/**
	 * Returns a site's SMS parameter for a cabinet. SMSIp and SMSPort are served from the SMSInfo
	 * cache when present. Otherwise, IS.ini is read from the config location, or else the working
	 * directory, upper-cased, and the cache is rebuilt.
	 */
	public static String readIniForSMS(String Parameter, int siteId, String CabinetName) {

		String ReturnParam = "";

		Hashtable SMSSiteInfoMap = null;
		SMSSiteInfo SiteInfo = null;

		// Only SMSIp and SMSPort are served from the cache; any other parameter, or a missing
		// cabinet or site, falls through to a full re-read.
		if ((SMSSiteInfoMap = (Hashtable) SMSInfo.get(CabinetName)) != null) {
			if ((SiteInfo = (SMSSiteInfo) SMSSiteInfoMap.get("" + siteId)) != null) {
				if (Parameter.equalsIgnoreCase("SMSIp")) {
					return SiteInfo.SMSIPAddress;
				} else if (Parameter.equalsIgnoreCase("SMSPort")) {
					return "" + SiteInfo.Port;
				}
			}
		}
		// The whole cache is dropped, not just this cabinet's entry, so other cabinets are re-read
		// on their next request.
		SMSInfo = new Hashtable();

		try {
			// PropPath comes from the static initializer rather than a new locator lookup.
			File IniFileObj = new File(PropPath + "IS.ini");
			if (!IniFileObj.exists()) {
				IniFileObj = new File("IS.ini");
			}

			long IniLength = IniFileObj.length();
			FileReader IniFileReader = null;
			if (IniFileObj.exists()) {

				IniFileReader = new FileReader(IniFileObj);

				if (IniLength == 0) {

				} else {

					char[] IniChars = new char[(int) IniLength];
					IniFileReader.read(IniChars, 0, (int) IniLength);
					IniFileReader.close();
					// Upper-casing lets tags match in any case, but it also upper-cases every
					// value returned, such as a host name.
					String IniFile = new String(IniChars).toUpperCase();

					XMLParser IniXML = new XMLParser(IniFile);
					String StrCabName = IniXML.getValueOf("CABINETS");

					XMLParser OutXML = new XMLParser(StrCabName);
					for (int noOfFields = OutXML.getNoOfFields("CABINET"); noOfFields > 0; noOfFields--) {
						String CabinetStrTmp = new String();
						CabinetStrTmp = OutXML.getNextValueOf("CABINET");
						XMLParser CabinetXML = new XMLParser(CabinetStrTmp);
						String CabName = CabinetXML.getValueOf("CABINETNAME");

						// Only the requested cabinet is parsed and cached, and its site map is
						// rebuilt from nothing.
						if (CabName.equalsIgnoreCase(CabinetName)) {

							String StrSites = CabinetXML.getValueOf("SITES");
							XMLParser SitesXML = new XMLParser(StrSites);
							int noOfSites = SitesXML.getNoOfFields("SITE");

							SMSSiteInfoMap = new Hashtable();

							while (noOfSites > 0) {
								String SiteIdStrTmp = new String();
								int SiteIdTmp;
								String SiteStr = SitesXML.getNextValueOf("SITE");
								XMLParser Site_XML = new XMLParser(SiteStr);
								SiteIdStrTmp = Site_XML.getValueOf("SITEID");

								// A SITEID that is not an integer skips that site entirely, so it
								// is neither returned nor cached.
								try {
									SiteIdTmp = Integer.parseInt(SiteIdStrTmp);
								} catch (NumberFormatException e) {
									noOfSites--;
									continue;
								}

								// Parameter is upper-cased to match the file; if no site id
								// matches, the result stays empty.
								if (SiteIdTmp == siteId)
									ReturnParam = Site_XML.getValueOf(Parameter.toUpperCase());

								// Every numeric site is cached, not only the requested one, keyed
								// by the id text as written. The cache check above uses "" +
								// siteId, so an id written as "01" is cached but never matched
								// there.
								SMSSiteInfoMap.put(SiteIdStrTmp, new SMSSiteInfo(Site_XML.getValueOf("SMSIP"), Site_XML
										.getValueOf("SMSPORT")));

								noOfSites--;
							}

							// A cabinet with no valid sites still gets an empty map, so later
							// calls for it keep re-reading the file.
							SMSInfo.put(CabName, SMSSiteInfoMap);

						}

					}

				}

			}
		} catch (Exception e) {
			NGUtil.writeErrorLog(CabinetName, "", e);
		}

		// Empty when the cabinet, site or parameter is absent or the read fails.
		return ReturnParam;
	}

	/**
	 * Reads one top-level value from the global IS.ini. The file and Parameter are upper-cased
	 * first.
	 */
	public static String readIniForSMS(String Parameter) {
		String ReturnParam = "";
		Object[] input_Param_Values = new Object[1];
		Class[] input_Param_Type = new Class[1];
		// The working-directory file is replaced by the config folder's IS.ini when the locator's
		// status check passes.
		File IniFileObj = new File("IS.ini");

		try {
			Class configLocator = Class.forName("com.newgen.omni.jts.srvr.OmniConfigLocator");
			Method getInstance = configLocator.getMethod("getInstance");
			Object configInstance = getInstance.invoke(null);
			if (configInstance != null) {
				Method loadProperty = configLocator.getDeclaredMethod("loadProperty");
				loadProperty.invoke(configInstance);
				Method getStatus = configLocator.getDeclaredMethod("getStatus");
				String loadStatus = getStatus.invoke(configInstance).toString();
				if (loadStatus == "true") {
					input_Param_Type[0] = Class.forName("java.lang.String");
					Method getLocation = configLocator.getDeclaredMethod("getLocation", input_Param_Type);
					input_Param_Values[0] = "Omni_Config_Location";
					String confLocation = getLocation.invoke(configInstance, input_Param_Values).toString();
					IniFileObj = new File(confLocation + File.separator + "IS.ini");
					if(IsDebugLogEnabled) NGUtil.writeConsoleLog("", "ISLogs", "Path of IS.ini file is : " + IniFileObj);
					getLocation = null;
				}
				loadProperty = null;
				getStatus = null;
			}
			configInstance = null;
			getInstance = null;
			input_Param_Values[0] = null;

			long IniLength = IniFileObj.length();

			FileReader IniFileReader = null;

			if (IniFileObj.exists()) {

				IniFileReader = new FileReader(IniFileObj);

				// A zero-length file returns the empty string.
				if (IniLength != 0) {

					char[] IniChars = new char[(int) IniLength];
					IniFileReader.read(IniChars, 0, (int) IniLength);
					IniFileReader.close();
					String IniFile = new String(IniChars).toUpperCase();

					XMLParser IniXML = new XMLParser(IniFile);
					// The value comes back upper-cased because the whole file was upper-cased.
					ReturnParam = IniXML.getValueOf(Parameter.toUpperCase());

				}
			}
		} catch (IllegalArgumentException e) {
			// Every failure is logged and the empty string is returned; no exception reaches the
			// caller.
			writeErrorLog("", "", e);
		} catch (IllegalAccessException e) {
			writeErrorLog("", "", e);
		} catch (InvocationTargetException e) {
			writeErrorLog("", "", e);
		} catch (SecurityException e) {
			writeErrorLog("", "", e);
		} catch (NoSuchMethodException e) {
			writeErrorLog("", "", e);
		} catch (ClassNotFoundException e) {
			writeErrorLog("", "", e);
		} catch (IOException e) {
			writeErrorLog("", "", e);
		} catch (Exception e) {
			writeErrorLog("", "", e);
		}
		return ReturnParam;
	}

	/**
	 * Reads Parameter from the cabinet's own IS.ini under ngdbini/Custom/CabinetName in the config
	 * folder. The working-directory IS.ini is used only when the locator's status check fails; if
	 * the check passes and the cabinet file is missing, the result is empty. Errors go to the
	 * cabinet's log and give an empty string.
	 */
	public static String readIniForSMS(String Parameter, String CabinetName) {

		String ReturnParam = "";
		Object[] input_Param_Values = new Object[1];
		Class[] input_Param_Type = new Class[1];
		File IniFileObj = new File("IS.ini");

		try {
			Class configLocator = Class.forName("com.newgen.omni.jts.srvr.OmniConfigLocator");
			Method getInstance = configLocator.getMethod("getInstance");
			Object configInstance = getInstance.invoke(null);
			if (configInstance != null) {
				Method loadProperty = configLocator.getDeclaredMethod("loadProperty");
				loadProperty.invoke(configInstance);
				Method getStatus = configLocator.getDeclaredMethod("getStatus");
				String loadStatus = getStatus.invoke(configInstance).toString();
				if (loadStatus == "true") {
					input_Param_Type[0] = Class.forName("java.lang.String");
					Method getLocation = configLocator.getDeclaredMethod("getLocation", input_Param_Type);
					input_Param_Values[0] = "Omni_Config_Location";
					String confLocation = getLocation.invoke(configInstance, input_Param_Values).toString();
					IniFileObj = new File(confLocation + File.separator + "ngdbini" + File.separator + "Custom"
							+ File.separator + CabinetName + File.separator + "IS.ini");
					if (IsDebugLogEnabled) writeImageServerDebugLog(CabinetName, "Path of IS.ini file is : " + IniFileObj);
					getLocation = null;
				}
				loadProperty = null;
				getStatus = null;
			}
			configInstance = null;
			getInstance = null;
			input_Param_Values[0] = null;
			long IniLength = IniFileObj.length();

			FileReader IniFileReader = null;

			if (IniFileObj.exists()) {

				IniFileReader = new FileReader(IniFileObj);

				if (IniLength != 0) {

					char[] IniChars = new char[(int) IniLength];
					IniFileReader.read(IniChars, 0, (int) IniLength);
					IniFileReader.close();
					String IniFile = new String(IniChars);
					// For CABINETNAMEPREFIXFORPNFILE the file keeps its case, so the value is
					// returned as written; the tag is still looked up in upper case, so it has to
					// appear in upper case in the file.
					if (!("CABINETNAMEPREFIXFORPNFILE".equalsIgnoreCase(Parameter))) {
						IniFile = IniFile.toUpperCase();
					}

					XMLParser IniXML = new XMLParser(IniFile);
					ReturnParam = IniXML.getValueOf(Parameter.toUpperCase());

				}
			}
		} catch (IllegalArgumentException e) {
			NGUtil.writeErrorLog(CabinetName, "", e);
		} catch (IllegalAccessException e) {
			NGUtil.writeErrorLog(CabinetName, "", e);
		} catch (InvocationTargetException e) {
			NGUtil.writeErrorLog(CabinetName, "", e);
		} catch (SecurityException e) {
			NGUtil.writeErrorLog(CabinetName, "", e);
		} catch (NoSuchMethodException e) {
			NGUtil.writeErrorLog(CabinetName, "", e);
		} catch (ClassNotFoundException e) {
			NGUtil.writeErrorLog(CabinetName, "", e);
		} catch (IOException e) {
			NGUtil.writeErrorLog(CabinetName, "", e);
		} catch (Exception e) {
			NGUtil.writeErrorLog(CabinetName, "", e);
		}

		return ReturnParam;
	}

	/**
	 * The delegate receives SiteId before VolumeId, the reverse of this method's parameter order;
	 * LockBy, ForProcId and oSQLStat are passed through. Failures are logged before oRetVal's code
	 * is returned.
	 */
	public int JPISLockObject(String cabinetName, short VolumeId, int VolBlockId, short SiteId, int UserId,
			short ProcId, JPDBInteger LockBy, JPDBShort ForProcId, JPDBInteger oSQLStat) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISVolumeTxn.LockObject(cabinetName, SiteId, VolumeId, VolBlockId, UserId, ProcId, LockBy, ForProcId,
					oSQLStat);
			return 1;
		} catch (JPISException Excep) {
			writeErrorLog(cabinetName, "", Excep);
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}

	}

	/**
	 * Same site-before-volume order as JPISLockObject; failures are logged before the code is
	 * returned.
	 */
	public int JPISUNLockObject(String cabinetName, short VolumeId, int VolBlockId, short SiteId, int UserId,
			JPDBInteger oSQLStat) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISVolumeTxn.UNLockObject(cabinetName, SiteId, VolumeId, VolBlockId, oSQLStat);
			return 1;
		} catch (JPISException Excep) {
			writeErrorLog(cabinetName, "", Excep);
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}

	}

	/**
	 * Locking variant of JPISCompactVolume with the same -1000 result for an unexpected exception;
	 * UserId, LockBy and ProcId are passed on.
	 */
	public int JPISCompactVolume(String cabinetName, short VolumeId, short SiteId, int UserId, JPDBInteger LockBy,
			JPDBShort ProcId) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISVolumeTxn.CompactVolume(cabinetName, VolumeId, SiteId, UserId, LockBy, ProcId);
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		} catch (Exception e) {
			writeErrorLog(cabinetName, "", e);
			return -1000;
		}
		return 1;
	}

	/**
	 * Only JPISException is caught, as in the simpler JPISCompactVolumeBlock.
	 */
	public int JPISCompactVolumeBlock(String cabinetName, short VolumeId, int VolBlockId, short SiteId, int UserId,
			JPDBInteger LockBy, JPDBShort ProcId) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISVolumeTxn.CompactVolumeBlock(cabinetName, VolumeId, VolBlockId, SiteId, UserId, LockBy, ProcId);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	}

	/**
	 * Trims NewVolBlockPath and logs failures before returning oRetVal's code.
	 */
	public int JPISMoveVolBlock(String cabinetName, short VolumeId, int VolBlockId, short SiteId, String NewVolBlockPath,
			int UserId, JPDBInteger LockBy, JPDBShort ProcId) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISVolumeTxn.MoveVolBlock(cabinetName, VolumeId, VolBlockId, SiteId, NewVolBlockPath.trim(), UserId,
					LockBy, ProcId);
			return 1;
		} catch (JPISException Excep) {
			writeErrorLog(cabinetName, "", Excep);
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}

	}

	/**
	 * NewDefVolumePath is trimmed, and failures are logged before the code is returned.
	 */
	public int JPISChangeDefVolumePath(String cabinetName, short VolumeId, short SiteId, String NewDefVolumePath) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISVolumeTxn.ChangeDefVolumePath(cabinetName, VolumeId, SiteId, NewDefVolumePath.trim());
			return 1;
		} catch (JPISException Excep) {
			writeErrorLog(cabinetName, "", Excep);
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}

	}

	/**
	 * Locking variant of JPISReplicateVolume; codes as in JPISRegisterSite.
	 */
	public int JPISReplicateVolume(String cabinetName, short VolumeId, short RepSite, int UserId, JPDBInteger LockBy,
			JPDBShort ProcId) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISVolumeTxn.ReplicateVolume(cabinetName, VolumeId, RepSite, UserId, LockBy, ProcId);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	}

	/**
	 * Locking variant of JPISReplicateVolumeBlock.
	 */
	public int JPISReplicateVolumeBlock(String cabinetName, short VolumeId, short RepSite, int VolBlockId, int UserId,
			JPDBInteger LockBy, JPDBShort ProcId) {

		Init();
		if (JtsIsrvr == null) {
			return -6020;
		}
		try {
			CPISVolumeTxn.ReplicateVolumeBlock(cabinetName, VolumeId, RepSite, VolBlockId, UserId, LockBy, ProcId);
			return 1;
		} catch (JPISException Excep) {
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	}

	/**
	 * NAME : JPISGetHCPClient DESCRIPTION : This method fetches and returns the
	 * HCP client corresponding to the Cabinet and site id specified
	 *
	 * @param String
	 *            cabinetName - Name of the Cabinet to connect to int SiteId -
	 *            Id of the site to be connected to JtsImgSrvr - Connection
	 *            Handle
	 * @return HCPClient
	 * @exception JPISException
	 **/
	public static HCPClient JPISGetHCPClient(String cabinetName, int SiteId, JtsImgSrvr JtsIsrvr) throws JPISException {
		try {
			JPDBString strNameSpace = new JPDBString(), strUserName = new JPDBString();
			JPDBString secretWord = new JPDBString();
			JPDBInteger oSQLStat = new JPDBInteger();
			// Credentials are read through the JtsIsrvr parameter, which shadows the static field.
			JtsIsrvr.NGOISGetHCPCredentials(cabinetName, SiteId, strNameSpace, strUserName, secretWord, oSQLStat);
			// A non-zero status is logged and raised as a JPISException that carries that status.
			if (oSQLStat.value != 0) {
				CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CImageServer/JPISGetHCPClient",
						oSQLStat.errorMsg, false, null);
				String message = "CImageServer/JPISGetHCPClient : " + oSQLStat.errorMsg;
				throw new JPISException(oSQLStat.value, message);
			}
			// The secret is used as returned, with no decoding step here.
			String decodedSecretWord = secretWord.value;

			HCPCredentials credentials = new HCPCredentials(strUserName.value, decodedSecretWord);
			// A new client is built on every call; nothing is cached, unlike the S3 and Azure
			// clients.
			HCPClient hcpclient = new HCPClient(credentials, strNameSpace.value);
			return hcpclient;
		} catch (JtsException e) {
			int JtsCode = e.getErrorCode();
			CPISGeneral
					.ErrorLog_MT(5, JtsCode, "JPISGetHCPClient", e.errorMsg, false, null, e);
			String message = "JPISGetHCPClient : " + e.errorMsg;
			throw new JPISException(JtsCode, message);
		} catch (Exception e) {
			// Any other exception, and below any Error, becomes JPISException -6027 with the
			// original message appended.
			String message = "CImageServer/JPISGetHCPClient : Exception in fetching HCP client." + e.getMessage();
			CPISGeneral.ErrorLog_MT(-6027, -6027,
					"CImageServer/JPISGetHCPClient", message, false, null, e);
			throw new JPISException(-6027, message);
		} catch (Error e) {
			String message = "CImageServer/JPISGetHCPClient : Error in fetching HCP client." + e.getMessage();
			CPISGeneral.ErrorLog_MT(-6027, -6027,
					"CImageServer/JPISGetHCPClient", message, false, null, e);
			throw new JPISException(-6027, message);
		}
	}

	/**
	 * Fast path without the lock: a cached client is returned directly, and on a miss the
	 * synchronized JPISPutAS3Object builds one. Example key: cabinet "c" and site 3 give "c_3".
	 */
	public static AmazonS3 JPISGetAS3Object(String cabinetName, int SiteId, JtsImgSrvr JtsIsrvr) throws JPISException {
		String Key = new StringBuilder(cabinetName).append("_").append(SiteId).toString();
		AmazonS3 objS3 = (AmazonS3) AS3Map.get(Key);
		if (objS3 == null) {
			return JPISPutAS3Object(cabinetName, SiteId, JtsIsrvr);
		}
		return objS3;
	}

	public static synchronized AmazonS3 JPISPutAS3Object(String cabinetName, int SiteId, JtsImgSrvr JtsIsrvr)
			throws JPISException {
		try {
			BasicAWSCredentials awsCredentials;
			String Key = new StringBuffer(cabinetName).append("_").append(SiteId).toString();
			Object s3Client = AS3Map.get(Key);
			// Checked again under the class lock, so callers that missed at the same time build
			// only one client per key.
			if (s3Client == null) {
				JPDBString oAccessKey = new JPDBString(), oSecretKey = new JPDBString();
				JPDBShort oAmazonS3Provider = new JPDBShort();
				JPDBInteger oSQLStat = new JPDBInteger();
				JtsIsrvr.NGOISGetAS3Credentials(cabinetName, SiteId, oAccessKey, oSecretKey, oSQLStat);
				// As in JPISGetHCPClient, a non-zero SQL status fails the call and nothing is cached.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CImageServer/JPISPutAS3Object",
							oSQLStat.errorMsg, false, null);
					String message = "CImageServer/JPISPutAS3Object : " + oSQLStat.errorMsg;
					throw new JPISException(oSQLStat.value, message);
				}
				awsCredentials = new BasicAWSCredentials(oAccessKey.value, oSecretKey.value);
				// A proxy is used only when host, port, user and password are all set; that branch
				// always uses the static keys, even with role-based access on.
				if (!ProxyHost.equalsIgnoreCase("") && ProxyPort != -1 && !ProxyUserName.equalsIgnoreCase("")
						&& !proxySecretWord.equalsIgnoreCase("")) {
					ClientConfiguration clientConfig = new ClientConfiguration();
					clientConfig.setProxyHost(ProxyHost);
					clientConfig.setProxyPort(ProxyPort);
					clientConfig.setProxyUsername(ProxyUserName);
					clientConfig.setProxyPassword(proxySecretWord);
					if (region.equalsIgnoreCase("")) {
						s3Client = (AmazonS3) new AmazonS3Client(awsCredentials, clientConfig);
					} else {
						AmazonS3ClientBuilder amazonS3Builder = AmazonS3ClientBuilder.standard();
						amazonS3Builder = amazonS3Builder.withCredentials(new AWSStaticCredentialsProvider(awsCredentials));
						amazonS3Builder = amazonS3Builder.withRegion((region));
						amazonS3Builder = amazonS3Builder.withClientConfiguration(clientConfig);
						s3Client = (AmazonS3) amazonS3Builder.build();
					}
				} else {
					// With role-based access, the instance-profile client is used instead of
					// static credentials.
					if (enableRoleBasedAccess) {
						// The fetched keys are not used in this branch, but fetching them above
						// still has to succeed.
						AmazonS3ClientBuilder amazonS3Builder = AmazonS3ClientBuilder.standard();
						amazonS3Builder = amazonS3Builder.withRegion((region));
						amazonS3Builder = amazonS3Builder.withCredentials(new InstanceProfileCredentialsProvider(true));
						s3Client = (AmazonS3) amazonS3Builder.build();
					} else if (region.equalsIgnoreCase("")) {
						s3Client = (AmazonS3) new AmazonS3Client(awsCredentials);
					} else {
						AmazonS3ClientBuilder amazonS3Builder = AmazonS3ClientBuilder.standard();
						amazonS3Builder = amazonS3Builder.withCredentials(new AWSStaticCredentialsProvider(awsCredentials));
						amazonS3Builder = amazonS3Builder.withRegion((region));
						s3Client = (AmazonS3) amazonS3Builder.build();
					}
				}
				// Only a fully built client is cached; a failure above leaves the key absent, so
				// the next call tries again.
				AS3Map.put(Key, s3Client);
			}
			return (AmazonS3) s3Client;
		} catch (JtsException e) {
			// A JtsException keeps its own code; other exceptions and Errors become -6026.
			int JtsCode = e.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, JtsCode, "JPISPutAS3Object", e.errorMsg, false,
					null, e);
			String message = "JPISPutAS3Object : " + e.errorMsg;
			throw new JPISException(JtsCode, message);
		} catch (Exception e) {
			String message = "CImageServer/JPISPutAS3Object : Exception in fetching Amazon S3 client." + e.getMessage();
			CPISGeneral.ErrorLog_MT(-6026, -6026,
					"CImageServer/JPISPutAS3Object", message, false, null, e);
			throw new JPISException(-6026, message);
		} catch (Error e) {
			String message = "CImageServer/JPISPutAS3Object : Error in fetching Amazon S3 client." + e.getMessage();
			CPISGeneral.ErrorLog_MT(-6026, -6026,
					"CImageServer/JPISPutAS3Object", message, false, null, e);
			throw new JPISException(-6026, message);
		}
	}

	/*
	  * Method to fetch and return Azure storage serviceClient
	  */
	  
	public synchronized static CloudBlobClient JPISGetAzureServiceClient(String cabinetName, int SiteId, JtsImgSrvr JtsIsrvr) throws JPISException {
		  CloudBlobClient serviceClient = null;
		  try{
			  String Key = new StringBuffer(cabinetName).append("_").append(SiteId).toString();				 
			  serviceClient = (CloudBlobClient)azureMap.get(Key);				 
			  // Cached per cabinet and site; the method is synchronized, so even cache hits wait
			  // for the class lock.
			  if(serviceClient == null){
				  JPDBString oAccountName = new JPDBString(), oAccountKey = new JPDBString(), oProtocol = new JPDBString();
				  JPDBInteger oSQLStat = new JPDBInteger();
	
				  JtsIsrvr.NGOISGetAzureCredentials(cabinetName, SiteId, oAccountName, oAccountKey, oProtocol, oSQLStat);		
				  if (oSQLStat.value != 0) {
					  CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CImageServer/JPISGetAzureServiceClient",
							  oSQLStat.errorMsg, false, null);
					  String message = "CImageServer/JPISGetAzureServiceClient : " + oSQLStat.errorMsg;
					  throw new JPISException(oSQLStat.value, message);
				  }
				  // Example: protocol https, account A and key K give
				  // "DefaultEndpointsProtocol=https;AccountName=A;AccountKey=K".
				  String storageConnectionString = "DefaultEndpointsProtocol="+oProtocol.value+";AccountName="+oAccountName.value+";AccountKey="+oAccountKey.value;
				  CloudStorageAccount account = CloudStorageAccount.parse(storageConnectionString);					
				  serviceClient = account.createCloudBlobClient();
				  azureMap.put(Key, serviceClient);
				  }
			  return serviceClient;
		  }catch (Exception e) {
			  // The exception is logged twice, to the cabinet's log and through ErrorLog_MT, and
			  // then raised as -6026.
			  CImageServer.writeErrorLog(cabinetName, "", e);
			  String message = "CImageServer/JPISGetAzureServiceClient Error : Exception in fetching Azure serviceClient." + e.getMessage();
			  CPISGeneral.ErrorLog_MT(-6026, -6026, "CImageServer/JPISGetAzureServiceClient", message, false, null, e);
			  throw new JPISException(-6026, message);
		  }catch (Error e) {
			  String message = "CImageServer/JPISGetAzureServiceClient : Error in fetching Azure serviceClient."+e.getMessage();
			  CPISGeneral.ErrorLog_MT(-6026, -6026, "CImageServer/JPISGetAzureServiceClient", message, false, null, e);
			  throw new JPISException(-6026, message);
		  }
	  }
	// function to encode ldap parameter
	private static String encodeForLDAP(String param) {

		String encodedParam = "";

		// A null or empty parameter yields an empty string.
		if (param != null && !"".equals(param)) {
			encodedParam = param.replaceAll("'", "\\'");
		}

		return encodedParam;
	}

	/**
	 * Writes the message and exception to the ISLogs error log
	 **/
	public static void writeErrorLog(String cabinetName, String strMessage, Throwable exception) {
		try {
			// Cabinet names are lower-cased, so callers using any case write to the same log; null
			// or empty is passed on as an empty name.
			if ((cabinetName != null) && (!cabinetName.equals(""))) {
				cabinetName = cabinetName.toLowerCase();
				NGUtil.writeErrorLog(cabinetName, "ISLogs", strMessage, exception);
			} else {
				NGUtil.writeErrorLog("", "ISLogs", strMessage, exception);
			}
		} catch (Exception e) {
			CImageServer.writeErrorLog(null, "", e);
		}
	}

	public static void writeErrorLog(String cabinetName, String strMessage) {
		try {
			if ((cabinetName != null) && (!cabinetName.equals(""))) {
				cabinetName = cabinetName.toLowerCase();
				NGUtil.writeErrorLog(cabinetName, "ISLogs", strMessage);
			} else {
				NGUtil.writeErrorLog("", "ISLogs", strMessage);
			}
		} catch (Exception e) {
			CImageServer.writeErrorLog(null, "", e);
		}
	}

	/**
	 * Writes the debug message to the ISLogs console log
	 **/
	public static void writeImageServerDebugLog(String cabinetName, String strMessage) {
		try {
			if ((cabinetName != null) && (!cabinetName.equals(""))) {
				cabinetName = cabinetName.toLowerCase();
				NGUtil.writeConsoleLog(cabinetName, "ISLogs", strMessage);
			} else {
				NGUtil.writeConsoleLog("", "ISLogs", strMessage);
			}
		} catch (Exception e) {
			CImageServer.writeErrorLog(null, "", e);
		}
	}

	/**
	 * Writes the API debug message to the ISLogs API console log
	 **/
	public static void writeSMSClientDebugLog(String cabinetName, String strMessage) {
		try {
			if ((cabinetName != null) && (!cabinetName.equals(""))) {
				cabinetName = cabinetName.toLowerCase();
				NGUtil.writeApiConsoleLog(cabinetName, "ISLogs", strMessage);
			} else {
				NGUtil.writeApiConsoleLog("", "ISLogs", strMessage);
			}
		} catch (Exception e) {
			CImageServer.writeErrorLog(null, "", e);
		}
	}

	/**
	 * Writes the input XML to the ISLogs XML log, without password tags
	 **/
	public static void writeODImageMicroServiceInputXMLLog(String cabinetName, String xmlData, String apiUrl) {
		try {
			// Password elements are removed before logging; the prefix names the API, as in
			// "[Input XML for U] || ...".
			String sanitizedXML = removePasswordTag(xmlData, "password");
			String inputXML = "[Input XML for "+apiUrl+"] || " +sanitizedXML;
			if ((cabinetName != null) && (!cabinetName.equals(""))) {
				cabinetName = cabinetName.toLowerCase();
				NGUtil.writeXmlLog(cabinetName, "ISLogs", inputXML);
			} else {
				NGUtil.writeXmlLog("", "ISLogs", inputXML);
			}
		} catch (Exception e) {
			CImageServer.writeErrorLog(null, "", e);
		}
	}
	
	public static void writeODImageMicroServiceOutputXMLLog(String cabinetName, String xmlData, String apiUrl) {
		try {
			// Same removal and format as the input log, with an "Output XML" prefix.
			String sanitizedXML = removePasswordTag(xmlData,"password");
			String inputXML = "[Output XML for "+apiUrl+"] || " +sanitizedXML;
			if ((cabinetName != null) && (!cabinetName.equals(""))) {
				cabinetName = cabinetName.toLowerCase();
				NGUtil.writeXmlLog(cabinetName, "ISLogs", inputXML);
			} else {
				NGUtil.writeXmlLog("", "ISLogs", inputXML);
			}
		} catch (Exception e) {
			CImageServer.writeErrorLog(null, "", e);
		}
	}
	
	public static void writeODImageMicroSvcRequestJSONLog(String cabinetName, String jsonData, String apiUrl) {
		try {
			// jsonData has to parse as a JSON object; otherwise the JSONException is logged and
			// nothing is written. Only a top-level password key is removed.
			JSONObject sanitizedjsonDataObj = removeTag("password", new JSONObject(jsonData));
			String requestJSONlog = "[Request for "+apiUrl+"] || " +sanitizedjsonDataObj;
			if ((cabinetName != null) && (!cabinetName.equals(""))) {
				cabinetName = cabinetName.toLowerCase();
				NGUtil.writeJSONLog(cabinetName, "ISLogs", requestJSONlog);
			} else {
				NGUtil.writeJSONLog("", "ISLogs", requestJSONlog);
			}
		} catch (Exception e) {
			CImageServer.writeErrorLog(null, "", e);
		}
	}
		
	public static void writeODImageMicroSvcResponseJSONLog(String cabinetName, String jsonData, String apiUrl) {
		try {
			// Same parsing and removal as the request log, with a "Response for" prefix.
			JSONObject sanitizedjsonDataObj = removeTag("password", new JSONObject(jsonData));
			String requestJSONlog = "[Response for "+apiUrl+"] || " +sanitizedjsonDataObj;
			if ((cabinetName != null) && (!cabinetName.equals(""))) {
				cabinetName = cabinetName.toLowerCase();
				NGUtil.writeJSONLog(cabinetName, "ISLogs", requestJSONlog);
			} else {
				NGUtil.writeJSONLog("", "ISLogs", requestJSONlog);
			}
		} catch (Exception e) {
			CImageServer.writeErrorLog(null, "", e);
		}
	}
	
	/**
	 * Removes each element named removeTag, from its start tag through the first end tag, matching
	 * against a lower-cased copy, so removeTag has to be lower case. Example:
	 * "<A><Password>x</Password><B/></A>" with "password" gives "<A><B/></A>". Only a bare start
	 * tag matches, not one that has attributes.
	 */
	public static String removePasswordTag(String xmlLog, String removeTag) { 
		
		String initialString = null;
		String finalString = null;
		String startRemoveTag = "<"+removeTag+">";
		String endRemoveTag = "</"+removeTag+">";
		
		int startIndex = xmlLog.toLowerCase().indexOf(startRemoveTag);
		while (startIndex > -1) {
			initialString = xmlLog.substring(0, startIndex);
			int endIndex = xmlLog.toLowerCase().indexOf(endRemoveTag);
			finalString = xmlLog.substring(endIndex + endRemoveTag.length());

			xmlLog = initialString + finalString;
			startIndex = xmlLog.toLowerCase().indexOf(startRemoveTag);
		}
		return xmlLog;
	}
	
	/**
	 * Replaces every occurrence of ObjectNode; with EJBApiName "GetDoc" the tag becomes
	 * GetDoc_Output.
	 */
	public static String formatOutputXMLRootTag(String outputXML, String EJBApiName) {
		
		if(outputXML.indexOf("ObjectNode") != -1) {
			outputXML = outputXML.replace("ObjectNode", EJBApiName+"_Output");
		}
		return outputXML;
	}

	/**
	 * Removes only a top-level key and returns the same object, now changed.
	 */
	public static JSONObject removeTag(String tag, JSONObject json) {
	    
		if (json.has(tag)) {
	        json.remove(tag);
	    }
	    return json;  
	}
	
	/**
	 * Returns the normalized join when it stays inside BASE_DIRECTORY, else null. Example: base
	 * "/a/b" with "c/../d" gives "/a/b/d", while "../c" gives "/a/c" and so null. startsWith
	 * compares whole path elements, so "/a/bc" does not count as inside "/a/b".
	 */
	public static String resolveFilePathTravel(String BASE_DIRECTORY, String userInput) {
		
		Path filePath = Paths.get(BASE_DIRECTORY, userInput).normalize();
		if (filePath.startsWith(BASE_DIRECTORY)) {
			String normalizedSafePath = filePath.toString();
			return normalizedSafePath;
		}
		return null;
	}
}
