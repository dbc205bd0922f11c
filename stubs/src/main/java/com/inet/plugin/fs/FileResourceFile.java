// Stand-in for the platform's class com.inet.plugin.fs.FileResourceFile (the maker's platform is not served by any registry).
package com.inet.plugin.fs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * A resource file in the file system.
 */
public class FileResourceFile implements ResourceFile {

    private final File file;

    /**
     * @param file the file
     */
    public FileResourceFile( File file ) {
        this.file = file;
    }

    @Override
    public ResourceFile createChild( String name ) {
        return new FileResourceFile( new File( file, name ) );
    }

    @Override
    public String getPath() {
        return file.getPath();
    }

    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return Files.newInputStream( file.toPath() );
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
