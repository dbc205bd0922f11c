/*
 * Parses an if statement into a ConditionalExpression in one of two forms. In block form, "then"
 * is followed by a line break and the chain is closed by end if; in single-line form, each branch
 * is one terminal and no end keyword is read. Each pass of the loop reads one condition, its then
 * branch and an optional else branch, and repeats while an elseif follows. A chain without elseif
 * becomes an IF node with condition, then and else values. Once an elseif is seen, every condition
 * and branch goes into parallel lists that become a MULTIIF node, with the else branch as its
 * default value.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.ConditionalExpression;
import com.inet.report.formula.node.FormulaConstant;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * Parse Basic syntax if conditions
 *
 */
public class IfRule extends BaseRule
{

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.formula.parser.rules.BaseRule#parse(int,
     * com.inet.report.formula.functions.ParserContext)
     */
    @Override
    public ParsedOperand parse( int position, ParserContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();
        int startPosition = position;
        // The post-increment leaves position just past the if token, so the first condition is
        // read from there.
        Token token = tokens.get( position++ );
        ConditionalExpression conditionalOperand = null;
        // booleans collects conditions and conditions collects the matching branch values; both
        // stay null until an elseif is met, which is how the later code tells the two node kinds
        // apart.
        List<FormulaNode> booleans = null;
        List<FormulaNode> conditions = null;

        if( token.getType() == 400 ) // if
        {
            // isIf becomes true when an elseif has just been consumed and the loop must parse
            // another condition.
            boolean isIf = false;
            while( true )
            {
                // conditional Expression
                ParsedOperand condition = ParserTable.booleanExpression.parse( position, context );
                if( condition == null )
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.BoolExpressionRequired, false, tokens.get( position ) );
                position += condition.getPosition();

                // then
                if( tokens.get( position++ ).getType() != 401 )
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.KeywordRequired, true, tokens.get( position - 1 ), "then" );

                ParsedOperand thenBlock;
                ParsedOperand elseBlock = null;
                // Block or single-line form is chosen per branch, by whether a line break token
                // follows "then".
                if( tokens.get( position ).getType() == 59 ) // line break
                {
                    // block syntax
                    position = skipLinebreaks( position, context );

                    // then block
                    thenBlock = ParserTable.expression.parse( position, context );
                    if( thenBlock == null )
                        throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( position ) );
                    position += thenBlock.getPosition();

                    // else, elseif or end
                    Token elseToken = tokens.get( position++ );
                    isIf = false;
                    switch( elseToken.getType() )
                    {
                        case 403: // elseif
                            isIf = true;
                            break;
                        case 402: // else
                            // else block
                            if( tokens.get( position ).getType() == 59 )
                            {
                                position = skipLinebreaks( position, context );
                            }

                            elseBlock = ParserTable.expression.parse( position, context );
                            if( elseBlock == null )
                                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( position ) );
                            position += elseBlock.getPosition();

                            // A block else branch must be closed by end followed by if, and both
                            // tokens are consumed.
                            Token endToken = tokens.get( position++ );
                            if( endToken.getType() != 404 )
                                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.KeywordRequired, true, endToken, "end" );

                            token = tokens.get( position++ );
                            if( token.getType() != 400 )
                                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.KeywordRequired, true, token, "if" );
                            break;

                        case 404: // end
                            if( tokens.get( position++ ).getType() != 400 )
                                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.KeywordRequired, true, tokens.get( position - 1 ), "if" );
                            break;
                        default:
                            // Any other keyword fails, and the error lists the three accepted
                            // continuations.
                            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.KeywordRequired, true, tokens.get( position - 1 ), "end if", "else", "elseif" );
                    }
                }
                else
                {
                    // then block
                    thenBlock = ParserTable.terminal.parse( position, context );
                    if( thenBlock == null || thenBlock.getPosition() == 0 )
                        throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( position ) );
                    position += thenBlock.getPosition();

                    // else, elseif or end
                    switch( tokens.get( position ).getType() )
                    {
                        case 403: // elseif
                            position++;
                            isIf = true;
                            break;
                        case 402: // else
                            position++;
                            // else block
                            elseBlock = ParserTable.terminal.parse( position, context );
                            if( elseBlock == null || elseBlock.getPosition() == 0 )
                                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( position ) );
                            position += elseBlock.getPosition();
                            break;
                    }
                }

                // This branch is taken only for a chain that never had an elseif: isIf is false
                // and no list exists yet.
                if( !isIf && booleans == null )
                {
                    // no elseif, so a simple if/then/else is enough
                    conditionalOperand = new ConditionalExpression( ConditionalExpression.ConditionalType.IF );
                    conditionalOperand.setCondition( condition.getOperand() );
                    if( thenBlock.getOperand() != null ) // maybe empty then
                        conditionalOperand.setThenValue( thenBlock.getOperand() );
                    else // placeholder constant for an empty block
                        conditionalOperand.setThenValue( new FormulaConstant( 2400, token.getSpan() ) );

                    if( elseBlock != null )
                    {
                        conditionalOperand.setElseValue( elseBlock.getOperand() );
                    }
                }
                else
                {
                    // The lists are created on the first elseif. Later passes, including the last
                    // one that ends the chain, keep appending because booleans is no longer null.
                    if( conditionalOperand == null || booleans == null || conditions == null )
                    {
                        conditionalOperand = new ConditionalExpression( ConditionalExpression.ConditionalType.MULTIIF );
                        booleans = new ArrayList<FormulaNode>();
                        conditions = new ArrayList<FormulaNode>();
                    }
                    // A condition and its branch are appended at the same index, so each condition
                    // pairs with its value. Example: "if c1 then a elseif c2 then b else d" yields
                    // conditions [c1, c2], values [a, b] and default d.
                    booleans.add( condition.getOperand() );
                    if( thenBlock.getOperand() != null ) // maybe empty then
                        conditions.add( thenBlock.getOperand() );
                    else // placeholder constant for an empty block
                        conditions.add( new FormulaConstant( 2400, token.getSpan() ) );

                    if( elseBlock != null )
                    {
                        if( elseBlock.getOperand() != null ) // maybe empty else
                            conditionalOperand.setDefaultValue( elseBlock.getOperand() );
                        else
                            conditionalOperand.setDefaultValue( new FormulaConstant( 2400, token.getSpan() ) );
                        isIf = false; // no more elseif after else
                    }
                }

                // without a following elseif there is nothing more to parse
                if( !isIf )
                    break;
                // else parse next elseif/else block
            }

            // The lists are copied into arrays only after the whole chain has been read.
            if( booleans != null && conditions != null )
            {
                conditionalOperand.setValues( conditions.toArray( new FormulaNode[conditions.size()] ) );
                conditionalOperand.setConditions( booleans.toArray( new FormulaNode[booleans.size()] ) );
            }
            // The location spans the if token through the last token consumed. Example:
            // single-line "if c then a else b", with one-token parts at 0 to 5, leaves position at
            // 6, giving a range of 0 to 5 and 6 reported tokens.
            conditionalOperand.setLocation( new SourceRange( tokens.get( startPosition ), tokens.get( position - 1 ) ) );
            return new ParsedOperand( position - startPosition, conditionalOperand );
        }

        // A first token other than if yields null.
        return null;
    }

}
