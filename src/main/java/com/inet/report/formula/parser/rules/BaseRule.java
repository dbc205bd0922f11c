package com.inet.report.formula.parser.rules;

import java.util.List;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.node.FormulaConstant;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;
import com.inet.report.formula.numeric.BigNumber;

/**
 * Base of the parser rules. A rule returns null when it does not apply at a position, and
 * otherwise a ParsedOperand whose position is the number of tokens consumed.
 */
public abstract class BaseRule
{

  /**
   * Maps a token type to the operation code of the operator expression built for it.
   * @see BinaryOperatorRule
   * @see PrefixOperatorRule
   */
  static final int[] opCodeByToken;
  static
  {
    // Token types index this table directly, so every operator token type must be below 1000. A
    // type with no entry yields operation code 0.
    opCodeByToken = new int[1000];
    opCodeByToken[704] = 109;
    opCodeByToken[703] = 112;
    opCodeByToken[705] = 114;
    opCodeByToken[706] = 115;
    opCodeByToken[707] = 116;
    opCodeByToken[702] = 124;
    opCodeByToken[701] = 132;
    opCodeByToken[700] = 133;
    opCodeByToken[714] = 135;
    opCodeByToken[61] = 141;
    opCodeByToken[709] = 142;
    opCodeByToken[62] = 143;
    opCodeByToken[711] = 144;
    opCodeByToken[60] = 145;
    opCodeByToken[710] = 146;
    opCodeByToken[38] = 150;
    opCodeByToken[500] = 170;
    opCodeByToken[502] = 171;
    opCodeByToken[501] = 172;
    opCodeByToken[503] = 173;
    opCodeByToken[506] = 174;
    opCodeByToken[507] = 175;
    opCodeByToken[504] = 176;
    opCodeByToken[505] = 177;
    opCodeByToken[45] = 181;
    opCodeByToken[43] = 182;
    opCodeByToken[712] = 190;
    opCodeByToken[92] = 200;
    opCodeByToken[47] = 210;
    opCodeByToken[42] = 211;
    opCodeByToken[37] = 212;
    opCodeByToken[45] = 181;
    opCodeByToken[36] = 230;
    opCodeByToken[94] = 240;
  }


  /**
   * Parse the expression at the given token position.
   * 
   * @param token the token offset.
   * @param context the parser context to resolve the token.
   * @return the result or <code>null</code> if this parser does not parse this
   *         position. The result refers only to the tokens which were parsed by this parser.
   * @throws FormulaException throws if the formula is not valid.
   */
  public abstract ParsedOperand parse( int token, ParserContext context ) throws FormulaException;

  /**
   * Consume and skip the line sequence.
   * 
   * @param token the offset which expects a line sequence.
   * @param context the formula parser and its token list.
   * @return the position of the first token after the skipped tokens.
   * @throws FormulaException if no line sequence is on the current token position.
   */
  protected int skipLinebreaks( int token, ParserContext context ) throws FormulaException
  {
    int tokenPosition = token;
    List<Token> tokens = context.getTokens();

    int type;
    do
    {
      // Stops after reading the first token that is neither of the two break types.
      type = tokens.get( tokenPosition++ ).getType();
    }
    while( ( type == 58 || type == 59 ) && type != 1000 );

    // Only one token was read, so the start position held no line break.
    if( tokenPosition == token + 1 )
    {
      throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.LinebreakRequired, true, tokens.get( token ), new Object[0] );
    }

    // Example: token 5 with breaks at 5 and 6: tokens 5 to 7 are read, tokenPosition ends at 8,
    // and 7 is returned.
    return --tokenPosition;
  }

  /**
   * Create a constant number from a literal token.
   * 
   * @param token the number literal token.
   * @return the new constant parsed operand.
   * @throws FormulaException if the number is invalid.
   */
  public ParsedOperand parseNumber( Token token ) throws FormulaException
  {
    try
    {
      String number = token.getContent();

      // A number literal is always a single token.
      return new ParsedOperand( 1, new FormulaConstant( BigNumber.parse( number ), 0, token.getSpan() ) );
    }
    catch( NumberFormatException nfe )
    {

      // The literal text is carried into the error.
      throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.NumberFormatError, false, token, new Object[]{token.getContent()} );
    }
  }
}
