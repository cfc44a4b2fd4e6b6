/*
 * Checks the catalogue, block and report queries of CImageServer against volumes and documents the
 * tests themselves create. ids reduces the result vectors of sites, addresses, replication stats
 * and fragments to id lists, and labels does the same for storage label lists. Later tests check
 * that storage labels, missing block files and ini details can also be queried straight from a
 * storage server by host and port. The last test shows that a block file recovered into a new
 * cabinet rebuilds the volume and serves the old document index.
 */
package ISPack;

import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.*;
import NSMS.SMSVolumeInfo;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.time.LocalDate;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

class ReportTest extends ISPackTestBase
{
	/**
	 * Replication stat entries give their site id rather than an id of their own. Anything that is
	 * not an address, site or stat is cast to a fragment.
	 */
	private static List<Integer> ids(Vector v)
	{
		List<Integer> l = new ArrayList<>();
		for (Object o : v)
			l.add(o instanceof JPDBISAddress ? ((JPDBISAddress) o).m_nId : o instanceof JPDBISSite ? ((JPDBISSite) o).m_nId
				: o instanceof JPDBISRepStat ? ((JPDBISRepStat) o).m_nSiteId : ((JPDBFragment) o).m_nId);
		return l;
	}

	private static List<String> labels(Vector v)
	{
		List<String> l = new ArrayList<>();
		for (Object o : v)
			l.add(((SMSVolumeInfo) o).label);
		return l;
	}

	/** A volume of 1 MB blocks on LABEL1 with the given replicate type. */
	private short volume(short site, String name, char repType)
	{
		JPDBShort id = new JPDBShort();
		// Block size 1 and the 'A' or 'L' replicate type set per call; the int overload used with
		// 10 and 5 comes from the base class.
		assertEquals(1, server.JPISCreateVolume(cab, site, name, (short) 1, "SMS:LABEL1\\" + name, repType, (short) 0, new Vector(), id));
		return id.value;
	}

	@Test
	void catalogueListsSitesAndVolumesAsRegistered()
	{
		short home = homeSite(1), s2 = site(2), s3 = site(3);
		short a = volume(home, "VolA", 10), b = volume(s2, "VolB", 5);
		assertEquals(1, server.JPISAddSiteForVolReplication(cab, a, s3, "SMS:LABEL1\\VolA"));

		JPDBInteger n = new JPDBInteger();
		Vector sites = new Vector();
		assertEquals(1, server.JPISGetSitesList(cab, n, sites));
		// Sites are listed in ascending id order, and the out-parameter n carries the same count
		// of 3.
		assertEquals(List.of((int) home, (int) s2, (int) s3), ids(sites));
		assertEquals(3, n.value);
		// The second site's port is reported as a string, basePort + 2.
		assertEquals(String.valueOf(basePort + 2), ((JPDBISAddress) sites.get(1)).m_strPort);
		// The overload with an extra argument of 7 still returns all three sites.
		assertEquals(1, server.JPISGetSitesList(cab, n, sites, 7));
		assertEquals(3, sites.size());

		Vector vols = new Vector();
		assertEquals(1, server.JPISGetVolumesList(cab, n, vols));
		assertEquals(List.of((int) a, (int) b), ids(vols));
		assertEquals("VolB", ((JPDBISIdPath) vols.get(1)).m_strPath);

		JPDBShort homeOut = new JPDBShort(), size = new JPDBShort(), id = new JPDBShort();
		JPDBString siteName = new JPDBString(), name = new JPDBString(), path = new JPDBString();
		JPDBChar rep = new JPDBChar();
		assertEquals(1, server.JPISGetVolumeAttributes(cab, b, homeOut, siteName, name, size, rep, path));
		assertEquals(List.of(s2, "Site2", "VolB", (short) 5, 'A', "SMS:LABEL1\\VolB"),
				List.of(homeOut.value, siteName.value, name.value, size.value, rep.value, path.value));

		// Leading and trailing spaces and lower case still find VolB, so the name lookup trims and
		// ignores case.
		assertEquals(1, server.JPISGetVolumeIdFromName(cab, " volb ", id));
		assertEquals(b, id.value);
		// An unknown volume name gives 60003 instead of an exception.
		assertEquals(60003, server.JPISGetVolumeIdFromName(cab, "NoSuchVol", id));

		Vector forVol = new Vector();
		assertEquals(1, server.JPISGetSitesForVolume(cab, a, n, forVol));
		// Only the added replica site is listed. The home site of the volume is not included.
		assertEquals(List.of((int) s3), ids(forVol));
		assertEquals(1, server.JPISGetSitesForVolume(cab, b, n, forVol));
		// Volume b has no replica sites, so the count is 0.
		assertEquals(0, n.value);
	}

	@Test
	void blockListsFollowTheBlocksCreated() throws Exception
	{
		short home = homeSite(1), rep = site(2);
		short vol = volume(home, "Lazy", 'L');
		assertEquals(1, server.JPISAddSiteForVolReplication(cab, vol, rep, "SMS:LABEL1\\Lazy"));
		// Two 700,000-byte documents cannot share a 1 MB block, so they fill blocks 0 and 1.
		add(vol, bytes("a.bin", 700_000));
		add(vol, bytes("b.bin", 700_000));
		JPDBInteger n = new JPDBInteger();
		Vector blocks = new Vector();
		assertEquals(1, server.JPISGetVolumeBlocksList(cab, vol, home, n, blocks));
		assertEquals(List.of(0, 1), ids(blocks));
		// Creates a third, empty block, id 2.
		assertEquals(1, server.JPISCreateVolBlock(cab, vol, home));
		assertEquals(1, server.JPISGetVolumeBlocksList(cab, vol, home, n, blocks, 1));
		// With the extra argument 1 the list comes back in descending order.
		assertEquals(List.of(2, 1, 0), ids(blocks));
		assertEquals(3, n.value);
		// Lazy replication: the two blocks holding documents wait for the replica site; the empty one does not.
		assertEquals(1, server.JPISGetVolumeBlocksListForReplication(cab, vol, rep, n, blocks));
		// Block 2 holds no document and is left out, even though the lazy replica site has copied
		// nothing yet.
		assertEquals(List.of(0, 1), ids(blocks));
	}

	@Test
	void reportsSumTheStoredDocuments() throws Exception
	{
		short home = homeSite(1), rep = site(2);
		short a = volume(home, "Sums", 'A'), other = volume(home, "Other", 'A');
		assertEquals(1, server.JPISAddSiteForVolReplication(cab, a, rep, "SMS:LABEL1\\Sums"));
		// 1000 + 2000 + 3000 = 6000 bytes on volume a. The 500 bytes on the other volume are not
		// counted in a's reports.
		JPISIsIndex d1 = add(a, bytes("1.bin", 1000)), d2 = add(a, bytes("2.bin", 2000)), d3 = add(a, bytes("3.bin", 3000));
		add(other, bytes("4.bin", 500));
		JPDBInteger sum = new JPDBInteger();
		assertEquals(1, server.JPISGetDataReport(cab, a, home, sum));
		assertEquals(6000, sum.value);
		// The replica site reports the same 6000, because replicate type 'A' copies each document
		// as it is added.
		assertEquals(1, server.JPISGetDataReport(cab, a, rep, sum));
		assertEquals(6000, sum.value);
		String today = LocalDate.now().toString();
		// Today's range covers the documents just added. A range in 2000 sums to 0, and a start
		// after the end is refused with -6001.
		assertEquals(1, server.JPISGetPeriodicDataReport(cab, a, home, today, today, sum));
		assertEquals(6000, sum.value);
		assertEquals(1, server.JPISGetPeriodicDataReport(cab, a, home, "2000-01-01", "2000-12-31", sum));
		assertEquals(0, sum.value);
		assertEquals(-6001, server.JPISGetPeriodicDataReport(cab, a, home, today, "2000-01-01", sum));

		JPDBShort h = new JPDBShort();
		JPDBInteger docs = new JPDBInteger(), nrep = new JPDBInteger();
		Vector stats = new Vector();
		assertEquals(1, server.JPISGetVolumeReplicationStatus(cab, a, h, docs, nrep, stats));
		// Home site, 3 documents, 1 replica site, and that site's stat entry also showing 3
		// documents.
		assertEquals(List.of(home, 3, 1, List.of((int) rep), 3),
				List.of(h.value, docs.value, nrep.value, ids(stats), ((JPDBISRepStat) stats.get(0)).m_nNoOfDocs));

		JPDBInteger size = new JPDBInteger();
		assertEquals(1, server.JPISGetDocSize(cab, d2, size));
		assertEquals(2000, size.value);
		// Deleting d1 and d3 leaves only d2, so both the sum and the document count drop to d2's
		// 2000 bytes and 1 document.
		assertEquals(1, server.JPISDeleteDocumentList(cab, 2, new Vector(List.of(d1, d3))));
		assertEquals(1, server.JPISGetDataReport(cab, a, home, sum));
		assertEquals(2000, sum.value);
		assertEquals(1, server.JPISGetVolumeReplicationStatus(cab, a, h, docs, nrep, stats));
		assertEquals(1, docs.value);
	}

	@Test
	void labelsAndDiagnosticsShowTheStorageServer() throws Exception
	{
		short home = homeSite(1), s2 = site(2);
		short port1 = (short) (basePort + 1), port2 = (short) (basePort + 2);
		JPDBShort id = new JPDBShort();
		assertEquals(1, server.JPISCreateVolume(cab, home, "Two", (short) 10, "SMS:LABEL2\\Two", 'A', (short) 0, new Vector(), id));
		volume(s2, "Far", 10);
		JPDBShort n = new JPDBShort();
		Vector list = new Vector();
		// The home site lists LABEL1 and LABEL2, with n set to the same count.
		assertEquals(1, server.JPISGetSMSLabels(cab, home, n, list));
		assertEquals(List.of("LABEL1", "LABEL2"), labels(list));
		assertEquals(2, n.value);
		assertEquals(1, server.JPISGetSMSLabels(cab, s2, n, list));
		assertEquals(List.of("LABEL1"), labels(list));
		// Site 9 was never registered, so the expected result is 60002.
		assertEquals(60002, server.JPISGetSMSLabels(cab, (short) 9, n, list));
		// Cleared before each _MT call so the assertion sees only the labels that call returned.
		list.clear();
		// These calls go straight to the storage server at port1 or port2 rather than through the
		// registered session.
		CPISIOInterface.ISGetSMSLabels_MT(home, HOST, port1, n, list);
		assertEquals(List.of("LABEL1", "LABEL2"), labels(list));
		list.clear();
		CPISIOInterface.ISGetSMSLabels_MT(s2, HOST, port2, n, list, cab, (short) 1, null);
		assertEquals(List.of("LABEL1"), labels(list));

		HashMap missing = new HashMap();
		// Of the two block file names asked about, only the second is reported missing, and n
		// counts it.
		CPISIOInterface.ISGetMissingFiles_MT(home, HOST, port1, new Vector(List.of("Two\\PN001000.001", "Two\\PN001009.001")), n, missing);
		assertEquals(Set.of("Two\\PN001009.001"), missing.keySet());
		assertEquals(1, n.value);
		JPDBString ini = new JPDBString();
		CPISIOInterface.ISGetIniDetails_MT(home, HOST, port1, ini);
		assertTrue(ini.value.contains("Labels=LABEL1,LABEL2"), ini.value);
	}

	@Test
	void recoveredBlockServesItsDocumentsInANewCabinet() throws Exception
	{
		short home = homeSite(1);
		short vol = volume(home, "Rec", 10);
		File tif = tiff("r.tif", 2), bin = bytes("r.bin", 3000);
		add(vol, tif);
		JPISIsIndex i2 = add(vol, bin);
		// A new session on a new cabinet that knows only the site: the block file (version 4.0) rebuilds the rest.
		String cab2 = cab + "r";
		// Ends the base session, so the cabinet below must be reached through the new local
		// server, which hides the field of the same name.
		assertEquals(1, server.JPISUnRegisterConnection());
		CImageServer server = new CImageServer(null, HOST, (short) 0, new IsrvrConnections());
		JPDBShort id = new JPDBShort();
		// The new cabinet knows only site 1 at its storage port. The volume and documents must
		// come from the recovered block file.
		assertEquals(1, server.JPISRegisterSite(cab2, HOST, (short) (basePort + 1), "Site1", id));
		assertEquals(1, server.JPISRegisterConnection(cab2, id.value));
		// Without the SMS: prefix the path is refused with -6001.
		assertEquals(-6001, server.JPISRecoverVolBlock(cab2, "LABEL1\\Rec\\PN001000.001"));
		assertEquals(1, server.JPISRecoverVolBlock(cab2, "SMS:LABEL1\\Rec\\PN001000.001"));

		JPDBShort homeOut = new JPDBShort(), size = new JPDBShort();
		JPDBString siteName = new JPDBString(), name = new JPDBString(), path = new JPDBString();
		JPDBChar rep = new JPDBChar();
		assertEquals(1, server.JPISGetVolumeAttributes(cab2, vol, homeOut, siteName, name, size, rep, path));
		// The site name is left out of the comparison. The rest matches what the original volume
		// was created with.
		assertEquals(List.of(home, "Rec", (short) 10, 'A', "SMS:LABEL1\\Rec"), List.of(homeOut.value, name.value, size.value, rep.value, path.value));
		JPDBInteger sum = new JPDBInteger();
		assertEquals(1, server.JPISGetDataReport(cab2, vol, home, sum));
		// The data report equals the two source files' lengths added together, so every document
		// of the block was rebuilt.
		assertEquals(tif.length() + bin.length(), sum.value);
		File back = new File(work, "back.bin");
		// i2 is the index from the old cabinet, and it still reads back the same bytes through
		// cab2.
		assertEquals(1, server.JPISGetDocInFile(cab2, i2, "", back.getPath(), new JPDBString()));
		assertArrayEquals(read(bin), read(back));
	}
}
