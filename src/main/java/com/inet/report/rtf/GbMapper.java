/*
 * Maps characters for the GB2312 charset through six segment tables passed to CharsetMapper.
 */
package com.inet.report.rtf;

import com.inet.report.rtf.gb.GbSegmentA;
import com.inet.report.rtf.gb.GbSegmentB;
import com.inet.report.rtf.gb.GbSegmentC;
import com.inet.report.rtf.gb.GbSegmentD;
import com.inet.report.rtf.gb.GbSegmentE;
import com.inet.report.rtf.gb.GbSegmentF;

public class GbMapper extends CharsetMapper {

	
	
	/**
	 * The first segment in this order whose limit exceeds a character handles it.
	 */
	private static final CharRange[] ranges3 = { new GbSegmentA(), new GbSegmentB(), new GbSegmentC(), new GbSegmentD(), new GbSegmentE(), new GbSegmentF() };

	public GbMapper() {
		super(ranges3);
	}

}
