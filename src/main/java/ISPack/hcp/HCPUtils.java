package ISPack.hcp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HCPUtils {

    /**
     * Percent-encodes a path segment (a space becomes "%20", "/" becomes "%2F"); null gives "".
     */
    public static String urlEncode(String value) {
        if (value == null) return "";
        // URLEncoder writes a space as '+', which in a path would be a literal plus.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
