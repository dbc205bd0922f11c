package com.inet.pdfc.plugin.docxparser.layout;

import com.inet.pdfc.plugin.docxparser.document.elements.subelements.PositionedElement;

import java.util.List;

/**
 * An interface for any layout block. A layout block is an intermediate state to
 * calculate how an element needs to be positioned.
 */
public interface LayoutBlock {
	/**
	 * The heights of a column's blocks add up to the vertical space that column uses.
	 */
	double getHeight();
	void collect(List<PositionedElement> elements);
}
