package com.inet.pdfc.gui.util;

import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Repository;
import com.inet.pdfc.gui.AnimatedFrame;
import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.gui.PdfFileChooser;
import com.inet.pdfc.gui.ShapedDialog;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.ui.PDFCButtonUI;
import com.inet.pdfc.util.FileNameUtil;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

/**
 * This class extends the {@link PdfFileChooser} to implement specialized
 * methods to export files. Extending classes must implement just
 * {@code writeFile(File file)}.
 */
public abstract class FileExportChooser extends PdfFileChooser {

    private String dialogTitle;
    private String extension;
    private Frame  parentFrame;


    /**
     * Listener implementation for export dialog.
     *
     * @param dialogTitle title of the dialog
     * @param parentFrame parent frame to get a location
     * @param extension extension of export file without dot
     */
    public FileExportChooser( String dialogTitle, Frame parentFrame, String extension )
    {
        // The initial directory is the current working directory.
        super(new File("."));
        this.dialogTitle = dialogTitle;
        this.parentFrame = parentFrame;
        // setExtension stores the extension with its leading dot and installs the matching file
        // filter.
        setExtension( extension );
    }

    /**
     * Opens the file export chooser, appends the extension if missing and
     * checks, if an existing file shall be overwritten.
     */
    public void showExportDialog()
    {
        // An earlier selection is kept between dialogs; the default file is used only when nothing
        // has been selected yet.
        File selFile = getSelectedFile();
        if( selFile == null )
        {
            selFile = defaultFile();
        }

        setDialogTitle( dialogTitle );
        setSelectedFile( selFile );
        setMultiSelectionEnabled( false );
        getApproveButton().setEnabled( true );

        if( showSaveDialog( parentFrame ) == JFileChooser.APPROVE_OPTION )
        {
            // keep the extension
            File targetFile;
            // Only the name is lowercased, so the extension must be given in lowercase to match.
            // For example, "Report.PDF" matches ".pdf".
            if( getSelectedFile().getName().toLowerCase().endsWith( extension ) )
            {
                targetFile = getSelectedFile();
            }
            else
            {
                // A name without the extension gets it appended: "report" becomes "report" +
                // extension.
                targetFile = new File( getSelectedFile().getPath() + extension );
            }
            // check on whether to overwrite
            if( targetFile.exists() && !confirmOverwrite( targetFile ) )
            {
                return;
            }

            writeFile( targetFile );
        }
    }

     /**
     * Set up a default file name.
     *
     * @return an suggested value as target file
     */
    public File defaultFile()
    {
        // This requires a ComparisonView with a loaded model to be registered in the Repository.
        ResultModel model = Repository.get( ComparisonView.class ).getModel();
        PdfSource source = model.getComparisonParameters().getFirstFile();
        File file = new File( "." );
        if( source instanceof FilePdfSource )
        {
            // The default directory is that of the first compared file, or "." when the source is
            // not a file.
            file = ( (FilePdfSource)source ).getPdfFile().getParentFile();
        }
        String name = FileNameUtil.getDefaultExportName( "", model, null );
        // The suggested name ends in the configured extension.
        return new File( file, name + extension );
    }

    /**
     * Write the export to the given file.
     *
     * @param selFile the chosen target file including the extension
     */
    public abstract void writeFile( File selFile );

    private boolean confirmOverwrite( File targetFile )
    {
        // AtomicBoolean lets the anonymous listeners set the answer, since a captured local must
        // be effectively final.
        AtomicBoolean overwrite = new AtomicBoolean( false );
        // The dialog is modal, so setVisible( true ) below blocks until a button hides it. Closing
        // it any other way returns false.
        ShapedDialog dialog = new ShapedDialog( parentFrame, Messages.getMsg( "Export.OverwriteTitle" ), true );

        // TableLayout treats -2 as preferred size and -1 as fill. The columns are border, button,
        // gap, button and border.
        double h = -2;
        double full = -1;
        int s = 20;
        int b = 10;
        JPanel panel = new JPanel( new TableLayout( new double[] { b, h, s, h, b }, new double[] { b, full, s, h, b } ) );
        panel.setOpaque( false );

        // The HTML wrapping lets the message wrap inside the fixed preferred size.
        JLabel label = new JLabel( "<html>" + Messages.getMsg( "Export.OverwriteText", targetFile.getName() ) + "</html>" );
        label.setPreferredSize( new Dimension( 500, 130 ) );
        label.setFont( label.getFont().deriveFont( 14f ) );
        label.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
        label.setForeground( Color.WHITE );
        JPanel labelPanel = new JPanel();
        labelPanel.setBackground( ShapedDialog.charcoal );
        labelPanel.add( label );
        panel.add( labelPanel, "1,1,3,1" );

        String valUseText = Messages.getMsg( "Export.OverwriteOK" );
        JButton buttonOK = new JButton( valUseText );
        buttonOK.setUI( new PDFCButtonUI() );
        buttonOK.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                overwrite.set( true );
                dialog.setVisible( false );
            }
        } );
        panel.add( buttonOK, "1,3" );

        String cancelText = Messages.getMsg( "Export.OverwriteCancel" );
        JButton buttonCancel = new JButton( cancelText );
        buttonCancel.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                overwrite.set( false );
                dialog.setVisible( false );
            }
        } );
        buttonCancel.setUI( new PDFCButtonUI() );
        panel.add( buttonCancel, "3,3" );

        dialog.addContent( panel );

        dialog.pack();
        dialog.setLocationRelativeTo( Repository.get( AnimatedFrame.class ) );
        dialog.setVisible( true );

        return overwrite.get();
    }

    /**
     * Set the extensions of selectable file
     *
     * @param extension without '.'-sign
     */
    public void setExtension( String extension )
    {
        this.extension = "." + extension;
        // Earlier filters are removed, so only the filter for the current extension is offered.
        resetChoosableFileFilters();
        setFileFilter( new FileFilter()
        {
            @Override
            public String getDescription()
            {
                return "(*" + FileExportChooser.this.extension + ") " + Messages.getMsg( "Settings.ExportChooserFiles" );
            }

            @Override
            public boolean accept( File f )
            {
                // Directories stay visible so the user can navigate; the filter reads the
                // extension field at call time.
                return f.isDirectory() || f.getName().toLowerCase().endsWith( FileExportChooser.this.extension );
            }
        } );
    }

    /**
     * Set the file name without extension.
     *
     * @param name name without dot and extensions
     */
    public void setFileName( String name )
    {
        File selFile = getSelectedFile();
        if( selFile != null )
        {
            File newFile;
            // A selection without a parent, or one that is a directory, receives the name inside
            // it; otherwise the name replaces the file name in the same directory. With no
            // selection nothing changes.
            if( selFile.getParent() == null || selFile.isDirectory() )
            {
                newFile = new File( selFile, name );
            }
            else
            {
                newFile = new File( selFile.getParentFile(), name );
            }
            setSelectedFile( newFile );
        }
    }

}
