/*
 * Exception with the fixed message "ExitFunctionException" and number 0, built without arguments.
 */
package com.inet.report.formula.userfunction;

import com.inet.report.ReportException2;

public class ExitFunctionException extends ReportException2
{
    public ExitFunctionException()
    {
        super( "ExitFunctionException", 0 ); //$NON-NLS-1$
    }

}
