/* Stand-in for the vendor transaction server's database, which cannot be had: the in-memory catalogue of one
   cabinet (sites, volumes, blocks per site, documents and their copies, locks, move and report records)
   on which JtsImgSrvr runs every transaction. One per cabinet name (case-insensitive), shared by the JVM. */
package Jdts.Client;

import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import java.text.SimpleDateFormat;
import java.util.*;

public final class JtsCatalogue
{
	/** Document header written before every document in a block file. */
	static final int DOC_HEADER = 965;
	/** Header at the start of every block file (version 4.0); documents follow it. */
	static final int BLOCK_HEADER = 433;
	static final int NOT_CONNECTED = 60001, NO_SITE = 60002, NO_VOLUME = 60003, NO_BLOCK = 60004,
		NO_DOC = 60005, DUPLICATE = 60006, LOCKED = 60007, INVALID = 60008, NO_SESSION = 60009,
		NOTHING_TO_COMPACT = 60012, BLOCK_FULL = 60040;

	private static final Map<String, JtsCatalogue> ALL = new HashMap<>();

	final TreeMap<Short, Site> sites = new TreeMap<>();
	final TreeMap<Short, Volume> volumes = new TreeMap<>();
	final Map<String, Lock> locks = new HashMap<>();
	final List<Move> moves = new ArrayList<>();
	final List<Object[]> reports = new ArrayList<>();
	final Map<String, String> sessions = new HashMap<>();

	/** The catalogue of a cabinet, created empty on first use. */
	public static synchronized JtsCatalogue of(String cabinet)
	{
		return ALL.computeIfAbsent(cabinet == null ? "" : cabinet.toLowerCase(Locale.ROOT), k -> new JtsCatalogue());
	}

	/** Registers a session id (or user DB id) and its password, as the login server would. */
	public synchronized void addSession(String id, String password)
	{
		sessions.put(id, password == null ? "" : password);
	}

	static final class Fail extends Exception
	{
		final int code;
		Fail(int code, String msg) { super(msg); this.code = code; }
	}

	static final class Site
	{
		short id, port, smsType = 1, webPort, webProcess;
		String name, address, smsXml = "", region = "", vpc = "", webAddress = "";
		char roleBased = 'N';
	}

	static final class Volume
	{
		short id, homeSite, blockSize;
		String name, pwdAlgo = "", encrKey = "", encrClass = "", oneDocPerPN = "N";
		char repType, encr = 'N', onePN = 'N', oneFormat = 'N';
		boolean finalised;
		int nextDoc = 1;
		/** Default block path per site: the home site and every replica site. */
		final TreeMap<Short, String> paths = new TreeMap<>();
		final TreeMap<Short, TreeMap<Integer, Block>> blocks = new TreeMap<>();
		final TreeMap<Integer, Doc> docs = new TreeMap<>();

		TreeMap<Integer, Block> on(short site) { return blocks.computeIfAbsent(site, k -> new TreeMap<>()); }
		long capacity() { return blockSize * 1048576L; }
	}

	static final class Block
	{
		int id, used;
		String path;
		Block(int id, String path, int used) { this.id = id; this.path = path; this.used = used; }
	}

	static final class Doc
	{
		int index, size, actualSize;
		String userIndex = "", fileExt = "", fileType = "N", created = "";
		char encr = 'N', status = 'A';
		boolean deleted;
		/** Where the document is stored: the home copy and the replica copies, by site. */
		final TreeMap<Short, Place> places = new TreeMap<>();
	}

	static final class Place
	{
		int block, offset;
		boolean done;
		char flag = 'N';
		Place(int block, int offset, boolean done) { this.block = block; this.offset = offset; this.done = done; }
	}

	static final class Lock
	{
		int user;
		short proc, repSite;
	}

	static final class Move
	{
		short srcVol, srcSite, dstVol, dstSite;
		int block, doc;
		String user, time, status = "P";
	}

	static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	Site site(int id) throws Fail
	{
		Site s = id == (short) id ? sites.get((short) id) : null;
		if (s == null)
			throw new Fail(NO_SITE, "Site " + id + " does not exist");
		return s;
	}

	Volume volume(short id) throws Fail
	{
		Volume v = volumes.get(id);
		if (v == null)
			throw new Fail(NO_VOLUME, "Volume " + id + " does not exist");
		return v;
	}

	Block block(Volume v, short site, int id) throws Fail
	{
		Block b = v.on(site).get(id);
		if (b == null)
			throw new Fail(NO_BLOCK, "Volume block " + id + " of volume " + v.id + " does not exist on site " + site);
		return b;
	}

	Doc doc(Volume v, int index) throws Fail
	{
		Doc d = v.docs.get(index);
		if (d == null)
			throw new Fail(NO_DOC, "Document " + index + " does not exist in volume " + v.id);
		return d;
	}

	/** The newest block of the volume on a site, which receives new documents; null when there is none. */
	static Block current(Volume v, short site)
	{
		TreeMap<Integer, Block> m = v.on(site);
		return m.isEmpty() ? null : m.lastEntry().getValue();
	}

	/** The id the next block of the volume on a site gets. */
	static int nextBlockId(Volume v, short site)
	{
		TreeMap<Integer, Block> m = v.on(site);
		return m.isEmpty() ? 0 : m.lastKey() + 1;
	}

	/** The documents stored in a block, in offset order; live or deleted ones. */
	static List<Doc> docsIn(Volume v, short site, int block, boolean deleted)
	{
		List<Doc> l = new ArrayList<>();
		for (Doc d : v.docs.values()) {
			Place p = d.places.get(site);
			if (p != null && p.block == block && d.deleted == deleted)
				l.add(d);
		}
		l.sort(Comparator.comparingInt(d -> d.places.get(site).offset));
		return l;
	}

	/** Whether a document fits in a block; an empty block always takes it. */
	static boolean fits(Volume v, Block b, int size)
	{
		return b != null && (b.used <= BLOCK_HEADER || b.used + (long) size + DOC_HEADER <= v.capacity());
	}

	/** Reserves room for a document at the end of a block; a volume of one document per PN file puts it at offset 0 of its own file. */
	static Place reserve(Volume v, Block b, int size, boolean done)
	{
		Place p = new Place(b.id, "Y".equalsIgnoreCase(v.oneDocPerPN) ? 0 : b.used, done);
		b.used += size + DOC_HEADER;
		return p;
	}

	/** Drops a block and every copy of a document stored in it; documents left nowhere are removed. */
	static void dropBlock(Volume v, short site, int block)
	{
		v.on(site).remove(block);
		v.docs.values().removeIf(d -> {
			Place p = d.places.get(site);
			if (p != null && p.block == block)
				d.places.remove(site);
			return d.places.isEmpty();
		});
	}

	/** Locks a block for (user, process); replication (process 1) locks are shared. The holder is returned in lockBy/procId. */
	void lock(short site, short vol, int block, int user, short proc, short repSite, JPDBInteger lockBy, JPDBShort procId) throws Fail
	{
		String key = site + "/" + vol + "/" + block;
		Lock l = locks.get(key);
		if (l != null && !(l.user == user && l.proc == proc) && !(l.proc == 1 && proc == 1)) {
			held(l, lockBy, procId);
		}
		if (l == null) {
			l = new Lock();
			l.user = user;
			l.proc = proc;
			l.repSite = repSite;
			locks.put(key, l);
		}
		if (lockBy != null)
			lockBy.value = l.user;
		if (procId != null)
			procId.value = l.proc;
	}

	/** Fails because a block is locked by another holder, whom lockBy/procId then name. */
	static void held(Lock l, JPDBInteger lockBy, JPDBShort procId) throws Fail
	{
		if (lockBy != null)
			lockBy.value = l.user;
		if (procId != null)
			procId.value = l.proc;
		throw new Fail(LOCKED, "Volume block is locked by user " + l.user + " for process " + l.proc);
	}

	/** The holder of the lock on a block, or null. */
	Lock holder(short site, short vol, int block)
	{
		return locks.get(site + "/" + vol + "/" + block);
	}

	/** Ends the work of (user, process) on a block: fails if another holder has it locked, else unlocks it. */
	void release(short site, short vol, int block, int user, short proc, JPDBInteger lockBy, JPDBShort procId) throws Fail
	{
		Lock l = holder(site, vol, block);
		if (l != null && !(l.user == user && l.proc == proc))
			held(l, lockBy, procId);
		unlock(site, vol, block);
	}

	void unlock(short site, short vol, int block)
	{
		locks.remove(site + "/" + vol + "/" + block);
	}
}
