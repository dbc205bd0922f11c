package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;

/**
 * Base class for all rule related classes
 */
public abstract class BaseRule
{

    /**
     * Parses this rule at the given token position.
     * 
     * @param pos current token position
     * @param context reader context
     * @return the parsed operand, or null if the rule does not match
     * @throws FormulaException formula exception
     */
    public abstract ParsedOperand parse( int pos, ParserContext context ) throws FormulaException;

}
