/*
 * Selects a sub-rule from RuleRegistry by the type of the first token. '(' and token types 400,
 * 410, 420, 422, 430, 720 and 730 each go to a dedicated rule, and everything else goes to
 * operandRule. If the sub-rule succeeds, member accesses from indexRule are folded into nested dot
 * operators unless a '[' directly follows. If it fails, ExpressionRequired is thrown, so this rule
 * never returns null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.OperatorExpression;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;
import com.inet.report.error.ErrorCode;

/**
 * Dispatches a primary expression by its first token and appends following member accesses.
 */
public class PrimaryParser extends BaseRule {

    @Override
    public ParsedOperand parse( int pos, ParserContext ctx ) throws FormulaException {
        Token tok = ctx.getTokens().get( pos );
        ParsedOperand tmpExp = null;
        switch( tok.getType() ) {
            case 40: //(
                tmpExp = RuleRegistry.termRule.parse( pos, ctx );
                break;
            case 400:
                tmpExp = RuleRegistry.ifRule.parse( pos, ctx );
                break;
            case 410:
                tmpExp = RuleRegistry.selectRule.parse( pos, ctx );
                break;
            case 420:
                tmpExp = RuleRegistry.forLoopRule.parse( pos, ctx );
                break;
            case 422:
            case 430:
                tmpExp = RuleRegistry.doWhileRule.parse( pos, ctx );
                break;
            case 720:
                tmpExp = RuleRegistry.identifierIndexRule.parse( pos, ctx );
                break;
            case 730:
                tmpExp = RuleRegistry.dimRule.parse( pos, ctx );
                break;
            default:
                tmpExp = RuleRegistry.operandRule.parse( pos, ctx );
                break;
        }
        if( tmpExp != null ) {
            int tmpPos = pos + tmpExp.getPosition();

            // When a '[' follows, the result is returned as the sub-rule produced it, without
            // member accesses, and the bracket is left for the caller.
            if( ctx.getTokens().get( tmpPos ).getType() != 91 ) {
                //Only loop if the next is not an indexer
                ParsedOperand tmp = null;
                FormulaNode node = tmpExp.getOperand();
                while( (tmp = RuleRegistry.indexRule.parse( tmpPos, ctx )) != null ) {
                    tmpPos = tmpPos + tmp.getPosition();
                    SourceRange range = new SourceRange( ctx.getTokens().get( pos ), ctx.getTokens().get( tmpPos - 1 ) );
                    // Each access becomes the first operand over the node built so far. With
                    // accesses m1 then m2, the node is dot(m2, dot(m1, base)), and the range runs
                    // from the first token to the last one consumed.
                    node = new OperatorExpression( 134, tmp.getOperand(), node, range );
                }
                // Position and operand are written once after the loop, covering every consumed
                // access; with no accesses they are rewritten with their own values.
                tmpExp.assign( tmpPos - pos, node );
            }
            return tmpExp;
        }
        throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tok );
    }

}
