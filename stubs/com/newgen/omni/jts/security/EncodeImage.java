/* Stand-in for the vendor transaction-server library, which cannot be had: the text form (Base64) of a volume's key,
   both ways. */
package com.newgen.omni.jts.security;

import java.util.Base64;

public class EncodeImage
{
	public static String encodeImageData(byte[] data) { return Base64.getEncoder().encodeToString(data); }

	public static byte[] decodeImageData(String text) { return Base64.getDecoder().decode(text.trim()); }
}
