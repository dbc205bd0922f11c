/*
 * Chooses one or more PDF files, starting in a given directory, with a PDF-only filter and a PDF
 * icon. Its dialog is a modal ShapedDialog owned by the application's AnimatedFrame. The approve
 * button is labelled "OK" and is disabled when the chooser is built; getApproveButton hands it to
 * callers so they can enable it.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.i18n.Messages;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class PdfFileChooser extends JFileChooser {

    /**
     * Used by getIcon for existing files with a .pdf name.
     */
    private ImageIcon pdfIcon = GuiUtils.getImageIcon( "pdf_16.gif" );

    private JButton approveButton;

    /**
     * Start folder, applied in init with setCurrentDirectory.
     */
    private final File directory;

    /**
     * @param directory The directory to initial show
     */
    public PdfFileChooser(File directory) {
        this.directory = directory;
        init();
    }

    private void init() {
        setFileSelectionMode( FILES_ONLY );
        setMultiSelectionEnabled( true );
        setCurrentDirectory( directory );
        setDragEnabled( true );

        setAcceptAllFileFilterUsed( false );
        setFileHidingEnabled( true );
        // The only filter, because the accept-all filter is turned off. Directories always pass so
        // the user can browse, and file names pass when their lower-cased form ends with ".pdf",
        // so "Report.PDF" is accepted.
        setFileFilter( new FileFilter() {

            @Override
            public String getDescription() {
                return "(*.pdf) " + Messages.getMsg( "Settings.ExportChooserFiles" );
            }

            @Override
            public boolean accept( File f ) {
                return f.isDirectory() || f.getName().toLowerCase().endsWith( ".pdf" );
            }
        } );
        updateApproveButton();
    }

    /* (non-Javadoc)
     * @see javax.swing.JFileChooser#getIcon(java.io.File)
     */
    @Override
    public Icon getIcon( File f ) {
        // Only existing regular files with a .pdf name get the PDF icon; directories and anything
        // else use the look and feel's icon.
        if( f != null && f.isFile() && f.getName().toLowerCase().endsWith( ".pdf" ) ) {
            return pdfIcon;
        } else {
            return super.getIcon( f );
        }
    }

    @Override
    public String getApproveButtonText() {
        return "OK";
    }

    @Override
    public String getApproveButtonToolTipText() {
        return getApproveButtonText();

    }

    /**
     * Updates the OK-Button
     */
    void updateApproveButton() {
        // The UI's default button is taken as the approve button only when its text is "OK". It is
        // then disabled, and getApproveButton returns it. When no button matches, approveButton
        // stays null.
        JButton potentialButton = getUI().getDefaultButton( this );
        if( potentialButton != null && potentialButton.getText() != null && potentialButton.getText().equals( getApproveButtonText() ) ) {
            approveButton = potentialButton;
            approveButton.setEnabled( false );
        }
    }

    public JButton getApproveButton() {
        return approveButton;
    }

    @Override
    protected JDialog createDialog( Component parent ) throws HeadlessException {

        // The chooser goes into a modal ShapedDialog owned by the AnimatedFrame from Repository,
        // centered on parent. Its default button lets Enter approve.
        ShapedDialog sd = new ShapedDialog( Repository.get( AnimatedFrame.class ), getDialogTitle(), true );
        sd.addContent( this );
        sd.getRootPane().setDefaultButton( getUI().getDefaultButton( this ) );
        sd.pack();
        sd.setLocationRelativeTo( parent );
        return sd;

    }
}
