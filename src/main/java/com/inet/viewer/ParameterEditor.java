package com.inet.viewer;

import javax.swing.JPanel;

/**
 * An editor for the value of a prompt.
 */
public interface ParameterEditor {

    /**
     * Checks the input and sets it as value of the prompt.
     * @return null on success, otherwise the error message
     */
    public String commit();

    /**
     * @return the panel of the editor
     */
    public JPanel getPanel();
}
