/* Stand-in for the vendor transaction-server library, which cannot be had: its checked exception with an error code. */
package com.newgen.omni.jts.excp;

public class JTSException extends Exception
{
	private final int errorCode;

	public JTSException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() { return errorCode; }
}
