package com.inet.pdfc.results.painter;

import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class converts DiffGroups into blocks.
 */
public class DiffBlockModel
{

    /** Tolerance when detecting vertical overlap between blocks. */
    private static final int OVERLAP_TOLERANCE = 3;

    /** The internal list of found blocks. */
    private List<DiffBlock> blocks = new ArrayList<>();

    /** The currently selected block. */
    private DiffBlock selectedBlock = null;

    /** The model that contains all DiffGroups */
    private ResultModel model;

    /** Listener for model change in resultModel. */
    private ResultModel.ResultModelChangeListener modelListener = new ResultModel.ResultModelChangeListener()
    {

        @Override
        public void modelChanged( ResultModel.ChangeInfo changeInfo )
        {
            // Each listed change type rebuilds the blocks and clears the selection. Any other type
            // leaves both as they are.
            switch( changeInfo.getType() )
            {
                case INCREMENTAL:
                case COMPLETED:
                case CLEARED:
                case FILTER_CHANGE:
                    update();
            }
        }

        @Override
        public boolean errorOcurred( ExceptionData err, boolean recoverable, BasePresenter.ERROR_SOURCE source )
        {
            //do nothing
            return false;
        }
    };

    /**
     * @param model {@link ResultModel}
     */
    public DiffBlockModel( ResultModel model )
    {
        this.model = model;
        // The listener stays registered until detach() is called, so the model keeps calling
        // update() on this object until then.
        model.addChangeListener( modelListener );
    }

    /**
     * Unregister the model listener.
     */
    public void detach()
    {
        model.removeChangeListener( modelListener );
    }

    /**
     * @return all {@link DiffBlock}s for the current DiffGroup list.
     */
    public List<DiffBlock> getBlocks()
    {
        return blocks;
    }

    /**
     * @return The currently selected block.
     */
    public DiffBlock getSelectedBlock()
    {
        return selectedBlock;
    }

    /**
     * Set the current selected block.
     *
     * @param block The block to select.
     */
    public void setSelectedBlock( DiffBlock block )
    {
        selectedBlock = block;
    }

    /**
     * Clusters all groups by their proximity into blocks, which are then returned.
     *
     * @param groups the Diff groups that will be used to find the {@link DiffBlock}s.
     * @return All {@link DiffBlock}s for the current DiffGroup list.
     */
    private List<DiffBlock> buildBlocks( List<DiffGroup> groups )
    {
        List<DiffBlock> preliminaryBlocks = new ArrayList<>();
        // An empty group list gives an empty list, never null.
        if( groups.size() == 0 )
        {
            return preliminaryBlocks;
        }

        DiffBlock currentBlock = null;

        groups = new ArrayList<>( groups );
        Collections.sort( groups, new Comparator()
        {
            private int compareByY( DiffGroup d1, DiffGroup d2 )
            {
                int y1 = d1.getBounds( true ).y + d1.getBounds( false ).y;
                int y2 = d2.getBounds( true ).y + d2.getBounds( false ).y;
                return ( y1 < y2 ) ? -1 : ( ( y1 == y2 ) ? 0 : 1 );
            }

            @Override
            public int compare( Object o1, Object o2 )
            {
                return compareByY( (DiffGroup)o1, (DiffGroup)o2 );
            }
        } );
        // Groups are walked in list order. Each group either joins the current block or closes it
        // and opens a new one.
        for( int i = 0; i < groups.size(); i++ )
        {
            DiffGroup diffGroup = groups.get( i );
            // Sync groups never start, extend or close a block.
            if( diffGroup.getType() == DiffGroup.GroupType.Sync )
            {
                continue;
            }

            Rectangle leftBounds = diffGroup.getBounds( true ).getBounds();
            Rectangle rightBounds = diffGroup.getBounds( false ).getBounds();
            DiffGroup.GroupType type = diffGroup.getType();

            if( currentBlock == null )
            {
                currentBlock = new DiffBlock( leftBounds, rightBounds, type, diffGroup );
                continue;
            }

            // A group joins only if it is near the block on both sides. With OVERLAP_TOLERANCE 3,
            // a group at y=103 still joins a block spanning y=50..100.
            if( isVerticallyNear( leftBounds, currentBlock.leftBounds ) && isVerticallyNear( rightBounds, currentBlock.rightBounds ) )
            {
                // Block bounds only grow, as the union of the old bounds and the group's bounds.
                currentBlock.leftBounds = currentBlock.leftBounds.union( leftBounds );
                currentBlock.rightBounds = currentBlock.rightBounds.union( rightBounds );
                currentBlock.groups.add( diffGroup );
                // The block takes the smallest ordinal among its groups, so one high-priority
                // group sets the type of the whole block.
                if( type.ordinal() < currentBlock.type.ordinal() )
                {
                    currentBlock.type = type; // use type with highest priority (lowest ordinal)
                }
                continue;
            }

            // New block
            preliminaryBlocks.add( currentBlock );
            //snap the bounds of the next group to the finished block if its type has a lower priority
            if( currentBlock.type != type )
            {
                // Snapping only trims the next group when its type has a higher ordinal than the
                // finished block. The trimmed rectangles are the ones passed to the new block
                // below, so this must run before it is created.
                if( type.ordinal() > currentBlock.type.ordinal() )
                {
                    snapToBlock( currentBlock, leftBounds, true );
                    snapToBlock( currentBlock, rightBounds, false );
                }
            }
            currentBlock = new DiffBlock( leftBounds, rightBounds, type, diffGroup );
        }
        if( currentBlock != null )
        {
            preliminaryBlocks.add( currentBlock );
        }

        //if the block in the same page overlap on the y-axis, crop it to prevent it
        DiffBlock cropTop = null;
        // Second pass. Each block is held back one step, clipped against the block after it, and
        // only then added.
        List<DiffBlock> blocks = new ArrayList<>( preliminaryBlocks.size() );
        for( DiffBlock block : preliminaryBlocks )
        {
            if( cropTop != null )
            {
                // Clipping changes the held-back block's rectangles in place.
                clipHeightBefore( cropTop.getLeftBounds(), block.getLeftBounds(), block.getType() );
                clipHeightBefore( cropTop.getRightBounds(), block.getRightBounds(), block.getType() );

                //filter elements without visual difference (synced elements)
                if( cropTop.getType() == DiffGroup.GroupType.AddedOrRemoved || cropTop.getLeftBounds().height > 0 || cropTop.getRightBounds().height > 0 )
                {
                    // A block that clipping left with zero height on both sides is dropped, unless
                    // it is AddedOrRemoved.
                    blocks.add( cropTop );
                }
            }
            cropTop = block;
        }
        if( cropTop != null )
        {
            // The last block is never clipped and is always kept.
            blocks.add( cropTop );
        }

        return blocks;
    }

    /**
     * Rebuild the blocks.
     */
    public void update()
    {
        if( model.isEmpty() )
        {
            // A fresh list replaces the old one, so a list obtained earlier from getBlocks() keeps
            // its stale contents.
            blocks = new ArrayList<>();

        }
        else
        {
            blocks = buildBlocks( model.getDifferences( true ) );
        }

        // The old block objects are replaced on every rebuild, so any previous selection no longer
        // belongs to the list.
        selectedBlock = null;
    }

    /**
     * If controlBounds is vertically near the left or right bounds of the block, starts at x 0 and begins
     * above the bottom of the block, the part overlapping the block is cut off from the top of controlBounds.
     *
     * @param block         The block to compare with.
     * @param controlBounds The bounds that will be changed if needed.
     * @param left          Is the controlBounds from the left image?
     */
    private static void snapToBlock( DiffBlock block, Rectangle controlBounds, boolean left )
    {
        Rectangle bounds = left ? block.leftBounds : block.rightBounds;
        if( !isVerticallyNear( bounds, controlBounds ) )
        {
            return;
        }
        // A negative value means controlBounds starts above the block's bottom. Example: block
        // maxY 100 and control y=90, height 30 give -10, so the control becomes y=100, height 20.
        int intersect = controlBounds.y - (int)bounds.getMaxY();
        if( intersect < 0 && controlBounds.x == 0 )
        {
            // If the overlap exceeds the control's height, only the height is zeroed and y stays.
            // With height 5 and overlap 10, the height becomes 0.
            if( -intersect > controlBounds.height )
            {
                controlBounds.height = 0;
            }
            else
            {
                controlBounds.y -= intersect;
                controlBounds.height += intersect;
            }
        }
    }

    /**
     * Is the given control rectangle near the compare rectangle
     *
     * @param control The rectangle to check.
     * @param compare The rectangle to compare.
     * @return true if the control rectangle is on the top or bottom of the compare rectangle
     */
    private static boolean isVerticallyNear( Rectangle control, Rectangle compare )
    {
        // True if either top edge lies within the other rectangle's vertical span, widened by 3 on
        // each side.
        return ( control.y >= compare.y - OVERLAP_TOLERANCE && control.y <= compare.y + compare.height + OVERLAP_TOLERANCE )
            || ( compare.y >= control.y - OVERLAP_TOLERANCE && compare.y <= control.y + control.height + OVERLAP_TOLERANCE );
    }

    /**
     * When cropTop overlaps with toBottom crop top to cropTop.maxY = toBottom.y (with a height of at least 1)
     *
     * @param cropTop   The part that will be modified.
     * @param toBottom  The following rectangle which is checked.
     * @param groupType The GroupType of the following block, when this is AddedOrRemoved cropTop is only changed if toBottom.x is 0.
     */
    private static void clipHeightBefore( Rectangle cropTop, Rectangle toBottom, DiffGroup.GroupType groupType )
    {
        // When the following block is AddedOrRemoved, cropping only happens if it starts at x 0.
        if( cropTop.getMaxY() > toBottom.y && ( groupType != DiffGroup.GroupType.AddedOrRemoved || toBottom.x == 0 ) )
        {
            // Example: cropTop y=50, height 60 and toBottom y=100 give height 50. If toBottom
            // starts at or above cropTop.y, the height is 1.
            cropTop.height = Math.max( 1, toBottom.y - cropTop.y );
        }
    }

    /**
     * The Rectangles in the PDFs image coordinates.
     */
    public class DiffBlock
    {
        private Rectangle leftBounds;
        private Rectangle rightBounds;
        private DiffGroup.GroupType type;
        /**
         * Holds at least one group from the constructor onward.
         */
        private List<DiffGroup> groups = new ArrayList<>();
        private String tooltip = null;

        private DiffBlock( Rectangle leftBounds, Rectangle rightBounds, DiffGroup.GroupType type, DiffGroup group )
        {
            this.leftBounds = leftBounds;
            this.rightBounds = rightBounds;
            this.type = type;
            groups.add( group );
        }

        /**
         * @return The bounds of all DiffGroups in the left image represented by these blocks.
         */
        public Rectangle getLeftBounds()
        {
            return leftBounds;
        }

        /**
         * @return The bounds of all DiffGroups in the right image represented by these blocks.
         */
        public Rectangle getRightBounds()
        {
            return rightBounds;
        }

        /**
         * @return The GroupType with the lowest ordinal among all DiffGroups represented by this block.
         */
        public DiffGroup.GroupType getType()
        {
            return type;
        }

        /**
         * @return The tooltip for this block, with the count of the diffs contained in this block in the format:
         * count diff type.
         */
        public String getTooltip()
        {
            // Built once and cached, so groups added to getGroups() afterwards do not change the
            // text.
            if( tooltip != null )
            {
                return tooltip;
            }

            int added = 0;
            int removed = 0;
            int replaced = 0;
            int modified = 0;
            int metaData = 0;
            for( DiffGroup group : groups )
            {
                // Other group types, such as Sync, add nothing to the counts.
                switch( group.getType() )
                {
                    case AddedOrRemoved:
                        removed += group.getRemovedElements().size();
                        added += group.getAddedElements().size();
                        break;
                    case Replaced:
                        replaced += group.getDifferencesCount();
                        break;
                    case Modified:
                        modified += group.getDifferencesCount();
                        break;
                    case MetadataChanged:
                        metaData += group.getDifferencesCount();
                        break;
                }
            }

            StringBuilder builder = new StringBuilder();
            // Lines appear in this order, joined by "<br>", with zero counts left out. If all
            // counts are zero, the tooltip is the empty string.
            appendCountText( builder, "Tooltip.Remove", removed );
            appendCountText( builder, "Tooltip.Add", added );
            // The key uses the constant's string form, so a renamed constant needs a matching
            // message key.
            appendCountText( builder, "Tooltip." + DiffGroup.GroupType.Replaced, replaced );
            appendCountText( builder, "Tooltip." + DiffGroup.GroupType.Modified, modified );
            appendCountText( builder, "Tooltip." + DiffGroup.GroupType.MetadataChanged, metaData );
            tooltip = builder.toString();
            return tooltip;
        }

        /**
         * Add a localized text containing count to the StringBuilder, separated by a line break, if the count is not zero.
         *
         * @param builder the target
         * @param messageKey the key of the message
         * @param count the count to insert
         */
        private void appendCountText( StringBuilder builder, String messageKey, int count )
        {
            if( count == 0 )
            {
                return;
            }
            if( builder.length() > 0 )
            {
                builder.append( "<br>" );
            }
            builder.append( Messages.getMsg( messageKey, Integer.toString( count ) ) );
        }

        /**
         * @return All DiffGroups for which this block is a combination or just a representation.
         */
        public List<DiffGroup> getGroups()
        {
            return groups;
        }
    }
}
