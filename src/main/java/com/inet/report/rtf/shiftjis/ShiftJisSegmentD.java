/*
 * A windows-31j CodePageRange from 0x0080 to 0x0100, codes written as one byte with no lead byte.
 */
package com.inet.report.rtf.shiftjis;

import com.inet.report.rtf.CodePageRange;

/**
 * Shift JIS (code page 932): the single byte codes from 0x80, the half width katakana.
 */
public class ShiftJisSegmentD extends CodePageRange {

    /**
     * Creates the range.
     */
    public ShiftJisSegmentD() {
        super( "windows-31j", 0x0080, 0x0100 );
    }
}
