/*
 * Converts a settings string to and from the mixed content of its XML element. On writing, a
 * string that starts with '<' once trimmed, and that parses, is embedded as a DOM element with its
 * indentation removed; any other string is written as text. On reading, the first child element is
 * serialized back to a string without an XML declaration; with no element child, the text pieces
 * are joined instead.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.StringWriter;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.g1.cdq.util.XMLUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Writes a settings string that is one XML element as that element inside the dataflow XML (so a
 * .df file shows stage settings as XML), and any other string as text; reading turns the content
 * back into the string. Indentation between elements is not part of the settings.
 */
class XmlContentAdapter extends XmlAdapter<XmlContent, String> {

    @Override
    public XmlContent marshal(String value) throws Exception {
        if (value == null) {
            return null;
        }
        XmlContent content = new XmlContent();
        Element element = parse(value);
        // Exactly one item is added: the parsed element, or the original untrimmed string.
        content.content.add(element != null ? element : value);
        return content;
    }

    @Override
    public String unmarshal(XmlContent value) throws Exception {
        if (value == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        // Text seen before the first element is gathered but dropped once an element turns up, and
        // anything after that element is ignored.
        for (Object item : value.content) {
            if (item instanceof Element) {
                Element element = (Element) item;
                // Whitespace that a pretty-printed file puts between child elements is removed
                // before serializing, so it is not returned.
                dropIndentation(element);
                return serialize(element);
            }
            text.append(item);
        }
        return text.toString();
    }

    private static Element parse(String value) {
        String trimmed = value.trim();
        // Example: "  <a/>" trims to "<a/>" and is parsed, while "x<a/>" is written as text.
        if (!trimmed.startsWith("<")) {
            return null;
        }
        try {
            Element element = XMLUtil.createDocument(trimmed).getDocumentElement();
            dropIndentation(element);
            return element;
        } catch (Exception e) {
            return null;
        }
    }

    /** Removes the whitespace-only text between child elements (indentation), at every level. */
    private static void dropIndentation(Element element) {
        // Recurses into every child element before tidying this one.
        boolean hasElements = false;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                hasElements = true;
                dropIndentation((Element) child);
            }
        }
        // Whitespace-only text is removed only where the element has child elements, so a leaf
        // such as <v> </v> keeps its spaces.
        if (hasElements) {
            Node child = element.getFirstChild();
            while (child != null) {
                // The next sibling is taken before removal because a removed node no longer links
                // to its old siblings.
                Node next = child.getNextSibling();
                if (child instanceof Text && child.getNodeValue().trim().isEmpty()) {
                    element.removeChild(child);
                }
                child = next;
            }
        }
    }

    private static String serialize(Element element) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(writer));
        return writer.toString();
    }
}
