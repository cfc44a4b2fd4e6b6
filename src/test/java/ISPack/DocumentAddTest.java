/*
 * Checks that each way of adding a document stores it so that reading it back gives the source
 * bytes. Each test registers Site1 as the preferred site and creates a volume through the base
 * class helpers, then adds files or buffers through the server facade or CPISDocumentTxn. It reads
 * each document back and compares bytes, or asks the catalogue for its size. Within a volume,
 * indexes are given out in add order starting at 1, and the index assertions depend on that order.
 */
package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.*;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/** Adding documents: from a file in every form, from a buffer, migrated ones, and a new block when one is full. */
class DocumentAddTest extends ISPackTestBase
{
	/** Reads a document back through the facade and checks it holds the bytes given. */
	private void assertStored(JPISIsIndex index, byte[] expected) throws Exception
	{
		// Volume and index go into the name so that several read-backs in one test never overwrite
		// each other.
		File back = new File(work, "back" + index.m_sVolumeId + "_" + index.m_nDocIndex);
		// Status 1 is success throughout these tests; the last holder receives the serving site's
		// name, which this helper ignores.
		assertEquals(1, server.JPISGetDocInFile(cab, index, "", back.getPath(), new JPDBString()));
		assertArrayEquals(expected, read(back));
	}

	@Test
	void everyAddFromAFileFormStoresTheFile() throws Exception
	{
		// homeSite(1) registers Site1 at basePort + 1 and makes it the preferred site; this volume
		// has 10 MB blocks.
		short vol = volume(homeSite(1), "AddVol", 10);
		File a = bytes("a.bin", 5000), b = bytes("b.bin", 7000), c = bytes("c.bin", 3000), d = bytes("d.bin", 4000);
		File e = bytes("e.bin", 6000), f = tiff("f.tif", 3);
		// The adds run in the order a, b, c, d, e, f, so they take indexes 1 to 6, with e at 5 and
		// f at 6.
		JPISIsIndex ia = add(vol, a);
		JPISIsIndex ib = new JPISIsIndex();
		assertEquals(1, server.JPISAddDocument_MT(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, cab, vol, b.getPath(), new JPDBRecoverDocData(), "", ib));
		JPISIsIndex ic = new JPISIsIndex(), id = new JPISIsIndex(), ie = new JPISIsIndex(), i6 = new JPISIsIndex();
		CPISDocumentTxn.AddDocument_MT(null, HOST, (short) 0, cab, vol, c.getPath(), new JPDBRecoverDocData(), "", ic, "");
		// This overload takes an extra string argument before the output index, unlike the call
		// above it.
		CPISDocumentTxn.AddDocument_MT(null, HOST, (short) 0, cab, vol, d.getPath(), new JPDBRecoverDocData(), "", "JTS", id);
		CPISDocumentTxn.AddDocumentRename_MT(null, HOST, (short) 0, cab, vol, e.getPath(), new JPDBRecoverDocData(), "", ie, "");
		CPISDocumentTxn.AddDocument_MT(null, HOST, (short) 0, cab, vol, f.getPath(), new JPDBRecoverDocData(), "", i6, "");
		// ie is left out of this read-back loop and is checked by size below.
		JPISIsIndex[] all = {ia, ib, ic, id, i6};
		File[] files = {a, b, c, d, f};
		for (int i = 0; i < all.length; i++) {
			assertEquals(vol, all[i].m_sVolumeId);
			assertStored(all[i], read(files[i]));
		}
		// The rename form registers the file and writes only its header: the catalogue knows its size.
		assertEquals(5, ie.m_nDocIndex);
		JPDBInteger size = new JPDBInteger();
		assertEquals(1, server.JPISGetDocSize(cab, ie, size));
		assertEquals(e.length(), size.value);
		// A missing file is refused before anything is registered: the next add takes the next index.
		assertNotEquals(1, server.JPISAddDocument_MT(null, HOST, (short) 0, cab, vol, new File(work, "none.bin").getPath(), new JPDBRecoverDocData(), "", new JPISIsIndex()));
		assertEquals(7, add(vol, a).m_nDocIndex);
	}

	@Test
	void addWithLocationOutputsHandsBackTheBlockAndADocumentTooLargeForTheBlockGoesToANewOne() throws Exception
	{
		short home = homeSite(1);
		// Blocks here are 1 MB, so two 600,000-byte documents (1,200,000 bytes in total) cannot
		// share one.
		short vol = volume(home, "SmallVol", 1);
		File a = bytes("a.bin", 600_000), b = bytes("b.bin", 600_000);
		// Block, path and offset get one holder per add so the two results can be compared; name,
		// size and the home holders are shared and end with the second add's values.
		JPDBInteger[] block = {new JPDBInteger(), new JPDBInteger()}, offset = {new JPDBInteger(), new JPDBInteger()};
		JPDBString[] path = {new JPDBString(), new JPDBString()};
		JPDBString name = new JPDBString(), homeAdd = new JPDBString();
		JPDBShort size = new JPDBShort(), homeSite = new JPDBShort(), homePort = new JPDBShort();
		JPISIsIndex[] index = {new JPISIsIndex(), new JPISIsIndex()};
		File[] files = {a, b};
		for (int i = 0; i < 2; i++)
			CPISDocumentTxn.AddDocument_MT(null, HOST, (short) 0, cab, vol, files[i].getPath(), new JPDBRecoverDocData(), "", index[i],
					block[i], path[i], offset[i], name, size, new JPDBChar(), homeSite, homeAdd, homePort);
		assertEquals("SmallVol", name.value.trim());
		assertEquals(1, size.value);
		assertEquals(home, homeSite.value);
		// homeSite(1) registered the home site at basePort + 1.
		assertEquals(basePort + 1, homePort.value);
		// Different block numbers show the second document went to a new block.
		assertNotEquals(block[0].value, block[1].value);
		assertFalse(path[1].value.trim().isEmpty());
		for (int i = 0; i < 2; i++)
			assertStored(index[i], read(files[i]));
	}

	@Test
	void addFromABufferStoresTheBuffer() throws Exception
	{
		short home = homeSite(1), vol = volume(home, "BufVol", 10);
		// One buffer of random bytes and one two-page TIFF, so both plain and image data are
		// covered.
		byte[][] data = {read(bytes("a.bin", 2500)), read(tiff("b.tif", 2))};
		for (byte[] d : data) {
			JPISIsIndex index = new JPISIsIndex();
			CPISDocumentTxn.AddDocumentFromBuffer(null, HOST, (short) 0, cab, vol, d, new JPDBRecoverDocData(), "", index);
			assertStored(index, d);
		}
		// Volume 99 was never created in this cabinet; the buffer form reports this by throwing
		// instead of returning a status.
		assertThrows(JPISException.class, () -> CPISDocumentTxn.AddDocumentFromBuffer(null, HOST, (short) 0, cab, (short) 99,
				data[0], new JPDBRecoverDocData(), "", new JPISIsIndex()));
		// a buffer added to an encrypted volume is stored as given and reads back equal
		JPDBShort encrypted = new JPDBShort();
		// 'Y' with "AES" makes the volume encrypted; its new id comes back through the encrypted
		// holder.
		CPISVolumeTxn.CreateVolume_MT(null, HOST, (short) 0, cab, home, "EncBuf", (short) 10, "SMS:LABEL1\\EncBuf", 'A', 'Y', "AES", encrypted);
		JPISIsIndex index = new JPISIsIndex();
		CPISDocumentTxn.AddDocumentFromBuffer(null, HOST, (short) 0, cab, encrypted.value, data[0], new JPDBRecoverDocData(), "", index);
		File back = new File(work, "encback");
		// This overload takes site, volume and document index instead of a JPISIsIndex.
		assertEquals(1, server.JPISGetDocInFile_MT(null, HOST, (short) 0, cab, home, encrypted.value, index.m_nDocIndex, "", back.getPath(), new JPDBString()));
		assertArrayEquals(data[0], read(back));
	}

	/** A volume of one document per PN file keeps each document in its own file, which reads back equal. */
	@Test
	void addToAVolumeOfOneDocumentPerFile() throws Exception
	{
		short home = homeSite(1);
		JPDBShort vol = new JPDBShort();
		// This longer form returns the new volume's id through vol.
		CPISVolumeTxn.CreateVolume_MT(null, HOST, (short) 0, cab, home, "OwnFile", (short) 10, "SMS:LABEL1\\OwnFile", 'A', 'N', null, null, vol, "Y", 'N', 'N');
		for (File f : new File[] {bytes("a.bin", 3000), tiff("b.tif", 2)}) {
			JPISIsIndex index = add(vol.value, f);
			File back = new File(work, "back_" + f.getName());
			assertEquals(1, server.JPISGetDocInFile_MT(null, HOST, (short) 0, cab, home, vol.value, index.m_nDocIndex, "", back.getPath(), new JPDBString()));
			assertArrayEquals(read(f), read(back));
		}
	}

	/** src/main/resources/VolumeIDMapping.xlsx maps target/migration to volume 2; a migration only registers the file and writes its header. */
	@Test
	void migratedDocumentsGoToTheVolumeTheMappingNames() throws Exception
	{
		short home = homeSite(1);
		volume(home, "First", 10);
		// "First" took id 1, so this volume gets 2, the id the mapping names.
		assertEquals(2, volume(home, "Mapped", 10));
		File dir = new File("target/migration");
		dir.mkdirs();
		for (String n : new String[] {"m1.bin", "m22.bin"}) {
			File f = new File(dir, n);
			// The sizes are 3006 and 3007 bytes (3000 plus the name length); the file is first
			// written in work and then copied under target/migration.
			java.nio.file.Files.write(f.toPath(), read(bytes(n, 3000 + n.length())));
			JPISIsIndex index = new JPISIsIndex();
			// Volume 1 is passed, yet the document must land in volume 2 because the mapping
			// decides.
			CPISDocumentTxn.AddDocumentMigration_MT(null, HOST, (short) 0, cab, (short) 1, "target/migration/" + n, new JPDBRecoverDocData(), "", "", index);
			assertEquals(2, index.m_sVolumeId);
			assertEquals(f.length(), index.m_nDocSize);
			JPDBInteger size = new JPDBInteger();
			assertEquals(1, server.JPISGetDocSize(cab, index, size));
			assertEquals(f.length(), size.value);
		}
		// This file lies in the work folder, not under target/migration, so no mapping applies and
		// the exception carries -6001.
		JPISException unmapped = assertThrows(JPISException.class, () -> CPISDocumentTxn.AddDocumentMigration_MT(null, HOST, (short) 0, cab,
				(short) 1, bytes("x.bin", 10).getPath(), new JPDBRecoverDocData(), "", "", new JPISIsIndex()));
		assertEquals(-6001, unmapped.m_nError);
	}
}
