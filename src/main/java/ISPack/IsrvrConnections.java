package ISPack;

import ISPack.ISUtil.JPISGlobal;

import Jdts.Client.JtsImgSrvr;

import NSMS.CSMSRqstr;

import java.util.Hashtable;

/**
 * A snapshot of one session's connections (SMS handle, transaction server handle, preferred site,
 * replica sites of the volumes), which CImageServer.Switch makes current again.
 */
public class IsrvrConnections
{
	public CSMSRqstr handleToSMS;
	public JtsImgSrvr handleToJts;
	/** A new session has its own preferred site and volume table, so that Switch to it starts one apart from the others. */
	public JPISGlobal PreferedSite = new JPISGlobal();
	public Hashtable SitesForVolumes = new Hashtable();
	public boolean JtsCloseConFlag;

	/** Takes the whole current session state, after a connection was registered. */
	public void Initialize()
	{
		// References are shared, not copied: the JPISGlobal and the Hashtable are the same objects
		// CImageServer holds, so changes made to them show in both.
		handleToSMS = CImageServer.hSMS;
		handleToJts = CImageServer.JtsIsrvr;
		PreferedSite = CImageServer.oClientSite;
		SitesForVolumes = CImageServer.VolumeSites;
		JtsCloseConFlag = CImageServer.JtsCloseConFlag;
	}

	/** Takes only the transaction server connection, after it was opened. */
	public void InitializeJts()
	{
		// The SMS handle, preferred site and volume table keep the values they already had.
		handleToJts = CImageServer.JtsIsrvr;
		JtsCloseConFlag = CImageServer.JtsCloseConFlag;
	}
}
