/*
 * A Swing panel that lists data source configurations for one preference scope in a sortable table
 * and lets the user add, edit, remove, duplicate, import, export, and copy or move them to other
 * scopes. In the combined scope it shows only an edit-list button that opens the full editor, and
 * it uses single selection. Otherwise it shows six action buttons, allows multiple selection, and
 * offers a right-click copy/move menu and a Delete key binding. The inner EditorListener receives
 * button clicks, mouse clicks and selection changes, enables the buttons according to the
 * selection, and passes double-clicks and selection changes on to outside listeners. Work on the
 * configurations is delegated to DataSourceConfigurationManager, and the table model supplies the
 * rows.
 */
package com.inet.report.config.datasource.dialog;

import com.inet.lib.swing.RowMappingTable;
import com.inet.report.config.datasource.DataSourceConfig;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.DataSourceListener;
import com.inet.report.config.datasource.DataSourceXmlFile;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * This panel is a table viewer for datasource configurations. It consists of the datasource table
 * and buttons to add, modify, remove, duplicate, import and export the data source configurations.
 * External components can move the selection with the method
 * {@link #selectConfiguration(DataSourceConfig)} and listen to changes of the selection with a
 * {@link ListSelectionListener}.
 */
public class DataSourceEditor extends JPanel {

    /**
     * Message lookup for the default locale at construction time; every button label, menu text
     * and dialog text in the panel comes from it.
     */
    private DialogMessages messages = DialogMessages.getInstance(Locale.getDefault());

    private JButton editListButton;
    private JButton addButton, editButton, removeButton, importButton, exportButton, duplicateButton;
    private RowMappingTable table;
    private DataSourceTableModel tableModel;
    private EditorListener editorListener;
    /**
     * Outside listeners are kept in vectors and copied to arrays when an event fires, so a
     * listener added or removed during delivery does not change that round.
     */
    private Vector<ActionListener> actionListeners;
    private Vector<ListSelectionListener> selectionListeners;
    /**
     * Action command sent to double-click listeners; setActionCommand keeps it non-null by storing
     * an empty string instead of null.
     */
    private String command;
    private int preferenceScope;
    /**
     * Computed once in the constructor from the scope, so a later change in write permission is
     * not reflected in the buttons or labels.
     */
    private boolean writable;
    private KeyboardFocusManager focusManager;
    /**
     * Static, so the last import or export folder is shared by every editor instance in the
     * process.
     */
    private static String lastDirectory = "";
    private final boolean readOnly;
    private JPopupMenu popupMenu;

    /**
     * Creates a new editor for the scope 3.
     *
     * @param readOnly the read only flag for the table model
     */
    public DataSourceEditor( boolean readOnly ) {
        // Delegates with scope 3, which the constructor documentation describes as the scope that
        // shows only the edit list button.
        this( 3, readOnly );
    }

    /**
     * Creates a new editor.
     *
     * @param preferenceScope the initial preference scope, for the scope 3 only an edit list button
     *            is shown
     * @param readOnly the read only flag for the table model
     */
    public DataSourceEditor( int preferenceScope, boolean readOnly ) {
        super( new BorderLayout( 10, 0 ) );

        this.preferenceScope = preferenceScope;
        // Must be set before buildLayout, because the button labels and the enabled states of the
        // add and import buttons read it.
        writable = DataSourceConfigurationManager.canWrite( preferenceScope );
        this.readOnly = readOnly;

        // Order matters: buildLayout uses the table model, the shared listener and the focus
        // manager created by initModels.
        initModels();
        buildLayout();
    }

    /**
     * Initialize the models that are used in the editor.
     */
    private void initModels() {
        // The model is given the same scope and read-only flag as the editor, so the rows always
        // belong to the scope that the buttons act on.
        tableModel = new DataSourceTableModel( preferenceScope, readOnly );
        editorListener = new EditorListener();
        actionListeners = new Vector<ActionListener>();
        selectionListeners = new Vector<ListSelectionListener>();
        command = "";
        // Captured once; the Tab and Shift+Tab actions use it to move focus out of the table.
        focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    }

    /**
     * Build the layout of the Panel.
     */
    private void buildLayout() {
        // Create the table
        table = new RowMappingTable( tableModel );
        table.setName( "config.datasource.configtable" );
        table.getRowMapper().addSortColumn( 0, 1 );
        table.setShowGrid( false );
        table.setIntercellSpacing( new Dimension( 0, 0 ) );
        table.setDefaultRenderer( Object.class, new NoFocusCellRenderer() );
        table.setPreferredScrollableViewportSize( new Dimension( 300, 200 ) );

        // Type-to-find: a key press selects the next row whose first column starts with the typed
        // character, ignoring case, and repeated presses cycle through the matching rows.
        table.addKeyListener( new KeyAdapter() {

            @Override
            public void keyPressed( KeyEvent evt ) {
                // Backspace jumps to the first row and scrolls it into view.
                if( evt.getKeyCode() == KeyEvent.VK_BACK_SPACE ) {
                    if( tableModel.getRowCount() > 0 ) {
                        table.getSelectionModel().setSelectionInterval( 0, 0 );
                        table.scrollRectToVisible( table.getCellRect( 0, 0, true ) );
                    }
                }

                char c = evt.getKeyChar();
                int start = 0;
                // The search only continues past the current row when exactly one row is selected
                // and that row already matches the character; otherwise it starts at the top.
                if( table.getSelectedRowCount() == 1 ) {
                    // check the selected row
                    int row = table.getSelectedRow();
                    if( tableModel.getValueAt( row, 0 ).toString().toLowerCase().startsWith( String.valueOf( c ).toLowerCase() ) ) {
                        // The search starts at the row after the selected one. Example with rows
                        // Alpha, Apex, Beta and Alpha selected: typing a gives start 1, Apex
                        // matches and is selected.
                        start = table.toViewRow( row ) + 1;
                        // check the next row
                        if( start >= tableModel.getRowCount() || !tableModel.getValueAt( table.toModelRow( start ), 0 ).toString().toLowerCase().startsWith( String.valueOf( c ).toLowerCase() ) ) {
                            // go back to the start
                            start = 0;
                            // Wrap-around: when the next row does not match, the search restarts
                            // at the first matching row from the top. With Apex selected in the
                            // example, typing a finds Beta does not match, so the search starts
                            // again and selects Alpha.
                            while( start < tableModel.getRowCount() ) {
                                if( tableModel.getValueAt( table.toModelRow( start ), 0 ).toString().toLowerCase().startsWith( String.valueOf( c ).toLowerCase() ) ) {
                                    break;
                                }
                                start++;
                            }
                        }
                    }
                }
                // Selects and scrolls to the first matching row from start; when nothing matches,
                // the selection stays as it is.
                for( int i = start; i < tableModel.getRowCount(); i++ ) {
                    if( tableModel.getValueAt( table.toModelRow( i ), 0 ).toString().toLowerCase().startsWith( String.valueOf( c ).toLowerCase() ) ) {
                        table.getSelectionModel().setSelectionInterval( i, i );
                        table.scrollRectToVisible( table.getCellRect( i, 0, true ) );
                        break;
                    }
                }
            }
        } );

        // The popup is only reachable outside the combined scope. It is opened from both press and
        // release, because isPopupTrigger is true on different events depending on the platform,
        // and only when at least one row is selected.
        if( preferenceScope != DataSourceConfigurationManager.SCOPE_COMBINED ) {
            table.addMouseListener( new MouseAdapter() {
                @Override
                public void mouseReleased( MouseEvent e ) {
                    // Mac: the event will come on the mouseReleased, and not on mousePressed
                    if( e.isPopupTrigger() ) {
                        if( table.getSelectedRowCount() > 0 ) {
                            popupMenu.show( (Component)e.getSource(), e.getX(), e.getY() );
                        }
                    } else {
                        super.mouseReleased( e );
                    }
                }

                @Override
                public void mousePressed( MouseEvent e ) {
                    // on MS-Windows, the event will come on the mousePressed, and not on
                    // mouseReleased
                    if( e.isPopupTrigger() ) {
                        if( table.getSelectedRowCount() > 0 ) {
                            popupMenu.show( (Component)e.getSource(), e.getX(), e.getY() );
                        }
                    } else {
                        super.mousePressed( e );
                    }
                }
            } );
        }

        JPanel panel;

        // create right click menus for datasources
        popupMenu = new JPopupMenu();

        // the system, user and temp scope
        int[] scopes = new int[] {1, 2, 4};
        // Display names paired by index with the scopes array, so scopeName[s] labels the menu
        // items for scopes[s].
        String[] scopeName = new String[] {messages.getMsg( "dsm.systemtab" ), messages.getMsg( "dsm.usertab" ),
                messages.getMsg( "dsm.temptab" )};

        // Index 0 copies and index 1 moves; each string is stored as the menu item name and also
        // completes the message key dsc.copyTo or dsc.moveTo.
        String[] menuItems = new String[] {"copyTo", "moveTo"};
        // One action is shared by all copy and move items; the item name chooses copy or move, and
        // the action command holds the target scope as a decimal string.
        final AbstractAction menuAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent event ) {
                if( event.getSource() instanceof JMenuItem ) {
                    JMenuItem item = (JMenuItem)event.getSource();
                    String action = item.getName();
                    int scope = Integer.parseInt( item.getActionCommand() );

                    // Write permission for the target scope is checked again when the action runs,
                    // not only when the menu is built.
                    if( !DataSourceConfigurationManager.canWrite( scope ) ) {
                        return;
                    }

                    // The configurations are collected before any save, so the list being
                    // processed does not change when saving updates the table.
                    int[] selectedRows = table.getSelectedRows();
                    ArrayList<DataSourceConfig> selectedConfigurations = new ArrayList<DataSourceConfig>();
                    for( int row : selectedRows ) {
                        selectedConfigurations.add( tableModel.getDataSource( row ) );
                    }

                    // result of the dialog: 0 = skip, 1 = overwrite, 2 = rename
                    int result = 1;
                    // Once the user checks the remember box in the conflict dialog, that choice is
                    // reused for every later conflict in this batch without asking again.
                    boolean rememberedResult = false;
                    for( DataSourceConfig config : selectedConfigurations ) {
                        String name = config.getConfigurationName();
                        boolean nameExistsInScope = DataSourceConfigurationManager.hasConfiguration( name, scope );

                        // if remmebering the result the dialog will not be shown
                        if( !rememberedResult ) {
                            // Without a remembered decision the result goes back to overwrite for
                            // each entry; for names that do not exist in the target this changes
                            // nothing, because those are always saved.
                            result = 1;
                        }

                        if( nameExistsInScope && !rememberedResult ) {
                            // Long names are cut for the dialog: a 25-character name becomes its
                            // first 17 characters plus "...", 20 characters in all.
                            if( name.length() > 20 ) {
                                name = name.substring( 0, 17 ) + "...";
                            }
                            // The third argument tells the dialog whether more than one
                            // configuration is being handled, in which case it can offer to
                            // remember the choice.
                            ConfigExistsDialog dlg = new ConfigExistsDialog( DataSourceEditor.this, name, selectedConfigurations.size() > 1 );
                            result = dlg.getResult();
                            rememberedResult = dlg.getRememberDecision();
                        }
                        // A skipped conflict also skips the move removal below, so a skipped entry
                        // stays in its source scope.
                        if( result == 0 && nameExistsInScope ) {
                            // skipped, the entry is neither copied nor moved
                            continue;
                        }
                        // Overwrite, or no conflict: the configuration is saved under its own
                        // name; listeners get onSaved only when the name was new in the target
                        // scope.
                        if( result == 1 || !nameExistsInScope ) {
                            DataSourceConfigurationManager.save( config, scope );
                            if( !nameExistsInScope ) {
                                //notify listeners
                                for( DataSourceListener listener : DataSourceConfigurationManager.getListeners() ) {
                                    listener.onSaved( config );
                                }
                            }
                        } else if( result == 2 && nameExistsInScope ) {
                            // Rename: a copy gets a name that is unique in the target scope and
                            // the same properties, so the existing entry there stays as it is.
                            DataSourceConfig renamedConfig = new DataSourceConfig( DataSourceConfigurationManager.makeUniqueName( config.getConfigurationName(), scope ) );
                            renamedConfig.setProperties( config.getProperties() );

                            DataSourceConfigurationManager.save( renamedConfig, scope );
                            //notify listeners
                            for( DataSourceListener listener : DataSourceConfigurationManager.getListeners() ) {
                                listener.onSaved( renamedConfig );
                            }

                        }
                        // For a move, the source entry is removed from the editor's own scope
                        // after it has been saved or renamed in the target scope.
                        if( menuItems[1].equals( action ) ) {
                            //move -> remove the entry from the original scope
                            DataSourceConfigurationManager.remove( config.getConfigurationName(), preferenceScope );
                        }
                    }
                }
            }
        };

        // Builds the menu as a copy group and a move group with a separator between them; each
        // group has one item per writable scope other than the editor's own.
        for( int i = 0; i < menuItems.length; i++ ) {
            if( i > 0 ) {
                popupMenu.add( new JSeparator() );
            }
            for( int s = 0; s < scopes.length; s++ ) {
                final int scope = scopes[s];
                // The current scope and scopes that cannot be written are left out, so a group may
                // be empty when no other scope can be written.
                if( preferenceScope != scope && DataSourceConfigurationManager.canWrite( scope ) ) {
                    JMenuItem menuMove = new JMenuItem( messages.getMsg( "dsc." + menuItems[i], scopeName[s] ) );
                    menuMove.setActionCommand( String.valueOf( scope ) );
                    menuMove.setName( menuItems[i] );
                    menuMove.addActionListener( menuAction );
                    popupMenu.add( menuMove );
                }
            }
        }

        table.add( popupMenu );

        // create focus keyboard actions
        InputMap tableInputMap = table.getInputMap( JComponent.WHEN_FOCUSED );
        // Tab and Shift+Tab are rebound so that they move focus to the next or previous component
        // instead of between table cells.
        tableInputMap.put( KeyStroke.getKeyStroke( java.awt.event.KeyEvent.VK_TAB, 0 ), "tab" );
        table.getActionMap().put( "tab", new AbstractAction() {

            @Override
            public void actionPerformed( ActionEvent evt ) {
                focusManager.focusNextComponent( table );
            }
        } );
        tableInputMap.put( KeyStroke.getKeyStroke( java.awt.event.KeyEvent.VK_TAB, java.awt.event.InputEvent.SHIFT_MASK ), "tab_shift" );
        table.getActionMap().put( "tab_shift", new AbstractAction() {

            @Override
            public void actionPerformed( ActionEvent evt ) {
                focusManager.focusPreviousComponent( table );
            }
        } );
        // Enter in the table presses the root pane's default button, so the surrounding dialog
        // reacts as if its main button was clicked.
        tableInputMap.put( KeyStroke.getKeyStroke( java.awt.event.KeyEvent.VK_ENTER, 0 ), "enter" );
        table.getActionMap().put( "enter", new AbstractAction() {

            @Override
            public void actionPerformed( ActionEvent evt ) {
                getRootPane().getDefaultButton().doClick();
            }
        } );
        if( preferenceScope != DataSourceConfigurationManager.SCOPE_COMBINED ) {
            // Bound on the panel for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Delete removes the
            // selection while the table or any button inside the panel has focus.
            getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), "remove" );
            getActionMap().put( "remove", new AbstractAction() {

                @Override
                public void actionPerformed( ActionEvent e ) {
                    removeSelected();
                }
            } );
        }

        // Create and register the edit buttons, scope 3 gets only the edit list button
        if( preferenceScope != DataSourceConfigurationManager.SCOPE_COMBINED ) {

            // Create/layout buttons
            addButton = new JButton( messages.getMsg( "add" ) );
            // Without write permission the edit button is labeled show, and the dialog is opened
            // with writable false.
            editButton = new JButton( writable ? messages.getMsg( "edit" ) : messages.getMsg( "show" ) );
            removeButton = new JButton( messages.getMsg( "remove" ) );
            duplicateButton = new JButton( messages.getMsg( "duplicate" ) );
            importButton = new JButton( messages.getMsg( "import" ) );
            exportButton = new JButton( messages.getMsg( "export" ) );

            // Only add and import can be used with no selection; the other buttons wait for
            // valueChanged to enable them.
            addButton.setEnabled( writable );
            editButton.setEnabled( false );
            removeButton.setEnabled( false );
            duplicateButton.setEnabled( false );
            importButton.setEnabled( writable );
            exportButton.setEnabled( false );

            addButton.addActionListener( editorListener );
            editButton.addActionListener( editorListener );
            removeButton.addActionListener( editorListener );
            duplicateButton.addActionListener( editorListener );
            importButton.addActionListener( editorListener );
            exportButton.addActionListener( editorListener );

            addButton.setName( "dseditor.button.add" );
            editButton.setName( "dseditor.button.edit" );
            removeButton.setName( "dseditor.button.remove" );
            duplicateButton.setName( "dseditor.button.duplicate" );
            importButton.setName( "dseditor.button.import" );
            exportButton.setName( "dseditor.button.export" );

            // A six-row grid gives the buttons equal height with 10 pixels between them.
            panel = new JPanel( new GridLayout( 6, 1, 3, 10 ) );
            panel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );
            panel.add( addButton );
            panel.add( editButton );
            panel.add( removeButton );
            panel.add( duplicateButton );
            panel.add( importButton );
            panel.add( exportButton );

            table.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );

        } else {
            editListButton = new JButton( messages.getMsg( "editlist" ) );
            editListButton.addActionListener( editorListener );
            editListButton.setName( "dseditor.button.editlist" );

            panel = new JPanel( new GridLayout( 1, 1, 3, 10 ) );
            panel.add( editListButton );

            // The combined scope allows a single selection only, which matches the single
            // configuration passed to the full editor.
            table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        }

        // Create right alignment
        JPanel estPanel = new JPanel( new BorderLayout( 0, 0 ) );
        // The buttons go at NORTH and an empty filler panel takes the rest, so the column keeps
        // its natural height at the top right.
        estPanel.add( panel, BorderLayout.NORTH );
        estPanel.add( new JPanel(), BorderLayout.CENTER );
        JScrollPane scrollPanel = new JScrollPane( table );
        // The viewport takes the table's background so that the area below the last row looks like
        // part of the table.
        scrollPanel.getViewport().setBackground( table.getBackground() );
        add( scrollPanel, BorderLayout.CENTER );
        add( estPanel, BorderLayout.EAST );

        // Register listeners
        table.addMouseListener( editorListener );
        // The same listener enables the buttons and forwards selection changes; it is added after
        // the buttons exist, because valueChanged uses them.
        table.getSelectionModel().addListSelectionListener( editorListener );
        // Clicks on the empty viewport below the rows also go to EditorListener, which clears the
        // selection.
        scrollPanel.getViewport().addMouseListener( editorListener );
    }

    /** {@inheritDoc} */
    @Override
    public boolean requestFocusInWindow() {
        // Focus requests for the panel are passed to the table, so keyboard navigation and
        // type-to-find work right away.
        return table.requestFocusInWindow();
    }

    /**
     * Registers an ActionListener so that when an action is performed on this editor panel, i.e.,
     * when a row of the table is double-clicked, the listener is notified
     * and so can perform some additional processing.
     *
     * @param listener The ActionListener to register
     */
    public void addActionListener( ActionListener listener ) {
        actionListeners.add( listener );
    }

    /**
     * Unregisters the specified ActionListener, if it was.
     *
     * @param listener The ActionListener to unregister.
     */
    public void removeActionListener( ActionListener listener ) {
        actionListeners.remove( listener );
    }

    /**
     * Executes the action of the previously registered listeners so that they react in consequence
     * to a double-click on a row of the table.
     *
     * @param e The ActionEvent that is sent to the listeners.
     */
    private void fireActionEvent( ActionEvent e ) {
        final ActionEvent event = e;
        // The listeners are copied now and called later on the event dispatch thread with
        // invokeLater, after the current mouse event has been handled.
        final Object[] listeners = actionListeners.toArray();
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                for( int i = 0; i < listeners.length; i++ ) {
                    ( (ActionListener)listeners[i] ).actionPerformed( event );
                }
            }
        } );
    }

    /**
     * Sets the action command that will be sent to the listeners registered with addActionListener.
     *
     * @param actionCommand An instance of String that contains the action command.
     */
    public void setActionCommand( String actionCommand ) {
        // A null command is stored as an empty string, so getActionCommand never returns null.
        command = ( actionCommand != null ) ? actionCommand : "";
    }

    /**
     * Returns the current action command.
     *
     * @return The current action command.
     */
    public String getActionCommand() {
        return command;
    }

    /**
     * Registers a ListSelectionListener so that when the table of data source configurations
     * changes, the listener is notified and so can perform some additional processing.
     *
     * @param listener The ListSelectionListener to register
     */
    public void addListSelectionListener( ListSelectionListener listener ) {
        selectionListeners.add( listener );
    }

    /**
     * Unregisters the specified ListSelectionListener, if it was.
     *
     * @param listener The ListSelectionListener to unregister.
     */
    public void removeListSelectionListener( ListSelectionListener listener ) {
        selectionListeners.remove( listener );
    }

    /**
     * Executes the action of the previously registered listeners so that they react in consequence
     * to whether the currently selected item of the table has changed or not.
     *
     * @param event The ListSelectionEvent that is sent to the listeners.
     */
    private void fireSelectionEvent( ListSelectionEvent event ) {
        final ListSelectionEvent eve = event;
        // Same delayed delivery as fireActionEvent: a snapshot of the listeners is called later on
        // the event dispatch thread.
        final Object[] listeners = selectionListeners.toArray();
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                for( int i = 0; i < listeners.length; i++ ) {
                    ( (ListSelectionListener)listeners[i] ).valueChanged( eve );
                }
            }
        } );
    }

    /**
     * Selects the row in the table that corresponds to the given configuration and makes it visible
     * by scrolling the table if necessary. If the selected configuration does not exist in the
     * table, the table is cleared of any previous selection.
     *
     * @param config the DataSourceConfig
     * @return true, if the given DataSourceConfig was found in the list and was selected
     */
    public boolean selectConfiguration( DataSourceConfig config ) {
        // indexOf returns -1 when the configuration is not in the model; any other value is used
        // directly as the table row to select.
        int row = tableModel.indexOf( config );
        if( row != -1 ) {
            table.setRowSelectionInterval( row, row );
            table.scrollRectToVisible( table.getCellRect( row, 0, true ) );
            return true;
        }
        // An unknown configuration clears the selection, and the selection listeners are told
        // through valueChanged.
        table.clearSelection();
        return false;
    }

    /**
     * Returns the selected configuration, if any; otherwise null
     *
     * @return The currently selected configuration, or null.
     */
    public DataSourceConfig getSelectedConfiguration() {
        int row = table.getSelectedRow();
        // With several rows selected, the configuration of the first selected row is returned.
        return ( row != -1 ) ? tableModel.getDataSource( row ) : null;
    }

    /**
     * Displays a dialog that allows the user to create a new DataSourceConfig and selects it.
     */
    private void addConfiguration() {
        // create new configuration
        DataSourceConfig newConfig;
        // Reaching this in the combined scope is an error; the add button is not created in that
        // scope, so normally it cannot happen.
        if( preferenceScope != DataSourceConfigurationManager.SCOPE_COMBINED ) {
            newConfig = DriverSelectDialog.showDialog( getOwnerWindow(), preferenceScope );
        } else {
            throw new IllegalArgumentException( "[DataSourceEditor - addConfiguration()] Invalid value for member 'preferenceScope'" );
        }
        // A null result from the driver dialog leaves the selection as it is.
        if( newConfig != null ) {
            selectConfiguration( newConfig );
        }
    }

    /**
     * Displays the edit dialog for the selected DataSourceConfig and selects the edited one.
     */
    void editConfiguration() {
        // Only the first selected row is edited; the edit button is enabled only when exactly one
        // row is selected.
        int row = table.getSelectedRow();
        if( row != -1 ) {
            DataSourceConfig config = tableModel.getDataSource( row );
            DataSourceConfig editedConfig;
            if( preferenceScope != DataSourceConfigurationManager.SCOPE_COMBINED ) {
                // writable is passed on, so without write permission the dialog only shows the
                // configuration.
                editedConfig = DataSourceDialog.showDialog( getOwnerWindow(), config, preferenceScope, writable );
            } else {
                throw new IllegalArgumentException( "[DataSourceEditor - editConfiguration()] Invalid value for member 'preferenceScope'" );
            }
            if( editedConfig != null ) {
                selectConfiguration( editedConfig );
            }
        }
    }

    /**
     * Deletes every selected configuration from the editor's scope after a Yes in the
     * confirmation; with no selection it returns without asking.
     */
    private void removeSelected() {
        int[] rows = table.getSelectedRows();
        int numRows = rows.length;
        if( numRows == 0 ) {
            return;
        }
        // The configurations are collected before the confirmation dialog so that the removal acts
        // on the selection as it was when the command was given.
        DataSourceConfig[] selectedConfigs = new DataSourceConfig[numRows];
        for( int n = 0; n < numRows; n++ ) {
            selectedConfigs[n] = tableModel.getDataSource( rows[n] );
        }
        if( JOptionPane.showConfirmDialog( DataSourceEditor.this, messages.getMsg( "dsm.remove.text" ), messages.getMsg( "dsm.remove" ),
                                           JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ) {
            DataSourceConfigurationManager.removeAll( selectedConfigs, preferenceScope );
        }
    }

    /**
     * Creates a copy of the first selected configuration in the same scope and selects the copy.
     */
    private void duplicateSelected() {
        int row = table.getSelectedRow();
        if( row != -1 ) {
            // create a duplicate of the selected DataSourceConfig
            DataSourceConfig srcConfig = tableModel.getDataSource( row );
            // The new name is the localized copy-of prefix, a space and the source name, made
            // unique in the scope so that it cannot collide with an existing entry.
            DataSourceConfig newConfig = DataSourceConfigurationManager.createConfiguration( DataSourceConfigurationManager.makeUniqueName(
                                                                                                                                            messages.getMsg( "dsc.copyof" ) + " " + srcConfig.getConfigurationName(),
                                                                                                                                            preferenceScope ),
                                                                                             preferenceScope );
            newConfig.setProperties( srcConfig.getProperties() );
            // prepare is called with the editor's scope after the properties are copied.
            newConfig.prepare( preferenceScope );

            // select the duplicate
            row = tableModel.indexOf( newConfig );
            // The copy is looked up again by indexOf so that its own row, not the source row, is
            // selected and scrolled to.
            table.setRowSelectionInterval( row, row );
            scrollToRow( row );
        }
    }

    /**
     * Converts the row to view order and scrolls to it, assuming every row has the same height.
     */
    private void scrollToRow( int row ) {
        row = table.toViewRow( row );
        int h = table.getRowHeight();
        // Example: view row 5 with height 18 scrolls a rectangle that starts at y 90 and is 18
        // pixels high.
        table.scrollRectToVisible( new Rectangle( 0, row * h, 1, h ) );
    }

    /**
     * Reads configurations from an XML file chosen by the user, saves them into the editor's scope
     * with the same skip, overwrite or rename choice as copy/move, and then selects all rows that
     * did not exist before.
     */
    private void importConfigurations() {
        try {
            JFileChooser fileChooser = new JFileChooser();
            // Shows folders and files whose names end in xml, ignoring case.
            FileFilter ff = new FileFilter() {

                @Override
                public boolean accept( File f ) {
                    if( f.isDirectory() ) {
                        return true;
                    }
                    if( f.getName().toLowerCase().endsWith( "xml" ) ) {
                        return true;
                    }

                    return false;
                }

                @Override
                public String getDescription() {
                    return "XML File";
                }
            };
            fileChooser.setFileFilter( ff );
            fileChooser.setMultiSelectionEnabled( false );
            fileChooser.setCurrentDirectory( new File( lastDirectory ) );
            int result = fileChooser.showOpenDialog( getOwnerWindow() );
            if( result == JFileChooser.APPROVE_OPTION ) {
                File file = fileChooser.getSelectedFile();
                // The folder of the chosen file is remembered for the next import or export in any
                // editor.
                lastDirectory = file.getParentFile().getAbsolutePath();
                // snapshot current list
                DataSourceConfig[] oldConfigs = tableModel.getAllDataSources();
                // read data sources from file
                DataSourceConfig[] configs = new DataSourceXmlFile( file ).read();
                // result of the dialog: 0 = skip, 1 = overwrite, 2 = rename
                int storeResult = 1;
                // Same decision rules as the copy/move menu: one choice may be remembered for the
                // rest of the file, and otherwise overwrite is assumed for names with no conflict.
                boolean rememberedResult = false;
                for( DataSourceConfig config : configs ) {
                    String name = config.getConfigurationName();
                    boolean nameExistsInScope = DataSourceConfigurationManager.hasConfiguration( name, preferenceScope );

                    // if remmebering the result the dialog will not be shown
                    if( !rememberedResult ) {
                        storeResult = 1;
                    }

                    // The dialog only appears for a name that already exists in the scope and when
                    // no decision has been remembered.
                    if( nameExistsInScope && !rememberedResult ) {
                        if( name.length() > 20 ) {
                            name = name.substring( 0, 17 ) + "...";
                        }
                        ConfigExistsDialog dlg = new ConfigExistsDialog( DataSourceEditor.this, name, configs.length > 1 );
                        storeResult = dlg.getResult();
                        rememberedResult = dlg.getRememberDecision();
                    }
                    // A conflict with result 0 matches neither branch, so that entry is skipped
                    // without saving and without notifying.
                    if( storeResult == 1 || !nameExistsInScope ) {
                        DataSourceConfigurationManager.save( config, preferenceScope );
                        if( !nameExistsInScope ) {
                            //notify listeners
                            for( DataSourceListener listener : DataSourceConfigurationManager.getListeners() ) {
                                listener.onSaved( config );
                            }
                        }
                    } else if( storeResult == 2 && nameExistsInScope ) {
                        // Rename keeps the existing entry and saves the imported properties under
                        // a name that is unique in the scope.
                        DataSourceConfig renamedConfig = new DataSourceConfig( DataSourceConfigurationManager.makeUniqueName( config.getConfigurationName(), preferenceScope ) );
                        renamedConfig.setProperties( config.getProperties() );
                        DataSourceConfigurationManager.save( renamedConfig, preferenceScope );
                        //notify listeners
                        for( DataSourceListener listener : DataSourceConfigurationManager.getListeners() ) {
                            listener.onSaved( renamedConfig );
                        }
                    }
                    // if skipped do nothing
                }
                //'configs' may be of different size than the current list, because of the name conflicts
                DataSourceConfig[] newConfigs = tableModel.getAllDataSources();
                // New rows are found by comparing the list after the import with the snapshot
                // taken before it, using equals. Overwritten entries were already in the snapshot,
                // so only new and renamed entries are added to the selection.
                for( int i = 0; i < newConfigs.length; i++ ) {
                    DataSourceConfig nc = newConfigs[i];
                    boolean isNew = true;
                    for( DataSourceConfig oc : oldConfigs ) {
                        if( nc.equals( oc ) ) {
                            isNew = false;
                            break;
                        }
                    }
                    if( isNew ) {
                        // add to the table selection
                        int row = tableModel.indexOf( nc );
                        table.addRowSelectionInterval( row, row );
                        scrollToRow( row );
                    }
                }
            }
        } catch( Throwable e ) {
            // Any failure, including one raised by reading the file, is shown as an error dialog
            // instead of being passed to the caller.
            messages.showError( this, e );
        }
    }

    /**
     * Writes the selected configurations to an XML file chosen by the user, asking before an
     * existing file is replaced.
     */
    private void exportConfigurations() {
        int[] rows = table.getSelectedRows();
        int numRows = rows.length;
        DataSourceConfig[] selectedConfigs = new DataSourceConfig[numRows];
        for( int n = 0; n < numRows; n++ ) {
            selectedConfigs[n] = tableModel.getDataSource( rows[n] );
        }
        JFileChooser fileChooser = new JFileChooser();
        FileFilter ff = new FileFilter() {

            @Override
            public boolean accept( File f ) {
                if( f.isDirectory() ) {
                    return true;
                }
                if( f.getName().endsWith( "xml" ) ) {
                    return true;
                }
                return false;
            }

            @Override
            public String getDescription() {
                return "XML File";
            }
        };
        fileChooser.setFileFilter( ff );
        fileChooser.setMultiSelectionEnabled( false );
        // The suggested file name is the configuration's name when one row is selected and
        // MultipleDataSources otherwise, in the last used folder.
        String first = "MultipleDataSources";
        if( numRows == 1 ) {
            first = selectedConfigs[0].getConfigurationName();
        }
        fileChooser.setSelectedFile( new File( lastDirectory, first ) );
        // The loop shows the save dialog again only when the user answers No to overwriting; every
        // other path leaves it with break.
        while( true ) {
            int result = fileChooser.showSaveDialog( getOwnerWindow() );
            if( result == JFileChooser.APPROVE_OPTION ) {
                File file = fileChooser.getSelectedFile();
                lastDirectory = file.getParentFile().getAbsolutePath();
                String abs = file.getAbsolutePath();
                // An .xml extension is added when missing, comparing case-insensitively: reports
                // becomes reports.xml, and A.XML stays as it is.
                if( !abs.toLowerCase().endsWith( ".xml" ) ) {
                    abs += ".xml";
                    file = new File( abs );
                }

                // ask before overwriting an existing file
                if( file.exists() ) {
                    // Yes falls through to the export, No shows the chooser again, and Cancel or
                    // closing the dialog stops without writing.
                    int i = JOptionPane.showConfirmDialog( DataSourceEditor.this, messages.getMsg( "emi.file_exists_overwrite" ), messages.getMsg( "export" ),
                                                           JOptionPane.YES_NO_CANCEL_OPTION );
                    // if cancel, return
                    if( i == JOptionPane.CANCEL_OPTION || i == JOptionPane.CLOSED_OPTION ) {
                        break;
                    }
                    // if yes, do nothing, if no, try again
                    if( i == JOptionPane.NO_OPTION ) {
                        continue;
                    }
                }
                // The configurations collected at the start are exported, even if the table
                // selection changed while the dialogs were open.
                DataSourceConfigurationManager.exportConfigurations( selectedConfigs, file );
                break;
            }
            // Reached when the chooser was cancelled or closed, which ends the export.
            break;
        }
    }

    /**
     * Returns the nearest Window that contains this panel, or null when the panel is not inside a
     * window; it is used as the owner of every dialog opened here.
     */
    private Window getOwnerWindow() {
        return (Window)SwingUtilities.getAncestorOfClass( Window.class, this );
    }

    /**
     * Receives and manages the user actions on the buttons, the mouse clicks and the selection changes of the table.
     */
    private class EditorListener extends MouseAdapter implements ActionListener, ListSelectionListener {

        /**
         * EditorListener is the single listener for the buttons, the table and viewport mouse
         * events, and selection changes. A double-click with the left button on an existing row
         * sends the current action command to the action listeners; a double-click below the last
         * row does nothing.
         */
        @Override
        public void mouseClicked( MouseEvent e ) {
            if( e.getButton() == MouseEvent.BUTTON1 ) {
                if( e.getClickCount() > 1 ) {
                    // if row was double-clicked
                    if( table.rowAtPoint( e.getPoint() ) != -1 ) {
                        fireActionEvent( new ActionEvent( DataSourceEditor.this, ActionEvent.ACTION_PERFORMED, getActionCommand() ) );
                    }
                }
            }
        }

        @Override
        public void mouseReleased( MouseEvent e ) {
            // Release is handled like press, so clicking outside the rows clears the selection on
            // either event.
            this.mousePressed( e );
        }

        @Override
        public void mousePressed( MouseEvent e ) {
            // On the table, only a click outside any row clears the selection; any other source,
            // which is the viewport here, always clears it.
            if( e.getSource() == table ) {
                if( table.rowAtPoint( e.getPoint() ) == -1 ) {
                    // clicked outside of the rows, clear selection
                    table.getSelectionModel().clearSelection();
                }
            } else { // unselect table if clicked on anything else
                table.getSelectionModel().clearSelection();
            }
        }

        @Override
        public void actionPerformed( ActionEvent evt ) {
            Object source = evt.getSource();
            // The cursor is saved first so that it can be restored after any action, including
            // those that switch to the wait cursor.
            Cursor old = getCursor();

            // The buttons are told apart by reference; in each scope the buttons of the other
            // layout are null, so they never match a real event source.
            if( source == addButton ) {
                addConfiguration();
            } else if( source == editButton ) {
                editConfiguration();
            } else if( source == removeButton ) {
                // The wait cursor is used for remove, duplicate, import and export, but not for
                // add or edit, which open their own dialogs.
                setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                removeSelected();
            } else if( source == duplicateButton ) {
                setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                duplicateSelected();
            } else if( source == editListButton ) {
                DataSourceConfig selectedConfiguration = getSelectedConfiguration();
                // The full editor needs a Dialog or a Frame owner, so the owner window is cast to
                // whichever type it is.
                if( getOwnerWindow() instanceof Dialog ) {
                    DataSourceConfigurationManager.showEditor( (Dialog)getOwnerWindow(), selectedConfiguration );
                } else {
                    DataSourceConfigurationManager.showEditor( (Frame)getOwnerWindow(), selectedConfiguration );
                }
            } else if( source == importButton ) {
                setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                importConfigurations();
            } else if( source == exportButton ) {
                setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                exportConfigurations();
            }
            // Restores the cursor from before the action, after it has finished.
            setCursor( old );
        }

        /** {@inheritDoc} */
        @Override
        public void valueChanged( ListSelectionEvent evt ) {
            // Button states are only managed outside the combined scope, where the buttons exist;
            // the event is forwarded in either scope.
            if( preferenceScope != DataSourceConfigurationManager.SCOPE_COMBINED ) {
                int selectedRows = table.getSelectedRows().length;

                // One row allows every action; duplicate and remove also need write permission.
                if( selectedRows == 1 ) {
                    editButton.setEnabled( true );
                    duplicateButton.setEnabled( writable );
                    removeButton.setEnabled( writable );
                    exportButton.setEnabled( true );
                } else if( selectedRows > 1 ) {
                    // Several rows allow remove, if writable, and export; edit and duplicate work
                    // on a single row and are disabled.
                    removeButton.setEnabled( writable );
                    exportButton.setEnabled( true );
                    editButton.setEnabled( false );
                    duplicateButton.setEnabled( false );
                } else {
                    // With nothing selected, every action that needs a selection is disabled.
                    removeButton.setEnabled( false );
                    exportButton.setEnabled( false );
                    editButton.setEnabled( false );
                    duplicateButton.setEnabled( false );
                }
            }
            // The event is sent again with this editor as its source, keeping the index range and
            // the adjusting flag, so outside listeners see the panel and not the inner table.
            fireSelectionEvent( new ListSelectionEvent( DataSourceEditor.this, evt.getFirstIndex(), evt.getLastIndex(), evt.getValueIsAdjusting() ) );
        }
    }
}
