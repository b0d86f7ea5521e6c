/*
 * Works as an adapter: the parser calls nmeaSentenceRMC once per accepted $GPRMC line with a new
 * BasicRMCSentence, and the default body ignores it.
 */
package com.alrivel.fnmp4parser.nmea.basic;

/**
 * Receives the sentences BasicNMEAParser understands; override the ones wanted.
 */
public class BasicNMEAHandler {

    /**
     * A $GPRMC fix: signed decimal degrees, speed in m/s, date and time in the local zone.
     */
    public static class BasicRMCSentence {
        public double latitude;
        public double longitude;
        /**
         * Already converted from knots by the parser.
         */
        public float speed;
        /** yyyy-MM-dd */
        public String trackDate;
        /** HH:mm:ss */
        public String trackTime;
    }

    public void nmeaSentenceRMC(BasicRMCSentence sentence) {
    }
}
