/*
 * Label that works as a link for an Action. It shows the action's name and optional small icon in
 * the accent color, sets a hand cursor, and runs the action when the mouse is pressed and released
 * on the link.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.GuiConstants;
import com.inet.pdfc.ui.listener.HandCursorIfEnabledListener;
import com.inet.pdfc.ui.listener.UnderlineOnHoverListener;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Label for links in UI
 */
@SuppressWarnings("serial")
public class PDFCLink extends JLabel
{

    /**
     * Identifies where on the icon the text should be drawn.
     * 
     * @see SwingConstants#LEFT
     * @see SwingConstants#CENTER
     * @see SwingConstants#RIGHT
     */
    public static final String KEY_TEXT_POSITION = "KEY_TEXT_POSITION";

    public PDFCLink( final Action action )
    {
        // Action.NAME must be a String or null; any other type fails this cast.
        super( (String)action.getValue( Action.NAME ) );

        if( action.getValue( Action.SMALL_ICON ) instanceof Icon )
        {
            setIcon( (Icon)action.getValue( Action.SMALL_ICON ) );

            // The text position is read only when an icon is present, and only a Number is
            // accepted; it is passed on as a SwingConstants value such as LEFT or RIGHT.
            Object value = action.getValue( KEY_TEXT_POSITION );
            if( value instanceof Number )
            {
                setHorizontalTextPosition( ( (Number)value ).intValue() );
            }
        }

        setForeground( GuiConstants.accentColor );
        addMouseListener( new UnderlineOnHoverListener() );
        setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        addPropertyChangeListener( new HandCursorIfEnabledListener() );

        addMouseListener( new MouseClickedListener() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void onClick( MouseEvent e )
            {
                // The event's source is the link and its command is the action's
                // ACTION_COMMAND_KEY value, which may be null.
                ActionEvent actionEvent = new ActionEvent( PDFCLink.this, ActionEvent.ACTION_PERFORMED,
                                                           (String)action.getValue( Action.ACTION_COMMAND_KEY ) );
                action.actionPerformed( actionEvent );
            }
        } );
    }

}
