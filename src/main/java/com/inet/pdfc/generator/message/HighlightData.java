package com.inet.pdfc.generator.message;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.List;

/**
 * Message indicating that a rectangle is to be highlighted in a
 * specific page.
 *
 */
public interface HighlightData extends Chunk {
    /**
     * Get highlight data for the page
     *
     * @param pagenumber page index of comparison to get highlights for
     * @param primaryFile true to receive data for primary file, false for secondary file
     * @return highlights
     */
    List<Highlight> getPageHighlights(int pagenumber, boolean primaryFile);

    /**
     * Get the key of the filter that created this HighlightData.
     *
     * @return the filter key
     */
    String getFilterKey();

    @Override
    default ChunkType getType() {
        return ChunkType.highlight;
    }

    /** Data structure to store Highlight data */
    public class Highlight extends Rectangle {
        /** A LineAppearance describes the appearance of the rectangle */
        public enum Appearance {
            /** the highlight is drawn with an empty colored frame */
            RECTANGLE,
            /** the highlight is a colored rectangle */
            FILLED_RECTANGLE,
            /** the highlight is a colored line in the midle */
            STRIKEOUT,
            /** the highlight is a colored line below */
            UNDERLINE,
            /** the highlight is drawn from a given image. */
            CUSTOM
        };

        /**
         * The type represents the type of highlight. This value is a custom string and will be stored with the annotation.
         * It can be read in future when the annotation was loaded from pdf.
         */
        private String type;
        /**
         * Caption and color are fixed at construction; appearance has no setter.
         */
        private final String caption;
        private final Color color;
        private Image image;
        private boolean annotation;
        private Appearance appearance;
        /**
         * Null when no key is set.
         */
        private String renderCacheKey;

        /**
         * Creates an empty highlight, for JSON.
         */
        protected Highlight() {
            this(0, 0, 0, 0, null, null, null);
        }

        /**
         * Create a new instance of Highlight
         *
         * @param x the x position
         * @param y the y position
         * @param width the width
         * @param height the height
         * @param caption the displayname
         * @param appearance the Appearance type
         * @param color the color
         */
        public Highlight(int x, int y, int width, int height, String caption, Appearance appearance, Color color) {
            // Highlight extends Rectangle, so equals and hashCode compare only the bounds. Two
            // highlights with the same bounds but different captions are equal.
            super(x, y, width, height);
            this.caption = caption;
            this.appearance = appearance;
            this.color = color;
        }

        /**
         * Get the display name
         *
         * @return the displayname
         */
        public String getCaption() {
            return caption;
        }

        /**
         * Get the color
         *
         * @return the color
         */
        public Color getColor() {
            return color;
        }

        /**
         * Get the image
         *
         * @return the image
         */
        public Image getImage() {
            return image;
        }

        /**
         * Set an Image for this Highlight. the image is drawn on the top-left corner of the rectangle
         *
         * @param image the image
         */
        public void setImage(Image image) {
            this.image = image;
        }

        /**
         * Is this highlight an annotation
         *
         * @return true if annotation
         */
        public boolean isAnnotation() {
            return annotation;
        }

        /**
         * Set if this highlight is an annotation.
         *
         * @param annot annotation state
         */
        public void setAnnotation(boolean annot) {
            annotation = annot;
        }

        /**
         * Set the Type of this hightlight. The value is a custom string and will be stored with the annotation. It can be read
         * in future when the annotation was loaded from pdf.
         *
         * @param type the type
         */
        public void setType(String type) {
            this.type = type;
        }

        /**
         * Get the type of this highlight
         *
         * @return the type
         */
        public String getType() {
            return type;
        }

        /**
         * Get the Appearance of this rectangle.
         *
         * @return the appearence
         */
        public Appearance getAppearance() {
            return appearance;
        }

        /**
         * Get cache key
         *
         * @return key or {@code null}
         */
        public String getRenderCacheKey() {
            return renderCacheKey;
        }

        /**
         * Set cache key
         *
         * @param renderCacheKey the key or {@code null}
         */
        public void setRenderCacheKey(String renderCacheKey) {
            this.renderCacheKey = renderCacheKey;
        }

        @Override
        public boolean contains(int x, int y) {
            // The image area reaches upward from y by the image height and rightward from x by its
            // width, and its bounds are exclusive. While AWT cannot tell the image size yet it
            // reports -1, so this test fails and only the rectangle itself counts.
            if (image != null && x > this.x && x < this.x + image.getWidth(null) && y < this.y
                && y > this.y - image.getHeight(null)) {
                return true;
            }
            return super.contains(x, y);
        }
    }
}
