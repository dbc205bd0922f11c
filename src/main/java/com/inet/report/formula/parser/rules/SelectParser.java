/*
 * Parses a select construct beginning with token 410. It consists of a selector expression, zero
 * or more groups, and an optional default. Each group is introduced by token 411 and holds one or
 * more conditions separated by token 44, then token 58 and a value. The default is introduced by
 * token 412 and token 58. All groups are flattened into parallel condition and value arrays on a
 * SELECT ConditionalExpression, and at least one group or the default must be present. The result
 * reuses the selector's ParsedOperand, with the ConditionalExpression as operand and a position
 * spanning the whole construct.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.ConditionalExpression;
import com.inet.report.formula.node.ConditionalExpression.ConditionalType;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.ArrayList;
import java.util.List;

public class SelectParser extends BaseRule {

    @Override
    public ParsedOperand parse( int pos, ParserContext ctx ) throws FormulaException {
        List<Token> tokens = ctx.getTokens();
        if( tokens.get( pos ).getType() == 410 ) {
            int tmpPos = pos + 1;
            ConditionalExpression fe = new ConditionalExpression( ConditionalType.SELECT );

            // conditionCount totals the conditions across all groups and only sizes the flattened
            // lists.
            int conditionCount = 0;
            ArrayList<ArrayList<FormulaNode>> conditions = new ArrayList<>();
            ArrayList<FormulaNode> values = new ArrayList<>();

            boolean defaultFound = false;

            // The selector is required; a missing one throws ExpressionRequired at the token after
            // 410.
            ParsedOperand op = RuleRegistry.assignmentRule.parse( tmpPos, ctx );
            if( op == null ) {
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( tmpPos ) );
            }

            tmpPos += op.getPosition();
            ParsedOperand tmp;
            Token tok = tokens.get( tmpPos );
            while( tok.getType() == 411 ) {
                tmpPos++;
                ArrayList<FormulaNode> curConditions = new ArrayList<>();
                boolean firstRun = true;
                // The first condition follows the group token directly. Each later one is reached
                // by skipping the separator that ended the previous pass.
                do {
                    if( !firstRun ) {
                        tmpPos++;
                    }
                    // A condition starting with token 713 is parsed by forRule, any other by the
                    // assignment rule.
                    if( tokens.get( tmpPos ).getType() == 713 ) {
                        // relational condition
                        tmp = RuleRegistry.forRule.parse( tmpPos, ctx );
                    } else {
                        tmp = RuleRegistry.assignmentRule.parse( tmpPos, ctx );
                    }

                    if( tmp == null ) {
                        // A missing first condition reports ExpressionRequired, while a missing
                        // condition after a separator reports BoolExpressionRequired.
                        throw com.inet.report.formula.functions.FormulaException.create( firstRun ? ErrorCode.ExpressionRequired : ErrorCode.BoolExpressionRequired, true, tokens.get( tmpPos ) );
                    }
                    tmpPos += tmp.getPosition();

                    curConditions.add( tmp.getOperand() );
                    conditionCount++;
                    firstRun = false;

                    tok = tokens.get( tmpPos );
                } while( tok.getType() == 44 );
                // After the last condition of a group, token 58 must follow, or the listener's
                // name for it is reported as expected.
                if( tok.getType() != 58 ) {
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, tokens.get( tmpPos ), ctx.getListener().getTokenName( 58 ) );
                }
                tmpPos++;

                tmp = RuleRegistry.assignmentRule.parse( tmpPos, ctx );
                if( tmp == null ) {
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( tmpPos ) );
                }
                tmpPos += tmp.getPosition();
                // A group's condition list and its value are stored at the same index, which the
                // flattening loop relies on.
                conditions.add( curConditions );
                values.add( tmp.getOperand() );

                tok = tokens.get( tmpPos );
            }
            // The default clause is checked only after all groups, so a group appearing after the
            // default is not consumed here.
            if( tok.getType() == 412 ) {
                tmpPos++;
                tok = tokens.get( tmpPos );
                if( tok.getType() != 58 ) {
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, tokens.get( tmpPos ), ctx.getListener().getTokenName( 58 ) );
                }
                tmpPos++;
                tmp = RuleRegistry.assignmentRule.parse( tmpPos, ctx );
                if( tmp == null ) {
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( tmpPos ) );
                }
                tmpPos += tmp.getPosition();
                fe.setDefaultValue( tmp.getOperand() );
                defaultFound = true;
            }
            // With neither a group nor a default, the error names the "case" keyword at the
            // current token.
            if( conditions.size() == 0 && !defaultFound ) {
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.KeywordRequired, true, tokens.get( tmpPos ), "case" );
            }
            fe.setCondition( op.getOperand() );
            ArrayList<FormulaNode> allconStmnts = new ArrayList<>( conditionCount );
            ArrayList<FormulaNode> allValues = new ArrayList<>( conditionCount );
            // Each condition gets its group's value. Groups of two conditions with value X and one
            // condition with value Y flatten to conditions c1, c2, c3 and values X, X, Y.
            for( int i = 0; i < values.size(); i++ ) {
                FormulaNode value = values.get( i );
                for( FormulaNode curCond : conditions.get( i ) ) {
                    allconStmnts.add( curCond );
                    allValues.add( value );
                }
            }
            fe.setConditions( allconStmnts.toArray( new FormulaNode[allconStmnts.size()] ) );
            fe.setValues( allValues.toArray( new FormulaNode[allValues.size()] ) );
            // The location ends at tmpPos - 1, the last token of the final value or default.
            fe.setLocation( new SourceRange( tokens.get( pos ), tokens.get( tmpPos - 1 ) ) );
            // The selector's ParsedOperand now carries the whole construct, its position counted
            // from the 410 token.
            op.assign( tmpPos - pos, fe );
            return op;
        }

        return null;
    }
}
