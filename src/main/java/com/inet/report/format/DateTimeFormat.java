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
import org.w3c.dom.NodeList;

/**
 * A format for date values (some selected date and/or time patterns).
 * The patterns can be selections from a list (from DateFormat) 
 * like:
 * <pre>
 *   Full: Sunday, March 19, 2000
 *   Long: March 19, 2000
 *   Medium: Mar 19, 2000
 *   Short: 3/19/2000
 * </pre>
 * or any pattern like:
 * <pre>
 *   dd. MMMM yyyy
 * </pre>
 */
public class DateTimeFormat extends java.text.DateFormat implements ReportFormat
{

    /** Pattern for the DateFormat Full. */
    public static final String PATTERN_FULL_KEY = "DateTimeFormat.PATTERN_FULL";

    /** Pattern for the DateFormat Long. */
    public static final String PATTERN_LONG_KEY = "DateTimeFormat.PATTERN_LONG";

    /** Pattern for the DateFormat Medium. */
    public static final String PATTERN_MEDIUM_KEY = "DateTimeFormat.PATTERN_MEDIUM";

    /** Pattern for the DateFormat Short. */
    public static final String PATTERN_SHORT_KEY = "DateTimeFormat.PATTERN_SHORT";

    /** Pattern for dd. MMMM yyyy for example 7. September 2017. */
    public static final String DAY_MONTH_YEAR_PATTERN = "d. MMMM yyyy";

    /** Pattern for yyyy for example 2017. */
    public static final String YEAR_PATTERN = "yyyy";

    /** Pattern for MMMM yyyy for example "September 2017". */
    public static final String MONTH_YEAR_PATTERN = "MMMM yyyy";

    /** Pattern for MMM yy for example "Sep 17". */
    public static final String MONTH_SHORT_YEAR_PATTERN = "MMM yy";

    /** Pattern for MMMM for example "September". */
    public static final String MONTH_PATTERN = "MMMM";

    /** Pattern for EEEE for example "Monday". */
    public static final String WEEKDAY_PATTERN = "EEEE";

    /** Pattern for mm for example "5". */
    public static final String MINUTE_PATTERN = "mm";

    /** Pattern for ss for example "15". */
    public static final String SECOND_PATTERN = "ss";

    /**
     * The settings to localize the date format.
     *
     * @serial include
     */
    private FormatProperties properties = new FormatProperties();

    /** The pattern for date. */
    private String datePattern;

    /** The pattern for time. */
    private String timePattern;

    /**
     * Lazily built from the current patterns and locale. Every setter that changes either one
     * resets it to null, so the next format call rebuilds it.
     */
    private SimpleDateFormat cachedFormat;

    /**
     * Create a new format instance. The date format pattern is
     * {@link #PATTERN_SHORT_KEY} and the time format pattern is
     * {@link #PATTERN_SHORT_KEY}.
     */
    public DateTimeFormat()
    {
        // These are key constants, not patterns. getPattern resolves them to the locale's short
        // date and time patterns at format time.
        datePattern = PATTERN_SHORT_KEY;
        timePattern = PATTERN_SHORT_KEY;
    }

    /**
     * Return the date pattern used in the current date format.
     *
     * @return The date pattern, for example "d. MMMM yyyy".
     */
    public String getDatePattern()
    {
        return datePattern;
    }

    /**
     * Set the date pattern used in the current date format.
     *
     * @param datePattern The new date pattern, for example "d. MMMM yyyy".
     */
    public void setDatePattern( String datePattern )
    {
        this.datePattern = datePattern;
        cachedFormat = null;
    }

    /**
     * Return the time pattern used in the current date format.
     *
     * @return String The pattern with for the time.
     */
    public String getTimePattern()
    {
        return timePattern;
    }

    /**
     * Set the time pattern used in the current date format.
     *
     * @param timePattern The new time pattern, for example "H:mm".
     */
    public void setTimePattern( String timePattern )
    {
        this.timePattern = timePattern;
        cachedFormat = null;
    }

    /**
     * Set locale to this format.
     *
     * @param locale the locale to set
     */
    @Override
    public void setLocale( Locale locale )
    {
        if( locale == null )
        {
            throw ChartUtils.nullParameterException( "locale" );
        }
        // Only the locale is replaced; the time zone and day-of-week setting are carried over.
        // Going through setProperties also clears the cached formatter.
        setProperties( new FormatProperties( properties.getTimeZone(), locale,
                                             properties.getDayOfWeekSetting() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProperties( FormatProperties properties )
    {
        if( properties == null )
        {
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
     * @param appendTo the string buffer for the returning time string.
     * @param fieldPosition keeps track of the position of the field within the returned
     *            string. On input: an alignment field, if desired. On output: the
     *            offsets of the alignment field.
     * @return the formatted time string.
     */
    @Override
    public StringBuffer format( Date date, StringBuffer appendTo, FieldPosition fieldPosition )
    {
        if( cachedFormat == null )
        {
            // The locale and the time zone from the properties are passed to the formatter.
            cachedFormat = new SimpleDateFormat( getPattern(), properties.getLocale() );
            cachedFormat.setTimeZone( properties.getTimeZone() );
        }
        return cachedFormat.format( date, appendTo, fieldPosition );
    }

    /**
     * Merge the date and time patterns to a pattern for the SimpleDateFormat.
     *
     * @return The pattern.
     */
    private String getPattern()
    {
        // Each part may be a style key, a literal pattern or null. A single space separates the
        // parts only when both are present. For example, a SHORT date key with the time "HH:mm"
        // gives the locale's short date pattern + " HH:mm". If both parts are null, the pattern is
        // empty.
        final StringBuilder str = new StringBuilder();

        // determine the date part
        int dateStyle = patternStyle( datePattern );
        int timeStyle = patternStyle( timePattern );
        if( dateStyle != -1 )
        {
            SimpleDateFormat df =
                (SimpleDateFormat)DateFormat.getDateInstance( dateStyle, properties.getLocale() );
            str.append( df.toPattern() );
            // patternStyle returns -1 for null, so this condition is true exactly when timePattern
            // is not null.
            if( timeStyle != -1 || timePattern != null )
            {
                str.append( ' ' );
            }
        }
        else if( datePattern != null )
        {
            // use the original pattern
            str.append( datePattern );
            if( timeStyle != -1 || timePattern != null )
            {
                str.append( ' ' );
            }
        }

        // determine the time part
        if( timeStyle != -1 )
        {
            SimpleDateFormat df =
                (SimpleDateFormat)DateFormat.getTimeInstance( timeStyle, properties.getLocale() );
            str.append( df.toPattern() );
        }
        else if( timePattern != null )
        {
            // use the original pattern
            str.append( timePattern );
        }

        return str.toString();
    }

    /**
     * Maps a pattern constant like "DateTimeFormat.PATTERN_SHORT" to the matching
     * java.text.DateFormat style.
     *
     * @param formatString the user string
     * @return the java.text.DateFormat constant for a filed type SHORT, MEDIUM, LONG,
     *         FULL or -1 if the string is no such constant
     */
    private static int patternStyle( final String formatString )
    {
        if( formatString == null )
        {
            return -1;
        }
        int returnVal = -1;
        // Only exact key strings map to a style. Any other text, for example "MMMM yyyy", is used
        // as a literal pattern.
        if( formatString.equals( PATTERN_FULL_KEY ) )
        {
            returnVal = DateFormat.FULL;
        }
        else if( formatString.equals( PATTERN_LONG_KEY ) )
        {
            returnVal = DateFormat.LONG;
        }
        else if( formatString.equals( PATTERN_MEDIUM_KEY ) )
        {
            returnVal = DateFormat.MEDIUM;
        }
        else if( formatString.equals( PATTERN_SHORT_KEY ) )
        {
            returnVal = DateFormat.SHORT;
        }
        return returnVal;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.text.DateFormat#parse(java.lang.String, java.text.ParsePosition)
     */
    @Override
    public Date parse( String string, ParsePosition parsePosition )
    {
        // Parsing is not supported; every call throws.
        throw new RuntimeException( "Method not implemented." );
    }

    /**
     * {@inheritDoc}
     * 
     * @see ReportFormat#writeXml(StringBuilder, int)
     */
    @Override
    public void writeXml( StringBuilder buffer, int level )
    {
        // Keys and literal patterns are written as they are, so readXml can restore either kind.
        ChartXmlUtil.appendSimpleElement( buffer, level, "Format", "type", getName() );
        // A null part is left out. readXml then sets it back to null, not to the constructor's
        // SHORT default.
        if( getDatePattern() != null )
        {
            ChartXmlUtil.appendValueElement( buffer, level + 1, "DatePatternConstant",
                                             getDatePattern() );
        }
        if( getTimePattern() != null )
        {
            ChartXmlUtil.appendValueElement( buffer, level + 1, "TimePatternConstant",
                                             getTimePattern() );
        }

        ChartXmlUtil.appendTag( buffer, level, "Format", null, true );

    }

    /**
     * {@inheritDoc}
     * 
     * @see ReportFormat#readXml(org.w3c.dom.Element)
     */
    @Override
    public void readXml( final Element element )
    {
        NodeList children = element.getChildNodes();

        // get datePattern
        String date = null;
        // Both start as null, so a missing element or an empty value clears that part.
        String time = null;
        for( int i = 0; i < children.getLength(); i++ )
        {
            if( children.item( i ) instanceof Element )
            {
                Element childElement = (Element)children.item( i );
                if( childElement.getNodeName().equals( "DatePatternConstant" ) )
                {
                    String value = childElement.getAttribute( "value" );
                    if( value.length() > 0 )
                    {
                        date = value;
                    }
                }
                else if( childElement.getNodeName().equals( "TimePatternConstant" ) )
                {
                    String value = childElement.getAttribute( "value" );
                    if( value.length() > 0 )
                    {
                        time = value;
                    }
                }
            }
        }

        // The setters are used so that the cached formatter is discarded.
        setDatePattern( date );
        setTimePattern( time );

    }

    /**
     * Return the name of this format for the protocol.
     *
     * @return the name
     */
    protected String getName()
    {
        return "DateTimeFormat";
    }

    /**
     * Returns a copy of this format with all settings.
     *
     * @return the copy
     */
    public DateTimeFormat duplicate()
    {
        DateTimeFormat dateTimeFormat = new DateTimeFormat();
        dateTimeFormat.datePattern = this.datePattern;
        dateTimeFormat.timePattern = this.timePattern;
        // The copy gets its own FormatProperties object and no cached formatter; it builds its own
        // on first use.
        dateTimeFormat.properties = (FormatProperties)properties.clone();
        return dateTimeFormat;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone()
    {
        // Returns a new instance built by duplicate, not a field-by-field super.clone().
        return duplicate();
    }

    /**
     * {@inheritDoc}
     * 
     * @see ReportFormat#copy()
     */
    @Override
    public ReportFormat copy()
    {
        return duplicate();
    }
}
