package com.syteto.wardamusic;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as minutes and seconds, e.g. 75000 gives "1:15". Negative values give
     * "0:00".
     */
    public static String format(int millis) {
        // Integer division drops partial seconds, e.g. 75999 gives "1:15". Hours are not split
        // out, so 3600000 gives "60:00".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
