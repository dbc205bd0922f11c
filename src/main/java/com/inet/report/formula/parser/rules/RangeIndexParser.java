/*
 * Parses '[' expression ']' and returns the inner expression's node unchanged, so the brackets add
 * no node of their own. Without a leading '[' it returns null. After one, a missing expression or
 * closing bracket throws.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

public class RangeIndexParser extends BaseRule {

    @Override
    public ParsedOperand parse( int pos, ParserContext ctx ) throws FormulaException {
        List<Token> tokens = ctx.getTokens();
        if( tokens.get( pos ).getType() == 91 ) { // [
            int tmpPos = pos + 1;
            // The index is parsed by the assignment rule, so it may itself be an assignment.
            ParsedOperand rowExp = RuleRegistry.assignmentRule.parse( tmpPos, ctx );
            if( rowExp == null ) {
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.RangeIndexRequired, true, tokens.get( tmpPos ) );
            }
            tmpPos += rowExp.getPosition();
            Token tok = tokens.get( tmpPos );
            if( tok.getType() != 93 ) { // ]
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, tokens.get( tmpPos ), ctx.getListener().getTokenName( 93 ) );
            }
            // The + 1 counts the closing bracket. For '[' x ']' at pos 5 the expression ends at 7,
            // giving a position of 7 - 5 + 1 = 3.
            rowExp.assign( tmpPos - pos + 1, rowExp.getOperand() );
            return rowExp;
        }
        return null;
    }

}
