package com.inet.pdfc.generator.model;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.PagedElement;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A raw group of modifications visually bounded at the sides by the elements not
 * part of the group. In the group all lines between left and right elements of the
 * documents are considered as changes. In contrast to {@link Modification} a group is
 * used to combine individual lines to a group (eg new paragraphs or lines).
 * A {@link Modification} compares two lists of elements.
 * 
 *
 */
@JsonData
@PublicApi
public abstract class DiffGroup implements Serializable
{
  /**
   * The type of modification group
   */
  @PublicApi
  public static enum GroupType implements ColorSetting
  {
    AddedOrRemoved( true ),
    Replaced( true ),
    Modified( true ),
    ValidationError( true ),
    MetadataChanged( true ),
    Sync( false );

    /**
     * Painted types in declaration order, i.e. all except Sync; built once in the static block,
     * which runs after every constant is constructed.
     */
    private static final GroupType[] VISIBLE;
    
    static
    {
      VISIBLE = Arrays.asList( GroupType.values() )
          .stream()
          .filter( e -> e.doPaint )
          .collect( Collectors.toList() )
          .toArray( new GroupType[0] );
    }
    
    private boolean doPaint;

    /**
     * Create a new GroupType
     * @param doPaint {@code true} if modifications for this type will be painted on the result Pdf
     */
    GroupType( boolean doPaint )
    {
      this.doPaint = doPaint;
    }

    /**
     * Get if modifications for this type will be painted on the result Pdf
     * @return {@code true} if modifications for this type will be painted on the result Pdf
     */
    public boolean isTypePainted()
    {
      return doPaint;
    }

    /**
     * @return All {@link GroupType GroupTypes} whose modifications are painted
     */
    public static GroupType[] valuesVisible()
    {
      // Returns the shared array, not a copy.
      return VISIBLE;
    }
    
    
    
    /**
     * @return the name that will represent this {@link GroupType}
     */
    public String getLocalizedName()
    {
      // Message key is "Settings." followed by the ColorSetting translation key.
      return Msg.getMsg("Settings." + getTranslationKey());      
    }

    /** {@inheritDoc} */
    @Override
    public String getTyp()
    {
      return "GroupType";
    }

  }
  
  /**
   * @return The list even if there are no elements.
   */
  public abstract List<PagedElement> getRemovedElements();
  
  
  /**
   * @return The list even if there are no elements.
   */
  public abstract List<PagedElement> getAddedElements();


  /**
   * @return The first or second group bounds.
   */
  public abstract Rectangle getBounds( boolean first );

  
  /**
   * Return the amount of difference of this group.
   * @return The number of differences
   */
  public abstract int getDifferencesCount();

  /**
   * Returns the reference elements surrounding the group
   * @return The reference data
   */
  public abstract IDiffGroupBounds getBoundingElements();

  /**
   * Get the type of this group
   * @return The modification or styling type
   */
  public abstract GroupType getType();

  @Override
  public String toString()
  {
    // Calls the element getters, which in CompareDiffGroup can build its cached lists.
    return getType().name() + ": " + getRemovedElements() + " -> " + getAddedElements();
  }
  
  /**
   * @return The modification list
   */
  public abstract List<Modification> getModifications();

  /**
   * Returns the earliest and latest page on which any element of the modifications
   * of this group lies. If no modification gives a page range, the pages of the
   * elements surrounding the group are used.
   * @param first True for the first document, false for the second
   * @return The earliest and latest page changed with this group or null if no page range can be found.
   * The resulting range is 1-based for convenience.
   */
  public DifferencePages getDifferencePages( boolean first )
  {
    // use same page range detection for all modifications of this group
    List<Modification> modifications = getModifications();
    // Without any modification no range is computed, not even from the surrounding elements.
    if( modifications.size() > 0 )
    {
      int startPage = -1;
      int endPage = -1;
      for( Modification modification : modifications )
      {
        DifferencePages pageNumber = modification.getDifferencePages( first );
        // Modifications without a page range are skipped.
        if( pageNumber == null )
        {
          continue;
        }
        // The first range found seeds both bounds; the checks below then widen to the earliest
        // start and latest end.
        if( startPage == -1 )
        {
          startPage = pageNumber.getStartPage();
          endPage = pageNumber.getEndPage();
        }
        if( pageNumber.getStartPage() < startPage ) startPage = pageNumber.getStartPage();
        if( pageNumber.getEndPage() > endPage ) endPage = pageNumber.getEndPage();
      }
      if( startPage == -1 )
      {
        // no modification gives a page range, use the surrounding elements
        IDiffGroupBounds bounds = getBoundingElements();
        PagedElement before = first ? bounds.getBeforeFirst() : bounds.getBeforeSecond();
        PagedElement after = first ? bounds.getAfterFirst() : bounds.getAfterSecond();
        if( before != null )
        {
          if( after != null )
          {
            // Page indexes are 0-based, the result 1-based: before on index 2 and after on index 4
            // give pages 3 to 5.
            startPage = before.getPageIndex()+1;
            endPage = after.getPageIndex()+1;
          }
          else
          {
            // With only one surrounding element the range is that single page.
            startPage = before.getPageIndex()+1;
            endPage = before.getPageIndex()+1;
          }
        }
        else
        {
          if( after != null )
          {
            startPage = after.getPageIndex()+1;
            endPage = after.getPageIndex()+1;
          }
          else 
          {
            // no surrounding elements either
            startPage = -1;
          }
        }
      }
      // -1 here means neither the modifications nor the neighbours gave a page.
      if( startPage == -1 )
      {
        return null;
      }
      return new DifferencePages( startPage, endPage );
    }
    return null;
  }

  /**
   * @return {@code true} if minimum one modification is shown, else {@code false}
   */
  public abstract boolean isVisible();
}
