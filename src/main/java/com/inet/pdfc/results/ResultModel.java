package com.inet.pdfc.results;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.ObjectSetting;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.SettingsControl;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageFilterDone;
import com.inet.pdfc.generator.message.PageReadDone;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.IDiffGroupBounds;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.print.DefaultColorProvider;
import com.inet.pdfc.results.filter.ResultFilter;
import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.util.LocationUtils;
import com.inet.plugin.ServerPluginManager;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.Closeable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * The data of the result itself. It contains all differences and information
 * needed for display of the results.
 */
@PublicApi
public class ResultModel implements Closeable, Serializable {

    static {
        // The API plugin filter is set before the conditional plugin start, so the filter is
        // already in place when plugins are initialised.
        PluginManager.setPluginFilterForAPI();
        PluginManager.initConditionally();
    }

    /**
     * setSetting may replace this object by a collapsing wrapper or back. Code that keeps a
     * reference or locks on it sees the instance current at that moment.
     */
    private ResultModelData modelData = new ResultModelData();

    /**
     * This is not serialized. addChangeListener and removeChangeListener create it again when it
     * is null.
     */
    private transient List<ResultModelChangeListener> changeListeners;

    private DefaultSetting settings = new DefaultSetting();

    /**
     * This is filled once on the first setSetting and is serialized with the model.
     */
    private HashSet<String> extensionNames;

    private transient List<ResultFilter> resultFilters;

    /**
     * This forwards every visibility result of a filter to the listeners as a VISIBILITY_CHANGE
     * event.
     */
    private transient Consumer<Map<DiffGroup, Set<Modification>>> filterListener;

    /**
     * The ResultModel builds the base for all highlights and the representation
     * of the bookmarks, differences and so on.
     */
    public ResultModel() {
        // enable filter
        for (DiffGroup.GroupType groupType : DiffGroup.GroupType.values()) {
            // Every group type is visible at first, as is the ANNOTATION highlight, which
            // initExtensionNames always includes as well.
            settings.setEnabled(true, groupType);
        }

        settings.setEnabled(true, new Painter.HighlightColorSetting("ANNOTATION"));
        changeListeners = new ArrayList<>(1);
        filterListener = determinationsMap -> fireChange(new ChangeInfo(this, determinationsMap));

    }

    /**
     * @param data the model data to be used.
     */
    public ResultModel(ResultModelData data) {
        // this() comes first so default settings, listeners and the filter callback exist. The
        // default data it creates is then replaced.
        this();
        modelData = data;
    }

    private void initExtensionNames() {
        // Extension names are collected only once. Factories registered later are not seen by this
        // model.
        if (extensionNames != null) {
            return;
        }
        extensionNames = new HashSet<>();
        for (ISortFilterFactory factory : ServerPluginManager.getInstance().get(ISortFilterFactory.class)) {
            extensionNames.add(factory.getExtensionName());
        }
        extensionNames.add("ANNOTATION");
    }

    /**
     * Add a new listener that wants to be informed on changes of the
     * ResultModel.
     * 
     * @param l any listener
     */
    public void addChangeListener( ResultModelChangeListener l ) {
        if( changeListeners == null ) {
            changeListeners = new ArrayList<>();
        }
        changeListeners.add( l );
    }

    /**
     * Reset any result and the page count.
     */
    public void clear() {
        // The lock is on the data instance current at call time. Listeners are called while the
        // lock is held.
        synchronized( modelData ) {
            modelData.clear();
            fireChange( new ChangeInfo( STATE_CHANGE_TYPE.CLEARED, null, this, modelData.getProgress() ) );
        }
    }

    /**
     * Clears this model.
     */
    @Override
    public void close() {
        // Closing only clears the data. Listeners, settings and filters stay in place.
        clear();
    }

    /**
     * Computes the rectangle of a diff that is displayed on the given side
     * <p>
     * This methods defines the rectangle/bounds of a diff. E.g, if a complete
     * word is added, the highlight should be exactly the bounding box of that
     * word and not only beneath or lower then that word esp. in a charwise
     * comparison. In this case the alignment of the words before and after are
     * helpful to determine the boundary.
     * 
     * @param group the diff group for which to compute a highlight.
     * @param isFirst on which document side to compute the rectangle
     * @param ignoreSwapFallback use only the proper added/removed fields.
     *            Without this flag the elements of the other side are used
     *            if there are no bounding elements and no elements on this side
     * @param modelData the data used for this model.
     * @return A rectangle which represents a diff group.
     */
    static Rectangle computeGroupRectangle( DiffGroup group, boolean isFirst, boolean ignoreSwapFallback,
                                            ResultModelData modelData ) {
        IDiffGroupBounds bounding = group.getBoundingElements();
        PagedElement beforeBounds = isFirst ? bounding.getBeforeFirst() : bounding.getBeforeSecond();
        PagedElement afterBounds = isFirst ? bounding.getAfterFirst() : bounding.getAfterSecond();

        List<PagedElement> diffList = isFirst ? group.getRemovedElements() : group.getAddedElements();
        // Swap fallback: with no anchor on either side and no element on this side, the other
        // side's elements are used. The rectangle then still gets a vertical position.
        if( beforeBounds == null && afterBounds == null && diffList.isEmpty() && !ignoreSwapFallback ) {
            diffList = !isFirst ? group.getRemovedElements() : group.getAddedElements();
        }

        // With no own elements the result marks an insertion point. Its height stays 0 and only y,
        // and sometimes x and width, are set. All y values are display coordinates: page offset
        // plus y on the page.
        if( diffList.isEmpty() ) {
            Rectangle diffR = new Rectangle();
            if( beforeBounds == null && afterBounds == null ) {
                // With no anchor at all the empty rectangle at 0,0 is returned.
                return diffR;
            }
            if( beforeBounds == null ) {
                // assume, the difference is above the after bounds
                PagedElement above = isFirst ? bounding.getAfterSecond() : bounding.getAfterFirst();
                List<PagedElement> otherDiffers = isFirst ? group.getAddedElements() : group.getRemovedElements();
                diffR.y = modelData.getPage( afterBounds.getPageIndex(), isFirst ).getPageOffset()
                        + (int)LocationUtils.getMinY( afterBounds.getBounds() );
                // This applies only when the other side's after anchor and its last differing
                // element are on the same page. If their bottoms match, the change ends on the
                // same line, and the mark moves down half a line and right by the horizontal gap
                // between them.
                if( above != null && otherDiffers.size() > 0
                        && above.getPageIndex() == otherDiffers.get( otherDiffers.size() - 1 ).getPageIndex() ) {
                    PagedElement last = otherDiffers.get( otherDiffers.size() - 1 );
                    Rectangle aboveR = LocationUtils.getBounds( above );
                    Rectangle lastR = LocationUtils.getBounds( last );
                    Point pTop = new Point( aboveR.x, aboveR.y + aboveR.height );
                    Point pBot = new Point( lastR.x + lastR.width, lastR.y + lastR.height );
                    if( pBot.y == pTop.y ) {
                        // above, stackedR and diffR in one line
                        diffR.y += lastR.height / 2;
                        // Example: the after anchor has x 200, "above" starts at x 100 and the
                        // last element ends at x 130. Then x = 200 + 130 - 100 = 230.
                        diffR.x = LocationUtils.getBounds( afterBounds ).x + pBot.x - pTop.x;
                    }
                }
                return diffR;
            }
            if( afterBounds == null ) {
                // assume, the difference is below the before bounds
                PagedElement below = isFirst ? bounding.getBeforeSecond() : bounding.getBeforeFirst();
                List<PagedElement> otherDiffers = isFirst ? group.getAddedElements() : group.getRemovedElements();
                diffR.y = modelData.getPage( beforeBounds.getPageIndex(), isFirst ).getPageOffset()
                        + (int)LocationUtils.getMaxY( beforeBounds.getBounds() );
                if( below != null && otherDiffers.size() > 0
                        && below.getPageIndex() == otherDiffers.get( 0 ).getPageIndex() ) {
                    PagedElement first = otherDiffers.get( 0 );
                    Rectangle belowR = LocationUtils.getBounds( below );
                    Rectangle firstR = LocationUtils.getBounds( first );
                    Point pTop = new Point( belowR.x + belowR.width, belowR.y + belowR.height );
                    Point pBot = new Point( firstR.x, firstR.y + firstR.height );
                    // This is the mirror case of the one above. The other side's first differing
                    // element shares its bottom line with the other side's before anchor.
                    if( pTop.y == pBot.y ) {
                        // below, stackedR and diffR in one line
                        Rectangle beforeBoundsR = LocationUtils.getBounds( beforeBounds );
                        // Inside this branch pBot.y equals pTop.y, so the net effect is moving y
                        // up by half the height of the first element.
                        diffR.y += pBot.y - pTop.y - firstR.height / 2;
                        // Example: the before anchor spans x 50 to 90, "below" ends at x 120 and
                        // the first element starts at x 125. Then x = 90 + 125 - 120 = 95.
                        diffR.x = beforeBoundsR.x + beforeBoundsR.width + pBot.x - pTop.x;
                    }
                }
                return diffR;
            }

            Rectangle2D beforeNoTransform = LocationUtils.getBounds( beforeBounds );
            Rectangle2D afterNoTransform = LocationUtils.getBounds( afterBounds );

            // The anchors count as one line when their page y values differ by less than 1/20
            // unit. The mark is then placed in the horizontal gap between them.
            if( Math.abs( beforeNoTransform.getY() - afterNoTransform.getY() ) < 1.0 / 20 ) {
                // a line adjacent difference? - it should be displayed in
                // between
                boolean centered = beforeBounds.getType() == ElementType.TextWord
                        || afterBounds.getType() == ElementType.TextWord;
                diffR.y = modelData.getPage( beforeBounds.getPageIndex(), isFirst ).getPageOffset()
                        + (int)(LocationUtils.getMinY( beforeNoTransform ) + (centered ? Math.abs( beforeNoTransform.getHeight() ) / 2 : 0d));
                // Example: before ends at x 120 and after starts at x 150. Then x = 120 and width
                // = 30. The smaller value is taken, so overlapping anchors still give a
                // non-negative width.
                diffR.x = (int)Math.min( beforeNoTransform.getMaxX(), afterNoTransform.getMinX() );
                diffR.width = (int)Math.abs( afterNoTransform.getMinX() - beforeNoTransform.getMaxX() );
            } else {
                // Here the other side's anchors and differing elements decide the placement. If
                // the other side's inserted text continues the line of its before anchor, the mark
                // goes to the end of this side's before anchor. If it ends on the line of its
                // after anchor, the mark goes just left of this side's after anchor.
                PagedElement above = !isFirst ? bounding.getBeforeFirst() : bounding.getBeforeSecond();
                PagedElement below = !isFirst ? bounding.getAfterFirst() : bounding.getAfterSecond();

                List<PagedElement> otherDiffers = !isFirst ? group.getRemovedElements() : group.getAddedElements();
                boolean isBeforeBottomAlign = areBottomsAligned( above,
                                                                 otherDiffers.size() > 0 ? otherDiffers.get( 0 ) : null );
                boolean isAfterBottomAlign = areBottomsAligned( below,
                                                                otherDiffers.size() > 0 ? otherDiffers.get( otherDiffers.size()
                                                                        - 1 ) : null );

                if( isBeforeBottomAlign ) {
                    // Min y is cut to int before half the height is added, so the result can be
                    // off by under one unit.
                    diffR.y = (int)(modelData.getPage( beforeBounds.getPageIndex(), isFirst ).getPageOffset()
                            + (int)LocationUtils.getMinY(
                                                          beforeNoTransform )
                            + Math.abs( beforeNoTransform.getHeight() ) / 2.0);
                    diffR.x = (int)beforeNoTransform.getMaxX();
                } else if( isAfterBottomAlign ) {
                    diffR.y = (int)(modelData.getPage( afterBounds.getPageIndex(), isFirst ).getPageOffset()
                            + (int)LocationUtils.getMinY(
                                                          afterNoTransform )
                            + Math.abs( afterNoTransform.getHeight() ) / 2.0);
                    // The mark starts 3 units left of the after anchor so it does not cover its
                    // first glyph.
                    diffR.x = (int)afterNoTransform.getMinX() - 3;
                } else {
                    // With no aligned line the mark is centred between the bottom of before and
                    // the top of after, each in display coordinates. Example: both offsets 0,
                    // before max y 200, after min y 240, so y = 220.
                    diffR.y = ( modelData.getPage( beforeBounds.getPageIndex(), isFirst ).getPageOffset()
                            + (int)LocationUtils.getMaxY(
                                                          beforeNoTransform )
                            + modelData.getPage( afterBounds.getPageIndex(), isFirst ).getPageOffset()
                            + (int)LocationUtils.getMinY( afterNoTransform ) ) / 2;
                }
            }

            return diffR;
        } else {
            // With own elements only the vertical span is computed, across pages through their
            // offsets. x and width stay 0.
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            Rectangle diffR = new Rectangle();
            for (PagedElement element : diffList) {
                Rectangle r = LocationUtils.getBounds( element );
                ResultPage page = modelData.getPage( element.getPageIndex(), isFirst );
                // Elements without bounds or without a page are logged and left out of the span.
                if( r == null || page == null ) {
                    // this state should not occur
                    PDFCCore.LOGGER_COMPARE
                            .error( "An unexpected state! diffR = " + r + " page = " + page + " index = "
                                    + element.getPageIndex() + " for " + isFirst );
                    continue;
                }
                // Bounds reaching past the page edge are clipped into the page. Example: x -5,
                // width 20, page width 100 gives left 0, right 15, width 15.
                if( r.x < 0 || r.y < 0 || r.x + r.width > page.getWidth() || r.y + r.height > page.getHeight() ) {
                    // clip the diff to the page borders
                    int toRight = r.x + r.width;
                    int left = r.x < 0 ? 0 : (r.x > page.getWidth() ? page.getWidth() : r.x);
                    toRight = toRight < 0 ? 0 : (toRight > page.getWidth() ? page.getWidth() : toRight);
                    int toBottom = r.y + r.height;
                    int top = r.y < 0 ? 0 : (r.y > page.getHeight() ? page.getHeight() : r.y);
                    toBottom = toBottom < 0 ? 0 : (toBottom > page.getHeight() ? page.getHeight() : toBottom);
                    r = new Rectangle( left, top, toRight - left, toBottom - top );
                }
                // The page offset turns a page-local y into the display y that spans all pages of
                // one side.
                int y1 = page.getPageOffset() + r.y;
                int y2 = y1 + r.height;
                minY = Math.min( minY, y1 );
                maxY = Math.max( maxY, y2 );
            }
            diffR.y = minY;
            diffR.height = maxY - minY;
            return diffR;
        }
    }

    /**
     * Inform all listeners on the new event.
     * 
     * @param info yet another event
     */
    private void fireChange( ChangeInfo info ) {
        // Listeners are called from the last registered to the first. Walking the index downward
        // lets a listener remove itself during the call without another listener being skipped. A
        // listener added during the call is not notified of this event.
        for( int i = changeListeners.size() - 1; i >= 0; i-- ) {
            changeListeners.get( i ).modelChanged( info );
        }
    }

    /**
     * @return the list of registered change listeners
     */
    List<ResultModelChangeListener> getChangeListeners() {
        // This is the live list, not a copy.
        return changeListeners;
    }

    /**
     * Return the param used for comparison.
     * 
     * @return default comparison parameters (first page count, second page
     *         count)
     * @see #getPageCount(boolean)
     */
    public InfoData getComparisonParameters() {
        return modelData.getInfo();
    }

    /**
     * get all differences that are still available.
     * 
     * @param filtered true: include only differences that are active in
     *            current filter settings; false: include all differences
     * @return the list of available Diffs
     */
    public List<DiffGroup> getDifferences( boolean filtered ) {
        return modelData.getDiffs( filtered, false );
    }

    /**
     * Return the number of differences of the specified granularity.
     * 
     * @param granularity the granularity of the differences
     * @param filtered if true only the visible differences are included
     * @return the number of modifications of the specified granularity
     */
    public int getDifferences( Modification.ModificationType granularity, boolean filtered ) {
        // Sync groups are counted here too, unlike in getDifferencesCount.
        int counter = 0;
        List<DiffGroup> diffs = modelData.getDiffs( filtered, false );
        for( DiffGroup diff : diffs ) {
            for (Modification modification : diff.getModifications()) {
                if (modification.getModificationType() == granularity) {
                    counter++;
                }
            }
        }
        return counter;
    }

    /**
     * Return the number of differences that should be used to verify an
     * document.
     * 
     * @param filtered if true only the visible differences are included
     * @return the number of modifications
     */
    public int getDifferencesCount( boolean filtered ) {
        int counter = 0;
        List<DiffGroup> diffs = modelData.getDiffs( filtered, false );
        // When filtered, visible modifications are counted one by one. Otherwise each group
        // supplies its own count. Sync groups are left out in both cases.
        if( filtered ) {
            for( DiffGroup diff : diffs ) {
                if( diff.getType() != DiffGroup.GroupType.Sync ) {
                    List<Modification> mods = diff.getModifications();
                    for( int i = 0; i < mods.size(); i++ ) {
                        if( mods.get( i ).isVisible() ) {
                            counter++;
                        }
                    }
                }
            }
        } else {
            for( DiffGroup diff : diffs ) {
                if( diff.getType() != DiffGroup.GroupType.Sync ) {
                    counter += diff.getDifferencesCount();
                }
            }
        }
        return counter;
    }

    /**
     * @param key the highlight filter
     * @return the {@link HighlightData} for a specific filter or null
     */
    public synchronized HighlightData getHighlightData( String key ) {
        // The lock is on this model, not on modelData. An unknown key gives null.
        return modelData.getHighlights().get( key );
    }

    /**
     * get all available highlights for the specified page.
     * 
     * @param pageNr zero-based page index
     * @param firstDocument true for the left side of the document; false for the right.
     * @return the list of available {@link HighlightData.Highlight} or
     *         <code>null<code>
     */
    public List<HighlightData.Highlight> getHighlightsForPage( int pageNr, boolean firstDocument ) {
        Map<String, HighlightData> highlights = modelData.getHighlights();
        // Empty results are reported as null, not as an empty list.
        if( highlights.isEmpty() ) {
            return null;
        }
        if( modelData.getPage( pageNr, firstDocument ) == null ) {
            return null;
        }
        // With a single highlight source the list from getPageHighlights is returned as it is,
        // without being merged into a new list.
        if( highlights.size() == 1 ) {
            HighlightData data = highlights.values().iterator().next();
            final String filterKey = data.getFilterKey();
            if( settings.isEnabled( new Painter.HighlightColorSetting( filterKey ) ) ) {
                List<HighlightData.Highlight> list = data.getPageHighlights( pageNr, firstDocument );
                if( list != null ) {
                    // Highlights without a type are given the filter key permanently, so later
                    // calls find the type already set.
                    list.forEach( highlight -> {
                        if( highlight.getType() == null ) {
                            highlight.setType( filterKey );
                        }
                    } );
                }
                return list;
            }
            return null;

        } else {
            List<HighlightData.Highlight> result = new ArrayList<HighlightData.Highlight>();
            for (HighlightData data : highlights.values()) {
                final String filterKey = data.getFilterKey();
                if( settings.isEnabled( new Painter.HighlightColorSetting( filterKey ) ) ) {
                    List<HighlightData.Highlight> list = data.getPageHighlights( pageNr, firstDocument );
                    if( list != null ) {
                        list.forEach( highlight -> {
                            if( highlight.getType() == null ) {
                                highlight.setType( filterKey );
                            }
                        } );
                        result.addAll( list );
                    }
                }
            }
            return result.isEmpty() ? null : result;
        }
    }

    /**
     * @param first true for the left side of the document; false for the right.
     * @return the number of pages for the specified document side.
     */
    public int getPageCount( boolean first ) {
        return modelData.getPageCount( first );
    }

    /**
     * Return the modeldata used for this instance.
     * 
     * @return the internal data
     */
    ResultModelData getModelData() {
        return modelData;
    }

    /**
     * Returns the {@link ResultPage} instance for the specified page or
     * <code>null<code> if it does not exists.
     *
     * @param pageIndex the index of the page (starting with 0)
     * @param first true for the left side of the document; false for the right.
     * @see #getPageAt(Point, boolean)
     * @return the resulting page or <code>null<code>
     */
    public ResultPage getPage( int pageIndex, boolean first ) {

        // getResultPage does no range check, so indexes outside the page count are rejected here.
        if( pageIndex >= 0 && pageIndex < modelData.getPageCount( first ) ) {
            return getResultPage( pageIndex, first );
        }
        return null;
    }

    /**
     * Searches through all pages for the result page that matches the specified
     * position. The position is given by the y position of the displayed result
     * (instead of the position of an element on page). If no page is found a
     * <code>null</code> is returned.
     *
     * @param pos the position in the displayed result
     * @param left side indicator for the left or right
     * @see #getPage(int, boolean)
     * @return the page that was found or null
     */
    public ResultPage getPageAt( Point pos, boolean left ) {
        if( modelData.getPageCount( left ) == 0 ) {
            // no page available on this side
            return null;
        }
        // check in top of the document
        if( pos.y < 0 ) {
            // Positions above the first page map to the first page.
            return modelData.getPage( 0, left );
        }
        // loop through all pages
        for( int i = 0; i < modelData.getPageCount( left ); i++ ) {
            ResultPage page = modelData.getPage( i, left );
            if( page == null ) {
                continue;
            }
            int offset = pos.y - page.getPageOffset();
            // Pages are assumed to be in increasing offset order. The first page whose bottom lies
            // below pos.y matches.
            if( offset < page.getHeight() ) {
                return page;
            }
        }

        // fallback: the last page, skipping collapsed pages without height
        ResultPage page = modelData.getPage( modelData.getPageCount( left ) - 1, left );
        // Positions past the end fall back to the last page. Collapsed placeholder pages with no
        // height are skipped backward, stopping at index 0.
        while( page != null && !CollapsePagesModelData.isRealPage( page ) && page.getHeight() == 0
                && page.getPageIndex() > 0 ) {
            page = modelData.getPage( page.getPageIndex() - 1, left );
        }
        return page;
    }

    /**
     * @return the page image cache for this model
     */
    public PageImageCache getPageImageCache() {
        return modelData.getPageImageCache();
    }

    /**
     * Return a page for the specified page index.
     *
     * @param i zero-based page index
     * @param first true for the left side of the document; false for the right.
     * @return the resulting page
     */
    ResultPage getResultPage( int i, boolean first ) {
        return modelData.getPage( i, first );
    }

    /**
     * @return <code>true</code> if both documents have no pages
     */
    public boolean isEmpty() {
        // The model counts as empty only when both sides have no pages.
        return modelData.getPageCount( true ) == 0 && modelData.getPageCount( false ) == 0;
    }

    /**
     * @param t group type to ask for visibility
     * @return true if the type is currently used in highlighting
     * @deprecated use instead {@link #isVisible(VisibilitySetting)}
     */
    @Deprecated
    public boolean isTypeVisible( DiffGroup.GroupType t ) {
        return isVisible( t );
    }

    /**
     * @param setting any key to ask for.
     * @return true, if the rendering of specified setting is enabled.
     */
    public boolean isVisible( VisibilitySetting setting ) {
        return settings.isEnabled( setting );
    }

    /**
     * Remove a listener for changes of the underlying data.
     * 
     * @param l yet another listener
     */
    public void removeChangeListener( ResultModelChangeListener l ) {
        if( changeListeners == null ) {
            changeListeners = new ArrayList<>();
        }
        changeListeners.remove( l );
    }

    /**
     * @param key name of the filter to change the visibility of
     * @param visible true if it can be seen
     * @deprecated use {@link #setVisible(boolean, VisibilitySetting...)} instead
     */
    @Deprecated
    public void setHighlightVisibile( String key, boolean visible ) {
        settings.setEnabled( visible, new Painter.HighlightColorSetting( key ) );
    }

    /**
     * apply the comparison info.
     * 
     * @param info the instance of {@link InfoData} with the comparison
     *            parameters
     */
    void applyComparisonInfo( InfoData info ) {
        modelData.setInfo( info );
        // Negative page counts mean the counts are not known yet. INIT fires only once both are
        // known.
        if( info.getFirstPageCount() >= 0 && info.getSecondPageCount() >= 0 ) {
            // fire because we may have now the information to show the UI
            fireChange( new ChangeInfo( STATE_CHANGE_TYPE.INIT, null, this, modelData.getProgress() ) );
        }
    }

    /**
     * @param t group type to ask for visibility
     * @param visible true if it can be seen
     * @deprecated use
     *             {@link #setVisible(boolean, VisibilitySetting...)} instead
     */
    @Deprecated
    public void setTypeVisible( DiffGroup.GroupType t, boolean visible ) {
        setVisible( visible, t );
    }

    /**
     * Use the given settings for results filtering.
     * <p>
     * This will apply the settings and eventually fire one or more changes to
     * listeners.
     * 
     * @param newSettings settings to apply
     */
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public void setSetting( Settings newSettings ) {
        if( newSettings == null ) {
            PDFCCore.LOGGER_CORE.warn( "new setting should be set, but the settings is null" );
            return;
        }
        // the values are visibility settings and object settings
        Map changedSettings = new HashMap<>();
        boolean visibilityChanged = false;
        List<VisibilitySetting> visibilityObjects = new ArrayList<>();
        visibilityObjects.addAll( Arrays.asList( Settings.OPTION.values() ) );
        visibilityObjects.addAll( Arrays.asList( Settings.EXPORT.values() ) );
        visibilityObjects.addAll( Arrays.asList( Settings.METAOPTION.values() ) );
        for( VisibilitySetting enumType : visibilityObjects ) {
            if( applyVisibilitySetting( enumType, newSettings ) ) {
                changedSettings.put( SettingsControl.getKey( enumType, SettingsControl.PURPOSE.visibility ), enumType );
            }
            // Color options are also compared by value, and a change is recorded under its own
            // color key.
            if( enumType instanceof ColorSetting ) {
                ColorSetting colorSetting = (ColorSetting)enumType;
                Color color = newSettings.getColor( colorSetting );
                if( !Objects.equals( settings.getColor( colorSetting ), color ) ) {
                    settings.setColor( color, colorSetting );
                    changedSettings.put( SettingsControl.getKey( enumType, SettingsControl.PURPOSE.color ), enumType );
                }
            }
        }
        boolean limitChanged = false;
        // This reads the model's own settings, so the OPTION loop above must already have copied
        // ONLYPAGESWITHDIFFS from newSettings. Moving this block before that loop would act on the
        // previous value.
        if( settings.isEnabled( Settings.OPTION.ONLYPAGESWITHDIFFS ) ) {
            if( !( modelData instanceof CollapsePagesModelData ) ) {
                // The data is wrapped so that pages without differences collapse. finish() runs
                // before any event is fired, and the unwrapped data stays reachable through
                // getOriginalData().
                modelData = new CollapsePagesModelData( modelData );
                ( (CollapsePagesModelData)modelData ).finish();
                limitChanged = true;
            }
        } else {
            if( modelData instanceof CollapsePagesModelData ) {
                // Turning the option off goes back to the wrapped original data, so the page
                // structure in use before collapsing comes back.
                modelData = ( (CollapsePagesModelData)modelData ).getOriginalData();
                limitChanged = true;
            }
        }

        DiffGroup.GroupType[] groups = DiffGroup.GroupType.valuesVisible();
        for( DiffGroup.GroupType type : groups ) {
            if( applyVisibilitySetting( type, newSettings ) ) {
                visibilityChanged = true;
                changedSettings.put( SettingsControl.getKey( type, SettingsControl.PURPOSE.visibility ), type );
            }
            Color newColor = newSettings.getMarkerColor( type );
            // A missing color falls back to the default provider, so a null in newSettings never
            // erases a marker or outline color.
            if( newColor == null ) {
                newColor = new DefaultColorProvider().getMarkerColor( type );
            }
            Color oldColor = settings.getMarkerColor( type );
            if( newColor != null && !Objects.equals( oldColor, newColor ) ) {
                settings.setMarkerColor( newColor, type );
                changedSettings.put( SettingsControl.getKey( type, SettingsControl.PURPOSE.marker ), type );
            }
            newColor = newSettings.getOutlineColor( type );
            if( newColor == null ) {
                newColor = new DefaultColorProvider().getOutlineColor( type );
            }
            oldColor = settings.getOutlineColor( type );
            if( newColor != null && !Objects.equals( oldColor, newColor ) ) {
                // Outline colors are stored through setColor, while marker colors use
                // setMarkerColor.
                settings.setColor( newColor, type );
                changedSettings.put( SettingsControl.getKey( type, SettingsControl.PURPOSE.outline ), type );
            }
        }
        initExtensionNames();
        Iterator<String> it = extensionNames.iterator();

        while( it.hasNext() ) {
            Painter.HighlightColorSetting type = new Painter.HighlightColorSetting( it.next() );
            if( applyVisibilitySetting( type, newSettings ) ) {
                changedSettings.put( SettingsControl.getKey( type, SettingsControl.PURPOSE.visibility ), type );
            }
            if( applyColorSetting( type, newSettings ) ) {
                changedSettings.put( SettingsControl.getKey( type, SettingsControl.PURPOSE.color ), type );
            }
        }

        for( ObjectSetting type : newSettings.getAllObjectSettingNames() ) {
            String name = type.name();
            Object newValue = newSettings.getSetting( name );
            Object oldValue = settings.getSetting( name );
            if( !Objects.equals( oldValue, newValue ) ) {
                settings.setSetting( newValue, name );
                changedSettings.put( SettingsControl.getKey( type, SettingsControl.PURPOSE.object ), type );
            }
            // A null limit becomes -1. A changed limit is recorded under the same key as the
            // object setting, so at most one entry results.
            if( type.getTyp().equals( ResultModelUpdater.DIFF_LIMIT.getTyp() ) ) {
                int newLimit = newValue != null ? ( (Number)newValue ).intValue() : -1;
                if( modelData.setDifferencesLimit( newLimit ) ) {
                    changedSettings.put( SettingsControl.getKey( type, SettingsControl.PURPOSE.object ), type );
                }
            }
        }

        // Visible group types are recomputed only when a group visibility or the collapse mode
        // changed. Filters are bound to this model again because modelData may now be a different
        // object.
        if( visibilityChanged || limitChanged ) {
            // This takes every GroupType.values() entry from newSettings, while the loop above
            // only copied the valuesVisible() types into the model's settings.
            Set<DiffGroup.GroupType> visbleTypes = Arrays.asList( DiffGroup.GroupType.values() )
                    .stream()
                    .filter( type -> newSettings.isEnabled( type ) )
                    .collect( Collectors.toSet() );
            modelData.setVisibleTypes( visbleTypes );
            if( resultFilters != null ) {
                resultFilters.forEach( filter -> filter.setResultModel( this ) );
            }
        }
        // All changes collected in this call go out as one FILTER_CHANGE event. Nothing fires if
        // nothing changed.
        if( changedSettings.size() > 0 ) {
            fireChange( new ChangeInfo( this, changedSettings, modelData.getProgress() ) );
        }
    }

    /**
     * @param enumType type to change
     * @param newSettings settings with newSettings
     * @return true, if the settings was changed
     */
    private boolean applyVisibilitySetting( VisibilitySetting enumType, Settings newSettings ) {
        // The setting is written only when it differs, so the return value says whether an event
        // is needed.
        boolean changed = ( newSettings.isEnabled( enumType ) != settings.isEnabled( enumType ) );
        if( changed ) {
            settings.setEnabled( newSettings.isEnabled( enumType ), enumType );
            return true;
        }
        return false;
    }

    /**
     * @param enumType type to change
     * @param newSettings settings with newSettings
     * @return true, if the color was changed
     */
    private boolean applyColorSetting( ColorSetting enumType, Settings newSettings ) {
        Color newValue = newSettings.getColor( enumType );
        boolean changed = !Objects.equals( newValue, settings.getColor( enumType ) );
        if( changed ) {
            settings.setColor( newValue, enumType );
            return true;
        }
        return false;
    }

    /**
     * Enables or disables the given types of visibilities
     * <p>
     * This will update the visibility of all changed values and eventually fire
     * one or more changes to listeners
     * 
     * @param isVisible new visibilities
     * @param visibles kind of visibility to affect
     * @deprecated use {@link #setSetting(Settings)} instead
     */
    @Deprecated
    public void setVisible( boolean isVisible, VisibilitySetting... visibles ) {
        // getSettings returns a copy, so editing it and passing it to setSetting runs through the
        // normal change detection.
        Settings updatingSettings = getSettings();
        updatingSettings.setEnabled( isVisible, visibles );
        setSetting( updatingSettings );
    }

    /**
     * Return the settings used on this model.
     * 
     * @return a copy of the settings
     */
    public Settings getSettings() {
        // Callers get a copy. Their edits take effect only through setSetting.
        return settings.copy();
    }

    /**
     * Add a new filter to the model.
     * 
     * @param resultFilter a filter to influence the modification visiblity
     */
    void addResultFilter( ResultFilter resultFilter ) {
        if( resultFilters == null ) {
            resultFilters = new ArrayList<>();
        }
        // A filter that is already present, by equals, is ignored. The listener is attached before
        // filtering so the first result reaches the model's listeners.
        if( !resultFilters.contains( resultFilter ) ) {
            resultFilters.add( resultFilter );
            resultFilter.setResultModel( this );
            resultFilter.addChangeListener( filterListener );
            // The filter receives all differences, not only those that are already visible.
            resultFilter.filterDifferences( getDifferences( false ) );
        }
    }

    /**
     * Remove a filter from the list. Can be used by someone implementing a
     * ResultFilter.
     * 
     * @param resultFilter the filter to remove.
     */
    void removeResultFilter( ResultFilter resultFilter ) {
        if( resultFilters == null ) {
            return;
        }
        resultFilters.remove( resultFilter );
        // The callback is detached even if the filter was not in the list.
        resultFilter.removeChangeListener( filterListener );
    }

    List<ResultFilter> getResultFilters() {
        // A copy is returned, so callers cannot change the registered filters.
        return resultFilters != null ? new ArrayList<>( resultFilters ) : new ArrayList<ResultFilter>( 1 );
    }

    /**
     * Indicates if the bottom of two elements are aligned.
     *
     * @param e1 First element.
     * @param e2 Second element.
     * @return If they are aligned
     */
    private static boolean areBottomsAligned( PagedElement e1, PagedElement e2 ) {
        // Bottoms within 0.5 units count as aligned. A missing element is never aligned.
        return e1 != null && e2 != null && Math.abs( LocationUtils.getMaxY( e1.getBounds() )
                - LocationUtils.getMaxY( e2.getBounds() ) ) < 0.5;
    }

    /**
     * Listener interface for all kind of modification that arrives during the
     * process of comparison or filtering.
     */
    public interface ResultModelChangeListener {

        /**
         * Notification on any change of information. The notification will be
         * called in the thread that comparison or filter run. The listener is
         * responsible for re-dispatching the notification to the UI thread.
         * 
         * @param info information on the changes available
         */
        void modelChanged( ResultModel.ChangeInfo info );

        /**
         * Notification on errors on the update process. This notification will
         * be called from threads running comparisons other changes on a model
         * object. The implementer should do some re-try if it is useful or
         * gather further information on the error to present it later.
         * <p>
         * If the error is fatal that means, that the using component can not
         * proceed and the model update process should be interrupted. In that
         * case the return should indicate that this is understood.
         * 
         * @param exception description of the error including its message, the
         *            calling thread and a stacktrace of the calling place in
         *            PDF comparison core
         * @param fatal true, if computation must not proceed in any case.
         * @param errorSource the source where this exception aroused
         * @return true if the errorOccured is handled correctly
         */
        boolean errorOcurred( ExceptionData exception, boolean fatal, BasePresenter.ERROR_SOURCE errorSource );
    }

    public enum STATE_CHANGE_TYPE {
        /** State after {@link ResultModel#clear()} */
        CLEARED,

        /** State after applying the initial information. */
        INIT,

        /** State that results on every change of results */
        INCREMENTAL,

        /**
         * State that results on completion of all computation. afterwards the
         * size or order of elements of the model may changed due to e.g.
         * sorting.
         */
        COMPLETED,

        /** Indication of an change in the set of filters */
        FILTER_CHANGE,

        /**
         * State that indicates a change in highlights or updates - maybe of
         * margin or map
         */
        HIGHLIGHT_UPDATE,

        /** has to be handled like a incremental change. */
        PROGRESS_UPDATE,

        /** the visibility of diffs is changed (cross document) */
        VISIBILITY_CHANGE
    }

    /**
     * An event that described the indices of pages and the type of the event.
     */
    public static class ChangeInfo {

        private STATE_CHANGE_TYPE type;

        private int startL = -1;

        private int startR = -1;

        private int endL = -1;

        private int endR = -1;

        private float progress = 0;

        private ResultModel source;

        private Map<String, VisibilitySetting> changedSettings = new HashMap<>();

        private Map<DiffGroup, Set<Modification>> visibilityChanges;

        /**
         * A change of the visibility of modifications.
         * 
         * @param source the model that have source the change
         * @param visibilityChanged the changed modifications per group
         */
        public ChangeInfo( ResultModel source, Map<DiffGroup, Set<Modification>> visibilityChanged ) {
            this.source = source;
            this.type = STATE_CHANGE_TYPE.VISIBILITY_CHANGE;
            this.visibilityChanges = visibilityChanged;
        }

        /**
         * New change from a single chunk of processed pages.
         * 
         * @param type the type of this change
         * @param source the model that have source the change
         * @param doneChunk a chunk of page numbers for the left and right side
         * @param progress the progress state that triggered this change
         */
        public ChangeInfo( STATE_CHANGE_TYPE type, ResultModel source, PageReadDone doneChunk,
                           ProgressState progress ) {
            this.type = type;
            this.source = source;
            this.progress = progress.calculateProgressValue();
            startL = doneChunk.getStart( true );
            startR = doneChunk.getStart( false );
            endL = doneChunk.getEnd( true );
            endR = doneChunk.getEnd( false );
        }

        /**
         * New change from a single chunk of processed filter pages.
         * 
         * @param type the type of this change (normally
         *            {@link STATE_CHANGE_TYPE#INCREMENTAL}
         * @param source the model that have source the change
         * @param doneChunk a chunk of page numbers for the left and right side
         *            separately
         * @param progress the progress state that triggered this change
         */
        public ChangeInfo( STATE_CHANGE_TYPE type, ResultModel source, PageFilterDone doneChunk,
                           ProgressState progress ) {
            this.type = type;
            this.source = source;
            this.progress = progress.calculateProgressValue();
            // A filter chunk fills in only one end of the range, on both sides. The other end
            // stays -1, and isAffected treats that as an open range.
            if( doneChunk.isFirst() ) {
                startL = doneChunk.getPageIndex();
                startR = doneChunk.getPageIndex();
            } else {
                endL = doneChunk.getPageIndex();
                endR = doneChunk.getPageIndex();
            }
        }

        /**
         * A change of settings visibility on the model.
         * 
         * @param source the shared instance of {@link ResultModel}
         * @param settingChanges a list of changed Settings
         * @param progress the progress state that triggered this change
         */
        public ChangeInfo( ResultModel source, Map<String, VisibilitySetting> settingChanges,
                           ProgressState progress ) {
            this.source = source;
            this.changedSettings = settingChanges;
            this.type = STATE_CHANGE_TYPE.FILTER_CHANGE;
            this.progress = progress.calculateProgressValue();
            // A settings change affects every page. The end is the larger page count, which is one
            // past the last index.
            this.startL = this.startR = 0;
            this.endL = this.endR = Math.max( source.getPageCount( true ), source.getPageCount( false ) );
        }

        /**
         * Creation as a progress indicator for an unsized step.
         * 
         * @param source the model that have source the change
         * @param progress the progress state that triggered this change
         */
        public ChangeInfo( ResultModel source, ProgressState progress ) {
            this.source = source;
            State stateID = progress.getId();
            // Only START and COMPARING count as progress. Any other state is reported as
            // COMPLETED.
            if( stateID == State.START || stateID == State.COMPARING ) {
                this.type = STATE_CHANGE_TYPE.PROGRESS_UPDATE;
            } else {
                this.type = STATE_CHANGE_TYPE.COMPLETED;
            }
            this.progress = progress.calculateProgressValue();
            this.startL = this.startR = 0;
            this.endL = source.getPageCount( true );
            this.endR = source.getPageCount( false );
        }

        /**
         * New change using a list of changed groups.
         * 
         * @param type the type of this change (normally
         *            {@link STATE_CHANGE_TYPE#INCREMENTAL}
         * @param newDiffs a list of changed DiffGroups
         * @param source the model that have source the change
         * @param progress the progress state that triggered this change
         */
        public ChangeInfo( STATE_CHANGE_TYPE type, List<? extends DiffGroup> newDiffs, ResultModel source,
                           ProgressState progress ) {
            this.type = type;
            this.source = source;
            this.progress = progress.calculateProgressValue();
            // The range runs from the first group's start page to the last group's end page.
            // Removed elements give left pages and added elements give right pages. When a group
            // has no elements, the start prefers the before anchor and the end prefers the after
            // anchor.
            if( newDiffs != null && newDiffs.size() > 0 ) {
                DiffGroup diffG = newDiffs.get( 0 );
                IDiffGroupBounds bounding = diffG.getBoundingElements();
                if( diffG.getRemovedElements() != null && diffG.getRemovedElements().size() > 0 ) {
                    startL = diffG.getRemovedElements().get( 0 ).getPageIndex();
                } else {
                    if( bounding.getBeforeFirst() != null ) {
                        startL = bounding.getBeforeFirst().getPageIndex();
                    } else if( bounding.getAfterFirst() != null ) {
                        startL = bounding.getAfterFirst().getPageIndex();
                    }
                }
                if( diffG.getAddedElements() != null && diffG.getAddedElements().size() > 0 ) {
                    startR = diffG.getAddedElements().get( 0 ).getPageIndex();
                } else {
                    if( bounding.getBeforeSecond() != null ) {
                        startR = bounding.getBeforeSecond().getPageIndex();
                    } else if( bounding.getAfterSecond() != null ) {
                        startR = bounding.getAfterSecond().getPageIndex();
                    }
                }
                DiffGroup diffGr = newDiffs.get( newDiffs.size() - 1 );
                IDiffGroupBounds boundingR = diffGr.getBoundingElements();
                if( diffGr.getRemovedElements() != null && diffGr.getRemovedElements().size() > 0 ) {
                    endL = diffGr.getRemovedElements().get( diffGr.getRemovedElements().size() - 1 ).getPageIndex();
                } else {
                    if( boundingR.getAfterFirst() != null ) {
                        endL = boundingR.getAfterFirst().getPageIndex();
                    } else if( boundingR.getBeforeFirst() != null ) {
                        endL = boundingR.getBeforeFirst().getPageIndex();
                    }
                }
                if( diffGr.getAddedElements() != null && diffGr.getAddedElements().size() > 0 ) {
                    endR = diffGr.getAddedElements().get( diffGr.getAddedElements().size() - 1 ).getPageIndex();
                } else {
                    if( boundingR.getAfterSecond() != null ) {
                        endR = boundingR.getAfterSecond().getPageIndex();
                    } else if( boundingR.getBeforeSecond() != null ) {
                        endR = boundingR.getBeforeSecond().getPageIndex();
                    }
                }
            }
            // A side with no page information takes the other side's page, so a one-sided change
            // still marks both documents.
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

        /**
         * @return the changedSettings
         */
        public Map<String, VisibilitySetting> getChangedSettings() {
            return changedSettings;
        }

        /**
         * @return the updated visibility states.
         */
        public Map<DiffGroup, Set<Modification>> getVisibilityChanges() {
            return visibilityChanges;
        }

        /**
         * @return the start page of the changed page <b>range</b> on the left
         *         or the end page index.
         */
        public int getStartL() {
            return startL;
        }

        /**
         * @return the start page of the changed page <b>range</b> on the right
         *         or the end page index.
         */
        public int getStartR() {
            return startR;
        }

        /**
         * @return the end page of the changed page <b>range</b> on the left or
         *         the end page index.
         */
        public int getEndL() {
            return endL;
        }

        /**
         * @return the end page of the changed page <b>range</b> on the right or
         *         the end page index.
         */
        public int getEndR() {
            return endR;
        }

        /**
         * @return the type indicating how the change affects the model.
         */
        public STATE_CHANGE_TYPE getType() {
            return type;
        }

        /**
         * @return the computed model.
         */
        public ResultModel getSource() {
            return source;
        }

        /**
         * Check if this {@link ChangeInfo} is relevant for a
         * specific page.
         * 
         * @param pageNr index of the page to check
         * @param first true for the left side of the document; false for the
         *            right.
         * @return true if relevant
         */
        public boolean isAffected( int pageNr, boolean first ) {
            int start = first ? startL : startR;
            int end = first ? endL : endR;
            // -1 means unset. With no start and no end nothing is affected. With only a start,
            // every page from it onward is affected. With only an end, the test becomes pageNr >=
            // -1, so every page up to the end is affected.
            if( start < 0 && end < 0 ) {
                return false;
            }
            if( end < 0 ) {
                return pageNr >= start;
            }
            return pageNr >= start && pageNr <= end;
        }

        /**
         * @return the progress percentage or 0 if unavailable.
         */
        public float getProgress() {
            return progress;
        }
    }
}
