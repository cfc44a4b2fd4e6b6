package ISPack;

import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBLong;
import Jdts.DataObject.JPDBShort;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tests' own storage plug-in for SMS type 2 (and 3, below), registered in META-INF/services: objects
 * in a map keyed "label/name", and a note of each call with the arguments the library passed. The library
 * passes its own values in the abstract methods' places; the parameter names here say what comes.
 * Calls the tests don't make are refused.
 */
public class MemoryStorageClient extends CPISClient
{
	/**
	 * ConcurrentHashMap refuses null keys and values, so a null header or null data array makes
	 * put throw NullPointerException instead of storing anything.
	 */
	final Map<String, byte[]> objects = new ConcurrentHashMap<>();
	/**
	 * Static, so calls from every instance of this class and of Type3 land in one list. Each
	 * method appends only after its work succeeds, so a call that throws leaves no entry.
	 */
	static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

	@Override
	public short getSMSType() { return 2; }

	/**
	 * Loads the whole file into memory. An IOException becomes a JPISException with code -7000 and
	 * the same message, so callers handle one exception type.
	 */
	private static byte[] read(String file) throws JPISException
	{
		try {
			return Files.readAllBytes(new File(file).toPath());
		} catch (IOException e) {
			throw new JPISException(-7000, e.getMessage());
		}
	}

	/**
	 * Builds the key the same way as the writers do, for example label LABEL1 and name X gives
	 * "LABEL1/X". An absent key raises -6000 rather than returning null.
	 */
	private byte[] get(String label, String name) throws JPISException
	{
		byte[] b = objects.get(label + "/" + name);
		if (b == null)
			throw new JPISException(-6000, "No object " + label + "/" + name);
		return b;
	}

	/**
	 * The header is always stored, but the image is stored only when file is non-null. The
	 * recorded size is the value the library passed, not the length of the file read.
	 */
	@Override
	public void addDocument(String file, short site, byte[] header, String imageName, String headerName, String label, String cab,
		JtsImgSrvr jts, short volume, int block, int size, int docIndex) throws JPISException
	{
		// The header is put before the file is read, so if read fails with -7000 the header stays
		// in the map and no call is recorded.
		objects.put(label + "/" + headerName, header);
		if (file != null)
			objects.put(label + "/" + imageName, read(file));
		CALLS.add("addDocument " + label + "/" + imageName + " site " + site + " volume " + volume + " size " + size);
	}

	/**
	 * The array passed in is stored as is, so later changes the caller makes to it show up in what
	 * getDocument returns.
	 */
	@Override
	public void addDocument(byte[] data, short site, byte[] header, String imageName, String headerName, String label, String cab,
		JtsImgSrvr jts, short volume, int block, int size, int docIndex) throws JPISException
	{
		objects.put(label + "/" + headerName, header);
		objects.put(label + "/" + imageName, data);
		CALLS.add("addDocument " + label + "/" + imageName + " site " + site + " volume " + volume + " size " + size);
	}

	@Override
	public void getDocument(String name, OutputStream out, short site, String label, String cab, JtsImgSrvr jts,
		int docIndex, int volume, int block, int size) throws JPISException
	{
		// A missing object throws -6000 here, before anything is written to out.
		byte[] b = get(label, name);
		try {
			// The whole object goes out in one write. The stream is neither flushed nor closed
			// here and stays the caller's to manage.
			out.write(b);
		} catch (IOException e) {
			throw new JPISException(-7000, e.getMessage());
		}
		CALLS.add("getDocument " + label + "/" + name + " site " + site + " doc " + docIndex + " size " + size);
	}

	@Override
	public void addDocumentFromUrl(String file, short site, byte[] header, String imageName, String headerName, String label, String cab,
		JtsImgSrvr jts, short volume, int block, int size, int docIndex, JPISIsIndex index) throws JPISException
	{
		// Only the header is stored. No image bytes go into the map, so a later getDocument for
		// imageName fails with -6000 unless something else stored it.
		objects.put(label + "/" + headerName, header);
		index.m_uploadUrl = "memory://" + label + "/" + imageName;
		// Unlike the other entries, this one records the file argument rather than the label/name
		// key.
		CALLS.add("addDocumentFromUrl " + file + " site " + site + " volume " + volume + " size " + size + " doc " + docIndex);
	}

	@Override
	public void getDocumentFromUrl(String name, short site, String label, String cab, JtsImgSrvr jts, int docIndex, int volume,
		int block, int size, JPISIsIndex index) throws JPISException
	{
		get(label, name);
		// The lookup just before serves only as an existence check: a missing object throws -6000
		// and leaves m_downloadUrl unset.
		index.m_downloadUrl = "memory://" + label + "/" + name;
		CALLS.add("getDocumentFromUrl " + label + "/" + name + " site " + site + " doc " + docIndex + " size " + size);
	}

	@Override
	public void addDocumentmetadata(String file, short site, StringBuilder name, String label, String cab, JtsImgSrvr jts,
		short volume, int block, int size) throws JPISException
	{
		// name is a StringBuilder, so the key uses its contents at the moment of the call.
		objects.put(label + "/" + name, read(file));
		CALLS.add("addDocumentmetadata " + label + "/" + name + " site " + site + " volume " + volume + " size " + size);
	}

	@Override
	public void getDocumentRequest(String name, short site, String label, String cab, JtsImgSrvr jts, int docIndex, int volume,
		int block, int size, short days, String storageClass, JPISIsIndex index) throws JPISException
	{
		get(label, name);
		// These three fields are set only after the existence check passes, so a missing object
		// leaves the index untouched.
		index.m_nS3Glacier = true;
		index.m_nRequestRestoreFile = "restore " + label + "/" + name + " as " + storageClass;
		// Restoration hours are 24 per day, so days 3 gives 72. The short is widened to int before
		// the multiplication.
		index.m_nHourRestoration = 24 * days;
		CALLS.add("getDocumentRequest " + label + "/" + name + " site " + site + " doc " + docIndex + " days " + days);
	}

	/**
	 * This and the overrides below throw an unchecked exception, not a JPISException, so they
	 * surface outside the coded failures the other methods raise.
	 */
	@Override
	public void getDocumentSize(String name, String label, short site, String cab, JtsImgSrvr jts, JPDBLong size)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void getSMSLabel(short site, String cab, JtsImgSrvr jts, JPDBShort count, Vector labels)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void deleteDocument(String name, String label, String cab, short site, JtsImgSrvr jts, short volume, int block)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void deleteDocumentIntern(String name, String label, String cab, short site, JtsImgSrvr jts, short volume, int block)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void deleteVolBlock(String a, String b, String c, short d, JtsImgSrvr jts, short e, int f)
	{ throw new UnsupportedOperationException(); }

	/** The same plug-in for SMS type 3: the HCP volumes' block headers go through it. */
	public static class Type3 extends MemoryStorageClient
	{
		/**
		 * Only the reported type differs. Objects stored through a Type3 instance stay in that
		 * instance's map, while its calls go into the same static log.
		 */
		@Override
		public short getSMSType() { return 3; }
	}
}
