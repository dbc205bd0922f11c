package com.inet.report;

import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A ElementCopy object is a part of a paragraph element and forwards the
 * alignment settings to it.
 */
public class ElementCopy extends FormatProperties
{

  private static final long serialVersionUID = 6031485721122637030L;

  /**
   * The element this copy belongs to.
   */
  Paragraph source;

  ElementCopy( Paragraph copied, ReportEngine2 creator )
  {
    // The copy lives in the paragraph's parent container and is always sized automatically.
    super( 60, creator, copied.parentContainer );
    autoSized = true;
    source = copied;
  }

  /**
   * Returns the element this copy belongs to.
   *
   * @return the source element
   */
  public Paragraph getSource()
  {
    return source;
  }

  @Override
  public String paramString()
  {
    return super.paramString() + "\n@ index " + String.valueOf( computeIndex() ) + " of " + source.paramString();
  }

  @Override
  public int computeIndex()
  {
    // This returns the position of this copy in source.parts, compared by identity. It gives -1
    // without a source, without parts, or when the copy is not listed. paramString prints this
    // value as the index.
    if ( source == null )
      return -1;
    if ( source.parts == null )
      return -1;
    for ( int i = 0; i < source.parts.length; i++ )
    {
      if ( source.parts[i] == this )
        return i;
    }
    return -1;
  }

  /**
   * Write the settings of this element into the report XML.
   * <p>
   *
   * @param out will contain the field definition in XML format at return.
   * @param indent the indentation value for an optimal visual tree formatting.
   *          This value is increment when writing a sublevel definition
   */
  @Override
  void writeXml( final PrintWriter out, int indent )
  {
    final String prefix = ReportHelper.getIndent( indent++ );
    // The start tag carries only the type, with no position attributes.
    out.print( prefix + '<' + "Element"
        + ReportXmlWriter.buildAttribute( "type", getTypeName() ) + ">\n" );
    writeFontProperties( out, indent );
    writeFormatProperties( out, indent );
    if ( section != null )
    {
      final StringBuilder linePart = new StringBuilder();
      ReportXmlWriter.appendFieldReference( linePart, indent, section, "field" );
      out.print( linePart );
    }
    out.print( prefix + "</" + "Element" + ">\n" );
  }

  /**
   * On exit the field list is notified about the field of this element.
   */
  @Override
  public void exit()
  {
    super.exit();
    owner.getReportOptions().fireFieldChanged( getSection(), 2 );
  }

  /**
   * Implement {@link ElementHandler#beginElement(ReportTag, String, Attributes, Map)}
   * to read the field reference of this element.
   *
   * @param inside the enclosing name space
   * @param element the name of the element
   * @param attributes the XMl attributes of the new element
   * @throws XmlElementException object is invalid
   * @param helperMap data exchange map to further communication with parent levels
   * @return the handler for the element or null
   */
  @Override
  public ElementHandler beginElement( final ReportTag inside, final String element, final Attributes attributes,
      final Map<String, Object> helperMap ) throws XmlElementException
  {
    final String ref = "";
    ReportTag reportTag = ReportTag.ofName( element );
    switch ( reportTag )
    {
      case Reference:
        // The field is read before the namespace is looked at. Inside a namespace, a tag without a
        // value attribute stops here. Otherwise the tag is also passed to the super class, and the
        // handler it returns is discarded.
        setSection( ReportDatabase.readFieldByType( attributes, owner ) );
        if ( inside != null )
        {
          if ( attributes.getValue( "value" ) == null )
            return null;
          switch ( inside )
          {
            default:
              super.beginElement( inside, element, attributes, helperMap );
              break;
          }
          return null;
        }
        break;
      default:
        return super.beginElement( inside, element, attributes, helperMap );
    }
    return null;
  }

  /**
   * Implements {@link ElementHandler#endElement(ReportTag, String, Map)} and
   * creates a placeholder field if no field reference was read.
   *
   * @param inside the enclosing name space
   * @param element the name of the element
   * @throws XmlElementException object is invalid
   * @param helperMap map for helper objects during parsing process
   */
  @Override
  public void endElement( final ReportTag inside, final String element, final Map<String, Object> helperMap )
      throws XmlElementException
  {
    // A placeholder field is left when no reference was read, so the field is never null after
    // parsing.
    if ( section == null )
      section = new ReportDatabase.UnknownField();
    super.endElement( inside, element, helperMap );
  }

  /**
   * Link direct to the alignment property of the main paragraph.
   *
   * @return the alignment of the main paragraph.
   */
  @Override
  public int getAlignment()
  {
    // Alignment and its formula live only on the paragraph. Setting them through any copy changes
    // the paragraph and everything reading from it.
    return source.getAlignment();
  }

  /**
   * Link direct to the formula that gets the alignment property of the main
   * paragraph.
   *
   * @return the formula of the main paragraph
   */
  @Override
  public PropertyFormula getDefaultFormula()
  {
    return source.getDefaultFormula();
  }

  /**
   * Link direct to the alignment property of the main paragraph.
   *
   * @param align the new alignment
   */
  @Override
  public void setAlignment( final int align )
  {
    source.setAlignment( align );
  }

  /**
   * Link direct to the formula that gets the alignment property of the main
   * paragraph.
   *
   * @param sourceForAlignment the formula to set on the main paragraph
   */
  @Override
  public void setDefaultFormula( final PropertyFormula sourceForAlignment )
  {
    source.setDefaultFormula( sourceForAlignment );
  }

  @Override
  public List<? extends ReportElement2> getChildren2()
  {
    // Element Copies have no children
    return null;
  }

}
