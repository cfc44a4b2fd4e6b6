/* Stand-in for the vendor's password encryption, which cannot be had: a plain stand-in that does NOT decrypt; it returns
   the stored text as it is, so IS.ini must hold the proxy password in clear text. */
package com.newgen.encryption;

public class DataEncryption
{
	public static String decrypt(String stored) { return stored; }
}
