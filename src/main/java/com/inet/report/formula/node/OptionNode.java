package com.inet.report.formula.node;

import com.inet.report.ReportException2;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.functions.Token;
import com.inet.report.SqlDialect;

/**
 * Implements a statement for options.<br>
 * The option is assigned to the evaluation context when this statement is evaluated.
 */
public class OptionNode extends BaseFormulaNode {
   
    private Token optionToken;
    private Object optionValue;

    /**
     * Constructor
     * 
     * @param node token/node with option name.
     * @param option the option value
     * @param composite location of the option
     */
    public OptionNode( Token node, Object option, SourceRange composite ) {
        super( composite );
        optionToken = node;
        optionValue = option;
    }

    @Override
    public void setEvalTime( EvalContext context, int evalTime ) throws ReportException2 {
        // not needed
    }

    /**
     * Assign the option at evaluation time
     */
    @Override
    public Object evaluate( EvalContext context ) throws ReportException2 {
        // Only numeric option values take effect. Token type 432 sets the maximum depth, type 352
        // sets the error code, and any other type or value is ignored.
        if( optionToken.getType() == 432 && optionValue instanceof Number ) {
            context.setMaxDepth( ( (Number)optionValue ).intValue() );
        }
        if( optionToken.getType() == 352 && optionValue instanceof Number ) {
            context.setErrorCode( ( (Number)optionValue ).intValue() );
        }
        // The statement itself yields no value; it only changes the context.
        return null;
    }

    /**
     * @return always 0
     */
    @Override
    public int getEvalTime( EvalContext context ) throws ReportException2 {
        return 0;
    }

    /**
     * @return always 0
     */
    @Override
    public int getResultType( EvalContext context ) throws ReportException2 {
        return 0;
    }

    /**
     * This statement has no way to change.
     */
    @Override
    BaseFormulaNode copy() {
        // Both fields are assigned only in the constructor, so a copy can share this instance.
        return this;
    }

    /**
     * This statement could not be optimized.
     */
    @Override
    FormulaNode optimize2( EvalContext context ) throws ReportException2 {
        return this;
    }

    @Override
    public void bind( EvalContext context ) throws ReportException2 {
        // nothing to bind
    }

    /**
     * @throws ReportException2 always
     */
    @Override
    public String toFormulaString( EvalContext context, SqlDialect dialect, boolean shortform, boolean migill ) throws ReportException2 {
        // The error carries this node's location, so it points at the option statement.
        throw DateTimeFunctions.conversionErrorAt( getLocation() );
    }

    @Override
    public String toString() {
        // Shows the option name from the token followed by the raw value.
        return "OPTION " + optionToken.getContent() + " " + optionValue;
    }

    /**
     * @return no children
     */
    @Override
    public FormulaTreeNode[] getChildren() {
        // no children
        return null;
    }
}
