/*
 * Abstract base for the GPS formats; getGpsData returns a raw ArrayList, so callers cast each
 * element they read.
 */
package com.alrivel.fnmp4parser.gpsparser;

import java.util.ArrayList;

/**
 * One way of reading GPS fixes out of a recording; getGpsData returns GpsParserData records, or
 * null when this format finds none, so the manager can try the next one.
 */
public abstract class FNGpsParser {

    public abstract ArrayList getGpsData();
}
