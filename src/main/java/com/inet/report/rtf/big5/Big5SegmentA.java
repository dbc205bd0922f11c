/*
 * A CodePageRange for the Java charset Big5 bounded by 0x0000 and 0x0080, the single byte codes.
 */
package com.inet.report.rtf.big5;

import com.inet.report.rtf.CodePageRange;

/**
 * Big5 (code page 950): the ASCII codes.
 */
public class Big5SegmentA extends CodePageRange {

    /**
     * Creates the range.
     */
    public Big5SegmentA() {
        super( "Big5", 0x0000, 0x0080 );
    }
}
