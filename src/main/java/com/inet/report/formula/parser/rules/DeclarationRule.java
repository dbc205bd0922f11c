package com.inet.report.formula.parser.rules;

import java.util.List;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.AssignmentExpression;
import com.inet.report.formula.node.FormulaVariableHolder;
import com.inet.report.formula.node.OperatorExpression;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

/**
 * Parses a variable declaration: an optional scope modifier, a value type, optional array and optional markers,
 * the variable name and an optional assignment, which may be indexed.
 */
public class DeclarationRule extends BaseRule
{

  /**
   * Returns null when no value type is found, so other rules may be tried; a scope modifier
   * without a type throws instead. On success the count starts at the modifier or type token.
   */
  @Override
  public ParsedOperand parse( int position, ParserContext context ) throws FormulaException
  {
    List<Token> tokens = context.getTokens();
    int state = position;

    Token token = tokens.get( state );
    int tokenType = token.getType();

    Token modifierToken = null;
    Token valueTypeToken = null;
    Token variable = null;
    boolean isArray = false;

    // optional scope modifier
    switch( tokenType )
    {

      case 600:
      case 601:
      case 602:
        modifierToken = token;
        token = tokens.get( ++state );
        tokenType = token.getType();
        break;

      default:
        break;
    }

    // find out the type
    switch( tokenType )
    {

      case 610:
      case 611:
      case 612:
      case 613:
      case 614:
      case 615:
      case 616:
        valueTypeToken = token;
        // tokenType is not refreshed here; the checks below read token.getType() directly.
        token = tokens.get( ++state );
        break;

      default:
        break;
    }

    // no value type, so this is not a declaration
    if( valueTypeToken == null )
    {

      // a modifier without a value type is an error
      if( modifierToken != null )
      {
        throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TypeDefinitionRequired, true, token, new Object[0] );
      }
      return null;
    }

    variable = null;

    // lets see what kind of declaration we have
    if( modifierToken == null )
    {
      // When no modifier is written, this placeholder's type is the scope passed to
      // declareVariable.
      modifierToken = new Token( context.getDepth(), 0, 0, "", 0, 0 ); // only to avoid null checks
    }

    // array marker
    if( token.getType() == 621 )
    {
      isArray = true;
      token = tokens.get( ++state );
    }

    // optional marker
    boolean optional = false;
    if( token.getType() == 620 )
    {
      optional = true;
      token = tokens.get( ++state );
    }

    // array marker after the optional marker
    if( token.getType() == 621 && !isArray )
    {
      // The array marker is taken once, before or after the optional marker. A second one is not
      // consumed and then fails the name check with IdentifierRequired.
      isArray = true;
      token = tokens.get( ++state );
    }

    // and get the name
    if( token.getType() == 301 )
    {

      variable = token;
      token = tokens.get( ++state );
    }
    else
    {
      throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.IdentifierRequired, true, token, new Object[0] );
    }

    // The variable is declared before any initializer or index is parsed, and also for a bare
    // declaration.
    FormulaVariableHolder variableReader = context.declareVariable( modifierToken.getType(), valueTypeToken.getType(), isArray, null, optional, variable, false, false );
    ParsedOperand operand = null;

    // is the declaration a direct assign declaration?
    if( token.getType() == 708 )
    {
      // consume the token.
      ++state;

      // now parse the expression which generates the values.
      operand = RuleRegistry.assignmentRule.parse( state, context );
      if( operand != null )
      {
        // from the variable name to the end of the expression
        SourceRange range = new SourceRange( tokens.get( state - 2 ), tokens.get( state + operand.getPosition() - 1 ) );

        // Example: type at 0, name at 1, ASSIGN at 2, expression at 3..4: state is 3 and the count
        // is 3 + 2 - 0 = 5.
        operand.assign( state + operand.getPosition() - position, new AssignmentExpression( variableReader, operand.getOperand(), range ) );
        return operand;
      }
      else
      {
        throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, token, new Object[0] );
      }
    }

    // create a index assignment stuff.
    if( token.getType() == 91 )
    {

      // The name token, one before '['.
      int startPosition = state - 1;
      operand = RuleRegistry.indexRule.parse( state, context );
      if( operand != null )
      {

        // state now points at the token after the index.
        state += operand.getPosition();
        if( tokens.get( state ).getType() == 708 )
        {

          ++state;
          ParsedOperand right = RuleRegistry.assignmentRule.parse( state, context );
          if( right != null )
          {

            state += right.getPosition();
            Token endToken = tokens.get( state - 1 );

            SourceRange range = new SourceRange( tokens.get( startPosition ), endToken );
            AssignmentExpression node = new AssignmentExpression( variableReader, right.getOperand(), operand.getOperand(), range );

            right.assign( state - position, node );
            return right;
          }
          else
          {
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, token, new Object[0] );
          }
        }
        else
        {
          FormulaNode left = variableReader;
          // Without ASSIGN the result is an index access on the new variable. Its range starts at
          // position, so a modifier and type are included.
          SourceRange range = new SourceRange( tokens.get( position ), tokens.get( state - 1 ) );

          // index access on the declared variable without assignment
          FormulaNode right = operand.getOperand();
          FormulaNode node = new OperatorExpression( 134, right, left, range );

          operand.assign( state - position, node );
          return operand;
        }
      }
      else
      {
        throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.RangeIndexRequired, true, token, new Object[0] );
      }
    }

    return new ParsedOperand( state - position, variableReader );
  }
}
