/*
 * Collects document sources under a directory name, either by scanning a folder tree for files
 * whose extension the DocumentReader supports or from sources given directly. Sources sit in a map
 * keyed by a normalized name whose supported extension is lowercased, so lookup through
 * getPdfSource ignores the case of that extension. getPdfSources returns them re-sorted by
 * PdfSource's own ordering.
 */
package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.DocumentReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Represents access to a directory represented by an accessible folder or by a given set of sources
 * (e.g. from a ZIP file).
 */
@PublicApi
public class DirectoryPdfSource {

    private String directoryName;

    /**
     * Keys are normalized names; adding a second source with the same normalized name replaces the
     * first.
     */
    private transient Map<String, PdfSource> sourcesByName = new TreeMap<>();

    /**
     * Leaves the map empty; subclasses fill it through addPdfSource.
     */
    protected DirectoryPdfSource( String name ) {
        this.directoryName = name;
    }

    /**
     * Constructor for a directory based on an existing folder
     * 
     * @param directory the folder
     */
    public DirectoryPdfSource( File directory ) {
        // Existence is checked before the directory test so each failure gets its own message. The
        // scan starts at this folder and names files relative to its absolute path.
        if( !directory.exists() ) {
            throw new IllegalArgumentException( Msg.getMsg( "Error.DoesNotExist", directory.getPath() ) );
        }
        if( !directory.isDirectory() ) {
            throw new IllegalArgumentException( Msg.getMsg( "Error.NotDiretory", directory.getPath() ) );
        }

        directoryName = directory.getName();
        String basePath = directory.getAbsolutePath();

        addFilesFromDirectory( directory, basePath, DocumentReader.getInstance().getSupportedFileExtensions() );
    }

    /**
     * Constructor to access files on a directory/ZIP
     * 
     * @param directoryName the name of the folder/zip
     * @param sources the files
     */
    public DirectoryPdfSource( String directoryName, PdfSource... sources ) {
        this.directoryName = directoryName;
        // A null array adds nothing; sources are added in order, so a later duplicate wins.
        if( sources != null ) {
            for( PdfSource pdfSource : sources ) {
                addPdfSource( pdfSource );
            }
        }
    }

    /**
     * Loads files recursively from given directory
     *
     * @param directory The absolute path to directory in file system to load files and directories from
     * @param basePath The absolute path to directory for which all file names should be calculated relative to
     * @param supportedExtensions Supported file extensions
     */
    private final void addFilesFromDirectory( File directory, String basePath, Set<String> supportedExtensions ) {
        // listFiles returns null when a folder cannot be listed, and such folders are skipped
        // silently, as are unreadable entries.
        File[] files = directory.listFiles();
        if( files == null ) {
            return;
        }
        for( File file : files ) {
            if( !file.canRead() ) {
                continue;
            }

            if( file.isDirectory() ) {
                addFilesFromDirectory( file, basePath, supportedExtensions );
            } else {
                String fileName = file.getName();
                int indexOfDot = fileName.lastIndexOf( '.' );
                // Skips names with no dot or ending in a dot, such as "README" or "draft.", since
                // they carry no extension to check.
                if( indexOfDot < 0 || indexOfDot >= fileName.length() - 1 ) {
                    continue;
                }

                String ext = fileName.substring( indexOfDot + 1 ).toLowerCase();
                if( !supportedExtensions.contains( ext ) ) {
                    continue;
                }

                // Strips the base path and a leading separator, so with base /docs the file
                // /docs/sub/Report.PDF becomes sub/Report.PDF, stored as sub/Report.pdf when pdf
                // is supported.
                String filePath = file.getAbsolutePath().replace( basePath, "" );
                if( filePath.startsWith( File.separator ) ) {
                    filePath = filePath.substring( 1 );
                }
                addPdfSource( new FilePdfSource( file, normalizeFileName( filePath ) ) );
            }
        }
    }

    /**
     * Add file to internal list
     * 
     * @param source the source to add
     */
    protected void addPdfSource( PdfSource source ) {
        sourcesByName.put( normalizeFileName( source.getName() ), source );
    }

    private String normalizeFileName( String originalName ) {
        // Only a supported extension is lowercased and the rest keeps its case, so "A.PDF" and
        // "a.pdf" stay different keys; names with an unsupported or no extension come back
        // unchanged.
        int indexOfDot = originalName.lastIndexOf( '.' );
        if( indexOfDot < 0 || indexOfDot >= originalName.length() - 1 ) {
            return originalName;
        }

        String extension = originalName.substring( indexOfDot + 1 ).toLowerCase();
        if( !DocumentReader.getInstance().getSupportedFileExtensions().contains( extension ) ) {
            return originalName;
        }
        return originalName.substring( 0, originalName.length() - 1 - extension.length() ) + "."
            + extension.toLowerCase();
    }

    /**
     * Gets the file sources accessible in this directory, sorted.
     * 
     * @return the source
     */
    public List<PdfSource> getPdfSources() {
        // Copies the values into a new list before sorting, so callers can change it without
        // touching the map.
        List<PdfSource> result = new ArrayList<>( sourcesByName.values() );
        Collections.sort( result );
        return result;
    }

    /**
     * Gets a PDF file by its relative name.
     * 
     * @param name The relative name specified from the root directory of this {@link DirectoryPdfSource}.
     * @return The instance of {@link PdfSource} if a file with the given name exists, <code>null</code>
     * otherwise.
     */
    public PdfSource getPdfSource( String name ) {
        return sourcesByName.get( normalizeFileName( name ) );
    }

    /**
     * Name of the folder/zip
     * 
     * @return the name
     */
    public String getName() {
        return directoryName;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + directoryName + ", " + sourcesByName.size() + " Files";
    }

}
