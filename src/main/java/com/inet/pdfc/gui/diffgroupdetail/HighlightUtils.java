package com.inet.pdfc.gui.diffgroupdetail;

import com.inet.pdfc.gui.ComparePanel;
import com.inet.lib.search.GlassPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Add highlight components to a dedicated layer of the glasspane.
 */
public class HighlightUtils {

	/**
	 * Shared by every call; a new highlight stops the pending hide so an older timer cannot hide
	 * the pane shown now.
	 */
	private static Timer hideTimer;

	/**
	 * Shows the given highlight components on the glass pane of the page's
	 * root pane and removes them again after a delay.
	 * 
	 * @param aPage over this page the components will be added 
	 * @param aHighlights the highlight components
	 */
	public static void highlightComponents(ComparePanel aPage,
			final List<JComponent> aHighlights) {
		JRootPane rootPane = SwingUtilities.getRootPane(aPage);

		if (rootPane != null) {

			GlassPane highlightPane;
			Component glassPane = rootPane.getGlassPane();
			// The glass pane is replaced by a GlassPane on the first call and reused after
			// that.
			if (glassPane instanceof GlassPane) {
				highlightPane = (GlassPane) glassPane;
			} else {
				highlightPane = new GlassPane() {

					// activate anti-alias for the highlighting
					@Override
					public void paint(Graphics g) {
						((Graphics2D) g).setRenderingHint(
								RenderingHints.KEY_ANTIALIASING,
								RenderingHints.VALUE_ANTIALIAS_ON);
						super.paint(g);
					}
				};
				highlightPane.setColor(new Color(0xaa0000));
				rootPane.setGlassPane(highlightPane);
			}

			// Glasspane initialize should be disabled first
			highlightPane.setVisible(false);

			for (JComponent comp : aHighlights) {

				highlightPane.addComponent(comp);
			}
			// The pane is hidden while the areas are set and shown again once all are added.
			highlightPane.setVisible(true);

			// Stop the timer hiding the selected highlights:
			if (hideTimer != null) {
				hideTimer.stop();
			}

			// hide highlights after a while, also remove the
			// highlight from the compared pages:
			hideTimer = new Timer(2000, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent aE) {
					for (JComponent highlight : aHighlights) {
						highlight.getParent().remove(highlight);
					}

					highlightPane.setVisible(false);
				}
			});
			hideTimer.setRepeats(false);
			hideTimer.start();
		}
	}

	/**
	 * Creates a highlight component with the given bounds and adds it to the
	 * page container of the given side, or to the overlay panel in overlap
	 * mode.
	 * 
	 * @param aScaledRect Rectangle the custom borders of the highlight component
	 * @param aPageIndex the index of the page to highlight
	 * @param aPage the compare panel showing the page
	 * @param isLeft whether the page to highlight is the left
	 * @return JComponent
	 */
	public static JComponent createHighlight(Rectangle aScaledRect,
			int aPageIndex, ComparePanel aPage, boolean isLeft) {
		// The component is added to its container right away; callers get it back only to pass it
		// to highlightComponents.
		JComponent highlight = new HighlightComponent();

		Container container;
		// in overlap mode the highlight is added to the overlay panel
		if (aPage.isOverlapState()) {
			container = aPage.getOverlayPanel();
		} else {
			container = aPage.getPageContainer(isLeft);
		}
		container.add(highlight);

		int scrollBarOffset = aPage.getCenterOffset(aPageIndex, isLeft, true);
		int centerShift = aPage.getCenterOffset(aPageIndex, isLeft, false);

		// The given rectangle is modified in place.
		aScaledRect.x += centerShift;
		aScaledRect.y += scrollBarOffset;

		if (aPage.isOverlapState()) {
			aScaledRect.y += aPage.getOverlayPanel().getVerticalOffset(isLeft);
		}

		highlight.setBounds(aScaledRect);

		return highlight;
	}

	/**
	 * A transparent JComponent that paints nothing.
	 */
	public static class HighlightComponent extends JComponent {

		/**
		 * Paints nothing.
		 * 
		 * @param aG the graphic context to paint into
		 */
		@Override
		protected void paintComponent(Graphics aG) {
		}
	}
}
