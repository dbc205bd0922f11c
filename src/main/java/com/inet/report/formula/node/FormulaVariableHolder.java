package com.inet.report.formula.node;

import com.inet.report.ReportException2;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaNode;

/**
 * Operator interface for an assignment that holds values.
 */
public interface FormulaVariableHolder extends FormulaTreeNode
{

  /**
   * This method reset and prepare this formula, based on the current context type.(eg evaluation or optimization).
   * On this step the type is set.
   * <p>
   * @param context the CreationContext
   * @throws ReportException2 in some cases the init can produce some errors but not all of them.
   */
  void init( EvalContext context ) throws ReportException2;

  /**
   * Assign a already evaluated and resolved internal value.
   * @param ob the value to assign
   * @param context the context
   */
  void assignValue( Object ob, EvalContext context );

  /**
   * @return the value of this assignment
   * @param context
   */
  Object getValue( EvalContext context );

  /**
   * Assign a generic FormulaNode to this assignment.
   * @param formula
   * @param context
   */
  void assignFormula( FormulaNode formula, EvalContext context );

  /**
   * @return the FormulaNode for this assignment
   * @param context
   */
  FormulaNode getFormula( EvalContext context );

  /**
   * @return the type
   * @param context
   */
  @Override
  int getResultType( EvalContext context );

  /**
   * Assign the type manually
   * <p>
   * @param type the type
   * @param context
   */
  void assignType( int type, EvalContext context );

  /**
   * Reset this assignment to unset.
   * <p>
   * @param context the current context
   */
  void reset( EvalContext context );

  /**
   * Name of this holder; unlike getValue and getResultType it takes no context, so it cannot
   * depend on evaluation state.
   */
  String getName();
}
