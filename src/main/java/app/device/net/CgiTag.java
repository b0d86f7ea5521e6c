/*
 * Holds one parsed element: tag name, text value and attributes. The two-argument constructor
 * gives an empty attribute map, and toString prints the attributes only when there are any.
 */
package app.device.net;

import java.util.HashMap;

public class CgiTag {
    public String tag;
    public String value;
    public HashMap<String, String> attrs;

    public CgiTag(String tag, String value) {
        this.tag = tag;
        this.value = value;
        this.attrs = new HashMap<String, String>();
    }

    public CgiTag(String tag, String value, HashMap<String, String> attrs) {
        this.tag = tag;
        this.value = value;
        this.attrs = attrs;
    }

    @Override
    public String toString() {
        if (attrs.size() > 0)
            return "tag: " + tag + ", value: " + value + ", attrs: " + attrs.toString();
        else
            return "tag: " + tag + ", value: " + value;
    }
}
