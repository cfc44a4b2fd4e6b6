package ISPack.hcp;

import java.io.InputStream;

/**
 * An object read from the store; the content is the open response stream, closed by the reader.
 */
public class HCPObject {

    private String directoryName;

    private String object;

    /**
     * Not buffered, so it can be read only once; whoever reads it must close it.
     */
    private InputStream objectContent;

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public String getDirectoryName() {
        return directoryName;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public String getObject() {
        return object;
    }

    public void setObjectContent(InputStream objectContent) {
        this.objectContent = objectContent;
    }

    public InputStream getObjectContent() {
        return objectContent;
    }
}
