package com.inet.report.font;

import com.inet.report.AreaPairRenderer;
import com.inet.report.GroupNumberField;
import com.inet.report.ReportElement;
import com.inet.report.TextElement;
import com.inet.report.TextOrientable;

import java.util.ArrayList;

/**
 * This class implements a layout-handler within an object. It computes the height of the lines placed into the object.
 */
public final class ObjectBoxLayout extends LineHandler {

    private static final long serialVersionUID = -5394034492005591363L;

    private int boxHeight;

    private boolean keepOnPage;

    /**
     * 0 means no line limit in the keep-on-page check.
     */
    private int maxLines;

    private int maxHeight;

    private int overflowHeight;

    private boolean firstLine = true;

    private int height = 0;

    private int lineCount;

    private int lastLineHeight = 0;

    /**
     * -1 means none. A set value is returned by exactly one getHeight call and then cleared.
     */
    private int forcedHeight = -1;

    // if true, no more line processing will be done and process will return false
    private boolean done = false;

    private int glyphOrientation;

    private int rotation = 0;

    private int rotatedHeight = 0;

    /**
     * Difference between the spaced line height and the raw line height of the last line. It is
     * subtracted from a keep-on-page result.
     */
    private int descentAdjust = 0;

    /**
     * set the rotation of the object and the height of the unrotated object.
     */
    public final void setRotation( int rotation, int h ) {
        this.rotation = rotation;
        this.rotatedHeight = h;
    }

    public ObjectBoxLayout( int boxHeight, boolean keepOnPage, int maxLines ) {
        this.boxHeight = boxHeight;
        this.keepOnPage = keepOnPage;
        this.maxLines = maxLines;
    }

    /** 
     * Process the object to be displayed into this box.
     * @param obj an object into this box
     * @param maxHeight the maximum height the object can use (in twips). The box height is always the minimum height
     *        Thus you should always check {@link #getHeight()} after calling
     *        this function.
     * @param rotation the degree the object is rotated
     * @param primaryDimension not used
     * @param isPrimarySection whether the object was added to the primary or the secondary section.
     * @return true, if the object was rotated 90/270 degree.
     */
    public final boolean fitObject( ReportElement obj, int maxHeight, int rotation, boolean primaryDimension,
            boolean isPrimarySection, boolean keepOnPage, int lineCount ) {
        // Resets the per-object state. For 90 or 270 degrees the width becomes the box height and
        // maxHeight is raised to at least that width. Any positive rotation disables
        // suppress-if-duplicate.
        boolean rotated = false;

        int objHeight = obj.getHeight();
        int objWidth = obj.getWidth();
        int dynamicHeight = objHeight;
        if( rotation > 0 ) {
            obj.setSuppressIfDuplicate( false );
            if( (rotation == 90) || (rotation == 270) ) {
                rotated = true;
                dynamicHeight = objWidth;
                if( objWidth > maxHeight ) {
                    maxHeight = objWidth;
                }
            }
        }
        this.boxHeight = dynamicHeight;

        boolean isResizable = true;

        if( obj instanceof TextElement ) {
            int valueType = ((TextElement)obj).getSection().getValueType();
            // Value types 6 and 7 are not resizable and get a single line.
            isResizable = (valueType != 6 && valueType != 7);
        }
        this.keepOnPage = keepOnPage;
        if( isResizable ) {
            this.maxLines = obj.getDisplayMode();
        } else {
            this.maxLines = 1;
            if( obj instanceof TextElement && ((TextElement)obj).getSection() instanceof GroupNumberField ) {
                AreaPairRenderer pair = ((GroupNumberField)((TextElement)obj).getSection()).getFormat();
                if( pair != null && pair.getCustomizeNameMode() > 0 ) {
                    // allow new lines in the group name drawn for the group number field
                    this.maxLines = 0;
                }
            }
        }
        this.overflowHeight = 0;
        // Height only carries over from earlier calls for a primary-section object that is not
        // kept on page.
        if( !isPrimarySection || keepOnPage ) {
            this.height = 0;
        }
        this.firstLine = true;
        this.lineCount = lineCount;
        this.done = false;
        this.forcedHeight = -1;
        this.lastLineHeight = 0;

        this.setMaxHeight( maxHeight );
        this.setRotation( rotation, objHeight );
        // Must come before setFirstLine, which zeroes lineCount for a secondary section and so
        // overrides the count passed in.
        this.setLineCountValue( lineCount );
        this.setFirstLine( isPrimarySection );
        if( obj instanceof TextOrientable ) {
            this.glyphOrientation = ((TextOrientable)obj).getGlyphOrientation();
        }
        return rotated;
    }

    /**
     * Try to assign the line to this object.
     * @param line the line to try to assign
     * @return <tt>true</tt> if the line was accepted.
     * @throws LayoutOverflowException
     */
    @Override
    public final boolean processLine( TextLine line ) throws LayoutOverflowException {
        // Kept so a rejected line can restore the height.
        int h = this.height;

        if( done ) {
            return false;
        }

        int newHeight = line.getLineHeight();

        // -1.7976931348623157E308 is -Double.MAX_VALUE. In these spacing cases a zero line height
        // falls back to the previous line's height.
        if( ((line.getSpacing() == null) || ((line.getSpacing().getLineSpacing() == -1.7976931348623157E308) && (line
                .getSpacing().getSpaceBefore() != 0))
                || ((line.getSpacing().getSpaceBefore() == Integer.MIN_VALUE) && (line.getSpacing()
                .getLineSpacing() != 0.0))) && (newHeight == 0) ) {
            // fall back to the height of the previous line
            newHeight = lastLineHeight;
        }
        if( lastLineHeight == 0 ) {
            lastLineHeight = newHeight;
        }
        // The first line after earlier calls accounts for the lines already counted at the
        // previous line height.
        if( this.height == 0 && lineCount > 0 && !firstLine ) {
            // represent lines already added 
            this.height = lastLineHeight * lineCount;
        }

        lineCount++;

        descentAdjust = newHeight - line.getHeight();

        ArrayList chunks = line.getChunks();
        Object first = (chunks.size() > 0) ? chunks.get( 0 ) : null;

        // A leading break adds one empty line on the first line, or on later lines when it is a
        // hard break.
        if( (first instanceof LineBreakChunk) && (lineCount <= 1 || (!((LineBreakChunk)first).isSoftBreak() && !firstLine)) ) {
            // a leading line break adds the height of the preceding line
            lineCount++;
            if( lastLineHeight == 0 ) {
                lastLineHeight = newHeight;
            }
            this.height += lastLineHeight;
        }

        if( firstLine ) {
            firstLine = false;
        }
        this.lastLineHeight = newHeight;

        this.height += lastLineHeight;
        // in case of vertical glyph orientation, add half of the descent
        // plus the leading of the line:
        if( (glyphOrientation == 2)
                || (glyphOrientation == 1) ) {
            this.height += line.getDescent() / 2 + line.getLeading();
        }
        // Without keep-on-page, a bounded box accepts one overshooting line, clamps the height and
        // stops. Example: box 1000, line height 240: a height of 1100 overshoots by 100 (≤ 120),
        // so the line is accepted; 1150 overshoots by 150, so it is rejected.
        if( !keepOnPage && (this.height > boxHeight) && (maxHeight != Integer.MAX_VALUE) ) {
            // when not all of the box height is necessary, do not split
            if( (lineCount > 1) && ((this.height - boxHeight) > (line.getHeight() * 0.5)) ) {
                this.height = boxHeight;
                return false;
            }
            this.height = boxHeight;
            // no more row handling:
            done = true;
            overflowed = true;

            return true;
        } else if( keepOnPage && (maxLines > 0) && (lineCount > maxLines) ) {
            this.height = h;
            lineCount--;
            return false;
        } else if( (lineCount > 1) && maxHeight != 0 && (this.height > maxHeight) ) {
            lineCount--;
            overflowHeight = h;
            throw new LayoutOverflowException( line );
        }

        if( keepOnPage && maxLines == 0 ) {
            return true;
        }

        return true;
    }

    /**
     * Get the final height of the object
     */
    public final int getHeight() {
        // Precedence: forced height, then overflow height, then the computed height. A forced
        // height also overwrites height.
        if( forcedHeight != -1 ) {
            height = forcedHeight;
            forcedHeight = -1;
            return height;
        } else if( overflowHeight > 0 ) {
            return overflowHeight;
        } else {
            // No line processed since fitObject: the raw height, possibly 0.
            if( firstLine ) {
                return height;
            } else if( (rotation % 180) == 0 ) {
                if( keepOnPage ) {
                    if( height > 0 ) {
                        // Never less than the box height. descentAdjust is only subtracted once
                        // the content reaches the box height.
                        return height < boxHeight ? boxHeight : height - descentAdjust;
                    } else {
                        return boxHeight;
                    }
                } else {
                    return height < boxHeight ? boxHeight : height;
                }
            } else {
                return rotatedHeight;
            }
        }
    }

    private final void setMaxHeight( int maxHeightValue ) {
        maxHeight = maxHeightValue;
    }

    public final int getLineCount() {
        return lineCount;
    }

    private final void setLineCountValue( int lineCountValue ) {
        lineCount = lineCountValue;
    }

    private final void setFirstLine( boolean firstLine ) {
        this.firstLine = firstLine;
        // A secondary section starts counting lines from zero.
        if( !firstLine ) {
            lineCount = 0;
        }
    }

    public final void setForcedHeight( int forcedHeight ) {
        this.forcedHeight = forcedHeight;
    }

    public void resetLineCount() {
        lineCount = 0;
    }
}
