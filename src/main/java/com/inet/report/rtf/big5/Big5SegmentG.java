/*
 * A Big5 CodePageRange from 0xE800 to 0xFA00; the high byte of each bound is a lead byte.
 */
package com.inet.report.rtf.big5;

import com.inet.report.rtf.CodePageRange;

/**
 * Big5 (code page 950): the double byte codes with the lead bytes 0xE8 to 0xF9.
 */
public class Big5SegmentG extends CodePageRange {

    /**
     * Creates the range.
     */
    public Big5SegmentG() {
        super( "Big5", 0xE800, 0xFA00 );
    }
}
