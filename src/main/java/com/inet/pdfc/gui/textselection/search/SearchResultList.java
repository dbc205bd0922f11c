package com.inet.pdfc.gui.textselection.search;

import com.inet.pdfc.gui.textselection.SelectableTextInfo;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of {@link SelectableTextInfo} that belong to the same hit of the search.
 */
public class SearchResultList extends ArrayList<SelectableTextInfo>
{

    /**
     * Starts at 0. No bounds check is done against the list size.
     */
    private int selectedIndex;

    private boolean left;

    /**
     * The page of this hit. When painting, it selects the horizontal page offset in the viewer.
     */
    private int pageIndex;

    /**
     * Create a new list that belongs to the page specified by side and page index.
     * 
     * @param items the items to initially add
     * @param left if this result belongs to the left file
     * @param pageIndex the index of the page
     */
    public SearchResultList( Collection<? extends SelectableTextInfo> items, boolean left, int pageIndex )
    {
        // Holds the parts of one hit. Painting reads the side and position from element 0, so it
        // must not be empty.
        super( items );
        this.left = left;
        this.pageIndex = pageIndex;
    }

    /**
     * @return the selectedIndex
     */
    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * @param selectedIndex the selectedIndex to set
     */
    public void setSelectedIndex( int selectedIndex )
    {
        this.selectedIndex = selectedIndex;
    }

    /**
     * @return the left
     */
    protected boolean isLeft()
    {
        return left;
    }

    /**
     * @return the pageIndex
     */
    protected int getPageIndex()
    {
        return pageIndex;
    }

}
