/*
 * Callback that receives a Date when the shown date changes.
 */
package com.zenlavik.analysis.FNCalendar.listener;

import java.util.Date;

public interface OnDateChangedListener {
    void onDateChanged(Date day);
}
