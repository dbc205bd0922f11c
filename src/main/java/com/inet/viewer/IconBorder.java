/*
 * Paints a dashed rectangle whose left edge is moved right by the indent given to the constructor
 * plus three pixels. The border reserves no insets, so it is drawn over the component's content.
 */
package com.inet.viewer;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * A dashed border, indented on the left by the given amount.
 */
public class IconBorder implements Border {

	private final int indent;

	public IconBorder(int ind) {
		indent = ind;
	}

	public boolean isBorderOpaque() {
		return true;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		// The width shrinks by the same amount the left edge moves, so the right edge stays at
		// x+w.
		BasicGraphicsUtils.drawDashedRect(g, x+indent+3, y, w-indent-3, h);
	}

	/**
	 * Zero insets mean the border takes no layout space.
	 */
	public Insets getBorderInsets(Component c) {
		return new Insets(0,0,0,0);
	}
}
