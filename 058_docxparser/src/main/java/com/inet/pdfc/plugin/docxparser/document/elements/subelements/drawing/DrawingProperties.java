/*
 * Gathers the settings of one drawing while it is parsed: horizontal and vertical anchors and
 * offsets, size, rotation, flip direction, at most one image reference, an OLE object, a list of
 * shapes and a name-to-path map. Callers fill it through the setters and later read it to place
 * and draw the drawing.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.inet.pdfc.plugin.docxparser.view.drawing.Direction;
import com.inet.pdfc.plugin.docxparser.view.drawing.Drawing;

public class DrawingProperties {

  private Anchor horizontalAnchor;

  private Anchor verticalAnchor;

  private double rotation;

  private Direction direction = Direction.NONE;

  private PositionOffset horizontalOffset;

  private PositionOffset verticalOffset;

  private double width;

  private double height;

  private ImageReference imageReference;

  private OleObject oleObject;

  private ArrayList<Drawing> shapes = new ArrayList<>();

  private HashMap<String, VmlPath> namedShapes = new HashMap<>();

  public Direction getDirection() {
    return direction;
  }

  /**
   * Only the exact strings "x" and "y" set a direction; any other value, null included, resets it
   * to NONE.
   */
  public void setDirection(String direction) {
    if ("x".equals(direction)) {
      this.direction = Direction.HORIZONTAL;
    } else if ("y".equals(direction)) {
      this.direction = Direction.VERTICAL;
    } else {
      this.direction = Direction.NONE;
    }
  }

  public void putNamedShape(String name, VmlPath shape) {
    // Kept in a HashMap, so a later shape with the same name replaces the earlier one;
    // getNamedShape returns null for names never stored.
    namedShapes.put(name, shape);
  }

  public VmlPath getNamedShape(String name) {
    return namedShapes.get(name);
  }

  public double getWidth() {
    return width;
  }

  public void setWidth(double width) {
    this.width = width;
  }

  public double getHeight() {
    return height;
  }

  public void setHeight(double height) {
    this.height = height;
  }

  public Anchor getHorizontalAnchor() {
    return horizontalAnchor;
  }

  public void setHorizontalAnchor(Anchor anchor) {
    this.horizontalAnchor = anchor;
  }

  public Anchor getVerticalAnchor() {
    return verticalAnchor;
  }

  public void setVerticalAnchor(Anchor anchor) {
    this.verticalAnchor = anchor;
  }

  public double getRotation() {
    return rotation;
  }

  public void setRotation(double rotation) {
    this.rotation = rotation;
  }

  public PositionOffset getHorizontalOffset() {
    return horizontalOffset;
  }

  public void setHorizontalOffset(PositionOffset horizontalOffset) {
    this.horizontalOffset = horizontalOffset;
  }

  public PositionOffset getVerticalOffset() {
    return verticalOffset;
  }

  public void setVerticalOffset(PositionOffset verticalOffset) {
    this.verticalOffset = verticalOffset;
  }

  public void addShape(Drawing e) {
    shapes.add(e);
  }

  public List<Drawing> getShapes() {
    // Returns the internal list itself, so changes made by the caller change this object's shapes.
    return shapes;
  }

  public void setImageReference(String id, String rwId, String relationId) {
    // A second call throws, so each drawing can carry only one image.
    if (imageReference != null) {
      throw new IllegalArgumentException("Only single image is implemented!");
    }
    // The first argument becomes the source returned by getImageSource.
    this.imageReference = new ImageReference(id, rwId, relationId);
  }

  public String getImageSource() {
    return imageReference == null ? null : imageReference.getSource();
  }

  public void setOleObject(String className, String progId, String oleType, Object spid, Object draftAspect) {
    // Each call replaces any earlier OLE object; spid and draftAspect are stored as their toString
    // values, and null stays null.
    this.oleObject = new OleObject(className, progId, oleType, spid != null ? spid
            .toString() : null, draftAspect != null ? draftAspect.toString() : null);
  }

  public OleObject getOleObject() {
    return oleObject;
  }

  /**
   * Inner class with a private constructor, so only DrawingProperties creates instances.
   */
  public class ImageReference {
    private String source;

    private String type;

    private String data;

    private ImageReference(String source, String type, String data) {
      this.source = source;
      this.type = type;
      this.data = data;
    }

    public String getSource() {
      return source;
    }
  }

  public class OleObject {
    private String className;

    private String progId;

    private String data;

    private String spid;

    private String drawAspect;

    private OleObject(String className, String progId, String data, String spid, String drawAspect) {
      this.className = className;
      this.progId = progId;
      // The data field receives the oleType argument passed to setOleObject.
      this.data = data;
      this.spid = spid;
      this.drawAspect = drawAspect;
    }

    public String getClassName() {
      return className;
    }

    public boolean isExcelSheet() {
      // Exact string match on the program id; any other id, or null, gives false.
      return "Excel.Sheet.12".equals(progId);
    }
  }
}
