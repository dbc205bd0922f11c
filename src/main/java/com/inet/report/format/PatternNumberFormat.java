package com.inet.report.format;

import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartXmlUtil;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * A format for number values specified with a free pattern string.
 */
public class PatternNumberFormat extends NumberFormat implements ReportFormat {

    /** The default pattern to use when no specific pattern is set. */
    public static final String DEFAULT_PATTERN = "###,##0.00";

    /**
     * The settings to localize the format.
     *
     * @serial include
     */
    private FormatProperties properties = new FormatProperties();

    /**
     * The formatting pattern.
     *
     * @serial include
     */
    private String pattern;

    /**
     * Lazily built from the pattern and locale; setPattern and setProperties reset it to null.
     */
    private DecimalFormat decimalFormat;

    /**
     * Creates a new instance with {@link #DEFAULT_PATTERN} as pattern.
     */
    public PatternNumberFormat() {
        // "###,##0.00" groups digits by three and keeps two decimals. With US symbols, 1234567.891
        // prints as "1,234,567.89".
        pattern = DEFAULT_PATTERN;
    }

    /**
     * Returns the format pattern used to display numbers.
     *
     * @return the format pattern used to display numbers.
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * Sets the format pattern to display numbers.
     *
     * @param pattern the format pattern
     */
    public void setPattern( String pattern ) {
        // Only null is rejected here. An invalid pattern makes applyPattern throw
        // IllegalArgumentException at the first format call.
        if( pattern == null ) {
            throw ChartUtils.nullParameterException( "pattern" );
        }
        this.pattern = pattern;
        decimalFormat = null;
    }

    /**
     * Set locale to this format.
     *
     * @param locale the locale to set
     */
    @Override
    public void setLocale( Locale locale ) {
        if( locale == null ) {
            throw ChartUtils.nullParameterException( "locale" );
        }
        // Only the locale is replaced; the time zone and day-of-week setting are carried over, and
        // the cached DecimalFormat is cleared.
        setProperties( new FormatProperties( properties.getTimeZone(), locale, properties.getDayOfWeekSetting() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProperties( FormatProperties properties ) {
        if( properties == null ) {
            throw new IllegalArgumentException( "Parameter 'properties' is null." );
        }
        this.properties = properties;
        decimalFormat = null;
    }

    /**
     * Formats a double value.
     *
     * @param doubleValue the double value to be formatted
     * @param buffer the string buffer for the returning number string
     * @param field keeps track of the position of the field within the returned string.
     *            On input: an alignment field, if desired. On output: the offsets of the
     *            alignment field.
     * @return the formatted number string
     */
    @Override
    public StringBuffer format( double doubleValue, StringBuffer buffer, FieldPosition field ) {
        return formatValue( doubleValue, buffer, field );
    }

    /**
     * Formats a long value.
     *
     * @param longValue the long value to be formatted
     * @param buffer the string buffer for the returning number string
     * @param field keeps track of the position of the field within the returned string.
     *            On input: an alignment field, if desired. On output: the offsets of the
     *            alignment field.
     * @return the formatted number string
     */
    @Override
    public StringBuffer format( long longValue, StringBuffer buffer, FieldPosition field ) {
        // The long is widened to double, so values above 2^53 in magnitude may lose their last
        // digits.
        return formatValue( longValue, buffer, field );
    }

    /**
     * This method is not implemented and will throw a RuntimeException if called.
     *
     * @param source String whose beginning should be parsed
     * @param pos A java.text.ParsePosition object with index and error index information
     *            as described above
     * @return A Number parsed from the string.
     */
    @Override
    public Number parse( String source, ParsePosition pos ) {
        throw new RuntimeException( "Method not implemented." );
    }

    /**
     * Formats the number as string.
     *
     * @param number the value
     * @param buffer the string buffer for the returning number string
     * @param field keeps track of the position of the field within the returned string.
     *            On input: an alignment field, if desired. On output: the offsets of the
     *            alignment field.
     * @return the formatted number string
     */
    private StringBuffer formatValue( double number, StringBuffer buffer, FieldPosition field ) {
        if( decimalFormat == null )
        {
            // The locale instance supplies the grouping and decimal characters, and applyPattern
            // keeps them.
            decimalFormat = (DecimalFormat)NumberFormat.getInstance( properties.getLocale() );
            decimalFormat.applyPattern( pattern );
        }
        return decimalFormat.format( number, buffer, field );
    }

    /**
     * {@inheritDoc}
     * 
     * @see ReportFormat#writeXml(StringBuilder, int)
     */
    @Override
    public void writeXml( StringBuilder buf, int indent ) {
        ChartXmlUtil.appendFormat( buf, indent, getPattern(), getName() );
    }

    /**
     * {@inheritDoc}
     * 
     * @see ReportFormat#readXml(org.w3c.dom.Element)
     */
    @Override
    public void readXml( final Element element ) {
        // Going through setPattern clears the cached DecimalFormat and rejects a null pattern.
        setPattern( ChartXmlUtil.readPatternText( element ) );
    }

    /**
     * Returns a copy of this format with all settings.
     *
     * @return the copy
     */
    public PatternNumberFormat duplicate() {
        PatternNumberFormat format = new PatternNumberFormat();
        format.pattern = this.pattern;
        // The copy gets its own FormatProperties object, and its DecimalFormat is built on first
        // use.
        format.properties = (FormatProperties)properties.clone();
        return format;
    }

    /**
     * Return the name of this format for the protocol.
     *
     * @return the name
     */
    protected String getName() {
        return "PatternNumberFormat";
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        return duplicate();
    }

    /**
     * {@inheritDoc}
     * 
     * @see ReportFormat#copy()
     */
    @Override
    public ReportFormat copy() {
        return duplicate();
    }
}
