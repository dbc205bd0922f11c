/*
 * Parses an assignment of the form target '=' value, optionally marked as a declaration, starting
 * at a given token. When no '=' follows, it can instead hand back a plain target, if that target
 * is allowed to stand alone. The target comes from ParserTable.assignmentTarget and the value from
 * ParserTable.booleanExpression. The resulting AssignmentExpression holds either a variable holder
 * alone or, for a dot-operator target, the holder plus the left side as its index. Each
 * ParsedOperand's position is the number of tokens it consumed, and this rule adds those counts to
 * its start position to walk the token list.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.AssignmentExpression;
import com.inet.report.formula.node.FormulaVariableHolder;
import com.inet.report.formula.node.OperatorExpression;
import com.inet.report.formula.node.Variable;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

/**
 * Continue with the assign
 */
public class AssignmentParser extends BaseRule {

    /**
     * Token type 715 is an optional prefix that sets the declare flag. Once it is set, the rule
     * may no longer return null or a bare target and throws instead. Example: tokens 715, x, '=',
     * 1 starting at pos 10 give a target at 11, the '=' at 12, a one-token value at 13, and a
     * returned position of 14 - 10 = 4.
     */
    @Override
    public ParsedOperand parse( int pos, ParserContext ctx ) throws FormulaException {
        List<Token> tokens = ctx.getTokens();
        int tmpPos = pos;
        Token tok = tokens.get( tmpPos );
        boolean declare = false;
        if( tok.getType() == 715 ) {
            declare = true;
            tmpPos++;
            tok = tokens.get( tmpPos );
        }
        if( tok.getType() != 301 ) {
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.IdentifierRequired, true, tok );
        }
        // The target rule starts at the identifier, after any declare token, so its position is
        // added to tmpPos rather than to pos.
        ParsedOperand op = ParserTable.assignmentTarget.parse( tmpPos, ctx );
        if( op == null ) {
            if( declare ) {
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.IdentifierRequired, true, tok );
            }
            return null;
        }
        tmpPos += op.getPosition();
        tok = tokens.get( tmpPos );
        if( tok.getType() != 61 ) { // '='
            // Without '=', a declared target or anything isReference accepts is an error, while
            // any other target is returned unchanged as an ordinary operand.
            if( declare || isReference( op.getOperand() ) ) {
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, tok, "=" );
            }
            return op;
        }
        tmpPos++;

        FormulaVariableHolder lastVar = null;
        FormulaNode index = null;
        FormulaNode nodeExp = op.getOperand();
        AssignmentExpression expression = null;
        // A dot-operator target assigns to the variable on its right side, with the left side as
        // index. Any other right side is reported at the first token of the whole rule.
        if( nodeExp instanceof OperatorExpression ) {
            OperatorExpression oe = (OperatorExpression)nodeExp;
            if( oe.getOperator() == 134 ) { // dot operator
                if( oe.getRight() instanceof Variable ) {
                    lastVar = (Variable)oe.getRight();
                    index = oe.getLeft();
                } else {
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.IdentifierRequired, true, tokens.get( pos ) );
                }
            }
        } else if( nodeExp instanceof FormulaVariableHolder ) {
            lastVar = (FormulaVariableHolder)nodeExp;
        }

        // The value starts right after '=' and a missing value throws ValueRequired at that token.
        ParsedOperand source = ParserTable.booleanExpression.parse( tmpPos, ctx );
        if( source == null ) {
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ValueRequired, true, tokens.get( tmpPos ) );
        }
        tmpPos += source.getPosition();
        // An index exists only for a dot-operator target and selects the AssignmentExpression
        // constructor that also takes it.
        if( index != null ) {
            expression =
                new AssignmentExpression( lastVar, source.getOperand(), index, new SourceRange( tokens.get( pos ), tokens.get( tmpPos ) ) );
        } else {
            expression = new AssignmentExpression( lastVar, source.getOperand(), new SourceRange( tokens.get( pos ), tokens.get( tmpPos ) ) );
        }
        // The location ends at tmpPos - 1, the last token consumed by the value.
        expression.setLocation( new SourceRange( tokens.get( pos ), tokens.get( tmpPos - 1 ) ) );
        // The value's ParsedOperand is reused as the result: its operand becomes the assignment
        // and its position the count from pos, which includes any declare token.
        source.assign( tmpPos - pos, expression );
        return source;
    }

    /**
     * This checks if a node is some kind of reference.
     * <p>
     * e.g. Reference "someField" or "someField.sub" (special {@link OperatorExpression} with dot notation)
     *
     * @param nodeExp to check
     * @return true, if it is a reference
     */
    private boolean isReference( FormulaNode nodeExp ) {
        if( nodeExp instanceof FormulaVariableHolder ) {
            return true;
        }
        if( nodeExp instanceof OperatorExpression && ((OperatorExpression)nodeExp).getOperator() == 134 ) {
            // Only the right side of a dot chain is followed, so for a node built as dot(b, a) the
            // answer depends on whether a is a variable holder.
            return isReference( ((OperatorExpression)nodeExp).getRight() );
        }
        return false;
    }

}
