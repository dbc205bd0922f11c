// Stand-in for the platform's class com.inet.taskplanner.server.api.result.LocalFileResult (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.result;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * A file result of a local file.
 */
public class LocalFileResult implements FileResult {

    private final File file;

    private final boolean deleteOnCleanup;

    /**
     * @param file the file
     * @param deleteOnCleanup true if the cleanup deletes the file
     */
    public LocalFileResult( File file, boolean deleteOnCleanup ) {
        this.file = file;
        this.deleteOnCleanup = deleteOnCleanup;
    }

    @Override
    public long getFileSize() {
        return file.length();
    }

    @Override
    public String getFileName() {
        return file.getName();
    }

    @Override
    public String getFileContentType() throws IOException {
        String type = Files.probeContentType( file.toPath() );
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public InputStream getFileContent() throws IOException {
        return Files.newInputStream( file.toPath() );
    }

    @Override
    public void cleanup() throws IOException {
        if( deleteOnCleanup ) {
            Files.deleteIfExists( file.toPath() );
        }
    }
}
