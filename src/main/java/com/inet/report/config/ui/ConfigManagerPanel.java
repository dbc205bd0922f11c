/*
 * Shows the configurations of scopes 1, 2 and 4 in three drag-and-drop lists and lets the user
 * create, duplicate, delete, activate, import and export them through a toolbar, with close and
 * help buttons below. setConfigurations fills the lists, and a shared selection listener keeps at
 * most one list selected and re-evaluates which buttons are enabled. getSelectedConfiguration is
 * what every toolbar action reads, checking the scope 4 list first, then scope 2, then scope 1.
 * Each change goes through the ConfigHub singleton and then through refreshTables, which announces
 * "reloadConfigTable" to outside listeners and redraws all three lists.
 */
package com.inet.report.config.ui;

import com.inet.config.Configuration;
import com.inet.config.ConfigHub;
import com.inet.lib.layout2.SwingHelper;
import com.inet.lib.swing.UiUtils;
import com.inet.report.config.license.LicenseMessages;
import com.inet.report.editor.images.Icons;
import com.inet.report.validation.HelpManager;
import com.inet.report.validation.UiHelper;
import com.inet.report.validation.UniqueNames;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Registered as the ActionListener of the delete, activate, export and close buttons, so one
 * actionPerformed tells them apart by event source; the new, duplicate and import buttons use
 * ConfigAction menu items instead.
 */
public class ConfigManagerPanel extends JPanel implements ActionListener
{
    private static final long serialVersionUID = 1L;

    // tables for displaying the different properties' scopes
    private DragDropList systemTablePanel;

    /**
     * Holds the scope 2 rows; setConfigurations routes every configuration whose getScope() is 2
     * here.
     */
    private DragDropList userTablePanel;

    /**
     * Holds the scope 4 rows and is checked first by getSelectedConfiguration.
     */
    private DragDropList tempTablePanel;

    // reference to the main dialog (to set the default button)
    private final JDialog dialog;

    // toolbar buttons
    private PopupMenuButton newButton = new PopupMenuButton(Icons.getIcon("config_new_16.png"));

    /**
     * Menu holds one ConfigAction per scope that is both readable and writable; updateButtonStates
     * further requires a selected configuration whose own scope is readable.
     */
    private PopupMenuButton duplicateButton = new PopupMenuButton(Icons.getIcon("config_duplicate_16.png"));

    /**
     * Its menu items start the file-chooser import into the chosen scope; ConfigAction recognises
     * them by comparing its target with this field.
     */
    private PopupMenuButton importButton = new PopupMenuButton(Icons.getIcon("config_import_16.png"));

    /**
     * Enabled by updateButtonStates only when the selected configuration's scope is writable.
     */
    private JButton deleteButton = new JButton(Icons.getIcon("config_delete_16.png"));

    /**
     * Disabled while the selected configuration already equals the active one, so activating the
     * active configuration again is not offered.
     */
    private JButton activateButton = new JButton(Icons.getIcon("config_activate_16.png"));

    /**
     * Enabled for any selection, whatever its scope or active state.
     */
    private JButton exportButton = new JButton(Icons.getIcon("config_export_16.png"));

    /**
     * Becomes the dialog's default button in createButtonPanel, so Enter triggers it, and it fires
     * "closeDialog" before disposing the dialog.
     */
    private JButton closeButton = new JButton(LicenseMessages.getInstance().getMsg("close"));

    /**
     * Opens the same help topic as the F1 key binding set up in bind.
     */
    private JButton helpButton = new JButton(LicenseMessages.getInstance().getMsg("help"));

    // Listens for changes in table selection - has to clear the other tables when a selection in one table sets
    private ListSelectionListener listSelectionListener = new ListSelectionListener()
    {
        // All three lists share this one listener, so it cannot tell from its own state which list
        // fired; it relies on the event source.
        @Override
        public void valueChanged( ListSelectionEvent evt )
        {
            // Skips intermediate events, such as during a mouse drag, so buttons and other lists
            // react once the selection is final.
            if( evt.getValueIsAdjusting() )
            {
                return;
            }
            // Runs before the empty-selection check so that clearing a selection also disables the
            // selection-dependent buttons.
            updateButtonStates();
            Object src = evt.getSource();
            if( src instanceof ListSelectionModel )
            {
                ListSelectionModel lsm = (ListSelectionModel)src;
                // Besides user deselection, this catches the events caused by the clearSelection
                // calls below: each cleared list fires back into this listener with an empty
                // selection and stops here, which prevents endless recursion.
                if( lsm.getMinSelectionIndex() == -1 )
                {
                    // the selection was cleared; ignore it
                    return;
                }
                // clear the selection on other tables to prevent confusion and unwanted results
                clearIfDifferent( systemTablePanel.getTable().getSelectionModel(), lsm );
                // Together these three calls leave only the list that fired with a selection,
                // which keeps getSelectedConfiguration from seeing several selections at once.
                clearIfDifferent( userTablePanel.getTable().getSelectionModel(), lsm );
                clearIfDifferent( tempTablePanel.getTable().getSelectionModel(), lsm );
            }
        }

        /**
         * Clears the selection of otherLsm, if it is not the same as lsm.
         */
        private void clearIfDifferent( ListSelectionModel otherLsm, ListSelectionModel lsm )
        {
            // The model that raised the event keeps its selection; every other model is cleared.
            if( !otherLsm.equals( lsm ) )
            {
                otherLsm.clearSelection();
            }
        }
    };

    /**
     * Attached to each DragDropList under the "ConfigurationChanges" property, so a change
     * signalled by any list refreshes all three.
     */
    private PropertyChangeListener pcl = new PropertyChangeListener()
    {
        @Override
        public void propertyChange( PropertyChangeEvent evt )
        {
            // refresh tables on configuration changes
            refreshTables();
        }

    };

    /**
     * Sits in the fill column of the bottom panel and shows the short success text after an import
     * or export.
     */
    private FadingLabel statusPanel;

    /**
     * Order matters here: statusPanel and dialog must be set before createButtonPanel adds the
     * label and sets the default button, and the lists must exist before createTablesPanel and
     * bind use them.
     */
    public ConfigManagerPanel( final JDialog dialog, int reportType )
    {
        this.statusPanel = new FadingLabel();
        this.dialog = dialog;
        setLayout( new BorderLayout() );

        // The numbers passed here are the scope values that setConfigurations, createScopeActions
        // and ConfigAction switch on, so the list for scope 1 only ever receives scope 1
        // configurations.
        systemTablePanel = new DragDropList( 1, true );
        userTablePanel = new DragDropList( 2, true );
        tempTablePanel = new DragDropList( 4, true );

        systemTablePanel.setName( "DragDropList.System" );
        userTablePanel.setName( "DragDropList.User" );
        tempTablePanel.setName( "DragDropList.temp" );

        newButton.setToolTipText( LicenseMessages.getInstance().getMsg( "config.edit.create.tooltip" ) );
        duplicateButton.setToolTipText( LicenseMessages.getInstance().getMsg( "config.edit.copy.tooltip" ) );
        exportButton.setToolTipText( LicenseMessages.getInstance().getMsg( "config.edit.export.tooltip" ) );
        importButton.setToolTipText( LicenseMessages.getInstance().getMsg( "config.edit.import.tooltip" ) );
        deleteButton.setToolTipText( LicenseMessages.getInstance().getMsg( "config.edit.delete.tooltip" ) );
        activateButton.setToolTipText( LicenseMessages.getInstance().getMsg( "config.edit.activate.tooltip" ) );

        // createToolbar runs before updateButtonStates so the duplicate menu items already exist
        // when hasMenuItems is checked.
        add( createToolbar(), BorderLayout.NORTH );
        add( createTablesPanel(), BorderLayout.CENTER );
        add( createButtonPanel(), BorderLayout.SOUTH );

        // Listeners are attached only after the lists are built and placed, since bind reaches
        // into their selection models.
        bind();

        // With no selection yet, this disables activate, delete, duplicate and export; new and
        // import keep the state createToolbar gave them.
        updateButtonStates();
    }

    /**
     * Registers the listeners and key bindings.
     */
    private void bind()
    {
        // The same listener instance on all three selection models is what lets it clear the other
        // two lists.
        systemTablePanel.getTable().getSelectionModel().addListSelectionListener( listSelectionListener );
        userTablePanel.getTable().getSelectionModel().addListSelectionListener( listSelectionListener );
        tempTablePanel.getTable().getSelectionModel().addListSelectionListener( listSelectionListener );

        // Listens only for the named property, so other property changes on the lists do not
        // trigger a refresh.
        systemTablePanel.addPropertyChangeListener( "ConfigurationChanges", pcl );
        userTablePanel.addPropertyChangeListener( "ConfigurationChanges", pcl );
        tempTablePanel.addPropertyChangeListener( "ConfigurationChanges", pcl );

        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child component has focus; it
        // disposes the dialog directly without firing "closeDialog", unlike the close button.
        getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "escape" );
        getActionMap().put( "escape", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                dialog.dispose();
            }
        } );

        // Bound like Escape so F1 works anywhere in the dialog and shows the same topic as the
        // help button.
        getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 ), "help" );
        getActionMap().put( "help", new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                HelpManager.showHelp( "manage-configurations", false, dialog );
            }
        } );
    }

    /**
     * Refreshes the table panels to show changes after deleting a configuration, setting the active configuration or
     * inserting a new one.
     */
    private void refreshTables()
    {
        // Because the old and new values differ, PropertyChangeSupport delivers this event on
        // every call, which lets outside listeners reload the lists each time.
        firePropertyChange( "reloadConfigTable", false, true );
        // A full data-changed event makes each JTable drop its selection, so after a refresh
        // nothing is selected and the selection listener updates the buttons; callers that want a
        // row selected must select it after this call.
        systemTablePanel.getTableModel().fireTableDataChanged();
        userTablePanel.getTableModel().fireTableDataChanged();
        tempTablePanel.getTableModel().fireTableDataChanged();
    }

    /**
     * Gets the selected configuration.
     *
     * @return The selected configuration or null, if there is none.
     */
    public Configuration getSelectedConfiguration()
    {
        // Reads column 0 of each list's selected row; with the selection listener keeping a single
        // list selected, normally at most one of these three is non-null.
        Object o = getSelectedCellValue( tempTablePanel.getTable(), 0 );
        Object oScope = getSelectedCellValue( userTablePanel.getTable(), 0 );
        Object factory = getSelectedCellValue( systemTablePanel.getTable(), 0 );
        // Checks the scope 4 list first, then scope 2, then scope 1, and ignores any cell value
        // that is not a Configuration.
        if( o != null && o instanceof Configuration )
        {
            return (Configuration)o;
        }
        else if( oScope != null && oScope instanceof Configuration )
        {
            return (Configuration)oScope;
        }
        else if( factory != null && factory instanceof Configuration )
        {
            return (Configuration)factory;
        }
        return null;
    }

    /**
     * Retrieves the value of the selected cell in the given column.
     */
    private Object getSelectedCellValue( JTable table, int column )
    {
        // getSelectedRow returns -1 without a selection, which yields null here and makes every
        // caller treat the lists as unselected.
        int row = table.getSelectedRow();
        if( row >= 0 )
        {
            return table.getModel().getValueAt( row, column );
        }
        return null;
    }

    /**
     * Updates the state of the buttons depending on if there is a selection in the config JTable or not.
     */
    private void updateButtonStates()
    {
        // Called from the constructor, setConfigurations and the selection listener, so it
        // reflects the current selection after each of them.
        Configuration selected = getSelectedConfiguration();
        if( selected != null )
        {
            // Compares against the hub's active configuration; when the selected one is already
            // active, only the activate button is turned off and the others follow their own
            // rules.
            boolean isActive = ConfigHub.getInstance().getActiveConfiguration().equals( selected );
            activateButton.setEnabled( !isActive );
            deleteButton.setEnabled( ConfigHub.isScopeWritable( selected.getScope() ) );
            // if one or more new<scope>Actions exist, we can copy the selection
            // if selected is from an unmodifiable configuration, copy it anyway
            duplicateButton.setEnabled( duplicateButton.hasMenuItems() && ConfigHub.canRead( selected.getScope() ) );
            exportButton.setEnabled( true );

        }
        else
        {
            activateButton.setEnabled( false );
            deleteButton.setEnabled( false );
            duplicateButton.setEnabled( false );
            exportButton.setEnabled( false );
        }
    }

    /**
     * Sets all configurations in the given list into the table.
     *
     * @param configs
     *            List of Configuration objects.
     */
    public void setConfigurations( List<Configuration> configs )
    {
        // Clearing all three first makes the call replace the previous content instead of
        // appending to it.
        systemTablePanel.clearList();
        userTablePanel.clearList();
        tempTablePanel.clearList();
        for( Configuration config : configs )
        {
            // A configuration whose scope is not 1, 2 or 4 matches no case and is left out of
            // every list.
            switch( config.getScope() )
            {
                case 1:
                    systemTablePanel.getTableModel().addRow( new Object[] {config} );
                    // Each data-changed event clears that list's selection, so after the loop no
                    // list has a selected row.
                    systemTablePanel.getTableModel().fireTableDataChanged();
                    break;
                case 2:
                    userTablePanel.getTableModel().addRow( new Object[] {config} );
                    userTablePanel.getTableModel().fireTableDataChanged();
                    break;
                case 4:
                    tempTablePanel.getTableModel().addRow( new Object[] {config} );
                    tempTablePanel.getTableModel().fireTableDataChanged();
                    break;
            }
        }
        // Since the selection is gone, this leaves activate, delete, duplicate and export disabled
        // until the user selects a row.
        updateButtonStates();
    }

    /**
     * Creates the bottom button panel.
     *
     * @return Completely initialized panel.
     */
    private JComponent createButtonPanel()
    {
        // create a panel with buttons
        JPanel bottomPanel = new JPanel();
        // A 10-pixel empty border inside the outer line border keeps the buttons away from the
        // panel edge.
        bottomPanel.setBorder( BorderFactory.createCompoundBorder( UiUtils.createBorder( 1 ),
                                                                   BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) ) );
        // Three columns in one row: column 0 fills the width for the status text, columns 1 and 2
        // take the preferred widths of close and help.
        double[][] layout = new double[][] {
                                             {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED},
                                             {TableLayout.PREFERRED}};
        TableLayout tl = new TableLayout( layout );
        tl.setHGap( 10 );
        tl.setVGap( 10 );
        bottomPanel.setLayout( tl );

        // Panel for help and ok button
        helpButton.setName( "inet.lib.help" ); //$NON-NLS-1$
        // Shows the same help topic as the F1 binding, with the dialog as parent.
        helpButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                HelpManager.showHelp( "manage-configurations", false, dialog );
            }
        } );

        closeButton.setName( "inet.lib.ok" );
        // Routes the click into this panel's actionPerformed, which fires "closeDialog" and
        // disposes the dialog.
        closeButton.addActionListener( this );
        // set "OK" as default button
        dialog.getRootPane().setDefaultButton( closeButton );

        // Placed in the fill column so the status text takes all width left by the buttons.
        bottomPanel.add( statusPanel, "0,0" );

        List<JButton> buttons = new ArrayList<>();
        buttons.add( closeButton );
        buttons.add( helpButton );
        // Converted to an array because SwingHelper.groupButtons takes one; the list order fixes
        // the placement below.
        JButton[] buttonPanels = buttons.toArray( new JButton[buttons.size()] );

        // make all buttons look the same
        SwingHelper.groupButtons( buttonPanels );

        // add button to bottom panel
        for( int i = 0; i < buttonPanels.length; i++ )
        {
            // Index i goes to column i + 1, so close lands in column 1 and help in column 2, e.g.
            // "1,0" and "2,0".
            bottomPanel.add( buttonPanels[i], ( i + 1 ) + ",0" );
        }
        return bottomPanel;
    }

    /**
     * this method will register all tables and layouts them to the middle panel.
     *
     * @return a scrollable pane of table panels
     */
    private JComponent createTablesPanel()
    {
        JPanel panelTables = new JPanel();
        panelTables.setOpaque( true );
        // Shade index 0 sets the background of the list area; setOpaque is needed for that
        // background to be painted.
        panelTables.setBackground( UiHelper.alternateShade( 0, panelTables.getBackground() ) );
        // collect labels of the tablepanels and align them horizontal
        List<JLabel> labels = new ArrayList<>();
        // One fill column and four rows: three preferred-height rows for the lists and a last fill
        // row that absorbs the extra height.
        panelTables.setLayout( new TableLayout( new double[][] {
                                                                {TableLayout.FILL},
                                                                {TableLayout.PREFERRED, TableLayout.PREFERRED,
                                                                 TableLayout.PREFERRED, TableLayout.FILL}} ) );
        // A list is placed only when its scope is readable, so an unreadable scope has no visible
        // list, though the list objects still exist and stay wired in bind.
        if( ConfigHub.canRead( 1 ) )
        {
            panelTables.add( systemTablePanel, "0,0" );
            labels.add( systemTablePanel.getScopeLabel() );
        }
        if( ConfigHub.canRead( 2 ) )
        {
            panelTables.add( userTablePanel, "0,1" );
            labels.add( userTablePanel.getScopeLabel() );
        }
        if( ConfigHub.canRead( 4 ) )
        {
            panelTables.add( tempTablePanel, "0,2" );
            // With scope 4 readable the filler panel takes row 3; otherwise it takes row 2 and
            // absorbs space, since row 2 is a preferred row and not the fill row.
            panelTables.add( new JPanel(), "0,3" );
            labels.add( tempTablePanel.getScopeLabel() );
        }
        else
        {
            panelTables.add( new JPanel(), "0,2" );
        }
        // Only labels of the lists that were actually added are equalized, so missing scopes do
        // not affect the widths.
        UiHelper.equalizeLabelWidths( labels );
        return UiHelper.wrapInScrollPane( panelTables );
    }

    /**
     * creates the menu and buttons.
     *
     * @return the new toolbar.
     */
    private JComponent createToolbar()
    {
        JPanel toolbar = new JPanel();
        toolbar.setBorder( BorderFactory.createCompoundBorder( UiUtils.createBorder( 2 ),
                                                               BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) ) );
        // Seven columns in one row: new, duplicate, delete and activate in columns 0 to 3, an
        // empty fill column 4 pushing import and export into columns 5 and 6 at the right edge.
        double[][] layout = new double[][] {
                                             {TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED,
                                              TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED,
                                              TableLayout.PREFERRED},
                                             {TableLayout.PREFERRED}};
        TableLayout tl = new TableLayout( layout );
        tl.setHGap( 10 );
        tl.setVGap( 10 );
        toolbar.setLayout( tl );

        newButton.setName( "ConfigSelectionPanel_btnNew" );
        // Each PopupMenuButton gets its own action list whose target is that button, which is how
        // ConfigAction later knows whether to create, duplicate or import.
        List<AbstractAction> newActions = createScopeActions( newButton );
        newButton.addMenuActions( newActions );
        // Disabled when no scope is both readable and writable, since the menu would then be
        // empty.
        newButton.setEnabled( newActions.size() > 0 );

        duplicateButton.setName( "ConfigSelectionPanel_btnDuplicate" );
        List<AbstractAction> dupActions = createScopeActions( duplicateButton );
        duplicateButton.addMenuActions( dupActions );
        // This is only the initial state; updateButtonStates overrides it with the selection-based
        // rule right after construction.
        duplicateButton.setEnabled( dupActions.size() > 0 );

        deleteButton.setName( "ConfigSelectionPanel_btnDelete" );
        // Delete, activate and export are plain buttons handled by this panel's actionPerformed
        // rather than by menu actions.
        deleteButton.addActionListener( this );

        activateButton.setName( "ConfigSelectionPanel_btnActivate" );
        activateButton.addActionListener( this );

        importButton.setName( "ConfigSelectionPanel_btnImport" );
        List<AbstractAction> importActions = createScopeActions( importButton );
        importButton.addMenuActions( importActions );
        // Import follows the same rule as new: it stays disabled when no scope qualifies, and no
        // selection is needed to use it.
        importButton.setEnabled( importActions.size() > 0 );

        exportButton.setName( "ConfigEditPanel_btnExport" );
        exportButton.addActionListener( this );

        toolbar.add( newButton, "0,0" );
        toolbar.add( duplicateButton, "1,0" );
        toolbar.add( deleteButton, "2,0" );
        toolbar.add( activateButton, "3,0" );
        toolbar.add( importButton, "5,0" );
        toolbar.add( exportButton, "6,0" );
        return toolbar;
    }

    /**
     * Creates actions for importing, creating or duplicating a configuration of the given scopes.
     *
     * @param target
     *            The target button to associate the actions to
     *
     * @return A list of actions for every available scope.
     */
    private List<AbstractAction> createScopeActions( Object target )
    {
        // A scope gets an action only if it is both readable and writable; the fixed check order
        // 1, 2, 4 is also the menu order.
        List<AbstractAction> list = new ArrayList<>();
        if( ConfigHub.canRead( 1 ) && ConfigHub.isScopeWritable( 1 ) )
        {
            list.add( new ConfigAction( 1, target, Icons.getIcon( "config_system_16.png" ) ) );
        }
        if( ConfigHub.canRead( 2 ) && ConfigHub.isScopeWritable( 2 ) )
        {
            list.add( new ConfigAction( 2, target, Icons.getIcon( "config_user_16.png" ) ) );
        }
        if( ConfigHub.canRead( 4 ) && ConfigHub.isScopeWritable( 4 ) )
        {
            list.add( new ConfigAction( 4, target, Icons.getIcon( "config_temp_16.png" ) ) );
        }
        return list;
    }

    /**
     * Local configuration action class for importing, creating and duplicating configurations
     */
    private class ConfigAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        /**
         * Scope into which the new, duplicated or imported configuration is placed.
         */
        private final int scope;

        /**
         * The toolbar button this action belongs to; actionPerformed compares it with
         * importButton, newButton and duplicateButton to pick the behavior.
         */
        private final Object target;

        public ConfigAction( int scope, Object target, Icon icon )
        {
            this.scope = scope;
            this.target = target;
            String tooltip = "";
            String scopeName = "";
            // A scope other than 1, 2 or 4 matches no case and leaves the tooltip empty.
            switch( scope )
            {
                case 1:
                    scopeName = LicenseMessages.getInstance().getMsg( "config.edit.create.system" );
                    setName( scopeName );
                    tooltip = LicenseMessages.getInstance().getMsg( "config.edit.scope.system.tooltip" );
                    break;
                case 2:
                    scopeName = LicenseMessages.getInstance().getMsg( "config.edit.create.user" );
                    setName( scopeName );
                    tooltip = LicenseMessages.getInstance().getMsg( "config.edit.scope.user.tooltip" );
                    break;
                case 4:
                    scopeName = LicenseMessages.getInstance().getMsg( "config.edit.create.temp" );
                    setName( scopeName );
                    tooltip = LicenseMessages.getInstance().getMsg( "config.edit.scope.temp.tooltip" );
                    break;

            }
            putValue( NAME, getName() );
            putValue( LARGE_ICON_KEY, icon );
            putValue( SMALL_ICON, icon );
            // The tooltip is scope-specific, while the icon is the scope icon passed in by
            // createScopeActions for both the small and large icon keys.
            putValue( SHORT_DESCRIPTION, tooltip );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            ConfigHub configHub = ConfigHub.getInstance();
            // Dispatches on the owning button: import opens a file chooser, while new and
            // duplicate create a configuration and then select it.
            if( target.equals( importButton ) )
            {
                // let user import a configuration
                if( scope == Configuration.SCOPE_TEMP )
                {
                    String msg = LicenseMessages.getInstance().getMsg( "config.edit.create.temp.designer" );
                    JOptionPane.showMessageDialog( ConfigManagerPanel.this, msg );
                }
                String name = "";
                // allow the user to browse for a config file
                JFileChooser chooser = new JFileChooser();
                FileNameExtensionFilter filter = new FileNameExtensionFilter( "Configuration files (*.properties)", "properties" ); //$NON-NLS-1$ //$NON-NLS-2$
                chooser.setFileFilter( filter );

                // Nothing is imported when the user cancels; only the refresh at the end of this
                // branch still runs.
                if( chooser.showOpenDialog( ConfigManagerPanel.this ) == JFileChooser.APPROVE_OPTION )
                {
                    FileInputStream fis = null;
                    try
                    {
                        File f = chooser.getSelectedFile();
                        if( f != null )
                        {
                            //auto generate a configuration name
                            String fileName = f.getName();
                            // Strips only the last extension, so "sales.v2.properties" becomes
                            // "sales.v2"; a name without a dot is used unchanged.
                            if( fileName.indexOf( "." ) > -1 )
                            {
                                fileName = fileName.substring( 0, fileName.lastIndexOf( "." ) );
                            }
                            setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
                            // The configuration name handed to the hub comes from UniqueNames for
                            // this scope, based on the file name without its extension.
                            name = UniqueNames.uniqueName( scope, fileName );
                            // The stream is assigned to the outer variable so the finally block
                            // can close it whether the import succeeds or throws.
                            fis = new FileInputStream( f );
                            ConfigHub.getInstance().importConfiguration( scope, name, fis );
                        }
                    }
                    catch( final SecurityException e1 )
                    {
                        String msg = LicenseMessages.getInstance().getMsg( "filechooser.errorImport.S.msg" );
                        String title = LicenseMessages.getInstance().getMsg( "config.edit.import.error.title" );
                        JOptionPane.showMessageDialog( ConfigManagerPanel.this, msg, title, JOptionPane.ERROR_MESSAGE );
                    }
                    catch( final FileNotFoundException e1 )
                    {
                        String msg = LicenseMessages.getInstance().getMsg( "filechooser.errorImport.FNF.msg" );
                        String title = LicenseMessages.getInstance().getMsg( "config.edit.import.error.title" );
                        JOptionPane.showMessageDialog( ConfigManagerPanel.this, msg, title, JOptionPane.ERROR_MESSAGE );
                    }
                    catch( final IOException e1 )
                    {
                        String msg = LicenseMessages.getInstance().getMsg( "filechooser.errorImport.IOE.msg" );
                        String title = LicenseMessages.getInstance().getMsg( "config.edit.import.error.title" );
                        JOptionPane.showMessageDialog( ConfigManagerPanel.this, msg, title, JOptionPane.ERROR_MESSAGE );
                    }
                    catch( final IllegalArgumentException e1 )
                    {
                        String msg = LicenseMessages.getInstance().getMsg( "filechooser.errorExport.IAE.msg" );
                        String title = LicenseMessages.getInstance().getMsg( "config.edit.import.error.title" );
                        JOptionPane.showMessageDialog( ConfigManagerPanel.this, msg, title, JOptionPane.ERROR_MESSAGE );
                    }
                    finally
                    {
                        // Closes the stream on every path out of the try block; a failure while
                        // closing is ignored.
                        if( fis != null )
                        {
                            try
                            {
                                fis.close();
                            }
                            catch( IOException e1 )
                            {
                                // nothing we can do here
                            }
                        }
                    }
                    // Uses name, which stays empty if the chooser returned no file.
                    statusPanel.fadeText( LicenseMessages.getInstance().getMsg( "config.edit.import.ok", name ) );
                    setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
                }
                // Called whether or not a file was chosen, which also clears any list selection.
                refreshTables();
            }
            else if( target.equals( newButton ) || target.equals( duplicateButton ) )
            {
                // let user create a new configuration
                if( scope == Configuration.SCOPE_TEMP )
                {
                    String msg = LicenseMessages.getInstance().getMsg( "config.edit.create.temp.designer" );
                    JOptionPane.showMessageDialog( ConfigManagerPanel.this, msg );
                }
                // Stays null when duplicating without a selection, which skips the whole
                // flush-and-select block below.
                Configuration newConfig = null;
                if( target.equals( duplicateButton ) )
                {
                    // register the unique config
                    Configuration selectedConfig = getSelectedConfiguration();
                    if( selectedConfig != null )
                    {
                        // The selected configuration is registered under the target scope through
                        // UniqueNames, so a copy can land in a different scope than its source.
                        newConfig = UniqueNames.registerUnique( scope, selectedConfig );
                    }
                }
                else
                {
                    // Get a unique name for the new configuration
                    String configName = UniqueNames.uniqueName( scope, "Default" );
                    newConfig = configHub.create( scope, configName );
                }
                if( newConfig != null )
                {
                    try
                    {
                        // Flushes the new configuration to its backing store; a
                        // BackingStoreException is only printed and the list is still refreshed
                        // and the row selected.
                        newConfig.flush();
                    }
                    catch( BackingStoreException e1 )
                    {
                        e1.printStackTrace();
                    }
                    // Must come before the selection below, because the data-changed events fired
                    // here would clear any selection made earlier.
                    refreshTables();
                    DragDropList table = null;
                    // Uses the same scope-to-list mapping as setConfigurations; any other scope
                    // leaves table null and skips selecting.
                    switch( scope )
                    {
                        case 1:
                            table = systemTablePanel;
                            break;
                        case 2:
                            table = userTablePanel;
                            break;
                        case 4:
                            table = tempTablePanel;
                            break;
                    }
                    if( table != null )
                    {
                        // select the new configuration and make it visible
                        DefaultTableModel model = table.getTableModel();
                        // Linear search comparing column 0 with equals; if the reload did not put
                        // the new configuration into this model, no row matches and nothing is
                        // selected.
                        for( int row = 0; row < model.getRowCount(); row++ )
                        {
                            if( model.getValueAt( row, 0 ).equals( newConfig ) )
                            {
                                JTable configTable = table.getTable();
                                // Selecting the row fires the shared selection listener, which
                                // clears the other two lists and updates the buttons for the new
                                // configuration.
                                configTable.getSelectionModel().setSelectionInterval( row, row );
                                Rectangle r = configTable.getCellRect( row, 0, true );
                                // The cell rectangle includes spacing, so the whole row scrolls
                                // into view even at the bottom of a long list.
                                configTable.scrollRectToVisible( r );
                                break;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Deferred with invokeLater so the focus request runs after the events already queued, such as
     * those that show the dialog.
     */
    public void focusCloseButton()
    {
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                closeButton.requestFocus();
            }
        } );
    }

    /**
     * Handles the four plain buttons; sources other than these four are ignored.
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        Object src = e.getSource();
        if( src.equals( deleteButton ) )
        {
            // delete a configuration
            Configuration configuration = getSelectedConfiguration();
            if( configuration != null )
            {
                String title = LicenseMessages.getInstance().getMsg( "config.edit.delete.title" );
                String text = LicenseMessages.getInstance().getMsg( "config.edit.delete.message", configuration.getName() );
                // Deleting the active configuration uses its own title and message so the user is
                // warned before confirming.
                boolean isActive = configuration.equals( ConfigHub.getInstance().getActiveConfiguration() );
                if( isActive )
                {
                    title = LicenseMessages.getInstance().getMsg( "config.edit.deleteActive.title" );
                    text = LicenseMessages.getInstance().getMsg( "config.edit.deleteActive.message", configuration.getName() );
                }
                int result = JOptionPane.showConfirmDialog( ConfigManagerPanel.this, text, title, JOptionPane.YES_NO_OPTION );
                if( result == JOptionPane.YES_OPTION )
                {
                    //Remove selected configuration from table panels
                    int row = tempTablePanel.getTable().getSelectedRow();
                    if( row != -1 )
                    {
                        tempTablePanel.getTableModel().removeRow( row );
                    }
                    row = systemTablePanel.getTable().getSelectedRow();
                    if( row != -1 )
                    {
                        systemTablePanel.getTableModel().removeRow( row );
                    }
                    row = userTablePanel.getTable().getSelectedRow();
                    if( row != -1 )
                    {
                        userTablePanel.getTableModel().removeRow( row );
                    }
                    // The hub deletes the configuration only after the rows are gone, and the
                    // refresh afterwards clears any remaining selection.
                    ConfigHub.getInstance().delete( configuration );
                    refreshTables();
                }
            }
        }
        else if( src.equals( activateButton ) )
        {
            // set the selected config as active config
            Configuration config = getSelectedConfiguration();
            if( config != null )
            {
                // After activation the refresh clears the selection, so the activate button ends
                // up disabled until a row is selected again.
                ConfigHub.getInstance().setActiveConfiguration( config );
                // refresh the tables
                refreshTables();
            }
        }
        else if( src.equals( closeButton ) )
        {
            // Fired before dispose so listeners can react while the panel and dialog still exist.
            firePropertyChange( "closeDialog", false, true );
            dialog.dispose();
        }
        else if( src.equals( exportButton ) )
        {
            Configuration config = getSelectedConfiguration();
            if( config != null )
            {
                // allow the user to store the config file
                JFileChooser chooser = new JFileChooser();
                // Preselects the configuration's name as the file name, which still lacks an
                // extension at this point.
                chooser.setSelectedFile( new File( config.getName() ) );

                FileNameExtensionFilter filter = new FileNameExtensionFilter( "Configuration files (*.properties)", "properties" ); //$NON-NLS-1$ //$NON-NLS-2$
                chooser.setFileFilter( filter );
                if( chooser.showSaveDialog( ConfigManagerPanel.this ) == JFileChooser.APPROVE_OPTION )
                {
                    FileOutputStream fos = null;
                    try
                    {
                        File f = chooser.getSelectedFile();
                        if( f != null )
                        {
                            // Any dot counts as an extension: "prod" becomes "prod.properties",
                            // while "prod.backup" is used as typed.
                            int dot = f.getName().indexOf( "." );
                            if( dot == -1 )
                            {
                                f = new File( f.getAbsolutePath() + ".properties" ); //$NON-NLS-1$
                            }
                            boolean doChange = true;
                            // An existing file is only overwritten after confirmation; otherwise
                            // doChange stays true and the export proceeds.
                            if( f.exists() )
                            {
                                final String quest, info;
                                quest = LicenseMessages.getInstance().getMsg( "filechooser.fileExistsOverwrite.question" );
                                info = LicenseMessages.getInstance().getMsg( "filechooser.fileExistsOverwrite.title" );
                                // Only an explicit yes overwrites the existing file.
                                int value = JOptionPane.showConfirmDialog( ConfigManagerPanel.this, quest, info, JOptionPane.YES_NO_OPTION );
                                doChange = ( value == JOptionPane.YES_OPTION );
                            }

                            if( doChange )
                            {
                                setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
                                // The stream is assigned to the outer variable so the finally
                                // block closes it even when the export throws.
                                fos = new FileOutputStream( f );
                                // Exports by scope and name rather than by the Configuration
                                // object, so the hub looks the configuration up again.
                                ConfigHub.getInstance().export( config.getScope(), config.getName(), fos );
                            }
                        }
                    }
                    catch( final SecurityException e1 )
                    {
                        String msg = LicenseMessages.getInstance().getMsg( "filechooser.errorExport.S.msg" );
                        String title = LicenseMessages.getInstance().getMsg( "filechooser.errorExport.title" );
                        JOptionPane.showMessageDialog( ConfigManagerPanel.this, msg, title, JOptionPane.ERROR_MESSAGE );
                    }
                    catch( final FileNotFoundException e1 )
                    {
                        String msg = LicenseMessages.getInstance().getMsg( "filechooser.errorExport.FNF.msg" );
                        String title = LicenseMessages.getInstance().getMsg( "filechooser.errorExport.title" );
                        JOptionPane.showMessageDialog( ConfigManagerPanel.this, msg, title, JOptionPane.ERROR_MESSAGE );
                    }
                    catch( final IOException e1 )
                    {
                        String msg = LicenseMessages.getInstance().getMsg( "filechooser.errorExport.IOE.msg" );
                        String title = LicenseMessages.getInstance().getMsg( "filechooser.errorExport.title" );
                        JOptionPane.showMessageDialog( ConfigManagerPanel.this, msg, title, JOptionPane.ERROR_MESSAGE );
                    }
                    finally
                    {
                        // Closes the output stream on every path; a failure while closing is
                        // ignored.
                        if( fos != null )
                        {
                            try
                            {
                                fos.close();
                            }
                            catch( IOException e1 )
                            {
                                // nothing we can do here
                            }
                        }
                    }
                    // Shows the configuration's name in the status label, then the cursor set to
                    // wait above is restored.
                    statusPanel.fadeText( LicenseMessages.getInstance().getMsg( "config.edit.export.ok", config.getName() ) );
                    setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
                }
            }
        }
    }

}
