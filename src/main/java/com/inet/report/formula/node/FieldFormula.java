package com.inet.report.formula.node;

import com.inet.report.DbField;
import com.inet.report.PropertyFormula;
import com.inet.report.PromptField;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportField;
import com.inet.report.ReportHelper;
import com.inet.report.SqlField;
import com.inet.report.SummaryField;
import com.inet.report.ValidationResult;
import com.inet.report.formula.CompileResult;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaElement;
import com.inet.report.formula.FormulaEngine2;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.SqlDialect;
import com.inet.report.error.ErrorCode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Reference to a field in a formula. The field is given by name and is resolved to a {@link ReportField} when
 * needed.
 */
public class FieldFormula extends BaseFormulaNode implements Serializable
{

  private static final long serialVersionUID = -3859990197688069003L;

  /** Internal value to remember that nth wasn't calculated. */
  private static final int NO_INDEX = -1;
  /**
   * Store the original field name by parsing (at this moment only String). If a field is resolved this field could hold
   * the ReportField.
   */
  private Object field;

  /**
   * Optional table qualifier passed to findNthField and shown by toString; null when the reference
   * has none.
   */
  private String tableName;

  /**
   * Always true; passed to getSavedValue, getFieldValue and findNthField, while bind passes false
   * to findField.
   */
  private static final boolean ENABLED = true;

  /**
   * Optional group qualifier, used like tableName; null when absent.
   */
  private String group;

  /** flag if errors need to be suppressed. */
  private boolean suppressErrors = false;

  /**
   * NO_INDEX for a plain reference; any other value makes resolveField use findNthField instead of
   * findField.
   */
  private final int nth;

  /**
   * Expression giving the index passed to findNthField; may be null, in which case index 0 is
   * used.
   */
  private final FormulaNode nthFormula;

  /**
   * Value of an unset summary index.
   */
  public static final int UNSET = -1;

  /**
   * The summary index of the referenced field.
   */
  private int summaryIndex;

  /**
   * The cached value type.
   */
  private int valueType;

  /**
   * If true we are currently evaluation this node and hence do not allow rentrance.
   */
  private transient ThreadLocal<Boolean> evaluating = new ThreadLocal<Boolean>();

  /**
   * The cached formula in this context.
   */
  private FormulaNode optimizedFormula;

  /**
   * Create a reference to the given field. the {@link #UNSET} index is set.
   * <p>
   * @param field the field to display
   * @param pos the posintion in the formula.
   */
  public FieldFormula( Object field, SourceRange pos )
  {
    super( pos );
    this.field = field;
    this.group = null;
    nth = NO_INDEX;
    this.nthFormula = null;
    this.summaryIndex = NO_INDEX;
    // Only the constructing thread gets FALSE here; other threads read null, which the checks
    // treat like FALSE because they compare with Boolean.TRUE.
    evaluating.set( Boolean.FALSE );
  }

  public FieldFormula( Object field, String tableName, String group, int nth,SourceRange pos, FormulaNode nthFormula, int summaryIndex )
  {
    super( pos );
    this.field = field;
    this.tableName = tableName;
    this.nth = nth;
    this.group = group;
    this.nthFormula = nthFormula;
    this.summaryIndex = summaryIndex;
    evaluating.set( Boolean.FALSE );
  }

  @Override
  public Object evaluate( EvalContext context ) throws ReportException2
  {
    // Saved here and restored in finally, so evaluating the referenced field cannot leave its
    // return value in the context.
    Object returnValue = context.getSavedValue( ENABLED );
    try
    {
      // and if we still don't have a field
      if( !( getField() instanceof ReportField ) )
      {
        // Names are resolved lazily on first evaluation.
        if( getField() instanceof String )
        {
          // On success the field now holds a ReportField, so the recursive call takes the value
          // branch and does not recurse again.
          if( resolveField( context ) )
          {
            return evaluate( context );
          }
          if( ReportHelper.isWarning() )
          {
            ReportHelper.warn( "Field: " + getField() + " not found." );
          }
        }
        // Unresolved names and any other non-field object evaluate to null rather than an error.
        return null;
      }

      try
      {
        // get the field value
        Object obj = context.getFieldValue( ENABLED, (ReportField)getField() );
        if( suppressErrors && obj == null )
        {
          // the users want the null value instead of an error
          obj = FormulaConstant.NULL_CONSTANT;
        }
        return obj;
      }
      catch( ReportException2 re )
      {
        if( re instanceof FormulaException )
        {
          ReportField reportField = (ReportField)getField();
          // Only type 13 fields, which are treated as Formula elsewhere, get the field name and
          // this node's position; an existing context name is kept.
          if( reportField.getType() == 13 )
          {
            ( (FormulaException)re ).setContextNameIfAbsent( reportField.getName() );
            ( (FormulaException)re ).setPosition( getLocation() );
          }
        }
        // Errors are swallowed only after the position has been attached.
        if( suppressErrors )
        {
          return FormulaConstant.NULL_CONSTANT;
        }
        throw re;
      }
    }
    finally
    {
      context.setReturnValue( returnValue );
    }
  }

  /**
   * Resolve the field name to a {@link ReportField}.
   * <p>
   * @param context the current data
   * @return true, only if the field was resolved.
   * @throws ReportException2 in case of error.
   */
  boolean resolveField( EvalContext context ) throws ReportException2
  {
    ReportField localField;
    // nth references are looked up with table, group and summary index; plain references by name
    // only.
    if( getNth() != NO_INDEX )
    {
      // calculate the index
      int index = 0;
      // index stays 0 when there is no nth formula, when it fails, or when it yields no Number; a
      // Double 2.9 becomes 2.
      try
      {
        if( getNthFormula() != null )
        {
          // calculate the nth
          Object obj = getNthFormula().evaluate( context );
          if( obj instanceof Number )
          {
            index = ( (Number)obj ).intValue();
          }
        }
      }
      catch( ReportException2 re )
      {
        // A failing nth expression is only a warning; the lookup goes on with index 0.
        if( ReportHelper.isWarning() )
        {
          ReportHelper.warn( "Failed to determine 'nth' for " + this + " : " + re.getMessage() );
        }
      }
      // find the correct field
      localField = context.findSummaryField( ENABLED, getNth(), (String)getField(), tableName, group, summaryIndex, index );
    }
    else
    {
      // search field.
      String fieldName = ( (String)getField() ).trim();

      // The name is trimmed for the lookup, but the untrimmed string stays in field if nothing is
      // found.
      try
      {
        localField = context.findField( ENABLED, fieldName, false );
      }
      catch( ReportException2 re )
      {
        // Rewrapped so the error carries this node's position.
        throw new FormulaException( re, getLocation() );
      }
    }
    if( localField != null )
    {
      // Replaces the name for good; later calls see the ReportField and skip the lookup.
      field = localField;
      return true;
    }
    return false;
  }

  @Override
  public int getResultType( EvalContext context ) throws ReportException2
  {
    // A failed resolution is not reported here; the instanceof check below throws FieldRequired
    // instead.
    if( getField() instanceof String )
    {
      resolveField( context );
    }

    // Per-thread cycle guard: re-entering this node while its type is being computed means the
    // field depends on itself.
    if( evaluating.get() == Boolean.TRUE )
    {
      throw FormulaException.create( ErrorCode.ErrorSelfReference, getLocation(), (Object[])null );
    }

    evaluating.set( Boolean.TRUE );
    try
    {
      if( !( getField() instanceof ReportField ) )
      {
        throw FormulaException.create( ErrorCode.FieldRequired, getLocation() );
      }

      // field type 12 always has the result type 11
      if( ( (ReportField)getField() ).getType() == 12 )
      {
        return 11;
      }

      // Formula fields whose formula type is not 0 cannot be referenced.
      if( ( (ReportField)getField() ).getType() == 13 && ( (PropertyFormula)getField() ).getFormulaType() != 0 )
      {
        throw FormulaException.create( ErrorCode.UserFormulaOnly, getLocation() );
      }

      //get the result type. This function does not evaluate them anymore
      if( getField() instanceof PropertyFormula )
      {
        //check for a depending on self
        if( getField() == context.getDataContext() )
        {
          FormulaException error = FormulaException.create( ErrorCode.ErrorSelfReference, getLocation(), (Object[])null );
          error.setContextFromNode( context.getDataContext() );
          throw error;
        }
        PropertyFormula depF = (PropertyFormula)getField();

        // The stored state of the dependent formula is checked only while validating or while its
        // value type is still unknown (-1).
        if( context.isTracing() || depF.getValueType() == -1 )
        {
          ValidationResult state = depF.getState();
          if( state.isAnyOf( ValidationResult.ValidationState.ERROR, ValidationResult.ValidationState.DEPENDING_ERROR ) )
          {
            // error
            if( state.getData() instanceof Throwable )
            {
              final Throwable th = (Throwable)state.getData();
              if( th instanceof FormulaException )
              {
                // A new exception points the error at this reference instead of inside the
                // dependent formula, keeping the original error code.
                FormulaException copy = new FormulaException( th.getMessage(), ( (FormulaException)th ).getErrorCode(),
                                                              getLocation() );
                copy.setContextNameIfAbsent( depF.getName() );
                throw copy;
              }
              else if( th instanceof ReportException2 )
              {
                throw (ReportException2)th;
              }
              // Any other throwable is wrapped to fit the ReportException2 signature.
              throw ReportExceptions.wrap( th );
            }
          }
        }
      }
      // Cached in valueType, which copy() carries over.
      valueType = ( (ReportField)getField() ).getValueType();
      return valueType;
    }
    finally
    {
      // Always cleared, on the error paths as well.
      evaluating.set( Boolean.FALSE );
    }
  }

  @Override
  public void setEvalTime( EvalContext context, int i ) throws ReportException2
  {
    // Only the nth expression has an evaluation time to set; the field itself has none.
    if( nthFormula != null )
    {
      nthFormula.setEvalTime( context, i );
    }
  }

  /**
   * Throws an error if the given object is a formula with the evaluation depth 2.
   * <p>
   * @param parent the summary field parent
   * @throws ReportException2 if the evaluation depth doesn't match
   */
  private void checkSummaryExecTime( Object parent ) throws ReportException2
  {
    if( parent != null && parent instanceof PropertyFormula )
    {
      PropertyFormula formula = (PropertyFormula)parent;
      if( formula.getEvalDepth() == 2 )
      {
        throw FormulaException.create( ErrorCode.SummayExecTimeError, getLocation(), formula.getName() );
      }
    }
  }

  @Override
  public int getEvalTime( EvalContext context ) throws ReportException2
  {

    if( getField() instanceof ReportField )
    {
      ReportField field = (ReportField)getField();
      try
      {
        switch( field.getType() )
        {
          case 11 :
            if( field instanceof SummaryField )
            {
              final ReportField parent = ( (SummaryField)field ).getParent2();
              final ReportField field2 = ( (SummaryField)field ).getSecondField();
              // A summary whose parent and second field are both prompt fields depends on no data
              // and counts as time 0.
              if( parent != null && parent instanceof PromptField && field2 != null && field2 instanceof PromptField )
              {
                return 0;
              }
            }
            // The parent's evaluation depth is checked only during execution.
            if( context.isActive() )
            {
              checkSummaryExecTime( field.getParent2() );
            }
            break;
          case 12 :
            return 2;
          case 13 :
            return ( (PropertyFormula)field ).getEvalDepth();
          case 14 :
            return 1;
          case 16 :
            return 0;
          case 17 :
            return 1;
          default :
            throw FormulaException.create( ErrorCode.UnsupportedUseOf, getLocation(), "field", field.getName() );
        }
        // Summaries that reach this point get time 2.
        return 2;
      }
      catch( ReportException2 re )
      {
        if( re instanceof FormulaException && field.getType() == 13 )
        {
          ( (FormulaException)re ).setContextNameIfAbsent( field.getName() );
          ( (FormulaException)re ).setPosition( getLocation() );
        }
        throw re;
      }
    }
    else if( getField() instanceof String )
    {
      if( !resolveField( context ) )
      {
        // An unresolvable name is treated as the latest time, 2.
        return 2;
      }
      // Runs once more with the now resolved ReportField.
      return getEvalTime( context );
    }
    else
    {
      // Null, and any object that is neither ReportField nor String, gives time 0.
      return 0;
    }
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder( "field " );
    if( getField() == null )
    {
      return sb.toString();
    }
    if( getField() instanceof String )
    {
      sb.append( getField() );
      if( tableName != null )
      {
        sb.append( ", field " + tableName );
      }
      if( group != null )
      {
        sb.append( ", field " + group );
      }
    }
    else if( getField() instanceof ReportField )
    {
      sb.append( ( (ReportField)getField() ).getName() );
    }
    if( nthFormula != null )
    {
      sb.append( ", " + nthFormula.toString() );
    }
    return sb.toString();
  }

  /**
   * Creates a SQL string from the Field.
   * <p>
   * @param context the current creation context
   * @param dialect the current creation dialect
   * @param braced closed subfunctions with {}
   * @param formatted use the expected output format for values
   * @return the sql string
   * @throws ReportException2 if a field can not be created for this dialect
   */
  @Override
  public String toFormulaString( EvalContext context, SqlDialect dialect, boolean braced, boolean formatted ) throws ReportException2
  {
    if( getField() instanceof String )
    {
      if( !resolveField( context ) )
      {
        // A name that cannot be resolved cannot be rendered and is reported as a conversion error
        // at this node.
        throw DateTimeFunctions.conversionErrorAt( getLocation() );
      }
    }
    ReportField field = (ReportField)getField();

    boolean isBoolean = false;
    // Value type 8 is passed through dialect.formatPattern only when formatted output is
    // requested.
    if( field.getValueType() == 8 && formatted )
    {
      isBoolean = true;
    }
    switch( field.getType() )
    {

      case 11 :
        {
          // The context's value type must support the field before it is rendered.
          if( !context.getValueType().accepts( field ) )
          {
            throw DateTimeFunctions.conversionErrorAt( getLocation() );
          }

          SummaryField sf = (SummaryField)field;
          // A summary with a second field is not rendered; it breaks out to the conversion error
          // at the end.
          if( sf.getSecondField() != null )
          {
            // nothing is to do in this case
          }
          else if( sf.getFormat() != null )
          {
            throw FormulaException.create( ErrorCode.GroupingForbiddenInRSF, getLocation(), sf.getName() );
          }
          else
          {
            String op = "";
            // Operations 0, 1, 4, 5 and 6 map to SQL aggregates; for example operation 4 on a
            // summary named total gives "MAX (total)".
            switch( sf.getOperation() )
            {
              case 0 :
                op = "SUM";
                break;
              case 1 :
                op = "AVG";
                break;
              case 4 :
                op = "MAX";
                break;
              case 5 :
                op = "MIN";
                break;
              case 6 :
                op = "COUNT";
                break;
              default :
                throw DateTimeFunctions.conversionErrorAt( getLocation() );
            }
            return op + " (" + sf.getName() + ")";
          }
          break;
        }

      case 17 :
        {

          if( !context.getValueType().accepts( field ) )
          {
            throw DateTimeFunctions.conversionErrorAt( getLocation() );
          }
          if( isBoolean )
          {
            return "(" +
                   dialect.formatPattern( ( (SqlField)field ).getSqlText(), false ) + ")";
          }
          else
          {
            return "(" + ( (SqlField)field ).getSqlText() + ")";
          }
        }
      case 16 :

        // When braced is set the prompt stays a named reference; otherwise its current value is
        // inlined as a literal.
        if( braced )
        {
          return field.getBracedName();
        }
        else
        {
          try
          {
            return FormulaConstant.formatValue( ( (PromptField)field ).getCurrentValue(), context, dialect );
          }
          catch( FormulaException e )
          {
            e.setPosition( getLocation() );
            throw e;
          }
        }
      case 14 :
        {
          if( !context.getValueType().accepts( field ) )
          {
            throw DateTimeFunctions.conversionErrorAt( getLocation() );
          }
          if( isBoolean )
          {
            return dialect.formatPattern( dialect.convertType( null, ( (DbField)field ).getName() ), false );
          }
          else
          {
            return dialect.convertType( null, ( (DbField)field ).getName() );
          }
        }
      case 13 :
      {
        try
        {
          // Formula fields are compiled to SQL text and wrapped in parentheses; a null result
          // gives an empty string.
          CompileResult result = ( (PropertyFormula)field ).evaluateToResult( dialect, context.getValueType(), false );
          if( result == null )
          {
            return "";
          }
          if( result.hasErrors() )
          {
            // When there are several compile errors, only the first is thrown.
            throw result.getErrors().get( 0 );
          }
          return "(" + result.getText() + ")";
        }
        catch( FormulaException fe )
        {
          fe.setContextNameIfAbsent( ( (PropertyFormula)field ).getName() );
          fe.setPosition( getLocation() );
          throw fe;
        }
      }
      default :
        throw DateTimeFunctions.conversionErrorAt( getLocation() );
    }

    // Reached only through the break in the summary case.
    throw DateTimeFunctions.conversionErrorAt( getLocation() );
  }

  @Override
  public FormulaNode optimize( EvalContext context ) throws ReportException2
  {
    try
    {
      if( evaluating.get() == Boolean.TRUE )
      {
        // we are optimization a formula that depends on itself
        // this somehow cant be right, we stop here
        throw FormulaException.create( ErrorCode.ErrorSelfReference, getLocation(), (Object[])null );
      }

      // Set before optimising so a reference that loops back to this node fails with
      // ErrorSelfReference instead of recursing.
      evaluating.set( Boolean.TRUE );
      // This node is left unchanged; the copy resolves and caches its own field.
      return copy().optimize2( context );
    }
    catch( FormulaException fe )
    {
      // Every formula error is repositioned to this reference and tied to the referenced element.
      fe.setPosition( getLocation() );
      if( getField() instanceof FormulaElement )
      {
        fe.setContextFromNode( (FormulaElement)getField() );
      }
      throw fe;
    }
    finally
    {
      evaluating.set( Boolean.FALSE );
    }
  }

  @Override
  BaseFormulaNode copy()
  {
    // Field, qualifiers and nth expression are shared with the copy, not copied.
    FieldFormula ff = new FieldFormula( field, tableName, group, nth, getLocation(), nthFormula, summaryIndex );
    ff.suppressErrors = suppressErrors;
    // A fresh guard keeps per-thread state separate from this node; its initial null counts as not
    // evaluating.
    ff.evaluating = new ThreadLocal<Boolean>();
    ff.valueType = valueType;
    return ff;
  }

  @Override
  FormulaNode optimize2( EvalContext context ) throws ReportException2
  {
    try
    {
      if( getField() instanceof String )
      {
        if( !resolveField( context ) )
        {
          // An unresolved name stays a runtime reference; evaluate will retry it and yield null.
          return this;
        }
      }
      ReportField fine = (ReportField)getField();
      if( fine == null )
      {
        //error case, we could not resolve the field;
        return this;
      }

      switch( fine.getType() )
      {
        case 13 :
          // The result is cached per node; a cached this means the formula could not be folded
          // into a constant.
          if( optimizedFormula != null )
          {
            return optimizedFormula;
          }
          PropertyFormula f = (PropertyFormula)fine;
          if( f.getResult() == null )
          {
            // The context creates the result node on demand so it can be optimised.
            context.createResult( f );
          }
          FormulaNode result = f.getResult();
          Variable returnVariable = null;
          // flags 1002 mark a user function
          if( f.getFlags() == 1002 && f.getParent() != null )
          {
            returnVariable = f.getParent().findByName( "formula" );
          }
          if( result != null )
          {
            // The referenced formula's body is optimised at most once, only if the context may
            // call it, and is stored back on the formula.
            if( !f.isOptimized() )
            {
              if( context.isCallable( f ) )
              {
                try
                {
                  result = result.optimize( context );
                }
                catch( FormulaException fe )
                {
                  fe.setContextFromNode( f );
                  throw fe;
                }
                f.setResult( result );
                f.optimize();
              }
            }
            optimizedFormula = result;
            // A variable body is bound to the enclosing function's "formula" variable when flags
            // mark a user function.
            if( optimizedFormula instanceof FormulaVariable )
            {
              ( (FormulaVariable)optimizedFormula ).setAssignment( returnVariable );
            }

            int evalType = -1;
            evalType = FormulaEngine2.getConstantValue( optimizedFormula );

            int eval2;
            try
            {
              eval2 = optimizedFormula.getEvalTime( context );
            }
            catch( FormulaException e )
            {
              e.setContextNameIfAbsent( f.getName() );
              e.setPosition( getLocation() );
              throw e;
            }
            int combined;
            // If the engine gives no static time (-1), the body is constant only when its own time
            // is 0, otherwise 2; if both are known the later wins, so 0 and 1 give 1.
            if( evalType == -1 )
            {
              if( eval2 == 0 )
              {
                combined = 0;
              }
              else
              {
                combined = 2;
              }
            }
            else
            {
              combined = Math.max( evalType, eval2 );
            }
            if( combined == 0 )
            {
              // A body with time 0 replaces this reference, inlining the formula.
              return result;
            }
            // it is impossible to pare this field as constant, we might not have the data yet
            optimizedFormula = this;
          }
          return this;
        case 16 :
          PromptField pf = (PromptField)fine;
          // Silent contexts keep prompt references unresolved.
          if( context.isSilent() )
          {
            return this;
          }
          if( context.isActive() && !pf.isValueSet() )
          {
            // During execution an unset prompt becomes a ConstantNode built from its value type.
            return new ConstantNode( fine.getValueType() );
          }

          if( pf.isValueSet() )
          {
            if( pf.getFormula() != null )
            {
              // A range value is wrapped as a constant with its own result type and location.
              if( pf.getFormula() instanceof BinaryFormula )
              {
                final BinaryFormula valueFormula = (BinaryFormula)pf.getFormula();
                return new FormulaConstant( valueFormula,
                                            valueFormula.getResultType( context ),
                                            valueFormula.getLocation() );
              }
              // this can be any formula, so make it optimized.
              return pf.getFormula().optimize( context );
            }
            else
            {
              // copy constant into here.
              return new FormulaConstant( pf.getCurrentValue(), pf.getValueType(), getLocation() );
            }
          }
          // An unset prompt outside execution stays a reference.
          return this;
        default :
          return this;
      }
    }
    finally
    {
      evaluating.set( Boolean.FALSE );
    }
  }

  /**
   * 
   * @return the summary index
   */
  public int getSummaryIndex()
  {
    return summaryIndex;
  }

  @Override
  public void bind( EvalContext context ) throws ReportException2
  {
    if( getField() == null )
    {
      return;
    }
    ReportField field;
    if( getField() instanceof ReportField )
    {
      field = (ReportField)getField();
    }
    else
    {
      try
      {
        // Unlike resolveField, the name is used untrimmed and the lookup is strict unless the
        // context is lenient.
        field = context.findField( false, (String)getField(), context.isSilent() );
      }
      catch( ReportException2 re )
      {
        throw new FormulaException( re, getLocation() );
      }
      if( field == null )
      {
        // An unknown name is left for later resolution rather than failing binding.
        return;
      }
      this.field = field;
    }

    // register the current data context at the field
    if( context.getDataContext() != null )
    {
      field.addParent( context.getDataContext() );
    }
  }

  /**
   * Get the name of the table this field is from. If its null the field has no table.
   * <p>
   * @return the table name.
   */
  public String getTableName()
  {
    return tableName;
  }

  /**
   * Get the name of the group this field is from. If its null the field has no group.
   * <p>
   * @return the group name.
   */

  public String getGroup()
  {
    return group;
  }

  /**
   * Makes evaluate return NULL_CONSTANT instead of null or an error; copy() keeps the flag.
   */
  public void markSuppressErrors()
  {
    suppressErrors = true;
  }

  /**
   * The parsed name as a String until resolved, then the ReportField.
   */
  public Object getField()
  {
    return field;
  }

  public int getNth()
  {
    return nth;
  }

  public FormulaNode getNthFormula()
  {
    return nthFormula;
  }

  @Override
  public FormulaTreeNode[] getChildren()
  {
    // The nth expression is not reported as a child.
    return null;
  }

  /**
   * Sets the summary index of the referenced field.
   */
  public void setSummaryIndex( int summaryIndex )
  {
    this.summaryIndex = summaryIndex;
  }

  private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    evaluating = new ThreadLocal<Boolean>();
  }

}
