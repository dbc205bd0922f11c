/*
 * Search contract on top of Searchable: run a search, highlight one match by page and result
 * number, and clear it, with access to the searched document.
 */
package com.inet.viewer;

import com.inet.viewer.messages.Messages;

public interface SearchController extends Searchable {

    public static final int NOT_FOUND = -1;
    /**
     * Resolved through Messages once, when the interface is first initialized.
     */
    public final static String SEARCH_TEXT = Messages.getMsg("search"); //$NON-NLS-1$

    public void search(String caption, String searchTerm, String flags, SearchHit resultsOut[]);

    public void highlightMatch(int page_number, long result_number);

    public void clearSearch();

    /**
     * @return the report document to search in
     */
    public ReportDocument getReportData();

}
