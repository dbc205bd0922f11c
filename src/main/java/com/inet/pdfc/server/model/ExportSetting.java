package com.inet.pdfc.server.model;

import com.inet.annotations.InternalApi;

/**
 * Saves the report and pdf export settings.
 */
@InternalApi
public class ExportSetting {

    /**
     * The orientation of the pages in the pdf document.
     */
    @InternalApi
    public enum Orientation {

        /**
         * All pages will be displayed in portrait.
         */
        PORTRAIT,

        /**
         * All pages will be displayed in landscape.
         */
        LANDSCAPE;

        /**
         * Converts a String value to an Orientation-enum.
         * If no matching enum value was found, PORTRAIT will be returned:
         *
         * @param value the value as a String
         * @return the Orientation-enum that could be found with the given String value
         */
        public static Orientation getValue( String value )
        {
            // Matches the constant name, ignoring case, so "landscape" gives LANDSCAPE.
            for( Orientation orientation : values() )
            {
                if( orientation.name().equalsIgnoreCase( value ) )
                {
                    return orientation;
                }
            }
            // Null, empty or unknown input falls back to PORTRAIT. equalsIgnoreCase(null) is
            // false, so null input never throws here.
            return PORTRAIT;
        }
    }

    /**
     * The format for the created report.
     */
    @InternalApi
    public enum ExportFormat {

        /**
         * The format of this report will be a pdf document.
         */
        PDF,

        /**
         * The format of this report will be a png image.
         */
        PNG,

        /**
         * The format of this report will be an ods spreadsheet.
         */
        REPORTODS,

        /**
         * The format of this report will be an pdf document.
         */
        REPORTPDF,

        /**
         * The format of this report will be an rtf file.
         */
        REPORTRTF,

        /**
         * The format of this report will be an xls spreadsheet.
         */
        REPORTXLS,

        /**
         * The format of this report will be an xlsx spreadsheet.
         */
        REPORTXLSX;

        /**
         * Converts a String value to an ReportFormat-enum.
         * If no matching enum value was found, REPORTPDF will be returned:
         *
         * @param reportFormat the value as a String
         * @return the ReportFormat-enum that could be found with the given String value
         */
        public static ExportFormat getReportFormat( String reportFormat )
        {
            // Only constant names match, so "pdf" gives PDF and "reportpdf" gives REPORTPDF.
            for( ExportFormat format : values() )
            {
                if( format.name().equalsIgnoreCase( reportFormat ) )
                {
                    return format;
                }
            }
            // Null or unknown input gives REPORTPDF, not PDF, which is the default of a new
            // ExportSetting.
            return REPORTPDF;
        }

        /**
         * Get mime type of export format.
         *
         * @return the mime type of this export format
         */
        public String getMimeType()
        {
            // The default branch covers both PDF and REPORTPDF. A new constant without its own
            // case is also reported as application/pdf.
            switch( this )
            {
                case PNG:
                    return "image/png";
                case REPORTODS:
                    return "application/vnd.oasis.opendocument.spreadsheet";
                case REPORTRTF:
                    return "application/msword";
                case REPORTXLS:
                    return "application/vnd.ms-excel";
                case REPORTXLSX:
                    return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                default:
                    return "application/pdf";
            }
        }

        /**
         * Get file suffix of export format.
         * @return suffix
         */
        public String getFileSuffix()
        {
            // Keep in step with getMimeType. The default branch again covers PDF and REPORTPDF,
            // here as ".pdf".
            switch( this )
            {
                case PNG:
                    return ".png";
                case REPORTODS:
                    return ".ods";
                case REPORTRTF:
                    return ".rtf";
                case REPORTXLS:
                    return ".xls";
                case REPORTXLSX:
                    return ".xlsx";
                default:
                    return ".pdf";
            }
        }
    }

    /**
     * The page format for the export of the page. <br>
     * Width and height are given in pixel (96 DPI).
     */
    @InternalApi
    public enum PageFormat {
        /**
         * Uses the format depending on the loaded document.
         */
        AUTO("Auto", 793, 1122),

        /**
         * The format for pages with A3 size
         */
        A3("A3 (ISO/DIN & JIS)", 1122, 1587),

        /**
         * The format for pages with A4 size
         */
        A4("A4 (ISO/DIN & JIS)", 793, 1122),

        /**
         * The format for pages with A5 size
         */
        A5("A5 (ISO/DIN & JIS)", 559, 793),

        /**
         * The format for pages with B4 size
         */
        B4("B4 (JIS)", 971, 1375),

        /**
         * The format for pages with B5 size
         */
        B5("B5 (JIS)", 687, 971),

        /**
         * The format for pages with legal size
         */
        LEGAL("Legal", 816, 1344),

        /**
         * The format for pages with letter size
         */
        LETTER("Letter", 816, 1056);

        /**
         * Display label such as "A4 (ISO/DIN & JIS)". getValue does not match against it.
         */
        private final String name;

        /**
         * Portrait pixels at 96 DPI, e.g. A4 is 210 mm ≈ 8.27 in × 96 ≈ 793, Letter is 8.5 in × 96
         * = 816 and Legal is 14 in × 96 = 1344. AUTO carries the A4 values.
         */
        private final int width;

        private final int height;

        private PageFormat( String name, int width, int height )
        {
            this.name = name;
            this.width = width;
            this.height = height;
        }

        /**
         * Get the width of the PageFormat
         *
         * @return the width
         */
        public int getWidth()
        {
            return width;
        }

        /**
         * Get the height of the PageFormat
         *
         * @return the height
         */
        public int getHeight()
        {
            return height;
        }

        /**
         * Get the name of PageFormat.
         *
         * @return the page format name
         */
        public String getName()
        {
            return name;
        }

        /**
         * Get the PageFormat for the given name.
         *
         * @param value the name of the PageFormat to be retrieved
         * @return the received PageFormat
         */
        public static PageFormat getValue( String value )
        {
            // Looks up by constant name, so "a3" finds A3. The label from getName, e.g. "A4
            // (ISO/DIN & JIS)", matches nothing and ends in the fallback.
            for( PageFormat format : values() )
            {
                if( format.name().equalsIgnoreCase( value ) )
                {
                    return format;
                }
            }
            // Null or unknown names give A4, never AUTO.
            return A4;
        }
    }

    /**
     * The page export settings
     */
    @InternalApi
    public enum ExportPage {
        /**
         * Export only the left page.
         */
        LEFT( (byte)1 ),

        /**
         * Export only the right page.
         */
        RIGHT( (byte)2 ),

        /**
         * Export both pages.
         */
        BOTH( (byte)3 );

        /**
         * BOTH's value 3 equals LEFT | RIGHT (1 | 2). It is assigned only in the constructor.
         */
        private byte value;

        private ExportPage( byte value )
        {
            this.value = value;
        }

        /**
         * @return the value
         */
        public byte getValue()
        {
            return value;
        }

        /**
         * @param val the value to parse
         * @return the parsed value or default
         */
        public static ExportPage getValue( String val )
        {
            for( ExportPage page : values() )
            {
                if( page.name().equalsIgnoreCase( val ) )
                {
                    return page;
                }
            }
            // Null or unknown input gives BOTH, the same as the field default.
            return BOTH;
        }
    }

    /**
     * A new instance describes a PDF export of both sides on A4 portrait pages.
     */
    private ExportFormat exportFormat = ExportFormat.PDF;

    private Orientation orientation = Orientation.PORTRAIT;

    /**
     * Both sizes are stored in portrait terms. getPaperWidth and getPaperHeight swap them for
     * LANDSCAPE.
     */
    private int paperWidth = PageFormat.A4.getWidth();

    private int paperHeight = PageFormat.A4.getHeight();

    private boolean reportDetailed = true;

    private boolean reportAppendSetting = true;

    private int startPage = -1;

    private int endPage = -1;

    private ExportPage exportPage = ExportPage.BOTH;

    private String ownerPass = null;

    private boolean replaceSystemFonts = true;

    /**
     * Stays null until setPageFormat is called. A new instance therefore reports false from
     * isAutoPageSize, even though its size equals AUTO's.
     */
    private PageFormat pageFormat;

    /**
     * Set if the appearance settings from PDF-C are appended to the report.
     *
     * @param reportAppendSetting true to append appearance settings, false otherwise.
     */
    public void setReportAppendSetting( boolean reportAppendSetting )
    {
        this.reportAppendSetting = reportAppendSetting;
    }

    /**
     * Set if the report should contain images and highlights of differences.
     *
     * @param reportDetailed True if the report should contain images and highlights of differences
     */
    public void setReportDetailed( boolean reportDetailed )
    {
        this.reportDetailed = reportDetailed;
    }

    /**
     * @return True if the report should contain images and highlights of differences
     */
    public boolean isReportDetailed()
    {
        return reportDetailed;
    }

    /**
     * @return true if the page size is auto size
     */
    public boolean isAutoPageSize()
    {
        // Only setPageFormat changes pageFormat. setPaperWidth and setPaperHeight leave the format
        // as it was.
        return pageFormat == PageFormat.AUTO;
    }

    /**
     * Get if the appearance settings from PDF-C are appended to the report.
     *
     * @return true if the appearance settings are appended, false if there will be no appearance settings appended.
     */
    public boolean isReportAppendSetting()
    {
        return reportAppendSetting;
    }

    /**
     * Get the format of the Export.
     *
     * @return the ExportFormat for the generated Report.
     */
    public ExportFormat getExportFormat()
    {
        return exportFormat;
    }

    /**
     * Get the orientation for all exports.
     *
     * @return the orientation
     */
    public Orientation getOrientation()
    {
        return orientation;
    }

    /**
     * Get the width of pages in the export (swapped with the height in landscape mode).
     *
     * @return the width of exported pages in pixel
     */
    public int getPaperWidth()
    {
        // Example: A4 in LANDSCAPE gives 1122 here and 793 from getPaperHeight.
        return orientation == Orientation.LANDSCAPE ? paperHeight : paperWidth;
    }

    /**
     * Get the height of pages in the export (swapped with the width in landscape mode).
     *
     * @return the height of exported pages in pixel
     */
    public int getPaperHeight()
    {
        return orientation == Orientation.LANDSCAPE ? paperWidth : paperHeight;
    }

    /**
     * Get the first page that will be exported.
     *
     * @return the pageindex of the first page to export
     */
    public int getStartPage()
    {
        return startPage;
    }

    /**
     * Get all pages until this page will be exported.
     *
     * @return the pageindex of the last page to export
     */
    public int getEndPage()
    {
        return endPage;
    }

    /**
     * Get on which pages this report will be generated.
     *
     * @return all sides that will be exported
     */
    public ExportPage getExportPage()
    {
        return exportPage;
    }

    /**
     * Set the format of the Export.
     *
     * @param exportFormat sets the ExportFormat for the generated Report.
     */
    public void setExportFormat( ExportFormat exportFormat )
    {
        this.exportFormat = exportFormat;
    }

    /**
     * Set the orientation for all exports.
     *
     * @param orientation sets the orientation
     */
    public void setOrientation( Orientation orientation )
    {
        // Changing orientation never touches the stored sizes, so it can be set before or after
        // them with the same result.
        this.orientation = orientation;
    }

    /**
     * Set the width of pages in the export (calculates always in portrait mode).
     *
     * @param paperWidth sets the width of exported pages in pixel
     */
    public void setPaperWidth( int paperWidth )
    {
        // Pass the portrait width even for landscape pages. A landscape width would be swapped a
        // second time on read.
        this.paperWidth = paperWidth;
    }

    /**
     * Set thet height of pages in the export (calculated always in portrait mode).
     *
     * @param paperHeight sets the height of exported pages in pixel
     */
    public void setPaperHeight( int paperHeight )
    {
        this.paperHeight = paperHeight;
    }

    /**
     * Set the first page that will be exported.
     *
     * @param startPage sets the pageindex of the first page to export
     */
    public void setStartPage( int startPage )
    {
        this.startPage = startPage;
    }

    /**
     * Set all pages until this page will be exported.
     *
     * @param endPage sets the pageindex of the last page to export
     */
    public void setEndPage( int endPage )
    {
        this.endPage = endPage;
    }

    /**
     * Set on which pages this report will be generated.
     *
     * @param exportPage sets all sides that will be exported
     */
    public void setExportPage( ExportPage exportPage )
    {
        this.exportPage = exportPage;
    }

    /**
     * Set the page format and updates the width/height.
     * 
     * @param pageFormat the format
     */
    public void setPageFormat( PageFormat pageFormat )
    {
        // pageFormat must not be null. Both sizes are then overwritten with the format's portrait
        // values, replacing any earlier setPaperWidth or setPaperHeight.
        this.pageFormat = pageFormat;
        setPaperWidth( pageFormat.getWidth() );
        setPaperHeight( pageFormat.getHeight() );
    }

    /**
     * @return owner pass or null
     */
    public String getOwnerPass()
    {
        return ownerPass;
    }

    /**
     * @param ownerPass the owner password
     */
    public void setOwnerPass( String ownerPass )
    {
        this.ownerPass = ownerPass;
    }

    /**
     * @param replace true if the fontmapping should be replaced by system fonts
     */
    public void setReplaceSystemFonts( boolean replace )
    {
        this.replaceSystemFonts = replace;
    }

    /**
     * @return if the fontmapping should be replaced by system fonts
     */
    public boolean isReplace()
    {
        return this.replaceSystemFonts;
    }

}
