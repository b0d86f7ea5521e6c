/*
 * Form row payload carrying a title and subtitle for a heading row.
 */
package com.alrivel.doweing.detector.form.row;

public class TitleRow extends FormRowData {
    public String title;
    public String subtitle;

    public TitleRow(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }
}
