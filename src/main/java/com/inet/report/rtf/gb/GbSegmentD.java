/*
 * A GBK CodePageRange from 0xB000 to 0xC800; the high byte of each bound is a lead byte.
 */
package com.inet.report.rtf.gb;

import com.inet.report.rtf.CodePageRange;

/**
 * GB 2312 / GBK (code page 936): the double byte codes with the lead bytes 0xB0 to 0xC7.
 */
public class GbSegmentD extends CodePageRange {

    /**
     * Creates the range.
     */
    public GbSegmentD() {
        super( "GBK", 0xB000, 0xC800 );
    }
}
