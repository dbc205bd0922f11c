/*
 * Action that calls onViewerReady on the container's viewer listener when pressed. It is made
 * active once at construction and never changes state afterwards, because its enabled-state update
 * does nothing.
 */
package com.inet.viewer;

import java.awt.event.ActionEvent;

/**
 * Action that shows the version information of the viewer.
 */
class InfoAction extends ViewerAction {

    private final ViewerContainer container;

    /**
     * @param container the viewer container
     * @param entry the key of the name in the message file
     * @param img the name of the image
     * @param e the key code of the accelerator
     * @param type the type of the button
     * @param commandId the id of the command
     * @param tb the actions this action is in
     */
    InfoAction( ViewerContainer container, String entry, String img, int e, int type, int commandId, ViewerActions tb ) {
        super( container, entry, img, e, type, commandId, tb );
        this.container = container;
        // Needed here because updateEnabledState is empty, so no later state change would activate
        // the action.
        setActive( true );
    }

    /**
     * Shows the version information through the viewer listener.
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        container.getViewerEventListener().onViewerReady();
    }

    /**
     * Does nothing, the action is always enabled.
     */
    @Override
    void updateEnabledState() {
    }
}
