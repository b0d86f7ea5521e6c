/*
 * parse checks the leading $, verifies the optional checksum, splits the body on commas and
 * dispatches on the first field; parseRMC converts the fields and calls the handler once per
 * accepted line. No state is kept between lines, so lines can be fed in any order and a bad line
 * never affects the next.
 */
package com.alrivel.fnmp4parser.nmea.basic;

import com.alrivel.fnmp4parser.utils.CoordinatesUtils;
import com.alrivel.fnmp4parser.utils.TimeUtils;

/**
 * Parses NMEA 0183 lines and hands valid ones to the handler. Only $GPRMC with an active fix
 * (status A) is understood; a line whose *hh checksum does not match is dropped.
 */
public class BasicNMEAParser {
    /**
     * Metres per second in one knot, applied to the RMC speed field.
     */
    private static final float KNOTS_TO_MS = 0.514444f;

    private final BasicNMEAHandler handler;

    public BasicNMEAParser(BasicNMEAHandler handler) {
        this.handler = handler;
    }

    public void parse(String sentence) {
        if (sentence == null || !sentence.startsWith("$")) {
            return;
        }
        // Trimming drops trailing CR, LF and spaces before the checksum is read; the $ is cut off
        // because it is not part of the checksummed text.
        String body = sentence.trim().substring(1);
        int star = body.indexOf('*');
        if (star >= 0) {
            int sum = 0;
            // The checksum is the XOR of every character between $ and *; for a body of "AB" it is
            // 0x41 ^ 0x42 = 0x03.
            for (int i = 0; i < star; i++) {
                sum ^= body.charAt(i);
            }
            try {
                // Everything after * is read as hex; text that does not parse, or a mismatch,
                // drops the line. Lines without * are accepted unchecked.
                if (sum != Integer.parseInt(body.substring(star + 1).trim(), 16)) {
                    return;
                }
            } catch (NumberFormatException e) {
                return;
            }
            body = body.substring(0, star);
        }
        // A limit of -1 keeps trailing empty fields, so field positions stay fixed even when the
        // last values are blank.
        String[] fields = body.split(",", -1);
        if (fields[0].equals("GPRMC")) {
            parseRMC(fields);
        }
    }

    /**
     * $GPRMC,hhmmss.ss,A,ddmm.mmmm,N,dddmm.mmmm,E,knots,course,ddmmyy,...
     */
    private void parseRMC(String[] fields) {
        // At least ten fields are needed to reach the date; a void status (anything but A) or a
        // missing latitude or longitude drops the line.
        if (fields.length < 10 || !fields[2].equals("A") || fields[3].isEmpty() || fields[5].isEmpty()) {
            return;
        }
        BasicNMEAHandler.BasicRMCSentence rmc = new BasicNMEAHandler.BasicRMCSentence();
        try {
            rmc.latitude = toDegrees(fields[3], 2, fields[4].equals("S"));
            rmc.longitude = toDegrees(fields[5], 3, fields[6].equals("W"));
            // An empty speed becomes 0; 10 knots becomes about 5.14 m/s.
            rmc.speed = fields[7].isEmpty() ? 0 : Float.parseFloat(fields[7]) * KNOTS_TO_MS;
        } catch (NumberFormatException e) {
            return;
        }
        rmc.trackDate = TimeUtils.utcToDate(fields[9]);
        // Fractional seconds are cut, so 123519.00 is passed on as 123519.
        rmc.trackTime = TimeUtils.utcToTime(fields[1].length() > 6 ? fields[1].substring(0, 6) : fields[1]);
        handler.nmeaSentenceRMC(rmc);
    }

    /**
     * Splits ddmm.mmmm or dddmm.mmmm after degreeDigits, so 4807.038 with 2 digits gives 48 and
     * 07.038, passes them with 0 as the third value, and negates the result for S or W.
     */
    private static double toDegrees(String value, int degreeDigits, boolean negative) {
        double degrees = CoordinatesUtils.SexagesimalConversionToLonlat(Double.parseDouble(value.substring(0, degreeDigits)),
                Double.parseDouble(value.substring(degreeDigits)), 0);
        return negative ? -degrees : degrees;
    }
}
