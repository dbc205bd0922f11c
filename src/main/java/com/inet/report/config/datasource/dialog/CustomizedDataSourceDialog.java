/*
 * Builds a modal Swing form from a driver descriptor's parameter list, with one tab per parameter
 * group, where the user edits, tests and saves a data source configuration. showDialog creates the
 * dialog. initialize caches the URL and class names and calls buildUi, which asks
 * createFieldComponent for one editor per parameter and records each in groupFields by group and
 * parameter name. The OK, check, catalog and help actions all read the form back through
 * groupFields: copyFieldsTo writes every editor into a configuration and save stores it under the
 * entered name. testConnection and loadCatalogs copy the form into a throwaway configuration in
 * store 4 and delete it again afterwards. showDialog returns the configuration only when save has
 * set confirmed.
 */
package com.inet.report.config.datasource.dialog;

import com.inet.classloader.ClassLoaderManager;
import com.inet.classloader.UpdateableClassLoader;
import com.inet.lib.collections.StringList;
import com.inet.lib.swing.UiUtils;
import com.inet.report.ReportHelper;
import com.inet.report.config.datasource.DataSourceConfig;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.driver.DriverDescriptor;
import com.inet.report.config.datasource.driver.DriverParam;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * This dialogs allows the configuration of a datasource. It is customized with
 * the definition of the driver, thus it is only suited for a particular driver.
 */
public class CustomizedDataSourceDialog extends JDialog implements ActionListener {
    /**
     * Set only at the end of a successful save(); showDialog reads it after the modal dialog
     * closes, so Cancel, Escape or closing the window leaves it false.
     */
    private boolean confirmed = false;

    /**
     * Package-visible so FileBrowseListener can fetch localized texts; it must stay declared
     * before the button fields below, whose initializers read their labels from it in textual
     * order.
     */
    DialogMessages messages = DialogMessages.getInstance( Locale.getDefault() );
    private JButton okButton = new JButton( messages.getMsg( "ok" ) );
    private JButton cancelButton = new JButton( messages.getMsg( "cancel" ) );
    private JButton helpButton = new JButton( messages.getMsg( "help" ) );
    private JButton checkButton = new JButton( messages.getMsg( "dsc.checkConnection" ) );
    private JTextField nameField;
    private final static String DB_CLASS_ERROR_PREFIX = "CustomizedDataSourceDialog#getConnection() - Can't find database class: "; //$NON-NLS-1$
    private final static String CONNECTION_ERROR_PREFIX = "CustomizedDataSourceDialog#getConnection() - Can't establish the database connection: "; //$NON-NLS-1$
    private final static String DRIVER_ERROR_PREFIX = "CustomizedDataSourceDialog#getConnection() - Can't locate driver: "; //$NON-NLS-1$
    /**
     * Character count after which wrapText breaks parameter help texts shown as tooltips.
     */
    private int tooltipWidth = 100;

    /**
     * Store passed to DataSourceConfigurationManager when checking, removing, creating and saving
     * the edited configuration; the temporary test configurations use store 4 instead.
     */
    private int storeId;
    private DriverDescriptor definition;
    private boolean editable;
    /**
     * Throwaway copy of the form used for connection tests and catalog loading; non-null only
     * between createTestConfig and deleteTestConfig.
     */
    private DataSourceConfig testConfig;
    /**
     * The edited configuration; save() replaces it with a newly created one when the name changes,
     * and showDialog returns this field.
     */
    private DataSourceConfig config;
    /**
     * Copied from the configuration in initialize and written back unchanged by copyFieldsTo; no
     * form field edits these three values.
     */
    private String url;
    private String dbClassName;
    private String driverClassName;
    /**
     * Maps each group key to a map from parameter name to its editor component; buildUi fills it,
     * and copyFieldsTo, getFieldValue and testConnection read the form through it.
     */
    private HashMap groupFields = new HashMap();

    /**
     * Holds the connection only while loadCatalogs reads the catalog list.
     */
    private Connection connection;

    private CustomizedDataSourceDialog( Frame parent, DataSourceConfig config, int storeId, DriverDescriptor definition, boolean editable ) {
        // super(parent, true) makes the dialog modal, so showDialog's setVisible call blocks until
        // it is disposed.
        super( parent, true );
        initialize( config, storeId, definition, editable );
    }

    private CustomizedDataSourceDialog( Dialog parent, DataSourceConfig config, int storeId, DriverDescriptor definition, boolean editable ) {
        super( parent, true );
        initialize( config, storeId, definition, editable );
    }

    /**
     * Fields are set before buildUi because the editors it creates read config and definition.
     */
    private void initialize( DataSourceConfig config, int storeId, DriverDescriptor definition, boolean editable ) {
        this.storeId = storeId;
        this.config = config;
        this.definition = definition;
        this.editable = editable;

        url = this.config.getUrl();
        dbClassName = this.config.getDatabaseClassName();
        driverClassName = this.config.getDriverClassName();

        buildUi();
    }

    /**
     * Shows the modal dialog to edit the given configuration.
     *
     * @param parent
     *            the parent window
     * @param config
     *            the configuration to edit
     * @param storeId
     *            the store of the configuration
     * @param definition
     *            the driver definition
     * @param editable
     *            true if the configuration can be saved
     * @return the saved configuration, or null if the dialog was not confirmed
     */
    public static DataSourceConfig showDialog( Window parent, DataSourceConfig config, int storeId, DriverDescriptor definition,
            boolean editable ) {

        CustomizedDataSourceDialog customizeDlg;
        // Any parent that is not a Dialog is cast to Frame, so a Window of another kind fails here
        // with a ClassCastException.
        if( parent instanceof Dialog ) {
            customizeDlg = new CustomizedDataSourceDialog( (Dialog)parent, config, storeId, definition, editable );
        } else {
            customizeDlg = new CustomizedDataSourceDialog( (Frame)parent, config, storeId, definition, editable );
        }
        // Blocks until the dialog is disposed by OK after a successful save, Cancel, Escape or
        // closing the window.
        customizeDlg.setVisible( true );

        if( customizeDlg.confirmed ) {
            // May be a different object from the argument when the user renamed the configuration,
            // because save() then creates a new one.
            return customizeDlg.config;
        }

        return null;
    }

    private void buildUi() {
        Container contentPane = getContentPane();
        contentPane.setLayout( new BorderLayout() );
        String title = definition.getDisplayName();
        // A read-only dialog shows the suffix in the title and also gets a disabled OK button
        // further down.
        if( !editable ) {
            title += " (" + messages.getMsg( "readonly" ) + ')'; //$NON-NLS-1$
        }

        setTitle( title );

        JPanel dialog = new JPanel( new BorderLayout() );

        // create the first panel to show an icon and a description
        Icon dlgIcon = messages.getIcon( "defaultDriver.png" ); //$NON-NLS-1$
        dialog.add( UiUtils.createDialog( definition.getDisplayName(), definition.getDescription(), dlgIcon ), "North" ); //$NON-NLS-1$

        JPanel mainPanel = new JPanel( new BorderLayout() );
        mainPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        // create a separated panel for the element for the configuration name
        JPanel dlgNamePanel = new JPanel( new BorderLayout() );
        dlgNamePanel.setBorder( BorderFactory.createEmptyBorder( 10, 0, 10, 0 ) );
        JLabel nameLabel = new JLabel( messages.getMsg( "dsc.config_name" ) ); //$NON-NLS-1$
        nameLabel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 10 ) );
        nameField = new JTextField();
        nameField.setDocument( new SlashFreeDocument( 80 ) );
        nameField.setText( config.getConfigurationName() );
        nameField.setName( "dsc.configname" );
        dlgNamePanel.add( nameLabel, BorderLayout.WEST );
        dlgNamePanel.add( nameField, BorderLayout.CENTER );

        // Add all elements to a tabbed pane
        JTabbedPane paramsPane = new JTabbedPane();
        paramsPane.setPreferredSize( new Dimension( 500, 260 ) );

        mainPanel.add( dlgNamePanel, BorderLayout.NORTH );
        mainPanel.add( paramsPane, BorderLayout.CENTER );

        dialog.add( mainPanel, BorderLayout.CENTER );

        // Add the buttons
        JPanel buttons = new JPanel();
        buttons.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        buttons.setBorder( UiUtils.createBorder( SwingConstants.TOP ) );

        checkButton.setName( "dsc.checkconnection" );
        okButton.setName( "inet.lib.ok" );
        cancelButton.setName( "inet.lib.cancel" );
        helpButton.setName( "inet.lib.help" );

        buttons.add( checkButton );
        buttons.add( okButton );
        buttons.add( cancelButton );
        buttons.add( helpButton );
        dialog.add( buttons, "South" ); //$NON-NLS-1$

        // Row index within the current group's grid; it restarts at 0 whenever a new group panel
        // is created.
        int pos = 0;
        HashMap groupPanels = new HashMap();
        String group;
        String groupName;
        for( int i = 0; i < definition.getParamCount(); ++i ) {
            // each configuration parameter is build from an combobox, textfield
            // or textfield + button to search files for the input
            DriverParam param = definition.getParam( i );
            // Type 9 parameters are left out of the form, so they never reach groupFields and
            // copyFieldsTo never writes them; buildHelpHtml still lists them.
            if( param.getType() == 9 ) {
                // parameters of this type have no input field
                continue;
            }

            // create for each group a new panel if not exists
            group = param.getGroup();
            // Tabs are created in the order in which each group first appears among the
            // parameters.
            if( group != null ) {
                if( !groupPanels.containsKey( group ) ) {
                    pos = 0;
                    groupName = param.getGroupDisplayName();
                    // A missing group display name falls back to the localized message for the
                    // group key.
                    if( groupName == null || groupName.length() == 0 ) {
                        groupName = messages.getMsg( group );
                    }

                    // The filler added below sits in row getParamCount(), past every row pos can
                    // reach, and its weighty of 1.0 takes all spare height so the labelled rows
                    // stay at the top.
                    JPanel groupPanel = new JPanel( new GridBagLayout() );

                    // add an empty panel below the input fields, to hold menu
                    // height
                    groupPanel.add( new JPanel(), new GridBagConstraints( 0, definition.getParamCount(), 2, 1, 0, 1.0,
                            GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );

                    // create a scrollpane to show, if needed, scrollbars
                    JScrollPane groupScrollPane = new JScrollPane( groupPanel );
                    groupScrollPane.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
                    groupScrollPane.getVerticalScrollBar().setUnitIncrement( 5 );

                    // add the new tab
                    paramsPane.add( toHtml( groupName + "<br><font style='font-size:2pt'>&nbsp;</font>" ), groupScrollPane ); //$NON-NLS-1$
                    // The group's panel and its empty field map are registered together, so later
                    // parameters of the same group add rows to the existing tab instead of opening
                    // a new one.
                    groupPanels.put( group, groupPanel );
                    groupFields.put( group, new HashMap() );
                }
            }

            String name = param.getName();
            String displayName = param.getDisplayName();
            // Same fallback as for groups: an empty display name is replaced by the localized
            // message for the parameter name.
            if( displayName == null || displayName.length() == 0 ) {
                displayName = messages.getMsg( name );
            }
            JLabel label = new JLabel( toHtml( displayName ) );
            // Help text longer than tooltipWidth characters is split into lines by wrapText before
            // it becomes the tooltip.
            label.setToolTipText( wrapText( param.getHelp(), tooltipWidth ) );
            Component comp = createFieldComponent( param, this );

            // comp is null only for type 9, which was already skipped above, so every other
            // parameter gets a labelled row.
            if( comp != null ) {
                // The cast requires the editor of the parameter named class to be a JTextField;
                // typing in it enables the check button only while its trimmed text is non-empty,
                // overriding the initial state set from hasDriver below.
                if( param.getName().equals( "class" ) ) {
                    final JTextField classField = (JTextField)comp;
                    classField.getDocument().addDocumentListener( new DocumentListener() {

                        @Override
                        public void changedUpdate( DocumentEvent e ) {
                            updateCheckButton();
                        }

                        @Override
                        public void insertUpdate( DocumentEvent e ) {
                            updateCheckButton();
                        }

                        @Override
                        public void removeUpdate( DocumentEvent e ) {
                            updateCheckButton();
                        }

                        private void updateCheckButton() {
                            checkButton.setEnabled( classField.getText().trim().length() > 0 );
                        }
                    } );
                }

                ((JPanel)groupPanels.get( group )).add( label,
                        new GridBagConstraints( 0, pos, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                new Insets( 5, 10, 5, 0 ), 0, 0 ) );
                ((JPanel)groupPanels.get( group )).add( comp,
                        new GridBagConstraints( 1, pos, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                new Insets( 5, 10, 5, 10 ), 0, 0 ) );
                ((HashMap)groupFields.get( group )).put( name, comp );

                pos++;
            }
        }

        getContentPane().add( dialog, BorderLayout.CENTER );

        okButton.addActionListener( this );
        cancelButton.addActionListener( this );
        helpButton.addActionListener( this );
        checkButton.addActionListener( this );

        // Escape disposes the dialog without calling save, so confirmed stays false just as with
        // Cancel.
        KeyStroke keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        dialog.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( keyStroke, "escape" );
        dialog.getActionMap().put( "escape", new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent ae ) {
                dispose();
            }
        } );

        // The check button starts enabled when the stored configuration names either a database
        // class or a JDBC driver class; a blank driver class with a non-blank database class still
        // enables it.
        boolean hasDriver = (dbClassName != null && dbClassName.trim().length() > 0)
                || (driverClassName != null && driverClassName.trim().length() > 0);
        checkButton.setEnabled( hasDriver );
        okButton.setEnabled( editable );

        // Enter triggers OK, which does nothing in a read-only dialog because the button is
        // disabled.
        getRootPane().setDefaultButton( okButton );

        // Closing the window also disposes the dialog, leaving confirmed false.
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        UiUtils.centerWindow( this );
    }

    /**
     * Transforms a simple string to html
     *
     * @param text
     *            String
     * @return The given text as a html string
     */
    private String toHtml( String text ) {
        // A width of -1 skips wrapping, so the text is only enclosed in html tags, which makes
        // JLabel and tab titles render markup such as the <br> in group names.
        return wrapText( text, -1 );
    }

    /**
     * Inserts line breaks at spaces after maxWidth characters and encloses the
     * text in html tags. A maxWidth of -1 disables the wrapping.
     */
    private String wrapText( String text, int maxWidth ) {
        // Example with maxWidth 100 and a 150-character text whose first space after index 100 is
        // at 104: the search starts at 101 and finds 104, width becomes 150 - 104 = 46, the first
        // 104 characters plus <br> are emitted and deleted, and since 46 is not above 100 the
        // remaining 46 characters, starting with that space, are appended.
        if( maxWidth != -1 ) {
            int width = text.length();
            if( width > maxWidth ) {
                StringBuffer inputBuffer = new StringBuffer( text );
                StringBuffer outputBuffer = new StringBuffer();
                int lastBreak = 0;
                int nextBreak = maxWidth + 1;
                while( width > maxWidth ) {
                    nextBreak = inputBuffer.indexOf( " ", nextBreak );
                    // With no further space, the whole remaining text is emitted as one line;
                    // width then drops to 0 and that line is still followed by a <br>.
                    if( nextBreak == -1 ) {
                        nextBreak = width;
                    }
                    width -= nextBreak;
                    outputBuffer.append( inputBuffer.substring( lastBreak, nextBreak ) );
                    outputBuffer.append( "<br>" );
                    inputBuffer.delete( lastBreak, nextBreak );
                }
                outputBuffer.append( inputBuffer );
                text = outputBuffer.toString();
            }
        }
        return "<html>" + text + "</html>";
    }

    /**
     * Saves the values.
     */
    private void ok() {
        // Save the input. If the save() fails some messages will appear
        save();
        // save() returns early on invalid input after showing a message and leaves confirmed
        // false, so the dialog stays open for correction.
        if( confirmed ) {
            // Leave the dialog
            dispose();
        }
    }

    /**
     * Copies the field of the dialog to the given datasource
     *
     * @param config
     *            Target datasource
     */
    private void copyFieldsTo( DataSourceConfig config ) {
        // These three values come from initialize, not from the form, so the target gets the URL
        // and class names of the original configuration.
        config.setUrl( url );
        config.setDriverClassName( driverClassName );
        config.setDatabaseClassName( dbClassName );

        String key;
        // Set to 1 once a password editor's checkbox was read; otherwise savePassword is forced to
        // false at the end.
        int passwordFieldFound = 0;

        // Every editor of every group is copied as a property keyed by parameter name; HashMap
        // order is unspecified, so if two groups share a parameter name, whichever is visited last
        // wins.
        Object[] groups = groupFields.keySet().toArray();
        for( int j = 0; j < groups.length; ++j ) {

            Object[] keys = ((HashMap)groupFields.get( groups[j] )).keySet().toArray();
            for( int i = 0; i < keys.length; ++i ) {
                Object field = ((HashMap)groupFields.get( groups[j] )).get( keys[i] );
                key = keys[i].toString();
                if( field instanceof JTextField ) {
                    // Plain text values are trimmed, while the text inside a panel editor below,
                    // such as a password or file path, is stored untrimmed.
                    config.setProperty( key, ((JTextField)field).getText().trim() );
                } else if( field instanceof MappedComboBox ) {
                    // The MappedComboBox check comes before the JComboBox one, so such a box
                    // stores getValue rather than its selected item's text.
                    config.setProperty( key, ((MappedComboBox)field).getValue() );
                } else if( field instanceof JComboBox ) {
                    // Covers the true/false box that createFieldComponent builds for boolean
                    // parameters.
                    config.setProperty( key, ((JComboBox)field).getSelectedItem().toString().trim() );
                } else if( field instanceof JPanel ) {
                    // Panels come from types 4, 5 and 8 (text field plus browse button) and 7
                    // (password field plus checkbox); JPasswordField is a JTextField, so its text
                    // is found by the same check.
                    JPanel panel = (JPanel)field;
                    for( int h = 0; h < panel.getComponentCount(); ++h ) {
                        if( panel.getComponent( h ) instanceof JTextField ) {
                            // store the text of the panel's field
                            config.setProperty( key, ((JTextField)panel.getComponent( h )).getText() );
                        }
                        // savePassword is a property of DataSource
                        if( (panel.getComponent( h ) instanceof JCheckBox) && key.equals( "password" ) ) {
                            // Only the checkbox in the editor of the parameter named password sets
                            // savePassword; a type 7 parameter with another name only has its text
                            // stored.
                            config.setSavePassword( ((JCheckBox)panel.getComponent( h )).isSelected() );
                            passwordFieldFound = 1;
                        }
                    }
                }
            }
        }
        if( passwordFieldFound == 0 ) {
            config.setSavePassword( false );
        }
    }

    /**
     * Get a value of a field from a specific property name
     *
     * @param propertyName
     *            String
     * @return String
     */
    private String getFieldValue( String propertyName ) {
        Object field;
        String key;
        // Reads the first editor found under propertyName the same way copyFieldsTo does, without
        // writing anything; the result is null when no editor has that name, for example for type
        // 9 parameters, or when its panel holds no text field.
        Object[] groups = groupFields.keySet().toArray();
        for( int j = 0; j < groups.length; ++j ) {
            Object[] keys = ((HashMap)groupFields.get( groups[j] )).keySet().toArray();
            for( int i = 0; i < keys.length; ++i ) {
                field = ((HashMap)groupFields.get( groups[j] )).get( keys[i] );
                key = keys[i].toString();
                if( key.equals( propertyName ) ) {

                    if( field instanceof JTextField ) {
                        return ((JTextField)field).getText().trim();
                    } else if( field instanceof MappedComboBox ) {
                        return ((MappedComboBox)field).getValue();
                    } else if( field instanceof JComboBox ) {
                        return ((JComboBox)field).getSelectedItem().toString().trim();
                    } else if( field instanceof JPanel ) {
                        JPanel panel = (JPanel)field;
                        for( int h = 0; h < panel.getComponentCount(); ++h ) {
                            if( panel.getComponent( h ) instanceof JTextField ) {
                                // return the text of the panel's field
                                return ((JTextField)panel.getComponent( h )).getText();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Validates the input and saves the configuration under the entered name.
     */
    private void save() {
        // Validation runs in order: non-empty name, then the database class, then name uniqueness;
        // each failure shows a message and returns before anything is stored.
        String configurationName = nameField.getText().trim();

        // Validate configurationName
        if( configurationName.length() == 0 ) {
            messages.showMessage( this, "dsc.enterConfigName" ); //$NON-NLS-1$
            nameField.requestFocus();
            return;
        }

        // Reads the class from the form rather than from dbClassName, so a databaseClassName
        // parameter is checked as currently typed.
        String className = getFieldValue( "databaseClassName" );
        if( className != null && className.trim().length() > 0 ) {
            try {
                Class databaseClass = ClassLoaderManager.classForName( className );
                Class baseClass = ClassLoaderManager.classForName( "com.inet.report.database.DataFactory" ); //$NON-NLS-1$
                // The class must be a subtype of the DataFactory base class loaded through the
                // same ClassLoaderManager; otherwise saving is refused.
                if( !baseClass.isAssignableFrom( databaseClass ) ) {
                    messages.showMessage( this, "dsc.classIsNoDatabase" );
                    return;
                }
            } catch( ClassNotFoundException e ) {
                // A class that cannot be found only produces a message; unlike the subtype check
                // there is no return here, so the configuration is still saved.
                messages.showMessage( this, "dsc.databaseClassNotFound", className );
            }
        }

        // When renaming, the uniqueness check runs before the old entry is removed, so a clash
        // leaves the stored configuration untouched; an unchanged name skips both steps and
        // overwrites the existing entry.
        if( !configurationName.equals( config.getConfigurationName() ) ) {
            if( DataSourceConfigurationManager.hasConfiguration( configurationName, storeId ) ) {
                messages.showMessage( this, "dsc.configNameAlreadyExists" ); //$NON-NLS-1$
                nameField.requestFocus();
                return;
            }

            String lastConfigName = config.getConfigurationName();
            // A null or empty previous name means nothing is removed from the store.
            if( lastConfigName != null && lastConfigName.length() > 0 ) {
                DataSourceConfigurationManager.remove( lastConfigName, storeId );
            }
            // The new configuration is then filled by copyFieldsTo below from the form and the
            // cached URL and class names.
            config = DataSourceConfigurationManager.createConfiguration( configurationName, storeId );
        }

        copyFieldsTo( config );

        DataSourceConfigurationManager.save( config, storeId );

        confirmed = true;
    }

    /**
     * Returns a component to edit the value on top of {@link DriverParam}.
     *
     * @param param
     *            The parameter
     * @param dialog
     *            the parent dialog
     * @see javax.swing.JPasswordField
     * @see javax.swing.JComboBox
     * @see javax.swing.JCheckBox
     * @see javax.swing.JTextField
     * @return the edit component, or null if the parameter has no input field
     */
    private Component createFieldComponent( DriverParam param, CustomizedDataSourceDialog dialog ) {
        // The parameter name and type
        String name = param.getName();
        // Type codes handled: 1 text or choice box, 3 boolean, 4, 5 and 8 file browse, 6 catalog
        // box, 7 password, 9 none; any other code falls through to a plain text field.
        int type = param.getType();
        switch( type ) {
            case 1:
                // text input, or a combobox if the parameter has choices
                if( param.hasChoices() ) {
                    // Choices are fixed, so the box is not editable, and copyFieldsTo stores its
                    // mapped value.
                    MappedComboBox combo = new MappedComboBox();
                    combo.setOptions( param.getChoices() );
                    combo.setValue( config.getProperty( name ) );
                    combo.setEditable( false );
                    return combo;
                }
                return new JTextField( config.getProperty( name ) );

            case 3:
                // boolean value
                JComboBox cbox = new JComboBox( new Object[] { "true", "false" } ); //$NON-NLS-1$
                // Only the exact text true selects the first entry; null, empty or any other
                // value, including TRUE, shows false.
                if( "true".equals( config.getProperty( name ) ) ) {
                    cbox.setSelectedIndex( 0 );
                } else {
                    cbox.setSelectedIndex( 1 );
                }
                return cbox;

            case 4:
            case 5:
            case 8:
                // text field with a button to browse for a file or folder
                JPanel fileBrowse = new JPanel( new GridBagLayout() );
                JTextField fileBrowseField = new JTextField( config.getProperty( name ) );
                JButton searchButton = new JButton( messages.getIcon( "openFile.gif" ) ); //$NON-NLS-1$
                searchButton.setMargin( new Insets( 0, 0, 0, 0 ) );
                // The listener keeps the field and type code, so the chooser it opens depends on
                // the type: 5 sets a JarZipFileFilter, 8 selects folders, and 4 is unrestricted.
                searchButton.addActionListener( new FileBrowseListener( this, fileBrowseField, type, dialog ) );

                // The text field takes all extra width (weightx 1.0), while the button keeps its
                // size at the right.
                fileBrowse.add( fileBrowseField,
                        new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                new Insets( 0, 0, 0, 0 ), 0, 0 ) );
                fileBrowse.add( searchButton,
                        new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                new Insets( 0, 0, 0, 0 ), 0, 0 ) );
                return fileBrowse;

            case 6:
                // catalog combobox, filled from the database when opened
                MappedComboBox catalogCombo = new MappedComboBox();
                // Starts with only the stored value and no option list; the real catalogs are
                // loaded each time the popup opens.
                catalogCombo.setValue( config.getProperty( name ) );

                catalogCombo.addPopupMenuListener( new PopupMenuListener() {
                    // Guards against re-entry: reopening the popup below fires
                    // popupMenuWillBecomeVisible again, which would otherwise start another
                    // catalog load.
                    private boolean loading;

                    @Override
                    public void popupMenuCanceled( PopupMenuEvent e ) {
                        // do nothing
                    }

                    @Override
                    public void popupMenuWillBecomeInvisible( PopupMenuEvent e ) {
                        // do nothing
                    }

                    @Override
                    public void popupMenuWillBecomeVisible( PopupMenuEvent e ) {
                        if( loading ) {
                            return;
                        }
                        JComboBox combo = (JComboBox)e.getSource();
                        // The selection is taken before the model is replaced so it can be
                        // restored afterwards.
                        Object value = combo.getSelectedItem();

                        // Each opening connects with the current form values through loadCatalogs;
                        // when no connection can be made or reading fails, the list is empty.
                        combo.setModel( new DefaultComboBoxModel( dialog.loadCatalogs().toArray() ) );
                        combo.setSelectedItem( value );
                        loading = true;
                        try {
                            // Showing the popup again after the model swap makes it display the
                            // new entries; loading is reset in finally so an exception cannot
                            // block later reloads.
                            combo.getUI().setPopupVisible( combo, true );
                        } finally {
                            loading = false;
                        }

                    }
                } );

                return catalogCombo;

            case 7:
                // password field with a checkbox to save the password
                JPanel password = new JPanel( new BorderLayout() );
                JPasswordField pwdfield = new JPasswordField( config.getProperty( name ) );
                String guiname = messages.getMsg( "savingpassword" );
                JCheckBox cb = new JCheckBox( guiname );
                // preselect from the configuration
                cb.setSelected( config.isSavePassword() );
                password.add( pwdfield, "North" ); //$NON-NLS-1$
                password.add( cb, "South" ); //$NON-NLS-1$
                return password;

            case 9:
                return null;
        }

        // Default for any type code not listed above, filled with the stored property.
        return new JTextField( config.getProperty( name ) );
    }

    /**
     * Creates a temporary copy of the current configuration e.g. to test the
     * connectivity.
     *
     * @return DataSourceConfig
     */
    private DataSourceConfig createTestConfig() {
        // A previous test configuration that still exists is removed first, so at most one is kept
        // in store 4 at a time.
        if( testConfig != null ) {
            deleteTestConfig();
        }
        // The name is the current time in hex followed by a random int in hex, which makes a clash
        // with an existing name in store 4 unlikely.
        testConfig = DataSourceConfigurationManager.createConfiguration( Long.toHexString( System
                .currentTimeMillis() ) + Integer.toHexString( new Random().nextInt() ), 4 );
        copyFieldsTo( testConfig );
        // Saved to store 4, where it stays until deleteTestConfig removes it.
        DataSourceConfigurationManager.save( testConfig, 4 );
        return testConfig;
    }

    /**
     * Deletes the testconfig.
     */
    private void deleteTestConfig() {
        // Requires testConfig to be non-null; every caller either checks it or has just run
        // createTestConfig.
        DataSourceConfigurationManager.remove( testConfig.getConfigurationName(), 4 );
        testConfig = null;
    }

    /**
     * Saves the changes to a temporarily configuration and then test the
     * connectivity to the database.
     */
    private void testConnection() {
        // createTestConfig already sets the field, so this assignment only repeats it.
        testConfig = createTestConfig();
        try {
            String password = testConfig.getPassword();
            boolean hasPasswordField = false;
            // search a password field entry in the group panels
            Object panel = null;
            // groupFields holds one map per group, so this checks whether any group has an editor
            // named password.
            for( Object key : groupFields.keySet() ) {
                panel = groupFields.get( key );
                if( panel instanceof HashMap && ((HashMap)panel).containsKey( "password" ) ) {
                    hasPasswordField = true;
                    break;
                }
            }
            // ask for the password if it is required but neither given nor saved
            if( (password == null || password.equals( "" )) && !testConfig.isSavePassword() && hasPasswordField
                    && testConfig.requiresPassword() ) {
                // Prompts only when all four conditions hold: empty password, saving disabled, a
                // password editor in the form and a configuration that requires one; the prompt
                // shows the original configuration's name.
                String pw = PasswordDialog.askPassword( this, config.getConfigurationName() );
                if( pw == null ) {
                    // Cancelling the prompt deletes the test configuration here; the finally block
                    // then sees testConfig as null and skips a second delete.
                    deleteTestConfig();
                    return;
                }
                testConfig.setPassword( pw );
            }

            // Any exception from validate, or from anything above, is shown as an error by the
            // catch below instead of the success message.
            testConfig.validate();

            String msg = messages.getMsg( "dsc.connectionValid" );
            messages.showMessage( this, msg );

        } catch( Throwable t ) {
            messages.showError( this, t );
        } finally {
            if( testConfig != null ) {
                deleteTestConfig();
            }
        }
    }

    /**
     * Open the connection with a database instance.
     *
     * @param config
     *            The datasource configuration
     * @return The connection, or null if it could not be opened
     */
    private static Connection openConnection( com.inet.report.config.datasource.DataSourceConfig config ) {
        // Adds the driver library path, if any, to the shared class loader before any class is
        // looked up, so classes from that jar can be found; the cast requires that loader to be an
        // UpdateableClassLoader.
        String jarpath = config.getDriverLibrary();
        if( jarpath.length() != 0 ) {
            UpdateableClassLoader classLoader = (UpdateableClassLoader)ClassLoaderManager.getClassLoader();
            classLoader.addPath( jarpath );
        }

        String driverClassName = config.getDriverClassName();
        Driver driver = null;
        // Without a JDBC driver class, the database class is only instantiated and every path of
        // this branch returns null, so no connection is made.
        if( driverClassName == null || driverClassName.trim().length() == 0 ) {
            // load the database class
            String databaseclassname = config.getDatabaseClassName();
            try {
                Class clz = ClassLoaderManager.classForName( databaseclassname );
                clz.newInstance();
            } catch( InstantiationException e ) {
                if( ReportHelper.isDebug() ) {
                    ReportHelper.debug( DB_CLASS_ERROR_PREFIX + e.toString() );
                }
                return null;
            } catch( IllegalAccessException e ) {
                if( ReportHelper.isDebug() ) {
                    ReportHelper.debug( DB_CLASS_ERROR_PREFIX + e.toString() );
                }
                return null;
            } catch( ClassNotFoundException e ) {
                if( ReportHelper.isDebug() ) {
                    ReportHelper.debug( DB_CLASS_ERROR_PREFIX + e.toString() );
                }
                return null;
            }
            return null;
        }

        // load the driver
        try {
            Class driverClass = ClassLoaderManager.classForName( driverClassName );
            driver = (Driver)driverClass.newInstance();
            // The driver is registered with DriverManager, but the connection below is opened
            // through driver.connect directly.
            DriverManager.registerDriver( driver );
        } catch( SQLException e ) {
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( DRIVER_ERROR_PREFIX + e.toString() );
            }
            return null;
        } catch( IllegalAccessException e ) {
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( DRIVER_ERROR_PREFIX + e.toString() );
            }
            return null;
        } catch( InstantiationException e ) {
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( DRIVER_ERROR_PREFIX + e.toString() );
            }
            return null;
        } catch( ClassNotFoundException e ) {
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( DRIVER_ERROR_PREFIX + e.toString() );
            }
            return null;
        }

        // Create the connection with the properties of the configuration
        Properties properties = config.getProperties();
        // Placeholders in the URL are resolved from the properties before empty ones are removed
        // below.
        String url = com.inet.report.config.datasource.DataSourceConfig.resolveUrlPlaceholders( config.getUrl(), properties );

        // undefined properties will be removed from database connection, just
        // loading keys
        String[] keys = properties.keySet().toArray( new String[properties.size()] );
        // Keys are copied to an array first so entries can be removed during the loop; a property
        // whose value is null or empty is not passed to the driver at all.
        for( int i = 0; i < keys.length; ++i ) {
            String value = properties.getProperty( keys[i] );
            if( value == null || value.length() == 0 ) {
                properties.remove( keys[i] );
            }
        }

        if( driver != null ) {
            try {
                // Per JDBC, connect returns null when the driver does not accept the URL, and that
                // null reaches the caller unchanged.
                return driver.connect( url, properties );
            } catch( SQLException e ) {
                if( ReportHelper.isDebug() ) {
                    ReportHelper.debug( CONNECTION_ERROR_PREFIX + e.toString() );
                }
                return null;
            }
        }

        return null;
    }

    /**
     * Loads the catalog list from a connection with the current values
     *
     * @return StringList
     */
    private StringList loadCatalogs() {
        // Sets testConfig as a side effect; openConnection then uses that stored copy of the
        // current form.
        createTestConfig();
        StringList catalogNames = new StringList();
        try {
            connection = openConnection( testConfig );
            if( connection != null ) {
                ResultSet rs = connection.getMetaData().getCatalogs();
                while( rs.next() ) {
                    // Column 1 of the getCatalogs result is the catalog name.
                    catalogNames.addElement( rs.getString( 1 ) );
                }
                // The connection is closed right after reading and the field cleared; the test
                // configuration is removed in finally whether or not a connection opened.
                connection.close();
                connection = null;
            }
        } catch( SQLException e ) {
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( e.getMessage() );
            }
        } finally {
            deleteTestConfig();
        }
        return catalogNames;
    }

    /**
     * Build the help HTML page.
     *
     * @return the help string
     */
    private String buildHelpHtml() {
        // A non-empty help text on the definition is returned as is, including a page generated by
        // an earlier call, since the result is stored with setHelp at the end.
        if( definition.getHelp().length() > 0 ) {
            return definition.getHelp();
        }

        String key;
        StringBuffer text = new StringBuffer();
        text.append( "<html>\n" + //
                "  <head>\n" + //
                "    <style type=\"text/css\">\n" + //
                "      <!--\n" + //
                "        body { font-family: Arial, Verdana; }\n" + //
                "      -->\n" + //
                "    </style>\n" + //
                "  </head>\n" + //
                "  <body>\n" + //
                "    <table cellspacing=\"0\" cellpadding=\"4\">\n" ); //$NON-NLS-1$

        String lastGroup = null;
        DriverParam param;
        // Unlike the form, this loop covers every parameter, type 9 included.
        for( int i = 0; i < definition.getParamCount(); ++i ) {
            param = definition.getParam( i );
            key = param.getName();
            String name = param.getDisplayName();
            if( name == null || name.length() == 0 ) {
                name = messages.getMsg( key );
            }

            // Groups are compared by reference, so a header is written whenever the group object
            // differs from the previous parameter's; parameters of one group that are not adjacent
            // produce repeated headers.
            if( lastGroup != param.getGroup() ) {
                // The spacer row only separates groups, so none precedes the first header.
                if( lastGroup != null ) {
                    text.append( "      <tr><td colspan=\"2\">&nbsp;</td></tr>" ); //$NON-NLS-1$
                }
                lastGroup = param.getGroup();
                String groupName = param.getGroupDisplayName();
                if( groupName == null || groupName.length() == 0 ) {
                    groupName = messages.getMsg( lastGroup );
                }
                text.append( "      <tr><td colspan=\"2\">" ) //$NON-NLS-1$
                        .append( "        <h3>" ).append( groupName ).append( "</h3>\n" ) //$NON-NLS-1$ //$NON-NLS-2$
                        .append( "      </td></tr>" ); //$NON-NLS-1$

                text.append( "      <tr><td><b>" ).append( messages.getMsg( "property_name" ) ).append( "</b></td>" ) //$NON-NLS-1$ //$NON-NLS-2$
                        .append( "        <td><b>" ).append( messages.getMsg( "property_descr" ) ).append( "</b></td>" ) //$NON-NLS-1$ //$NON-NLS-2$
                        .append( "      </tr>" ); //$NON-NLS-1$
            }

            text.append( "      <tr>" ) //$NON-NLS-1$
                    .append( "        <td valign=\"top\"><nobr>" ).append( name ).append( "</nobr></td>" ) //$NON-NLS-1$ //$NON-NLS-2$
                    .append( "        <td valign=\"top\">" ).append( param.getHelp() ).append( "</td>" ) //$NON-NLS-1$ //$NON-NLS-2$
                    .append( "      </tr>" ); //$NON-NLS-1$
        }

        text.append( "    </table>" //$NON-NLS-1$
                + "  </body>\n" + //
                "</html>\n" ); //$NON-NLS-1$

        // remember the created page
        String helpPage = text.toString();
        definition.setHelp( helpPage );
        return helpPage;
    }

    @Override
    public void actionPerformed( ActionEvent evt ) {
        // One listener serves all four buttons and dispatches by event source.
        Object ev = evt.getSource();

        if( ev == cancelButton ) {
            dispose();

        } else if( ev == okButton ) {
            ok();

        } else if( ev == helpButton ) {
            // The help window is a non-modal child of this dialog, so it can stay open beside the
            // form.
            JDialog dialog = new JDialog( this, messages.getMsg( "help" ) + " - " + definition.getDisplayName() ); //$NON-NLS-1$ //$NON-NLS-2$
            dialog.getContentPane().setLayout( new BorderLayout() );

            final JScrollPane scrollpane = new JScrollPane();
            final JEditorPane txtHelp = new JEditorPane();
            txtHelp.setContentType( "text/html" ); //$NON-NLS-1$
            txtHelp.setFont( txtHelp.getFont().deriveFont( Font.BOLD ) );
            txtHelp.setText( buildHelpHtml() );
            txtHelp.setEditable( false );
            txtHelp.setPreferredSize( new Dimension( 680, 600 ) );
            txtHelp.setMinimumSize( new Dimension( 680, 600 ) );
            // Caret position 0 keeps the view scrolled to the top of the page.
            txtHelp.setCaretPosition( 0 );
            scrollpane.setViewportView( txtHelp );

            dialog.getContentPane().add( scrollpane, "Center" ); //$NON-NLS-1$
            dialog.pack();
            dialog.setVisible( true );

        } else if( ev == checkButton ) {
            testConnection();
        }
    }
}
