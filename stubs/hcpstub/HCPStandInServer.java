// Stands in for the HCP object store's REST namespace interface (http://host/rest/...) that ISPack.hcp.HCPClient calls.
package hcpstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Keeps objects as files in folder/directory/object. Requests need
 * "Authorization: HCP base64(user):md5hex(secret)" (else 401). GET /rest lists the directories,
 * GET /rest/dir/ the objects of dir, as {@code <directory path=".."><entry name=".." type="directory|object"/></directory>};
 * GET, PUT (201), DELETE and POST (retention, accepted but not kept) on /rest/dir/object; 404 when absent.
 */
public class HCPStandInServer {

    private final File folder;

    private final String authorization;

    private final HttpServer server;

    public HCPStandInServer(File folder, String user, String secret) throws Exception {
        this.folder = folder;
        folder.mkdirs();
        byte[] md5 = MessageDigest.getInstance("MD5").digest(secret.getBytes(StandardCharsets.UTF_8));
        authorization = "HCP " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)) + ":" + HexFormat.of().formatHex(md5);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/rest", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, null);
                return;
            }
            String path = exchange.getRequestURI().getRawPath().substring("/rest".length());
            if (path.isEmpty() || path.equals("/")) {
                if (method.equals("GET")) send(exchange, 200, listing("/rest", folder));
                else send(exchange, 405, null);
                return;
            }
            int slash = path.indexOf('/', 1);
            String directoryName = decode(path.substring(1, slash < 0 ? path.length() : slash));
            String objectName = slash < 0 ? "" : decode(path.substring(slash + 1));
            File directory = new File(folder, directoryName);
            // A path more than one level below /rest gets 400 in this stub, because the object
            // name may not hold a slash. HCP differs here: its namespaces allow nested
            // directories.
            if (!valid(directoryName) || !(objectName.isEmpty() || valid(objectName))) {
                send(exchange, 400, null);
            } else if (objectName.isEmpty()) {
                if (!method.equals("GET")) send(exchange, 405, null);
                else if (!directory.isDirectory()) send(exchange, 404, null);
                else send(exchange, 200, listing("/rest/" + directoryName, directory));
            } else {
                File object = new File(directory, objectName);
                switch (method) {
                    case "GET":
                        if (!object.isFile()) {
                            send(exchange, 404, null);
                            break;
                        }
                        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                        exchange.sendResponseHeaders(200, object.length() == 0 ? -1 : object.length());
                        try (OutputStream out = exchange.getResponseBody()) {
                            Files.copy(object.toPath(), out);
                        }
                        break;
                    case "PUT":
                        directory.mkdirs();
                        // In this stub, a PUT to an object that already exists replaces it and
                        // answers 201. HCP differs: when the namespace keeps no versions, it
                        // refuses with 409 Conflict.
                        Files.copy(exchange.getRequestBody(), object.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        send(exchange, 201, null);
                        break;
                    case "DELETE":
                        send(exchange, object.delete() ? 200 : 404, null);
                        break;
                    case "POST":
                        send(exchange, object.isFile() ? 200 : 404, null);
                        break;
                    default:
                        send(exchange, 405, null);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static boolean valid(String name) {
        return !name.isEmpty() && !name.equals(".") && !name.equals("..") && !name.contains("/") && !name.contains(File.separator);
    }

    private static String decode(String raw) {
        // Only %XX escapes are decoded; a literal "+" stays a plus.
        return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String listing(String path, File directory) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><directory path=\"" + escape(path) + "\">");
        File[] entries = directory.listFiles();
        Arrays.sort(entries);
        for (File entry : entries) {
            xml.append("<entry name=\"").append(escape(entry.getName())).append("\" type=\"").append(entry.isDirectory() ? "directory" : "object").append("\"/>");
        }
        return xml.append("</directory>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8);
        if (xml != null) exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }
}
