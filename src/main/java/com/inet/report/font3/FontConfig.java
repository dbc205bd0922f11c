package com.inet.report.font3;

import com.inet.report.pdf.objects.PdfPage;
import com.inet.report.tagging.tree.StructTreeBuilder;

/**
 * What the font metrics of a PDF export need to know about the page being written.
 */
public interface FontConfig {

    /**
     * @return the page that new fonts are stored on, or null before the first page
     */
    PdfPage getFontOptions();

    /**
     * @return the builder of the tagged structure, or null for an untagged document
     */
    StructTreeBuilder getFontSource();
}
