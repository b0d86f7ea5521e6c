/*
 * Turns a device's CGI response text into a flat list of CgiTags. parseResponse reads either plain
 * key=value lines, or an XML document followed by trailing status lines that it hands to
 * XmlParser. parseVariables reads CRLF-separated assignments with quoted values. Lines that fit
 * neither form are taken as error information and placed at the front of the list.
 */
package app.device.net;

import java.util.ArrayList;

public class CgiParser {
    public static ArrayList<CgiTag> parseResponse(String data) {
        ArrayList<CgiTag> result = new ArrayList<>();
        if (!data.startsWith("<?xml ")) {
            String[] lines = data.split("\n");
            String errCode = null;
            String errMsg = null;
            for (String line : lines) {
                if (line.equals(""))
                    continue;

                // split drops trailing empty strings, so "key=" gives one part and is caught by
                // the endsWith check. "ret=0" becomes tag ret with value "0", while "a=b=c" gives
                // three parts and counts as an error line.
                String[] pairs = line.split("\\=");
                CgiTag tag;
                if (pairs.length == 2) {
                    tag = new CgiTag(pairs[0], pairs[1]);
                } else if (pairs.length == 1 && line.endsWith("=")) {
                    tag = new CgiTag(pairs[0], "");
                } else {
                    // The first odd line becomes an FNCgiErrorCode tag at index 0, the second is
                    // only kept in errMsg, and later ones are logged.
                    if (errCode == null) {
                        errCode = line;
                        tag = new CgiTag("FNCgiErrorCode", errCode);
                        result.add(0, tag);
                    } else if (errMsg == null) {
                        errMsg = line;
                    } else {
                        Logger.verbose("FNCgiParser", "Unknown line: " + line);
                    }
                    continue;
                }
                result.add(tag);
            }
        } else {
            // Everything up to and including the last '>' is XML, and the rest holds status lines.
            // For "<a>1</a>\n0\nok" the error code is "0".
            int n = data.lastIndexOf(">") + 1;
            String contents = data.substring(0, n);
            String end = data.substring(n);
            String[] lines = end.split("\n");
            String errCode = null;
            String errMsg = null;
            for (String line : lines) {
                if (line.equals(""))
                    continue;

                if (errCode == null) {
                    errCode = line;
                    CgiTag tag = new CgiTag("FNCgiErrorCode", errCode);
                    result.add(0, tag);
                } else if (errMsg == null) {
                    errMsg = line;
                } else {
                    Logger.verbose("FNCgiParser", "Unknown line: " + line);
                }
            }

            ArrayList<XmlNode> nodes = XmlParser.parse(contents);
            // When XmlParser returns null, the result holds only the status tag, if any.
            if (nodes != null) {
                for (XmlNode node : nodes) {
                    CgiTag tag = new CgiTag(node.tag, node.value, node.attrs);
                    result.add(tag);
                }
            }
        }
        return result;
    }

    /**
     * Strips the quote and terminator around each value. For `var name="abc";` the key becomes
     * "name" and the value part has length 6, so substring(1, 4) gives abc. For `x="5"` the end is
     * 3 - 1 = 2, which gives 5.
     */
    public static ArrayList<CgiTag> parseVariables(String data) {
        ArrayList<CgiTag> result = new ArrayList<>();
        String[] lines = data.split("\r\n");
        for (String line : lines) {
            if (line.equals(""))
                continue;

            String[] pairs = line.split("\\=");
            if (pairs.length == 2) {
                String key = pairs[0];
                int valueLength;
                if (key.startsWith("var ")) {
                    key = key.substring(4);
                    valueLength = pairs[1].length() - 2;
                } else {
                    valueLength = pairs[1].length() - 1;
                }
                String value = pairs[1].substring(1, valueLength);
                result.add(new CgiTag(key, value));
            } else if (pairs.length == 1 && !line.endsWith("=")) {
                // Each plain line is inserted at index 0, so later error messages end up ahead of
                // earlier ones; "key=" lines and lines with several '=' are only logged.
                result.add(0, new CgiTag("FNCgiErrorMsg", line));
            } else {
                Logger.verbose("FNCgiParser", "Unknown line: " + line);
            }
        }
        return result;
    }
}
