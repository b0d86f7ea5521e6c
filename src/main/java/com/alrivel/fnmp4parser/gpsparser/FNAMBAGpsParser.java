/*
 * Extracts GPS fixes from a video file's text samples. FNMP4Parser reads the samples, and the
 * first record group whose first sample holds a "P$GPRMC" marker is chosen. Each sentence in that
 * group is split on commas and turned into a GpsParserData. getGpsData runs the steps in order: it
 * opens the parser, reads, closes it right away and then parses. It returns null when the file is
 * missing, no group matches or no sentence survives parsing.
 */
package com.alrivel.fnmp4parser.gpsparser;

import com.alrivel.fnmp4parser.model.GpsParserData;
import com.alrivel.fnmp4parser.parser.FNMP4Parser;
import com.alrivel.fnmp4parser.utils.CoordinatesUtils;
import com.alrivel.fnmp4parser.utils.SpeedUtils;
import com.alrivel.fnmp4parser.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;

public class FNAMBAGpsParser extends FNGpsParser {

    private FNMP4Parser parser = new FNMP4Parser();
    private File file;

    public FNAMBAGpsParser(File file) {
        this.file = file;
    }

    /**
     * Each element of records is itself a list of byte arrays; only a group's first sample is
     * tested, and the search stops at the first match.
     */
    private ArrayList findGprmcRecords(ArrayList records) {
        for (int i = 0; i < records.size(); i++) {
            if (((ArrayList) records.get(i)).size() > 0) {
                if (new String((byte[]) ((ArrayList) records.get(i)).get(0), 0, ((byte[]) ((ArrayList) records.get(i)).get(0)).length).contains("P$GPRMC")) {
                    return (ArrayList) records.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Fields are split on commas; field 5 takes 3 leading degree digits and field 3 takes 2, so
     * records whose fields are shorter than that, or whose speed is empty, are skipped.
     */
    private ArrayList parseGprmcRecords(ArrayList gprmcRecords) {
        ArrayList gpsData = new ArrayList();
        for (int i = 0; i < gprmcRecords.size(); i++) {
            // A sentence that splits into fewer than ten fields makes the field reads below throw.
            String[] gprmcSplit = new String((byte[]) gprmcRecords.get(i), 0, ((byte[]) gprmcRecords.get(i)).length).split(",");
            if (gprmcSplit[5].length() < 3 || gprmcSplit[3].length() < 2 || gprmcSplit[7].isEmpty()) {
                continue;
            }
            // Field 5 gives three degree digits followed by minutes, e.g. "12130.5000" → 121 and
            // 30.5; field 3 gives two, e.g. "3115.0000" → 31 and 15.0.
            double latDegree = gprmcSplit[5].substring(0, 3).equals("") ? 0 : Double.parseDouble(gprmcSplit[5].substring(0, 3));
            double latMinutes = gprmcSplit[5].substring(3, gprmcSplit[5].length()).equals("") ? 0 : Double.parseDouble(gprmcSplit[5].substring(3, gprmcSplit[5].length()));
            double lonDegree = gprmcSplit[3].substring(0, 2).equals("") ? 0 : Double.parseDouble(gprmcSplit[3].substring(0, 2));
            double lonMinutes = gprmcSplit[3].substring(2, gprmcSplit[3].length()).equals("") ? 0 : Double.parseDouble(gprmcSplit[3].substring(2, gprmcSplit[3].length()));
            double latitude = CoordinatesUtils.SexagesimalConversionToLonlat(latDegree, latMinutes, 0);
            double longitude = CoordinatesUtils.SexagesimalConversionToLonlat(lonDegree, lonMinutes, 0);
            // Field 6 sets the sign of the value built from field 5, and field 4 sets the sign of
            // the value built from field 3.
            if ("W".equals(gprmcSplit[6])) {
                latitude = -latitude;
            }
            if ("S".equals(gprmcSplit[4])) {
                longitude = -longitude;
            }
            // Field 9 holds the date and field 1 the UTC time; TimeUtils formats each, and they
            // are joined with a space before conversion.
            long timestamp = TimeUtils.conversionTimeToUnix(TimeUtils.utcToDate(gprmcSplit[9]) + " " + TimeUtils.utcToTime(gprmcSplit[1]));
            // Field 7 is read as knots (1.852 km/h each) and stored in m/s; records with an
            // empty field are skipped above.
            float speed = SpeedUtils.conversionSpeedkmhToms(Float.parseFloat(gprmcSplit[7]) * 1.852f);
            GpsParserData gprmcData = new GpsParserData(latitude, longitude, -1, speed, timestamp, file.getAbsolutePath());
            gpsData.add(gprmcData);
        }
        return gpsData.size() == 0 ? null : gpsData;
    }

    @Override
    public ArrayList getGpsData() {
        ArrayList gpsData = null;
        if (file != null && file.exists()) {
            parser.setDataSource(file);
            ArrayList records = parser.getText();
            parser.close();
            if (records != null && records.size() != 0) {
                ArrayList gprmcRecords = findGprmcRecords(records);
                if (gprmcRecords != null) {
                    gpsData = parseGprmcRecords(gprmcRecords);
                }
            }
        }
        return gpsData;
    }
}
