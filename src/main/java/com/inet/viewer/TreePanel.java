package com.inet.viewer;

/**
 * The tab pane of a report viewer with the pages beside the report, for example the group tree and the search.
 */
public interface TreePanel extends HasComponent {

    /**
     * Adds a page at the end.
     * @param name the name of the page
     * @param view the page
     */
    public void addPage( String name, Searchable view );

    /**
     * Removes a page.
     * @param index the index of the page
     */
    public void removePage( int index );

    /**
     * @return the count of pages
     */
    public int getPageCount();

    /**
     * @param name the name of a page
     * @return the index of the page with the name, or -1
     */
    public int indexOfPage( String name );

    /**
     * Selects a page.
     * @param index the index of the page
     */
    public void selectPage( int index );

    /**
     * @param visible whether the tab pane is shown
     */
    public void setVisible( boolean visible );

    /**
     * @return whether the tab pane is shown
     */
    public boolean isVisible();
}
