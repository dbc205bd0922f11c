/*
 * Lets a Swing file chooser show all folders, so the user can navigate, plus files ending in .jar
 * or .zip. The description text comes from the messages of the listener's enclosing dialog.
 */
package com.inet.report.config.datasource.dialog;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for Java archives: folders and files with the extension jar or zip.
 */
class JarZipFileFilter extends FileFilter
{
    private final FileBrowseListener listener;

    /**
     * Creates the filter.
     * 
     * @param listener the browse listener whose dialog supplies the messages
     */
    JarZipFileFilter( FileBrowseListener listener )
    {
        this.listener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accept( File f )
    {
        if( f.isDirectory() )
        {
            return true;
        }
        // Lower-casing makes LIB.JAR and lib.Zip match as well.
        String name = f.getName().toLowerCase();
        return name.endsWith( ".jar" ) || name.endsWith( ".zip" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return listener.outer.messages.getMsg( "dsc.jar_zip" );
    }
}
