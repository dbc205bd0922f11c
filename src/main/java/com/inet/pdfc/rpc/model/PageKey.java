package com.inet.pdfc.rpc.model;

import com.inet.annotations.JsonData;

/**
 * Key for a specific page.
 */
@JsonData
public class PageKey {

    private int pageIndex;

    private boolean first;

    /**
     * @param key the string key in the form "page-&lt;index&gt;-&lt;first&gt;"
     */
    public PageKey(String key) {
        // The index sits in field 1 and the flag in field 2. A negative index adds a field, so
        // "page--1-true" fails to parse. Any flag text other than "true" (ignoring case) gives
        // false.
        String[] split = key.split("-");
        pageIndex = Integer.parseInt(split[1]);
        first = Boolean.parseBoolean(split[2]);
    }

    /**
     * @param pageIndex the page index
     * @param first whether the page belongs to the first document
     */
    public PageKey(int pageIndex, boolean first) {
        this.pageIndex = pageIndex;
        this.first = first;
    }

    /**
     * @return the pageIndex
     */
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * @return the first
     */
    public boolean isFirst() {
        return first;
    }

    /**
     * @return as string
     */
    public String getStringKey() {
        return "page-" + pageIndex + "-" + first;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PageKey)) {
            return false;
        }
        PageKey pkey = (PageKey)obj;
        return pkey.first == first && pkey.pageIndex == pageIndex;
    }

    @Override
    public int hashCode() {
        // The 100000 offset keeps first and second document pages apart for indices below 100000.
        // Larger indices may collide, but equals still tells them apart.
        return (first ? 100000 : 0) + pageIndex;
    }

    @Override
    public String toString() {
        return getStringKey();
    }

}
