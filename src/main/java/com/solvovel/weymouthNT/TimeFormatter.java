package com.solvovel.weymouthNT;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for playback times and download sizes.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatMillis(int millis)
    {
        return formatSeconds(millis / 1000);
    }

    /**
     * Seconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatSeconds(int seconds)
    {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * "x of y": the format gets both sizes as texts such as "1.2 MB".
     */
    public static String formatProgress(Context context, long bytes, long totalBytes, String format)
    {
        return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
    }

    /**
     * "x": the format gets the size as a text such as "1.2 MB".
     */
    public static String formatSize(Context context, long bytes, String format)
    {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * A byte count in kilobytes, so that it fits a ProgressBar's int.
     */
    public static int toProgressValue(long bytes)
    {
        return (int)(bytes / 1024);
    }
}
