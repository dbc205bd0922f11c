/*
 * Writes small PDFs with PDFBox into a JUnit temporary folder, reads page 0 back through the
 * parser via read, and checks the page model: element types and their order, text, font, colour,
 * positions, images, link and form annotations, passwords and the ORIGINALORDER and NOCMAP
 * filters. startPlugins runs once before every test and sets up the home folder and plug-ins that
 * reading depends on. In read, a profile consumer can set parser filters, and the feature list
 * decides whether the text is read with or without the character map. The page model puts y at the
 * top of the page, so every expected y is the A4 height minus the PDF coordinate of the element's
 * upper edge.
 */
package com.inet.pdfc.plugin.pdfparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.model.controls.ControlText;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.interfaces.DocumentFactory.FEATURE;

/**
 * The PDF parser (plug-in parser.pdf on the PDFBox stand-in of the PDF library): the page model it reads from files the
 * test writes, passwords, and the parser options ORIGINALORDER and NOCMAP of parser.pdf.config.
 */
public class PdfParserTest {

    /** The features a comparison reads without NOCMAP. */
    static final FEATURE[] FEATURES = Arrays.stream( FEATURE.values() ).filter( f -> f != FEATURE.textNoCharMapping ).toArray( FEATURE[]::new );

    /**
     * The system properties are set before the plug-in manager starts, so anything that start-up
     * reads from user.home or the Java preferences resolves below the temporary folder.
     */
    @BeforeAll
    static void startPlugins( @TempDir Path home ) {
        System.setProperty( "user.home", home.toString() );
        System.setProperty( "java.util.prefs.userRoot", home.resolve( "prefs" ).toString() );
        // The API filter is set first so that it is already in place when initConditionally loads
        // the plug-ins.
        PluginManager.setPluginFilterForAPI();
        PluginManager.initConditionally();
    }

    /**
     * Opens the file by its name and path with the given password, where null means none, and the
     * given features, then sets a fresh DefaultProfile on the document after the consumer has
     * changed it; p -> {} keeps the defaults. The profile is set before getPage, so the filters
     * apply to the page that is returned. A missing or wrong password surfaces here as a
     * DocumentFactory.PasswordException.
     */
    static Page read( File file, String password, Consumer<DefaultProfile> profile, FEATURE... features ) throws Exception {
        Document doc = DocumentReader.getInstance().readDocumentReduced( file.getName(), file, password, features );
        DefaultProfile p = new DefaultProfile();
        profile.accept( p );
        doc.setProfile( p );
        return doc.getPage( 0 );
    }

    @Test
    public void pageModelHasTextShapesImagesLinksAndFields( @TempDir Path dir ) throws Exception {
        File file = dir.resolve( "model.pdf" ).toFile();
        try( PDDocument doc = new PDDocument() ) {
            PDPage page = new PDPage( PDRectangle.A4 );
            doc.addPage( page );
            // A blank 40 x 30 image; only its data width and its placed bounds are checked, not
            // its pixels.
            BufferedImage img = new BufferedImage( 40, 30, BufferedImage.TYPE_INT_RGB );
            try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                cs.beginText();
                cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA_BOLD ), 14 );
                cs.setNonStrokingColor( Color.RED );
                cs.newLineAtOffset( 72, 760 );
                cs.showText( "Bold red" );
                cs.endText();
                cs.beginText();
                // A Type0 font embedded from the PDFBox resources writes glyph IDs rather than
                // single-byte codes, so the test proves that getText maps the umlauts and the
                // Omega back to Unicode.
                cs.setFont( PDType0Font.load( doc, PDFont.class.getResourceAsStream( "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf" ) ), 10 );
                cs.newLineAtOffset( 72, 740 );
                cs.showText( "Grüße Ωmega" );
                cs.endText();
                cs.setLineWidth( 2 );
                cs.moveTo( 72, 600 );
                cs.lineTo( 300, 600 );
                cs.stroke();
                // Placed at x 100, y 400 with size 80 x 60, so its upper edge is at 460 and the
                // model's y is top - 460.
                cs.drawImage( LosslessFactory.createFromImage( doc, img ), 100, 400, 80, 60 );
            }
            PDAnnotationLink link = new PDAnnotationLink();
            link.setRectangle( new PDRectangle( 72, 300, 100, 20 ) );
            PDActionURI uri = new PDActionURI();
            uri.setURI( "https://example.com/" );
            link.setAction( uri );
            page.getAnnotations().add( link );
            PDAcroForm form = new PDAcroForm( doc );
            doc.getDocumentCatalog().setAcroForm( form );
            PDResources resources = new PDResources();
            resources.put( COSName.getPDFName( "Helv" ), new PDType1Font( Standard14Fonts.FontName.HELVETICA ) );
            form.setDefaultResources( resources );
            // Font size 0 and black fill as the default appearance; setValue below needs a default
            // appearance to build the widget's appearance.
            form.setDefaultAppearance( "/Helv 0 Tf 0 g" );
            PDTextField field = new PDTextField( form );
            field.setPartialName( "name" );
            PDAnnotationWidget widget = field.getWidgets().get( 0 );
            widget.setRectangle( new PDRectangle( 72, 200, 150, 20 ) );
            // The widget is linked to the page and also added to the page's annotations, because
            // the parser finds fields through the annotations of the page.
            widget.setPage( page );
            page.getAnnotations().add( widget );
            form.getFields().add( field );
            // The value is set only after the field is registered in the form, whose default
            // resources hold the font named in the appearance.
            field.setValue( "abc" );
            doc.save( file );
        }
        Page page = read( file, null, p -> {}, FEATURES );
        // A4 height is about 841.89, so the baseline at PDF y 760 becomes about 81.89.
        double top = PDRectangle.A4.getHeight();
        List<DrawableElement> list = new ArrayList<>( page.getElementList().getList() );
        // The order is the order of writing: the two text runs, the stroked line, the image, then
        // the link annotation and the text field.
        assertEquals( List.of( ElementType.Text, ElementType.Text, ElementType.Shape, ElementType.Image, ElementType.Annotation, ElementType.ControlText ),
                      list.stream().map( DrawableElement::getType ).collect( Collectors.toList() ) );

        TextElement text = (TextElement)list.get( 0 );
        assertEquals( "Bold red", text.getText() );
        assertEquals( 14f, text.getFontSize() );
        assertEquals( Color.RED, text.getFillPaint() );
        // Only the bold bit is compared, so other style bits reported for HELVETICA_BOLD do not
        // matter.
        assertEquals( Font.BOLD, text.getFontInfo().getStyle() & Font.BOLD );
        // the baseline, measured from the top of the page
        assertEquals( 72, text.getX(), 0.01 );
        assertEquals( top - 760, text.getY(), 0.01 );
        // an embedded font with its own character codes
        TextElement embedded = (TextElement)list.remove( 1 );
        assertEquals( "Grüße Ωmega", embedded.getText() );
        assertTrue( embedded.getFontInfo().getFontName().contains( "LiberationSans" ), embedded.getFontInfo().getFontName() );

        // The line runs from x 72 to 300, a width of 228; the tolerance on the centre allows for
        // the line width of 2 around y 600.
        assertEquals( 228, list.get( 1 ).getBounds().getWidth(), 0.5 );
        assertEquals( top - 600, list.get( 1 ).getBounds().getCenterY(), 1.5 );

        ImageElement image = (ImageElement)list.get( 2 );
        assertEquals( 40, image.getDataSize().width );
        assertEquals( 100, image.getBounds().getX(), 0.01 );
        assertEquals( top - 460, image.getBounds().getY(), 0.01 );
        assertEquals( 80, image.getBounds().getWidth(), 0.01 );

        AnnotationElement annotation = (AnnotationElement)list.get( 3 );
        assertEquals( "Link", annotation.getSubtype() );
        assertEquals( "https://example.com/", annotation.getActionTarget() );
        // Rectangle y 300 plus height 20 puts the upper edge at 320.
        assertEquals( top - 320, annotation.getBounds().getY(), 0.01 );

        // assertInstanceOf returns the element already cast, ready for the field checks.
        ControlText control = assertInstanceOf( ControlText.class, list.get( 4 ) );
        assertEquals( "name", control.getFieldName() );
        assertEquals( "abc", control.getFieldValue() );
        // Widget y 200 plus height 20 gives the upper edge 220.
        assertEquals( top - 220, list.get( 4 ).getBounds().getY(), 0.01 );
    }

    @Test
    public void passwordProtectedFileOpensOnlyWithItsPassword( @TempDir Path dir ) throws Exception {
        File file = dir.resolve( "secret.pdf" ).toFile();
        try( PDDocument doc = new PDDocument() ) {
            PDPage page = new PDPage();
            doc.addPage( page );
            try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                cs.beginText();
                cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 12 );
                cs.newLineAtOffset( 72, 700 );
                cs.showText( "secret text" );
                cs.endText();
            }
            // The owner and user passwords differ; the reads below use only the user password.
            StandardProtectionPolicy policy = new StandardProtectionPolicy( "owner", "user", new AccessPermission() );
            policy.setEncryptionKeyLength( 128 );
            doc.protect( policy );
            doc.save( file );
        }
        // The user password alone is enough to read the text of the first element.
        assertEquals( "secret text", ( (TextElement)read( file, "user", p -> {}, FEATURES ).getElementList().getList().get( 0 ) ).getText() );

        // With no password the exception reports that no password was used, which lets the caller
        // tell a missing password from a wrong one.
        DocumentFactory.PasswordException missing = assertThrows( DocumentFactory.PasswordException.class, () -> read( file, null, p -> {}, FEATURES ) );
        assertFalse( missing.wasUsingPassword() );
        // the message the command line prints for it
        assertEquals( "secret.pdf is protected by a password. Give it with -p1 or -p2.", Msg.getMsg( "Error.Password.Missing", missing.getFilename() ) );
        // A wrong password throws the same exception type, but with wasUsingPassword true.
        DocumentFactory.PasswordException wrong = assertThrows( DocumentFactory.PasswordException.class, () -> read( file, "wrong", p -> {}, FEATURES ) );
        assertTrue( wrong.wasUsingPassword() );
    }

    @Test
    public void originalOrderKeepsParagraphsAndNoCmapSkipsTheUnicodeMap( @TempDir Path dir ) throws Exception {
        File file = dir.resolve( "columns.pdf" ).toFile();
        try( PDDocument doc = new PDDocument() ) {
            PDPage page = new PDPage();
            doc.addPage( page );
            // One font object is shared by all four lines, so the ToUnicode stream attached below
            // affects every line.
            PDType1Font font = new PDType1Font( Standard14Fonts.FontName.HELVETICA );
            // a ToUnicode map that reads the code of 'A' as 'X'
            COSStream cmap = doc.getDocument().createCOSStream();
            try( OutputStream out = cmap.createOutputStream() ) {
                out.write( ( "/CIDInit /ProcSet findresource begin 12 dict begin begincmap /CMapName /T def 1 begincodespacerange <00> <FF> "
                    + "endcodespacerange 1 beginbfchar <41> <0058> endbfchar endcmap CMapName currentdict /CMap defineresource pop end end" )
                                .getBytes( StandardCharsets.US_ASCII ) );
            }
            // Attaching the stream to the font's dictionary makes text extraction use it in place
            // of the font's own encoding.
            font.getCOSObject().setItem( COSName.TO_UNICODE, cmap );
            try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                // two columns, each drawn from top to bottom
                String[][] lines = { { "72", "700", "Alpha left" }, { "72", "686", "left two" }, { "300", "700", "right one" }, { "300", "686", "right two" } };
                for( String[] line : lines ) {
                    cs.beginText();
                    cs.setFont( font, 12 );
                    cs.newLineAtOffset( Float.parseFloat( line[0] ), Float.parseFloat( line[1] ) );
                    cs.showText( line[2] );
                    cs.endText();
                }
            }
            doc.save( file );
        }
        List<DrawableElement> plain = read( file, null, p -> {}, FEATURES ).getElementList().getList();
        // The map changes only the code of capital A, so the lowercase a in Alpha stays and the
        // text becomes Xlpha left.
        assertEquals( "Xlpha left", ( (TextElement)plain.get( 0 ) ).getText() );
        // Without ORIGINALORDER the lines stay separate Text elements, so the third element is
        // still Text.
        assertEquals( ElementType.Text, plain.get( 2 ).getType() );

        // ORIGINALORDER: the text of each column is one paragraph, in the order of the file
        List<DrawableElement> ordered = read( file, null, p -> p.putValue( PDFCProperty.FILTERS, "ORIGINALORDER" ), FEATURES ).getElementList().getList();
        assertEquals( List.of( ElementType.Paragraph, ElementType.Paragraph ), ordered.stream().map( DrawableElement::getType ).collect( Collectors.toList() ) );
        // Each paragraph starts at the x of its column, 72 and 300, which shows the lines were
        // grouped by column.
        assertEquals( 72, ordered.get( 0 ).getX(), 0.01 );
        assertEquals( 300, ordered.get( 1 ).getX(), 0.01 );

        // NOCMAP: the comparison reads with textNoCharMapping, the characters come from the encoding of the font
        List<DrawableElement> noCmap = read( file, null, p -> p.putValue( PDFCProperty.FILTERS, "NOCMAP" ), FEATURE.values() ).getElementList().getList();
        // The ToUnicode map is ignored, so the capital A comes back.
        assertEquals( "Alpha left", ( (TextElement)noCmap.get( 0 ) ).getText() );
    }

    @Test
    public void annotationCreationDateIsTheInstantOfTheFile( @TempDir Path dir ) throws Exception {
        File file = dir.resolve( "note.pdf" ).toFile();
        try( PDDocument doc = new PDDocument() ) {
            PDPage page = new PDPage();
            doc.addPage( page );
            PDAnnotationText note = new PDAnnotationText();
            note.setRectangle( new PDRectangle( 72, 600, 20, 20 ) );
            note.setContents( "note" );
            // Written as a raw PDF date string with a time zone offset, so the parser has to parse
            // the offset as well.
            note.getCOSObject().setString( COSName.CREATION_DATE, "D:20240102030405+01'00'" );
            page.getAnnotations().add( note );
            doc.save( file );
        }
        // The page has no content, so the note is the first and only element.
        AnnotationElement annotation = (AnnotationElement)read( file, null, p -> {}, FEATURES ).getElementList().getList().get( 0 );
        // 03:04:05 at +01:00, without the milliseconds of the time it was read; the comparison of annotations compares it
        assertEquals( new Date( 1704161045000L ), annotation.getCreationDate() );
    }
}
