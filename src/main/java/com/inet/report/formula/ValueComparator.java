package com.inet.report.formula;

import com.inet.report.PropertyFormula;
import com.inet.report.RangeValue;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.biff.LocaleUtils;
import com.inet.report.formula.node.DateConverter;
import com.inet.report.formula.node.FormulaTreeNode;
import com.inet.report.formula.node.FormulaConstant;
import com.inet.report.formula.node.OperatorExpression;
import com.inet.report.formula.numeric.BigNumber;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;
import com.inet.report.summary.SummaryFunctions;

import java.io.Serializable;
import java.sql.Time;
import java.text.Collator;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * A helper class for the comparison of Reportengine-Values.
 */
public class ValueComparator implements Serializable, Comparator<Object> {

    /**
     * Error types for typemismatch
     */
    public enum TypeMismatchKind {
        /**
         * Mismatches in functions
         */
        function("TypeMissmatchFuntion"),
        /**
         * Mismatches in operations
         */
        operation("TypeMissmatchOperation"),
        /**
         * Mismatches in arrays
         */
        array("TypeMissmatchArray");

        private final String msgID;

        private TypeMismatchKind(String msgID) {
            this.msgID = msgID;
        }

        /**
         * @return message id
         */
        public String getMsgID() {
            return msgID;
        }
    }

    private static final long serialVersionUID = 5256645178805650675L;

    private static Comparator secondaryCollator;

    private static Comparator primaryCollator;

    private Comparator primaryComparator;

    private Comparator secondaryComparator;

    static {
        try {
            RuleBasedCollator stringCompare = (RuleBasedCollator)createRuleCollator(Locale.US).clone();
            RuleBasedCollator stringCompare2 = (RuleBasedCollator)stringCompare.clone();
            stringCompare.setStrength(Collator.SECONDARY);
            stringCompare2.setStrength(Collator.TERTIARY);
            primaryCollator = stringCompare;
            secondaryCollator = stringCompare2;
        } catch (Throwable t) {
            primaryCollator = String.CASE_INSENSITIVE_ORDER;
        }
    }

    /**
     * @return Returns one copy of the standard collator, used by the
     *         ValueComparator.
     */
    public static Comparator<?> getCollatorCopy() {
        if (primaryCollator instanceof RuleBasedCollator) {
            return (Comparator)((RuleBasedCollator)primaryCollator).clone();
        }
        return String.CASE_INSENSITIVE_ORDER;
    }

    /**
     * creates a rule based compare object
     * 
     * @param locale locale
     * @return rule based compare object
     * @throws ParseException thrown if parsing fails
     */
    public static RuleBasedCollator createRuleCollator(Locale locale) throws ParseException {
        String rules = ((RuleBasedCollator)Collator.getInstance(locale)).getRules();
        rules += "&\u00af<' ';'\u00a0';'\u2000';'\u2001';'\u2002';'\u2003';'\u2004';'\u2005';'\u2006';'\u2007';'\u2008';'\u2009'";
        rules += ";'\u200a';'\u3000';'\ufeff';'\r';'\t';'\n';'\f';'\u000b'";
        rules += "<'-';'\u00ad';'\u2010';'\u2011';'\u2012';'\u2013';'\u2014';'\u2015';'\u2212'<','";
        return new java.text.RuleBasedCollator(rules);
    }

    /**
     * Removes trailing blanks
     * 
     * @param str the string
     * @return the string without trailing blanks
     */
    private static final String trimTrailingSpaces(String str) {
        int len = str.length();
        while (len > 0 && str.charAt(len - 1) == ' ') {
            len--;
        }
        return (len < str.length()) ? str.substring(0, len) : str;
    }

    /**
     * compares two objects.
     * 
     * @param a a value
     * @param b another value
     * @return an int <0, 0 or >0 according to order (which is type-dependent)
     */
    public static final int compareValues(Object a, Object b) {
        return compareObjects(a, b, null, false);
    }

    /**
     * compares two objects using the context of this instance. If both values are Strings,
     * locales order is used.
     * 
     * @param a a value
     * @param b another value
     * @return an int <0, 0 or >0 according to order (which is type-dependent)
     */
    public final int compareInContext(Object a, Object b) {
        return compareObjects(a, b, this, false);
    }

    /**
     * Like compareInContext but optionally case sensitive for Strings.
     * 
     * @param a a value
     * @param b another value
     * @param isCaseMatch true if the comparison should be case sensitive
     * @return an int <0, 0 or >0 according to order (which is type-dependent)
     */
    public final int compareWithCase(Object a, Object b, boolean isCaseMatch) {
        return compareObjects(a, b, this, isCaseMatch);
    }

    /**
     * compares two objects.
     * 
     * @param a a value
     * @param b another value
     * @param calculator Calculator instance used to compare the objects if provided. It gives
     *            access to the caller context
     * @param isCaseMatch true to use case sensitive comparison
     * @return an int <0, 0 or >0 according to order (which is type-dependent)
     */
    private static final int compareObjects(Object a, Object b, final ValueComparator calculator, boolean isCaseMatch) {
        if (a == b) {
            return 0;
        }
        if (a == null && "".equals(b)) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null && "".equals(a)) {
            return 0;
        }
        if (b == null) {
            return 1;
        }

        Class<?> type1 = a.getClass();
        Class<?> type2 = b.getClass();

        // typical operation: search pattern in string array or range
        // like: "Hans" in {"Hans", "Else"}
        if (type1 == String.class) {
            final String sa = trimTrailingSpaces((String)a);
            if (b instanceof Object[]) {
                Object[] objs = (Object[])b;
                if (objs.length > 0 && objs[0] instanceof String) {
                    for (int i = 0; i < objs.length; i++) {
                        if (sa.equals(trimTrailingSpaces((String)objs[i]))) {
                            return 0;
                        }
                    }
                }
                return 1;
            }
            if (type2 != String.class) {
                throw new ClassCastException("can not compare string and " + type2);
            }
            // from here a and b are strings
            String sb = trimTrailingSpaces((String)b);
            try {
                if (isCaseMatch) {
                    if (calculator != null) {
                        return calculator.compareSecondary(sa, sb);
                    } else {
                        return secondaryCollator.compare(sa, sb);
                    }
                } else {
                    if (calculator != null) {
                        return calculator.primaryComparator.compare(sa, sb);
                    } else {
                        return primaryCollator.compare(sa, sb);
                    }
                }

            } catch (Exception e) {
                return sa.toLowerCase().compareTo(sb.toLowerCase());
            }
        } else if (type1 == RangeValue.class) {
            return OperatorExpression
                    .contains(b, a, calculator, calculator != null ? calculator.context.getNumberLocale() : Locale.getDefault()).equals(Boolean.TRUE) ? 0 : 1;
        } else if (type2 == RangeValue.class) {
            return OperatorExpression
                    .contains(a, b, calculator, calculator != null ? calculator.context.getNumberLocale() : Locale.getDefault()).equals(Boolean.TRUE) ? 0 : 1;
        } else if (type1 == Time.class && type2 == Time.class && calculator != null) {
            try {
                // compare via the sign of the formula difference of both times
                Double diff = (Double)new OperatorExpression(181, new FormulaConstant(a,
                        10, SourceRange.EMPTY), new FormulaConstant(b, 10,
                        SourceRange.EMPTY), SourceRange.EMPTY).evaluate(calculator.context.getCalcOptions());
                return (int)Math.signum(diff.doubleValue());
            } catch (Exception e) {
                if (ReportHelper.isWarning()) {
                    ReportHelper.warn(e);
                }
                return 1;
            }
        } else if ((a instanceof Comparable) && type1 == type2) {
            return ((Comparable)a).compareTo(b);
        } else if (a instanceof Number) {
            double da = ((Number)a).doubleValue();
            if (b instanceof Number) {
                double db = ((Number)b).doubleValue();
                if (da < db) {
                    return -1;
                }
                if (da > db) {
                    return 1;
                }
                return 0;
            }
            throw new ClassCastException("Type error: trying to compare a number to a " + type2 + ".");
        } else if (a instanceof Date && b instanceof Date) {
            long ta = ((Date)a).getTime();
            long tb = ((Date)b).getTime();

            long d = ta - tb;
            if (d < 0L) {
                return -1;
            }
            if (d > 0L) {
                return 1;
            }
            return 0;
        }
        else if (a.equals(b)) {
            return 0;
        }
        return 1;
    }

    private final FormulaContext context;

    private SummaryFunctions evaluator;

    /**
     * @param context the parent caller context
     */
    public ValueComparator(FormulaContext context) {
        this.context = context;
        if (primaryCollator instanceof RuleBasedCollator) {
            primaryComparator = (Comparator)((RuleBasedCollator)primaryCollator).clone();
        } else {
            primaryComparator = String.CASE_INSENSITIVE_ORDER;
        }
        if (secondaryCollator != null && secondaryCollator instanceof RuleBasedCollator) {
            secondaryComparator = (Comparator)((RuleBasedCollator)secondaryCollator).clone();
        } else {
            secondaryComparator = null;
        }
    }

    /**
     * Converts a value into a date, if posssible.
     * 
     * @param a The value to convert
     * @return The converted date or null.
     * @throws FormulaException if the conversion fails
     */
    public final Date asDate(Object a) throws FormulaException {
        return DateConverter.toDate(a, context.getCalcOptions());
    }

    /**
     * Returns the String represent a value without any formating informations. If the value is of a
     * numeric type this will lead to an invalid compination of decimal and grouping char for
     * languages like "de" in the mean of a textualy representation
     * 
     * @param value The value to format
     * @param shortForm true for a short display
     * @return The formated value.
     */
    public String formatValue(Object value, boolean shortForm) {
        if (value == null) {
            return null;
        }
        if (value instanceof java.sql.Date) {
            return FormatCache.getShortDate(context.getDateLocale()).format(value);
        } else if (value instanceof java.sql.Time) {
            if (shortForm) {
                return FormatCache.getShortTime(context.getDateLocale()).format(value);
            }
            return FormatCache.getMediumTime(context.getDateLocale()).format(value);
        } else if (value instanceof java.util.Date) {
            if (shortForm) {
                return FormatCache.getShortDateTime(context.getDateLocale()).format(value);
            }
            return FormatCache.getMixedDateTime(context.getDateLocale()).format(value);
        } else if (BigNumber.isCurrency(value)) {
            return FormatCache.getCurrencyFormat(context.getTextLocale()).format(value);
        } else if (value instanceof Number) {
            return formatNumber((Number)value, 2);
        } else if (value instanceof RangeValue) {
            return formatRange(((RangeValue)value));
        } else if (value == FormulaTreeNode.UNSET_MARKER) {
            return new String();
        } else {
            return value.toString();
        }
    }

    /**
     * try to descibe a range as a text
     * 
     * @param value range value
     * @return description text of null if no description is ovailable
     */
    public String describeDateRange(RangeValue value) {
        int resultType = -1;
        try {
            resultType = value.getResultType(null);
        } catch (ReportException2 e) {
            ReportHelper.printStackTrace(e);
        }
        if (resultType == 137 && value.getStartValue() != null && value.getEndValue() != null) {
            long t1 = ((Date)value.getStartValue()).getTime();
            long t2 = ((Date)value.getEndValue()).getTime();
            Calendar cal1 = FormatCache.getCalendar(context.getNumberLocale());
            cal1.clear();
            cal1.setTimeInMillis(t1);

            Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis(t2);

            int w1 = cal1.get(Calendar.DAY_OF_MONTH);
            int w2 = cal1.get(Calendar.DAY_OF_WEEK);
            int q1 = cal1.get(Calendar.WEEK_OF_YEAR);
            int m1 = cal1.get(Calendar.MONTH);
            int y1 = cal1.get(Calendar.YEAR);

            int q2 = endCal.get(Calendar.WEEK_OF_YEAR);
            int m2 = endCal.get(Calendar.MONTH);
            int y2 = endCal.get(Calendar.YEAR);

            //month from first to last day
            if (w1 == 1) {
                endCal.add(Calendar.DATE, 1);
                if (endCal.get(Calendar.DATE) == 1 && m1 == m2 && y1 == y2) {
                    final DateFormat formater = FormatCache.getDateFormat("MMMM yyyy", context.getTextLocale());
                    return formater.format(cal1.getTime());
                }
                endCal.add(Calendar.DATE, -1);
            }

            //quarter
            if (w1 == 1 && m1 % 3 == 0) {
                endCal.add(Calendar.DATE, 1);
                if (endCal.get(Calendar.DATE) == 1 && m1 + 2 == m2 && y1 == y2) {
                    int q = m1 / 3 + 1;
                    String key = null;
                    switch (q) {
                        case 1:
                            key = "1stQuarterOfYear";
                            break;
                        case 2:
                            key = "2ndQuarterOfYear";
                            break;
                        case 3:
                            key = "3rdQuarterOfYear";
                            break;
                        case 4:
                            key = "4thQuarterOfYear";
                            break;
                        default:
                            break;
                    }
                    return Messages.getMsg(context.getTextLocale(), key, Integer.toString(y1));
                }
                endCal.add(Calendar.DATE, -1);
            }

            //week from first to last day
            if (w2 == cal1.getFirstDayOfWeek()) {
                endCal.add(Calendar.DATE, 1);
                if (endCal.get(Calendar.DAY_OF_WEEK) == cal1.getFirstDayOfWeek() && q1 == q2) {
                    endCal.add(Calendar.DATE, -7);
                    if (endCal.get(Calendar.YEAR) == y1) {
                        int year = q1 == 1 ? y2 : y1;
                        return Messages.getMsg("CalendarWeekOfYear", q1, "" + year);
                    }
                }
                endCal.add(Calendar.DATE, -1);
            }

            //whole year
            if (w1 == 1 && m1 == 0 && m2 == 11 && y1 == y2) {
                endCal.add(Calendar.DATE, 1);
                if (endCal.get(Calendar.DATE) == 1) {
                    DateFormat formater = FormatCache.getDateFormat("yyyy", context.getTextLocale());
                    return Messages.getMsg("RangeYear", formater.format(cal1.getTime()));
                }
                endCal.add(Calendar.DATE, -1);
            }
        }
        return null;
    }

    /**
     * Returns a formated range value
     * 
     * @param rangeValue range
     * @return formated range
     */
    public String formatRange(final RangeValue rangeValue) {
        String descText = describeDateRange(rangeValue);
        if (descText != null) {
            return descText;
        }
        return joinRange(formatValue(rangeValue.getStartValue(), false), formatValue(rangeValue.getEndValue(), false));
    }

    /**
     * Formats any number with the given count of decimal places.
     * 
     * @param value The numeric value
     * @param decimalPlaces the decimalPlaces that should be used
     * @return The formated Number
     */
    public String formatNumber(final Number value, final Number decimalPlaces) {
        if (value == null) {
            return null;
        }
        final int t_decimalPlaces = decimalPlaces.intValue();
        NumberFormat format = FormatCache.getNumberFormat(context.getDateLocale());
        format.setMaximumFractionDigits(t_decimalPlaces);
        format.setMinimumFractionDigits(t_decimalPlaces);
        return format.format(value);
    }

    /**
     * formats value with definied pattern
     * 
     * @param value the formatable value
     * @param pattern the format pattern
     * @return result string
     */
    public String formatWithPattern(final Object value, final String pattern) {

        if (value == null) {
            return null;
        }
        if (pattern == null) {
            return null;
        }
        if (value instanceof java.sql.Date) {
            return FormatCache.getDateFormat(pattern, context.getDateLocale()).format(value);
        } else if (value instanceof java.sql.Time) {
            return FormatCache.getTimeFormat(pattern, context.getDateLocale()).format(value);
        } else if (value instanceof java.util.Date) {
            return FormatCache.getDateTimeFormat(pattern, context.getDateLocale()).format(value);
        }
        else if (value instanceof Number) {
            try {
                return FormatCache.getDecimalFormat(pattern, context.getNumberLocale()).format(value);
            } catch (Exception e) {
                return value.toString();
            }
        } else if (value instanceof RangeValue) {
            final String[] p = pattern.split("(?i)\\s+to\\s+");
            final RangeValue v = (RangeValue)value;
            return joinRange(v.getStartValue() != null ? formatWithPattern(v.getStartValue(), p[0]) : null,
                    v.getEndValue() != null ? formatWithPattern(v.getEndValue(), p[p.length >= 2 ? 1 : 0]) : null);
        } else {
            return value.toString();
        }
    }

    /**
     * Formates any number by group and a decimal point and allow selecting a Locale.
     * 
     * @param value The numeric value
     * @param pattern The pattern to use for formatting the Date value
     * @param localeObj the locale string to use
     * @return The formated Number
     * @throws FormulaException if locale is invalid
     */
    public String formatWithOptions(Object value, Object pattern, Object localeObj) throws FormulaException {

        if (value == null) {
            return null;
        }
        if (pattern == null) {
            return null;
        }

        String portab = pattern.toString();
        Locale localeValue = null;
        if (localeObj != null && localeObj.toString().length() > 0) {
            String localName = localeObj.toString();
            String message = LocaleUtils.validateLocaleName(localName);
            if (message != null) {
                throw FormulaException.create(ErrorCode.ArithmeticException, null, message);
            }
            localeValue = LocaleUtils.parseLocale(localName);
        }

        if (value instanceof java.sql.Date) {

            Locale locale_T = localeValue != null ? localeValue : context.getDateLocale();
            if (portab.length() > 0) {
                return FormatCache.getDateFormat(portab, locale_T).format(value);
            } else {
                return FormatCache.getShortDate(locale_T).format(value);
            }
        } else if (value instanceof java.sql.Time) {

            Locale locale_T = localeValue != null ? localeValue : context.getDateLocale();
            if (portab.length() > 0) {
                return FormatCache.getTimeFormat(portab, locale_T).format(value);
            } else {
                return FormatCache.getMediumTime(locale_T).format(value);
            }
        } else if (value instanceof java.util.Date) {

            Locale locale_T = localeValue != null ? localeValue : context.getDateLocale();
            if (portab.length() > 0) {
                return FormatCache.getDateTimeFormat(portab, locale_T).format(value);
            } else {
                return FormatCache.getMixedDateTime(locale_T).format(value);
            }
        } else if (BigNumber.isCurrency(value) && portab.length() == 0) {

            Locale locale_T = localeValue != null ? localeValue : context.getTextLocale();
            return FormatCache.getCurrencyFormat(locale_T).format(value);
        } else if (value instanceof Number) {

            try {
                Locale locale_T = localeValue != null ? localeValue : context.getNumberLocale();
                if (portab.length() > 0) {
                    return FormatCache.getDecimalFormat(portab, locale_T).format(value);
                } else {
                    NumberFormat format = FormatCache.getNumberFormat(locale_T);
                    format.setMaximumFractionDigits(2);
                    format.setMinimumFractionDigits(2);
                    return format.format(value);
                }
            } catch (Exception e) {
                return value.toString();
            }
        } else if (value instanceof RangeValue) {
            final String[] p = portab.split("(?i)\\s+to\\s+");
            final RangeValue v = (RangeValue)value;

            return joinRange(
                    v.getStartValue() != null ? formatWithOptions(v.getStartValue(), p[0], localeObj) : null,
                    v.getEndValue() != null ? formatWithOptions(v.getEndValue(), p[p.length >= 2 ? 1 : 0], localeObj)
                            : null);

        } else {
            return value.toString();
        }
    }

    private String joinRange(String startText, String endText) {
        String t;
        if (endText != null) {
            t = (startText != null ? startText + " " : "");
            t += Messages.getMsg("to").toLowerCase() + " ";
            t += endText;
        } else {
            t = Messages.getMsg("from").toLowerCase() + " ";
            t += startText;
        }
        return t;
    }

    /**
     * Replaces occurences of <code>needle</code> in <code>haystack</code> with
     * <code>replace</code>, case sensitive.
     * 
     * @param haystack string to search in
     * @param needle string to search
     * @param replace string which replaces <code>needle</code>
     * @param index start position of the search (1 = first character)
     * @param length maximum count of replacements, -1 for all
     * @return the processed string, or <code>null</code> if <code>haystack</code>,
     *         <code>needle</code> or <code>replace</code> is <code>null</code>
     */
    static final Object replaceText(Object haystack, Object needle, Object replace, Object index, Object length) {
        return replaceTextWithOptions(haystack, needle, replace, index, length, null);
    }

    /**
     * StandardFunctionRepository: Replace
     * 
     * @param haystack original string
     * @param needle pattern to replace
     * @param replace string replacing the pattern
     * @param index offset in the haystack
     * @param length maximum count of replacements, -1 for all
     * @param caseOptions not 0 if search should ignore the case
     * @return processed string
     */
    public static final Object replaceTextWithOptions(Object haystack, Object needle, Object replace, Object index,
            Object length, Object caseOptions) {

        if (haystack == null || needle == null || replace == null) {
            return null;
        }
        if (!(haystack instanceof String) || !(needle instanceof String) || !(replace instanceof String)) {
            throw new ArithmeticException("Replace: Strings are required here: " + haystack + " " + needle + " "
                    + replace);
        }
        boolean ignoreCase = false;
        if (caseOptions != null) {
            if (caseOptions instanceof Number) {
                ignoreCase = ((Number)caseOptions).intValue() != 0;
            }
        }
        int startIndex = 1;
        if (index instanceof Number) {
            startIndex = ((Number)index).intValue();
            if (startIndex <= 0) {
                startIndex = 1;
            }
            if (startIndex > ((String)haystack).length()) {
                startIndex = ((String)haystack).length();
            }
        }
        int maxCount = -1;
        if (length instanceof Number) {
            maxCount = ((Number)length).intValue();
            if (maxCount == 0 && startIndex == 1) {
                return haystack;
            }
            if (maxCount < -1) {
                maxCount = -1;
            }
        }
        String subStr;
        try {
            subStr = ((String)haystack).substring(startIndex - 1);
        } catch (StringIndexOutOfBoundsException e) {
            return haystack;
        }
        if (maxCount == 0) {
            return subStr;
        }
        String newStr = (String)replace;
        int oldStrLength = 1;
        int newStrLength = ((String)needle).length();
        StringBuilder output = new StringBuilder();
        int counter = 0;
        if (newStrLength == 0 && maxCount < 0) {
            return subStr;
        }
        while (maxCount != 0) {
            int i = 0;
            if (!ignoreCase) {
                i = subStr.indexOf((String)needle, oldStrLength - 1) + 1;
            } else {
                i = subStr.toLowerCase().indexOf(((String)needle).toLowerCase(), oldStrLength - 1) + 1;
            }
            if (i != 0) {
                output.append(subStr.substring(oldStrLength - 1, i - 1));
                output.append(newStr);
                oldStrLength = i + newStrLength;

                maxCount--;
            } else if (counter == 0) {
                return subStr;
            }
            counter++;
            if (i != 0 && maxCount != 0) {
                continue;
            }
            try {
                output.append(subStr.substring(oldStrLength - 1));
            } catch (StringIndexOutOfBoundsException e) {
            }
            break;
        }
        return output.toString();
    }

    /**
     * Evaluates all scalar results.
     * 
     * @param op operator
     * @param parms the incoming parameters.
     * @param parmsTypes types of parameters
     * @param typemask mask for type
     * @return an evaluated scalar
     */
    public Object evaluate(int op, Object[] parms, Object[] parmsTypes, int typemask) {
        return evaluateRange(op, parms, parmsTypes, 0, parms != null ? parms.length : 0, typemask);
    }

    /**
     * Evaluates the results of a range on objects
     * 
     * @param op operator
     * @param parms the incoming parameters.
     * @param parmsTypes types of parameters
     * @param start start in operator
     * @param length length in operator
     * @param typemask mask for type
     * @return a evaluated scalar by function type. Function is determined inside
     */
    public Object evaluateRange(int op, Object[] parms, Object[] parmsTypes, int start, int length, int typemask) {
        return getEvaluator().evaluate(op, parms, parmsTypes, start, length, typemask);
    }

    private SummaryFunctions getEvaluator() {
        if (evaluator == null) {
            evaluator = new SummaryFunctions();
        }
        return evaluator;
    }

    /**
     * compares two values, as defined in the interface.
     * 
     * @param value1 a Value
     * @param value2 another value
     * @return int < 0, == 0 or > 0
     */
    @Override
    public int compare(Object value1, Object value2) {
        try {
            return compareInContext(value1, value2);
        } catch (ClassCastException e) {
            ReportHelper.error("Objects: " + value1.getClass().toString() + " <-> " + value2.getClass().toString());
            throw new RuntimeException(Messages.getMsg("InvalidDataType", value1, value2), e);
        }
    }

    /**
     * create a error from ex. Use message from ex as sub message.
     * 
     * @param key msg key
     * @param ex exception
     * @param node node
     * @return error
     */
    public static ReportException2 createError(ErrorCode key, Throwable ex, FormulaNode node) {
        String subMsg = null;
        if (ex != null) {
            subMsg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        }
        return createErrorWithArgs(key, ex, node, subMsg);

    }

    /**
     * create a error from ex. Use message from ex as sub message.
     * 
     * @param key msg key
     * @param ex exception
     * @param node node
     * @param args msg args for key
     * @return error
     */
    public static ReportException2 createErrorWithArgs(ErrorCode key, Throwable ex, FormulaNode node, Object... args) {
        ReportException2 error = ReportExceptions.wrapWith(ex, key, args);
        if (ex instanceof FormulaException) {
            FormulaException fe = (FormulaException)error;
            // redirect last node with better source range of sub expression
            return new FormulaException(error, new SourceRange(fe.getRow(), fe.getColumn(), fe.getLength(), fe
                    .getStartIndex()));
        } else if (node instanceof FormulaTreeNode) {
            // use node source range
            return new FormulaException(error, ((FormulaTreeNode)node).getLocation());
        } else {
            // create none location exception
            return error;
        }
    }

    /**
     * create exception from
     * 
     * @param error main cause
     * @param r source range of error
     * @return exception
     */
    public static FormulaException wrapError(ReportException2 error, SourceRange r) {
        return new FormulaException(error, r);
    }

    /**
     * create error with location. Wraps cause!
     * 
     * @param key locale-independent key for the Msg
     * @param r location, may be <code>null</code>.
     * @param args Arguments to the message
     * @return the new formula exception
     */
    public static FormulaException createErrorAt(ErrorCode key, SourceRange r, Object... args) {
        ReportException2 cause = ReportExceptions.create(key, args);
        return new FormulaException(cause, r);
    }

    /**
     * Returns for a date or datetime the start and the end date of the Group for the groupType.
     * Unknown group types throw an UnsupportedOperationException.
     * 
     * @param groupType the period type (0 = day ... 11 = half day)
     * @param value the Date or DateTime value used to snap the range
     * @return a Array with start Date [0] and end Date [1] or null if value is null
     * @throws FormulaException if any conversion or type error occurs
     */
    public final Date[] getPeriodRange(final int groupType, final Object value) throws FormulaException {
        if (value == null) {
            return null;
        }
        Calendar cal = FormatCache.getCalendar(context.getNumberLocale());

        if (value instanceof Date) {
            cal.setTime((Date)value);
        } else {
            cal.setTime(asDate(value));
        }
        cal.set(Calendar.MILLISECOND, 0);
        Date lowerDate = null, upperDate = null;
        switch (groupType) {
            case 0:
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                lowerDate = cal.getTime();
                cal.add(Calendar.DATE, 1);
                upperDate = cal.getTime();
                break;
            case 1:
                int day = cal.get(Calendar.DATE);
                int dayOfWeek = getDayOfWeek(cal.getTime());
                day = day - (dayOfWeek) + 1;
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), day, 0, 0, 0);
                lowerDate = cal.getTime();
                cal.add(Calendar.WEEK_OF_MONTH, 1);
                upperDate = cal.getTime();
                break;
            case 2:
                int week = getWeekOfYear(cal.getTime());
                day = cal.get(Calendar.DATE);
                dayOfWeek = getDayOfWeek(cal.getTime());
                if (week % 2 == 0) {
                    dayOfWeek = 7 + dayOfWeek;
                }
                day = day - (dayOfWeek) + 1;
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), day, 0, 0, 0);
                lowerDate = cal.getTime();
                cal.add(Calendar.WEEK_OF_MONTH, 2);
                upperDate = cal.getTime();
                break;
            case 3:
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH) < 16 ? 1 : 16, 0, 0, 0);
                lowerDate = cal.getTime();
                if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
                    cal.add(Calendar.DAY_OF_YEAR, 15);
                } else {
                    cal.add(Calendar.MONTH, 1);
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                }
                upperDate = cal.getTime();
                break;
            case 4:
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
                lowerDate = cal.getTime();
                cal.add(Calendar.MONTH, 1);
                upperDate = cal.getTime();
                break;
            case 5:
                day = cal.get(Calendar.MONTH);
                if (day < 3) {
                    day = 0;
                } else if (day < 6) {
                    day = 3;
                } else if (day < 9) {
                    day = 6;
                } else {
                    day = 9;
                }
                cal.set(cal.get(Calendar.YEAR), day, 1, 0, 0, 0);
                lowerDate = cal.getTime();
                cal.add(Calendar.MONTH, 3);
                upperDate = cal.getTime();
                break;
            case 6:
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) < 6 ? 0 : 6, 1, 0, 0, 0);
                lowerDate = cal.getTime();
                cal.add(Calendar.MONTH, 6);
                upperDate = cal.getTime();
                break;
            case 7:
                cal.set(cal.get(Calendar.YEAR), 0, 1, 0, 0, 0);
                lowerDate = cal.getTime();
                cal.add(Calendar.YEAR, 1);
                upperDate = cal.getTime();
                break;
            case 8:
                cal.set(Calendar.MILLISECOND, 0);
                lowerDate = cal.getTime();
                cal.add(Calendar.SECOND, 1);
                upperDate = cal.getTime();
                break;
            case 9:
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal
                        .get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0);
                lowerDate = cal.getTime();
                cal.add(Calendar.MINUTE, 1);
                upperDate = cal.getTime();
                break;
            case 10:
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal
                        .get(Calendar.HOUR_OF_DAY), 0, 0);
                lowerDate = cal.getTime();
                cal.add(Calendar.HOUR_OF_DAY, 1);
                upperDate = cal.getTime();
                break;
            case 11:
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal
                        .get(Calendar.AM_PM) == Calendar.AM ? 0 : 12, 0, 0);
                lowerDate = cal.getTime();
                cal.add(Calendar.AM_PM, 1);
                upperDate = cal.getTime();
                break;
            default:
                throw new UnsupportedOperationException("Unsupported sectionWillBePrinted: " + groupType);
        }
        return new Date[] { lowerDate, upperDate };
    }

    /**
     * return the first day of the week used for period calculations
     * 
     * @return always Calendar.SUNDAY
     */
    public static final int getFirstDayOfWeek() {
        return Calendar.SUNDAY;
    }

    /**
     * return the day of the week index
     * 
     * @param x date
     * @return the day of the week of x
     */
    private static final int getDayOfWeek(Date x) {
        if (x == null) {
            throw new NullPointerException("Parameter 'x' is null");
        }
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(getFirstDayOfWeek());
        cal.setTime(x);
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * return week of date, the week is dependent on the current locale.
     * 
     * @param x	the date/time
     * @return 	the week no
     */
    private static final int getWeekOfYear(Date x) {
        if (x == null) {
            throw new NullPointerException("Parameter 'x' is null");
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(x);
        cal.clear(Calendar.HOUR);
        cal.clear(Calendar.HOUR_OF_DAY);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.setFirstDayOfWeek(getFirstDayOfWeek());
        cal.setMinimalDaysInFirstWeek(1); // at least one ;-)
        return cal.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Compares to Strings case sensitive. Different words must be separated by spaces, else it is
     * not certain that the comparision comes out like the UI (e.g. Tables).
     * 
     * @param a a String
     * @param b another String
     * @return an int <0, 0 or >0
     */
    public int compareSecondary(String a, String b) {
        return secondaryComparator.compare(a, b);
    }

    /**
     * Checks whether both formulas have the same identifier.
     * 
     * @param f Formula
     * @param g Formula
     * @return true or false
     */
    public static boolean sameName(PropertyFormula f, PropertyFormula g) {
        if (f == null) {
            return g == null;
        }
        return g != null && f.getIdentifier().equals(g.getIdentifier());
    }
}
