/*
 * Holds eight integer settings: the styles of the four sides, the line width, the ellipse width
 * and height, and the shadow. They are filled either field by field after the empty constructor or
 * all at once through the full one.
 */
package com.inet.viewer;

/**
 * Java representation for the Adornment structure
 * 
 */
class Adornment {
	int leftStyle;
	int rightStyle;
	int topStyle;
	int bottomStyle;
	int lineWidth;
	int ellipseWidth;
	int ellipseHeight;
	int shadow;
	
	Adornment() {}

	Adornment(int leftStyle, int rightStyle, int topStyle, int bottomStyle, int lineWidth, int ellipseWidth, int ellipseHeight, int shadow) {
		this.leftStyle = leftStyle;
		this.rightStyle = rightStyle;
		this.topStyle = topStyle;
		this.bottomStyle = bottomStyle;
		this.lineWidth = lineWidth;
		this.ellipseWidth = ellipseWidth;
		this.ellipseHeight = ellipseHeight;
		this.shadow = shadow;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
    public String toString() {
		// The text ends in a newline, so several adornments printed one after another each take
		// their own line.
		return "Adornment [leftStyle="+leftStyle+", rightStyle="+rightStyle+", topStyle="+topStyle+", bottomStyle="+bottomStyle+", lineWidth="+lineWidth+", ellipseWidth="+ellipseWidth+", ellipseHeight="+ellipseHeight+", shadow="+shadow+"]\n";
	}
}
