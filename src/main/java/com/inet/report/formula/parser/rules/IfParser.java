/*
 * Parses a conditional expression into a ConditionalExpression of type IF. The condition and the
 * then value are both parsed with the assignment rule and must be separated by the keyword token
 * that is reported as 'then' when missing. An else branch is optional. The condition's
 * ParsedOperand is reused as the return value, with its count widened to the whole construct. A
 * first token of another type returns null so that other rules can be tried.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.CompoundNode;
import com.inet.report.formula.node.ConditionalExpression;
import com.inet.report.formula.node.ConditionalExpression.ConditionalType;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

/**
 * Grammar:<br>
 * IfElse ::= 'if' Expression 'then' Expression [[';'] 'else' Expression]
 */
public class IfParser extends BaseRule {
    @Override
    public ParsedOperand parse( int index, ParserContext context ) throws FormulaException {
        // Kept so the consumed count and the source range can start at the first token.
        int position = index;
        List<Token> tokens = context.getTokens();
        Token token = tokens.get( index );
        if( token.getType() != 400 ) {
            return null;
        }
        index++;
        // Compile first expression
        ParsedOperand operand = RuleRegistry.assignmentRule.parse( index, context );
        if( operand == null ) {
            // The error is positioned at the token where the condition should start.
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( index ), new Object[0] );
        }
        index += operand.getPosition();
        FormulaNode condNode = operand.getOperand();
        // The condition's ParsedOperand is held separately because operand is reassigned for the
        // then value.
        ParsedOperand condOperand = operand;

        token = tokens.get( index );
        if( token.getType() != 401 ) {
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.KeywordRequired, true, token, new Object[]{ "then" } );
        }
        index++;

        // Compile second expression
        operand = RuleRegistry.assignmentRule.parse( index, context );
        if( operand == null ) {
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( index ), new Object[0] );
        }
        index += operand.getPosition();
        FormulaNode trueNode = operand.getOperand();

        // Compile third expression
        FormulaNode falseNode = null;
        token = tokens.get( index );
        // a ';' before 'else' is skipped unless the then value is a compound
        if( token.getType() == ';' && tokens.get( index + 1 ).getType() == 402 ) {
            if( !( trueNode instanceof CompoundNode ) ) {
                index++;
                token = tokens.get( index );
            }
        }
        if( token.getType() == 402 ) {
            index++;

            // a nested 'if' after 'else' is parsed by the if rule
            ParsedOperand operand2 = null;
            // The bounds and null checks guard the look-ahead; in every other case the assignment
            // rule parses the else value.
            if( index < tokens.size() && tokens.get( index ) != null && tokens.get( index ).getType() == 400 ) {
                operand2 = RuleRegistry.ifRule.parse( index, context );
            } else {
                operand2 = RuleRegistry.assignmentRule.parse( index, context );
            }

            if( operand2 == null ) {
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( index ), new Object[0] );

            }
            index += operand2.getPosition();
            falseNode = operand2.getOperand();

            FormulaNode result =
                new ConditionalExpression( ConditionalType.IF );
            ( (ConditionalExpression)result ).setCondition( condNode );
            ( (ConditionalExpression)result ).setThenValue( trueNode );
            ( (ConditionalExpression)result ).setElseValue( falseNode );
            ( (ConditionalExpression)result ).setLocation( new SourceRange( tokens.get( position ), tokens.get( index - 1 ) ) );

            // For "if c then a else b" starting at 5, with one token per part, index ends at 11
            // and the count is 6.
            condOperand.assign( index - position, result );
            return condOperand;
        }

        // Without an else branch no else value is set, and the range ends at the last token of the
        // then value.
        FormulaNode result = new ConditionalExpression( ConditionalType.IF );
        ( (ConditionalExpression)result ).setCondition( condNode );
        ( (ConditionalExpression)result ).setThenValue( trueNode );
        ( (ConditionalExpression)result ).setLocation( new SourceRange( tokens.get( position ), tokens.get( index - 1 ) ) );

        condOperand.assign( index - position, result );
        return condOperand;
    }

}
