package com.inet.pdfc.generator.model;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.Pair;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A mutable diff group built from a list of modifications and the
 * elements surrounding the group on both sides.
 * These could span multiple pages.
 * 
 *
 */
@JsonData
@InternalApi
public class CompareDiffGroup extends MutableDiffGroup implements IDiffGroupBounds
{

  /**
   * Cached removed and added lists derived from the modifications; transient, so only the
   * modifications are serialized and the cache is rebuilt on demand. Call resetCache whenever the
   * modifications change.
   */
  private transient List<PagedElement> list1;

  private transient List<PagedElement> list2;

  /**
   * The group's content; the element caches are derived from it.
   */
  private List<Modification> modifications;

  private Rectangle r1;

  private Rectangle r2;

  /**
   * Element after the diff group on the page of the group, or the
   * first element of the next page with elements on the page.
   */
  private PagedElement elementAfter1;

  /**
   * Element after the diff group on the page of the group, or the
   * first element of the next page with elements on the page.
   */
  private PagedElement elementAfter2;

  /**
   * Element in front of the diff group on the page of the group, or the
   * last element of the last page with elements on the page.
   */
  private PagedElement lastElement1;

  /**
   * Element in front of the diff group on the page of the group, or the
   * last element of the last page with elements on the page.
   */
  private PagedElement lastElement2;

  /**
   * Creates a new empty instance for serialization
   */
  @SuppressWarnings("unused")
  private CompareDiffGroup()
  {

  }

  /**
   * Instantiates the diff group from two lists of removed and added elements as
   * well as the surrounding elements. No styling modifications can be created
   * by this constructor.
   * @param list1 The list of removed elements
   * @param list2 The list of added elements
   * @param lastElement1 The last element on 1st page before this group, or null
   * @param lastElement2 The last element on 2nd page before this group, or null
   * @param nextElement1 The first element on 1st page after this group, or null
   * @param nextElement2 The first element on 2nd page after this group, or null
   * @param type The expected type of this group
   * @throws IllegalStateException If the type is not Sync, Replaced or AddedOrRemoved
   */
  public CompareDiffGroup( List<PagedElement> list1, List<PagedElement> list2,
                           PagedElement lastElement1, PagedElement lastElement2,
                           PagedElement nextElement1, PagedElement nextElement2, GroupType type )
  {
    // The list arguments are not kept; the caches are built later from the modifications.
    super( type );
    this.lastElement1 = lastElement1;
    this.lastElement2 = lastElement2;
    this.elementAfter1 = nextElement1;
    this.elementAfter2 = nextElement2;
    
  
    // Must run after super(type), since the split depends on getType().
    createModificationsFromAddedRemovedLists(list1, list2);
  }

  /**
   * Instantiates modifications from given lists of removed and added elements.
   * See constructor for specific behavior for each group type: {@link CompareDiffGroup#CompareDiffGroup(List, List, PagedElement, PagedElement, PagedElement, PagedElement, GroupType)}
   * @param list1 The list of removed elements
   * @param list2 The list of added elements
   * @throws IllegalStateException If the type is not Sync, Replaced or AddedOrRemoved
   */
  protected void createModificationsFromAddedRemovedLists( List<PagedElement> list1, List<PagedElement> list2 )
  {
    // Starts a fresh list, discarding earlier modifications.
    modifications = new ArrayList<>();
    ElementType recent = null;
    int start = 0;
    switch( getType() )
    {
      case Sync:
        // no common diff element can be created, leaving this empty list
        break;
      case Replaced:
        // One modification holds both whole lists.
        modifications.add( new Modification( getType(), list1, list2, null ) );
        break;
      // Each side is cut into runs of consecutive elements sharing a base type, one modification
      // per run, removed runs before added runs. E.g. removed [text, text, image, text] gives
      // three removed modifications: 2 text, 1 image, 1 text.
      case AddedOrRemoved:
        // split into several type groups
        for( int i = 0; i < list1.size(); i++ )
        {
          PagedElement e = list1.get( i );
          if( recent != null && recent != e.getType().getBaseType() )
          {
            // The run is copied, so later changes to the caller's list do not reach the
            // modification.
            modifications.add( new Modification( getType(), new ArrayList<>( list1.subList( start, i ) ), new ArrayList<>(), null ) );
            start = i;
          }
          recent = e.getType().getBaseType();
        }
        // Flushes the last run; an empty side adds nothing.
        if( list1.size() > 0 )
        {
          modifications.add( new Modification( getType(), new ArrayList<>( list1.subList( start, list1.size() ) ), new ArrayList<>(), null ) );
        }
        start = 0;
        recent = null;
        for( int i = 0; i < list2.size(); i++ )
        {
          PagedElement e = list2.get( i );
          if( recent != null && recent != e.getType().getBaseType() )
          {
            modifications.add( new Modification( getType(), new ArrayList<>(), new ArrayList<>( list2.subList( start, i ) ), null ) );
            start = i;
          }
          recent = e.getType().getBaseType();
        }
        if( list2.size() > 0 )
        {
          modifications.add( new Modification( getType(), new ArrayList<>(), new ArrayList<>( list2.subList( start, list2.size() ) ), null ) );
        }
        break;
      case Modified:
      // Style changes cannot be derived from element lists alone.
      case MetadataChanged:
        throw new IllegalStateException( "Cannot create a 'style change' modification instance wihtout any actual modifications!" );
      default:
        throw new IllegalStateException( "Cannot derive modifications from a '" + getType() + "' differences group." );
    }
  }
  
  /**
   * Instantiates the diff group from a given list of modifications as well as the surrounding elements.
   * @param modifications A list of modifications or null
   * @param lastElement1 The last element on 1st page before this group, or null
   * @param lastElement2 The last element on 2nd page before this group, or null
   * @param nextElement1 The first element on 1st page after this group, or null
   * @param nextElement2 The first element on 2nd page after this group, or null
   * @param type The expected type of this group
   */
  public CompareDiffGroup( List<Modification> modifications,
      PagedElement lastElement1, PagedElement lastElement2,
      PagedElement nextElement1, PagedElement nextElement2, GroupType type)
  {
    super(type);
    this.modifications = modifications;

    this.lastElement1 = lastElement1;
    this.lastElement2 = lastElement2;
    this.elementAfter1 = nextElement1;
    this.elementAfter2 = nextElement2;
  }
  
  /**
   * Instantiates a group of elements that are equal in both documents, for the filters that merge differences which
   * are separated by few equal elements. Its type is {@link GroupType#Sync}, it has no modifications and its removed
   * and added elements are the given lists until {@link #resetCache()}.
   * @param equal1 The equal elements of the 1st document
   * @param equal2 The equal elements of the 2nd document
   */
  @SuppressWarnings( { "unchecked", "rawtypes" } )
  public CompareDiffGroup( List<? extends PagedElement> equal1, List<? extends PagedElement> equal2 )
  {
    super( GroupType.Sync );
    modifications = new ArrayList<>();
    list1 = (List)equal1;
    list2 = (List)equal2;
  }

  /**
   * Instantiates the diff group with a single modification.
   * @param modification The modification bounds to compare and type of diff between both
   * @param type The type of this modification
   * @throws IllegalArgumentException If the modification is null
   */
  public CompareDiffGroup( Modification modification, GroupType type )
  {
    // Surrounding elements stay null with this constructor.
    super( type );
    if( modification == null )
    {
      throw new IllegalArgumentException( "Cannot instantiate a DiffGroup without any modification or bounds" );
    }
    modifications = new ArrayList<>();
    modifications.add( modification );
  }

  /**
   * Concatenates the affected elements of all modifications in order, left side first in the pair;
   * null element lists and a null modification list give empty results.
   */
  private Pair<List<PagedElement>> getElementsFromModifications( List<Modification> modifications )
  {
    ArrayList<PagedElement> listLeft = new ArrayList<>();
    ArrayList<PagedElement> listRight = new ArrayList<>();
    if(modifications!=null){
      for( Modification m : modifications )
      {
          if( m.getAffectedElements( true ) != null )
          {
            listLeft.addAll( m.getAffectedElements( true ) );
          }
          if( m.getAffectedElements( false ) != null )
          {
            listRight.addAll( m.getAffectedElements( false ) );
          }
      }
    }
    return new Pair<>( listLeft, listRight );
  }

  /**
   * Sets the group type
   * @param type One of the supported enumerated types
   */
  @Override
  public void setType( GroupType type )
  {
    // Read before super.setType changes it.
    final GroupType preType = getType();
    super.setType( type );
    // Switching AddedOrRemoved to Replaced merges all per-type modifications into one Replaced
    // modification holding every removed and added element; the elements are collected before the
    // list is cleared.
    if( preType == GroupType.AddedOrRemoved && type == GroupType.Replaced )
    {
      Pair<List<PagedElement>> p = getElementsFromModifications( getModifications() );
      // Clears the caches so they are rebuilt from the new modification.
      resetCache();
      modifications.clear();
      Modification m = new Modification( GroupType.Replaced, p.get( true ), p.get( false ), null );
      modifications.add( m );
    }
  }

  @Override
  public List<PagedElement> getRemovedElements()
  {
    // lazily build the cached element lists from the modifications
    if( list1 == null && list2 == null )
    {
      Pair<List<PagedElement>> p = getElementsFromModifications( modifications );
      // Both lists are built together and returned read-only; they stay until resetCache, even if
      // the modifications change.
      list1 = Collections.unmodifiableList( p.get( true ) );
      list2 = Collections.unmodifiableList( p.get( false ) );
    }
    return list1;
  }
  
  @Override
  public List<PagedElement> getAddedElements()
  {
    // lazily build the cached element lists from the modifications
    if( list1 == null && list2 == null )
    {
      Pair<List<PagedElement>> p = getElementsFromModifications( modifications );
      list1 = Collections.unmodifiableList( p.get( true ) );
      list2 = Collections.unmodifiableList( p.get( false ) );
    }
    return list2;
  }

  /**
   * Sets the bounds for the group of elements to compare
   * @param bounds The bounding rectangle
   * @param first True if bounds for the left document are set, false otherwise
   */
  @Override
  public void setBounds( Rectangle bounds, boolean first )
  {
    if( first )
    {
      r1 = bounds;
    }
    else
    {
      r2 = bounds;
    }
  }

  /**
   * Returns the bounds of the group
   * @param first True if bounds for the left document are returned, false otherwise.
   * @return The bounds rectangle or null if not set
   */
  @Override
  public Rectangle getBounds( boolean first )
  {
    return first ? r1 : r2;
  }

  @Override
  public int getDifferencesCount()
  {
    // Sync always counts 0; other types count one per modification, not per element.
    switch( getType() )
    {
      case Sync: return 0;
      default: return getModifications().size();
    }
  }

  /**
   * Replaces elements in place inside each modification's lists, so those lists must support
   * set().
   */
  public void minifyDiffs()
  {
    for( Modification m : modifications){
      minifyList(m.getAffectedElements( true ));
      minifyList(m.getAffectedElements( false ));
    }

    resetCache();

    // Surrounding elements become MinifiedDrawableElement; the fields then hold that type or null.
    lastElement1 = minifyNoDiff( lastElement1 );
    lastElement2 = minifyNoDiff( lastElement2 );
    elementAfter1 = minifyNoDiff( elementAfter1 );
    elementAfter2 = minifyNoDiff( elementAfter2 );
  }

  private void minifyList( List<PagedElement> list )
  {
    if( list != null )
    {
      for( int i = 0; i < list.size(); i++ )
      {
        list.set( i, MinifiedElement.minify( list.get( i ) ) );
      }
    }
  }

  private DrawableElement minifyNoDiff( PagedElement element )
  {
    // Already minified elements and null pass through unchanged.
    if( element != null && !( element instanceof MinifiedDrawableElement ) )
    {
      // The ID is page index plus the integer x and y of the bounds, e.g. page 1 at (72.6, 40.2)
      // gives {1, 72, 40}.
      ElementID id = new ElementID( new int[] { element.getPageIndex(), (int)element.getBounds().getX(), (int)element.getBounds().getY() } );
      return new MinifiedDrawableElement( MinifiedElement.getBoundsFloat( element.getBounds() ), element.getType(), element.getPageIndex(),
          id );
    }
    return (DrawableElement)element;
  }

  /**
   * Sets the reference diff elements that would be after the group.
   * @param elementFirst The element (can be null)
   * @param elementSecond The element (can be null)
   */
  @Override
  public void setElementsAfterGroup( PagedElement elementFirst, PagedElement elementSecond )
  {
    this.elementAfter1 = elementFirst;
    this.elementAfter2 = elementSecond;
  }

  /**
   * Sets the reference elements that would be before the group.
   * @param elementFirst The element (can be null)
   * @param elementSecond The element (can be null)
   */
  @Override
  public void setElementsInFrontOfGroup( PagedElement elementFirst, PagedElement elementSecond )
  {
    this.lastElement1 = elementFirst;
    this.lastElement2 = elementSecond;
  }

  @Override
  public PagedElement getBeforeFirst()
  {
    return lastElement1;
  }

  @Override
  public PagedElement getBeforeSecond()
  {
    return lastElement2;
  }

  @Override
  public PagedElement getAfterFirst()
  {
    return elementAfter1;
  }

  @Override
  public PagedElement getAfterSecond()
  {
    return elementAfter2;
  }

  @Override
  public IDiffGroupBounds getBoundingElements()
  {
    // The group itself supplies the before and after elements.
    return this;
  }

  @Override
  public List<Modification> getModifications()
  {
    // rebuild the modifications from the element lists if they are missing
    if( modifications==null && list1!=null && list2!=null)
    {
      // Only when modifications is null and both caches are set; the type decides the split as in
      // the list constructor.
      createModificationsFromAddedRemovedLists( list1, list2 );
    }    
    return modifications;
  }

  /**
   * Null-safe equality: two nulls are equal.
   */
  private static <T> boolean isEqual( T a, T b )
  {
    if( a == null )
    {
      return b == null;
    }
    else
    {
      return a.equals(b);
    }
  }
  
  @Override
  public boolean equals( Object other )
  {
    if( !( other instanceof CompareDiffGroup ) )
    {
      return false;
    }

    CompareDiffGroup dg = (CompareDiffGroup)other;
    
    // Every field takes part, including the transient caches.
    return isEqual( list1, dg.list1 ) &&
           isEqual( list2, dg.list2 ) &&
           isEqual(modifications, dg.modifications) &&
           isEqual( r1, dg.r1 ) &&
           isEqual( r2, dg.r2 ) &&
           isEqual( elementAfter1, dg.elementAfter1 ) &&
           isEqual( elementAfter2, dg.elementAfter2 ) &&
           isEqual( lastElement1, dg.lastElement1 ) &&
           isEqual( lastElement2, dg.lastElement2 );
  }
  
  /**
   * Resets the cached lists of removed and added elements
   */
  @Override
  public void resetCache()
  {
    this.list1 = null;
    this.list2 = null;
  }
  
  /**
   * @return {@code true} if minimum one modification is shown, else {@code false}
   */
  @Override
  public boolean isVisible()
  {
    // An empty modification list counts as not visible.
    for( int i = 0; i < modifications.size(); i++ )
    {
      if( modifications.get( i ).isVisible() )
      {
        return true;
      }
    }
    return false;
  }
  
}
