/*
 * Turns a millisecond count into the m:ss text shown beside the seek bar.
 */
package com.dradario.musiksholawatoffline;

import java.util.Locale;

/**
 * Formats the playback times the screens show next to the seek bar.
 */
public class TimeFormatter {

    /**
     * Formats a time in milliseconds (the unit of AudioService positions and durations) as m:ss,
     * e.g. 65000 gives "1:05" and 0 gives "0:00".
     */
    public static String format(int millis) {
        // Integer division truncates, so 1999 gives "0:01". Minutes never roll over into hours:
        // 3725000 gives "62:05".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
