/*
 * Interactive sorting element whose only state beyond a plain element is a report field, kept in
 * the inherited section member. It writes itself as an Element tag with its field reference, and
 * when read back from XML it takes the field from a Reference tag, keeping the field's parent
 * links in step.
 */
package com.inet.report;

import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Interactive sorting element that references a field.
 */
public class ReferenceElement extends ReportElement implements CellLineFormat {

    /**
     * Creates a new instance.
     *
     * @param report The model
     * @param section The section
     */
    ReferenceElement( ReportEngine2 owner, ReportContainer section ) {
        super( 72, owner, section );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeXml( PrintWriter pw, int indentLevel ) {
        String indent = ReportHelper.getIndent( indentLevel );

        // Properties and the field reference are written one level deeper than the Element tag.
        indentLevel++;
        pw.print( indent + '<' + "Element"
            + ReportXmlWriter.buildAttribute( "type", ReportElement.ElementType2.InteractiveSorting.name() )
            + getPositionAttributes() + ">\n" );
        writeCommonProperties( pw, indentLevel, defaultProperties );
        writeBorderProperties( pw, indentLevel, defaultProperties );

        // The field reference is written only when a field is set; otherwise the tag holds just
        // the common and border properties.
        if( section != null ) {
            //write the field reference
            StringBuilder sb = new StringBuilder();
            ReportXmlWriter.appendFieldReference( sb, indentLevel, section, "field" );//NONNLS
            pw.print( sb );
        }
        pw.print( indent + "</" + "Element" + ">\n" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ElementHandler beginElement( ReportTag tag, String localName, Attributes atts, Map<String,Object> collector )
            throws XmlElementException {
        ReportTag referenceTag = ReportTag.ofName( localName );
        switch( referenceTag ) {
            // The old field stops listing this element as a parent before the new one is assigned
            // and registered; when readFieldByType returns null, the element is left without any
            // field.
            case Reference:
                //read the field reference
                ReportField field = ReportDatabase.readFieldByType( atts, owner );
                //remove old handler
                if( section != null ) {
                    section.removeParent( this );
                }
                section = field;
                //attach new handler
                if( field != null ) {
                    field.addParent( this );
                }
                break;
            default:
                // Any other tag is handled by the superclass, while a Reference tag returns null
                // because it has no nested content to read.
                return super.beginElement( tag, localName, atts, collector );
        }
        return null;
    }

    @Override
    public List<? extends ReportElement2> getChildren2() {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }
}
