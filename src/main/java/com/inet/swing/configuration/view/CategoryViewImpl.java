/*
 * Runs the modal dialog for editing one configuration category. The DataFactory created in the
 * constructor holds the edits and reports back through stateChanged, which enables OK or repaints
 * the content. showDialog builds the content, buttons and size, then blocks until the dialog
 * closes. OK goes through save, which validates, may ask for confirmation, stores the changes and
 * closes; Cancel and the window's close box call close directly.
 */
package com.inet.swing.configuration.view;

import com.inet.config.Configuration;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.swing.LaF;
import com.inet.swing.SwingFunctions;
import com.inet.swing.configuration.util.DataFactory;
import com.inet.swing.configuration.util.GUIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

/**
 * Shows the settings of one category in a modal dialog; OK validates and saves the changes, Cancel and closing the
 * window drop them.
 */
public class CategoryViewImpl extends WindowAdapter {

    private final Component owner;

    private final ConfigCategory category;

    private final DataFactory dataFactory;

    private final ConfigurationFilter filter;

    private JDialog dialog;

    private CategorieDialogContentPanel content;

    private JButton ok;

    /**
     * @param owner a component in the window that owns the dialog
     * @param configuration the configuration to change
     * @param category the category to show
     * @param filter the property groups and properties to show
     */
    public CategoryViewImpl( Component owner, Configuration configuration, ConfigCategory category, ConfigurationFilter filter ) {
        this.owner = owner;
        this.category = category;
        this.filter = filter;
        this.dataFactory = new DataFactory( configuration, category.getKey(), this::stateChanged );
    }

    /**
     * Opens the dialog and waits until it is closed.
     */
    public void showDialog() {
        // APPLICATION_MODAL makes the setVisible call at the end block until close hides the
        // dialog.
        dialog = LaF.DIALOGFACTORY.createDialog( SwingUtilities.getWindowAncestor( owner ), category.getDisplayName(), Dialog.ModalityType.APPLICATION_MODAL );
        dialog.addWindowListener( this );
        content = new CategorieDialogContentPanel( dataFactory, filter );
        // Conditions are checked once the content panel exists, so repaint requests reach it. OK
        // is still null at this point and gets its state from isWritable below.
        dataFactory.checkConditions();

        ok = LaF.BUTTONFACTORY.createPlainButton( GUIUtils.MSG.getMsg( "ok" ) );
        ok.setName( "inet.lib.ok" );
        ok.addActionListener( e -> save() );
        JButton cancel = LaF.BUTTONFACTORY.createPlainButton( GUIUtils.MSG.getMsg( "cancel" ) );
        cancel.setName( "inet.lib.cancel" );
        cancel.addActionListener( e -> close() );
        JButton[] buttons = { ok, cancel };
        // The bar adds the buttons in whatever order sortButtons leaves the array.
        SwingFunctions.sortButtons( buttons );
        JPanel buttonBar = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        buttonBar.setOpaque( false );
        buttonBar.setBorder( BorderFactory.createEmptyBorder( 5, 10, 5, 10 ) );
        for( JButton button : buttons ) {
            buttonBar.add( button );
        }
        ok.setEnabled( dataFactory.isWritable() );

        JPanel panel = new JPanel( new BorderLayout() );
        panel.setOpaque( false );
        panel.add( content, BorderLayout.CENTER );
        panel.add( buttonBar, BorderLayout.SOUTH );
        dialog.getContentPane().add( panel );
        // OK is the default button, so Enter runs save.
        dialog.getRootPane().setDefaultButton( ok );
        dialog.pack();
        Dimension size = dialog.getSize();
        // The packed width is raised to at least 600 and the height kept between 300 and 700, so
        // 450 by 900 becomes 600 by 700.
        dialog.setSize( Math.max( size.width, 600 ), Math.min( Math.max( size.height, 300 ), 700 ) );
        dialog.setLocationRelativeTo( dialog.getOwner() );
        dialog.setVisible( true );
    }

    /**
     * Validates the input and saves the changes if there is no error and the user confirms the messages that ask for it.
     */
    private void save() {
        List<ConfigValidationMsg> messages = dataFactory.validate();
        // A single Invalid message is enough to show all messages in the content and keep the
        // dialog open without saving.
        if( messages != null && messages.stream().anyMatch( msg -> msg.getType() == ConfigValidationMsg.Type.Invalid ) ) {
            content.showInvalidMessages( messages );
            return;
        }
        // Confirmation texts are joined by line breaks, so "A" and "B" become "A\nB". Null or no
        // such messages give an empty string and no question.
        String confirm = messages == null ? "" : messages.stream().filter( msg -> msg.getType() == ConfigValidationMsg.Type.Confirmation )
                        .map( ConfigValidationMsg::getMsg ).collect( Collectors.joining( "\n" ) );
        // Any answer but OK in the confirmation leaves the dialog open with the changes unsaved.
        if( !confirm.isEmpty() && LaF.DIALOGFACTORY.showConfirmDialog( dialog, confirm, category.getDisplayName(), JOptionPane.OK_CANCEL_OPTION ) != JOptionPane.OK_OPTION ) {
            return;
        }
        dataFactory.save( dataFactory.getChangedValues() );
        close();
    }

    /**
     * Closes the dialog without saving.
     */
    private void close() {
        dialog.setVisible( false );
        // Hiding ends the modal wait in showDialog, and dispose then releases the window.
        dialog.dispose();
    }

    /**
     * Told by the data: with a Boolean source the dialog is unblocked (true) or blocked (false), else the visibility of
     * properties has changed.
     *
     * @param e the event or null
     */
    private void stateChanged( ChangeEvent e ) {
        // A Boolean source changes only OK, which stays off for read-only data even when
        // unblocked. Any other event, including null, lays out and repaints the content again.
        if( e != null && e.getSource() instanceof Boolean ) {
            // OK is null until showDialog has built the buttons.
            if( ok != null ) {
                ok.setEnabled( ( (Boolean)e.getSource() ).booleanValue() && dataFactory.isWritable() );
            }
        } else if( content != null ) {
            content.revalidate();
            content.repaint();
        }
    }

    @Override
    public void windowClosing( WindowEvent e ) {
        // Closing the window drops the edits just as Cancel does.
        close();
    }
}
