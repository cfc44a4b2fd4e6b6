/*
 * Checks how CImageServer reads its settings and mappings, how a session registers and releases
 * its storage connection, how logs are routed by cabinet and thread, and how file paths are kept
 * inside a base folder. Some tests change state shared by every test: the ispack.config.dir system
 * property, CImageServer.PropPath and the static VolumeIdInfo map. Each of these is restored in a
 * finally block so later tests see the shipped configuration.
 */
package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The settings, the session, its storage connection, the logs and the path guard. */
class SessionTest extends ISPackTestBase
{
	/**
	 * Resolved against the working directory, so it points at the shipped configuration only when
	 * tests run from the project root.
	 */
	private static final File CONFIG = new File("src/main/resources").getAbsoluteFile();

	@Test
	void settingsComeFromTheShippedConfigFolder()
	{
		assertEquals("ISO8859_1", CImageServer.readIni("Encoding"));
		assertEquals("60000", CImageServer.readIni("SMSTimeOut"));
		assertEquals("", CImageServer.readIni("IsJNDI"));
		// The SMS reader takes upper-case keys, and an absent key reads as an empty string.
		assertEquals("60000", CImageServer.readIniForSMS("SMSTIMEOUT"));
		assertEquals("", CImageServer.readIniForSMS("ARCHIVEFLAG", cab));
		assertEquals(CONFIG.getPath(), CImageServer.readLog4j());
		assertEquals("", CImageServer.readLog4j("Omni_Logs_Location"));
		assertTrue(CImageServer.CacheDir.isDirectory());
		// The cache folder sits under the JVM's temp directory and already exists.
		assertEquals(new File(System.getProperty("java.io.tmpdir"), "CacheDocs").getAbsolutePath(), CImageServer.CacheDir.getPath());
		CImageServer.readVolumeIdFromFile();
		// The mapping is filled exactly when the shipped workbook exists, so the test holds with
		// or without that file.
		assertEquals(new File(CONFIG, "VolumeIDMapping.xlsx").exists(), !CImageServer.VolumeIdInfo.isEmpty());
	}

	@Test
	void cabinetSettingsAndVolumeMappingOfAnotherConfigFolder() throws Exception
	{
		File conf = Files.createTempDirectory("ispack-conf").toFile();
		Files.copy(new File(CONFIG, "IS.ini").toPath(), new File(conf, "IS.ini").toPath());
		// Cabinet-specific settings live under ngdbini/Custom/<cabinet> below the configuration
		// folder.
		File custom = new File(conf, "ngdbini/Custom/" + cab);
		custom.mkdirs();
		Files.write(new File(custom, "IS.ini").toPath(), "<IS><ArchiveFlag>Y</ArchiveFlag><CabinetNamePrefixForPNFile>Ab</CabinetNamePrefixForPNFile></IS>".getBytes());
		try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(new File(conf, "VolumeIDMapping.xlsx"))) {
			XSSFRow row = book.createSheet().createRow(0);
			// Column 0 holds the path with surrounding spaces, and column 3 holds the id. Reading
			// it yields the key "/scans/in" mapped to "7", so the key is trimmed.
			row.createCell(0).setCellValue(" /scans/in ");
			row.createCell(3).setCellValue("7");
			book.write(out);
		}
		// A copy of the shipped mapping, put back in the finally block because the map is static.
		Hashtable<String, String> shipped = new Hashtable<>(CImageServer.VolumeIdInfo);
		String old = System.getProperty("ispack.config.dir");
		System.setProperty("ispack.config.dir", conf.getPath());
		try {
			assertEquals("Y", CImageServer.readIniForSMS("ARCHIVEFLAG", cab));
			assertEquals("Ab", CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE", cab));
			// Cleared first so the assertion sees only the entries from the new workbook.
			CImageServer.VolumeIdInfo.clear();
			CImageServer.readVolumeIdFromFile();
			assertEquals(Map.of("/scans/in", "7"), CImageServer.VolumeIdInfo);
		} finally {
			if (old == null) System.clearProperty("ispack.config.dir"); else System.setProperty("ispack.config.dir", old);
			// Reloads the configuration properties after the property is restored, so later reads
			// use the shipped folder again.
			com.newgen.omni.jts.srvr.OmniConfigLocator.loadProperty();
			CImageServer.VolumeIdInfo.clear();
			CImageServer.VolumeIdInfo.putAll(shipped);
		}
	}

	@Test
	void registerAndUnregisterTheConnection() throws Exception
	{
		short one = site(1);
		// Site 99 is not registered: the result is not 1 and the cabinet's error log mentions
		// RegisterConnection.
		assertNotEquals(1, server.JPISRegisterConnection(cab, (short) 99));
		assertTrue(log(cab, "error").contains("RegisterConnection"));
		// Nothing is registered after the failed attempt, so unregistering returns -6017.
		assertEquals(-6017, server.JPISUnRegisterConnection());
		assertEquals(1, server.JPISRegisterConnection(cab, one));
		assertEquals(1, server.JPISUnRegisterConnection());
		// After a successful register and unregister, the same server object refuses a new
		// registration with -6020.
		assertEquals(-6020, server.JPISRegisterConnection(cab, one));
	}

	@Test
	void siteEntryOfTheConfigFolderIniChoosesTheStorageServer() throws Exception
	{
		short one = site(1);
		int other = basePort + 5;
		String propPath = CImageServer.PropPath;
		// PropPath is swapped to the work folder so that an IS.ini written there is read for this
		// cabinet's site.
		CImageServer.PropPath = work.getPath() + File.separator;
		File ini = new File(CImageServer.PropPath, "IS.ini");
		Files.write(ini.toPath(), ("<IS><Cabinets><Cabinet><CabinetName>" + cab + "</CabinetName><Sites><Site><SiteId>" + one
				+ "</SiteId><SMSIp>" + HOST + "</SMSIp><SMSPort>" + other + "</SMSPort></Site></Sites></Cabinet></Cabinets></IS>").getBytes());
		try {
			assertEquals(1, server.JPISRegisterConnection(cab, one));
			assertEquals(String.valueOf(other), CImageServer.readIniForSMS("SMSPort", one, cab));
			// Registration creates a folder named after the host and the overriding port under the
			// ispack.sms.root folder, so the ini's port was the one used.
			assertTrue(Paths.get(System.getProperty("ispack.sms.root"), HOST + "_" + other).toFile().isDirectory());
		} finally {
			CImageServer.PropPath = propPath;
		}
	}

	@Test
	void switchMakesAnotherSessionCurrent() throws Exception
	{
		short one = site(1), two = site(2);
		IsrvrConnections a = new IsrvrConnections(), b = new IsrvrConnections();
		CImageServer sa = new CImageServer(null, HOST, (short) 0, a);
		assertEquals(1, sa.JPISRegisterConnection(cab, one, a));
		// Switch to b comes before sb is built and registered, so that registration goes to
		// connection set b.
		CImageServer.Switch(b);
		CImageServer sb = new CImageServer(null, HOST, (short) 0, b);
		assertEquals(1, sb.JPISRegisterConnection(cab, two, b));
		assertEquals(one, a.PreferedSite.getClientSite());
		assertEquals(two, b.PreferedSite.getClientSite());

		CImageServer.Switch(a);
		assertEquals(1, sa.JPISUnRegisterConnection());
		// Unregistering session a resets its client site to -100 and leaves b's site unchanged.
		assertEquals(-100, a.PreferedSite.getClientSite());
		assertEquals(two, b.PreferedSite.getClientSite());
		CImageServer.Switch(b);
		assertEquals(1, sb.JPISUnRegisterConnection());
		// A second unregister on the same session returns -6017.
		assertEquals(-6017, sb.JPISUnRegisterConnection());
	}

	@Test
	void logsGoToTheFilesOfTheThreadsCabinet() throws Exception
	{
		JPISCabinetName.setCabinetName(cab);
		String[] other = new String[1];
		// The cabinet name is held per thread: a fresh thread reads null even after this thread
		// has set one.
		Thread t = new Thread(() -> other[0] = JPISCabinetName.getCabinetName());
		t.start();
		t.join();
		assertEquals(cab, JPISCabinetName.getCabinetName());
		assertNull(other[0]);
		// Clearing removes the current thread's name, so the next read returns null.
		JPISCabinetName.clearCabinetHashMap();
		assertNull(JPISCabinetName.getCabinetName());
		// threads at once each read back the name they set
		java.util.concurrent.atomic.AtomicInteger wrong = new java.util.concurrent.atomic.AtomicInteger();
		// 32 threads each set and read back their own name 5000 times. Any read that returns
		// another thread's name counts as wrong.
		Thread[] threads = new Thread[32];
		for (int i = 0; i < threads.length; i++) {
			String name = "cab" + i;
			threads[i] = new Thread(() -> {
				for (int k = 0; k < 5000; k++) {
					JPISCabinetName.setCabinetName(name);
					if (!name.equals(JPISCabinetName.getCabinetName()))
						wrong.incrementAndGet();
				}
			});
			threads[i].start();
		}
		for (Thread t2 : threads)
			t2.join();
		assertEquals(0, wrong.get());

		// The log writers get the upper-case name while the files are read with cab, so log files
		// are found without regard to case.
		String upper = cab.toUpperCase();
		CImageServer.writeErrorLog(upper, "first failure", new IllegalStateException("cause one"));
		CImageServer.writeImageServerDebugLog(upper, "debug line");
		CImageServer.writeSMSClientDebugLog(upper, "sms line");
		CImageServer.writeODImageMicroServiceInputXMLLog(upper, "<In><User>u</User><Password>pw1</Password></In>", "convert");
		CImageServer.writeODImageMicroSvcRequestJSONLog(upper, "{\"user\":\"u\",\"password\":\"pw2\"}", "convert");
		String error = log(cab, "error");
		assertTrue(error.contains("first failure") && error.contains("cause one"));
		assertTrue(log(cab, "console").contains("debug line"));
		assertTrue(log(cab, "apiconsole").contains("sms line"));
		// The Password element is removed from the logged XML, and the rest of the input stays as
		// it was.
		assertTrue(log(cab, "xml").contains("[Input XML for convert] || <In><User>u</User></In>"));
		String json = log(cab, "json");
		assertTrue(json.contains("\"user\":\"u\"") && !json.contains("pw2"));
		// Every password element is removed along with its content, including the second
		// occurrence.
		assertEquals("<a>1</a><b/>", CImageServer.removePasswordTag("<a>1</a><password>x</password><b/><password>y</password>", "password"));
	}

	@Test
	void pathGuardRefusesAPathThatLeavesItsBase() throws Exception
	{
		String base = work.getAbsolutePath();
		// ".." and "." inside the base are resolved, and the normalized path under the base is
		// returned.
		assertEquals(new File(work, "in/doc.tif").getPath(), CImageServer.resolveFilePathTravel(base, "in/../in/./doc.tif"));
		// A path that climbs out of the base returns null instead of a path.
		assertNull(CImageServer.resolveFilePathTravel(base, "../other/doc.tif"));
	}
}
