package com.inet.docx.view.drawing;

import com.inet.docx.document.utilities.Util;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.openxmlformats.schemas.drawingml.x2006.main.CTBlipFillProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTRelativeRect;

/**
 * Class to save all values needed to draw a picture into the view.
 */
public class PictureElement extends AbstractDrawingElement
{

    private String referenceId;

    /**
     * Both rectangles default to all-zero insets, which isRelevant reports as not relevant, and
     * they stay so when the blip lacks the matching element.
     */
    private RelativeRect sourceRect = new RelativeRect();

    private RelativeRect targetRect = new RelativeRect(); // from FillRect

    /**
     * This stays true when no blip is given; otherwise it is taken from the blip.
     */
    private boolean rotateWithShape = true;

    private AffineTransform renderTransform;

    private BasicStrokeData basicStrokeData = new BasicStrokeData();

    /**
     * Constructor.
     * 
     * @param bounds The location and size.
     * @param rotation The rotation.
     * @param scaleX The horizontal scaling.
     * @param scaleY The vertical scaling.
     * @param referenceId The reference id for the image.
     * @param blip The blip data.
     * @param reflection The reflection data.
     */
    public PictureElement( Rectangle2D bounds, double rotation, double scaleX, double scaleY, String referenceId,
                           CTBlipFillProperties blip, DrawingReflection reflection )
    {
        super( bounds, rotation, scaleX, scaleY, reflection );
        this.referenceId = referenceId;
        if( blip != null )
        {

            if( blip.getSrcRect() != null )
            {
                this.sourceRect = new RelativeRect( blip.getSrcRect() );
            }
            this.rotateWithShape = blip.getRotWithShape();

            // check from blip
            if( blip.getStretch() != null )
            {
                // A fill rectangle is only read inside a stretch element; without stretch the
                // target keeps its default.
                if( blip.getStretch().getFillRect() != null )
                {
                    this.targetRect = new RelativeRect( blip.getStretch().getFillRect() );
                }
            }
        }
    }

    /**
     * Constructor.
     * 
     * @param bounds The location and size.
     * @param rotation The rotation.
     * @param scaleX The horizontal scaling.
     * @param scaleY The vertical scaling.
     * @param referenceId The reference id for the image.
     * @param blip The blip data.
     */
    public PictureElement( Rectangle2D bounds, double rotation, double scaleX, double scaleY, String referenceId,
                           CTBlipFillProperties blip )
    {
        this( bounds, rotation, scaleX, scaleY, referenceId, blip, DrawingReflection.NONE );
    }

    /**
     * the referenceId
     */
    public String getReferenceId()
    {
        return this.referenceId;
    }

    /**
     * @return the elements
     */
    @Override
    public List<DrawingElement> getElements()
    {
        // A picture has no child elements. The list is new on each call, so adding to it does not
        // change this element.
        return new ArrayList<DrawingElement>();
    }

    /**
     * @return the renderTransform
     */
    public AffineTransform getRenderTransform()
    {
        // While unset, this falls back to the identity transform and logs a warning. A set value
        // is handed out as a copy, so callers cannot change it.
        if( this.renderTransform == null )
        {
            Util.LOGGER.warn( "getRenderTransform is not set yet!" );
            return new AffineTransform();
        }
        return new AffineTransform( this.renderTransform );
    }

    @Override
    public BorderLineExternalWidths getBorderLineExternalWidths()
    {
        // This is built on each call from the current stroke width in twips, so changes made
        // through getBasicStrokeData show up here.
        return new BorderLineExternalWidths( basicStrokeData.getBorderLineWidth() );
    }

    public BasicStrokeData getBasicStrokeData()
    {
        return basicStrokeData;
    }

    private static class RelativeRect
    {

        /**
         * These are insets as fractions of the width or height, measured inward from bottom, top,
         * left and right; negative values push the edge outward.
         */
        private double b, t, l, r;

        public RelativeRect()
        {
            // all default to 0
        }

        public RelativeRect( CTRelativeRect src )
        {
            this.b = Util.getDouble( src.getB() );
            this.t = Util.getDouble( src.getT() );
            this.l = Util.getDouble( src.getL() );
            this.r = Util.getDouble( src.getR() );
        }

        public Rectangle getTransformedRect( Rectangle in )
        {
            // Each inset is truncated to a whole unit before use. Example: width 200, l 0.1 and r
            // 0.25 give x0 = x+20 and x1 = x+150, so the width is 130. Overlapping insets swap the
            // edges so the size never turns negative: width 100, l 0.7 and r 0.6 give 70 and 40,
            // so x is 40 and the width is 30.
            int x0 = in.x + (int)( in.width * l ), x1 = (in.x + in.width) - (int)( in.width * r ), y0 =
                in.y + (int)( in.height * t ), y1 = (in.y + in.height) - (int)( in.height * b );
            if( x0 > x1 )
            {
                int tmp = x1;
                x1 = x0;
                x0 = tmp;
            }
            if( y0 > y1 )
            {
                int tmp = y1;
                y1 = y0;
                y0 = tmp;
            }
            return new Rectangle( x0, y0, x1 - x0, y1 - y0 );
        }

        public Rectangle2D getTransformedRect( Rectangle2D in )
        {
            // The insets are cast to int here too, so even for a Rectangle2D they are cut to whole
            // units.
            double x0 = in.getX() + (int)( in.getWidth() * l ), x1 =
                (in.getX() + in.getWidth()) - (int)( in.getWidth() * r ), y0 =
                in.getY() + (int)( in.getHeight() * t ), y1 =
                    (in.getY() + in.getHeight()) - (int)( in.getHeight() * b );
            if( x0 > x1 )
            {
                double tmp = x1;
                x1 = x0;
                x0 = tmp;
            }
            if( y0 > y1 )
            {
                double tmp = y1;
                y1 = y0;
                y0 = tmp;
            }
            return new Rectangle2D.Double( x0, y0, x1 - x0, y1 - y0 );
        }

        public boolean isRelevant()
        {
            return ( b != 0 || t != 0 || l != 0 || r != 0 );
        }
    }
}
