package com.inet.report.chart.supplier;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import com.inet.lib.layout2.ColorUtils;
import com.inet.report.ChartUtils;
import com.inet.report.chart.PaintList;
import com.inet.report.chart.style.AbstractCategoryPlot;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
 * Chart drawing supplier whose explicitly set values take precedence over the inherited sequences.
 * Every setter accepts null, and null means "use the inherited behaviour".
 */
public class PaintDrawingSupplier extends DefaultDrawingSupplier
{

    private Paint[] paintSequence;

    private PaintList paintSource;

    private int seriesIndex;

    private Paint outlinePaint;

    private Stroke stroke;

    private Stroke outlineStroke;

    private Shape shape;

    private Double scale;

    /**
     * Creates a new instance.
     */
    public PaintDrawingSupplier()
    {
    }

    /**
     * Sets the paint sequence.
     * 
     * @param paintSequence the sequence of paint objects.
     */
    public void setPaintSequence( Paint[] paintSequence )
    {
        this.paintSequence = paintSequence;
    }

    /**
     * Sets the paint source.
     * 
     * @param paintSource the paint source.
     */
    public void setPaintSource( PaintList paintSource )
    {
        this.paintSource = paintSource;
    }

    /**
     * Sets the outline paint for the series.
     * 
     * @param paint the outline paint.
     */
    public void setOutlinePaint( Paint paint )
    {
        this.outlinePaint = paint;
    }

    /**
     * Sets the stroke for the series.
     * 
     * @param stroke the stroke.
     */
    public void setStroke( Stroke stroke )
    {
        this.stroke = stroke;
    }

    /**
     * Sets the outline stroke for the series.
     * 
     * @param stroke the stroke;
     */
    public void setOutlineStroke( Stroke stroke )
    {
        this.outlineStroke = stroke;
    }

    /**
     * Sets the shape for the series.
     * 
     * @param shape the shape.
     */
    public void setShape( Shape shape )
    {
        this.shape = shape;
    }

    /**
     * Sets the scale for the series.
     * 
     * @param scale the factor for scaling the default shapes.
     */
    public void setScale( Double scale )
    {
        this.scale = scale;
    }

    /**
     * Returns the next paint in the sequence.
     * <br>
     * If a paint source is set and contains a paint for the current index, that paint is returned. Otherwise the
     * paint sequence or the default sequence is used.
     * 
     * @return The paint.
     */
    @Override
    public Paint getNextPaint()
    {
        // The paint source is checked for each series index on its own. An index it lacks falls
        // through to the paint sequence or the default sequence.
        if( paintSource != null && paintSource.contains( seriesIndex ) )
        {
            // The post-increment keeps seriesIndex equal to the number of paints handed out,
            // whichever source served them.
            return paintSource.getPaint( seriesIndex++ );
        }
        if( paintSequence != null )
        {
            // The modulo wraps the sequence. With 3 paints, the fifth call (index 4) gets paint 1.
            // The sequence must not be empty, because a length of 0 makes the modulo throw
            // ArithmeticException.
            Paint paint = paintSequence[seriesIndex % paintSequence.length];
            seriesIndex++;
            return paint;
        }
        // The counter still advances here, so a paint source consulted on a later call looks up
        // the right series index.
        seriesIndex++;
        return super.getNextPaint();
    }

    /**
     * Returns the next outline paint in the sequence.
     * <br>
     * The behavior of this method changes after outlinePaint has been set.
     * 
     * @return The paint.
     */
    @Override
    public Paint getNextOutlinePaint()
    {
        // A set outline paint is returned on every call, so all series share it and nothing
        // cycles.
        if( outlinePaint != null )
        {
            return outlinePaint;
        }
        return super.getNextOutlinePaint();
    }

    /**
     * Returns the next stroke in the sequence.
     * <br>
     * The behavior of this method changes after setStroke(Stroke) has been called.
     * 
     * @return The stroke.
     */
    @Override
    public Stroke getNextStroke()
    {
        if( stroke != null )
        {
            return stroke;
        }
        return super.getNextStroke();
    }

    /**
     * Returns the next stroke in the sequence.
     * <br>
     * The behavior of this method changes after setOutlineStroke(Stroke) has been called.
     * 
     * @return The stroke.
     */
    @Override
    public Stroke getNextOutlineStroke()
    {
        if( outlineStroke != null )
        {
            return outlineStroke;
        }
        return super.getNextOutlineStroke();
    }

    /**
     * Returns the next shape in the sequence.
     * <br>
     * The behavior of this method changes after shape has been set.
     * 
     * @return The current shape.
     */
    @Override
    public Shape getNextShape()
    {
        // An explicit shape is returned unscaled; the scale applies only to inherited shapes.
        if( shape != null )
        {
            return shape;
        }
        Shape nextShape = super.getNextShape();
        if( scale != null && nextShape != null )
        {
            final double fact = scale;
            // The scale is applied about the origin. With scale 2.0 a shape 6 units wide becomes
            // 12 wide, and a shape centered on (0,0) stays centered.
            nextShape = AffineTransform.getScaleInstance( fact, fact ).createTransformedShape( nextShape );
        }
        return nextShape;
    }

    /**
     * Returns the length of sequence for dataseries paints.
     * 
     * @return the length of sequence.
     */
    public int getSequenceLength()
    {
        // This is the cycle length of the paint sequence. A paint source does not change it.
        if( paintSequence != null )
        {
            return paintSequence.length;
        }
        return DEFAULT_PAINT_SEQUENCE.length;
    }

    /**
     * Returns <code>true</code> if no scale, paint source, paint sequence or shape is set, the outline paint is the
     * default outline color and both strokes equal the default stroke.
     * 
     * @return <code>true</code> if this supplier has the default settings.
     */
    public boolean isDefault()
    {
        if( scale != null )
        {
            return false;
        }
        if( paintSource != null )
        {
            return false;
        }
        // Only a Color outline paint can count as default, so a null or non-Color outline paint
        // makes the result false.
        if( outlinePaint instanceof Color )
        {
            if( ColorUtils.toPackedColor( (Color)outlinePaint ) != AbstractCategoryPlot.DEFAULT_OUTLINE_COLOR )
            {
                return false;
            }
            if( paintSequence != null )
            {
                return false;
            }
            if( shape != null )
            {
                return false;
            }
            // This reference stroke is built on each call. Both strokes must equal it, so an unset
            // (null) stroke makes the result false.
            Stroke stroke = ChartUtils.createStroke( 1, 20 );
            if( stroke.equals( outlineStroke ) && stroke.equals( this.stroke ) )
            {
                return true;
            }
            return false;
        }
        return false;
    }

}
