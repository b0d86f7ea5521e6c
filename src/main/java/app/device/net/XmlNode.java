/*
 * Holds one flattened XML element: its dotted path as tag, its text, and its attributes, with a
 * readable toString.
 */
package app.device.net;

import java.util.HashMap;

public class XmlNode {
    public String tag;
    public String value;
    public HashMap<String, String> attrs;

    public XmlNode(String tag, String value, HashMap<String, String> attrs) {
        this.tag = tag;
        this.value = value;
        this.attrs = attrs;
    }

    @Override
    public String toString() {
        // Attributes are printed only when at least one exists.
        if (attrs.size() > 0) {
            return "tag: " + tag + ", value: " + value + ", attrs: " + attrs.toString();
        } else {
            return "tag: " + tag + ", value: " + value;
        }
    }
}
