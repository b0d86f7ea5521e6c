package com.alrivel.doweing.detector.form.row;

import androidx.annotation.Nullable;

/**
 * useResId decides which constructor's fields are meaningful.
 */
public class ClickedInputRow extends FormRowData {
    public boolean useResId;
    public String label;
    public String value;
    public int labelRes;
    public int valueRes;

    /**
     * @param label text label
     * @param valueRes string resource id
     */
    public ClickedInputRow(String label, int valueRes) {
        this.label = label;
        // The resource id goes into labelRes, not valueRes.
        this.labelRes = valueRes;
        useResId = true;
    }

    /**
     * @param label text label
     * @param value text value
     * @param hintRes resource id
     */
    public ClickedInputRow(String label, @Nullable String value, int hintRes) {
        this.label = label;
        this.value = value;
        // The hint resource goes into valueRes.
        this.valueRes = hintRes;
        useResId = false;
    }
}
