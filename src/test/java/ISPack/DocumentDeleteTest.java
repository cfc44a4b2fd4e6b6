/*
 * Checks that a deleted document can no longer be read, that salvaging brings it back, and that
 * deleting it from one replica site leaves its home site serving it. readFrom does the read and
 * compares bytes and the serving site only when the read succeeds.
 */
package ISPack;

import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.JPDBString;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/** Deleting documents (marked deleted, on every site or on one replica site) and salvaging them. */
class DocumentDeleteTest extends ISPackTestBase
{
	/** Reads a document with site as the preferred site; the status, and the bytes and serving site on success. */
	private int readFrom(short site, JPISIsIndex index, File original, String servedBy) throws Exception
	{
		File back = new File(work, "back");
		// The read-back file is removed first so a successful read must write it again.
		back.delete();
		JPDBString name = new JPDBString();
		int stat = server.JPISGetDocInFile_MT(null, HOST, (short) 0, cab, site, index.m_sVolumeId, index.m_nDocIndex, "", back.getPath(), name);
		// A failed read skips the checks, so callers can assert a refused status without a file.
		if (stat == 1) {
			assertArrayEquals(read(original), read(back));
			assertEquals(servedBy, name.value.trim());
		}
		return stat;
	}

	@Test
	void deletedDocumentsCanNoLongerBeReadAndComeBackWhenSalvaged() throws Exception
	{
		short home = homeSite(1);
		short vol = volume(home, "DelVol", 10);
		File[] files = new File[6];
		JPISIsIndex[] index = new JPISIsIndex[6];
		for (int i = 0; i < 6; i++)
			index[i] = add(vol, files[i] = bytes("d" + i + ".bin", 2000 + i));
		// Indexes 0 to 4 go through four different delete forms; index 5 is never deleted and
		// stays readable as a control.
		assertEquals(1, server.JPISDeleteDoc(cab, index[0]));
		assertEquals(1, server.JPISDeleteDoc_MT(null, HOST, (short) 0, cab, index[1]));
		CPISDocumentTxn.DeleteDoc_MT(null, HOST, (short) 0, cab, index[2]);
		Vector list = new Vector();
		list.add(index[3]);
		list.add(index[4]);
		// The count passed, 2, matches the two entries in the list.
		assertEquals(1, server.JPISDeleteDocumentList(cab, 2, list));
		for (int i = 0; i < 5; i++)
			assertNotEquals(1, readFrom(home, index[i], files[i], "Site1"));
		assertEquals(1, readFrom(home, index[5], files[5], "Site1"));

		// Only the first three are salvaged; 3 and 4 stay deleted and are not read again.
		assertEquals(1, server.JPISSalvageDoc(cab, index[0]));
		assertEquals(1, server.JPISSalvageDoc_MT(null, HOST, (short) 0, cab, index[1]));
		CPISDocumentTxn.SalvageDoc_MT(null, HOST, (short) 0, cab, index[2]);
		for (int i = 0; i < 3; i++)
			assertEquals(1, readFrom(home, index[i], files[i], "Site1"));

		// An unknown document, or one that is not deleted, is refused.
		JPISIsIndex unknown = new JPISIsIndex();
		unknown.m_sVolumeId = vol;
		unknown.m_nDocIndex = 99;
		assertNotEquals(1, server.JPISDeleteDoc(cab, unknown));
		// index[5] was never deleted, so salvaging it is refused.
		assertNotEquals(1, server.JPISSalvageDoc(cab, index[5]));
		list.clear();
		list.add(unknown);
		assertNotEquals(1, server.JPISDeleteDocumentList(cab, 1, list));
	}

	@Test
	void aDocumentDeletedFromAReplicaSiteIsServedByItsHome() throws Exception
	{
		short home = homeSite(1), s2 = site(2);
		short vol = replicated(home, "RepDel", 'A', s2);
		for (File f : new File[] {bytes("a.bin", 3000), tiff("b.tif", 2)}) {
			JPISIsIndex index = add(vol, f);
			// With s2 preferred and its replica present, Site2 serves the read.
			assertEquals(1, readFrom(s2, index, f, "Site2"));
			CPISDocumentTxn.DeleteDocFromRemoteSite_MT(null, HOST, (short) 0, cab, index, s2);
			// After removal from s2 the same read still succeeds, now served by Site1.
			assertEquals(1, readFrom(s2, index, f, "Site1"));
			// The second removal throws because s2 no longer holds the document.
			assertThrows(JPISException.class, () -> CPISDocumentTxn.DeleteDocFromRemoteSite_MT(null, HOST, (short) 0, cab, index, s2));
		}
	}
}
