/*
 * Holds one word of a compared PDF page as a selectable text run. Position, height, rotation and
 * one advance width per character are copied from a PdfWord when constructed. Character and
 * selection rectangles are computed on demand from the anchor, the summed widths, the page
 * y-offset and the inherited scale. adjustSpacing widens neighbouring words so that a gap between
 * them becomes part of both. withYOffset must be called before the selection counts as
 * initialized.
 */
package com.inet.pdfc.textselection;

import com.inet.pdfc.generator.model.text.PdfWord;
import com.inet.pdfc.generator.model.text.WordBuilder;

import java.awt.FontMetrics;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A text selection.
 */
public class PdfTextSelection extends TextSelection implements Serializable
{
    private String text;

    private float x;

    private float y;

    private float height;

    /**
     * One advance width per character of text, in unscaled page units; getCharBounds sums these to
     * place characters.
     */
    private float[] charWidths;

    private float rotation;

    /**
     * Page offset added to y in getY, getBottom and all computed rectangles, but not stored in y
     * itself.
     */
    private int yOffset;

    private boolean initialized;

    private boolean left;

    /**
     * Page index cut to a short.
     */
    private short pageIndex;

    /**
     * The font size; if 0 it is derived from the height.
     */
    private short fontSize;

    /**
     * {@link PdfTextSelection}
     *
     * @param wordInfo {@link PdfWord}
     * @param isLeft if true from the left document
     * @param pageIndex the page index
     */
    public PdfTextSelection( PdfWord wordInfo, boolean isLeft, int pageIndex )
    {
        this.text = wordInfo.getLabel();
        this.left = isLeft;
        this.pageIndex = (short)pageIndex;

        initFrom( wordInfo );
    }

    /**
     * Empty constructor.
     */
    protected PdfTextSelection()
    {
    }

    /**
     * Fills position and width data; expects text to be set already, since the width array is
     * sized from it.
     */
    private void initFrom( PdfWord wordInfo )
    {
        this.x = (float)wordInfo.getAnchor().getX();
        this.y = (float)wordInfo.getAnchor().getY();
        this.height = (float)wordInfo.getRectangle().getHeight();
        FontMetrics metrics = null;
        // Truncated to whole units; a result of 0 is later replaced by a value derived from the
        // height in getFontSize2.
        this.fontSize = (short)(int)wordInfo.getStyle().getScaledFontSize();
        this.rotation = (float)wordInfo.getRotation();

        this.charWidths = new float[text.length()];

        for( int i = 0; i < text.length(); i++ )
        {
            char character = text.charAt( i );
            float width = 0;
            // Widths come from the word when it provides them; otherwise they are measured with
            // the font's metrics.
            if( wordInfo.getCharWidths() != null )
            {
                width = (float)wordInfo.getCharWidths()[i];
            }
            else
            {
                if( metrics == null )
                {
                    // Metrics are requested at twenty times the font size and each width is
                    // divided by 20, so integer metric widths are rounded to a twentieth of a
                    // unit.
                    metrics = wordInfo.getStyle().getFont().getMetrics( (int)wordInfo.getStyle().getFontSize() * 20 );
                }
                width = metrics.charWidth( (int)character ) / 20f;
            }
            charWidths[i] = width;
        }

        // A negative height is flipped so the rectangle grows downward from y, e.g. y 100 and
        // height -12 become y 88 and height 12.
        if( height < 0 )
        {
            y += height;
            height = -height;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getText()
    {
        return text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getBottom()
    {
        return y + height + yOffset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getX()
    {
        return x;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getY()
    {
        return y + yOffset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getHeight()
    {
        return height;
    }

    /**
     * @return true if the text is found in the left document
     */
    public boolean isLeft()
    {
        return left;
    }

    /**
     * @return the index of the page
     */
    public int getPageIndex()
    {
        return pageIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TextSelection withOffset( int yOffset )
    {
        return withYOffset( yOffset );
    }

    /**
     * Sets the y-offset and marks this selection as initialized.
     *
     * @param yOffset the y-offset for this text
     * @return this selection
     */
    public PdfTextSelection withYOffset( int yOffset )
    {
        // Setting the offset is what marks the selection as ready, even with an offset of 0.
        this.initialized = true;
        this.yOffset = yOffset;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Rectangle2D> getCharRects()
    {
        List<Rectangle2D> list = new ArrayList<Rectangle2D>();
        for( int i = 0; i < charWidths.length; i++ )
        {
            list.add( getCharBounds( i, i ) );
        }
        return list;
    }

    /**
     * @return a shape around the whole text
     */
    public Shape getBounds2()
    {
        // For an empty text the end index is -1, so this returns null.
        return getCharBounds( 0, charWidths.length - 1 );
    }

    /**
     * @return a shape around the selected text
     */
    public Shape getSelectionBounds()
    {
        // Returns null when nothing is selected, because the selection start is then -1.
        return getCharBounds( getSelectionStart(), getSelectionEnd() );
    }

    /**
     * Returns the scaled bounds of characters start to end inclusive, or null for an invalid
     * range; e.g. widths 5, 6, 7 with start 1 and end 2 give an x offset of 5 and a width of 13.
     */
    private Rectangle2D getCharBounds( int start, int end )
    {
        if( start < 0 || end < start )
        {
            return null;
        }

        float xOff = 0;
        if( start > 0 )
        {
            for( int i = 0; i < start; i++ )
            {
                xOff += charWidths[i];
            }
        }

        float width = 0;
        if( end > start )
        {
            for( int i = start; i <= end; i++ )
            {
                width += charWidths[i];
            }
        }
        else
        {
            width = charWidths[start];
        }

        // A rotated run is built at the origin, rotated there, then moved to the scaled anchor,
        // and its integer bounding box is returned.
        if( rotation != 0 )
        {
            Rectangle2D.Float rect = new Rectangle2D.Float( 0, 0, width * getScale(), height * getScale() );
            AffineTransform at = AffineTransform.getRotateInstance( -rotation );
            return AffineTransform.getTranslateInstance( ( x + xOff ) * getScale(), ( y + yOffset ) * getScale() ).createTransformedShape( at.createTransformedShape( rect ) ).getBounds();
        }

        return new Rectangle2D.Float( ( x + xOff ) * getScale(), ( y + yOffset ) * getScale(), width * getScale(), height * getScale() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFontSize2()
    {
        // The derived value is cached in the field, e.g. height 12 gives 12 / 4 * 20 = 60; scaling
        // is applied afresh on every call.
        if( fontSize == 0 )
        {
            fontSize = (short)(int)( height / 4.0f * 20f );
        }
        return (int)( fontSize * getScale() );
    }

    /**
     * @return true if fully initialized (the y-offset was set)
     */
    @Override
    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Normalize the rectangle. Width and height are >0
     *
     * @param r {@link Rectangle2D}
     */
    public static void normalizeRect( Rectangle2D r )
    {
        // Flips negative extents, e.g. x 50 with width -10 becomes x 40 with width 10.
        if( r.getWidth() < 0 )
        {
            r.setRect( r.getX() + r.getWidth(), r.getY(), -r.getWidth(), r.getHeight() );
        }
        if( r.getHeight() < 0 )
        {
            r.setRect( r.getX(), r.getY() + r.getHeight(), r.getWidth(), -r.getHeight() );
        }
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void adjustSpacing( PdfTextSelection compare )
    {
        if( compare == null )
        {
            return;
        }

        if( compare.rotation != 0 || this.rotation != 0 ) // we don't support rotation
        {
            return;
        }

        Rectangle2D cBounds = compare.getBounds2().getBounds2D();
        Rectangle2D lBounds = this.getBounds2().getBounds2D();

        if( WordBuilder.overlapsVertically( cBounds, lBounds ) )
        {
            if( WordBuilder.isAligned( getFontSize2(), new Point2D.Double( cBounds.getMaxX(), cBounds.getY() ), new Point2D.Double( lBounds.getX(), lBounds.getY() ) ) )
            {
                // Both bounds come from getBounds2, so they already include the scale; with scale
                // 1, a gap from 100 to 104 adds 2 to each side and moves this x to 102, so the two
                // runs meet.
                double missingSpace = lBounds.getX() - cBounds.getMaxX();
                //split the gap between the last char of the previous text and the first char of this text
                if( missingSpace > 0 )
                {
                    compare.charWidths[compare.charWidths.length - 1] += missingSpace / 2.0;
                    charWidths[0] += missingSpace / 2.0;

                    x -= missingSpace / 2.0;
                }
            }
        }
    }

}
