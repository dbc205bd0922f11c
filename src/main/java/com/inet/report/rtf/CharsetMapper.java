/*
 * Converts characters for an RTF font charset through an ordered array of CharRange tables.
 * forCharset creates one mapper per supported charset on first request and reuses it, returning
 * null for 0 or, after reporting an error, for unknown values. mapChar gives the answering range's
 * result or CharRange.NONE.
 */
package com.inet.report.rtf;

import com.inet.report.ReportHelper;

public abstract class CharsetMapper {
	
	
	public static final int CHARSET_SHIFTJIS = 128;
	public static final int CHARSET_BIG5 = 136;
	public static final int CHARSET_GB2312 = 134;
	
	private final CharRange[] ranges;
	
	CharsetMapper(CharRange[] ranges) {
		this.ranges = ranges;
	}

	
	private static ShiftJisMapper shiftJisMapper;
	private static GbMapper gbMapper;
	private static Big5Mapper big5Mapper;
	
	public static CharsetMapper forCharset(int charset) {
		switch (charset) {
		case 0:
			break;
		case CHARSET_SHIFTJIS:
			if (shiftJisMapper == null) shiftJisMapper = new ShiftJisMapper();
			return shiftJisMapper;
		case CHARSET_GB2312:
			if (gbMapper == null) gbMapper = new GbMapper();
			return gbMapper;
		case CHARSET_BIG5:
			if (big5Mapper == null) big5Mapper = new Big5Mapper();
			return big5Mapper;
		default:
			ReportHelper.error("fcharset not implemented");
			break;
		}
		
		return null;
	}

	/** map a single char
	 * @return char or CharRange.NONE if not mapable
	 */
	public char mapChar(char c) {
		
		// covers only tests the upper limit, so the first range whose limit exceeds c decides,
		// even when it then returns NONE for c below its minCode.
		for (int i = 0; i < ranges.length; i++) {
			CharRange r = ranges[i];
			if (r.covers(c)) {
				return r.mapChar(c);
			}
		}
		
		return CharRange.NONE;
	}
}
