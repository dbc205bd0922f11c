/*
 * Parses a FOR loop at the given token position into a LoopStatement node. It checks FOR, an
 * identifier, '=', a start value, TO, an end value and an optional STEP value in that order. Each
 * value is handed to a rule from ParserTable, and a local cursor advances by the token count that
 * rule returns. After skipping line breaks it reads one body expression and requires NEXT. If an
 * identifier follows NEXT, it must resolve to the same loop variable. The body's ParsedOperand is
 * reused as the result and reassigned to cover every token from FOR through the last one consumed.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.VariableReference;
import com.inet.report.formula.node.FormulaConstant;
import com.inet.report.formula.node.FormulaVariableHolder;
import com.inet.report.formula.node.LoopStatement;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

/**
 *
 *  |FOR <IDENT> t_EQ <VALUE> t_TO <VALUE> |STEP <VALUE>|  <STATEMENT / (new line)> NEXT
 *
 */
public class ForLoopRule extends BaseRule
{

    /**
     * read for loop
     * 
     * @param pos pos if token
     * @param context reader context
     * @throws FormulaException if syntax fails
     * @return formula object
     * @see BaseRule#parse(int, ParserContext)
     */
    @Override
    public ParsedOperand parse( int pos, ParserContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();
        int p = pos;

        //<FOR>
        Token t = tokens.get( p++ );
        // A token other than FOR returns null so the caller can try other rules, and no tokens are
        // consumed.
        if( t.getType() != 420 )
        {
            return null; //default rule
        }

        //IDENT
        t = tokens.get( p++ );
        if( t.getType() != 301 )
        {
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.IdentifierRequired, true, t );
        }
        FormulaVariableHolder lFormulaVariableHolder;
        VariableReference lLoopVariableVarRef = null;

        // The loop variable is resolved once here; the same holder is later compared with the one
        // after NEXT and stored in the node.
        lFormulaVariableHolder = context.lookupVariable( t, false );

        //Equal to
        t = tokens.get( p++ );
        if( t.getType() != 61 ) // =
        {
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, t, "=" );
        }

        //<FROM-Value>
        ParsedOperand loopInitializerOperand = ParserTable.sign.parse( p, context );
        if( loopInitializerOperand == null )
        {
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ValueRequired, true, tokens.get( p ) );
        }
        // getPosition() is the number of tokens the sub-rule consumed, so adding it moves p to the
        // token after the start value. For example, a one-token start value at p = 3 leaves p = 4,
        // where TO is expected.
        p += loopInitializerOperand.getPosition();

        //<To>
        t = tokens.get( p++ );
        if( t.getType() != 500 )
        {
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.KeywordRequired, true, t, "to" );
        }

        //<To-Value>
        ParsedOperand loopEndOperand = ParserTable.booleanExpression.parse( p, context );
        if( loopEndOperand == null )
        {
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ValueRequired, true, tokens.get( p ) );
        }
        p += loopEndOperand.getPosition();

        //|<STEP>|
        t = tokens.get( p );
        ParsedOperand operandStep = null;
        // STEP is only peeked at, so when it is absent p stays on the following token and the
        // increment later defaults to a constant 1.
        if( t.getType() == 421 )
        {
            p++;
            operandStep = ParserTable.booleanExpression.parse( p, context );
            if( operandStep == null )
            {
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ValueRequired, true, tokens.get( p ) );
            }
            p += operandStep.getPosition();
        }

        //skip line breaks
        p = skipLinebreaks( p, context );

        //Read statement
        ParsedOperand statement = ParserTable.expression.parse( p, context );
        // The body must parse, but its operand may still be null; that case is handled when the
        // node is built.
        if( statement == null )
        {
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, t );
        }
        //Set position behind statement 
        p += statement.getPosition();

        //<NEXT>
        if( tokens.get( p++ ).getType() != 424 )
        {
            // p was already advanced past the checked token, so p - 1 names the token that should
            // have been NEXT.
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.KeywordRequired, true, tokens.get( p - 1 ), "next" );
        }

        // |<IDENT> nach next
        t = tokens.get( p );
        // An identifier after NEXT is optional; when present it is resolved the same way as the
        // loop variable.
        if( t.getType() == 301 )
        {
            FormulaVariableHolder nextFormulaVariableHolder;
            VariableReference aNextVariableVarRef = null;

            nextFormulaVariableHolder = context.lookupVariable( t, false );

            // Distinct holder objects are still accepted when both are VariableReference instances
            // that compare equal, so two separate lookups of the same name can pass.
            if( lFormulaVariableHolder != nextFormulaVariableHolder )
            {
                boolean bSameObjReference = false;
                if( lFormulaVariableHolder instanceof VariableReference )
                {
                    if( nextFormulaVariableHolder instanceof VariableReference )
                    {
                        aNextVariableVarRef = (VariableReference)nextFormulaVariableHolder;
                        if( lFormulaVariableHolder.equals( aNextVariableVarRef ) )
                        {
                            bSameObjReference = true;
                        }
                    }
                }
                if( bSameObjReference == false )
                {
                    ErrorCode errorCode;
                    errorCode = ErrorCode.LoopVarNotEqual;
                    throw com.inet.report.formula.functions.FormulaException.create( errorCode, false, t, t.getContent() );
                }
            }

            // The identifier is consumed only when it was present, so a NEXT without one leaves p
            // on the following token.
            p++; // skip identifier
        }

        Token firstToken = tokens.get( pos );
        LoopStatement forLoopNode = new LoopStatement( LoopStatement.LoopType.FOR, firstToken.getSpan() );
        // The profile validates the loop node before its variable, init, test, body and increment
        // are set.
        context.getProfile().validateLoop( forLoopNode );
        forLoopNode.setLoopVariable( lFormulaVariableHolder );
        forLoopNode.setInit( loopInitializerOperand.getOperand() );
        forLoopNode.setTest( loopEndOperand.getOperand() );
        if( statement.getOperand() != null )
        {
            forLoopNode.setBody( statement.getOperand() );
        }
        else
        { //no statement, this could be a loop without content
            // A null body operand is replaced by a constant node, so the loop always has a body.
            forLoopNode.setBody( new FormulaConstant( 2400, firstToken.getSpan() ) );
        }
        forLoopNode.setLoopVariable( lFormulaVariableHolder );
        if( operandStep != null )
        {
            forLoopNode.setIncrement( operandStep.getOperand() );
        }
        else
        {
            // Without STEP, the increment is an Integer 1 constant that takes the span of the FOR
            // token.
            forLoopNode.setIncrement( new FormulaConstant( new Integer( 1 ), 6, firstToken.getSpan() ) );
        }
        // The location runs from the FOR token to the last consumed token, p - 1.
        forLoopNode.setLocation( new SourceRange( tokens.get( pos ), tokens.get( p - 1 ) ) );

        // The count p - pos covers every token from FOR onward. For example, FOR i = 1 TO 3 x NEXT
        // at pos 0, with one-token values and body, ends with p = 8, so 8 tokens are reported.
        statement.assign( p - pos, forLoopNode );
        return statement;
    }
}
