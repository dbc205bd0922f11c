package com.inet.export.dialog;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and files whose lowercase extension is in the set built by the constructor.
 */
public class ExtensionFileFilter extends FileFilter {

    private Hashtable extensions = null;
    private String description = null;
    private String cachedDescription = null;

    private boolean showExtensions = true;

    /**
     * Creates a ExtensionFileFilter. This Constructor accepts a String which
     * specifies the file extension which should be accepted. Some extensions
     * add related extensions, e.g. "htm" also adds "html".
     *
     * @param filter a String with the file extension.
     * @param description a String with the to display as file description.
     */
    public ExtensionFileFilter( String filter, String description ) {

        if( filter != null ) {
            addExtension( filter );
            // Related extensions are picked by prefix. "htm" adds "html", but "html" adds nothing
            // more.
            if( filter.startsWith( "htm" ) ) {
                addExtension( "html" );
            } else if( filter.startsWith( "csv" ) ) {
                addExtension( "txt" );
                addExtension( "tab" );
                addExtension( "asc" );
            } else if( filter.startsWith( "bmp" ) || filter.startsWith( "gif" ) || filter.startsWith( "jpg" )
                       || filter.startsWith( "png" ) ) {
                // Image filters also accept zip files.
                addExtension( "zip" );
            }
        }
        if( description != null ) {
            setDescription( description );
        }
    }


    /**
     *  Return true if this file should be shown in the directory pane,
     *  false if it shouldn't.
     *
     *  Files that begin with "." are ignored.
     *
     * @see #getExtension
     * @see FileFilter#accept
     */
    @Override
    public boolean accept( File file ) {

        if( file != null ) {
            if( file.isDirectory() ) {
                return true;
            }
            if( getExtension( file ) != null ) {
                // Both sides are lowercase, so "R.PDF" matches "pdf".
                if( ( extensions.get( getExtension( file ) ) ) != null ) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     *  Return the extension portion of the file's name .
     *
     * @see FileFilter#accept
     */
    private String getExtension( File file ) {

        if( file != null ) {
            String filename = file.getName();
            int i = filename.lastIndexOf( '.' );

            // A name that starts or ends with its only dot, like ".pdf", has no extension.
            // "a.tar.gz" gives "gz".
            if( i > 0 && i < filename.length() - 1 ) {
                return filename.substring( i + 1 ).toLowerCase();
            }
        }

        return null;
    }

    /**
     * Adds a filetype 'dot' extension to filter against.
     */
    private void addExtension( String extension ) {

        if( extensions == null ) {
            // The values are never read, and the table serves as a set.
            extensions = new Hashtable( 5 );
        }
        extensions.put( extension.toLowerCase(), this );
        cachedDescription = null;
    }

    /**
     * Returns the human readable description of this filter. For
     * example: "JPEG and GIF Image Files (.jpg, .gif)"
     *
     * @see #setDescription
     * @see FileFilter#getDescription
     */
    @Override
    public String getDescription() {

        // Cached until an extension or the description changes. showExtensions is always true, so
        // the list is always appended, as in "Pages (.html, .htm)", in Hashtable key order and not
        // insertion order.
        if( cachedDescription == null ) {
            if( description == null || shouldShowExtensions() ) {
                cachedDescription = ( description == null ? "(" : description + " (" );
                //build the description from the extension list
                Enumeration extensionsList = extensions.keys();
                if( extensionsList != null ) {
                    cachedDescription = cachedDescription + "." + (String)extensionsList.nextElement();
                    while( extensionsList.hasMoreElements() ) {
                        cachedDescription = cachedDescription + ", " + "." + (String)extensionsList.nextElement();
                    }
                }
                cachedDescription = cachedDescription + ")";
            } else {
                cachedDescription = description;
            }
        }
        return cachedDescription;
    }

    private void setDescription( String description ) {

        this.description = description;
        cachedDescription = null;
    }

    /**
     * Determines whether the extension list (.jpg, .gif, etc) should
     * show up in the human readable description.
     *
     * Only relevent if a description was provided in the constructor.
     *
     * @see #getDescription
     * @see #setDescription
     */
    private boolean shouldShowExtensions() {

        return showExtensions;
    }

}
