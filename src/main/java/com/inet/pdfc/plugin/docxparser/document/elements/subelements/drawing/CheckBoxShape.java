/*
 * Builds the vector shape of a form check box. The size comes from the field's checkBoxSize
 * property or from a shading height. The outline box and, when checked, a cross are drawn as one
 * sub-path. Coordinates in that path are fractions, computed by dividing fixed insets by the
 * height.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing;

import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.FieldCharElement;
import com.inet.pdfc.plugin.docxparser.view.drawing.FlipMode;
import com.inet.pdfc.plugin.docxparser.view.drawing.SimpleShape;

import java.awt.Color;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.math.BigInteger;

public class CheckBoxShape extends SimpleShape {

    private Boolean checked;

    private CheckBoxShape(double w, double h, Boolean checked) {
        super("rect", new Rectangle2D.Double(0, 0, w, h), 0.0, 1.0, 1.0, FlipMode.NONE);
        this.checked = checked;
    }

    public boolean isChecked() {
        // A missing check box value counts as unchecked.
        return checked == null ? false : checked;
    }

    /**
     * Creates a check box shape for the given form field.
     */
    public static CheckBoxShape create(RunStyle style, FieldCharElement formStart, Color strokeColor) {
        BigInteger checkBoxSize = (BigInteger)formStart.getProperty(FieldCharElement.FieldCharProperty.checkBoxSize);
        // Height comes from the explicit checkBoxSize, else the form field's shading height, else
        // the run style's shading height.
        double h = checkBoxSize != null ? checkBoxSize.doubleValue() :
                                          formStart.getStyle().getShading() != null ? formStart.getStyle().getShading().getHeight() : style.getShading().getHeight();
        double w = h + 20;  // increase width by magic factor
        CheckBoxShape shape = new CheckBoxShape(w, h, (Boolean)formStart.getProperty(FieldCharElement.FieldCharProperty.checkBoxValue));
        shape.setLineWidth(10.0);
        shape.setLinePaint(strokeColor);

        // Insets relative to the height. For h = 200, beginFactor = 0.1 and endFactor = 0.2, so
        // the box runs from (0.1, 0.1) to (0.8, 0.9).
        double beginFactor = 20.0 / h;
        double endFactor = 40.0 / h;
        Path2D.Double path = new Path2D.Double();
        path.moveTo(beginFactor, beginFactor);
        path.lineTo(1 - endFactor, beginFactor);
        path.lineTo(1 - endFactor, 1 - beginFactor);
        path.lineTo(beginFactor, 1 - beginFactor);
        path.closePath();
        if (Boolean.TRUE.equals(shape.isChecked())) {
            // After closePath, the current point returns to (beginFactor, beginFactor). This line
            // is therefore the first diagonal of the cross, and the moveTo below starts the
            // second.
            path.lineTo(1 - endFactor, 1 - beginFactor);
            path.moveTo(1 - endFactor, beginFactor);
            path.lineTo(beginFactor, 1 - beginFactor);
        }
        // Adds the point (1, 1) without drawing a segment, so the path's bounds reach the full
        // corner.
        path.moveTo(1, 1);

        shape.addSubPath(path);

        return shape;
    }
}
