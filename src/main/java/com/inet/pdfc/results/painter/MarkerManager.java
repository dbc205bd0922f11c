package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages to markers of the vision control. The markers are used to paint the final bar right from the scroll bar. A
 * marker can represent multiple {@link DiffGroup} objects in order to avoid to many paint objects and keeping the
 * overview to the user. The manager will be notified by the model on changes and create the markers automatically. The
 * changes has to be notified via the model. E.g. does a filtering not call this object.
 */
@InternalApi
public class MarkerManager
{
    /**
     * All markers of this document, sorted by scroll position.
     */
    private List<Marker> markers = new ArrayList<>();

    /**
     * The object that contains tooltip and position of the highlighted marker.
     */
    private Marker highlightedMarker = null;

    /** The model where to listen for changes. */
    private ResultModel model;

    /**
     * Listens to all document changes.
     */
    private ResultModel.ResultModelChangeListener changeListener = new ResultModel.ResultModelChangeListener()
    {

        @Override
        public void modelChanged( ResultModel.ChangeInfo change )
        {
            // Only these change types rebuild the markers; all other types leave them as they are.
            switch( change.getType() )
            {
                case INCREMENTAL:
                case COMPLETED:
                case CLEARED:
                case VISIBILITY_CHANGE:
                case FILTER_CHANGE:

                    /*
                     * Recreate the markers
                     */
                    update();
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean errorOcurred( ExceptionData edata, boolean resetView, BasePresenter.ERROR_SOURCE source )
        {
            return false;
        }
    };

    /**
     * Create a new manager to manage the marker for the scroll bar.
     * 
     * @param model the model to show
     */
    public MarkerManager( ResultModel model )
    {
        this.model = model;
        // The listener is registered before the first update, so no change event is lost between
        // the two steps.
        model.addChangeListener( changeListener );
        /*
         * Only compute the markers now if the model already contains data; otherwise the change events of the model
         * trigger the update.
         */
        if( !model.isEmpty() )
        {
            update();
        }
    }

    /**
     * Remove the listener from the model.
     */
    public void detachFomModel()
    {
        model.removeChangeListener( changeListener );
    }

    /**
     * Return the markers to paint. The markers regards the filter.
     * 
     * @return the list of markers
     */
    public List<Marker> getMarkers()
    {
        // This is the live list. update() replaces it with a new list instead of changing it, so a
        // list obtained earlier keeps the old markers.
        return markers;
    }

    /**
     * Get the highlighted marker.
     * 
     * @return the highlighted marker
     */
    public Marker getHighlightedMarker()
    {
        return highlightedMarker;
    }

    /**
     * Set the highlighted marker.
     * 
     * @param highlightedMarker the highlighted marker
     */
    public void setHighlightedMarker( Marker highlightedMarker )
    {
        this.highlightedMarker = highlightedMarker;
    }

    /**
     * Marker for the scroll bar view.
     */
    @InternalApi
    public static class Marker
    {

        /** The bounds of marker in over the view from the left document in percent scroll bar height. */
        private Rectangle boundsLeft;

        /** The bounds of marker in over the view from the right document in percent scroll bar height. */
        private Rectangle boundsRight;

        /** The type of marker. */
        private DiffGroup.GroupType type;

        /** The groups represented by this marker. */
        private List<DiffGroup> markedGroups = new ArrayList<>();

        /** The default tooltip. */
        private String defaultTooltip = null;

        /**
         * Create a marker.
         * 
         * @param boundsLeft the marker bounds of the left document in percent of the scroll bar height
         * @param boundsRight the marker bounds of the right document in percent of the scroll bar height
         * @param type the marker type
         * @param initGroup the initial group to store
         */
        private Marker( Rectangle boundsLeft, Rectangle boundsRight, DiffGroup.GroupType type, DiffGroup initGroup )
        {
            this.boundsLeft = boundsLeft;
            this.boundsRight = boundsRight;
            this.type = type;
            this.markedGroups.add( initGroup );
        }

        /**
         * Return the marker bounds of the left document in percent of the scroll bar height
         * 
         * @return the bounds
         */
        public Rectangle getBoundsLeft()
        {
            return boundsLeft;
        }

        /**
         * Return the marker bounds of the right document in percent of the scroll bar height
         * 
         * @return the bounds
         */
        public Rectangle getBoundsRight()
        {
            return boundsRight;
        }

        /**
         * Return the type of marker
         * 
         * @return the type
         */
        public DiffGroup.GroupType getType()
        {
            return type;
        }

        /**
         * The filter settings changed and the instance may become visible/invisible.
         * 
         * @return if the marker represents at least one visible marking
         */
        public boolean isVisible()
        {
            // Never false because of an empty list: the constructor always adds one group.
            for( int i = 0; i < markedGroups.size(); i++ )
            {
                if( markedGroups.get( i ).isVisible() )
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Add the marked marked group to this marker.
         * 
         * @param group the group to add
         */
        private void addGroup( DiffGroup group )
        {
            markedGroups.add( group );
        }

        /**
         * Return the default tooltip for this marker (depending on the type, number of removes and adds).
         * 
         * @return the tooltip (should be translated)
         */
        public String getDefaultTooltip()
        {
            // The tooltip is built on first call and cached. joinMarkers adds all groups before
            // returning the markers, so the cache always sees the complete group list. The
            // translation is fixed at the first call.
            if( defaultTooltip != null )
            {
                return defaultTooltip;
            }
            int nRemoves = 0;
            int nAdds = 0;
            int nAll = 0;
            int nContent = 0;
            int nMetaData = 0;
            int nError = 0;
            for( DiffGroup group : markedGroups )
            {
                DiffGroup.GroupType groupType = group.getType();
                switch( groupType )
                {
                    case AddedOrRemoved:
                        // Added/removed groups count elements; all other types count differences.
                        nRemoves += group.getRemovedElements().size();
                        nAdds += group.getAddedElements().size();
                        break;
                    case Replaced:
                        nAll += group.getDifferencesCount();
                        break;
                    case Modified:
                        nContent += group.getDifferencesCount();
                        break;
                    case MetadataChanged:
                        nMetaData += group.getDifferencesCount();
                        break;
                    case ValidationError:
                        nError += group.getDifferencesCount();
                        break;
                    default:
                        break;
                }
            }
            StringBuilder sb = new StringBuilder();
            // The lines always come in this order, and zero counts add no line. For example, 2
            // removes and 3 modified give the Remove line, "<br>", then the Modified line.
            appendTooltipLine( sb, "Tooltip.Remove", nRemoves );
            appendTooltipLine( sb, "Tooltip.Add", nAdds );
            appendTooltipLine( sb, "Tooltip." + DiffGroup.GroupType.Replaced, nAll );
            appendTooltipLine( sb, "Tooltip." + DiffGroup.GroupType.Modified, nContent );
            appendTooltipLine( sb, "Tooltip." + DiffGroup.GroupType.MetadataChanged, nMetaData );
            appendTooltipLine( sb, "Tooltip." + DiffGroup.GroupType.ValidationError, nError );
            defaultTooltip = sb.toString();
            return defaultTooltip;
        }

        /**
         * Append tooltip text
         * 
         * @param sb the target builder
         * @param key the key to get the translation of the tooltip
         * @param count the number of marks
         */
        private void appendTooltipLine( StringBuilder sb, String key, int count )
        {
            if( count == 0 )
            {
                return;
            }
            if( sb.length() > 0 )
            {
                sb.append( "<br>" );
            }
            sb.append( Msg.getMsg( key, Integer.toString( count ) ) );
        }

        /**
         * Get the {@link DiffGroup}s that are displayed by this marker.
         * 
         * @return the {@link DiffGroup}s
         */
        public List<DiffGroup> getMarkedGroups()
        {
            return markedGroups;
        }
    }

    /**
     * Set a new model that is loaded later.
     * 
     * @param model the new model
     */
    public void setModel( ResultModel model )
    {
        this.model = model;
        model.addChangeListener( changeListener );
    }

    /**
     * Merge and create the markers from the differences.
     * 
     * @param diffList list of differences to mark
     * @param isDisplayComparison whether the markes should be filtered
     * @return the visual markers in percent of the bar
     */
    public static List<Marker> joinMarkers( List<? extends DiffGroup> diffList, boolean isDisplayComparison )
    {
        List<Marker> newMarkers = new ArrayList<>();
        if( diffList.size() == 0 )
        {
            return newMarkers;
        }

        Marker currentBlock = null;
        /*
         * join differences to markers
         */
        int size = diffList.size();
        for( int i = 0; i < size; i++ )
        {
            DiffGroup diff = diffList.get( i );
            // Groups whose type is not painted are skipped without closing the current block. A
            // marker can therefore join groups on both sides of such a group.
            if( diff.getType().isTypePainted() )
            {
                /*
                 * Visual Filter
                 */
                Rectangle boundsLeft = diff.getBounds( true ) != null ? diff.getBounds( true ).getBounds() : null;
                Rectangle boundsRight = diff.getBounds( false ) != null ? diff.getBounds( false ).getBounds() : null;

                DiffGroup.GroupType diffType = diff.getType();
                // Visibility is only checked when isDisplayComparison is true. Otherwise every
                // painted group is marked.
                if( !isDisplayComparison || diff.isVisible() )
                {

                    /*
                     * first time
                     */
                    if( currentBlock == null )
                    {
                        // The list is scanned in order, and a group is only compared with the
                        // block directly before it.
                        currentBlock = new Marker( boundsLeft, boundsRight, diffType, diff );
                    }
                    else
                    {
                        /*
                         * join if the document not cross after the offset move
                         */
                        if( rangesOverlap( boundsLeft, currentBlock.boundsLeft )
                            && rangesOverlap( boundsRight, currentBlock.boundsRight )
                            && ( boundsLeft != null || currentBlock.boundsRight != null )
                            && ( currentBlock.boundsLeft != null || boundsRight != null ) )
                        {

                            /*
                             * The bounds can be null if only the left document or the right document contains
                             * differences. In this case no result bounds exists for the document that is without
                             * differences.
                             */
                            if( boundsLeft != null )
                            {
                                // Reaching this point means both sides passed rangesOverlap, where
                                // a null side counts as overlapping. The two extra null checks
                                // stop a left-only group from joining a right-only block, and the
                                // reverse. Such a pair would otherwise pass, because each side
                                // compares one null with one rectangle.
                                currentBlock.boundsLeft = currentBlock.boundsLeft != null
                                                                                          ? currentBlock.boundsLeft
                                                                                              .union( boundsLeft )
                                                                                          : boundsLeft;
                            }
                            if( boundsRight != null )
                            {
                                currentBlock.boundsRight = currentBlock.boundsRight != null
                                                                                           ? currentBlock.boundsRight
                                                                                               .union( boundsRight )
                                                                                           : boundsRight;
                            }
                            // Severity is taken from the enum order: the lowest ordinal wins.
                            // Reordering DiffGroup.GroupType changes which type a merged marker
                            // shows.
                            currentBlock.addGroup( diff );
                            // Setting the Type to the highest severity for this Marker. Lower enum Ordinal means
                            // higher Severity for overlapping Markers.
                            if( diffType.ordinal() < currentBlock.type.ordinal() )
                            {
                                currentBlock.type = diffType;
                            }
                        }
                        else
                        {
                            /*
                             * Save and create a new
                             */
                            newMarkers.add( currentBlock );
                            /*
                             * if the new diff type has a higher ordinal than the current marker, shrink the new diff
                             * bounds in order to have no overlap between the diffs forming the current marker and the
                             * next one
                             */
                            if( currentBlock.type != diffType && diffType.ordinal() > currentBlock.type.ordinal() )
                            {
                                // These calls change the rectangles of the incoming group, which
                                // become the new marker's bounds. This only happens when the new
                                // type has a higher ordinal, meaning lower severity, so the more
                                // severe marker keeps its full extent.
                                adjustOverlap( currentBlock, boundsLeft, true );
                                adjustOverlap( currentBlock, boundsRight, false );
                            }
                            currentBlock = new Marker( boundsLeft, boundsRight, diffType, diff );
                        }
                    }
                }
            }
        }
        /*
         * Save the last
         */
        if( currentBlock != null )
        {
            newMarkers.add( currentBlock );
        }
        // Second pass: each marker is trimmed so it ends where the next one starts. This relies on
        // the list being in scroll order. The rectangles of the previous marker are changed in
        // place.
        Marker previousMarker = null;
        for( Marker meta : newMarkers )
        {
            if( previousMarker != null )
            {
                trimToNextMarker( previousMarker.getBoundsLeft(), meta.getBoundsLeft(), meta.getType() );
                trimToNextMarker( previousMarker.getBoundsRight(), meta.getBoundsRight(), meta.getType() );
            }
            previousMarker = meta;
        }
        return newMarkers;
    }

    /**
     * Recreate the markers
     */
    public void update()
    {
        // An empty model gives a fresh empty list, so callers never get null.
        if( model.isEmpty() )
        {
            markers = new ArrayList<>();
        }
        else
        {
            markers = joinMarkers( model.getDifferences( true ), true );
        }
        // The old highlight object is not part of the new list, so it is dropped.
        highlightedMarker = null;
    }

    /***
     * Adjust vertical marker size in case of overlapping. Detect if the given newMarkerBounds overlap with the bounds of
     * the current marker in the same section (left or right) and, if that's the case and the newMarkerBounds y
     * position is above the bottom line of the current marker bounds, move the top of newMarkerBounds below that line
     * and shrink its height accordingly.
     * 
     * @param currentMarker the marker whose bounds are compared
     * @param newMarkerBounds the section of the incoming markers bounds to be checked for overlap and adjusted.
     * @param adjustLeftSide boolean to flag which currentBlock's marker bounds should be compared (left or right)
     */
    private static void adjustOverlap( Marker currentMarker, Rectangle newMarkerBounds, boolean adjustLeftSide )
    {
        if( newMarkerBounds == null )
        {
            return;
        }
        Rectangle compareMarkerBounds =
            adjustLeftSide ? currentMarker.boundsLeft : currentMarker.boundsRight;
        /*
         * check if currentMarkerBounds and currentBlockBounds are in the same section of the page and if they overlap
         */
        if( compareMarkerBounds == null || !rangesOverlap( compareMarkerBounds, newMarkerBounds ) )
        {
            return;
        }
        /*
         * check if currentMarkerBounds top is above currentBlockBounds bottom
         */
        int currentBlockBoundsBottom = (int)compareMarkerBounds.getMaxY();
        // A negative collisionFactor is how far the new bounds start above the bottom of the
        // current marker. For example, with the current marker at y=10 and height 20 the bottom is
        // 30. New bounds at y=25 with height 10 give -5 and become y=30, height 5. If the new
        // height were 3, it would drop to 0. Only bounds starting at x=0 are moved.
        int collisionFactor = newMarkerBounds.y - currentBlockBoundsBottom;
        if( collisionFactor < 0 && newMarkerBounds.x == 0 )
        {
            /*
             * if newMarkerBounds' height is smaller than the overlap size, shrink newMarkerBounds's height
             */
            if( -collisionFactor > newMarkerBounds.height )
            {
                // The rectangle is kept with zero height rather than removed. The list still holds
                // the marker and its groups.
                newMarkerBounds.height = 0;
                /*
                 * otherwise, move newMarkerBounds's top below the overlap and shrink its height
                 */
            }
            else
            {
                newMarkerBounds.y -= collisionFactor;
                newMarkerBounds.height += collisionFactor;
            }

        }
    }

    /***
     * Check whether marker1 overlaps with marker2 by comparing their y-position and height
     * 
     * @param marker1 first marker to compare
     * @param marker2 second marker to compare
     * @return true if exactly one of the markers is null or if both overlap in y-values (with a tolerance of 5),
     *         otherwise false
     */
    private static boolean rangesOverlap( Rectangle marker1, Rectangle marker2 )
    {
        // Exactly one null counts as overlapping, so a group present on only one side can join a
        // block on that side. Both null gives false.
        if( ( marker1 == null && marker2 != null ) || ( marker1 != null && marker2 == null ) )
        {
            return true;
        }
        if( marker1 == null && marker2 == null )
        {
            return false;
        }

        // Ranges overlap with a tolerance of 5 units on either edge. For example, with marker2 at
        // y=100 and height 10, a marker1 starting at y=113 still overlaps, because 113 <= 115.
        return marker1.y >= marker2.y - 5 && marker1.y <= marker2.y + marker2.height + 5
            || marker2.y >= marker1.y - 5 && marker2.y <= marker1.y + marker1.height + 5;
    }

    /**
     * Trim the {@link Rectangle} bounds A of the current {@link Marker} to the top of the {@link Marker} B.
     * 
     * @param boundsA the current bounds to trim
     * @param boundsB the bounds of the next marker that should not be overlapped
     * @param type the type of the currently appended {@link Marker}
     */
    private static void trimToNextMarker( Rectangle boundsA, Rectangle boundsB, DiffGroup.GroupType type )
    {
        if( boundsB == null || boundsA == null )
        {
          return;
        }
        // Trimming happens only when A reaches past the top of B. For example, A at y=10 with
        // height 30 ends at 40; with B at y=25, A's height becomes 15. If B starts at or above A's
        // top, the height becomes 1.
        if( boundsA.getMaxY() > boundsB.y )
        {
            // The type is that of the next marker.
            if( type == DiffGroup.GroupType.AddedOrRemoved && boundsB.x != 0 )
            {
                /*
                 * For Add/Remove only a next marker at x=0 causes a trim.
                 */
                return;
            }
            
            /*
             * trim A to the top of B but at least 1px to always show something
             */
            boundsA.height = Math.max( 1, boundsB.y - boundsA.y );
        }
    }
}
