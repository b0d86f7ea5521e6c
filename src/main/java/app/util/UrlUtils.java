/*
 * Static helpers for URL text; normalizeUrl rewrites only the part between the scheme separator
 * and the first '?'.
 */
package app.util;

/**
 * URL text helpers of the REST client.
 */
public class UrlUtils {

    /**
     * Collapses repeated slashes in the path (keeping the one after the scheme; the query is left
     * as it is) and drops blanks around the URL, e.g. "https://h//v1//users?a=b" gives
     * "https://h/v1/users?a=b".
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String s = url.trim();
        int start = s.indexOf("://");
        // Without "://" the path part starts at 0, so "a//b" becomes "a/b".
        start = start < 0 ? 0 : start + 3;
        int end = s.indexOf('?', start);
        // With no query, end is the length, so the trailing part is empty.
        end = end < 0 ? s.length() : end;
        return s.substring(0, start) + s.substring(start, end).replaceAll("/{2,}", "/") + s.substring(end);
    }
}
