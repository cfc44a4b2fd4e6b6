/* Stand-in for the vendor transaction-server client library (Jdts), which cannot be had: an output holder of its transactions. */
package Jdts.DataObject;

public class JPDBLong
{
	public long value;

	public JPDBLong(long value) { this.value = value; }
}
