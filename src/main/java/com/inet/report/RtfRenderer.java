/*
 * Converts a laid-out report into an RTF byte stream. Layout callbacks from the ReportEngine2 base
 * class (measure, draw, write and the before/after element hooks) append RTF control words for
 * frames, borders, drawing objects, pictures and styled text to three per-page section lists, and
 * writePage joins those lists into one buffer per page. The font, color, list and list-override
 * tables grow while pages are produced. finishData closes them, prepends them to the header
 * together with document info and margins, and appends the closing group to the last page.
 * Subreport instances made by newInstance share the main report's tables, caches and document
 * parts, and send list and frame-position bookkeeping to the parent, so the font and color indexes
 * a subreport writes refer to the main report's tables. Rollback works by recording the section
 * list sizes and the current attribute and color state, then truncating back to them when an
 * element or subreport is discarded.
 */
package com.inet.report;

import com.inet.config.Configuration;
import com.inet.lib.collections.IntKeyMap;
import com.inet.lib.collections.IntStack;
import com.inet.lib.collections.ObjectList;
import com.inet.lib.layout2.ColorUtils;
import com.inet.lib.layout2.SystemProps;
import com.inet.report.biff.ImageUtils;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.biff.ReportConstants;
import com.inet.report.chart.style.PiePlotStyle;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.BulletChunk;
import com.inet.report.font.Chunk2;
import com.inet.report.font.FontKey;
import com.inet.report.font.ImageChunk;
import com.inet.report.font.LineBreakChunk;
import com.inet.report.font.ListChunk;
import com.inet.report.font.TextChunk;
import com.inet.report.error.Messages;
import com.inet.report.image.DecoderFactory;
import com.inet.report.image.GraphicsEncoder;
import com.inet.report.image.ImageData;
import com.inet.report.image.ImageEncoder;
import com.inet.report.image.ImageIODecoder;
import com.inet.report.image.PngConverter;
import com.inet.report.image.RenderEngine;
import com.inet.report.layout.BorderUtil;
import com.inet.report.font2.ElementAttributes;
import com.inet.report.layout.FontProvider;
import com.inet.report.layout.FontResolver;
import com.inet.report.crosstab.layout.CrosstabCellRenderer;
import com.inet.report.crosstab.layout.CrosstabLayout;
import com.inet.report.crosstab.layout.CrosstabPager;
import com.inet.report.crosstab.layout.GridSpec;
import com.inet.report.crosstab.layout.TableBuilder;
import com.inet.report.crosstab.layout.TableBuilderFactory;
import com.inet.report.layout.element.DisplayCell;
import com.inet.report.layout.element.RowSource;
import com.inet.report.layout.element.SectionLayout;
import com.inet.report.layout.element.StateBase;
import com.inet.report.rtf.FontCharsetRegistry;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Renders a report to RTF.
 */
public class RtfRenderer extends ReportEngine2 implements TableBuilderFactory {
    static final boolean UNUSED_FLAG_1 = true;
    static final boolean UNUSED_FLAG_2 = true;
    private static final boolean UNUSED_FLAG_3 = true;
    /**
     * Set and cleared by setInTable while drawBackground handles list begin and end chunks. While
     * it is true, writeAbsolutePosition does not call writeFrameStart.
     */
    private boolean inTable;
    /**
     * True while a field element whose interpretation resolves to 3 is laid out. In its no-border
     * branch, drawCellContent then writes no frame position for unrotated content.
     */
    private boolean inFrame;

    static final double DEFAULT_SCALE = 1.0;

    private static final boolean UNUSED_FLAG_4 = false;

    private static final String EMF_EXTENSION = "emf";

    /**
     * The image converter.
     */
    private RenderEngine encoder;

    private static final String EMF_NAME = "emf";

    private static final String EMF_MIME = "emf";

    /**
     * When true, encoded pictures are reused: the direct-page path of writeImageElementTo keys
     * imageCache by the clipped image's hashCode, and the stub path keys pictureCache by the image
     * object itself.
     */
    private static boolean USE_CACHE = true; // cache the encoded images
    /**
     * True only between the frame and the end of the text written by layoutElementInto. While set,
     * writeImageElementTo adds \piccrop tags for the positive values in pictureCrop.
     */
    private boolean inCell = false;
    /**
     * Marker for both "no color" and "not found". toColorIndex returns it for transparent colors,
     * and it is compared against the result of indexOf lookups in the color and font lists.
     */
    static final int NO_VALUE = -1;

    /**
     * Static, so all instances share it. Each constructor overwrites the three slots from the
     * configuration, and mapFontName substitutes slot i when a name matches position i of
     * ReportConstants.FONT_FAMILY_NAMES.
     */
    private static String[] defaultFontNames = new String[3];
    /**
     * Upper-case names checked by isBoldFont. A match lets createField give a field font (type 36)
     * that has zero leading the DEFAULT_LEADING value.
     */
    private static final String[] UNICODE_FONT_NAMES = { "ARIAL UNICODE MS" };
    private static final int DEFAULT_LEADING = 17;
    /**
     * When true, scaleBorderWidth doubles single, dashed and dotted border widths instead of
     * passing them through unchanged.
     */
    private static boolean SCALE_BORDER_WIDTH = false;
    private static final boolean UNUSED_FLAG_5 = false;
    static final boolean EMIT_FONT_CHARSET = true;
    /**
     * Initial capacity for the new OutputBuffer that measureLabel and measureNativeField create
     * when the current buffer is missing or already holds data.
     */
    private static final int DEFAULT_LINE_BUFFER = 80;
    /**
     * Set while a chart is rendered in measureChart. isDebugImages returns this flag, so any
     * RenderEngine created in that time receives true as its debug argument.
     */
    private boolean imageFlag1;
    /**
     * Set during chart rendering when the chart's plot style is a pie style. Exposed through
     * isImageFlag2.
     */
    private boolean imageFlag2;
    /**
     * Set for the duration of drawCanvas and exposed through isImageFlag3.
     */
    private boolean imageFlag3;
    private static final boolean UNUSED_FLAG_6 = false;
    static final boolean UNUSED_FLAG_7 = true;
    /**
     * Set by drawCellContent for element types 68 and 42 after it wrote a framed, bordered
     * paragraph. writeImageBlock then leaves out its own \pard, so the picture continues that
     * paragraph, and clears the flag.
     */
    private boolean pictureFrameOpen;
    /**
     * Guards onElementDone. beforeElement clears it; markRowStart and the first onElementDone set
     * it. The rollback of section lists and attribute state therefore runs at most once per
     * element, and not at all once a row start was marked.
     */
    private boolean sectionPending;
    /**
     * The section layout passed to the last beforeElement. drawElement clears it, and writePage
     * closes a section that is still open by calling drawElement with zero size.
     */
    private transient SectionLayout currentSection2;

    private static final byte[] RTF_HEADER = ReportHelper.getBytes("{\\rtf1\\ansi\\pard\\plain\\uc0");
    /**
     * Opened in the constructor. addColor appends one entry per distinct color, and finishData
     * closes the group and moves it into the header.
     */
    private static final byte[] COLOR_TABLE_START = ReportHelper.getBytes("{\\colortbl");

    /**
     * Written before the font table with fontCount. fontCount is 0 when writeFontTable runs, so
     * \f0, the first default font, becomes the document default.
     */
    private static final byte[] DEFAULT_FONT_TAG = ReportHelper.getBytes("\\deff");
    private static final byte[] FONT_TABLE_START = ReportHelper.getBytes("{\\fonttbl");
    private static final byte[] FONT_ENTRY_START = ReportHelper.getBytes("{\\f");
    private static final byte[] FONT_ENTRY_END = ReportHelper.getBytes(";}");

    private static final byte[] RED_TAG = ReportHelper.getBytes("\\red");
    private static final byte[] GREEN_TAG = ReportHelper.getBytes("\\green");
    private static final byte[] BLUE_TAG = ReportHelper.getBytes("\\blue");
    private static final byte[] MARGIN_LEFT_TAG = ReportHelper.getBytes("\\margl");
    private static final byte[] MARGIN_TOP_TAG = ReportHelper.getBytes("\\margt");
    private static final byte[] MARGIN_RIGHT_TAG = ReportHelper.getBytes("\\margr");
    private static final byte[] MARGIN_BOTTOM_TAG = ReportHelper.getBytes("\\margb");
    private static final byte[] VIEW_KIND_TAG = ReportHelper.getBytes("\\viewkind1");

    /**
     * Prefix that onPageStart writes for every page after the first. While a list is open
     * (listDepth > 0), PAGE_BREAK_END_TAG, which starts with \pard, is used instead.
     */
    private static final byte[] PAGE_BREAK_BEGIN = ReportHelper.getBytes("\\page\\pard\\par");
    private static final byte[] PAGE_BREAK_END_TAG = ReportHelper.getBytes("\\pard\\page\\par");
    /**
     * Followed by the character as a signed 16-bit decimal number, as written by writeTextChunk
     * and writeTextRun.
     */
    private static final byte[] UNICODE_TAG = ReportHelper.getBytes("\\u");
    static final byte[] LINE_SPACING_TAG = ReportHelper.getBytes("\\sl");
    private static final byte[] LINE_SPACING_MULT_ON = ReportHelper.getBytes("\\slmult1");
    private static final byte[] LINE_SPACING_MULT_OFF = ReportHelper.getBytes("\\slmult0");
    private static final byte[] DOC_COMMENT_START = ReportHelper.getBytes("{\\doccomm ");
    private static final byte[] CREATOR_PREFIX = ReportHelper.getBytes("Creator: ");
    /**
     * Appended to the last page by writePageBreaks; its last brace closes the group opened by
     * RTF_HEADER. writeSectionBreak replaces it with a lone '}' when the page already ends in a
     * paragraph.
     */
    private static final byte[] EMPTY_PAGE_END = ReportHelper.getBytes("{\\pard\\fcs0 \\par}}");

    private static byte[][] FONT_PITCH_TAGS = { // pitch values
    ReportHelper.getBytes("\\fpqr0"), // unknown or don't care - default
    ReportHelper.getBytes("\\fpqr1"), // fixed pitch
    ReportHelper.getBytes("\\fpqr2"), // variable font pitch
    };

    /**
     * Written without a leading backslash, so writeFontTable writes the backslash itself before
     * the family name. Selected through FONT_FAMILY_INDEX.
     */
    private static byte[][] FONT_FAMILY_TAGS = { ReportHelper.getBytes("ftech"), ReportHelper.getBytes("froman"), ReportHelper.getBytes("fswiss"), ReportHelper.getBytes("fmodern"),
            ReportHelper.getBytes("fscript"), ReportHelper.getBytes("fdecor"), ReportHelper.getBytes("fbidi"), ReportHelper.getBytes("fnil") };

    /**
     * Number of leading DEFAULT_FONT_NAMES entries that writeFontTable registers as \f0 to \f4.
     * Fonts that addFontName adds later start at index 5.
     */
    private static int FONT_TABLE_SIZE = 5;
    /**
     * Parallel to FONT_FAMILY_INDEX, FONT_PITCH_INDEX and FONT_CHARSET_INDEX: entry i uses the
     * family, pitch and charset tags those arrays select at position i. CODE_PAGE_FONT_INDEX also
     * points into this array.
     */
    static final String[] DEFAULT_FONT_NAMES = { "Times New Roman", "Arial", "Courier New", "Symbol", "MS Mincho", "MS Sans Serif", "Pica", "Palatino", "Zapf", "Cursive", "Miriam",
            "Tahoma", "Century", "" };
    private static final int[] FONT_FAMILY_INDEX = { 1, 2, 3, 0, 1, 2, 3, 1, 5, 4, 6, 2, 1, 1 }; // font families

    private static int[] FONT_PITCH_INDEX = { 2, 2, 1, 2, 0, 2, 1, 2, 2, 2, 1, 2, 2, 2 }; // font pitches

    /**
     * Parallel to CODE_PAGE_NAMES. registerFontFor appends the suffix of the detected code page to
     * the resolved font name; for example, index 2 (Cp1251) turns Arial into "Arial Cyr".
     */
    private static final String[] CODE_PAGE_SUFFIXES = { "", " CE", " Cyr", " Greek", " Tur", " Hebrew", " Arabic", " Baltic", "" };

    /**
     * Looked up by position. FONT_CHARSET_INDEX selects entries for the default fonts, while
     * addFontName uses the number from FontCharsetRegistry directly as the position.
     */
    private static final byte[][] FONT_CHARSET_TAGS = { ReportHelper.getBytes("\\fcharset0"), ReportHelper.getBytes("\\fcharset238"), ReportHelper.getBytes("\\fcharset204"),
            ReportHelper.getBytes("\\fcharset161"), ReportHelper.getBytes("\\fcharset162"), ReportHelper.getBytes("\\fcharset177"), ReportHelper.getBytes("\\fcharset178"),
            ReportHelper.getBytes("\\fcharset186"), ReportHelper.getBytes("\\fcharset128"), ReportHelper.getBytes("\\fcharset134"), ReportHelper.getBytes("\\fcharset136") };

    /**
     * Compared with the file.encoding system property by initCodePage. The position of the match
     * becomes codePageIndex.
     */
    private static final String[] CODE_PAGE_NAMES = { "Cp1252", "Cp1250", "Cp1251", "Cp1253", "Cp1254", "Cp1255", "Cp1256", "Cp1257", "Cp932" };
    /**
     * For each code page, the DEFAULT_FONT_NAMES position that registerFontFor falls back to when
     * the font name cannot be resolved. For example, Cp932 (index 8) falls back to entry 4, MS
     * Mincho.
     */
    private static int[] CODE_PAGE_FONT_INDEX = { 0, 0, 0, 0, 0, 11, 10, 0, 4 };

    /**
     * For each DEFAULT_FONT_NAMES position, the FONT_CHARSET_TAGS position. Among the five fonts
     * written by writeFontTable, only entry 4 gets tag 8 (\fcharset128); the others get
     * \fcharset0.
     */
    private static int[] FONT_CHARSET_INDEX = { 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 6, 5, 0, 0 };

    private static final int RED_MASK = 0xFF0000;
    private static final int GREEN_MASK = 0x00FF00;
    private static final int BLUE_MASK = 0x0000FF;
    /**
     * Substituted for NO_VALUE when a font color is missing (addColor) and when a drop shadow
     * needs a border color although none is set (picture writers).
     */
    private static final int BLACK_VALUE = 0;

    /**
     * Drawing rectangle for a subreport's background or frame. It is opened in copySubreportState,
     * completed with position, size and '}' in renderSubreport, and emptied in onSubreportSkipped
     * if the subreport wrote nothing.
     */
    private OutputBuffer tableBuffer; // the current table information

    /**
     * Set from the data context in initData of the main report. Every absolute frame, drawing and
     * picture position adds these to element coordinates.
     */
    int marginLeft;
    int marginTop; // margin left/top in twips

    /**
     * Maps each BaseFont2 created by createField to its \f index. drawBackground looks up the
     * chunk's font here and uses 0 when it is absent. Shared with subreports by newInstance.
     */
    private HashMap fontIndexMap;
    /**
     * Created in initData. It lays out elements to measure their height and calls back into
     * drawBackground once per chunk when writing.
     */
    private transient RichTextLayouter textLayouter;

    /**
     * Current list nesting level: 0 outside lists and at most 9. Raised and lowered by list chunks
     * in drawBackground, and restored from an element's stacks by beginListElement.
     */
    private int listDepth;
    /**
     * First entry of documentParts. In finishData it receives the tables, document info, margins
     * and page settings. writePageBreaks then merges it into page 1 and sets it to null.
     */
    private OutputBuffer headerBuffer;

    /**
     * Written after \deff by writeFontTable.
     */
    private int fontCount;
    private OutputBuffer colorTableBuffer; // the color table
    private OutputBuffer fontTableBuffer; // the font table
    /**
     * A name's position in this list is its \f number: the five defaults first, then each new
     * mapped name from addFontName. Shared with subreports, so indexes stay consistent across the
     * document.
     */
    private ObjectList fontNames; // content is java.lang.String
    /**
     * Exists only while writeDocumentInfo builds the \info group.
     */
    private transient OutputBuffer infoBuffer;

    /**
     * Starts with headerBuffer. newInstance shares it with subreports, and finishData sets it to
     * null when it catches an error.
     */
    private ObjectList/* <OutputBuffer|byte[]|Integer> */documentParts;
    /**
     * Packed RGB values as Integer, in color table order. A value's position is the index written
     * after \cf, \cbpat and \brdrcf.
     */
    private ObjectList/* <java.lang.Integer> */colorIndexes;

    // maps for optimizer
    private HashMap pictureCache; // content is java.lang.Object (java.awt.Image|byte[]) -> byte[]
    /**
     * Per instance. Maps an image's hashCode to its hex-encoded bytes for the direct-page path of
     * writeImageElementTo.
     */
    private IntKeyMap imageCache;

    /**
     * Cleared in copySubreportState and set in renderSubreport. onSubreportSkipped empties
     * tableBuffer only while it is false.
     */
    private boolean subreportWritten;
    /**
     * Section list sizes recorded in beforeElement. onElementDone truncates the lists back to
     * these sizes.
     */
    private int[] savedSectionSizes;
    /**
     * Three lists of OutputBuffer or byte[] pieces per page: 0 holds content, 1 holds table-cell
     * drawings and 2 holds section backgrounds. writePage emits them in the order 2, 1, 0, so
     * backgrounds and drawings come before the content.
     */
    private ObjectList/* [OutputBuffer|byte[]|Integer] */[] sectionBuffers; // buffers for the sections
    /**
     * A subreport instance uses its parent's backup lists as its own sectionBuffers (see
     * newInstance). writePage of the main report empties both sets.
     */
    private ObjectList/* [OutputBuffer|byte[]|Integer] */[] sectionBuffersBackup;
    private static final int SECTION_COUNT = 3;
    static final int TYPE_ANSI = 0;
    static final int MS = 1;
    private static final int TYPE_OTHER = 2;

    /**
     * Attribute state last written into the stream. The text writers emit a toggle only when the
     * wanted state differs from it.
     */
    private boolean boldState;
    private boolean italicState;
    private boolean underlineState;
    private boolean strikeState;
    /**
     * Holds the color index of the last \cf that was written. -1 makes the next text run write \cf
     * again; resetFontFlag and the hyperlink writers set it to -1.
     */
    private int currentFontSize;
    /**
     * Copies taken in beforeElement and put back in onElementDone when the element is rolled back.
     */
    private boolean savedBoldState;
    private boolean savedItalicState;
    private boolean savedUnderlineState;
    private boolean savedStrikeState;
    private int savedFontSize;
    /**
     * Page list size after the last writePage. finishData shrinks the page list back to it when
     * the last started page was never written.
     */
    private int savedPageCount;
    /**
     * First deferred page entry of the current page, set by evaluateElement. writePage gives it
     * the page width and the content length as user data.
     */
    private transient TotalPageCountException pendingObject;
    private transient TotalPageCountException savedPendingObject;
    /**
     * Cleared in onPageStart and set in writePage, so at finishData it is false only when a page
     * was started but not written.
     */
    private boolean pageFlag; // if any page was written then this is set to true.
    /**
     * Number of pages written so far. onPageStart writes a page break only when it is above 0, and
     * finishData replays entries only for pages below it.
     */
    private int pageCount;
    /**
     * Space taken by the top, right, bottom and left borders, as last computed by drawCellContent
     * or writeBorders. drawCellContent uses the top and bottom values to grow the frame.
     */
    private int[] borderWidths;
    private int codePageIndex; // -1: not initialized
    private static String fileEncoding;
    private static final int CODEPAGE_ANSI = 0; // the code page 1252
    private static final int CODEPAGE_MAC = 1;

    /**
     * 0 positions drawings and frames relative to the page, 1 relative to the margin.
     * writePageSettings and writeFrameSettings write nothing for any other value.
     */
    private int pageWidthMode;
    private int pageHeightMode;
    private final static byte[] DOBX_PAGE = ReportHelper.getBytes("\\dobxpage");
    private final static byte[] DOBX_MARGIN = ReportHelper.getBytes("\\dobxmargin");
    private final static byte[] DOBY_PAGE = ReportHelper.getBytes("\\dobypage");
    private final static byte[] DOBY_MARGIN = ReportHelper.getBytes("\\dobymargin");
    private final static byte[] PHPG = ReportHelper.getBytes("\\phpg");
    private final static byte[] PHMRG = ReportHelper.getBytes("\\phmrg");
    private final static byte[] PVPG = ReportHelper.getBytes("\\pvpg");
    private final static byte[] PVMRG = ReportHelper.getBytes("\\pvmrg");
    private final static byte[] PAPERW = ReportHelper.getBytes("\\paperw");
    private final static byte[] PAPERH = ReportHelper.getBytes("\\paperh");
    private final static byte[] LANDSCAPE = ReportHelper.getBytes("\\lndscpsxn");
    static final byte[] SHADING_PATTERN = ReportHelper.getBytes("\\cbpat");

    private final static byte[] BORDER_TOP = ReportHelper.getBytes("\\brdrt");
    private final static byte[] BORDER_RIGHT = ReportHelper.getBytes("\\brdrr");
    private final static byte[] BORDER_BOTTOM = ReportHelper.getBytes("\\brdrb");
    private final static byte[] BORDER_LEFT = ReportHelper.getBytes("\\brdrl");
    /**
     * Ordered top, right, bottom, left, which matches the output side cnt in writeBorders and
     * drawCellContent.
     */
    private final static byte[][] BORDER_TAGS = { BORDER_TOP, BORDER_RIGHT, BORDER_BOTTOM, BORDER_LEFT };
    private final static byte[] BORDER_DASH = ReportHelper.getBytes("\\brdrdash");
    private final static byte[] BORDER_DOT = ReportHelper.getBytes("\\brdrdot");
    private final static byte[] BORDER_SHADOW = ReportHelper.getBytes("\\brdrsh");
    private final static byte[] BORDER_SINGLE = ReportHelper.getBytes("\\brdrs");
    private final static byte[] BORDER_DOUBLE = ReportHelper.getBytes("\\brdrdb");
    private final static byte[] BORDER_WIDTH = ReportHelper.getBytes("\\brdrw");
    private final static byte[] BORDER_THICK = ReportHelper.getBytes("\\brdth");
    private final static byte[] BORDER_THICK_TRIPLE = ReportHelper.getBytes("\\brdrth");
    private final static byte[] BORDER_COLOR = ReportHelper.getBytes("\\brdrcf");
    private final static byte[] BORDER_NONE = ReportHelper.getBytes("\\brdrnone");
    static final byte[] ALIGN_LEFT = ReportHelper.getBytes("\\ql");

    static final byte[] ALIGN_CENTER = ReportHelper.getBytes("\\qc");

    static final byte[] ALIGN_RIGHT = ReportHelper.getBytes("\\qr");

    static final byte[] ALIGN_JUSTIFY = ReportHelper.getBytes("\\qj");

    private static final byte[] INFO_START = ReportHelper.getBytes("{\\info");
    private static final byte[] INFO_TITLE = ReportHelper.getBytes("{\\title ");
    private static final byte[] INFO_SUBJECT = ReportHelper.getBytes("{\\subject ");
    private static final byte[] INFO_AUTHOR = ReportHelper.getBytes("{\\author ");
    private static final byte[] INFO_KEYWORDS = ReportHelper.getBytes("{\\keywords ");
    private static final byte[] INFO_COMMENT = ReportHelper.getBytes("{\\comment ");
    private static final byte[] INFO_CREATED = ReportHelper.getBytes("{\\creatime ");
    private static final byte[] INFO_REVISED = ReportHelper.getBytes("{\\revtim ");
    private static final byte[] YEAR_TAG = ReportHelper.getBytes("\\yr");
    private static final byte[] MONTH_TAG = ReportHelper.getBytes("\\mo");
    private static final byte[] DAY_TAG = ReportHelper.getBytes("\\dy");
    private static final byte[] HOUR_TAG = ReportHelper.getBytes("\\hr");
    private static final byte[] MINUTE_TAG = ReportHelper.getBytes("\\min");
    private static final byte[] SECOND_TAG = ReportHelper.getBytes("\\sec");
    private static final byte CLOSE_BRACE = '}';

    /**
     * writeHyperlink writes FIELD_START, HYPERLINK_PREFIX, the URL and HYPERLINK_MIDDLE. After the
     * visible text, writeHyperlinkEnd writes HYPERLINK_END to close the result and field groups.
     */
    private static final byte[] FIELD_START = ReportHelper.getBytes("{\\field{\\*\\fldinst {");
    private static final byte[] HYPERLINK_PREFIX = ReportHelper.getBytes(" HYPERLINK \"");
    private static final byte[] HYPERLINK_MIDDLE = ReportHelper.getBytes("\"}}\n{\\fldrslt {");
    private static final byte[] HYPERLINK_END = ReportHelper.getBytes(" \\par}}}\n");
    static final byte[] FIELD_CLOSE = ReportHelper.getBytes("}}}\n");

    private final static byte[] FRAME_BTLR = ReportHelper.getBytes("\\frmtxbtlr");
    private final static byte[] FRAME_TBRL = ReportHelper.getBytes("\\frmtxtbrl");

    /**
     * Border styles from the previous writeBorders call, by element side (top, right, bottom,
     * left). In frame mode they decide which sides must be switched off explicitly.
     */
    private int[] lastBorderStyles;
    /**
     * Subtracted from the frame width of inner cells (type 49) in drawCellContent.
     */
    private int tableOffset;
    /**
     * Buffer for assembling a page. It is created in onPageStart, filled from the section lists in
     * writePage and handed to writePageBuffer.
     */
    private OutputBuffer currentBuffer;
    private OutputBuffer listTableBuffer; // list table information
    /**
     * Last list id handed out by nextListId on the main report. Ids start at 1.
     */
    private int listCounter;
    /**
     * Written into the header by finishData only when a list table exists.
     */
    private static byte[] STYLESHEET = ReportHelper.getBytes("{\\stylesheet{\\s6\\snext6 Frame contents;}}");

    /**
     * Length of the page buffer after all three section lists were written. writePage passes it to
     * pendingObject.
     */
    private int sectionOffset;
    /**
     * Single snapshot reused by cloneSaveState and read back by restoreSavedState.
     */
    private RtfSaveState savePoint;
    /**
     * Line-start flag from the last line break chunk. It suppresses \par for the next break, and
     * it lets the first text chunk of the line add \sb space.
     */
    private boolean lineStartFlag;
    /**
     * Leading text of the last line break chunk. writeTextChunk writes it before the next chunk's
     * text and clears this flag.
     */
    private boolean hasPendingText;
    private String pendingTextValue;
    /**
     * Set when a list would go beyond nine levels. Text and bullets are dropped until the matching
     * list end chunk clears it.
     */
    private boolean skipListItem;
    /**
     * Absolute picture origin without margins, used by writeImageBlock. beginCanvas, measureChart
     * and layoutElementInto set it, and they reset it to 0 afterwards.
     */
    private int pictureX;
    private int pictureY;
    /**
     * Fallback size for getEncoder, set by beginCanvas and setPictureSize. A value of 0 makes
     * getEncoder use 8000.
     */
    private int pictureWidth;
    private int pictureHeight;
    /**
     * The canvas element being drawn. flushImage reads its border styles and color for the picture
     * it writes.
     */
    private JavaBeanElement currentTextPart;
    /**
     * x, y, width and height of the last element laid out by layoutElementInto. Inline images in
     * drawBackground are placed in and clipped to these bounds.
     */
    private int[] lastPictureBounds;
    /**
     * Crop amounts for left, top, right and bottom. Each is written as a \piccrop tag when it is
     * positive and inCell is set.
     */
    private int[] pictureCrop;
    /**
     * Asks the next text chunk to write the element's frame again (with \pard first inside lists)
     * before its text. Set when a list starts or when a paragraph follows a list end.
     */
    private boolean needsParagraph;
    private int lastTextHeight;
    /**
     * One RtfListWriter per list id on the main report; the writer with id n sits at position n-1.
     * finishData flushes them into the list tables and then sets this to null.
     */
    private ObjectList listStorage; // list style descriptions
    /**
     * Set after a bullet, so the next text chunk writes the list text position instead of starting
     * a paragraph.
     */
    private boolean inListItem;
    /**
     * Set when the outermost list closes. The next line break then opens a fresh paragraph and
     * sets needsParagraph.
     */
    private boolean afterListEnd;

    /**
     * For clean up the graphics after {@link #createGraphics()}. The clean up must be done by calling {@link ReportGraphics#dispose()}.
     */
    private ObjectList disposables;

    /**
     * Set by drawCellContent when it wrote paragraph borders. The next picture writer starts with
     * \pard, so these borders are not applied to the picture paragraph.
     */
    private boolean pendingPard;
    /**
     * Bounds (x, y, width, height) of the last frame started on the main report. It is reset to -1
     * when list handling begins and to -2 after each page, so the next frame is recorded instead
     * of counted as a repeat.
     */
    private int[] sectionPosition;
    /**
     * Keyed by the picture's display text. Only the main report creates it (initData); subreports
     * reach it through getImageNameCache.
     */
    private HashMap<String, byte[]> imageNameCache; // hex bytes, used to reduce the number of written images

    private final static byte[] POS_X_TAG = ReportHelper.getBytes("\\posx");
    private final static byte[] POS_Y_TAG = ReportHelper.getBytes("\\posy");
    private final static byte[] DRAWING_START = ReportHelper.getBytes("{\\*\\do");
    private final static byte[] DP_X = ReportHelper.getBytes("\\dpx");
    private final static byte[] DP_Y = ReportHelper.getBytes("\\dpy");
    private final static byte[] DP_XSIZE = ReportHelper.getBytes("\\dpxsize");
    private final static byte[] DP_YSIZE = ReportHelper.getBytes("\\dpysize");
    private final static byte[] DP_PTX = ReportHelper.getBytes("\\dpptx");
    private final static byte[] DP_PTY = ReportHelper.getBytes("\\dppty");
    private final static byte[] ABS_WIDTH = ReportHelper.getBytes("\\absw");
    private final static byte[] ABS_HEIGHT = ReportHelper.getBytes("\\absh");
    private final static byte[] COLOR_FG_TAG = ReportHelper.getBytes("\\cf");
    private final static byte[] FONT_INDEX_TAG = ReportHelper.getBytes("\\f");
    private final static byte[] FONT_SIZE_TAG = ReportHelper.getBytes("\\fs");
    private final static byte[] ITALIC_ON = ReportHelper.getBytes("\\i");
    private final static byte[] ITALIC_OFF = ReportHelper.getBytes("\\i0");
    private final static byte[] BOLD_ON = ReportHelper.getBytes("\\b");
    private final static byte[] BOLD_OFF = ReportHelper.getBytes("\\b0");
    private final static byte[] UNDERLINE_ON = ReportHelper.getBytes("\\ul");
    private final static byte[] UNDERLINE_OFF = ReportHelper.getBytes("\\ul0");
    private final static byte[] STRIKE_ON = ReportHelper.getBytes("\\strike");
    private final static byte[] STRIKE_OFF = ReportHelper.getBytes("\\strike0");
    private final static byte[] PARAGRAPH_TAG = ReportHelper.getBytes("\\par");
    public final static byte[] PARAGRAPH_START = ReportHelper.getBytes("\\pard");
    private final static byte[] DP_HOLLOW = ReportHelper.getBytes("\\dplinehollow");
    private final static byte[] FONT_SIZE_2 = ReportHelper.getBytes("\\fs2");
    private final static byte[] DP_RECT = ReportHelper.getBytes("\\dprect");
    private final static byte[] FILL_R = ReportHelper.getBytes("\\dpfillbgcr");
    private final static byte[] FILL_G = ReportHelper.getBytes("\\dpfillbgcg");
    private final static byte[] FILL_B = ReportHelper.getBytes("\\dpfillbgcb");
    private final static byte[] FILL_PATTERN = ReportHelper.getBytes("\\dpfillpat1");
    private final static byte[] DP_LINE = ReportHelper.getBytes("\\dpline");
    private final static byte[] DP_LINE_WIDTH = ReportHelper.getBytes("\\dplinew");
    private final static byte[] LINE_R = ReportHelper.getBytes("\\dplinecor");
    private final static byte[] LINE_G = ReportHelper.getBytes("\\dplinecog");
    private final static byte[] LINE_B = ReportHelper.getBytes("\\dplinecob");
    private final static byte[] LINE_DASH = ReportHelper.getBytes("\\dplinedash");
    private final static byte[] LINE_DOT = ReportHelper.getBytes("\\dplinedot");
    /**
     * Offset of drop-shadow lines in drawRule, limited by the rectangle's width and height.
     */
    private final static int DEFAULT_GAP = 40;
    private final static byte[] PICT_END = ReportHelper.getBytes("}\\par");
    private final static byte[] PICT_END_PARD = ReportHelper.getBytes("}\\par\\pard");
    private final static byte[] PICT_START = ReportHelper.getBytes("{\\pict\\picw");
    private final static byte[] PICT_HEIGHT_TAG = ReportHelper.getBytes("\\pich");
    private final static byte[] WMF_BLIP = ReportHelper.getBytes("\\wmetafile8\n");
    private final static byte[] JPEG_BLIP = ReportHelper.getBytes("\\jpegblip\n");
    private final static byte[] PNG_BLIP = ReportHelper.getBytes("\\pngblip\n");
    private final static byte[] EMF_BLIP = ReportHelper.getBytes("\\emfblip\n");
    private final static byte[] BOX_BORDER = ReportHelper.getBytes("\\box\\brdrs\\brdrw");

    /**
     * Drawing rectangle for the current section's background. beforeElement adds it to section
     * list 2, and drawElement completes it with the section's size.
     */
    private OutputBuffer drawingSectionHeader;
    /**
     * True until the first chunk of the current element reaches drawBackground. If it is still
     * true and the element has a bottom border, layoutElementInto writes \fs2 before the closing
     * \par.
     */
    private boolean firstTextFlag;
    private boolean hasInlineBorder;
    /**
     * Set at the start of layoutElementInto and cleared by the first line break, so that break
     * writes no \par before the element's first line.
     */
    private boolean inCellFlag;
    /**
     * Together with lineSpacing, passes spacing from a line break to the next text chunk:
     * Integer.MIN_VALUE in lineSpacing means that chunk computes the spacing from its font metrics
     * times this scale.
     */
    private double lineSpacingScale;
    private int lineSpacing;
    /**
     * Writer for the list that is currently open, or null outside lists. While it is set,
     * writeAbsolutePosition does not call writeFrameStart.
     */
    private RtfListWriter listFormat;
    private OutputBuffer listOverrideBuffer; // list override information

    /**
     * Called only from newInstance. It gives every state field its initial value and leaves
     * section lists, tables and caches unset, so newInstance can supply the parent's shared
     * instances. Like the public constructor, it reloads the three configured replacement font
     * names into the static array.
     */
    private RtfRenderer(RtfRenderer original) {
        super(original);
        Configuration config = ReportEnvironment.config;
        defaultFontNames[0] = config.get(ConfigProperty.fontMappingRtfSerif.getKey(),
                ConfigProperty.fontMappingRtfSerif.getDefault());
        defaultFontNames[1] = config.get(ConfigProperty.fontMappingRtfSansSerif.getKey(),
                ConfigProperty.fontMappingRtfSansSerif.getDefault());
        defaultFontNames[2] = config.get(ConfigProperty.fontMappingRtfMonospaced.getKey(),
                ConfigProperty.fontMappingRtfMonospaced.getDefault());
        imageFlag1 = false;
        imageFlag2 = false;
        imageFlag3 = false;
        pictureFrameOpen = false;
        sectionPending = false;
        fontCount = 0;
        colorTableBuffer = null;
        fontTableBuffer = null;
        fontNames = null;
        infoBuffer = null;
        documentParts = null;
        colorIndexes = null;
        pictureCache = null;
        imageCache = new IntKeyMap<>();
        subreportWritten = false;
        savedSectionSizes = new int[] { 0, 0, 0 };
        pendingObject = null;
        savedPendingObject = null;
        pageFlag = false;
        pageCount = 0;
        borderWidths = new int[4];
        // Marks the code page as not detected; this constructor does not call initCodePage.
        codePageIndex = -1;
        pageWidthMode = 0;
        pageHeightMode = 0;
        lastBorderStyles = new int[] { 0, 0, 0, 0 };
        tableOffset = 0;
        sectionOffset = -1;
        lineStartFlag = false;
        hasPendingText = false;
        pendingTextValue = "";
        skipListItem = false;
        lastPictureBounds = new int[4];
        pictureCrop = new int[4];
        needsParagraph = false;
        lastTextHeight = 0;
        inListItem = false;
        afterListEnd = false;
        firstTextFlag = true;
        hasInlineBorder = false;
        lineSpacingScale = 0.0;
        lineSpacing = 0;
    }

    /**
     * Creates a new RtfRenderer based on the given ReportEngine.
     * 
     * @param engine the report engine
     */
    public RtfRenderer(ReportEngine engine) {
        // Loads the configured replacement names for the serif, sans-serif and monospaced
        // families. The array is static, so the most recently constructed renderer decides the
        // names for all instances.
        Configuration config = ReportEnvironment.config;
        defaultFontNames[0] = config.get(ConfigProperty.fontMappingRtfSerif.getKey(),
                ConfigProperty.fontMappingRtfSerif.getDefault());
        defaultFontNames[1] = config.get(ConfigProperty.fontMappingRtfSansSerif.getKey(),
                ConfigProperty.fontMappingRtfSansSerif.getDefault());
        defaultFontNames[2] = config.get(ConfigProperty.fontMappingRtfMonospaced.getKey(),
                ConfigProperty.fontMappingRtfMonospaced.getDefault());
        imageFlag1 = false;
        imageFlag2 = false;
        imageFlag3 = false;
        pictureFrameOpen = false;
        sectionPending = false;
        fontCount = 0;
        this.colorTableBuffer = null;
        this.fontTableBuffer = null;
        this.fontNames = null;
        this.infoBuffer = null;
        this.documentParts = null;
        this.colorIndexes = null;
        pictureCache = null;
        imageCache = new IntKeyMap<>();
        subreportWritten = false;
        savedSectionSizes = new int[] { 0, 0, 0 };
        pendingObject = null;
        savedPendingObject = null;
        pageFlag = false;
        pageCount = 0;
        borderWidths = new int[4];
        codePageIndex = -1;
        pageWidthMode = 0;
        pageHeightMode = 0;
        lastBorderStyles = new int[] { 0, 0, 0, 0 };
        tableOffset = 0;
        sectionOffset = -1;
        lineStartFlag = false;
        hasPendingText = false;
        pendingTextValue = "";
        skipListItem = false;
        lastPictureBounds = new int[4];
        pictureCrop = new int[4];
        needsParagraph = false;
        lastTextHeight = 0;
        inListItem = false;
        afterListEnd = false;
        firstTextFlag = true;
        hasInlineBorder = false;
        lineSpacingScale = 0.0;
        lineSpacing = 0;

        // From here the main report's shared structures are built. The header buffer becomes the
        // first document part and the color table group is opened. The five default fonts are
        // written before anything else can add a font, so they keep indexes 0 to 4.
        setDocument(engine);
        documentParts = new ObjectList();
        colorIndexes = new ObjectList();
        fontNames = new ObjectList();
        colorTableBuffer = new OutputBuffer();
        fontTableBuffer = new OutputBuffer();
        pictureCache = new HashMap<>();
        headerBuffer = new OutputBuffer();
        headerBuffer.write(RTF_HEADER);
        documentParts.addElement(headerBuffer);
        colorTableBuffer.write(COLOR_TABLE_START);
        writeFontTable();
        boldState = false;
        italicState = false;
        underlineState = false;
        strikeState = false;
        // -1 makes the first text run write \cf.
        currentFontSize = -1;
        sectionBuffers = new ObjectList/* [OutputBuffer|byte[]|Integer] */[3];
        sectionBuffersBackup = new ObjectList/* [OutputBuffer|byte[]|Integer] */[3];
        for (int i = 0; i < 3; i++) {
            sectionBuffers[i] = new ObjectList();
            sectionBuffersBackup[i] = new ObjectList();
        }
        // Needs codePageIndex to be -1, as set above; otherwise initCodePage returns without
        // detecting.
        initCodePage();
        fontIndexMap = new HashMap<>();
        listStorage = new ObjectList();
        // No frame has been started yet, so the first frame is always recorded.
        sectionPosition = new int[] { -1, -1, -1, -1 };
    }

    /**
     * Opens a HYPERLINK field and its result group. The caller writes the visible content and then
     * calls writeHyperlinkEnd to close both groups.
     */
    static void writeHyperlink(OutputBuffer buffer, String link) {
        buffer.write(FIELD_START);
        buffer.write(HYPERLINK_PREFIX);
        buffer.write(ReportHelper.getBytes(link));
        buffer.write(HYPERLINK_MIDDLE);
    }

    private static void writeHyperlinkEnd(OutputBuffer buffer) {
        buffer.write(HYPERLINK_END);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportEngine2 newInstance() {
        // The child shares the parent's color and font tables, header, document parts, picture
        // cache and font index map, so the indexes it writes stay valid in the final document. Its
        // sectionBuffers are the parent's backup lists. Its own backup array has three null slots,
        // which writePage skips when clearing.
        RtfRenderer child = new RtfRenderer(this);
        child.colorIndexes = this.colorIndexes;
        child.headerBuffer = this.headerBuffer;
        child.sectionBuffersBackup = new ObjectList[3];
        child.documentParts = this.documentParts;
        child.fontNames = this.fontNames;
        child.colorTableBuffer = this.colorTableBuffer;
        child.fontTableBuffer = this.fontTableBuffer;
        child.pictureCache = this.pictureCache;
        child.sectionBuffers = this.sectionBuffersBackup;
        child.fontIndexMap = this.fontIndexMap;
        return child;
    }

    /**
     * Write the page settings to the given buffer.
     * 
     * @param destination the destination
     */
    private void writePageSettings(OutputBuffer destination) {
        // Writes the reference for drawing objects: \dobxpage or \dobxmargin horizontally and
        // \dobypage or \dobymargin vertically.
        if (pageWidthMode == 0) {
            destination.write(DOBX_PAGE);
        } else if (pageWidthMode == 1) {
            destination.write(DOBX_MARGIN);
        }
        if (pageHeightMode == 0) {
            destination.write(DOBY_PAGE);
        } else if (pageHeightMode == 1) {
            destination.write(DOBY_MARGIN);
        }
    }

    /**
     * Maps a text rotation in degrees to a frame text-flow tag: 90 writes \frmtxbtlr, 270 writes
     * \frmtxtbrl, and any other value writes nothing.
     */
    private static void writeAlignment(OutputBuffer destination, int textRotation) {
        switch (textRotation) {
        case 90:
            destination.write(FRAME_BTLR);
            break;
        case 270:
            destination.write(FRAME_TBRL);
            break;
        default:
            break;
        }
    }

    /**
     * Write the frame settings to the given buffer.
     * 
     * @param destination the destination
     */
    private void writeFrameSettings(OutputBuffer destination) {
        // Frame counterpart of writePageSettings. \phpg or \phmrg and \pvpg or \pvmrg select the
        // reference for the \posx and \posy values that writeAbsolutePosition writes.
        if (pageWidthMode == 0) {
            destination.write(PHPG);
        } else if (pageWidthMode == 1) {
            destination.write(PHMRG);
        }
        if (pageHeightMode == 0) {
            destination.write(PVPG);
        } else if (pageHeightMode == 1) {
            destination.write(PVMRG);
        }
    }

    /**
     * Writes \deff with fontCount and opens the font table. It then writes one entry for each of
     * the first FONT_TABLE_SIZE default fonts and records each name in fontNames, so addFontName
     * finds them. The group stays open until finishData writes its '}'.
     */
    private void writeFontTable() {
        fontTableBuffer.write(DEFAULT_FONT_TAG);
        fontTableBuffer.writeIntAsString(fontCount);
        fontTableBuffer.write(FONT_TABLE_START);
        for (int cnt = 0; cnt < FONT_TABLE_SIZE; cnt++) {
            fontTableBuffer.write(FONT_ENTRY_START);
            fontTableBuffer.writeIntAsString(cnt);
            // The family tags carry no backslash, so it is written here. Entry 0 becomes
            // {\f0\froman\fcharset0\fpqr2 Times New Roman;} and entry 4 becomes
            // {\f4\froman\fcharset128\fpqr0 MS Mincho;}.
            fontTableBuffer.write('\\');
            fontTableBuffer.write(FONT_FAMILY_TAGS[FONT_FAMILY_INDEX[cnt]]);
            fontTableBuffer.write(FONT_CHARSET_TAGS[FONT_CHARSET_INDEX[cnt]]);
            fontTableBuffer.write(FONT_PITCH_TAGS[FONT_PITCH_INDEX[cnt]]);
            fontTableBuffer.write(' ');
            fontTableBuffer.write(ReportHelper.getBytes(DEFAULT_FONT_NAMES[cnt]));
            fontTableBuffer.write(FONT_ENTRY_END);
            fontNames.addElement(DEFAULT_FONT_NAMES[cnt]);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finishData() {
        // Only the main report assembles the document. Subreport instances wrote into the shared
        // structures and have nothing to finish.
        if (!isMainReport()) {
            return;
        }
        // Everything below runs in one try block. On failure, the first error is kept in lastError
        // and documentParts is set to null.
        try {
            if (getPageList() != null) {
                // Replays the deferred page entries in page-list order. When the page changes, the
                // pieces collected in sectionBuffers[0] are written into buffer and stored with
                // setPageBuffer. The buffer is then reloaded with the stored data of the new page,
                // and the list is emptied.
                setInitialized(true);
                Object element;
                int currentPage = -1;
                int offset = pageWidth - pageHeight;
                TotalPageCountException entry;
                int lastPageMarker = -1;
                OutputBuffer buffer = new OutputBuffer();
                for (int cnt = 0; cnt < getPageList().size(); cnt++) {
                    entry = (TotalPageCountException) getPageList().elementAt(cnt);
                    element = entry.getElement();
                    if (element != null) {
                        // getPage() is 1-based and currentPage holds the 0-based index. For
                        // example, an entry on page 3 sets currentPage to 2, and fetchPageData(3)
                        // reloads that page's stored data.
                        if (currentPage != entry.getPage() - 1) {
                            currentPage = entry.getPage() - 1;
                            if (currentPage != 0 && lastPageMarker != -1) {
                                for (int i = 0; i < sectionBuffers[0].size(); i++) {
                                    ((OutputBuffer) sectionBuffers[0].elementAt(i)).writeTo(buffer);
                                }
                                if (buffer.size() > 0) {
                                    setPageBuffer(currentPage, buffer);
                                }
                            }
                            lastPageMarker = entry.getPage();
                            buffer.setLength(0);
                            sectionBuffers[0].setSize(0);
                            // Pages at or beyond pageCount were never written, so their stored
                            // data is not loaded and their entries do not write.
                            if (currentPage < pageCount) {
                                buffer.write(fetchPageData(entry.getPage()));
                            }
                        }
                        // Resets the tracked color, so each entry writes its own \cf.
                        resetFontFlag();
                        if (currentPage < pageCount) {
                            entry.write(offset);
                        }
                    }
                }

                // After the loop, the last page's collected pieces (OutputBuffer or byte[]) are
                // appended and stored with setPageData under the 1-based number currentPage + 1.
                if (currentPage != -1 && currentPage < pageCount) {
                    for (int i = 0; i < sectionBuffers[0].size(); i++) {
                        element = sectionBuffers[0].elementAt(i);
                        if (element instanceof OutputBuffer) {
                            ((OutputBuffer) element).writeTo(buffer);
                        } else if (element instanceof byte[]) {
                            buffer.write((byte[]) element);
                        }
                    }
                    setPageData(currentPage + 1, buffer.toByteArray());
                }
            }
            // Flushes every stored list writer into the list table and the list override table
            // before the header is assembled.
            if (listTableBuffer != null) {
                for (int f_cnt = 0; f_cnt < listStorage.size(); f_cnt++) {
                    RtfListWriter format = getListStorage(f_cnt);
                    format.writeListDefinition(listTableBuffer);
                    format.writeListOverride(getListOverrideTable());
                }
                listStorage = null;
            }
            // The header is assembled in this order: font table, color table, optional stylesheet
            // with list table, list override table, document info, then margins and \viewkind1.
            // Each table buffer is closed, copied into the header and set to null.
            fontTableBuffer.write(CLOSE_BRACE);
            fontTableBuffer.writeTo(headerBuffer);
            fontTableBuffer = null;
            colorTableBuffer.write(CLOSE_BRACE);
            colorTableBuffer.write((byte) '\n');
            colorTableBuffer.writeTo(headerBuffer);
            colorTableBuffer = null;
            if (listTableBuffer != null) {
                if (STYLESHEET != null) {
                    headerBuffer.write(STYLESHEET); // Add default Frame style for text frame placement (FrameContent).
                }
                listTableBuffer.write(CLOSE_BRACE);
                listTableBuffer.write((byte) '\n');
                listTableBuffer.writeTo(headerBuffer);
                listTableBuffer = null;
            }
            if (listOverrideBuffer != null) {
                listOverrideBuffer.write(CLOSE_BRACE);
                listOverrideBuffer.write((byte) '\n');
                listOverrideBuffer.writeTo(headerBuffer);
                listOverrideBuffer = null;
            }
            /* write document information */
            writeDocumentInfo();
            headerBuffer.write(MARGIN_LEFT_TAG);
            headerBuffer.writeIntAsString(getDataContext().getMarginLeft());
            headerBuffer.write(MARGIN_TOP_TAG);
            headerBuffer.writeIntAsString(getDataContext().getMarginTop());
            headerBuffer.write(MARGIN_RIGHT_TAG);
            headerBuffer.writeIntAsString(getDataContext().getMarginRight());
            headerBuffer.write(MARGIN_BOTTOM_TAG);
            headerBuffer.writeIntAsString(getDataContext().getMarginBottom());
            headerBuffer.write(VIEW_KIND_TAG);
            // If the last started page was never written, entries recorded after the last
            // writePage are dropped from the page list.
            if (!pageFlag && getPageList() != null) {
                getPageList().setSize(savedPageCount);
            }
            // Merges the header into page 1 and closes the document group on the last page.
            writePageBreaks();
        } catch (Throwable t) {
            if (lastError == null) {
                lastError = t;
            }
            documentParts = null;
            return;
        }
    }

    /**
     * Returns the color table index of a packed RGB value and appends a \red \green \blue entry
     * the first time the value is seen. NO_VALUE returns NO_VALUE for non-font colors and becomes
     * black for font colors, so text always gets a valid \cf. For example, the first color
     * registered gets index 0, and registering it again returns 0 without writing anything.
     */
    int addColor(int color, boolean isFont) {
        if (color == NO_VALUE) {
            if (!isFont) {
                return NO_VALUE;
            }
            color = BLACK_VALUE;
        }
        int index;
        Integer value = new Integer(color);
        index = colorIndexes.indexOf(value);
        if (index == NO_VALUE) {
            // calculate the color entries
            int blue = (color & RED_MASK) >> 16;
            int green = (color & GREEN_MASK) >> 8;
            int red = (color & BLUE_MASK);

            // write the colors
            colorTableBuffer.write(RED_TAG);
            colorTableBuffer.writeIntAsString(red);
            colorTableBuffer.write(GREEN_TAG);
            colorTableBuffer.writeIntAsString(green);
            colorTableBuffer.write(BLUE_TAG);
            colorTableBuffer.writeIntAsString(blue);
            colorTableBuffer.write(';');

            // The new index equals the list size before adding, which keeps colorIndexes in step
            // with the table entries.
            index = colorIndexes.size();
            colorIndexes.addElement(value);
        }
        return index;
    }

    /**
     * Gets the index of the given color in the color table and add the given color
     * if it does not exist.
     * 
     * @param color color value
     * @return color index
     */
    public int getColorIndex(int color) {
        // Treats the color as a font color, so NO_VALUE returns the index of black instead of -1.
        return addColor(color, true);
    }

    /**
     * Resolves the element's font name, appends the suffix of the detected code page and registers
     * the result with addFontName. If the resolver throws, the default font for the code page is
     * used. A code page index outside the suffix table gets no suffix and is treated as 0.
     */
    private int registerFontFor(TextPart text_part) {
        int codePage = this.codePageIndex;
        String fontName;
        try {
            fontName = FontResolver.getFontName(text_part);
        } catch (Throwable t1) {
            ReportHelper.printStackTrace(t1);
            fontName = DEFAULT_FONT_NAMES[CODE_PAGE_FONT_INDEX[codePage]];
        }
        String fullName;
        if (codePage >= 0 && codePage < CODE_PAGE_SUFFIXES.length) {
            // For example, "Arial" in code page Cp1250 (index 1) becomes "Arial CE".
            fullName = fontName + CODE_PAGE_SUFFIXES[codePage];
        } else {
            codePage = 0;
            fullName = fontName;
        }
        return addFontName(fullName, codePage);
    }

    /**
     * Returns the \f index of the mapped name and appends a font table entry on first use. The
     * charset comes from FontCharsetRegistry: -1 and 0 write no \fcharset tag, and any other value
     * selects that position in FONT_CHARSET_TAGS. These entries have no family or pitch tag,
     * unlike the defaults.
     */
    int addFontName(String fontName, int codePage) {
        String mappedFontName = mapFontName(fontName);
        int index = fontNames.indexOf(mappedFontName);
        if (index == NO_VALUE) {
            int charsetNumber = FontCharsetRegistry.charsetFor(mappedFontName);
            if (charsetNumber == -1) {
                charsetNumber = 0;
            }
            // The index is the list size before adding, so the first font added after the five
            // defaults becomes \f5.
            index = fontNames.size();
            fontNames.addElement(mappedFontName);
            fontTableBuffer.write(FONT_ENTRY_START);
            fontTableBuffer.writeIntAsString(index);
            if (charsetNumber > 0) {
                fontTableBuffer.write(FONT_CHARSET_TAGS[charsetNumber]);
            }
            fontTableBuffer.write(' ');
            fontTableBuffer.write(ReportHelper.getBytes(mappedFontName));
            fontTableBuffer.write(FONT_ENTRY_END);
        }
        return index;
    }

    /**
     * Maps a font name to the configured name.
     * 
     * @param fontName the font name
     * @return the configured font name or the given name
     */
    private static String mapFontName(String fontName) {
        String mappedFontName = fontName;
        // Compares case-insensitively by upper-casing the name. The first match at position i of
        // FONT_FAMILY_NAMES returns defaultFontNames[i]; otherwise the name is returned unchanged.
        String up = fontName.toUpperCase();
        int length = ReportConstants.FONT_FAMILY_NAMES.length;
        for (int i = 0; i < length; i++) {
            if (ReportConstants.FONT_FAMILY_NAMES[i].equals(up)) {
                mappedFontName = defaultFontNames[i];
                break;
            }
        }
        return mappedFontName;
    }

    /**
     * Writes a border without the shadow variant of the thick flag.
     */
    public static void writeBorder(OutputBuffer buffer, int kind, int colorRef, int size) {
        writeBorder(buffer, kind, colorRef, size, false);
    }

    /**
     * Writes one side's style, color reference and width. Kind -1 writes \brdrnone, 0 writes
     * nothing, 1 to 4 select single, double, dashed and dotted, and any other kind falls back to
     * single. Width 15 is left out. Widths above 75 are capped at 150, halved and marked thick:
     * 120 gives \brdrw60\brdth and 200 gives \brdrw75\brdth. With shadow, the thick flag is
     * \brdrth instead.
     */
    public static void writeBorder(OutputBuffer buffer, int kind, int colorRef, int size, boolean shadow) {
        switch (kind) {
        case -1:
            buffer.write(BORDER_NONE);
            return;
        case 0:
            return;
        case 1:
            buffer.write(BORDER_SINGLE);
            break;
        case 2:
            buffer.write(BORDER_DOUBLE);
            break;
        case 3:
            buffer.write(BORDER_DASH);
            break;
        case 4:
            buffer.write(BORDER_DOT);
            break;
        default:
            buffer.write(BORDER_SINGLE);
            break;
        }
        buffer.write(BORDER_COLOR);
        buffer.writeIntAsString(colorRef);
        boolean multipleFormat = false;
        boolean writeWidth = false;

        if (size != 15) {
            if (size > 75) {
                if (size > 150) {
                    size = 150;
                }
                size = size / 2;
                multipleFormat = true;
            }
            writeWidth = true;
        }
        if (writeWidth) {
            buffer.write(BORDER_WIDTH);
            buffer.writeIntAsString(size);
            if (multipleFormat) {
                if (shadow) {
                    buffer.write(BORDER_THICK_TRIPLE);
                } else {
                    buffer.write(BORDER_THICK);
                }
            }
        }
    }

    /**
     * Returns the space a border of this kind takes. Single, dashed and dotted use the width,
     * doubled when SCALE_BORDER_WIDTH is set. Double uses 5 * size / 2 in integer arithmetic, so
     * 30 gives 75 and 15 gives 37. Kind 0 and unknown kinds give 0.
     */
    private static int scaleBorderWidth(int kind, int size) {
        int result = 0;
        switch (kind) {
        case 1:
        case 3:
        case 4:
            if (SCALE_BORDER_WIDTH) {
                result = 2 * size;
                break;
            }
            result = size;
            break;
        case 2:
            result = 5 * size / 2;
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * Opens a drawing rectangle for a subreport's background and frame but leaves the group open;
     * renderSubreport adds position, size and the closing brace through writeDrawingPosition. The
     * outline uses only the element's left border style.
     */
    private void writeDrawingRect(OutputBuffer buffer, ReportElement element) {
        buffer.write(DRAWING_START);
        writePageSettings(buffer);
        buffer.write(DP_RECT);
        int shading = toColorIndex(BorderUtil.getBackColor((Borderable) element));
        if (shading != NO_VALUE) {
            writeFillColor(buffer, shading);
        }
        int borderKind = BorderUtil.getLeftStyle((Borderable) element);
        int widh = BorderUtil.getLineWidth((Borderable) element);
        int borderColor = toColorIndex(BorderUtil.getBorderColor((Borderable) element));
        // A visible border forces a line width of at least 1. With no border but with shading, the
        // line takes the fill color and width 0.
        if (borderKind != 0 && borderColor != NO_VALUE) {
            if (borderKind == 3) {
                buffer.write(LINE_DASH);
            } else if (borderKind == 4) {
                buffer.write(LINE_DOT);
            }
            if (widh == 0) {
                widh = 1;
            }
            writeLineColor(buffer, borderColor);
        } else if (shading != NO_VALUE) {
            writeLineColor(buffer, shading);
            widh = 0;
        }
        // Width 1 is not written.
        if (widh != 1) {
            buffer.write(DP_LINE_WIDTH);
            buffer.writeIntAsString(widh);
        }
    }

    /**
     * Writes the object's bounds widened by 15 twips toward the top and left, then closes the
     * object group. For example, x 1000 and width 500 become \dpx985\dpxsize515.
     */
    private static void writeDrawingPosition(OutputBuffer target, int width, int x, int y, int height) {
        target.write(DP_X);
        target.writeIntAsString(x - 15);
        target.write(DP_Y);
        target.writeIntAsString(y - 15);
        target.write(DP_XSIZE);
        target.writeIntAsString(width + 15);
        target.write(DP_YSIZE);
        target.writeIntAsString(height + 15);
        target.write(CLOSE_BRACE);
    }

    /**
     * Writes the frame's width, height and \posx/\posy. For labels outside list handling and
     * outside lists, writeFrameStart first checks whether the frame repeats the previous one. With
     * reverseHeight, the height is written negated.
     */
    private void writeAbsolutePosition(OutputBuffer buffer, int x, int y, int width, int height, boolean reverseHeight, boolean isLabel) {
        if (!inTable && isLabel && listFormat == null) {
            writeFrameStart(buffer, x, y, width, height, reverseHeight);
        }
        buffer.write(ABS_WIDTH);
        buffer.writeIntAsString(width);
        buffer.write(ABS_HEIGHT);
        if (reverseHeight) {
            buffer.writeIntAsString(-height);
        } else {
            buffer.writeIntAsString(height);
        }
        buffer.write(POS_X_TAG);
        buffer.writeIntAsString(x);
        buffer.write(POS_Y_TAG);
        buffer.writeIntAsString(y);
    }

    /**
     * Writes one ASCII byte of text. A tab becomes two spaces. Backslash and braces fall through
     * to the default case after a backslash prefix, so '{' is written as \{.
     */
    private static void writeByte(OutputBuffer buffer, byte current) {
        switch (current) {
        case '\t':
            buffer.write(' ');
            buffer.write(' ');
            break;
        case '\\':
        case '{':
        case '}':
            buffer.write('\\');
        default:
            buffer.write(current);
            break;
        }
    }

    /**
     * Writes \' followed by the character's low byte as two hex digits. The text writers call it
     * only for characters 128 to 255 in code page Cp1252, where the low byte is the whole value.
     */
    private static void writeHexChar(OutputBuffer buffer, char current) {
        buffer.write('\\');
        buffer.write('\'');
        buffer.writeByteAsHexString((byte) current);
    }

    /**
     * -1 never equals a color index, so the next text run writes \cf again.
     */
    private void resetFontFlag() {
        currentFontSize = -1;
    }

    /**
     * Opens a drawing object group. The caller writes the shape and must close the group with '}'.
     */
    private void writeDrawingPrefix(OutputBuffer buffer) {
        buffer.write(DRAWING_START);
        writePageSettings(buffer);
    }

    /**
     * Takes a packed RGB value, not a table index, and writes it as the three line color
     * components. NO_VALUE writes nothing.
     */
    private static void writeLineColor(OutputBuffer buffer, int color) {
        if (color == NO_VALUE) {
            return;
        }
        int blue = (color & RED_MASK) >> 16;
        int green = (color & GREEN_MASK) >> 8;
        int red = (color & BLUE_MASK);
        buffer.write(LINE_R);
        buffer.writeIntAsString(red);
        buffer.write(LINE_G);
        buffer.writeIntAsString(green);
        buffer.write(LINE_B);
        buffer.writeIntAsString(blue);
    }

    /**
     * Like writeLineColor, but for the fill color, followed by a solid fill pattern.
     */
    private static void writeFillColor(OutputBuffer buffer, int color) {
        if (color == NO_VALUE) {
            return;
        }
        int blue = (color & RED_MASK) >> 16;
        int green = (color & GREEN_MASK) >> 8;
        int red = (color & BLUE_MASK);
        buffer.write(FILL_R);
        buffer.writeIntAsString(red);
        buffer.write(FILL_G);
        buffer.writeIntAsString(green);
        buffer.write(FILL_B);
        buffer.writeIntAsString(blue);
        buffer.write(FILL_PATTERN);
    }

    /**
     * Draws a line element as one drawing object, or two for the double style. In the main report
     * the end points are clamped to the printable area, otherwise to the paper size. They are then
     * shifted by margins and offsets, ordered min to max, and collapsed onto one axis.
     */
    @Override
    protected void drawShape(int lx1, int ly1, int lx2, int ly2, LineElement lineElement, boolean isTableCell) {
        int x1 = lx1;
        int y1 = ly1;
        int x2 = lx2;
        int y2 = ly2;
        if (isMainReport()) {
            if (x1 + getDataContext().getMarginLeft() > getDataContext().getPaperWidth() - getDataContext().getMarginRight()) {
                x1 = getDataContext().getPaperWidth() - getDataContext().getMarginLeft() - getDataContext().getMarginRight();
            }
            if (x2 + getDataContext().getMarginLeft() > getDataContext().getPaperWidth() - getDataContext().getMarginRight()) {
                x2 = getDataContext().getPaperWidth() - getDataContext().getMarginLeft() - getDataContext().getMarginRight();
            }
            if (y1 + getDataContext().getMarginTop() > getDataContext().getPaperHeight() - getDataContext().getMarginBottom()) {
                y1 = getDataContext().getPaperHeight() - getDataContext().getMarginTop() - getDataContext().getMarginBottom();
            }
            if (y2 + getDataContext().getMarginTop() > getDataContext().getPaperHeight() - getDataContext().getMarginBottom()) {
                y2 = getDataContext().getPaperHeight() - getDataContext().getMarginTop() - getDataContext().getMarginBottom();
            }
        } else {
            if (x1 > getDataContext().getPaperWidth()) {
                x1 = getDataContext().getPaperWidth();
            }
            if (x2 > getDataContext().getPaperWidth()) {
                x2 = getDataContext().getPaperWidth();
            }
            if (y1 > getDataContext().getPaperHeight()) {
                y1 = getDataContext().getPaperHeight();
            }
            if (y2 > getDataContext().getPaperHeight()) {
                y2 = getDataContext().getPaperHeight();
            }
        }
        LineElement l = lineElement;
        int t = BorderUtil.getLineWidth(l);
        // Absolute twips: the x values include the offset, left margin and current x position; the
        // y values include only the offset and top margin.
        int minX = x1 + (getOffsetX() + marginLeft + getXPosition());
        int minY = y1 + (getOffsetY() + marginTop);
        int maxX = x2 + (getOffsetX() + marginLeft + getXPosition());
        int maxY = y2 + (getOffsetY() + marginTop);
        int temporary;
        if (minX > maxX) {
            temporary = minX;
            minX = maxX;
            maxX = temporary;
        }
        if (minY > maxY) {
            temporary = minY;
            minY = maxY;
            maxY = temporary;
        }
        int width = maxX - minX;
        int height = maxY - minY;
        boolean horizontal = false;
        // A box taller than wide becomes a line at constant x, otherwise at constant y. Either way
        // the line is shifted by half its width; for example, t = 30 and minX = 1000 give x =
        // 1015.
        if (width < height) {
            maxX = minX = minX + t / 2;
            horizontal = true;
        } else {
            maxY = minY = minY + t / 2;
        }

        // A transparent border color is drawn black (packed value 0).
        int color = toColorIndex(BorderUtil.getBorderColor(l));
        if (color == -1) {
            color = 0;
        }
        // Uses the left style, or the top style when left is 0. With neither, no line is drawn.
        int kind = BorderUtil.getLeftStyle(l);
        if (kind == 0 && (kind = BorderUtil.getTopStyle(l)) == 0) {
            return;
        }
        // Table cells write into section list 1, other content into list 0.
        int saveIndex = isTableCell ? 1 : 0;
        temporary = drawLine(saveIndex, minX, minY, maxX, maxY, color, kind, t);
        // For the double style, a second line is drawn offset by twice the width along the axis
        // that was held constant.
        if (kind == 2) {
            if (horizontal) {
                maxX = minX += 2 * t;
            } else {
                maxY = minY += 2 * t;
            }
            temporary += drawLine(saveIndex, minX, minY, maxX, maxY, color, kind, t);
        }
    }

    /**
     * Draws the given line.
     * 
     * @param saveIndex
     *            index of the objects vector in <code>sectionBuffers[]</code>.
     * @param x1
     *            the absolute x position of the line start
     * @param y1
     *            the absolute y position of the line start
     * @param x2
     *            the absolute x position of the line end
     * @param y2
     *            the absolute y position of the line end
     * @param color
     *            the color to use
     * @param border
     *            the border style
     * @param t
     *            the width of the line
     * @return the used line height
     */
    int drawLine(int saveIndex, int x1, int y1, int x2, int y2, int color, int border, int t) {
        // Style 0 draws nothing and reports a height of 0.
        if (border == 0) {
            return 0;
        }
        // The buffer is added to the section list before it is filled; the list keeps the
        // reference, so the writes below still reach the page.
        OutputBuffer buffer = new OutputBuffer();
        addObject(saveIndex, buffer);
        writeDrawingPrefix(buffer);
        buffer.write(DP_LINE);
        int minX = Math.min(x1, x2);
        int minY = Math.min(y1, y2);
        int height = Math.abs(y1 - y2);
        // Writes both end points and then the bounding box. Widths 0 and 1 are left implicit, and
        // styles 3 and 4 add the dash or dot tag.
        buffer.write(DP_PTX);
        buffer.writeIntAsString(x1);
        buffer.write(DP_PTY);
        buffer.writeIntAsString(y1);
        buffer.write(DP_PTX);
        buffer.writeIntAsString(x2);
        buffer.write(DP_PTY);
        buffer.writeIntAsString(y2);
        buffer.write(DP_X);
        buffer.writeIntAsString(minX);
        buffer.write(DP_Y);
        buffer.writeIntAsString(minY);
        buffer.write(DP_XSIZE);
        buffer.writeIntAsString(Math.abs(x1 - x2));
        buffer.write(DP_YSIZE);
        buffer.writeIntAsString(height);
        if (t != 0 && t != 1) {
            buffer.write(DP_LINE_WIDTH);
            buffer.writeIntAsString(t);
        }
        if (border == 3) {
            buffer.write(LINE_DASH);
        } else if (border == 4) {
            buffer.write(LINE_DOT);
        }
        writeLineColor(buffer, color);
        buffer.write(CLOSE_BRACE);
        return height;
    }

    /**
     * Draws a rectangle with the given corners.
     * 
     * @param x1 the first x position
     * @param y1 the first y position
     * @param x2 the second x position
     * @param y2 the second y position
     * @param lineColor the line color
     * @param fillColor the fill color
     * @param border the border style
     * @param t the width of the line
     * @param shadow if set then a shadow is added
     * @param commandBuffer if not <b>null</b>, it is used instead of creating a new one.
     * @param inTableCell if set the commands are added to the table buffer
     * @return the used height
     */
    int drawRule(int x1, int y1, int x2, int y2, int lineColor, int fillColor, int border, int t, boolean shadow, OutputBuffer commandBuffer, boolean inTableCell) {
        // Table cells write into section list 1, other content into list 0.
        int groupIndex = inTableCell ? 1 : 0;
        int width = Math.abs(x2 - x1);
        int height = Math.abs(y2 - y1);
        int minX = Math.min(x1, x2);
        int minY = Math.min(y1, y2);
        OutputBuffer buffer = commandBuffer;
        // When the caller supplies a buffer, the caller is responsible for placing it in a section
        // list.
        if (buffer == null) {
            buffer = new OutputBuffer();
            addObject(groupIndex, buffer);
        }
        drawRectangle(buffer, minX, minY, width, height, fillColor, border, lineColor, t);
        // For a double border, an inner rectangle is inset by twice the line width on every side.
        // For example, t = 20 insets by 40 and shrinks each dimension by 80.
        if (border == 2) {
            drawRectangle(buffer, minX + t * 2, minY + t * 2, width - t * 4, height - t * 4, fillColor, border, lineColor, t);
        }

        // The shadow is two 40-twip lines below and to the right, offset by at most DEFAULT_GAP.
        // Example: at 0,0 with size 1000 x 500 and t = 20, the bottom line runs at y 530 from x 30
        // to 1050, the right line at x 1030 from y 30 to 530, and the reported height grows by 40.
        if (shadow) {
            int rw = Math.min(DEFAULT_GAP, width);
            int h = Math.min(DEFAULT_GAP, height);
            int lx1 = minX - t / 2 + rw;
            int lx2 = minX + width + t / 2 + rw;
            int ly1 = minY + height + t / 2 + h / 2;
            int tx1 = minX + width + t / 2 + rw / 2;
            int ty1 = minY - t / 2 + h;
            int ty2 = minY + height + t / 2 + h / 2;
            drawLine(groupIndex, lx1, ly1, lx2, ly1, lineColor, 1, 40);
            drawLine(groupIndex, tx1, ty1, tx1, ty2, lineColor, 1, 40);
            height += DEFAULT_GAP;
        }
        return height;
    }

    /**
     * Draws a box element through drawRule. With a visible style and a box of non-zero size, the
     * corners are ordered and each edge moves inward by half the line width (width 40 moves each
     * edge 20 twips). Then margins, offsets and the x position are added.
     */
    @Override
    protected void drawTextRect(int x1, int y1, int x2, int y2, BoxElement textPart, boolean inTable) {
        int width = BorderUtil.getLineWidth(textPart);
        int kind = BorderUtil.getLeftStyle(textPart);
        if (kind == 0) {
            kind = BorderUtil.getTopStyle(textPart);
        }
        boolean notDrawing = x1 == x2 || y1 == y2;
        int temporary;
        if (kind != 0 && !notDrawing) {
            if (x1 > x2) {
                temporary = x1;
                x1 = x2;
                x2 = temporary;
            }
            if (y1 > y2) {
                temporary = y1;
                y1 = y2;
                y2 = temporary;
            }
            y1 += width / 2;
            y2 -= width / 2;
            x1 += width / 2;
            x2 -= width / 2;
        }
        drawRule(x1 + (marginLeft + getOffsetX() + getXPosition()), y1 + (marginTop + getOffsetY()), x2 + (marginLeft + getOffsetX() + getXPosition()), y2 + (marginTop + getOffsetY()),
                toColorIndex(BorderUtil.getBorderColor(textPart)), toColorIndex(BorderUtil.getBackColor(textPart)), kind, width, BorderUtil.hasDropShadow(textPart),
                null, inTable);
    }

    private static byte[] hexEncodeOrNull(byte[] values) {
        if (values == null) {
            return null;
        }
        return hexEncode(values, values.length);
    }

    /**
     * Turns each byte into two upper-case hex digits: 0x0A gives '0','A' and 0xF3 gives 'F','3'.
     * Returns null when byteCount exceeds the array; otherwise the result is 2 * byteCount bytes
     * long.
     */
    private static byte[] hexEncode(byte[] values, int byteCount) {
        if (byteCount > values.length) {
            return null;
        }
        byte[] buffer = new byte[2 * byteCount];
        int offset = 0;
        for (int byteIndex = 0; byteIndex < byteCount; byteIndex++) {
            byte a = (byte) ((values[byteIndex] >> 4) & 0x0F);
            byte b = (byte) (values[byteIndex] & 0x0F);
            buffer[offset++] = (byte) (a > 0x09 ? 'A' - 10 + a : '0' + a);
            buffer[offset++] = (byte) (b > 0x09 ? 'A' - 10 + b : '0' + b);
        }
        return buffer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPageStart() {
        // Only the main report assembles pages.
        if (!isMainReport()) {
            return;
        }
        // Each page gets a fresh buffer. From the second page on, it starts with a page break,
        // using the \pard-first variant while a list is open.
        currentBuffer = new OutputBuffer();
        if (pageCount > 0) {
            if (listDepth > 0) {
                currentBuffer.write(PAGE_BREAK_END_TAG);
            } else {
                currentBuffer.write(PAGE_BREAK_BEGIN);
            }
        }
        pageFlag = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writePage(boolean pageFinished) throws ReportException2 {
        // Closes a section background that is still open, for example when the page ends before
        // drawElement ran for that section.
        if (currentSection2 != null) {
            drawElement(currentSection2, 0, 0);
        }
        // Subreports hand an empty buffer and their current y position to writePageBuffer. Their
        // pieces reach the parent through renderSubreport.
        if (!isMainReport()) {
            writePageBuffer(new OutputBuffer(), getYPosition());
            return;
        }
        // Writes section lists 2, 1 and then 0. After list 0 has been written, sectionOffset holds
        // the full page length.
        for (int section = SECTION_COUNT - 1; section >= 0; section--) {
            for (int sectionIndex = 0; sectionIndex < sectionBuffers[section].size(); sectionIndex++) {
                Object object = sectionBuffers[section].elementAt(sectionIndex);
                if (object instanceof OutputBuffer) {
                    ((OutputBuffer) object).writeTo(currentBuffer);
                } else if (object instanceof byte[]) {
                    currentBuffer.write((byte[]) object);
                }
            }
            if (section == 0) {
                sectionOffset = currentBuffer.size();
            }
        }
        // Empties both sets of lists; the backup lists are the ones subreport instances write
        // into.
        for (int sectionIndex = 0; sectionIndex < SECTION_COUNT; sectionIndex++) {
            if (sectionBuffers[sectionIndex] != null) {
                sectionBuffers[sectionIndex].setSize(0);
            }
            if (sectionBuffersBackup[sectionIndex] != null) {
                sectionBuffersBackup[sectionIndex].setSize(0);
            }
        }

        if (getPageList() != null) {
            savedPageCount = getPageList().size();
        }
        // The first deferred entry of this page receives the page width minus one and the content
        // length as user data.
        if (pendingObject != null) {
            Object[] userDataValues = new Object[2];
            userDataValues[0] = new Integer(pageWidth - 1);
            userDataValues[1] = new Integer(sectionOffset);
            pendingObject.setUserData(userDataValues);
            pendingObject = null;
        }
        pageCount++;
        pageFlag = true;
        writePageBuffer(currentBuffer, 0);
        // Forgets the last frame bounds, so the first frame on the next page is recorded and not
        // treated as a repeat.
        for (int i = 0; i < sectionPosition.length; i++) {
            sectionPosition[i] = -2;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initData() {
        // Creates the text layouter used for all text measuring. For the main report it also
        // writes the paper size, adds the landscape flag when the paper is wider than tall, copies
        // the margins and creates the image name cache.
        textLayouter = RichTextLayouter.createWithWriter(this, new LineLayouter(false, true));
        if (isMainReport()) {
            headerBuffer.write(PAPERW);
            headerBuffer.writeIntAsString(getDataContext().getPaperWidth());
            headerBuffer.write(PAPERH);
            headerBuffer.writeIntAsString(getDataContext().getPaperHeight());
            if (getDataContext().getPaperWidth() > getDataContext().getPaperHeight()) {
                headerBuffer.write(LANDSCAPE);
            }
            marginLeft = getDataContext().getMarginLeft();
            marginTop = getDataContext().getMarginTop();
            imageNameCache = new HashMap<>();
        }
        setStepMode(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int measureTableRow(RowSource element, int textHeight) throws ReportException2 {
        // Decodes the group value of the cell's section as a picture. When the decoder returns
        // null, the height is 0; otherwise the element's bottom y is returned.
        PictureElement textPart = element.getCell();
        Object obj = null;
        try {
            obj = getDataCursor().getGroupValue(false, textPart.getSection());
        } catch (ReportException2 ex) {
            // no value, handled as missing picture
        }
        ImageData pictureData = DecoderFactory.decodeObject(obj);
        if (pictureData == null) {
            return 0;
        }
        // The image is requested in pixels at 15 twips each; for example, 1500 by 750 twips asks
        // for 100 by 50 pixels.
        Image img = pictureData.getImage(textPart.getWidth() / 15, textPart.getHeight() / 15);
        if (img == null) {
            String errorString = Messages.getMsg("UnknownBlobData");
            DecoderFactory.createWrappedTextImage(errorString, textPart.getWidth() / 15, textPart.getHeight() / 15);
            ReportHelper.error(errorString);
            return textPart.y + textPart.getHeight();
        }
        element.setImageData(pictureData);
        renderImageBlock(element, pictureData, img);
        return textPart.y + textPart.getHeight();
    }

    /**
     * Renders the image for the given element to the output.
     * 
     * @param element Drawing element
     * @param pictureData The picture data
     * @param alternativeImage The alternative image
     */
    private void renderImageBlock(RowSource element, ImageData pictureData, Image alternativeImage) {
        // Writes the cell's frame, then a \pict group into section list 0. The bytes are chosen in
        // this order: cached bytes for the same display text, the decoder's original bytes for an
        // unchanged embedded picture, and otherwise a PNG encoding. The display text then becomes
        // a cache key for later pictures.
        OutputBuffer buffer = new OutputBuffer();
        PictureElement textPart = element.getCell();
        setCurrentBuffer(buffer);
        String intString = PictureHelper.getDisplayText(textPart);
        Image image = alternativeImage;
        Rectangle replaceRect = new Rectangle(textPart.x, textPart.y, textPart.getWidth(), textPart.getHeight());
        // A \pard requested by the last bordered cell resets the paragraph borders before this
        // frame.
        if (pendingPard) {
            buffer.writeString("\\pard");
            pendingPard = false;
        }
        drawCellContent(replaceRect.x, replaceRect.y, replaceRect.width, replaceRect.height, (Borderable) textPart, buffer);

        Image usedImage = PictureHelper.cropImageByMargins(image, textPart);

        Rectangle realBounds = PictureHelper.computeImageBounds(element, usedImage, replaceRect);
        // Clips the computed image bounds to the element rectangle.
        realBounds.setBounds(Math.max(realBounds.x, replaceRect.x), Math.max(realBounds.y, replaceRect.y), Math.min(realBounds.width, replaceRect.width),
                Math.min(realBounds.height, replaceRect.height));
        image = cropImageForBounds(usedImage, replaceRect, realBounds);
        // Images smaller than 15 twips in either dimension are not written. Only the frame is
        // kept, ended with \par, if anything was written.
        if (image == null || replaceRect.width < 15 || replaceRect.height < 15) { // Image is smaller than 1pt
            if (buffer != null && buffer.size() != 0) { // No empty lines
                buffer.writeString("\\par");
                addObject(0, buffer);
            }
            return;
        }
        // Cropping applies for border widths other than 0 and 6 on elements that do not wrap. The
        // target is the frame in pixels divided by the element's scale; for example, 1500 twips at
        // scale 1.0 gives 100 pixels.
        boolean cropImage = textPart.getBorderWidth() != 0 && textPart.getBorderWidth() != 6 && !ElementAttributes.isWrapped(textPart);
        if (cropImage) {
            image = PictureHelper.cropImage(image, (int) Math.round(replaceRect.width / element.getScaledWidth() / 15.0), (int) Math.round(replaceRect.height / element.getScaledHeight() / 15.0),
                    ElementAttributes.getAlignment(textPart), PictureHelper.getOffsetX(textPart));
        }
        // Add alignment text so that the image will appear aligned within its frame
        switch (ElementAttributes.getAlignment(textPart)) {
        case 2:
            buffer.write(ALIGN_CENTER);
            break;
        case 3:
            buffer.write(ALIGN_RIGHT);
            break;
        default:
            break;
        }
        boolean doObservAlternative = true; // calculate fallback image
        int imageWidth = image.getWidth(ImageUtils.trackerHost);
        int imageHeight = image.getHeight(ImageUtils.trackerHost);

        byte[] imageBytes = null;
        if (intString != null) {
            imageBytes = getImageNameCache().get(intString);
        }
        // Original bytes are reused only when the image object is unchanged by the steps above
        // (identity check) and the embedded picture (type 46) has no image source.
        if (imageBytes == null && image == alternativeImage && pictureData instanceof ImageIODecoder && textPart.type == 46) {
            String picPath = PictureHelper.getImageSource((EmbeddedPictureElement) textPart);
            if (picPath == null || picPath.length() == 0) { // don't reuse the image from field on enhanced value types
                imageBytes = pictureData.getBuffer();
            }
        }

        if (imageBytes != null) {
            // JPEG and PNG are recognised by their leading signature bytes and embedded unchanged.
            // Any other format falls through to the PNG path.
            if (isJpeg(imageBytes)) {
                writePictureBlock(JPEG_BLIP, imageWidth, imageHeight, realBounds.width, realBounds.height, imageBytes, buffer);
                doObservAlternative = false;
            } else if (isPng(imageBytes)) {
                writePictureBlock(PNG_BLIP, imageWidth, imageHeight, realBounds.width, realBounds.height, imageBytes, buffer);
                doObservAlternative = false;
            }
        }

        if (doObservAlternative) {
            // fallback to png image format
            imageBytes = null;

            EmbeddedPictureElement oe = null;

            if (textPart.type == 46) {
                oe = (EmbeddedPictureElement) textPart;
                // Reuses the embedded element's stored bytes when the image was not replaced and
                // the element has no image source.
                if (oe.pictureBytes != null && PictureHelper.getImageSource(oe).length() == 0 && image == alternativeImage) {
                    imageBytes = oe.pictureBytes;
                }
            }

            if (imageBytes == null) {
                imageBytes = PngConverter.toPngBytes(image);
            }

            if (imageBytes != null) {
                // Stores newly produced bytes back into the element, so a later render of the same
                // element can take the branch above.
                if (oe != null && (oe.pictureBytes == null || PictureHelper.getImageSource(oe).length() > 0 || image != alternativeImage)) {
                    oe.pictureBytes = imageBytes;
                }
                writePictureBlock(PNG_BLIP, imageWidth, imageHeight, realBounds.width, realBounds.height, imageBytes, buffer);
            }
        }

        // Only the first bytes stored under a display text are kept.
        if (intString != null && imageBytes != null && !getImageNameCache().containsKey(intString)) {
            getImageNameCache().put(intString, imageBytes);
        }
    }

    /**
     * @return The image name cache
     */
    private HashMap<String, byte[]> getImageNameCache() {
        // Subreports use the main report's cache, because only the main report creates one.
        if (!isMainReport()) {
            return ((RtfRenderer) getParentReport2()).getImageNameCache();
        }
        return imageNameCache;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawCanvas(JavaBeanElement canvasText) {
        // Draws a JavaBean element into a new RenderEngine and writes the result as a framed
        // picture. The order matters: beginCanvas creates the encoder and sets the origin, the
        // element draws, endCanvas writes, and disposeGraphics releases the graphics.
        // currentTextPart is set meanwhile so flushImage can read the element's borders.
        if (getCurrentBuffer() == null) {
            setCurrentBuffer(new OutputBuffer());
        }
        setImageFlag3(true);
        getCurrentBuffer().write(PARAGRAPH_START);
        beginCanvas(canvasText);
        this.currentTextPart = canvasText;
        canvasText.draw(createGraphics());
        endCanvas(canvasText);
        disposeGraphics();
        this.currentTextPart = null;
        setImageFlag3(false);
    }

    /**
     * Creates the encoder at the element's size and sets the picture origin to the element
     * position plus the current and offset positions.
     */
    private void beginCanvas(JavaBeanElement canvasText) {
        encoder = new RenderEngine(canvasText.getWidth(), canvasText.getHeight(), isDebugImages());
        pictureX = canvasText.getX();
        pictureY = canvasText.getY();
        pictureWidth = canvasText.getWidth();
        pictureHeight = canvasText.getHeight();
        pictureX += getXPosition() + getOffsetX();
        pictureY += getYPosition() + getOffsetY();
    }

    /**
     * Writes nothing if the encoder was already reset, for example by flushImage.
     */
    private void endCanvas(JavaBeanElement canvasText) {
        if (encoder != null) {
            writePictureObject(encoder.encode(), canvasText, false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int measureNoteRow(RowSource noteRow, int noteHeight) {
        // Renders an embedded picture element. Failures inside the try are logged and their
        // message is stored with setFileKey. The element's bottom y is returned on both paths.
        EmbeddedPictureElement pe = (EmbeddedPictureElement) noteRow.getCell();
        try {
            ImageData pictureData = PictureHelper.getEmbeddingDecoder(pe);
            noteRow.setImageData(pictureData);
            Image img = PictureHelper.getPictureImage(pe);
            if (img == null) {
                ReportHelper.error("can not get image data");
                return pe.y + pe.getHeight();
            }
            renderImageBlock(noteRow, pictureData, img);
        } catch (Throwable t) {
            getDocument().setFileKey(t.getMessage());
            ReportHelper.printStackTrace(t);
        }
        return pe.y + pe.getHeight();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int measureChart(JFreeChartElement chart) {
        // Records the size of section list 0, so a failed vector rendering can be truncated away.
        int size = sectionBuffers[0].size();
        try {
            // Sets the chart's picture origin and marks chart rendering (and pie charts) while the
            // vector encoder records the drawing.
            pictureX = chart.x + getXPosition() + getOffsetX();
            pictureY = chart.y + getYPosition() + getOffsetY();
            setImageFlag1(true);
            if (chart.getPlotStyle() instanceof PiePlotStyle) {
                setImageFlag2(true);
            }
            encoder = new RenderEngine(chart.getWidth(), chart.getHeight(), isDebugImages());
            drawCellContent(chart.x, chart.y, chart.getWidth(), chart.getHeight(), (Borderable) chart, pageClosed);
            ReportGraphics rv = createGraphics();
            chart.draw(rv);
            // A graphics object without an engine was already disposed, so the chart is skipped.
            if (rv.engine == null) {
                ReportHelper.warn("graphics is already disposed");
                return chart.y + chart.getHeight();
            }
            byte[] bytes = encoder.encode();
            setImageFlag1(false);
            setImageFlag2(false);
            writeImageBytes(bytes, chart, false);
        } catch (BaseGraphics.UnsupportedRenderException una) {
            sectionBuffers[0].setSize(size);
            encoder = null;
            Image img = renderChartImage(chart);
            encoder = new RenderEngine(chart.getWidth(), chart.getHeight(), isDebugImages());
            createGraphics().drawImage(img, 0, 0, null);
            writeImageBlock(encoder.encode(), 0, 0, chart.getWidth(), chart.getHeight(), -1, false, 0, 0, 0, 0, 0);
        } catch (Throwable t) {
            getDocument().setFileKey(t.getMessage());
        } finally {
            setImageFlag1(false);
            setImageFlag2(false);
        }
        // Resets the picture origin, so later pictures do not inherit the chart's position.
        pictureX = 0;
        pictureY = 0; // reset the origin
        disposeGraphics();
        return chart.y + chart.getHeight();
    }

    /**
     * Opens a filled drawing rectangle for a section background. drawElement later adds its bounds
     * and closes it through writeHollowRect.
     */
    private void writeDrawingHeader(OutputBuffer buffer, int bColor) {
        if (bColor == NO_VALUE) {
            drawingSectionHeader = null;
            return;
        }
        buffer.write(DRAWING_START);
        writePageSettings(buffer);
        buffer.write(DP_RECT);
        writeFillColor(buffer, bColor);
    }

    /**
     * Writes a hollow rectangle without any border.
     * 
     * @param destination The target
     * @param x The left edge
     * @param y The top edge
     * @param w The width
     * @param h The height
     */
    private void writeHollowRect(OutputBuffer destination, int x, int y, int w, int h) {
        // Adds only margins and offsets, not the current x position.
        int xa = x + (marginLeft + getOffsetX());
        int ya = y + (marginTop + getOffsetY());
        destination.write(DP_X);
        destination.writeIntAsString(xa);
        destination.write(DP_Y);
        destination.writeIntAsString(ya);
        destination.write(DP_XSIZE);
        destination.writeIntAsString(w);
        destination.write(DP_YSIZE);
        destination.writeIntAsString(h);
        destination.write(DP_HOLLOW);
        destination.write(CLOSE_BRACE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void beforeElement(SectionLayout sl, int offset) {
        // Takes this element's rollback snapshot: section list sizes, attribute state, color
        // tracking and the pending page entry.
        super.beforeElement(sl, offset);
        sectionPending = false;
        currentSection2 = sl;
        savedBoldState = boldState;
        savedItalicState = italicState;
        savedFontSize = currentFontSize;
        savedUnderlineState = underlineState;
        savedStrikeState = strikeState;
        for (int counter = 0; counter < 3; counter++) {
            savedSectionSizes[counter] = sectionBuffers[counter].size();
        }
        savedPendingObject = pendingObject;
        // The value from getGapSize is used as the section's background color. A visible color
        // opens a background rectangle in section list 2.
        int bColor = toColorIndex(sl.getGapSize());
        if (bColor != NO_VALUE) {
            drawingSectionHeader = new OutputBuffer();
            addObject(2, drawingSectionHeader);
            writeDrawingHeader(drawingSectionHeader, bColor);
        } else {
            drawingSectionHeader = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawElement(SectionLayout sl, int boxWidth, int boxHeight) {
        // Without a section container there is nothing to size, and the open background (if any)
        // stays for writePage to close.
        SectionContainer sc = sl.getReportElement();
        if (sc == null) {
            if (ReportHelper.isDebug()) {
                ReportHelper.debug("writeSectionHeader:null section)");
            }
            return;
        }
        if (drawingSectionHeader != null) {
            writeHollowRect(drawingSectionHeader, sc.x, sc.y, boxWidth, boxHeight);
        }
        currentSection2 = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void afterElement(SectionLayout sl, int boxWidth) {
    }

    /**
     * Adds the given data to the section buffer with the given index.
     * 
     * @param sectionIndex index of the section buffer
     * @param data the data to add
     */
    void addObject(int sectionIndex, Object data) {
        // Pieces are OutputBuffer or byte[]. writePage and finishData write them in insertion
        // order.
        sectionBuffers[sectionIndex].addElement(data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void copySubreportState(ReportEngine2 child, SubreportElement chartGroup) {
        // Before a subreport runs, this records the renderer's state in case the subreport is
        // skipped and hands the attribute state to the child. It opens a background or frame
        // rectangle when the subreport element has a visible background, or a border color with a
        // style on any side.
        super.copySubreportState(child, chartGroup);
        cloneSaveState();
        subreportWritten = false;
        RtfRenderer rc = (RtfRenderer) child;
        rc.boldState = boldState;
        rc.italicState = italicState;
        rc.currentFontSize = currentFontSize;
        rc.underlineState = underlineState;
        rc.strikeState = strikeState;
        int bgColor = toColorIndex(BorderUtil.getBackColor(chartGroup));
        boolean drawFrame = toColorIndex(BorderUtil.getBorderColor(chartGroup)) != NO_VALUE && (BorderUtil.getTopStyle(chartGroup) != 0 || BorderUtil.getRightStyle(chartGroup) != 0
                || BorderUtil.getBottomStyle(chartGroup) != 0 || BorderUtil.getLeftStyle(chartGroup) != 0);
        if (bgColor == NO_VALUE && !drawFrame) {
            tableBuffer = null;
        } else {
            tableBuffer = new OutputBuffer();
            addObject(0, tableBuffer);
            writeDrawingRect(tableBuffer, chartGroup);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSubreportSkipped(ReportEngine2 child, SubreportElement chartGroup) {
        // Empties the prepared rectangle only if no subreport content was written, then restores
        // the state saved in copySubreportState.
        if (!subreportWritten && tableBuffer != null) {
            tableBuffer.setLength(0);
        }
        restoreSavedState();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void renderSubreport(ReportEngine2 child, SubreportElement chartGroup, int pass, boolean multipleParts, byte[] initialSectionSizes) throws ReportException2 {
        // An on-demand subreport is replaced by a placeholder of the element's height.
        if (chartGroup.onDemand) {
            writeEmptySubreport(createSubreportLabel(chartGroup), chartGroup.getHeight());
            return;
        }
        RtfRenderer rc = (RtfRenderer) child;
        // Takes back the attribute state the child ended with, so later toggles match what is
        // already in the shared stream.
        boldState = ((RtfRenderer) child).boldState;
        italicState = ((RtfRenderer) child).italicState;
        currentFontSize = ((RtfRenderer) child).currentFontSize;
        underlineState = ((RtfRenderer) child).underlineState;
        strikeState = ((RtfRenderer) child).strikeState;

        if (tableBuffer != null) {
            // Completes the rectangle opened in copySubreportState with position and size.
            writeDrawingPosition(tableBuffer, chartGroup.getWidth(), getXPosition() + chartGroup.x + marginLeft + getOffsetX(), getYPosition() + chartGroup.y + marginTop + getOffsetY(), pass);
        }
        // Moves the child's pieces, lists 2 down to 0, into this renderer's list 0 and empties the
        // child's lists.
        for (int counter = SECTION_COUNT; --counter >= 0;) {
            for (int counterTwo = 0; counterTwo < rc.sectionBuffers[counter].size(); counterTwo++) {
                sectionBuffers[0].addElement(rc.sectionBuffers[counter].elementAt(counterTwo));
            }
            rc.sectionBuffers[counter].setSize(0);
        }

        subreportWritten = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onElementDone(SectionLayout sl, boolean hasSubSections) throws ReportException2 {
        // Rolls back to the beforeElement snapshot at most once: truncating the section lists
        // drops this element's output, and the attribute state, color tracking and pending entry
        // are restored.
        if (sectionPending) {
            return;
        }
        sectionPending = true;
        for (int counter = 0; counter < 3; counter++) {
            sectionBuffers[counter].setSize(savedSectionSizes[counter]);
        }
        boldState = savedBoldState;
        italicState = savedItalicState;
        currentFontSize = savedFontSize;
        underlineState = savedUnderlineState;
        strikeState = savedStrikeState;
        pendingObject = savedPendingObject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int measureLabel(TextElement2 label, int maxWidth) throws ReportException2 {
        // Reuses the current buffer only while it is still empty; otherwise the label is laid out
        // into a new buffer.
        OutputBuffer buffer = null;
        if (getCurrentBuffer() != null && getCurrentBuffer().size() == 0) {
            buffer = getCurrentBuffer();
        } else {
            buffer = new OutputBuffer(DEFAULT_LINE_BUFFER);
        }
        return layoutElementInto(label, buffer, maxWidth);
    }

    /**
     * Adds a hyperlink area over the element's box. Positions are converted to pixels (15 twips
     * each) here and back in drawTextCell, so they round down to multiples of 15; for example,
     * 1010 twips gives 67 pixels, then 1005 twips.
     */
    @Override
    protected void onElementBox(int xLayout, int yLayout, int boxWidth, int boxHeight, ReportElement element, OutputBuffer targetBuffer) { // Draw hyperlink
        String url = ElementAttributes.getHyperlink(element);
        drawTextCell((xLayout + getXPosition() + getOffsetX()) / 15, (yLayout + getYPosition() + getOffsetY()) / 15, boxWidth / 15, boxHeight / 15, url, url);
    }

    @Override
    public void drawTextCell(int x, int y, int widthTwips, int heightTwips, String url, String targetFrame) {
        // Writes a framed hyperlink field for a non-blank URL. x and y arrive in pixels and get
        // the margins added after conversion to twips.
        OutputBuffer descriptor = new OutputBuffer();
        if (url != null && url.trim().length() != 0) {
            // Draw hyperlink
            x = x * 15 + marginLeft;
            y = y * 15 + marginTop;
            writeFrameSettings(descriptor);
            writeAbsolutePosition(descriptor, x, y, widthTwips * 15, heightTwips * 15, false, true);
            writeHyperlink(descriptor, url);
            writeHyperlinkEnd(descriptor);
            addObject(0, descriptor);
            // The field groups changed the color context, so the next text writes \cf again.
            currentFontSize = -1;
        }
    }

    @Override
    protected int measureNativeField(TextElement field, int buttonWidth) throws ReportException2 {
        OutputBuffer buffer = null;
        if (getCurrentBuffer() != null && getCurrentBuffer().size() == 0) {
            buffer = getCurrentBuffer();
        } else {
            buffer = new OutputBuffer(DEFAULT_LINE_BUFFER);
        }
        return layoutElementInto(field, buffer, buttonWidth);
    }

    /**
     * Writes \yr \mo \dy \hr \min \sec in the default time zone and closes the group the caller
     * opened.
     */
    private void writeDateTime(Date date) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        infoBuffer.write(YEAR_TAG);
        infoBuffer.writeIntAsString(calendar.get(GregorianCalendar.YEAR));
        infoBuffer.write(MONTH_TAG);
        infoBuffer.writeIntAsString(calendar.get(GregorianCalendar.MONTH) + 1); // Calendar months start with 0
        infoBuffer.write(DAY_TAG);
        infoBuffer.writeIntAsString(calendar.get(GregorianCalendar.DAY_OF_MONTH));
        infoBuffer.write(HOUR_TAG);
        infoBuffer.writeIntAsString(calendar.get(GregorianCalendar.HOUR_OF_DAY));
        infoBuffer.write(MINUTE_TAG);
        infoBuffer.writeIntAsString(calendar.get(GregorianCalendar.MINUTE));
        infoBuffer.write(SECOND_TAG);
        infoBuffer.writeIntAsString(calendar.get(GregorianCalendar.SECOND));
        infoBuffer.write(CLOSE_BRACE);
    }

    /**
     * Builds the \info group from the report's variable store: title, subject, author, keywords
     * and comments when non-empty, a creator comment from versionText, the creation time when set,
     * and the revision time from getCreationDate. Then appends the group to the header.
     */
    private void writeDocumentInfo() {
        infoBuffer = new OutputBuffer();
        infoBuffer.write(INFO_START);
        if (getVariableStore().getReportTitle() != null && getVariableStore().getReportTitle().length() > 0) {
            infoBuffer.write(INFO_TITLE);
            infoBuffer.write(ReportHelper.getBytes(getVariableStore().getReportTitle()));
            infoBuffer.write(CLOSE_BRACE);
        }
        if (getVariableStore().getSubject() != null && getVariableStore().getSubject().length() > 0) {
            infoBuffer.write(INFO_SUBJECT);
            infoBuffer.write(ReportHelper.getBytes(getVariableStore().getSubject()));
            infoBuffer.write(CLOSE_BRACE);
        }
        if (getVariableStore().getAuthor() != null && getVariableStore().getAuthor().length() > 0) {
            infoBuffer.write(INFO_AUTHOR);
            infoBuffer.write(ReportHelper.getBytes(getVariableStore().getAuthor()));
            infoBuffer.write(CLOSE_BRACE);
        }
        if (getVariableStore().getKeywords() != null && getVariableStore().getKeywords().length() > 0) {
            infoBuffer.write(INFO_KEYWORDS);
            infoBuffer.write(ReportHelper.getBytes(getVariableStore().getKeywords()));
            infoBuffer.write(CLOSE_BRACE);
        }
        if (getVariableStore().getComments() != null && getVariableStore().getComments().length() > 0) {
            infoBuffer.write(INFO_COMMENT);
            infoBuffer.write(ReportHelper.getBytes(getVariableStore().getComments()));
            infoBuffer.write(CLOSE_BRACE);
        }
        if (versionText != null && versionText.length() > 0) {
            infoBuffer.write(DOC_COMMENT_START);
            infoBuffer.write(CREATOR_PREFIX);
            infoBuffer.write(ReportHelper.getBytes(versionText));
            infoBuffer.write(CLOSE_BRACE);
        }
        if (getVariableStore().getCreated() != null) {
            infoBuffer.write(INFO_CREATED);
            writeDateTime(getVariableStore().getCreated());
        }
        infoBuffer.write(INFO_REVISED);
        writeDateTime(getCreationDate());
        infoBuffer.write(CLOSE_BRACE);
        infoBuffer.writeTo(headerBuffer);
        infoBuffer = null;
    }

    private static byte[] encodeImageStub(Image picture, String mimeType) {
        if (picture == null) {
            ReportHelper.error("RendererRTF writeImage: img == null");
            return null;
        }
        return null;
    }

    /**
     * Writes a picture in its own frame at the element's absolute position as an EMF \pict group.
     * The group is added to section list 0 as three pieces: header, hex data and closing.
     */
    private void writePictureObject(Object picture, ReportElement data, boolean allowCache) {
        if (picture == null) {
            ReportHelper.error("RendererRTF writeImageEx: picture == null");
            return;
        }
        // \picw and \pich are in hundredths of a millimetre: twips * 127 / 72, so 1440 twips give
        // 2540.
        int imageWidth = data.getWidth() * 127 / 72;
        int imageHeight = data.getHeight() * 127 / 72;
        int x = data.x + getXPosition() + marginLeft + getOffsetX();
        int y = data.y + getYPosition() + marginTop + getOffsetY();
        byte[] imageBytes = null;

        Object lookup = null;
        // With caching, the hex result is stored under the picture object, so the same array or
        // Image instance is encoded only once.
        if (allowCache) {
            lookup = pictureCache.get(picture);
        }
        if (lookup == null) {
            if (picture instanceof Image) {
                byte[] buffer = encodeImageStub((Image) picture, EMF_NAME);
                if (buffer == null) {
                    return;
                }
                imageBytes = hexEncodeOrNull(buffer);
            } else if (picture instanceof byte[]) {
                imageBytes = hexEncodeOrNull((byte[]) picture);
            } else {
                ReportHelper.error("error image type " + picture.getClass());
                return;
            }
            if (allowCache) {
                pictureCache.put(picture, imageBytes);
            }
        } else {
            imageBytes = (byte[]) lookup;
        }
        OutputBuffer buffer = new OutputBuffer();

        int border = 0;
        int colorRef = toColorIndex(BorderUtil.getBorderColor((Borderable) data));
        boolean shadow = BorderUtil.hasDropShadow((Borderable) data);
        // For a drop shadow add an invisible line
        if (shadow && colorRef == NO_VALUE) {
            colorRef = BLACK_VALUE;
        }
        // A border is drawn when a color exists and any side has a style or there is a shadow.
        // Width 15 is kept as is; otherwise widths above 150 are capped, above 75 halved, and 0 or
        // less become 15. For example, 100 gives 50.
        if (colorRef != NO_VALUE
                && (BorderUtil.getTopStyle((Borderable) data) != 0 || BorderUtil.getRightStyle((Borderable) data) != 0 || BorderUtil.getBottomStyle((Borderable) data) != 0 || BorderUtil.getLeftStyle((Borderable) data) != 0 || shadow)) {
            border = BorderUtil.getLineWidth((Borderable) data);
            if (border != 15) {
                if (border > 150) {
                    border = 150;
                }
                if (border > 75) {
                    border /= 2;
                } else if (border <= 0) {
                    border = 15;
                }
            }
        }
        buffer.write(PARAGRAPH_START);
        // For a drop shadow, increase frame size
        int frameWidth = shadow ? data.getWidth() + 3 * border : data.getWidth() + 2 * border;
        writeFrameSettings(buffer);
        writeAbsolutePosition(buffer, x, y, frameWidth, data.getHeight(), false, true);
        buffer.write(PICT_START);
        buffer.writeIntAsString(imageWidth);
        buffer.write(PICT_HEIGHT_TAG);
        buffer.writeIntAsString(imageHeight);
        // Turns the packed color into a table index; a shadow without a color uses black here.
        if (border != 0) {
            colorRef = getColorIndex(colorRef);
            // Using border width to draw a perfect frame
            buffer.write(BOX_BORDER);
            buffer.writeIntAsString(border);
            buffer.write(BORDER_COLOR);
            buffer.writeIntAsString(colorRef);
        }
        if (shadow) {
            buffer.write(BORDER_SHADOW);
        }
        buffer.write(EMF_BLIP);
        addObject(0, buffer);
        addObject(0, imageBytes);
        addObject(0, PICT_END);
    }

    /**
     * Writes the given encoded image at the current picture position.
     * 
     * @param imageBytes Image data (not hex encoded)
     * @param x x position, not used
     * @param y y position, not used
     * @param goalWidth the width
     * @param goalHeight the height
     * @param color border color
     * @param hasBorder if a drop shadow is drawn
     * @param borderWidth border width
     * @param topStyle top border style
     * @param bottomStyle bottom border style
     * @param leftStyle left border style
     * @param rightStyle right border style
     */
    private void writeImageBlock(Object imageBytes, int x, int y, int goalWidth, int goalHeight, int color, boolean hasBorder, int borderWidth,
            int topStyle, int bottomStyle, int leftStyle, int rightStyle) {
        if (imageBytes == null) {
            ReportHelper.error("RendererRTF writeImageEx: picture == null");
            return;
        }
        int width = goalWidth * 127 / 72;
        int height = goalHeight * 127 / 72;

        int frameX = pictureX + marginLeft;
        // pictureX and pictureY must be set before the call (beginCanvas, measureChart); the x and
        // y arguments are not read.
        int frameY = pictureY + marginTop;

        byte[] imageByte = hexEncodeOrNull((byte[]) imageBytes);
        OutputBuffer targetBuffer = new OutputBuffer();
        int border = borderWidth;
        // For a drop shadow add an invisible line
        if (hasBorder && color == NO_VALUE) {
            color = BLACK_VALUE;
        }
        if (color != NO_VALUE && (topStyle != 0 || rightStyle != 0 || bottomStyle != 0 || leftStyle != 0 || hasBorder) && border != 15) {
            if (border > 150) {
                border = 150;
            }
            if (border > 75) {
                border /= 2;
            } else if (border <= 0) {
                border = 15;
            }
        }
        // Inside a frame opened by drawCellContent, the picture continues the paragraph instead of
        // starting a new one.
        if (!pictureFrameOpen) {
            targetBuffer.write(PARAGRAPH_START);
        }
        // For a drop shadow, increase frame size
        int frameWidth = hasBorder ? goalWidth + 3 * border : goalWidth + 2 * border;
        writeFrameSettings(targetBuffer);
        writeAbsolutePosition(targetBuffer, frameX, frameY, frameWidth, goalHeight, false, false);
        targetBuffer.write(PICT_START);
        targetBuffer.writeIntAsString(width);
        targetBuffer.write(PICT_HEIGHT_TAG);
        targetBuffer.writeIntAsString(height);
        if (border != 0) {
            color = getColorIndex(color);
            // Using border width to draw a perfect frame
            targetBuffer.write(BOX_BORDER);
            targetBuffer.writeIntAsString(border);
            targetBuffer.write(BORDER_COLOR);
            targetBuffer.writeIntAsString(color);
        }
        if (hasBorder) {
            targetBuffer.write(BORDER_SHADOW);
        }
        targetBuffer.write(EMF_BLIP);
        addObject(0, targetBuffer);
        addObject(0, imageByte);
        addObject(0, PICT_END);
        pictureFrameOpen = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StateBase createRecord() {
        return new RtfSaveState();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStateSaved(StateBase record) {
        // Records what onStateRestored needs for a rollback: section list sizes, attribute state,
        // color tracking and the pending page entry.
        RtfSaveState r = (RtfSaveState) record;
        for (int counter = 0; counter < 3; counter++) {
            r.sectionCounts[counter] = sectionBuffers[counter].size();
        }
        r.boldState = boldState;
        r.italicState = italicState;
        r.currentFontSize = currentFontSize;
        r.underlineState = underlineState;
        r.strikeState = strikeState;
        r.pendingObject = pendingObject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStateRestored(StateBase record) {
        // Truncating the section lists to the recorded sizes drops everything written after the
        // save point.
        RtfSaveState r = (RtfSaveState) record;
        for (int counter = 0; counter < 3; counter++) {
            sectionBuffers[counter].setSize(r.sectionCounts[counter]);
        }
        boldState = r.boldState;
        italicState = r.italicState;
        currentFontSize = r.currentFontSize;
        underlineState = r.underlineState;
        strikeState = r.strikeState;
        pendingObject = r.pendingObject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean canRestore() {
        return true;
    }

    /**
     * @return always <code>false</code>
     */
    @Override
    public boolean isDataMode() {
        return false;
    }

    /**
     * Writes paragraph borders and rotates the sides with the text. At rotation 90, output top
     * takes the left style, right takes top, bottom takes right and left takes bottom; at 270 the
     * shift runs the other way. Without a border color it writes nothing, unless isFrame, which
     * then uses black through getColorIndex.
     */
    void writeBorders(Borderable p, OutputBuffer buffer, boolean isFrame) {
        int color = toColorIndex(BorderUtil.getBorderColor(p));
        if (color == -1 && !isFrame) {
            return;
        }
        int colorRef = getColorIndex(color);
        int borderWidth = BorderUtil.getLineWidth(p);
        boolean shadow = BorderUtil.hasDropShadow(p);
        int[] borderStyles = new int[4];
        borderStyles[0] = BorderUtil.getTopStyle(p);
        borderStyles[1] = BorderUtil.getRightStyle(p);
        borderStyles[2] = BorderUtil.getBottomStyle(p);
        borderStyles[3] = BorderUtil.getLeftStyle(p);
        int start;

        switch (TextPropertyUtil.computeTextRotation((TextOrientable) p)) {
        case 90:
            start = 3;
            break;
        case 270:
            start = 1;
            break;
        default:
            start = 0;
            break;
        }
        for (int cnt = 0; cnt < 4; cnt++, start++) {
            if (start > 3) {
                start = 0;
            }
            int kind = borderStyles[start];
            borderWidths[cnt] = scaleBorderWidth(kind, borderWidth);
            if (kind != 0) {
                buffer.write(BORDER_TAGS[cnt]);
                writeBorder(buffer, kind, colorRef, borderWidth);
                // Shadow tags go on the right and bottom output sides.
                if (shadow && (cnt == 1 || cnt == 2)) {
                    buffer.write(BORDER_SHADOW);
                }
            } else if (isFrame && lastBorderStyles[start] > 0) {
                buffer.write(BORDER_TAGS[cnt]);
                writeBorder(buffer, -1, colorRef, borderWidth);
            }
        }
        // Records the styles by element side for the next call.
        for (int counter = 0; counter < 4; counter++) {
            lastBorderStyles[counter] = borderStyles[counter];
        }
    }

    /**
     * Detects the code page once per instance by searching CODE_PAGE_NAMES for file.encoding; for
     * example, "Cp1251" gives 2. An unknown or unreadable encoding falls back to Cp1252 (index 0).
     */
    private void initCodePage() {
        if (codePageIndex != -1) {
            return;
        }
        try {
            fileEncoding = SystemProps.getSystemProperty("file.encoding");
            int length = CODE_PAGE_NAMES.length;
            codePageIndex = 0;
            while (codePageIndex < length && !CODE_PAGE_NAMES[codePageIndex].equals(fileEncoding)) {
                codePageIndex++;
            }
            if (codePageIndex < length) {
                return;
            }
        } catch (Throwable t) {
            // fall back to the default code page
        }
        ReportHelper.info("File encoding not found: default code page 1252 will be used");
        fileEncoding = "Cp1252";
        codePageIndex = 0;
    }

    /**
     * Writes the given text part.
     * 
     * @param buffer
     *            the output stream to write to.
     * @param text_part
     *            contains text attributes
     * @param isTableCell
     *            if set the font state is written without tracking it
     */
    void writeTextPart(OutputBuffer buffer, TextPart text_part, boolean isTableCell) {
        // Null or empty text writes nothing, so no formatting tags appear without text.
        String output = text_part.text;
        if (output == null) {
            if (ReportHelper.isDebug()) {
                ReportHelper.debug("text_part=null");
            }
            return;
        }
        if (output.length() == 0) {
            return;
        }
        writeTextRun(buffer, text_part, output, isTableCell);
    }

    /**
     * Writes the paragraph alignment.
     * 
     * @param buffer the buffer to write to
     * @param alignment the current alignment
     * @param checkNoEOF if set a '\\par' is written first
     */
    static void writeParagraphStart(OutputBuffer buffer, int alignment, boolean checkNoEOF) {
        if (checkNoEOF) { // write paragraph end
            buffer.write(PARAGRAPH_TAG);
        }

        // write the current alignment
        switch (alignment) {
        case 2:
            buffer.write(ALIGN_CENTER);
            break;
        case 3:
            buffer.write(ALIGN_RIGHT);
            break;
        case 4:
            buffer.write(ALIGN_JUSTIFY);
            break;
        default:
            buffer.write(ALIGN_LEFT);
            break;
        }
    }

    /**
     * Finishes the document by merging the header before page 1's data and appending the closing
     * group to the last page. For example, with getNextPageNumber() equal to 4, pages 1 to 3
     * exist, and EMPTY_PAGE_END goes after page 3. With fewer than one page, an error is logged
     * and the pages are left as they are.
     */
    private void writePageBreaks() {
        final int pageNumberMinusOne = getNextPageNumber() - 1;
        if (pageNumberMinusOne < 1) {
            ReportHelper.error("rtf export : page count < 2 :" + (pageNumberMinusOne + 1));
            return;
        }
        /* write first part and store it */
        byte[] firstPage = fetchPageData(1);
        headerBuffer.write(firstPage);
        this.setPageBuffer(1, headerBuffer);
        headerBuffer = null;
        writeSectionBreak(EMPTY_PAGE_END, -1, pageNumberMinusOne - 1);
    }

    private void writeSectionBreak(byte[] sectionBreak, int positionInPage, final int pageNumberMinusOne) {
        // Inserts sectionBreak into the stored data of page pageNumberMinusOne + 1 at
        // positionInPage, where -1 means the end. A page that already ends in \par or \par\pard
        // gets only the closing '}'.
        byte[] firstPage = fetchPageData(pageNumberMinusOne + 1);
        if (this.endsWithParagraph(pageNumberMinusOne)) { // remove \par
            sectionBreak = new byte[1];
            sectionBreak[0] = '}';
        }
        byte[] pageData = new byte[firstPage.length + sectionBreak.length];

        if (positionInPage == -1) {
            positionInPage = firstPage.length;
        }
        System.arraycopy(firstPage, 0, pageData, 0, positionInPage);
        System.arraycopy(sectionBreak, 0, pageData, positionInPage, sectionBreak.length);
        System.arraycopy(firstPage, positionInPage, pageData, positionInPage + sectionBreak.length, firstPage.length - positionInPage);
        setPageData(pageNumberMinusOne + 1, pageData);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void markRowStart(SectionContainer newSection) {
        // Marking a row start turns off the rollback in onElementDone for the current element.
        super.markRowStart(newSection);
        this.sectionPending = true;
    }

    /**
     * Writes a complete rectangle drawing object from packed RGB colors. Without a border style,
     * the outline takes the fill color. Width 0 is not written.
     */
    private void drawRectangle(OutputBuffer buffer, int x, int y, int width, int height, int fillColor, int border, int lineColor, int t) {
        writeDrawingPrefix(buffer);
        buffer.write(DP_RECT);
        buffer.write(DP_X);
        buffer.writeIntAsString(x);
        buffer.write(DP_Y);
        buffer.writeIntAsString(y);
        buffer.write(DP_XSIZE);
        buffer.writeIntAsString(width);
        buffer.write(DP_YSIZE);
        buffer.writeIntAsString(height);
        writeFillColor(buffer, fillColor);
        if (border != 0) {
            if (border == 3) {
                buffer.write(LINE_DASH);
            } else if (border == 4) {
                buffer.write(LINE_DOT);
            }
            writeLineColor(buffer, lineColor);
        } else {
            writeLineColor(buffer, fillColor);
        }
        if (t != 0) {
            buffer.write(DP_LINE_WIDTH);
            buffer.writeIntAsString(t);
        }
        buffer.write(CLOSE_BRACE);
    }

    @Override
    public BaseFont2 createField(String font, int style, int size, String alias) {
        int styleMasked = style & 3;
        int charset = 0;
        String mapped = mapFontName(font);
        BaseFont2 f = FontProvider.getProvider().getContext().createFont(mapped, styleMasked, size, false);
        // Field elements (type 36) in a Unicode font with zero leading get DEFAULT_LEADING.
        if (getCurrentElement() != null && getCurrentElement().type == 36 && isBoldFont(mapped) && f.getLeading() == 0) {
            f.setLeading(DEFAULT_LEADING);
        }
        int index = addFontName(mapped, charset);
        fontIndexMap.put(f, new Integer(index));
        return f;
    }

    /**
     * Layout a RichText element.
     * 
     * @param element RichText element
     * @param buffer Out buffer
     * @param maxWidth Max text width
     * @return The real height
     * @throws ReportException2 if the layout fails
     */
    int layoutElementInto(ReportElement element, OutputBuffer buffer, int maxWidth) throws ReportException2 {
        // Always adds the paragraph start.
        return layoutElementInto(element, buffer, maxWidth, true);
    }

    /**
     * Layout a RichText element.
     * 
     * @param element RichText element (must not be <code>null</code>)
     * @param buffer Out buffer
     * @param maxWidth Max text width
     * @param addParagraphStart Is true then the paragraph start is added automatically, else not
     * @return The real height
     * @throws ReportException2 if the layout fails
     */
    int layoutElementInto(ReportElement element, OutputBuffer buffer, int maxWidth, boolean addParagraphStart) throws ReportException2 {
        // Resets per-element text state and lays out the element to get its height. It then writes
        // the frame, an optional hyperlink and the text, which textLayouter sends chunk by chunk
        // to drawBackground. Returns the element's bottom y, or 0 when the box is not shown.
        inCellFlag = true;
        firstTextFlag = true;
        hasInlineBorder = false;
        setCurrentBuffer(buffer);
        setCurrentElementPart(element);
        int calculatedHeight = textLayouter.layoutElement(element, maxWidth, true);
        lastTextHeight = calculatedHeight;
        // Fields (type 36) may continue lists. Interpretation 3 sets the picture origin to the
        // element and sets inFrame, and list state is restored from the element's stacks.
        boolean isField = element.type == 36;
        if (isField) {
            if (TextInterpretationUtil.resolveInterpretation((TextElement) element, this) == 3) {
                pictureX = element.x + getXPosition() + getOffsetX();
                pictureY = element.y + getYPosition() + getOffsetY();
                inFrame = true;
            }
            listDepth = 0;
            beginListElement(element, (OutputBuffer) null);
        }
        // The buffer is added to section list 0 before the text is written into it, but only with
        // addParagraphStart; callers that pass false handle placement themselves.
        if (calculatedHeight > 0 && element.getWidth() > 0) {
            if (addParagraphStart) {
                buffer.write(PARAGRAPH_START);
                addObject(0, buffer);
            }
            drawCellContent(element.x, element.y, element.getWidth(), calculatedHeight, (Borderable) element, buffer);
            String url = ElementAttributes.getHyperlink(element);
            if (url != null && url.trim().length() == 0) {
                url = null;
            }
            if (url != null) {
                writeHyperlink(buffer, url);
                currentFontSize = -1;
            }
            inCell = true;
            lastPictureBounds[0] = element.x;
            lastPictureBounds[1] = element.y;
            lastPictureBounds[2] = element.getWidth();
            lastPictureBounds[3] = calculatedHeight;
            // After writing, a laid-out text element keeps the list id and level it ended in;
            // otherwise its stored list state is cleared.
            textLayouter.writeText(element);
            if (element instanceof TextElement) {
                if (element.layoutValid) {
                    registerListIndex(element);
                    listDepth = 0;
                } else {
                    clearListIndexes(element);
                }
            }
            if (url != null) {
                writeHyperlinkEnd(buffer);
                currentFontSize = -1;
            }
            // Non-field elements with a bottom border and no drawn chunk get \fs2, a one-point
            // font size, before the closing \par.
            if (!isField && firstTextFlag && hasInlineBorder) {
                buffer.write(FONT_SIZE_2);
            }
            buffer.write(PARAGRAPH_TAG);
            // Rotated frames switch the text flow back to left-to-right, top-to-bottom after the
            // paragraph.
            if (TextPropertyUtil.computeTextRotation((TextOrientable) element) != 0) {
                buffer.write(ReportHelper.getBytes("\\frmtxlrtb"));
            }
            pictureY = 0;
            pictureX = 0;
            inCell = false;
            inFrame = false;
            this.inCellFlag = false;
            return element.y + calculatedHeight;
        }
        // box is not shown
        String url = ElementAttributes.getHyperlink(element);
        if (url != null && url.trim().length() == 0) {
            url = null;
        }
        if (url != null) {
            onElementBox(element.x, element.y, element.getWidth(), calculatedHeight, element, null);
        }
        pictureY = 0;
        pictureX = 0;
        inFrame = false;
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void drawBackground(Chunk2 chunk, final int xValue, int yValue, final int layoutWidth) {
        // Called by the text layouter for each chunk: 1 text, 2 line break, 3 bullet, 4 list begin
        // or end, 6 inline image; other types are ignored. State fields carry data from a line
        // break to the next text chunk.
        firstTextFlag = false;
        switch (chunk.getChunkType()) {
        case 1: {
            firstTextFlag = false;
            TextChunk textChunk = (TextChunk) chunk;
            // Inside lists, text beyond nine levels is dropped. After a bullet, the text position
            // is written; when a paragraph was requested, the frame is written again after \pard.
            if (listDepth > 0) {
                if (skipListItem) {
                    return;
                }
                if (inListItem) {
                    listFormat.writeTextPosition(xValue, listDepth, getCurrentBuffer());
                } else if (needsParagraph) {
                    getCurrentBuffer().write(PARAGRAPH_START);
                    drawCellContent(getCurrentElement().x, getCurrentElement().y, getCurrentElement().getWidth(), lastTextHeight, (Borderable) getCurrentElement(), getCurrentBuffer());
                }
            } else if (needsParagraph) {
                drawCellContent(getCurrentElement().x, getCurrentElement().y, getCurrentElement().getWidth(), lastTextHeight, (Borderable) getCurrentElement(), getCurrentBuffer());
                needsParagraph = false;
            }
            int textAlignment = TextPropertyUtil.computeTextRotation((TextOrientable) getCurrentElement());
            BaseFont2 font = textChunk.getFont();
            FontKey key = textChunk.getFontKey();
            // Fonts not created through createField fall back to \f0.
            Integer index = (Integer) fontIndexMap.get(font);
            int fontIndex = 0;
            if (index != null) {
                fontIndex = index.intValue();
            }
            int fontColorIndex = getColorIndex(toColorIndex(key.getColor()));
            int style = key.getStyle();
            boolean isBold = (style & 1) != 0;
            boolean isItalic = (style & 2) != 0;
            int fontSize = font.getPointSize();
            boolean isUnderline = key.isUnderline();
            boolean isStrikeout = key.isStrikethrough();
            // Setting the line spacing to paragraph indent because Word uses this property as line spacing
            if (lineSpacing == Integer.MIN_VALUE && (font.getFontIndex() != 0 || lineSpacingScale != 1.0)) {
                int ascent = font.getAscent();
                lineSpacing = (int) ((ascent + font.getDescent() + font.getLeading()) * lineSpacingScale);
                OutputBuffer targetBuffer = getCurrentBuffer();
                writeLineSpacing(targetBuffer, lineSpacing, font.getFontIndex() != 0, lineSpacingScale);
                if (lineStartFlag && textChunk.isFirst()) {
                    int leading = ascent - lineSpacing;
                    if (leading > 0) {
                        targetBuffer.write(ReportHelper.getBytes("\\sb"));
                        targetBuffer.writeIntAsString(leading);
                    }
                }
            }
            // Resets the handshake, so later chunks on the same line write spacing only for a font
            // with a non-zero index.
            lineSpacing = Integer.MIN_VALUE;
            lineSpacingScale = 1.0;
            writeTextChunk(textChunk, fontColorIndex, fontIndex, isBold, isItalic, fontSize, textAlignment, isUnderline, isStrikeout);
            afterListEnd = false;
            break;
        }
        case 2: {
            // Line break: records the line-start flag and leading text for the next text chunk.
            lineSpacingScale = 0.0;
            LineBreakChunk lineBreakChunk = (LineBreakChunk) chunk;
            lineStartFlag = lineBreakChunk.isLineStart();
            hasPendingText = lineBreakChunk.hasLeadingText();
            pendingTextValue = lineBreakChunk.getLeadingText();
            OutputBuffer chunkBuffer = getCurrentBuffer();
            // Leading text in the middle of a paragraph, outside the element's first line, only
            // resets the scale; nothing is written.
            if (hasPendingText && !lineStartFlag && !inCellFlag) { // write the text number
                lineSpacingScale = 1.0;
            } else {
                boolean par = false;
                // Ends the previous paragraph unless this is a line start or the element's first
                // break. Right after a list, \pard and needsParagraph start a fresh framed
                // paragraph.
                if (!lineStartFlag && !inCellFlag) {
                    chunkBuffer.write(PARAGRAPH_TAG);
                    if (listDepth == 0 && afterListEnd && !hasPendingText) { // Use paragraph after list end
                        chunkBuffer.write(PARAGRAPH_START);
                        needsParagraph = true;
                    }
                    if (!lineBreakChunk.isEndOfParagraph() && listDepth == 0 && !afterListEnd) {
                        par = true;
                    }
                }
                // layoutWidth is passed as the alignment code. par adds another \par for breaks
                // inside a paragraph outside lists.
                writeParagraphStart(chunkBuffer, layoutWidth, par);
                int indent = lineBreakChunk.getFirstLineIndent();
                if (indent != 0) {
                    chunkBuffer.write(ReportHelper.getBytes("\\fi"));
                    chunkBuffer.writeIntAsString(indent);
                }
                // An explicit spacing is written now; MIN_VALUE defers the computation to the next
                // text chunk, using the chunk's scale.
                lineSpacing = lineBreakChunk.getLineSpacingType();
                if (lineSpacing == Integer.MIN_VALUE) {
                    lineSpacingScale = lineBreakChunk.getLineSpacing();
                } else {
                    writeLineSpacing(chunkBuffer, lineSpacing, false, 1.0);
                    lineSpacingScale = 1.0;
                }
            }
            inListItem = false;
            afterListEnd = false;
            inCellFlag = false;
            break;
        }
        // Bullet: records the level's x position and writes the bullet, unless the list is beyond
        // nine levels.
        case 3:
            if (listDepth > 0 && !skipListItem) {
                inListItem = true;
                BulletChunk bulletChunk = (BulletChunk) chunk;
                listFormat.setLevelPosition(xValue, listDepth);
                listFormat.writeBullet(bulletChunk, listDepth, getCurrentBuffer());
            }
            break;
        // List begin or end. Opening the first level creates a new list id and writer and flushes
        // any previous writer into the tables; deeper levels only set the level type. Closing the
        // outermost level flushes the writer and sets afterListEnd.
        case 4: {
            ListChunk listChunk = (ListChunk) chunk;
            if (listChunk.isBeginning()) {
                setInTable(true);
                if (listDepth == 9) { // Only 9 levels allowed for RTF
                    skipListItem = true;
                    break;
                }
                listDepth++;
                if (listDepth == 1) {
                    listTableBuffer = getListTable();
                    int listId = nextListId();
                    if (listFormat != null) {
                        listFormat.writeListDefinition(listTableBuffer);
                        listFormat.writeListOverride(getListOverrideTable());
                    }
                    listFormat = createListFormat(listId, getCurrentElement().x);
                    needsParagraph = true;
                }
                listFormat.setLevelType(listChunk.getType(), listDepth);
            } else {
                if (skipListItem) {
                    skipListItem = false;
                    break;
                }
                listDepth--;
                if (listDepth == 0) {
                    listFormat.writeListOverride(getListOverrideTable());
                    listFormat.writeListDefinition(listTableBuffer);
                    listFormat = null;
                    afterListEnd = true;
                }
            }
            inListItem = false;
            setInTable(false);
            break;
        }
        // Inline image, placed at the last element bounds and reduced to the chunk's size where
        // the element is larger. If the element is narrower, equal amounts are cut from the left
        // and right of the source image. Example: chunk width 200, source width 100 and element
        // width 150 give scale 2.0 and a cut of round(50 / 4.0) = 13 per side.
        case 6: {
            EmbeddedPictureElement picObj = new EmbeddedPictureElement(this, null);
            RowSource cb = new RowSource(null, picObj);
            Image image = ((ImageChunk) chunk).getImage();
            int w = ((ImageChunk) chunk).getWidth();
            int h = ((ImageChunk) chunk).getHeight();
            int baseWidth = image.getWidth(ImageUtils.trackerHost);
            int px = this.lastPictureBounds[0];
            int py = this.lastPictureBounds[1];
            int pw = this.lastPictureBounds[2] / 15;
            int ph = this.lastPictureBounds[3] / 15;
            if (pw > w) {
                pw = w;
                px = xValue;
            }
            if (ph > h) {
                ph = h;
                py = yValue;
            }
            if (pw < w) { // Image is clipped by text frame
                double sc = (1.0 * w / baseWidth);
                int left = (int) Math.round((w - pw) / (2.0 * sc));
                int up = 0;
                int right = left;
                boolean crop = true;
                // If the cuts would remove every column, one side is reduced by one; when both are
                // 0, no crop is done.
                if (left + right == baseWidth) {
                    if (right > 0) {
                        right--;
                    } else if (left > 0) {
                        left--;
                    } else {
                        crop = false; // To avoid crop
                    }
                }
                int down = 0;
                if (crop) {
                    image = PictureHelper.cropImageEdges(image, left, up, right, down);
                }
            }
            picObj.x = px;
            picObj.width = pw * 15;
            picObj.y = py;
            picObj.height = ph * 15;
            // Inline images are written without \piccrop tags.
            this.pictureCrop[0] = this.pictureCrop[1] = this.pictureCrop[2] = this.pictureCrop[3] = 0;
            writeImageElement(image, cb, false, false);
            inListItem = false;
            afterListEnd = false;
            break;
        }
        default:
            break;
        }
    }

    /**
     * Write the line spacing into current buffer.
     * 
     * @param buffer the buffer to write to
     * @param lineSpacingValue the value of the line spacing
     * @param isMultiple if spacing is multiple
     * @param lineSpacingScale multiple spacing scale
     */
    void writeLineSpacing(OutputBuffer buffer, int lineSpacingValue, boolean isMultiple, double lineSpacingScale) {
        // Writes \sl with the value negated and raised to at least 40, then \slmult0. For example,
        // 200 gives \sl-200\slmult0 and 25 gives \sl-40\slmult0.
        buffer.write(LINE_SPACING_TAG);
        if (lineSpacingValue < 40) {
            lineSpacingValue = 40;
        }
        buffer.writeIntAsString(-lineSpacingValue);
        buffer.write(LINE_SPACING_MULT_OFF);
    }

    /**
     * Writes one text chunk: \fs in half points (size * 2), attribute toggles relative to the
     * tracked state, \cf when the color index differs from the last one written, \f, a separating
     * space if any tag was written, then the text. \fs and \f are written for every chunk. All
     * attributes are switched off at the end, so each chunk starts plain.
     */
    private void writeTextChunk(final TextChunk chunk, int colorIndex, int fontIndex, boolean blod, boolean italic, int fontSize, int textAlignment,
            boolean isUnderline, boolean isStrikeout) {
        int lastFontIndex = -1;
        int lastFontSize = -1;
        OutputBuffer buffer = getCurrentBuffer();
        int bufferSize = buffer.size();
        if (lastFontSize == -1 || lastFontSize != fontSize) {
            buffer.write(FONT_SIZE_TAG);
            buffer.writeIntAsString(fontSize * 2);
        }
        if (italic && !italicState) {
            buffer.write(ITALIC_ON);
        } else if (!italic && italicState) {
            buffer.write(ITALIC_OFF);
        }
        italicState = italic;
        if (blod && !boldState) {
            buffer.write(BOLD_ON);
        } else if (!blod && boldState) {
            buffer.write(BOLD_OFF);
        }
        boldState = blod;
        if (isUnderline) {
            if (!this.underlineState) {
                buffer.write(UNDERLINE_ON);
            }
        } else if (this.underlineState) {
            buffer.write(UNDERLINE_OFF);
        }
        underlineState = isUnderline;
        if (isStrikeout && !this.strikeState) {
            buffer.write(STRIKE_ON);
        } else if (!isStrikeout && this.strikeState) {
            buffer.write(STRIKE_OFF);
        }
        this.strikeState = isStrikeout;
        if (currentFontSize == -1 || currentFontSize != colorIndex) {
            buffer.write(COLOR_FG_TAG);
            buffer.writeIntAsString(colorIndex);
            currentFontSize = colorIndex;
        }
        if (fontIndex != lastFontIndex) {
            buffer.write(FONT_INDEX_TAG);
            buffer.writeIntAsString(fontIndex);
        }
        // The space ends the last control word, so the first text character is not read as part of
        // it.
        if (bufferSize != buffer.size()) {
            buffer.write(' ');
        }
        boolean unicodePart = false;
        String rtfText = chunk.getText();
        // Leading text from the line break is written as raw bytes before this chunk's text.
        if (hasPendingText) {
            if (pendingTextValue.length() != 0) {
                buffer.write(ReportHelper.getBytes(pendingTextValue));
            }
            hasPendingText = false;
        }
        for (int cnt = 0; cnt < rtfText.length(); cnt++) {
            char currentChar = rtfText.charAt(cnt);
            if (currentChar <= 127) {
                if (unicodePart) {
                    buffer.write(' ');
                    unicodePart = false;
                }
                writeByte(buffer, (byte) currentChar);
            } else if (codePageIndex == CODEPAGE_ANSI && currentChar <= 255) {
                if (unicodePart) {
                    buffer.write(' ');
                }
                writeHexChar(buffer, currentChar);
                unicodePart = false;
            } else {
                buffer.write(UNICODE_TAG);
                buffer.writeIntAsString((short) currentChar);
                unicodePart = true;
            }
        }
        // Switches the attributes off and clears the tracked state to match.
        if (underlineState) {
            underlineState = false;
            buffer.write(UNDERLINE_OFF);
        }
        if (strikeState) {
            strikeState = false;
            buffer.write(STRIKE_OFF);
        }
        if (boldState) {
            boldState = false;
            buffer.write(BOLD_OFF);
        }
        if (italicState) {
            italicState = false;
            buffer.write(ITALIC_OFF);
        }
    }

    /**
     * Writes the frame, background and borders of the given element into the current buffer.
     * 
     * @param x the x position
     * @param y the y position
     * @param widthOff the width
     * @param heightOff the height
     * @param cellPart the element
     * @param text not used
     * @return the bottom position of the element
     */
    @Override
    protected int drawCellContent(final int x, int y, int widthOff, int heightOff, final Borderable cellPart, OutputBuffer text) {
        // Writes an element's paragraph frame into the current buffer. Without border, shadow or
        // background, only the position is written; otherwise shading, rotated borders, text flow
        // and an enlarged frame follow. Returns y plus the possibly enlarged height. If there is
        // no current buffer, one is created and added to section list 0.
        pendingPard = false;
        int elementType = ((ReportElement) cellPart).getType();
        boolean innerCell = elementType == 49;
        if (getCurrentBuffer() == null) {
            setCurrentBuffer(new OutputBuffer());
            addObject(0, getCurrentBuffer());
        }
        OutputBuffer chnkbuff = getCurrentBuffer();
        // A bottom border counts as a border line and is remembered in hasInlineBorder for
        // layoutElementInto.
        boolean valid = BorderUtil.getBottomStyle(cellPart) != 0;
        hasInlineBorder = valid;
        int left = x + getXPosition() + marginLeft + getOffsetX();
        int top = y + getYPosition() + marginTop + getOffsetY();
        int borderWidth = BorderUtil.getLineWidth(cellPart);
        int frameX = left;
        int frameY = top;
        int frameWidth = widthOff;
        int background = BorderUtil.getBackColor(cellPart);
        int border = BorderUtil.getBorderColor(cellPart);
        int up = toColorIndex(background);
        int color = toColorIndex(border);
        int textRotation = 0;
        if (cellPart instanceof TextOrientable) {
            textRotation = TextPropertyUtil.computeTextRotation((TextOrientable) cellPart);
        }
        boolean hasInnerVerticalLine = color != NO_VALUE
                && (BorderUtil.getLeftStyle(cellPart) != 0 || BorderUtil.getRightStyle(cellPart) != 0
                        || BorderUtil.getTopStyle(cellPart) != 0 || valid);
        boolean drawShadow = color != NO_VALUE && BorderUtil.hasDropShadow(cellPart);
        boolean notPicture = elementType != 46;
        boolean isText = elementType == 36 || elementType == 35;
        if (!hasInnerVerticalLine && !drawShadow && up == NO_VALUE) {
            // Inner cells (type 49) get no frame, and inside a field frame only rotated content
            // gets one.
            if (!innerCell && (!inFrame || textRotation != 0)) {
                writeFrameSettings(chnkbuff);
                writeAbsolutePosition(chnkbuff, left, top, ((ReportElement) cellPart).getWidth(), heightOff, notPicture, isText);
                writeAlignment(chnkbuff, textRotation);
            }
        } else {
            if (up != NO_VALUE) {
                chnkbuff.write(SHADING_PATTERN);
                chnkbuff.writeIntAsString(getColorIndex(up));
            }
            boolean hasShadow = BorderUtil.hasDropShadow(cellPart);
            if (color == NO_VALUE) {
                if (up == NO_VALUE) {
                    return y + heightOff;
                }
            } else {
                int colorRef = getColorIndex(color);
                int[] borderStyles = new int[4];
                borderStyles[0] = BorderUtil.getTopStyle(cellPart);
                borderStyles[1] = BorderUtil.getRightStyle(cellPart);
                borderStyles[2] = BorderUtil.getBottomStyle(cellPart);
                borderStyles[3] = BorderUtil.getLeftStyle(cellPart);
                int borderStyleIndex;
                switch (textRotation) {
                case 90:
                    borderStyleIndex = 3;
                    break;
                case 270:
                    borderStyleIndex = 1;
                    break;
                default:
                    borderStyleIndex = 0;
                    break;
                }
                for (int cnt = 0; cnt < 4; cnt++, borderStyleIndex++) {
                    if (borderStyleIndex > 3) {
                        borderStyleIndex = 0;
                    }
                    int kind = borderStyles[borderStyleIndex];
                    borderWidths[cnt] = scaleBorderWidth(kind, borderWidth);
                    if (kind != 0) {
                        chnkbuff.write(BORDER_TAGS[cnt]);
                        writeBorder(chnkbuff, kind, colorRef, borderWidth);
                        // Any written border asks the next picture writer for \pard.
                        pendingPard = true;
                        if (hasShadow && (cnt == 1 || cnt == 2)) {
                            chnkbuff.write(BORDER_SHADOW);
                        }
                    }
                }
            }
            writeAlignment(chnkbuff, textRotation);
            writeFrameSettings(chnkbuff);
            // The frame grows by the top and bottom border space; for example, single 20-twip
            // borders move the top up 20 and add 40 to the height. Inner cells move right by half
            // the border width and lose that much width plus tableOffset.
            if (widthOff != 0 && heightOff != 0) {
                frameY -= borderWidths[0];
                heightOff += borderWidths[0] + borderWidths[2];
                if (innerCell) {
                    frameX += borderWidth / 2;
                    frameWidth -= tableOffset + borderWidth / 2;
                    if (hasShadow) {
                        heightOff += borderWidth;
                    }
                }
                // If the x position and the width both leave a remainder above 7 modulo 15, and
                // the two sum to less than 23, the width grows by 8. Example: x 1210 and width
                // 1000 leave 10 and 10, so the width becomes 1008.
                int restX = frameX % 15;
                int restWidth = frameWidth % 15;
                if (restX > 7 && restWidth > 7 && restX + restWidth < 23) {
                    frameWidth += 8;
                }
            }
            writeAbsolutePosition(chnkbuff, frameX, frameY, frameWidth, heightOff, notPicture, isText);
            if (innerCell) {
                chnkbuff.write(PARAGRAPH_TAG);
            }
            // Types 68 and 42 leave the frame open for the picture that follows.
            if (elementType == 68 || elementType == 42) {
                pictureFrameOpen = true;
            }
        }
        return y + heightOff;
    }

    @Override
    protected Object evaluateElement(ReportElement currentElement, TotalPageCountException toStore) {
        // Keeps only the first deferred entry of the page for writePage, and resets the tracked
        // color. Always returns null.
        if (pendingObject == null) {
            pendingObject = toStore;
        }
        resetFontFlag();
        return null;
    }

    /**
     * Writes styled text of a TextPart. Outside table cells, it toggles attributes against the
     * tracked state and updates that state. In cells, every active attribute and the color are
     * written unconditionally and the tracked state is left as it is. Unlike writeTextChunk, it
     * leaves the attributes on after the text.
     */
    void writeTextRun(OutputBuffer buffer, TextPart textPart, String rtfText, boolean isTableCell) {
        int length = rtfText.length();
        int textColorIndex, position;
        // write the foreground color
        textColorIndex = getColorIndex(toColorIndex(textPart.getFgColorFor(this)));
        int fontStyle = textPart.getStyleFlags(this);
        boolean bold = (fontStyle & 1) != 0;
        boolean italic = (fontStyle & 2) != 0;
        boolean underline = textPart.isUnderlineEffective(this);
        boolean strikeout = textPart.isStrikeoutEffective(this);
        int fontSize = FontResolver.getFontSize(textPart);
        buffer.write(FONT_SIZE_TAG);
        buffer.writeIntAsString(fontSize * 2);
        if (isTableCell) {
            if (italic) {
                buffer.write(ITALIC_ON);
            }
        } else {
            if (italic && !italicState) {
                buffer.write(ITALIC_ON);
            } else if (!italic && italicState) {
                buffer.write(ITALIC_OFF);
            }
            this.italicState = italic;
        }
        if (isTableCell) {
            if (bold) {
                buffer.write(BOLD_ON);
            }
        } else {
            if (bold && !this.boldState) {
                buffer.write(BOLD_ON);
            } else if (!bold && this.boldState) {
                buffer.write(BOLD_OFF);
            }
            this.boldState = bold;
        }
        if (isTableCell) {
            if (underline) {
                buffer.write(UNDERLINE_ON);
            }
        } else {
            if (underline && !this.underlineState) {
                buffer.write(UNDERLINE_ON);
            } else if (!underline && this.underlineState) {
                buffer.write(UNDERLINE_OFF);
            }
            this.underlineState = underline;
        }
        if (isTableCell) {
            if (strikeout) {
                buffer.write(STRIKE_ON);
            }
        } else {
            if (strikeout && !strikeState) {
                buffer.write(STRIKE_ON);
            } else if (!strikeout && strikeState) {
                buffer.write(STRIKE_OFF);
            }
            strikeState = strikeout;
        }
        if (currentFontSize == NO_VALUE || currentFontSize != textColorIndex || isTableCell) {
            buffer.write(COLOR_FG_TAG);
            buffer.writeIntAsString(textColorIndex);
            if (!isTableCell) {
                currentFontSize = textColorIndex;
            }
        }
        // The same variable is reused to hold the font index from registerFontFor.
        textColorIndex = registerFontFor(textPart);
        buffer.write(FONT_INDEX_TAG);
        buffer.writeIntAsString(textColorIndex);
        buffer.write(' ');
        boolean unicodePart = false;
        for (position = 0; position < length; position++) {
            char currentChar = rtfText.charAt(position);
            if (currentChar <= 127) {
                if (unicodePart) {
                    buffer.write(' ');
                    unicodePart = false;
                }
                writeByte(buffer, (byte) currentChar);
            } else if (this.codePageIndex == CODEPAGE_ANSI && currentChar <= 255) {
                if (unicodePart) {
                    buffer.write(' ');
                }
                // toHexString gives lower-case digits, e.g. 0xE9 gives \'e9; characters in this
                // branch are 128 to 255, so it is always two digits.
                String h = Integer.toHexString(currentChar);
                buffer.write('\\');
                buffer.write('\'');
                buffer.writeString(h);
                unicodePart = false;
            } else {
                buffer.write(UNICODE_TAG);
                buffer.writeIntAsString((short) currentChar);
                unicodePart = true;
            }
        }
    }

    private void cloneSaveState() {
        // A single record is created once and overwritten on each call.
        if (savePoint == null) {
            savePoint = (RtfSaveState) createRecord();
        }
        onStateSaved(savePoint);
    }

    private void restoreSavedState() {
        if (savePoint != null) {
            // Without a previous cloneSaveState, only a warning is logged.
            onStateRestored(savePoint);
        } else {
            ReportHelper.warn("rtf export: save point not found");
        }
    }

    int nextListId() {
        // List ids come from the main report, pre-incremented from 0, so the first id is 1 and ids
        // stay unique across subreports.
        if (!isMainReport()) {
            return ((RtfRenderer) getParentReport2()).nextListId();
        }
        return ++listCounter;
    }

    /**
     * @return List table output.
     */
    OutputBuffer getListTable() {
        // Created lazily on the main report with an open {\*\listtable group. A subreport creates
        // or reuses the main report's buffer and keeps a reference to it. finishData closes the
        // group.
        if (listTableBuffer != null) {
            return listTableBuffer;
        }
        if (!isMainReport()) {
            if (((RtfRenderer) getParentReport2()).listTableBuffer == null) {
                ((RtfRenderer) getParentReport2()).listTableBuffer = new OutputBuffer();
                ((RtfRenderer) getParentReport2()).listTableBuffer.write(ReportHelper.getBytes("{\\*\\listtable"));
            }
            this.listTableBuffer = ((RtfRenderer) getParentReport2()).listTableBuffer;
        } else {
            listTableBuffer = new OutputBuffer();
            listTableBuffer.write(ReportHelper.getBytes("{\\*\\listtable"));
        }
        return listTableBuffer;
    }

    OutputBuffer getListOverrideTable() {
        // Same sharing as getListTable, for the {\*\listoverridetable group.
        if (listOverrideBuffer != null) {
            return listOverrideBuffer;
        }
        if (!isMainReport()) {
            if (((RtfRenderer) getParentReport2()).listOverrideBuffer == null) {
                ((RtfRenderer) getParentReport2()).listOverrideBuffer = new OutputBuffer();
                ((RtfRenderer) getParentReport2()).listOverrideBuffer.write(ReportHelper.getBytes("{\\*\\listoverridetable"));
            }
            this.listOverrideBuffer = ((RtfRenderer) getParentReport2()).listOverrideBuffer;
        } else {
            listOverrideBuffer = new OutputBuffer();
            listOverrideBuffer.write(ReportHelper.getBytes("{\\*\\listoverridetable"));
        }
        return listOverrideBuffer;
    }

    /**
     * Writes the given picture.
     * 
     * @param image
     *            the java.awt.Image or null
     * @param cb
     *            the drawing element of the picture
     * @param isResized
     *            if set the image is written as metafile
     * @param directPage
     *            if set the picture is written with its frame, otherwise as image stub
     * @return the new y position of the layout
     */
    private int writeImageElement(Image image, RowSource cb, boolean isResized, boolean directPage) {
        // A null image is logged and gives 0.
        if (image == null) {
            ReportHelper.error("RendererRTF writeImageEx: picture == null");
            return 0;
        }
        return writeImageElementTo(image, cb, isResized, directPage, null);
    }

    /**
     * Writes the given picture.
     * 
     * @param image
     *            the java.awt.Image or null
     * @param cb
     *            the drawing element of the picture
     * @param isResized
     *            if set the image is written as metafile
     * @param directPage
     *            if set the picture is written with its frame, otherwise as image stub
     * @param targetBuffer The target to write to, or <code>null</code> if a new buffer is used.
     * @return the new y position of the layout
     */
    int writeImageElementTo(Image image, RowSource cb, boolean isResized, boolean directPage, OutputBuffer targetBuffer) {
        // Has two paths. directPage writes a frame and picture from the element's bounds, with
        // clipping and cropping as in renderImageBlock and a cache keyed by hashCode. Otherwise a
        // framed stub with the element's border is written, cached by the image object. With
        // targetBuffer, the picture is appended there and closed with '}', and no frame position
        // is written.
        PictureElement e = cb.getCell();
        if (image == null) {
            ReportHelper.error("RendererRTF writeImageEx: picture == null");
            return e.layoutY + e.getHeight();
        }
        boolean appendContent = true;
        OutputBuffer buffer = targetBuffer;
        if (buffer == null) {
            buffer = new OutputBuffer();
            appendContent = false;
        }
        int x = e.x + getXPosition() + marginLeft + getOffsetX();
        int y = e.y + getYPosition() + marginTop + getOffsetY();
        Rectangle replaceRect = new Rectangle(e.x, e.y, e.getWidth(), e.getHeight());
        if (directPage) {
            setCurrentBuffer(buffer);
            Image usedImage = PictureHelper.cropImageByMargins(image, e);
            Rectangle realBounds = PictureHelper.computeImageBounds(cb, usedImage, replaceRect);
            realBounds.setBounds(Math.max(realBounds.x, replaceRect.x), Math.max(realBounds.y, replaceRect.y), Math.min(realBounds.width, replaceRect.width),
                    Math.min(realBounds.height, replaceRect.height));
            Image clipped = cropImageForBounds(usedImage, replaceRect, realBounds);
            if (pendingPard) {
                buffer.write(ReportHelper.getBytes("\\pard"));
                pendingPard = false;
            }
            drawCellContent(replaceRect.x, replaceRect.y, replaceRect.width, replaceRect.height, (Borderable) e, buffer);
            if (clipped != null && replaceRect.width >= 15 && replaceRect.height >= 15) {
                if (e.getBorderWidth() != 0 && e.getBorderWidth() != 6) {
                    clipped = PictureHelper.cropImage(clipped, (int) Math.round(replaceRect.width / cb.getScaledWidth() / 15.0), (int) Math.round(replaceRect.height / cb.getScaledHeight() / 15.0),
                            ElementAttributes.getAlignment(e), PictureHelper.getOffsetX(e));
                }
                byte[] data = null;
                int imageHashCode = clipped.hashCode();
                // The cache is keyed by the clipped image's hashCode.
                if (USE_CACHE) {
                    data = (byte[]) imageCache.get(imageHashCode);
                }
                if (data == null) {
                    data = encodeImageBytes(clipped, isResized, realBounds.width, realBounds.height, isDebugImages());
                    if (data == null) {
                        ReportHelper.error("image can not be proceeded");
                        return replaceRect.y + replaceRect.height;
                    }
                    if (USE_CACHE) {
                        imageCache.put(imageHashCode, data);
                    }
                }
                // A caller-supplied buffer already holds the frame, so the position is written
                // only into a new buffer.
                if (!appendContent) {
                    writeFrameSettings(buffer);
                    writeAbsolutePosition(buffer, x, y, replaceRect.width, replaceRect.height, false, true);
                }
                // Add alignment text so that the image will appear aligned within its frame
                if (e != null) {
                    switch (ElementAttributes.getAlignment(e)) {
                    case 2:
                        buffer.write(ALIGN_CENTER);
                        break;
                    case 3:
                        buffer.write(ALIGN_RIGHT);
                        break;
                    default:
                        break;
                    }
                }
                buffer.write(PICT_START);
                // Sizes in hundredths of a millimetre from twips; for example, 720 twips gives
                // 1270.
                buffer.writeIntAsString(realBounds.width * 127 / 72);
                buffer.write(PICT_HEIGHT_TAG);
                buffer.writeIntAsString(realBounds.height * 127 / 72);
                if (this.inCell) {
                    if (this.pictureCrop[0] > 0) {
                        buffer.write(ReportHelper.getBytes("\\piccropl"));
                        buffer.writeIntAsString(this.pictureCrop[0]);
                    }
                    if (this.pictureCrop[2] > 0) {
                        buffer.write(ReportHelper.getBytes("\\piccropr"));
                        buffer.writeIntAsString(this.pictureCrop[2]);
                    }
                    if (this.pictureCrop[1] > 0) {
                        buffer.write(ReportHelper.getBytes("\\piccropt"));
                        buffer.writeIntAsString(this.pictureCrop[1]);
                    }
                    if (this.pictureCrop[3] > 0) {
                        buffer.write(ReportHelper.getBytes("\\piccropb"));
                        buffer.writeIntAsString(this.pictureCrop[3]);
                    }
                }
                // Matches encodeImageBytes: resized images come from RenderEngine and are tagged
                // \emfblip, others come from ImageEncoder and are tagged \wmetafile8.
                if (isResized) {
                    buffer.write(EMF_BLIP);
                } else {
                    buffer.write(WMF_BLIP);
                }
                if (appendContent) {
                    buffer.write(data);
                    buffer.write(CLOSE_BRACE);
                } else {
                    addObject(0, buffer);
                    addObject(0, data);
                    addObject(0, PICT_END_PARD);
                }
            } else if (!appendContent) { // Image is smaller than 1pt
                drawCellContent(replaceRect.x, replaceRect.y, replaceRect.width, replaceRect.height, (Borderable) e, buffer);
                buffer.write(FONT_SIZE_TAG);
                buffer.writeIntAsString(8);
                buffer.write(PARAGRAPH_TAG);
                addObject(0, buffer);
            }
            return replaceRect.y + replaceRect.height;
        }
        // Write Image stub
        byte[] imageBytes = USE_CACHE ? (byte[]) pictureCache.get(image) : null;
        // Stub path: the cache is keyed by the image object, and the bytes are encoded at the
        // element's size.
        if (imageBytes == null) {
            imageBytes = encodeImageBytes(image, isResized, replaceRect.width, replaceRect.height, isDebugImages());
            if (imageBytes == null) {
                ReportHelper.error("image can not be proceeded");
                return e.y + e.getHeight();
            }
        }
        int w = e.getWidth() * 127 / 72;
        int h = e.getHeight() * 127 / 72;
        if (USE_CACHE) {
            pictureCache.put(image, imageBytes);
        }
        int border = 0;
        int colorRef = toColorIndex(BorderUtil.getBorderColor(e));
        boolean shadow = BorderUtil.hasDropShadow(e);
        // For a drop shadow add an invisible line
        if (shadow && colorRef == NO_VALUE) {
            colorRef = BLACK_VALUE;
        }
        if (colorRef != NO_VALUE
                && (BorderUtil.getTopStyle(e) != 0 || BorderUtil.getRightStyle(e) != 0 || BorderUtil.getBottomStyle(e) != 0
                        || BorderUtil.getLeftStyle(e) != 0 || shadow)) {
            border = BorderUtil.getLineWidth(e);
            if (border != 15) {
                if (border > 150) {
                    border = 150;
                }
                if (border > 75) {
                    border /= 2;
                } else if (border <= 0) {
                    border = 15;
                }
            }
        }
        // Border, frame width and \picw/\pich follow the same rules and examples as
        // writePictureObject.
        buffer.write(PARAGRAPH_START);
        // For a drop shadow, increase frame size
        int frameWidth = shadow ? e.getWidth() + 3 * border : e.getWidth() + 2 * border;
        writeFrameSettings(buffer);
        writeAbsolutePosition(buffer, x, y, frameWidth, e.getHeight(), false, true);
        buffer.write(PICT_START);
        buffer.writeIntAsString(w);
        buffer.write(PICT_HEIGHT_TAG);
        buffer.writeIntAsString(h);
        if (this.inCell) {
            if (this.pictureCrop[0] > 0) {
                buffer.write(ReportHelper.getBytes("\\piccropl"));
                buffer.writeIntAsString(this.pictureCrop[0]);
            }
            if (this.pictureCrop[2] > 0) {
                buffer.write(ReportHelper.getBytes("\\piccropr"));
                buffer.writeIntAsString(this.pictureCrop[2]);
            }
            if (this.pictureCrop[1] > 0) {
                buffer.write(ReportHelper.getBytes("\\piccropt"));
                buffer.writeIntAsString(this.pictureCrop[1]);
            }
            if (this.pictureCrop[3] > 0) {
                buffer.write(ReportHelper.getBytes("\\piccropb"));
                buffer.writeIntAsString(this.pictureCrop[3]);
            }
        }
        if (border != 0) {
            colorRef = getColorIndex(colorRef);
            // Using border width to draw a perfect frame
            buffer.write(BOX_BORDER);
            buffer.writeIntAsString(border);
            buffer.write(BORDER_COLOR);
            buffer.writeIntAsString(colorRef);
        }
        if (shadow) {
            buffer.write(BORDER_SHADOW);
        }
        if (isResized) {
            buffer.write(EMF_BLIP);
        } else {
            buffer.write(WMF_BLIP);
        }
        addObject(0, buffer);
        addObject(0, imageBytes);
        addObject(0, PICT_END);
        return e.y + e.getHeight();
    }

    /**
     * Encodes the given image and returns it hex encoded.
     * 
     * @param image the image
     * @param isResized if set a metafile is created, otherwise a PNG
     * @param pixelWidth the width in twips
     * @param pixelHeight the height in twips
     * @param debugImages the debug flag of the encoder
     * @return the image bytes
     */
    private static byte[] encodeImageBytes(Image image, boolean isResized, int pixelWidth, int pixelHeight, boolean debugImages) {
        // Returns hex-encoded bytes, or null on failure. With isResized, the image is drawn into a
        // RenderEngine of the given twips size, with the target rectangle from 0,0 to width/15 by
        // height/15 pixels (1500 x 750 twips map to 100 x 50). Otherwise ImageEncoder encodes the
        // image at origin 0,0.
        if (image == null) {
            ReportHelper.error("RendererRTF writeImage: img == null");
            return null;
        }
        byte[] data;
        if (isResized) {
            try {
                int srcWidth = -1;
                int srcHeight = -1;
                GraphicsEncoder encoder = new RenderEngine(pixelWidth, pixelHeight, debugImages);
                boolean loadImageBits = false;
                boolean scaleToFit = false;
                int leftBound = 0;
                int topBound = 0;
                int rightBound = leftBound + pixelWidth / 15;
                int bottomBound = topBound + pixelHeight / 15;
                int srcX = 0;
                int srcY = 0;
                encoder.drawImage(image, leftBound, topBound, rightBound, bottomBound, srcX, srcY, srcX + srcWidth, srcY + srcHeight, null,
                        ImageUtils.trackerHost, loadImageBits, scaleToFit);
                data = encoder.encode();
            } catch (Throwable t) {
                ReportHelper.printStackTrace(t);
                return null;
            }
        } else {
            ImageEncoder encoder = new ImageEncoder();
            try {
                encoder.writeImage(image, 0, 0);
                data = encoder.encode();
                encoder.close();
            } catch (Throwable t) {
                ReportHelper.printStackTrace(t);
                return null;
            }
        }
        return hexEncodeOrNull(data);
    }

    private void setImageFlag1(boolean imageFlag) {
        this.imageFlag1 = imageFlag;
    }

    boolean isDebugImages() {
        // Returns the chart-rendering flag, which callers pass to RenderEngine as its debug
        // argument.
        return imageFlag1;
    }

    private void setImageFlag2(boolean imageFlag2) {
        this.imageFlag2 = imageFlag2;
    }

    boolean isImageFlag2() {
        return imageFlag2;
    }

    private void setImageFlag3(boolean imageFlag3) {
        this.imageFlag3 = imageFlag3;
    }

    boolean isImageFlag3() {
        return imageFlag3;
    }

    /**
     * Writes the given picture.
     * 
     * @param picture
     *            the java.awt.Image or the image bytes
     * @param data
     *            the report element
     * @param allowCache
     *            if the image can be cached
     */
    private void writeImageBytes(Object picture, ReportElement data, boolean allowCache) {
        // Works like writePictureObject, but the \pict header also carries \picwgoal and \pichgoal
        // with the element size in twips.
        if (picture == null) {
            ReportHelper.error("RendererRTF writeImageEx: picture == null");
            return;
        }
        int width = data.getWidth();
        int height = data.getHeight();
        int imageWidth = width * 127 / 72;
        int imageHeight = height * 127 / 72;
        int x = data.x + getXPosition() + marginLeft + getOffsetX();
        int y = data.y + getYPosition() + marginTop + getOffsetY();
        byte[] imageBytes = null;
        Object lookup = null;
        if (allowCache) {
            lookup = pictureCache.get(picture);
        }
        if (lookup == null) {
            if (picture instanceof Image) {
                byte[] buffer = encodeImageStub((Image) picture, EMF_NAME);
                if (buffer == null) {
                    return;
                }
                imageBytes = hexEncodeOrNull(buffer);
            } else if (picture instanceof byte[]) {
                imageBytes = hexEncodeOrNull((byte[]) picture);
            } else {
                ReportHelper.error("error image type " + picture.getClass());
                return;
            }
            if (allowCache) {
                pictureCache.put(picture, imageBytes);
            }
        } else {
            imageBytes = (byte[]) lookup;
        }
        OutputBuffer buffer = new OutputBuffer();
        int border = 0;
        int colorRef = toColorIndex(BorderUtil.getBorderColor((Borderable) data));
        boolean shadow = BorderUtil.hasDropShadow((Borderable) data);
        // For a drop shadow add an invisible line
        if (shadow && colorRef == NO_VALUE) {
            colorRef = BLACK_VALUE;
        }
        if (colorRef != NO_VALUE
                && (BorderUtil.getTopStyle((Borderable) data) != 0 || BorderUtil.getRightStyle((Borderable) data) != 0 || BorderUtil.getBottomStyle((Borderable) data) != 0
                        || BorderUtil.getLeftStyle((Borderable) data) != 0 || shadow)) {
            border = BorderUtil.getLineWidth((Borderable) data);
            if (border != 15) {
                if (border > 150) {
                    border = 150;
                }
                if (border > 75) {
                    border /= 2;
                } else if (border <= 0) {
                    border = 15;
                }
            }
        }
        buffer.write(PARAGRAPH_START);
        // For a drop shadow, increase frame size
        int frameWidth = shadow ? data.getWidth() + 3 * border : data.getWidth() + 2 * border;
        writeFrameSettings(buffer);
        writeAbsolutePosition(buffer, x, y, frameWidth, data.getHeight(), false, true);
        writePictureSize(data, buffer, imageWidth, imageHeight);
        if (border != 0) {
            colorRef = getColorIndex(colorRef);
            // Using border width to draw a perfect frame
            buffer.write(BOX_BORDER);
            buffer.writeIntAsString(border);
            buffer.write(BORDER_COLOR);
            buffer.writeIntAsString(colorRef);
        }
        if (shadow) {
            buffer.write(BORDER_SHADOW);
        }
        buffer.write(EMF_BLIP);
        addObject(0, buffer);
        addObject(0, imageBytes);
        addObject(0, PICT_END);
    }

    /**
     * Writes \picw/\pich as given, then the element's twips size as the goal size.
     */
    private void writePictureSize(ReportElement data, OutputBuffer buffer, int imageWidth, int imageHeight) {
        buffer.write(PICT_START);
        buffer.writeIntAsString(imageWidth);
        buffer.write(PICT_HEIGHT_TAG);
        buffer.writeIntAsString(imageHeight);
        buffer.write(ReportHelper.getBytes("\\picwgoal"));
        buffer.writeIntAsString(data.getWidth());
        buffer.write(ReportHelper.getBytes("\\pichgoal"));
        buffer.writeIntAsString(data.getHeight());
    }

    /**
     * Restores list state for an element that was laid out before. The top of borderStyle is the
     * 1-based list id (index id - 1 in listStorage), and the top of backgroundStyle is the level.
     * Subreports work on the main report's state.
     */
    private void beginListElement(ReportElement currentElement, OutputBuffer valueBuffer) {
        if (!isMainReport()) {
            ((RtfRenderer) getParentReport2()).beginListElement(currentElement, valueBuffer);
        } else {
            IntStack listItems = currentElement.borderStyle;
            if (listItems == null || listItems.isEmpty()) {
                return;
            }
            this.listFormat = getListStorage(listItems.peek() - 1);
            this.listDepth = currentElement.backgroundStyle.peek();
        }
    }

    /**
     * Stores the current list id and depth as the top of the element's stacks, pushing when a
     * stack is empty. Without an active list, the stacks are cleared.
     */
    private void registerListIndex(ReportElement currentElement) {
        if (listFormat != null) {
            if (!isMainReport()) {
                ((RtfRenderer) getParentReport2()).registerListIndex(currentElement);
            } else {
                IntStack indexList = currentElement.getListIdStack();
                if (indexList.isEmpty()) {
                    indexList.push(listFormat.listId);
                } else {
                    indexList.setTop(listFormat.listId);
                }
                IntStack levelList = currentElement.getListLevelStack();
                if (levelList.isEmpty()) {
                    levelList.push(listDepth);
                } else {
                    levelList.setTop(listDepth);
                }
            }
        } else {
            clearListIndexes(currentElement);
        }
    }

    private void clearListIndexes(ReportElement currentElement) {
        if (currentElement.borderStyle != null) {
            currentElement.borderStyle.clear();
        }
        if (currentElement.backgroundStyle != null) {
            currentElement.backgroundStyle.clear();
        }
    }

    /**
     * Writers are kept only on the main report, in creation order.
     */
    private void registerListWriter(RtfListWriter format) {
        if (!isMainReport()) {
            ((RtfRenderer) getParentReport2()).registerListWriter(format);
        } else {
            listStorage.addElement(format);
        }
    }

    private RtfListWriter getListStorage(int index) {
        RtfListWriter result = null;
        if (!isMainReport()) {
            ((RtfRenderer) getParentReport2()).getListStorage(index);
        } else {
            result = (RtfListWriter) listStorage.elementAt(index);
        }
        return result;
    }

    /**
     * Creates and stores a writer on the main report. The check requires id n to sit at position n
     * - 1, so ids from nextListId and writer creation must stay in step.
     */
    private RtfListWriter createListFormat(int listId, int x) {
        if (!isMainReport()) {
            return ((RtfRenderer) getParentReport2()).createListFormat(listId, x);
        }
        RtfListWriter workingText = new RtfListWriter(listId, x, this);
        registerListWriter(workingText);
        if (workingText.listId != listStorage.size()) {
            throw new RuntimeException("rtfformat.lsId!=listStorage.size():" + workingText.listId + "<>" + listStorage.size());
        }
        return workingText;
    }

    /**
     * @return the graphics workspace
     */
    protected ReportGraphics createGraphics() {
        // Each call returns a new wrapper bound to this renderer.
        return new ReportGraphics(this);
    }

    /**
     * @return the metafile encoder
     */
    RenderEngine getEncoder() {
        // Creates the encoder lazily from the picture size, using 8000 for any dimension that is
        // 0.
        if (encoder == null) {
            int width = this.pictureWidth != 0 ? this.pictureWidth : 8000;
            int height = this.pictureHeight != 0 ? this.pictureHeight : 8000;
            this.encoder = new RenderEngine(width, height, isDebugImages());
        }
        return this.encoder;
    }

    void setPictureSize(int width, int height) {
        this.pictureWidth = width;
        this.pictureHeight = height;
    }

    void resetEncoder() {
        // Drops the encoder and forgets all registered graphics without disposing them.
        this.encoder = null;
        if (disposables != null) {
            disposables.clear();
        }
    }

    void addDisposable(ReportGraphics graphics) {
        // Graphics wrappers register here; disposeGraphics and removeDisposable release them.
        if (disposables == null) {
            disposables = new ObjectList();
        }
        disposables.addElement(graphics);
    }

    void disposeGraphics() {
        // Disposes every registered wrapper, iterating over an array copy of the list.
        if (disposables != null) {
            Object[] ra = disposables.toArray();
            for (int cnt = 0; cnt < ra.length; cnt++) {
                ReportGraphics r = (ReportGraphics) ra[cnt];
                if (r != null) {
                    r.dispose();
                }
            }
        }
    }

    void removeDisposable(ReportGraphics graphics) {
        // Removing the last registered wrapper writes the encoder's drawing as a picture, using
        // the wrapper's offset.
        if (disposables != null && graphics != null) {
            int index = disposables.indexOf(graphics);
            if (index != NO_VALUE) {
                graphics.dispose();
                disposables.removeElementAt(index);
                if (disposables.size() == 0) { // flush new image
                    flushImage(graphics.offsetX, graphics.offsetY);
                }
            }
        }
    }

    private void flushImage(float x0, float y0) {
        // Writes the encoder's drawing through writeImageBlock, with the encoder's pixel size as
        // goal size and, for a canvas, its border styles, color and shadow; the border width stays
        // 0. Then resets the encoder and the disposables.
        if (this.encoder != null) {
            int width = this.encoder.getPixelWidth();
            int height = this.encoder.getPixelHeight();
            int color = 0;
            boolean isShadowed = false;
            int borderWidth = 0;
            int top = 0;
            int bottom = 0;
            int left = 0;
            int right = 0;
            if (currentTextPart != null) {
                top = BorderUtil.getTopStyle(currentTextPart);
                bottom = BorderUtil.getBottomStyle(currentTextPart);
                left = BorderUtil.getLeftStyle(currentTextPart);
                right = BorderUtil.getRightStyle(currentTextPart);
                color = BorderUtil.getBorderColor(currentTextPart);
                isShadowed = BorderUtil.hasDropShadow(currentTextPart);
            }
            writeImageBlock(encoder.encode(), (int) x0 * 15, (int) y0 * 15, width, height, color, isShadowed, borderWidth, top, bottom, left, right);
            resetEncoder();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Graphics2D createGraphicsFor(ReportElement ei, int section) {
        setPictureSize(ei.getWidth(), section);
        return super.createGraphicsFor(ei, section);
    }

    /**
     * Returns a packed 24-bit RGB value, not a table index. Fully transparent gives NO_VALUE,
     * partly transparent is blended with the current band's color, and opaque has its alpha byte
     * removed. Callers pass the result to getColorIndex or directly to the drawing writers.
     */
    public int toColorIndex(int color) {
        int alpha = ColorUtils.getAlpha(color);
        int result;
        if (alpha == 0) {
            result = NO_VALUE;
        } else if (alpha != 0xFF) { // blend color
            result = ColorUtils.blendPacked(currentBand.getColor(this), color);
        } else { // no need to blend
            result = color & 0xFFFFFF;
        }
        return result;
    }

    /**
     * Checks if the content of the given page ends with "\\par" or "\\par\\pard".
     * 
     * @param pageIndex the page number starting with "0"
     * @return true if the content of the given page ends with a paragraph
     */
    private boolean endsWithParagraph(int pageIndex) {
        // Scans at most the last 14 bytes backwards, skipping spaces, '}' and the byte values 16
        // and 19. The first other byte decides: 'd' checks for \par\pard, 'r' checks for \par, and
        // anything else means no. Pages of 15 bytes or fewer never match. Example: for "...\par}",
        // the '}' is skipped, 'r' is found, and the three bytes before it must read \pa.
        byte[] pageText = fetchPageData(pageIndex + 1);
        byte[] equals = "\\par".getBytes();
        byte[] equalsPard = "\\par\\pard".getBytes();
        if (pageText.length > 15) {
            int index = pageText.length - 1;
            for (int cnt = 0; cnt < 14; cnt++) {
                byte[] compare = null;
                switch (pageText[index - cnt]) {
                case 16:
                case 19:
                case ' ':
                case '}':
                    break;
                case 'd':
                    compare = equalsPard;
                    break;
                case 'r':
                    compare = equals;
                    break;
                default: // not a valid character, so exit with false
                    return false;
                }
                if (compare != null) {
                    int pos = index - cnt - compare.length + 1;
                    if (pos < 0) { // not found
                        return false;
                    }
                    for (int cntTwo = 0; cntTwo < compare.length - 1; cntTwo++) { // compare all without the last char
                        if (pageText[pos + cntTwo] != compare[cntTwo]) { // not found
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks, if the given font is a UNICODE font or not.
     * 
     * @param font the font name to check
     * @return true if the font is a UNICODE font
     */
    private boolean isBoldFont(String font) {
        // Compares the upper-cased name with UNICODE_FONT_NAMES.
        String up = font.toUpperCase();
        for (int i = 0; i < UNICODE_FONT_NAMES.length; i++) {
            if (UNICODE_FONT_NAMES[i].equals(up)) {
                return true;
            }
        }
        return false;
    }

    private boolean isJpeg(byte[] hex) {
        // Raw JPEG data starts with 0xFF 0xD8; the argument is the unencoded bytes.
        if ((hex.length > 2) && ((hex[0] & 0xFF) == 0xFF) && ((hex[1] & 0xFF) == 0xD8)) {
            return true;
        }
        return false;
    }

    private boolean isPng(byte[] hex) {
        // The PNG signature starts with 0x89 followed by 'P', 'N', 'G'.
        if ((hex.length > 3) && ((hex[0] & 0xFF) == 0x89) && (hex[1] == 0x50) && (hex[2] == 0x4E) && (hex[3] == 0x47)) {
            return true;
        }
        return false;
    }

    private void writePictureBlock(byte[] blip, int width, int height, int goalWidth, int goalHeight, byte[] imageBytes, OutputBuffer targetBuffer) {
        // Completes a \pict group: size, goal size when both values are non-zero, blip type, hex
        // data, then PICT_END as its own piece in section list 0. Clearing the current buffer
        // makes the next element start a new one.
        targetBuffer.write(PICT_START);
        targetBuffer.writeIntAsString(width);
        targetBuffer.write(PICT_HEIGHT_TAG);
        targetBuffer.writeIntAsString(height);
        if (goalWidth != 0 && goalHeight != 0) {
            targetBuffer.writeString("\\picwgoal");
            targetBuffer.writeIntAsString(goalWidth);
            targetBuffer.writeString("\\pichgoal");
            targetBuffer.writeIntAsString(goalHeight);
        }
        targetBuffer.write(blip);
        targetBuffer.write(hexEncodeOrNull(imageBytes));
        addObject(0, targetBuffer);
        addObject(0, PICT_END);
        setCurrentBuffer(null);
    }

    /**
     * Starts a new frame, or writes an empty paragraph if the frame has the same bounds as the previous one.
     */
    private void writeFrameStart(OutputBuffer buffer, int x, int y, int width, int height, boolean reverseHeight) {
        // A frame with the same bounds as the last one (tracked on the main report) first gets an
        // empty zero-size framed paragraph and the frame references. A frame with new bounds is
        // recorded instead.
        int[] position = getSectionPosition();
        if (position[0] == x && position[1] == y && position[2] == width && position[3] == height && x >= 0) {
            buffer.write('{');
            buffer.write(PARAGRAPH_START);
            // isLabel is false here, so this call does not reach writeFrameStart again.
            writeAbsolutePosition(buffer, 0, 0, 0, 0, reverseHeight, false);
            buffer.write(PARAGRAPH_TAG);
            buffer.write('}');
            writeFrameSettings(buffer);
        } else {
            setSectionPosition(x, y, width, height);
        }
    }

    private int[] getSectionPosition() {
        // Subreports read the main report's bounds, so repeats are detected across the whole
        // document.
        if (isMainReport()) {
            return sectionPosition;
        }
        return ((RtfRenderer) getParentReport2()).getSectionPosition();
    }

    private void setSectionPosition(int x, int y, int width, int height) {
        if (isMainReport()) {
            sectionPosition[0] = x;
            sectionPosition[1] = y;
            sectionPosition[2] = width;
            sectionPosition[3] = height;
        } else {
            ((RtfRenderer) getParentReport2()).setSectionPosition(x, y, width, height);
        }
    }

    private void setInTable(boolean inTable) {
        // Entering list handling forgets the last frame bounds.
        this.inTable = inTable;
        if (inTable) {
            setSectionPosition(-1, -1, -1, -1);
        }
    }

    Image renderChartImage(JFreeChartElement chart) {
        // Bitmap fallback at pixel size (twips / 15). Errors are logged and stored with
        // setFileKey, and give null.
        try {
            Image image = ImageUtils.createImage(chart.getWidth() / 15, chart.getHeight() / 15);
            chart.draw((Graphics2D) image.getGraphics());
            return image;
        } catch (Throwable t) {
            getDocument().setFileKey(t.getMessage());
            ReportHelper.printStackTrace(t);
            return null;
        }
    }

    @Override
    protected boolean usesAbsolutePositions() {
        return true;
    }

    /**
     * @return x position of the cell.
     */
    int getPictureX() {
        return pictureX;
    }

    /**
     * @return y position of the cell.
     */
    int getPictureY() {
        return pictureY;
    }

    @Override
    public boolean supportsPaging() {
        return false;
    }

    @Override
    public TableBuilder createTable(CrossTab crosstab, CrosstabLayout crosstabLayout, GridSpec gridSpec) {
        // Crosstabs are written as RTF tables through an RtfTableWriter inside the crosstab cell
        // renderer.
        return new CrosstabCellRenderer(crosstab, crosstabLayout, new RtfTableWriter(this));
    }

    @Override
    protected int layoutCrosstabCells(DisplayCell displayCell, int maxHeight) throws ReportException2 {
        // Pages the crosstab cells with this renderer as both engine and table factory. The grid
        // is not auto-sized, fills empty cells and takes band sizes from SpacingCalculator.
        return new CrosstabPager().layoutPages(displayCell, maxHeight, this, this, new GridSpec() {
            @Override
            public boolean isAutoSize() {
                return false;
            }

            @Override
            public boolean isFillEmpty() {
                return true;
            }

            @Override
            public int getSize(int bandType, boolean forPlain) {
                return SpacingCalculator.computeSpacing(bandType, forPlain);
            }
        });
    }

    void saveCellFont(RtfTableWriter.CellFontStyle style) {
        // Saves only bold, italic, strikeout and underline; color tracking is not part of the cell
        // style.
        style.setStyle(boldState, italicState, strikeState, underlineState);
    }

    void restoreCellFont(RtfTableWriter.CellFontStyle style) {
        // Restores the four attribute flags, so toggles after a cell match what the cell left in
        // the stream.
        boldState = style.getBold();
        italicState = style.getItalic();
        strikeState = style.getStrikeout();
        underlineState = style.getUnderline();
    }

    /**
     * @return The current color index of the text
     */
    int getCurrentFontSize() {
        return currentFontSize;
    }

    @Override
    protected Graphics2D getGraphics() {
        return createGraphics();
    }

    /**
     * Sub class to save the state of the rendering.
     */
    static class RtfSaveState extends StateBase {
        /**
         * Sizes of the three section lists at the save point.
         */
        int[] sectionCounts = new int[3];
        boolean boldState;
        boolean italicState;
        int currentFontSize;
        boolean underlineState;
        boolean strikeState;

        /**
         * The pending page entry.
         */
        TotalPageCountException pendingObject;
    }
}
