/*
 * Form row payload pairing a string ArrayAdapter of choices with the index of the selected entry.
 */
package com.alrivel.doweing.detector.form.row;

import android.widget.ArrayAdapter;

public class DropdownRow extends FormRowData {
    public ArrayAdapter<String> adapter;
    public int selected;

    public DropdownRow(ArrayAdapter<String> adapter, int selected) {
        this.adapter = adapter;
        this.selected = selected;
    }
}
