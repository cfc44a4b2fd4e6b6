/* Stand-in for the vendor transaction-server client library (Jdts), which cannot be had: the exception its calls throw. */
package Jdts.excp;

public class JtsException extends Exception
{
	public String errorMsg;
	private final int errorCode;

	public JtsException(int errorCode, String errorMsg)
	{
		super(errorMsg);
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
