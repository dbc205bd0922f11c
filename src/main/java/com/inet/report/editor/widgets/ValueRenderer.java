package com.inet.report.editor.widgets;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * An editor for the value of one configuration property, as the category view shows it.
 */
public interface ValueRenderer
{

    /**
     * Returns the component that edits the property.
     *
     * @return the editor component, or null if the property has no editor
     */
    public JComponent getEditor();

    /**
     * Enables or disables the editor after the conditions of the property.
     *
     * @return true if the visibility of the property changed since the last call
     */
    public boolean updateEnabledState();

    /**
     * Checks the visibility condition of the property.
     *
     * @return true if the property is shown
     */
    public boolean isReadOnly();

    /**
     * Returns the labels of this editor and its child editors, to align their widths.
     *
     * @return the labels
     */
    public List<JLabel> getLabels();
}
