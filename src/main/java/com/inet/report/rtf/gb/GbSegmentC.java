/*
 * A GBK CodePageRange from 0xA100 to 0xB000; the high byte of each bound is a lead byte.
 */
package com.inet.report.rtf.gb;

import com.inet.report.rtf.CodePageRange;

/**
 * GB 2312 / GBK (code page 936): the double byte codes with the lead bytes 0xA1 to 0xAF.
 */
public class GbSegmentC extends CodePageRange {

    /**
     * Creates the range.
     */
    public GbSegmentC() {
        super( "GBK", 0xA100, 0xB000 );
    }
}
