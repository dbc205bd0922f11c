package com.inet.graphics.buffered;

import com.inet.annotations.InternalApi;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * BufferedGraphics2D that replaces Paint instances of unknown classes with a TexturePaint.
 * <p>
 * Color and TexturePaint instances, null and the classes in the known class set are recorded unchanged. Every other
 * Paint is recorded as a placeholder while the bounds of all operations drawn with it are collected. On
 * {@link #dispose()} the recorded placeholder operations are replaced with a TexturePaint that is rendered from the
 * PaintContext of the original Paint over the collected bounds, or with black if nothing was drawn with the Paint.
 */
@InternalApi
public class PaintTransformingBufferedGraphics extends BufferedGraphics2D {

    /**
     * Bounds, operation indices and largest scale recorded for one Paint instance.
     */
    static class PaintState {

        private Rectangle bounds;

        private ArrayList<Integer> bufferIndices;

        private double maxScale;

        PaintState() {
            // Negative width and height make this rectangle non-existent, so the first add(int,
            // int) or add(Rectangle) replaces it rather than growing it from the origin. Example:
            // add(10, 20) then add(50, 60) gives 10,20 40x40, not 0,0 50x60.
            bounds = new Rectangle(0, 0, -1, -1);
            bufferIndices = new ArrayList<>();
            // Starts at 1 and only grows, so shrinking transforms never push the texture below
            // scaleFactor times the user-space size. In this class only fill(Shape) updates it.
            maxScale = 1;
        }

        /**
         * Remembers the largest scale of the current transform of the given graphics.
         *
         * @param bufferedGraphics2D the graphics2D whose scale transform is used.
         */
        void updateScale(BufferedGraphics2D bufferedGraphics2D) {
            AffineTransform transform = bufferedGraphics2D.getTransform();
            if (transform.getScaleX() > maxScale) {
                maxScale = transform.getScaleX();
            }
            if (transform.getScaleY() > maxScale) {
                maxScale = transform.getScaleY();
            }

        }
    }

    // largest width or height of a generated texture
    private int maxTextureSize = 512;

    // scale applied to the paint bounds when rendering the texture
    private double scaleFactor = 4;

    // margin added around the collected paint bounds
    private int margin = 0;

    /**
     * Keyed by identity: two distinct Paint objects that are equal get separate states and
     * textures, while setting the same instance again grows its existing bounds.
     */
    private Map<Paint, PaintState> paintStates = new IdentityHashMap<>();

    /**
     * Matched by exact class, so subclasses of a known class are still transformed. When null, as
     * after the no-argument constructor, every Paint is recorded unchanged.
     */
    private Set<Class<? extends Paint>> knownClasses;

    private PaintState currentState;

    /**
     * The same Rectangle object as currentState.bounds, so the drawing methods grow the state
     * directly. It is null while a pass-through paint is set, which switches bounds collection
     * off.
     */
    private Rectangle currentBounds;

    private Paint currentPaint;

    /**
     * Creates a graphics instance
     */
    public PaintTransformingBufferedGraphics() {
    }

    /**
     * Creates a grahics instance wth provider and known Class list.
     *
     * @param capabilities the provider
     * @param knownClasses the knownClasses to exclude from transform
     */
    public PaintTransformingBufferedGraphics(FontMetricsProvider capabilities, Set<Class<? extends Paint>> knownClasses) {
        super(capabilities);
        this.knownClasses = knownClasses;
    }

    /**
     * Scale factor applied to paint bounds. Higher numbers result in more accurate paint, but use more memory
     *
     * @param scaleFactor to use.
     */
    public void setScaleFactor(double scaleFactor) {
        // Multiplied with the largest transform scale seen for a paint. The product is then capped
        // so the longer texture side stays within maxTextureSize.
        this.scaleFactor = scaleFactor;
    }

    /**
     * Largest width or height allowed for the texture of a given paint object. Larger images result in more accurate
     * paint, but use more memory.
     *
     * @param maxTextureSize of the texture allowed.
     */
    public void setMaxTextureSize(int maxTextureSize) {
        this.maxTextureSize = maxTextureSize;
    }

    /**
     * The outline of the current stroke is used so that line width widens the bounds. Nothing is
     * added without a stroke or while no transformed paint is active.
     */
    private void addStrokedBounds(Shape shape) {
        Stroke stroke = getStroke();
        if (stroke == null || currentBounds == null) {
            return;
        }
        currentBounds.add(stroke.createStrokedShape(shape).getBounds());
    }

    @Override
    public void setPaint(Paint paint) {
        if (paint == null || paint instanceof Color || paint instanceof TexturePaint || knownClasses == null || knownClasses.contains(paint.getClass())) {
            // these paints are recorded unchanged
            currentBounds = null;
            // Clearing both stops bounds collection and makes getPaint() return the real paint
            // from the superclass.
            currentPaint = null;
            super.setPaint(paint);
            return;
        }
        PaintState paintState;
        paintState = this.paintStates.get(paint);
        if (paintState == null) {
            paintState = new PaintState();
            this.paintStates.put(paint, paintState);
        }
        // remember the index of the operation that sets this paint
        int bufferSize = getGraphicsProvider().getList().size();
        // The list size before super.setPaint() is the index the placeholder command will take,
        // and dispose() rewrites the command at exactly this index, so nothing may be recorded in
        // between. A Paint set several times keeps several indices but shares one bounds
        // rectangle.
        paintState.bufferIndices.add(bufferSize);
        currentBounds = paintState.bounds;
        currentState = paintState;
        currentPaint = paint;
        // a placeholder paint that is replaced in dispose()
        super.setPaint(new PlaceholderPaint());
    }

    @Override
    public Paint getPaint() {
        // Callers get back the Paint they set, not the recorded placeholder.
        if (currentBounds != null && currentPaint != null) {
            return currentPaint;
        }
        return super.getPaint();
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        super.fillRect(x, y, width, height);
        if (currentBounds != null) {
            // Bounds are collected in user space, without the current transform.
            currentBounds.add(x, y);
            currentBounds.add(x + width, y + height);
        }
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        super.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        if (currentBounds != null) {
            currentBounds.add(x, y);
            currentBounds.add(x + width, y + height);
        }
    }

    @Override
    public void fillOval(int x, int y, int width, int height) {
        super.fillOval(x, y, width, height);
        if (currentBounds != null) {
            // bounds of the oval
            currentBounds.add(x, y);
            currentBounds.add(x + width, y + height);
        }
    }

    @Override
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        super.fillPolygon(xPoints, yPoints, nPoints);
        if (currentBounds != null) {
            for (int index = 0; index < nPoints; index++) {
                currentBounds.add(xPoints[index], yPoints[index]);
            }
        }
    }

    @Override
    public void fillPolygon(Polygon p) {
        super.fillPolygon(p);
        if (currentBounds != null) {
            currentBounds.add(p.getBounds());
        }
    }

    @Override
    public void fill(Shape s) {
        super.fill(s);
        if (currentBounds != null) {
            currentBounds.add(s.getBounds());
            // The scale is sampled only here, so a paint filled under a 2x transform gets a
            // texture of twice the resolution.
            currentState.updateScale(this);
        }
    }

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        super.fillArc(x, y, width, height, startAngle, arcAngle);
        if (currentBounds != null) {
            currentBounds.add(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE).getBounds());
        }
    }

    @Override
    public void draw(Shape shape) {
        super.draw(shape);
        if (currentBounds != null) {
            addStrokedBounds(shape);
        }
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        super.drawArc(x, y, width, height, startAngle, arcAngle);
        if (currentBounds != null) {
            addStrokedBounds(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
        }
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        super.drawLine(x1, y1, x2, y2);
        if (currentBounds != null) {
            addStrokedBounds(new Line2D.Float(x1, y1, x2, y2));
        }
    }

    @Override
    public void drawGlyphVector(GlyphVector g, float x, float y) {
        super.drawGlyphVector(g, x, y);
        if (currentBounds != null) {
            // This is a very imprecise approximation for a text glyph's geometry
            Rectangle2D visualBounds = g.getVisualBounds();
            currentBounds.add(new Rectangle2D.Double(visualBounds.getX() + x, visualBounds.getY() + y, visualBounds.getWidth(), visualBounds.getHeight()));
        }
    }

    @Override
    public void drawOval(int x, int y, int width, int height) {
        super.drawOval(x, y, width, height);
        if (currentBounds != null) {
            addStrokedBounds(new Ellipse2D.Double(x, y, width, height));
        }
    }

    @Override
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        super.drawPolygon(xPoints, yPoints, nPoints);
        if (currentBounds != null) {
            addStrokedBounds(new Polygon(xPoints, yPoints, nPoints));
        }
    }

    @Override
    public void drawPolygon(Polygon p) {
        super.drawPolygon(p);
        if (currentBounds != null) {
            addStrokedBounds(p);
        }
    }

    @Override
    public void drawRect(int x, int y, int width, int height) {
        super.drawRect(x, y, width, height);
        if (currentBounds != null) {
            addStrokedBounds(new Rectangle(x, y, width, height));
        }
    }

    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        super.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
        if (currentBounds != null) {
            addStrokedBounds(new Rectangle(x, y, width, height));
        }
    }

    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        super.drawPolyline(xPoints, yPoints, nPoints);
        if (currentBounds != null) {
            addStrokedBounds(new Polygon(xPoints, yPoints, nPoints));
        }
    }

    /**
     * Replacement runs after super.dispose(), so the recorded command list must still be complete
     * and reachable at that point.
     */
    @Override
    public void dispose() {
        super.dispose();
        // ARGB color model for the paint context rasters
        ColorModel cm = new DirectColorModel(32, 0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000);

        // overwrite the previously recorded paint object operations with a much simpler version
        List<?> list = getGraphicsProvider().getList();
        for (Map.Entry<Paint, PaintState> entry : paintStates.entrySet()) {
            Paint key = entry.getKey();
            PaintState paintState = entry.getValue();
            BufferedGraphicsCommand.MethodNames paintType;
            Paint paint;
            Rectangle bounds = paintState.bounds;
            // Rectangle.isEmpty() is also true for zero width or height, so a paint that only drew
            // a point or a zero-height fill becomes black as well.
            if (bounds.isEmpty()) {
                // no graphics operation occurred with this Paint
                paint = Color.BLACK;
                paintType = BufferedGraphicsCommand.MethodNames.SET_COLOR;
            } else {
                if (margin > 0) {
                    // add a margin around the object
                    bounds = new Rectangle(bounds.x - margin, bounds.y - margin, bounds.width + 2 * margin, bounds.height + 2 * margin);
                }

                // scale the paint bounds, but keep the texture within the maximum texture size
                double scale = paintState.maxScale * scaleFactor;
                // Example: maxScale 1, scaleFactor 4 and bounds 300x100 give 1200x400. 1200
                // exceeds 512, so scale becomes 4 * 512 / 1200 ≈ 1.71 and the texture is about
                // 512x171.
                double maxSize = Math.max(scale * bounds.width, scale * bounds.height);
                if (maxSize > this.maxTextureSize) {
                    scale *= this.maxTextureSize / maxSize;
                }
                // map the paint's rectangle to a relatively small PaintContext Raster
                AffineTransform transform = AffineTransform.getScaleInstance(scale, scale);
                // getBounds() rounds the scaled area outward to whole pixels.
                Rectangle paintContextBounds = transform.createTransformedShape(bounds).getBounds();
                // The transform has no translation, so the context renders the paint with user
                // space only scaled, and bounds stays the user-space area it covers.
                PaintContext paintContext = key.createContext(cm, paintContextBounds, bounds, transform, getRenderingHints());
                Raster raster = paintContext.getRaster(paintContextBounds.x, paintContextBounds.y, paintContextBounds.width, paintContextBounds.height);
                // A PaintContext raster may start at any offset, while BufferedImage needs a
                // raster starting at 0,0. Copying at -minX/-minY moves it there, so a raster at
                // 200,80 lands at 0,0.
                WritableRaster writableRaster = raster.createCompatibleWritableRaster();
                // ensure that the new sampled image starts at 0, 0
                writableRaster.setDataElements(-raster.getMinX(), -raster.getMinY(), raster);
                // The context's own color model is used, since a context may ignore the requested
                // ARGB model.
                BufferedImage image = new BufferedImage(paintContext.getColorModel(), writableRaster, false, null);
                // The scaled image is stretched back onto the user-space bounds, so one tile
                // covers the whole collected area and the paint repeats outside it.
                paint = new TexturePaint(image, bounds);
                paintType = BufferedGraphicsCommand.MethodNames.SET_PAINT;
            }
            // Every placeholder command of this Paint gets the same replacement, and parameter 0
            // holds the paint.
            for (Integer integer : paintState.bufferIndices) {
                BufferedGraphicsCommand op = (BufferedGraphicsCommand) list.get(integer);
                op.setType(paintType);
                op.setParameter(0, paint);
            }
        }
    }

    /**
     * Placeholder Paint recorded instead of the original paint until dispose() replaces it
     */
    private static class PlaceholderPaint implements Paint, Serializable {
        @Override
        public int getTransparency() {
            return 0;
        }

        @Override
        public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
            // Paints white if a placeholder command is rendered before dispose() replaces it.
            return Color.WHITE.createContext(cm, deviceBounds, userBounds, xform, hints);
        }
    }

}
