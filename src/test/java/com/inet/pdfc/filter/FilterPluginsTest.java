/*
 * Builds small PDFs with PDFBox in a shared temporary folder and reads them back through the
 * comparator's document reader. It then runs the sort filters that a profile names in the same two
 * passes the page data generation uses, diffs the two element lists and applies the result
 * filters. Each test asserts on the number or the text of the differences, or on a filter's
 * highlights or clips. startPlugins must run first: it starts the plug-ins and binds the session
 * to the thread, and the filters read both. The static filters field is overwritten by every
 * compare, so a test reads it right after the diffs call whose filters it wants.
 */
package com.inet.pdfc.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.util.Matrix;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.graphics.buffered.GraphicsFilter;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.cmappatch.CMapPatchPlugin;
import com.inet.pdfc.filter.cmappatch.profile.CMapPatchProfileUI;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.PdfComparisonTest;
import com.inet.pdfc.generator.analysis.ProfileRecommendationAnalyzer;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.ConvertFilter;
import com.inet.pdfc.generator.filter.FilterFactory;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterVisualization;
import com.inet.pdfc.generator.filter.TypeFilter;
import com.inet.pdfc.generator.filter.hyphen.HyphenFilter;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.generator.resultfilter.IResultFilter;
import com.inet.pdfc.generator.resultfilter.IResultFilterFactory;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.ocr.Language;
import com.inet.pdfc.ocr.OcrFactory;
import com.inet.pdfc.ocr.OcrUsage;
import com.inet.pdfc.ocr.OcrWord;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.ProfileHighlighter;
import com.inet.pdfc.plugin.interfaces.DocumentFactory.FEATURE;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.sun.net.httpserver.HttpServer;

/**
 * The filter plug-ins (026-051) as the comparison runs them behind the license check: the plug-ins started as the
 * command line starts them, the filters the factories give for the profile's FILTERS run on the parsed pages as
 * PageDataGenerator runs them, the pages compared with simpleDiff and the result filters run on the differences.
 */
public class FilterPluginsTest {

    /**
     * One folder for the whole class. Every helper writes the file name it is given into it, so
     * each test uses names of its own.
     */
    @TempDir
    static Path dir;

    /** the session of the comparison (its render cache holds the images of the pages) */
    static PdfcSession session;

    /**
     * Runs once before all tests, so the plug-ins and the session are shared by every test in the
     * class.
     */
    @BeforeAll
    static void startPlugins( @TempDir Path home ) {
        // The home folder and the preference root point into the throwaway folder before the
        // plug-in manager starts, so anything written to either goes there.
        System.setProperty( "user.home", home.toString() );
        System.setProperty( "java.util.prefs.userRoot", home.resolve( "prefs" ).toString() );
        // The plug-in filter is set before initConditionally, so it is already in place when the
        // plug-ins start.
        PluginManager.setPluginFilterForAPI();
        PluginManager.initConditionally();
        // The session is bound to the test thread. ConvertFilter in compare takes its store map
        // from it, and full comparisons replace it, which is why several tests bind it again.
        session = PdfcSession.createSession( new PdfcRenderCache() );
        session.setThreadLocal();
    }

    /**
     * Undoes the thread binding made in startPlugins once all tests are done.
     */
    @AfterAll
    static void endSession() {
        session.resetThreadLocal();
    }

    /**
     * Draws the content of one page; page is the zero-based index of the page being drawn.
     */
    interface Draw {
        void draw( PDPageContentStream cs, int page ) throws Exception;
    }

    /**
     * Same as the sized variant with Letter pages, 612 by 792 points.
     */
    static File pdf( String name, int pages, Draw draw ) throws Exception {
        return pdf( name, PDRectangle.LETTER, pages, draw );
    }

    /**
     * Each page gets its own content stream, closed by the try block before the next page is added
     * and before the document is saved. A file of the same name in the folder is overwritten.
     */
    static File pdf( String name, PDRectangle size, int pages, Draw draw ) throws Exception {
        File file = dir.resolve( name ).toFile();
        try( PDDocument doc = new PDDocument() ) {
            for( int i = 0; i < pages; i++ ) {
                PDPage page = new PDPage( size );
                doc.addPage( page );
                try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                    draw.draw( cs, i );
                }
            }
            doc.save( file );
        }
        return file;
    }

    /**
     * Draws one line of 12 point Helvetica with its baseline at (x, y) in PDF space, where y
     * counts up from the bottom. On Letter, y 700 therefore lies 92 points below the top edge.
     */
    static void text( PDPageContentStream cs, float x, float y, String text ) throws Exception {
        cs.beginText();
        cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 12 );
        cs.newLineAtOffset( x, y );
        cs.showText( text );
        cs.endText();
    }

    /**
     * Strokes a straight line with the default width and colour.
     */
    static void line( PDPageContentStream cs, float x1, float y1, float x2, float y2 ) throws Exception {
        cs.moveTo( x1, y1 );
        cs.lineTo( x2, y2 );
        cs.stroke();
    }

    /**
     * FILTERS takes the comma-separated filter names, and an empty string selects no plug-in
     * filter. The remaining arguments are read as key and value pairs, so an odd count throws on
     * the last key.
     */
    static DefaultProfile profile( String filters, String... keyValues ) {
        DefaultProfile profile = new DefaultProfile();
        profile.putValue( PDFCProperty.FILTERS, filters );
        for( int i = 0; i < keyValues.length; i += 2 ) {
            profile.putValue( keyValues[i], keyValues[i + 1] );
        }
        return profile;
    }

    /** the filters of the last comparison */
    static List<ISortFilter> filters;

    /** the differences without the page syncs, as text */
    static List<String> diffs( File first, File second, DefaultProfile profile ) throws Exception {
        // Sync groups only pair up pages, so they are dropped. Every other group becomes its
        // toString, which is why assertions compare strings such as "AddedOrRemoved: [3] -> [4]".
        return compare( first, second, profile ).stream().filter( g -> g.getType() != GroupType.Sync ).map( String::valueOf ).collect( Collectors.toList() );
    }

    /**
     * Runs the filters as PageDataGenerator does (invisible elements or the visible ones, cmap patch, convert, the
     * analysis of all pages, the filter chain, finalize, structures serialized), then simpleDiff and the result filters.
     */
    static List<CompareDiffGroup> compare( File first, File second, DefaultProfile profile ) throws Exception {
        Document[] docs = { read( first ), read( second ) };
        // The sorted chain is copied into filters before any filter is added or taken out.
        // Highlight lookups in the tests can therefore still find INVISIBLEELEMENTS and CMAPPATCH
        // there.
        List<ISortFilter> chain = FilterFactory.getSortedFilters( FilterFactory.getFilters( profile ), profile, false );
        filters = new ArrayList<>( chain );
        // Result filters are made from the chain as the factories return it, before TypeFilter and
        // HyphenFilter are appended.
        List<IResultFilter> resultFilters = FilterFactory.getResultFilters( profile, chain );
        // TypeFilter and HyphenFilter go at the end, so they analyze and filter after every
        // plug-in filter.
        chain.add( new TypeFilter().configure( profile ) );
        chain.add( new HyphenFilter().setProfile( profile ) );
        // Both filters are taken out of the chain because they run at their own earlier steps
        // below. If they stayed, they would run a second time in the loops.
        ISortFilter invisible = take( chain, "INVISIBLEELEMENTS" ), cmapPatch = take( chain, "CMAPPATCH" );
        ConvertFilter convert = new ConvertFilter( profile, session.getStoreMap() );
        Map<String, List<DrawableElement>> pages = new HashMap<>();
        for( int side = 0; side < 2; side++ ) {
            boolean left = side == 0;
            // Every filter learns the page count of the side before that side's first page is
            // analyzed. Here docs[left ? 0 : 1] is the same document as docs[side].
            chain.forEach( f -> f.setTotalPages( docs[left ? 0 : 1].getEstimatedPageNum(), left ) );
            for( int i = 0; i < docs[side].getEstimatedPageNum(); i++ ) {
                Page page = docs[side].getPage( i );
                // Page bounds rounded out to whole points; only the invisible-elements, cmap patch
                // and convert steps get this size.
                Dimension bounds = page.getBounds().getBounds().getSize();
                List<DrawableElement> list;
                // With INVISIBLEELEMENTS the filter sees all elements, the hidden ones included,
                // and picks the survivors itself. Without it only the visible elements are kept.
                if( invisible != null ) {
                    invisible.analyze( i, bounds, page.getElementList().getList(), left );
                    list = invisible.sortOrFilterPage( i, page.getElementList().getList(), left, null );
                } else {
                    list = page.getElementList().getListOfVisibleElements();
                }
                // For the cmap patch only analyze is called. The list it gets is the same object
                // that convert then analyzes.
                if( cmapPatch != null ) {
                    cmapPatch.analyze( i, bounds, list, left );
                }
                convert.analyze( i, bounds, list, left );
                list = convert.sortOrFilterPage( i, list, left, null );
                // The chain gets a size made by truncating the page's width and height. Nothing is
                // filtered yet: every filter first analyzes every page of both sides.
                for( ISortFilter filter : chain ) {
                    filter.analyze( i, new Dimension( (int)page.getWidth(), (int)page.getHeight() ), list, left );
                }
                // The key "side:page" keeps the lists of both documents apart, for example "1:0"
                // for the first page of the second document.
                pages.put( side + ":" + i, list );
            }
        }
        List<List<DrawableElement>> sides = new ArrayList<>();
        // The second pass starts only after every page has been analyzed. This lets filters that
        // decide from several pages, such as header and footer detection, act on each page.
        for( int side = 0; side < 2; side++ ) {
            List<DrawableElement> all = new ArrayList<>();
            for( int i = 0; i < docs[side].getEstimatedPageNum(); i++ ) {
                List<DrawableElement> list = pages.get( side + ":" + i );
                for( ISortFilter filter : chain ) {
                    list = filter.sortOrFilterPage( i, list, side == 0, null );
                    // A null list means the filter dropped the whole page. The page then
                    // contributes nothing, and the rest of the chain is skipped for it.
                    if( list == null ) {
                        list = new ArrayList<>();
                        break;
                    }
                }
                // Finalize runs once per page after the whole chain, on the list the chain left.
                list = convert.finalizeFilterPage( i, list, side == 0 );
                // When any element is structural, the page's elements are wrapped in one
                // StructureElement and flattened again by serialize. The diff then sees a flat
                // list.
                if( list.stream().anyMatch( e -> e.getType().isStructuralType() ) ) {
                    List serialized = new ArrayList<>();
                    new StructureElement( ElementType.Text, null, list, i, ElementID.DUMMY ).serialize( serialized );
                    list = serialized;
                }
                all.addAll( list );
            }
            sides.add( all );
        }
        // All pages of a side are joined into one list, so simpleDiff compares the two documents
        // as a whole.
        List<CompareDiffGroup> result = AbstractComparator.simpleDiff( sides.get( 0 ), sides.get( 1 ), profile, true );
        for( IResultFilter filter : resultFilters ) {
            // Each result filter gets the output of the one before it, in the order the factory
            // returned them.
            result = filter.filterResult( result, true );
        }
        return result;
    }

    /** read with the features of the comparator (without NOCMAP no textNoCharMapping) */
    static Document read( File file ) throws Exception {
        FEATURE[] features = Arrays.stream( FEATURE.values() ).filter( f -> f != FEATURE.textNoCharMapping ).toArray( FEATURE[]::new );
        return DocumentReader.getInstance().readDocumentReduced( file.getName(), file, null, features );
    }

    /**
     * Returns the first filter with the given extension name, or null when there is none. It also
     * removes that filter from the list it was given, including the static filters list when a
     * test passes that. Removing inside the loop does not break the iteration because the method
     * returns at once.
     */
    static ISortFilter take( List<ISortFilter> chain, String name ) {
        for( ISortFilter filter : chain ) {
            if( name.equals( filter.getExtensionName() ) ) {
                chain.remove( filter );
                return filter;
            }
        }
        return null;
    }

    /**
     * Maps every extension registered for the type through the given function; the casts inside
     * the tests' lambdas must match the type passed in.
     */
    static List<String> names( Class<?> type, java.util.function.Function<Object, String> name ) {
        return ServerPluginManager.getInstance().get( type ).stream().map( name ).collect( Collectors.toList() );
    }

    /**
     * Checks that the plug-ins registered their sort filter factories, result filter factories,
     * visualizations and profile highlighters under the expected names.
     */
    @Test
    void pluginsRegisterTheirFactories() {
        List<String> sort = names( ISortFilterFactory.class, f -> ((ISortFilterFactory)f).getExtensionName() );
        for( String token : new String[] { "AREA", "BASELINETABLE", "CMAPPATCH", "HEADERFOOTER", "HIDEROTATEDTEXT", "INVISIBLEELEMENTS",
                        "MULTICOLUMN", "PAGERANGE", "REGEXP", "TEXTTRANSFORM", "URLLOOKUP" } ) {
            assertTrue( sort.contains( token ), token + " in " + sort );
        }
        assertTrue( names( IResultFilterFactory.class, f -> ((IResultFilterFactory)f).getExtensionName() )
                        .containsAll( Arrays.asList( "BASELINETABLE", "INVISIBLEELEMENTS", "PAGERANGE", "URLLOOKUP" ) ) );
        assertTrue( names( SortFilterVisualization.class, v -> ((SortFilterVisualization)v).getExtensionName() )
                        .containsAll( Arrays.asList( "AREA", "BASELINETABLE", "HEADERFOOTER", "INVISIBLEELEMENTS", "MULTICOLUMN", "PAGERANGE", "REGEXP" ) ) );
        assertTrue( names( ProfileHighlighter.class, h -> ((ProfileHighlighter)h).getFilterKey() ).containsAll( Arrays.asList( "AREA", "HEADERFOOTER" ) ) );
    }

    /** one page with an image 200 wide and 100 high that lies near 600 to 700 from the top */
    static File imagePdf( String name ) throws Exception {
        // The image is drawn at x 100 and y 92 from the bottom, 200 wide and 100 high. From the
        // top of a 792 high page it spans 792 − 192 = 600 to 792 − 92 = 700. The pixels are a
        // black 20 by 20 image, scaled up.
        File file = dir.resolve( name ).toFile();
        try( PDDocument doc = new PDDocument() ) {
            PDPage page = new PDPage( PDRectangle.LETTER );
            doc.addPage( page );
            try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                cs.drawImage( LosslessFactory.createFromImage( doc, new BufferedImage( 20, 20, BufferedImage.TYPE_INT_RGB ) ), 100, 92, 200, 100 );
            }
            doc.save( file );
        }
        return file;
    }

    @Test
    void areaRemovesOrKeepsTheElementsInsideItsRectangles() throws Exception {
        // The title has its baseline at y 700 and the footer at y 100; only the footer text
        // differs.
        File a = pdf( "area1.pdf", 1, ( cs, p ) -> { text( cs, 72, 700, "Same title here" ); text( cs, 72, 100, "Footer one" ); } );
        File b = pdf( "area2.pdf", 1, ( cs, p ) -> { text( cs, 72, 700, "Same title here" ); text( cs, 72, 100, "Footer two" ); } );
        // Without filters the changed footer word is the one difference.
        assertEquals( 1, diffs( a, b, profile( "" ) ).size() );
        // y runs down from the top of the page: the footer lies near 680
        assertEquals( 0, diffs( a, b, profile( "AREA", "AREAFILTER", "0,600,612,192" ) ).size() );
        // With AREA_INCLUDE only what lies inside the area is kept. The band 0 to 300 from the top
        // holds the title and not the footer, so nothing differs.
        assertEquals( 0, diffs( a, b, profile( "AREA", "AREAFILTER", "0,0,612,300", "AREA_INCLUDE", "true" ) ).size() );
        // Here the kept band holds only the footers, so their difference remains.
        assertEquals( 1, diffs( a, b, profile( "AREA", "AREAFILTER", "0,600,612,192", "AREA_INCLUDE", "true" ) ).size() );
        // an area of the second page or of the first document only leaves the footer of the second
        assertEquals( 1, diffs( a, b, profile( "AREA", "AREAFILTER", "0,600,612,192,2" ) ).size() );
        assertEquals( 1, diffs( a, b, profile( "AREA", "AREAFILTER", "0,600,612,192,F" ) ).size() );

        // an image partly inside stays, clipped to the part outside, or to the part inside when included
        File c = imagePdf( "area3.pdf" );
        for( String include : new String[] { "false", "true" } ) {
            List<DrawableElement> elements = read( c ).getPage( 0 ).getElementList().getList();
            // The filter comes straight from getFilters and runs without analyze or the rest of
            // the chain.
            ISortFilter area = take( FilterFactory.getFilters( profile( "AREA", "AREAFILTER", "0,650,612,142", "AREA_INCLUDE", include ) ), "AREA" );
            elements = area.sortOrFilterPage( 0, elements, true, null );
            assertEquals( 1, elements.size() );
            Rectangle2D clip = ((ImageElement)elements.get( 0 )).getRenderClip().getBounds2D();
            // the clip ends at the top of the area, or begins there
            assertEquals( 650, include.equals( "true" ) ? clip.getMinY() : clip.getMaxY(), 1 );
        }
    }

    /**
     * Draws a grid 3 cells wide starting at (72, 700), with cells 120 wide and 24 high. There are
     * rows.size() + 1 horizontal lines and 4 vertical ones. Each text sits 5 points right of its
     * cell's left edge and 17 points below the row's top. Only the first three strings of a row
     * are used.
     */
    static void table( PDPageContentStream cs, List<String[]> rows ) throws Exception {
        float x = 72, y = 700, w = 120, h = 24;
        for( int r = 0; r <= rows.size(); r++ ) {
            line( cs, x, y - r * h, x + 3 * w, y - r * h );
        }
        for( int c = 0; c <= 3; c++ ) {
            line( cs, x + c * w, y, x + c * w, y - h * rows.size() );
        }
        for( int r = 0; r < rows.size(); r++ ) {
            for( int c = 0; c < 3; c++ ) {
                text( cs, x + c * w + 5, y - r * h - 17, rows.get( r )[c] );
            }
        }
    }

    /** a table over two pages, its header repeated on the second, split after the given row */
    static File tablePdf( String name, int split ) throws Exception {
        return tablePdf( name, split, null );
    }

    /**
     * Each page starts with the header row. The first page gets rows 0 to split − 1 and the second
     * the rest. Split 2 against split 3 therefore moves "Plum" from the second page to the first.
     * The caption sits at y 720, above the top line at 700, and on the second page it is prefixed
     * with "Continued: ".
     */
    static File tablePdf( String name, int split, String caption ) throws Exception {
        String[][] rows = { { "Apple", "3", "1.20" }, { "Pear", "5", "0.80" }, { "Plum", "7", "0.30" }, { "Kiwi", "2", "0.90" }, { "Lime", "1", "0.40" } };
        return pdf( name, 2, ( cs, p ) -> {
            List<String[]> page = new ArrayList<>();
            page.add( new String[] { "Name", "Qty", "Price" } );
            page.addAll( Arrays.asList( p == 0 ? Arrays.copyOfRange( rows, 0, split ) : Arrays.copyOfRange( rows, split, rows.length ) ) );
            if( caption != null ) {
                text( cs, 72, 720, p == 0 ? caption : "Continued: " + caption );
            }
            table( cs, page );
        } );
    }

    @Test
    void baselineTableFindsTheTableAndIgnoresRepeatedHeaders() throws Exception {
        File a = tablePdf( "table1.pdf", 2 ), b = tablePdf( "table2.pdf", 3 );
        // Without the filter, the moved row and the second page's header line up differently, so
        // several differences appear.
        assertTrue( diffs( a, b, profile( "" ) ).size() > 1 );
        assertEquals( 0, diffs( a, b, profile( "BASELINETABLE" ) ).size() );
        // the table is highlighted on both pages, the repeated header of the second page as removed
        HighlightData highlights = take( filters, "BASELINETABLE" ).getHighlightProvider();
        assertTrue( highlights.getPageHighlights( 0, true ).stream().anyMatch( h -> "Table".equals( h.getCaption() ) ) );
        assertTrue( highlights.getPageHighlights( 1, true ).stream().anyMatch( h -> "Removed Header".equals( h.getCaption() ) ) );
        // When repeated headers are kept, two differences remain, the first one reported as a
        // table row.
        List<String> header = diffs( a, b, profile( "BASELINETABLE", "IGNORE_REPEATING_HEADER", "false" ) );
        assertEquals( 2, header.size(), header::toString );
        assertTrue( header.get( 0 ).contains( "TableRow" ), header::toString );
        // a repeated caption above the table may differ from the first by TABLE_HEADER_DIFF_RATIO (here 1 of 3 words)
        File e = tablePdf( "table5.pdf", 2, "Fruit list" ), f = tablePdf( "table6.pdf", 3, "Fruit list" );
        for( String ratio : new String[] { "0", "0.5" } ) {
            // The result is ignored: the call only fills filters for the highlight check below.
            diffs( e, f, profile( "BASELINETABLE", "TABLE_HEADER_DIFF_RATIO", ratio ) );
            HighlightData removed = take( filters, "BASELINETABLE" ).getHighlightProvider();
            assertEquals( ratio.equals( "0.5" ), removed.getPageHighlights( 1, true ).stream().anyMatch( h -> "Removed Header".equals( h.getCaption() ) ), ratio );
        }
        // a changed cell stays a difference
        File c = pdf( "table3.pdf", 1, ( cs, p ) -> table( cs, Arrays.asList( new String[] { "Name", "Qty", "Price" }, new String[] { "Apple", "3", "1.20" } ) ) );
        File d = pdf( "table4.pdf", 1, ( cs, p ) -> table( cs, Arrays.asList( new String[] { "Name", "Qty", "Price" }, new String[] { "Apple", "4", "1.20" } ) ) );
        assertEquals( Arrays.asList( "AddedOrRemoved: [3] -> [4]" ), diffs( c, d, profile( "BASELINETABLE" ) ) );
    }

    /** "ABC" in a font whose encoding names glyphs without unicode, so the text has no mapping */
    static File unmappedPdf( String name ) throws Exception {
        // Builds a Type1 font by hand, with base font Helvetica and an encoding whose Differences
        // array starts at code 65. Codes 65, 66 and 67 are renamed to glyph0, glyph1 and glyph2.
        // The raw Tj writes the bytes of "ABC" unchanged, so these three codes carry the renamed
        // glyph names.
        File file = dir.resolve( name ).toFile();
        try( PDDocument doc = new PDDocument() ) {
            PDPage page = new PDPage( PDRectangle.LETTER );
            doc.addPage( page );
            COSDictionary font = new COSDictionary();
            font.setItem( COSName.TYPE, COSName.FONT );
            font.setItem( COSName.SUBTYPE, COSName.TYPE1 );
            font.setName( COSName.BASE_FONT, "Helvetica" );
            COSArray differences = new COSArray();
            differences.add( COSInteger.get( 65 ) );
            for( int i = 0; i < 3; i++ ) {
                differences.add( COSName.getPDFName( "glyph" + i ) );
            }
            COSDictionary encoding = new COSDictionary();
            encoding.setItem( COSName.DIFFERENCES, differences );
            font.setItem( COSName.ENCODING, encoding );
            PDResources resources = new PDResources();
            COSDictionary fonts = new COSDictionary();
            fonts.setItem( "F1", font );
            resources.getCOSObject().setItem( COSName.FONT, fonts );
            // The resources are put on the page before the content stream opens, so the content
            // stream finds F1 under that name.
            page.setResources( resources );
            try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                cs.beginText();
                cs.setFont( resources.getFont( COSName.getPDFName( "F1" ) ), 12 );
                cs.newLineAtOffset( 72, 700 );
                cs.appendRawCommands( "(ABC) Tj\n" );
                cs.endText();
            }
            doc.save( file );
        }
        return file;
    }

    @Test
    void cmapPatchReadsUnmappedTextWithTheOcrAndIsSwitchedByItsProfileUI() throws Exception {
        // The profile starts with no filters. Its profile UI, given the filter key set to true,
        // must add CMAPPATCH to the configured names.
        DefaultProfile profile = profile( "" );
        Map<String, Object> values = new HashMap<>();
        values.put( CMapPatchPlugin.FILTER_KEY.getKey(), Boolean.TRUE );
        new CMapPatchProfileUI().applyProfileUI( profile, values );
        assertTrue( FilterFactory.getConfiguredFilterNames( profile ).contains( "CMAPPATCH" ) );

        File a = unmappedPdf( "cmap1.pdf" );
        File b = pdf( "cmap2.pdf", 1, ( cs, p ) -> text( cs, 72, 700, "Hello" ) );
        // the OCR engine (tesseract in the program) here reads "Hello" where the text is drawn
        OcrFactory ocr = () -> new OcrUsage() {
            public void setLanguage( Language language ) {
            }
            public List<OcrWord> getWords( Page page, GraphicsFilter filter, boolean first ) {
                return Arrays.asList( new OcrWord( new Rectangle( 72, 82, 8, 8 ), null, "Hello", 90 ) );
            }
            public String getOcrName() {
                return "test";
            }
            public List<String> getInstalledLanguageFiles() {
                return new ArrayList<>();
            }
        };
        // the filter takes the first engine: the program's own engines step aside for this one
        List<OcrFactory> installed = new ArrayList<>( DynamicExtensionManager.getInstance().get( OcrFactory.class ) );
        installed.forEach( f -> DynamicExtensionManager.getInstance().unregister( OcrFactory.class, f ) );
        DynamicExtensionManager.getInstance().register( OcrFactory.class, ocr );
        try {
            // Without the patch, the unmapped glyphs and "Hello" give one difference. With it, the
            // OCR text stands in for them. The message supplier compares again only if the
            // assertion fails.
            assertEquals( 1, diffs( a, b, profile( "" ) ).size() );
            assertEquals( 0, diffs( a, b, profile ).size(), diffs( a, b, profile )::toString );
        } finally {
            DynamicExtensionManager.getInstance().unregister( OcrFactory.class, ocr );
            installed.forEach( f -> DynamicExtensionManager.getInstance().register( OcrFactory.class, f ) );
        }
        // The value "false" is given as a string, not as a Boolean, and the UI must still turn the
        // filter off.
        values.put( CMapPatchPlugin.FILTER_KEY.getKey(), "false" );
        new CMapPatchProfileUI().applyProfileUI( profile, values );
        assertFalse( FilterFactory.getConfiguredFilterNames( profile ).contains( "CMAPPATCH" ) );
    }

    /**
     * The header is at y 760, 32 below the top, and the body runs from 700 down to 130 in steps of
     * 30. The footer at y 30, 762 from the top, carries the page number p + 1. A header band of 50
     * and a footer band of 60 (from 732 down) hold the header and footer but no body line, whose
     * lowest line lies 662 from the top.
     */
    static File headerFooterPdf( String name, int pages, String header, String footer ) throws Exception {
        return pdf( name, pages, ( cs, p ) -> {
            text( cs, 72, 760, "Report header " + header );
            for( int i = 0; i < 20; i++ ) {
                text( cs, 72, 700 - 30 * i, "Body line " + i + " of page " + p + " with some words" );
            }
            text( cs, 72, 30, footer + " " + (p + 1) );
        } );
    }

    @Test
    void headerFooterRemovesFixedBands() throws Exception {
        File a = headerFooterPdf( "hf1.pdf", 2, "A", "Page" ), b = headerFooterPdf( "hf2.pdf", 2, "B", "Seite" );
        // The header word and the footer word differ on both pages, giving four differences.
        assertEquals( 4, diffs( a, b, profile( "" ) ).size() );
        assertEquals( 0, diffs( a, b, profile( "HEADERFOOTER", "FIXED_HEADER_SIZE", "50", "FIXED_FOOTER_SIZE", "60" ) ).size() );
        // only the header band
        assertEquals( 2, diffs( a, b, profile( "HEADERFOOTER", "FIXED_HEADER_SIZE", "50", "FIXED_FOOTER_SIZE", "0" ) ).size() );
    }

    @Test
    void headerFooterDetectsTheBandsPerDocumentFromEnoughPages() throws Exception {
        // The sizes −1 let the filter find the bands from the documents.
        DefaultProfile detect = profile( "HEADERFOOTER", "FIXED_HEADER_SIZE", "-1", "FIXED_FOOTER_SIZE", "-1" );
        // three pages with the bands are enough; the first page keeps its own layout
        File a = headerFooterPdf( "hfd1.pdf", 3, "A", "Page" ), b = headerFooterPdf( "hfd2.pdf", 3, "B", "Seite" );
        assertEquals( 6, diffs( a, b, profile( "" ) ).size() );
        assertEquals( 2, diffs( a, b, detect ).size() );
        // two pages are too few
        File c = headerFooterPdf( "hfd3.pdf", 2, "A", "Page" ), d = headerFooterPdf( "hfd4.pdf", 2, "B", "Seite" );
        // With two pages each, no band is found, and all four differences remain.
        assertEquals( 4, diffs( c, d, detect ).size() );
    }

    /**
     * Three pages, each with its own contract line. With watermark set, each page also gets
     * "CONFIDENTIAL" at 40 points, turned 45 degrees about (150, 300).
     */
    static File watermarkPdf( String name, boolean watermark ) throws Exception {
        return pdf( name, 3, ( cs, p ) -> {
            text( cs, 72, 700, "Contract text " + p );
            if( watermark ) {
                cs.beginText();
                cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 40 );
                cs.setTextMatrix( Matrix.getRotateInstance( Math.toRadians( 45 ), 150, 300 ) );
                cs.showText( "CONFIDENTIAL" );
                cs.endText();
            }
        } );
    }

    @Test
    void hideRotationRemovesRotatedTextAndRecommendsItself() throws Exception {
        File a = watermarkPdf( "rot1.pdf", false ), b = watermarkPdf( "rot2.pdf", true );
        // The watermark on each of the three pages is one difference.
        assertEquals( 3, diffs( a, b, profile( "" ) ).size() );
        assertEquals( 0, diffs( a, b, profile( "HIDEROTATEDTEXT" ) ).size() );

        assertTrue( recommendedFilters( b ).contains( "HIDEROTATEDTEXT" ) );
        assertFalse( recommendedFilters( a ).contains( "HIDEROTATEDTEXT" ) );
    }

    /**
     * The analyzer starts from an empty profile and sees every page as part of the first document.
     * The FILTERS value it recommends is returned as a string, or "null" when it recommends none,
     * so callers can test it with contains.
     */
    static String recommendedFilters( File file ) throws Exception {
        ProfileRecommendationAnalyzer analyzer = new ProfileRecommendationAnalyzer( profile( "" ) );
        Document doc = read( file );
        for( int i = 0; i < doc.getEstimatedPageNum(); i++ ) {
            analyzer.analyze( doc.getPage( i ), true );
        }
        return String.valueOf( analyzer.finish( true ).get( PDFCProperty.FILTERS ) );
    }

    @Test
    void invisibleElementsDropsOutsideDuplicatesAndTinyStrokes() throws Exception {
        File a = pdf( "inv1.pdf", 1, ( cs, p ) -> text( cs, 72, 700, "Visible text" ) );
        // The second file adds text starting at x 900, beyond the 612 point page width, and a
        // stroke only 0.6 points long in each direction.
        File b = pdf( "inv2.pdf", 1, ( cs, p ) -> {
            text( cs, 72, 700, "Visible text" );
            text( cs, 900, 700, "Outside page" );
            line( cs, 300, 300, 300.6f, 300.6f );
        } );
        // Without the filter, both the outside text and the tiny line show up as differences.
        String off = diffs( a, b, profile( "" ) ).toString();
        assertTrue( off.contains( "Outside" ) && off.contains( "Line at" ), off );
        assertEquals( 0, diffs( a, b, profile( "INVISIBLEELEMENTS" ) ).size() );

        // consecutive duplicates: a line drawn twice
        File c = pdf( "inv3.pdf", 1, ( cs, p ) -> { line( cs, 72, 600, 300, 600 ); line( cs, 72, 600, 300, 600 ); } );
        Page page = read( c ).getPage( 0 );
        ISortFilter filter = take( FilterFactory.getFilters( profile( "INVISIBLEELEMENTS" ) ), "INVISIBLEELEMENTS" );
        List<DrawableElement> elements = page.getElementList().getList();
        // The filter is called directly: analyze first, then sortOrFilterPage, the same order
        // compare uses. Only the first of the two lines must survive.
        filter.analyze( 0, page.getBounds().getBounds().getSize(), elements, true );
        assertEquals( 2, elements.size() );
        assertEquals( elements.subList( 0, 1 ), filter.sortOrFilterPage( 0, elements, true, null ) );
    }

    @Test
    void invisibleElementsKeepsTextAfterARestoredClipAndDropsTextOutsideItsClip() throws Exception {
        File[] files = new File[2];
        for( int i = 0; i < 2; i++ ) {
            String word = i == 0 ? "approved" : "rejected";
            // Each file clips an image to 72..172 by 600..700 and restores the state. It then
            // draws a sentence whose word differs, and draws a note at y 200 inside a clip of y
            // 300..320, so the note is never visible.
            File file = files[i] = dir.resolve( "clip" + i + ".pdf" ).toFile();
            try( PDDocument doc = new PDDocument() ) {
                PDPage page = new PDPage( PDRectangle.LETTER );
                doc.addPage( page );
                try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                    cs.saveGraphicsState();
                    cs.addRect( 72, 600, 100, 100 );
                    cs.clip();
                    cs.drawImage( LosslessFactory.createFromImage( doc, new BufferedImage( 20, 20, BufferedImage.TYPE_INT_RGB ) ), 72, 600, 100, 100 );
                    cs.restoreGraphicsState();
                    text( cs, 72, 500, "The board " + word + " the budget." );
                    cs.saveGraphicsState();
                    cs.addRect( 72, 300, 100, 20 );
                    cs.clip();
                    text( cs, 72, 200, i == 0 ? "Old hidden note" : "New hidden note" );
                    cs.restoreGraphicsState();
                }
                doc.save( file );
            }
        }
        // With a default profile only the changed visible word may be reported. The sentence drawn
        // after the restore must not be lost to the image's clip, and the hidden notes, though
        // different, must not show.
        assertEquals( Arrays.asList( "AddedOrRemoved: [approved] -> [rejected]" ), diffs( files[0], files[1], new DefaultProfile() ) );
    }

    @Test
    void invisibleElementsOutlinesAreShownInTheResult() throws Exception {
        File a = pdf( "out1.pdf", 1, ( cs, p ) -> text( cs, 72, 700, "Visible text" ) );
        File b = pdf( "out2.pdf", 1, ( cs, p ) -> {
            text( cs, 72, 700, "Visible text" );
            text( cs, 900, 700, "Outside page" );
            cs.saveGraphicsState();
            cs.addRect( 72, 300, 100, 20 );
            cs.clip();
            text( cs, 72, 200, "Hidden note" );
            cs.restoreGraphicsState();
        } );
        // A full comparison through the program's own path instead of compare, so the result model
        // holds highlights.
        ResultModel model = PdfComparisonTest.compare( new FilePdfSource( a ), new FilePdfSource( b ), profile( "INVISIBLEELEMENTS" ), new ResultModel(), null );
        session.setThreadLocal(); // the comparison took its own session from this thread
        model.setVisible( true, new Painter.HighlightColorSetting( "INVISIBLEELEMENTS" ) );
        // Two highlights are expected: the text beyond the page edge and the clipped note.
        assertEquals( 2, model.getHighlightsForPage( 0, false ).size() );
    }

    /** two columns of twelve lines, the lines of the first column moved down by offset lines */
    static void columns( PDPageContentStream cs, int offset ) throws Exception {
        // The left column starts at x 50 and the right at x 320, with a line step of 14 points.
        // offset lowers only the left column, by 14 points per step.
        String[] words = { "alpha", "beta", "gamma", "delta", "epsilon", "zeta", "eta", "theta", "iota", "kappa", "lambda", "mu" };
        for( int i = 0; i < words.length; i++ ) {
            text( cs, 50, 700 - 14 * (i + offset), "left " + words[i] + " words of the first column" );
            text( cs, 320, 700 - 14 * i, "right " + words[i] + " words of the second column" );
        }
    }

    static File columnsPdf( String name, boolean inserted ) throws Exception {
        return pdf( name, 1, ( cs, p ) -> {
            // The inserted line takes the left column's first slot at y 700 and pushes every left
            // line down one step. Each left line then sits one line lower than its right
            // neighbour.
            int offset = inserted ? 1 : 0;
            if( inserted ) {
                text( cs, 50, 700, "inserted line of the first column" );
            }
            columns( cs, offset );
        } );
    }

    @Test
    void multiColumnReadsTheTextColumnByColumn() throws Exception {
        File a = columnsPdf( "col1.pdf", false ), b = columnsPdf( "col2.pdf", true );
        // Read row by row, each shifted row pairs left and right lines differently, so most lines
        // differ.
        assertTrue( diffs( a, b, profile( "" ) ).size() > 10 );
        assertEquals( Arrays.asList( "AddedOrRemoved: [] -> [inserted, line, of, the, first, column]" ), diffs( a, b, profile( "MULTICOLUMN" ) ) );
    }

    @Test
    void pageRangeDropsPagesOutsideTheRangesAndTheLastPages() throws Exception {
        // Only the third page's text differs between the two files.
        File a = pdf( "pr1.pdf", 3, ( cs, p ) -> text( cs, 72, 700, "Page content " + p ) );
        File b = pdf( "pr2.pdf", 3, ( cs, p ) -> text( cs, 72, 700, "Page content " + (p == 2 ? "changed" : "" + p) ) );
        assertEquals( 1, diffs( a, b, profile( "" ) ).size() );
        // The ranges keep pages 1 and 2 of both files, so the changed third page is left out.
        assertEquals( 0, diffs( a, b, profile( "PAGERANGE", "PAGERANGE_DOCUMENT1", "1-2", "PAGERANGE_DOCUMENT2", "1-2" ) ).size() );
        // Leaving out one last page of each file also drops the changed page.
        assertEquals( 0, diffs( a, b, profile( "PAGERANGE", "PAGERANGE_END_DOCUMENT1", "1", "PAGERANGE_END_DOCUMENT2", "1" ) ).size() );
        // only one side limited: the third page of the second document stays
        assertEquals( 1, diffs( a, b, profile( "PAGERANGE", "PAGERANGE_DOCUMENT1", "1-2" ) ).size() );
    }

    @Test
    void pageRangeLeavesOutTheLastPagesWhicheverDocumentIsReadFirst() throws Exception {
        // The cover sheets differ on the first page, and the third page differs as well. With one
        // last page left out on each side, only the cover change may remain.
        File a = pdf( "prt1.pdf", 3, ( cs, p ) -> text( cs, 72, 700, p == 0 ? "Cover sheet one" : "Page content " + p ) );
        File b = pdf( "prt2.pdf", 3, ( cs, p ) -> text( cs, 72, 700, p == 0 ? "Cover sheet two" : p == 2 ? "Page content changed" : "Page content " + p ) );
        DefaultProfile profile = profile( "PAGERANGE", "PAGERANGE_END_DOCUMENT1", "1", "PAGERANGE_END_DOCUMENT2", "1" );
        for( boolean starting : new boolean[] { true, false } ) {
            // The last argument is run with both values, and the result must be the same either
            // way.
            ResultModel model = PdfComparisonTest.compare( new FilePdfSource( a ), new FilePdfSource( b ), profile, new ResultModel(), starting );
            session.setThreadLocal();
            assertEquals( Arrays.asList( "Text replaced: 'one' -> 'two'" ), PdfComparisonTest.messages( model ), "reader started first: " + starting );
        }
    }

    @Test
    void regexRemovesMatchingWords() throws Exception {
        File a = pdf( "rx1.pdf", 1, ( cs, p ) -> text( cs, 72, 700, "Printed on 2024-01-15 by admin" ) );
        File b = pdf( "rx2.pdf", 1, ( cs, p ) -> text( cs, 72, 700, "Printed on 2025-03-09 by admin" ) );
        // The pattern suffix "|regexp" marks the text before it as an expression.
        assertEquals( 3, diffs( a, b, profile( "" ) ).size() );
        assertEquals( 0, diffs( a, b, profile( "REGEXP", "FILTER_PATTERNS", "\\d{4}-\\d\\d-\\d\\d|regexp" ) ).size() );
        // plain text is no expression, an inactive pattern is not used
        assertEquals( 3, diffs( a, b, profile( "REGEXP", "FILTER_PATTERNS", "\\d{4}-\\d\\d-\\d\\d|text" ) ).size() );
        assertEquals( 3, diffs( a, b, profile( "REGEXP", "FILTER_PATTERNS", "\\d{4}-\\d\\d-\\d\\d|regexp|inactive" ) ).size() );
        // a match removes the whole word, or with REGEX_MATCH_WORDS off only the matched part
        File c = pdf( "rx3.pdf", 1, ( cs, p ) -> text( cs, 72, 700, "Order Ref1234 shipped" ) );
        File d = pdf( "rx4.pdf", 1, ( cs, p ) -> text( cs, 72, 700, "Order Rev5678 shipped" ) );
        assertEquals( 0, diffs( c, d, profile( "REGEXP", "FILTER_PATTERNS", "\\d+|regexp" ) ).size() );
        assertEquals( 1, diffs( c, d, profile( "REGEXP", "FILTER_PATTERNS", "\\d+|regexp", "REGEX_MATCH_WORDS", "false" ) ).size() );
    }

    @Test
    void textTransformReplacesIdenticalByDefaultAndConfusablesWhenChosen() throws Exception {
        // The second file uses a superscript two and a right single quotation mark where the first
        // uses a plain 2 and an apostrophe.
        File a = pdf( "tt1.pdf", 1, ( cs, p ) -> text( cs, 72, 700, "Area 5 m2 it's fine" ) );
        File b = pdf( "tt2.pdf", 1, ( cs, p ) -> text( cs, 72, 700, "Area 5 m\u00b2 it\u2019s fine" ) );
        assertEquals( Arrays.asList( "AddedOrRemoved: [m2, it's] -> [m\u00b2, it\u2019s]" ), diffs( a, b, profile( "" ) ) );
        // The default operation makes "m2" equal but not the quote mark. Adding
        // REPLACE_CONFUSABLES makes both equal.
        assertEquals( Arrays.asList( "AddedOrRemoved: [it's] -> [it\u2019s]" ), diffs( a, b, profile( "TEXTTRANSFORM" ) ) );
        assertEquals( 0, diffs( a, b, profile( "TEXTTRANSFORM", "TRANSFORM_OPERATIONS", "REPLACE_IDENTICAL,REPLACE_CONFUSABLES" ) ).size() );
    }

    static File linkPdf( String name, String url ) throws Exception {
        // Writes the page with the text, then loads it again and adds a link annotation with a URI
        // action over the text. The rectangle starts at (72, 695) and is 100 by 15, so it covers
        // the baseline at 700. The file is then saved over itself.
        File file = pdf( name, 1, ( cs, p ) -> text( cs, 72, 700, "See our website" ) );
        try( PDDocument doc = org.apache.pdfbox.Loader.loadPDF( file ) ) {
            PDAnnotationLink link = new PDAnnotationLink();
            link.setRectangle( new PDRectangle( 72, 695, 100, 15 ) );
            PDActionURI action = new PDActionURI();
            action.setURI( url );
            link.setAction( action );
            doc.getPage( 0 ).getAnnotations().add( link );
            doc.save( file );
        }
        return file;
    }

    @Test
    void urlLookupReportsBadLinksAsValidationErrors() throws Exception {
        // A local server on a free port. It records each request as "METHOD path" and answers 200
        // for paths starting with /ok and 404 otherwise, with no body.
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        List<String> requests = new ArrayList<>();
        server.createContext( "/", exchange -> {
            requests.add( exchange.getRequestMethod() + " " + exchange.getRequestURI() );
            exchange.sendResponseHeaders( exchange.getRequestURI().getPath().startsWith( "/ok" ) ? 200 : 404, -1 );
            exchange.close();
        } );
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            File a = linkPdf( "url1.pdf", base + "/ok/page" ), b = linkPdf( "url2.pdf", base + "/gone/page" );
            // the changed target is a difference with the filter on and off
            List<CompareDiffGroup> off = compare( a, b, profile( "" ) );
            assertEquals( 1, off.size() );
            // No request is made without URLLOOKUP, so only the filter reaches the network.
            assertTrue( requests.isEmpty() );
            List<CompareDiffGroup> on = compare( a, b, profile( "URLLOOKUP" ) );
            // With the filter, a second group holds the link that answered 404 as a validation
            // error with one added element, and both links were checked with HEAD.
            assertEquals( 2, on.size() );
            assertEquals( GroupType.ValidationError, on.get( 1 ).getType() );
            assertEquals( 1, on.get( 1 ).getAddedElements().size() );
            String message = on.get( 1 ).getModifications().get( 0 ).getMessage();
            assertTrue( message.contains( "/gone/page answers with the status 404" ), message );
            assertTrue( requests.containsAll( Arrays.asList( "HEAD /ok/page", "HEAD /gone/page" ) ), requests::toString );
        } finally {
            server.stop( 0 );
        }
    }

    @Test
    void areaIncludeKeepsAnImageWhollyInsideOneOfTwoAreasUnclipped() throws Exception {
        File c = imagePdf( "area4.pdf" );
        List<DrawableElement> elements = read( c ).getPage( 0 ).getElementList().getList();
        // the image lies near 600 to 700 from the top, wholly inside the second area and apart from the first
        ISortFilter area = take( FilterFactory.getFilters( profile( "AREA", "AREAFILTER", "0,0,612,300;0,550,612,242", "AREA_INCLUDE", "true" ) ), "AREA" );
        elements = area.sortOrFilterPage( 0, elements, true, null );
        assertEquals( 1, elements.size() );
        Shape clip = ((ImageElement)elements.get( 0 )).getRenderClip();
        // the image stays visible: its clip still covers it
        assertTrue( clip == null || clip.intersects( new Rectangle2D.Double( 100, 600, 200, 100 ) ), String.valueOf( clip == null ? null : clip.getBounds2D() ) );
    }

    /** one page of the given size with a header, a body line and a footer near the bottom */
    static File sizedPdf( String name, PDRectangle size, String footer ) throws Exception {
        return pdf( name, size, 1, ( cs, p ) -> {
            text( cs, 72, size.getHeight() - 32, "Report header" );
            text( cs, 72, size.getHeight() - 150, "Body line with some words" );
            text( cs, 72, 30, footer );
        } );
    }

    @Test
    void headerFooterFixedFooterCutsEachFirstPageByItsOwnHeight() throws Exception {
        // the first document is shorter than the second, whose first page is analyzed last
        File a = sizedPdf( "hf7.pdf", PDRectangle.LETTER, "Page 1" ), b = sizedPdf( "hf8.pdf", PDRectangle.A4, "Seite 1" );
        assertEquals( 1, diffs( a, b, profile( "" ) ).size() );
        assertEquals( 0, diffs( a, b, profile( "HEADERFOOTER", "FIXED_HEADER_SIZE", "50", "FIXED_FOOTER_SIZE", "60" ) ).size() );
        // The same check with the documents swapped, so each size is analyzed both first and last.
        assertEquals( 0, diffs( b, a, profile( "HEADERFOOTER", "FIXED_HEADER_SIZE", "50", "FIXED_FOOTER_SIZE", "60" ) ).size() );
    }

    @Test
    void invisibleElementsDropsOutsideTextFromTheParagraphsOfTheOriginalOrder() throws Exception {
        // with the original order the parser puts the texts of a line into one paragraph
        File a = pdf( "invp1.pdf", 1, ( cs, p ) -> text( cs, 72, 700, "Visible text" ) );
        File b = pdf( "invp2.pdf", 1, ( cs, p ) -> {
            text( cs, 72, 700, "Visible text" );
            text( cs, 900, 700, "Outside page" );
        } );
        // ORIGINALORDER next to INVISIBLEELEMENTS. No message may remain once the outside text is
        // dropped.
        ResultModel model = PdfComparisonTest.compare( new FilePdfSource( a ), new FilePdfSource( b ), profile( "INVISIBLEELEMENTS,ORIGINALORDER" ), new ResultModel(), null );
        session.setThreadLocal();
        assertEquals( Arrays.asList(), PdfComparisonTest.messages( model ) );
    }

    @Test
    void multiColumnKeepsRotatedTextInItsColumn() throws Exception {
        File a = columnsPdf( "colr1.pdf", false );
        // Adds "approved" at 8 points, turned 90 degrees about (240, 560), which lies between the
        // starting x values of the two columns.
        File b = pdf( "colr2.pdf", 1, ( cs, p ) -> {
            columns( cs, 0 );
            cs.beginText();
            cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 8 );
            cs.setTextMatrix( Matrix.getRotateInstance( Math.toRadians( 90 ), 240, 560 ) );
            cs.showText( "approved" );
            cs.endText();
        } );
        // Only the rotated word may be reported as added; the column lines of both files must
        // still pair up.
        assertEquals( Arrays.asList( "AddedOrRemoved: [] -> [approved]" ), diffs( a, b, profile( "MULTICOLUMN" ) ) );
    }
}
