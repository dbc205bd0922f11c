/*
 * Provides the inline editor at the end of a license key panel: as the user types, the field
 * widens to fit its text, and each separator key, paste or focus loss turns the trimmed text into
 * a key label through the panel's addLicenseKey. For a single keystroke, keyPressed commits and
 * navigates, keyTyped resizes, and keyReleased clears the separator character and reports the
 * change, so the three rely on running in that order. matchedItem carries the label made by the
 * last commit to the paste action, keyReleased and focusLost. Backspace at caret position 0 pulls
 * the last key back into the field for editing.
 */
package com.inet.report.license;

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
 * A transparent text field for typing a key token. The typed text is added as
 * a key to the surrounding panel when a separator is entered, on paste and
 * when the focus is lost.
 */
public class TokenTextField extends JTextField implements FocusListener, KeyListener {

    /**
     * Panel that receives committed keys, handles focus moves and scrolling, and supplies the
     * field's colors.
     */
    private LicenseKeyPanel suggestionPanel;

    private static final long serialVersionUID = 1L;

    /**
     * Set when backspace at caret 0 reloaded the last key, so keyReleased writes savedText again;
     * it is cleared after that one restore.
     */
    private boolean restoreOnBackspace = false;

    private String savedText;

    /**
     * Label returned by the most recent commitTypedText, or null when that commit had no text or
     * addLicenseKey returned null.
     */
    private LicenseKeyLabel matchedItem = null;

    /**
     * Marks that keys changed since focus was gained, either because backspace pulled a key back
     * or because focusLost committed text; focusLost then calls fireLicenseChanged.
     */
    private boolean hidePopupPending = false;
    private boolean focusMatch;
    /**
     * Paste action that was bound to the shortcut before it was replaced, kept so the new action
     * can still insert clipboard text before committing it.
     */
    private Action pasteAction = null;

    /**
     * Create a new TokenTextField.
     *
     * @param mainPanel the main panel where the finished key labels will be
     *            shown
     * @param focusMatch true, set the focus on the added item. false to scroll
     */
    public TokenTextField( LicenseKeyPanel mainPanel, boolean focusMatch )
    {
        this.suggestionPanel = mainPanel;
        this.focusMatch = focusMatch;
        setUI( new BasicTextFieldUI() );
        setMargin( new Insets( 0, 0, 0, 0 ) );
        setForeground( mainPanel.getTextForeground() );
        setSelectedTextColor( mainPanel.getSelectionForeground() );
        setSelectionColor( mainPanel.getSelectionBackground() );
        setOpaque( false );
        addFocusListener( this );
        addKeyListener( this );

        // getMenuShortcutKeyMask throws in a headless environment, so plain Ctrl is used there;
        // elsewhere the platform shortcut modifier is used, such as Command on macOS.
        int ctrlmask = GraphicsEnvironment.isHeadless() ? InputEvent.CTRL_MASK : Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        // Looks up the action name the look and feel binds to shortcut+V, falling back to a plain
        // Ctrl+V binding, before that binding is replaced below.
        Object pasteName = getInputMap().get( KeyStroke.getKeyStroke( KeyEvent.VK_V, ctrlmask ) );
        if( pasteName == null ) {
            pasteName = getInputMap().get( KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK ) );
        }
        if( pasteName != null ) {
            pasteAction = getActionMap().get( pasteName );
        }
        getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_V, ctrlmask ), "LicensePaste" );
        getActionMap().put( "LicensePaste", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                if( pasteAction != null ) {
                    pasteAction.actionPerformed( e );
                }
                // Pasted text is committed at once, so one paste adds one key; the new label is
                // then focused or scrolled into view depending on focusMatch.
                commitTypedText();
                if( matchedItem != null ) {
                    if( TokenTextField.this.focusMatch ) {
                        matchedItem.requestFocus();
                    } else {
                        TokenTextField.this.suggestionPanel.scrollToVisible( matchedItem.getBounds(), true );
                    }
                    TokenTextField.this.suggestionPanel.fireLicenseChanged();
                } else {
                    suggestionPanel.scrollToVisible( new Rectangle( 0, 0, 0, 0 ), true );
                }
            }
        } );
    }

    @Override
    public void keyPressed( KeyEvent ev )
    {
        // Separator keys commit on press, before their character is inserted; keyReleased then
        // clears that character.
        if( ev.getKeyCode() == KeyEvent.VK_ENTER || ev.getKeyCode() == KeyEvent.VK_COMMA || ev.getKeyCode() == KeyEvent.VK_SEMICOLON
            || ev.getKeyCode() == KeyEvent.VK_SPACE ) {
            commitTypedText();
        }

        // if caret is at position 0 and left key is pressed, select previous
        if( ev.getKeyCode() == KeyEvent.VK_LEFT && ev.getModifiersEx() != InputEvent.SHIFT_DOWN_MASK ) {
            if( getCaretPosition() == 0 ) {
                suggestionPanel.focusPreviousKey();
            }

        }
        // if caret is at position 0 and backspace pressed, go one key back
        if( ev.getKeyCode() == KeyEvent.VK_BACK_SPACE ) {
            if( getCaretPosition() == 0 ) {

                // The text returned by removeLastKey replaces the field content, and because the
                // backspace keystroke can still edit it after this listener runs, the flags make
                // keyReleased restore it.
                savedText = suggestionPanel.removeLastKey();
                setText( savedText );
                restoreOnBackspace = true;
                hidePopupPending = true;

            }
        }

        // if caret is at position 0 and HOME pressed, select first key
        if( ev.getKeyCode() == KeyEvent.VK_HOME ) {
            if( getCaretPosition() == 0 && ev.getModifiersEx() != InputEvent.SHIFT_DOWN_MASK ) {
                suggestionPanel.focusKey( 0 );
            }
        }

        // Relayout after any change above, then scroll so the caret stays visible.
        validate();
        updatePopupLocation();

    }

    private void commitTypedText()
    {
        // Example: "  ABC-123; " trims to "ABC-123;" and loses the separator, becoming "ABC-123".
        // Only one trailing comma or semicolon is removed, and a blank field adds nothing and
        // leaves matchedItem null.
        String text = getText().trim();
        if( text.endsWith( "," ) || text.endsWith( ";" ) ) {
            text = text.substring( 0, text.length() - 1 );
        }

        setText( " " );
        matchedItem = null;
        if( text.length() > 0 ) {
            matchedItem = suggestionPanel.addLicenseKey( text, false );
        }
    }

    private void updatePopupLocation()
    {
        try {
            int caret = getCaretPosition();
            if( caret < 0 ) {
                caret = 0;
            }
            // The caret rectangle is relative to the field, so adding the field's x offset in its
            // parent gives the horizontal position in the panel, while y stays field-relative; if
            // modelToView gives null, the whole field bounds are used instead.
            Rectangle p = getUI().modelToView( this, caret );
            Rectangle bounds = getBounds();
            Rectangle popupRect = null;
            if( p != null ) {
                popupRect = new Rectangle( p.x + bounds.x, p.y, p.width, p.height );
            } else {
                popupRect = bounds;
            }
            if( popupRect != null ) {
                suggestionPanel.scrollToVisible( popupRect, false );
            }
        } catch( BadLocationException e ) {
            e.printStackTrace( System.err );
        }
    }

    @Override
    public void keyReleased( KeyEvent ev )
    {
        if( ev.getKeyCode() == KeyEvent.VK_ENTER || ev.getKeyCode() == KeyEvent.VK_COMMA || ev.getKeyCode() == KeyEvent.VK_SEMICOLON
            || ev.getKeyCode() == KeyEvent.VK_SPACE ) {

            // Clears the separator character or the placeholder space left behind by the commit in
            // keyPressed.
            setText( "" );
            if( matchedItem != null ) {
                suggestionPanel.fireLicenseChanged();
            }
        } else if( ev.getKeyCode() == KeyEvent.VK_BACK_SPACE && restoreOnBackspace ) {
            setText( savedText );
            restoreOnBackspace = false;
        }
        updatePopupLocation();
    }

    @Override
    public void keyTyped( KeyEvent e )
    {
        // keyTyped runs before the character is inserted, so the width covers the current text,
        // the typed character and one space of slack. For example, typing "D" after "ABC" measures
        // "ABCD ". The height is one font line.
        String text = this.getText() + e.getKeyChar() + " ";
        int width = getGraphics().getFontMetrics().stringWidth( text );
        int height = getGraphics().getFontMetrics().getHeight();

        Dimension size = new Dimension( width, height );
        setPreferredSize( size );
        setMinimumSize( size );
        setSize( size );
        validate();
        suggestionPanel.validate();
        // At the end of the text the panel scrolls to its end; otherwise only the caret rectangle
        // is scrolled into view.
        if( getCaretPosition() == getText().length() ) {
            suggestionPanel.scrollToEnd();
        } else {
            updatePopupLocation();
        }
        suggestionPanel.fireChangeEvent();
    }

    @Override
    public void focusGained( FocusEvent e )
    {
        suggestionPanel.updateFocusIndex();
        // Clears the pending flag so focusLost reports a change only for edits made during this
        // focus period.
        hidePopupPending = false;
        updatePopupLocation();

    }

    @Override
    public void focusLost( FocusEvent e )
    {
        if( getText().length() > 0 ) {
            // Collapses any selection before the text is committed and cleared.
            select( 0, 0 );
            commitTypedText();
            if( matchedItem != null ) {
                if( focusMatch ) {
                    matchedItem.requestFocus();
                }
                hidePopupPending = true;
            }
            setText( "" );
        }
        // Also fires when backspace removed a key during this focus period, even if no new text
        // was committed.
        if( hidePopupPending ) {
            suggestionPanel.fireLicenseChanged();
        }
    }

    @Override
    public void setCaretPosition( int position )
    {
        // Negative positions are clamped to 0 instead of being rejected with the
        // IllegalArgumentException that JTextComponent throws.
        if( position < 0 ) {
            position = 0;
        }
        super.setCaretPosition( position );
    }
}
