/* Stand-in for the vendor imaging library (niplj), which cannot be had: its checked exception with an error code. */
package com.newgen.niplj.generic;

public class NGIMException extends Exception
{
	private final int errorCode;

	public NGIMException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() { return errorCode; }
}
