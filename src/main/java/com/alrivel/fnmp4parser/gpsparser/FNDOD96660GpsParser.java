/*
 * Reads binary GPS samples stored in the "/moov/gps " box of a video file. FNMP4Parser.getBox
 * returns that box's records. Within each record containing "freeGPS", every "$S" marker begins a
 * 24-byte big-endian sample that is decoded into a GpsParserData. getGpsData opens the parser,
 * reads, closes it and then decodes. It returns null if the file is absent, the box yields nothing
 * or no marker is found.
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

public class FNDOD96660GpsParser extends FNGpsParser {

    private FNMP4Parser parser = new FNMP4Parser();

    private File file;

    public FNDOD96660GpsParser(File file) {
        this.file = file;
    }

    private ArrayList findGpsRecords(ArrayList gpsRecords) {
        ArrayList gpsData = new ArrayList();
        for (int i = 0; i < gpsRecords.size(); i++) {
            if (new String((byte[]) gpsRecords.get(i), 0, ((byte[]) gpsRecords.get(i)).length).contains("freeGPS")) {
                // The test j + 1 < length keeps the second marker byte inside the array; every
                // byte position is tested, so samples need no fixed alignment.
                for (int j = 0; j + 1 < ((byte[]) gpsRecords.get(i)).length; j++) {
                    if (new String((byte[]) gpsRecords.get(i), j, 1).equals("$") && new String((byte[]) gpsRecords.get(i), j + 1, 1).equals("S")) {
                        // copyOfRange zero-pads a short tail to the full 24 bytes.
                        byte[] binaryGpsData = Arrays.copyOfRange((byte[]) gpsRecords.get(i), j, j + 24);
                        // Bytes 19–22 and 15–18 are divided by 10,000,000, e.g. 1215000000 →
                        // 121.5.
                        double longitude = (double) ByteUtils.bytesToInt(binaryGpsData, 19, 4, ByteOrder.BIG_ENDIAN) / (double) 10000000;
                        double latitude = (double) ByteUtils.bytesToInt(binaryGpsData, 15, 4, ByteOrder.BIG_ENDIAN) / (double) 10000000;
                        // Altitude is stored in hundredths, e.g. 12345 → 123.45. Bytes 6–13 hold
                        // year, month, day, hour, minute and tenths of seconds, which are joined
                        // into a "y-M-d h:m:s" string for TimeUtils.
                        float altitude = (float) ByteUtils.bytesToInt(binaryGpsData, 4, 2, ByteOrder.BIG_ENDIAN) / (float) 100;
                        float speed = SpeedUtils.conversionSpeedcmsToms(ByteUtils.bytesToInt(binaryGpsData, 2, 2, ByteOrder.BIG_ENDIAN));
                        long timestamp = TimeUtils.conversionTimeToUnix(ByteUtils.bytesToInt(binaryGpsData, 6, 2, ByteOrder.BIG_ENDIAN) + "-"
                                + ByteUtils.bytesToInt(binaryGpsData, 8, 1, ByteOrder.BIG_ENDIAN) + "-"
                                + ByteUtils.bytesToInt(binaryGpsData, 9, 1, ByteOrder.BIG_ENDIAN) + " "
                                + ByteUtils.bytesToInt(binaryGpsData, 10, 1, ByteOrder.BIG_ENDIAN) + ":"
                                + ByteUtils.bytesToInt(binaryGpsData, 11, 1, ByteOrder.BIG_ENDIAN) + ":"
                                + ByteUtils.bytesToInt(binaryGpsData, 12, 2, ByteOrder.BIG_ENDIAN) / 10);
                        GpsParserData gpsInfo = new GpsParserData(longitude, latitude, altitude, speed, timestamp, file.getAbsolutePath());
                        gpsData.add(gpsInfo);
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
            ArrayList gpsRecords = parser.getBox("/moov/gps ", 16);
            parser.close();
            if (gpsRecords != null && gpsRecords.size() != 0) {
                gpsData = findGpsRecords(gpsRecords);
            }
        }
        return gpsData;
    }
}
