/*
 * Chooses and runs a format-specific GPS parser for a video file. A caller that names the format
 * gets one parser built and run. A caller that passes only the file gets every format tried in
 * enum declaration order, and the first non-null result wins. Reordering the enum therefore
 * changes which parser claims a file that several formats can read.
 */
package com.alrivel.fnmp4parser.gpsparser;

import java.io.File;
import java.util.ArrayList;

public class FNGpsParserManager {

    public enum FNGpsParserType {
        TYPE_NMEA,
        TYPE_AMBA,
        TYPE_DOD_96650,
        TYPE_DOD_96660,
        TYPE_NOVATEK_96650,
        TYPE_NOVATEK_96660,
        TYPE_ICATCH_V35M;
    }

    private FNGpsParser createParser(FNGpsParserType type, File file, File fileLrv) {
        FNGpsParser parser = null;
        if (type == FNGpsParserType.TYPE_NMEA) {
            parser = new FNNMEAGpsParser(file, fileLrv);
        } else if (type == FNGpsParserType.TYPE_AMBA) {
            parser = new FNAMBAGpsParser(file);
        } else if (type == FNGpsParserType.TYPE_DOD_96650) {
            parser = new FNDOD96650GpsParser(file);
        } else if (type == FNGpsParserType.TYPE_DOD_96660) {
            parser = new FNDOD96660GpsParser(file);
        } else if (type == FNGpsParserType.TYPE_NOVATEK_96650) {
            parser = new FNNOVATEK96650GpsParser(file);
        } else if (type == FNGpsParserType.TYPE_NOVATEK_96660) {
            parser = new FNNOVATEK96660GpsParser(file);
        } else if (type == FNGpsParserType.TYPE_ICATCH_V35M) {
            parser = new FNICATCHV35MGpsParser(file);
        }
        return parser;
    }

    public ArrayList getGpsData(FNGpsParserType type, File file) {
        return getGpsData(type, file, null);
    }

    public ArrayList getGpsData(FNGpsParserType type, File file, File fileLrv) {
        // NMEA alone skips the existence check, which leaves a missing file to FNNMEAGpsParser.
        if (type != FNGpsParserType.TYPE_NMEA && (file == null || !file.exists())) return null;
        FNGpsParser parser = createParser(type, file, fileLrv);
        return parser != null ? parser.getGpsData() : null;
    }

    public ArrayList getGpsData(File file) {
        return getGpsData(file, null);
    }

    public ArrayList getGpsData(File file, File fileLrv) {
        // The loop returns a list as soon as one parser finds data and returns null only after
        // every type has failed.
        for (int i = 0; i < FNGpsParserType.values().length; i++) {
            ArrayList gpsData = getGpsData(FNGpsParserType.values()[i], file, fileLrv);
            if (gpsData != null) return gpsData;
        }
        return null;
    }
}
