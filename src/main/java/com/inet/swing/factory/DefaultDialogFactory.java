/*
 * Creates dialogs and standard message boxes through JOptionPane, and holds an optional pair of
 * content colors that stay fixed after construction. Each create method maps to the JDialog
 * constructor with the same arguments, so a subclass can replace any of them to return its own
 * dialog. The two show methods block until the user closes the box, as JOptionPane does.
 */
package com.inet.swing.factory;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Creates dialogs and message boxes; a look and feel can override it and give default colors.
 */
public class DefaultDialogFactory {

    /**
     * Null tells callers to use the look and feel's background; the field is final, so it cannot
     * change after construction.
     */
    private final Color backgroundColor;

    private final Color foregroundColor;

    /**
     * Factory without own colors.
     */
    public DefaultDialogFactory() {
        // Both colors are null, so getBackgroundColor and getForegroundColor report no colors of
        // their own.
        this( null, null );
    }

    /**
     * @param backgroundColor the default background of dialog content, can be null
     * @param foregroundColor the default text color of dialog content, can be null
     */
    public DefaultDialogFactory( Color backgroundColor, Color foregroundColor ) {
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
    }

    /** @return the default background of dialog content, null for the look and feel's */
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /** @return the default text color of dialog content, null for the look and feel's */
    public Color getForegroundColor() {
        return foregroundColor;
    }

    /** @return a new dialog without owner */
    public JDialog createDialog() {
        return new JDialog();
    }

    /**
     * @param parent the owner
     * @return a new dialog
     */
    public JDialog createDialog( Frame parent ) {
        return new JDialog( parent );
    }

    /**
     * @param window the owner
     * @return a new dialog
     */
    public JDialog createDialog( Window window ) {
        return new JDialog( window );
    }

    /**
     * @param window the owner
     * @param title the title
     * @param modalityType the modality
     * @return a new dialog
     */
    public JDialog createDialog( Window window, String title, Dialog.ModalityType modalityType ) {
        return new JDialog( window, title, modalityType );
    }

    /**
     * @param frame the owner
     * @param title the title
     * @param modalityType the modality
     * @return a new dialog
     */
    public JDialog createDialog( Frame frame, String title, Dialog.ModalityType modalityType ) {
        return new JDialog( frame, title, modalityType );
    }

    /**
     * Asks the user.
     * @param parentComponent the owner
     * @param message the question
     * @param title the title
     * @param optionType an option type of {@link JOptionPane}
     * @return the chosen option of {@link JOptionPane}
     */
    public int showConfirmDialog( Window parentComponent, Object message, String title, int optionType ) {
        // Returns the JOptionPane constant of the pressed button, for example YES_OPTION, or
        // CLOSED_OPTION when the box is closed without a choice.
        return JOptionPane.showConfirmDialog( parentComponent, message, title, optionType );
    }

    /**
     * Shows an error or warning.
     * @param parentComponent the owner
     * @param message the message
     * @param title the title
     * @param messageType a message type of {@link JOptionPane}
     * @param t the cause, can be null
     */
    public void showErrorMessageDialog( Window parentComponent, Object message, String title, int messageType, Throwable t ) {
        // With a cause, its toString is appended on a new line: the message "Saving failed" and an
        // IOException give "Saving failed\njava.io.IOException: ...". Without a cause the message
        // object is passed as it is, so a component given as the message is still shown as a
        // component.
        Object text = t == null ? message : message + "\n" + t;
        JOptionPane.showMessageDialog( parentComponent, text, title, messageType );
    }
}
