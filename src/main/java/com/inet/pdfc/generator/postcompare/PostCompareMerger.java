/*
 * Cleans up the list of difference groups that a comparison produced. Neighbouring
 * added-or-removed groups that only shifted one element are re-paired into a single replacement.
 * Groups spanning several lines are split into per-line replacements where the line gaps match on
 * both sides. A word hyphenated across lines that equals the joined word is dropped as a
 * difference. mergeDiffGroups walks the list with a three-group window, merging through
 * tryMergeAdjacent and isMergeableAroundModified and collecting splits from splitGroup and
 * buildSplitGroups, which are applied after the walk. init must run first, because
 * buildSplitGroups needs the splitter it creates.
 */
package com.inet.pdfc.generator.postcompare;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.IDiffGroupBounds;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.MutableDiffGroup;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.generator.model.text.TextStyle;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.AdditionalBoundsInfo;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.FontInfo;
import com.inet.pdfc.model.HasAdditionalBounds;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Post-processes the {@link DiffGroup}s reported by the comparison module: merges
 * adjacent groups and splits or expands groups of words.
 */
public class PostCompareMerger implements Serializable
{

    /**
     * Result of splitting a group: the original group and the groups that
     * replace it.
     */
    private static class SplitResult
    {
        /**
         * The group being split; it is null only in EMPTY_RESULT, and callers test it for null to
         * mean that nothing was split.
         */
        private final CompareDiffGroup group;

        /**
         * Replacement groups in document order; null with a non-null group means the group is
         * removed from the result without any replacement.
         */
        private final List<CompareDiffGroup> splitGroups;


        public SplitResult( CompareDiffGroup group, List<CompareDiffGroup> splitGroups )
        {
            this.group = group;
            this.splitGroups = splitGroups;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
        {
            // Debug text listing the labels of both sides before and after the split; it reads the
            // page of the first removed and first added element, so both sides must be non-empty.
            StringBuilder sb = new StringBuilder();
            sb.append( "### Splitted Group on page " + group.getRemovedElements().get( 0 ).getPageIndex() + "/"
                + group.getAddedElements().get( 0 ).getPageIndex() + " ###\n" );

            sb.append( "From: \n" );
            sb.append( group.getRemovedElements().stream().map( PagedElement::getLabel ).collect( Collectors.joining( " " ) ) + " -> "
                + group.getAddedElements().stream().map( PagedElement::getLabel ).collect( Collectors.joining( " " ) ) + "\n" );
            sb.append( "To:\n" );
            for( CompareDiffGroup splitGroup : splitGroups )
            {
                sb.append( splitGroup.getRemovedElements().stream().map( PagedElement::getLabel )
                    .collect( Collectors.joining( " " ) ) + " -> "
                    + splitGroup.getAddedElements().stream().map( PagedElement::getLabel ).collect( Collectors.joining( " " ) ) + "\n" );
            }
            return sb.toString();
        }
    }

    /**
     * Shared sentinel meaning that nothing was split; callers only read its null group and never
     * change it.
     */
    private static final SplitResult EMPTY_RESULT = new SplitResult( null, null );

    /**
     * Decides element equality when tryMergeAdjacent re-pairs shifted elements; its settings come
     * from init.
     */
    private IElementComparator elementComparator;

    /**
     * Stays null until init runs; without it buildSplitGroups returns null, and mergeDiffGroups
     * then drops the affected group.
     */
    private BoundedSplitter groupSplitter;

    /**
     * Uses the given comparator as it is; init must still be called to configure it and to create
     * the splitter.
     */
    public PostCompareMerger(IElementComparator elementComparator) {
        this.elementComparator = elementComparator;
    }
    
    public PostCompareMerger() {
      // Falls back to a comparator built from DefaultProfile, which init later reconfigures with
      // the real profile.
      this.elementComparator = ElementComparatorFactory.createComparator(new DefaultProfile());
    }

    /**
     * Initializes the comparator and the splitter with the given profile.
     * @param config the profile to use
     */
    public void init( IProfile config )
    {
        // Each call reconfigures the shared comparator and replaces the splitter, so the profile
        // of the latest call governs all later merges.
        elementComparator.init( config );
        this.groupSplitter = new BoundedSplitter( config );
    }


    /**
     * Merges the groups directly in the given list.
     *
     * @param groups the groups to merge. Note that the list object itself will
     *            be altered
     */
    public void mergeDiffGroups( List<CompareDiffGroup> groups )
    {
        // group3 is the current group; group2 and group1 are the last two groups kept unsplit.
        // Removing through the iterator keeps the walk and the list in step while merges shrink
        // it.
        ListIterator<CompareDiffGroup> iterator = groups.listIterator();
        CompareDiffGroup group1 = null;
        CompareDiffGroup group2 = null;
        // Split groups are only recorded here and swapped in after the walk, so the window and the
        // merge checks never see the split pieces. The map is created lazily.
        Map<CompareDiffGroup, List<CompareDiffGroup>> groupReplacement = null;
        while( iterator.hasNext() )
        {
            CompareDiffGroup group3 = iterator.next();
            // With no kept left neighbour there is nothing to merge with, so only a split is
            // tried. A split group does not enter the window, so group2 stays null until some
            // group stays whole.
            if( group2 == null )
            {
                SplitResult split = splitGroup( group3 );
                // When splitGroup finds nothing, expanding additional bounds and joining words may
                // leave both sides with the same compare word; such a group is then rebuilt pair
                // by pair through the splitter.
                if( split.group == null && expandAdditionalBounds( group3 ) )
                {
                    if( isSameWordReplacement( group3 ) )
                        split = new SplitResult( group3, buildSplitGroups( group3 ) );
                }
                if( split.group == null )
                {
                    group1 = group2;
                    group2 = group3;
                    continue;
                }
                if( groupReplacement == null )
                    groupReplacement = new HashMap<>();
                groupReplacement.put( split.group, split.splitGroups );
                continue;
            }
            // group2 absorbs group3 and group3 leaves the list; the window is not shifted, so the
            // merged group2 can absorb the following group as well.
            if( tryMergeAdjacent( group2, group3 ) )
            {
                iterator.remove();
                continue;
            }
            // The iterator sits after group3: previous() twice returns group3 then group2,
            // remove() drops group2, next() returns group3 and remove() drops it. Only group1, now
            // holding the merged replacement, stays.
            if( isMergeableAroundModified( group1, group2, group3 ) )
            {
                iterator.previous();
                iterator.previous();
                iterator.remove();
                iterator.next();
                iterator.remove();
                continue;
            }
            SplitResult split = splitGroup( group3 );
            if( split.group == null )
            {
                if( expandAdditionalBounds( group3 ) )
                {
                    if( isSameWordReplacement( group3 ) )
                        split = new SplitResult( group3, buildSplitGroups( group3 ) );
                }
            }
            else
            {
                // The group is expanded although it will be replaced; the return value is not
                // needed here.
                expandAdditionalBounds( group3 );
            }
            if( split.group != null )
            {
                if( groupReplacement == null )
                    groupReplacement = new HashMap<>();
                groupReplacement.put( split.group, split.splitGroups );
                continue;
            }
            // The window moves on only for groups that stay whole, so a split or removed group
            // never becomes group1 or group2.
            group1 = group2;
            group2 = group3;
        }
        // Without any split the list is already in its final state, so no copy is made.
        if( groupReplacement == null )
            return;
        List<CompareDiffGroup> splittedGroups = new ArrayList<>( groups.size() - groupReplacement.size() );
        for( CompareDiffGroup group : groups )
        {
            if( !groupReplacement.containsKey( group ) )
            {
                splittedGroups.add( group );
                continue;
            }
            List<CompareDiffGroup> replacement = groupReplacement.get( group );
            // A null replacement removes the group completely, as for a hyphenated word that
            // equals the joined word on the other side.
            if( !(replacement == null) )
            {
                for( CompareDiffGroup diffGroup : replacement )
                {
                    // Split pieces get the same bounds expansion and word joining as groups kept
                    // whole.
                    expandAdditionalBounds( diffGroup );
                }
                splittedGroups.addAll( replacement );
            }
        }
        // The caller's list object is refilled in place rather than replaced, as promised by the
        // method contract.
        groups.clear();
        groups.addAll( splittedGroups );
    }

    /**
     * Two chained added-or-removed groups where one added and the other removed a single element.
     * Example: first side X R, second side A Y with X matched to Y. If Y equals A, X is re-paired
     * with A and R becomes a replacement by Y. group1 is rewritten to span both groups; the caller
     * removes group2.
     */
    private boolean tryMergeAdjacent( CompareDiffGroup group1, CompareDiffGroup group2 )
    {
        if( group2.getType() != DiffGroup.GroupType.AddedOrRemoved )
            return false;
        if( group1.getType() != DiffGroup.GroupType.AddedOrRemoved )
            return false;
        if( !areBoundsChained( group1, group2 ) )
            return false;
        // These are the matched pair lying between the two groups; areBoundsChained has already
        // checked that both are DrawableElements, so the casts hold.
        DrawableElement beforeFirst = (DrawableElement) group2.getBoundingElements().getBeforeFirst();
        DrawableElement beforeSecond = (DrawableElement) group2.getBoundingElements().getBeforeSecond();
        List<PagedElement> removedElements1 = group1.getRemovedElements();
        List<PagedElement> removedElements2 = group2.getRemovedElements();
        List<PagedElement> addedElements1 = group1.getAddedElements();
        List<PagedElement> addedElements2 = group2.getAddedElements();
        // Case where group1 only adds and group2 only removes. No merge happens when the removed
        // element equals the unchanged first-side element, since the pairing would not change.
        if( removedElements1.size() == 0 && addedElements1.size() == 1 && removedElements2.size() == 1
            && addedElements2.size() == 0 )
        {
            DrawableElement addedElement1 = (DrawableElement) addedElements1.get( 0 );
            DrawableElement removedElement2 = (DrawableElement) removedElements2.get( 0 );
            if( elementComparator.isEqual( beforeSecond, addedElement1 ) )
            {
                if( !elementComparator.isEqual( beforeFirst, removedElement2 ) )
                {
                    applyReplacement( group1, group2, removedElement2, beforeSecond, beforeFirst, addedElement1 );
                    return true;
                }
            }
            return false;
        }
        // Mirror case: group1 only removes R and group2 only adds A. For first side R X and second
        // side Y A with X equal to R, R is re-paired with Y and X becomes a replacement by A.
        if( removedElements1.size() == 1 && addedElements1.size() == 0 && removedElements2.size() == 0
            && addedElements2.size() == 1 )
        {
            DrawableElement addedElement2 = (DrawableElement) addedElements2.get( 0 );
            DrawableElement removedElement1 = (DrawableElement) removedElements1.get( 0 );
            if( elementComparator.isEqual( beforeFirst, removedElement1 ) )
            {
                if( !elementComparator.isEqual( beforeSecond, addedElement2 ) )
                {
                    applyReplacement( group1, group2, beforeFirst, addedElement2, removedElement1, beforeSecond );
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Handles an added-or-removed group, a modified group, and another added-or-removed group in a
     * row. A true result means group1 was already rewritten by tryMergeAdjacent, and the caller
     * must remove group2 and group3.
     */
    private boolean isMergeableAroundModified( CompareDiffGroup group1, CompareDiffGroup group2, CompareDiffGroup group3 )
    {
        if( group1 == null || group2 == null )
            return false;
        if( group3.getType() != DiffGroup.GroupType.AddedOrRemoved )
            return false;
        if( group2.getType() != DiffGroup.GroupType.Modified )
            return false;
        if( group1.getType() != DiffGroup.GroupType.AddedOrRemoved )
            return false;
        if( !areBoundsChained( group1, group3 ) )
            return false;
        // Only a modified group with exactly one added element may lie between the merged groups.
        if( group2.getAddedElements().size() != 1 )
            return false;
        return tryMergeAdjacent( group1, group3 );
    }

    /**
     * The groups are chained when the elements in front of group2 are the same objects (identity,
     * not equality) as the elements after group1. Both must be DrawableElements so that
     * tryMergeAdjacent can compare them.
     */
    private boolean areBoundsChained( DiffGroup group1, DiffGroup group2 )
    {
        IDiffGroupBounds bounds1 = group2.getBoundingElements();
        IDiffGroupBounds bounds2 = group1.getBoundingElements();
        return bounds1.getBeforeFirst() == bounds2.getAfterFirst()
            && bounds1.getBeforeSecond() == bounds2.getAfterSecond()
            && bounds1.getBeforeFirst() instanceof DrawableElement
            && bounds1.getBeforeSecond() instanceof DrawableElement;
    }

    /**
     * Turns group1 into a single replacement of elementA by elementB, with elementC and elementD
     * as the new elements in front and group2's after elements as its end. The cache is reset
     * before the bounds change so derived lists are rebuilt.
     */
    private void applyReplacement( CompareDiffGroup group1, CompareDiffGroup group2, PagedElement elementA, PagedElement elementB,
                                   PagedElement elementC, PagedElement elementD )
    {
        group1.getModifications().clear();
        group1.getModifications().add( new Modification( DiffGroup.GroupType.Replaced, elementA, elementB, null ) );
        group1.resetCache();
        group1.setElementsAfterGroup( group2.getAfterFirst(), group2.getAfterSecond() );
        group1.setElementsInFrontOfGroup( elementC, elementD );
        // The return value is ignored; only side effects of splitGroup, such as markReplaced
        // changing the type, can remain.
        splitGroup( group1 );
    }


    /**
     * Checks both sides of every modification; a group without modifications counts as all words.
     */
    private boolean hasOnlyWordElements( DiffGroup group )
    {
        for( Modification mod : group.getModifications() )
        {
            for( PagedElement word : mod.getAffectedElements( true ) )
            {
                if( word.getType() != ElementType.TextWord )
                    return false;
            }
            for( PagedElement word : mod.getAffectedElements( false ) )
            {
                if( word.getType() != ElementType.TextWord )
                    return false;
            }
        }
        return true;
    }

    /**
     * True only for a word whose compare word is one character from the isDashChar set, such as
     * the middle part of a word broken across lines.
     */
    private boolean isHyphenWord( PagedElement element )
    {
        if( !(element instanceof WordElement) )
            return false;
        String word = ((WordElement) element).getCompareWord();
        if( word.length() != 1 )
            return false;
        return isDashChar( word.charAt( 0 ) );
    }

    /**
     * Checks if the character is one of the known hyphen, dash or minus characters.
     * 
     * @param c
     *            the possible hyphen character to check
     * @return {@code true} if the character is a hyphen, dash or minus character.
     */
    public static boolean isDashChar( char c )
    {
        switch( c )
        {
            case '-':
            case '\u00ad': // soft hyphen
            case '\u02d7': // modifier letter minus sign
            case '\u05be': // Hebrew punctuation maqaf
            case '\u1806': // Mongolian todo soft hyphen
            case '\u2010': // hyphen
            case '\u2011': // non-breaking hyphen
            case '\u2012': // figure dash
            case '\u2013': // en dash
            case '\u2014': // em dash
            case '\u2015': // horizontal bar
            case '\u2043': // hyphen bullet
            case '\u2212': // minus sign
            case '\uefff': // private use area
            case '\ufe58': // small em dash
                return true;
        }
        return false;
    }

    /**
     * True for a replacement whose first modification has no attribute differences and whose sides
     * hold the same compare word. Example: removed "total", added "total" plus an empty-labelled
     * word gives true; "total" against "totals" gives false.
     */
    private boolean isSameWordReplacement( CompareDiffGroup group )
    {
        if( group.getType() != DiffGroup.GroupType.Replaced )
            return false;
        if( group.getModifications().size() > 0 )
        {
            Modification mod = group.getModifications().get( 0 );
            if( mod.getAttributeDifferences() != null && mod.getAttributeDifferences().size() > 0 )
                return false;
        }
        List<PagedElement> removed = group.getRemovedElements();
        List<PagedElement> added = group.getAddedElements();
        // Each side may have at most two elements; an empty added side is rejected afterwards,
        // because singleCompareWord returns null for it.
        if( removed.size() == 0 || removed.size() > 2 || added.size() < 0 || added.size() > 2 )
            return false;
        if( !hasOnlyWordElements( group ) )
            return false;

        String removedWord = singleCompareWord( removed );
        String addedWord = singleCompareWord( added );

        if( removedWord == null || addedWord == null )
            return false;

        return removedWord.equals( addedWord );
    }

    /**
     * Returns the compare word of the first element when the list has one element, or two elements
     * whose second has an empty label; otherwise it returns null. The first element must be a
     * WordElement.
     */
    private String singleCompareWord( List<PagedElement> elements )
    {
        if( elements.size() > 2 || elements.size() < 1 )
            return null;
        if( elements.size() == 2 )
        {
            String label1 = elements.get( 1 ).getLabel();
            if( label1.length() != 0 )
                return null;
        }
        return ((WordElement) elements.get( 0 )).getCompareWord();
    }


    /**
     * Tries, in order: drop a hyphen-joined word, rebuild a one-to-one word with line breaks, then
     * split by lines. The line split pairs runs from the front, then from the back, while the gap
     * to the neighbouring element matches on both sides within isNear. The unmatched middle
     * becomes one added-or-removed group. Unsplit groups may still be retyped to Replaced by
     * markReplaced.
     */
    private SplitResult splitGroup( CompareDiffGroup group )
    {
        if( group.getType() != DiffGroup.GroupType.AddedOrRemoved )
            return EMPTY_RESULT;
        int removedSize = group.getRemovedElements().size();
        if( removedSize == 0 )
            return EMPTY_RESULT;
        int addedSize = group.getAddedElements().size();
        if( addedSize == 0 )
            return EMPTY_RESULT;

        // Splitting only pairs text, so a group whose sides differ in the number of images, lines
        // or other non-text elements stays as it is.
        if( !hasSameNonTextCounts( group ) )
            return EMPTY_RESULT;

        boolean homogenousList = true;
        // The word check runs only for small groups with one side of size one. Every branch below
        // that casts to WordElement needs exactly those sizes, so the check covers every cast.
        if( (removedSize == 1 || addedSize == 1) && removedSize <= 3 && addedSize <= 3 )
        {
            homogenousList = hasOnlyWordElements( group );
        }
        // Example: removed "exam", "-", "ple" on two lines against added "example"; the group is
        // returned with no replacement and disappears from the result.
        if( removedSize == 3 && addedSize == 1 && homogenousList
            && isJoinedWord( (WordElement) group.getAddedElements().get( 0 ), group.getRemovedElements() ) )
        {
            return new SplitResult( group, null );
        }
        if( removedSize == 1 && addedSize == 3 && homogenousList
            && isJoinedWord( (WordElement) group.getRemovedElements().get( 0 ), group.getAddedElements() ) )
        {
            return new SplitResult( group, null );
        }
        // One word on each side where at least one carries break positions: both are compared with
        // hyphens put back at the breaks, so "exam-ple" against "example" broken after "exam"
        // become equal.
        if( removedSize == 1 && addedSize == 1 && homogenousList )
        {
            WordElement removed = (WordElement) group.getRemovedElements().get( 0 );
            WordElement added = (WordElement) group.getAddedElements().get( 0 );
            if( removed.getAdditionalBounds() != null || added.getAdditionalBounds() != null )
            {
                String removedLabel = getWordWithBreaks( removed );
                String addedLabel = getWordWithBreaks( added );
                if( removedLabel.equals( addedLabel ) )
                {
                    // Both words take the hyphenated form as their compare word before the
                    // splitter compares them pair by pair.
                    removed.setWord( removedLabel, true );
                    added.setWord( addedLabel, true );
                    return new SplitResult( group, buildSplitGroups( group ) );
                }
            }
        }
        List<CompareDiffGroup> splitGroups = new ArrayList<>();

        // A null partition means that side fits on one line; the iterator then treats the whole
        // side as one run.
        List<List<PagedElement>> remPartition = partitionByLine( group.getRemovedElements() );
        List<List<PagedElement>> addPartition = partitionByLine( group.getAddedElements() );
        // If neither side spans several lines there is nothing to split along, so only the type is
        // revised.
        if( remPartition == null && addPartition == null )
        {
            markReplaced( group );
            return EMPTY_RESULT;
        }

        // Both sides are walked in step, one line run at a time.
        ElementRunIterator remIter = new ElementRunIterator( remPartition, group, true );
        ElementRunIterator addIter = new ElementRunIterator( addPartition, group, false );
        while( remIter.hasNext() && addIter.hasNext() )
        {
            List<PagedElement> remList = remIter.nextRun();
            List<PagedElement> addList = addIter.nextRun();

            // Pairs are kept while both sides sit at the same offset from their preceding element.
            // Example: offsets (0,20) and (1,21) are about 1.41 apart, which is below 2, so the
            // pair is kept; (0,20) against (0,40) ends the forward pass.
            Point remDist = gapVector( remIter.getPrevious(), remList.get( 0 ) );
            Point addDist = gapVector( addIter.getPrevious(), addList.get( 0 ) );
            if( !isNear( remDist, addDist ) )
                break;

            // Marking consumes the run on both sides; runs read but not marked after a break are
            // returned to the middle part.
            remIter.markBoundary();
            addIter.markBoundary();
            splitGroups.add( markReplaced(
                new CompareDiffGroup( remList, addList, remIter.getPrevious(), addIter.getPrevious(), remIter.getNext(), addIter.getNext(),
                    DiffGroup.GroupType.Replaced ) ) );
        }
        int splitCount = splitGroups.size();

        // The end of the last forward piece, or the group's own front, becomes the front of the
        // middle group.
        PagedElement lastRemoved = splitGroups.size() > 0 ? lastElement( (lastElement( splitGroups )).getRemovedElements() )
            : group.getBeforeFirst();
        PagedElement lastAdded = splitGroups.size() > 0 ? lastElement( lastElement( splitGroups ).getAddedElements() )
            : group.getBeforeSecond();
        // The backward pass runs from the end towards the forward boundary; its groups are
        // inserted at splitCount so they stay in document order.
        remIter.reverse();
        addIter.reverse();
        while( remIter.hasNext() && addIter.hasNext() )
        {
            List<PagedElement> remList = remIter.nextRun();
            List<PagedElement> addList = addIter.nextRun();

            // Going backwards, each run is measured from its last element to the element that
            // follows it, so matching line ends are paired.
            Point remDist = gapVector( remIter.getNext(), lastElement( remList ) );
            Point addDist = gapVector( addIter.getNext(), lastElement( addList ) );
            if( !isNear( remDist, addDist ) )
                break;

            remIter.markBoundary();
            addIter.markBoundary();
            splitGroups.add( splitCount, markReplaced(
                new CompareDiffGroup( remList, addList, remIter.getPrevious(), addIter.getPrevious(), remIter.getNext(), addIter.getNext(),
                    DiffGroup.GroupType.Replaced ) ) );
        }

        // No run matched in either direction, so the group stays whole and only its type may
        // change.
        if( splitGroups.size() == 0 )
        {
            markReplaced( group );
            return EMPTY_RESULT;
        }

        // The first backward piece, or the group's own end if there is none, bounds the middle
        // group on the right.
        PagedElement remTarget = splitCount == splitGroups.size() ? group.getAfterFirst()
            : splitGroups.get( splitCount ).getRemovedElements().get( 0 );
        PagedElement addTarget = splitCount == splitGroups.size() ? group.getAfterSecond()
            : splitGroups.get( splitCount ).getAddedElements().get( 0 );

        List<PagedElement> free1 = new ArrayList<>();
        List<PagedElement> free2 = new ArrayList<>();
        // The third pass walks forward over the runs that neither pass consumed, between
        // startIndex and endIndex.
        remIter.reverse();
        addIter.reverse();
        while( remIter.hasNext() )
        {
            free1.addAll( remIter.nextRun() );
        }
        while( addIter.hasNext() )
        {
            free2.addAll( addIter.nextRun() );
        }
        // Leftover elements form one added-or-removed group placed between the forward and
        // backward pieces, so the document order holds.
        if( free1.size() != 0 || free2.size() != 0 )
        {
            splitGroups.add( splitCount,
                new CompareDiffGroup( free1, free2, lastRemoved, lastAdded, remTarget, addTarget, DiffGroup.GroupType.AddedOrRemoved ) );
        }
        // A single resulting group would only copy the original, so no split is reported.
        if( splitGroups.size() == 1 )
        {
            markReplaced( group );
            return EMPTY_RESULT;
        }
        return new SplitResult( group, splitGroups );
    }

    /**
     * Pairs the removed and added elements by position and hands the pairs to the splitter, which
     * fills result. Unequal sizes, a modified group or a non-drawable element return a list
     * holding only the original group. A missing splitter returns null.
     */
    private List<CompareDiffGroup> buildSplitGroups( CompareDiffGroup originalGroup )
    {
        if( groupSplitter == null )
            return null;
        List<CompareDiffGroup> result = new ArrayList<>();

        List<PagedElement> elements1 = originalGroup.getRemovedElements();
        List<PagedElement> elements2 = originalGroup.getAddedElements();

        if( elements1.size() != elements2.size() || originalGroup.getType() == DiffGroup.GroupType.Modified )
        {
            result.add( originalGroup );
            return result;
        }

        groupSplitter.startGroup( originalGroup.getBeforeFirst(), originalGroup.getBeforeSecond(), result );

        for( int i = 0; i < elements1.size(); i++ )
        {
            PagedElement word1 = elements1.get( i );
            PagedElement word2 = elements2.get( i );

            if( !(word1 instanceof DrawableElement) || !(word2 instanceof DrawableElement) )
            {
                List<CompareDiffGroup> individualWords = new ArrayList<>();
                individualWords.add( originalGroup );
                return individualWords;
            }
            groupSplitter.addElementPair( (DrawableElement) word1, (DrawableElement) word2 );
        }

        groupSplitter.endGroup( originalGroup.getAfterFirst(), originalGroup.getAfterSecond() );

        return result;
    }

    /**
     * Returns null for an empty list; callers guard against that or accept the null as a missing
     * neighbour.
     */
    private static <T> T lastElement( List<T> groups )
    {
        return groups.size() > 0 ? groups.get( groups.size() - 1 ) : null;
    }

    private boolean isNear( Point gapVec1, Point gapVec2 )
    {
        // Gap vectors count as equal when their Euclidean distance is below 2, e.g. (3,4) and
        // (4,5) are about 1.41 apart.
        return gapVec1.distance( gapVec2 ) < 2;
    }

    /**
     * Offset from the bottom-left corner of first to that of other. Example: first at x=10, bottom
     * 112 and other at x=10, bottom 132 gives (0,20). A missing bound uses the other rectangle's
     * own corner in its place.
     */
    private Point gapVector( PagedElement first, PagedElement other )
    {
        Rectangle bounds1 = LocationUtils.getBounds( first );
        Rectangle bounds2 = LocationUtils.getBounds( other );
        if( bounds1 == null )
            return new Point( bounds2.x, bounds2.y + bounds2.height );
        if( bounds2 == null )
            return new Point( bounds1.x, bounds1.y + bounds1.height );

        return new Point( bounds2.x - bounds1.x, bounds2.y + bounds2.height - (bounds1.y + bounds1.height) );
    }

    /**
     * Partitions the given list of elements by line. Each partitioned list
     * contains elements in reading order (traditional), but the partitions are
     * not sorted.
     * @param list a sorted list of elements
     * @return a list of partitioned lists
     */
    private List<List<PagedElement>> partitionByLine( List<PagedElement> list )
    {
        // Fewer than two elements cannot span lines, so null is returned, meaning a single run.
        if( list.size() <= 1 )
            return null;
        PagedElement oldElement = null;
        List<PagedElement> current = new ArrayList<>();
        List<List<PagedElement>> target = null;
        for( PagedElement element : list )
        {
            if( oldElement == null )
            {
                oldElement = element;
                current.add( element );
                continue;
            }
            if( oldElement.getPageIndex() != element.getPageIndex() )
            {
                if( target == null )
                    target = new ArrayList<>();
                target.add( current );
                current = new ArrayList<>();
            }
            else
            {
                // Example: the previous element covers y 100 to 110 and the next starts at y=110,
                // so the extents only touch and a new line starts.
                Rectangle oldBound = LocationUtils.getBounds( oldElement );
                Rectangle bound = LocationUtils.getBounds( element );
                // A new line starts when the vertical extents of both elements no longer overlap,
                // whether the next element lies below or above the previous one.
                if( bound.y >= oldBound.y + oldBound.height || bound.y + bound.height <= oldBound.y )
                {
                    if( target == null )
                        target = new ArrayList<>();
                    target.add( current );
                    current = new ArrayList<>();
                }
            }
            current.add( element );
            oldElement = element;
        }
        // Null also when every element shares one line, so callers treat such a side as
        // unsplittable.
        if( target == null )
            return null;
        target.add( current );
        return target;
    }

    /**
     * Constructs the word for the given element using the additional bounding
     * boxes to have {@code -} symbols in the place where those existed during
     * construction of the element. All dash characters (see
     * {@link #isDashChar(char)}) are converted to regular dashes.
     * @param compareEl the word element
     * @return a string representation depending on additional bounding boxes.
     */
    private String getWordWithBreaks( WordElement compareEl )
    {
        // Example: compare word "example" with one break at offset 4 gives "exam-ple". Break
        // offsets must rise and stay within the word, or substring throws.
        char[] chars;
        if( compareEl.getAdditionalBounds() == null )
        {
            chars = compareEl.getCompareWord().toCharArray();
        }
        else
        {
            List<AdditionalBoundsInfo> breakInfos = compareEl.getAdditionalBounds();
            String word = compareEl.getCompareWord();
            StringBuilder builder = new StringBuilder( word.length() + breakInfos.size() );
            int wPos = 0;
            for( AdditionalBoundsInfo breakInfo : breakInfos )
            {
                builder.append( word.substring( wPos, breakInfo.getBreakOffset() ) ).append( '-' );
                wPos = breakInfo.getBreakOffset();
            }
            if( wPos < word.length() )
            {
                builder.append( word.substring( wPos ) );
            }
            chars = builder.toString().toCharArray();
        }
        // Dash variants are unified so a soft hyphen and an en dash compare equal to '-'.
        for( int i = 0; i < chars.length; i++ )
        {
            if( isDashChar( chars[i] ) )
                chars[i] = '-';
        }
        return new String( chars );
    }

    /**
     * Test if given compare word is composed of the first and third given
     * elements, joined by the hyphen in the second element
     * @param compareWord word to check for
     * @param elements potential composition elements of constructed word
     * @return {@code true} if word seems to be composed of the given elements
     */
    private boolean isJoinedWord( WordElement compareWord, List<PagedElement> elements )
    {
        // Without break positions on the joined word, the outer parts must lie on different lines
        // (y values at least 0.005 apart); a hyphenated word within one line is kept as a real
        // difference.
        if( compareWord.getAdditionalBounds() == null )
        {
            double y1 = ((DrawableElement) elements.get( 0 )).getY();
            double y2 = ((DrawableElement) elements.get( 2 )).getY();
            if( Math.abs( y1 - y2 ) < 0.005 )
            {
                return false;
            }
        }
        if( !isHyphenWord( elements.get( 1 ) ) )
            return false;

        String firstLabel = ((WordElement) elements.get( 0 )).getCompareWord();
        String secondLabel = ((WordElement) elements.get( 2 )).getCompareWord();
        String constructionLabel = compareWord.getCompareWord();
        // Both "example" and "exam-ple" match the parts "exam", "-", "ple"; the hyphen is kept as
        // whatever character the middle word holds.
        if( constructionLabel.equals( firstLabel + secondLabel ) )
            return true;
        if( constructionLabel.equals( firstLabel + ((WordElement) elements.get( 1 )).getCompareWord() + secondLabel ) )
            return true;
        return false;
    }


    /**
     * Expands additional bounds to actual words and joins adjacent words.
     * @param group the group to change
     * @return <code>true</code> if something has been expanded.
     * @see HasAdditionalBounds
     */
    public static boolean expandAdditionalBounds( MutableDiffGroup group )
    {
        // Public and static so other code can apply the same expansion. Other group types are
        // returned unchanged with false.
        switch( group.getType() )
        {
            case Replaced:
            case AddedOrRemoved:
            case Modified:
                boolean changed = false;

                // The affected lists are changed in place, so the group's cached lists are stale
                // until resetCache runs.
                for( Modification mod : group.getModifications() )
                {
                    changed |= expandBoundedElements( mod.getAffectedElements( true ) );
                    changed |= expandBoundedElements( mod.getAffectedElements( false ) );
                }
                if( changed )
                {
                    group.resetCache();
                }
                return changed;
        }
        return false;

    }

    /**
     * Inserts the replacement elements of every element with additional bounds right after it.
     * Runs of two or more joinable words are then merged into one WordElement. source is rewritten
     * in place only when something changed, and the result says whether it did.
     */
    private static boolean expandBoundedElements( List<PagedElement> source )
    {
        List<PagedElement> expanded = source;
        int pos = 0;
        int posExp = 0;
        {
            // A new list is built only if some element has additional bounds; otherwise expanded
            // stays the same object as source.
            if( source.stream().filter( e -> e instanceof HasAdditionalBounds && ((HasAdditionalBounds) e).hasAdditionalBounds() ).findAny()
                .isPresent() )
            {
                expanded = new ArrayList<>( source.size() + 10 );
                for( PagedElement element : source )
                {
                    expanded.add( element );
                    if( element instanceof HasAdditionalBounds && ((HasAdditionalBounds) element).hasAdditionalBounds() )
                    {
                        ((HasAdditionalBounds) element).createReplacementElements( expanded );
                    }
                }
            }
        }

        // With at most one original element no words are joined; the expanded list is copied back
        // only if it is a new list.
        if( source.size() <= 1 )
        {
            if( source != expanded )
            {
                source.clear();
                source.addAll( expanded );
                return true;
            }
            return false;
        }
        // pos steps from run to run; posExp marks how far the elements of expanded have been
        // copied into joined.
        List<PagedElement> joined = null;
        do
        {
            pos = nextWordIndex( pos, expanded );
            if( pos == expanded.size() )
            {
                if( pos > posExp && joined != null )
                    joined.addAll( expanded.subList( posExp, pos ) );
                posExp = pos;
                break;
            }
            int end = endOfWordRun( pos, expanded );
            // A run of one word is left in expanded and copied later; only longer runs are
            // replaced by their joined word.
            if( end != pos + 1 )
            {
                if( joined == null )
                    joined = new ArrayList<>();
                if( pos > posExp )
                    joined.addAll( expanded.subList( posExp, pos ) );
                joined.add( joinWords( pos, end, expanded ) );
                posExp = end;
            }
            pos = end;
        }
        while( pos < expanded.size() );
        // Copies the tail after the last joined run so no element is lost.
        if( posExp < expanded.size() && joined != null )
            joined.addAll( expanded.subList( posExp, expanded.size() ) );
        if( joined != null )
        {
            source.clear();
            source.addAll( joined );
            return true;
        }
        return false;
    }

    /**
     * Joins the words in pos to end-1 into one new WordElement. It takes the first word's element
     * ID descendant and the last word's page and style. The joined bounds cover all words, and the
     * label and compare word are concatenated.
     */
    private static WordElement joinWords( int pos, int end, List<PagedElement> expanded )
    {
        WordElement firstElement = (WordElement) expanded.get( pos );
        if( end - pos == 1 )
            return firstElement;
        Rectangle2D joinedBounds = LocationUtils.getJoinedBounds( expanded.subList( pos, end ) );
        StringBuilder builder = new StringBuilder( firstElement.getLabel() );
        StringBuilder compareWordBuilder = new StringBuilder( firstElement.getCompareWord() );
        ElementID elementID = firstElement.getElementID();
        int charWidthsLength = firstElement.getCharWidths().length;
        List<double[]> arrays = new ArrayList<>();
        arrays.add( firstElement.getCharWidths() );
        for( int index = pos + 1; index < end; index++ )
        {
            WordElement followingWord = (WordElement) expanded.get( index );
            // A blank is kept when the gap is at least 0.8 of the smaller space width: with width
            // 3 the limit is 2.4, so a gap of 2.5 gives "foo bar" and a gap of 1 gives "foobar".
            double spaceWidth = Math.min( getSpaceWidth( firstElement ), getSpaceWidth( followingWord ) );
            double wordSpace = firstElement.getEndPoint().distance( followingWord.getStartPoint() );
            // a gap of at least 0.8 times the space width is kept as a blank
            if( wordSpace >= spaceWidth * 0.8 )
            {
                builder.append( ' ' );
                compareWordBuilder.append( ' ' );
                // The gap becomes the width of the inserted blank, so charWidths keeps one entry
                // per character of the label.
                arrays.add( new double[]{ wordSpace } );
                charWidthsLength++;
            }
            arrays.add( followingWord.getCharWidths() );
            charWidthsLength += followingWord.getCharWidths().length;
            builder.append( followingWord.getLabel() );
            compareWordBuilder.append( followingWord.getCompareWord() );
            firstElement = followingWord;
        }
        // The new element carries a copy of the joined bounds.
        WordElement element = new WordElement( builder.toString(),
            new Rectangle2D.Double( joinedBounds.getX(), joinedBounds.getY(), joinedBounds.getWidth(), joinedBounds.getHeight() ),
            firstElement.getPageIndex(), firstElement.getStyle(), elementID.getDescendant() );
        element.setWord( compareWordBuilder.toString(), true );
        double[] charWidths = new double[charWidthsLength];
        int curPos = 0;
        for( double[] a : arrays )
        {
            System.arraycopy( a, 0, charWidths, curPos, a.length );
            curPos += a.length;
        }
        element.setCharWidths( charWidths );
        return element;
    }

    /**
     * Uses the scaled whitespace width, lowered to the smaller of the unscaled and actual space
     * width times the text height when the actual width is known. Example: scaled 5, unscaled
     * 0.25, actual 0.3, height 12 gives 3.
     */
    private static double getSpaceWidth( WordElement word )
    {
        TextStyle style = word.getStyle();
        double maxWidth = style.getWsWidthScaled();
        double spaceWidth = style.getActualSpaceWidth();
        if( !Double.isNaN( spaceWidth ) )
        {
            maxWidth = Math.min( Math.min( style.getWsWidth(), spaceWidth ) * style.getTextHeight(), maxWidth );
        }
        return maxWidth;
    }

    /**
     * Returns the index of the first TextWord at or after the given index, or the list size if
     * there is none.
     */
    private static int nextWordIndex( int endOfWordRun, List<PagedElement> list )
    {
        if( endOfWordRun >= list.size() )
            return list.size();
        for( int index = endOfWordRun; index < list.size(); index++ )
        {
            PagedElement check = list.get( index );
            if( check.getType() == ElementType.TextWord )
                return index;
        }
        return list.size();
    }

    /**
     * Returns the exclusive end of the run of words that starts at the next word. The run ends at
     * a non-word, a page change or a pair that canJoinWords rejects.
     */
    private static int endOfWordRun( int index, List<PagedElement> list )
    {
        int wordRun = nextWordIndex( index, list );
        if( wordRun >= list.size() )
            return list.size();
        WordElement prev = null;
        for( int elementIndex = wordRun; elementIndex < list.size(); elementIndex++ )
        {
            PagedElement element = list.get( elementIndex );
            if( element.getType() != ElementType.TextWord )
                return elementIndex;
            WordElement already = (WordElement) element;
            if( prev != null )
            {
                // A factor of 6 lets words sit up to six average whitespace widths apart and still
                // be joined.
                boolean canJoin = prev.getPageIndex() == already.getPageIndex() && canJoinWords( prev, already, 6 );
                if( !canJoin )
                    return elementIndex;
            }
            prev = already;
        }
        return list.size();
    }

    /**
     * Words join only with equal rotation, known character widths on both, and a position on the
     * same line within factor times the mean scaled whitespace width.
     */
    protected static boolean canJoinWords( WordElement prev, WordElement word, float factor )
    {
        if( prev.getRotation() != word.getRotation() )
            return false;

        double[] prevWidths = prev.getCharWidths();
        double[] wordWidths = word.getCharWidths();
        if( prevWidths != null && wordWidths != null )
        {
            Point2D prevEnd = prev.getEndPoint();
            Point2D wordStart = word.getStartPointX();
            // Example: scaled widths 3 and 5 give 4; with factor 6 the limit is 24, so a gap of 10
            // joins and one of -30 does not. Overlaps count by their absolute size.
            double tolerance = (word.getStyle().getWsWidthScaled() + prev.getStyle().getWsWidthScaled()) / 2.0;
            if( prev.getRotation() == 0 )
            {
                // check if same line
                if( !TextModuleUtils.canJoinToOneLineForCopyText( prevEnd.getY(), prev.getStyle().getTextHeight(), wordStart.getY(),
                    word.getStyle().getTextHeight() ) )
                    return false;
                tolerance *= factor;
                double dx = wordStart.getX() - prevEnd.getX();
                if( Math.abs( dx ) > tolerance )
                {
                    return false;
                }
                return true;
            }
            else
            {
                Point2D prevStart = prev.getStartPointX();
                // For rotated text the same-line test uses the perpendicular distance of the next
                // word's start from the line through the previous word.
                double distToLine = new Line2D.Double( prevStart, prevEnd ).ptLineDist( wordStart );
                // check if same line
                if( !TextModuleUtils.canJoinToOneLineForCopyText( 0, prev.getStyle().getTextHeight(), distToLine,
                    word.getStyle().getTextHeight() ) )
                    return false;
                double dist = prevEnd.distance( wordStart );
                if( Math.abs( dist ) > tolerance * factor )
                    return false;
                return true;
            }
        }
        // Without character widths on both words nothing is joined.
        return false;
    }

    /**
     * Changes an added-or-removed group with both sides non-empty to Replaced when its styles
     * allow it. Uniform sides with equal first rotation always qualify; otherwise words must match
     * pairwise in font size, font name and rotation. Returns the same group so calls can be
     * chained.
     */
    private CompareDiffGroup markReplaced( CompareDiffGroup group )
    {
        if( group.getRemovedElements().size() == 0 || group.getAddedElements().size() == 0 )
            return group;
        if( hasUniformStyle( group.getRemovedElements() ) && hasUniformStyle( group.getAddedElements() ) )
        {
            // Both sides are uniform, so the rotation of their first word stands for the whole
            // side.
            double rotation1 = firstRotation( group.getRemovedElements() );
            double rotation2 = firstRotation( group.getAddedElements() );
            if( rotation1 != rotation2 )
            {
                if( haveSameFontStyle( group.getAddedElements(), group.getRemovedElements() ) )
                    group.setType( DiffGroup.GroupType.Replaced );
                return group;
            }
            group.setType( DiffGroup.GroupType.Replaced );
            return group;
        }
        if( haveSameFontStyle( group.getAddedElements(), group.getRemovedElements() ) )
            group.setType( DiffGroup.GroupType.Replaced );
        return group;
    }

    /**
     * Uses the first WordElement; a side without words counts as rotation 0.
     */
    private double firstRotation( List<PagedElement> elements )
    {
        for( PagedElement element : elements )
        {
            if( element instanceof WordElement )
                return ((WordElement) element).getRotation();
        }
        return 0;
    }

    /**
     * True when every word on the side has the first word's font size and font and a rotation
     * within 0.01 of it. Non-word elements are ignored, and an empty list counts as uniform.
     */
    private boolean hasUniformStyle( List<PagedElement> elements )
    {
        float fontSize = Float.NaN;
        double rotation = Double.NaN;
        FontInfo fontInfo = null;
        for( PagedElement element : elements )
        {
            if( element instanceof WordElement )
            {
                WordElement wordElement = (WordElement) element;
                if( Float.isNaN( fontSize ) || fontInfo == null )
                {
                    fontSize = wordElement.getStyle().getFontSize();
                    fontInfo = wordElement.getStyle().getFont();
                    rotation = wordElement.getRotation();
                }
                else
                {
                    if( fontSize != wordElement.getStyle().getFontSize() )
                        return false;
                    if( !fontInfo.equals( wordElement.getStyle().getFont() ) )
                        return false;
                    if( Math.abs( rotation - wordElement.getRotation() ) > 0.01 )
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Pairs elements by position; every pair must be words with equal font size, font name and
     * rotation, and lists of different length never match.
     */
    private boolean haveSameFontStyle( List<PagedElement> addedElements, List<PagedElement> removedElements )
    {
        if( addedElements.size() != removedElements.size() )
            return false;
        for( int i = 0; i < addedElements.size(); i++ )
        {
            PagedElement pe1 = addedElements.get( i );
            PagedElement pe2 = removedElements.get( i );
            if( pe1.getType() != ElementType.TextWord || pe2.getType() != ElementType.TextWord )
                return false;
            WordElement w1 = (WordElement) pe1;
            WordElement w2 = (WordElement) pe2;
            if( w1.getStyle().getFontSize() != w2.getStyle().getFontSize() )
                return false;
            if( !w1.getStyle().getFont().getFontName().equals( w2.getStyle().getFont().getFontName() ) )
                return false;
            if( w1.getRotation() != w2.getRotation() )
                return false;
        }

        return true;
    }

    /**
     * Compares the count of each non-text element type on both sides. Example: two images and a
     * word removed against one image added gives false.
     */
    private boolean hasSameNonTextCounts( DiffGroup group )
    {
        for( ElementType type : ElementType.values() )
        {
            if( type == ElementType.Text || type == ElementType.TextWord )
                continue;
            int countType = 0;
            for( PagedElement element : group.getRemovedElements() )
            {
                if( element.getType() == type )
                    countType++;
            }
            int countType2 = 0;
            for( PagedElement element : group.getAddedElements() )
            {
                if( element.getType() == type )
                    countType2++;
            }
            if( countType != countType2 )
                return false;
        }
        return true;
    }

    /**
     * Iterates over the line runs of one side of a group, forwards or
     * backwards between the boundaries that have already been consumed.
     */
    private static class ElementRunIterator implements Iterator
    {

        /**
         * Index of the run that nextRun returns next; it moves by step.
         */
        private int cursor = 0;

        /**
         * Inclusive upper bound of the runs not yet consumed; lowered by markBoundary in backward
         * passes.
         */
        private int endIndex;

        /**
         * Inclusive lower bound of the runs not yet consumed; raised by markBoundary in forward
         * passes.
         */
        private int startIndex = 0;

        /**
         * True until the first run of a pass is read.
         */
        private boolean fresh = true;

        /**
         * 1 for forward passes, -1 for backward passes; reverse flips it.
         */
        private int step = 1;

        private List<List<PagedElement>> runs;

        private CompareDiffGroup parentGroup;

        /**
         * True for the removed side, false for the added side; it selects which of the parent
         * group's boundary elements getPrevious and getNext return.
         */
        private boolean first;


        /**
         * A null partition becomes one run holding a copy of that whole side, so there is always
         * at least one run.
         */
        public ElementRunIterator( List<List<PagedElement>> runs, CompareDiffGroup parentGroup, boolean first )
        {
            this.parentGroup = parentGroup;
            this.first = first;
            if( runs == null )
            {
                runs = new ArrayList<>();
                runs.add( new ArrayList<>( first ? parentGroup.getRemovedElements() : parentGroup.getAddedElements() ) );
            }
            this.runs = runs;
            endIndex = runs.size() - 1;
        }

        /**
         * Refers to the run that nextRun returned last (index cursor - step) and returns the last
         * element of the run before it. For the first run it returns the parent group's front
         * element, whatever was consumed.
         */
        public PagedElement getPrevious()
        {
            if( cursor - step <= 0 )
                return first ? parentGroup.getBeforeFirst() : parentGroup.getBeforeSecond();
            return lastElement( runs.get( cursor - step - 1 ) );
        }

        /**
         * Returns the first element of the run after the one returned last, or the parent group's
         * end element for the final run.
         */
        public PagedElement getNext()
        {
            if( cursor - step >= runs.size() - 1 )
                return first ? parentGroup.getAfterFirst() : parentGroup.getAfterSecond();
            return runs.get( cursor - step + 1 ).get( 0 );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasNext()
        {
            // A fresh pass reports a run whenever unconsumed runs remain. Afterwards a backward
            // pass ends below startIndex and a forward pass ends above endIndex.
            if( fresh && startIndex <= endIndex )
            {
                return true;
            }
            if( step < 0 )
            {
                if( cursor < startIndex )
                    return false;
                return true;
            }
            if( cursor > endIndex )
                return false;
            return true;
        }

        /**
         * Returns null when the pass is exhausted, after which getPrevious and getNext still refer
         * to the last returned run.
         */
        public List<PagedElement> nextRun()
        {
            if( !hasNext() )
                return null;
            List<PagedElement> toReturn = runs.get( cursor );
            if( fresh )
                fresh = false;
            cursor += step;
            return toReturn;
        }

        /**
         * Moves the boundary on the side being walked past the run just returned, so later passes
         * skip it.
         */
        public void markBoundary()
        {
            if( step > 0 )
                startIndex = cursor;
            else
                endIndex = cursor;
        }

        /**
         * Restarts at the unconsumed boundary in the new direction. Runs read but not marked
         * become available again.
         */
        public void reverse()
        {
            step = -step;
            if( step > 0 )
                cursor = startIndex;
            else
                cursor = endIndex;
            fresh = true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object next()
        {
            // Raw Iterator access delegates to nextRun, so callers get List elements typed as
            // Object.
            return nextRun();
        }


    }

}
