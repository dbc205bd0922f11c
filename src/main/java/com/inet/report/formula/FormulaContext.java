package com.inet.report.formula;

import java.util.Locale;

/**
 * A Context of a formula, in other words, a calculation request.
 */
public interface FormulaContext {

    /**
     * Returns Locale for string operations.
     * 
     * @return the textual locale
     */
    public Locale getTextLocale();

    /**
     * Returns the date locale.
     * 
     * @return The date locale.
     */
    public Locale getDateLocale();

    /**
     * Returns the locale for number formatting.
     * 
     * @return the number locale.
     */
    public Locale getNumberLocale();

    /**
     * Returns the options of the current calculation.
     * 
     * @return The calculation options.
     */
    public EvalContext getCalcOptions();
}
