/*
 * Parses syntax-1001 formulas. A new FormulaTokenizer turns the code into tokens, and the token
 * list and a listener are stored in the ParserContext. createCall then runs the registry's default
 * rule over that context and wraps the resulting operand in a FormulaVariable.
 */
package com.inet.report.formula.functions;

import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.parser.rules.RuleRegistry;
import com.inet.report.formula.node.FormulaConstant;
import com.inet.report.formula.node.FormulaVariable;

import java.util.List;

public class FormulaParser2 extends SyntaxParser {

    /**
     * Works only on the tokens already stored in funcs, so they must be set first. It returns null
     * when the rule yields no operand or a constant of kind 2500.
     */
    private FormulaNode createCall( List<Token> tokens, ParserContext funcs ) throws com.inet.report.formula.FormulaException {
        ParsedOperand rule = RuleRegistry.defaultRule.parse( 0, funcs );
        if( rule == null || rule.getOperand() == null ) {
            return null;
        }
        FormulaNode operand = rule.getOperand();
        if( operand instanceof FormulaConstant ) {
            int kind = ((FormulaConstant)operand).getKind();
            if( kind == 2500 ) {
                return null;
            }
        }
        // The range runs from the first token to the last, which for tokenize output is the EOF
        // token; an empty list would throw here.
        FormulaVariable var = new com.inet.report.formula.node.FormulaVariable( new SourceRange( tokens.get( 0 ), tokens.get( tokens.size() - 1 ) ), null );
        if( operand == null ) {
            var.setCachedType( 11 );
        }
        var.setFormula( rule.getOperand() );
        return var;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNode parse( final String code, ParserContext funcs ) throws com.inet.report.formula.FormulaException {
        // tokenize
        TokenizerBase tokenizer = TokenizerBase.forSyntax( 1001 );
        // Both are set before createCall, because the rule reads nothing but the context.
        funcs.setListener( tokenizer );
        List<Token> tokens = tokenizer.tokenize( code );
        funcs.setTokens( tokens );

        // parse
        return createCall( tokens, funcs );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Token> tokenize( String formula ) throws com.inet.report.formula.FormulaException {
        // Each call builds a new tokenizer, because a tokenizer keeps appending to its own
        // inherited list.
        return TokenizerBase.forSyntax( 1001 ).tokenize( formula );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNode parseTokens( List<Token> tokens, ParserContext funcs ) throws com.inet.report.formula.FormulaException {
        funcs.setListener( TokenizerBase.forSyntax( 1001 ) );
        funcs.setTokens( tokens );
        return createCall( tokens, funcs );
    }

}
