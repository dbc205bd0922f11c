/*
 * Paints an area with a tile recorded in a BufferedGraphics. For each paint context it replays the
 * recording into an ARGB image at the device scale and hands that image to a TexturePaint. The
 * tile is pageWidth by pageHeight user units, which CachingPdfGraphics fills with the pattern's x
 * and y steps. Serialization writes the recording and the fields in a fixed order. Reading
 * rebuilds the recorder from the RenderCache that CachingPdfGraphics.readFrom publishes on the
 * current thread.
 */
package com.inet.pdfc.generator.rendercache;

import com.inet.report.graphics.buffered.BufferedGraphics;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Paint that renders recorded pattern graphics into a texture.
 */
public class TilingPaint implements Paint, Serializable {

    private BufferedGraphics renderer;

    private float pageWidth;

    private float pageHeight;

    private AffineTransform transform;

    private int maxSize;

    public TilingPaint(BufferedGraphics renderer, float pageWidth, float pageHeight, AffineTransform transform, int maxSize) {
        this.renderer = renderer;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.transform = transform;
        this.maxSize = maxSize;
    }

    @Override
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
        AffineTransform useXform = new AffineTransform(xform);
        useXform.concatenate(transform);

        // A single scale for the texture: the mean of the lengths of the transformed x and y unit
        // vectors of the combined transform, so a rotation keeps the scale.
        double scale = (Math.hypot(useXform.getScaleX(), useXform.getShearY()) + Math.hypot(useXform.getShearX(), useXform.getScaleY())) / 2.0;
        // The painted bounds in tile space decide the path. If they reach outside the range from 0
        // to the tile size, the whole tile is rendered; otherwise only those bounds are.
        Rectangle2D patRect = transform.createTransformedShape(userBounds).getBounds2D();
        if ((int) patRect.getMinX() < 0 ||
                (int) patRect.getMinY() < 0 ||
                (patRect.getMaxX()) >= pageWidth ||
                (patRect.getMaxY()) >= pageHeight) {

            // Keeps the whole-tile image within maxSize pixels on its longer side: for a 128 by 64
            // tile, maxSize 512 and scale 10, the scale drops to 4 and the image is 512 by 256.
            double max = (double) maxSize / Math.max(pageWidth, pageHeight);
            if (max < scale) {
                scale = max;
            }
            int sizeX = Math.max(1, (int) (pageWidth * scale));
            int sizeY = Math.max(1, (int) (pageHeight * scale));

            BufferedImage img = new BufferedImage(sizeX,
                    sizeY,
                    BufferedImage.TYPE_INT_ARGB);
            // Divides the device transform by the scale so the enlarged texture maps back to user
            // size.
            useXform.scale(1 / scale, 1 / scale);
            Graphics2D gImg = img.createGraphics();
            gImg.scale(scale, scale);
            renderer.replay(gImg);
            gImg.dispose();

            Rectangle2D.Double imgRect = new Rectangle2D.Double(0, 0, img.getWidth(), img.getHeight());
            TexturePaint p = new TexturePaint(img, imgRect);
            return p.createContext(cm, transform.createTransformedShape(userBounds).getBounds(), userBounds, useXform, hints);
        }

        // The extra half pixel plus the ceiling rounds up: an area 20 units wide at scale 2 gives
        // an image 41 pixels wide.
        BufferedImage img = new BufferedImage((int) Math.ceil((patRect.getWidth() * scale) + 0.5),
                (int) Math.ceil((patRect.getHeight() * scale) + .5),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D gImg = img.createGraphics();
        gImg.scale(scale, scale);
        gImg.translate(-patRect.getMinX(), -patRect.getMinY());
        renderer.replay(gImg);
        gImg.dispose();

        useXform.scale(1 / scale, 1 / scale);
        // The texture is anchored at the area's own scaled position, which matches the translate
        // applied during replay.
        Rectangle2D.Double imgRect = new Rectangle2D.Double(
                patRect.getMinX() * scale,
                patRect.getMinY() * scale,
                patRect.getWidth() * scale,
                patRect.getHeight() * scale);
        TexturePaint p = new TexturePaint(img, imgRect);
        return p.createContext(cm, patRect.getBounds(), userBounds, useXform, hints);
    }

    @Override
    public int getTransparency() {
        // The tile image has an alpha channel, so the paint may be partly transparent.
        return TRANSLUCENT;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        renderer.writeTo(out);
        out.writeFloat(pageWidth);
        out.writeFloat(pageHeight);
        out.writeInt(maxSize);
        out.writeObject(transform);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        // Takes the cache of the innermost CachingPdfGraphics.readFrom running on this thread. The
        // fields are read in the same order writeObject wrote them.
        RenderCache cache = CachingPdfGraphics.currentRenderCache();
        this.renderer = new CachingPdfGraphics(cache);
        renderer.readFrom(new DataInputStream(in));
        this.pageWidth = in.readFloat();
        this.pageHeight = in.readFloat();
        this.maxSize = in.readInt();
        this.transform = (AffineTransform) in.readObject();
    }
}
