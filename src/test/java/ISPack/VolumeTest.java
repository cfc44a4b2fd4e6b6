/*
 * Covers the life of a volume: creating it with or without replicas, renaming it, and changing its
 * block size, replicate type, one-PN-file-per-doc setting and default path. It also covers
 * deleting a replica and deleting the volume. Checks go through JPISGetVolumeAttributes, whose
 * outputs land in shared fields, through block files under each site's storage folder, and by
 * reading documents back. Most jobs are run once through the JPIS status call and once through the
 * throwing CPISVolumeTxn _MT call, on separate volumes.
 */
package ISPack;

import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISReplicaSiteList;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/** Volume jobs: create, rename, change block size / replicate type / one PN file per doc / default path, delete replica, delete. */
class VolumeTest extends ISPackTestBase
{
	/** The folder of a volume's blocks on site n's storage server. */
	File folder(int n, String dir)
	{
		// Site n's storage server is assumed at basePort+n, as homeSite and site register them.
		return new File(System.getProperty("ispack.sms.root"), HOST + "_" + (basePort + n) + "/LABEL1/" + dir);
	}

	/**
	 * attributes() writes into these fields, and each later call overwrites them. Check the values
	 * before the next call. JUnit makes a new test instance for each test method, so the fields do
	 * not carry over between tests.
	 */
	JPDBString name = new JPDBString(), path = new JPDBString();
	JPDBShort size = new JPDBShort();
	JPDBChar type = new JPDBChar();

	int attributes(short vol)
	{
		// The first short and first string outputs are discarded.
		return server.JPISGetVolumeAttributes(cab, vol, new JPDBShort(), new JPDBString(), name, size, type, path);
	}

	void readBack(JPISIsIndex index, File original) throws Exception
	{
		// Documents with the same index overwrite the same back file. That is harmless because
		// each comparison finishes before the next read-back.
		File back = new File(work, "back" + index.m_nDocIndex);
		assertEquals(1, server.JPISGetDocInFile(cab, index, "", back.getPath(), new JPDBString()));
		assertArrayEquals(read(original), read(back));
	}

	@Test
	void createVolumeWritesBlockHeaderAndRejectsBadArguments() throws Exception
	{
		short home = homeSite(1);
		short v1 = volume(home, "VolA", 5), v2 = volume(home, "VolB", 5);
		// Volume ids start at 1 in a fresh catalogue. Volume 1's block 0 is therefore PN001000.001
		// at 433 bytes, and volume 2's block 0 is PN002000.001.
		assertEquals(433, new File(folder(1, "VolA"), "PN001000.001").length());
		assertEquals(433, new File(folder(1, "VolB"), "PN002000.001").length());
		File a = bytes("a", 3000), b = tiff("b.tif", 2);
		readBack(add(v1, a), a);
		readBack(add(v2, b), b);
		JPDBShort id = new JPDBShort();
		// Block size 0 is refused, and so is a path without the "SMS:" prefix. Both answer -6001
		// and create no folder.
		assertEquals(-6001, server.JPISCreateVolume(cab, home, "Bad", (short) 0, "SMS:LABEL1\\Bad", 'A', (short) 0, new Vector(), id));
		assertEquals(-6001, server.JPISCreateVolume(cab, home, "Bad", (short) 5, "LABEL1\\Bad", 'A', (short) 0, new Vector(), id));
		assertFalse(folder(1, "Bad").exists());
	}

	@Test
	void createVolumeMTWithAndWithoutEncryption() throws Exception
	{
		short home = homeSite(1);
		JPDBShort plain = new JPDBShort(), secret = new JPDBShort();
		CPISVolumeTxn.CreateVolume_MT(null, HOST, (short) 0, cab, home, "Plain", (short) 5, "SMS:LABEL1\\Plain", 'A', plain);
		// The longer overload is given 'Y' and a scheme name. It takes volume id 2, and Plain
		// takes id 1.
		CPISVolumeTxn.CreateVolume_MT(null, HOST, (short) 0, cab, home, "Secret", (short) 5, "SMS:LABEL1\\Secret", 'A', 'Y', "AES", secret);
		assertTrue(new File(folder(1, "Plain"), "PN001000.001").exists());
		assertTrue(new File(folder(1, "Secret"), "PN002000.001").exists());
		JPDBShort perDoc = new JPDBShort();
		// A third overload adds a trailing "N" and gives volume id 3.
		CPISVolumeTxn.CreateVolume_MT(null, HOST, (short) 0, cab, home, "PerDoc", (short) 5, "SMS:LABEL1\\PerDoc", 'A', 'N', "", "", perDoc, "N");
		assertTrue(new File(folder(1, "PerDoc"), "PN003000.001").exists());
		File a = bytes("a", 2000), b = bytes("b", 4000);
		readBack(add(plain.value, a), a);
		JPISIsIndex index = add(secret.value, b);
		File back = new File(work, "back");
		// This read names the site, volume id and document index directly instead of passing an
		// index object.
		assertEquals(1, server.JPISGetDocInFile_MT(null, HOST, (short) 0, cab, home, secret.value, index.m_nDocIndex, "", back.getPath(), new JPDBString()));
		assertArrayEquals(read(b), read(back));
		assertThrows(JPISException.class, () -> CPISVolumeTxn.CreateVolume_MT(null, HOST, (short) 0, cab, home, "Bad", (short) 0, "SMS:LABEL1\\Bad", 'A', new JPDBShort()));
		assertFalse(folder(1, "Bad").exists());
	}

	@Test
	void renameVolume() throws Exception
	{
		short home = homeSite(1);
		short v1 = volume(home, "Old1", 5), v2 = volume(home, "Old2", 5);
		assertEquals(1, server.JPISRenameVolume(cab, v1, "New1"));
		CPISVolumeTxn.RenameVolume_MT(null, HOST, (short) 0, cab, v2, "New2");
		JPDBShort id = new JPDBShort();
		assertEquals(1, server.JPISGetVolumeIdFromName(cab, "New1", id));
		assertEquals(v1, id.value);
		assertEquals(1, server.JPISGetVolumeIdFromName(cab, "New2", id));
		assertEquals(v2, id.value);
		// The rename is also written into the block file header, which is checked by reading it as
		// UTF-8.
		assertTrue(new String(read(new File(folder(1, "Old1"), "PN001000.001")), "UTF-8").contains("New1"));
		assertTrue(new String(read(new File(folder(1, "Old2"), "PN002000.001")), "UTF-8").contains("New2"));
		// New2 already belongs to v2, so a second volume cannot take that name.
		assertNotEquals(1, server.JPISRenameVolume(cab, v1, "New2"));
	}

	@Test
	void changeBlockSizeReplicateTypeAndOnePNFile() throws Exception
	{
		short home = homeSite(1);
		short v1 = volume(home, "V1", 5), v2 = volume(home, "V2", 5);
		assertEquals(1, server.JPISChangeVolBlockSize(cab, v1, (short) 7));
		CPISVolumeTxn.ChangeVolBlockSize_MT(null, HOST, (short) 0, cab, v2, (short) 9);
		assertEquals(1, server.JPISChangeReplicateType(cab, v1, 'L'));
		CPISVolumeTxn.ChangeReplicateType_MT(null, HOST, (short) 0, cab, v2, 'L');
		CPISVolumeTxn.ChangeOnePNFilePerDoc_MT(null, HOST, (short) 0, cab, v2, 'Y');
		// The one-PN-file setting is not among the attributes read here, so only size and type are
		// checked.
		assertEquals(1, attributes(v1));
		assertEquals(7, size.value);
		assertEquals('L', type.value);
		assertEquals(1, attributes(v2));
		assertEquals(9, size.value);
		assertEquals('L', type.value);
		assertEquals(-6001, server.JPISChangeVolBlockSize(cab, v1, (short) 0));
		assertEquals(-6001, server.JPISChangeReplicateType(cab, v1, 'X'));
		// Invalid values are refused: 'X' for the replicate type or one-PN setting, and 0 for the
		// block size.
		assertThrows(JPISException.class, () -> CPISVolumeTxn.ChangeOnePNFilePerDoc_MT(null, HOST, (short) 0, cab, v2, 'X'));
		assertThrows(JPISException.class, () -> CPISVolumeTxn.ChangeVolBlockSize_MT(null, HOST, (short) 0, cab, v2, (short) 0));
		// The failed changes left v1's block size at 7.
		assertEquals(1, attributes(v1));
		assertEquals(7, size.value);
	}

	@Test
	void changeDefaultPathStartsABlockThere() throws Exception
	{
		short home = homeSite(1);
		short v1 = volume(home, "P1", 5), v2 = volume(home, "P2", 5);
		assertEquals(1, server.JPISChangeDefVolumePath(cab, v1, home, "SMS:LABEL1\\Elsewhere1"));
		CPISVolumeTxn.ChangeDefVolumePath_MT(null, HOST, (short) 0, cab, v2, home, "SMS:LABEL1\\Elsewhere2");
		// The new default path gets a new block right away: block 1, so PN001001.001 for volume 1.
		assertTrue(new File(folder(1, "Elsewhere1"), "PN001001.001").exists());
		assertTrue(new File(folder(1, "Elsewhere2"), "PN002001.001").exists());
		File a = bytes("a", 1000);
		readBack(add(v1, a), a);
		assertEquals(1, attributes(v1));
		assertEquals("SMS:LABEL1\\Elsewhere1", path.value);
		// A path without the "SMS:" prefix is refused with -6001.
		assertEquals(-6001, server.JPISChangeDefVolumePath(cab, v1, home, "LABEL1\\NoPrefix"));
		// the storage server refuses the new block: the call fails and no block is added
		assertTrue(new File(folder(1, "Refused"), "PN001002.001").mkdirs());
		assertNotEquals(1, server.JPISChangeDefVolumePath(cab, v1, home, "SMS:LABEL1\\Refused"));
		JPDBInteger blocks = new JPDBInteger();
		assertEquals(1, server.JPISGetVolumeBlocksList(cab, v1, home, blocks, new Vector()));
		// The two blocks are block 0 and block 1 in Elsewhere1. The refused block 2 was not
		// recorded.
		assertEquals(2, blocks.value);
	}

	@Test
	void deleteVolumeReplica() throws Exception
	{
		short home = homeSite(1), rep = site(2);
		Vector reps = new Vector();
		JPISReplicaSiteList r = new JPISReplicaSiteList();
		r.m_sReplicaSite = rep;
		r.m_strReplicaPath = "SMS:LABEL1\\Rep";
		reps.add(r);
		JPDBShort v1 = new JPDBShort(), v2 = new JPDBShort();
		// The trailing arguments give one replica, taken from the reps list, at site 2 under the
		// Rep folder.
		assertEquals(1, server.JPISCreateVolume(cab, home, "R1", (short) 5, "SMS:LABEL1\\R1", 'A', (short) 1, reps, v1));
		r.m_strReplicaPath = "SMS:LABEL1\\Rep2";
		assertEquals(1, server.JPISCreateVolume(cab, home, "R2", (short) 5, "SMS:LABEL1\\R2", 'A', (short) 1, reps, v2));
		// The replica's block file on site 2 ends in .002, while the same block on site 1 ends in
		// .001.
		assertTrue(new File(folder(2, "Rep"), "PN001000.002").exists());
		JPDBInteger n = new JPDBInteger();
		assertEquals(1, server.JPISGetSitesForVolume(cab, v1.value, n, new Vector()));
		assertEquals(1, n.value);
		assertEquals(1, server.JPISDeleteVolumeReplica(cab, v1.value, rep));
		CPISVolumeTxn.DeleteVolumeReplica_MT(null, HOST, (short) 0, cab, v2.value, rep);
		assertFalse(new File(folder(2, "Rep"), "PN001000.002").exists());
		assertFalse(new File(folder(2, "Rep2"), "PN002000.002").exists());
		assertEquals(1, server.JPISGetSitesForVolume(cab, v1.value, n, new Vector()));
		// With the replica deleted, v1 lists no sites and its replica files are gone. Deleting the
		// replica again fails.
		assertEquals(0, n.value);
		assertNotEquals(1, server.JPISDeleteVolumeReplica(cab, v1.value, rep));
	}

	@Test
	void deleteVolumeRemovesItsFiles() throws Exception
	{
		short home = homeSite(1);
		short v1 = volume(home, "D1", 5), v2 = volume(home, "D2", 5), v3 = volume(home, "Keep", 5);
		File a = bytes("a", 3000), b = bytes("b", 3000);
		add(v1, a);
		add(v2, b);
		JPISIsIndex kept = add(v3, a);
		// v1 gets a second block, so deletion must remove files from two blocks.
		assertEquals(1, server.JPISCreateVolBlock(cab, v1, home));
		add(v1, b);
		assertEquals(1, server.JPISDeleteVolume(cab, v1));
		CPISVolumeTxn.DeleteVolume_MT(null, HOST, (short) 0, cab, v2);
		// Both folders remain but are empty. v3's document is still readable.
		assertEquals(0, folder(1, "D1").list().length);
		assertEquals(0, folder(1, "D2").list().length);
		readBack(kept, a);
		assertNotEquals(1, server.JPISDeleteVolume(cab, v1));
		// After deletion, v1 cannot be deleted again and v2 no longer has attributes.
		assertNotEquals(1, attributes(v2));
	}
}
