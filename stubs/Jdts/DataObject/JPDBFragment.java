/* Stand-in for the vendor transaction-server client library (Jdts), which cannot be had: an output holder of its transactions. */
package Jdts.DataObject;

/** An id in a list of volume blocks. */
public class JPDBFragment
{
	public int m_nId;

	public JPDBFragment() {}
}
