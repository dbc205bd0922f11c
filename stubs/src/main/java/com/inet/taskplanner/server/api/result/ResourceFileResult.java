// Stand-in for the platform's class com.inet.taskplanner.server.api.result.ResourceFileResult (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.result;

import com.inet.plugin.fs.ResourceFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * A file result of a resource file, for example an entry of a zip file.
 */
public class ResourceFileResult implements FileResult {

    private final ResourceFile file;

    /**
     * @param file the file
     */
    public ResourceFileResult( ResourceFile file ) {
        this.file = file;
    }

    @Override
    public long getFileSize() throws IOException {
        try( InputStream in = file.getInputStream() ) {
            return in.transferTo( OutputStream.nullOutputStream() );
        }
    }

    @Override
    public String getFileName() {
        return file.getPath().substring( file.getPath().lastIndexOf( '/' ) + 1 );
    }

    @Override
    public String getFileContentType() {
        String type = URLConnection.guessContentTypeFromName( getFileName() );
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public InputStream getFileContent() throws Exception {
        return file.getInputStream();
    }

    @Override
    public void cleanup() {
        // the owner of the resource releases it
    }
}
