package com.inet.pdfc.filter.baselinetable;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.filter.baselinetable.TableInformation.TableMarkerElement;
import com.inet.pdfc.filter.baselinetable.model.PageData;
import com.inet.pdfc.filter.baselinetable.model.TableRange;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.resultfilter.IResultFilter;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Filter to fix the compare structure of deltas where tables are marked as changed. This splits them up into multiple deltas.
 */
public class BaselineTableFilter extends BaselineTableFilter2 implements IResultFilter
{
    /**
     * Used by buildTableMap for the TableComparator; it stays a DefaultProfile until setProfile is
     * called.
     */
    private IProfile profile = new DefaultProfile();

    /**
     * Groups held back from the previous call because a table there started but had not ended.
     * They are prepended to the next input, and null means nothing is held.
     */
    private List<CompareDiffGroup> pendingGroups;

    public IResultFilter setResultFilterProfile( IProfile profile )
    {
        setProfile( profile );
        return this;
    }

    @Override
    public ISortFilter setProfile( IProfile profile )
    {
        // Kept here as well as in the superclass, so the TableComparator sees the same profile.
        this.profile = profile;
        return super.setProfile( profile );
    }

    /**
     * Returns the group index where a still-open span starts, or Integer.MAX_VALUE when every span
     * is closed.
     */
    private int getPendingStart( List<TableRange> list )
    {
        if( list.isEmpty() )
        {
            return Integer.MAX_VALUE;
        }

        TableRange last = list.get( list.size() - 1 );
        // Only the last entry can still be open, since collectSpans appends the open range after
        // its loop and every range added inside the loop has an end of at least zero.
        if( last.getEnd() < 0 )
        {
            return last.getStart();
        }
        else
        {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Moves the split back to the start of every closed span that ends in a held group, so that its
     * table is held as a whole and returns with the held groups.
     */
    private int holdClosedSpans( int splitPosition, List<TableRange> starts, List<TableRange> ends )
    {
        boolean moved = true;
        while( moved )
        {
            moved = false;
            for( List<TableRange> side : Arrays.asList( starts, ends ) )
            {
                for( TableRange b : side )
                {
                    if( b.getStart() < splitPosition && b.getEnd() >= splitPosition )
                    {
                        splitPosition = b.getStart();
                        moved = true;
                    }
                }
            }
        }
        return splitPosition;
    }

    /**
     * When finished is false, the tail that begins at an unfinished table is held back and
     * returned by a later call. When finished is true, an open table throws. orig is changed in
     * place, so it must be mutable.
     */
    public List<CompareDiffGroup> filterResult( List<CompareDiffGroup> orig, boolean finished )
    {
        if( pendingGroups != null )
        {
            // merge with pending groups
            orig.addAll( 0, pendingGroups );
            // Cleared so that the held groups are prepended only once.
            pendingGroups = null;
        }

        // starts holds the spans seen on the true side of the modifications and ends those on the
        // false side.
        LinkedList<TableRange> starts = collectSpans( orig, true );
        LinkedList<TableRange> ends = collectSpans( orig, false );

        // analyze spans
        int splitPosition = holdClosedSpans( Math.min( getPendingStart( starts ), getPendingStart( ends ) ), starts, ends );
        // MAX_VALUE means no open span, so the whole batch is processed now.
        if( splitPosition < orig.size() )
        {
            if( finished )
            {
                // This is the last call, so no later batch can close the table.
                throw new IllegalStateException( "Found an unfinished table " );
            }

            // defer processing of all groups
            if( splitPosition < 0 )
            {
                // With a negative split position nothing can be emitted, so the whole batch is
                // held and an empty list is returned.
                pendingGroups = orig;
                return new ArrayList<>();
            }

            // save the pending groups
            pendingGroups = new ArrayList<>( orig.subList( splitPosition, orig.size() ) );

            // Only the groups before the open table are processed now. Open spans with a negative
            // end are dropped and are seen again when the held groups return.
            orig = new ArrayList<>( orig.subList( 0, splitPosition ) );
            starts = new LinkedList<>( starts.stream().filter( b -> b.getEnd() < splitPosition && b.getEnd() >= 0 ).collect( Collectors.toList() ) );
            ends = new LinkedList<>( ends.stream().filter( b -> b.getEnd() < splitPosition && b.getEnd() >= 0 ).collect( Collectors.toList() ) );

            if( starts.size() == 0 && ends.size() == 0 )
            {
                // With no closed table in the prefix, it is returned unchanged, and the header
                // removal below is not applied to it.
                return orig;
            }
        }

        // collect pairs of groups with spans of tables, to be analyzed separately
        List<Pair<List<TableRange>>> pairs = new ArrayList<>();

        List<TableRange> firstGroups = new ArrayList<>();
        List<TableRange> secondGroups = new ArrayList<>();
        TableRange s = null;
        TableRange e = null;

        TableRange p = null;

        // flag which list to process first, true for the starts
        boolean which = !(ends.size() != 0 && (starts.size() <= 0 || starts.peek().getStart() >= ends.peek().getStart()));
        // Sweep over both queues that merges overlapping spans from the two sides into runs. Each
        // run becomes one Pair of lists, the true-side spans and the false-side spans, whose
        // tables are matched against each other later.
        while( !starts.isEmpty() || !ends.isEmpty() )
        {
            // pull next start or end value from queues
            if( which )
            {
                if( starts.isEmpty() )
                {
                    which = false;
                    continue;
                }

                s = starts.pollFirst();
            }
            else
            {
                if( ends.isEmpty() )
                {
                    which = true;
                    continue;
                }

                e = ends.pollFirst();
            }

            // s is never reset to null, so this holds only when no true-side span was ever polled;
            // each false-side span then becomes its own pair with an empty first list.
            if( s == null && starts.isEmpty() )
            {
                // end of list of starts, flush list of second groups
                secondGroups.add( e );
                pairs.add( new Pair<>( copyAndClear( firstGroups ), copyAndClear( secondGroups ) ) );
                continue;
            }
            // Mirror case: no false-side span was ever polled, so each true-side span forms its
            // own pair with an empty second list.
            if( e == null && ends.isEmpty() )
            {
                // end of list of ends, flush list of first groups
                firstGroups.add( s );
                pairs.add( new Pair<>( copyAndClear( firstGroups ), copyAndClear( secondGroups ) ) );
                continue;
            }

            // process next selected value
            TableRange cur = which ? s : e;

            // p is the span reaching furthest in the current run. The first span of a run opens
            // it, and the next value is pulled from the other side.
            if( p == null )
            {
                // start first run
                if( which )
                {
                    firstGroups.add( cur );
                }
                else
                {
                    secondGroups.add( cur );
                }
                which = !which;

                p = cur;
                continue;
            }

            ////// nothing is null below this point /////

            if( p.overlaps( cur ) )
            {
                // current wins overlap
                if( which )
                {
                    firstGroups.add( cur );
                }
                else
                {
                    secondGroups.add( cur );
                }

                // The run's extent only grows. Example: with p = [2,6] and cur = [3,4], p stays
                // and the next value comes from the same side again.
                if( p.getEnd() < cur.getEnd() )
                {
                    // previous ends first, so the current one wins the overlap and flips the flag
                    which = !which;
                    p = cur;
                }
            }
            else
            {
                // end all spans and group pair
                pairs.add( new Pair<>( copyAndClear( firstGroups ), copyAndClear( secondGroups ) ) );

                // add current into next group and re-sample variables
                if( which )
                {
                    // The non-overlapping span is pushed back so that it opens the next run.
                    starts.addFirst( cur );
                }
                else
                {
                    ends.addFirst( cur );
                }

                // next cycle needs to start from the top, sample values again
                which = !(!ends.isEmpty() && (starts.isEmpty() || starts.peek().getStart() >= ends.peek().getStart()));
                p = null;
            }
        }

        // process last set of changes
        if( firstGroups.size() > 0 || secondGroups.size() > 0 )
        {
            pairs.add( new Pair<>( copyAndClear( firstGroups ), copyAndClear( secondGroups ) ) );
        }

        // Stays null when there are no pairs; mergeTableChanges then returns orig unchanged.
        Map<Pair<TableInformation>, List<CompareDiffGroup>> tables = null;
        if( pairs.size() > 0 )
        {
            tables = buildTableMap( pairs, orig );
        }

        if( isIgnoreRepeatingHeader() )
        {
            // remove header that have been detected in table filter but not removed
            for( Iterator<CompareDiffGroup> diffs = orig.iterator(); diffs.hasNext(); )
            {
                CompareDiffGroup diff = diffs.next();
                if( diff.getType() != DiffGroup.GroupType.AddedOrRemoved )
                {
                    continue;
                }

                // filter added or removed headers
                Modification m = diff.getModifications().get( 0 );
                // The group must hold at least one modification with an element on the chosen
                // side, otherwise get(0) throws.
                boolean after = m.getAffectedElements( true ).size() > 0;
                int pageIndex = m.getAffectedElements( after ).get( 0 ).getPageIndex();
                List<Rectangle2D> headers = getHeaderBounds().get( after ).get( pageIndex );
                if( headers != null && headers.size() > 0 )
                {
                    List<PagedElement> elements = after ? diff.getRemovedElements() : diff.getAddedElements();

                    // Only a change that starts and ends on the same page is checked against that
                    // page's headers.
                    if( pageIndex == elements.get( elements.size() - 1 ).getPageIndex() )
                    {
                        Rectangle bounds = unionBounds( elements );

                        boolean isHeader = false;
                        for( Rectangle2D header : headers )
                        {
                            // A group whose union bounds are accepted by contains2 for any header
                            // rectangle is a leftover repeated header and is removed from orig.
                            if( contains2( header, bounds ) )
                            {
                                // remove just a header
                                isHeader = true;
                                break;
                            }
                        }

                        if( isHeader )
                        {
                            diffs.remove();
                            continue;
                        }
                    }
                }

                for( Modification mod : diff.getModifications() )
                {
                    after = mod.getAffectedElements( true ).size() > 0;
                    List<PagedElement> list = mod.getAffectedElements( after );
                    List<PageData> tl = getTables().get( after );
                    synchronized( tl )
                    {
                        // Entries for earlier pages are removed from the shared list for good, so
                        // later groups never see them.
                        while( tl.size() > 0 && tl.get( 0 ).getPageNumber() < pageIndex )
                        {
                            tl.remove( 0 );
                        }
                        for( PageData data : tl )
                        {
                            // The modification's first and last elements must bracket the table's
                            // page.
                            if( list.size() != 0 && list.get( 0 ).getPageIndex() <= data.getPageNumber() && list.get( list.size() - 1 ).getPageIndex() >= data.getPageNumber() )
                            {
                                // potential match
                                int index = list.indexOf( data.getFirstElement() );
                                if( index >= 0 )
                                {
                                    // The table's elements are inserted only when both its first
                                    // and last elements are in this modification.
                                    if( list.contains( data.getLastElement() ) )
                                    {
                                        // match, insert table into changes
                                        list.addAll( index, data.getElements() );
                                        diff.resetCache();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return mergeTableChanges( orig, tables );
    }

    /**
     * Merges changes in overlaps of tables, and keep changes outside of a table.
     *
     * @param orig original list
     * @param tables the detected overlapping tables and its corresponding modifications
     * @return merged changes
     */
    private List<CompareDiffGroup> mergeTableChanges( List<CompareDiffGroup> orig, Map<Pair<TableInformation>, List<CompareDiffGroup>> tables )
    {
        // Nothing to merge, and this also protects the first next() below from an empty list.
        if( tables == null || tables.size() == 0 || orig.size() == 0 )
        {
            return orig;
        }

        // changes are in order for each table, but mixed with others, have to split each insertion flattened, and then merge them at the end
        Iterator<CompareDiffGroup> original = orig.iterator();
        List<CompareDiffGroup> result = new ArrayList<>( orig.size() / 2 + 1 );

        // first group to be processed
        CompareDiffGroup unprocessed = original.next();

        // Keys come in insertion order from buildTableMap. The iterator over orig is shared across
        // all keys, so each group is consumed once.
        keys: for( Pair<TableInformation> key : tables.keySet() )
        {
            // changes to be inserted, has to be match exactly with table
            TableGroupSplitter splitter = new TableGroupSplitter( key.get( true ), key.get( false ), tables.get( key ) );
            while( !splitter.isExhausted() )
            {
                // split unprocessed group into before, inserted and rest after
                result.addAll( splitter.splitGroup( unprocessed ) );
                if( splitter.isExhausted() )
                {
                    // The rest after the table is offered to the next table without advancing the
                    // iterator.
                    unprocessed = splitter.getPendingGroup();
                    if( unprocessed != null )
                    {
                        // Start handling of next, but keep unprocessed for this cycle
                        continue keys;
                    }
                }
                if( !original.hasNext() )
                {
                    break keys;
                }
                unprocessed = original.next();
            }
        }

        // add final insertion
        if( unprocessed != null )
        {
            result.add( unprocessed );
        }

        // add remaining changes
        while( original.hasNext() )
        {
            result.add( original.next() );
        }

        return result;
    }

    /**
     * Maps corresponding tables in the document version, adds missing tables that are present in one version only.
     *
     * @param tables linked table in each version
     * @param pairs the groups that the span indices refer to
     * @return map
     */
    protected Map<Pair<TableInformation>, List<CompareDiffGroup>> buildTableMap( List<Pair<List<TableRange>>> tables, List<CompareDiffGroup> pairs )
    {
        TableComparator tableComparer = new TableComparator( profile );
        LinkedHashMap<Pair<TableInformation>, List<CompareDiffGroup>> result = new LinkedHashMap<>();

        for( Pair<List<TableRange>> pair : tables )
        {
            // Spans are flattened into their tables on each side.
            List<TableInformation> firsts = pair.get( true ).stream().map( t -> t.getTables() ).flatMap( f -> f.stream() ).collect( Collectors.toList() );
            List<TableInformation> seconds = pair.get( false ).stream().map( t -> t.getTables() ).flatMap( f -> f.stream() ).collect( Collectors.toList() );
            // One side has no table, so every table on the other side is added as unpaired.
            if( firsts.size() == 0 )
            {
                // add all missing to result
                pair.get( false ).forEach( t -> addUnpairedTables( t, true, pairs, result, null ) );
            }
            else if( seconds.size() == 0 )
            {
                // add all missing to result
                pair.get( true ).forEach( t -> addUnpairedTables( t, false, pairs, result, null ) );
            }
            else if( firsts.size() == 1 && seconds.size() == 1 )
            {
                // A single table on each side is linked directly without the path search.
                addPairMapping( firsts.get( 0 ), seconds.get( 0 ), result, tableComparer );
            }
            else
            {
                // use distance algorithm to link entries
                ShortestPath<TableInformation> alg = new ShortestPath<>( new TableDistanceCost() );
                alg.findPath( firsts, seconds ).forEach( change ->
                {
                    TableInformation second = change.getTo();
                    TableInformation first = change.getFrom();
                    if( first == null )
                    {
                        // table added, map to null to list only changes
                        addUnpairedTables( findSpanContaining( second, pair.get( false ) ), true, pairs, result, second );
                    }
                    else if( second == null )
                    {
                        // table removed, map to null to list only changes
                        addUnpairedTables( findSpanContaining( first, pair.get( true ) ), false, pairs, result, first );
                    }
                    else
                    {
                        addPairMapping( first, second, result, tableComparer );
                    }
                } );
            }
        }

        return result;
    }

    /**
     * Returns null when no span holds the table.
     */
    private TableRange findSpanContaining( TableInformation info, List<TableRange> pair )
    {
        for( TableRange t : pair )
        {
            List<TableInformation> tables = t.getTables();
            if( tables.contains( info ) )
            {
                return t;
            }
        }

        // should not happen
        return null;
    }

    /**
     * Add table from span to result by wrapping corresponding part of document as invented ADDED or REMOVED change.
     *
     * @param t span of tables that should be added into result
     * @param isFirst true if the tables exist in the second version only, false if in the first version only
     * @param pairs the groups that the span indices refer to
     * @param result map to write to
     * @param only optional single table to insert
     */
    private void addUnpairedTables( TableRange t, boolean isFirst, List<CompareDiffGroup> pairs, Map<Pair<TableInformation>, List<CompareDiffGroup>> result,
                                    TableInformation only )
    {
        // The boundary elements come from the span's first and last groups, so the invented group
        // sits where the span was.
        CompareDiffGroup start = pairs.get( t.getStart() );
        PagedElement position1Start = start.getBeforeFirst();
        PagedElement position2Start = start.getBeforeSecond();
        CompareDiffGroup end = pairs.get( t.getEnd() );
        PagedElement position1End = end.getAfterFirst();
        PagedElement position2End = end.getAfterSecond();

        for( TableInformation table : t.getTables() )
        {
            if( only != null && table != only )
            {
                continue;
            }
            // The missing side of the key is null, which makes TableGroupSplitter treat the table
            // as unmatched.
            Pair<TableInformation> key = isFirst ? new Pair<>( null, table ) : new Pair<>( table, null );

            // build groups that simulates table as if it would have been added or removed to document
            List<PagedElement> tableElems = new ArrayList<>();
            // One Table element per page, with both ends included, each carrying the start
            // marker's element ID.
            for( int page = table.getStartPage(); page <= table.getEndPage(); page++ )
            {
                tableElems.add( new StructureElement( ElementType.Table, table.getPageBounds( page ), new ArrayList<>(), page, table.getStartMarker().getElementID() ) );
            }

            ArrayList<PagedElement> empty = new ArrayList<>();
            List<CompareDiffGroup> l = new ArrayList<>();
            // The first list holds removed and the second added elements, so with isFirst the
            // table appears as added.
            l.add( new CompareDiffGroup( isFirst ? empty : tableElems, isFirst ? tableElems : empty,
                                         position1Start, position2Start, position1End, position2End, GroupType.AddedOrRemoved ) );
            result.put( key, l );
        }
    }

    private void addPairMapping( TableInformation firstTable, TableInformation secondTable, Map<Pair<TableInformation>, List<CompareDiffGroup>> result,
                                 TableComparator tableComparer )
    {
        Pair<TableInformation> key = new Pair<>( firstTable, secondTable );
        result.put( key, tableComparer.compareTables( key.get( true ), key.get( false ) ) );
    }

    /**
     * Merge bounds of a list of elements into single rectangle.
     *
     * @param elements list of element
     * @return union bounds
     */
    private Rectangle unionBounds( List<PagedElement> elements )
    {
        // Returns null for an empty list. Example: (0,0,10,10) and (5,5,10,10) give (0,0,15,15).
        Rectangle bounds = null;
        for( PagedElement element : elements )
        {
            Rectangle location = LocationUtils.getBounds( element );
            if( bounds == null )
            {
                bounds = location;
            }
            else
            {
                int x2 = Math.max( bounds.x + bounds.width, location.x + location.width );
                int y2 = Math.max( bounds.y + bounds.height, location.y + location.height );
                bounds.x = Math.min( bounds.x, location.x );
                bounds.y = Math.min( bounds.y, location.y );
                bounds.width = x2 - bounds.x;
                bounds.height = y2 - bounds.y;
            }
        }
        return bounds;
    }

    /**
     * Create and detach a copy of list and clear it.
     *
     * @param <T> type of entries
     * @param list to copy
     * @return defensive copy list
     */
    private <T> List<T> copyAndClear( List<T> list )
    {
        // The copy is needed because the same lists are reused for the next run.
        List<T> list2 = new ArrayList<>( list );
        list.clear();
        return list2;
    }

    /**
     * Iterate over the markers of the changes and detect start and end pairs.
     *
     * @param all the changes
     * @param afterSide first side flag
     * @return list of start and end positions, with end pos as -1 if started but not ended
     */
    private LinkedList<TableRange> collectSpans( List<CompareDiffGroup> all, boolean afterSide )
    {
        LinkedList<TableRange> result = new LinkedList<>();
        TableMarkerIterator iterator = new TableMarkerIterator( all, afterSide );
        // startChange and endChange are group indices; an endChange of -1 means no end has been
        // seen since the last start.
        int startChange = -1;
        int endChange = -1;
        TableInformation lastOpen = null;
        int lastEndGroup = -1;
        int lastEndElement = -1;
        while( iterator.hasNext() )
        {
            // process the markers in the groups
            int markerChange = iterator.groupIndex;
            int markerGroup = iterator.modificationIndex;
            int markerElement = iterator.elementIndex;
            TableMarkerElement marker = iterator.takeNextMarker();
            if( marker.isStart() )
            {
                lastOpen = marker.getSource();
                // The start marker sits right after the previous end marker, in the same group and
                // modification, so the new table is chained onto the last range with addTable
                // instead of opening a range of its own. Both element positions carry the
                // iterator's one-past offset, so comparing them with +1 is consistent.
                if( markerChange == endChange && markerGroup == lastEndGroup && markerElement == lastEndElement + 1 )
                {
                    // directly after an end, change open to another table
                    TableRange top = result.get( result.size() - 1 );
                    top.addTable( lastOpen, endChange );
                    // Cleared so that the coming end marker only records its position and adds no
                    // second range.
                    lastOpen = null;
                }
                startChange = markerChange;
                endChange = -1;
            }
            else if( marker.isEnd() )
            {
                // An end marker seen before any start marker is ignored.
                if( startChange >= 0 )
                {
                    endChange = markerChange;
                    lastEndGroup = markerGroup;
                    lastEndElement = markerElement;
                    if( lastOpen != null )
                    {
                        result.add( new TableRange( lastOpen, startChange, endChange ) );
                        lastOpen = null;
                    }
                }
            }
        }
        if( lastOpen != null )
        {
            // table started but not yet ended
            result.add( new TableRange( lastOpen, startChange, endChange ) );
        }

        return result;
    }

    /**
     * Utility to split a group into multiple groups based on a index of a located table.
     */
    private static class TableGroupSplitter
    {
        /**
         * Replacement groups for this table; they are emitted by flushPending and then set to
         * null.
         */
        private List<CompareDiffGroup> groups;

        private TableMarkerElement endOfFirst;

        private TableMarkerElement startOfFirst;

        private TableMarkerElement endOfSecond;

        private TableMarkerElement startOfSecond;

        private boolean unmatched;

        private List<PagedElement> pendingRemoved;

        private List<PagedElement> pendingAdded;

        /**
         * The remainder after the table, handed back to mergeTableChanges through getPendingGroup.
         */
        private CompareDiffGroup pendingGroup;

        /**
         * Create a new splitter.
         *
         * @param first table of the first document, or null
         * @param second table of the second document, or null
         * @param pending groups of this table to insert
         */
        public TableGroupSplitter( TableInformation first, TableInformation second, List<CompareDiffGroup> pending )
        {
            // getStartMarker(true) and getEndMarker(true) return the first table's start and end
            // markers, and getStartMarker(false) and getEndMarker(false) return the second
            // table's, whatever the field names suggest.
            this.startOfFirst = first != null ? first.getStartMarker() : null;
            this.startOfSecond = first != null ? first.getEndMarker() : null;
            this.endOfFirst = second != null ? second.getStartMarker() : null;
            this.endOfSecond = second != null ? second.getEndMarker() : null;
            this.unmatched = first == null || second == null;

            this.groups = pending;
        }

        /**
         * Whether the end markers of the table have been reached.
         *
         * @return true if both end markers have been consumed
         */
        public boolean isExhausted()
        {
            // For an unmatched table the missing side's end field is null from the start, so only
            // the present side's end marker has to be consumed.
            return startOfSecond == null && endOfSecond == null;
        }

        /**
         * Split a group at the markers of the table.
         *
         * @param group to split
         * @return the resulting groups
         */
        public List<CompareDiffGroup> splitGroup( CompareDiffGroup group )
        {
            if( unmatched )
            {
                return splitUnmatched( group );
            }

            return splitMatched( group );
        }

        /**
         * Split group where table was added or removed.
         *
         * @param group to be splitted
         * @return list of groups
         */
        private List<CompareDiffGroup> splitUnmatched( CompareDiffGroup group )
        {
            List<CompareDiffGroup> result = new ArrayList<>( 3 );

            List<PagedElement> group1 = group.getRemovedElements();
            List<PagedElement> group2 = group.getAddedElements();
            // after is true when the table exists on the first side.
            boolean after = getEndMarker( true ) != null;

            List<PagedElement> list = after ? group1 : group2;
            // If both markers of the present side lie in this one group, it is handled like a
            // matched table.
            int markerStart = getStartMarker( after ) != null ? list.indexOf( getStartMarker( after ) ) : -1;
            int markerEnd = list.indexOf( getEndMarker( after ) );
            if( markerStart >= 0 && markerEnd > markerStart )
            {
                // start and end marker within this group, delegate to regular table handling
                return splitMatched( group );
            }

            // While a pending group is open, this group's elements on the other side are moved
            // into it rather than emitted.
            if( pendingGroup != null )
            {
                if( after )
                {
                    pendingAdded.addAll( group2 );
                    group2 = new ArrayList<>();
                }
                else
                {
                    pendingRemoved.addAll( group1 );
                    group1 = new ArrayList<>();
                }
            }
            else
            {
                // split off the other side from its first marker
                List<PagedElement> other = after ? group2 : group1;
                // The other side is cut at its first marker, and everything from there on goes
                // into a new pending group.
                int mindex = indexOfMarker( other );
                if( mindex >= 0 )
                {
                    // split at mindex
                    pendingRemoved = new ArrayList<>();
                    pendingAdded = new ArrayList<>();
                    (after ? pendingAdded : pendingRemoved).addAll( other.subList( mindex, other.size() ) );
                    pendingGroup = new CompareDiffGroup( pendingRemoved, pendingAdded,
                                                         group.getBeforeFirst(), group.getBeforeSecond(), group.getAfterFirst(), group.getAfterSecond(),
                                                         GroupType.AddedOrRemoved );

                    List<PagedElement> l = new ArrayList<>( other.subList( 0, mindex ) );
                    if( after )
                    {
                        group2 = l;
                    }
                    else
                    {
                        group1 = l;
                    }
                }
            }

            // The start marker is dropped from the element list, and the replacement groups are
            // emitted at this point.
            if( markerStart >= 0 )
            {
                // start of table
                clearStartMarker( after );
                list = new ArrayList<>( list );
                list.remove( markerStart );
                flushPending( group, result );
            }
            else if( markerEnd >= 0 )
            {
                // end of table
                clearEndMarker( after );
                list = new ArrayList<>( list );
                list.remove( markerEnd );
                // A further marker after the end marker belongs to a later table, so the elements
                // from it on move into the pending lists.
                int mindex = indexOfMarker( list );
                if( mindex >= 0 )
                {
                    if( pendingGroup == null )
                    {
                        // create new pending group and fill with first group
                        pendingGroup = group;
                        pendingRemoved = new ArrayList<>();
                        pendingAdded = new ArrayList<>();
                    }

                    // move all elements from the marker on into the pending lists
                    if( after )
                    {
                        pendingRemoved.addAll( list.subList( mindex, list.size() ) );
                    }
                    else
                    {
                        pendingAdded.addAll( list.subList( mindex, list.size() ) );
                    }
                    list = new ArrayList<>( list.subList( 0, mindex ) );
                }

                if( pendingGroup != null )
                {
                    // Rebuilt so that the pending group ends at this group's after-boundaries.
                    pendingGroup = new CompareDiffGroup( pendingRemoved, pendingAdded,
                                                         pendingGroup.getBeforeFirst(), pendingGroup.getBeforeSecond(), group.getAfterFirst(), group.getAfterSecond(),
                                                         GroupType.AddedOrRemoved );
                }
            }

            if( after )
            {
                group1 = list;
            }
            else
            {
                group2 = list;
            }

            if( markerStart < 0 && markerEnd < 0 && pendingGroup == null )
            {
                // no change, add as single group to result
                result.add( group );
            }
            else if( group1.size() > 0 || group2.size() > 0 )
            {
                // add group without marker or empty
                result.add( new CompareDiffGroup( group1, group2, group.getBeforeFirst(), group.getBeforeSecond(), group.getAfterFirst(), group.getAfterSecond(),
                                                  GroupType.AddedOrRemoved ) );
            }

            return result;
        }

        private TableMarkerElement getStartMarker( boolean after )
        {
            return after ? startOfFirst : endOfFirst;
        }

        private void clearStartMarker( boolean after )
        {
            if( after )
            {
                startOfFirst = null;
            }
            else
            {
                endOfFirst = null;
            }
        }

        private TableMarkerElement getEndMarker( boolean after )
        {
            return after ? startOfSecond : endOfSecond;
        }

        private void clearEndMarker( boolean after )
        {
            if( after )
            {
                startOfSecond = null;
            }
            else
            {
                endOfSecond = null;
            }
        }

        /**
         * Split group where table was matched and heading and trailing changes should be grouped and split off.
         *
         * @param group to be splitted
         * @return list of groups
         */
        private List<CompareDiffGroup> splitMatched( CompareDiffGroup group )
        {
            List<CompareDiffGroup> result = new ArrayList<>( 3 );

            List<PagedElement> group1 = group.getRemovedElements();
            List<PagedElement> group2 = group.getAddedElements();
            int idx1 = 0;
            // If the start marker is absent, the index becomes the group size, so the whole group
            // counts as coming before the table.
            if( startOfFirst != null )
            {
                idx1 = group1.indexOf( startOfFirst );
                if( idx1 < 0 )
                {
                    idx1 = group1.size();
                }
                else
                {
                    // use marker
                    startOfFirst = null;
                }
            }
            int idx2 = 0;
            if( endOfFirst != null )
            {
                idx2 = group2.indexOf( endOfFirst );
                if( idx2 < 0 )
                {
                    idx2 = group2.size();
                }
                else
                {
                    // use marker
                    endOfFirst = null;
                }
            }
            if( idx1 == group1.size() && idx2 == group2.size() )
            {
                // no start marker found
                result.add( group );
                return result;
            }
            if( idx1 > 0 || idx2 > 0 )
            {
                // add group before the start markers
                List<PagedElement> l1 = new ArrayList<>( group1.subList( 0, idx1 ) );
                List<PagedElement> l2 = new ArrayList<>( group2.subList( 0, idx2 ) );
                result.add( new CompareDiffGroup( l1, l2, group.getBeforeFirst(), group.getBeforeSecond(), group.getAfterFirst(), group.getAfterSecond(),
                                                  GroupType.AddedOrRemoved ) );
            }

            // The replacement groups are inserted once, when both start markers have been passed.
            if( startOfFirst == null && endOfFirst == null && groups != null )
            {
                flushPending( group, result );
            }

            // skip markers
            idx1 = 0;
            if( startOfSecond != null )
            {
                idx1 = group1.indexOf( startOfSecond );
                if( idx1 < 0 )
                {
                    idx1 = group1.size();
                }
                else
                {
                    // skip marker
                    idx1++;
                    startOfSecond = null;
                }
            }
            idx2 = 0;
            if( endOfSecond != null )
            {
                idx2 = group2.indexOf( endOfSecond );
                if( idx2 < 0 )
                {
                    idx2 = group2.size();
                }
                else
                {
                    // skip marker
                    idx2++;
                    endOfSecond = null;
                }
            }

            if( idx1 < group1.size() || idx2 < group2.size() )
            {
                // create group with the elements after the end markers
                List<PagedElement> l1 = new ArrayList<>( group1.subList( idx1, group1.size() ) );
                List<PagedElement> l2 = new ArrayList<>( group2.subList( idx2, group2.size() ) );
                // Both end markers are consumed, so the trailing elements become the pending
                // group, prefixed by any earlier pending elements.
                if( startOfSecond == null && endOfSecond == null )
                {
                    // both end markers consumed, the rest becomes the pending group
                    if( pendingRemoved != null )
                    {
                        // use first as start
                        l1.addAll( 0, pendingRemoved );
                        l2.addAll( 0, pendingAdded );
                    }

                    pendingGroup = new CompareDiffGroup( l1, l2, group.getBeforeFirst(), group.getBeforeSecond(), group.getAfterFirst(), group.getAfterSecond(),
                                                         GroupType.AddedOrRemoved );
                }
                else if( pendingRemoved != null || pendingAdded != null || indexOfMarker( l1 ) >= 0 ||
                    indexOfMarker( l2 ) >= 0 )
                {
                    // marker elements have been found and now the last part is in list, keep for later
                    if( pendingRemoved == null )
                    {
                        pendingRemoved = l1;
                        pendingAdded = l2;
                    }
                    else
                    {
                        pendingRemoved.addAll( l1 );
                        pendingAdded.addAll( l2 );
                    }
                }
                else
                {
                    // no more processing needed
                    result.add( new CompareDiffGroup( l1, l2, group.getBeforeFirst(), group.getBeforeSecond(), group.getAfterFirst(), group.getAfterSecond(),
                                                      GroupType.AddedOrRemoved ) );
                }
            }
            return result;
        }

        /**
         * Boundary elements missing in the replacement groups are taken from the current group.
         * groups is nulled afterwards so that the replacements are inserted only once.
         */
        private void flushPending( CompareDiffGroup group, List<CompareDiffGroup> result )
        {
            // end pending, link to next group
            groups.forEach( g -> {
                if( g.getBeforeFirst() == null || g.getBeforeSecond() == null )
                {
                    g.setElementsInFrontOfGroup( group.getBeforeFirst(), group.getBeforeSecond() );
                }
                if( g.getAfterFirst() == null || g.getAfterSecond() == null )
                {
                    g.setElementsAfterGroup( group.getAfterFirst(), group.getAfterSecond() );
                }
            } );
            result.addAll( groups );
            groups = null;
        }

        private int indexOfMarker( List<PagedElement> list )
        {
            int index = 0;
            for( PagedElement e : list )
            {
                if( isMarker( e ) )
                {
                    return index;
                }
                index++;
            }
            return -1;
        }

        private boolean isMarker( PagedElement e )
        {
            return e.getType() == ElementType.InternalMarkup && e instanceof TableMarkerElement;
        }

        /**
         * Gets the pendingGroup.
         *
         * @return the pendingGroup
         */
        public CompareDiffGroup getPendingGroup()
        {
            return pendingGroup;
        }
    }

    /**
     * Iterator over marker position in flattened representation.
     */
    private static class TableMarkerIterator implements Comparable, Iterator
    {
        private int groupIndex;

        private int modificationIndex;

        private int elementIndex;

        private List<CompareDiffGroup> groups;

        private boolean afterSide;

        private TableMarkerElement nextMarker;

        public TableMarkerIterator( List<CompareDiffGroup> groups, boolean afterSide )
        {
            this.groups = groups;
            this.afterSide = afterSide;
            seekNextMarker();
        }

        @Override
        public boolean hasNext()
        {
            return nextMarker != null;
        }

        public TableMarkerElement takeNextMarker()
        {
            TableMarkerElement ret = nextMarker;
            seekNextMarker();
            return ret;
        }

        private void seekNextMarker()
        {
            while( groupIndex < groups.size() )
            {
                CompareDiffGroup group = groups.get( groupIndex );
                // Markers are only searched in AddedOrRemoved and Replaced groups; other groups
                // are skipped whole.
                if( group.getType() == GroupType.AddedOrRemoved || group.getType() == GroupType.Replaced )
                {
                    while( modificationIndex < group.getModifications().size() )
                    {
                        Modification modification = group.getModifications().get( modificationIndex );
                        List<PagedElement> elements = modification.getAffectedElements( afterSide );
                        while( elementIndex < elements.size() )
                        {
                            PagedElement e = elements.get( elementIndex );
                            if( e.getType() == ElementType.InternalMarkup && e instanceof TableMarkerElement )
                            {
                                nextMarker = (TableMarkerElement)e;
                                elementIndex++;
                                return;
                            }

                            elementIndex++;
                        }
                        elementIndex = 0;
                        modificationIndex++;
                    }
                    modificationIndex = 0;
                    elementIndex = 0;
                }
                else
                {
                    modificationIndex = 0;
                    elementIndex = 0;
                }

                groupIndex++;
            }

            nextMarker = null;
        }

        /**
         * Orders cursors by group, then modification, then element index.
         */
        public int compareCursor( TableMarkerIterator other )
        {
            int group = Integer.compare( groupIndex, other.groupIndex );
            if( group != 0 )
            {
                return group;
            }

            int modification = Integer.compare( modificationIndex, other.modificationIndex );
            if( modification != 0 )
            {
                return modification;
            }

            return Integer.compare( elementIndex, other.elementIndex );
        }

        @Override
        public Object next()
        {
            return takeNextMarker();
        }

        @Override
        public int compareTo( Object o )
        {
            return compareCursor( (TableMarkerIterator)o );
        }
    }

    private static class TableDistanceCost implements ShortestPath.Weights
    {
        public double distance( TableInformation c1, TableInformation c2 )
        {
            // A column difference weighs 1.1 and a row difference 1.0. Example: 3 rows and 4
            // columns against 3 rows and 5 columns gives 1.1, and against 5 rows and 4 columns
            // gives 2.0.
            return Math.abs( c1.getColumnCount() - c2.getColumnCount() ) * 1.1 +
                Math.abs( c1.getRowCount() - c2.getRowCount() );
        }

        public double sourceCost( TableInformation c )
        {
            // Adding or removing a table costs rows + 1.1 × columns; for 10 rows and 4 columns
            // that is 14.4. A replace is chosen while it costs less than removing one table and
            // adding the other.
            return c.getRowCount() + c.getColumnCount() * 1.1;
        }

        public double sinkCost( TableInformation c )
        {
            return c.getRowCount() + c.getColumnCount() * 1.1;
        }

        @Override
        public double removeCost( Object e )
        {
            return sinkCost( (TableInformation)e );
        }

        @Override
        public double addCost( Object e1 )
        {
            return sourceCost( (TableInformation)e1 );
        }

        @Override
        public double replaceCost( Object e1, Object e2 )
        {
            return distance( (TableInformation)e1, (TableInformation)e2 );
        }
    }
}
