/*
 * Parses a sequence of statements with the atom rule, treating only the 58 token as a separator
 * and 1000 as the end of input. It returns either the single statement node or a CompoundNode
 * holding all statements in source order. Statements that are constants evaluating to null are
 * skipped and not added. A statement followed by any other token ends the list at that token
 * instead of raising an error, so a surrounding construct can continue from there.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException2;
import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.CompoundNode;
import com.inet.report.formula.node.FormulaConstant;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

/**
 * Rule to parse a statement list. For example a block.
 * 
 *
 */
public class SimpleStatementListRule extends BaseRule
{

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.formula.parser.rules.BaseRule#parse(int,
     * com.inet.report.formula.functions.ParserContext)
     */
    @Override
    public ParsedOperand parse( int position, ParserContext context ) throws FormulaException
    {
        ParsedOperand operand;
        CompoundNode compoundNode = null;
        FormulaNode first = null;
        List<Token> tokens = context.getTokens();
        int startPosition = position;
        Token token = tokens.get( position );
        // 58 separates statements, 1000 ends the input
        if( token.getType() == 58 )
            position = skipLinebreaks( position, context );
        // The loop runs until the atom rule finds nothing or the end token is reached; the
        // reported count includes every skipped separator.
        do
        {
            operand = ParserTable.atom.parse( position, context );
            if( operand != null )
            {
                try
                {
                    // A constant that evaluates to null is treated as an empty statement: it still
                    // consumes its tokens and must be followed by a separator or the end of input.
                    if( operand.getOperand() instanceof FormulaConstant && operand.getOperand().evaluate( context.getFormulaContext() ) == null )
                    {
                        position += operand.getPosition();
                        token = tokens.get( position );
                        if( token.getType() == 58 || token.getType() == 1000 )
                        {
                            if( token.getType() == 58 )
                            {
                                position = skipLinebreaks( position, context );
                                token = tokens.get( position );
                            }
                            // In a do-while, continue jumps to the loop condition, so the end
                            // token stops the loop here as well.
                            continue;
                        }
                        throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.LinebreakRequired, true, token );
                    }
                }
                catch( ReportException2 ex )
                {
                    // A ReportException2 raised in the try block, such as one from evaluating the
                    // constant, is rethrown as a FormulaException at the statement's first token,
                    // keeping its error code.
                    throw com.inet.report.formula.functions.FormulaException.createAt( ex.getMessage(), false, tokens.get( position ), ex.getErrorCode() );
                }
                position += operand.getPosition();
                token = tokens.get( position );
                if( first == null )
                {
                    first = operand.getOperand();
                }
                else
                {
                    // The compound node is created only when a second statement is found, so a
                    // single statement is returned unwrapped; the first statement is added before
                    // the new one to keep source order.
                    if( compoundNode == null )
                    {
                        compoundNode = new CompoundNode();
                        compoundNode.addChild( first );
                    }
                    compoundNode.addChild( operand.getOperand() );
                }
                // Any token other than a separator or the end token closes the list; the compound
                // then gets a range from the start to the last statement token.
                if( token.getType() != 58 && token.getType() != 1000 )
                {
                    if( compoundNode != null )
                    {
                        compoundNode.setLocation( new SourceRange( tokens.get( startPosition ), tokens.get( position - 1 ) ) );
                        return new ParsedOperand( position - startPosition, compoundNode );
                    }
                    return new ParsedOperand( position - startPosition, first );
                }
                if( token.getType() == 58 )
                {
                    position = skipLinebreaks( position, context );
                    token = tokens.get( position );
                }
            }
        }
        while( operand != null && token.getType() != 1000 );
        // When the loop ends on the end token or a failed atom, the compound is returned as built.
        // With no statements, first is null, so the result carries a null node and the count of
        // skipped tokens.
        if( compoundNode != null )
        {
            return new ParsedOperand( position - startPosition, compoundNode );
        }
        return new ParsedOperand( position - startPosition, first );
    }

}
