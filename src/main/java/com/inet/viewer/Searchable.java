package com.inet.viewer;

/**
 * A page of the tab pane beside the report pages, for example the group tree or the search. It gets the report
 * document of the viewer.
 */
public interface Searchable extends HasComponent {

    /**
     * Sets the report document of the page.
     * @param model the report document
     */
    public void setModel( ReportDocument model );

    /**
     * Reloads the page after the report has been reloaded.
     */
    public void reload();

    /**
     * Reports an error of the page to the viewer.
     * @param t the error
     */
    public void reportError( Throwable t );

    /**
     * @return the name of the page
     */
    public String getName();
}
