/*
 * Drives the RTF export through the page-renderer lifecycle. It owns the main buffer, the two
 * table buffers, the per-layer lists of page objects and the page geometry recorded by startPage.
 * setProperties picks the render mode, and startDocument then creates the RtfPageWriter, which
 * reads that render mode in its constructor, so the calls must come in that order. prepareOutput
 * and endPage open and flush each page through the page writer, and endDocument assembles tables,
 * info, margins and body once all pages are stored.
 */
package com.inet.report.rtf;

import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.graphics.AbstractPageRenderer;
import com.inet.report.graphics.DocumentInfo;
import com.inet.report.graphics.GraphicsProvider;
import com.inet.report.graphics.LayoutSettings;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.cache3.PageStore;

import java.util.ArrayList;
import java.util.Properties;

import javax.annotation.Nonnull;

public class RtfDocumentWriter extends AbstractPageRenderer {
    /**
     * Number of drawing layers per page; flushPageContent writes them from the highest index down
     * to 0.
     */
    static final int PAGE_LAYERS = 3;

    private RtfPageWriter pageWriter;

    @Nonnull
    private RtfImageBase renderMode;

    private RtfDocumentSettings settings;

    private DocumentInfo documentInfo;

    private RtfBorderWriter helper;

    private RtfFontTable textOutput;

    private RtfColorTable listLayout;

    /**
     * The same list instance is handed to the RtfColorTable built in the constructor, so both see
     * the same ids.
     */
    private ArrayList<Integer> listIds = new ArrayList<>();

    private PageStore exportHandler;

    private OutputBuffer mainStream;

    private OutputBuffer textStream;

    private OutputBuffer listStream;

    /**
     * One list per layer, each holding OutputBuffer or byte[] chunks that addObject appends to and
     * endPage flushes and empties.
     */
    private ArrayList<ArrayList<Object>> pageObjects = new ArrayList<ArrayList<Object>>(PAGE_LAYERS);

    private int pageWidth;
    private int pageHeight;
    private int topMargin;
    private int leftMargin;
    private int bottomMargin;
    private int rightMargin;
    private boolean landscape;

    public RtfDocumentWriter() {
        for (int i = 0; i < PAGE_LAYERS; i++) {
            pageObjects.add(new ArrayList<Object>());
        }
        // mainStream receives the header and later the assembled document; textStream and
        // listStream back the two tables and are copied into mainStream by writeDocumentHeader at
        // the end.
        mainStream = new OutputBuffer();
        textStream = new OutputBuffer();
        listStream = new OutputBuffer();

        textOutput = new RtfFontTable(textStream);
        listLayout = new RtfColorTable(listStream, listIds);
        helper = new RtfBorderWriter(this);
        // The settings get the same font table, so font lookups made during layout go through the
        // table that owns textStream.
        settings = new RtfDocumentSettings(textOutput);
    }

    // switches between the different rendergin modes.
    @Nonnull
    public RtfImageBase getRenderMode() {
        return renderMode;
    }

    @Override
    @Nonnull
    public LayoutSettings getTableWriter() {
        return settings;
    }

    @Override
    public void setDocumentInfo(DocumentInfo docInfo) {
        super.setDocumentInfo(docInfo);
        documentInfo = docInfo;
    }

    @Override
    public void setProperties(Properties properties) {
        super.setProperties(properties);
        settings.setProperties(properties);
        // Only an "editable" value of true selects the table renderer; null properties or any
        // other value select RtfDocumentWriter2.
        if (properties != null && Boolean.parseBoolean(properties.getProperty("editable"))) {
            renderMode = new RtfTableRenderer(this);
        } else {
            renderMode = new RtfDocumentWriter2(this);
        }
    }

    @Override
    public void startPage(int pageWidth, int pageHeight, boolean landscape, int topMargin, int leftMargin, int bottomMargin, int rightMargin) {
        super.startPage(pageWidth, pageHeight, landscape, topMargin, leftMargin, bottomMargin, rightMargin);
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.landscape = landscape;
        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
        this.bottomMargin = bottomMargin;
        this.rightMargin = rightMargin;
    }

    @Override
    public void begin(PageStore exportHandler) throws ReportException2 {
        super.begin(exportHandler);
        this.exportHandler = exportHandler;
    }

    @Override
    public void startDocument() throws ReportException2 {
        super.startDocument();
        if (ReportHelper.isDebug()) ReportHelper.debug("RTFDocumentWriter.startDocument");

        // The page writer's constructor writes the RTF header and paper size at once, using the
        // page size recorded so far and the render mode as it is now.
        pageWriter = new RtfPageWriter(this, documentInfo, mainStream);
    }

    @Override
    public void endDocument() throws ReportException2 {
        if (ReportHelper.isDebug()) ReportHelper.debug("RTFDocumentWriter.endDocument");

        // The tables, info group and body are only put together here, after every page has been
        // flushed into the page store.
        pageWriter.writeDocumentHeader(textStream, listStream, pageObjects, exportHandler);

        super.endDocument();
    }


    @Override
    public void prepareOutput() throws ReportException2 {
        super.prepareOutput();
        // Opens a fresh page buffer (with a page break before every page after the first) and
        // restarts the render mode's object numbering for the new page.
        pageWriter.startPage();
        renderMode.resetObjectIndex();
        renderMode.onEnd();
    }

    @Override
    public void endPage() throws ReportException2 {
        super.endPage();
        // Writes the collected layer objects into the page buffer, empties the layers and stores
        // the page.
        pageWriter.flushPageContent(pageObjects, exportHandler);
    }


    public int getPageWidth() {
        return pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public boolean isLandscape() {
        return landscape;
    }

    int getLeftMargin() {
        return leftMargin;
    }

    int getTopMargin() {
        return topMargin;
    }

    int getRightMargin() {
        return rightMargin;
    }

    int getBottomMargin() {
        return bottomMargin;
    }

    RtfPageWriter getPageWriter() {
        return pageWriter;
    }

    public RtfBorderWriter getHelper() {
        return helper;
    }

    public RtfColorTable getListLayout() {
        return listLayout;
    }

    RtfFontTable getTextOutput() {
        return textOutput;
    }

    /**
     * layerIndex must lie between 0 and PAGE_LAYERS - 1; objects in a higher layer are written
     * earlier on the page.
     */
    void addObject(int layerIndex, Object obj) {
        pageObjects.get(layerIndex).add(obj);
    }

    void writeDocumentPrefix(OutputBuffer outputBuffer) {
        // draw a DrawingObject
        outputBuffer.write(RtfUtil.DRAWING_OBJECT);
        // Anchor keywords follow the drawing-object prefix, using the page writer's current
        // horizontal and vertical anchors.
        pageWriter.writeAnchors(outputBuffer);
    }

    @Override
    public GraphicsProvider getRenderer() {
        // The renderer is whichever render mode setProperties selected.
        return this.getRenderMode();
    }
}
