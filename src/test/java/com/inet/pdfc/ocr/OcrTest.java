/*
 * Runs the Tesseract OCR engine, the OCR filter and the comparison against the Tesseract installed
 * on the machine. BeforeAll asks the tesseract command for its language folder and stores it in
 * the configuration before the plug-ins start. Each test then gets a fresh session with its own
 * render cache. Helpers build input as rendered line images or one-page PDFs read back by the
 * DocumentReader, push a page through the same filter chain a comparison uses, and reduce element
 * lists to their word texts for the assertions.
 */
package com.inet.pdfc.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.cache.PersistenceKey;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.ocr.OCRFilter;
import com.inet.pdfc.filter.ocr.persistence.OcrPageData;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.ConvertFilter;
import com.inet.pdfc.generator.filter.FilterFactory;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.ocr.tesseract.HocrTesseractOcr;
import com.inet.pdfc.ocr.tesseract.TesseractPlugin;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;

/**
 * The jobs of the OCR filter and the Tesseract plug-ins, with the installed Tesseract (Debian: tesseract-ocr and
 * tesseract-ocr-eng), behind the licence check: the OCR engine on rendered images, the filter on pages read by the
 * DocumentReader and the element diff the comparison runs after it.
 */
public class OcrTest {

    @TempDir
    static Path dir;

    /**
     * The home and preferences properties are set before anything else, so the plug-ins started
     * below persist their state into the temporary folder.
     */
    @BeforeAll
    static void startPlugins() throws Exception {
        System.setProperty( "user.home", dir.resolve( "home" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", dir.resolve( "prefs" ).toString() );
        // the folder of the language files, as an administrator sets it: the one the installed Tesseract names
        Process process = new ProcessBuilder( "tesseract", "--list-langs" ).redirectErrorStream( true ).start();
        // The pattern takes the first double-quoted text of the output and leaves out one trailing
        // slash: for output naming "/x/tessdata/" the group is /x/tessdata.
        Matcher folder = Pattern.compile( "\"(.+?)/?\"" ).matcher( new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ) );
        // Stops with a message when the output names no quoted folder, rather than storing nothing
        // as the language path.
        assertTrue( folder.find(), "tesseract --list-langs names no folder" );
        ConfigurationManager.getInstance().getCurrent().put( OcrUsage.PATHLANGUAGE.getKey(), folder.group( 1 ) );
        // The language folder is already in the configuration when the plug-ins are initialized
        // here.
        PluginManager.setPluginFilterForAPI();
        PluginManager.initConditionally();
    }

    /** A comparison runs in a session that holds the page images, as the compare runner sets it. */
    @BeforeEach
    void session() {
        PdfcSession.createSession( new PdfcRenderCache() ).setThreadLocal();
    }

    /** A scan of a line: black serif text on white, 1200 x 200 pixels. */
    static BufferedImage scan( String text ) {
        BufferedImage image = new BufferedImage( 1200, 200, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        g.setColor( Color.WHITE );
        g.fillRect( 0, 0, 1200, 200 );
        g.setColor( Color.BLACK );
        g.setFont( new Font( Font.SERIF, Font.PLAIN, 80 ) );
        g.drawString( text, 40, 130 );
        g.dispose();
        return image;
    }

    /** A one page PDF with an optional line of text and an optional scanned line below it. */
    static Document pdf( String name, String text, String scannedText ) throws Exception {
        // The PDF is written into the temporary folder under the given name, so two calls with the
        // same name overwrite each other.
        File file = dir.resolve( name ).toFile();
        try( PDDocument doc = new PDDocument() ) {
            PDPage page = new PDPage();
            doc.addPage( page );
            try( PDPageContentStream content = new PDPageContentStream( doc, page ) ) {
                // Both parts are optional: a null text draws no text line and a null scannedText
                // draws no image, as in the normalization test, whose pages carry text only.
                if( text != null ) {
                    content.beginText();
                    content.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 14 );
                    content.newLineAtOffset( 72, 700 );
                    content.showText( text );
                    content.endText();
                }
                if( scannedText != null ) {
                    // The 1200 x 200 pixel scan is squeezed into 360 x 60 points at 72, 600, below
                    // the text line at 700, so its words exist only as image pixels and only OCR
                    // can find them.
                    content.drawImage( LosslessFactory.createFromImage( doc, scan( scannedText ) ), 72, 600, 360, 60 );
                }
            }
            doc.save( file );
        }
        // Read back with every document feature enabled.
        return DocumentReader.getInstance().readDocumentReduced( file.getName(), file, null, DocumentFactory.FEATURE.values() );
    }

    /**
     * Every OCR engine registered as an extension at the moment of the call; the list changes
     * whenever a plug-in registers or unregisters a factory.
     */
    static List<OcrFactory> factories() {
        return DynamicExtensionManager.getInstance().get( OcrFactory.class );
    }

    /**
     * Keeps only word texts: an OcrWord gives its text and a TextWord element its label, other
     * drawable elements are skipped, and any other object fails on the cast.
     */
    static List<String> texts( List<?> elements ) {
        List<String> texts = new ArrayList<>();
        for( Object element : elements ) {
            if( element instanceof OcrWord ) {
                texts.add( ((OcrWord)element).getText() );
            } else if( ((DrawableElement)element).getType() == ElementType.TextWord ) {
                texts.add( ((DrawableElement)element).getLabel() );
            }
        }
        return texts;
    }

    /** The first page as the comparison filters it: cached for rendering as the parser task does, then the filter chain of the profile. */
    static List<DrawableElement> filtered( Document doc, DefaultProfile profile, boolean first ) throws Exception {
        Page page = doc.getPage( 0 );
        PdfcSession.getSession().getStoreMap().putPage( page, first );
        ConvertFilter convert = new ConvertFilter( profile, PdfcSession.getSession().getStoreMap() );
        List<DrawableElement> list = page.getElementList().getList();
        // ConvertFilter frames the chain: it analyzes and sorts the raw list first, each filter of
        // the profile then analyzes and sorts the list the step before returned, and
        // finalizeFilterPage closes the page, whose structure elements unpack turns back into a
        // flat list.
        convert.analyze( 0, page.getBounds().getBounds().getSize(), list, first );
        list = convert.sortOrFilterPage( 0, list, first, null );
        for( ISortFilter filter : FilterFactory.getFilters( profile ) ) {
            // The profile filters get the page size as whole points cut from the float width and
            // height, so 612.5 x 792.0 becomes 612 x 792.
            filter.analyze( 0, new Dimension( (int)page.getWidth(), (int)page.getHeight() ), list, first );
            list = filter.sortOrFilterPage( 0, list, first, null );
        }
        return StructureElement.unpack( convert.finalizeFilterPage( 0, list, first ) );
    }

    /**
     * A profile whose filter list is only OCR, with the normalization level as a string; these
     * tests use "0" to "3".
     */
    static DefaultProfile ocrProfile( String level ) {
        DefaultProfile profile = new DefaultProfile();
        profile.putValue( PDFCProperty.FILTERS, "OCR" );
        profile.putValue( OCRFilter.NORMALIZATION_LEVEL, level );
        return profile;
    }

    @Test
    public void installedTesseractReadsTheWordsOfAnImage() throws Exception {
        // Exactly one factory may serve, the one of the installed-Tesseract plug-in; the
        // integrated and Windows ones are not registered here.
        List<OcrFactory> factories = factories();
        assertEquals( 1, factories.size(), "one engine serves" );
        assertEquals( "ocr.tesseract.installed", factories.get( 0 ).getPluginID() );
        OcrUsage usage = factories.get( 0 ).createInstance();
        assertTrue( usage instanceof HocrTesseractOcr );
        assertTrue( usage.getVersion().startsWith( "tesseract " ), usage.getVersion() );
        assertTrue( usage.getInstalledLanguageFiles().contains( "eng" ), usage.getInstalledLanguageFiles().toString() );

        // getWords on a bare image is reached through the TesseractBase cast. The x check below
        // requires the words to come back from left to right.
        List<OcrWord> words = ((TesseractBase)usage).getWords( scan( "Hello brave world" ) );
        assertEquals( List.of( "Hello", "brave", "world" ), texts( words ) );
        assertTrue( words.get( 0 ).getArea().x < words.get( 1 ).getArea().x && words.get( 1 ).getArea().x < words.get( 2 ).getArea().x );
        // the line height of about 60 pixels at 300 dpi is a font of about 14 pt
        int size = words.get( 0 ).getFont().getSize();
        assertTrue( size > 8 && size < 24, "font size " + size );

        // a language without trained data falls back to English
        List<String> installed = usage.getInstalledLanguageFiles();
        // Takes the first of fi, hu and et whose Tesseract file is not installed. get throws if
        // all three are installed, so the machine must lack at least one of them.
        usage.setLanguage( List.of( "fi", "hu", "et" ).stream().map( LanguageManager.getInstance()::getLanguage )
                        .filter( language -> !installed.contains( language.getTesseract() ) ).findFirst().get() );
        assertEquals( List.of( "Hello", "brave", "world" ), texts( ((TesseractBase)usage).getWords( scan( "Hello brave world" ) ) ) );
    }

    @Test
    public void ocrFilterAddsTheWordsOfAScannedPageToTheComparison() throws Exception {
        // Both pages share the text line Title and differ only in the last scanned word.
        DefaultProfile profile = ocrProfile( "1" );
        Document first = pdf( "first.pdf", "Title", "Hello brave world" );
        Document second = pdf( "second.pdf", "Title", "Hello brave word" );
        List<DrawableElement> left = filtered( first, profile, true );
        List<DrawableElement> right = filtered( second, profile, false );
        // The text-layer word Title comes first, then the OCR words of the scan below it.
        assertEquals( List.of( "Title", "Hello", "brave", "world" ), texts( left ), left.toString() );
        assertEquals( List.of( "Title", "Hello", "brave", "word" ), texts( right ), right.toString() );
        String diff = AbstractComparator.simpleDiff( left, right, profile, true ).toString();
        // The diff must name world and word and leave out brave, which both scans share.
        assertTrue( diff.contains( "world" ) && diff.contains( "word" ) && !diff.contains( "brave" ), diff );

        // the session keeps the words read from the page for its next use
        OcrPageData cached = (OcrPageData)PdfcSession.getSession().getDocumentCache().getFilterContent( "OCR", PersistenceKey.create( "ocr0true" ) );
        // The entry looked up belongs to page 0 of the first document. containsAll lets the cached
        // page hold more words than these three.
        assertTrue( texts( cached.toWords() ).containsAll( List.of( "Hello", "brave", "world" ) ), texts( cached.toWords() ).toString() );

    }

    @Test
    public void normalizationLevelsTakeInTheLowerLevels() throws Exception {
        // The two texts differ in three places: a typographic apostrophe, rn for m, and 5 for S.
        Document first = pdf( "norm1.pdf", "it's one modern two SALE", null );
        Document second = pdf( "norm2.pdf", "it\u2018s one rnodern two 5ALE", null );
        List<Integer> diffs = new ArrayList<>();
        // Each level gets its own profile and a fresh comparator session instance, and both pages
        // are filtered again under it.
        for( String level : List.of( "0", "1", "2", "3" ) ) {
            DefaultProfile profile = ocrProfile( level );
            ElementComparatorFactory.resetSessionInstance();
            diffs.add( AbstractComparator.simpleDiff( filtered( first, profile, true ), filtered( second, profile, false ), profile, true ).size() );
        }
        // Each level removes one more of the three differences: level 0 counts 3, level 3 counts
        // none.
        assertEquals( List.of( 3, 2, 1, 0 ), diffs );
    }

    @Test
    public void integratedTesseractRefusesThisVersionAndTheInstalledOneServes() throws Exception {
        // Both the integrated Tesseract plug-in and the OCR filter plug-in must be loaded for this
        // test.
        ServerPluginManager spm = ServerPluginManager.getInstance();
        assertTrue( spm.isPluginLoaded( "ocr.tesseract" ) && spm.isPluginLoaded( "filter.ocr" ) );
        Process process = new ProcessBuilder( "tesseract", "--version" ).redirectErrorStream( true ).start();
        // Only the first output line of tesseract --version is kept as the version text.
        String version = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ).split( "\n" )[0];
        // The rest needs an installed Tesseract other than major version 4, since only then does
        // the integrated plug-in's version check refuse.
        assertFalse( version.contains( "tesseract 4" ), "this machine's Tesseract passes the check: " + version );

        // its start, as the plug-in manager runs it: the version check refuses, an inoperable engine reports why
        List<OcrFactory> before = new ArrayList<>( factories() );
        // The factories are copied before registering, so the ones this start adds are found by
        // difference.
        new TesseractPlugin().registerExtension( spm );
        List<OcrFactory> added = factories().stream().filter( f -> !before.contains( f ) ).collect( Collectors.toList() );
        try {
            assertEquals( 1, added.size() );
            OcrUsage inoperable = added.get( 0 ).createInstance();
            assertEquals( "OCR inoperable", inoperable.getOcrName() );
            // getWords with null arguments must throw instead of reading anything, and its message
            // must name Tesseract 4 and the version found.
            RuntimeException refusal = assertThrows( RuntimeException.class, () -> inoperable.getWords( null, null, true ) );
            assertTrue( refusal.getMessage().contains( "Tesseract 4" ) && refusal.getMessage().contains( version ), refusal.getMessage() );
        } finally {
            // The added factories are unregistered even when an assertion fails, so later tests
            // and the assertion below see only the installed engine.
            added.forEach( f -> DynamicExtensionManager.getInstance().unregister( OcrFactory.class, f ) );
        }
        // at the plug-in start the installed plug-in's choice dropped that engine
        assertEquals( List.of( "ocr.tesseract.installed" ), factories().stream().map( OcrFactory::getPluginID ).collect( Collectors.toList() ) );
    }

    @Test
    public void windowsPluginsSwitchThemselvesOffElsewhere() {
        // The test holds only off Windows; on Windows it stops at this first assertion.
        assertFalse( System.getProperty( "os.name" ).toLowerCase( Locale.ROOT ).contains( "windows" ) );
        for( OcrFactory factory : factories() ) {
            assertFalse( List.of( "ocr.tesseract.windows", "ocr.tesseract.winavx" ).contains( factory.getPluginID() ) );
            // Whatever plug-in registered a factory, none may hand out an engine class named
            // TesseractAVX-something.
            assertFalse( factory.createInstance().getClass().getSimpleName().startsWith( "TesseractAVX" ) );
        }
        // the winavx plug-in deactivates itself for the next start
        String activated = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.PLUGINS_ACTIVATED.getKey() );
        // Spaces are removed before the search, so the stored JSON of activated plug-ins matches
        // with or without a space after the colon.
        assertTrue( activated != null && activated.replace( " ", "" ).contains( "\"ocr.tesseract.winavx\":false" ), activated );
    }
}
