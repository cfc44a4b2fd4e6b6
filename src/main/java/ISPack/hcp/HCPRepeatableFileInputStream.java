/*
 * Implements mark and reset on a file by saving and restoring the channel position instead of
 * buffering. This ignores readLimit, so reset can return to the mark from any distance and a
 * request body can be sent again. Reads and close pass straight to the FileInputStream.
 */
package ISPack.hcp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * File stream that supports mark/reset at any distance, by moving the file position, so a body can
 * be sent again.
 */
public class HCPRepeatableFileInputStream extends InputStream {

    private final FileInputStream in;

    private long markPosition;

    public HCPRepeatableFileInputStream(File file) throws FileNotFoundException {
        this.in = new FileInputStream(file);
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public boolean markSupported() {
        return true;
    }

    public synchronized void mark(int readLimit) {
        try {
            // markPosition starts at 0, so a reset with no earlier mark goes back to the start of
            // the file.
            markPosition = in.getChannel().position();
        } catch (IOException e) {
            // mark cannot declare IOException, so the failure is rethrown as the unchecked
            // HCPException.
            throw new HCPException("Unable to mark the file position", e);
        }
    }

    public synchronized void reset() throws IOException {
        in.getChannel().position(markPosition);
    }

    public void close() throws IOException {
        in.close();
    }
}
