/*
 * A Big5 CodePageRange from 0xD000 to 0xE800; the high byte of each bound is a lead byte.
 */
package com.inet.report.rtf.big5;

import com.inet.report.rtf.CodePageRange;

/**
 * Big5 (code page 950): the double byte codes with the lead bytes 0xD0 to 0xE7.
 */
public class Big5SegmentF extends CodePageRange {

    /**
     * Creates the range.
     */
    public Big5SegmentF() {
        super( "Big5", 0xD000, 0xE800 );
    }
}
