/*
 * Derives the boolean output pattern for exported fields from the field's boolean output type,
 * evaluated by FormulaValueHelper from the field's formula, stored type and section.
 */
package com.inet.report.export;

import com.inet.report.FormatProperties;
import com.inet.report.FormulaValueHelper;
import com.inet.report.NumberFormatConstants;

/**
 * Format settings of fields for the export formats.
 */
public class FormatHelper {

    /**
     * Returns the pattern of boolean values of the field: "True;False" for English output, null for the words of
     * the locale.
     * @param format the field
     * @return the pattern or null
     */
    public static String getBooleanPattern( FormatProperties format ) {
        int type = FormulaValueHelper.getFormInteger( format.getBooleanOutputTypeFormula(), format.getBooleanOutputType(), format.getSection() );
        // Every type other than the locale constant yields the fixed English pattern.
        return type == NumberFormatConstants.BOOLEAN_LANGUAGE_LOCALE ? null : "True;False";
    }
}
