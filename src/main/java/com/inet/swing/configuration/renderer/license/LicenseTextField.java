/*
 * Input field placed at the end of a LicensePane, where the user types or pastes license keys.
 * Enter, comma, semicolon, space, a paste and loss of focus turn the current text into a new pane
 * entry through acceptLicenseText. keyPressed accepts text and handles caret-0 navigation.
 * keyReleased empties the field and fires the pane's license change. keyTyped resizes the field to
 * fit its text. The fields newLic, backspaced, lastLicense and licenseschanged carry state from
 * one callback to the next, so the press-then-release order of key events matters.
 */
package com.inet.swing.configuration.renderer.license;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.BadLocationException;

/**
 * Eingabezeile, welche am Schluss der LicensePane eingefügt wird
 */
public class LicenseTextField extends JTextField implements KeyListener, FocusListener
{
    private LicensePane licensepane;

    private static final long serialVersionUID = 1L;

    /**
     * Set when Backspace at caret 0 pulls the last key back; keyReleased then writes lastLicense
     * into the field once more and clears the flag.
     */
    private boolean backspaced = false;

    private String lastLicense;

    /**
     * Label created by the latest acceptLicenseText, or null when the accepted text was blank.
     */
    private LicenseLabel newLic = null;

    /**
     * Set when keys were removed or added outside the key-release path; focusLost fires a license
     * change if it is set, and focusGained resets it.
     */
    private boolean licenseschanged = false;

    private boolean autofocus;

    /**
     * The old paste action to reuse it
     */
    private Action pasteAction = null;

    /**
     * Erzeugt ein Textfield, welches die Eingabe der Lizenzen ermoeglicht
     * 
     * @param licensepane Auf welchem dieses Textfield positioniert ist
     * @param autofocus ob dieses feld bei einem nicht Scrollen Event im fokus bleiben soll
     */
    public LicenseTextField( LicensePane licensepane, boolean autofocus )
    {
        this.licensepane = licensepane;
        this.autofocus = autofocus;
        // Uses a basic UI with no margin, no opaque background and the pane's colors, so the field
        // blends into the pane.
        setUI( new BasicTextFieldUI() );
        setMargin( new Insets( 0, 0, 0, 0 ) );
        setForeground( licensepane.getNonSelectionForeground() );
        setSelectedTextColor( licensepane.getSelectionForeground() );
        setSelectionColor( licensepane.getSelectionBackground() );
        setOpaque( false );
        addFocusListener( this );
        addKeyListener( this );

        // Toolkit.getMenuShortcutKeyMask throws in a headless environment, so Ctrl is used there
        // instead.
        int shortcutKeyMask;
        if( !GraphicsEnvironment.isHeadless() )
        {
            shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        }
        else
        {
            shortcutKeyMask = InputEvent.CTRL_MASK;
        }
        
        // Finds the action name bound to the paste keystroke, falling back to the Ctrl+V binding,
        // so the default paste can be reused inside the custom action.
        Object pasteKey = getInputMap().get( KeyStroke.getKeyStroke( KeyEvent.VK_V, shortcutKeyMask ) );
        if( pasteKey == null )
        {
            pasteKey = getInputMap().get( KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK  ) );
        }
        if( pasteKey != null )
        {
            pasteAction = getActionMap().get( pasteKey );
        }
        getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_V, shortcutKeyMask ), "LicensePaste" );
        getActionMap().put( "LicensePaste", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                // Runs the default paste first, then accepts the whole resulting field text as one
                // license key.
                if( pasteAction != null )
                {
                    pasteAction.actionPerformed( e );
                }
                acceptLicenseText();
                if( newLic != null )
                {
                    if( LicenseTextField.this.autofocus )
                    {
                        newLic.requestFocus();
                    }
                    else
                    {
                        LicenseTextField.this.licensepane.scrollToBounds( newLic.getBounds(), true );
                    }
                    licensepane.fireLicenseChanged();
                }
                else
                {
                    // When nothing was accepted, the pane scrolls back to its origin.
                    LicenseTextField.this.licensepane.scrollToBounds( new Rectangle( 0, 0, 0, 0 ), true );
                }
            }
        } );
    }

    /** {@inheritDoc} */
    public void keyPressed( KeyEvent e )
    {

        // Separator keys accept the current text; keyReleased then empties the field.
        if( e.getKeyCode() == KeyEvent.VK_ENTER
            || e.getKeyCode() == KeyEvent.VK_COMMA
            || e.getKeyCode() == KeyEvent.VK_SEMICOLON
            || e.getKeyCode() == KeyEvent.VK_SPACE )
        {
            acceptLicenseText();
        }
        // Any modifier state except Shift alone passes this check; for example, Ctrl+Left at caret
        // 0 also moves the marking to the previous component.
        if( e.getKeyCode() == KeyEvent.VK_LEFT
            && e.getModifiersEx() != KeyEvent.SHIFT_DOWN_MASK
            && getCaretPosition() == 0 )
        {
            licensepane.markPreviousComponent();
        }
        if( e.getKeyCode() == KeyEvent.VK_BACK_SPACE
            && getCaretPosition() == 0 )
        {
            // Moves the pane's last key back into the field for editing.
            lastLicense = licensepane.removeLastLicense();
            setText( lastLicense );
            backspaced = true;
            licenseschanged = true;
        }
        if( e.getKeyCode() == KeyEvent.VK_HOME
            && getCaretPosition() == 0
            && e.getModifiersEx() != KeyEvent.SHIFT_DOWN_MASK )
        {
            licensepane.markComponent( 0 );
        }
        validate();
        scrollToCaret();
    }

    private void acceptLicenseText()
    {
        // Removes surrounding blanks and one trailing comma or semicolon; for example, " ABC; "
        // becomes "ABC".
        String trimedLic = getText().trim();
        if( trimedLic.endsWith( "," ) || trimedLic.endsWith( ";" ) )
        {
            trimedLic = trimedLic.substring( 0, trimedLic.length() - 1 );
        }
        // Leaves a single space in the field; the key-release and focus-loss paths empty it
        // afterwards.
        setText( " " );
        newLic = null;
        if( trimedLic.length() > 0 )
        {
            newLic = licensepane.addNewLicense( trimedLic, false );
        }
    }

    private void scrollToCaret()
    {
        try
        {
            int caretPosition = getCaretPosition();
            if( caretPosition < 0 )
            {
                caretPosition = 0;
            }
            Rectangle modelToView = getUI().modelToView( this, caretPosition );
            Rectangle bounds = getBounds();
            Rectangle resultingrect = null;

            if( modelToView != null )
            {
                // The caret rectangle is relative to the field, so the field's x offset is added
                // to turn it into pane coordinates before scrolling.
                resultingrect = new Rectangle( modelToView.x + bounds.x,
                                               modelToView.y,
                                               modelToView.width,
                                               modelToView.height );
            }
            else
            {
                // Without a caret rectangle, the whole field is scrolled into view.
                resultingrect = bounds;
            }
            if( resultingrect != null )
            {
                licensepane.scrollToBounds( resultingrect, false );
            }
        }
        catch( BadLocationException e1 )
        {
            e1.printStackTrace( System.err );
        }
    }

    /** {@inheritDoc} */
    public void keyReleased( KeyEvent e )
    {

        if( e.getKeyCode() == KeyEvent.VK_ENTER
            || e.getKeyCode() == KeyEvent.VK_COMMA
            || e.getKeyCode() == KeyEvent.VK_SEMICOLON
            || e.getKeyCode() == KeyEvent.VK_SPACE )
        {
            setText( "" );
            if( newLic != null )
            {
                licensepane.fireLicenseChanged();
            }
        }
        else if( e.getKeyCode() == KeyEvent.VK_BACK_SPACE && backspaced )
        {
            setText( lastLicense );
            backspaced = false;
        }

        scrollToCaret();
    }

    /** {@inheritDoc} */
    public void keyTyped( KeyEvent e )
    {
        // Measures the current text plus the typed character plus a space, so the field grows one
        // character ahead of its content.
        String innerText = getText() + e.getKeyChar() + " ";

        int length = getGraphics().getFontMetrics().stringWidth( innerText );
        int hoehe = getGraphics().getFontMetrics().getHeight();
        Dimension dimension = new Dimension( length, hoehe );
        setPreferredSize( dimension );
        setMinimumSize( dimension );
        setSize( dimension );
        validate();
        licensepane.validate();
        // With the caret at the end of the text, the pane scrolls to its end rather than to the
        // caret rectangle.
        if( getCaretPosition() == getText().length() )
        {
            licensepane.scrollToEnd();
        }
        else
        {
            scrollToCaret();
        }
        licensepane.fireChangeEvent();
    }

    /** {@inheritDoc} */
    public void focusGained( FocusEvent e )
    {

        licensepane.textfieldMarked();
        licenseschanged = false;
        scrollToCaret();
    }

    /** {@inheritDoc} */
    public void focusLost( FocusEvent e )
    {
        // Text left in the field becomes a license when focus leaves; select(0, 0) drops any
        // selection first.
        if( getText().length() > 0 )
        {
            select( 0, 0 );
            this.acceptLicenseText();
            if( newLic != null )
            {
                if( autofocus )
                {
                    newLic.requestFocus();
                }
                licenseschanged = true;
            }
            // Empties the field after accepting, replacing the single space left by
            // acceptLicenseText.
            setText( "" );
        }
        if( licenseschanged )
        {
            licensepane.fireLicenseChanged();
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCaretPosition( int position )
    {
        // Negative positions are clamped to 0 instead of being passed to the superclass.
        if( position < 0 )
        {
            position = 0;
        }
        super.setCaretPosition( position );
    }

}
