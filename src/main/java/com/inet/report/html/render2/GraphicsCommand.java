/*
 * Paints one graphic through a Painter into a GraphicsProvider, at a rectangle with an optional
 * style and link. apply asks the target for a Graphics2D. When none comes back, or painting
 * throws, it paints into an ARGB image one fifteenth the size and passes that to renderImage.
 * reset reuses an instance for another spot and is the only way to set the rotation, which both
 * paths apply.
 */
package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.GraphicsProvider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * A command to render a graphics operation
 *
 *
 */
class GraphicsCommand extends LayoutOperation {

    private int x;
    private int y;
    private int width;
    private int height;
    private Adornment style;
    private final Painter painter;
    private String url;
    private String linkTarget;
    private int rotation;

    /**
     * Constructor
     *
     * @param x absolute x pos
     * @param y absolute y pos
     * @param width width
     * @param height height
     * @param style the style, maybe null
     * @param painter the graphics render method
     * @param url an url or null
     * @param linkTarget the target for url or null
     */
    GraphicsCommand(int x, int y, int width, int height, Adornment style, Painter painter, String url, String linkTarget) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.style = style;
        this.painter = painter;
        this.url = url;
        this.linkTarget = linkTarget;
    }

    /**
     * Keeps the painter; rotation stays 0 unless it is set here.
     */
    void reset(int x, int y, int width, int height, Adornment style, int rotation, String url, String linkTarget) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.style = style;
        this.url = url;
        this.linkTarget = linkTarget;
        this.rotation = rotation;
    }

    @Override
    void apply(GraphicsProvider target) throws ReportException2 {
        Graphics2D g = null;
        try {
            // A null result is not an error; it drops straight to the image fallback.
            g = target.createGraphics(x, y, width, height, style, url, linkTarget);
            if (g != null) {
                applyRotation(g);
                painter.paint(g);
                g.dispose();
                return;
            }
        } catch (Exception e) {
            if (ReportHelper.isDebug()) {
                ReportHelper.debug(e);
            }
            if (g != null) {
                // handleError runs only when the graphics was created; the fallback still runs
                // afterwards.
                target.handleError(g, e);
            }
        }
        // this is the fallback if the creation of the graphics fail
        if (width < 15 || height < 15) {
            return;
        }
        BufferedImage img = new BufferedImage(width / 15, height / 15, BufferedImage.TYPE_INT_ARGB);
        g = img.createGraphics();
        g.setColor(Color.BLACK);
        Shape shape = painter.getShape();
        if (shape != null) {
            Rectangle b = shape.getBounds();
            // Moves the origin of the shape's bounding box to the image's top left corner.
            g.translate(-b.x, -b.y);
        }
        applyRotation(g);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        painter.paint(g);
        g.dispose();
        Rectangle bounds = new Rectangle(x, y, width, height);
        // The same rectangle serves as both bounds and clip.
        target.renderImage(img, null, null, bounds, bounds, style, null, url, linkTarget);
    }

    private void applyRotation(Graphics2D g) {
        if (rotation != 0) {
            int lx;
            int ly;
            if (rotation == 180) {
                lx = width;
                ly = height;
            } else {
                lx = height;
                ly = width;
            }
            // The pivot is on the /15 scale, and the sides swap for 90 and 270. For example, width
            // 300 and height 150 at 90 give cx 5 and cy 10, then both become 5.
            int cx = lx / 15 / 2;
            int cy = ly / 15 / 2;
            switch (rotation) {
                case 90:
                    cy = cx;
                    break;
                case 270:
                    cx = cy;
                    break;
                default:
            }
            g.rotate(-Math.toRadians(rotation), cx, cy);
        }
    }
}
