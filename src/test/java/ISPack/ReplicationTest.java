/*
 * Checks that documents reach replica sites and are served from them. Each test adds documents to
 * a volume, sets up replication in a different way, and reads every document back with a chosen
 * preferred site. readFrom returns the name of the site that actually served the bytes, so the
 * assertions show whether a copy exists there. The setups are replication at add time ('A'), lazy
 * replication followed by ReplicateVolume, block and single-document replication through the _MT
 * calls, and the error results for invalid replica sites.
 */
package ISPack;

import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/** Replication of volumes and blocks, and the replicas of an added document: two or three sites on this machine. */
class ReplicationTest extends ISPackTestBase
{
	/** Reads the document with site as the preferred site; returns the name of the site that served it. */
	private String readFrom(short site, JPISIsIndex index, File original) throws Exception
	{
		// The file name includes the site and the document index, so reading one document from
		// several sites never overwrites an earlier copy.
		File back = new File(work, "back" + site + "_" + index.m_nDocIndex);
		JPDBString name = new JPDBString();
		// The volume id and document index come from the index returned when the document was
		// added. The site that served the read comes back in name.
		assertEquals(1, server.JPISGetDocInFile_MT(null, HOST, (short) 0, cab, site, index.m_sVolumeId, index.m_nDocIndex, "", back.getPath(), name));
		assertArrayEquals(read(original), read(back));
		// Surrounding spaces are trimmed before the site name is compared with values such as
		// "Site1".
		return name.value.trim();
	}

	private File[] files(String prefix) throws Exception
	{
		return new File[] { bytes(prefix + "a.bin", 3000), tiff(prefix + "b.tif", 2) };
	}

	@Test
	void addedDocumentsAreCopiedToEveryReplicaSite() throws Exception
	{
		short home = homeSite(1), s2 = site(2), s3 = site(3);
		// Replicate type 'A' with two replica sites: each add is expected to reach all three sites
		// without any further call.
		short vol = replicated(home, "RepA", 'A', s2, s3);
		for (File f : files("add")) {
			JPISIsIndex index = add(vol, f);
			assertEquals("Site1", readFrom(home, index, f));
			assertEquals("Site2", readFrom(s2, index, f));
			assertEquals("Site3", readFrom(s3, index, f));
		}
	}

	@Test
	void replicateVolumeCopiesTheDocumentsOfALazyVolume() throws Exception
	{
		short home = homeSite(1), s2 = site(2);
		short vol = replicated(home, "RepL", 'L', s2);
		File[] f = files("lazy");
		JPISIsIndex[] index = { add(vol, f[0]), add(vol, f[1]) };
		// Under lazy replication ('L') nothing is copied when a document is added, so a read that
		// prefers s2 is still served by Site1.
		assertEquals("Site1", readFrom(s2, index[0], f[0]));
		// After ReplicateVolume to s2, both documents are served by Site2.
		assertEquals(1, server.JPISReplicateVolume(cab, vol, s2, 7, new JPDBInteger(), new JPDBShort()));
		for (int i = 0; i < 2; i++)
			assertEquals("Site2", readFrom(s2, index[i], f[i]));
	}

	@Test
	void replicateVolumeBlockCopiesToTheClientsOwnSite() throws Exception
	{
		// Here the client's own site is 2 and the volume lives on site 1, so copying block 0 to s2
		// brings the documents to the client's site.
		short home = site(1), s2 = homeSite(2);
		short vol = volume(home, "RepBlk", 10);
		File[] f = files("blk");
		JPISIsIndex[] index = { add(vol, f[0]), add(vol, f[1]) };
		assertEquals(1, server.JPISAddSiteForVolReplication(cab, vol, s2, "SMS:LABEL1\\RepBlk2"));
		// Block 0 is the only block replicated, and both documents read back from Site2, so both
		// were stored in block 0.
		assertEquals(1, server.JPISReplicateVolumeBlock(cab, vol, s2, 0, 7, new JPDBInteger(), new JPDBShort()));
		for (int i = 0; i < 2; i++)
			assertEquals("Site2", readFrom(s2, index[i], f[i]));
	}

	@Test
	void replicationCallsOfTheMultiThreadedApi() throws Exception
	{
		short home = homeSite(1), s2 = site(2), s3 = site(3);
		short vol = volume(home, "RepMT", 10);
		File[] f = files("mt");
		JPISIsIndex[] index = { add(vol, f[0]), add(vol, f[1]) };
		// The _MT variants take host and port in place of a registered session. Port 0 is passed
		// here as it is elsewhere for this host.
		CPISVolumeTxn.AddSiteForVolReplication_MT(null, HOST, (short) 0, cab, vol, s2, "SMS:LABEL1\\RepMT2");
		CPISVolumeTxn.AddSiteForVolReplication_MT(null, HOST, (short) 0, cab, vol, s3, "SMS:LABEL1\\RepMT3");
		CPISVolumeTxn.ReplicateVolume_MT(null, HOST, (short) 0, cab, vol, s2, 7, new JPDBInteger(), new JPDBShort());
		CPISVolumeTxn.ReplicateVolumeBlock_MT(null, HOST, (short) 0, cab, vol, s3, 0, 7, new JPDBInteger(), new JPDBShort());
		for (int i = 0; i < 2; i++) {
			assertEquals("Site2", readFrom(s2, index[i], f[i]));
			assertEquals("Site3", readFrom(s3, index[i], f[i]));
		}
		// Once s3 is no longer a replica site, a read preferring s3 falls back to Site1.
		CPISVolumeTxn.DeleteSiteForVolReplication_MT(null, HOST, (short) 0, cab, vol, s3);
		assertEquals("Site1", readFrom(s3, index[0], f[0]));
	}

	@Test
	void replicateDocumentCopiesSingleDocuments() throws Exception
	{
		short home = homeSite(1), s2 = site(2);
		short vol = volume(home, "RepDoc", 10);
		File[] f = files("doc");
		JPISIsIndex[] index = { add(vol, f[0]), add(vol, f[1]) };
		CPISVolumeTxn.AddSiteForVolReplication_MT(null, HOST, (short) 0, cab, vol, s2, "SMS:LABEL1\\RepDoc2");
		for (int i = 0; i < 2; i++) {
			// The two extra host/port pairs use basePort+1 and basePort+2, which the other tests
			// show to be the storage ports of sites 1 and 2.
			CPISDocumentTxn.ReplicateDocument_MT(null, HOST, (short) 0, null, HOST, (short) (basePort + 1), null, HOST,
					(short) (basePort + 2), cab, index[i], s2, 7, false, null, new JPDBString(), new JPDBInteger(), new JPDBShort());
			assertEquals("Site2", readFrom(s2, index[i], f[i]));
		}
	}

	@Test
	void replicaSiteMustBeAnotherKnownSite() throws Exception
	{
		short home = homeSite(1), s2 = site(2);
		short vol = volume(home, "RepErr", 10);
		// A volume's home site cannot be its own replica: the expected result is 60006.
		assertEquals(60006, server.JPISAddSiteForVolReplication(cab, vol, home, "SMS:LABEL1\\RepErr1"));
		// s2+5 is a site id that was never registered, so the expected result is 60002, the same
		// code the label query returns for an unknown site.
		assertEquals(60002, server.JPISAddSiteForVolReplication(cab, vol, (short) (s2 + 5), "SMS:LABEL1\\RepErrX"));
		// s2 was never added as a replica site of this volume, so ReplicateVolume to it returns
		// 60008.
		assertEquals(60008, server.JPISReplicateVolume(cab, vol, s2, 7, new JPDBInteger(), new JPDBShort()));
	}
}
