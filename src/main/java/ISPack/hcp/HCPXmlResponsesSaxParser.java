/*
 * Both public methods run the same single SAX pass over a listing stream. A fresh ListingHandler
 * collects entry names while the XML is read and is then returned, so the caller reads the results
 * from it. Any failure in parser setup or parsing, including malformed XML, becomes an
 * HCPException that carries the parser's message. The stream is not closed here.
 */
package ISPack.hcp;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.SAXParserFactory;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a listing: {@code <directory path="..."><entry name="..." type="object|directory"/>...</directory>}.
 * Object entries go to getObjectListing, directory entries to getDirectories.
 */
public class HCPXmlResponsesSaxParser {

    public ListingHandler parseListDirectoryObjectsResponse(InputStream content) {
        return parse(content);
    }

    public ListingHandler parseListMyDirectorysResponse(InputStream content) {
        return parse(content);
    }

    private ListingHandler parse(InputStream content) {
        ListingHandler handler = new ListingHandler();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(content, handler);
        } catch (Exception e) {
            throw new HCPException("Unable to parse the listing: " + e.getMessage(), e);
        }
        return handler;
    }

    /**
     * Each parse creates its own handler, so results from separate listings never mix.
     */
    public static class ListingHandler extends DefaultHandler {

        private final List<String> objects = new ArrayList<>();

        private final List<String> directories = new ArrayList<>();

        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Matching uses qName, the raw element name. The default factory is not
            // namespace-aware. The enclosing directory element and its path are ignored. An entry
            // whose type is missing or is anything but "directory" counts as an object, and an
            // entry with no name adds null.
            if ("entry".equals(qName)) {
                ("directory".equals(attributes.getValue("type")) ? directories : objects).add(attributes.getValue("name"));
            }
        }

        public List<String> getObjectListing() {
            return objects;
        }

        public List<String> getDirectories() {
            return directories;
        }
    }
}
