/*
 * Fetches a document's text from a URL and parses it with the JDK's DOM parser, so callers chain
 * parse, getRootElement and getValue. Every failure becomes null, and a null text given to
 * getRootElement also yields null, but getValue needs a non-null element.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Downloads the playlist XML and reads it through the DOM. Failures give null, as there is no
 * playlist to read.
 */
public class XmlParser {

    // Texte du fichier à l'URL donnée
    public String parse(String url) {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Stops when read returns -1 and writes only the n bytes that each call filled.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    // Élément racine du document XML
    public Element getRootElement(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    // Texte du premier enfant de ce nom
    public String getValue(Element element, String name) {
        NodeList nodes = element.getElementsByTagName(name);
        // Searches all descendants in document order, so item(0) is the first match at any depth;
        // no match gives an empty string.
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }
}
