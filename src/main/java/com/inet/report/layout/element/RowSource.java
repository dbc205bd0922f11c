package com.inet.report.layout.element;

import com.inet.report.PictureElement;
import com.inet.report.EmbeddedPictureElement;
import com.inet.report.PictureHelper;
import com.inet.report.ReportEnvironment;
import com.inet.report.image.DecoderFactory;
import com.inet.report.image.ImageData;

/**
 * Runtime wrapper for a picture element that resolves and caches image resolution data.
 * <p>
 * Only embedded pictures can be loaded by {@link #loadImageResolution()}; if they have an image source name, its
 * resource data is decoded. Width and height getters apply the resolved resolution only when custom margins are used,
 * otherwise the base dimensions from the element are used directly.
 */
public class RowSource extends BaseCell<PictureElement> {

    /**
     * The loaded image resolution.
     */
    private ImageData imageResolution;

    /**
     * <code>true</code> if the picture has a non-empty image source name
     */
    private boolean encoded;

    /**
     * Creates a new view wrapper for a picture element.
     *
     * @param running the owner running
     * @param text the picture element
     */
    public RowSource(SectionLayout running, PictureElement text) {
        super(running, text);
    }

    /**
     * Gets the resolved resolution of the image.
     *
     * @return the resolved resolution of the image.
     */
    public ImageData getImageResolution() {
        return imageResolution;
    }

    /**
     * Loads the resolution.
     *
     * @return the ImageData loaded, or <code>null</code> if the element is not an embedded picture
     */
    public ImageData loadImageResolution() {
        // The result is not stored here; callers hand it to setImageResolution.
        PictureElement element = getCell();
        // Any other picture type yields null and leaves the encoded flag from the previous load.
        if (element instanceof EmbeddedPictureElement) {
            EmbeddedPictureElement pictureElement = (EmbeddedPictureElement)element;
            String name = PictureHelper.getImageSource(pictureElement);
            // Set on every load of an embedded picture, so isEncoded reflects the last such call.
            encoded = name != null && !name.isEmpty();
            if (encoded) {
                byte[] data = PictureHelper.readResource(name);
                // An unreadable resource or undecodable data falls back to the embedding decoder
                // instead of failing.
                if (data == null) {
                    return PictureHelper.getEmbeddingDecoder(pictureElement);
                }
                ImageData decoded = DecoderFactory.decodeBytes(data, 0, data.length);
                return decoded != null ? decoded : PictureHelper.getEmbeddingDecoder(pictureElement);
            }
            return PictureHelper.getEmbeddingDecoder(pictureElement);
        }
        return null;
    }

    /**
     * Gets whether the last load found a non-empty image source name.
     * @return <code>true</code> if an image source name was found
     */
    public boolean isEncoded() {
        return encoded;
    }

    /**
     * Sets the resolved resolution of the image.
     *
     * @param data the resolved resolution of the image.
     */
    public void setImageResolution(ImageData data) {
        imageResolution = data;
    }

    /**
     * Gets the width of area in case it is necessary, witch depends on the resoultion.
     *
     * @return the the scaled width if {@link #imageResolution} is not <code>null</code>, or the element's width if not.
     */
    public double getScaledWidth() {
        double sy = 1.0;
        // Scaling needs both a resolution and custom margins on the root; a base width of 200 with
        // scale 0.5 gives 100.0.
        if (imageResolution != null && ReportEnvironment.getRootOf(getCell()).hasCustomMargins()) {
            sy = imageResolution.getResolutionScaleX();
        }
        return getCell().getBaseWidth() * sy;
    }

    /**
     * Gets the height of area in case it is necessary, witch depends on the resoultion.
     *
     * @return the the scaled height if {@link #imageResolution} is not <code>null</code>, or the element's height if not.
     */
    public double getScaledHeight() {
        double sy = 1.0;
        // Same rule as the width, using the vertical scale.
        if (imageResolution != null && ReportEnvironment.getRootOf(getCell()).hasCustomMargins()) {
            sy = imageResolution.getResolutionScaleY();
        }
        return getCell().getBaseHeight() * sy;
    }

}
