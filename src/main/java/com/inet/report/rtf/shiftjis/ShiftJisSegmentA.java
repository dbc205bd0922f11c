/*
 * A CodePageRange for windows-31j, the Java charset for code page 932, bounded by 0x0000 and
 * 0x0080.
 */
package com.inet.report.rtf.shiftjis;

import com.inet.report.rtf.CodePageRange;

/**
 * Shift JIS (code page 932): the ASCII codes.
 */
public class ShiftJisSegmentA extends CodePageRange {

    /**
     * Creates the range.
     */
    public ShiftJisSegmentA() {
        super( "windows-31j", 0x0000, 0x0080 );
    }
}
