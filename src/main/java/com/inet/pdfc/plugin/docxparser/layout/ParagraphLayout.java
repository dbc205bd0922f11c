/*
 * Lays out one paragraph into rows of positioned text pieces and drawings inside a page rectangle,
 * and reports where layout must resume if the paragraph does not fit. `layout` builds tab stops
 * and hands off to `layoutParagraph`. That method applies indentation, flattens the children into
 * runs and drawings, and splits them into word fragments. `layoutFragments` then gives each
 * fragment a line area and bounds around wrapped drawings, and the resulting parts are fed into a
 * `ParagraphIterator` that fills the rows of a `ParagraphView`. Fragments carry mutable line and
 * bounds state: placement sets it, then alignment, tab leaders and part creation read it, so those
 * passes must run in that order.
 */
package com.inet.pdfc.plugin.docxparser.layout;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.elements.style.Indentation;
import com.inet.pdfc.plugin.docxparser.document.elements.style.ParagraphSpacing;
import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.style.TabStops;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.BreakElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.ContentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.Drawing;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.Field2;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.ListLabel;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.PositionedElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.TabStop;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.TextElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.WrapType;
import com.inet.pdfc.plugin.docxparser.document.paragraph.Paragraph;
import com.inet.pdfc.plugin.docxparser.document.paragraph.TextMetrics;
import com.inet.pdfc.plugin.docxparser.document.utilities.DebugSettings;
import com.inet.pdfc.plugin.docxparser.view.ContentBuffer;
import com.inet.pdfc.plugin.docxparser.view.PageLayout;
import com.inet.pdfc.plugin.docxparser.view.Positioned;
import com.inet.pdfc.plugin.docxparser.view.RenderContext;
import com.inet.pdfc.plugin.docxparser.view.paragraph.PageBreakPosition;
import com.inet.pdfc.plugin.docxparser.view.paragraph.ParagraphRow;
import com.inet.pdfc.plugin.docxparser.view.paragraph.ParagraphView;
import com.inet.pdfc.plugin.docxparser.view.paragraph.RowTextPiece;
import com.inet.pdfc.plugin.docxparser.view.table.CellBreak;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;

/**
 * Keeps only the paragraph for one layout call; every helper is static and works on the values
 * passed to it, so no layout state survives between calls.
 */
public class ParagraphLayout implements LayoutFactory<ParagraphView> {

    /**
     * Fully transparent color given as foreground and highlight to the synthetic break, empty-row
     * and padding runs, so they take up space in the layout without visible ink.
     */
    private static final Color TRANSPARENT = new Color(0, 0, 0, 0);

    private final Paragraph paragraph;

    public ParagraphLayout(Paragraph paragraph) {
        this.paragraph = paragraph;
    }

    /**
     * Converts the cell break range into paragraph-level start and end positions, either of which
     * may be null. It stores the merged flag on the paragraph before layout starts. That flag
     * later disables page-break-before, widow control and keep-lines handling, and forces at least
     * one fragment onto the row.
     */
    @Override
    public LayoutResult<ParagraphView> layout(CellBreak startBreak, CellBreak endBreak, PageRect rect, RenderContext ctx, PendingElements elementMap, boolean superMerged) {
        TabStops tabStops = new TabStops(ctx.getDocument(), ctx.getPageProperties(), paragraph.getTabStops(), paragraph.computeStyle());
        PageBreakPosition startBreakParagraph = startBreak != null ? startBreak.getParagraphView() : null;
        PageBreakPosition endBreakParagraph = endBreak != null ? endBreak.getParagraphView() : null;
        paragraph.setMerged(superMerged);
        return layoutParagraph(paragraph, startBreakParagraph, endBreakParagraph, rect, ctx, elementMap, tabStops);
    }

    /**
     * Layouts a paragraph view
     *
     * @param paragraph
     *            paragraph to layout
     * @param pageBreakStartPosition
     *            start position
     * @param pageBreakEndPosition
     *            stop position
     * @param paintRect
     *            dynamic rectangle that defines available space
     * @param ctx
     *            render context
     * @param elementMap
     *            element map
     * @param tabStops
     *            the tab stops
     *
     * @return the result of this layout operation
     */
    public static ParagraphLayoutResult layoutParagraph(Paragraph paragraph, PageBreakPosition pageBreakStartPosition, PageBreakPosition pageBreakEndPosition, PageRect paintRect, RenderContext ctx, PendingElements elementMap, TabStops tabStops) {
        // The rectangle is narrowed in place, so the caller's PageRect keeps the indented values
        // afterwards. Example: left 720, hanging 360 moves x right by 360 and shrinks the width by
        // 360; layoutFragments then pushes every line after the first a further 360 to the right,
        // back to the full left indent.
        Indentation indent = paragraph.computeStyle();

        if (indent.getLeft() != 0) {
            double leftIndent = indent.getLeft() - indent.getHanging();
            paintRect.setRect(paintRect.getX() + leftIndent, paintRect.getY(), paintRect.getWidth() - leftIndent, paintRect.getHeight());
        }
        // Right indentation only reduces the width; x stays where the left indent put it.
        if (indent.getRight() != 0) {
            paintRect.setRect(paintRect.getX(), paintRect.getY(), paintRect.getWidth() - indent.getRight(), paintRect.getHeight());
        }

        // normalize a negative width
        if (paintRect.getWidth() < 0.0) {
            // Example: x 100 with width -30 becomes x 70 with width 30, so the rectangle covers
            // the same span with a positive width.
            paintRect.setRect(paintRect.getX() + paintRect.getWidth(), paintRect.getY(), paintRect.getWidth() * -1.0, paintRect.getHeight());
        }

        // The view is anchored at the indented rectangle; rows added later are placed relative to
        // this origin.
        ParagraphView row = new ParagraphView(paragraph, paintRect.x, paintRect.y, paintRect.getWidth());

        // Page-break-before takes effect only on a fresh start (no start position), for an
        // unmerged paragraph, in a page-breakable scope, while the page layout has not ended. It
        // returns an empty view with resume position (0,0) and a page break kind. If the caller
        // passes that non-null position back as the start, this check does not fire again and the
        // paragraph is laid out from its first child.
        if (paragraph.isPageBreakBefore() && pageBreakStartPosition == null && !paragraph.isMerged() && ctx.getScope().isPageBreakable() && !((PageLayout) ctx).isEnded()) {
            /* add new page at the beginning of the row -> page-break-before property */
            return new ParagraphLayoutResult(row, new PageBreakPosition(0, 0), BreakElement.BreakKind.page, false);
        }

        // The iterator, the fragment list and the parts share one coordinate frame: the adjusted
        // paintRect. The first-line value is first-line minus hanging; a negative result indents
        // every line but the first.
        ParagraphIterator rowIt = new ParagraphIterator(row, paintRect, pageBreakStartPosition);
        Rectangle2D.Double bounds = new Rectangle2D.Double(rowIt.x, rowIt.y, rowIt.width, rowIt.height);
        // Child indices in every PageBreakPosition refer to this collected list, which includes
        // the synthetic list label and break runs, not the paragraph's raw children.
        List<ContentElement> children = collectChildren(paragraph, ctx);
        List<FragmentInfo> fragments = createFragments(children, ctx.getDocument(), pageBreakStartPosition, pageBreakEndPosition, paragraph.getStyle().getLineFactor());
        List<LayoutPart> parts = layoutFragments(fragments, ctx, bounds, elementMap, tabStops, indent.getFirstLine() - indent.getHanging(), isAtParagraphStart(paragraph, pageBreakStartPosition), paragraph);
        PageBreakPosition nextPosition = null;
        BreakElement.BreakKind breakKind = null;
        boolean relayout = false;
        // Parts are consumed in order until one of them yields a resume position; parts after that
        // are dropped from this layout pass.
        for (LayoutPart part : parts) {
            switch (part.getType()) {
                case TEXT:
                    // addElement always returns null, so text parts never end the loop by
                    // themselves.
                    nextPosition = rowIt.addElement(part.getElement());
                    break;
                case OTHER:
                    // A floating drawing is registered with the pending elements, so later layout
                    // can wrap around it, and is also added to the row; it never sets a resume
                    // position.
                    if (part.getChild().isFloating()) {
                        elementMap.addElement((Drawing) part.getChild());
                        rowIt.addElement(part.getElement());
                        break;
                    }
                    nextPosition = rowIt.addElement(part.getElement());
                    break;
                // The resume position starts after the text piece just before the break when that
                // piece belongs to the same run. Example: piece "word" at offset 10 gives offset
                // 14. A piece that is exactly a newline keeps its own offset, so the newline is
                // laid out again at the start of the next pass.
                case SOFTBREAK: {
                    int partIndex = parts.indexOf(part);
                    int textOffset = 0;
                    int childIndex = Math.max(0, children.indexOf(part.getChild()));
                    if (partIndex > 0 && parts.get(partIndex - 1).getElement() instanceof RowTextPiece) {
                        RowTextPiece piece = (RowTextPiece) parts.get(partIndex - 1).getElement();
                        if (piece.getParent() == part.getChild()) {
                            textOffset = piece.getPieceIndex();
                            if (!piece.getText().equalsIgnoreCase(Character.toString('\n'))) {
                                textOffset += piece.getText().length();
                            }
                        }
                    }
                    nextPosition = new PageBreakPosition(childIndex == -1 ? children.size() - 1 : childIndex, textOffset);
                    break;
                }
                // Only a flag is set; layoutFragments returns right after adding this part, so
                // nothing follows it in the list.
                case RELAYOUT:
                    relayout = true;
                    break;
                // Resumes at the fragment after the break, shifted by the start child index, at
                // text offset 0. When the break is the last fragment no position is set, so the
                // paragraph finishes and only the column break kind is reported.
                case HARDCOLUMNBREAK: {
                    int nextIndex = part.getIndex() + 1;
                    if (nextIndex < fragments.size()) {
                        nextPosition = new PageBreakPosition(nextIndex + (pageBreakStartPosition == null ? 0 : pageBreakStartPosition.getChildIndex()), 0);
                    }
                    // The break marker itself is drawn only in debug mode; otherwise it occupies
                    // no room in the row.
                    if (DebugSettings.DEBUG) {
                        rowIt.addElement(part.getElement());
                    }
                    breakKind = BreakElement.BreakKind.column;
                    break;
                }
                // Same resume rule as the column break, but the caller is told to start a new
                // page.
                case HARDPAGEBREAK: {
                    int nextIndex = part.getIndex() + 1;
                    if (nextIndex < fragments.size()) {
                        nextPosition = new PageBreakPosition(nextIndex + (pageBreakStartPosition == null ? 0 : pageBreakStartPosition.getChildIndex()), 0);
                    }
                    if (DebugSettings.DEBUG) {
                        rowIt.addElement(part.getElement());
                    }
                    breakKind = BreakElement.BreakKind.page;
                    break;
                }
                // Closes the current row and opens the next one at the child of the first fragment
                // on the new line. The text offset is the end of the previous piece, reset to 0
                // when that piece reaches the end of its run. Example: run "abc def", previous
                // piece "def" at 4 gives 7, which equals the run length, so the new row starts at
                // offset 0.
                case LINEBREAK: {
                    int partIndex = parts.indexOf(part);
                    int textOffset = 0;
                    if (partIndex != 0 && parts.get(partIndex - 1).getElement() instanceof RowTextPiece) {
                        RowTextPiece piece = (RowTextPiece) parts.get(partIndex - 1).getElement();
                        textOffset = piece.getPieceIndex() + piece.getText().length();
                        if (piece.getParent().getText().length() == textOffset) {
                            textOffset = 0;
                        }
                    }
                    int childIndex = children.indexOf(part.getChild());
                    rowIt.nextRow(new PageBreakPosition(childIndex == -1 ? children.size() - 1 : childIndex, textOffset));
                    break;
                }
                default:
                    break;
            }
            // The first part that yields a resume position ends consumption; the row receives
            // nothing after it.
            if (nextPosition != null) {
                break;
            }
        }
        // When no part stopped the loop, finish may still hand back the last row's start position
        // if the row overflows a section that cannot grow. Otherwise the current row is closed and
        // a row is opened at the resume position.
        if (nextPosition == null) {
            nextPosition = rowIt.finish(paintRect.getEndOfSection());
        } else {
            rowIt.nextRow(nextPosition);
        }
        return new ParagraphLayoutResult(row, nextPosition, breakKind, relayout);
    }

    /**
     * Checks whether the layout starts at the beginning of the paragraph, ignoring leading breaks.
     */
    private static boolean isAtParagraphStart(Paragraph paragraph, PageBreakPosition start) {
        // A start of null or (0,0) counts as the paragraph start. Otherwise the result is true
        // only when every child before the start child index is a Break. Example: children [Break,
        // Text] with start (1,5) gives true. A start inside child 0 also gives true, because the
        // index matches before the text index is examined.
        if (start != null && (start.getChildIndex() != 0 || start.getTextIndex() != 0)) {
            for (int i = 0; i < paragraph.getChildren().size(); i++) {
                ContentElement child = paragraph.getChildren().get(i);
                if (start.getChildIndex() == i) {
                    return true;
                }
                if (child.getType() != ContentElement.ElementType.Break) {
                    return false;
                }
            }
            // A start child index beyond the children list is treated as not being at the
            // paragraph start.
            return false;
        }
        return true;
    }

    /**
     * Flattens the paragraph into the sequence that fragments are made from. A list label becomes
     * its label text plus a tab run. Breaks, empty rows and tabs become one-character runs. Fields
     * are refreshed against the render context. Drawings and other children are kept as they are.
     * Floating children are added before any type checks, so a floating element never goes through
     * the break or tab conversion.
     */
    private static List<ContentElement> collectChildren(Paragraph paragraph, RenderContext ctx) {
        LinkedList<ContentElement> children = new LinkedList<>();
        if (paragraph.hasListLabel()) {
            ListLabel label = paragraph.getListLabel();
            children.add(new TextElement(label.getLabel(), label.getTextStyle(), label.getColor(), label.getHighlightColor()));
            children.add(new TextElement(Character.toString('\t'), label.getTextStyle(), label.getColor(), label.getHighlightColor()));
        }
        for (ContentElement child : paragraph.getChildren()) {
            if (child.isFloating()) {
                children.add(child);
                continue;
            }
            if (child.getType() == ContentElement.ElementType.Break) {
                // private use characters mark page and column breaks
                Character character = null;
                switch (((BreakElement) child).getBreakType()) {
                    case page:
                        character = '\uf000';
                        break;
                    case column:
                        character = '\uf001';
                        break;
                    case textWrapping:
                        character = '\n';
                        break;
                    default:
                        break;
                }
                // Page and column markers are kept only where the scope allows page breaks; a
                // newline from a text-wrapping break is always kept.
                if (ctx.getScope().isPageBreakable() || character == null || character.charValue() == '\n') {
                    TextElement breakRun = new TextElement(Character.toString(character.charValue()), child.getStyle(), TRANSPARENT, TRANSPARENT);
                    // A break that is the paragraph's first child is placed in front of the list
                    // label, so the label starts the line after the break.
                    if (paragraph.getChildren().indexOf(child) == 0 && paragraph.hasListLabel()) {
                        children.addFirst(breakRun);
                    } else {
                        children.add(breakRun);
                    }
                }
                // In page scope, a trailing newline or column break is followed by a transparent
                // space, so the break is not the final fragment of the paragraph.
                if (ctx.getScope() == RenderContext.RenderScope.page && paragraph.getChildren().indexOf(child) == paragraph.getChildren().size() - 1
                        && (character.charValue() == '\n' || character.charValue() == '\uf001')) {
                    children.add(new TextElement(" ", child.getStyle(), TRANSPARENT, TRANSPARENT));
                }
                continue;
            }
            if (child.getType() == ContentElement.ElementType.EmptyRow) {
                children.add(new TextElement(Character.toString('\n'), child.getStyle(), TRANSPARENT, TRANSPARENT));
                continue;
            }
            if (child.getType() == ContentElement.ElementType.Tab) {
                TabStop tab = (TabStop) child;
                if (tab.getLeaderRun() == null) {
                    // A tab without a leader run is drawn black on white; with a leader run, the
                    // leader's colors are used, so fillTabLeaders renders the leader characters in
                    // them.
                    children.add(new TextElement(Character.toString('\t'), child.getStyle(), Color.BLACK, Color.WHITE));
                    continue;
                }
                children.add(new TextElement(Character.toString('\t'), child.getStyle(), tab.getLeaderRun().getColor(), tab.getLeaderRun().getBackgroundColor()));
                continue;
            }
            // The field is updated before it is added, so its text is current when createFragments
            // measures it.
            if (child.getType() == ContentElement.ElementType.Field) {
                ((Field2) child).update(ctx);
            }
            children.add(child);
        }
        return children;
    }

    /**
     * Turns the children between the start and end positions into fragments: one TextFragment per
     * word of each text run and one DrawingFragment per drawing. The end child is included and cut
     * at the end text index. The end cut is applied before the start cut, so when start and end
     * fall in the same run both indices refer to the original text. Example: "hello world" with
     * start 6 and end 11 yields "world".
     */
    private static List<FragmentInfo> createFragments(List<ContentElement> children, DocumentContext document, PageBreakPosition start, PageBreakPosition end, double lineFactor) {
        List<FragmentInfo> fragments = new ArrayList<>();
        // A negative start child index is logged and then clamped to 0, so layout still begins at
        // the first child.
        if (start != null && start.getChildIndex() < 0) {
            DocXParserPlugin.LOGGER.error("Fatal error: Index out of text.\tContinueIndex() " + start.getChildIndex());
        }
        int first = start != null ? Math.max(0, start.getChildIndex()) : 0;
        int last = end != null ? end.getChildIndex() + 1 : children.size();
        for (int i = first; i < last; i++) {
            ContentElement child = children.get(i);
            if (child instanceof TextElement) {
                TextElement run = (TextElement) child;
                String text = run.getText();
                if (i == last - 1 && end != null) {
                    text = text.substring(0, end.getTextIndex());
                }
                if (i == first && start != null && start.getTextIndex() > 0) {
                    // A start offset beyond the run's text stops fragment creation and returns the
                    // fragments made so far, so the rest of the paragraph produces nothing.
                    if (start.getTextIndex() > text.length()) {
                        DocXParserPlugin.LOGGER.warn("Fatal error: Index out of text.\tgetInTextIndex() " + start
                                + "\nPlease send the document to PDFC Support.");
                        return fragments;
                    }
                    text = text.substring(start.getTextIndex());
                }
                String[] words = splitWords(text);
                // A run with no font size falls back to a fixed 10-point font so its words can
                // still be measured.
                TextMetrics metrics = document.createFont(run.getStyle());
                if (run.getStyle().getFontSize() <= 0.0F) {
                    DocXParserPlugin.LOGGER.debug("ERROR: Font not set! Default font is used.");
                    metrics = document.createFont(new RunStyle("Arial", 10.0F, 0, null, false, false, false, 0.0, 1.0, 0));
                }
                // only the first child is cut at the start position
                int textOffset = i == first && start != null ? start.getTextIndex() : 0;
                // Every fragment of a run shares the same words array and differs only in its
                // index, so setText on one fragment changes the array that getTextOffset sums for
                // the later fragments.
                for (int w = 0; w < words.length; w++) {
                    fragments.add(new TextFragment(run, metrics, words, w, textOffset, fragments.size(), lineFactor));
                }
            } else if (child instanceof Drawing) {
                // The fragment index is the list size at creation, so it matches the fragment's
                // position until split replaces fragments in layoutFragments.
                fragments.add(new DrawingFragment(child, fragments.size(), child.isFloating()));
            } else {
                // Children that are neither text runs nor drawings produce no fragment, so they
                // take no room in the layout.
                DocXParserPlugin.LOGGER.error("Not implemented yet. " + child.getClass());
            }
        }
        return fragments;
    }

    /**
     * Splits the text into words, single spaces and hyphen separated parts.
     */
    static String[] splitWords(String text) {
        List<String> words = new ArrayList<>();
        while (text.indexOf(' ') != -1) {
            int index = text.indexOf(' ');
            if (index == 0) {
                words.add(Character.toString(' '));
                text = text.substring(1);
                continue;
            }
            words.addAll(splitAt(text.substring(0, index), '-'));
            text = text.substring(index);
        }
        if (!text.isEmpty()) {
            words.addAll(splitAt(text, '-'));
        }
        return words.toArray(new String[0]);
    }

    /**
     * Cuts the text before every separator and keeps each separator as its own one-character part.
     * Example: "a-b" at '-' gives ["a", "-", "b"] and "-x" gives ["-", "x"].
     */
    static List<String> splitAt(String text, char separator) {
        List<String> parts = new ArrayList<>();
        while (text.indexOf(separator) != -1) {
            int index = text.indexOf(separator);
            if (index == 0) {
                parts.add(Character.toString(separator));
                text = text.substring(1);
                continue;
            }
            parts.add(text.substring(0, index));
            text = text.substring(index);
        }
        if (!text.isEmpty()) {
            parts.add(text);
        }
        return parts;
    }

    /**
     * Builds a band of the given height at offsetY below the top of bounds, starting indent units
     * from the left edge, and keeps only the part inside the free area. The result is empty or
     * shorter than the band wherever a drawing's obstacle covers it.
     */
    private static Area lineArea(Area available, Rectangle2D bounds, double offsetY, double height, double indent) {
        Area line = new Area(LocationUtils.getNormedBounds(new Rectangle2D.Double(bounds.getX() + indent, bounds.getY() + offsetY,
                bounds.getWidth() - indent, height)));
        line.intersect(available);
        return line;
    }

    /**
     * Outside debug mode the part carries no element and only marks where layout resumes. In debug
     * mode the fragment gets line and bounds just long enough to create a visible marker, then
     * both are cleared, so later passes still treat the fragment as unplaced.
     */
    private static SimpleLayoutPart createSoftBreak(FragmentInfo fragment, Area line, ParagraphSpacing spacing, int index) {
        LayoutPart.Type type = LayoutPart.Type.SOFTBREAK;
        PositionedElement element = null;
        if (DebugSettings.DEBUG) {
            fragment.setLine(line);
            fragment.setBounds(line.getBounds2D());
            element = fragment.createPart(0.0, spacing).getElement();
            fragment.setLine(null);
            fragment.setBounds(null);
        }
        return new SimpleLayoutPart(type, fragment.getChild(), element, index);
    }

    /**
     * Places fragments line by line inside bounds minus the obstacles of wrapped drawings, then
     * aligns each line, fills tab leaders and turns placed fragments into parts. A LINEBREAK part
     * sits before each new line, and a trailing hard or soft break part marks where layout stops.
     * Widow and keep-lines rules may then replace the result with a single soft break. The
     * fragments list is changed in place when fragments are split. An empty list yields no parts.
     */
    public static List<LayoutPart> layoutFragments(List<FragmentInfo> fragments, RenderContext ctx, Rectangle2D bounds, PendingElements elementMap, TabStops tabStops,
            int firstLineIndent, boolean firstLine, Paragraph paragraph) {
        ParagraphSpacing spacing = paragraph.getStyle();
        List<LayoutPart> parts = new ArrayList<>();
        if (fragments.isEmpty()) {
            return parts;
        }
        // Recomputed after every drawing placement, so later lines wrap around drawings placed on
        // earlier ones.
        Area available = computeAvailableArea(bounds, elementMap, ctx);
        // A line height of zero or below means the next fragment's height is taken as the starting
        // guess for the line.
        double lineHeight = -1.0;
        double offsetY = 0.0;
        boolean isFirstLine = firstLine;
        SimpleLayoutPart softBreak = null;
        SimpleLayoutPart hardBreak = null;
        fragmentLoop: for (int i = 0; i < fragments.size(); i++) {
            FragmentInfo fragment = fragments.get(i);
            // Positive first-line values indent only the first line; negative values indent every
            // other line by their magnitude. Example: -360 gives indent 0 on the first line and
            // 360 on the following lines.
            double indent = isFirstLine && firstLineIndent > 0 ? firstLineIndent : !isFirstLine && firstLineIndent < 0 ? -1 * firstLineIndent : 0;
            if (lineHeight <= 0.0) {
                lineHeight = fragment.getHeight();
            }
            Area line = lineArea(available, bounds, offsetY, lineHeight, indent);
            if (DebugSettings.DEBUG) {
                DocXParserPlugin.LOGGER.debug("Zeile " + line.getBounds2D());
            }
            // Anchored drawings are placed at the current line and the free area is recomputed.
            // When the drawing is new to the pending elements, its top lies above this line, and
            // it is narrower than the page content, only a RELAYOUT part is returned, so text
            // already above it can be laid out again around it.
            if (fragment.isAnchored()) {
                ContentBuffer buffer = new ContentBuffer();
                if (elementMap != null) {
                    elementMap.applyTo(buffer);
                }
                boolean isNew = !buffer.getDrawings().contains(fragment.getChild());
                placeDrawing(fragments, i, line, line.getBounds2D(), elementMap);
                available = computeAvailableArea(bounds, elementMap, ctx);
                // Lowering the line height by the drawing's height can drop it to zero or below,
                // in which case the next fragment's height is taken at the top of the loop.
                lineHeight -= fragment.getHeight();
                Drawing drawing = (Drawing) fragment.getChild();
                Rectangle2D drawingBounds = drawing.getTranslatedShape(ctx).getBounds2D();
                if (isNew && drawing != null && drawingBounds.getY() < line.getBounds2D().getY()
                        && drawingBounds.getWidth() < ctx.getPageProperties().getContentWidth()) {
                    parts.add(new SimpleLayoutPart(LayoutPart.Type.RELAYOUT, null, null, 0));
                    return parts;
                }
            } else {
                // Once the running offset passes the bottom of bounds, the remaining fragments are
                // deferred with a soft break at this fragment.
                if (offsetY > bounds.getY() + bounds.getHeight()) {
                    softBreak = createSoftBreak(fragment, line, spacing, fragments.indexOf(fragment));
                    break;
                }
                // Lines are filled only when the free part of the band has the full line height,
                // within 0.01. A band partly cut vertically by a drawing falls through to the code
                // below, which moves down one line height and tries again.
                if (!(Math.abs(line.getBounds2D().getHeight() - lineHeight) > 0.01)) {
                    boolean reversed = false;
                    // The free rectangles of the line, from left to right; fragments fill the head
                    // rectangle from its left edge and the head is dropped once nothing more fits
                    // in it.
                    Queue<Rectangle2D> segments = new LinkedList<>(splitIntoRectangles(line));
                    if (reversed) {
                        Collections.reverse((LinkedList<Rectangle2D>) segments);
                    }
                    // The height of the tallest fragment placed on this line and the index of the
                    // last fragment that belongs to it.
                    double maxHeight = -1.0;
                    int lastIndex = i;
                    lineLoop: for (int k = i; k < fragments.size(); k++) {
                        FragmentInfo current = fragments.get(k);
                        if (!current.isAnchored()) {
                            // Page and column markers skip placement and are turned into a hard
                            // break after this block.
                            if (!current.getText().contains(Character.toString('\uf000'))
                                    && !current.getText().contains(Character.toString('\uf001'))) {
                                // A newline fragment ends the line; it is given the head rectangle
                                // itself rather than a copy.
                                if (current.getText().contains(Character.toString('\n'))) {
                                    lastIndex = k;
                                    maxHeight = Math.max(maxHeight, current.getHeight());
                                    current.setLine(line);
                                    current.setBounds(segments.peek());
                                    break;
                                }
                                do {
                                    // With no free rectangle left, the fragment is skipped without
                                    // being placed.
                                    if (segments.peek() == null) {
                                        continue lineLoop;
                                    }
                                    Rectangle2D segment = segments.peek();
                                    // A copy of the rectangle before any tab handling, so an
                                    // aligned tab can restore it or measure the space left of the
                                    // stop.
                                    Rectangle2D segmentBackup = new Rectangle2D.Double();
                                    segmentBackup.setFrame(segment);
                                    boolean isTab = current.getText().contains(Character.toString('\t'));
                                    double width = current.getWidth();
                                    // The tab itself is placed over the whole current rectangle,
                                    // copied before the rectangle is shifted. The line ends when
                                    // the next stop from the paragraph start lies beyond the right
                                    // edge and the stop is not right-aligned, or when the tab is
                                    // the last fragment.
                                    if (isTab) {
                                        current.setLine(line);
                                        current.setBounds(segment.getBounds2D());
                                        maxHeight = Math.max(maxHeight, current.getHeight());
                                        double tabPosition = tabStops.nextTabPosition(segment.getX());
                                        double tabPositionFromStart = tabStops.nextTabPosition(bounds.getX());
                                        STTabJc.Enum tabAlign = tabStops.getAlignment(segment.getX());
                                        lastIndex = k;
                                        if (tabAlign != STTabJc.RIGHT && tabPositionFromStart >= bounds.getX() + bounds.getWidth()
                                                || k + 1 >= fragments.size()) {
                                            break lineLoop;
                                        }
                                        // The rectangle now starts at the tab stop, so the
                                        // fragment after the tab begins there. Example: rectangle
                                        // x 100 width 400 with stop 250 becomes x 250 width 250.
                                        segment.setFrame(tabPosition, segment.getY(), segment.getX() + segment.getWidth() - tabPosition, segment.getHeight());
                                        FragmentInfo next = fragments.get(k + 1);
                                        // A second tab in a row is handled by the next iteration
                                        // from the new rectangle start, unless no width is left.
                                        if (next.getText().contains(Character.toString('\t'))) {
                                            if (segment.getWidth() <= 0.0) {
                                                break lineLoop;
                                            }
                                            continue lineLoop;
                                        }
                                        // The width check now uses the fragment after the tab. For
                                        // alignments other than the values 3 and 4, the space left
                                        // is the right edge minus the stop measured from the
                                        // paragraph start minus that width. Example: bounds x 0
                                        // width 500, stop 200, next width 50 gives 250. For 3 and
                                        // 4 it is the tab's own width minus the next width.
                                        width = next.getWidth();
                                        double tabWidth = current.getBounds().getWidth();
                                        double leftSpace = tabPosition - segmentBackup.getX();
                                        double tabSpace = tabPosition - current.getBounds().getX();
                                        double remaining = tabAlign.intValue() != 4 && tabAlign.intValue() != 3
                                                ? bounds.getX() + bounds.getWidth() - tabPositionFromStart - width : tabWidth - width;
                                        k++;
                                        current = fragments.get(k);
                                        // When the fragment after the tab does not fit, an atomic
                                        // one ends the line after the tab. A longer one is split
                                        // to the remaining width, and k steps back by two so the
                                        // loop increment returns to the tab and handles it again
                                        // with the pieces that follow.
                                        if (remaining < 0.0) {
                                            if (current.isAtomic()) {
                                                lastIndex = k - 1;
                                                break lineLoop;
                                            }
                                            fragments.addAll(k, current.split(Math.abs(remaining)));
                                            fragments.remove(current);
                                            k -= 2;
                                            continue lineLoop;
                                        }
                                        // When the fragment does not fit under alignment values 2,
                                        // 3 or 4, the line ends before the tab.
                                        if (tabAlign.intValue() == 2 && segment.getWidth() < width
                                                || (tabAlign.intValue() == 4 || tabAlign.intValue() == 3) && remaining < width) {
                                            lastIndex = k - 2;
                                            break lineLoop;
                                        }
                                        // Collects the fragments after the tab, up to the next
                                        // tab, page marker or newline, while their running width
                                        // stays below the remaining space. Those fragments are
                                        // positioned as a group rather than one at a time.
                                        if (tabAlign.intValue() == 4 || tabAlign.intValue() == 3) {
                                            ArrayList<FragmentInfo> aligned = new ArrayList<>();
                                            double alignedWidth = 0.0;
                                            for (int j = k; j < fragments.size(); j++) {
                                                FragmentInfo candidate = fragments.get(j);
                                                if (candidate.getText().equals(Character.toString('\t'))
                                                        || candidate.getText().equals(Character.toString('\uf000'))
                                                        || candidate.getText().equals(Character.toString('\n'))) {
                                                    break;
                                                }
                                                alignedWidth += candidate.getWidth();
                                                if (!(remaining - alignedWidth > 0.0)) {
                                                    break;
                                                }
                                                aligned.add(candidate);
                                                candidate.setLine(line);
                                            }
                                            // Under value 4, a group narrower than the space left
                                            // of the stop is right-aligned into the band from the
                                            // original rectangle start to the stop. Line filling
                                            // then continues after the last grouped fragment.
                                            if (tabAlign.intValue() == 4 && alignedWidth < leftSpace) {
                                                alignFragments(aligned, STJc.RIGHT, false,
                                                        new Area(new Rectangle2D.Double(segmentBackup.getX(), segmentBackup.getY(), leftSpace,
                                                        segmentBackup.getHeight())));
                                                if (!aligned.isEmpty()) {
                                                    k = fragments.indexOf(aligned.get(aligned.size() - 1));
                                                }
                                                lastIndex = k;
                                                continue lineLoop;
                                            }
                                            // When the group does not fit on the near side of the
                                            // stop, the rectangle is restored and k steps back
                                            // one. The loop increment then returns to the fragment
                                            // after the tab, which is handled as ordinary text.
                                            if (tabAlign.intValue() == 4 && alignedWidth > leftSpace
                                                    || tabAlign.intValue() == 3 && leftSpace <= tabSpace && alignedWidth / 2.0 > leftSpace) {
                                                segment.setFrame(segmentBackup);
                                                k--;
                                                continue lineLoop;
                                            }
                                            // Under value 3, when half the group is wider than the
                                            // space from the tab to the stop, the group is
                                            // right-aligned within the whole original rectangle.
                                            if (tabAlign.intValue() == 3 && leftSpace >= tabSpace && alignedWidth / 2.0 > tabSpace) {
                                                alignFragments(aligned, STJc.RIGHT, false, new Area(segmentBackup));
                                                if (!aligned.isEmpty()) {
                                                    k = fragments.indexOf(aligned.get(aligned.size() - 1));
                                                }
                                                lastIndex = k;
                                                continue lineLoop;
                                            }
                                            // Otherwise the group is centered on the stop in a
                                            // band twice the smaller side distance wide. Example:
                                            // stop 300 with 100 on the near side gives a band from
                                            // 200 to 400.
                                            if (tabAlign.intValue() == 3) {
                                                double min = Math.min(leftSpace, tabSpace);
                                                Area centerArea = new Area(new Rectangle2D.Double(tabPosition - min,
                                                        line.getBounds2D().getY(), min * 2.0,
                                                        line.getBounds2D().getHeight()));
                                                alignFragments(aligned, STJc.CENTER, false, centerArea);
                                                if (!aligned.isEmpty()) {
                                                    k = fragments.indexOf(aligned.get(aligned.size() - 1));
                                                }
                                                lastIndex = k;
                                                continue lineLoop;
                                            }
                                        }
                                    }
                                    // A splittable fragment wider than the indented line is
                                    // replaced by pieces narrower than the full width. Stepping k
                                    // back one makes the loop try the first piece next.
                                    if (width > bounds.getWidth() - indent && !current.isAtomic()) {
                                        fragments.addAll(k, current.split(bounds.getWidth()));
                                        fragments.remove(current);
                                        k--;
                                        continue lineLoop;
                                    }
                                    // An atomic fragment wider than an unobstructed line would
                                    // never fit any line, so it is placed anyway at the line
                                    // start. Any whitespace fragments after it are laid out behind
                                    // it, and the line ends.
                                    if (bounds.getWidth() == segment.getWidth() && width > bounds.getWidth() && current.isAtomic()) {
                                        current.setLine(line);
                                        current.setBounds(segment.getBounds2D());
                                        lastIndex = k;
                                        for (int j = k + 1; j < fragments.size(); j++) {
                                            FragmentInfo following = fragments.get(j);
                                            if (!following.isWhitespace()) {
                                                break;
                                            }
                                            following.setLine(line);
                                            following.setBounds(new Rectangle2D.Double(line.getBounds2D().getX() + current.getWidth(),
                                                    line.getBounds2D().getY(), following.getWidth(),
                                                    line.getBounds2D().getHeight()));
                                            lastIndex = j;
                                        }
                                        break lineLoop;
                                    }
                                    // A fragment that fits is placed at the left edge of the
                                    // rectangle, which then shrinks from the left. Example:
                                    // rectangle x 100 width 300 and a 40-wide word leave x 140
                                    // width 260. A single space is placed even without room, so
                                    // spaces never wrap to the next line.
                                    if (segment.getWidth() >= width || current.isAtomic() && current.getText().equals(Character.toString(' '))) {
                                        current.setLine(line);
                                        current.setBounds(segment.getBounds2D());
                                        lastIndex = k;
                                        if (!current.isAnchored()) {
                                            maxHeight = Math.max(maxHeight, current.getHeight());
                                        }
                                        segment.setFrame(segment.getX() + width, segment.getY(), segment.getWidth() - width, segment.getHeight());
                                        continue lineLoop;
                                    }
                                    // The fragment does not fit the head rectangle, so that
                                    // rectangle is dropped and the next free rectangle to its
                                    // right is tried.
                                    segments.poll();
                                } while (segments.peek() != null);
                                // The fragment that found no room is kept off this line. For a
                                // footnote reference, the fragment before it is also handed to the
                                // next line, where it is placed again and its bounds are
                                // overwritten.
                                if (lastIndex == k) {
                                    lastIndex--;
                                }
                                if (current.getChild().getType() == ContentElement.ElementType.FootnoteReference) {
                                    lastIndex--;
                                }
                                break;
                            }
                            // A page or column marker ends the whole fragment pass. Its fragment
                            // index is stored in the hard break part, and in debug mode the marker
                            // is given a visible position at the current rectangle.
                            LayoutPart.Type breakType = current.getText().contains(Character.toString('\uf000')) ? LayoutPart.Type.HARDPAGEBREAK
                                    : LayoutPart.Type.HARDCOLUMNBREAK;
                            PositionedElement element = null;
                            if (DebugSettings.DEBUG) {
                                current.setLine(line);
                                current.setBounds(segments.peek() == null ? line.getBounds2D() : segments.peek());
                                element = current.createPart(0.0, spacing).getElement();
                                double x = bounds.getX();
                                double y = offsetY;
                                if (segments.peek() != null) {
                                    x = segments.peek().getX();
                                    y = segments.peek().getY();
                                }
                                element.setX(x);
                                element.setY(y);
                                current.setLine(null);
                                current.setBounds(null);
                            }
                            hardBreak = new SimpleLayoutPart(breakType, current.getChild(), element, fragments.indexOf(current));
                            break fragmentLoop;
                        }
                        // An anchored drawing inside the line is placed after the previous
                        // fragment. If placeDrawing refuses because the next word no longer fits,
                        // the line ends. The segments of the current line are not rebuilt, so the
                        // drawing's obstacle takes effect from the next line on.
                        if (!placeDrawing(fragments, k, line, segments.peek(), elementMap)) {
                            break;
                        }
                        available = computeAvailableArea(bounds, elementMap, ctx);
                    }
                    // When the tallest placed fragment differs from the assumed height, every
                    // placement on this line is cleared and the same line is computed again with
                    // that height. Example: assumed 12 with an 18-high word gives a second pass
                    // with an 18-high band, whose free area around drawings may differ.
                    if (maxHeight != -1.0 && maxHeight != lineHeight) {
                        // the line must be calculated again with the new height
                        for (int k = i; k <= lastIndex; k++) {
                            FragmentInfo placed = fragments.get(k);
                            placed.setLine(null);
                            placed.setBounds(null);
                        }
                        lineHeight = maxHeight;
                        i--;
                        DocXParserPlugin.LOGGER.debug("Zeile muss neu Berechnet werden !");
                        continue;
                    }
                    // The row advances by the tallest non-anchored fragment in i..lastIndex-1, or
                    // by the line height when that is zero. The line height is kept, so the next
                    // line starts from this line's height.
                    double rowHeight = lastIndex > i
                            ? fragments.subList(i, lastIndex).stream().mapToDouble(item -> item.isAnchored() ? 0.0 : item.getHeight()).max()
                            .getAsDouble() : 0.0;
                    i = lastIndex;
                    offsetY += rowHeight == 0.0 ? lineHeight : rowHeight;
                    isFirstLine = false;
                    continue;
                }
                // Path for a line whose free part is lower than the line: a text fragment stops
                // with a soft break once the band reaches the bottom of the free area. Otherwise
                // the layout moves down one line height and retries the same fragment.
                if (!fragment.isAnchored()) {
                    if (line.getBounds().getMaxY() >= available.getBounds2D().getMaxY()) {
                        softBreak = createSoftBreak(fragment, line, spacing, fragments.indexOf(fragment));
                        break;
                    }
                } else {
                    line = lineArea(available, bounds, offsetY, lineHeight, indent);
                }
                offsetY += lineHeight;
                // When drawings cover the whole width of the band, layout jumps to the top of the
                // free area below. If there is none, a soft break is created; an offset already
                // past that top is left unchanged and logged.
                if (line.getBounds2D().getWidth() == 0.0) {
                    Area below = lineArea(available, bounds, line.getBounds2D().getY() - bounds.getY(),
                            bounds.getY() + bounds.getHeight() - line.getBounds2D().getY(), indent);
                    new Area(available)
                            .subtract(new Area(new Rectangle2D.Double(bounds.getX(), bounds.getY() - below.getBounds2D().getY(),
                            bounds.getWidth(), bounds.getHeight())));
                    if (below.getBounds2D().getWidth() == 0.0) {
                        softBreak = createSoftBreak(fragment, line, spacing, fragments.indexOf(fragment));
                        break;
                    }
                    if (offsetY > below.getBounds2D().getY() - bounds.getY()) {
                        DocXParserPlugin.LOGGER.debug("Wrong offset calculation");
                    } else {
                        offsetY = below.getBounds2D().getY() - bounds.getY();
                    }
                }
                i--;
            }
        }
        // group the placed fragments by their line
        HashMap<Area, List<FragmentInfo>> lines = new HashMap<>();
        Area lastLine = null;
        List<FragmentInfo> firstLineFragments = null;
        // Fragments are grouped by the identity of their line Area, which all fragments placed on
        // one line share. The walk stops at the first unplaced fragment. The lowest line counts as
        // the last line only when layout stopped at a page marker or placed every fragment;
        // otherwise no line gets last-line treatment in justified alignment.
        for (FragmentInfo fragment : fragments) {
            List<FragmentInfo> lineFragments = lines.computeIfAbsent(fragment.getLine(), key -> new ArrayList<>());
            if (lines.size() == 1) {
                firstLineFragments = lineFragments;
            }
            if (fragment.getBounds() != null) {
                if (lastLine == null
                        || lastLine.getBounds2D().getY() < fragment.getLine().getBounds2D().getY() && !fragment.getText().equals("\uf000")) {
                    lastLine = fragment.getLine();
                }
                lineFragments.add(fragment);
                continue;
            }
            if (!fragment.getText().equals("\uf000")) {
                lastLine = null;
            }
            break;
        }
        // Each line is aligned on its own; list label handling applies only to the first line and
        // only when this pass starts at the paragraph start.
        for (List<FragmentInfo> lineFragments : lines.values()) {
            alignLine(lineFragments, paragraph.getAlignment(), lineFragments == firstLineFragments && firstLine && paragraph.hasListLabel(), lines.get(lastLine) == lineFragments);
        }
        // Tab leaders are filled after alignment because a tab's leader runs up to the aligned x
        // of the fragment that follows it.
        if (!DebugSettings.DEBUG) {
            fillTabLeaders(fragments, tabStops, bounds.getX() + bounds.getWidth());
        }
        // Builds parts for placed fragments in list order and inserts a LINEBREAK part whenever
        // the line bottom changes. Fragments on different line areas with the same bottom stay in
        // one row. Unplaced text fragments are gathered for the widow check.
        boolean reachedEnd = false;
        HashMap<Double, Double> leadingByY = new HashMap<>();
        Area previousLine = null;
        int lineCount = 1;
        List<FragmentInfo> unplaced = new ArrayList<>();
        for (int i = 0; i < fragments.size(); i++) {
            FragmentInfo fragment = fragments.get(i);
            Rectangle2D fragmentBounds = fragment.getBounds();
            if (fragmentBounds == null) {
                if (fragment.getTextMetrics() != null) {
                    unplaced.add(fragment);
                }
            } else {
                Area fragmentLine = fragment.getLine();
                if (previousLine != null && previousLine != fragmentLine && previousLine.getBounds2D().getMaxY() != fragmentLine.getBounds2D().getMaxY()) {
                    parts.add(new SimpleLayoutPart(LayoutPart.Type.LINEBREAK, fragment.getChild(), null, 0));
                    lineCount++;
                }
                previousLine = fragment.getLine();
                LayoutPart part = fragment.createPart(bounds.getX(), spacing);
                if (!fragment.isAnchored()) {
                    double y = fragmentBounds.getY();
                    if (fragment.getTextMetrics() != null) {
                        // The largest leading among the consecutive fragments that share this top
                        // is cached per top, so every fragment on a row uses the same leading and
                        // the baseline stays level.
                        Double maxLeading = leadingByY.get(fragmentBounds.getY());
                        if (maxLeading == null) {
                            maxLeading = 0.0;
                            for (int k = i; k < fragments.size(); k++) {
                                FragmentInfo other = fragments.get(k);
                                if (other.getBounds() == null || fragmentBounds.getY() != other.getBounds().getY()) {
                                    break;
                                }
                                if (other.getTextMetrics() != null) {
                                    maxLeading = Math.max(maxLeading.doubleValue(), other.getTextMetrics().getMetrics().getLeading());
                                }
                            }
                            leadingByY.put(fragmentBounds.getY(), maxLeading);
                        }
                        // Baseline: getHeight includes the line factor, so dividing restores the
                        // font's line height. Example: height 18 at factor 1.5 gives 12; with
                        // descent 3 and leading 1, the baseline is at top + 8. The text piece is
                        // placed by its top, the baseline minus the ascent.
                        y = fragmentBounds.getY() + fragmentBounds.getHeight() / spacing.getLineFactor() - fragment.getTextMetrics().getMetrics().getDescent() - maxLeading
                                - fragment.getTextMetrics().getMetrics().getAscent();
                    }
                    PositionedElement element = part.getElement();
                    // If an element refuses direct positioning, it is moved back to the origin and
                    // then by the target offsets instead.
                    try {
                        element.setX(fragmentBounds.getX());
                        element.setY(y);
                    } catch (IllegalStateException e) {
                        element.move(-element.getX(), -element.getY());
                        element.move(fragmentBounds.getX(), y);
                    }
                }
                parts.add(part);
                // True only when the last fragment in the list was placed, meaning the whole
                // paragraph fits.
                reachedEnd = i + 1 == fragments.size();
            }
        }
        // The hard break part comes after all placed parts, so layoutParagraph handles it after
        // the text that precedes it.
        if (hardBreak != null) {
            parts.add(hardBreak);
        }
        // A merged paragraph that placed nothing still gets its first fragment at the top-left of
        // bounds, whatever the space, so layout always makes progress. When more fragments remain,
        // a soft break with that fragment's run resumes after the forced piece.
        if (parts.isEmpty() && paragraph.isMerged()) {
            FragmentInfo fragment = fragments.get(0);
            Area line = lineArea(new Area(bounds), bounds, 0.0, fragment.getHeight(), isFirstLine && firstLineIndent > 0 ? firstLineIndent : !isFirstLine && firstLineIndent < 0 ? -1 * firstLineIndent : 0);
            fragment.setLine(line);
            fragment.setBounds(line.getBounds2D().getBounds2D());
            LayoutPart part = fragment.createPart(bounds.getX(), spacing);
            part.getElement().setX(bounds.getX());
            part.getElement().setY(bounds.getY());
            parts.add(part);
            if (fragments.size() != 1) {
                parts.add(new SimpleLayoutPart(LayoutPart.Type.SOFTBREAK, fragments.get(0).getChild(), null, 0));
            }
            reachedEnd = true;
        } else if (softBreak != null) {
            parts.add(softBreak);
        }
        // widow and orphan control
        if (paragraph.isWidowControl() && containsTextWithoutHardBreak(paragraph) && !paragraph.isPageBreakBefore() && !paragraph.isMerged() && ctx.getScope().isPageBreakable() && !reachedEnd) {
            if (lineCount == 1) {
                parts = new ArrayList<>();
                parts.add(createSoftBreak(fragments.get(0), new Area(), spacing, 0));
            } else {
                // Lays out the unplaced text fragments into the same bounds, ignoring drawings,
                // just to count how many lines they would need. Lines are counted by changes in
                // element y.
                List<LayoutPart> remainingParts = layoutFragments(unplaced, ctx, bounds, null, tabStops, firstLineIndent, true, paragraph);
                int remainingLines = 0;
                double lastY = 0.0;
                for (LayoutPart part : remainingParts) {
                    if (part.getElement() != null && part.getElement().getY() != lastY) {
                        lastY = part.getElement().getY();
                        remainingLines++;
                    }
                }
                // With at most one line left over and at most two placed, the whole paragraph
                // moves. With more placed lines, parts are dropped from the end back to the last
                // LINEBREAK, which becomes a soft break. That moves the last placed line to the
                // next page with the remainder, and any hard or soft break part at the end is
                // dropped with it.
                if (remainingLines <= 1 && lineCount <= 2) {
                    parts = new ArrayList<>();
                    parts.add(createSoftBreak(fragments.get(0), new Area(), spacing, 0));
                } else if (remainingLines <= 1) {
                    LinkedList<LayoutPart> trimmed = new LinkedList<>(parts);
                    while (trimmed.peekLast() != null) {
                        LayoutPart part = trimmed.pollLast();
                        if (part.getType() == LayoutPart.Type.LINEBREAK) {
                            trimmed.add(new SimpleLayoutPart(LayoutPart.Type.SOFTBREAK, part.getChild(), part.getElement(), part.getIndex()));
                            break;
                        }
                    }
                    parts = trimmed;
                }
            }
        }
        // Keep-lines-together without a hard break, or a widowed single line, moves an unfinished
        // paragraph as a whole. This applies only in page scope and for unmerged paragraphs.
        if ((paragraph.isKeepLinesTogether() && hardBreak == null || paragraph.isWidowControl() && lineCount == 1 && containsTextWithoutHardBreak(paragraph) && !paragraph.isPageBreakBefore()) && !reachedEnd && ctx.getScope() == RenderContext.RenderScope.page
                && !paragraph.isMerged()) {
            parts = new ArrayList<>();
            parts.add(createSoftBreak(fragments.get(0), new Area(), spacing, 0));
        }
        return parts;
    }

    /**
     * True when the paragraph has a text child and no page or column break; other break kinds are
     * ignored and an empty paragraph gives false.
     */
    private static boolean containsTextWithoutHardBreak(Paragraph paragraph) {
        boolean hasText = false;
        for (ContentElement child : paragraph.getChildren()) {
            if (child.getType() == ContentElement.ElementType.Text) {
                hasText = true;
                continue;
            }
            if (child.getType() == ContentElement.ElementType.Break) {
                BreakElement.BreakKind kind = ((BreakElement) child).getBreakType();
                if (kind != BreakElement.BreakKind.page
                        && kind != BreakElement.BreakKind.column) {
                    continue;
                }
                return false;
            }
        }
        return hasText;
    }

    /**
     * Positions an anchored drawing within the current line and registers it with the pending
     * elements. It returns false, leaving the drawing unplaced, only when the next non-blank
     * fragment would no longer fit the rectangle on the previous fragment's row; every other path
     * returns true.
     */
    private static boolean placeDrawing(List<FragmentInfo> fragments, int index, Area line, Rectangle2D segment,
            PendingElements elementMap) {
        FragmentInfo fragment = fragments.get(index);
        double nextWidth = 0.0;
        if (index > 0) {
            FragmentInfo previous = fragments.get(index - 1);
            // Looks ahead for the next fragment that is not anchored and not blank, to see whether
            // text can still follow the drawing on this line.
            while (index + 1 < fragments.size()) {
                index++;
                FragmentInfo next = fragments.get(index);
                if (!next.isAnchored() && !next.getText().trim().isEmpty()) {
                    nextWidth = next.getWidth();
                    break;
                }
            }
            if (segment != null && segment.getWidth() < nextWidth && previous.getBounds() != null && previous.getBounds().getY() == segment.getY()) {
                return false;
            }
            // When the previous fragment is not on this line, the drawing takes the rectangle
            // itself. Otherwise it sits at the end of the previous fragment, as wide as its
            // trailing width. Example: previous at x 100 width 40 with trailing width 8 gives x
            // 132 width 8.
            if (segment != null && (previous.getBounds() == null || previous.getBounds().getY() != line.getBounds2D().getY())) {
                fragment.setLine(line);
                fragment.setBounds(segment);
            } else if (previous.getBounds() != null) {
                fragment.setLine(previous.getLine());
                Rectangle2D previousBounds = previous.getBounds().getBounds2D();
                double width = previous.getWidth();
                double trailingWidth = previous.getTrailingWidth();
                fragment.setBounds(new Rectangle2D.Double(previousBounds.getX() + width - trailingWidth, previousBounds.getY(), trailingWidth, previousBounds.getHeight()));
            }
        } else {
            fragment.setLine(line);
            if (segment == null) {
                fragment.setBounds(line.getBounds2D());
            } else {
                fragment.setBounds(segment.getBounds2D());
            }
        }
        boolean place = true;
        Drawing drawing = (Drawing) fragment.getChild();
        if (elementMap != null) {
            // Only a drawing the pending elements accept is moved; without pending elements every
            // drawing is moved.
            place = elementMap.addElement(drawing);
        }
        if (place) {
            Rectangle2D fragmentBounds = fragment.getBounds();
            try {
                drawing.setX(fragmentBounds.getX());
                drawing.setY(fragmentBounds.getY());
            } catch (IllegalStateException e) {
                drawing.move(-drawing.getX(), -drawing.getY());
                drawing.move(fragmentBounds.getX(), fragmentBounds.getY());
            }
        }
        return true;
    }

    /**
     * Replaces the text of placed tab fragments with the leader characters of the tab stop.
     */
    public static void fillTabLeaders(List<FragmentInfo> fragments, TabStops tabStops, double maxX) {
        for (int i = 0; i < fragments.size(); i++) {
            FragmentInfo fragment = fragments.get(i);
            if (fragment.getBounds() != null && fragment instanceof TextFragment) {
                TextFragment tab = (TextFragment) fragments.get(i);
                if (tab.getText().equals(Character.toString('\t'))) {
                    int index = fragments.indexOf(tab);
                    double endX = maxX;
                    if (index + 1 < fragments.size() && fragments.get(index + 1).getBounds() != null) {
                        endX = fragments.get(index + 1).getBounds().getX();
                    }
                    String leader = tabStops.render(tab.getBounds().getX(), tab.getTextRun().getStyle(), tab.getTextRun().getBackgroundColor(), tab.getTextRun().getColor());
                    if (leader == null && tab.getTextMetrics().getFont().canDisplay(' ')) {
                        leader = " ";
                    }
                    if (leader != null) {
                        tab.setText(buildLeader(leader, endX - tab.getBounds().getX(), tab.getTextMetrics()));
                    } else {
                        tab.setText("");
                    }
                }
            }
        }
    }

    /**
     * Starts with two spaces and then inserts pattern characters, cycling through the pattern, in
     * front of the final space until the measured width reaches the target. Example: space and dot
     * each 3 wide with a target of 14 gives " ... ", 15 wide; the result can overshoot by one
     * character. When the font cannot show a space, only pattern characters are appended.
     */
    public static String buildLeader(String pattern, double width, TextMetrics metrics) {
        StringBuilder builder = new StringBuilder();
        boolean leadingSpace = false;
        boolean trailingSpace = false;
        int patternIndex = 0;
        boolean canDisplay = metrics.getFont().canDisplay(' ');
        while (metrics.getStringWidth(builder.toString()) < width) {
            if (!leadingSpace) {
                if (canDisplay) {
                    builder.append(" ");
                }
                leadingSpace = true;
                continue;
            }
            if (!trailingSpace) {
                if (canDisplay) {
                    builder.append(" ");
                }
                trailingSpace = true;
                continue;
            }
            if (canDisplay) {
                builder.insert(builder.length() - 1, pattern.charAt(patternIndex));
            } else {
                builder.append(pattern.charAt(patternIndex));
            }
            patternIndex = (patternIndex + 1) % pattern.length();
        }
        return builder.toString();
    }

    /**
     * Left alignment leaves the line as placed. For other alignments, the list label and its tab
     * are removed from the front, the rest are sorted by x, and trailing whitespace is dropped.
     * The remaining fragments' line areas form the alignment region. With a list label, that
     * region is narrowed to the bounds of the third fragment on the line.
     */
    private static void alignLine(List<FragmentInfo> fragments, STJc.Enum alignment, boolean hasListLabel, boolean lastLine) {
        if (!fragments.isEmpty() && !"left".equalsIgnoreCase(alignment.toString())) {
            List<FragmentInfo> aligned = new ArrayList<>(fragments);
            new ArrayList<>();
            if (hasListLabel) {
                aligned.remove(0);
                if (!aligned.isEmpty()) {
                    aligned.remove(0);
                }
            }
            aligned.sort(Comparator.comparingDouble(item -> item.getBounds().getBounds2D().getX()));
            for (int i = aligned.size() - 1; i >= 0 && aligned.get(i).isWhitespace(); i--) {
                aligned.remove(aligned.get(i));
            }
            Area area = null;
            for (FragmentInfo fragment : aligned) {
                if (area == null) {
                    area = fragment.getLine();
                    continue;
                }
                area.add(fragment.getLine());
            }
            if (hasListLabel && area != null) {
                area.intersect(new Area(fragments.get(2).getBounds()));
            }
            alignFragments(aligned, alignment, lastLine, area);
            return;
        }
    }

    /**
     * Repositions fragments inside the region. Center starts at half the free width; example:
     * region width 400 with content 300 starts 50 in. Right fills leftward from the right edge.
     * Justified spreads the free width evenly between the fragments. Trailing whitespace is set
     * aside first and then placed at the end of the last fragment. Left alignment or a null region
     * changes nothing.
     */
    private static void alignFragments(List<FragmentInfo> fragments, STJc.Enum alignment, boolean lastLine, Area area) {
        if (!"left".equalsIgnoreCase(alignment.toString()) && area != null) {
            List<FragmentInfo> aligned = new ArrayList<>(fragments);
            List<FragmentInfo> trailing = new ArrayList<>();
            for (int i = aligned.size() - 1; i >= 0 && aligned.get(i).isWhitespace(); i--) {
                trailing.add(aligned.get(i));
                aligned.remove(aligned.get(i));
            }
            if (aligned.isEmpty()) {
                return;
            }
            double sum = aligned.stream().mapToDouble(FragmentInfo::getWidth).sum();
            if ("center".equalsIgnoreCase(alignment.toString())) {
                double x = (area.getBounds2D().getWidth() - sum) / 2.0;
                for (FragmentInfo fragment : aligned) {
                    fragment.setBounds(new Rectangle2D.Double(area.getBounds2D().getX() + x, area.getBounds2D().getY(),
                            fragment.getWidth(), area.getBounds2D().getHeight()));
                    x += fragment.getWidth();
                }
            } else if ("right".equalsIgnoreCase(alignment.toString())) {
                Collections.reverse(aligned);
                double maxX = area.getBounds2D().getMaxX();
                double x = maxX;
                for (FragmentInfo fragment : aligned) {
                    if (fragment.isWhitespace() && x == maxX) {
                        continue;
                    }
                    fragment.setBounds(new Rectangle2D.Double(x - fragment.getWidth(), area.getBounds2D().getY(), fragment.getWidth(),
                            area.getBounds2D().getHeight()));
                    x -= fragment.getWidth();
                }
            } else if ("both".equalsIgnoreCase(alignment.toString()) || "lowKashida".equalsIgnoreCase(alignment.toString())
                    || "mediumKashida".equalsIgnoreCase(alignment.toString()) || "highKashida".equalsIgnoreCase(alignment.toString())) {
                // The last justified line is delegated with left alignment, which leaves the
                // positions from line filling unchanged.
                if (lastLine) {
                    alignFragments(aligned, STJc.Enum.forString("left"), true, area);
                    return;
                }
                // Example: region width 400 with three fragments totaling 340 gives gaps of 30, so
                // fragment two starts 30 after fragment one ends.
                double gap = (area.getBounds2D().getWidth() - sum) / (aligned.size() - 1);
                double x = 0.0;
                for (FragmentInfo fragment : aligned) {
                    fragment.setBounds(new Rectangle2D.Double(area.getBounds2D().getX() + x, area.getBounds2D().getY(),
                            fragment.getWidth(), area.getBounds2D().getHeight()));
                    x += fragment.getWidth() + gap;
                }
            }
            FragmentInfo last = aligned.get(aligned.size() - 1);
            double endX = last.getBounds().getX() + last.getBounds().getWidth();
            double y = last.getBounds().getY();
            double height = last.getBounds().getHeight();
            // All trailing whitespace fragments get the same x at the end of the last aligned
            // fragment, each with its own width; they are not laid out one after another.
            for (FragmentInfo fragment : trailing) {
                double width = fragment.getWidth();
                fragment.setLine(last.getLine());
                fragment.setBounds(new Rectangle2D.Double(endX, y, width, height));
            }
            return;
        }
    }

    /**
     * Calculates the area that is left for text after removing the wrapped drawings.
     */
    private static Area computeAvailableArea(Rectangle2D bounds, PendingElements elementMap, RenderContext ctx) {
        ContentBuffer buffer = new ContentBuffer();
        if (elementMap != null) {
            elementMap.applyTo(buffer);
        }
        List drawings = buffer.getDrawings();
        List<Area> obstacles = new ArrayList<>();
        for (Drawing drawing : (List<Drawing>) drawings) {
            if (drawing.getShapeProperties() != WrapType.NONE
                    && drawing.getShapeProperties() != WrapType.NONEONTOP) {
                Shape shape = new Rectangle2D.Double(0.0, 0.0, 0.0, 0.0);
                Shape drawingShape = drawing.getTranslatedShape(ctx);
                switch (drawing.getShapeProperties()) {
                    case POLYGON:
                    case THROUGH:
                    case TIGHT:
                        switch (drawing.getOutline()) {
                            case BOTHSIDE:
                                shape = drawingShape;
                                break;
                            case LEFT:
                                DocXParserPlugin.LOGGER.warn("TextWrapping not implemented yet.\tWrapping " + drawing.getShapeProperties()
                                        + "\tSide " + drawing.getOutline());
                                shape = new Rectangle2D.Double(drawingShape.getBounds2D().getX(), drawingShape.getBounds2D().getY(),
                                        bounds.getWidth() - drawingShape.getBounds2D().getX(), drawingShape.getBounds2D().getHeight());
                                break;
                            case RIGHT:
                                DocXParserPlugin.LOGGER.warn("TextWrapping not implemented yet.\tWrapping " + drawing.getShapeProperties()
                                        + "\tSide " + drawing.getOutline());
                                shape = new Rectangle2D.Double(drawingShape.getBounds2D().getX(), drawingShape.getBounds2D().getY(),
                                        drawingShape.getBounds2D().getWidth(), drawingShape.getBounds2D().getHeight());
                                break;
                            default:
                                break;
                        }
                        break;
                    case SQUARE:
                        switch (drawing.getOutline()) {
                            case BOTHSIDE:
                                shape = new Rectangle2D.Double(drawingShape.getBounds2D().getX(), drawingShape.getBounds2D().getY(),
                                        drawingShape.getBounds2D().getWidth(), drawingShape.getBounds2D().getHeight());
                                break;
                            case LEFT:
                                shape = new Rectangle2D.Double(drawingShape.getBounds2D().getX(), drawingShape.getBounds2D().getY(),
                                        bounds.getWidth() - drawingShape.getBounds2D().getX(), drawingShape.getBounds2D().getHeight());
                                break;
                            case RIGHT:
                                shape = new Rectangle2D.Double(drawingShape.getBounds2D().getX(), drawingShape.getBounds2D().getY(),
                                        drawingShape.getBounds2D().getWidth(), drawingShape.getBounds2D().getHeight());
                                break;
                            default:
                                break;
                        }
                        break;
                    case TOPANDBOTTOM:
                        shape = new Rectangle2D.Double(bounds.getX(), drawingShape.getBounds2D().getY(), bounds.getWidth(),
                                drawingShape.getBounds2D().getHeight());
                        break;
                    default:
                        break;
                }
                // The top and bottom insets are raised to at least 20 on the drawing itself, so
                // the larger distance stays on the drawing for later calls too.
                drawing.getInsets().top = Math.max(20, drawing.getInsets().top);
                drawing.getInsets().bottom = Math.max(20, drawing.getInsets().bottom);
                obstacles.add(expand(shape, drawing.getInsets()));
            }
        }
        Area area = new Area(bounds);
        for (Area obstacle : obstacles) {
            DocXParserPlugin.LOGGER.debug("interruptedElement = " + obstacle.getBounds2D());
            area.subtract(obstacle);
        }
        return area;
    }

    /**
     * Enlarges the shape by the given distances in each diagonal direction.
     */
    private static Area expand(Shape shape, Insets insets) {
        Area area = new Area(shape);
        if (insets.top != 0 || insets.left != 0) {
            Shape moved = AffineTransform.getTranslateInstance(-insets.left, -insets.top).createTransformedShape(shape);
            area.add(new Area(moved));
        }
        if (insets.top != 0 || insets.right != 0) {
            Shape moved = AffineTransform.getTranslateInstance(insets.right, -insets.top).createTransformedShape(shape);
            area.add(new Area(moved));
        }
        if (insets.bottom != 0 || insets.left != 0) {
            Shape moved = AffineTransform.getTranslateInstance(-insets.left, insets.bottom)
                    .createTransformedShape(shape);
            area.add(new Area(moved));
        }
        if (insets.bottom != 0 || insets.right != 0) {
            Shape moved = AffineTransform.getTranslateInstance(insets.right, insets.bottom)
                    .createTransformedShape(shape);
            area.add(new Area(moved));
        }
        return area;
    }

    /**
     * Splits a line area into the free rectangles from left to right.
     */
    public static List<Rectangle2D> splitIntoRectangles(Area area) {
        List<Rectangle2D> rectangles = new ArrayList<>();
        Area gaps = new Area(area.getBounds2D());
        gaps.exclusiveOr(area);
        if (gaps.getBounds2D().getWidth() == 0.0) {
            if (area.getBounds2D().getWidth() > 0.0) {
                rectangles.add(area.getBounds2D());
            }
        } else {
            Area inner = new Area(gaps.getBounds2D());
            inner.exclusiveOr(gaps);
            Rectangle2D left = new Rectangle2D.Double(area.getBounds2D().getX(), area.getBounds2D().getY(),
                    gaps.getBounds2D().getX() - area.getBounds2D().getX(), area.getBounds2D().getHeight());
            Rectangle2D right = new Rectangle2D.Double(gaps.getBounds2D().getX() + gaps.getBounds2D().getWidth(),
                    area.getBounds2D().getY(),
                    area.getBounds2D().getX() + area.getBounds2D().getWidth() - gaps.getBounds2D().getX()
                    - gaps.getBounds2D().getWidth(), area.getBounds2D().getHeight());
            if (left.getBounds2D().getWidth() > 0.0) {
                rectangles.add(left);
            }
            if (inner.getBounds2D().getWidth() != 0.0 && inner.getBounds2D().getWidth() != area.getBounds2D().getWidth()
                    && inner.getBounds2D().getHeight() == area.getBounds2D().getHeight()) {
                rectangles.addAll(splitIntoRectangles(inner));
            }
            if (right.getBounds2D().getWidth() > 0.0) {
                rectangles.add(right);
            }
        }
        return rectangles;
    }

    /**
     * Collects rows for the view. Each new row is placed below the rows already stored, at the
     * start y plus the height used so far.
     */
    private static class ParagraphIterator implements Iterator {
        private double x;
        private double usedHeight = 0.0;
        private double y;
        private double width;
        private double height;
        private ParagraphRow currentRow;
        private int childIndex = 0;
        private ParagraphView view;

        public ParagraphIterator(ParagraphView view, PageRect rect, PageBreakPosition start) {
            this.view = view;
            x = rect.getX();
            width = rect.getWidth();
            y = rect.getY();
            height = rect.getHeight();
            if (start == null) {
                start = new PageBreakPosition(0, 0);
            }
            currentRow = new ParagraphRow(view, start);
            currentRow.setX(x);
            currentRow.setY(y);
        }

        /**
         * Stores the finished row in the view, advances the used height by its height plus its
         * getIndex value, and opens a new row at the given position directly below.
         */
        public PageBreakPosition nextRow(PageBreakPosition position) {
            usedHeight += currentRow.getHeight() + currentRow.getIndex();
            view.addRow(currentRow);
            currentRow = new ParagraphRow(view, position);
            currentRow.setX(x);
            currentRow.setY(y + usedHeight);
            return position;
        }

        /**
         * Adds the last row unless the used height now exceeds the available height and the
         * section cannot grow. In that case the row's start position is returned so it can be laid
         * out again elsewhere. Example: height 100 with 90 used and a last row of 15 returns the
         * row's position.
         */
        private PageBreakPosition finish(boolean expandable) {
            usedHeight += currentRow.getHeight();
            if (usedHeight > height && !expandable) {
                return currentRow.getPageBreakPosition();
            }
            view.addRow(currentRow);
            currentRow = null;
            return null;
        }

        public PageBreakPosition addElement(PositionedElement element) {
            currentRow.addElement(element);
            return null;
        }

        @Override
        public boolean hasNext() {
            return childIndex < view.getParagraph().childCount();
        }

        public ContentElement nextChild() {
            return view.getParagraph().getChild(childIndex++);
        }

        @Override
        public Object next() {
            return nextChild();
        }
    }

    /**
     * A null resume position means the paragraph is complete and getNextRange returns null;
     * otherwise layout continues from a cell break at that position.
     */
    public static class ParagraphLayoutResult implements LayoutResult {
        private ParagraphView view;
        private PageBreakPosition nextPosition;
        private BreakElement.BreakKind breakKind;
        private boolean relayout;

        public ParagraphLayoutResult(ParagraphView view,
                PageBreakPosition nextPosition,
                BreakElement.BreakKind breakKind, boolean relayout) {
            this.view = view;
            this.nextPosition = nextPosition;
            this.breakKind = breakKind;
            this.relayout = relayout;
        }

        @Override
        public BreakElement.BreakKind getBreakKind() {
            return breakKind;
        }

        @Override
        public CellBreak getNextRange() {
            if (nextPosition == null) {
                return null;
            }
            return new CellBreak(view.getParagraph(), nextPosition, true);
        }

        public ParagraphView getParagraphView() {
            return view;
        }

        @Override
        public boolean needsRelayout() {
            return relayout;
        }

        @Override
        public Positioned getBlock() {
            return getParagraphView();
        }
    }

    /**
     * One entry of a fragment pass: a positioned element to add to the current row, or a marker
     * that ends a row, ends the pass or requests a new layout.
     */
    private interface LayoutPart {
        ContentElement getChild();

        PositionedElement getElement();

        int getIndex();

        Type getType();

        enum Type {
            TEXT,
            SOFTBREAK,
            RELAYOUT,
            HARDCOLUMNBREAK,
            HARDPAGEBREAK,
            LINEBREAK,
            OTHER
        }
    }

    /**
     * The index is the fragment index for hard breaks and placed fragments and 0 for line breaks
     * and relayout markers; layoutParagraph reads it only for hard breaks.
     */
    private static class SimpleLayoutPart implements LayoutPart {
        private final LayoutPart.Type type;
        private final ContentElement child;
        private final PositionedElement element;
        private int index;

        public SimpleLayoutPart(LayoutPart.Type type, ContentElement child, PositionedElement element, int index) {
            this.type = type;
            this.child = child;
            this.element = element;
            this.index = index;
        }

        @Override
        public ContentElement getChild() {
            return child;
        }

        @Override
        public PositionedElement getElement() {
            return element;
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public LayoutPart.Type getType() {
            return type;
        }
    }

    /**
     * Line and bounds stay null until placement; null bounds means the fragment is not on this
     * page, and every later pass relies on that.
     */
    private abstract static class AbstractFragment implements FragmentInfo {
        private final ContentElement child;
        private Area line;
        private Rectangle2D bounds;

        public AbstractFragment(ContentElement child) {
            this.child = child;
        }

        @Override
        public ContentElement getChild() {
            return child;
        }

        @Override
        public boolean isWhitespace() {
            return false;
        }

        @Override
        public boolean isAtomic() {
            return true;
        }

        @Override
        public Area getLine() {
            return line;
        }

        @Override
        public Rectangle2D getBounds() {
            return bounds;
        }

        @Override
        public void setLine(Area line) {
            this.line = line;
        }

        @Override
        public void setBounds(Rectangle2D bounds) {
            this.bounds = bounds;
        }

        @Override
        public boolean isAnchored() {
            return false;
        }

        @Override
        public double getTrailingWidth() {
            return 0.0;
        }

        @Override
        public TextMetrics getTextMetrics() {
            return null;
        }
    }

    /**
     * Its text is one private-use character that matches none of the tab, newline or break
     * markers, so the drawing passes through the text checks untouched. It is never split, because
     * it reports itself atomic and both split calls check that first.
     */
    private static class DrawingFragment extends AbstractFragment {
        private final PositionedElement element;
        private final int index;
        private final boolean anchored;

        public DrawingFragment(ContentElement child, int index, boolean anchored) {
            super(child);
            this.index = index;
            this.anchored = anchored;
            element = (PositionedElement) getChild();
        }

        @Override
        public double getWidth() {
            return element.getWidth();
        }

        @Override
        public double getHeight() {
            return element.getHeight();
        }

        @Override
        public String getText() {
            return Character.toString('\uf0ff');
        }

        @Override
        public LayoutPart createPart(double originX, ParagraphSpacing spacing) {
            return new SimpleLayoutPart(LayoutPart.Type.OTHER, getChild(), element, index);
        }

        @Override
        public List<FragmentInfo> split(double maxWidth) {
            throw new IllegalStateException("Graphic cann't be splitted");
        }

        @Override
        public boolean isAnchored() {
            return anchored;
        }

        /**
         * The full width is reported, so a drawing placed after another drawing starts at that
         * drawing's x.
         */
        @Override
        public double getTrailingWidth() {
            return getWidth();
        }
    }

    /**
     * One word or piece of a text run. The text lives in an array shared with the run's other
     * fragments; width is measured at construction and again on every setText. A fragment is
     * atomic when its text is a single character. Height is the font height times the line factor;
     * example: 12 at 1.5 gives 18.
     */
    private static class TextFragment extends AbstractFragment {
        private final TextElement textRun;
        private final String[] texts;
        private final int textIndex;
        private final TextMetrics textMetrics;
        private double width;
        private int textOffset;
        private int index;
        private boolean atomic;
        private double lineFactor;
        private boolean hyphenated = false;

        public TextFragment(TextElement textRun, TextMetrics textMetrics, String[] texts, int textIndex, int textOffset, int index,
                double lineFactor) {
            super(textRun);
            this.textRun = textRun;
            this.textMetrics = textMetrics;
            this.texts = texts;
            this.textIndex = textIndex;
            width = textMetrics.getStringWidth(this.texts[this.textIndex]);
            this.textOffset = textOffset;
            this.index = index;
            atomic = getText().length() == 1;
            this.lineFactor = lineFactor;
        }

        public TextElement getTextRun() {
            return textRun;
        }

        @Override
        public String getText() {
            return texts[textIndex];
        }

        /**
         * The piece's x is made relative to originX, and pieces that end with a split get a
         * trailing hyphen and are marked custom.
         */
        @Override
        public LayoutPart createPart(double originX, ParagraphSpacing spacing) {
            String suffix = hyphenated ? "-" : "";
            RowTextPiece piece = new RowTextPiece(getText()
                    + suffix, getWidth(), getBounds().getX() - originX, getTextRun(), getTextOffset(), spacing.getLineFactor());
            piece.setCustom(hyphenated);
            return new SimpleLayoutPart(LayoutPart.Type.TEXT, getTextRun(), piece, index);
        }

        /**
         * Returns the offset of this fragment within the text of its run.
         */
        private int getTextOffset() {
            int offset = this.textOffset;
            for (int i = 0; i < textIndex; i++) {
                offset += texts[i].length();
            }
            return offset;
        }

        @Override
        public TextMetrics getTextMetrics() {
            return textMetrics;
        }

        @Override
        public double getWidth() {
            return width;
        }

        @Override
        public boolean isWhitespace() {
            return getText().equals(Character.toString(' ')) || getText().equals(Character.toString('\n'));
        }

        @Override
        public boolean isAtomic() {
            return atomic;
        }

        /**
         * Cuts the trimmed text greedily into prefixes that measure narrower than maxWidth, with
         * at least one character each so the loop always advances. Example: "abcdef" with 10-wide
         * characters and a limit of 35 gives "abc" and "def". Every piece but the last is
         * hyphenated; all keep this fragment's index and base offset.
         */
        @Override
        public List<FragmentInfo> split(double maxWidth) {
            List<FragmentInfo> result = new ArrayList<>();
            List<String> pieces = new ArrayList<>();
            String piece;
            for (String rest = getText().trim(); !rest.isEmpty(); rest = rest.substring(piece.length())) {
                piece = "";
                for (int i = 1; i <= rest.length(); i++) {
                    String candidate = rest.substring(0, i);
                    if (!(textMetrics.getStringWidth(candidate) < maxWidth)) {
                        break;
                    }
                    piece = candidate;
                }
                if (piece.isEmpty()) {
                    piece = rest.substring(0, 1);
                }
                pieces.add(piece);
            }
            String[] splitTexts = pieces.toArray(new String[0]);
            int offset = getTextOffset();
            for (int i = 0; i < splitTexts.length; i++) {
                TextFragment fragment = new TextFragment(textRun, textMetrics, splitTexts, i, offset, index, lineFactor);
                if (i + 1 < splitTexts.length) {
                    fragment.hyphenated = true;
                }
                result.add(fragment);
            }
            return result;
        }

        @Override
        public double getHeight() {
            return textMetrics.getMetrics().getHeight() * lineFactor;
        }

        /**
         * Writes into the shared array, so the offsets of later fragments of the same run change
         * with the new text length.
         */
        public void setText(String text) {
            texts[textIndex] = text;
            width = textMetrics.getStringWidth(texts[textIndex]);
        }

        /**
         * For a word, only its last character's width counts, so a drawing placed after it
         * overlaps that character's position.
         */
        @Override
        public double getTrailingWidth() {
            if (isAtomic()) {
                return getWidth();
            }
            String lastChar = getText().substring(getText().length() - 1);
            return getTextMetrics().getStringWidth(lastChar);
        }

        @Override
        public String toString() {
            String text = texts[textIndex];
            if (text.length() == 1) {
                text = text + " (" + (int) text.charAt(0) + " )";
            }
            return "TextFragmentInformation{text=" + text + ", textIndex=" + textIndex + ", width=" + width + ", line=" + getLine()
                    + ", textField=" + getBounds() + ", textFragments=" + Arrays.toString(texts) + '}';
        }

        @Override
        public ContentElement getChild() {
            return getTextRun();
        }
    }

    /**
     * Common view of text and drawing fragments during layout. Bounds are null until the fragment
     * is placed. Every fragment placed on one line shares the same line Area instance, which the
     * grouping in layoutFragments depends on.
     */
    private interface FragmentInfo {
        ContentElement getChild();

        double getWidth();

        double getHeight();

        Rectangle2D getBounds();

        void setBounds(Rectangle2D bounds);

        Area getLine();

        void setLine(Area line);

        boolean isWhitespace();

        boolean isAtomic();

        String getText();

        LayoutPart createPart(double originX, ParagraphSpacing spacing);

        List<FragmentInfo> split(double maxWidth);

        boolean isAnchored();

        double getTrailingWidth();

        TextMetrics getTextMetrics();
    }
}
