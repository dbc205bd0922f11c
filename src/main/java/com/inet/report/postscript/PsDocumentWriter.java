package com.inet.report.postscript;

import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.cache3.PageStore;
import com.inet.report.graphics.AbstractPageRenderer;
import com.inet.report.graphics.DocumentInfo;
import com.inet.report.graphics.GraphicsProvider;
import com.inet.report.graphics.LayoutSettings;

import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * This builds PS files from report output
 */
public class PsDocumentWriter extends AbstractPageRenderer {

    /**
     * PostScript language level. Level 2 or higher makes endDocument add the prolog and trailer,
     * and the same value is passed to the font manager and the image writer.
     */
    private int level;

    // Helper rendering objects
    private final PostScriptRenderer contentWriter;

    private LayoutSettings fontSource;

    private PsProlog prologWriter;

    private DocumentInfo documentContext;

    private final PsFontManager fontStore;

    private final PostScriptRenderer2 resourceWriter;

    private final PdfColorState encoderPipe;

    private final PostScriptImageWriter shadingWriter;

    private PageStore pageOutput;

    private transient OutputBuffer bodyStream;

    private final OutputBuffer pageStream;

    private final OutputBuffer scratchStream;

    private final OutputBuffer colorStream;

    private OutputBuffer patternStream;

    private OutputBuffer shadingStream;

    private int pageWidth;

    private int pageHeight;

    private int topMargin;

    private int leftMargin;

    private int bottomMargin;

    private int rightMargin;

    private boolean landscape;

    /**
     * Create a new PostScript document writer
     *
     * @param level the PostScript language level
     */
    public PsDocumentWriter( int level ) {
        // The buffers are created before the helpers because PdfColorState receives colorStream
        // and the helpers receive this.
        super();

        this.level = level;

        // buffers
        pageStream = new OutputBuffer();
        scratchStream = new OutputBuffer();
        colorStream = new OutputBuffer();
        patternStream = new OutputBuffer();
        shadingStream = new OutputBuffer();

        // helper classes
        contentWriter = new PostScriptRenderer( this );
        // colorStream must already exist here; the color state writes into it, and endPage copies
        // it into the page.
        encoderPipe = new PdfColorState( colorStream );
        fontStore = new PsFontManager( this.level );
        resourceWriter = new PostScriptRenderer2( this );
        shadingWriter = new PostScriptImageWriter( this );
        // Returned by getTableWriter as this writer's layout settings.
        fontSource = new PsFontProvider();
    }

    @Override
    @Nonnull
    public GraphicsProvider getRenderer() {
        return contentWriter;
    }

    @Override
    @Nonnull
    public LayoutSettings getTableWriter() {
        return fontSource;
    }

    @Override
    public void begin( PageStore pageOutput ) throws ReportException2 {
        super.begin( pageOutput );
        // Kept for endPage and endDocument, which write into this store, so begin must run before
        // either of them.
        this.pageOutput = pageOutput;
    }

    @Override
    public void setDocumentInfo( DocumentInfo documentContext ) {
        super.setDocumentInfo( documentContext );
        this.documentContext = documentContext;
    }

    @Override
    public void setProperties( Properties properties ) {
        super.setProperties( properties );
    }

    @Override
    public void startPage( int width, int height, boolean landscape, int topMargin, int leftMargin, int bottomMargin,
            int rightMargin ) {
        super.startPage( width, height, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
        // store parameters
        pageWidth = width;
        pageHeight = height;
        this.landscape = landscape;
        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
        this.bottomMargin = bottomMargin;
        this.rightMargin = rightMargin;
    }

    @Override
    public void startDocument() throws ReportException2 {
        super.startDocument();
        if( ReportHelper.isDebug() ) {
            ReportHelper.logDebug( "PSDocumentWriter.startDocument" );
        }

        // Created only here, so endPage and endDocument require startDocument to have run first.
        prologWriter = new PsProlog( this );
    }

    @Override
    public void endDocument() throws ReportException2 {
        if( ReportHelper.isDebug() ) {
            ReportHelper.logDebug( "PSDocumentWriter.endDocument" );
        }

        // patch first page to insert Prolog
        if( level >= 2 ) {
            try {
                // The scratch buffer is reused. It is cleared so the prolog comes first, followed
                // by the bytes of page 1.
                scratchStream.reset();
                prologWriter.writeProlog( scratchStream, documentContext );
                // With no pages nothing is patched, but the trailer below is still written.
                if( pageOutput.getPageCount() > 0 ) // Insert only if there is
                // at least one page
                {
                    if( pageOutput.getPageData( 1 ) != null ) {
                        byte[] pageData = pageOutput.getPageData( 1 );
                        scratchStream.write( pageData );
                        // Page 1 is replaced by the prolog plus its original bytes, so the prolog
                        // is output only once, at the front.
                        pageOutput.setPageData2( scratchStream.toByteArray(), 1 );
                    }
                }
            } catch( Exception e ) {
                // A failure is only logged; the trailer is still written and super.endDocument
                // still runs.
                ReportHelper.error( e.getMessage() );
            }
            // Cleared again so the trailer does not carry the prolog and page 1 bytes.
            scratchStream.reset();
            prologWriter.writeTrailer( scratchStream );
            byte[] tree = scratchStream.toByteArray();

            pageOutput.setGroupTree2( tree );
        }

        // Runs last, after page 1 and the trailer are stored. Below level 2 this is all that
        // endDocument does.
        super.endDocument();
    }

    @Override
    public void prepareOutput() throws ReportException2 {
        super.prepareOutput();
        // Only prepareOutput clears pageStream; endPage appends to it and does not reset it.
        pageStream.reset();
        scratchStream.reset();
    }

    @Override
    public void endPage() throws ReportException2 {
        // The page is assembled in a fixed order: page setup, patterns, shadings, the scratch
        // content, the color block, then the page trailer. Pattern and shading data must precede
        // the content that uses them.
        super.endPage();

        /*
         * This section adds the "prologue" of a page to the start of the page
         * content.
         */

        // This adds the page prologue
        prologWriter.writePageSetup( documentContext, pageStream );
        // now copy pattern data
        if( patternStream.size() > 0 ) {
            // Append the pattern data to the page stream
            patternStream.writeTo( pageStream );
            // Cleared so the patterns of this page are not repeated on the next page.
            patternStream.reset();
        }
        if( shadingStream.size() > 0 ) {
            // Append the shading data to the page stream
            shadingStream.writeTo( pageStream );
            shadingStream.reset();
        }
        // Copied even when empty; this method does not reset it.
        scratchStream.writeTo( pageStream );

        // Color data is wrapped by writeChartsBlock only when present, then cleared for the next
        // page.
        if( colorStream.size() > 0 ) {
            // Write the color data to the page stream
            PostScriptOps.writeChartsBlock( pageStream, colorStream );
            colorStream.reset();
        }
        PostScriptOps.writePageTrailer( pageStream );
        byte[] bs = pageStream.toByteArray();
        // The finished page bytes are passed to the store.
        pageOutput.setGroupTree2( bs );

    }

    /**
     * get level
     */
    int getLevel() {
        return level;
    }

    /**
     * The page width of PostScript document
     */
    public int getPageWidth() {
        return pageWidth;
    }

    /**
     * The page height of PostScript document
     */
    public int getPageHeight() {
        return pageHeight;
    }

    /**
     * The landscape orientation of PostScript document
     */
    public boolean isLandscape() {
        return landscape;
    }

    /**
     * The left margin of PostScript document
     */
    int getLeftMargin() {
        return leftMargin;
    }

    /**
     * The top margin of PostScript document
     */
    int getTopMargin() {
        return topMargin;
    }

    /**
     * The right margin of PostScript document
     */
    int getRightMargin() {
        return rightMargin;
    }

    /**
     * The bottom margin of PostScript document
     */
    int getBottomMargin() {
        return bottomMargin;
    }

    /**
     * The buffer to keep the patterns.
     */
    OutputBuffer getPatternStream() {
        return patternStream;
    }

    OutputBuffer getShadingStream() {
        return shadingStream;
    }

    /**
     * Get the scratch buffer
     */
    OutputBuffer getScratchStream() {
        return scratchStream;
    }

    /**
     * Get the color buffer
     */
    OutputBuffer getColorStream() {
        return colorStream;
    }

    /**
     * Get the font store
     */
    PsFontManager getFontStore() {
        return fontStore;
    }

    /**
     * Get the resource writer
     */
    PostScriptRenderer2 getResourceWriter() {
        return resourceWriter;
    }

    /**
     * Get the color encoder
     */
    PdfColorState getEncoderPipe() {
        return encoderPipe;
    }

    /**
     * Get the image writer
     */
    PostScriptImageWriter getShadingWriter() {
        return shadingWriter;
    }

    /**
     * @param bodyStream the bodyStream to set
     */
    protected final void setBodyStream( OutputBuffer bodyStream ) {
        this.bodyStream = bodyStream;
    }

    /**
     * @return the bodyStream
     */
    protected OutputBuffer getBodyStream() {
        return bodyStream;
    }
}
