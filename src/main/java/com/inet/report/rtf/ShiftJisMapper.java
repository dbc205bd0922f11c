/*
 * Maps characters for the Shift JIS charset through six segment tables passed to CharsetMapper.
 */
package com.inet.report.rtf;

import com.inet.report.rtf.shiftjis.ShiftJisSegmentA;
import com.inet.report.rtf.shiftjis.ShiftJisSegmentB;
import com.inet.report.rtf.shiftjis.ShiftJisSegmentC;
import com.inet.report.rtf.shiftjis.ShiftJisSegmentD;
import com.inet.report.rtf.shiftjis.ShiftJisSegmentE;
import com.inet.report.rtf.shiftjis.ShiftJisSegmentF;

public class ShiftJisMapper extends CharsetMapper {

	
	
	/**
	 * D sits before B and C; the first range whose limit exceeds a character answers, so this
	 * order picks the table.
	 */
	private static final CharRange[] ranges2 = { new ShiftJisSegmentA(), new ShiftJisSegmentD(), new ShiftJisSegmentB(), new ShiftJisSegmentC(), new ShiftJisSegmentE(), new ShiftJisSegmentF() };
	
	public ShiftJisMapper() {
		super(ranges2);
	}
	
}
