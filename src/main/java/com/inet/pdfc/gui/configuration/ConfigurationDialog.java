/*
 * Builds a document-modal dialog that shows a filtered view of the application configuration. The
 * constructor registers a "Link" renderer factory that yields LinkRenderer instances, sets up a
 * ConfigurationFilter that hides several groups, log-level entries and single keys while admitting
 * chosen plugin categories, and then stacks a description text, the configuration panel and a
 * button row. Errors reported by the panel open an ErrorDialog. showDialog is the entry point: it
 * builds the dialog, fixes its size, centers it on its owner and shows it.
 */
package com.inet.pdfc.gui.configuration;

import com.inet.help.swing.HelpManager;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.MainWindow;
import com.inet.pdfc.gui.ThemedDialog;
import com.inet.pdfc.i18n.Msg;
import com.inet.swing.LaF;
import com.inet.swing.configuration.renderer.Renderer;
import com.inet.swing.configuration.renderer.RendererFactory;
import com.inet.swing.configuration.util.DataFactory;
import com.inet.swing.configuration.view.ConfigurationFilter;
import com.inet.swing.configuration.view.ConfigurationPanel;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Shows the configuration in a dialog.
 *
 */
public class ConfigurationDialog extends ThemedDialog {

    /**
     * Create a new dialog.
     * 
     * @param owner the owner of the dialog.
     */
    public ConfigurationDialog( MainWindow owner )
    {
        super( owner, Msg.getMsg( "Label.Configuration" ), true );
        // DOCUMENT_MODAL blocks input only to windows in the owner's document hierarchy, not to
        // other top-level windows.
        setModalityType( Dialog.ModalityType.DOCUMENT_MODAL );

        // Registered before the ConfigurationPanel below is built; the factory returns a new
        // LinkRenderer for each property it is asked to render, ignoring onlyLabel.
        RendererFactory.addRenderer( "Link", new RendererFactory()
        {
            @Override
            public Renderer createRenderer( String property, DataFactory parentPanel, boolean onlyLabel )
            {
                return new LinkRenderer( property, parentPanel );
            }
        } );

        ConfigurationFilter filter = new ConfigurationFilter();
        // The configuration manager is hidden from this panel.
        filter.setConfigurationManagerVisible( false );
        // Each addNotAllowedKey call names a category group, a group, a log-level entry or a
        // single key that this dialog leaves out.
        filter.addNotAllowedKey( "categorygroup.security" );
        filter.addNotAllowedKey( "categorygroup.system" );
        filter.addNotAllowedKey( "group.comparison" );
        filter.addNotAllowedKey( "group.parser" );
        filter.addNotAllowedKey( "categorygroup.components" );

        // These log-level entries are hidden one by one.
        filter.addNotAllowedKey( "log.levels.Authentication" );
        filter.addNotAllowedKey( "log.levels.Cache" );
        filter.addNotAllowedKey( "log.levels.hOCR Parser" );
        filter.addNotAllowedKey( "log.levels.Remotegui" );
        filter.addNotAllowedKey( "log.levels.JobManager" );
        filter.addNotAllowedKey( "log.levels.Users And Groups" );
        filter.addNotAllowedKey( "log.levels.Webserver" );
        filter.addNotAllowedKey( "configuration" );
        filter.addNotAllowedKey( "pdfc" );
        filter.addNotAllowedKey( "theme" );
        filter.addNotAllowedKey( "theme" );
        filter.addNotAllowedKey( "mail" );
        filter.addNotAllowedKey( "webserver.defender" );
        // Plugin settings appear only for the categories allowed here.
        filter.addAllowedPluginCategory( "pdfc.filter" );
        filter.addAllowedPluginCategory( "pdfc.supported.documents" );
        filter.addAllowedPluginCategory( "system" );
        filter.addAllowedPluginCategory( "pdfc.ocr" );

        // The error callback opens an ErrorDialog with no owner that shows the error's toString
        // text.
        final ConfigurationPanel configurationPanel = new ConfigurationPanel( "PDFC", e -> {
            ErrorDialog dialog = new ErrorDialog( null, "Error", e.toString(), null, 0 );
            dialog.setVisible( true );
        }, filter );
        configurationPanel.init();
        configurationPanel.setOpaque( false );
        configurationPanel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 10, 0 ) );

        JTextArea text = GUIUtils.createTextArea( false );
        text.setText( Msg.getMsg( "Gui.dialog.configuration.description" ) );
        text.setForeground( LaF.DIALOGFACTORY.getForegroundColor() );
        text.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

        JPanel panel = new JPanel( new BorderLayout() );
        panel.setOpaque( false );
        // Layout: description text at the top, configuration panel in the center, buttons at the
        // bottom.
        panel.add( GUIUtils.createWrapper( text, 10, 5, 10, 5 ), BorderLayout.NORTH );
        panel.add( configurationPanel, BorderLayout.CENTER );
        panel.add( createButtonPanel(), BorderLayout.SOUTH );
        addToContentArea( panel );

        // Preferred size of 450 by 370 pixels, applied by the following pack.
        setPreferredSize( new Dimension( 450, 370 ) );
        pack();
    }

    private JPanel createButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setOpaque( false );
        // Three columns of preferred, fill and preferred width in one filling row, so help sits at
        // the left edge and OK at the right, pushed apart by the fill column.
        panel.setLayout( new TableLayout( new double[]{ TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED },
                                          new double[]{ TableLayout.FILL } ) );

        JButton ok = LaF.BUTTONFACTORY.createPlainButton( new AbstractAction( "OK" )
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // OK only closes the dialog through close.
                ConfigurationDialog.this.close( e );
            }
        } );

        JButton help = LaF.BUTTONFACTORY.createPlainButton( new AbstractAction( Msg.getMsg( "Gui.plugin.button.help" ) )
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Opens the help topic "configuration" with this dialog as parent.
                HelpManager.showHelp( "configuration", ConfigurationDialog.this );
            }
        } );

        panel.add( GUIUtils.createWrapper( help, 5, 10, 10, 5 ), "0,0" );
        panel.add( GUIUtils.createWrapper( ok, 5, 5, 10, 10 ), "2,0" );

        return panel;
    }

    /**
     * All in one static method to create and show the configuration panel.
     * 
     * @param owner The parent owner window
     */
    public static void showDialog( MainWindow owner )
    {
        ThemedDialog dialog = new ConfigurationDialog( owner );
        // pack runs again before the size is fixed by setResizable(false).
        dialog.pack();
        dialog.setResizable( false );
        dialog.setLocationRelativeTo( dialog.getOwner() );
        // Because the dialog is modal, setVisible blocks the calling thread until the dialog is
        // closed.
        dialog.setVisible( true );
    }

}
