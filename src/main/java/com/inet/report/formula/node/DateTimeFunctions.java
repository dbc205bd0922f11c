package com.inet.report.formula.node;

import com.inet.lib.text.WildcardMatcher;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormatCache;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaEngine2;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.ValueComparator;
import com.inet.report.formula.debug.FormulaDebugListener;
import com.inet.report.formula.debug.FormulaInterruptedException;
import com.inet.report.formula.numeric.BigNumber;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;

import java.sql.Time;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Provides date/time handling functions for the formula engine.
 */
public class DateTimeFunctions extends ValueComparator {

    private final static int KIND_ONE = 1, KIND_TWO = 2, KIND_THREE = 3;

    static ReportException2 conversionError() {
        return ReportExceptions.create(ErrorCode.SQLConversionFailed);
    }
    
    static ReportException2 conversionErrorAt(SourceRange range) {
        return new FormulaException(conversionError(), range);
    }
    
    /**
     * The error carries a source location only when fn is an FormulaTreeNode; otherwise it is
     * returned bare.
     */
    static ReportException2 errorWithArgs(ErrorCode code, FormulaNode fn, Object... args) {
        ReportException2 err = ReportExceptions.create(code, args);
        if (fn instanceof FormulaTreeNode) {
            return new FormulaException(err, ((FormulaTreeNode)fn).getLocation());
        }
        return err;
    }

    static ReportException2 errorAt(ErrorCode code, SourceRange range) {
        ReportException2 err = ReportExceptions.create(code);
        return new FormulaException(err, range);
    }
    
    static ReportException2 errorFor(ErrorCode code, FormulaNode fn) {
        ReportException2 err = ReportExceptions.create(code);
        if (fn instanceof FormulaTreeNode) {
            return new FormulaException(err, ((FormulaTreeNode)fn).getLocation());
        }
        return err;
    }
    
    /**
     * An explicit range wins over the node's location, and with neither no suffix is added. The
     * number shown is one above getLine(), so line 0 appears as 1.
     */
    static String lineSuffix(SourceRange range, FormulaNode fn) {
        int lineNumber;
        if (range != null || fn == null || !(fn instanceof FormulaTreeNode)) {
            if (range == null) {
                return "";
            }
            lineNumber = range.getLine();
        } else {
            range = ((FormulaTreeNode)fn).getLocation();
            if (range == null) {
                return "";
            }
            lineNumber = range.getLine();
        }
        lineNumber++;
        return Messages.getMsg("lineSuffix", Integer.toString(lineNumber));
    }

    /**
     * With atBegin, positions 1 and 2 are named left and right. Positions outside 1..6 are shown
     * as digits.
     */
    static String ordinalName(int index, boolean atBegin) {
        switch (index) {
            case 1: return atBegin ? Messages.getMsg("left") : Messages.getMsg("first"); //$NON-NLS-1$
            case 2: return atBegin ? Messages.getMsg("right") : Messages.getMsg("second"); //$NON-NLS-1$
            case 3: return Messages.getMsg("third"); //$NON-NLS-1$
            case 4: return Messages.getMsg("fourth"); //$NON-NLS-1$
            case 5: return Messages.getMsg("fifth"); //$NON-NLS-1$
            case 6: return Messages.getMsg("sixth"); //$NON-NLS-1$
        }
        return Integer.toString(index);
    }
    
    /**
     * Lists the expected types as "A or B" or "A, B or C". A single type stands alone, and an
     * empty array gives an empty list. The argument position is named through ordinalName.
     */
    static ReportException2 typeMismatch(int irelarg, int[] expected, int given, SourceRange range, FormulaNode fn, TypeMismatchKind kind) {
        final StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < expected.length; i++) {
            if (i != expected.length - 1 && i != 0) {
                stringBuilder.append(", ");
            }
            if (expected.length > 1 && i == expected.length - 1) {
                stringBuilder.append(" ").append(Messages.getMsg("or")).append(" ");
            }
            stringBuilder.append(FormulaEngine2.describeType(expected[i]));
        }
        final String msg = Messages.getMsg(kind.getMsgID(), ordinalName(irelarg, false), stringBuilder.toString(), FormulaEngine2.describeType(given), lineSuffix(range, fn));
        return errorWithArgs(ErrorCode.TypeMissmatch, fn, msg);
    }

    static void throwTypeMismatchVariable(int type, Object value, FormulaNode fn) throws ReportException2 {
        final String msg = Messages.getMsg("TypeMissmatchVariable", value, FormulaEngine2.describeType(type));
        throw errorWithArgs(ErrorCode.TypeMissmatch, fn, msg);
    }

    /**
     * Keeps null as null instead of the text "null".
     */
    static String toStringOrNull(Object value) {
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    /**
     * Millisecond lengths of the units used by dateDiff, in long arithmetic; a day is 86,400,000.
     */
    final private static long // 
            MS_PER_SECOND = 1000L, //
            MS_PER_MINUTE = 1000L * 60, //
            MS_PER_HOUR = 1000L * 60 * 60, //
            MS_PER_DAY = 1000L * 60 * 60 * 24//
            ;

    private FormulaContext formulaContext;

    /**
     * Creates a new instance for using data/time functions.
     * @param ctx the FormulaContext contains the locales for using date/time functions
     */
    public DateTimeFunctions(FormulaContext ctx) {
        super(ctx);
        formulaContext = ctx;
    }

    /**
     * Returns the year of a given Date.
     * @param dateObject
     *            The Date on which year should be deterimined.
     * @return An int, year of the Date.
     */
    final Integer getYear(Object dateObject) {
        return getCalendarField(dateObject, Calendar.YEAR);
    }

    //Wrapper Function - no check needed
    /**
     * Returns the month (1 - 12) of a given Date.
     * @param dateObject
     *            The Date on which month should be deterimined.
     * @return An int, month of the Date.
     */
    final Integer getMonth(Object dateObject) {
        return getCalendarField(dateObject, Calendar.MONTH);
    }

    //Wrapper Function - no check needed
    /**
     * Returns the day(1 - 31) of a given Date.
     * @param dateObject
     *            The Date on which day should be deterimined.
     * @return An int, day of the Date.
     */
    final Integer getDay(Object dateObject) {
        return getCalendarField(dateObject, Calendar.DATE);
    }

    private Integer getCalendarField(Object dateObject, int field) {
        if (dateObject == null) {
            return null;
        }

        // Must stay before the Date check because Time extends java.util.Date. A time-only value
        // reports 0 for year, month and day.
        if (dateObject instanceof Time) {
            return 0;
        }

        Calendar calendar = FormatCache.getCalendar(formulaContext.getNumberLocale());

        if (dateObject instanceof Date) {
            calendar.setTime((Date)dateObject);
            // Calendar.MONTH counts from 0, so one is added to give 1..12.
            return calendar.get(field) + ((field == Calendar.MONTH) ? 1 : 0);
        }
        // Any value asDate cannot convert, and any Throwable on the way, ends in the
        // ArithmeticException below.
        try {
            calendar.setTime(asDate(dateObject));
            return calendar.get(field) + ((field == Calendar.MONTH) ? 1 : 0);
        } catch (Throwable ex) {
            // ignore, throws a standard evaluator exception
        }
        throw new ArithmeticException("A date is required here to get the day, month or year: " + dateObject);
    }

    //Wrapper Function - no check needed
    /**
     * Returns the hour(0 - 23) of a given Date.
     * @param dateObject
     *            The Date on which hour should be deterimined.
     * @return An int, hour of the Date.
     */
    final Integer getHour(Object dateObject) {
        return getTimeField(dateObject, Calendar.HOUR_OF_DAY);
    }

    //Wrapper Function - no check needed
    /**
     * Returns the minute(0 - 59) of a given Date.
     * @param dateObject
     *            The Date on which minute should be deterimined.
     * @return An int, minute of the Date.
     */
    final Integer getMinute(Object dateObject) {
        return getTimeField(dateObject, Calendar.MINUTE);
    }

    //Wrapper Function - no check needed
    /**
     * Returns the second(0 - 59) of a given Date.
     * @param dateObject
     *            The Date on which second should be deterimined.
     * @return An int, second of the Date.
     */
    final Integer getSecond(Object dateObject) {
        return getTimeField(dateObject, Calendar.SECOND);
    }

    private Integer getTimeField(Object dateObject, int field) {
        if (dateObject == null) {
            return null;
        }

        // Must precede the Date check because java.sql.Date extends java.util.Date. A date-only
        // value reports 0 for hour, minute and second.
        if (dateObject instanceof java.sql.Date) {
            return 0;
        }

        Calendar calendar = FormatCache.getCalendar(formulaContext.getNumberLocale());

        if (dateObject instanceof Date) {
            calendar.setTime((Date)dateObject);
            return calendar.get(field);
        }
        try {
            calendar.setTime(asDate(dateObject));
            return calendar.get(field);
        } catch (Throwable ex) {
            // ignore, throws a standard evaluator exception
        }
        throw new ArithmeticException("A time is required here to get second, minute or hour: " + dateObject);
    }

    /**
     * Returns something from a given DateTime.
     * It can be a year, month, day, hour, minute, second, weeknumber, quaterdesc or day of year
     * @param datepart
     *            The datepart which should be extract from the given date.
     * @param date
     *            The DateTime on which datepart should be determined.
     * @param firstdayofweek
     *            The number of the first day. sunday = 1, ..
     * @param firstweekofyear
     *            The number of the first week. 0=defaultsystem,1=startsjanuary 1.
     * @return An Object, datepart of the Date.
     */
    final Integer datePart(String datepart, Date date, Number firstdayofweek, Number firstweekofyear) {
        if (date == null) {
            return null;
        }

        // Matching ignores case. A null datepart throws NullPointerException here, and an unknown
        // one returns null at the end.
        datepart = datepart.toLowerCase();
        if (datepart.equals("yyyy")) {
            return getYear(date);
        }
        if (datepart.equals("m")) {
            return getMonth(date);
        }
        if (datepart.equals("d")) {
            return getDay(date);
        }
        if (datepart.equals("h")) {
            return getHour(date);
        }
        if (datepart.equals("n")) {
            return getMinute(date);
        }
        if (datepart.equals("s")) {
            return getSecond(date);
        }
        if (datepart.equals("w")) {
            return WeekdayFunction.weekday(date, firstdayofweek);
        }
        if (datepart.equals("q")) {
            // The month is 1-based here, so May (5) is quarter 2.
            return quarterOfMonth(getMonth(date));
        }

        // Only "ww", "y" and unrecognized parts reach this point, so the week settings below
        // affect nothing else.
        final Calendar calendar = Calendar.getInstance(formulaContext.getNumberLocale());
        calendar.setTime(date);

        // set time to 00:00 in order to not alter days
        calendar.clear(Calendar.HOUR);
        calendar.clear(Calendar.HOUR_OF_DAY);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);

        if (firstdayofweek != null) {
            // Sunday is 1, saturday is 7
            calendar.setFirstDayOfWeek(firstdayofweek.intValue());
        }
        if (firstweekofyear != null) {
            // Values 1, 2 and 3 require 1, 4 or 7 days of the new year in week one; any other
            // value keeps the locale's rule.
            switch (firstweekofyear.intValue()) {
                case 1:
                    calendar.setMinimalDaysInFirstWeek(1);
                    break;
                case 2:
                    calendar.setMinimalDaysInFirstWeek(4);
                    break;
                case 3:
                    calendar.setMinimalDaysInFirstWeek(7);
                    break;
            }
        }
        if (datepart.equals("ww")) {
            return calendar.get(Calendar.WEEK_OF_YEAR);
        }
        if (datepart.equals("y")) {
            return calendar.get(Calendar.DAY_OF_YEAR);
        }
        return null;
    }

    /**
     * Returns something from a given DateTime.
     * It can be a year, month, day, hour, minute, second, weeknumber or day of year
     * @param datepart
     *            The datepart which should be extract from the given date.
     * @param date
     *            The DateTime on which datepart should be determined.
     * @param firstdayofweek
     *            The number of the first day. sunday = 1, ..
     * @return An Object, datepart of the Date.
     */
    final Object datePart(String datepart, Date date, Number firstdayofweek) {
        return datePart(datepart, date, firstdayofweek, null);
    }

    /**
     * Returns something from a given DateTime.
     * It can be a year, month, day, hour, minute, second, weeknumber or day of year
     * @param datepart
     *            The datepart which should be extract from the given date.
     * @param date
     *            The DateTime on which datepart should be determined.
     * @return An Object, datepart of the Date.
     */
    final Object datePart(String datepart, Date date) {
        return datePart(datepart, date, null, null);
    }
    
    /**
     * With a String format and a Number digits, both are passed in their own slots. Otherwise
     * handling continues in the four-argument form with no thousands separator.
     */
    String formatValue(Object value, Object format, Object digits) {
        if (format != null && (format instanceof String) && digits != null && (digits instanceof Number)) {
            return formatNumberOrDate(value, format, digits, null, null);
        }
        return formatValue(value, format, digits, null);
    }
    
    /**
     * Converts the given input parameter into it string representation.
     * @param value value to convert
     * @param digits for decimal values the digits
     * @param format the format pattern to use
     * @return the string describing the value
     */
    String formatValue(Object value, Object format, Object digits, Object thousandSep) {
        if (value == null) return null;
        
        
        if (format != null && (format instanceof String) && digits != null && (digits instanceof Number) && thousandSep != null && (thousandSep instanceof String)) {
            return formatNumberOrDate(value, format, digits, thousandSep, null);
        }

        // When the typed three-argument form does not apply, the arguments shift one slot: format
        // is passed as the digit count, digits as the grouping separator and thousandSep as the
        // decimal separator. Each is used only if it has the type that slot checks for.
        return formatNumberOrDate(value, null, format, digits, thousandSep);
    }

    /**
     * Reduces a pattern to '#', '0', ',' and '.'. It keeps only the first '.', and keeps a ','
     * only before the '.' and not directly after another ','. For example "#,,##0.00.0x" becomes
     * "#,##0.000". Null and "#" give "#", and an empty pattern stays empty.
     */
    private String normalizeFormatPattern(String number) {
        if (number == null || number.equals("#")) {
            return "#";
        }
        final StringBuilder sb = new StringBuilder(number.length());
        boolean komma = false;
        boolean punkt = false;
        for (int i = 0; i < number.length(); i++) {
            final char charAt = number.charAt(i);
            switch (charAt) {
                case ',':
                    if (!komma && !punkt) {
                        sb.append(charAt);
                        komma = true;
                    }
                    break;
                case '.':
                    if (!punkt) {
                        sb.append(charAt);
                        punkt = true;
                    }
                    break;
                case '#':
                case '0':
                    sb.append(charAt);
                    komma = false;
                    break;
            }
        }
        return sb.toString();
    }

    String formatNumberOrDate(final Object value, final Object format, final Object digits, final Object group, final Object decimal) {
        if (value == null) {
            return null;
        }
        String currencyname = null;
        if (BigNumber.isCurrency(value)) {
            // A currency value with no formatting argument uses the text locale's currency format
            // as is. Otherwise the currency symbol is appended, after a space, to whatever is
            // produced below.
            if (!(format instanceof String) && !(digits instanceof Number) && !(group instanceof String) && !(decimal instanceof String)) {
                return FormatCache.getCurrencyFormat(formulaContext.getTextLocale()).format(value);
            }
            currencyname = " " + FormatCache.getCurrencyFormat(formulaContext.getTextLocale()).getCurrency().getSymbol();
        }
        if (value instanceof Number) {
            final NumberFormat defaultNumberFormat = FormatCache.getNumberFormat(formulaContext.getNumberLocale()); // needed for the defaults
            // Cloned so the settings below never change the instance obtained from FormatCache.
            final NumberFormat numberStringFormat = (NumberFormat)defaultNumberFormat.clone();

            int digis = -1;
            if (digits != null && (digits instanceof Number)) {
                digis = ((Number)digits).intValue();
            }
            DecimalFormatSymbols decimalFormatSymbols = null;
            // check if the grouping is different from default
            if (group instanceof String) {
                final char[] c = ((String)group).toCharArray();
                // An empty separator string is ignored and the locale's separator stays.
                if (c.length != 0) {
                    decimalFormatSymbols = new DecimalFormatSymbols(formulaContext.getNumberLocale());
                    decimalFormatSymbols.setGroupingSeparator(c[0]);
                }
            }
            // check if the decimal is different from default
            if (decimal instanceof String) {
                final char[] c = ((String)decimal).toCharArray();
                if (c.length != 0) {
                    if (decimalFormatSymbols == null) {
                        decimalFormatSymbols = new DecimalFormatSymbols(formulaContext.getNumberLocale());
                    }
                    decimalFormatSymbols.setDecimalSeparator(c[0]);
                }
            }
            if (decimalFormatSymbols != null) {
                ((DecimalFormat)numberStringFormat).setDecimalFormatSymbols(decimalFormatSymbols);
            }
            if (format instanceof String) {
                // reduce the pattern to the characters '#', '0', ',' and '.'
                String fo = normalizeFormatPattern((String)format);
                // the full pattern, used to pad the formatted value
                String mask = fo;

                // specifying the decimal places
                int nkomination = 0; // how many decimal places have been provided
                boolean use_gruping = false, decimal_places = false;
                if (fo.indexOf('.') >= 0) {
                    // Counts every character after the '.', so "#,##0.000" gives 3. With digits 2
                    // the pattern is cut to "#,##0.00".
                    nkomination = fo.length() - fo.indexOf('.') - 1;
                    decimal_places = true;
                    if (digis >= 0 && digis < nkomination) { // less decimal places than clause
                        fo = fo.substring(0, fo.indexOf('.') + digis + 1); // cut the differences
                    }
                }
                if (fo.indexOf(',') >= 0) {
                    // grouping is used
                    use_gruping = true;
                    numberStringFormat.setGroupingUsed(true);
                }
                // The fraction digits are capped at the lower of the pattern's decimal places and
                // digits.
                if (digis >= 0) { // we have given number of clauses
                    if (nkomination < digis) { // decimal places in format smaller what is requested in digis
                        ((DecimalFormat)numberStringFormat).setMaximumFractionDigits(nkomination);
                    } else {
                        ((DecimalFormat)numberStringFormat).setMaximumFractionDigits(digis);
                    }
                }
                ((DecimalFormat)numberStringFormat).applyPattern(fo);
                String decimalComma;
                try {
                    decimalComma = numberStringFormat.format(value);
                } catch (Exception ex) {
                    // On a format failure the plain toString is returned, with the currency symbol
                    // if there is one.
                    ReportHelper.printStackTrace(ex);
                    return currencyname == null ? value.toString() : (value.toString() + currencyname);
                }
                // this is only needed for changing the decimal Position
                // when a different decimal position has been used

                String decimalSep = "."; // the default seperator used to format the output
                // The mask's '.' and ',' are rewritten to the separators in use so that they match
                // the formatted text. The decimal separator is the given one or else the locale
                // default's.
                if (decimal_places) {
                    if (decimal instanceof String) {
                        decimalSep = (String)decimal;
                    } else {
                        decimalSep = Character.toString(((DecimalFormat)defaultNumberFormat).getDecimalFormatSymbols().getDecimalSeparator());
                    }
                    if (!decimalSep.equals(".")) {
                        mask = mask.replaceAll("\\.", decimalSep);
                    }
                }
                if (use_gruping && group instanceof String) {
                    // this is only needed for changing the grouping separator
                    // when a different grouping separator has been used
                    String gp = (String)group;
                    if (!gp.equals(",")) {
                        mask = mask.replaceAll(",", gp);
                    }
                }
                // The formatted value and the mask are aligned on their decimal separators and
                // padded to the wider of the two on each side. A gap under a '0' in the mask
                // becomes '0'; every other gap becomes a space. With '.' as separator, 5.5 and
                // pattern "##0.00" format to "5.50", which is padded to "  5.50".
                int split_pattern = decimal_places ? mask.indexOf(decimalSep) : mask.length();
                int split_decimal = (decimal_places && decimalComma.lastIndexOf(decimalSep) >= 0 ? decimalComma.lastIndexOf(decimalSep) : decimalComma.length());
                int split = Math.max(split_decimal, split_pattern);
                int len = split + Math.max(decimalComma.length() - split_decimal, mask.length() - split_pattern);
                // the space must be left and right filled
                StringBuilder sb = new StringBuilder(len);
                int splitPattern = split - split_pattern;
                int splitDecimal = split - split_decimal;
                for (int jj = 0; jj < len; ++jj) {
                    char valchar = ' ';
                    if (jj >= splitDecimal) {
                        int dif = jj - splitDecimal;
                        if (dif < decimalComma.length()) {
                            valchar = decimalComma.charAt(dif);
                        }
                    }
                    char formatchar = '#';
                    if (jj >= splitPattern) {
                        formatchar = mask.charAt(jj - splitPattern);
                    }
                    switch (formatchar) {
                        case '0':
                            if (valchar == ' ') {
                                valchar = '0';
                            }
                    }
                    sb.append(valchar);
                }
                decimalComma = sb.toString();
                return currencyname == null ? decimalComma : (decimalComma + currencyname);
            }
            // Without a pattern, digits fixes the exact number of decimal places, so 3 with digits
            // 2 gives "3.00" when '.' is the separator.
            if (digis >= 0) {
                numberStringFormat.setMaximumFractionDigits(digis);
                numberStringFormat.setMinimumFractionDigits(digis);
            }
            // Grouping in threes is switched on only when a custom separator was given; otherwise
            // 1234567 prints without separators.
            if (decimalFormatSymbols != null) {
                ((DecimalFormat)numberStringFormat).setDecimalFormatSymbols(decimalFormatSymbols);
                ((DecimalFormat)numberStringFormat).setGroupingSize(3);
                numberStringFormat.setGroupingUsed(true);
            } else {
                numberStringFormat.setGroupingUsed(false);
            }
            // A failure here is logged and falls through to the date and toString handling below.
            try {
                final String ret = numberStringFormat.format(value);
                return currencyname == null ? ret : (ret + currencyname);
            } catch (Exception ex) {
                ReportHelper.printStackTrace(ex);
            }
        }
        // value is date
        if (value instanceof Date && format != null && (format instanceof String)) {
            // A new SimpleDateFormat is created on each call, so no instance is shared between
            // calls.
            SimpleDateFormat sdf = new SimpleDateFormat((String)format);
            return sdf.format((Date)value);
        }
        // Also reached by numbers whose formatting failed and by dates without a String pattern.
        return value.toString();
    }

    /**
     * Decides the String inputstring matches any of the set patterns.
     * The patterns to match can contain joker and optional list of characters
     * '?','*','#','(...)','[...]','[!...]'.
     * If any match with patterns in patternlist evaluate to true > return true.
     * @param inputstring
     *            The input string.
     * @param patternlist
     *            The matching pattern expression in a string array.
     * @return True if inputstring matchs any of the stringarray pattern parms; otherwise false.
     */
    Boolean matchesAny(String inputstring, Object[] patternlist) {
        // The first matching pattern ends the search, and an empty list gives FALSE. Each entry
        // goes through matchesPattern, so null entries never match and nested arrays are searched
        // in turn.
        for (int i = 0; i < patternlist.length; i++) {
            if (matchesPattern(inputstring, patternlist[i]).booleanValue()) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Decides the stringified object inputobj matches any of the set pattern.
     * The pattern to match can contain joker and optional list of characters
     * '?','*','#','(...)','[...]','[!...]'.
     * @param inputobj
     *            The value.
     * @param patternexpr
     *            The matching pattern expression in a string.
     * @return True if the value matches the pattern; otherwise false.
     */
    Boolean matchesPattern(Object inputobj, Object patternexpr) {
        if (inputobj == null || patternexpr == null) {
            return Boolean.FALSE;
        }

        // Both sides are upper-cased, so matching ignores case.
        final String instring = formatValue(inputobj, false).toUpperCase();
        if (patternexpr instanceof Object[]) {
            return matchesAny(instring, (Object[])patternexpr);
        }

        return WildcardMatcher.matches(instring, formatValue(patternexpr, false).toUpperCase());
    }

    /**
     * A FormulaException is returned as is and keeps its location; any other exception is wrapped
     * as FormulaError.
     */
    static ReportException2 toFormulaError(Exception ex, FormulaNode node) {
        if (ex instanceof FormulaException) {
            return (FormulaException)ex;
        }
        return createError(ErrorCode.FormulaError, ex, node);
    }

    /**
     * Only type codes 6, 7, 8 and 11 have a concrete default. Every other type yields
     * UNSET_MARKER, which is logged in debug mode when typeSafe is false.
     */
    static Object defaultValue(int type, SourceRange range, boolean typeSafe, EvalContext context) throws FormulaException {
        switch (type) {
            case 6:
            case 7:
                return 0;
            case 8:
                return Boolean.FALSE;
            case 11:
                return "";
            default:
                if (!typeSafe && ReportHelper.isDebug()) {
                    ReportHelper.debug("Using non-typesafe default value in formula " + ((context==null || context.getDataContext()==null) ? "UNKNOWN" : context.getDataContext().getName()));
                }
                return FormulaTreeNode.UNSET_MARKER;
        }
    }
    
    static Object defaultIfNull(Object value, int type, EvalContext context) throws ReportException2 {
        // At depth 0 a null value is returned unchanged.
        if (context.getDepth() != 0 && value == null) {
            return defaultValue(type, null, true, context);
        }
        return value;
    }    
    
    /**
     * Falls back when fn is null or not an FormulaTreeNode. If the node's own location is null,
     * null is returned.
     */
    static SourceRange currentSource(FormulaNode fn, SourceRange fallback) {
        if (fn == null || !(fn instanceof FormulaTreeNode)) {
            return fallback;
        }
        return ((FormulaTreeNode)fn).getLocation();
    }

    /**
     * Evaluates a node under the rules of the current depth. At depth 0 a null result is kept. At
     * depth 1 it is replaced by the default for type, at depth 2 it raises NullValueOccurred, and
     * deeper it is returned as null. A null node gives null at depth 0 and the default value at
     * any other depth.
     */
    public static Object evaluate(FormulaNode fn, SourceRange range, int type, EvalContext context) throws ReportException2 {
        try {
            // In debug mode the node's own location overrides range. A non-null result from the
            // debug context ends the evaluation, with SENTINEL standing for a null result; a null
            // lets evaluation continue as usual.
            if (context.isDebug()) {
                if (fn instanceof FormulaTreeNode) {
                    final SourceRange location = ((FormulaTreeNode)fn).getLocation();
                    if (location != null) {
                        range = location;
                    }
                }
                final Object result = context.execute(fn, range, type, context);
                if (result != null) {
                    return result == FormulaDebugListener.SENTINEL ? null : result;
                }
            }
            if (context.getDepth() != 0) {
                if (fn == null) {
                    return defaultValue(type, range, true, context);
                }
                Object result = fn.evaluate(context);
                // An ExitLoopFunction result is returned even when null, so it never gets a
                // default or the depth-2 error.
                if (result != null || fn instanceof com.inet.report.formula.node.ExitLoopFunction) {
                    return result;// normal case
                }
                if (context.getDepth() == 1) {
                    // Integer.MIN_VALUE marks an unknown type, which is then taken from the node.
                    if (type == Integer.MIN_VALUE) {
                        type = fn.getResultType(context);
                    }
                    boolean typeSafe = true;
                    if (fn instanceof FormulaConstant) {
                        // A constant of kind 2400 counts as not type-safe, which only affects
                        // debug logging in defaultValue.
                        typeSafe = ((FormulaConstant)fn).getKind() != 2400;
                    }
                    return defaultValue(type, currentSource(fn, range), typeSafe, context);
                }
                if (context.getDepth() == 2) {
                    throw LocalizedFormulaError.create(ErrorCode.NullValueOccurred, currentSource(fn, range));
                }
                return result;
            }
            return fn != null ? fn.evaluate(context) : null;
        } catch (Error | RuntimeException ex) {
            // Compared by exact class, so only FormulaInterruptedException itself skips the debug
            // error handler and its subclasses are still reported. Every caught exception is
            // rethrown unchanged.
            if (context.isDebug() && ex.getClass() != FormulaInterruptedException.class) {
                if (fn instanceof FormulaTreeNode) {
                    final SourceRange sourceRange = ((FormulaTreeNode)fn).getLocation();
                    if (sourceRange != null) {
                        range = sourceRange;
                    }
                }
                context.handleError(fn, range, type, context, ex);
            }
            throw ex;
        }
    }
    
    /**
     * Returns the number of intervals between two datetime values.
     * @param interval for intervals the formula engine understands the following abbreviations:
     * <p>yyyy = yearly<br>
     * q = quarterly<br>
     * m = montly<br>
     * d = daily<br>
     * w = weekday<br>
     * ww = week of year<br>
     * h = hourly<br>
     * n = minutly<br>
     * s = secondly<br>
     * ms = milliseconds</p>
     * @param d1 the first date
     * @param d2 the second date
     * @param weekStart the first day of the week, used only with 'ww' intervals, Sunday is 1, ...
     * @return the count of intervals between d1 and d2
     */
    final static Number dateDiff(Object interval, Object d1, Object d2, Object weekStart) {
        // A null date gives null rather than an error.
        if (d1 == null || d2 == null) {
            return null;
        }
        // java.sql.Date and Time pass this check because they extend java.util.Date.
        if (!(d1 instanceof Date) || !(d2 instanceof Date)) {
            throw new ArithmeticException("dateDiff: A datetime is required here: " + d1 + " " + d2); // standard evaluator exception
        }
        if (!(interval instanceof String)) {
            throw new ArithmeticException("dateDiff: A String of the format 'ms', 's', 'n', 'h', 'd', 'w', 'ww', 'm', 'q', or 'yyyy' is required here: " + interval); // standard evaluator exception
        }
        // Both dates are shifted to local wall-clock time below. getTimezoneOffset is in minutes
        // and negative east of UTC, so in UTC+1 an offset of -60 adds 3,600,000 ms.
        final Date start = (Date)d1;
        final Date end = (Date)d2;

        // compute the differences in local time
        final long start_tz = start.getTime() - (start.getTimezoneOffset() * 60 * 1000);
        final long end_tz = end.getTime() - (end.getTimezoneOffset() * 60 * 1000);

        final long interval_ms = (end_tz - start_tz);
        if (interval.equals("ms")) {
            return interval_ms;
        }
        // Each unit counts the boundaries crossed between the two local times rather than the
        // elapsed whole units. For times after the epoch, 10:59:59 to 11:00:00 gives 1 for 's',
        // 'n' and 'h'.
        final long interval_s = (end_tz / MS_PER_SECOND) - (start_tz / MS_PER_SECOND);
        if (interval.equals("s")) {
            return interval_s;
        }
        final long interval_m = (end_tz / MS_PER_MINUTE) - (start_tz / MS_PER_MINUTE);
        if (interval.equals("n")) {
            return interval_m;
        }
        final long interval_h = (end_tz / MS_PER_HOUR) - (start_tz / MS_PER_HOUR);
        if (interval.equals("h")) {
            // 'ms', 's' and 'n' return a Long, while 'h', 'd', 'w' and 'ww' are narrowed to an
            // Integer.
            return (int)interval_h;
        }
        final long interval_d = (end_tz / MS_PER_DAY) - (start_tz / MS_PER_DAY);
        if (interval.equals("d")) {
            return (int)interval_d;
        }
        // 'w' counts whole seven-day spans of the day difference, so 13 days give 1.
        long interval_wd = interval_d / 7;
        if (interval.equals("w")) {
            return (int)interval_wd;
        }
        // for all forms of week, get the number of calendar weeks
        if (interval.equals("ww")) {
            // first day of the week from weekStart, 0(sun)..6(sat)
            int intWeekStart = 0;
            // weekStart follows Sunday = 1 .. Saturday = 7 and is shifted to the 0..6 range of
            // Date.getDay(). A non-number or out-of-range value falls back to Sunday.
            if (weekStart instanceof Number) {
                intWeekStart = ((Number)weekStart).intValue() - 1;
                if ((intWeekStart < 0) || (intWeekStart > 6)) {
                    intWeekStart = 0;
                }
            }
            int for1, for2, offset;
            if (interval_ms < 0) {
                for1 = start.getDay(); // 0(sun)..6(sat)
                for2 = end.getDay();
                offset = -1;
            } else {
                for1 = end.getDay();
                for2 = start.getDay();
                offset = +1;
            }
            // Starts from whole weeks and adds one week, in the direction of the interval, when a
            // week start falls in the leftover days. From a Sunday to the Monday eight days later
            // this gives 1 with weekStart 1 and 2 with weekStart 2.
            int boundary = (for1 + 1) % 7;
            boolean extraWeek = !((for2 <= boundary) && ((interval_d == 0) || (for2 != boundary)));
            if ((extraWeek && (intWeekStart > for2)) || (extraWeek && intWeekStart < boundary) || (!extraWeek && (for2 < intWeekStart) && (intWeekStart < boundary))) {
                interval_wd += offset;
            }
            return (int)(interval_wd);
        }

        // use the date fields for year, quarter, and month
        final int yearstart = start.getYear() + 1900;
        final int years = end.getYear() + 1900 - yearstart;
        final boolean sameyear = years == 0;

        if (interval.equals("yyyy")) {
            return years;
        }
        if (interval.equals("m")) {
            // Within one year the month difference is signed: end month minus start month.
            if (sameyear) {
                return end.getMonth() - start.getMonth();
            }
            final int months = (start.getMonth() + (12 * start.getYear())) - ((end.getMonth() + (12 * end.getYear())));
            return months < 0 ? (months * -1) : months;
        }
        if (interval.equals("q")) {
            // same year?
            if (sameyear) {
                // Quarter indexes 0..3 come from the 0-based months, and within one year the
                // result is signed.
                return (end.getMonth() / 3) - (start.getMonth() / 3);
            }
            // past year? Q4  - all the ones to start of year.
            if (years > 0) {
                // For example, from November of one year (index 3) to February two years later
                // (index 0): 4 * 1 + (4 + 0 - 3) = 5 quarters.
                return (4 * (years - 1)) + ((4 + (end.getMonth() / 3)) - start.getMonth() / 3);
            }
            // future year? reciprocal of the past
            return (4 * (years + 1)) + (end.getMonth() / 3) - (4 + (start.getMonth() / 3));
        }

        // Reached for any other string, including upper case such as "D", because the comparisons
        // above are case sensitive.
        throw new ArithmeticException("dateDiff: A String of the format 'ms', 's', 'n', 'h', 'd', 'w', 'ww', 'm', 'q', or 'yyyy' is required here: " + interval); // standard evaluator exception
    }

    /**
     * Returns the number of intervals between two datetime values.
     * @param interval for intervals the formula engine understands the following abbreviations:
     * 
     * yyyy = yearly
     * q = quarterly
     * m = montly
     * d = daily
     * w = weekday
     * ww = week of year
     * h = hourly
     * n = minutly
     * s = secondly
     * ms = milliseconds
     * @param d1 the first date
     * @param d2 the second date
     * @return the count of intervals between d1 and d2
     */
    final static Object dateDiff(Object interval, Object d1, Object d2) {
        return dateDiff(interval, d1, d2, null);
    }

    /**
     * Takes a 1-based month; values outside 1..12 give 0.
     */
    final static int quarterOfMonth(int monthOfYear) {
        if (monthOfYear >= 1 && monthOfYear <= 3) {
            return 1;
        }
        if (monthOfYear >= 4 && monthOfYear <= 6) {
            return 2;
        }
        if (monthOfYear >= 7 && monthOfYear <= 9) {
            return 3;
        }
        if (monthOfYear >= 10 && monthOfYear <= 12) {
            return 4;
        }
        return 0;
    }

    /**
     * True only for an OperatorExpression whose left operand is a FormulaVariableHolder.
     */
    protected static boolean isFormulaOfKind(FormulaNode n) {
        if (n instanceof OperatorExpression && ((OperatorExpression)n).getLeft() instanceof FormulaVariableHolder) {
            return true;
        }
        return false;
    }

}
