package com.inet.report.format;

import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartXmlUtil;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * A format for date values specified with a free pattern string.
 */
public class PatternDateTimeFormat extends DateFormat implements ReportFormat {

    /** A pattern with day, month, two-digit year, hours, minutes and seconds. */
    public static final String DEFAULT_PATTERN = "dd.MM.yy HH:mm:ss";

    /**
     * The settings to localize the date format.
     *
     * @serial include
     */
    private FormatProperties properties = new FormatProperties();

    /** The pattern for date. */
    private String pattern = DEFAULT_PATTERN;

    /**
     * Lazily built from the pattern and locale; setPattern and setProperties reset it to null.
     */
    private SimpleDateFormat cachedFormat;

    /**
     * Return a pattern string that describes the format of the date values.  
     * @return The pattern, for example "dd.MM.yy HH:mm:ss".
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * Set a pattern string that describes the format of the date values. 
     * @param pattern The new pattern, for example "dd.MM.yy HH:mm:ss".
     */
    public void setPattern( String pattern ) {
        // Only null is rejected here. An invalid pattern surfaces as an IllegalArgumentException
        // from SimpleDateFormat at the first format call.
        if( pattern == null ) {
            throw ChartUtils.nullParameterException( "pattern" );
        }
        this.pattern = pattern;
        cachedFormat = null;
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
        // the cached formatter is cleared.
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
        cachedFormat = null;
    }

    /**
     * Formats a date using formatter's {@link SimpleDateFormat#format(java.util.Date, StringBuffer, FieldPosition)}
     * method.
     *
     * @param date the time value to be formatted into a time string.
     * @param buffer the string buffer for the returning time string.
     * @param field keeps track of the position of the field within the returned string.
     *            On input: an alignment field, if desired. On output: the offsets of the
     *            alignment field.
     * @return the formatted time string.
     */
    @Override
    public StringBuffer format( Date date, StringBuffer buffer, FieldPosition field ) {
        if( cachedFormat == null ) {
            // The locale and the time zone from the properties are passed to the formatter.
            cachedFormat = new SimpleDateFormat( pattern, properties.getLocale() );
            cachedFormat.setTimeZone( properties.getTimeZone() );
        }
        return cachedFormat.format( date, buffer, field );
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.text.DateFormat#parse(java.lang.String, java.text.ParsePosition)
     */
    @Override
    public Date parse( String source, ParsePosition pos ) {
        // Parsing is not supported; every call throws.
        throw new RuntimeException( "Method not implemented." );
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
        // Going through setPattern clears the cached formatter and rejects a null pattern.
        setPattern( ChartXmlUtil.readPatternText( element ) );
    }

    /**
     * Returns a copy of this format with all settings.
     *
     * @return the copy
     */
    public PatternDateTimeFormat duplicate() {
        PatternDateTimeFormat dateTimeFormat = new PatternDateTimeFormat();
        dateTimeFormat.pattern = this.pattern;
        // The copy gets its own FormatProperties object and no cached formatter.
        dateTimeFormat.properties = (FormatProperties)properties.clone();
        return dateTimeFormat;
    }

    /**
     * Return the name of this format for the protocol.
     *
     * @return the name
     */
    protected String getName() {
        return "PatternDateTimeFormat";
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
