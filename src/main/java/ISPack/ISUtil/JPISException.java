package ISPack.ISUtil;

/**
 * The exception every ISPack transaction throws: m_nError is the code a facade call returns and
 * m_strMsg the text that goes with it.
 */
public class JPISException extends Exception
{
	public int m_nError;
	public String m_strMsg;

	public JPISException()
	{
		// Code 0 with an empty message, so m_strMsg is never null from this constructor.
		this(0, "");
	}

	public JPISException(int nError)
	{
		this(nError, "");
	}

	public JPISException(int nError, String strMsg)
	{
		super(strMsg);
		m_nError = nError;
		m_strMsg = strMsg;
	}
}
