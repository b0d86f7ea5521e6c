/*
 * Finds where the MP4 box structure ends by adding up the sizes of the top-level boxes, reads
 * every byte after that point and feeds the text line by line to a BasicNMEAParser. An anonymous
 * handler turns each accepted RMC line into a GpsInfo and appends it to the list that is returned.
 * An empty list means there was no trailing data or no valid line, while null means an exception
 * stopped the read.
 */
package com.alrivel.fnmp4parser.parser;

import com.alrivel.fnmp4parser.nmea.basic.BasicNMEAHandler;
import com.alrivel.fnmp4parser.nmea.basic.BasicNMEAParser;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads the GPS log an iCatch V35M camera leaves after the end of the video: the bytes behind the
 * last MP4 box, taken as NMEA lines of which the $GPRMC fixes are kept.
 */
public class FNiCatchParser {

    /**
     * One fix: degrees, speed in km/h and the local time as yyyyMMddHHmmss.
     */
    public static class GpsInfo {
        public double longitude;
        public double latitude;
        public float speed;
        public String gpsTime;
    }

    /**
     * Returns the fixes found, or null when the file cannot be read as MP4.
     */
    public ArrayList<GpsInfo> getFromVideoEnd(File file) {
        final ArrayList<GpsInfo> list = new ArrayList<>();
        // Byte offset just past the last top-level box; stays 0 if the file holds no boxes.
        long videoEnd = 0;
        try {
            IsoFile isoFile = new IsoFile(file.getAbsolutePath());
            for (Box box : isoFile.getBoxes()) {
                videoEnd += box.getSize();
            }
            isoFile.close();
            // No boxes, or boxes reaching the end of the file, mean there is no trailing log, so
            // an empty list is returned rather than null.
            if (videoEnd <= 0 || videoEnd >= file.length()) {
                return list;
            }
            // Example: a 10,000,000-byte file whose boxes add up to 9,990,000 bytes gives a
            // 10,000-byte tail read from offset 9,990,000.
            byte[] tail = new byte[(int) (file.length() - videoEnd)];
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                raf.seek(videoEnd);
                raf.readFully(tail);
            } finally {
                // Closed in finally so the file handle is released even when readFully fails.
                raf.close();
            }
            BasicNMEAParser nmeaParser = new BasicNMEAParser(new BasicNMEAHandler() {
                @Override
                public void nmeaSentenceRMC(BasicRMCSentence sentence) {
                    GpsInfo info = new GpsInfo();
                    info.longitude = sentence.longitude;
                    info.latitude = sentence.latitude;
                    // Converts m/s to km/h, so 5 m/s becomes 18 km/h.
                    info.speed = sentence.speed * 3.6f;
                    // Dropping the dashes and colons joins the yyyy-MM-dd date and HH:mm:ss time
                    // into one yyyyMMddHHmmss string.
                    info.gpsTime = sentence.trackDate.replace("-", "") + sentence.trackTime.replace(":", "");
                    list.add(info);
                }
            });
            // Decoded as ASCII and split on runs of CR, LF or NUL, so zero padding and blank lines
            // between sentences never reach the parser as text.
            for (String line : new String(tail, StandardCharsets.US_ASCII).split("[\r\n\0]+")) {
                nmeaParser.parse(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        return list;
    }
}
