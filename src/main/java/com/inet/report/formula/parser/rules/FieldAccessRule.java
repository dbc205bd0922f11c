/*
 * Parses a field reference token into a FieldFormula, has the context profile validate it, and
 * then folds any identifier accesses that follow into nested OperatorExpression nodes. Each access
 * wraps the expression built so far, so the result is left-nested, and the consumed count and
 * source range grow with every access.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.FieldFormula;
import com.inet.report.formula.node.OperatorExpression;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

/**
 * Rule to parse a field reference followed by any number of identifier accesses.
 * 
 */
public class FieldAccessRule extends BaseRule
{

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.formula.parser.rules.BaseRule#parse(int, com.inet.report.formula.functions.ParserContext)
     */
    @Override
    public ParsedOperand parse( int position, ParserContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();
        Token token = tokens.get( position );

        if( token.getType() == 300 ) // field
        {
            // field
            FieldFormula f = new FieldFormula( token.getContent(), token.getSpan() );
            context.getProfile().validateFieldRef( f );
            ParsedOperand leftOperand = new ParsedOperand( 1, f );
            ParsedOperand identifier = null;
            int startPosition = position;
            position++;
            // The loop ends at the first position where the identifier rule returns null, so with
            // no accesses the plain field is returned with a count of 1.
            while( (identifier = ParserTable.identifier.parse( position, context )) != null )
            {
                position += identifier.getPosition();
                // The identifier is the first operand and the previous expression the second.
                // Example: a field at 4 and an access consuming 2 tokens move position to 7,
                // giving 3 tokens and a range of 4 to 6.
                leftOperand.assign( position - startPosition, new OperatorExpression( 134, identifier.getOperand(), leftOperand.getOperand(), new SourceRange( tokens.get( startPosition ), tokens.get( position - 1 ) ) ) );
            }
            return leftOperand;
        }

        return null;
    }

}
