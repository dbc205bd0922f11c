/*
 * Parses a parenthesised unary expression and returns the inner node itself rather than a wrapping
 * node. Grouping therefore leaves no trace in the tree except the node's widened source location.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.FormulaTreeNode;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

/**
 * Rule to group expressions. Syntax is: <br>
 * <code>group     ::= '(' unary ')'</code> <br>
 * Example: <code>(5+x)</code>
 *
 */
public class GroupRule extends BaseRule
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
        List<Token> tokens = context.getTokens();
        Token token = tokens.get( position );
        if( token.getType() == 40 ) // (
        {
            ParsedOperand unaryParsed = ParserTable.unary.parse( position + 1, context );
            if( unaryParsed != null )
            {
                // The closing parenthesis must directly follow the inner expression, at the "("
                // position plus one plus the inner count.
                if( tokens.get( position + 1 + unaryParsed.getPosition() ).getType() == 41 ) // )
                {
                    FormulaNode node = unaryParsed.getOperand();
                    // Only FormulaTreeNode results take a location; it is widened to include both
                    // parentheses.
                    if( node != null && node instanceof FormulaTreeNode )
                    {
                        ((FormulaTreeNode) node).setLocation( new SourceRange( tokens.get( position ), tokens.get( position + 1 + unaryParsed.getPosition() ) ) );
                    }
                    // Two tokens are added for the parentheses. Example: "(" at 3 and an inner
                    // expression of 3 tokens put ")" at 7, and 5 tokens are reported.
                    unaryParsed.assign( 2 + unaryParsed.getPosition(), unaryParsed.getOperand() );
                    return unaryParsed;
                }
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, tokens.get( position + 1 + unaryParsed.getPosition() ), ")" );
            }
            // If no expression follows "(", the error points at the token after it.
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.RangeIndexRequired, true, tokens.get( position + 1 ) );
        }
        return null;
    }
}
