/*
 * Parses a whole formula or function body. When the formula context carries a function name, it
 * first requires the function keyword and reads the declaration through the inline declaration
 * rule; then it reads one expression. A declaration and a non-null body are wrapped together in a
 * CompoundNode. A function must then close with end followed by function. Whenever an expression
 * was read, the token after it must be the end-of-formula token, or an unfinished-formula error is
 * thrown over the remaining tokens.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.ValueComparator;
import com.inet.report.formula.node.CompoundNode;
import com.inet.report.formula.node.ParameterList;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

/**
 *  Read a block (for functions and formulas)<br>
 *  FORMAT:<i>[function_header] expression [function_end]</i><br>
 */
public class FunctionBlockRule extends BaseRule
{

    /**
     * Check for a function block
     * 
     * @param pos Start position
     * @param context reader context
     * @return a Formula object or null if not matching
     * @throws FormulaException syntax error
     * @see BaseRule#parse(int, ParserContext)
     */
    @Override
    public ParsedOperand parse( int pos, ParserContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();
        ParameterList paramList = null;
        // A function name in the formula context switches on function mode; plain formulas skip
        // the declaration and the closing keywords.
        boolean hasParams = context.getFormulaContext().getFunctionName() != null;

        if( hasParams )
        {
            if( tokens.get( pos ).getType() != 350 ) // function
            {
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, tokens.get( pos ), "function" );
            }
            //read function declaration
            ParsedOperand p2 = ParserTable.inlineDeclaration.parse( pos, context );
            paramList = (ParameterList)p2.getOperand();
            // pos itself moves past the declaration, so every later offset is relative to the
            // start of the body.
            pos += p2.getPosition();
        }

        ParsedOperand operand = ParserTable.expression.parse( pos, context );
        if( operand != null )
        {
            if( paramList != null && operand.getOperand() != null )
            {
                // combine the declaration and the body
                CompoundNode childList = new CompoundNode();
                childList.addChild( paramList );
                childList.addChild( operand.getOperand() );
                // The new operand keeps only the body's token count; the declaration is already
                // accounted for in pos.
                operand = new ParsedOperand( operand.getPosition(), childList );
            }

            //Processing of end / declarations
            if( hasParams )
            {
                // pos++ plus the body length reads the token after the body and bumps pos, so the
                // next read lands one token further. For example, a 5-token body at pos 10 checks
                // token 15 for end, then token 16 for function, then token 17 for end of formula.
                Token t = tokens.get( pos++ + operand.getPosition() );
                if( t.getType() != 404 ) // end
                {
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, t, "end" );
                }
                t = tokens.get( pos++ + operand.getPosition() );
                if( t.getType() != 350 )
                {
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, t, "function" );
                }
            }

            // the formula must end here
            Token t = tokens.get( pos + operand.getPosition() );
            // Type 1000 is the end-of-formula token; anything left over is reported from this
            // token through the last token.
            if( t.getType() != 1000 )
            {
                throw ValueComparator.wrapError( com.inet.report.formula.functions.FormulaException.create( ErrorCode.UnfinishedFormula, true, t ), new SourceRange( t, tokens.get( tokens.size() - 1 ) ) );
            }
        }
        // Null when no expression could be read, in which case no end checks run.
        return operand;
    }

}
