package com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing;

import com.inet.pdfc.plugin.docxparser.view.drawing.FlipMode;
import com.inet.pdfc.plugin.docxparser.view.drawing.SimpleShape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Container for properties of a drawing
 */
public class DrawingProperties {

    /**
     * The anchors stay null until they are set.
     */
    private Anchor horizontalAnchor;

    private Anchor verticalAnchor;

    private double distance;

    /**
     * Defaults to NONE. setDirection maps anything but "x" or "y", including null, to NONE.
     */
    private FlipMode direction = FlipMode.NONE;

    private PositionOffset wrapStart;

    private PositionOffset wrapEnd;

    private double positionX;

    private double positionY;

    /**
     * Larger values are meant to be drawn in front when objects overlap.
     */
    private long relativeHeight;

    private ImageData image;

    private OleObject oleObject;

    /**
     * Shapes keep insertion order. getShapes returns this list itself, so changes made by callers
     * affect this object.
     */
    private ArrayList<SimpleShape> shapes = new ArrayList<SimpleShape>();

    /**
     * VML path styles by id. Adding an id again replaces the earlier entry, and getStyle returns
     * null for an unknown id.
     */
    private HashMap<String, VmlPath> styles = new HashMap<String, VmlPath>();

    public FlipMode getDirection() {
        return direction;
    }

    /**
     * Convenience method for setting the direction.
     * The given string is one of 'x', 'y' or 'none'.
     */
    public void setDirection(String direction) {
        if ("x".equals(direction)) {
            this.direction = FlipMode.HORIZONTAL;
        } else if ("y".equals(direction)) {
            this.direction = FlipMode.VERTICAL;
        } else {
            this.direction = FlipMode.NONE;
        }
    }

    public void addStyle(String id, VmlPath style) {
        styles.put(id, style);
    }

    public VmlPath getStyle(String id) {
        return styles.get(id);
    }

    /** The absolute x position (relative to the reference position) */
    public double getPositionX() {
        return positionX;
    }

    /** The absolute x position (relative to the reference position) */
    public void setPositionX(double positionX) {
        this.positionX = positionX;
    }

    /** The absolute y position (relative to the reference position) */
    public double getPositionY() {
        return positionY;
    }

    /** The absolute y position (relative to the reference position) */
    public void setPositionY(double positionY) {
        this.positionY = positionY;
    }

    public long getRelativeHeight() {
        return relativeHeight;
    }

    /** If objects are overlapping, this should be used to determine which one is drawn in the front */
    public void setRelativeHeight(long relativeHeight) {
        this.relativeHeight = relativeHeight;
    }

    /** Position of the object relativ to the anchor (x) */
    public Anchor getHorizontalAnchor() {
        return horizontalAnchor;
    }

    /** Position of the object relativ to the anchor (x) */
    public void setHorizontalAnchor(Anchor anchor) {
        this.horizontalAnchor = anchor;
    }

    /** Position of the object relativ to the anchor (y) */
    public Anchor getVerticalAnchor() {
        return verticalAnchor;
    }

    /** Position of the object relativ to the anchor (y) */
    public void setVerticalAnchor(Anchor anchor) {
        this.verticalAnchor = anchor;
    }

    /** The minimum distance the object must keep from text */
    public double getDistance() {
        return distance;
    }

    /** The minimum distance the object must keep from text */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    /** Spec how surrounding text should flow around the object */
    public PositionOffset getWrapStart() {
        return wrapStart;
    }

    /** Spec how surrounding text should flow around the object */
    public void setWrapStart(PositionOffset start) {
        this.wrapStart = start;
    }

    /** Spec how surrounding text should flow around the object */
    public PositionOffset getWrapEnd() {
        return wrapEnd;
    }

    /** Spec how surrounding text should flow around the object */
    public void setWrapEnd(PositionOffset end) {
        this.wrapEnd = end;
    }

    public void addShape(SimpleShape shape) {
        this.shapes.add(shape);
    }

    public List<SimpleShape> getShapes() {
        return shapes;
    }

    /**
     * Can be called at most once. A second call throws IllegalArgumentException and the first
     * image is kept. Content type and style id are stored, but only the source is exposed.
     */
    public void setImage(String source, String type, String styleId) {
        if (image != null) {
            throw new IllegalArgumentException("Only single image is implemented!");
        }
        image = new ImageData(source, type, styleId);
    }

    /**
     * Returns null when no image has been set.
     */
    public String getImage() {
        return image == null?null:image.getSource();
    }
    
    /**
     * Unlike setImage, a later call replaces the previous object. Width and draw aspect are stored
     * as their toString values, and null stays null.
     */
    public void setOleObject(String source, String progId, String styleId, Object oleWidth, Object oleDrawAspect) {
        oleObject = new OleObject(source, progId, styleId, oleWidth!=null?oleWidth.toString():null, oleDrawAspect!=null?oleDrawAspect.toString():null);
    }

    public OleObject getOleObject() {
        return oleObject;
    }

    /**
     * An embedded OLE object
     */
    public class OleObject{

        private String source;

        private String progId;

        private String styleId;

        private String oleWidth;

        private String oleDrawAspect;


        private OleObject(String source, String progId, String styleId, String oleWidth, String oleDrawAspect) {
            this.source = source;
            this.progId = progId;
            this.styleId = styleId;
            this.oleWidth = oleWidth;
            this.oleDrawAspect = oleDrawAspect;
        }

        public String getSource(){
            return  source;
        }

        /**
         * Only the exact progId "Excel.Sheet.12" matches, and the comparison is case-sensitive.
         * isIcon likewise requires exactly "Icon".
         */
        public boolean isExcelSheet(){
            return "Excel.Sheet.12".equals(progId);
        }

        public boolean isIcon(){
            return "Icon".equals(oleDrawAspect);
        }
    }

    public class ImageData {

        private String source;

        private String contentType;

        private String styleId;

        private ImageData(String source, String contentType, String styleId) {
            this.source = source;
            this.contentType = contentType;
            this.styleId = styleId;
        }

        public String getSource() {
            return source;
        }
    }
}
