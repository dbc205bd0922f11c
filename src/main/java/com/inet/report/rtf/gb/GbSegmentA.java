/*
 * A CodePageRange for the Java charset GBK bounded by 0x0000 and 0x0080, the single byte codes.
 */
package com.inet.report.rtf.gb;

import com.inet.report.rtf.CodePageRange;

/**
 * GB 2312 / GBK (code page 936): the ASCII codes.
 */
public class GbSegmentA extends CodePageRange {

    /**
     * Creates the range.
     */
    public GbSegmentA() {
        super( "GBK", 0x0000, 0x0080 );
    }
}
