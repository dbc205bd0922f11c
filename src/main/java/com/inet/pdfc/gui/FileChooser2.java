/*
 * Sets up a Swing file chooser for picking one or more files (not directories), showing system
 * icons and an "Ok" approve button. It opens inside a modal ThemedDialog instead of the standard
 * chooser dialog. The constructor stores the start directory before it calls initChooser, because
 * initChooser reads that field.
 */
package com.inet.pdfc.gui;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

/**
 * Extended file chooser with set up the default values.
 */
public class FileChooser2 extends JFileChooser {

    private final File startDirectory;

    /**
     * Create new FileChooser2 with default directory.
     */
    public FileChooser2() {
        this(new File(""));
    }

    /**
     * Create new FileChooser2 with specified directory.
     *
     * @param startDirectory for selection
     */
    public FileChooser2(File startDirectory) {
        // Must be set before initChooser runs, since initChooser passes it to setCurrentDirectory.
        this.startDirectory = startDirectory;
        initChooser();
    }

    /**
     * Initialize the chooser: selection mode, filters, button text and file icons.
     */
    private void initChooser() {
        this.setFileSelectionMode(JFileChooser.FILES_ONLY);
        setMultiSelectionEnabled(true);
        setCurrentDirectory(startDirectory);
        setDragEnabled(true);
        // Takes the catch-all entry out of the filter list.
        setAcceptAllFileFilterUsed(false);
        setFileHidingEnabled(true);
        setApproveButtonText("Ok"); //$NON-NLS-1$
        setFileView(new FileView() {

            @Override
            public Icon getIcon(File f) {
                return FileSystemView.getFileSystemView().getSystemIcon(f);
            }
        });
    }

    @Override
    public String getApproveButtonToolTipText() {
        // The tooltip mirrors the approve text, so it follows any later setApproveButtonText call.
        return getApproveButtonText();
    }

    @Override
    protected JDialog createDialog(Component parent) throws HeadlessException {
        // The dialog is modal and owned by the window that contains parent.
        ThemedDialog dialog = new ThemedDialog(SwingUtilities.getWindowAncestor(parent), getDialogTitle(), true) {

            @Override
            protected void close(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        };
        dialog.addToContentArea(this);
        // Pressing Enter in the dialog triggers the approve button that the chooser UI supplies.
        dialog.getRootPane().setDefaultButton(getUI().getDefaultButton(this));
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        return dialog;
    }
}
