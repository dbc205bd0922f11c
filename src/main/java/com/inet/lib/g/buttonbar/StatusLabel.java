package com.inet.lib.g.buttonbar;

import com.inet.lib.core.ResourceManager;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * This the default control over the button and the status bar to show some important
 * messages. This control handle click actions to activate a step and to see
 * the reason of status.
 *
 */
public class StatusLabel
    extends JLabel
    implements Configurable
{

    /**
     * Blank 16x16 placeholder used when no status icon applies.
     */
    private static final Icon EMPTY_ICON = new Icon()
    {

        @Override
        public int getIconHeight()
        {
            return 16;
        }

        @Override
        public int getIconWidth()
        {
            return 16;
        }

        @Override
        public void paintIcon( Component c, Graphics g, int x, int y )
        {
        }
    };

    /**
     * The control_key marks the action control where bind to the current status information.
     */
    private static final String SELECT_CONTROL_KEY = "SELECT_CONTROL";

    /**
     * Icons are loaded once, when the class is loaded.
     */
    private static final Icon WARNING_ICON = ResourceManager.getInstance().getIcon( "warning_14.png" );

    private static final Icon ICON_ERROR = ResourceManager.getInstance().getIcon( "error_14.png" );

    private static final Icon INFO_ICON = ResourceManager.getInstance().getIcon( "info_14.png" );

    /**
     * Initilizaze the status message control.
     */
    public StatusLabel()
    {
        super( " ", EMPTY_ICON, SwingConstants.LEFT );
        setName( "com.inet.lib.statusbar" );
        addMouseListener(
            new MouseAdapter()
            {

                /**
                 * This method handle the "mouse clicking" of the status control. If a step has update a input data
                 * to the future action the action handler should select the step which input the wrong data.
                 * This means if a action control associated with a step and the user click on this control
                 * the status control has correct input, then this step should be selected.
                 */
                @Override
                public void mouseClicked( MouseEvent e )
                {
                    // Set only while the current status belongs to a page; otherwise a click does
                    // nothing.
                    Status status = (Status) getClientProperty( SELECT_CONTROL_KEY );
                    if( status != null )
                    {
                        // Selects the status's page first, then fires each status entry as a
                        // property change named by its key; keys must be Strings.
                        firePropertyChange( "SELECTED", null, status.getPage() );
                        Iterator entryIterator = status.entrySet().iterator();
                        while( entryIterator.hasNext() )
                        {
                            Map.Entry entry = (Map.Entry) entryIterator.next();
                            firePropertyChange( (String) entry.getKey(), null, entry.getValue() );
                        }
                    }
                }
            }
        );
        setBorder( new EmptyBorder( 0, 5, 0, 0 ) );
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension dim = super.getPreferredSize();
        // At least 18 pixels high, e.g. a preferred height of 16 becomes 18.
        return new Dimension( dim.width, Math.max( 18, dim.height ) );
    }

    /**
     * Change the state of this control if a step information are changed.
     *
     * @param evt the event with new status information.
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt )
    {
        if( evt.getPropertyName().equals( "STATUS" ) )
        {
            // For STATUS the new value must be a non-null Status.
            Status info = (Status) evt.getNewValue();
            // A status tied to a page makes the label clickable and shows a hand cursor.
            if( info.getPage() != null )
            {
                putClientProperty( SELECT_CONTROL_KEY, info );
                setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
            }
            else
            {
                putClientProperty( SELECT_CONTROL_KEY, null );
                setCursor( Cursor.getDefaultCursor() );
            }
            setText( info.getMessage() );
            // status types: 2 = warning, 1 = error, 0 = info
            if( info.getType() == 2 )
            {
                setIcon( WARNING_ICON );
            }
            else if( info.getType() == 1 )
            {
                setIcon( ICON_ERROR );
            }
            else if( info.getType() == 0 )
            {
                setIcon( INFO_ICON );
            }
            else
            {
                // Unknown types show the blank icon.
                setIcon( EMPTY_ICON );
            }
        }
    }

    @Override
    public void configure( Properties prop )
    {
    }
}
