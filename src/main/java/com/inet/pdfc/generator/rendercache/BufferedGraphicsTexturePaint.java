package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.pdfc.thread.PdfcSession;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Transparency;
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
 * {@link Paint}-Implementierung direkt mit {@link BufferedGraphics2D}-Instanz.
 */
@InternalApi
public class BufferedGraphicsTexturePaint implements Paint, Serializable {
    /**
     * createContext reads these fields on every call. The halving loops also reassign xStep and
     * yStep, so later contexts and writeObject see the reduced step.
     */
    private BufferedGraphics2D graphics;
    private float xStep;
    private float yStep;
    private AffineTransform transform;
    private int sizeLimit;
    private boolean hasImage;

    public BufferedGraphicsTexturePaint( BufferedGraphics2D graphics, float xStep, float yStep, AffineTransform transform, int sizeLimit, boolean hasImage ) {
        this.graphics = graphics;
        this.xStep = xStep;
        this.yStep = yStep;
        this.transform = transform;
        this.sizeLimit = sizeLimit;
        this.hasImage = hasImage;
    }

    @Override
    public PaintContext createContext( ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints ) {
        // This copy lets concatenate leave the caller's xform untouched. tmpTrans maps pattern
        // space to device space.
        AffineTransform tmpTrans = new AffineTransform(xform);
        tmpTrans.concatenate(transform);
        // Wenn im Graphics ein Image ist und die Schrittweite sehr gross ist, wird es unskaliert gerendert.
        // Sonst wird die Kachel mit dem Skalierfaktor der aktuellen Transformation erzeugt, begrenzt durch sizeLimit.
        double width = deviceBounds.width;
        double heigth = deviceBounds.height;
        // With an image and a step over four times sizeLimit, the tile is drawn unscaled instead
        // of shrunk to fit. For example, sizeLimit 500 and xStep 2500 take this branch.
        if (hasImage && (xStep > 4 * sizeLimit || yStep > 4 * sizeLimit)) {
            // A step wider than the device area is capped at width + 1000. An 800-pixel area with
            // step 5000 gets an 1800-pixel tile instead of a 5000-pixel one.
            double xSizeTmp = xStep > width ? width + 1000 : xStep;
            double ySizeTmp = yStep > heigth ? heigth + 1000 : yStep;
            // A tile that fits is anchored at the device origin. An oversized tile is anchored at
            // the pattern's own translation.
            double xTmpPos = xStep <= width ? deviceBounds.getX() : transform.getTranslateX();
            double yTmpPos = yStep <= heigth ? deviceBounds.getY() : transform.getTranslateY();

            BufferedImage image = new BufferedImage((int)xSizeTmp, (int)ySizeTmp, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = image.createGraphics();
            g2d.setColor(new Color(255, 255, 255, 1)); // nahezu transparenter weisser Hintergrund
            g2d.fillRect(0, 0, (int)xSizeTmp, (int)ySizeTmp);
            graphics.drawTo(g2d);
            g2d.dispose();

            Rectangle2D.Double rect = new Rectangle2D.Double(xTmpPos, yTmpPos, xSizeTmp, ySizeTmp);
            // The tile is already in device pixels, so the plain xform is passed, not tmpTrans.
            return new TexturePaint(image, rect).createContext(cm, deviceBounds, userBounds, xform, hints);
        } else {

            double scx;
            double scy;
            double sizex;
            double sizey;
            // sizex is the largest scale at which one step still fits in sizeLimit pixels. For
            // example, sizeLimit 1000 and xStep 250 give 4.
            sizex = sizeLimit / xStep;

            scx = (int)Math.round(Math.abs(tmpTrans.getScaleX()) * 1000000) / 1000000d; //1E6 genauigkeit sind mehr als ausreichend...
            if (scx < 0.000001) { //Zuweilen wird es 0 sein...für exotische Fälle 1e-6 als limit
                scx = 0.000001;
            }
            if (scx > sizex) {
                scx = sizex;
            }
            // Halving the step shrinks the tile and lowers sizex with it. This repeats until the
            // rounded tile width is at most sizeLimit.
            while ((int)Math.round(Math.max(xStep * scx, 1)) > sizeLimit) {
                // Schrittweite halbieren, bis die Kachel in sizeLimit passt, und sizex dabei anpassen
                xStep /= 2;
                sizex = sizeLimit / xStep;
                if (scx > sizex) {
                    scx = sizex;
                }
            }
            // Skalierung verdoppeln, solange die Grenzen es erlauben
            while (scx < (sizex / 2) && xStep * scx < sizeLimit && xStep * scx < width * 4) {
                scx *= 2;
            }

            sizey = sizeLimit / yStep;
            scy = (int)Math.round(Math.abs(tmpTrans.getScaleY()) * 1000000) / 1000000d; //1E6 genauigkeit sind mehr als ausreichend...
            if (scy < 0.000001) { //Zuweilen wird es 0 sein...für exotische Fälle 1e-6 als limit
                scy = 0.000001;
            }
            if (scy > sizey) {
                scy = sizey;
            }
            while ((int)Math.round(Math.max(yStep * scy, 1)) > sizeLimit) {
                // Schrittweite halbieren, bis die Kachel in sizeLimit passt, und sizey dabei anpassen
                yStep /= 2;
                sizey = sizeLimit / yStep;
                if (scy > sizey) {
                    scy = sizey;
                }
            }
            // Skalierung verdoppeln, solange die Grenzen es erlauben
            while (scy < (sizey / 2) && yStep * scy < sizeLimit && yStep * scy < heigth * 4) {
                scy *= 2;
            }

            // The tile holds scx pixels per pattern unit, so 1/scx maps one tile pixel back to one
            // pattern unit.
            tmpTrans.scale(1 / scx, 1 / scy); //Zuruecktransformieren der Objekte.

            // BufferedImage needs positive sizes, hence the minimum of 1.
            int newW = (int)Math.floor(Math.max(xStep * scx, 1));
            int newH = (int)Math.floor(Math.max(yStep * scy, 1));
            BufferedImage image = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = image.createGraphics();
            g2d.scale(scx, scy);
            graphics.drawTo(g2d);
            Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight());
            return new TexturePaint(image, rect).createContext(cm, deviceBounds, userBounds, tmpTrans, hints);
        }
    }

    @Override
    public int getTransparency() {
        // Tiles carry alpha: either the near-transparent background or undrawn transparent pixels.
        return Transparency.TRANSLUCENT;
    }

    /**
     * Write implementation.
     *
     * @param out the stream to write to.
     * @throws IOException if something fails.
     */
    private void writeObject( ObjectOutputStream out ) throws IOException {
        // The field order here must match readObject exactly.
        graphics.writeTo(out);
        out.writeFloat(xStep);
        out.writeFloat(yStep);
        out.writeInt(sizeLimit);
        out.writeObject(transform);
        out.writeBoolean(hasImage);
    }

    /**
     * Read implementation
     *
     * @param inputStream the stream with the file data.
     * @throws IOException            in case there is an IO problem while reading.
     * @throws ClassNotFoundException in case an entry is not found while reading.
     */
    private void readObject( ObjectInputStream inputStream ) throws ClassNotFoundException, IOException {
        // Deserializing needs a current PdfcSession. The graphics is rebuilt against that
        // session's store map instead of being read as an object.
        graphics = new RenderCacheBufferedGraphics(PdfcSession.getSession().getStoreMap());
        graphics.readFrom(new DataInputStream(inputStream)); //It needs the DataInputStream.
        xStep = inputStream.readFloat();
        yStep = inputStream.readFloat();
        sizeLimit = inputStream.readInt();
        transform = (AffineTransform)inputStream.readObject();
        hasImage = inputStream.readBoolean();
    }
}
