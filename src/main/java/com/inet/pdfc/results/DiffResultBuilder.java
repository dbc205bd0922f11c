/*
 * Converts the comparison engine's DiffGroup list into one page result per page index and fills
 * each page result with difference entries. compareGroups first creates the page results, then
 * handles each group by its type. Replaced text whose elements form one line on each side becomes
 * one or two text differences. Added or removed elements go through addMissingElements, and
 * modified elements go through addModificationDiffs once per modification. Both element paths
 * first try to merge consecutive text elements that share a page and a bottom edge into one run,
 * and otherwise fall back to one difference per element.
 */
package com.inet.pdfc.results;

import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.diff.TextLocationDiff;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.util.RectangleUtils;

import inet.elements.ElementType;
import inet.elements.PagedElement;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Transform the diff info produced by the PDF-Compare backend (the {@link DiffGroup} list) into a
 * list of {@link IPageResult instances}. The {@link DiffGroup DiffGroups} are transformed into
 * {@link IDifference IDifferences}.
 */
public class DiffResultBuilder
{
  /**
   * A run of text elements on one line of a page.
   */
  private static class TextRun
  {
    /**
     * Joined labels of the run, separated by single spaces; stays null in a TextRun made by the
     * no-argument constructor, which callers treat as "no single-line run".
     */
    private String content;

    /**
     * Union of the integer bounds of all elements in the run.
     */
    private Rectangle bounds;

    /**
     * Page index shared by every element of the run, used directly as index into the page result
     * list.
     */
    private int pageIndex;

    /**
     * Used by collectTextRun to report that the elements exist but do not form one text line on
     * one page.
     */
    public TextRun()
    {
    }

    public TextRun( String content, Rectangle bounds, int pageIndex )
    {
      super();
      this.content = content;
      this.bounds = bounds;
      this.pageIndex = pageIndex;
    }

  }

  /**
   * Type, label and bounds of a {@link PagedElement}.
   */
  private static class ElementInfo
  {
    /**
     * The element's own type, not its base type, so Text and TextWord can be told apart.
     */
    private ElementType type;

    private String label;

    /**
     * Filled from RectangleUtils.getElementBounds by toElementInfo, but from the raw element
     * bounds by toTextElementInfo.
     */
    private Rectangle2D bounds;
  }

  /**
   * A difference with an empty type label.
   */
  public static class SimpleDifference extends Difference
  {
    public SimpleDifference( String message, Rectangle2D bounds, int type )
    {
      super( message, bounds, type );
    }

    /**
     * Same as the three-argument constructor, but also restricts the difference to the given
     * document.
     */
    public SimpleDifference( String message, Rectangle2D bounds, int type, IDifference.Document target )
    {
      super( message, bounds, type );
      setDocumentTarget( target );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getTypeLabel()
    {
      return "";
    }
  }

  /**
   * Transform the passed diff list {@code diffs} into {@link IPageResult PageResults}.
   *
   * @param diffs the diff groups to transform
   * @param firstPages sizes of the pages of the first document by page index
   * @param secondPages sizes of the pages of the second document by page index
   * @return list of page results
   */
  public static List<IPageResult> compareGroups( List<DiffGroup> diffs, Map<Integer, Dimension> firstPages,
                                                 Map<Integer, Dimension> secondPages )
  {
    // addPageResults adds one entry per page index from 0 up to the highest index, so
    // ppl.get(pageIndex) addresses a page directly.
    List<IPageResult> ppl = new ArrayList<IPageResult>();
    int maxPageIndex = addPageResults( firstPages, secondPages, ppl );

    // Even without diffs, the caller still gets the page results with their page sizes.
    if( null == diffs || diffs.size() == 0 )
    {
      return ppl;
    }

    for( DiffGroup dg : diffs )
    {
      List<PagedElement> removedElements = dg.getRemovedElements();
      List<PagedElement> addedElements = dg.getAddedElements();

      // If the location of texts has changed this property is true.
      boolean textLocationModification = false;
      if( dg.getModifications() != null && dg.getModifications().size() > 0 )
      {
        // Only the first attribute difference of the first modification decides this flag for the
        // whole group. A group whose list starts with a TextLocationDiff counts as a location
        // change, even if later differences are of other kinds.
        textLocationModification = dg.getModifications().get( 0 ).getAttributeDifferences() != null
            && !dg.getModifications().get( 0 ).getAttributeDifferences().isEmpty()
            && dg.getModifications().get( 0 ).getAttributeDifferences().get( 0 ) instanceof TextLocationDiff;
      }

      // Cases that end with continue skip the per-modification loop below. Cases that end with
      // break reach it.
      switch( dg.getType() )
      {
        case Replaced:
        {
          // Returns null for an empty list or a non-text first element, and a TextRun with null
          // content when the elements do not form one line. Either way the code falls through to
          // the AddedOrRemoved handling.
          TextRun removedTextRun = collectTextRun( removedElements );
          if( removedTextRun != null && removedTextRun.content != null )
          {
            TextRun addedTextRun = collectTextRun( addedElements );
            if( addedTextRun != null && addedTextRun.content != null )
            {
              final String message;
              if( textLocationModification )
              {
                message = Messages.getMsg( "Diff.Text.Location", removedTextRun.content, addedTextRun.content );
              }
              else
                message = Messages.getMsg( "Diff.Text.Modified", removedTextRun.content, addedTextRun.content );

              // Bounds are integer rectangles, so the check below is an exact comparison of the
              // joined run bounds on both sides.
              boolean samePageOfElement = removedTextRun.pageIndex == addedTextRun.pageIndex;
              if( removedTextRun.bounds.equals( addedTextRun.bounds ) && samePageOfElement )
              {
                // Same page and same bounds: one difference with type code 3 covers both
                // documents.
                IDifference diff = new SimpleDifference( message, removedTextRun.bounds, 3 );
                ppl.get( removedTextRun.pageIndex ).addDifference( diff );
              }
              else if( samePageOfElement && textLocationModification )
              {
                // Same page but moved text: one LocationDifference carries both the old and the
                // new bounds.
                IDifference diff = new LocationDifference( message, removedTextRun.bounds, addedTextRun.bounds );
                ppl.get( removedTextRun.pageIndex ).addDifference( diff );
              }
              // Otherwise create a separate difference for each document.
              else
              {
                // The first document gets the removed run's bounds; the second gets the added
                // run's bounds on its own page, with target secondNoPrint.
                IDifference diff = new SimpleDifference( message, removedTextRun.bounds, 3,
                    IDifference.Document.first );
                ppl.get( removedTextRun.pageIndex ).addDifference( diff );
                diff = new SimpleDifference( message, addedTextRun.bounds, 3,
                    IDifference.Document.secondNoPrint );
                ppl.get( addedTextRun.pageIndex ).addDifference( diff );
              }
              // The replaced run is fully reported, so the modification loop after the switch is
              // skipped for this group.
              continue;
            }
          }
        }
        // no text run on each side: falls through and is handled like added or removed elements
        case AddedOrRemoved:
          // Without a location change, every element is reported as missing on one side. With a
          // location change, break leads to the per-modification handling instead.
          if( !textLocationModification )
          {
            addElementDiffs( ppl, removedElements, addedElements );
            continue;
          }
          break;
        // Modified groups are described only through their modifications, in the loop after the
        // switch.
        case Modified:
          break;
        case MetadataChanged:
          // Only the elements from getAffectedElements(true) are reported, each marked on the full
          // page area of its page.
          for( Modification textElementModification : dg.getModifications() )
          {
            final List<PagedElement> modifiedElements = textElementModification.getAffectedElements( true );
            for( PagedElement pe : modifiedElements )
            {
              final int pageIndex = pe.getPageIndex();
              // Both sizes are looked up with the same page index, so the page is compared with
              // the page of equal index in the other document.
              final Dimension pageSizeDocument1 = firstPages.get( pageIndex );
              final Dimension pageSizeDocument2 = secondPages.get( pageIndex );
              if( pageSizeDocument1.equals( pageSizeDocument2 ) )
              {
                String label = describeElement( pe, textElementModification.getAttributeDifferences(), true, true );
                // A Rectangle built from a Dimension starts at 0,0, so the difference spans the
                // whole page.
                IDifference diff = new Difference( label, new Rectangle( pageSizeDocument1 ), 3 );
                ppl.get( pe.getPageIndex() ).addDifference( diff );
              }
              else // the page sizes differ: describe the element with the page size of each document
              {
                String label = describeElement( pe, textElementModification.getAttributeDifferences(), true, true );
                Difference diff = new Difference( label, new Rectangle( pageSizeDocument1 ), 3 );
                diff.setDocumentTarget( IDifference.Document.first );

                ppl.get( pe.getPageIndex() ).addDifference( diff );
                // The second description passes missingInSecond false, which only matters when the
                // modification has no attribute differences.
                label = describeElement( pe, textElementModification.getAttributeDifferences(), true, false );
                diff = new Difference( label, new Rectangle( pageSizeDocument2 ), 3 );
                diff.setDocumentTarget( IDifference.Document.second );
                ppl.get( pe.getPageIndex() ).addDifference( diff );
              }
            }
          }
          continue;
        // Any other group type adds no difference.
        default:
          continue;
      }

      // Reached for Modified groups and for Replaced or AddedOrRemoved groups flagged as text
      // location changes.
      for( Modification textElementModification : dg.getModifications() )
      {
        addModificationDiffs( ppl, maxPageIndex, textElementModification, textLocationModification );
      }
    }
    return ppl;
  }

  /**
   * Pairs the removed and added elements of one modification by index. Each pair is first offered
   * to addModifiedTextRun for merging; otherwise it becomes one difference at an unchanged
   * position, a LocationDifference, or one difference per document.
   */
  private static void addModificationDiffs( List<IPageResult> ppl, int maxPageIndex,
                                            Modification textElementModification, boolean textLocationModification )
  {
    List<PagedElement> removedElements = textElementModification.getAffectedElements( true );
    List<PagedElement> addedElements = textElementModification.getAffectedElements( false );

    // Elements beyond the shorter of the two lists are not reported.
    int size = Math.min( removedElements.size(), addedElements.size() );
    // consecutive text elements with the same modification are combined into one difference
    for( int i = 0; i < size; i++ )
    {
      int modifiedIndex = addModifiedTextRun( textElementModification, i, ppl, textLocationModification );
      // A merged run ends at modifiedIndex; setting i to it lets the loop's i++ continue with the
      // first pair after the run. For example, a run over pairs 2 to 4 returns 4, and the next
      // pass handles pair 5.
      if( modifiedIndex != i )
      {
        i = modifiedIndex;
        continue;
      }

      PagedElement removed = removedElements.get( i );
      PagedElement added = addedElements.get( i );
      // getElementBounds gives integer rectangles, so unchanged positions must match exactly.
      final Rectangle removedElementBounds = RectangleUtils.getElementBounds( removed );
      final Rectangle addedElementBounds = RectangleUtils.getElementBounds( added );
      // same position: only the attributes have changed
      if( removed.getPageIndex() == added.getPageIndex() && removedElementBounds.equals( addedElementBounds ) )
      {
        ElementInfo elementInfo = toElementInfo( removed );
        final String prefix;
        if( elementInfo.type == ElementType.Text || elementInfo.type == ElementType.TextWord )
        {
          // Only text elements get a prefix naming their label, since other element types have no
          // text to quote.
          prefix = Messages.getMsg( "PostDiff.Text", elementInfo.label ) + ": ";
        }
        else
          prefix = "";

        // When maxPageIndex is 0 there is only one page result, so everything goes to index 0.
        ppl.get( maxPageIndex > 0 ? removed.getPageIndex() : 0 )
            .addDifference( new SimpleDifference( prefix + describeElement( removed, textElementModification.getAttributeDifferences(),
                true, true ), removedElementBounds, 4 ) );
      }
      else
      {
        ElementInfo elementInfo = toElementInfo( removed );
        if( textLocationModification )
        {
          // For a location change, the message names only the removed element's label, and the
          // bounds of both sides go into the LocationDifference.
          String message = Messages.getMsg( "Diff.Text.Location", elementInfo.label );
          IDifference diff = new LocationDifference( message, removedElementBounds, addedElementBounds );
          // Falls back to the first page result when the page index lies beyond the list.
          ppl.get( removed.getPageIndex() < ppl.size() ? removed.getPageIndex() : 0 ).addDifference( diff );
        }
        else
        {
          final String prefix;
          if( !textLocationModification )
          {
            switch( elementInfo.type )
            {
              case Text:
              case TextWord:
                prefix = Messages.getMsg( "PostDiff.Text", elementInfo.label ) + ": ";
                break;
              case Curve:
              case Line:
              case LineHorizontal:
              case LineVertical:
              case Image:
                // Non-text elements are prefixed with their label only when it is non-empty.
                if( elementInfo.label != null && elementInfo.label.length() > 0 )
                  prefix = elementInfo.label + ": ";
                else
                  prefix = "";
                break;
              default:
                prefix = "";
            }
          }
          else
            prefix = "";

          // absolute is false here because each document's difference already sits at its own
          // bounds.
          Difference diff = new SimpleDifference(
              prefix + describeElement( removed, textElementModification.getAttributeDifferences(), false, true ),
              removedElementBounds, 4 );
          diff.setDocumentTarget( IDifference.Document.first );
          ppl.get( maxPageIndex > 0 ? removed.getPageIndex() : 0 ).addDifference( diff );
          // The added element is described with missingInSecond false, so a fallback description
          // names the first document.
          diff = new SimpleDifference(
              prefix + describeElement( added, textElementModification.getAttributeDifferences(), false, false ),
              addedElementBounds, 4 );
          diff.setDocumentTarget( IDifference.Document.secondNoPrint );
          ppl.get( maxPageIndex > 0 ? added.getPageIndex() : 0 ).addDifference( diff );
        }
      }
    }
  }

  /**
   * Removed elements are added before added elements, which sets their order within each page
   * result.
   */
  private static void addElementDiffs( List<IPageResult> ppl, List<PagedElement> removedElements,
                                       List<PagedElement> addedElements )
  {
    addMissingElements( ppl, true, removedElements );
    addMissingElements( ppl, false, addedElements );
  }

  /**
   * Returns the highest page index found in either map. For example, keys {0,1} and {0,1,2} give 2
   * and three page results numbered 1 to 3, where the third has an empty size for the first
   * document.
   */
  private static int addPageResults( Map<Integer, Dimension> firstPages, Map<Integer, Dimension> secondPages,
                                     List<IPageResult> ppl )
  {
    int maxPageIndex = 0;
    if( firstPages == null || secondPages == null )
    {
      // Without both maps a single placeholder page with page number 0 is created, and
      // maxPageIndex stays 0.
      ppl.add( new PageResult( 0, new Dimension(), new Dimension() ) );
    }
    else
    {
      for( Integer i : firstPages.keySet() )
      {
        maxPageIndex = Math.max( maxPageIndex, i );
      }
      for( Integer i : secondPages.keySet() )
      {
        maxPageIndex = Math.max( maxPageIndex, i );
      }
      for( int i = 0; i <= maxPageIndex; i++ )
      {
        // a page index may be missing in one of the documents
        Dimension firstSize = firstPages.get( i );
        Dimension secondSize = secondPages.get( i );
        // The stored page number is one-based (i + 1), while the list position stays zero-based.
        ppl.add( new PageResult( i + 1, firstSize != null ? firstSize : new Dimension(),
            secondSize != null ? secondSize : new Dimension() ) );
      }
    }
    return maxPageIndex;
  }

  /**
   * One of our input files does not have the current element at all: It was added or removed
   * according to the parameter {@code removed}.
   *
   * @param pages the page results to add the differences to
   * @param removed <code>true</code>: it was completely removed <code>false</code>: it was added.
   * @param diffs the elements that are missing in one of the documents
   */
  private static void addMissingElements( List<IPageResult> pages, boolean removed, List<PagedElement> diffs )
  {
    // Removed elements get type code 2 and added elements get type code 1, matching
    // addMissingTextRun.
    final int diffType = removed ? 2 : 1;

    for( int i = 0; i < diffs.size(); i++ )
    {
      // A merged run returns the index of its last element, and the loop's i++ then moves past it.
      int addTextRunResultIndex = addMissingTextRun( diffs, removed, i, pages );
      if( addTextRunResultIndex != i )
      {
        i = addTextRunResultIndex;
        continue;
      }

      final PagedElement elementDiff = diffs.get( i );
      final Difference diff;
      ElementInfo elementInfo = toElementInfo( elementDiff );
      switch( elementInfo.type )
      {
        case Text:
        case TextWord:
          // Text uses the element label for both text arguments of the TextDifference.
          diff = new TextDifference( elementInfo.label, elementInfo.label, elementInfo.bounds.getBounds(), diffType );
          break;
        case Image:
          diff = new SimpleDifference(
              Messages.getMsg( removed ? "module.image.diff.ImageMissingInNew" : "module.image.diff.NewImage" ),
              elementInfo.bounds, diffType );
          break;
        case Line:
        case LineHorizontal:
        case LineVertical:
          final String messageKey = removed ? "module.lines.diff.missingLineInNew" : "module.lines.diff.newLine";
          diff = new SimpleDifference( Messages.getMsg( messageKey ), elementInfo.bounds, diffType );
          break;
        case Curve:
          final String messageKeyForCurve = removed ? "module.lines.diff.missingCurveInNew"
              : "module.lines.diff.newCurve";
          diff = new SimpleDifference( Messages.getMsg( messageKeyForCurve ), elementInfo.bounds, diffType );
          break;
        default:
          // The fallback uses the raw element bounds, unlike the other cases, which use the
          // adjusted bounds from toElementInfo.
          diff = new SimpleDifference( Messages.getMsg( "Diff.Generic.MissingIn" + ( removed ? "Second" : "First" ) ),
              elementDiff.getBounds(), diffType );
          break;
      }

      // Each missing element is shown only in the document that still contains it: the first for
      // removed, the second for added.
      diff.setDocumentTarget( removed ? IDifference.Document.first : IDifference.Document.second );
      pages.get( elementDiff.getPageIndex() < pages.size() ? elementDiff.getPageIndex() : 0 ).addDifference( diff );
    }
  }

  /**
   * Collects type, label and adjusted bounds for the per-element paths. The bounds from getBounds
   * are overwritten by getElementBounds before returning.
   */
  private static ElementInfo toElementInfo( PagedElement element )
  {
    ElementInfo result = new ElementInfo();
    result.type = element.getType();
    result.bounds = element.getBounds();
    result.label = element.getLabel();
    result.bounds = RectangleUtils.getElementBounds( element );
    return result;
  }

  /**
   * Joins diffs[elementIndex] with the following text elements that lie on the same page and share
   * its bottom edge, and adds one difference for the run. For example, texts with (y,height)
   * (100,10), (102,8), (120,10) give a run of the first two, since 110 equals 110 but 130 does
   * not, and the method returns 1. It returns elementIndex when nothing was joined, and
   * diffs.size() when the run reaches the end of the list.
   */
  private static int addMissingTextRun( List<PagedElement> diffs, boolean removed, int elementIndex,
                                        List<IPageResult> pages )
  {
    // The last element has no follower, so it cannot start a run.
    if( elementIndex >= diffs.size() - 1 )
    {
      return elementIndex;
    }

    final PagedElement startElement = diffs.get( elementIndex );
    ElementInfo startElemenInfo = toTextElementInfo( startElement );
    if( startElemenInfo == null )
    {
      return elementIndex;
    }

    StringBuilder label = new StringBuilder( startElemenInfo.label );
    Rectangle bounds = RectangleUtils.toIntRectangle( startElemenInfo.bounds );
    int pageIndex = startElement.getPageIndex();
    int i = elementIndex + 1;
    PagedElement lastElement;
    do
    {
      PagedElement element = diffs.get( i );
      lastElement = element;
      // Every stop condition steps i back so that it points at the last element that was joined.
      if( pageIndex != element.getPageIndex() )
      {
        i--;
        break;
      }
      ElementInfo elementInfo = toTextElementInfo( element );
      if( elementInfo == null )
      {
        i--;
        break;
      }
      Rectangle elementBounds = RectangleUtils.toIntRectangle( elementInfo.bounds );
      // Elements count as one line only when their bottom edges match exactly; tops and heights
      // may differ.
      if( elementBounds.y + elementBounds.height != bounds.y + bounds.height )
      {
        i--;
        break;
      }
      bounds = bounds.union( elementBounds );
      label.append( ' ' ).append( elementInfo.label );
      i++;
    }
    while( i < diffs.size() );
    // The first follower was rejected, so the start element is left to the per-element handling in
    // the caller.
    if( elementIndex == i )
    {
      return elementIndex;
    }

    String message = Messages.getMsg( "Diff.Text.MissingIn" + ( removed ? "Second" : "First" ), label );
    // Uses the same type codes and document targets as addMissingElements.
    Difference diff = new SimpleDifference( message, bounds, removed ? 2 : 1 );
    diff.setDocumentTarget( removed ? IDifference.Document.first : IDifference.Document.second );
    // The page comes from the start element of the run.
    pages.get( pageIndex < pages.size() ? pageIndex : 0 ).addDifference( diff );
    // When i equals diffs.size(), the caller's loop ends after its increment.
    return i;
  }

  /**
   * Combines consecutive modified text elements on the same line and with the same description
   * of the modification into one difference.
   *
   * @param textElementModification the modification with the affected elements
   * @param elementStartIndex index of the first element to combine
   * @param results the page results to add the differences to
   * @param textLocationModification true, if the location of the texts has changed
   * @return <code>elementStartIndex</code>: if there was nothing to combine or otherwise the last
   *         index which belongs to the last diff that it combines with the diff on
   *         <code>elementIndex</code>.
   */
  private static int addModifiedTextRun( Modification textElementModification, int elementStartIndex,
                                         List<IPageResult> results, boolean textLocationModification )
  {
    List<PagedElement> removedElements = textElementModification.getAffectedElements( true );
    List<PagedElement> addedElements = textElementModification.getAffectedElements( false );
    int currentIndex = elementStartIndex;
    // A run needs at least one more pair after the start pair in both lists.
    if( currentIndex >= removedElements.size() - 1 || currentIndex >= addedElements.size() - 1 )
    {
      return elementStartIndex;
    }

    PagedElement firstRemovedElement = removedElements.get( currentIndex );
    PagedElement firstAddedElement = addedElements.get( currentIndex );
    ElementInfo removedElemenInfo = toTextElementInfo( firstRemovedElement );
    ElementInfo addedElemenInfo = toTextElementInfo( firstAddedElement );
    if( removedElemenInfo == null || addedElemenInfo == null )
    {
      return elementStartIndex;
    }
    // With absolute false the description leaves out the location, so elements at different
    // positions can still be compared by their descriptions.
    String firstElementDescription = describeElement( firstRemovedElement,
        textElementModification.getAttributeDifferences(), false, true );

    StringBuilder label = new StringBuilder( removedElemenInfo.label );
    StringBuilder labelAdded = new StringBuilder( addedElemenInfo.label );
    Rectangle boundsRemoved = RectangleUtils.toIntRectangle( removedElemenInfo.bounds );
    Rectangle boundsAdded = RectangleUtils.toIntRectangle( addedElemenInfo.bounds );
    int pageIndexRemoved = firstRemovedElement.getPageIndex();
    int pageIndexAddedd = firstAddedElement.getPageIndex();
    int nextIndex = currentIndex + 1;
    if( nextIndex < removedElements.size() )
    {
      while( true )
      {
        firstRemovedElement = removedElements.get( nextIndex );
        firstAddedElement = addedElements.get( nextIndex );
        String description = describeElement( firstRemovedElement, textElementModification.getAttributeDifferences(),
            false, true );
        // A pair is joined only when its description matches the start pair's description; the run
        // ends otherwise.
        if( !firstElementDescription.equals( description ) )
        {
          nextIndex--;
          break;
        }
        // Both sides must stay on the page of their own start element, even when the two start
        // pages differ.
        if( firstRemovedElement.getPageIndex() != pageIndexRemoved
            || firstAddedElement.getPageIndex() != pageIndexAddedd )
        {
          nextIndex--;
          break;
        }

        removedElemenInfo = toTextElementInfo( firstRemovedElement );
        addedElemenInfo = toTextElementInfo( firstAddedElement );
        if( null == removedElemenInfo || null == addedElemenInfo )
        {
          nextIndex--;
          break;
        }

        Rectangle elementBounds = RectangleUtils.toIntRectangle( removedElemenInfo.bounds );
        Rectangle elementBoundsAdded = RectangleUtils.toIntRectangle( addedElemenInfo.bounds );
        // The removed side and the added side must each keep the bottom edge of their own start
        // element.
        if( elementBounds.y + elementBounds.height != boundsRemoved.y + boundsRemoved.height )
        {
          nextIndex--;
          break;
        }
        if( elementBoundsAdded.y + elementBoundsAdded.height != boundsAdded.y + boundsAdded.height )
        {
          nextIndex--;
          break;
        }
        boundsRemoved = boundsRemoved.union( elementBounds );
        boundsAdded = boundsAdded.union( elementBoundsAdded );
        label.append( ' ' ).append( removedElemenInfo.label );
        labelAdded.append( ' ' ).append( addedElemenInfo.label );
        nextIndex++;
        // Stops at the end of the shorter list; nextIndex is then one past the last joined pair.
        if( nextIndex >= removedElements.size() || nextIndex >= addedElements.size() )
        {
          break;
        }
      }
    }
    // No follower was joined, so the caller reports the start pair on its own.
    if( currentIndex == nextIndex )
    {
      return elementStartIndex;
    }

    if( textLocationModification )
    {
      // The location message names only the removed-side text; the added-side labels are joined
      // but not used in either message.
      String message = Messages.getMsg( "Diff.Text.Location", label );
      IDifference diff = new LocationDifference( message, boundsRemoved, boundsAdded );
      results.get( pageIndexRemoved < results.size() ? pageIndexRemoved : 0 )
          .addDifference( diff );
    }
    else // other attribute differences
    {
      String message = Messages.getMsg( "PostDiff.Text", label );
      message += ": " + firstElementDescription;
      // Identical joined bounds give one difference for both documents; otherwise each document
      // gets its own copy of the message.
      if( boundsRemoved.equals( boundsAdded ) )
      {
        IDifference diff = new SimpleDifference( message, boundsRemoved, 4 );
        results.get( pageIndexRemoved < results.size() ? pageIndexRemoved : 0 )
            .addDifference( diff );
      }
      else
      {
        Difference diff = new SimpleDifference( message, boundsRemoved, 4 );
        diff.setDocumentTarget( IDifference.Document.first );
        results.get( pageIndexRemoved < results.size() ? pageIndexRemoved : 0 )
            .addDifference( diff );
        diff = new SimpleDifference( message, boundsAdded, 4 );
        diff.setDocumentTarget( IDifference.Document.secondNoPrint );
        results.get( pageIndexAddedd < results.size() ? pageIndexAddedd : 0 )
            .addDifference( diff );
      }
    }

    // The caller sets its loop index to this value and then increments it past the run.
    return nextIndex;
  }

  /**
   * Returns a TextRun only if every element is text on the first element's page with the same
   * bottom edge. Any break gives an empty TextRun rather than a shorter run, and an empty list or
   * a non-text first element gives null.
   */
  private static TextRun collectTextRun( List<PagedElement> diffs )
  {
    if( null == diffs || diffs.size() == 0 )
    {
      return null;
    }

    int i = 0;
    final PagedElement element = diffs.get( i );
    final ElementInfo elementInfo = toTextElementInfo( element );
    if( null == elementInfo )
    {
      return null;
    }
    StringBuilder label = new StringBuilder( elementInfo.label );
    Rectangle bounds = RectangleUtils.toIntRectangle( elementInfo.bounds );
    int pageIndex = element.getPageIndex();
    i++;

    while( i < diffs.size() )
    {
      PagedElement currentElement = diffs.get( i );
      if( currentElement.getPageIndex() != pageIndex )
      {
        // Content is null here, which compareGroups checks before using the run.
        return new TextRun();
      }
      ElementInfo currentElementInfo = toTextElementInfo( currentElement );
      if( null == currentElementInfo )
      {
        return new TextRun();
      }
      Rectangle currentElementBounds = RectangleUtils.toIntRectangle( currentElementInfo.bounds );
      if( currentElementBounds.y + currentElementBounds.height != bounds.y + bounds.height )
      {
        return new TextRun();
      }
      bounds = bounds.union( currentElementBounds );
      label.append( ' ' ).append( currentElementInfo.label );
      i++;
    }

    return new TextRun( label.toString(), bounds, pageIndex );
  }

  /**
   * Accepts every element whose base type is Text and keeps its specific type. Unlike
   * toElementInfo, it keeps the raw getBounds rectangle, which callers convert with
   * toIntRectangle.
   */
  private static ElementInfo toTextElementInfo( PagedElement element )
  {
    final ElementType type = element.getType().getBaseType();
    if( type == ElementType.Text )
    {
      ElementInfo result = new ElementInfo();
      result.bounds = element.getBounds();
      result.label = element.getLabel();
      result.type = element.getType();
      return result;
    }
    return null;
  }

  /**
   * Ermittelt eine Beschreibung der übergebenen Differences des Elementes. Ohne Differences wird
   * der Typ des Elementes beschrieben.
   *
   * @param element Das Element, von dem die Diffs stammen.
   * @param diffs Die Differences zum Element.
   * @param absolute falls true, wird die Position des Elementes mit beschrieben
   * @param missingInSecond true, if it was missing in the second document; false if it was missing
   *            in the first document. It specifies whether the first or the second message is
   *            returned.
   * @return die Beschreibung
   */
  public static String describeElement( PagedElement element, List<AttributeDifference<?>> diffs, boolean absolute,
                                        boolean missingInSecond )
  {
    // A non-null list, even an empty one, takes this branch; an empty list yields an empty string.
    if( diffs != null )
    {
      StringBuilder sb = new StringBuilder();
      // Collections.sort reorders the caller's list in place, so the modification's own difference
      // list keeps the sorted order afterwards.
      Collections.sort( diffs );
      for( AttributeDifference<?> ad : diffs )
      {
        // The location is written once, before the first message only. For example, two
        // differences A and B with absolute true give "location: A", a newline, then "B".
        if( sb.length() > 0 )
        {
          sb.append( '\n' );
        }
        else if( absolute )
        {
          sb.append( describeLocation( element ) ).append( ": " );
        }
        sb.append( ad.getMessage() );
      }
      return sb.toString();
    }
    else
    {
      switch( element.getType() )
      {
        case Image:
          // Width and height are cut to whole numbers by the int cast.
          return Messages.getMsg( "module.image.diff.continuous", Integer.toString( (int)element.getBounds().getWidth() ),
              Integer.toString( (int)element.getBounds().getHeight() ) );
        case ControlCheckBox:
        case ControlText:
        case ControlSignature:
          // The suffix already starts with a space, so two spaces separate the type text from it.
          return Messages.getMsg( "Diff.Type.Control" ) + " " + getDiffMessageOriginSuffix( missingInSecond );
        case Text:
          return Messages.getMsg( "Diff.Type.TextChunk", element.getLabel() ) + " "
              + getDiffMessageOriginSuffix( missingInSecond );
        case TextWord:
          return Messages.getMsg( "Diff.Type.Text", element.getLabel() ) + " "
              + getDiffMessageOriginSuffix( missingInSecond );
        default:
          return Messages.getMsg( "Diff.Type.Generic", element.getType().nameLocalized() ) + " "
              + getDiffMessageOriginSuffix( missingInSecond );
      }
    }
  }

  /**
   * Chooses the "missing in second" or "missing in first" text from the flag, with one leading
   * space.
   */
  private static String getDiffMessageOriginSuffix( boolean missingInSecond )
  {
    return " " + Messages.getMsg( missingInSecond ? "Diff.Type.MissingInSecond" : "Diff.Type.MissingInFirst" );
  }

  /**
   * Text elements are located by their label; other element types by their formatted integer
   * bounds.
   */
  private static String describeLocation( PagedElement element )
  {
    final Rectangle rect = RectangleUtils.getElementBounds( element );
    final String bounds = Messages.getMsg( "PostDiff.Bounds", rect.x, rect.y, rect.width, rect.height );
    return switch( element.getType() )
    {
      case Text, TextWord -> Messages.getMsg( "PostDiff.Text", element.getLabel() );
      case Image -> Messages.getMsg( "PostDiff.Image", bounds );
      // Every type other than text and image, including curves and controls, uses the line
      // message.
      default -> Messages.getMsg( "PostDiff.Line", bounds );
    };
  }
}
