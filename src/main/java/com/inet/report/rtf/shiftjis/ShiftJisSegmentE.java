/*
 * A windows-31j CodePageRange from 0xF000 to 0xFA00, the lead byte carried in the high byte of
 * each bound.
 */
package com.inet.report.rtf.shiftjis;

import com.inet.report.rtf.CodePageRange;

/**
 * Shift JIS (code page 932): the double byte codes with the lead bytes 0xF0 to 0xF9.
 */
public class ShiftJisSegmentE extends CodePageRange {

    /**
     * Creates the range.
     */
    public ShiftJisSegmentE() {
        super( "windows-31j", 0xF000, 0xFA00 );
    }
}
