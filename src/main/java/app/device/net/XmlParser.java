/*
 * Flattens an XML string into a list of leaf elements using Android's pull parser, naming each by
 * its dotted path from the root.
 */
package app.device.net;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {
    /**
     * Tracing <a><b>x</b></a>: the end of b adds "a.b" with value "x" and clears value, so a,
     * which had a child, adds no node. Parse or I/O errors and unbalanced tags return null.
     */
    public static ArrayList<XmlNode> parse(String xml) {
        try {
            ArrayList<XmlNode> nodes = new ArrayList<>();
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(new StringReader(xml));
            int event = xmlParser.getEventType();
            String value = null;
            ArrayList<String> path = new ArrayList<>();
            HashMap<String, String> attrs = null;

            boolean inText = false;
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        String tn = xmlParser.getName();
                        path.add(tn);
                        // An empty string rather than null makes an element with no text, such as
                        // <c/>, still yield a node with value "".
                        value = "";
                        inText = true;
                        // Replaced at every start tag, so a node carries the attributes of the
                        // last opened element, which for a leaf is its own.
                        attrs = new HashMap<String, String>();
                        for(int i = 0; i < xmlParser.getAttributeCount(); i++) {
                            attrs.put(xmlParser.getAttributeName(i), xmlParser.getAttributeValue(i));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tn = xmlParser.getName();
                        if (path.size() > 0 && path.get(path.size() - 1).equals(tn)) {
                            if (value != null) {
                                String tmp = "";
                                for (String p : path) {
                                    tmp += (tmp.equals("") ? p : "." + p);
                                }
                                nodes.add(new XmlNode(tmp, value, attrs));
                                // Clearing value stops each enclosing element from adding a node
                                // when it ends.
                                value = null;
                            }
                            path.remove(path.size() - 1);
                        }
                        inText = false;
                        break;
                    case XmlPullParser.TEXT:
                        // Only text after a start tag is kept, and each text event replaces the
                        // last one, so text after a child element is dropped.
                        if (inText) {
                            value = xmlParser.getText();
                        }
                        break;
                }
                event = xmlParser.next();
            }

            // Leftover path entries mean some start tag was never matched, which is reported as a
            // parse error.
            if (path.size() != 0) {
                throw new XmlPullParserException("Tag count error");
            }

            return nodes;
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
