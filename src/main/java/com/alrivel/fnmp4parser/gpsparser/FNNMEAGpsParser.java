/*
 * Turns a text log of NMEA sentences into GPS records tagged with the path of a companion source
 * file. getGpsData first checks that one of the log's first three lines starts with a known NMEA
 * prefix. It then collects every "$GPRMC," line and feeds them through a BasicNMEAParser. The
 * parser's handler appends one GpsParserData per RMC sentence to the shared parsedRecords list.
 * getGpsData returns that same list object, so callers hold the parser's live field.
 */
package com.alrivel.fnmp4parser.gpsparser;

import com.alrivel.fnmp4parser.model.GpsParserData;
import com.alrivel.fnmp4parser.nmea.basic.BasicNMEAHandler;
import com.alrivel.fnmp4parser.nmea.basic.BasicNMEAParser;
import com.alrivel.fnmp4parser.utils.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FNNMEAGpsParser extends FNGpsParser {
    /**
     * Only used to tag each record with its absolute path; when null, records carry a null path.
     */
    File sourceFile;
    /**
     * Written only by nmeaHandler's callback, cleared in getGpsData before each fresh parse, and
     * returned as the same object rather than a copy.
     */
    ArrayList parsedRecords = new ArrayList<>();
    BasicNMEAHandler nmeaHandler = new BasicNMEAHandler() {
        @Override
        public void nmeaSentenceRMC(BasicRMCSentence sentence) {
            // Altitude is passed as 0. Date and time are joined with a single space before
            // conversion to a Unix timestamp.
            GpsParserData gpsParserData = new GpsParserData(
                    sentence.longitude,
                    sentence.latitude,
                    0,
                    sentence.speed,
                    TimeUtils.conversionTimeToUnix(sentence.trackDate + " " + sentence.trackTime),
                    null != sourceFile ? sourceFile.getAbsolutePath() : null
            );
            parsedRecords.add(gpsParserData);
        }
    };
    /**
     * The log that is actually read; sourceFile is never opened.
     */
    File nmeaFile;

    public FNNMEAGpsParser(File sourceFile, File nmeaFile) {
        this.sourceFile = sourceFile;
        this.nmeaFile = nmeaFile;
    }

    /**
     * Reuses nmeaHandler, so records are appended to parsedRecords as a side effect, and the
     * caller must clear the list first or older records stay in it. The null-on-empty return is
     * ignored by getGpsData, which reads parsedRecords directly.
     */
    private ArrayList parseSentences(ArrayList<String> nmeaSentences) {
        BasicNMEAParser nmeaParser = new BasicNMEAParser(nmeaHandler);
        for (String s : nmeaSentences) {
            nmeaParser.parse(s);
        }
        if (parsedRecords.size() == 0) {
            return null;
        }
        return parsedRecords;
    }

    /**
     * Returns false for a missing file, on a read error (the exception is only printed), and when
     * none of the first three lines matches isNmeaSentence.
     */
    private boolean hasNmeaHeader(File targetFile) {
        boolean hasNmeaHeader = false;
        if (targetFile.exists()) {
            FileInputStream fileInputStream = null;
            BufferedReader bufferedReader = null;
            int linePrefixNum = 0;
            try {
                fileInputStream = new FileInputStream(targetFile);
                bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                String readLine;
                // only the first three lines are inspected
                while ((readLine = bufferedReader.readLine()) != null) {
                    if (linePrefixNum >= 3) {
                        break;
                    }
                    // The flag is overwritten for each line, so stopping on the first true keeps
                    // it true, while a non-matching line lets the loop move on.
                    hasNmeaHeader = isNmeaSentence(readLine);
                    if (hasNmeaHeader) {
                        break;
                    }
                    ++linePrefixNum;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (null != bufferedReader) {
                        bufferedReader.close();
                    }
                    if (null != fileInputStream) {
                        fileInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return hasNmeaHeader;
    }

    /**
     * Each prefix includes the trailing comma, so a bare "$GPRMC" or a longer ID such as "$GPRMCX"
     * does not match; null gives false.
     */
    private boolean isNmeaSentence(String line) {
        return null != line
                && (line.startsWith("$GPPWR,")
                || line.startsWith("$GNGST,")
                || line.startsWith("$GPGST,")
                || line.startsWith("$GLGSV,")
                || line.startsWith("$GNGSV,")
                || line.startsWith("$BDGSV,")
                || line.startsWith("$GPZDA,")
                || line.startsWith("$GPGSA,")
                || line.startsWith("$GNVTG,")
                || line.startsWith("$GPVTG,")
                || line.startsWith("$GNGSA,")
                || line.startsWith("$GPNTR,")
                || line.startsWith("$GNGGA,")
                || line.startsWith("$GPGGA,")
                || line.startsWith("$GPRMC,")
                || line.startsWith("$GPGSV,")
                || line.startsWith("$BDGSA,"));
    }

    /**
     * Keeps only lines that start exactly with "$GPRMC,", so RMC sentences with other talker IDs
     * such as "$GNRMC," are dropped. Returns null when the file is missing, cannot be opened, or
     * holds no such line. Lines read before an I/O error are kept.
     */
    private ArrayList readRmcLines(File targetFile) {
        ArrayList rmcSentences = new ArrayList();
        if (targetFile.exists()) {
            FileInputStream fileInputStream = null;
            BufferedReader bufferedReader = null;
            try {
                fileInputStream = new FileInputStream(targetFile);
                bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                String lineData;
                while ((lineData = bufferedReader.readLine()) != null) {
                    if (lineData.startsWith("$GPRMC,")) {
                        rmcSentences.add(lineData);
                    }
                }
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                try {
                    if (null != bufferedReader) {
                        bufferedReader.close();
                    }
                    if (null != fileInputStream) {
                        fileInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (rmcSentences.size() == 0) {
            return null;
        }
        return rmcSentences;
    }

    @Override
    public ArrayList getGpsData() {
        // A null or missing log gives null before any file is opened.
        if (null == nmeaFile || !nmeaFile.exists()) {
            return null;
        }
        if (hasNmeaHeader(nmeaFile)) {
            // Cleared only once the header check passes and right before parsing, because the
            // handler appends to this list and would otherwise add to records from an earlier
            // call.
            parsedRecords.clear();
            ArrayList rmcSentences = readRmcLines(nmeaFile);
            if (null != rmcSentences) {
                parseSentences(rmcSentences);
            }
        }
        // An empty list is reported as null rather than returned.
        if (parsedRecords.size() == 0) {
            return null;
        }
        return parsedRecords;
    }
}
