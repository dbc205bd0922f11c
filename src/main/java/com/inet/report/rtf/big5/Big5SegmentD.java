/*
 * A Big5 CodePageRange from 0xB000 to 0xC000; the high byte of each bound is a lead byte.
 */
package com.inet.report.rtf.big5;

import com.inet.report.rtf.CodePageRange;

/**
 * Big5 (code page 950): the double byte codes with the lead bytes 0xB0 to 0xBF.
 */
public class Big5SegmentD extends CodePageRange {

    /**
     * Creates the range.
     */
    public Big5SegmentD() {
        super( "Big5", 0xB000, 0xC000 );
    }
}
