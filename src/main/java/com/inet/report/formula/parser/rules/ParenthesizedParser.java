/*
 * Parses a parenthesised group: an empty pair, a single expression, or several expressions
 * separated by ';' or ':', followed by optional index expressions. Several expressions are
 * collected into a CompoundNode in source order, while a single one is returned as its own node.
 * The returned count covers the parentheses and any index expressions, and tree nodes get a source
 * range over the same tokens.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaNode;
import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.CompoundNode;
import com.inet.report.formula.node.FormulaTreeNode;
import com.inet.report.formula.node.FormulaConstant;
import com.inet.report.formula.node.OperatorExpression;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

public class ParenthesizedParser extends BaseRule {
    @Override
    public ParsedOperand parse( int index, ParserContext context ) throws FormulaException {
        int position = index;
        List<Token> tokens = context.getTokens();
        Token token = tokens.get( index );
        if( token.getType() != '(' ) {
            return null;
        }
        index++;
        // "()" without content
        token = tokens.get( index );
        if( token.getType() == ')' ) {
            // An empty pair consumes exactly two tokens and yields the constant 2500, using the
            // span of the ')' token.
            return new ParsedOperand( 2, new FormulaConstant( 2500, token.getSpan() ) );
        }
        ParsedOperand operand = RuleRegistry.assignmentRule.parse( index, context );
        if( operand != null ) {
            FormulaNode result = null;
            index += operand.getPosition();
            // "(" Expr ")"
            // "(" Expr ";" Expr {";"} ")"
            ParsedOperand operand2 = operand;
            // For (a;b) starting at 0, with one token each, a ends at 2 and the ';' moves the
            // index to 3. Then b is added and the index reaches 4, and the ')' makes it 5.
            while( tokens.get( index ).getType() == ';' || tokens.get( index ).getType() == ':' ) {
                index++;
                // Too many ";"
                if( tokens.get( index ).getType() == ')' || tokens.get( index ).getType() == ';' || tokens.get( index ).getType() == ':' ) {
                    continue;
                }
                operand2 = RuleRegistry.assignmentRule.parse( index, context );
                if( operand2 == null ) {
                    break;
                }
                // The CompoundNode is created only once a second expression parses, and the first
                // expression is added at that point so it stays first.
                if( result == null ) {
                    result = new CompoundNode();
                    ( (CompoundNode)result ).addChild( operand.getOperand() );
                }
                ( (CompoundNode)result ).addChild( operand2.getOperand() );
                index += operand2.getPosition();
            }
            if( result == null ) {
                result = operand.getOperand();
            }
            if( tokens.get( index ).getType() == ')' ) {
                index++;
            } else {
                // operand2 starts as the first operand and is null only after a failed parse
                // behind a separator. So the message names ")" only in that case, and ";" when a
                // parsed expression is followed by an unexpected token.
                if( operand2 == null ) {
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, tokens.get( index ), new Object[]{ ")" } );
                } else {
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, tokens.get( index ), new Object[]{ ";" } );
                }
            }
            // build index expression
            ParsedOperand right = RuleRegistry.indexRule.parse( index, context );
            while( right != null ) {
                token = tokens.get( index );
                // Each index uses the span of the token at its start and applies to the result so
                // far, so later indexes are outermost.
                result = new OperatorExpression( 134, right.getOperand(), result, token.getSpan() );
                index += right.getPosition();
                right = RuleRegistry.indexRule.parse( index, context );
            }
            operand.assign( index - position, result );
            // Only tree nodes get the full range, which replaces the span an index expression was
            // given above.
            if( result != null && result instanceof FormulaTreeNode ) {
                ( (FormulaTreeNode)result ).setLocation( new SourceRange( tokens.get( position ), tokens.get( index - 1 ) ) );
            }
            return operand;
        }
        // Reached when the first expression inside the parentheses does not parse.
        throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( index ), new Object[0] );
    }
}
