/* Stand-in for the vendor transaction-server client library (Jdts), which cannot be had: an output holder of its transactions. */
package Jdts.DataObject;

/** A status or count holder: value 0 is success for a status, errorMsg tells a failure. */
public class JPDBInteger
{
	public int value;
	public String errorMsg = "";

	public JPDBInteger() {}
}
