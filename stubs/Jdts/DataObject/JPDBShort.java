/* Stand-in for the vendor transaction-server client library (Jdts), which cannot be had: an output holder of its transactions. */
package Jdts.DataObject;

public class JPDBShort
{
	public short value;

	public JPDBShort() {}

	public JPDBShort(short value) { this.value = value; }
}
