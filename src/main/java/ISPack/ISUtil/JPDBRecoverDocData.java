package ISPack.ISUtil;

/**
 * The database part of a document's recovery record (RECOVER_DOCDB bytes in the volume block).
 */
public class JPDBRecoverDocData
{
	/**
	 * Public fields with no constructor, so a new record holds volume 0 and document 0 until
	 * filled in.
	 */
	public short m_sVolumeId;
	public int m_nDocIndex;
}
