// Stand-in for the platform's interface com.inet.plugin.image.PreviewGenerator (the maker's platform is not served by any registry).
package com.inet.plugin.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Creates preview images of files.
 */
public interface PreviewGenerator {

    /**
     * An encoded preview image.
     */
    public static class ImagePreview {

        private final int width;

        private final int height;

        private final String format;

        private final ByteArrayOutputStream data;

        /**
         * @param width the width in pixels
         * @param height the height in pixels
         * @param format the image format, for example "png"
         * @param data the encoded image
         */
        public ImagePreview( int width, int height, String format, ByteArrayOutputStream data ) {
            this.width = width;
            this.height = height;
            this.format = format;
            this.data = data;
        }

        /**
         * @return the encoded image
         */
        public byte[] getData() {
            return data.toByteArray();
        }

        /**
         * @param out the target of the encoded image
         * @throws IOException if writing fails
         */
        public void writeTo( OutputStream out ) throws IOException {
            data.writeTo( out );
        }
    }
}
