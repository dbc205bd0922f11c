// Stand-in for the platform's interface com.inet.plugin.fs.ResourceFile (the maker's platform is not served by any registry).
package com.inet.plugin.fs;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file or folder of the installation.
 */
public interface ResourceFile {

    /**
     * @param name the name of a child
     * @return the child, which need not exist
     */
    ResourceFile createChild( String name );

    /**
     * @return the path
     */
    String getPath();

    /**
     * @return the absolute path
     */
    String getAbsolutePath();

    /**
     * @return the content
     * @throws IOException if it can not be read
     */
    InputStream getInputStream() throws IOException;
}
