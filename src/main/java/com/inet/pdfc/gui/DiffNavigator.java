/*
 * Moves the selection to the previous or next diff block and scrolls so that the block's diff
 * group appears one third down the viewport. Each step first takes the current block from the
 * painter, or the remembered block, or the first block. It then picks the neighbour in the
 * painter's block list. When there is no neighbour, it scans diff group offsets from the layout
 * mapper against the scroll position. Finally it animates the scroll bar through the viewer and
 * stores the choice in both the painter and lastSelected.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.results.painter.DiffBlockModel;
import com.inet.pdfc.results.painter.DiffLayoutMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollBar;

/**
 * Allows a user to move from a selected diff group to the next or previous
 * diff group.
 *
 */
public class DiffNavigator {

    /**
     * Action command to select the left panel
     */
    public static final String LEFT_ACTION = "leftAction";

    /**
     * Action command to select the right panel
     */
    public static final String RIGHT_ACTION = "rightAction";

    private ComparisonView viewer;

    private JScrollBar scrollBar;

    /**
     * Fallback start point used when the painter reports no selected block.
     */
    private DiffBlockModel.DiffBlock lastSelected;

    private DiffBlockModel painter;

    private DiffLayoutMapper groupIndex;

    /**
     * Creates a new instance with all required references.
     *
     * @param viewer The viewer.
     * @param painter to determine the block hierarchy and current selection state.
     * @param groupIndex The current mapper for diff groups to page and offset.
     * @param bar which is scrolled to the current position.
     */
    public DiffNavigator( ComparisonView viewer, DiffBlockModel painter,
                          DiffLayoutMapper groupIndex, JScrollBar bar ) {
        super();
        this.viewer = viewer;
        this.painter = painter;
        this.groupIndex = groupIndex;
        this.scrollBar = bar;
    }

    /**
     * select the previous diff group
     */
    public void selectPreviousGroup() {
        // Subtracting a third of the viewport height from each offset places the target a third of
        // the way down the view instead of at its top edge.
        final int position = scrollBar.getModel().getValue();
        final int start = viewer.getViewportHeight() / 3;
        final List<DiffBlockModel.DiffBlock> elements = painter.getBlocks();
        // With no blocks nothing changes, not even the selection.
        if( elements.size() == 0 ) return;

        DiffBlockModel.DiffBlock current = painter.getSelectedBlock();
        if( current == null ) {
            current = lastSelected != null ? lastSelected : elements.get( 0 );
        }

        // When current has a predecessor, it becomes current and prev is cleared to mark success.
        // If current is the first block or not in the list, prev ends non-null and current is
        // cleared, which triggers the scroll-position scan below.
        DiffBlockModel.DiffBlock prev = null;
        for( DiffBlockModel.DiffBlock element : elements ) {
            if( current == element && prev != null ) {
                current = prev;
                prev = null;
                break;
            }
            prev = element;
        }
        if( prev != null ) {
            current = null;
        }

        Map<Integer, List<DiffGroup>> groupsByPage = groupIndex.getGroupsByOffset();
        List<Integer> list = new ArrayList<>( groupsByPage.keySet() );
        Collections.sort( list );
        // Offsets are scanned in descending order, so the first hit is the nearest group above the
        // current position.
        Collections.reverse( list );

        if( current == null ) {
            // Near the bottom, where the position is more than max minus start, the last block is
            // chosen directly. Otherwise the scan takes the first non-Sync group with height on
            // either side whose scaled y lies above the position, and maps it to the block that
            // owns it; if none matches, current stays null.
            if( position <= scrollBar.getModel().getMaximum() - start ) {
                outer: for( Integer offset : list ) {
                    List<DiffGroup> groups = groupsByPage.get( offset );
                    for( DiffGroup group : groups ) {
                        if( group.getType() != DiffGroup.GroupType.Sync
                            && (group.getBounds( true ).height != 0 || group.getBounds( false ).height != 0) ) {
                            // Offsets are converted to scroll units, for example offset 900 with
                            // start 200 at zoom 1.5 gives y = 1050.
                            int y = (int)((offset - start) * viewer.getZoom());
                            if( y < position ) {
                                for( DiffBlockModel.DiffBlock block : elements ) {
                                    for( DiffGroup search : block.getGroups() ) {
                                        if( search == group ) {
                                            current = block;
                                            break outer;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                current = elements.get( elements.size() - 1 );
            }
        }
        // Because offsets are descending here, the scroll target is the largest offset among the
        // chosen block's groups.
        if( current != null ) {
            for( Integer offset : list ) {
                List<DiffGroup> groups = groupsByPage.get( offset );
                for( DiffGroup group : groups ) {
                    for( DiffGroup search : current.getGroups() ) {
                        if( group == search ) {
                            int start2 = scrollBar.getModel().getValue();
                            // The target is clamped at 0 so groups near the top of the document do
                            // not produce a negative scroll value.
                            int end = Math.max( 0, (int)((offset - start) * viewer.getZoom()) );
                            viewer.animateScrollBar( scrollBar, start2, end );
                            painter.setSelectedBlock( current );
                            lastSelected = current;
                            viewer.repaint();
                            return;
                        }
                    }
                }
            }
        }
        // When no offset matches the block's groups, the selection is still updated, possibly to
        // null, but there is no scroll or repaint.
        painter.setSelectedBlock( current );
        lastSelected = current;
    }

    /**
     * select the next DiffGroup
     */
    public void selectNextGroup() {
        final int position = scrollBar.getModel().getValue();
        final int start = viewer.getViewportHeight() / 3;
        final List<DiffBlockModel.DiffBlock> elements = painter.getBlocks();
        if( elements.size() == 0 ) return;

        DiffBlockModel.DiffBlock current = painter.getSelectedBlock();
        if( current == null ) {
            current = lastSelected != null ? lastSelected : elements.get( 0 );
        }

        // The block after current becomes current. If current is the last block it is found but
        // has no successor, so it stays selected and is scrolled to again. Only a block missing
        // from the list clears current.
        boolean found = false;
        for( DiffBlockModel.DiffBlock element : elements ) {
            if( element == current ) {
                found = true;
                continue;
            }
            if( found ) {
                current = element;
                break;
            }
        }
        if( !found ) {
            current = null;
        }

        Map<Integer, List<DiffGroup>> map = groupIndex.getGroupsByOffset();
        List<Integer> list = new ArrayList<>( map.keySet() );
        // Ascending order makes the scan find the nearest group below the position, and later
        // makes the scroll target the block's smallest offset.
        Collections.sort( list );

        if( current == null ) {
            // Above the one-third mark the first block is chosen directly. Otherwise the first
            // qualifying group whose scaled y lies below the position decides the block.
            if( position >= start ) {
                outer: for( Integer offset : list ) {
                    List<DiffGroup> groups = map.get( offset );
                    for( DiffGroup group : groups ) {
                        if( group.getType() != DiffGroup.GroupType.Sync
                            && (group.getBounds( true ).height != 0 || group.getBounds( false ).height != 0) ) {
                            int y = (int)((offset - start) * viewer.getZoom());
                            if( y > position ) {
                                for( DiffBlockModel.DiffBlock block : elements ) {
                                    for( DiffGroup search : block.getGroups() ) {
                                        if( search == group ) {
                                            current = block;
                                            break outer;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                current = elements.get( 0 );
            }
        }
        if( current != null ) {
            for( Integer offset : list ) {
                List<DiffGroup> groups = map.get( offset );
                for( DiffGroup group : groups ) {
                    for( DiffGroup search : current.getGroups() ) {
                        if( group == search ) {
                            int start2 = scrollBar.getModel().getValue();
                            int end = Math.max( 0, (int)((offset - start) * viewer.getZoom()) );
                            viewer.animateScrollBar( scrollBar, start2, end );
                            painter.setSelectedBlock( current );
                            lastSelected = current;
                            viewer.repaint();
                            return;
                        }
                    }
                }
            }
        }
        painter.setSelectedBlock( current );
        lastSelected = current;
    }

}
