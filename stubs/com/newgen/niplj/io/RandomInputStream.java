/* Stand-in for the vendor imaging library (niplj), which cannot be had: random-access input over bytes held in memory. */
package com.newgen.niplj.io;

import java.io.ByteArrayInputStream;

public class RandomInputStream extends ByteArrayInputStream
{
	public RandomInputStream(byte[] data) { super(data); }
}
