/* Stand-in for the vendor transaction-server client library (Jdts), which cannot be had: an output holder of its transactions. */
package Jdts.DataObject;

/** A replica site of a volume: id, address (m_strPath) and port. */
public class JPDBISSite
{
	public short m_nId;
	public short m_nPortId;
	public String m_strPath;
	/** The volume the site replicates; read when the list of all volumes is grouped. */
	public short m_nVolumeId;
}
