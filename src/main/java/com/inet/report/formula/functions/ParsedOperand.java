/*
 * Holds one parsed formula node together with an integer position. Both values can be replaced at
 * once through assign, so one instance can be reused.
 */
package com.inet.report.formula.functions;

import com.inet.report.formula.FormulaNode;

/**
 * An operand with its position
 */
public class ParsedOperand {

    private FormulaNode operand;

    private int position;

    public ParsedOperand( int position, FormulaNode operand ) {
        this.position = position;
        this.operand = operand;
    }

    /**
     * @return the operand
     */
    public FormulaNode getOperand() {
        return operand;
    }

    /**
     * @return the position
     */
    public int getPosition() {
        return position;
    }

    /**
     * Sets both fields together, so the position always belongs to the current operand.
     */
    public void assign( int position, FormulaNode operand ) {
        this.position = position;
        this.operand = operand;
    }

    @Override
    public String toString() {
        // A null operand prints as an empty string instead of failing.
        return operand != null ? operand.toString() : "";
    }

}
