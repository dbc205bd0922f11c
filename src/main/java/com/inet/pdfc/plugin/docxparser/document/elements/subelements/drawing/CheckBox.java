package com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing;

import com.inet.pdfc.plugin.docxparser.document.elements.style.TextFormat;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.FieldCharElement;
import com.inet.pdfc.plugin.docxparser.view.drawing.Direction;
import com.inet.pdfc.plugin.docxparser.view.drawing.DrawingShape;

import java.awt.Color;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.math.BigInteger;

/**
 * A CheckBox is a simple rectangle that either have two states the cross itself is a simple split representation (no
 * arrow heads)
 */
public class CheckBox extends DrawingShape {

  private Boolean checked;

  /**
   * @param width
   * @param height
   * @param checked
   */
  private CheckBox(double width, double height, Boolean checked) {
    super("rect", new Rectangle2D.Double(0, 0, width, height), 0, 1, 1, Direction.NONE);
    this.checked = checked;
  }


  /**
   * Checks, if this Drawing is checked or not.
   * 
   * @return true if selected, false otherwise.
   */
  public boolean isChecked() {
    // A missing value counts as unchecked.
    return (checked == null ? false : checked);
  }

  /**
   * Create checkbox with given style
   * 
   * @param defaultStyle
   * @param field
   *          field that handles the check box
   * @param color
   *          of the check box (line color)
   * @return a checkbox with the given style, size and checked state.
   */
  public static CheckBox createCheckBox(TextFormat defaultStyle, FieldCharElement field, Color color) {
    BigInteger checkBoxSize = (BigInteger)field.getProperty(FieldCharElement.FieldProperty.checkBoxSize);
    // The size comes from the field's box size, else the frame of the field's style, else the
    // frame of the default style. In that last case the default style must have a frame.
    double size = checkBoxSize != null ? checkBoxSize.doubleValue() : field.getStyle().getFrame() != null ? field
            .getStyle().getFrame().getSize() : defaultStyle.getFrame().getSize();

    // The box is 20 units wider than it is tall.
    double width = size + 20;
    CheckBox cb = new CheckBox(width, size, (Boolean)field.getProperty(FieldCharElement.FieldProperty.checkBoxValue));
    cb.setThickness(10);
    cb.setColor(color);
    // The path uses coordinates from 0 to 1, so the fixed insets of 20 and 40 become fractions of
    // size. A size of 200 gives 0.1 and 0.2.
    double offH = 20 / size;
    double offW = 40 / size;
    Path2D.Double shape = new Path2D.Double();
    shape.moveTo(offH, offH);
    shape.lineTo(1 - offW, offH);
    shape.lineTo(1 - offW, 1 - offH);
    shape.lineTo(offH, 1 - offH);
    shape.closePath();
    // A checked box adds both diagonals of the inner rectangle to form the cross.
    if (Boolean.TRUE.equals(cb.isChecked())) {
      shape.lineTo(1 - offW, 1 - offH);
      shape.moveTo(1 - offW, offH);
      shape.lineTo(offH, 1 - offH);

    }
    shape.moveTo(1, 1);
    cb.setPath(shape);
    return cb;
  }
}
