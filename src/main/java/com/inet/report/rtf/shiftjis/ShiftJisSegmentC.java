/*
 * A windows-31j CodePageRange from 0xE000 to 0xF000, the lead byte carried in the high byte of
 * each bound.
 */
package com.inet.report.rtf.shiftjis;

import com.inet.report.rtf.CodePageRange;

/**
 * Shift JIS (code page 932): the double byte codes with the lead bytes 0xE0 to 0xEF.
 */
public class ShiftJisSegmentC extends CodePageRange {

    /**
     * Creates the range.
     */
    public ShiftJisSegmentC() {
        super( "windows-31j", 0xE000, 0xF000 );
    }
}
