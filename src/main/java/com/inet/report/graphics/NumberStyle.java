package com.inet.report.graphics;

import com.inet.report.ReportHelper;
import com.inet.report.biff.FormatFactory;

import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * The number style for table cells.
 *
 */
public class NumberStyle {

    /**
     * The precision
     */
    private final int precision;

    /**
     * Use thousands separator.
     */
    private final boolean useThousandsSeparator;

    /**
     * The number of decimal digits
     */
    private final int decimalDigits;

    /**
     * Display negative in parens
     */
    private final boolean showNegativeInParens;

    /**
     * The decimal separator
     */
    private final String decimalSeparator;

    /**
     * Show zero
     */
    private final boolean showZero;

    /**
     * The rounding mode
     */
    private final int roundingMode;

    /**
     * The maximum number of decimal digits
     */
    private final int maximumDigits;

    /**
     * The minimum number of decimal digits
     */
    private final int minimumDigits;

    /**
     * The size of thousands group
     */
    private final int groupSize;

    /**
     * Show a leading zero
     */
    private final boolean showLeadingZero;

    /**
     * Number format for negative numbers
     */
    private final int negativeStyle;

    /**
     * The separator for thousands
     */
    private final String thousandsSeparator;

    /**
     * The currency symbol
     */
    private final String currencySymbol;

    /**
     * Put currency before (true) or after (false)
     */
    private final boolean prefixCurrency;

    /**
     * Put the sign to the suffix
     */
    private final boolean suffixSign;

    /**
     * Symbol for positive
     */
    private final String positiveSymbol;

    /**
     * The pad width
     */
    private final int padWidth;

    /**
     * Symbol for negative number
     */
    private final String negativeSymbol;

    /**
     * The format used for the roundtrip.
     */
    private final Format format;

    /**
     * The number format used to parse the formatted value.
     */
    private final NumberFormat numberFormat;

    /**
     * Creates a new number format.
     *
     * @param precision
     *            The precision.
     * @param useThousandsSeparator
     *            Flag if the thousands separator should be used
     * @param decimalDigits
     *            Number of decimal digits.
     * @param showNegativeInParens
     *            negative numbers should be shown in parens
     * @param showZero
     *            Show zero
     * @param roundingMode
     *            The rounding style.
     * @param maximumDigits
     *            The maximum number of decimal digits
     * @param minimumDigits
     *            The minimum number of digits
     * @param groupSize
     *            The number of digits between thousands separator
     * @param showLeadingZero
     *            Show the leading zero.
     * @param negativeStyle
     *            Style for negative numbers
     * @param decimalSeparator
     *            The decimal separator.
     * @param thousandsSeparator
     *            The thousands separator.
     * @param currencySymbol
     *            The currency symbol.
     * @param prefixCurrency
     *            Put currency prefix to the value.
     * @param suffixSign
     *            Put the sign to the suffix.
     * @param positiveSymbol
     *            The symbol for positive numbers
     * @param padWidth
     *            the pad width
     * @param negativeSymbol
     *            The symbol for negative numbers
     */
    public NumberStyle(
            int precision, boolean useThousandsSeparator, int decimalDigits, boolean showNegativeInParens, boolean showZero, int roundingMode,
            int maximumDigits, int minimumDigits, int groupSize, boolean showLeadingZero, int negativeStyle, String decimalSeparator,
            String thousandsSeparator, String currencySymbol, boolean prefixCurrency, boolean suffixSign, String positiveSymbol, int padWidth,
            String negativeSymbol) {
        super();
        this.precision = precision;
        this.useThousandsSeparator = useThousandsSeparator;
        this.decimalDigits = decimalDigits;
        this.showNegativeInParens = showNegativeInParens;
        this.showZero = showZero;
        this.roundingMode = roundingMode;
        this.maximumDigits = maximumDigits;
        this.minimumDigits = minimumDigits;
        this.groupSize = groupSize;
        this.showLeadingZero = showLeadingZero;
        this.negativeStyle = negativeStyle;
        this.decimalSeparator = decimalSeparator;
        this.thousandsSeparator = thousandsSeparator;
        this.currencySymbol = currencySymbol;
        this.prefixCurrency = prefixCurrency;
        this.suffixSign = suffixSign;
        this.positiveSymbol = positiveSymbol;
        this.padWidth = padWidth;
        this.negativeSymbol = negativeSymbol;
        // The rounding format depends only on roundingMode, maximumDigits and minimumDigits. All
        // other settings of this style have no influence on roundTrip.
        this.format = createFormat(roundingMode, maximumDigits, minimumDigits);
        // Parsing uses Locale.ENGLISH so that the result does not depend on the default locale of
        // the JVM. This matches the Locale.ENGLISH given to the rounding format.
        this.numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
    }

    /**
     * Runs a roundtrip for the given number: formats it with the rounding format and parses it with Locale.ENGLISH.
     *
     * @param value
     *            The number.
     * @return The rounded number.
     */
    public Number roundTrip(Number value) {
        // The value is formatted with the rounding format and read back, so the result carries
        // only the precision the format kept.
        StringBuffer buf = new StringBuffer();
        // Format.format appends to buf and returns it, so valueString and buf are the same buffer.
        StringBuffer valueString = format.format(value, buf, null);
        Number numberOut = null;
        try {
            // NumberFormat.parse may return a Long for integral text. The doubleValue call below
            // turns every result into a Double.
            numberOut = numberFormat.parse(valueString.toString());
        } catch (ParseException e) {
            ReportHelper.printStackTrace(e);
        }
        // The result is always a Double, whatever Number subtype was passed in. For example, a
        // Long input comes back as a Double.
        return new Double(numberOut.doubleValue());
    }

    /**
     * Every argument except the rounding mode and the two digit limits is a constant. Two styles
     * that differ only in other settings therefore round identically.
     */
    private Format createFormat(int roundingMode, int maximumDigits, int minimumDigits) {
        return FormatFactory.createNumberFormat(
                Locale.ENGLISH, 2, false, 1, false, false, roundingMode, maximumDigits, minimumDigits, 0, false, 0, null, ".", null, null, 0, null, false,
                0);
    }

    /**
     * @return Returns the precision.
     */
    public int getPrecision() {
        return precision;
    }

    /**
     * @return Returns the useThousandsSeparator.
     */
    public boolean isUseThousandsSeparator() {
        return useThousandsSeparator;
    }

    /**
     * @return Returns the decimalDigits.
     */
    public int getDecimalDigits() {
        return decimalDigits;
    }

    /**
     * @return Returns the showNegativeInParens.
     */
    public boolean isShowNegativeInParens() {
        return showNegativeInParens;
    }

    /**
     * @return Returns the decimalSeparator.
     */
    public String getDecimalSeparator() {
        return decimalSeparator;
    }

    /**
     * @return Returns the showZero.
     */
    public boolean isShowZero() {
        return showZero;
    }

    /**
     * @return the roundingMode
     */
    public int getRoundingMode() {
        return roundingMode;
    }

    /**
     * @return the maximumDigits
     */
    public int getMaximumDigits() {
        return maximumDigits;
    }

    /**
     * @return the minimumDigits
     */
    public int getMinimumDigits() {
        return minimumDigits;
    }

    /**
     * @return the groupSize
     */
    public int getGroupSize() {
        return groupSize;
    }

    /**
     * @return the showLeadingZero
     */
    public boolean isShowLeadingZero() {
        return showLeadingZero;
    }

    /**
     * @return the negativeStyle
     */
    public int getNegativeStyle() {
        return negativeStyle;
    }

    /**
     * @return the thousandsSeparator
     */
    public String getThousandsSeparator() {
        return thousandsSeparator;
    }

    /**
     * @return the currencySymbol
     */
    public String getCurrencySymbol() {
        return currencySymbol;
    }

    /**
     * @return the prefixCurrency
     */
    public boolean isPrefixCurrency() {
        return prefixCurrency;
    }

    /**
     * @return the suffixSign
     */
    public boolean isSuffixSign() {
        return suffixSign;
    }

    /**
     * @return the positiveSymbol
     */
    public String getPositiveSymbol() {
        return positiveSymbol;
    }

    /**
     * @return the padWidth
     */
    public int getPadWidth() {
        return padWidth;
    }

    /**
     * @return the negativeSymbol
     */
    public String getNegativeSymbol() {
        return negativeSymbol;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Boolean fields use 1231 and 1237, the same values as Boolean.hashCode. format and
        // numberFormat are left out because they follow from fields that are already included.
        final int prime = 31;
        int result = 1;
        result = prime * result + (prefixCurrency ? 1231 : 1237);
        result = prime * result + negativeStyle;
        result = prime * result + ((negativeSymbol == null) ? 0 : negativeSymbol.hashCode());
        result = prime * result + ((currencySymbol == null) ? 0 : currencySymbol.hashCode());
        result = prime * result + groupSize;
        result = prime * result + ((thousandsSeparator == null) ? 0 : thousandsSeparator.hashCode());
        result = prime * result + roundingMode;
        result = prime * result + decimalDigits;
        result = prime * result + precision;
        result = prime * result + padWidth;
        result = prime * result + (suffixSign ? 1231 : 1237);
        result = prime * result + maximumDigits;
        result = prime * result + minimumDigits;
        result = prime * result + (useThousandsSeparator ? 1231 : 1237);
        result = prime * result + ((decimalSeparator == null) ? 0 : decimalSeparator.hashCode());
        result = prime * result + (showZero ? 1231 : 1237);
        result = prime * result + (showLeadingZero ? 1231 : 1237);
        result = prime * result + (showNegativeInParens ? 1231 : 1237);
        result = prime * result + ((positiveSymbol == null) ? 0 : positiveSymbol.hashCode());
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Classes are compared exactly, so subclass instances are never equal to a NumberStyle.
        if (getClass() != obj.getClass())
            return false;
        NumberStyle other = (NumberStyle) obj;
        // The derived format and numberFormat are not compared. Equal roundingMode, maximumDigits
        // and minimumDigits already imply the same rounding.
        if (prefixCurrency != other.prefixCurrency)
            return false;
        if (negativeStyle != other.negativeStyle)
            return false;
        if (negativeSymbol == null) {
            if (other.negativeSymbol != null)
                return false;
        } else if (!negativeSymbol.equals(other.negativeSymbol))
            return false;
        if (currencySymbol == null) {
            if (other.currencySymbol != null)
                return false;
        } else if (!currencySymbol.equals(other.currencySymbol))
            return false;
        if (groupSize != other.groupSize)
            return false;
        if (thousandsSeparator == null) {
            if (other.thousandsSeparator != null)
                return false;
        } else if (!thousandsSeparator.equals(other.thousandsSeparator))
            return false;
        if (roundingMode != other.roundingMode)
            return false;
        if (decimalDigits != other.decimalDigits)
            return false;
        if (precision != other.precision)
            return false;
        if (padWidth != other.padWidth)
            return false;
        if (suffixSign != other.suffixSign)
            return false;
        if (maximumDigits != other.maximumDigits)
            return false;
        if (minimumDigits != other.minimumDigits)
            return false;
        if (useThousandsSeparator != other.useThousandsSeparator)
            return false;
        if (decimalSeparator == null) {
            if (other.decimalSeparator != null)
                return false;
        } else if (!decimalSeparator.equals(other.decimalSeparator))
            return false;
        if (showZero != other.showZero)
            return false;
        if (showLeadingZero != other.showLeadingZero)
            return false;
        if (showNegativeInParens != other.showNegativeInParens)
            return false;
        if (positiveSymbol == null) {
            if (other.positiveSymbol != null)
                return false;
        } else if (!positiveSymbol.equals(other.positiveSymbol))
            return false;
        return true;
    }

}
