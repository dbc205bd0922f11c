/*
 * Parses a counting loop from the token list into a LoopStatement. Tokens are read in grammar
 * order, and each sub-expression is handed to a RuleRegistry rule whose ParsedOperand reports how
 * many tokens it consumed; the local index then moves forward by that count. The loop variable is
 * resolved through the ParserContext before any expression is parsed. A missing required token or
 * expression raises a FormulaException at the offending token. A non-matching first token returns
 * null so that another rule can be tried.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException2;
import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.FormulaConstant;
import com.inet.report.formula.node.FormulaVariableHolder;
import com.inet.report.formula.node.LoopStatement;
import com.inet.report.formula.node.LoopStatement.LoopType;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

/**
 * Grammar:<br>
 * ForLoop ::= 'for' Variable '=' Expression 'to' Expression ['step' Expression] 'do' Expression<br>
 */
public class ForLoopParser extends BaseRule {
    @Override
    public ParsedOperand parse( int index, ParserContext context ) throws FormulaException {
        // The start index is kept so the consumed count and the source range can be computed at
        // the end; for example, a start of 10 and a final index of 25 give a count of 15.
        int position = index;
        List<Token> tokens = context.getTokens();
        Token token = tokens.get( index++ );
        // Any other first token means this rule does not apply, and null lets the caller try its
        // other alternatives.
        if( token.getType() != 420 ) {
            return null;
        }
        token = tokens.get( index++ );
        if( token.getType() != 301 ) {
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.IdentifierRequired, true, token, new Object[0] );
        }

        FormulaVariableHolder varNode = null;
        try {
            // A ReportException2 from the lookup is rethrown as a FormulaException positioned at
            // the variable token, keeping its message and error code.
            varNode = context.lookupVariable( token, false );
        } catch( ReportException2 e ) {
            throw com.inet.report.formula.functions.FormulaException.createAt( e.getMessage(), false, token, e.getErrorCode() );
        }
        token = tokens.get( index++ );
        if( token.getType() != 708 ) {
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, token, new Object[]{ context.getListener().getTokenName( 708 ) } );
        }

        // The start value is parsed with the additive rule, while the bound, step and body use the
        // assignment rule, so the accepted syntax differs between these positions.
        ParsedOperand operand = RuleRegistry.additiveRule.parse( index, context );
        if( operand == null ) {
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( index ), new Object[0] );
        }
        index += operand.getPosition();
        FormulaNode initNode = operand.getOperand();

        token = tokens.get( index++ );
        if( token.getType() != 500 ) {
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.KeywordRequired, true, token, new Object[]{ "to" } );
        }
        operand = RuleRegistry.assignmentRule.parse( index, context );
        if( operand == null ) {
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, token, new Object[0] );
        }
        index += operand.getPosition();
        FormulaNode testNode = operand.getOperand();

        // The optional step is only peeked at here. The index moves past its keyword only when
        // type 421 matches; otherwise the same token is checked as the 'do' keyword.
        token = tokens.get( index );
        ParsedOperand incrementOperand = null;
        if( token.getType() == 421 ) {
            index++;
            incrementOperand = RuleRegistry.assignmentRule.parse( index, context );
            if( incrementOperand == null ) {
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, token, new Object[0] );
            }
            index += incrementOperand.getPosition();
        }

        token = tokens.get( index++ );
        if( token.getType() != 422 ) {
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.KeywordRequired, true, token, new Object[]{ "do" } );
        }

        operand = RuleRegistry.assignmentRule.parse( index, context );
        if( operand == null ) {
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, token, new Object[0] );
        }
        index += operand.getPosition();
        FormulaNode bodyNode = operand.getOperand();

        token = tokens.get( position );
        LoopStatement result = new LoopStatement( LoopType.FOR, token.getSpan() );
        // The profile validates the bare node before init, test, body and increment are attached.
        context.getProfile().validateLoop( result );
        result.setLoopVariable( varNode );
        result.setInit( initNode );
        result.setTest( testNode );
        result.setBody( bodyNode );
        result.setLoopVariable( varNode );
        // The range ends at index - 1, which is the last token consumed by the body.
        result.setLocation( new SourceRange( tokens.get( position ), tokens.get( index - 1 ) ) );
        if( incrementOperand != null ) {
            result.setIncrement( incrementOperand.getOperand() );
        } else {
            // Without a step, the increment defaults to the integer constant 1, using the span of
            // the loop's first token.
            result.setIncrement( new FormulaConstant( Integer.valueOf( 1 ), 6, token.getSpan() ) );
        }

        // The body's ParsedOperand object is reused as the return value, with its count reset to
        // cover every token from the loop start.
        operand.assign( index - position, result );
        return operand;
    }

}
