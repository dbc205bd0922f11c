/*
 * A GBK CodePageRange from 0xC800 to 0xE000; the high byte of each bound is a lead byte.
 */
package com.inet.report.rtf.gb;

import com.inet.report.rtf.CodePageRange;

/**
 * GB 2312 / GBK (code page 936): the double byte codes with the lead bytes 0xC8 to 0xDF.
 */
public class GbSegmentE extends CodePageRange {

    /**
     * Creates the range.
     */
    public GbSegmentE() {
        super( "GBK", 0xC800, 0xE000 );
    }
}
