/*
 * Reads image files, ZIPs of images and plain text files through the DocumentReader and checks the
 * pages they give. It then compares such pages and runs the language detection. The plug-ins start
 * once, with the home and preferences folders in a temporary directory, and those folders are
 * restored after all tests. Each test runs in its own session set on the thread, which the reader,
 * the comparison and the analyzers all use. Settings changed for one case are put back in finally
 * blocks, so later tests see the defaults.
 */
package com.inet.pdfc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.ConfigurationManager;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.analysis.DocumentPreAnalyze;
import com.inet.pdfc.generator.analysis.DocumentPreAnalyzeFactory;
import com.inet.pdfc.generator.filter.ConvertFilter;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.thread.PdfcSession;

/**
 * The image and text parsers and the language detection, with the plug-ins started as the command line starts them;
 * comparisons begin behind the licence check.
 */
public class ParsersTest {

    @TempDir
    static Path dir;

    /**
     * A copy of the system properties taken before any change; it is used only to restore the home
     * and preferences folders after all tests.
     */
    private static Properties saved;

    /**
     * The session of the running test, set on the thread before it and taken off after it;
     * elements and the language test use it directly.
     */
    private PdfcSession session;

    @BeforeAll
    static void startPlugins() {
        saved = (Properties)System.getProperties().clone();
        System.setProperty( "user.home", dir.resolve( "home" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", dir.resolve( "prefs" ).toString() );
        PluginManager.setPluginFilterForAPI();
        PluginManager.initConditionally();
    }

    @AfterAll
    static void restoreHome() {
        // user.home goes back to its saved value. The preferences root is cleared only when it was
        // unset before.
        System.setProperty( "user.home", saved.getProperty( "user.home" ) );
        if( saved.getProperty( "java.util.prefs.userRoot" ) == null ) {
            System.clearProperty( "java.util.prefs.userRoot" );
        }
    }

    @BeforeEach
    void startSession() {
        session = PdfcSession.createSession( new PdfcRenderCache() );
        session.setThreadLocal();
    }

    @AfterEach
    void endSession() {
        session.resetThreadLocal();
    }

    /**
     * Reads every page of a file by walking the page enumeration from page 0 to its end, with no
     * progress listener.
     */
    static List<Page> pages( File file ) throws Exception {
        Document doc = DocumentReader.getInstance().readDocumentReduced( file.getName(), file, null, DocumentFactory.FEATURE.values() );
        List<Page> pages = new ArrayList<>();
        for( EnumerationProgress<Page> e = doc.getPages( null, 0 ); e.hasMoreElements(); ) {
            pages.add( e.nextElement() );
        }
        return pages;
    }

    /** Reads the first page of a file as the first or second document of the comparison. */
    List<DrawableElement> elements( File file, boolean first ) throws Exception {
        // The scope tells the session which side of the comparison this reading belongs to, and
        // closes once the elements are taken.
        try( PdfcSession.DocumentScope scope = session.createScope( first ) ) {
            return pages( file ).get( 0 ).getElementList().getList();
        }
    }

    /**
     * A white picture with a blue 60 x 60 block at 10,10. When changed is true, a red 40 x 40
     * block is added at 200,150, the only difference between two images of the same size.
     */
    static File image( String name, String format, int width, int height, boolean changed ) throws Exception {
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        g.setColor( Color.WHITE );
        g.fillRect( 0, 0, width, height );
        g.setColor( Color.BLUE );
        g.fillRect( 10, 10, 60, 60 );
        if( changed ) {
            g.setColor( Color.RED );
            g.fillRect( 200, 150, 40, 40 );
        }
        g.dispose();
        File file = dir.resolve( name ).toFile();
        ImageIO.write( image, format, file );
        return file;
    }

    /**
     * Files.writeString writes UTF-8 and replaces any file of the same name.
     */
    static File text( String name, String content ) throws Exception {
        return Files.writeString( dir.resolve( name ), content ).toFile();
    }

    /**
     * Puts a value into the current configuration; the tests put null back in finally blocks once
     * a case is done.
     */
    static void setting( String key, String value ) {
        ConfigurationManager.getInstance().getCurrent().put( key, value );
    }

    @Test
    public void imageFilesAndZipsOfImagesBecomePages() throws Exception {
        // Each format is written by ImageIO and must read as a single page whose first element is
        // an image.
        for( String format : new String[] { "png", "jpg", "gif", "bmp" } ) {
            List<Page> pages = pages( image( "a." + format, format, 300, 150, false ) );
            assertEquals( 1, pages.size(), format );
            // no resolution in the file: parser.image.dpi (300) gives one point a pixel
            Page page = pages.get( 0 );
            // At the default 300 DPI, 300 x 150 pixels give 300 x 150 points.
            assertEquals( List.of( 300f, 150f, 300 ), List.of( page.getWidth(), page.getHeight(), page.getDPI() ), format );
            assertEquals( ElementType.Image, page.getElementList().getList().get( 0 ).getType(), format );
        }
        setting( "parser.image.dpi", "150" );
        try {
            Page page = pages( image( "b.png", "png", 300, 150, false ) ).get( 0 );
            // With the setting at 150, the same 300 x 150 pixels give 150 x 75 points, and the
            // page reports 150 DPI.
            assertEquals( List.of( 150f, 75f, 150 ), List.of( page.getWidth(), page.getHeight(), page.getDPI() ) );
        } finally {
            setting( "parser.image.dpi", null );
        }
        // a resolution stated in the file wins: 150 DPI gives 72/150 points a pixel
        BufferedImage image = new BufferedImage( 300, 150, BufferedImage.TYPE_INT_RGB );
        ImageWriter writer = ImageIO.getImageWritersByFormatName( "png" ).next();
        IIOMetadata meta = writer.getDefaultImageMetadata( ImageTypeSpecifier.createFromRenderedImage( image ), null );
        IIOMetadataNode root = new IIOMetadataNode( "javax_imageio_png_1.0" );
        IIOMetadataNode phys = new IIOMetadataNode( "pHYs" );
        // 5906 pixels a metre is about 150 pixels an inch (5906 x 0.0254 ≈ 150), so 300 x 150
        // pixels give 300 x 72 / 150 = 144 by 72 points.
        phys.setAttribute( "pixelsPerUnitXAxis", "5906" );
        phys.setAttribute( "pixelsPerUnitYAxis", "5906" );
        phys.setAttribute( "unitSpecifier", "meter" );
        root.appendChild( phys );
        meta.mergeTree( "javax_imageio_png_1.0", root );
        File dpi = dir.resolve( "dpi.png" ).toFile();
        try( ImageOutputStream out = ImageIO.createImageOutputStream( dpi ) ) {
            writer.setOutput( out );
            writer.write( new IIOImage( image, null, meta ) );
        }
        Page page = pages( dpi ).get( 0 );
        assertEquals( List.of( 144f, 72f, 150 ), List.of( page.getWidth(), page.getHeight(), page.getDPI() ) );

        // a ZIP: one page an image entry in the order of the names, other entries left out; 300 DPI assumed
        File zip = dir.resolve( "images.zip" ).toFile();
        try( ZipOutputStream out = new ZipOutputStream( new FileOutputStream( zip ) ) ) {
            // The entries are written as b.png, a.png, c.txt. The pages follow name order, so page
            // 0 is a.png (200 x 100 pixels) and page 1 is b.png (100 x 100); c.txt gives no page.
            for( File entry : new File[] { image( "b.png", "png", 100, 100, false ), image( "a.png", "png", 200, 100, false ), text( "c.txt", "no image" ) } ) {
                out.putNextEntry( new ZipEntry( entry.getName() ) );
                out.write( Files.readAllBytes( entry.toPath() ) );
            }
        }
        List<Page> pages = pages( zip );
        assertEquals( 2, pages.size() );
        // At 300 DPI one pixel is 72 / 300 = 0.24 points: 200 x 100 pixels make 48 x 24 points and
        // 100 x 100 make 24 x 24.
        assertEquals( List.of( 48f, 24f, 24f, 24f ), List.of( pages.get( 0 ).getWidth(), pages.get( 0 ).getHeight(), pages.get( 1 ).getWidth(), pages.get( 1 ).getHeight() ) );
        assertEquals( ElementType.Image, pages.get( 1 ).getElementList().getList().get( 0 ).getType() );
    }

    @Test
    public void comparingTwoImagesFindsTheChangedRegion() throws Exception {
        // Both same and second are read as the second document, so each is compared against the
        // same first page.
        List<DrawableElement> first = elements( image( "c1.png", "png", 400, 300, false ), true );
        List<DrawableElement> second = elements( image( "c2.png", "png", 400, 300, true ), false );
        List<DrawableElement> same = elements( image( "c3.png", "png", 400, 300, false ), false );
        DefaultProfile profile = new DefaultProfile();
        // Turned on so the modification reports parts of the image, whose bounds the loop below
        // joins.
        profile.putValue( PDFCProperty.IMAGE_CHANGE_AREA, "true" );

        assertEquals( List.of(), AbstractComparator.simpleDiff( first, same, profile, true ) );
        List<CompareDiffGroup> diff = AbstractComparator.simpleDiff( first, second, profile, true );
        assertEquals( 1, diff.size(), diff.toString() );
        assertEquals( GroupType.Modified, diff.get( 0 ).getType() );
        // the red 40x40 block at 200,150 lies in four 25 pixel blocks, each marked one unit inside its block
        Rectangle2D region = null;
        for( Modification mod : diff.get( 0 ).getModifications() ) {
            for( PagedElement part : mod.getAffectedElements( false ) ) {
                if( region == null ) {
                    region = part.getBounds();
                } else {
                    region.add( part.getBounds() );
                }
            }
        }
        // The red block covers x 200 to 240, which touches the blocks starting at 200 and 225. The
        // last of them ends at 250, and one unit inside that is 249, so the joined rectangle is 49
        // wide; y gives the same from 150.
        assertEquals( new Rectangle2D.Double( 200, 150, 49, 49 ), region );
    }

    @Test
    public void textFilesBecomePagesOfLines() throws Exception {
        // The same content is read under each extension, and every one of them must give the same
        // two lines.
        for( String ext : new String[] { "txt", "log", "csv", "ini", "properties", "java", "conf" } ) {
            List<Page> pages = pages( text( "a." + ext, "key=1\n\tvalue = 2\n" ) );
            assertEquals( 1, pages.size(), ext );
            List<String> lines = new ArrayList<>();
            // Trailing blanks are ignored here, while leading ones are checked, since they carry
            // the expanded tab.
            pages.get( 0 ).getElementList().getList().forEach( e -> lines.add( ( (TextElement)e ).getText().stripTrailing() ) );
            // a tab goes to the next tab stop (tab.size 4)
            assertEquals( List.of( "key=1", "    value = 2" ), lines, ext );
        }
    }

    @Test
    public void longAndManyLinesBreakIntoPagesAsTheSettingsSay() throws Exception {
        StringBuilder many = new StringBuilder();
        for( int i = 0; i < 120; i++ ) {
            many.append( "line " ).append( i ).append( '\n' );
        }
        File file = text( "many.txt", many.toString() );
        // 800 points high, 10 points margins, 18 points a line: 43 lines a page
        List<Page> pages = pages( file );
        // (800 - 2 x 10) / 18 = 43.3, so 43 lines fit a page, and 43 + 43 + 34 = 120.
        assertEquals( List.of( 43, 43, 34 ), pages.stream().map( p -> p.getElementList().getList().size() ).toList() );
        assertEquals( "line 43", ( (TextElement)pages.get( 1 ).getElementList().getList().get( 0 ) ).getText().strip() );

        StringBuilder words = new StringBuilder();
        // A single line of 100 words with no newline, too long to fit one printed line.
        for( int i = 0; i < 100; i++ ) {
            words.append( "word" ).append( i ).append( ' ' );
        }
        List<DrawableElement> wrapped = pages( text( "long.txt", words.toString() ) ).get( 0 ).getElementList().getList();
        assertTrue( wrapped.size() > 1, wrapped.toString() );
        StringBuilder joined = new StringBuilder();
        for( DrawableElement e : wrapped ) {
            // Every wrapped piece must end at x 590 or less. Joined, the pieces must give back the
            // line unchanged, spaces included, so wrapping neither drops nor adds a character.
            assertTrue( e.getBounds().getMaxX() <= 590, e.toString() );
            joined.append( ( (TextElement)e ).getText() );
        }
        assertEquals( words.toString(), joined.toString() );

        setting( "page.size.height", "200" );
        try {
            pages = pages( file );
            // With a 200 point page, (200 - 20) / 18 = 10 lines fit, so 120 lines make 12 pages.
            assertEquals( 12, pages.size() );
            assertEquals( 200f, pages.get( 0 ).getHeight() );
        } finally {
            setting( "page.size.height", null );
        }
    }

    @Test
    public void textPagesReadAgainFromTheCacheKeepAllLines() throws Exception {
        StringBuilder many = new StringBuilder();
        for( int i = 0; i < 120; i++ ) {
            // Every line starts with a tab, so page 0 needs its tabs expanded again when it is
            // laid out a second time.
            many.append( "\tline " ).append( i ).append( '\n' );
        }
        File file = text( "tabs.txt", many.toString() );
        Document doc = DocumentReader.getInstance().readDocumentReduced( file.getName(), file, null, DocumentFactory.FEATURE.values() );
        // the second reading lays out page 0 again (its first line starts with a tab) and takes the later pages from the cache
        for( int pass = 0; pass < 2; pass++ ) {
            List<Integer> sizes = new ArrayList<>();
            for( EnumerationProgress<Page> e = doc.getPages( null, 0 ); e.hasMoreElements(); ) {
                sizes.add( e.nextElement().getElementList().getList().size() );
            }
            // Both passes must give the same 43, 43, 34 split; a line lost from a cached page
            // would change a count.
            assertEquals( List.of( 43, 43, 34 ), sizes, "pass " + pass );
        }
    }

    @Test
    public void comparingTwoTextFilesFindsTheChangedLine() throws Exception {
        String content = "alpha\nbeta\ngamma\ndelta\n";
        List<DrawableElement> first = elements( text( "d1.txt", content ), true );
        List<DrawableElement> second = elements( text( "d2.txt", content.replace( "gamma", "gamma changed" ) ), false );
        // alpha, beta and delta match, so a single group holds the change.
        List<CompareDiffGroup> diff = AbstractComparator.simpleDiff( first, second, new DefaultProfile(), true );
        assertEquals( 1, diff.size(), diff.toString() );
        // The removed element is the third line of the first file, gamma, and the added one is the
        // line that replaces it.
        assertEquals( List.of( first.get( 2 ) ), diff.get( 0 ).getRemovedElements() );
        assertEquals( "gamma changed", ( (TextElement)diff.get( 0 ).getAddedElements().get( 0 ) ).getText().strip() );
    }

    static DocumentPreAnalyze languageAnalyzer( DefaultProfile profile ) {
        // Each pre-analyze factory creates an analyzer for the profile, and the first one offering
        // language detection is taken; get throws when none offers it.
        return PluginManager.get( DocumentPreAnalyzeFactory.class ).stream().map( f -> f.createAnalyzer( profile ) )
                            .filter( a -> a.getProvidedPreAnalyzeFeatures().contains( PDFCCorePlugin.FEATURE_LANGUAGE_DETECTION ) ).findFirst().get();
    }

    @Test
    public void languagesOfTheDocumentsAreDetected() throws Exception {
        File english = text( "en.txt", "The quick brown fox jumps over the lazy dog.\nThis document is written in English and tells of the weather of last week.\n" );
        File german = text( "de.txt", "Der schnelle braune Fuchs springt über den faulen Hund.\nDieses Dokument ist auf Deutsch geschrieben und erzählt vom Wetter der letzten Woche.\n" );
        DefaultProfile profile = new DefaultProfile();
        profile.putValue( PDFCProperty.DOCUMENT_LANGUAGE, "auto-detect" );
        DocumentPreAnalyze analyzer = languageAnalyzer( profile );
        // the comparison runs the analyzers whose feature its filters accept
        assertTrue( new ConvertFilter( profile, null ).getAcceptedPreAnalyzeFeatures().contains( PDFCCorePlugin.FEATURE_LANGUAGE_DETECTION ) );
        for( File file : new File[] { english, german } ) {
            List<Page> pages = pages( file );
            // The English file is analyzed as the first document and the German one as the second.
            // The results land in the session properties under document.first and document.second.
            analyzer.analyze( pages.get( 0 ), file == english, false );
        }
        Properties props = session.getSessionProperties();
        // For each side, the expected values are the language name and its Tesseract code.
        assertEquals( List.of( "English", "eng", "German", "deu" ), List.of( props.get( "document.first.language" ), props.get( "document.first.tess" ),
                                                                           props.get( "document.second.language" ), props.get( "document.second.tess" ) ) );

        // a fixed language is used for both documents, nothing is detected
        props.clear();
        // The properties were just cleared, so whatever follows comes only from the analyzer
        // created for the fixed language.
        profile.putValue( PDFCProperty.DOCUMENT_LANGUAGE, "fra" );
        analyzer = languageAnalyzer( profile );
        // With a fixed language there is nothing to detect: the analyzer is finished at creation
        // and has already stored fra for the second side, while no language name is set for the
        // first.
        assertTrue( analyzer.isFinished() );
        assertEquals( "fra", props.get( "document.second.tess" ) );
        assertEquals( null, props.get( "document.first.language" ) );
    }
}
