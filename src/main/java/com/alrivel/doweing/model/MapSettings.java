/*
 * Static, process-wide scale factors, both starting at 1, and a shared string-keyed locale map.
 */
package com.alrivel.doweing.model;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MapSettings {
    public static float scale = 1;
    public static float textScale = 1;

    public static Map<String, Locale> locales = new HashMap<>();
}
