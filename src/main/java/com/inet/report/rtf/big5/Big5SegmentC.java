/*
 * A Big5 CodePageRange from 0xA400 to 0xB000; the high byte of each bound is a lead byte.
 */
package com.inet.report.rtf.big5;

import com.inet.report.rtf.CodePageRange;

/**
 * Big5 (code page 950): the double byte codes with the lead bytes 0xA4 to 0xAF.
 */
public class Big5SegmentC extends CodePageRange {

    /**
     * Creates the range.
     */
    public Big5SegmentC() {
        super( "Big5", 0xA400, 0xB000 );
    }
}
