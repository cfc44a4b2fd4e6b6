package ISPack.ISUtil;

/**
 * The result of the last non-_MT call: the error code a facade call returns and its message.
 */
public class JPISReturnValue
{
	public int m_nErrorCode;
	public String m_strErrorMessage;

	public JPISReturnValue()
	{
		// The code defaults to 0; the message starts empty rather than null.
		m_strErrorMessage = "";
	}

	public JPISReturnValue(int nType, int nErrorCode, String strFunction, String strErrorMessage)
	{
		m_nErrorCode = nErrorCode;
		m_strErrorMessage = strErrorMessage;
	}
}
