/*
 * Checks every read path for stored documents: whole documents into a file or a stream, location
 * attributes and reads driven by them, sizes, byte ranges, single pages and page ranges of TIFFs
 * and PDFs, and encrypted volumes. Test documents come from the base class helpers, which fix page
 * widths (40 * i pixels per TIFF page, 100 * i points per PDF page). That way a returned page is
 * identified by its width through tiffWidths and pdfWidths. Reads driven by attributes need the
 * cabinet set for the thread and the saved raw offset restored before each call.
 */
package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.*;
import NSMS.CSMSRqstr;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import static org.junit.jupiter.api.Assertions.*;

/** Reading documents back: whole, in part, where and how large, single pages and page ranges, and from an encrypted volume. */
class DocumentReadTest extends ISPackTestBase
{
	/** The widths of the pages of a TIFF (page i of the test TIFFs is 40 * i wide). */
	private static int[] tiffWidths(byte[] tiff) throws Exception
	{
		// The in-memory stream lets ImageIO read the returned bytes without a temporary file.
		try (ImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(tiff))) {
			ImageReader r = ImageIO.getImageReadersByFormatName("tiff").next();
			r.setInput(in);
			// getNumImages(true) scans the whole stream, so the array holds every page.
			int[] w = new int[r.getNumImages(true)];
			for (int i = 0; i < w.length; i++)
				w[i] = r.getWidth(i);
			return w;
		}
	}

	/** The widths of the pages of a PDF (page i of the test PDFs is 100 * i wide). */
	private static int[] pdfWidths(byte[] pdf) throws Exception
	{
		try (PDDocument d = Loader.loadPDF(pdf)) {
			int[] w = new int[d.getNumberOfPages()];
			for (int i = 0; i < w.length; i++)
				w[i] = (int) d.getPage(i).getMediaBox().getWidth();
			return w;
		}
	}

	@Test
	void wholeDocumentsComeBackIntoAFileOrAStream() throws Exception
	{
		short home = homeSite(1);
		short vol = volume(home, "ReadVol", 10);
		File[] files = {bytes("a.bin", 4000), tiff("b.tif", 2)};
		for (File f : files) {
			JPISIsIndex index = add(vol, f);
			byte[] data = read(f);
			File back = new File(work, "back");
			JPDBString site = new JPDBString();
			assertEquals(1, server.JPISGetDocInFile(cab, index, "", back.getPath(), site));
			assertArrayEquals(data, read(back));
			assertEquals("Site1", site.value.trim());
			// The file is deleted so the next form must write it again.
			back.delete();
			assertEquals(1, server.JPISGetDocInFile_MT(null, HOST, (short) 0, cab, home, vol, index.m_nDocIndex, "", back.getPath(), new JPDBString()));
			assertArrayEquals(data, read(back));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertEquals(1, server.JPISGetDocInFile_MT(null, HOST, (short) 0, cab, home, vol, index.m_nDocIndex, "", out, new JPDBString()));
			assertArrayEquals(data, out.toByteArray());
		}
		// Only two documents were added, so index 9 does not exist and the read is refused.
		assertNotEquals(1, server.JPISGetDocInFile(cab, new JPISIsIndex() {{ m_sVolumeId = vol; m_nDocIndex = 9; }}, "", new File(work, "x").getPath(), new JPDBString()));
	}

	@Test
	void attributesTellWhereADocumentIsAndReadItWithoutALookup() throws Exception
	{
		short home = homeSite(1);
		short vol = volume(home, "AttrVol", 10);
		for (File f : new File[] {bytes("a.bin", 3000), bytes("b.bin", 5000)}) {
			int doc = add(vol, f).m_nDocIndex;
			JPDBInteger block = new JPDBInteger(), onRemote = new JPDBInteger(), offset = new JPDBInteger(), size = new JPDBInteger();
			JPDBShort port = new JPDBShort(), siteId = new JPDBShort(), docHeader = new JPDBShort(), diskId = new JPDBShort(), oldVol = new JPDBShort();
			JPDBString path = new JPDBString(), address = new JPDBString(), version = new JPDBString();
			// Fills the location holders (block, port, site, header length, path, address,
			// version, disk, offset, size and old volume) that the reads below use without a
			// catalogue lookup.
			assertEquals(1, server.JPISGetDocattrib_MT(null, HOST, (short) 0, cab, home, vol, doc, "", new JPDBString(), block, port, siteId,
					docHeader, new JPDBShort(), path, address, version, diskId, onRemote, offset, new JPDBInteger(), size, oldVol));
			assertEquals(f.length(), size.value);
			assertEquals(home, siteId.value);
			assertEquals(basePort + 1, port.value);
			// The offset is saved because the holder is reset to it before the second
			// attribute-driven read.
			int rawOffset = offset.value;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			JPISCabinetName.setCabinetName(cab); // the facade's attribute form reads the cabinet set for the thread
			assertEquals(1, server.JPISGetDocInFile_MT(vol, out, block, port, siteId, path, address, version, diskId, offset, docHeader, size, oldVol, doc));
			assertArrayEquals(read(f), out.toByteArray());
			offset.value = rawOffset;
			out.reset();
			CPISDocumentTxn.GetDocInFile_MT(vol, cab, out, block, port, siteId, path, address, version, diskId, offset, docHeader, size, oldVol, doc);
			assertArrayEquals(read(f), out.toByteArray());

			JPDBString fileName = new JPDBString(), label = new JPDBString();
			JPDBShort smsType = new JPDBShort();
			CPISDocumentTxn.GetFileName_MT(null, HOST, (short) 0, cab, home, vol, doc, "", new JPDBString(), fileName, label, smsType);
			assertEquals(1, smsType.value);
			// The stored block is found under the storage root in a host_port folder, then the
			// label, then the file name with backslashes turned into slashes.
			File stored = new File(System.getProperty("ispack.sms.root"), HOST + "_" + (basePort + 1) + "/" + label.value.trim() + "/" + fileName.value.trim().replace('\\', '/'));
			byte[] blockBytes = read(stored);
			// The document begins after its block offset plus the header length, and it runs for
			// size bytes.
			int at = rawOffset + docHeader.value;
			assertArrayEquals(read(f), Arrays.copyOfRange(blockBytes, at, at + size.value));
			JPDBString sameName = new JPDBString();
			// The overload without the type holder returns the same file name.
			CPISDocumentTxn.GetFileName_MT(null, HOST, (short) 0, cab, home, vol, doc, "", new JPDBString(), sameName, new JPDBString());
			assertEquals(fileName.value, sameName.value);
		}
		assertNotEquals(1, server.JPISGetDocattrib_MT(null, HOST, (short) 0, cab, home, vol, 9, "", new JPDBString(), new JPDBInteger(), new JPDBShort(),
				new JPDBShort(), new JPDBShort(), new JPDBShort(), new JPDBString(), new JPDBString(), new JPDBString(), new JPDBShort(),
				new JPDBInteger(), new JPDBInteger(), new JPDBInteger(), new JPDBInteger(), new JPDBShort()));
	}

	/** On the storage servers the size is the catalogue's, in blocks and one per file alike; the facade asks the catalogue. */
	@Test
	void theSizeOfADocumentComesBack() throws Exception
	{
		short home = homeSite(1);
		short vol = volume(home, "SizeVol", 10);
		JPDBShort perFile = new JPDBShort();
		// A second volume, created through the longer form, keeps one document per file, so both
		// storage layouts are sized.
		CPISVolumeTxn.CreateVolume_MT(null, HOST, (short) 0, cab, home, "PerFile", (short) 10, "SMS:LABEL1\\PerFile", 'A', 'N', null, null, perFile, "Y", 'N', 'N');
		for (File f : new File[] {bytes("a.bin", 3000), tiff("b.tif", 2)}) {
			JPISIsIndex index = add(vol, f);
			JPDBInteger size = new JPDBInteger();
			assertEquals(1, server.JPISGetDocSize(cab, index, size));
			assertEquals(f.length(), size.value);
			JPDBLong inBlock = new JPDBLong(0);
			CPISDocumentTxn.GetDocSize_MT(null, HOST, (short) 0, cab, home, vol, index.m_nDocIndex, "", inBlock);
			assertEquals(f.length(), inBlock.value);
			JPISIsIndex own = add(perFile.value, f);
			JPDBLong docSize = new JPDBLong(0);
			CPISDocumentTxn.GetDocSize_MT(null, HOST, (short) 0, cab, home, perFile.value, own.m_nDocIndex, "", docSize);
			assertEquals(f.length(), docSize.value);
		}
		// No document 9 exists in perFile, and the storage size form throws instead of returning a
		// status.
		assertThrows(JPISException.class, () -> CPISDocumentTxn.GetDocSize_MT(null, HOST, (short) 0, cab, home, perFile.value, 9, "", new JPDBLong(0)));
	}

	@Test
	void partOfADocumentComesBack() throws Exception
	{
		short home = homeSite(1);
		short vol = volume(home, "PartVol", 10);
		File back = new File(work, "part");
		JtsImgSrvr jts = new JtsImgSrvr("ISO8859_1");
		jts.NGOConnectToServer(HOST);
		CSMSRqstr sms = new CSMSRqstr();
		// The storage connection goes to Site1's port; 0 from Connect means connected, and both
		// connections are passed to GetDocPartial_MT.
		assertEquals(0, sms.Connect(HOST, (short) (basePort + 1), "ISO8859_1", 60000, 100, 3, false));
		for (File f : new File[] {bytes("a.bin", 3000), bytes("b.bin", 6000)}) {
			JPISIsIndex index = add(vol, f);
			byte[] data = read(f);
			// Offset 100 and length 500 give bytes 100 to 599, which matches copyOfRange(data,
			// 100, 600).
			assertEquals(1, server.JPISGetDocPartial(cab, index, "", 100, 500, back.getPath(), new JPDBString()));
			assertArrayEquals(Arrays.copyOfRange(data, 100, 600), read(back));
			back.delete();
			// Offset 1000 and length 2000 give bytes 1000 to 2999, which fits in both the
			// 3000-byte and 6000-byte files.
			CPISDocumentTxn.GetDocPartial_MT(cab, index, "", 1000, 2000, back.getPath(), jts, sms, home, false, null, new JPDBString());
			assertArrayEquals(Arrays.copyOfRange(data, 1000, 3000), read(back));
			back.delete();
		}
		JPISIsIndex first = new JPISIsIndex() {{ m_sVolumeId = vol; m_nDocIndex = 1; }};
		// Document 1 has 3000 bytes, and 2900 + 200 = 3100 runs past its end, so the read returns
		// -6011.
		assertEquals(-6011, server.JPISGetDocPartial(cab, first, "", 2900, 200, back.getPath(), new JPDBString()));
		sms.Disconnect();
	}

	@Test
	void pagesOfATiffAndOfAPdfComeBackOneByOneOrAsARange() throws Exception
	{
		short home = homeSite(1);
		short vol = volume(home, "PageVol", 10);
		// The TIFF is added first, so it gets index 1, and the PDF gets index 2.
		JPISIsIndex tif = add(vol, tiff("p.tif", 3)), pdf = add(vol, pdf("p.pdf", 3));
		JPDBInteger block = new JPDBInteger(), offset = new JPDBInteger(), size = new JPDBInteger();
		JPDBShort port = new JPDBShort(), siteId = new JPDBShort(), docHeader = new JPDBShort(), diskId = new JPDBShort(), oldVol = new JPDBShort();
		JPDBString path = new JPDBString(), address = new JPDBString(), version = new JPDBString();
		assertEquals(1, server.JPISGetDocattrib_MT(null, HOST, (short) 0, cab, home, vol, tif.m_nDocIndex, "", new JPDBString(), block, port, siteId,
				docHeader, new JPDBShort(), path, address, version, diskId, new JPDBInteger(), offset, new JPDBInteger(), size, oldVol));
		// Each attribute-driven page read below first restores this offset into the holder.
		int rawOffset = offset.value;
		for (int page = 1; page <= 3; page++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertEquals(1, server.JPISGetPage(cab, tif, "", page, out));
			// A single width of 40 * page shows that exactly the asked page came back.
			assertArrayEquals(new int[] {40 * page}, tiffWidths(out.toByteArray()));
			out.reset();
			assertEquals(1, server.JPISGetPage_MT(null, HOST, (short) 0, cab, home, vol, tif.m_nDocIndex, "", page, out));
			assertArrayEquals(new int[] {40 * page}, tiffWidths(out.toByteArray()));
			out.reset();
			CPISDocumentTxn.GetPage_MT(null, HOST, (short) 0, cab, home, vol, tif.m_nDocIndex, "", page, "tif", out);
			assertArrayEquals(new int[] {40 * page}, tiffWidths(out.toByteArray()));
			out.reset();
			offset.value = rawOffset;
			// This attribute form reads the cabinet set for the thread.
			JPISCabinetName.setCabinetName(cab);
			assertEquals(1, server.JPISGetPage_MT(vol, tif.m_nDocIndex, page, out, block, path, offset, size, siteId, address, port, version, docHeader, diskId, oldVol));
			assertArrayEquals(new int[] {40 * page}, tiffWidths(out.toByteArray()));
			out.reset();
			offset.value = rawOffset;
			CPISDocumentTxn.GetPage_MT(vol, tif.m_nDocIndex, page, cab, out, block, path, offset, size, siteId, address, port, version, docHeader, diskId, oldVol);
			assertArrayEquals(new int[] {40 * page}, tiffWidths(out.toByteArray()));
			out.reset();
			CPISDocumentTxn.GetPdfPage_MT(null, HOST, (short) 0, cab, home, vol, pdf.m_nDocIndex, "", page, out);
			assertArrayEquals(new int[] {100 * page}, pdfWidths(out.toByteArray()));
		}
		ByteArrayOutputStream range = new ByteArrayOutputStream();
		// Pages 2 to 3 inclusive come back as one TIFF with widths 80 and 120.
		CPISDocumentTxn.GetPage_MT(null, HOST, (short) 0, cab, home, vol, tif.m_nDocIndex, "", 2, 3, range);
		assertArrayEquals(new int[] {80, 120}, tiffWidths(range.toByteArray()));
		range.reset();
		offset.value = rawOffset;
		// Pages 1 to 2 give widths 40 and 80.
		CPISDocumentTxn.GetPage_MT(vol, tif.m_nDocIndex, 1, 2, cab, range, block, path, offset, size, siteId, address, port, version, docHeader, diskId, oldVol);
		assertArrayEquals(new int[] {40, 80}, tiffWidths(range.toByteArray()));
		// Pages are numbered from 1, so page 0 is refused.
		assertNotEquals(1, server.JPISGetPage(cab, tif, "", 0, new ByteArrayOutputStream()));
	}

	@Test
	void anEncryptedVolumeStoresOtherBytesAndReadsBackTheFile() throws Exception
	{
		short home = homeSite(1);
		JPDBShort vol = new JPDBShort();
		// 'Y' with "AES" creates an encrypted volume; its id comes back through vol.
		CPISVolumeTxn.CreateVolume_MT(null, HOST, (short) 0, cab, home, "EncVol", (short) 10, "SMS:LABEL1\\EncVol", 'A', 'Y', "AES", vol);
		for (File f : new File[] {bytes("a.bin", 5000), tiff("b.tif", 2)}) {
			JPISIsIndex index = add(vol.value, f);
			JPDBString fileName = new JPDBString(), label = new JPDBString();
			CPISDocumentTxn.GetFileName_MT(null, HOST, (short) 0, cab, home, vol.value, index.m_nDocIndex, "", new JPDBString(), fileName, label, new JPDBShort());
			byte[] stored = read(new File(System.getProperty("ispack.sms.root"), HOST + "_" + (basePort + 1) + "/" + label.value.trim() + "/" + fileName.value.trim().replace('\\', '/')));
			byte[] data = read(f);
			// The first 64 bytes of the file appear nowhere in the stored block, so the block
			// holds no plain copy of the document.
			assertFalse(contains(stored, Arrays.copyOf(data, 64)));
			File back = new File(work, "back");
			assertEquals(1, server.JPISGetDocInFile_MT(null, HOST, (short) 0, cab, home, vol.value, index.m_nDocIndex, "", back.getPath(), new JPDBString()));
			assertArrayEquals(data, read(back));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertEquals(1, server.JPISGetDocInFile_MT(null, HOST, (short) 0, cab, home, vol.value, index.m_nDocIndex, "", out, new JPDBString()));
			assertArrayEquals(data, out.toByteArray());
		}
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		// Document 2 is the two-page TIFF added second, and its page 2 is 80 wide.
		assertEquals(1, server.JPISGetPage_MT(null, HOST, (short) 0, cab, home, vol.value, 2, "", 2, page));
		assertArrayEquals(new int[] {80}, tiffWidths(page.toByteArray()));
	}

	private static boolean contains(byte[] hay, byte[] needle)
	{
		// Each start position is tried while the needle still fits.
		for (int i = 0; i + needle.length <= hay.length; i++)
			if (Arrays.equals(hay, i, i + needle.length, needle, 0, needle.length))
				return true;
		return false;
	}
}
