package ISPack;

/**
 * SMS address and port of a site, as read from a cabinet's IS.ini.
 */
public class SMSSiteInfo
{
	public String SMSIPAddress;
	public String Port;

	public SMSSiteInfo(String IPAddress, String PortId)
	{
		SMSIPAddress = IPAddress;
		// The port is kept as the text read from IS.ini and is not parsed here.
		Port = PortId;
	}
}
