/*
 * Keeps the whole Graphics2D drawing state in fields (paint, color, composite, stroke, font,
 * transform, rendering hints and clips) and leaves the actual drawing to subclasses. Setters
 * record changes with dirty flags for paint, stroke, font and shape, which subclasses check
 * through isXxxDirty before they emit output and reset through clearXxxDirty. A private clip flag
 * makes getEffectiveClip recompute the intersection of the base clip and the user clip only when
 * needed. User clips are stored in device space: setClip and clip map the shape through the
 * current transform, and getClip maps it back with the inverse. Transform changes run through
 * setTransform or transform, which call the subclass hooks before the shared transform object is
 * changed.
 */
package com.inet.report;

import com.inet.report.biff.ImageUtils;
import com.inet.report.config.font.FontRegistry;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.util.Map;

/**
 * Base class for graphics implementations.
 *
 */
public abstract class BaseGraphics extends Graphics2D implements Cloneable
{

    /**
     * Clip shape used when the intersection of clips is empty.
     */
    private static final Shape CLIP_EMPTY = new Rectangle( 0, 0, 0, 0 );

    /**
     * Used as the start value of both paint and color, so getPaint and getColor agree before any
     * setter runs.
     */
    private static final Color DEFAULT_COLOR = Color.BLACK;

    /**
     * The default {@link Font}.
     */
    private static final Font DEFAULT_FONT = new Font( "SANSSERIF", Font.PLAIN, 12 );

    /**
     * Null until setBackground is called; clearRect passes it to setColor, which ignores null, so
     * the fill then keeps the current color.
     */
    private Color background;

    /**
     * Same composite that setPaintMode restores.
     */
    private Composite composite = AlphaComposite.SrcOver;

    private Paint paint = DEFAULT_COLOR;

    /**
     * Starts with no hints; getRenderingHints hands out a clone and clone() copies it, so the map
     * is changed only through the setters.
     */
    private RenderingHints renderingHints = new RenderingHints( null );

    /**
     * User clip already mapped into device space by setClip or clip; null means no user clip.
     */
    private Shape clipShape;

    /**
     * Set only through setBaseClip, stored as given without applying the transform, and
     * intersected with the user clip in getEffectiveClip.
     */
    private Shape baseClip;

    /**
     * Cached result of getEffectiveClip, valid only while clipDirty is false.
     */
    private Shape effectiveClip;

    private Font font = DEFAULT_FONT;

    private Stroke stroke = new BasicStroke( 1f );

    /**
     * Changed in place by setTransform and transform; getTransform returns a copy, getTransformRef
     * the live object.
     */
    private AffineTransform transform = new AffineTransform();

    private Color color = DEFAULT_COLOR;

    /**
     * Optimization for font.getFontMetrics().
     */
    private FontMetrics fontMetrics;

    /**
     * Starts false while baseClip and effectiveClip are both null, so getEffectiveClip returns
     * null until a clip setter runs.
     */
    private boolean clipDirty;

    /**
     * This is set when the clip changes.
     */
    private boolean shapeDirty = true;

    /**
     * Paint, stroke and font flags start true, so a subclass's first draw applies the full state.
     */
    private boolean paintDirty = true;

    private boolean strokeDirty = true;

    private boolean fontDirty = true;

    /**
     * Does nothing.
     */
    @Override
    public void finalize()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Color getBackground()
    {
        return this.background;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBackground( final Color color )
    {
        this.background = color;
        markPaintDirty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Composite getComposite()
    {
        return this.composite;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setComposite( final Composite comp )
    {
        this.composite = comp;
        markPaintDirty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphicsConfiguration getDeviceConfiguration()
    {
        // Builds a new 1x1 transparent image on each call only to read its configuration, and
        // disposes the graphics before returning.
        final Graphics2D graphics = (Graphics2D)ImageUtils.createTransparentImage( 1, 1 ).getGraphics();
        final GraphicsConfiguration deviceConfiguration = graphics.getDeviceConfiguration();
        graphics.dispose();
        return deviceConfiguration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Paint getPaint()
    {
        return this.paint;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPaint( final Paint paint )
    {
        // A null paint is ignored and the previous paint stays.
        if( paint != null )
        {
            this.paint = paint;
            // A Color paint goes through setColor so the color field follows it; any other Paint
            // leaves getColor at the last Color set.
            if( paint instanceof Color )
            {
                setColor( (Color)paint );
            }
            markPaintDirty();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RenderingHints getRenderingHints()
    {
        return (RenderingHints)this.renderingHints.clone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Stroke getStroke()
    {
        return this.stroke;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStroke( final Stroke s )
    {
        this.stroke = s;
        markStrokeDirty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FontRenderContext getFontRenderContext()
    {
        // Built from the live transform with antialiasing and fractional metrics both on.
        return new FontRenderContext( this.transform, true, true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AffineTransform getTransform()
    {
        return new AffineTransform( this.transform );
    }

    /**
     * Live reference: changes made through it skip onSetTransform and onTransform and do not mark
     * the clip dirty.
     */
    protected AffineTransform getTransformRef()
    {
        return this.transform;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rotate( final double theta, final double x, final double y )
    {
        // Every rotate, scale, shear and translate variant routes through transform(), so the
        // subclass hook sees each change.
        transform( AffineTransform.getRotateInstance( theta, x, y ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rotate( final double theta )
    {
        transform( AffineTransform.getRotateInstance( theta ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void scale( final double sx, final double sy )
    {
        transform( AffineTransform.getScaleInstance( sx, sy ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shear( final double shx, final double shy )
    {
        transform( AffineTransform.getShearInstance( shx, shy ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void translate( final double tx, final double ty )
    {
        transform( AffineTransform.getTranslateInstance( tx, ty ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void translate( final int x, final int y )
    {
        transform( AffineTransform.getTranslateInstance( x, y ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        // shallow copy
        final BaseGraphics copy = (BaseGraphics)super.clone();
        // copies for critical objects
        copy.transform = new AffineTransform( this.transform );
        // Transform and hints are changed in place by this class, so the copy gets its own; the
        // other fields are only ever reassigned here and stay shared.
        copy.renderingHints = (RenderingHints)this.renderingHints.clone();
        return copy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTransform( final AffineTransform newTransform )
    {
        // An equal transform skips the hook and the clip update; otherwise the hook runs while
        // getTransformRef still returns the old transform.
        if( !this.transform.equals( newTransform ) )
        {
            onSetTransform( newTransform );
            this.transform.setTransform( newTransform );
            // The stored clip stays in device space, so afterwards getClip returns it mapped
            // through the inverse of the new transform.
            markClipDirty();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void transform( final AffineTransform newTransform )
    {
        // Concatenation applies the new transform to user coordinates first: after translate(10,0)
        // then scale(2,2), the point (1,1) becomes (2,2) and then (12,2).
        onTransform( newTransform );
        this.transform.concatenate( newTransform );
        markClipDirty();
    }

    /**
     * Called before the transform is replaced.
     * @param newTransform the new transform
     */
    protected abstract void onSetTransform( AffineTransform newTransform );

    /**
     * Called before the transform is concatenated.
     * @param newTransform the transform to concatenate
     */
    protected abstract void onTransform( AffineTransform newTransform );

    /**
     * {@inheritDoc}
     */
    @Override
    public void addRenderingHints( final Map map )
    {
        // Merges into the existing hints, while setRenderingHints replaces the whole map.
        this.renderingHints.putAll( map );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRenderingHints( final Map<?, ?> hints )
    {
        this.renderingHints = new RenderingHints( (Map)hints );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hit( final Rectangle rect, final Shape s, final boolean onStroke )
    {
        // No transform is applied, so rect and s are compared in the same space; with onStroke the
        // shape is first widened by the current stroke.
        Shape hitShape = s;
        if( onStroke )
        {
            hitShape = this.stroke.createStrokedShape( hitShape );
        }
        return hitShape.intersects( rect );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getRenderingHint( final RenderingHints.Key hintKey )
    {
        return this.renderingHints.get( hintKey );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRenderingHint( final RenderingHints.Key hintKey, final Object hintValue )
    {
        this.renderingHints.put( hintKey, hintValue );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPaintMode()
    {
        this.setComposite( AlphaComposite.SrcOver );
        markPaintDirty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setXORMode( final Color c1 )
    {
        // The XOR color is not stored; only the paint flag is set and the composite stays as it
        // is.
        markPaintDirty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearRect( final int x, final int y, final int width, final int height )
    {
        final Composite oldComp = this.composite;
        final Paint oldPaint = this.paint;

        // Src replaces the pixels, alpha included, with the background instead of blending over
        // them.
        setComposite( AlphaComposite.Src );
        setColor( getBackground() );
        fillRect( x, y, width, height );

        // setPaint also restores the color when the old paint was a Color, and the composite is
        // put back last.
        setPaint( oldPaint );
        setComposite( oldComp );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Color getColor()
    {
        return this.color;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setColor( final Color color )
    {
        // A null color is ignored; otherwise color and paint both take the new value.
        if( color != null )
        {
            this.color = color;
            this.paint = color;
            markPaintDirty();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Font getFont()
    {
        return this.font;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFont( final Font f )
    {
        // The cached font metrics are not cleared here; getFontMetrics checks the cached metrics'
        // font before reusing them.
        this.font = f;
        markFontDirty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle getClipBounds()
    {
        // Only the user clip counts, not the base clip, and the bounds are in user space through
        // getClip.
        if( this.clipShape != null )
        {
            return getClip().getBounds();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clipRect( final int x, final int y, final int width, final int height )
    {
        // clipRect narrows the current clip, while setClip below replaces it.
        clip( new Rectangle( x, y, width, height ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClip( final int x, final int y, final int width, final int height )
    {
        this.setClip( new Rectangle( x, y, width, height ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Shape getClip()
    {
        if( this.clipShape == null )
        {
            return null;
        }
        try
        {
            // Example: with a scale of 2, the device clip (0,0,20,20) comes back as (0,0,10,10) in
            // user space; a transform that cannot be inverted, such as scale 0, gives null, as if
            // no clip were set.
            return this.transform.createInverse().createTransformedShape( this.clipShape );
        }
        catch( final NoninvertibleTransformException e )
        {
            return null;
        }
    }

    /**
     * Returns the base clip.
     * @return the base clip
     */
    public Shape getBaseClip()
    {
        return this.baseClip;
    }

    /**
     * Sets the base clip.
     * @param baseClip the base clip
     */
    public void setBaseClip( final Shape baseClip )
    {
        // The base clip is kept as given, without applying the current transform, and both the
        // shape and clip flags are set.
        this.baseClip = baseClip;
        markShapeDirty();
        markClipDirty();
    }

    /**
     * Returns the intersection of the base clip and the current clip.
     * @return the effective clip
     */
    protected Shape getEffectiveClip()
    {
        if( this.clipDirty )
        {
            // getClip is null both when no user clip exists and when the transform cannot be
            // inverted; in either case the base clip alone becomes the effective clip.
            if( getClip() != null )
            {
                final Area clippedArea = new Area( this.baseClip );
                clippedArea.intersect( new Area( this.clipShape ) );
                // Example: base (0,0,100,100) with clip (50,50,100,100) gives the area
                // (50,50,50,50); disjoint clips give the zero-size CLIP_EMPTY.
                if( clippedArea.isEmpty() )
                {
                    this.effectiveClip = CLIP_EMPTY;
                }
                else
                {
                    this.effectiveClip = clippedArea;
                }
            }
            else
            {
                this.effectiveClip = this.baseClip;
            }
            this.clipDirty = false;
        }
        return this.effectiveClip;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClip( final Shape pclip )
    {
        Shape t_clip = pclip;
        if( t_clip != null )
        {
            // The shape is fixed in device space with the transform of this moment, so later
            // transforms do not move it.
            t_clip = this.transform.createTransformedShape( t_clip );
        }
        this.clipShape = t_clip;
        markShapeDirty();
        markClipDirty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clip( final Shape clip )
    {
        Shape t_clip = clip;
        if( t_clip != null )
        {
            t_clip = this.transform.createTransformedShape( t_clip );
        }
        if( this.clipShape != null )
        {
            // Intersects with the existing device clip; without one, the transformed shape becomes
            // the clip as is. Example: (0,0,100,100) and (200,0,10,10) do not overlap, so the clip
            // becomes CLIP_EMPTY and further clip calls keep it empty.
            final Area clippedArea = new Area( this.clipShape );
            clippedArea.intersect( new Area( t_clip ) );
            if( clippedArea.isEmpty() )
            {
                t_clip = CLIP_EMPTY;
            }
            else
            {
                t_clip = clippedArea;
            }
        }
        this.clipShape = t_clip;
        markShapeDirty();
        markClipDirty();
    }

    /**
     * Notify that clip is no longer valid.
     */
    private void markClipDirty()
    {
        this.clipDirty = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FontMetrics getFontMetrics( final Font localFont )
    {
        // Reuses the cache only for the current font and only if the cached metrics report the
        // same font.
        if( localFont.equals( this.font ) && this.fontMetrics != null && this.fontMetrics.getFont() != null
            && this.fontMetrics.getFont().equals( localFont ) )
        {
            return this.fontMetrics;
        }
        final FontMetrics fm = FontRegistry.getFontMetrics( localFont );
        // Metrics for any font other than the current one are looked up on every call and never
        // cached.
        if( localFont.equals( this.font ) )
        {
            this.fontMetrics = fm;
        }
        return fm;
    }

    /**
     * @return <code>true</code> if current shape state is dirty and needs to be updated
     */
    protected boolean isShapeDirty()
    {
        // Subclasses check this before drawing, reapply the clip and call clearShapeDirty; only
        // the clip setters in this class set it.
        return this.shapeDirty;
    }

    /**
     * signalize that the shape needs to be updated in the draw operations
     */
    private void markShapeDirty()
    {
        this.shapeDirty = true;
    }

    /**
     * signalize that the shape state has been updated
     */
    protected void clearShapeDirty()
    {
        this.shapeDirty = false;
    }

    /**
     * @return <code>true</code> if current font state is dirty and needs to be updated
     */
    protected boolean isFontDirty()
    {
        return this.fontDirty;
    }

    /**
     * This class has no clear method for the font flag.
     */
    protected void markFontDirty()
    {
        this.fontDirty = true;
    }

    /**
     * @return <code>true</code> if current paint state is dirty and needs to be updated
     */
    protected boolean isPaintDirty()
    {
        return this.paintDirty;
    }

    protected void clearPaintDirty()
    {
        this.paintDirty = false;
    }

    protected void markPaintDirty()
    {
        this.paintDirty = true;
    }

    /**
     * @return <code>true</code> if current stroke state is dirty and needs to be updated
     */
    protected boolean isStrokeDirty()
    {
        return this.strokeDirty;
    }

    protected void clearStrokeDirty()
    {
        this.strokeDirty = false;
    }

    protected void markStrokeDirty()
    {
        this.strokeDirty = true;
    }

    /**
     * an unsupported operation was found that needs to be rendered as an image
     *
     * @param message error message with the unsupported operation
     * @throws UnsupportedRenderException always
     */
    protected static void unsupported( final String message )
    {
        // The warning depends on ReportHelper.isWarning, but the exception is thrown on every
        // call.
        if( ReportHelper.isWarning() )
        {
            ReportHelper.warn( "Rendering as Image\n" + message + " is not supported" );
        }
        throw new UnsupportedRenderException( message );
    }

    /**
     * Unchecked, so it passes through the Graphics2D methods, which declare no exceptions.
     */
    static class UnsupportedRenderException extends RuntimeException
    {

        /**
         * Creates a new unsupported exception.
         *
         * @param message the message text.
         */
        public UnsupportedRenderException( final String message )
        {
            super( message );
        }

    }

    @SuppressWarnings("javadoc")
    public boolean isNative()
    {

        // The base class reports false; subclasses can override it.
        return false;
    }

}
