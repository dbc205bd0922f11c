/*
 * Translates layout callbacks into render commands queued on an HtmlPageRenderer. A single element
 * becomes a CellCommand and is laid out through a cell handler that is found in, or created for,
 * the current render session. A crosstab section gets a background cell first, and then each
 * member that is not suppressed is sent by its type code to the matching renderer method. Table,
 * row and page boundaries become StartTable, EndRow, EndTableCommand and EndTableElement commands,
 * so the renderer receives commands in the same order the layout manager calls these methods.
 */
package com.inet.report.html.render2;

import com.inet.report.CrossTab;
import com.inet.report.SubreportRef;
import com.inet.report.AbstractSection;
import com.inet.report.ReportElement;
import com.inet.report.TextElement;
import com.inet.report.JavaBeanElement;
import com.inet.report.LineElement;
import com.inet.report.EmbeddedPictureElement;
import com.inet.report.ReportException2;
import com.inet.report.ReportContainer;
import com.inet.report.TextElement2;
import com.inet.report.TextOrientable;
import com.inet.report.TextPropertyUtil;
import com.inet.report.CellLineFormat;
import com.inet.report.BoxElement;
import com.inet.report.CrosstabSection;
import com.inet.report.font2.ElementAttributes;
import com.inet.report.layout.element.BaseCell;
import com.inet.report.render.session.RenderSession;
import com.inet.report.layout.element.RowSource;
import com.inet.report.layout.element.SectionLayout;
import com.inet.report.layout.element.FormatCache;
import com.inet.report.crosstab.layout.GridSpec;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.Adornment2;
import com.inet.report.render.session.RenderSessionContext;

import java.awt.Insets;

import javax.annotation.Nonnull;

/**
 * The layout listener interface which connects the render writer with the layout manager.
 */
public class CommandEmitter implements LayoutListener {

    /**
     * Receives every command this emitter builds; the emitter keeps no other output state.
     */
    private final HtmlPageRenderer renderer;

    /**
     * Only read for isAutoSize, which decides where the EndCell command of a crosstab is placed.
     */
    private final GridSpec gridSpec;

    /**
     * Creates a new instance for the {@link HtmlPageRenderer}.
     *
     * @param renderer {@link HtmlPageRenderer}
     * @param gridSpec {@link GridSpec}
     */
    public CommandEmitter(HtmlPageRenderer renderer, GridSpec gridSpec) {
        this.renderer = renderer;
        this.gridSpec = gridSpec;
    }

    /** {@inheritDoc} */
    @Override
    public void writeElement(@Nonnull final ReportElement element, int relX, int relY, int width, int height, Adornment2 adornment,
            @Nonnull Insets insets) throws ReportException2 {
        // Both casts require the element to also implement CellLineFormat and TextOrientable; any
        // other element fails here with a ClassCastException before a command is built.
        Adornment style = renderer.buildDefaultStyle((CellLineFormat)element);
        int rotation = TextPropertyUtil.computeTextRotation((TextOrientable)element);
        int glyphOrientation = TextPropertyUtil.computeGlyphOrientation((TextOrientable)element);
        // The command takes the position and span given by the caller, not the element's own
        // coordinates, plus the hyperlink and format pattern read from the element's attributes.
        CellCommand cellElement =
            new CellCommand(relX, relY, width, height, adornment, style, insets, rotation, glyphOrientation, ElementAttributes.getHyperlink(element),
                ElementAttributes.getFormatPattern(element));

        BaseCell<? extends ReportElement> cell = resolveHandler(element);
        // Text elements are laid out as a box through the FormatCache view of their handler, and
        // all other elements go through layoutItem; both get the element's own height, not the
        // height passed to this method.
        if (element instanceof TextElement) {
            renderer.layoutBox((FormatCache)cell, element.getHeight(), cellElement);
        } else {
            renderer.layoutItem(cell, element.getHeight(), cellElement);
        }
    }

    /**
     * Looks up the handler the current render session already holds for the element, so repeated
     * calls for the same element use the session's handler.
     */
    static BaseCell<? extends ReportElement> resolveHandler(@Nonnull ReportElement element) {
        RenderSession context = RenderSessionContext.current();
        BaseCell<? extends ReportElement> cell = context.findCell(element);
        // When no handler is registered, a new one is built from the session with a null second
        // argument; the shown code does not register it.
        if (cell == null) {
            cell = SectionLayout.createElement(context, null, element);
        }
        return cell;
    }

    /** {@inheritDoc} */
    @Override
    public void writeCrosstab(@Nonnull CrosstabSection section, int x, int y, int width, int height, int pageHeight, @Nonnull final Adornment2 adornment)
            throws ReportException2 {
        // write background
        CellCommand background = new CellCommand(x, y, width, height, adornment, null, null, 0, 0, null, null);
        // The background cell has no cell style, no insets, no rotation and no link, only the
        // adornment passed in.
        renderer.addElement(background);

        // With auto size the background cell is closed at once, before any member is emitted;
        // otherwise the EndCell is added after the loop, so the members are emitted while the cell
        // is still open.
        if (gridSpec.isAutoSize()) {
            renderer.addElement(EndCell.INSTANCE);
        }

        // render the elements
        int count = section.getElementCount();
        for (int i = 0; i < count; i++) {
            final ReportElement reportElement = section.getElement(i);
            // Suppressed members are skipped. For every other member, duplicate suppression is
            // switched off on the element itself, and that change stays on the element after this
            // call.
            if (!ElementAttributes.isSuppressed(reportElement)) {
                reportElement.setSuppressIfDuplicate(false);
                // format element
                switch (reportElement.getType()) {
                case 35: {
                    // We cannot handle empty text elements in the latter code
                    TextElement2 textElement = (TextElement2)reportElement;
                    // The added empty paragraph stays on the element, so a later pass finds one
                    // paragraph and adds nothing.
                    if (textElement.getParagraphCount() == 0) {
                        textElement.addParagraph().addText("");
                    }
                    // Laid out with the full page height and no cell command.
                    renderer.layoutItem(resolveHandler(textElement), pageHeight, null);
                    break;
                }
                case 36:
                    // Gets the height left below the element: for example, a page height of 1000
                    // and an element y of 200 give 800.
                    renderer.layoutBox((FormatCache)resolveHandler(reportElement), pageHeight - reportElement.getY(), null);
                    break;
                case 37:
                case 38: {
                    AbstractSection shape = (AbstractSection)reportElement;
                    // offset of the enclosing section container
                    int offsetY = 0;
                    int offsetX = 0;
                    // Walks up the parent chain until the first ReportContainer and takes its x
                    // and y as the offset; a parent that is not a ReportElement ends the walk with
                    // both offsets at zero. The instanceof check runs before the cast in the loop
                    // step, so that cast cannot fail.
                    for (Object parent = shape.getParent(); parent != null; parent = ((ReportElement)parent).getParent()) {
                        if (parent instanceof ReportContainer) {
                            offsetY = ((ReportContainer)parent).getY();
                            offsetX = ((ReportContainer)parent).getX();
                            break;
                        }
                        if (!(parent instanceof ReportElement)) {
                            break;
                        }
                    }
                    // Type 37 is drawn as a line shape and type 38 as a text rectangle, each from
                    // the top-left to the bottom-right corner shifted by the container offset; for
                    // example, x 10, width 50 and offsetX 100 give 110 and 160.
                    if (shape.getType() == 37) {
                        renderer.drawShape(reportElement.getX() + offsetX, reportElement.getY() + offsetY, reportElement.getX() + reportElement.getWidth() + offsetX,
                            reportElement.getY() + reportElement.getHeight() + offsetY, (LineElement)reportElement, false);
                        break;
                    }
                    renderer.drawTextRect(reportElement.getX() + offsetX, reportElement.getY() + offsetY, reportElement.getX() + reportElement.getWidth() + offsetX,
                        reportElement.getY() + reportElement.getHeight() + offsetY, (BoxElement)reportElement, false);
                    break;
                }
                case 46:
                    // As with type 36, these rows are measured against the height left below the
                    // element, wrapped in a RowSource whose first argument is null.
                    renderer.measureNoteRow(new RowSource(null, (EmbeddedPictureElement)reportElement), pageHeight - reportElement.getY());
                    break;
                case 48:
                    renderer.measureTableRow(new RowSource(null, (SubreportRef)reportElement), pageHeight - reportElement.getY());
                    break;
                case 68:
                    // Canvas elements are drawn with no height or offset from this method; any
                    // other type code falls to default and emits nothing.
                    renderer.drawCanvas((JavaBeanElement)reportElement);
                    break;
                default:
                    break;
                }
            }
        }

        if (!gridSpec.isAutoSize()) {
            renderer.addElement(EndCell.INSTANCE);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void startTable(int x, int y, int[] colWidths, int[] rowHeights, Adornment style, String url, String toolTip) {
        // The column widths and row heights arrays are passed on as given.
        renderer.addElement(new StartTable(x, y, colWidths, rowHeights, style, url, toolTip));
    }


    /** {@inheritDoc} */
    @Override
    public void endPage() {
        // Adds the single shared EndTableElement instance, unlike endTable, which adds a new
        // command on each call.
        renderer.addElement(EndTableElement.INSTANCE);
    }

    /** {@inheritDoc} */
    @Override
    public void endTable() {
        // A fresh EndTableCommand is created for each table; when the builder applies it, it
        // starts a new row group.
        renderer.addElement(new EndTableCommand());
    }

    /** {@inheritDoc} */
    @Override
    public void endRow() {
        // The same shared EndRow instance marks every row end.
        renderer.addElement(EndRow.INSTANCE);
    }

    /** {@inheritDoc} */
    @Override
    public int measure(CrossTab crosstab) {
        // Passes zero for both trailing arguments and returns the renderer's result unchanged.
        return renderer.getBottomWithSpacing(crosstab, 0, 0);
    }

}
