package com.inet.docx.document.utilities;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;

/**
 * {@link NumberFormating} Utility for converting numbers to other format styles
 * like letters and roman numbers.
 *
 */
public class NumberFormating {

	/**
	 * Z comes first so that a remainder of 0 maps to Z: 26 gives "Z", 27 gives "AA".
	 */
	private final static String LETTER_PATTERN = "ZABCDEFGHIJKLMNOPQRSTUVWXY";

	/**
	 * Return a string representing the int values as its string or other format. 
	 * @param format
	 * @param value
	 * @return the value as string
	 */
	public static String getFormatedValue(STNumberFormat.Enum format, int value) {
		// A missing format is rendered as decimal.
		if (format == null) {
			format = STNumberFormat.DECIMAL;
		}
		if (STNumberFormat.DECIMAL.equals(format)) {
			return String.valueOf(value);
		} else if (STNumberFormat.UPPER_ROMAN.equals(format)) {
			return getUpperRoman(value);
		} else if (STNumberFormat.LOWER_ROMAN.equals(format)) {
			return getLowerRoman(value);
		} else if (STNumberFormat.UPPER_LETTER.equals(format)) {
			return getUpperLetter(value);
		} else if (STNumberFormat.LOWER_LETTER.equals(format)) {
			return getLowerLetter(value);
		} else {
			// Unsupported formats are logged and fall back to the decimal string below.
			Util.LOGGER.error("Format not implemented: "+format);
		}
		return String.valueOf(value); 
	}

	/**
	 * Convert a number to a roman numeral string.
	 * @param n
	 * @return roman
	 */
	private static String toRoman(int n) {
		String prefix = "";
		if (n == 0) {
			return "";
		} 
		if (n < 0) {
			prefix = "-";
			n = -n;
		}
		String s = prefix + String.valueOf( new char[n] )
		 .replace('\0', 'I')
		 .replace("IIIII", "V")
		 .replace("IIII", "IV")
		 .replace("VV", "X")
		 .replace("VIV", "IX")
		 .replace("XXXXX", "L")
		 .replace("XXXX", "XL")
		 .replace("LL", "C")
		 .replace("LXL", "XC")
		 .replace("CCCCC", "D")
		 .replace("CCCC", "CD")
		 .replace("DD", "M")
		 .replace("DCD", "CM");
		 return s;
	}
	
	/**
	 * Get a roman style string representing the integer value
	 * @param value
	 * @return roman
	 */
	public static String getUpperRoman(int value) {
		return toRoman(value);
	}

	/**
	 * Get a roman style string representing the integer value
	 * @param value
	 * @return roman
	 */
	public static String getLowerRoman(int value) {
		return toRoman(value).toLowerCase();
	}

	/**
	 * Get a letter style string representing the integer value
	 * @param value
	 * @return lowerLetter
	 */
	public static String getLowerLetter(int value) {
		return getUpperLetter(value).toLowerCase();
	}

	/**
	 * Get a letter style string representing the integer value
	 * @param value
	 * @return UpperLetter
	 */
	public static String getUpperLetter(int value) {
		String sign = "";
		if(value < 0) {
			sign = "-";
			value = Math.abs(value);
		}

		String result = "";
		// A value of 0 skips the loop and yields an empty result.
		while (value > 0) {
			int r = value % 26;

			// A Z already in front borrowed one from this digit, so r is lowered by one. Example
			// 52: first "Z" with value 2, then r 2 becomes 1, giving "AZ".
			if(result.length() > 0 && result.startsWith("Z") && r > 0) {
				r -= 1;
			}

			value /= 26;

			if(value == 1 && r == 0) {
				value = 0;
			}

			result = new String(new char[] { LETTER_PATTERN.charAt(r)}) + result;   
		}
		return sign + result;  
	}
	
}
