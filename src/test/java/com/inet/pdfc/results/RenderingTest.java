package com.inet.pdfc.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.cache.image.SerializableImage;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.PageReadDone;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.gui.password.PasswordStore;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.FilteredGraphics;

/**
 * How pages are painted: the page image the OCR reads, without the text of the page, and the page preview of the
 * desktop program.
 */
public class RenderingTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void startPlugins() {
        System.setProperty( "user.home", dir.resolve( "home" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", dir.resolve( "prefs" ).toString() );
        PluginManager.setPluginFilterForAPI();
        PluginManager.initConditionally();
    }

    /** A page with a line of a standard font at the top, one of an embedded TrueType font below it and a scanned line at the bottom. */
    static File pdf() throws Exception {
        File file = dir.resolve( "page.pdf" ).toFile();
        BufferedImage scan = new BufferedImage( 600, 100, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = scan.createGraphics();
        g.setColor( Color.WHITE );
        g.fillRect( 0, 0, 600, 100 );
        g.setColor( Color.BLACK );
        g.setFont( new Font( Font.SERIF, Font.PLAIN, 60 ) );
        g.drawString( "Scanned", 20, 70 );
        g.dispose();
        try( PDDocument doc = new PDDocument() ) {
            PDPage page = new PDPage();
            doc.addPage( page );
            PDFont embedded = PDType0Font.load( doc, PDDocument.class.getResourceAsStream( "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf" ) );
            try( PDPageContentStream content = new PDPageContentStream( doc, page ) ) {
                content.beginText();
                content.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 24 );
                content.newLineAtOffset( 72, 700 );
                content.showText( "Hello brave world" );
                content.setFont( embedded, 24 );
                content.newLineAtOffset( 0, -50 );
                content.showText( "Embedded font" );
                content.endText();
                content.drawImage( LosslessFactory.createFromImage( doc, scan ), 72, 400, 300, 50 );
            }
            doc.save( file );
        }
        return file;
    }

    /** The number of dark pixels of the image in the area, in page units. */
    static int dark( BufferedImage image, double scale, Rectangle area ) {
        int count = 0;
        for( int y = (int)(area.y * scale); y < (area.y + area.height) * scale; y++ ) {
            for( int x = (int)(area.x * scale); x < (area.x + area.width) * scale; x++ ) {
                int rgb = image.getRGB( x, y );
                count += (rgb >>> 24) > 128 && (rgb & 0xFF) < 128 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void ocrImageOfAPageHasNoTextButItsImages() throws Exception {
        PdfcRenderCache cache = new PdfcRenderCache();
        PdfcSession.createSession( cache ).setThreadLocal();
        File file = pdf();
        Page page = DocumentReader.getInstance().readDocumentReduced( file.getName(), file, null, DocumentFactory.FEATURE.values() ).getPage( 0 );
        cache.putPage( page, true );
        Rectangle text = new Rectangle( 60, 60, 300, 100 );
        Rectangle image = new Rectangle( 60, 330, 320, 70 );
        for( int i = 0; i < 2; i++ ) {
            BufferedImage all = cache.getPageImage( true, 0, 2, 2, null );
            BufferedImage ocr = cache.getPageImage( true, 0, 2, 2, FilteredGraphics.FILTERTYPES.NO_TEXTELEMENTS );
            assertTrue( dark( all, 2, text ) > 1000, "text drawn: " + dark( all, 2, text ) );
            assertEquals( 0, dark( ocr, 2, text ), "text left out" );
            assertTrue( dark( all, 2, image ) > 1000, "image drawn: " + dark( all, 2, image ) );
            assertEquals( dark( all, 2, image ), dark( ocr, 2, image ), "the image is kept" );
            // the same once the page was swapped out of memory
            cache.swapAll();
        }
    }

    @Test
    public void previewShowsTheFirstPageOfAClosedDocument() throws Exception {
        PdfcRenderCache cache = new PdfcRenderCache();
        PdfcSession.createSession( cache ).setThreadLocal();
        File file = pdf();
        // as the desktop program reads and shows the first page of a chosen file
        Page page = new PasswordStore().readFirstPage( new FilePdfSource( file ) );
        ResultModel model = new ResultModel();
        ResultModelUpdater updater = new ResultModelUpdater( model );
        cache.putPage( page, true );
        updater.setImageCache( cache );
        updater.addData( new InfoData( new FilePdfSource( file ), null, 1, 0, new DefaultProfile() ) );
        updater.addData( new PageDataImpl( 0, true, page.getWidth(), page.getHeight() ) );
        updater.addData( new PageReadDone( 0, true ) );

        ResultPage preview = model.getPage( 0, true );
        BufferedImage image = new BufferedImage( preview.getWidth(), preview.getHeight(), BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = image.createGraphics();
        preview.renderPage( 1, g );
        g.dispose();
        assertTrue( dark( image, 1, new Rectangle( 60, 60, 300, 100 ) ) > 500, "text drawn" );
        assertTrue( dark( image, 1, new Rectangle( 60, 330, 320, 70 ) ) > 500, "image drawn" );
    }

    @Test
    public void aReopenedCacheFolderKeepsTheImagesStoredBefore() throws Exception {
        String path = "rendercache-" + System.nanoTime();
        BufferedImage red = new BufferedImage( 4, 4, BufferedImage.TYPE_INT_RGB );
        BufferedImage blue = new BufferedImage( 4, 4, BufferedImage.TYPE_INT_RGB );
        for( int x = 0; x < 4; x++ ) {
            for( int y = 0; y < 4; y++ ) {
                red.setRGB( x, y, Color.RED.getRGB() );
                blue.setRGB( x, y, Color.BLUE.getRGB() );
            }
        }
        PdfcRenderCache cache = new PdfcRenderCache( path );
        Object redKey = cache.putImage( new SerializableImage( red, null ) );
        cache.clearForFinalize( true );

        // the folder is opened again, as for a stored comparison, and a further image is stored
        PdfcRenderCache reopened = new PdfcRenderCache( path );
        Object blueKey = reopened.putImage( new SerializableImage( blue, null ) );
        assertTrue( !redKey.equals( blueKey ), redKey + " is given out again" );
        assertEquals( Color.RED.getRGB(), reopened.getImage( redKey ).getBufferedImage().getRGB( 1, 1 ) );
        assertEquals( Color.BLUE.getRGB(), reopened.getImage( blueKey ).getBufferedImage().getRGB( 1, 1 ) );
        reopened.clearForFinalize( false );
    }
}
