/*
 * Parses an identifier-like token as a function call, a variable or an indexed variable. Unless
 * the name equals the function currently being declared, it is resolved through the function
 * factory. An optional parenthesized, comma-separated argument list is read with the boolean
 * expression rule. A resolved function is invoked with those arguments; otherwise the name is
 * looked up as a variable, and a single argument wraps it in an operator-134 node. After a
 * function call, following groups that start with '(' are chained on with the same operator, and
 * the profile validates the node along the way.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException2;
import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.ValueComparator;
import com.inet.report.formula.node.FormulaVariableHolder;
import com.inet.report.formula.node.FormulaTreeNode;
import com.inet.report.formula.node.OperatorExpression;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;
import com.inet.report.formula.functions.FunctionResolver.FunctionRef;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * <PRE>
 * <IDENTIFIER> |<PARAM>| <OPERAND>
 * </PRE>
 * 
 * @see Token
 */
public class IdentifierRule extends BaseRule
{

    /**
     * This is a identifier or a special function
     * 
     * @param pos the token
     * @param context the reader context
     * @return Formula object
     * @throws FormulaException if the reading fails
     */
    @Override
    public ParsedOperand parse( int pos, ParserContext context ) throws FormulaException
    {
        Double.toString( 1.0 );
        List<Token> tokens = context.getTokens();
        int p = pos;

        Token t = tokens.get( p++ );
        // Only these token types are handled; any other type falls through to return null.
        switch( t.getType() )
        {
            case 301:
            case 613:
            case 614:
            case 615:
            case 621:
            {
                FormulaNode function = null;
                FormulaNode[] prms = null;
                Token functionToken = t;

                // check if it's a function
                FunctionRef functionRef = null;
                // A name equal to the function being declared, ignoring case, is not resolved as a
                // function, so it goes to the variable lookup.
                if( !functionToken.getContent().equalsIgnoreCase( context.getFormulaContext().getFunctionName() ) )
                {
                    functionRef = context.getFunctionFactory().resolve( functionToken.getContent() );
                }
                // read function attributes
                List<FormulaNode> positionalArguments = null;
                // Arguments are read only when '(' directly follows the name; otherwise prms stays
                // null.
                if( tokens.get( p ).getType() == 40 ) // (
                {
                    p++;
                    t = tokens.get( p );

                    positionalArguments = new ArrayList<FormulaNode>();

                    while( t.getType() != 41 ) // )
                    {
                        ParsedOperand p2 = ParserTable.booleanExpression.parse( p, context );
                        if( p2 == null )
                        {
                            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, t, ")" );
                        }
                        positionalArguments.add( p2.getOperand() );
                        p += p2.getPosition();

                        // Reads the separator after each argument and steps past it, so after ')'
                        // p points past the list.
                        t = tokens.get( p++ );
                        if( t.getType() != 44 && t.getType() != 41 ) // , or )
                        {
                            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, t, ",", ")" );
                        }
                    }
                    //positionalArguments only was initialized on an opening bracket
                    if( positionalArguments.size() == 0 )
                    {
                        // For '()', the loop never ran and the closing ')' was not consumed, so
                        // this step moves past it.
                        p++;
                    }

                    prms = positionalArguments.toArray( new FormulaNode[positionalArguments.size()] );

                }

                // invoke function
                if( functionRef != null )
                {
                    // t is reset to the name token so the invocation and its errors refer to the
                    // start of the call.
                    t = tokens.get( pos );
                    try
                    {
                        function = context.getFunctionFactory().invoke( functionRef, prms, t );
                        // Tree nodes get a location from the name to the closing ')', or just the
                        // name when no list was read, since then p - 1 equals pos.
                        if( function != null && function instanceof FormulaTreeNode )
                        {
                            ( (FormulaTreeNode)function ).setLocation( new SourceRange( tokens.get( pos ), tokens.get( p - 1 ) ) );
                        }
                    }
                    catch( ReportException2 e )
                    {
                        // Factory errors are rethrown as formula errors at the name token, keeping
                        // their message and error code.
                        throw com.inet.report.formula.functions.FormulaException.createAt( e.getMessage(), false, t, e.getErrorCode() );
                    }
                }
                else
                {
                    // lookup variable
                    boolean lookupIdentifierAsVariable = false;
                    try
                    {
                        FormulaVariableHolder variable;

                        variable = context.lookupVariable( functionToken, false );
                        function = variable;
                        lookupIdentifierAsVariable = true;

                    }
                    catch( ReportException2 err )
                    { // expression of type Identifier is NOT (yet) defined as Parameter or Variable
                        // A failed lookup means the name is neither a resolvable function nor a
                        // known variable.
                        throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.UnknownVariableOrFunction, false, tokens.get( pos ), tokens.get( pos ).getContent() );
                    }

                    if( lookupIdentifierAsVariable )
                    {
                        if( positionalArguments != null )
                        {
                            // exactly one argument is required as index
                            if( positionalArguments.size() == 1 )
                            {
                                context.getProfile().validate( function );
                                // The index argument is the first operand and the variable the
                                // second.
                                function = new OperatorExpression( 134, positionalArguments.get( 0 ), function, new SourceRange( tokens.get( pos ), tokens.get( p ) ) );
                            }
                            else
                            {
                                // Zero or several arguments are rejected. The error range starts
                                // at pos + 2, the token after the name and '(', and ends at p - 2,
                                // the token before ')'.
                                throw ValueComparator.wrapError( com.inet.report.formula.functions.FormulaException.create( ErrorCode.RangeIndexRequired, true, tokens.get( pos + 2 ) ), new SourceRange( tokens.get( pos + 2 ),
                                                                                                                                                                     tokens.get( p - 2 ) ) );
                            }
                        }
                        // A variable returns here, so the bracket chaining below applies only to
                        // function results.
                        return new ParsedOperand( p - pos, function );
                    }
                }

                // further operands in brackets
                t = tokens.get( p );
                // Each following group that starts with '(' is wrapped around the current node
                // with operator 134, the group as first operand, and the range grows to its last
                // token.
                while( t.getType() == 40 )
                {
                    ParsedOperand childField = ParserTable.identifier.parse( p, context );
                    if( childField != null )
                    {
                        p += childField.getPosition();
                        context.getProfile().validate( function );
                        function = new OperatorExpression( 134, childField.getOperand(), function, new SourceRange( tokens.get( pos ), tokens.get( p - 1 ) ) );
                    }
                    t = tokens.get( p );
                }

                //attribute ends, instance created
                context.getProfile().validate( function );
                // The count covers the name, any argument list and any chained groups. For
                // example, f(a,b) at pos 0 with one-token arguments returns 6.
                return new ParsedOperand( p - pos, function );
            }

        }
        // Returned for any token type not listed in the switch, with no tokens consumed.
        return null;
    }
}
