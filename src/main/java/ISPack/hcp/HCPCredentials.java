package ISPack.hcp;

/**
 * User and secret of one namespace; HCPHttpClient signs every request with them.
 */
public class HCPCredentials {

    private final String user;

    /**
     * Sent only as an MD5 hex digest in the Authorization header, never as plain text.
     */
    private final String secret;

    public HCPCredentials(String user, String secret) {
        this.user = user;
        this.secret = secret;
    }

    public String getUser() {
        return user;
    }

    public String getSecret() {
        return secret;
    }
}
