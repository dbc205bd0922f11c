/*
 * Tests DiffBlockModel and HtmlModificationFormatter on real comparison results. setUp points the
 * user home and preferences into a temporary folder and starts the plugins. pdf() writes small
 * one-page PDFs with PDFBox. compare() reads both files with DocumentReader and feeds a
 * ResultModelUpdater the sequence of messages a comparison produces, so the ResultModel is filled
 * without running the whole comparator. Each test then builds its class on that model and checks
 * the output.
 */
package com.inet.pdfc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.PageReadDone;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.gui.diffgroupdetail.HtmlModificationFormatter;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.results.painter.DiffBlockModel;
import com.inet.pdfc.thread.PdfcSession;

/**
 * The older 001_com classes brought into the build, run on a comparison made behind the license check.
 */
public class OlderClassesTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void setUp() {
        // Both properties are set before the plugin manager starts, so anything it stores under
        // them lands in the temporary folder.
        System.setProperty( "user.home", home.resolve( "home" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", home.resolve( "prefs" ).toString() );
        // The filter is set before initConditionally(), so that initialization uses it.
        PluginManager.setPluginFilterForAPI();
        PluginManager.initConditionally();
    }

    /** A one page document with the given lines of text, from the top down, 120 points apart. */
    static File pdf( String name, String... lines ) throws IOException {
        File file = home.resolve( name ).toFile();
        try( PDDocument doc = new PDDocument() ) {
            // An A4 page measures 595 by 842 points.
            PDPage page = new PDPage( PDRectangle.A4 );
            doc.addPage( page );
            try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                // Helvetica is one of the standard 14 fonts, so no font file has to be embedded.
                PDType1Font font = new PDType1Font( Standard14Fonts.FontName.HELVETICA );
                for( int i = 0; i < lines.length; i++ ) {
                    cs.beginText();
                    cs.setFont( font, 14 );
                    // Baselines sit at x 72 and y 750 - 120 * i, so five lines land at 750, 630,
                    // 510, 390 and 270. PDF y grows upward, so the first line is at the top.
                    cs.newLineAtOffset( 72, 750 - 120 * i );
                    cs.showText( lines[i] );
                    cs.endText();
                }
            }
            doc.save( file );
        }
        return file;
    }

    /** Parses and compares both files as the comparison does after its license check, filling a result model. */
    static ResultModel compare( File a, File b ) throws Exception {
        IProfile profile = new DefaultProfile();
        ResultModel model = new ResultModel();
        // The session is attached to this thread for the reading and diffing below, and it is
        // removed in the finally block so a failing comparison leaves nothing behind on the
        // thread.
        PdfcSession session = PdfcSession.createSession( new PdfcRenderCache() );
        session.setThreadLocal();
        try {
            ResultModelUpdater updater = new ResultModelUpdater( model );
            // The image cache is the session's store map, the same map that receives the pages
            // below.
            updater.setImageCache( session.getStoreMap() );
            PdfSource s1 = new FilePdfSource( a ), s2 = new FilePdfSource( b );
            // The messages follow this order: START, source info, then page data and PageReadDone
            // for each side, a second InfoData, the differences, and FINISHED.
            updater.addData( new ProgressState( State.START, 0f ) );
            updater.addData( new InfoData( s1, s2, profile ) );
            List<DrawableElement> left = new ArrayList<>(), right = new ArrayList<>();
            for( PdfSource source : new PdfSource[] { s1, s2 } ) {
                // s1 counts as the first side, and its elements go into left.
                boolean first = source == s1;
                // Only page 0 is read, since pdf() writes one page. The elements are copied out
                // before the document is closed.
                try( Document doc = DocumentReader.getInstance().readDocumentReduced( source, (DocumentFactory.FEATURE[])null ) ) {
                    Page page = doc.getPage( 0 );
                    session.getStoreMap().putPage( page, first );
                    updater.addData( new PageDataImpl( 0, first, page.getWidth(), page.getHeight() ) );
                    ( first ? left : right ).addAll( page.getElementList().getList() );
                    updater.addData( new PageReadDone( 0, first ) );
                }
            }
            updater.addData( new InfoData( s1, s2, 1, 1, profile ) );
            // The differences come from simpleDiff on the collected element lists with the same
            // profile.
            updater.addData( new PartialDiffs( AbstractComparator.simpleDiff( left, right, profile, true ), true ) );
            updater.addData( new ProgressState( State.FINISHED ) );
        } finally {
            session.resetThreadLocal();
        }
        return model;
    }

    /**
     * DiffBlockModel: differences far apart on the page make one block each, the blocks follow the model's changes
     * (rebuilt on completion, emptied when the model is cleared).
     */
    @Test
    public void diffBlocksFollowTheResultModel() throws Exception {
        // Only the first line (brown to red) and the last (away to off) differ. Their baselines at
        // 750 and 270 are 480 points apart, so each should form its own block.
        File a = pdf( "a.pdf", "The quick brown fox", "jumps over", "the lazy dog", "and runs", "far away" );
        File b = pdf( "b.pdf", "The quick red fox", "jumps over", "the lazy dog", "and runs", "far off" );
        ResultModel model = compare( a, b );
        DiffBlockModel blocks = new DiffBlockModel( model );
        blocks.update();
        assertEquals( 2, blocks.getBlocks().size(), "one block per changed line" );
        DiffBlockModel.DiffBlock upper = blocks.getBlocks().get( 0 );
        // The first block's bounds end before the second's begin on the y axis, so the blocks are
        // ordered by position and do not overlap.
        assertTrue( upper.getLeftBounds().getMaxY() < blocks.getBlocks().get( 1 ).getLeftBounds().y );
        assertFalse( upper.getTooltip().isEmpty() );
        // clear() alone must empty the blocks through the model listener; update() is not called
        // again.
        model.clear();
        assertTrue( blocks.getBlocks().isEmpty(), "the listener rebuilds the blocks of a cleared model" );
        // detach() comes after the last check that relies on the listener.
        blocks.detach();
    }

    /** HtmlModificationFormatter: element text is HTML escaped, line breaks become BR tags. */
    @Test
    public void htmlFormatterEscapesElementText() throws Exception {
        // Both lines contain '<', and only the character after it differs, so any diff text has to
        // include it.
        File a = pdf( "c.pdf", "if a<b then" );
        File b = pdf( "d.pdf", "if a<c then" );
        ResultModel model = compare( a, b );
        List<String> texts = new ArrayList<>();
        for( DiffGroup group : model.getDifferences( true ) ) {
            for( Modification modification : group.getModifications() ) {
                texts.add( new HtmlModificationFormatter().format( modification ) );
            }
        }
        assertFalse( texts.isEmpty() );
        String html = String.join( "", texts );
        // Escaped text shows "a<b" as "a&lt;b".
        assertTrue( html.contains( "&lt;" ), html );
        // A raw "<b" or "<c" would mean unescaped text, and a raw newline would mean a line break
        // was not converted.
        assertFalse( html.contains( "<b" ) || html.contains( "<c" ) || html.contains( "\n" ), html );
    }
}
