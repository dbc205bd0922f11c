package com.inet.pdfc.parser;

import com.inet.annotations.InternalApi;

import java.util.HashMap;

/**
 * Representation of the Meta hOCR html section
 *
 */
@InternalApi
public class Meta {

    private HashMap<String, String> metaMap = new HashMap<String, String>();

    /**
     * Get metaMap
     *
     * @return {@link #metaMap}
     */
    public HashMap<String, String> getMetaMap() {
        // Returns the live map, so changes by callers alter this Meta.
        return metaMap;
    }

    /**
     * Add new meta attribute
     *
     * @param key String descriptor
     * @param content String content
     */
    public void addMeta( String key, String content ) {
        // A repeated key replaces its earlier content instead of adding another.
        metaMap.put( key, content );
    }
}
