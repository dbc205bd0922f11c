package com.inet.report.formula.functions;

import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.FormulaConstant;
import com.inet.report.formula.node.FormulaVariable;
import com.inet.report.formula.parser.rules.ParserTable;

import java.util.List;

/**
 * Parses a formula and wraps the parsed operand in a variable named after the function.
 *
 */
public class FormulaParser extends SyntaxParser {

    /**
     * Builds the formula node from the tokens.
     * 
     * @param parserTokens all tokens
     * @param parserContext the parser
     * @return the formula node or null
     * @throws FormulaException can fail during parsing
     */

    private FormulaNode buildFormula( List<Token> parserTokens, ParserContext parserContext ) throws FormulaException
    {

        // Name of the wrapper variable. It is "formula" when the context has no function name.
        String floatName = parserContext.getFormulaContext().getFunctionName() != null
                        ? parserContext.getFormulaContext().getFunctionName() : "formula";

        // declare a local variable (602 = LOCAL) with the function name
        try
        {
            // Declared before parseOperand() so the name is already known while the body is
            // parsed. The synthetic identifier token covers offsets 0 to the length of the name.
            parserContext.declareVariable( 602, 0, false, null, false,
                new Token( 301, 0, floatName.length(), floatName, 0, 0 ) );
        }
        catch( ReportException2 e )
        {
            // A failed declaration is only reported, and parsing still goes on.
            ReportHelper.error( e );
        }

        ParsedOperand node = ParserTable.rootParser.parse( 0, parserContext );
        if( node != null && node.getOperand() != null )
        {
            FormulaNode formula = node.getOperand();

            // a constant of kind 2500 gives no formula
            if( formula instanceof FormulaConstant && ( (FormulaConstant)formula ).getKind() == 2500 )
            {
                return null;
            }

            // Needs at least one token. Tokens from tokenize() always end with the end token, so
            // the range runs from the first token to that one.
            FormulaVariable var = new FormulaVariable( new SourceRange( parserTokens.get( 0 ), parserTokens.get( parserTokens.size() -1 ) ), floatName );
            var.setFormula( formula );
            return var;
        }
        return null;
    }

    @Override
    public FormulaNode parse( String source, ParserContext targetContext ) throws FormulaException
    {
        // Each call uses a new tokenizer, which is set as listener before the source is tokenized.
        TokenizerBase tokenizer = TokenizerBase.forSyntax( 1002 );
        targetContext.setListener( tokenizer );
        List<Token> tokens = tokenizer.tokenize( source );
        targetContext.setTokens( tokens );
        return buildFormula( tokens, targetContext );
    }
    
    @Override
    public List<Token> tokenize( String source ) throws FormulaException
    {
        TokenizerBase tokenizer = TokenizerBase.forSyntax( 1002 );
        return tokenizer.tokenize( source );
    }
    
    @Override
    public FormulaNode parseTokens( List<Token> tokens, ParserContext targetContext ) throws FormulaException
    {
        targetContext.setListener( TokenizerBase.forSyntax( 1002 ) );
        targetContext.setTokens( tokens );
        return buildFormula( tokens, targetContext );
    }

}
