/*
 * Formula exception whose message is looked up by the error code's name, filled with the given
 * parameters, and which carries that code's numeric value and the source position.
 */
package com.inet.report.formula.node;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceRange;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;

/**
 * A formula exception that does localize its error-messages.
 */
public class LocalizedFormulaError extends FormulaException
{

  private static final long serialVersionUID = 5862388714557697770L;

  /**
   * Private, so instances come only from create2.
   */
  private LocalizedFormulaError( String msg, int errorCode )
  {
    super( msg, errorCode );
  }

  public static LocalizedFormulaError create2( ErrorCode id, SourceRange pos, Object... params )//NOSONAR
  {
    String id2 = id.name();
    int errCode = id.getCode();
    String msg = Messages.getMsg( id2, params );
    LocalizedFormulaError exception = new LocalizedFormulaError( msg, errCode );
    exception.setPosition( pos );
    return exception;
  }

}
