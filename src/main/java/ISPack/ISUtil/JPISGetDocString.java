package ISPack.ISUtil;

/**
 * The documents found in a volume block ("index#size#offset,..." ) and where the next one starts.
 */
public class JPISGetDocString
{
	public String m_strDocString;
	/**
	 * Offset the next document starts at, for reading on through the block from there.
	 */
	public int m_nNextDocStart;
}
