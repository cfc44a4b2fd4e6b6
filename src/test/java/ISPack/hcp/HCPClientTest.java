/*
 * Runs HCPClient against a local HCPStandInServer that stores under a temp folder and accepts user
 * "migrator" with secret "s3cret". One test makes a put, get, list and delete round trip, with a
 * file source and a byte-array source. The other checks that a wrong secret is answered with
 * status 401 for a write and for a list.
 */
package ISPack.hcp;

import hcpstub.HCPStandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class HCPClientTest {

    @TempDir
    Path temp;

    HCPStandInServer store;

    @BeforeEach
    void start() throws Exception {
        // Each test gets a new server and an empty store, and stop() shuts the server down
        // afterwards.
        store = new HCPStandInServer(temp.resolve("store").toFile(), "migrator", "s3cret");
    }

    @AfterEach
    void stop() {
        store.stop();
    }

    @Test
    void putGetListDelete() throws Exception {
        HCPClient client = new HCPClient(new HCPCredentials("migrator", "s3cret"), "127.0.0.1:" + store.getPort());
        byte[] image = "image data 1".getBytes(StandardCharsets.UTF_8);
        Path file = Files.write(temp.resolve("doc.bin"), image);
        byte[] header = {1, 2, 3, 4};
        client.putObject("images", "doc 1+a.bin", file.toFile());   // valid name: the directory goes into the endpoint
        client.putObject("Vol_01", "hdr.bin", header);              // invalid name: the directory stays in the path

        HCPObject object = client.getObject("images", "doc 1+a.bin");
        try (InputStream in = object.getObjectContent()) {
            assertArrayEquals(image, in.readAllBytes());
        }
        // The name comes back as it was given, with its space and plus sign.
        assertEquals(List.of("doc 1+a.bin"), client.listObjects("images"));
        assertEquals(List.of("Vol_01", "images"), client.listDirectories());

        client.deleteObject("Vol_01", "hdr.bin");
        assertEquals(List.of(), client.listObjects("Vol_01"));
        // The store answers a missing object with 404; getObject returns null only for 412/304.
        assertEquals(404, assertThrows(HCPException.class, () -> client.getObject("Vol_01", "hdr.bin")).getStatusCode());
    }

    @Test
    void wrongSecretIsRefused() {
        HCPClient client = new HCPClient(new HCPCredentials("migrator", "wrong"), "127.0.0.1:" + store.getPort());
        // Both the write and the directory listing fail with status 401, read from the
        // HCPException.
        assertEquals(401, assertThrows(HCPException.class, () -> client.putObject("images", "a.bin", new byte[]{1})).getStatusCode());
        assertEquals(401, assertThrows(HCPException.class, client::listDirectories).getStatusCode());
    }
}
