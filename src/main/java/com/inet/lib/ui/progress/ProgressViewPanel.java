/*
 * Binds ProgressPanel's widgets to a ProgressModel. refresh copies the model's value into the bar
 * and its message into the label. A Cancel press disables the button and forwards the event to
 * each registered ActionListener.
 */
package com.inet.lib.ui.progress;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the panel within the dialog
 */
class ProgressViewPanel extends ProgressPanel implements ProgressView {
    private final ProgressModel model;

    /**
     * ActionListeners told of Cancel, called in registration order.
     */
    private List<ActionListener> listeners = new ArrayList<ActionListener>();

    /**
     * Constructor for the panel
     * 
     * @param model that provides the state
     */
    public ProgressViewPanel( ProgressModel model ) {
        this.model = model;
    }

    @Override
    public void addActionListener( ActionListener listener ) {
        listeners.add( listener );
    }

    @Override
    public void removeActionListener( ActionListener listener ) {
        listeners.remove( listener );
    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public ProgressModel getModel() {
        return model;
    }

    @Override
    public void refresh() {
        // update the components from the data model
        progressBar.setValue( model.getValue() );
        messageLabel.setText( model.getMessage() );
        repaint();
    }

    @Override
    protected void onCancel( ActionEvent e ) {
        // A disabled button fires no further events, so listeners see at most one cancel until
        // setButtonEnabled(true).
        cancelButton.setEnabled( false );
        for( ActionListener l : listeners ) {
            l.actionPerformed( e );
        }
    }

    @Override
    public void setButtonEnabled( boolean enabled ) {
        cancelButton.setEnabled( enabled );
    }

}
