package ISPack.ISUtil;

/**
 * One replica site of a volume being created: the site, its volume block path and whether the
 * replica was made.
 */
public class JPISReplicaSiteList
{
	public short m_sReplicaSite;
	public String m_strReplicaPath;
	/**
	 * False until the replica on m_sReplicaSite has been made.
	 */
	public boolean m_bReplicaStatus;
}
