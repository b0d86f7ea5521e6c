/*
 * Pulls binary GPS samples out of a video file. FNMP4Parser.getFromAudioEnd is called with fixed
 * arguments and the "freeGPS" tag and returns byte records. Within each record that contains that
 * tag, every "$S" marker starts a 24-byte sample, and its big-endian fields are scaled into
 * coordinates, altitude, speed and a timestamp. getGpsData opens and closes the parser itself and
 * returns null when the file is missing or no sample is found.
 */
package com.alrivel.fnmp4parser.gpsparser;

import com.alrivel.fnmp4parser.model.GpsParserData;
import com.alrivel.fnmp4parser.parser.FNMP4Parser;
import com.alrivel.fnmp4parser.utils.ByteUtils;
import com.alrivel.fnmp4parser.utils.SpeedUtils;
import com.alrivel.fnmp4parser.utils.TimeUtils;

import java.io.File;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public class FNDOD96650GpsParser extends FNGpsParser {

    private FNMP4Parser parser = new FNMP4Parser();

    private File file;

    public FNDOD96650GpsParser(File file) {
        this.file = file;
    }

    private ArrayList findGpsRecords(ArrayList mdatRecords) {
        ArrayList gpsData = new ArrayList();
        for (int i = 0; i < mdatRecords.size(); i++) {
            if (new String((byte[]) mdatRecords.get(i), 0, ((byte[]) mdatRecords.get(i)).length).contains("freeGPS")) {
                for (int j = 0; j < ((byte[]) mdatRecords.get(i)).length - 1; j++) {
                    if (new String((byte[]) mdatRecords.get(i), j, 1).equals("$") && new String((byte[]) mdatRecords.get(i), j + 1, 1).equals("S")) {
                        // copyOfRange pads with zero bytes when fewer than 24 remain, so a marker
                        // near the end still yields a sample.
                        byte[] binaryGpsData = Arrays.copyOfRange((byte[]) mdatRecords.get(i), j, j + 24);
                        // Sample offsets: 2–3 speed, 4–5 altitude in hundredths, 6–7 year, 8
                        // month, 9 day, 10 hour, 11 minute, 12–13 seconds times ten. Bytes 15–18
                        // and 19–22 hold the two coordinates in units of 1e-7, e.g. 1215000000 →
                        // 121.5.
                        double longitude = (double) ByteUtils.bytesToInt(binaryGpsData, 19, 4, ByteOrder.BIG_ENDIAN) / (double) 10000000;
                        double latitude = (double) ByteUtils.bytesToInt(binaryGpsData, 15, 4, ByteOrder.BIG_ENDIAN) / (double) 10000000;
                        float altitude = (float) ByteUtils.bytesToInt(binaryGpsData, 4, 2, ByteOrder.BIG_ENDIAN) / (float) 100;
                        float speed = SpeedUtils.conversionSpeedcmsToms(ByteUtils.bytesToInt(binaryGpsData, 2, 2, ByteOrder.BIG_ENDIAN));
                        long timestamp = TimeUtils.conversionTimeToUnix(ByteUtils.bytesToInt(binaryGpsData, 6, 2, ByteOrder.BIG_ENDIAN) + "-"
                                + ByteUtils.bytesToInt(binaryGpsData, 8, 1, ByteOrder.BIG_ENDIAN) + "-"
                                + ByteUtils.bytesToInt(binaryGpsData, 9, 1, ByteOrder.BIG_ENDIAN) + " "
                                + ByteUtils.bytesToInt(binaryGpsData, 10, 1, ByteOrder.BIG_ENDIAN) + ":"
                                + ByteUtils.bytesToInt(binaryGpsData, 11, 1, ByteOrder.BIG_ENDIAN) + ":"
                                + ByteUtils.bytesToInt(binaryGpsData, 12, 2, ByteOrder.BIG_ENDIAN) / 10);
                        // The value named longitude is passed first and latitude second.
                        GpsParserData latAndLonTimeInf = new GpsParserData(longitude, latitude, altitude, speed, timestamp, file.getAbsolutePath());
                        gpsData.add(latAndLonTimeInf);
                    }
                }
            }
        }
        return gpsData.size() == 0 ? null : gpsData;
    }

    @Override
    public ArrayList getGpsData() {
        ArrayList gpsData = null;
        if (file != null && file.exists()) {
            parser.setDataSource(file);
            ArrayList mdatRecords = parser.getFromAudioEnd(65540, 373, "freeGPS");
            parser.close();
            if (mdatRecords != null && mdatRecords.size() != 0) {
                gpsData = findGpsRecords(mdatRecords);
            }
        }
        return gpsData;
    }
}
