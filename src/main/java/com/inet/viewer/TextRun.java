package com.inet.viewer;

import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 *  Class to store information about a text render call together with the
 *  transform that maps it to device space.
 */

class TextRun {

    /**
     *  the underlying text layout instance.
     */
    private TextLayout textLayout;

    /**
     *  list of TextLayout instances.
     */
    private ArrayList layouts;

    /**
     *  x-position of the text start.
     */
    int x;

    /**
     *  y-position of the text start.
     */
    int y;

    /**
     *  Transform to be applied to the text.
     */
    private AffineTransform transform;

    /**
     *  the index of the run.
     */
    int runIndex;

    /**
     *  the text to be drawn.
     */
    String text;

    /**
     *  the character start value of this run.
     */
    int charStart;

    /**
     *  The type of layout.
     */
    private int layoutMode;

    /**
     *  Constructs a new TextRun.
     */
    TextRun(
        TextLayout textLayout, AffineTransform transform, int x, int y, int runIndex, String text, int charStart,
        int layoutMode) {
        this.textLayout = textLayout;
        this.x = x;
        this.y = y;
        this.transform = transform;
        this.runIndex = runIndex;
        this.text = text;
        this.charStart = charStart;
        this.layoutMode = layoutMode;
    }

    /**
     * Constructs a new TextRun from a list of text layouts.
     */
    TextRun(ArrayList layouts, AffineTransform transform, int x, int y, int runIndex, String text, int charStart,
            int layoutMode) {
        // Only layout mode 3 reads this list, and it indexes it by character position, so it needs
        // one TextLayout per character of text. The first element supplies ascent, descent and
        // leading.
        this.layouts = layouts;
        // An empty list fails here with IndexOutOfBoundsException.
        this.textLayout = (TextLayout)this.layouts.get(0);
        this.x = x;
        this.y = y;
        this.transform = transform;
        this.runIndex = runIndex;
        this.text = text;
        this.charStart = charStart;
        this.layoutMode = layoutMode;
    }

    /**
     * Compares two TextRun objects. This implementation uses the start
     * coordinates, the runIndex and the text of the TextRun instances.
     *
     * @param cmp the object to be compared.
     * @return true if both objects are equal.
     */
    @Override
    public boolean equals(Object cmp) {
        if (cmp instanceof TextRun) {
            TextRun other = (TextRun)cmp;
            // Equality uses x, y, runIndex and text only. The transform, layouts, charStart and
            // layoutMode take no part, and this.text must be non-null.
            return (this.x == other.x && this.y == other.y && this.runIndex == other.runIndex && this.text.equals(other.text));
        }
        return false;
    }

    int getLayoutMode() {
        return layoutMode;
    }

    /**
     * Empty text run instance.
     * */
    static final TextRun EMPTY = new TextRun((TextLayout)null, null, -1, -1, -1, null, 0, 0);

    /**
     * Returns the advance of this TextRun.
     *
     * @return the advance of this TextRun.
     */
    float getAdvance() {
        return offsetOf(text.length());
    }

    /**
     * Returns the offset of the character.
     *
     * @param index the index of the character.
     * @return the x-offset of the character at the specified index in the
     * text of this TextRun.
     */
    private float offsetOf(int index) {
        // Modes 1 and 2 simulate a layout where every character is as wide as ascent plus descent.
        // Mode 3 sums per-character advances. Any other mode measures the single TextLayout.
        if ((this.layoutMode == 2)
                || (this.layoutMode == 1)) {
            return uniformOffset(index);
        } else if (this.layoutMode == 3) {
            float offset = 0;
            for (int i = 0; i < index; i++) {
                offset += ((TextLayout)this.layouts.get(i)).getAdvance();
            }
            return offset;
        } else {
            // The width of the logical highlight covering characters 0 to index.
            return (float)this.textLayout.getLogicalHighlightShape(0, index).getBounds2D().getWidth();
        }
    }

    /**
     * Returns the ascent of this TextRun's text. This is the underlying
     * TextLayout's ascent.
     *
     * @return the ascent of this TextRun's text.
     */
    float getAscent() {
        return this.textLayout.getAscent();
    }

    /**
     * Returns the descent of this TextRun's text. This is the underlying
     * TextLayout's descent.
     *
     * @return the descent of this TextRun's text.
     */
    float getDescent() {
        return this.textLayout.getDescent();
    }

    /**
     * Returns the logical highlight shape of the range specifiec by the
     * begin and end offsets.
     *
     * @param begin the start index.
     * @param end the end index.
     * @return the logical highlight shape for the specified range, taking the
     * transform into account.
     */
    Shape getLogicalHighlightShape(int begin, int end) {
        // An empty range in modes 1 and 2 skips this branch and is measured by the TextLayout
        // branch below.
        if ((begin != end)
                && (this.layoutMode == 2
                    || this.layoutMode == 1)) {
            double h = getAscent() + getDescent() + this.textLayout.getLeading();

            // The width is end - begin character cells. The box spans one line height (ascent +
            // descent + leading) and ends half a descent below the baseline.
            return transform.createTransformedShape(new Rectangle2D.Double(uniformOffset(begin),
                -h + getDescent() / 2, uniformOffset(end - begin), h));
        } else if (this.layoutMode == 3) {
            double h = getAscent() + getDescent() + this.textLayout.getLeading();
            // widen the range by the preceding character
            if (begin > 0) {
                begin--;
            }
            float startX = offsetOf(begin);
            float endX = offsetOf(end);
            return transform.createTransformedShape(new Rectangle2D.Double(startX, -h + getAscent() / 2
                - this.textLayout.getLeading(), endX - startX, h));
        } else {
            Shape shape = this.textLayout.getLogicalHighlightShape(begin, end);
            if (this.layoutMode == 3) {
                AffineTransform at = AffineTransform.getTranslateInstance(0, getAscent() / 2 - getDescent());
                shape = at.createTransformedShape(shape);
            }
            return transform.createTransformedShape(shape);
        }
    }

    /**
     * Returns the TextLayout instance.
     *
     * @return this.textLayout.
     */
    TextLayout getTextLayout() {
        return this.textLayout;
    }

    /**
     * Returns the closest insertion index at the specified coordinates. Both
     * coordinates are to be interpreted relative to this TextRun.
     *
     * @param x the horizontal coordinate.
     * @param y the vertical coordinate.
     *
     * @return the closest insertion index.
     */
    public int hitTest(float x, float y) {
        if ((this.layoutMode == 2)
                || (this.layoutMode == 1)) {
            // Divides x by the cell width, rounds half up, then clamps to 0..text.length(); y is
            // ignored. With a cell of 12, x = 17 gives 1 and x = 19 gives 2.
            int chw = (int)((x / (getAscent() + getDescent())) + 0.5F);
            return Math.min(Math.max(chw, 0), text.length());
        } else if (this.layoutMode == 3) {
            int charIndex = 0;
            float middle = 0;
            // Moves past every character whose midpoint is at or left of x. The result is the
            // first character whose midpoint lies right of x, or text.length() when x is past all
            // of them.
            while (true) {
                if (charIndex >= this.text.length()) {
                    break;
                }
                middle = offsetOf(charIndex) + ((TextLayout)this.layouts.get(charIndex)).getAdvance()
                        / 2;
                if (middle > x) {
                    break;
                }
                charIndex++;
            }
            return charIndex;
        } else {
            // Delegates to TextLayout, which uses both coordinates.
            return this.textLayout.hitTestChar(x, y).getInsertionIndex();
        }
    }

    /**
     * Returns the offset of the character at the specified index in the
     * uniformly simulated layout.
     *
     * @param index the index of the character.
     * @return the offset of the specified character.
     */
    private float uniformOffset(int index) {
        // With ascent 10 and descent 2, each cell is 12 wide, so index 3 lies at offset 36.
        return (this.textLayout.getAscent() + this.textLayout.getDescent()) * index;
    }

    AffineTransform getTransform() {
        return this.transform;
    }
}
