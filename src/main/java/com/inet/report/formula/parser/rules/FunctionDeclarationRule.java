package com.inet.report.formula.parser.rules;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.AssignmentExpression;
import com.inet.report.formula.node.FormulaVariableHolder;
import com.inet.report.formula.node.ParameterList;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

/**
 * Liest eine Funktionsdeklaration.<br>
 * Das erste Token muss 350 sein.<br>
 * FORMAT: <i>function [FunctionName](param_defs) [return_type]</i><br>
 */
public class FunctionDeclarationRule extends BaseRule
{
    /**
     * Each parameter is parsed with this rule. Its getPosition() is used as the number of tokens
     * consumed, which is why it is added to p.
     */
    private final BaseRule operandRule;
    private final boolean typed;

    /**
     * Creates a new FunctionDeclarationRule
     * 
     * @param ruleOperand Operand Rule
     * @param typed Um den Rückgabetypen am Ende zu unterstützen
     */
    public FunctionDeclarationRule( BaseRule ruleOperand, boolean typed )
    {
        operandRule = ruleOperand;
        this.typed = typed;
    }

    /**
     * check for function declarations
     * 
     * @param pos token position
     * @param context reader context
     * @return a Formula object or null
     * @throws com.inet.report.formula.FormulaException
     * @see BaseRule#parse(int, ParserContext)
     */
    @Override
    public ParsedOperand parse( int pos, ParserContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();
        int p = pos;
        // p always runs one past the token just read. pos stays on the keyword so that the range
        // and the consumed count are measured from it.
        Token t = tokens.get( p++ );
        if( t.getType() != 350 ) // function
        {
            return null;
        }

        // Bei Typunterstützung darf zuerst der Funktionsname folgen
        t = tokens.get( p++ );
        // In typed mode a name may stand between the keyword and the opening parenthesis. In
        // untyped mode the token after the keyword must already be the parenthesis.
        if( typed && t.getType() != 40 ) // (
        {
            if( t.getType() != 301 ) // identifier
            {
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, t, context.getFormulaContext().getFunctionName() );
            }
            t = tokens.get( p++ );
        }

        // Klammer Auf muss folgen
        if( t.getType() != 40 )
        {
            throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, t, context.getListener().getTokenName( 40 ) );
        }

        // ParameterList obj
        ParameterList parameterList = new ParameterList( null );

        // alles bis zur schliessenden Klammer muss den Formeltoken nun entsprechen
        boolean optional = false;
        // Peek without advancing. If a closing parenthesis follows at once, the list is empty and
        // p stays on it.
        t = tokens.get( p );
        if( t.getType() != 41 ) // )
        {
            // Optional Auf nur ein Token möglich
            if( t.getType() == 351 ) // optional
            {
                optional = true;
                // The pre-increment moves p onto the token after the keyword, where the operand
                // rule starts.
                t = tokens.get( ++p );
            }

            // ein Operand muss nun stehen
            ParsedOperand operand = operandRule.parse( p, context );
            if( operand == null )
            {
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, t );
            }

            // Als ein Parameter dem Ergebnis hinzufügen
            if( typed )
            {
                // A default value is read where the operand ends. The returned count then covers
                // operand, = and value, so p moves past all of them.
                operand = parseAssignmentSuffix( operand, p + operand.getPosition(), context );
            }
            p += operand.getPosition();
            parameterList.addParameter( operand.getOperand(), optional );

            // jetzt alle weiteren bis ) Parameter lesen
            for( t = tokens.get( p ); t.getType() != 41; t = tokens.get( p ) )
            {
                // Jetzt muss ein Komma folgen
                if( t.getType() != 44 ) // ,
                {
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TokenMismatch, false, t, context.getListener().getTokenName( 44 ) );
                }

                // 1 Token nach vorn, das nächtse Element sollte der Operand sein
                t = tokens.get( ++p );
                // optional is never reset. Once a parameter is optional, every later one must also
                // carry the keyword, or KeywordRequired is raised.
                if( t.getType() == 351 )
                {
                    optional = true;
                    t = tokens.get( ++p );
                }
                else if( optional )
                {
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.KeywordRequired, true, t, "optional" );
                }

                // ein Operand muss nun stehen
                operand = operandRule.parse( p, context );
                if( operand == null )
                {
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ExpressionRequired, true, t );
                }

                // Nun eventuell einen Vorgabewert lesen, wenn unterstützt
                if( typed )
                {
                    operand = parseAssignmentSuffix( operand, p + operand.getPosition(), context );
                }

                // Als ein Parameter dem Ergebnis hinzufügen
                p += operand.getPosition();
                parameterList.addParameter( operand.getOperand(), optional );
            }
        }

        // gesamte klammer content durch Komma durchgegangen
        // jetzt muss ) folgen und fertig
        p++;

        // Wenn Typen unterstützt sind, kann nun eine Typ Deklaration folgen
        if( typed && tokens.get( p ).getType() == 604 )
        {
            t = tokens.get( ++p );
            // Only the seven listed type tokens are accepted after the type marker. Any other
            // token raises TypeDefinitionRequired.
            switch( t.getType() )
            {
                case 610:
                case 611:
                case 612:
                case 613:
                case 614:
                case 615:
                case 616:
                    parameterList.setReturnType( context.resolveType( t.getType() ) );
                    p++;
                    break;
                default:
                    throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.TypeDefinitionRequired, true, t );
            }
        }
        parameterList.setLocation( new SourceRange( tokens.get( pos ), tokens.get( p ) ) );

        // fertig
        return new ParsedOperand( p - pos, parameterList );
    }

    /**
     * Lese ein =<OP> nachfolgendes Element.
     * 
     * @param operand operand
     * @param p position
     * @param context context
     * @return formula-operand
     * @throws FormulaException FormulaException
     */
    private ParsedOperand parseAssignmentSuffix( ParsedOperand operand, int p, ParserContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();
        // p must point at the token right after the parameter operand. Without = the operand is
        // returned unchanged.
        Token t = tokens.get( p );
        if( t.getType() == 61 ) // =
        {
            // Zuweisung eines Vorgabewertes
            p++;
            ParsedOperand p2 = ParserTable.booleanExpression.parse( p, context );
            if( p2 == null )
            {
                throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.ValueRequired, true, tokens.get( p ) );
            }
            // Step back over = and the operand to reach its first token. Example: a one-token
            // operand at 5 with = at 6 gives p = 7, and 7 - 1 - 1 = 5.
            SourceRange span = new SourceRange( tokens.get( p - operand.getPosition() - 1 ), tokens.get( p + p2.getPosition() ) );
            // The operand must be a FormulaVariableHolder, or the cast throws ClassCastException.
            AssignmentExpression assign = new AssignmentExpression( (FormulaVariableHolder)operand.getOperand(), p2.getOperand(), span );
            // Count = operand tokens + 1 for = + value tokens, for example 1 + 1 + 2 = 4.
            return new ParsedOperand( operand.getPosition() + p2.getPosition() + 1, assign );
        }
        return operand;
    }
}
