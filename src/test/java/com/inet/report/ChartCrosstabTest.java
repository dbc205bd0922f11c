package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.pdfc.plugin.PluginManager;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.StockDataset;
import com.inet.report.chart.dataset.StockOneGroupDataset;
import com.inet.report.chart.style.BarPlot;
import com.inet.report.chart.style.BarStyle;
import com.inet.report.chart.style.Chart3DPlot;
import com.inet.report.chart.style.Chart3DStyle;
import com.inet.report.chart.style.ChartStyle;
import com.inet.report.chart.style.ItemShape;
import com.inet.report.chart.style.LineChartStyle;
import com.inet.report.chart.style.LineStyle;
import com.inet.report.chart.style.PiePlotStyle;
import com.inet.report.chart.style.PieStyle2;
import com.inet.report.chart.style.StockChart;
import com.inet.report.chart.style.StockStyle;
import com.inet.report.output.DocumentOutputStream;

/**
 * Cross-tabs, charts, the percentile summary, pictures, group summaries, page numbers, formula errors and the xlsx
 * format of reports the test makes with the engine's API, saved, loaded back, given data and rendered; each output is
 * read back.
 */
public class ChartCrosstabTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void setUp() {
        System.setProperty( "user.home", dir.resolve( "home" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", dir.resolve( "prefs" ).toString() );
        PluginManager.setPluginFilterForAPI();
        PluginManager.initConditionally();
        // the engine's environment with its plug-in manager, which the grouping asks for a collator
        ReportEnvironment.initialize();
    }

    /** A new report with the table Sales (Region, Year, Qty). */
    static ReportEngine create( String format ) throws Exception {
        ReportEngine e = ReportFactory.createReport( format );
        TableSource table = e.reportData.getCache().setConnectionParams( "", "", "", "", "", null ).addTableWithAlias( "Sales", "Sales" );
        table.addColumn( "Region", ReportField.STRING );
        table.addColumn( "Year", ReportField.STRING );
        table.addColumn( "Qty", ReportField.NUMBER );
        return e;
    }

    /** Saves the report, loads it back into an engine and renders it with the sales rows. */
    static byte[] render( ReportEngine e, String format ) throws Exception {
        return render( e, format, null );
    }

    /** Renders as {@link #render(ReportEngine, String)} with the given properties of the export. */
    static byte[] render( ReportEngine e, String format, java.util.Properties props ) throws Exception {
        File rpt = File.createTempFile( "report", ".rpt", dir.toFile() );
        ReportFactory.saveReport( rpt, e );
        Engine engine = new Engine( format );
        engine.setReportFile( rpt.toURI().toURL() );
        engine.setUserProperties( props );
        engine.setData( new String[] { "Region", "Year", "Qty" }, new Object[][] { { "North", "2023", 1 }, { "North", "2024", 2 },
                        { "South", "2023", 4 }, { "North", "2023", 8 }, { "South", "2024", 16 } } );
        engine.setLocale( Locale.ENGLISH );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        engine.setDocumentOutput( new DocumentOutputStream( out, false ) );
        engine.execute();
        engine.getPageCount();
        return out.toByteArray();
    }

    static String pdfText( byte[] pdf ) throws Exception {
        try( PDDocument doc = Loader.loadPDF( pdf ) ) {
            return new PDFTextStripper().getText( doc );
        }
    }

    /**
     * A cross-tab sums and averages the quantities per region (rows) and year (columns); the totals are summarized
     * over the rows of the data, not over the cells (the average of North is 11 / 3, not the mean of 4.5 and 2).
     */
    @Test
    void crosstab() throws Exception {
        ReportEngine e = create( "pdf" );
        ReportDatabase fields = e.getFields();
        CrossTab ct = e.getArea( 0 ).getSection( 0 ).addCrosstab( 0, 0, null );
        ct.addRow( fields.findDatabaseField( "Sales.Region" ) );
        ct.addColumn( fields.findDatabaseField( "Sales.Year" ) );
        ct.addSummaryField( fields.findDatabaseField( "Sales.Qty" ), SummaryField.SUMMARY_SUM );
        ct.addSummaryField( fields.findDatabaseField( "Sales.Qty" ), SummaryField.SUMMARY_AVERAGE );
        String text = pdfText( render( e, "pdf" ) );
        // read back from the saved file: the years as columns, the regions as rows, each with its total
        assertTrue( text.contains( "2023 2024" ) && text.contains( "North 9 2 11\n4.5 2 3.667" ) && text.contains( "South 4 16 20\n4 16 10" )
                        && text.contains( "13 18 31\n4.333 9 6.2" ), text );
        // the total labels stand in their own column and row, not over the first header cells
        assertTrue( text.contains( "2023 2024 Total" ) && text.contains( "Total 13 18 31" ), text );
    }

    /**
     * The grid of a cross-tab rendered to PNG (15 twips a pixel, the page clear where nothing is drawn) lies where the
     * PDF's does: from the margins of 48 pixels, a row of 30 pixels for the years and each region, and columns ending
     * at 199, 267, 336 and 404 pixels; the label North stands in its row as in the PDF (from 89 to 96 pixels), clear of
     * the line below it.
     */
    @Test
    void crosstabGridInPng() throws Exception {
        ReportEngine e = create( "png" );
        ReportDatabase fields = e.getFields();
        CrossTab ct = e.getArea( 0 ).getSection( 0 ).addCrosstab( 0, 0, null );
        ct.addRow( fields.findDatabaseField( "Sales.Region" ) );
        ct.addColumn( fields.findDatabaseField( "Sales.Year" ) );
        ct.addSummaryField( fields.findDatabaseField( "Sales.Qty" ), SummaryField.SUMMARY_SUM );
        BufferedImage image = ImageIO.read( new ByteArrayInputStream( render( e, "png" ) ) );
        for( int y : new int[] { 48, 78, 108, 138, 168 } ) {
            assertTrue( image.getRGB( 300, y ) >>> 24 > 0x80, "row line at " + y );
        }
        for( int x : new int[] { 48, 199, 267, 336, 404 } ) {
            assertTrue( image.getRGB( x, 123 ) >>> 24 > 0x80, "column line at " + x );
        }
        int top = 108, bottom = 78;
        for( int y = 80; y < 107; y++ ) {
            for( int x = 52; x < 195; x++ ) {
                if( image.getRGB( x, y ) >>> 24 > 0x80 ) {
                    top = Math.min( top, y );
                    bottom = Math.max( bottom, y );
                }
            }
        }
        assertTrue( top > 84 && bottom < 100, "North from " + top + " to " + bottom );
    }

    /** The text of each page of a PDF. */
    static String[] pdfPages( byte[] pdf ) throws Exception {
        try( PDDocument doc = Loader.loadPDF( pdf ) ) {
            String[] pages = new String[doc.getNumberOfPages()];
            PDFTextStripper stripper = new PDFTextStripper();
            for( int i = 0; i < pages.length; i++ ) {
                stripper.setStartPage( i + 1 );
                stripper.setEndPage( i + 1 );
                pages[i] = stripper.getText( doc );
            }
            return pages;
        }
    }

    /** A report whose detail rows are so high that the five rows take two pages. */
    static ReportEngine twoPages() throws Exception {
        ReportEngine e = create( "pdf" );
        e.getArea( 2 ).getSection( 0 ).setHeight( 4000 );
        return e;
    }

    /** A summary in the footer of a group over the region sums the rows of its group, after the report is saved and loaded. */
    @Test
    void groupSummaries() throws Exception {
        ReportEngine e = create( "csv" );
        ReportDatabase fields = e.getFields();
        AreaPairRenderer group = e.createArea( fields.findDatabaseField( "Sales.Region" ) );
        SummaryField sum = fields.addSummaryField( fields.findDatabaseField( "Sales.Qty" ), SummaryField.SUMMARY_SUM, "RegionTotal" );
        sum.setFormat( group );
        group.footer.getSection( 0 ).createDataField( fields.findDatabaseField( "Sales.Region" ), 0, 0, 2000, 240 );
        group.footer.getSection( 0 ).createDataField( sum, 2000, 0, 2000, 240 );
        String csv = new String( render( e, "csv" ), StandardCharsets.UTF_8 );
        assertTrue( csv.contains( "\"North\",\"11.00\"" ) && csv.contains( "\"South\",\"20.00\"" ), csv );
    }

    /** A sort field set again to the name of its field stays on that field: the column it sorts by cannot be removed. */
    @Test
    void sortFieldSetToItsOwnName() throws Exception {
        ReportEngine e = create( "csv" );
        SortField sort = e.getFields().addSortField( e.getFields().findDatabaseField( "Sales.Qty" ), 1 );
        sort.setName( sort.name );
        assertThrows( ReportException2.class, () -> e.getDataSources().getTableSourceByAlias( "Sales" ).removeColumn( "Qty" ) );
    }

    /** A currency cell of the spreadsheet holds the amount with its cents, as the number cell does. */
    @Test
    void odsCurrencyValue() throws Exception {
        ReportEngine e = create( "ods" );
        e.getArea( 3 ).getSection( 0 ).createDataField( e.getFields().addFormulaField( "money", "CCur(12345678.91)", PropertyFormula.FORMULA_TYPE_USER ), 0, 0, 3000, 240 );
        String content = ReportRenderTest.unzip( render( e, "ods" ) ).get( "content.xml" );
        assertTrue( content.contains( "office:value-type=\"currency\" office:value=\"1.234567891E7\"" ), content );
    }

    /** PageNumber, TotalPageCount and ActualPageNumber in a formula give the numbers of the page the row is printed on. */
    @Test
    void pageFunctionsInFormulas() throws Exception {
        ReportEngine e = twoPages();
        e.getArea( 2 ).getSection( 0 ).createDataField( e.getFields().addFormulaField( "pages",
                        "\"row on \" & ToText(PageNumber, 0) & \"/\" & ToText(TotalPageCount, 0) & \"/\" & ToText(ActualPageNumber, 0)",
                        PropertyFormula.FORMULA_TYPE_USER ), 0, 0, 5000, 240 );
        String[] pages = pdfPages( render( e, "pdf" ) );
        assertEquals( 2, pages.length );
        assertTrue( pages[0].contains( "row on 1/2/1" ) && pages[1].contains( "row on 2/2/2" ), pages[0] + pages[1] );
    }

    /** DatePart("q") gives the quarter of a date, and a date serial number of this century converts to its date. */
    @Test
    void datePartQuarterAndSerial() throws Exception {
        ReportEngine e = create( "csv" );
        ReportDatabase fields = e.getFields();
        e.getArea( 3 ).getSection( 0 ).createDataField( fields.addFormulaField( "q", "DatePart(\"q\", Date(2024, 5, 10))", PropertyFormula.FORMULA_TYPE_USER ), 0, 0, 2000, 240 );
        e.getArea( 3 ).getSection( 0 ).createDataField( fields.addFormulaField( "y", "DatePart(\"yyyy\", 45000)", PropertyFormula.FORMULA_TYPE_USER ), 2000, 0, 2000, 240 );
        assertEquals( "\"2.00\",\"2,023.00\"", new String( render( e, "csv" ), StandardCharsets.UTF_8 ).trim() );
    }

    /**
     * RecordNumber and PageNumber alone in a formula of the details are worked out for each row: the records are
     * numbered in print order (sorted by the group) like the special field, and the page is the one the row is on.
     */
    @Test
    void recordNumberInFormulas() throws Exception {
        ReportEngine e = twoPages();
        ReportDatabase fields = e.getFields();
        e.createArea( fields.findDatabaseField( "Sales.Region" ) );
        ReportContainer detail = e.getArea( 2 ).getSection( 0 );
        String[] formulas = { "RecordNumber", "ToText(RecordNumber, 0)", "PageNumber" };
        for( int i = 0; i < formulas.length; i++ ) {
            detail.createDataField( fields.addFormulaField( "f" + i, formulas[i], PropertyFormula.FORMULA_TYPE_USER ), i * 2000, 0, 1500, 240 );
        }
        detail.createDataField( fields.getFieldAt( SpecialField.RECORD_NUMBER ), 6000, 0, 1500, 240 );
        detail.createDataField( fields.findDatabaseField( "Sales.Qty" ), 8000, 0, 1500, 240 );
        String[] pages = pdfPages( render( e, "pdf" ) );
        assertEquals( "1.00 1 1.00 1 1.00\n2.00 2 1.00 2 2.00\n3.00 3 1.00 3 8.00\n", pages[0] );
        assertEquals( "4.00 4 2.00 4 4.00\n5.00 5 2.00 5 16.00\n", pages[1] );
    }

    /** A date in a custom format of the era alone (no day, month, year or day of week) shows the era, not the letter G. */
    @Test
    void customDateFormatEraAlone() throws Exception {
        ReportEngine e = create( "csv" );
        TextElement date = e.getArea( 3 ).getSection( 0 ).createDataField(
                        e.getFields().addFormulaField( "d", "Date(2024, 3, 5)", PropertyFormula.FORMULA_TYPE_USER ), 0, 0, 3000, 240 );
        date.setDateWindowsDefaultType( 2 );
        date.setYearType( 1 );
        date.setMonthType( 0 );
        date.setDayType( 0 );
        date.setDateEraType( 1 );
        date.setDayOfWeekPosition( 2 );
        assertEquals( "\" AD\"", new String( render( e, "csv" ), StandardCharsets.UTF_8 ).trim() );
    }

    /** A page footer "Page {PageNumber} of {TotalPageCount}" waits for the count of the pages instead of failing the report. */
    @Test
    void pageOfPagesFooter() throws Exception {
        ReportEngine e = twoPages();
        ReportDatabase fields = e.getFields();
        Paragraph footer = e.getArea( 4 ).getSection( 0 ).createSignatureBlock( 0, 0, 5000, 240 ).addParagraph();
        footer.addText( "Page " );
        footer.addField( fields.getFieldAt( SpecialField.PAGE_NUMBER ) );
        footer.addText( " of " );
        footer.addField( fields.getFieldAt( SpecialField.TOTAL_PAGE_COUNT ) );
        String[] pages = pdfPages( render( e, "pdf" ) );
        assertTrue( pages[0].contains( "Page 1 of 2" ) && pages[1].contains( "Page 2 of 2" ), pages[0] + pages[1] );
    }

    /** Special fields placed alone load back and print their values: counts without decimals, the date of printing. */
    @Test
    void specialFieldsAlone() throws Exception {
        ReportEngine e = create( "csv" );
        ReportDatabase fields = e.getFields();
        int[] special = { SpecialField.RECORD_NUMBER, SpecialField.PAGE_NUMBER, SpecialField.PAGE_N_OF_M, SpecialField.TOTAL_PAGE_COUNT,
                        SpecialField.PRINT_DATE };
        for( int i = 0; i < special.length; i++ ) {
            e.getArea( 2 ).getSection( 0 ).createDataField( fields.getFieldAt( special[i] ), i * 1500, 0, 1500, 240 );
        }
        String[] lines = new String( render( e, "csv" ), StandardCharsets.UTF_8 ).split( "\r?\n" );
        String today = java.text.DateFormat.getDateInstance( java.text.DateFormat.SHORT, Locale.ENGLISH ).format( new java.util.Date() );
        assertEquals( "\"4\",\"1\",\"1 / 1\",\"1\",\"" + today + "\"", lines[3] );
    }

    /**
     * A formula with a syntax error prints "Formula error" in the report instead of failing it with a stack overflow, and
     * its check names the formula and the position of the error.
     */
    @Test
    void formulaErrorMessage() throws Exception {
        ReportEngine e = create( "csv" );
        PropertyFormula broken = e.getFields().addFormulaField( "broken", "{Sales.Qty} * * 2", PropertyFormula.FORMULA_TYPE_USER );
        e.getArea( 3 ).getSection( 0 ).createDataField( broken, 0, 0, 8000, 240 );
        assertEquals( "\"Formula error\"", new String( render( e, "csv" ), StandardCharsets.UTF_8 ).trim() );
        String message = assertThrows( ReportException2.class, broken::checkSyntax ).getMessage();
        assertTrue( message.contains( "broken" ) && message.contains( "1" ), message );
    }

    /** A value inside a range is not unequal to it: {Sales.Qty} <> 1 to 5 is false for 1, 2 and 4, true for 8 and 16. */
    @Test
    void notEqualToRange() throws Exception {
        ReportEngine e = create( "csv" );
        e.getArea( 2 ).getSection( 0 ).createDataField( e.getFields().addFormulaField( "r", "{Sales.Qty} <> 1 to 5", PropertyFormula.FORMULA_TYPE_USER ), 0, 0, 2000, 240 );
        assertEquals( "\"False\"\n\"False\"\n\"False\"\n\"True\"\n\"True\"", new String( render( e, "csv" ), StandardCharsets.UTF_8 ).trim().replace( "\r", "" ) );
    }

    /** With the quote character set to ' a value holding one has it doubled, so the field does not end early. */
    @Test
    void csvQuoteChar() throws Exception {
        ReportEngine e = create( "csv" );
        e.getArea( 3 ).getSection( 0 ).createDataField( e.getFields().addFormulaField( "q", "\"it's\"", PropertyFormula.FORMULA_TYPE_USER ), 0, 0, 2000, 240 );
        java.util.Properties props = new java.util.Properties();
        props.setProperty( "quotechar", "'" );
        assertEquals( "'it''s'", new String( render( e, "csv", props ), StandardCharsets.UTF_8 ).trim() );
    }

    /** An empty text in the xls export is written as a whole label record, so the cells after it read back. */
    @Test
    void xlsEmptyText() throws Exception {
        ReportEngine e = create( "xls" );
        ReportDatabase fields = e.getFields();
        ReportContainer detail = e.getArea( 2 ).getSection( 0 );
        detail.createDataField( fields.addFormulaField( "empty", "\"\"", PropertyFormula.FORMULA_TYPE_USER ), 0, 0, 2000, 240 );
        detail.createDataField( fields.findDatabaseField( "Sales.Region" ), 2000, 0, 2000, 240 );
        try( org.apache.poi.hssf.usermodel.HSSFWorkbook book = new org.apache.poi.hssf.usermodel.HSSFWorkbook( new ByteArrayInputStream( render( e, "xls" ) ) ) ) {
            StringBuilder cells = new StringBuilder();
            for( Row row : book.getSheetAt( 0 ) ) {
                row.forEach( c -> cells.append( c ).append( ' ' ) );
            }
            assertEquals( " North  North  South  North  South ", cells.toString() );
        }
    }

    /**
     * The engine writes xlsx: one sheet with the values of the fields, numbers as numbers; a value that waits for the
     * count of the pages stands in the row of its record.
     */
    @Test
    void xlsx() throws Exception {
        ReportEngine e = create( "xlsx" );
        ReportDatabase fields = e.getFields();
        ReportContainer detail = e.getArea( 2 ).getSection( 0 );
        detail.setHeight( 4000 );
        detail.createDataField( fields.findDatabaseField( "Sales.Region" ), 0, 0, 2000, 240 );
        detail.createDataField( fields.findDatabaseField( "Sales.Qty" ), 2000, 0, 2000, 240 );
        detail.createDataField( fields.addFormulaField( "pages", "ToText(PageNumber, 0) & \" of \" & ToText(TotalPageCount, 0)",
                        PropertyFormula.FORMULA_TYPE_USER ), 4000, 0, 2000, 240 );
        try( XSSFWorkbook book = new XSSFWorkbook( new ByteArrayInputStream( render( e, "xlsx" ) ) ) ) {
            StringBuilder cells = new StringBuilder();
            for( Row row : book.getSheetAt( 0 ) ) {
                cells.append( row.getCell( 0 ).getStringCellValue() ).append( ' ' ).append( row.getCell( 1 ).getNumericCellValue() ).append( ' ' )
                                .append( row.getCell( 2 ).getStringCellValue() ).append( '\n' );
            }
            assertEquals( "North 1.0 1 of 2\nNorth 2.0 1 of 2\nSouth 4.0 1 of 2\nNorth 8.0 2 of 2\nSouth 16.0 2 of 2\n", cells.toString() );
        }
    }

    /** Adds a chart of the quantity summed per region to the report header. */
    static OneGroupDataset chart( ReportEngine e, ChartStyle style, int x, int y ) throws Exception {
        JFreeChartElement chart = e.getArea( 0 ).getSection( 0 ).addPicture( style, x, y, 3400, 3000 );
        OneGroupDataset data = new OneGroupDataset( chart );
        data.setCategoryGroup( e.getFields().findDatabaseField( "Sales.Region" ) );
        data.addField( SummaryField.SUMMARY_SUM, e.getFields().findDatabaseField( "Sales.Qty" ), null, 0 );
        return data;
    }

    /** The highest column of pixels of a strong color (neither white, grey nor black) in a part of an image, and their count. */
    static int[] colored( BufferedImage image, int x0, int x1, int y0, int y1 ) {
        int[] result = new int[2];
        for( int x = x0; x < x1; x++ ) {
            int column = 0;
            for( int y = y0; y < y1; y++ ) {
                int rgb = image.getRGB( x, y ), r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
                column += Math.max( r, Math.max( g, b ) ) - Math.min( r, Math.min( g, b ) ) > 80 ? 1 : 0;
            }
            result[0] = Math.max( result[0], column );
            result[1] += column;
        }
        return result;
    }

    /** A bar, a pie, a line and a 3D chart of the quantity summed per region, saved, loaded back and drawn into a PDF. */
    @Test
    void charts() throws Exception {
        ReportEngine e = create( "pdf" );
        e.getArea( 0 ).getSection( 0 ).setHeight( 6000 );
        OneGroupDataset bar = chart( e, BarStyle.BAR2D, 0, 0 );
        ((BarPlot)bar.getChart().getPlot()).setDataset( bar );
        OneGroupDataset pie = chart( e, PieStyle2.PIE2D, 3500, 0 );
        ((PiePlotStyle)pie.getChart().getPlot()).setDataset( pie );
        OneGroupDataset line = chart( e, LineStyle.LINE, 7000, 0 );
        ((LineChartStyle)line.getChart().getPlot()).setDataset( line );
        OneGroupDataset bars3D = chart( e, Chart3DStyle.BAR, 0, 3000 );
        ((Chart3DPlot)bars3D.getChart().getPlot()).setDataset( bars3D );
        byte[] pdf = render( e, "pdf" );
        try( PDDocument doc = Loader.loadPDF( pdf ) ) {
            // at 72 dpi a chart is 170 points wide, after the left margin of 36 points
            BufferedImage image = new PDFRenderer( doc ).renderImageWithDPI( 0, 72 );
            double north = colored( image, 36, 121, 0, 186 )[0], south = colored( image, 121, 206, 0, 186 )[0];
            assertEquals( 20 / 11.0, south / north, 0.1, "bars " + north + ", " + south );
            assertTrue( colored( image, 211, 381, 0, 186 )[1] > 5000 );
            assertTrue( colored( image, 386, 556, 0, 186 )[1] > 30 );
            assertTrue( colored( image, 36, 206, 186, 336 )[1] > 300 );
        }
    }

    /** A stock chart of the highest and lowest quantity per region keeps both its fields when saved and loaded back. */
    @Test
    void stockChart() throws Exception {
        ReportEngine e = create( "pdf" );
        JFreeChartElement chart = e.getArea( 0 ).getSection( 0 ).addPicture( StockStyle.STOCK_HIGH_LOW, 0, 0, 3400, 3000 );
        StockOneGroupDataset data = new StockOneGroupDataset( chart );
        data.setCategoryGroup( e.getFields().findDatabaseField( "Sales.Region" ) );
        data.addFirstField( SummaryField.SUMMARY_MAXIMUM, e.getFields().findDatabaseField( "Sales.Qty" ), null, 0 );
        data.addSecondField( SummaryField.SUMMARY_MINIMUM, e.getFields().findDatabaseField( "Sales.Qty" ), null, 0 );
        ((StockChart)chart.getPlot()).setDataset( data );
        File rpt = File.createTempFile( "report", ".rpt", dir.toFile() );
        ReportFactory.saveReport( rpt, e );
        StockDataset loaded = ((StockChart)((JFreeChartElement)ReportFactory.openReport( rpt ).getArea( 0 ).getSection( 0 ).getElement( 0 )).getPlot()).getDataset();
        assertEquals( "", ((StockOneGroupDataset)loaded).validate( StockStyle.STOCK_HIGH_LOW ) );
        assertEquals( SummaryField.SUMMARY_MINIMUM, loaded.getSecondField().getOperation() );
    }

    /**
     * A line chart with the circle item shape draws round markers: the colored pixels of its legend marker fill about
     * pi / 4 of the square around them, not all of it.
     */
    @Test
    void circleMarkers() throws Exception {
        ReportEngine e = create( "pdf" );
        e.getArea( 0 ).getSection( 0 ).setHeight( 4000 );
        OneGroupDataset line = chart( e, LineStyle.LINE_MARKER, 0, 0 );
        ((LineChartStyle)line.getChart().getPlot()).setDataset( line );
        ((LineChartStyle)line.getChart().getPlot()).setItemShape( new ItemShape( ItemShape.SHAPE_CIRCLE, 3 ) );
        try( PDDocument doc = Loader.loadPDF( render( e, "pdf" ) ) ) {
            // at 144 dpi the legend marker stands right of the plot, which ends at 316 pixels
            int[] marker = colored( new PDFRenderer( doc ).renderImageWithDPI( 0, 144 ), 320, 420, 180, 300 );
            double fill = marker[1] / (double)( marker[0] * marker[0] );
            assertEquals( Math.PI / 4, fill, 0.08, "marker of " + marker[0] + " pixels fills " + fill );
        }
    }

    /**
     * The percentile summary of the report footer over the quantities 1, 2, 4, 8, 16: the 50th is the middle value,
     * the 25th lies between two values and gives their mean, the 90th lies past the last rank and gives the largest;
     * the nth largest and nth smallest (n = 2) take the same argument.
     */
    @Test
    void percentile() throws Exception {
        ReportEngine e = create( "csv" );
        ReportDatabase fields = e.getFields();
        int[][] summaries = { { SummaryField.SUMMARY_PERCENTILE, 50 }, { SummaryField.SUMMARY_PERCENTILE, 25 }, { SummaryField.SUMMARY_PERCENTILE, 90 },
                        { SummaryField.SUMMARY_NTH_LARGEST, 2 }, { SummaryField.SUMMARY_NTH_SMALLEST, 2 } };
        for( int i = 0; i < summaries.length; i++ ) {
            SummaryField sum = fields.addSummaryField( fields.findDatabaseField( "Sales.Qty" ), summaries[i][0], "p" + i );
            sum.setSummaryNth( summaries[i][1] );
            e.getArea( 3 ).getSection( 0 ).createDataField( sum, i * 1500, 0, 1500, 240 );
        }
        assertEquals( "\"4.00\",\"1.50\",\"16.00\",\"8.00\",\"2.00\"", new String( render( e, "csv" ), StandardCharsets.UTF_8 ).trim() );
    }

    /**
     * Pictures in the report header, one given as an image and one as a PNG file, are embedded in the PDF with
     * their pixels.
     */
    @Test
    void pdfPictures() throws Exception {
        ReportEngine e = create( "pdf" );
        BufferedImage picture = new BufferedImage( 40, 20, BufferedImage.TYPE_INT_ARGB );
        for( int x = 0; x < 40; x++ ) {
            for( int y = 0; y < 20; y++ ) {
                picture.setRGB( x, y, x < 20 ? 0xFFFF0000 : 0xFF0000FF );
            }
        }
        File png = dir.resolve( "picture.png" ).toFile();
        ImageIO.write( picture, "png", png );
        e.getArea( 0 ).getSection( 0 ).createImage( 0, 0, 600, 300, picture );
        e.getArea( 0 ).getSection( 0 ).createImage( 1000, 0, 600, 300, png );
        try( PDDocument doc = Loader.loadPDF( render( e, "pdf" ) ) ) {
            PDResources resources = doc.getPage( 0 ).getResources();
            int images = 0;
            for( COSName name : resources.getXObjectNames() ) {
                BufferedImage image = ((PDImageXObject)resources.getXObject( name )).getImage();
                assertEquals( 40, image.getWidth() );
                assertEquals( 0xFF0000, image.getRGB( 5, 10 ) & 0xFFFFFF );
                assertEquals( 0x0000FF, image.getRGB( 35, 10 ) & 0xFFFFFF );
                images++;
            }
            assertEquals( 2, images );
        }
    }

    /** A picture given as an image with its colours in bytes, as ImageIO reads a PNG with alpha, keeps its pixels. */
    @Test
    void pdfPictureOfBytes() throws Exception {
        ReportEngine e = create( "pdf" );
        BufferedImage picture = new BufferedImage( 40, 20, BufferedImage.TYPE_4BYTE_ABGR );
        for( int x = 0; x < 40; x++ ) {
            for( int y = 0; y < 20; y++ ) {
                picture.setRGB( x, y, x < 20 ? 0xFFFF0000 : 0xFF0000FF );
            }
        }
        e.getArea( 0 ).getSection( 0 ).createImage( 0, 0, 600, 300, picture );
        try( PDDocument doc = Loader.loadPDF( render( e, "pdf" ) ) ) {
            PDResources resources = doc.getPage( 0 ).getResources();
            BufferedImage image = ((PDImageXObject)resources.getXObject( resources.getXObjectNames().iterator().next() )).getImage();
            assertEquals( 0xFF0000, image.getRGB( 19, 10 ) & 0xFFFFFF );
            assertEquals( 0x0000FF, image.getRGB( 20, 10 ) & 0xFFFFFF );
        }
    }
}
