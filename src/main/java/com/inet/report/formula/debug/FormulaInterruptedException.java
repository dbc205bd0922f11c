package com.inet.report.formula.debug;

/**
 * Throw this exception to end the execution of a formula 
 */
public class FormulaInterruptedException extends RuntimeException
{

    /**
     * Unchecked, so it can leave eval() even though eval() declares only ReportException2.
     */
    @SuppressWarnings( "javadoc" )
    public FormulaInterruptedException()
    {
        super( "Formula interrupted by user" );
    }

}
