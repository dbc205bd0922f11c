/*
 * Edits a path property through a text field plus a folder button that opens a file chooser. Two
 * flags drive the whole editor: a model that is a CheckProperty means directory selection, and the
 * CheckItem enabled flag means multiple selection. In multiple mode a picked path is appended to
 * the list; otherwise it replaces the text. createTextComponent builds the field through
 * createTextField, which assigns textField5, so getText, readValue and the button action only work
 * after that call.
 */
package com.inet.report.editor.widgets;

import com.inet.lib.swing.ButtonFactory;
import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.d.b.property.CheckProperty;
import com.inet.report.config.d.b.property.ToggleProperty;
import com.inet.report.config.d.b.property.CheckItem;
import com.inet.report.editor.images.Icons;
import com.inet.report.validation.SeparatorNewlineListener;
import com.inet.report.validation.ValidationField;
import com.inet.report.config.ui.CategoryView.CategoryPresenter;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.Serializable;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * Editor for a file path.
 */
public class FileChooserEditor extends TextBoxRenderer implements ActionListener {

    /**
     * Our current text field.
     */
    private ValidationField textField5;

    /**
     * @param toggleProperty the property to edit
     * @param presenter the current category view context
     */
    public FileChooserEditor( ToggleProperty toggleProperty, CategoryPresenter presenter )
    {
        super( toggleProperty, presenter );
    }

    /**
     * @param checkProperty the property to edit
     * @param presenter the current category view context
     */
    public FileChooserEditor( CheckProperty checkProperty, CategoryPresenter presenter )
    {
        super( checkProperty, presenter );
    }

    /**
     * Creates the text field for the path.
     * @return the created text field
     */
    protected ValidationField createTextField()
    {
        // The CheckItem enabled flag goes to the field's constructor. The same flag later switches
        // the chooser into append mode.
        textField5 = new ValidationField(((CheckItem) getModel()).isEnabled());
        textField5.addKeyListener( new SeparatorNewlineListener() );
        // The model value is cast to String, so the field starts with the stored path text.
        textField5.setText((String) getModel().getValue());

        return textField5;
    }

    /**
     * @return the user input
     */
    protected String getText()
    {
        return textField5.getText();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component createExtraComponent() {
        JButton button = ButtonFactory.createIconButton( Icons.getIcon("button_folder_16.png"));
        button.addActionListener( this );

        // The tooltip uses the same four-way choice as the dialog title in actionPerformed, so the
        // button hint and the dialog heading always agree.
        boolean directorySelection = getModel() instanceof CheckProperty;
        boolean multipleSelection = ((CheckItem) getModel()).isEnabled();

        if (directorySelection) {
            if (multipleSelection) {
                button.setToolTipText(LicenseMessages.getInstance().getMsg( "filechooser.add.directory"));
            } else {
                button.setToolTipText(LicenseMessages.getInstance().getMsg( "filechooser.set.directory"));
            }
        } else {
            if (multipleSelection) {
                button.setToolTipText(LicenseMessages.getInstance().getMsg( "filechooser.add.file"));
            } else {
                button.setToolTipText(LicenseMessages.getInstance().getMsg( "filechooser.set.file"));
            }
        }

        return button;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        JFileChooser jfc = new JFileChooser();

        boolean directorySelection = getModel() instanceof CheckProperty;
        boolean multipleSelection = ((CheckItem) getModel()).isEnabled();

        if (directorySelection) {
            if (multipleSelection) {
                jfc.setDialogTitle(LicenseMessages.getInstance().getMsg( "filechooser.add.directory"));
            } else {
                jfc.setDialogTitle(LicenseMessages.getInstance().getMsg( "filechooser.set.directory"));
            }
        } else {
            if (multipleSelection) {
                jfc.setDialogTitle(LicenseMessages.getInstance().getMsg( "filechooser.add.file"));
            } else {
                jfc.setDialogTitle(LicenseMessages.getInstance().getMsg( "filechooser.set.file"));
            }
        }

        jfc.setDialogType( JFileChooser.OPEN_DIALOG );
        if (directorySelection) {
            // In directory mode only folders can be picked. Otherwise both files and folders are
            // allowed.
            jfc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
        } else {
            jfc.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
        }
        // In append mode the current text is a list of paths, so the start folder is only derived
        // from it in single mode.
        if (!multipleSelection) {
            File currentPath;
            // Walks up from the typed path to its first existing ancestor. For example,
            // "/a/b/c.txt" with only "/a" present stops at "/a". The loop ends when no parent
            // remains, so a relative or empty text can end on a path that does not exist.
            for (currentPath = new File(getText()); (!currentPath.exists() && (currentPath.getParentFile() != null)); currentPath = currentPath.getParentFile());
            // A file or a missing path is ignored here, and the chooser keeps its default folder.
            if (currentPath.exists() && currentPath.isDirectory()) {
                jfc.setCurrentDirectory(currentPath);
            }
        }

        // Only one path is picked per dialog, even in multiple mode. Building a list takes
        // repeated clicks, each appending one entry.
        jfc.setMultiSelectionEnabled(false );
        int returnValue = jfc.showDialog( this, LicenseMessages.getInstance().getMsg( "filechooser.select") );
        // On cancel this may be null, but it is only used in the approve branch.
        File selectedFile = jfc.getSelectedFile();
        switch( returnValue )
        {
            case JFileChooser.APPROVE_OPTION :
                if(!multipleSelection) {
                    // A picked folder gets a trailing separator. For example, "/data" becomes
                    // "/data/" on Unix.
                    textField5.setText(selectedFile.getPath() + (selectedFile.isDirectory() ? File.separator : ""));
                } else {
                    String newPath = getText().trim();
                    if(!newPath.isEmpty())
                        newPath += ",\n";
                    newPath += selectedFile.getPath() + (selectedFile.isDirectory() ? File.separator : "");
                    textField5.setText(newPath);

                }
                // The model is written only after an approved selection; a cancelled dialog leaves
                // it unchanged.
                getModel().setValue(getText());
                break;

            default :
        }
        return;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected Serializable readValue() {
        return getText();
    }


    @Override
    protected JComponent createTextComponent()
    {
        return createTextField();
    }
}
