/*
 * Marker node naming a record phase. It evaluates to the null constant, reports result type 0 and
 * gives its phase code as its evaluation time, which is how the phase reaches a parent's
 * getEvalTime. It implements FormulaNode directly and not FormulaTreeNode, so
 * BaseFormulaNode.addChild leaves it out of getChildren. It contributes an empty string to
 * database expressions.
 */
package com.inet.report.formula.node;

import com.inet.report.ReportException2;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaNode;
import com.inet.report.SqlDialect;

import java.io.Serializable;

/**
 * Marks the record phase of a formula, e.g. WhileReadingRecords().
 */
public class RecordPhaseFunction implements FormulaNode, Serializable {

  private static final long serialVersionUID = 3370676931547079778L;

  /**
   * Codes 0, 1 and 2 are the ones toString names; any other value prints as illegal(n), e.g.
   * illegal(5).
   */
  private final int         phase;
  
  public RecordPhaseFunction(final int phase) {
    this.phase = phase;
  }

  @Override
  public Object evaluate( final EvalContext ctx ) throws ReportException2 {
    return FormulaConstant.NULL_CONSTANT;
  }

  @Override
  public int getResultType( final EvalContext ctx ) throws ReportException2 {
    return 0;
  }

  @Override
  public void setEvalTime( final EvalContext ctx, final int evalTime ) throws ReportException2 {
  }

  @Override
  public int getEvalTime( final EvalContext ctx ) throws ReportException2 {
    return phase;
  }

  @Override
  public FormulaNode optimize( final EvalContext ctx ) throws ReportException2 {
    return this;
  }

  @Override
  public String toFormulaString( final EvalContext ctx, final SqlDialect sqlColumnAt, final boolean returnEquivalentConstants, final boolean returnAllWhereFormula ) throws ReportException2 {
    return "";
  }

  @Override
  public String toString() {
    switch( phase ) {
      case 0:
        return "BeforeReadingRecords()";
      case 1:
        return "WhileReadingRecords()";
      case 2:
        return "WhilePrintingRecords()";
    }
    return "illegal(" + phase + ")";
  }

  @Override
  public void bind( EvalContext ctx ) {
  }

}
