package com.elnovan.montreal;

/**
 * Formats a playback position in milliseconds as m:ss, or h:mm:ss from one hour on. A negative
 * (unknown) position is shown as 0:00.
 */
public class TimeFormatter {
    public static String format(int ms) {
        // Part seconds are dropped. For example, 3723000 ms is 3723 s and shows 1:02:03, and 59999
        // ms shows 0:59.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}
