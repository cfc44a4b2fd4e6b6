/*
 * Runs the whole caller sequence once against a storage root in a new temp folder, printing each
 * call's status. A two-page TIFF is written first. Then the calls run in order: register a site,
 * register a connection to it, create a volume, and add the document, which fills the index. That
 * index is used to read the document into a file, read page 2 into memory and delete the document,
 * and the connection is unregistered last.
 */
package example;

import ISPack.CImageServer;
import ISPack.IsrvrConnections;
import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * What a caller does: open a session, register a storage site on this machine and connect to it,
 * create a volume, add a two-page TIFF, read it back, read its second page, delete it and close.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		String cabinet = "examplecab";
		File work = Files.createTempDirectory("ispack-example").toFile();
		// The transaction server's catalogue lives in this process only, so its storage starts empty too.
		System.setProperty("ispack.sms.root", new File(work, "sms").getPath());
		File tiff = new File(work, "scan.tif");
		writeTiff(tiff, 2);

		CImageServer server = new CImageServer(null, "127.0.0.1", (short) 0, new IsrvrConnections());
		JPDBShort siteId = new JPDBShort();
		// The site id comes back in siteId and is passed to the connection and volume calls that
		// follow.
		System.out.println("JPISRegisterSite: " + server.JPISRegisterSite(cabinet, "127.0.0.1", (short) 7001, "ExampleSite", siteId)
				+ " (site " + siteId.value + ")");
		System.out.println("JPISRegisterConnection: " + server.JPISRegisterConnection(cabinet, siteId.value));
		JPDBShort volumeId = new JPDBShort();
		System.out.println("JPISCreateVolume: " + server.JPISCreateVolume(cabinet, siteId.value, "ExampleVolume", (short) 10,
				"SMS:LABEL1\\example", 'A', (short) 0, new Vector(), volumeId) + " (volume " + volumeId.value + ")");
		JPISIsIndex index = new JPISIsIndex();
		// The index filled here names the document for the read, page and delete calls below.
		System.out.println("JPISAddDocument_MT: " + server.JPISAddDocument_MT(null, "127.0.0.1", (short) 0, cabinet, volumeId.value,
				tiff.getPath(), new JPDBRecoverDocData(), "ExampleDoc", index) + " (document " + index.m_nDocIndex + ")");
		File back = new File(work, "back.tif");
		JPDBString siteName = new JPDBString();
		// The siteName output is filled but not printed. The byte comparison shows whether the
		// read-back matches the original.
		System.out.println("JPISGetDocInFile: " + server.JPISGetDocInFile(cabinet, index, "", back.getPath(), siteName)
				+ " (same bytes: " + java.util.Arrays.equals(Files.readAllBytes(tiff.toPath()), Files.readAllBytes(back.toPath())) + ")");
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		// Page 2 is the last of the two pages written by writeTiff.
		System.out.println("JPISGetPage: " + server.JPISGetPage(cabinet, index, "", 2, page) + " (" + page.size() + " bytes)");
		System.out.println("JPISDeleteDoc: " + server.JPISDeleteDoc(cabinet, index));
		System.out.println("JPISUnRegisterConnection: " + server.JPISUnRegisterConnection());
	}

	/**
	 * Page i is 40*i pixels wide and 30 high at one bit per pixel, so the two pages differ in
	 * size. The first TIFF writer that ImageIO lists is used. If none is installed,
	 * Iterator.next() throws NoSuchElementException.
	 */
	static void writeTiff(File file, int pages) throws Exception
	{
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (int i = 1; i <= pages; i++) {
				BufferedImage image = new BufferedImage(40 * i, 30, BufferedImage.TYPE_BYTE_BINARY);
				writer.writeToSequence(new IIOImage(image, null, null), null);
			}
			writer.endWriteSequence();
		}
		// The writer is disposed only after the try block has closed the output stream.
		writer.dispose();
	}
}
