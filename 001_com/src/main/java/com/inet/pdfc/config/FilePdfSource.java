package com.inet.pdfc.config;

import com.inet.pdfc.i18n.Messages;
import com.sun.pdfview.PDFFile;

import inet.PDFMainParser;

import java.io.File;
import java.io.IOException;

public class FilePdfSource extends PdfSource {

    private File file;

    /**
     * Create a pdf source from a local file.
     * 
     * @param file a file on the local filesystem.
     * @throws IllegalArgumentException if the file doesn't exist, cannot be read or is a folder.
     */
    public FilePdfSource(File file) {
        // Checked in order: existence, then readability, then directory. The messages carry only
        // the file name, not the path.
        if (!file.exists()) {
            throw new IllegalArgumentException(Messages.getMsg("Error.DoesNotExist", file.getName()));
        }
        if (!file.canRead()) {
            throw new IllegalArgumentException(Messages.getMsg("Error.CannotRead", file.getName()));
        }
        if (file.isDirectory()) {
            throw new IllegalArgumentException(Messages.getMsg("Error.IsDiretory", file.getName()));
        }
        this.file = file;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return file.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLastModified() {
        // File.lastModified returns 0 if the file is gone or cannot be read.
        return file.lastModified();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public long getSize() {
        // Length in bytes, 0 if the file no longer exists.
        return file.length();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PDFFile getContent() throws IOException {
        // Parses the file anew on every call.
        return PDFMainParser.parseFile(file, false, false);
    }
    
    /**
     * @return the underlying file.
     */
    public File getPdfFile() {
        return file;
    }
}
