package com.inet.pdfc.gui;

import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DifferencePages;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.ModificationFormatter;
import com.inet.pdfc.generator.model.ModificationFormatterGUI;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.gui.diffgroupdetail.DiffGroupDetailController;
import com.inet.pdfc.gui.diffgroupdetail.HighlightUtils;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.results.filter.PerModificationResultFilter;
import com.inet.pdfc.results.painter.HighlightedDiffInfo;
import com.inet.pdfc.results.painter.IViewInfoProvider;
import com.inet.pdfc.results.painter.LayerManager;
import com.inet.pdfc.results.painter.MarkerManager;
import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.results.painter.ScrollController;
import com.inet.pdfc.util.LocationUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Panel listing the modifications of the comparison result in the infobox.
 *
 */
public class DiffListPanel extends JPanel implements Palette {

    // reference to scroll controller
    private ScrollController scrollController;

    // reference a local painter
    private Painter painter;

    // list holding the comparison result entries
    private JList<HighlightedDiffInfo> diffList;

    // reference to model
    private DiffListModel listModel;

    /**
     * While true, setHighlightedMarker returns at once. It is set around the calls that change the
     * marker or the list selection from inside this panel, so a call back into
     * setHighlightedMarker during them cannot overwrite the selection being built.
     */
    private boolean suppressMarkerUpdate;

    private LayerManager.InfoColumnGenerator infoColumnGenerator = new LayerManager.InfoColumnGenerator() {

        @Override
        public int getIncrementalStart(ResultModel model, int recentDiffGroupIndex) {
            // A negative index means no group has been reached yet, so the start is 0.
            if(recentDiffGroupIndex < 0) {
                return 0;
            }
            // While hidden, the start is taken from the group's left-side bounds instead. This
            // matches getInfoColumnSize returning the alignment unchanged in that state.
            if(!DiffListPanel.this.isVisible()) {
                CompareDiffGroup first = (CompareDiffGroup)ResultModelData.getDifferences(true, true, model).get(recentDiffGroupIndex);
                Rectangle rect = first.getBounds(true);
                return rect != null ? rect.y : 0;
            }

            // While visible, the start is the summed height of all groups up to and including the
            // given index. Two groups with 2 and 1 modifications give 62 + 32 = 94.
            int result = 0;
            for(int i = 0; i <= recentDiffGroupIndex; i++) {
                DiffGroup current = ResultModelData.getDifferences(true, true, model).get(i);
                result += getInfoColumnSize(current, 0, 0);
            }
            return result;
        }

        @Override
        public int getInfoColumnSize(DiffGroup group, int align, int align2) {
            // A hidden panel adds no height of its own: the given alignment is passed through.
            if(!DiffListPanel.this.isVisible()) {
                return align;
            }
            // Sync groups, null groups and groups without modifications take no space in the info
            // column.
            if((group == null) || (group.getType() == DiffGroup.GroupType.Sync) || (group.getModifications() == null)) {
                return 0;
            }
            int count = 0;
            for(Modification diff : group.getModifications()) {
                count += diff.getModificationType() == Modification.ModificationType.replace ? 1 : 1;
            }
            // One 30 px row per modification, matching the cell height set in the renderer, plus 2
            // px per group. A group with 3 modifications takes 92 px.
            return count * 30 + 2;
        }

    };

    // viewport of the info column
    private ZoomingViewport infoViewport;

    // GUI-reference to parent panel
    private ComparePanel documentView;

    // manager for showing markers attached to the pdf
    private MarkerManager markerManager;

    // the scrollpane wrapping the viewport
    private JScrollPane scrollPane;

    private LazyImageCache pageUpdater;

    private PerModificationResultFilter modificationFilter;

    /**
     * Create a new infobox panel displaying the comparison results.
     *
     * @param documentView the main panel of the GUI
     * @param zoomPanel pane used for calculating the scroll locations
     * @param markerManager helper class managing markers on the PDFs
     * @param painter a painter to draw additional stuff, e.g. on the marker bar
     * @param controller the detail popup is shown by this controller
     * @param pageUpdater pages of changed modifications are marked stale here
     */
    public DiffListPanel( ComparePanel documentView, LayerManager zoomPanel, MarkerManager markerManager,
                          Painter painter, DiffGroupDetailController controller, LazyImageCache pageUpdater ) throws IOException
    {
        this.scrollController = zoomPanel;
        this.documentView = documentView;
        this.markerManager = markerManager;
        this.painter = painter;
        this.pageUpdater = pageUpdater;

        // the info column sizes are provided by this panel
        zoomPanel.setInfoColumnGenerator(infoColumnGenerator);

        // register the per-modification filter
        ResultModel model = documentView.getPersistence().getResult();
        // The filter is looked up by this key, and the cast requires it to be a
        // PerModificationResultFilter. The updater attaches it to the result model.
        modificationFilter =
                (PerModificationResultFilter)documentView.getPersistence().getResultFilter("PerModificationFilter");
        ResultModelUpdater modelUpdater = new ResultModelUpdater(model);
        modelUpdater.addResultFilter(modificationFilter);

        model.addChangeListener(new ResultModel.ResultModelChangeListener()
        {
            @Override
            public boolean errorOcurred( ExceptionData data, boolean fatal, BasePresenter.ERROR_SOURCE ise )
            {
                // Errors are left to other listeners.
                return false;
            }

            @Override
            public void modelChanged( ResultModel.ChangeInfo change )
            {
                // Only visibility changes invalidate cached page images. Every page of each
                // affected modification is marked, on both sides.
                if(change.getType() != ResultModel.STATE_CHANGE_TYPE.VISIBILITY_CHANGE) {
                    return;
                }
                Map<DiffGroup, Set<Modification>> affectedPages = change.getVisibilityChanges();
                // A visibility change without a change map marks nothing stale.
                if(affectedPages == null) {
                    return;
                }
                affectedPages.values().stream().flatMap(Collection::stream).forEach(( affectedDiff ) -> {


                    for(boolean left : new boolean[]{true, false}) {
                        DifferencePages diffPages = affectedDiff.getDifferencePages(left);
                        if(diffPages != null) {
                            // Page numbers are converted with i - 1 to the index markStale
                            // expects. Pages 3..4 mark indices 2 and 3 on that side.
                            for(int i = diffPages.getStartPage(); i <= diffPages.getEndPage(); i++) {
                                DiffListPanel.this.pageUpdater.markStale(i - 1, left);
                            }
                        }
                    }

                });
            }
        });

        listModel = new DiffListModel(model);

        // the list takes the width of its parent
        diffList = new JList<HighlightedDiffInfo>(listModel) {
            @Override
            public Dimension getPreferredSize() {
                // A hidden list reports 1x1, so it takes almost no room in the layout.
                if(!DiffListPanel.this.isVisible()) {
                    return new Dimension(1, 1);
                }

                int height = super.getPreferredSize().height;
                // The width follows the parent, so a parent is required while visible.
                int width = getParent().getSize().width;

                return new Dimension(width, height);
            }
        };

        // the list is transparent
        diffList.setOpaque(false);

        diffList.setCellRenderer(new DiffCellRenderer());

        // tracking of hover events
        MouseAdapter hoverTracker = new MouseAdapter() {
            private boolean startedVisible;
            private int dragStartIndex;
            private boolean dragged; // true, if any drag has been detected

            // we collect indices during dragging and apply them to the model
            // when the mouse is released
            private Set<Integer> draggedIndices = new TreeSet<>();

            @Override
            public void mouseEntered( MouseEvent e )
            {
                handleHover(e);
            }

            @Override
            public void mouseExited( MouseEvent e )
            {
                // Clears the marker, highlights, tooltip, hover state and page overlays together.
                // -1 means no row is hovered.
                markerManager.setHighlightedMarker(null);
                painter.clearHighlights();

                diffList.setToolTipText(null);
                listModel.hoverIndex = -1;
                listModel.hoverOnAction = false;
                diffList.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

                documentView.repaint();

                HighlightUtils.highlightComponents(documentView, new ArrayList<>());
            }

            @Override
            public void mouseMoved( MouseEvent e )
            {
                handleHover(e);
            }

            /**
             * Mouse has entered the list or has moved on the list.
             * @param e Mouse transition/movement
             */
            private void handleHover( MouseEvent e )
            {
                // get the entry under the current cursor
                int hoverAt = diffList.locationToIndex(e.getPoint());
                // A position outside every row is handled like leaving the list.
                if(hoverAt < 0) {
                    // no entry under the cursor
                    mouseExited(e);
                    return;
                }

                // only redraw if something has changed
                if(listModel.hoverIndex == hoverAt) {
                    return;
                }

                // Change the mouse cursor if it hovers over the checkbox
                boolean cbHit = isOnCheckBox(e);
                diffList.setCursor(
                        (cbHit) ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) :
                                Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

                // only redraw for change in pointer hit index
                boolean needsRepaint = ((listModel.hoverIndex == hoverAt)
                        && (listModel.hoverOnAction == cbHit)) ? false : true;

                listModel.hoverIndex = hoverAt;
                listModel.hoverOnAction = cbHit;

                HighlightedDiffInfo info = listModel.infoAt(hoverAt);

                // the diff is already highlighted, only update the tooltip
                if(painter.getHighlightedExtraDiffs().contains(info.getDiff())) {
                    if(needsRepaint) {
                        diffList.setToolTipText(tooltipPrefix(cbHit, hoverAt)
                                + new ModificationFormatter().format(info.getDiff()));
                        repaint();
                    }
                    return;
                }

                diffList.setToolTipText(tooltipPrefix(cbHit, hoverAt)
                        + new ModificationFormatter().format(info.getDiff()));
                // highlight the hovered diff
                highlightDiffs(false, new int[]{hoverAt});
            }

            /**
             * Prefix of the tooltip when the mouse is over the checkbox.
             * @param cbHit If the mouse is currently hovering over the checkbox
             * @param hoverAt the index where the mouse hovers currently
             * @return String to be used at the beginning of tooltipText
             */
            private String tooltipPrefix( boolean cbHit, int hoverAt )
            {
                if(!cbHit)
                {
                    return "";
                }
                return (listModel.infoAt(hoverAt).getDiff().isVisible()) ? Msg.getMsg("infobox.gui.showdiff") : Msg
                        .getMsg("infobox.gui.confirm")
                        + " ";
            }

            @Override
            public void mouseReleased( MouseEvent e )
            {
                // After a drag, the filter is updated in the direction set at the press. Entries
                // that started visible are added to the filter. Entries that started hidden are
                // removed from it and then highlighted.
                if(dragged && (draggedIndices.size() > 0)) {
                    if(startedVisible) {
                        // deselect the selected modifications
                        markerManager.setHighlightedMarker(null);
                        painter.clearHighlights();
                    }
                    // This local list exists only inside the if block. Below it, diffList again
                    // refers to the JList.
                    List<Modification> diffList = draggedIndices.stream().map(integer -> {
                        Modification diff = listModel.infoAt(integer).getDiff();
                        diff.setVisible(!diff.isVisible());
                        return diff;
                    }).collect(Collectors.toList());
                    Modification[] diffArray = diffList.toArray(new Modification[diffList.size()]);
                    // update the filter
                    if(!startedVisible) {
                        modificationFilter.removeModificationsFromFilter(diffArray);
                        highlightDiffs(false, draggedIndices.stream().mapToInt(Integer::intValue).toArray());
                    } else {
                        modificationFilter.addModificationsToFilter(diffArray);
                        documentView.repaint();
                    }
                }

                int hoverAt = diffList.locationToIndex(e.getPoint());
                // A release that ends a drag never counts as a checkbox click. The drag flag is
                // reset for the next gesture.
                if(hoverAt < 0 || dragged) {
                    dragged = false;
                    return;
                }
                boolean cbHit = isOnCheckBox(e);

                // toggle the diff when the checkbox was clicked
                if(cbHit && !dragged) {
                    toggleDiff(hoverAt);
                }

                dragged = false;
            }

            @Override
            public void mouseDragged( MouseEvent e )
            {
                // Drags that began outside a checkbox are ignored.
                if(dragStartIndex < 0) {
                    return;
                }
                // On the first drag event the start entry is flipped too, and hover is cleared so
                // no row shows as hovered during the drag.
                if(!dragged) {
                    // first touch, toggle visibility and store the index
                    HighlightedDiffInfo hoverEntry = ((HighlightedDiffInfo)diffList.getModel().getElementAt(dragStartIndex));
                    hoverEntry.getDiff().setVisible(!startedVisible);
                    draggedIndices.add(dragStartIndex);
                    listModel.hoverIndex = -1;
                }
                Integer index = diffList.locationToIndex(e.getPoint());
                // The sorted set holds each index only once, so an entry swept over repeatedly is
                // changed only once per drag.
                if(!draggedIndices.contains(index)) {
                    draggedIndices.add(index);
                    ((HighlightedDiffInfo)diffList.getModel().getElementAt(index)).getDiff().setVisible(!startedVisible);
                }

                dragged = true;
            }

            @Override
            public void mousePressed( MouseEvent e )
            {
                draggedIndices.clear();
                if(isOnCheckBox(e)) {
                    dragStartIndex = diffList.locationToIndex(e.getPoint());
                    // The state of the entry under the press fixes the direction of the whole
                    // drag. Every entry touched is set to the opposite of this value.
                    startedVisible =
                            ((HighlightedDiffInfo)diffList.getModel().getElementAt(dragStartIndex)).getDiff().isVisible();
                } else {
                    // -1 disables dragging when the press was not on a checkbox.
                    dragStartIndex = -1;
                }
                dragged = false;
            }

            /**
             * @param e the mouse button click
             */
            @Override
            public void mouseClicked( MouseEvent e )
            {
                int hoverAt = diffList.locationToIndex(e.getPoint());
                if(hoverAt < 0 || dragged) {
                    dragged = false;
                    return;
                }
                dragged = false;
                // A single click outside the checkbox highlights the selection and scrolls both
                // documents to its first entry.
                if((e.getClickCount() == 1) && !isOnCheckBox(e)) {
                    highlightDiffs(true, diffList.getSelectedIndices());
                }

                if(e.getClickCount() == 2) {
                    // double click, we navigate and open a diff window
                    if(isOnCheckBox(e)) {
                        return;
                    }
                    // A double click needs a highlighted marker. The first click of the pair
                    // already ran highlightDiffs, which sets one when a marker holds the entry's
                    // group.
                    MarkerManager.Marker highlightedMarker = markerManager.getHighlightedMarker();
                    if(highlightedMarker == null) {
                        // no marker highlighted
                        return;
                    }

                    HighlightedDiffInfo hoverEntry = listModel.infoAt(hoverAt);
                    // show a detail for diffgroup
                    boolean left = hoverEntry.getDiff().getAffectedElements(true).size() > 0;
                    Rectangle joinedBounds = LocationUtils.getJoinedBounds(hoverEntry.getDiff().getAffectedElements(left))
                            .getBounds();

                    // we calculate an absolute screen position now

                    int xOffset = SwingUtilities.convertPoint(documentView.getPageContainer(left), 0, 0, documentView).x
                            + documentView.getLocationOnScreen().x;
                    int yOffset = documentView.getCenterOffset(0, left, true);

                    // scale coordinates now
                    Rectangle scaled = LocationUtils.scaleRect(documentView.getViewScale(), joinedBounds);
                    // add the center offset
                    scaled.y += yOffset;
                    // add scroll position of the current viewport view
                    IViewInfoProvider.ViewInfo current = documentView.computeCurrentViewPosition(left);
                    // The popup y combines the scaled page bounds, the center offset and the
                    // negated scroll position of the current view.
                    scaled.y -= current.y;
                    // and absolute screen position offet
                    scaled.x += xOffset;

                    controller.showPopup(scaled.x, scaled.y, highlightedMarker, left, hoverEntry.getDiff());
                }

            }

            /**
             * Toggle this from suppressed to shown.
             * @param hoverAt index of the entry
             */
            private void toggleDiff( int hoverAt )
            {
                HighlightedDiffInfo hoverEntry = listModel.infoAt(hoverAt);

                boolean visible = hoverEntry.getDiff().isVisible();
                // A visible entry is hidden by adding it to the filter, and a hidden one is shown
                // by removing it. Visibility is read again afterwards to choose between clearing
                // and highlighting.
                if(visible) {
                    modificationFilter.addModificationsToFilter(new Modification[]{hoverEntry.getDiff()});
                } else {
                    modificationFilter.removeModificationsFromFilter(new Modification[]{hoverEntry.getDiff()});
                }

                diffList.setToolTipText(tooltipPrefix(true, hoverAt) + new ModificationFormatter().format(hoverEntry.getDiff()));
                if(!hoverEntry.getDiff().isVisible()) {
                    markerManager.setHighlightedMarker(null);
                    painter.clearHighlights();
                    HighlightUtils.highlightComponents(documentView, new ArrayList<>());
                    documentView.repaint();
                } else {
                    highlightDiffs(false, new int[]{hoverAt});
                }

            }

            /**
             * @param e the mouse event
             * @return TRUE if the mouse has hit the button
             */
            private boolean isOnCheckBox( MouseEvent e )
            {
                // check if we hit any entry in the current list view - otherwise abort
                int hoverAt = diffList.locationToIndex(e.getPoint());
                // Positions outside every row are never on a checkbox.
                if(hoverAt < 0) {
                    return false;
                }

                // determine if the mouse is really over the check-button
                Point index = diffList.indexToLocation(hoverAt);
                // Only the horizontal position decides the hit. The rightmost 30 px of a row, the
                // width of the check button, count as the checkbox. In a 300 px list that is x
                // greater than 270.
                Point inBox = new Point(e.getPoint().x, e.getPoint().y - index.y);

                return (diffList.getWidth() - 30 < inBox.x) ? true : false;
            }
        };

        diffList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        diffList.addMouseMotionListener(hoverTracker);
        diffList.addMouseListener(hoverTracker);
    }

    /**
     * Mark the selected print differences in the views.
     *
     * @param scroll TRUE, if we want to scroll the document view
     * @param selectedDiffs indexes in the diff list to be highlighted
     */
    private void highlightDiffs( boolean scroll, int[] selectedDiffs )
    {
        DiffGroup lastGroup = null;
        // Earlier highlights are cleared first, so only the given indices stay highlighted.
        painter.clearHighlights();
        int i = 0;
        for(int idx : selectedDiffs) {
            HighlightedDiffInfo entry = ((HighlightedDiffInfo)diffList.getModel().getElementAt(idx));
            painter.addHighlightedExtraDiff(entry.getDiff());

            // scroll to first on each side
            if((i == 0) && scroll) {
                PagedElement first = firstElement(entry.getDiff().getAffectedElements(true));
                PagedElement second = firstElement(entry.getDiff().getAffectedElements(false));
                documentView.scrollToDiff(entry.getGroup(), first, second, true);
            }
            lastGroup = entry.getGroup();
        }

        // we highlight all occurrences of selected diffs in some pages
        updateDiffOverlays();

        // An empty index array leaves the marker unchanged but still clears the highlights and
        // repaints.
        if(lastGroup != null) {
            MarkerManager.Marker newMarker = null;
            for(MarkerManager.Marker marker : markerManager.getMarkers()) {
                if(marker.getMarkedGroups().contains(lastGroup)) {
                    newMarker = marker;
                    break;
                }
            }
            if(newMarker != null) {
                // Setting the marker with the guard raised keeps the list selection from being
                // recomputed from the whole marker. Otherwise that recomputation would replace the
                // entries just highlighted.
                suppressMarkerUpdate = true;
                try {
                    markerManager.setHighlightedMarker(newMarker);
                } finally {
                    suppressMarkerUpdate = false;
                }
            }
        }

        // we always repaint to add new comparedifferences
        documentView.repaint();
    }

    /**
     * Get the first element of a list.
     *
     * @param pagedElements a list, maybe null
     * @return null if we get null, else the pointer to first element
     */
    private PagedElement firstElement( List<PagedElement> pagedElements )
    {
        // Null and empty lists both give null.
        if(pagedElements == null || pagedElements.size() == 0) {
            return null;
        } else {
            return pagedElements.get(0);
        }
    }

    /**
     * Create overlays around all highlighted diffs.
     */
    private void updateDiffOverlays()
    {
        // retrieve all affected regions
        Set<Modification> diffs = painter.getHighlightedExtraDiffs();
        ArrayList<JComponent> overlayRects = new ArrayList<>();
        for(Modification diff : diffs) {

            for(boolean left : new boolean[]{true, false}) {
                List<PagedElement> pagedElements = diff.getAffectedElements(left);
                if(pagedElements == null || pagedElements.size() == 0) {
                    // next side
                    continue;
                }

                // aggregate elements per page
                int page = pagedElements.get(0).getPageIndex();
                Rectangle currentRect = LocationUtils.getBounds(pagedElements.get(0));
                // Only consecutive elements on the same page that can form one line are merged.
                // The order of the affected elements therefore decides how many overlays appear.
                for(int i = 1; i < pagedElements.size(); i++) {
                    PagedElement element = pagedElements.get(i);

                    int nextPage = element.getPageIndex();
                    Rectangle nextRect = LocationUtils.getBounds(element);

                    if((nextPage == page)
                            && TextModuleUtils.canJoinToOneLineForCopyText(currentRect, nextRect)) {
                        // we can join these elements on one page, no need to switch overlay
                        currentRect = currentRect.union(nextRect);
                        continue;
                    }

                    // we have to flush the previous overlay
                    addOverlay(documentView, overlayRects, currentRect, page, left);
                    currentRect = nextRect;
                    page = nextPage;
                }
                // flush last overlay
                addOverlay(documentView, overlayRects, currentRect, page, left);
            }

        }

        // An empty set of highlighted diffs passes an empty list, which removes all overlays.
        HighlightUtils.highlightComponents(documentView, overlayRects);
    }

    /**
     * Create an overlay.
     *
     * @param main the main panel of the GUI
     * @param overlayRects list receiving the new overlay
     * @param currentRect bounds of the overlay in page coordinates
     * @param page index of the page
     * @param left the side of the page
     */
    private void addOverlay( ComparePanel main, ArrayList<JComponent> overlayRects, Rectangle currentRect, int page,
                             boolean left )
    {
        // scale to zoom level
        currentRect = LocationUtils.scaleRect(main.getViewScale(), currentRect);

        // add the page offset
        currentRect.y = (int)(currentRect.y + main.getResultPage(page, left).getPageOffset() * main.getViewScale());

        JComponent highlight = HighlightUtils.createHighlight(currentRect, page, main, left);
        overlayRects.add(highlight);
    }

    /**
     * Select the list entries of the groups marked by the marker.
     *
     * @param marker the highlighted marker, or null to clear the selection
     */
    public void setHighlightedMarker( MarkerManager.Marker marker )
    {
        if(suppressMarkerUpdate) {
            return;
        }
        // A null marker clears the selection. Otherwise every row whose modification belongs to
        // any group of the marker is selected.
        if(marker == null) {
            diffList.setSelectedIndex(-1);
        } else {
            Set<Modification> modificationSet = marker.getMarkedGroups().stream()
                    .map(group -> group.getModifications()).flatMap(Collection::stream).collect(Collectors.toSet());
            List<Integer> indices = new ArrayList<>();
            ListModel<HighlightedDiffInfo> model = diffList.getModel();
            for(int i = 0; i < model.getSize(); i++) {
                HighlightedDiffInfo info = model.getElementAt(i);
                if(modificationSet.contains(info.getDiff())) {
                    indices.add(i);
                }
            }
            suppressMarkerUpdate = true;
            try {
                diffList.setSelectedIndices(indices.stream().mapToInt(Integer::intValue).toArray());
            } finally {
                suppressMarkerUpdate = false;
            }
        }
    }

    /**
     * Installs the info column.
     *
     * @param verticalRangeModel the range model the scrolling of the list follows
     */
    public void installInfoColumn( CanvasRangeModel verticalRangeModel )
    {
        // creating a panning viewport
        infoViewport = new ZoomingViewport(documentView, diffList);

        infoViewport.setBackground(DiffListPanel.silverGrey);

        ScrollRangeModel rangeModel = new ScrollRangeModel(verticalRangeModel, scrollController);
        infoViewport.setRangeModel(rangeModel);

        // wrap into a scrollpane
        scrollPane = documentView.createScrollPane(diffList,
                ScrollController.Column.info, infoViewport);

        // The vertical bar is hidden, and its range model follows the document. The list is
        // scrolled only through the document.
        scrollPane.getVerticalScrollBar().setModel(rangeModel);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        scrollPane.setViewport(infoViewport);

        setLayout(new BorderLayout());
        setOpaque(false);
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Set the visibility and update the scroll layers.
     * @see java.awt.Component#setVisible(boolean)
     */
    @Override
    public void setVisible( boolean aFlag )
    {
        super.setVisible(aFlag);
        // The column heights depend on visibility, so the layers are rebuilt on every change.
        scrollController.updateLayers(true, true);
        // documentView is null until the constructor assigns it.
        if(documentView != null) {
            documentView.revalidateLayout();
        }
    }

    /**
     * Render a PDF difference.
     *
     */
    private class DiffCellRenderer implements ListCellRenderer
    {
        private ModificationFormatter formatter = new ModificationFormatterGUI(true);

        // where we paint the cell
        private JPanel panel;

        // renderer to reuse component for cells
        private JLabel label;

        // checkmark button at the right side of the cell
        private CheckMarkButton checkButton;

        // colored bar showing the group type
        private JPanel colorBar;

        /**
         * One panel, label, bar and button are shared by all cells and reconfigured for each cell.
         */
        public DiffCellRenderer() {
            panel = new JPanel(new BorderLayout(5, 5));

            label = new JLabel();
            panel.add(label, BorderLayout.CENTER);

            colorBar = new JPanel();
            colorBar.setMinimumSize(new Dimension(3, 3));
            panel.add(colorBar, BorderLayout.WEST);

            checkButton = new CheckMarkButton();
            checkButton.setVisible(false);
            panel.add(checkButton, BorderLayout.EAST);

            // Set background color and size panel
            panel.setOpaque(true);
            panel.setBorder(BorderFactory.createLineBorder(Palette.silverGrey, 1));
            panel.setMinimumSize(new Dimension(30, 30));
        }

        /**
         * @param item the entry to render
         * @return a component rendering a single diff
         */
        public Component renderItem( JList<? extends HighlightedDiffInfo> list, HighlightedDiffInfo item,
                                     int cellIndex, boolean isSelected, boolean cellHasFocus )
        {

            MarkerManager.Marker highlightedMarker = markerManager.getHighlightedMarker();
            // initialize an empty item if nothing found
            if(item == null) {
                return new JLabel();
            }
            // get diff associated to this item
            Modification diff = item.getDiff();
            DiffGroup group = item.getGroup();

            // default background
            Color bg = Color.white; // default

            // test if we have to add to background color
            boolean highlightDiff = false;
            // With a marker and no explicit highlights, every entry of a marked group is tinted.
            // Otherwise only the explicitly highlighted entries are.
            if(highlightedMarker != null) {
                Set<Modification> shown = painter.getHighlightedExtraDiffs();
                if(shown.size() <= 0) {
                    for(DiffGroup group_ : highlightedMarker.getMarkedGroups()) {
                        if(group_ == group) {
                            highlightDiff = true; // we show all diffs of the
                                                  // selected group
                            break;
                        }
                    }
                } else {
                    if(shown.contains(diff)) {

                        highlightDiff = true; // we show just this difference
                                              // the user just has clicked on
                    }
                }
            }

            if(highlightDiff) {
                Color markerColor = documentView.getUserSettings().getMarkerColor(group.getType());
                bg = blendColor(bg, markerColor);
            }

            label.setText(formatter.format(diff));

            label.setForeground((diff.isVisible()) ? Color.BLACK : Palette.silverGrey);
            Color groupColor = documentView.getUserSettings().getOutlineColor(group.getType());

            // Color(int) ignores alpha, so visible entries get an opaque bar. Hidden entries keep
            // the configured alpha.
            colorBar.setBackground(diff.isVisible() ? new Color(groupColor.getRGB()) : groupColor);

            // render checkmark button
            if(diff.isVisible() && (cellIndex != listModel.hoverIndex)) {
                checkButton.setVisible(false);
            } else {
                // we highlight the button when we actually hover over it
                checkButton.setOverlayVisible(listModel.hoverOnAction && (cellIndex == listModel.hoverIndex));
                checkButton.setSelected(!diff.isVisible());
                checkButton.setVisible(true);
            }

            panel.setBackground(bg);
            // The cell height of 30 px matches the sizes given by the info column generator.
            panel.setPreferredSize(new Dimension(scrollPane.getWidth(), 30));
            panel.setMaximumSize(new Dimension(scrollPane.getWidth(), 30));
            return panel;
        }

        private Color blendColor( Color src, Color alpha )
        {
            // Blends the marker color over src using the marker's alpha. White under (255, 0, 0,
            // 128) gives about (255, 126, 126). An opaque marker color replaces src.
            double alphaD = alpha.getAlpha() / 255d;
            double normalD = 1 - alphaD;
            int red = (int)((src.getRed() * normalD) + (alpha.getRed() * alphaD));
            int green = (int)((src.getGreen() * normalD) + (alpha.getGreen() * alphaD));
            int blue = (int)((src.getBlue() * normalD) + (alpha.getBlue() * alphaD));
            return new Color(red, green, blue);
        }

        @Override
        public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
                                                       boolean cellHasFocus )
        {
            return renderItem(list, (HighlightedDiffInfo)value, index, isSelected, cellHasFocus);
        }
    }

    /**
     * Checkmark button with an overlay shown while hovering.
     * It also paints a separator line at its left border.
     */
    private class CheckMarkButton extends JButton
    {
        private JPanel overlayPanel;

        public CheckMarkButton() {
            super("\u2713");
            setLayout(new BorderLayout());
            Dimension dim = new Dimension(30, 16);
            setMinimumSize(dim);
            setPreferredSize(dim);
            setOpaque(false);
            // The left border is one pixel wide. It is painted as a vertical gradient line that is
            // strongest in the middle.
            this.setBorder(new MatteBorder(0, 1, 0, 0, new Color(0, 0, 0, 0))
            {
                @Override
                public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
                {
                    // A selected button shows no separator unless it is hovered.
                    if(CheckMarkButton.this.isSelected() && !overlayPanel.isVisible()) {
                        // no separator for a selected button that is not hovered
                        return;
                    }
                    int componentHeight = CheckMarkButton.this.getHeight();
                    // The gradient runs from one eighth to seven eighths of the height. For 30 px
                    // that is y 3 to 27, and both ends use an alpha of 10.
                    int partHeight = componentHeight / 8;

                    Graphics2D g2d = (Graphics2D)g;
                    int y1 = partHeight;
                    int y2 = componentHeight - partHeight;
                    Color transparent = new Color(255, 255, 255, (int)(255 * 0.04));
                    LinearGradientPaint lgp = new LinearGradientPaint(new Point2D.Float(0, y1), new Point2D.Float(0,
                            y2), new float[]{0f, 0.4f, 0.6f, 1f}, new Color[]{transparent, Palette.silverGrey,
                            Palette.silverGrey, transparent});
                    g2d.setPaint(lgp);
                    g2d.fillRect(0, 0, 1, componentHeight);
                }
            });
            overlayPanel = new JPanel();
            // A translucent dark layer that darkens the button while the pointer is over it.
            overlayPanel.setBackground(new Color(0, 0, 0, 30));
            overlayPanel.setVisible(false);
            add(overlayPanel, BorderLayout.CENTER);
        }

        @Override
        public void paint( Graphics g )
        {
            setForeground(Palette.silverGrey);// our drawing color (grayish)

            // Selected buttons draw the check mark in bold.
            if(isSelected()) {
                // font-weight=bold
                Font f = getFont();
                setFont(f.deriveFont(Font.BOLD));
            } else {
                // font-weight=normal
                Font f = getFont();
                setFont(f.deriveFont(Font.PLAIN));
            }

            super.paint(g);
        }

        public void setOverlayVisible( boolean visible )
        {
            overlayPanel.setVisible(visible);
        }
    }

    /**
     * Range model mapping the document scroll position to the info list.
     *
     */
    private class ScrollRangeModel extends DefaultBoundedRangeModel
    {
        private BoundedRangeModel sourceModel;

        private ScrollController scrollController;

        /**
         * Ctor sets the source model, which is the region model of the canvas and a zoom panel.
         * @param sourceModel the range model of the canvas
         * @param scrollController the controller for the draw offsets
         */
        public ScrollRangeModel( BoundedRangeModel sourceModel, ScrollController scrollController ) {
            this.sourceModel = sourceModel;
            this.scrollController = scrollController;
            sourceModel.addChangeListener(e -> fireStateChanged());
        }

        /**
         * Overloaded to adapt to the corresponding position in the properties list.
         * @see javax.swing.DefaultBoundedRangeModel#getValue()
         */
        public int getValue()
        {
            // The list follows the document rather than its own scroll state. A reference line one
            // third down the document view is mapped to the draw space of the info column and then
            // scaled to the list height. The same third is subtracted again, so the entry at that
            // line stays at the same height in both views.
            int pageOffsetWithSpace = documentView.getHeight() / 3;

            // the sourcemodel is responsible for delivering the scaled (!) position
            // this is what we do not want to have! we want to get the offset within the canvas, no zoom
            int rawOffset = (int)(sourceModel.getValue() / documentView.getViewScale());
            int verticalRef = rawOffset + pageOffsetWithSpace;

            // now we want to transform the coordinate system back into a draw-(not canvas-)based coordinate system
            int drawOffset = scrollController.getDrawOffsetForScrollPositon(verticalRef, ScrollController.Column.info, 1.0);

            // so this is the topleft of the pixel region we should be able to display
            // in the info panel
            int matchingY = verticalRef - drawOffset;

            // as we know the total area available for the DrawingPage region, we
            // can transform the verticalRef to the local pixel space in the
            // properties viewpanel
            matchingY = (int)(matchingY
                    * ((double)diffList.getHeight() / scrollController.getTotalDrawHeight(ScrollController.Column.info)));

            int result = matchingY - pageOffsetWithSpace;
            // in order to avoid scrolling the last element out of sight we have to restrict this
            int max = Math.max(0, diffList.getHeight()
                    - (scrollPane != null ? scrollPane.getViewport().getHeight() : 0));
            if(result > 0) {
                return (result < max) ? result : max;
            }
            return 0;
        }

        /**
         * @see javax.swing.DefaultBoundedRangeModel#setValue(int)
         */
        public void setValue( int arg0 )
        {
            // ignored, externally triggered updates of this model do not modify our own value
        }

        /**
         * @see javax.swing.DefaultBoundedRangeModel#setValueIsAdjusting(boolean)
         */
        public void setValueIsAdjusting( boolean arg0 )
        {
            sourceModel.setValueIsAdjusting(arg0);
        }

        /**
         * @see javax.swing.DefaultBoundedRangeModel#getValueIsAdjusting()
         */
        public boolean getValueIsAdjusting()
        {
            return sourceModel.getValueIsAdjusting();
        }

        /**
         * @see javax.swing.DefaultBoundedRangeModel#setRangeProperties(int, int, int, int, boolean)
         */
        public void setRangeProperties( int value, int extent, int min, int max, boolean adjusting )
        {
            // the maximum is extended by the extent
            super.setRangeProperties(value, extent, min, max + extent, adjusting);
        }
    }

    /**
     * Handle the diff data model.
     *
     */
    private class DiffListModel implements ResultModel.ResultModelChangeListener, ListModel
    {
        // reference to the model managing output data
        private ResultModel resultModel;

        // number of entries notified to the listeners
        private int notifiedCount = 0;

        // index of the entry under the mouse
        private int hoverIndex = 0;
        // did the mouse hover over the action checkbox?
        private boolean hoverOnAction = false;

        // list of event listeners attached to this model
        private Set<ListDataListener> listeners = new HashSet<ListDataListener>();

        private List<HighlightedDiffInfo> items = new ArrayList<HighlightedDiffInfo>();

        /**
         * Bind the data model to this component.
         */
        public DiffListModel( ResultModel resultModel ) {
            this.resultModel = resultModel;
        }

        /**
         * @see javax.swing.ListModel#getSize()
         */
        @Override
        public int getSize()
        {
            return items.size();
        }

        @Override
        public Object getElementAt( int index )
        {
            return infoAt(index);
        }

        public HighlightedDiffInfo infoAt( int index )
        {
            // Out-of-range indices, including -1 for "no hover", give null rather than an
            // exception.
            if((index < 0) || (index >= getSize())) {
                return null;
            }
            return items.get(index);
        }

        @Override
        public void addListDataListener( ListDataListener l )
        {
            listeners.add(l);
            // The model registers with the result model only when the first listener arrives, and
            // unregisters when the last one leaves. A model without listeners gets no updates.
            if(listeners.size() == 1) {
                resultModel.addChangeListener(this);
            }
        }

        @Override
        public void removeListDataListener( ListDataListener l )
        {
            listeners.remove(l);
            if(listeners.size() == 0) {
                resultModel.removeChangeListener(this);
            }
        }

        @Override
        public boolean errorOcurred( ExceptionData data, boolean fatal, BasePresenter.ERROR_SOURCE ise )
        {
            // errors are not handled by this component
            return false;
        }

        private void rebuildItems(){
            // There is one entry per modification, in group order. Groups are copied before
            // iterating. The capacity is only a guess of two entries per group.
            List<DiffGroup> groups = new ArrayList<>(resultModel.getDifferences(true));
            List<HighlightedDiffInfo> infos = new ArrayList<>(groups.size() * 2);
            for(DiffGroup group : groups) {
                for(Modification diff : group.getModifications()) {
                    HighlightedDiffInfo info = new HighlightedDiffInfo(diff, group, false);
                    infos.add(info);
                }
            }
            items = infos;
        }

        @Override
        public void modelChanged( ResultModel.ChangeInfo change )
        {
            if((change.getType() == ResultModel.STATE_CHANGE_TYPE.INCREMENTAL) || (change.getType() == ResultModel.STATE_CHANGE_TYPE.COMPLETED)) {
                // we reset the items in incremental scenarios, too
                rebuildItems();
                // Only the range beyond the count already announced is reported as added. The
                // whole item list is still replaced by rebuildItems.
                int from = notifiedCount;
                int to = getSize();
                ListDataEvent event = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, from, to);
                // Listeners are notified later on the event thread, while items are replaced right
                // away on the calling thread.
                SwingUtilities.invokeLater(() -> listeners.forEach(l -> l.intervalAdded(event)));
                notifiedCount = to;
            }

            if((change.getType() == ResultModel.STATE_CHANGE_TYPE.CLEARED) || (change.getType() == ResultModel.STATE_CHANGE_TYPE.INIT)) {
                items = new ArrayList<>();
                // An empty or already cleared list sends no removal event.
                if(notifiedCount != 0) {
                    int from = 0;
                    int to = notifiedCount;
                    // we dont need to fire this if the list was empty before (or had been cleared before)
                    ListDataEvent event = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, from, to);
                    SwingUtilities.invokeLater(() -> listeners.forEach(l -> l.intervalRemoved(event)));
                    notifiedCount = 0;
                }
            }
            if(change.getType() == ResultModel.STATE_CHANGE_TYPE.FILTER_CHANGE) {
                int from = 0;
                int to = notifiedCount;

                ListDataEvent event = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, from, to);
                // Removal, rebuild and re-add all run in one later task on the event thread.
                // Listeners therefore never see items that disagree with the last event.
                // notifiedCount is updated there too.
                SwingUtilities.invokeLater(()-> {
                    listeners.forEach(l -> l.intervalRemoved(event));
                    rebuildItems();
                    notifiedCount = getSize();
                    ListDataEvent event1 = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, from, notifiedCount);
                    listeners.forEach(l -> l.intervalAdded(event1));
                });

            }
        }
    }
}
