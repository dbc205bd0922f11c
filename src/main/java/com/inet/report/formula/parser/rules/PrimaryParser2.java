/*
 * Parses a primary operand. Token types for boolean literals, number literals and one other
 * literal kind are handled directly, and anything else is offered to a fixed sequence of
 * alternative rules. Each alternative returns null when it does not apply, so the first non-null
 * result wins and the order of the calls decides which rule gets an ambiguous token.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaNode;
import com.inet.report.ReportException2;
import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.node.FormulaConstant;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;
import com.inet.report.formula.functions.FunctionResolver.FunctionRef;

import java.util.List;

public class PrimaryParser2 extends BaseRule {

    /**
     * A shared function reference, passed to the function factory for literals of token type 264.
     */
    private static final FunctionRef functionId = new FunctionRef( 1105 );

    @Override
    public ParsedOperand parse( int index, ParserContext context ) throws FormulaException {
        List<Token> tokens = context.getTokens();
        Token token = tokens.get( index );
        switch( token.getType() ) {
            case 260:
                // Boolean.valueOf yields true only for the content "true" in any letter case; any
                // other content gives false.
                return new ParsedOperand( 1, new FormulaConstant( Boolean.valueOf( token.getContent() ), 8, token.getSpan() ) );
            case 264:
                try {
                    // The literal content is wrapped as a constant of type 11 and handed to the
                    // function factory; a ReportException2 is rethrown as a FormulaException at
                    // the token.
                    FormulaNode node =
                            context.getFunctionFactory().invoke( functionId, new FormulaNode[]{ new FormulaConstant( token.getContent(), 11, token.getSpan() ) }, token );
                    context.getProfile().validate( node );
                    return new ParsedOperand( 1, node );
                } catch( ReportException2 e ) {
                    throw com.inet.report.formula.functions.FormulaException.wrap( e, token );
                }
            case 261:
                return parseNumber( token );
            case 1000:
                // Type 1000, which StatementParser treats as the end of the formula, yields no
                // operand instead of an error.
                return null;
        }
        ParsedOperand operand;
        if( ( operand = RuleRegistry.groupRule.parse( index, context ) ) != null ) {
            return operand;
        }
        if( ( operand = RuleRegistry.wrapRule.parse( index, context ) ) != null ) {
            return operand;
        }
        if( ( operand = RuleRegistry.printRule.parse( index, context ) ) != null ) {
            return operand;
        }
        if( ( operand = RuleRegistry.operandRule.parse( index, context ) ) != null ) {
            return operand;
        }
        if( ( operand = RuleRegistry.blockRule.parse( index, context ) ) != null ) {
            return operand;
        }

        // Reached only when no alternative accepts the token.
        throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, token, new Object[0] );
    }
}
