/*
 * Lets the user pick a data source configuration in a modal dialog built around a
 * DataSourceEditor. The static choose builds the dialog, optionally preselects a start
 * configuration and blocks in setVisible until the dialog is disposed; the chosen field then holds
 * the result. OK, Enter and the editor's action all go through the private choose, while Cancel,
 * Escape and the close button dispose without setting a result.
 */
package com.inet.report.config.datasource.dialog;

import com.inet.lib.swing.UiUtils;
import com.inet.report.config.datasource.DataSourceConfig;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Modal dialog in which the user chooses one of the data source configurations.
 */
public class StoreChoiceDialog extends JDialog
{
    private final DataSourceEditor editor = new DataSourceEditor( true );

    /**
     * Stays null unless a selection was confirmed, so null is the cancel result.
     */
    private DataSourceConfig chosen;

    /**
     * Let the user choose a data source configuration.
     * 
     * @param parent parent frame of the modal dialog
     * @param startDsc the configuration to select initially, can be null
     * @return the chosen configuration, or null if the dialog was cancelled
     */
    public static DataSourceConfig choose( Frame parent, DataSourceConfig startDsc )
    {
        StoreChoiceDialog dialog = new StoreChoiceDialog( parent );
        if( startDsc != null )
        {
            // Done before setVisible, because setVisible blocks for a modal dialog.
            dialog.editor.selectConfiguration( startDsc );
        }
        dialog.setVisible( true );
        // The dialog is already disposed here, but its fields can still be read.
        return dialog.chosen;
    }

    private StoreChoiceDialog( Frame parent )
    {
        super( parent, true );
        DialogMessages messages = DialogMessages.getInstance( Locale.getDefault() );
        setTitle( messages.getMsg( "dsm.title" ) );
        JButton ok = new JButton( messages.getMsg( "ok" ) );
        JButton cancel = new JButton( messages.getMsg( "cancel" ) );
        ok.addActionListener( e -> choose() );
        cancel.addActionListener( e -> dispose() );
        // a double click on a configuration chooses it
        editor.addActionListener( e -> choose() );
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        buttons.add( ok );
        buttons.add( cancel );
        // Escape closes the dialog from anywhere in the window, like Cancel.
        buttons.registerKeyboardAction( e -> dispose(), KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), JComponent.WHEN_IN_FOCUSED_WINDOW );
        getContentPane().add( editor, BorderLayout.CENTER );
        getContentPane().add( buttons, BorderLayout.SOUTH );
        // Enter triggers OK.
        getRootPane().setDefaultButton( ok );
        setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
        pack();
        UiUtils.centerWindow( this );
    }

    /**
     * Takes the selected configuration and closes the dialog; does nothing without a selection.
     */
    private void choose()
    {
        chosen = editor.getSelectedConfiguration();
        // Without a selection, chosen is left null and the dialog stays open, so OK never closes
        // it with an empty result.
        if( chosen != null )
        {
            dispose();
        }
    }
}
