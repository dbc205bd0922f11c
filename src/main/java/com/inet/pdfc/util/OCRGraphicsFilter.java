/*
 * Decides for each buffered graphics command whether it may be drawn, so that text, filled shapes,
 * images or page-covering backgrounds can be left out of a rendering. The chained block methods
 * configure it: most add command names to a set, and blockBackground switches on an area test.
 * canDraw first rejects any command whose name is in the set. If the background test is on, it
 * then turns fill and image commands into a user-space shape and rejects those that, after the
 * current transform, cover the width and height fields within the tolerance.
 */
package com.inet.pdfc.util;

import static com.inet.graphics.buffered.BufferedGraphicsCommand.MethodNames.*;

import com.inet.annotations.InternalApi;
import com.inet.graphics.buffered.BufferedGraphicsCommand;
import com.inet.graphics.buffered.BufferedGraphicsCommand.MethodNames;
import com.inet.graphics.buffered.GraphicsFilter;

import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Filter for BufferedGraphics.
 * <p>
 * This is used to block selected drawing commands.
 */
@InternalApi
public class OCRGraphicsFilter implements GraphicsFilter {

    /**
     * Target size in pt used by isFullPage; until setImageSize is called both are zero, so only
     * shapes whose corners land within the tolerance of the origin would count as full page.
     */
    private int width;
    private int height;
    /** tolerance in pt to determine whether an image.fills a page */
    private final int tolerance = 10;

    /**
     * Names that canDraw rejects outright; each block call only adds to it and nothing removes
     * entries, so blocks accumulate for the life of the filter.
     */
    private Set<MethodNames> blockedCommands = new HashSet<>();

    /**
     * When set, fill and image commands are not all rejected; only those passing the full-page
     * test are.
     */
    private boolean backgroundBlocked;

    /**
     * Shared, fixed name groups that blockImages and blockFilledShapes copy into the per-instance
     * set.
     */
    private static final Set<MethodNames> IMAGE_COMMANDS = new HashSet<>();
    private static final Set<MethodNames> FILL_COMMANDS = new HashSet<>();
    static {
        IMAGE_COMMANDS.addAll( Arrays.asList( DRAW_IMAGE_WITH_BG, DRAW_IMAGE_WITH_BUFF_IMG, DRAW_IMAGE_WITH_CORNER, DRAW_IMAGE_WITH_CORNER_AND_BG,
                                              DRAW_IMAGE_WITH_OBS, DRAW_IMAGE_WITH_SIZE, DRAW_IMAGE_WITH_SIZE_AND_BG, DRAW_IMAGE_WITH_XFORM ) );
        FILL_COMMANDS.addAll( Arrays.asList( FILL, FILL_ARC, FILL_OVAL, FILL_POLYGON, FILL_RECT, FILL_ROUND_RECT ) );
    }

    /**
     * Set the size of the image that will be drawn on.<br>
     * This is needed to calculate if some images filled the whole page
     *
     * @param width the width of the image in pt
     * @param height the height of the image in pt
     */
    public void setImageSize( int width, int height ) {
        this.width = width;
        this.height = height;
    }

    /**
     * block text
     *
     * @return this object to chain calls
     */
    public OCRGraphicsFilter blockText() {
        blockedCommands.add( DRAW_GLYPH_VECTOR );
        blockedCommands.add( DRAW_STRING_WITH_INT );
        blockedCommands.add( DRAW_STRING_WITH_FLOAT );
        blockedCommands.add( DRAW_STRING_WITH_ACI_AND_INT );
        blockedCommands.add( DRAW_STRING_WITH_ACI_AND_FLOAT );

        blockedCommands.add( GET_FONT );
        blockedCommands.add( GET_FONT_METRICS );
        return this;
    }

    /**
     * block fill commands
     *
     * @return this object to chain calls
     */
    public OCRGraphicsFilter blockFilledShapes() {
        blockedCommands.addAll( FILL_COMMANDS );
        return this;
    }

    /**
     * block image commands
     *
     * @return this object to chain calls
     */
    public OCRGraphicsFilter blockImages() {
        blockedCommands.addAll( IMAGE_COMMANDS );
        return this;
    }

    /**
     * block fill and image commands if they fill the image
     *
     * @return this object to chain calls
     */
    public OCRGraphicsFilter blockBackground() {
        backgroundBlocked = true;
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public boolean canDraw( BufferedGraphicsCommand buffGraphCommand, Supplier<AffineTransform> transform,
                            Supplier<Shape> clip, Supplier<Paint> paint, Supplier<Stroke> stroke ) {

        // Explicit blocks win over the background test, so a blocked fill is rejected even if it
        // is small.
        if( blockedCommands.contains( buffGraphCommand.getName() ) ) {
            return false;
        }

        if( backgroundBlocked ) {

            Object[] params = buffGraphCommand.getParameters();
            Shape shape;
            // Each case reduces the command parameters to an area; arcs, ovals and round
            // rectangles are judged by their bounding rectangle, so a large arc counts as full
            // page if its box does.
            switch( buffGraphCommand.getName() ) {
                case FILL:
                    shape = (Shape)params[0];
                    break;
                case FILL_RECT:
                    shape = new Rectangle( (Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3] );
                    break;
                case FILL_ARC:
                    shape = new Rectangle( (Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3] );
                    break;
                case FILL_ROUND_RECT:
                    shape = new Rectangle( (Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3] );
                    break;
                case FILL_OVAL:
                    shape = new Rectangle( (Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3] );
                    break;
                case FILL_POLYGON:
                    Polygon p = new Polygon( (int[])params[0], (int[])params[1], (int)params[2] );
                    shape = p;
                    break;
                case DRAW_IMAGE_WITH_BUFF_IMG:
                case DRAW_IMAGE_WITH_BG:
                case DRAW_IMAGE_WITH_OBS:
                    Image img = (Image)params[0];
                    width = img.getWidth( null );
                    height = img.getHeight( null );
                    shape = new Rectangle( (Integer)params[1], (Integer)params[2], img.getWidth( null ), img.getHeight( null ) );
                    break;
                // The image rectangle at the origin is mapped through the command's own transform;
                // the current graphics transform is applied later in isFullPage.
                case DRAW_IMAGE_WITH_XFORM:
                    Image image = (Image)params[0];
                    shape = ((AffineTransform)params[1]).createTransformedShape( new Rectangle( image.getWidth( null ), image.getHeight( null ) ) );
                    break;
                case DRAW_IMAGE_WITH_CORNER:
                case DRAW_IMAGE_WITH_CORNER_AND_BG:
                    int x1 = (int)params[1];
                    int y1 = (int)params[2];
                    int x2 = (int)params[3];
                    int y2 = (int)params[4];
                    shape = new Rectangle( x1, y1, Math.abs( x1 - x2 ), Math.abs( y1 - y2 ) );
                    break;

                case DRAW_IMAGE_WITH_SIZE:
                case DRAW_IMAGE_WITH_SIZE_AND_BG:
                    shape = new Rectangle( (Integer)params[1], (Integer)params[2], (Integer)params[3], (Integer)params[4] );
                    break;

                // Any command that is neither a fill nor an image is always drawn, as are all
                // commands when background blocking is off.
                default:
                    return true;
            }
            Rectangle bounds = shape.getBounds();
            // The transform supplier is only queried here, after a fill or image command has been
            // recognised.
            return !isFullPage( bounds.x, bounds.y, bounds.width, bounds.height, transform.get() );

        }
        return true;
    }

    /**
     * Example with width 595, height 842 and identity transform: fillRect(2,3,590,840) gives min
     * (2,3) and max (592,843), all off by less than 10, so it is a full page and blocked; a width
     * of 500 leaves max x 95 away from 595, so it is drawn.
     */
    private boolean isFullPage( int x, int y, int w, int h, AffineTransform transform ) {
        Point sourcePoint1 = new Point( x, y );
        Point sourcePoint2 = new Point( x + w, y + h );
        // Using the Point as destination writes the result back into it, and Point stores
        // integers, so transformed corners are rounded to whole units.
        Point2D point1 = transform.transform( sourcePoint1, sourcePoint1 );
        Point2D point2 = transform.transform( sourcePoint2, sourcePoint2 );
        final Rectangle2D view = new Rectangle2D.Double();
        // Building the frame from the diagonal orders the corners, so transforms that flip an axis
        // still give min below max.
        view.setFrameFromDiagonal( point1, point2 );

        return Math.abs( view.getMinX() ) < tolerance && Math.abs( view.getMinY() ) < tolerance && Math.abs( view.getMaxX() - width ) < tolerance
               && Math.abs( view.getMaxY() - height ) < tolerance;
    }

}
