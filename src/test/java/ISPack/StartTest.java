/*
 * Follows one document through one site: a two-page TIFF is added to a new volume, read back byte
 * for byte, and its second page is read. The document is then deleted, a read after the delete is
 * checked to fail, and the connection is unregistered.
 */
package ISPack;

import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.JPDBString;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

class StartTest extends ISPackTestBase
{
	@Test
	void exampleStartStoresReadsAndDeletesADocument() throws Exception
	{
		short home = homeSite(1);
		short vol = volume(home, "StartVol", 10);
		File tif = tiff("start.tif", 2);
		JPISIsIndex index = add(vol, tif);
		File back = new File(work, "back.tif");
		assertEquals(1, server.JPISGetDocInFile(cab, index, "", back.getPath(), new JPDBString()));
		assertArrayEquals(read(tif), read(back));
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		assertEquals(1, server.JPISGetPage(cab, index, "", 2, page));
		assertTrue(page.size() > 0);
		assertEquals(1, server.JPISDeleteDoc(cab, index));
		// After the delete, the same index no longer gives a document.
		assertNotEquals(1, server.JPISGetDocInFile(cab, index, "", back.getPath(), new JPDBString()));
		assertEquals(1, server.JPISUnRegisterConnection());
	}
}
