/*
 * Collects the results of a PDF comparison as they stream in and tells interested parties when
 * they change. addData sorts each incoming chunk by its runtime type and stores page pairs,
 * difference groups and highlight layers. Each new batch of groups is first merged with the group
 * before it, then given vertical bounds built from per-page offsets, then filtered into a visible
 * list by the set of visible group types. fireChange notifies the filtered PageLayout first and
 * then the registered listeners. While OnlyPagesWithDiffs is visible and that layout reports
 * completion, page lookups and offsets come from the layout instead of the raw page list.
 */
package com.inet.pdfc.results;

import com.inet.pdfc.config.FilterType;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.HighlightData.Highlight;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.ModelListData;
import com.inet.pdfc.generator.message.PageTextData;
import com.inet.pdfc.generator.message.PositionBounds;
import com.inet.pdfc.generator.message.ProgressData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.model.IDiffGroupBounds;
import com.inet.pdfc.generator.model.TypedDiffGroup;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.util.Pair;
import com.inet.pdfc.util.RectangleUtils;

import inet.elements.ElementType;
import inet.elements.PagedElement;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This is the model containing all comparison results.
 */
public class ResultModel implements DataGeneratorListener {


    /**
     * Used only to warn about chunk types that addData does not recognize.
     */
    private static final Logger logger = Logger.getLogger("ResultModel");

    /**
     * The kind of a model change.
     */
    public static enum STATE_CHANGE_TYPE {
        /**
         * Fired by clear(); its ChangeInfo has no page range, so isAffected is false for every
         * page.
         */
        CLEARED,
        /**
         * Fired by setComparisonInfo, and only once both total page numbers are non-negative.
         */
        INIT,
        /**
         * Fired for a batch of groups whose ModelListData is not marked completed.
         */
        INCREMENTAL,
        /**
         * Fired for the batch whose ModelListData is marked completed.
         */
        COMPLETED,
        /**
         * Fired by setTypeVisible; its range spans from page 0 to the model's page count.
         */
        FILTER_CHANGE,
        /**
         * Fired for a PositionBounds chunk, which carries a range and is not stored.
         */
        HIGHLIGHT_UPDATE;
    }

    /**
    * Listener for changes of the result model.
    */
    public static interface ResultModelChangeListener {

        /**
         * @param aInfo         the change info object
         */
        public void modelChanged( ChangeInfo aInfo );

        /**
         * @param aDetailError the error
         * @param fatal true if the current compare is stopped by this error
         * @param source the source of the error
         */
        void errorOcurred( Throwable aDetailError, boolean fatal, BasePresenter.ERROR_SOURCE source );

    }

    /**
     * Describes a change of the model and the affected page range.
     */
    public static class ChangeInfo {
        /**
         * Set by every constructor, and read back through getType.
         */
        private STATE_CHANGE_TYPE changeType;
        /**
         * Inclusive page indexes for the left and right document; -1 means not known.
         */
        private int startL = -1, startR = -1, endL = -1, endR = -1;
        private ResultModel source;
        /**
         * Only the filter-change constructor sets this; for every other change type it stays null.
         */
        private GroupType changedFilter;

        /**
         * Highlight update
         *
         * @param aType the change type
         * @param aModel the model where this change happend
         * @param aPosBounds The bounds of the highlights that needs update
         */
        public ChangeInfo(STATE_CHANGE_TYPE aType, ResultModel aModel, PositionBounds aPosBounds){
            // The range is copied from the position bounds, where true selects the left side and
            // false the right side.
            this.changeType = aType;
            this.source = aModel;
            startL = aPosBounds.getStart( true );
            startR = aPosBounds.getStart( false );
            endL = aPosBounds.getEnd( true );
            endR = aPosBounds.getEnd( false );
        }

        /**
         * Group filter change
         * @param aModel the model where this change happend
         * @param aFilter the group filter that was changed
         */
        public ChangeInfo( ResultModel aModel, GroupType aFilter) {
            this.source = aModel;
            this.changedFilter = aFilter;
            this.changeType = STATE_CHANGE_TYPE.FILTER_CHANGE;
            // The range covers everything: the end is the page count, which is one past the last
            // page index, and isAffected compares inclusively.
            startL = 0;
            startR = 0;
            endL = aModel.getMaxPageCount();
            endR = aModel.getMaxPageCount();
        }

        /**
         * @param aType the change type
         * @param aGroupList the changed groups, can be null
         * @param aModel the model where this change happend
         */
        public ChangeInfo(STATE_CHANGE_TYPE aType, List<? extends DiffGroup> aGroupList, ResultModel aModel) {
            this.changeType = aType;
            this.source = aModel;

            // The start comes from the first group. Its first removed (left) or added (right)
            // element is preferred; failing that, the element just before the group, then the
            // element just after it.
            if( aGroupList != null && aGroupList.size() > 0 ) {
                DiffGroup groupBegin = aGroupList.get( 0 );
                IDiffGroupBounds boundsBegin = groupBegin.getBoundingElements();
                if( groupBegin.getRemovedElements() != null && groupBegin.getRemovedElements().size() > 0 ) {
                    startL = groupBegin.getRemovedElements().get( 0 ).getPageIndex();
                } else if( boundsBegin.getBeforeFirst() != null ) {
                    startL = boundsBegin.getBeforeFirst().getPageIndex();
                } else if( boundsBegin.getAfterFirst() != null ) {
                    startL = boundsBegin.getAfterFirst().getPageIndex();
                }
                if( groupBegin.getAddedElements() != null && groupBegin.getAddedElements().size() > 0 ) {
                    startR = groupBegin.getAddedElements().get( 0 ).getPageIndex();
                } else if( boundsBegin.getBeforeSecond() != null ) {
                    startR = boundsBegin.getBeforeSecond().getPageIndex();
                } else if( boundsBegin.getAfterSecond() != null ) {
                    startR = boundsBegin.getAfterSecond().getPageIndex();
                }

                // The end comes from the last group and checks in the opposite order: its last own
                // element, then the element after, then the element before, so the range reaches
                // as far down as possible.
                DiffGroup groupEnd = aGroupList.get( aGroupList.size() - 1 );
                IDiffGroupBounds boundsEnd = groupEnd.getBoundingElements();

                if( groupEnd.getRemovedElements() != null && groupEnd.getRemovedElements().size() > 0 ) {
                    endL = groupEnd.getRemovedElements().get( groupEnd.getRemovedElements().size() - 1 ).getPageIndex();
                } else if( boundsEnd.getAfterFirst() != null ) {
                    endL = boundsEnd.getAfterFirst().getPageIndex();
                } else if( boundsEnd.getBeforeFirst() != null ) {
                    endL = boundsEnd.getBeforeFirst().getPageIndex();
                }

                if( groupEnd.getAddedElements() != null && groupEnd.getAddedElements().size() > 0 ) {
                    endR = groupEnd.getAddedElements().get( groupEnd.getAddedElements().size() - 1 ).getPageIndex();
                } else if( boundsEnd.getAfterSecond() != null ) {
                    endR = boundsEnd.getAfterSecond().getPageIndex();
                } else if( boundsEnd.getBeforeSecond() != null ) {
                    endR = boundsEnd.getBeforeSecond().getPageIndex();
                }

            }
            // A side left unknown borrows the other side's value. For example, a group with only
            // added elements on right page 3 and no left neighbours gives startR 3, so startL also
            // becomes 3.
            if( startL < 0 && startR >= 0 ) {
                startL = startR;
            }
            if( startR < 0 && startL >= 0 ) {
                startR = startL;
            }
            if( endL < 0 && endR >= 0 ) {
                endL = endR;
            }
            if( endR < 0 && endL >= 0 ) {
                endR = endL;
            }

        }

        /***
         * @return the changed filter and only if the filter was changed.
         */
        public GroupType getChangedFilter() {
            return changedFilter;
        }
        /**
         * @return the startL
         */
        public int getStartL() {
            return startL;
        }

        /**
         * @return the startR
         */
        public int getStartR() {
            return startR;
        }

        /**
         * @return the endL
         */
        public int getEndL() {
            return endL;
        }

        /**
         * @return the endR
         */
        public int getEndR() {
            return endR;
        }

        /**
         * @return the changeType
         */
        public STATE_CHANGE_TYPE getType() {
            return changeType;
        }

        /**
         * @return the model that was changed
         */
        public ResultModel getSource() {
            return source;
        }

        /**
         * Checks if this change affects the given left/right page number.
         *
         * @param aPageNumber the left/right page number
         * @param isLeft true if the page number is for the left side
         * @return true if the given page may be affected by this change
         */
        public boolean isAffected( int aPageNumber, boolean isLeft ) {
            // A negative start with a known end makes every page up to the end match. For example,
            // start -1 and end 5 accept pages 0 through 5, while start 2 and end -1 accept page 2
            // and above.
            int start = isLeft ? startL : startR;
            int end = isLeft ? endL : endR;

            if( start < 0 && end < 0 ) {
                return false;
            } else if( end < 0 ) {
                return aPageNumber >= start;
            }
            return aPageNumber >= start && aPageNumber <= end;
        }
    }

    /**
     * Placeholder until an InfoData chunk arrives; getPageHighlights reads the per-document page
     * totals from whatever is stored.
     */
    private InfoData comparisonInfo = new InfoData( null, null, null );
    /**
     * Listeners receive changes in reverse order of registration, but errors in forward order.
     */
    private List<ResultModelChangeListener> listeners = new ArrayList<ResultModelChangeListener>( 1 );
    /**
     * Indexed by page number; each pair holds the left (true) and right (false) ResultPage.
     */
    private List<Pair<ResultPage>> pages = new ArrayList<Pair<ResultPage>>();
    /**
     * All groups in arrival order, after merging; refreshBounds walks this list.
     */
    private List<DiffGroup> groups = new ArrayList<DiffGroup>();
    /**
     * Subset of groups whose type is in visibleTypes. A full rebuild assigns a new list object, so
     * a list returned earlier by getDifferences(true) keeps its old contents.
     */
    private List<DiffGroup> visibleGroups = new ArrayList<DiffGroup>();
    /**
     * Insertion order decides the order in which layers are concatenated in getPageHighlights; a
     * later chunk with the same key replaces the earlier one.
     */
    private Map<FilterType, HighlightData> highlights = new LinkedHashMap<FilterType, HighlightData>();
    private Set<GroupType> visibleTypes = new HashSet<GroupType>();
    private Set<FilterType> hiddenHighlightFilters = new HashSet<FilterType>();
    /**
     * Supplied through setPageContentAccess and handed to each ResultPage when it is created.
     */
    private PageImageCache pageImageCache;
    /**
     * Receives every change before the listeners do; supplies pages and offsets while only pages
     * with differences are shown.
     */
    private PageLayout filteredModel = new PageLayout( this );

    /**
     * Creates a new model.
     */
    public ResultModel() {
        // Every type starts visible except OnlyPagesWithDiffs, so page lookups begin unfiltered.
        for( GroupType type : GroupType.values() ) {
            if( type != GroupType.OnlyPagesWithDiffs ) {
                visibleTypes.add( type );
            }
        }
    }

    @Override
    public void addData( Chunk aData ) {
        // A null chunk matches no instanceof test and ends in the warning branch.
        if( aData instanceof InfoData ) {
            setComparisonInfo( (InfoData)aData );
        } else if( aData instanceof PageTextData ) {
            addPageData( (PageTextData)aData );
        } else if( aData instanceof ModelListData ) {
            addDiffGroups( (ModelListData)aData );
        } else if( aData instanceof HighlightData ) {
            addHighlight( (HighlightData)aData );
        } else if( aData instanceof PositionBounds ) {
            PositionBounds positionBounds = (PositionBounds)aData;
            // Only an event is fired; the bounds themselves are not kept in the model.
            fireChange( new ChangeInfo( STATE_CHANGE_TYPE.HIGHLIGHT_UPDATE, this, positionBounds ) );
        } else if( aData instanceof ProgressData ) {
            // progress data is ignored
        } else if( aData instanceof ErrorData ) {
            ErrorData errorData = (ErrorData)aData;
            // Errors go straight to the listeners in forward order and are not passed to the
            // filtered layout.
            for( ResultModelChangeListener l : listeners ) {
                l.errorOcurred( errorData.getError(), errorData.isFatal(), errorData.getErrorSource() );
            }
        } else {
            logger.warn( "Unknown data type '" + (aData != null ? aData.getClass() : "<null>") + "'" );
        }
    }

    /**
     * Synchronized like getHighlightData; a new layer replaces any earlier one with the same
     * FilterType key.
     */
    private synchronized void addHighlight( HighlightData aData ) {
        highlights.put( aData.getTypeKey(), aData );
    }

    /**
     * Merges the batch, fills in missing bounds, extends the visible list, stores the groups and
     * fires INCREMENTAL or COMPLETED. The list obtained from the chunk is edited in place.
     */
    private void addDiffGroups( ModelListData aData ) {
        List<TypedDiffGroup> list = aData.getList();
        if( list.size() > 0 ) {
            // merge a group with its predecessor of the same type if both start after the same element
            DiffGroup prevGroup = groups.size() > 0 ? groups.get( groups.size() - 1 ) : null;
            for( int i = 0; i < list.size(); i++ ) {
                TypedDiffGroup newGroup = list.get( i );
                // Two groups of the same type merge when they follow the same element on either
                // document. The result keeps both groups' modifications, the before elements of
                // the earlier group and the after elements of the later one.
                if( prevGroup != null && prevGroup.getType() == newGroup.getType() ) {
                    PagedElement fPre = prevGroup.getBoundingElements().getBeforeFirst();
                    PagedElement fNewPre = newGroup.getBoundingElements().getBeforeFirst();
                    PagedElement sPre = prevGroup.getBoundingElements().getBeforeSecond();
                    PagedElement sNewPre = newGroup.getBoundingElements().getBeforeSecond();
                    boolean firstChange = fPre != null && fPre.equals( fNewPre );
                    boolean secondChange = sPre != null && sPre.equals( sNewPre );
                    if( firstChange || secondChange ) {
                        List mod = new ArrayList<>( prevGroup.getModifications() );
                        mod.addAll( newGroup.getModifications() );
                        newGroup = new DiffGroupImpl( mod, fPre, sPre, newGroup.getBoundingElements().getAfterFirst(),
                                newGroup.getBoundingElements().getAfterSecond(), prevGroup.getType() );
                        // The first incoming group can only merge with the last stored group. That
                        // group is dropped from groups, and from visibleGroups if it is the last
                        // entry there, so the merged group takes its place.
                        if( i == 0 ) {
                            groups.remove( groups.size() - 1 );
                            if( visibleGroups != null && visibleGroups.size() > 0
                                    && visibleGroups.get( visibleGroups.size() - 1 ) == prevGroup ) {
                                visibleGroups.remove( visibleGroups.size() - 1 );
                            }
                            list.set( 0, newGroup );
                        } else {
                            // set(i--) stores the merged group at i, then remove(i) drops its
                            // predecessor at i-1, and the loop's i++ lands on the element after
                            // it. For example, [A,B,C] with B merging into A becomes [AB,C], and C
                            // is next compared with AB.
                            list.set( i--, newGroup );
                            list.remove( i );
                        }
                    }
                }
                prevGroup = newGroup;
            }

        }

        // Bounds already supplied with a group are kept; only missing sides are computed here.
        for( TypedDiffGroup gr : list ) {
            if( gr.getBounds( true ) == null ) {
                gr.setBounds( computeBounds( gr, true ), true );
            }
            if( gr.getBounds( false ) == null ) {
                gr.setBounds( computeBounds( gr, false ), false );
            }
        }

        // The visible list is extended before groups grows, and the event range is derived from
        // the merged list, so a range can begin at a group that was merged with an earlier one.
        updateVisibleGroups( list );
        groups.addAll( list );

        fireChange( new ChangeInfo( aData.isCompleted() ? STATE_CHANGE_TYPE.COMPLETED : STATE_CHANGE_TYPE.INCREMENTAL, list, this ) );
    }

    /**
     * With null the visible list is rebuilt from all groups; otherwise the visible entries of the
     * given groups are appended to the current visible list.
     */
    private void updateVisibleGroups( List<? extends DiffGroup> aGroupList ) {
        List<DiffGroup> newList = new ArrayList<DiffGroup>();
        List<? extends DiffGroup> sourceList;
        if( aGroupList == null ) {
            sourceList = groups;
        } else {
            sourceList = aGroupList;
            newList.addAll( visibleGroups );
        }
        for( DiffGroup o : sourceList ) {
            if( visibleTypes.contains( o.getType() ) ) {
                newList.add( o );
            }
        }
        visibleGroups = newList;
    }

    /**
     * Sets a type visible or invisible
     *
     * @param type the type
     * @param visible true if it should be visible
     */
    public void setTypeVisible( final GroupType type, boolean visible ) {
        // Sync cannot be toggled here, and the constructor makes it visible, so Sync groups always
        // stay in the visible list.
        if( type == GroupType.Sync ) {
            return;
        }
        boolean change;
        if( visible ) {
            change = visibleTypes.add( type );
        } else {
            change = visibleTypes.remove( type );
        }
        // The visible list is rebuilt right away on the calling thread, but listeners are notified
        // on the Swing event thread, directly when already on it and otherwise through
        // invokeLater.
        if( change ) {
            updateVisibleGroups( null );
            if( SwingUtilities.isEventDispatchThread() ) {
                fireChange( new ChangeInfo( ResultModel.this, type) );
            } else {
                SwingUtilities.invokeLater( new Runnable() {
                    @Override
                    public void run() {
                        fireChange( new ChangeInfo( ResultModel.this, type ) );
                    }
                });
            }

        }
    }

    /**
     * Gets if a given type is visible
     *
     * @param type the type
     * @return true if the type should be shown otherwise false
     */
    public boolean isTypeVisible( GroupType type) {
        return visibleTypes.contains( type );
    }

    /**
     * Gets the current difference groups
     *
     * @param aEnableFilter true to get the currently filtering groups
     *
     * @return the groups
     */
    public List<DiffGroup> getDifferences( boolean aEnableFilter ) {
        // Returns the internal list itself, not a copy.
        return aEnableFilter ? visibleGroups : groups;
    }

    /**
     * Gets the page highlights
     *
     * @param aPageNumber the pageNumber
     * @param aFirst the page nuber belongs to first or not
     * @return the highlights
     */
    protected List<Highlight> getPageHighlights( int aPageNumber, boolean aFirst ) {
        // Returns null when there are no layers, when the page index is not below that document's
        // total page number, or when every layer is hidden or has nothing for the page.
        if( highlights.size() == 0 ) {
            return null;
        }
        int maxP = aFirst ? comparisonInfo.getFirstTotalPageNumber() : comparisonInfo.getSecondTotalPageNumber();
        if( maxP <= aPageNumber) {
            return null;
        }
        // With exactly one layer its list is returned directly, without copying.
        if( highlights.size() == 1) {
            HighlightData dat = highlights.values().iterator().next();
            if( hiddenHighlightFilters.contains( dat.getTypeKey() )) {
                return null;
            }
            return dat.getPageHighlights( aPageNumber, aFirst );
        }

        List<Highlight> list = new ArrayList<Highlight>();
        for( HighlightData dat : highlights.values() ) {
            if( hiddenHighlightFilters.contains( dat.getTypeKey() )) {
                continue;
            }
            List<Highlight> hI = dat.getPageHighlights( aPageNumber, aFirst );
            if( hI != null ) {
                list.addAll( hI );
            }
        }
        return list.size()  > 0 ? list : null;
    }

    /**
     * @param aKey the key to change
     * @param visible true if the highlight type should be shown
     */
    public void setHighlightVisibile( FilterType aKey, boolean visible ) {
        // No event is fired; the new setting only affects later getPageHighlights calls.
        if( visible ) {
            hiddenHighlightFilters.remove( aKey );
        } else {
            hiddenHighlightFilters.add( aKey );
        }
    }

    /**
     * Gives a group's vertical extent on one document in whole-document coordinates, which are the
     * page offset plus the element's y value. A group with its own elements gets only y and
     * height. A group without them gets an insertion marker.
     */
    private Rectangle computeBounds( DiffGroup newGroup, boolean isFirst ) {
        IDiffGroupBounds groupB = newGroup.getBoundingElements();
        PagedElement before = isFirst ? groupB.getBeforeFirst() : groupB.getBeforeSecond();
        PagedElement after = isFirst ? groupB.getAfterFirst() : groupB.getAfterSecond();
        List<PagedElement> elements = isFirst ? newGroup.getRemovedElements() : newGroup.getAddedElements();
        // When neither neighbour nor any element exists on this side and CONTINUOUS_COMPARE is
        // off, the other document's elements are measured instead, using this side's page offsets.
        if( before == null && after == null && elements.isEmpty() &&
                !getComparisonParameters().getConfiguration().getBool( PDFCProperty.CONTINUOUS_COMPARE ) ) {
            // to make a synchronized view get the missing boundary for one side
            elements = !isFirst ? newGroup.getRemovedElements() : newGroup.getAddedElements();
        }

        if( elements.isEmpty() ) {
            Rectangle rec = new Rectangle();
            // With no elements and no neighbours the rectangle stays all zeros.
            if( before != null || after != null ) {
                // Only an element after the gap exists here, so the marker sits at that element's
                // top.
                if( before == null ) {
                    PagedElement zoneBeforeBefore = isFirst ? groupB.getAfterSecond() : groupB.getAfterFirst();
                    elements = isFirst ? newGroup.getAddedElements() : newGroup.getRemovedElements();
                    rec.y = getPageOffset3( after.getPageIndex(), isFirst ) + (int)RectangleUtils.getMinY( after.getBounds() );
                    // The other document's after element is on the same page as its last inserted
                    // element. If both end on the same bottom line, the marker moves down half a
                    // line and sideways by the same horizontal distance.
                    if( zoneBeforeBefore != null && elements.size() > 0
                            && zoneBeforeBefore.getPageIndex() == elements.get( elements.size() - 1 ).getPageIndex() ) {
                        PagedElement elementRef = elements.get( elements.size() - 1 );
                        Rectangle refB = RectangleUtils.getElementBounds( zoneBeforeBefore );
                        Rectangle elemB = RectangleUtils.getElementBounds( elementRef );
                        Point noInsertPos = new Point( refB.x, refB.y + refB.height );
                        Point insertPos = new Point( elemB.x + elemB.height, elemB.y + elemB.height );
                        if( insertPos.y == noInsertPos.y ) {
                            rec.y += (elemB.height / 2);
                            rec.x = (RectangleUtils.getElementBounds( after ).x + insertPos.x) - noInsertPos.x;
                        }
                    }
                } else if( after == null ) {
                    // Only an element before the gap exists here, so the marker sits at that
                    // element's bottom.
                    PagedElement zoneBeforeAfter = isFirst ? groupB.getBeforeSecond() : groupB.getBeforeFirst();
                    elements = isFirst ? newGroup.getAddedElements() : newGroup.getRemovedElements();
                    rec.y = getPageOffset3( before.getPageIndex(), isFirst )
                            + (int)RectangleUtils.getMaxYOrY( before.getBounds() );
                    // The same alignment check, against the other document's before element and
                    // its first inserted element. Inside the branch the two y values are equal, so
                    // y gains exactly half the element height.
                    if( zoneBeforeAfter != null && elements.size() > 0
                            && zoneBeforeAfter.getPageIndex() == elements.get( 0 ).getPageIndex() ) {
                        PagedElement elementRef = elements.get( 0 );
                        Rectangle refB = RectangleUtils.getElementBounds( zoneBeforeAfter );
                        Rectangle elemB = RectangleUtils.getElementBounds( elementRef );
                        Point noInsertPos = new Point( refB.x + refB.width, refB.y + refB.height );
                        Point insertPos = new Point( elemB.x, elemB.y + elemB.height );
                        if( noInsertPos.y == insertPos.y ) {
                            Rectangle beforeB = RectangleUtils.getElementBounds( before );
                            rec.y += ((insertPos.y - noInsertPos.y) + (elemB.height / 2));
                            rec.x = (beforeB.x + beforeB.width + insertPos.x) - noInsertPos.x;
                        }
                    }
                } else {
                    Rectangle2D beforeB = before.getBounds();
                    Rectangle2D afterB = after.getBounds();
                    // Tops closer than 0.05 count as one line, so the marker spans the horizontal
                    // gap between the two neighbours. For example, a before maxX of 120 and an
                    // after minX of 130 give x 120 and width 10. It is lowered half a line when
                    // either neighbour is a TextWord.
                    if( Math.abs( beforeB.getY() - afterB.getY() ) < 0.05 ) {
                        boolean lowerY = before.getType() == ElementType.TextWord ||
                                after.getType() == ElementType.TextWord;
                        rec.y = getPageOffset3( before.getPageIndex(), isFirst )
                                + (int)(RectangleUtils.getMinY( beforeB )
                                + (lowerY ? Math.abs( beforeB.getHeight() ) / 2d : 0));
                        rec.x = (int)Math.min( beforeB.getMaxX(), afterB.getMinX() );
                        rec.width = (int)Math.abs( afterB.getMinX() - beforeB.getMaxX() );

                    } else {
                        // The neighbours are on different lines, so the other document's
                        // neighbours and inserted elements decide which line the marker joins.
                        PagedElement zoneBeforeBefore = !isFirst ? groupB.getBeforeFirst() : groupB.getBeforeSecond();
                        PagedElement zoneBeforeAfter = !isFirst ? groupB.getAfterFirst() : groupB.getAfterSecond();
                        elements = !isFirst ? newGroup.getRemovedElements() : newGroup.getAddedElements();
                        boolean nearToBeforeB = areOnSameLine( zoneBeforeBefore,
                                elements.size() > 0 ? elements.get( 0 ) : null );
                        boolean nearToAfterB = areOnSameLine( zoneBeforeAfter,
                                elements.size() > 0 ? elements.get( elements.size() - 1 ) : null );
                        // The other document's inserted text continues the line of its before
                        // element, so the marker goes at the right end of this side's before
                        // element, at mid height.
                        if( nearToBeforeB ) {
                            rec.y = (int)(getPageOffset3( before.getPageIndex(), isFirst )
                                    + (int)RectangleUtils.getMinY( beforeB ) + Math.abs( beforeB.getHeight() ) / 2d);
                            rec.x = (int)beforeB.getMaxX();
                        } else if( nearToAfterB ) {
                            rec.y = (int)(getPageOffset3( after.getPageIndex(), isFirst )
                                    + (int)RectangleUtils.getMinY( afterB ) + Math.abs( afterB.getHeight() ) / 2d);
                            // The other document's inserted text ends on the line of its after
                            // element, so the marker goes 3 units left of this side's after
                            // element.
                            rec.x = (int)afterB.getMinX() - 3;
                        } else {
                            // Otherwise y is the midpoint between the bottom of the before element
                            // and the top of the after element, for example 500 and 520 give 510,
                            // and x stays 0.
                            rec.y = (getPageOffset3( before.getPageIndex(), isFirst )
                                    + (int)RectangleUtils.getMaxYOrY( beforeB )
                                    + (getPageOffset3( after.getPageIndex(), isFirst )
                                    + (int)RectangleUtils.getMinY( afterB )))
                                    / 2;
                        }
                    }
                }
            }
            return rec;
        }
        // Only the vertical span is collected; x and width remain 0. For example, elements at y
        // 100 with height 10 and at y 150 with height 12 on a page at offset 800 give y 900 and
        // height 62.
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        Rectangle result = new Rectangle();
        for( PagedElement e : elements ) {
            Rectangle b = RectangleUtils.getElementBounds( e );
            int eMin = getPageOffset3( e.getPageIndex(), isFirst ) + b.y;
            int eMax = eMin + b.height;
            minY = Math.min( minY, eMin );
            maxY = Math.max( maxY, eMax );
        }
        result.y = minY;
        result.height = maxY - minY;
        return result;
    }

    /**
     * Treats two elements as one line when their bottom edges differ by less than 0.5; a null
     * argument always gives false.
     */
    private static boolean areOnSameLine( PagedElement e1, PagedElement e2 ) {
        if( e1 == null || e2 == null ) {
            return false;
        }
        return Math.abs( RectangleUtils.getMaxYOrY( e1.getBounds() ) - RectangleUtils.getMaxYOrY( e2.getBounds() ) ) < 0.5;
    }

    /**
     * The info is stored in every case, but INIT is fired only once both page totals are known.
     * That event has no page range.
     */
    private void setComparisonInfo( InfoData aParam ) {
        comparisonInfo = aParam;
        
        if( comparisonInfo.getFirstTotalPageNumber() >= 0 && comparisonInfo.getSecondTotalPageNumber() >= 0 ) {
            fireChange( new ChangeInfo( STATE_CHANGE_TYPE.INIT, null, this ) );
        }
    }

    /**
     * One PageTextData fills both the left and right page at its index, and the list is padded
     * with empty pairs up to that index. An existing page is updated in place rather than
     * replaced.
     */
    private synchronized void addPageData( PageTextData aData ) {
        final int pageNumber = aData.getPageIndex();
        while( pages.size() <= pageNumber ) {
            pages.add( new Pair<ResultPage>() );
        }
        Pair<ResultPage> p = pages.get( pageNumber );
        for( boolean isFirst : new boolean[]{ true, false} ) {
            if( p.get( isFirst ) != null ) {
                p.get( isFirst ).setData( aData );
            } else {
                p.set( isFirst, new ResultPage( aData, isFirst, pageImageCache, this ) );
            }
        }
        // True when CONTINUOUS_COMPARE is off. Both sides then advance by the taller previous
        // page: heights 800 and 1000 at offset 0 give both new pages offset 1000. Otherwise each
        // side advances by its own height, giving 800 and 1000.
        boolean continuousCompare = !getComparisonParameters().getConfiguration().getBool( PDFCProperty.CONTINUOUS_COMPARE );
        // Offsets are only set when the previous pair has both pages, so they depend on the
        // previous page having already arrived.
        if( pageNumber > 0 ) {
            Pair<ResultPage> prev = pages.get( pageNumber - 1 );
            if( prev.get( true ) != null && prev.get( false ) != null ) {
                ResultPage prev1 = prev.get( true );
                ResultPage prev2 = prev.get( false );
                if( continuousCompare ) { // must be the same height
                    int point = Math.max( prev1.getHeight(), prev2.getHeight() );
                    p.get( true ).setPageOffset( prev1.getPageOffset() + point );
                    p.get( false ).setPageOffset( prev2.getPageOffset() + point );
                } else {
                    p.get( true ).setPageOffset( prev1.getPageOffset() + prev1.getHeight() );
                    p.get( false ).setPageOffset( prev2.getPageOffset() + prev2.getHeight() );
                }
            }
        }
    }

    /**
     * Gets the data which was used for compare the images
     *
     * @return the param
     */
    public InfoData getComparisonParameters() {
        return comparisonInfo;
    }

    /**
     * Gets the details for the requested page
     *
     * @param aPageNum the page number starting from 0 for the first page
     * @param first true if the num refers to the first document
     * @return the page data for the resource. Only complete after the resource is completed.
     */
    public ResultPage getPage( int aPageNum, boolean first ) {
        // The range check uses the unfiltered page count even when the filtered layout answers.
        if( aPageNum < 0 || aPageNum >= pages.size() ){
            return null;
        }
        if( isTypeVisible( GroupType.OnlyPagesWithDiffs ) && filteredModel.isCompleted() ) {

            return filteredModel.getPage( aPageNum, first );
        }

        return getPageUnfiltered( aPageNum, first );

    }

    ResultPage getPageUnfiltered( int aPageNum, boolean first ) {
        if( aPageNum < 0 || aPageNum >= pages.size() ) {
            return null;
        }
        // The requested side may still be null if the pair was created only as padding.
        return pages.get( aPageNum ).get( first );
    }

    void refreshBounds() {
     // Overwrites both bounds of every group using the current offsets, which come from the
     // filtered layout when it is active. Stored bounds therefore match the layout as it was at
     // the last call.
     for( DiffGroup g: groups) {
        ((TypedDiffGroup)g).setBounds( computeBounds( g, true ), true );
        ((TypedDiffGroup)g).setBounds( computeBounds( g, false ), false );
    }

    }

    /**
     * @return true if the model is empty
     */
    public boolean isEmpty() {
        // Only pages are checked; groups and highlights are not considered.
        return pages.isEmpty();
    }

    /**
     * Clears the current document.
     */
    public void clear() {
        // Locks the page list object rather than the model, which differs from the lock used by
        // the synchronized methods. Comparison info, visible types and hidden highlight filters
        // are kept.
        synchronized( pages ) {
            if( pageImageCache != null ) {
                pageImageCache.clear();
            }
            pages.clear();
            groups.clear();
            visibleGroups.clear();
            highlights.clear();
            fireChange( new ChangeInfo( STATE_CHANGE_TYPE.CLEARED, null, this ) );
        }
    }

    /**
     * Adds a new ResultModelChangeListener to this model.
     *
     * @param aListener the listener to add
     */
    public void addChangeListener( ResultModelChangeListener aListener ) {
        // Each added listener is notified before any listener added earlier.
        listeners.add( aListener );
    }

    /**
     * Removes a ResultModelChangeListener from this model.
     *
     * @param aListener the listener to remove
     */
    public void removeChangeListener( ResultModelChangeListener aListener ) {
        listeners.remove( aListener );
    }

    /**
     * Notifies the filtered layout and all listeners about a change.
     *
     * @param aInfo the change info
     */
    protected void fireChange( ChangeInfo aInfo ) {
        // The layout is updated first so that listeners querying it see the new state. Walking the
        // list downward by index means a listener that removes itself during notification does not
        // cause another to be skipped.
        filteredModel.modelChanged( aInfo );
        for( int i = listeners.size() - 1; i >= 0; i-- ) {
            listeners.get( i ).modelChanged( aInfo );
        }
    }

    private int getPageOffset3( int aPageindex, boolean isFirst ) {
        // While the filtered layout is active, offsets come from it. Otherwise the page on the
        // requested side is used, or the other side's page when that one is null.
        if( isTypeVisible( GroupType.OnlyPagesWithDiffs ) && filteredModel.isCompleted() ) {

            return (int)filteredModel.getOffset( aPageindex, isFirst );
        }
        Pair<ResultPage> p = pages.get( aPageindex );
        boolean pI = p.get( isFirst ) != null ? isFirst : !isFirst;
        return p.get( pI ).getPageOffset();
    }

    /**
     * @return the number of pages
     */
    public int getMaxPageCount() {
        // Counts page pairs, which is the highest page index received plus one, across both
        // documents.
        return pages.size();
    }

    /**
    * @param aIsFirst true to count only the currently visible groups
    * @return the number of differences
    * @see #getDifferences(boolean)
    */
   public int getDifferencesCount(boolean aIsFirst) {
       // True counts only visible groups. Sync groups never count, and each group contributes its
       // own difference count, not 1.
       int result = 0;
       for( DiffGroup o : aIsFirst ? visibleGroups : groups ) {
           if( o.getType() != GroupType.Sync ) {
               result += o.getDifferencesCount();
           }
       }

       return result;
   }

    /**
     * @return the page image cache
     */
    public PageImageCache getPageImageCache() {
        return pageImageCache;
    }

    @Override
    public void setPageContentAccess( PageImageCache aValue ) {
        // Pages created before this call keep the cache they received when they were constructed.
        pageImageCache = aValue;
    }

    /**
     * Gets a HighlightData instance for the requested detection type or <code>null</code> if no such type.
     *
     * @param aKey the key
     * @return the highlight data
     */
    public synchronized HighlightData getHighlightData( FilterType aKey ) {
        // Synchronized with addHighlight; null when no layer with that key has arrived.
        return highlights.get( aKey );
    }

    /**
     * @param aPoint the point
     * @param aFirst true for the first document
     * @return the page at the given point or null
     */
    public ResultPage getPageAt( Point aPoint, boolean aFirst ) {
        // Scans pages from the top and returns the first whose offset plus height lies below the
        // point. For example, with heights of 800 and offsets 0 and 800, y 900 gives the second
        // page; a point past the last page gives null.
        if( isTypeVisible( GroupType.OnlyPagesWithDiffs ) && filteredModel.isCompleted() ) {
            return filteredModel.getPageAt( aPoint, aFirst );
        }
        for( Pair<ResultPage> p : pages ) {
            ResultPage pageData = p.get( aFirst );
            float pageOffset = pageData.getPageOffset();
            if( aPoint.y - pageOffset < pageData.getHeight() ) {
                return pageData;
            }
        }
        return null;
    }

}
