/*
 * Shows a modal Swing dialog that edits a DataSourceConfig's driver, URL, login, catalog and extra
 * properties, unless the driver registry finds a descriptor, in which case showDialog hands off to
 * CustomizedDataSourceDialog. Construction copies the config into the fields and a two-column
 * property table (fillFields), then lays out the components and wires listeners (buildLayout). On
 * OK, confirm checks the name and database class, removes the old entry from
 * DataSourceConfigurationManager, creates one under the entered name and scope, and copies the
 * fields into it. Check Connection builds a throwaway config in scope 4 from the same fields,
 * validates it and removes it again.
 */
package com.inet.report.config.datasource.dialog;

import com.inet.classloader.ClassLoaderManager;
import com.inet.lib.swing.RowMappingTable;
import com.inet.lib.swing.UiUtils;
import com.inet.report.config.datasource.DataSourceConfig;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.driver.DriverDescriptor;
import com.inet.report.config.datasource.driver.DriverRegistry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

/**
 * The DataSourceDialog is used to create or edit DataSourceConfigs.
 */
public class DataSourceDialog extends JDialog
{
    /**
     * Field initializers run in textual order, so this must stay above the button fields, which
     * read their labels from it.
     */
    private DialogMessages messages = DialogMessages.getInstance( Locale.getDefault() );

    private JTextField nameField = new JTextField();
    private JTextField driverClassField = new JTextField();
    private JTextField databaseClassField = new JTextField();
    private JTextField driverLibraryField = new JTextField();
    private JTextField urlField = new JTextField();
    private JTextField userField = new JTextField();
    private JPasswordField passwordField = new JPasswordField();
    private JCheckBox savePasswordBox = new JCheckBox();
    private JTextField catalogField = new JTextField();
    /**
     * The model is declared before the table because the table's initializer passes it in;
     * swapping the two would pass null.
     */
    private PropertyTableModel propertiesModel = new PropertyTableModel();
    private PropertyTable propertiesTable = new PropertyTable( propertiesModel );
    /**
     * Captured in initialize and used by the Tab and Shift+Tab actions to move focus out of the
     * property table.
     */
    private KeyboardFocusManager focusManager;
    private JButton okButton = new JButton( messages.getMsg( "ok" ) );
    private JButton cancelButton = new JButton( messages.getMsg( "cancel" ) );
    private JButton helpButton = new JButton( messages.getMsg( "help" ) );
    private JButton checkConnectionButton =
        new JButton( messages.getMsg( "dsc.checkConnection" ) );
    private JButton browseButton = new JButton( "..." );

    /**
     * The config being edited; confirm replaces it with a newly created one, and showDialog
     * returns this field when the dialog was confirmed.
     */
    private DataSourceConfig config;
    /**
     * Temporary config for Check Connection; it is non-null only between createTestConfig and
     * deleteTestConfig.
     */
    private DataSourceConfig testConfig;
    /**
     * Set to true only by save, so closing, Escape, Cancel or a failed confirm all leave it false
     * and showDialog returns null.
     */
    private boolean confirmed = false;
    private DialogEventHandler eventHandler;
    /**
     * Scope passed to DataSourceConfigurationManager for the name lookup, remove and create in
     * confirm, and to prepare in save.
     */
    private int scope;
    private boolean editable;

    /**
     * Maps a driver class name to the URL prefix used when the URL is empty; getProperty is called
     * with a default of "", so an unknown driver yields an empty URL.
     */
    private static Properties driverUrlPrefixes = new Properties();
    static
    {
        driverUrlPrefixes.put( "com.inet.tds.TdsDriver", "jdbc:inetdae7:" );
        driverUrlPrefixes.put( "com.inet.ora.OraDriver", "jdbc:inetora:" );
        driverUrlPrefixes.put( "com.inet.syb.SybDriver", "jdbc:inetsyb:" );
        driverUrlPrefixes.put( "com.inet.drda.DRDADriver", "jdbc:inetdb2:" );
        driverUrlPrefixes.put( "com.sunopsis.jdbc.driver.xml.SnpsXmlDriver", "jdbc:snps:xml" );
        driverUrlPrefixes.put( "sun.jdbc.odbc.JdbcOdbcDriver", "jdbc:odbc:" );
        driverUrlPrefixes.put( "oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@" );
        driverUrlPrefixes.put( "com.inet.csv.CsvDriver", "jdbc:csv:" );
        driverUrlPrefixes.put( "com.merant.datadirect.jdbc.informix.InformixDriver",
                               "jdbc:informix-sqli:" );
        driverUrlPrefixes.put( "com.informix.jdbc.IfxDriver", "jdbc:informix-sqli:" );
        driverUrlPrefixes.put( "org.postgresql.Driver", "jdbc:postgresql:" );
        driverUrlPrefixes.put( "com.ibm.db2.jcc.DB2Driver", "db2j:net:" );
        driverUrlPrefixes.put( "com.microsoft.jdbc.sqlserver.SQLServerDriver",
                               "jdbc:microsoft:sqlserver:" );
    }

    /**
     * Both constructors pass true to JDialog, making the dialog modal, so setVisible in showDialog
     * blocks until the dialog is disposed.
     */
    private DataSourceDialog(Frame parent, DataSourceConfig config, int scope, boolean editable)
    {
        super( parent, true );
        initialize( config, scope, editable );
    }

    /**
     * JDialog needs a Frame or Dialog owner, hence two constructors that differ only in the owner
     * type.
     */
    private DataSourceDialog(Dialog parent, DataSourceConfig config, int scope, boolean editable)
    {
        super( parent, true );
        initialize( config, scope, editable );
    }

    /**
     * Stores the arguments before fillFields and buildLayout run, since both read config, scope
     * and editable.
     */
    private void initialize(DataSourceConfig config, int scope, boolean editable)
    {
        this.scope = scope;
        this.config = config;
        this.editable = editable;
        eventHandler = new DialogEventHandler();
        focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // Must run before buildLayout: the document listener's initial call at the end of
        // buildLayout reads the driver and database class fields to set the Check Connection
        // button.
        fillFields();
        buildLayout();
    }

    /**
     * Shows the dialog for creating or editing a DataSourceConfig. Removes a configuration from
     * DataSourceConfigurationManager and creates a new configuration with the given scope
     * (if dialog is confirmed).
     *
     * @param owner the window which owns this dialog.
     * @param config the configuration to be edited.
     * @param scope the scope of the configuration.
     * @param editable If false then the "OK" button is disabled.
     * @return the (modified) config or null if dialog hasn't been confirmed.
     */
    public static DataSourceConfig showDialog(Window owner, DataSourceConfig config, int scope,
                                              final boolean editable)
    {
        // search a driver descriptor matching the given config
        DriverDescriptor driver =
            DriverRegistry.getInstance( Locale.getDefault() ).findDriver( config );
        // if a driver descriptor was found, show a dialog for the suitable JDBC database
        if( driver != null )
        {
            // With a matching descriptor this class is not instantiated at all; the customized
            // dialog's result is returned as is.
            return CustomizedDataSourceDialog.showDialog( owner, config, scope, driver, editable );
        }

        // if no driver descriptor was found, show a dialog for a "default" JDBC database
        DataSourceDialog dialog;
        // Any owner that is not a Dialog is cast to Frame, so the owner must be a Dialog or a
        // Frame; another Window type fails the cast.
        if( owner instanceof Dialog )
        {
            dialog = new DataSourceDialog( (Dialog)owner, config, scope, editable );
        }
        else
        {
            dialog = new DataSourceDialog( (Frame)owner, config, scope, editable );
        }
        dialog.pack();
        dialog.validate();
        // Blocks because the dialog is modal; execution resumes after dispose is called by OK,
        // Cancel, Escape or the close button.
        dialog.setVisible( true );

        // confirmed is set only inside save, which runs only after confirm passed its checks and
        // created the new configuration.
        if( dialog.confirmed )
        {
            return dialog.config;
        }
        else
        {
            return null;
        }
    }

    private void fillFields()
    {
        // The document is installed before setText, so the initial name goes through the
        // replacement document rather than the default one.
        nameField.setDocument( new SlashFreeDocument( 80 ) );
        nameField.setText( config.getConfigurationName() );
        databaseClassField.setText( config.getProperty( "databaseClassName" ) );
        driverLibraryField.setText( config.getProperty( "driverLibrary" ) );
        String driverClass = config.getProperty( "driverClassName" );
        driverClassField.setText( driverClass );
        String url = config.getProperty( "url" );
        // Fills in a prefix only when no URL is stored but a driver class is; for example an empty
        // URL with "org.postgresql.Driver" shows "jdbc:postgresql:".
        if( url.length() == 0 && driverClass.length() > 0 )
        {
            url = driverUrlPrefixes.getProperty( driverClass, "" );
        }
        urlField.setText( url );
        userField.setText( config.getProperty( "user" ) );
        passwordField.setText( config.getProperty( "password" ) );
        savePasswordBox.setText( messages.getMsg( "savingpassword" ) );
        savePasswordBox.setSelected( config.isSavePassword() );
        catalogField.setText( config.getCatalog() );

        // Keys that have their own fields are removed so the property table lists only the
        // remaining ones and no value is shown twice.
        Properties properties = config.getProperties();
        properties.remove( "databaseClassName" );
        properties.remove( "driverClassName" );
        properties.remove( "driverLibrary" );
        properties.remove( "password" );
        properties.remove( "savePassword" );
        properties.remove( "url" );
        properties.remove( "user" );
        properties.remove( "catalog" );
        // setProperties sorts the keys, moves well-known ones to the front, turns "true"/"false"
        // into Booleans and appends the add-property row.
        propertiesModel.setProperties( properties );

        // PropertyTable.getCellEditor picks the editor by the class of the cell's value, so only
        // cells holding a Boolean get this combobox editor.
        propertiesTable.setDefaultEditor( Boolean.class, new BooleanCellEditor() );
        // Registered for Object, so it renders every column class that has no more specific
        // renderer.
        propertiesTable.setDefaultRenderer( Object.class, new NoFocusCellRenderer() );
    }

    private void buildLayout()
    {
        Container contentPane = getContentPane();
        contentPane.setLayout( new BorderLayout() );
        String msg = messages.getMsg( "dds.title" );
        // A read-only dialog gets the localized read-only marker appended to its title, matching
        // the disabled OK button.
        if( !editable )
        {
            msg += " (" + messages.getMsg( "readonly" ) + ")";
        }
        setTitle( msg );
        JPanel mainPanel = new JPanel( new BorderLayout() );
        JLabel configNameLabel = new JLabel( messages.getMsg( "dsc.config_name" ) );
        JLabel driverNameLabel = new JLabel( messages.getMsg( "dsc.driver_name" ) );
        JLabel databaseNameLabel = new JLabel( messages.getMsg( "dsc.database_name" ) );
        JLabel driverLibraryLabel = new JLabel( messages.getMsg( "dsc.driver_library" ) );
        JLabel urlLabel = new JLabel( messages.getMsg( "dsc.url" ) );
        JLabel userLabel = new JLabel( messages.getMsg( "user" ) );
        JLabel passwordLabel = new JLabel( messages.getMsg( "password" ) );
        JLabel catalogLabel = new JLabel( messages.getMsg( "catalog" ) );

        mainPanel.add( UiUtils.createDialog( messages.getMsg( "dds.subtitle" ),
                                             messages.getMsg( "dds.description" ),
                                             messages.getIcon( "defaultDriver.png" ) ), BorderLayout.NORTH );

        // Fixed preferred size; pack in showDialog sizes the dialog from it.
        JPanel configPanel = new JPanel( new GridBagLayout() );
        configPanel.setPreferredSize( new Dimension( 460, 480 ) );
        // leftInsets pad the labels in column 0 on both sides; rightInsets pad only the right of
        // the fields in columns 1 and 2.
        Insets leftInsets = new Insets( 10, 10, 0, 10 );
        Insets rightInsets = new Insets( 10, 0, 0, 10 );
        configPanel.add( configNameLabel,
                         new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE, leftInsets, 0, 0 ) );
        // Spans columns 1 and 2 with weightx 1, so the field takes up any extra width; the other
        // text fields repeat this pattern.
        configPanel.add( nameField, new GridBagConstraints( 1, 1, 2, 1, 1, 0,
                                                            GridBagConstraints.EAST,
                                                            GridBagConstraints.HORIZONTAL,
                                                            rightInsets, 0, 0 ) );
        configPanel.add( driverNameLabel,
                         new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE, leftInsets, 0, 0 ) );
        configPanel.add( driverClassField, new GridBagConstraints( 1, 2, 2, 1, 1, 0,
                                                                   GridBagConstraints.EAST,
                                                                   GridBagConstraints.HORIZONTAL,
                                                                   rightInsets, 0, 0 ) );
        configPanel.add( databaseNameLabel,
                         new GridBagConstraints( 0, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE, leftInsets, 0, 0 ) );
        configPanel.add( databaseClassField, new GridBagConstraints( 1, 3, 2, 1, 1, 0,
                                                                     GridBagConstraints.EAST,
                                                                     GridBagConstraints.HORIZONTAL,
                                                                     rightInsets, 0, 0 ) );
        configPanel.add( driverLibraryLabel,
                         new GridBagConstraints( 0, 4, 1, 1, 0, 0, GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE, leftInsets, 0, 0 ) );
        // Spans only column 1 so the browse button fits in column 2, and has no right inset so it
        // sits flush against the button.
        configPanel.add( driverLibraryField, new GridBagConstraints( 1, 4, 1, 1, 1, 0,
                                                                     GridBagConstraints.EAST,
                                                                     GridBagConstraints.HORIZONTAL,
                                                                     new Insets( 10, 0, 0, 0 ), 0,
                                                                     0 ) );
        // weightx 0 and fill NONE keep the browse button at its preferred size while the library
        // field stretches.
        configPanel.add( browseButton, new GridBagConstraints( 2, 4, 1, 1, 0, 0,
                                                               GridBagConstraints.EAST,
                                                               GridBagConstraints.NONE,
                                                               rightInsets, 0, 0 ) );
        configPanel.add( urlLabel,
                         new GridBagConstraints( 0, 5, 1, 1, 0, 0, GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE, leftInsets, 0, 0 ) );
        configPanel.add( urlField, new GridBagConstraints( 1, 5, 2, 1, 1, 0,
                                                           GridBagConstraints.EAST,
                                                           GridBagConstraints.HORIZONTAL,
                                                           rightInsets, 0, 0 ) );
        configPanel.add( userLabel,
                         new GridBagConstraints( 0, 6, 1, 1, 0, 0, GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE, leftInsets, 0, 0 ) );
        configPanel.add( userField, new GridBagConstraints( 1, 6, 2, 1, 1, 0,
                                                            GridBagConstraints.EAST,
                                                            GridBagConstraints.HORIZONTAL,
                                                            rightInsets, 0, 0 ) );
        configPanel.add( passwordLabel,
                         new GridBagConstraints( 0, 7, 1, 1, 0, 0, GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE, leftInsets, 0, 0 ) );
        configPanel.add( passwordField, new GridBagConstraints( 1, 7, 2, 1, 1, 0,
                                                                GridBagConstraints.EAST,
                                                                GridBagConstraints.HORIZONTAL,
                                                                rightInsets, 0, 0 ) );
        // Placed in row 8 under the password field with no label in column 0.
        configPanel.add( savePasswordBox, new GridBagConstraints( 1, 8, 2, 1, 1, 0,
                                                                  GridBagConstraints.EAST,
                                                                  GridBagConstraints.HORIZONTAL,
                                                                  rightInsets, 0, 0 ) );
        configPanel.add( catalogLabel,
                         new GridBagConstraints( 0, 9, 1, 1, 0, 0, GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE, leftInsets, 0, 0 ) );
        configPanel.add( catalogField, new GridBagConstraints( 1, 9, 2, 1, 1, 0,
                                                               GridBagConstraints.EAST,
                                                               GridBagConstraints.HORIZONTAL,
                                                               rightInsets, 0, 0 ) );
        JScrollPane propertiesTableScrollPane = new JScrollPane( propertiesTable );
        propertiesTableScrollPane.getViewport().setBackground( propertiesTable.getBackground() );
        // Spans all three columns and has weighty 1, so the property table absorbs all extra
        // height when the dialog is resized.
        configPanel.add( propertiesTableScrollPane, new GridBagConstraints( 0, 10, 3, 1, 1, 1,
                                                                            GridBagConstraints.EAST,
                                                                            GridBagConstraints.BOTH,
                                                                            new Insets( 10, 10, 0,
                                                                                        10 ), 0, 0 ) );

        mainPanel.add( configPanel, BorderLayout.CENTER );

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        buttonPanel.setBorder( UiUtils.createBorder( SwingConstants.TOP ) );
        buttonPanel.add( checkConnectionButton );
        checkConnectionButton.setName( "btnCheckConnection" );
        buttonPanel.add( okButton );
        okButton.setName( "inet.lib.ok" );
        buttonPanel.add( cancelButton );
        cancelButton.setName( "inet.lib.cancel" );
        buttonPanel.add( helpButton );
        mainPanel.add( buttonPanel, BorderLayout.SOUTH );

        contentPane.add( mainPanel, BorderLayout.CENTER );

        // set listener, keystrokes and default button
        okButton.addActionListener( eventHandler );
        // One DialogEventHandler serves every button and tells them apart by event source.
        cancelButton.addActionListener( eventHandler );
        helpButton.addActionListener( eventHandler );
        browseButton.addActionListener( eventHandler );
        checkConnectionButton.addActionListener( eventHandler );
        // Double-clicks on the table go to DialogEventHandler.mouseClicked, which adds a property
        // when the last row is clicked.
        propertiesTable.addMouseListener( eventHandler );

        // catch pressing a TAB key in properties table
        InputMap im = propertiesTable.getInputMap( JComponent.WHEN_FOCUSED );
        // Binding Tab in the WHEN_FOCUSED map overrides JTable's default move to the next cell.
        im.put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ), "tab" );
        propertiesTable.getActionMap().put( "tab", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // give focus to the next component instead of the next cell
                focusManager.focusNextComponent( propertiesTable );
            }
        } );
        // Shift+Tab is bound separately because the plain Tab stroke above has no modifiers and
        // would not match it.
        im.put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK ), "tab_shift" );
        propertiesTable.getActionMap().put( "tab_shift", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                 // give focus to the previous component instead of the previous cell
                 focusManager.focusPreviousComponent( propertiesTable );
            }
         } );
        
        // catch pressing a DELETE key in properties table
        im.put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), "del" );
        // Delete removes the selected property rows, but never the add-property row or keys the
        // config does not list as removable.
        propertiesTable.getActionMap().put( "del", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e)
            {
                // Nothing selected means nothing to delete.
                if ( propertiesTable.getSelectedRowCount() == 0 ) 
                {
                    return;
                }

                int[] rows = propertiesTable.getSelectedRows();
                int count = propertiesTable.getRowCount();
                // Collects every key currently in the config; removable names are then struck out
                // so that what remains is the protected set.
                ArrayList<String> keys = new ArrayList<String>();
                
                // get all keys
                for ( Object key : config.getProperties().keySet() )
                {
                    keys.add( key.toString() );
                }
                
                // remove removable keys from list, the rest is protected
                String[] removableKeys = config.getPropertyNames();
                for ( String removableKey : removableKeys )
                {
                    keys.remove( removableKey );
                }
                
                // delete all selected rows (descending order); getSelectedRows gives model rows
                Arrays.sort( rows );
                // Walking from the highest index down keeps lower indices valid: for rows {2, 5},
                // removing 5 first leaves row 2 in place, while removing 2 first would shift 5 to
                // 4.
                for (int i = rows.length - 1; i >= 0; i--)
                {
                    // not the last row and not a protected property
                    if ( rows[i] < count - 1 && !keys.contains( propertiesModel.getValueAt( rows[i], 0 ).toString() ) )
                    {
                        propertiesModel.removeRow( rows[i] );
                    }
                }               
            }
        } );

        // Bound on the main panel for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT so Escape works whichever
        // child holds focus.
        mainPanel.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put(
                                                                                  KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE,
                                                                                                          0 ),
                                                                                  "escape" );
        mainPanel.getActionMap().put( "escape", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Disposing without save leaves confirmed false, so Escape behaves like Cancel.
                dispose();
            }
        } );

        // One listener on both class fields keeps Check Connection enabled exactly while at least
        // one of them has non-blank text.
        DocumentListener docListener = new DocumentListener()
        {
            public void changedUpdate(DocumentEvent e)
            {
                updateCheckConnectionButton();
            }

            public void insertUpdate(DocumentEvent e)
            {
                updateCheckConnectionButton();
            }

            public void removeUpdate(DocumentEvent e)
            {
                updateCheckConnectionButton();
            }
            
            private void updateCheckConnectionButton() {
                // can only work with existing driver class or database class
                boolean b = driverClassField.getText().trim().length() > 0
                        || databaseClassField.getText().trim().length() > 0;
                checkConnectionButton.setEnabled( b );                
            }
        };
        driverClassField.getDocument().addDocumentListener( docListener );
        databaseClassField.getDocument().addDocumentListener( docListener );
        // Sets the initial button state from the text filled in by fillFields; the event argument
        // is not used, so null is accepted.
        docListener.changedUpdate( null );
        // Read-only mode disables only OK; Check Connection, Browse and the fields stay usable.
        okButton.setEnabled( editable );
        // Enter in the dialog triggers OK through the default button.
        getRootPane().setDefaultButton( okButton );

        // Closing with the window's close control disposes without saving, so showDialog returns
        // null.
        setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
        UiUtils.centerWindow( this );
    }

    /**
     * Validates the input and, if it passes, writes a new configuration and closes; on any
     * rejection it shows a message and leaves the dialog open for correction.
     */
    private void confirm()
    {
        try
        {
            String configName = nameField.getText();
            // Only an empty name is rejected; the text is not trimmed, so a name of spaces passes
            // this check.
            if( configName.length() == 0 )
            {
                messages.showMessage( this, "dsc.enterConfigName" );
                return;
            }

            // check database class
            String databaseClass = databaseClassField.getText();
            // A non-blank database class must be assignable to
            // com.inet.report.database.DataFactory as loaded by ClassLoaderManager; if either
            // class cannot be found the check is skipped and the name is accepted.
            if( databaseClass != null && databaseClass.trim().length() > 0 )
            {
                try
                {
                    Class<?> clazz = ClassLoaderManager.classForName( databaseClass );

                    if( !ClassLoaderManager.classForName( "com.inet.report.database.DataFactory" )
                                           .isAssignableFrom( clazz ) )
                    {
                        messages.showMessage( this, "dsc.classIsNoDatabase" );
                        return;
                    }
                }
                catch( ClassNotFoundException e )
                {
                  // class not available here, skip the check
                }
            }
            
            // A config without a name counts as new; the entered name must not already exist in
            // the scope.
            if( config == null || config.getConfigurationName().length() == 0 )
            {
                if( DataSourceConfigurationManager.hasConfiguration( configName, scope ) )
                {
                    messages.showMessage( this, "dsc.configNameAlreadyExists" );
                    nameField.requestFocus();
                    return;
                }
                else {
                    // createConfiguration registers an empty config under the name, and save then
                    // fills it from the fields.
                    config = DataSourceConfigurationManager.createConfiguration( configName, scope );
                    save();
                }
            }
            else if( config.getConfigurationName().equals( configName )
                     || !DataSourceConfigurationManager.hasConfiguration( configName, scope ) )
            {
                // Reached when the name is unchanged or the new name is free; the old entry is
                // removed and a fresh one created, so the saved config holds only what
                // copyFieldsTo writes. For example renaming "A" to "B" with no "B" present removes
                // "A" and creates "B".
                DataSourceConfigurationManager.remove( config.getConfigurationName(), scope );
                config = DataSourceConfigurationManager.createConfiguration( configName, scope );
                save();
            }
            else
            {

                // Renaming onto another existing configuration in the same scope is refused.
                messages.showMessage( this, "dsc.configNameAlreadyExists" );
                nameField.requestFocus();
                return;
            }
            // Reached only after save, so confirmed is already true when showDialog resumes.
            dispose();
        }
        catch( Throwable t )
        {
            // Any failure, including from the manager or prepare, is shown to the user and the
            // dialog stays open.
            messages.showError( this, t );
        }
    }

    /**
     * Builds a throwaway config from the current fields in scope 4 under a generated name,
     * replacing any earlier one.
     */
    private DataSourceConfig createTestConfig()
    {
        if( testConfig != null )
        {
            // Removes a leftover test config first, so at most one test entry exists at a time.
            deleteTestConfig();
        }
        // The name is the hex of the current milliseconds followed by the hex of a random int; for
        // example 255 ms and 16 give "ff10", and a negative int such as -1 adds "ffffffff".
        testConfig = DataSourceConfigurationManager.createConfiguration(
                                                                         Long.toHexString( System.currentTimeMillis() )
                                                                                 + Integer.toHexString( new Random().nextInt() ),
                                                                         4 );
        copyFieldsTo( testConfig );
        // Prepared with the same scope 4 it was created in.
        testConfig.prepare( 4 );
        return testConfig;
    }

    /**
     * Expects testConfig to be non-null; it removes the entry from the manager and clears the
     * field, which callers test to avoid a second removal.
     */
    private void deleteTestConfig()
    {
        DataSourceConfigurationManager.remove( testConfig.getConfigurationName(),
                                               4 );
        testConfig = null;
    }

    /**
     * Writes every field and the property table into the given config; used for both the saved
     * config and the test config so both see identical values.
     */
    private void copyFieldsTo(DataSourceConfig config)
    {
        config.setDatabaseClassName( databaseClassField.getText() );
        String driverClass = driverClassField.getText();
        config.setDriverClassName( driverClass );
        config.setDriverLibrary( driverLibraryField.getText() );
        String url = urlField.getText();
        // Same fallback as fillFields: saving an empty URL with a listed driver stores its prefix,
        // such as "jdbc:odbc:" for sun.jdbc.odbc.JdbcOdbcDriver.
        if( url.length() == 0 && driverClass.length() > 0 )
        {
            url = driverUrlPrefixes.getProperty( driverClass, "" );
        }
        config.setUrl( url );
        config.setUser( userField.getText() );
        // getPassword returns a char array, so it is turned into a String for the config.
        config.setPassword( new String( passwordField.getPassword() ) );
        config.setSavePassword( savePasswordBox.isSelected() );
        config.setCatalog( catalogField.getText() );
        // The table's properties, without the add-property row and with Booleans turned back into
        // "true"/"false".
        config.setProperties( propertiesModel.getProperties() );
    }

    /**
     * Fields are copied and prepared before confirmed is set, so if prepare throws, the exception
     * reaches confirm's catch and confirmed stays false.
     */
    private void save()
    {
        copyFieldsTo( config );
        config.prepare( scope );
        confirmed = true;
    }

    /**
     * Validates the current field values against a temporary config, shows success or the error,
     * and removes the temporary config in every outcome.
     */
    private void checkConnection()
    {
        testConfig = createTestConfig();
        try
        {
            // check connection
            String password = testConfig.getPassword();
            // Prompts only when the password is empty, is not stored and the config says one is
            // required; otherwise validate uses the field value as is.
            if( ( password == null || password.equals( "" ) ) // no password
                && !testConfig.isSavePassword() // and password is not saved
                && testConfig.requiresPassword() ) // and a password is required
            {
                // ask for the password in a dialog
                String askedPassword = PasswordDialog.askPassword( this, config.getConfigurationName() );
                // The prompt is labelled with the edited config's name, not the generated test
                // name; cancelling removes the test config here, and the finally block then sees
                // null and skips a second removal.
                if( askedPassword == null )
                {
                    deleteTestConfig();
                    return;
                }
                testConfig.setPassword( askedPassword );
            }
            // Failure surfaces as an exception, caught below and shown as an error.
            testConfig.validate();

            // show success message
            String msg = messages.getMsg( "dsc.connectionValid" );
            messages.showMessage( this, msg );
        }
        catch( Throwable t )
        {
            messages.showError( this, t );
        }
        finally
        {
            // Runs on success and on failure, so the test entry never outlives the check.
            if( testConfig != null )
            {
                deleteTestConfig();
            }
        }
    }

    /**
     * Commits an edit in progress so typed but uncommitted cell text reaches the model before
     * confirm or checkConnection reads it.
     */
    private void stopEditing()
    {
        if( propertiesTable.isEditing() )
        {
            TableCellEditor cellEditor = propertiesTable.getCellEditor();
            if( cellEditor != null )
            {
                cellEditor.stopCellEditing();
            }
        }
    }

    /**
     * Table that chooses each cell's editor from the runtime type of the value in that cell rather
     * than from the column class.
     */
    class PropertyTable extends RowMappingTable
    {

        PropertyTable( PropertyTableModel dm )
        {
            super( dm );
        }

        /**
         * @see javax.swing.JTable#getCellEditor(int, int)
         */
        @Override
        public TableCellEditor getCellEditor(int row, int column)
        {
            // A Boolean value maps to the BooleanCellEditor registered in fillFields; other values
            // resolve through JTable's superclass lookup, ending at the Object editor.
            Object value = getValueAt( row, column );
            return super.getDefaultEditor( value.getClass() );
        }
    }

    /**
     * Two-column model of property name and value whose last row is a non-editable placeholder
     * used to add new properties.
     */
    class PropertyTableModel extends DefaultTableModel
    {

        /**
         * getProperties compares against this by reference, so only the placeholder row's own
         * instance is left out of the result.
         */
        private final String newPropertyLabel = messages.getMsg( "dsc.addNewProperty" );

        /**
         * Moves the first key whose toString equals key to index 0 and shifts the keys before it
         * down by one; for [a, host, z] it gives [host, a, z], and an absent key changes nothing.
         */
        private void moveToFront(Object[] keys, String key)
        {
            // find the key
            for( int i = 0; i < keys.length; i++ )
            {
                // Keys are compared by their string form, so non-String keys with matching text
                // also match.
                if( key.equals( keys[i].toString() ) )
                {
                    // shift down all elements before it
                    for( int j = i; j > 0; j-- )
                    {
                        keys[j] = keys[j - 1];
                    }
                    // put the key in front
                    keys[0] = key;
                    break;
                }
            }
        }

        void setProperties(Properties properties)
        {
            // Clears all rows and fixes two columns before refilling, so repeated calls do not
            // pile up rows.
            super.setRowCount( 0 );
            super.setColumnCount( 2 );
            Object[] keys = properties.keySet().toArray();
            // After sorting, the keys are moved to the front in reverse order, so each later call
            // lands before the earlier ones, giving host, service, catalog, database, schema first
            // and the rest alphabetically.
            Arrays.sort( keys );
            //order properties: host, service, catalog, database, schema
            moveToFront( keys, "schema" );
            moveToFront( keys, "database" );
            moveToFront( keys, "catalog" );
            moveToFront( keys, "service" );
            moveToFront( keys, "host" );
            for( int i = 0; i < keys.length; i++ )
            {
                // Values equal to exactly "true" or "false" become Booleans so their cells get the
                // combobox editor; any other value, such as "TRUE", stays a String.
                Object value = properties.get( keys[i] );
                // use Boolean instead of String
                if( value.equals( "true" ) )
                {
                    value = Boolean.TRUE;
                }
                else if( value.equals( "false" ) )
                {
                    value = Boolean.FALSE;
                }
                super.addRow( new Object[] { keys[i], value } );
            }
            // The placeholder row always comes last; isCellEditable blocks editing it, and a
            // double-click on it inserts a new row just above.
            super.addRow( new Object[] { newPropertyLabel, "" } );
            // Notifies listeners once after the whole refill.
            fireTableDataChanged();
        }

        /**
         * Reverses setProperties: a Boolean.TRUE cell is stored as "true", so a "true" property
         * round-trips unchanged.
         */
        Properties getProperties()
        {
            Properties p = new Properties();
            for( int i = 0; i < getRowCount(); ++i )
            {
                Object propertyKey = getValueAt( i, 0 );
                Object propertyValue = getValueAt( i, 1 );
                if( propertyValue.equals( Boolean.TRUE ) )
                {
                    propertyValue = "true";
                }
                else if( propertyValue.equals( Boolean.FALSE ) )
                {
                    propertyValue = "false";
                }
                // Skips only the placeholder row; every other row, including one still holding the
                // default name, is stored.
                if( propertyKey != newPropertyLabel )
                {
                    p.put( propertyKey, propertyValue );
                }
            }
            return p;
        }

        /**
         * Returns the name of the column.
         * @param column index of the column.
         * @return name of the column.
         */
        @Override
        public String getColumnName(int column)
        {
            // Column 0 is the property name and column 1 its value; any other index has no name.
            switch( column )
            {
                case 0:
                    return messages.getMsg( "property_name" );
                case 1:
                    return messages.getMsg( "property_value" );
            }
            return null;
        }

        /*
         * @see javax.swing.table.TableModel#isCellEditable(int, int)
         */
        @Override
        public boolean isCellEditable(int row, int column)
        {
            // The last row is the add-property placeholder and is never edited directly.
            if( row == getRowCount() - 1 )
            {
                return false;
            }
            return super.isCellEditable( row, column );
        }

        /*
         * @see javax.swing.table.TableModel#setValueAt(Object, int, int)
         */
        @Override
        public void setValueAt(Object aValue, int row, int column)
        {
            // Only name edits are checked; values may repeat freely.
            if( column == 0 )
            {
                // check for duplicated property names
                for( int i = 0; i < getRowCount(); i++ )
                {
                    // The new name is compared with every other row's name, the placeholder
                    // included; on a match the message is shown and the exception keeps the value
                    // from being stored.
                    if( i != row && aValue.equals( getValueAt( i, 0 ) ) )
                    {
                        String msg =
                            messages.getMsg( "emi.duplproperty", String.valueOf( aValue ) );
                        messages.showMessage( DataSourceDialog.this, msg );
                        throw new IllegalArgumentException( msg );
                    }
                }
            }
            super.setValueAt( aValue, row, column );
        }
    }

    /**
     * Routes button clicks by comparing the event source with each button, and handles
     * double-clicks on the property table.
     */
    private class DialogEventHandler extends MouseAdapter

        implements ActionListener
    {

        /*
         * @see ActionListener#actionPerformed(ActionEvent))
         */
        public void actionPerformed(ActionEvent e)
        {
            Object source = e.getSource();
            if( source == okButton )
            {
                // Commits any cell edit first so confirm saves the value being typed.
                stopEditing();
                confirm();
            }
            else if( source == cancelButton )
            {
                dispose();
            }
            else if( source == helpButton )
            {
                // Opens help for the fixed topic "DefaultDataSource".
                HelpDialog.showTopic( DataSourceDialog.this, "DefaultDataSource" );
            }
            else if( source == checkConnectionButton )
            {
                stopEditing();
                // Like OK, commits the pending cell edit so the check uses the current table
                // values.
                checkConnection();
            }
            else if( source == browseButton )
            {
                // A fresh chooser is built on each click, so it does not remember the last folder.
                JFileChooser chooser = new JFileChooser();
                chooser.setFileFilter( new FileFilter()
                {

                    /*
                     * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
                     */
                    @Override
                    public boolean accept(File f)
                    {
                        // Directories are accepted so the user can navigate into them.
                        if( f.isDirectory() )
                        {
                            return true;
                        }
                        String name = f.getName();
                        // Only the text after the last dot counts, case-insensitively:
                        // "driver.JAR" passes, "lib.tar.gz" yields "gz" and fails, and a name
                        // without a dot fails.
                        int index = name.lastIndexOf( '.' );
                        if( index != -1 )
                        {
                            String extension = name.substring( index + 1 ).toLowerCase();
                            if( "jar".equals( extension ) || "zip".equals( extension ) )
                            {
                                return true;
                            }
                        }
                        return false;
                    }

                    /*
                     * @see javax.swing.filechooser.FileFilter#getDescription()
                     */
                    @Override
                    public String getDescription()
                    {
                        return messages.getMsg( "dsc.jar_zip" );
                    }
                } );
                // Only files can be chosen; directories are shown only for navigation.
                chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
                chooser.setMultiSelectionEnabled( false );

                if( JFileChooser.APPROVE_OPTION == chooser.showOpenDialog( DataSourceDialog.this ) )
                {
                    // The absolute path goes into the library field and is saved by copyFieldsTo
                    // on OK.
                    driverLibraryField.setText( chooser.getSelectedFile().getAbsolutePath() );
                }
            }
        }

        /**
         * Invoked when a mouse button has been clicked (pressed and released) on a component.
         * 
         * @param e
         *            mouse event.
         */
        @Override
        public void mouseClicked(MouseEvent e)
        {
            // Only left-button clicks are handled.
            if( e.getButton() != MouseEvent.BUTTON1 )
            {
                return;
            }

            // Single clicks are ignored; a double click or more is needed to add a property.
            if( e.getClickCount() <= 1 )
            {
                return;
            }

            // rowAtPoint returns a view row, which is converted to a model row before comparing
            // with the model's placeholder index.
            int row = propertiesTable.rowAtPoint( e.getPoint() );
            int rowModel = propertiesTable.toModelRow( row );
            // Despite its name, this is the index of the last model row, the placeholder.
            int modelRowCount = propertiesModel.getRowCount() - 1;
            if( rowModel == modelRowCount )
            {
                String key = '<' + messages.getMsg( "property_name" ) + '>';
                String value = "";
                // Inserts at the placeholder's index, pushing it down one; with 3 properties the
                // placeholder at 3 becomes 4 and the new row takes 3.
                propertiesModel.insertRow( modelRowCount, new Object[] { key, value } );
                // Selects the new row and opens its name cell for editing.
                propertiesTable.setRowSelectionInterval( modelRowCount, modelRowCount );
                propertiesTable.editCellAt( modelRowCount, 0 );
                Component component = propertiesTable.getEditorComponent();
                // Selecting the default name text lets the first keystroke replace it entirely.
                component.requestFocus();
                if( component instanceof JTextField )
                {
                    ( (JTextField)component ).setSelectionStart( 0 );
                    ( (JTextField)component ).setSelectionEnd( key.length() );
                }
            }

        }
    }

    /**
     * The BooleanCellEditor defines an editor for boolean values. It displays a JComboBox with
     * "true/false" strings and handles the conversions between strings and Booleans.
     */
    private static class BooleanCellEditor extends DefaultCellEditor
    {
        /**
         * Own static instance because a static nested class has no access to the dialog's messages
         * field.
         */
        private static DialogMessages messages = DialogMessages.getInstance( Locale.getDefault() );
        /**
         * Localized display strings shown in the combobox; getCellEditorValue maps them back to
         * Booleans.
         */
        private final static String TRUE = messages.getMsg( "valueTrue" );
        private final static String FALSE = messages.getMsg( "valueFalse" );

        /** Creates a new BooleanCellEditor with a combobox for editing. */
        public BooleanCellEditor()
        {
            // The combobox overrides setSelectedItem so the Boolean handed in when editing starts
            // selects the matching localized string.
            super( new JComboBox<Object>( new Object[] { TRUE, FALSE } )
            {
                @Override
                public void setSelectedItem(Object item)
                {
                    if( item instanceof Boolean )
                    {
                        if( ( (Boolean)item ).booleanValue() )
                        {
                            super.setSelectedItem( TRUE );
                        }
                        else
                        {
                            super.setSelectedItem( FALSE );
                        }
                    }
                    else
                    {
                        super.setSelectedItem( item );
                    }
                }
            } );
        }

        @Override
        public Object getCellEditorValue()
        {
            // Only the TRUE string yields Boolean.TRUE; any other selection yields Boolean.FALSE.
            if( super.getCellEditorValue().equals( TRUE ) )
            {
                return Boolean.TRUE;
            }
            else
            {
                return Boolean.FALSE;
            }
        }
    }
}
