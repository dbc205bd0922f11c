/*
 * Ties a report element to one subreport of its parent engine by numeric id, and reads and writes
 * that link as XML. Writing runs writeXml, then the common, border, subreport, link, font and text
 * sections. Reading goes through beginElement, which hands subreport tags to parseProperties and
 * makes a SubreportLink for each link tag. copy() sets state to 1 so that writeProperties writes a
 * copy reference and the subreport content is stored in ResourceStore. parseProperties later reads
 * that reference back. The links array belongs to this element, and enter and exit pass on to
 * every link in it.
 */
package com.inet.report;

import com.inet.lib.collections.StringIntMap;
import com.inet.report.cache3.AttributeMap;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportParser;
import com.inet.report.export.ReportTag;
import com.inet.report.export.ResourceStore;
import com.inet.report.export.XmlElementException;
import com.inet.report.export.ZipReportFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Report element that embeds a subreport. It holds the links between the main report and the subreport,
 * the on-demand settings and the text orientation of the element.
 */
public class ChartGroup extends BaseFontElement implements SectionContainer,Linkable,TextOrientable,CellLineFormat
{

  private static final long serialVersionUID = 5651273162968888994L;

  /**
   * Engine that owns this element; getReportContext searches its subReports list for subreportId.
   */
  ReportEngine2 parent;

  /**
   * Set lazily by getReportContext on the first successful lookup and reused after that.
   */
  ReportEngine2 subreport;

  /**
   * Formula attached under property index 1200; setFormulaByProperty sends that index back to
   * setFirstLink.
   */
  PropertyFormula onDemandLinkLabel;

  /**
   * Formula attached under property index 1084, which setFormulaByProperty sends to setSecondLink.
   */
  PropertyFormula onDemandTabLabel;

  /**
   * Matched against ReportEngine2.id of the parent's subreports; set from XML by setProperty(1085)
   * or parseProperties.
   */
  int subreportId;

  /**
   * Exposed through setHidden2 and isHidden2, and written only when it differs from the default
   * stored under 1083.
   */
  boolean onDemand;

  /**
   * Whether the subreport is suppressed if it is blank.
   */
  private boolean suppressIfBlank;

  /**
   * Either null or an array that is replaced by a new array, one element longer or shorter, on
   * each add or remove.
   */
  SubreportLink[] links;

  transient int cachedIndex;

  /**
   * Validated by TextPropertyUtil in setGlyphOrientation; its formula is attached under 1110.
   */
  private int glyphOrientation = 0;

  private int textRotation;

  private PropertyFormula glyphOrientationFormula;

  private PropertyFormula textRotationFormula;

  /**
   * Defaults used to skip writing unchanged common, border and on-demand values; they start from
   * the inherited defaultProperties and then override a few keys.
   */
  private static final AttributeMap propertyDefaults = new AttributeMap();
  static
  {
    propertyDefaults.putAll( defaultProperties );
    propertyDefaults.put( 1004, Boolean.TRUE );
    propertyDefaults.put(1069, new Integer(1));
    propertyDefaults.put(1070, new Integer(1));
    propertyDefaults.put(1071, new Integer(1));
    propertyDefaults.put(1072, new Integer(1));
  }

  transient boolean dirty;

  /**
   * Is 0 normally and 1 only during copy(); writeProperties resets it after writing the copy
   * reference, and copy's finally block resets it again if writing throws.
   */
  private int state = 0;

  /**
   * Type code 39 goes to the superclass; a temporary element can grow and gets a border width of 1
   * on all four sides.
   */
  ChartGroup( ReportEngine2 parent, ReportContainer container, boolean temporary )
  {
    super( 39, parent, container );
    if( temporary )
    {
      canGrow = true;
      leftBorder = 1;
      rightBorder = 1;
      topBorder = 1;
      bottomBorder = 1;
    }
    this.parent = parent;

  }

  /**
   * 
   * {@inheritDoc}
   */
  @Override
  public Object copy() throws ReportException2
  {
    // The copy is the element serialized as UTF-8 XML bytes; the referenced subreport is zipped
    // into ResourceStore so that parsing the copy can reload it.
    try
    {
      // state 1 makes writeProperties write a reference to the stored subreport
      state = 1;

      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      OutputStreamWriter os = new OutputStreamWriter( bo, "UTF8" );
      PrintWriter pw = new PrintWriter( os );
      this.writeXml( pw, 0 );
      // The PrintWriter and OutputStreamWriter buffer their output, so without this flush the byte
      // array could miss the end of the XML.
      pw.flush();

      ReportEngine engine = getReportContext();
      ResourceStore.zipSubReport( engine, engine.reportData.id );

      return bo.toByteArray();
    }
    catch( IOException e )
    {
      throw new ReportIOException( e );
    }
    finally
    {
      state = 0;
    }
  }

  /**
   * 
   * {@inheritDoc}
   */
  @Override
  public ReportEngine getReportContext()
  {
    // Linear search over the parent's subreports without an early break, so when ids repeat the
    // last match wins; for ids [3, 5] and subreportId 5 the second entry is cached.
    if( subreport == null )
    {
      for( int i = 0; i < parent.subReports.size(); i++ )
      {
        ReportEngine2 sub = parent.subReports.get( i );
        if( sub.id == subreportId )
        {
          subreport = sub;
        }
      }
    }
    // Stays null when no subreport has the id, and the next call searches again.
    if( subreport == null )
      return null;

    return subreport.getDocument();
  }

  /**
   * Creates a link between a parameter field and a subreport field and adds it to this element.
   * 
   * @param params the parameter field of the link
   * @param fields the subreport field of the link
   * @return the {@link SubreportLink}
   * @throws ReportException2 if the link could not be set
   */
  public SubreportLink createLink( ReportField params, ReportField fields ) throws ReportException2
  {
    // Defaults lookupIfEntered to true.
    return createLink( params, fields, true );
  }

  /**
   * Creates a link between a parameter field and a subreport field and adds it to this element.
   * 
   * @param params the parameter field of the link
   * @param field the subreport field of the link
   * @param lookupIfEntered passed on when the parameter field is set
   * @return the {@link SubreportLink}
   * @throws ReportException2 if the link could not be set
   */
  public SubreportLink createLink( ReportField params, ReportField field, boolean lookupIfEntered ) throws ReportException2
  {
    SubreportLink link = new SubreportLink( this );
    link.setParameterField( params, lookupIfEntered );
    link.setSubreportField( field );
    appendLink( link );
    return link;
  }

  /**
   * Shared by createLink and XML parsing; with two links it builds a length-3 array and puts the
   * new link at index 2.
   */
  private void appendLink( SubreportLink link )
  {
    if( links == null || links.length == 0 )
    {
      links = new SubreportLink[1];
      links[0] = link;
    }
    else
    {
      SubreportLink[] full = new SubreportLink[links.length + 1];
      System.arraycopy( links, 0, full, 0, links.length );
      full[links.length] = link;
      links = full;
    }
  }

  /**
   * Removes a link from this element.
   * 
   * @param index of the link which should be removed.
   */
  public void removeLink( int index )
  {
    // An out-of-range index is ignored rather than reported.
    if( index < 0 || index >= links.length )
      return;

    // The removed link is exited and detached from its subreport before the array drops it.
    SubreportLink remove = links[index];
    remove.exit();
    remove.setSubreport( null );

    // For length 4 and index 1: entry 0 is copied, then old entries 2 and 3 move to positions 1
    // and 2 (full.length - index = 2 entries).
    SubreportLink[] full = new SubreportLink[links.length - 1];
    System.arraycopy( links, 0, full, 0, index );
    System.arraycopy( links, index + 1, full, index, full.length - index );
    links = full;
  }

  /**
   * Gets the link at position index.
   * 
   * @param index position of link.
   * @return the link
   */
  public SubreportLink getLink( int index )
  {
    // No bounds check, so a bad index throws as the array access does.
    return links[index];
  }

  /**
   * Gets number of Links.
   * 
   * @return number of links
   */
  public int getLinkCount()
  {
    return links == null ? 0 : links.length;
  }

  /**
   * Writes nothing at all when there are no links, so no empty SubreportLinks wrapper appears;
   * each link writes itself one indent deeper.
   */
  private void writeLinks( PrintWriter writer, int intend )
  {
    if( links != null && links.length > 0 )
    {
      String vorschub = ReportHelper.getIndent( intend );
      intend++;
      writer.print( vorschub + "<" + "SubreportLinks" + ">\n" );
      for( int i = 0; i < links.length; i++ )
      {
        links[i].writeXml( writer, intend );
      }
      writer.print( vorschub + "<" + "/" + "SubreportLinks" + ">\n" );

    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setHidden2( boolean hidden )
  {
    onDemand = hidden;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isHidden2()
  {
    return onDemand;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setFormat( String text )
  {
    // The first call creates a type-3 formula whose name carries the subreportId suffix; later
    // calls change only its text and restore the valueType saved before setName2.
    if( onDemandLinkLabel == null )
    {
      PropertyFormula pf = PropertyFormula.createPropertyFormula( parent, "on demand link label" + subreportId, text, 3 );

      onDemandLinkLabel = attachFormula( pf, 1200, "on demand link label" );
    }
    else
    {
      int vt = onDemandLinkLabel.valueType;
      onDemandLinkLabel.setName2( text );
      onDemandLinkLabel.valueType = vt;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setFirstLink( PropertyFormula pf )
  {
    // The old formula is cleared before the new one is attached under 1200, so only one link-label
    // formula stays attached.
    PropertyFormula.clearField( onDemandLinkLabel );
    onDemandLinkLabel = attachFormula( pf, 1200, "on demand link label" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PropertyFormula getFirstLink()
  {
    return onDemandLinkLabel;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setSecondFormat( String text )
  {
    // Same scheme as setFormat, but for the tab label under property index 1084.
    if( onDemandTabLabel == null )
    {
      PropertyFormula pf = PropertyFormula.createPropertyFormula( parent, "on demand tab label" + subreportId, text, 3 );
      onDemandTabLabel = attachFormula( pf, 1084, "on demand tab label" );
    }
    else
    {
      int vt = onDemandTabLabel.valueType;
      onDemandTabLabel.setName2( text );
      onDemandTabLabel.valueType = vt;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setSecondLink( PropertyFormula pf )
  {
    PropertyFormula.clearField( onDemandTabLabel );
    onDemandTabLabel = attachFormula( pf, 1084, "on demand tab label" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PropertyFormula getSecondLink()
  {
    return onDemandTabLabel;
  }

  final static String copySubIdKey = "KEY_COPY_SUB_ID";

  /**
   * Maps the subreport field type names to their numeric codes in the shared lookup map.
   */
  static void registerTypeNames( StringIntMap map )
  {
    map.put( "subreportField", 4127 );
    map.put( "subreportFieldType", 41271 );
  }

  /**
   * 
   * {@inheritDoc}
   */
  @Override
  public List<PropertyFormula> getFormulas()
  {
    // Extends the inherited formula list with the link-label and tab-label formulas.
    List<PropertyFormula> list = super.getFormulas();
    list.add( getFirstLink() );
    list.add( getSecondLink() );
    return list;
  }

  enum SubreportProperty
  {
    Id, OnDemand, PropertyFormula, SuppressIfBlank
  };

  /**
   * Child elements are first collected in a StringBuilder so that the SubreportProperties wrapper
   * is written only around non-empty content.
   */
  void writeProperties( PrintWriter pw, int intend )
  {
    String vorschub = ReportHelper.getIndent( intend );
    intend++;
    StringBuilder sb = new StringBuilder();
    if( state == 1 )
    {
      state = 0;
      // copy: refer to the subreport by its identity hash
      ReportEngine report = getReportContext();

      // The identity hash of the resolved subreport becomes the copy key; parseProperties passes
      // it to ResourceStore.getSubDir to find the stored content.
      int copyId = System.identityHashCode( report );

      sb.append( vorschub + "<" );
      sb.append( SubreportProperty.Id.name() );
      ReportXmlWriter.appendAttribute( sb, "value", String.valueOf( subreportId ) );
      ReportXmlWriter.appendAttribute( sb, "copy", String.valueOf( copyId ) );
      sb.append( "/>\n" );
    }
    else
    {
      // Outside a copy, only the plain id is written as a value element.
      ReportXmlWriter.appendValueElement( sb, intend, SubreportProperty.Id.name(), ReportXmlWriter.intToString( subreportId ) );

    }

    if( !propertyDefaults.equalsBoolean( 1083, onDemand ) )
    {
      ReportXmlWriter.appendValueElement( sb, intend, SubreportProperty.OnDemand.name(), ReportXmlWriter.printBoolean( onDemand ) );
    }

    if( onDemandLinkLabel != null )
    {
      onDemandLinkLabel.savePropertyFormula( sb, intend, "on demand link label" );
    }
    if( onDemandTabLabel != null )
    {
      onDemandTabLabel.savePropertyFormula( sb, intend, "on demand tab label" );
    }

    // Written only when true, because a missing element leaves the field at false when reading.
    if( suppressIfBlank )
    {
      ReportXmlWriter.appendValueElement( sb, intend, SubreportProperty.SuppressIfBlank.name(), ReportXmlWriter.printBoolean( suppressIfBlank ) );
    }

    if( sb.length() > 0 )
    {
      pw.print( vorschub + "<" + "SubreportProperties" + ">\n" );
      pw.print( sb.toString() );
      pw.print( vorschub + "<" + "/" + "SubreportProperties" + ">\n" );
    }
  }

  /**
   * Sets the on-demand flag or the subreport id from its text value.
   */
  void setProperty( int feld, String text )
  {
    // Keys other than 1083 and 1085 are ignored; a non-numeric id makes parseInt throw
    // NumberFormatException.
    switch( feld )
    {
      case 1083:
        onDemand = Boolean.valueOf( text );
        break;

      case 1085:
        subreportId = Integer.parseInt( text );
        break;

      default:
        break;
    }
  }

  @Override
  void writeXml( PrintWriter os, int intend )
  {
    // Properties are written before links and fonts, and any element text is written last as CDATA
    // inside the Element tag.
    String vorschub = ReportHelper.getIndent( intend );
    intend++;
    os.print( vorschub + "<" + "Element" + ReportXmlWriter.buildAttribute( "type", getTypeName() ) + getPositionAttributes() + ">\n" );

    writeCommonProperties( os, intend, propertyDefaults );

    writeBorderProperties( os, intend, propertyDefaults );

    writeProperties( os, intend );

    writeLinks( os, intend );

    writeFontProperties( os, intend );

    TextPropertyUtil.writeTextProperties( this, os, intend );

    if( text != null )
    {
      os.print( vorschub + ReportXmlWriter.cdataText( text ) + "\n" );
    }

    os.print( vorschub + "<" + "/" + "Element" + ">\n" );
  }

  /**
   * 
   * {@inheritDoc}
   */
  @Override
  void setFormulaByProperty( PropertyFormula zw )
  {
    // Sends a parsed formula to its property setter by index; indexes not handled here go to the
    // superclass.
    int properties = zw.propertyIndex;
    switch( properties )
    {
      case 1200 :
    	  setFirstLink( zw );
    	  break;
      case 1084:
    	  setSecondLink( zw );
    	  break;

      case 1009 :
    	  setTextRotationProperty( zw );
    	  break;
    	  
      case 1110 :
      	  setGlyphOrientationProperty( zw );
      	  break;
    	  
      default :
    	  super.setFormulaByProperty( zw );
    }
  }

  /**
   * 
   * {@inheritDoc}
   */
  @Override
  public final void enter()
  {
    // The element enters first, then each link in array order; exit below uses the same order.
    super.enter();
    if( links != null )
    {
      for( int i = 0; i < links.length; i++ )
      {
        links[i].enter();
      }
    }
  }

  /**
   * 
   * {@inheritDoc}
   */
  @Override
  public final void exit()
  {
    super.exit();
    if( links != null )
    {
      for( int i = 0; i < links.length; i++ )
      {
        links[i].exit();
      }
    }
  }

  @Override
  public int getGlyphOrientation()
  {
    return glyphOrientation;
  }

  @Override
  public void setGlyphOrientation( int glyphOrientation )
  {
    // The value is checked by TextPropertyUtil before it is stored.
    TextPropertyUtil.validateGlyphOrientation( glyphOrientation);
    
    this.glyphOrientation = glyphOrientation;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setGlyphOrientationProperty( PropertyFormula pf )
  {
	  PropertyFormula.clearField( this.glyphOrientationFormula );
	  this.glyphOrientationFormula = attachFormula( pf, 1110, "glyph orientation" );  
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public PropertyFormula getGlyphOrientationProperty()
  {
	  return this.glyphOrientationFormula;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void setTextRotation( int textRotation )
  {
    // Checked by TextPropertyUtil before it is stored, like glyph orientation.
    TextPropertyUtil.validateTextRotation( textRotation);
    
    this.textRotation = textRotation;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getTextRotation()
  {
    return textRotation;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PropertyFormula getTextRotationProperty()
  {
	  return this.textRotationFormula;  
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setTextRotationProperty( PropertyFormula pf )
  {
	  // Clears the previous rotation formula before attaching the new one under 1009.
	  PropertyFormula.clearField( this.textRotationFormula );
	  this.textRotationFormula = attachFormula( pf, 1009, "text rotation" );	  
  }
  
  
  /**
   * Returns whether the subreport is suppressed if it is blank.
   * @return true if the subreport is suppressed if it is blank
   */
  @Override
  public boolean isLinked()
  {
    return suppressIfBlank;
  }

  /**
   * Sets whether the subreport is suppressed if it is blank.
   * @param flag true to suppress the subreport if it is blank
   */
  @Override
  public void setLinked( boolean flag )
  {
    suppressIfBlank = flag;
  }

  @Override
  public ElementHandler beginElement( ReportTag tag, String name, Attributes attribute, Map<String, Object> params ) throws XmlElementException
  {
    // A tag not recognized by the caller arrives as null and yields no child handler.
    ElementHandler child = null;

    if( tag == null )
    {
      return child;
    }

    switch( tag )
    {
      case CommonProperties :
      case BorderProperties :
      case HyperlinkProperties :
      case FontProperties :
        child = super.beginElement( tag, name, attribute, params );
        // falls through to the text property handling

      case TextProperties :
        // For the fall-through tags, a PropertyFormula child replaces the superclass result; any
        // other name is also offered to the text property parser.
        if( name.equals( ReportTag.PropertyFormula.name() ) )
        {
          child = super.beginElement( tag, name, attribute, params );
        }
        else
        {
          TextPropertyUtil.parseTextProperty( this, name, attribute );
        }
        break;

      case SubreportProperties :
        child = parseProperties( tag, name, attribute, params );
        break;

      // Each link is appended right away and returned as the handler, so its own nested elements
      // fill it in.
      case SubreportLinks :
        if( ReportTag.SubreportLink.name().equals( name ) )
        {
          child = new SubreportLink( this );
          appendLink( (SubreportLink)child );
        }

        break;

      default :
        break;
    }
    return child;
  }

  /**
   * Uses the text as title of the subreport.
   */
  @Override
  public void handleText( String text, Map<String, Object> params )
  {

    // A ReportException2 from setting the title is printed and swallowed, so parsing goes on.
    try
    {
      getReportContext().setReportTitle( text );
    }
    catch( ReportException2 e )
    {
      ReportHelper.printStackTrace( e );
    }
  }

  @Override
  public void endElement( ReportTag tag, String name, Map<String, Object> params ) throws XmlElementException
  {

  }

  /**
   * Handles one child of SubreportProperties; an unknown name makes valueOf throw and the element
   * is skipped by returning null.
   */
  private ElementHandler parseProperties( ReportTag tag, String name, Attributes attributes, Map<String, Object> params ) throws XmlElementException
  {
    SubreportProperty key;
    try
    {
      key = SubreportProperty.valueOf( name );
    }
    catch( Exception e )
    {
      return null;
    }
    ElementHandler child = null;
    switch( key )
    {
      case Id :
        String id = attributes.getValue( "value" );
        try
        {
          int subId = Integer.valueOf( id );
          ReportEngine report = getReportContext();

          // A copy attribute means the XML came from copy(): the subreport is reloaded from the
          // ResourceStore directory for that copy key with a new parser. In this branch
          // subreportId and reportData.id are left unchanged.
          String copyIdStr = attributes.getValue( "copy" );
          if( copyIdStr != null )
          {
            int copyId = Integer.parseInt( copyIdStr );
            URL url = ResourceStore.getSubDir( copyId ).toURI().toURL();
            ZipReportFile rfr = new ZipReportFile( url );
            rfr.fillSubMetadata( report.getReportDefinition(), subId );
            report.setDefaultProperties( rfr.getSubMetaProperties( subId ) );
            byte[] content = rfr.getSubContent( subId );
            ReportParser rp = ReportParser.create();
            Map<String, Object> paramMap = rp.getParams();
            paramMap.put( "KEY_RF_READER", rfr );
            // The parser gets its own reader under KEY_RF_READER and the source id under
            // copySubIdKey.
            paramMap.put( copySubIdKey, new Integer( subId ) );
            rp.parseReport( report, ReportTag.Report, content );
          }
          else
          {
            // Normal load: both ids are taken from the attribute, and the content comes from the
            // zip reader that the surrounding parse put under KEY_RF_READER.
            report.reportData.id = subId;
            subreportId = subId;
            ZipReportFile rfr = (ZipReportFile)params.get( "KEY_RF_READER" );

            rfr.fillSubMetadata( report.getReportDefinition(), subId );
            report.setDefaultProperties( rfr.getSubMetaProperties( subId ) );
            byte[] content = rfr.getSubContent( subId );
            // The nested parser gets a copy of the params map, so entries it adds stay out of the
            // outer parse.
            Map<String, Object> params2 = new HashMap<String, Object>( params );
            new ReportParser( params2 ).parseReport( report, ReportTag.Report, content );
          }

        }
        catch( ReportException2 e )
        {
          throw new XmlElementException( name, attributes, e.getMessage(), e.errorCode );
        }
        catch( IOException e )
        {
          throw new XmlElementException( name, attributes, e.getMessage(), 0 );
        }
        break;
      case OnDemand :
        // A missing value attribute gives parseBoolean(null), which is false.
        onDemand = Boolean.parseBoolean( attributes.getValue( "value" ) );
        break;

      case PropertyFormula :
        // A parsed formula whose propertyType names neither label is still returned as the child
        // but is not attached here.
        PropertyFormula pfo = (PropertyFormula)super.beginElement( tag, name, attributes, null );
        if( pfo != null )
        {
          String propertyType = attributes.getValue( "propertyType" );
          if( "on demand link label".equals( propertyType ) )
          {
            setFirstLink( pfo );
          }
          else if( "on demand tab label".equals( propertyType ) )
          {
            setSecondLink( pfo );
          }
          child = pfo;
        }
        break;
      case SuppressIfBlank :
        suppressIfBlank = Boolean.parseBoolean(attributes.getValue("value"));
        break;
      default :
        break;
    }
    return child;
  }

  /**
   * 
   * {@inheritDoc}
   */
  @Override
  public List<? extends ReportElement2> getChildren2()
  {
	  // This element exposes no child elements.
	  return null;
  }
}
