package com.inet.pdfc.gui;

import java.io.File;

import javax.swing.JComponent;

/**
 * Interface for panels that allows selection of input and output files.
 */
public interface FileSelectionPanel
{
    /**
     * Get the Swing component.
     *
     * @return the Component
     */
    JComponent getComponent();

    /**
     * Get the selected file to compare.
     *
     * @return the file or null if none.
     */
    File getInputFile();

    /**
     * Set the input file to compare.
     *
     * @param inputFile the file or null to clear
     */
    void setInputFile( File inputFile );

    /**
     * Get the selected output file.
     *
     * @return the file or null if none.
     */
    File getOutputFile();

    /**
     * Set the selected output file.
     *
     * @param outputFile the file or null to clear
     */
    void setOutputFile( File outputFile );

}
