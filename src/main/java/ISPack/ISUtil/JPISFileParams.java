package ISPack.ISUtil;

/**
 * What a volume block file's header tells of it: volume, block, site, size and where its
 * documents start.
 */
public class JPISFileParams
{
	public short m_sVolumeId;
	public int m_sVolBlockId;
	public short m_sSiteId;
	public int m_nFileSize;
	/**
	 * Byte offset of the first document, as read from the block's header.
	 */
	public int m_nDocStart;
}
