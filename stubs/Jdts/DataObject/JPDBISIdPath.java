/* Stand-in for the vendor transaction-server client library (Jdts), which cannot be had: an output holder of its transactions. */
package Jdts.DataObject;

/** A volume block: its id and path. */
public class JPDBISIdPath extends JPDBFragment
{
	public String m_strPath;

	public JPDBISIdPath() {}
}
