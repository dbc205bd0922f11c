package com.inet.pdfc.generator.resultfilter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.filter.SorterUtils;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.IDiffGroupBounds;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.postcompare.MatchedRegionComparator;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.CollectionUtils;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Finds false replacements by looking for elements that were only moved to another location in the
 * current results.
 * 
 */
@InternalApi
public class LocationMixUpFilter implements IResultFilter
{
    /**
     * The extension name of this filter.
     */
    public static final String                    FILTER_NAME      = "SOLVEFALSEREPLACE";

    private static final ElementPositionComparator endComparator   = new ElementPositionComparator( true );

    private static final ElementPositionComparator startComparator = new ElementPositionComparator( false );

    /**
     * Left null when the filter is disabled.
     */
    private IElementComparator                    comparator;

    private MatchedRegionComparator               helper;

    // if NO_SOLVEFALSEREPLACE is in the filter string, this filter is NOOP.
    private boolean                               disabled         = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return FILTER_NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IResultFilter setResultFilterProfile( IProfile profile )
    {
        // A substring match: any filter string containing NO_SOLVEFALSEREPLACE disables the
        // filter.
        if( profile.getString( PDFCProperty.FILTERS ).contains( "NO_" + FILTER_NAME ) )
        {
            disabled = true;
        }
        else
        {
            comparator = ElementComparatorFactory.createComparator( profile );
            helper = new MatchedRegionComparator( profile );
        }
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HighlightData getHighlightProvider()
    {
        // this filter does not provide highlight information
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "incomplete-switch" )
    @Override
    public List<CompareDiffGroup> filterResult( List<CompareDiffGroup> diffResult, boolean finalResult )
    {
        // A disabled filter never has comparator or helper set, so it must return before either is
        // used. A null list is passed back unchanged.
        if( disabled || diffResult == null )
        {
            return diffResult;
        }

        // An empty input yields a new empty list. Otherwise groups of diffResult are edited and
        // removed in place, and a new list is returned.
        if( diffResult.isEmpty() )
        {
            return new ArrayList<CompareDiffGroup>();
        }

        // Stores the shifted positions of all added and removed elements, sorted by position
        // so that only the range [findInsertIndex( ..., true ), findInsertIndex( ..., false )] must be checked.
        List<ShiftedElement> shiftedAdded = collectShiftedElements( diffResult, true );
        // Sorting by position is what lets findInsertIndex binary-search these lists.
        List<ShiftedElement> shiftedRemoved = collectShiftedElements( diffResult, false );
        Collections.sort( shiftedAdded, ElementSorter.YX_COMPARATOR_PAGED );
        Collections.sort( shiftedRemoved, ElementSorter.YX_COMPARATOR_PAGED );

        Map<PagedElement, LocationMixUpFilter.GroupModification> map = new HashMap<>();
        Map<CompareDiffGroup, Pair<List<PagedElement>>> matchedPairs = new HashMap<>();

        // The added pass must run first: it only fills map, and the removed pass looks up each
        // matched element in map to find the modification it is taken from. With the order
        // swapped, map would be empty during the removed pass and nothing would be moved.
        for( boolean checkAdded : new boolean[] { true, false } )
        {
            List<ShiftedElement> checkedList = checkAdded ? shiftedAdded : shiftedRemoved;
            for( CompareDiffGroup group : diffResult )
            {
                // ValidationError groups are still collected as shifted targets, but their own
                // elements are not searched here.
                switch( group.getType() )
                {
                    case MetadataChanged :
                    case Modified :
                    case ValidationError :
                    case Sync :
                        // do not check these groups
                        continue;
                    default :
                        break;
                }
                boolean change = false;
                for( Iterator<Modification> modIter = group.getModifications().iterator(); modIter.hasNext(); )
                {
                    Modification modification = modIter.next();
                    for( Iterator<? extends PagedElement> iter = modification.getAffectedElements( checkAdded ).iterator(); iter.hasNext(); )
                    {
                        PagedElement originalElement = iter.next();
                        int index1 = findInsertIndex( checkedList, originalElement, true );
                        // Both ends come from binary searches whose comparators set one element's
                        // max corner against the other's min corner. The upper index is raised by
                        // one so the element at the second search position is still tried, and
                        // capped at size so it stays in range.
                        int index2 = Math.min( findInsertIndex( checkedList, originalElement, false ) + 1, checkedList.size() );
                        // only the shifted elements in range [index1, index2) of the sorted list can match.
                        for( int i = index1; i < index2; i++ )
                        {
                            ShiftedElement element = checkedList.get( i );
                            // do not compare elements of the same group, and skip elements that do not match.
                            if( element.group == group || !element.matches( (DrawableElement)originalElement ) )
                            {
                                continue;
                            }
                            // In the added pass a match only records where originalElement lives;
                            // nothing is removed yet.
                            if( checkAdded )
                            {
                                // remember the group and modification of the matched element.
                                map.put( originalElement, new GroupModification( group, modification ) );
                                break;
                            }

                            // The entry was stored while visiting element.original's own group,
                            // which is not group (checked above), so editing its modification list
                            // does not disturb modIter. Null means the element was never matched
                            // in the added pass; a mirror pair is left as it is.
                            GroupModification previousGroupModification = map.get( element.original );
                            if( previousGroupModification == null || isMirrorPair( group, previousGroupModification.group ) )
                            {
                                // Mirror pairs are cases where the grouping would be invalid:
                                // Group 1:
                                // REMOVED "a b" added "a c"
                                // Group 2:
                                // REMOVED "a c" added "a b"
                                break;
                            }
                            // remove the matched element from the previous modification.
                            if( !previousGroupModification.modification.getAffectedElements( true ).remove( element.original ) )
                            {
                                PDFCCore.LOGGER_COMPARE.error( "Inconsistent diffs on page #" + element.original.getPageIndex() + ": " + element.original
                                        + " - " + originalElement );
                                break;
                            }
                            // Drop the entry so the same element cannot be taken away a second
                            // time.
                            map.remove( element.original );

                            if( previousGroupModification.modification.getAffectedElements( true ).isEmpty()
                                    && previousGroupModification.modification.getAffectedElements( false ).isEmpty() )
                            {
                                // delete the modification from the group from which we removed
                                previousGroupModification.group.getModifications().remove( previousGroupModification.modification );
                            }
                            // The other group's derived lists must be rebuilt because its
                            // modifications changed; this group is reset at the end of its own
                            // loop.
                            previousGroupModification.group.resetCache();

                            // remove the element from the current modification.
                            iter.remove();

                            // originalElement has just been removed from the list
                            // getAffectedElements returned; the check after the loop reads the
                            // same lists to drop an emptied modification.
                            change = true;

                            // Remember that we have found a mixup here and process
                            // it later when we have checked all groups for all possible mixups.
                            recordPair( element.original, originalElement, group, matchedPairs );
                            // Each original element is paired with at most one shifted element per
                            // pass.
                            break;
                        }
                    }
                    if( modification.getAffectedElements( true ).isEmpty() && modification.getAffectedElements( false ).isEmpty() )
                    {
                        // delete the empty modification
                        modIter.remove();
                    }
                }
                if( change )
                {
                    group.resetCache();
                }
            }

        }
        // now process the found mixups and check if the changed groups are still sensible groups
        for( Iterator<CompareDiffGroup> iter = diffResult.iterator(); iter.hasNext(); )
        {
            CompareDiffGroup group = iter.next();
            if( group.getType() == GroupType.Sync )
            {
                continue;
            }
            // A group whose modifications were emptied survives only if its recorded pairs are
            // equal in number and mergeMatchedPairs can rebuild it from them; otherwise it is
            // removed from diffResult.
            if( group.getAddedElements().size() == 0 )
            {
                if( group.getRemovedElements().size() == 0 )
                {
                    Pair<List<PagedElement>> mixupElements = matchedPairs.get( group );
                    if( mixupElements != null && mixupElements.get( true ).size() == mixupElements.get( false ).size()
                            && mergeMatchedPairs( group, mixupElements.get( true ), mixupElements.get( false ) ) )
                    {
                        // the merged group is kept as it is
                        continue;
                    }
                    else
                    {
                        iter.remove();
                    }
                }
                // A group left with removed elements only can no longer be a replacement.
                if( group.getType() == GroupType.Replaced )
                {
                    // a sanity check: if there are no more added elements,
                    // it is impossible for this group to still have that type
                    group.setType( GroupType.AddedOrRemoved );
                }
            }
            else if( group.getRemovedElements().size() == 0 && group.getType() == GroupType.Replaced )
            {
                // another sanity check: this group can only be replaced if there is at least one removed
                // element!
                group.setType( GroupType.AddedOrRemoved );
            }

        }
        // Split groups add two entries, so the capacity is only a starting size. The steps run in
        // order, and the first split that succeeds replaces the group.
        List<CompareDiffGroup> newResult = new ArrayList<>( diffResult.size() );
        // another step to post-process the groups: split groups where possible.
        for( CompareDiffGroup group : diffResult )
        {
            // Step 1: a group resulting from sync is never split.
            if( group.getType() == GroupType.Sync )
            {
                newResult.add( group );
                continue;
            }
            // Step 2: split a moved group
            if( splitMovedGroup( group, newResult ) )
            {
                continue;
            }
            // Step 3: split a swapped group
            if( splitSwappedGroup( group, newResult ) )
            {
                continue;
            }
            // Step 4: remove empty groups and correct the group type
            if( group.getAddedElements().size() == 0 )
            {
                if( group.getRemovedElements().size() == 0 )
                {
                    continue;
                }

                if( group.getType() == GroupType.Replaced )
                {
                    group.setType( GroupType.AddedOrRemoved );
                }
            }
            else
            {
                if( group.getRemovedElements().size() == 0 && group.getType() == GroupType.Replaced )
                {
                    group.setType( GroupType.AddedOrRemoved );
                }
            }
            newResult.add( group );
        }
        return newResult;
    }

    /**
     * Pairs are grouped by the group being visited; the two lists stay index-aligned, so element i
     * of the first was matched with element i of the second.
     */
    private void recordPair( PagedElement one, PagedElement two, CompareDiffGroup inWhat, Map<CompareDiffGroup, Pair<List<PagedElement>>> pairs )
    {
        Pair<List<PagedElement>> list = pairs.get( inWhat );
        if( list == null )
        {
            list = new Pair<List<PagedElement>>( new ArrayList<>(), new ArrayList<>() );
            pairs.put( inWhat, list );
        }
        list.get( true ).add( one );
        list.get( false ).add( two );
    }

    /**
     * Rebuilds a group emptied by the mixup search from the pairs recorded for it. Every pair must
     * be drawable and equal for the comparator; on any mismatch the group stays empty and the
     * caller removes it.
     */
    private boolean mergeMatchedPairs( CompareDiffGroup group, List<PagedElement> removedPairs, List<PagedElement> addedPairs )
    {
        if( removedPairs.size() != addedPairs.size() )
        {
            return false;
        }
        // Step 1: check that the nodes match.
        List<CompareDiffGroup> groupModifications = new ArrayList<>();
        // setContext makes helper write the groups it finds into groupModifications.
        helper.setContext( group.getBeforeFirst(), group.getBeforeSecond(), groupModifications );
        for( int i = 0; i < removedPairs.size(); i++ )
        {
            PagedElement removedElement = removedPairs.get( i );
            PagedElement addedElement = addedPairs.get( i );
            if( !( removedElement instanceof DrawableElement ) || !( addedElement instanceof DrawableElement ) )
            {
                // only drawable elements can be merged
                return false;
            }
            DrawableElement removed = (DrawableElement)removedElement;
            DrawableElement added = (DrawableElement)addedElement;
            if( !comparator.isEqual( removed, added ) )
            {
                return false;
            }
            helper.compareMatched( removed, added );
        }
        // step 2: now check the after-elements by
        // making the inner helper parse all items.
        helper.endMatchedRegion( group.getAfterFirst(), group.getAfterSecond() );
        // If helper produced nothing, the group is not rebuilt. The type of the first produced
        // group becomes the type of the whole group.
        if( groupModifications.size() > 0 )
        {
            // this leads to a complete re-calculation of the CompareDiffGroup object.
            List<Modification> currentModifications = group.getModifications();
            currentModifications.clear();
            for( CompareDiffGroup newModification : groupModifications )
            {
                currentModifications.addAll( newModification.getModifications() );
            }
            group.resetCache();
            group.setType( groupModifications.get( 0 ).getType() );
            return true;
        }
        return false;
    }

    /**
     * Neighbours are compared by reference: one group's after-elements must be the very same
     * objects as the other's before-elements, in both documents, and those shared neighbours must
     * be text or text words.
     */
    private boolean isMirrorPair( DiffGroup one, DiffGroup two )
    {
        IDiffGroupBounds oneElements = one.getBoundingElements();
        IDiffGroupBounds twoElements = two.getBoundingElements();
        // check if one group directly follows the other and both are bounded by text
        return oneElements.getAfterFirst() == twoElements.getBeforeFirst() && oneElements.getAfterSecond() == twoElements.getBeforeSecond()
                && isTextElement( oneElements.getAfterFirst() ) && isTextElement( oneElements.getAfterSecond() )
                || twoElements.getAfterFirst() == oneElements.getBeforeFirst() && twoElements.getAfterSecond() == oneElements.getBeforeSecond()
                        && isTextElement( twoElements.getAfterFirst() ) && isTextElement( twoElements.getAfterSecond() );
    }

    private boolean isTextElement( PagedElement element )
    {
        return element != null && ( element.getType() == ElementType.Text || element.getType() == ElementType.TextWord );
    }

    /**
     * Returns the insertion point when no element compares equal, e.g. a result of -3 gives 2, so
     * the value is always in [0, size].
     */
    private int findInsertIndex( List<ShiftedElement> elementList, PagedElement shapeEnd, boolean forMargin )
    {
        int index = Collections.binarySearch( elementList, shapeEnd, forMargin ? endComparator : startComparator );
        if( index < 0 )
        {
            // the binary search returns negative values for a binary search that does not match!
            // the returned value is (( - (insertion point) - 1 )).
            // return the insertion point.
            return -index - 1;
        }
        // else simply use the index returned, because an element was found.
        return index;
    }

    /**
     * Up to two shifted copies per element: one placed relative to the group's before-elements and
     * one relative to its after-elements. Elements that are not drawable, or whose anchors are
     * missing or on another page, give no copy.
     */
    private List<ShiftedElement> collectShiftedElements( List<CompareDiffGroup> diffResult, boolean collectAdded )
    {
        List<ShiftedElement> shiftedElements = new ArrayList<>();
        for( CompareDiffGroup group : diffResult )
        {
            switch( group.getType() )
            {
                case MetadataChanged :
                case Modified :
                case Sync :
                    // do not collect elements of these groups
                    continue;
                default :
                    break;
            }
            int removedCount = ( collectAdded ? group.getAddedElements() : group.getRemovedElements() ).size();
            for( int i = 0; i < removedCount; i++ )
            {
                ShiftedElement start = createShiftedElement( group, i, collectAdded, true );
                if( start != null )
                {
                    shiftedElements.add( start );
                }
                ShiftedElement end = createShiftedElement( group, i, collectAdded, false );
                if( end != null )
                {
                    shiftedElements.add( end );
                }
            }
        }
        return shiftedElements;
    }

    /**
     * Moves the element into the other document's coordinates by the offset between its anchor in
     * its own document and the matching anchor there. For added elements the own anchor is the
     * second one, for removed elements the first.
     */
    private ShiftedElement createShiftedElement( DiffGroup group, int index, boolean shiftType, boolean toStart )
    {
        List<? extends PagedElement> elements = shiftType ? group.getAddedElements() : group.getRemovedElements();
        PagedElement element = elements.get( index );
        if( !( element instanceof DrawableElement ) )
        {
            return null;
        }
        DrawableElement drawableElement = (DrawableElement)element;
        PagedElement before;
        PagedElement after;
        if( toStart )
        {
            before = shiftType ? group.getBoundingElements().getBeforeSecond() : group.getBoundingElements().getBeforeFirst();
            after = shiftType ? group.getBoundingElements().getBeforeFirst() : group.getBoundingElements().getBeforeSecond();
        }
        else
        {
            before = shiftType ? group.getBoundingElements().getAfterSecond() : group.getBoundingElements().getAfterFirst();
            after = shiftType ? group.getBoundingElements().getAfterFirst() : group.getBoundingElements().getAfterSecond();
        }

        if( before == null || after == null || before.getPageIndex() != drawableElement.getPageIndex() )
        {
            return null;
        }
        // Since before must be on the element's page, this equals after's page; e.g. element and
        // before on page 3, after on page 5, gives 5.
        int newPage = drawableElement.getPageIndex() - before.getPageIndex() + after.getPageIndex();
        Rectangle bounds = LocationUtils.getBounds( drawableElement );
        // for lines, make them seem thicker to compare if they match shapes.
        switch( drawableElement.getType() )
        {
            case LineHorizontal :
                // Rectangle.grow widens both sides, so a horizontal line 10 wide gains min(3, 6) =
                // 3 above and below, 6 in height, so that it can overlap shapes.
                bounds.grow( 0, Math.min( 3, bounds.width / 2 + 1 ) );
                break;
            case LineVertical :
                bounds.grow( Math.min( 3, bounds.width / 2 + 1 ), 0 );
                break;
            default :
                break;
        }
        Rectangle newBounds = LocationUtils.getBounds( before );
        Rectangle newTargetBounds = LocationUtils.getBounds( after );
        // Example: element at (100, 200), own anchor at (50, 180), target anchor at (60, 400)
        // gives (110, 420).
        bounds.x += newTargetBounds.x - newBounds.x;
        bounds.y += newTargetBounds.y - newBounds.y;

        // A shift that lands at negative coordinates gives no copy instead of being clamped.
        if( bounds.y < 0 || bounds.x < 0 )
        {
            // all bets are off on this matching
            return null;
        }
        return new ShiftedElement( group, drawableElement, bounds, newPage );
    }

    /**
     * Splits an added/removed group with a single number word on one side and a series of words starting and ending
     * with number words on the other side into an added/removed group and a replaced group.
     */
    private boolean splitSwappedGroup( CompareDiffGroup original, List<CompareDiffGroup> result )
    {
        if( original.getType() != GroupType.AddedOrRemoved )
        {
            // only AddedOrRemoved groups can be split.
            return false;
        }
        if( original.getModifications().size() != 2 )
        {
            // exactly 2 modifications are required here.
            return false;
        }
        Modification removedModification = original.getModifications().get( 0 );
        Modification addedModification = original.getModifications().get( 1 );
        if( removedModification.getModificationType() != Modification.ModificationType.add
                || addedModification.getModificationType() != Modification.ModificationType.remove )
        {
            if( removedModification.getModificationType() != Modification.ModificationType.remove
                    || addedModification.getModificationType() != Modification.ModificationType.add )
            {
                // one added and one removed modification are required, in any order.
                return false;
            }
        }
        List<? extends PagedElement> added = original.getAddedElements();
        List<? extends PagedElement> removed = original.getRemovedElements();
        // Passes only when exactly one side has a single element; one to one is rejected. Zero
        // against one passes here but fails the size check below.
        if( added.size() != 1 && removed.size() != 1 || removed.size() == added.size() )
        {
            // not "many to one"
            return false;
        }
        // After the swap, added is always the multi-word series and removed the single word;
        // reversed records whether the series was on the added side.
        boolean reversed = added.size() > 1;
        if( !reversed )
        {
            // ensure the same code for two cases:
            // case "many added, one removed".
            // case "many removed, one added"
            List<? extends PagedElement> tmp = removed;
            removed = added;
            added = tmp;
        }

        if( added.size() < 3 )
        {
            // at least 3 words are needed: the number words at the start and the end and another word in between.
            return false;
        }

        PagedElement firstAddedElement = added.get( 0 );
        PagedElement lastAddedElement = added.get( added.size() - 1 );

        // the first and last word of the series and the single word must be numbers.
        if( !isNumberWord( firstAddedElement ) || !isNumberWord( lastAddedElement ) || !isNumberWord( removed.get( 0 ) ) )
        {
            return false;
        }
        PagedElement beforeFirst = original.getBeforeFirst();
        // if the preceding element is in the same line, only a "." is accepted
        if( isSameLine( beforeFirst, reversed ? removed.get( 0 ) : firstAddedElement ) )
        {
            if( beforeFirst != null && !".".equals( beforeFirst.getLabel() ) )
            {
                return false;
            }
        }
        PagedElement beforeLast = original.getBeforeFirst();
        if( isSameLine( beforeLast, reversed ? firstAddedElement : removed.get( 0 ) ) )
        {
            if( beforeLast != null && !".".equals( beforeLast.getLabel() ) )
            {
                return false;
            }
        }
        // the second element must be in the same line as the first, the last element must not.
        if( !isSameLine( firstAddedElement, added.get( 1 ) ) || isSameLine( firstAddedElement, added.get( added.size() - 1 ) ) )
        {
            // The series must start on one line and end on another.
            return false;

        }
        PagedElement replacedGroupMin = lastAddedElement;
        List<PagedElement> addedElements = new ArrayList<>( added.subList( 0, added.size() - 1 ) );
        List<PagedElement> addedAfter = reversed ? new ArrayList<>() : addedElements;
        List<PagedElement> removedBefore = reversed ? addedElements : new ArrayList<>();

        // the added/removed part
        CompareDiffGroup removedAddedGroup = new CompareDiffGroup( addedAfter, removedBefore, original.getBeforeFirst(), original.getBeforeSecond(),
                                                                   reversed ? removed.get( 0 ) : replacedGroupMin, reversed ? replacedGroupMin : removed.get( 0 ),
                                                                   GroupType.AddedOrRemoved );

        // the replaced part
        removedBefore = reversed ? new ArrayList<>( removed ) : listOf( lastAddedElement );
        addedAfter = reversed ? listOf( lastAddedElement ) : new ArrayList<>( removed );
        PagedElement removedBeforeFirst = reversed ? original.getBeforeFirst() : addedElements.get( addedElements.size() - 1 );
        PagedElement removedBeforeSecond = reversed ? addedElements.get( addedElements.size() - 1 ) : original.getBeforeSecond();

        CompareDiffGroup lastPartGroup = new CompareDiffGroup( removedBefore, addedAfter, removedBeforeFirst, removedBeforeSecond, original.getAfterFirst(),
                                                               original.getAfterSecond(), GroupType.Replaced );
        result.add( removedAddedGroup );
        result.add( lastPartGroup );
        return true;
    }

    /**
     * Same line means same page and exactly the same top y, with no tolerance.
     */
    private boolean isSameLine( PagedElement one, PagedElement two )
    {
        return one != null && two != null && one.getPageIndex() == two.getPageIndex() && one.getBounds().getY() == two.getBounds().getY();
    }

    /**
     * Splits an added/removed group with a single modification, whose elements start in the line of the preceding element
     * and end in the line of the following element, into an added/removed group and a replaced group.
     */
    private boolean splitMovedGroup( CompareDiffGroup original, List<CompareDiffGroup> result )
    {
        if( original.getType() != GroupType.AddedOrRemoved )
        {
            // only AddedOrRemoved groups can be split.
            return false;
        }
        if( original.getModifications().size() != 1 )
        {
            // exactly 1 modification is required here.
            return false;
        }

        Modification modification = original.getModifications().get( 0 );
        // check if the modification type of the group is "add"
        boolean addedOrRemovedType = modification.getModificationType() == Modification.ModificationType.add;
        // values is changed below: the prefix is inserted at the front and the last element
        // removed.
        List<PagedElement> values = modification.getAffectedElements( !addedOrRemovedType );
        PagedElement prefix = addedOrRemovedType ? original.getBeforeSecond() : original.getBeforeFirst();
        PagedElement suffix = addedOrRemovedType ? original.getAfterSecond() : original.getAfterFirst();
        if( values.size() < 4 || prefix == null || suffix == null )
        {
            // 4 and more elements are needed to make this split, and the before and after elements need to exist.
            return false;
        }
        PagedElement firstElement = values.get( 0 );
        PagedElement lastElement = values.get( values.size() - 1 );
        // the first element must be in the line of the prefix and the last in the line of the suffix
        if( !isSameLine( firstElement, prefix ) || !isSameLine( lastElement, suffix ) )
        {
            return false;
        }
        if( isSameLine( firstElement, lastElement ) )
        {
            // the change happened within a single line
            return false;
        }
        if( !isNumberWord( prefix ) || !isNumberWord( lastElement ) )
        {
            // the prefix and the last element must be numbers
            return false;
        }

        // Example: prefix "3" and values [a, b, c, "7"] become [3, a, b, c]; "7" goes to the
        // replaced group.
        values.add( 0, prefix );
        values.remove( values.size() - 1 ); // this moves the last element out of this group.
        List<PagedElement> addedElements = addedOrRemovedType ? new ArrayList<>() : values;
        List<PagedElement> removedElements = addedOrRemovedType ? values : new ArrayList<>();
        // the added/removed part
        PagedElement replacedGroupMin = toSorterKey( original.getBeforeFirst() );
        // Keys sit half a height above the element: bounds with y 100 and height 12 give y 94.
        PagedElement replacedGroupMax = toSorterKey( original.getBeforeSecond() );
        CompareDiffGroup affectedGroup = new CompareDiffGroup( addedElements, removedElements, replacedGroupMin, replacedGroupMax,
                                                               addedOrRemovedType ? original.getBeforeFirst() : lastElement,
                                                               addedOrRemovedType ? lastElement : original.getBeforeSecond(),
                                                               GroupType.AddedOrRemoved );
        // the replaced part
        List<PagedElement> removedBefore = addedOrRemovedType ? listOf( original.getBeforeFirst() ) : listOf( lastElement );
        List<PagedElement> removedAfter = addedOrRemovedType ? listOf( lastElement ) : listOf( original.getBeforeSecond() );
        PagedElement removedBeforeFirst = addedOrRemovedType ? replacedGroupMin : values.get( values.size() - 1 );
        PagedElement removedBeforeSecond = addedOrRemovedType ? values.get( values.size() - 1 ) : replacedGroupMax;

        CompareDiffGroup lastPartGroup = new CompareDiffGroup( removedBefore, removedAfter, removedBeforeFirst, removedBeforeSecond, original.getAfterFirst(),
                                                               original.getAfterSecond(), GroupType.Replaced );
        result.add( affectedGroup );
        result.add( lastPartGroup );
        return true;

    }

    private List<PagedElement> listOf( PagedElement... elements )
    {
        return CollectionUtils.toList( elements );
    }

    /**
     * A drawable keeps a descendant of its own id; other elements get an id from page and
     * truncated x and y.
     */
    private PagedElement toSorterKey( PagedElement line )
    {
        Rectangle2D bounds = line.getBounds();
        ElementID id;
        if( line instanceof DrawableElement )
        {
            id = ( (DrawableElement)line ).getElementID().getDescendant();
        }
        else
        {
            id = new ElementID( line.getPageIndex(), (int)bounds.getX(), (int)bounds.getY() );
        }
        return new SorterUtils.PointElement( bounds.getX(), Math.min( bounds.getMinY(), bounds.getMaxY() ) - Math.abs( bounds.getHeight() ) / 2, line.getPageIndex(),
                                 id );
    }

    /**
     * A text word of digits and dots with at least one digit: "12.04" and "1.2.3" count, "..",
     * "-5" and "" do not.
     */
    private boolean isNumberWord( PagedElement wordElement )
    {
        if( wordElement.getType() != ElementType.TextWord )
        {
            return false;
        }
        String label = wordElement.getLabel();
        if( label.length() == 0 )
        {
            return false;
        }
        boolean sawDigit = false;
        for( int i = 0; i < label.length(); i++ )
        {
            switch( label.charAt( i ) )
            {
                case '.' :
                    // 12.04 is a valid number.
                    break;
                case '0' :
                case '1' :
                case '2' :
                case '3' :
                case '4' :
                case '5' :
                case '6' :
                case '7' :
                case '8' :
                case '9' :
                    sawDigit = true;
                    break;
                default :
                    return false;
            }
        }
        // if there is no digit, like on a single "..", this is not a number.
        return sawDigit;
    }

    /**
     * A shifted version of a drawable element, placed at the location where it is expected in the other document.
     * 
     */
    private class ShiftedElement extends DrawableElement
    {

        /**
         * Not static because matches uses the outer comparator. Position and page are the shifted
         * ones; type, label and compare hash come from original.
         */
        private Rectangle        shiftedBounds;

        private int              shiftedPage;

        private DiffGroup        group;

        private DrawableElement  original;

        public ShiftedElement( DiffGroup group, DrawableElement original, Rectangle newBounds, int newPage )
        {
            super( newPage, original.getElementID().getDescendant() );
            this.group = group;
            this.original = original;
            this.shiftedBounds = newBounds;
            this.shiftedPage = newPage;
        }

        /**
         * The type must match first; overlap is tested against the shifted bounds, but equality
         * against original, the element as it really is.
         */
        public boolean matches( DrawableElement other )
        {
            if( other.getType() != original.getType() )
            {
                return false;
            }
            if( overlapsEnough( other, this.shiftedBounds, this.shiftedPage ) )
            {
                return comparator.isEqual( other, original );
            }
            return false;
        }

        /**
         * True if other overlaps with rect ( which represents the known bounds of an other element on the same page )
         * enough to be detected as a replacement for it.
         * 
         * @param other the other element
         * @param rect the single known bounds of an element
         * @param page on what page this element sits
         * @return true iff other is regarded to be the same location than rect.
         */
        private boolean overlapsEnough( DrawableElement other, Rectangle rect, int page )
        {
            if( rect == null || other.getPageIndex() != page )
            {
                return false;
            }
            Rectangle intersectBounds = LocationUtils.getBounds( other );
            if( rect.intersects( intersectBounds ) )
            {
                Rectangle2D intersection = rect.createIntersection( intersectBounds );
                // The intersection must cover at least two thirds of other's width. Then more than
                // two thirds of its height is enough for any type, and more than one third for a
                // text word. Example: word 30 x 12, overlap 24 x 6: 24 is at least 20, 6 is not
                // above 8 but above 4, so it matches.
                if( intersection.getWidth() < intersectBounds.getWidth() * 2.0 / 3.0 )
                {
                    return false;
                }
                if( intersection.getHeight() > intersectBounds.getHeight() * 2.0 / 3.0 )
                    return true;

                if( other.getType() == ElementType.TextWord )
                {
                    return intersection.getHeight() > intersectBounds.getHeight() / 3.0;
                }
            }
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Rectangle2D getBounds()
        {
            return this.shiftedBounds;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getPageIndex()
        {
            return shiftedPage;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ElementType getType()
        {
            return original.getType();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel()
        {
            return original.getLabel();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setX( double x )
        {
            // method is not used, read-only element
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setY( double y )
        {
            // method is not used, read-only element
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public double getX()
        {
            return shiftedBounds.getX();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public double getY()
        {
            return shiftedBounds.getY();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCompareHash()
        {
            return original.getCompareHash();
        }

    }

    /**
     * Compares o1's max corner with o2's min corner (or min with max), so it tells on which side
     * of the other element o1 lies rather than giving a total order; it is used only as the probe
     * for findInsertIndex. Pages are compared first.
     */
    private static class ElementPositionComparator implements Comparator
    {
        private boolean maxSide;

        public ElementPositionComparator( boolean sortByMaxSide )
        {
            this.maxSide = sortByMaxSide;
        }

        public int comparePositions( PagedElement o1, PagedElement o2 )
        {
            if( o1.getPageIndex() != o2.getPageIndex() )
            {
                return o1.getPageIndex() - o2.getPageIndex();
            }
            Rectangle2D bounds1 = LocationUtils.getBounds( o1 );
            Rectangle2D bounds2 = LocationUtils.getBounds( o2 );
            double x1 = maxSide ? bounds1.getMaxX() : bounds1.getMinX();
            double y1 = maxSide ? bounds1.getMaxY() : bounds1.getMinY();
            double x2 = maxSide ? bounds2.getMinX() : bounds2.getMaxX();
            double y2 = maxSide ? bounds2.getMinY() : bounds2.getMaxY();

            int result = Double.compare( y1, y2 );
            if( result == 0 )
            {
                result = Double.compare( x1, x2 );
                if( result == 0 )
                {
                    result = 0;
                }
            }
            return result;
        }

        @Override
        public int compare( Object arg0, Object arg1 )
        {
            return comparePositions( (PagedElement)arg0, (PagedElement)arg1 );
        }
    }

    /**
     * Where an element was found in the added pass, so the removed pass can take it out of that
     * modification.
     */
    private static class GroupModification
    {
        private CompareDiffGroup group;

        private Modification     modification;

        public GroupModification( CompareDiffGroup group, Modification modification )
        {
            this.group = group;
            this.modification = modification;
        }

    }
}
