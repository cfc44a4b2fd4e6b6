/*
 * Checks how sites are registered, listed, changed, given a web process and recovered, and how
 * storage servers are connected and disconnected. Two kinds of entry point are used side by side:
 * the server's JPIS calls return a status that is asserted to be 1 on success, and the
 * CPISRegisterTxn and CPISIOInterface _MT calls throw JPISException on failure. Results are read
 * back from three places: sites() reads the catalogue list, record() reads the record a storage
 * server keeps for a site, and serverFolder() finds the folder for a server's port under the
 * ispack.sms.root property.
 */
package ISPack;

import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverSite;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISAddress;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import NSMS.CSMSRqstr;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/** Storage sites on this machine, read back from the catalogue and the site records on their servers. */
class SiteTest extends ISPackTestBase
{
	/** The registered sites by id: "address:port". */
	private String sites()
	{
		// The count filled into n is never checked; only the vector's entries are used. Entries
		// are joined in list order and separated by single spaces. The trailing space is trimmed,
		// so site 1 at basePort+1 alone gives "1=" + HOST + ":" + (basePort+1), and an empty list
		// gives "".
		JPDBInteger n = new JPDBInteger();
		Vector list = new Vector();
		assertEquals(1, server.JPISGetSitesList(cab, n, list));
		StringBuilder s = new StringBuilder();
		for (Object o : list) {
			JPDBISAddress a = (JPDBISAddress) o;
			s.append(a.m_nId).append('=').append(a.m_strAddress).append(':').append(a.m_strPort).append(' ');
		}
		return s.toString().trim();
	}

	/** The site record the storage server at port keeps for id, as the recovery reads it. */
	private JPISRecoverSite record(short id, int port) throws JPISException
	{
		// The record is filled by the storage server at HOST:port, not by the catalogue, so a test
		// can check what that server itself holds for the site.
		JPISRecoverSite info = new JPISRecoverSite();
		CPISIOInterface.ISRecoverSite_MT(id, HOST, (short) port, info);
		return info;
	}

	private File serverFolder(int port)
	{
		// The folder is HOST_port under ispack.sms.root. The tests treat its existence as the sign
		// that a storage server was started for that port.
		return new File(System.getProperty("ispack.sms.root"), HOST + "_" + port);
	}

	@Test
	void registerSiteFormsListTheSitesAndWriteTheirRecords() throws Exception
	{
		// homeSite(1) puts site 1 at basePort+1. Three RegisterSite_MT overloads then add one site
		// each on ports of their own: one with no extra arguments and two with extra trailing
		// arguments of different shapes.
		short one = homeSite(1);
		JPDBShort two = new JPDBShort(), three = new JPDBShort(), four = new JPDBShort();
		CPISRegisterTxn.RegisterSite_MT(null, HOST, (short) 0, cab, HOST, (short) (basePort + 2), "Site2", two);
		CPISRegisterTxn.RegisterSite_MT(null, HOST, (short) 0, cab, HOST, (short) (basePort + 3), "Site3", three, (short) 1, "user", "secret", "ns");
		CPISRegisterTxn.RegisterSite_MT(null, HOST, (short) 0, cab, HOST, (short) (basePort + 4), "Site4", four, (short) 1, "ak", "sk", 'N', "", "");
		// The expected string follows registration order, with site 1 first and site 4 last.
		assertEquals(one + "=" + HOST + ":" + (basePort + 1) + " " + two.value + "=" + HOST + ":" + (basePort + 2) + " " + three.value + "=" + HOST
				+ ":" + (basePort + 3) + " " + four.value + "=" + HOST + ":" + (basePort + 4), sites());
		// The storage server at basePort+2 returns the id, name and port that site 2 was
		// registered with.
		JPISRecoverSite rec = record(two.value, basePort + 2);
		assertEquals(two.value, rec.m_sSiteId);
		assertEquals("Site2", rec.m_strSiteName);
		assertEquals(basePort + 2, rec.m_sPortId);
		assertEquals("Site4", record(four.value, basePort + 4).m_strSiteName);

		// a name longer than 34 characters is refused before anything is written
		assertEquals(-6001, server.JPISRegisterSite(cab, HOST, (short) (basePort + 5), "S".repeat(35), new JPDBShort()));
		assertThrows(JPISException.class, () -> CPISRegisterTxn.RegisterSite_MT(null, HOST, (short) 0, cab, HOST, (short) (basePort + 5),
				"S".repeat(35), new JPDBShort()));
		// No folder exists for basePort+5, so no storage server was started there. The count below
		// shows that the catalogue still holds four sites.
		assertFalse(serverFolder(basePort + 5).exists());
		assertEquals(4, sites().split(" ").length);
	}

	@Test
	void changeSitePropertyMovesASiteAndKeepsWhatIsNotGiven() throws Exception
	{
		short one = homeSite(1), two = site(2);
		Vector info = new Vector();
		// The moved address and port come back in the first element of info.
		assertEquals(1, server.JPISChangeSiteProperty(cab, HOST, (short) (basePort + 3), "Moved", one, info));
		assertEquals(HOST + ":" + (basePort + 3), ((JPDBISAddress) info.get(0)).m_strAddress + ":" + ((JPDBISAddress) info.get(0)).m_strPort);
		// port 0 keeps the stored port
		CPISRegisterTxn.ChangeSiteProperty_MT(null, HOST, (short) 0, cab, HOST, (short) 0, "Renamed", two, new Vector());
		// A non-zero port moves site two to basePort+4, even though the name is empty. The sites()
		// check below shows both moves.
		CPISRegisterTxn.ChangeSiteProperty_MT(null, HOST, (short) 0, cab, HOST, (short) (basePort + 4), "", two, new Vector(), "<UserName>u</UserName>");
		assertEquals(one + "=" + HOST + ":" + (basePort + 3) + " " + two + "=" + HOST + ":" + (basePort + 4), sites());
		// no address and port 0: only the name changes, at the stored address and port
		short vol = volume(one, "OnOne", 5);
		// The second-argument output of JPISGetVolumeAttributes follows the site's name, so the
		// rename is observed through a volume on site one. The value is compared trimmed.
		JPDBString name = new JPDBString();
		assertEquals(1, server.JPISChangeSiteProperty(cab, "", (short) 0, "NewName", one, new Vector()));
		assertEquals(1, server.JPISGetVolumeAttributes(cab, vol, new JPDBShort(), name, new JPDBString(), new JPDBShort(), new JPDBChar(), new JPDBString()));
		assertEquals("NewName", name.value.trim());
		CPISRegisterTxn.ChangeSiteProperty_MT(null, HOST, (short) 0, cab, "", (short) 0, "NewName2", one, new Vector());
		assertEquals(1, server.JPISGetVolumeAttributes(cab, vol, new JPDBShort(), name, new JPDBString(), new JPDBShort(), new JPDBChar(), new JPDBString()));
		assertEquals("NewName2", name.value.trim());
		// Neither name-only change touched the address or port set earlier.
		assertEquals(one + "=" + HOST + ":" + (basePort + 3) + " " + two + "=" + HOST + ":" + (basePort + 4), sites());

		// Site id 99 is not registered, so both entry points fail. The list is unchanged
		// afterwards.
		assertNotEquals(1, server.JPISChangeSiteProperty(cab, HOST, (short) (basePort + 5), "Nowhere", (short) 99, new Vector()));
		assertThrows(JPISException.class, () -> CPISRegisterTxn.ChangeSiteProperty_MT(null, HOST, (short) 0, cab, HOST, (short) 0, "X", (short) 99, new Vector()));
		assertEquals(one + "=" + HOST + ":" + (basePort + 3) + " " + two + "=" + HOST + ":" + (basePort + 4), sites());
	}

	@Test
	void webProcessOfASiteIsSetAndReadBack() throws Exception
	{
		short one = homeSite(1);
		site(2);
		JPDBString address = new JPDBString();
		JPDBShort port = new JPDBShort();
		// Registers web.local:8080 as the web process of site one. GET_WEB below ignores the empty
		// address and zero port it is given and returns the stored pair.
		CPISRegisterTxn.WebProcessForSite_MT(null, HOST, (short) 0, cab, one, "web.local", (short) 8080, JPISConstants.REGISTER_WEB, address, port);
		JPDBString readAddress = new JPDBString();
		JPDBShort readPort = new JPDBShort();
		CPISRegisterTxn.WebProcessForSite_MT(null, HOST, (short) 0, cab, one, "", (short) 0, JPISConstants.GET_WEB, readAddress, readPort);
		assertEquals("web.local:8080", readAddress.value + ":" + readPort.value);

		// An unknown site id makes the GET_WEB call throw.
		assertThrows(JPISException.class, () -> CPISRegisterTxn.WebProcessForSite_MT(null, HOST, (short) 0, cab, (short) 99, "", (short) 0,
				JPISConstants.GET_WEB, new JPDBString(), new JPDBShort()));
	}

	@Test
	void recoverSiteRegistersAgainWhatItsServerKeeps() throws Exception
	{
		short one = homeSite(1), two = site(2);
		JPDBInteger stat = new JPDBInteger();
		// Site two is unregistered directly through JtsIsrvr. Success there is a stat of 0, not
		// the status 1 that the JPIS calls return.
		server.JtsIsrvr.NGOISUnRegisterSite(cab, two, stat);
		assertEquals(0, stat.value);
		assertEquals(one + "=" + HOST + ":" + (basePort + 1), sites());

		JPDBString name = new JPDBString();
		// Recovery at the port of site two's own server registers the site again under its old id
		// and port. It also returns the name that server kept.
		assertEquals(1, server.JPISRecoverSite(cab, two, HOST, (short) (basePort + 2), name));
		assertEquals("Site2", name.value);
		assertEquals(one + "=" + HOST + ":" + (basePort + 1) + " " + two + "=" + HOST + ":" + (basePort + 2), sites());

		// the mistake: the server of site 1 keeps no record of site 2
		assertNotEquals(1, server.JPISRecoverSite(cab, two, HOST, (short) (basePort + 1), new JPDBString()));
	}

	@Test
	void storageConnectsAndDisconnects() throws Exception
	{
		// Only one storage connection is held at a time. A second connect while connected throws,
		// and so does a second disconnect.
		CPISIOInterface.ISConnectToSMS(HOST, (short) (basePort + 1));
		assertTrue(serverFolder(basePort + 1).isDirectory());
		assertThrows(JPISException.class, () -> CPISIOInterface.ISConnectToSMS(HOST, (short) (basePort + 2)));
		CPISIOInterface.ISDisconnectFromSMS();
		assertThrows(JPISException.class, CPISIOInterface::ISDisconnectFromSMS);

		// Remote connections are held in separate CSMSRqstr objects, so two can be open at once to
		// different ports.
		CSMSRqstr a = new CSMSRqstr(), b = new CSMSRqstr();
		CPISIOInterface.ISConnectToRemoteSMS(a, HOST, (short) (basePort + 2));
		CPISIOInterface.ISConnectToRemoteSMS_MT(b, HOST, (short) (basePort + 3), false, null);
		assertTrue(serverFolder(basePort + 2).isDirectory() && serverFolder(basePort + 3).isDirectory());
		CPISIOInterface.ISDisconnectFromRemoteSMS(a);
		CPISIOInterface.ISDisconnectFromRemoteSMS_MT(b, false, null);
		// A null requester is rejected with error -6017, read from m_nError.
		JPISException e = assertThrows(JPISException.class, () -> CPISIOInterface.ISDisconnectFromRemoteSMS_MT(null, false, null));
		assertEquals(-6017, e.m_nError);
		// An empty host makes the remote connect throw.
		assertThrows(JPISException.class, () -> CPISIOInterface.ISConnectToRemoteSMS_MT(new CSMSRqstr(), "", (short) basePort, false, null));
	}
}
