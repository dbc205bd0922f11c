/*
 * Parses one of two forms: a single prefix operator (token types 504 to 507) applied to an
 * additive expression, or an additive expression optionally followed by one binary operator (token
 * types 500 to 503) and a second additive expression. Operator codes come from opCodeByToken
 * indexed by token type. At most one binary operator is consumed; a further operator token after
 * the right operand is left to the caller.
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
 * Start of expression section
 */
public class OperatorParser extends BaseRule {

    @Override
    public ParsedOperand parse( int pos, ParserContext ctx ) throws FormulaException {
        List<Token> tokens = ctx.getTokens();
        Token tok = tokens.get( pos );
        int tmpPos = pos;
        switch( tok.getType() ) {
            // prefix operators
            case 504:
            case 505:
            case 506:
            case 507:
                // The prefix operand is a full additive expression starting at the next token, and
                // no binary operator is looked for after it.
                ParsedOperand tmpExp = RuleRegistry.additiveRule.parse( tmpPos + 1, ctx );
                if( tmpExp != null ) {
                    OperatorExpression oe = new OperatorExpression( opCodeByToken[tok.getType()], null, tmpExp.getOperand(),
                            new SourceRange( tokens.get( pos ), tokens.get( pos + tmpExp.getPosition() ) ) );
                    // Adding one counts the operator token. For example, an operator at pos 3 with
                    // an operand spanning 4 tokens yields a position of 5.
                    tmpExp.assign( tmpExp.getPosition() + 1, oe );
                    return tmpExp;
                }
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( tmpPos + 1 ) );
        }
        ParsedOperand firstOperand = RuleRegistry.additiveRule.parse( pos, ctx );
        if( firstOperand != null ) {
            tmpPos = pos + firstOperand.getPosition();
            tok = tokens.get( tmpPos );
            switch( tok.getType() ) {
                // binary operators
                case 500:
                case 501:
                case 502:
                case 503:
                    tmpPos++;
                    // The right operand is parsed by the same additive rule, so it cannot itself
                    // contain one of these binary operators.
                    ParsedOperand lastOperand = RuleRegistry.additiveRule.parse( tmpPos, ctx );
                    if( lastOperand != null ) {
                        OperatorExpression oe = new OperatorExpression( opCodeByToken[tok.getType()], firstOperand.getOperand(),
                                lastOperand.getOperand(), new SourceRange( tokens.get( pos ), tokens.get( lastOperand.getPosition() + tmpPos ) ) );
                        // The right operand's ParsedOperand is reused for the result. Its position
                        // is recomputed from pos so it spans the first operand, the operator and
                        // the second operand.
                        lastOperand.assign( lastOperand.getPosition() + tmpPos - pos, oe );
                        return lastOperand;
                    }
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( tmpPos ) );
            }
            return firstOperand;
        }
        // Null is returned only when the additive rule finds nothing at pos.
        return null;
    }
}
