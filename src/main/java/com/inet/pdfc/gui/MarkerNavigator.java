/*
 * Moves the marker highlight to the previous or next entry in MarkerManager's marker list,
 * wrapping at both ends, and animates the scroll bar there. The target marker's top lands a third
 * of the bottom height below the viewport top. When the starting marker is not in the list, it
 * searches ScrollController's scroll-position map relative to the current scroll value for the
 * nearest non-sync diff group with a visible area. That group's marker becomes the target, or the
 * first or last marker near the scroll bar ends. selectedMarker keeps the last chosen marker so
 * navigation can resume after hovering clears the manager's highlight.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.results.painter.MarkerManager;
import com.inet.pdfc.results.painter.ScrollController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollBar;

/**
 * Is used to highlight the following and previous pair of changed areas in the document and scroll to them inside the viewport.
 */
public class MarkerNavigator {

    private ComparePanel viewer;

    private JScrollBar scrollBar;

    /**
     * The last marker chosen by navigation, or null. It is the start point when MarkerManager has
     * no highlighted marker.
     */
    private MarkerManager.Marker selectedMarker;

    private MarkerManager markerManager;

    private ScrollController scrollController;

    /**
     * Construct from required comparePanel and scrollBar info. Construct from scrollController and markerManager so we have easier access to its info
     * 
     * @param viewer the {@link ComparePanel}.
     * @param markerManager manages the visualization of detected changes by colored rectangles at the border of the document.
     * @param scrollController Index and scroll position calculations
     * @param scrollBar The scroll bar where we operate
     */
    public MarkerNavigator( ComparePanel viewer, MarkerManager markerManager, ScrollController scrollController, JScrollBar scrollBar )
    {
        this.viewer = viewer;
        this.markerManager = markerManager;
        this.scrollController = scrollController;
        this.scrollBar = scrollBar;
    }

    /**
     * Scroll to a previous colored area
     */
    public void selectPreviousMarker()
    {
        List<MarkerManager.Marker> markers = markerManager.getMarkers();
        // With no markers there is nothing to select, and the highlight and remembered marker are
        // left untouched.
        if( markers.size() == 0 )
        {
            return;
        }
        MarkerManager.Marker preselectedMarker = markerManager.getHighlightedMarker();
        // highlight markers?
        if( preselectedMarker == null )
        {
            // Start point precedence: the hovered or highlighted marker, then the last navigated
            // marker, then the first marker.
            preselectedMarker = selectedMarker != null ? selectedMarker : markers.get( 0 );
        }

        // select previous marker and scroll.
        MarkerManager.Marker lastMarker = null;
        // lastMarker trails one entry behind. When the start marker is found, its predecessor is
        // taken, or the list wraps to the last entry, and lastMarker is reset to null to signal
        // success. For [A,B,C], A goes to C and B goes to A.
        for( MarkerManager.Marker marker : markers )
        {
            if( preselectedMarker != marker )
            {
                lastMarker = marker;
                continue;
            }

            if( lastMarker != null )
            {
                preselectedMarker = lastMarker;
            }
            else
            {
                preselectedMarker = markers.get( markers.size() - 1 );
            }
            lastMarker = null;
            break;
        }
        // A non-null lastMarker means the start marker was not in the list, so the scroll-position
        // search below decides.
        if( lastMarker != null )
        {
            preselectedMarker = null;
        }

        // select markers without navigation at scroll bar boundaries.
        Map<Integer, List<DiffGroup>> scrollPositionToDiffGroup = scrollController.getScrollPositionToDiffGroup();
        // The positions are sorted descending, so the first match is the nearest diff group above
        // the current scroll value.
        List<Integer> doubleList = new ArrayList<Integer>( scrollPositionToDiffGroup.keySet() );
        Collections.sort( doubleList );
        Collections.reverse( doubleList );
        // A third of the bottom height is the same anchor scrollToMarker leaves above the target.
        int offset = viewer.getBottomHeight() / 3;
        if( preselectedMarker == null )
        {
            int value = scrollBar.getModel().getValue();
            // Unless the scroll value is within offset of the maximum, the map is searched.
            // Otherwise the last marker is chosen.
            if( value <= scrollBar.getModel().getMaximum() - offset )
            {
                nextDiffGroup: for( Integer i : doubleList )
                {
                    for( DiffGroup diffGroup : scrollPositionToDiffGroup.get( i ) )
                    {
                        // Sync groups are skipped, and so are groups with zero height on both
                        // sides, since neither has a marked area to scroll to.
                        if( diffGroup.getType() == DiffGroup.GroupType.Sync )
                        {
                            continue;
                        }
                        if( diffGroup.getBounds( true ).height == 0 && diffGroup.getBounds( false ).height == 0 )
                        {
                            continue;
                        }
                        // The offset is subtracted before scaling. E.g. position 1000, offset 100
                        // and scale 0.5 give 450, which matches while the scroll value exceeds
                        // 450.
                        if( (int)( ( i - offset ) * viewer.getViewScale() ) < value )
                        {
                            // The diff group is mapped back to its marker by identity. The
                            // labelled break ends both scans at the first match.
                            for( MarkerManager.Marker marker : markers )
                            {
                                for( DiffGroup group : marker.getMarkedGroups() )
                                {
                                    if( group == diffGroup )
                                    {
                                        preselectedMarker = marker;
                                        break nextDiffGroup;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                preselectedMarker = markers.get( markers.size() - 1 );
            }
        }

        scrollToMarker( offset, preselectedMarker );
    }

    /**
     * Scroll to a next colored area
     */
    public void selectNextMarker()
    {
        List<MarkerManager.Marker> markers = markerManager.getMarkers();
        if( markers.size() == 0 )
        {
            return;
        }
        MarkerManager.Marker preselectedMarker = markerManager.getHighlightedMarker();
        // highlight markers?
        if( preselectedMarker == null )
        {
            preselectedMarker = selectedMarker != null ? selectedMarker : markers.get( 0 );
        }

        // select next and scroll
        boolean setNext = false;
        // When the start marker sits at the last index, the first marker becomes the target and
        // the loop ends. Otherwise the following entry is taken, so for [A,B,C], A goes to B and C
        // goes to A.
        for( int i = 0; i < markers.size(); i++ )
        {
            MarkerManager.Marker marker = markers.get( i );
            if( marker == preselectedMarker )
            {
                if( i == markers.size() - 1 )
                {
                    preselectedMarker = markers.get( 0 );
                }
                setNext = true;
                continue;
            }
            if( setNext )
            {
                preselectedMarker = marker;
                break;
            }
        }
        // setNext stays false only when the start marker is not in the list, which leaves the
        // choice to the scroll-position search.
        if( !setNext )
        {
            preselectedMarker = null;
        }

        // select markers without selection at scroll bar boundaries.
        Map<Integer, List<DiffGroup>> scrollPositionToDiffGroup = scrollController.getScrollPositionToDiffGroup();
        List<Integer> doubleList = new ArrayList<Integer>( scrollPositionToDiffGroup.keySet() );
        // The positions are sorted ascending, so the first match is the nearest diff group below
        // the current scroll value.
        Collections.sort( doubleList );
        int offset = viewer.getBottomHeight() / 3;
        if( preselectedMarker == null )
        {
            int value = scrollBar.getModel().getValue();
            // Unless the scroll value is still within offset of the top, the map is searched.
            // Otherwise the first marker is chosen.
            if( value >= offset )
            {
                nextDiffGroup: for( Integer i : doubleList )
                {
                    for( DiffGroup diffGroup : scrollPositionToDiffGroup.get( i ) )
                    {
                        if( diffGroup.getType() == DiffGroup.GroupType.Sync )
                        {
                            continue;
                        }
                        if( diffGroup.getBounds( true ).height == 0 && diffGroup.getBounds( false ).height == 0 )
                        {
                            continue;
                        }
                        if( (int)( ( i - offset ) * viewer.getViewScale() ) > value )
                        {
                            for( MarkerManager.Marker marker : markers )
                            {
                                for( DiffGroup group : marker.getMarkedGroups() )
                                {
                                    if( group == diffGroup )
                                    {
                                        preselectedMarker = marker;
                                        break nextDiffGroup;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                preselectedMarker = markers.get( 0 );
            }

        }
        scrollToMarker( offset, preselectedMarker );
    }

    /**
     * @param offset extra space to compensate scrolling possibility
     * @param preselectedMarker what preselected marker shall be selected.
     */
    private void scrollToMarker( int offset, MarkerManager.Marker preselectedMarker )
    {
        if( preselectedMarker != null )
        {
            // The marker's top edge is converted to a scroll position in each column, and the
            // larger of the two is used.
            int scrollPositionForDrawPositionLeft = scrollController.getScrollPositionForDrawPosition( preselectedMarker.getBoundsLeft().y,
                                                                                                      ScrollController.Column.first );
            int scrollPositionForDrawPositionRight = scrollController.getScrollPositionForDrawPosition( preselectedMarker.getBoundsRight().y,
                                                                                                       ScrollController.Column.second );
            int currentScrollPosition = Math.max( scrollPositionForDrawPositionLeft, scrollPositionForDrawPositionRight );
            int from = scrollBar.getModel().getValue();
            // The target is scaled and then shifted up by offset, clamped at 0. E.g. position 800,
            // scale 1.5 and offset 100 give 1100.
            int to = Math.max( 0, (int)( currentScrollPosition * viewer.getViewScale() - offset ) );

            viewer.animateScroll( scrollBar, from, to );
            markerManager.setHighlightedMarker( preselectedMarker );
            selectedMarker = preselectedMarker;
            viewer.repaint();
        }
        else
        {
            // With no target, nothing scrolls, and both the highlight and the remembered marker
            // are cleared.
            markerManager.setHighlightedMarker( preselectedMarker );
            selectedMarker = preselectedMarker;
        }
    }
}
