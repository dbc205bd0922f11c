package com.inet.report.formula.node;

import com.inet.report.formula.SourceRange;

/**
 * The Nodes for the FormulaTree 
 * 
 * @see ConditionalExpression
 */
public interface FormulaTreeNode extends com.inet.report.formula.FormulaNode {
	/**
	 *  Marker value for an unset int.
	 */
	public static final int UNSET_INT = Integer.MIN_VALUE;
	/**
	 * Marker object for unset Object values.
	 */
  public static final Object UNSET_MARKER = new String(); 
	
	/**
	 * Location of the FormularNode. MAY BE NULL !
	 * 
	 * @return the location.
	 */
	public SourceRange getLocation();
	
	/**
	 * Set location for the FormularNode.
	 * 
	 * @param source Sets the Location of the Node
	 */
	public void setLocation(SourceRange source);
	
	/**
	 * List of all nodes below this node.
	 * 
	 * @return List of all children, may be null.
	 */
	public FormulaTreeNode[] getChildren();

}
