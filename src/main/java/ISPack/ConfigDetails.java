package ISPack;

/**
 * Settings for splitting large uploads into parts.
 */
public class ConfigDetails {
	// number of chunks used for multiple upload for large documents.
	 public static int NumberOfMultiplePartUploadChunks = 5;
	
	// minimum document size (bytes) for which multiple part upload will be used.
	public static int SizeOfMultiplePartDocument = 10*1024*1024;
}
