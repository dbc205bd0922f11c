/*
 * Parses a statement made of a 720 keyword, an optional 721 modifier, a variable and a boolean
 * expression in parentheses, and turns it into an AssignmentExpression of that expression to the
 * variable. Tokens are checked strictly in this order, and each missing piece raises a
 * FormulaException at the offending token. The modifier only sets the global flag passed to the
 * node.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.AssignmentExpression;
import com.inet.report.formula.node.FormulaVariableHolder;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

/**
 * Rule to parse a keyword followed by an optional modifier, a variable and an expression in braces. Syntax is: <br>
 * <code>keyword [modifier] identifier '(' expression ')'</code><br>
 * 
 *
 */
public class FunctionCallRule extends BaseRule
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
        Token functionToken;
        List<Token> tokens = context.getTokens();
        functionToken = tokens.get( position );

        if( functionToken.getType() == 720 )
        {
            int startPosition = position;
            Token token;
            position++;
            boolean global = false;
            token = tokens.get( position );
            // The modifier is optional; when present, the variable is one token further on.
            if( token.getType() == 721 )
            {
                position++;
                token = tokens.get( position );
                global = true;
            }
            FormulaVariableHolder value;
            if( token.getType() == 301 ) // variable
            {
                // The variable holder is resolved through the context before the expression is
                // parsed.
                value = context.lookupVariable( token, false );
            }
            else
            {
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.IdentifierRequired, false, token );
            }

            //(
            position++;
            token = tokens.get( position );
            if( token.getType() != 40 )
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, token, "(" );
            //operand
            position++;
            ParsedOperand operand = ParserTable.booleanExpression.parse( position, context );
            // When no expression follows, the error points at the opening parenthesis, since token
            // still holds it.
            if( operand == null )
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.VariableRequired, true, token );
            // The expression's count is relative to the token after "(", so position now indexes
            // the token that must be ")".
            position += operand.getPosition();

            //)
            token = tokens.get( position );
            if( token.getType() != 41 )
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, token, ")" );
            position++;
            // The range covers the keyword through the closing parenthesis. Example: a keyword at
            // 0, modifier at 1, variable at 2, "(" at 3, an expression of 2 tokens at 4 and 5, and
            // ")" at 6 leave position at 7, so 7 tokens are reported.
            FormulaNode valueNode = new AssignmentExpression( value, operand.getOperand(), global, new SourceRange( tokens.get( startPosition ), tokens.get( position - 1 ) ) );
            // The expression's ParsedOperand is reused as the result, with its node and count
            // replaced.
            operand.assign( position - startPosition, valueNode );
            return operand;
        }
        return null;
    }
}
