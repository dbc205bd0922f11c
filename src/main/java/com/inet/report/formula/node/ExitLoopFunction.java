/*
 * Node for leaving the enclosing loop. When built as disallowed, evaluating it throws
 * ExitFunctionException. Otherwise it marks the context's function table as exit requested and
 * returns the null constant, and without a function table it raises an ExitWithoutLoop error. It
 * reports result type 0 and evaluation time 0, has no children, cannot be turned into a database
 * expression, and optimize leaves it unchanged.
 */
package com.inet.report.formula.node;

import com.inet.report.ReportException2;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.userfunction.ExitFunctionException;
import com.inet.report.SqlDialect;
import com.inet.report.error.ErrorCode;

import java.io.Serializable;

/**
 * "Exit Loop" statement of a formula.
 */
public class ExitLoopFunction extends BaseFormulaNode implements Serializable {

  private static final long serialVersionUID = 5705137158597964237L;

  final private boolean     disallowed;

  
  /**
   * Creates an ExitLoop.
   * 
   * @param loc the location in the formula
   * @param disallowed true if an exception should thrown on evaluate()
   */
  public ExitLoopFunction( SourceRange loc, boolean disallowed ) {
    super( loc );
    this.disallowed = disallowed;
  }

  @Override
  public Object evaluate( EvalContext ctx ) throws ReportException2 {
    if( disallowed ) {
      throw new ExitFunctionException();
    }
    
    // When the context's root value is a CompoundNode, that node is flagged as in evaluation
    // before the exit is signalled.
    if(ctx.getRootValue()!=null && ctx.getRootValue() instanceof CompoundNode) {
      ((CompoundNode)ctx.getRootValue()).setInEvaluation(true);
    }

    if (ctx.getFunctionTable()!=null) {
      ctx.getFunctionTable().setExitRequested(true);
      return FormulaConstant.NULL_CONSTANT;
    }

    // no enclosing loop
    throw DateTimeFunctions.errorFor( ErrorCode.ExitWithoutLoop, this );
  }

  @Override
  public int getResultType( EvalContext ctx ) throws ReportException2 {
    return 0;
  }

  @Override
  public void setEvalTime( EvalContext ctx, int evalTime ) {
  }
  
  @Override
  public int getEvalTime( EvalContext ctx ) {
    return 0;
  }
  
  @Override
  public String toFormulaString( EvalContext ctx, SqlDialect sqlColumnAt, boolean returnEquivalentConstants , boolean returnAllWhereFormula) throws ReportException2 {
    throw DateTimeFunctions.conversionErrorAt( getLocation() );
  }

  @Override
  FormulaNode optimize2( EvalContext ctx ) throws ReportException2 {
    return this;
  }

  @Override
  BaseFormulaNode copy() {
    return this;
  }

  @Override
  public FormulaTreeNode[] getChildren() {
    return null;
  }

  @Override
  public void bind( EvalContext ctx ) {
  }
  
}
