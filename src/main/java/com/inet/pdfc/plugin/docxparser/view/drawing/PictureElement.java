/*
 * Places a referenced image on the page. The constructor keeps the image id and, when a DrawingML
 * blip fill is given, reads crop rectangles and the rotate-with-shape flag from it. render looks
 * up the image by id in the context's document and, if found, adds an ImageElement whose transform
 * comes from the element's placement in points. A missing image only logs an error and adds
 * nothing.
 */
package com.inet.pdfc.plugin.docxparser.view.drawing;

import org.apache.poi.ooxml.util.POIXMLUnits;
import com.inet.cache.image.SerializableImage;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;
import com.inet.pdfc.plugin.docxparser.view.DrawableLayers;
import com.inet.pdfc.plugin.docxparser.view.RenderContext;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import org.openxmlformats.schemas.drawingml.x2006.main.CTBlipFillProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTRelativeRect;

public class PictureElement extends AbstractDrawingElement
{

    /**
     * Insets for each side as fractions of the size; the no-argument form leaves all four at zero,
     * meaning no crop.
     */
    private static class CropRect
    {

        private double bottom;

        private double top;

        private double left;

        private double right;

        public CropRect()
        {

        }

        public CropRect( CTRelativeRect fillRect )
        {
            // DrawingML percentages count thousandths of a percent, so dividing by 100000 turns
            // 100% into 1.0 and 25% into 0.25.
            this.bottom = POIXMLUnits.parsePercent( fillRect.xgetB() ) / 100000d;
            this.top = POIXMLUnits.parsePercent( fillRect.xgetT() ) / 100000d;
            this.left = POIXMLUnits.parsePercent( fillRect.xgetL() ) / 100000d;
            this.right = POIXMLUnits.parsePercent( fillRect.xgetR() ) / 100000d;
        }
    }

    private String imageId;

    private CropRect srcRect = new CropRect();

    private CropRect fillRect = new CropRect();

    private boolean rotWithShape = true;

    public PictureElement( Rectangle2D bounds, double rotation, double scaleX, double scaleY, String imageId, CTBlipFillProperties blipFill, FlipMode flip )
    {
        super( bounds, rotation, scaleX, scaleY, flip );
        this.imageId = imageId;
        // A null blip fill keeps every default: no crop and rotation with the shape.
        if( blipFill != null )
        {
            if( blipFill.getSrcRect() != null )
            {
                this.srcRect = new CropRect( blipFill.getSrcRect() );
            }
            this.rotWithShape = blipFill.getRotWithShape();
            if( blipFill.getStretch() != null && blipFill.getStretch().getFillRect() != null )
            {
                this.fillRect = new CropRect( blipFill.getStretch().getFillRect() );
            }
        }
    }

    public PictureElement( Rectangle2D bounds, double rotation, double scaleX, double scaleY, String imageId, CTBlipFillProperties blipFill )
    {
        this( bounds, rotation, scaleX, scaleY, imageId, blipFill, FlipMode.NONE );
    }

    @Override
    public void render( DrawableLayers elements, AffineTransform baseTransform, RenderContext context, long rowBasedId )
    {
        SerializableImage image = context.getDocument().getImage( imageId );
        if( image == null )
        {
            DocXParserPlugin.LOGGER.error( "Image for ID = " + imageId + " not found!\tProperties => " + context.getDocument() );
        }
        else
        {
            Object cacheHash = context.getDocument().getImageReference( imageId );
            AffineTransform at = transformFor( DocxConversionUtils.twipsToPoints( getPosition().getX() ), DocxConversionUtils.twipsToPoints( getPosition().getY() ), DocxConversionUtils.twipsToPoints( getWidth() ), DocxConversionUtils
                            .twipsToPoints( getHeight() ) );
            // Only the parent's translation is taken over, not its rotation or scale, so the
            // picture is placed by its own transform plus the parent's offset.
            at.preConcatenate( java.awt.geom.AffineTransform.getTranslateInstance( baseTransform.getTranslateX(), baseTransform.getTranslateY() ) );
            // The scale is appended on the right, so it acts first: point (1, 1) becomes the far
            // corner of the box in points before the placement applies, e.g. 1440 twips wide gives
            // 72 with a parent scale of 1. Dividing by getScaleX, the matrix element m00, shrinks
            // the box when the parent magnifies and takes in the cosine of any parent rotation.
            at.scale( 1 / baseTransform.getScaleX() * DocxConversionUtils.twipsToPoints( getWidth() ), 1 / baseTransform.getScaleY() * DocxConversionUtils.twipsToPoints( getHeight() ) );
            ImageElement element = new ImageElement( image, cacheHash, at, null, context.getTotalPageNumber(), false, context.nextElementId() );
            elements.addElement( element, rowBasedId );
        }
    }
}
