package com.inet.lib.util;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * A FileExtension filter to choose files of a special type for AWT FileDialogs as well as for Swing JFileChooser dialogs.
 * 
 */
public class FileExtensionFilter extends FileFilter implements java.io.FileFilter {

    /**
     * Extensions are stored in lower case and compared against lower-cased names.
     */
    private String[] extensions;

    private String description;

    /**
     * The constructor.
     * 
     * @param ext the extension to use as file filter, compared case-insensitively
     * @param descr the description to show in file dialogs
     */
    public FileExtensionFilter( String ext, String descr ) {
        this( new String[] { ext }, descr );
    }

    /**
     * The constructor.
     * 
     * @param exts a list of possible extensions
     * @param descr the description to show in file dialogs
     */
    public FileExtensionFilter( String[] exts, String descr ) {
        this.description = descr;
        extensions = new String[exts.length];
        for( int i = 0; i < exts.length; i++ ) {
            // A null element throws NullPointerException.
            extensions[i] = exts[i].toLowerCase();
        }
    }

    /**
     * The constructor.
     * 
     * @param exts a collection of possible extensions
     * @param descr the description to show in file dialogs
     */
    public FileExtensionFilter( List exts, String descr ) {
        this.description = descr;
        extensions = new String[exts.size()];
        int i = 0;
        for( Iterator iter = exts.iterator(); iter.hasNext(); i++ ) {
            // Every element must be a String, otherwise a ClassCastException is thrown.
            extensions[i] = ( (String)iter.next() ).toLowerCase();
        }
    }

    /**
     * Appends the first supported extension to a filename if necessary.
     * 
     * @param file the file
     * @return returns the same file or a new file object with an extra extension.
     */
    public File appendExtension( File file ) {
        String filename = file.getAbsolutePath();
        String filenameLowercase = filename.toLowerCase();
        for( int i = 0; i < extensions.length; i++ ) {
            // This is a plain suffix test on the whole path, so both "rpt" and ".rpt" match
            // "a.rpt".
            if( filenameLowercase.endsWith( extensions[i] ) ) {
                return file;
            }
        }
        // The first extension is the default. An empty extension list throws
        // ArrayIndexOutOfBoundsException. For example, "report" with "rpt" becomes "report.rpt",
        // and with ".rpt" no extra dot is added.
        String ext = extensions[0];
        if( !ext.startsWith( "." ) ) filename = filename + ".";
        return new File( filename + ext );
    }

    /**
     * Returns the file or a file object with an extension that points to an
     * existing file.
     * 
     * @param file the base file
     * @return the file or a new file object that points to an existing file
     */
    public File resolveExisting( File file ) {
        // exists() is also true for a directory, which is then returned unchanged.
        if( file.exists() ) return file;
        String filename = file.getAbsolutePath();
        // Extensions are tried in order and the first existing candidate wins. If none exists, the
        // original file is returned.
        for( int i = 0; i < extensions.length; i++ ) {
            String name = filename;
            if( !extensions[i].startsWith( "." ) ) name += ".";
            name = name + extensions[i];
            File f = new File( name );
            if( f.exists() ) return f;
        }
        return file;
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
     */
    public boolean accept( File file ) {
        if( file == null ) return false;
        // Anything that is not a regular file, including directories and paths that do not exist,
        // is accepted, so file choosers can still navigate through folders.
        if( !file.isFile() ) return true;
        // Only the name is tested here, while appendExtension tests the full path.
        String filename = file.getName().toLowerCase();
        for( int i = 0; i < extensions.length; i++ ) {
            if( filename.endsWith( extensions[i] ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.swing.filechooser.FileFilter#getDescription()
     */
    public String getDescription() {
        return description;
    }
}
