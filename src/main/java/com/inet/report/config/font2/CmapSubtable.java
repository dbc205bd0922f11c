/*
 * Value holder for one character-mapping entry: its platform id, its encoding id and the offset
 * given for it in the table.
 */
package com.inet.report.config.font2;

/**
 * Class {@link com.inet.report.config.font2.CmapSubtable CmapSubtable} contains only information about character mapping table.
 */
public class CmapSubtable {
    /**
     * Passed as the encoding to CmapSelector.findSubtable to match an entry of any encoding.
     */
    public static final int UNSET_INDEX = -1;

    private int platformId;
    private int encodingId;
    private int offset;

    CmapSubtable( int platformId, int encodingId, int offset ) {
        this.platformId = platformId;
        this.encodingId = encodingId;
        this.offset = offset;
    }

    int getPlatformId() {
        return platformId;
    }

    int getEncodingId() {
        return encodingId;
    }

    int getOffset() {
        return offset;
    }
}
