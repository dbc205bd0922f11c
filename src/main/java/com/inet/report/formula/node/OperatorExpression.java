/*
 * Represents one unary or binary operator in a formula syntax tree and gives it three jobs. It
 * evaluates the operator to a runtime value, checks its static result type with the integer type
 * codes from the class comment, and renders it as an SQL condition through a SqlDialect. evaluate
 * calls getResultType once to cache both operand types in leftType and rightType, then evaluates
 * the children and dispatches on the operator code; toFormulaString and optimize2 reuse those
 * caches. The node is stateful: value keeps the last result, and evaluate may permanently rewrite
 * an = whose right side is a range into IN, so later calls, copies and getOperator see IN.
 */
package com.inet.report.formula.node;

import com.inet.lib.collections.IntStringMap;
import com.inet.report.MySqlDialect;
import com.inet.report.PromptField;
import com.inet.report.RangeValue;
import com.inet.report.ReportException2;
import com.inet.report.ReportField;
import com.inet.report.ReportHelper;
import com.inet.report.SqlDialect;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormatCache;
import com.inet.report.formula.FormulaEngine2;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.ValueComparator;
import com.inet.report.formula.numeric.BigNumber;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * An operator expression node in the syntax tree.
 * <p>
 * Type codes used in this class: 6 number, 7 currency, 8 boolean, 9 date, 10 time, 11 string, 15 datetime;
 * 128 is added for a range and 256 for an array of such a type; 0, 1024 and 2048 stand for untyped values,
 * 2048 for null.
 */
public class OperatorExpression extends BaseFormulaNode implements Serializable {

    /**
     * Operator codes. evaluate treats every code up to 116 (AND, OR, XOR, EQV, IMP) as a logical
     * operator. It also relies on SUBTRACT through EXPONENT forming the contiguous block 181 to
     * 240 when it defaults missing numeric operands to zero, so new codes must keep these
     * orderings.
     */
    public static final int AND = 112;

    public static final int OR = 109;

    public static final int XOR = 114;

    public static final int EQV = 115;

    public static final int IMP = 116;

    public static final int NOT = 124;

    public static final int LIKE_PATTERN = 132;

    public static final int STARTS_WITH = 133;

    public static final int SUBSCRIPT = 134;

    public static final int IN = 135;

    public static final int EQUAL = 141;

    public static final int NOT_EQUAL = 142;

    public static final int GREATER = 143;

    public static final int GREATER_THAN = 144;

    public static final int LESS = 145;

    public static final int LESS_THAN = 146;

    public static final int CONCAT = 150;

    /**
     * Only getOperatorName knows this code; evaluate returns null for it and toFormulaString has
     * no SQL symbol for it.
     */
    public static final int LITERAL = 162;

    /**
     * The range codes build range values in evaluate, and getResultType types them as 128 plus the
     * bound type. The four bounded forms differ only in which end is excluded.
     */
    public static final int RANGE = 170;

    public static final int RANGE_EXCL_RIGHT = 171;

    public static final int RANGE_EXCL_LEFT = 172;

    public static final int RANGE_EXCL_BOTH = 173;

    /**
     * One-sided ranges use only the right operand as their single bound; toString, getResultType
     * and toFormulaString all treat them as unary.
     */
    public static final int UP_FROM = 174;

    public static final int UP_FROM_EXCL = 175;

    public static final int UP_TO = 176;

    public static final int UP_TO_EXCL = 177;

    public static final int SUBTRACT = 181;

    public static final int ADD = 182;

    public static final int MOD = 190;

    public static final int DIVIDE_INTEGER = 200;

    public static final int DIVIDE = 210;

    public static final int MULTIPLY = 211;

    public static final int PERCENTAGE = 212;

    /**
     * NO_OP and NEGATE are not produced by the parser directly here; the constructor turns ADD or
     * SUBTRACT without a left operand into them.
     */
    public static final int NO_OP = 220;

    public static final int NEGATE = 221;

    public static final int CURRENCY_SYMBOL = 230;

    public static final int EXPONENT = 240;

    // ==== Implementation ===

    private final static char OPEN_PAREN = '(';

    private final static char CLOSE_PAREN = ')';

    private static final int[] TYPE_CODES = new int[]{8, 7, 9, 15, 10, 11, 6};

    static {
        Arrays.sort(TYPE_CODES);
    }

    /**
     * Table of SQL operator symbols indexed by operator type.
     */
    final static IntStringMap OPERATOR_SYMBOLS = new IntStringMap();
    static {
        // SQL symbols used by the default rendering "(" + left + symbol + right + ")". STARTS_WITH
        // shares LIKE and gets its trailing % elsewhere. IN falls back to BETWEEN, which reads as
        // SQL when the right side renders as "a AND b" the way RANGE does. NEGATE combined with
        // the left text "0" gives "(0-x)". NO_OP and CURRENCY_SYMBOL map to an empty symbol, which
        // leaves just "(x)".
        OPERATOR_SYMBOLS.put(OR, " OR ");
        OPERATOR_SYMBOLS.put(AND, " AND ");
        OPERATOR_SYMBOLS.put(NOT, " NOT ");
        OPERATOR_SYMBOLS.put(LIKE_PATTERN, " LIKE ");
        OPERATOR_SYMBOLS.put(STARTS_WITH, " LIKE ");
        OPERATOR_SYMBOLS.put(IN, " BETWEEN ");
        OPERATOR_SYMBOLS.put(EQUAL, " = ");
        OPERATOR_SYMBOLS.put(NOT_EQUAL, " <> ");
        OPERATOR_SYMBOLS.put(GREATER, " > ");
        OPERATOR_SYMBOLS.put(GREATER_THAN, " >= ");
        OPERATOR_SYMBOLS.put(LESS, " < ");
        OPERATOR_SYMBOLS.put(LESS_THAN, " <= ");
        OPERATOR_SYMBOLS.put(CONCAT, " + ");
        OPERATOR_SYMBOLS.put(RANGE, " AND ");
        OPERATOR_SYMBOLS.put(SUBTRACT, " - ");
        OPERATOR_SYMBOLS.put(ADD, " + ");
        OPERATOR_SYMBOLS.put(DIVIDE, " / ");
        OPERATOR_SYMBOLS.put(MULTIPLY, " * ");
        OPERATOR_SYMBOLS.put(NO_OP, "");
        OPERATOR_SYMBOLS.put(NEGATE, "-");
        OPERATOR_SYMBOLS.put(CURRENCY_SYMBOL, "");
    }

    /**
     * Last result stored by evaluate; many branches assign it on return, but some return without
     * updating it. copy() carries it over.
     */
    private Object value;

    /**
     * Left operand, null for NOT, NO_OP, NEGATE, CURRENCY_SYMBOL and the one-sided ranges. For
     * SUBSCRIPT it is the index, not the subscripted value.
     */
    private FormulaNode left;

    private FormulaNode right;

    /**
     * Not final: evaluate rewrites it from EQUAL to IN for good, and toFormulaString swaps it to
     * IN temporarily while rendering.
     */
    private int operator;

    // cache result types
    private int leftType = Integer.MIN_VALUE;

    /**
     * Integer.MIN_VALUE means the operand types have not been computed yet. getResultType fills
     * both caches together; for right-only operators leftType becomes -1, not the sentinel.
     */
    private int rightType = Integer.MIN_VALUE;

    /**
     * Constructor for a binary operation
     * 
     * @param operator Defined constant, like {@link #OR}, {@link #AND}, {@link #NOT}, {@link #LIKE_PATTERN}.
     * @param leftExpression the expression left of the operator
     * @param rightExpression the expression rigth of the operator
     * @param sourceRange the source range of this node
     */
    public OperatorExpression(int operator, FormulaNode leftExpression, FormulaNode rightExpression, SourceRange sourceRange) {
        super(sourceRange);
        this.operator = operator;
        this.left = leftExpression;
        this.right = rightExpression;
        // Without a left operand, binary minus becomes NEGATE and plus becomes NO_OP, so "-x" and
        // "+x" share this constructor. Other operators keep their code and a null left, which
        // getResultType later rejects with MissingOperandLR unless the operator is one of the
        // right-only ones.
        if (left == null) {
            switch (this.operator) {
                case SUBTRACT:
                    this.operator = NEGATE;
                    break;
                case ADD:
                    this.operator = NO_OP;
                    break;
            }
        }
    }

    /**
     * Get the left operand.
     * 
     * @return the left operand
     */
    public FormulaNode getLeft() {
        return left;
    }

    /**
     * Get the right operand.
     * 
     * @return the right operand
     */
    public FormulaNode getRight() {
        return right;
    }
    
    /**
     * Get the operator constant like {@link #OR}, {@link #AND} or so.
     * 
     * @return the operator constant
     */
    public int getOperator() {
        // May return IN for a node built as EQUAL once evaluate has met a range on the right side.
        return operator;
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public Object evaluate(EvalContext ec) throws ReportException2 {
        // A null literal as operand of a logical operator results in FALSE while returning.
        if (operator <= 116) {
            // NOT (124) is outside this check, so a kind-2400 constant under NOT evaluates
            // normally. The same shortcut is applied to the right operand below after the left has
            // been evaluated.
            if (left instanceof FormulaConstant) {
                if (((FormulaConstant)left).kind == 2400 && ec.isReturning()) {
                    return value = Boolean.FALSE;
                }
            }
        }
        // Types are resolved lazily on the first non-returning evaluation. In returning mode
        // before any type check, the MIN_VALUE sentinels are passed on to
        // DateTimeFunctions.evaluate instead of real types.
        if (leftType == Integer.MIN_VALUE && !ec.isReturning()) {
            getResultType(ec);
        }
        // NOT is unary but its left field may still be set by callers, so it is excluded
        // explicitly. Every other right-only operator has a null left, so leftOperand stays null
        // for all of them.
        Object leftOperand = operator != NOT && left != null ? DateTimeFunctions.evaluate(left, this.getLocation(), leftType, ec) : null;
        if (operator <= 116) {
            if (right instanceof FormulaConstant) {
                if (((FormulaConstant)right).kind == 2400 && ec.isReturning()) {
                    return value = Boolean.FALSE;
                }
            }
        }
        // Short-circuit only while returning: TRUE OR x and FALSE AND x skip evaluating the right
        // side and do not update value. Outside returning mode both sides are always evaluated.
        if (operator == OR && leftOperand != null && leftOperand instanceof Boolean && (Boolean)leftOperand && ec.isReturning()) {
            return Boolean.TRUE;
        }
        if (operator == AND && leftOperand != null && leftOperand instanceof Boolean && !(Boolean)leftOperand && ec.isReturning()) {
            return Boolean.FALSE;
        }
        Object rightOperand = DateTimeFunctions.evaluate(right, this.getLocation(), rightType, ec);
        // At a nested depth an unset operand propagates UNSET_MARKER upward instead of being
        // computed with.
        if (ec.getDepth() != 0 && (leftOperand == UNSET_MARKER || rightOperand == UNSET_MARKER)) {
            return UNSET_MARKER;
        }

        // While returning, a missing numeric operand of an arithmetic operator counts as 0: null -
        // 5 becomes 0 - 5 = -5. The right side is not defaulted for DIVIDE or DIVIDE_INTEGER, so
        // 10 / null keeps its null and the DIVIDE branch returns null instead of dividing by zero.
        if (leftOperand == null && rightOperand instanceof Number && operator >= SUBTRACT && operator <= EXPONENT && ec.isReturning()) {
            leftOperand = new Double(0);
        }
        if (leftOperand instanceof Number && rightOperand == null && operator >= SUBTRACT && operator <= EXPONENT && operator != DIVIDE && operator != DIVIDE_INTEGER && ec.isReturning()) {
            rightOperand = new Double(0);
        }
        // Must be here AFTER the null handling of left and right.
        if (leftOperand == null && rightOperand == null && operator != EQUAL && operator != NOT_EQUAL) {
            return null;
        }
        switch (operator) {
            case OR: {
                // If neither side is Boolean, two Integers are combined bitwise (6 | 3 = 7) and
                // anything else gives FALSE. Once one side is Boolean, a non-Boolean side counts
                // as false, so TRUE OR 5 is TRUE and FALSE OR 5 is FALSE.
                if (!(leftOperand instanceof Boolean) && !(rightOperand instanceof Boolean)) {
                    // bitwise operation on integers
                    if (leftOperand instanceof Integer && rightOperand instanceof Integer) {
                        return new Integer(((Integer)leftOperand).intValue() | ((Integer)rightOperand).intValue());
                    }
                    return Boolean.FALSE;
                }
                boolean leftValue = leftOperand instanceof Boolean ? ((Boolean)leftOperand).booleanValue() : false;
                boolean rightValue = rightOperand instanceof Boolean ? ((Boolean)rightOperand).booleanValue() : false;
                return value = leftValue || rightValue ? Boolean.TRUE : Boolean.FALSE;
            }
            // Mirrors OR: two Integers give a bitwise AND (12 & 10 = 8), other non-Boolean pairs
            // give FALSE, and a non-Boolean side next to a Boolean counts as false.
            case AND: {
                if (!(leftOperand instanceof Boolean) && !(rightOperand instanceof Boolean)) {
                    // bitwise operation on integers
                    if (leftOperand instanceof Integer && rightOperand instanceof Integer) {
                        return new Integer(((Integer)leftOperand).intValue() & ((Integer)rightOperand).intValue());
                    }
                    return Boolean.FALSE;
                }
                boolean leftValue = leftOperand instanceof Boolean ? ((Boolean)leftOperand).booleanValue() : false;
                boolean rightValue = rightOperand instanceof Boolean ? ((Boolean)rightOperand).booleanValue() : false;
                return value = leftValue && rightValue ? Boolean.TRUE : Boolean.FALSE;
            }
            // XOR, EQV and IMP coerce any non-Boolean operand, including a single null, to false.
            // For example, TRUE XOR null is TRUE and null EQV FALSE is TRUE.
            case XOR: {
                boolean leftValue = leftOperand instanceof Boolean ? ((Boolean)leftOperand).booleanValue() : false;
                boolean rightValue = rightOperand instanceof Boolean ? ((Boolean)rightOperand).booleanValue() : false;
                return value = leftValue ^ rightValue ? Boolean.TRUE : Boolean.FALSE;
            }
            case EQV: {
                boolean leftValue = leftOperand instanceof Boolean ? ((Boolean)leftOperand).booleanValue() : false;
                boolean rightValue = rightOperand instanceof Boolean ? ((Boolean)rightOperand).booleanValue() : false;
                return value = leftValue == rightValue ? Boolean.TRUE : Boolean.FALSE;
            }
            // IMP is FALSE only for TRUE IMP FALSE; every other combination, including coerced
            // non-Booleans, gives TRUE.
            case IMP: {
                boolean leftValue = leftOperand instanceof Boolean ? ((Boolean)leftOperand).booleanValue() : false;
                boolean rightValue = rightOperand instanceof Boolean ? ((Boolean)rightOperand).booleanValue() : false;
                return value = leftValue && !rightValue ? Boolean.FALSE : Boolean.TRUE;
            }
            // NOT null never reaches here, because the left is never evaluated for NOT and the
            // both-null check already returned null. A non-Boolean right such as 5 counts as
            // false, so NOT 5 is TRUE.
            case NOT: {
                boolean rightValue = rightOperand instanceof Boolean ? ((Boolean)rightOperand).booleanValue() : false;
                return value = !rightValue ? Boolean.TRUE : Boolean.FALSE;
            }
            // Pattern matching is delegated to the call stack's matchesPattern with the value
            // first and the pattern second.
            case LIKE_PATTERN:
                return ec.getCallStack().matchesPattern(leftOperand, rightOperand);
            // A non-String left gives FALSE. For an array right side, any String element that is a
            // prefix gives TRUE, and non-String elements are skipped: "report" against ["x",
            // "rep"] is TRUE. Results from the array branch are not stored in value.
            case STARTS_WITH: {
                String leftStr = leftOperand instanceof String ? (String)leftOperand : null;
                String rightStr = rightOperand instanceof String ? (String)rightOperand : null;
                if (leftStr == null) {
                    return Boolean.FALSE;
                }
                if (rightOperand instanceof Object[]) {
                    for (int i = 0; i < ((Object[])rightOperand).length; i++) {
                        Object prefix = ((Object[])rightOperand)[i];
                        if (prefix instanceof String && leftStr.startsWith((String)prefix)) {
                            return Boolean.TRUE;
                        }
                    }
                    return Boolean.FALSE;
                }
                return value = leftStr.startsWith(rightStr) ? Boolean.TRUE : Boolean.FALSE;
            }
            // subscript receives the left operand as the index and the right operand as the
            // target, matching the operand roles checked in getResultType.
            case SUBSCRIPT:
                return subscript(leftOperand, rightOperand, ec);
            // IN needs both sides; a null on either side yields null rather than FALSE.
            case IN:
                if (leftOperand != null && rightOperand != null) {
                    return value = contains(leftOperand, rightOperand, ec.getCallStack(), ec.getNumberLocale());
                }
                return null;
            case EQUAL:
            case NOT_EQUAL:
                // The comparison proceeds when both sides are non-null or when either node is a
                // kind-2400 constant (see isNullLiteral). Any other single null returns null.
                if ((leftOperand != null && rightOperand != null) || isNullLiteral(left) || isNullLiteral(right)) {
                    boolean negate = operator == NOT_EQUAL;
                    // A range on the right of = rewrites this node's operator field to IN for good
                    // and restarts evaluation, so both operands are evaluated again. For <> the
                    // range membership is tested directly and negated.
                    if (rightOperand instanceof RangeValue && !(leftOperand instanceof RangeValue)) {
                        if (!negate) {
                            operator = IN;
                            return evaluate(ec);
                        }
                        // For <> against a range, a null left gives null instead of attempting
                        // membership.
                        if (leftOperand == null) {
                            return null;
                        }
                        return value = contains(leftOperand, rightOperand, ec.getCallStack(), ec.getNumberLocale()) == Boolean.TRUE ? Boolean.FALSE : Boolean.TRUE;
                    }
                    // An array on either side means membership, so 3 = [1, 3] and [1, 3] = 3 are
                    // both TRUE. Otherwise the call stack's compare decides, and 0 means equal.
                    if (rightOperand instanceof Object[]) {
                        value = containsAny(leftOperand, (Object[])rightOperand, ec.getCallStack(), ec.getNumberLocale());
                    } else if (leftOperand instanceof Object[]) {
                        value = containsAny(rightOperand, (Object[])leftOperand, ec.getCallStack(), ec.getNumberLocale());
                    } else {
                        value = ec.getCallStack().compare(leftOperand, rightOperand) == 0 ? Boolean.TRUE : Boolean.FALSE;
                    }
                    if (negate && value != null) {
                        value = value == Boolean.TRUE ? Boolean.FALSE : Boolean.TRUE;
                    }
                    return value;
                }
                return null;
            // The ordering comparisons return null when either side is null. Otherwise the sign of
            // the call stack's compare decides: GREATER needs > 0, GREATER_THAN >= 0, LESS < 0 and
            // LESS_THAN <= 0.
            case GREATER:
                if (leftOperand != null && rightOperand != null) {
                    return value = ec.getCallStack().compare(leftOperand, rightOperand) > 0 ? Boolean.TRUE : Boolean.FALSE;
                }
                return null;
            case GREATER_THAN:
                if (leftOperand != null && rightOperand != null) {
                    return value = ec.getCallStack().compare(leftOperand, rightOperand) >= 0 ? Boolean.TRUE : Boolean.FALSE;
                }
                return null;
            case LESS:
                if (leftOperand != null && rightOperand != null) {
                    return value = ec.getCallStack().compare(leftOperand, rightOperand) < 0 ? Boolean.TRUE : Boolean.FALSE;
                }
                return null;
            case LESS_THAN:
                if (leftOperand != null && rightOperand != null) {
                    return value = ec.getCallStack().compare(leftOperand, rightOperand) <= 0 ? Boolean.TRUE : Boolean.FALSE;
                }
                return null;
            // If neither operand is a String the result is an empty string. Otherwise a non-String
            // side is turned into text with String.valueOf and a null side is dropped: "a" CONCAT
            // 5 gives "a5", and "a" CONCAT null gives "a".
            case CONCAT: {
                String leftStr = leftOperand instanceof String ? (String)leftOperand : null;
                String rightStr = rightOperand instanceof String ? (String)rightOperand : null;
                if (leftStr == null && rightStr == null) {
                    return "";
                }
                if (leftStr == null && leftOperand != null) {
                    leftStr = String.valueOf(leftOperand);
                }
                if (rightStr == null && rightOperand != null) {
                    rightStr = String.valueOf(rightOperand);
                }
                if (leftStr == null && rightStr != null) {
                    return rightStr;
                }
                if (leftStr != null && rightStr == null) {
                    return leftStr;
                }
                if (leftStr != null && rightStr != null) {
                    return leftStr + rightStr;
                }
                return null;
            }
            // Time is tested before Date because java.sql.Time is a Date subclass; testing Date
            // first would send times to the "d" branch. Times get unit "s" and dates unit "d". The
            // two booleans follow the exclusions in the operator names, first for the start bound
            // and then for the end.
            case RANGE:
                if (leftOperand instanceof Time && rightOperand instanceof Time) {
                    return value = new BinaryFormula(leftOperand, rightOperand, "s", true, true, getLocation());
                }
                if (leftOperand instanceof Date && rightOperand instanceof Date) {
                    return value = new BinaryFormula(leftOperand, rightOperand, "d", true, true, getLocation());
                }
                return value = new BinaryFormula(leftOperand, rightOperand, true, true, getLocation());
            case RANGE_EXCL_LEFT:
                // The exclusive variants convert numeric bounds to Double before building the
                // range, so 1 _TO 5 stores 1.0 and 5.0.
                if (leftOperand instanceof Number && rightOperand instanceof Number) {
                    return value = new BinaryFormula(new Double(((Number)leftOperand).doubleValue()), new Double(((Number)rightOperand).doubleValue()), false, true, getLocation());
                }
                if (leftOperand instanceof Time && rightOperand instanceof Time) {
                    return value = new BinaryFormula(leftOperand, rightOperand, "s", false, true, getLocation());
                }
                if (leftOperand instanceof Date && rightOperand instanceof Date) {
                    return value = new BinaryFormula(leftOperand, rightOperand, "d", false, true, getLocation());
                }
                return value = new BinaryFormula(leftOperand, rightOperand, false, true, getLocation());
            case RANGE_EXCL_BOTH:
                if (leftOperand instanceof Number && rightOperand instanceof Number) {
                    return value = new BinaryFormula(new Double(((Number)leftOperand).doubleValue()), new Double(((Number)rightOperand).doubleValue()), false, false, getLocation());
                }
                if (leftOperand instanceof Time && rightOperand instanceof Time) {
                    return value = new BinaryFormula(leftOperand, rightOperand, "s", false, false, getLocation());
                }
                if (leftOperand instanceof Date && rightOperand instanceof Date) {
                    return value = new BinaryFormula(leftOperand, rightOperand, "d", false, false, getLocation());
                }
                return value = new BinaryFormula(leftOperand, rightOperand, false, false, getLocation());
            // The single bound comes from the right operand and the missing end is null. UP_FROM
            // keeps the start inclusive, UP_TO keeps the end inclusive, and the _EXCL forms
            // exclude it.
            case UP_FROM:
                if (rightOperand instanceof Date || rightOperand instanceof Number) { // polymorphic value - can be TIMESTAMP or TIME
                    return value = new BinaryFormula(rightOperand, null, "d", true, false, getLocation());
                } else if (rightOperand instanceof String) {
                    return value = new BinaryFormula(rightOperand, null, true, false, getLocation());
                }
                // falls through
            case UP_FROM_EXCL:
                if (rightOperand instanceof Date || rightOperand instanceof Number) { // polymorphic value - can be TIMESTAMP or TIME
                    return value = new BinaryFormula(rightOperand, null, "d", false, false, getLocation());
                } else if (rightOperand instanceof String) {
                    return value = new BinaryFormula(rightOperand, null, false, false, getLocation());
                }
                // falls through
            case UP_TO:
                if (rightOperand instanceof Date || rightOperand instanceof Number) { // polymorphic value - can be TIMESTAMP or TIME
                    return value = new BinaryFormula(null, rightOperand, "d", false, true, getLocation());
                } else if (rightOperand instanceof String) {
                    return value = new BinaryFormula(null, rightOperand, false, true, getLocation());
                }
                // falls through
            case UP_TO_EXCL:
                if (rightOperand instanceof Date || rightOperand instanceof Number) { // polymorphic value - can be TIMESTAMP or TIME
                    return value = new BinaryFormula(null, rightOperand, "d", false, false, getLocation());
                } else if (rightOperand instanceof String) {
                    return value = new BinaryFormula(null, rightOperand, false, false, getLocation());
                }
                // falls through
            case RANGE_EXCL_RIGHT:
                if (leftOperand instanceof Number && rightOperand instanceof Number) {
                    return value = new BinaryFormula(new Double(((Number)leftOperand).doubleValue()), new Double(((Number)rightOperand).doubleValue()), true, false, getLocation());
                }
                if (leftOperand instanceof Time && rightOperand instanceof Time) {
                    return value = new BinaryFormula(leftOperand, rightOperand, "s", true, false, getLocation());
                }
                if (leftOperand instanceof Date && rightOperand instanceof Date) {
                    return value = new BinaryFormula(leftOperand, rightOperand, "d", true, false, getLocation());
                }
                return value = new BinaryFormula(leftOperand, rightOperand, true, false, getLocation());
            case SUBTRACT:
                // Two numbers go through BigNumber.valueOf(left).subtract(right). The date and
                // time pairs below are tested with Time first, because Time is also a Date.
                if (leftOperand instanceof Number && rightOperand instanceof Number) {
                    return value = BigNumber.valueOf((Number)leftOperand).subtract((Number)rightOperand);
                }
                if (leftOperand != null && rightOperand != null) {
                    // Time minus a number moves the clock back that many seconds (fraction dropped
                    // by intValue), and a new Time is built from the resulting fields. The result
                    // therefore wraps at midnight: 00:00:30 - 60 gives 23:59:30.
                    if (leftOperand instanceof Time && rightOperand instanceof Number) {
                        // the number is taken as seconds
                        int amount = ((Number)rightOperand).intValue();
                        Calendar cal = FormatCache.getCalendar(ec.getNumberLocale());
                        cal.setTime((Date)leftOperand);
                        cal.add(Calendar.SECOND, 0 - amount);
                        return new Time(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
                    }
                    // Time minus Time gives the difference of the wall-clock fields in seconds as
                    // a Double: 10:00:00 - 09:30:15 = 36000 - 34215 = 1785.0. A negative result is
                    // possible when the right time is later.
                    if (leftOperand instanceof Time && rightOperand instanceof Time) {
                        Time timeLeft = (Time)leftOperand;
                        Time timeRight = (Time)rightOperand;
                        int l = timeLeft.getHours() * 60 * 60;
                        int m = timeLeft.getMinutes() * 60;
                        int s = timeLeft.getSeconds();
                        int l2 = timeRight.getHours() * 60 * 60;
                        int m2 = timeRight.getMinutes() * 60;
                        int s2 = timeRight.getSeconds();
                        return value = new Double(l + m + s - (l2 + m2 + s2));
                    }
                    // Date minus Date gives days as a fractional Double. The difference in
                    // timezone offsets, in minutes converted to milliseconds, is removed so a
                    // daylight-saving switch does not distort the count. Two local midnights
                    // across a spring switch are 23 hours of milliseconds apart, the offsets
                    // differ by -60 minutes, and 82800000 + 3600000 ms gives exactly 1.0 day.
                    if (leftOperand instanceof Date && rightOperand instanceof Date) {
                        Date l = (Date)leftOperand;
                        Date r = (Date)rightOperand;
                        double timeDiff = l.getTime() - r.getTime();
                        double timezoneDiff = (l.getTimezoneOffset() - r.getTimezoneOffset()) * 60 * 1000;
                        return new Double((timeDiff - timezoneDiff) / (1000d * 60 * 60 * 24));
                    }
                    // Date minus a number adds the negated count with addDays, so fractions work:
                    // date - 1.5 moves back one day and twelve hours and yields a Timestamp.
                    if (leftOperand instanceof Date && rightOperand instanceof Number) {
                        return value = addDays(new Double(0 - ((Number)rightOperand).doubleValue()), (Date)leftOperand, ec.getNumberLocale());
                    }
                    // Number minus Time is rejected with a message asking for a number on the
                    // right. Every other unmatched non-null pair is reported as an unsupported
                    // type.
                    if (leftOperand instanceof Number && rightOperand instanceof Time) {
                        throw FormulaException.create(ErrorCode.RightValueReq, getLocation(), "subtract", "number", "number");
                    }
                    throw FormulaException.create(ErrorCode.UnsupportedValueType, getLocation(), "subtract");
                }
                return null;
            case ADD:
                if (leftOperand != null && rightOperand != null) {
                    // If either side is an array, the other side is wrapped into a one-element
                    // array and a new array holds the left elements followed by the right ones. So
                    // [1, 2] + 3 gives [1, 2, 3] and 0 + [5] gives [0, 5].
                    if (leftOperand instanceof Object[] || rightOperand instanceof Object[]) {
                        if (!(rightOperand instanceof Object[])) {
                            rightOperand = new Object[]{rightOperand};
                        } else if (!(leftOperand instanceof Object[])) {
                            leftOperand = new Object[]{leftOperand};
                        }
                        int leftSize = ((Object[])leftOperand).length;
                        int rightSize = ((Object[])rightOperand).length;
                        Object[] newArray = new Object[leftSize + rightSize];
                        System.arraycopy(leftOperand, 0, newArray, 0, leftSize);
                        System.arraycopy(rightOperand, 0, newArray, leftSize, rightSize);
                        return value = newArray;
                    }
                    // A String on either side turns + into concatenation before any numeric branch
                    // is tried, so 1 + "a" gives "1a".
                    if (leftOperand instanceof String || rightOperand instanceof String) {
                        String lv = String.valueOf(leftOperand);
                        String rv = String.valueOf(rightOperand);
                        return value = lv + rv;
                    }
                    if (leftOperand instanceof Number) {
                        if (rightOperand instanceof Number) {
                            return BigNumber.valueOf((Number)leftOperand).add((Number)rightOperand);
                        }
                        // The branches below are tried in order: Time before java.sql.Date before
                        // other Dates, because Time and java.sql.Date are both Date subclasses.
                        if (rightOperand instanceof Time) {
                            // Convert the seconds that are added to the time rvalue
                            int seconds = ((Number)leftOperand).intValue();
                            Calendar cal = FormatCache.getCalendar(ec.getNumberLocale());
                            cal.setTime((Date)rightOperand);
                            cal.add(Calendar.SECOND, seconds);
                            return new Time(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
                        }
                        // Number plus java.sql.Date adds whole days (intValue truncates, so 2.9
                        // adds 2) and keeps a java.sql.Date result. Other Date kinds return
                        // FunctionNode.dateAdd's result directly.
                        if (rightOperand instanceof java.sql.Date) {
                            Integer days = new Integer(((Number)leftOperand).intValue());
                            return value = new java.sql.Date(FunctionNode.dateAdd("d", days, rightOperand).getTime());
                        }
                        if (rightOperand instanceof Date) {
                            return value = FunctionNode.dateAdd("d", new Integer(((Number)leftOperand).intValue()), rightOperand);
                        }
                    } else if (leftOperand instanceof Time) {
                        // Time plus a number adds seconds and wraps at midnight like the
                        // subtraction case. Time + Time is rejected with a message naming NUMBER
                        // or DATE as the accepted right types.
                        if (rightOperand instanceof Number) {
                            // Convert the seconds that are added to the time lvalue
                            int seconds = ((Number)rightOperand).intValue();
                            Calendar cal = FormatCache.getCalendar(ec.getNumberLocale());
                            cal.setTime((Date)leftOperand);
                            cal.add(Calendar.SECOND, seconds);
                            return new Time(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
                        }
                        if (rightOperand instanceof Time) {
                            throw FormulaException.create(ErrorCode.RightValueReq, getLocation(), "add", "TIME", "NUMBER " + Messages.getMsg("or") + " DATE");
                        }
                        // Time plus java.sql.Date combines them: the time's hour, minute and
                        // second are added to the date, so 08:15:00 + a date gives a Timestamp at
                        // 08:15 on that day.
                        if (rightOperand instanceof java.sql.Date) {
                            // time and date are combined to a timestamp
                            Calendar c1 = FormatCache.getCalendar(ec.getNumberLocale());
                            c1.setTime((Date)leftOperand);
                            int leftHours = c1.get(Calendar.HOUR_OF_DAY);
                            int leftMinutes = c1.get(Calendar.MINUTE);
                            int leftSeconds = c1.get(Calendar.SECOND);
                            c1.setTime((Date)rightOperand);
                            c1.add(Calendar.HOUR, leftHours);
                            c1.add(Calendar.MINUTE, leftMinutes);
                            c1.add(Calendar.SECOND, leftSeconds);
                            return new Timestamp(c1.getTimeInMillis());
                        }
                    } else if (leftOperand instanceof Date) {
                        // Date plus a number goes through addDays, so the result is a Timestamp
                        // and a fraction adds a time of day. Date plus Time combines date and
                        // clock time into a Timestamp; Date plus Date is rejected.
                        if (rightOperand instanceof Number) {
                            return value = addDays((Number)rightOperand, (Date)leftOperand, ec.getNumberLocale());
                        }
                        if (rightOperand instanceof Time) {
                            Calendar cal = FormatCache.getCalendar(ec.getNumberLocale());
                            cal.setTime((Date)rightOperand);
                            int hours = cal.get(Calendar.HOUR_OF_DAY);
                            int minutes = cal.get(Calendar.MINUTE);
                            int seconds = cal.get(Calendar.SECOND);
                            cal.setTime((Date)leftOperand);
                            cal.add(Calendar.HOUR, hours);
                            cal.add(Calendar.MINUTE, minutes);
                            cal.add(Calendar.SECOND, seconds);
                            return new Timestamp(cal.getTimeInMillis());
                        }
                        if (rightOperand instanceof Date) {
                            throw FormulaException.create(ErrorCode.RightValueReq, getLocation(), "add", "DATE", "NUMBNER " + Messages.getMsg("or") + " TIME");
                        }
                    } else if (leftOperand instanceof java.sql.Date && rightOperand instanceof Number) { // add number of days
                        Integer days = new Integer(((Number)rightOperand).intValue());
                        return value = new java.sql.Date(FunctionNode.dateAdd("d", days, leftOperand).getTime());
                    }
                    return value = new Double(((Number)leftOperand).doubleValue() + ((Number)rightOperand).doubleValue());
                }
                // A remaining single null yields null. In returning mode a null beside a number
                // was already replaced by 0 above, so 5 + null gives 5 there.
                return value = null;
            // MOD, DIVIDE_INTEGER, DIVIDE and MULTIPLY share one pattern: a null side gives null,
            // two Numbers go through the matching BigNumber operation, and anything else throws
            // TypeAccepted naming NUMBER or CURRENCY.
            case MOD:
                if (rightOperand != null && leftOperand != null) {
                    if (leftOperand instanceof Number && rightOperand instanceof Number) {
                        return value = BigNumber.valueOf((Number)leftOperand).remainder((Number)rightOperand);
                    } else {
                        throw FormulaException.create(ErrorCode.TypeAccepted, getLocation(), "modulo", "NUMBER " + Messages.getMsg("or") + " CURRENCY");
                    }
                }
                return null;
            case DIVIDE_INTEGER:
                if (rightOperand != null && leftOperand != null) {
                    if (leftOperand instanceof Number && rightOperand instanceof Number) {
                        return value = BigNumber.valueOf((Number)leftOperand).integerDivide((Number)rightOperand);
                    } else {
                        throw FormulaException.create(ErrorCode.TypeAccepted, getLocation(), "divide integer", "NUMBER " + Messages.getMsg("or") + " CURRENCY");
                    }
                }
                return null;
            case DIVIDE:
                if (rightOperand != null && leftOperand != null) {
                    if (leftOperand instanceof Number && rightOperand instanceof Number) {
                        return value = BigNumber.valueOf((Number)leftOperand).divide((Number)rightOperand);
                    }
                    throw FormulaException.create(ErrorCode.TypeAccepted, getLocation(), "divide", "NUMBER " + Messages.getMsg("or") + " CURRENCY");
                }
                return null;
            case MULTIPLY:
                if (rightOperand != null && leftOperand != null) {
                    if (leftOperand instanceof Number && rightOperand instanceof Number) {
                        return value = BigNumber.valueOf((Number)leftOperand).multiply((Number)rightOperand);
                    }
                    throw FormulaException.create(ErrorCode.TypeAccepted, getLocation(), "multiply", "NUMBER " + Messages.getMsg("or") + " CURRENCY");
                }
                return null;
            case PERCENTAGE:
                // Computes left / right * 100 in double and rounds to two decimals half-even as a
                // BigDecimal: 1 % 3 gives 33.333... and becomes 33.33. A zero divisor is rejected
                // with DivZero before dividing.
                if (rightOperand != null && leftOperand != null) {
                    if (leftOperand instanceof Number && rightOperand instanceof Number) {
                        double l = ((Number)leftOperand).doubleValue();
                        double r = ((Number)rightOperand).doubleValue();
                        if (r == 0) {
                            throw FormulaException.create(ErrorCode.DivZero, getLocation(), "percentage");
                        }
                        double result = l / r * 100;
                        return value = ((new BigDecimal(result)).setScale(2, BigDecimal.ROUND_HALF_EVEN));
                    }
                    throw FormulaException.create(ErrorCode.TypeAccepted, getLocation(), "percentage", "NUMBER " + Messages.getMsg("or") + " CURRENCY");
                }
                return null;
            // Unary plus returns the right value unchanged, whatever its type.
            case NO_OP:
                value = rightOperand;
                return rightOperand;
            case NEGATE:
                // A null right returned null earlier through the both-null check, so this throws
                // only for a present non-Number such as a String.
                if (!(rightOperand instanceof Number)) {
                    throw FormulaException.create(ErrorCode.FunctionTypeRequired, getLocation(), "- value", "NUMBER", right);
                }
                return value = BigNumber.valueOf((Number)rightOperand).negate();
            case CURRENCY_SYMBOL:
                // Marks a number as currency via BigNumber.toCurrency with the flag true; a null
                // operand stays null.
                return value = (rightOperand != null ? BigNumber.toCurrency((Number)rightOperand, true) : null);
            case EXPONENT:
                // Currency on either side is rejected. Otherwise the power is computed in double
                // with Math.pow, so 2 ^ 10 gives 1024.0 as a Double, not a BigNumber.
                if (rightOperand != null && leftOperand != null) {
                    if (BigNumber.isCurrency(leftOperand) || BigNumber.isCurrency(rightOperand)) {
                        throw FormulaException.create(ErrorCode.FunctionTypeRequired, getLocation(), "pow", "NUMBER", rightOperand.toString());
                    } else {
                        double l = ((Number)leftOperand).doubleValue();
                        double r = ((Number)rightOperand).doubleValue();
                        return value = new Double(Math.pow(l, r));
                    }
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * Adds a possibly fractional day count. The whole part goes through Calendar.DATE; the
     * fraction is turned into whole seconds (truncated) and split into hours, minutes and seconds.
     * For 2.75 this adds 2 days and then 0.75 * 86400 = 64800 s, that is h = 18, min = 0, sec = 0.
     * Negative counts work the same way, and a Timestamp is returned even for whole days.
     */
    private Timestamp addDays(Number days, Date date, Locale locale) {
        int intDays = days.intValue();
        double doubleDays = days.doubleValue();
        Calendar calendar = FormatCache.getCalendar(locale);
        calendar.setTime(date);
        calendar.add(Calendar.DATE, intDays);
        if (doubleDays != intDays) {
            doubleDays -= intDays;
            int sec = (int)(doubleDays * 60 * 60 * 24);
            int h = sec / 3600;
            int min = sec / 60 - h * 60;
            calendar.add(Calendar.HOUR, h);
            calendar.add(Calendar.MINUTE, min);
            calendar.add(Calendar.SECOND, sec - h * 60 * 60 - min * 60);
        }
        return new Timestamp(calendar.getTimeInMillis());
    }

    /**
     * Check if an array or range contains a specific value.
     * 
     * @param left a right value
     * @param right an array or range
     * @param valueComparator the value comparator.
     * @param loc The locale to be used for the range compare.
     * @return the result of the operation
     */
    public static Object contains(Object left, Object right, ValueComparator valueComparator, Locale loc) {
        // Dispatches on the shape of the container. An array checks each element through
        // containsAny, a RangeValue checks its bounds through matchesRange, and a String gives
        // TRUE when FunctionNode.inStr(right, left) returns anything but 0. Any other right side
        // gives FALSE.
        if (right instanceof Object[]) {
            return containsAny(left, (Object[])right, valueComparator, loc);
        } else if (right instanceof RangeValue) {
            return matchesRange(left, (RangeValue)right, loc);
        } else if (right instanceof String) {
            return ((Integer)FunctionNode.inStr(right, left)).intValue() != 0 ? Boolean.TRUE : Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * Check if an array of values or ranges contains at least one value.
     * 
     * @param left a value to check
     * @param right an array of values or ranges
     * @param valueComparator the value comparator.
     * @param loc a locale to check
     * @return true, if array or range contains value, false otherwise. 
     */
    private static Object containsAny(Object left, Object[] right, ValueComparator valueComparator, Locale loc) {
        // Returns TRUE at the first match and FALSE for an empty array, so 5 IN [] is FALSE. A
        // range element is matched by value comparison when the probe is itself a range (the two
        // ranges must compare equal) and by matchesRange otherwise. Plain elements use
        // compareInContext.
        for (int i = 0; i < right.length; i++) {
            if (right[i] instanceof RangeValue) {
                if (left instanceof RangeValue) {
                    if (valueComparator.compare(left, right[i]) == 0) {
                        return Boolean.TRUE;
                    }
                } else {
                    Object micro = matchesRange(left, (RangeValue)right[i], loc);
                    if (micro.equals(Boolean.TRUE)) {
                        return micro;
                    }
                }
            } else {
                if (valueComparator.compareInContext(left, right[i]) == 0) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Check if a value matches a range value. Supports string, nummerical and date
     * compare of range borders.
     * <p>
     * The method dont support mixed compares, like time and date.
     * 
     * @param left a value to check
     * @param right a range
     * @param loc a locale
     * @return true, if range matches value, false otherwise.
     */
    private static Object matchesRange(Object left, RangeValue right, Locale loc) {
        // Picks a comparison family from the bounds. Dates apply when the start and end are each a
        // Date or null; numbers when the probe is a Number; strings when the probe and both bounds
        // are Strings or null, compared with a tertiary-strength Collator for the default locale.
        // A range with both bounds null falls into the date branch and matches any probe. A Date
        // start with a non-Date end gives FALSE, and mismatched families give FALSE at the end.
        Object b_to = right.getEndValue();
        if (right.getStartValue() instanceof Date || right.getStartValue() == null) {
            Object a_from = right.getStartValue();
            if (b_to instanceof Date || b_to == null) {
                boolean via = false;
                if (a_from == null) {
                    via = true;
                } else if (right.isStartInclusive()) {
                    via = ((Date)a_from).getTime() <= ((Date)left).getTime();
                } else {
                    // The day rule applies only when the start's class is exactly Date or
                    // java.sql.Date, not a Timestamp or Time. For an excluded start day D, a probe
                    // at D 15:00 is not after the last millisecond of D and fails, while D+1 00:00
                    // passes. Other date kinds compare milliseconds strictly.
                    if (a_from.getClass() == Date.class || a_from.getClass() == java.sql.Date.class) {
                        // an excluded day ends at its last millisecond
                        Calendar cal = FormatCache.getCalendar(loc);
                        cal.setTime((Date)a_from);
                        cal.add(Calendar.DAY_OF_MONTH, 1);
                        cal.set(Calendar.HOUR, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        cal.add(Calendar.MILLISECOND, -1);
                        via = cal.getTime().before((Date)left);
                    } else {
                        via = ((Date)a_from).getTime() < ((Date)left).getTime();
                    }
                }
                boolean vib = false;
                if (b_to == null) {
                    vib = true;
                } else if (right.isEndInclusive()) {
                    // For an included end day D that is a pure date, any probe before D+1 00:00
                    // passes, so D 23:00 is inside the range. Timestamps and times compare their
                    // exact milliseconds with <=, and an excluded end always uses a strict <.
                    if ((b_to.getClass() == Date.class || b_to.getClass() == java.sql.Date.class)) {
                        // an included day lasts until the next day starts
                        Calendar cal = FormatCache.getCalendar(loc);
                        cal.setTime((Date)b_to);
                        cal.add(Calendar.DAY_OF_MONTH, 1);
                        vib = cal.getTime().after((Date)left);
                    } else {
                        vib = ((Date)b_to).getTime() >= ((Date)left).getTime();
                    }
                } else {
                    vib = ((Date)b_to).getTime() > ((Date)left).getTime();
                }
                return via && vib ? Boolean.TRUE : Boolean.FALSE;
            } else if (right.getStartValue() != null) {
                return Boolean.FALSE;
            }
        }
        // Bounds are compared as doubles, so 5 IN 1 _TO 5 passes (5 > 1 and 5 <= 5) while 5 IN 1
        // TO_ 5 fails. A numeric start with a non-numeric end gives FALSE; a null start with a
        // numeric end also arrives here.
        if ((right.getStartValue() instanceof Number || right.getStartValue() == null) && left instanceof Number) {
            if (b_to instanceof Number || b_to == null) {
                boolean via = false;
                if (right.getStartValue() == null) {
                    via = true;
                } else if (right.isStartInclusive()) {
                    via = ((Number)left).doubleValue() >= ((Number)right.getStartValue()).doubleValue();
                } else {
                    via = ((Number)left).doubleValue() > ((Number)right.getStartValue()).doubleValue();
                }
                boolean vib = false;
                if (b_to == null) {
                    vib = true;
                } else if (right.isEndInclusive()) {
                    vib = ((Number)left).doubleValue() <= ((Number)b_to).doubleValue();
                } else {
                    vib = ((Number)left).doubleValue() < ((Number)b_to).doubleValue();
                }

                return via && vib ? Boolean.TRUE : Boolean.FALSE;
            } else {
                return Boolean.FALSE;
            }
        }
        // Collator order rather than raw char order decides: "b" lies in "a" TO "c". A missing
        // bound on either side is open, so "zzz" IN UP_FROM "m" is TRUE.
        if ((right.getStartValue() instanceof String || right.getStartValue() == null) && (b_to instanceof String || b_to == null) && left instanceof String) {
            Collator col = Collator.getInstance();
            col.setStrength(Collator.TERTIARY);
            boolean via = false;
            if (right.getStartValue() == null) {
                via = true;
            } else {
                int comp = col.compare((String)left, (String)right.getStartValue());
                if (right.isStartInclusive()) {
                    via = comp >= 0;
                } else {
                    via = comp > 0;
                }
            }
            boolean vib = false;
            if (b_to == null) {
                vib = true;
            } else {
                int comp = col.compare((String)left, (String)b_to);
                if (right.isEndInclusive()) {
                    vib = comp <= 0;
                } else {
                    vib = comp < 0;
                }
            }
            return via && vib ? Boolean.TRUE : Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * Calculates SUBSCRIPT operations - returns the part of the target to which the index points, or null if it can't be evaluated.
     * 
     * @param index The index, a number or a range of numbers.
     * @param target The string or array that is subscripted.
     * @param ec The Evaluation Context
     * @return A part of the target to which the index points, null if no appropriate operands
     * @throws FormulaException if evaluating an error occurs
     */
    private Object subscript(Object index, Object target, EvalContext ec) throws FormulaException {
        // A null index or target gives null. Strings use 1-based positions through
        // FunctionNode.mid for positive indexes and substring arithmetic for negative ones. For
        // "abcdef", index 2 gives "b" via mid(2, 1), and index -1 gives substring(5, 6), which is
        // "f". Position 0 or any index beyond the length gives an empty string.
        if (index != null && target != null) {
            if (target instanceof String) {
                // negative positions count from the end of the string
                String targetStr = ((String)target);
                int len = targetStr.length();
                if (index instanceof RangeValue) {
                    int first = ((RangeValue)index).getStartValue() == null ? 0 : ((Number)((RangeValue)index).getStartValue()).intValue();
                    int last = ((RangeValue)index).getEndValue() == null ? len : ((Number)((RangeValue)index).getEndValue()).intValue();
                    // Two negative bounds given in descending order are swapped, so -1 TO -3 reads
                    // as -3 TO -1. For "abcdef" that is substring(6 - 3, 6 - 1 + 1) = "def". A
                    // positive range 2 TO 4 becomes mid(2, 3) = "bcd", and an open end takes the
                    // length, so 2 TO (open) gives "bcdef".
                    if (first < 0 && last < 0 && first > last) {
                        int help = first;
                        first = last;
                        last = help;
                    }
                    if (first <= last && first != 0 && last != 0 && Math.abs(first) <= len && Math.abs(last) <= len) {
                        if (first > 0) {
                            return FunctionNode.mid(target, new Integer(first), new Integer(last - first + 1), getLocation());
                        } else {
                            return targetStr.substring(len + first, len + last + 1);
                        }
                    }
                    return "";
                }
                if (index instanceof Number) {
                    int num = ((Number)index).intValue();
                    if (num != 0 && Math.abs(num) <= len) {
                        if (num > 0) {
                            return FunctionNode.mid(target, new Integer(num), new Integer(1), getLocation());
                        } else {
                            return targetStr.substring(len + num, len + num + 1);
                        }
                    }
                    return "";
                }
            }
            if (target instanceof Object[]) {
                // array positions start with 1
                if (index instanceof Number) {
                    // An index outside 1..length gives null rather than an error: [10, 20, 30]
                    // indexed by 4 is null.
                    int num = ((Number)index).intValue();
                    if (num >= 1 && num <= ((Object[])target).length) {
                        return ((Object[])target)[num - 1];
                    }
                    return null;
                }
                if (index instanceof RangeValue) {
                    // Both range bounds must lie within 1..length and the start must not exceed
                    // the end; otherwise the result is null. The selected elements are copied into
                    // a new array: [10, 20, 30] with 2 TO 3 gives [20, 30]. An open end extends to
                    // the last element, and an open start becomes 0 and therefore yields null.
                    int first = ((RangeValue)index).getStartValue() == null ? 0 : ((Number)((RangeValue)index).getStartValue()).intValue();
                    if (first < 1 || first > ((Object[])target).length) {
                        return null;
                    }
                    int last = ((RangeValue)index).getEndValue() == null ? ((Object[])target).length : ((Number)((RangeValue)index).getEndValue()).intValue();
                    if (last < 1 || last > ((Object[])target).length) {
                        return null;
                    }
                    if (first > last) {
                        return null;
                    }
                    ArrayList<Object> aList = new ArrayList<Object>((last - first + 1));
                    for (int i = first - 1; i < last; i++) {
                        aList.add(((Object[])target)[i]);
                    }
                    return aList.toArray();
                }
            }
            return null;
        }
        return null;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public int getResultType(EvalContext ec) throws ReportException2 {
        // Operand types are computed once and cached, and later calls reuse the cache only when
        // both fields are set. A missing operand throws MissingOperandLR with the ordinal of the
        // absent side for binary operators, or MissingOperand for the right-only forms, whose left
        // type stays -1.
        int left = -1;
        int right;
        if (leftType != Integer.MIN_VALUE && rightType != Integer.MIN_VALUE) {
            left = leftType;
            right = rightType;
        } else {
            // check if both arguments are available
            if (operator != NOT && operator != NO_OP && operator != NEGATE && operator != UP_FROM && operator != UP_FROM_EXCL && operator != UP_TO && operator != UP_TO_EXCL && operator != CURRENCY_SYMBOL) {
                if (this.left == null) {
                    throw FormulaException.create(ErrorCode.MissingOperandLR, getLocation(), DateTimeFunctions.ordinalName(1, true));
                }
                left = this.left.getResultType(ec);
                if (this.right == null) {
                    throw FormulaException.create(ErrorCode.MissingOperandLR, getLocation(), DateTimeFunctions.ordinalName(2, true));
                }
                right = this.right.getResultType(ec);
            } else {
                // operators with only a right side
                if (this.right == null) {
                    throw FormulaException.create(ErrorCode.MissingOperand, this.getLocation());
                }
                right = this.right.getResultType(ec);
            }
            leftType = left;
            rightType = right;
        }
        // check types
        switch (operator) {
            case AND:
            case OR:
                // bitwise operation on two numbers
                if (left == 6 && right == 6) {
                    return 6;
                }
                // falls through
            case XOR:
            // The logical operators accept boolean (8) and the untyped codes 0, 1024 and 2048 on
            // each side, and always give boolean. Two numbers with AND or OR have already returned
            // number above for the bitwise form.
            case EQV:
            case IMP:
                if (left != 8 && left != 0 && left != 1024 && left != 2048) {
                    throw DateTimeFunctions.typeMismatch(1, new int[]{8}, left, DateTimeFunctions.currentSource(this.left, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                }
                if (right != 8 && right != 0 && right != 1024 && right != 2048) {
                    throw DateTimeFunctions.typeMismatch(2, new int[]{8}, right, DateTimeFunctions.currentSource(this.right, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                }
                return 8;
            case NOT:
                if (right != 8 && right != 0 && right != 1024 && right != 2048) {
                    throw DateTimeFunctions.typeMismatch(1, new int[]{8}, left, DateTimeFunctions.currentSource(this.left, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                }
                return 8;
            case LIKE_PATTERN:
                // LIKE needs a string on the left and a string or string array (267 = 256 + 11) on
                // the right.
                if (left != 11) {
                    throw DateTimeFunctions.typeMismatch(1, new int[]{11}, left, DateTimeFunctions.currentSource(this.left, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                }
                if (right != 11 && right != 267) {
                    throw DateTimeFunctions.typeMismatch(2, new int[]{11, 267}, right, DateTimeFunctions.currentSource(this.right, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                }
                return 8;
            case STARTS_WITH:
                if (left != 11) {
                    throw DateTimeFunctions.typeMismatch(1, new int[]{11}, left, DateTimeFunctions.currentSource(this.left, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                }
                if (right != 11 && right != 267) {
                    throw DateTimeFunctions.typeMismatch(2, new int[]{11}, right, DateTimeFunctions.currentSource(this.right, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                }
                return 8;
            case SUBSCRIPT:
                // the left side is the index (number or range of numbers), the right side the subscripted value
                if (left != 134 && left != 6) {
                    throw DateTimeFunctions.typeMismatch(1, new int[]{6, 134}, left, DateTimeFunctions.currentSource(this.left, getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                }
                if (!FormulaEngine2.isArrayType(right) && right != 11) {
                    throw DateTimeFunctions.typeMismatch(2, new int[]{256, 11}, right, DateTimeFunctions.currentSource(this.right, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                }
                // A string subscript stays a string. A number-range index (134 = 128 + 6) on an
                // array keeps the array type. A single number index gives the element type: a
                // number array (262) indexed by 3 gives 6.
                if (right == 11) {
                    return 11;
                }
                if (left == 134) {
                    return right;
                }
                // a single element of the array
                return right - 256;
            case IN:
                // The left must be typed (not -1 or 0), and the untyped 1024 is only allowed when
                // the right is null-typed (2048). Otherwise ValueRequired is thrown at the end of
                // this case. The right must be a string, array, range or range array.
                if (left != -1 && left != 0 && (left != 1024 || right == 2048)) {
                    if (right != 11 && !FormulaEngine2.isArrayType(right) && !FormulaEngine2.isRangeType(right) && !FormulaEngine2.isRangeArrayType(right)) {
                        throw DateTimeFunctions.typeMismatch(2, new int[]{256, 128, 384, 11}, right, DateTimeFunctions.currentSource(this.right, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                    }
                    // a datetime may be compared with dates and times, a date with datetimes
                    int diff = 0;
                    // diff shifts the right base type so allowed mixes pass the equality test. A
                    // datetime left with a date range (137 = 128 + 9) gets diff 6, and 137 - 128 +
                    // 6 = 15 matches. A time base gets diff 5. A date left with a datetime range
                    // (143) gets -6, and 143 - 128 - 6 = 9 matches.
                    if (left == 15) {
                        if (right != 9 && right - 128 != 9 && right - 256 != 9) {
                            if (right == 10 || right - 128 == 10 || right - 256 == 10) {
                                diff = 5;
                            }
                        } else {
                            diff = 6;
                        }
                    }
                    if (left == 9 && (right == 15 || right == 265 || right == 143)) {
                        diff = -6;
                    }
                    // A number may be tested against a currency array: 263 - 256 = 7 gives boolean
                    // directly.
                    if (left == 6 && right - 256 + diff == 7) {
                        return 8;
                    }
                    // The right must match the left under one of the array, range or range-array
                    // offsets; a string right is always accepted. For the error message the flags
                    // are stripped from the right so only its base type is described.
                    if (left != right - 256 + diff && left != right - 128 + diff && left != right - 384 + diff && right != 11) {
                        if (right >= 384) {
                            right -= 384;
                        }
                        if (right >= 256) {
                            right -= 256;
                        }
                        if (right >= 128) {
                            right -= 128;
                        }
                        String msg = Messages.getMsg("TypeMissmatchGeneric", FormulaEngine2.describeType(left), FormulaEngine2.describeType(right));
                        throw FormulaException.create(ErrorCode.TypeMissmatch, getLocation(), msg);
                    }
                    return 8;
                }
                throw FormulaException.create(ErrorCode.ValueRequired, getLocation());
            case EQUAL:
            case NOT_EQUAL:
                if (isDateCompare(ec)) {
                    // When isDateCompare holds, a string compared with a boolean is typed as
                    // boolean against boolean. toFormulaString later accepts such a string only if
                    // it spells a dialect boolean literal.
                    if (left == 11 && right == 8) {
                        left = 8;
                    }
                    if (right == 11 && left == 8) {
                        right = 8;
                    }
                }
                // A null-typed side is rejected with NullComparison in silent contexts and typed
                // boolean otherwise. Because = and <> return here for 2048, the later 2048 check
                // only affects the ordering operators, which then give 2048 instead of boolean.
                if (right == 2048 || left == 2048) {
                    if (ec.isSilent()) {
                        throw FormulaException.create(ErrorCode.NullComparison, getLocation());
                    }
                    return 8;
                }
                // falls through
            case GREATER:
            case GREATER_THAN:
            case LESS:
            case LESS_THAN:
                // Untyped codes -1 and 0 are missing values for comparisons, reported with the
                // ordinal of the side that lacks one.
                if (left == -1 || left == 0) {
                    throw FormulaException.create(ErrorCode.ValueMissing, getLocation(), DateTimeFunctions.ordinalName(1, true));
                }
                if (right == -1 || right == 0) {
                    throw FormulaException.create(ErrorCode.ValueMissing, getLocation(), DateTimeFunctions.ordinalName(2, true));
                }
                if (right == 2048 || left == 2048) {
                    return 2048;
                }
                // For = and <>, the same base type ignoring the range or array flag is enough: a
                // number equals a number range because 134 % 128 == 6. Ordering needs identical
                // codes. Number/currency, date/time, date/datetime and time/datetime pairs are
                // accepted in either order.
                if (right % 128 == left % 128 && (operator == EQUAL || operator == NOT_EQUAL || right == left)
                    || isTypePair(left, right, 6, 7) || isTypePair(left, right, 9, 10) || isTypePair(left, right, 9, 15) || isTypePair(left, right, 10, 15)) {
                    return 8;
                }
                throw DateTimeFunctions.typeMismatch(2, new int[]{left}, right, DateTimeFunctions.currentSource(this.right, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
            case CONCAT:
                // Concatenation accepts any operand types and always gives a string.
                return 11;
            case RANGE:
            case RANGE_EXCL_RIGHT:
            case RANGE_EXCL_LEFT:
            case RANGE_EXCL_BOTH:
                // Both bounds must carry a value type, and the result adds the range flag to the
                // left bound's type: 1 TO 5 gives 128 + 6 = 134. A null-typed bound (2048) is
                // allowed here but not for the one-sided ranges below.
                if (left == 0 || left == -1 || left == 1024) {
                    throw FormulaException.create(ErrorCode.ValueRequired, getLocation());
                }
                if (right == 0 || right == -1 || right == 1024) {
                    throw FormulaException.create(ErrorCode.ValueRequired, getLocation());
                }
                return 128 + left;
            case UP_FROM:
            case UP_FROM_EXCL:
            case UP_TO:
            case UP_TO_EXCL:
                if (right == 0 || right == -1 || right == 1024 || right == 2048) {
                    throw FormulaException.create(ErrorCode.ValueRequired, getLocation());
                }
                return 128 + right;
            case SUBTRACT:
                // Mirrors evaluate: number minus currency gives currency; date or datetime minus
                // date or datetime gives a number of days; time minus time gives a number of
                // seconds. Date, time or datetime minus a number keeps the left type. An untyped
                // right side defaults to the left type, and with an untyped left the result
                // follows an untyped right or else stays the left code.
                switch (left) {
                    case 0:
                    case 1024:
                    case 2048:
                        if (right == 1024) {
                            return 1024;
                        }
                        if (right == 2048) {
                            return 2048;
                        }
                        if (right == 0) {
                            return 0;
                        }
                        return left;
                    case 6:
                        if (right == 6) {
                            return 6;
                        }
                        if (right == 7) {
                            return 7;
                        }
                        if (right == 0 || right == 1024 || right == 2048) {
                            return 6;
                        }
                        throw DateTimeFunctions.typeMismatch(2, new int[]{6, 7}, right, DateTimeFunctions.currentSource(this.right, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                    case 7:
                        if (right != 6 && right != 7) {
                            if (right == 0 || right == 1024 || right == 2048) {
                                return 7;
                            }
                            throw DateTimeFunctions.typeMismatch(2, new int[]{6, 7}, right, DateTimeFunctions.currentSource(this.right, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                        }
                        return 7;
                    case 9:
                        if (right != 9 && right != 15) {
                            if (right == 6 || right == 0 || right == 1024 || right == 2048) {
                                return 9;
                            }
                            throw DateTimeFunctions.typeMismatch(2, new int[]{6, 9}, right, DateTimeFunctions.currentSource(this.right, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                        }
                        return 6;
                    case 10:
                        if (right == 10) {
                            return 6;
                        }
                        if (right == 6 || right == 0 || right == 1024 || right == 2048) {
                            return 10;
                        }
                        throw DateTimeFunctions.typeMismatch(2, new int[]{6, 10}, right, DateTimeFunctions.currentSource(this.right, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                    case 15:
                        if (right != 15 && right != 9) {
                            if (right == 6 || right == 0 || right == 1024 || right == 2048) {
                                return 15;
                            }
                            throw DateTimeFunctions.typeMismatch(2, new int[]{6, 15}, right, DateTimeFunctions.currentSource(this.right, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                        }
                        return 6;
                    default: {
                        // everything else is not allowed
                        int[] ok = new int[]{6, 7, 9, 10, 15};
                        throw DateTimeFunctions.typeMismatch(1, ok, left, DateTimeFunctions.currentSource(this.left, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                    }
                }
            case ADD:
                // Without arrays, number plus date, time or datetime takes the right type. Date
                // plus time or datetime gives datetime, and time plus date or datetime likewise.
                // Time or datetime plus a string gives string, while a string left accepts only
                // strings and untyped values. An untyped left simply takes the right type.
                if (!FormulaEngine2.isArrayType(left) && !FormulaEngine2.isArrayType(right)) {
                    switch (left) {
                        case 0:
                        case 1024:
                        case 2048:
                            return right;
                        case 6:
                            if (right == 6) {
                                return 6;
                            }
                            if (right == 7) {
                                return 7;
                            }
                            if (right == 10) {
                                return 10;
                            }
                            if (right == 9) {
                                return 9;
                            }
                            if (right == 15) {
                                return 15;
                            }
                            if (right == 0 || right == 1024 || right == 2048) {
                                return 6;
                            }
                            throw DateTimeFunctions.typeMismatch(2, new int[]{6, 7, 9, 10, 15}, right, DateTimeFunctions.currentSource(this.right, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                        case 7:
                            if (right != 6 && right != 7) {
                                if (right == 0 || right == 1024 || right == 2048) {
                                    return 7;
                                }
                                throw DateTimeFunctions.typeMismatch(2, new int[]{6, 7}, right, DateTimeFunctions.currentSource(this.right, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                            }
                            return 7;
                        case 9:
                            if (right != 9 && right != 6) {
                                if (right != 15 && right != 10) {
                                    if (right == 0 || right == 1024 || right == 2048) {
                                        return 9;
                                    }
                                    throw DateTimeFunctions.typeMismatch(2, new int[]{6, 9, 10, 15}, right, DateTimeFunctions.currentSource(this.right, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                                }
                                return 15;
                            }
                            return 9;
                        case 10:
                            if (right != 10 && right != 6) {
                                if (right != 15 && right != 9) {
                                    if (right == 11) {
                                        return 11;
                                    }
                                    throw DateTimeFunctions.typeMismatch(2, new int[]{6, 11, 9, 10, 15}, right, DateTimeFunctions.currentSource(this.right, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                                }
                                return 15;
                            }
                            return 10;
                        case 11:
                            if (right == 11 || right == 0 || right == 1024 || right == 2048) {
                                return 11;
                            }
                            throw DateTimeFunctions.typeMismatch(2, new int[]{11}, right, DateTimeFunctions.currentSource(this.right, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                        case 15:
                            if (right != 15 && right != 10 && right != 9 && right != 6) {
                                if (right == 11) {
                                    return 11;
                                }
                                throw DateTimeFunctions.typeMismatch(2, new int[]{11, 9, 10, 15}, right, DateTimeFunctions.currentSource(this.right, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                            }
                            return 15;
                        default: {
                            int[] ok = new int[]{6, 7, 11, 9, 10, 15};
                            throw DateTimeFunctions.typeMismatch(2, ok, left, DateTimeFunctions.currentSource(this.right, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                        }
                    }
                }
                // the array type is kept on the left side
                if (FormulaEngine2.isArrayType(right)) {
                    int help = right;
                    right = left;
                    left = help;
                }
                // exception plays the role of diff in IN. A date array (265) or time array (266)
                // accepts a datetime element because its base 9 or 10 is raised to 15, and a
                // currency array (263) accepts a number. So a date array plus a datetime keeps
                // type 265.
                int exception = 0;
                if (right == 15) {
                    if (left - 256 == 9) {
                        exception = 6;
                    } else if (left - 256 == 10) {
                        exception = 5;
                    }
                }
                if (right == 6 && left - 256 + exception == 7) {
                    return left;
                }
                // The right must equal the array's element type or the same array type: [1] + [2]
                // compares 262 with 262 and keeps it. Otherwise the flags are stripped from the
                // left for the message.
                if (right != left - 256 + exception && right != left) {
                    if (left >= 384) {
                        left -= 384;
                    }
                    if (left >= 256) {
                        left -= 256;
                    }
                    if (left >= 128) {
                        left -= 128;
                    }
                    String msg = Messages.getMsg("TypeMissmatchGeneric", FormulaEngine2.describeType(left), FormulaEngine2.describeType(right));
                    throw FormulaException.create(ErrorCode.TypeMissmatch, getLocation(), msg);
                }
                return left;
            case MOD:
            case EXPONENT:
                // Two numbers give number and currency with a number exponent or divisor gives
                // currency. Every other pair is left to arithmeticType.
                if (right == 6) {
                    if (left == 6) {
                        return 6;
                    } else if (left == 7) {
                        return 7;
                    }
                }
                return arithmeticType(ec, left, right);
            case DIVIDE_INTEGER:
            case DIVIDE:
                // Currency divided by currency or by a number stays currency, number by number
                // stays number, and number divided by currency is rejected with a message asking
                // for a number on the right.
                if (left == 7 && (right == 7 || right == 6)) {
                    return 7;
                }
                if (left == 6) {
                    if (right == 7) {
                        throw FormulaException.create(ErrorCode.RightValueReq, getLocation(), "divide", "number", "number");
                    } else if (right == 6) {
                        return 6;
                    }
                }
                return arithmeticType(ec, left, right);
            case MULTIPLY:
                // Currency times currency is rejected. When neither side is currency, a number on
                // either side gives number, so 6 combined with the untyped 0 still gives 6.
                if (left == 7 && right == 7) {
                    throw FormulaException.create(ErrorCode.CurrencyMultiply, getLocation());
                }
                if (left != 7 && right != 7) {
                    if (left == 6 || right == 6) {
                        return 6;
                    }
                } else if (left == 6 || right == 6) {
                    // number multiplied with currency gives currency
                    return 7;
                }
                return arithmeticType(ec, left, right);
            case PERCENTAGE:
                // The percentage of a number or currency over a number is a plain number, matching
                // the BigDecimal that evaluate produces.
                if (right == 6 && (left == 6 || left == 7)) {
                    return 6;
                }
                return arithmeticType(ec, left, right);
            case NO_OP:
            case NEGATE:
                // The untyped codes pass through unchanged; otherwise only number or currency is
                // accepted and the type is kept.
                if (right == 0) {
                    return 0;
                }
                if (right == 1024) {
                    return 1024;
                }
                if (right == 2048) {
                    return 2048;
                }
                if (right != 6 && right != 7) {
                    throw DateTimeFunctions.typeMismatch(2, new int[]{6, 7}, right, DateTimeFunctions.currentSource(this.right, getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                }
                if (right == 6) {
                    return 6;
                }
                return 7;
            case CURRENCY_SYMBOL:
                // The operand must be number or currency and the result is always currency.
                if (right != 6 && right != 7) {
                    throw DateTimeFunctions.typeMismatch(2, new int[]{6, 7}, right, DateTimeFunctions.currentSource(this.right, this.getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                }
                return 7;
            default:
                return -1;
        }
    }

    private int arithmeticType(EvalContext ec, int leftType, int rightType) throws ReportException2 {
        // Fallback for the numeric operators. Identical untyped pairs pass through, and an untyped
        // 0 or 1024 on one side adopts the other side's type: 0 * 7 reaches here and gives 7. A
        // 2048 next to a typed side is checked like a real type and rejected. Remaining pairs must
        // be number or currency and give number, except an exponent whose right side is currency.
        if (leftType == 0 && rightType == 0) {
            return 0;
        }
        if (leftType == 1024 && rightType == 1024) {
            return 1024;
        }
        if (leftType == 2048 && rightType == 2048) {
            return 2048;
        }
        if (leftType == 0 || leftType == 1024) {
            return rightType;
        }
        if (rightType == 0 || rightType == 1024) {
            return leftType;
        }
        if (leftType != 6 && leftType != 7) {
            throw DateTimeFunctions.typeMismatch(1, new int[]{6, 7}, leftType, DateTimeFunctions.currentSource(left, getLocation()), this, ValueComparator.TypeMismatchKind.operation);
        }
        if (rightType != 6 && rightType != 7) {
            throw DateTimeFunctions.typeMismatch(2, new int[]{6, 7}, rightType, DateTimeFunctions.currentSource(right, getLocation()), this, ValueComparator.TypeMismatchKind.operation);
        }
        if (operator == EXPONENT && rightType == 7) {
            throw FormulaException.create(ErrorCode.FunctionTypeRequired, getLocation(), "pow", "NUMBER", FormulaEngine2.describeType(rightType));
        }
        return 6;
    }

    /**
     * Check if the parameter types are compatible to an expected pair of types.
     * 
     * @param type1 The type1 of the first parameter. This parameter must correspond with type2.
     * @param type2 The type2 of the second parameter. This parameter must correspond with type1.
     * @param expected1 The expected type of the first parameter.
     * @param expected2 The expected type of the second parameter.
     * @return true: the type pair is compatible. false: both types are not compatible with the expected types.
     */
    private boolean isTypePair(int type1, int type2, int expected1, int expected2) {
        return type1 == expected1 && type2 == expected2 || type2 == expected1 && type1 == expected2;
    }

    @Override
    public void setEvalTime(EvalContext ec, int flags) throws ReportException2 {
        // Passes the same flags to both children; the node has no timing state of its own.
        if (left != null) {
            left.setEvalTime(ec, flags);
        }
        if (right != null) {
            right.setEvalTime(ec, flags);
        }
    }

    @Override
    public int getEvalTime(EvalContext ec) throws ReportException2 {
        // Returns the larger of the two children's values, but a left value of 2 is returned at
        // once without asking the right child.
        int leftEval = 0;
        int rightEval = 0;
        if (left != null) {
            leftEval = left.getEvalTime(ec);
        }
        if (leftEval == 2) {
            return leftEval;
        }
        if (right != null) {
            rightEval = right.getEvalTime(ec);
        }
        if (leftEval > rightEval) {
            return leftEval;
        } else {
            return rightEval;
        }
    }

    /**
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Right-only operators print as "(op right)" and all others as "(left op right)", so a + b
        // prints as "(a + b)" and negation as "(- x)".
        switch (operator) {
            case(NO_OP):
            case(NEGATE):
            case(NOT):
            case(UP_FROM):
            case(UP_FROM_EXCL):
            case(UP_TO):
            case(UP_TO_EXCL):
                return "(" + getOperatorName() + " " + String.valueOf(right) + ")";
            default:
                return "(" + String.valueOf(left) + " " + getOperatorName() + " " + String.valueOf(right) + ")";

        }
    }

    /**
     * Get the name of this operator
     * @return name of operator
     */
    public String getOperatorName() {
        // Human-readable names used by toString; any code without a case renders as "OP(n)" with
        // the numeric code.
        switch (operator) {
            case(NO_OP):
                return "";
            case(NEGATE):
                return "-";
            case(LITERAL):
                return "LITERAL";
            case(EQUAL):
                return "=";
            case(NOT_EQUAL):
                return "!=";
            case(GREATER):
                return ">";
            case(GREATER_THAN):
                return ">=";
            case(LESS):
                return "<";
            case(LESS_THAN):
                return "<=";
            case(LIKE_PATTERN):
                return "LIKE";
            case(STARTS_WITH):
                return "STARTSWITH";
            case(SUBSCRIPT):
                return "SUBSCRIPT";
            case(CONCAT):
                return "CONCAT";
            case(CURRENCY_SYMBOL):
                return "$";
            case(ADD):
                return "+";
            case(SUBTRACT):
                return "+";
            case(MULTIPLY):
                return "*";
            case(DIVIDE):
                return "/";
            case(DIVIDE_INTEGER):
                return "DIVIDE_INTEGER";
            case(PERCENTAGE):
                return "%";
            case(MOD):
                return "MOD";
            case(EXPONENT):
                return "^";
            case(IN):
                return "IN";
            case(AND):
                return "AND";
            case(OR):
                return "OR";
            case(XOR):
                return "XOR";
            case(NOT):
                return "NOT";
            case(RANGE_EXCL_RIGHT):
                return "TO_";
            case(RANGE_EXCL_LEFT):
                return "_TO";
            case(RANGE_EXCL_BOTH):
                return "_TO_";
            case(RANGE):
                return "TO";
            case(UP_FROM):
                return "UP_FROM";
            case(UP_FROM_EXCL):
                return "UP_FROM_EXCL";
            case(UP_TO):
                return "UP_TO";
            case(UP_TO_EXCL):
                return "UP_TO_EXCL";
            case(IMP):
                return "IMP";
            case(EQV):
                return "EQV";
            
            default:
                return "OP(" + operator + ")";
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public String toFormulaString(EvalContext context, SqlDialect dialect, boolean withPreferences, boolean forParameter) throws ReportException2 {
        // Convert right and left operand independently and append the operator string if possible using Operator Map
        if (right == null) {
            // null signals that no SQL form exists. It is returned for a missing right operand
            // here and for a missing left operand of binary operators below; some range operators
            // return an empty string instead.
            return null;
        }
        // A subscript on a string is replaced by FunctionNode 1086 over (begin, end, target) from
        // buildRangeCheck and that node is rendered. If the rewrite is not possible, rendering
        // continues on the normal path.
        if (operator == SUBSCRIPT && isStringSubscript(context)) {
            FormulaNode tree = buildRangeCheck();
            if (tree != null) {
                return tree.toFormulaString(context, dialect, withPreferences, forParameter);
            }
        }
        String strLeft = "";
        String strRight;
        // Operands of NOT, OR and AND are rendered with forParameter set to true and all others
        // with false, regardless of the caller's flag.
        if (operator == NOT || operator == OR || operator == AND) {
            if (operator != NOT) {
                strLeft = left.toFormulaString(context, dialect, withPreferences, true);
            }
            strRight = right.toFormulaString(context, dialect, withPreferences, true);
        } else {
            switch (operator) {
                // NEGATE supplies "0" so the default path renders "(0-x)". NO_OP and
                // CURRENCY_SYMBOL leave the left text empty, so the result is just "(x)".
                case NEGATE:
                    strLeft = "0";
                    break;
                case NO_OP:
                case CURRENCY_SYMBOL:
                    break;
                default:
                    if (left == null) {
                        return null;
                    }
                    strLeft = left.toFormulaString(context, dialect, withPreferences, false);
                    break;
            }
            strRight = right.toFormulaString(context, dialect, withPreferences, false);
        }
        String operatorSymbol = OPERATOR_SYMBOLS.get(operator);
        // handle specials and default case
        switch (operator) {
            case NOT:
                // Example: NOT over "(a = 1)" renders as "(NOT ( (a = 1) ))".
                return "(NOT ( " + strRight + " ))";
            case LIKE_PATTERN:
                // Formula wildcards become SQL ones: * becomes % and ? becomes _ unless the ?
                // directly follows a "{". So 'ab*?' becomes 'ab%_'. The position is advanced after
                // every hit, replaced or not, so the search always moves forward.
                strRight = strRight.replace('*', '%');
                // replace ? with _, except if it follows a '{'
                int position = 0;
                while (strRight.indexOf("?", position) != -1) {
                    position = strRight.indexOf("?", position);
                    if (position == 0 || strRight.charAt(position - 1) != '{') {
                        strRight = strRight.substring(0, position) + '_' + strRight.substring(position + 1);
                    }
                    position++;
                }
                // The replacement turns each backslash into four: the regex matches one backslash,
                // and the eight-character replacement string denotes four literal backslashes.
                if (dialect instanceof MySqlDialect) {
                    // backslashes need extra escaping for this dialect
                    strRight = strRight.replaceAll("\\\\", "\\\\\\\\\\\\\\\\");
                }
                break;
            case STARTS_WITH: {
                FormulaConstant constant = null;
                if (right instanceof FormulaConstant) {
                    constant = (FormulaConstant)right;
                }
                // A constant array (kind 2300 or array-typed) becomes an OR of LIKE terms through
                // likeListSql instead of a single LIKE.
                if (constant != null && (constant.kind == 2300 || (constant.getResultType(context) & 0x100) == 256)) {
                    return likeListSql(strLeft, (Object[])constant.value, context, dialect);
                }
                // The rendered right side is expected to end with a quote: it is dropped and %'
                // appended, so 'abc' becomes 'abc%'.
                String pattern = strRight.replace('*', '%');
                pattern = pattern.substring(0, pattern.length() - 1); // remove the single String Quote at position length-1
                strRight = pattern + "%'";
                break;
            }
            case IN:
                // if right hand side is a prompting field, try to use SQL compiled string
                try {
                    // An array-typed prompt field on the right has two renderings. With prompt
                    // parameters in use and no range flag (0x80 = 128), the field's own SQL is
                    // placed after IN; a range-typed prompt cannot be converted in that mode.
                    // Without prompt parameters the prompt is evaluated and its values are inlined
                    // through inListSql.
                    if (right instanceof FieldFormula && ((FieldFormula)right).getField() instanceof PromptField) {
                        PromptField pField = (PromptField)((FieldFormula)right).getField();
                        if ((pField.getValueType() & 0x100) == 256) {
                            if (context.usePromptParameters()) {
                                if ((pField.getValueType() & 0x80) == 0) {
                                    return "(" + strLeft + " IN " + right.toFormulaString(context, dialect, withPreferences, false) + ")";
                                }
                                throw FormulaException.create(ErrorCode.SQLConversionFailed, ((FieldFormula)right).getLocation());
                            }
                            return inListSql(strLeft, (Object[])((FieldFormula)right).evaluate(context), context, dialect, withPreferences);
                        }
                    }
                } catch (ClassCastException cce1) {
                    // A prompt value that is not an Object[] is only logged in debug mode, and the
                    // remaining IN strategies are tried.
                    if (ReportHelper.isDebug()) {
                        ReportHelper.debug("right operand in toSQL for 'in' keyword is not an array -> classCast problem.");
                    }
                }
                if (right instanceof FormulaConstant) {
                    FormulaConstant formulaConstant = (FormulaConstant)right;
                    if (formulaConstant.kind == 2300 || (formulaConstant.getResultType(context) & 0x100) == 256) {
                        return inListSql(strLeft, (Object[])formulaConstant.value, context, dialect, withPreferences);
                    }
                    // A constant range is split into a start comparison and an end comparison.
                    // Each is built as a temporary OperatorExpression over a constant and rendered
                    // recursively, and the two are joined with AND. Either bound may be open; with
                    // both open, null is returned.
                    if (formulaConstant.value instanceof RangeValue) {
                        RangeValue rangeValue = (RangeValue)formulaConstant.value;
                        String strResult = null;
                        if (rangeValue.getStartValue() != null) {
                            int operator;
                            Object startValue = rangeValue.getStartValue();
                            // An inclusive start uses >=; an excluded start uses > unless it is a
                            // pure date, which moves to the next day (86400000 ms later) and then
                            // uses >=. So x > day D is rendered as x >= D+1.
                            if (rangeValue.isStartInclusive()) {
                                operator = GREATER_THAN;
                            } else if (startValue.getClass() != java.util.Date.class && startValue.getClass() != java.sql.Date.class) {
                                operator = GREATER;
                            } else {
                                // an excluded start day: start with the next day
                                startValue = new java.sql.Date(((java.util.Date)startValue).getTime() + 86400000L);
                                operator = GREATER_THAN;
                            }
                            strResult = new OperatorExpression(operator, left, new FormulaConstant(startValue, rangeValue.getResultType(context), getLocation()), getLocation()).toFormulaString(context, dialect, withPreferences, forParameter);
                        }
                        if (rangeValue.getEndValue() != null) {
                            String strDate = (strResult != null ? strResult + " AND " : "");
                            int operator;
                            Object endValue = rangeValue.getEndValue();
                            // An included pure-date end day is compared with < against the next
                            // day, so times during that day still match. All other included ends
                            // use <=, and excluded ends use <.
                            if (rangeValue.isEndInclusive()) {
                                if (endValue.getClass() != java.util.Date.class && endValue.getClass() != java.sql.Date.class) {
                                    operator = LESS_THAN;
                                } else {
                                    // an included end day: compare with the start of the next day
                                    endValue = new java.sql.Date(((java.util.Date)endValue).getTime() + 86400000L);
                                    operator = LESS;
                                }
                            } else {
                                operator = LESS;
                            }
                            strResult = strDate + new OperatorExpression(operator, left, new FormulaConstant(endValue, rangeValue.getResultType(context), getLocation()), getLocation()).toFormulaString(context, dialect, withPreferences, forParameter);
                        }
                        return strResult;
                    }
                } else if (right instanceof OperatorExpression) {
                    // right side is a range operator
                    OperatorExpression rangeOperator = (OperatorExpression)right;
                    String oDateLeft = "";
                    String oDateRight = "";
                    // For a range operator node, rangeBoundSql returns " op bound" pieces. RANGE
                    // uses >= and <=, each exclusion switches to > or <, and the one-sided forms
                    // take their only bound from the right child. For example, x IN a TO b renders
                    // as "(x >= a AND x <= b)".
                    switch (rangeOperator.operator) {
                        case RANGE:
                            oDateLeft = rangeBoundSql(rangeOperator.left, GREATER_THAN, context, dialect, withPreferences, forParameter);
                            oDateRight = rangeBoundSql(rangeOperator.right, LESS_THAN, context, dialect, withPreferences, forParameter);
                            break;
                        case RANGE_EXCL_RIGHT:
                            oDateLeft = rangeBoundSql(rangeOperator.left, GREATER_THAN, context, dialect, withPreferences, forParameter);
                            oDateRight = rangeBoundSql(rangeOperator.right, LESS, context, dialect, withPreferences, forParameter);
                            break;
                        case RANGE_EXCL_LEFT:
                            oDateLeft = rangeBoundSql(rangeOperator.left, GREATER, context, dialect, withPreferences, forParameter);
                            oDateRight = rangeBoundSql(rangeOperator.right, LESS_THAN, context, dialect, withPreferences, forParameter);
                            break;
                        case RANGE_EXCL_BOTH:
                            oDateLeft = rangeBoundSql(rangeOperator.left, GREATER, context, dialect, withPreferences, forParameter);
                            oDateRight = rangeBoundSql(rangeOperator.right, LESS, context, dialect, withPreferences, forParameter);
                            break;
                        case UP_FROM:
                            oDateLeft = rangeBoundSql(rangeOperator.right, GREATER_THAN, context, dialect, withPreferences, forParameter);
                            break;
                        case UP_FROM_EXCL:
                            oDateLeft = rangeBoundSql(rangeOperator.right, GREATER, context, dialect, withPreferences, forParameter);
                            break;
                        case UP_TO:
                            oDateRight = rangeBoundSql(rangeOperator.right, LESS_THAN, context, dialect, withPreferences, forParameter);
                            break;
                        case UP_TO_EXCL:
                            oDateRight = rangeBoundSql(rangeOperator.right, LESS, context, dialect, withPreferences, forParameter);
                            break;
                        default:
                            break;
                    }
                    // The left text is repeated before each bound and the pieces are joined with
                    // AND. If no piece was produced, rendering falls back to the general IN
                    // handling below.
                    String strLR = "";
                    if (oDateLeft.length() > 0) {
                        strLR += strLeft + oDateLeft;
                    }
                    if (oDateRight.length() > 0) {
                        if (strLR.length() > 0) {
                            strLR += OPERATOR_SYMBOLS.get(AND);
                        }
                        strLR += strLeft + oDateRight;
                    }
                    if (strLR.length() > 0) {
                        return "(" + strLR + ")";
                    }
                }

                // special handling for two strings
                if (leftType == Integer.MIN_VALUE) {
                    // The type caches may still be unset when rendering happens before any
                    // evaluation, so they are filled here on demand.
                    leftType = left.getResultType(context);
                }
                if (rightType == Integer.MIN_VALUE) {
                    rightType = right.getResultType(context);
                }
                // For two strings, x IN s is rendered as FunctionNode 1083 over (s, x) compared
                // with > 0. The arguments are in the same order contains passes to inStr.
                if (leftType == 11 && rightType == 11) {
                    FunctionNode function = new FunctionNode(1083, new FormulaNode[]{right, left}, getLocation());
                    FormulaConstant zero = new FormulaConstant(Long.valueOf(0L), 6, getLocation());
                    return new OperatorExpression(GREATER, function, zero, getLocation()).toFormulaString(context, dialect, withPreferences, forParameter);
                }
                // Any other IN reaches the default rendering "(x BETWEEN y)".
                break;
            case EQUAL:
                if (strLeft != null && strRight != null) {
                    String strTrue = dialect.booleanLiteral(true);
                    String strFalse = dialect.booleanLiteral(false);
                    int typeLeft = left.getResultType(context);
                    int typeRigth = right.getResultType(context);
                    // A boolean compared with a boolean literal collapses: x = TRUE renders as x
                    // and x = FALSE as NOT (x), while a FieldFormula side goes through
                    // dialect.formatPattern with a flag for FALSE. The literal test compares by
                    // identity, so it applies only when the operand's rendering is the very String
                    // that dialect.booleanLiteral returned.
                    if (typeLeft == 8) {
                        // compare with a boolean constant
                        if (strRight == strTrue || strRight == strFalse) {
                            if (left instanceof FieldFormula) {
                                return dialect.formatPattern(strLeft, strRight == strFalse);
                            }
                            return strRight == strTrue ? strLeft : "NOT (" + strLeft + ")";
                        }
                        // Under isDateCompare, a string-typed right side is accepted only in a
                        // dialect whose TRUE literal reads "true", and only if it matches
                        // dialect.formatLiteral of a boolean literal ignoring case. It is then
                        // replaced by that literal; otherwise a type mismatch is thrown.
                        if (isDateCompare(context) && typeRigth == 11) {
                            boolean bInverted = false;
                            if ("true".equalsIgnoreCase(strTrue)) {
                                if (strRight.equalsIgnoreCase(dialect.formatLiteral(strTrue, false))) {
                                    strRight = strTrue;
                                    bInverted = true;
                                } else if (strRight.equalsIgnoreCase(dialect.formatLiteral(strFalse, false))) {
                                    strRight = strFalse;
                                    bInverted = true;
                                }
                            }
                            if (!bInverted) {
                                throw DateTimeFunctions.typeMismatch(2, new int[]{8}, typeRigth, DateTimeFunctions.currentSource(right, getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                            }
                        }
                    }
                    // The same collapsing and literal acceptance as above, with the boolean on the
                    // right and the literal on the left.
                    if (typeRigth == 8) {
                        // now the other way round
                        if (strLeft == strTrue || strLeft == strFalse) {
                            if (right instanceof FieldFormula) {
                                return dialect.formatPattern(strRight, strLeft == strFalse);
                            }
                            return strLeft == strTrue ? strRight : "NOT (" + strRight + ")";
                        }
                        if (isDateCompare(context) && typeLeft == 11) {
                            boolean bInverted = false;
                            if ("true".equalsIgnoreCase(strTrue)) {
                                if (strLeft.equalsIgnoreCase(dialect.formatLiteral(strTrue, false))) {
                                    strLeft = strTrue;
                                    bInverted = true;
                                } else if (strLeft.equalsIgnoreCase(dialect.formatLiteral(strFalse, false))) {
                                    strLeft = strFalse;
                                    bInverted = true;
                                }
                            }
                            if (!bInverted) {
                                throw DateTimeFunctions.typeMismatch(2, new int[]{8}, typeRigth, DateTimeFunctions.currentSource(right, getLocation()), this, ValueComparator.TypeMismatchKind.operation);
                            }
                        }
                    }
                    // A right type with the range flag (128) and without the array flag (256) is a
                    // single range. The operator is swapped to IN only for the recursive call and
                    // restored in finally, so the node is unchanged afterwards even if rendering
                    // throws.
                    if (left != null && (typeRigth & 0x80) > 0 && (typeRigth & 0x100) == 0) {
                        // a range on the right side is handled like IN
                        int savedOperator = this.operator;
                        this.operator = IN;
                        try {
                            return toFormulaString(context, dialect, withPreferences, forParameter);
                        } finally {
                            this.operator = savedOperator;
                        }
                    }
                    // An array-typed prompt field on the right is evaluated and its values inlined
                    // as an IN list, just as for IN.
                    if (right instanceof FieldFormula && ((FieldFormula)right).getField() instanceof PromptField && (((ReportField)((FieldFormula)right).getField()).getValueType() & 0x100) == 256) {
                        return inListSql(strLeft, (Object[])((FieldFormula)right).evaluate(context), context, dialect, withPreferences);
                    }
                }
                // if one side is an array constant then collect it in one list
                if (right instanceof FormulaConstant && ((FormulaConstant)right).kind == 2300) {
                    return inListSql(strLeft, (Object[])((FormulaConstant)right).value, context, dialect, withPreferences);
                }
                // An array constant on the left swaps roles, so [1, 2] = x renders as the IN list
                // of x.
                if (left instanceof FormulaConstant && ((FormulaConstant)left).kind == 2300) {
                    return inListSql(strRight, (Object[])((FormulaConstant)left).value, context, dialect, withPreferences);
                }
                break;
            case NOT_EQUAL:
                // <> is rendered as NOT over a fresh EQUAL node, so every = special case applies
                // too. x <> 5 renders as "(NOT ( (x = 5) ))".
                return new OperatorExpression(NOT, null, new OperatorExpression(EQUAL, left, right, getLocation()), getLocation()).toFormulaString(context, dialect, withPreferences, forParameter);
            case CONCAT:
            case ADD:
                // string concatenation
                if (left.getResultType(context) != 11 && right.getResultType(context) != 11) {
                    break;
                }
                // A string type on either side means concatenation through dialect.combineSql.
                // Otherwise CONCAT and ADD fall through to the default "+" rendering.
                return dialect.combineSql(left.toFormulaString(context, dialect, withPreferences, false), right.toFormulaString(context, dialect, withPreferences, false));
            case RANGE:
                // Renders "a AND b" without parentheses, the form the BETWEEN rendering of IN
                // expects after its left operand.
                return strLeft + operatorSymbol + strRight;
            case RANGE_EXCL_RIGHT:
            case RANGE_EXCL_LEFT:
            case RANGE_EXCL_BOTH:
            case UP_FROM:
            case UP_FROM_EXCL:
            case UP_TO:
            case UP_TO_EXCL:
                // The remaining range forms have no standalone SQL; they are only turned into
                // comparisons from the IN case.
                return "";
            case MOD:
                // Modulo syntax differs between databases, so it comes from the dialect and is
                // wrapped in parentheses.
                return "(" + dialect.modulo(left.toFormulaString(context, dialect, withPreferences, false), right.toFormulaString(context, dialect, withPreferences, false)) + ")";
            case PERCENTAGE:
                // make a * 100 / b from a % b
                return "((" + strLeft + "*100.0)/" + strRight + ")";
            case EXPONENT:
                // Rendered with the JDBC scalar-function escape, for example "{fn POWER(a, b)}".
                return "{fn POWER(" + strLeft + ", " + strRight + ")}";
            default:
                break;
        }
        // XOR, EQV, IMP, DIVIDE_INTEGER and a subscript that was not rewritten have no entry in
        // OPERATOR_SYMBOLS, so they end in a conversion error here.
        if (operatorSymbol == null) {
            throw DateTimeFunctions.conversionErrorAt(getLocation());
        }
        return "(" + strLeft + operatorSymbol + strRight + ")";
    }

    private FormulaNode buildRangeCheck() {
        FormulaNode begin;
        FormulaNode end;
        // For a range index, the bounds of a constant range become the begin and end operands, and
        // a non-constant range gives null. A single index serves as both begin and end. leftType
        // is read here, so isStringSubscript must have filled the caches first. An open or
        // non-numeric bound makes toOperand return null, and the caller then falls back to the
        // normal path.
        if (FormulaEngine2.isRangeType(leftType)) {
            // must be a constant range here
            if (!(left instanceof FormulaConstant) || !(((FormulaConstant)left).value instanceof RangeValue)) {
                return null;
            }
            Object value = ((FormulaConstant)left).value;
            begin = toOperand(((RangeValue)value).startValue);
            end = toOperand(((RangeValue)value).endValue);
        } else {
            begin = left;
            end = left;
        }
        if (begin != null && end != null) {
            return new FunctionNode(1086, new FormulaNode[]{begin, end, right}, getLocation());
        }
        return null;
    }

    private FormulaNode toOperand(Object value) {
        // Nodes are used as they are, and numbers are wrapped as number-typed constants (type 6).
        // Anything else, including null, gives null.
        if (value instanceof FormulaNode) {
            return (FormulaNode)value;
        } else if (value instanceof Number) {
            return new FormulaConstant(value, 6, getLocation());
        }
        return null;
    }

    private boolean isStringSubscript(EvalContext context) {
        try {
            // getResultType also fills rightType, which the array test then reads. A type error is
            // logged in debug mode and treated as "not a string subscript".
            int resultType = getResultType(context);
            return operator == SUBSCRIPT && resultType == 11 && !FormulaEngine2.isArrayType(rightType);
        } catch (ReportException2 ex) {
            if (ReportHelper.isDebug()) {
                ReportHelper.debug(ex);
            }
            return false;
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    BaseFormulaNode copy() {
        // Goes through the constructor, so the operator is copied as it is now, for example IN
        // after an = rewrite. The child nodes are shared rather than copied, while the cached
        // types and the last value carry over.
        OperatorExpression copy = new OperatorExpression(operator, left, right, this.getLocation());
        copy.leftType = leftType;
        copy.rightType = rightType;
        copy.value = value;
        return copy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    FormulaNode optimize2(EvalContext context) throws ReportException2 {
        // Children are optimized first and reassigned, so folding works bottom-up. Any exception
        // during folding is rethrown as a formula error in silent contexts and otherwise leaves
        // this node unfolded.
        if (left != null) {
            left = left.optimize(context);
        }
        if (right != null) {
            right = right.optimize(context);
        }
        try {
            boolean leftIsConstant = left == null || left instanceof FormulaConstant;
            boolean rightIsConstant = right == null || right instanceof FormulaConstant;
            // With both sides constant or absent, the node is evaluated now and replaced by a
            // constant of its result type: 2 + 3 becomes the constant 5.
            if (leftIsConstant && rightIsConstant) {
                Object result = evaluate(context);
                return new FormulaConstant(result, this.getResultType(context), this.getLocation());
            }
            // In silent contexts, operands that are constants or ConstantNodes collapse to a
            // ConstantNode of the result type without evaluating anything.
            if (context.isSilent()) {
                boolean leftIsConstrainNode = left == null || left instanceof ConstantNode;
                boolean rightIsConstrainNode = right == null || right instanceof ConstantNode;
                if ((leftIsConstant || leftIsConstrainNode) && (rightIsConstant || rightIsConstrainNode)) {
                    return new ConstantNode(getResultType(context));
                }
            }
            FormulaNode result;
            boolean equal;
            switch (operator) {
                case OR:
                    // A constant left gives TRUE OR x -> TRUE and FALSE OR x -> x, and two Integer
                    // constants are OR-ed bitwise. The checks on a constant right mirror the first
                    // two rules.
                    if (left instanceof FormulaConstant) {
                        Object oValue = left.evaluate(context);
                        if (oValue.equals(Boolean.TRUE)) {
                            return new FormulaConstant(Boolean.TRUE, getResultType(context), getLocation());
                        }
                        if (oValue.equals(Boolean.FALSE)) {
                            return right;
                        }
                        if (right instanceof FormulaConstant && oValue instanceof Integer) {
                            Object oRight = right.evaluate(context);
                            if (oRight instanceof Integer) {
                                return new FormulaConstant(new Integer(((Integer)oValue).intValue() | ((Integer)oRight).intValue()), this.getResultType(context), this.getLocation());
                            }
                        }
                        return this;
                    }
                    if (right instanceof FormulaConstant) {
                        Object oValue = right.evaluate(context);
                        if (oValue.equals(Boolean.TRUE)) {
                            return new FormulaConstant(Boolean.TRUE, getResultType(context), getLocation());
                        }
                        if (oValue.equals(Boolean.FALSE)) {
                            return left;
                        }
                    }
                    return this;
                case AND:
                    if (left instanceof FormulaConstant) {
                        Object oValue = left.evaluate(context);
                        // (TRUE AND other) becomes other, (FALSE AND other) becomes FALSE
                        if (oValue.equals(Boolean.TRUE)) {
                            return right;
                        }
                        if (oValue.equals(Boolean.FALSE)) {
                            return new FormulaConstant(Boolean.FALSE, getResultType(context), getLocation());
                        }
                        if (right instanceof FormulaConstant && oValue instanceof Integer) { // bitwise AND of integer constants
                            Object oRight = right.evaluate(context);
                            if (oRight instanceof Integer) {
                                return new FormulaConstant(new Integer(((Integer)oValue).intValue() & ((Integer)oRight).intValue()), this.getResultType(context), this.getLocation());
                            }
                        }
                        return this;
                    }
                    // Mirrored for a constant right side: x AND TRUE -> x and x AND FALSE ->
                    // FALSE.
                    if (right instanceof FormulaConstant) {
                        Object oValue = right.evaluate(context);
                        if (oValue.equals(Boolean.TRUE)) {
                            return left;
                        }
                        if (oValue.equals(Boolean.FALSE)) {
                            return new FormulaConstant(Boolean.FALSE, getResultType(context), getLocation());
                        }
                    }
                    return this;
                case NOT:
                    // Double negation cancels: NOT NOT x becomes x.
                    if (right instanceof OperatorExpression && ((OperatorExpression)right).operator == NOT) {
                        result = ((OperatorExpression)right).right;
                        return result;
                    }
                    return this;
                case IN:
                    // A constant array with no elements can never contain the left value, so x IN
                    // [] folds to FALSE.
                    if (right instanceof FormulaConstant && ((FormulaConstant)right).typeFlags >= 256
                        && ((Object[])((FormulaConstant)right).value).length == 0) {
                        return new FormulaConstant(Boolean.FALSE, getResultType(context), getLocation());
                    }
                    return this;
                case EQUAL:
                case NOT_EQUAL:
                    equal = operator == EQUAL;
                    // A kind-2400 constant on either side turns the comparison into FunctionNode
                    // 1222 over the other operand, wrapped in NOT for <>, and optimizes the
                    // result. Other constants go to simplifyComparison with the non-constant side
                    // as the reference.
                    if (left instanceof FormulaConstant) {
                        if (((FormulaConstant)left).kind == 2400) {
                            return wrapNot(right, equal).optimize(context);
                        }
                        return simplifyComparison(context, (FormulaConstant)left, right, equal);
                    }
                    if (right instanceof FormulaConstant) {
                        if (((FormulaConstant)right).kind == 2400) {
                            return wrapNot(left, equal).optimize(context);
                        }
                        return simplifyComparison(context, (FormulaConstant)right, left, equal);
                    }
                    return this;
                default:
                    return this;
            }
        } catch (Exception ex) {
            if (context.isSilent()) {
                throw DateTimeFunctions.toFormulaError(ex, this);
            }
            return this;
        }
    }

    private FormulaNode wrapNot(FormulaNode operand, boolean equal) {
        // For = the function node is returned as is; for <> it is wrapped in NOT.
        FunctionNode function = new FunctionNode(1222, new FormulaNode[]{operand}, getLocation());
        if (equal) {
            return function;
        } else {
            return new OperatorExpression(NOT, null, function, getLocation());
        }
    }

    private boolean isNullLiteral(FormulaNode node) {
        // evaluate uses this to let = and <> proceed when one side evaluated to null.
        return node instanceof FormulaConstant && ((FormulaConstant)node).kind == 2400;
    }

    private FormulaNode simplifyComparison(EvalContext context, FormulaConstant constant, FormulaNode reference, boolean equal) throws ReportException2 {
        // Boolean constants simplify: x = TRUE -> x, x = FALSE -> NOT x, and <> swaps the two
        // results. An empty array constant folds to FALSE for both = and <>. A null constant and
        // any other value leave the node unchanged.
        Object value = constant.evaluate(context);
        if (value == null) {
            return this;
        }
        if (value.equals(Boolean.TRUE)) {
            if (equal) {
                return reference;
            } else {
                return new OperatorExpression(NOT, null, reference, getLocation());
            }
        }
        if (value.equals(Boolean.FALSE)) {
            if (equal) {
                return new OperatorExpression(NOT, null, reference, getLocation());
            } else {
                return reference;
            }
        }
        if (value instanceof Object[]) {
            if (((Object[])value).length == 0) { // an empty array in any comparison results in FALSE
                return new FormulaConstant(Boolean.FALSE, 8, getLocation());
            }
        }
        return this;
    }

    private static String inListSql(String strLeft, Object[] rvs, EvalContext context, SqlDialect dialect, boolean withPreferences) throws ReportException2 {
        // A null list is treated as empty.
        if (rvs == null) {
            rvs = new Object[]{};
        }
        ArrayList<Object> simple = new ArrayList<Object>();
        ArrayList<Object> range = new ArrayList<Object>();
        // Plain values and ranges, whether RangeValues or constants wrapping one, are collected
        // separately. Plain values become one IN list and each range becomes its own comparison
        // group, all joined with OR.
        for (int i = 0; i < rvs.length; i++) {
            if (((rvs[i] instanceof FormulaConstant && ((FormulaConstant)rvs[i]).value instanceof RangeValue) || (rvs[i] instanceof RangeValue))) {
                range.add(rvs[i]);
            } else {
                simple.add(rvs[i]);
            }
        }
        StringBuilder rv = new StringBuilder(rvs.length * 10);
        rv.append('(');
        // Example: [1, 2, 5 TO 9] renders as "((x IN (1,2)) OR ((x >= 5 AND x <= 9)))". Plain
        // nodes render through toFormulaString, other values through FormulaConstant.formatValue.
        if (simple.size() > 0) {
            Iterator<Object> it = simple.iterator();
            rv.append('(');
            rv.append(strLeft);
            rv.append(" IN (");
            boolean first = true;
            while (it.hasNext()) {
                Object node = it.next();
                if (first) {
                    first = false;
                } else {
                    rv.append(',');
                }
                String sql;
                if (node instanceof FormulaNode) {
                    sql = ((FormulaNode)node).toFormulaString(context, dialect, withPreferences, false);
                } else {
                    sql = FormulaConstant.formatValue(node, context, dialect);
                }
                rv.append(sql);
            }
            rv.append("))");

            if (range.size() > 0) {
                rv.append(" OR ");
            }
        }
        // Range bounds here use only the inclusive flags for >=/> and <=/<; no day shift is
        // applied to dates, unlike the constant-range case of IN.
        if (range.size() > 0) {
            rv.append('(');
            boolean first = true;
            Iterator<Object> it = range.iterator();
            while (it.hasNext()) {
                Object node = it.next();
                if (first) {
                    first = false;
                } else {
                    rv.append(" OR ");
                }
                rv.append('(');
                RangeValue rvo;
                if (node instanceof RangeValue) {
                    rvo = (RangeValue)node;
                } else {
                    rvo = (RangeValue)((FormulaConstant)node).value;
                }
                if (rvo.getStartValue() != null) {
                    int operator;
                    if (rvo.isStartInclusive()) {
                        operator = GREATER_THAN;
                    } else {
                        operator = GREATER;
                    }
                    String sql = new FormulaConstant(rvo.getStartValue(), rvo.getResultType(context), null).toFormulaString(context, dialect, withPreferences, false);
                    rv.append(strLeft);
                    rv.append(OPERATOR_SYMBOLS.get(operator));
                    rv.append(sql);
                }
                if (rvo.getEndValue() != null) {
                    if (rvo.getStartValue() != null) {
                        rv.append(" AND ");
                    }
                    int operator;
                    if (rvo.isEndInclusive()) {
                        operator = LESS_THAN;
                    } else {
                        operator = LESS;
                    }
                    String sql = new FormulaConstant(rvo.getEndValue(), rvo.getResultType(context), null).toFormulaString(context, dialect, withPreferences, false);
                    rv.append(strLeft);
                    rv.append(OPERATOR_SYMBOLS.get(operator));
                    rv.append(sql);
                }
                rv.append(')');
            }

            rv.append(')');
        }
        rv.append(')');
        // Only the outer parentheses "()" remain when the list was empty, so the dialect's FALSE
        // literal is returned instead.
        if (rv.length() == 2) {
            return dialect.booleanLiteral(false);
        }
        return rv.toString();
    }

    private static String likeListSql(String strLeft, Object[] rvs, EvalContext context, SqlDialect dialect) throws ReportException2 {
        // Builds one LIKE per element joined with OR. An empty array leaves only "()", and an
        // empty string is returned for it.
        StringBuilder rv = new StringBuilder(rvs.length * 10);
        rv.append('(');
        for (int i = 0; i < rvs.length; i++) {
            if (i > 0) {
                rv.append(" OR ");
            }
            rv.append(strLeft).append(" LIKE ");
            String sql;
            // A non-constant node gets '%' appended through dialect.combineSql. Other values are
            // formatted, * becomes %, and the last character (expected to be a quote) is replaced
            // by %', so 'ab' becomes 'ab%'.
            if (!(rvs[i] instanceof FormulaConstant) && rvs[i] instanceof FormulaNode) {
                String nodeSql = ((FormulaNode)rvs[i]).toFormulaString(context, dialect, false, false);
                String endSQL = "'%'";
                sql = dialect.combineSql(nodeSql, endSQL);
            } else {
                String pattern = FormulaConstant.formatValue(rvs[i], context, dialect).replace('*', '%');
                pattern = pattern.substring(0, pattern.length() - 1); // remove the single String Quote at position length-1
                sql = pattern + "%'";
            }
            rv.append(sql);
        }
        rv.append(')');
        if (rv.length() == 2) {
            return "";
        }
        return rv.toString();
    }

    @Override
    public void bind(EvalContext context) throws ReportException2 {
        // Binding is passed to both children; this node binds nothing itself.
        if (left != null) {
            left.bind(context);
        }
        if (right != null) {
            right.bind(context);
        }
    }

    private String rangeBoundSql(FormulaNode bound, int operator, EvalContext context, SqlDialect dialect, boolean withPreferences, boolean forParameter) throws ReportException2 {
        // Returns the operator symbol followed by the rendered bound, ready to append after the
        // left operand, or "" when the bound is absent.
        if (bound != null) {
            // a date bound of an exclusive lower or inclusive upper compare is moved to the next day
            if (bound.getResultType(context) == 9) {
                // For date-typed bounds, > becomes >= and <= becomes <, with the bound wrapped in
                // FunctionNode 1124 over the flagged constants "d" and 1. >= and < keep the bound
                // unchanged.
                switch (operator) {
                    case GREATER: {
                        operator = GREATER_THAN;
                        FormulaConstant unit = new FormulaConstant("d", 11, getLocation());
                        FormulaConstant amount = new FormulaConstant(Integer.valueOf(1), 6, getLocation());
                        unit.setFlagged(true);
                        amount.setFlagged(true);
                        bound = new FunctionNode(1124, new FormulaNode[]{unit, amount, bound}, getLocation());
                        break;
                    }
                    case GREATER_THAN:
                    case LESS:
                        break;
                    case LESS_THAN: {
                        operator = LESS;
                        FormulaConstant unit = new FormulaConstant("d", 11, getLocation());
                        FormulaConstant amount = new FormulaConstant(Integer.valueOf(1), 6, getLocation());
                        unit.setFlagged(true);
                        amount.setFlagged(true);
                        bound = new FunctionNode(1124, new FormulaNode[]{unit, amount, bound}, getLocation());
                        break;
                    }
                    default:
                        return OPERATOR_SYMBOLS.get(operator) + bound.toFormulaString(context, dialect, withPreferences, forParameter);
                }
            }
            return OPERATOR_SYMBOLS.get(operator) + bound.toFormulaString(context, dialect, withPreferences, forParameter);
        }
        return "";
    }

    @Override
    public FormulaTreeNode[] getChildren() {
        List list = new ArrayList();
        // Null children are passed to addChild as well; null is returned when the list stays
        // empty.
        addChild(left, list);
        addChild(right, list);
        if (list.size() > 0) {
            return (FormulaTreeNode[])list.toArray(new FormulaTreeNode[list.size()]);
        }
        return null;
    }

    private boolean isDateCompare(EvalContext context) {
        // Without a data context this is never a date compare; otherwise only a formula type of 1
        // makes it one.
        if (context.getDataContext() != null) {
            return context.getDataContext().getFormulaType() == 1;
        } else {
            return false;
        }
    }

}
