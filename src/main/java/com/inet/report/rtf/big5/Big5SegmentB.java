/*
 * A Big5 CodePageRange whose bounds 0xA100 and 0xA400 carry the lead byte in their high byte.
 */
package com.inet.report.rtf.big5;

import com.inet.report.rtf.CodePageRange;

/**
 * Big5 (code page 950): the symbols, lead bytes 0xA1 to 0xA3.
 */
public class Big5SegmentB extends CodePageRange {

    /**
     * Creates the range.
     */
    public Big5SegmentB() {
        super( "Big5", 0xA100, 0xA400 );
    }
}
