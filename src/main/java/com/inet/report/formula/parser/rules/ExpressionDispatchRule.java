/*
 * Chooses the parse rule for a statement from the type of its first token alone, handing the same
 * position and context to the matching rule in ParserTable and returning its result. The exit
 * statement is the one case built here: it reads the following keyword and produces an
 * ExitLoopFunction that consumes two tokens. A null result means the token cannot start any of
 * these statements, so the caller may try another path.
 */
package com.inet.report.formula.parser.rules;

import com.inet.lib.i18n.Msg;
import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.node.ExitLoopFunction;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

/**
 * Rule for top-level expression dispatch from statement contexts. Delegates to the specialized rules for
 * assignments, function calls, declarations and control flow that can begin a statement.
 */
public class ExpressionDispatchRule extends BaseRule
{
    /**
     * Dispatches to the appropriate rule based on the leading token.
     */
    @Override
    public ParsedOperand parse( int position, ParserContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();
        Token token = tokens.get( position );
        switch( token.getType() )
        {
            // Both token types go to the assignment rule, which parses the statement from this
            // same position.
            case 715:
            case 301: // variable
                return ParserTable.assignment.parse( position, context );
            case 420: // for
                return ParserTable.forLoop.parse( position, context );
            case 720:
                return ParserTable.functionCall.parse( position, context );

            case 601:
            case 600:
            case 602:
            case 603:
                return ParserTable.declaration.parse( position, context );

            case 400: // if
                return ParserTable.conditional.parse( position, context );
            case 410:
                return ParserTable.selectCase.parse( position, context );

            case 430:
            case 422: // do
                return ParserTable.loop.parse( position, context );

            case 423: // exit
                // the following keyword tells what to leave
                token = tokens.get( position + 1 );
                switch( token.getType() )
                {
                    case 422:
                        // Both loop keywords produce the same node with the flag false; the node
                        // keeps the span of the exit token, and two tokens are reported as
                        // consumed.
                        return new ParsedOperand( 2, new ExitLoopFunction( tokens.get( position ).getSpan(), false ) );
                    case 420:
                        return new ParsedOperand( 2, new ExitLoopFunction( tokens.get( position ).getSpan(), false ) );
                    case 350: // function
                        // Leaving a function is allowed only while the formula context has a
                        // function name; in that case the flag is true.
                        if( context.getFormulaContext().getFunctionName() != null )
                            return new ParsedOperand( 2, new ExitLoopFunction( tokens.get( position ).getSpan(), true ) );
                        token = tokens.get( position + 1 );
                        // Outside a function, the keyword is reported as a forbidden feature, with
                        // message text taken from the "FormulaDefault" entry.
                        throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.FeatureForbidden, token.getSpan(), token.getContent(), Msg.getMsg( "FormulaDefault" ) );
                    default:
                        break;
                }
                // The expected-keyword list adds "function" only when a function name is set,
                // matching what the switch above accepts.
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.KeywordRequired, true, tokens.get( position + 1 ), "for / do" + (context.getFormulaContext().getFunctionName() != null ? " / function" : "") );

            case 730:
                return ParserTable.newExpression.parse( position, context );
        }
        // All other token types yield null, so the caller can try a different rule.
        return null;
    }
}
