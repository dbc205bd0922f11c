/*
 * Lays out a tab's icon and text with the text on the leading side of the icon, then applies the
 * selected-tab shift. The tab's HTML view is given to the label layout through the "html" client
 * property only during this call.
 */
package com.inet.viewer;

import java.awt.FontMetrics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.text.View;

/**
 * Tabbed pane UI that lays out the tab labels with the text leading the icon and
 * supports HTML tab labels.
 */
public class TabUiTemplate extends BasicTabbedPaneUI {
	
	@Override
	protected void layoutLabel(int tabPlacement, FontMetrics metrics, int tabIndex, String title, Icon icon, Rectangle tabRect, Rectangle iconRect, Rectangle textRect, boolean isSelected) {
		// layoutCompoundLabel computes the positions, so the rectangles start from zero.
		textRect.x = textRect.y = iconRect.x = iconRect.y = 0;
		final View html = getTextViewForTab(tabIndex);
		// layoutCompoundLabel reads the "html" client property to measure HTML titles; it is
		// cleared again afterwards so later layout of the pane does not see this tab's view.
		if( html != null )
			tabPane.putClientProperty("html", html); //$NON-NLS-1$
	
		SwingUtilities.layoutCompoundLabel(
					tabPane, metrics, title, icon,
					SwingConstants.CENTER,
					SwingConstants.CENTER,
					SwingConstants.CENTER,
					SwingConstants.LEADING,
					tabRect,
					iconRect,
					textRect,
					textIconGap);
		
		tabPane.putClientProperty("html", null); //$NON-NLS-1$
		// The shift lets the selected tab's label be offset from the others.
		final int xNudge = getTabLabelShiftX(tabPlacement, tabIndex, isSelected);
		final int yNudge = getTabLabelShiftY(tabPlacement, tabIndex, isSelected);
		iconRect.x += xNudge;
		iconRect.y += yNudge;
		textRect.x += xNudge;
		textRect.y += yNudge;
	}
}
