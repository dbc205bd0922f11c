/*
 * Supplies the Swing dialog factory that UIUtils.initUI installs as LaF.DIALOGFACTORY. Every plain
 * dialog request yields a ThemedDialog, and confirm and error messages are shown through
 * ErrorDialog instead of JOptionPane. The default background and foreground colours are passed
 * unchanged to DefaultDialogFactory.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.ThemedDialog;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.swing.factory.DefaultDialogFactory;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The dialog factory for the PDFC user interface.
 *
 */
final class PDFCDialogFactory extends DefaultDialogFactory {

    /**
     * Create a new themed dialog factory
     *
     * @param bgColor
     *            the background color to use as default
     * @param fgColor
     *            the foreground color to use as default
     */
    PDFCDialogFactory( final Color bgColor, final Color fgColor ) {
        super( bgColor, fgColor );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JDialog createDialog() {
        return new ThemedDialog();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JDialog createDialog( Frame parent ) {
        return new ThemedDialog( parent );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JDialog createDialog( Window window ) {
        return new ThemedDialog( window );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JDialog createDialog( final Window window, final String title, final Dialog.ModalityType modalityType ) {
        // The dialog is built with false, and the requested modality is applied afterwards through
        // setModalityType, so modalityType decides how the dialog blocks.
        ThemedDialog dialog = new ThemedDialog( window, title, false );
        dialog.setModalityType( modalityType );
        return dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JDialog createDialog( final Frame frame, final String title, final Dialog.ModalityType modalityType ) {
        ThemedDialog dialog = new ThemedDialog( frame, title, false );
        dialog.setModalityType( modalityType );
        return dialog;
    }

    @Override
    public int showConfirmDialog( Window parentComponent, Object message, String title, int optionType ) {
        // message must not be null because toString is called on it. The owner passed on is the
        // window ancestor that SwingUtilities finds above parentComponent, not parentComponent
        // itself.
        ErrorDialog dlg =
            new ErrorDialog( SwingUtilities.getWindowAncestor( parentComponent ), title, message.toString(),
                             optionType );
        dlg.setVisible( true );
        // The answer is read from the dialog right after setVisible(true) returns.
        return dlg.getResult();
    }

    @Override
    public void showErrorMessageDialog( Window parentComponent, Object message, String title, int messageType,
            Throwable t ) {
        // map the JOptionPane message type to the dialog type of ErrorDialog
        int type = -1;
        // WARNING_MESSAGE maps to 1 and ERROR_MESSAGE to 0. Any other type, such as
        // INFORMATION_MESSAGE, keeps -1.
        switch( messageType ) {
        case JOptionPane.WARNING_MESSAGE:
            type = 1;
            break;
        case JOptionPane.ERROR_MESSAGE:
            type = 0;
            break;
        }
        // Unlike showConfirmDialog, parentComponent itself is the owner here, and the throwable is
        // handed on to the dialog.
        new ErrorDialog( parentComponent, title, message.toString(), type, t ).setVisible( true );
    }
}
