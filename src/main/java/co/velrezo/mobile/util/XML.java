package co.velrezo.mobile.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Turns one element of the server's XML data sets into JSON, the way the screens read it:
 * {@code <AJ><JID>5</JID><PA>x</PA></AJ>} gives {"AJ":{"JID":"5","PA":"x"}}. Leaf values stay
 * text (so "007" keeps its zeros), an empty element gives "", and a name repeated among siblings
 * gives a JSONArray. The XML declaration, comments, processing instructions and whitespace
 * between elements are skipped.
 */
public class XML {

    private XML() {
    }

    /**
     * @throws JSONException when the text is not well-formed XML
     */
    public static JSONObject toJSONObject(String xml) throws JSONException {
        if (xml == null) {
            throw new JSONException("XML string cannot be null.");
        }
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // No DOCTYPE, so no entity in the reply can be expanded.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // parser does not support this feature
            }
            factory.setIgnoringComments(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource source = new InputSource(new StringReader(xml));
            document = builder.parse(source);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new JSONException("Invalid XML: " + e.getMessage());
        }

        JSONObject result = new JSONObject();
        Element root = document.getDocumentElement();
        if (root != null) {
            result.put(root.getTagName(), valueOf(root));
        }
        return result;
    }

    /**
     * A JSONObject for an element with child elements, else its text.
     */
    private static Object valueOf(Element element) throws JSONException {
        NodeList children = element.getChildNodes();
        JSONObject object = null;
        StringBuilder text = new StringBuilder();

        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (object == null) {
                    object = new JSONObject();
                }
                Element childElement = (Element) child;
                String name = childElement.getTagName();
                Object value = valueOf(childElement);
                Object existing = object.opt(name);
                if (existing == null) {
                    object.put(name, value);
                } else if (existing instanceof JSONArray) {
                    ((JSONArray) existing).put(value);
                } else {
                    JSONArray array = new JSONArray();
                    array.put(existing);
                    array.put(value);
                    object.put(name, array);
                }
            } else if (child.getNodeType() == Node.TEXT_NODE
                    || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }

        if (object != null) {
            return object;
        }
        return text.toString().trim();
    }
}
