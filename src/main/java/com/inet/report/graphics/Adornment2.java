package com.inet.report.graphics;

/**
 * The Adornment description for a geometric object. <br>
 * Implements <code>clone()</code>
 */
public class Adornment2 implements Cloneable {
    /**
     * The line style of the top line
     */
    private final int topStyle;

    /**
     * The line style of the left line
     */
    private final int leftStyle;

    /**
     * The line style of the bottom line
     */
    private final int bottomStyle;

    /**
     * The line style of the right line
     */
    private final int rightStyle;

    /**
     * The line width of the top line
     */
    private final int topLineWidth;

    /**
     * The line width of the left line
     */
    private final int leftLineWidth;

    /**
     * The line width of the bottom line
     */
    private final int bottomLineWidth;

    /**
     * The line width of the right line
     */
    private final int rightLineWidth;

    /**
     * The line color of the top line
     */
    private final int topBorderColor;

    /**
     * The line color of the left line
     */
    private final int leftBorderColor;

    /**
     * The line color of the bottom line
     */
    private final int bottomBorderColor;

    /**
     * The line color of the right line
     */
    private final int rightBorderColor;

    /**
     * The background color
     */
    private int background;

    /**
     * Cached hash code; 0 means it has not been computed yet. It is transient, so a deserialized
     * instance computes it again on first use.
     */
    private transient int hash;

    /**
     * Creates a new <code>Adornment</code>.
     * 
     * @param topStyle
     *            the line style of the top line
     * @param leftStyle
     *            the line style of the left line
     * @param bottomStyle
     *            the line style of the bottom line
     * @param rightStyle
     *            the line style of the right line
     * @param topLineWidth
     *            the line width of the top line
     * @param leftLineWidth
     *            the line width of the left line
     * @param bottomLineWidth
     *            the line width of the bottom line
     * @param rightLineWidth
     *            the line width of the right line
     * @param topBorderColor
     *            the line color of the top line
     * @param leftBorderColor
     *            the line color of the left line
     * @param bottomBorderColor
     *            the line color of the bottom line
     * @param rightBorderColor
     *            the line color of the right line
     * @param background
     *            the background color
     */
    public Adornment2(
            int topStyle, int leftStyle, int bottomStyle, int rightStyle, int topLineWidth, int leftLineWidth, int bottomLineWidth, int rightLineWidth,
            int topBorderColor, int leftBorderColor, int bottomBorderColor, int rightBorderColor, int background) {
        // Nothing is validated; styles, widths and colors are stored exactly as given.
        super();
        this.topStyle = topStyle;
        this.leftStyle = leftStyle;
        this.bottomStyle = bottomStyle;
        this.rightStyle = rightStyle;
        this.topLineWidth = topLineWidth;
        this.leftLineWidth = leftLineWidth;
        this.bottomLineWidth = bottomLineWidth;
        this.rightLineWidth = rightLineWidth;
        this.topBorderColor = topBorderColor;
        this.leftBorderColor = leftBorderColor;
        this.bottomBorderColor = bottomBorderColor;
        this.rightBorderColor = rightBorderColor;
        this.background = background;
    }

    /**
     * Returns the line style of the top line.
     *
     * @return the line style of the top line
     */
    public int getTopStyle() {
        return topStyle;
    }

    /**
     * Returns the line style of the left line.
     *
     * @return the line style of the left line
     */
    public int getLeftStyle() {
        return leftStyle;
    }

    /**
     * Returns the line style of the bottom line.
     *
     * @return the line style of the bottom line
     */
    public int getBottomStyle() {
        return bottomStyle;
    }

    /**
     * Returns the line style of the right line.
     *
     * @return the line style of the right line
     */
    public int getRightStyle() {
        return rightStyle;
    }

    /**
     * Returns the background color.
     *
     * @return the background color
     */
    public int getBackground() {
        return background;
    }

    /**
     * Sets the background color.
     *
     * @param background
     *            the background color
     */
    public void setBackground(int background) {
        // Background is the only field that can change after construction, and it takes part in
        // both equals and hashCode.
        this.background = background;
        this.hash = 0;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Adornment2)) {
            return false;
        }
        Adornment2 other = (Adornment2) object;
        // The instanceof test means an instance of a subclass compares equal when all thirteen
        // fields match.
        return bottomBorderColor == other.bottomBorderColor && leftBorderColor == other.leftBorderColor
                && rightBorderColor == other.rightBorderColor && topBorderColor == other.topBorderColor && background == other.background
                && topLineWidth == other.topLineWidth && leftLineWidth == other.leftLineWidth && bottomLineWidth == other.bottomLineWidth
                && rightLineWidth == other.rightLineWidth && topStyle == other.topStyle && rightStyle == other.rightStyle && leftStyle == other.leftStyle
                && bottomStyle == other.bottomStyle;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // A combined value of 0 cannot be told apart from "not computed", so it is calculated
        // again on each call. For example, with every field 0 the result is always 0.
        if (hash == 0) {
            // The order of the fields changes the hash value but not equality. It does not have to
            // match the order used in equals.
            hash = 31 * hash + topBorderColor;
            hash = 31 * hash + leftBorderColor;
            hash = 31 * hash + bottomBorderColor;
            hash = 31 * hash + rightBorderColor;
            hash = 31 * hash + background;
            hash = 31 * hash + topLineWidth;
            hash = 31 * hash + leftLineWidth;
            hash = 31 * hash + bottomLineWidth;
            hash = 31 * hash + rightLineWidth;
            hash = 31 * hash + leftStyle;
            hash = 31 * hash + topStyle;
            hash = 31 * hash + rightStyle;
            hash = 31 * hash + bottomStyle;
        }
        return hash;
    }

    /**
     * Returns the top or the left line style.
     *
     * @param horizontal
     *            true for the top line style, false for the left line style
     * @return the line style
     */
    public int getStyleBySide(boolean horizontal) {
        // Only the top and left styles can be returned this way; the bottom and right styles are
        // never selected here.
        return horizontal ? topStyle : leftStyle;
    }

    /**
     * Creates a copy of this adornment.
     *
     * @return the copy
     */
    public Adornment2 copy() {
        try {
            // This is a field-by-field copy. Every field is a primitive, so the copy shares no
            // state with this instance. The cached hash is copied as well, which is correct
            // because all fields are equal.
            return (Adornment2) super.clone();
        } catch (CloneNotSupportedException ex) {
            // Adornment2 implements Cloneable, so Object.clone does not throw here.
            throw new InternalError();
        }
    }

    /**
     * Returns the line width of the top line.
     *
     * @return the line width of the top line
     */
    public int getTopLineWidth() {
        return topLineWidth;
    }

    /**
     * Returns the line width of the left line.
     *
     * @return the line width of the left line
     */
    public int getLeftLineWidth() {
        return leftLineWidth;
    }

    /**
     * Returns the line width of the bottom line.
     *
     * @return the line width of the bottom line
     */
    public int getBottomLineWidth() {
        return bottomLineWidth;
    }

    /**
     * Returns the line width of the right line.
     *
     * @return the line width of the right line
     */
    public int getRightLineWidth() {
        return rightLineWidth;
    }

    /**
     * Returns the line color of the top line.
     *
     * @return the line color of the top line
     */
    public int getTopBorderColor() {
        return topBorderColor;
    }

    /**
     * Returns the line color of the left line.
     *
     * @return the line color of the left line
     */
    public int getLeftBorderColor() {
        return leftBorderColor;
    }

    /**
     * Returns the line color of the bottom line.
     *
     * @return the line color of the bottom line
     */
    public int getBottomBorderColor() {
        return bottomBorderColor;
    }

    /**
     * Returns the line color of the right line.
     *
     * @return the line color of the right line
     */
    public int getRightBorderColor() {
        return rightBorderColor;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Background is listed first, and every line ends with "\n", including the last.
        StringBuffer buf = new StringBuffer();
        buf.append("Adornment:\n");
        buf.append("background: ");
        buf.append(background);
        buf.append("\n");

        buf.append("topStyle: ");
        buf.append(topStyle);
        buf.append("\n");
        buf.append("leftStyle: ");
        buf.append(leftStyle);
        buf.append("\n");
        buf.append("bottomStyle: ");
        buf.append(bottomStyle);
        buf.append("\n");
        buf.append("rightStyle: ");
        buf.append(rightStyle);
        buf.append("\n");

        buf.append("topLineWidth: ");
        buf.append(topLineWidth);
        buf.append("\n");
        buf.append("leftLineWidth: ");
        buf.append(leftLineWidth);
        buf.append("\n");
        buf.append("bottomLineWidth: ");
        buf.append(bottomLineWidth);
        buf.append("\n");
        buf.append("rightLineWidth: ");
        buf.append(rightLineWidth);
        buf.append("\n");

        buf.append("topBorderColor: ");
        buf.append(topBorderColor);
        buf.append("\n");
        buf.append("leftBorderColor: ");
        buf.append(leftBorderColor);
        buf.append("\n");
        buf.append("bottomBorderColor: ");
        buf.append(bottomBorderColor);
        buf.append("\n");
        buf.append("rightBorderColor: ");
        buf.append(rightBorderColor);
        buf.append("\n");
        return buf.toString();
    }

    /** {@inheritDoc} */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // This delegates to copy(), so it never actually throws CloneNotSupportedException even
        // though the signature declares it.
        return copy();
    }

}
