/*
 * Turns styled text runs into RTF character formatting plus escaped text in an OutputBuffer, and
 * offers static helpers for alignment, line spacing, frame anchoring and text direction. Each
 * run's font and color indexes are looked up in the document's tables, style bits give bold and
 * italic, and the private writeText emits size, toggles, color and font before the text. Toggle
 * state in boldOn, italicOn, underlineOn and strikeOn is shared across calls and cleared after
 * each run. setPrefix and setPrefixPending arm text written once before the next run's text.
 */
package com.inet.report.rtf;

import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.Chunk2;
import com.inet.report.font.FontKey;
import com.inet.report.font.TextChunk;

/**
 * This class writes formatted text runs as RTF.
 */
public class TextRunWriter {

    /**
     * Paragraph alignment words, chosen by the static alignment writer.
     */
    static final byte[] ALIGN_LEFT = ReportHelper.getBytes( "\\ql" );

    static final byte[] ALIGN_CENTER = ReportHelper.getBytes( "\\qc" );

    static final byte[] ALIGN_RIGHT = ReportHelper.getBytes( "\\qr" );

    static final byte[] ALIGN_JUSTIFY = ReportHelper.getBytes( "\\qj" );

    private static final byte[] COLOR_INDEX = ReportHelper.getBytes( "\\cf" );

    private static final byte[] FONT_INDEX = ReportHelper.getBytes( "\\f" );

    /**
     * Font size control word; RTF measures it in half-points.
     */
    static final byte[] FONT_SIZE = ReportHelper.getBytes( "\\fs" );

    private static final byte[] ITALIC_ON = ReportHelper.getBytes( "\\i" );

    private static final byte[] ITALIC_OFF = ReportHelper.getBytes( "\\i0" );

    private static final byte[] BOLD_ON = ReportHelper.getBytes( "\\b" );

    private static final byte[] BOLD_OFF = ReportHelper.getBytes( "\\b0" );

    private static final byte[] UNDERLINE_ON = ReportHelper.getBytes( "\\ul" );

    private static final byte[] UNDERLINE_OFF = ReportHelper.getBytes( "\\ul0" );

    private static final byte[] STRIKE_ON = ReportHelper.getBytes( "\\strike" );

    private static final byte[] STRIKE_OFF = ReportHelper.getBytes( "\\strike0" );

    static final byte[] PARAGRAPH_END = ReportHelper.getBytes( "\\par" );

    static final byte[] PARAGRAPH_RESET = ReportHelper.getBytes( "\\pard" );

    static final byte[] DEFAULT_FONT_SIZE = ReportHelper.getBytes( "\\fs2" );

    static final byte[] LINE_SPACING = ReportHelper.getBytes( "\\sl" );

    private static final byte[] LINE_SPACING_MULT_OFF = ReportHelper.getBytes( "\\slmult0" );

    static final byte[] SHAPE_END = ReportHelper.getBytes( "}}}\n" );

    private static final byte[] TEXT_DIR_BOTTOM_TO_TOP = ReportHelper.getBytes( "\\frmtxbtlr" );

    private static final byte[] TEXT_DIR_TOP_TO_BOTTOM = ReportHelper.getBytes( "\\frmtxtbrl" );

    /**
     * Unicode escape, followed by the character as a signed 16-bit decimal.
     */
    private static final byte[] UNICODE_ESCAPE = ReportHelper.getBytes( "\\u" );

    /**
     * Neutral scale: line spacing for the default font index is written only when the scale
     * differs from it, and ShapeWriter uses it as its shadow offset factor.
     */
    static final double UNIT_SCALE = 1.0d;

    private RtfDocumentWriter context;

    /**
     * Font table that maps fonts to \f indexes and supplies the code page.
     */
    private RtfFontTable styleTable;

    /**
     * Color table that maps RTF colors to \cf indexes.
     */
    private RtfColorTable fontTable;

    /**
     * Style of the last run read by loadRunStyle.
     */
    private int fontIndex;

    private int colorIndex;

    private int fontSize;

    private boolean bold;

    private boolean italic;

    private boolean underline;

    private boolean strikethrough;

    /**
     * Toggles currently open in the output; writeText writes a control word only when a run's
     * style differs, and closes all of them after each run.
     */
    private boolean boldOn;

    private boolean italicOn;

    private boolean underlineOn;

    private boolean strikeOn;

    private boolean applyLineSpacing = false;

    /**
     * When true the prefix is written once before the next run's text, then cleared.
     */
    private boolean prefixPending = false;

    private String prefix = "";

    /**
     * Code page index from the font table; 0 lets characters 0x80..0xFF be written as single-byte
     * hex escapes instead of Unicode escapes.
     */
    private int charsetMode = -1;

    /**
     * Creates a new instance of TextRunWriter
     */
    TextRunWriter( RtfDocumentWriter context ) {
        this.context = context;
        fontTable = context.getListLayout();
        styleTable = context.getTextOutput();
        charsetMode = styleTable.getCodePageIndex();
    }

    /**
     * Fills the run fields from a chunk: the color is the value of fontKey.getSize() passed
     * through RtfColorTable.toRtfColor, style bit 1 means bold and bit 2 italic, so style 3 gives
     * both.
     */
    private void loadRunStyle( TextChunk part ) {
        BaseFont2 font = part.getFont();
        FontKey fontKey = part.getFontKey();

        fontIndex = styleTable.getFontIndex( font );
        // set the font color of the run
        int color = RtfColorTable.toRtfColor( fontKey.getSize() );
        colorIndex = fontTable.getColorIndex( color );

        int style = fontKey.getStyle();
        bold = (style & 1) != 0;
        italic = (style & 2) != 0;

        fontSize = font.getPointSize();

        underline = fontKey.isUnderline();
        strikethrough = fontKey.isStrikethrough();
    }

    /**
     * Writes the hyperlink through RtfUtil, then the run; the hyperlink goes out even for an empty
     * run since the length check comes after it. part must be a TextChunk or the cast throws
     * ClassCastException.
     */
    void writeText( Chunk2 part, int row, int column, int ctrlIdx, String hyperlink, OutputBuffer buffer ) {
        if( part == null ) {
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( "CT Cell: text part == null" );
            }
            return;
        }

        RtfUtil.writeHyperlink( buffer, hyperlink );

        TextChunk fp = (TextChunk)part;

        // is it an empty font part
        if( fp.getText().length() == 0 ) {
            return;
        }

        loadRunStyle( fp );

        writeText( fp, colorIndex, fontIndex, bold, italic, fontSize, underline, strikethrough, buffer );
    }

    /**
     * Writes a text run and, if requested, the line spacing of its font.
     *
     * @param part the text part
     * @param rowindex the row index
     * @param spaceBefore Integer.MIN_VALUE to write the line spacing of the font
     * @param scale the scale of the line spacing
     * @param out the buffer, if null a new buffer is added to the document
     */
    void writeText( Chunk2 part, int rowindex, int spaceBefore, double scale, OutputBuffer out ) {
        if( part == null ) {
            return;
        }

        TextChunk fp = (TextChunk)part;
        // Without a buffer a new one is created and handed to context.addObject(0, out).
        if( out == null ) {
            out = new OutputBuffer();
            context.addObject( 0, out );
        }

        BaseFont2 font2 = fp.getFont();
        FontKey font = fp.getFontKey();

        int idx = styleTable.getFontIndex( font2 );

        int clr = RtfColorTable.toRtfColor( font.getSize() );
        int cidx = fontTable.getColorIndex( clr );

        int style = font.getStyle();
        boolean bld = (style & 1) != 0;
        boolean itl = (style & 2) != 0;

        int fsize = font2.getPointSize();

        boolean unl = font.isUnderline();
        boolean strk = font.isStrikethrough();

        // Line spacing is written only on request (Integer.MIN_VALUE) and only for a non-default
        // font or a scale other than 1. Example: ascent 800, descent 200, leading 0, scale 1.0,
        // font index 3 give space 1000 and \sl-1000\slmult0.
        if( spaceBefore == Integer.MIN_VALUE && (font2.getFontIndex() != 0 || scale != UNIT_SCALE) ) {
            int ascend = font2.getAscent();
            int space = (int)((ascend + font2.getDescent() + font2.getLeading()) * scale);

            writeText( out, space, font2.getFontIndex() != 0, scale );

            // With applyLineSpacing on, the first chunk may add a second \sl equal to ascent minus
            // the scaled height, when that is positive.
            if( applyLineSpacing && fp.isFirst() ) {
                space = ascend - space;
                if( space > 0 ) {
                    out.write( LINE_SPACING );
                    out.writeIntAsString( space );
                }
            }
        }
        writeText( fp, cidx, idx, bld, itl, fsize, unl, strk, out );
    }

    /**
     * Writes the character formatting and the text of a run.
     *
     * @param fp the text part
     * @param cidx the color index
     * @param idx the font index
     * @param bld bold
     * @param itl italic
     * @param fsize the font size in points
     * @param unl underline
     * @param strk strikethrough
     * @param out the buffer
     */
    private void writeText( TextChunk fp, int cidx, int idx, boolean bld, boolean itl, int fsize, boolean unl,
            boolean strk, OutputBuffer out ) {
        // fontSize restarts at -1 on each call, so the size is written for every run, e.g. 10 pt
        // as \fs20.
        int fontSize = -1;
        int colorIndex = -1;
        int fontIndex = -1;
        // Marks where this run's control words begin, to tell later whether a delimiting space is
        // needed.
        int start = out.size();

        if( fontSize == -1 || fontSize != fsize ) {
            out.write( FONT_SIZE );
            out.writeIntAsString( fsize * 2 );
            fontSize = fsize;
        }
        // A toggle is written only when the wanted state differs from the open one, then the new
        // state is stored.
        if( itl && !italicOn ) {
            out.write( ITALIC_ON );
        } else if( !itl && italicOn ) {
            out.write( ITALIC_OFF );
        }
        italicOn = itl;

        if( bld && !boldOn ) {
            out.write( BOLD_ON );
        } else if( !bld && boldOn ) {
            out.write( BOLD_OFF );
        }
        boldOn = bld;

        if( unl ) {
            if( !underlineOn ) {
                out.write( UNDERLINE_ON );
            }
        } else if( !unl && underlineOn ) {
            out.write( UNDERLINE_OFF );
        }
        underlineOn = unl;

        if( strk && !strikeOn ) {
            out.write( STRIKE_ON );
        } else if( !strk && strikeOn ) {
            out.write( STRIKE_OFF );
        }
        strikeOn = strk;

        // Color and font index are written for every run, e.g. \cf2\f1.
        out.write( COLOR_INDEX );
        out.writeIntAsString( cidx );

        out.write( FONT_INDEX );
        fontIndex = idx;
        out.writeIntAsString( idx );
        if( start != out.size() ) {
            //If control words were added then end them with a space (optional delimiter).
            out.write( ' ' );
        }

        boolean nextIsUnicode = false; //flag to indicate if the previous char was written as unicode escape.
        String text = fp.getText();
        // An armed prefix is written once, as-is without the escaping applied to run text, and
        // disarmed.
        if( prefixPending ) {
            if( this.prefix.length() != 0 ) {
                out.write( ReportHelper.getBytes( this.prefix ) );
            }
            prefixPending = false;
        }

        for( int q = 0; q < text.length(); q++ ) {
            char c = text.charAt( q );
            if( c <= 0x007F ) { //ASCII
                if( nextIsUnicode ) {
                    //delimit the preceding unicode escape
                    out.write( ' ' );
                    nextIsUnicode = false;
                }
                writeText( out, (byte)c );
            } else if( charsetMode == 0 && c <= 0x00FF ) { //ANSI: single byte
                if( nextIsUnicode ) {
                    //delimit the preceding unicode escape
                    out.write( ' ' );
                }
                writeText( out, c );
                nextIsUnicode = false;
            } else { //UNICODE
                out.write( UNICODE_ESCAPE );
                out.writeIntAsString( (short)c );
                nextIsUnicode = true;
            }
        }

        // Every toggle is closed after the text, so each run ends in plain style and the next run
        // starts with the flags false.
        if( underlineOn ) {
            underlineOn = false;
            out.write( UNDERLINE_OFF );
        }
        if( strikeOn ) {
            strikeOn = false;
            out.write( STRIKE_OFF );
        }
        if( boldOn ) {
            boldOn = false;
            out.write( BOLD_OFF );
        }
        if( italicOn ) {
            italicOn = false;
            out.write( ITALIC_OFF );
        }
    }

    /**
     * Writes frame anchoring per axis: 0 selects page, 1 margin; other values write nothing for
     * that axis.
     */
    static void writeText( OutputBuffer out, RtfPageWriter writer ) {
        if( writer.getHorizontalAnchor() == 0 ) {
            out.write( RtfPageWriter.PHPG_BYTES );
        } else if( writer.getHorizontalAnchor() == 1 ) {
            out.write( RtfPageWriter.PHMRG_BYTES );
        }

        if( writer.getVerticalAnchor() == 0 ) {
            out.write( RtfPageWriter.PVPG_BYTES );
        } else if( writer.getVerticalAnchor() == 1 ) {
            out.write( RtfPageWriter.PVMRG_BYTES );
        }
    }

    protected void setPrefixPending( boolean pending ) {
        this.prefixPending = pending;
    }

    /**
     * Text written when the prefix is pending; an empty string writes nothing.
     */
    protected void setPrefix( String text ) {
        this.prefix = text;
    }

    /**
     * 90 degrees writes bottom-to-top, 270 top-to-bottom; any other angle writes nothing.
     */
    static void writeTextDirection( OutputBuffer out, int textDirection ) {
        switch( textDirection ) {
            case 90:
                out.write( TEXT_DIR_BOTTOM_TO_TOP );
                break;
            case 270:
                out.write( TEXT_DIR_TOP_TO_BOTTOM );
                break;
        }
    }

    /**
     * Optionally ends the previous paragraph, then writes alignment: 2 center, 3 right, 4 justify,
     * anything else left.
     */
    static void writeText( OutputBuffer out, int ha, boolean onstart ) {
        // \qc	Center-justifies a paragraph.
        // \qj	Left- and right-justifies a paragraph.
        // \qr 	Right-justifies a paragraph.
        if( onstart ) {
            out.write( PARAGRAPH_END );
        }
        switch( ha ) {
            case 2:
                out.write( ALIGN_CENTER );
                break;
            case 3:
                out.write( ALIGN_RIGHT );
                break;
            case 4:
                out.write( ALIGN_JUSTIFY );
                break;
            default:
                out.write( ALIGN_LEFT );
        }
    }

    /**
     * Writes exact line spacing of rowindex twips, at least 40; e.g. 30 writes \sl-40\slmult0.
     */
    static void writeText( OutputBuffer out, int rowindex, boolean first, double scale ) {
        out.write( LINE_SPACING );
        if( rowindex < 2 * 20 ) {
            rowindex = 2 * 20;
        }
        out.writeIntAsString( -rowindex ); //negative values: exact spacing, positive values: minimum line height
        out.write( LINE_SPACING_MULT_OFF );
    }

    /**
     * Writes the next char. The special chars '{', '}' and '\' are escaped, a tab is written as two spaces.
     *
     * @param buffer
     * @param c
     */
    private static void writeText( OutputBuffer buffer, byte c ) {

        // Braces and backslash fall through to the default branch after the backslash, so '{' is
        // written as \{.
        switch( c ) {
            case '\t':
                buffer.write( ' ' );
                buffer.write( ' ' );
                break;
            case '}':
            case '{':
            case '\\':
                buffer.write( '\\' );
            default:
                buffer.write( c );
        }
    }

    /**
     * Writes an ANSI char as \' followed by its low byte in hex through writeByteAsHexString, e.g.
     * the hex of 0xE9.
     */
    private static void writeText( OutputBuffer out, char c ) {
        out.write( '\\' );
        out.write( '\'' );

        out.writeByteAsHexString( (byte)c );
    }

    /**
     * Resets the paragraph formatting.
     */
    void writeParagraphReset( OutputBuffer out ) {
        // \pard and \plain reset paragraph and character formatting; then left-to-right,
        // left-aligned, zero indents and multiple line spacing follow.
        out.write( PARAGRAPH_RESET );
        out.write( ReportHelper.getBytes( "\\plain" ) );
        out.write( ReportHelper.getBytes( "\\ltrpar" ) );
        out.write( TextRunWriter.ALIGN_LEFT );
        //\li<n>: left indent
        //\ri: right indent
        out.write( ReportHelper.getBytes( "\\li0\\ri0" ) );
        out.write( ReportHelper.getBytes( "\\slmult1" ) );
    }

    /**
     * Writes a simple text chunk.
     *
     * @param cp the text chunk.
     * @param out the buffer used for the output.
     */
    void writeRunSimple( Chunk2 cp, OutputBuffer out ) {
        // Same run output as writeText but never writes line spacing; a null chunk writes nothing
        // and a null buffer is created and handed to the document.
        if( cp == null ) {
            return;
        }

        TextChunk fp = (TextChunk)cp;
        if( out == null ) {
            out = new OutputBuffer();
            context.addObject( 0, out );
        }

        BaseFont2 font2 = fp.getFont();
        FontKey font = fp.getFontKey();

        int idx = styleTable.getFontIndex( font2 );

        int clr = RtfColorTable.toRtfColor( font.getSize() );
        int cidx = fontTable.getColorIndex( clr );

        int style = font.getStyle();
        boolean bld = (style & 1) != 0;
        boolean itl = (style & 2) != 0;

        int fsize = font2.getPointSize();

        boolean unl = font.isUnderline();
        boolean strk = font.isStrikethrough();
        writeText( fp, cidx, idx, bld, itl, fsize, unl, strk, out );
    }
}
