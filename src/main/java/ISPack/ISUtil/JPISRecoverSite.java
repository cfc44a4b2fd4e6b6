package ISPack.ISUtil;

/**
 * A site's registration as its storage server keeps it in the site record.
 */
public class JPISRecoverSite
{
	/**
	 * Public fields with no constructor; each starts at 0 or null until filled in.
	 */
	public short m_sSiteId;
	public String m_strSiteAddress;
	public short m_sPortId;
	public String m_strSiteName;
}
