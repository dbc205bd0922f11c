package com.inet.report.validation;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Restores the caret position after a mouse press on the unfocused text component. Used in ValidationField.
 */
class CaretOnPressListener extends MouseAdapter
{

    final ValidationField owner;

    /**
     * Build a new Listener and pass a parent.
     *
     * @param owner is the ValidationField that uses this feature.
     */
    CaretOnPressListener( ValidationField owner )
    {
        this.owner = owner;
    }

    @Override
    public void mousePressed( MouseEvent e )
    {
        // Only for a press that gives the field focus; presses on a focused field keep the normal
        // caret handling.
        if( !owner.textComponent.hasFocus() )
        {
            final int caretPosition = owner.textComponent.getCaretPosition();
            // Runs after focus handling, which can move the caret or re-set the text.
            SwingUtilities.invokeLater( new Runnable()
            {
                @Override
                public void run()
                {
                    // The position is clamped to the current document length because the document
                    // may have changed since the press.
                    if( caretPosition < 0 )
                    {
                        owner.textComponent.setCaretPosition( 0 );
                    }
                    else if( caretPosition > owner.textComponent.getDocument().getLength() )
                    {
                        owner.textComponent.setCaretPosition( owner.textComponent.getDocument().getLength() );
                    }
                    else
                    {
                        owner.textComponent.setCaretPosition( caretPosition );
                    }
                }
            } );

        }
    }
}
