/*
 * Shows a modal dialog for managing data source configurations, built around a DataSourceTabsPanel
 * with a header above and a Close/Help button row below. Callers use one of the static show
 * methods with a Frame or Dialog owner. Each constructs the dialog, builds the layout and makes it
 * visible. The Close button, the Escape key, Enter (through the default button) and the window
 * close control all dispose the dialog. The Help button opens a help topic.
 */
package com.inet.report.config.datasource.dialog;

import com.inet.lib.swing.UiUtils;
import com.inet.report.config.datasource.DataSourceConfig;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class DataSourceManagerDialog extends JDialog implements ActionListener
{

    /**
     * Resolved once per instance for the default locale, so every label in the dialog uses the
     * locale current at construction.
     */
    private DialogMessages messages = DialogMessages.getInstance( Locale.getDefault() );

    private JButton closeButton;

    private JButton helpButton;

    private DataSourceConfig dataSource;

    private DataSourceManagerDialog( Frame parent, DataSourceConfig dataSource )
    {
        // Passing true makes the dialog modal, so setVisible(true) in the show methods blocks
        // until the dialog is disposed.
        super( parent, true );
        this.dataSource = dataSource;
        buildLayout();
    }

    private DataSourceManagerDialog( Dialog parent, DataSourceConfig dataSource )
    {
        super( parent, true );
        this.dataSource = dataSource;
        buildLayout();
    }

    public static void showForFrame( Frame parent, DataSourceConfig dataSource )
    {
        new DataSourceManagerDialog( parent, dataSource ).setVisible( true );
    }

    public static void showForDialog( Dialog parent, DataSourceConfig dataSource )
    {
        new DataSourceManagerDialog( parent, dataSource ).setVisible( true );
    }

    private void buildLayout()
    {
        Container content = getContentPane();
        content.setLayout( new BorderLayout() );
        setTitle( messages.getMsg( "dsm.title" ) );

        JPanel panel = new JPanel( new BorderLayout() );
        Icon icon = messages.getIcon( "defaultDriver.png" );
        panel.add( UiUtils.createDialog( messages.getMsg( "dsm.subtitle" ), messages.getMsg( "dsm.description" ), icon ),
            BorderLayout.NORTH );
        // Passing true makes the tab panel build its tabs at once and select the tab whose editor
        // contains dataSource; a null dataSource leaves the default tab selected.
        panel.add( new DataSourceTabsPanel( dataSource, true ), BorderLayout.CENTER );

        JPanel south = new JPanel();
        south.setBorder( UiUtils.createBorder( SwingConstants.TOP ) );
        south.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );

        closeButton = new JButton( messages.getMsg( "close" ) );
        closeButton.setName( "inet.lib.close" );
        south.add( closeButton );

        // add help button
        helpButton = new JButton( messages.getMsg( "help" ) );
        helpButton.setName( "inet.lib.help" );
        south.add( helpButton );

        panel.add( south, BorderLayout.SOUTH );
        content.add( panel, BorderLayout.CENTER );

        closeButton.addActionListener( this );
        helpButton.addActionListener( this );

        KeyStroke escape = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape work whichever child inside the panel
        // holds focus, not only when the panel itself has it.
        panel.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( escape, "escape" );
        panel.getActionMap().put( "escape", new AbstractAction()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public void actionPerformed( ActionEvent ae )
            {
                dispose();
            }
        } );

        // Enter pressed anywhere in the dialog triggers the Close button and so disposes the
        // dialog.
        getRootPane().setDefaultButton( closeButton );
        setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );

        UiUtils.centerWindow( this );
    }

    /**
     * Listens for button clicks on the panel.
     */
    @Override
    public void actionPerformed( ActionEvent ae )
    {
        Object source = ae.getSource();
        // Compares by identity with the two stored buttons; events from any other source fall
        // through both branches and do nothing.
        if( source == closeButton )
        {
            dispose();
        }
        else if( source == helpButton )
        {
            // Passes this dialog as owner so the help window is tied to the manager dialog rather
            // than to its parent.
            HelpDialog.showTopic( this, "DataSourceManager" );
        }
    }
}
