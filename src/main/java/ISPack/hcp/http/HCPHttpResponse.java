package ISPack.hcp.http;

import java.io.InputStream;
import java.util.Map;

/**
 * Headers and content stream of one answer; the content is null when it was not asked for.
 */
public class HCPHttpResponse {

    private final Map<String, String> headers;

    private final InputStream content;

    public HCPHttpResponse(Map<String, String> headers, InputStream content) {
        this.headers = headers;
        // Null when the content was read and discarded; otherwise the caller must close it.
        this.content = content;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public InputStream getContent() {
        return content;
    }
}
