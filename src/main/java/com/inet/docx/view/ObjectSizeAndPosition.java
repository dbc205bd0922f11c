/*
 * Holds a drawing object's size, position, rotation and flips. These are read either from
 * DrawingML transforms, whose EMU values are converted to twips, or from a chart manual layout,
 * whose fractions calcSizeAndPosition turns into absolute values. For group transforms it also
 * keeps the child extent and offset, which getScalingX and getScalingY compare with the group's
 * own. Constructors log reading failures and keep default values instead of throwing. getPosition
 * and getBounds fall back to zero values.
 */
package com.inet.docx.view;

import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.DrawingReflection;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import org.apache.poi.util.Dimension2DDouble;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDouble;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLayout;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTManualLayout;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGroupTransform2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPoint2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveSize2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTransform2D;

/**
 * Object size and position in the document.
 */
public class ObjectSizeAndPosition {

    /**
     * Size in twips, set from ext or by calcSizeAndPosition. It stays null when no positive size
     * was given.
     */
    private Dimension2DDouble objectSize;

    /**
     * Extent of a group's child coordinate system. It is compared with objectSize to get the
     * scaling.
     */
    private Dimension2DDouble chObjectSize;

    private Point2D objectPosition;

    private Point2D chPosition;

    private double rotation;

    /**
     * Manual layout fractions of the container size. They are zero when absent.
     */
    private double xPosPercent;

    private double yPosPercent;

    private double heightPercent;

    private double widthPercent;

    private boolean manualLayout = false;

    private boolean flipH = false;

    private boolean flipV = false;

    /**
     * Creates  object size and position.
     *
     * @deprecated Please use {@link #ObjectSizeAndPosition(Dimension2DDouble, Point2D)} instead
     */
    @Deprecated
    public ObjectSizeAndPosition( Dimension objectSize, Point2D objectPosition ) {
        this( new Dimension2DDouble( objectSize.getWidth(), objectSize.getHeight() ), objectPosition );
    }

    /**
     * Creates  object size and position.
     */
    public ObjectSizeAndPosition( Dimension2DDouble objectSize, Point2D objectPosition ) {
        this.objectSize = objectSize;
        this.objectPosition = objectPosition;
    }

    public ObjectSizeAndPosition( CTGroupTransform2D groupTransform ) {
        // Reads ext, child ext, offset, child offset and rotation, then the flip flags. A failure
        // while reading the flags is logged and leaves both flags false.
        this( groupTransform.getExt(), groupTransform.getChExt(), groupTransform.getOff(), groupTransform.getChOff(),
              groupTransform.getRot() );
        try {
            flipH = groupTransform.getFlipH();
            flipV = groupTransform.getFlipV();
        } catch( Exception ex ) {
            Util.LOGGER.warn( "An unexpected error occurred. Some elements not visible. Please send your documents to the support.\nError = "
                            + ex + "\nCause = " + Arrays.toString( ex.getStackTrace() ) );
        }
    }

    public ObjectSizeAndPosition( CTTransform2D transform ) {
        // A plain transform has no child extent, so both scaling getters return 1. Its offset
        // fills both position fields.
        this( transform.getExt(), null, transform.getOff(), transform.getOff(), transform.getRot() );
        try {
            flipH = transform.getFlipH();
            flipV = transform.getFlipV();
        } catch( Exception ex ) {
            Util.LOGGER.warn( "An unexpected error occurred. Some elements not visible. Please send your documents to the support.\nError = "
                            + ex + "\nCause = " + Arrays.toString( ex.getStackTrace() ) );
        }
    }

    /**
     * Each absent part stays null. Rotation arrives in 60000ths of a degree, so 5400000 becomes
     * 90. An exception is logged and keeps the fields set so far.
     */
    private ObjectSizeAndPosition( CTPositiveSize2D ext, CTPositiveSize2D chExt, CTPoint2D off, CTPoint2D chOff, int rot ) {
        try {
            if( ext != null ) {
                objectSize = getSize( ext );
            }
            if( chExt != null ) {
                chObjectSize = getSize( chExt );
            }

            if( off != null ) {
                objectPosition = getPoint( off );
            }
            if( chOff != null ) {
                chPosition = getPoint( chOff );
            }
            rotation = rot / 60000.0;
        } catch( Exception ex ) {
            Util.LOGGER.warn( "An unexpected error occurred. Some elements not visible. Please send your documents to the support.\nError = "
                            + ex + "\nCause = " + Arrays.toString( ex.getStackTrace() ) );
        }
    }

    /**
     * Only a manual layout sets the fractions and marks manualLayout. A missing x, y, w or h
     * counts as 0.
     */
    public ObjectSizeAndPosition( CTLayout ctl ) {
        if (ctl != null) {
            CTManualLayout mLayout = ctl.getManualLayout();
            if (mLayout != null) {
                xPosPercent = getValue( mLayout.getX() );
                yPosPercent = getValue( mLayout.getY() );
                widthPercent = getValue( mLayout.getW() );
                heightPercent = getValue( mLayout.getH() );
                manualLayout = true;
            }
        }
    }

    /**
     * Multiplies the fractions by the container size, so width 400 and xPosPercent 0.25 give x
     * 100. Size is only replaced when both size fractions are nonzero, and it is truncated: 400
     * times 0.333 gives 133.
     */
    public void calcSizeAndPosition( double width, double height ) {
        objectPosition = new Point2D.Double( width * xPosPercent, height * yPosPercent );
        if( heightPercent != 0 && widthPercent != 0 ) {
            objectSize = new Dimension2DDouble( (int)( width * widthPercent ), (int)( height * heightPercent ) );
        }
    }

    /**
     * Get the child coordinate system position offset of this object.
     *
     * @return Return the position offset as a point of the childs coordinate system
     * (which differ from this position in resized groups)
     */
    public Point2D getChPosition() {
        return chPosition;
    }

    /**
     * Get the position offset of this object.
     *
     * @return Return the position offset as a point
     */
    public Point2D getPosition() {
        // getPoint returns null when neither coordinate is positive, so such offsets also read as
        // the origin.
        if( objectPosition == null) {
            return new Point2D.Double( 0, 0 );
        }
        return objectPosition;
    }

    /**
     * Get the scaling factor of this object in x axes.
     *
     * @return Return the scaling factor of x axes
     */
    public double getScalingX() {
        // Scale is the object width over the child width, so 200 over 100 gives 2.0. A missing or
        // zero width on either side gives 1.
        if( objectSize == null || chObjectSize == null || objectSize.getWidth() == 0 || chObjectSize.getWidth() == 0 ) {
            return 1;
        }
        return objectSize.getWidth() / chObjectSize.getWidth();
    }

    /**
     * Get the scaling factor of this object in y axes.
     *
     * @return Return the scaling factor of y axes
     */
    public double getScalingY() {
        // Follows the same rule as getScalingX, using heights.
        if( objectSize == null || chObjectSize == null || objectSize.getHeight() == 0 || chObjectSize.getHeight() == 0 ) {
            return 1;
        }
        return objectSize.getHeight() / chObjectSize.getHeight();
    }

    public void setPosition( Point2D position ) {
        objectPosition = position;
    }

    /**
     * Get rotation in degrees.
     *
     * @return rotation in degrees.
     */
    public double getRotation() {
        return rotation;
    }

    /**
     * Get the size of this object.
     *
     * @return Return the size of this object as a Dimension
     */
    public Dimension getSize() {
        // Both sides are truncated to int, so 133.9 becomes 133.
        return new Dimension( (int)objectSize.getWidth(), (int)objectSize.getHeight() );
    }

    public void setSize( Dimension objectSize ) {
        this.objectSize = new Dimension2DDouble( objectSize.getWidth(), objectSize.getHeight() );
    }

    public boolean isManualLayout() {
        return manualLayout;
    }

    private static double getValue( CTDouble dbl) {
        return dbl != null ? dbl.getVal() : 0;
    }

    private static Point2D getPoint( CTPoint2D p2d ) {
        // ooxml point is saved in EMUs
        double x = 1.0 * Util.getDouble( p2d.getX() ) / 635.0;
        double y = 1.0 * Util.getDouble( p2d.getY() ) / 635.0;
        if( ( x > 0 ) || ( y > 0 ) ) {
            return new Point2D.Double( x, y );
        }
        return null;
    }

    private static Dimension2DDouble getSize( CTPositiveSize2D s2d ) {
        // ooxml size is saved in EMUs
        double width = s2d.getCx();
        double height = s2d.getCy();
        // Uses the same twip conversion. A size with neither extent positive returns null, which
        // leaves the field unset.
        if( width > 0 || ( height > 0 ) ) {
            return new Dimension2DDouble( width / 635, height / 635 );
        }
        return null;
    }

    /**
     * The Bounds of this Object.
     *
     * @return The bounds of this object
     */
    public Rectangle2D getBounds() {
        try {
            // Any failure, such as a missing size, is logged and yields an empty rectangle at the
            // origin.
            return new Rectangle2D.Double( getPosition().getX(), getPosition().getY(), objectSize.getWidth(), objectSize.getHeight() );
        } catch( Exception ex ) { // in case of exception, just return some valid value
            Util.LOGGER.warn( "An unexpected error occurred. Some elements not visible. Please send your documents to the support.\nError = "
                            + ex + "\nCause = " + Arrays.toString( ex.getStackTrace() ) );
            return new Rectangle2D.Double( 0, 0, 0, 0 );
        }
    }

    @Override
    public ObjectSizeAndPosition clone() {
        // Copies every field into new point and dimension objects, so changing the clone's values
        // does not affect this object.
        Dimension2DDouble dim = null;
        if (objectSize != null ) {
            dim = new Dimension2DDouble( objectSize.getWidth(), objectSize.getHeight() );
        }
        Point2D pt = null;
        if( objectPosition != null ) {
            pt = new Point2D.Double( objectPosition.getX(), objectPosition.getY() );
        }
        ObjectSizeAndPosition osp = new ObjectSizeAndPosition( dim, pt );
        osp.rotation = this.rotation;
        osp.flipV = this.flipV;
        osp.flipH = this.flipH;
        osp.chObjectSize = chObjectSize == null ? null : new Dimension2DDouble( chObjectSize.getWidth(), chObjectSize.getHeight() );
        osp.chPosition = chPosition == null ? null : new Point2D.Double( chPosition.getX(), chPosition.getY() );
        osp.xPosPercent = this.xPosPercent;
        osp.yPosPercent = this.yPosPercent;
        osp.heightPercent = this.heightPercent;
        osp.widthPercent = this.widthPercent;
        osp.manualLayout = this.manualLayout;
        return osp;
    }

    /**
     * Gets the reflection of the DrawingElement
     *
     * @return an enum corresponding to the reflections
     */
    public DrawingReflection getReflection() {
        // Both flips together report BOTH. Otherwise the single flip that is set is reported, or
        // NONE.
        if (flipH && flipV) {
            return DrawingReflection.BOTH;
        } else if (flipV) {
            return DrawingReflection.VERTICAL;
        } else if (flipH) {
            return DrawingReflection.HORIZONTAL;
        }
        return DrawingReflection.NONE;
    }

    @Override
    public String toString() {
        return "ObjectSizeAndPosition{" +
                "objectSize=" + objectSize +
                ", chObjectSize=" + chObjectSize +
                ", objectPosition=" + objectPosition +
                ", chPosition=" + chPosition +
                ", rotation=" + rotation +
                ", xPosPercent=" + xPosPercent +
                ", yPosPercent=" + yPosPercent +
                ", heightPercent=" + heightPercent +
                ", widthPercent=" + widthPercent +
                ", manualLayout=" + manualLayout +
                ", flipH=" + flipH +
                ", flipV=" + flipV +
                '}';
    }
}
