package com.inet.report.formula;

import com.inet.report.ReportException2;
import com.inet.report.SqlDialect;

/**
 * Simple class element with basic access functions.
 * 
 */
public interface FormulaNode {

    /**
     * Uninitialized or unknown object type.
     */
    public static final int UNTYPED    = 0x00;

    /**
     * A field or parameter object type.
     */
    public static final int FIELD      = 0x14;

    /**
     * A complex object type, e.g. an object.
     */
    public static final int OBJECT     = 0x400;

    /**
     * A reference object type.
     */
    public static final int REFERENCE  = 0x800;

    /**
     * Used as the declared type of a bound formula's result variable. Types are built from a base
     * value below 0x80 plus the RANGE (0x80) and ARRAY (0x100) flags; for example,
     * ARRAY_RANGE_DATETIME = 0x180 | 0x0F = 0x18F. DATE | TIME alone is 0x0B, the same as STRING,
     * so DATETIME adds 0x04 to reach 0x0F. 0x4000 shares no bit with any of these values.
     */
    public static final int ANY_TYPE   = 0x4000;

    /**
     * Negative, so every bit is set: OR-ing it with a flag leaves -1, and masking it with RANGE or
     * ARRAY reports both flags as present.
     */
    public static final int UNKNOWN_TYPE   = -1;

    /**
     * A numerical object type.
     */
    public static final int NUMBER     = 0x06;

    /**
     * A currency object type.
     */
    public static final int CURRENCY   = 0x07;

    /**
     * A boolean object type.
     */
    public static final int BOOLEAN    = 0x08;

    /**
     * A date object type.
     */
    public static final int DATE       = 0x09;

    /**
     * A time object type.
     */
    public static final int TIME       = 0x0A;

    /**
     * A string object type.
     */
    public static final int STRING     = 0x0B;
    /**
     * A date time object type.
     */
    public static final int DATETIME   = DATE | TIME | 0x04;

    /**
     * A binary object type.
     */
    public static final int BINARY     = 0x0E;

    /**
     * An object that represents a range group.
     */
    public static final int RANGE                              = 0x80;

    /**
     * An object type that represents group ranges of type number.
     */
    public static final int NUMBER_RANGE                       = RANGE | NUMBER;

    /**
     * An object type that represents group ranges of type currency.
     */
    public static final int CURRENCY_RANGE                     = RANGE | CURRENCY;

    /**
     * An object type that represents group ranges of type DATE.
     */
    public static final int DATE_RANGE                         = RANGE | DATE;

    /**
     * An object type that represents group ranges of type TIME.
     */
    public static final int TIME_RANGE                         = RANGE | TIME;

    /**
     * An object type that represents group ranges of type STRING.
     */
    public static final int STRING_RANGE                       = RANGE | STRING;

    /**
     * An object type that represents group ranges of type DATETIME.
     */
    public static final int DATETIME_RANGE                     = RANGE | DATETIME;

    /**
     * An object that represents an index array.
     */
    public static final int ARRAY                              = 0x100;

    /**
     * An object type that represents an index array number.
     */
    public static final int ARRAY_NUMBER                       = ARRAY | NUMBER;

    /**
     * An object type that represents an index array currency.
     */
    public static final int ARRAY_CURRENCY                     = ARRAY | CURRENCY;

    /**
     * An object type that represents an index array BOOLEAN.
     */
    public static final int ARRAY_BOOLEAN                      = ARRAY | BOOLEAN;

    /**
     * An object type that represents an index array DATE.
     */
    public static final int ARRAY_DATE                         = ARRAY | DATE;

    /**
     * An object type that represents an index array TIME.
     */
    public static final int ARRAY_TIME                         = ARRAY | TIME;

    /**
     * An object type that represents an index array STRING.
     */
    public static final int ARRAY_STRING                       = ARRAY | STRING;

    /**
     * An object type that represents an index array DATETIME.
     */
    public static final int ARRAY_DATETIME                     = ARRAY | DATETIME;

    /**
     * An object that represents an array of ranges.
     */
    public static final int RANGE_ARRAY                            = 0x180;

    /**
     * An object type that represents range arrays of type number.
     */
    public static final int ARRAY_RANGE_NUMBER                 = RANGE_ARRAY | NUMBER;

    /**
     * An object type that represents range arrays of type currency.
     */
    public static final int ARRAY_RANGE_CURRENCY               = RANGE_ARRAY | CURRENCY;

    /**
     * An object type that represents range arrays of type DATE.
     */
    public static final int ARRAY_RANGE_DATE                   = RANGE_ARRAY | DATE;

    /**
     * An object type that represents range arrays of type TIME.
     */
    public static final int ARRAY_RANGE_TIME                   = RANGE_ARRAY | TIME;

    /**
     * An object type that represents range arrays of type STRING.
     */
    public static final int ARRAY_RANGE_STRING                 = RANGE_ARRAY | STRING;

    /**
     * An object type that represents range arrays of type DATETIME.
     */
    public static final int ARRAY_RANGE_DATETIME               = RANGE_ARRAY | DATETIME;


    /**
     * Evaluate this element.
     * 
     * @param engine The context used for the evaluation.
     * @return the result of the evaluation.
     * @throws ReportException2 if something goes wrong
     */
    public Object evaluate( EvalContext engine ) throws ReportException2;

    /**
     * Get the type of the result of this element.
     * 
     * @param engine The context used for the evaluation.
     * @return one of the predefined types the executing call will return.
     * @throws ReportException2 if something goes wrong
     */
    public int getResultType( EvalContext engine ) throws ReportException2;

    /**
     * Set the evaluation time of this element.
     * 
     * @param engine The context used for the evaluation.
     * @param eval the evaluation time mode.
     * @throws ReportException2 if something goes wrong
     */
    public void setEvalTime( EvalContext engine, int eval ) throws ReportException2;

    /**
     * Get the evaluation time of this element.
     * 
     * @param engine The context used for the evaluation.
     * @return the evaluation time.
     * @throws ReportException2 if something goes wrong
     */
    public int getEvalTime( EvalContext engine ) throws ReportException2;

    /**
     * Create optimized formula for run-time purposes.
     * 
     * @param engine The context used for the evaluation.
     * @return the optimized element.
     * @throws ReportException2 if something goes wrong
     */
    public FormulaNode optimize( EvalContext engine ) throws ReportException2;

    /**
     * Create the formula text of this element.
     * 
     * @param engine The context used for the evaluation.
     * @param sqlSchema the target SQL dialect or null.
     * @param useRawData use raw data instead of formatted.
     * @param fieldDuplicates replace equivalent fields inside a formula string with the same name.
     * @return the complete formula text for persistency
     * @throws ReportException2 if something goes wrong
     */
    public String toFormulaString( EvalContext engine, SqlDialect sqlSchema, boolean useRawData, boolean fieldDuplicates ) throws ReportException2;

    /**
     * Bind this element to the given context.
     * 
     * @param engine The context used for the evaluation.
     * @throws ReportException2 if something goes wrong
     */
    public void bind( EvalContext engine ) throws ReportException2;

}
