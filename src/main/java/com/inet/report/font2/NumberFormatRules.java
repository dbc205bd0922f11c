/*
 * Reads the format settings of a field, each of which may be overridden by a formula. Every getter
 * passes the formula, the plain setting and the field's section to the inherited getFormBoolean,
 * getFormInteger or getFormString, which evaluate the formula. formatBoolean turns a boolean into
 * text for an output type such as the one getBooleanType returns. All methods are static and keep
 * no state.
 */
package com.inet.report.font2;

import com.inet.report.FormatProperties;
import com.inet.report.FormulaValueHelper;
import com.inet.report.NumberFormatConstants;
import com.inet.report.error.Messages;

import java.util.Locale;

/**
 * Static helper for the number, date and boolean format settings of a field, with their formulas
 * evaluated.
 */
public class NumberFormatRules extends FormulaValueHelper {

    /**
     * @param format the field
     * @return true if a zero value is shown as empty text
     */
    public static boolean isSuppressIfZero( FormatProperties format ) {
        // Every getter has this shape: the formula first, then the plain setting, then the section
        // in which the formula is evaluated.
        return getFormBoolean( format.getSuppressIfZeroFormula(), format.isSuppressIfZero(), format.getSection() );
    }

    /**
     * @param format the field
     * @return the order of a date-time value: 0 date then time, 1 time then date, 2 date only, 3 time only
     */
    public static int getDateTimeOrder( FormatProperties format ) {
        return getFormInteger( format.getDateTimeOrderFormula(), format.getDateTimeOrder(), format.getSection() );
    }

    /**
     * @param format the field
     * @return the separator between the date and the time
     */
    public static String getDateSeparator( FormatProperties format ) {
        return getFormString( format.getDateTimeSeparatorFormula(), format.getDateTimeSeparator(), format.getSection() );
    }

    /**
     * @param format the field
     * @return the boolean output type, {@link NumberFormatConstants#BOOLEAN_LANGUAGE_ENGLISH} or
     *         {@link NumberFormatConstants#BOOLEAN_LANGUAGE_LOCALE}
     */
    public static int getBooleanType( FormatProperties format ) {
        return getFormInteger( format.getBooleanOutputTypeFormula(), format.getBooleanOutputType(), format.getSection() );
    }

    /**
     * @param format the field
     * @return the kind of the currency symbol, 0 for none
     */
    public static int getCurrencySymbolType( FormatProperties format ) {
        return getFormInteger( format.getCurrencySymbolTypeFormula(), format.getCurrencySymbolType(), format.getSection() );
    }

    /**
     * @param locale the locale of the report
     * @param type the boolean output type
     * @param value the value
     * @return "True" or "False", in the words of the locale for {@link NumberFormatConstants#BOOLEAN_LANGUAGE_LOCALE}
     */
    public static String formatBoolean( Locale locale, int type, boolean value ) {
        String key = value ? "True" : "False";
        // Only BOOLEAN_LANGUAGE_LOCALE looks up "True" or "False" in the locale's messages; any
        // other type returns the key itself, e.g. false gives "False".
        return type == NumberFormatConstants.BOOLEAN_LANGUAGE_LOCALE ? Messages.getMsg( locale, key ) : key;
    }
}
