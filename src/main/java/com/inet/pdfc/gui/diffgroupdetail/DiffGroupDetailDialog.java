/*
 * Lists the modifications of a marker's diff groups and links the list selection to highlighting
 * in the compare view. showMarkedDiffs builds one HighlightedDiffInfo per modification and passes
 * them to DiffList, which shows a window of ten entries and uses previous/next links to widen that
 * window. Selecting entries updates the painter's extra highlights, scrolls the page view to the
 * first selected entry and puts short-lived highlight components over the pages through
 * HighlightUtils. The updatingSelection flag suppresses this highlighting while the dialog sets
 * the selection itself. hoveredIndex, which the mouse listeners keep current, drives the cell
 * backgrounds.
 */
package com.inet.pdfc.gui.diffgroupdetail;

import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.Palette;
import com.inet.pdfc.gui.ThemedDialog;
import com.inet.pdfc.gui.contextmenu.CopyContextMenu;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.results.painter.DiffConstants;
import com.inet.pdfc.results.painter.HighlightedDiffInfo;
import com.inet.pdfc.results.painter.MarkerManager.Marker;
import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.util.LocationUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Lists the selected {@link DiffGroup} of a {@link Marker}.
 */
public class DiffGroupDetailDialog extends ThemedDialog {

    /**
     * Copies the messages of the selected entries to the system clipboard, one per line. One
     * instance serves the Ctrl/Cmd+C key binding and another serves the context menu.
     */
    private class CopyAction extends AbstractAction implements ClipboardOwner {

        @Override
        public void lostOwnership(Clipboard aClipboard, Transferable aContents) {
            //do nothing
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void actionPerformed(ActionEvent aEvent) {
            StringBuilder builder = new StringBuilder();
            for (Object item : diffList.getSelectedValuesList()) {
                if (builder.length() != 0) {
                    builder.append("\n");
                }
                String selectedText = null;
                if (item instanceof HighlightedDiffInfo) {
                    selectedText = ((HighlightedDiffInfo)item).getDiff().getMessage();
                }
                builder.append(selectedText);
            }

            if (builder.length() > 0) {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                String text = builder.toString();
                // Turns the &lt; and &gt; entities back into plain characters so that the pasted
                // text reads as the original message.
                text = text.replace("&lt;", "<");
                text = text.replace("&gt;", ">");
                clipboard.setContents(new StringSelection(text), this);
            }
        }
    }

    /**
     * A single editor pane renders every cell as HTML and is reconfigured before each paint.
     * groupType keeps the current cell's group type so that paint can draw the matching colored
     * bar.
     */
    private class DiffCellRenderer extends JEditorPane implements ListCellRenderer {

        private GroupType groupType;

        public DiffCellRenderer() {
            //<html> is by default set as the ContentType
            setEditorKit(new HTMLEditorKit());
            setEditable(false);
        }

        @Override
        public Component getListCellRendererComponent(JList aList,
                                                      Object aValue,
                                                      int aIndex,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            return configureRenderer(aList, (HighlightedDiffInfo)aValue, aIndex, isSelected, cellHasFocus);
        }

        /**
         * Configures this renderer to show the given diff info.
         *
         * @param aList the list to render
         * @param aValue the diff info of the cell
         * @param aIndex the index of the cell
         * @param isSelected whether the cell is selected
         * @param cellHasFocus whether the cell has the focus
         * @return this renderer
         */
        public Component configureRenderer(JList<? extends HighlightedDiffInfo> aList,
                                           HighlightedDiffInfo aValue,
                                           int aIndex,
                                           boolean isSelected,
                                           boolean cellHasFocus) {
            // Passing false keeps line breaks, and ColoredFormatter turns them into <BR>, so a
            // multi-line message wraps into a taller cell.
            String text = new ColoredFormatter(false).format(aValue.getDiff());

            groupType = aValue.getGroup().getType();
            setText(text);

            // The body rule copies the renderer's font family and size, draws text in white and
            // removes the margins so the cell height follows the text. Both rules are added to the
            // document's style sheet on every render.
            String bodyRule = "body { font-family: " + getFont().getFamily() + "; " + "font-size: " + getFont().getSize()
                              + "pt; " + "color:#FFFFFF; " + "margin:0px; " + "padding:0px; }";

            ((HTMLDocument)getDocument()).getStyleSheet().addRule(bodyRule);
            ((HTMLDocument)getDocument()).getStyleSheet().addRule("html { margin:0px; padding:0px; }");

            setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 5));
            // There are four backgrounds: selected and hovered is brighter steel grey, selected
            // only is steel grey, hovered only is darker steel grey, and any other cell uses the
            // list background. A hoveredIndex of -1 matches no cell.
            if (isSelected) {
                if (aIndex == hoveredIndex) {
                    setBackground(Palette.steelGrey.brighter());
                } else {
                    setBackground(Palette.steelGrey);
                }
            } else {
                if (aIndex == hoveredIndex) {
                    setBackground(Palette.steelGrey.darker());
                } else {
                    setBackground(aList.getBackground());
                }
            }

            return this;
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension size;
            size = super.getPreferredSize();
            //If the element has already been laid out, it can be used
            int prefferedSize = diffList.getWidth();
            if (prefferedSize == 0) {
                prefferedSize = 400;
            }

            //If the text fits into the preffered width, just use it
            if (size.width <= prefferedSize && size.height >= 12) {
                return size;
            }
            // Make sure we have some kind of width/height so the cell doesn't look goofy
            // Calculate height again
            View v = getUI().getRootView(this);
            v.setSize(prefferedSize, Integer.MAX_VALUE);
            int w = prefferedSize;
            int h = (int)v.getPreferredSpan(View.Y_AXIS);
            Border border = getBorder();
            Insets insets = null;
            if (border != null) {
                insets = border.getBorderInsets(this);
            }
            w += insets == null ? 0 : insets.left + insets.right;
            h += insets == null ? 0 : insets.top + insets.bottom;
            return new Dimension(w, h);
        }

        @Override
        public void paint( Graphics aG ) {
            super.paint(aG);
            // Draws a 4-pixel-wide bar in the group type's marker color at x = 3, inside the
            // 10-pixel left border, and leaves 2 pixels free at the top and bottom.
            aG.setColor(DiffConstants.getScrollBarMarkerColor(groupType));
            aG.fillRect(3, 2, 4, getSize().height - 4);
        }
    }

    /**
     * Holds the full item list in items and shows only a contiguous sublist of it as the model.
     * showPrevious and showNext widen that window and never shrink it.
     */
    private class DiffList extends JList<HighlightedDiffInfo> {

        private List<HighlightedDiffInfo> items;

        private DiffList() {
            // Setting the fixed cell height to 10 and then back to -1 makes the list UI drop its
            // cached cell heights. Cells are then measured again at the new width after a resize.
            // Setting -1 alone would not change the property and so would not clear the cache.
            this.addComponentListener(new ComponentAdapter() {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void componentResized(ComponentEvent aEvent) {
                    setFixedCellHeight(10);
                    setFixedCellHeight(-1);
                }
            });
            items = new ArrayList<>();
        }

        /**
         * @return whether the viewport should force the width of this Scrollable to match the width of the viewport
         */
        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Ties the list width to the viewport so cells wrap at the scroll pane width, which is
            // why the horizontal scrollbar is never shown.
            return true;
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            if (getLayoutOrientation() != JList.VERTICAL) {
                return getPreferredSize();
            }

            // In this method dx holds the vertical insets (top + bottom) and dy the horizontal
            // ones (left + right).
            Insets insets = getInsets();
            int dx = insets.top + insets.bottom;
            int dy = insets.left + insets.right;
            int visibleRows = getVisibleRowCount();
            int fixedcellwidth = getFixedCellWidth();
            int fixedcellheight = getFixedCellHeight();
            if (fixedcellwidth > 0 && fixedcellheight > 0) {
                int w = fixedcellwidth + dy;
                int h = visibleRows * fixedcellheight + dx;
                return new Dimension(w, h);
            }
            // Sums the real cell heights until the total passes 400, then caps it at 400. A cell
            // with no bounds counts as 1 pixel. For example, three cells of 150 pixels each with
            // zero insets reach 450 at the third cell and return a height of 400.
            if (getModel().getSize() > 0) {
                int w = getPreferredSize().width;
                int h = dx;
                for (int i = 0; i < getModel().getSize(); i++) {
                    Rectangle r0 = getCellBounds(i, i);
                    if (r0 != null) {
                        h += r0.height;
                    } else {
                        h += 1;
                    }
                    if (h > 400) { // restrict preffered height
                        h = 400;
                        break;
                    }
                }
                return new Dimension(w, h);
            } else {
                // An empty model falls back to 256 pixels wide and 16 pixels per visible row.
                int w = (fixedcellwidth > 0) ? fixedcellwidth : 256;
                int h = ((fixedcellheight > 0) ? fixedcellheight : 16) * visibleRows;
                return new Dimension(w, h);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Dimension getPreferredSize() {
            return super.getPreferredSize();
        }

        private void setItems(List<HighlightedDiffInfo> aItems, Object aSelected) {
            items = aItems;
            // Longer lists show ten entries starting five before the selected one. For example,
            // with 25 items and the selection at index 12, the window is 7..16 and both links are
            // visible. If the selection is not found, the window starts at index 0.
            if (items.size() > 10) {
                int selectedIndex = items.indexOf(aSelected);
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                int startIndex = Math.max(0, selectedIndex - 5);
                int endIndex = Math.min(aItems.size(), startIndex + 10);
                setModel(new ListModelAdapter<>(aItems.subList(startIndex, endIndex)));
                previousButton.setVisible(startIndex != 0);
                nextButton.setVisible(endIndex < items.size());
            } else {
                setModel(new ListModelAdapter<>(aItems));
                previousButton.setVisible(false);
                nextButton.setVisible(false);
            }
            // Passing false means this call does not scroll. The selection listener scrolls to the
            // selected cells instead.
            setSelectedValue(aSelected, false);
        }

        /**
         * Extends the window up to ten entries toward the start and keeps its end. With a window
         * of 7..16, the start becomes max(0, 7 - 10) = 0, so the model shows 0..16 and the
         * previous link is hidden.
         */
        private void showPrevious() {
            if (items.isEmpty() || items.size() == getModel().getSize()) {
                // all displayed
                return;
            }
            HighlightedDiffInfo firstItem = getModel().getElementAt(0);
            HighlightedDiffInfo lastItem = getModel().getElementAt(getModel().getSize() - 1);
            // The window's first and last entries are found by indexOf in items, because the model
            // holds a sublist of items.
            int startItem = Math.max(0, items.indexOf(firstItem) - 10);
            int indexOfLastItem = items.indexOf(lastItem) + 1;
            setModel(new ListModelAdapter<>(items.subList(startItem, indexOfLastItem)));
            previousButton.setVisible(startItem != 0);
        }

        /**
         * Extends the window up to ten entries toward the end and keeps its start. With 25 items
         * and a window of 0..16, the end becomes min(25, 16 + 11) = 25, so all items are shown and
         * the next link is hidden.
         */
        private void showNext() {
            if (items.isEmpty() || items.size() == getModel().getSize()) {
                // all displayed
                return;
            }
            HighlightedDiffInfo firstItem = getModel().getElementAt(0);
            HighlightedDiffInfo lastItem = getModel().getElementAt(getModel().getSize() - 1);
            int startItem = items.indexOf(firstItem);
            int indexOfLastItem = Math.min(items.size(), items.indexOf(lastItem) + 10 + 1); // inclusive
            setModel(new ListModelAdapter<>(items.subList(startItem, indexOfLastItem)));
            nextButton.setVisible(indexOfLastItem < items.size());
        }
    }

    /**
     * Reacts to the final selection event of a change and moves the page view and the highlights
     * to follow the selected entries.
     */
    private class SelectionHighlighter implements ListSelectionListener {

        @SuppressWarnings("synthetic-access")
        @Override
        public void valueChanged( ListSelectionEvent e ) {
            if (e.getValueIsAdjusting()) {
                return;
            }

            // Scrolling happens before the updatingSelection check, so a selection that the dialog
            // sets itself still comes into view.
            Rectangle r = diffList.getCellBounds(diffList.getMinSelectionIndex(), diffList.getMaxSelectionIndex());
            if (r != null) {
                diffList.scrollRectToVisible(r);
            }
            // Consumes one event that the dialog triggered and leaves the painter's highlights as
            // they are.
            if (updatingSelection) {
                updatingSelection = false;
                return;
            }

            //clear marker and mark all selected results
            painter.clearHighlights();

            // first records whether the page view has already been scrolled, so only the lowest
            // selected index drives scrolling.
            boolean first = false;
            for (int selectedIndex : diffList.getSelectedIndices()) {
                HighlightedDiffInfo diffInfo = diffList.getModel().getElementAt(selectedIndex);
                painter.addHighlightedExtraDiff(diffInfo.getDiff());
                if (!first) {
                    first = true; // use only the first selection for scrolling..
                    //Scroll to result as soon as a message is selected
                    PagedElement leftElement = firstElement(diffInfo.getDiff().getAffectedElements(true));
                    PagedElement rightElement = firstElement(diffInfo.getDiff().getAffectedElements(false));
                    pageView.scrollToDiff(diffInfo.getGroup(), leftElement, rightElement, false);
                }

            }
            //show markings
            highlightDiffs(pageView);
            pageView.repaint();
        }
    }

    private DiffList diffList = new DiffList();

    /**
     * Index of the cell under the mouse, or -1 while the mouse is outside the list. It is reset to
     * -1 for each new marker.
     */
    private int hoveredIndex;

    private JScrollPane scrollPane;

    private Marker marker;

    private CopyContextMenu contextMenu;

    /**
     * True while showMarkedDiffs sets the selection, so the selection listener skips highlighting.
     */
    private boolean updatingSelection = false;

    private Painter painter; // the utility for color and highlighting
    private ComparePanel pageView; // the view showing the compared pages
    private JLabel previousButton;
    private JLabel nextButton;

    /**
     * Creates a new dialog to list {@link DiffGroup DiffGroups}. 
     */
    public DiffGroupDetailDialog( ComparePanel aPageView, Painter aHightPainter ) {
        // The dialog's owner is the window that contains the page view.
        super(SwingUtilities.getWindowAncestor(aPageView), Msg.getMsg("Label.Differences"), false); // Differences
        pageView = aPageView;
        painter = aHightPainter;

        buildUi();
    }

    /**
     * Creates the ui elements.
     */
    private void buildUi() {
        diffList.setCellRenderer(new DiffCellRenderer());
        diffList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        diffList.setSelectionModel(new DefaultListSelectionModel());
        diffList.setBackground(Palette.nearBlack);
        // No horizontal scrollbar is needed, since the list tracks the viewport width and cells
        // wrap.
        scrollPane = new JScrollPane(diffList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // SIMPLE_SCROLL_MODE repaints the whole viewport on each scroll instead of copying pixels.
        scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        scrollPane.setBackground(Palette.nearBlack);

        final JPanel someStupidPane = new JPanel();
        someStupidPane.setLayout(new BorderLayout());
        // The argument 10 fills the step size into the link text, matching the ten entries that
        // showPrevious and showNext add.
        previousButton = ThemedDialog.createLinkWithAction(Msg.getMsg("Gui.setting.popup.previousitem", 10), true,
                                                           Msg.getMsg("Gui.setting.popup.previousitem.tooltip", 10),
                                                           () -> DiffGroupDetailDialog.this.showPreviousItems());
        previousButton.setOpaque(true);
        previousButton.setBackground(Palette.nearBlack);
        previousButton.setForeground(Palette.azureBlue);

        nextButton = ThemedDialog.createLinkWithAction(Msg.getMsg("Gui.setting.popup.nextitem", 10), true, Msg
                .getMsg("Gui.setting.popup.nextitem.tooltip", 10), () -> DiffGroupDetailDialog.this.showNextItems());
        nextButton.setOpaque(true);
        nextButton.setBackground(Palette.nearBlack);
        nextButton.setForeground(Palette.azureBlue);

        someStupidPane.add(previousButton, BorderLayout.NORTH);
        someStupidPane.add(scrollPane, BorderLayout.CENTER);
        someStupidPane.add(nextButton, BorderLayout.SOUTH);
        addToContentArea(someStupidPane);
        setBackground(Palette.nearBlack);
        // The context menu shares the list's selection model and gets its own CopyAction.
        contextMenu = new CopyContextMenu(this.diffList.getSelectionModel(), new CopyAction());
        registerListeners();
    }

    private void showPreviousItems() {
        diffList.showPrevious();
    }

    private void showNextItems() {
        diffList.showNext();
    }

    /**
     * Registers the selection, copy, visibility and mouse listeners.
     */
    private void registerListeners() {
        //selecting a message will cause highlighting in the PageView
        diffList.addListSelectionListener(new SelectionHighlighter());
        // CTRL+C events
        KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        // WHEN_IN_FOCUSED_WINDOW makes the copy shortcut work whenever the dialog's window has
        // focus, not only when the list does.
        diffList.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(copy, "copy");
        diffList.getActionMap().put("copy", new CopyAction());

        //Scroll back to top when the dialog is hidden
        this.addComponentListener(new ComponentAdapter() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void componentHidden( ComponentEvent e ) {
                // Hiding the dialog scrolls the list back to the top, so the next marker opens at
                // its first entries.
                scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMinimum());
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void componentShown( ComponentEvent e ) {
                diffList.requestFocus();
            }
        });

        MouseAdapter mouseAdapter = new MouseAdapter() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void mousePressed( MouseEvent aE ) {
                if (aE.isPopupTrigger()) {
                    contextMenu.showAt(aE);
                }
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void mouseEntered( MouseEvent aE ) {
                // locationToIndex returns the nearest cell, even below the last one, and returns
                // -1 only when the model is empty.
                hoveredIndex = diffList.locationToIndex(new Point(aE.getX(), aE.getY()));
                diffList.repaint();
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void mouseMoved( MouseEvent aE ) {
                int oldIndex = hoveredIndex;
                hoveredIndex = diffList.locationToIndex(new Point(aE.getX(), aE.getY()));
                if (oldIndex != hoveredIndex) {
                    diffList.repaint();
                }
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void mouseWheelMoved( MouseWheelEvent aE ) {
                int oldIndex = hoveredIndex;
                hoveredIndex = diffList.locationToIndex(new Point(aE.getX(), aE.getY()));
                if (oldIndex != hoveredIndex) {
                    diffList.repaint();
                }
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void mouseExited( MouseEvent aE ) {
                hoveredIndex = -1;
                diffList.repaint();
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void mouseReleased( MouseEvent aE ) {
                // Popup triggers are checked on both press and release because platforms report
                // them on different events. A plain release redraws the overlays, so clicking an
                // entry that is already selected shows them again.
                if (aE.isPopupTrigger()) {
                    contextMenu.showAt(aE);
                } else {
                    highlightDiffs(pageView);
                }
            }
        };
        diffList.addMouseListener(mouseAdapter);
        diffList.addMouseMotionListener(mouseAdapter);
        diffList.addMouseWheelListener(mouseAdapter);
    }

    /**
     * Hides the dialog.
     */
    @Override
    protected void close( ActionEvent aE ) {
        this.setVisible(false);
        // A zero width makes the renderer fall back to a wrap width of 400 until the list is laid
        // out again.
        diffList.setSize(0, 0);
    }

    /**
     * Show a message and highlight related elements on pages shown in the 
     * given {@code Painter}.
     * 
     * @param aMarker {@code Marker} contains the {@link DiffGroup} to show
     * @param aLeft left side or right side of compared documents
     * @param aSelectedModification selected {@code Modification}
     */
    public void showMarkedDiffs( Marker aMarker, boolean aLeft, Modification aSelectedModification ) {
        // reset the hovered cell
        hoveredIndex = -1;
        marker = aMarker;
        List<HighlightedDiffInfo> modificationsToShow = new ArrayList<>();
        Object selectedItem = aSelectedModification;
        for (DiffGroup group : aMarker.getMarkedGroups()) {
            // Groups without modifications add no entries.
            if (group.getModifications() == null) {
                continue;
            }
            for (Modification mod : group.getModifications()) {
                HighlightedDiffInfo highlightedDiff = new HighlightedDiffInfo(mod, group, aLeft);
                modificationsToShow.add(highlightedDiff);
                // Matching is by identity. If no modification matches, selectedItem stays the raw
                // Modification, which is not in the list, so the window starts at the first item.
                if (mod == aSelectedModification) {
                    selectedItem = highlightedDiff;
                }
            }
        }
        // The flag stops the selection event from setItems from rehighlighting. It is cleared
        // again afterwards in case setItems fired no selection event.
        updatingSelection = true;
        diffList.setItems(modificationsToShow, selectedItem);
        updatingSelection = false;

    }

    /**
     * @return the currently displayed marker.
     */
    public Marker getMarker() {
        return marker;
    }

    /**
     * Builds overlay rectangles for every extra diff, one side at a time. Consecutive elements on
     * the same page that TextModuleUtils allows to join into one line are merged into one
     * rectangle. For example, elements A and B on one line of page 0 followed by C on page 1 give
     * union(A, B) on page 0 and C on page 1.
     */
    private void highlightDiffs( ComparePanel aPageView ) {

        Set<Modification> selectedDiffs = painter.getHighlightedExtraDiffs();
        ArrayList<JComponent> highlights = new ArrayList<>();

        for (Modification diff : selectedDiffs) {
            for (boolean left : new boolean[]{ true, false }) {
                List<PagedElement> elements = diff.getAffectedElements(left);
                if (elements == null || elements.size() == 0) {
                    continue;
                }
                int lastpageIndex = elements.get(0).getPageIndex();
                Rectangle textRect = LocationUtils.getBounds(elements.get(0));
                for (int i = 1; i < elements.size(); i++) {
                    PagedElement element = elements.get(i);
                    int pageIndex = element.getPageIndex();
                    Rectangle elementBounds = LocationUtils.getBounds(element);
                    if (pageIndex != lastpageIndex || !TextModuleUtils.canJoinToOneLineForCopyText(textRect, elementBounds)) {
                        addHighlightRect(aPageView, highlights, textRect, lastpageIndex, left);
                        lastpageIndex = pageIndex;
                        textRect = elementBounds;
                    } else {
                        textRect = textRect.union(elementBounds);
                    }
                }
                addHighlightRect(aPageView, highlights, textRect, lastpageIndex, left);
            }
        }

        HighlightUtils.highlightComponents(aPageView, highlights);

    }

    private void addHighlightRect( ComparePanel aPageView,
                                   ArrayList<JComponent> aHighlights,
                                   Rectangle aTextRect,
                                   int aPageIndex,
                                   boolean aLeft ) {
        // Scales the rectangle to view size and moves it down by the page's scaled offset. For
        // example, at scale 2 with a page offset of 800, a y of 100 becomes 200 + 1600 = 1800.
        Rectangle scaledTextRect = LocationUtils.scaleRect(aPageView.getViewScale(), aTextRect);
        double pageOffset = aPageView.getResultPage(aPageIndex, aLeft).getPageOffset();
        scaledTextRect.y = (int)(scaledTextRect.y + pageOffset * aPageView.getViewScale());
        aHighlights.add(HighlightUtils.createHighlight(scaledTextRect, aPageIndex, aPageView, aLeft));
    }

    /**
     * Returns the first element of the list, or null when the list is null or empty.
     */
    private PagedElement firstElement( List<PagedElement> aList ) {
        if (aList == null || aList.size() == 0) {
            return null;
        }
        return aList.get(0);
    }
}
