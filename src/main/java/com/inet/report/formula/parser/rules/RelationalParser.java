/*
 * Parses token 713 followed by one of '<', '>', '<=' or '>=' and an expression. The result is an
 * OperatorExpression whose first operand is null and whose second is that expression, using
 * operator codes 177, 175, 176 and 174 respectively. Without token 713 at pos it returns null.
 * After it, any other following token, or a missing expression, throws.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.FormulaTreeNode;
import com.inet.report.formula.node.OperatorExpression;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

public class RelationalParser extends BaseRule {

    @Override
    public ParsedOperand parse( int pos, ParserContext ctx ) throws FormulaException {
        int tmpPos = pos;
        List<Token> tokens = ctx.getTokens();
        if( tokens.get( tmpPos ).getType() == 713 ) {
            Token tok = tokens.get( tmpPos + 1 );
            OperatorExpression oe = null;
            switch( tok.getType() ) {
                case 60: //<
                case 62: //>
                case 710: //<=
                case 711: //>=
                    // The expression begins two tokens after pos and is parsed by the assignment
                    // rule.
                    ParsedOperand source = RuleRegistry.assignmentRule.parse( tmpPos + 2, ctx );
                    if( source != null ) {
                        switch( tok.getType() ) {
                            case 60:
                                // This range covers only the operator token; the range of the
                                // whole construct is set just below.
                                oe = new OperatorExpression( 177, null, source.getOperand(), tok.getSpan() );
                                break;
                            case 62:
                                oe = new OperatorExpression( 175, null, source.getOperand(), tok.getSpan() );
                                break;
                            case 710:
                                oe = new OperatorExpression( 176, null, source.getOperand(), tok.getSpan() );
                                break;
                            case 711:
                                oe = new OperatorExpression( 174, null, source.getOperand(), tok.getSpan() );
                                break;
                            // The outer switch admits only these four token types, so this branch
                            // is not taken.
                            default:
                                break;
                        }
                        // Adding two counts token 713 and the operator token.
                        source.assign( 2 + source.getPosition(), oe );
                        // Because the position now includes those two tokens, tmpPos + position -
                        // 1 is the last consumed token. For example, from pos 4 with a three-token
                        // expression the position is 5 and the location ends at token 8.
                        if( source.getOperand() != null && source.getOperand() instanceof FormulaTreeNode ) {
                            ((FormulaTreeNode)source.getOperand())
                                    .setLocation( new SourceRange( tokens.get( pos ), tokens.get( tmpPos + source.getPosition() - 1 ) ) );
                        }
                        return source;
                    }
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( tmpPos + 2 ) );
                default:
                    // The error lists all four accepted operators as the expected tokens.
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, tok, "<", ">", "<=", ">=" );
            }
        }
        return null;
    }

}
