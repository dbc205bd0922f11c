/*
 * Parses a whole formula: leading ';' tokens, an optional declaration, and statements separated by
 * ';'. Several statements, or one statement with a declaration, are gathered into a CompoundNode
 * with the declaration first. After the block the next token must be of type 1000. Otherwise an
 * UnfinishedFormula error is raised, spanning to the last token, so the rule fails whenever it
 * leaves tokens unconsumed.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.ValueComparator;
import com.inet.report.formula.node.CompoundNode;
import com.inet.report.formula.node.FormulaConstant;
import com.inet.report.formula.node.ParameterList;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

/**
 * Grammar:<br>
 * Block ::=               [OptionDeclaration] Statement {';' [Statement]}<br>
 */
public class StatementParser extends BaseRule {
    @Override
    public ParsedOperand parse( int index, ParserContext context ) throws FormulaException {
        List<Token> tokens = context.getTokens();
        int oldIndex = index;
        // consume all ';'
        while( tokens.get( index ).getType() == ';' ) {
            index++;
        }
        // Skip blank block, i.e. ";;;"
        if( tokens.get( index ).getType() == 1000 ) {
            // An empty formula yields the constant 2500 with a count of 0, even when semicolons
            // were skipped.
            return new ParsedOperand( 0, new FormulaConstant( 2500, tokens.get( index ).getSpan() ) );
        }
        ParameterList options = null;
        if( tokens.get( index ).getType() == 350 ) {
            ParsedOperand operand = RuleRegistry.optionalDeclarationRule.parse( index, context );
            // The declaration rule's result is cast to ParameterList and used without a null
            // check.
            options = (ParameterList)operand.getOperand();
            index += operand.getPosition();
        }
        ParsedOperand operand = RuleRegistry.assignmentRule.parse( index, context );
        if( operand != null ) {
            index += operand.getPosition();
            CompoundNode result = null;
            while( tokens.get( index ).getType() == ';' ) {
                index++;
                // Too many ";"
                if( tokens.get( index ).getType() == 1000 || tokens.get( index ).getType() == ';' ) {
                    continue;
                }
                ParsedOperand operand2 = RuleRegistry.assignmentRule.parse( index, context );
                // A statement that does not parse ends the loop and leaves index at that
                // statement, so the final end check reports it.
                if( operand2 == null ) {
                    break;
                }
                if( result == null ) {
                    result = new CompoundNode();
                    if( options != null ) {
                        result.addChild( options );
                    }
                    result.addChild( operand.getOperand() );
                }
                result.addChild( operand2.getOperand() );
                index += operand2.getPosition();
            }
            if( options != null && result == null ) {
                result = new CompoundNode();
                result.addChild( options );
                result.addChild( operand.getOperand() );
            }
            // For a single statement without a declaration, the operand keeps its own count, which
            // excludes skipped leading and trailing semicolons.
            if( result != null ) {
                operand.assign( index - oldIndex, result );
            }
        } else if( options != null ) {
            // A declaration with no statement behind it is an error.
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( index ), new Object[0] );
        }

        Token token = tokens.get( index );

        if( token.getType() != 1000 && token.getType() != 1000 ) {
            throw ValueComparator.wrapError(
                    com.inet.report.formula.functions.FormulaException.create( ErrorCode.UnfinishedFormula, true, token, new Object[0] ),
                    new SourceRange( token, tokens.get( tokens.size() - 1 ) ) );
        }
        // operand is null when nothing parsed and no declaration was given, provided the end token
        // was reached.
        return operand;
    }
}
