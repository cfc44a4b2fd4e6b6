/* Stand-in for the vendor transaction-server client library (Jdts), which cannot be had: an output holder of its transactions. */
package Jdts.DataObject;

/** The number of live documents copied to one replica site of a volume. */
public class JPDBISRepStat
{
	public short m_nSiteId;
	public int m_nNoOfDocs;
}
