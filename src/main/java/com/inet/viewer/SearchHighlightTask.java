/*
 * Runs as a task that shows the currently selected search hits. It clears every page's highlight,
 * finds the text runs on the hit's page that match each hit, adds a scaled and possibly rotated
 * highlight shape per match, and scrolls so the first match is centred. A static lock serializes
 * all such tasks. Highlighting is switched off for the whole update and always switched back on in
 * the finally block.
 */
package com.inet.viewer;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JScrollBar;

public class SearchHighlightTask implements Runnable {

	private final ReportScrollPane view;
	private final SearchHit[] selectionRanges;
	/**
	 * Static, so tasks for different views also wait for one another.
	 */
	private final static Object LOCK = new Object();

	/**
	 * If != null highlighting is performed in a specific pageview.
	 */
	private final PageView fixedSelection;


	SearchHighlightTask(ReportScrollPane view, SearchHit[] selectionRanges, PageView fixedSelection) {
		this.view = view;
		this.selectionRanges = selectionRanges;
		this.fixedSelection = fixedSelection;
	}

	public void run() {
		try {
			synchronized (LOCK) {
				// Switched off here and switched back on in the finally block, also on the early
				// returns.
				view.setHighlightingEnabled(false);
				final float factor = view.getZoomFactor();
				final JScrollBar verticalBar = view.getVerticalScrollBar();
				final JScrollBar horizontalBar = view.getHorizontalScrollBar();
				final int searchID = view.getReportViewer().getToolbar().indexOfPage(SearchController.SEARCH_TEXT);
				if(searchID == -1 ) {
					return;
				}
				SearchPanel panel = (SearchPanel)view.getReportViewer().getTreeView().getPage(searchID);
				// An identity check: if the panel's selection changed after this task was created,
				// the task ends without changing anything.
				if (panel != null && selectionRanges != panel.getSelectedHits()) {
					return;
				}
				view.setViewUpdating(true);
				/*
				 * Run through all PageView's, reset them and get some
				 * information about the selected Run.
				 * Make all highlighting non visible.
				 */
				ArrayList pageViews = view.getAllPageViews();
				// Every page's highlight is cleared first, so only the current selection stays
				// visible.
				for(int i = 0; i < pageViews.size(); i++) {
					PageView pv = (PageView)pageViews.get(i);
					view.resetHighlight(pv.getPageNumber());
					pv.getHighlightedRuns().clear();
				}
				// If selectionRanges is null only the search results are reset
				if(selectionRanges != null) {
					// All hits are treated as lying on the page of the first hit, so a non-null
					// array must not be empty.
					int groupIndex = selectionRanges[0].group;
					PageView pageView = fixedSelection != null ? fixedSelection : view.findPageView(groupIndex, pageViews);
					if(pageView != null && selectionRanges != null ) {
						view.showPage(groupIndex, false);

						try {
							// If the wait is interrupted, the interruption is logged and
							// processing goes on with whatever runs are present.
							pageView.waitForTextRuns();
						} catch (InterruptedException e) {
							Log2.debug(com.inet.viewer.messages.Messages.getMsg("error.interrupted_text_selection")); //$NON-NLS-1$
						}

						int showY = Integer.MAX_VALUE;
						int showX = Integer.MAX_VALUE;
						PageDetails runDetailsGroup;
						// Without text content the update is ended and the view refreshed before
						// returning.
						if ((runDetailsGroup = pageView.getTextContent()) == null) {
							view.setLayoutInProgress(false);
							view.setViewUpdating(false);
							view.invokeRefreshAndWait();
							return;
						}

						Vector searchRuns = runDetailsGroup.runs;
						for (Iterator iter = searchRuns.iterator(); iter.hasNext();) {
							TextRun run = (TextRun) iter.next();
							if (run.runIndex != groupIndex)
								continue;
							for(int i = 0; i < selectionRanges.length; i++) {
								// A hit belongs to a run only when its x and y match the run's
								// exactly.
								if( selectionRanges[i].x == run.x
									&& selectionRanges[i].y == run.y) {
									Area shape = new Area(run.getLogicalHighlightShape(selectionRanges[i].startIndex,
											selectionRanges[i].endIndex));
									TextRun zoomedRun = new TextRun(run.getTextLayout(),
											(AffineTransform)run.getTransform().clone(),
											run.x, run.y, run.runIndex,
											run.text.substring(selectionRanges[i].startIndex, selectionRanges[i].endIndex),
											run.charStart,
											run.getLayoutMode());
									AffineTransform zoomTransform = AffineTransform.getTranslateInstance(run.x * factor,
											run.y * factor);
									// The shape is scaled by 15 times the zoom and moved to the
									// run's zoomed position; the divisions by 15 below undo that
									// factor to get scroll coordinates.
									zoomTransform.scale(15 * factor, 15 * factor);
									shape.transform(zoomTransform);
									// A non-zero charStart is used as a rotation in degrees: 90
									// rotates by -π/2 around the start of the baseline, and 180
									// moves the pivot to the middle of the run's width.
									if(run.charStart != 0) {
										Rectangle bounds = new Rectangle();
										bounds.width = (int) (run.getAdvance() * factor);
										if(bounds.width == 0) {
											bounds.width = 1;
										}
										bounds.height = (int) (run.getAscent() * factor);
										if(bounds.height == 0) {
											bounds.height = 1;
										}
										bounds.x = (int) (run.x * factor);
										bounds.y = (int) (run.y * factor - bounds.height + run.getDescent());
										float rx = bounds.x;
										if (run.charStart == 180) {
											rx += bounds.width / 2.0;
										}
										float ry = bounds.y + bounds.height - run.getDescent();
										shape.transform(AffineTransform.getRotateInstance(
												-(float) run.charStart / 180 * Math.PI, rx, ry));
									}

									// Only the first matching hit sets the scroll target, centring
									// it in the visible area.
									if (showY == Integer.MAX_VALUE) {
										if (view.isVerticalLayout()) {
											showY = view.rowOffsetOf(groupIndex) + (shape.getBounds().y / 15)- view.getCanvas().getVisibleRect().height/2 + (shape.getBounds().height/15/2);
											showY = Math.min(showY, verticalBar.getMaximum());
										} else {
											showY = (shape.getBounds().y / 15) - view.getCanvas().getVisibleRect().height/2 + (shape.getBounds().height/15/2);
											showY = Math.min(showY, verticalBar.getMaximum());
										}
										// Adds the page's column in its row: with 2 pages per row,
										// page 4 is in column (4-1) % 2 = 1, one page width to the
										// right.
										showX = (shape.getBounds().x / 15) + ((groupIndex - 1) % view.getPagesPerRow()) * view.getDisplayPageSize().width - view.getCanvas().getVisibleRect().width/2 + (shape.getBounds().width/15/2);
									}
									pageView.getHighlightedRuns().add(zoomedRun);
									view.addHighlight(shape, groupIndex);
								}
							}
						}
						if (showY != Integer.MAX_VALUE) {
							Rectangle resultRect = view.getCanvas().getVisibleRect();
							// Moves the visible rectangle by the difference between the target and
							// the current scroll values.
							resultRect.translate(showX - horizontalBar.getValue(), showY - verticalBar.getValue());
							view.showPage(view.pageAtScroll(showX, showY), false);
							view.setScrollTarget(resultRect);
						}
					}
					view.setLayoutInProgress(false);
				}
				view.setViewUpdating(false);
				view.invokeRefreshAndWait();
			}
		} finally {
			view.setHighlightingEnabled(true);
		}
	}

}
