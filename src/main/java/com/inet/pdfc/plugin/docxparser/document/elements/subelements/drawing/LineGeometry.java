/*
 * Holds a line's border style together with its start and end points.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing;

import com.inet.pdfc.plugin.docxparser.document.elements.style.BorderSpec;

import java.awt.geom.Point2D;

public class LineGeometry {

    private BorderSpec lineStyle;

    private Point2D startPoint;

    private Point2D endPoint;

    /**
     * Stores the given objects as they are; the getters return the same instances.
     */
    public LineGeometry(BorderSpec lineStyle, Point2D startPoint, Point2D endPoint) {
        this.lineStyle = lineStyle;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    public BorderSpec getLineStyle() {
        return lineStyle;
    }

    public Point2D getStartPoint() {
        return startPoint;
    }

    public Point2D getEndPoint() {
        return endPoint;
    }
}
