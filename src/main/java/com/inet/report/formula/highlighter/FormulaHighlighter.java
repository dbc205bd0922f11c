/*
 * Splits formula text into highlight tokens with a start, length, line and kind. The public entry
 * points gather the text, formula type, variable table and return-variable name and hand them to
 * highlightTokens. It lexes the text and classifies each token by its lexer type; identifiers are
 * resolved in order against the function table, the given variables, and the engine's global and
 * shared variables. Created without an engine, no scopes exist and only functions and the given
 * variables are recognised.
 */
package com.inet.report.formula.highlighter;

import com.inet.report.PropertyFormula;
import com.inet.report.ReportBase;
import com.inet.report.ReportEngine;
import com.inet.report.PropertyFormula;
import com.inet.report.formula.FunctionScopes;
import com.inet.report.formula.FormulaEngine2;
import com.inet.report.formula.VariableTable;
import com.inet.report.formula.functions.FormulaException;
import com.inet.report.formula.functions.FunctionResolver;
import com.inet.report.formula.functions.TokenizerBase;
import com.inet.report.formula.functions.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * A formula highlighter splits a formula into tokens.
 */
public class FormulaHighlighter {

    private FunctionResolver functionTable;

    /**
     * Scopes of the engine's formula context; stays null when no engine is given.
     */
    private FunctionScopes context;

    /**
     * Creates a new instance of <code>FormulaHighlighter</code>
     * 
     * @param engine for binding functions or variables to types
     */
    private FormulaHighlighter( ReportEngine engine )
    {
        if( engine != null )
        {
            FormulaEngine2 funcEngine = ReportBase.formulaContextOf( engine );
            functionTable = funcEngine.getLookup();
            context = funcEngine.getScopes();
        }
        else
        {
            // Without an engine a resolver is built with null, and context stays null.
            functionTable = new FunctionResolver( null );
        }
    }

    /**
     * Creates a new instance of <code>FormulaHighlighter</code>
     * 
     * @param engine for binding functions or variables to types
     * @return instance of formula highlighter
     */
    public static FormulaHighlighter create( ReportEngine engine )
    {
        return new FormulaHighlighter( engine );
    }

    /**
     * Extracts the tokens from a given formula text.
     * 
     * @param formulaText The text of the formula
     * @param formulaType type for the FormulaTokenizer
     * @param args context for parameter and variables
     * @param considerObjects If set, the variables of the formula context are marked as well
     * @return the tokens
     */
    public List<FormulaToken> highlight( String formulaText, int formulaType, VariableTable args, boolean considerObjects )
    {
        return highlightTokens( formulaText, formulaType, null, args, considerObjects, "formula" );
    }

    /**
     * @param formula to color
     * @param expr currently unused
     * @return the tokens
     */
    public List<FormulaToken> highlightExpression( PropertyFormula formula, Object expr )
    {
        // The formula's identifier is the text lexed, its parent acts as the variable table, and
        // global and shared variables are considered.
        return highlightTokens( formula.getIdentifier(), formula.getFormulaType(), expr, formula.getParent(), true, "formula" );
    }

    /**
     * @param formula to color
     * @param name the formula text to color
     * @param expr currently unused
     * @return the tokens
     */
    public List<FormulaToken> highlightNamedExpression( PropertyFormula formula, String name, Object expr )
    {
        // Same as highlightExpression, but the given name is lexed instead of the identifier.
        return highlightTokens( name, formula.getFormulaType(), expr, formula.getParent(), true, "formula" );
    }

    /**
     * @param symbol formula to color
     * @return the tokens
     */
    public List<FormulaToken> highlightSymbol( PropertyFormula symbol )
    {
        // Variables come only from a symbol that is also a FunctionScopes; global and shared
        // variables are not considered, and the symbol's lowercased name becomes the return
        // variable.
        VariableTable args = null;
        if( symbol instanceof FunctionScopes )
        {
            args = ( (FunctionScopes)symbol ).getVariables();
        }
        return highlightTokens( symbol.getIdentifier(), symbol.getFormulaType(), null, args, false, symbol.getName().toLowerCase() );
    }

    private List<FormulaToken> highlightTokens( String formulaText, int formulaType, Object expr, VariableTable args, boolean considerObjects, String returnVariable )
    {
        // Turns off object lookups when there is no engine context, so the global and shared
        // checks below never touch a null context.
        considerObjects &= context != null;
        List<FormulaToken> result = new ArrayList<FormulaToken>();
        TokenizerBase tokenizer = TokenizerBase.newLexer( formulaType, true );
        List<Token> expressionTokens;
        try
        {
            expressionTokens = tokenizer.tokenize( formulaText );
        }
        catch( FormulaException ex )
        {// still return a list of token
            // On a lexing error the tokens the lexer holds are used instead, so faulty text still
            // gets highlighted.
            expressionTokens = tokenizer.getTokens();
        }
        for( Token token : expressionTokens )
        {
            // A token of type 1000 ends processing; it and all later tokens are left out.
            if( token.getType() == 1000 ) break;
            // With formula type 1002, semicolon tokens are skipped and get no highlight.
            if( token.getType() == ( ';' ) && formulaType == 1002 ) continue;
            // Any lexer type not matched below stays a reserved word.
            FormulaToken.TokenType type = FormulaToken.TokenType.reservedWord;
            int tokenType = token.getType();
            // Single-character tokens carry their character code as type, as the semicolon check
            // shows, so codes below 255 plus three listed codes count as operators.
            if( tokenType < 255 || tokenType == 710 || tokenType == 711 || tokenType == 708 )
            {
                type = FormulaToken.TokenType.operator;
            }
            else if( tokenType == 2000 )
            {
                type = FormulaToken.TokenType.comment;
            }
            else if( tokenType == 261 )
            {
                type = FormulaToken.TokenType.number;
            }
            else if( tokenType == 263 )
            {
                type = FormulaToken.TokenType.string;
            }
            else if( tokenType == 264 )
            {
                type = FormulaToken.TokenType.dateTime;
            }
            else if( tokenType == 300 )
            {
                type = FormulaToken.TokenType.fieldReference;
            }
            else if( tokenType == 301 )
            {
                // Lowercased so it compares with the return variable, which highlightSymbol
                // lowercases and which is otherwise the literal "formula".
                String content = token.getContent().toLowerCase();
                // Only for formula type 1002 may an identifier equal to the return variable be
                // marked as such; otherwise it goes on to normal resolution.
                if( formulaType == 1002 && content.equals( returnVariable ) )
                {
                    type = FormulaToken.TokenType.returnVariable;
                }
                else
                {
                    // Functions are resolved before variables, so an identifier that names both is
                    // shown as a function.
                    FunctionResolver.FunctionRef function = functionTable.resolve( content );
                    if( function != null )
                    {
                        switch( function.getType() )
                        {
                            case buildIn:
                                // A built-in whose index is below 2000 is a function, any other
                                // built-in a constant.
                                type = function.getIndex() < 2000 ? FormulaToken.TokenType.function : FormulaToken.TokenType.constant;
                                break;
                            case userFunction:
                                type = FormulaToken.TokenType.userFunction;
                                break;
                            case userJavaFunction:
                                type = FormulaToken.TokenType.userJavaFunction;
                                break;
                            case userConstant:
                                type = FormulaToken.TokenType.constant;
                                break;
                        }
                    }
                    else if( args != null && args.findByName( content ) != null )
                    {
                        // The given table is checked before globals and shared variables, though
                        // all three yield the same kind.
                        type = FormulaToken.TokenType.variable;
                    }
                    else if( considerObjects && context.getGlobals().findByName( content ) != null )
                    {
                        type = FormulaToken.TokenType.variable;
                    }
                    else if( considerObjects && context.getSharedVariables().findByName( content ) != null )
                    {
                        type = FormulaToken.TokenType.variable;
                    }
                    else
                    {
                        type = FormulaToken.TokenType.unknown;
                    }
                }
            }
            // The lexer's row becomes the token's line; the constructor takes line before type.
            FormulaToken highlight = new FormulaToken( token.getIndex(), token.getLength(), token.getRow(), type );
            result.add( highlight );
        }
        return result;
    }
}
