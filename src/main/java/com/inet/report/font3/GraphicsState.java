package com.inet.report.font3;

import com.inet.report.pdf.objects.AxialShading;
import com.inet.report.pdf.objects.ContentStream;
import com.inet.report.pdf.objects.ExponentialFunction;
import com.inet.report.pdf.objects.FunctionBase;
import com.inet.report.pdf.objects.PatternShading;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfImage;
import com.inet.report.pdf.objects.PdfPage;
import com.inet.report.pdf.objects.RadialShading;
import com.inet.report.pdf.objects.RepeatedFunction;
import com.inet.report.pdf.objects.StitchingFunction;
import com.inet.report.pdf.objects.TilingPattern;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * Helper class to wrap the graphic state with places where it was written.
 *
 */
public class GraphicsState
{

    /**
     * The marker bit that indicates that this GraphicsState should be applied to
     * the painting operation in the content stream.
     */
    public static final int FLAG_PAINT = 0x1;

    /**
     * The marker bit that indicates that this GraphicsState should be applied to
     * stroking a shape in the content stream.
     */
    public static final int FLAG_STROKE = 0x2;

    /**
     * Number of the Repeat basic function that should be used to apply a repeated GradientPaint 
     */
    private static final int GRADIENT_REPEAT_FACTOR = 32;

    /**
     * This state is reloaded when the content stream restores its saved state. It must mirror what
     * that restore brings back, and must be non-null when applyTo changes the transform or clip.
     */
    private GraphicsState parent;

    private PdfDocumentContext context;
    private PdfPage imageRegistry;

    private AffineTransform transform = new AffineTransform();
    private Area clipArea;

    // stroke state
    private ContentStream.LineCap capStyle;
    private ContentStream.LineJoin joinStyle;
    private double lineWidth;
    private float[] dashArray;
    private float dashPhase;

    // paint state
    private Paint paint;
    private Composite composite;
    private Object savedTransform;

    /**
     * The last alpha written to the stream, where 0xFF means opaque.
     */
    private int alpha = 0xFF;
    /**
     * Set after a rasterized paint because that pattern depends on the shape and bounds of one
     * drawing. The next applyPaint then emits a new pattern even for the same paint.
     */
    private boolean forceRedraw;

    /**
     * Creates a new instance of GraphicsState 
     * 
     */
    public GraphicsState()
    {
    }

    /**
     * Creates a new instance of GraphicsState 
     * 
     * @param imageRegistry The resources where items like paint patterns should be placed
     * @param parent The parent GraphicsState to inherit important values from 
     * @param other The GraphicsState that should be written with the next drawing operation
     */
    public GraphicsState( PdfPage imageRegistry, GraphicsState parent, GraphicsState other )
    {
        // imageRegistry and other must not be null, because both are dereferenced here.
        this.imageRegistry = imageRegistry;
        this.context = this.imageRegistry.getDocument();
        this.parent = parent;
        copyFrom( other );
    }

    /**
     * Apply this GraphicsState to the specified content stream and
     * compare what what in the top most GraphicsState as well.
     * @param valueSet The GraphicsState to apply to the content stream
     * @param cs The content stream to write the state to
     * @param applyFlags The flags specifying what needs to be updated (Stroke, paint ...)
     * @param backgroundBounds The bounds as a rectangle of the labeling for radial and axial shadings.
     * @param shape The bounds as a shape of the labeling for radial and axial shadings.
     */
    public void applyTo( GraphicsState valueSet, ContentStream cs, int applyFlags, Rectangle2D backgroundBounds, Shape shape )
    {
        //clip
        boolean valueChanged = !transform.equals( valueSet.transform );
        // Area.equals compares geometry, so a different but equal clip object does not trigger a
        // rewrite.
        boolean commitShape = clipArea == null && valueSet.clipArea != null || clipArea != null && !clipArea.equals( valueSet.clipArea );

        //apply changes to the main states so we can write required values to the content stream
        if( valueChanged || commitShape )
        {
            // A PDF content stream can only intersect the clip and concatenate the matrix.
            // Replacing either one needs a restore to the saved state followed by a new save. This
            // relies on a matching saveState earlier in the stream.
            cs.restoreState();
            cs.saveState();
            // The restore dropped both the matrix and the clip, so both are rewritten even if only
            // one changed.
            commitShape = true;
            valueChanged = true;
            //revert the current state so we can apply every thing from the top state
            copyFrom( parent );
        }

        if( valueChanged )
        {
            transform.setTransform( valueSet.transform );
            cs.concatTransform( transform );
        }
        if( commitShape )
        {
            clipArea = valueSet.clipArea;
            if( clipArea != null )
            {
                cs.appendPath( clipArea );
                cs.clip();
                cs.endPath();
            }
        }

        //paint
        if( (applyFlags & FLAG_PAINT) != 0 )
        {

            applyPaint( valueSet.paint, valueSet.composite, backgroundBounds, cs, shape );
        }
        //Stroke

        if( (applyFlags & FLAG_STROKE) != 0 )
        {
            if( lineWidth != valueSet.lineWidth )
            {
                lineWidth = valueSet.lineWidth;
                cs.setLineWidth( lineWidth );
            }
            if( capStyle != valueSet.capStyle )
            {
                capStyle = valueSet.capStyle;
                cs.setLineCap( capStyle );
            }
            if( joinStyle != valueSet.joinStyle )
            {
                joinStyle = valueSet.joinStyle;
                cs.setLineJoin( joinStyle );
            }

            // Arrays.equals treats two null arrays as equal, so an undashed line stays without a
            // dash operator.
            if( !Arrays.equals( dashArray, valueSet.dashArray ) || dashPhase != valueSet.dashPhase )
            {
                dashArray = valueSet.dashArray;
                dashPhase = valueSet.dashPhase;
                cs.setDash( dashPhase, dashArray );
            }
        }
    }

    /**
     * Sets the fill and stroke paint of the underlying graphics to the supplied 
     * flag and applies the specified alpha value.
     *
     * @param paint the paint used used to color the interior and outline of shapes
     * @param composite the alpha value for the composition rule
     * @param backgroundBounds The bounds as a rectangle of the labeling for radial and axial shadings.
     */
    public void applyPaint( Paint paint, Composite composite, Rectangle2D backgroundBounds, ContentStream cs, Shape shape )
    {
        // Paints and composites are compared by identity, so an equal but distinct object is
        // written again. Non-color paints live in user space, so a changed transform needs a new
        // pattern.
        if( this.paint != paint || this.composite != composite || forceRedraw || !(paint instanceof Color) && !transform.equals( savedTransform ) )
        {
            int newAlpha;
            if( composite instanceof AlphaComposite )
            {
                // For example, an alpha of 0.5 gives (int) 127.5 = 127.
                newAlpha = (int)(0xFF * ((AlphaComposite)composite).getAlpha());
            }
            else
            {
                newAlpha = 0xFF;
            }
            forceRedraw = false;

            String currentPattern = null;

            if( paint instanceof Color )
            {
                Color color = (Color)paint;
                // The composite alpha and the color alpha are combined. For example, 127 * 128 /
                // 255 = 63.
                newAlpha = newAlpha * color.getAlpha() / 0xFF;
                // Red is packed into the low byte and blue into bits 16 to 23.
                int rgb = color.getBlue() << 16 | color.getGreen() << 8 | color.getRed();
                cs.setFillColor( rgb );
                cs.setStrokeColor( rgb );
            }
            else
            {
                // A copy is stored, so later changes to the transform do not affect the
                // comparison.
                savedTransform = new AffineTransform( transform );

                if( paint instanceof GradientPaint )
                {
                    GradientPaint gradientPaint = (GradientPaint)paint;

                    ExponentialFunction f = new ExponentialFunction( context, gradientPaint.getColor1(), gradientPaint.getColor2() );
                    Point2D p1 = gradientPaint.getPoint1();
                    Point2D p2 = gradientPaint.getPoint2();

                    checkGradientColors( gradientPaint.getColor1(), gradientPaint.getColor2() );

                    if( gradientPaint.isCyclic() )
                    {
                        RepeatedFunction rpf = new RepeatedFunction( context, f, GRADIENT_REPEAT_FACTOR );

                        // add *factor* iterations in each direction
                        double xAddition = GRADIENT_REPEAT_FACTOR * (p2.getX() - p1.getX());
                        double yAddition = GRADIENT_REPEAT_FACTOR * (p2.getY() - p1.getY());
            
                        // center around original start to be the center of the gradient
                        double xShift = (p2.getX() - p1.getX()) * 0.5;
                        double yShift = (p2.getY() - p1.getY()) * 0.5;
                        
                        AxialShading shading = new AxialShading( context, p1.getX() - xAddition + xShift, 
                            p1.getY() - yAddition + yShift, p2.getX() + xAddition + xShift, p2.getY() + yAddition + yShift, rpf );

                        // The domain matches the repeat count used for the repeated function.
                        shading.setDomain(-GRADIENT_REPEAT_FACTOR, GRADIENT_REPEAT_FACTOR);
                        currentPattern = imageRegistry.addPattern( new PatternShading( context, transform, shading) );
                    }
                    else
                    {
                        AxialShading shading = new AxialShading( context, p1.getX(), p1.getY(), p2.getX(), p2.getY(), f );
                        currentPattern = imageRegistry.addPattern( new PatternShading( context, transform, shading ) );
                    }
                }
                else if( paint instanceof LinearGradientPaint )
                {
                    LinearGradientPaint linearGradientPaint = (LinearGradientPaint)paint;
                    
                    float[] fractions = linearGradientPaint.getFractions();
                    Point2D p1 = linearGradientPaint.getStartPoint();
                    Point2D p2 = linearGradientPaint.getEndPoint();
                    Color[] colors = linearGradientPaint.getColors();

                    checkGradientColors( colors );
                    
                    // With n fractions there are n-1 segments and n-2 inner bounds. For example,
                    // {0, 0.5, 1} gives 2 functions and the bounds {0.5}.
                    FunctionBase[] fnList = new FunctionBase[fractions.length - 1];
                    float[] bounds = new float[fractions.length - 2];

                    for( int i = 1; i < fractions.length; i++ )
                    {
                        if( i != fractions.length - 1 )
                        {
                            bounds[i - 1] = fractions[i];
                        }
                        fnList[i - 1] = new ExponentialFunction( context, colors[i - 1], colors[i] );
                    }

                    StitchingFunction f = new StitchingFunction( context, fnList, bounds );

                    AxialShading shading = new AxialShading( context, p1.getX(), p1.getY(), p2.getX(), p2.getY(), f );
                    currentPattern = imageRegistry.addPattern( new PatternShading( context, transform, shading) );
                }
                else if( paint instanceof RadialGradientPaint )
                {
                    RadialGradientPaint radialGradientPaint = (RadialGradientPaint)paint;

                    float[] fractions = radialGradientPaint.getFractions();
                    Color[] colors = radialGradientPaint.getColors();

                    checkGradientColors( colors );
        
                    FunctionBase[] fnList = new FunctionBase[fractions.length - 1];
                    float[] bounds = new float[fractions.length - 2];

                    for( int i = 1; i < fractions.length; i++ )
                    {
                        if( i != fractions.length - 1 )
                        {
                            bounds[i - 1] = fractions[i];
                        }
                        fnList[i - 1] = new ExponentialFunction( context, colors[i - 1], colors[i] );
                    }

                    StitchingFunction f = new StitchingFunction( context, fnList, bounds );

                    Point2D center = radialGradientPaint.getCenterPoint();

                    // The focus point is only warned about; the shading always starts at the
                    // center with radius 0.
                    if(!radialGradientPaint.getCenterPoint().equals(radialGradientPaint.getFocusPoint()))
                    {
                        ExportWarnings.warn( "Radial gradient with centerPoint != focusPaint are not supported" );
                    }
                    RadialShading shading = new RadialShading( context, center.getX(), center.getY(), 0, center.getX(), center.getY(), radialGradientPaint.getRadius(), f );

                    currentPattern = imageRegistry.addPattern( new PatternShading( context, transform, shading) );
                }
                else if( paint instanceof TexturePaint )
                {
                    TexturePaint texturePaint = (TexturePaint)paint;
                    PdfImage image = new PdfImage( context, (Image)texturePaint.getImage() );
                    imageRegistry.addXObject( image );

                    Rectangle2D anchorBounds = texturePaint.getAnchorRect();
                    //transform the anchor rectangle to the target bounds
                    Shape bounds = transform.createTransformedShape( anchorBounds );
                    Rectangle2D maxBounds = bounds.getBounds2D();
                    AffineTransform at = AffineTransform.getTranslateInstance(maxBounds.getX(), maxBounds.getY());
                    //create a pattern from the image
                    TilingPattern pattern = new TilingPattern( context, image, maxBounds.getWidth(), maxBounds.getHeight(), at );
                    currentPattern = imageRegistry.addPattern( pattern );
                }
                else
                {
                    ShapeRasterizer rasterizer = new ShapeRasterizer(paint, imageRegistry, context);
                    currentPattern = rasterizer.rasterize( backgroundBounds, transform, shape );
                    forceRedraw = true;
                }

                // This is null when rasterizing received no bounds.
                if( currentPattern != null )
                {
                    cs.setPatternFill( currentPattern );
                }
            }

            // Alpha is written only when the compressed setting is off and the value changed.
            if( !context.getSettings().isPdfA() && newAlpha != alpha )
            {
                alpha = newAlpha;
                cs.setGraphicsState( imageRegistry.getExtGStates().getAlphaStateName( alpha ) );
            }

            this.paint = paint;
        }
    }

    /**
     * 
     * @param shape the new clip shape or null to remove the clip
     */
    public void setClip( @Nullable Shape shape )
    {
        // The shape is copied into a new Area, so later changes to the passed shape do not affect
        // the clip.
        clipArea = shape == null ? null : new Area( shape );
    }

    /***
     * @param shape the shape to intersect with the current ClipArea
     * 
     */
    public void clip( Shape shape )
    {
        //intersect with the current one
        Area newShape = new Area( shape );
        // A null clip means unclipped, so the first clip becomes the shape itself.
        if( clipArea != null )
        {
            newShape.intersect( clipArea );
        }
        clipArea = newShape;
    }

    /**
     * @param transform the new transformation matrix
     * @throws RuntimeException if the transformation matrix is non-invertable
     */
    public void setTransform( AffineTransform transform )
    {
        // The clip is stored in user space, so it is moved from the old space into the new one.
        // For example, a (0,0,100,100) clip under identity becomes (0,0,50,50) after scale(2).
        if( clipArea != null )
        {
            //since we store the clip area in the local coordinate space we need to translate the clip area to the new coodinate space
            try
            {
                Area newClip = new Area( clipArea );
                AffineTransform inverse = transform.createInverse();
                inverse.concatenate( this.transform );
                newClip.transform( inverse );
                clipArea = newClip;
            }
            catch( NoninvertibleTransformException e )
            {
                // Both the clip and the transform are left unchanged when this is thrown.
                throw new RuntimeException( "Transformation matrix is non-invertable: " + transform );
            }
        }
        this.transform.setTransform( transform );
    }

    /**
     * Nothing is written here; applyTo emits the change on the next drawing.
     */
    public void setPaintAndComposite( Paint paint, Composite composite )
    {
        this.paint = paint;
        this.composite = composite;
    }

    /**
     * This only warns, once per non-opaque color; the gradient is still built from the colors.
     */
    private void checkGradientColors(Color ... colors)
    {
        for (Color c : colors)
        {
            if (c.getAlpha() != 0xFF)
            {
                ExportWarnings.warn( "Gradients with alpha transparency are not supported " + c );
            }
        }
    }
    
    public void setCapStyle( ContentStream.LineCap capStyle )
    {
        this.capStyle = capStyle;
    }

    public void setJoinStyle( ContentStream.LineJoin joinStyle )
    {
        this.joinStyle = joinStyle;
    }

    public void setLineWidth( double lineWidth )
    {
        this.lineWidth = lineWidth;
    }

    public void setDash( float[] dashArray, float dashPhase )
    {
        this.dashArray = dashArray;
        this.dashPhase = dashPhase;
    }

    /**
     * clipArea is shared by reference. This works because clip and setTransform always build a new
     * Area and never change one in place. The transform is copied into this state's own instance.
     */
    private void copyFrom( GraphicsState valueSet )
    {
        this.paint = valueSet.paint;
        this.composite = valueSet.composite;
        this.alpha = valueSet.alpha;
        this.capStyle = valueSet.capStyle;
        this.dashArray = valueSet.dashArray;
        this.joinStyle = valueSet.joinStyle;
        this.lineWidth = valueSet.lineWidth;
        this.clipArea = valueSet.clipArea;
        this.transform.setTransform( valueSet.transform );
    }

}
