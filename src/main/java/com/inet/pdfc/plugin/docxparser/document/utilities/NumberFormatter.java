package com.inet.pdfc.plugin.docxparser.document.utilities;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;

/**
 * A service class for formating numbers into various number formates
 */
public class NumberFormatter {

    /**
     * Formats the given number into a string based on the given format.
     * Not all formats are implemented.
     *
     * @param numberFormat The given number format
     * @param number The number to be formatted
     * @return The number in string format according to the given format
     */
    public static String formatNumber(STNumberFormat.Enum numberFormat, int number) {
        if (numberFormat == null) {
            // Set default format if none is set
            numberFormat = STNumberFormat.DECIMAL;
        }
        if (STNumberFormat.DECIMAL.equals(numberFormat)) {
            return String.valueOf(number);
        } else if (STNumberFormat.UPPER_ROMAN.equals(numberFormat)) {
            return toUpperRoman(number);
        } else if (STNumberFormat.LOWER_ROMAN.equals(numberFormat)) {
            return toLowerRoman(number);
        } else if (STNumberFormat.UPPER_LETTER.equals(numberFormat)) {
            return toUpperLetters(number);
        } else if (STNumberFormat.LOWER_LETTER.equals(numberFormat)) {
            return toLowerLetters(number);
        } else {
            // Unsupported formats are logged and fall back to plain decimal digits rather than
            // failing.
            DocXParserPlugin.LOGGER.error("Format not implemented: " + numberFormat);
            return String.valueOf(number);
        }
    }

    /**
     * Must stay in descending order and parallel to ROMAN_SYMBOLS, because the greedy loop takes
     * the largest fitting value first, e.g. 1994 gives M, CM, XC, IV.
     */
    private static final int[] ROMAN_VALUES = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };

    private static final String[] ROMAN_SYMBOLS = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };

    private static String toRoman(int dec) {
        // Zero has no Roman form and yields an empty string.
        if (dec == 0) {
            return "";
        }
        StringBuilder retVal = new StringBuilder();
        // Held as long so that negating Integer.MIN_VALUE does not overflow.
        long value = dec;
        if (value < 0) {
            value = -value;
            retVal.append('-');
        }
        for (int i = 0; i < ROMAN_VALUES.length; i++) {
            while (value >= ROMAN_VALUES[i]) {
                retVal.append(ROMAN_SYMBOLS[i]);
                value -= ROMAN_VALUES[i];
            }
        }

        return retVal.toString();
    }

    /**
     * Converts the given number into a upper roman number
     *
     * @param dec The number to be converted
     * @return The input number in upper roman
     */
    public static String toUpperRoman(int dec) {
        return toRoman(dec);
    }

    /**
     * Converts the given number into a lower roman number
     *
     * @param dec The number to be converted
     * @return The input number in lower roman
     */
    public static String toLowerRoman(int dec) {
        return toRoman(dec).toLowerCase();
    }

    /**
     * Converts the given number into a lower letter number
     *
     * @param dec The number to be converted
     * @return The input number in lower letter
     */
    public static String toLowerLetters(int dec) {
        return toUpperLetters(dec).toLowerCase();
    }

    /**
     * Converts the given number into an upper letter number (A, B, ..., Z, AA, AB, ...)
     *
     * @param dec The number to be converted
     * @return The input number in upper letter
     */
    public static String toUpperLetters(int dec) {
        String retval = "";
        String sign = "";
        if (dec < 0) {
            sign = "-";
            dec = Math.abs(dec);
        }
        // Zero yields an empty string, and negative numbers get a leading minus.
        while (dec > 0) {
            // Bijective base 26, where remainder 0 stands for Z, the 26th letter. So 26 gives "Z",
            // 27 gives "AA" and 52 gives "AZ".
            int m = dec % 26;
            // A Z in the lower place used up a full 26, so this place is lowered by one.
            if (retval.length() > 0 && retval.startsWith("Z") && m > 0) {
                m--;
            }
            dec = dec / 26;
            // A quotient of 1 with remainder 0 was fully consumed by the Z, so 26 stops at "Z"
            // instead of becoming "AZ".
            if (dec == 1 && m == 0) {
                dec = 0;
            }
            retval = ("ZABCDEFGHIJKLMNOPQRSTUVWXY".charAt(m)) + retval;
        }
        return sign + retval;
    }
}
