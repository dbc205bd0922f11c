package com.inet.report.font3;

/**
 * The PDF settings of a report export, which uses the defaults of {@link PdfOptions}.
 */
public class ConfigPdfOptions extends PdfOptions {
}
