/*
 * Exercises volume block jobs: creating a new block, moving a block, compacting a volume or one
 * block, and locking and unlocking. Each job is checked through the files the site 1 storage
 * server writes, through block counts in the catalogue, and by reading documents back. Most tests
 * run the status-returning JPIS call on one volume and the throwing CPISVolumeTxn _MT call on a
 * second volume, then check both the same way.
 */
package ISPack;

import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/** Volume block jobs: create, move, compact, lock. */
class VolumeBlockTest extends ISPackTestBase
{
	/** The file of block blk of volume vol on site 1, in the folder dir of its label. */
	File block(String dir, short vol, int blk)
	{
		// Volume and block numbers are zero-padded to three digits. For example, volume 1, block 0
		// in folder B1 is HOST_(basePort+1)/LABEL1/B1/PN001000.001.
		return new File(System.getProperty("ispack.sms.root"), String.format("%s_%d/LABEL1/%s/PN%03d%03d.001", HOST, basePort + 1, dir, vol, blk));
	}

	void readBack(JPISIsIndex index, File original) throws Exception
	{
		// The file name includes both the volume id and the document index. That keeps read-backs
		// of same-numbered documents on different volumes in one test apart.
		File back = new File(work, "back" + index.m_sVolumeId + "_" + index.m_nDocIndex);
		assertEquals(1, server.JPISGetDocInFile(cab, index, "", back.getPath(), new JPDBString()));
		assertArrayEquals(read(original), read(back));
	}

	int blocks(short vol, short site)
	{
		JPDBInteger n = new JPDBInteger();
		// Only the count is returned; the listed blocks are discarded.
		assertEquals(1, server.JPISGetVolumeBlocksList(cab, vol, site, n, new Vector()));
		return n.value;
	}

	@Test
	void createVolBlockTakesTheNextDocuments() throws Exception
	{
		short home = homeSite(1);
		short v1 = volume(home, "B1", 5), v2 = volume(home, "B2", 5);
		File a = bytes("a", 2000), b = bytes("b", 3000);
		JPISIsIndex first = add(v1, a);
		// Document a was stored in v1's block 0 before this call. The new block 1 then takes the
		// documents added after it.
		assertEquals(1, server.JPISCreateVolBlock(cab, v1, home));
		CPISVolumeTxn.CreateVolBlock_MT(HOST, (short) 0, cab, v2, home, null);
		JPDBInteger id = new JPDBInteger();
		// This overload takes its arguments in a different order and reports the new block id. The
		// id is 2 because the call above already gave v2 block 1.
		CPISVolumeTxn.CreateVolBlock_MT((short) 0, HOST, null, cab, v2, home, id);
		assertEquals(2, id.value);
		assertEquals(433, block("B1", v1, 1).length());
		assertTrue(block("B2", v2, 1).exists() && block("B2", v2, 2).exists());
		JPISIsIndex second = add(v1, b), third = add(v2, a);
		// Adding the 3000-byte b grows v1's new block by 965 plus the document's size: 433 + 965 +
		// 3000 = 4398.
		assertEquals(433 + 965 + 3000, block("B1", v1, 1).length());
		// v2's document lands in block 2, the newest block, not in block 1.
		assertEquals(433 + 965 + 2000, block("B2", v2, 2).length());
		readBack(first, a);
		readBack(second, b);
		readBack(third, a);
		assertEquals(2, blocks(v1, home));
		// Volume 0 is refused with -6001, and unknown volume 99 makes the _MT call throw.
		assertEquals(-6001, server.JPISCreateVolBlock(cab, (short) 0, home));
		assertThrows(JPISException.class, () -> CPISVolumeTxn.CreateVolBlock_MT((short) 0, HOST, null, cab, (short) 99, home, new JPDBInteger()));
	}

	@Test
	void movedBlockIsReadAtItsNewPath() throws Exception
	{
		short home = homeSite(1);
		short v1 = volume(home, "M1", 5), v2 = volume(home, "M2", 5);
		File a = bytes("a", 2000), b = tiff("b.tif", 2);
		JPISIsIndex i1 = add(v1, a), i2 = add(v1, b), i3 = add(v2, b);
		JPDBInteger lockBy = new JPDBInteger();
		JPDBShort proc = new JPDBShort();
		// The target path carries the "SMS:" prefix. After the move, the old file is gone, the new
		// one exists, and documents are read from the new path.
		assertEquals(1, server.JPISMoveVolBlock(cab, v1, 0, home, "SMS:LABEL1\\Moved1", 4, lockBy, proc));
		CPISVolumeTxn.MoveVolBlock_MT(null, HOST, (short) 0, cab, v2, 0, home, "SMS:LABEL1\\Moved2", 4, lockBy, proc);
		assertFalse(block("M1", v1, 0).exists());
		assertTrue(block("Moved1", v1, 0).exists() && block("Moved2", v2, 0).exists());
		readBack(i1, a);
		readBack(i2, b);
		readBack(i3, b);
		// A path without the "SMS:" prefix is refused with -6001. The block stays where it was
		// moved, as the read-back shows.
		assertEquals(-6001, server.JPISMoveVolBlock(cab, v1, 0, home, "LABEL1\\NoPrefix", 4, lockBy, proc));
		readBack(i1, a);
	}

	@Test
	void compactionReclaimsDeletedDocuments() throws Exception
	{
		short home = homeSite(1);
		short v1 = volume(home, "C1", 5), v2 = volume(home, "C2", 5);
		File a = bytes("a", 2000), b = bytes("b", 3000), c = tiff("c.tif", 2);
		JPISIsIndex a1 = add(v1, a), b1 = add(v1, b), c1 = add(v1, c);
		JPISIsIndex a2 = add(v2, a), b2 = add(v2, b), c2 = add(v2, c);
		// The length of v1's block 0 is taken while it still holds a, b and c.
		long before = block("C1", v1, 0).length();
		assertEquals(1, server.JPISDeleteDoc(cab, b1));
		assertEquals(1, server.JPISDeleteDoc(cab, a2));
		JPDBInteger lockBy = new JPDBInteger();
		JPDBShort proc = new JPDBShort();
		assertEquals(1, server.JPISCompactVolume(cab, v1, home, 4, lockBy, proc));
		CPISVolumeTxn.CompactVolume_MT(null, HOST, (short) 0, cab, v2, home, 4, lockBy, proc);
		// Compaction removes each deleted document's bytes plus 965. v1 loses b: before - 3000 -
		// 965. v2 loses a: before - 2000 - 965.
		assertEquals(before - 3000 - 965, block("C1", v1, 0).length());
		assertEquals(before - 2000 - 965, block("C2", v2, 0).length());
		readBack(a1, a);
		readBack(c1, c);
		readBack(b2, b);
		readBack(c2, c);
		assertEquals(1, server.JPISDeleteDoc(cab, c1));
		assertEquals(1, server.JPISCompactVolumeBlock(cab, v1, 0, home, 4, lockBy, proc));
		// After c1 is deleted too, compacting block 0 leaves only a: 433 + 965 + 2000 = 3398.
		assertEquals(433 + 965 + 2000, block("C1", v1, 0).length());
		readBack(a1, a);
		// Compacting the same block again, with nothing deleted, does not succeed.
		assertNotEquals(1, server.JPISCompactVolumeBlock(cab, v1, 0, home, 4, lockBy, proc));
	}

	/** Only blocks older than the compaction's own new block count: one with nothing deleted is passed over, and none to compact is -6008. */
	@Test
	void compactionPassesOverBlocksWithNothingDeleted() throws Exception
	{
		short home = homeSite(1);
		short v1 = volume(home, "K1", 5), v2 = volume(home, "K2", 5);
		File a = bytes("a", 2000), b = bytes("b", 3000);
		JPISIsIndex kept = add(v1, a);
		// kept stays in block 0, and b goes into the new block 1 and is deleted at once.
		assertEquals(1, server.JPISCreateVolBlock(cab, v1, home));
		assertEquals(1, server.JPISDeleteDoc(cab, add(v1, b)));
		JPDBInteger lockBy = new JPDBInteger();
		JPDBShort proc = new JPDBShort();
		CPISVolumeTxn.CompactVolume_MT(null, HOST, (short) 0, cab, v1, home, 4, lockBy, proc);
		// Block 1 is back to 433 bytes after the compaction, so b's bytes are gone.
		assertEquals(433, block("K1", v1, 1).length());
		readBack(kept, a);
		add(v2, a);
		// v2 has nothing deleted, so there is nothing to compact.
		assertEquals(-6008, server.JPISCompactVolume(cab, v2, home, 4, lockBy, proc));
	}

	/** A new block the storage server refuses fails the call, also inside a compaction, and its record is taken back. */
	@Test
	void aRefusedNewBlockFailsTheCall() throws Exception
	{
		short home = homeSite(1);
		short v1 = volume(home, "R1", 5);
		// A directory created at the path of block 1's file keeps the storage server from writing
		// that block.
		assertTrue(block("R1", v1, 1).mkdirs());
		assertNotEquals(1, server.JPISCreateVolBlock(cab, v1, home));
		assertEquals(1, server.JPISDeleteDoc(cab, add(v1, bytes("a", 2000))));
		assertNotEquals(1, server.JPISCompactVolume(cab, v1, home, 4, new JPDBInteger(), new JPDBShort()));
		// Neither refused block was kept, so the catalogue still lists only block 0.
		assertEquals(1, blocks(v1, home));
	}

	@Test
	void lockedBlockKeepsOthersOut() throws Exception
	{
		short home = homeSite(1);
		short v1 = volume(home, "L1", 5), v2 = volume(home, "L2", 5);
		File a = bytes("a", 2000);
		JPISIsIndex i1 = add(v1, a), i2 = add(v2, a);
		assertEquals(1, server.JPISDeleteDoc(cab, i1));
		JPDBInteger lockBy = new JPDBInteger(), stat = new JPDBInteger();
		JPDBShort proc = new JPDBShort();
		// Block 0 of v1 is locked by 5 with process 2. The _MT call takes the site before the
		// volume, unlike the JPIS call.
		assertEquals(1, server.JPISLockObject(cab, v1, 0, home, 5, (short) 2, lockBy, proc, stat));
		CPISVolumeTxn.LockObject_MT(null, HOST, (short) 0, cab, home, v2, 0, 5, (short) 2, lockBy, proc, stat);
		// The failing compaction reports the current holder, 5 and 2, through lockBy and proc.
		assertNotEquals(1, server.JPISCompactVolumeBlock(cab, v1, 0, home, 7, lockBy, proc));
		assertEquals(5, lockBy.value);
		assertEquals(2, proc.value);
		// A second locker, 7, is turned away while 5 holds v2's block.
		assertNotEquals(1, server.JPISLockObject(cab, v2, 0, home, 7, (short) 3, lockBy, proc, stat));
		assertEquals(1, server.JPISUNLockObject(cab, v1, 0, home, 5, stat));
		CPISVolumeTxn.UNLockObject_MT(null, HOST, (short) 0, cab, home, v2, 0, stat);
		// Once both blocks are unlocked, the compaction and the lock by 7 succeed.
		assertEquals(1, server.JPISCompactVolumeBlock(cab, v1, 0, home, 7, lockBy, proc));
		assertEquals(1, server.JPISLockObject(cab, v2, 0, home, 7, (short) 3, lockBy, proc, stat));
		assertEquals(-6001, server.JPISLockObject(cab, v1, 0, home, 5, (short) 4, lockBy, proc, stat));
		readBack(i2, a);
	}
}
