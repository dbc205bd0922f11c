/*
 * Writes the RTF document frame around the per-page content. The constructor writes the RTF header
 * and paper size into the main buffer. Each page collects its layered drawing objects into its own
 * buffer, and the finished bytes go to the PageStore. At document end writeDocumentHeader appends
 * the two table buffers, list definitions and overrides, the info group and the margins to the
 * main buffer. It then puts that buffer in front of the first stored page and closes the last
 * page. Images are built here and queued on layer 0 of the owning writer.
 */
package com.inet.report.rtf;

import com.inet.report.ReportHelper;
import com.inet.report.graphics.DocumentInfo;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.cache3.PageStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class RtfPageWriter {
    private static final boolean DEBUG_FLAG = false;
    /**
     * Anchor kinds read by writeAnchors: positions relative to the page or to the margin.
     */
    static final int ANCHOR_PAGE = 0;
    static final int ANCHOR_MARGIN = 1;
    // eigentliche Texte
    static final byte[] HEADER_BYTES = ReportHelper.getBytes("{\\rtf1\\ansi\\pard\\plain\\uc0");
    // Farben
    static final byte[] COLOR_TABLE_BYTES = ReportHelper.getBytes("{\\colortbl");

    // Seitenkontrolle, Arbeitsweise
    private static final byte[] MARGIN_LEFT_BYTES = ReportHelper.getBytes("\\margl");
    private static final byte[] MARGIN_TOP_BYTES = ReportHelper.getBytes("\\margt");
    private static final byte[] MARGIN_RIGHT_BYTES = ReportHelper.getBytes("\\margr");
    private static final byte[] MARGIN_BOTTOM_BYTES = ReportHelper.getBytes("\\margb");
    private static final byte[] VIEW_KIND_BYTES = ReportHelper.getBytes("\\viewkind1");
    private static final byte[] DOBX_PAGE_BYTES = ReportHelper.getBytes("\\dobxpage");
    private static final byte[] DOBX_MARGIN_BYTES = ReportHelper.getBytes("\\dobxmargin");
    private static final byte[] DOBY_PAGE_BYTES = ReportHelper.getBytes("\\dobypage");
    private static final byte[] DOBY_MARGIN_BYTES = ReportHelper.getBytes("\\dobymargin");

    // Position einsprechend bemessen beziehen ...
    static final byte[] PHPG_BYTES = ReportHelper.getBytes("\\phpg");
    static final byte[] PHMRG_BYTES = ReportHelper.getBytes("\\phmrg");
    static final byte[] PVPG_BYTES = ReportHelper.getBytes("\\pvpg");
    static final byte[] PVMRG_BYTES = ReportHelper.getBytes("\\pvmrg");

    // Papiergröße:
    private static final byte[] PAPER_WIDTH_BYTES = ReportHelper.getBytes("\\paperw");
    private static final byte[] PAPER_HEIGHT_BYTES = ReportHelper.getBytes("\\paperh");
    private static final byte[] LANDSCAPE_BYTES = ReportHelper.getBytes("\\lndscpsxn");

    // Infos ueber das Dokument:
    private static final byte[] INFO_BYTES = ReportHelper.getBytes("{\\info");
    private static final byte[] TITLE_BYTES = ReportHelper.getBytes("{\\title ");
    private static final byte[] SUBJECT_BYTES = ReportHelper.getBytes("{\\subject ");
    private static final byte[] AUTHOR_BYTES = ReportHelper.getBytes("{\\author ");
    private static final byte[] KEYWORDS_BYTES = ReportHelper.getBytes("{\\keywords ");
    private static final byte[] COMMENT_BYTES = ReportHelper.getBytes("{\\comment ");
    private static final byte[] CREATE_TIME_BYTES = ReportHelper.getBytes("{\\creatime ");
    private static final byte[] REV_TIME_BYTES = ReportHelper.getBytes("{\\revtim ");
    private static final byte[] YEAR_BYTES = ReportHelper.getBytes("\\yr");
    private static final byte[] MONTH_BYTES = ReportHelper.getBytes("\\mo");
    private static final byte[] DAY_BYTES = ReportHelper.getBytes("\\dy");
    private static final byte[] HOUR_BYTES = ReportHelper.getBytes("\\hr");
    private static final byte[] MINUTE_BYTES = ReportHelper.getBytes("\\min");
    private static final byte[] SECOND_BYTES = ReportHelper.getBytes("\\sec");
    private static final byte CLOSE_BRACE = '}';
    // {info ...} {stylesheet ...} {list{list}{listtable}} }
    static final byte[] END_GROUP_BYTES = ReportHelper.getBytes("}}}\n");

    // Dokumentinformationen
    private static final byte[] DOC_COMMENT_BYTES = ReportHelper.getBytes("{\\doccomm ");
    private static final byte[] CREATOR_BYTES = ReportHelper.getBytes("Creator: ");

    /**
     * Ends with one extra brace, which closes the document group opened by HEADER_BYTES;
     * insertIntoPage falls back to that lone brace when a paragraph is already there.
     */
    private static final byte[] EMPTY_PAGE_BYTES = ReportHelper.getBytes("\n{\\pard\\fcs0 \\par}}");

    // Seitenkontrolle
    private static final byte[] PAGE_BREAK_BYTES = ReportHelper.getBytes("\\page\\pard\\par");
    /**
     * Prefix placed at the start of every page buffer after the first.
     */
    private static final byte[] PAGE_BREAK_END_BYTES = ReportHelper.getBytes("\\pard\\page\\par");

    /**
     * Written once, after the list definitions, and only when the list table buffer exists.
     */
    private static byte[] STYLESHEET_BYTES = ReportHelper.getBytes("{\\stylesheet{\\s6\\snext6 Frame contents;}}");

    /**
     * Both start at ANCHOR_PAGE, so writeAnchors emits page-relative keywords unless they are
     * changed.
     */
    private int horizontalAnchor = 0;
    private int verticalAnchor = 0;

    private RtfDocumentWriter settings;
    private DocumentInfo documentInfo;
    private RtfImageBase renderMode;
    private OutputBuffer mainStream;
    /**
     * Only in use while writeInfoGroup runs; it is created there and cleared at its end.
     */
    private transient OutputBuffer infoStream = null;
    private OutputBuffer pageStream;
    /**
     * Counts flushed pages; startPage uses it so that the first page gets no leading page break.
     */
    private int pageCounter = 0;
    private int stateCounter = 0;

    RtfPageWriter(RtfDocumentWriter settings, DocumentInfo documentInfo, OutputBuffer stream) {
        pageCounter = 0;
        this.settings = settings;
        this.documentInfo = documentInfo;
        // Captured once here, so a render mode set on the writer later is not seen by this object.
        this.renderMode = settings.getRenderMode();
        this.mainStream = stream;
        // The header must come first; writePageSetup reads the page size as it stands at this
        // moment.
        mainStream.write(HEADER_BYTES);
        writePageSetup();
    }

    protected void writeDocumentHeader(OutputBuffer innerStream, OutputBuffer outerStream, ArrayList<ArrayList<Object>> drawingObjects, PageStore documentStream) {
        // With a disabled render mode nothing is assembled, and the main buffer never reaches the
        // page store.
        if (!renderMode.isEnabled()) {
            return;
        }
        // Colortable
        innerStream.write(CLOSE_BRACE);
        innerStream.writeTo(mainStream);
        innerStream = null;
        outerStream.write(CLOSE_BRACE);
        outerStream.write(10);
        outerStream.writeTo(mainStream);
        outerStream = null;

        // Listendefinitionen
        RtfListStorage listLayout = renderMode.getPropertyList();
        OutputBuffer listStream = listLayout.getListTableRaw();
        if (listStream != null) {
            // Formats that report themselves used are skipped; each other non-null format adds its
            // definition to the list table and its entry to the override table.
            for (int i = 0; i < listLayout.getBulletFormats().size(); ++i) {
                RtfBulletFormat format = listLayout.getBulletFormat(i);
                if (format != null && !format.isUsed()) {
                    format.writeListDefinition(listStream);
                    format.writeOverride(listLayout.getOverrideTable());
                }
            }
            if (STYLESHEET_BYTES != null) {
                mainStream.write(STYLESHEET_BYTES);
            }
            listStream.write(CLOSE_BRACE);
            listStream.write(10);
            listStream.writeTo(mainStream);
            listStream = null;
        }

        OutputBuffer listOverrideTableStream = null;
        // The override table is written only when it has entries, whether or not a list table was
        // written.
        if (!listLayout.isOverrideTableEmpty()) {
            listOverrideTableStream = listLayout.getOverrideTable();
        }
        if (listOverrideTableStream != null) {
            listOverrideTableStream.write(CLOSE_BRACE);
            listOverrideTableStream.write(10);
            listOverrideTableStream.writeTo(mainStream);
            listOverrideTableStream = null;
        }

        // Order in the main stream: tables, list data, info group, margins, then the first page's
        // bytes.
        writeInfoGroup();

        // Kontrolldaten
        mainStream.write(MARGIN_LEFT_BYTES);
        mainStream.writeIntAsString(settings.getLeftMargin());
        mainStream.write(MARGIN_TOP_BYTES);
        mainStream.writeIntAsString(settings.getTopMargin());
        mainStream.write(MARGIN_RIGHT_BYTES);
        mainStream.writeIntAsString(settings.getRightMargin());
        mainStream.write(MARGIN_BOTTOM_BYTES);
        mainStream.writeIntAsString(settings.getBottomMargin());
        mainStream.write(VIEW_KIND_BYTES);

        writeDocumentBody(documentStream);
    }

    /**
     * Paper size comes from the writer when this page writer is built; the landscape keyword
     * appears only when the flag is set, and a newline ends the setup.
     */
    protected void writePageSetup() {
        mainStream.write(PAPER_WIDTH_BYTES);
        mainStream.writeIntAsString(settings.getPageWidth());
        mainStream.write(PAPER_HEIGHT_BYTES);
        mainStream.writeIntAsString(settings.getPageHeight());
        if (settings.isLandscape()) {
            mainStream.write(LANDSCAPE_BYTES);
        }
        mainStream.write(10);
    }

    private void writeInfoGroup() {
        infoStream = new OutputBuffer();
        infoStream.write(INFO_BYTES);

        // Each text field gets its own group only when it is non-null and non-empty.
        if (documentInfo.getTitle() != null && documentInfo.getTitle().length() > 0) {
            infoStream.write(TITLE_BYTES);
            infoStream.write(ReportHelper.getBytes(documentInfo.getTitle()));
            infoStream.write(CLOSE_BRACE);
        }
        if (documentInfo.getSubject() != null && documentInfo.getSubject().length() > 0) {
            infoStream.write(SUBJECT_BYTES);
            infoStream.write(ReportHelper.getBytes(documentInfo.getSubject()));
            infoStream.write(CLOSE_BRACE);
        }
        if (documentInfo.getAuthor() != null && documentInfo.getAuthor().length() > 0) {
            infoStream.write(AUTHOR_BYTES);
            infoStream.write(ReportHelper.getBytes(documentInfo.getAuthor()));
            infoStream.write(CLOSE_BRACE);
        }
        if (documentInfo.getKeywords() != null && documentInfo.getKeywords().length() > 0) {
            infoStream.write(KEYWORDS_BYTES);
            infoStream.write(ReportHelper.getBytes(documentInfo.getKeywords()));
            infoStream.write(CLOSE_BRACE);
        }
        // The company value is written into the comment group.
        if (documentInfo.getCompany() != null && documentInfo.getCompany().length() > 0) {
            infoStream.write(COMMENT_BYTES);
            infoStream.write(ReportHelper.getBytes(documentInfo.getCompany()));
            infoStream.write(CLOSE_BRACE);
        }
        // The application name goes into the document comment group, prefixed with "Creator: ".
        if (documentInfo.getApplication() != null && documentInfo.getApplication().length() > 0) {
            infoStream.write(DOC_COMMENT_BYTES);
            infoStream.write(CREATOR_BYTES);
            infoStream.write(ReportHelper.getBytes(documentInfo.getApplication()));
            infoStream.write(CLOSE_BRACE);
        }

        // The creation time is optional, but getPrinted must return a date, because the revision
        // time is always written without a null check.
        if (documentInfo.getCreated2() != null) {
            infoStream.write(CREATE_TIME_BYTES);
            writeDateTime(documentInfo.getCreated2());
        }

        infoStream.write(REV_TIME_BYTES);
        writeDateTime(documentInfo.getPrinted());

        infoStream.write(CLOSE_BRACE);
        infoStream.write(10);
        infoStream.writeTo(mainStream);
        infoStream = null;
    }

    /**
     * Uses the default time zone; the caller has already opened the group, and this method closes
     * it. Example: a date in March has Calendar.MONTH 2, which is written as \mo3.
     */
    private void writeDateTime(Date d) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(d);

        infoStream.write(YEAR_BYTES);
        infoStream.writeIntAsString(cal.get(Calendar.YEAR));
        infoStream.write(MONTH_BYTES);
        infoStream.writeIntAsString(cal.get(Calendar.MONTH) + 1);
        infoStream.write(DAY_BYTES);
        infoStream.writeIntAsString(cal.get(Calendar.DAY_OF_MONTH));
        infoStream.write(HOUR_BYTES);
        infoStream.writeIntAsString(cal.get(Calendar.HOUR_OF_DAY));
        infoStream.write(MINUTE_BYTES);
        infoStream.writeIntAsString(cal.get(Calendar.MINUTE));
        infoStream.write(SECOND_BYTES);
        infoStream.writeIntAsString(cal.get(Calendar.SECOND));

        infoStream.write(CLOSE_BRACE);
    }

    /**
     * When the render mode is disabled, no new page buffer is created.
     */
    protected void startPage() {
        if (!renderMode.isEnabled()) {
            return;
        }
        pageStream = new OutputBuffer();
        if (pageCounter > 0) {
            pageStream.write(PAGE_BREAK_END_BYTES);
        }
    }

    protected void flushPageContent(ArrayList<ArrayList<Object>> drawingObjects, PageStore documentStream) {
        // Layers run from the highest index down to 0, so with three layers layer 2 comes first,
        // then 1, then 0; within a layer insertion order is kept, and objects that are neither
        // OutputBuffer nor byte[] are dropped.
        for (int element = RtfDocumentWriter.PAGE_LAYERS - 1; element >= 0; --element) {
            for (int i = 0; i < drawingObjects.get(element).size(); ++i) {
                Object drawingObject = drawingObjects.get(element).get(i);
                if (drawingObject instanceof OutputBuffer) {
                    ((OutputBuffer) drawingObject).writeTo(pageStream);
                } else if (drawingObject instanceof byte[]) {
                    pageStream.write((byte[]) drawingObject);
                }
            }
        }
        // Emptying every layer makes the next page start with no leftover objects.
        for (int i = 0; i < RtfDocumentWriter.PAGE_LAYERS; ++i) {
            if (drawingObjects.get(i) != null) {
                drawingObjects.get(i).clear();
            }
        }

        // write the page stream to the document:
        ++pageCounter;
        documentStream.setGroupTree2(pageStream.toByteArray());
    }

    private void writeDocumentBody(PageStore documentStream) {
        // With no stored pages an error is logged and nothing is merged into the store.
        int pageCount = documentStream.getPageCount();

        if (pageCount < 1) {
            ReportHelper.error("rtf export : page count < 2 :" + (pageCount + 1));
            return;
        }

        // Pages in the store are numbered from 1; the main stream is put in front of page 1's
        // bytes and stored back as page 1, so this may run only once per document.
        byte[] pageBytes = documentStream.getPageData(1);
        mainStream.write(pageBytes);

        documentStream.setPageData2(mainStream.toByteArray(), 1);
        mainStream = null;

        // add an empty paragraph at end of document
        insertIntoPage(documentStream, EMPTY_PAGE_BYTES, -1, pageCount - 1);
    }

    /**
     * pageNumber is zero-based and insertPosition -1 means append. Example: a 100-byte page gets
     * the 19 bytes of EMPTY_PAGE_BYTES at position 100 for a 119-byte result, and the last copy
     * moves 0 bytes.
     */
    private void insertIntoPage(PageStore documentStream, byte[] stringToInsert, int insertPosition, int pageNumber) {
        byte[] pageBytes = documentStream.getPageData(pageNumber + 1);
        // Don't add the incomplete EMPTY_PAGE_BYTES after there was already a paragraph on the page
        if (RtfUtil.endsWithParagraph(pageBytes)) {
            stringToInsert = new byte[]{CLOSE_BRACE};
        }
        byte[] result = new byte[pageBytes.length + stringToInsert.length];
        if (insertPosition == -1) {
            insertPosition = pageBytes.length;
        }
        System.arraycopy(pageBytes, 0, result, 0, insertPosition);
        System.arraycopy(stringToInsert, 0, result, insertPosition, stringToInsert.length);
        System.arraycopy(pageBytes, insertPosition, result, insertPosition + stringToInsert.length, pageBytes.length - insertPosition);
        documentStream.setPageData2(result, pageNumber + 1);
    }

    void advanceState() {
        ++stateCounter;
    }

    int getHorizontalAnchor() {
        return horizontalAnchor;
    }

    int getVerticalAnchor() {
        return verticalAnchor;
    }

    /**
     * Anchor values other than ANCHOR_PAGE and ANCHOR_MARGIN emit nothing for that axis.
     */
    void writeAnchors(OutputBuffer outputBuffer) {
        if (horizontalAnchor == ANCHOR_PAGE) {
            outputBuffer.write(DOBX_PAGE_BYTES);
        } else if (horizontalAnchor == ANCHOR_MARGIN) {
            outputBuffer.write(DOBX_MARGIN_BYTES);
        }
        if (verticalAnchor == ANCHOR_PAGE) {
            outputBuffer.write(DOBY_PAGE_BYTES);
        } else if (verticalAnchor == ANCHOR_MARGIN) {
            outputBuffer.write(DOBY_MARGIN_BYTES);
        }
    }

    /**
     * picture must be a byte array, since it is cast without a check; a null picture is logged and
     * ignored.
     */
    void writeImage(Object picture, int x, int y, int width, int height, int foregroundColor, boolean b, int borderStyle, int top, int left, int bottom, int right) {
        if (picture == null) {
            ReportHelper.error("RendererRTF writeImageEx: picture == null");
            return;
        }

        // Calculate annotation bounding box
        int twipsWidth = width * 127 / 72;
        int twipsHeight = height * 127 / 72;
        int aX1 = x;
        int aY1 = y;

        byte[] pictureAsHex = RtfImageWriter.toHex((byte[]) picture);
        OutputBuffer outputBuffer = new OutputBuffer();

        // A border flag without a colour falls back to colour 0, so the border adjustment below
        // can apply.
        if (b && foregroundColor == -1) foregroundColor = 0;

        // borderStyle is adjusted only when there is a colour, a border side or the flag, and the
        // style is not 15. Example: 200 is capped to 150 and halved to 75, 100 becomes 50, and 0
        // or less becomes 15.
        if (foregroundColor != -1 && (top != 0 || bottom != 0 || left != 0 || right != 0 || b) && borderStyle != 15) {
            if (borderStyle > 150) borderStyle = 150;
            if (borderStyle > 75) borderStyle /= 2;
            else if (borderStyle <= 0) {
                borderStyle = 15;
            }
        }

        outputBuffer.write('{');
        outputBuffer.write(TextRunWriter.PARAGRAPH_RESET);

        // Example: width 100 with borderStyle 15 gives 145 when the flag is set and 130 otherwise;
        // the height is passed on without padding.
        int aX2 = b ? width + borderStyle * 3 : width + borderStyle * 2;
        TextRunWriter.writeText(outputBuffer, this);
        renderMode.getShapeProperties().writeCellPosition(outputBuffer, aX1, aY1, aX2, height, false, false);
        outputBuffer.write(TextRunWriter.DEFAULT_FONT_SIZE);

        outputBuffer.write(RtfImageWriter.picStartBytes);
        outputBuffer.writeIntAsString(twipsWidth);
        outputBuffer.write(RtfImageWriter.picHeightBytes);
        outputBuffer.writeIntAsString(twipsHeight);

        // write metafile data
        outputBuffer.write(RtfImageWriter.emfBlipBytes);

        // add the picture's RTFData to the document stream
        settings.addObject(0, outputBuffer);
        settings.addObject(0, pictureAsHex);
        settings.addObject(0, ReportHelper.getBytes("}\n\\par}"));
    }
}
