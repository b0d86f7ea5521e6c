/*
 * A HashMap from each key to an ArrayList of values. put appends, so a repeated key collects its
 * values in insertion order, duplicates included.
 */
package com.alrivel.doweing.widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Provide simple functionality for managing maps associated with a collection of values.
 *
 * @param <K> the type of keys maintained by this map
 * @param <V>  the type of mapped values
 */
public class MultiValueMap<K, V> {

    private Map<K, ArrayList<V>> entries = new HashMap<>();

    /**
     * Return the ArrayList of values for the specified key.
     *
     * @param key the specified key
     * @return the values for the specified key
     */
    public ArrayList<V> getValues(K key) {
        // Returns null for a key never put or already removed; otherwise it returns the stored
        // list itself, so changes to that list change the map.
        return entries.get(key);
    }

    /**
     * Remove all elements from this map.
     */
    public void clear() {
        entries.clear();
    }

    /**
     * Put the specified mapped value and the associated key in the map.
     *
     * @param key the specified key
     * @param value  the mapped value
     */
    public void put(K key, V value) {
        if (entries.containsKey(key)) {
            ArrayList<V> values = entries.get(key);
            values.add(value);
        } else {
            ArrayList<V> values = new ArrayList<>();
            values.add(value);
            entries.put(key, values);
        }
    }

    /**
     * Remove the listed values with the specified key.
     *
     * @param key the specified key
     * @return the mapped values for the specified key
     */
    public ArrayList<V> removeValues(K key) {
        // Drops the key and hands back its list, or null if the key is absent.
        return entries.remove(key);
    }
}
