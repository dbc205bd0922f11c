// Stand-in for the platform's interface com.inet.drive.api.feature.Content (the maker's platform is not served by any registry).
package com.inet.drive.api.feature;

import java.io.IOException;
import java.io.InputStream;

/**
 * The feature of a file entry of the drive: its content.
 */
public interface Content {

    /**
     * @return the size in bytes
     */
    long getSize();

    /**
     * @return the content
     * @throws IOException if it can not be read
     */
    InputStream getInputStream() throws IOException;
}
