/*
 * Builds a popup of five items for a point on one side of the compare view: diff group details,
 * copy of the text selection, two regex exclusion actions and a jump to an annotation. showAt
 * moves the mouse point by the overlay offset when the view is in overlap state, enables each item
 * from what lies under that point, and shows the menu only if some item is enabled. The event and
 * side are kept in fields so the item actions, which run later, work on the same point.
 * setRegexTextFromSelection finds the diff under the point, rebuilds its text and passes it to the
 * regex search action.
 */
package com.inet.pdfc.gui.contextmenu;

import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.DiffHitTester;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.annotation.AnnotationListPanel;
import com.inet.pdfc.gui.diffgroupdetail.DiffGroupDetailController;
import com.inet.pdfc.gui.settings.SettingsSidebar;
import com.inet.pdfc.gui.settings.regex.ExcludeDiffAction;
import com.inet.pdfc.gui.settings.regex.ExcludeTextAction;
import com.inet.pdfc.gui.textselection.CopyAction;
import com.inet.pdfc.gui.textselection.SelectableTextInfo;
import com.inet.pdfc.gui.textselection.SelectionLayer;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * The context menu for diffs in the ComparePanel.
 */
public class DiffContextMenu extends TranslucentPopupMenu {

    /**
     * Created here; its action and accelerator are set in the constructor.
     */
    private JMenuItem showDetailsItem = new JMenuItem();

    /**
     * Raw, uncorrected event of the last showAt that actually showed the menu; null until then.
     * The details and annotation actions read it.
     */
    private MouseEvent lastEvent;

    /**
     * Side of the last showAt call; the actions and setRegexTextFromSelection read it, so showAt
     * sets it before anything else.
     */
    private boolean rightSide;

    private JMenuItem copyItem;

    private JMenuItem regexSettingsItem;

    private JMenuItem regexSearchItem;

    /**
     * Kept as a field so each showAt can give it new search text through setText.
     */
    private ExcludeDiffAction regexSearchAction;

    private JMenuItem annotationItem;

    /**
     * Also serves as the diff hit tester in setRegexTextFromSelection.
     */
    private DiffHitTester annotationLookup;

    private ComparePanel viewController;

    /**
     * Create a new diff context menu.
     * @param diffGroupDetailController controller for the diff group detail box
     * @param annotationLookup lookup for annotation locations
     * @param viewController the ComparePanel
     */
    public DiffContextMenu(DiffGroupDetailController diffGroupDetailController, DiffHitTester annotationLookup, ComparePanel viewController) {
        super();
        this.annotationLookup = annotationLookup;
        this.viewController = viewController;

        showDetailsItem.setAction(new AbstractAction(Msg.getMsg("Contextmenu.showDiffDetails") + "        ") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Passes the raw event, because the controller applies the overlay correction
                // itself.
                diffGroupDetailController.showForEvent(lastEvent, rightSide);
            }
        });
        showDetailsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        // Works on the compare panel's text selection; showAt decides whether it is enabled.
        copyItem = new JMenuItem(new CopyAction(viewController.getTextSelection()));
        copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        regexSettingsItem = new JMenuItem(new ExcludeTextAction(viewController));

        regexSearchAction = new ExcludeDiffAction(viewController);
        regexSearchItem = new JMenuItem(regexSearchAction);
        annotationItem = new JMenuItem(new AbstractAction(Msg.getMsg("Contextmenu.showAnnotation")) {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Same overlay correction as in showAt.
                Point pt = lastEvent.getPoint();
                // getPoint returns a new Point, so the shift leaves lastEvent unchanged for later
                // calls.
                if (viewController.isOverlapState()) {
                    pt.translate(0, -viewController.getOverlayPanel().getVerticalOffset(rightSide));
                }
                HighlightData.Highlight highlight = DiffContextMenu.this.annotationLookup.findAnnotationAt(pt, rightSide);
                // With no annotation under the point the action does nothing.
                if (highlight != null) {
                    SettingsSidebar sidebar = viewController.getSidebar();
                    // The annotation panel is opened first so the selected highlight is shown in
                    // it.
                    sidebar.openPanel(AnnotationListPanel.class);
                    sidebar.getAnnotationPanel().selectHighlight(highlight);
                }
            }
        });

        add(showDetailsItem);
        add(copyItem);
        add(regexSettingsItem);
        add(regexSearchItem);
        add(annotationItem);
    }

    /**
     * Show diff context menu at event
     * @param e event
     * @param rightPage true for right side.
     */
    public void showAt(MouseEvent e, boolean rightPage) {
        // Hides a menu that is still open, so a second click reopens it at the new spot with fresh
        // enablement.
        if (isShowing()) {
            setVisible(false);
        }
        this.rightSide = rightPage;
        Point pt = e.getPoint();
        // In overlap state the side is drawn shifted vertically; subtracting the offset maps the
        // mouse y into that side's coordinates, e.g. offset 40 turns y 300 into 260.
        if (viewController.isOverlapState()) {
            pt.translate(0, -viewController.getOverlayPanel().getVerticalOffset(rightPage));
        }
        showDetailsItem.setEnabled(viewController.markerAt(pt, rightPage) != null);
        // Enabled only when a painted selection exists and its isLeftSide value equals rightPage.
        copyItem.setEnabled(viewController.getTextSelection().getPaintedArea() != null && viewController.getTextSelection().isLeftSide() == rightPage);
        // disable regex menu items if regex is not available
        boolean available = GUIUtils.isRegexAvailable();
        regexSettingsItem.setEnabled(available && viewController.getTextSelection().getPaintedArea() != null && viewController.getTextSelection().isLeftSide() == rightPage);
        // Because of the short-circuit, the regex text is only recomputed when regex is available;
        // otherwise the action keeps its earlier text.
        regexSearchItem.setEnabled(available && setRegexTextFromSelection(e));
        annotationItem.setEnabled(annotationLookup.findAnnotationAt(pt, rightPage) != null);

        // show menu if at least one item is enabled
        for (int i = 0; i < getComponentCount(); i++) {
            if (getComponent(i).isEnabled()) {
                // Stored only when the menu really shows, so the actions never see an event for
                // which no item was enabled.
                lastEvent = e;
                show(e.getComponent(), e.getX(), e.getY());
                break;
            }
        }
    }

    /* calculate the current text selection and use this, to find all text element from the text layer located at the diff, and use it
     * text as selection CharSequence.
     */
    private boolean setRegexTextFromSelection(MouseEvent e) {
        // Repeats the overlay correction with the rightSide field that showAt set just before this
        // call.
        Point pt = e.getPoint();
        if (viewController.isOverlapState()) {
            pt.translate(0, -viewController.getOverlayPanel().getVerticalOffset(rightSide));
        }
        // The callback's result becomes the search text; its three cases depend on how many
        // elements the diff affects on this side.
        String regex = annotationLookup.findDiffAt(pt, rightSide, new DiffHitTester.DiffCallback<String>() {

            @Override
            public String doForDiff(DiffGroup dgroup, Modification diff) {
                return getTextOfDiff(dgroup, diff);
            }

            public String getTextOfDiff(DiffGroup dgroup, Modification diff) {
                // check if diff groups text has modifications which affect elements
                List<PagedElement> elements = diff.getAffectedElements(rightSide);
                // No affected elements gives null, which disables the search item.
                if (elements.size() == 0) {
                    return null;
                } else if (elements.size() == 1) { // use label from PagedElement
                    // A single element yields its label as is, which may itself be null.
                    return elements.get(0).getLabel();
                } else if (elements.size() < 1000) {
                    // With 2 to 999 elements the text is rebuilt from the selectable text layer;
                    // 1000 or more fall through to the label join below.
                    SelectionLayer.SideCache sideCache = viewController.getTextSelection().getSide(rightSide);

                    // Find text in layer by evaluating group space in compare panel coordinate system.

                    Rectangle groupSpace = dgroup.getBounds(rightSide).getBounds();
                    // Group bounds come in document units; scaling by the view scale brings them
                    // into the same space as the text layer.
                    groupSpace = LocationUtils.scaleRect(viewController.getViewScale(), groupSpace);
                    // A zero width would make contains fail for every point, so the width is
                    // widened to 100000 and only the vertical range filters.
                    if (groupSpace.width == 0) {
                        groupSpace.width = 100000; // width may be zero
                    }

                    List<SelectableTextInfo> candidates = sideCache.getTexts();
                    List<SelectableTextInfo> intersectingCandidates = new LinkedList<>();
                    for (SelectableTextInfo textInfo : candidates) {
                        Rectangle textBounds = LocationUtils.getBounds(textInfo);
                        // Prefilter: a text counts as a candidate when its center lies inside the
                        // group area, which shrinks the per-element search below.
                        if (groupSpace.contains(textBounds.getCenterX(), textBounds.getCenterY())) {
                            intersectingCandidates.add(textInfo);
                        }
                    }

                    List<SelectableTextInfo> found = new ArrayList<>(elements.size());
                    ResultPage page = null;
                    for (PagedElement element : elements) { // search for text, and get the offset from the center of the element
                        Rectangle elementBounds = LocationUtils.scaleRect(viewController.getViewScale(), LocationUtils.getBounds(element));
                        double x = elementBounds.getCenterX();
                        double y = elementBounds.getCenterY();
                        // The page lookup is reused while consecutive elements stay on the same
                        // page.
                        if (page == null || page.getPageIndex() != element.getPageIndex()) {
                            page = viewController.getResultPage(element.getPageIndex(), rightSide);
                        }
                        // Moves the element center into panel coordinates, e.g. page offset 800 at
                        // scale 1.5 adds 1200.
                        y += page.getPageOffset() * viewController.getViewScale();

                        Iterator<SelectableTextInfo> it = intersectingCandidates.iterator();
                        while (it.hasNext()) {
                            SelectableTextInfo info = it.next();

                            // The first candidate on the same page containing the element center
                            // is taken and removed, so each text is used at most once and elements
                            // without a match add nothing.
                            if (info.getPageIndex() == element.getPageIndex() && info.getBounds().contains(x, y)) {
                                found.add(info);
                                it.remove();
                                break;
                            }
                        }

                    }

                    StringBuilder text = new StringBuilder();
                    SelectableTextInfo last = null;
                    // The first text is appended as is; later ones are joined with nothing or a
                    // space when on the same line, depending on the gap, and with a newline
                    // otherwise.
                    for (SelectableTextInfo textInfo : found) {
                        String now = textInfo.getText();
                        if (last == null) {
                            text.append(now);
                        } else {
                            Rectangle2D lastBounds = last.getBounds();
                            Rectangle2D nowBounds = textInfo.getBounds();

                            // additional test, to try reconstructing the source text
                            if (TextModuleUtils.canJoinToOneLineForCopyText(lastBounds, nowBounds)) {
                                // joins on one line
                                Point2D.Double firstPoint = new Point2D.Double(lastBounds.getMaxX(), lastBounds.getY());
                                Point2D.Double secondPoint = new Point2D.Double(nowBounds.getX(), nowBounds.getY());

                                if (!TextModuleUtils.canJoinOnOneWord(textInfo.getWhiteSpaceWidth() / 20, firstPoint, secondPoint)) {
                                    // separate words
                                    text.append(" ");
                                }
                            } else {
                                text.append("\n");
                            }
                            text.append(now);
                        }
                        last = textInfo;
                    }

                    // Empty when no candidate matched; that still counts as non-null and enables
                    // the item.
                    return text.toString();
                }

                // Reached only with 1000 or more elements; labels are joined with single spaces
                // and null labels skipped.
                if (diff.getAffectedElements(rightSide).size() > 0) {
                    // join the labels of the elements
                    StringBuilder text = new StringBuilder();
                    for (PagedElement element : diff.getAffectedElements(rightSide)) {
                        String label = element.getLabel();
                        if (label == null) {
                            continue;
                        }
                        if (text.length() > 0) {
                            text.append(' ');
                        }
                        text.append(label);
                    }
                    return text.toString();
                }
                return null;
            }
        });
        // Set even when null, so the action never keeps text from an earlier diff.
        regexSearchAction.setText(regex);

        return regex != null;
    }

}
