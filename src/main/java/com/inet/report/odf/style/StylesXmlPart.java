/*
 * Writes the OpenDocument styles part by streaming elements through the OdsArchive obtained from
 * the superclass. The constructor only records the root element's namespace attributes, and
 * writeContent later emits them followed by the fixed default, number and cell styles. The three
 * style collections are supplied through setters and written inside the fixed content. The page
 * layout takes its size, margins and orientation from the archive, and two master pages close the
 * part. All three setters must be called before writeContent, since its loops iterate the
 * collections without a null check.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.odf.util.OdfUnits;

import java.util.Collection;
import java.util.Map;

/**
 * Writes the <code>styles.xml</code> part with the <code>office:document-styles</code> root element.
 */
class StylesXmlPart extends AbstractXmlDocument {

	/**
	 * Font-face declarations, each emitted inside office:font-face-decls through writeOpening
	 * rather than write; null until setFontFaceDecls is called.
	 */
	private Collection<Style> fontFaceDecls;
	/**
	 * Styles written with write() inside office:styles, after the fixed cell styles; null until
	 * setCommonStyles is called.
	 */
	private Collection<Style> commonStyles;
	/**
	 * Styles written with write() straight after the common styles, still inside office:styles;
	 * null until setObjectStyles is called.
	 */
	private Collection<Style> objectStyles;


	/**
	 * Passes the part's file name and root element name to the superclass, then stores one
	 * namespace declaration per prefix used anywhere in writeContent. The declarations are only
	 * kept in the attribute map here and reach the output when writeContent copies them onto the
	 * root element.
	 */
	StylesXmlPart( OdsArchive outputWriter ) {
		super( outputWriter, "styles.xml", "office:document-styles" );

		// namespace declarations of the root element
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
		putAttribute( "xmlns:rpt", "http://openoffice.org/2005/report" );
		putAttribute( "xmlns:of", "urn:oasis:names:tc:opendocument:xmlns:of:1.2" );
		putAttribute( "xmlns:xhtml", "http://www.w3.org/1999/xhtml" );
		putAttribute( "xmlns:grddl", "http://www.w3.org/2003/g/data-view#" );
	}

	/**
	 * Emits the whole part as one stream, in the order the sections appear in the output. Each
	 * writeAttribute call follows the writeStartElement of its element and comes before that
	 * element's first child. Every writeStartElement is paired with a writeEndElement, so adding
	 * or removing an element means keeping that pairing, or the elements that follow end up nested
	 * at the wrong depth.
	 */
	@Override
	void writeContent() throws ReportException2 {
		OdsArchive writer = getWriter();

		// Copies the namespace declarations stored by the constructor onto the root element, ahead
		// of any child element.
		for(final Map.Entry<String, String> entry : getAttributes().entrySet()) {
			writer.writeAttribute(entry.getKey(), entry.getValue());
		}
		writer.writeAttribute( "office:version", "1.2" );
		writer.writeAttribute( "grddl:transformation", "http://docs.oasis-open.org/office/1.2/xslt/odf2rdf.xsl" );

		// font-face declarations part
		writer.writeStartElement( "office:font-face-decls" );
		// A for-each over a null collection throws NullPointerException, so setFontFaceDecls must
		// have been called, even if only with an empty collection.
		for( Style fontFaceDecl : fontFaceDecls ) {
			fontFaceDecl.writeOpening();
		}
		writer.writeEndElement();

		// style part
		writer.writeStartElement( "office:styles" );

		// basic style
		writer.writeStartElement( "style:default-style" );
		// Default for every table cell: two decimal places, a 1.25cm tab distance, and separate
		// font, language and country settings for western, Asian and complex scripts.
		writer.writeAttribute( "style:family", "table-cell" );
		writer.writeStartElement( "style:table-cell-properties" );
		writer.writeAttribute( "style:decimal-places", "2" );
		writer.writeEndElement();
		writer.writeStartElement( "style:paragraph-properties" );
		writer.writeAttribute( "style:tab-stop-distance", "1.25cm" );
		writer.writeEndElement();
		writer.writeStartElement( "style:text-properties" );
		writer.writeAttribute( "style:font-name", "Arial" );
		writer.writeAttribute( "fo:language", "de" );
		writer.writeAttribute( "fo:country", "DE" );
		writer.writeAttribute( "style:font-name-asian", "Lucida Sans Unicode" );
		writer.writeAttribute( "style:language-asian", "zh" );
		writer.writeAttribute( "style:country-asian", "CN" );
		writer.writeAttribute( "style:font-name-complex", "Tahoma" );
		writer.writeAttribute( "style:language-complex", "hi" );
		writer.writeAttribute( "style:country-complex", "IN" );
		writer.writeEndElement();
		writer.writeEndElement();
		
		// data styles

		// number style N0
		writer.writeStartElement( "number:number-style" );
			// N0 shows a plain integer with at least one digit, so a zero value still shows a "0".
			writer.writeAttribute( "style:name", "N0" );
			writer.writeStartElement( "number:number" );
				writer.writeAttribute( "number:min-integer-digits", "1" );
			writer.writeEndElement();
		writer.writeEndElement();

		// currency number style
		writer.writeStartElement( "number:currency-style" ); 
			// N106P0 is the non-negative branch of N106. It shows two decimals with grouping, then
			// an empty text element and the euro sign tagged de/DE. It is reached only through the
			// style:map of N106.
			writer.writeAttribute( "style:name", "N106P0" ); 
			writer.writeAttribute( "style:volatile", "true" ); 
			writer.writeStartElement( "number:number" ); 
				writer.writeAttribute( "number:decimal-places", "2" ); 
				writer.writeAttribute( "number:min-integer-digits", "1" ); 
				writer.writeAttribute( "number:grouping", "true" );
			writer.writeEndElement(); 
			writer.writeEmptyElement( "number:text" ); 
			writer.writeStartElement( "number:currency-symbol" ); 
				writer.writeAttribute( "number:language", "de" ); 
				writer.writeAttribute( "number:country", "DE" ); 
				writer.writeCharacters( "\u20AC" );
			writer.writeEndElement(); 
		writer.writeEndElement(); 

		writer.writeStartElement( "number:currency-style" ); 
			// N106 formats negative amounts in red with a leading "-". Its style:map hands any
			// value where value()>=0 holds over to N106P0. For example, -12.5 stays here and shows
			// red with a minus and two decimals, while 12.5 and 0 match the condition and are
			// shown without colour or sign.
			writer.writeAttribute( "style:name", "N106" ); 
			writer.writeStartElement( "style:text-properties" ); 
				writer.writeAttribute( "fo:color", "#ff0000" ); 
			writer.writeEndElement(); 
			writer.writeStartElement( "number:text" ); 
				writer.writeCharacters( "-" );
			writer.writeEndElement(); 
			writer.writeStartElement( "number:number" ); 
				writer.writeAttribute( "number:decimal-places", "2" ); 
				writer.writeAttribute( "number:min-integer-digits", "1" );
				writer.writeAttribute( "number:grouping", "true" );
			writer.writeEndElement(); 
			writer.writeEmptyElement( "number:text" ); 
			writer.writeStartElement( "number:currency-symbol" ); 
				writer.writeAttribute( "number:language", "de" ); 
				writer.writeAttribute( "number:country", "DE" ); 
				writer.writeCharacters( "\u20AC" );
			writer.writeEndElement(); 
			writer.writeStartElement( "style:map" ); 
				writer.writeAttribute( "style:condition", "value()>=0" ); 
				writer.writeAttribute( "style:apply-style-name", "N106P0" ); 
			writer.writeEndElement(); 
		writer.writeEndElement(); 

		// cell styles
		writer.writeStartElement( "style:style" );
			// The fixed cell styles form two inheritance chains through style:parent-style-name.
			// Default is the parent of Result, and Result is the parent of Result2, which adds the
			// N106 currency format. Default is also the parent of Heading, and Heading is the
			// parent of Heading1, which adds a 90 degree rotation. A parent's name must match
			// exactly, or the child loses the inherited settings.
			writer.writeAttribute( "style:name", "Default" ); 
			writer.writeAttribute( "style:family", "table-cell" );
			writer.writeStartElement( "style:text-properties" );
				writer.writeAttribute( "style:font-name-asian", "SimSun" ); 
			writer.writeEndElement();
		writer.writeEndElement(); 

		writer.writeStartElement( "style:style" ); 
			writer.writeAttribute( "style:name", "Result" ); 
			writer.writeAttribute( "style:family", "table-cell" ); 
			writer.writeAttribute( "style:parent-style-name", "Default" );
			writer.writeStartElement( "style:text-properties" ); 
				writer.writeAttribute( "fo:font-style", "italic" ); 
				writer.writeAttribute( "style:text-underline-style", "solid" ); 
				writer.writeAttribute( "style:text-underline-width", "auto" ); 
				writer.writeAttribute( "style:text-underline-color", "font-color" ); 
				writer.writeAttribute( "fo:font-weight", "bold" );
			writer.writeEndElement();
		writer.writeEndElement(); 

		writer.writeStartElement( "style:style" ); 
			writer.writeAttribute( "style:name", "Result2" ); 
			writer.writeAttribute( "style:family", "table-cell" ); 
			// Result2 has no properties of its own: it inherits italic, bold and underline from
			// Result and adds only the currency data style.
			writer.writeAttribute( "style:parent-style-name", "Result" ); 
			writer.writeAttribute( "style:data-style-name", "N106" );
		writer.writeEndElement();

		writer.writeStartElement( "style:style" ); 
			writer.writeAttribute( "style:name", "Heading" ); 
			writer.writeAttribute( "style:family", "table-cell" ); 
			writer.writeAttribute( "style:parent-style-name", "Default" );
			writer.writeStartElement( "style:table-cell-properties" ); 
				writer.writeAttribute( "style:text-align-source", "fix" ); 
				writer.writeAttribute( "style:repeat-content", "false" ); 
			writer.writeEndElement(); 
 			writer.writeStartElement( "style:paragraph-properties" ); 
 				writer.writeAttribute( "fo:text-align", "center" );
			writer.writeEndElement(); 
			writer.writeStartElement( "style:text-properties" ); 
				writer.writeAttribute( "fo:font-size", "16pt" ); 
				writer.writeAttribute( "fo:font-style", "italic" ); 
				writer.writeAttribute( "fo:font-weight", "bold" ); 
			writer.writeEndElement();
		writer.writeEndElement();

		writer.writeStartElement( "style:style" );
			writer.writeAttribute( "style:name", "Heading1" ); 
			writer.writeAttribute( "style:family", "table-cell" ); 
			writer.writeAttribute( "style:parent-style-name", "Heading" ); 
			writer.writeStartElement( "style:table-cell-properties" ); 
				writer.writeAttribute( "style:rotation-angle", "90" );
			writer.writeEndElement();
		writer.writeEndElement();

		// common styles
		for( Style commonStyle : commonStyles ) {
			// Common styles and then object styles are written inside office:styles, so they sit
			// beside the fixed cell styles, and this loop also fails on a null collection.
			commonStyle.write();
		}
		// object styles
		for( Style objectStyle : objectStyles ) {
			objectStyle.write();
		}
		
		// Defines a line-end marker as an SVG path in a 20 by 30 view box. The path starts at
		// (10,0), runs to (0,30), draws a horizontal line to (20,30) and closes, which forms a
		// triangle pointing up.
		writer.writeStartElement( "draw:marker" );
			writer.writeAttribute( "draw:display-name", "Linienende 1" ); 
			writer.writeAttribute( "draw:name", "Linienende_20_1" ); 
			writer.writeAttribute( "svg:viewBox", "0 0 20 30" ); 
			writer.writeAttribute( "svg:d", "m10 0-10 30h20z" );
		writer.writeEndElement();

		// Closes office:styles; the marker and both style loops must stay before this call.
		writer.writeEndElement();

		// automatic style part
		writer.writeStartElement( "office:automatic-styles" );
			// page layout
			writer.writeStartElement( "style:page-layout" );
				// Mpm1 is the page layout that the Default master page names, so the two names
				// must stay in step.
				writer.writeAttribute( "style:name", "Mpm1" );
				writer.writeStartElement( "style:page-layout-properties" );
					// Each page size and margin value is read from the archive and converted by
					// OdfUnits.toCentimeters3 before being written as an attribute.
					writer.writeAttribute( "fo:page-width", OdfUnits.toCentimeters3(writer.getPageWidth()) );
					writer.writeAttribute( "fo:page-height", OdfUnits.toCentimeters3(writer.getPageHeight()) );
					writer.writeAttribute( "fo:margin-top", OdfUnits.toCentimeters3(writer.getMarginTop()) ); 
					writer.writeAttribute( "fo:margin-bottom", OdfUnits.toCentimeters3(writer.getMarginBottom()) ); 
					writer.writeAttribute( "fo:margin-left", OdfUnits.toCentimeters3(writer.getMarginLeft()) ); 
					writer.writeAttribute( "fo:margin-right", OdfUnits.toCentimeters3(writer.getMarginRight()) );
					
					// The orientation attribute is written only for landscape; for portrait it is
					// left out entirely.
					if (writer.isLandscape()) {
						writer.writeAttribute( "style:print-orientation", "landscape" );
					}
					writer.writeAttribute( "style:writing-mode", "lr-tb" );
				writer.writeEndElement();  // </style:page-layout-properties>
			writer.writeEndElement();  // </style:page-layout>
		writer.writeEndElement();  // </office:automatic-styles>
		
		// master pages
		writer.writeStartElement( "office:master-styles" );
			// writing default master-page
			writer.writeStartElement( "style:master-page" );
				// Default master page, bound to Mpm1. Its header, footer and their left-page
				// variants all carry style:display="false", so none of their content is shown.
				writer.writeAttribute( "style:name", "Default" );
				writer.writeAttribute( "style:page-layout-name", "Mpm1" );
				writer.writeStartElement( "style:header" );
					writer.writeAttribute( "style:display", "false" );
					writer.writeStartElement( "text:p" );
						writer.writeStartElement( "text:sheet-name" );
							// Text written inside field elements such as text:sheet-name,
							// text:title, text:page-number and text:page-count is stored as the
							// field's display text, while the element itself marks the field.
							writer.writeCharacters( "???" );
						writer.writeEndElement();
					writer.writeEndElement();
				writer.writeEndElement();  // </style:header>
				writer.writeStartElement( "style:header-left" );
					writer.writeAttribute( "style:display", "false" );
				writer.writeEndElement();  // </style:header-left>
				writer.writeStartElement( "style:footer" );
					writer.writeAttribute( "style:display", "false" );
					writer.writeStartElement( "text:p" );
						writer.writeCharacters( "Seite " );
						writer.writeStartElement( "text:page-number" );
							writer.writeCharacters( "1" );
						writer.writeEndElement();
					writer.writeEndElement();
				writer.writeEndElement();  // </style:footer>
				writer.writeStartElement( "style:footer-left" );
					writer.writeAttribute( "style:display", "false" );
				writer.writeEndElement(); 
			writer.writeEndElement();  // </style:master-page>

			// writing report master-page
			writer.writeStartElement( "style:master-page" );
				// Report master page with a visible header and footer. The header's left region
				// shows the sheet name followed by the title in parentheses. The footer shows
				// "Seite", the page number, " / " and the page count. Only the left-page header
				// and footer variants are hidden.
				writer.writeAttribute( "style:name", "Report" ); 
				writer.writeAttribute( "style:page-layout-name", "Mpm2" );
				writer.writeStartElement( "style:header" );
					writer.writeStartElement( "style:region-left" );
						writer.writeStartElement( "text:p" );
							writer.writeStartElement( "text:sheet-name" );
								writer.writeCharacters( "???" );
							writer.writeEndElement(); 
							writer.writeCharacters( " (" );
							writer.writeStartElement( "text:title" );
								writer.writeCharacters( "???" );
							writer.writeEndElement();
							writer.writeCharacters( ")" );
						writer.writeEndElement();
					writer.writeEndElement();
				writer.writeEndElement();  // </style:header>
				writer.writeStartElement( "style:header-left" );
					writer.writeAttribute( "style:display", "false" );
				writer.writeEndElement();  // </style:header-left>
				writer.writeStartElement( "style:footer" );
					writer.writeStartElement( "text:p" );
						writer.writeCharacters( "Seite " );
						writer.writeStartElement( "text:page-number" );
							writer.writeCharacters( "1" );
						writer.writeEndElement();
						writer.writeCharacters( " / " );
						writer.writeStartElement( "text:page-count" );
							writer.writeCharacters( "99" );
						writer.writeEndElement();
					writer.writeEndElement();
				writer.writeEndElement();  // </style:footer>
				writer.writeStartElement( "style:footer-left" );
					writer.writeAttribute( "style:display", "false" );
				writer.writeEndElement();  // </style:footer-left>
			writer.writeEndElement();  // </style:master-page>
		writer.writeEndElement();  // </office:master-styles>
	}

	/**
	 * Stores the caller's collection itself without copying it, so the elements present when
	 * writeContent runs are the ones written; the same holds for the other two setters.
	 */
	void setFontFaceDecls( Collection<Style> fontFaceDecls ) {
		this.fontFaceDecls = fontFaceDecls;
	}

	void setCommonStyles( Collection<Style> commonStyles ) {
		this.commonStyles = commonStyles;
	}

	void setObjectStyles( Collection<Style> objectStyles ) {
		this.objectStyles = objectStyles;
	}
}
