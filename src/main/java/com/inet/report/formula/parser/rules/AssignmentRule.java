/*
 * Parses an assignment-level statement: an exit-loop statement, a variable assignment, an indexed
 * variable assignment, or else an expression from RuleRegistry.sequenceRule. The right side of an
 * assignment recurses into the shared assignmentRule, so chained assignments nest to the right.
 */
package com.inet.report.formula.parser.rules;

import java.util.List;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.AssignmentExpression;
import com.inet.report.formula.node.ExitLoopFunction;
import com.inet.report.formula.node.FormulaVariableHolder;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

/**
 * 
 * <pre>
 *   assignment := expression |
 *                 VARIABLE ASSIGN assignment |
 *                 VARIABLE '[' index ']' ASSIGN assignment |
 *                 EXIT ( FOR | WHILE )
 * </pre>
 * 
 */
public class AssignmentRule extends BaseRule
{

  @Override
  public ParsedOperand parse( int position, ParserContext context ) throws FormulaException
  {
    List<Token> tokens = context.getTokens();
    Token token = tokens.get( position );
    int tokenType = token.getType();

    Token nextToken = null;
    // -1 marks a missing next token and matches no checked type.
    int nextTokenType = -1;
    if( tokens.size() > position + 1 )
    {
      nextToken = tokens.get( position + 1 );
      nextTokenType = nextToken.getType();
    }

    if( tokenType == 423 ) // exit for or exit while
    {
      if( nextTokenType == 420 || nextTokenType == 430 )
      {
        // Both keywords are consumed, hence the count of 2.
        return new ParsedOperand( 2, new ExitLoopFunction( new SourceRange( token, nextToken ), false) );
      }
      throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.KeywordRequired, true, token, new Object[]{"for", "while"} );
    }

    if( tokenType == 301 )
    {
      // variable = expression
      if( nextTokenType == 708 )
      {
        FormulaVariableHolder variableReader = null;
        variableReader = context.lookupVariable( token, false );
        // Example: a variable, the operator and a one-token value at position 0; the right side
        // starts at 2 and consumes 1, so the range ends at token 2 and the count is 3.
        ParsedOperand right = RuleRegistry.assignmentRule.parse( position + 2, context );
        if( right != null )
        {
          AssignmentExpression node = new AssignmentExpression( variableReader, right.getOperand(), new SourceRange( token, tokens.get( position + 1 + right.getPosition() ) ) );
          right.assign( 2 + right.getPosition(), node );
          return right;
        }
        throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, token, new Object[0] );
      }

      // variable [ ... ] = expression
      if( nextTokenType == 91 )
      {
        ParsedOperand rangeStart = RuleRegistry.indexRule.parse( position + 1, context );
        if( rangeStart == null )
        {
          throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.RangeIndexRequired, true, nextToken, new Object[0] );
        }

        // The index rule started on the bracket at position + 1, so this is the token that must be
        // the assignment operator.
        int assignmentPosition = position + 1 + rangeStart.getPosition();
        Token assignToken = tokens.get( assignmentPosition++ );
        if( assignToken.getType() == 708 )
        {
          FormulaVariableHolder variableReader = null;
          variableReader = context.lookupVariable( token, false );
          ParsedOperand right = RuleRegistry.assignmentRule.parse( assignmentPosition, context );
          if( right != null )
          {
            int eofPosition = assignmentPosition + right.getPosition();
            // eofPosition is one past the last consumed token. Example: position 0 and an index
            // consuming 3 tokens put the operator at 4 and the value at 5; a one-token value gives
            // eofPosition 6, count 6 and a range ending at token 5.
            right.assign( eofPosition - position, new AssignmentExpression( variableReader, right.getOperand(), rangeStart.getOperand(), new SourceRange( token, tokens.get( eofPosition - 1 ) ) ) );
            return right;
          }
          throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, assignToken, new Object[0] );
        }
      }
    }

    // a + c * 2
    ParsedOperand singleOperator = RuleRegistry.sequenceRule.parse( position, context );
    // Variables followed by other tokens, and indexes with no operator after them, reach the call
    // above from the original position and are parsed again as an expression.
    if( singleOperator != null )
    {
      return singleOperator;
    }

    // This rule never returns null; a position the sequence rule cannot parse is an error here.
    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, token, new Object[0] );
  }
}
