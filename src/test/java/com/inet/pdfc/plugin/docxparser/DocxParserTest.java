package com.inet.pdfc.plugin.docxparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFootnote;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTAbstractNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocDefaults;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTInd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyles;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STSectionMark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabStop;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STOnOff1;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.ConvertFilter;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.thread.PdfcSession;

/**
 * The jobs of the DOCX parser plug-in on Word documents made with POI: layout into pages, comparing two documents and
 * a document against a PDF, behind the licence check (the parse and the element diff the comparison runs after it).
 */
public class DocxParserTest {

    /** Page A4 with margins of 2.5 cm as Word writes them, in twips. */
    static final int PAGE_W = 11906, PAGE_H = 16838, MARGIN = 1417;

    static final DefaultProfile PROFILE = new DefaultProfile();

    static final double LEFT = MARGIN / 20.0, RIGHT = ( PAGE_W - MARGIN ) / 20.0;

    @TempDir
    static Path dir;

    @BeforeAll
    static void startPlugins() {
        System.setProperty( "user.home", dir.resolve( "home" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", dir.resolve( "prefs" ).toString() );
        PluginManager.setPluginFilterForAPI();
        PluginManager.initConditionally();
    }

    /** A comparison runs in a session that holds the images, as the compare runner sets it. */
    @BeforeEach
    void session() {
        PdfcSession.createSession( new PdfcRenderCache() ).setThreadLocal();
    }

    /** Writes a document as Word does (styles with a default font of 11 pt, page size and margins) with the given body. */
    static File docx( String name, Consumer<XWPFDocument> body ) throws Exception {
        File file = dir.resolve( name ).toFile();
        try( XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream( file ) ) {
            CTStyles styles = CTStyles.Factory.newInstance();
            CTDocDefaults defaults = styles.addNewDocDefaults();
            CTRPr run = defaults.addNewRPrDefault().addNewRPr();
            run.addNewRFonts().setAscii( "Arial" );
            run.addNewSz().setVal( BigInteger.valueOf( 22 ) );
            defaults.addNewPPrDefault().addNewPPr().addNewSpacing().setAfter( BigInteger.valueOf( 160 ) );
            doc.createStyles().setStyles( styles );
            CTSectPr sect = doc.getDocument().getBody().addNewSectPr();
            sect.addNewPgSz().setW( BigInteger.valueOf( PAGE_W ) );
            sect.getPgSz().setH( BigInteger.valueOf( PAGE_H ) );
            CTPageMar mar = sect.addNewPgMar();
            for( Consumer<BigInteger> side : List.<Consumer<BigInteger>> of( mar::setTop, mar::setBottom, mar::setLeft, mar::setRight ) ) {
                side.accept( BigInteger.valueOf( MARGIN ) );
            }
            mar.setHeader( BigInteger.valueOf( 708 ) );
            mar.setFooter( BigInteger.valueOf( 708 ) );
            mar.setGutter( BigInteger.ZERO );
            body.accept( doc );
            doc.write( out );
        }
        return file;
    }

    /** The letter body of the comparison: a paragraph with two runs, an optional paragraph and a table. */
    static File letter( String name, String word, boolean addedParagraph, String cell ) throws Exception {
        return docx( name, doc -> {
            XWPFParagraph p = doc.createParagraph();
            XWPFRun run = p.createRun();
            run.setText( "Hello " + word + " brown fox" );
            run.setFontSize( 12 );
            XWPFRun bold = p.createRun();
            bold.setText( " bold part" );
            bold.setBold( true );
            if( addedParagraph ) {
                doc.createParagraph().createRun().setText( "An added paragraph here." );
            }
            table( doc, new int[] { 3000, 4000 }, new String[][] { { "A1", "B1" }, { "A2", cell } } );
        } );
    }

    /** A table with the column widths in twips, in the grid and in each cell, as Word writes it. */
    static void table( XWPFDocument doc, int[] widths, String[][] cells ) {
        XWPFTable table = doc.createTable( cells.length, widths.length );
        CTTblGrid grid = table.getCTTbl().addNewTblGrid();
        for( int c = 0; c < widths.length; c++ ) {
            grid.addNewGridCol().setW( BigInteger.valueOf( widths[c] ) );
        }
        for( int r = 0; r < cells.length; r++ ) {
            for( int c = 0; c < widths.length; c++ ) {
                CTTblWidth width = table.getRow( r ).getCell( c ).getCTTc().addNewTcPr().addNewTcW();
                width.setW( BigInteger.valueOf( widths[c] ) );
                width.setType( STTblWidth.DXA );
                table.getRow( r ).getCell( c ).setText( cells[r][c] );
            }
        }
    }

    static Document read( File file ) throws Exception {
        return DocumentReader.getInstance().readDocumentReduced( file.getName(), file, null, DocumentFactory.FEATURE.values() );
    }

    /** The elements of a page as the layout placed them, flat. */
    static List<DrawableElement> elements( Document doc, int page ) throws PdfcException {
        return StructureElement.unpack( doc.getPage( page ).getElementList().getList() );
    }

    /** A page as the comparison's page data generator hands it to the diff: through the convert filter, flat. */
    static List<DrawableElement> prepared( Document doc, int page, boolean left ) throws PdfcException {
        Page p = doc.getPage( page );
        ConvertFilter filter = new ConvertFilter( PROFILE, PdfcSession.getSession().getStoreMap() );
        List<DrawableElement> list = p.getElementList().getList();
        filter.analyze( page, p.getBounds().getBounds().getSize(), list, left );
        list = filter.sortOrFilterPage( page, list, left, null );
        return StructureElement.unpack( filter.finalizeFilterPage( page, list, left ) );
    }

    static List<CompareDiffGroup> diff( Document first, Document second, int page ) throws PdfcException {
        return AbstractComparator.simpleDiff( prepared( first, page, true ), prepared( second, page, false ), PROFILE, true );
    }

    static List<TextElement> words( List<DrawableElement> elements ) {
        return elements.stream().filter( e -> e instanceof TextElement && !( (TextElement)e ).getText().isBlank() ).map( e -> (TextElement)e )
                        .collect( Collectors.toList() );
    }

    static TextElement word( List<DrawableElement> elements, String text ) {
        return words( elements ).stream().filter( w -> w.getText().equals( text ) ).findFirst().orElseThrow( () -> new AssertionError( text + " not in " + elements ) );
    }

    @Test
    public void layoutOfRunsTableImageHeaderFooterNumberingAndPageBreak() throws Exception {
        File file = docx( "layout.docx", doc -> {
            doc.createHeader( HeaderFooterType.DEFAULT ).createParagraph().createRun().setText( "Header line" );
            doc.createFooter( HeaderFooterType.DEFAULT ).createParagraph().createRun().setText( "Footer line" );
            XWPFParagraph p = doc.createParagraph();
            XWPFRun big = p.createRun();
            big.setText( "Large" );
            big.setFontSize( 16 );
            XWPFRun bold = p.createRun();
            bold.setText( " strong" );
            bold.setBold( true );
            table( doc, new int[] { 2000, 2000 }, new String[][] { { "Cell1", "Cell2" } } );
            try {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write( new BufferedImage( 40, 20, BufferedImage.TYPE_INT_RGB ), "png", png );
                doc.createParagraph().createRun().addPicture( new ByteArrayInputStream( png.toByteArray() ), XWPFDocument.PICTURE_TYPE_PNG, "x.png",
                                                              Units.toEMU( 40 ), Units.toEMU( 20 ) );
            } catch( Exception e ) {
                throw new IllegalStateException( e );
            }
            BigInteger numId = decimalNumbering( doc );
            for( String item : new String[] { "first", "second" } ) {
                XWPFParagraph li = doc.createParagraph();
                li.setNumID( numId );
                li.setNumILvl( BigInteger.ZERO );
                li.createRun().setText( item );
            }
            XWPFParagraph next = doc.createParagraph();
            next.setPageBreak( true );
            next.createRun().setText( "Next" );
        } );
        Document doc = read( file );
        assertEquals( 2, doc.getEstimatedPageNum() );
        List<DrawableElement> first = elements( doc, 0 );

        TextElement large = word( first, "Large" ), strong = word( first, "strong" );
        assertEquals( 16f, large.getFontSize() );
        assertEquals( 11f, strong.getFontSize() );
        assertTrue( strong.getFontInfo().getFontName().toLowerCase().contains( "bold" ), strong.getFontInfo().getFontName() );
        assertEquals( LEFT, large.getX(), 0.01 );
        assertTrue( strong.getX() > large.getX() + large.getTextWidth() );

        // header above the top margin, footer below the bottom margin, on every page
        assertTrue( word( first, "Header" ).getY() < MARGIN / 20.0 );
        assertTrue( word( first, "Footer" ).getY() > ( PAGE_H - MARGIN ) / 20.0 );

        // the table cells side by side, below the paragraph, with the cell borders as lines
        TextElement cell1 = word( first, "Cell1" ), cell2 = word( first, "Cell2" );
        assertEquals( cell1.getY(), cell2.getY(), 0.01 );
        assertTrue( cell1.getY() > large.getY() );
        assertTrue( first.stream().anyMatch( e -> e.getType() == ElementType.Shape || e.getType() == ElementType.LineHorizontal ), first.toString() );

        // the image in its size, below the table
        DrawableElement image = first.stream().filter( e -> e.getType() == ElementType.Image ).findFirst().orElseThrow();
        Rectangle2D bounds = image.getBounds();
        assertEquals( 40, bounds.getWidth(), 0.01 );
        assertEquals( 20, bounds.getHeight(), 0.01 );
        assertTrue( bounds.getY() > cell1.getY() );

        // numbering: the labels hang 18 pt left of the text that is indented 36 pt
        TextElement one = word( first, "1." ), two = word( first, "2." ), item = word( first, "first" );
        assertEquals( LEFT + 18, one.getX(), 0.01 );
        assertEquals( LEFT + 36, item.getX(), 0.01 );
        assertEquals( one.getY(), item.getY(), 0.01 );
        assertTrue( two.getY() > one.getY() && bounds.getY() + bounds.getHeight() < one.getY() );

        // the page break: the next paragraph starts page 2 at the top, with header and footer again
        List<DrawableElement> second = elements( doc, 1 );
        assertTrue( word( second, "Next" ).getY() < large.getY() + 1 );
        assertTrue( words( second ).stream().anyMatch( w -> w.getText().equals( "Header" ) ) );
        assertFalse( words( first ).stream().anyMatch( w -> w.getText().equals( "Next" ) ) );
    }

    /** A decimal list "1." at level 0, text indented 720 twips with a hanging label of 360. */
    static BigInteger decimalNumbering( XWPFDocument doc ) {
        CTAbstractNum abstractNum = CTAbstractNum.Factory.newInstance();
        abstractNum.setAbstractNumId( BigInteger.ZERO );
        CTLvl lvl = abstractNum.addNewLvl();
        lvl.setIlvl( BigInteger.ZERO );
        lvl.addNewStart().setVal( BigInteger.ONE );
        lvl.addNewNumFmt().setVal( STNumberFormat.DECIMAL );
        lvl.addNewLvlText().setVal( "%1." );
        CTInd ind = lvl.addNewPPr().addNewInd();
        ind.setLeft( BigInteger.valueOf( 720 ) );
        ind.setHanging( BigInteger.valueOf( 360 ) );
        XWPFNumbering numbering = doc.createNumbering();
        return numbering.addNum( numbering.addAbstractNum( new XWPFAbstractNum( abstractNum ) ) );
    }

    @Test
    public void comparingTwoDocxFindsChangedWordAddedParagraphAndChangedCell() throws Exception {
        Document original = read( letter( "a.docx", "quick", false, "B2" ) );
        Document changed = read( letter( "b.docx", "slow", true, "X2" ) );
        List<CompareDiffGroup> diffs = diff( original, changed, 0 );
        // the table moved down by the added paragraph, so its lines differ too; the texts differ in just these
        List<String> texts = diffs.stream().map( Object::toString )
                        .filter( d -> !d.replaceAll( "Line[VH] at \\(\\d+,\\d+\\) with size \\(\\d+,\\d+\\)(, )?", "" ).endsWith( "[] -> []" ) )
                        .collect( Collectors.toList() );
        assertEquals( 3, texts.size(), diffs.toString() );
        assertTrue( texts.get( 0 ).contains( "[quick] -> [slow]" ), diffs.toString() );
        assertTrue( texts.get( 1 ).contains( "[] -> [An, added, paragraph, here, .]" ), diffs.toString() );
        assertTrue( texts.get( 2 ).contains( "[B2] -> [X2" ), diffs.toString() );

        Document again = read( letter( "c.docx", "quick", false, "B2" ) );
        assertEquals( List.of(), diff( original, again, 0 ) );
    }

    @Test
    public void docxAgainstPdfComparesPageByPageAndAnUnreadTypeIsRefused() throws Exception {
        Document word = read( docx( "two.docx", doc -> {
            doc.createParagraph().createRun().setText( "Hello quick brown fox" );
            table( doc, new int[] { 3000 }, new String[][] { { "A1" } } );
            XWPFParagraph next = doc.createParagraph();
            next.setPageBreak( true );
            next.createRun().setText( "Second page" );
        } ) );
        File pdfFile = dir.resolve( "other.pdf" ).toFile();
        try( PDDocument pdf = new PDDocument() ) {
            for( String line : new String[] { "Hello quick brown cat", "Second page" } ) {
                PDPage page = new PDPage();
                pdf.addPage( page );
                try( PDPageContentStream cs = new PDPageContentStream( pdf, page ) ) {
                    cs.beginText();
                    cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 11 );
                    cs.newLineAtOffset( 72, 760 );
                    cs.showText( line );
                    cs.endText();
                }
            }
            pdf.save( pdfFile );
        }
        Document pdf = read( pdfFile );
        assertEquals( 2, word.getEstimatedPageNum() );
        List<CompareDiffGroup> first = diff( word, pdf, 0 );
        assertTrue( first.stream().anyMatch( d -> d.toString().matches( "AddedOrRemoved: \\[fox, A1, Line.*\\] -> \\[cat\\]" ) ), first.toString() );
        // the second pages hold the same words, in other fonts at other places
        List<CompareDiffGroup> second = diff( word, pdf, 1 );
        assertFalse( second.toString().contains( "AddedOrRemoved" ), second.toString() );

        File odt = dir.resolve( "notes.odt" ).toFile();
        Files.writeString( odt.toPath(), "not a document any parser reads" );
        PdfcException refused = assertThrows( PdfcException.class, () -> read( odt ) );
        assertTrue( refused.getMessage().contains( "notes.odt" ), refused.getMessage() );
    }

    @Test
    public void longParagraphBreaksAtTheRightMarginAndOverflowStartsANewPage() throws Exception {
        StringBuilder text = new StringBuilder();
        for( int i = 0; i < 40; i++ ) {
            text.append( "word" ).append( i ).append( ' ' );
        }
        File file = docx( "flow.docx", doc -> {
            doc.createParagraph().createRun().setText( text.toString().trim() );
            for( int i = 0; i < 60; i++ ) {
                doc.createParagraph().createRun().setText( "line" + i );
            }
        } );
        Document doc = read( file );
        List<DrawableElement> first = elements( doc, 0 );
        List<TextElement> ws = words( first ).stream().filter( w -> w.getText().startsWith( "word" ) ).collect( Collectors.toList() );
        assertEquals( 40, ws.size() );
        List<Double> lineYs = new ArrayList<>();
        for( int i = 0; i < ws.size(); i++ ) {
            TextElement w = ws.get( i );
            assertTrue( w.getX() + w.getTextWidth() <= RIGHT + 0.01, w.toString() );
            if( i == 0 || w.getY() > ws.get( i - 1 ).getY() + 0.01 ) {
                lineYs.add( w.getY() );
                // a new line starts at the margin, and its first word did not fit behind the last word of the line before
                assertEquals( LEFT, w.getX(), 0.01 );
                if( i > 0 ) {
                    TextElement last = ws.get( i - 1 );
                    assertTrue( last.getX() + last.getTextWidth() + w.getTextWidth() > RIGHT, w.toString() );
                }
            }
        }
        assertTrue( lineYs.size() >= 3, lineYs.toString() );

        // the lines that don't fit the page go on the next page, from the top margin on, none is lost
        assertTrue( doc.getEstimatedPageNum() >= 2 );
        List<TextElement> lines = new ArrayList<>();
        for( int p = 0; p < doc.getEstimatedPageNum(); p++ ) {
            List<TextElement> pageLines = words( elements( doc, p ) ).stream().filter( w -> w.getText().startsWith( "line" ) ).collect( Collectors.toList() );
            pageLines.forEach( w -> assertTrue( w.getY() < ( PAGE_H - MARGIN ) / 20.0, w.toString() ) );
            lines.addAll( pageLines );
        }
        assertEquals( 60, lines.size() );
        TextElement top = words( elements( doc, 1 ) ).get( 0 );
        assertTrue( top.getY() < MARGIN / 20.0 + 15, top.toString() );
    }

    @Test
    public void tableCellsTakeTheGridWidthsAndRowsFlowOntoTheNextPage() throws Exception {
        String[][] rows = new String[60][];
        for( int r = 0; r < rows.length; r++ ) {
            rows[r] = new String[] { "a" + r, "b" + r, "c" + r };
        }
        Document doc = read( docx( "table.docx", d -> table( d, new int[] { 1000, 3000, 2000 }, rows ) ) );
        List<DrawableElement> page = elements( doc, 0 );
        TextElement a = word( page, "a0" ), b = word( page, "b0" ), c = word( page, "c0" ), d = word( page, "a1" );
        assertEquals( 1000 / 20.0, b.getX() - a.getX(), 0.01 );
        assertEquals( 3000 / 20.0, c.getX() - b.getX(), 0.01 );
        assertEquals( a.getX(), d.getX(), 0.01 );
        assertTrue( d.getY() > a.getY() );

        // the rows that don't fit go on to the next page, whole and in order, from its top on
        assertEquals( 2, doc.getEstimatedPageNum() );
        List<TextElement> firstColumn = new ArrayList<>();
        for( int p = 0; p < 2; p++ ) {
            words( elements( doc, p ) ).stream().filter( w -> w.getText().startsWith( "a" ) ).forEach( firstColumn::add );
        }
        assertEquals( 60, firstColumn.size() );
        TextElement top = words( elements( doc, 1 ) ).get( 0 );
        assertTrue( top.getY() < MARGIN / 20.0 + 15, top.toString() );
        assertEquals( a.getX(), top.getX(), 0.01 );
        for( int r = 0; r < 60; r++ ) {
            assertEquals( "a" + r, firstColumn.get( r ).getText() );
        }
    }

    @Test
    public void explicitTabStopBeyondTheHangingIndentIsKept() throws Exception {
        Document doc = read( docx( "tabs.docx", d -> {
            XWPFParagraph p = d.createParagraph();
            CTInd ind = p.getCTP().addNewPPr().addNewInd();
            ind.setLeft( BigInteger.valueOf( 720 ) );
            ind.setHanging( BigInteger.valueOf( 360 ) );
            CTTabStop tab = p.getCTP().getPPr().addNewTabs().addNewTab();
            tab.setVal( STTabJc.LEFT );
            tab.setPos( BigInteger.valueOf( 3000 ) );
            XWPFRun run = p.createRun();
            run.setText( "x" );
            run.addTab();
            run.setText( "y" );
            run.addTab();
            run.setText( "z" );
        } ) );
        List<DrawableElement> page = elements( doc, 0 );
        assertEquals( LEFT + 36, word( page, "y" ).getX(), 0.01 );
        assertEquals( LEFT + 150, word( page, "z" ).getX(), 0.01 );
    }

    @Test
    public void listLabelOfABoldItalicLevelIsBoldAndItalic() throws Exception {
        Document doc = read( docx( "bolditalic.docx", d -> {
            BigInteger numId = decimalNumbering( d );
            CTRPr labelRun = d.getNumbering().getAbstractNum( BigInteger.ZERO ).getCTAbstractNum().getLvlArray( 0 ).addNewRPr();
            labelRun.addNewB();
            labelRun.addNewI();
            XWPFParagraph li = d.createParagraph();
            li.setNumID( numId );
            li.setNumILvl( BigInteger.ZERO );
            li.createRun().setText( "item" );
        } ) );
        String label = word( elements( doc, 0 ), "1." ).getFontInfo().getFontName().toLowerCase();
        assertTrue( label.contains( "bold" ) && label.contains( "italic" ), label );
    }

    @Test
    public void titlePageSetToFalseKeepsTheDefaultHeaderOnTheFirstPage() throws Exception {
        Document doc = read( docx( "notitle.docx", d -> {
            d.createHeader( HeaderFooterType.DEFAULT ).createParagraph().createRun().setText( "Running head" );
            d.createHeader( HeaderFooterType.FIRST ).createParagraph().createRun().setText( "Cover head" );
            CTSectPr sect = d.getDocument().getBody().getSectPr();
            ( sect.isSetTitlePg() ? sect.getTitlePg() : sect.addNewTitlePg() ).setVal( STOnOff1.OFF );
            d.createParagraph().createRun().setText( "Body" );
        } ) );
        List<String> texts = words( elements( doc, 0 ) ).stream().map( TextElement::getText ).collect( Collectors.toList() );
        assertTrue( texts.contains( "Running" ), texts.toString() );
        assertFalse( texts.contains( "Cover" ), texts.toString() );
    }
    @Test
    public void footnoteHoldingATableIsReadWithTheDocument() throws Exception {
        Document doc = read( docx( "footnotetable.docx", d -> {
            XWPFParagraph p = d.createParagraph();
            p.createRun().setText( "Noted" );
            XWPFFootnote note = d.createFootnote();
            note.createParagraph().createRun().setText( "See" );
            note.createTable( 1, 1 ).getRow( 0 ).getCell( 0 ).setText( "inner" );
            p.createRun().getCTR().addNewFootnoteReference().setId( note.getId() );
        } ) );
        assertEquals( "Noted", word( elements( doc, 0 ), "Noted" ).getText() );
    }

    @Test
    public void listWithANumberingIdOfHundredKeepsItsLabel() throws Exception {
        Document doc = read( docx( "numid100.docx", d -> {
            decimalNumbering( d );
            d.getNumbering().addNum( BigInteger.ZERO, BigInteger.valueOf( 100 ) );
            XWPFParagraph li = d.createParagraph();
            li.setNumID( BigInteger.valueOf( 100 ) );
            li.setNumILvl( BigInteger.ZERO );
            li.createRun().setText( "item" );
        } ) );
        List<DrawableElement> page = elements( doc, 0 );
        TextElement label = word( page, "1." ), item = word( page, "item" );
        assertEquals( item.getY(), label.getY(), 0.01 );
        assertTrue( label.getX() < item.getX(), label + " " + item );
    }

    @Test
    public void listParagraphWithoutLevelIsReadAtLevelZero() throws Exception {
        Document doc = read( docx( "nolevel.docx", d -> {
            BigInteger numId = decimalNumbering( d );
            XWPFParagraph li = d.createParagraph();
            li.setNumID( numId );
            li.createRun().setText( "item" );
        } ) );
        List<DrawableElement> page = elements( doc, 0 );
        TextElement label = word( page, "1." ), item = word( page, "item" );
        assertEquals( item.getY(), label.getY(), 0.01 );
        assertTrue( label.getX() < item.getX(), label + " " + item );
    }

    @Test
    public void sectionWithoutPageSizeIsLaidOutOnALetterPage() throws Exception {
        Document doc = read( docx( "nosize.docx", d -> {
            d.getDocument().getBody().getSectPr().unsetPgSz();
            d.createParagraph().createRun().setText( "Body" );
        } ) );
        assertEquals( 12240 / 20.0, doc.getPage( 0 ).getBounds().getWidth(), 0.01 );
        assertEquals( LEFT, word( elements( doc, 0 ), "Body" ).getX(), 0.01 );
    }

    @Test
    public void documentDefaultsWithoutParagraphDefaultsKeepTheRunDefaults() throws Exception {
        Document doc = read( docx( "norunfonts.docx", d -> {
            CTStyles styles = CTStyles.Factory.newInstance();
            CTRPr run = styles.addNewDocDefaults().addNewRPrDefault().addNewRPr();
            run.addNewRFonts().setAscii( "Arial" );
            run.addNewSz().setVal( BigInteger.valueOf( 28 ) );
            d.createStyles().setStyles( styles );
            d.createParagraph().createRun().setText( "Body" );
        } ) );
        assertEquals( 14f, word( elements( doc, 0 ), "Body" ).getFontSize() );
    }

    @Test
    public void defaultFontSizeWithoutRunFontsIsKept() throws Exception {
        Document doc = read( docx( "sizeonly.docx", d -> {
            CTStyles styles = CTStyles.Factory.newInstance();
            CTDocDefaults defaults = styles.addNewDocDefaults();
            defaults.addNewRPrDefault().addNewRPr().addNewSz().setVal( BigInteger.valueOf( 28 ) );
            defaults.addNewPPrDefault().addNewPPr().addNewSpacing().setAfter( BigInteger.valueOf( 160 ) );
            d.createStyles().setStyles( styles );
            XWPFRun run = d.createParagraph().createRun();
            run.setFontFamily( "Arial" );
            run.setText( "Body" );
        } ) );
        assertEquals( 14f, word( elements( doc, 0 ), "Body" ).getFontSize() );
    }

    @Test
    public void oddPageSectionAfterAOnePageSectionStartsOnPageThree() throws Exception {
        Document doc = read( docx( "oddsection.docx", d -> {
            XWPFParagraph first = d.createParagraph();
            first.createRun().setText( "First" );
            first.getCTP().addNewPPr().setSectPr( (CTSectPr)d.getDocument().getBody().getSectPr().copy() );
            d.getDocument().getBody().getSectPr().addNewType().setVal( STSectionMark.ODD_PAGE );
            d.createParagraph().createRun().setText( "Second" );
        } ) );
        // page 2 stays blank, so the odd page section begins on page 3
        assertEquals( 3, doc.getEstimatedPageNum() );
        assertEquals( "Second", word( elements( doc, 2 ), "Second" ).getText() );
    }

    @Test
    public void tableWhoseRowFitsThePageButNotItsBottomBorderKeepsItsRow() throws Exception {
        Document doc = read( docx( "borderatend.docx", d -> {
            for( int i = 0; i < 30; i++ ) {
                d.createParagraph().createRun().setText( "line" + i );
            }
            table( d, new int[] { 3000 }, new String[][] { { "Cell" } } );
            // double borders of 12 pt: the row fits the rest of the page, the half of the bottom border doesn't
            CTTcBorders borders = d.getTables().get( 0 ).getRow( 0 ).getCell( 0 ).getCTTc().getTcPr().addNewTcBorders();
            for( CTBorder border : new CTBorder[] { borders.addNewTop(), borders.addNewBottom(), borders.addNewLeft(), borders.addNewRight() } ) {
                border.setVal( STBorder.DOUBLE );
                border.setSz( BigInteger.valueOf( 96 ) );
            }
        } ) );
        List<DrawableElement> first = elements( doc, 0 );
        assertTrue( word( first, "Cell" ).getY() > word( first, "line29" ).getY() );
    }
}
