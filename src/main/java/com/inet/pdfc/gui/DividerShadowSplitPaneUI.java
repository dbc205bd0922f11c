package com.inet.pdfc.gui;

import com.inet.pdfc.ui.GaussShadow;

import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Provides a shadow instead of the 1px line.
 */
class DividerShadowSplitPaneUI extends BasicSplitPaneUI
{

	final ComparisonView comparisonView;

	GaussShadow shadow = new GaussShadow();

	/**
	 * Create a new SplitPane UI which shows a shadow instead of a divider line.
	 * @param compareView The parent view which holds the splitpanel.
	 */
	DividerShadowSplitPaneUI(ComparisonView compareView)
	{
		super();
		this.comparisonView = compareView;
	}


	@Override
	public BasicSplitPaneDivider createDefaultDivider()
	{
		// Installed through setUI by ComparisonView, which repaints this divider on every vertical
		// scroll and layout update.
		return new SplitDivider(this, this);
	}

}
