/*
 * Evaluates one of three conditional forms, chosen by kind. The first is an if-then-else over
 * condition, thenValue and elseValue. The second is a select that compares the value of condition
 * against each entry of conditions and yields the paired entry of values. The third is a
 * multi-value if that yields the value paired with the first true entry of conditions; it and the
 * select fall back to defaultValue when nothing matches. Callers build the node through the
 * setters. getResultType fills the cached type codes, and evaluate and optimize2 call it
 * themselves while initialized is false and the context is not returning. optimize2 runs on a copy
 * made by copy, folds constant branches away where it can, and otherwise returns the node itself.
 */
package com.inet.report.formula.node;

import com.inet.report.RangeValue;
import com.inet.report.ReportException2;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.SqlDialect;
import com.inet.report.error.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * If-Then-Else, Select and multi-value If structure
 */

public class ConditionalExpression extends BaseFormulaNode implements Serializable {
	/**
	 * Selects which fields are used: IF uses condition, thenValue and elseValue; SELECT uses
	 * condition, conditions, values and defaultValue; MULTIIF evaluates only conditions, values
	 * and defaultValue.
	 */
	public enum ConditionalType {
		/**
		 * If then Else
		 */
		IF, 
		/**
		 * Select Case 
		 */
		SELECT,
		/**
		 * Multivalue If
		 */
		MULTIIF
	}
	private ConditionalType kind;

	/**
	 * Type code of condition; Integer.MIN_VALUE means not yet computed, which getResultType uses
	 * to tell a missing condition from one whose type is already cached.
	 */
	private int conditionType = Integer.MIN_VALUE;
	private FormulaNode condition;

	private FormulaNode thenValue;
	private FormulaNode elseValue;

	/**
	 * Set at the start of getResultType, so evaluate and optimize2 trigger type computation only
	 * once per instance; copy carries the flag over.
	 */
	private boolean initialized = false;
	/**
	 * For IF this is the type of thenValue; for SELECT and MULTIIF getResultType overwrites it
	 * with the type of the last non-null value, which becomes the result type.
	 */
	private int thenType = Integer.MIN_VALUE;
	private int elseType = Integer.MIN_VALUE;

	/**
	 * Parallel arrays for SELECT and MULTIIF: conditions[i] pairs with values[i]. The arrays may
	 * differ in length, and a match at an index past the end of values yields null.
	 */
	private FormulaNode[] conditions;
	private FormulaNode[] values;
	private FormulaNode defaultValue;
	/**
	 * Allocated by setConditions and setValues to the length of their node arrays and filled by
	 * getResultType; entries for null nodes keep 0.
	 */
	private int[] conditionTypes;
	private int[] valueTypes;
	private int defaultType;

	public ConditionalExpression(ConditionalType kind) {
		// No source location is known here; it can be supplied later through setLocation.
		super(null);
		this.kind = kind;
	}

	@Override
	public Object evaluate(EvalContext ctx) throws ReportException2 {
		// Fills the cached type codes before their first use here, since every branch below passes
		// them to DateTimeFunctions.evaluate.
		if (!initialized && !ctx.isReturning()) { 
			getResultType(ctx);
		}
		switch (kind) {
		case IF: {
			// A missing condition yields null only at context depth 0; at other depths the null
			// condition is handed on to DateTimeFunctions.evaluate.
			if (condition == null && ctx.getDepth()==0) {
				return null;
			}
			Object value = DateTimeFunctions.evaluate(condition, getLocation(), conditionType, ctx);
			// A condition that evaluates to anything other than a Boolean, including null, takes
			// the else branch.
			if (value instanceof Boolean) {
				if (((Boolean) value).booleanValue()) {
					return DateTimeFunctions.evaluate(thenValue, getLocation(), thenType, ctx);
				}
				else {
					return DateTimeFunctions.evaluate(elseValue, getLocation(), thenType, ctx);
				}
			}
			else {
				return DateTimeFunctions.evaluate(elseValue, getLocation(), thenType, ctx);    // else is optional (null)
			}
		}
		case SELECT: {
			// max covers the longer of the two arrays so that a case without a paired value is
			// still compared; with conditions null the loop does not run and only defaultValue can
			// answer.
			int max = 0;
			if (conditions != null) {
				max = conditions.length > values.length ? conditions.length : values.length;
			}
			if (condition == null && ctx.getDepth()==0) {
				return null;
			}
			Object comparisonValue = DateTimeFunctions.evaluate(condition, getLocation(), conditionType, ctx);

			// String comparison ignores case, e.g. a comparison value "abc" matches a case value
			// "ABC".
			boolean isString = comparisonValue instanceof String;

			// Numbers are widened to Double on both sides, so that, for example, a Long 3 equals
			// an Integer 3 or a Double 3.0.
			if (comparisonValue instanceof Number) {
				comparisonValue = new Double(((Number) comparisonValue).doubleValue());
			}

			for (int i = 0; i < max; i++) {
				Object value = null;
				// Indexes beyond conditions are skipped, so a longer values array adds no extra
				// cases.
				if (i < conditions.length) {
					value = DateTimeFunctions.evaluate(conditions[i], getLocation(), conditionTypes[i], ctx);

					// When the comparison value is a String, only a case-insensitive String match
					// counts; range cases are not tried on this path.
					if (isString) {
						if (value instanceof String && comparisonValue instanceof String && ((String) comparisonValue).equalsIgnoreCase((String) value)) {
							if (i < values.length) {
								return DateTimeFunctions.evaluate(values[i], getLocation(), valueTypes[i], ctx);
							}
							else {
								return null;
							}
						}
					}
					else if (comparisonValue != null) {
						if (value instanceof Number) {
							//convert long to double
							value = new Double(((Number) value).doubleValue());
						}

						if (comparisonValue.equals(value)) {
							if (i < values.length) {
								return DateTimeFunctions.evaluate(values[i], getLocation(), valueTypes[i], ctx);
							}
							else {
								return null;
							}
						}

						// A case that evaluates to a RangeValue and was not equal is tested by an
						// OperatorExpression built from the condition and case nodes, so both
						// nodes are evaluated again for this test.
						if (value instanceof RangeValue) {
							// dynamic comparison against a range
							Object result = null;
							SourceRange loc;
							// The range test is located at the case node when it carries a
							// location, otherwise at SourceRange(0, 0, 0, 0).
							if (conditions[i]!=null && conditions[i] instanceof FormulaTreeNode) {
								loc = ((FormulaTreeNode) conditions[i]).getLocation();
							} else {
								loc = new SourceRange(0, 0, 0, 0);
							}
							if (new OperatorExpression(135, condition, conditions[i], loc).evaluate(ctx) == Boolean.TRUE) {
								if (i < values.length) {
									return DateTimeFunctions.evaluate(values[i], getLocation(), valueTypes[i], ctx);
								}
								else {
									return null;
								}
							}
						}
					}
					else {
						// a null comparison value matches a null case value
						if (value == null) {
							// Here a null comparison value matching a null case also returns null
							// when the paired value node itself is null.
							if (i < values.length && values[i]!=null) {
								return DateTimeFunctions.evaluate(values[i], getLocation(), valueTypes[i], ctx);
							}
							else {
								return null;
							}
						}
					}
				}
			}

			// No case matched, so the default branch answers, or null when there is none.
			if (defaultValue != null) {
				return DateTimeFunctions.evaluate(defaultValue, getLocation(), defaultType, ctx);
			}
			break;
		}
		case MULTIIF: {
			// MULTIIF reads both arrays directly. Each condition result is cast to Boolean, and
			// null counts as false. The first true condition wins, and later conditions are not
			// evaluated.
			int max = conditions.length > values.length ? conditions.length : values.length;
			for (int j = 0; j < max; j++) {
				if (j < conditions.length) {
					Boolean value = (Boolean) DateTimeFunctions.evaluate(conditions[j], getLocation(), conditionTypes[j], ctx);
					if (value != null && value.booleanValue()) {
						if (j < values.length) {
							return DateTimeFunctions.evaluate(values[j], getLocation(), valueTypes[j], ctx);
						}
						else {
							return null;
						}
					}
				}
			}

			if (defaultValue != null) {
				return DateTimeFunctions.evaluate(defaultValue, getLocation(), defaultType, ctx);
			}
			break;
		}
		default:
		}
		return null;
	}

	@Override
	public int getResultType(EvalContext ctx) throws ReportException2 {
		// Set before validation, so a call that throws still leaves initialized true and evaluate
		// will not call this again.
		initialized = true;
		switch (kind) {
		case IF:
			// The Integer.MIN_VALUE check lets a node whose condition type is already cached, e.g.
			// a copy, pass without a condition node.
			if (condition == null && conditionType == Integer.MIN_VALUE) {
				throw FormulaException.create(ErrorCode.IfMissingCondition, getLocation(), "if");
			}
			if (thenValue == null && thenType == Integer.MIN_VALUE) {
				throw FormulaException.create(ErrorCode.IfMissingThen, getLocation());
			}
			if (condition != null) {
				conditionType = condition.getResultType(ctx);
			}
			// Only type code 8 is accepted as a condition; anything else is reported as
			// BooleanConditionReq at the condition's source.
			if (conditionType != 8) {
				throw FormulaException.create(ErrorCode.BooleanConditionReq, DateTimeFunctions.currentSource(condition, getLocation()));
			}

			if (thenValue != null) {
				thenType = thenValue.getResultType(ctx);
			}

			// -1 from a branch is passed up unchanged, and the else branch is then not inspected.
			if (thenType == -1) {
				// SPECIAL CASE: part of arguments are init
				return -1;
			}

			if (elseValue != null) {
				elseType = elseValue.getResultType(ctx);
				if (elseType == -1) {
					// SPECIAL CASE: part of arguments are init
					return -1;
				}

				// The mixed pairs 15/9 and 6/7 resolve to 9 and 7 in either order. Any other
				// mismatch throws only in a silent context and only when both codes are below
				// 1024. Otherwise thenType is returned, e.g. then 6 and else 12 in a non-silent
				// context give 6.
				if ((thenType == 15 && elseType == 9)
						|| (thenType == 9 && elseType == 15)) {
					return 9;
				}
				else if ((thenType == 6 && elseType == 7)
						|| (thenType == 7 && elseType == 6)) {
					return 7;
				}
				else if (ctx.isSilent() && thenType != elseType && thenType < 1024 && elseType < 1024) {
					throw FormulaException.create(ErrorCode.IfDifferentValueType, getLocation());
				}
			}
			return thenType;

		case SELECT:
			if (condition == null && conditionType == Integer.MIN_VALUE) {
				throw FormulaException.create(ErrorCode.IfMissingCondition, getLocation(), "select");
			}
			if (condition != null) {
				conditionType = condition.getResultType(ctx);
			}
			// Returning here leaves conditionTypes and valueTypes as they were, since the case
			// types are computed only after this check.
			if (conditionType == -1) {
				// SPECIAL CASE: part of arguments are init
				return -1;
			}
			if (conditions != null) {
				for (int i = 0; i < conditions.length; i++) {
					if (conditions[i] != null) {
						conditionTypes[i] = conditions[i].getResultType(ctx);
					}
				}
			}

			// Starts at -1, so a select without non-null values reports -1 unless a default with
			// no cases replaces it. Otherwise the last non-null value's type wins, e.g. values
			// typed 6, 6, 7 give 7.
			thenType = -1;
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					if (values[i] != null) {
						valueTypes[i] = values[i].getResultType(ctx);
						thenType = valueTypes[i];
					}
				}
			}

			if (defaultValue != null) {
				// The default's type becomes the result only when there are no cases; with cases
				// it is cached in defaultType but leaves thenType alone.
				int result = defaultType = defaultValue.getResultType(ctx);
				if (conditions == null || conditions.length == 0) {
					thenType = result;
				}
				if (result == -1) {
					// SPECIAL CASE: part of arguments are init					
					return -1;
				}
			}
			return thenType;

		case MULTIIF:

			// Unlike SELECT, MULTIIF requires every non-null condition to have type 8 and throws
			// at the first that does not.
			for (int i = 0; i < conditions.length; i++) {
				if (conditions[i] != null) {
					conditionTypes[i] = conditions[i].getResultType(ctx);
					if (conditionTypes[i] != 8) {
						throw FormulaException.create(ErrorCode.BooleanConditionReq, DateTimeFunctions.currentSource(conditions[i], getLocation()));
					}
				}
			}

			for (int i = 0; i < values.length; i++) {
				if (values[i] != null) {
					valueTypes[i] = values[i].getResultType(ctx);
					thenType = valueTypes[i];
				}
				// valueTypes[i] is checked even when values[i] is null, in which case it holds 0
				// from allocation or a type cached earlier.
				if (valueTypes[i] == -1) {
					// SPECIAL CASE: part of arguments are init					
					return -1;
				}
			}

			if (defaultValue != null) {
				defaultType = defaultValue.getResultType(ctx);
				if (defaultType == -1) {
					// SPECIAL CASE: part of arguments are init
					return -1;
				}
			}
			return thenType;
		default:
		}
		return -1;
	}

	@Override
	public void setEvalTime(EvalContext ctx, int evalTime) throws ReportException2 {
		// Propagates the same evaluation time to every child node that is set.
		if (condition != null) {
			condition.setEvalTime(ctx, evalTime);
		}
		if (thenValue != null) {
			thenValue.setEvalTime(ctx, evalTime);
		}
		if (elseValue != null) {
			elseValue.setEvalTime(ctx, evalTime);
		}
		if (conditions != null) {
			for (FormulaNode node : conditions) {
				node.setEvalTime(ctx, evalTime);
			}
		}
		if (values != null) {
			for (FormulaNode node : values) {
				node.setEvalTime(ctx, evalTime);
			}
		}
		if (defaultValue != null) {
			defaultValue.setEvalTime(ctx, evalTime);
		}
	}

	/**
	 * The node's evaluation time is the latest among its children, e.g. a condition at 0 and a
	 * then branch at 2 give 2; with no children it is 0.
	 */
	@Override
	public int getEvalTime(EvalContext ctx) throws ReportException2 {
		switch (kind) {
		case IF: {
			int conditionEval = 0, thenEval = 0, elseEval = 0;
			if (condition != null) {
				conditionEval = condition.getEvalTime(ctx);
			}
			if (thenValue != null) {
				thenEval = thenValue.getEvalTime(ctx);
			}
			if (elseValue != null) {
				elseEval = elseValue.getEvalTime(ctx);
			}
			return Math.max(Math.max(conditionEval, thenEval), elseEval);
		}
		case SELECT:
		case MULTIIF: {
			int result = 0, conditionsResult = 0, valuesResult = 0, defaultResult = 0;
			if (condition != null) {
				result = condition.getEvalTime(ctx);
			}
			if (conditions != null) {
				for (int i = 0; i < conditions.length; i++) {
					int time = conditions[i].getEvalTime(ctx);
					if (time > conditionsResult) {
						conditionsResult = time;
					}
				}
			}
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					if (values[i] != null) {
						int time = values[i].getEvalTime(ctx);
						if (time > valuesResult) {
							valuesResult = time;
						}
					}
				}
			}
			if (defaultValue != null) {
				defaultResult = defaultValue.getEvalTime(ctx);
			}
			return Math.max(Math.max(defaultResult, conditionsResult), Math.max(result, valuesResult));
		}
		default:
		}
		return 0;
	}

	@Override
	public String toString() {
		// Builds a readable text; SELECT and MULTIIF list each case as a condition,value pair,
		// writing null for a missing side, and a default appears only as the word default.
		switch (kind) {
			case IF:
				return "IF("+String.valueOf(condition)+","+String.valueOf(thenValue)+","+String.valueOf(elseValue)+")";
			case SELECT:{
				int max = 0;
				if (conditions != null) {
					max = conditions.length > values.length ? conditions.length : values.length;
				}
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT(").append(String.valueOf(condition));
				for (int i = 0; i < max; i++) {
					if (i > 0) {
						sql.append(',');
					}
					if( i < conditions.length && conditions[i]!=null ){
						sql.append(String.valueOf(conditions[i]));
					} else {
						sql.append("null");
					}
					sql.append(',');
					if( i < values.length && values[i]!=null ){
						sql.append(String.valueOf(values[i]));
					} else {
						sql.append("null");
					}
				}
				if(defaultValue!=null){
					sql.append(",default");
				}
				sql.append(")");
				return sql.toString();
			}
			case MULTIIF:{
				int max = conditions.length > values.length ? conditions.length : values.length;
				StringBuilder sql = new StringBuilder();
				sql.append("MULTIIF (");
				for (int i = 0; i < max; i++) {
					if (i > 0) {
						sql.append(',');
					}
					if( i < conditions.length && conditions[i]!=null ){
						sql.append(String.valueOf(conditions[i]));
					} else {
						sql.append("null");
					}
					sql.append(',');
					if( i < values.length && values[i]!=null ){
						sql.append(String.valueOf(values[i]));
					} else {
						sql.append("null");
					}
				}
				sql.append(")");
				return sql.toString();
			}
			default:
				return super.toString();
		}
	}

	@Override
	public String toFormulaString(EvalContext ctx, SqlDialect sqlColumnAt, boolean returnEquivalentConstants , boolean returnAllWhereFormula) throws ReportException2 {
		// Only IF converts to a database expression, and only with both branches of type 8. A
		// missing else, other branch types, and the SELECT and MULTIIF kinds all throw.
		switch (kind) {
			case IF: {
				String conditionSQLString = condition.toFormulaString(ctx, sqlColumnAt, returnEquivalentConstants,false);
				String thenSQLString = thenValue.toFormulaString(ctx, sqlColumnAt, returnEquivalentConstants,false);
				if (elseValue == null) {
					throw DateTimeFunctions.conversionErrorAt(getLocation());
				}
				else {
					String elseSQLString = elseValue.toFormulaString(ctx, sqlColumnAt, returnEquivalentConstants,false);
					// The boolean choice is rewritten with AND and OR, e.g. condition x, then a
					// and else b become ((x AND a) OR ( NOT x AND b)).
					if (elseValue.getResultType(ctx) == 8 && thenValue.getResultType(ctx) == 8) {
						// boolean branches are expressed with AND / OR
						return (new StringBuilder()).append("((").append(conditionSQLString).append(" AND ").append(thenSQLString).append(")")
								.append(" OR ( NOT ").append(conditionSQLString).append(" AND ").append(elseSQLString).append("))").toString();
					} else {
						throw new ReportException2(">If Then Else< is only executeable on Database if it return a Boolean. Formula will be validated after fetching data.", -150);
					}
				}
			}
			case SELECT:
				throw DateTimeFunctions.conversionErrorAt(getLocation());
			case MULTIIF:
				throw DateTimeFunctions.conversionErrorAt(getLocation());
			default:
				throw DateTimeFunctions.conversionErrorAt(getLocation());
		} 
	}

	@Override
	BaseFormulaNode copy() {
		ConditionalExpression copy = new ConditionalExpression(kind);
		copy.values = values != null ? Arrays.copyOf(values, values.length) : null;
		copy.conditions = conditions != null ? Arrays.copyOf(conditions, conditions.length) : null;
		copy.valueTypes = valueTypes != null ? Arrays.copyOf(valueTypes, valueTypes.length) : null;
		copy.conditionTypes = conditionTypes != null ? Arrays.copyOf(conditionTypes, conditionTypes.length) : null;

		copy.condition = condition;
		copy.defaultValue = defaultValue;
		copy.elseValue = elseValue;
		copy.conditionType = conditionType;
		copy.defaultType = defaultType;
		copy.elseType = elseType;
		copy.thenType = thenType;
		copy.thenValue = thenValue;
		copy.initialized = initialized;
		
		return copy;
	}

	@Override
	FormulaNode optimize2(EvalContext ctx) throws ReportException2 {
		// Types are cached here before the children are replaced by their optimized forms below.
		if (!initialized && !ctx.isReturning()) { 
			getResultType(ctx);
		}
		//preprocess: all subexpr to Constant where possible
		if (condition != null) {
			condition = condition.optimize(ctx);
		}
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				if (values[i] != null) {
					values[i] = values[i].optimize(ctx);
				}
			}
		}
		if (conditions != null) {
			for (int i = 0; i < conditions.length; i++) {
				if (conditions[i] != null) {
					conditions[i] = conditions[i].optimize(ctx);
				}
			}
		}
		if (defaultValue != null) {
			defaultValue = defaultValue.optimize(ctx);
		}
		// An exception while folding leaves the node unfolded, except in a tracing context, where
		// DateTimeFunctions.toFormulaError converts it and it is thrown.
		try {
		switch (kind) {
		case IF:
				if (condition != null) { 
					condition = condition.optimize(ctx);
				}
				// A constant condition picks its branch at optimize time; a constant that is
				// neither TRUE nor FALSE falls through to the checks below.
				if (condition instanceof FormulaConstant) {
					Object value = ((FormulaConstant)condition).evaluate(ctx);
					if (Boolean.TRUE.equals(value)) {
						return thenValue!=null ? thenValue.optimize(ctx) : null;
					} else if (Boolean.FALSE.equals(value)) {
						return elseValue!=null ? elseValue.optimize(ctx) : null;
					}
				}
				// While tracing, a ConstantNode condition whose branches both reduce to constants
				// or null collapses into a ConstantNode carrying the result type.
				if (ctx.isTracing() && condition instanceof ConstantNode && isReducible(thenValue != null ? thenValue.optimize(ctx) : null) && isReducible(elseValue != null ? elseValue.optimize(ctx) : null)) {
					return new ConstantNode(getResultType(ctx));
				}
				// Without a condition, the else branch or null replaces the node.
				if (condition == null) {
					return (elseValue!=null ? elseValue.optimize(ctx) : null);
				}
				if (elseValue != null) {
					elseValue = elseValue.optimize(ctx);
				}
				if (thenValue != null) {
					thenValue = thenValue.optimize(ctx);
				}
				return this;
		case SELECT:
				// With no cases at all, the default replaces the whole select without the
				// condition being looked at.
				if ((conditions == null || conditions.length == 0) && defaultValue != null) {
					// only a default value
					return defaultValue;
				}
				
				// Folding is tried only when the compared value is a FormulaConstant, or a
				// ConstantNode while tracing; a null conditions array keeps the select as it is.
				if ((condition instanceof FormulaConstant) || (ctx.isTracing() && (condition instanceof ConstantNode))) {
					if (conditions==null) {
						return this;
					}

					// get value for branching from constant condition
					Object comparisonValue = null;
					if (ctx.isTracing() && condition instanceof ConstantNode) {
						for (int i=0; i<conditions.length; i++) {
							if (!isReducible(conditions[i])) {
								return this;
							}
							if (values.length > i && !isReducible(values[i])) {
								return this;
							}
						}
						return new ConstantNode(getResultType(ctx)); // all cases and values are reducible
					} else {
						comparisonValue = ((FormulaConstant) condition).evaluate(ctx);
					}

					// Uses the same Double widening as evaluate, so constant cases match the same
					// way at optimize time as at run time.
					if (comparisonValue instanceof Number) {
						comparisonValue = new Double(((Number) comparisonValue).doubleValue());
					}

					// For each CASE of the SELECT to see if branching can be decided
					for (int i=0; i<conditions.length; i++) {
						// predetermined branching possible
						if (!(conditions[i] instanceof FormulaConstant)) {
							return this;
						}
						else {
							Object value = ((FormulaConstant)conditions[i]).evaluate(ctx);

							// Range cases are tested with OperatorExpression.contains, and only
							// Boolean.TRUE counts as a match.
							if (value instanceof RangeValue) {
								// dynamic comparison against a range
								if (OperatorExpression.contains( comparisonValue, value, ctx.getCallStack(), ctx.getNumberLocale()) == Boolean.TRUE) {
									// branching to this VALUE
									return (values.length > i ? values[i] : null);
								}
							}
							else {
								if (value instanceof Number) {
									value = new Double(((Number) value).doubleValue());
								}

								// Matching mirrors evaluate: Strings compare ignoring case, null
								// matches only null, and other values use equals after widening.
								// For example, comparison 2 against cases 1 and 2.0 picks
								// values[1].
								if (comparisonValue instanceof String ? (value instanceof String && ((String) comparisonValue).equalsIgnoreCase((String) value)) : (comparisonValue == null ? value == null : comparisonValue.equals(value))) {
									// branching to this VALUE
									return (values.length > i ? values[i] : null);
								}
							}
						}
					}
					// no CASE matched, return according this.defaultValue
					return defaultValue;   // may be null
				}
				else {
					return this;
				}
		case MULTIIF:
				// Folds only while the conditions up to a match are constants. The first TRUE
				// picks its value, and a non-constant stops folding. If all are non-TRUE
				// constants, the result is defaultValue.
				for (int i=0; i<conditions.length; i++) {
					if (!(conditions[i] instanceof FormulaConstant)) {
						return this;
					}
					Object value = ((FormulaConstant) conditions[i]).evaluate(ctx);
					if (Boolean.TRUE.equals(value)) {
						// branching to this VALUE
						return (values.length > i ? values[i] : null);
					}
				}
				// no CASE matched, return according this.defaultValue
				return defaultValue;   // may be null
		default:
		}
		return this;
		} catch (Exception e) {
			if (ctx.isTracing()) {
				throw DateTimeFunctions.toFormulaError(e,this);
			}
			return this;
		}
	}

	/**
	 * A missing node counts as reducible, so absent branches do not block folding into a
	 * ConstantNode.
	 */
	private boolean isReducible(FormulaNode node) {
		return node==null || node instanceof FormulaConstant || node instanceof ConstantNode;
	}

	@Override
	public void bind(EvalContext ctx) throws ReportException2 {
		if (condition != null) {
			condition.bind(ctx);
		}
		if (thenValue != null) {
			thenValue.bind(ctx);
		}
		if (elseValue!= null) {
			elseValue.bind(ctx);
		}
		if (conditions!= null) {
			for( int i=0; i<conditions.length; i++ ) {
				if( conditions[i]!=null ) {
					conditions[i].bind(ctx);
				}
			}
		}
		if (values!= null) {
			for( int i=0; i<values.length; i++ ) {
				if( values[i]!=null ) {
					values[i].bind(ctx);
				}
			}
		}
		if (defaultValue!= null) {
			defaultValue.bind(ctx);
		}
	}
	
	public void setCondition(FormulaNode condition) {
		this.condition = condition;
	}
	
	public void setThenValue(FormulaNode thenValue) {
		this.thenValue = thenValue;
	}
	
	public void setElseValue(FormulaNode elseValue) {
		this.elseValue = elseValue;
	}
	
	/**
	 * Also reallocates conditionTypes to the new length, so any case types cached earlier are
	 * dropped and the entries start at 0; initialized is left unchanged.
	 */
	public void setConditions(FormulaNode[] conditions) {
		this.conditions = conditions;
		this.conditionTypes = new int[conditions!=null ? conditions.length : 0];
	}
	
	/**
	 * Reallocates valueTypes to the new length in the same way, with entries starting at 0.
	 */
	public void setValues(FormulaNode[] values) {
		this.values = values;
		this.valueTypes = new int[values!=null ? values.length : 0];
	}
	
	public void setDefaultValue(FormulaNode defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public FormulaTreeNode[] getChildren() {
		List<FormulaTreeNode> children = new ArrayList<>();
		addChild(condition, children);
		addChild(thenValue, children);
		addChild(elseValue, children);
		addChild(defaultValue, children);
		addChildren(values, children);
		addChildren(conditions, children);
		if (children.size() > 0) {
			return children.toArray(new FormulaTreeNode[children.size()]);
		}
		return null;
	}
}
