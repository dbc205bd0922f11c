/*
 * Single-line editor used by ValidationField. It validates through its owner before notifying
 * action listeners, leaves Escape unhandled, and keeps the caret selection across value changes.
 */
package com.inet.report.validation;

import java.awt.event.KeyEvent;

import javax.swing.JFormattedTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.Caret;

/**
 * A JFormattedTextField that has a ValidationField as a parent.
 */
class ValidationFormattedField extends JFormattedTextField
{

    private static final long serialVersionUID = 1L;

    final ValidationField owner;

    /**
     * Default constructor with a {@link ValidationField} parent.
     *
     * @param owner the ValidationField parent.
     */
    ValidationFormattedField( ValidationField owner )
    {
        super();
        this.owner = owner;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void fireActionPerformed()
    {
        // Shows or clears the error before action listeners run; the returned validity is not used
        // here.
        this.owner.isInputValid();
        super.fireActionPerformed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setText( String t )
    {
        super.setText( t );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean processKeyBinding( KeyStroke ks, KeyEvent e, int condition, boolean pressed )
    {
        if( e.getKeyCode() == KeyEvent.VK_ESCAPE )
        {
            // Returning false means the field's own Escape binding does not run, and the key stays
            // unconsumed for bindings further up.
            return false;
        }
        return super.processKeyBinding( ks, e, condition, pressed );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue( Object value )
    {
        // Dot and mark are saved before super.setValue rewrites the text. They are set back later
        // with setDot(mark) followed by moveDot(dot), which rebuilds the same selection direction.
        final Caret caret = getCaret();
        final int dot = caret == null ? 0 : caret.getDot();
        final int mark = caret == null ? 0 : getCaret().getMark();

        super.setValue( value );

        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                Caret caret = getCaret();
                if( caret != null )
                {
                    caret.setDot( mark );
                    caret.moveDot( dot );
                }
            }
        } );

    }
}
