/*
 * Serializes recorded graphics calls so that images and fonts become integer ids from a
 * RenderCache, and reads those ids back through the same cache. Each recorded call becomes a
 * BufferedGraphicsWriter, which stores image and font arguments with putImage and putFont.
 * readImage and readFont read an int and look it up with getImage and getFont. Writing and reading
 * must use the same RenderCache for the ids to match.
 */
package com.inet.pdfc.generator.rendercache;

import com.inet.report.graphics.GraphicsCommand;
import com.inet.report.graphics.buffered.StreamFactory;

import java.awt.Font;
import java.awt.Image;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.MultiPixelPackedSampleModel;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Special StreamFactory that writes fonts and images into the given RenderCache, which then accumulates all fonts and images for us.
 *
 */
public class RenderCacheStreamFactory extends StreamFactory {

    private RenderCache renderCache;

    public RenderCacheStreamFactory(RenderCache renderCache) {
        this.renderCache = renderCache;
    }

    /**
     * Graphics command that writes images and fonts as ids of the RenderCache.
     */
    private static class BufferedGraphicsWriter extends GraphicsCommand {
        private RenderCache renderCache;
        private boolean written;

        private BufferedGraphicsWriter(int id, GraphicsCommand.GraphicsMethod type, final List<Object> args, RenderCache renderCache) {
            // For SET_RENDERING_HINT the arguments go into a copy whose remove(int) ignores its
            // index and removes nothing. It returns the element at index 0 on the first call and
            // at index 1 on the second, alternating after that.
            super(id, type, type != GraphicsCommand.GraphicsMethod.SET_RENDERING_HINT ? args : new ArrayList<Object>(args) {
                private int i = 1;

                @Override
                public Object remove(int index) {
                    i = i == 0 ? 1 : 0;
                    return get(i);
                }
            });
            this.renderCache = renderCache;
        }

        @Override
        protected void writeImage(DataOutput out, Iterator<Object> iterator) throws IOException {
            Image image = (Image) iterator.next();
            if (image instanceof BufferedImage) {
                // packed-pixel images of custom type are converted to a gray or ARGB image before caching
                BufferedImage origImage = (BufferedImage) image;
                if (origImage.getSampleModel() instanceof MultiPixelPackedSampleModel && origImage.getType() == BufferedImage.TYPE_CUSTOM) {
                    int colorSpaceType = ((BufferedImage) image).getColorModel().getColorSpace().getType();
                    int type;
                    if (colorSpaceType == ColorSpace.CS_GRAY || colorSpaceType == ColorSpace.TYPE_GRAY) {
                        type = BufferedImage.TYPE_BYTE_GRAY;
                    } else {
                        type = BufferedImage.TYPE_INT_ARGB;
                    }

                    BufferedImage newImage = new BufferedImage(origImage.getWidth(), origImage.getHeight(), type);
                    // Drawing the original into the new image at (0,0) copies its pixels, and only
                    // the converted image is handed to the cache.
                    newImage.getGraphics().drawImage(image, 0, 0, null);
                    image = newImage;
                }
            }
            // The stream carries only the id returned by the cache, not the pixel data.
            out.writeInt(renderCache.putImage(image));
        }

        @Override
        protected void writeFont(DataOutput out, Iterator<Object> iterator) throws IOException {
            Font font = (Font) iterator.next();
            if (font == null) {
                throw new NullPointerException();
            }
            out.writeInt(renderCache.putFont(font));
        }

        @Override
        public void write(DataOutput out) throws IOException {
            // A second write of the same command only prints a message to standard error and is
            // still carried out.
            if (written) {
                System.err.println("Duplicate write of BufferedGraphics!");
            }
            written = true;
            super.write(out);
        }
    }

    @Override
    public void recordCall(int gmType, GraphicsCommand.GraphicsMethod gmName, ArrayList<Object> methodArgs) {
        addCommand(new BufferedGraphicsWriter(gmType, gmName, methodArgs, renderCache));
    }

    @Override
    protected Image readImage(DataInputStream in) throws IOException {
        return renderCache.getImage(in.readInt());
    }

    @Override
    protected Font readFont(DataInputStream in) throws IOException {
        int id = in.readInt();
        Font font = renderCache.getFont(id);
        // A font id that the cache cannot resolve stops the read at once instead of passing null
        // on to the replayed graphics.
        if (font == null) {
            throw new IllegalStateException("Null font for id " + id);
        }
        return font;
    }

}
