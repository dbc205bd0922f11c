package com.inet.report;

/**
 * This interface defines styles for lines.
 */
public interface LineStyles
{

	/**
	 * No line.
	 */
	public int LINE_STYLE_NONE = 0;

	/**
	 * Single thin line.
	 */
	public int LINE_STYLE_SINGLE = 1;

	/**
	 * Double thin line.
	 */
	public int LINE_STYLE_DOUBLE = 2;

	/**
	 * A series of strokes and gaps.
	 */
	public int LINE_STYLE_DASHED = 3;

	/**
	 * A series of dot spaces.
	 */
	public int LINE_STYLE_DOTTED = 4;

}
