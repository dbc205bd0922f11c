/*
 * A GBK CodePageRange from 0xE000 to 0xFF00; the high byte of each bound is a lead byte.
 */
package com.inet.report.rtf.gb;

import com.inet.report.rtf.CodePageRange;

/**
 * GB 2312 / GBK (code page 936): the double byte codes with the lead bytes 0xE0 to 0xFE.
 */
public class GbSegmentF extends CodePageRange {

    /**
     * Creates the range.
     */
    public GbSegmentF() {
        super( "GBK", 0xE000, 0xFF00 );
    }
}
