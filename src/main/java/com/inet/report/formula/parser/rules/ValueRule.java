/*
 * Reads one value at a position. Boolean and number tokens become values directly, while text
 * tokens are passed as a constant to a fixed factory function. The end-of-formula token yields
 * null. Any other token is offered in turn to the concatenation, type cast, member access and
 * parenthesis rules, and the first non-null result is returned. If none matches, a value-required
 * error is thrown at the token.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException2;
import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.node.FormulaConstant;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;
import com.inet.report.formula.functions.FunctionResolver.FunctionRef;

/**
 * Reads a value: a boolean, number or text token, or one of the composed value rules.
 *
 * @see Token
 */
public class ValueRule extends BaseRule
{
    /**
     * Created once per class and shared by every parse; it is the function each text literal is
     * handed to.
     */
    private static final FunctionRef stringConversionFunction = new FunctionRef( 1105 );

    /**
     * Reads a value
     * 
     * @param pos pos if token
     * @param context reader context
     * @return a value
     * @throws FormulaException if value not creatable
     */
    @Override
    public ParsedOperand parse( int pos, ParserContext context ) throws FormulaException
    {
        Token t = context.getTokens().get( pos );
        switch( t.getType() )
        {
            case 260: // boolean
                // Boolean.valueOf gives true only for the content true, ignoring case; any other
                // content gives false.
                return new ParsedOperand( 1, new FormulaConstant( Boolean.valueOf( t.getContent() ), 8, t.getSpan() ) );
            case 261: // number
                return parseNumber( t );
            case 264: // text
                try
                {
                    // The text becomes a constant argument to the factory function, and the
                    // returned node stands in for it while still consuming one token.
                    FormulaNode discrete = context.getFunctionFactory().invoke( stringConversionFunction, new FormulaNode[] { new FormulaConstant( t.getContent(), 11,
                                                                                                                                                    t.getSpan() ) }, t );
                    context.getProfile().validate( discrete );
                    return new ParsedOperand( 1, discrete );
                }
                catch( ReportException2 e )
                {
                    // Factory errors are rethrown at the text token with their message and error
                    // code.
                    throw com.inet.report.formula.functions.FormulaException.createAt( e.getMessage(), false, t, e.getErrorCode() );
                }
            case 1000: // end of formula
                // Null lets callers treat the end of the formula as no value rather than an error.
                return null;
            default:
                // Order matters here: the first rule returning non-null is taken, so an earlier
                // rule wins for any token sequence that several rules accept.
                ParsedOperand concatenation = ParserTable.concatenation.parse( pos, context );
                if( concatenation != null )
                {
                    return concatenation;
                }

                ParsedOperand castObject = ParserTable.typeCast.parse( pos, context );
                if( castObject != null )
                {
                    return castObject;
                }

                ParsedOperand utility = ParserTable.memberAccess.parse( pos, context );
                if( utility != null )
                {
                    return utility;
                }

                ParsedOperand parenthesized = ParserTable.parenthesis.parse( pos, context );
                if( parenthesized != null )
                {
                    return parenthesized;
                }
                // Falls through to the error below when no composed rule matches.
                break;

        }
        throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ValueRequired, true, t );
    }
}
