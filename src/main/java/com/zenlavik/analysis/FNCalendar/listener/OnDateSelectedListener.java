/*
 * Callback that receives the Date of a day the user selected.
 */
package com.zenlavik.analysis.FNCalendar.listener;

import java.util.Date;

public interface OnDateSelectedListener {
    void onDateSelected(Date day);
}
