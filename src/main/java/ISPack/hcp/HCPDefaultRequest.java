/*
 * Holds one request as plain mutable state that HCPHttpClient.execute reads back. It is filled
 * through the setters and add methods and has no checks of its own. Headers and parameters are
 * kept in insertion order, so the wire order follows the order of the calls. The content stream is
 * stored as given and is read later by the client.
 */
package ISPack.hcp;

import ISPack.hcp.http.HCPHttpMethodName;

import java.io.InputStream;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

public class HCPDefaultRequest implements HCPRequest {

    private HCPHttpMethodName httpMethod;

    private URI endpoint;

    private String resourcePath;

    /**
     * LinkedHashMap keeps insertion order; adding a name again replaces its value but keeps the
     * name at its first position.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    /**
     * buildUrl walks this map in order, so the first parameter added follows '?' and each later
     * one follows '&'.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();

    private InputStream content;

    public void setHttpMethod(HCPHttpMethodName httpMethod) {
        this.httpMethod = httpMethod;
    }

    public HCPHttpMethodName getHttpMethod() {
        return httpMethod;
    }

    public void setEndpoint(URI endpoint) {
        this.endpoint = endpoint;
    }

    public URI getEndpoint() {
        return endpoint;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Returns the live map, so changes made through it reach the request.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setContent(InputStream content) {
        this.content = content;
    }

    public InputStream getContent() {
        return content;
    }
}
