/*
 * Sends one HTTP request through HttpURLConnection and returns the response body as a string.
 * execute opens the connection, applies the timeout and headers, and writes a body for any method
 * other than GET. PUT and DELETE get a URL-encoded form; every other method gets a multipart body
 * with a fixed boundary, and File values are read fully into memory. It reads the normal stream or
 * the error stream, so error responses still return their body. request is a one-shot static
 * wrapper, while keeping an instance lets a caller call disconnect on the connection execute
 * opened. urlEncode is a separate percent-encoder.
 */
package app.device.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HttpRequest {
    /**
     * Set by each execute and closed by disconnect.
     */
    private HttpURLConnection conn;

    /**
     * Percent-encodes the string's bytes in the platform charset: every byte up to 0x20, from
     * 0x7F, or one of the listed symbols becomes uppercase %XX, and all others are copied.
     * Example: with UTF-8, "a é" gives "a%20%C3%A9". Space becomes %20, not '+', and '/', '?', '&'
     * and '=' pass through unchanged.
     */
    public static String urlEncode(String string) {
        if (string == null)
            return null;

        byte[] bytes = string.getBytes();
        StringBuilder sb = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            int d = (int) b;
            // Java bytes are signed, so adding 256 turns -61 into 195, that is 0xC3.
            if (d < 0)
                d += 256;

            if (d <= 0x20 || d >= 0x7F || d == '"' || d == '%' || d == '<' || d == '>' ||
                    d == '[' || d == '\\' || d == ']' || d == '^' || d == '`' || d == '{' || d == '|' || d == '}') {
                sb.append(String.format(Locale.ENGLISH, "%%%02X", d));
            } else {
                sb.append((char) d);
            }
        }
        return sb.toString();
    }

    /**
     * Sizes the buffer from available() and reads once; throws IOException when that read returns
     * fewer bytes.
     */
    private byte[] readFile(File file) throws IOException {
        BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file));
        int n = fis.available();
        byte[] buffer = new byte[n];
        if (n != fis.read(buffer))
            throw new IOException("File read error");
        fis.close();
        return buffer;
    }

    public static String request(URL url, String httpMethod, HashMap<String, String> headers,
            HashMap<String, Object> params, int timeout) throws IOException {

        return new HttpRequest().execute(url, httpMethod, headers, params, timeout);
    }

    /**
     * A null url or method throws IllegalArgumentException. timeout is used in milliseconds for
     * both connect and read, and 0 means no limit for HttpURLConnection.
     */
    public String execute(URL url, String httpMethod, HashMap<String, String> headers,
            HashMap<String, Object> params, int timeout) throws IOException {

        if (url == null)
            throw new IllegalArgumentException("url is null");
        if (httpMethod == null)
            throw new IllegalArgumentException("httpMethod is null");

        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(httpMethod);
        conn.setReadTimeout(timeout);
        conn.setConnectTimeout(timeout);
        conn.setDoInput(true);
        conn.setUseCaches(false);

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        // The method is compared case-insensitively; GET never sends a body, even when params are
        // given.
        if (!httpMethod.toUpperCase().equals("GET")) {
            conn.setDoOutput(true);
            boolean multipart = false;
            String contentType;
            if (httpMethod.toUpperCase().equals("PUT") || httpMethod.toUpperCase().equals("DELETE")) {
                contentType = "application/x-www-form-urlencoded; charset=UTF-8";
            } else {
                multipart = true;
                // Every part starts with "--" plus this boundary, and the body ends with the
                // boundary followed by "--".
                contentType = "Multipart/form-data;boundary=" + "--------------et567z";
            }
            conn.setRequestProperty("Content-Type", contentType);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            if (params != null) {
                IOException fileError = null;
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    String key = param.getKey();
                    Object value = param.getValue();
                    if (value != null && value instanceof File) {
                        // File values are sent only in multipart mode and skipped in form mode.
                        if (multipart) {
                            try {
                                File file = (File) value;
                                byte[] fileData = readFile(file);
                                String extra = "--";
                                String endl = "\r\n";
                                extra += "--------------et567z" + endl;
                                extra += "Content-Disposition: form-data; name=\"" + key
                                        + "\"; filename=\"" + file.getName() + "\"" + endl;
                                extra += "Content-Type: application/octet-stream" + endl + endl;
                                out.write(extra.getBytes());
                                out.write(fileData, 0, fileData.length);
                                out.write(endl.getBytes());
                            } catch (IOException e) {
                                fileError = e;
                                // A failing file stops the remaining parameters; the error is
                                // rethrown after the loop, before the closing boundary is written.
                                break;
                            }
                        }
                    } else if (value != null) {
                        if (multipart) {
                            String extra = "--";
                            String endl = "\r\n";
                            extra += "--------------et567z" + endl;
                            extra += "Content-Disposition: form-data; name=\"" + key + "\"" + endl
                                + endl;
                            out.write(extra.getBytes());
                            out.write((value.toString() + endl).getBytes());
                        } else if (out.size() == 0) {
                            out.write((URLEncoder.encode(key, "UTF-8") + "="
                                    + URLEncoder.encode(value.toString(), "UTF-8")).getBytes());
                        } else {
                            out.write(("&" + URLEncoder.encode(key, "UTF-8") + "="
                                    + URLEncoder.encode(value.toString(), "UTF-8")).getBytes());
                        }
                    }
                }
                if (fileError != null)
                    throw fileError;
                // The closing boundary is added only when at least one part was written.
                if (multipart && out.size() > 0) {
                    String endl = "--";
                    endl += "--------------et567z" + "--" + "\r\n";
                    out.write(endl.getBytes());
                }
            }
            out.flush();
            out.close();
        }

        // Reading the status sends the request; HttpURLConnection's getInputStream throws for
        // status 400 and above, so the body then comes from the error stream.
        conn.getResponseCode();
        InputStream in;
        try {
            in = conn.getInputStream();
        } catch (IOException e) {
            in = conn.getErrorStream();
        }

        String ret = null;
        if (in != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int size = 4096;
            byte[] tmp = new byte[size];
            while (true) {
                int n = in.read(tmp);
                // read returns -1 at end of stream, which ends the loop.
                if (n <= 0)
                    break;
                out.write(tmp, 0, n);
                // A full buffer suggests more data; grow the buffer for the next read.
                if (n >= size) {
                    size += 4096;
                    tmp = new byte[size];
                }
            }
            in.close();
            // The bytes are decoded with the platform's default charset.
            ret = out.toString();
            out.close();
        }

        conn.disconnect();
        return ret;
    }

    /**
     * Does nothing before the first execute.
     */
    public void disconnect() {
        if (conn != null)
            conn.disconnect();
    }
}
