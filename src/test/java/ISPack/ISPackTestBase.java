package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISReplicaSiteList;
import Jdts.DataObject.JPDBShort;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.AfterEach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start every job test shares, as a caller does it: a session on the transaction server,
 * storage sites on this machine, volumes and documents. Each test class gets its own cabinet and
 * its own storage ports, so tests don't see each other's data; the storage servers' folders are new
 * in every run.
 */
public abstract class ISPackTestBase
{
	protected static final String HOST = "127.0.0.1";
	private static final AtomicInteger NEXT = new AtomicInteger();

	static {
		try {
			// This is set once per JVM, before any test object exists. Reads of the stored files
			// look under this root, and each run gets a fresh one.
			System.setProperty("ispack.sms.root", Files.createTempDirectory("ispack-sms").toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	protected final CImageServer server;
	protected final String cab;
	protected final short basePort;
	protected final File work;

	protected ISPackTestBase()
	{
		try {
			// JUnit makes a new instance for every test method by default. So n, and with it the
			// cabinet, ports and volume ids starting at 1, is new for every test.
			int n = NEXT.incrementAndGet();
			cab = getClass().getSimpleName().toLowerCase() + n;
			// Ports are spaced by 10: n = 1 gives 7110, with sites at 7111 and up. The cast to
			// short holds only while n stays below 2567.
			basePort = (short) (7100 + 10 * n);
			work = Files.createTempDirectory("ispack-test").toFile();
			server = new CImageServer(null, HOST, (short) 0, new IsrvrConnections());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Registers a storage site on this machine at basePort + n and returns its id. */
	protected short site(int n)
	{
		JPDBShort id = new JPDBShort();
		// The "Site" + n name is what reads report as the serving site.
		assertEquals(1, server.JPISRegisterSite(cab, HOST, (short) (basePort + n), "Site" + n, id));
		return id.value;
	}

	/** Ends the session's storage connection a test left open, so the next test can register its own. */
	@AfterEach
	void unregisterConnection()
	{
		// This runs after every test, whether or not homeSite was called.
		server.JPISUnRegisterConnection();
	}

	/** Registers the site and makes it this session's preferred site. */
	protected short homeSite(int n)
	{
		short id = site(n);
		assertEquals(1, server.JPISRegisterConnection(cab, id));
		return id;
	}

	/** Creates a volume without replicas on the site, blocks of sizeMB. */
	protected short volume(short site, String name, int sizeMB)
	{
		JPDBShort id = new JPDBShort();
		// The volume is created with zero replicas and an empty list.
		assertEquals(1, server.JPISCreateVolume(cab, site, name, (short) sizeMB, "SMS:LABEL1\\" + name, 'A', (short) 0, new Vector(), id));
		return id.value;
	}

	/** Creates a volume on home with one replica entry per site; every entry must come back made. */
	protected short replicated(short home, String name, char type, short... replicas)
	{
		Vector list = new Vector();
		for (short r : replicas) {
			JPISReplicaSiteList e = new JPISReplicaSiteList();
			e.m_sReplicaSite = r;
			e.m_strReplicaPath = "SMS:LABEL1\\" + name + r;
			list.add(e);
		}
		JPDBShort id = new JPDBShort();
		assertEquals(1, server.JPISCreateVolume(cab, home, name, (short) 10, "SMS:LABEL1\\" + name, type, (short) replicas.length, list, id));
		for (Object e : list)
			assertTrue(((JPISReplicaSiteList) e).m_bReplicaStatus);
		return id.value;
	}

	/** Adds a file to a volume through the multi-threaded add and returns its index. */
	protected JPISIsIndex add(short volume, File file)
	{
		JPISIsIndex index = new JPISIsIndex();
		assertEquals(1, server.JPISAddDocument_MT(null, HOST, (short) 0, cab, volume, file.getPath(), new JPDBRecoverDocData(), "", index));
		return index;
	}

	/** A file of random bytes. */
	protected File bytes(String name, int size) throws Exception
	{
		byte[] data = new byte[size];
		// The seed is the size, so two files of equal size hold equal bytes.
		new Random(size).nextBytes(data);
		File f = new File(work, name);
		Files.write(f.toPath(), data);
		return f;
	}

	/** A multi-page TIFF whose page i is 40 * i pixels wide. */
	protected File tiff(String name, int pages) throws Exception
	{
		File file = new File(work, name);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (int i = 1; i <= pages; i++)
				writer.writeToSequence(new IIOImage(new BufferedImage(40 * i, 30, BufferedImage.TYPE_BYTE_BINARY), null, null), null);
			writer.endWriteSequence();
		}
		// The writer is disposed only after its stream is closed.
		writer.dispose();
		return file;
	}

	/** A PDF whose page i is 100 * i points wide. */
	protected File pdf(String name, int pages) throws Exception
	{
		File file = new File(work, name);
		try (PDDocument doc = new PDDocument()) {
			for (int i = 1; i <= pages; i++)
				doc.addPage(new PDPage(new PDRectangle(100 * i, 200)));
			doc.save(file);
		}
		return file;
	}

	protected static byte[] read(File f) throws Exception
	{
		return Files.readAllBytes(f.toPath());
	}

	/** Today's log of a kind (error, console, ...) of the cabinet, or "". */
	protected static String log(String cabinet, String kind) throws Exception
	{
		File f = new File(System.getProperty("ispack.log.dir", System.getProperty("java.io.tmpdir") + File.separator + "ispack-logs"),
				"ISLogs" + File.separator + cabinet + File.separator + kind + "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
		return f.exists() ? new String(read(f)) : "";
	}
}
