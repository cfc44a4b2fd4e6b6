/* Stand-in for the vendor storage-server client library (NSMS), which cannot be had: a requester that keeps the files
   of each storage server in local folders, <ispack.sms.root, default java.io.tmpdir/ispack-sms>/<addr>_<port>/<label>/
   <file name, \ and / as folders>; site records in <addr>_<port>/.sites/. Status: 0 success, 2 not found, 80 exists
   (create new), -1 not connected, 123 invalid name, 87 invalid range, 5 I/O error, page errors of Tif6/PDF; the text
   goes in m_errStr. No method throws. */
package NSMS;

import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import com.newgen.niplj.fileformat.Tif6;
import com.newgen.niplj.generic.NGIMException;
import com.newgen.niplj.wrapper.PDF;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import static java.nio.file.StandardOpenOption.*;

public class CSMSRqstr
{
	public String m_errStr = "";
	private volatile Path server;
	/** Files this requester created: writing them again with "create new" is no conflict. */
	private final Set<Path> created = ConcurrentHashMap.newKeySet();

	public CSMSRqstr() {}

	/** Opens the folder of the server addr:port; a server without labels gets the label LABEL1. */
	public int Connect(String addr, short port, String encoding, int timeoutMs, int readSleepMs, int retries, boolean genLog)
	{
		m_errStr = "";
		try {
			if (addr == null || addr.trim().isEmpty()) return fail(-1, "No SMS server address given");
			Path root = Paths.get(System.getProperty("ispack.sms.root", System.getProperty("java.io.tmpdir") + File.separator + "ispack-sms"));
			Path srv = root.resolve(addr.trim().replaceAll("[^A-Za-z0-9.-]", "_") + "_" + port);
			Files.createDirectories(srv);
			if (labels(srv).isEmpty()) Files.createDirectories(srv.resolve("LABEL1"));
			server = srv;
			return 0;
		} catch (Exception e) {
			return fail(-1, "Unable to connect to SMS server " + addr + ":" + port + " : " + e);
		}
	}

	public int Disconnect()
	{
		server = null;
		m_errStr = "";
		return 0;
	}

	/** Writes m_nSize bytes of data at m_nOffset. */
	public int WriteFile(CSMSFileStruct f, byte[] data)
	{
		return run(() -> {
			try (FileChannel ch = open(f)) {
				ByteBuffer b = ByteBuffer.wrap(data, 0, size(f, data.length));
				for (long pos = f.m_nOffset; b.hasRemaining(); ) pos += ch.write(b, pos);
			}
			return 0;
		});
	}

	/** Reads m_nSize bytes at m_nOffset into out; fewer at the end of the file. */
	public int ReadFile(CSMSFileStruct f, byte[] out)
	{
		return run(() -> { read(path(f), f.m_nOffset, out, size(f, out.length)); return 0; });
	}

	public int GetFileSize(CSMSFileStruct f, JPDBInteger size)
	{
		return run(() -> { size.value = (int) Files.size(path(f)); return 0; });
	}

	/** Moves the whole file, possibly to another label; a source already moved to dst is success. */
	public int MoveFile(CSMSFileStruct src, CSMSFileStruct dst)
	{
		return run(() -> {
			Path s = path(src), d = path(dst);
			if (!Files.exists(s)) {
				if (Files.exists(d)) return 0;
				throw new NoSuchFileException(src.m_sFileName);
			}
			if (!s.equals(d)) {
				Files.createDirectories(d.getParent());
				Files.move(s, d);
				created.remove(s);
			}
			return 0;
		});
	}

	/** A file already gone (a block move deletes its old path after MoveFile) is success. */
	public int DeleteFile(CSMSFileStruct f)
	{
		return run(() -> { Path p = path(f); Files.deleteIfExists(p); created.remove(p); return 0; });
	}

	/** Lenient delete: a missing file or an unset name is success. */
	public int DeleteFile_Comp(CSMSFileStruct f)
	{
		return run(() -> {
			if (f.m_sFileName != null && !f.m_sFileName.trim().isEmpty()) {
				Path p = path(f);
				Files.deleteIfExists(p);
				created.remove(p);
			}
			return 0;
		});
	}

	/** Copies src.m_nSize bytes from src at src.m_nOffset to dst at dst.m_nOffset. */
	public int CopyFileChunk(CSMSFileStruct src, CSMSFileStruct dst)
	{
		return run(() -> {
			try (FileChannel in = FileChannel.open(path(src), READ); FileChannel out = open(dst)) {
				long pos = src.m_nOffset, end = pos + size(src, Integer.MAX_VALUE);
				out.position(dst.m_nOffset);
				for (long n; pos < end && (n = in.transferTo(pos, end - pos, out)) > 0; ) pos += n;
			}
			return 0;
		});
	}

	/** The labels of this server: count.value and SMSVolumeInfo items added to list. */
	public int GetVolumeList(JPDBShort count, Vector list)
	{
		return run(() -> {
			List<String> labels = labels(server);
			for (String l : labels) list.add(new SMSVolumeInfo(l));
			count.value = (short) labels.size();
			return 0;
		});
	}

	public int SetSiterecoveryInfo(String name, byte[] data)
	{
		return run(() -> {
			Path p = name(server.resolve(".sites"), name);
			Files.createDirectories(p.getParent());
			Files.write(p, data);
			return 0;
		});
	}

	/** The site record; status.value 2 when there is none. */
	public byte[] GetSiterecoveryInfo(String name, JPDBInteger status)
	{
		byte[][] data = {null};
		status.value = run(() -> { data[0] = Files.readAllBytes(name(server.resolve(".sites"), name)); return 0; });
		return data[0];
	}

	/** Puts each name of pnList that no label of this server holds into missing (name to name) and counts them. */
	public int GetPNList(Vector pnList, JPDBShort total, HashMap missing)
	{
		return run(() -> {
			List<String> labels = labels(server);
			int n = 0;
			for (Object o : pnList) {
				String pn = String.valueOf(o);
				boolean found = false;
				for (String l : labels) found |= Files.exists(name(server.resolve(l), pn));
				if (!found) {
					missing.put(pn, pn);
					n++;
				}
			}
			total.value = (short) n;
			return 0;
		});
	}

	public int GetServerIni(JPDBString ini)
	{
		return run(() -> {
			ini.value = "Root=" + server.getParent() + "\r\nServer=" + server.getFileName() + "\r\nLabels=" + String.join(",", labels(server)) + "\r\n";
			return 0;
		});
	}

	/** Page page (1-based) of the TIFF at [m_nOffset, m_nOffset+m_nSize) of the file, as a single-page TIFF. */
	public int FetchPage(CSMSFileStruct f, short page, short endPage, ByteArrayOutputStream out)
	{
		return fetch(f, page, page, false, out);
	}

	/** Pages start..end of the stored TIFF as one multi-page TIFF. */
	public int FetchPageRange(CSMSFileStruct f, short start, short end, ByteArrayOutputStream out)
	{
		return fetch(f, start, end, false, out);
	}

	/** Page page (1-based) of the stored PDF as a single-page PDF. */
	public int FetchPdfPage(CSMSFileStruct f, short page, short endPage, ByteArrayOutputStream out)
	{
		return fetch(f, page, page, true, out);
	}

	private int fetch(CSMSFileStruct f, int first, int last, boolean pdf, ByteArrayOutputStream out)
	{
		return run(() -> {
			byte[] doc = new byte[size(f, Integer.MAX_VALUE)];
			doc = Arrays.copyOf(doc, read(path(f), f.m_nOffset, doc, doc.length));
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try {
				if (pdf) PDF.extractPage(doc, null, first, b);
				else b.writeBytes(Tif6.extractPages(doc, first, last));
			} catch (NGIMException e) {
				return fail(e.getErrorCode(), e.getMessage() + " " + f.m_sFileName);
			}
			b.writeTo(out);
			return 0;
		});
	}

	private interface Op { int call() throws Exception; }

	private static final class Status extends Exception
	{
		final int code;

		Status(int code, String message) { super(message); this.code = code; }
	}

	private int run(Op op)
	{
		m_errStr = "";
		if (server == null) return fail(-1, "Not connected to the SMS server");
		try {
			return op.call();
		} catch (Status e) {
			return fail(e.code, e.getMessage());
		} catch (NoSuchFileException e) {
			return fail(2, "File not found : " + e.getMessage());
		} catch (FileAlreadyExistsException e) {
			return fail(80, "File already exists : " + e.getMessage());
		} catch (Exception e) {
			return fail(5, "SMS I/O error : " + e);
		}
	}

	private int fail(int code, String message)
	{
		m_errStr = message == null ? "" : message;
		return code;
	}

	/** Opens the file for writing by its open mode: high word 1 create new, 2 create always, 3 open existing. */
	private FileChannel open(CSMSFileStruct f) throws Exception
	{
		Path p = path(f);
		int disposition = f.m_nOpenMode >>> 16;
		if (disposition == 3) return FileChannel.open(p, READ, WRITE);
		Files.createDirectories(p.getParent());
		if (disposition == 1 && !created.contains(p)) {
			FileChannel ch = FileChannel.open(p, CREATE_NEW, READ, WRITE);
			created.add(p);
			return ch;
		}
		if (disposition == 2 && created.add(p)) return FileChannel.open(p, CREATE, TRUNCATE_EXISTING, READ, WRITE);
		return FileChannel.open(p, CREATE, READ, WRITE);
	}

	/** Reads up to n bytes at offset into out[0..]; returns the count read. */
	private static int read(Path p, long offset, byte[] out, int n) throws Exception
	{
		try (FileChannel ch = FileChannel.open(p, READ)) {
			ByteBuffer b = ByteBuffer.wrap(out, 0, n);
			for (long pos = offset, r; b.hasRemaining() && (r = ch.read(b, pos)) >= 0; ) pos += r;
			return b.position();
		}
	}

	private static int size(CSMSFileStruct f, int max) throws Status
	{
		if (f.m_nOffset < 0 || f.m_nSize < 0) throw new Status(87, "Invalid offset " + f.m_nOffset + " or size " + f.m_nSize);
		return Math.min(f.m_nSize, max);
	}

	private Path path(CSMSFileStruct f) throws Status
	{
		Path label = name(server, f.m_sVolName);
		if (label.getNameCount() != server.getNameCount() + 1) throw new Status(123, "Invalid label : " + f.m_sVolName);
		return name(label, f.m_sFileName);
	}

	/** base plus the name, whose parts are split at \ and /; empty, ".", ".." and drive parts are refused. */
	private static Path name(Path base, String name) throws Status
	{
		Path p = base;
		for (String s : (name == null ? "" : name.trim()).split("[\\\\/]+"))
			if (!s.isEmpty()) {
				if (s.startsWith(".") || s.contains(":")) throw new Status(123, "Invalid file name : " + name);
				p = p.resolve(s);
			}
		if (p == base) throw new Status(123, "Invalid file name : " + name);
		return p;
	}

	private static List<String> labels(Path srv) throws Exception
	{
		List<String> labels = new ArrayList<>();
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(srv)) {
			for (Path p : ds)
				if (Files.isDirectory(p) && !p.getFileName().toString().startsWith(".")) labels.add(p.getFileName().toString());
		}
		Collections.sort(labels);
		return labels;
	}
}
