package com.inet.report;

/**
 * With this object the locale based formattings of a report element can be configured.
 */
public interface FormatPropertyAccess {

    /** Flag constant for {@link #getSystemDefaultNumberType()}. */
    public static final int NUMBER_TYPE_CUSTOM = 0;
    /** Flag constant for {@link #getSystemDefaultNumberType()}. */
    public static final int NUMBER_TYPE_SYSTEM_LONG = 3;
    /** Flag constant for {@link #getSystemDefaultNumberType()}. */
    public static final int NUMBER_TYPE_SYSTEM_SHORT = 1;

    /** Flag constant for {@link #getDateWindowsDefaultType()}. */
    public static final int DATE_TYPE_CUSTOM = 0;
    /** Flag constant for {@link #getDateWindowsDefaultType()}. */
    public static final int DATE_TYPE_WINDOWS_LONG = 3;
    /** Flag constant for {@link #getDateWindowsDefaultType()}. */
    public static final int DATE_TYPE_WINDOWS_SHORT = 1;
    /** Flag constant for {@link #getDateWindowsDefaultType()}. */
    public static final int DATE_TYPE_WINDOWS_MEDIUM = 2;

    /** Flag constant for {@link #getSystemDefaultTimeType()},{@link #getSystemDefaultNumberType()}. */
    public static final int NUMBER_FORMAT_INTEGER = 3;
    /** Flag constant for {@link #getSystemDefaultNumberType()}. */
    public static final int NUMBER_FORMAT_FRACTIONAL = 4;
    /** Flag constant for {@link #getSystemDefaultNumberType()}. */
    public static final int NUMBER_FORMAT_CURRENCY = 5;
    /** Flag constant for {@link #getSystemDefaultNumberType()}. */
    public static final int NUMBER_FORMAT_PERCENT = 6;

    /** Flag constant for {@link #getSystemDefaultTimeType()}. */
    public static final int TIME_TYPE_DEFAULT = 2;
    /** Flag constant for {@link #getSystemDefaultTimeType()}. */
    public static final int TIME_TYPE_WINDOWS = 1;

    /** Flag constant for {@link #getDateCalendarType()}. */
    public static final int CALENDAR_GREGORIAN = 2;
    /** Flag constant for {@link #getDateCalendarType()}. */
    public static final int CALENDAR_JAPANESE = 3;
    /** Flag constant for {@link #getDateCalendarType()}. */
    public static final int CALENDAR_TAIWAN = 4;
    /** Flag constant for {@link #getDateCalendarType()}. */
    public static final int CALENDAR_KOREAN = 5;
    /** Flag constant for {@link #getDateCalendarType()}. */
    public static final int CALENDAR_HIJRI = 6;
    /** Flag constant for {@link #getDateCalendarType()}. */
    public static final int CALENDAR_THAI = 7;

    /** Flag constant for {@link #getDateEraType()}. */
    public static final int ERA_NONE = 0;
    /** Flag constant for {@link #getDateEraType()}. */
    public static final int ERA_SHORT = 1;
    /** Flag constant for {@link #getDateEraType()}. */
    public static final int ERA_LONG = 2;

    /** Flag constant for {@link #getDayType()}. */
    public static final int DAY_NONE = 0;
    /** Flag constant for {@link #getDayType()}. */
    public static final int DAY_NUMERIC = 1;
    /** Flag constant for {@link #getDayType()}. */
    public static final int DAY_LEADING_ZERO = 2;

    /** Flag constant for {@link #getMonthType()}. */
    public static final int MONTH_NUMERIC = 1;
    /** Flag constant for {@link #getMonthType()}. */
    public static final int MONTH_SHORT_NAME = 3;
    /** Flag constant for {@link #getMonthType()}. */
    public static final int MONTH_LONG_NAME = 4;

    /** Flag constant for {@link #getYearType()}. */
    public static final int YEAR_SHORT = 0;
    /** Flag constant for {@link #getYearType()}. */
    public static final int YEAR_LONG = 2;

    /** Flag constant for {@link #getDayOfWeekPosition()}. */
    public static final int DAY_OF_WEEK_BEFORE_DATE = 0;
    /** Flag constant for {@link #getDayOfWeekPosition()}. */
    public static final int DAY_OF_WEEK_AFTER_DATE = 1;
    /** Flag constant for {@link #getDayOfWeekPosition()}. */
    public static final int DAY_OF_WEEK_HIDDEN = 2;

    /** Flag constant for {@link #getDayOfWeekEnclosure()}. */
    public static final int DAY_OF_WEEK_NO_ENCLOSURE = 0;
    /** Flag constant for {@link #getDayOfWeekEnclosure()}. */
    public static final int DAY_OF_WEEK_IN_PARENTHESES = 1;

    /** Flag constant for {@link #getDayOfWeekType()}. */
    public static final int DAY_OF_WEEK_SHORT = 0;
    /** Flag constant for {@link #getDayOfWeekType()}. */
    public static final int DAY_OF_WEEK_LONG = 1;
    /** Flag constant for {@link #getDayOfWeekType()}. */
    public static final int DAY_OF_WEEK_SHORT_INTERNATIONAL = 2;
    /** Flag constant for {@link #getDayOfWeekType()}. */
    public static final int DAY_OF_WEEK_LONG_INTERNATIONAL = 3;

    /** Flag constant for {@link #getDateOrder()}. */
    public static final int DATE_ORDER_MDY = 0;
    /** Flag constant for {@link #getDateOrder()}. */
    public static final int DATE_ORDER_DMY = 1;
    /** Flag constant for {@link #getDateOrder()}. */
    public static final int DATE_ORDER_YMD = 2;

    /** Flag constant for {@link #getTimeBase()}. */
    public static final int TIME_BASE_DEFAULT = 0;
    /** Flag constant for {@link #getTimeBase()}. */
    public static final int TIME_BASE_ZERO = 1;
    /** Flag constant for {@link #getTimeBase()}. */
    public static final int TIME_BASE_ONE = 2;

    /** Flag constant for {@link #getAmPmOrder()}. */
    public static final int AM_PM_BEFORE_TIME = 0;
    /** Flag constant for {@link #getAmPmOrder()}. */
    public static final int AM_PM_AFTER_TIME = 1;

    /** Flag constant for {@link #getHourType()}. */
    public static final int HOUR_NONE = 0;
    /** Flag constant for {@link #getHourType()}. */
    public static final int HOUR_NUMERIC = 1;
    /** Flag constant for {@link #getHourType()}. */
    public static final int HOUR_LEADING_ZERO = 2;

    /** Flag constant for {@link #getMinuteType()}. */
    public static final int MINUTE_NONE = 0;
    /** Flag constant for {@link #getMinuteType()}. */
    public static final int MINUTE_NUMERIC = 1;
    /** Flag constant for {@link #getMinuteType()}. */
    public static final int MINUTE_LEADING_ZERO = 2;

    /** Flag constant for {@link #getSecondType()}. */
    public static final int SECOND_NONE = 0;
    /** Flag constant for {@link #getSecondType()}. */
    public static final int SECOND_NUMERIC = 1;
    /** Flag constant for {@link #getSecondType()}. */
    public static final int SECOND_LEADING_ZERO = 2;

    /** Flag constant for {@link #getBooleanOutputType()}. */
    public static final int BOOLEAN_LANGUAGE_ENGLISH = 0;
    /** Flag constant for {@link #getBooleanOutputType()}. */
    public static final int BOOLEAN_LANGUAGE_LOCALE = 1;

    /** Flag constant for {@link #getCurrencyPosition()}. */
    public static final int CURRENCY_POSITION_FLOATING = 0;
    /** Flag constant for {@link #getCurrencyPosition()}. */
    public static final int CURRENCY_POSITION_LEADING = 1;
    /** Flag constant for {@link #getCurrencyPosition()}. */
    public static final int CURRENCY_POSITION_TRAILING = 2;
    /** Flag constant for {@link #getCurrencyPosition()}. */
    public static final int CURRENCY_POSITION_STATIC = 3;

    /** Flag constant for {@link #getCurrencySymbolType()}. */
    public static final int CURRENCY_SYMBOL_NONE = 0;
    /** Flag constant for {@link #getCurrencySymbolType()}. */
    public static final int CURRENCY_SYMBOL_FIXED = 1;
    /** Flag constant for {@link #getCurrencySymbolType()}. */
    public static final int CURRENCY_SYMBOL_FLOATING = 2;
    /** Flag constant for {@link #getCurrencySymbolType()}. */
    public static final int CURRENCY_SYMBOL_LOCAL = 3;
    /** Flag constant for {@link #getCurrencySymbolType()}. */
    public static final int CURRENCY_SYMBOL_INTERNATIONAL = 4;

    /** Flag constant for {@link #getNegativeType()}. */
    public static final int NEGATIVE_LEADING_MINUS = 0;
    /** Flag constant for {@link #getNegativeType()}. */
    public static final int NEGATIVE_TRAILING_MINUS = 1;
    /** Flag constant for {@link #getNegativeType()}. */
    public static final int NEGATIVE_BRACKETED = 2;
    /** Flag constant for {@link #getNegativeType()}. */
    public static final int NEGATIVE_NOT_SHOWN = 3;

    /** Flag constant for {@link #getNumeralLanguage()}. */
    public static final int NUMERALS_ENGLISH = 0;
    /** Flag constant for {@link #getNumeralLanguage()}. */
    public static final int NUMERALS_ARABIC = 1;
    /** Flag constant for {@link #getNumeralLanguage()}. */
    public static final int NUMERALS_THAI = 2;

    /** Flag constant for {@link #getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_ONE = 1;
    /** Flag constant for {@link #getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_TWO = 2;
    /** Flag constant for {@link #getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_THREE = 3;
    /** Flag constant for {@link #getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_FOUR = 4;
    /** Flag constant for {@link #getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_FIVE = 5;
    /** Flag constant for {@link #getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_SIX = 6;
    /** Flag constant for {@link #getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_SEVEN = 7;
    /** Flag constant for {@link #getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_EIGHT = 8;
    /** Flag constant for {@link #getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_NINE = 9;
    /** Flag constant for {@link #getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_TEN = 10;
    /** Flag constant for {@link #getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_ELEVEN = 11;
    /** Flag constant for {@link #getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_TWELVE = 12;
    /** Flag constant for {@link #getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_THIRTEEN = 13;
    /** Flag constant for {@link #getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_FOURTEEN = 14;
    /** Flag constant for {@link #getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_FIFTEEN = 15;
    /** Flag constant for {@link #getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_SIXTEEN = 16;
    /** Flag constant for {@link #getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_SEVENTEEN = 17;

    /** Flag constant for {@link #getRoundingType()}. */
    public static final int ROUND_UP = 0;
    /** Flag constant for {@link #getRoundingType()}. */
    public static final int ROUND_DOWN = 1;
    /** Flag constant for {@link #getRoundingType()}. */
    public static final int ROUND_CEILING = 2;
    /** Flag constant for {@link #getRoundingType()}. */
    public static final int ROUND_FLOOR = 3;
    /** Flag constant for {@link #getRoundingType()}. */
    public static final int ROUND_HALF_UP = 4;
    /** Flag constant for {@link #getRoundingType()}. */
    public static final int ROUND_HALF_DOWN = 5;
    /** Flag constant for {@link #getRoundingType()}. */
    public static final int ROUND_HALF_EVEN = 6;

    /** Flag constant for {@link #getRoundingMode()}. */
    public static final int ROUNDING_MODE_DEFAULT = 0;
    /** Flag constant for {@link #getRoundingMode()}. */
    public static final int ROUNDING_MODE_DECIMAL_PLACES = 1;
    /** Flag constant for {@link #getRoundingMode()}. */
    public static final int ROUNDING_MODE_SIGNIFICANT_DIGITS = 2;
    /** Flag constant for {@link #getRoundingMode()}. */
    public static final int ROUNDING_MODE_FIXED = 3;

    /** Display text of the default format. */
    public static final String DEFAULT_FORMAT = "<Default Format>";

    /**
     * These values equal the number in their names, from 0 to 18. NumberFormatConstants declares
     * the same names with the same values, so a change here must be made in both places. A class
     * implementing both interfaces cannot use these names unqualified, because the reference would
     * be ambiguous.
     */
    public static final int FORMAT_STYLE_ZERO = 0;
    public static final int FORMAT_STYLE_ONE = 1;
    public static final int FORMAT_STYLE_TWO = 2;
    public static final int FORMAT_STYLE_THREE = 3;
    public static final int FORMAT_STYLE_FOUR = 4;
    public static final int FORMAT_STYLE_FIVE = 5;
    public static final int FORMAT_STYLE_SIX = 6;
    public static final int FORMAT_STYLE_SEVEN = 7;
    public static final int FORMAT_STYLE_EIGHT = 8;
    public static final int FORMAT_STYLE_NINE = 9;
    public static final int FORMAT_STYLE_TEN = 10;
    public static final int FORMAT_STYLE_ELEVEN = 11;
    public static final int FORMAT_STYLE_TWELVE = 12;
    public static final int FORMAT_STYLE_THIRTEEN = 13;
    public static final int FORMAT_STYLE_FOURTEEN = 14;
    public static final int FORMAT_STYLE_FIFTEEN = 15;
    public static final int FORMAT_STYLE_SIXTEEN = 16;
    public static final int FORMAT_STYLE_SEVENTEEN = 17;
    public static final int FORMAT_STYLE_EIGHTEEN = 18;

    //////////////////////////////////////////////////////
    //  System defaults ...
    //////////////////////////////////////////////////////
    /**
     * Get the assigned system default number formatting type.
     * 
     * @return the number formatting type.
     */
    public int getSystemDefaultNumberType();

    /**
     * Set the system default number formatting type.
     * 
     * @param expr the number formatting type.
     */
    public void setSystemDefaultNumberType( int expr );

    /**
     * @see #getSystemDefaultNumberType()
     */
    public PropertyFormula getSystemDefaultNumberTypeFormula();

    /**
     * @see #getSystemDefaultNumberType()
     */
    public void setSystemDefaultNumberTypeFormula( PropertyFormula expr );

    //  Date formats ...
    /**
     * Get the type of the Windows default date format.
     * 
     * @return type of the Windows default date format.
     */
    public int getDateWindowsDefaultType();

    /**
     * Set type of the Windows default date format.
     * 
     * @param expr type of the Windows default date format.
     */
    public void setDateWindowsDefaultType( int expr );

    /**
     * @see #setDateWindowsDefaultType(int)
     */
    public PropertyFormula getDateWindowsDefaultTypeFormula();

    /**
     * @see #setDateWindowsDefaultType(int)
     */
    public void setDateWindowsDefaultTypeFormula( PropertyFormula expr );

    /**
     * Get the system default time type.
     * 
     * @return the time type.
     */
    public int getSystemDefaultTimeType();

    /**
     * Set the system default time type.
     * 
     * @param expr the time type.
     */
    public void setSystemDefaultTimeType( int expr );

    /**
     * @see #getSystemDefaultTimeType()
     */
    public PropertyFormula getSystemDefaultTimeTypeFormula();

    /**
     * @see #getSystemDefaultTimeType()
     */
    public void setSystemDefaultTimeTypeFormula( PropertyFormula expr );

    /**
     * Get the calendar type.
     * 
     * @return the calendar type.
     */
    public int getDateCalendarType();

    /**
     * @param expr the calendar type
     * @see #getDateCalendarType()
     */
    public void setDateCalendarType( int expr );

    /**
     * @see #getDateCalendarType()
     */
    public PropertyFormula getDateCalendarTypeFormula();

    /**
     * @see #getDateCalendarType()
     */
    public void setDateCalendarTypeFormula( PropertyFormula expr );

    /**
     * Get the type of the era designation for date values.
     * 
     * @return the era type.
     */
    public int getDateEraType();

    /**
     * @param expr the era type
     * @see #getDateEraType()
     */
    public void setDateEraType( int expr );

    /**
     * @see #getDateEraType()
     */
    public PropertyFormula getDateEraTypeFormula();

    /**
     * @see #getDateEraType()
     */
    public void setDateEraTypeFormula( PropertyFormula expr );

    /**
     * Get the type for the day part of date values.
     * 
     * @return the day type.
     */
    public int getDayType();

    /**
     * @param expr the day type
     * @see #getDayType()
     */
    public void setDayType( int expr );

    /**
     * @see #getDayType()
     */
    public PropertyFormula getDayTypeFormula();

    /**
     * @see #getDayType()
     */
    public void setDayTypeFormula( PropertyFormula expr );

    /**
     * Set the type for the month part of date values.
     * 
     * @param expr the month type.
     */
    public void setMonthType( int expr );

    /**
     * @see #setMonthType(int)
     */
    public int getMonthType();

    /**
     * @see #setMonthType(int)
     */
    public void setMonthTypeFormula( PropertyFormula expr );

    /**
     * @see #setMonthType(int)
     */
    public PropertyFormula getMonthTypeFormula();

    /**
     * Set the type for the year part of date values.
     * 
     * @param expr the year type.
     */
    public void setYearType( int expr );

    /**
     * @see #setYearType(int)
     */
    public int getYearType();

    /**
     * @see #setYearType(int)
     */
    public void setYearTypeFormula( PropertyFormula expr );

    /**
     * @see #setYearType(int)
     */
    public PropertyFormula getYearTypeFormula();

    /**
     * Get the position of the weekday designation.
     * 
     * @return the weekday position.
     */
    public int getDayOfWeekPosition();

    /**
     * @see #getDayOfWeekPosition()
     */
    public void setDayOfWeekPosition( int expr );

    /**
     * @see #getDayOfWeekPosition()
     */
    public PropertyFormula getDayOfWeekPositionFormula();

    /**
     * @see #getDayOfWeekPosition()
     */
    public void setDayOfWeekPositionFormula( PropertyFormula expr );

    /**
     * Get the enclosure of the weekday designation.
     * 
     * @return the weekday enclosure.
     */
    public int getDayOfWeekEnclosure();

    /**
     * @see #getDayOfWeekEnclosure()
     */
    public void setDayOfWeekEnclosure( int expr );

    /**
     * @see #getDayOfWeekEnclosure()
     */
    public PropertyFormula getDayOfWeekEnclosureFormula();

    /**
     * @see #getDayOfWeekEnclosure()
     */
    public void setDayOfWeekEnclosureFormula( PropertyFormula expr );

    /**
     * Get the weekday separator.
     * 
     * @return the weekday separator.
     */
    public String getDayOfWeekSeparator();

    /**
     * @see #getDayOfWeekSeparator()
     */
    public void setDayOfWeekSeparator( String sep );

    /**
     * @see #getDayOfWeekSeparator()
     */
    public PropertyFormula getDayOfWeekSeparatorFormula();

    /**
     * @see #getDayOfWeekSeparator()
     */
    public void setDayOfWeekSeparatorFormula( PropertyFormula expr );

    /**
     * Get the type for representing weekdays.
     * 
     * @return the weekday type.
     */
    public int getDayOfWeekType();

    /**
     * @see #getDayOfWeekType()
     */
    public void setDayOfWeekType( int expr );

    /**
     * @see #getDayOfWeekType()
     */
    public PropertyFormula getDayOfWeekTypeFormula();

    /**
     * @see #getDayOfWeekType()
     */
    public void setDayOfWeekTypeFormula( PropertyFormula expr );

    /**
     * Get the ordering type for date values.
     * 
     * @return the date order flag.
     */
    public int getDateOrder();

    /**
     * @see #getDateOrder()
     */
    public void setDateOrder( int expr );

    /**
     * @see #getDateOrder()
     */
    public PropertyFormula getDateOrderFormula();

    /**
     * @see #getDateOrder()
     */
    public void setDateOrderFormula( PropertyFormula expr );

    /**
     * Get the date separator before the first date part.
     * 
     * @return separator string
     * @see #setDateFirstSeparator(String)
     * @see #setDateSecondSeparator(String)
     */
    public String getDateZeroSeparator();

    /**
     * @see #getDateZeroSeparator()
     */
    public void setDateZeroSeparator( String sep );

    /**
     * @see #getDateZeroSeparator()
     */
    public PropertyFormula getDateZeroSeparatorFormula();

    /**
     * @see #getDateZeroSeparator()
     */
    public void setDateZeroSeparatorFormula( PropertyFormula expr );

    /**
     * Get the first date separator.
     * 
     * @return separator string
     * @see #setDateSecondSeparator(String)
     * @see #setDateZeroSeparator(String)
     */
    public String getDateFirstSeparator();

    /**
     * @see #getDateFirstSeparator()
     */
    public void setDateFirstSeparator( String sep );

    /**
     * @see #getDateFirstSeparator()
     */
    public PropertyFormula getDateFirstSeparatorFormula();

    /**
     * @see #getDateFirstSeparator()
     */
    public void setDateFirstSeparatorFormula( PropertyFormula expr );

    /**
     * Get the second date separator.
     * 
     * @return separator string
     * @see #setDateFirstSeparator(String)
     * @see #setDateZeroSeparator(String)
     */
    public String getDateSecondSeparator();

    /**
     * @see #getDateSecondSeparator()
     */
    public void setDateSecondSeparator( String sep );

    /**
     * @see #getDateSecondSeparator()
     */
    public PropertyFormula getDateSecondSeparatorFormula();

    /**
     * @see #getDateSecondSeparator()
     */
    public void setDateSecondSeparatorFormula( PropertyFormula expr );

    /**
     * Get the third date separator.
     * 
     * @return separator string
     */
    public String getDateThirdSeparator();

    /**
     * @see #getDateThirdSeparator()
     */
    public void setDateThirdSeparator( String sep );

    /**
     * @see #getDateThirdSeparator()
     */
    public PropertyFormula getDateThirdSeparatorFormula();

    /**
     * @see #getDateThirdSeparator()
     */
    public void setDateThirdSeparatorFormula( PropertyFormula expr );

    //////////////////////////////////////////////////////
    //  Time format ...
    //////////////////////////////////////////////////////

    /**
     * Set the time base.
     * 
     * @param expr the time base.
     */
    public void setTimeBase( int expr );

    /**
     * @see #setTimeBase(int)
     */
    public int getTimeBase();

    /**
     * @see #setTimeBase(int)
     */
    public void setTimeBaseFormula( PropertyFormula expr );

    /**
     * @see #setTimeBase(int)
     */
    public PropertyFormula getTimeBaseFormula();

    /**
     * Get the string for AM.
     * 
     * @return value of the symbol
     */
    public String getAmString();

    /**
     * @see #getAmString()
     */
    public void setAmString( String amString );

    /**
     * @see #getAmString()
     */
    public PropertyFormula getAmStringFormula();

    /**
     * @see #getAmString()
     */
    public void setAmStringFormula( PropertyFormula expr );

    /**
     * Get the string for PM.
     * 
     * @return value of the symbol
     */
    public String getPmString();

    /**
     * @see #getPmString()
     */
    public void setPmString( String pmString );

    /**
     * @see #getPmString()
     */
    public PropertyFormula getPmStringFormula();

    /**
     * @see #getPmString()
     */
    public void setPmStringFormula( PropertyFormula expr );

    /**
     * Get the position of the AM/PM string.
     * 
     * @return the AM/PM order
     */
    public int getAmPmOrder();

    /**
     * @see #getAmPmOrder()
     */
    public void setAmPmOrder( int expr );

    /**
     * @see #getAmPmOrder()
     */
    public PropertyFormula getAmPmOrderFormula();

    /**
     * @see #getAmPmOrder()
     */
    public void setAmPmOrderFormula( PropertyFormula expr );

    /**
     * Set the hour type.
     * 
     * @param expr the hour type.
     */
    public void setHourType( int expr );

    /**
     * @see #setHourType(int)
     */
    public int getHourType();

    /**
     * @see #setHourType(int)
     */
    public void setHourTypeFormula( PropertyFormula expr );

    /**
     * @see #setHourType(int)
     */
    public PropertyFormula getHourTypeFormula();

    /**
     * Set the minute type.
     * 
     * @param expr the minute type.
     */
    public void setMinuteType( int expr );

    /**
     * @see #setMinuteType(int)
     */
    public int getMinuteType();

    /**
     * @see #setMinuteType(int)
     */
    public void setMinuteTypeFormula( PropertyFormula expr );

    /**
     * @see #setMinuteType(int)
     */
    public PropertyFormula getMinuteTypeFormula();

    /**
     * Set the second type.
     * 
     * @param expr the second type.
     */
    public void setSecondType( int expr );

    /**
     * @see #setSecondType(int)
     */
    public int getSecondType();

    /**
     * @see #setSecondType(int)
     */
    public void setSecondTypeFormula( PropertyFormula expr );

    /**
     * @see #setSecondType(int)
     */
    public PropertyFormula getSecondTypeFormula();

    /**
     * Get the separator between hour and minute values.
     * 
     * @return string between HOUR and MINUTE
     */
    public String getHourMinuteSeparator();

    /**
     * Set the separator between hour and minute values.
     * 
     * @param sep string between HOUR and MINUTE
     */
    public void setHourMinuteSeparator( String sep );

    /**
     * @see #setHourMinuteSeparator(String)
     */
    public void setHourMinuteSeparatorFormula( PropertyFormula expr );

    /**
     * @see #setHourMinuteSeparator(String)
     */
    public PropertyFormula getHourMinuteSeparatorFormula();

    /**
     * Get the separator between minute and second values.
     * 
     * @return string between MINUTE and SECOND
     */
    public String getMinuteSecondSeparator();

    /**
     * @see #getMinuteSecondSeparator()
     */
    public void setMinuteSecondSeparator( String sep );

    /**
     * @see #getMinuteSecondSeparator()
     */
    public void setMinuteSecondSeparatorFormula( PropertyFormula expr );

    /**
     * @see #getMinuteSecondSeparator()
     */
    public PropertyFormula getMinuteSecondSeparatorFormula();

    //////////////////////////////////////////////////////
    //  Date Time Format
    //////////////////////////////////////////////////////
    /**
     * Set the order of date and time in date-time values.
     * 
     * @param expr type of order.
     */
    public void setDateTimeOrder( int expr );

    /**
     * @see #setDateTimeOrder(int)
     */
    public int getDateTimeOrder();

    /**
     * @see #setDateTimeOrder(int)
     */
    public void setDateTimeOrderFormula( PropertyFormula expr );

    /**
     * @see #setDateTimeOrder(int)
     */
    public PropertyFormula getDateTimeOrderFormula();

    /**
     * Set the separator between date and time data.
     * 
     * @param sep separator string.
     */
    public void setDateTimeSeparator( String sep );

    /**
     * @see #setDateTimeSeparator(String)
     */
    public String getDateTimeSeparator();

    /**
     * @see #setDateTimeSeparator(String)
     */
    public void setDateTimeSeparatorFormula( PropertyFormula expr );

    /**
     * @see #setDateTimeSeparator(String)
     */
    public PropertyFormula getDateTimeSeparatorFormula();

    //////////////////////////////////////////////////////
    //  Boolean
    //////////////////////////////////////////////////////
    /**
     * Get the output type for boolean values.
     * 
     * @return the boolean output type
     */
    public int getBooleanOutputType();

    /**
     * @see #getBooleanOutputType()
     */
    public void setBooleanOutputType( int expr );

    /**
     * @see #getBooleanOutputType()
     */
    public void setBooleanOutputTypeFormula( PropertyFormula expr );

    /**
     * @see #getBooleanOutputType()
     */
    public PropertyFormula getBooleanOutputTypeFormula();

    //////////////////////////////////////////////////////
    //  Currency format
    //////////////////////////////////////////////////////
    /**
     * Get the position of the currency symbol for currency amounts.
     * 
     * @return position of currency symbol.
     */
    public int getCurrencyPosition();

    /**
     * @see #getCurrencyPosition()
     */
    public void setCurrencyPosition( int expr );

    /**
     * @see #getCurrencyPosition()
     */
    public PropertyFormula getCurrencyPositionFormula();

    /**
     * @see #getCurrencyPosition()
     */
    public void setCurrencyPositionFormula( PropertyFormula expr );

    /**
     * Get the currency symbol.
     * 
     * @return the currency symbol.
     */
    public String getCurrencySymbol();

    /**
     * @see #getCurrencySymbol()
     */
    public void setCurrencySymbol( String expr );

    /**
     * @see #getCurrencySymbol()
     */
    public void setCurrencySymbolFormula( PropertyFormula expr );

    /**
     * @see #getCurrencySymbol()
     */
    public PropertyFormula getCurrencySymbolFormula();

    /**
     * Get the type of the currency symbol.
     * 
     * @return type of currency symbol.
     */
    public int getCurrencySymbolType();

    /**
     * @see #getCurrencySymbolType()
     */
    public void setCurrencySymbolType( int expr );

    /**
     * @see #getCurrencySymbolType()
     */
    public void setCurrencySymbolTypeFormula( PropertyFormula expr );

    /**
     * @see #getCurrencySymbolType()
     */
    public PropertyFormula getCurrencySymbolTypeFormula();

    /**
     * Get whether one currency symbol per page is used.
     * 
     * @return true if one currency symbol per page is used
     */
    public boolean isUseOneCurrencySymbolPerPage();

    /**
     * @see #isUseOneCurrencySymbolPerPage()
     */
    public void setUseOneCurrencySymbolPerPage( boolean expr );

    /**
     * @see #isUseOneCurrencySymbolPerPage()
     */
    public PropertyFormula getUseOneCurrencySymbolPerPageFormula();

    /**
     * @see #isUseOneCurrencySymbolPerPage()
     */
    public void setUseOneCurrencySymbolPerPageFormula( PropertyFormula expr );

    //////////////////////////////////////////////////////
    //  Number format
    //////////////////////////////////////////////////////
    /**
     * Get the number of digits right to the decimal point.
     * 
     * @return the number of decimal places.
     */
    public int getNDecimalPlaces();

    /**
     * @see #getNDecimalPlaces()
     */
    public void setNDecimalPlaces( int expr );

    /**
     * @see #getNDecimalPlaces()
     */
    public PropertyFormula getNDecimalPlacesFormula();

    /**
     * @see #getNDecimalPlaces()
     */
    public void setNDecimalPlacesFormula( PropertyFormula expr );

    /**
     * Get the decimal separator.
     * 
     * @return the decimal separator used when rendering numerics or currencies.
     */
    public String getDecimalSeparatorsSymbol();

    /**
     * @see #getDecimalSeparatorsSymbol()
     */
    public void setDecimalSeparatorsSymbol( String expr );

    /**
     * @see #getDecimalSeparatorsSymbol()
     */
    public PropertyFormula getDecimalSeparatorsSymbolFormula();

    /**
     * @see #getDecimalSeparatorsSymbol()
     */
    public void setDecimalSeparatorsSymbolFormula( PropertyFormula expr );

    /**
     * Set whether the sign is reversed for display.
     * 
     * @param expr true to reverse the sign
     */
    public void setUseReverseSignForDisplay( boolean expr );

    /**
     * @see #setUseReverseSignForDisplay(boolean)
     */
    public boolean isUseReverseSignForDisplay();

    /**
     * @see #setUseReverseSignForDisplay(boolean)
     */
    public PropertyFormula getUseReverseSignForDisplayFormula();

    /**
     * @see #setUseReverseSignForDisplay(boolean)
     */
    public void setUseReverseSignForDisplayFormula( PropertyFormula expr );

    /**
     * Set whether a value equal to zero is suppressed.
     * 
     * @param expr true to suppress zero values
     */
    public void setSuppressIfZero( boolean expr );

    /**
     * @see #setSuppressIfZero(boolean)
     */
    public boolean isSuppressIfZero();

    /**
     * @see #setSuppressIfZero(boolean)
     */
    public void setSuppressIfZeroFormula( PropertyFormula expr );

    /**
     * @see #setSuppressIfZero(boolean)
     */
    public PropertyFormula getSuppressIfZeroFormula();

    /**
     * Set whether thousand separators are rendered.
     * 
     * @param expr whether to use thousand separators.
     */
    public void setUseThousandSeparators( boolean expr );

    /**
     * @see #setUseThousandSeparators(boolean)
     */
    public boolean isUseThousandSeparators();

    /**
     * @see #setUseThousandSeparators(boolean)
     */
    public void setUseThousandSeparatorsFormula( PropertyFormula expr );

    /**
     * @see #setUseThousandSeparators(boolean)
     */
    public PropertyFormula getUseThousandSeparatorsFormula();

    /**
     * Set the thousand separator.
     * 
     * @param expr the string separating thousands numerical blocks.
     */
    public void setThousandSeparatorsSymbol( String expr );

    /**
     * @see #setThousandSeparatorsSymbol(String)
     */
    public String getThousandSeparatorsSymbol();

    /**
     * @see #setThousandSeparatorsSymbol(String)
     */
    public void setThousandSeparatorsSymbolFormula( PropertyFormula expr );

    /**
     * @see #setThousandSeparatorsSymbol(String)
     */
    public PropertyFormula getThousandSeparatorsSymbolFormula();

    /**
     * @param expr the rounding type offset
     * @see #getRoundingType()
     * @deprecated No longer used.
     */
    @Deprecated
    public void setRoundingTypeOffset( int expr );

    /**
     * @see #setRoundingTypeOffset(int)
     * @see #getRoundingType()
     * @deprecated No longer used.
     */
    @Deprecated
    public int getRoundingTypeOffset();

    /**
     * @param expr the formula
     * @see #setRoundingTypeOffset(int)
     * @see #getRoundingType()
     * @deprecated No longer used.
     */
    @Deprecated
    public void setRoundingTypeFormulaDeprecated( PropertyFormula expr );

    /**
     * @see #setRoundingTypeOffset(int)
     * @see #getRoundingType()
     * @deprecated No longer used.
     */
    @Deprecated
    public PropertyFormula getRoundingTypeFormulaDeprecated();

    /**
     * Defines the rounding type as static token (ROUND_UP, ROUND_DOWN, ROUND_CEILING, ROUND_FLOOR, ROUND_HALF_UP, ROUND_HALF_DOWN, ROUND_HALF_EVEN).
     * 
     * @param expr the type as token.
     * @see #getRoundingType()
     * @deprecated No longer used.
     */
    @Deprecated
    public void setRoundingTypeRaw( int expr );

    /**
     * @see #setRoundingTypeRaw(int)
     * @see #getRoundingType()
     * @deprecated No longer used.
     */
    @Deprecated
    public int getRoundingTypeRaw();

    /**
     * Defines the rounding configuration on the rendered text.
     * 
     * @param expr the rounding configuration.
     */
    public void setRoundingType( int expr );

    /**
     * @see #setRoundingType(int)
     */
    public int getRoundingType();

    /**
     * @see #setRoundingType(int)
     */
    public void setRoundingTypeFormula( PropertyFormula expr );

    /**
     * @see #setRoundingType(int)
     */
    public PropertyFormula getRoundingTypeFormula();

    /**
     * Defines the rounding mode.
     * 
     * @param expr the rounding mode
     */
    public void setRoundingMode( int expr );

    /**
     * @see #setRoundingMode(int)
     */
    public int getRoundingMode();

    /**
     * @see #setRoundingMode(int)
     */
    public void setRoundingModeFormula( PropertyFormula expr );

    /**
     * @see #setRoundingMode(int)
     */
    public PropertyFormula getRoundingModeFormula();

    /**
     * Set the mode for rendering negative currency and numbers.
     * 
     * @param expr a static flag value
     */
    public void setNegativeType( int expr );

    /**
     * @see #setNegativeType(int)
     */
    public int getNegativeType();

    /**
     * @see #setNegativeType(int)
     */
    public void setNegativeTypeFormula( PropertyFormula expr );

    /**
     * @see #setNegativeType(int)
     */
    public PropertyFormula getNegativeTypeFormula();

    /**
     * Set whether a leading zero is rendered for decimals between -1 and 1; example: 0.8 instead of .8.
     * 
     * @param expr true to render a leading zero
     */
    public void setUseLeadingZero( boolean expr );

    /**
     * @see #setUseLeadingZero(boolean)
     */
    public boolean isUseLeadingZero();

    /**
     * @see #setUseLeadingZero(boolean)
     */
    public void setUseLeadingZeroFormula( PropertyFormula expr );

    /**
     * @see #setUseLeadingZero(boolean)
     */
    public PropertyFormula getUseLeadingZeroFormula();

    /**
     * Set a text to substitute for zero values.
     * 
     * @param expr the text for zero values
     */
    public void setZeroValueString( String expr );

    /**
     * @see #setZeroValueString(String)
     */
    public String getZeroValueString();

    /**
     * Determines whether field data should be clipped when it won't fit in the allotted space.
     * 
     * @param expr value.
     */
    public void setAllowFieldClipping( boolean expr );

    /**
     * @see #setAllowFieldClipping(boolean)
     */
    public boolean isAllowFieldClipping();

    /**
     * @see #setAllowFieldClipping(boolean)
     */
    public void setAllowFieldClippingFormula( PropertyFormula expr );

    /**
     * @see #setAllowFieldClipping(boolean)
     */
    public PropertyFormula getAllowFieldClippingFormula();

    //////////////////////////////////////////////////////
    //  Foreign language support
    //////////////////////////////////////////////////////
    /**
     * Set the language used for displaying numerals.
     * 
     * @param expr the numeral language
     */
    public void setNumeralLanguage( int expr );

    /**
     * @see #setNumeralLanguage(int)
     */
    public int getNumeralLanguage();

    /**
     * Get the formula of a manual format.
     * 
     * @return the Formula.
     */
    public PropertyFormula getManualFormatFormula();

    /**
     * Set the formula of a manual format.
     * 
     * @param expr the formula to set.
     */
    public void setManualFormatFormula( PropertyFormula expr );

    /**
     * Get the currency separator.
     * 
     * @return the currency separator
     */
    public String getCurrencySeparator();

    /**
     * @see #getCurrencySeparator()
     */
    public void setCurrencySeparator( String expr );

    /**
     * @see #setCurrencySeparator(String)
     */
    public PropertyFormula getCurrencySeparatorFormula();

    /**
     * @see #setCurrencySeparator(String)
     */
    public void setCurrencySeparatorFormula( PropertyFormula expr );

}
