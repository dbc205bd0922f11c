/*
 * Formats dates as date, date-time and duration strings, and turns a zero-based column index into
 * spreadsheet letters.
 */
package com.inet.report.odf.style;

import java.text.SimpleDateFormat;
import java.util.Date;

class FormatUtils {

	static String formatDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	static String formatDuration(Date date) {
		return new SimpleDateFormat("'PT'HH'H'mm'M'ss'S'").format(date);
	}

	static String formatDateTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
	}

	/**
	 * Index 27 appends B, then becomes 0 and appends A, and the reversal gives "AB"; 26 gives
	 * "AA"; a negative index gives null.
	 */
	static String columnName(int col) {
		StringBuilder ret = new StringBuilder();

		if (col < 0) {
			return null;
		}

		do {
			ret.append((char)(65 + col % 26));
			col = col / 26 - 1;
		} while (col >= 0);

		return ret.reverse().toString();
	}

}
