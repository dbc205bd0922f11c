/*
 * Creates the rule objects of the line syntax once, as static fields, from the values up to the
 * root rule. The operator rules are built from the inside out: each BinaryOperatorRule or
 * PrefixOperatorRule receives the rule nested inside it as its first argument, together with the
 * token types it handles. Static initializers run in textual order, so a field can only be used by
 * fields declared after it.
 */
package com.inet.report.formula.parser.rules;

/**
 * The rules of the formula syntax with statements in lines (syntax 1002), from the root of a formula down to its
 * values. The operators have the same precedence as in {@link RuleRegistry}.
 */
public abstract class ParserTable
{

  /** value := boolean | number | text | field | string | identifier | ( expression ) */
  static final BaseRule value = new ValueRule();

  static final BaseRule identifier = new GroupRule();

  static final BaseRule concatenation = new FieldAccessRule();

  static final BaseRule typeCast = new ConstantParser();

  static final BaseRule memberAccess = new IdentifierRule();

  static final BaseRule parenthesis = new ParenthesizedRule();

  /**
   * This is the same object as memberAccess, not a copy. It must stay below memberAccess so that
   * it is initialized.
   */
  static final BaseRule assignmentTarget = memberAccess;

  /**
   * The token types are used as they stand; each int array lists the types that one rule level
   * accepts.
   */
  private static final BaseRule power = new BinaryOperatorRule( value, new int[]{94} );

  /**
   * Three prefix rules are stacked around power, with one token type each.
   */
  private static final BaseRule negation = new PrefixOperatorRule( new PrefixOperatorRule( new PrefixOperatorRule( power, 45 ), 36 ), 45 );

  private static final BaseRule product = new BinaryOperatorRule( new BinaryOperatorRule( new PrefixOperatorRule( negation, 43 ), new int[]{42, 47, 37} ), new int[]{92} );

  /**
   * The operand chain continues inward: sum wraps product, which wraps negation, which wraps
   * power, which wraps value.
   */
  private static final BaseRule sum = new BinaryOperatorRule( new BinaryOperatorRule( product, new int[]{712} ), new int[]{43, 45} );

  /** the operand of comparisons and ranges */
  static final BaseRule sign = new BinaryOperatorRule( new BinaryOperatorRule( new BinaryOperatorRule( sum, new int[]{38} ), new int[]{700} ), new int[]{701} );

  /**
   * ComparisonRule is created here without an operand rule argument.
   */
  private static final BaseRule comparison = new BinaryOperatorRule( new ComparisonRule(), new int[]{714} );

  /** the full expression with the logical operators */
  static final BaseRule booleanExpression = new BinaryOperatorRule( new BinaryOperatorRule( new BinaryOperatorRule( new BinaryOperatorRule(
                  new BinaryOperatorRule( new PrefixOperatorRule( comparison, 702 ), new int[]{703} ), new int[]{704} ), new int[]{705} ), new int[]{706} ), new int[]{707} );

  /**
   * An alias of booleanExpression that shares the same instance.
   */
  static final BaseRule unary = booleanExpression;

  static final BaseRule assignment = new AssignmentParser();

  static final BaseRule forLoop = new ForLoopRule();

  static final BaseRule functionCall = new FunctionCallRule();

  static final BaseRule declaration = new DeclarationRule();

  static final BaseRule conditional = new IfRule();

  static final BaseRule selectCase = new SelectParser();

  static final BaseRule loop = new DoWhileRule();

  static final BaseRule newExpression = new OptionRule();

  /** a statement */
  static final BaseRule atom = new ExpressionDispatchRule();

  /** the statements of one line */
  static final BaseRule terminal = new SimpleStatementListRule();

  /** statements in lines */
  static final BaseRule expression = new StatementListRule();

  /**
   * Receives the declaration instance above, so declaration must be initialized first.
   */
  static final BaseRule inlineDeclaration = new FunctionDeclarationRule( declaration, true );

  /** the whole formula: a function block or statements */
  public static final BaseRule rootParser = new FunctionBlockRule();
}
