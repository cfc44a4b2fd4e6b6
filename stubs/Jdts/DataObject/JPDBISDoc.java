/* Stand-in for the vendor transaction-server client library (Jdts), which cannot be had: an output holder of its transactions. */
package Jdts.DataObject;

/** A document of a volume block. */
public class JPDBISDoc
{
	public int m_nDocIndex;
	public int m_nVolBlockOffset;
	public int m_nDocSize;
	public char m_cFileType;
	public String m_strFileExt;
	public String m_createdDate;
}
