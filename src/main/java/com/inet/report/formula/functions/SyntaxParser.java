package com.inet.report.formula.functions;

import com.inet.report.formula.FormulaNode;

import java.util.List;

/**
 * A parser for formula expression
 */
public abstract class SyntaxParser {

    /**
     * Create a parser for the given syntax.
     * 
     * @param syntax The syntax
     * @return The parser
     */
    public static SyntaxParser forSyntax( int syntax ) {
        // Returns a new parser on each call; 1002 is FormulaParser1 and 1001 is FormulaParser2.
        // Other values throw IllegalArgumentException with no message. The codes match
        // TokenizerBase.newLexer.
        switch( syntax ) {
            case 1002:
                return new com.inet.report.formula.functions.FormulaParser();
            case 1001:
                return new com.inet.report.formula.functions.FormulaParser2();
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Parse the formula code and return the generated formula ast
     * 
     * @param code the formula source code
     * @param parserContext The context with the dynamic parts
     * @return a node object that can evaluate the source code
     * @throws com.inet.report.formula.FormulaException if the source code contains syntax errors or a undefined function
     */
    public abstract FormulaNode parse( String code, ParserContext parserContext ) throws com.inet.report.formula.FormulaException;

    /**
     * Tokenize the formula code
     * 
     * @param code the formula source code
     * @return a list of symentic tokens
     * @throws com.inet.report.formula.FormulaException if the source code contains syntax errors
     */
    public abstract List<Token> tokenize( String code ) throws com.inet.report.formula.FormulaException;

    /**
     * Parse the formula tokens and return the generated formula ast
     * 
     * @param tokens the token list
     * @param parserContext The context with the dynamic parts
     * @return a node object that can evaluate the source code
     * @throws com.inet.report.formula.FormulaException if the source code contains syntax errors or a undefined function
     */
    public abstract FormulaNode parseTokens( List<Token> tokens, ParserContext parserContext ) throws com.inet.report.formula.FormulaException;

}
