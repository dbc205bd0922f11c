/*
 * Parses a left-associative chain at one operator precedence level: an operand from the wrapped
 * rule, then operator-operand pairs whose operator token type is in the configured list. Each pair
 * wraps the result so far as the left child of a new OperatorExpression, so a - b - c becomes (a -
 * b) - c.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.OperatorExpression;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

/**
 * Parser which supports left-to-right expressions.
 */
public class BinaryOperatorRule extends BaseRule
{

  /**
   * Token types accepted as operators at this level.
   */
  private int[] operatorTypes;

  private BaseRule operand;

  /**
   * Create a new parser.
   *  
   * @param operand the rule for the operands.
   * @param operatorTypes the array with the supported operations.
   */
  public BinaryOperatorRule( BaseRule operand, int[] operatorTypes )
  {
    this.operatorTypes = operatorTypes;
    this.operand = operand;
  }

  @Override
  public ParsedOperand parse( int token0, ParserContext context ) throws FormulaException
  {
    List<Token> tokens = context.getTokens();
    int tokenPosition = token0;

    Token left = tokens.get( token0 );

    FormulaNode result;
    ParsedOperand leftOperand = this.operand.parse( token0, context );
    if( leftOperand != null )
    {
      result = leftOperand.getOperand();
      tokenPosition += leftOperand.getPosition();

      boolean valid = true;
      int code = 0;
      // The first token that is not a listed operator ends the chain and is not consumed.
      while( valid )
      {
        Token operator = tokens.get( tokenPosition );
        int type = operator.getType();

        valid = false;
        for( int more : this.operatorTypes )
        {
          if( more == type )
          {
            valid = true;
            code = opCodeByToken[type];
          }
        }

        if( valid )
        {

          // The pre-increment skips the operator; for a - b - c at 0 the loop ends with
          // tokenPosition 5 and a range over tokens 0 to 4.
          ParsedOperand rightOperand = this.operand.parse( ++tokenPosition, context );
          if( rightOperand != null )
          {
            tokenPosition += rightOperand.getPosition();

            SourceRange range = new SourceRange( tokens.get( token0 ), tokens.get( tokenPosition - 1 ) );
            result = new OperatorExpression( code, result, rightOperand.getOperand(), range );
          }
          else
          {
            String[] syntax = new String[operatorTypes.length];
            for( int i = 0; i < operatorTypes.length; i++ )
            {
              syntax[i] = context.getListener().getTokenName( operatorTypes[i] );
            }
            // An operator with no operand after it is reported at the token following the
            // operator.
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ValueRequired, true, tokens.get( tokenPosition ), new Object[0] );
          }
        }
      }

      // Without any operator the operand's own ParsedOperand is returned unchanged.
      if( result != leftOperand.getOperand() )
      {
        return new ParsedOperand( tokenPosition - token0, result );
      }
      return leftOperand;
    }

    return null;
  }

}
