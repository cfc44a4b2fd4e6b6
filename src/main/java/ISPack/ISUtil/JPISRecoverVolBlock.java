package ISPack.ISUtil;

/** This class defines a structure for Volumes
 */
public class JPISRecoverVolBlock
{
	/**
	 * Plain field holder with no defaults; numeric fields start at 0 and strings at null.
	 */
	public short m_sHomeSite;
	public String m_strDefVolumePath;
	public String m_strVolumeName;
	public short m_sVolBlockSize;
    public char   m_cReplicateType;
	public String m_strVolBlockPath;
    public char   m_cOnePNFilePerDoc;

}
