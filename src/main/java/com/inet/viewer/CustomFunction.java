package com.inet.viewer;

import java.awt.Component;

/**
 * A custom editor of a prompt, registered at the viewer for a prompt name and type. It takes the place of the
 * standard editor in the prompt dialog.
 */
public interface CustomFunction {

    /**
     * @return the component that edits the value
     */
    public Component getComponent();

    /**
     * @return the value entered
     */
    public Object getValue();
}
