package com.peltera.watchface.cruisecontrol.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's date as up to two lines: the day of the week, then the date in the pattern that the
 * "dateFormat" pref picks. An entry for a line not in use is null.
 */
public class DateFormatter {

    /**
     * Indexed by the "dateFormat" pref; 2, the default, is the pattern initFormats uses.
     */
    private static final String[] DATE_PATTERNS = {"M/d", "d/M", "MMM, d", "d MMM"};

    private final int lines;
    private final int format;
    private final boolean abbreviated;

    public DateFormatter(int lines, int format, boolean abbreviated) {
        this.lines = lines;
        this.format = format;
        this.abbreviated = abbreviated;
    }

    public String[] getDateStringArray() {
        Date today = new Date();
        String[] dateArray = new String[2];
        String pattern = format >= 0 && format < DATE_PATTERNS.length ? DATE_PATTERNS[format] : DATE_PATTERNS[2];

        if (lines >= 1) {
            dateArray[0] = new SimpleDateFormat(abbreviated ? "EEE" : "EEEE", Locale.getDefault()).format(today);
        }
        if (lines >= 2) {
            dateArray[1] = new SimpleDateFormat(pattern, Locale.getDefault()).format(today);
        }
        return dateArray;
    }
}
