/*
 * Static helpers that keep a random per-key identifier in the app's default SharedPreferences and
 * give MD5 hex digests of a file's contents or of a string.
 */
package app.device.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Utils {
    /**
     * A null key uses "UUID" and any other key uses "UUID_" plus the key, so each key keeps its
     * own identifier.
     */
    public static String getInstallId(Context ctx, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        if (key == null) {
            key = "UUID";
        } else {
            key = "UUID_" + key;
        }

        String id = prefs.getString(key, null);

        if (id == null) {
            // Only the first call for a key creates an id; apply writes it in the background, and
            // later calls return the stored value.
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).apply();
        }

        return id;
    }

    /**
     * Reads the file in 8 KB chunks into the digest; any read or digest failure is printed and
     * gives null.
     */
    public static String md5File(File file) {
        InputStream is = null;
        byte[] buffer = new byte[8192];
        int numRead = 0;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            is = new FileInputStream(file);

            while ((numRead = is.read(buffer)) > 0) {
                md.update(buffer, 0, numRead);
            }
            byte[] res = md.digest();

            String ret = "";
            // OR-ing with 0x100 forces three hex digits so the last two are zero-padded: byte 0x0A
            // gives "10a", then "0a".
            for (byte b : res) ret += Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3);

            return ret;
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static String md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform's default charset, so the digest depends on that encoding
            // for non-ASCII text.
            byte[] res = md.digest(str.getBytes());
            String ret = "";
            for (byte b : res) ret += Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3);

            return ret;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }
}
