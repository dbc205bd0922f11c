/*
 * Wraps an array that describes one Swing control to trigger. Two or more elements mean a JList
 * followed by the value to select in it, and one element means a toggle button to click. Both
 * activate and getLabel branch on the array length in the same way and turn a wrong element type
 * into an IllegalStateException.
 */
package com.inet.lib.search;

import javax.swing.JList;
import javax.swing.JToggleButton;

/**
 * An Action which will toggle the {@link JToggleButton} or select the {@link JList} object
 */
public class ActivateObjectsAction implements Activatable {

    private Object[] objects;

    /**
     * constructor
     *
     * @param activateObjects which should be clicked/selected
     */
    public ActivateObjectsAction(Object[] activateObjects) {
        this.objects = activateObjects;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void activate() {
        try {
            // A list and its target value: the value is selected and scrolled into view, but only
            // while the list is on screen.
            if (objects.length > 1) {
                JList jList = (JList)objects[0];
                if (jList.isShowing()) {
                    jList.setSelectedValue(objects[1], true);
                }
            } else {
                JToggleButton jcb = (JToggleButton)objects[0];
                if (jcb.isShowing()) {
                    jcb.doClick();
                }
            }
        } catch (ClassCastException e) {
            throw new IllegalStateException("Unknown activateObjects in ControlPanel", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel() {
        try {
            if (objects.length > 1) {
                return objects[1].toString();
            } else {
                String text = ((JToggleButton)objects[0]).getText();
                // Falls back to the tooltip when the button's text is empty.
                return !"".equals(text) ? text : ((JToggleButton)objects[0]).getToolTipText();
            }
        } catch (ClassCastException e) {
            throw new IllegalStateException("Unknown activateObjects in ControlPanel", e);
        }
    }

}
