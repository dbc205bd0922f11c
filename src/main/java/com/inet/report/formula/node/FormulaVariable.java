package com.inet.report.formula.node;

import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.formula.CompileResult;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.userfunction.ExitFunctionException;
import com.inet.report.SqlDialect;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Reference to local variable with cached result type and position.
 */
public class FormulaVariable extends BaseFormulaNode
{

  /**
   * The expression to a/by which we assign/compare this formula variable value.
   */
  private FormulaNode formula;

  /**
   * The cached resolved type.
   */
  private int cachedType = Integer.MIN_VALUE;

  /**
   * If true, then this variable is already optimized.
   */
  private boolean optimized = false;

  /**
   * If not null, the variable from which the value and type are taken.
   */
  private Variable assignment;

  /**
   * The variable name.
   */
  private final String variableName;

  /**
   * Creates a reference to a local variable with cached result type and position.
   */
  public FormulaVariable( SourceRange position, String name )
  {
    super( position );
    // Stored lower-cased; this form is used for the lookup in the locals.
    this.variableName = name != null ? name.toLowerCase() : null;
  }

  /**
   * Sets the expression to a/by which we assign/compare this formula variable value.
   */
  public void setFormula( FormulaNode formula )
  {
    this.formula = formula;
  }

  @Override
  public void setEvalTime( EvalContext context, int evalTime ) throws ReportException2
  {
    if( formula != null )
    {
      formula.setEvalTime( context, evalTime );
    }
  }

  @Override
  public Object evaluate( EvalContext context ) throws ReportException2
  {
    Object obj = null;
    if( formula != null )
    {
      // The return value is saved and restored around the body, as in FieldFormula.evaluate.
      Object returnValue = context.getSavedValue( true );
      try
      {
        obj = DateTimeFunctions.evaluate( formula, getLocation(), cachedType, context );
      }
      catch( LocalizedFormulaError e )
      {
        // A localized error from the body is logged as info with the current formula's name, and
        // obj stays null.
        ReportHelper.info( Messages.getMsg( ErrorCode.WarningOnNullAbort.name(),
                                            context.getDataContext() != null
                                                                             ? context.getDataContext()
                                                                                      .getName()
                                                                             : "(unnamed formula)" ) );
      }
      catch( ExitFunctionException e )
      {
        // do nothing
      }
      finally
      {
        context.setReturnValue( returnValue );
      }

    }
    else if( cachedType != Integer.MIN_VALUE )
    {
      // With no body, a returning context yields null; otherwise a default value for the cached
      // type is built.
      if( context.isReturning() )
      {
        return null;
      }
      //we might need it for default values
      obj = DateTimeFunctions.defaultValue( cachedType, getLocation(), true, context );
    }

    //check, if we have a local variable binding
    if( variableName != null )
    {
      // A set variable overrides the value computed from the body; an explicit assignment wins
      // over a lookup by name.
      Variable var = assignment != null ? assignment : context.getLocals().findByName( variableName );
      if( var != null && var.wasSet() )
      {
        obj = var.getValue( context );
      }
      else
      {
        // An unset variable is an error only during execution; otherwise the body or default value
        // stands.
        if( context.isActive() )
        {
          throw ReportExceptions.create( ErrorCode.MissingFormulaAssignment );
        }
      }
    }

    // Internal markers never leave this method; both become plain null.
    if( obj == FormulaTreeNode.UNSET_MARKER || obj == FormulaConstant.NULL_CONSTANT )
    {
      obj = null;
    }
    return obj;
  }

  @Override
  public int getEvalTime( EvalContext context ) throws ReportException2
  {
    if( formula != null )
    {
      return formula.getEvalTime( context );
    }
    // No body means no data dependency, so time 0.
    return 0;
  }

  @Override
  public int getResultType( EvalContext context ) throws ReportException2
  {
    // The cached type is reused except during execution, which always recomputes it.
    if( cachedType != Integer.MIN_VALUE )
    {
      if( !context.isActive() )
      {
        return cachedType;
      }
    }
    if( formula != null )
    {
      cachedType = formula.getResultType( context );
    }
    else
    {
      // Without a body the type defaults to 11.
      cachedType = 11;
    }
    // check we have an assignment for this yet
    if( context.isActive() )
    {
      // In an active context, the type of the assigned variable or of the local with this variable's
      // name overrides the computed type.
      Variable var = assignment != null ? assignment : context.getLocals().findByName( variableName );
      if( var != null && var.wasSet() )
      {
        cachedType = var.getResultType( context );
      }
      else
      {
        if( context.isActive() )
        {
          // Reset before throwing so a later call recomputes instead of returning a stale type.
          cachedType = Integer.MIN_VALUE;
          throw FormulaException.create( ErrorCode.MissingFormulaAssignment,
                                         new SourceRange( 0, 0, 1, 0 ) );
        }
      }
    }
    return cachedType;
  }

  public void setCachedType( int cachedType )
  {
    this.cachedType = cachedType;
  }

  @Override
  FormulaNode optimize2( EvalContext context ) throws ReportException2
  {
    if( !optimized )
    {
      // The type is resolved first, but only when uncached and at nonzero depth.
      if( cachedType == Integer.MIN_VALUE && context.getDepth() != 0 )
      {
        getResultType( context );
      }
      if( formula != null )
      {
        formula = formula.optimize( context );
      }
      // Set after the body is optimised, so a repeated call returns this unchanged.
      optimized = true;
    }
    return this;
  }

  @Override
  BaseFormulaNode copy()
  {
    FormulaVariable var = new FormulaVariable( getLocation(), variableName );
    var.assignment = assignment;
    var.optimized = optimized;
    // The copy shares the body and the assignment.
    var.formula = formula;
    var.cachedType = cachedType;
    return var;
  }

  @Override
  public void bind( EvalContext context ) throws ReportException2
  {
    if( formula != null )
    {
      formula.bind( context );
    }
  }

  @Override
  public String toFormulaString( EvalContext context, SqlDialect sqlDialect, boolean closeFunction, boolean valueAsGiven )
    throws ReportException2
  {
    String s = null;
    if( formula != null )
    {
      s = formula.toFormulaString( context, sqlDialect, closeFunction, valueAsGiven );
    }
    // A missing body renders as false when valueAsGiven is set, otherwise as null.
    return s == null && valueAsGiven ? sqlDialect.booleanLiteral( false ) : s;
  }

  /**
   * Translates the AND-combined parts of the formula. Parts that can not be translated (error code -150) stay in
   * this formula.
   */
  public CompileResult toTextParts( EvalContext context, SqlDialect sqlDialect, boolean closeFunction,
                                    boolean valueAsGiven ) throws ReportException2
  {
    // Snapshot taken before formula is replaced below; with no name it ignores the locals when
    // evaluated.
    FormulaVariable var2 = new FormulaVariable( getLocation(), null );
    var2.assignment = assignment;
    var2.optimized = optimized;
    var2.formula = formula;
    var2.cachedType = cachedType;
    CompileResult result = new CompileResult( sqlDialect, var2 );
    if( formula != null )
    {
      List<FormulaNode> values = new ArrayList<FormulaNode>();
      // Flattens nested AND (112) operators left to right; (a AND b) AND c gives [a, b, c].
      collectOperands( formula, values );
      if( values.size() > 1 )
      {
        StringBuilder ret = new StringBuilder( "(" );
        List<FormulaNode> errorValues = new ArrayList<FormulaNode>();
        for( FormulaNode node : values )
        {
          try
          {
            String text = node.toFormulaString( context, sqlDialect, closeFunction, valueAsGiven );
            // The builder starts with "(", so a length of 1 means no part has been written yet.
            if( ret.length() > 1 )
            {
              ret.append( ") AND (" );
            }
            ret.append( text != null ? text : sqlDialect.booleanLiteral( false ) );

          }
          catch( ReportException2 span )
          {
            // Only error -150 marks a part as untranslatable; any other error aborts.
            if( span.getErrorCode() != -150 )
            {
              //push up to higher level...
              throw span;
            }
            else
            {
              result.addError( span );
              errorValues.add( node );
            }
          }
        }
        ret.append( ')' );
        // If no part translated, neither formula nor the result text is changed.
        if( errorValues.size() == values.size() )
        {
          // everything is broken
        }
        else
        {
          switch( errorValues.size() )
          {
            case 0 :
              // Every part translated, so the remaining condition is the constant true, type 8.
              formula = new FormulaConstant( Boolean.TRUE, 8, new SourceRange( 0, 0, 0, 0 ) );
              break;
            case 1 :
              formula = errorValues.get( 0 );
              break;
            default :
              //several errors, combined with the AND operator (112)
              FormulaNode last = errorValues.get( errorValues.size() - 1 );
              // Rebuilt nested to the right: [a, b, c] becomes a AND (b AND c).
              for( int i = errorValues.size() - 2; i >= 0; i-- )
              {
                last = new OperatorExpression( 112,
                                                                                 errorValues.get( i ), last,
                                                                                 new SourceRange( 0, 0, 0, 0 ) );
              }
              formula = last;
              break;
          }
          result.setText( ret.toString() );
        }
      }
      else
      {
        try
        {
        // A single operand is translated as a whole; an error goes into the result instead of
        // being thrown.
        result.setText( toFormulaString( context, sqlDialect, closeFunction, valueAsGiven ) );
        }
        catch (ReportException2 re)
        {
          result.addError( re );
        }
      }
    }
    return result;
  }

  private void collectOperands( FormulaNode node, List<FormulaNode> values )
  {
    // Both sides are followed recursively; any other node, including null, is added as it is.
    if( node instanceof OperatorExpression && ( (OperatorExpression)node ).getOperator() == 112 )
    {
      OperatorExpression ex = (OperatorExpression)node;
      collectOperands( ex.getLeft(), values );
      collectOperands( ex.getRight(), values );
    }
    else
    {
      values.add( node );
    }
  }

  /**
   * Gets the formula node of this {@link FormulaVariable}.
   */
  public FormulaNode getFormula()
  {
    return formula;
  }

  @Override
  public String toString()
  {
    return formula != null ? formula.toString() : "null";
  }

  /**
   * Sets the variable from which the value and type are taken.
   */
  public void setAssignment( Variable assign )
  {
    this.assignment = assign;
  }

  /**
   * Checks if this formula is already optimized.
   * <p>
   * @return true if this formula is already optimized, otherwise false.
   */
  public boolean isOptimized()
  {
    return optimized;
  }

  @Override
  public FormulaTreeNode[] getChildren()
  {
    List<FormulaTreeNode> children = new ArrayList<FormulaTreeNode>();
    addChild( formula, children );
    if( children.size() > 0 )
    {
      return children.toArray( new FormulaTreeNode[children.size()] );
    }
    // Null rather than an empty array when nothing was added.
    return null;
  }
}
