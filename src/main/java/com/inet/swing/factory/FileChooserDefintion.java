/*
 * Holds the settings of one file chooser as a mutable bean that a caller fills before opening a
 * dialog from it; nothing here opens a dialog. Besides title and parent, it records the start
 * position, save or open mode, whether files, directories and several entries may be chosen, a
 * limit on the count, the approve button text and the preselected filter. File filters are kept in
 * insertion order as name to pattern list, and getNameForExtension searches them to map an
 * extension back to its filter name.
 */
package com.inet.swing.factory;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes a file chooser to open: title, parent, start position, what may be selected and the file filters.
 */
public class FileChooserDefintion {

    /**
     * Apart from the filter map, this is the only final value; every other setting can change
     * after construction.
     */
    private final String title;

    private Component parent;

    private File position;

    private boolean saveDialog;

    /**
     * Files are selectable by default and directories are not, so a new definition picks files
     * only.
     */
    private boolean fileAllowed = true;

    private boolean directoryAllowed;

    private boolean multipleSelection;

    /**
     * -1 stands for no limit; this is a separate setting from multipleSelection.
     */
    private int numOfSelectedDocument = -1;

    private String buttonText;

    private String selectedFilterName;

    /**
     * The LinkedHashMap keeps the order in which filters were added, which is the order that
     * getNameForExtension searches and callers iterate. Putting an existing name again replaces
     * its patterns but keeps its place.
     */
    private final Map<String, List<String>> fileFilters = new LinkedHashMap<>();

    /**
     * @param title the dialog title
     * @param parent the parent component of the dialog, can be null
     */
    public FileChooserDefintion( String title, Component parent ) {
        this.title = title;
        this.parent = parent;
    }

    /** @return the dialog title */
    public String getTitle() {
        return title;
    }

    /** @return the parent component of the dialog, can be null */
    public Component getParent() {
        return parent;
    }

    /** @param parent the parent component of the dialog */
    public void setParent( Component parent ) {
        this.parent = parent;
    }

    /** @return the start directory or preselected file, can be null */
    public File getPosition() {
        return position;
    }

    /** @param position the start directory or preselected file */
    public void setPosition( File position ) {
        this.position = position;
    }

    /** @return true for a save dialog */
    public boolean isSaveDialog() {
        return saveDialog;
    }

    /** @param saveDialog true for a save dialog */
    public void setSaveDialog( boolean saveDialog ) {
        this.saveDialog = saveDialog;
    }

    /** @return true if files may be selected */
    public boolean isFileAllowed() {
        return fileAllowed;
    }

    /** @param fileAllowed true if files may be selected */
    public void setFileAllowed( boolean fileAllowed ) {
        this.fileAllowed = fileAllowed;
    }

    /** @return true if directories may be selected */
    public boolean isDirectoryAllowed() {
        return directoryAllowed;
    }

    /** @param directoryAllowed true if directories may be selected */
    public void setDirectoryAllowed( boolean directoryAllowed ) {
        this.directoryAllowed = directoryAllowed;
    }

    /** @return true if more than one entry may be selected */
    public boolean isMultipleSelection() {
        return multipleSelection;
    }

    /** @param multipleSelection true if more than one entry may be selected */
    public void setMultipleSelection( boolean multipleSelection ) {
        this.multipleSelection = multipleSelection;
    }

    /** @return the highest count of selected documents, -1 for no limit */
    public int getNumOfSelectedDocument() {
        return numOfSelectedDocument;
    }

    /** @param numOfSelectedDocument the highest count of selected documents, -1 for no limit */
    public void setNumOfSelectedDocument( int numOfSelectedDocument ) {
        this.numOfSelectedDocument = numOfSelectedDocument;
    }

    /** @return the text of the approve button, null for the default */
    public String getButtonText() {
        return buttonText;
    }

    /** @param buttonText the text of the approve button */
    public void setButtonText( String buttonText ) {
        this.buttonText = buttonText;
    }

    /** @return the name of the filter to preselect, can be null */
    public String getSelectedFilterName() {
        return selectedFilterName;
    }

    /** @param selectedFilterName the name of the filter to preselect */
    public void setSelectedFilterName( String selectedFilterName ) {
        this.selectedFilterName = selectedFilterName;
    }

    /** @return the filters in the order added: name to patterns like "*.pdf" */
    public Map<String, List<String>> getFileFilters() {
        // Returns the live map, not a copy, so changes made through it change this definition.
        return fileFilters;
    }

    /**
     * @param extension a file extension with its dot, like ".pdf"
     * @return the name of the first filter with the pattern "*" + extension, null if there is none
     */
    public String getNameForExtension( String extension ) {
        // Filters are searched in insertion order and the first match wins, so two filters that
        // share a pattern resolve to the earlier one.
        for( Map.Entry<String, List<String>> filter : fileFilters.entrySet() ) {
            for( String pattern : filter.getValue() ) {
                // The star is prepended and case is ignored: the extension ".PDF" matches the
                // pattern "*.pdf". A pattern such as "*.pd?" or "report*.pdf" never matches.
                if( pattern.equalsIgnoreCase( "*" + extension ) ) {
                    return filter.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Replaces all filters.
     * @param filters name to one pattern or to a collection of patterns
     */
    public void setFileFilters( Map<String, ?> filters ) {
        // Existing filters are dropped first, so afterwards only the entries of the given map
        // remain, in that map's iteration order.
        fileFilters.clear();
        for( Map.Entry<String, ?> entry : filters.entrySet() ) {
            Object value = entry.getValue();
            List<String> patterns = new ArrayList<>();
            // A collection gives one pattern per element, each turned into text with
            // String.valueOf. A single value gives a one-pattern list. A null value gives an empty
            // pattern list, but the name is still added.
            if( value instanceof Collection ) {
                for( Object pattern : (Collection<?>)value ) {
                    patterns.add( String.valueOf( pattern ) );
                }
            } else if( value != null ) {
                patterns.add( value.toString() );
            }
            fileFilters.put( entry.getKey(), patterns );
        }
    }

    /**
     * @param name the filter name
     * @param pattern a pattern like "*.pdf"
     */
    public void addFileFilter( String name, String pattern ) {
        // Delegates to the list form, which copies the pattern, so the stored list can still be
        // changed through getFileFilters even though singletonList cannot.
        addFileFilter( name, Collections.singletonList( pattern ) );
    }

    /**
     * @param name the filter name
     * @param patterns patterns like "*.pdf"
     */
    public void addFileFilter( String name, List<String> patterns ) {
        // The patterns are copied into a new ArrayList, so later changes to the caller's list do
        // not reach this definition; an existing name gets its patterns replaced.
        fileFilters.put( name, new ArrayList<>( patterns ) );
    }
}
