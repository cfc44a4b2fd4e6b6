package ISPack.hcp;

/**
 * Client settings; the protocol is put before an endpoint given without a scheme.
 */
public class HCPClientConfiguration {

    /**
     * Always http, since there is no setter; every endpoint given without a scheme becomes http.
     */
    private String protocol = "http";

    public String getProtocol() {
        return protocol;
    }
}
