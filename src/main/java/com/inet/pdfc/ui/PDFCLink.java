/*
 * Turns an Action into a clickable label. The text, an optional icon and the icon-text placement
 * come from the action's values. A click, handled by a MouseClickedListener, builds an ActionEvent
 * from this label and the action command and passes it to the action. The label also gets a hand
 * cursor and a royal blue foreground.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.Palette;
import com.inet.pdfc.ui.listener.ComponentPropertyListener;
import com.inet.pdfc.ui.listener.UnderlineOnHoverListener;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Label which acts like a link and therefore has the matching design behaviour.
 *
 */
public class PDFCLink extends JLabel
{

    /**
     * Align text around icon.
     */
    public static final String KEY_TEXT_POSITION = "KEY_TEXT_POSITION";


    /**
     * Construct a new JLabel.
     * 
     * @param action the action for the JLabel
     */
    public PDFCLink( Action action)
    {
        // The action must be non-null, and its NAME value must be a String or null, or this cast
        // fails.
        super( (String)action.getValue( Action.NAME ) );
        
        if( action.getValue( Action.SMALL_ICON ) instanceof Icon )
        {
            setIcon( (Icon)action.getValue( Action.SMALL_ICON ) );
            Object textPosition = action.getValue( KEY_TEXT_POSITION );
            // This value is only read when an icon is set, and any Number is accepted;
            // SwingConstants.LEFT puts the text left of the icon.
            if( textPosition instanceof Number )
            {
                setHorizontalTextPosition( ( (Number)textPosition ).intValue() );
            }
        }
        setForeground( Palette.royalBlue );
        addMouseListener( new UnderlineOnHoverListener() );
        setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );

        addPropertyChangeListener( new ComponentPropertyListener() );

        addMouseListener( new MouseClickedListener()
        {

            @Override
            public void onClick(MouseEvent event)
            {
                ActionEvent actionEvent = new ActionEvent( PDFCLink.this,
                    ActionEvent.ACTION_PERFORMED,
                    (String)action.getValue( Action.ACTION_COMMAND_KEY ) );
                action.actionPerformed( actionEvent );
            }
        } );
    }

}
