/*
 * Holds one set of position values with no setters; the constructor assigns everything except
 * bearing and gpsFileName, which keep the field defaults of 0 and null.
 */
package com.alrivel.fnmp4parser.model;

/**
 * One GPS fix read from a recording: position in degrees, altitude in metres (-1 when the format
 * has none), speed in m/s, time in Unix milliseconds and the file it came from.
 */
public class GpsParserData {
    private double longitude;
    private double latitude;
    private float altitude;
    private float speed;
    private float bearing;
    private long time;
    private String fileName;
    private String gpsFileName;

    /**
     * Takes longitude first and latitude second, the reverse of the usual latitude-first order, so
     * calls must pass (longitude, latitude, altitude, speed, time, fileName) in exactly that order
     * or the coordinates swap.
     */
    public GpsParserData(double longitude, double latitude, float altitude, float speed, long time, String fileName) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.speed = speed;
        this.time = time;
        this.fileName = fileName;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public float getAltitude() {
        return altitude;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * None of the formats records a heading, so this stays 0.
     */
    public float getBearing() {
        return bearing;
    }

    public long getTime() {
        return time;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Name of a separate GPS file; the parsers tag records with the video file only, so null.
     */
    public String getGpsFileName() {
        return gpsFileName;
    }
}
