/* Stand-in for the vendor transaction-server client library (Jdts), which cannot be had: an output holder of its transactions. */
package Jdts.DataObject;

/** A registered site: id, address and port. */
public class JPDBISAddress
{
	public short m_nId;
	public String m_strAddress;
	public String m_strPort;
}
