/*
 * Decides whether a file holds an H.264 IDR frame by scanning its first megabyte for a start code
 * followed by a NAL header of type 5. Any read error counts as not valid.
 */
package device.core.media.video.decoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Checks the IDR frames that cameras send as movie thumbnails: a file is usable when it holds an
 * H.264 Annex-B stream (NAL units after 00 00 01 start codes) with an IDR slice (NAL type 5).
 */
public class IdrDecoder {

    public static boolean isValid(File file) {
        if (file == null || !file.isFile() || file.length() < 5)
            return false;
        try (InputStream in = new FileInputStream(file)) {
            // Only the first 1 MiB is read, so an IDR slice further in is not found.
            byte[] buf = new byte[(int) Math.min(file.length(), 1024 * 1024)];
            int n = 0;
            int r;
            while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0)
                n += r;
            for (int i = 0; i + 3 < n; i++) {
                // The low five bits of the NAL header byte give the unit type. A four-byte 00 00
                // 00 01 start code matches too.
                if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1 && (buf[i + 3] & 0x1f) == 5)
                    return true;
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }
}
