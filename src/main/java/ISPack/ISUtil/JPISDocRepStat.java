package ISPack.ISUtil;

/**
 * The replication status of one document on one replica site.
 */
public class JPISDocRepStat
{
	public short m_sSiteId;
	/**
	 * Starts false, so a status that has not been filled in reads as not replicated.
	 */
	public boolean m_bDocStatus;
}
