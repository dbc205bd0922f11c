/*
 * Parses a sequence of statements with the atom rule, accepting both 58 and 59 as separators and
 * 1000 as the end of input. It returns either the single statement node or a CompoundNode of all
 * statements in source order. Every statement must be followed by a separator or the end of input;
 * otherwise a LinebreakRequired error is raised. The list ends when the atom rule finds nothing or
 * the end token is reached.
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
public class StatementListRule extends BaseRule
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
        // 58 and 59 separate statements, 1000 ends the input
        if( token.getType() == 59 || token.getType() == 58 )
            position = skipLinebreaks( position, context );
        do
        {
            operand = ParserTable.atom.parse( position, context );
            if( operand != null )
            {
                try
                {
                    // A constant that evaluates to null counts as an empty statement: its tokens
                    // are consumed, it is not stored, and it must still be followed by a separator
                    // or the end token.
                    if( operand.getOperand() instanceof FormulaConstant && operand.getOperand().evaluate( context.getFormulaContext() ) == null )
                    {
                        position += operand.getPosition();
                        token = tokens.get( position );
                        if( token.getType() == 58 || token.getType() == 59 || token.getType() == 1000 )
                        {
                            if( token.getType() == 59 || token.getType() == 58 )
                            {
                                position = skipLinebreaks( position, context );
                                token = tokens.get( position );
                            }
                            // continue jumps to the loop condition, so reaching the end token
                            // stops the loop.
                            continue;
                        }
                        throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.LinebreakRequired, true, token );
                    }
                }
                catch( ReportException2 ex )
                {
                    // A ReportException2 from this block is rethrown as a FormulaException located
                    // at the statement's first token, keeping its error code.
                    throw com.inet.report.formula.functions.FormulaException.createAt( ex.getMessage(), false, tokens.get( position ), ex.getErrorCode() );
                }
                position += operand.getPosition();
                token = tokens.get( position );

                // The separator check comes before the statement is stored, so one statement
                // without a following separator fails the whole list.
                if( token.getType() != 58 && token.getType() != 59 && token.getType() != 1000 )
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.LinebreakRequired, true, token );
                if( token.getType() == 59 || token.getType() == 58 )
                {
                    position = skipLinebreaks( position, context );
                    token = tokens.get( position );
                }
                // The first statement is kept alone, and a CompoundNode is created on the second,
                // with the first added ahead of it. Example: three statements produce one compound
                // with three children in source order.
                if( first == null )
                {
                    first = operand.getOperand();
                }
                else
                {
                    if( compoundNode == null )
                    {
                        compoundNode = new CompoundNode();
                        compoundNode.addChild( first );
                    }
                    compoundNode.addChild( operand.getOperand() );
                }
            }
        }
        while( operand != null && token.getType() != 1000 );
        if( compoundNode != null )
        {
            // The range ends at the token just before the stop position, which after skipping
            // separators may itself be a separator.
            compoundNode.setLocation( new SourceRange( tokens.get( startPosition ), tokens.get( position - 1 ) ) );
            return new ParsedOperand( position - startPosition, compoundNode );
        }
        // With no statements, the result carries a null node and a count that covers only skipped
        // separators.
        return new ParsedOperand( position - startPosition, first );
    }

}
