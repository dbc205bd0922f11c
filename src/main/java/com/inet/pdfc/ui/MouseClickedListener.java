package com.inet.pdfc.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A listener that calls onClick only if the mouse button was pressed and released inside the same
 * component.
 */
public abstract class MouseClickedListener extends MouseAdapter
{
    /**
     * Compared by reference with the release component. Any enter or exit clears it, so dragging
     * out and back in before releasing gives no click.
     */
    private Component pressedComponent;

    /**
     * Called when the mouse button was pressed and released on the same component.
     * @param e the release event
     */
    public abstract void onClick( MouseEvent e );

    /**
     *{@inheritDoc}
     */
    @Override
    public void mousePressed( MouseEvent e )
    {
        super.mousePressed( e );
        pressedComponent = e.getComponent();
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void mouseReleased( MouseEvent e )
    {
        super.mouseReleased( e );
        if( pressedComponent == e.getComponent() )
        {
            onClick( e );
        }
        // Cleared after every release so a later release without a new press cannot fire.
        pressedComponent = null;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void mouseEntered( MouseEvent e )
    {
        super.mouseEntered( e );
        // Entering after a press elsewhere cancels the pending click.
        pressedComponent = null;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void mouseExited( MouseEvent e )
    {
        super.mouseExited( e );
        pressedComponent = null;
    }

}
