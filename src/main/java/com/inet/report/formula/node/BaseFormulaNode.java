package com.inet.report.formula.node;

import com.inet.report.ReportException2;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.SourceRange;

import java.io.Serializable;
import java.util.List;

/**
 * Base class of the nodes within a formula. It has a location and it can
 * make a shallow copy of itself for optimizing.
 */
public abstract class BaseFormulaNode implements FormulaTreeNode, Serializable {
	private SourceRange location;

	/**
	 * Leaves the location null, so getLocation may return null.
	 */
	public BaseFormulaNode() {
	}

	/**
	 * Constructs a Node
	 * 
	 * @param location the location in the formular
	 */
	public BaseFormulaNode(SourceRange location) {
		this.location = location;
	}

	/**
	 * Location of the FormularNode. 
	 * @return the location.
	 */
	@Override
	public SourceRange getLocation() {
		return location;
	}

	/**
	 * Set location for the FormularNode.
	 * 
	 * @param location Sets the Location of the Node
	 */
	@Override
	public void setLocation(SourceRange location) {
		this.location = location;
	}

	/**
	 * @param child to add
	 * @param list to add it to 
	 */
	void addChild(Object child, List<? super FormulaTreeNode> list) {
		if (child instanceof FormulaTreeNode) {
			list.add((FormulaTreeNode) child);
		}
	}

	/**
	 * add all children to the list
	 * @param array to add
	 * @param list to add it to 
	 */
	void addChildren(Object[] array, List<? super FormulaTreeNode> list) {
		if (array == null) {
			return;
		}
		for (Object obj : array) {
			addChild(obj, list);
		}
	}

	@Override
	public com.inet.report.formula.FormulaNode optimize(EvalContext ctx) throws ReportException2 {
		// optimize2 runs on a copy, so the tree being optimized keeps its original children.
		// Subclasses whose copy returns this are shared as they are.
		BaseFormulaNode copy = copy();
		return copy.optimize2(ctx);
	}

	/**
	 * Shallow copy used by optimize. optimize2 may modify the copy it is called on.
	 */
	abstract BaseFormulaNode copy();
	abstract com.inet.report.formula.FormulaNode optimize2(EvalContext ctx) throws ReportException2;

}
