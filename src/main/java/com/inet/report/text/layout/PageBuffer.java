/*
 * Holds one page of text as a grid of char rows sized by the page's usable width and height, and
 * encodes it when the page ends. initialize sets up the charset, sizes and page-break bytes, and
 * newPage fills every row with spaces. Other code writes characters and pending border spans into
 * the grid. flushPage then paints pending verticals, writes the break line, interleaves underline
 * rows, encodes each trimmed row and stores the bytes in the page store. One instance serves every
 * page, so newPage must run before each page is drawn.
 */
package com.inet.report.text.layout;

import com.inet.lib.collections.CharBytesCache;
import com.inet.report.ReportException2;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.font.FixedWidthFont;
import com.inet.report.text.layout.CellBorderHelper.Span;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * The backbone of the text output. This is the real 2D representation of the exported pages. All commands are drawn on to the
 * right place here. There is only one pageBuffer per exported document. When a page is full it will be flushed.
 */
public class PageBuffer
{
    private TxtDocumentWriter document;
    private FixedWidthFont font;
    private CharBytesCache charset;
    private com.inet.report.cache3.PageStore pageOutput;
    private OutputBuffer stream;
    private int pageNumber;
    /**
     * Rows of the current page; each row is null until newPage fills it.
     */
    private transient char[][] lines;
    /**
     * Shared with CellBorderHelper, which adds spans; writePage and applyVerticals remove them as
     * they are written.
     */
    private transient ArrayList<Span> pendingUnderlines;
    private transient ArrayList<Span> pendingVerticals;
    private transient char[] blankLine;
    private transient byte[] pageBreakBytes;
    private transient byte[] newlineBytes;
    private transient int charWidth;
    private transient int lineHeight;
    private transient int ascent;

    /**
     * Create a new PageBuffer for the given document. The output is used to write the pages to.
     *
     * @param document container for the pageBuffer data
     * @param output container for the encoded pages
     * @throws ReportException2 when font information is required and thrown by the the layout settings
     */
    PageBuffer( TxtDocumentWriter document,  com.inet.report.cache3.PageStore output )
        throws ReportException2
    {
        this.document = document;
        this.pageOutput = output;
        // Requests a font of size 3 * 15 = 45; TxtFontProvider ignores the arguments and returns
        // its configured font, which the cast requires to be a FixedWidthFont.
        this.font = (FixedWidthFont)document.getTableWriter().createFontInfo( "MONOSPACED", 0, 3 * 15, "" );
        this.stream = this.document.getBuffer();
    }



    /**
     * Initialize the data for this pageBuffer.
     *
     * @param p the user properties
     * @param charset the charset to encode and decode the data to be printed
     * @param lineSeparator the the char(s) separate lines from each other
     */
    void initialize( Properties p,  CharBytesCache charset, String lineSeparator )
    {
        this.charset = charset;
        this.newlineBytes = charset.encode( lineSeparator );
        this.pendingUnderlines = new ArrayList<Span>();
        this.pendingVerticals = new ArrayList<Span>();
        // Every column is taken to be as wide as a space in this font.
        this.charWidth = this.font.charWidth( ' ' );
        // Columns are the width between the margins divided by the char width, plus one; e.g. a
        // usable width of 10800 with a char width of 120 gives 91 columns.
        int len = ( this.document.getPageWidth() - this.document.getLeftMargin() - this.document.getRightMargin() ) / charWidth + 1;
        this.blankLine = new char[len];
        Arrays.fill( this.blankLine, 0, len, ' ' );

        String breakStr = null;
        if( p != null )
        {
            breakStr = p.getProperty( "pagebreak" );
        }
        // Without a pagebreak property the break is a row of '=' as wide as the page.
        if( breakStr == null )
        {
            char[] sep = new char[len];
            Arrays.fill( sep, 0, len, '=' );
            breakStr = new String( sep );
        }
        // A break ending in a printable character gets the line separator appended so the next
        // page starts on a fresh line; an empty break or one ending in a control character is used
        // as given.
        if( breakStr.length() > 0 && breakStr.charAt( breakStr.length() - 1 ) >= ' ' )
        {
            breakStr = breakStr + lineSeparator;
        }
        this.pageBreakBytes = charset.encode( breakStr );
        this.pageNumber = 0;
        this.ascent = this.font.getAscent();
        this.lineHeight = this.ascent + this.font.getDescent() + this.font.getLeading();

        // Rows are the usable height divided by the line height, rounded down; if that is zero or
        // less, one row is used and the page height is raised to hold it.
        int rows = ( this.document.getPageHeight() - this.document.getBottomMargin() - this.document.getTopMargin() ) / lineHeight;
        if( rows <= 0 )
        {
            rows = 1;
            this.document.setPageHeight( rows * this.lineHeight + this.document.getBottomMargin() + this.document.getTopMargin() );
        }
        this.lines = new char[rows][];

    }



    /**
     * Discard all line information if the renderer is in direct mode.
     */
    void clearLines()
    {
        // Outside direct mode the grid is kept; after this call in direct mode, newPage and
        // writePage can't run until initialize builds the grid again.
        if( !( (TxtRenderer2)this.document.getRenderer() ).isDirectMode() )
        {
            return;
        }
        this.lines = null;
    }



    /**
     * The last page is send to the output now.
     */
    final void flushPage()
    {
        // writePage fills the stream and writeStream hands its bytes to the page store, so this
        // order is required.
        writePage( this.pageNumber );
        writeStream( this.stream );
    }



    /**
     * A new page was started, do all necessary cleanup on the data of the previous page.
     */
    final void newPage()
    {
        int rows = this.lines.length;
        for( int i = 0; i < rows; i++ )
        {
            // Each row gets its own copy of the blank line so writes to one row never show in
            // another.
            this.lines[i] = this.blankLine.clone();
        }
        // The first call makes pageNumber 1, so writePage adds no break before the first page.
        this.pageNumber++;
    }



    private final void writePage( int pageNumber )
    {
        OutputBuffer os = this.stream;
        // The stream is reset per page, so it only ever holds the current page's bytes.
        os.reset();
        if( pageNumber > 1 )
        {
            os.write( this.pageBreakBytes );
        }
        // Verticals are painted into the grid before any row is written, so they appear in the
        // encoded rows.
        applyVerticals();
        Span span;
        for( int i = 0, rows = this.lines.length; i < rows; i++ )
        {
            // When the first pending underline is on this row, every span for the row is filled
            // with '-' into one extra line written before the row itself; this relies on the list
            // being sorted by row.
            if( this.pendingUnderlines.size() > 0 && this.pendingUnderlines.get( 0 ).getStartRow() == i )
            {
                char[] line = this.blankLine.clone();
                boolean exit = false;
                while( this.pendingUnderlines.size() > 0 && !exit )
                {
                    span = this.pendingUnderlines.get( 0 );
                    if( span.getStartRow() == i )
                    {
                        this.pendingUnderlines.remove( 0 );
                        Arrays.fill( line, span.getStartColumn(), span.getEndColumn(), '-' );
                    }
                    else
                    {
                        exit = true;
                    }
                }
                writeLine( line );
            }
            writeLine( this.lines[i] );
        }
    }



    private void writeStream( OutputBuffer buffer )
    {
        byte[] data = buffer.toByteArray();
        // The whole encoded page goes to the page store in a single call.
        this.pageOutput.setGroupTree2( data );
    }



    /**
     * Retrieve the data of a page from the page store.
     *
     * @param second the page number
     * @return retrieve the data from the local cache.
     */
     byte[] getPageData( int second )
    {
        return pageOutput.getPageData( second );
    }



    /**
     * get the lines
     *
     * @return lines
     */
     char[][] getLines()
    {
        return lines;
    }

    /**
     * get the pending underlines
     *
     * @return pending underlines
     */
     ArrayList<Span> getPendingUnderlines() {
		return pendingUnderlines;
	}


     ArrayList<Span> getPendingVerticals() {
		return pendingVerticals;
	}
     char[] getBlankLine() {
		return blankLine;
	}


	int getAscent() {
		return ascent;
	}


	int getLineHeight() {
		return lineHeight;
	}


	int getCharWidth() {
		return charWidth;
	}


	private final void writeLine( char[] line )
    {
        int last;
        // Trailing spaces are trimmed: a row "ab  " writes two characters, and an all-space row
        // writes only the line separator.
        for( last = line.length - 1; last >= 0; last-- )
        {
            if( line[last] != ' ' )
            {
                break;
            }
        }
        if( last >= 0 )
        {
            writeChars( line, last + 1 );
        }
        this.stream.write( this.newlineBytes );
    }



    private final void writeChars( char[] buffer, int len )
    {
        char c;
        OutputBuffer stream = this.stream;
        for( int i = 0; i < len; i++ )
        {
            c = buffer[i];
            // Zero chars are skipped; every other char is encoded one at a time through the
            // charset cache.
            if( c > 0 )
            {
                stream.write( this.charset.encode( c ) );
            }
        }
    }



    private final void applyVerticals()
    {
        Span span;
        int x;
        for( int i = 0; i < this.pendingVerticals.size(); i++ )
        {
            span = this.pendingVerticals.get( i );
            x = span.getStartColumn();
            for( int y = span.getStartRow(); y < span.getEndRow(); y++ )
            {
                // Only spaces are replaced, so text already in the column keeps priority over the
                // bar; rows run from the start row up to, not including, the end row.
                if( this.lines[y][x] == ' ' )
                {
                    this.lines[y][x] = '|';
                }
            }
        }
        // Clearing the list means vertical spans apply to the current page only.
        this.pendingVerticals.clear();
    }
}
