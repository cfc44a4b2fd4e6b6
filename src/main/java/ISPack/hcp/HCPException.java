package ISPack.hcp;

/**
 * Failure of an object-storage call; the status code is the HTTP status of an error answer, 0 when
 * the call failed before an answer.
 */
public class HCPException extends RuntimeException {

    private final int statusCode;

    public HCPException(String message, Throwable cause) {
        super(message, cause);
        // 0 marks a failure that got no answer, such as an I/O error or a listing that could not
        // be parsed.
        this.statusCode = 0;
    }

    public HCPException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
