package com.inet.pdfc.server.model;

import com.inet.annotations.InternalApi;

/**
 * Model for Report
 *
 */
@InternalApi
public class ExportSetting {

    /**
     * Document orientation enum
     */
    @InternalApi
    public enum Orientation {
        /** PORTRAIT */
        PORTRAIT,
        /** LANDSCAPE */
        LANDSCAPE;

        /**
         * Get the orientation for a String value
         *
         * @param value String
         * @return Orientation
         */
        public static Orientation getValue(String value) {
            // Matching ignores case. Any value that matches no constant, null included, gives
            // PORTRAIT rather than an exception.
            for (Orientation o : values()) {
                if (o.name().equalsIgnoreCase(value)) {
                    return o;
                }
            }
            return PORTRAIT;
        }
    }

    /**
     * Document format enum
     */
    @InternalApi
    public enum ExportFormat {
        /** Format PDF */
        PDF,
        /** Format PNG */
        PNG,
        /** Format Calc-ODS */
        REPORTODS,
        /** Format Acrobat-PDF */
        REPORTPDF,
        /** Format Word-RTF */
        REPORTRTF,
        /** Format Excel-XLS */
        REPORTXLS,
        /** Format Excel-XLSX */
        REPORTXLSX;

        /**
         * Get the format by its name
         *
         * @param reportFormat
         * @return ExportFormat
         */
        public static ExportFormat getReportFormat(String reportFormat) {
            // Matching ignores case. A value that matches no constant, null included, gives
            // REPORTPDF, not PDF.
            for (ExportFormat pf : values()) {
                if (pf.name().equalsIgnoreCase(reportFormat)) {
                    return pf;
                }
            }
            return REPORTPDF;
        }

        /**
         * Get the Mime-Type of the format
         *
         * @return String
         */
        public String getMimeType() {
            // PDF and REPORTPDF share a MIME type. Any constant not listed here falls through to
            // application/pdf, so a new format needs its own case.
            switch (this) {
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
                case PDF:
                case REPORTPDF:
                default:
                    return "application/pdf";
            }
        }

        /**
         * Get the Suffix of the format
         *
         * @return String
         */
        public String getFileSuffix() {
            // Keep these cases in step with getMimeType; both fall back to the PDF value for
            // unlisted constants.
            switch (this) {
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
                case PDF:
                case REPORTPDF:
                default:
                    return ".pdf";
            }
        }
    }

    /**
     * Page format enum
     */
    @InternalApi
    public enum PageFormat {
        /** Auto page-size */
        AUTO("Auto", 793, 1122),
        /** Size A3 */
        A3("A3 (ISO/DIN & JIS)", 1122, 1587),
        /** Size A4 */
        A4("A4 (ISO/DIN & JIS)", 793, 1122),
        /** Size A5 */
        A5("A5 (ISO/DIN & JIS)", 559, 793),
        /** Size B4 */
        B4("B4 (JIS)", 971, 1375),
        /** Size B5 */
        B5("B5 (JIS)", 687, 971),
        /** Size LEGAL */
        LEGAL("Legal", 816, 1344),
        /** Size LETTER */
        LETTER("Letter", 816, 1056);

        /**
         * Display label only. getValue matches the constant name, so it accepts "A4" but not "A4
         * (ISO/DIN & JIS)".
         */
        private final String name;

        /**
         * Width and height are stored for portrait orientation. AUTO carries the same numbers as
         * A4 (793 x 1122).
         */
        private final int width;

        private final int height;

        PageFormat(String name, int width, int height) {
            this.name = name;
            this.width = width;
            this.height = height;
        }

        /**
         * @return width
         */
        public int getWidth() {
            return width;
        }

        /**
         * @return height
         */
        public int getHeight() {
            return height;
        }

        /**
         * @return name
         */
        public String getName() {
            return name;
        }

        /**
         * Get the format by its name
         *
         * @param value
         * @return PageFormat
         */
        public static PageFormat getValue(String value) {
            // Matching ignores case and uses the constant name, not the display label. An unknown
            // or null value gives A4.
            for (PageFormat pf : values()) {
                if (pf.name().equalsIgnoreCase(value)) {
                    return pf;
                }
            }
            return A4;
        }
    }

    /**
     * Export page enum
     */
    @InternalApi
    public enum ExportPage {
        /** Left Page export */
        LEFT((byte)1),
        /** Right Page export */
        RIGHT((byte)2),
        /** Both left and right page export */
        BOTH((byte)3);

        /**
         * BOTH (3) equals LEFT (1) | RIGHT (2), so the value can be tested bit by bit.
         */
        private byte side;

        ExportPage(byte side) {
            this.side = side;
        }

        /**
         * @return side
         */
        public byte getValue() {
            return side;
        }

        /**
         * Get the export page value for a String value
         *
         * @param value
         * @return ExportPage
         */
        public static ExportPage getValue(String value) {
            for (ExportPage ep : values()) {
                if (ep.name().equalsIgnoreCase(value)) {
                    return ep;
                }
            }
            // An unknown or null value means both pages.
            return BOTH;
        }
    }

    private ExportFormat exportFormat = ExportFormat.PDF;

    private Orientation orientation = Orientation.PORTRAIT;

    /**
     * The defaults are A4 sizes, but pageFormat stays null, so isAutoPageSize is false until
     * setPageFormat is called.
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
     * Null until setPageFormat is called; the paper sizes do not depend on this field.
     */
    private PageFormat pageFormat;

    /**
     * @param reportAppendSetting
     */
    public void setReportAppendSetting(boolean reportAppendSetting) {
        this.reportAppendSetting = reportAppendSetting;
    }

    /**
     * @param reportDetailed
     */
    public void setReportDetailed(boolean reportDetailed) {
        this.reportDetailed = reportDetailed;
    }

    /**
     * @return reportDetailed
     */
    public boolean isReportDetailed() {
        return reportDetailed;
    }

    /**
     * is the PageSize auto by its value
     *
     * @return boolean
     */
    public boolean isAutoPageSize() {
        return pageFormat == PageFormat.AUTO;
    }

    /**
     * @return reportAppendSetting
     */
    public boolean isReportAppendSetting() {
        return reportAppendSetting;
    }

    /**
     * @return exportFormat
     */
    public ExportFormat getExportFormat() {
        return exportFormat;
    }

    /**
     * @return orientation
     */
    public Orientation getOrientation() {
        return orientation;
    }

    /**
     * @return paperWidth
     */
    public int getPaperWidth() {
        // Stored sizes are portrait, and landscape swaps them. For A4 (793 x 1122), landscape
        // gives width 1122 and height 793.
        if (orientation == Orientation.LANDSCAPE) {
            return paperHeight;
        }
        return paperWidth;
    }

    /**
     * @return paperHeight
     */
    public int getPaperHeight() {
        // Mirror of getPaperWidth; both getters must swap under the same condition.
        if (orientation == Orientation.LANDSCAPE) {
            return paperWidth;
        }
        return paperHeight;
    }

    /**
     * @return startPage
     */
    public int getStartPage() {
        return startPage;
    }

    /**
     * @return endPage
     */
    public int getEndPage() {
        return endPage;
    }

    /**
     * @return exportPage
     */
    public ExportPage getExportPage() {
        return exportPage;
    }

    /**
     * @param exportFormat
     */
    public void setExportFormat(final ExportFormat exportFormat) {
        this.exportFormat = exportFormat;
    }

    /**
     * @param orientation
     */
    public void setOrientation(final Orientation orientation) {
        this.orientation = orientation;
    }

    /**
     * @param paperWidth
     */
    public void setPaperWidth(int paperWidth) {
        // Sets the portrait value whatever the orientation, so under LANDSCAPE this value is
        // returned by getPaperHeight.
        this.paperWidth = paperWidth;
    }

    /**
     * @param paperHeight
     */
    public void setPaperHeight(int paperHeight) {
        this.paperHeight = paperHeight;
    }

    /**
     * @param startPage
     */
    public void setStartPage(final int startPage) {
        this.startPage = startPage;
    }

    /**
     * @param endPage
     */
    public void setEndPage(final int endPage) {
        this.endPage = endPage;
    }

    /**
     * @param exportPage
     */
    public void setExportPage(final ExportPage exportPage) {
        this.exportPage = exportPage;
    }

    /**
     * @param pageFormat
     */
    public void setPageFormat(final PageFormat pageFormat) {
        // Overwrites any sizes set earlier. Later setPaperWidth or setPaperHeight calls change the
        // sizes without changing pageFormat.
        this.pageFormat = pageFormat;
        setPaperWidth(pageFormat.getWidth());
        setPaperHeight(pageFormat.getHeight());
    }

    /**
     * @return ownerPass
     */
    public String getOwnerPass() {
        return ownerPass;
    }

    /**
     * @param ownerPass
     */
    public void setOwnerPass(String ownerPass) {
        this.ownerPass = ownerPass;
    }

    /**
     * @param replace
     */
    public void setReplaceSystemFonts(boolean replace) {
        this.replaceSystemFonts = replace;
    }

    /**
     * @return replace
     */
    public boolean isReplace() {
        return replaceSystemFonts;
    }
}
