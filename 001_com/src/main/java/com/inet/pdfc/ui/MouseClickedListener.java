/*
 * Turns a press followed by a release on the same component into one onClick call, remembering the
 * pressed component between the two events.
 */
package com.inet.pdfc.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Calls {@link #onClick(MouseEvent)} when the mouse was pressed and released on the same component.
 */
public abstract class MouseClickedListener extends MouseAdapter
{
    /**
     * Cleared on release, enter and exit, so pressing, dragging out and releasing produces no
     * click.
     */
    private Component pressedComponent;

    public abstract void onClick( MouseEvent e );

    /**
     * {@inheritDoc}
     */
    @Override
    public void mousePressed( MouseEvent e )
    {
        super.mousePressed( e );
        pressedComponent = e.getComponent();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseReleased( MouseEvent e )
    {
        super.mouseReleased( e );
        if( pressedComponent == e.getComponent() )
        {
            onClick( e );
        }
        pressedComponent = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseEntered( MouseEvent e )
    {
        super.mouseEntered( e );
        pressedComponent = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseExited( MouseEvent e )
    {
        super.mouseExited( e );
        pressedComponent = null;
    }

}
