package com.inet.pdfc.gui.diffgroupdetail;

import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.DiffHitTester;
import com.inet.pdfc.gui.ResultProvider;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.painter.IViewInfoProvider;
import com.inet.pdfc.results.painter.MarkerManager;
import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.List;

import javax.swing.JViewport;

/**
 * Controller for the diff group details, takes care of showing and hiding the diff group details dialog and provides accessibility logic to
 * other classes.
 */
public final class DiffGroupDetailController {

    private DiffGroupDetailDialog popupWindow;

    private ComparePanel viewController;

    private DiffHitTester annotationLookup;

    private Painter painter;

    private MarkerManager markerManager;

    /**
     * Creates a new DiffGroupDetailController.
     * 
     * @param viewController ComparePanel controller to use
     * @param painter the drawing mechanism to use
     * @param manager the marker manager
     * @param annotationLookup lookup for annotation locations
     */
    public DiffGroupDetailController(ComparePanel viewController, Painter painter, MarkerManager manager, DiffHitTester annotationLookup) {
        this.viewController = viewController;
        this.painter = painter;
        this.markerManager = manager;
        this.annotationLookup = annotationLookup;
    }

    /**
     * show the DiffGroupDetailDialog at the event coords.
     * @param e the MouseEvent to show the dialog at.
     * @param rightSide displayside to use
     */
    public void showForEvent(MouseEvent e, boolean rightSide) {
        // getPoint returns a copy, so the overlay correction leaves the event unchanged.
        Point pt = e.getPoint();
        if (viewController.isOverlapState()) {
            pt.translate(0, -viewController.getOverlayPanel().getVerticalOffset(rightSide));
        }
        MarkerManager.Marker marker = viewController.markerAt(pt, rightSide);
        if (marker != null) {
            MarkerMatch match = annotationLookup.findDiffAt(pt, rightSide, (dgroup, diff) -> {
                for (com.inet.pdfc.results.painter.MarkerManager.Marker m : markerManager.getMarkers()) {
                    if (m.getMarkedGroups().contains(dgroup)) {

                        MarkerMatch foundMatch = new MarkerMatch();
                        foundMatch.marker = m;
                        foundMatch.group = dgroup;
                        foundMatch.modification = diff;
                        return foundMatch;
                    }
                }
                // Every diff group found under the cursor is expected to belong to some marker;
                // otherwise this throws instead of returning null.
                throw new IllegalStateException("DiffGroup " + dgroup + " was not found in any marker!");
            });
            if (match != null) {
                marker = match.marker; // use the marker of the found diff to open the dialog for the correct marker
            }
            Modification diff = match != null ? match.modification : null;
            // No diff was hit directly, so the diff of the marker whose element lies nearest to
            // the cursor is chosen. It stays null if no element has bounds.
            if (diff == null) { // still need to find the diff
                // if no diff found use a diff which is near the cursor
                Modification nearestDiff = null;
                double nearestDistance = Double.MAX_VALUE;
                // compute page offsets
                HashMap<Integer, Double> pageOffsetRight = computePageOffsets(true, viewController);
                HashMap<Integer, Double> pageOffsetLeft = computePageOffsets(false, viewController);

                for (DiffGroup group : marker.getMarkedGroups()) {
                    for (Modification currentDiff : group.getModifications()) {
                        // find the diff with the nearest distance to the cursor
                        for (PagedElement element : currentDiff.getAffectedElements(true)) {
                            double pageOffset = 0;
                            if (pageOffsetRight.containsKey(element.getPageIndex())) {
                                pageOffset = pageOffsetRight.get(element.getPageIndex());
                            }
                            Rectangle2D bounds = element.getBounds();
                            if (bounds != null) { // bounds may be null
                                // The cursor is turned into a 1x1 rectangle in unscaled page
                                // coordinates: divide by the view scale, then subtract the page
                                // offset looked up by the element's page index.
                                double distance = rectangleDistance(bounds, new Rectangle2D.Double((double)e.getX() / viewController.getViewScale(), ((double)e.getY() / viewController.getViewScale()) - pageOffset, 1, 1));
                                if (distance < nearestDistance) {
                                    nearestDistance = distance;
                                    nearestDiff = currentDiff;
                                }
                            }
                        }
                        // Elements of the left side are measured the same way, using the left
                        // side's offsets.
                        for (PagedElement element : currentDiff.getAffectedElements(false)) {
                            Rectangle2D bounds = element.getBounds();
                            double pageOffset = 0;
                            if (pageOffsetLeft.containsKey(element.getPageIndex())) {
                                pageOffset = pageOffsetLeft.get(element.getPageIndex());
                            }
                            if (bounds != null) {
                                double distance = rectangleDistance(bounds, new Rectangle2D.Double((double)e.getX() / viewController.getViewScale(), ((double)e.getY() / viewController.getViewScale() - pageOffset), 1, 1));
                                if (distance < nearestDistance) {
                                    nearestDistance = distance;
                                    nearestDiff = currentDiff;
                                }
                            }
                        }
                    }
                }
                diff = nearestDiff;
            }
            showPopup(e.getXOnScreen(), e.getYOnScreen(), marker, rightSide, diff);
        }
    }

    /**
     * fill a map from page index to the cumulated page offset up to this page (plus the page offset of this page)
     * @param rightSide displayside to use
     * @param resultProvider offset container to use
     * @return map (key is page index starting with 1)
     */
    public HashMap<Integer, Double> computePageOffsets(boolean rightSide, ResultProvider resultProvider) {
        // Example: page heights 800 and 600 give {1=800.0, 2=1400.0}. The loop stops at the first
        // index for which getResultPage returns null.
        HashMap<Integer, Double> map = new HashMap<>();
        double pageHeights = 0;
        int index = 0;
        ResultPage page;
        while ((page = resultProvider.getResultPage(index, rightSide)) != null) {
            pageHeights += page.getHeight();
            map.put(index + 1, pageHeights); // adding the currents page's offset to the map
            index++;
        }

        return map;
    }

    /**
     * Computes the distance between two rectangles.
     * 
     * @param rect1 first rectangle
     * @param rect2 second rectangle
     * @return distance between the rectangles
     */
    public static double rectangleDistance(Rectangle2D rect1, Rectangle2D rect2) {

        // Example: (0,0,10,10) and (13,14,1,1) intersect to x=13, y=14, width -3, height -4. The
        // gap of 3 by 4 then gives a distance of 5.
        Rectangle2D intersect = normalizeRect(rect1).createIntersection(normalizeRect(rect2));

        double minX = intersect.getX();
        double minY = intersect.getY();
        double width = intersect.getWidth();
        double height = intersect.getHeight();

        // Overlapping rectangles, and rectangles that touch along an edge, have distance 0.
        if (width > 0 && height > 0) { // intersection
            return 0;
        } else if (width == 0 && height > 0 || width > 0 && height == 0) { // is line
            return 0;
        }

        // For disjoint rectangles, createIntersection returns negative sizes. Their absolute
        // values are the horizontal and vertical gaps.
        double maxX = minX + Math.abs(width);
        double maxY = minY + Math.abs(height);

        return new Point2D.Double(minX, minY).distance(maxX, maxY);
    }

    /**
     * Normalizes Rectangle, so width and height are positive or zero.
     * 
     * @param rect rectangle
     * @return normalized rectangle
     */
    public static Rectangle2D normalizeRect(Rectangle2D rect) {
        double minX = rect.getX();
        double minY = rect.getY();
        double width = rect.getWidth();
        double height = rect.getHeight();
        // Example: (10,0,-4,2) becomes (6,0,4,2).
        if (width < 0) {
            minX += width;
            width *= -1;
        }
        if (height < 0) {
            minY += height;
            height *= -1;
        }
        return new Rectangle2D.Double(minX, minY, width, height);
    }

    /**
     * Show this diff group details popup for a marker.
     * 
     * @param marker the marker that records the selected diff groups.
     * @param rightSide displayside to use
     */
    public void showForMarker(MarkerManager.Marker marker, boolean rightSide) {
        Point panelPosition = viewController.getLocationOnScreen();
        // Example: a panel 1200 wide at screen x 100 gives x 1000 for the right side and x 400 for
        // the left.
        showPopup(viewController.getWidth() * (rightSide ? 3 : 1) / 4 + panelPosition.x, viewController.getHeight() / 2 + panelPosition.y, marker, rightSide, null);
    }

    /**
     * Shows the popup with the details to a marker at a screen position.
     * 
     * @param x the X screen coordinate to center the popup at
     * @param y the Y screen coordinate of the position
     * @param marker the marker that records the diff to display
     * @param rightSide displayside to use
     * @param diffMatch the diff to initially display
     */
    public void showPopup(int x, int y, MarkerManager.Marker marker, boolean rightSide, Modification diffMatch) {
        // The dialog is created once and then reused. A call while it is visible only hides it, so
        // a second trigger closes it.
        if (popupWindow == null) {
            createPopup(viewController);
        } else if (popupWindow.isVisible()) {
            hidePopup();
            return;
        }

        // pack then sizes the dialog to the content of the newly shown marker.
        popupWindow.setSize(new Dimension(0, 0));
        popupWindow.showMarkedDiffs(marker, rightSide, diffMatch);
        popupWindow.pack();
        Dimension size = popupWindow.getSize();
        int popupWidth = size.width;
        // The popup is centered horizontally on x.
        int topLeftX = x - popupWidth / 2;

        int topLeftY;

        JViewport viewPort = viewController.getScrollPane(rightSide).getViewport();
        int viewPortHeight = viewPort.getHeight();
        Point viewPortLocation = viewPort.getLocationOnScreen();

        // place the popup under or above the marker, depending on the position of the marker
        Rectangle boundsRect = getMarkerRectangle(marker, rightSide);
        // Below the marker with a 5 pixel gap, but never lower than the bottom of the viewport.
        int yBelow = Math.min(viewPortLocation.y + viewPortHeight, boundsRect.y + boundsRect.height + viewPortLocation.y + 5);
        // Above the marker with a 5 pixel gap, using the height the popup has after pack.
        int yAbove = boundsRect.y - popupWindow.getHeight() + viewPortLocation.y - 5;

        // default case: place the popup under the marker
        topLeftY = yBelow;

        // test if the popup fits onto the screen in the determined y position
        Rectangle screenBounds = null;
        // The screen containing the requested point x, y is used; if several configurations
        // contain it, the last one wins.
        GraphicsDevice[] screenDevices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        Rectangle bounds = null;
        for (GraphicsDevice d : screenDevices) {

            GraphicsConfiguration[] allConf = d.getConfigurations();
            for (GraphicsConfiguration conf : allConf) {
                bounds = conf.getBounds();
                if (bounds.contains(x, y)) {
                    screenBounds = bounds;
                }
            }
        }

        // Without a matching screen, the computed position is used unclamped.
        if (screenBounds != null) {

            if (topLeftX < screenBounds.x) { // keep the popup inside the screen at the left border
                topLeftX = screenBounds.x;
            } else if (topLeftX + size.width > screenBounds.width + screenBounds.x) { // keep the popup inside the screen at the right border
                topLeftX = Math.max(screenBounds.x, (screenBounds.width - size.width) + screenBounds.x);
            }

            if (topLeftY < screenBounds.y) {
                // place it onto the top border
                topLeftY = screenBounds.y;
            } else if (topLeftY + size.height > screenBounds.height + screenBounds.y) {
                // place it onto the bottom border...
                int yBottomScreenCorner = Math.max(screenBounds.y, (screenBounds.height - size.height) + screenBounds.y);
                // does the position above the marker leave the screen?
                if (yAbove < 0) { // yes!
                    // placeAbove compares how far the above position leaves the screen with how
                    // far the below position must be moved up.
                    boolean placeAbove = Math.abs(yAbove) < (topLeftY - yBottomScreenCorner);
                    if ((placeAbove && y > popupWindow.getHeight()) || (!placeAbove && y > yBottomScreenCorner)) { // check which position of the popup is more visible on the screen
                        topLeftY = 0; // place it on top of the screen
                    } else {
                        topLeftY = yBottomScreenCorner; // else place it onto the bottom of the screen
                    }
                } else { // no! place the popup above the marker
                    topLeftY = yAbove;
                }
            }

            // Clamping runs first; a popup larger than the screen is then cut to the screen size.
            if (size.height > screenBounds.height || size.width > screenBounds.width) {
                // downsize the popup if it is bigger than the screen
                popupWindow.setSize(Math.min(size.width, screenBounds.width), Math.min(size.height, screenBounds.height));
            }
        }

        popupWindow.setLocation(topLeftX, topLeftY);
        popupWindow.setVisible(true);
    }

    /**
     * Returns a rectangle containing the result position of a marker in the compare panel scaled with the view.
     * 
     * @param marker for which to compute the result position
     * @param rightSide displayside to use
     * @return rectangle containing the result position
     */
    private Rectangle getMarkerRectangle(MarkerManager.Marker marker, boolean rightSide) {
        // Converts the marker bounds from scaled document coordinates to viewport-relative
        // coordinates: add the center offset, then subtract the current scroll position.
        int partOffset = viewController.getCenterOffset(0, rightSide, true);
        Rectangle boundsRect = LocationUtils.scaleRect(viewController.getViewScale(), rightSide ? marker.getBoundsLeft() : marker.getBoundsRight());
        boundsRect.y += partOffset;
        IViewInfoProvider.ViewInfo viewInfo = viewController.computeCurrentViewPosition(rightSide);
        boundsRect.y -= viewInfo.y;
        return boundsRect;
    }

    /**
     * Create a new diff group detail popup
     * @param panel ComparePanel controller to use
     */
    private void createPopup(ComparePanel panel) {
        popupWindow = new DiffGroupDetailDialog(panel, painter);
        // Losing window focus, for example by clicking elsewhere, closes the popup.
        popupWindow.addWindowListener(new WindowAdapter() {
            @Override
            public void windowDeactivated(WindowEvent event) {
                hidePopup();
            }
        });
    }

    /**
     * Hides the diff details popup.
     */
    public void hidePopup() {
        if (popupWindow != null) {
            popupWindow.setVisible(false);
        }
    }

    /**
     * Hide the diff details popup if the marker currently displayed is no longer in the current view.
     */
    public void hidePopupIfMarkerScrolledAway() {

        // The popup stays open while the marker overlaps the visible vertical range on either
        // side.
        if (popupWindow != null && popupWindow.isVisible()) {
            MarkerManager.Marker marker = popupWindow.getMarker();
            Rectangle markerBoundsLeft = LocationUtils.scaleRect(viewController.getViewScale(), marker.getBoundsLeft());
            Rectangle markerBoundsRight = LocationUtils.scaleRect(viewController.getViewScale(), marker.getBoundsRight());
            IViewInfoProvider.ViewInfo viewRect1 = viewController.computeCurrentViewPosition(true);
            IViewInfoProvider.ViewInfo viewRect2 = viewController.computeCurrentViewPosition(false);
            boolean leftSideMarkerVisible = !(markerBoundsLeft.getMaxY() < viewRect1.y || markerBoundsLeft.getMinY() > viewRect1.y + viewRect1.height);
            if (leftSideMarkerVisible) {
                return;
            }

            boolean rightSideMarkerVisible = !(markerBoundsRight.getMaxY() < viewRect2.y || markerBoundsRight.getMinY() > viewRect2.y + viewRect2.height);
            if (rightSideMarkerVisible) {
                return;
            }

            hidePopup();
        }

    }

    /**
     * Holds the result returned from the diff lookup callback.
     */
    private class MarkerMatch {

        private MarkerManager.Marker marker;

        private DiffGroup group;

        private Modification modification;

    }
}
