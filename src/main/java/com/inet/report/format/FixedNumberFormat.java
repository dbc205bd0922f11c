package com.inet.report.format;

import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartXmlUtil;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A number format with a fixed number of decimal places, using a thousands separator, no
 * scientific notation and a few more format properties. A single character prefixes or
 * suffixes the formatted number depending on the type of the format. For {@link #TYPE_PERCENT},
 * a percent character is added as suffix of the number. For {@link #TYPE_CURRENCY} the
 * locale's currency symbol is added as prefix or suffix, as the locale places it.
 */
public class FixedNumberFormat extends NumberFormat implements ReportFormat {

    /** The default number of decimal places (=2). */
    public static final int DEFAULT_DECIMAL_PLACES = 2;

    /** Use a thousands separator per default. */
    public static final boolean DEFAULT_USE_THOUSANDS_SEPARATOR = true;

    /**
     * Default value for the "divide the value by"-setting (
     * {@link NumberAbbreviation#UNIT})
     */
    public static final NumberAbbreviation DEFAULT_ABBREVIATION = NumberAbbreviation.UNIT;

    /**
     * A normal number format. This format uses a thousands separator and it respects the
     * {@link #getDecimalPlaces() number of decimal places}.
     *
     * @see #FixedNumberFormat(int)
     * @see #getType()
     */
    public static final int TYPE_NUMBER = 0;

    /**
     * A percent number format. In addition to the {@link #TYPE_NUMBER normal number
     * format} this format adds a percent sign as suffix of the formatted value.
     *
     * @see #FixedNumberFormat(int)
     * @see #getType()
     */
    public static final int TYPE_PERCENT = 1;

    /**
     * A currency number format. In addition to the {@link #TYPE_NUMBER normal number
     * format} this format adds the locale's currency sign to the formatted value.
     *
     * @see #FixedNumberFormat(int)
     * @see #getType()
     * @see #setNegativeType(int)
     */
    public static final int TYPE_CURRENCY = 2;

    /**
     * Use the locale specific representation for a negative value.
     *
     * @see #setNegativeType(int)
     */
    public static final int NEGATIVE_LOCALE = 4;

    /**
     * Use negative minus prefix. For example: -100 or -100%
     *
     * @see DecimalFormat#setNegativePrefix(String)
     * @see #getNegativeType()
     * @see #setNegativeType(int)
     */
    public static final int NEGATIVE_MINUS_PREFIX = 0;

    /**
     * Use negative minus suffix. For example: 100- or 100%-
     *
     * @see DecimalFormat#setNegativeSuffix(String)
     * @see #getNegativeType()
     * @see #setNegativeType(int)
     */
    public static final int NEGATIVE_MINUS_SUFFIX = 1;

    /**
     * Use negative parentheses type. For example: (100) or (100%)
     *
     * @see #getNegativeType()
     * @see #setNegativeType(int)
     */
    public static final int NEGATIVE_PARENTHESES = 2;

    /**
     * The settings to localize the format.
     *
     * @serial include
     */
    private FormatProperties properties = new FormatProperties();

    /**
     * The number of decimal places to use.
     *
     * @serial include
     */
    private int decimalPlaces = DEFAULT_DECIMAL_PLACES;

    /**
     * Stores whether or not to use a thousands separator.
     *
     * @serial include
     */
    private boolean useThousandsSeparator = DEFAULT_USE_THOUSANDS_SEPARATOR;

    /**
     * An abbreviation which calculats the value divided by:
     * 
     * @serial include
     */
    private NumberAbbreviation abbreviation = DEFAULT_ABBREVIATION;

    /**
     * Stores the type of the format.
     * <ul>
     * <li>0: Normal number</li>
     * <li>1: Percent</li>
     * <li>2: Currency</li>
     * </ul>
     *
     * @see #FixedNumberFormat(int)
     * @serial include
     */
    private int type = TYPE_NUMBER;

    /**
     * Stores the type how to format negative numbers.
     * <ul>
     * <li>0: Minus for the negative numbers.</li>
     * <li>1: The minus sign is printed as suffix.</li>
     * <li>2: Use parentheses to format negative numbers.</li>
     * </ul>
     * If the value is 4 then the default value is formated based on the locale/country
     * settings.
     *
     * @see #setLocale(Locale)
     * @see #setNegativeType(int)
     * @serial include
     */
    private int negativeType = NEGATIVE_LOCALE;

    /**
     * Lazily built from type, decimal places, separator setting, negative type and locale, and
     * each of their setters resets it to null. setAbbreviation does not need to reset it, because
     * the abbreviation is applied outside the pattern.
     */
    private DecimalFormat decimalFormat;

    /**
     * Creates a new format instance. The type of the format is a normal number.
     * Additionally the number of decimal places is two.
     */
    public FixedNumberFormat() {
        this( TYPE_NUMBER );
    }

    /**
     * Creates a new format. The created instance is of the specified {@code type}.
     *
     * @param type the type of the format
     * @see #TYPE_NUMBER
     * @see #TYPE_PERCENT
     * @see #TYPE_CURRENCY
     */
    public FixedNumberFormat( int type ) {
        super();
        // Only TYPE_NUMBER (0), TYPE_PERCENT (1) and TYPE_CURRENCY (2) are accepted.
        if( type < TYPE_NUMBER || type > TYPE_CURRENCY ) {
            throw new IllegalArgumentException( "The parameter 'type' is illegal." );
        }
        this.type = type;
    }

    /**
     * Returns the abbreviation which divied the value.
     * 
     * @return the abbreviation
     */
    public NumberAbbreviation getAbbreviation()
    {
        return abbreviation;
    }

    /**
     * Sets the abbreviation which divides the value.
     * 
     * @param abbreviation divides the value
     */
    public void setAbbreviation( NumberAbbreviation abbreviation )
    {
        // UNIT, not null, stands for "no division".
        if( abbreviation == null )
        {
            throw ChartUtils.nullParameterException( "abbreviation" );
        }
        this.abbreviation = abbreviation;
    }

    /**
     * Returns the number of decimal places used by this format.
     *
     * @return the number of decimal places
     */
    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    /**
     * Sets the number of decimal places to use.
     *
     * @param numberOfDecimalPlaces the number of decimal places to use
     */
    public void setDecimalPlaces( int numberOfDecimalPlaces ) {
        // Zero is allowed and produces a pattern without a decimal point.
        if( numberOfDecimalPlaces < 0 ) {
            throw new IllegalArgumentException( "The parameter 'numberOfDecimalPlaces' is less than zero." );
        }
        this.decimalPlaces = numberOfDecimalPlaces;
        decimalFormat = null;
    }

    /**
     * Returns {@code true} if a thousands separator is used by this number format,
     * otherwise {@code false} is returned.
     *
     * @return whether or not a thousands separator is used
     */
    public boolean isUseThousandsSeparator() {
        return useThousandsSeparator;
    }

    /**
     * Sets whether or not to use a thousands separator.
     *
     * @param useThousandsSeparator whether to use a thousands separator
     */
    public void setUseThousandsSeparator( boolean useThousandsSeparator ) {
        this.useThousandsSeparator = useThousandsSeparator;
        decimalFormat = null;
    }

    /**
     * Returns the type how the negative numbers are written. Read format as negative or
     * translate the number and use the minus char from the locale.
     * <ul>
     * <li>0: Minus for the negative numbers.</li>
     * <li>1: The minus sign is printed as suffix.</li>
     * <li>2: Use parentheses to format negative numbers.</li>
     * </ul>
     * If the value is 4 then the default value is formated based on the locale/country
     * settings.
     *
     * @return type How to write the negative numbers
     */
    public int getNegativeType() {
        return negativeType;
    }

    /**
     * Sets the type how the negative numbers are written. Read format as negative or
     * translate the number and use the minus char from the locale.
     * <ul>
     * <li>0: Minus for the negative numbers.</li>
     * <li>1: The minus sign is printed as suffix.</li>
     * <li>2: Use parentheses to format negative numbers.</li>
     * </ul>
     * If the value is 4 then the default value is formated based on the locale/country
     * settings.
     *
     * @param negativeType The type how to write the numbers.
     */
    public void setNegativeType( int negativeType ) {
        // Any value is stored. Values other than 0, 1 and 2 add no negative subpattern, so
        // DecimalFormat's default minus prefix is used. For currency, only NEGATIVE_LOCALE
        // restores the locale's own negative form.
        this.negativeType = negativeType;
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
        // setProperties clears the cached DecimalFormat.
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
     * @param formatTarget the string buffer for the returning number string
     * @param fieldPosition keeps track of the position of the field within the returned
     *            string. On input: an alignment field, if desired. On output: the
     *            offsets of the alignment field.
     * @return the formatted number string
     */
    @Override
    public StringBuffer format( double doubleValue, StringBuffer formatTarget, FieldPosition fieldPosition ) {
        return formatValue( doubleValue, formatTarget, fieldPosition );
    }

    /**
     * Formats a long value.
     *
     * @param longValue the long value to be formatted
     * @param formatTarget the string buffer for the returning number string
     * @param fieldPosition keeps track of the position of the field within the returned
     *            string. On input: an alignment field, if desired. On output: the
     *            offsets of the alignment field.
     * @return the formatted number string
     */
    @Override
    public StringBuffer format( long longValue, StringBuffer formatTarget, FieldPosition fieldPosition ) {
        // The long is widened to double, so values above 2^53 in magnitude may lose their last
        // digits.
        return formatValue( longValue, formatTarget, fieldPosition );
    }

    /**
     * This method is not implemented and will throw a RuntimeException if called.
     *
     * @param source String whose beginning should be parsed
     * @param parsePosition A java.text.ParsePosition object with index and error index
     *            information as described above
     * @return A Number parsed from the string.
     */
    @Override
    public Number parse( String source, ParsePosition parsePosition ) {
        throw new RuntimeException( "Method not implemented." );
    }

    /**
     * Formats the number as string.
     *
     * @param value the value
     * @param formatTarget the string buffer for the returning number string
     * @param fieldPosition keeps track of the position of the field within the returned
     *            string. On input: an alignment field, if desired. On output: the
     *            offsets of the alignment field.
     * @return the formatted number string
     */
    private StringBuffer formatValue( double value, StringBuffer formatTarget, FieldPosition fieldPosition ) {
        if( decimalFormat == null ) {
            {
                // With two decimal places and a thousands separator this is "#,##0.00".
                String decimalPatternPart = buildBasePattern( this );
                switch( type ) {
                case TYPE_NUMBER:
                    // With two decimal places, a thousands separator and NEGATIVE_PARENTHESES, the
                    // pattern is "#,##0.00;(#,##0.00)".
                    String pattern = applyNegativePattern( decimalPatternPart, this );
                    // The locale instance supplies the grouping and decimal characters.
                    // applyPattern changes the layout but keeps those symbols.
                    decimalFormat = (DecimalFormat)NumberFormat.getInstance( properties.getLocale() );
                    // Apply pattern
                    decimalFormat.applyPattern( pattern );
                    break;
                case TYPE_PERCENT:
                    // A '%' in a DecimalFormat pattern also multiplies by 100, so 0.125 with two
                    // decimal places prints as "12.50%".
                    decimalFormat = (DecimalFormat)NumberFormat.getPercentInstance( properties.getLocale() );
                    // format as normal number and add percent char on suffix
                    decimalPatternPart = decimalPatternPart + '%';
                    // append the pattern for negative values
                    pattern = applyNegativePattern( decimalPatternPart, this );
                    // Apply pattern
                    decimalFormat.applyPattern( pattern );
                    break;
                case TYPE_CURRENCY:
                    decimalFormat = (DecimalFormat)NumberFormat.getCurrencyInstance( properties.getLocale() );
                    // separate instance to read the locale's prefixes, suffixes and currency symbol
                    DecimalFormat tmp = (DecimalFormat)NumberFormat.getCurrencyInstance( properties.getLocale() );
                    if( getNegativeType() == NEGATIVE_LOCALE ) {
                        // The base pattern carries no currency sign, and applyPattern resets the
                        // prefixes and suffixes. The locale's affixes, which include the currency
                        // symbol and its negative form, must therefore be copied after
                        // applyPattern, not before.
                        decimalFormat.applyPattern( decimalPatternPart );
                        // restore the locale negative char and position
                        decimalFormat.setPositivePrefix( tmp.getPositivePrefix() );
                        decimalFormat.setPositiveSuffix( tmp.getPositiveSuffix() );
                        decimalFormat.setNegativePrefix( tmp.getNegativePrefix() );
                        decimalFormat.setNegativeSuffix( tmp.getNegativeSuffix() );
                    } else {
                        // The currency symbol goes where the locale's positive prefix shows it,
                        // otherwise after the number. With "$" and NEGATIVE_MINUS_PREFIX the
                        // pattern becomes "$#,##0.00;-$#,##0.00".
                        String sign = tmp.getDecimalFormatSymbols().getCurrencySymbol();
                        if( tmp.getPositivePrefix().indexOf( sign ) != -1 ) {
                            // prefixSign
                            decimalPatternPart = sign + decimalPatternPart;
                        } else {
                            // postfixSign
                            decimalPatternPart += sign;
                        }
                        // append the pattern for negative values
                        pattern = applyNegativePattern( decimalPatternPart, this );
                        // Apply pattern
                        decimalFormat.applyPattern( pattern );
                    }
                    break;
                }
            }
        }

        // The abbreviation only applies to TYPE_NUMBER. For example, 125087000 with MILLION and
        // two decimal places is divided to 125.087 and printed as "125.09M". This path appends the
        // text directly and does not pass the FieldPosition on.
        if( type == TYPE_NUMBER && !abbreviation.equals( NumberAbbreviation.UNIT ) )
        {
            formatTarget.append( abbreviation.abbreviate( value, decimalFormat ) );
            return formatTarget;
        }
        return decimalFormat.format( value, formatTarget, fieldPosition );
    }

    /**
     * Returns the "non-negative" pattern part. This part is gerated using the number of
     * decimal places and whether or not to use a thousands separator.
     *
     * @param format with the settings for decimal places, negative number and thousands
     *            separator.
     * @return The pattern for the non-negative numbers.
     */
    private static String buildBasePattern( FixedNumberFormat format ) {
        StringBuilder formatBuffer;
        // Without a separator the pattern starts with "###0". With three decimal places and a
        // separator the result is "#,##0.000".
        if( format.isUseThousandsSeparator() ) {
            formatBuffer = new StringBuilder( "#,##0" );
        } else {
            formatBuffer = new StringBuilder( "###0" );
        }
        int decimalPlaces = format.getDecimalPlaces();
        if( decimalPlaces > 0 ) {
            formatBuffer.append( '.' );
            for( int i = 0; i < decimalPlaces; i++ ) {
                formatBuffer.append( '0' );
            }
        }
        return formatBuffer.toString();
    }

    /**
     * Extend the short {@code basePattern} to a complete pattern which includes the the
     * negative types. The negative type options are the four options: minus prefix,
     * minus suffix, parentheses, locale prefix
     *
     * @param basePattern The precalculated pattern for positive and negative numbers.
     * @param format with the settings for decimal places, negative number and thousands
     *            separator.
     * @return the new pattern widh the negative sign prefix or suffix.
     */
    private static String applyNegativePattern( String basePattern, FixedNumberFormat format ) {
        StringBuilder formatBuffer = new StringBuilder();
        // A DecimalFormat negative subpattern only changes the prefix and suffix; digits and
        // decimals follow the positive part. NEGATIVE_MINUS_SUFFIX on "#,##0.00" gives
        // "#,##0.00;#,##0.00-". NEGATIVE_LOCALE and unknown values leave the base pattern
        // unchanged.
        switch( format.getNegativeType() ) {
        case NEGATIVE_MINUS_PREFIX:
            // minus prefix
            formatBuffer.append( ';' );
            formatBuffer.append( '-' );
            formatBuffer.append( basePattern );
            break;
        case NEGATIVE_MINUS_SUFFIX:
            // minus postfix
            formatBuffer.append( ';' );
            formatBuffer.append( basePattern );
            formatBuffer.append( '-' );
            break;
        case NEGATIVE_PARENTHESES:
            // Bracket
            formatBuffer.append( ';' );
            formatBuffer.append( '(' );
            formatBuffer.append( basePattern );
            formatBuffer.append( ')' );
            break;
        }
        // add the negative pattern to basePattern
        return basePattern + formatBuffer;
    }

    /**
     * Writes the settings after the type in xml format to the builder.
     * 
     * @param buffer the builder to write to
     * @param level the level for indenting the elements
     */
    @Override
    public void writeXml( StringBuilder buffer, int level ) {
        ChartXmlUtil.appendSimpleElement( buffer, level, "Format", "type", getName() );
        // Type is always written. The other settings are written only when they differ from the
        // defaults, so readXml on a fresh instance restores the omitted ones.
        ChartXmlUtil.appendValueElement( buffer, level + 1, "Type", String.valueOf( type ) );
        if( getDecimalPlaces() != DEFAULT_DECIMAL_PLACES ) {
            ChartXmlUtil.appendValueElement( buffer, level + 1, "NumberOfDecimalPlaces", String.valueOf( getDecimalPlaces() ) );
        }
        if( !isUseThousandsSeparator() ) {
            ChartXmlUtil.appendValueElement( buffer, level + 1, "UseThousandsSeparator", String.valueOf( isUseThousandsSeparator() ) );
        }
        if( getNegativeType() != NEGATIVE_LOCALE ) {
            ChartXmlUtil.appendValueElement( buffer, level + 1, "NegativeType", String.valueOf( getNegativeType() ) );
        }
        // The setter rejects null, so this branch is always taken; UNIT itself writes no element.
        if( getAbbreviation() != null ) {
            getAbbreviation().writeXml( buffer, level + 1 );
        }
        ChartXmlUtil.appendTag( buffer, level, "Format", null, true );
    }

    /**
     * Reads the settings from the xml element. The settings of this format are in the
     * attributes.
     * 
     * @param element xml sub element
     */
    @Override
    public void readXml( final Element element ) {
        NodeList children = element.getChildNodes();
        // Settings without an element keep their current value, and the last of repeated elements
        // wins.
        for( int i = 0; i < children.getLength(); i++ ) {
            if( children.item( i ) instanceof Element ) {
                Element childElement2 = (Element)children.item( i );
                // Both spellings are accepted; writeXml emits "Type". A non-numeric value throws
                // NumberFormatException.
                if( childElement2.getNodeName().equals( "type" ) || childElement2.getNodeName().equals( "Type" ) ) {
                    String value = childElement2.getAttribute( "value" );
                    if( value.length() > 0 ) {
                        type = Integer.parseInt( childElement2.getAttribute( "value" ) );
                    }
                } else if( childElement2.getNodeName().equals( "NumberOfDecimalPlaces" ) ) {
                    String value = childElement2.getAttribute( "value" );
                    if( value.length() > 0 ) {
                        setDecimalPlaces( Integer.parseInt( childElement2.getAttribute( "value" ) ) );
                    }
                } else if( childElement2.getNodeName().equals( "UseThousandSeperators" )
                           || childElement2.getNodeName().equals( "UseThousandsSeparator" ) ) {
                    String value = childElement2.getAttribute( "value" );
                    if( value.length() > 0 ) {
                        // Both spellings are accepted; writeXml uses "UseThousandsSeparator".
                        // Boolean.valueOf gives false for anything but "true" in any letter case.
                        setUseThousandsSeparator( Boolean.valueOf( value ) );
                    }
                } else if( childElement2.getNodeName().equals( "NegativeType" ) ) {
                    String value = childElement2.getAttribute( "value" );
                    if( value.length() > 0 ) {
                        setNegativeType( Integer.parseInt( childElement2.getAttribute( "value" ) ) );
                    }
                }
                else if( childElement2.getNodeName().equals( "Abbreviation" ) )
                {
                    NumberAbbreviation readted = NumberAbbreviation.fromXml( childElement2 );
                    if( readted != null )
                    {
                        setAbbreviation( readted );
                    }
                }
            }
        }

    }

    /**
     * Copy the format with all settings.
     * 
     * @return a copy of this format
     */
    public FixedNumberFormat duplicate() {
        // The constructor checks the type again. The abbreviation reference is shared, not copied.
        // The DecimalFormat is not copied and is rebuilt on first use.
        FixedNumberFormat format = new FixedNumberFormat( type );
        format.abbreviation = this.abbreviation;
        format.negativeType = this.negativeType;
        format.decimalPlaces = this.decimalPlaces;
        format.useThousandsSeparator = this.useThousandsSeparator;
        // The copy gets its own FormatProperties object, so changing one format's properties does
        // not affect the other.
        format.properties = (FormatProperties)properties.clone();
        return format;
    }

    /**
     * Return the name of this format for the protocol.
     * 
     * @return the name
     */
    protected String getName() {
        return "FixedNumberFormat";
    }

    /**
     * Returns the type of an instanceof {@link FixedNumberFormat}.
     *
     * @return the declared type
     */
    public int getType() {
        return type;
    }

    /**
     * {@inheritDoc}<br>
     * A FixedNumberFormat is never <code>null</code>.
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        return duplicate();
    }

    /**
     * {@inheritDoc}<br>
     * 
     * @see ReportFormat#copy()
     */
    @Override
    public ReportFormat copy() {
        return duplicate();
    }
}
