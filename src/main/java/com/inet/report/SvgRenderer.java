/*
 * Turns report layout into SVG markup by appending to the inherited footerElements buffer; every
 * drawing method converts element coordinates to absolute ones with getXPosition and getYPosition
 * before writing. onPageStart writes the SVG header and, for the main report, opens a group
 * translated by the page margins, which writePage closes before writing the footer and handing the
 * buffer on. Saved layout states and element hooks record buffer lengths so that later output can
 * be cut back by truncation. Clip path ids come from a counter on the parent report when there is
 * one, and finishData patches stored pages with total-page-count labels.
 */
package com.inet.report;

import com.inet.lib.collections.ObjectList;
import com.inet.lib.layout2.ColorUtils;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.font.BulletChunk;
import com.inet.report.font.Chunk2;
import com.inet.report.font.ChunkLocation;
import com.inet.report.font.FontKey;
import com.inet.report.font.ImageChunk;
import com.inet.report.font.ListChunk;
import com.inet.report.font.TextChunk;
import com.inet.report.font2.ElementAttributes;
import com.inet.report.font2.TextWidths;
import com.inet.report.image.DecoderFactory;
import com.inet.report.image.ImageData;
import com.inet.report.image.PngConverter;
import com.inet.report.error.Messages;
import com.inet.report.layout.element.DisplayCell;
import com.inet.report.layout.element.BufferState;
import com.inet.report.layout.element.RowSource;
import com.inet.report.layout.element.SectionLayout;
import com.inet.report.layout.element.StateBase;
import com.inet.report.crosstab.layout.CellBorderRenderer;
import com.inet.report.crosstab.layout.CrosstabLayout;
import com.inet.report.crosstab.layout.CrosstabPager;
import com.inet.report.crosstab.layout.GridSpec;
import com.inet.report.crosstab.layout.TableBuilder;
import com.inet.report.crosstab.layout.TableBuilderFactory;
import com.inet.report.svg.SvgExport;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Serves both as the SVG-producing engine and as the TableBuilderFactory handed to CrosstabPager
 * in measureTable, so crosstab cells are built with this renderer.
 */
class SvgRenderer extends ReportEngine2<SvgRenderer> implements TableBuilderFactory {

    /**
     * Appended to the string from ListChunk.formatNumber in renderFormatted, so a number string s
     * is written as s followed by ". ".
     */
    private static final String LABEL_SEPARATOR = ". ";

    /**
     * Created in initData; renderRegion uses it first to compute an element's height and then to
     * write the element's text, so initData must run before any label is measured.
     */
    private transient RichTextLayouter layoutEngine2;

    /**
     * Buffer length recorded in beforeElement and markRowStart; onElementDone truncates back to
     * it, and drawElement inserts background rectangles at this offset so they come before, and
     * therefore under, the element's own SVG output.
     */
    private transient int savedBufferOffset;

    /**
     * Bullet chunks deferred by addRotatedText during layoutEngine2.writeText; flushRotatedText
     * writes them and resets this to null, so the list only lives for one renderRegion call.
     */
    private ArrayList pendingRotatedTexts = null;

    /**
     * Only read on the report that has no parent, because nextClipPathId increments the parent's
     * counter instead; reset to 0 in finishData of the main report.
     */
    private int clipPathCount;

    /**
     * Set in renderSubreport just before fillRect reads it as the fill colour.
     */
    private int fillStyle;

    /**
     * Copy constructor used by newInstance.
     */
    private SvgRenderer(SvgRenderer report) {
        super(report);
    }

    SvgRenderer(ReportEngine report) {
        setDocument(report);
    }

    @Override
    protected Graphics2D getGraphics() {
        // Each call returns a new StreamGraphics over the current footerElements, so anything
        // drawn through it, such as a chart in measureChart, lands in the page output.
        return new StreamGraphics(footerElements);
    }

    protected Graphics2D createTransformedGraphics(AffineTransform transform) {
        return new StreamGraphics(footerElements, transform);
    }

    @Override
    protected final void initData() throws ReportException2 {
        layoutEngine2 = RichTextLayouter.create(this);
    }

    @Override
    protected StateBase createState() {
        return new BufferState();
    }

    /**
     * Records the current buffer length so that a later restore can cut the output back to this
     * point.
     */
    @Override
    protected void onStateSaved(StateBase state) {
        ((BufferState)state).position = footerElements.size();
    }

    @Override
    protected void onStateRestored(StateBase state) {
        BufferState pbuf = (BufferState)state;
        // Restoring only truncates: with a saved position of 500 and a current size of 400, the
        // 100 missing bytes cannot be recreated, so an exception is thrown instead of padding.
        if (pbuf.position <= footerElements.size()) {
            footerElements.setLength(pbuf.position);
        } else {
            throw new RuntimeException("restore impossible, data lost");
        }
    }

    @Override
    protected boolean canRestore() {
        // Supported because onStateRestored only needs a length to truncate to.
        return true;
    }

    @Override
    protected void beforeElement(SectionLayout sectionLayout, int fromX) {
        super.beforeElement(sectionLayout, fromX);
        savedBufferOffset = footerElements.size();
    }

    @Override
    protected void onElementDone(SectionLayout sectionLayout, boolean empty) throws ReportException2 {
        // Drops everything written since the offset recorded in beforeElement or markRowStart
        // whenever the buffer has grown; the empty argument does not change this.
        if (savedBufferOffset < footerElements.size()) {
            footerElements.setLength(savedBufferOffset);
        }
    }

    @Override
    protected void markRowStart(SectionContainer section) {
        super.markRowStart(section);
        // Row starts reset the offset too, so drawElement's background insertion and onElementDone
        // both work relative to the latest row or element start.
        savedBufferOffset = footerElements.size();
    }

    @Override
    protected ReportEngine2 newInstance() {
        return new SvgRenderer(this);
    }

    @Override
    protected void finishData() throws ReportException2 {
        // Pages are patched with their page-count labels first; the clip id counter is reset only
        // afterwards and only on the main report, so the next run starts again at clippath_ID_0.
        writePageGroups();
        // reset clip path ids at the end of the main report
        if (isMainReport()) {
            clipPathCount = 0;
        }
    }

    @SuppressWarnings("unchecked")
    private void writePageGroups() throws ReportException2 {
        ObjectList pageList = getPageList();
        if (pageList == null || pageList.isEmpty()) {
            return;
        }
        // Kept true only while the stored pages are being rewritten and set back to false at the
        // end.
        setInitialized(true);
        Hashtable pages = new Hashtable();
        // sort the labels into their pages
        for (int i = 0; i < pageList.size(); i++) {
            TotalPageCountException e = (TotalPageCountException)pageList.get(i);
            if (e.getElement() != null) {
                Integer page = new Integer(e.getPage());
                ArrayList textLabels = (ArrayList)pages.get(page);
                if (textLabels == null) {
                    textLabels = new ArrayList();
                    pages.put(page, textLabels);
                }
                textLabels.add(e);
            }
        }
        int maxpages = pageWidth - pageHeight;
        // create new labels
        Enumeration keys = pages.keys();
        while (keys.hasMoreElements()) {
            Integer page = (Integer)keys.nextElement();
            // Only pages whose number is below the next page number are patched, i.e. pages that
            // have already been written.
            if (getNextPageNumber() > page.intValue()) {
                ArrayList textLabels = (ArrayList)pages.get(page);
                byte[] buffer = fetchPageData(page);
                footerElements = new OutputBuffer();

                // For a stored page of 1000 bytes, bytes 0 to 986 are copied, the labels are
                // written, and then bytes 987 to 999 are appended, so the labels' output lands
                // between the two copy calls.
                footerElements.write(buffer, 0, buffer.length - 13);
                for (int i = 0; i < textLabels.size(); i++) {
                    TotalPageCountException tpc = (TotalPageCountException)textLabels.get(i);
                    tpc.write(maxpages);
                }
                footerElements.write(buffer, buffer.length - 13, 13);
                // The rebuilt buffer replaces the stored page data for that page number.
                setPageBuffer(page.intValue(), footerElements);
            }
        }
        setInitialized(false);
    }

    @Override
    protected void onPageStart() {
        OutputBuffer df = footerElements;
        OutputBuffer hf = headerElements;
        boolean isMainReport = isMainReport();
        // Writes the page header into both the footer and the header buffers, using the data
        // context's page size together with pageWidth.
        SvgExport.writeHeader(df, hf, isMainReport, getDataContext().getPageWidth(), getDataContext()
                .getPageHeight(), pageWidth);
        if (isMainReport) {
            // The group opened here is closed by finishBuffer in writePage, which is likewise
            // limited to the main report, so every opened group is matched by a close.
            applyTransform(AffineTransform.getTranslateInstance(getDataContext().getMarginLeft(), getDataContext()
                    .getMarginTop()));
        }
    }

    @Override
    protected void writePage(boolean fillBackground) throws ReportException2 {
        if (isMainReport()) {
            // The margin group is closed before the footer is written, keeping the SVG nesting
            // consistent with onPageStart.
            finishBuffer();
            SvgExport.writeFooter(footerElements);
        }
        writePageBuffer(footerElements, getYPosition());
    }

    @Override
    protected void drawElement(SectionLayout sectionBuffer, int y, int height) {
        ReportContainer section = sectionBuffer.getReportElement();
        // The gap size selects the background type passed to writeRectFill; -1 means no background
        // is drawn.
        int type = sectionBuffer.getGapSize();
        // prepare background
        if (type != -1) {
            int color = -1;
            OutputBuffer backupBuffer = footerElements;
            // The background goes into a temporary buffer, which is then inserted at
            // savedBufferOffset in the real buffer, so it comes before the element output that is
            // already written there; footerElements is set back to the original buffer afterwards.
            footerElements = new OutputBuffer();
            int x = section.getX();
            int sectionY = section.getY();
            SvgExport.writeRectFill(footerElements, x, sectionY, y, height, color, type);
            backupBuffer.insert(savedBufferOffset, footerElements);
            footerElements = backupBuffer;
        }
    }

    @Override
    protected void afterElement(SectionLayout sectionBuffer, int fromX) {
        return;
    }

    @Override
    protected int measureLabel(TextElement2 element, int maxHeight) throws ReportException2 {
        // Labels and native fields both go through renderRegion, which draws the element and
        // returns its measured result.
        return renderRegion(element, maxHeight);
    }

    @Override
    protected int measureNativeField(TextElement element, int maxHeight) throws ReportException2 {
        return renderRegion(element, maxHeight);
    }

    @Override
    protected void drawShape(int x, int y1, int x2, int y2, LineElement line, boolean onBackground) {
        // shift the line by half of its thickness
        boolean horizontal = (x == x2) ? true : false;
        int type = line.getLineStyle();
        int width = line.getLineWidth();// thickness
        // A width below 1 is raised to 1, which then gives an offset of 1 / 2 = 0 because the
        // division is done in integers.
        if (width < 1) {
            width = 1;// set minimal line thickness
        }
        float offset = width / 2;
        // Line style 2 triples the offset: for width 5, offset = 5 / 2 = 2, which becomes 6; the
        // compound additions below truncate the float back to int.
        if (type == 2) {
            offset = 3 * offset;
        }
        if (horizontal) {
            x += offset;
            x2 += offset;
        } else {
            y1 += offset;
            y2 += offset;
        }
        // Only the x values are made absolute here; y1 and y2 are passed to writeLine as they are.
        x = x + getXPosition();// find the abs. x
        x2 = x2 + getXPosition();// find the abs. x
        int rot = line.getRotation();
        SvgExport.writeLine(footerElements, x, y1, x2, y2, type, width, rot);
    }

    @Override
    protected void drawTextRect(int x, int y, int x2, int y2, AbstractSection element, boolean onBackground) {
        OutputBuffer elemBuffer = footerElements;
        x = x + getXPosition();// find the abs. x
        x2 = x2 + getXPosition();// find the abs. x
        if (element instanceof BoxElement) {
            BoxElement text = (BoxElement)element;
            // border
            int borderWidth = text.getLineWidth();// thickness of the border
            // The border is centred on the box edge: with width 4, x = 100 and x2 = 300, adjust is
            // 2, borderX is 102 and wd is 300 - 102 - 2 = 196.
            int adjust = borderWidth / 2;
            // adjust start and length by half of border width
            int borderX = x + adjust;
            int borderY = y + adjust;
            int wd = x2 - borderX - adjust;
            int ht = y2 - borderY - adjust;
            // basic data
            int borderColor = TextWidths.getBottomPadding(text);
            int fillColor = TextWidths.getTopPadding(text);
            // semi-alpha border color for corner
            int cornerColor = borderColor;
            // The corner colour is the border colour with alpha 128 (about half opaque); when
            // there is no border colour it stays -1.
            if (borderColor != -1) {
                Color colorBorder = ColorUtils.fromPacked(borderColor);
                Color semiAlphaColor = new Color(colorBorder.getRed(), colorBorder.getGreen(), colorBorder.getBlue(),
                        128);
                cornerColor = ColorUtils.toPackedColor(semiAlphaColor);
            }
            int arcHeight = text.getCornerHeight();// height of the ellipse
            int arcWidth = text.getCornerWidth();// width of the ellipse
            // The corner sizes are halved into the radii used by writeRectBorder and
            // writeDropShadow, while writeRingPath below still gets the full corner sizes.
            arcHeight = arcHeight / 2;
            arcWidth = arcWidth / 2;
            int type = text.getLineStyle();
            // Style 0 draws no border line but still draws the fill.
            if (type == 0) {
                // No line color
                borderColor = -1;
            }
            // Ring path and drop shadow use the box enlarged by one border width; writeRingPath
            // returns bytes that are appended after the shadow, so the shadow sits between the
            // ring path's two parts.
            if (text.isRightLineVisible()) {
                // draw round corners over the straight lines
                int wd2 = wd + borderWidth;
                int ht2 = ht + borderWidth;
                byte[] buffer = SvgExport.writeRingPath(footerElements, nextClipPathId(), x, y, wd2, ht2, text
                        .getCornerHeight(), text.getCornerWidth());
                SvgExport.writeDropShadow(footerElements, x, y, wd2, ht2, cornerColor, arcHeight, arcWidth);
                footerElements.write(buffer);
            }
            // Double lines are two single-style borders: the outer one without fill, the inner one
            // inset by twice the border width on each side and carrying the fill.
            if (type == 2) {
                // use special double line rendering
                int offset = 2 * borderWidth;
                SvgExport.writeRectBorder(footerElements, borderX, borderY, wd, ht, borderWidth, 1,
                        borderColor, -1, arcWidth, arcHeight);
                // With borderWidth 20, offset is 40, so an outer width of 500 gives an inner width
                // of 420, and a radius of 30 drops to 30 - 40, clamped to 0.
                int wd2 = wd - 2 * offset;
                int ht2 = ht - 2 * offset;

                arcHeight = arcHeight - offset;
                if (arcHeight < 0) {
                    arcHeight = 0;
                }
                arcWidth = arcWidth - offset;
                if (arcWidth < 0) {
                    arcWidth = 0;
                }
                SvgExport.writeRectBorder(footerElements, borderX + offset, borderY + offset, wd2, ht2, borderWidth,
                        1, borderColor, fillColor, arcWidth, arcHeight);
            } else {
                // All other styles draw a single border with its fill in one call.
                SvgExport.writeRectBorder(footerElements, borderX, borderY, wd, ht, borderWidth, type, borderColor,
                        fillColor, arcWidth, arcHeight);
            }
        }
    }

    @Override
    protected int measureNoteRow(RowSource row, int width) {
        EmbeddedPictureElement note = (EmbeddedPictureElement)row.getCell();
        Image image = PictureHelper.getPictureImage(note);
        // The decoder's resolution is set on the row before drawImage, which depends on the row's
        // scaled size when it zooms the image.
        row.setImageResolution(PictureHelper.getEmbeddingDecoder(note));
        return drawImage(row, image);
    }

    /**
     * Draws a picture cell with its borders and returns its height; the buffer size is recorded
     * first so that any failure can remove partial output.
     */
    private int drawImage(RowSource row, Image image) {
        PictureElement element = row.getCell();
        OutputBuffer elemBuffer = footerElements;
        int size = elemBuffer.size();
        // crop image by pictures margins
        image = PictureHelper.cropImageByMargins(image, element);

        Rectangle targetArea = new Rectangle(element.getX(), element.getY(), element.getWidth(), element.getHeight());
        // calculate image size according to current row data
        Rectangle drawArea = PictureHelper.computeImageBounds(row, image, targetArea);

        // Moves the draw area's origin no further left or up than the target area and limits its
        // size to the target's size.
        drawArea.setBounds(Math.max(drawArea.x, targetArea.x), Math.max(drawArea.y, targetArea.y), Math.min(
                drawArea.width, targetArea.width), Math.min(drawArea.height, targetArea.height));

        // scale image according to current row data
        image = scaleImage(image, targetArea, drawArea);

        drawArea.x += getXPosition();
        drawArea.y += getYPosition();

        // calculate and set size of the crop target area
        int x = (int)targetArea.getX();
        int y = (int)targetArea.getY();
        int w = (int)targetArea.getWidth();
        int h = (int)targetArea.getHeight();
        x = x + getXPosition();
        y = y + getYPosition();

        // recalculate target area size if it is smaller than working area
        if (w < 0) {
            w = 0;
        }
        if (h < 0) {
            h = 0;
        }
        targetArea.setBounds(x, y, w, h);

        // Adjust the size of the frame to include the section outline
        int outlineWidth = 15; // thickness of the outline lines
        // The border frame reaches 15 units beyond each side: a width of 300 becomes 330 and x
        // moves 15 to the left.
        x = x - outlineWidth;
        y = y - outlineWidth;
        w = w + 2 * outlineWidth;
        h = h + 2 * outlineWidth;

        try {
            // draw image
            String clipPathId = nextClipPathId();
            SvgExport.writeCellBorders(footerElements, element, x, y, w, h, TextWidths
                    .getLineWidth2(element), clipPathId);

            // ignore small sizes
            if (!(image == null || targetArea.width < 15 || targetArea.height < 15)) {
                boolean isPixel = element.getBorderWidth() == 0;
                boolean isPixelTIFF = element.getBorderWidth() == 6;

                // When getBorderWidth returns 0 or 6 the image is used as it is; otherwise it is
                // zoomed by target size divided by scaled size and by 15, e.g. 3000 / 2 / 15 =
                // 100.
                if (!(isPixel || isPixelTIFF)) {
                    // Zoom image to requested area size
                    image = PictureHelper.getViewportImage(image, (int)Math.round((targetArea.getWidth() / row
                            .getScaledWidth()) / 15), (int)Math.round((targetArea.getHeight() / row.getScaledHeight()) / 15),
                            ElementAttributes.getAlignment(element), PictureHelper.getOffsetX(element));
                }
            }

            if (targetArea.getWidth() > 0 && targetArea.getHeight() > 0 && image != null) {
                // encode image
                Panel pane = new Panel();
                int width = (int)drawArea.getWidth();
                int height = (int)drawArea.getHeight();
                String id = element.getText2();
                try {
                    byte[] image1 = PngConverter.toPngBytes(image);
                    // If PNG conversion yields null, an "Encoding Error" text image rendered at
                    // the draw area size is written into the target area instead.
                    if (image1 != null) {
                        SvgExport.writeImage(footerElements, image1, id, drawArea);
                    } else {
                        byte[] buffer = PngConverter.renderToPngBytes(DecoderFactory.createWrappedTextImage(
                                "Encoding Error", width, height), width, height, pane); //$NON-NLS-1$
                        SvgExport.writeImage(footerElements, buffer, id, targetArea);
                    }
                } catch (Throwable e) {
                    if (ReportHelper.isDebug()) {
                        ReportHelper.debug(e);
                    }
                    byte[] buffer = null;
                    // On a conversion exception, writeImage is called with null bytes at the
                    // element's own unshifted position and the draw area size.
                    SvgExport.writeImage(footerElements, buffer, id, element.getX(), element.getY(), width, height);
                }
            }
        } catch (Throwable e) {
            // Any other failure stores its message on the document, prints the stack trace and
            // truncates the buffer to the size recorded at the start, removing the cell's partial
            // output.
            getDocument().setFileKey(e.getMessage());
            ReportHelper.printStackTrace(e);
            elemBuffer.setLength(size);
        }
        // Returns the target area's bottom relative to the current row: element y 500 and height
        // 600 with offsetY 0 give 1100, because getYPosition was added to y earlier and is
        // subtracted again here.
        return (int)(targetArea.getY() + targetArea.getHeight()) - getYPosition() - getOffsetY();
    }

    /**
     * Post-increments the parent's counter when there is a parent, so subreports share ids with
     * it; the first id is clippath_ID_0.
     */
    private String nextClipPathId() {
        int clipPathId;
        if (getParentReport2() != null) {
            clipPathId = ((SvgRenderer)getParentReport2()).clipPathCount++;
        } else {
            clipPathId = clipPathCount++;
        }
        return "clippath_ID_" + clipPathId;
    }

    @Override
    protected int measureChart(JFreeChartElement element) {
        final OutputBuffer df = footerElements;
        int size = df.size();
        // save offset position
        int x = getOffsetX();
        int y = getOffsetY();
        // set position to 0 so border is not relative to cursor
        setOffsetX(0);
        setOffsetY(0);
        drawBoxFrame(element);
        try {
            element.draw(getGraphics());
        } catch (Throwable e) {
            getDocument().setFileKey(e.getMessage());
            ReportHelper.printStackTrace(e);
            df.setLength(size);
        }
        // restore offset position
        setOffsetX(x);
        setOffsetY(y);
        // The returned height is the element's bottom edge and does not depend on what the chart
        // drew.
        return element.getY() + element.getHeight();
    }

    @Override
    protected int measureTableRow(RowSource row, int width) throws ReportException2 {
        // draw the pictures
        PictureElement element = row.getCell();
        Object data = null;
        // A ReportException2 leaves data as null, and the method then continues with decodeObject.
        try {
            data = getDataCursor().getGroupValue(false, element.getSection());
        } catch (ReportException2 e) {
            // ignore this for a usual database object
        }

        // not correct or empty
        ImageData blob = DecoderFactory.decodeObject(data);
        // Without decoded data the row gets height 0 and nothing is written.
        if (blob == null) {
            return 0;
        }
        // The image is requested at the element size divided by 15.
        Image image = blob.getImage(element.getWidth() / 15, element.getHeight() / 15);
        row.setImageResolution(blob);

        // Drawing default icon
        if (image == null) {
            String text = Messages.getMsg("UnknownBlobData");
            image = DecoderFactory.createWrappedTextImage(text, element.getWidth() / 15, element.getHeight() / 15);
            ReportHelper.error(text);
        }
        return drawImage(row, image);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void renderSubreport(ReportEngine2 subreport, ChartGroup ske, int height, boolean isOnDemandRendering,
            byte[] subreportResult) throws ReportException2 {

        // Draws the subreport frame and fill first, then either its captured output or, for
        // on-demand subreports, a label.
        OutputBuffer df = footerElements;
        int x = ske.getX();
        int y = ske.getY();
        int wd = ske.getWidth();
        onFieldRect(x, y, wd, height, ske);
        // fillStyle must be set here because fillRect reads the fill colour from this field.
        fillStyle = TextWidths.getTopPadding(ske);
        fillRect(x, y, wd, height);
        if (!ske.onDemand) {
            // writeGroupStart writes the opening of a group shifted to the subreport's absolute
            // position and returns the closing bytes, which are appended after the subreport
            // output; when the result is null the group is written empty.
            byte[] buffer = SvgExport.writeGroupStart(df, ske.x + getXPosition(), ske.y + getYPosition());
            // write buffer
            if (subreportResult != null) {
                df.write(subreportResult);
            } else {
                if (ReportHelper.isDebug()) {
                    ReportHelper.debug("Subreport data is null");
                }
            }
            df.write(buffer);
        } else {
            TextElement2 textElement = createSubreportLabel(ske);
            measureLabel(textElement, height);
        }
    }

    private void drawBoxFrame(ReportElement element) {
        // Uses the element's x and y fields directly and delegates to onFieldRect, which makes
        // them absolute.
        int x = element.x;
        int y = element.y;
        int wd = element.getWidth();
        int ht = element.getHeight();
        onFieldRect(x, y, wd, ht, element);
    }

    @Override
    protected void onFieldRect(int x, int y, int width, int height, CellLineFormat cell) {
        final OutputBuffer df = footerElements;
        // Converts to absolute coordinates, widens the frame by 15 units on each side as in
        // drawImage, and takes a new clip id for the borders.
        x = x + getXPosition();
        y = y + getYPosition();

        // Adjust the size of the frame to include the section outline
        int outlineWidth = 15; // thickness of the outline lines
        x = x - outlineWidth;
        y = y - outlineWidth;
        width = width + 2 * outlineWidth;
        height = height + 2 * outlineWidth;

        String clipPathId = nextClipPathId();

        int widthTop = TextWidths.getLineWidth2(cell);
        SvgExport.writeCellBorders(df, cell, x, y, width, height, widthTop, clipPathId);
    }

    @Override
    public final void drawBackground(Chunk2 chunk, int x, int y, int stripHeight) {
        final OutputBuffer df = footerElements;
        // Type 1 goes to renderText, 2 writes nothing, 3 is handled as a BulletChunk and 6 as an
        // ImageChunk; any other type writes nothing.
        switch (chunk.getChunkType()) {
        case 1:
            renderText(chunk, x, y, stripHeight, df);
            break;
        case 2:
            renderNoop(chunk);
            break;
        case 3:
            renderTypedElement(chunk, x, y);
            break;
        case 6:
            renderPicture(chunk, x, y, df);
            break;
        default:
        }
    }

    private void renderPicture(Chunk2 piece, int x, int y, OutputBuffer df) {
        ImageChunk chunk = (ImageChunk)piece;
        Image image = chunk.getImage();
        // Chunk sizes are multiplied by 15 before rendering; a rendering failure leaves the bytes
        // null, and writeImage is still called with them.
        int h = chunk.getHeight() * 15;
        int w = chunk.getWidth() * 15;
        byte[] image1;
        try {
            image1 = PngConverter.renderToPngBytes(image, w, h, null);
        } catch (Throwable t) {
            if (ReportHelper.isDebug()) {
                ReportHelper.debug(t);
            }
            image1 = null;
        }
        SvgExport.writeImage(df, image1, null, x + getXPosition(), y + getYPosition(), w, h);
    }

    private void renderTypedElement(Chunk2 piece, int x, int y) {
        BulletChunk chunk = (BulletChunk)piece;
        renderFormatted(chunk, x, y);
    }

    private void renderNoop(Chunk2 piece) {
    }

    private void renderText(Chunk2 piece, int x, int y, int stripHeight, OutputBuffer df) {
        int startX = x + getXPosition();
        int startY = y + getYPosition();
        // The rotation is read from the current element, which renderRegion sets before text is
        // written.
        final int rotation = TextPropertyUtil.computeTextRotation((TextOrientable)getCurrentElement());
        // At 180 degrees the start moves right by the chunk width: x 100 with width 400 starts at
        // 500.
        if (rotation == 180) {
            startX += piece.getWidth();
        }
        TextChunk text = (TextChunk)piece;
        FontKey font = text.getFontKey();
        SvgExport.writeTextWithStyle(df, text.getText(), startX, startY, rotation, font);
    }

    /**
     * Must run after layoutEngine2.writeText so that the bullets collected during writing are
     * emitted; index 1 writes a 75 by 75 rectangle, index 2 and any other index write 90 by 90
     * ellipses with different style arguments, each raised by the bullet size.
     */
    private void flushRotatedText() {
        if (pendingRotatedTexts != null) {
            for (ChunkLocation chunkLocation : (ArrayList<ChunkLocation>)pendingRotatedTexts) {
                int x = chunkLocation.getX();
                int y = chunkLocation.getY();
                BulletChunk chunk = chunkLocation.getChunk();
                switch (chunkLocation.getIndex()) {
                case 1:
                    SvgExport.writeRectFill(footerElements, x + getXPosition(),
                            y - chunk.getBulletSize() + getYPosition(), 75, 75, -1, 0);
                    break;
                case 2:
                    SvgExport.writeEllipse(footerElements, x + getXPosition(),
                            y - chunk.getBulletSize() + getYPosition(), 90, 90, 0, -1);
                    break;
                default:
                    SvgExport.writeEllipse(footerElements, x + getXPosition(),
                            y - chunk.getBulletSize() + getYPosition(), 90, 90, -1, 0);
                }
            }
            // recycle:
            pendingRotatedTexts = null;
        }
    }

    /**
     * Creates the list lazily on the first deferred bullet.
     */
    private void addRotatedText(BulletChunk chunk, int x, int y, int i) {
        if (pendingRotatedTexts == null) {
            pendingRotatedTexts = new ArrayList();
        }
        pendingRotatedTexts.add(new ChunkLocation(chunk, x, y, i));
    }

    private void renderFormatted(BulletChunk pos, int x, int y) {
        // Levels 5 to 9 are written immediately as formatted number text; every other level is
        // deferred with the level as its index, which selects the shape in flushRotatedText.
        switch (pos.getLevel()) {
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            FontKey holder = pos.getFont();
            String s = ListChunk.formatNumber(pos.getValue(), pos.getLevel());
            s = s + LABEL_SEPARATOR;
            int rotation = TextPropertyUtil.computeTextRotation((TextOrientable)getCurrentElement());
            // Without a font key, a debug message is logged and the text is written with a fixed
            // SANSSERIF font and fixed numeric style arguments.
            if (holder != null) {
                SvgExport.writeTextWithStyle(footerElements, s, x + getXPosition(), y + getYPosition(), rotation, holder);
            } else {
                if (ReportHelper.isDebug()) {
                    ReportHelper.debug("There should be a font context."); //$NON-NLS-1$
                }
                SvgExport.writeTextBlock(footerElements, s, x + getXPosition(), y + getYPosition(), rotation, "SANSSERIF", 0, 180, 0);
            }
            break;
        default:
            addRotatedText(pos, x, y, pos.getLevel());
        }
    }

    private void fillRect(int x, int y, int wd, int ht) {
        OutputBuffer df = footerElements;
        int fillColor = fillStyle;
        SvgExport.writeRectFill(df, x + getXPosition(), y + getYPosition(), wd, ht, -1, fillColor);
    }

    /**
     * Returns 0 without writing anything when the layout height is zero or negative; otherwise it
     * returns the result of layoutBox rather than the height.
     */
    int renderRegion(ReportElement e, int ht) throws ReportException2 {
        final OutputBuffer df = footerElements;
        int x = e.getX();
        int y = e.getY();
        int wd = e.getWidth();
        int height = layoutEngine2.layoutElement(e, ht, true);
        if (height <= 0) {
            return 0;
        }
        int res = layoutBox(x, y, wd, height, e, df);
        // Order matters: the clip opening is written first, the current element is set because the
        // text and bullet renderers read it, the text and bullets are written, and the clip's
        // closing parts come last.
        byte[][] clip = encodeRegion(df, e, height);
        setCurrentElement(e);
        onElementBox(0, 0, wd, height, e, df);
        layoutEngine2.writeText(e);
        flushRotatedText();
        SvgExport.writeAllParts(df, clip);
        return res;
    }

    /**
     * Writes a clipped rectangle with a new id and the element's text2 as tooltip, and returns the
     * parts that writeAllParts writes after the content.
     */
    private byte[][] encodeRegion(OutputBuffer df, ReportElement line, int ht) {
        int x = line.getX() + getXPosition();
        int y = line.getY() + getYPosition();
        int wd = line.getWidth();
        String tooltip = line.getText2();
        String id = nextClipPathId();

        return SvgExport.writeClippedRect(df, id, tooltip, x, y, wd, ht);
    }

    @Override
    protected void drawCanvas(JavaBeanElement pageBean) {
        final OutputBuffer df = footerElements;
        byte[][] clip = encodeRegion(df, pageBean, pageBean.getHeight());
        AffineTransform transform = null;
        // Subreports draw beans through a transform scaled by 15 and shifted by the negated
        // offsets; the main report uses none.
        if (!isMainReport()) {
            double dx = -getOffsetX();
            double dy = -getOffsetY();
            transform = new AffineTransform(15, 0, 0, 15, dx, dy);
        }

        StreamGraphics g;
        // Beans whose class name ends with JMathComponent get graphics whose create returns the
        // same object, so nested drawing shares this stream and transform.
        if (pageBean.getBeanClassName().endsWith("JMathComponent")) {
            g = new StreamGraphics(footerElements, transform) {
                @Override
                public Graphics create() {
                    return this;
                }
            };
        } else {
            g = new StreamGraphics(footerElements, transform);
        }
        try {
            pageBean.draw(g);
        } finally {
            // Disposed even when draw throws; the closing clip parts are written only after a
            // normal return.
            g.dispose();
        }

        SvgExport.writeAllParts(df, clip);
    }

    private void applyTransform(AffineTransform trans) {
        // Opens a transformed group that finishBuffer closes.
        SvgExport.writeGroupTransform(footerElements, trans);
    }

    private void finishBuffer() {
        SvgExport.writeGroupEnd(footerElements);
    }

    @Override
    public boolean allowsReflow() {
        return true;
    }

    @Override
    protected boolean usesVisitors() {
        return true;
    }

    @Override
    protected int getXPosition() {
        return super.getXPosition();
    }

    @Override
    protected int getYPosition() {
        return super.getYPosition();
    }

    @Override
    protected int measureTable(DisplayCell cell, int width) throws ReportException2 {
        // Crosstabs are paged with this renderer as both engine and table factory, with no auto
        // size, no filling of empty cells and sizes from SpacingCalculator.
        return new CrosstabPager().layoutPages(cell, width, this, this, new GridSpec() {
            @Override
            public boolean isAutoSize() {
                return false;
            }

            @Override
            public boolean isFillEmpty() {
                return false;
            }

            @Override
            public int getSize(int length, boolean col) {
                return SpacingCalculator.computeSpacing(length, col);
            }
        });
    }

    @Override
    public TableBuilder createTable(CrossTab crossTab, CrosstabLayout layout, GridSpec gridSpec) {
        // Cells are drawn by CellBorderRenderer through a GraphicsShapeRenderer over this
        // renderer.
        return new CellBorderRenderer(crossTab, layout, new GraphicsShapeRenderer(this));
    }
}
