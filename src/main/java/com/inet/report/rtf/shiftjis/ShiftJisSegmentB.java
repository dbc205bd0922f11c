/*
 * A windows-31j CodePageRange from 0x8100 to 0xA000, the lead byte carried in the high byte of
 * each bound.
 */
package com.inet.report.rtf.shiftjis;

import com.inet.report.rtf.CodePageRange;

/**
 * Shift JIS (code page 932): the double byte codes with the lead bytes 0x81 to 0x9F.
 */
public class ShiftJisSegmentB extends CodePageRange {

    /**
     * Creates the range.
     */
    public ShiftJisSegmentB() {
        super( "windows-31j", 0x8100, 0xA000 );
    }
}
