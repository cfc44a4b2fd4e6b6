package ISPack.ISUtil;

/**
 * This class is used to store the document information that is
 * stored into the database like volume id, document index,
 * page number, document size and file name of the document
 */

public class JPISIsIndex
	{
	public short m_sVolumeId;
	public int m_nDocIndex;
	public int m_nPageNumber;
	public int m_nDocSize;
	public String m_nFileNAme;
    public boolean   m_nS3Glacier; //Glacier File
    public String m_nRequestRestoreFile; //Glacier File
    public int   m_nHourRestoration; //Glacier File
    public String m_uploadUrl;
    public String m_downloadUrl;
    public String m_status;
    /**
     * Defaults describe a failed upload; -1 marks ids and sizes that were never set.
     */
    public JPISIsIndex()
    {
		m_sVolumeId=-1;
		m_nDocIndex=-1;
		// Page numbering starts at 1, not 0.
		m_nPageNumber=1;
		m_nDocSize=-1;
		// This text stays as the file name until a successful upload replaces it.
		m_nFileNAme="Fail To Upload Document";
		m_nS3Glacier   = false; //Glacier File
	    // Glacier defaults say no restore was requested; -1 means no restoration hours.
	    m_nRequestRestoreFile = "Unable to generate request"; //Glacier File
	    m_nHourRestoration = -1;//Glacier File
	    m_uploadUrl = "";
	    m_downloadUrl = "";
	    m_status = "";
    }

}
