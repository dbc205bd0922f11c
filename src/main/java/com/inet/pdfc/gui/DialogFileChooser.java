/*
 * Opens a JFileChooser for SaveInfoAction in a modal ShapedDialog owned by the application's
 * AnimatedFrame instead of a standard dialog. The chooser's UI default button becomes the dialog's
 * default button, so Enter approves.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.config.Repository;

import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

class DialogFileChooser extends JFileChooser {
    final SaveInfoAction owner;

    DialogFileChooser(SaveInfoAction owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected JDialog createDialog(Component parent) throws HeadlessException {
        ShapedDialog dialog = new ShapedDialog( Repository.get( AnimatedFrame.class ), getDialogTitle(), true );
        dialog.addContent( this );
        dialog.getRootPane().setDefaultButton( getUI().getDefaultButton( this ) );
        dialog.pack();
        dialog.setLocationRelativeTo( parent );
        return dialog;
    }
}
