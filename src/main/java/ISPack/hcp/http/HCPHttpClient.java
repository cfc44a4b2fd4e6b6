/*
 * Turns an HCPRequest into one HttpURLConnection call. execute builds the URL from the endpoint,
 * the resource path and the encoded parameters. It then sets the signed Authorization header,
 * copies the request headers, streams any body and reads the status. On success it returns the
 * headers together with the open content, or with none after draining it. A new connection is
 * opened per call, so the client keeps no state between requests.
 */
package ISPack.hcp.http;

import ISPack.hcp.HCPClientConfiguration;
import ISPack.hcp.HCPCredentials;
import ISPack.hcp.HCPException;
import ISPack.hcp.HCPRequest;
import ISPack.hcp.HCPResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends requests with HttpURLConnection. Every request carries
 * "Authorization: HCP base64(user):md5hex(secret)"; an answer of 300 or more throws HCPException
 * with the status.
 */
public class HCPHttpClient {

    /**
     * The configuration is accepted but not stored, so nothing in this class reads its protocol.
     */
    public HCPHttpClient(HCPClientConfiguration clientConfiguration) {
    }

    /**
     * With readContent the open content stream is handed to the response; otherwise the content is
     * read to the end and the response has none.
     */
    public HCPResponseHandler execute(HCPRequest request, HCPCredentials credentials, boolean readContent) {
        String method = request.getHttpMethod().name();
        String url = buildUrl(request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", authorization(credentials));
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                // HttpURLConnection sets Content-Length itself, so the length is given as a streaming mode.
                if (header.getKey().equalsIgnoreCase("Content-Length")) connection.setFixedLengthStreamingMode(Long.parseLong(header.getValue()));
                else connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // In fixed-length mode the number of bytes written must equal the declared length, or
            // the connection throws an IOException. Without that mode, HttpURLConnection buffers
            // the whole body to work out the length.
            if (request.getContent() != null) {
                connection.setDoOutput(true);
                // Only the output stream is closed. The request's content is read to its end but
                // left open for its owner.
                try (OutputStream out = connection.getOutputStream()) {
                    request.getContent().transferTo(out);
                }
            }
            // getResponseCode sends the request if it has not gone out yet, then blocks until the
            // status line arrives.
            int status = connection.getResponseCode();
            // Any 3xx that HttpURLConnection did not follow also counts as a failure. For example,
            // a 404 with body "no such object" gives the message "GET <url> failed with status
            // 404: no such object" and getStatusCode 404.
            if (status >= 300) {
                InputStream error = connection.getErrorStream();
                String body = error == null ? "" : new String(error.readAllBytes(), StandardCharsets.UTF_8);
                connection.disconnect();
                throw new HCPException(method + " " + url + " failed with status " + status + (body.isEmpty() ? "" : ": " + body), status);
            }
            // getHeaderFields puts the status line under a null key, which is skipped. A header
            // with several values becomes one comma-joined string.
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) headers.put(header.getKey(), String.join(",", header.getValue()));
            }
            InputStream content = connection.getInputStream();
            // The caller then owns the stream and must close it to release the connection.
            if (readContent) return new HCPResponseHandler(new HCPHttpResponse(headers, content));
            // Reading the body to its end lets HttpURLConnection keep the underlying socket for
            // reuse.
            try (content) {
                content.readAllBytes();
            }
            return new HCPResponseHandler(new HCPHttpResponse(headers, null));
        } catch (HttpRetryException e) {
            // Thrown instead of a status when a streamed body is answered with 401.
            throw new HCPException(method + " " + url + " failed with status " + e.responseCode(), e.responseCode());
        } catch (IOException e) {
            // connection is still null if the URL is malformed or openConnection itself fails.
            // MalformedURLException and ProtocolException are both IOExceptions and end up here.
            if (connection != null) connection.disconnect();
            throw new HCPException(method + " " + url + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Each request opens its own connection, so there is nothing to release.
     */
    public void shutdown() {
    }

    private static String buildUrl(HCPRequest request) {
        StringBuilder url = new StringBuilder(request.getEndpoint().toString());
        String path = request.getResourcePath();
        if (path != null) url.append(path.startsWith("/") ? "" : "/").append(path);
        char separator = '?';
        for (Map.Entry<String, String> parameter : request.getParameters().entrySet()) {
            url.append(separator).append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
            separator = '&';
        }
        return url.toString();
    }

    /**
     * Example: user "u" gives Base64 "dQ==", and the secret's MD5 digest becomes 32 lowercase hex
     * digits, as HexFormat.of() writes lowercase. A null user or secret throws inside the try and
     * comes out as an HCPException.
     */
    private static String authorization(HCPCredentials credentials) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(credentials.getSecret().getBytes(StandardCharsets.UTF_8));
            return "HCP " + Base64.getEncoder().encodeToString(credentials.getUser().getBytes(StandardCharsets.UTF_8)) + ":" + HexFormat.of().formatHex(md5);
        } catch (Exception e) {
            throw new HCPException("Unable to sign the request: " + e.getMessage(), e);
        }
    }
}
