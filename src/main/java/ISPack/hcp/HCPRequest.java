package ISPack.hcp;

import ISPack.hcp.http.HCPHttpMethodName;

import java.io.InputStream;
import java.net.URI;
import java.util.Map;

/**
 * One request to the object store: method, endpoint, resource path below it, headers, query
 * parameters and the body.
 */
public interface HCPRequest {

    void setHttpMethod(HCPHttpMethodName httpMethod);

    HCPHttpMethodName getHttpMethod();

    void setEndpoint(URI endpoint);

    URI getEndpoint();

    /**
     * Appended after the endpoint; a missing leading '/' is added when the URL is built.
     */
    void setResourcePath(String resourcePath);

    String getResourcePath();

    void addHeader(String name, String value);

    Map<String, String> getHeaders();

    void addParameter(String name, String value);

    Map<String, String> getParameters();

    /**
     * Null means no body is sent.
     */
    void setContent(InputStream content);

    InputStream getContent();
}
