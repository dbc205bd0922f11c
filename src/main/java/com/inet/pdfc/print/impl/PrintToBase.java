package com.inet.pdfc.print.impl;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.font.cache.FontCacheLocator;
import com.inet.logging.Logger;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.print.PrintToX;
import com.inet.pdfc.reporting.ExportFontCacheLocator;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.util.Pair;
import com.inet.report.ReportException;
import com.inet.report.cache.ReportCache;
import com.inet.report.output.DocumentOutput;
import com.inet.report.output.DocumentOutputStream;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.pdf.GraphicsPDF;
import com.inet.report.util.UnitUtils;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Baseclass for all export types.
 */
public abstract class PrintToBase extends PrintToX {
    /**
     * The logger
     */
    protected final static Logger LOGGER = PDFCCore.LOGGER_PRESENTER;

    /**
     * Indicator if the export progress is canceled
     */
    private boolean cancelled;

    /**
     * The initial value is FALSE, so get() never returns null and threads that never exported
     * report false.
     */
    protected static ThreadLocal<Boolean> export = new ThreadLocal<Boolean>() {
        protected Boolean defaultFlag() {
            return Boolean.FALSE;
        }

        @Override
        protected Boolean initialValue() {
            return defaultFlag();
        }
    };

    /**
     * indicates if the current thread is an export thread
     * 
     * @return true if currentThread is an export thread
     */
    public static boolean isExportThread() {
        // Unboxing is safe because initialValue always supplies a non-null Boolean.
        return export.get();
    }

    /** Page width **/
    private int pageWidth = 792;

    /** Page height **/
    private int pageHeight = 1121;

    /** Margin left **/
    private int marginLeft = 10;

    /** Margin top **/
    private int marginTop = 10;

    /** Margin right **/
    private int marginRight = 10;

    /** Margin bottom **/
    private int marginBottom = 10;

    /** First page of range to print, -1 for the first page **/
    private int fromPage = -1;

    /** Last page of range to print, -1 for the last page **/
    private int toPage = -1;

    /** The password for encryption. */
    protected String password;

    /**
     * Creates a new instance.
     *
     * @param painter to print
     * @param password for encryption
     */
    public PrintToBase(@Nonnull PrintPainter painter, @Nullable String password) {
        super(painter);
        this.password = password;
    }

    protected void printImpl(@Nonnull DocumentWriter docWriter, @Nonnull DocumentMetaData metaData) throws ReportException, IOException {

        // The current locator is wrapped only once. A locator that is already an
        // ExportFontCacheLocator is kept as it is, so repeated exports do not nest wrappers.
        FontCacheLocator locator = FontCacheLocator.get();
        if (!(locator instanceof ExportFontCacheLocator)) {
            FontCacheLocator.setFontCacheLocator(new ExportFontCacheLocator(locator));
        }
        // The cache type is written before ReportCache.getInstance() so that this call sees it. The change
        // stays in the current configuration after the export.
        ConfigurationManager.getInstance().getCurrent().put(ConfigKey.CACHE_TYPE.getKey(), "2");

        ReportCache.getInstance();
        // The stream is closed on every exit path, including cancellation and exceptions.
        try (OutputStream outputStream = getOutputStream()) {
            DocumentOutput documentOutput = new DocumentOutputStream(outputStream, false);
            docWriter.setOutput(documentOutput);

            PrintPainter painter = getPainter();
            final boolean autoSize = painter.isAutoSize();

            // The fields hold pixels and the writer expects twips. These locals shadow the fields:
            // locals are in twips, this.* fields are in pixels.
            int pageWidth = UnitUtils.pixelToTwips(this.pageWidth);
            int pageHeight = UnitUtils.pixelToTwips(this.pageHeight);
            int marginLeft = UnitUtils.pixelToTwips(this.marginLeft);
            int marginTop = UnitUtils.pixelToTwips(this.marginTop);
            int marginRight = UnitUtils.pixelToTwips(this.marginRight);
            int marginBottom = UnitUtils.pixelToTwips(this.marginBottom);
            // The layout is landscape when the pixel width exceeds the height. Right and bottom
            // margins are passed as 0.
            docWriter.setPageLayout(pageWidth, pageHeight, this.pageWidth > this.pageHeight, marginLeft, marginTop, 0, 0);

            Properties userProperties = new Properties();
            // A null or empty password adds no "upass" property.
            if (password != null && !password.isEmpty()) {
                userProperties.setProperty("upass", password);
            }
            // That's it for the docinfo data
            docWriter.setUserProperties(userProperties);
            docWriter.setMetaData(metaData);

            // create pages
            int pageCount = painter.calculatePages(this.pageWidth - this.marginLeft - this.marginRight, this.pageHeight - this.marginTop - this.marginBottom);
            // handle range
            // The IllegalStateException is unchecked, so it passes through export's ReportException
            // handler.
            checkPageRange(fromPage, toPage, pageCount);

            Layout layout = docWriter.getLayout();

            docWriter.startDocument();
            // Page indexes start at 0. fromPage -1 starts at 0. toPage is inclusive, so
            // setPrintRange(2, 4) prints indexes 2, 3 and 4, and pages is 3. A toPage of -1 runs
            // to pageCount.
            int currentPage = fromPage == -1 ? 0 : fromPage;
            int autoPageOffset = 0;
            int toPage = pageCount;
            if (this.toPage != -1) {
                toPage = this.toPage + 1;
            }
            int pages = toPage - currentPage;
            int pagePairIndex = 0;
            ResultPage lastLeft = null;
            ResultPage lastRight = null;
            // The larger page count of the two sides limits how far autoPageOffset may skip ahead.
            int absolutPageCount = Math.max(painter.getModel().getPageCount(true), painter.getModel().getPageCount(false));
            while (currentPage < toPage) {
                // Cancellation is only seen between pages. On cancel neither endDocument nor
                // fireFinish runs.
                if (cancelled) {
                    // we could not stop immediately so we are at least finished here
                    return;
                }

                if (autoSize) {
                    // When getPages returns null, the offset advances until a pair is found or the
                    // last index is reached. The offset is kept for later pages, so the painter
                    // prints currentPage + autoPageOffset.
                    Pair<ResultPage> currentPair = painter.getPages(currentPage + autoPageOffset);
                    while (currentPair == null && currentPage + autoPageOffset + 1 < absolutPageCount) {
                        autoPageOffset++;
                        currentPair = painter.getPages(currentPage + autoPageOffset);
                    }
                    if (currentPair != null) {
                        if (painter.isOneSideExport()) {
                            // The left page is preferred and the right page is the fallback.
                            ResultPage page = currentPair.get(true) != null ? currentPair.get(true) : currentPair.get(false);
                            int newPageWidth = page.getWidth() ;
                            int newPageHeight = page.getHeight() + painter.getHeaderAndFooterSize();
                            { //Always set new Margins and Pagesize

                                this.pageWidth = newPageWidth;
                                this.pageHeight = newPageHeight;
                                // Only the local twip margins are zeroed. The pixel margin fields
                                // keep their values.
                                marginLeft = 0;
                                marginTop = 0;
                                marginBottom = 0;
                                marginRight = 0;
                            }
                        } else {
                            // Only SideBySide
                            ResultPage left = currentPair.get(true);
                            ResultPage right = currentPair.get(false);
                            // it could be that left or right are null (when there are more pages on one side) so there is lastLeft/lastRight
                            if (left == null) {
                                // A missing side reuses the last page of that side, otherwise the
                                // opposite page, so both pages are non-null for the size
                                // computation.
                                left = lastLeft != null ? lastLeft : right;
                            }
                            if (right == null) {
                                right = lastRight != null ? lastRight : left;
                            }
                            // find max height
                            int maxHeight = Math.max(left.getHeight(), right.getHeight());
                            // Leaves a 30 pixel gap between the two pages.
                            int pairWidth = left.getWidth() + right.getWidth() + 30;
                            int newPageHeight = maxHeight + painter.getHeaderAndFooterSize();
                            // Add defined Margins
                            this.pageWidth = pairWidth + this.marginLeft + this.marginRight;
                            this.pageHeight = newPageHeight + this.marginTop + this.marginBottom;
                            lastLeft = left;
                            lastRight = right;
                        }
                        // Scales by 4/3 before converting to twips, for example 600 pixels becomes
                        // 800. Integer division truncates. The painter receives the same scaled
                        // size and a matching scale.
                        pageWidth = UnitUtils.pixelToTwips(this.pageWidth * 4 / 3);
                        pageHeight = UnitUtils.pixelToTwips(this.pageHeight * 4 / 3);
                        docWriter.setPageLayout(pageWidth, pageHeight, this.pageWidth > this.pageHeight, marginLeft, marginTop, 0, 0);
                        painter.setPageSize(this.pageWidth * 4 / 3, this.pageHeight * 4 / 3);
                        painter.setScale(4d / 3d);
                    }
                }

                // notify progress-listener
                fireNextPage(pagePairIndex, pages, currentPage, pageCount);
                docWriter.startPage();

                // white background
                Adornment adornment = new Adornment(0xFFFFFF);
                // The drawing area is the page in twips less the left/top and right/bottom
                // margins.
                Graphics2D graphics2D = layout.createGraphics(0, 0, pageWidth - marginLeft - marginRight, pageHeight - marginTop - marginBottom, adornment, null, null);
                // A GraphicsPDF is wrapped directly. Any other Graphics2D goes through adapt.
                if (graphics2D instanceof GraphicsPDF) {
                    graphics2D = new PdfGraphicsAdapter((GraphicsPDF)graphics2D);
                } else {
                    graphics2D = PdfGraphicsAdapter.adapt(graphics2D);
                }
                painter.print(graphics2D, currentPage + autoPageOffset);
                graphics2D.dispose();
                docWriter.endPage();
                currentPage++;
                pagePairIndex++;
            }

            if (cancelled) {
                // we could not stop immediately so we are at least finished here
                return;
            }
            // Runs only when all pages were written without cancellation.
            docWriter.endDocument();
            documentOutput.setGroupTree(null);
        }

        fireFinish();
    }

    @Override
    public boolean cancel() {
        // Only sets the flag, which printImpl checks at the next page boundary. It always reports
        // success.
        cancelled = true;
        return true;
    }

    /**
     * Set the format of the document.
     *
     * @param pageWidth pageWidth
     * @param pageHeight pageHeight
     * @param marginLeft marginLeft
     * @param marginTop marginTop
     * @param marginRight marginRight
     * @param marginBottom marginBottom
     */
    public void setPagelayout(int pageWidth, int pageHeight, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        // All values are in pixels. printImpl converts them to twips.
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
    }

    public void setPrintRange(int from, int to) {
        // Zero-based page indexes with an inclusive end. -1 means the first or last page
        // respectively.
        this.fromPage = from;
        this.toPage = to;
    }

    /**
     * Create the corrosponding outputstream.
     *
     * @return OutputStream
     * @throws IOException
     */
    protected abstract OutputStream getOutputStream() throws IOException;

}
