/*
 * A Big5 CodePageRange from 0xC000 to 0xD000; the high byte of each bound is a lead byte.
 */
package com.inet.report.rtf.big5;

import com.inet.report.rtf.CodePageRange;

/**
 * Big5 (code page 950): the double byte codes with the lead bytes 0xC0 to 0xCF.
 */
public class Big5SegmentE extends CodePageRange {

    /**
     * Creates the range.
     */
    public Big5SegmentE() {
        super( "Big5", 0xC000, 0xD000 );
    }
}
