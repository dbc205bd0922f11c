/*
 * Holds an area's ordered array of report sections and keeps it consistent while sections are
 * added, removed, merged and reordered. When a section changes, it also repoints or deletes the
 * linked elements that refer to that section in every group's header and footer. The owning
 * engine's groups locate the area: findContainer and computeIndex scan owner.getGroups() by
 * identity, so both need an area that is attached to an owner. Lifecycle and formula calls such as
 * enter, exit, resetEvaluation and renameFormulaField run on the area first and then on each
 * section. For the rpt XML format, writeArea emits the area with its properties and sections, and
 * beginElement and endElement rebuild them, numbering Section tags per engine through the shared
 * cache map.
 */
package com.inet.report;

import com.inet.report.biff.ReportXmlUtil;
import com.inet.report.cache3.AttributeMap;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;
import com.inet.report.error.ErrorCode;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class Area2 extends SectionFormat
{

  /**
   * Sections in display order; null before the first addSection. getSection, getSectionCount and
   * exit treat null as zero sections, while indexOfSection, writeArea and the link helpers
   * dereference it directly.
   */
  ReportContainer[] sections;

  private static final AttributeMap ATTRIBUTE_MAP = new AttributeMap();

  Area2( int type, ReportEngine2 owner )
  {
    super( type, owner );
  }

  public Object getParent()
  {
    return findContainer();
  }

  /**
   * Returns the absolute index of this area within the report engine.
   * 
   * @return absolute index of area
   */
  @Override
  public int computeIndex()
  {
    if( owner != null )
    {
      int t = getType();
      if( t < 5 )
      {
        return t;
      }
      // Types below 5 are their own index. Higher indices are handed out in pairs over the groups,
      // starting at group 2 when the outermost group is active and at group 1 otherwise. The first
      // group scanned gives header 5 and footer 6, the next gives header 7 and footer 8, and so
      // on.
      int retval = 5;
      for( int i = owner.isOutermostActive() ? 2 : 1; i < owner.getGroups().length; i++ )
      {
        if( owner.getGroups()[i].header == this )
        {
          return retval;
        }
        retval++;
        if( owner.getGroups()[i].footer == this )
        {
          return retval;
        }
        retval++;
      }
      throw new IllegalStateException( "Area not found in parent engine." );
    }
    throw new IllegalStateException( "Parent engine of area not found." );
  }

  /**
   * Areas have no top line: the style reads as -1, the color reads as null, and both setters
   * ignore their argument.
   */
  @Override
  public int getTopLineStyle()
  {
    return -1;
  }

  @Override
  public PropertyFormula getTopLineColor()
  {
    return null;
  }

  @Override
  public void setTopLineStyle( int style )
  {
    // not supported
  }

  @Override
  public void setTopLineColor( PropertyFormula formula )
  {
    // not supported
  }

  @Override
  public String paramString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append( "Area type:" ).append( getTypeName() ).append( '(' ).append( type ).append( ')' ).append( " sections=(" );
    if( sections != null )
    {
      boolean first = true;
      for( int i = 0; i < sections.length; i++ )
      {
        if( first )
        {
          first = false;
        }
        else
        {
          sb.append( ", " );
        }
        sb.append( sections[i] );
      }
    }
    else
    {
      sb.append( "null" );// NON-NLS
    }
    sb.append( ")" );//NON-NLS
    sb.append( "[index=" );//NON-NLS
    // computeIndex throws IllegalStateException for an area that no group holds, so this string
    // can only be built for an attached area.
    sb.append( computeIndex() );
    sb.append( "]" );//NON-NLS
    return sb.toString();
  }

  /**
   * Suppress or unsuppress the group complete.
   * 
   * @param suppressed true to suppress.
   */
  public void setSuppressed( boolean suppressed )
  {
    // Suppression is expressed through the containing group's keep-together value, -1 when
    // suppressed and 0 otherwise; an area that no group holds is left unchanged.
    AreaPairRenderer group = findContainer();
    int keepTogether = suppressed ? -1 : 0;
    if( group != null )
    {
      group.setKeepTogether( keepTogether );
    }
  }

  /**
   * Find the parent group.
   * 
   * @return Group
   */
  AreaPairRenderer findContainer()
  {
    // Matches by identity against each group's header and footer and returns the first group
    // found; owner must be non-null.
    for( int i = 0; i < owner.getGroups().length; i++ )
    {
      AreaPairRenderer group = owner.getGroups()[i];
      if( group.header == this || group.footer == this )
      {
        return group;
      }
    }
    return null;
  }

  int indexOfSection( ReportContainer container ) throws ReportException2
  {
    // Identity search, so an equal but distinct container is not found; sections must be non-null.
    for( int i = 0; i < sections.length; i++ )
    {
      if( sections[i] == container )
      {
        return i;
      }
    }
    throw ReportExceptions.create( ErrorCode.sectionNotFound );
  }
  
  /**
   * Get the i-th report section.
   * 
   * @param index the section index (must not be negative or great-er than the section count)
   * @return section
   */
  public ReportContainer getSection( int index ) throws IndexOutOfBoundsException
  {
    // A null array counts as zero sections, so any index then throws.
    int count = (sections == null) ? 0 : sections.length;
    if( index < 0 || index >= count )
    {
      throw new IndexOutOfBoundsException( "Section index: " + index + ", Secion count: " + count );
    }
    return sections[index];
  }

  /**
   * Return the actual count of report sections within the Area.
   * 
   * @return section count
   */
  public int getSectionCount()
  {
    return ( sections != null ) ? sections.length : 0;
  }

  /**
   * Add a new report section to the Area. 
   *
   * @return the added section
   */
  public ReportContainer addSection() 
  {
    ReportContainer section = new ReportContainer( type, owner );
    // New sections span the page's printable width and start with a height of 375. For example, a
    // page width of 12000 with left and right margins of 1000 each gives a width of 10000.
    section.width = owner.getDataContext().getPageWidth() - owner.getDataContext().getMarginRight() - owner.getDataContext().getMarginLeft();
    section.height = 375;

    // The array is replaced by a copy one element longer with the new section last, so existing
    // indices keep their sections.
    if( sections == null || sections.length == 0 )
    {
      sections = new ReportContainer[1];
      sections[0] = section;
    }
    else
    {
      int cnt = sections.length;
      ReportContainer[] newSections = new ReportContainer[cnt + 1];
      for( int i = 0; i < cnt; i++ )
      {
        newSections[i] = sections[i];
      }
      newSections[newSections.length - 1] = section;
      sections = newSections;
    }
    try
    {
      // The level index is the new section's position, which is the last slot. A failure is only
      // reported through ReportHelper.error, and the section is still returned.
      section.setLevelIndex( indexOfSection( section ) );
    }
    catch( ReportException2 e )
    {
      ReportHelper.error( e );
    }
    // The engine's element cache is cleared whenever a section is added or removed.
    owner.clearReportElements();
    return section;
  }

  /**
   * Remove a report section. 
   * If the Area contains a single section it is not removeable.
   * Reference elements linking to the removed section beforehand are removed as well.
   * 
   * @param index the index of the section to remove
   * @return the section just removed
   * @throws ReportException2 if the section set is empty or contains a single section
   * @throws IndexOutOfBoundsException if {@code index} is out of range
   */
  public ReportContainer removeSection( int index ) throws ReportException2, IndexOutOfBoundsException
  {
    ReportContainer newSection = null;

    if( sections == null )
    {
      throw ReportExceptions.create( ErrorCode.emptySectionSet );
    }
    
    if( sections.length == 1 )
    {
      throw ReportExceptions.create( ErrorCode.lastSectionNotRemoveable );
    }

    // All checks run before the array is replaced, so a failing call leaves the sections as they
    // were. An empty non-null array passes the first two checks and then fails in getSection.
    newSection = getSection( index );
    
    // Copies every slot except the removed one and shifts later sections down by one: removing
    // index 1 from [A, B, C] gives [A, C].
    ReportContainer[] newSections = new ReportContainer[sections.length - 1];
    for( int i = 0; i < index; i++ )
    {
      newSections[i] = sections[i];
    }
    for( int i = index; i < newSections.length; i++ )
    {
      newSections[i] = sections[i + 1];
    }
    sections = newSections;
    // The removed section's referencing elements are detached first. Then every group's header and
    // footer drops linked elements whose parent is the removed section, and only after that is the
    // engine cache cleared and the section exited.
    newSection.removeElementsReferencingThis();
    for( int i = 0; i < owner.getGroups().length; i++ )
    {
      Area2 area = owner.getGroups()[i].header;
      if( area != null )
      {
        area.removeLinksTo( newSection );
      }
      area = owner.getGroups()[i].footer;
      if( area != null )
      {
        area.removeLinksTo( newSection );
      }
    }
    owner.clearReportElements();
    newSection.exit();
    return newSection;
  }
  
  /**
   * Deletes, from each section of this area, each AbstractSection element whose parent reference
   * is the given section, compared by identity.
   */
  private void removeLinksTo( ReportContainer section )
  {
    for( int i = 0; i < sections.length; i++ )
    {
      if( sections[i].getElementList() != null )
      {
        for( int j = 0; j < sections[i].getElementList().size(); j++ )
        {
          ReportElement re = sections[i].getElementList().get( j );
          if( re instanceof AbstractSection )
          {
            AbstractSection as = (AbstractSection)re;
            if( section == as.getParentRef() )
            {
              sections[i].removeElement( as );
              j--; // the element list got shorter
            }
          }
        }
      }
    }
  }

  /**
   * Repoints each AbstractSection in this area whose parent reference is cur to newSection, and
   * moves its bottom Y down by newSection's height, the same offset mergeSection gives cur's
   * content. The parent reference is cleared before the bottom Y changes and is set to newSection
   * afterwards.
   */
  private void moveLinksTo( ReportContainer newSection, ReportContainer cur )
  {
    for( int i = 0; i < sections.length; i++ )
    {
      if( sections[i].getElementList() != null )
      {
        for( int j = 0; j < sections[i].getElementList().size(); j++ )
        {
          ReportElement re = sections[i].getElementList().get( j );
          if( re instanceof AbstractSection )
          {
            AbstractSection as = (AbstractSection)re;
            if( cur == as.getParentRef() )
            {
              as.setParentRef( null );
              as.setBottomY( as.getBottomY()+newSection.height );
              as.setParentRef( newSection );
            }
          }
        }
      }
    }
  }
  
  /**
   * Appends section index+1 to section index and then removes it. The index must lie between 0 and
   * the second-to-last position, so the set holds at least two sections. All offsets use the upper
   * section's height from before it grows: with heights 500 and 300, an element at y 20 in the
   * lower section lands at y 520, and the merged height becomes 800.
   */
  public void mergeSection( int index )
  {
    if( sections == null )
      throw new IllegalArgumentException( "empty section set" );
    if( (index < 0 ) || (index >= sections.length-1) )
      throw new IllegalArgumentException( "Invalid argument. "+index+" is the last section in set." );

    ReportContainer newSection = sections[index];
    ReportContainer other = sections[index+1];

    ReportElement[] eles = other.getElements();
    for( int i=0; i<eles.length; i++)
    {
      // Lower-section elements are shifted down by the upper section's height so they keep their
      // place; linked sections also move their bottom edge by the same amount.
      eles[i].y += newSection.getHeight();
      
      if( eles[i] instanceof AbstractSection)
      {
        ((AbstractSection)eles[i]).setBottomY( ((AbstractSection)eles[i]).getBottomY()+newSection.getHeight() );
      }
      
      newSection.addElementQuietly(eles[i]);
    }

    // Linked sections in the merged section whose parent was the absorbed section lose that
    // reference and instead grow by the upper section's height.
    eles = newSection.getElements();
    for( int i=0; i<eles.length; i++)
    {
      if( eles[i] instanceof AbstractSection )
      {
        AbstractSection as = (AbstractSection)eles[i];
        if( as.getParentRef() == other )
        {
          as.setParentRef( null );
          as.setHeight( as.getHeight()+ newSection.getHeight() );
        }
      }
    }

    // Links in every area are moved before removeSection runs, because removeSection deletes each
    // AbstractSection still pointing at the removed section.
    for( int i = 0; i < owner.getGroups().length; i++ )
    {
      Area2 area = owner.getGroups()[i].header;
      if( area != null )
      {
        area.moveLinksTo( newSection, other );
      }
      area = owner.getGroups()[i].footer;
      if( area != null )
      {
        area.moveLinksTo( newSection, other );
      }
    }
    
    newSection.height += other.getHeight();
    try
    {
      // Removal failures are only printed. The last-section check cannot trigger here, because the
      // index range already guarantees at least two sections.
      removeSection( index+1 );
    }
    catch( ReportException2 e )
    {
      ReportHelper.printStackTrace(e);
    }
  }

  /**
   * Move a report section within the section set.
   * 
   * @param fromIndex Index of the current position of the section
   * @param toIndex New index position of the section
   */
  public void moveSection( int fromIndex, int toIndex )
  {
    // Rebuilds the array so the section at fromIndex lands at toIndex, and the sections in between
    // shift one slot toward fromIndex's old position. Moving 1 to 3 turns [A, B, C, D] into [A, C,
    // D, B], moving 3 to 1 turns it into [A, D, B, C], and equal indices change nothing.
    if( sections == null || sections.length == 0 )
    {
      throw new IndexOutOfBoundsException( "Empty section set." );
    }
    if( fromIndex > sections.length )
    {
      throw new IndexOutOfBoundsException( "indizes greater then section count: " + fromIndex );
    }
    if( toIndex > sections.length )
    {
      throw new IndexOutOfBoundsException( "indizes greater then section count: " + toIndex );
    }
    ReportContainer[] orderedSections = new ReportContainer[sections.length];
    if( fromIndex < toIndex )
    {
      for( int i = 0; i < fromIndex; i++ )
      {
        orderedSections[i] = sections[i];
      }
      orderedSections[toIndex] = sections[fromIndex];
      for( int i = fromIndex + 1; i < toIndex + 1; i++ )
      {
        orderedSections[i - 1] = sections[i];
      }
      for( int i = toIndex + 1; i < sections.length; i++ )
      {
        orderedSections[i] = sections[i];
      }
      sections = orderedSections;
    }
    else if( fromIndex > toIndex )
    {
      for( int i = 0; i < toIndex; i++ )
      {
        orderedSections[i] = sections[i];
      }
      orderedSections[toIndex] = sections[fromIndex];
      for( int i = toIndex; i < fromIndex; i++ )
      {
        orderedSections[i + 1] = sections[i];
      }
      for( int i = fromIndex + 1; i < sections.length; i++ )
      {
        orderedSections[i] = sections[i];
      }
      sections = orderedSections;
    }
  }

  @Override
  void resetEvaluation()
  {
    // The area's own evaluation state is reset before that of each section.
    super.resetEvaluation();
    if( sections != null )
    {
      for( ReportContainer container : sections )
      {
        container.resetEvaluation();
      }
    }
  }

  @Override
  void renameFormulaField( String eName, String newName, Datasource dse ) throws ReportException2
  {
    super.renameFormulaField( eName, newName, dse );
    // The area renames first and then each section does; an exception from any step stops the
    // remaining sections.
    if( sections != null && sections.length > 0 )
    {
      for( int i = 0; i < sections.length; i++ )
      {
        sections[i].renameFormulaField( eName, newName, dse );
      }
    }
  }

  void detachSections() throws ReportException2
  {
    if( sections != null && sections.length > 0 )
    {
      for( int i = 0; i < sections.length; i++ )
      {
        // Only the elements referencing each section are detached; the sections themselves stay in
        // the array.
        sections[i].removeElementsReferencingThis();
      }
    }
  }

  @Override
  public void enter()
  {
    super.enter();
    if( sections != null )
    {
      for( int i = 0; i < sections.length; i++ )
      {
        sections[i].enter();
      }
    }
  }

  @Override
  public void exit()
  {
    super.exit();
    // getSectionCount makes this loop do nothing when sections is null.
    for( int i = 0; i < getSectionCount(); i++ )
    {
      getSection( i ).exit();
    }
  }

  /**
   * Definitions for Area-Attributes-Names.
   */
  protected static enum AreaAttribute
  {
    DefaultAttribute, AreaProperties, Section, PropertyFormula, //
    SectionProperties, Element, DrillDown, Suppress, KeepTogether, PrintAtBottomOfPage, //
    NewPageBefore, NewPageAfter, ResetPageNumberAfter, //
    SuppressEmptySection, UnderlayFollowingSection, //
    HoldMinimalPagefooterFree, //
    BackgroundColor, Unknown;

    private static HashMap<String, AreaAttribute> map;

    static
    {
      map = new HashMap<String, AreaAttribute>();
      map.put( "DefaultAttribute", DefaultAttribute );
      map.put( "AreaProperties", AreaProperties );
      map.put( "Section", Section );
      map.put( "PropertyFormula", PropertyFormula );
      map.put( "SectionProperties", SectionProperties );
      map.put( "Element", Element ); //$NON-NLS-1$
      map.put( "DrillDown", DrillDown ); //$NON-NLS-1$
      map.put( "Suppress", Suppress );
      map.put( "KeepTogether", KeepTogether );
      map.put( "PrintAtBottomOfPage", PrintAtBottomOfPage );
      map.put( "NewPageBefore", NewPageBefore );
      map.put( "NewPageAfter", NewPageAfter );
      map.put( "ResetPageNumberAfter", ResetPageNumberAfter );
      map.put( "SuppressEmptySection", SuppressEmptySection );
      map.put( "UnderlayFollowingSection", UnderlayFollowingSection );
      map.put( "HoldMinimalPagefooterFree", HoldMinimalPagefooterFree );
      map.put( "BackgroundColor", BackgroundColor );
    }

    /**
     * Maps each XML tag name to its constant. Names not in the map, including null and the name
     * "Unknown" itself, give Unknown.
     */
    protected static AreaAttribute fromName( String name )
    {
      AreaAttribute result = map.get( name );
      if( result != null )
      {
        return result;
      }
      else
      {
        return Unknown;
      }
    }
  }

  /**
   * writes the AreaProperties for the export to rpt XML format
   * 
   * @param writer Writer
   * @param indentLevel int
   */
  void writeAreaProperties( PrintWriter writer, int indentLevel )
  {
    String indent = ReportHelper.getIndent( indentLevel );
    indentLevel++;
    StringBuilder sb = new StringBuilder();
    // Attributes are first rendered into a buffer one level deeper, so the AreaProperties element
    // is written only when at least one attribute produced output.
    writeAttributes( sb, indentLevel );
    if( sb.length() > 0 )
    {
      writer.print( indent + "<" + "AreaProperties" + ">\n" );
      writer.print( sb.toString() );
      writer.print( indent + "<" + "/" + "AreaProperties" + ">\n" );
    }
  }

  /**
   * Saves the sections of the <code>SectionFormat</code>-object in the xml file.
   * 
   * @param writer the write of the xml file
   * @param indentLevel the indentLevel
   */
  void writeArea( PrintWriter writer, int indentLevel )
  {
    String indent = ReportHelper.getIndent( indentLevel );

    // The area element carries its type name. Its properties and each section follow one indent
    // level deeper in array order, and beginElement numbers Section tags in that same order when
    // reading.
    writer.print( indent + "<" + "Area" + ReportXmlWriter.buildAttribute( "type", getTypeName() ) + ">\n" );

    writeAreaProperties( writer, indentLevel + 1 );

    for( int i = 0; i < sections.length; i++ )
    {
      sections[i].writeXml( writer, indentLevel + 1 );
    }

    writer.print( indent + "<" + "/" + "Area" + ">\n" );
  }

  @Override
  public List<ReportContainer> getChildren2()
  {
    // Arrays.asList returns a fixed-size list backed by the sections array, so element writes
    // through it change the area's sections.
    return Arrays.asList( sections );
  }

  @Override
  public List<PropertyFormula> getFormulas()
  {
    // The inherited top line color formula is removed from the list, in line with this class
    // reporting no top line color.
    List<PropertyFormula> list = super.getFormulas();
    PropertyFormula f = super.getTopLineColor();
    if(f != null)
    {
      list.remove( f );
    }
    return list;
  }

  @Override
  public ElementHandler beginElement( ReportTag tag, String name, Attributes attributes, Map<String, Object> cashMap )
  throws XmlElementException
  {
    ReportContainer section = null;
    AreaAttribute currentAttr = AreaAttribute.DefaultAttribute;
    try
    {
      currentAttr = AreaAttribute.fromName( name );
    }
    catch( IllegalArgumentException ignore )
    {
      //nothing
    }

    switch( currentAttr )
    {
      case Section:
      {
        try
        {
          // Section tags are counted per owning engine under a key in the shared cache map: the
          // first Section of an Area gets 0, the next 1, and so on. A section already at that
          // position is reused, and a missing one is appended. For example, reading three Section
          // tags into an area with one section reuses that section and adds two.
          Integer secIndex = (Integer)cashMap.get( "currentSectionId" + owner.id );
          if( secIndex == null )
          {
            secIndex = 0;
          }
          else
          {
            secIndex++;
          }
          cashMap.put( "currentSectionId" + owner.id, secIndex );
          if( getSectionCount() > secIndex )
          {
            section = getSection( secIndex );
          }
          else
          {
            section = addSection();
          }
          // Size and level index are applied only for a recognized tag name. Any exception while
          // preparing the section is swallowed, and section, possibly still null, is returned.
          ReportTag setctionTag = ReportTag.ofName( name );
          if( setctionTag != null )
          {
            ReportXmlUtil.applySize( section, setctionTag, attributes );
            section.setLevelIndex( (secIndex) );
          }
        }
        catch( Exception ignore )
        {
          //nothing
        }
        break;
      }
      // PropertyFormula tags go to the superclass handler, AreaProperties opens no handler of its
      // own, and every other name, Unknown included, is passed to readAttributes.
      case PropertyFormula:
        return super.beginElement( tag, name, attributes, cashMap );
      case AreaProperties:
        break;
      default:
        readAttributes( currentAttr, attributes );
    }

    // Only a Section tag yields a handler; all other tags handled here return null.
    return section;
  }

  @Override
  public void endElement( ReportTag tag, String name, Map<String, Object> cashMap ) throws XmlElementException
  {
    // Closing the Area drops the section counter, so the next Area of the same engine numbers its
    // sections from 0 again.
    if( ReportTag.ofName( name ) == ReportTag.Area )
    {
      cashMap.remove( "currentSectionId" + owner.id );
    }
  }

  @Override
  public void handleText( String text, Map<String, Object> cashMap )
  {
    // nothing
  }

}
