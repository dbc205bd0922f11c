/*
 * Turns a token of type 300 into a FieldFormula from the token's content and has the context's
 * profile validate it. It then wraps that node in a dot operator for each following member access
 * that RuleRegistry.indexRule accepts. Any other token yields null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.FieldFormula;
import com.inet.report.formula.node.OperatorExpression;
import com.inet.report.formula.functions.ParsedOperand;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.Token;

import java.util.List;

public class StringParser extends BaseRule {
	
	@Override
	public ParsedOperand parse(int pos, ParserContext ctx)
			throws FormulaException {
		List<Token> tokens = ctx.getTokens();
		Token tok = tokens.get(pos);

		
		if (tok.getType() == 300) {
			FieldFormula fieldFormula = new FieldFormula(tok.getContent(), tok.getSpan());
			// Validation runs before member accesses are parsed, so it is given only the bare
			// field reference.
			ctx.getProfile().validateFieldRef( fieldFormula );
			ParsedOperand po = new ParsedOperand(1, fieldFormula);

			ParsedOperand tmp = null;
			int tmpPos = pos + 1;
			// append following member accesses as dot operators
			while ((tmp = RuleRegistry.indexRule.parse(tmpPos, ctx)) != null) {
				tmpPos = tmpPos + tmp.getPosition();
				// Each access becomes the first operand over the chain built so far. The position
				// grows from 1 to cover every consumed token.
				po.assign(tmpPos - pos, new OperatorExpression(
						134, tmp.getOperand(), po.getOperand(),
						new SourceRange(tokens.get(pos), tokens.get(tmpPos-1))));
			}
			return po;
		}
		
		return null;
	}
}
