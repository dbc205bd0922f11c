/*
 * Contract for a report's data source: title and location, per-page data and page count as byte
 * arrays, export chunks, the group tree, search results, font data and string properties, plus
 * copying, stopping and cache-timeout reset. The three flags are distinct powers of two, so they
 * can be combined with bitwise OR.
 */
package com.inet.viewer;

import java.util.Properties;

public interface ReportDocument {
    
    public final static int FLAG_ONE = 1;
    public final static int FLAG_TWO = 2;
    public final static int FLAG_FOUR = 4;

    public void setReportTitle(String title);

    public String getReportTitle();

    public void setReportLocation(String location);

    public String getReportLocation();

    /**
     * Page content is exchanged as raw byte arrays; most data methods may throw ReportException.
     */
    public byte[] getPageData(int page) throws ReportException;

    public int getPageCount() throws ReportException;

    // should check if data limit was exceeded
    public boolean isPageLimitExceeded() throws ReportException;
    
    /**
     * Export data is pulled chunk by chunk; getExportChunkCount takes the export settings as
     * Properties.
     */
    public byte[] getNextExportChunk() throws ReportException;
    
    public int getExportChunkCount(Properties settings) throws ReportException;

    public byte[] getGroupTree() throws ReportException;

    public byte[] refreshPageData(int page) throws ReportException;

    public void setReportProperty(String property, String value);

    public String getReportProperty(String id);

    public Properties getProperties();

    public void setPromptOnRefresh(boolean b);

    public boolean isPromptOnRefresh();

    public ReportDocument getCopy();

    public void stop();

    public byte[] search(String text, int sensitive, int page);

    public byte[] getFontData(int fontId);

    public void resetServerCacheTimeout();

}
