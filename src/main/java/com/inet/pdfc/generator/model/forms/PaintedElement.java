package com.inet.pdfc.generator.model.forms;

import inet.i18n.Msg;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

/**
 * Model element that has a stroke and a fill paint
 */
public abstract class PaintedElement extends ShapeElement
{

    private BasicStroke stroke;

    private Paint strokePaint;

    private Paint fillPaint;

    /**
     * @param strokePaint paint of the element
     * @param fillPaint fill paint of the element
     * @param stroke stroke used to stroke the element outline
     * @param pageIndex page index of the element
     */
    protected PaintedElement( Paint strokePaint, Paint fillPaint, BasicStroke stroke, int pageIndex )
    {
        super( pageIndex );
        // Paints go through the public setters, while the stroke is assigned directly.
        setFillPaint( fillPaint );
        setStrokePaint( strokePaint );
        this.stroke = stroke;
    }

    /**
     * @return a stroke
     */
    public BasicStroke getStroke()
    {
        return stroke;
    }

    /**
     * @param strokePaint the paint to set
     */
    public void setStrokePaint( Paint strokePaint )
    {
        this.strokePaint = strokePaint;
    }

    /**
     * @param fillPaint the fillPaint is set
     */
    public void setFillPaint( Paint fillPaint )
    {
        this.fillPaint = fillPaint;
    }

    /**
     * @return the strokePaint
     */
    @Override
    public Paint getStrokePaint()
    {
        return strokePaint;
    }

    /**
     * @return the fillPaint
     */
    @Override
    public Paint getFillPaint()
    {
        return fillPaint;
    }

    @Override
    public String getLabel()
    {
        // Requires getBounds() to be non-null, which curve elements only satisfy when they hold a
        // curve.
        Rectangle2D bounds = getBounds();
        String width = Long.toString( Math.round( bounds.getWidth() ) );
        String height = Long.toString( Math.round( bounds.getHeight() ) );
        // The key uses the base type, not the exact type. Sizes are rounded half up, so bounds of
        // 12.5 by 3.4 give "13" and "3".
        return Msg.getMsg( "ElementType." + getType().getBaseType(), width, height );
    }
}
