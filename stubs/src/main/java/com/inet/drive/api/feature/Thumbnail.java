// Stand-in for the platform's interface com.inet.drive.api.feature.Thumbnail (the maker's platform is not served by any registry).
package com.inet.drive.api.feature;

/**
 * The feature of an entry of the drive: a small preview image.
 */
public interface Thumbnail {

    /**
     * The sizes of the thumbnails.
     */
    enum Size {
        /** for lists */
        small( 64 ),
        /** for tiles */
        large( 256 );

        private final int size;

        Size( int size ) {
            this.size = size;
        }

        /**
         * @return the length of the longer side in pixels
         */
        public int getSize() {
            return size;
        }
    }
}
