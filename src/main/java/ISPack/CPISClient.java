/*
 * Maps a short SMS type to a concrete image-server client class and hands out client instances,
 * either freshly built or shared through a cache. The first lookup fills a static registry under a
 * class lock. Providers found by ServiceLoader are keyed by their own getSMSType, and only when
 * none register are three classes loaded by name for codes 2, 3 and 4. get then either builds a
 * client by reflection on the looked-up class or asks the nested Cache, which keeps one instance
 * per key and records that key on the instance. Subclasses supply the document add, fetch, delete,
 * metadata and size operations.
 */
package ISPack;

import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBLong;
import Jdts.DataObject.JPDBShort;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

public abstract class CPISClient {
	
	/**
	 * Filled once by loadImageServerClients and only read afterwards; a type with no entry yields
	 * null from getImageServerClientClass.
	 */
	private static final Map<Short, Class<? extends CPISClient>>
    IMAGESERVER_CLIENTS = new HashMap<Short, Class<? extends CPISClient>>();

    /**
     * Volatile, so a thread that reads true also sees the registry entries written before it was
     * set. It is set last inside the locked block, so readers never skip loading while the map is
     * still being filled.
     */
    private static volatile boolean IMAGESERVER_CLIENTS_LOADED = false;
    
    /**
     * Shared by every caller of get while CImageServer.cacheCPISClinet is false.
     */
    static final Cache CACHE = new Cache();
    /**
     * Set by Cache.getInternal when this instance is stored in the cache; stays null for clients
     * that get builds directly.
     */
    private Cache.Key key;
	
	  /**
	   * Returns the class registered for sms_type, loading the registry on first use; for example,
	   * with only the fallback entries registered, 3 gives the class loaded as
	   * hcpclient.HCPISClientt and 7 gives null.
	   */
	  public static Class<? extends CPISClient> getImageServerClientClass(short sms_type) {
      // Unlocked fast path; loadImageServerClients re-checks the flag under the lock, so
      // concurrent first callers load only once.
      if(!IMAGESERVER_CLIENTS_LOADED) {
          loadImageServerClients();
      }
      
	
      Class<? extends CPISClient> clazz = null;       
     
        if(clazz == null) 
        {
            // Short keys compare by value, so a newly boxed code still finds the entry stored
            // under an equal code.
            clazz = IMAGESERVER_CLIENTS.get(new Short(sms_type));                
        }                    
        
        return clazz;
      
      }
	  
	  private static void loadImageServerClients() {
	        synchronized(CPISClient.class) {
	            if(!IMAGESERVER_CLIENTS_LOADED) {
	                // Each provider listed for CPISClient is instantiated, asked for its type and
	                // keyed by it; a later provider reporting the same type replaces the earlier
	                // one's class.
	                ServiceLoader<CPISClient> serviceLoader = ServiceLoader.load(CPISClient.class);
	                Iterator<CPISClient> it = serviceLoader.iterator();
	                while(it.hasNext()) {
	                    CPISClient client = null;
	                    try {
	                        client = (CPISClient) it.next();
	                        try {
	                        	// A subclass that keeps the default getSMSType throws
	                        	// UnsupportedOperationException here, which the catch below
	                        	// swallows, so that provider is left out of the registry.
	                        	IMAGESERVER_CLIENTS.put(new Short(client.getSMSType()),
	                                      client.getClass());
	                        } catch (Exception ex) {
	                            // clients that do not report their SMS type are skipped
	                        }
	                    } catch(ServiceConfigurationError sce) {
	                        // providers that cannot be instantiated are skipped
	                    }
	                }
	                // The fallback runs only when no provider at all was registered, so one
	                // working provider suppresses all three named classes. asSubclass throws
	                // ClassCastException for a class that is not a CPISClient, and only
	                // ClassNotFoundException is caught here, so that case leaves the method before
	                // the loaded flag is set.
	                if(IMAGESERVER_CLIENTS.isEmpty()) {
	                    // no provider found through ServiceLoader, fall back to the known client implementations
	                	  try {
		                    	// Each class is tried on its own, so a missing class does not
		                    	// stop the entries after it from being registered.
		                    	IMAGESERVER_CLIENTS.put(Short.parseShort("2"),
		                                Class.forName("amazon.AmazonClient").asSubclass(CPISClient.class ));
	                    } catch (ClassNotFoundException ex) {
	                        ex.printStackTrace();
	                    }
	                	  try {
		                    	 
		                        IMAGESERVER_CLIENTS.put(Short.parseShort("3"),
		                                Class.forName("hcpclient.HCPISClientt").asSubclass(CPISClient.class ));
	                    } catch (ClassNotFoundException ex) {
	                        ex.printStackTrace();
	                    }
	                	  try {
		                        
		                        IMAGESERVER_CLIENTS.put(Short.parseShort("4"),
		                                Class.forName("azure.AzureClient").asSubclass(CPISClient.class ));
	                    } catch (ClassNotFoundException ex) {
	                        ex.printStackTrace();
	                    }
	                }
	                // Reached only if nothing unchecked escaped above, so a failed attempt leaves
	                // the flag false and loading is tried again on the next lookup.
	                IMAGESERVER_CLIENTS_LOADED = true;
	            }
	        }
	    }
	  
	   /**
	    * Default that subclasses override to report the type they serve; without an override the
	    * class is skipped during ServiceLoader registration.
	    */
	   public short getSMSType() {
	        throw new UnsupportedOperationException(
	                    "Not implemented by the " + getClass().getSimpleName()
	                        + " CPISClient implementation");
	    }
	 
	   /**
	    * When CImageServer.cacheCPISClinet is true, each call builds a new client. Otherwise,
	    * callers asking for the same type share the one instance held in CACHE under the key with
	    * unique 0.
	    */
	   public static CPISClient get(short smsType) {
	        if(CImageServer.cacheCPISClinet) {
	            return createCPISClient(smsType);
	        }
	        return CACHE.get(smsType);
	    }
	   
	   /**
	    * Every cache miss in Cache.getInternal also comes through here: the registered class is
	    * instantiated through CPISReflectionUtility.newInstance and cast to CPISClient.
	    */
	   private static CPISClient createCPISClient(short smsType) {
	       Class<?> clazz = getImageServerClientClass(smsType);
	       CPISClient client = (CPISClient)CPISReflectionUtility.newInstance(clazz);
	       return client;
	   }
	   
	    /**
	     * The two addDocument overloads differ in how the cabinet is named, a cabinetID string
	     * here versus raw JTSCabinetNameBytes in the other, which also takes blocks, imgType and
	     * jtsImgLen.
	     */
	    public abstract void addDocument(String docName,
                 short docType,
                 byte[] docDataStream,
                 String cabinetID,
                 String volumeIdStr,
                 String ftpServerName,
                 String folderName,
                 JtsImgSrvr jtsImgSrvr, short userDBId,
                 int keywordDataBlockLength,
                 int fileserver_port,int seek_pos)throws JPISException;
    
    public abstract void addDocument(byte[] image,
									      short userDBId,
									      byte[] JTSCabinetNameBytes,
									      String volumeIdStr,
									      String ftpServerName,
									      String folderName,
									      String blocks,
									      JtsImgSrvr jtsImgSrvr,
									      short imgType,
									      int jtsImgLen,
									      int fileserver_port,int seek_pos) throws JPISException;
	     
	    public abstract void getSMSLabel(short keyID,String ColVal,
                 JtsImgSrvr jtsImgSrvr,
                 JPDBShort lastSlideNumber,
                 Vector jtsDataObjVector) throws JPISException ;
    
	    public abstract void getDocument(String docIndex,
             OutputStream docObject,
             short userDBId,
             String volumeIdStr,
             String ftpServerName ,
             JtsImgSrvr jtsImgSrvr,
             int numberOfBytes,int offset,int fileserver_port,int seek_pos) throws JPISException ;
    
    /**
     * deleteDocument and deleteDocumentIntern declare identical parameters, so only the name
     * decides which one a caller reaches.
     */
    public abstract void deleteDocument( String volHandle,
             String rPath,
             String volumeIdStr,
             short lastSlideId,
             JtsImgSrvr jtsImgSrvr,
             short docType,
             int docSize) throws JPISException;
     
    
    public abstract void deleteDocumentIntern( String volHandle,
			             String rPath,
			             String volumeIdStr,
			             short lastSlideId,
			             JtsImgSrvr jtsImgSrvr,
			             short docType,
			             int docSize) throws JPISException ;
     
    
    public abstract void deleteVolBlock( String altVolumeId,
            String volumeId ,
            String otherVolInfo,
            short docType,
            JtsImgSrvr jtsImgSrvrObj,            
            short errorLevel,
            int imageHandle) throws  JPISException;
    	
    public abstract  void addDocumentmetadata(String strxml, 
    		short errorLevel,
    		StringBuilder strRetVal,
    		String sCabName, 
    		String userName, 
    		JtsImgSrvr jtsImgSrvrObj,
    		short requestLogging,
    		int jtsFlagsInt,int seek_pos) throws JPISException;
    
   
    public abstract  void getDocumentRequest(String docAddress,
    	     short keyIndex,
    	     String dsStr,
    	     String indexString,
    	     JtsImgSrvr jtsImgSrvrCCObj, 
    	     int begin, 
    	     int end,
    	     int userDBId, 
    	     int offset,
    	     short errorReporting,
    	     String remoteAddress,
    	     JPISIsIndex isObj) throws JPISException;
    
    public abstract void addDocumentFromUrl(String folderName,
    		 short userDBId,
    		 byte[] JTSCabinetNameBytes,
    		 String volumeIdStr,
    		 String ftpServerName,
    		 String urlStr,
    		 String blocks,
    		 JtsImgSrvr jtsImgSrvr,
    		 short imageFormat, 
    		 int jtsImgLen,
    		 int fileserver_port ,
    		 int seek_pos ,JPISIsIndex refObjJPISIsIndex) throws JPISException;
    
      public abstract void getDocumentFromUrl( String indexString,
		             short urltype_unused,
		             String ftpServerName,
		             String folderName,
		             JtsImgSrvr jtsImgSrvr,
		             int tmpOffset,
		             int tmpLength,
		             int keepAlive,
		             int fileserver_port,
		             JPISIsIndex refObjJPISIsIndex) throws JPISException;
     
     public abstract void getDocumentSize(String docIndex,
                    String cabinetId,
                    short docType,
                    String volumeIdStr,
                    JtsImgSrvr jtsImgSrvr,
                    JPDBLong jtsLongObj) throws JPISException;
      
      /**
       * Holds client instances keyed by SMS type plus a uniqueness number; reads and writes of the
       * map take the Cache's own lock, while client construction happens outside it.
       */
      static class Cache {
    	    private final Map<Key,CPISClient> map = new HashMap<Key,CPISClient>();
    	    private final Set<Key> toAutoClose = new HashSet<Key>();

    	    /**
    	     * Starts at 1, so keys from getUnique never equal the unique-0 keys that get uses for
    	     * shared clients.
    	     */
    	    private static AtomicLong unique = new AtomicLong(1);

    	    CPISClient get(short smsType) {
    	        Key key = new Key(smsType);
    	        return getInternal(smsType, key);
    	    }

    	    /**
    	     * Each call takes a fresh counter value, so the key is new every time and a new client
    	     * is built and stored; for example, the first two calls for type 4 use keys (4,1) and
    	     * (4,2).
    	     */
    	    CPISClient getUnique(short smsType) {
    	        Key key = new Key(smsType, unique.getAndIncrement());
    	        return getInternal(smsType, key);
    	    }
    	    
    	    private CPISClient getInternal(short smsType, Key key) {
                CPISClient fs;
                synchronized (this) {
                    // First check under the lock; a hit returns at once without building anything.
                    fs = map.get(key);
                }
                if (fs != null) {
                    return fs;
                }

                // Built outside the lock so slow construction does not block other lookups; two
                // threads may both reach here for the same key.
                fs = createCPISClient(smsType);

                synchronized (this) {
                    // Second check under the lock: if another thread stored a client for this key
                    // meanwhile, that one is returned and the one just built is dropped, keeping
                    // one instance per key.
                    CPISClient oldfs = map.get(key);
                    if (oldfs != null) {         // lost race
                        return oldfs;
                    }
                    
                    // The key is recorded on the client before the client becomes reachable
                    // through the map.
                    fs.key = key;
                    map.put(key, fs);
                    return fs;
                }
            }

    	    synchronized void remove(Key key, CPISClient fs) {
    	        // Removes only when the stored instance is this very object, so a stale client
    	        // cannot evict a newer one stored under the same key.
    	        if (!map.containsKey(key) || fs != map.get(key)) {
                     return;
                }
    	        map.remove(key);
                toAutoClose.remove(key);
    	    }
    	    
    	    synchronized void closeAll() {
    	        closeAll(false);
    	    }
    
    	    synchronized void closeAll(boolean onlyAutomatic) {
    	    }
 
    	    static class Key {
    	        final int smsType;
    	        
    	        final long unique;

    	        Key(int smsType) {
    	            this(smsType, 0);
    	        }

    	        Key(int smsType, long unique) {
    	            this.smsType = smsType;
    	            this.unique = unique;
    	        }

    	        @Override
    	        public boolean equals(Object o) {
    	            // Keys are equal only when both SMS type and unique number match, so (2,0) and
    	            // (2,1) are separate entries.
    	            return o instanceof Key && ((Key) o).smsType == smsType && ((Key) o).unique == unique;
    	        }

    	        @Override
    	        public int hashCode() {
    	            // Example: smsType 2 with unique 0 hashes to 0*31+2 = 2; with unique 5,
    	            // Long.hashCode(5) is 5, giving 5*31+2 = 157.
    	            return Long.hashCode(unique) * 31 + smsType;
    	        }
    	    }
    	}

}
