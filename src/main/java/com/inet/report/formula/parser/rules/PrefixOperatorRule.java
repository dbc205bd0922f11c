package com.inet.report.formula.parser.rules;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.OperatorExpression;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

/**
 * Parser for a unary operator which stands before its operand.
 * 
 * @see #PrefixOperatorRule(BaseRule, int)
 * @see OperatorExpression
 * 
 */
public class PrefixOperatorRule extends BaseRule
{

  private int tokenType;
  private BaseRule operand;

  /**
   * Create a new parser where the operator is on the left.
   * 
   * @param toParse the rule for the operand.
   * @param tokenType the token type of the related operator.
   * @see BaseRule#opCodeByToken
   */
  public PrefixOperatorRule( BaseRule toParse, int tokenType )
  {
    this.tokenType = tokenType;
    this.operand = toParse;
  }

  /**
   * Consumes one operator token of this rule's type plus one operand. Any other token is passed to
   * the operand rule, and its result, including null, is returned as it is.
   */
  @Override
  public ParsedOperand parse( int position, ParserContext context ) throws FormulaException
  {
    List<Token> tokens = context.getTokens();

    Token token = tokens.get( position );
    if( token.getType() == tokenType )
    {
      ParsedOperand operand = this.operand.parse( position + 1, context );
      if( operand != null )
      {
        // Operator at position and an operand of n tokens at position + 1 .. position + n, so the
        // range ends at position + n and the count is n + 1. The node has no left operand.
        OperatorExpression node = new OperatorExpression( opCodeByToken[tokenType], null, operand.getOperand(), new SourceRange( token, tokens.get( position + operand.getPosition() ) ) );
        return new ParsedOperand( operand.getPosition() + 1, node );
      }
      else
      {
        // An operator with no operand throws, reported at the token after the operator.
        throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.VariableRequired, true, tokens.get( position + 1 ), new Object[0] );
      }
    }
    else
    {
      // pass through
      ParsedOperand operand = this.operand.parse( position, context );
      if( operand != null )
      {
        return operand;
      }
    }
    return null;
  }

}
