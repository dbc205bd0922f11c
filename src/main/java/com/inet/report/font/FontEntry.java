package com.inet.report.font;

/**
 * Font table entry, stored under the key "f" plus the font number.
 */
public class FontEntry {

	private String name;

	private int charset;

	/**
	 * @param name name of the font
	 * @param charset the charset
	 */
	FontEntry( String name, int charset ) {
		this.name = name;
		this.charset = charset;
	}

	String getFontName() {
		return name;
	}

	int getCharset() {
		return charset;
	}

}
