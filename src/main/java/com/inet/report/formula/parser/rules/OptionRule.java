/*
 * Parses an option statement of exactly three tokens, the option keyword, a name of one of two
 * accepted token types and a number literal, into an OptionNode holding the evaluated number.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException2;
import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.FormulaConstant;
import com.inet.report.formula.node.OptionNode;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

/**
 * Parses an option statement with a numeric value.
 */
public class OptionRule extends BaseRule
{
  /**
   * 
   * <pre>
   *   option := OPTION name NUMBER
   * </pre>
   */
  @Override
  public ParsedOperand parse( int token, ParserContext context ) throws FormulaException
  {
    List<Token> tokens = context.getTokens();
    int tokenPosition = token;

    // The first token is consumed before the check; if it is not the option keyword, null lets the
    // caller try another rule.
    Token token0 = tokens.get( tokenPosition++ );
    if( token0.getType() == 730 )
    {
      Token name = tokens.get( tokenPosition++ );
      if( name.getType() == 432 || name.getType() == 352 )
      {
        Token key = tokens.get( tokenPosition++ );
        if( key.getType() != 261 )
        {
          throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, true, key, new Object[]{"number"} );
        }
        Object value = null;
        try
        {
          // parseNumber raises NumberFormatError for an unparsable literal; the constant is then
          // evaluated with no context, and a failure there becomes UnsupportedUseOf naming the
          // option and the literal.
          FormulaConstant operand = (FormulaConstant)parseNumber( key ).getOperand();
          value = operand.evaluate( null );
        }
        catch( ReportException2 e )
        {
          throw FormulaException.create( ErrorCode.UnsupportedUseOf, key.getSpan(), "OPTION " + name.getContent(), key.getContent() );
        }
        SourceRange range = new SourceRange( token0, key );
        return new ParsedOperand( 3, new OptionNode( name, value, range ) );
      }

      // Any other name token is a mismatch whose message expects "loop / recursion".
      throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, true, name, new Object[]{"loop / recursion"} );
    }
    return null;
  }

}
