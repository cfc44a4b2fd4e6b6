/* Stand-in for the vendor transaction-server client library (Jdts), which cannot be had: an output holder of its transactions. */
package Jdts.DataObject;

public class JPDBString
{
	public String value;

	public JPDBString() {}

	public JPDBString(String value) { this.value = value; }
}
