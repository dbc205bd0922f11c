// Stand-in for the platform's interface com.inet.taskplanner.server.api.result.FileResult (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.result;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * A result that is a file.
 */
public interface FileResult extends Result {

    @Override
    default List<ResultFlavor> getFlavors() {
        return Collections.singletonList( ResultFlavor.FILE );
    }

    /**
     * @return the size in bytes
     * @throws Exception if the file can not be created
     */
    long getFileSize() throws Exception;

    /**
     * @return the name of the file
     */
    String getFileName();

    /**
     * @return the MIME type
     * @throws Exception if the file can not be created
     */
    String getFileContentType() throws Exception;

    /**
     * @return the content
     * @throws Exception if the file can not be created
     */
    InputStream getFileContent() throws Exception;
}
