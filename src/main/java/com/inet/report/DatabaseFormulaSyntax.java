package com.inet.report;

/**
* SQL dialect that writes expressions in formula syntax.
*/
public class DatabaseFormulaSyntax extends SqlDialect {

    /** uid for this serialable class */
    private static final long serialVersionUID = -6517417630171039429L;

    /**
     * Creates the dialect without the AS keyword for aliases.
     */
    public DatabaseFormulaSyntax() {
        // Aliases are written without the AS keyword.
        getSettings().setOption( "AS", false );
    }

    /**
     * Determine whether the string is a numeric literal.
     *
     * @param value string containing a literal
     * @return true if it is a numeric literal, otherwise false
     */
    @Override
    protected boolean isNumericLiteral( final String value ) {
        // A leading digit alone counts as numeric. An empty string throws
        // StringIndexOutOfBoundsException; other forms such as "-1" or ".5" are left to the super
        // class.
        switch( value.charAt( 0 ) ) {
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
            return true;
        }
        return super.isNumericLiteral( value );
    }

    /**
     * Split an expression into operands; the second operand is always cleared.
     *
     * @param expression expression to split into operands
     * @return array of strings where element 1 is always null
     */
    @Override
    protected String[] parseOperands( final String expression ) {
        String[] operands = super.parseOperands( expression );
        // Assumes the super class returns at least two elements.
        operands[1] = null;
        return operands;
    }

    /**
     * Format string cast.
     *
     * @param value string to cast
     * @return database specific code
     */
    @Override
    public String toStringCast( final String value ) {
        return "Cstr(" + value + ")";
    }

    /**
     * Format integer cast.
     *
     * @param value string to cast
     * @return database specific code
     */
    @Override
    public String toIntCast( final String value ) {
        return "int( " + value + ")";
    }

    /**
     * Format double cast.
     *
     * @param value string to cast
     * @return database specific code
     */
    @Override
    public String toDoubleCast( final String value ) {
        return "Cdbl( " + value + ")";
    }

    /**
     * Format date literal.
     *
     * @param day string to format
     * @param month string to format
     * @param year string to format
     * @return database specific code
     */
    @Override
    public String toDateLiteral( String day, String month, String year ) {
        // Builds a day/month/year text; e.g. "d","m","y" gives
        // Cvdate(Cstr(d)+'/'+Cstr(m)+'/'+Cstr(y)).
        return "Cvdate(Cstr(" + day + ")+'/'+Cstr(" + month + ")+'/'+Cstr(" + year + "))";
    }

    /**
     * Format time literal.
     *
     * @param hour string to format
     * @param minute string to format
     * @param second string to format
     * @return database specific code
     */
    @Override
    public String toTimeLiteral( String hour, String minute, String second ) {
        return "Cvdate(Cstr(" + hour + ")+':'+Cstr(" + minute + ")+':'+Cstr(" + second + "))";
    }

    /**
    * DO NOT EXECUTE A FORMULA AGAINST DATABASE.
    */
    @Override
    public String executeFormula( String formula ) throws ReportException2 {
        // Always throws with code 150; this dialect never runs formulas.
        throw new ReportException2("Not Executable on Database.", 150);
    }

    /**
     * Format datetime literal.
     *
     * @param day string to format
     * @param month string to format
     * @param year string to format
     * @param hour string to format
     * @param minute string to format
     * @param second string to format
     * @return database specific code
     */
    @Override
    public String toDateTimeLiteral( String day, String month, String year, String hour, String minute, String second ) {
        return "Cvdate(Cstr(" + day + ")+'/'+Cstr(" + month + ")+'/'+Cstr(" + year + ")+ ' ' + "
            + "Cstr(" + hour + ")+':'+Cstr(" + minute + ")+':'+Cstr(" + second + "))";
    }

    /**
     * Get the maximal length of names that are allowed in the dialect.
     *
     * @return maximal number of characters in an identifier
     */
    @Override
    public int getMaxNameLength() {
        // Identifiers may have up to 256 characters.
        return 256;
    }
}
