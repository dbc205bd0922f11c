package com.inet.report;

/**
 * A collection of flag constants for formatting.
 */
public interface NumberFormatConstants {

    /** Flag constant for {@link FormatPropertyAccess#getSystemDefaultNumberType()}. */
    public static final int NUMBER_TYPE_CUSTOM = 0;
    /** Flag constant for {@link FormatPropertyAccess#getSystemDefaultNumberType()}. */
    public static final int NUMBER_TYPE_SYSTEM_LONG = 3;
    /** Flag constant for {@link FormatPropertyAccess#getSystemDefaultNumberType()}. */
    public static final int NUMBER_TYPE_SYSTEM_SHORT = 1;

    /** Flag constant for {@link FormatPropertyAccess#getDateWindowsDefaultType()}. */
    public static final int DATE_TYPE_CUSTOM = 0;
    /** Flag constant for {@link FormatPropertyAccess#getDateWindowsDefaultType()}. */
    public static final int DATE_TYPE_WINDOWS_LONG = 3;
    /** Flag constant for {@link FormatPropertyAccess#getDateWindowsDefaultType()}. */
    public static final int DATE_TYPE_WINDOWS_SHORT = 1;
    /** Flag constant for {@link FormatPropertyAccess#getDateWindowsDefaultType()}. */
    public static final int DATE_TYPE_WINDOWS_MEDIUM = 2;

    /** Flag constant for {@link FormatPropertyAccess#getSystemDefaultTimeType()},{@link FormatPropertyAccess#getSystemDefaultNumberType()}. */
    public static final int NUMBER_FORMAT_INTEGER = 3;
    /** Flag constant for {@link FormatPropertyAccess#getSystemDefaultNumberType()}. */
    public static final int NUMBER_FORMAT_FRACTIONAL = 4;
    /** Flag constant for {@link FormatPropertyAccess#getSystemDefaultNumberType()}. */
    public static final int NUMBER_FORMAT_CURRENCY = 5;
    /** Flag constant for {@link FormatPropertyAccess#getSystemDefaultNumberType()}. */
    public static final int NUMBER_FORMAT_PERCENT = 6;

    /** Flag constant for {@link FormatPropertyAccess#getSystemDefaultTimeType()}. */
    public static final int TIME_TYPE_DEFAULT = 2;
    /** Flag constant for {@link FormatPropertyAccess#getSystemDefaultTimeType()}. */
    public static final int TIME_TYPE_WINDOWS = 1;

    /** Flag constant for {@link FormatPropertyAccess#getDateCalendarType()}. */
    public static final int CALENDAR_GREGORIAN = 2;
    /** Flag constant for {@link FormatPropertyAccess#getDateCalendarType()}. */
    public static final int CALENDAR_JAPANESE = 3;
    /** Flag constant for {@link FormatPropertyAccess#getDateCalendarType()}. */
    public static final int CALENDAR_TAIWAN = 4;
    /** Flag constant for {@link FormatPropertyAccess#getDateCalendarType()}. */
    public static final int CALENDAR_KOREAN = 5;
    /** Flag constant for {@link FormatPropertyAccess#getDateCalendarType()}. */
    public static final int CALENDAR_HIJRI = 6;
    /** Flag constant for {@link FormatPropertyAccess#getDateCalendarType()}. */
    public static final int CALENDAR_THAI = 7;

    /** Flag constant for {@link FormatPropertyAccess#getDateEraType()}. */
    public static final int ERA_NONE = 0;
    /** Flag constant for {@link FormatPropertyAccess#getDateEraType()}. */
    public static final int ERA_SHORT = 1;
    /** Flag constant for {@link FormatPropertyAccess#getDateEraType()}. */
    public static final int ERA_LONG = 2;

    /** Flag constant for {@link FormatPropertyAccess#getDayType()}. */
    public static final int DAY_NONE = 0;
    /** Flag constant for {@link FormatPropertyAccess#getDayType()}. */
    public static final int DAY_NUMERIC = 1;
    /** Flag constant for {@link FormatPropertyAccess#getDayType()}. */
    public static final int DAY_LEADING_ZERO = 2;

    /** Flag constant for {@link FormatPropertyAccess#getMonthType()}. */
    public static final int MONTH_NUMERIC = 1;
    /** Flag constant for {@link FormatPropertyAccess#getMonthType()}. */
    public static final int MONTH_SHORT_NAME = 3;
    /** Flag constant for {@link FormatPropertyAccess#getMonthType()}. */
    public static final int MONTH_LONG_NAME = 4;

    /** Flag constant for {@link FormatPropertyAccess#getYearType()}. */
    public static final int YEAR_SHORT = 0;
    /** Flag constant for {@link FormatPropertyAccess#getYearType()}. */
    public static final int YEAR_LONG = 2;

    /** Flag constant for {@link FormatPropertyAccess#getDayOfWeekPosition()}. */
    public static final int DAY_OF_WEEK_BEFORE_DATE = 0;
    /** Flag constant for {@link FormatPropertyAccess#getDayOfWeekPosition()}. */
    public static final int DAY_OF_WEEK_AFTER_DATE = 1;
    /** Flag constant for {@link FormatPropertyAccess#getDayOfWeekPosition()}. */
    public static final int DAY_OF_WEEK_HIDDEN = 2;

    /** Flag constant for {@link FormatPropertyAccess#getDayOfWeekEnclosure()}. */
    public static final int DAY_OF_WEEK_NO_ENCLOSURE = 0;
    /** Flag constant for {@link FormatPropertyAccess#getDayOfWeekEnclosure()}. */
    public static final int DAY_OF_WEEK_IN_PARENTHESES = 1;

    /** Flag constant for {@link FormatPropertyAccess#getDayOfWeekType()}. */
    public static final int DAY_OF_WEEK_SHORT = 0;
    /** Flag constant for {@link FormatPropertyAccess#getDayOfWeekType()}. */
    public static final int DAY_OF_WEEK_LONG = 1;
    /** Flag constant for {@link FormatPropertyAccess#getDayOfWeekType()}. */
    public static final int DAY_OF_WEEK_SHORT_INTERNATIONAL = 2;
    /** Flag constant for {@link FormatPropertyAccess#getDayOfWeekType()}. */
    public static final int DAY_OF_WEEK_LONG_INTERNATIONAL = 3;

    /** Flag constant for {@link FormatPropertyAccess#getDateOrder()}. */
    public static final int DATE_ORDER_MDY = 0;
    /** Flag constant for {@link FormatPropertyAccess#getDateOrder()}. */
    public static final int DATE_ORDER_DMY = 1;
    /** Flag constant for {@link FormatPropertyAccess#getDateOrder()}. */
    public static final int DATE_ORDER_YMD = 2;

    /** Flag constant for {@link FormatPropertyAccess#getTimeBase()}. */
    public static final int TIME_BASE_DEFAULT = 0;
    /** Flag constant for {@link FormatPropertyAccess#getTimeBase()}. */
    public static final int TIME_BASE_ZERO = 1;
    /** Flag constant for {@link FormatPropertyAccess#getTimeBase()}. */
    public static final int TIME_BASE_ONE = 2;

    /** Flag constant for {@link FormatPropertyAccess#getAmPmOrder()}. */
    public static final int AM_PM_BEFORE_TIME = 0;
    /** Flag constant for {@link FormatPropertyAccess#getAmPmOrder()}. */
    public static final int AM_PM_AFTER_TIME = 1;

    /** Flag constant for {@link FormatPropertyAccess#getHourType()}. */
    public static final int HOUR_NONE = 0;
    /** Flag constant for {@link FormatPropertyAccess#getHourType()}. */
    public static final int HOUR_NUMERIC = 1;
    /** Flag constant for {@link FormatPropertyAccess#getHourType()}. */
    public static final int HOUR_LEADING_ZERO = 2;

    /** Flag constant for {@link FormatPropertyAccess#getMinuteType()}. */
    public static final int MINUTE_NONE = 0;
    /** Flag constant for {@link FormatPropertyAccess#getMinuteType()}. */
    public static final int MINUTE_NUMERIC = 1;
    /** Flag constant for {@link FormatPropertyAccess#getMinuteType()}. */
    public static final int MINUTE_LEADING_ZERO = 2;

    /** Flag constant for {@link FormatPropertyAccess#getSecondType()}. */
    public static final int SECOND_NONE = 0;
    /** Flag constant for {@link FormatPropertyAccess#getSecondType()}. */
    public static final int SECOND_NUMERIC = 1;
    /** Flag constant for {@link FormatPropertyAccess#getSecondType()}. */
    public static final int SECOND_LEADING_ZERO = 2;

    /** Flag constant for {@link FormatPropertyAccess#getBooleanOutputType()}. */
    public static final int BOOLEAN_LANGUAGE_ENGLISH = 0;
    /** Flag constant for {@link FormatPropertyAccess#getBooleanOutputType()}. */
    public static final int BOOLEAN_LANGUAGE_LOCALE = 1;

    /** Flag constant for {@link FormatPropertyAccess#getCurrencyPosition()}. */
    public static final int CURRENCY_POSITION_FLOATING = 0;
    /** Flag constant for {@link FormatPropertyAccess#getCurrencyPosition()}. */
    public static final int CURRENCY_POSITION_LEADING = 1;
    /** Flag constant for {@link FormatPropertyAccess#getCurrencyPosition()}. */
    public static final int CURRENCY_POSITION_TRAILING = 2;
    /** Flag constant for {@link FormatPropertyAccess#getCurrencyPosition()}. */
    public static final int CURRENCY_POSITION_STATIC = 3;

    /** Flag constant for {@link FormatPropertyAccess#getCurrencySymbolType()}. */
    public static final int CURRENCY_SYMBOL_NONE = 0;
    /** Flag constant for {@link FormatPropertyAccess#getCurrencySymbolType()}. */
    public static final int CURRENCY_SYMBOL_FIXED = 1;
    /** Flag constant for {@link FormatPropertyAccess#getCurrencySymbolType()}. */
    public static final int CURRENCY_SYMBOL_FLOATING = 2;
    /** Flag constant for {@link FormatPropertyAccess#getCurrencySymbolType()}. */
    public static final int CURRENCY_SYMBOL_LOCAL = 3;
    /** Flag constant for {@link FormatPropertyAccess#getCurrencySymbolType()}. */
    public static final int CURRENCY_SYMBOL_INTERNATIONAL = 4;

    /** Flag constant for {@link FormatPropertyAccess#getNegativeType()}. */
    public static final int NEGATIVE_LEADING_MINUS = 0;
    /** Flag constant for {@link FormatPropertyAccess#getNegativeType()}. */
    public static final int NEGATIVE_TRAILING_MINUS = 1;
    /** Flag constant for {@link FormatPropertyAccess#getNegativeType()}. */
    public static final int NEGATIVE_BRACKETED = 2;
    /** Flag constant for {@link FormatPropertyAccess#getNegativeType()}. */
    public static final int NEGATIVE_NOT_SHOWN = 3;

    /** Flag constant for {@link FormatPropertyAccess#getNumeralLanguage()}. */
    public static final int NUMERALS_ENGLISH = 0;
    /** Flag constant for {@link FormatPropertyAccess#getNumeralLanguage()}. */
    public static final int NUMERALS_ARABIC = 1;
    /** Flag constant for {@link FormatPropertyAccess#getNumeralLanguage()}. */
    public static final int NUMERALS_THAI = 2;

    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_ONE = 1;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_TWO = 2;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_THREE = 3;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_FOUR = 4;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_FIVE = 5;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_SIX = 6;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_SEVEN = 7;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_EIGHT = 8;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_NINE = 9;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_TEN = 10;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_ELEVEN = 11;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_TWELVE = 12;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_THIRTEEN = 13;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_FOURTEEN = 14;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_FIFTEEN = 15;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_SIXTEEN = 16;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    @Deprecated
    public static final int ROUNDING_OFFSET_SEVENTEEN = 17;

    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    public static final int ROUND_UP = 0;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    public static final int ROUND_DOWN = 1;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    public static final int ROUND_CEILING = 2;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    public static final int ROUND_FLOOR = 3;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    public static final int ROUND_HALF_UP = 4;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    public static final int ROUND_HALF_DOWN = 5;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingType()}. */
    public static final int ROUND_HALF_EVEN = 6;

    /** Flag constant for {@link FormatPropertyAccess#getRoundingMode()}. */
    public static final int ROUNDING_MODE_DEFAULT = 0;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingMode()}. */
    public static final int ROUNDING_MODE_DECIMAL_PLACES = 1;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingMode()}. */
    public static final int ROUNDING_MODE_SIGNIFICANT_DIGITS = 2;
    /** Flag constant for {@link FormatPropertyAccess#getRoundingMode()}. */
    public static final int ROUNDING_MODE_FIXED = 3;

    /** Display text of the default format. */
    public static final String DEFAULT_FORMAT = "<Default Format>";

    /**
     * These must stay equal to the FORMAT_STYLE_* constants of the same names in
     * FormatPropertyAccess.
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

}
