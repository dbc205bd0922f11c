package com.inet.report.pagetree;

public class BlockGroup
{
    private String name ;
    
    private int count ;
    
    private int level ;
    
    private boolean startsFirst ;

    private boolean endsLast ;
    
    /**
     * Create block group.
     * 
     * @param name name of the group.
     * @param level in hierarchy level.
     */
    public BlockGroup( String name, int level )
    {
        this.name = name ;
        this.level = level ;
    }
    
    public String getName()
    {
        return name ;
    }

    public LayoutBlock createBlock( boolean open, LayoutBlock parent )
    {
        // Overwritten on every call, so the group reports the open state of its latest block.
        startsFirst = open ;
        // Both names are read before count is incremented. A group "H" yields H, H_1 and H_2 for
        // its first three blocks.
        String uniqueName = getIndexedName() ;
        String key = formatIndexedName() ;
        count ++ ;
        return new LayoutBlock( this, uniqueName, key, parent, open ) ;
    }

    /**
     * Get the name of the group, followed by the count of created blocks if there are any.
     * 
     * @return the indexed identifier name.
     */
    public String getIndexedName()
    {
        // After blocks have been created, this returns the name the next block will get.
        return count == 0 ? name : (name + '_' + count) ;
    }
    
    private String formatIndexedName()
    {
        return count == 0 ? name : (name + '_' + count) ;
    }

    void setEndsLast( boolean endsLast )
    {
        this.endsLast = endsLast ;
    }

    boolean isStartsFirst()
    {
        return startsFirst ;
    }
    
    boolean isEndsLast()
    {
        return endsLast ;
    }
}
