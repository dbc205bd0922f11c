package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import java.util.Collection;
import java.util.Map;

/**
 * Is responsible to write the content.xml
 */
class OdfContentWriter extends AbstractXmlDocument {
    /**
     * Style collections are stored as passed in and read only when writeContent runs. Each may be
     * null except fontFaces, which writeContent iterates without a null check.
     */
    private Collection<Style> cellStyles;

    private Collection<Style> columnStyles;

    private Collection<Style> rowStyles;

    private Collection<Style> fontFaces;

    private Collection<Style> pageStyles;

    private Collection<Style> masterStyles;

    private Collection<Style> dateStyles;

    private Collection<Style> autoStyles;

    private Collection<Style> textStyles;

    /**
     * The table opened most recently. startTable ends it before opening the next one, and endBody
     * ends the last one.
     */
    private TableElement currentTable;

    /**
     * When true, the fixed graphic and paragraph styles are appended to office:automatic-styles.
     */
    private boolean hasGraphicStyle;

    /**
     * Generates a content writer and put attributes in it
     *
     * @param writer writer to write into
     */
    OdfContentWriter(OdsArchive writer) {
        // The namespace declarations are only collected here. writeContent emits them as
        // attributes of the document element, followed by office:version and grddl:transformation.
        // Every prefix used by a written element must be declared in this list.
        super( writer, "content.xml", "office:document-content" ); //$NON-NLS-1$ //$NON-NLS-2$
        putAttribute( "xmlns:office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0" );
        putAttribute( "xmlns:style", "urn:oasis:names:tc:opendocument:xmlns:style:1.0" );
        putAttribute( "xmlns:text", "urn:oasis:names:tc:opendocument:xmlns:text:1.0" );
        putAttribute( "xmlns:table", "urn:oasis:names:tc:opendocument:xmlns:table:1.0" );
        putAttribute( "xmlns:draw", "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0" );
        putAttribute( "xmlns:fo", "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0" );
        putAttribute( "xmlns:xlink", "http://www.w3.org/1999/xlink" );
        putAttribute( "xmlns:dc", "http://purl.org/dc/elements/1.1/" );
        putAttribute( "xmlns:meta", "urn:oasis:names:tc:opendocument:xmlns:meta:1.0" );
        putAttribute( "xmlns:number", "urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0" );
        putAttribute( "xmlns:presentation", "urn:oasis:names:tc:opendocument:xmlns:presentation:1.0" );
        putAttribute( "xmlns:svg", "urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0" );
        putAttribute( "xmlns:chart", "urn:oasis:names:tc:opendocument:xmlns:chart:1.0" );
        putAttribute( "xmlns:dr3d", "urn:oasis:names:tc:opendocument:xmlns:dr3d:1.0" );
        putAttribute( "xmlns:math", "http://www.w3.org/1998/Math/MathML" );
        putAttribute( "xmlns:form", "urn:oasis:names:tc:opendocument:xmlns:form:1.0" );
        putAttribute( "xmlns:script", "urn:oasis:names:tc:opendocument:xmlns:script:1.0" );
        putAttribute( "xmlns:ooo", "http://openoffice.org/2004/office" );
        putAttribute( "xmlns:ooow", "http://openoffice.org/2004/writer" );
        putAttribute( "xmlns:oooc", "http://openoffice.org/2004/calc" );
        putAttribute( "xmlns:dom", "http://www.w3.org/2001/xml-events" );
        putAttribute( "xmlns:xforms", "http://www.w3.org/2002/xforms" );
        putAttribute( "xmlns:xsd", "http://www.w3.org/2001/XMLSchema" );
        putAttribute( "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance" );
        putAttribute( "xmlns:rpt", "http://openoffice.org/2005/report" );
        putAttribute( "xmlns:of", "urn:oasis:names:tc:opendocument:xmlns:of:1.2" );
        putAttribute( "xmlns:xhtml", "http://www.w3.org/1999/xhtml" );
        putAttribute( "xmlns:grddl", "http://www.w3.org/2003/g/data-view#" );
        putAttribute( "xmlns:field", "urn:openoffice:names:experimental:ooo-ms-interop:xmlns:field:1.0" );
    }

    /**
     * Starts a new table in the content writer and ends the previous one, if any
     *
     * @param tableName The name of the table
     * @param tableStyle Style passed on to the new table
     * @param columnWidths Widths of the columns in the document
     * @return The started table
     * @throws ReportException2 Something happened writing in current table
     */
    TableElement startTable(String tableName, TableStyle tableStyle, int[] columnWidths) throws ReportException2 {
        OdsArchive writer = getWriter();
        // Only one table is open at a time: the previous one is ended before the next starts, so
        // tables follow each other instead of nesting.
        if( currentTable != null ) {
            currentTable.writeEnd();
        }
        currentTable = new TableElement( writer, tableName, tableStyle, columnWidths );
        currentTable.writeOpening();
        return currentTable;
    }

    /**
     * Writes the start of the body and spreadsheet tags
     *
     * @throws ReportException2 Error during opening the body tag
     */
    void writeBodyStart() throws ReportException2 {
        OdsArchive writer = getWriter();
        // Opens two elements that endBody closes in reverse order, so every table started in
        // between ends up inside office:spreadsheet.
        writer.writeStartElement( "office:body" ); //$NON-NLS-1$
        writer.writeStartElement( "office:spreadsheet" ); //$NON-NLS-1$
    }

    /**
     * Ends the current table and closes the spreadsheet and body tags
     *
     * @throws ReportException2 Error during closing the body tag
     */
    void endBody() throws ReportException2 {
        // Requires at least one startTable call, because currentTable is used without a null
        // check. The table end has to be written before the two enclosing elements are closed.
        currentTable.writeEnd();
        // content.xml
        OdsArchive writer = getWriter();
        // end spreadsheet
        writer.writeEndElement();
        // end body
        writer.writeEndElement();
    }

    // CHECKOFF: BLOCKNESTINGDEPTH
    @Override
    void writeContent() throws ReportException2 {
        OdsArchive writer = getWriter();
        // The attributes are written before the first child element so they belong to the element
        // that is currently open.
        for( Map.Entry<String, String> attribute : getAttributes().entrySet() ) {
            writer.writeAttribute( attribute.getKey(), attribute.getValue() );
        }
        writer.writeAttribute( "office:version", "1.2" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "grddl:transformation", "http://docs.oasis-open.org/office/1.2/xslt/odf2rdf.xsl" ); //$NON-NLS-1$ //$NON-NLS-2$

        // Children follow the order ODF expects in office:document-content: scripts, then
        // font-face declarations, then automatic styles.
        writer.writeEmptyElement( "office:scripts" );
        writer.writeStartElement( "office:font-face-decls" );
        // fontFaces must have been set here; unlike the other groups it is not null-checked. Font
        // faces are written through writeOpening(), not write().
        for( Style style : fontFaces ) {
            style.writeOpening();
        }
        writer.writeEndElement();

        writer.writeStartElement( "office:automatic-styles" );

        // Each group is optional, and a null collection is skipped without output. The order of
        // these blocks fixes the order of the resulting style elements.
        if( autoStyles != null ) {
            for( Style style : autoStyles ) {
                style.write();
            }
        }

        if( rowStyles != null ) {
            for( Style style : rowStyles ) {
                style.write();
            }
        }

        if( columnStyles != null ) {
            for( Style style : columnStyles ) {
                style.write();
            }
        }

        if( textStyles != null ) {
            for( Style style : textStyles ) {
                style.write();
            }
        }

        if( cellStyles != null ) {
            for( Style style : cellStyles ) {
                style.write();
            }
        }

        if( dateStyles != null ) {
            for( Style style : dateStyles ) {
                style.write();
            }
        }

        if( pageStyles != null ) {
            for( Style style : pageStyles ) {
                style.write();
            }
        }

        if( masterStyles != null ) {
            for( Style style : masterStyles ) {
                style.write();
            }
        }

        // Written last and at most once. Its style names are fixed literals, so a second copy
        // would duplicate them.
        if( hasGraphicStyle ) {
            writeGraphicAndParagraphStyles( writer );
        }

        // end automatic-styles
        writer.writeEndElement();
        // end content
        writer.closeArchive();
    }

    /**
     * Emits two fixed automatic styles, the graphic style "an_gr1" and the paragraph style
     * "an_p1"; elements that use them must refer to these exact names. The method takes no input,
     * so padding, fonts and the language pairs de/DE, zh/CN and hi/IN are the same in every
     * document.
     */
    private void writeGraphicAndParagraphStyles(OdsArchive writer) throws ReportException2 {
        writer.writeStartElement( "style:style" ); //$NON-NLS-1$
        writer.writeAttribute( "style:name", "an_gr1" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:family", "graphic" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeStartElement( "style:graphic-properties" ); //$NON-NLS-1$
        writer.writeAttribute( "draw:marker-start", "Linienende_20_1" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "draw:marker-start-width", "0.2cm" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "draw:marker-start-center", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "draw:fill", "solid" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "draw:fill-color", "#ffffc0" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "draw:auto-grow-height", "true" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "draw:auto-grow-width", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "fo:min-height", "0.839cm" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "fo:padding-top", "0.1cm" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "fo:padding-bottom", "0.1cm" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "fo:padding-left", "0.1cm" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "fo:padding-right", "0.1cm" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "draw:shadow", "hidden" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "draw:shadow-offset-x", "0.1cm" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "draw:shadow-offset-y", "0.1cm" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "draw:caption-escape-direction", "auto" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeEndElement(); // style:graphic-properties

        writer.writeEndElement(); // style:style

        writer.writeStartElement( "style:style" ); //$NON-NLS-1$
        writer.writeAttribute( "style:name", "an_p1" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:family", "paragraph" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeStartElement( "style:paragraph-properties" ); //$NON-NLS-1$
        writer.writeAttribute( "style:text-autospace", "none" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:line-break", "normal" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:writing-mode", "page" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeEndElement(); // style:paragraph-properties
        writer.writeStartElement( "style:text-properties" ); //$NON-NLS-1$
        writer.writeAttribute( "style:text-outline", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:text-line-through-style", "none" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:font-name", "Arial" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "fo:font-size", "10pt" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "fo:language", "de" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "fo:country", "DE" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "fo:font-style", "normal" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "fo:text-shadow", "none" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:text-underline-style", "none" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "fo:font-weight", "normal" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:text-underline-mode", "continuous" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:text-overline-mode", "continuous" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:text-line-through-mode", "continuous" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:font-name-asian", "Microsoft YaHei" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:font-size-asian", "10pt" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:language-asian", "zh" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:country-asian", "CN" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:font-style-asian", "normal" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:font-weight-asian", "normal" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:font-name-complex", "Mangal" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:font-size-complex", "10pt" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:language-complex", "hi" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:country-complex", "IN" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:font-style-complex", "normal" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:font-weight-complex", "normal" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:text-emphasize", "none" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:font-relief", "none" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:text-overline-style", "none" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "style:text-overline-color", "font-color" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeAttribute( "fo:hyphenate", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
        writer.writeEndElement(); // style:text-properties
        writer.writeEndElement(); // style:style
    }

    /**
     * The collection is kept by reference, so changes made to it before writeContent runs appear
     * in the output. Null means the group is skipped.
     */
    void setCellStyles(Collection<Style> cellStyles) {
        this.cellStyles = cellStyles;
    }

    void setColumnStyles(Collection<Style> columnStyles) {
        this.columnStyles = columnStyles;
    }

    void setRowStyles(Collection<Style> rowStyles) {
        this.rowStyles = rowStyles;
    }

    void setAutoStyles(Collection<Style> autoStyles) {
        this.autoStyles = autoStyles;
    }

    void setTextStyles(Collection<Style> textStyles) {
        this.textStyles = textStyles;
    }

    // CHECKOFF: UNNECESSARYJAVADOC
    void setFontFaces(Collection<Style> fontFaces) {
        // Must be non-null before writeContent runs, because that method iterates it without a
        // null check.
        this.fontFaces = fontFaces;
    }

    // CHECKOFF: UNNECESSARYJAVADOC
    void setPageStyles(Collection<Style> pageStyles) {
        this.pageStyles = pageStyles;
    }

    // CHECKOFF: UNNECESSARYJAVADOC
    void setMasterStyles(Collection<Style> masterStyles) {
        this.masterStyles = masterStyles;
    }

    // CHECKOFF: UNNECESSARYJAVADOC
    void setDateStyles(Collection<Style> dateStyles) {
        this.dateStyles = dateStyles;
    }

    // CHECKOFF: UNNECESSARYJAVADOC
    void setHasGraphicStyle(boolean hasGraphicStyle) {
        this.hasGraphicStyle = hasGraphicStyle;
    }

}
