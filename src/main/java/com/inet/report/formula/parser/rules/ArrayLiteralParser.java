/*
 * Parses a bracketed, comma-separated list of expressions that starts at a token index and returns
 * it as one constant node. Each element is parsed by the registry's assignment rule. The number of
 * tokens consumed is returned with the node, so the caller can continue after the closing bracket.
 */
package com.inet.report.formula.parser.rules;

import java.util.ArrayList;
import java.util.List;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;
import com.inet.report.formula.node.FormulaConstant;

/**
 * <pre>
 *   array := '[' assignment { ',' assignment } ']'
 * </pre>
 */
public class ArrayLiteralParser extends BaseRule {

    @Override
    public ParsedOperand parse( int pos, ParserContext ctx ) throws FormulaException {
        List<Token> tokens = ctx.getTokens();
        // A null result tells the caller that no array starts here, so another rule can be tried.
        if( tokens.get( pos ).getType() != 91 ) { // [
            return null;
        }
        // Example for "[1,2]" at pos 0: the elements end at tmpPos 2 and 4 and the separators move
        // it to 3 and 5. That makes 5 tokens consumed, and the source range covers tokens 0 to 4.
        int tmpPos = pos + 1;
        List<FormulaNode> elements = new ArrayList<>();
        while( true ) {
            ParsedOperand element = RuleRegistry.assignmentRule.parse( tmpPos, ctx );
            // An empty "[]" also ends up here, at the closing bracket, when the assignment rule
            // finds no expression there.
            if( element == null ) {
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( tmpPos ) );
            }
            elements.add( element.getOperand() );
            // getPosition is the number of tokens the element used, the same unit as the first
            // value passed to ParsedOperand below.
            tmpPos += element.getPosition();
            Token tok = tokens.get( tmpPos++ );
            if( tok.getType() == 93 ) { // ]
                break;
            }
            // Any token other than a comma or the closing bracket ends the list with an error that
            // names the closing bracket as the expected token.
            if( tok.getType() != ',' ) {
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, tok, ctx.getListener().getTokenName( 93 ) );
            }
        }
        FormulaNode[] children = elements.toArray( new FormulaNode[elements.size()] );
        return new ParsedOperand( tmpPos - pos, new FormulaConstant( children, new SourceRange( tokens.get( pos ), tokens.get( tmpPos - 1 ) ) ) );
    }
}
