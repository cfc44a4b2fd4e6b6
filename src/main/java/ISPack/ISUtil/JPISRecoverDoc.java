package ISPack.ISUtil;

/**
 * The document part of a document's recovery record (RECOVER_DOC bytes: index and size).
 */
public class JPISRecoverDoc
{
	public int m_nDocIndex;
	public int m_nDocSize;
}
