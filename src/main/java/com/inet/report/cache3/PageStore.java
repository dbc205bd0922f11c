/*
 * Declares a store for rendered output held as byte arrays: numbered pages, numbered fonts and one
 * group tree, each with get, set or add, plus counts, finish calls for pages and fonts, a
 * page-limit query, clear and stop.
 */
package com.inet.report.cache3;

public interface PageStore {

    int getPageCount();

    void clear();
    
    byte[] getPageData(int pageNo);
    
    byte[] getGroupTree();

    void setGroupTree2(byte[] data) throws IllegalStateException;

    void setPageData2(byte[] data, int pageNo) throws IllegalStateException;

    void addPage2(byte[] data) throws IllegalStateException;

    void setFontTree(byte[] fontTree) throws IllegalStateException;

    void stop();

    void addFont(byte[] fontData) throws IllegalStateException;
    
    void setFontData2(byte[] data, int fontNo) throws IllegalStateException;
    
    byte[] getFontData(int fontNo);
    
    int getFontCount();
    
    void finishPages();
    
    boolean isPageLimitExceeded();
    
    void finishFonts();
}
