/*
 * Holds every number, date, time, date-time and boolean formatting setting of a report element,
 * each as a plain value plus an optional property formula, and turns values into display text with
 * them. Defaults come from static maps keyed by property id, and ensureLoaded copies the maps that
 * match the section's value type into the fields once. Settings arrive from report XML through
 * beginElement and the read...Attribute methods, or by property id through the read...Property and
 * set...PropertyFormula methods, and writeFormatProperties writes back only the groups and values
 * that differ from those defaults. formatValue picks a path by the runtime class of the value and
 * builds java.text formats through FormatFactory, caching them while no property formula is
 * attached and rebuilding them per call otherwise.
 */
package com.inet.report;

import com.inet.report.biff.FormatFactory;
import com.inet.report.cache3.AttributeMap;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;
import com.inet.report.font2.NumberFormatRules;
import com.inet.report.render.session.RenderSession;
import com.inet.report.graphics.CellFormat;
import com.inet.report.graphics.CellStyle;
import com.inet.report.render.session.RenderSessionContext;
import com.inet.report.rows.DateValueFormatter;

import java.io.PrintWriter;
import java.sql.Time;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 *  Holds the number, date, time, date-time and boolean format properties of an element.
 */
public abstract class FormatProperties extends BaseFontElement implements FormatPropertyAccess
{
    /**
     * Number format built by getNumberFormat on its default path. Most number setters set it to
     * null so the next call rebuilds it from the current values, and the custom path never stores
     * into it, so it only ever holds a format that depends on no formula.
     */
    private Format cachedFormat;

    // cached DateFormatter
    private DateFormat dateFormat;

    /**
     * Time format kept by getTimeFormat. On the default path the first format built is returned
     * for every later value; on the custom path it is overwritten on each call and never read
     * back.
     */
    private DateFormat timeFormat;

    /**
     * Formatter for the date part in formatDateValue. It is created on the first call from that
     * call's engine time zone, locale and numeral language, and later calls reuse it.
     */
    private DateValueFormatter dateValueFormatter;

    /**
     * Second formatter of the same class, used by formatDateValue only for time parts. It is
     * created after the date-only case has returned, so an element that only ever prints dates
     * never builds it.
     */
    private DateValueFormatter numberValueFormatter;

    // default values, keyed by property id
    private static final AttributeMap numberDefaults = new AttributeMap();

    /**
     * Date defaults by property id, filled only in the static block and read by loadDateDefaults,
     * applySystemDefaults and writeDateProperties. Being static, the map is shared by every
     * element.
     */
    private static final AttributeMap dateDefaults;

    /**
     * Time defaults by property id, read by loadTimeDefaults, applySystemDefaults and
     * writeTimeProperties; the shown code writes to it only in the static block.
     */
    private static final AttributeMap timeDefaults;

    /**
     * Date-time defaults, read only by writeDateTimeProperties; no load method copies them into
     * the fields, so the fields rely on their own initializers.
     */
    private static final AttributeMap dateTimeDefaults;

    /** The boolean output type has the default 0, the value of a missing entry. */
    private static final AttributeMap booleanDefaults = new AttributeMap();

    /**
     * Fills the default maps once, when the class is initialized. Separator and currency defaults
     * come from a DecimalFormat made with the JVM default locale, and the AM and PM defaults from
     * a SimpleDateFormat's symbols, so they follow the JVM locale at class load time, not the
     * engine's locale.
     */
    static
    {
        // Symbols of the default-locale DecimalFormat; under a German default locale, for example,
        // the decimal separator default becomes a comma and the grouping separator a period.
        final DecimalFormatSymbols syms = new DecimalFormat().getDecimalFormatSymbols();
        // Key 1029 is read into decimalSeparatorsSymbol by loadNumberDefaults; the char is wrapped
        // as a one-character String because the field and the XML value are strings.
        numberDefaults.put( 1029, new Character( syms.getDecimalSeparator() ).toString() );
        // Key 1023 feeds nDecimalPlaces, except for sections of type 10, where loadNumberDefaults
        // uses 0 instead of this 2.
        numberDefaults.put( 1023, 2 );
        // Key 1028 feeds thousandSeparatorsSymbol, again the default locale's grouping character
        // as a String.
        numberDefaults.put( 1028, new Character( syms.getGroupingSeparator() ).toString() );
        // Key 1024 feeds roundingType in its internal form, the XML value minus 11, so this -2
        // corresponds to an XML value of 9.
        numberDefaults.put( 1024, -2 );
        // Key 2024 feeds roundingMode; the 6 equals the field initializer of roundingMode, so
        // writeNumberProperties skips an untouched mode even before ensureLoaded has run.
        numberDefaults.put( 2024, 6 );
        // Keys 1021 and 1022 feed useThousandSeparators and useLeadingZero, both on by default.
        numberDefaults.put( 1021, Boolean.TRUE );
        numberDefaults.put( 1022, Boolean.TRUE );
        // Key 1020 feeds negativeType.
        numberDefaults.put( 1020, 1 );
        // Key 1031 feeds allowFieldClipping, on by default.
        numberDefaults.put( 1031, Boolean.TRUE );
        // Key 1030 feeds currencySymbol with the default locale's symbol, for example the dollar
        // sign under a US default locale.
        numberDefaults.put( 1030, syms.getCurrencySymbol() );
        // Key 1303 is the currency separator; the single space equals the initializer of
        // currencySeparator, and writeNumberProperties compares the field against this entry.
        numberDefaults.put( 1303, " " );
        // Key 1001040 feeds systemDefaultNumberType for every value type except 7, and
        // applySystemDefaults( true ) restores it.
        numberDefaults.put( 1001040, 4 );

        // As loadDateDefaults reads them, keys 1041, 1040, 1038, 1037 and 1036 feed the calendar,
        // era, day-of-week, day and month types, and 1042 to 1046 the separators.
        dateDefaults = new AttributeMap();
        dateDefaults.put( 1041, 1 );
        dateDefaults.put( 1040, 2 );
        dateDefaults.put( 1038, 2 );
        dateDefaults.put( 1037, 1 );
        dateDefaults.put( 1036, 1 );
        dateDefaults.put( 1042, "" );
        // The first and second separators default to a hyphen, while the zero, third and
        // day-of-week separators default to the empty string.
        dateDefaults.put( 1043, "-" );
        dateDefaults.put( 1044, "-" );
        dateDefaults.put( 1045, "" );
        dateDefaults.put( 1046, "" );
        // Key 1039 feeds dateWindowsDefaultType; applySystemDefaults( true ) restores this 1,
        // while false sets 2.
        dateDefaults.put( 1039, 1 );

        timeDefaults = new AttributeMap();
        // Symbols of a SimpleDateFormat made with the default locale; getAmPmStrings holds the AM
        // text at index 0 and the PM text at index 1.
        final DateFormatSymbols dfs = ( new SimpleDateFormat() ).getDateFormatSymbols();
        // Keys 1054 and 1055 feed the hour-minute and minute-second separators, both a colon.
        timeDefaults.put( 1054, ":" );
        timeDefaults.put( 1055, ":" );
        timeDefaults.put( 1050, 1 );
        // Both marker defaults carry a leading space as part of the string itself.
        timeDefaults.put( 1056, " " + dfs.getAmPmStrings()[0] );
        timeDefaults.put( 1057, " " + dfs.getAmPmStrings()[1] );
        // Key 1001039 feeds systemDefaultTimeType and is what applySystemDefaults( true )
        // restores.
        timeDefaults.put( 1001039, 3 );

        dateTimeDefaults = new AttributeMap();
        // Only the date-time separator has a default, two spaces, equal to the initializer of
        // dateTimeSeparator so an untouched separator is not written.
        dateTimeDefaults.put( 1059, "  " );

    }

    /**
     * Creates the format properties.
     *
     * @param runtimeIndex the runtime index.
     * @param engine the report engine.
     * @param parent the parent container.
     */
    FormatProperties( int runtimeIndex, ReportEngine2 engine, ReportContainer parent )
    {
        // Only the superclass is set up here; the format defaults are copied later by
        // ensureLoaded, once the section is known.
        super( runtimeIndex, engine, parent );
    }

    /**
     * Loads the default values once.
     */
    final void ensureLoaded()
    {
        // The inherited modified flag serves as the loaded marker: once it is true, later calls
        // return at once, so the defaults never overwrite values read or set afterwards. The
        // section should be assigned before the first call, because loadDefaultsForType and
        // loadNumberDefaults read its type and value type.
        if( modified )
        {
            return;
        }
        loadDefaultsForType();
        // Set only after the defaults are copied, so the next call returns early.
        modified = true;
    }

    /**
     * Only properties that differ from the default values are written to the reports XML structure, so the defaults
     * matching the value type of the section are loaded here.
     */
    private final void loadDefaultsForType()
    {
        // 0xff, that is 255, matches no case label below, so an element without a section takes
        // the default branch and loads all three groups.
        int type = 0xff;
        if( section != null )
        {
            type = section.valueType;
        }
        // Value types 6 and 7 load number defaults, 9 date defaults, 10 time defaults and 15 date
        // and time defaults; any other type, including the 0xff fallback, loads number, date and
        // time defaults. No branch loads dateTimeDefaults.
        switch( type )
        {
            case 6:
            case 7:
                loadNumberDefaults();
                break;
            case 9:
                loadDateDefaults();
                break;
            case 10:
                loadTimeDefaults();
                break;
            case 15:
                loadDateDefaults();
                loadTimeDefaults();
                break;
            default:
                loadNumberDefaults();
                loadDateDefaults();
                loadTimeDefaults();
                break;
        }
    }

    /**
     * Copies the number defaults into the fields; the separator and currency strings are the
     * JVM-locale values captured when the class was initialized.
     */
    private final void loadNumberDefaults()
    {
        decimalSeparatorsSymbol = numberDefaults.getString( 1029 );
        thousandSeparatorsSymbol = numberDefaults.getString( 1028 );
        // special fields (page and record numbers) count without decimals, as setField sets them
        nDecimalPlaces = section != null && section.type == 10 ? 0 : numberDefaults.getInt( 1023 );
        roundingType = numberDefaults.getInt( 1024 );
        useThousandSeparators = numberDefaults.getBoolean( 1021 );
        useLeadingZero = numberDefaults.getBoolean( 1022 );
        negativeType = numberDefaults.getInt( 1020 );
        allowFieldClipping = numberDefaults.getBoolean( 1031 );
        currencySymbol = numberDefaults.getString( 1030 );
        // Value type 7 differs from 6 only here. For example, a section with value type 7 and type
        // other than 10 ends with currencySymbolType 1, systemDefaultNumberType 6 and
        // nDecimalPlaces 2, while value type 6 gets systemDefaultNumberType 4 and leaves
        // currencySymbolType unchanged.
        if( section != null && section.valueType == 7 )
        {
            // Assigned directly rather than through setSystemDefaultNumberType, which would set
            // currencySymbolType to 2 for type 6 and replace this 1.
            currencySymbolType = 1;
            systemDefaultNumberType = 6;
        }
        else
        {
            systemDefaultNumberType = numberDefaults.getInt( 1001040 );
        }
    }

    /**
     * Copies the date defaults; dateOrder, yearType, dayOfWeekPosition and dayOfWeekEnclosure have
     * no entry in dateDefaults, so they keep their current values.
     */
    private final void loadDateDefaults()
    {
        dateCalendarType = dateDefaults.getInt( 1041 );
        dateEraType = dateDefaults.getInt( 1040 );
        dayOfWeekType = dateDefaults.getInt( 1038 );
        dayType = dateDefaults.getInt( 1037 );
        monthType = dateDefaults.getInt( 1036 );
        dateZeroSeparator = dateDefaults.getString( 1042 );
        dateFirstSeparator = dateDefaults.getString( 1043 );
        dateSecondSeparator = dateDefaults.getString( 1044 );
        dateThirdSeparator = dateDefaults.getString( 1045 );
        dayOfWeekSeparator = dateDefaults.getString( 1046 );
        dateWindowsDefaultType = dateDefaults.getInt( 1039 );
    }

    /**
     * Copies the time defaults; timeBase, hourType, minuteType and secondType have no entry in
     * timeDefaults and are left as they are.
     */
    private final void loadTimeDefaults()
    {
        hourMinuteSeparator = timeDefaults.getString( 1054 );
        minuteSecondSeparator = timeDefaults.getString( 1055 );
        amPmOrder = timeDefaults.getInt( 1050 );
        amString = timeDefaults.getString( 1056 );
        pmString = timeDefaults.getString( 1057 );
        systemDefaultTimeType = timeDefaults.getInt( 1001039 );
    }

    /**
     * @return {@link FormatProperties#amString}
     */
    @Override
    public final String getAmString()
    {
        // Returns the stored value only; formula results are applied during formatting through
        // FormulaValueHelper and never written back into this field.
        return amString;
    }

    /**
     * @param amString {@link FormatProperties#amString}
     */
    @Override
    public final void setAmString( String amString )
    {
        // Whatever is set here is saved, because writeTimeProperties appends amString without
        // comparing it to the default.
        this.amString = amString;
    }

    /**
     * @return {@link FormatProperties#amStringFormula}
     */
    @Override
    public final PropertyFormula getAmStringFormula()
    {
        // The formula is paired by FormulaProperties.withString with the current string, so
        // callers get the formula together with the value it would fall back to.
        return FormulaProperties.withString( amStringFormula, getAmString() );
    }

    /**
     * @param rs {@link FormatProperties#amStringFormula}
     */
    @Override
    public final void setAmStringFormula( PropertyFormula rs )
    {
        // The old formula is detached before the new one is attached under id 1056, the same id
        // loadTimeDefaults and readTimeProperty use for amString.
        PropertyFormula.clearField( amStringFormula );
        amStringFormula = attachFormula( rs, 1056, "am string" );
    }

    /**
     * @return {@link FormatProperties#pmString}
     */
    @Override
    public final String getPmString()
    {
        // Returns the stored PM text; getTimeFormat and formatWithFormatter pass it on only where
        // no formula overrides it.
        return pmString;
    }

    /**
     * @param pmString {@link FormatProperties#pmString}
     */
    @Override
    public final void setPmString( String pmString )
    {
        // Like the AM string, this value is written by writeTimeProperties without a default
        // check.
        this.pmString = pmString;
    }

    /**
     * @return {@link FormatProperties#pmStringFormula}
     */
    @Override
    public final PropertyFormula getPmStringFormula()
    {
        // Pairs the formula with the current PM string through FormulaProperties.withString.
        return FormulaProperties.withString( pmStringFormula, getPmString() );
    }

    /**
     * @param rs {@link FormatProperties#pmStringFormula}
     */
    @Override
    public final void setPmStringFormula( PropertyFormula rs )
    {
        // Detaches the previous formula and attaches the new one under id 1057, which
        // setTimePropertyFormula and setFormulaByProperty also route here.
        PropertyFormula.clearField( pmStringFormula );
        pmStringFormula = attachFormula( rs, 1057, "pm string" );
    }

    /**
     * @param i {@link FormatProperties#timeBase}
     */
    @Override
    public final void setTimeBase( int i )
    {
        // No range check; any int is stored and later passed to FormatFactory.createTimeFormat or
        // to the CellFormat built in formatWithFormatter.
        timeBase = i;
    }

    /**
     * @return {@link FormatProperties#timeBase}
     */
    @Override
    public final int getTimeBase()
    {
        // timeBase has no default map entry, so it stays at the int default 0 unless set or read
        // from XML.
        return timeBase;
    }

    /**
     *
     * @param rs {@link FormatProperties#timeBaseFormula}
     */
    @Override
    public final void setTimeBaseFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( timeBaseFormula );
        // Id 1049 ties this formula to timeBase; the time format state is not reset here, so
        // getTimeFormat keeps the state it decided on its first call.
        timeBaseFormula = attachFormula( rs, 1049, "time base" );
    }

    /**
     * @return {@link FormatProperties#timeBaseFormula}
     */
    @Override
    public final PropertyFormula getTimeBaseFormula()
    {
        // The int value is widened to long for FormulaProperties.withLong.
        return FormulaProperties.withLong( timeBaseFormula, getTimeBase() );
    }

    /**
     * @return {@link FormatProperties#amPmOrder}
     */
    @Override
    public final int getAmPmOrder()
    {
        // Default 1 comes from timeDefaults key 1050 through loadTimeDefaults.
        return amPmOrder;
    }

    /**
     * @param amPmOrder {@link FormatProperties#amPmOrder}
     */
    @Override
    public final void setAmPmOrder( int amPmOrder )
    {
        // Stored without validation; the number reaches the time formatters as is.
        this.amPmOrder = amPmOrder;
    }

    /**
     * @return {@link FormatProperties#amPmOrderFormula}
     */
    @Override
    public final PropertyFormula getAmPmOrderFormula()
    {
        // Pairs the AM/PM order formula with the current order through FormulaProperties.withLong.
        return FormulaProperties.withLong( amPmOrderFormula, getAmPmOrder() );
    }

    /**
     * @param formula {@link FormatProperties#amPmOrderFormula}
     */
    @Override
    public final void setAmPmOrderFormula( PropertyFormula formula )
    {
        PropertyFormula.clearField( amPmOrderFormula );
        // Attaches under id 1050, matching the time default key and readTimeProperty.
        amPmOrderFormula = attachFormula( formula, 1050, "am pm order" );
    }

    /**
     * @param i {@link FormatProperties#hourType}
     */
    @Override
    public final void setHourType( int i )
    {
        // No default map entry exists for the hour type, so it keeps 0 until set or read.
        hourType = i;
    }

    /**
     * @return {@link FormatProperties#hourType}
     */
    @Override
    public final int getHourType()
    {
        // Returns the stored hour type; the formula, when present, is applied only while
        // formatting.
        return hourType;
    }

    /**
     * @param rs {@link FormatProperties#hourTypeFormula}
     */
    @Override
    public final void setHourTypeFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( hourTypeFormula );
        // Attaches under id 1051 after detaching the previous hour type formula.
        hourTypeFormula = attachFormula( rs, 1051, "hour type" );
    }

    /**
     * @return {@link FormatProperties#hourTypeFormula}
     */
    @Override
    public final PropertyFormula getHourTypeFormula()
    {
        // Combines the hour type formula with the current value via FormulaProperties.withLong.
        return FormulaProperties.withLong( hourTypeFormula, getHourType() );
    }

    /**
     * @param i {@link FormatProperties#minuteType}
     */
    @Override
    public final void setMinuteType( int i )
    {
        // Stored without validation and, like the hour type, without a default entry.
        minuteType = i;
    }

    /**
     * @return {@link FormatProperties#minuteType}
     */
    @Override
    public final int getMinuteType()
    {
        // Returns the plain minute type; FormulaValueHelper applies any formula at format time.
        return minuteType;
    }

    /**
     * @param rs {@link FormatProperties#minuteTypeFormula}
     */
    @Override
    public final void setMinuteTypeFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( minuteTypeFormula );
        // Attaches under id 1052, the id setTimePropertyFormula and setFormulaByProperty map to
        // this property.
        minuteTypeFormula = attachFormula( rs, 1052, "minute type" );
    }

    /**
     * @return {@link FormatProperties#minuteTypeFormula}
     */
    @Override
    public final PropertyFormula getMinuteTypeFormula()
    {
        // Combines the minute type formula with the current value.
        return FormulaProperties.withLong( minuteTypeFormula, getMinuteType() );
    }

    /**
     * @param i {@link FormatProperties#secondType}
     */
    @Override
    public final void setSecondType( int i )
    {
        // Stored as given; the second type has no default entry either.
        secondType = i;
    }

    /**
     * @return {@link FormatProperties#secondType}
     */
    @Override
    public final int getSecondType()
    {
        // Returns the plain second type.
        return secondType;
    }

    /**
     * @param secondTypeFormula {@link FormatProperties#secondTypeFormula}
     */
    @Override
    public final void setSecondTypeFormula( PropertyFormula secondTypeFormula )
    {
        PropertyFormula.clearField( this.secondTypeFormula );
        // Detaches the field's formula, not the parameter of the same name, then attaches the new
        // one under id 1053.
        this.secondTypeFormula = attachFormula( secondTypeFormula, 1053, "second type" );
    }

    /**
     * @return {@link FormatProperties#secondTypeFormula}
     */
    @Override
    public final PropertyFormula getSecondTypeFormula()
    {
        // Combines the second type formula with the current value.
        return FormulaProperties.withLong( secondTypeFormula, getSecondType() );
    }

    /**
     * @return {@link FormatProperties#hourMinuteSeparator}
     */
    @Override
    public final String getHourMinuteSeparator()
    {
        // Default is a colon from timeDefaults key 1054.
        return hourMinuteSeparator;
    }

    /**
     * @param hourMinuteSeparator {@link FormatProperties#hourMinuteSeparator}
     */
    @Override
    public final void setHourMinuteSeparator( String hourMinuteSeparator )
    {
        // writeTimeProperties writes this only when it differs from the colon default.
        this.hourMinuteSeparator = hourMinuteSeparator;
    }

    /**
     * @param hourMinuteSeparatorFormula {@link FormatProperties#hourMinuteSeparatorFormula}
     */
    @Override
    public final void setHourMinuteSeparatorFormula( PropertyFormula hourMinuteSeparatorFormula )
    {
        PropertyFormula.clearField( this.hourMinuteSeparatorFormula );
        // Attaches under id 1054 after the old formula has been detached through the field, which
        // this. distinguishes from the parameter.
        this.hourMinuteSeparatorFormula = attachFormula( hourMinuteSeparatorFormula, 1054,
                                                         "hour minute separator" );
    }

    /**
     * @return {@link FormatProperties#hourMinuteSeparatorFormula}
     */
    @Override
    public final PropertyFormula getHourMinuteSeparatorFormula()
    {
        // Pairs the formula with the current separator through FormulaProperties.withString.
        return FormulaProperties.withString( hourMinuteSeparatorFormula, getHourMinuteSeparator() );
    }

    /**
     * @param minuteSecondSeparator {@link FormatProperties#minuteSecondSeparator}
     */
    @Override
    public final void setMinuteSecondSeparator( String minuteSecondSeparator )
    {
        // Default is a colon from timeDefaults key 1055; only other values are written.
        this.minuteSecondSeparator = minuteSecondSeparator;
    }

    /**
     * @return {@link FormatProperties#minuteSecondSeparator}
     */
    @Override
    public final String getMinuteSecondSeparator()
    {
        // Returns the stored separator; formulas are resolved during formatting.
        return minuteSecondSeparator;
    }

    /**
     * @param minuteSecondSeparatorFormula {@link FormatProperties#minuteSecondSeparatorFormula}
     */
    @Override
    public final void setMinuteSecondSeparatorFormula( PropertyFormula minuteSecondSeparatorFormula )
    {
        PropertyFormula.clearField( this.minuteSecondSeparatorFormula );
        // Attaches under id 1055.
        this.minuteSecondSeparatorFormula = attachFormula( minuteSecondSeparatorFormula,
                                                           1055, "minute second separator" );
    }

    /**
     * @return {@link FormatProperties#minuteSecondSeparatorFormula}
     */
    @Override
    public final PropertyFormula getMinuteSecondSeparatorFormula()
    {
        // Pairs the formula with the current separator string.
        return FormulaProperties.withString( minuteSecondSeparatorFormula, getMinuteSecondSeparator() );
    }

    /**
     * @return {@link FormatProperties#dateWindowsDefaultType}
     */
    @Override
    public final int getDateWindowsDefaultType()
    {
        // Default 1 from dateDefaults key 1039; applySystemDefaults sets it to 1 or 2.
        return dateWindowsDefaultType;
    }

    /**
     * Sets the date style selector: formatWithFormatter builds a CellStyle from the individual
     * date settings only when the resolved value is 2 and otherwise hands the value to the
     * formatter as a predefined type; getDateFormat passes it to FormatFactory.createDateFormat.
     */
    @Override
    public final void setDateWindowsDefaultType( int i )
    {
        dateWindowsDefaultType = i;
    }

    /**
     * @return {@link FormatProperties#dateWindowsDefaultTypeFormula}
     */
    @Override
    public final PropertyFormula getDateWindowsDefaultTypeFormula()
    {
        // Pairs the selector formula with the current selector via FormulaProperties.withLong.
        return FormulaProperties.withLong( dateWindowsDefaultTypeFormula, getDateWindowsDefaultType() );
    }

    /**
     * @param rs {@link FormatProperties#dateWindowsDefaultTypeFormula}
     */
    @Override
    public final void setDateWindowsDefaultTypeFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( dateWindowsDefaultTypeFormula );
        // Attaches under id 1039, the same key as the date default and readDateProperty.
        dateWindowsDefaultTypeFormula = attachFormula( rs, 1039,
                                                       "date windows default type" );
    }

    /**
     *
     * @return {@link FormatProperties#dateWindowsDefaultTypeFormula}
     * @deprecated use getDateWindowsDefaultTypeFormula().
     */
    @Deprecated
    public final PropertyFormula getDateWindowsDefaultTypeRef()
    {
        // Returns the raw field, unlike getDateWindowsDefaultTypeFormula, which goes through
        // FormulaProperties.withLong.
        return dateWindowsDefaultTypeFormula;
    }

    /**
     *
     * @param rs {@link FormatProperties#dateWindowsDefaultTypeFormula}
     * @deprecated use setDateWindowsDefaultTypeFormula().
     */
    @Deprecated
    public final void setDateWindowsDefaultTypeRef( PropertyFormula rs )
    {
        PropertyFormula.clearField( dateWindowsDefaultTypeFormula );
        // Same body as setDateWindowsDefaultTypeFormula; both attach under id 1039.
        dateWindowsDefaultTypeFormula = attachFormula( rs, 1039,
                                                       "date windows default type" );
    }

    /**
     * @return {@link FormatProperties#systemDefaultTimeType}
     */
    @Override
    public int getSystemDefaultTimeType()
    {
        // Time style selector; formatWithFormatter builds an explicit CellFormat only when the
        // resolved value is 2.
        return systemDefaultTimeType;
    }

    /**
     * @param systemDefaultTimeType {@link FormatProperties#systemDefaultTimeType}
     */
    @Override
    public void setSystemDefaultTimeType( int systemDefaultTimeType )
    {
        // Plain assignment; unlike setSystemDefaultNumberType it touches no other field and no
        // cache.
        this.systemDefaultTimeType = systemDefaultTimeType;
    }

    /**
     * @return {@link FormatProperties#systemDefaultTimeTypeFormula}
     */
    @Override
    public PropertyFormula getSystemDefaultTimeTypeFormula()
    {
        // Pairs the time selector formula with the current selector.
        return FormulaProperties.withLong( systemDefaultTimeTypeFormula, getSystemDefaultTimeType() );
    }

    /**
     * @param rs {@link FormatProperties#systemDefaultTimeTypeFormula}
     */
    @Override
    public void setSystemDefaultTimeTypeFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( systemDefaultTimeTypeFormula );
        // Attaches under id 1001039; getTimeFormat and formatWithFormatter read this formula
        // through the field or getter respectively.
        systemDefaultTimeTypeFormula = attachFormula( rs, 1001039, "system default time type" );
    }

    /**
     * @return systemDefaultNumberType {@link FormatProperties#systemDefaultNumberType}
     */
    @Override
    public int getSystemDefaultNumberType()
    {
        // Number style selector read by getNumberFormat and by the currency checks in the number
        // readers.
        return systemDefaultNumberType;
    }

    /**
     * @param systemDefaultNumberType {@link FormatProperties#systemDefaultNumberType}
     */
    @Override
    public void setSystemDefaultNumberType( int systemDefaultNumberType )
    {
        // Keeps currencySymbolType consistent with the number type: 6 sets it to 2, 2 leaves it as
        // it is, and any other type sets it to 0. For example, setSystemDefaultNumberType( 6 )
        // after setCurrencySymbolType( 1 ) leaves currencySymbolType at 2, while
        // setSystemDefaultNumberType( 4 ) leaves it at 0.
        if( systemDefaultNumberType == 6
            || systemDefaultNumberType == 2 )
        {
            if( systemDefaultNumberType == 6 )
            {
                currencySymbolType = 2;
            }
        }
        else
        {
            currencySymbolType = 0;
        }
        this.systemDefaultNumberType = systemDefaultNumberType;
        // Only the cached format is dropped; formatState stays, because a plain value change
        // neither adds nor removes a formula.
        cachedFormat = null;
    }

    /**
     * @return {@link FormatProperties#systemDefaultNumberTypeFormula}
     */
    @Override
    public PropertyFormula getSystemDefaultNumberTypeFormula()
    {
        // Pairs the number selector formula with the current selector.
        return FormulaProperties.withLong( systemDefaultNumberTypeFormula, getSystemDefaultNumberType() );
    }

    /**
     * @param rs {@link FormatProperties#systemDefaultNumberTypeFormula}
     */
    @Override
    public void setSystemDefaultNumberTypeFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( systemDefaultNumberTypeFormula );
        // Attaches under id 1001040, the same key numberDefaults and readNumberProperty use.
        systemDefaultNumberTypeFormula = attachFormula( rs, 1001040,
                                                        "system default number type" );
        cachedFormat = null;
        // Formula setters also reset formatState, because adding or removing a formula decides
        // whether getNumberFormat may use the cached default path; the next call decides again.
        formatState = STATE_UNKNOWN;
    }

    /**
     * @return {@link FormatProperties#dateCalendarType}
     */
    @Override
    public final int getDateCalendarType()
    {
        // Default 1 from dateDefaults key 1041.
        return dateCalendarType;
    }

    /**
     * @param dateCalendarType {@link FormatProperties#dateCalendarType}
     */
    @Override
    public final void setDateCalendarType( int dateCalendarType )
    {
        // Stored as given and passed on to the date format or CellStyle.
        this.dateCalendarType = dateCalendarType;
    }

    /**
     * @return {@link FormatProperties#dateCalendarTypeFormula}
     */
    @Override
    public final PropertyFormula getDateCalendarTypeFormula()
    {
        // Pairs the calendar type formula with the current value.
        return FormulaProperties.withLong( dateCalendarTypeFormula, getDateCalendarType() );
    }

    /**
     * @param rs {@link FormatProperties#dateCalendarTypeFormula}
     */
    @Override
    public final void setDateCalendarTypeFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( dateCalendarTypeFormula );
        // Attaches under id 1041.
        dateCalendarTypeFormula = attachFormula( rs, 1041, "date calendar type" );
    }

    /**
     * @return {@link FormatProperties#dateEraType}
     */
    @Override
    public final int getDateEraType()
    {
        // Default 2 from dateDefaults key 1040.
        return dateEraType;
    }

    /**
     * @param dateEraType {@link FormatProperties#dateEraType}
     */
    @Override
    public final void setDateEraType( int dateEraType )
    {
        // Stored without validation.
        this.dateEraType = dateEraType;
    }

    /**
     * @return {@link FormatProperties#dateEraTypeFormula}
     */
    @Override
    public final PropertyFormula getDateEraTypeFormula()
    {
        // Pairs the era type formula with the current value.
        return FormulaProperties.withLong( dateEraTypeFormula, getDateEraType() );
    }

    /**
     * @param rs {@link FormatProperties#dateEraTypeFormula}
     */
    @Override
    public final void setDateEraTypeFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( dateEraTypeFormula );
        // Attaches under id 1040.
        dateEraTypeFormula = attachFormula( rs, 1040, "date era type" );
    }

    /**
     * @return {@link FormatProperties#dayType}
     */
    @Override
    public final int getDayType()
    {
        // Default 1 from dateDefaults key 1037.
        return dayType;
    }

    /**
     * @param dayType {@link FormatProperties#dayType}
     */
    @Override
    public final void setDayType( int dayType )
    {
        // Stored as given; used in both getDateFormat and the CellStyle path.
        this.dayType = dayType;
    }

    /**
     * @return {@link FormatProperties#dayTypeFormula}
     */
    @Override
    public final PropertyFormula getDayTypeFormula()
    {
        // Pairs the day type formula with the current value.
        return FormulaProperties.withLong( dayTypeFormula, getDayType() );
    }

    /**
     * @param rs {@link FormatProperties#dayTypeFormula}
     */
    @Override
    public final void setDayTypeFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( dayTypeFormula );
        // Attaches under id 1037.
        dayTypeFormula = attachFormula( rs, 1037, "day type" );
    }

    /**
     * @param i {@link FormatProperties#monthType}
     */
    @Override
    public final void setMonthType( int i )
    {
        // Month type; default 1 from dateDefaults key 1036.
        monthType = i;
    }

    /**
     * @return {@link FormatProperties#monthType}
     */
    @Override
    public final int getMonthType()
    {
        // Returns the stored month type.
        return monthType;
    }

    /**
     * @param rs {@link FormatProperties#monthTypeFormula}
     */
    @Override
    public final void setMonthTypeFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( monthTypeFormula );
        // Attaches under id 1036 after detaching the old month type formula.
        monthTypeFormula = attachFormula( rs, 1036, "month type" );
    }

    /**
     * @return {@link FormatProperties#monthTypeFormula}
     */
    @Override
    public final PropertyFormula getMonthTypeFormula()
    {
        // Pairs the month type formula with the current value.
        return FormulaProperties.withLong( monthTypeFormula, getMonthType() );
    }

    /**
     * @param i {@link FormatProperties#yearType}
     */
    @Override
    public final void setYearType( int i )
    {
        // Year type has no default map entry, so it stays 0 unless set or read from XML.
        yearType = i;
    }

    /**
     * @return {@link FormatProperties#yearType}
     */
    @Override
    public final int getYearType()
    {
        // Returns the stored year type.
        return yearType;
    }

    /**
     * @param rs {@link FormatProperties#yearTypeFormula}
     */
    @Override
    public final void setYearTypeFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( yearTypeFormula );
        // Attaches under id 1035.
        yearTypeFormula = attachFormula( rs, 1035, "year type" );
    }

    /**
     * @return {@link FormatProperties#yearTypeFormula}
     */
    @Override
    public final PropertyFormula getYearTypeFormula()
    {
        // Pairs the year type formula with the current value.
        return FormulaProperties.withLong( yearTypeFormula, getYearType() );
    }

    /**
     * @return {@link FormatProperties#dayOfWeekPosition}
     */
    @Override
    public final int getDayOfWeekPosition()
    {
        // No default entry; 0 until set or read.
        return dayOfWeekPosition;
    }

    /**
     * @param dayOfWeekPosition {@link FormatProperties#dayOfWeekPosition}
     */
    @Override
    public final void setDayOfWeekPosition( int dayOfWeekPosition )
    {
        // Stored as given; passed on as the day-of-week position argument.
        this.dayOfWeekPosition = dayOfWeekPosition;
    }

    /**
     * @return {@link FormatProperties#dayOfWeekPositionFormula}
     */
    @Override
    public final PropertyFormula getDayOfWeekPositionFormula()
    {
        // Pairs the position formula with the current value.
        return FormulaProperties.withLong( dayOfWeekPositionFormula, getDayOfWeekPosition() );
    }

    /**
     * @param rs {@link FormatProperties#dayOfWeekPositionFormula}
     */
    @Override
    public final void setDayOfWeekPositionFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( dayOfWeekPositionFormula );
        // Attaches under id 1047.
        dayOfWeekPositionFormula = attachFormula( rs, 1047, "day of week position" );
    }

    /**
     * @return {@link FormatProperties#dayOfWeekEnclosure}
     */
    @Override
    public final int getDayOfWeekEnclosure()
    {
        // No default entry; 0 until set or read.
        return dayOfWeekEnclosure;
    }

    /**
     * @param dayOfWeekEnclosure {@link FormatProperties#dayOfWeekEnclosure}
     */
    @Override
    public final void setDayOfWeekEnclosure( int dayOfWeekEnclosure )
    {
        // Stored without validation.
        this.dayOfWeekEnclosure = dayOfWeekEnclosure;
    }

    /**
     * @return {@link FormatProperties#dayOfWeekEnclosureFormula}
     */
    @Override
    public final PropertyFormula getDayOfWeekEnclosureFormula()
    {
        // Pairs the enclosure formula with the current value.
        return FormulaProperties.withLong( dayOfWeekEnclosureFormula, getDayOfWeekEnclosure() );
    }

    /**
     * @param formula {@link FormatProperties#dayOfWeekEnclosureFormula}
     */
    @Override
    public final void setDayOfWeekEnclosureFormula( PropertyFormula formula )
    {
        PropertyFormula.clearField( dayOfWeekEnclosureFormula );
        // Attaches under id 1048.
        dayOfWeekEnclosureFormula = attachFormula( formula, 1048, "day of week enclosure" );
    }

    /**
     * @param dayOfWeekSeparator {@link FormatProperties#dayOfWeekSeparator}
     */
    @Override
    public final void setDayOfWeekSeparator( String dayOfWeekSeparator )
    {
        // Default is the empty string from dateDefaults key 1046.
        this.dayOfWeekSeparator = dayOfWeekSeparator;
    }

    /**
     * @return {@link FormatProperties#dayOfWeekSeparator}
     */
    @Override
    public final String getDayOfWeekSeparator()
    {
        // Returns the stored separator.
        return dayOfWeekSeparator;
    }

    /**
     * @param dayOfWeekSeparatorFormula {@link FormatProperties#dayOfWeekSeparatorFormula}
     */
    @Override
    public final void setDayOfWeekSeparatorFormula( PropertyFormula dayOfWeekSeparatorFormula )
    {
        PropertyFormula.clearField( this.dayOfWeekSeparatorFormula );
        // Detaches through the field, then attaches the new formula under id 1046.
        this.dayOfWeekSeparatorFormula = attachFormula( dayOfWeekSeparatorFormula, 1046,
                                                        "day of week separator" );
    }

    /**
     * @return {@link FormatProperties#dayOfWeekSeparatorFormula}
     */
    @Override
    public final PropertyFormula getDayOfWeekSeparatorFormula()
    {
        // Pairs the separator formula with the current string.
        return FormulaProperties.withString( dayOfWeekSeparatorFormula, getDayOfWeekSeparator() );
    }

    /**
     * @return {@link FormatProperties#dayOfWeekType}
     */
    @Override
    public final int getDayOfWeekType()
    {
        // Default 2 from dateDefaults key 1038.
        return dayOfWeekType;
    }

    /**
     * @param dayOfWeekType {@link FormatProperties#dayOfWeekType}
     */
    @Override
    public final void setDayOfWeekType( int dayOfWeekType )
    {
        // Stored as given.
        this.dayOfWeekType = dayOfWeekType;
    }

    /**
     * @return {@link FormatProperties#dayOfWeekTypeFormula}
     */
    @Override
    public final PropertyFormula getDayOfWeekTypeFormula()
    {
        // Pairs the day-of-week type formula with the current value.
        return FormulaProperties.withLong( dayOfWeekTypeFormula, getDayOfWeekType() );
    }

    /**
     * @param formula {@link FormatProperties#dayOfWeekTypeFormula}
     */
    @Override
    public final void setDayOfWeekTypeFormula( PropertyFormula formula )
    {
        PropertyFormula.clearField( dayOfWeekTypeFormula );
        // Attaches under id 1038.
        dayOfWeekTypeFormula = attachFormula( formula, 1038, "day of week type" );
    }

    /**
     * @return {@link FormatProperties#dateOrder}
     */
    @Override
    public final int getDateOrder()
    {
        // Always within 0 to 2 when only this class's setter is used, but readDateProperty and
        // readDateAttribute assign the parsed number directly.
        return dateOrder;
    }

    /**
     * @param dateOrder {@link FormatProperties#dateOrder}, values outside 0 to 2 are ignored
     */
    @Override
    public final void setDateOrder( int dateOrder )
    {
        // Out-of-range input keeps the previous order; for example setDateOrder( 5 ) after
        // setDateOrder( 1 ) leaves 1.
        if( dateOrder >= 0 && dateOrder <= 2 )
        {
            this.dateOrder = dateOrder;
        }
    }

    /**
     * @return {@link FormatProperties#dateOrderFormula}
     */
    @Override
    public final PropertyFormula getDateOrderFormula()
    {
        // Pairs the order formula with the current order; a formula result is not range checked
        // here.
        return FormulaProperties.withLong( dateOrderFormula, getDateOrder() );
    }

    /**
     * @param rs {@link FormatProperties#dateOrderFormula}
     */
    @Override
    public final void setDateOrderFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( dateOrderFormula );
        // Attaches under id 1034.
        dateOrderFormula = attachFormula( rs, 1034, "date order" );
    }

    /**
     * @return {@link FormatProperties#dateZeroSeparator}
     */
    @Override
    public final String getDateZeroSeparator()
    {
        // Default is the empty string from dateDefaults key 1042.
        return dateZeroSeparator;
    }

    /**
     * @param dateZeroSeparator {@link FormatProperties#dateZeroSeparator}
     */
    @Override
    public final void setDateZeroSeparator( String dateZeroSeparator )
    {
        // Stored as given, including null.
        this.dateZeroSeparator = dateZeroSeparator;
    }

    /**
     * @return {@link FormatProperties#dateZeroSeparatorFormula}
     */
    @Override
    public final PropertyFormula getDateZeroSeparatorFormula()
    {
        // Pairs the formula with the current zero separator.
        return FormulaProperties.withString( dateZeroSeparatorFormula, getDateZeroSeparator() );
    }

    /**
     * @param rs {@link FormatProperties#dateZeroSeparatorFormula}
     */
    @Override
    public final void setDateZeroSeparatorFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( dateZeroSeparatorFormula );
        // Attaches under id 1042.
        dateZeroSeparatorFormula = attachFormula( rs, 1042, "date zero separator" );
    }

    /**
     * @return {@link FormatProperties#dateFirstSeparator}
     */
    @Override
    public final String getDateFirstSeparator()
    {
        // Default is a hyphen from dateDefaults key 1043.
        return dateFirstSeparator;
    }

    /**
     * @param dateFirstSeparator {@link FormatProperties#dateFirstSeparator}
     */
    @Override
    public final void setDateFirstSeparator( String dateFirstSeparator )
    {
        // Stored as given.
        this.dateFirstSeparator = dateFirstSeparator;
    }

    /**
     * @return {@link FormatProperties#dateFirstSeparatorFormula}
     */
    @Override
    public final PropertyFormula getDateFirstSeparatorFormula()
    {
        // Pairs the formula with the current first separator.
        return FormulaProperties.withString( dateFirstSeparatorFormula, getDateFirstSeparator() );
    }

    /**
     * @param rs {@link FormatProperties#dateFirstSeparatorFormula}
     */
    @Override
    public final void setDateFirstSeparatorFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( dateFirstSeparatorFormula );
        // Attaches under id 1043.
        dateFirstSeparatorFormula = attachFormula( rs, 1043, "date first separator" );
    }

    /**
     * @return {@link FormatProperties#dateSecondSeparator}
     */
    @Override
    public final String getDateSecondSeparator()
    {
        // Default is a hyphen from dateDefaults key 1044.
        return dateSecondSeparator;
    }

    /**
     * @param dateSecondSeparator {@link FormatProperties#dateSecondSeparator}
     */
    @Override
    public final void setDateSecondSeparator( String dateSecondSeparator )
    {
        // Stored as given.
        this.dateSecondSeparator = dateSecondSeparator;
    }

    /**
     * @return {@link FormatProperties#dateSecondSeparatorFormula}
     */
    @Override
    public final PropertyFormula getDateSecondSeparatorFormula()
    {
        // Pairs the formula with the current second separator.
        return FormulaProperties.withString( dateSecondSeparatorFormula, getDateSecondSeparator() );
    }

    /**
     * @param rs {@link FormatProperties#dateSecondSeparatorFormula}
     */
    @Override
    public final void setDateSecondSeparatorFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( dateSecondSeparatorFormula );
        // Attaches under id 1044.
        dateSecondSeparatorFormula = attachFormula( rs, 1044, "date second separator" );
    }

    /**
     * @return {@link FormatProperties#dateThirdSeparator}
     */
    @Override
    public final String getDateThirdSeparator()
    {
        // Default is the empty string from dateDefaults key 1045.
        return dateThirdSeparator;
    }

    /**
     * @param dateThirdSeparator {@link FormatProperties#dateThirdSeparator}
     */
    @Override
    public final void setDateThirdSeparator( String dateThirdSeparator )
    {
        // Stored as given.
        this.dateThirdSeparator = dateThirdSeparator;
    }

    /**
     * @return {@link FormatProperties#dateThirdSeparatorFormula}
     */
    @Override
    public final PropertyFormula getDateThirdSeparatorFormula()
    {
        // Pairs the formula with the current third separator.
        return FormulaProperties.withString( dateThirdSeparatorFormula, getDateThirdSeparator() );
    }

    /**
     * @param rs {@link FormatProperties#dateThirdSeparatorFormula}
     */
    @Override
    public final void setDateThirdSeparatorFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( dateThirdSeparatorFormula );
        // Attaches under id 1045.
        dateThirdSeparatorFormula = attachFormula( rs, 1045, "date third separator" );
    }

    /**
     * @param i {@link FormatProperties#dateTimeOrder}
     */
    @Override
    public final void setDateTimeOrder( int i )
    {
        // Stored as given; dateTimeDefaults has no entry for the order.
        dateTimeOrder = i;
    }

    /**
     * @return {@link FormatProperties#dateTimeOrder}
     */
    @Override
    public final int getDateTimeOrder()
    {
        // Returns the stored date-time order.
        return dateTimeOrder;
    }

    /**
     * @param rs {@link FormatProperties#dateTimeOrderFormula}
     */
    @Override
    public final void setDateTimeOrderFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( dateTimeOrderFormula );
        // Attaches under id 1058, the only other id setDateTimePropertyFormula routes besides
        // 1059.
        dateTimeOrderFormula = attachFormula( rs, 1058, "date time order" );
    }

    /**
     * @return {@link FormatProperties#dateTimeOrderFormula}
     */
    @Override
    public final PropertyFormula getDateTimeOrderFormula()
    {
        // Pairs the order formula with the current order.
        return FormulaProperties.withLong( dateTimeOrderFormula, getDateTimeOrder() );
    }

    /**
     * @param s {@link FormatProperties#dateTimeSeparator}
     */
    @Override
    public final void setDateTimeSeparator( String s )
    {
        // Stored as given; the initial two spaces equal dateTimeDefaults entry 1059.
        dateTimeSeparator = s;
    }

    /**
     * @return {@link FormatProperties#dateTimeSeparator}
     */
    @Override
    public final String getDateTimeSeparator()
    {
        // Returns the stored separator string.
        return dateTimeSeparator;
    }

    /**
     * @param rs {@link FormatProperties#dateTimeSeparatorFormula}
     */
    @Override
    public final void setDateTimeSeparatorFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( dateTimeSeparatorFormula );
        // Attaches under id 1059.
        dateTimeSeparatorFormula = attachFormula( rs, 1059, "date time separator" );
    }

    /**
     * @return {@link FormatProperties#dateTimeSeparatorFormula}
     */
    @Override
    public final PropertyFormula getDateTimeSeparatorFormula()
    {
        // Pairs the separator formula with the current string.
        return FormulaProperties.withString( dateTimeSeparatorFormula, getDateTimeSeparator() );
    }

    /**
     * @return {@link FormatProperties#booleanOutputType}
     */
    @Override
    public final int getBooleanOutputType()
    {
        // No default entry; 0 until set or read, and writeBooleanProperties compares it against
        // booleanDefaults.
        return booleanOutputType;
    }

    /**
     * @param booleanOutputType {@link FormatProperties#booleanOutputType}
     */
    @Override
    public final void setBooleanOutputType( int booleanOutputType )
    {
        // Stored as given; formatValue reads the output type through
        // NumberFormatRules.getBooleanType.
        this.booleanOutputType = booleanOutputType;
    }

    /**
     * @param rs {@link FormatProperties#booleanOutputTypeFormula}
     */
    @Override
    public final void setBooleanOutputTypeFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( booleanOutputTypeFormula );
        // Attaches under id 1060, the single id handled by setBooleanPropertyFormula and
        // readBooleanProperty.
        booleanOutputTypeFormula = attachFormula( rs, 1060, "boolean output type" );
    }

    /**
     * @return {@link FormatProperties#booleanOutputTypeFormula}
     */
    @Override
    public final PropertyFormula getBooleanOutputTypeFormula()
    {
        // Pairs the output type formula with the current type.
        return FormulaProperties.withLong( booleanOutputTypeFormula, getBooleanOutputType() );
    }

    /**
     * @return {@link FormatProperties#currencyPosition}
     */
    @Override
    public int getCurrencyPosition()
    {
        // No default entry; 0 until set or read.
        return currencyPosition;
    }

    /**
     * @param currencyPosition {@link FormatProperties#currencyPosition}
     */
    @Override
    public final void setCurrencyPosition( int currencyPosition )
    {
        this.currencyPosition = currencyPosition;
        // Dropping the cached format makes the next getNumberFormat call rebuild with the new
        // position.
        cachedFormat = null;
    }

    /**
     * @return {@link FormatProperties#currencyPositionFormula}
     */
    @Override
    public final PropertyFormula getCurrencyPositionFormula()
    {
        // Pairs the position formula with the current position.
        return FormulaProperties.withLong( currencyPositionFormula, getCurrencyPosition() );
    }

    /**
     * @param rs {@link FormatProperties#currencyPositionFormula}
     */
    @Override
    public final void setCurrencyPositionFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( currencyPositionFormula );
        currencyPositionFormula = attachFormula( rs, 1027, "currency position" );
        cachedFormat = null;
        // Both the cache and the state are reset, so getNumberFormat decides again between the
        // cached and the per-call path.
        formatState = STATE_UNKNOWN;
    }

    /**
     * @param currencySymbol {@link FormatProperties#currencySymbol}
     */
    @Override
    public void setCurrencySymbol( String currencySymbol )
    {
        this.currencySymbol = currencySymbol;
        // The new symbol reaches output only after the cached format has been rebuilt, which
        // clearing it here forces.
        cachedFormat = null;
    }

    /**
     * @return {@link FormatProperties#currencySymbol}
     */
    @Override
    public String getCurrencySymbol()
    {
        // Returns the stored symbol; on the per-page path getNumberFormat may still print an empty
        // symbol instead.
        return currencySymbol;
    }

    /**
     * @param rs {@link FormatProperties#currencySymbolFormula}
     */
    @Override
    public final void setCurrencySymbolFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( currencySymbolFormula );
        currencySymbolFormula = attachFormula( rs, 1030, "currency symbol" );
        cachedFormat = null;
        // Resets cache and state, as every number formula setter does.
        formatState = STATE_UNKNOWN;
    }

    /**
     * @return {@link FormatProperties#currencySymbolFormula}
     */
    @Override
    public final PropertyFormula getCurrencySymbolFormula()
    {
        // Pairs the symbol formula with the current symbol.
        return FormulaProperties.withString( currencySymbolFormula, getCurrencySymbol() );
    }

    /**
     * @param currencySymbolType {@link FormatProperties#currencySymbolType}
     */
    @Override
    public void setCurrencySymbolType( int currencySymbolType )
    {
        this.currencySymbolType = currencySymbolType;
        // Plain assignment; unlike readNumberAttribute it does not switch the number type to 6.
        cachedFormat = null;
    }

    /**
     * @return {@link FormatProperties#currencySymbolType}
     */
    @Override
    public int getCurrencySymbolType()
    {
        // Returns the stored currency symbol type, which setSystemDefaultNumberType may have
        // changed to 2 or 0.
        return currencySymbolType;
    }

    /**
     * @param rs {@link FormatProperties#currencySymbolTypeFormula}
     */
    @Override
    public final void setCurrencySymbolTypeFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( currencySymbolTypeFormula );
        currencySymbolTypeFormula = attachFormula( rs, 1025, "currency symbol type" );
        cachedFormat = null;
        // Resets cache and state so a format built before this formula existed is not reused.
        formatState = STATE_UNKNOWN;
    }

    /**
     * @return {@link FormatProperties#currencySymbolTypeFormula}
     */
    @Override
    public PropertyFormula getCurrencySymbolTypeFormula()
    {
        // Pairs the type formula with the current type.
        return FormulaProperties.withLong( currencySymbolTypeFormula, getCurrencySymbolType() );
    }

    /**
     * @param useOneCurrencySymbolPerPage {@link FormatProperties#useOneCurrencySymbolPerPage}
     */
    @Override
    public final void setUseOneCurrencySymbolPerPage( boolean useOneCurrencySymbolPerPage )
    {
        this.useOneCurrencySymbolPerPage = useOneCurrencySymbolPerPage;
        // Switching this on also sends getNumberFormat down the custom path once the state is
        // decided again; this setter itself only drops the cache.
        cachedFormat = null;
    }

    /**
     * @return {@link FormatProperties#useOneCurrencySymbolPerPage}
     */
    @Override
    public final boolean isUseOneCurrencySymbolPerPage()
    {
        // Returns the stored flag; evaluateUseOneCurrencySymbolPerPage applies the formula on top.
        return useOneCurrencySymbolPerPage;
    }

    /**
     * @param rs {@link FormatProperties#useOneCurrencySymbolPerPageFormula}
     */
    @Override
    public final void setUseOneCurrencySymbolPerPageFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( useOneCurrencySymbolPerPageFormula );
        useOneCurrencySymbolPerPageFormula = attachFormula( rs, 1026,
                                                            "use one currency symbol per page" );
        cachedFormat = null;
        // Resets cache and state, because the formula may switch per-page handling on for some
        // records.
        formatState = STATE_UNKNOWN;
    }

    /**
     * @return {@link FormatProperties#useOneCurrencySymbolPerPageFormula}
     */
    @Override
    public final PropertyFormula getUseOneCurrencySymbolPerPageFormula()
    {
        // Pairs the flag formula with the current flag via FormulaProperties.withBoolean.
        return FormulaProperties.withBoolean( useOneCurrencySymbolPerPageFormula, isUseOneCurrencySymbolPerPage() );
    }

    /**
     * @return {@link FormatProperties#nDecimalPlaces}
     */
    @Override
    public final int getNDecimalPlaces()
    {
        // Default 2 from numberDefaults key 1023, or 0 for sections of type 10.
        return nDecimalPlaces;
    }

    /**
     * @param decimalPlaces {@link FormatProperties#nDecimalPlaces}
     */
    @Override
    public final void setNDecimalPlaces( int decimalPlaces )
    {
        nDecimalPlaces = decimalPlaces;
        // Drops the cached format so the next number uses the new precision.
        cachedFormat = null;
    }

    /**
     * @return {@link FormatProperties#nDecimalPlacesFormula}
     */
    @Override
    public final PropertyFormula getNDecimalPlacesFormula()
    {
        // Pairs the decimal places formula with the current count.
        return FormulaProperties.withLong( nDecimalPlacesFormula, getNDecimalPlaces() );
    }

    /**
     * @param rs {@link FormatProperties#nDecimalPlacesFormula}
     */
    @Override
    public final void setNDecimalPlacesFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( nDecimalPlacesFormula );
        nDecimalPlacesFormula = attachFormula( rs, 1023, "n decimal places" );
        cachedFormat = null;
        // Resets cache and state.
        formatState = STATE_UNKNOWN;
    }

    /**
     * @return {@link FormatProperties#decimalSeparatorsSymbol}
     */
    @Override
    public final String getDecimalSeparatorsSymbol()
    {
        // Default is the JVM locale's decimal separator captured at class load.
        return decimalSeparatorsSymbol;
    }

    /**
     * @param decimalSeparatorsSymbol {@link FormatProperties#decimalSeparatorsSymbol}
     */
    @Override
    public final void setDecimalSeparatorsSymbol( String decimalSeparatorsSymbol )
    {
        this.decimalSeparatorsSymbol = decimalSeparatorsSymbol;
        // Drops the cached format so the new separator takes effect.
        cachedFormat = null;
    }

    /**
     * @return {@link FormatProperties#decimalSeparatorsSymbolFormula}
     */
    @Override
    public final PropertyFormula getDecimalSeparatorsSymbolFormula()
    {
        // Pairs the separator formula with the current string.
        return FormulaProperties.withString( decimalSeparatorsSymbolFormula, getDecimalSeparatorsSymbol() );
    }

    /**
     * @param rs {@link FormatProperties#decimalSeparatorsSymbolFormula}
     */
    @Override
    public final void setDecimalSeparatorsSymbolFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( decimalSeparatorsSymbolFormula );
        decimalSeparatorsSymbolFormula = attachFormula( rs, 1029, "decimal separators symbol" );
        cachedFormat = null;
        // Resets cache and state.
        formatState = STATE_UNKNOWN;
    }

    /**
     * @param useReverseSignForDisplay {@link FormatProperties#useReverseSignForDisplay}
     */
    @Override
    public final void setUseReverseSignForDisplay( boolean useReverseSignForDisplay )
    {
        this.useReverseSignForDisplay = useReverseSignForDisplay;
        // Drops the cached format.
        cachedFormat = null;
    }

    /**
     * @return {@link FormatProperties#useReverseSignForDisplay}
     */
    @Override
    public final boolean isUseReverseSignForDisplay()
    {
        // No default entry in numberDefaults; the field starts as false.
        return useReverseSignForDisplay;
    }

    /**
     * @return {@link FormatProperties#useReverseSignForDisplayFormula}
     */
    @Override
    public final PropertyFormula getUseReverseSignForDisplayFormula()
    {
        // Pairs the flag formula with the current flag.
        return FormulaProperties.withBoolean( useReverseSignForDisplayFormula, isUseReverseSignForDisplay() );
    }

    /**
     * @param rs {@link FormatProperties#useReverseSignForDisplayFormula}
     */
    @Override
    public final void setUseReverseSignForDisplayFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( useReverseSignForDisplayFormula );
        useReverseSignForDisplayFormula = attachFormula( rs, 1032,
                                                         "use reverse sign for display" );
        cachedFormat = null;
        // Resets cache and state.
        formatState = STATE_UNKNOWN;
    }

    /**
     * Sets the system default types for time, date and number either to their defaults or to 2.
     *
     * @param systemDefaults whether the defaults are used
     */
    final void applySystemDefaults( boolean systemDefaults )
    {
        // With true the three selectors return to the map defaults, 3 for time, 1 for date and 4
        // for number; with false all three become 2, the value for which formatWithFormatter
        // builds styles from the individual settings. The number selector is assigned directly,
        // without the currency handling of setSystemDefaultNumberType.
        if( systemDefaults )
        {
            systemDefaultTimeType = timeDefaults.getInt( 1001039 );
            dateWindowsDefaultType = dateDefaults.getInt( 1039 );
            systemDefaultNumberType = numberDefaults.getInt( 1001040 );
        }
        else
        {
            systemDefaultTimeType = 2;
            dateWindowsDefaultType = 2;
            systemDefaultNumberType = 2;
        }
    }

    /**
     * @param suppressIfZero {@link FormatProperties#suppressIfZero}
     */
    @Override
    public final void setSuppressIfZero( boolean suppressIfZero )
    {
        this.suppressIfZero = suppressIfZero;
        // Drops the cached format; formatValue itself asks NumberFormatRules whether to suppress a
        // zero.
        cachedFormat = null;
    }

    /**
     * @return {@link FormatProperties#suppressIfZero}
     */
    @Override
    public final boolean isSuppressIfZero()
    {
        // Returns the stored flag; no default entry exists, so it starts as false.
        return suppressIfZero;
    }

    /**
     * @param rs {@link FormatProperties#suppressIfZeroFormula}
     */
    @Override
    public final void setSuppressIfZeroFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( suppressIfZeroFormula );
        suppressIfZeroFormula = attachFormula( rs, 1019, "suppress if zero" );
        cachedFormat = null;
        // Resets cache and state.
        formatState = STATE_UNKNOWN;
    }

    /**
     * @return {@link FormatProperties#suppressIfZeroFormula}
     */
    @Override
    public final PropertyFormula getSuppressIfZeroFormula()
    {
        // Pairs the flag formula with the current flag.
        return FormulaProperties.withBoolean( suppressIfZeroFormula, isSuppressIfZero() );
    }

    /**
     * @param useThousandSeparators {@link FormatProperties#useThousandSeparators}
     */
    @Override
    public final void setUseThousandSeparators( boolean useThousandSeparators )
    {
        this.useThousandSeparators = useThousandSeparators;
        // Drops the cached format.
        cachedFormat = null;
    }

    /**
     * @return {@link FormatProperties#useThousandSeparators}
     */
    @Override
    public final boolean isUseThousandSeparators()
    {
        // Default true from numberDefaults key 1021.
        return useThousandSeparators;
    }

    /**
     * @param rs {@link FormatProperties#useThousandSeparatorsFormula}
     */
    @Override
    public final void setUseThousandSeparatorsFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( useThousandSeparatorsFormula );
        useThousandSeparatorsFormula = attachFormula( rs, 1021, "use thousand separators" );
        cachedFormat = null;
        // Resets cache and state.
        formatState = STATE_UNKNOWN;
    }

    /**
     * @return {@link FormatProperties#useThousandSeparatorsFormula}
     */
    @Override
    public final PropertyFormula getUseThousandSeparatorsFormula()
    {
        // Pairs the flag formula with the current flag.
        return FormulaProperties.withBoolean( useThousandSeparatorsFormula, isUseThousandSeparators() );
    }

    /**
     * @param thousandSeparatorsSymbol {@link FormatProperties#thousandSeparatorsSymbol}
     */
    @Override
    public final void setThousandSeparatorsSymbol( String thousandSeparatorsSymbol )
    {
        this.thousandSeparatorsSymbol = thousandSeparatorsSymbol;
        // Drops the cached format so the new grouping character is used.
        cachedFormat = null;
    }

    /**
     * @return {@link FormatProperties#thousandSeparatorsSymbol}
     */
    @Override
    public final String getThousandSeparatorsSymbol()
    {
        // Default is the JVM locale's grouping separator captured at class load.
        return thousandSeparatorsSymbol;
    }

    /**
     * @param rs {@link FormatProperties#thousandSeparatorsSymbolFormula}
     */
    @Override
    public final void setThousandSeparatorsSymbolFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( thousandSeparatorsSymbolFormula );
        thousandSeparatorsSymbolFormula = attachFormula( rs, 1028, "thousand separators symbol" );
        cachedFormat = null;
        // Resets cache and state.
        formatState = STATE_UNKNOWN;
    }

    /**
     * @return {@link FormatProperties#thousandSeparatorsSymbolFormula}
     */
    @Override
    public final PropertyFormula getThousandSeparatorsSymbolFormula()
    {
        // Pairs the symbol formula with the current string.
        return FormulaProperties.withString( thousandSeparatorsSymbolFormula, getThousandSeparatorsSymbol() );
    }

    /**
     * @param i {@link FormatProperties#roundingType}
     * @deprecated use {@link FormatProperties#setRoundingType(int)} instead.
     */
    @Override
    @Deprecated
    public final void setRoundingTypeRaw( int i )
    {
        // Stores the internal form directly and, unlike setRoundingType, keeps the cached format.
        roundingType = i;
    }

    /**
     * @return {@link FormatProperties#roundingType}
     * @deprecated use {@link FormatProperties#getRoundingType()} instead.
     */
    @Override
    @Deprecated
    public final int getRoundingTypeRaw()
    {
        // Same internal form setRoundingTypeRaw stores, the XML value minus 11.
        return roundingType;
    }

    /**
     * @param i the rounding type plus 11
     * @deprecated use {@link FormatProperties#setRoundingType(int)} instead.
     */
    @Override
    @Deprecated
    public final void setRoundingTypeOffset( int i )
    {
        // Converts from the offset form: an argument of 9 stores -2, the default.
        roundingType = i - 11;
    }

    /**
     * @return the rounding type plus 11
     * @deprecated use {@link FormatProperties#getRoundingType()} instead.
     */
    @Override
    @Deprecated
    public final int getRoundingTypeOffset()
    {
        // Inverse of setRoundingTypeOffset and the form writeNumberProperties writes: a stored -2
        // returns 9.
        return roundingType + 11;
    }

    /**
     * @param roundingType {@link FormatProperties#roundingType}
     */
    @Override
    public void setRoundingType( int roundingType )
    {
        this.roundingType = roundingType;
        // Drops the cached format.
        cachedFormat = null;
    }

    /**
     * @return {@link FormatProperties#roundingType}
     */
    @Override
    public int getRoundingType()
    {
        // Internal form, so the default reads as -2.
        return roundingType;
    }

    /**
     * @param rs {@link FormatProperties#roundingTypeFormula}
     */
    @Override
    public void setRoundingTypeFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( roundingTypeFormula );
        roundingTypeFormula = attachFormula( rs, 1024, "rounding type" );
        cachedFormat = null;
        // Resets cache and state.
        formatState = STATE_UNKNOWN;
    }

    /**
     * @return {@link FormatProperties#roundingTypeFormula}
     */
    @Override
    public PropertyFormula getRoundingTypeFormula()
    {
        // Pairs the formula with the stored value; getNumberFormat evaluates it through
        // evaluateNegatedFormula rather than directly.
        return FormulaProperties.withLong( roundingTypeFormula, getRoundingType() );
    }

    /**
     * Sets the formula for {@link FormatProperties#roundingTypeFormula}
     *
     * @param rs {@link FormatSettings#setRoundingTypeFormula}
     * @deprecated set {@link FormatProperties#setRoundingTypeFormula} instead.
     */
    @Override
    @Deprecated
    public final void setRoundingTypeFormulaDeprecated( PropertyFormula rs )
    {
        // Delegates, so cache and state are reset as in setRoundingTypeFormula.
        setRoundingTypeFormula( rs );
    }

    /**
     * @return {@link FormatProperties#roundingTypeFormula}
     * @deprecated get {@link FormatProperties#getRoundingTypeFormula} instead.
     */
    @Override
    @Deprecated
    public final PropertyFormula getRoundingTypeFormulaDeprecated()
    {
        // Delegates to getRoundingTypeFormula.
        return getRoundingTypeFormula();
    }

    /**
     * @param i {@link FormatProperties#roundingMode}
     */
    @Override
    public final void setRoundingMode( int i )
    {
        roundingMode = i;
        // Drops the cached format.
        cachedFormat = null;
    }

    /**
     * @return {@link FormatProperties#roundingMode}
     */
    @Override
    public final int getRoundingMode()
    {
        // Default 6 from the field initializer and numberDefaults key 2024.
        return roundingMode;
    }

    /**
     * @param rs {@link FormatProperties#roundingModeFormula}
     */
    @Override
    public final void setRoundingModeFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( roundingModeFormula );
        roundingModeFormula = attachFormula( rs, 2024, "rounding mode" );
        cachedFormat = null;
        // Resets cache and state.
        formatState = STATE_UNKNOWN;
    }

    /**
     * @return {@link FormatProperties#roundingModeFormula}
     */
    @Override
    public final PropertyFormula getRoundingModeFormula()
    {
        // Pairs the mode formula with the current mode.
        return FormulaProperties.withLong( roundingModeFormula, getRoundingMode() );
    }

    /**
     * @param negativeType {@link FormatProperties#negativeType}
     */
    @Override
    public void setNegativeType( int negativeType )
    {
        this.negativeType = negativeType;
        // Drops the cached format.
        cachedFormat = null;
    }

    /**
     * @return {@link FormatProperties#negativeType}
     */
    @Override
    public int getNegativeType()
    {
        // Default 1 from numberDefaults key 1020.
        return negativeType;
    }

    /**
     * @param rs {@link FormatProperties#negativeTypeFormula}
     */
    @Override
    public void setNegativeTypeFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( negativeTypeFormula );
        negativeTypeFormula = attachFormula( rs, 1020, "negative type" );
        cachedFormat = null;
        // Resets cache and state.
        formatState = STATE_UNKNOWN;
    }

    /**
     * @return {@link FormatProperties#negativeTypeFormula}
     */
    @Override
    public PropertyFormula getNegativeTypeFormula()
    {
        // Pairs the formula with the current negative type.
        return FormulaProperties.withLong( negativeTypeFormula, getNegativeType() );
    }

    /**
     * @param useLeadingZero {@link FormatProperties#useLeadingZero}
     */
    @Override
    public final void setUseLeadingZero( boolean useLeadingZero )
    {
        this.useLeadingZero = useLeadingZero;
        // Drops the cached format.
        cachedFormat = null;
    }

    /**
     * @return {@link FormatProperties#useLeadingZero}
     */
    @Override
    public final boolean isUseLeadingZero()
    {
        // Default true from numberDefaults key 1022.
        return useLeadingZero;
    }

    /**
     * @param rs {@link FormatProperties#useLeadingZeroFormula}
     */
    @Override
    public final void setUseLeadingZeroFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( useLeadingZeroFormula );
        useLeadingZeroFormula = attachFormula( rs, 1022, "use leading zero" );
        cachedFormat = null;
        // Resets cache and state.
        formatState = STATE_UNKNOWN;
    }

    /**
     * @return {@link FormatProperties#useLeadingZeroFormula}
     */
    @Override
    public final PropertyFormula getUseLeadingZeroFormula()
    {
        // Pairs the flag formula with the current flag.
        return FormulaProperties.withBoolean( useLeadingZeroFormula, isUseLeadingZero() );
    }

    /**
     * @param zeroValueString {@link FormatProperties#zeroValueString}
     */
    @Override
    public final void setZeroValueString( String zeroValueString )
    {
        // No cache is dropped here, although getNumberFormat passes the zero value string to
        // FormatFactory.
        this.zeroValueString = zeroValueString;
    }

    /**
     * @return {@link FormatProperties#zeroValueString}
     */
    @Override
    public final String getZeroValueString()
    {
        // null when no text is set; the readers also turn the marker text <Default Format> into
        // null.
        return zeroValueString;
    }

    /**
     * @param language the numeral language, -1 for none
     */
    @Override
    public final void setNumeralLanguage( int language )
    {
        // writeNumeralLanguage skips the element for -1.
        numeralLanguage = language;
    }

    /**
     * @return the numeral language, -1 for none
     */
    @Override
    public final int getNumeralLanguage()
    {
        // Returns -1 when the element has no language of its own.
        return numeralLanguage;
    }

    /**
     * @param allowFieldClipping {@link FormatProperties#allowFieldClipping}
     */
    @Override
    public final void setAllowFieldClipping( boolean allowFieldClipping )
    {
        // Stored as given; no format cache depends on it in the shown code.
        this.allowFieldClipping = allowFieldClipping;
    }

    /**
     * @return {@link FormatProperties#allowFieldClipping}
     */
    @Override
    public final boolean isAllowFieldClipping()
    {
        // Default true from numberDefaults key 1031.
        return allowFieldClipping;
    }

    /**
     * @param rs {@link FormatProperties#allowFieldClippingFormula}
     */
    @Override
    public final void setAllowFieldClippingFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( allowFieldClippingFormula );
        // Attaches under id 1031; unlike the other number formula setters it leaves cache and
        // state as they are.
        allowFieldClippingFormula = attachFormula( rs, 1031, "allow field clipping" );
    }

    /**
     * @return {@link FormatProperties#allowFieldClippingFormula}
     */
    @Override
    public final PropertyFormula getAllowFieldClippingFormula()
    {
        // Pairs the flag formula with the current flag.
        return FormulaProperties.withBoolean( allowFieldClippingFormula, isAllowFieldClipping() );
    }

    /**
     * @return The gap between the currency symbol and the number.
     */
    @Override
    public final String getCurrencySeparator()
    {
        // Initially a single space, equal to numberDefaults entry 1303.
        return currencySeparator;
    }

    /**
     * @param s The gap between the currency symbol and the number.
     */
    @Override
    public final void setCurrencySeparator( String s )
    {
        currencySeparator = s;
        // Drops the cached format.
        cachedFormat = null;
    }

    /**
     * @return The formula for the gap between the currency symbol and the number.
     */
    @Override
    public final PropertyFormula getCurrencySeparatorFormula()
    {
        // Returns the raw formula without a FormulaProperties wrapper; getNumberFormat also reads
        // the field directly.
        return currencySeparatorFormula;
    }

    /**
     * @param rs The formula for the gap between the currency symbol and the number.
     */
    @Override
    public final void setCurrencySeparatorFormula( PropertyFormula rs )
    {
        PropertyFormula.clearField( currencySeparatorFormula );
        currencySeparatorFormula = attachFormula( rs, 1303, "currency separator" );
        cachedFormat = null;
        // Resets cache and state.
        formatState = STATE_UNKNOWN;
    }

    /**
     * Formats the given value with the properties of this element.
     *
     * @param engine the report engine
     * @param value the value to format
     * @return the formatted value
     */
    String formatValue( ReportEngine2 engine, Object value )
    {
        // An array value is reduced to its first element, and an empty array gives empty text.
        // Only one level is unwrapped: an array as first element ends up in String.valueOf at the
        // bottom.
        if( value instanceof Object[] )
        {
            if( ( (Object[])value ).length > 0 )
            {
                value = ( (Object[])value )[0];
            }
            else
            {
                return "";
            }
        }
        // Null, including a null first array element, formats as empty text.
        if( value == null )
        {
            return "";
        }
        if( value instanceof Number )
        {
            // The number is widened to double only for the zero and NaN tests; the original
            // object, for example a BigDecimal, is what the format receives unless it is negative
            // zero.
            double dbl = ( (Number)value ).doubleValue();
            // Detects negative zero: -0.0 == 0 is true, but its sign bit makes doubleToLongBits
            // non-zero, while positive zero gives 0.
            if( dbl == 0 && Double.doubleToLongBits( dbl ) != 0 )
            {
                // -0.0 == 0.0 and will otherwise print as "-0"
                value = new Double( 0 );
                dbl = 0;
            }
            // Zero suppression is decided by NumberFormatRules for this element, and NaN gives
            // empty text in any case.
            if( ( NumberFormatRules.isSuppressIfZero( this ) && dbl == 0 ) || Double.isNaN( dbl ) )
            {
                return "";
            }
            // getNumberFormat returns either the cached default format or one built for the
            // current formula results.
            return getNumberFormat().format( value );
        }

        if( value instanceof Date )
        {
            // Resolved once per value by NumberFormatRules; the switch below reads 0 as date then
            // time, 1 as time then date, 2 as date only and 3 as time only.
            final int dateType = NumberFormatRules.getDateTimeOrder( this );

            // Elements of type 36 inside a section of type 12 use the DateValueFormatter path with
            // its print section; every other element uses the java.text formats.
            if( getType() == 36 && getSection().getType() == 12 )
            {
                return formatDateValue( engine, dateType, value );
            }
            else
            {
                // java.sql.Time and java.sql.Date fix the part regardless of the date-time order;
                // only a plain java.util.Date or another subclass follows dateType.
                if( value instanceof java.sql.Time )
                {
                    return getTimeFormat( engine ).format( value );
                }
                else if( value instanceof java.sql.Date )
                {
                    return getDateFormat( engine ).format( value );
                }
                else
                {
                    // A dateType outside 0 to 3 matches no case and leaves the Date branch; the
                    // value then reaches String.valueOf at the end, as no later test matches a
                    // Date.
                    switch( dateType )
                    {
                        case 0:
                            return getDateFormat( engine ).format( value ) + NumberFormatRules.getDateSeparator( this ) + getTimeFormat( engine ).format( value );
                        case 1:
                            return getTimeFormat( engine ).format( value ) + NumberFormatRules.getDateSeparator( this ) + getDateFormat( engine ).format( value );
                        case 2:
                            return getDateFormat( engine ).format( value );
                        case 3:
                            return getTimeFormat( engine ).format( value );
                    }
                }
            }

        }
        // Byte arrays become text with the platform default charset, which is what new String(
        // byte[] ) uses.
        if( value instanceof byte[] )
        {
            return new String( (byte[])value );
        }
        if( value instanceof Boolean )
        {
            // Booleans are rendered for engine.locale with the output type that NumberFormatRules
            // resolves for this element.
            return NumberFormatRules.formatBoolean( engine.locale, NumberFormatRules.getBooleanType( this ),
                                                    ( (Boolean)value ).booleanValue() );
        }
        if( value instanceof RangeValue )
        {
            RangeValue range = (RangeValue)value;
            // Ranges with Date bounds on both sides first ask the formula engine's symbol table; a
            // null answer falls back to the generic text built below.
            if( range.startValue instanceof Date && range.endValue instanceof Date )
            {
                String s = engine.getFormulaEngine().getSymbolTable().formatRange( range );
                if( s != null )
                {
                    return s;
                }
            }
            // Each bound is formatted recursively with this element's settings, so numeric bounds
            // get the number format and null bounds become empty text.
            String start = formatValue( engine, range.getStartValue() );
            String end = formatValue( engine, range.getEndValue() );
            // Exclusive ends get an underscore beside the word to: start exclusive and end
            // inclusive gives " _to ", so bounds 1 and 5 become 1 _to 5, both inclusive gives " to
            // ", and both exclusive gives " _to_ ".
            String type = ( range.isStartInclusive() ? " " : " _" ) + "to" + ( range.isEndInclusive() ? " " : "_ " );
            return start + type + end;
        }
        // Any other type, such as a String, is printed with its toString.
        return String.valueOf( value );
    }

    /**
     * Format the given dateValue
     *
     * @param engine the report engine
     * @param dateType the date mode: 0 date and time, 1 time and date, 2 date only, 3 time only
     * @param dateValue The value to format.
     * @return The formated dateValue
     */
    private String formatDateValue( ReportEngine2 engine, int dateType, Object dateValue )
    {
        // The print section of the section's format drives both the date-period test below and
        // both formatters.
        final int printSection = getSection().getFormat().getPrintSection();
        // without an own numeral language the engine's is used
        final int language = getNumeralLanguage() == -1 ? engine.getPageIndex() : getNumeralLanguage();
        // A new settings object is built on every call, but it only reaches the formatters while
        // they are still null.
        final com.inet.report.format.FormatProperties formatProperties = new com.inet.report.format.FormatProperties(
                engine.getTimeZone(), engine.locale, language );
        if( dateValueFormatter == null )
        {
            dateValueFormatter = new DateValueFormatter( formatProperties );
        }
        // The runtime class overrides the requested type: Time forces time only and java.sql.Date
        // forces date only.
        if( dateValue instanceof Time )
        {
            dateType = 3;
        }
        if( dateValue instanceof java.sql.Date )
        {
            // java.sql.Date is date only
            dateType = 2;
        }
        // A date-only request, or a print section that DateValueFormatter counts as a date period,
        // returns just the date part, even for a Time value.
        if( dateType == 2 || DateValueFormatter.isDatePeriod( printSection ) )
        {
            return formatWithFormatter( printSection, true, dateValue );
        }
        if( numberValueFormatter == null )
        {
            numberValueFormatter = new DateValueFormatter( formatProperties );
        }
        // For time only, only the time formatter runs; the date part is not computed.
        if( dateType == 3 )
        {
            return formatWithFormatter( printSection, false, dateValue );
        }

        // Both parts are formatted before the order is checked; type 0 puts the date first and
        // type 1 the time first, joined by the separator from NumberFormatRules.
        String datePart = formatWithFormatter( printSection, true, dateValue );
        String timePart = formatWithFormatter( printSection, false, dateValue );
        String separator = NumberFormatRules.getDateSeparator( this );
        if( dateType == 0 )
        {
            return datePart + separator + timePart;
        }
        if( dateType == 1 )
        {
            return timePart + separator + datePart;
        }
        return "null";
    }

    /**
     * Formats one part of a date value for formatDateValue: datePart true uses the date settings
     * and dateValueFormatter, false the time settings and numberValueFormatter. Each setting is
     * resolved through FormulaValueHelper against the section, so formulas are evaluated on every
     * call. A resolved selector of 2 builds an explicit CellStyle or CellFormat; any other
     * selector is handed to the formatter as a predefined type.
     */
    private String formatWithFormatter( int printSection, boolean datePart, Object dateValue )
    {
        if( datePart )
        {
            int dateWindowsDefaultType = getDateWindowsDefaultType();
            // The selector formula is evaluated only when present; otherwise the stored selector
            // is used.
            if( getDateWindowsDefaultTypeFormula() != null )
            {
                dateWindowsDefaultType = FormulaValueHelper.getFormInteger( getDateWindowsDefaultTypeFormula(),
                                                                            getDateWindowsDefaultType(), section );
            }
            if( dateWindowsDefaultType == 2 )
            {
                // Every individual date setting is resolved with its formula, falling back to the
                // stored value, so the style reflects the current record.
                int dateOrder = FormulaValueHelper.getFormInteger( getDateOrderFormula(), getDateOrder(), section );
                int yearType = FormulaValueHelper.getFormInteger( getYearTypeFormula(), getYearType(), section );
                int monthType = FormulaValueHelper.getFormInteger( getMonthTypeFormula(), getMonthType(), section );
                int dayType = FormulaValueHelper.getFormInteger( getDayTypeFormula(), getDayType(), section );
                int dayOfWeekType = FormulaValueHelper.getFormInteger( getDayOfWeekTypeFormula(), getDayOfWeekType(),
                                                                       section );
                int dateEraType = FormulaValueHelper.getFormInteger( getDateEraTypeFormula(), getDateEraType(),
                                                                     section );
                int dateCalendarType = FormulaValueHelper.getFormInteger( getDateCalendarTypeFormula(),
                                                                          getDateCalendarType(), section );
                String dateZeroSeparator = FormulaValueHelper.getFormString( getDateZeroSeparatorFormula(),
                                                                             getDateZeroSeparator(), section );
                String dateFirstSeparator = FormulaValueHelper.getFormString( getDateFirstSeparatorFormula(),
                                                                              getDateFirstSeparator(), section );
                String dateSecondSeparator = FormulaValueHelper.getFormString( getDateSecondSeparatorFormula(),
                                                                               getDateSecondSeparator(), section );
                String dateThirdSeparator = FormulaValueHelper.getFormString( getDateThirdSeparatorFormula(),
                                                                              getDateThirdSeparator(), section );
                String dayOfWeekSeparator = FormulaValueHelper.getFormString( getDayOfWeekSeparatorFormula(),
                                                                              getDayOfWeekSeparator(), section );
                int dayOfWeekPosition = FormulaValueHelper.getFormInteger( getDayOfWeekPositionFormula(),
                                                                           getDayOfWeekPosition(), section );
                int dayOfWeekEnclosure = FormulaValueHelper.getFormInteger( getDayOfWeekEnclosureFormula(),
                                                                            getDayOfWeekEnclosure(), section );
                // Argument order must match the CellStyle constructor, with the resolved selector
                // first.
                CellStyle style = new CellStyle( dateWindowsDefaultType, dateOrder, yearType, monthType, dayType,
                                                 dayOfWeekType, dateEraType, dateCalendarType, dateZeroSeparator,
                                                 dateFirstSeparator, dateSecondSeparator, dateThirdSeparator,
                                                 dayOfWeekSeparator, dayOfWeekPosition, dayOfWeekEnclosure );
                return dateValueFormatter.formatWithType( printSection, style, dateValue );
            }
            // Non-2 date selectors are passed to the formatter together with the datePart flag.
            return dateValueFormatter.formatValue( printSection, dateWindowsDefaultType, datePart, dateValue );
        }
        // Time part: the same selector logic with systemDefaultTimeType.
        int type = getSystemDefaultTimeType();
        if( getSystemDefaultTimeTypeFormula() != null )
        {
            type = FormulaValueHelper.getFormInteger( getSystemDefaultTimeTypeFormula(), getSystemDefaultTimeType(),
                                                      section );
        }
        if( type == 2 )
        {
            // The time settings are resolved like the date settings above, each with its own
            // formula.
            int timeBase = FormulaValueHelper.getFormInteger( getTimeBaseFormula(), getTimeBase(), section );
            int amPmOrder = FormulaValueHelper.getFormInteger( getAmPmOrderFormula(), getAmPmOrder(), section );
            int hourType = FormulaValueHelper.getFormInteger( getHourTypeFormula(), getHourType(), section );
            int minuteType = FormulaValueHelper.getFormInteger( getMinuteTypeFormula(), getMinuteType(), section );
            int secondType = FormulaValueHelper.getFormInteger( getSecondTypeFormula(), getSecondType(), section );
            String hourMinuteSeparator = FormulaValueHelper.getFormString( getHourMinuteSeparatorFormula(),
                                                                           getHourMinuteSeparator(), section );
            String minuteSecondSeparator = FormulaValueHelper.getFormString( getMinuteSecondSeparatorFormula(),
                                                                             getMinuteSecondSeparator(), section );
            String amString = FormulaValueHelper.getFormString( getAmStringFormula(), getAmString(), section );
            String pmString = FormulaValueHelper.getFormString( getPmStringFormula(), getPmString(), section );
            // The resolved selector, 2 here, goes first, followed by the nine resolved time
            // settings in constructor order.
            CellFormat cellFormat = new CellFormat( type, timeBase, amPmOrder, hourType, minuteType, secondType,
                                                    hourMinuteSeparator, minuteSecondSeparator, amString, pmString );
            return numberValueFormatter.formatWithType( printSection, cellFormat, dateValue );
        }
        // Non-2 time selectors are passed to numberValueFormatter as a predefined type.
        return numberValueFormatter.formatValue( printSection, type, datePart, dateValue );

    }

    /**
     * Returns the java.text format for numbers. While no number formula is attached the format is
     * built once from the stored values and cached; otherwise each call resolves every formula for
     * the current record and builds a fresh format that is not stored. The engine and layout come
     * from RenderSessionContext.current(), not from a parameter.
     */
    private final Format getNumberFormat()
    {
        // The cache is used only once the state is decided as default; a cleared cachedFormat
        // falls through and is rebuilt below.
        if( formatState == STATE_DEFAULT && cachedFormat != null )
        {
            return cachedFormat;
        }
        ReportField parent = getSection();
        RenderSession layout = RenderSessionContext.current();
        ReportEngine2 engine = RenderSessionContext.current().getEngine();
        if( formatState == STATE_UNKNOWN )
        {
            if( parent != null )
            {
                // A section with a value type of 0 or less takes the value type of getParent2()
                // before the format is built, and the change is stored on the section itself.
                if( parent.valueType <= 0 && parent.getParent2() != null )
                {
                    parent.valueType = parent.getParent2().valueType;
                }
            }

            // The default state needs every number formula getter to report null and the per-page
            // currency option to be off, because the per-page symbol handling below runs only on
            // the custom path.
            if( systemDefaultNumberTypeFormula == null && getSuppressIfZeroFormula() == null
                && getNegativeTypeFormula() == null && getUseThousandSeparatorsFormula() == null
                && getUseLeadingZeroFormula() == null && getNDecimalPlacesFormula() == null
                && getRoundingTypeFormula() == null && getRoundingModeFormula() == null
                && getCurrencySymbolTypeFormula() == null && getUseOneCurrencySymbolPerPageFormula() == null
                && getCurrencyPositionFormula() == null && getThousandSeparatorsSymbolFormula() == null
                && getDecimalSeparatorsSymbolFormula() == null && getCurrencySymbolFormula() == null
                && !isUseOneCurrencySymbolPerPage() && getAllowFieldClippingFormula() == null
                && getUseReverseSignForDisplayFormula() == null && currencySeparatorFormula == null )
            {
                formatState = STATE_DEFAULT;
            }
            else
            {
                formatState = STATE_CUSTOM;
            }
        }
        // without an own numeral language the engine's is used
        final int language = getNumeralLanguage() == -1 ? engine.getPageIndex() : getNumeralLanguage();
        // Default path: stored values only, built once and kept in cachedFormat until a setter
        // clears it.
        if( formatState == STATE_DEFAULT )
        {
            cachedFormat = FormatFactory.createNumberFormat( engine.dataLocale, getSystemDefaultNumberType(),
                                                             isSuppressIfZero(), getNegativeType(),
                                                             isUseThousandSeparators(), isUseLeadingZero(),
                                                             getNDecimalPlaces(), getRoundingType(), getRoundingMode(),
                                                             getCurrencySymbolType(), isUseOneCurrencySymbolPerPage(),
                                                             getCurrencyPosition(), getThousandSeparatorsSymbol(),
                                                             getDecimalSeparatorsSymbol(), getCurrencySymbol(),
                                                             getCurrencySeparator(), parent.valueType,
                                                             getZeroValueString(), isUseReverseSignForDisplay(),
                                                             language );
            return cachedFormat;
        }
        // This formula is read through the field while the others use getters; every one is
        // resolved against the section passed as declaration.
        int systemDefaultNumberType = FormulaValueHelper.getFormInteger( systemDefaultNumberTypeFormula,
                                                                         this.systemDefaultNumberType, parent );
        boolean suppressIfZero = FormulaValueHelper.getFormBoolean( getSuppressIfZeroFormula(), isSuppressIfZero(), parent );
        int negativeType = FormulaValueHelper.getFormInteger( getNegativeTypeFormula(), getNegativeType(), parent );
        boolean isUseThousandSeparators = FormulaValueHelper.getFormBoolean( getUseThousandSeparatorsFormula(),
                                                                             isUseThousandSeparators(), parent );
        boolean isUseLeadingZero = FormulaValueHelper.getFormBoolean( getUseLeadingZeroFormula(), isUseLeadingZero(),
                                                                      parent );
        int nDecimalPlaces = FormulaValueHelper.getFormInteger( getNDecimalPlacesFormula(), getNDecimalPlaces(), parent );
        // The rounding type goes through evaluateNegatedFormula, unlike the other integer
        // settings, because it is stored with the opposite sign.
        int roundingType = evaluateNegatedFormula( engine, getRoundingTypeFormula(), getRoundingType(), parent );
        int roundingMode = FormulaValueHelper.getFormInteger( getRoundingModeFormula(), getRoundingMode(), parent );
        int currencySymbolType = FormulaValueHelper.getFormInteger( getCurrencySymbolTypeFormula(),
                                                                    getCurrencySymbolType(), parent );
        int currencyPosition = FormulaValueHelper.getFormInteger( getCurrencyPositionFormula(), getCurrencyPosition(),
                                                                  parent );
        String thousandSeparatorsSymbol = FormulaValueHelper.getFormString( getThousandSeparatorsSymbolFormula(),
                                                                            getThousandSeparatorsSymbol(), parent );
        String decimalSeparatorsSymbol = FormulaValueHelper.getFormString( getDecimalSeparatorsSymbolFormula(),
                                                                           getDecimalSeparatorsSymbol(), parent );
        String currencySeparator = FormulaValueHelper.getFormString( currencySeparatorFormula, getCurrencySeparator(),
                                                                     parent );
        boolean useReverseSignForDisplay = FormulaValueHelper.getFormBoolean( getUseReverseSignForDisplayFormula(),
                                                                              isUseReverseSignForDisplay(), parent );
        boolean useOneCurrencySymbolPerPage = FormulaValueHelper.getFormBoolean( getUseOneCurrencySymbolPerPageFormula(),
                                                                                 isUseOneCurrencySymbolPerPage(),
                                                                                 parent );
        String currencySymbol = FormulaValueHelper.getFormString( getCurrencySymbolFormula(), getCurrencySymbol(), parent );

        // with one currency symbol per page the symbol may be omitted here
        if( useOneCurrencySymbolPerPage )
        {
            int pageWidth = engine.pageWidth; // the number of the page
            // The symbol is dropped when this element showed it on the page already.
            if( layout.findCell( this ).advanceIndex( pageWidth ) )
            {
                // Only the symbol is blanked; currency type and position stay, so FormatFactory
                // still gets the currency setup with an empty symbol.
                currencySymbol = "";
            }
        }

        // Built per call and not stored in cachedFormat, so record-dependent formulas take effect
        // for each value.
        return FormatFactory.createNumberFormat( engine.dataLocale, systemDefaultNumberType, suppressIfZero, negativeType,
                                                 isUseThousandSeparators, isUseLeadingZero, nDecimalPlaces,
                                                 roundingType, roundingMode, currencySymbolType,
                                                 useOneCurrencySymbolPerPage, currencyPosition,
                                                 thousandSeparatorsSymbol, decimalSeparatorsSymbol, currencySymbol,
                                                 currencySeparator, parent.valueType, getZeroValueString(),
                                                 useReverseSignForDisplay, language );
    }

    /**
     * Get the current time format.
     *
     * @param engine the report engine
     * @return The format.
     */
    private final DateFormat getTimeFormat( ReportEngine2 engine )
    {
        // The formula check runs once, while the state is unknown; its result picks between a
        // cached default format and a per-call format.
        if( timeFormatState == STATE_UNKNOWN )
        {
            // systemDefaultTimeTypeFormula is checked through the field and the others through
            // getters; all must be null for the default state.
            if( getTimeBaseFormula() == null && getAmPmOrderFormula() == null && getHourTypeFormula() == null
                && getMinuteTypeFormula() == null && getSecondTypeFormula() == null
                && getHourMinuteSeparatorFormula() == null && getMinuteSecondSeparatorFormula() == null
                && getAmStringFormula() == null && getPmStringFormula() == null
                && systemDefaultTimeTypeFormula == null )
            {
                timeFormatState = STATE_DEFAULT;
            }
            else
            {
                timeFormatState = STATE_CUSTOM;
            }
        }
        // without an own numeral language the engine's is used
        final int language = getNumeralLanguage() == -1 ? engine.getPageIndex() : getNumeralLanguage();
        if( timeFormatState == STATE_DEFAULT )
        {
            // Built on first use and reused for every later time value of this element.
            if( timeFormat != null )
            {
                return timeFormat;
            }
            else
            {
                // Passes the stored systemDefaultTimeType field and engine.locale; the time zone
                // also comes from the engine.
                return timeFormat = FormatFactory.createTimeFormat( engine.locale, systemDefaultTimeType,
                                                                    getTimeBase(), getAmPmOrder(), getHourType(),
                                                                    getMinuteType(), getSecondType(),
                                                                    getHourMinuteSeparator(),
                                                                    getMinuteSecondSeparator(), getAmString(),
                                                                    getPmString(), language, engine.getTimeZone() );
            }
        }
        // Each argument resolves its formula against the section, so the format is rebuilt for
        // every value on this path.
        return timeFormat = FormatFactory.createTimeFormat( engine.locale,
                                                            FormulaValueHelper.getFormInteger( systemDefaultTimeTypeFormula, systemDefaultTimeType, section ),
                                                            FormulaValueHelper.getFormInteger( getTimeBaseFormula(), getTimeBase(), section ),
                                                            FormulaValueHelper.getFormInteger( getAmPmOrderFormula(), getAmPmOrder(), section ),
                                                            FormulaValueHelper.getFormInteger( getHourTypeFormula(), getHourType(), section ),
                                                            FormulaValueHelper.getFormInteger( getMinuteTypeFormula(), getMinuteType(), section ),
                                                            FormulaValueHelper.getFormInteger( getSecondTypeFormula(), getSecondType(), section ),
                                                            FormulaValueHelper.getFormString( getHourMinuteSeparatorFormula(), getHourMinuteSeparator(), section ),
                                                            FormulaValueHelper.getFormString( getMinuteSecondSeparatorFormula(), getMinuteSecondSeparator(), section ),
                                                            FormulaValueHelper.getFormString( getAmStringFormula(), getAmString(), section ),
                                                            FormulaValueHelper.getFormString( getPmStringFormula(), getPmString(), section ),
                                                            language, engine.getTimeZone() );
    }

    /**
     * Get the current date format.
     *
     * @param engine the report engine
     * @return The date format.
     */
    private final DateFormat getDateFormat( ReportEngine2 engine )
    {
        // Decided once, on the first call while the state is unknown.
        if( dateFormatState == STATE_UNKNOWN )
        {
            // All date formula getters must report null for the default state; the AM/PM and other
            // time formulas play no part here.
            if( getDateOrderFormula() == null && getYearTypeFormula() == null && getMonthTypeFormula() == null
                && getDayTypeFormula() == null && getDayOfWeekTypeFormula() == null
                && getDateWindowsDefaultTypeFormula() == null && getDateEraTypeFormula() == null
                && getDateCalendarTypeFormula() == null && getDateZeroSeparatorFormula() == null
                && getDateFirstSeparatorFormula() == null && getDateSecondSeparatorFormula() == null
                && getDateThirdSeparatorFormula() == null && getDayOfWeekSeparatorFormula() == null
                && getDayOfWeekPositionFormula() == null && getDayOfWeekEnclosureFormula() == null )
            {
                dateFormatState = STATE_DEFAULT;
            }
            else
            {
                dateFormatState = STATE_CUSTOM;
            }
        }
        // without an own numeral language the engine's is used
        final int language = getNumeralLanguage() == -1 ? engine.getPageIndex() : getNumeralLanguage();
        if( dateFormatState == STATE_DEFAULT )
        {
            // Built on first use and reused for every later date value of this element.
            if( dateFormat != null )
            {
                return dateFormat;
            }
            else
            {
                // Passes the stored dateWindowsDefaultType field together with the other stored
                // date settings in FormatFactory's argument order.
                return dateFormat = FormatFactory.createDateFormat( engine.locale, getDateOrder(), getYearType(),
                                                                    getMonthType(), getDayType(), getDayOfWeekType(),
                                                                    dateWindowsDefaultType, getDateEraType(),
                                                                    getDateCalendarType(), getDateZeroSeparator(),
                                                                    getDateFirstSeparator(), getDateSecondSeparator(),
                                                                    getDateThirdSeparator(), getDayOfWeekSeparator(),
                                                                    getDayOfWeekPosition(), getDayOfWeekEnclosure(),
                                                                    language, engine.getTimeZone() );
            }
        }
        // Each argument resolves its formula against the section; the selector formula is read
        // through the field, the rest through getters.
        return dateFormat = FormatFactory.createDateFormat( engine.locale,
                                                            FormulaValueHelper.getFormInteger( getDateOrderFormula(), getDateOrder(), section ),
                                                            FormulaValueHelper.getFormInteger( getYearTypeFormula(), getYearType(), section ),
                                                            FormulaValueHelper.getFormInteger( getMonthTypeFormula(), getMonthType(), section ),
                                                            FormulaValueHelper.getFormInteger( getDayTypeFormula(), getDayType(), section ),
                                                            FormulaValueHelper.getFormInteger( getDayOfWeekTypeFormula(), getDayOfWeekType(), section ),
                                                            FormulaValueHelper.getFormInteger( dateWindowsDefaultTypeFormula, dateWindowsDefaultType, section ),
                                                            FormulaValueHelper.getFormInteger( getDateEraTypeFormula(), getDateEraType(), section ),
                                                            FormulaValueHelper.getFormInteger( getDateCalendarTypeFormula(), getDateCalendarType(), section ),
                                                            FormulaValueHelper.getFormString( getDateZeroSeparatorFormula(), getDateZeroSeparator(), section ),
                                                            FormulaValueHelper.getFormString( getDateFirstSeparatorFormula(), getDateFirstSeparator(), section ),
                                                            FormulaValueHelper.getFormString( getDateSecondSeparatorFormula(), getDateSecondSeparator(), section ),
                                                            FormulaValueHelper.getFormString( getDateThirdSeparatorFormula(), getDateThirdSeparator(), section ),
                                                            FormulaValueHelper.getFormString( getDayOfWeekSeparatorFormula(), getDayOfWeekSeparator(), section ),
                                                            FormulaValueHelper.getFormInteger( getDayOfWeekPositionFormula(), getDayOfWeekPosition(), section ),
                                                            FormulaValueHelper.getFormInteger( getDayOfWeekEnclosureFormula(), getDayOfWeekEnclosure(), section ),
                                                            language, engine.getTimeZone() );
    }

    /**
     * Evaluates the formula with the negated value and negates the result.
     *
     * @param engine the report engine
     * @param pf the formula
     * @param value the value used if there is no formula
     * @param declaration The declaration element.
     * @return The value to use.
     */
    private final int evaluateNegatedFormula( ReportEngine2 engine, PropertyFormula pf, int value, ReportField declaration )
    {
        // The value is negated before the helper and the result negated after, so the formula is
        // given and returns the rounding type with the opposite sign. For example, a stored -2 is
        // offered as 2; a formula returning 3 gives -3, and if the helper returns the offered 2
        // the result is -2 again.
        return -FormulaValueHelper.getFormInteger( pf, -value, declaration );
    }

    /**
     * @param engine the report engine
     * @return The roundingType to use.
     */
    final int evaluateRoundingType( ReportEngine2 engine )
    {
        // Same resolution getNumberFormat uses for the rounding type, with the element's section
        // as the declaration.
        return evaluateNegatedFormula( engine, getRoundingTypeFormula(), getRoundingType(), section );
    }

    /**
     * @param engine the report engine
     * @return The currencySymbolPerPage to use.
     */
    final boolean evaluateUseOneCurrencySymbolPerPage( ReportEngine2 engine )
    {
        // Reads the fields directly rather than the getters and resolves the formula against the
        // section.
        return FormulaValueHelper.getFormBoolean( useOneCurrencySymbolPerPageFormula, useOneCurrencySymbolPerPage,
                                                  section );
    }

    /**
     * Sets a date-time property formula by its property id.
     *
     * @param propertyId the property id
     * @param formula the formula
     */
    final void setDateTimePropertyFormula( int propertyId, ReportField formula )
    {
        // Routes a formula by property id to its setter; unknown ids are ignored. A non-null
        // argument that is not a PropertyFormula makes the cast throw ClassCastException.
        switch( propertyId )
        {
            case 1058:
                setDateTimeOrderFormula( (PropertyFormula)formula );
                break;
            case 1059:
                setDateTimeSeparatorFormula( (PropertyFormula)formula );
                break;
            default:
                break;
        }
    }

    /**
     * Sets a time property formula by its property id.
     *
     * @param propertyId the property id
     * @param formula the formula
     */
    final void setTimePropertyFormula( int propertyId, ReportField formula )
    {
        // Routes the time ids 1049 to 1057 and 1001039 to their formula setters; other ids do
        // nothing.
        switch( propertyId )
        {
            case 1049:
                setTimeBaseFormula( (PropertyFormula)formula );
                break;
            case 1050:
                setAmPmOrderFormula( (PropertyFormula)formula );
                break;
            case 1051:
                setHourTypeFormula( (PropertyFormula)formula );
                break;
            case 1052:
                setMinuteTypeFormula( (PropertyFormula)formula );
                break;
            case 1053:
                setSecondTypeFormula( (PropertyFormula)formula );
                break;
            case 1054:
                setHourMinuteSeparatorFormula( (PropertyFormula)formula );
                break;
            case 1055:
                setMinuteSecondSeparatorFormula( (PropertyFormula)formula );
                break;
            case 1056:
                setAmStringFormula( (PropertyFormula)formula );
                break;
            case 1057:
                setPmStringFormula( (PropertyFormula)formula );
                break;
            case 1001039:
                setSystemDefaultTimeTypeFormula( (PropertyFormula)formula );
                break;
            default:
                break;
        }
    }

    /**
     * Sets a boolean property formula by its property id.
     *
     * @param propertyId the property id
     * @param formula the formula
     */
    final void setBooleanPropertyFormula( int propertyId, ReportField formula )
    {
        // Only id 1060 is routed; every other id is ignored.
        switch( propertyId )
        {
            case 1060:
                setBooleanOutputTypeFormula( (PropertyFormula)formula );
                break;
            default:
                break;
        }
    }

    /**
     * Sets a number property formula by its property id.
     *
     * @param propertyId the property id
     * @param formula the formula
     */
    final void setNumberPropertyFormula( int propertyId, ReportField formula )
    {
        // Routes the number ids to their formula setters, which also reset the number format cache
        // and state, except the clipping setter; id 1033 has no formula and falls to the default.
        switch( propertyId )
        {
            case 1019:
                setSuppressIfZeroFormula( (PropertyFormula)formula );
                break;
            case 1020:
                setNegativeTypeFormula( (PropertyFormula)formula );
                break;
            case 1021:
                setUseThousandSeparatorsFormula( (PropertyFormula)formula );
                break;
            case 1022:
                setUseLeadingZeroFormula( (PropertyFormula)formula );
                break;
            case 1023:
                setNDecimalPlacesFormula( (PropertyFormula)formula );
                break;
            case 1024:
                setRoundingTypeFormula( (PropertyFormula)formula );
                break;
            case 1025:
                setCurrencySymbolTypeFormula( (PropertyFormula)formula );
                break;
            case 1026:
                setUseOneCurrencySymbolPerPageFormula( (PropertyFormula)formula );
                break;
            case 1027:
                setCurrencyPositionFormula( (PropertyFormula)formula );
                break;
            case 1028:
                setThousandSeparatorsSymbolFormula( (PropertyFormula)formula );
                break;
            case 1029:
                setDecimalSeparatorsSymbolFormula( (PropertyFormula)formula );
                break;
            case 1030:
                setCurrencySymbolFormula( (PropertyFormula)formula );
                break;
            case 1031:
                setAllowFieldClippingFormula( (PropertyFormula)formula );
                break;
            case 1032:
                setUseReverseSignForDisplayFormula( (PropertyFormula)formula );
                break;
            case 1303:
                setCurrencySeparatorFormula( (PropertyFormula)formula );
                break;
            case 1001040:
                setSystemDefaultNumberTypeFormula( (PropertyFormula)formula );
                break;
            default:
                break;
        }
    }

    /**
     * Sets a date property formula by its property id.
     *
     * @param propertyId the property id
     * @param formula the formula
     */
    final void setDatePropertyFormula( int propertyId, ReportField formula )
    {
        // Routes the date ids 1034 to 1048 to their formula setters; other ids do nothing.
        switch( propertyId )
        {
            case 1034:
                setDateOrderFormula( (PropertyFormula)formula );
                break;
            case 1035:
                setYearTypeFormula( (PropertyFormula)formula );
                break;
            case 1036:
                setMonthTypeFormula( (PropertyFormula)formula );
                break;
            case 1037:
                setDayTypeFormula( (PropertyFormula)formula );
                break;
            case 1038:
                setDayOfWeekTypeFormula( (PropertyFormula)formula );
                break;
            case 1039:
                setDateWindowsDefaultTypeFormula( (PropertyFormula)formula );
                break;
            case 1040:
                setDateEraTypeFormula( (PropertyFormula)formula );
                break;
            case 1041:
                setDateCalendarTypeFormula( (PropertyFormula)formula );
                break;
            case 1042:
                setDateZeroSeparatorFormula( (PropertyFormula)formula );
                break;
            case 1043:
                setDateFirstSeparatorFormula( (PropertyFormula)formula );
                break;
            case 1044:
                setDateSecondSeparatorFormula( (PropertyFormula)formula );
                break;
            case 1045:
                setDateThirdSeparatorFormula( (PropertyFormula)formula );
                break;
            case 1046:
                setDayOfWeekSeparatorFormula( (PropertyFormula)formula );
                break;
            case 1047:
                setDayOfWeekPositionFormula( (PropertyFormula)formula );
                break;
            case 1048:
                setDayOfWeekEnclosureFormula( (PropertyFormula)formula );
                break;
            default:
                break;
        }
    }

    /**
     * Reads a property that all format groups share.
     *
     * @param propertyId the property id
     * @param value the value
     */
    final void readCommonProperty( int propertyId, String value )
    {
        // Handles the ids all groups share: 1018 switches the system default selectors and 1095
        // sets the numeral language. Boolean.valueOf gives true only for the text true in any
        // case, and Integer.parseInt throws NumberFormatException for non-numeric text.
        switch( propertyId )
        {
            case 1018:
                applySystemDefaults( Boolean.valueOf( value ).booleanValue() );
                break;
            case 1095:
                numeralLanguage = Integer.parseInt( value );
                break;
            default:
                break;
        }
    }

    /**
     * Reads a boolean format property.
     *
     * @param propertyId the property id
     * @param value the value
     */
    final void readBooleanProperty( int propertyId, String value )
    {
        // Only id 1060 is read; other ids are ignored and, unlike in the other readers, not passed
        // to readCommonProperty.
        switch( propertyId )
        {
            case 1060:
                booleanOutputType = Integer.parseInt( value );
                break;
            default:
                break;
        }
    }

    /**
     * Reads a number format property.
     *
     * @param propertyId the property id
     * @param value the value
     */
    final void readNumberProperty( int propertyId, String value )
    {
        switch( propertyId )
        {
            // Fields are assigned directly below, so most cases run no setter side effects such as
            // clearing cachedFormat.
            case 1018:
                applySystemDefaults( Boolean.parseBoolean( value ) );
                break;
            case 1019:
                // The Boolean result is unboxed into the field; only the text true, in any case,
                // gives true.
                suppressIfZero = Boolean.valueOf( value );
                break;
            case 1020:
                negativeType = Integer.parseInt( value );
                break;
            case 1021:
                useThousandSeparators = Boolean.valueOf( value );
                break;
            case 1022:
                useLeadingZero = Boolean.valueOf( value );
                break;
            case 1023:
                nDecimalPlaces = Integer.parseInt( value );
                break;
            case 1024:
                // Stored as the XML value minus 11: an XML value of 9 becomes -2, the default.
                roundingType = Integer.parseInt( value ) - 11;
                break;
            case 1025:
                currencySymbolType = Integer.parseInt( value );
                if( currencySymbolType != 0 && getSystemDefaultNumberType() != 2 )
                {
                    setSystemDefaultNumberType( 6 );
                }
                break;
            case 1026:
                useOneCurrencySymbolPerPage = Boolean.valueOf( value );
                break;
            case 1027:
                currencyPosition = Integer.parseInt( value );
                break;
            case 1028:
                thousandSeparatorsSymbol = value;
                break;
            case 1029:
                decimalSeparatorsSymbol = value;
                break;
            case 1030:
                currencySymbol = value;
                break;
            case 1031:
                allowFieldClipping = Boolean.valueOf( value );
                break;
            case 1032:
                useReverseSignForDisplay = Boolean.valueOf( value );
                break;
            case 1033:
                // The marker text <Default Format> clears the zero value string, so
                // writeNumberProperties omits it; any other text, including the empty string, is
                // kept.
                if( value.equals( "<Default Format>" ) )
                {
                    zeroValueString = null;
                    break;
                }
                zeroValueString = value;
                break;
            case 1303:
                currencySeparator = value;
                break;
            case 2024:
                roundingMode = Integer.parseInt( value );
                break;
            case 1001040:
                // The parsed type becomes 6 when a non-zero currency symbol type is already set
                // and the parsed type is not 2; for example currencySymbolType 1 and an incoming 4
                // store 6, while an incoming 2 stays 2.
                systemDefaultNumberType = Integer.parseInt( value );
                if( currencySymbolType != 0 && getSystemDefaultNumberType() != 2 )
                {
                    systemDefaultNumberType = 6;
                }
                break;
            default:
                // Unmatched ids fall back to readCommonProperty, which covers 1095.
                readCommonProperty( propertyId, value );
                break;
        }
    }

    /**
     * Reads a date format property.
     *
     * @param propertyId the property id
     * @param value the value
     */
    final void readDateProperty( int propertyId, String value )
    {
        // Assigns the date fields directly from the text value; numeric ids use Integer.parseInt,
        // string ids store the text as is.
        switch( propertyId )
        {
            case 1018:
                applySystemDefaults( Boolean.parseBoolean( value ) );
                break;
            case 1034:
                // No range check here, unlike setDateOrder.
                dateOrder = Integer.parseInt( value );
                break;
            case 1035:
                yearType = Integer.parseInt( value );
                break;
            case 1036:
                monthType = Integer.parseInt( value );
                break;
            case 1037:
                dayType = Integer.parseInt( value );
                break;
            case 1038:
                dayOfWeekType = Integer.parseInt( value );
                break;
            case 1039:
                dateWindowsDefaultType = Integer.parseInt( value );
                break;
            case 1040:
                dateEraType = Integer.parseInt( value );
                break;
            case 1041:
                dateCalendarType = Integer.parseInt( value );
                break;
            case 1042:
                dateZeroSeparator = value;
                break;
            case 1043:
                dateFirstSeparator = value;
                break;
            case 1044:
                dateSecondSeparator = value;
                break;
            case 1045:
                dateThirdSeparator = value;
                break;
            case 1046:
                dayOfWeekSeparator = value;
                break;
            case 1047:
                dayOfWeekPosition = Integer.parseInt( value );
                break;
            case 1048:
                dayOfWeekEnclosure = Integer.parseInt( value );
                break;
            default:
                // Unmatched ids, such as 1095, fall back to readCommonProperty.
                readCommonProperty( propertyId, value );
                break;
        }
    }

    /**
     * Reads a time format property.
     *
     * @param propertyId the property id
     * @param value the value
     */
    final void readTimeProperty( int propertyId, String value )
    {
        // Assigns the time fields directly from the text value, parsing the numeric ids.
        switch( propertyId )
        {
            case 1018:
                applySystemDefaults( Boolean.parseBoolean( value ) );
                break;
            case 1049:
                timeBase = Integer.parseInt( value );
                break;
            case 1050:
                amPmOrder = Integer.parseInt( value );
                break;
            case 1051:
                hourType = Integer.parseInt( value );
                break;
            case 1052:
                minuteType = Integer.parseInt( value );
                break;
            case 1053:
                secondType = Integer.parseInt( value );
                break;
            case 1054:
                hourMinuteSeparator = value;
                break;
            case 1055:
                minuteSecondSeparator = value;
                break;
            case 1056:
                amString = value;
                break;
            case 1057:
                pmString = value;
                break;
            case 1001039:
                systemDefaultTimeType = Integer.parseInt( value );
                break;
            default:
                // Unmatched ids fall back to readCommonProperty.
                readCommonProperty( propertyId, value );
                break;
        }
    }

    /**
     * Reads a date-time format property.
     *
     * @param propertyId the property id
     * @param value the value
     */
    final void readDateTimeProperty( int propertyId, String value )
    {
        // Handles the date-time ids 1058 and 1059 plus 1018.
        switch( propertyId )
        {
            case 1018:
                applySystemDefaults( Boolean.parseBoolean( value ) );
                break;
            case 1058:
                dateTimeOrder = Integer.parseInt( value );
                break;
            case 1059:
                dateTimeSeparator = value;
                break;
            default:
                // Unlike the date, time and number readers, unknown ids are not passed to
                // readCommonProperty, so 1095 is ignored here.
                break;
        }
    }

    /**
     * Stores a formula straight into its field by propertyIndex, with no clearField or
     * attachFormula call and no change to any cache or state field; ids not handled here go to the
     * superclass. Every id the formula setters in this class use appears here except 1010, the
     * manual format formula.
     */
    @Override
    void setFormulaByProperty( PropertyFormula formula )
    {
        switch( formula.propertyIndex )
        {
            case 1019:
                suppressIfZeroFormula = formula;
                break;
            case 1020:
                negativeTypeFormula = formula;
                break;
            case 1021:
                useThousandSeparatorsFormula = formula;
                break;
            case 1022:
                useLeadingZeroFormula = formula;
                break;
            case 1023:
                nDecimalPlacesFormula = formula;
                break;
            case 1024:
                roundingTypeFormula = formula;
                break;
            case 1025:
                currencySymbolTypeFormula = formula;
                break;
            case 1026:
                useOneCurrencySymbolPerPageFormula = formula;
                break;
            case 1027:
                currencyPositionFormula = formula;
                break;
            case 1028:
                thousandSeparatorsSymbolFormula = formula;
                break;
            case 1029:
                decimalSeparatorsSymbolFormula = formula;
                break;
            case 1030:
                currencySymbolFormula = formula;
                break;
            case 1031:
                allowFieldClippingFormula = formula;
                break;
            case 1032:
                useReverseSignForDisplayFormula = formula;
                break;
            case 1034:
                dateOrderFormula = formula;
                break;
            case 1035:
                yearTypeFormula = formula;
                break;
            case 1036:
                monthTypeFormula = formula;
                break;
            case 1037:
                dayTypeFormula = formula;
                break;
            case 1038:
                dayOfWeekTypeFormula = formula;
                break;
            case 1039:
                dateWindowsDefaultTypeFormula = formula;
                break;
            case 1040:
                dateEraTypeFormula = formula;
                break;
            case 1041:
                dateCalendarTypeFormula = formula;
                break;
            case 1042:
                dateZeroSeparatorFormula = formula;
                break;
            case 1043:
                dateFirstSeparatorFormula = formula;
                break;
            case 1044:
                dateSecondSeparatorFormula = formula;
                break;
            case 1045:
                dateThirdSeparatorFormula = formula;
                break;
            case 1046:
                dayOfWeekSeparatorFormula = formula;
                break;
            case 1047:
                dayOfWeekPositionFormula = formula;
                break;
            case 1048:
                dayOfWeekEnclosureFormula = formula;
                break;
            case 1049:
                timeBaseFormula = formula;
                break;
            case 1050:
                amPmOrderFormula = formula;
                break;
            case 1051:
                hourTypeFormula = formula;
                break;
            case 1052:
                minuteTypeFormula = formula;
                break;
            case 1053:
                secondTypeFormula = formula;
                break;
            case 1054:
                hourMinuteSeparatorFormula = formula;
                break;
            case 1055:
                minuteSecondSeparatorFormula = formula;
                break;
            case 1056:
                amStringFormula = formula;
                break;
            case 1057:
                pmStringFormula = formula;
                break;
            case 1058:
                dateTimeOrderFormula = formula;
                break;
            case 1059:
                dateTimeSeparatorFormula = formula;
                break;
            case 1060:
                booleanOutputTypeFormula = formula;
                break;
            case 1303:
                currencySeparatorFormula = formula;
                break;
            case 2024:
                roundingModeFormula = formula;
                break;
            case 1001039:
                systemDefaultTimeTypeFormula = formula;
                break;
            case 1001040:
                systemDefaultNumberTypeFormula = formula;
                break;
            default:
                super.setFormulaByProperty( formula );
                break;
        }
    }

    /**
     * Assigns the section after type checks: a field of type 10 sets the decimal places to 0,
     * matching loadNumberDefaults, and a field of type 13 must be a PropertyFormula with formula
     * type 0, otherwise IllegalArgumentException is thrown before the section changes. A type 13
     * field of another class fails the cast with ClassCastException; a null field skips the checks
     * and is passed on.
     */
    public final void setField( ReportField field )
    {
        if( field != null )
        {
            switch( field.type )
            {
                case 10:
                    nDecimalPlaces = 0;
                    break;
                case 13:
                    if( ( (PropertyFormula)field ).getFormulaType() != 0 )
                    {
                        throw new IllegalArgumentException( "Invalid formula type. Only user formulas are valid here." );
                    }
                    break;
                default:
                    break;
            }
        }
        super.setSection( field );
    }

    /**
     * Extends the superclass list with the format formulas, taken through their getters, and the
     * manual format formula; the list from super.getFormulas must accept add.
     */
    @Override
    public List<PropertyFormula> getFormulas()
    {
        List<PropertyFormula> list = super.getFormulas();
        list.add( getAllowFieldClippingFormula() );
        list.add( getAmPmOrderFormula() );
        list.add( getAmStringFormula() );
        list.add( getBooleanOutputTypeFormula() );
        list.add( getCurrencyPositionFormula() );
        list.add( getCurrencySymbolFormula() );
        list.add( getCurrencySymbolTypeFormula() );
        list.add( getDateCalendarTypeFormula() );
        list.add( getDateEraTypeFormula() );
        list.add( getDateZeroSeparatorFormula() );
        list.add( getDateOrderFormula() );
        list.add( getDateFirstSeparatorFormula() );
        list.add( getDateSecondSeparatorFormula() );
        list.add( getDateThirdSeparatorFormula() );
        list.add( getDateTimeOrderFormula() );
        list.add( getDateTimeSeparatorFormula() );
        list.add( getDateWindowsDefaultTypeFormula() );
        list.add( getSystemDefaultTimeTypeFormula() );
        list.add( getSystemDefaultNumberTypeFormula() );
        list.add( getDayOfWeekEnclosureFormula() );
        list.add( getDayOfWeekPositionFormula() );
        list.add( getDayOfWeekSeparatorFormula() );
        list.add( getDayOfWeekTypeFormula() );
        list.add( getDayTypeFormula() );
        list.add( getDecimalSeparatorsSymbolFormula() );
        list.add( getHourMinuteSeparatorFormula() );
        list.add( getHourTypeFormula() );
        list.add( getMinuteSecondSeparatorFormula() );
        list.add( getMinuteTypeFormula() );
        list.add( getMonthTypeFormula() );
        list.add( getNDecimalPlacesFormula() );
        list.add( getNegativeTypeFormula() );
        list.add( getPmStringFormula() );
        list.add( getUseReverseSignForDisplayFormula() );
        list.add( getRoundingModeFormula() );
        list.add( getRoundingTypeFormula() );
        list.add( getSecondTypeFormula() );
        list.add( getSuppressIfZeroFormula() );
        list.add( getThousandSeparatorsSymbolFormula() );
        list.add( getTimeBaseFormula() );
        list.add( getUseLeadingZeroFormula() );
        list.add( getUseOneCurrencySymbolPerPageFormula() );
        list.add( getUseThousandSeparatorsFormula() );
        list.add( getYearTypeFormula() );
        list.add( getManualFormatFormula() );
        return list;
    }

    /**
     * Returns the raw field without a FormulaProperties wrapper.
     */
    @Override
    public PropertyFormula getManualFormatFormula()
    {
        return manualFormatFormula;
    }

    /**
     * Attaches under id 1010, which setFormulaByProperty leaves to the superclass.
     */
    @Override
    public void setManualFormatFormula( PropertyFormula formula )
    {
        PropertyFormula.clearField( manualFormatFormula );
        manualFormatFormula = attachFormula( formula, 1010, "manual format" );
    }

    /**
     * Handles one XML child of a format group: PropertyFormula elements go to the superclass and
     * its handler is returned, while other elements are single settings whose name selects the
     * property and whose value attribute holds the value. It returns null for every setting
     * element it consumes.
     */
    @Override
    public ElementHandler beginElement( ReportTag tag, String name, Attributes attributes, Map<String, Object> context )
        throws XmlElementException
    {
        String text = "";
        if( ReportTag.ofName( name ) == ReportTag.PropertyFormula )
        {
            return super.beginElement( tag, name, attributes, context );
        }
        // A null tag, or an element without a value attribute, leaves every setting unchanged.
        if( tag != null )
        {
            String value = attributes.getValue( "value" );
            if( value == null )
            {
                return null;
            }
            // The tag picks the reader, and the element name is then looked up in the matching
            // attribute enum.
            switch( tag )
            {
                case NumberProperties:
                    readNumberAttribute( name, value );
                    break;
                case DateProperties:
                    readDateAttribute( name, value );
                    break;
                case TimeProperties:
                    readTimeAttribute( name, value );
                    break;
                case DateTimeProperties:
                    readDateTimeAttribute( name, value );
                    break;
                case BooleanProperties:
                    readBooleanAttribute( name, value );
                    break;
                default:
                    // Other tags are passed to the superclass, but its result is dropped and null
                    // returned.
                    super.beginElement( tag, name, attributes, context );
                    break;
            }
        }
        return null;
    }

    /**
     * Reads an XML attribute that all format groups share.
     *
     * @param name the attribute name
     * @param value the value
     */
    final void readCommonAttribute( String name, String value )
    {
        NumberAttribute attribute = NumberAttribute.DefaultAttribute;
        try
        {
            attribute = NumberAttribute.valueOf( name );
        }
        catch( IllegalArgumentException e )
        {
            // unknown names keep the default attribute
        }
        // Only UseSystemDefaultFormat and NumeralLanguage act here. The date and time readers
        // reach this method for names their own enum lacks, so a NumeralLanguage element inside a
        // date or time group is handled here through NumberAttribute.
        switch( attribute )
        {
            case UseSystemDefaultFormat:
                applySystemDefaults( Boolean.valueOf( value ).booleanValue() );
                break;
            case NumeralLanguage:
                numeralLanguage = Integer.parseInt( value );
                break;
            default:
                break;
        }
    }

    /**
     * XML attribute names of the number and boolean properties.
     */
    public enum NumberAttribute
    {
        /**
         * Placeholder for unknown names; it matches no case in the readers.
         */
        DefaultAttribute,
        /**
         * valueOf matches the constant names exactly and the writers use name(), so renaming a
         * constant changes the XML element names read and written.
         */
        UseSystemDefaultFormat,
        SystemDefaultNumberType,
        NumeralLanguage,
        CurrencyPosition,
        CurrencySymbol,
        CurrencySeparator,
        CurrencySymbolType,
        UseOneCurrencySymbolPerPage,
        DecimalSeparatorsSymbol,
        NDecimalPlaces,
        UseLeadingZero,
        SuppressIfZero,
        ZeroValueString,
        ZeroValueStringSymbol,
        NegativeType,
        UseReverseSignForDisplay,
        AllowFieldClipping,
        UseThousandSeparators,
        ThousandSeparatorsSymbol,
        RoundingType,
        RoundingMode,
        /**
         * readBooleanAttribute accepts both booleanFormatOutputType and BooleanOutputType, while
         * writeBooleanProperties writes only BooleanOutputType.
         */
        booleanFormatOutputType,
        BooleanOutputType
    }

    /**
     * Reads an XML attribute of the number properties.
     *
     * @param name the attribute name
     * @param value the value
     */
    final void readNumberAttribute( String name, String value )
    {
        // Unknown names stay DefaultAttribute and are handed to readCommonAttribute by the default
        // case.
        NumberAttribute attribute = NumberAttribute.DefaultAttribute;
        try
        {
            attribute = NumberAttribute.valueOf( name );
        }
        catch( IllegalArgumentException e )
        {
            // unknown names keep the default attribute
        }
        // Most cases assign fields directly, so cachedFormat is cleared only where a setter is
        // called.
        switch( attribute )
        {
            case UseSystemDefaultFormat:
                applySystemDefaults( Boolean.parseBoolean( value ) );
                break;
            case CurrencyPosition:
                currencyPosition = Integer.parseInt( value );
                break;
            case CurrencySymbol:
                currencySymbol = value;
                break;
            case CurrencySeparator:
                currencySeparator = value;
                break;
            case CurrencySymbolType:
            {
                // The number type is switched to 6 first because setSystemDefaultNumberType( 6 )
                // sets currencySymbolType to 2, and setCurrencySymbolType afterwards restores the
                // parsed value. For example, value 1 with number type 4 ends with number type 6
                // and currency symbol type 1; with number type 2 only the currency type changes.
                int type = Integer.parseInt( value );
                if( type != 0 && getSystemDefaultNumberType() != 2 )
                {
                    setSystemDefaultNumberType( 6 );
                }
                setCurrencySymbolType( type );
                break;
            }
            case UseOneCurrencySymbolPerPage:
                useOneCurrencySymbolPerPage = Boolean.valueOf( value );
                break;
            case SuppressIfZero:
                suppressIfZero = Boolean.valueOf( value );
                break;
            case NegativeType:
                negativeType = Integer.parseInt( value );
                break;
            case UseLeadingZero:
                useLeadingZero = Boolean.valueOf( value );
                break;
            case NDecimalPlaces:
                nDecimalPlaces = Integer.parseInt( value );
                break;
            case RoundingType:
                // Stored as the XML value minus 11, the same conversion readNumberProperty uses.
                roundingType = Integer.parseInt( value ) - 11;
                break;
            case RoundingMode:
                roundingMode = Integer.parseInt( value );
                break;
            case UseThousandSeparators:
                // Goes through the setter, so cachedFormat is cleared as well.
                setUseThousandSeparators( Boolean.valueOf( value ).booleanValue() );
                break;
            case ThousandSeparatorsSymbol:
                thousandSeparatorsSymbol = value;
                break;
            case DecimalSeparatorsSymbol:
                decimalSeparatorsSymbol = value;
                break;
            case ZeroValueString:
                // The marker text <Default Format> maps to null, which writeNumberProperties
                // omits.
                if( value.equals( "<Default Format>" ) )
                {
                    zeroValueString = null;
                    break;
                }
                zeroValueString = value;
                break;
            case AllowFieldClipping:
                allowFieldClipping = Boolean.valueOf( value );
                break;
            case UseReverseSignForDisplay:
                useReverseSignForDisplay = Boolean.valueOf( value );
                break;
            case SystemDefaultNumberType:
                // As in readNumberProperty, a non-zero currency symbol type turns any parsed type
                // other than 2 into 6.
                systemDefaultNumberType = Integer.parseInt( value );
                if( currencySymbolType != 0 && getSystemDefaultNumberType() != 2 )
                {
                    systemDefaultNumberType = 6;
                }
                break;
            default:
                // Names not handled here, including NumeralLanguage, go to readCommonAttribute.
                readCommonAttribute( name, value );
                break;
        }
    }

    /**
     * Reads an XML attribute of the boolean properties.
     *
     * @param name the attribute name
     * @param value the value
     */
    final void readBooleanAttribute( String name, String value )
    {
        NumberAttribute attribute = NumberAttribute.DefaultAttribute;
        try
        {
            attribute = NumberAttribute.valueOf( name );
        }
        catch( IllegalArgumentException e )
        {
            // unknown names keep the default attribute
        }
        // Either spelling sets the output type; any other name is ignored.
        switch( attribute )
        {
            case BooleanOutputType:
            case booleanFormatOutputType:
                booleanOutputType = Integer.parseInt( value );
                break;
            default:
                break;
        }
    }

    /**
     * XML attribute names of the date, time and date-time properties.
     */
    public enum DateTimeAttribute
    {
        /**
         * Placeholder for unknown names; it matches no case in the date and time readers.
         */
        DefaultAttribute,
        /**
         * valueOf matches these names exactly and the writers use name(), so they must stay in
         * step with the XML.
         */
        UseSystemDefaultFormat,
        DateWindowsDefaultType,
        DateOrder,
        YearType,
        MonthType,
        DayType,
        DayOfWeekType,
        DateEraType,
        DateCalendarType,
        DateZeroSeparator,
        DateFirstSeparator,
        DateSecondSeparator,
        DateThirdSeparator,
        DayOfWeekSeparator,
        DayOfWeekPosition,
        DayOfWeekEnclosure,
        SystemDefaultTimeType,
        TimeBase,
        AmPmOrder,
        HourType,
        MinuteType,
        SecondType,
        HourMinuteSeparator,
        MinuteSecondSeparator,
        AmString,
        PmString,
        DateTimeOrder,
        DateTimeSeparator
    }

    /**
     * Reads an XML attribute of the date properties.
     *
     * @param name the attribute name
     * @param value the value
     */
    final void readDateAttribute( String name, String value )
    {
        DateTimeAttribute attribute = DateTimeAttribute.DefaultAttribute;
        try
        {
            attribute = DateTimeAttribute.valueOf( name );
        }
        catch( IllegalArgumentException e )
        {
            // unknown names keep the default attribute
        }
        // Date names assign their fields directly; a non-numeric value for a numeric name throws
        // NumberFormatException from Integer.parseInt.
        switch( attribute )
        {
            case UseSystemDefaultFormat:
                applySystemDefaults( Boolean.parseBoolean( value ) );
                break;
            case DateOrder:
                dateOrder = Integer.parseInt( value );
                break;
            case YearType:
                yearType = Integer.parseInt( value );
                break;
            case MonthType:
                monthType = Integer.parseInt( value );
                break;
            case DayType:
                dayType = Integer.parseInt( value );
                break;
            case DayOfWeekType:
                dayOfWeekType = Integer.parseInt( value );
                break;
            case DateEraType:
                dateEraType = Integer.parseInt( value );
                break;
            case DateCalendarType:
                dateCalendarType = Integer.parseInt( value );
                break;
            case DateZeroSeparator:
                dateZeroSeparator = value;
                break;
            case DateFirstSeparator:
                dateFirstSeparator = value;
                break;
            case DateSecondSeparator:
                dateSecondSeparator = value;
                break;
            case DateThirdSeparator:
                dateThirdSeparator = value;
                break;
            case DayOfWeekSeparator:
                dayOfWeekSeparator = value;
                break;
            case DayOfWeekPosition:
                dayOfWeekPosition = Integer.parseInt( value );
                break;
            case DayOfWeekEnclosure:
                dayOfWeekEnclosure = Integer.parseInt( value );
                break;
            case DateWindowsDefaultType:
                dateWindowsDefaultType = Integer.parseInt( value );
                break;
            default:
                // Names outside the date cases, including NumeralLanguage and the time names, go
                // to readCommonAttribute, which acts only on the shared ones.
                readCommonAttribute( name, value );
                break;
        }
    }

    /**
     * Reads an XML attribute of the time properties.
     *
     * @param name the attribute name
     * @param value the value
     */
    final void readTimeAttribute( String name, String value )
    {
        DateTimeAttribute attribute = DateTimeAttribute.DefaultAttribute;
        try
        {
            attribute = DateTimeAttribute.valueOf( name );
        }
        catch( IllegalArgumentException e )
        {
            // unknown names keep the default attribute
        }
        // Time names assign their fields directly, parsing the numeric ones.
        switch( attribute )
        {
            case UseSystemDefaultFormat:
                applySystemDefaults( Boolean.parseBoolean( value ) );
                break;
            case TimeBase:
                timeBase = Integer.parseInt( value );
                break;
            case AmPmOrder:
                amPmOrder = Integer.parseInt( value );
                break;
            case HourType:
                hourType = Integer.parseInt( value );
                break;
            case MinuteType:
                minuteType = Integer.parseInt( value );
                break;
            case SecondType:
                secondType = Integer.parseInt( value );
                break;
            case HourMinuteSeparator:
                hourMinuteSeparator = value;
                break;
            case MinuteSecondSeparator:
                minuteSecondSeparator = value;
                break;
            case AmString:
                amString = value;
                break;
            case PmString:
                pmString = value;
                break;
            case SystemDefaultTimeType:
                systemDefaultTimeType = Integer.parseInt( value );
                break;
            default:
                // Names outside the time cases go to readCommonAttribute.
                readCommonAttribute( name, value );
                break;
        }
    }

    /**
     * Reads an XML attribute of the date-time properties.
     *
     * @param name the attribute name
     * @param value the value
     */
    final void readDateTimeAttribute( String name, String value )
    {
        DateTimeAttribute attribute = DateTimeAttribute.DefaultAttribute;
        try
        {
            attribute = DateTimeAttribute.valueOf( name );
        }
        catch( IllegalArgumentException e )
        {
            // unknown names keep the default attribute
        }
        // Only the date-time order and separator plus UseSystemDefaultFormat are read here.
        switch( attribute )
        {
            case UseSystemDefaultFormat:
                applySystemDefaults( Boolean.parseBoolean( value ) );
                break;
            case DateTimeOrder:
                dateTimeOrder = Integer.parseInt( value );
                break;
            case DateTimeSeparator:
                dateTimeSeparator = value;
                break;
            // Unlike the date and time readers there is no fall back to readCommonAttribute, so
            // NumeralLanguage is ignored in this group.
            default:
                break;
        }
    }

    /**
     * Writes the format property groups that match the value type of the section.
     *
     * @param writer the target
     * @param depth the indent depth
     */
    final void writeFormatProperties( PrintWriter writer, int depth )
    {
        // Without a section nothing is written, not even the common properties.
        if( section == null )
        {
            return;
        }
        // Common properties are written first, with the inherited defaultProperties as the
        // comparison base.
        writeCommonProperties( writer, depth, defaultProperties );
        int valueType = section.valueType;
        AreaPairRenderer format = section.getFormat();
        // A group name field takes the value type of its group's field to decide which groups are written.
        if( section.type == 12 && format != null && format.getField() != null )
        {
            valueType = format.getField().valueType;
        }
        // Value types 6 and 7 write the number group, 8 boolean, 9 date, 10 time, 15 date, time
        // and date-time, and 11 writes nothing beyond the common part; any other type writes all
        // five groups.
        switch( valueType )
        {
            case 6:
            case 7:
                writeNumberProperties( writer, depth );
                break;
            case 8:
                writeBooleanProperties( writer, depth );
                break;
            case 9:
                writeDateProperties( writer, depth );
                break;
            case 10:
                writeTimeProperties( writer, depth );
                break;
            case 11:
                break;
            case 15:
                writeDateProperties( writer, depth );
                writeTimeProperties( writer, depth );
                writeDateTimeProperties( writer, depth );
                break;
            default:
                writeNumberProperties( writer, depth );
                writeBooleanProperties( writer, depth );
                writeDateProperties( writer, depth );
                writeTimeProperties( writer, depth );
                writeDateTimeProperties( writer, depth );
                break;
        }
    }

    /**
     * Adds the NumeralLanguage element to a group's buffer unless the language is -1; the number,
     * date and time writers call it first, so the element can appear in each of those groups.
     */
    private final void writeNumeralLanguage( StringBuilder builder, int depth )
    {
        if( numeralLanguage != -1 )
        {
            ReportXmlWriter.appendValueElement( builder, depth, NumberAttribute.NumeralLanguage.name(), ReportXmlWriter.intToString( numeralLanguage ) );
        }
    }

    /**
     * Collects the number group's children in a buffer and prints the NumberProperties wrapper
     * only when the buffer is not empty. Plain values equal to their numberDefaults entry are
     * skipped, and the attached formulas follow the plain values.
     */
    private final void writeNumberProperties( PrintWriter writer, int depth )
    {
        String indent = ReportHelper.getIndent( depth );
        // Children are indented one level deeper than the wrapper.
        depth++;
        StringBuilder builder = new StringBuilder();
        writeNumeralLanguage( builder, depth );
        if( !numberDefaults.equalsInt( 1001040, systemDefaultNumberType ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, NumberAttribute.SystemDefaultNumberType.name(), ReportXmlWriter.intToString( systemDefaultNumberType ) );
        }
        if( !numberDefaults.equalsBoolean( 1019, suppressIfZero ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, NumberAttribute.SuppressIfZero.name(), ReportXmlWriter.printBoolean( suppressIfZero ) );
        }
        if( !numberDefaults.equalsInt( 1020, negativeType ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, NumberAttribute.NegativeType.name(), ReportXmlWriter.intToString( negativeType ) );
        }
        if( !numberDefaults.equalsBoolean( 1021, useThousandSeparators ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, NumberAttribute.UseThousandSeparators.name(), ReportXmlWriter.printBoolean( useThousandSeparators ) );
        }
        if( !numberDefaults.equalsBoolean( 1022, useLeadingZero ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, NumberAttribute.UseLeadingZero.name(), ReportXmlWriter.printBoolean( useLeadingZero ) );
        }
        if( !numberDefaults.equalsInt( 1023, nDecimalPlaces ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, NumberAttribute.NDecimalPlaces.name(), ReportXmlWriter.intToString( nDecimalPlaces ) );
        }
        if( !numberDefaults.equalsInt( 1024, roundingType ) )
        {
            // Written in the offset form, roundingType plus 11: a stored -3 is written as 8, and
            // both readers subtract 11 again.
            ReportXmlWriter.appendValueElement( builder, depth, NumberAttribute.RoundingType.name(), ReportXmlWriter.intToString( roundingType + 11 ) );
        }
        if( !numberDefaults.equalsInt( 2024, roundingMode ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, NumberAttribute.RoundingMode.name(), ReportXmlWriter.intToString( roundingMode ) );
        }
        if( !numberDefaults.equalsInt( 1025, currencySymbolType ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, NumberAttribute.CurrencySymbolType.name(), ReportXmlWriter.intToString( currencySymbolType ) );
        }
        if( !numberDefaults.equalsBoolean( 1026, useOneCurrencySymbolPerPage ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, NumberAttribute.UseOneCurrencySymbolPerPage.name(), ReportXmlWriter.printBoolean( useOneCurrencySymbolPerPage ) );
        }
        if( !numberDefaults.equalsInt( 1027, currencyPosition ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, NumberAttribute.CurrencyPosition.name(), ReportXmlWriter.intToString( currencyPosition ) );
        }
        if( !numberDefaults.equalsString( 1303, currencySeparator ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, NumberAttribute.CurrencySeparator.name(), currencySeparator );
        }
        // The two separator symbols and the currency symbol are appended without a default check.
        ReportXmlWriter.appendValueElement( builder, depth, NumberAttribute.ThousandSeparatorsSymbol.name(), thousandSeparatorsSymbol );
        ReportXmlWriter.appendValueElement( builder, depth, NumberAttribute.DecimalSeparatorsSymbol.name(), decimalSeparatorsSymbol );
        ReportXmlWriter.appendValueElement( builder, depth, NumberAttribute.CurrencySymbol.name(), currencySymbol );
        // A null zero value string, which is also what the marker text <Default Format> reads as,
        // is left out.
        if( zeroValueString != null )
        {
            ReportXmlWriter.appendValueElement( builder, depth, NumberAttribute.ZeroValueString.name(), zeroValueString );
        }
        if( !numberDefaults.equalsBoolean( 1031, allowFieldClipping ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, NumberAttribute.AllowFieldClipping.name(), ReportXmlWriter.printBoolean( allowFieldClipping ) );
        }
        if( !numberDefaults.equalsBoolean( 1032, useReverseSignForDisplay ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, NumberAttribute.UseReverseSignForDisplay.name(), ReportXmlWriter.printBoolean( useReverseSignForDisplay ) );
        }
        if( systemDefaultNumberTypeFormula != null )
        {
            systemDefaultNumberTypeFormula.savePropertyFormula( builder, depth, "system default number type" );
        }
        if( suppressIfZeroFormula != null )
        {
            suppressIfZeroFormula.savePropertyFormula( builder, depth, "suppress if zero" );
        }
        if( negativeTypeFormula != null )
        {
            negativeTypeFormula.savePropertyFormula( builder, depth, "negative type" );
        }
        if( useThousandSeparatorsFormula != null )
        {
            useThousandSeparatorsFormula.savePropertyFormula( builder, depth, "use thousand separators" );
        }
        if( useLeadingZeroFormula != null )
        {
            useLeadingZeroFormula.savePropertyFormula( builder, depth, "use leading zero" );
        }
        if( nDecimalPlacesFormula != null )
        {
            nDecimalPlacesFormula.savePropertyFormula( builder, depth, "n decimal places" );
        }
        if( roundingTypeFormula != null )
        {
            roundingTypeFormula.savePropertyFormula( builder, depth, "rounding type" );
        }
        if( roundingModeFormula != null )
        {
            roundingModeFormula.savePropertyFormula( builder, depth, "rounding mode" );
        }
        if( currencySymbolTypeFormula != null )
        {
            currencySymbolTypeFormula.savePropertyFormula( builder, depth, "currency symbol type" );
        }
        if( useOneCurrencySymbolPerPageFormula != null )
        {
            useOneCurrencySymbolPerPageFormula.savePropertyFormula( builder, depth, "use one currency symbol per page" );
        }
        if( currencyPositionFormula != null )
        {
            currencyPositionFormula.savePropertyFormula( builder, depth, "currency position" );
        }
        if( thousandSeparatorsSymbolFormula != null )
        {
            thousandSeparatorsSymbolFormula.savePropertyFormula( builder, depth, "thousand separators symbol" );
        }
        if( decimalSeparatorsSymbolFormula != null )
        {
            decimalSeparatorsSymbolFormula.savePropertyFormula( builder, depth, "decimal separators symbol" );
        }
        if( currencySymbolFormula != null )
        {
            currencySymbolFormula.savePropertyFormula( builder, depth, "currency symbol" );
        }
        if( allowFieldClippingFormula != null )
        {
            allowFieldClippingFormula.savePropertyFormula( builder, depth, "allow field clipping" );
        }
        if( useReverseSignForDisplayFormula != null )
        {
            useReverseSignForDisplayFormula.savePropertyFormula( builder, depth, "use reverse sign for display" );
        }
        if( currencySeparatorFormula != null )
        {
            currencySeparatorFormula.savePropertyFormula( builder, depth, "currency separator" );
        }
        // An empty buffer prints nothing, so no empty NumberProperties element appears.
        if( builder.length() > 0 )
        {
            writer.print( indent + "<" + "NumberProperties" + ">\n" );
            writer.print( builder.toString() );
            writer.print( indent + "<" + "/" + "NumberProperties" + ">\n" );
        }
    }

    /**
     * Writes BooleanOutputType when booleanDefaults does not report it as equal, plus its formula
     * if set, inside a BooleanProperties wrapper that appears only when something was added.
     */
    private final void writeBooleanProperties( PrintWriter writer, int depth )
    {
        String indent = ReportHelper.getIndent( depth );
        depth++;
        StringBuilder builder = new StringBuilder();
        if( !booleanDefaults.equalsInt( 1060, booleanOutputType ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, NumberAttribute.BooleanOutputType.name(), ReportXmlWriter.intToString( booleanOutputType ) );
        }
        if( booleanOutputTypeFormula != null )
        {
            booleanOutputTypeFormula.savePropertyFormula( builder, depth, "boolean output type" );
        }
        if( builder.length() > 0 )
        {
            writer.print( indent + "<" + "BooleanProperties" + ">\n" );
            writer.print( builder.toString() );
            writer.print( indent + "<" + "/" + "BooleanProperties" + ">\n" );
        }
    }

    /**
     * Writes the date group: the numeral language, each date value that differs from dateDefaults,
     * then each attached date formula, inside a DateProperties wrapper only when the buffer is not
     * empty.
     */
    private final void writeDateProperties( PrintWriter writer, int depth )
    {
        String indent = ReportHelper.getIndent( depth );
        depth++;
        StringBuilder builder = new StringBuilder();
        writeNumeralLanguage( builder, depth );
        if( !dateDefaults.equalsInt( 1039, dateWindowsDefaultType ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.DateWindowsDefaultType.name(), ReportXmlWriter.intToString( dateWindowsDefaultType ) );
        }
        if( !dateDefaults.equalsInt( 1034, dateOrder ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.DateOrder.name(), ReportXmlWriter.intToString( dateOrder ) );
        }
        if( !dateDefaults.equalsInt( 1035, yearType ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.YearType.name(), ReportXmlWriter.intToString( yearType ) );
        }
        if( !dateDefaults.equalsInt( 1036, monthType ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.MonthType.name(), ReportXmlWriter.intToString( monthType ) );
        }
        if( !dateDefaults.equalsInt( 1037, dayType ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.DayType.name(), ReportXmlWriter.intToString( dayType ) );
        }
        if( !dateDefaults.equalsInt( 1038, dayOfWeekType ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.DayOfWeekType.name(), ReportXmlWriter.intToString( dayOfWeekType ) );
        }
        if( !dateDefaults.equalsInt( 1040, dateEraType ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.DateEraType.name(), ReportXmlWriter.intToString( dateEraType ) );
        }
        if( !dateDefaults.equalsInt( 1041, dateCalendarType ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.DateCalendarType.name(), ReportXmlWriter.intToString( dateCalendarType ) );
        }
        if( !dateDefaults.equalsString( 1042, dateZeroSeparator ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.DateZeroSeparator.name(), dateZeroSeparator );
        }
        if( !dateDefaults.equalsString( 1043, dateFirstSeparator ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.DateFirstSeparator.name(), dateFirstSeparator );
        }
        if( !dateDefaults.equalsString( 1044, dateSecondSeparator ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.DateSecondSeparator.name(), dateSecondSeparator );
        }
        if( !dateDefaults.equalsString( 1045, dateThirdSeparator ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.DateThirdSeparator.name(), dateThirdSeparator );
        }
        if( !dateDefaults.equalsString( 1046, dayOfWeekSeparator ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.DayOfWeekSeparator.name(), dayOfWeekSeparator );
        }
        if( !dateDefaults.equalsInt( 1047, dayOfWeekPosition ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.DayOfWeekPosition.name(), ReportXmlWriter.intToString( dayOfWeekPosition ) );
        }
        if( !dateDefaults.equalsInt( 1048, dayOfWeekEnclosure ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.DayOfWeekEnclosure.name(), ReportXmlWriter.intToString( dayOfWeekEnclosure ) );
        }
        // Formulas follow the plain values in a fixed order, each saved under its descriptive
        // name.
        if( dateWindowsDefaultTypeFormula != null )
        {
            dateWindowsDefaultTypeFormula.savePropertyFormula( builder, depth, "date windows default type" );
        }
        if( dateOrderFormula != null )
        {
            dateOrderFormula.savePropertyFormula( builder, depth, "date order" );
        }
        if( yearTypeFormula != null )
        {
            yearTypeFormula.savePropertyFormula( builder, depth, "year type" );
        }
        if( monthTypeFormula != null )
        {
            monthTypeFormula.savePropertyFormula( builder, depth, "month type" );
        }
        if( dayTypeFormula != null )
        {
            dayTypeFormula.savePropertyFormula( builder, depth, "day type" );
        }
        if( dayOfWeekTypeFormula != null )
        {
            dayOfWeekTypeFormula.savePropertyFormula( builder, depth, "day of week type" );
        }
        if( dateEraTypeFormula != null )
        {
            dateEraTypeFormula.savePropertyFormula( builder, depth, "date era type" );
        }
        if( dateCalendarTypeFormula != null )
        {
            dateCalendarTypeFormula.savePropertyFormula( builder, depth, "date calendar type" );
        }
        if( dateZeroSeparatorFormula != null )
        {
            dateZeroSeparatorFormula.savePropertyFormula( builder, depth, "date zero separator" );
        }
        if( dateFirstSeparatorFormula != null )
        {
            dateFirstSeparatorFormula.savePropertyFormula( builder, depth, "date first separator" );
        }
        if( dateSecondSeparatorFormula != null )
        {
            dateSecondSeparatorFormula.savePropertyFormula( builder, depth, "date second separator" );
        }
        if( dateThirdSeparatorFormula != null )
        {
            dateThirdSeparatorFormula.savePropertyFormula( builder, depth, "date third separator" );
        }
        if( dayOfWeekSeparatorFormula != null )
        {
            dayOfWeekSeparatorFormula.savePropertyFormula( builder, depth, "day of week separator" );
        }
        if( dayOfWeekPositionFormula != null )
        {
            dayOfWeekPositionFormula.savePropertyFormula( builder, depth, "day of week position" );
        }
        if( dayOfWeekEnclosureFormula != null )
        {
            dayOfWeekEnclosureFormula.savePropertyFormula( builder, depth, "day of week enclosure" );
        }
        // An empty buffer prints nothing.
        if( builder.length() > 0 )
        {
            writer.print( indent + "<" + "DateProperties" + ">\n" );
            writer.print( builder.toString() );
            writer.print( indent + "<" + "/" + "DateProperties" + ">\n" );
        }
    }

    /**
     * Writes the time group the same way: numeral language, values that differ from timeDefaults,
     * then formulas, inside a TimeProperties wrapper only when the buffer is not empty.
     */
    private final void writeTimeProperties( PrintWriter writer, int depth )
    {
        String indent = ReportHelper.getIndent( depth );
        depth++;
        StringBuilder builder = new StringBuilder();
        writeNumeralLanguage( builder, depth );
        if( !timeDefaults.equalsInt( 1001039, systemDefaultTimeType ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.SystemDefaultTimeType.name(), ReportXmlWriter.intToString( systemDefaultTimeType ) );
        }
        if( !timeDefaults.equalsInt( 1049, timeBase ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.TimeBase.name(), ReportXmlWriter.intToString( timeBase ) );
        }
        if( !timeDefaults.equalsInt( 1050, amPmOrder ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.AmPmOrder.name(), ReportXmlWriter.intToString( amPmOrder ) );
        }
        if( !timeDefaults.equalsInt( 1051, hourType ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.HourType.name(), ReportXmlWriter.intToString( hourType ) );
        }
        if( !timeDefaults.equalsInt( 1052, minuteType ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.MinuteType.name(), ReportXmlWriter.intToString( minuteType ) );
        }
        if( !timeDefaults.equalsInt( 1053, secondType ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.SecondType.name(), ReportXmlWriter.intToString( secondType ) );
        }
        if( !timeDefaults.equalsString( 1054, hourMinuteSeparator ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.HourMinuteSeparator.name(), hourMinuteSeparator );
        }
        if( !timeDefaults.equalsString( 1055, minuteSecondSeparator ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.MinuteSecondSeparator.name(), minuteSecondSeparator );
        }
        // The AM and PM strings are appended without a default check.
        ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.AmString.name(), amString );
        ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.PmString.name(), pmString );
        if( systemDefaultTimeTypeFormula != null )
        {
            systemDefaultTimeTypeFormula.savePropertyFormula( builder, depth, "system default time type" );
        }
        if( timeBaseFormula != null )
        {
            timeBaseFormula.savePropertyFormula( builder, depth, "time base" );
        }
        if( amPmOrderFormula != null )
        {
            amPmOrderFormula.savePropertyFormula( builder, depth, "am pm order" );
        }
        if( hourTypeFormula != null )
        {
            hourTypeFormula.savePropertyFormula( builder, depth, "hour type" );
        }
        if( minuteTypeFormula != null )
        {
            minuteTypeFormula.savePropertyFormula( builder, depth, "minute type" );
        }
        if( secondTypeFormula != null )
        {
            secondTypeFormula.savePropertyFormula( builder, depth, "second type" );
        }
        if( hourMinuteSeparatorFormula != null )
        {
            hourMinuteSeparatorFormula.savePropertyFormula( builder, depth, "hour minute separator" );
        }
        if( minuteSecondSeparatorFormula != null )
        {
            minuteSecondSeparatorFormula.savePropertyFormula( builder, depth, "minute second separator" );
        }
        if( amStringFormula != null )
        {
            amStringFormula.savePropertyFormula( builder, depth, "am string" );
        }
        if( pmStringFormula != null )
        {
            pmStringFormula.savePropertyFormula( builder, depth, "pm string" );
        }
        // An empty buffer prints nothing.
        if( builder.length() > 0 )
        {
            writer.print( indent + "<" + "TimeProperties" + ">\n" );
            writer.print( builder.toString() );
            writer.print( indent + "<" + "/" + "TimeProperties" + ">\n" );
        }
    }

    /**
     * Writes the date-time order and separator when they differ from dateTimeDefaults, plus their
     * formulas, inside a DateTimeProperties wrapper only when something was added; the numeral
     * language is not written in this group.
     */
    private final void writeDateTimeProperties( PrintWriter writer, int depth )
    {
        String indent = ReportHelper.getIndent( depth );
        depth++;
        StringBuilder builder = new StringBuilder();
        if( !dateTimeDefaults.equalsInt( 1058, dateTimeOrder ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.DateTimeOrder.name(), ReportXmlWriter.intToString( dateTimeOrder ) );
        }
        if( !dateTimeDefaults.equalsString( 1059, dateTimeSeparator ) )
        {
            ReportXmlWriter.appendValueElement( builder, depth, DateTimeAttribute.DateTimeSeparator.name(), dateTimeSeparator );
        }
        if( dateTimeOrderFormula != null )
        {
            dateTimeOrderFormula.savePropertyFormula( builder, depth, "date time order" );
        }
        if( dateTimeSeparatorFormula != null )
        {
            dateTimeSeparatorFormula.savePropertyFormula( builder, depth, "date time separator" );
        }
        // An empty buffer prints nothing.
        if( builder.length() > 0 )
        {
            writer.print( indent + "<" + "DateTimeProperties" + ">\n" );
            writer.print( builder.toString() );
            writer.print( indent + "<" + "/" + "DateTimeProperties" + ">\n" );
        }
    }

    private PropertyFormula systemDefaultNumberTypeFormula;

    /**
     * Number style selector; setSystemDefaultNumberType keeps currencySymbolType consistent with
     * it, while the readers, loadNumberDefaults and applySystemDefaults assign it directly.
     */
    private int systemDefaultNumberType;

    private PropertyFormula suppressIfZeroFormula;

    private boolean suppressIfZero;

    private PropertyFormula negativeTypeFormula;

    private int negativeType;

    private PropertyFormula useThousandSeparatorsFormula;

    private boolean useThousandSeparators;

    private PropertyFormula useLeadingZeroFormula;

    private boolean useLeadingZero;

    private PropertyFormula nDecimalPlacesFormula;

    private int nDecimalPlaces;

    private PropertyFormula roundingTypeFormula;

    /**
     * Internal form, the XML value minus 11; the default -2 corresponds to 9 in XML.
     */
    private int roundingType;

    private PropertyFormula roundingModeFormula;

    /**
     * 6 equals numberDefaults entry 2024, so an untouched mode is not written.
     */
    private int roundingMode = 6;

    private PropertyFormula currencySymbolTypeFormula;

    /**
     * 0 unless set; loadNumberDefaults sets 1 for value type 7, and setSystemDefaultNumberType
     * sets 2 or 0.
     */
    private int currencySymbolType;

    private PropertyFormula useOneCurrencySymbolPerPageFormula;

    /**
     * When true, getNumberFormat takes the custom path after its next state decision, even without
     * formulas.
     */
    private boolean useOneCurrencySymbolPerPage;

    private PropertyFormula currencyPositionFormula;

    private int currencyPosition;

    private PropertyFormula thousandSeparatorsSymbolFormula;

    private String thousandSeparatorsSymbol;

    private PropertyFormula decimalSeparatorsSymbolFormula;

    private String decimalSeparatorsSymbol;

    private PropertyFormula currencySymbolFormula;

    private String currencySymbol;

    private boolean allowFieldClipping;

    private PropertyFormula allowFieldClippingFormula;

    private boolean useReverseSignForDisplay;

    private PropertyFormula useReverseSignForDisplayFormula;

    /**
     * null means no zero value text; both number readers map the marker text <Default Format> to
     * null.
     */
    private String zeroValueString;

    /**
     * -1 means no language of its own; writeNumeralLanguage skips it and the format builders fall
     * back to the engine.
     */
    private int numeralLanguage = -1;

    /**
     * The gap between the currency symbol and the number.
     */
    private String currencySeparator = " ";

    /**
     * The formula for the gap between the currency symbol and the number.
     */
    private PropertyFormula currencySeparatorFormula;

    /**
     * Only setDateOrder limits it to 0 to 2; there is no date default entry for it.
     */
    private int dateOrder;

    private PropertyFormula dateOrderFormula;

    private int yearType;

    private PropertyFormula yearTypeFormula;

    private int monthType;

    private PropertyFormula monthTypeFormula;

    private int dayType;

    private PropertyFormula dayTypeFormula;

    private int dayOfWeekType;

    private PropertyFormula dayOfWeekTypeFormula;

    /**
     * Date style selector; formatWithFormatter builds a CellStyle from the individual date
     * settings only for 2, and the default is 1 from key 1039.
     */
    private int dateWindowsDefaultType;

    private PropertyFormula dateWindowsDefaultTypeFormula;

    /**
     * Time style selector; formatWithFormatter builds a CellFormat from the individual time
     * settings only for 2, and the default is 3 from key 1001039.
     */
    private int systemDefaultTimeType;

    private PropertyFormula systemDefaultTimeTypeFormula;

    private int dateEraType;

    private PropertyFormula dateEraTypeFormula;

    private int dateCalendarType;

    private PropertyFormula dateCalendarTypeFormula;

    private String dateZeroSeparator;

    private PropertyFormula dateZeroSeparatorFormula;

    private String dateFirstSeparator;

    private PropertyFormula dateFirstSeparatorFormula;

    private String dateSecondSeparator;

    private PropertyFormula dateSecondSeparatorFormula;

    private String dateThirdSeparator;

    private PropertyFormula dateThirdSeparatorFormula;

    private String dayOfWeekSeparator;

    private PropertyFormula dayOfWeekSeparatorFormula;

    private int dayOfWeekPosition;

    private PropertyFormula dayOfWeekPositionFormula;

    private int dayOfWeekEnclosure;

    private PropertyFormula dayOfWeekEnclosureFormula;

    private int timeBase;

    private PropertyFormula timeBaseFormula;

    private int amPmOrder;

    private PropertyFormula amPmOrderFormula;

    private int hourType;

    private PropertyFormula hourTypeFormula;

    private int minuteType;

    private PropertyFormula minuteTypeFormula;

    private int secondType;

    private PropertyFormula secondTypeFormula;

    private String hourMinuteSeparator;

    private PropertyFormula hourMinuteSeparatorFormula;

    private String minuteSecondSeparator;

    private PropertyFormula minuteSecondSeparatorFormula;

    private String amString;

    private PropertyFormula amStringFormula;

    private String pmString;

    private PropertyFormula pmStringFormula;

    private PropertyFormula dateTimeOrderFormula;

    private int dateTimeOrder;

    private PropertyFormula dateTimeSeparatorFormula;

    /**
     * Two spaces, equal to dateTimeDefaults entry 1059, so an untouched separator is not written.
     */
    private String dateTimeSeparator = "  ";

    /* Boolean Properties */
    private int booleanOutputType;

    private PropertyFormula booleanOutputTypeFormula;

    // whether the number format uses formulas, one of the STATE_ constants
    private int formatState = STATE_UNKNOWN;

    /**
     * Not yet decided; the initial state, and the state the number formula setters return to.
     */
    private static final int STATE_UNKNOWN = 0;

    /**
     * Only plain values are used, so cachedFormat may be returned.
     */
    private static final int STATE_DEFAULT = 1;

    /**
     * At least one formula, or per-page currency, is in use, so a new format is built on every
     * call.
     */
    private static final int STATE_CUSTOM = 2;

    /**
     * Same three states for getDateFormat, decided on its first call.
     */
    private int dateFormatState = STATE_UNKNOWN;

    /**
     * Same three states for getTimeFormat, decided on its first call.
     */
    private int timeFormatState = STATE_UNKNOWN;

}
