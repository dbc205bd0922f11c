package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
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
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.MultiEnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.presenter.Preview;
import com.inet.pdfc.presenter.ReportPDFPresenterFactory;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.FilterUtils;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.output.DocumentOutputStream;

/**
 * The reporting engine renders the comparison report of the product (PDFCReport.rpt) and a report the test makes
 * with the engine's API to each export format, with data and prompts set through the engine; each output is read
 * back with a reader of its format.
 */
public class ReportRenderTest {

    @TempDir
    static Path dir;

    /** A small report made by the test: a title with a prompt, one data field a row and the page number. */
    static File small;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty( "user.home", dir.resolve( "home" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", dir.resolve( "prefs" ).toString() );
        ReportEngine e = ReportFactory.createReport( "pdf" );
        TableSource table = e.reportData.getCache().setConnectionParams( "", "", "", "", "", null ).addTableWithAlias( "Items", "Items" );
        table.addColumn( "Name", ReportField.STRING );
        ReportDatabase fields = e.getFields();
        fields.addPromptField( "Title", "Title", ReportField.STRING );
        TextElement2 title = e.getArea( 0 ).getSection( 0 ).createSignatureBlock( 0, 0, 8000, 300 );
        title.addParagraph().addField( fields.findPromptField( "Title" ) );
        e.getArea( 2 ).getSection( 0 ).createDataField( fields.findDatabaseField( "Items.Name" ), 0, 0, 8000, 240 );
        e.getArea( 2 ).getSection( 0 ).setHeight( 260 );
        small = dir.resolve( "small.rpt" ).toFile();
        ReportFactory.saveReport( small, e );
    }

    /** The comparison report with two differences and the prompts the presenter sets. */
    static Engine comparison( String format, boolean overview ) throws Exception {
        Engine engine = new Engine( format );
        engine.setReportFile( ReportRenderTest.class.getResource( "/com/inet/pdfc/presenter/PDFCReport.rpt" ) );
        engine.setData( new String[] { "PageNumber", "Type", "TypeID", "Message" }, new Object[][] {
                        { 1, "Replaced", 2, "Text \"alpha\" replaced with \"beta\"" }, { 2, "Inserted", 0, "Image inserted" } } );
        engine.setLocale( Locale.ENGLISH );
        engine.setPrompt( "DocName1", "old.pdf" );
        engine.setPrompt( "DocName2", "new.pdf" );
        engine.setPrompt( "DocPageCount1", "2" );
        engine.setPrompt( "DocPageCount2", "3" );
        engine.setPrompt( "OnlyOverview", String.valueOf( overview ) );
        engine.setPrompt( "TotalDiffCountUnfiltered", "2" );
        engine.setPrompt( "addCmpSettings", "true" );
        engine.setPrompt( "CmpText", "true" );
        return engine;
    }

    /** Runs the engine into a document output, as the presenter does for pdf, ods and htm.zip. */
    static byte[] export( Engine engine ) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        engine.setDocumentOutput( new DocumentOutputStream( out, false ) );
        engine.execute();
        engine.getPageCount();
        return out.toByteArray();
    }

    /** Runs the engine and joins its pages, as the presenter does for xls and rtf. */
    static byte[] pages( Engine engine ) throws Exception {
        engine.execute();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for( int i = 1; i <= engine.getPageCount(); i++ ) {
            out.write( engine.getPageData( i ) );
        }
        return out.toByteArray();
    }

    static Map<String, String> unzip( byte[] data ) throws Exception {
        Map<String, String> files = new HashMap<>();
        try( ZipInputStream zip = new ZipInputStream( new ByteArrayInputStream( data ) ) ) {
            for( ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                files.put( entry.getName(), new String( zip.readAllBytes(), StandardCharsets.UTF_8 ) );
            }
        }
        return files;
    }

    static void assertReport( String text ) {
        for( String expected : new String[] { "old.pdf", "new.pdf", "Text \"alpha\" replaced with \"beta\"", "Image inserted", "Comparison settings" } ) {
            assertTrue( text.contains( expected ), expected + " missing in: " + text );
        }
    }

    @Test
    void pdf() throws Exception {
        try( PDDocument doc = Loader.loadPDF( export( comparison( "pdf", false ) ) ) ) {
            assertEquals( 1, doc.getNumberOfPages() );
            assertReport( new PDFTextStripper().getText( doc ) );
        }
    }

    @Test
    void pdfWithPassword() throws Exception {
        Engine engine = comparison( "pdf", false );
        Properties props = new Properties();
        props.setProperty( "upass", "secret" );
        engine.setUserProperties( props );
        byte[] pdf = export( engine );
        assertThrows( InvalidPasswordException.class, () -> Loader.loadPDF( pdf, "wrong" ).close() );
        try( PDDocument doc = Loader.loadPDF( pdf, "secret" ) ) {
            assertTrue( doc.isEncrypted() );
            assertFalse( doc.getCurrentAccessPermission().isOwnerPermission() );
            assertTrue( new PDFTextStripper().getText( doc ).contains( "Image inserted" ) );
        }
    }

    @Test
    void rtf() throws Exception {
        String rtf = new String( pages( comparison( "rtf", false ) ), StandardCharsets.ISO_8859_1 );
        assertTrue( rtf.startsWith( "{\\rtf1" ) );
        assertReport( rtf );
    }

    @Test
    void ods() throws Exception {
        Map<String, String> files = unzip( export( comparison( "ods", false ) ) );
        assertEquals( "application/vnd.oasis.opendocument.spreadsheet", files.get( "mimetype" ) );
        assertReport( files.get( "content.xml" ).replace( "&quot;", "\"" ) );
    }

    /** The currency styles of styles.xml show the euro sign. */
    @Test
    void odsStylesCurrencySymbol() throws Exception {
        String styles = unzip( export( comparison( "ods", false ) ) ).get( "styles.xml" );
        assertTrue( styles.contains( "DE\">\u20AC</number:currency-symbol>" ), styles );
    }

    /** A text element of paragraphs: one wraps into a second line, one is empty, the last is centered. */
    static Engine paragraphs( String format ) throws Exception {
        ReportEngine e = ReportFactory.createReport( "pdf" );
        TextElement2 text = e.getArea( 0 ).getSection( 0 ).createSignatureBlock( 0, 0, 8000, 2500 );
        for( String paragraph : new String[] { "First line", "a paragraph long enough to wrap into a second line of the text element, which is eight thousand twips wide, in any font", "", "After empty", "Bye" } ) {
            text.addParagraph().addText( paragraph );
        }
        Paragraph centered = text.addParagraph();
        centered.setAlignment( 2 );
        centered.addText( "Centered" );
        File rpt = File.createTempFile( "paragraphs", ".rpt", dir.toFile() );
        ReportFactory.saveReport( rpt, e );
        Engine engine = new Engine( format );
        engine.setReportFile( rpt.toURI().toURL() );
        return engine;
    }

    /** The paragraphs come out in order and once each: the wrapped one stays one, the empty one is one empty line. */
    @Test
    void rtfParagraphs() throws Exception {
        RTFEditorKit kit = new RTFEditorKit();
        javax.swing.text.Document doc = kit.createDefaultDocument();
        kit.read( new ByteArrayInputStream( pages( paragraphs( "rtf" ) ) ), doc, 0 );
        String text = doc.getText( 0, doc.getLength() );
        assertTrue( text.matches( "(?s)First line\na paragraph long [^\n]* in any font\n\nAfter empty\nBye\n\n?Centered\n.*" ), text );
    }

    /** Parts moved forward within their paragraph come out at the new position, the others in order. */
    @Test
    void rtfMovedParts() throws Exception {
        ReportEngine e = ReportFactory.createReport( "pdf" );
        Paragraph paragraph = e.getArea( 0 ).getSection( 0 ).createSignatureBlock( 0, 0, 8000, 300 ).addParagraph();
        for( String part : new String[] { "A", "B", "C", "D", "E", "F" } ) {
            paragraph.addText( part );
        }
        paragraph.moveParts( 0, paragraph, 5, 2 );
        File rpt = File.createTempFile( "moved", ".rpt", dir.toFile() );
        ReportFactory.saveReport( rpt, e );
        Engine engine = new Engine( "rtf" );
        engine.setReportFile( rpt.toURI().toURL() );
        RTFEditorKit kit = new RTFEditorKit();
        javax.swing.text.Document doc = kit.createDefaultDocument();
        kit.read( new ByteArrayInputStream( pages( engine ) ), doc, 0 );
        assertEquals( "CDEABF", doc.getText( 0, doc.getLength() ).trim() );
    }

    /**
     * A sentence wrapped onto the lines of a text element and of a string field two inches wide reads back with its
     * spaces; a word wider than the element, cut between two lines, stays whole.
     */
    @Test
    void rtfWrappedWords() throws Exception {
        String sentence = "The quick brown fox jumps over the lazy dog while seven happy children watch the old farmer feed his hungry geese Pneumonoultramicroscopicsilicovolcanoconiosis";
        ReportEngine e = ReportFactory.createReport( "pdf" );
        e.reportData.getCache().setConnectionParams( "", "", "", "", "", null ).addTableWithAlias( "Items", "Items" ).addColumn( "Name", ReportField.STRING );
        e.getArea( 0 ).getSection( 0 ).createSignatureBlock( 0, 0, 2880, 1800 ).addParagraph().addText( sentence );
        e.getArea( 2 ).getSection( 0 ).createDataField( e.getFields().findDatabaseField( "Items.Name" ), 0, 0, 2880, 1800 );
        File rpt = File.createTempFile( "wrapped", ".rpt", dir.toFile() );
        ReportFactory.saveReport( rpt, e );
        Engine engine = new Engine( "rtf" );
        engine.setReportFile( rpt.toURI().toURL() );
        engine.setData( new String[] { "Name" }, new Object[][] { { sentence } } );
        RTFEditorKit kit = new RTFEditorKit();
        javax.swing.text.Document doc = kit.createDefaultDocument();
        kit.read( new ByteArrayInputStream( pages( engine ) ), doc, 0 );
        String text = doc.getText( 0, doc.getLength() ).replaceAll( "\\s+", " " );
        assertEquals( 2, text.split( sentence, -1 ).length - 1, text );
    }

    /** Each line of the text is a paragraph of the cell, in order and once; the empty paragraph once. */
    @Test
    void odsParagraphs() throws Exception {
        Matcher p = Pattern.compile( "<text:p>(.*?)</text:p>" ).matcher( unzip( export( paragraphs( "ods" ) ) ).get( "content.xml" ) );
        StringBuilder lines = new StringBuilder();
        while( p.find() ) {
            lines.append( p.group( 1 ).replaceAll( "<[^>]*>", "" ) ).append( '|' );
        }
        assertTrue( lines.toString().matches( "(.*\\|)?First line\\|a paragraph long [^|]*\\|[^|]* in any font\\|\\|After empty\\|Bye\\|\\|?Centered\\|" ), lines.toString() );
    }

    /** A text element whose lines, split into cells, take its whole height is closed before the element after it. */
    @Test
    void odsCellsFillingTheirTextbox() throws Exception {
        ReportEngine e = ReportFactory.createReport( "pdf" );
        TextElement2 text = e.getArea( 0 ).getSection( 0 ).createSignatureBlock( 0, 0, 8000, 300 );
        for( String line : new String[] { "L1", "L2", "L3" } ) {
            Paragraph paragraph = text.addParagraph();
            paragraph.setLineSpacing( 0.5 );
            paragraph.addText( line );
        }
        e.getArea( 0 ).getSection( 0 ).createSignatureBlock( 0, 600, 8000, 300 ).addParagraph().addText( "After" );
        File rpt = File.createTempFile( "cells", ".rpt", dir.toFile() );
        ReportFactory.saveReport( rpt, e );
        Engine engine = new Engine( "ods" );
        engine.setReportFile( rpt.toURI().toURL() );
        Properties props = new Properties();
        props.setProperty( "celldistribution", "multicells" );
        engine.setUserProperties( props );
        String content = unzip( export( engine ) ).get( "content.xml" );
        assertTrue( content.contains( ">L1<" ) && content.contains( ">After<" ), content );
    }

    @Test
    void xls() throws Exception {
        StringBuilder text = new StringBuilder();
        try( HSSFWorkbook book = new HSSFWorkbook( new ByteArrayInputStream( pages( comparison( "xls", false ) ) ) ) ) {
            assertEquals( 1, book.getNumberOfSheets() );
            for( Row row : book.getSheetAt( 0 ) ) {
                for( Cell cell : row ) {
                    text.append( cell ).append( '\n' );
                }
            }
        }
        assertReport( text.toString() );
    }

    @Test
    void htmlZip() throws Exception {
        Map<String, String> files = unzip( export( comparison( "htm.zip", false ) ) );
        String html = files.get( "1.html" );
        assertNotNull( html, files.keySet().toString() );
        assertReport( html.replace( "&quot;", "\"" ) );
    }

    @Test
    void pngPreview() throws Exception {
        Engine engine = comparison( "png", false );
        engine.execute();
        BufferedImage image = ImageIO.read( new ByteArrayInputStream( engine.getPageData( 1 ) ) );
        // A4 (11907 x 16839 twips) at 15 twips a pixel, with dark text pixels in the title line
        assertEquals( 11907 / 15, image.getWidth() );
        assertEquals( 16839 / 15, image.getHeight() );
        boolean ink = false;
        for( int x = 48; x < 400 && !ink; x++ ) {
            ink = (image.getRGB( x, 72 ) & 0xFF) < 128;
        }
        assertTrue( ink );
    }

    /** The other writers of the engine: PostScript, text, SVG, CSV, data, XML and the image formats. */
    @Test
    void otherFormats() throws Exception {
        for( String level : new String[] { "ps", "ps2", "ps3" } ) {
            String ps = new String( export( comparison( level, false ) ), StandardCharsets.ISO_8859_1 );
            assertTrue( ps.startsWith( "%!PS-Adobe-3.0" ) && ps.contains( "(Image inserted)" ) && ps.contains( "\nSP\n" ), ps );
        }
        assertReport( new String( export( comparison( "txt", false ) ), StandardCharsets.UTF_8 ) );
        assertTrue( new String( export( comparison( "csv", false ) ), StandardCharsets.UTF_8 ).contains( "\"Text \"\"alpha\"\" replaced with \"\"beta\"\"\"" ) );
        String data = new String( export( comparison( "data", false ) ), StandardCharsets.UTF_8 );
        assertTrue( data.startsWith( "\"Differences_PageNumber\",\"Differences_Type\",\"Differences_Message\"" ) && data.contains( "\"2\",\"Inserted\"" ), data );
        for( String xml : new String[] { "svg", "xml" } ) {
            org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse( new ByteArrayInputStream( export( comparison( xml, false ) ) ) );
            assertReport( doc.getDocumentElement().getTextContent() );
        }
        for( String image : new String[] { "gif", "jpg", "bmp" } ) {
            assertEquals( 11907 / 15, ImageIO.read( new ByteArrayInputStream( export( comparison( image, false ) ) ) ).getWidth(), image );
        }
    }

    /** The right-aligned page numbers of the comparison report are measured in PostScript in their own font and end at the column's edge. */
    @Test
    void postScriptRightAlignedText() throws Exception {
        String ps = new String( export( comparison( "ps3", false ) ), StandardCharsets.ISO_8859_1 );
        assertTrue( Pattern.compile( "\\(2\\) /\\S+ FF \\d+ F dup stringwidth pop [0-9.]+ ex sub " ).matcher( ps ).find(), ps );
    }

    /** A text export in an encoding other than the platform's writes its line ends in that encoding too. */
    @Test
    void txtInUtf16() throws Exception {
        Engine engine = comparison( "txt", false );
        Properties props = new Properties();
        props.setProperty( "encoding", "UTF-16LE" );
        props.setProperty( "newline", "\n" );
        engine.setUserProperties( props );
        assertReport( new String( export( engine ), StandardCharsets.UTF_16LE ) );
    }

    /** The prompt OnlyOverview suppresses the detail rows; the header with the documents stays. */
    @Test
    void overviewPromptSuppressesRows() throws Exception {
        try( PDDocument doc = Loader.loadPDF( export( comparison( "pdf", true ) ) ) ) {
            String text = new PDFTextStripper().getText( doc );
            assertTrue( text.contains( "old.pdf" ) );
            assertFalse( text.contains( "Image inserted" ) );
        }
    }

    /** A saved report reads back with its prompt and data field; more rows than a page holds go on to further pages. */
    @Test
    void savedReportPages() throws Exception {
        Engine engine = new Engine( "pdf" );
        engine.setReportFile( small.toURI().toURL() );
        Object[][] rows = new Object[150][];
        for( int i = 0; i < rows.length; i++ ) {
            rows[i] = new Object[] { "Item " + i };
        }
        engine.setData( new String[] { "Name" }, rows );
        engine.setPrompt( "Title", "Inventory" );
        try( PDDocument doc = Loader.loadPDF( export( engine ) ) ) {
            assertTrue( doc.getNumberOfPages() > 1, "pages: " + doc.getNumberOfPages() );
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setEndPage( 1 );
            String first = stripper.getText( doc );
            assertTrue( first.contains( "Inventory" ) && first.contains( "Item 0" ) && !first.contains( "Item 149" ), first );
            stripper.setStartPage( doc.getNumberOfPages() );
            stripper.setEndPage( doc.getNumberOfPages() );
            assertTrue( stripper.getText( doc ).contains( "Item 149" ) );
        }
    }

    /** The statistics give the wall time from the loading up to the data fetching as report loading time and the fetching's own as data fetching time. */
    @Test
    void executionStatistics() throws Exception {
        Engine engine = new Engine( "csv" );
        engine.setReportFile( small.toURI().toURL() );
        engine.setData( new String[] { "Name" }, new Object[][] { { "Item" } } );
        engine.setPrompt( "Title", "Inventory" );
        Thread.sleep( 300 );
        export( engine );
        MetricSource stats = engine.getLayout();
        assertTrue( stats.getReportLoadingSystemTime() >= 300_000_000L && stats.getReportLoadingCpuTime() < stats.getReportLoadingSystemTime(), stats.toString() );
        assertTrue( stats.getDataFetchingSystemTime() > 0, stats.toString() );
    }

    /**
     * Formula fields (string, number and date functions, operator precedence) evaluate per row and the summaries of
     * the report footer give their values over all rows.
     */
    @Test
    void formulasAndSummaries() throws Exception {
        ReportEngine e = ReportFactory.createReport( "csv" );
        TableSource table = e.reportData.getCache().setConnectionParams( "", "", "", "", "", null ).addTableWithAlias( "Items", "Items" );
        table.addColumn( "Name", ReportField.STRING );
        table.addColumn( "Qty", ReportField.NUMBER );
        ReportDatabase fields = e.getFields();
        ReportContainer detail = e.getArea( 2 ).getSection( 0 );
        String[] formulas = { "UpperCase({Items.Name}) & \"-\" & ToText(Length({Items.Name}), 0)", "2 + {Items.Qty} * 3 ^ 2",
                        "Year(DateAdd(\"m\", 10, Date(2024, 3, 5))) + (10 mod 4)" };
        for( int i = 0; i < formulas.length; i++ ) {
            detail.createDataField( fields.addFormulaField( "f" + i, formulas[i], PropertyFormula.FORMULA_TYPE_USER ), i * 3000, 0, 3000, 240 );
        }
        int[] operations = { SummaryField.SUMMARY_SUM, SummaryField.SUMMARY_AVERAGE, SummaryField.SUMMARY_MAXIMUM, SummaryField.SUMMARY_MEDIAN,
                        SummaryField.MODE, SummaryField.SUMMARY_COUNT };
        for( int i = 0; i < operations.length; i++ ) {
            SummaryField sum = fields.addSummaryField( fields.findDatabaseField( "Items.Qty" ), operations[i], "s" + i );
            e.getArea( 3 ).getSection( 0 ).createDataField( sum, i * 1500, 0, 1500, 240 );
        }
        File rpt = dir.resolve( "formulas.rpt" ).toFile();
        ReportFactory.saveReport( rpt, e );
        Engine engine = new Engine( "csv" );
        engine.setReportFile( rpt.toURI().toURL() );
        engine.setData( new String[] { "Name", "Qty" }, new Object[][] { { "ab", 1 }, { "cde", 2 }, { "f", 2 }, { "ghij", 7 } } );
        engine.setLocale( Locale.ENGLISH );
        String[] lines = new String( export( engine ), StandardCharsets.UTF_8 ).split( "\r?\n" );
        // the row's formulas, then sum 12, average 3, maximum 7, median 2, mode 2 and count 4 of the quantities
        assertEquals( "\"AB-2\",\"11.00\",\"2,027.00\",\"12.00\",\"3.00\",\"7.00\",\"2.00\",\"2.00\",\"4.00\"", lines[0] );
        assertTrue( lines[3].startsWith( "\"GHIJ-4\",\"65.00\"" ), lines[3] );
    }

    /** A Select on a constant text picks the case that matches it regardless of case, as it does for a field's text. */
    @Test
    void selectOnConstantText() throws Exception {
        ReportEngine e = ReportFactory.createReport( "csv" );
        e.reportData.getCache().setConnectionParams( "", "", "", "", "", null ).addTableWithAlias( "Items", "Items" ).addColumn( "Name", ReportField.STRING );
        ReportDatabase fields = e.getFields();
        e.getArea( 2 ).getSection( 0 ).createDataField( fields.findDatabaseField( "Items.Name" ), 0, 0, 3000, 240 );
        e.getArea( 2 ).getSection( 0 ).createDataField( fields.addFormulaField( "s", "select \"ABC\" case \"abc\": 1 default: 2",
                        PropertyFormula.FORMULA_TYPE_USER ), 3000, 0, 3000, 240 );
        File rpt = dir.resolve( "select.rpt" ).toFile();
        ReportFactory.saveReport( rpt, e );
        Engine engine = new Engine( "csv" );
        engine.setReportFile( rpt.toURI().toURL() );
        engine.setData( new String[] { "Name" }, new Object[][] { { "ab" } } );
        engine.setLocale( Locale.ENGLISH );
        assertEquals( "\"ab\",\"1.00\"", new String( export( engine ), StandardCharsets.UTF_8 ).split( "\r?\n" )[0] );
    }

    /** Records sorted on a time column come in the order of their times. */
    @Test
    void sortOnTimeColumn() throws Exception {
        ReportEngine e = ReportFactory.createReport( "csv" );
        e.reportData.getCache().setConnectionParams( "", "", "", "", "", null ).addTableWithAlias( "Items", "Items" ).addColumn( "At", ReportField.TIME );
        ReportDatabase fields = e.getFields();
        e.getArea( 2 ).getSection( 0 ).createDataField( fields.findDatabaseField( "Items.At" ), 0, 0, 3000, 240 );
        fields.addSortField( fields.findDatabaseField( "Items.At" ), 0 );
        File rpt = dir.resolve( "timesort.rpt" ).toFile();
        ReportFactory.saveReport( rpt, e );
        Engine engine = new Engine( "csv" );
        engine.setReportFile( rpt.toURI().toURL() );
        engine.setData( new String[] { "At" }, new Object[][] { { java.sql.Time.valueOf( "03:00:00" ) }, { java.sql.Time.valueOf( "01:00:00" ) }, { java.sql.Time.valueOf( "02:00:00" ) } } );
        engine.setLocale( Locale.ENGLISH );
        assertEquals( "\"1:00:00 AM\"|\"2:00:00 AM\"|\"3:00:00 AM\"", String.join( "|", new String( export( engine ), StandardCharsets.UTF_8 ).trim().split( "\r?\n" ) ) );
    }

    /** Runs the self-check of the formula functions with info and warnings logged; functionSelfCheck starts it in a process of its own. */
    public static void main( String[] args ) {
        ((com.inet.logging.AbstractLogger)com.inet.logging.LogManager.getLogger( "ReportEngine" )).setLogLevel( 3 );
        com.inet.report.formula.functions.FunctionRegistry.main( args );
        // the log spooler is a daemon thread: the process ends once it waits for new events with none left
        try {
            for( int idle = 0, i = 0; idle < 3 && i < 100; i++ ) {
                Thread.sleep( 50 );
                boolean waiting = Thread.getAllStackTraces().keySet().stream()
                                .anyMatch( t -> t.getName().equals( "Logging Spooler" ) && t.getState() == Thread.State.WAITING );
                idle = waiting ? idle + 1 : 0;
            }
        } catch( InterruptedException e ) {
            Thread.currentThread().interrupt();
        }
    }

    /** The self-check of the formula functions runs every signature of the registry and reports no mismatch. */
    @Test
    void functionSelfCheck() throws Exception {
        Process p = new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-Djava.awt.headless=true",
                        "-Duser.home=" + dir.resolve( "check" ), "-Djava.util.prefs.userRoot=" + dir.resolve( "check" ), "-cp",
                        System.getProperty( "java.class.path" ), ReportRenderTest.class.getName() ).redirectErrorStream( true ).start();
        String report = new String( p.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        assertEquals( 0, p.waitFor(), report );
        assertTrue( report.contains( "Running Selfcheck" ) && report.lastIndexOf( "Done" ) > report.indexOf( "Paramter type check" ), report );
        assertFalse( report.contains( "WARN" ), report );
    }

    /** After each shutdown of the logging, as the report servlet's destroy does it, the next logger restarts the spooler and its events reach the appenders. */
    @Test
    void loggingRestartsAfterShutdown() throws Exception {
        List<Object> seen = new java.util.concurrent.CopyOnWriteArrayList<>();
        com.inet.logging.LogAppender appender = event -> seen.add( event.getMessage() );
        com.inet.logging.LogManager.addAppender( appender );
        try {
            for( int i = 0; i < 100; i++ ) {
                com.inet.logging.LogManager.shutdown();
                com.inet.logging.LogManager.getLogger( "ReportEngine" ).error( "restart " + i );
                for( int wait = 0; wait < 200 && !seen.contains( "restart " + i ); wait++ ) {
                    Thread.sleep( 10 );
                }
                assertTrue( seen.contains( "restart " + i ), "event after restart " + i + " not dispatched" );
            }
        } finally {
            com.inet.logging.LogManager.removeAppender( appender );
        }
    }

    /** A PDF with one line of text. */
    static File pdf( String name, String text ) throws Exception {
        File file = dir.resolve( name ).toFile();
        try( PDDocument doc = new PDDocument() ) {
            PDPage page = new PDPage();
            doc.addPage( page );
            try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                cs.beginText();
                cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 14 );
                cs.newLineAtOffset( 72, 700 );
                cs.showText( text );
                cs.endText();
            }
            doc.save( file );
        }
        return file;
    }

    /** Compares two PDFs behind the licence check: the parser reads them, the comparison engine sends its groups to the model. */
    static ResultModel compare( File a, File b ) throws Exception {
        IProfile profile = new DefaultProfile();
        ResultModel model = new ResultModel();
        PdfcSession session = PdfcSession.createSession( new PdfcRenderCache() );
        session.setThreadLocal();
        try {
            ResultModelUpdater updater = new ResultModelUpdater( model );
            updater.setImageCache( session.getStoreMap() );
            PdfSource s1 = new FilePdfSource( a ), s2 = new FilePdfSource( b );
            updater.addData( new ProgressState( State.START, 0f ) );
            updater.addData( new InfoData( s1, s2, profile ) );
            List<List<DrawableElement>> elements = new ArrayList<>();
            for( PdfSource source : new PdfSource[] { s1, s2 } ) {
                List<DrawableElement> list = new ArrayList<>();
                try( Document doc = DocumentReader.getInstance().readDocumentReduced( source, (DocumentFactory.FEATURE[])null ) ) {
                    for( EnumerationProgress<Page> pages = MultiEnumerationProgress.forPageRanges( doc, FilterUtils.getPageRange( profile, source == s1 ) ); pages.hasMoreElements(); ) {
                        Page page = pages.nextElement();
                        session.getStoreMap().putPage( page, source == s1 );
                        updater.addData( new PageDataImpl( page.getPageIndex(), source == s1, page.getWidth(), page.getHeight() ) );
                        list.addAll( page.getElementList().getList() );
                        updater.addData( new PageReadDone( page.getPageIndex(), source == s1 ) );
                    }
                }
                elements.add( list );
            }
            updater.addData( new InfoData( s1, s2, 1, 1, profile ) );
            updater.addData( new PartialDiffs( AbstractComparator.simpleDiff( elements.get( 0 ), elements.get( 1 ), profile, true ), true ) );
            updater.addData( new ProgressState( State.FINISHED ) );
        } finally {
            session.resetThreadLocal();
        }
        return model;
    }

    /** Runs the report presenter of the core plug-in on a comparison's model and returns what it wrote. */
    static byte[] present( ResultModel model, String format, String password ) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BasePresenter presenter = ServerPluginManager.getInstance().getSingleInstance( ReportPDFPresenterFactory.class )
                        .createPresenter( true, true, () -> out, format, password );
        presenter.setModel( model );
        presenter.onComparisonDone();
        return out.toByteArray();
    }

    /**
     * The report export of a comparison, as the core plug-in registers it when the reporting plug-in is loaded: the
     * presenter writes the document names and a row for the difference, as a PDF with the password of -exportpw,
     * as html (an htm.zip) and as xls; the preview renders page 1.
     */
    @Test
    void comparisonReport() throws Exception {
        PluginManager.setPluginFilterForAPI();
        PluginManager.initConditionally();
        assertTrue( ServerPluginManager.getInstance().isPluginLoaded( "reporting" ) );
        ResultModel model = compare( pdf( "old.pdf", "The quick brown fox jumps" ), pdf( "new.pdf", "The quick brown fox leaps" ) );
        byte[] pdf = present( model, "pdf", "secret" );
        assertThrows( InvalidPasswordException.class, () -> Loader.loadPDF( pdf, "wrong" ).close() );
        try( PDDocument doc = Loader.loadPDF( pdf, "secret" ) ) {
            String text = new PDFTextStripper().getText( doc );
            assertTrue( text.contains( "old.pdf" ) && text.contains( "new.pdf" ) && text.contains( "leaps" ), text );
        }
        assertTrue( unzip( present( model, "html", null ) ).get( "1.html" ).contains( "leaps" ) );
        try( HSSFWorkbook book = new HSSFWorkbook( new ByteArrayInputStream( present( model, "xls", null ) ) ) ) {
            assertEquals( "First document: old.pdf", book.getSheetAt( 0 ).getRow( 2 ).getCell( 0 ).getStringCellValue() );
        }
        BufferedImage preview = ServerPluginManager.getInstance().getSingleInstance( Preview.class ).getPreview( model, true );
        assertEquals( 16839 / 15, preview.getHeight() );
    }

    /** A prompt the report does not have and a format no writer stands for (docx) are the engine's errors. */
    @Test
    void engineErrors() throws Exception {
        assertThrows( ReportException.class, () -> comparison( "pdf", false ).getPromptField( "NoSuchPrompt" ) );
        ReportException error = assertThrows( ReportException.class, () -> export( comparison( "docx", false ) ) );
        assertTrue( String.valueOf( error.getMessage() ).contains( "docx" ), error.getMessage() );
    }

    /** A text element with a border on its bottom side alone gets a cell style with that one border at the bottom. */
    @Test
    void odsBottomBorder() throws Exception {
        ReportEngine e = ReportFactory.createReport( "pdf" );
        TextElement2 text = e.getArea( 0 ).getSection( 0 ).createSignatureBlock( 0, 0, 2000, 300 );
        text.addParagraph().addText( "Box" );
        text.setLeftLineStyle( CellLineFormat.LINE_STYLE_SINGLE ); // the bottom border, as the pdf draws it
        File rpt = File.createTempFile( "border", ".rpt", dir.toFile() );
        ReportFactory.saveReport( rpt, e );
        Engine engine = new Engine( "ods" );
        engine.setReportFile( rpt.toURI().toURL() );
        Matcher border = Pattern.compile( "fo:border-(\\w+)=" ).matcher( unzip( export( engine ) ).get( "content.xml" ) );
        List<String> sides = new ArrayList<>();
        while( border.find() ) {
            sides.add( border.group( 1 ) );
        }
        assertEquals( List.of( "bottom" ), sides );
    }

    /**
     * PostScript text stands upright: the y axis is flipped by the page's scale and by the font matrix of F, so a
     * text line must flip it an even number of times before its show.
     */
    @Test
    void postScriptTextUpright() throws Exception {
        String ps = new String( export( comparison( "ps", false ) ), StandardCharsets.ISO_8859_1 );
        assertTrue( ps.contains( "0.05 -0.05 scale" ) && ps.contains( "[fsz 0 0 fsz neg 0 0] makefont" ), ps );
        Matcher text = Pattern.compile( "\\(Image inserted\\).* show Q" ).matcher( ps );
        assertTrue( text.find(), ps );
        assertEquals( 0, ( text.group().split( " 1 -1 scale ", -1 ).length - 1 ) % 2, text.group() );
    }
}
