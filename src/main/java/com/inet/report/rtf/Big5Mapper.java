/*
 * Maps characters for the Big5 charset by giving CharsetMapper seven segment tables, which lookups
 * try in array order.
 */
package com.inet.report.rtf;

import com.inet.report.rtf.big5.Big5SegmentA;
import com.inet.report.rtf.big5.Big5SegmentB;
import com.inet.report.rtf.big5.Big5SegmentC;
import com.inet.report.rtf.big5.Big5SegmentD;
import com.inet.report.rtf.big5.Big5SegmentE;
import com.inet.report.rtf.big5.Big5SegmentF;
import com.inet.report.rtf.big5.Big5SegmentG;

/**
 * big5 code page 950
 */
public class Big5Mapper extends CharsetMapper {

	
	/**
	 * Order matters: the first segment whose limit exceeds a character answers for it.
	 */
	private static final CharRange[] ranges4 = { new Big5SegmentA(), new Big5SegmentB(), new Big5SegmentC(), new Big5SegmentD(), new Big5SegmentE(), new Big5SegmentF(), new Big5SegmentG() };
	
	public Big5Mapper() {
		super(ranges4);
	}

	

}
