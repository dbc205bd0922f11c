/*
 * Draws Java 2D calls as PostScript into an OutputBuffer taken from a PsDocumentWriter. Shapes
 * become path segments, and positions are multiplied by 15 and shifted by the page margins plus
 * this graphics' origin. Fills, text and images then go through helper writers from the same
 * context. Each clip opens a saved state and raises clipDepth, and endClip lowers it and writes
 * the matching restore. Graphics made by create are registered in the renderer's clip list with a
 * level one above their parent, so a top-level dispose can close clips a first-level child left
 * open before moving the buffered output into the body stream.
 */
package com.inet.report.postscript;

import com.inet.lib.layout2.ColorUtils;
import com.inet.report.BaseGraphics;
import com.inet.report.PictureHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

class PsGraphics2D extends BaseGraphics {
    private PsDocumentWriter context;
    private PostScriptRenderer renderState;
    private PsFontManager fontManager;
    private PostScriptRenderer2 textWriter;
    private PdfColorState gradientWriter;
    private PostScriptImageWriter imageWriter;
    /**
     * Buffer every drawing call writes to; dispose appends it to initialState and empties it.
     */
    private OutputBuffer output;
    private OutputBuffer initialState;
    private boolean pathPending = true;
    /**
     * True while a clip's saved state is open; endClip writes a restore only when this is set,
     * which is why dispose sets it before ending clips.
     */
    private boolean clipOpen = false;
    /**
     * Number of clip states opened and not yet ended.
     */
    private int clipDepth = 0;
    /**
     * 0 for a graphics built by the constructor and the parent's level plus 1 for each create;
     * dispose handles level 0 and level 1 specially.
     */
    private int level = 0;
    /**
     * Offset in output units that is added, together with the context margins, to every mapped x
     * coordinate.
     */
    private int originX = 0;
    private int originY = 0;

    PsGraphics2D(int originX, int originY, int width, int height, PsDocumentWriter context) {
        // With a null context the constructor returns at once, so no field and no base clip is
        // set.
        if (context == null) {
            return;
        }
        this.context = context;
        renderState = (PostScriptRenderer) context.getRenderer();
        fontManager = context.getFontStore();
        textWriter = context.getResourceWriter();
        gradientWriter = context.getEncoderPipe();
        imageWriter = context.getShadingWriter();
        output = context.getColorStream();
        initialState = context.getScratchStream();
        this.originX = originX;
        this.originY = originY;
        clipOpen = false;
        clipDepth = 0;
        pathPending = false;
        // the size is given in output units, 15 per pixel
        Rectangle2D clip = new Rectangle2D.Double(0.0d, 0.0d, width / 15.0, height / 15.0);
        // The base class method is called directly so that the overriding setBaseClip, which opens
        // a saved state and writes a clip path, does not run here, and clipDepth stays 0.
        super.setBaseClip(clip);
        // Passes the inherited font through setFont so that the font manager holds it at 15 times
        // its size from the start.
        setFont(getFont());
    }

    /**
     * Clones this graphics, clears the clip bookkeeping so the child counts only its own clips,
     * and registers it in the renderer's clip list, where a level-0 dispose looks for it. A
     * failure is rethrown with the cause's toString text but without the cause itself.
     */
    @Override
    public Graphics create() {
        try {
            PsGraphics2D result = (PsGraphics2D) clone();
            result.clipOpen = false;
            result.pathPending = false;
            result.clipDepth = 0;
            result.level = level + 1;
            renderState.getClips().add(result);
            return result;
        } catch (Exception e) {
            RuntimeException failure = new RuntimeException(e.toString());
            throw failure;
        }
    }

    /**
     * Ends the open clip if there is one, then opens a new saved state and writes the clip path.
     * Unlike applyClip, this converts the shape at offset 0,0, without the margins and origin.
     */
    @Override
    public void setBaseClip(Shape baseClip) {
        super.setBaseClip(baseClip);
        pathPending = false;
        if (clipOpen) {
            endClip(output);
        }
        clipOpen = true;
        PostScriptOps.saveGraphicsState(output);
        clipDepth++;
        PathSegmentList clipPath = PathSegment.fromShape(baseClip, 0, 0, true);
        PostScriptOps.writeClipPath(output, clipPath, 1);
    }

    @Override
    public void clip(Shape clip) {
        super.clip(clip);
        applyClip(clip);
    }

    @Override
    public void setClip(Shape clip) {
        super.setClip(clip);
        applyClip(clip);
    }

    /**
     * Replaces clips instead of nesting them: the open clip is ended first, so on a second call
     * clipDepth goes from 1 to 0 and back to 1. The path written is the base class's effective
     * clip after super.clip or super.setClip.
     */
    private void applyClip(Shape clip) {
        if (clipOpen) {
            endClip(output);
        }
        clipOpen = true;
        PostScriptOps.saveGraphicsState(output);
        clipDepth++;
        PathSegmentList clipPath = PathSegment.fromScaledShape(getEffectiveClip(), context.getLeftMargin() + originX, context.getTopMargin() + originY, true);
        PostScriptOps.writeClipPath(output, clipPath, 1);
    }

    /**
     * A child without clips returns before writing anything to the body stream. Otherwise clipOpen
     * is forced on so that endClip writes restores, and the two calls close up to two clips; at
     * depth 1 the second call does nothing.
     */
    @Override
    public void dispose() {
        super.setTransform(new AffineTransform());
        int i;
        PsGraphics2D current;
        if (clipDepth < 1 && level > 0) {
            pathPending = true;
            clipOpen = false;
            return;
        }
        pathPending = false;
        clipOpen = true;
        if (clipDepth > 0) {
            endClip(output);
            endClip(output);
        }
        // Only a top-level graphics whose own clips are now closed gets here. It takes the first
        // registered level-1 child that still has clips and writes one restore per clip into this
        // buffer; later children are not checked.
        if (level == 0 && clipDepth == 0) {
            // close the clips still open in the first child graphics
            int size = renderState.getClips().size();
            for (int i2 = 0; i2 < size; i2++) {
                current = renderState.getClips().get(i2);
                if (current.level == 1 && current.clipDepth > 0) {
                    int levelDepth = current.clipDepth;
                    for (i = 0; i < levelDepth; i++) {
                        current.clipOpen = true;
                        current.pathPending = false;
                        current.endClip(output);
                    }
                    break;
                }
            }
        }
        // The buffered drawing is appended to the scratch stream, the buffer is emptied, and the
        // scratch stream becomes the context's body stream.
        output.writeTo(initialState);
        output.reset();
        context.setBodyStream(initialState);
    }

    @Override
    public void scale(double x, double y) {
        super.scale(x, y);
    }

    @Override
    public void translate(int x, int y) {
        super.translate(x, y);
    }

    @Override
    public void translate(double x, double y) {
        super.translate(x, y);
    }

    @Override
    public void transform(AffineTransform Tx) {
        super.transform(Tx);
    }

    @Override
    public void setTransform(AffineTransform Tx) {
        super.setTransform(Tx);
    }

    @Override
    protected void onSetTransform(AffineTransform Tx) {
    }

    @Override
    protected void onTransform(AffineTransform Tx) {
        double[] m = new double[6];
        Tx.getMatrix(m);
    }

    @Override
    public void setColor(Color c) {
        super.setColor(c);
        // The gradient writer also receives each color, alongside the base state.
        gradientWriter.setColor(c);
    }

    /**
     * Maps the shape by the current transform before converting it, but reads the winding rule
     * from the shape as given. The paint type then chooses how the segments are written.
     */
    @Override
    public void fill(Shape s) {
        PathSegmentList segments = PathSegment.fromScaledShape(getTransform().createTransformedShape(s), context.getLeftMargin() + originX, context.getTopMargin() + originY, true);
        int windingRule = s.getPathIterator(null).getWindingRule();
        Paint paint = getPaint();
        int fillColor = 0;
        TexturePaint texture;
        if (paint == null) {
            // With no paint the current color is packed; if packing throws, the fill uses 0.
            try {
                fillColor = ColorUtils.toPackedColor(getColor());
            } catch (Exception e) {
            }
            PathSegment.writeColoredFill(output, segments, windingRule, fillColor);
        } else if (paint instanceof Color) {
            fillColor = ColorUtils.toPackedColor((Color) paint);
            PathSegment.writeColoredFill(output, segments, windingRule, fillColor);
        } else if (paint instanceof TexturePaint) {
            texture = (TexturePaint) paint;
            Image textureImage = texture.getImage();
            Rectangle2D textureRect = texture.getAnchorRect();
            double textureX = textureRect.getX();
            double textureY = textureRect.getY();
            segments.clear();
        } else if (paint instanceof GradientPaint) {
            GradientPaint gradient = (GradientPaint) paint;
            boolean cyclic = gradient.isCyclic();
            Color startColor = gradient.getColor1();
            float[] rgb1 = startColor.getRGBColorComponents(null);
            Color endColor = gradient.getColor2();
            float[] rgb2 = endColor.getRGBColorComponents(null);
            Point2D p1 = getTransform().transform(gradient.getPoint1(), null);
            Point2D p2 = getTransform().transform(gradient.getPoint2(), null);
            // Gradient end points are mapped by the transform, scaled by 15 and moved by margin
            // and origin: point (10, 20) with margins 100 and 50 and origin 0 gives (250, 350).
            double gx1 = (p1.getX() * 15.0d) + ((double) context.getLeftMargin()) + ((double) originX);
            double gy1 = (p1.getY() * 15.0d) + ((double) context.getTopMargin()) + ((double) originY);
            double gx2 = (p2.getX() * 15.0d) + ((double) context.getLeftMargin()) + ((double) originX);
            double gy2 = (p2.getY() * 15.0d) + ((double) context.getTopMargin()) + ((double) originY);
            // A cyclic gradient is reported as unsupported and filled without a gradient. Level 3
            // and above write a shading pattern between the two points, and lower levels pass both
            // end colors to blendColor before a plain fill.
            if (cyclic) {
                unsupported("PS: GradientPaint Cyclic");
                PathSegment.writeFill(output, segments, windingRule);
            } else if (context.getLevel() >= 3) {
                PdfColorState.writeShadingPattern(rgb1, rgb2, gx1, gy1, gx2, gy2, context, cyclic);
                PathSegment.writeFill(output, segments, windingRule);
            } else {
                gradientWriter.blendColor(rgb1, rgb2);
                PathSegment.writeFill(output, segments, windingRule);
            }
        } else {
            // Any other paint type is filled with color 0.
            PathSegment.writeColoredFill(output, segments, windingRule, fillColor);
        }
    }

    @Override
    public void draw(Shape s) {
        // The mapped segments are used only in the branch without a stroke.
        PathSegmentList segments = PathSegment.fromScaledShape(getTransform().createTransformedShape(s), context.getLeftMargin() + originX, context.getTopMargin() + originY, false);
        Stroke stroke = getStroke();
        // With a stroke, the outline of the untransformed shape is filled through fill, which then
        // applies the transform, so line width scales along with it.
        if (stroke != null) {
            GeneralPath path = new GeneralPath(stroke.createStrokedShape(s));
            path.setWindingRule(GeneralPath.WIND_NON_ZERO);
            fill(path);
        } else {
            Color strokeColor = null;
            if (getColor() == null) {
                strokeColor = Color.black;
            }
            float[] dashes = null;
            BorderPainter.strokeShape(output, segments, strokeColor, 10.0d, dashes, 1.0f);
        }
    }

    /**
     * Font sizes are multiplied by 15 and truncated, so 10.5 becomes 157. Names starting with
     * fHelvetica, fTimes or fCourier are built by FontUtils and all others come from the font
     * manager; either result becomes the manager's current font. A null font updates only the base
     * class.
     */
    @Override
    public void setFont(Font font) {
        super.setFont(font);
        if (font == null) {
            return;
        }
        Font selected = null;
        String fontName = font.getName();
        if (fontName.startsWith("fHelvetica") || fontName.startsWith("fTimes") || fontName.startsWith("fCourier")) {
            selected = FontUtils.createFont(fontName, font.getStyle(), (int) (font.getSize2D() * 15.0f));
        } else {
            selected = fontManager.getFont(fontName, font.getStyle(), (int) (font.getSize2D() * 15.0f));
        }
        fontManager.setFont(selected);
    }

    @Override
    public void drawString(String str, int x, int y) {
        drawString(str, (float) x, (float) y);
    }

    /**
     * Opens a saved state and concatenates a matrix whose linear part is the current transform and
     * whose translation is the mapped point in output units, so the text is written at 0,0 in that
     * space. The linear part is not multiplied by 15, since setFont already scales the font size
     * by 15.
     */
    @Override
    public void drawString(String str, float x, float y) {
        PostScriptOps.saveGraphicsState(output);
        Point2D point = getTransform().transform(new Point2D.Double((double) x, (double) y), null);
        double[] m = new double[]{1.0d, 0.0d, 0.0d, 1.0d, 0.0d, 0.0d};
        getTransform().getMatrix(m);
        m[4] = ((point.getX() * 15.0d) + ((double) context.getLeftMargin())) + ((double) originX);
        m[5] = ((point.getY() * 15.0d) + ((double) context.getTopMargin())) + ((double) originY);
        PostScriptOps.writeConcatMatrix(output, m);
        textWriter.drawString(str, 0.0f, 0.0f, true);
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        drawString(iterator, (float) x, (float) y);
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        unsupported("drawString with AttributedCharacterIterator");
    }

    /**
     * Text from a glyph vector is filled as outline shapes rather than written as text.
     */
    @Override
    public void drawGlyphVector(GlyphVector g, float x, float y) {
        fill(g.getOutline(x, y));
    }

    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        unsupported("copyArea(int x, int y, int width, int height, int dx, int dy)");
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        draw(new Line2D.Double((double) x1, (double) y1, (double) x2, (double) y2));
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        fill(new Rectangle2D.Double((double) x, (double) y, (double) width, (double) height));
    }

    /**
     * The OR is positive only when neither value is negative and at least one is non-zero: 0 and 5
     * give a rounded rectangle, while -1 with anything sets the sign bit and falls back to
     * drawRect.
     */
    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if ((arcWidth | arcHeight) > 0) {
            draw(new RoundRectangle2D.Double((double) x, (double) y, (double) width, (double) height, (double) arcWidth, (double) arcHeight));
        } else {
            drawRect(x, y, width, height);
        }
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if ((arcWidth | arcHeight) > 0) {
            fill(new RoundRectangle2D.Double((double) x, (double) y, (double) width, (double) height, (double) arcWidth, (double) arcHeight));
        } else {
            fillRect(x, y, width, height);
        }
    }

    @Override
    public void drawOval(int x, int y, int width, int height) {
        draw(new Ellipse2D.Double((double) x, (double) y, (double) width, (double) height));
    }

    @Override
    public void fillOval(int x, int y, int width, int height) {
        fill(new Ellipse2D.Double((double) x, (double) y, (double) width, (double) height));
    }

    /**
     * Arc type 0 is Arc2D.OPEN for outlines, while fillArc uses 2, Arc2D.PIE, so the filled area
     * reaches the center.
     */
    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        draw(new Arc2D.Double((double) x, (double) y, (double) width, (double) height, (double) startAngle, (double) arcAngle, 0));
    }

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        fill(new Arc2D.Double((double) x, (double) y, (double) width, (double) height, (double) startAngle, (double) arcAngle, 2));
    }

    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        // Null arrays, a count below 1 or arrays shorter than the count draw nothing; drawPolygon
        // and fillPolygon use the same guard.
        if (xPoints != null && yPoints != null && nPoints >= 1 && xPoints.length >= nPoints && yPoints.length >= nPoints) {
            draw(buildPolyPath(xPoints, yPoints, nPoints, false));
        }
    }

    @Override
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        if (xPoints != null && yPoints != null && nPoints >= 1 && xPoints.length >= nPoints && yPoints.length >= nPoints) {
            draw(buildPolyPath(xPoints, yPoints, nPoints, true));
        }
    }

    @Override
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        if (xPoints != null && yPoints != null && nPoints >= 1 && xPoints.length >= nPoints && yPoints.length >= nPoints) {
            fill(buildPolyPath(xPoints, yPoints, nPoints, true));
        }
    }

    /**
     * Combines the current transform with t and scales only the translation by 15 before adding
     * margins and origin, so a translation of 4 with margin 100 becomes 160. The image size is
     * passed as 15 times its pixel size.
     */
    @Override
    public boolean drawImage(Image image, AffineTransform t, ImageObserver observer) {
        PostScriptOps.saveGraphicsState(output);
        AffineTransform affine = new AffineTransform(getTransform());
        affine.concatenate(t);
        double[] m = new double[]{1.0d, 0.0d, 0.0d, 1.0d, 0.0d, 0.0d};
        affine.getMatrix(m);
        m[4] = (m[4] * 15.0d) + ((double) context.getLeftMargin());
        m[4] = m[4] + ((double) originX);
        m[5] = (m[5] * 15.0d) + ((double) context.getTopMargin());
        m[5] = m[5] + ((double) originY);
        PostScriptOps.writeConcatMatrix(output, m);
        return imageWriter.drawBlendedImage(image, 0, 0, image.getWidth(observer) * 15, image.getHeight(observer) * 15, null);
    }

    @Override
    public void drawImage(BufferedImage image, BufferedImageOp op, int x, int y) {
        // Draws the filtered copy made by op, placed by a pure translation to x,y.
        drawImage(op.filter(image, null), new AffineTransform(1.0f, 0.0f, 0.0f, 1.0f, (float) x, (float) y), null);
    }

    /**
     * Applies t to the graphics transform, renders the image into a 4-byte ABGR BufferedImage
     * (type 6) at its own size, draws that at 0,0, and then sets the saved transform back.
     */
    @Override
    public void drawRenderedImage(RenderedImage image, AffineTransform t) {
        AffineTransform ori = getTransform();
        transform(t);
        BufferedImage bufferedImage = new BufferedImage(image.getWidth(), image.getHeight(), 6);
        ImageObserver imageObserver = null;
        bufferedImage.createGraphics().drawRenderedImage(image, new AffineTransform());
        bufferedImage.flush();
        drawImage(bufferedImage, 0, 0, image.getWidth(), image.getHeight(), null, imageObserver);
        setTransform(ori);
    }

    @Override
    public void drawRenderableImage(RenderableImage image, AffineTransform t) {
        drawRenderedImage(image.createDefaultRendering(), t);
    }

    @Override
    public boolean drawImage(Image image, int x, int y, ImageObserver observer) {
        return drawImage(image, x, y, image.getWidth(observer), image.getHeight(observer), observer);
    }

    @Override
    public boolean drawImage(Image image, int x, int y, int width, int height, ImageObserver observer) {
        return drawImage(image, x, y, width, height, null, observer);
    }

    @Override
    public boolean drawImage(Image image, int x, int y, Color backgroundColor, ImageObserver observer) {
        return drawImage(image, x, y, image.getWidth(observer), image.getHeight(observer), backgroundColor, observer);
    }

    /**
     * With no background given, the renderer's fill color is used in direct mode and its stroke
     * color otherwise. If a color results, the area is filled with it first, paint and color are
     * restored afterwards, and drawImageAt also receives it.
     */
    @Override
    public boolean drawImage(Image image, int x, int y, int width, int height, Color backgroundColor, ImageObserver observer) {
        Paint oldPaint = getPaint();
        Color oldColor = getColor();
        Color fillColor = backgroundColor;
        if (backgroundColor == null) {
            if (renderState.isDirectMode()) {
                fillColor = ColorUtils.fromPacked(renderState.getFillColor());
            } else {
                fillColor = ColorUtils.fromPacked(renderState.getStrokeColor());
            }
        }
        if (fillColor != null) {
            setPaint(fillColor);
            fillRect(x, y, width, height);
        }
        boolean result = drawImageAt(image, x, y, width, height, fillColor);
        if (fillColor != null) {
            setPaint(oldPaint);
            setColor(oldColor);
        }
        return result;
    }

    /**
     * cropImage gets the left and top offsets plus the distances from sx2 and sy2 to the right and
     * bottom edges: for a 100-pixel-wide image, sx1 10 and sx2 80 pass 10 and 20. The result fills
     * a destination of dx2 - dx1 by dy2 - dy1.
     */
    @Override
    public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        return drawImage(PictureHelper.cropImage(image, sx1, sy1, image.getWidth(observer) - sx2, image.getHeight(observer) - sy2), dx1, dy1, dx2 - dx1, dy2 - dy1, observer);
    }

    /**
     * Fills the background only when one is given; unlike the other background overload, there is
     * no fallback to the renderer's colors.
     */
    @Override
    public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color backgroundColor, ImageObserver observer) {
        Paint oldPaint = getPaint();
        Color oldColor = getColor();
        if (backgroundColor != null) {
            setPaint(backgroundColor);
            fillRect(dx1, dy1, dx2 - dx1, dy2 - dy1);
        }
        boolean result = drawImageAt(PictureHelper.cropImage(image, sx1, sy1, image.getWidth(observer) - sx2, image.getHeight(observer) - sy2), dx1, dy1, dx2 - dx1, dy2 - dy1, backgroundColor);
        if (backgroundColor != null) {
            setPaint(oldPaint);
            setColor(oldColor);
        }
        return result;
    }

    private boolean drawImageAt(Image image, int x, int y, int width, int height, Color backgroundColor) {
        // The translation is replaced by the mapped point in output units, and the image is then
        // drawn at 0,0. Sizes are scaled too: width 40 becomes 600.
        PostScriptOps.saveGraphicsState(output);
        Point2D point = getTransform().transform(new Point2D.Double((double) x, (double) y), null);
        double[] m = new double[]{1.0d, 0.0d, 0.0d, 1.0d, 0.0d, 0.0d};
        getTransform().getMatrix(m);
        m[4] = ((point.getX() * 15.0d) + ((double) context.getLeftMargin())) + ((double) originX);
        m[5] = ((point.getY() * 15.0d) + ((double) context.getTopMargin())) + ((double) originY);
        PostScriptOps.writeConcatMatrix(output, m);
        return imageWriter.drawBlendedImage(image, 0, 0, width * 15, height * 15, backgroundColor);
    }

    /**
     * Does nothing at depth 0. Every other call lowers the depth, but a restore is written only
     * while clipOpen is set; reaching depth 0 clears clipOpen, so a further call writes nothing
     * unless the flag is set again.
     */
    private void endClip(OutputBuffer stream) {
        if (clipDepth <= 0) {
            return;
        }
        clipDepth--;
        if (clipOpen) {
            if (clipDepth <= 0) {
                clipOpen = false;
                pathPending = true;
            }
            PostScriptOps.restoreGraphicsState(stream);
        }
    }

    /**
     * A single point gives just a moveTo. Otherwise each pair of neighbours adds a line joined to
     * the previous one, keeping a single subpath: three points give two lines, and for a polygon
     * closePath adds the edge back to the start.
     */
    private Shape buildPolyPath(int[] xPoints, int[] yPoints, int nPoints, boolean isPolygon) {
        GeneralPath poly = new GeneralPath();
        if (nPoints == 1) {
            poly.moveTo((float) xPoints[0], (float) yPoints[0]);
        } else {
            for (int i = 0; i < nPoints; i++) {
                int xNow = xPoints[i];
                int yNow = yPoints[i];
                if (i < nPoints - 1) {
                    int xNext = xPoints[i + 1];
                    int yNext = yPoints[i + 1];
                    poly.append(new Line2D.Double(xNow, yNow, xNext, yNext), true);
                }
            }
            if (isPolygon) {
                poly.closePath();
            }
        }
        return poly;
    }
}
