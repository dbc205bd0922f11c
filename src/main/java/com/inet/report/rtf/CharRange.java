package com.inet.report.rtf;

public abstract class CharRange {
	
	static final char NONE = (char)-1;
	
	private int minCode;
	private int limit;
	private char[] table;
	

	public CharRange(int minCode, int limit, char[] table) {
		this.minCode = minCode;
		this.limit = limit;
		this.table = table;
	}

	/** check if this range covers the c
	 * @param c
	 * @return true if c is covered by this range
	 */
	public boolean covers(char c) {
		// Only the exclusive upper bound is checked; chars below minCode count as covered and then
		// map to NONE.
		if (c < limit) {
			return true;
		}
		return false;
	}
	
	
	char mapChar(char c) {
		if (c < minCode) return NONE;
		// The table is indexed from minCode: with minCode 100, c 105 reads table[5].
		return table[c - minCode];
	}

}
