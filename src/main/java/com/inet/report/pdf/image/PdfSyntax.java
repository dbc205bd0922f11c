package com.inet.report.pdf.image;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontUtils;
import com.inet.report.pdf.encrypt.PdfCryptoUtil;
import com.inet.report.pdf.objects.PdfDocumentContext;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The Syntax for writing PDF base types.
 * 
 */
public class PdfSyntax {

	/**
	 * Writes the given byte escaped for a PDF literal string.<br>
	 * <li>Backspace, tab, line feed, form feed and carriage return are written as escape
	 * sequences.</li> <li>Round brackets and the backslash are masked with a backslash.</li> <li>All
	 * other bytes are written unchanged.</li>
	 *
	 * @param data
	 *            the byte to write.
	 * @param out
	 *            the buffer to write the string to.
	 */
	public static void writeEscapedByte(byte data, OutputBuffer out) {
		// Only these eight bytes are escaped; all others, including bytes above 0x7F, are written
		// as they are.
		switch (data) {
			case ')':
				out.write('\\');
				out.write(')');
				break;
			case '(':
				out.write('\\');
				out.write('(');
				break;
			case '\b':
				out.write('\\');
				out.write('b');
				break;
			case '\f':
				out.write('\\');
				out.write('f');
				break;
			case '\n':
				out.write('\\');
				out.write('n');
				break;
			case '\r':
				out.write('\\');
				out.write('r');
				break;
			case '\t':
				out.write('\\');
				out.write('t');
				break;
			case '\\':
				out.write('\\');
				out.write('\\');
				break;
			default:
				out.write(data);
				break;
		}
	}

	/**
	 * Write the given byte array as PDF literal string.
	 * 
	 * @param data
	 *            the bytes to write.
	 * @param out
	 *            the buffer to write the string to.
	 */
	public static void writeLiteralString(byte[] data, OutputBuffer out) {
		// A null array writes nothing, not even empty brackets.
		if (data != null) {
			out.write('(');
			for (int i = 0; i < data.length; i++) {
				writeEscapedByte(data[i], out);
			}
			out.write(')');
		}
	}

	/**
	 * Write the given string as @see PdfDate.
	 * 
	 * @param date
	 *            the date to writer.
	 * @param out
	 *            the buffer to write the string to.
	 * @param key
	 *            the object key for encrypting the date, see
	 *            {@link PdfDocumentContext#getContentSource()}.
	 * @param context
	 *            the document context.
	 */
	public static void writeDate(final Date date, final OutputBuffer out, final int key, final PdfDocumentContext context) {
		final GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);

		// Two digits with a leading zero, e.g. month index 0 plus one is written as 01.
		final DecimalFormat format = new DecimalFormat("00");

		final OutputBuffer buf = new OutputBuffer();

		buf.write(FontUtils.getBytes("D:"));
		// integer values are not masked, month is zero based,
		// January = 0
		buf.writeIntAsString(cal.get(Calendar.YEAR)); // YYYY: Year
		buf.write(FontUtils.getBytes(format.format(cal.get((Calendar.MONTH)) + 1))); // MM: Month [01,12]
		buf.write(FontUtils.getBytes(format.format(cal.get(Calendar.DAY_OF_MONTH)))); // DD: Day [01,31]
		buf.write(FontUtils.getBytes(format.format(cal.get(Calendar.HOUR_OF_DAY)))); // HH: Hour [00,23]
		buf.write(FontUtils.getBytes(format.format(cal.get(Calendar.MINUTE)))); // mm: Minute [00,59]
		buf.write(FontUtils.getBytes(format.format(cal.get(Calendar.SECOND)))); // ss: Second [00,59]
		// Example: an offset of +5:30 is 19800000 ms, giving hours 5 and minutes 30, written as
		// +05'30; -3:30 gives -3 and -30, written as -03'30.
		final int tzOffset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		final int hours = tzOffset / (60 * 60 * 1000);
		final int minutes = (tzOffset % (60 * 60 * 1000)) / (60 * 1000);
		if (tzOffset > 0) {
			buf.write('+');
		} else if (tzOffset < 0) {
			buf.write('-');
		} else {
			// A zero offset writes Z followed by 00'00.
			buf.write('Z');
		}
		// the sign is already written, so the offset parts are written without it
		buf.write(FontUtils.getBytes(format.format(Math.abs(hours))));
		// apostrophe separates the hours and minutes of the offset
		buf.write('\'');
		buf.write(FontUtils.getBytes(format.format(Math.abs(minutes))));

		// With a content source the date bytes are encrypted under the given object key and
		// written as a hex string.
		if (context.getContentSource() != null) {
			context.getContentSource().setObjectIds(key, 0);
			byte[] resultBytes = context.getContentSource().encrypt(buf.toByteArray()).toByteArray();
			out.write(PdfCryptoUtil.toPdfHexString(resultBytes, resultBytes.length));
		} else {
			out.write('(');
			// Copied without escaping, since the date holds only letters, digits, sign and
			// apostrophe and no bracket or backslash.
			buf.copyTo(out);
			out.write('\'');
			out.write(')');
		}
	}

	/**
	 * Write the given byte array as Hexadecimal encoded string, if encryption is activated. Otherwise
	 * write {@link #writeLiteralString(byte[], OutputBuffer)}.
	 * 
	 * @param data
	 *            the bytes to write.
	 * @param out
	 *            the buffer to write the string to.
	 * @param key
	 *            the object key for encrypting the date, see
	 *            {@link PdfDocumentContext#getContentSource()}.
	 * @param context
	 *            the document context.
	 */
	public static void writeEncodedString(byte[] data, OutputBuffer out, final int key, final PdfDocumentContext context) {
		// Encrypted bytes can take any value, so they are written in hex instead of a literal
		// string.
		if (context.getContentSource() != null) {
			context.getContentSource().setObjectIds(key, 0);
			byte[] resultBytes = context.getContentSource().encrypt(data).toByteArray();
			out.write(PdfCryptoUtil.toPdfHexString(resultBytes, resultBytes.length));
		} else {
			writeLiteralString(data, out);
		}
	}

	/**
	 * Write the given string as Name.<br>
	 * In a PDF needed some characters coded as Hexa-values:<br>
	 * <li>All non-printable characters and delimiters are replaced by a # followed by the two
	 * hex-digits of each byte of the character value</li><br>
	 *
	 * @param data
	 *            the string to transform it to a PDF Name representation.
	 * @param out
	 *            the buffer to write the name.
	 */
	public static void writeName(String data, OutputBuffer out) {
		for (int i = 0; i < data.length(); i++) {
			final char currentChar = data.charAt(i);
			// Characters outside '!' to '~' become #xx codes; a char above 0xFF gets two codes,
			// high byte first. Example: a space becomes #20, U+20AC becomes #20#AC.
			if (currentChar < '!' || currentChar > '~') {
				final byte lm = (byte) ((currentChar >> 8) & 0xFF);
				final byte mm = (byte) (currentChar & 0xFF);

				if (lm != 0) {
					out.write('#');
					out.writeByteAsHexString(lm);
				}
				out.write('#');
				out.writeByteAsHexString(mm);
			} else {
				// Printable delimiters are escaped the same way as a single #xx code.
				switch (currentChar) {
					case '/':
					case '%':
					case '(':
					case ')':
					case '[':
					case ']':
					case '<':
					case '>':
					case '{':
					case '}':
						final byte mm = (byte) (currentChar & 0xFF);
						out.write('#');
						out.writeByteAsHexString(mm);
						break;
					default:
						out.write(currentChar);
				}
			}
		}
	}

	/**
	 * Write the given content with brackets and backslashes masked by a backslash and tabs replaced
	 * by spaces.
	 *
	 * @param data
	 *            content to write to the page.
	 * @param out
	 *            the buffer to write the data.
	 */
	public static void writeRawContent(byte[] data, OutputBuffer out) {
		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				final byte b = data[i];
				switch (b) {
					case 9: // horizontal tabulator
						// replace tabs with a space
						out.write(' ');
						break;
					case '(':
					case ')':
					case '\\':
						// bracket and backslash must be escaped
						out.write('\\');
					// The escape cases above fall through without break, so the byte itself
					// follows the backslash, e.g. ( becomes \(.
					default:
						out.write(b);
						break;
				}
			}
		}
	}

	/**
	 * Write the given integer with leading zeros, if the length of the integer string is less as 10.
	 *
	 * @param out
	 *            the buffer to write the value.
	 * @param number
	 *            the number to write.
	 */
	public static void writeZeroPaddedInt(final OutputBuffer out, int number) {
		// Example: 42 becomes 0000000042. An int never has more than ten digits, so the width is
		// always ten, plus a minus sign for negatives.
		final DecimalFormat format = new DecimalFormat("0000000000");
		out.write(format.format(number).getBytes());
	}

}
