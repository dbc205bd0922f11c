/*
 * Parses one comparison level of a formula, choosing among three shapes by the first token. A
 * leading token from the 504–507 group prefixes a single operand parsed by ParserTable.sign. A 713
 * token must be followed by one of four comparison tokens and a boolean expression. Anything else
 * is parsed as a sign operand, optionally followed by a 500–503 operator and a second sign
 * operand. Each shape returns the sub-rule's ParsedOperand, reused, with its position set to the
 * number of tokens consumed from startPosition; null means no operand starts here.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.OperatorExpression;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

/**
 * Rule to parse a comparison expression: an operand optionally followed by a comparison operator and a second
 * operand, a unary operator followed by its operand, or a prefixed comparison operator followed by an operand.
 * 
 *
 */
public class ComparisonRule extends BaseRule
{
    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.formula.parser.rules.BaseRule#parse(int,
     * com.inet.report.formula.functions.ParserContext)
     */
    @Override
    public ParsedOperand parse( int startPosition, ParserContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();
        Token operatorToken = tokens.get( startPosition );
        switch( operatorToken.getType() )
        {
            case 504:
            case 505:
            case 506:
            case 507:
            {
                // The operand starts one token after the operator, and its count is relative to
                // that token, so the last token of the whole construct sits at startPosition plus
                // that count. Example: an operator at 5 and an operand consuming 3 tokens (6 to 8)
                // give a range of 5 to 8.
                ParsedOperand parsedOperand = ParserTable.sign.parse( startPosition + 1, context );
                if( parsedOperand != null )
                {
                    SourceRange range = new SourceRange( tokens.get( startPosition ), tokens.get( startPosition + parsedOperand.getPosition() ) );
                    // The left operand is null because the operator applies only to what follows;
                    // the operator code comes from the inherited opCodeByToken table, indexed by
                    // token type.
                    OperatorExpression operator = new OperatorExpression( opCodeByToken[operatorToken.getType()], null, parsedOperand.getOperand(), range );
                    // One extra token is added for the operator itself, so the example above
                    // reports 4 consumed tokens.
                    parsedOperand.assign( parsedOperand.getPosition() + 1, operator );
                    return parsedOperand;
                }
                // Reached when no operand follows the operator; the error points at the token
                // after it.
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.VariableRequired, true, tokens.get( startPosition + 1 ) );
            }
            case 713:
            {
                // The second token decides the comparison; the four accepted types are the set the
                // error message below names as "<, >, <=, >=".
                Token token = context.getTokens().get( startPosition + 1 );
                switch( token.getType() )
                {
                    case 60:
                    case 62:
                    case 710:
                    case 711:
                        // Here the operand is a full boolean expression starting after both
                        // leading tokens, not only a sign operand as in the other shapes.
                        ParsedOperand parsedOperand = ParserTable.booleanExpression.parse( startPosition + 2, context );
                        if( parsedOperand != null )
                        {
                            OperatorExpression operator = null;
                            // Each accepted token type maps to a fixed operator code; the node
                            // gets only the span of the comparison token, not a range over the
                            // whole construct.
                            switch( token.getType() )
                            {
                                case 60:
                                    operator = new OperatorExpression( 177, null, parsedOperand.getOperand(), token.getSpan() );
                                    break;
                                case 62:
                                    operator = new OperatorExpression( 175, null, parsedOperand.getOperand(), token.getSpan() );
                                    break;
                                case 710:
                                    operator = new OperatorExpression( 176, null, parsedOperand.getOperand(), token.getSpan() );
                                    break;
                                case 711:
                                    operator = new OperatorExpression( 174, null, parsedOperand.getOperand(), token.getSpan() );
                                    break;
                            }
                            // Two tokens are added for the 713 token and the comparison token.
                            parsedOperand.assign( 2 + parsedOperand.getPosition(), operator );
                            return parsedOperand;
                        }
                        throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.VariableRequired, true, context.getTokens().get( startPosition + 2 ) );
                    default:
                        throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, token, "<, >, <=, >=" );
                }
            }
            default:
                // Without a recognised prefix, the left operand is parsed at startPosition itself;
                // if that fails, the method falls through to return null.
                ParsedOperand left = ParserTable.sign.parse( startPosition, context );
                if( left != null )
                {
                    // position now indexes the first token after the left operand, which is
                    // checked for a binary comparison operator.
                    int position = startPosition + left.getPosition();
                    int type = tokens.get( position ).getType();
                    switch( type )
                    {
                        case 500:
                        case 501:
                        case 502:
                        case 503:
                            position++;
                            ParsedOperand right = ParserTable.sign.parse( position, context );
                            if( right != null )
                            {
                                // Example: startPosition 10 and a left operand of 2 tokens put the
                                // operator at 12; the right operand starts at 13, and if it
                                // consumes 3 tokens, position becomes 16, so 6 tokens are reported
                                // and the range covers 10 to 15.
                                position += right.getPosition();
                                // Only one comparison is consumed; any further operator after the
                                // right operand is left for the caller.
                                right.assign( position - startPosition, new OperatorExpression( opCodeByToken[type], left.getOperand(), right.getOperand(), new SourceRange( tokens.get( startPosition ), tokens.get( position - 1 ) ) ) );
                                return right;
                            }
                            // The error points at the token where the right operand was expected.
                            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.VariableRequired, true, context.getTokens().get( position ) );
                    }
                    // Any other following token means there is no comparison, so the left operand
                    // is returned with its own count.
                    return left;
                }
        }
        return null;
    }
}
