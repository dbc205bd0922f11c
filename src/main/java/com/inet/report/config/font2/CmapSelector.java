/*
 * Stores the platform, encoding and offset entries of a font's character-mapping table, added in
 * file order through addSubtable, and lets selectSubtable pick one by a fixed preference list
 * searched with findSubtable.
 */
package com.inet.report.config.font2;

import com.inet.report.ReportHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * Class {@link com.inet.report.config.font2.CmapSelector CmapSelector} chooses character mapping subtable.
*/
public class CmapSelector {
    private CmapSubtable selected;
    private List<CmapSubtable> subtables = new LinkedList<CmapSubtable>();

    void addSubtable( int platformId, int encodingId, int offset ) {
        subtables.add( new CmapSubtable( platformId, encodingId, offset ) );
    }

    /**
     * The first entry in insertion order with a matching platform wins; UNSET_INDEX as encoding
     * accepts any encoding, so with (0,3) added before (0,4) the call (0, UNSET_INDEX) returns
     * (0,3).
     */
    private CmapSubtable findSubtable( int platformId, int encodingId ) {
        for( CmapSubtable subtable : subtables ) {
            if( subtable.getPlatformId() == platformId
                    && ( encodingId == CmapSubtable.UNSET_INDEX || encodingId == subtable.getEncodingId() ) ) {
                return subtable;
            }
        }
        return null;
    }

    CmapSubtable selectSubtable() {
        if( selected != null ) {
            return selected;
        }
        // Tried in order: platform 3 encoding 1, then 3/0, then 1/0, then platform 0 with any
        // encoding.
        CmapSubtable subtable = findSubtable(3, 1);
        if( subtable == null ) {
            subtable = findSubtable(3, 0);
            if( subtable == null ) {
                subtable = findSubtable(1, 0);
                if( subtable == null ) {
                    subtable = findSubtable(0, CmapSubtable.UNSET_INDEX);
                    if( subtable == null ) {
                        // Nothing matched: each entry is logged as unsupported and null is
                        // returned; an empty list returns null with nothing logged.
                        for( CmapSubtable unsupported : subtables ) {
                            ReportHelper.error("character mapping with platformID " + unsupported.getPlatformId()
                                    + ", and specific encoding " + unsupported.getEncodingId() + " is not supported" );
                        }
                    }
                }
            }
        }
        return subtable;
    }
}
