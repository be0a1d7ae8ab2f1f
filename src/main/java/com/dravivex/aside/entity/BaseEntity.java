/*
 * Base class for entities, holding the date patterns and parse helpers that subclasses use for
 * JSON fields. Each helper returns null for null or empty input and throws when non-empty text
 * does not match its pattern.
 */
package com.dravivex.aside.entity;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BaseEntity implements Serializable{

	private static final long serialVersionUID = 1171659689025509451L;

	protected static String sinaDateformat = "EEE MMM d HH:mm:ss z yyyy";
    protected static String jsonDateformat = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * A single shared formatter for date-only text, fixed to the US locale.
     */
    public final static DateFormat DATE_FORMATTER = new SimpleDateFormat( "yyyy-MM-dd", Locale.US);

    protected static Date parseDate(String str) throws ParseException {
		return (str == null || "".equals(str)) ? null : DATE_FORMATTER.parse(str);
	}

	/**
	 * Uses the English locale and the GMT zone, so the day and month names and the zone in the
	 * text must match sinaDateformat.
	 */
	protected static Date parseSinaDate(String str) throws Exception {
        Date date = null;
        if (str != null && !"".equals(str)) {
            SimpleDateFormat sdf = new SimpleDateFormat(sinaDateformat, Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            date = sdf.parse(str);
        }
        return date;
    }

    protected static Date parseCommentDate(String str) throws Exception {
        Date date = null;
        if (str != null && !"".equals(str)) {
            // Unlike parseSinaDate, this formatter uses the device's default locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat(jsonDateformat);
            date = sdf.parse(str);
        }
        return date;
    }
}
