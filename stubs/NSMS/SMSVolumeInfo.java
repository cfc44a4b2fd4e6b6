/* Stand-in for the vendor storage-server client library (NSMS), which cannot be had: one label of a storage server. */
package NSMS;

public class SMSVolumeInfo
{
	public String label;

	public SMSVolumeInfo(String label) { this.label = label; }
}
