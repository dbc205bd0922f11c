package com.inet.report.formula.parser.rules;

/**
 * Holds the shared rule instances of the formula parser. The operator rules are chained from the highest to the
 * lowest precedence.
 */
public abstract class RuleRegistry
{

  static final BaseRule primaryRule = new StatementParser();

  static final BaseRule termRule = new ParenthesizedParser();

  static final BaseRule blockRule = new PrimaryParser();

  /**
   * <pre>
   *   assignment := expression |
   *               VARIABLE ASSIGN assignment |
   *               VARIABLE '[' index ']' ASSIGN assignment |
   *               EXIT ( FOR | WHILE )
   * </pre>
   */
  static final BaseRule assignmentRule;

  static final BaseRule declarationRule;

  static final BaseRule identifierIndexRule;

  static final BaseRule ifRule;

  static final BaseRule doWhileRule;
  /**
   * This block runs in textual order with the field initializers, so declarationRule is set before
   * optionalDeclarationRule below receives it.
   */
  static
  {
    assignmentRule = new AssignmentRule();
    declarationRule = new DeclarationRule();
    identifierIndexRule = new IdentifierIndexParser();
    ifRule = new IfParser();
    doWhileRule = new DoWhileRule();
  }

  static final BaseRule forLoopRule = new ForLoopParser();
  static final BaseRule forRule = new RelationalParser();


  static final BaseRule selectRule = new SelectParser();

  static final BaseRule operandRule = new FunctionCallParser();


  static final BaseRule printRule = new ArrayLiteralParser();

  static final BaseRule indexRule = new RangeIndexParser();

  static final BaseRule dimRule = new OptionRule();
  /**
   * Relies on declarationRule having been set by the static block above.
   */
  static final BaseRule optionalDeclarationRule = new FunctionDeclarationRule( declarationRule, false );

  static final BaseRule wrapRule = new StringParser();
  static final BaseRule groupRule = new ConstantParser();


  /**
   * The innermost operand of the operator chain.
   */
  static final BaseRule unitRule = new PrimaryParser2();

  /**
   * Defines the binary <code>^</code> operation.
   */
  static final BaseRule caretRule = new BinaryOperatorRule( unitRule, new int[]{94} );

  /**
   * Defines the unary <code>-</code> operation.
   */
  static final BaseRule minusRule = new PrefixOperatorRule( caretRule, 45 );

  /**
   * Defines the unary <code>$</code> operation.
   */
  static final BaseRule notRule = new PrefixOperatorRule( minusRule, 36 );

  /**
   * Defines the unary <code>-</code> operation.
   */
  static final BaseRule unaryMinusRule = new PrefixOperatorRule( notRule, 45 );

  /**
   * Defines the unary <code>+</code> operation.
   */
  static final BaseRule addRule = new PrefixOperatorRule( unaryMinusRule, 43 );

  /**
   * Each operator rule takes the next tighter rule as operand, so it must be declared after the
   * rule it wraps, or it would receive null. Example: in "a + b * c", additiveRule reaches
   * multiplyRule through its operand chain, so b * c is grouped first.
   */
  static final BaseRule multiplyRule = new BinaryOperatorRule( addRule, new int[]{42, 47, 37} );
  static final BaseRule backslashRule = new BinaryOperatorRule( multiplyRule, new int[]{92} );

  static final BaseRule concatRule = new BinaryOperatorRule( backslashRule, new int[]{712} );

  /**
   * Defines the binary <code>+</code> and <code>-</code> operations.
   */
  static final BaseRule additiveRule = new BinaryOperatorRule( concatRule, new int[]{43, 45} );

  /**
   * The & chain does not wrap additiveRule; its operands come from this rule.
   */
  static final BaseRule ampersandPrimaryRule = new OperatorParser();

  /**
   * Defines the binary <code>&amp;</code> operation.
   */
  static final BaseRule ampersandRule = new BinaryOperatorRule( ampersandPrimaryRule, new int[]{38} );

  static final BaseRule orRule = new BinaryOperatorRule( ampersandRule, new int[]{700} );
  static final BaseRule xorRule = new BinaryOperatorRule( orRule, new int[]{701} );
  static final BaseRule comparisonRule = new BinaryOperatorRule( xorRule, new int[]{61, 709, 60, 710, 62, 711} );
  static final BaseRule concatOpRule = new BinaryOperatorRule( comparisonRule, new int[]{714} );

  static final BaseRule likeRule = new PrefixOperatorRule( concatOpRule, 702 );
  static final BaseRule isRule = new BinaryOperatorRule( likeRule, new int[]{703} );

  static final BaseRule inRule = new BinaryOperatorRule( isRule, new int[]{704} );
  static final BaseRule containsRule = new BinaryOperatorRule( inRule, new int[]{705} );
  static final BaseRule notOpRule = new BinaryOperatorRule( containsRule, new int[]{706} );

  /**
   * Outermost and lowest-precedence operator rule; AssignmentRule falls back to it for plain
   * expressions.
   */
  static final BaseRule sequenceRule = new BinaryOperatorRule( notOpRule, new int[]{707} );

  public static final BaseRule defaultRule;
  static
  {
    // defaultRule is the same instance as primaryRule.
    defaultRule = primaryRule;
  }

}
