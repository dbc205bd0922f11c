/*
 * Holds the stroke, stroke paint and fill paint of a shape drawn on a page, leaves the endpoint
 * coordinates to subclasses, and builds a display label from the rounded bounds. All three fields
 * are transient, so custom serialization writes them after the default fields: a presence flag
 * with the stroke's properties and dash array, then both paints through TwoSidedPaint. readObject
 * must read them back in exactly that order.
 */
package com.inet.pdfc.generator.model.forms;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.Visitable;
import com.inet.pdfc.model.Visitor;
import com.inet.pdfc.model.i18n.Messages;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 
 * Abstract element for rendering shapes in PDF.
 * 
 */
@InternalApi
public abstract class GeomShape extends BoundedElement implements Visitable {

    /**
     * Transient because BasicStroke is not Serializable; writeObject and readObject carry its
     * properties instead.
     */
    private transient BasicStroke stroke;

    private transient Paint strokePaint;

    private transient Paint fillPaint;

    protected GeomShape( Paint strokePaint, Paint fillPaint, BasicStroke stroke, int pageIndex, ElementID elementID) {
        super(pageIndex, elementID);
        setFillPaint(fillPaint);
        setStrokePaint(strokePaint);
        this.stroke = stroke;
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    public void setStroke(BasicStroke stroke) {
        this.stroke = stroke;
    }

    public void setStrokePaint(Paint strokePaint) {
        this.strokePaint = strokePaint;
    }

    public void setFillPaint(Paint fillPaint) {
        this.fillPaint = fillPaint;
    }

    @Override
    public Paint getStrokePaint() {
        return strokePaint;
    }

    @Override
    public Paint getFillPaint() {
        return fillPaint;
    }

    public abstract double getX1();

    public abstract double getY1();

    public abstract double getX2();

    public abstract double getY2();

    @Override
    public String getLabel() {
        Rectangle2D bounds = getBounds();
        // Sizes are rounded to whole numbers for the message, e.g. a width of 12.6 becomes "13".
        String width = Long.toString(Math.round(bounds.getWidth()));
        String height = Long.toString(Math.round(bounds.getHeight()));
        return Messages.getMsg("ElementType." + getType().getBaseType(), width, height);
    }

    private void writeObject( ObjectOutputStream out ) throws IOException {
        out.defaultWriteObject();
        // The flag lets readObject skip the stroke fields, so a null stroke stays null after
        // reading.
        out.writeBoolean(stroke != null);
        if (stroke != null) {
            out.writeFloat(stroke.getLineWidth());
            out.writeFloat(stroke.getMiterLimit());
            out.writeFloat(stroke.getDashPhase());
            out.writeInt(stroke.getEndCap());
            out.writeInt(stroke.getLineJoin());
            // Written as an object so that a null dash array, meaning a solid line, survives the
            // round trip.
            out.writeObject(stroke.getDashArray());
        }
        TwoSidedPaint.writePaint(strokePaint, out);
        TwoSidedPaint.writePaint(fillPaint, out);

    }

    private void readObject( ObjectInputStream in ) throws ClassNotFoundException, IOException {
        in.defaultReadObject();

        if (in.readBoolean()) {
            float lineWidth = in.readFloat();
            float miterLimit = in.readFloat();
            float dashPhase = in.readFloat();
            int endCap = in.readInt();
            int lineJoin = in.readInt();
            float[] dash_array = (float[])in.readObject();

            // BasicStroke takes its arguments in a different order than they were read: width,
            // cap, join, miter limit, dashes, phase.
            stroke = new BasicStroke(lineWidth, endCap, lineJoin, miterLimit, dash_array, dashPhase);
        }
        // Stroke paint must be read before fill paint to match writeObject.
        strokePaint = TwoSidedPaint.readPaint(in);
        fillPaint = TwoSidedPaint.readPaint(in);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept( Visitor visitor ) {
        visitor.visit(this);
    }

}
