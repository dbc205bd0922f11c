/*
 * A text field that acts as the trailing input of a license key panel and turns typed or pasted
 * text into key labels there. Text is committed through commitToken on Enter, comma, semicolon or
 * space, on paste, and on focus loss. Backspace at the start of the field pulls the last key back
 * out of the panel so it can be edited. The field resizes itself on each typed character and asks
 * the panel to scroll so the caret stays visible. The matchedField and needsCommit fields carry
 * state between these handlers, and they decide when panel.fireLicenseChanged runs.
 */
package com.inet.report.config.license.ui;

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
 * Single field of the {@link com.inet.report.config.license.ui.LicenseKeyPanel} which displays any non edited or half edited
 * license.
 */
public class LicenseKeyField extends JTextField implements FocusListener, KeyListener
{

    /**
     * Owning panel; it receives committed keys, selection moves and scroll requests.
     */
    private LicenseKeyPanel panel;

    private static final long serialVersionUID = 1L;

    /** true if the text was restored from the panel on backspace */
    private boolean textSaved = false;

    /** the text restored from the panel on backspace */
    private String savedText;

    /**
     * {@link LicenseKeyLabel} which was created for the last committed key, or null.
     */
    private LicenseKeyLabel matchedField = null;

    /**
     * indicates if a license change must be fired when the focus is lost.
     */
    private boolean needsCommit = false;

    /**
     * If true, focus moves to the label created for a committed key; otherwise a paste only
     * scrolls to that label.
     */
    private boolean focusOnMatch;

    /**
     * The paste action that was bound before "LicensePaste" replaced it, kept so the custom action
     * can still insert the clipboard text first.
     */
    private Action pasteAction = null;

    public LicenseKeyField( LicenseKeyPanel panel, boolean focusOnMatch )
    {
        super();
        this.panel = panel;
        this.focusOnMatch = focusOnMatch;

        setUI( new BasicTextFieldUI() );
        setMargin( new Insets( 0, 0, 0, 0 ) );
        setForeground( panel.getTextForeground() );
        setSelectedTextColor( panel.getSelectionForeground() );
        setSelectionColor( panel.getSelectionBackground() );
        setOpaque( false );
        addFocusListener( this );
        addKeyListener( this );

        final int ctrl; // menu shortcut modifier: the command key under Mac, CTRL otherwise
        if( !GraphicsEnvironment.isHeadless() )
        {
            ctrl = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        }
        else
        {
            // No Toolkit in Headless Mode, use the CTRL Mask
            ctrl = InputEvent.CTRL_MASK;
        }
        // The existing paste binding must be read here, before the put further down overwrites it.
        // If nothing is bound to the platform shortcut, the plain CTRL binding is tried instead.
        Object pasteKey = getInputMap().get( KeyStroke.getKeyStroke( KeyEvent.VK_V, ctrl ) );
        if( pasteKey == null )
        {
            pasteKey = getInputMap().get( KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK ) );
        }
        if( pasteKey != null )
        {
            pasteAction = getActionMap().get( pasteKey );
        }
        // Runs a normal paste, then commits the whole field content at once. It then focuses or
        // scrolls to the new label and fires a license change; without a label it scrolls back to
        // the origin.
        Action action = new AbstractAction()
        {

            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                if( pasteAction != null )
                {
                    pasteAction.actionPerformed( e );
                }
                commitToken();
                if( matchedField != null )
                {
                    if( LicenseKeyField.this.focusOnMatch )
                    {
                        matchedField.requestFocus();
                    }
                    else
                    {
                        panel.scrollToRect( matchedField.getBounds(), true );
                    }
                    panel.fireLicenseChanged();
                }
                else
                {
                    panel.scrollToRect( new Rectangle( 0, 0, 0, 0 ), true );
                }
            }
        };
        getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_V, ctrl ), "LicensePaste" );
        getActionMap().put( "LicensePaste", action );
    }

    /**
     * @param e
     * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
     */
    @Override
    public void keyPressed( KeyEvent e )
    {
        // The separator character itself is still inserted after this handler runs, so keyReleased
        // clears the field again.
        if( e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_COMMA
            || e.getKeyCode() == KeyEvent.VK_SEMICOLON || e.getKeyCode() == KeyEvent.VK_SPACE )
        {
            commitToken();
        }

        // The modifier test compares for exact equality, so only a Left press with Shift alone as
        // its modifier is left to the field.
        if( e.getKeyCode() == KeyEvent.VK_LEFT && e.getModifiersEx() != KeyEvent.SHIFT_DOWN_MASK
            && getCaretPosition() == 0 )
        {
            panel.selectPrevious();
        }

        // At the start of the field, the last key is moved back into the field. The default
        // backspace handling runs after this listener, so keyReleased puts savedText back once
        // more. needsCommit makes focus loss fire a change even if nothing is typed afterwards.
        if( e.getKeyCode() == KeyEvent.VK_BACK_SPACE && getCaretPosition() == 0 )
        {
            savedText = panel.removeLastKey();
            setText( savedText );
            textSaved = true;
            needsCommit = true;
        }

        if( e.getKeyCode() == KeyEvent.VK_HOME && getCaretPosition() == 0
            && e.getModifiersEx() != KeyEvent.SHIFT_DOWN_MASK )
        {
            panel.selectIndex( 0 );
        }

        // Lays the field out again after its text may have changed, then scrolls the panel to the
        // caret.
        validate();
        updateCaretBounds();
    }

    /**
     * check if user has commit a completed key string.
     */
    private void commitToken()
    {
        // Trims the text and drops one trailing separator, so " ABC-1, " becomes "ABC-1". Text
        // that is empty after this adds nothing and leaves matchedField null.
        String ta = getText().trim();
        if( ta.endsWith( "," ) || ta.endsWith( ";" ) )
        {
            ta = ta.substring( 0, ta.length() - 1 );
        }
        setText( " " );
        // Reset first so a label from an earlier commit is never treated as the result of this
        // one.
        matchedField = null;
        if( ta.length() > 0 )
        {
            matchedField = panel.addKeys( ta, false );
        }
    }

    /**
     * scroll to the caret
     */
    private void updateCaretBounds()
    {
        try
        {
            int pos = getCaretPosition();
            if( pos < 0 )
            {
                pos = 0;
            }

            // modelToView gives the caret rectangle in field coordinates; if it returns null, the
            // whole field bounds are used.
            Rectangle bounds = getUI().modelToView( this, pos );
            Rectangle scrollBounds = null;
            if( bounds != null )
            {
                Rectangle myBounds = getBounds();
                // Only the field's x offset is added before the rectangle is passed to the panel.
                scrollBounds = new Rectangle( bounds.x + myBounds.x, bounds.y, bounds.width, bounds.height );
            }
            else
            {
                scrollBounds = getBounds();
            }
            if( scrollBounds != null )
            {
                panel.scrollToRect( scrollBounds, false );
            }
        }
        catch( BadLocationException e )
        {
            e.printStackTrace( System.err );
        }
    }

    /**
     * @param e
     * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
     */
    @Override
    public void keyReleased( KeyEvent e )
    {
        if( e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_COMMA
            || e.getKeyCode() == KeyEvent.VK_SEMICOLON || e.getKeyCode() == KeyEvent.VK_SPACE )
        {
            // Removes the inserted separator and the placeholder space left by commitToken. A
            // change is fired only when the commit produced a label.
            setText( "" );
            if( matchedField != null )
            {
                panel.fireLicenseChanged();
            }
        }
        else if( e.getKeyCode() == KeyEvent.VK_BACK_SPACE && textSaved )
        {
            // Undoes the character that default backspace handling removed from the restored key.
            setText( savedText );
            textSaved = false;
        }

        updateCaretBounds();

    }

    /**
     * @param e
     * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
     */
    @Override
    public void keyTyped( KeyEvent e )
    {
        // The width is measured on the current text plus the new character plus a space, so the
        // field grows before the character lands; typing "C" after "AB" measures "ABC ".
        String text = getText() + e.getKeyChar() + " ";
        int tmpWidth = getGraphics().getFontMetrics().stringWidth( text );
        int tmpHeight = getGraphics().getFontMetrics().getHeight();

        Dimension oldPref = new Dimension( tmpWidth, tmpHeight );
        setPreferredSize( oldPref );
        setMinimumSize( oldPref );
        setSize( oldPref );

        validate();
        panel.validate();

        // With the caret at the end the panel scrolls to its end; otherwise it scrolls to the
        // caret.
        if( getCaretPosition() == getText().length() )
        {
            panel.scrollToEnd();
        }
        else
        {
            updateCaretBounds();
        }
        // Fired on every typed character, separately from the license change fired on commit.
        panel.fireChangeEvent();

    }

    /**
     * @param e
     * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
     */
    @Override
    public void focusGained( FocusEvent e )
    {
        panel.selectAfterLast();
        // Cleared on focus gain so a change is fired on focus loss only for a commit or backspace
        // restore made during this focus.
        needsCommit = false;

        updateCaretBounds();
    }

    /**
     * @param e
     * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
     */
    @Override
    public void focusLost( FocusEvent e )
    {
        // Text left in the field is committed on focus loss, and a matching label then forces a
        // license change.
        if( getText().length() > 0 )
        {
            select( 0, 0 );

            commitToken();

            if( matchedField != null )
            {
                if( focusOnMatch )
                {
                    matchedField.requestFocus();
                }
                needsCommit = true;
            }

            setText( "" );
        }

        if( needsCommit )
        {
            panel.fireLicenseChanged();
        }
    }

    /**
     * @param position
     * @see javax.swing.JTextField#setCaretPosition(int)
     */
    @Override
    public void setCaretPosition( int position )
    {
        // A negative position is clamped to 0 rather than being passed on to JTextComponent, which
        // rejects it with an IllegalArgumentException.
        if( position < 0 )
        {
            position = 0;
        }
        super.setCaretPosition( position );
    }
}
