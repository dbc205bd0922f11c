/*
 * A GBK CodePageRange from 0x8100 to 0xA100; the high byte of each bound is a lead byte.
 */
package com.inet.report.rtf.gb;

import com.inet.report.rtf.CodePageRange;

/**
 * GB 2312 / GBK (code page 936): the double byte codes with the lead bytes 0x81 to 0xA0.
 */
public class GbSegmentB extends CodePageRange {

    /**
     * Creates the range.
     */
    public GbSegmentB() {
        super( "GBK", 0x8100, 0xA100 );
    }
}
