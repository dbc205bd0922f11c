package com.inet.viewer;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.plaf.TabbedPaneUI;

/**
 * Tabbed pane supporting closable tabs. They show an appropriate close icon
 */
public class ClosableTabbedPane extends JTabbedPane implements MouseListener, MouseMotionListener
{
    private ReportViewer viewer;

    /**
     * Creates a new tabbed pane.
     * 
     * @param viewer the viewer
     */
    public ClosableTabbedPane( ReportViewer viewer )
    {
        // Tabs wrap into further rows instead of scrolling.
        super( TOP, WRAP_TAB_LAYOUT );
        this.addMouseMotionListener( this );
        this.viewer = viewer;
        LoaderHolder changeUI = new LoaderHolder( getClass().getClassLoader() );
        // The current UI is patched with TabUiTemplate through LoaderHolder before being
        // installed.
        TabbedPaneUI tpui = (TabbedPaneUI)changeUI.patch( new TabUiTemplate(), getUI() );
        addMouseListener( this );
        setUI( tpui );
    }

    /**
     * Add a new tab, that can be closed.
     * 
     * @param title the title.
     * @param component the component of the tab
     * @param closable if true a closing X is displayed.
     */
    public void addClosableTab( String title, Component component, boolean closable )
    {
        addClosableTab( title, component, null, closable );
    }

    /**
     * Add a new tab, that can be closed.
     * 
     * @param title the title.
     * @param component the component of the tab
     * @param icon if not null the icon an its title are displayed
     * @param closable if true a closing X is displayed.
     */
    public void addClosableTab( String title, Component component, Icon icon, boolean closable )
    {
        if( title == null )
        {
            title = ""; //$NON-NLS-1$
        }
        // only closable tabs get a status icon
        Icon closeIcon = closable ? new StatusIcon( icon, closable ) : null;

        // Only closable tabs carry an icon, and the mouse handlers ignore tabs without one. An
        // empty title gets no tooltip.
        super.addTab( title, closeIcon, component, title.length() > 0 ? title : null /* tooltip */);
    }

    /**
     * {@inheritDoc}
     */
    public void mouseClicked( MouseEvent e )
    {
    }

    /**
     * {@inheritDoc}
     */
    public void mouseMoved( MouseEvent e )
    {
        // A negative index means the pointer is over no tab.
        int index = this.getUI().tabForCoordinate( this, e.getX(), e.getY() );
        if( index < 0 )
        {
            clearHover();
            return;
        }
        // Every tab icon must be a StatusIcon; any other icon type makes this cast fail.
        StatusIcon tabIcon = (StatusIcon)getIconAt( index );
        if( tabIcon == null )
        {
            clearHover();
            return;
        }
        // Moving to another tab resets the previously hovered icon.
        if( tabIcon != hoveredTab )
        {
            clearHover();
        }

        // Status 3 while the pointer is over the icon, 1 elsewhere; repaint happens only on a
        // change.
        if( tabIcon.getBounds().contains( e.getX(), e.getY() ) )
        {
            tabIcon.status = 3;
            hoveredTab = tabIcon;
            this.repaint();
        }
        else if( tabIcon.status != 1 )
        {
            tabIcon.status = 1;
            this.repaint();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void mouseDragged( MouseEvent e )
    {
        // While dragging after a press, the icon shows status 2 inside its bounds and 1 outside.
        if( hoveredTab != null )
        {
            Rectangle bounds = hoveredTab.getBounds();
            if( !bounds.contains( e.getX(), e.getY() ) )
            {
                if( hoveredTab != null )
                {
                    hoveredTab.status = 1;
                    this.repaint();
                }
            }
            else if( bounds.contains( e.getX(), e.getY() ) )
            {

                if( hoveredTab != null )
                {
                    hoveredTab.status = 2;
                    this.repaint();
                }
            }

        }
    }

    /**
     * {@inheritDoc}
     */
    public void mouseEntered( MouseEvent e )
    {
    }

    /**
     * {@inheritDoc}
     */
    public void mouseExited( MouseEvent e )
    {
        clearHover();
    }

    private void clearHover()
    {
        if( hoveredTab != null && hoveredTab.status != 1 )
        {
            hoveredTab.status = 1;
            this.repaint();
        }
    }

    /**
     * Last icon given a non-default status; clearHover resets its status but keeps the reference.
     */
    private StatusIcon hoveredTab;

    /**
     * Set only by a press on a tab icon; a drag of 6 pixels or more clears it on release.
     */
    private Point2D.Double pressPoint = null;

    /**
     * {@inheritDoc}
     */
    public void mousePressed( MouseEvent e )
    {
        if( !isEnabled() )
        {
            return;
        }
        int index = this.getUI().tabForCoordinate( this, e.getX(), e.getY() );
        if( index < 0 )
        {
            return;
        }
        StatusIcon tabIcon = (StatusIcon)getIconAt( index );
        // Presses outside a tab icon are not recorded here.
        if( tabIcon == null || !tabIcon.getBounds().contains( e.getX(), e.getY() ) )
        {
            return;
        }
        pressPoint = new Point2D.Double( e.getX(), e.getY() );

        hoveredTab = (StatusIcon)getIconAt( index );
        hoveredTab.status = 2;
        this.repaint();

    }

    /**
     * {@inheritDoc}
     */
    public void mouseReleased( MouseEvent e )
    {
        int index = this.getUI().tabForCoordinate( this, e.getX(), e.getY() );
        if( index < 0 )
        {
            return;
        }
        StatusIcon tabIcon = (StatusIcon)getIconAt( index );
        if( tabIcon == null )
        {
            return;
        }
        // middle mouse button
        if( e.getButton() == MouseEvent.BUTTON2 )
        {
            // A middle-button release on any tab with an icon calls setActiveViewer, with no press
            // needed.
            viewer.setActiveViewer( index );
        }
        else if( pressPoint != null )
        {
            // A release within 6 pixels of the press counts as a click: press at (10,10) and
            // release at (14,13) are 5 pixels apart.
            if( pressPoint.distance( e.getX(), e.getY() ) < 6 )
            {
                // A click on an icon that is not visible does nothing.
                if( tabIcon.visible )
                {
                    if( tabIcon.getBounds().contains( e.getX(), e.getY() ) )
                    {
                        viewer.setActiveViewer( index );
                        hoveredTab = null;
                    }
                }
                else
                {
                    return;
                }
            }
            else
            {
                // A longer drag cancels the click and restores the hover state under the pointer.
                pressPoint = null;
                if( tabIcon.getBounds().contains( e.getX(), e.getY() ) )
                {
                    tabIcon.status = 3;
                    hoveredTab = tabIcon;
                    this.repaint();
                }
                else if( tabIcon.status != 1 )
                {
                    tabIcon.status = 1;
                    this.repaint();
                }

            }
        }
    }

}
