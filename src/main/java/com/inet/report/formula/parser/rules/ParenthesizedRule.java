/*
 * Parses a parenthesized boolean expression and returns its node with a location that covers both
 * parentheses. Empty parentheses produce a constant node over two tokens. After the closing ')',
 * each operand the identifier rule reads at the current position is chained on with operator 134,
 * the new operand first and the accumulated node second.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.FormulaConstant;
import com.inet.report.formula.node.FormulaTreeNode;
import com.inet.report.formula.node.OperatorExpression;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

/**
 * Reads a parenthesized FormulaNode.<br>
 * FORMAT: <i>(expression)</i>
 * 
 * @see Token
 */
public class ParenthesizedRule extends BaseRule
{

    /**
     * parse code in parenthesis
     * 
     * @param pos pos
     * @param context reader context
     * @return parsed operand
     * @throws FormulaException FormulaException
     */
    @Override
    public ParsedOperand parse( int pos, ParserContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();

        FormulaNode opNode = null;
        if( tokens.get( pos ).getType() == 40 ) // (
        {
            int p = pos + 1;
            // (), empty parentheses
            if( tokens.get( p ).getType() == 41 ) // )
            {
                // '()' consumes exactly two tokens, and the constant takes the span of ')'.
                return new ParsedOperand( 2, new FormulaConstant( 2500, tokens.get( p ).getSpan() ) );
            }

            // process boolean expression inside brackets
            ParsedOperand operand = ParserTable.booleanExpression.parse( p, context );
            if( operand != null )
            {
                p += operand.getPosition();
                opNode = operand.getOperand();
                // The token after the inner expression must be ')'; p is advanced either way, so p
                // - 1 names it in the error.
                if( tokens.get( p++ ).getType() != 41 )
                {
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, tokens.get( p - 1 ), ")" );
                }
                // Only tree nodes take a location, widened here to include both parentheses.
                if( opNode != null && opNode instanceof FormulaTreeNode )
                {
                    ( (FormulaTreeNode)opNode ).setLocation( new SourceRange( tokens.get( pos ),
                                                                            tokens.get( p - 1 ) ) );
                }
                // combine the following operands with operator 134
                for( ParsedOperand areaRight = ParserTable.identifier.parse( p, context ); areaRight != null; areaRight = ParserTable.identifier.parse( p, context ) )
                {
                    Token t = tokens.get( p );
                    // The range ends at the first token of the chained operand, which is read
                    // before p moves past it.
                    opNode = new OperatorExpression( 134, areaRight.getOperand(), opNode, new SourceRange( tokens.get( pos ), t ) );
                    p += areaRight.getPosition();
                }
                // The inner expression's ParsedOperand is reused, with its count reset to all
                // tokens from '(' through the last chained operand.
                operand.assign( p - pos, opNode );
                return operand;
            }
            // Reached when '(' is followed by something that is neither ')' nor a boolean
            // expression.
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ValueRequired, true, tokens.get( p ) );
        }
        // Null means the token is not '(' and nothing was consumed.
        return null;
    }
}
