package com.inet.viewer;

import com.inet.ui.controls.TitledSeparator;
import com.inet.viewer.messages.Messages;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Show the version information in a dialog.
 */
public class VersionInfoDialog extends JDialog
{
    private JButton okButton = new JButton( Messages.getMsg( "ok" ) );

    private JLabel ccLabel = new JLabel( Messages.getMsg( "VersionInfo.cc" ) );

    /**
     * This field initializer may see a null value at construction time, so setVisible overwrites
     * the text whenever the dialog is shown.
     */
    private JLabel ccVersionValue = new JLabel( Log2.getCcVersion() );

    private JLabel viewerLabel = new JLabel( Messages.getMsg( "VersionInfo.viewer" ) );

    private JLabel viewerVersionValue = new JLabel( ReportViewer.getVersion() );

    private JLabel javaLabel = new JLabel( Messages.getMsg( "VersionInfo.java" ) );

    /**
     * Stays empty until layoutComponents fills it; an empty text later decides that the Java row
     * is left out.
     */
    private JLabel javaVersionValue = new JLabel( "" ); //$NON-NLS-1$

    private JLabel javaVmLabel = new JLabel( Messages.getMsg( "VersionInfo.javaVM" ) );

    private JLabel javaVmVersionValue = new JLabel( "" ); //$NON-NLS-1$

    private JLabel protocolLabel = new JLabel( Messages.getMsg( "VersionInfo.protocol" ) );

    private JLabel protocolVersionValue = new JLabel( Log2.getProtocolVersion() );

    private JLabel copyrightLabel = new JLabel( "Copyright 2002-2014 Example Software, Example City" ); //$NON-NLS-1$

    /**
     * Created by createKeyDispatcher, registered with the global focus manager in layoutComponents
     * and removed again when the dialog is hidden.
     */
    private KeyEventDispatcher keyDispatcher;

    /**
     * @param frame the owner dialog
     * @throws HeadlessException if runs in headless environment
     */
    public VersionInfoDialog( Dialog frame ) throws HeadlessException
    {
        super( frame, true );
        // Must run before layoutComponents, which registers keyDispatcher; with a null dispatcher
        // KeyboardFocusManager registers nothing and Escape would not close the dialog.
        createKeyDispatcher();
        layoutComponents();
    }

    /**
     * @param frame the owner frame
     * @throws HeadlessException if runs in headless environment
     */
    public VersionInfoDialog( Frame frame ) throws HeadlessException
    {
        super( frame, true );
        createKeyDispatcher();
        layoutComponents();
    }

    /**
     * Create a dispatcher, which handles the key events to this dialog.
     */
    private void createKeyDispatcher()
    {
        // Registered with the application-wide KeyboardFocusManager, so while it is registered it
        // sees the key events of every window, not only this dialog.
        keyDispatcher = new KeyEventDispatcher()
        {

            /**
             * @see java.awt.KeyEventDispatcher#dispatchKeyEvent(java.awt.event.KeyEvent)
             * @return boolean
             */
            public boolean dispatchKeyEvent( KeyEvent e )
            {
                if( e.getKeyCode() == KeyEvent.VK_ESCAPE )
                {
                    VersionInfoDialog.this.setVisible( false );
                    // Returning true consumes the event so no other component receives it; every
                    // other key returns false and is dispatched normally.
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * load the components
     */
    private void layoutComponents()
    {
        setTitle( Messages.getMsg( "info" ) ); //$NON-NLS-1$

        JPanel panel = new JPanel();
        panel.setLayout( new GridBagLayout() );
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout( new GridBagLayout() );
        // Shared by all info rows: 5 pixels above, 10 on each side and nothing below.
        Insets insets = new Insets( 5, 10, 0, 10 );
        ccLabel.setName( "VlblCCVersion" ); //$NON-NLS-1$
        viewerLabel.setName( "VlblViewerVersion" ); //$NON-NLS-1$
        ccVersionValue.setName( "ccVersionValue" ); //$NON-NLS-1$
        javaLabel.setName( "VlblJavaVersion" ); //$NON-NLS-1$
        protocolVersionValue.setName( "VlblprotocolVersion" ); //$NON-NLS-1$
        copyrightLabel.setName( "VlblCopyright" ); //$NON-NLS-1$
        // System.getProperty can throw SecurityException under a security manager; then both texts
        // stay empty, or only the first one is set, and the matching rows are skipped below.
        try
        {
            javaVersionValue.setText( System.getProperty( "java.version" ) + " (" + System.getProperty( "java.vendor" ) + ")" );
            javaVmVersionValue.setText( System.getProperty( "java.vm.version" ) + " (" + System.getProperty( "java.vm.name" ) + ")" );
        }
        catch( Throwable ex )
        {
            Log2.printStackTrace( ex );
        }
        // Rows 1 to 3 always appear, with the caption in column 0 and the value in column 1.
        infoPanel.add( ccLabel, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                        GridBagConstraints.NONE, insets, 0, 0 ) );
        infoPanel.add( ccVersionValue, new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                               GridBagConstraints.NONE, insets, 0, 0 ) );
        infoPanel.add( viewerLabel, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                            GridBagConstraints.NONE, insets, 0, 0 ) );
        infoPanel.add( viewerVersionValue, new GridBagConstraints( 1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                                   GridBagConstraints.NONE, insets, 0, 0 ) );
        // Adding order does not matter here, because GridBagLayout places each component by its
        // gridx and gridy.
        infoPanel.add( protocolVersionValue, new GridBagConstraints( 1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                                     GridBagConstraints.NONE, insets, 0, 0 ) );
        infoPanel.add( protocolLabel, new GridBagConstraints( 0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                              GridBagConstraints.NONE, insets, 0, 0 ) );

        // A property that returns null still gives non-empty text such as "null (...)", so only a
        // thrown exception hides this row.
        if( javaVersionValue.getText().length() != 0 )
        {
            infoPanel.add( javaLabel, new GridBagConstraints( 0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                              GridBagConstraints.NONE, insets, 0, 0 ) );
            infoPanel.add( javaVersionValue, new GridBagConstraints( 1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                                     GridBagConstraints.NONE, insets, 0, 0 ) );
        }

        if( javaVmVersionValue.getText().length() != 0 )
        {
            infoPanel.add( javaVmLabel, new GridBagConstraints( 0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                                GridBagConstraints.NONE, insets, 0, 0 ) );
            infoPanel.add( javaVmVersionValue, new GridBagConstraints( 1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                                       GridBagConstraints.NONE, insets, 0, 0 ) );
        }

        panel.add( infoPanel, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                      GridBagConstraints.NONE, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        // weighty 1.0 makes this row take all extra vertical space, which keeps the separator and
        // the button at the bottom.
        panel.add( copyrightLabel, new GridBagConstraints( 0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHWEST,
                                                           GridBagConstraints.NONE, new Insets( 20, 10, 3, 10 ), 0, 0 ) );
        panel.add( new TitledSeparator(), new GridBagConstraints( 0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                                  GridBagConstraints.HORIZONTAL, new Insets( 0, 10, 0,
                                                                                                             10 ), 0,
                                                                  0 ) );
        panel.add( okButton, new GridBagConstraints( 0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                                                     GridBagConstraints.NONE, new Insets( 10, 10, 10, 10 ), 0, 0 ) );
        okButton.setDefaultCapable( true );
        okButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent arg0 )
            {
                // Goes through the overridden setVisible, so the key dispatcher is removed as
                // well.
                setVisible( false );
            }
        } );

        // close the dialog with the escape key
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( keyDispatcher );

        // The panel must be inside the dialog before getRootPane is called on the button below,
        // because until then the button has no root pane.
        getContentPane().add( panel );

        //Set up a button to be the default button...
        okButton.getRootPane().setDefaultButton( okButton );

        // Komponentengröße übernehmen
        this.pack();

        // Runs after pack so the final size is used to center the dialog on its owner.
        this.setLocationRelativeTo( this.getParent() );
    }

    /**
     * Show this dialog.
     * 
     * @param b true to show
     */
    @Override
    public void setVisible( boolean b )
    {
        if( b )
        {
            // Read again on each show, since the value may have become available after the dialog
            // was built.
            if( Log2.getCcVersion() != null )
            {
                ccVersionValue.setText( Log2.getCcVersion() );
            }
            else
            {
                ccVersionValue.setText( "unknown" ); //$NON-NLS-1$
            }
            if( Log2.getProtocolVersion() != null )
            {
                protocolVersionValue.setText( Log2.getProtocolVersion() );
            }
            else
            {
                protocolVersionValue.setText( "unknown" ); //$NON-NLS-1$
            }

            // Centered again each time the dialog is shown, as the owner may have moved since
            // construction.
            this.setLocationRelativeTo( this.getParent() );
        }
        else
        {
            // Removing the dispatcher stops Escape from being consumed while the dialog is hidden.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( keyDispatcher );
        }
        // Runs for both showing and hiding, before the super call; for a modal dialog
        // super.setVisible(true) blocks until the dialog is hidden again.
        okButton.requestFocusInWindow();
        super.setVisible( b );
    }

}
