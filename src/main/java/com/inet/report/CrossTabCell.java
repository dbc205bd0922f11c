package com.inet.report;

import com.inet.report.biff.ReportXmlUtil;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

public class CrossTabCell implements ElementHandler, Serializable {

  /**
   * The crosstab this cell belongs to.
   */
  private final CrossTab                 crossTab;

  /**
   * Text cells for the crosstab grid cell
   */
  private final ArrayList<TextElement>   cells = new ArrayList<TextElement>();

  /**
   * Creates a grid cell of the crosstab.
   *
   * @param grid The crosstab.
   * @param primaryStyle The primary header.
   * @param secondaryStyle The secondary header.
   */
  CrossTabCell( @Nonnull CrossTab grid, @Nullable CrosstabHeader primaryStyle, @Nullable CrosstabHeader secondaryStyle )
  {
    this.crossTab = grid;
    this.primaryStyle = primaryStyle;
    this.secondaryStyle = secondaryStyle;
  }


  /**
   * Lazily created group element of this grid cell.
   */
  @Deprecated
  private GroupElement                   groupElement;

  private int                            x;

  private int                            y;

  private int                            width;

  private int                            height;

  @Deprecated
  @Nonnull
  GroupElement getBuilder()
  {
    // The group element is created on first use, and later calls return the same instance.
    if( groupElement == null )
    {
      groupElement = new GroupElement( this, crossTab.owner, (ReportContainer)crossTab.getParent(), crossTab );
    }
    return groupElement;
  }

  @Nonnull
  public TextElement getCell( int index )
  {
    // An index outside 0 to getCellCount() - 1 throws IndexOutOfBoundsException.
    return cells.get( index );
  }

  /**
   * Returns the number of text cells for the grid cell.
   */
  public int getCellCount()
  {
    return cells.size();
  }

  /**
   * Returns the x position.
   *
   * @return X position in the grid
   */
  public int getX()
  {
    return x;
  }

  /**
   * Returns the y position.
   *
   * @return Y position in the grid
   */
  public int getY()
  {
    return y;
  }

  /**
   * Returns the width.
   *
   * @return The width.
   */
  public int getWidth()
  {
    return width;
  }

  /**
   * Returns the height.
   *
   * @return The height.
   */
  public int getHeight()
  {
    return height;
  }

  /**
   * Sets the x position of this area.
   *
   * @param x The horizontal position.
   */
  void setX( int x )
  {
    this.x = x;
  }

  /**
   * Sets the y position of this area.
   *
   * @param y The vertical position.
   */
  void setY( int y )
  {
    this.y = y;
  }

  /**
   * Sets the width of this area.
   *
   * @param width The width.
   */
  void setWidth( int width )
  {
    this.width = width;
  }

  /**
   * Sets the height of this area.
   *
   * @param height The height.
   */
  void setHeight( int height )
  {
    this.height = height;
  }

  /**
   * Sets the bounds of the area.
   *
   * @param r x, y, width and height.
   */
  void setBounds( int... r )
  {
    // At least four values are required, or an ArrayIndexOutOfBoundsException is thrown. Any extra
    // values are ignored.
    x = r[0];
    y = r[1];
    width = r[2];
    height = r[3];
  }

  /**
   * Removes the cell at the index position.
   *
   * @param index Index of the cell to be removed.
   */
  void remove( int index )
  {
    // Later cells shift down by one index.
    cells.remove( index );
  }

  /**
   * Adds a new cell for the summary field at the end of the list.
   *
   * @param field The summary field of the new cell.
   * @return Returns the new cell
   */
  @Nonnull
  TextElement addCell( @Nonnull SummaryField field )
  {
    TextElement cell = new TextElement( crossTab.owner, (ReportContainer)crossTab.getParent() );
    cell.setField( field );
    cells.add( cell );

    cell.setBold( true );
    // The orientation decides which dimension gets a fixed default. Horizontal crosstabs fix the
    // width, and vertical ones fix the height.
    if( crossTab.getSettings().isSubdivided() )
    {
      cell.setWidth( 2036 );
    }
    else
    {
      cell.setHeight( 230 );
    }
    // The crosstab listener is notified of later property changes on this cell.
    cell.addPropertyChangeListener( crossTab.getListener() );
    return cell;
  }

  /**
   * Moves the cell in the list.
   *
   * @param oldIndex old index in the list.
   * @param newIndex new index in the list.
   */
  void move( int oldIndex, int newIndex )
  {
    // The new index counts after the removal. For example, with [A, B, C], move(0, 2) gives [B, C,
    // A]. Valid indexes are 0 to size - 1.
    cells.add( newIndex, cells.remove( oldIndex ) );
  }

  /**
   * Adds a cell.
   *
   * @param cell The cell.
   */
  @Deprecated
  void addCell( @Nonnull TextElement cell )
  {
    cells.add( cell );
    // Without a crosstab, the cell is still added, but no listener is registered.
    if (  crossTab == null )
    {
      return;
    }
    cell.addPropertyChangeListener( crossTab.getListener() );
  }

  private CrosstabHeader primaryStyle;

  private CrosstabHeader secondaryStyle;

  /**
   * @return the primaryStyle
   */
  @Nonnull
  public CrosstabHeader getPrimaryStyle()
  {
    return primaryStyle;
  }

  /**
   * @param primaryStyle the primaryStyle to set
   */
  void setPrimaryStyle( @Nonnull CrosstabHeader primaryStyle )
  {
    this.primaryStyle = primaryStyle;
  }

  /**
   * @return the secondaryStyle
   */
  @Nonnull
  public CrosstabHeader getSecondaryStyle()
  {
    return secondaryStyle;
  }

  /**
   * @param secondaryStyle the secondaryStyle to set
   */
  void setSecondaryStyle( @Nonnull CrosstabHeader secondaryStyle )
  {
    this.secondaryStyle = secondaryStyle;
  }

  /**
   * The list of attributes for the CrossTabCell.
   */
  static enum CellAttribute
  {
    DefaultAttribute, MarginX, MarginY;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isDomCapture()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleNode( Node node, Map<String, Object> context ) throws XmlElementException
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleText( String text, Map<String, Object> context )
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ElementHandler beginElement( ReportTag parent, String parentLocalName, Attributes attributes, Map<String, Object> context ) throws XmlElementException
  {
    // Children of the common, border and hyperlink property tags are skipped. Children of
    // CrossTabCellProperties carry the margin values, and the tag name is the attribute name.
    if( parent != null )
    {
      switch( parent )
      {
        case CommonProperties:
        case BorderProperties:
        case HyperlinkProperties:
          return null;
        case CrossTabCellProperties:
          applyAttribute( parentLocalName, attributes );
          return null;
      }
    }
    switch( ReportTag.ofName( parentLocalName ) )
    {
      case Element:
        // The n-th Element child gets the n-th summary field of the crosstab, because cells.size()
        // is the count before this add. The XML order of cell elements must therefore match the
        // order of the summary fields.
        TextElement cell = addCell( crossTab.getCells().getElement( cells.size() ) );
        // as a cell made by the crosstab, it keeps its summary field when the field reference is read
        cell.measured = true;
        // The cell starts non-bold, so the attributes applied next decide whether it is bold.
        cell.setBold( false ); // addCell sets the cell to bold by default, the format can change it back

        ReportXmlUtil.applyBounds( cell, attributes );
        return cell;
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endElement( ReportTag parent, String parentLocalName, Map<String, Object> context ) throws XmlElementException
  {
  }

  /**
   * Applies the attribute value to this cell. Only the first cell of the crosstab stores the margins.
   * 
   * @param attributeName The name of the attribute.
   * @param attributes The attributes holding the value.
   */
  void applyAttribute( String attributeName, @Nonnull Attributes attributes )
  {
    // Margins live in the crosstab settings that all cells share. Only the first cell applies
    // them, so the copies written by every other cell are ignored on reading.
    if( crossTab.getCells().getCellGroup( 0 ) != this )
    {
      return;
    }
    String attributeValue = attributes.getValue( "value" );
    if( attributeValue == null )
    {
      return;
    }

    CellAttribute attr;
    try
    {
      // Unknown attribute names fall back to DefaultAttribute, which the switch below ignores.
      attr = CellAttribute.valueOf( attributeName );
    }
    catch( IllegalArgumentException ex )
    {
      attr = CellAttribute.DefaultAttribute;
    }
    switch( attr )
    {
      case MarginX:
        // A non-numeric value throws NumberFormatException, which is not caught here.
        crossTab.getSettings().setPaddingX( Integer.parseInt( attributeValue ) );
        break;
      case MarginY:
        crossTab.getSettings().setPaddingY( Integer.parseInt( attributeValue ) );
        break;
    }
  }

  /**
   * Write the cross tab cell properties.
   *
   * @param out The writer.
   * @param indent The indent.
   */
  void writeCrossTabProperties( PrintWriter out, int indent )
  {
    String ind = ReportHelper.getIndent( indent );
    indent++;
    StringBuilder result = new StringBuilder();
    ReportXmlWriter.appendValueElement( result, indent, CellAttribute.MarginX.name(), ReportXmlWriter.intToString( crossTab.getSettings().getPaddingX() ) );
    ReportXmlWriter.appendValueElement( result, indent, CellAttribute.MarginY.name(), ReportXmlWriter.intToString( crossTab.getSettings().getPaddingY() ) );
    // The wrapper element is written only if at least one margin element was appended.
    if( result.length() > 0 )
    {
      out.print( ind + "<" + "CrossTabCellProperties" + ">\n" );
      out.print( result.toString() );
      out.print( ind + "<" + "/" + "CrossTabCellProperties" + ">\n" );
    }
  }

  /**
   * Write xml export of a text element cell.
   *
   * @param out The writer.
   * @param indent The indent.
   */
  void writeXml( PrintWriter out, int indent )
  {
    String ind = ReportHelper.getIndent( indent );
    indent++;
    StringBuilder begin = new StringBuilder();
    begin.append( ind );
    begin.append( "<" );
    begin.append( "Element" );
    begin.append( ReportXmlWriter.buildAttribute( "type", "CrosstabCell" ) );
    // The count is the number of text cells written below.
    begin.append( ReportXmlWriter.buildAttribute( "count", ReportXmlWriter.intToString( cells.size() ) ) );
    begin.append( ReportXmlWriter.buildAttribute( "x_position", ReportXmlWriter.intToString( getX() ) ) );
    begin.append( ReportXmlWriter.buildAttribute( "y_position", ReportXmlWriter.intToString( getY() ) ) );
    begin.append( ReportXmlWriter.buildAttribute( "width", ReportXmlWriter.intToString( getWidth() ) ) );
    begin.append( ReportXmlWriter.buildAttribute( "height", ReportXmlWriter.intToString( getHeight() ) ) );
    begin.append( ">\n" );
    out.print( begin.toString() );
    // Properties are written before the cell elements, so they come first when the file is read
    // back.
    writeCrossTabProperties( out, indent );
    for( int i = 0; i < cells.size(); i++ )
    {
      cells.get( i ).writeXml( out, indent );
    }
    out.print( ind + "<" + "/" + "Element" + ">\n" );
  }
}
