package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.view.RenderContext;
import com.inet.pdfc.plugin.docxparser.view.DrawableLayers;

import java.awt.geom.AffineTransform;

/**
 * Base class of elements with an x and y position that can be set only once and moved afterwards.
 */
public abstract class PositionedElement {
    /**
     * Each coordinate can be set only once. Later setX or setY calls throw an
     * IllegalStateException, and only move changes the position afterwards.
     */
    private boolean xSet = false;
    private boolean ySet = false;
    private double x;
    private double y;
    private double depth;

    public abstract void paint(DrawableLayers layout, AffineTransform transform, RenderContext context, long startTime);

    public void setDepth(double depth) {
        this.depth = depth;
    }

    public abstract double getWidth();

    public abstract double getHeight();
    
    public abstract double getLineHeight();

    /**
     * Returns the position as set, or 0 before it has been set.
     */
    public double getY() {
        return y;
    }

    /**
     * A second call keeps the first value and throws an IllegalStateException.
     */
    public void setY(double y) {
        if (!ySet) {
            this.y = y;
            ySet = true;
        } else {
            throw new IllegalStateException("Repositioning of a " + getClass().getSimpleName() + " is not allowed");
        }
    }

    public double getX() {
        return x;
    }
    
    public void setX(double x) {
        if (!xSet) {
            this.x = x;
            xSet = true;
        } else {
            throw new IllegalStateException("Repositioning of a " + getClass().getSimpleName() + " is not allowed");
        }
    }

    /**
     * Adds the deltas to the current position. A missing coordinate is logged, but the move is
     * still applied, starting from 0.
     */
    public void move(double x, double y) {
        if (!xSet) {
            DocXParserPlugin.LOGGER.error("Cannot move an element that has no X-position yet");
        }
        if (!ySet) {
            DocXParserPlugin.LOGGER.error("Cannot move an element that has no Y-position yet");
        }

        this.x += x;
        this.y += y;
    }
}
