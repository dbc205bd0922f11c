/*
 * A windows-31j CodePageRange from 0xFA00 to 0xFD00, the lead byte carried in the high byte of
 * each bound.
 */
package com.inet.report.rtf.shiftjis;

import com.inet.report.rtf.CodePageRange;

/**
 * Shift JIS (code page 932): the double byte codes with the lead bytes 0xFA to 0xFC.
 */
public class ShiftJisSegmentF extends CodePageRange {

    /**
     * Creates the range.
     */
    public ShiftJisSegmentF() {
        super( "windows-31j", 0xFA00, 0xFD00 );
    }
}
