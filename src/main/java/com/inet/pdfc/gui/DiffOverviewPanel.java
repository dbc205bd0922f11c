/*
 * Paints a narrow overview of a comparison's differences beside a scroll bar. It shows one
 * coloured column per difference type that occurs, cyan marks for text search hits, and a band for
 * the current view. The markers are drawn once into a cached transparent image. That image is
 * rebuilt in paint when dirty is set (by a resize, a new totalPositions value or any persistence
 * event) or when the scroll controller returns a different ranges list. Markers are scaled by the
 * controller's total scroll height, search hits by totalPositions, and getGroupAt maps a pixel row
 * back to the difference group shown there.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.gui.textselection.search.SearchController;
import com.inet.pdfc.gui.textselection.search.SearchResultList;
import com.inet.pdfc.gui.util.BasePersistenceObserver;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.painter.DiffConstants;
import com.inet.pdfc.results.painter.ScrollController;
import com.inet.pdfc.textselection.TextInfo;
import com.inet.pdfc.ui.PDFCVerticalScrollBarUI;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;

public class DiffOverviewPanel extends JPanel {
    private final ScrollController scrollController;
    /**
     * Scale for search hits; it is set to -1 after a comparison reset, and while it is zero or
     * negative no image is built.
     */
    private int totalPositions;
    private BufferedImage overviewImage;
    /**
     * Set by resizes, setTotalPositions and persistence events; cleared only when
     * rebuildOverviewImage actually redraws.
     */
    private boolean dirty = false;
    private int highlightY;
    private int highlightHeight;
    /**
     * Identity hash of the ranges list the cached image was drawn from; paint compares it with the
     * current list to notice a new list.
     */
    private long lastRangesHash = 0;
    private SearchController textSearchState;
    private MainWindow mainWindow;
    /**
     * The order here fixes the left-to-right order of the marker columns.
     */
    private static final DiffGroup.GroupType[] GROUP_TYPES = {DiffGroup.GroupType.AddedOrRemoved, DiffGroup.GroupType.Replaced, DiffGroup.GroupType.Modified, DiffGroup.GroupType.ValidationError};
    private ResultModel resultModel;

    public DiffOverviewPanel(ScrollController scrollController, SearchController textSearchState, ResultModel resultModel, MainWindow mainWindow, ComparePersistence persistence) {
        this.scrollController = scrollController;
        this.textSearchState = textSearchState;
        this.resultModel = resultModel;
        this.mainWindow = mainWindow;
        setOpaque(false);
        persistence.addObserver(new BasePersistenceObserver() {
            @Override
            public <T> void changed(PersistenceObserver.EventType<T> type, T eventData, boolean isPassive) {
                // Every event marks the image dirty. A reset also stops rebuilding until
                // setTotalPositions supplies a new positive value, and settings or visibility
                // changes drop the cached image.
                if (type == PersistenceObserver.EventType.COMPARISON_RESET) {
                    DiffOverviewPanel.this.totalPositions = -1;
                }
                if (type == PersistenceObserver.EventType.SETTINGS_CHANGED || type == PersistenceObserver.EventType.VISIBILITY_CHANGED) {
                    DiffOverviewPanel.this.overviewImage = null;
                }
                DiffOverviewPanel.this.dirty = true;
                // Only these events, or progress reaching FINISHED, repaint the parent at once;
                // others wait for the next paint. PROGRESS events carry a ProgressState, hence the
                // cast.
                if (type == PersistenceObserver.EventType.SETTINGS_CHANGED || type == PersistenceObserver.EventType.VISIBILITY_CHANGED || (type == PersistenceObserver.EventType.PROGRESS && ((ProgressState) eventData).getId() == State.FINISHED)) {
                    DiffOverviewPanel.this.getParent().repaint();
                }
            }
        });
    }

    /**
     * Maps a search position to pixels, keeping any non-zero position at least 1 pixel down. With
     * totalPositions 1000 and height 200, position 3 gives 0.6, raised to 1.0, and position 500
     * gives 100.
     */
    private double toPixelY(int drawPosition) {
        if (drawPosition == 0) {
            return 0.0d;
        }
        return Math.max((double) drawPosition / this.totalPositions * getHeight(), 1.0d);
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        // Only sets dirty and never clears it, so a size change forces a rebuild at the next
        // paint.
        this.dirty |= width != getWidth() || height != getHeight();
        super.setBounds(x, y, width, height);
    }

    private void rebuildOverviewImage() {
        // There is nothing to draw or no usable scale yet, so the cached image is dropped and
        // dirty is left as it was.
        if (this.resultModel == null || this.resultModel.isEmpty() || getWidth() == 0 || getHeight() == 0 || this.totalPositions <= 0) {
            this.overviewImage = null;
            return;
        }
        // While the main window is busy, an existing image is kept and dirty stays set, so the
        // rebuild is retried on a later paint; without an image, one is built anyway.
        if (this.mainWindow.isBusy() && this.overviewImage != null) {
            this.dirty = true;
            return;
        }
        this.dirty = false;
        // Areas without markers stay transparent.
        this.overviewImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics offScreenGraphics = this.overviewImage.getGraphics();
        List<ScrollController.ScrollRange> ranges = this.scrollController.getAllScrollRanges();
        this.lastRangesHash = System.identityHashCode(ranges);
        paintScrollMarkers(offScreenGraphics, ranges);
        // Called from paint, so this schedules one more paint with the fresh image.
        repaint();
    }

    @Override
    public void paint(Graphics g) {
        // Without a model, or with no image and no rebuild pending, only children and border are
        // painted.
        if (this.resultModel == null || (this.overviewImage == null && !this.dirty)) {
            super.paint(g);
            return;
        }
        if (this.dirty || this.lastRangesHash != System.identityHashCode(this.scrollController.getAllScrollRanges())) {
            rebuildOverviewImage();
        }
        // While search results are shown, markers fade to 40% so the cyan hits
        // stand out. The composite is made opaque again before the hits are drawn.
        if (this.textSearchState.isViewReady()) {
            ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
            g.drawImage(this.overviewImage, 0, 0, getWidth(), getHeight(), null);
            ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        } else {
            g.drawImage(this.overviewImage, 0, 0, getWidth(), getHeight(), null);
        }
        // Children and border go over the markers, then the search hits, and the view band last so
        // it is on top.
        super.paint(g);
        paintTextSearchHighlights(g);
        g.setColor(PDFCVerticalScrollBarUI.DIFF_OVERVIEW_HIGHLIGHT);
        // Band from setHighlightBounds, drawn across the full width.
        g.fillRect(0, this.highlightY, getWidth(), this.highlightHeight);
    }

    /**
     * Works in two passes. First it finds which of the four types occur among visible differences,
     * stopping early once all four are seen; if none occur, the image stays transparent. Then each
     * present type gets a column in GROUP_TYPES order, and each range fills its rows in the
     * columns of the types it has. With Replaced and Modified present and width 12, Replaced fills
     * x 0-5 and Modified x 6-11.
     */
    public void paintScrollMarkers(Graphics g, List<ScrollController.ScrollRange> ranges) {
        Set<DiffGroup.GroupType> wantedTypes = new HashSet<>();
        Set<DiffGroup.GroupType> presentTypes = new HashSet<>();
        for (DiffGroup.GroupType type : GROUP_TYPES) {
            wantedTypes.add(type);
        }
        // collect the group types that occur among the visible differences
        List<DiffGroup> differences = this.resultModel.getDifferences(true);
        for (int i = 0; i < differences.size(); i++) {
            DiffGroup group = differences.get(i);
            if (group.isVisible()) {
                if (wantedTypes.contains(group.getType())) {
                    presentTypes.add(group.getType());
                }
                if (presentTypes.size() == wantedTypes.size()) {
                    break;
                }
            }
        }
        int columnCount = presentTypes.size();
        if (columnCount == 0) {
            return;
        }
        List<DiffGroup.GroupType> columnTypes = new ArrayList<>(presentTypes.size());
        for (DiffGroup.GroupType type : GROUP_TYPES) {
            if (presentTypes.contains(type)) {
                columnTypes.add(type);
            }
        }
        Graphics2D g2 = (Graphics2D) g;
        // one column per present group type
        double columnWidth = getWidth() / columnCount;
        // Pixels per scroll unit; a total scroll height of 5000 on 250 pixels gives 0.05.
        double scale = (double) getHeight() / this.scrollController.getTotalScrollHeight();
        for (ScrollController.ScrollRange range : ranges) {
            // A range from 1000 to 1100 at scale 0.05 gives startY 50 and a height of 55 - 50 = 5.
            int startY = (int) Math.round(range.getStartScrollPosition() * scale);
            int markerHeight = (int) Math.round(range.getEndScrollPosition() * scale) - startY;
            // Ranges that round to no height still get one row; one starting exactly at the bottom
            // edge is moved up so that row lies inside the image.
            if (markerHeight == 0) {
                markerHeight = 1;
                if (startY == getHeight()) {
                    startY--;
                }
            }
            for (int column = 0; column < columnTypes.size(); column++) {
                DiffGroup.GroupType type = columnTypes.get(column);
                if (range.hasType(type)) {
                    // Both edges are rounded from the same column boundaries, so neighbouring
                    // columns meet without gaps or overlap.
                    int startX = (int) Math.round(column * columnWidth);
                    g2.setColor(DiffConstants.getScrollBarMarkerColor(type).darker());
                    g2.fillRect(startX, startY, (int) Math.round((column + 1) * columnWidth) - startX, markerHeight);
                }
            }
        }
    }

    /**
     * Among groups whose type the model shows and which are themselves visible, returns the one
     * whose type has the lowest ordinal. On a tie the first one stays, and with no match it
     * returns null.
     */
    private DiffGroup pickVisibleGroup(List<DiffGroup> groups) {
        DiffGroup found = null;
        for (DiffGroup group : groups) {
            if (this.resultModel.isVisible(group.getType()) && group.isVisible() && (found == null || group.getType().ordinal() < found.getType().ordinal())) {
                found = group;
            }
        }
        return found;
    }

    /**
     * Pixel row y covers scroll positions from floor(y*total/height) to ceil((y+1)*total/height);
     * with total 1000 and height 100, row 10 covers 100 to 110. A hit on start wins, then a hit on
     * end. Otherwise the range at start's insertion point is used, unless end has the same
     * insertion point, which means no range lies in between.
     */
    public DiffGroup getGroupAt(int y) {
        int start = (int) Math.floor((double) y * this.scrollController.getTotalScrollHeight() / getHeight());
        int end = (int) Math.ceil((double) (y + 1) * this.scrollController.getTotalScrollHeight() / getHeight());
        List<ScrollController.ScrollRange> ranges = this.scrollController.getAllScrollRanges();
        int startIndex = Collections.binarySearch(ranges, Integer.valueOf(start));
        if (startIndex < 0) {
            // start equals end only for a zero-length span, such as a total scroll height of 0,
            // and nothing can lie in it.
            if (end == start) {
                return null;
            }
            int endIndex = Collections.binarySearch(ranges, Integer.valueOf(end));
            if (endIndex >= 0) {
                return pickVisibleGroup(ranges.get(endIndex).getGroups());
            }
            if (startIndex == endIndex) {
                return null;
            }
            // -(1 + startIndex) recovers the insertion point that binarySearch encoded for start.
            return pickVisibleGroup(ranges.get(-(1 + startIndex)).getGroups());
        }
        return pickVisibleGroup(ranges.get(startIndex).getGroups());
    }

    /**
     * Converts a search position and text height to pixels with the totalPositions scale. It fills
     * a bar inset one pixel at each side and at least one pixel tall, and a height of 0 draws
     * nothing. With totalPositions 1000, height 200 and text height 12, the bar is 2.4 pixels,
     * rounded to 2.
     */
    private void paintHighlight(Graphics g, int hightlightScrollPosition, Rectangle searchMatchBounds, Color color, boolean left) {
        if (searchMatchBounds.height == 0) {
            return;
        }
        double pixelOffset = toPixelY(hightlightScrollPosition);
        double pixelHeigth = (double) searchMatchBounds.height / this.totalPositions * getHeight();
        g.setColor(color);
        g.fillRect(1, (int) Math.round(pixelOffset), getWidth() - 2, Math.max(1, (int) Math.round(pixelHeigth)));
    }

    /**
     * Returns the whole dirty flag, so it is also true when something other than this call left a
     * rebuild pending.
     */
    public boolean setTotalPositions(int totalPositions) {
        this.dirty |= this.totalPositions != totalPositions;
        this.totalPositions = totalPositions;
        return this.dirty;
    }

    /**
     * For each result group, only the first hit's position is drawn. selectedIndex holds its
     * scroll position, with 0 meaning not yet computed; the position is then worked out from the
     * hit's y and side and stored back, so a real position of 0 is recomputed each time. Each
     * group must hold at least one TextInfo.
     */
    private void paintTextSearchHighlights(Graphics g) {
        List<SearchResultList> results = this.textSearchState.getResults();
        if (this.textSearchState.isViewReady() && results != null) {
            for (SearchResultList group : results) {
                TextInfo position = (TextInfo) group.get(0);
                int highlightScrollPosition = group.getSelectedIndex();
                if (highlightScrollPosition == 0) {
                    highlightScrollPosition = this.scrollController.getScrollPositionForDrawPosition((int) position.getY(), ScrollController.Column.get(position.isLeft()));
                    group.setSelectedIndex(highlightScrollPosition);
                }
                // The rectangle only carries the text height; its width of 1 is not read.
                paintHighlight(g, highlightScrollPosition, new Rectangle(1, (int) position.getHeight()), Color.cyan, position.isLeft());
            }
        }
    }

    /**
     * Only stores the band; the caller must repaint for it to show.
     */
    public void setHighlightBounds(int y, int height) {
        this.highlightY = y;
        this.highlightHeight = height;
    }
}
