/* Stand-in for the vendor transaction-server client library (Jdts), which cannot be had: a caller's open
   connection to the transaction server, here to the in-process catalogue that JtsImgSrvr serves. */
package Jdts.Client;

public class JtsConnection
{
	public static Object clientServiceHandlerHome;

	public JtsConnection() {}
}
