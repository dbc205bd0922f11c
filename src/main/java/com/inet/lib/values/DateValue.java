/*
 * Pairs a non-null date with a locale-specific medium date-and-time formatter for display.
 * Ordering uses the underlying Date, not the formatted text.
 */
package com.inet.lib.values;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class DateValue implements Comparable {
	private final Date date;
	private DateFormat formatter;
	
	public DateValue(Date dateValue, Locale locale) {
		if(dateValue == null) {
			throw new NullPointerException("dateValue should not be null.");
		}
		
		// The formatter uses the default time zone, so the same date can print differently on
		// machines with different zone settings.
		this.formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
		this.date = dateValue;
	}

	public Date getDate() {
		return date;
	}
	
	public int compareValue(DateValue dateValue) {
		return date.compareTo(dateValue.date);
	}
	
	public String toString() {
		return formatter.format(date);
	}

	public int compareTo(Object obj) {
		// Any argument that is not a DateValue throws ClassCastException.
		return compareValue((DateValue) obj);
	}
}
