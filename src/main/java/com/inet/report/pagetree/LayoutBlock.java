package com.inet.report.pagetree;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * All LayoutBlock with the same  blockID are never at the same page. The blockIDs are numbered
 * so that the id X	appears first in the document as all identifier X_1. The identifier is not unique,
 * so that different blocks have the same identifiers.
 * All LayoutBlock with the same  blockID -groupID are always at the same page, in the same order and all between to line breaks.
 */
public class LayoutBlock
{
    private BlockGroup group ;

    /**
     * -1 marks an unset top, and getHeight() then reports 0.
     */
    private int top = -1 ;

    private int bottom ;

    private int width ;

    private LayoutBlock parent ;

    private LayoutBlock next ;

    private String uniqueName ;

    private String key ;

    private boolean open ;

    private int distance ;

    private int span ;

    /**
     * Created through BlockGroup.createBlock, which supplies the indexed name and key.
     */
    LayoutBlock( @Nonnull BlockGroup group, @Nonnull String uniqueName, @Nonnull String key,
            @Nullable LayoutBlock parent, boolean open )
    {
        this.group = group ;
        this.uniqueName = uniqueName ;
        this.key = key ;
        this.parent = parent ;
        this.open = open ;
    }

    @Nonnull
    public BlockGroup getGroup()
    {
        return group ;
    }

    /**
     * is true, when block is not at the same start and end position.
     *
     * @return true, if is open
     */
    public boolean isOpen()
    {
        return open ;
    }

    /**
     * est true, when at the page break the block has allready started.
     *
     * @return true, if is group first
     */
    public boolean isGroupFirst()
    {
        // The flag is shared by the whole group and holds the open value of its most recently
        // created block.
        return getGroup().isStartsFirst() ;
    }

    /**
     * Test true, when at the page break the block has finished its execution.
     *
     * @return true, if is group last
     */
    public boolean isGroupLast()
    {
        return getGroup().isEndsLast() ;
    }

    public int getHeight()
    {
        if( top == -1 )
        {
            return 0 ;
        }
        // A bottom less than top, such as the initial 0, counts as zero height.
        return bottom < top ? 0 : (bottom - top) ;
    }

    /**
     * @return the uniqueName of the block.
     */
    public String getUniqueName()
    {
        return uniqueName ;
    }

    public int getTop()
    {
        return top ;
    }

    public void setTop( int top )
    {
        this.top = top ;
    }

    public void extendBottom( int bottom )
    {
        // The bottom only grows. Smaller values are ignored.
        if( this.bottom < bottom )
        {
            this.bottom = bottom ;
        }
    }

    public int getWidth()
    {
        return width ;
    }

    public void setWidth( int width )
    {
        this.width = width ;
    }

    /**
     * Test true, if the block is open now.
     */
    public boolean isOpenNow()
    {
        // Returns the same flag as isOpen().
        return open ;
    }

    public int getBottom()
    {
        return bottom ;
    }

    /**
     * set the next block. The next block has the same position.
     *
     * @param next next block, never null.
     */
    public void setNext( LayoutBlock next )
    {
        // the next and current block has the same height and position. They must be merged in the region collection.
        this.next = next ;
    }

    /**
     * The next block. This is not null only, when the next block has the same position, and should be merged in the
     * visual position.
     *
     * @return the next
     * @see #setNext(LayoutBlock)
     */
    @Nullable
    public LayoutBlock getNext()
    {
        return next ;
    }

    /**
     * The parent block or null. The parent-block is only known, when the block finishes in the same page, otherwise the
     * parent attribute is null.
     *
     * @return the parent
     */
    @Nullable
    public LayoutBlock getParent()
    {
        return parent ;
    }

    public void addDistance( int distance )
    {
        this.distance += distance ;
        // Marks the whole group, so isGroupLast() turns true for every block of it, including
        // blocks created earlier.
        this.group.setEndsLast( true ) ;
    }

    public int getDistance()
    {
        return distance ;
    }

    public void setSpan( int span )
    {
        this.span = span ;
    }

    public int getSpan()
    {
        return span ;
    }

    /**
     * Key to shared between different pages.
     * 
     * @return key, not null
     */
    public String getKey()
    {
        return key ;
    }

    /**
     * Keep or break inside the block.
     * 
     * @return false, break or keep affected.
     **/
    public boolean isBreakable()
    {
        // Because isOpenNow() returns open, the result always equals open. The group flags do not
        // change it.
        return open && (isGroupLast() || isGroupFirst()) || isOpenNow() ;
    }
}
