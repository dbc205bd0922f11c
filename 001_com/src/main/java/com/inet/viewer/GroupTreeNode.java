package com.inet.viewer;

/**
 * A node of the grouptree. It holds font and alignment settings and
 * metrics fields.
 */
public class GroupTreeNode {

	//@IgnoreLocalization
	public static final GroupTreeNode EMPTY = new GroupTreeNode();

	/**
	 * The horizontal alignment
	 */
	private byte alignX;
	
	/**
	 * The vertical alignment
	 */
	private byte alignY;
	
	/**
	 * The line spacing
	 */
	private int lineSpacing;
	
	/**
	 * The font family
	 */
	private String fontFamily;
	
	/**
	 * The font name
	 */
	private String fontName;

	/**
	 * The horizontal scale factor
	 */
	private float scaleX;
	
	/**
	 * The vertical scale factor
	 */
	private float scaleY;
	
	/**
	 * The horizontal clip
	 */
	private int clipX;
	
	/**
	 * The vertical clip
	 */
	private int clipY;

	
	public void setStyle(byte alignX, byte alignY, int lineSpacing, String fontFamily, String fontName) {
		this.alignX = alignX;
		this.alignY = alignY;
		this.lineSpacing = lineSpacing;
		this.fontFamily = fontFamily;
		this.fontName = fontName;
	}

	
	public void setMetrics(float scaleX, float scaleY, int clipX, int clipY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.clipX = clipX;
		this.clipY = clipY;
	}
	

	public byte getAlignX() {
		return alignX;
	}
	
	public byte getAlignY() {
		return alignY;
	}
	
	public int getLineSpacing() {
		return lineSpacing;
	}
	
	public String getFontFamily() {
		return fontFamily;
	}
	
	public String getFontName() {
		return fontName;
	}

	@Override
	public String toString() {
		return fontName;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public int getClipX() {
		return clipX;
	}

	public int getClipY() {
		return clipY;
	}

}
