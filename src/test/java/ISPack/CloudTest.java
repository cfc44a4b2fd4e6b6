/*
 * Each test registers a site through cloudSite and builds a client or a volume on it. It then
 * checks either the client's settings or what reached the storage plug-in.
 * MemoryStorageClient.CALLS is static and shared, so tests look only at its newest entries. Static
 * settings of CImageServer changed by a test, such as region, the debug flag and VolumeIdInfo, are
 * put back in finally so later tests start unchanged. Tests that need a real object store start a
 * local server under the work directory and stop it in finally.
 */
package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.hcp.HCPClient;
import Jdts.Client.JtsCatalogue;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import com.amazonaws.services.s3.AmazonS3;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import hcpstub.HCPStandInServer;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Cloud storage (SMS types 2, 3, 4): the SDK clients built from a site's stored credentials, and the
 * jobs that go through the storage plug-in (MemoryStorageClient, type 2, registered in META-INF/services).
 * No test reaches a cloud service: clients are built and their settings read, never called.
 */
class CloudTest extends ISPackTestBase
{
	/** Registers a cloud site with its credentials, as RegisterSite_MT builds them. */
	private short cloudSite(int n, int smsType, String user, String secret, String nameSpace, String protocol) throws JPISException
	{
		// Using basePort + n gives each registration in a test its own port, and the new id comes
		// back through the JPDBShort holder.
		JPDBShort id = new JPDBShort();
		CPISRegisterTxn.RegisterSite_MT(null, HOST, (short) 0, cab, HOST, (short) (basePort + n), "Cloud" + n, id, (short) smsType, user, secret, nameSpace, protocol);
		return id.value;
	}

	/** A volume on a cloud site: the facade's _MT form, which needs no SMS connection. */
	private short cloudVolume(short site, String name)
	{
		JPDBShort id = new JPDBShort();
		// A return of 1 is the facade's success. The path names LABEL1, and the later assertions
		// expect every object key to start with "LABEL1/".
		assertEquals(1, server.JPISCreateVolume_MT(null, HOST, (short) 0, cab, site, name, (short) 10, "SMS:LABEL1\\" + name, 'A', id));
		return id.value;
	}

	private static String lastCall()
	{
		// Only the last entry is read because CALLS keeps growing across tests. An empty list
		// would throw IndexOutOfBoundsException.
		return MemoryStorageClient.CALLS.get(MemoryStorageClient.CALLS.size() - 1);
	}

	@Test
	void s3ClientGetsTheSiteKeysAndIsCachedPerSite() throws Exception
	{
		short site = cloudSite(1, 2, "AKIAISPACKTEST", "s3-secret", null, null);
		String region = CImageServer.region;
		// region is static, so its old value is saved and restored in finally.
		CImageServer.region = "eu-west-1";
		try {
			AmazonS3 s3 = CImageServer.JPISGetAS3Object(cab, site, CImageServer.JtsIsrvr);
			assertEquals("eu-west-1", s3.getRegionName());
			// Signing is done locally: the URL carries the site's access key.
			String url = s3.generatePresignedUrl("bucket", "key", new Date(System.currentTimeMillis() + 60000)).toString();
			assertTrue(url.contains("X-Amz-Credential=AKIAISPACKTEST%2F"), url);
			// The second call for the same site must return the same instance, which shows the
			// client is cached per site.
			assertSame(s3, CImageServer.JPISGetAS3Object(cab, site, CImageServer.JtsIsrvr));
		} finally {
			CImageServer.region = region;
		}
	}

	@Test
	void s3SiteKeysReachTheServerButNotTheDebugLog() throws Exception
	{
		// Taking the console log's length now lets the test check only what is written from this
		// point on.
		int logged = log(cab.toLowerCase(), "console").length();
		CImageServer.IsDebugLogEnabled = true;
		try {
			// Each form is called once without a transaction server, a failure that is logged, and once with one.
			JPDBShort a = new JPDBShort(), b = new JPDBShort();
			// With no transaction server host each call throws. The two forms differ only by the
			// extra trailing string.
			assertThrows(JPISException.class, () -> CPISRegisterTxn.RegisterSite_MT(null, null, (short) 0, cab, HOST, (short) (basePort + 1), "S3a", a, (short) 2, "AKIAISPACKTEST", "s3-secret", 'N', ""));
			assertThrows(JPISException.class, () -> CPISRegisterTxn.RegisterSite_MT(null, null, (short) 0, cab, HOST, (short) (basePort + 2), "S3b", b, (short) 2, "AKIAISPACKTEST", "s3-secret", 'N', "", ""));
			CPISRegisterTxn.RegisterSite_MT(null, HOST, (short) 0, cab, HOST, (short) (basePort + 1), "S3a", a, (short) 2, "AKIAISPACKTEST", "s3-secret", 'N', "");
			CPISRegisterTxn.RegisterSite_MT(null, HOST, (short) 0, cab, HOST, (short) (basePort + 2), "S3b", b, (short) 2, "AKIAISPACKTEST", "s3-secret", 'N', "", "");
			// The secret is read back from the transaction server to show the key did reach it.
			for (JPDBShort site : new JPDBShort[] {a, b}) {
				JPDBString secret = new JPDBString();
				CImageServer.JtsIsrvr.NGOISGetAS3Credentials(cab, site.value, new JPDBString(), secret, new JPDBInteger());
				assertEquals("s3-secret", secret.value);
			}
			String console = log(cab.toLowerCase(), "console").substring(logged);
			assertTrue(console.contains("S3a") && console.contains("S3b"), console);
			// The site names must appear, which shows logging ran, while the secret must not.
			assertFalse(console.contains("s3-secret"), console);
		} finally {
			CImageServer.IsDebugLogEnabled = false;
		}
	}

	@Test
	void azureClientGetsTheSiteAccount() throws Exception
	{
		// The secret is passed in Base64 form, as the Azure account key parser expects, and the
		// "https" protocol sets the endpoint's scheme.
		short site = cloudSite(1, 4, "ispackacct", "aXNwYWNrLWtleQ==", null, "https");
		CloudBlobClient client = CImageServer.JPISGetAzureServiceClient(cab, site, CImageServer.JtsIsrvr);
		assertEquals("ispackacct", client.getCredentials().getAccountName());
		assertEquals("https://ispackacct.blob.core.windows.net", client.getEndpoint().toString());
		assertSame(client, CImageServer.JPISGetAzureServiceClient(cab, site, CImageServer.JtsIsrvr));
	}

	@Test
	void hcpClientWorksAgainstTheStoreWithTheSiteCredentials() throws Exception
	{
		// The store and the site get the same user and secret, so the client signs with the values
		// the store was started with.
		HCPStandInServer store = new HCPStandInServer(new File(work, "hcp"), "migrator", "s3cret");
		try {
			// For SMS type 3 the namespace argument carries the store's host and port.
			short site = cloudSite(1, 3, "migrator", "s3cret", "127.0.0.1:" + store.getPort(), null);
			HCPClient client = CImageServer.JPISGetHCPClient(cab, site, CImageServer.JtsIsrvr);
			client.putObject("images", "a.bin", new byte[] {5, 6, 7});
			try (InputStream in = client.getObject("images", "a.bin").getObjectContent()) {
				assertArrayEquals(new byte[] {5, 6, 7}, in.readAllBytes());
			}
			// The object is also read straight from the store's directory to show it was written
			// where the store keeps it.
			assertArrayEquals(new byte[] {5, 6, 7}, read(new File(work, "hcp/images/a.bin")));
		} finally {
			store.stop();
		}
	}

	@Test
	void unregisteredSiteGivesTheCodesErrors()
	{
		// Site 99 is never registered. The HCP path reports -6027, while the S3 and Azure paths
		// share -6026.
		assertEquals(-6027, assertThrows(JPISException.class, () -> CImageServer.JPISGetHCPClient(cab, 99, CImageServer.JtsIsrvr)).m_nError);
		assertEquals(-6026, assertThrows(JPISException.class, () -> CImageServer.JPISGetAS3Object(cab, 99, CImageServer.JtsIsrvr)).m_nError);
		assertEquals(-6026, assertThrows(JPISException.class, () -> CImageServer.JPISGetAzureServiceClient(cab, 99, CImageServer.JtsIsrvr)).m_nError);
	}

	@Test
	void addAndReadOnAType2VolumeGoThroughThePlugIn() throws Exception
	{
		short site = cloudSite(1, 2, "key", "secret", null, null);
		short vol = cloudVolume(site, "S3Vol");
		File file = bytes("doc.bin", 3000);
		JPISIsIndex index = add(vol, file);
		// The plug-in's log line names the object key, the site, the volume and the byte size of
		// the added file.
		assertTrue(lastCall().matches("addDocument LABEL1/.* site " + site + " volume " + vol + " size 3000"), lastCall());
		File back = new File(work, "back.bin");
		assertEquals(1, server.JPISGetDocInFile_MT(null, HOST, (short) 0, cab, site, vol, index.m_nDocIndex, "", back.getPath(), new JPDBString()));
		assertArrayEquals(read(file), read(back));
		assertTrue(lastCall().startsWith("getDocument LABEL1/"), lastCall());
		// CPISClient.get must return one cached plug-in instance for SMS type 2.
		assertSame(CPISClient.get((short) 2), CPISClient.get((short) 2));
	}

	@Test
	void urlUploadGoesThroughThePlugInAndIsConfirmed() throws Exception
	{
		short site = cloudSite(1, 2, "key", "secret", null, null);
		short vol = cloudVolume(site, "UrlVol");
		// Session "7" is added to the catalogue because the upload below is called with session 7.
		JtsCatalogue.of(cab).addSession("7", "");
		JPISIsIndex index = new JPISIsIndex();
		// 1234 is the declared size and 7 the session, and both show up in the logged call checked
		// below.
		CPISDocumentTxn.AddFileFromUrl(null, HOST, (short) 0, cab, vol, "scan.pdf", new JPDBRecoverDocData(), "", index, 1234, 7, "", "bucket");
		assertEquals("addDocumentFromUrl scan.pdf site " + site + " volume " + vol + " size 1234 doc " + index.m_nDocIndex, lastCall());
		assertTrue(index.m_uploadUrl.startsWith("memory://LABEL1/"), index.m_uploadUrl);
		JPISIsIndex confirmed = new JPISIsIndex();
		// Status 'A' confirms the upload. The confirmed index then carries status A and the size
		// declared when the upload was requested.
		CPISDocumentTxn.ChangeDocStatus(null, cab, vol, HOST, (short) 0, index.m_nDocIndex, "", 'A', 7, confirmed, "", "bucket");
		assertEquals("A", confirmed.m_status);
		assertEquals(1234, confirmed.m_nDocSize);
	}

	@Test
	void storedDocumentGetsNewContentAUrlAndARestoreRequestThroughThePlugIn() throws Exception
	{
		short site = cloudSite(1, 2, "key", "secret", null, null);
		short vol = cloudVolume(site, "S3Vol");
		JPISIsIndex doc = add(vol, bytes("first.bin", 500));
		JtsCatalogue.of(cab).addSession("s1", "pw");
		File scan = bytes("scan.pdf", 800);
		JPISIsIndex index = new JPISIsIndex();
		// The new object's name must start with the file stem, then '#', the cabinet and '_', and
		// keep the ".pdf" extension.
		CPISDocumentTxn.AddDocumentToS3_MT(HOST, (short) 0, cab, vol, scan.getPath(), "s1", site, doc.m_nDocIndex, "pw", index);
		assertEquals("addDocumentmetadata LABEL1/" + index.m_nFileNAme + " site " + site + " volume " + vol + " size 800", lastCall());
		assertTrue(index.m_nFileNAme.startsWith("scan#" + cab + "_") && index.m_nFileNAme.endsWith(".pdf"), index.m_nFileNAme);
		// The bytes the plug-in stored under that key must equal the scan file's bytes.
		assertArrayEquals(read(scan), ((MemoryStorageClient) CPISClient.get((short) 2)).objects.get("LABEL1/" + index.m_nFileNAme));

		JPISIsIndex url = new JPISIsIndex();
		CPISDocumentTxn.GetFileFromUrl(null, HOST, (short) 0, cab, site, vol, doc.m_nDocIndex, "", "s1", new JPDBString(), url, "", "bucket");
		assertEquals("getDocumentFromUrl " + url.m_downloadUrl.substring("memory://".length()) + " site " + site + " doc " + doc.m_nDocIndex + " size 500", lastCall());

		JPISIsIndex restore = new JPISIsIndex();
		// The restore request must come back flagged, with 72 hours and a restore text built from
		// the same key plus the storage class.
		CPISDocumentTxn.GetDocInFileRequest_MT(null, HOST, (short) 0, cab, site, vol, doc.m_nDocIndex, "", new File(work, "r.bin").getPath(), new JPDBString(), (short) 3, "GLACIER", restore);
		assertTrue(restore.m_nS3Glacier);
		assertEquals(72, restore.m_nHourRestoration);
		assertEquals(url.m_downloadUrl.replace("memory://", "restore ") + " as GLACIER", restore.m_nRequestRestoreFile);
	}

	@Test
	void migratedDocumentIsPutIntoTheHcpStoreWithTheSiteCredentials() throws Exception
	{
		HCPStandInServer store = new HCPStandInServer(new File(work, "hcp"), "migrator", "s3cret");
		File file = bytes("m.bin", 2000);
		try {
			short site = cloudSite(1, 3, "migrator", "s3cret", "127.0.0.1:" + store.getPort(), null);
			short vol = cloudVolume(site, "HcpVol");
			// VolumeIdInfo maps the work directory to the volume id, and the migrated index must
			// then name that volume. The entry is removed in finally.
			CImageServer.VolumeIdInfo.put(work.getPath(), String.valueOf(vol));
			JPISIsIndex index = new JPISIsIndex();
			CPISDocumentTxn.AddDocumentMigration_MT(null, HOST, (short) 0, cab, (short) 0, file.getPath(), new JPDBRecoverDocData(), "", "", index);
			assertEquals(vol, index.m_sVolumeId);
			// The header object at the document's offset (after the block header), the document 965 bytes on.
			String name = "hcp/LABEL1/" + cab + "_HcpVol\\PN001000.001_";
			// The document's object name ends in 433 + 965 = 1398.
			assertEquals(965, new File(work, name + 433).length());
			assertArrayEquals(read(file), read(new File(work, name + (433 + 965))));
		} finally {
			// Removing the map entry and stopping the server keeps both from leaking into other
			// tests.
			CImageServer.VolumeIdInfo.remove(work.getPath());
			store.stop();
		}
	}

	@Test
	void urlUploadRefusesAnUnknownSessionAndANonCloudVolume() throws Exception
	{
		short cloudVol = cloudVolume(cloudSite(1, 2, "key", "secret", null, null), "UrlVol");
		short diskVol = volume(homeSite(2), "DiskVol", 10);
		JtsCatalogue.of(cab).addSession("7", "");
		JPISIsIndex index = new JPISIsIndex();
		// The count taken here proves that neither refused upload made a plug-in call.
		int calls = MemoryStorageClient.CALLS.size();
		// The specific codes (60009, -6001) reach the caller as -1000 (the catch-all); the message keeps the reason.
		JPISException e = assertThrows(JPISException.class, () -> CPISDocumentTxn.AddFileFromUrl(null, HOST, (short) 0, cab, cloudVol, "a.pdf", new JPDBRecoverDocData(), "", index, 10, 8, "", "b"));
		assertTrue(e.m_nError == -1000 && e.m_strMsg.contains("Invalid session 8"), e.m_strMsg);
		e = assertThrows(JPISException.class, () -> CPISDocumentTxn.AddFileFromUrl(null, HOST, (short) 0, cab, diskVol, "a.pdf", new JPDBRecoverDocData(), "", index, 10, 7, "", "b"));
		assertTrue(e.m_nError == -1000 && e.m_strMsg.contains("allowed for Amazon and Azure Site"), e.m_strMsg);
		assertEquals(calls, MemoryStorageClient.CALLS.size());
	}
}
