/*
 * Parses a name that is either a variable reference or a function call, optionally followed by
 * index expressions. If parentheses follow the name, the arguments are parsed first. A name
 * without parentheses is looked up as a variable, and only when that yields nothing is it resolved
 * and invoked through the function factory. The resulting node gets a source range and profile
 * validation, and then any trailing index expressions wrap it in operator nodes.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaNode;
import com.inet.report.ReportException2;
import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.FormulaTreeNode;
import com.inet.report.formula.node.OperatorExpression;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;
import com.inet.report.formula.functions.FunctionResolver.FunctionRef;

import java.util.ArrayList;
import java.util.List;

/**
 * Grammar:<br>
 * FuncCall            ::= Qualidentifier [ '(' ArgList ')' ]
 */
public class FunctionCallParser extends BaseRule {
    @Override
    public ParsedOperand parse( int index, ParserContext context ) throws FormulaException {
        int position = index;
        List<Token> tokens = context.getTokens();
        Token token = tokens.get( index++ );
        // Two token types can start a name; any other token makes the rule inapplicable, and it
        // returns null.
        if( token.getType() != 301 && token.getType() != 621 ) {
            return null;
        }
        // First token of identifier;
        Token startToken = token;
        FormulaNode result = null;
        FormulaNode[] args = null;
        boolean isFunction = false;
        Token identifier = startToken;
        if( tokens.get( index ).getType() == '(' ) {
            index++;
            isFunction = true;
            // parse the argument list

            token = tokens.get( index );
            List<FormulaNode> argList = new ArrayList<>();
            // Each pass parses one argument and then consumes the following ',' or ')'. For
            // f(a,b), the loop stops right after the ')' that follows b. For f(a,), the argument
            // parse starts at ')', and if that parse returns null an ExpressionRequired error is
            // thrown.
            while( token.getType() != ')' ) {
                ParsedOperand arg = RuleRegistry.assignmentRule.parse( index, context );
                if( arg == null ) {
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( position ), new Object[0] );
                }
                argList.add( arg.getOperand() );
                index += arg.getPosition();
                token = tokens.get( index++ );
                if( token.getType() != ',' && token.getType() != ')' ) {
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, token, new Object[]{ "," + "\" or \"" + ")" } );
                }
            }
            // Handle function without args
            if( argList.size() == 0 ) {
                // With no arguments the loop body never runs and index still points at ')', so it
                // is skipped here; for f() starting at 0, the index ends at 3.
                index++;
            }
            args = argList.toArray( new FormulaNode[argList.size()] );
        }

        // Without parentheses it may be a variable
        if( !isFunction ) {
            try {
                result = context.lookupVariable( identifier, false );
            } catch( FormulaException e ) {
                // Only an unknown-variable error falls through to the function lookup below; any
                // other lookup error is rethrown.
                if( e.getErrorCode() != ErrorCode.UnknownVariable.getCode() ) {
                    throw e;
                }
            }
        }

        // Otherwise it must be a known function
        if( result == null ) {
            FunctionRef ref = context.getFunctionFactory().resolve( identifier.getContent() );
            if( ref != null ) {
                startToken = tokens.get( position );
                try {
                    // args is still null when no parentheses were seen, so a bare name resolved as
                    // a function is invoked without an argument array.
                    result = context.getFunctionFactory().invoke( ref, args, startToken );
                } catch( FormulaException e ) {
                    // A FormulaException is rethrown unchanged; only other ReportException2
                    // failures are wrapped and positioned at the name token.
                    throw e;
                } catch( ReportException2 e ) {
                    throw com.inet.report.formula.functions.FormulaException.wrap( e, startToken );
                }
            } else if( isFunction ) {
                // The error code depends on whether parentheses were seen: call syntax reports an
                // unknown function, while a bare name reports an unknown variable or function.
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.UnknownFunction, false, tokens.get( position ), new Object[]{ identifier.getContent() } );
            } else {
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.UnknownVariableOrFunction, false, tokens.get( position ), new Object[]{ identifier.getContent() } );
            }
        }

        if( result != null && result instanceof FormulaTreeNode ) {
            ( (FormulaTreeNode)result ).setLocation( new SourceRange( tokens.get( position ), tokens.get( index - 1 ) ) );
        }

        context.getProfile().validate( result );

        // build index expression
        token = tokens.get( index );
        // The loop stops when indexRule returns null. Each index wraps the previous result as the
        // second operand of a type-134 OperatorExpression, so for a[1][2] the last index is
        // outermost.
        while( token.getType() == 91 ) {
            ParsedOperand right = RuleRegistry.indexRule.parse( index, context );
            if( right == null ) {
                break;
            }
            index += right.getPosition();
            result = new OperatorExpression( 134, right.getOperand(), result, new SourceRange( tokens.get( position ), tokens.get( index - 1 ) ) );
        }

        // The count runs from the name to the last consumed token; a name at 4 with a final index
        // of 9 gives 5.
        return new ParsedOperand( index - position, result );
    }

}
