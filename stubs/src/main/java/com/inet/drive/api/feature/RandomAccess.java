// Stand-in for the platform's interface com.inet.drive.api.feature.RandomAccess (the maker's platform is not served by any registry).
package com.inet.drive.api.feature;

import com.inet.persistence.RandomAccessRead;

import java.io.IOException;

/**
 * The feature of a file entry of the drive: reading its content at any position.
 */
public interface RandomAccess {

    /**
     * @return the content
     * @throws IOException if it can not be read
     */
    RandomAccessRead getRandomAccess() throws IOException;
}
