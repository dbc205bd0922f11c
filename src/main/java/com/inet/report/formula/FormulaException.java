package com.inet.report.formula;

import com.inet.report.PropertyFormula;
import com.inet.report.ReportException2;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;

/**
 * Exception of a formula. It can hold the position within the formula text and the name of the
 * formula or function in which the error occurred.
 */
public class FormulaException extends ReportException2
{

  private static final long serialVersionUID = -4136839877567763370L;

  // if the parser fails while evaluation within formula context
  private static final int KIND_FORMULA = 0;

  // if the parser fails while evaluation within a function context
  private static final int KIND_FUNCTION = 1;

  /**
   * The position within the formula where the error occurs.
   */
  private SourceRange position;

  /**
   * The name of the formula or function in which the error occurred.
   */
  private String contextName;

  /**
   * The kind variable knows if the context is a formula context (KIND_FORMULA) or a function
   * context (KIND_FUNCTION).
   */
  private int contextKind;

  /**
   * Construct an exception with a message and error code.
   *
   * @param str  Error message associated with the exception.
   * @param code Numeric code for this error.
   */
  protected FormulaException( String str, int code )
  {
    // Leaves the position unset, so all position getters return -1.
    super( str, code );
  }

  /**
   * Construct an exception with a message and error code at a position in the formula text.
   *
   * @param str          Error message associated with the exception.
   * @param code         Numeric code for this error.
   * @param contextRange the position of the error
   */
  public FormulaException( String str, int code, SourceRange contextRange )
  {
    super( str, code );

    position = contextRange;

  }

  /**
   * Construct an exception from another exception at a position in the formula text.
   *
   * @param cause original exception whose data is to be copied into this exception
   * @param start the position of the error
   */
  public FormulaException( ReportException2 cause, SourceRange start )
  {
    super( cause.getMessage(), cause.getErrorCode() );
    // The message and code are copied from the cause, which is also kept as the chained cause.
    withCause( cause );
    position = start;
  }

  /**
   * Creates an exception with the localized message and the code of the error type.
   *
   * @param errorType  the error type
   * @param cntr       the position of the error
   * @param args       the arguments of the message
   * @return the new exception
   */
  public static FormulaException create( ErrorCode errorType, SourceRange cntr, Object... args )
  {
    String name = errorType.name();
    int code = errorType.getCode();
    String msg = Messages.getMsg( name, args );
    FormulaException ex = new FormulaException( msg, code );
    // Set directly, so onPositionChanging is not called here, unlike in setPosition.
    ex.position = cntr;
    return ex;
  }

  /**
   * Return the beginning line number in the formula source text corresponding to this exception.
   *
   * @return The starting line number.
   */
  public int getRow()
  {
    // In this getter and the following ones, -1 means that no position is set.
    return position != null ? position.getLine() : -1;
  }

  /**
   * Return the beginning column number in the formula source text corresponding to this
   * exception.
   *
   * @return The starting column number.
   */
  public int getColumn()
  {
    return position != null ? position.getColumn() : -1;
  }

  /**
   * Return the ending line number in the formula source text corresponding to this exception.
   *
   * @return The ending line number.
   */
  public int getEndRow()
  {
    return position != null ? position.getEndLine() : -1;
  }

  /**
   * Return the ending column number in the formula source text corresponding to this exception.
   *
   * @return The ending column number.
   */
  public int getEndColumn()
  {
    return position != null ? position.getEndColumn() : -1;
  }

  /**
   * Return the beginning index in the source file corresponding to the beginning of this exception.
   *
   * @return The starting index.
   */
  public int getStartIndex()
  {
    return position != null ? position.getStartIndex() : -1;
  }

  /**
   * Return the length in the source file.
   *
   * @return The length.
   */
  public int getLength()
  {
    return position != null ? position.getLength() : -1;
  }

  /**
   * Return a description for the formula exception. This includes the message plus information
   * about the location of the formula and the position of the exception.
   *
   * @return The detailed exception message.
   */
  @Override
  public String getMessage()
  {
    if( contextName != null )
    {
      StringBuilder buffer = new StringBuilder();
      // The context kind selects the wording for a formula or for a function.
      buffer.append( Messages.getMsg( contextKind == KIND_FORMULA ? "InFormula" : "InFunction", super.getMessage(), contextName ) );
      if( position != null )
      {
        // Line and column are stored zero-based and shown one-based: line 0, column 4 is shown as
        // 1 and 5.
        buffer.append( ", " ).append( Messages.getMsg( "FormulaError.Position", position.getLine() + 1, position.getColumn() + 1 ) );
      }
      return buffer.toString();
    }
    else
    {
      // Without a context name the position is not added to the message.
      return super.getMessage();
    }
  }

  /**
   * Return a description for the formula exception. This includes the message plus information
   * about the location of the formula.
   *
   * @return The detailed exception message.
   */
  @Override
  public String toString()
  {
    if( contextName != null )
    {
      StringBuilder buffer = new StringBuilder( getClass().getName() ).append( ": " );
      buffer.append( Messages.getMsg( contextKind == KIND_FORMULA ? "InFormula" : "InFunction", super.getMessage(), contextName ) );
      return buffer.toString();
    }
    return super.toString();
  }

  /**
   * Takes the context from the data context of the evaluator.
   *
   * @param evaluator the evaluator, may be null
   */
  public void setContextFromEvaluator( EvalContext evaluator )
  {
    if( evaluator != null )
    {
      // The data context of the evaluator supplies the element whose name becomes the context.
      setContextFromNode( evaluator.getDataContext() );
    }
  }


  /**
   * Takes the name of the formula element as context, if it has one.
   *
   * @param object the formula element associated with the error.
   */
  public void setContextFromNode( FormulaElement object )
  {
    if( object != null )
    {
      // A nameless element leaves any earlier context unchanged.
      String name = object.getName();
      if( name != null )
      {
        contextName = name;
        // Only property formulas count as formula context; any other named element counts as
        // function context.
        contextKind = object instanceof PropertyFormula ? KIND_FORMULA : KIND_FUNCTION;
      }
    }
  }

  /**
   * Sets the context name only if no context name is set yet.
   * <p>In contrast, {@link #setContextFromNode(FormulaElement)} overrides the given context.</p>
   *
   * @param name the name for the context
   */
  public void setContextNameIfAbsent( String name )
  {
    if( contextName == null )
    {
      contextName = name;
    }
  }

  /**
   * Sets the position of the error within the formula text.
   *
   * @param cntr the position of the error
   */
  public void setPosition( SourceRange cntr )
  {
    // The hook runs while the old position is still set.
    onPositionChanging();

    position = cntr;
  }

  /**
   * Called before the position is changed.
   */
  protected void onPositionChanging()
  {
  }

  /**
   * Returns the contextName.
   *
   * @return the context name (null if no context name set)
   */
  public String getContextName()
  {
    return contextName;
  }

  /**
   * Return the position of this exception within the formula text
   * or null if no position is set
   *
   * @return the position infos for this formula exception
   */
  public SourceRange getPosition()
  {
    return position;
  }

}
