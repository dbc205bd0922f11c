package com.inet.lib.ui.progress;

import java.awt.Component;
import java.awt.event.ActionListener;

/**
 * Basic interface for a view in a ProgressRunner MVC construct.
 */

public interface ProgressView {
    /** Get the data model
     * @return the model
     */
    public ProgressModel getModel();

    /** Refresh the view's state, called after the model has changed
     */
    public void refresh();

    /**
     * Add a listener for the view's action event (i.e. Cancel)
     * 
     * @param listener the listener
     */
    public void addActionListener( ActionListener listener );

    /**
     * Remove a listener.
     * 
     * @param listener the listener
     */
    public void removeActionListener( ActionListener listener );

    /**
     * This component is placed in the progress dialog.
     */
    public Component getComponent();

    /**
     * ProgressWorker disables the button once the task has returned.
     */
    public void setButtonEnabled( boolean enabled );

    /**
     * Called when the dialog closes, so the animation timer does not keep running.
     */
    public void stopTimer();
    
}
