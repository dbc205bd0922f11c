package com.inet.pdfc.results;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a whole comparison: a name plus the page results in insertion order.
 */
@Deprecated
public class ReportResult implements IReportResult
{
    private List<IPageResult> pageResults;

    private final String name;

    /**
     * Constructor
     * 
     * @param name a String representing the name of this result
     */
    public ReportResult( String name )
    {
        // This constructor starts with a fresh, empty list of its own.
        this.pageResults = new ArrayList<IPageResult>();
        this.name = name;
    }

    /**
     * Constructor
     * 
     * @param name a String representing the name of this result
     * @param pageResults a list full of pageResults
     */
    public ReportResult( String name, List<IPageResult> pageResults )
    {
        this.name = name;
        // The given list is kept as is, so add() appends to the caller's list. A null list makes
        // add() throw NullPointerException, and an unmodifiable one makes it throw
        // UnsupportedOperationException.
        this.pageResults = pageResults;
    }

    /**
     * getter for pageResults
     * 
     * @return a List<IPageResult> containing the results of each page
     *          of the compared documents
     */
    @Override
    public List<IPageResult> getPageResults()
    {
        return pageResults;
    }

    /**
     * adds a page result to this' list
     * 
     * @param pageResult a IPageResult containing results of a page of the compared documents
     */
    @Override
    public void add( IPageResult pageResult )
    {
        pageResults.add( pageResult );
    }

    /**
     * getter for the name
     * 
     * @return name a String representing the name of this result
     */
    @Override
    public String getName()
    {
        return name;
    }

}
