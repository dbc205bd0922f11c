/*
 * Parses token 720, an optional token 721, an identifier and a bracketed expression into an
 * AssignmentExpression. That expression binds the looked-up variable to the bracketed expression,
 * together with a forward flag set by token 721. Without token 720 it returns null. After it,
 * every missing piece throws, naming the identifier, the '[' or the ']' that was expected.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.AssignmentExpression;
import com.inet.report.formula.node.FormulaVariableHolder;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

public class IdentifierIndexParser extends BaseRule {

    @Override
    public ParsedOperand parse( int pos, ParserContext ctx ) throws FormulaException {
        List<Token> tokens = ctx.getTokens();
        FormulaVariableHolder fvh;
        if( tokens.get( pos ).getType() == 720 ) {
            int tmpPos = pos + 1;
            ParsedOperand rowExp = null;
            boolean forward = false;
            Token tok = tokens.get( tmpPos );
            if( tok.getType() == 721 ) {
                forward = true;
                tmpPos++;
                tok = tokens.get( tmpPos );
            }
            if( tok.getType() == 301 ) {
                // The variable is resolved through the context while parsing, with false passed as
                // the second lookup argument.
                fvh = ctx.lookupVariable( tok, false );
                tmpPos++;
                tok = tokens.get( tmpPos );
                if( tok.getType() == 91 ) { // [
                    tmpPos++;
                    // The bracket contents are parsed by the assignment rule, so they may
                    // themselves be an assignment.
                    rowExp = RuleRegistry.assignmentRule.parse( tmpPos, ctx );
                    if( rowExp == null ) {
                        throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tok );
                    }
                    tmpPos += rowExp.getPosition();
                    tok = tokens.get( tmpPos );
                    if( tok.getType() == 93 ) { // ]
                        tmpPos++;
                        // The position is counted from pos, so it covers token 720 through the
                        // closing bracket. For example, 720, x, '[', a one-token expression and
                        // ']' at pos 0 give tmpPos 5 after the ']' and a position of 5.
                        rowExp.assign( tmpPos - pos,
                                new AssignmentExpression( fvh, rowExp.getOperand(), forward, new SourceRange( tokens.get( pos ), tokens
                                        .get( tmpPos - 1 ) ) ) );
                        return rowExp;
                    }
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, tok, ctx.getListener().getTokenName( 93 ) );
                }
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, tok, ctx.getListener().getTokenName( 91 ) );
            }
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.IdentifierRequired, true, tok );
        }
        return null;
    }

}
