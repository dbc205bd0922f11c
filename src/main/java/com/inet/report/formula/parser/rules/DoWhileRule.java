/*
 * Parses the two loop forms, body followed by a trailing condition and condition followed by a
 * body, into a LoopStatement whose body and condition are each parsed by the shared
 * assignmentRule. The condition's ParsedOperand is re-targeted to the loop, with its count
 * covering all tokens from the leading keyword on. A missing body, keyword or condition raises a
 * FormulaException at the current token, and both forms have the loop checked by the context's
 * profile.
 */
package com.inet.report.formula.parser.rules;

import java.util.List;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.LoopStatement;
import com.inet.report.formula.node.LoopStatement.LoopType;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

/**
 * 
 * <pre>
 *   loop := DO assignment WHILE assignment |
 *           WHILE assignment DO assignment
 * </pre>
 * 
 */
public class DoWhileRule extends BaseRule
{

  @Override
  public ParsedOperand parse( int position, ParserContext context ) throws FormulaException
  {
    List<Token> tokens = context.getTokens();
    int state = position;
    Token token = tokens.get( state );
    int tokenType = token.getType();

    // Any other leading token returns null so the caller can try another rule.
    switch( tokenType )
    {

      case 422:
        // do ... while
        ParsedOperand assignment = RuleRegistry.assignmentRule.parse( ++state, context );
        if( assignment != null )
        {

          // The body's count moves state to the token that must be the while keyword.
          state += assignment.getPosition();
          Token whileToken = tokens.get( state );

          if( whileToken.getType() == 430 )
          {
            state++;
            ParsedOperand expression = RuleRegistry.assignmentRule.parse( state, context );
            if( expression != null )
            {
              state += expression.getPosition();
              // Example: a do loop at 0 with a one-token body and a one-token condition ends with
              // state 4, so the count is 4 and the location covers tokens 0 to 3.
              LoopStatement loop = new LoopStatement( LoopType.DO, token.getSpan() );
              // In this form the profile validates the loop right after construction, before its
              // variant, condition, body and location are set.
              context.getProfile().validateLoop( loop );

              // The body-first form sets variant 2, the condition-first form variant 0.
              loop.setDoVariant( 2 );
              loop.setCondition( expression.getOperand() );
              loop.setBody( assignment.getOperand() );

              loop.setLocation( new SourceRange( tokens.get( position ), tokens.get( state - 1 ) ) );
              expression.assign( state - position, loop );
              return expression;
            }
            else
            {
              throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( state ), new Object[0] );
            }

          }
          else
          {
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.KeywordRequired, true, tokens.get( state ), new Object[]{"while"} );
          }
        }
        else
        {
          throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( state ), new Object[0] );
        }

      case 430:
        // while ... do
        ParsedOperand expression = RuleRegistry.assignmentRule.parse( ++state, context );
        if( expression != null )
        {

          state += expression.getPosition();

          Token doToken = tokens.get( state );
          if( doToken.getType() == 422 )
          {

            // Reuses the assignment variable declared in the first case; the pre-increment skips
            // the do keyword.
            assignment = RuleRegistry.assignmentRule.parse( ++state, context );
            if( assignment != null )
            {
              state += assignment.getPosition();

              LoopStatement loop = new LoopStatement( LoopType.WHILE, token.getSpan() );
              loop.setDoVariant( 0 );
              loop.setCondition( expression.getOperand() );
              loop.setBody( assignment.getOperand() );

              // In this form the profile check runs last, on the fully built loop with its
              // location.
              expression.assign( state - position, loop );
              loop.setLocation( new SourceRange( tokens.get( position ), tokens.get( state - 1 ) ) );
              context.getProfile().validateLoop( loop );
              return expression;
            }
            else
            {
              throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( state ), new Object[0] );
            }

          }
          else
          {
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.KeywordRequired, true, tokens.get( state ), new Object[]{"do"} );
          }

        }
        else
        {
          throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, tokens.get( state ), new Object[0] );
        }

      default:
        return null;
    }

  }

}
