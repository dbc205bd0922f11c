package com.inet.pdfc.gui.textselection;

import com.inet.pdfc.textselection.PdfTextSelection;
import com.inet.pdfc.textselection.TextSelection;

import inet.BaseUtils;
import inet.FontInfoCache;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Text info of a painted string, used for text selection
 */
@Deprecated
public class TextInfo extends TextSelection {

    /**
     * Factor by which the font is enlarged for measuring
     */
    private static final float FONT_SCALE = 50;

    private AffineTransform transform;

    private Rectangle2D clipBounds;

    private double x;

    private double y;

    private float height;

    private String text;

    private double baseline;

    private FontMetrics fontMetrics;

    private List<Rectangle2D> charBounds = new ArrayList<Rectangle2D>();

    private boolean initialized;

    private double ascent;

    /**
     * Textinfo of what is painted
     *
     * @param transform AffineTransform current transformation of the graphic
     * @param text The text to be painted
     * @param x x position of the origin of the rendered text
     * @param y y position of the origin of the rendered text
     * @param font current font
     * @param g the graphics the text is painted with
     */
    public TextInfo( AffineTransform transform, String text, double x, double y, Font font, Graphics2D g )
    {
        this.transform = transform;
        this.text = text;
        this.x = x;
        this.y = y;

        // Metrics come from a font enlarged FONT_SCALE times, so integer char widths keep their
        // fraction after dividing by FONT_SCALE. For example, 278 at scale becomes 5.56 instead of
        // a whole number.
        fontMetrics = g.getFontMetrics( FontInfoCache.deriveFont( font, font.getSize() * FONT_SCALE ) );

        final LineMetrics lineMetrics = fontMetrics.getLineMetrics( text, g );
        ascent = lineMetrics.getAscent();
        // The absolute value keeps a negative descent from shrinking the height.
        float descent = Math.abs( lineMetrics.getDescent() );
        // This height is still in enlarged units. layoutAt divides it by FONT_SCALE exactly once.
        this.height = lineMetrics.getAscent() + lineMetrics.getLeading() + descent;
        Rectangle clip = g.getClipBounds();
        if( clip != null )
        {
            // The clip is moved into the same transformed space as the char rectangles, so the
            // contains test compares like with like. Without a clip, no char is dropped.
            clipBounds = BaseUtils.createTransformedBounds( transform, new Rectangle2D.Double( clip.getX(), clip.getY(), clip.getWidth(), clip.getHeight() ) );
        }

        // baseline keeps the untransformed origin y before y is moved toward the top of the text
        // box.
        baseline = this.y;
        // This shifts y up by the mean of ascent and full height, scaled back down. For example,
        // ascent 400 and height 500 at scale 50 move y up by 9.
        this.y -= (ascent + height) / 2 / FONT_SCALE;
    }

    /**
     * Lays out the text with the given vertical offset
     */
    @Override
    public TextSelection withOffset( int yOffset )
    {
        return layoutAt( yOffset );
    }

    /**
     * Calculates the bounds of the chars, shifted by the given vertical offset
     *
     * @param yOffset the vertical offset
     * @return this info, or null if no char lies within the clip
     */
    public TextInfo layoutAt( int yOffset )
    {
        // Layout runs only once. Later calls return the cached result, and their yOffset is
        // ignored.
        if (initialized) {
            return charBounds.isEmpty() ? null : this;
        }
        initialized = true;

        System.out.println(toString());

        // This division happens exactly once, guarded by initialized.
        height = height / FONT_SCALE;
        double currentX = this.x;
        for( char c : text.toCharArray() )
        {
            double width = fontMetrics.charWidth( (int)c ) / FONT_SCALE;
            Rectangle2D.Double r = new Rectangle2D.Double(currentX, y, width,height);
            Rectangle2D transformedBounds = BaseUtils.createTransformedBounds( transform, r );
            // A char not fully inside the clip is left out, but currentX still advances past it,
            // so the following chars keep their positions.
            if(clipBounds != null && !clipBounds.contains( transformedBounds )) {
                System.out.print(" OUTSIDE CLIP " + clipBounds);
            } else {
                // The offset is added only after the clip test, so the clip is compared in
                // unshifted coordinates.
                transformedBounds.setRect(transformedBounds.getX(), transformedBounds.getY()+yOffset, transformedBounds.getWidth(), transformedBounds.getHeight());
                charBounds.add( transformedBounds );
            }
            currentX = currentX + width;
            System.out.print( " " + transformedBounds );

        }
        System.out.println();
        if (charBounds.isEmpty()) {
            System.out.println("bäh");
            // null means no char is visible. Repeated calls return null too, because charBounds
            // stays empty.
            return null;
        }

        // From here on, x, y and baseline are in transformed space plus yOffset. height is scaled
        // by scaleY only.
        Point2D p2 = new Point2D.Double(this.x, y);
        p2 = transform.transform(p2, null);

        Point2D p3 = new Point2D.Double(this.x, baseline);
        p3 = transform.transform(p3, null);

        // scale all positional data of textInfo with baseInfo transform
        this.x = p2.getX();
        this.y = p2.getY()+yOffset;
        height *= transform.getScaleY();
        baseline = p3.getY()+yOffset;
        if (y + height < baseline || baseline < y) {
            System.err.println( "Y=" + y + " " + "height=" + height + " " + "basline=" + baseline);
        }
        return this;
    }

    /**
     * Gets all shapes with their bounds that belong to the chars
     *
     * @return all shapes with their bounds that belong to the chars
     */
    @Override
    public List<Rectangle2D> getCharRects()
    {
        return charBounds;
    }

    /**
     * Gets the x coordinate of the text
     *
     * @return the x coordinate of the text
     */
    @Override
    public double getX()
    {
        return x;
    }

    /**
     * Gets the y coordinate of the text
     *
     * @return the y coordinate of the text
     */
    @Override
    public double getY()
    {
        return y;
    }

    /**
     * Gets the height of the text
     *
     * @return the height of the text
     */
    @Override
    public double getHeight()
    {
        return height;
    }

    @Override
    public int getFontSize2()
    {
        // Font size is approximated by the width of a space in transformed units. If that
        // truncates to 0, it falls back to a quarter of the height.
        final int wSize = (int)(fontMetrics.charWidth( ' ' ) * transform.getScaleX() / FONT_SCALE );
        return wSize == 0 ? (int)( height/4 ) : wSize;
    }

    @Override
    public boolean isInitialized() {
        // Always false, whether or not layoutAt has run.
        return false;
    }

    @Override
    public String toString() {
        return "TextInfo: '"+text+"' @["+x+","+y+"] h="+height;
    }

    /**
     * Gets the baseline of the text
     */
    @Override
    public double getBottom() {
        return baseline;
    }

    /**
     * Gets the text
     * @return the text
     */
    @Override
    public String getText()
    {
        return text;
    }

    @Override
    public void adjustSpacing(PdfTextSelection before) {
        // nothing to adjust
    }

}
