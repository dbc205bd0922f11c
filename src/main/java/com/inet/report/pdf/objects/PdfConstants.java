/*
 * Holds the fixed pieces of PDF syntax that the writers emit, most of them pre-encoded to bytes
 * through FontUtils.getBytes so they can be copied into the output buffer directly. They cover the
 * file header, indirect object and reference framing, dictionary keys for the catalog, page tree,
 * outlines, fonts, document info and trailer, text operators, and the cross-reference table.
 * Leading and trailing spaces inside the fragments are part of the syntax, so fragments can be
 * written back to back with numbers between them.
 */
package com.inet.report.pdf.objects;

import com.inet.report.config.font.FontUtils;

import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;

/**
 * Important constants for the PDF rendering.
 */
public class PdfConstants {

    public static final byte[] PDF_HEADER = FontUtils.getBytes("%PDF-1.4\n");

    /**
     * A comment line right after the header holding characters above 127, the usual marker that
     * the file contains binary data.
     */
    public static final byte[] BINARY_COMMENT = FontUtils.getBytes("%\u00AB\u00A9\u00B1\u00EA\n");

    /**
     * Both reference forms fix the generation number at 0; this one keeps a trailing space for
     * entries that follow, while REF_END ends without one.
     */
    public static final byte[] REF_SUFFIX = FontUtils.getBytes(" 0 R ");

    public static final byte[] REF_END = FontUtils.getBytes(" 0 R");

    public static final byte[] OBJ_START = FontUtils.getBytes(" 0 obj\n");

    public static final byte[] OBJ_END = FontUtils.getBytes("\nendobj\n");

    public static final int SPACE = 0x20;

    public static final byte[] LENGTH_KEY = FontUtils.getBytes("/Length ");

    /**
     * Backslash, the escape character inside PDF literal strings; BACKSLASH_BYTE is the same value
     * as a byte.
     */
    public static final char ESC = 0x5C;

    public static final byte ZERO_BYTE = 0;

    public static final byte BACKSLASH_BYTE = 0x5C;

    public static final byte[] DICT_START = FontUtils.getBytes("<< ");

    public static final byte[] DICT_END = FontUtils.getBytes(" >>");

    public static final byte[] CATALOG_TYPE = FontUtils.getBytes("/Type /Catalog /Pages ");

    public static final byte[] USE_OUTLINES = FontUtils.getBytes("/PageMode/UseOutlines");
    
    public static final byte[] USE_THUMBS = FontUtils.getBytes("/PageMode/UseThumbs");

    public static final byte[] OUTLINES_KEY = FontUtils.getBytes("/Outlines ");

    public static final byte[] FIRST_KEY = FontUtils.getBytes(" /First ");

    public static final byte[] LAST_KEY = FontUtils.getBytes(" /Last ");

    public static final byte[] COUNT_KEY = FontUtils.getBytes(" /Count ");

    public static final byte[] PARENT_KEY = FontUtils.getBytes(" /Parent ");

    public static final byte[] NEXT_KEY = FontUtils.getBytes(" /Next ");

    public static final byte[] PREV_KEY = FontUtils.getBytes(" /Prev ");

    public static final byte[] DEST_START = FontUtils.getBytes(" /Dest [");

    public static final byte[] DEST_END = FontUtils.getBytes(" 0]\n");

    public static final byte[] TITLE_KEY = FontUtils.getBytes(" /Title ");

    public static final byte[] OUTLINES_TYPE = FontUtils.getBytes("/Type /Outlines /Count ");

    public static final byte[] PAGES_TYPE = FontUtils.getBytes("/Type /Pages /Count ");

    public static final byte[] KIDS_KEY = FontUtils.getBytes(" /Kids [");

    public static final byte[] MEDIA_BOX = FontUtils.getBytes(" /MediaBox [0 0 ");

    public static final byte[] STREAM_START = FontUtils.getBytes("stream\n");

    public static final byte[] STREAM_END = FontUtils.getBytes("\nendstream");

    public static final byte[] IN_USE_FLAG = FontUtils.getBytes("n");

    public static final byte[] FONT_TYPE = FontUtils.getBytes(" /Type /Font ");

    public static final byte[] BASE_FONT = FontUtils.getBytes(" /BaseFont /");

    public static final byte[] SUBTYPE = FontUtils.getBytes(" /Subtype /");

    public static final byte[] ENCODING = FontUtils.getBytes(" /Encoding /");

    public static final byte[] PAGE_TYPE = FontUtils.getBytes("/Type /Page /Parent ");

    public static final byte[] CONTENTS_KEY = FontUtils.getBytes(" /Contents ");

    public static final byte[] RESOURCES_KEY = FontUtils.getBytes(" /Resources ");

    /**
     * Names of the resource dictionary categories, kept as strings because they are combined with
     * other text rather than written as raw bytes.
     */
    public static final String FONT_RESOURCE = "Font";

    public static final String XOBJECT_RESOURCE = "XObject";

    public static final String EXT_GSTATE_RESOURCE = "ExtGState";
    
    public static final String PATTERN_RESOURCE = "Pattern";

    public static final byte[] AUTHOR_KEY = FontUtils.getBytes(" /Author ");

    public static final byte[] PRODUCER_KEY = FontUtils.getBytes(" /Producer ");

    public static final byte[] CREATION_DATE_KEY = FontUtils.getBytes(" /CreationDate ");

    public static final byte[] MOD_DATE_KEY = FontUtils.getBytes(" /ModDate ");

    public static final byte[] TITLE_INFO_KEY = FontUtils.getBytes(" /Title ");

    public static final byte[] SUBJECT_KEY = FontUtils.getBytes(" /Subject ");

    public static final byte[] KEYWORDS_KEY = FontUtils.getBytes(" /Keywords ");

    public static final byte[] TEXT_BEGIN = FontUtils.getBytes("BT\n");

    public static final byte[] TEXT_END = FontUtils.getBytes("ET\n");

    public static final byte[] TF_OP = FontUtils.getBytes(" Tf\n");

    public static final byte[] TM_OP = FontUtils.getBytes(" Tm\n");

    public static final byte[] TJ_OP = FontUtils.getBytes(" Tj\n");

    public static final byte[] FLATE_FILTER = FontUtils.getBytes("/Filter /FlateDecode ");

    /**
     * Starts the cross-reference section at object 0; the entry count is written after it.
     */
    public static final byte[] XREF_START = FontUtils.getBytes("xref\n0 ");

    /**
     * Entry for object 0, the head of the free list, with generation 65535 and the f flag.
     */
    public static final byte[] XREF_FREE_ENTRY = FontUtils.getBytes("\n0000000000 65535 f \n");

    /**
     * DecimalFormat is not thread-safe, so each thread gets its own instance; the pattern pads
     * offsets to ten digits, for example 1234 becomes 0000001234.
     */
    public static final ThreadLocal<DecimalFormat> OFFSET_FORMAT = new ThreadLocal<DecimalFormat>() {
        protected DecimalFormat createFormatter() {
            return new DecimalFormat("0000000000");
        }

        @Override
        protected DecimalFormat initialValue() {
            return createFormatter();
        }
    };

    /**
     * Follows a ten-digit offset: generation 00000, the n flag, then space and newline, so each
     * entry is exactly 20 bytes as the table format requires.
     */
    public static final byte[] XREF_ENTRY = FontUtils.getBytes(" 00000 n \n");

    public static final byte[] TRAILER_START = FontUtils.getBytes("trailer\n<<");

    public static final byte[] SIZE_KEY = FontUtils.getBytes("/Size ");

    public static final byte[] INFO_KEY = FontUtils.getBytes("/Info ");

    public static final byte[] ENCRYPT_KEY = FontUtils.getBytes("/Encrypt ");

    public static final byte[] ID_KEY = FontUtils.getBytes("/ID ");

    public static final byte[] ROOT_KEY = FontUtils.getBytes(" /Root ");

    /**
     * Closes the trailer dictionary, then begins the startxref keyword whose offset value comes
     * next.
     */
    public static final byte[] STARTXREF = FontUtils.getBytes(">>\nstartxref\n");

    public static final byte[] EOF_MARKER = FontUtils.getBytes("\n%%EOF\n");

    public static final byte[] NEWLINE = FontUtils.getBytes("\n");
    
    public static final int PRECISION = 6;
    public static final int LINE_LIMIT = 10;
    public static final double STROKE_RATIO = 0.12d;
    
    /**
     * A horizontal shear of sin(π/12), about 0.259, so x moves by roughly a quarter of y, a 15
     * degree slant.
     */
    public static final AffineTransform ITALIC_SHEAR = AffineTransform.getShearInstance(
            Math.sin(Math.PI / 12), 0d);

}
