package com.solvovel.weymouthNT;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses a feed's pubDate (RFC 822, as RSS writes it).
 */
public final class DateParser
{
    /**
     * Tried in order: with and without weekday and seconds; "zzz" reads "GMT", "EST" and "+0000" alike.
     */
    private static final String[] FORMATS = {
        "EEE, d MMM yyyy HH:mm:ss zzz",
        "EEE, d MMM yyyy HH:mm zzz",
        "d MMM yyyy HH:mm:ss zzz",
        "d MMM yyyy HH:mm zzz",
    };

    private DateParser()
    {
    }

    /**
     * The date, or null when the text is null or in none of the formats.
     */
    public static Date parse(String text)
    {
        if (text == null)
            return null;

        for (String format : FORMATS)
        {
            try
            {
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            }
            catch (ParseException e)
            {
                // next format
            }
        }
        return null;
    }
}
