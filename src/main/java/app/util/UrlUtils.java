package app.util;

/**
 * URL text helpers of the REST client.
 */
public class UrlUtils {

    /**
     * Collapses repeated slashes in the path (keeping the one after the scheme) and drops blanks
     * around the URL, e.g. "https://h//v1//users" gives "https://h/v1/users".
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String s = url.trim();
        int start = s.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        return s.substring(0, start) + s.substring(start).replaceAll("/{2,}", "/");
    }
}
