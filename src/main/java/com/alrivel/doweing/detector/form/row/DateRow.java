/*
 * Form row payload for a date field, holding the start and end dates as given.
 */
package com.alrivel.doweing.detector.form.row;

import java.util.Date;

public class DateRow extends FormRowData {
    public Date startDate;
    public Date endDate;

    public DateRow(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
