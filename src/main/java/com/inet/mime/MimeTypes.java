package com.inet.mime;

/**
 * MIME type constants.
 */
public class MimeTypes {

    /**
     * MIME type for CrystalClear
     */
    public static final String CRYSTALCLEAR = "application/crystalclear";

    /**
     * MIME type for PDF
     */
    public static final String PDF = "application/pdf";

    /**
     * MIME type for Postscript
     */
    public static final String PS = "application/ps";

    /**
     * MIME type for MS Word
     */
    public static final String MSWORD = "application/msword";

    /**
     * MIME type for MS Excel
     */
    public static final String MS_EXCEL = "application/vnd.ms-excel";

    /**
     * MIME type for CSV
     */
    public static final String CSV = "text/x-comma-separated-values";

    /**
     * MIME type for XML
     */
    public static final String XML = "text/xml; charset=UTF-8";

    /**
     * MIME type for TXT
     */
    public static final String TXT = "text/plain";

    /**
     * MIME type for HTML
     */
    public static final String HTML = "text/html; charset=UTF-8";

    /**
     * MIME type for JPEG
     */
    public static final String JPEG = "image/jpeg";

    /**
     * MIME type for PNG
     */
    public static final String PNG = "image/png";

    /**
     * MIME type for GIF
     */
    public static final String GIF = "image/gif";

    /**
     * MIME type for JPG (JPEG)
     */
    public static final String JPG = "image/jpeg";

    /**
     * MIME type for BMP
     */
    public static final String BMP = "image/bmp";

    /**
     * MIME type for CSS
     */
    public static final String CSS = "text/css";

    /**
     * MIME type for SVG
     */
    public static final String SVG = "image/svg+xml";

    /**
     * MIME type for ODS
     */
    public static final String ODS = "application/vnd.oasis.opendocument.spreadsheet";

    /**
     * MIME type for JSON
     */
    public static final String JSON = "application/json";

    /**
     * MIME type for JAVASCRIPT
     */
    public static final String JAVASCRIPT = "application/javascript";

    /**
     * MIME type for X_JAVASCRIPT
     */
    public static final String X_JAVASCRIPT = "application/x-javascript";

    /**
     * MIME type for JRA
     */
    public static final String JRA = "application/jra";

    /**
     * MIME type for JAR
     */
    public static final String JAR = "application/java-archive";

    /**
     * MIME type for ZIP
     */
    public static final String ZIP = "application/zip";

}
