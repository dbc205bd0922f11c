/*
 * Builds the Swing settings page for editing the comparison profile that ProfileManager currently
 * holds, and keeps every control in two-way sync with it. Controls write values into the shared
 * DefaultProfile. Profile change listeners push changes back into the controls, and property
 * changes trigger ProfileManager.saveProfile. SettingsModel sits between the profile and the
 * option groups and fires "enabled" and "selected" events that the group and property panels
 * follow. When the edited profile is switched, update reloads the persistence and re-applies
 * names, description and edit state. Read-only profiles disable or hide the editing controls and
 * show a duplicate link instead. The inner classes build special editors (text styles, filter
 * text, header/footer sizes, numeric text) and adjust combo popups.
 */
package com.inet.pdfc.gui.settings;

import com.inet.pdfc.Startup;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.TextStyleType;
import com.inet.pdfc.config.ValidValueProvider;
import com.inet.pdfc.config.XMLProfile;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.filter.regex.RegexFilter;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.gui.CheckBoxPanel;
import com.inet.pdfc.gui.CollapsiblePanel;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.FileDropHandler;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.ThemedDialog;
import com.inet.pdfc.gui.MainWindow;
import com.inet.pdfc.gui.Palette;
import com.inet.pdfc.gui.config.BooleanCheckBoxBinder;
import com.inet.pdfc.gui.config.ComboBoxBinder;
import com.inet.pdfc.gui.config.MultiValueCheckBoxBinder;
import com.inet.pdfc.gui.config.ProfileChangeAdapter;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.gui.config.SettingsModel;
import com.inet.pdfc.gui.config.SliderBinder;
import com.inet.pdfc.gui.config.SliderTooltipListener;
import com.inet.pdfc.gui.config.ToleranceSlider;
import com.inet.pdfc.gui.settings.regex.RegexSettingsPanel;
import com.inet.pdfc.gui.util.ConfirmDialog;
import com.inet.pdfc.gui.util.NumberTextField;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.ProfileHighlighter;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.ui.PDFCLink;
import com.inet.pdfc.ui.PDFCTiledBorder;
import com.inet.pdfc.util.FilterUtils;
import com.inet.pdfc.util.Pair;
import com.inet.plugin.ServerPluginManager;
import com.inet.swing.LaF;
import com.inet.swing.factory.FileChooserDefintion;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import javax.accessibility.Accessible;
import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.text.BadLocationException;

/**
 * Center panel with all profile settings.
 */
public class ProfileManagerPanel extends AbstractSettingsPanel implements DefaultProfile.ProfileChangeListener, ProfileSaveTask.ProfileUpdateListener
{

    /**
     * The singleton profile.
     */
    private DefaultProfile profile;

    /**
     * Wraps the profile as categories and option groups; its change events carry the group or
     * property as source and the names "enabled" or "selected", which the panels built below
     * listen for.
     */
    private SettingsModel settingsModel;

    /**
     * main panel
     */
    private JPanel contentPanel;

    /**
     * Persistence of the profile shown now; replaced in applyProfile and read for the name, GUID,
     * description and the "default" meta flag.
     */
    private ProfilePersistence persistence;

    /**
     * Created in createSettingsGrid; its text is written to PROFIL_DESCRIPTION on key release and
     * refilled from the persistence in applyProfile.
     */
    private JTextArea descriptionArea;

    /**
     * Shows the persistence name; refreshed in applyProfile.
     */
    private JLabel nameLabel;

    /**
     * Visible only while the profile is not editable; updateEditState toggles it.
     */
    private JPanel duplicateWarningPanel;

    //labels and input fields to deactivate when a readonly profile is used 
    private List<JComponent> enableableComponents;

    /**
     * Components shown only for editable profiles: the import and delete links and the pipe
     * separators made by createLinkPair.
     */
    private List<JComponent> hideableComponents;

    private JLabel descriptionLabel;

    private JLabel deleteLink;

    /**
     * Import link; hidden together with the delete link for read-only profiles, while the
     * duplicate and export links stay visible.
     */
    private JLabel importLink;

    /**
     * Action panel inside the warning panel that duplicates the profile; it must exist before
     * createSettingsGrid runs, because bindEvents adds a mouse listener to it.
     */
    private JPanel duplicateButton;

    private JPanel topPanel;

    private JScrollPane descriptionScrollPane;

    /**
     * Mirrors CONTINUOUS_COMPARE: checked means "STRICT", unchecked means "CONTINUOUS".
     */
    private JCheckBox strictCompareBox;

    /**
     * Last file picked or dropped; importProfile reads from it and the export writes to it, so it
     * must hold the chosen file before those steps run.
     */
    private File lastDirectory;

    /**
     * Stays null unless some option group contains FIXED_HEADER_SIZE, so callers check for null
     * first.
     */
    private HeaderFooterPanel headerFooterPanel;

    private ProfileSettingsGrid settingsGrid = null;

    private JScrollPane scrollPane;

    /**
     * One fill column and one preferred-height row; createSettingsGrid inserts another preferred
     * row for each component it adds.
     */
    private TableLayout gridLayout = new TableLayout(new double[][]{ { -1.0 }, { -2.0 } });

    /**
     * All properties that are defined by a range.
     */
    private HashSet<PDFCProperty<?>> rangeProperties = new HashSet<>();

    /**
     * Last FILTER_PATTERNS value seen, used to skip relabelling the regex link when the value has
     * not changed.
     */
    private String lastPatternText = null;

    private MainWindow guiContext;

    /**
     * Reads the current profile and persistence and makes sure a profile exists before building
     * the SettingsModel and the UI, because the grid and its binders read the profile right away.
     * The layout is then built top to bottom: header with navigation, name and read-only warning;
     * the scrollable settings grid; and the link toolbar. Files can be dropped onto the whole
     * content panel to import them.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "SwingGui - local user input file.")
    ProfileManagerPanel( SettingsHost settings, ComparePanel model, MainWindow guiContext )
    {
        super( settings, model );

        this.guiContext = guiContext;
        // With the two-string File constructor a null start-directory setting leaves just the user
        // home path; otherwise the home path is resolved under that directory.
        lastDirectory = new File( ProfileManager.getSettings().getProperty( "filechooser.startdir" ),
                                  System.getProperty( "user.home" ) );

        enableableComponents = new ArrayList<JComponent>();
        hideableComponents = new ArrayList<JComponent>();

        profile = ProfileManager.getProfile();
        persistence = ProfileManager.getPersistence();
        // May create, register and save a new profile when the persistence has none yet.
        ensureProfileExists();

        // Any switch of the managed profile re-applies the whole view through update.
        ProfileManager.addChangeListener( e -> update() );
        // Registers this panel, whose onPropertyUpdate saves the profile after every property
        // change.
        profile.addProfileChangeListener( this );
        settingsModel = new SettingsModel( profile );

        /*
         * ------------------------------
         * | navigation - header        | 
         * ------------------------------
         * | configuration name to edit |
         * ------------------------------
         * | warning and duplicate link |
         * ------------------------------
         * | panel to edit properties   |
         * ------------------------------
         * | duplicate | Im/Export link | 
         * ------------------------------
         */
        contentPanel = new JPanel( new BorderLayout() );
        contentPanel.setOpaque( false );

        JPanel headerPanel = new JPanel( new BorderLayout() );
        headerPanel.setOpaque( false );

        //navigation - header           
        JPanel navigationPanel = createNavigationPanel( "gui.header.configuration.manager",
                                                        "gui.header.configuration.manager",
                                                        ProfileSettings.class, true );

        //warning and duplicate link
        duplicateWarningPanel = new JPanel( new BorderLayout() );
        duplicateWarningPanel.setOpaque( false );

        //configuration name to edit 
        nameLabel = createLabel( "Name" );

        // Duplicating opens the ProfileSaveTask dialog for the current persistence.
        duplicateButton = createActionPanel( "gui.configuration.duplicate.now",
                                             "gui.configuration.duplicate", this::duplicateProfile );

        duplicateButton.setOpaque( false );

        JLabel warningLabel = new JLabel( getSettingsText( "gui.configuration.warning.text" ) );
        duplicateWarningPanel.add( warningLabel, BorderLayout.WEST );
        duplicateWarningPanel.add( duplicateButton, BorderLayout.EAST );

        // combined panel for name and warning
        topPanel = new JPanel( new BorderLayout() );
        topPanel.setOpaque( false );
        topPanel.add( wrapComponent( nameLabel ), BorderLayout.NORTH );

        // Pads the warning row with the given insets before it joins the header.
        topPanel.add( GUIUtils.createWrapper( duplicateWarningPanel, 0, 5, 5, 5 ), BorderLayout.SOUTH );

        CollapsiblePanel.SubSettingsBackground bgPanel = new CollapsiblePanel.SubSettingsBackground();
        headerPanel.add( navigationPanel, BorderLayout.NORTH );
        headerPanel.add( topPanel, BorderLayout.CENTER );
        headerPanel.add( bgPanel, BorderLayout.SOUTH );
        contentPanel.add( headerPanel, BorderLayout.NORTH );

        // grid panel for each property
        scrollPane = new JScrollPane( createSettingsGrid() );
        styleScrollPane( scrollPane );
        contentPanel.add( scrollPane, BorderLayout.CENTER );

        //bottom - duplicate, delete, import, export
        contentPanel.add( createToolbar(), BorderLayout.SOUTH );

        //support file drop from os 
        contentPanel.setTransferHandler( new FileDropHandler( guiContext )
        {
            /**
             * {@inheritDoc}
             */
            @Override
            protected boolean importFiles( List<File> files, Point loc )
            {

                // Reports failure unless exactly one file qualifies; for example, dropping two
                // files or a folder is refused.
                boolean success = false;

                if( files.size() == 1 )
                {
                    File file = files.get( 0 );
                    // Lowercased so that endings such as ".XML" or ".PDFC" also match.
                    String name = file.getName().toLowerCase();
                    if( file.canRead() && !file.isDirectory() && ( name.endsWith( ".xml" ) || name.endsWith( ".pdfc" ) ) )
                    {
                        success = true;
                        // importProfile reads the file from lastDirectory, so the dropped file is
                        // stored there first.
                        lastDirectory = file;
                        importProfile();
                    }
                }
                return success;
            }

            @Override
            public boolean canImport( TransferHandler.TransferSupport info )
            {
                // Drops are refused while the shown profile is the built-in default one, so it
                // cannot be overwritten by a drop.
                boolean allow = super.canImport( info );
                if( allow )
                {
                    String isDefaultProfileStr = persistence.getMetaValue( "default" );
                    // Only the exact text "true" of the "default" meta value counts as the default
                    // profile; a missing value allows the drop.
                    if( isDefaultProfileStr != null && isDefaultProfileStr.equals( Boolean.TRUE.toString() ) )
                    {
                        allow = false;
                    }
                }

                return allow;
            };
        } );

    }

    /**
     * Fill all components with the given profile.
     * 
     * @param profile the persistence of the profile to show
     */
    private void applyProfile( @Nonnull ProfilePersistence profile )
    {
        // Switches the panel to another persistence and fills the description, name and edit state
        // from it.
        this.persistence = profile;
        ensureProfileExists();
        // A null description is shown as an empty area rather than the text "null".
        String description = this.persistence.getDescription( false );
        if( description == null )
        {
            descriptionArea.setText( "" );
        }
        else
        {
            descriptionArea.setText( description );
        }
        nameLabel.setText( this.persistence.getName() );
        // GUIUtils.isConfigEditable decides whether controls are enabled or hidden for this
        // persistence.
        updateEditState( GUIUtils.isConfigEditable( this.persistence ) );
        // Re-reads the auto state, since the new profile may carry different header and footer
        // sizes.
        if( headerFooterPanel != null )
        {
            headerFooterPanel.refreshAutoState();
        }
        //trigger a UI refresh
        contentPanel.revalidate();
        contentPanel.repaint();
    }

    /**
     * Creates the singleton profile if it is not present.
     */
    private void ensureProfileExists()
    {

        // Only acts when the persistence has no profile: it creates one seeded with the
        // persistence name and stored description, makes it the managed persistence and saves it.
        // The profile field of this panel is not changed here.
        if( persistence.getProfile() == null )
        {
            DefaultProfile profile = new DefaultProfile();
            profile.putValue( "PROFIL_NAME", persistence.getName() );
            profile.putValue( "PROFIL_DESCRIPTION", persistence.getMetaValue( "PROFIL_DESCRIPTION" ) );
            persistence.setProfile( profile );
            ProfileManager.setPersistence( persistence );
            ProfileManager.saveProfile();
        }
    }

    /**
     * Update the buttons, textfields and other input elements if this profile is editable or not.
     * 
     * @param editable true if the profile can be edited
     */
    private void updateEditState( boolean editable )
    {
        // Flips the warning panel only when its visibility disagrees with the wanted state, so it
        // is shown exactly when the profile is read-only.
        if( duplicateWarningPanel.isVisible() == editable )
        {
            duplicateWarningPanel.setVisible( !editable );
        }
        if( editable )
        {
            descriptionArea.setBackground( Color.WHITE );
            descriptionArea.setForeground( Color.BLACK );
            descriptionArea.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
            descriptionScrollPane.setBorder( new PDFCTiledBorder() );
        }
        else
        {
            // A translucent black background (alpha 50) marks the description as read-only.
            descriptionArea.setBackground( new Color( 0, 0, 0, 50 ) );
            descriptionArea.setForeground( GUIUtils.DISABLE );
            descriptionArea.setCursor( Cursor.getDefaultCursor() );
            // Removing the border leaves a read-only description without the tiled frame of an
            // editable one.
            descriptionScrollPane.setBorder( null );

        }

        descriptionArea.setEditable( editable );
        duplicateButton.setVisible( !editable );

        // Enableable components are disabled, not hidden, for read-only profiles; hideable ones
        // disappear.
        for( JComponent c : enableableComponents )
        {
            c.setEnabled( editable );
        }
        for( JComponent c : hideableComponents )
        {
            c.setVisible( editable );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setActive( boolean active )
    {
        // Only passes the flag on to the base class.
        super.setActive( active );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent createComponent()
    {
        // Returns the panel built once in the constructor; each call gives the same instance.
        return contentPanel;
    }

    /**
     * Builds the scrollable property grid with a running row index y: each component goes into
     * cell "0,y", and insertRow(y) adds the next preferred row before the following component. The
     * order is description label and area, compare-mode label and strict checkbox, then for each
     * category a label and one panel per option group, then a trailing empty row; event binding
     * comes last because it needs the description area and strict checkbox.
     */
    private JPanel createSettingsGrid()
    {
        settingsGrid = new ProfileSettingsGrid();
        int y = 0;
        settingsGrid.setLayout( gridLayout );
        settingsGrid.setOpaque( false );

        /**
         * Used for the configuration description.
         */
        descriptionLabel = createLabel( "gui.header.configuration.description" );
        enableableComponents.add( descriptionLabel );
        settingsGrid.add( descriptionLabel, "0," + y++ );

        // Row for the description area; the first row already exists in the initial layout.
        gridLayout.insertRow( y, -2.0 );
        descriptionArea = GUIUtils.createTextArea( true );
        descriptionArea.setEditable( true );
        descriptionArea.setBorder( BorderFactory.createEmptyBorder( 1, 2, 1, 2 ) );
        // Four visible rows; longer text scrolls inside descriptionScrollPane.
        descriptionArea.setRows( 4 );
        descriptionArea.setAutoscrolls( true );
        descriptionArea.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );

        descriptionScrollPane = new JScrollPane( descriptionArea );
        descriptionScrollPane.setOpaque( false );
        descriptionScrollPane.getVerticalScrollBar().setBackground( Color.WHITE );
        descriptionScrollPane.getVerticalScrollBar().setOpaque( true );

        JPanel descriptionWrapper = GUIUtils.createWrapper( descriptionScrollPane, 5, 5, 6, 5 );

        settingsGrid.add( descriptionWrapper, "0," + y++ );

        /**
         * Used for single and continuous compare mode.
         */
        gridLayout.insertRow( y, -2.0 );
        JLabel compareModeLabel = createLabel( "compareMode" );
        enableableComponents.add( compareModeLabel );
        settingsGrid.add( compareModeLabel, "0," + y++ );

        gridLayout.insertRow( y, -2.0 );

        // Starts from the model's strict flag so the box matches the stored compare mode.
        strictCompareBox = createCheckBox( "compareModeStrict", settingsModel.isStrictMode(), true );
        // Writes the chosen mode into the profile; the profile listener in bindEvents syncs the
        // model back and saves.
        strictCompareBox.addActionListener( e -> profile.putValue( PDFCProperty.CONTINUOUS_COMPARE,
                                                                   strictCompareBox.isSelected() ? "STRICT"
                                                                                                   : "CONTINUOUS" ) );
        enableableComponents.add( strictCompareBox );
        JPanel strictWrapper = new JPanel( new BorderLayout() );
        strictWrapper.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
        strictWrapper.add( strictCompareBox, BorderLayout.CENTER );
        strictWrapper.setOpaque( false );

        settingsGrid.add( strictWrapper, "0," + y++ );

        /**
         * Used for comparing Text and Physical Characteristics
         */
        for( SettingsModel.Category category : SettingsModel.Category.values() )
        {
            gridLayout.insertRow( y, -2.0 );
            JLabel categoryLabel = createLabel( category );
            enableableComponents.add( categoryLabel );

            settingsGrid.add( categoryLabel, "0," + y++ );

            List<SettingsModel.OptionGroup> groups = settingsModel.getGroups( category );
            for( SettingsModel.OptionGroup group : groups )
            {
                JComponent item = createSettingPanel( group );
                enableableComponents.add( item );
                // Initial enabled state comes from the group; later changes arrive through
                // SettingsModel events.
                item.setEnabled( group.isEnabled() );

                gridLayout.insertRow( y, -2.0 );
                settingsGrid.add( item, "0," + y++ );
            }
        }

        // Trailing empty row after the last group.
        gridLayout.insertRow( y, -2.0 );
        // Must run after descriptionArea and strictCompareBox exist, since bindEvents adds
        // listeners to them.
        bindEvents();
        return settingsGrid;
    }

    /**
     * Stores the changes of almost all UI components to the profile.
     */
    private void bindEvents()
    {
        duplicateButton.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                duplicateProfile();
            }
        } );
        // Keeps the model, the checkbox and the saved profile in step whenever CONTINUOUS_COMPARE
        // changes, whoever changed it.
        profile.addProfileChangeListener( new ProfileChangeAdapter()
        {
            @Override
            public void onPropertyUpdate( PDFCProperty<?> key, Object value )
            {
                if( key == PDFCProperty.CONTINUOUS_COMPARE )
                {
                    // A null value or any text other than "strict" (ignoring case) means
                    // continuous mode.
                    settingsModel.setStrictMode( value != null && "STRICT".equalsIgnoreCase( value.toString() ) );
                    // Only touches the checkbox when it differs, so reflecting a click does not
                    // fire it again.
                    if( strictCompareBox.isSelected() != settingsModel.isStrictMode() )
                    {
                        strictCompareBox.setSelected( settingsModel.isStrictMode() );
                    }
                    ProfileManager.saveProfile();
                }
            }
        } );

        // Writes the description after each key release; for example, if the stored text is "A"
        // and the area still reads "A" nothing is written, but a blank area is written again on
        // every release.
        descriptionArea.addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyReleased( KeyEvent e )
            {
                super.keyTyped( e );
                if( persistence != null )
                {
                    String descriptionText = descriptionArea.getText();
                    if( !descriptionText.equals( persistence.getDescription( false ) ) || descriptionText.trim().isEmpty() )
                    {
                        profile.putValue( "PROFIL_DESCRIPTION", descriptionText );
                        ProfileManager.saveProfile();
                    }
                }
            }
        } );
    }

    /**
     * Deletes the loaded profile.
     */
    private void deleteProfile()
    {
        // Asks for confirmation, then removes the configuration by GUID for the current user; only
        // a successful removal switches to the default configuration view, and an IOException
        // shows an error dialog.
        try
        {
            if( ConfirmDialog.confirm( getController(), Msg.getMsg( "Settings.gui.configuration.delete.question.title" ),
                                       Msg.getMsg( "Settings.gui.configuration.delete.question.message", persistence.getName() ) ) )
            {
                if( GUIUtils.getConfigurationManager().remove( persistence.getGUID(), GUIUtils.getUserID() ) )
                {
                    // start default config view
                    getSettingsManager().setPanelClass( ProfileSettings.class );
                }
            }
        }
        catch( IOException e )
        {
            String failMsg = Msg.getMsg( "Gui.setting.error.configurationdelete.failed" );
            new ErrorDialog( SwingUtilities.getWindowAncestor( getController() ), Msg.getMsg( "Error.Title.Error" ), failMsg,
                             ExceptionDataFactory.createExceptionData( e ), 0 ).setVisible( true );
        }
    }

    /**
     * Creates a duplicate of the current selected profile.
     */
    private void duplicateProfile()
    {
        // Passes this panel as the ProfileUpdateListener for the save dialog.
        ProfileSaveTask.showDialog( persistence, guiContext, this );
    }

    /**
     * Imports a profile from an xml file.
     */
    private void importProfile()
    {
        // Loads an XMLProfile from the file held in lastDirectory and makes it the managed
        // profile, keeping the current profile name. Bad arguments or a malformed properties file
        // show a load error dialog, and update runs in every case to refresh the view.
        try
        {
            // create profile from selected file 
            XMLProfile newProfil = new XMLProfile( lastDirectory );
            // override profile name
            newProfil.putValue( "PROFIL_NAME", profile.getString( "PROFIL_NAME" ) );
            ProfileManager.applyProfile( newProfil );
            ProfileManager.saveProfile();
        }
        catch( IllegalArgumentException | InvalidPropertiesFormatException e )
        {
            new ErrorDialog( SwingUtilities.getWindowAncestor( getController() ), Msg.getMsg( "Error.Load.Headline" ),
                             Msg.getMsg( "Error.Load.Body", e.getMessage() ), null, 0 ).setVisible( true );
        }

        update();
    }

    /**
     * Builds the bottom bar: duplicate and delete links on the left, import and export links on
     * the right, each pair split by a pipe. Import and delete are registered as hideable so
     * read-only profiles only offer duplicate and export.
     */
    private JPanel createToolbar()
    {
        //duplicate
        JLabel duplicate = ThemedDialog.createLinkWithAction( getSettingsText( "gui.configuration.duplicate" ), true,
                                                             getTooltipText( "gui.configuration.duplicate" ), this::duplicateProfile );
        //delete
        deleteLink = ThemedDialog.createLinkWithAction( getSettingsText( "gui.configuration.delete" ), true,
                                                       getTooltipText( "gui.configuration.delete" ), this::deleteProfile );
        //I/E
        importLink = ThemedDialog.createLinkWithAction( getSettingsText( "gui.link.import" ), true, getTooltipText( "gui.link.import" ),
                                           new Runnable()
                                           {
                                               @Override
                                               public void run()
                                               {
                                                   // The same name labels the "*.xml" filter and
                                                   // selects it.
                                                   String filterName = "Profil";
                                                   FileChooserDefintion def = new FileChooserDefintion( Msg.getMsg( "FileChooser.Title.xml" ),
                                                                                                        getController() );
                                                   def.setFileAllowed( true );
                                                   def.setDirectoryAllowed( false );
                                                   def.setPosition( new File( lastDirectory, "config.xml" ) );
                                                   def.addFileFilter( filterName, "*.xml" );
                                                   def.setSelectedFilterName( filterName );

                                                   // Each chosen file is imported in turn, so when
                                                   // several files are picked the last one decides the
                                                   // final settings.
                                                   LaF.FILECHOOSERFACTORY.openFileChooser( def, files -> {
                                                       for( File file : files )
                                                       {
                                                           lastDirectory = file;
                                                           importProfile();
                                                       }
                                                   } );
                                               }
                                           } );
        JLabel export = ThemedDialog.createLinkWithAction( getSettingsText( "gui.link.export" ), true, null, this::exportProfile );

        //Middle panel
        JPanel toolbar = new JPanel( new FlowLayout( FlowLayout.CENTER ) );

        toolbar.add( importLink );

        duplicate.setForeground( Palette.royalBlue );
        deleteLink.setForeground( Palette.royalBlue );
        importLink.setForeground( Palette.royalBlue );
        export.setForeground( Palette.royalBlue );

        toolbar.add( new JLabel( "|" ) );
        toolbar.add( export );

        toolbar.setOpaque( false );
        JPanel panel = new JPanel( new BorderLayout() );
        panel.setOpaque( false );
        CollapsiblePanel.SubSettingsBackground bgPanel = new CollapsiblePanel.SubSettingsBackground();
        panel.add( bgPanel, BorderLayout.NORTH );
        panel.add( createLinkPair( duplicate, deleteLink ), BorderLayout.WEST );

        panel.add( createLinkPair( importLink, export ), BorderLayout.EAST );
        panel.setBorder( BorderFactory.createEmptyBorder( 0, 5, 0, 5 ) );
        // Import and delete are hidden for read-only profiles; duplicate and export stay visible.
        hideableComponents.add( importLink );
        hideableComponents.add( deleteLink );
        return panel;

    }

    /**
     * Creates a panel with two links separated by a pipe.
     * 
     * @param left the left link
     * @param right the right link
     * @return the panel
     */
    private JPanel createLinkPair( JLabel left, JLabel right )
    {
        // Places the left link, a pipe and the right link side by side in a centered row.
        JPanel main = new JPanel( new FlowLayout( FlowLayout.CENTER ) );

        main.add( left );
        JLabel pipe = new JLabel( "|" );
        main.add( pipe );
        main.add( right );

        main.setOpaque( false );
        // The pipe is hidden together with the hideable links for read-only profiles.
        hideableComponents.add( pipe );
        return main;
    }

    /**
     * Export profile as export xml.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "SwingGui - local user filesystem.")
    private void exportProfile()
    {
        // Opens a save dialog proposing "<profile name>.xml" in lastDirectory and writes the
        // profile properties as XML to each chosen file. Non-string values are converted to text
        // and deprecated properties are dropped first; an IOException shows a save error dialog.
        String filterName = "Profil";
        FileChooserDefintion def = new FileChooserDefintion( Msg.getMsg( "FileChooser.Title.Save.xml" ), getController() );
        def.setFileAllowed( true );
        def.setDirectoryAllowed( false );
        def.setPosition( new File( lastDirectory, ProfileManager.getPersistence().getName() + ".xml" ) );
        def.addFileFilter( filterName, "*.xml" );
        def.setSelectedFilterName( filterName );
        def.setSaveDialog( true );
        def.setButtonText( Msg.getMsg( "FileChooser.Title.Save.Button" ) );

        LaF.FILECHOOSERFACTORY.openFileChooser( def, files -> {
            for( File file : files )
            {
                lastDirectory = file;
                try
                {
                    // Copies into a fresh Properties object, so the live profile properties are
                    // not altered by the conversion.
                    Properties props = profile.getProperties();
                    Properties converted = new Properties();
                    converted.putAll( props );
                    for( Object key : props.keySet() )
                    {
                        Object value = converted.get( key );
                        // Replaces each non-string value by its String.valueOf text, so every
                        // value is written as text.
                        if( !( value instanceof String ) )
                        {
                            converted.put( key, String.valueOf( value ) );
                        }
                    }
                    // remove deprecated properties
                    for( PDFCProperty<?> profileProperty : PDFCProperty.values() )
                    {
                        try
                        {
                            // Looks up the public field named after the property on its class and
                            // drops the key when that field carries @Deprecated; reflection errors
                            // are logged and the key is kept.
                            if( profileProperty.getClass().getField( profileProperty.name() ).getAnnotation( Deprecated.class ) != null )
                            {
                                converted.remove( profileProperty.name() );
                            }
                        }
                        catch( Exception e )
                        {
                            Startup.LOGGER_GUI.warn( e );
                        }
                    }

                    // lastDirectory holds the chosen target file here; try-with-resources closes
                    // the stream even if writing fails.
                    try( FileOutputStream out = new FileOutputStream( lastDirectory ) )
                    {
                        // Written with an empty comment.
                        converted.storeToXML( out, "" );
                    }
                }
                catch( IOException e )
                {
                    new ErrorDialog( SwingUtilities.getWindowAncestor( getController() ),
                                     Msg.getMsg( "Error.Save.Headline" ),
                                     Msg.getMsg( "Error.Save.Body", e.getMessage() ), null,
                                     0 ).setVisible( true );
                }
            }
        } );
    }

    /**
     * Creates the panel for each single setting.
     * 
     * @param group the settings group which containing all properties associated with the settings
     * @return the settings panel
     */
    private JComponent createSettingPanel( SettingsModel.OptionGroup group )
    {
        // Builds one collapsible CheckBoxPanel for an option group. Its content is stacked rows:
        // an optional tolerance slider, field components, property components and toggle
        // checkboxes. Its checkbox follows the group's "selected" state in both directions: model
        // events set it, a UI selection change sets the group, and profile updates of the group's
        // property reload it.
        List<PDFCProperty<?>> panels = group.getScopedProperties();
        // calculate right text for each configuration name (normal text or from file, that will more expensive)
        String name = Msg.getMsg( "Settings." + group.getValue() );
        String toolTip = getTooltipText( group.getValue() );
        if( name.contains( "$" ) )
        {
            // For filter groups, a sort filter factory plugin named by the group value supplies
            // the name and tooltip; an IllegalStateException from the lookup is ignored.
            if( group.getProperty() == PDFCProperty.FILTERS )
            {
                try
                {

                    ISortFilterFactory sortFilter = ServerPluginManager.getInstance().getSingleInstanceByName( ISortFilterFactory.class,
                                                                                                               (String)group.getValue(),
                                                                                                               false );
                    if( sortFilter != null )
                    {
                        name = sortFilter.getFilterName();
                        toolTip = sortFilter.getFilterTooltip();
                    }
                }
                catch( IllegalStateException e )
                {
                    //ignore
                }
            }
            // Still unresolved, so the raw group value is shown.
            if( name.contains( "$" ) )
            {
                //not found
                name = group.getValue().toString();
            }
        }
        CheckBoxPanel returnComp = new CheckBoxPanel( name );

        returnComp.setToolTipText( toolTip );

        // Per-group layout with one preferred row; a row is inserted only when line > 0 because
        // row 0 already exists. For example, the first component goes to "0,0" directly, and the
        // second inserts row 1 and goes to "0,1".
        TableLayout tableLayout = new TableLayout( new double[][]{ { -1.0 }, { -2.0 } } );
        JPanel propPane = new JPanel( tableLayout );
        propPane.setOpaque( false );

        int line = 0;

        // One shared ToleranceSlider drives all bindings of the group together.
        List<ToleranceSlider.SliderBinding> sliderBindings = group.getSliderBindings();

        if( !sliderBindings.isEmpty() )
        {
            JPanel sliderPanel = new JPanel( new BorderLayout( 5, 5 ) );
            sliderPanel.setOpaque( false );

            JLabel label = new JLabel( getSettingsText( "tolerance" ) );
            enableableComponents.add( label );
            sliderPanel.add( label, BorderLayout.NORTH );

            JSlider slider = new JSlider();
            enableableComponents.add( slider );
            ToleranceSlider toleranceSlider = new ToleranceSlider( slider, profile );
            for( ToleranceSlider.SliderBinding binding : sliderBindings )
            {
                toleranceSlider.addBinding( binding );
            }
            // Positions the slider from the current profile values before it is shown.
            toleranceSlider.fitSliderToProfile();
            sliderPanel.add( slider, BorderLayout.CENTER );

            if( line > 0 )
            {
                tableLayout.insertRow( line, -2.0 );
            }
            propPane.add( sliderPanel, "0," + line++ );
        }

        // Field components that createItemComponent cannot build (null) are skipped.
        for( SettingsModel.FilterOption fields : group.getFields() )
        {
            JComponent comp = createItemComponent( fields );
            if( comp != null )
            {
                enableableComponents.add( comp );
                if( line > 0 )
                {
                    tableLayout.insertRow( line, -2.0 );
                }
                propPane.add( comp, "0," + line++ );
            }
        }

        if( !panels.isEmpty() || !group.getSliderBindings().isEmpty() )
        {
            // add panel for each property
            Iterator<PDFCProperty<?>> pit = panels.iterator();
            while( pit.hasNext() )
            {
                // get property and value from model
                PDFCProperty<?> key = pit.next();

                // looking for right panel
                JComponent comp = null;
                // One HeaderFooterPanel handles both header and footer sizes, so the footer key is
                // skipped below to avoid a second editor.
                if( key == PDFCProperty.FIXED_HEADER_SIZE )
                {
                    headerFooterPanel = new HeaderFooterPanel();
                    comp = headerFooterPanel;
                    // When the group checkbox changes, the HEADERFOOTER flag from the controller's
                    // user settings is copied into the stored compare settings and the layout is
                    // refreshed.
                    returnComp.addItemChangeListener( ( e ) -> {
                        boolean headerFooterEnabled = getController().getUserSettings().isEnabled( Settings.OPTION.HEADERFOOTER );
                        ComparePersistence userSetting = getSettingsManager().getPersistence();
                        Settings settings = userSetting.getSettings();
                        settings.setEnabled( headerFooterEnabled, Settings.OPTION.HEADERFOOTER );
                        userSetting.setSettings( settings );
                        getController().revalidateLayout();
                    } );
                }
                else if( key == PDFCProperty.FIXED_FOOTER_SIZE )
                {
                    continue;
                }
                else if( key == PDFCProperty.COMPARE_TEXT_STYLES )
                {
                    comp = new TextStyleCheckBoxPanel();
                }
                else
                {
                    comp = createPropertyComponent( key, group );
                }

                if( comp != null )
                {
                    enableableComponents.add( comp );
                    if( line > 0 )
                    {
                        tableLayout.insertRow( line, -2.0 );
                    }
                    propPane.add( comp, "0," + line++ );
                }
            }
        }

        // Toggle rules become extra checkboxes that change several profile values at once.
        List<SettingsModel.ToggleRule> toggles = group.getToggles();

        if( toggles.isEmpty() )
        {
            //nothing to add
        }
        else
        {
            // add toggle settings affecting properties from this setting group
            for( SettingsModel.ToggleRule toggle : toggles )
            {
                // Starts checked when the rule is active for the current profile.
                JCheckBox toggleButton = createCheckBox( toggle.getKey(), toggle.isActive( profile ), false );
                profile.addProfileChangeListener( new ProfileChangeAdapter()
                {
                    @Override
                    public void onPropertyUpdate( PDFCProperty<?> key, Object value )
                    {
                        // Re-reads the rule only for keys it affects, so unrelated updates leave
                        // the box alone.
                        if( toggle.affects( key ) )
                        {
                            toggleButton.setSelected( toggle.isActive( ProfileManagerPanel.this.profile ) );
                        }
                    }
                } );
                toggleButton.addActionListener( e -> {
                    // Applies or reverts the rule's values according to the new check state.
                    toggle.apply( toggleButton.isSelected(), profile );
                } );
                if( line > 0 )
                {
                    tableLayout.insertRow( line, -2.0 );
                }
                enableableComponents.add( toggleButton );
                propPane.add( toggleButton, "0," + line++ );
            }
        }

        //no property added?
        if( propPane.getComponentCount() == 0 )
        {
            //add a placeholder to setup the header panel
            returnComp.addContent( null, 0 );
        }
        else
        {
            returnComp.addContent( propPane, 20 );
        }

        // Initial checkbox state from the group.
        returnComp.setChecked( group.isSelected() );

        //react on model changes 
        settingsModel.addChangeListener( e -> {
            if( e.getSource() == group )
            {
                if( e.getPropertyName() == "enabled" )
                {
                    returnComp.setEnabled( Boolean.parseBoolean( String.valueOf( e.getNewValue() ) ) );
                }
                if( e.getPropertyName() == "selected" )
                {
                    returnComp.setChecked( Boolean.parseBoolean( String.valueOf( e.getNewValue() ) ) );
                }
            }
        } );

        //fire model changed
        returnComp.addPropertyChangeListener( e -> {
            if( e.getPropertyName() == "PROP_SELECTION_CHANGED" )
            {
                group.setSelected( returnComp.isChecked() );
            }
        } );

        //react on model changes 
        profile.addProfileChangeListener( new ProfileChangeAdapter()
        {
            @Override
            public void onPropertyUpdate( PDFCProperty<?> key, Object value )
            {
                if( key != group.getProperty() )
                {
                    return;
                }

                boolean oldSelected = returnComp.isChecked();
                group.reloadSelected();
                boolean newSelected = group.isSelected();
                if( oldSelected != newSelected )
                {
                    returnComp.setSelected( newSelected );
                }
            }
        } );

        return returnComp;
    }

    /**
     * Picks an editor by the property's value type: Integer or Double gets a range panel, String
     * gets a combo box when valid values exist and otherwise a link to the regex settings, Boolean
     * gets a bound checkbox, and an Enum gets one checkbox per valid value. Other types yield
     * null. A non-null editor starts enabled according to group.isBothScope and then follows
     * "enabled" model events for that property.
     */
    private JComponent createPropertyComponent( PDFCProperty<?> option, SettingsModel.OptionGroup group )
    {
        JComponent component;
        Class<?> c = option.getType();

        if( c == Integer.class || c == Double.class )
        {
            component = createPropertyPanel( option, true );
        }
        else if( c == String.class )
        {
            String name = getSettingsText( option );
            JLabel label = new JLabel( name );
            label.setToolTipText( getTooltipText( option ) );

            if( option.getValidValues() != null && option.getValidValues().length > 0 )
            {
                component = createComboBoxPanel( option, label );
            }
            else
            {
                JPanel wrapPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
                wrapPanel.setOpaque( false );

                // Opens the regex settings panel; the label comes from getRegexLinkText and is
                // null when the regex plugin is not loaded.
                AbstractAction regexAction = new AbstractAction( getRegexLinkText() )
                {
                    @Override
                    public void actionPerformed( ActionEvent e )
                    {
                        getSettingsManager().setPanelClass( RegexSettingsPanel.class );
                    }
                };
                regexAction.putValue( Action.SMALL_ICON, GUIUtils.ICON_ARROR_R );
                regexAction.putValue( PDFCLink.KEY_TEXT_POSITION, SwingConstants.LEFT );
                PDFCLink regexLink = new PDFCLink( regexAction );
                regexLink.setToolTipText( getSettingsText( "Regex.Edit.tooltip" ) );
                wrapPanel.add( regexLink );

                component = wrapPanel;

                // Relabels the regex link only when FILTER_PATTERNS really changes; for example,
                // if lastPatternText is "x" and the new value is "x", nothing happens.
                profile.addProfileChangeListener( new DefaultProfile.ProfileChangeListener()
                {
                    {
                        profile.getString( PDFCProperty.FILTER_PATTERNS );
                    }

                    public void onPropertyUpdate( String key, Object value )
                    {

                    }

                    @Override
                    public void onPropertyUpdate( PDFCProperty<?> key, Object value )
                    {
                        if( key != PDFCProperty.FILTER_PATTERNS )
                        {
                            return;
                        }

                        if( lastPatternText != null ? lastPatternText.equals( value ) : value == null )
                        {
                            return;
                        }
                        // Caches the new pattern text so repeated updates with the same value are
                        // skipped.
                        lastPatternText = value == null ? null : value.toString();
                        regexLink.setText( getRegexLinkText() );
                    }
                } );
                // When another profile becomes current, the label is rebuilt and the cached
                // pattern text is reset from that profile.
                ProfileManager.addChangeListener( e -> {
                    regexLink.setText( getRegexLinkText() );
                    lastPatternText = ProfileManager.getProfile().getString( PDFCProperty.FILTER_PATTERNS );
                } );
            }
        }
        else if( c == Boolean.class )
        {
            JCheckBox checkBox = createCheckBox( option, false, false );
            enableableComponents.add( checkBox );

            // The binder keeps checkbox and profile property in step in both directions.
            new BooleanCheckBoxBinder( checkBox, profile ).setProperty( option );

            component = checkBox;
        }
        else if( Enum.class.isAssignableFrom( c ) )
        {
            Object[] enums = option.getValidValues();
            JPanel enumPanel = new JPanel();
            enumPanel.setOpaque( false );

            // One grid row per enum value, stacked vertically.
            enumPanel.setLayout( new GridLayout( enums.length, 1 ) );

            for( Object enumValue : enums )
            {
                JCheckBox checkBox = createCheckBox( enumValue, false, false );
                // Each checkbox is bound to one value's text within the multi-value property.
                new MultiValueCheckBoxBinder( checkBox, profile ).bind( option, enumValue.toString() );
                enumPanel.add( checkBox );
            }
            component = enumPanel;
        }
        else
        {
            component = null;
        }

        if( component != null )
        {
            // Initial enabled state: only properties for which the group reports both scopes start
            // enabled.
            component.setEnabled( group.isBothScope( option ) );
            settingsModel.addChangeListener( e -> {
                if( e.getSource() == option && e.getPropertyName() == "enabled" )
                {
                    component.setEnabled( Boolean.parseBoolean( String.valueOf( e.getNewValue() ) ) );
                }
            } );
        }
        return component;
    }

    /**
     * Create a combobox with translated labels
     * 
     * @param key the property
     * @param label the label
     * @return the panel with label and combobox
     */
    protected JPanel createComboBoxPanel( PDFCProperty<?> key, JLabel label )
    {
        JComboBox<ValidValueProvider.ValidValue> combo = new JComboBox<>();
        combo.setRenderer( new ValidValueRenderer() );
        ValidValueProvider.ValidValue biggest = null;
        for( ValidValueProvider.ValidValue ovp : key.getAvailableValues() )
        {
            if( biggest == null || biggest.getDisplayString().length() < ovp.getDisplayString().length() )
            {
                biggest = ovp;
            }
        }
        combo.setPrototypeDisplayValue( biggest );
        combo.addPopupMenuListener( new ComboPopupAdjuster() );
        new ComboBoxBinder( combo, profile ).bind( key );

        // The label column is fixed at the label's preferred width, the combo fills the rest, with
        // a 10-pixel gap between.
        int labelWidth = (int)label.getPreferredSize().getWidth();
        TableLayout layout = new TableLayout( new double[]{ labelWidth, -1.0 }, new double[]{ -1.0 } );
        layout.setHGap( 10 );
        JPanel selectorPanel = new JPanel( layout );
        selectorPanel.setOpaque( false );
        selectorPanel.add( label, "0,0" );
        selectorPanel.add( combo, "1,0" );

        // Only the combo is registered for enabling; the label keeps its state.
        enableableComponents.add( combo );
        return selectorPanel;
    }

    /**
     * Like createPropertyComponent, but the label text and tooltip come from the filter option. A
     * String without valid values gets a PropertyTextPanel with the option's placeholder, an empty
     * placeholder when it has none. There is no initial enabled call here: the component only
     * follows later "enabled" model events for its property.
     */
    private JComponent createItemComponent( SettingsModel.FilterOption option )
    {
        JComponent component;
        PDFCProperty<?> key = option.getProperty();
        Class<?> c = key.getType();

        String name = option.getKey();
        String description = option.getLabel();

        if( c == Integer.class || c == Double.class )
        {
            component = createRangePanel( key, name, description, true );
        }
        else if( c == String.class )
        {
            JLabel label = new JLabel( name );
            label.setToolTipText( description );

            if( key.getValidValues() != null && key.getValidValues().length > 0 )
            {
                component = createComboBoxPanel( key, label );
            }
            else
            {
                component = new PropertyTextPanel( key, label, option.getPlaceholder() == null ? ""
                                                                                                : option.getPlaceholder() );
            }
        }
        else if( c == Boolean.class )
        {
            JCheckBox checkBox = new JCheckBox( name );
            checkBox.setToolTipText( description );
            // Six pixels of bottom padding separate the checkbox from the next row.
            checkBox.setBorder( BorderFactory.createEmptyBorder( 0, 0, 6, 0 ) );
            checkBox.setOpaque( false );

            new BooleanCheckBoxBinder( checkBox, profile ).setProperty( key );

            component = checkBox;
        }
        else if( Enum.class.isAssignableFrom( c ) )
        {
            Object[] enums = key.getValidValues();
            JPanel enumPanel = new JPanel();
            enumPanel.setOpaque( false );

            enumPanel.setLayout( new GridLayout( enums.length, 1 ) );

            for( Object enumValue : enums )
            {
                JCheckBox checkBox = createCheckBox( enumValue, false, false );
                new MultiValueCheckBoxBinder( checkBox, profile ).bind( key, enumValue.toString() );
                enumPanel.add( checkBox );
            }
            component = enumPanel;
        }
        else
        {
            component = null;
        }

        if( component != null )
        {
            settingsModel.addChangeListener( e -> {
                if( e.getSource() == key && e.getPropertyName() == "enabled" )
                {
                    component.setEnabled( Boolean.parseBoolean( String.valueOf( e.getNewValue() ) ) );
                }
            } );
        }
        return component;

    }

    /**
     * Get the link text for the regex settings, depending on the current regex state.
     * 
     * @return the text to display as link.
     */
    private String getRegexLinkText()
    {
        //create link text
        if( ServerPluginManager.getInstance().isPluginLoaded( "filter.regex" ) )
        {
            return buildRegexLinkText();
        }
        else
        {
            return null;
        }
    }

    /**
     * Build the link text, depending of current regex state.
     * 
     * @return the link text
     */
    private String buildRegexLinkText()
    {
        // Counts used and unused regex patterns from the profile; any Throwable while reading them
        // is logged and treated as no patterns. All used gives LinkActive with the used count,
        // none used gives LinkInactive with the unused count, and a mix gives LinkMixed with used
        // and total. For example, 2 used and 1 unused passes "2" and "3"; no patterns gives
        // Regex.LinkNew.
        List<RegexFilter.PatternDefinition> list;
        try
        {
            list = RegexFilter.getPatternsFromConfig( profile );
        }
        catch( Throwable e )
        {
            // cover unresolvable class problem  
            Startup.LOGGER_GUI.error( e );
            list = new ArrayList<>();
        }
        int used = 0;
        int unused = 0;
        for( RegexFilter.PatternDefinition def : list )
        {
            if( def.isUsed() )
            {
                used++;
            }
            else
            {
                unused++;
            }
        }

        if( used > 0 || unused > 0 )
        {
            if( unused == 0 )
            {
                return Msg.getMsg( "Settings.Regex.LinkActive", Integer.valueOf( used ) );

            }

            if( used == 0 )
            {
                return Msg.getMsg( "Settings.Regex.LinkInactive", Integer.valueOf( unused ) );
            }

            return Msg.getMsg( "Settings.Regex.LinkMixed", Integer.toString( used ), Integer.toString( used + unused ) );
        }
        //no pattern defined
        return getSettingsText( "Regex.LinkNew" );
    }

    /**
     * Create a panel with a label above a slider or a number field to input the value.
     * 
     * @param option the config key
     * @param bind true to bind the slider to the profile
     * @return the panel
     */
    private JPanel createPropertyPanel( PDFCProperty<?> option, boolean bind )
    {
        // Uses the property's own settings text and tooltip for the label.
        return createRangePanel( option, getSettingsText( option ), getTooltipText( option ), bind );
    }

    /**
     * Create a panel with a label above a slider or a number field to input the value.
     * 
     * @param option the config key
     * @param text the label text.
     * @param desciption the tooltip of the label
     * @param bind true to bind the slider to the profile
     * @return the panel
     */
    private JPanel createRangePanel( PDFCProperty<?> option, String text, String desciption, boolean bind )
    {
        // Builds a label above an input for a numeric property. When the get(true) limit is not
        // below the get(false) limit, a free number field is used; otherwise a slider spans the
        // two limits. For example, equal limits 0 and 0 give a text field.
        rangeProperties.add( option );
        JComponent comp;
        Pair<?> r = option.getLimits();
        if( ( (Number)r.get( true ) ).doubleValue() >= ( (Number)r.get( false ) ).doubleValue() )
        {
            JPanel wrapper = new JPanel();
            //contains text to input number
            boolean floatingPoint = option.getType() == Double.class || option.getType() == Float.class;
            final NumberTextField textField = new NumberTextField( floatingPoint );
            textField.setColumns( 5 );
            // Typed text is written to the profile through ProfileTextListener.
            textField.getDocument().addDocumentListener( new ProfileTextListener( option ) );
            // Profile → field: an update of this property replaces the shown text.
            profile.addProfileChangeListener( new ProfileChangeAdapter()
            {
                @Override
                public void onPropertyUpdate( PDFCProperty<?> key, Object value )
                {
                    if( option == key )
                    {
                        textField.setText( value.toString() );
                    }
                }
            } );
            wrapper.setOpaque( false );
            wrapper.setLayout( new BorderLayout() );
            wrapper.add( textField, BorderLayout.WEST );
            comp = wrapper;
        }
        else
        {
            //contains a slider bar
            JSlider slider = new JSlider();
            slider.setOpaque( false );
            slider.setPaintLabels( true );
            // Without binding the slider is left unbound; HeaderFooterPanel wires its own
            // listener.
            if( bind )
            {
                SliderBinder binder = new SliderBinder( slider, profile );

                if( option.getType() == Integer.class || option.getType() == Integer.class )
                {
                    binder.bind( option, ( (Number)r.get( true ) ).intValue(), ( (Number)r.get( false ) ).intValue() );
                }
                else
                {
                    binder.bind( option, ( (Number)r.get( true ) ).doubleValue(), ( (Number)r.get( false ) ).doubleValue() );
                }
            }
            comp = slider;
        }

        // The label is added first and the input second, so the input is child index 1, which
        // createSizeSlider relies on.
        JPanel rangePane = new JPanel( new BorderLayout( 5, 5 ) )
        {
            // pass the enabled state on to all children
            @Override
            public void setEnabled( boolean enabled )
            {
                // Passing the state to every child lets one setEnabled call disable both the label
                // and the input.
                super.setEnabled( enabled );

                for( int i = 0; i < getComponentCount(); i++ )
                {
                    getComponent( i ).setEnabled( enabled );
                }
            };
        };
        rangePane.setOpaque( false );

        JLabel label = new JLabel( text );
        enableableComponents.add( label );
        label.setToolTipText( desciption );

        rangePane.add( label, BorderLayout.NORTH );
        rangePane.add( comp, BorderLayout.CENTER );
        return rangePane;
    }

    /**
     * Saves the profile after every property update of the shared profile.
     */
    @Override
    public void onPropertyUpdate( PDFCProperty<?> key, Object value )
    {
        ProfileManager.saveProfile();
    }

    /**
     * String-keyed updates are saved the same way.
     */
    public void onPropertyUpdate( String key, Object value )
    {
        ProfileManager.saveProfile();
    }

    /**
     * Re-reads the managed persistence and refreshes all panel state from it.
     */
    @Override
    public void update()
    {
        applyProfile( ProfileManager.getPersistence() );

    }

    /**
     * Sends this profile to be evaluated.
     */
    private void refreshHighlights()
    {
        for( ProfileHighlighter plugin : PluginManager.get( ProfileHighlighter.class ) )
        {
            try
            {
                // get the original result without highlights 
                ResultModelUpdater resultBuilder = new ResultModelUpdater( getSettingsManager().getPersistence().getResult() );
                ResultModelData originalData = resultBuilder.getModelData(); //watch out - this might change the original result model
                //add own highlights to the ResultModelUpdater. 
                resultBuilder.addData( plugin.getPageHighlight( profile, originalData ) );
            }
            catch( IOException e )
            {
                Startup.LOGGER_GUI.error( e );
            }
        }
        ComparePanel comparePane = getController();

        if( comparePane != null )
        {
            comparePane.repaint();
        }

    }

    /**
     * Shows a checkbox for each available text styles an enable these styles individually See PDFCProperty.COMPARE_TEXT_STYLES
     */
    private class TextStyleCheckBoxPanel extends JPanel
    {

        /**
         * LinkedHashMap keeps the checkboxes in TextStyleType order for layout and iteration.
         */
        private HashMap<TextStyleType, JCheckBox> styleCheckBoxes;

        /**
         * Builds one checkbox per text style, stacked in a one-column table. bindEvents then
         * overwrites the initial selection with the current COMPARE_TEXT_STYLES value of the
         * managed profile, so a style is checked only when its name occurs in that value.
         */
        TextStyleCheckBoxPanel()
        {
            TableLayout styleLayout = new TableLayout( new double[]{ -1.0 }, new double[]{ -2.0 } );
            setLayout( styleLayout );
            setOpaque( false );

            styleCheckBoxes = new LinkedHashMap<>();
            Object currentStyles = profile.getProperties().get( PDFCProperty.COMPARE_TEXT_STYLES );
            for( TextStyleType type : TextStyleType.values() )
            {
                styleCheckBoxes.put( type, new JCheckBox( type.name() ) );
                boolean selected = true;
                if( currentStyles != null )
                {
                    selected = type.name().contains( currentStyles.toString() );
                }
                // Replaces the entry put above, so only this checkbox ends up in the panel.
                styleCheckBoxes.put( type, createCheckBox( type.name(), selected, false ) );
            }

            int y = 0;
            for( JCheckBox styleCheckBox : styleCheckBoxes.values() )
            {
                enableableComponents.add( styleCheckBox );
                add( styleCheckBox, "0," + y++ );
                // A row is added after each checkbox so the next one has a cell.
                styleLayout.insertRow( y, -2.0 );
            }

            bindEvents();
        }

        /**
         * Each checkbox click rebuilds the property value, and profile updates re-check the boxes:
         * a style is selected when its name occurs in the value and a null value unchecks all. The
         * listener is run once with the current value to set the initial state.
         */
        private void bindEvents()
        {
            ActionListener updateListener = e -> updateStyleProperty();
            for( JCheckBox styleCheckBox : styleCheckBoxes.values() )
            {
                styleCheckBox.addActionListener( updateListener );
            }
            ProfileChangeAdapter profileChangeListener = new ProfileChangeAdapter()
            {
                @Override
                public void onPropertyUpdate( PDFCProperty<?> key, Object value )
                {
                    if( key == PDFCProperty.COMPARE_TEXT_STYLES )
                    {
                        for( TextStyleType type : TextStyleType.values() )
                        {
                            boolean selected = false;
                            if( value != null )
                            {
                                selected = value.toString().contains( type.name() );
                            }
                            styleCheckBoxes.get( type ).setSelected( selected );
                        }
                    }

                }
            };
            profile.addProfileChangeListener( profileChangeListener );

            String styles = ProfileManager.getProfile().getString( PDFCProperty.COMPARE_TEXT_STYLES );
            profileChangeListener.onPropertyUpdate( PDFCProperty.COMPARE_TEXT_STYLES, styles );
        }

        /**
         * Joins the names of the checked styles with commas in enum order; for example, checking
         * the first and third style gives their two names separated by one comma. With none
         * checked the empty string is stored.
         */
        private void updateStyleProperty()
        {
            String value = "";
            for( TextStyleType style : TextStyleType.values() )
            {
                if( styleCheckBoxes.get( style ).isSelected() )
                {
                    if( value.isEmpty() )
                    {
                        value = style.name();
                    }
                    else
                    {
                        value += ( "," + style.name() );
                    }
                }
            }
            profile.putValue( PDFCProperty.COMPARE_TEXT_STYLES, value );
        }
    }

    /**
     * Shows a textfield for an individual filter.
     */
    private class PropertyTextPanel extends JPanel
    {

        /**
         * Property this text field edits.
         */
        private final PDFCProperty<?> key;

        /**
         * A text field for a string filter with a gray placeholder shown while nothing is stored.
         * Edits are validated for page-range and area filters and written to the profile when
         * accepted, and profile changes to this key or to "PAGERANGE" refill the field.
         */
        public PropertyTextPanel( PDFCProperty<?> key, JLabel label, String placeholder )
        {
            this.key = key;
            JTextField textField = new JTextField();
            String lastText = profile.getString( this.key );
            textField.setText( lastText );
            // Null or empty stored text counts as no value and shows the gray placeholder instead.
            boolean noStoredText = lastText == null || lastText.isEmpty();
            textField.setForeground( noStoredText ? Color.GRAY : Color.BLACK );
            if( noStoredText )
            {
                textField.setText( placeholder );
            }

            setLayout( new BorderLayout() );
            setOpaque( false );
            add( label, BorderLayout.NORTH );
            add( PDFCTiledBorder.wrap( textField ), BorderLayout.CENTER );

            textField.getDocument().addDocumentListener( new DocumentListener()
            {
                @Override
                public void insertUpdate( DocumentEvent e )
                {
                    handleTextChange( e );
                }

                @Override
                public void removeUpdate( DocumentEvent e )
                {
                    handleTextChange( e );
                }

                @Override
                public void changedUpdate( DocumentEvent e )
                {
                    handleTextChange( e );
                }

                // Ignores the placeholder text itself. For page-range and area keys it validates
                // first, and it writes only while the background is the white that a passing
                // validation sets and the text differs from the stored value ignoring case; then
                // highlights are refreshed.
                private void handleTextChange( DocumentEvent e )
                {
                    try
                    {
                        String text = e.getDocument().getText( 0, e.getDocument().getLength() );
                        // The placeholder is never written to the profile.
                        if( text.equals( placeholder ) )
                        {
                            textField.setForeground( Color.GRAY );
                            textField.setBackground( Color.WHITE );
                            return;
                        }

                        if( key.name().equals( "PAGERANGE_DOCUMENT1" ) || key.name().equals( "PAGERANGE_DOCUMENT2" ) )
                        {
                            validateFilter( "PAGERANGE", text, textField );
                        }
                        else if( key.name().equals( "AREAFILTER" ) )
                        {
                            validateFilter( "AREAFILTER", text, textField );
                        }
                        else if( key.name().equals( "PAGERANGE_END_DOCUMENT1" ) || key.name().equals( "PAGERANGE_END_DOCUMENT2" ) )
                        {
                            validateFilter( "PAGERANGE_END", text, textField );
                        }
                        if( textField.getBackground() == Color.WHITE && !text.equalsIgnoreCase( profile.getString( key ) ) )
                        {
                            profile.putValue( key, text );
                            refreshHighlights();
                        }
                    }
                    catch( BadLocationException e1 )
                    {
                        // A bad document range shows the stack trace in an error dialog.
                        new ErrorDialog( null, "Error", Arrays.toString( e1.getStackTrace() ), null, 0 ).setVisible( true );
                    }
                    catch( Throwable e1 )
                    {
                        // cover possible exceptions caused by unresolved module dependencies 
                        Startup.LOGGER_GUI.error( e1 );
                    }
                }
            } );

            // Clears the placeholder on focus so the user types into an empty field, and restores
            // it when focus leaves an empty field.
            textField.addFocusListener( new FocusListener()
            {
                @Override
                public void focusGained( FocusEvent e )
                {
                    if( textField.getText().equals( placeholder ) )
                    {
                        textField.setForeground( Color.BLACK );
                        textField.setText( "" );
                    }
                }

                @Override
                public void focusLost( FocusEvent e )
                {
                    if( textField.getText().isEmpty() )
                    {
                        textField.setForeground( Color.GRAY );
                        textField.setText( placeholder );
                    }
                }
            } );

            profile.addProfileChangeListener( new ProfileChangeAdapter()
            {
                @Override
                public void onPropertyUpdate( PDFCProperty<?> key, Object value )
                {
                    // An update of a property named "PAGERANGE" (ignoring case) also refills this
                    // field, besides updates of its own key.
                    if( "PAGERANGE".equalsIgnoreCase( key == null ? null : key.name() ) )
                    {
                        textField.setText( value.toString() );
                    }
                    else if( PropertyTextPanel.this.key.name().equalsIgnoreCase( key == null ? null : key.name() ) )
                    {
                        textField.setText( value.toString() );
                    }
                }
            } );
        }

        /**
         * Checks whether the filter text is valid and marks the text field accordingly.
         * 
         * @param filterNameLocal the filter name to validate against
         * @param text the text to validate
         * @param textField the text field to mark
         */
        private void validateFilter( String filterNameLocal, String text, JTextField textField )
        {
            // A null error message means the text is valid: the field turns white and the tooltip
            // is cleared; any message turns it red and becomes the tooltip.
            String message = FilterUtils.getErrorMessage( filterNameLocal, text );
            textField.setForeground( Color.BLACK );
            if( message != null )
            {
                textField.setBackground( Color.red );
            }
            else
            {
                textField.setBackground( Color.WHITE );
            }
            textField.setToolTipText( message );
        }
    }

    /**
     * Shows the settings for the Header/footer sliders.
     */
    private class HeaderFooterPanel extends JPanel
    {
        private final JCheckBox autoBox;

        private final JPanel headerPanel;

        private final JPanel footerPanel;

        /**
         * Maps each slider wrapper panel to the slider inside it, so setAutoSizes can reach the
         * sliders.
         */
        private final HashMap<JPanel, JSlider> sliderPanels = new HashMap<>();

        public HeaderFooterPanel()
        {
            setLayout( new TableLayout( new double[]{ -1.0 }, new double[]{ -2.0, -2.0, -2.0 } ) );
            setOpaque( false );

            // Auto mode holds when either stored size is negative.
            boolean autoValues = getFixedSize( true ) < 0 || getFixedSize( false ) < 0;
            autoBox = createCheckBox( "headerFooter.auto", autoValues, false );
            enableableComponents.add( autoBox );

            headerPanel = createSizeSlider( PDFCProperty.FIXED_HEADER_SIZE );
            footerPanel = createSizeSlider( PDFCProperty.FIXED_FOOTER_SIZE );
            headerPanel.setEnabled( !autoValues );
            footerPanel.setEnabled( !autoValues );
            // Normalises the stored sizes right away: -1 for both in auto mode, otherwise each
            // clamped to at least 0.
            applySizes( autoValues );
            // Toggling the box writes the sizes and then re-reads the auto state from the profile.
            ActionListener checkListener = ( e ) -> {
                applySizes( autoBox.isSelected() );
                refreshAutoState();
            };

            profile.addProfileChangeListener( new ProfileChangeAdapter()
            {
                @Override
                public void onPropertyUpdate( PDFCProperty<?> key, Object value )
                {
                    // A change of the filter list can change the sizes, so the auto state is
                    // re-read.
                    if( key == PDFCProperty.FILTERS )
                    {
                        refreshAutoState();
                    }
                }
            } );
            autoBox.addActionListener( checkListener );
            add( autoBox, "0,0" );
            add( headerPanel, "0,1" );
            add( footerPanel, "0,2" );
        }

        /**
         * Sets the auto state and updates the sliders accordingly.
         */
        public void setAutoSizes( boolean autoValues )
        {
            // In auto mode the wrapper panels pass the disabled state to their sliders, so setting
            // them to 0 does not write to the profile, because the change listener only acts on
            // enabled sliders.
            autoBox.setSelected( autoValues );
            headerPanel.setEnabled( !autoValues );
            footerPanel.setEnabled( !autoValues );
            if( autoValues )
            {
                // Copies the HEADERFOOTER flag from the controller's user settings into the stored
                // compare settings.
                boolean headerFooterEnabled = getController().getUserSettings().isEnabled( Settings.OPTION.HEADERFOOTER );
                ComparePersistence userSetting = getSettingsManager().getPersistence();
                Settings settings = userSetting.getSettings();
                settings.setEnabled( headerFooterEnabled, Settings.OPTION.HEADERFOOTER );
                userSetting.setSettings( settings );
                sliderPanels.get( headerPanel ).setValue( 0 );
                sliderPanels.get( footerPanel ).setValue( 0 );
            }
            else
            {
                // In manual mode the sliders show the stored sizes; being enabled, their change
                // listener writes the values back.
                sliderPanels.get( headerPanel ).setValue( getFixedSize( true ) );
                sliderPanels.get( footerPanel ).setValue( getFixedSize( false ) );
            }
        }

        /**
         * Updates the auto state from the current profile values.
         */
        public void refreshAutoState()
        {
            // Auto when either stored size is negative, as in the constructor.
            setAutoSizes( getFixedSize( true ) < 0 || getFixedSize( false ) < 0 );
        }

        /**
         * Put the current values to the config.
         * 
         * @param autoValues use auto detection if true
         */
        private void applySizes( boolean autoValues )
        {
            // -1 marks auto-detection; for example, unchecking auto with a stored header of -1
            // writes max(-1, 0) = 0.
            if( autoValues )
            {
                putFixedSize( -1, PDFCProperty.FIXED_HEADER_SIZE );
                putFixedSize( -1, PDFCProperty.FIXED_FOOTER_SIZE );
            }
            else
            {
                // negative values become 0
                putFixedSize( Math.max( getFixedSize( true ), 0 ), PDFCProperty.FIXED_HEADER_SIZE );
                putFixedSize( Math.max( getFixedSize( false ), 0 ), PDFCProperty.FIXED_FOOTER_SIZE );
            }
        }

        /**
         * Create a slider setting for the property.
         * 
         * @param key the property
         * @return panel with slider
         */
        private JPanel createSizeSlider( PDFCProperty<?> key )
        {
            // Takes child index 1 of the range panel as the slider, which holds only when the
            // property's limits make createRangePanel choose a slider.
            JPanel wrapper = createPropertyPanel( key, false );
            JSlider slider = (JSlider)wrapper.getComponent( 1 );
            SliderTooltipListener toolTipListener = new SliderTooltipListener( slider, "Settings." + key );
            enableableComponents.add( slider );
            slider.setEnabled( false );
            // Shows the magnitude of the stored size; for example, an auto value of -1 puts the
            // slider at 1.
            slider.setValue( Math.abs( getFixedSize( key == PDFCProperty.FIXED_HEADER_SIZE ) ) );
            slider.setEnabled( true );
            // Client properties give the texts for the slider's end labels: "none" at the minimum
            // and the pixel count at the maximum.
            slider.putClientProperty( "KEY_MINIMUM_VALUE", Msg.getMsg( "Settings.ValueNone" ) );
            slider.putClientProperty( "KEY_MAXIMUM_VALUE",
                                      Msg.getMsg( "Settings.ValuePixel", Integer.valueOf( slider.getMaximum() ) ) );
            // While enabled, each slider move stores the size as text, switches the HEADERFOOTER
            // option on in the compare settings and refreshes highlights.
            slider.addChangeListener( ( e ) -> {
                if( slider.isEnabled() )
                {
                    profile.putValue( key, Integer.toString( slider.getValue() ) );
                    ComparePersistence userSetting = getSettingsManager().getPersistence();
                    Settings settings = userSetting.getSettings();
                    settings.setEnabled( true, Settings.OPTION.HEADERFOOTER );
                    userSetting.setSettings( settings );
                    refreshHighlights();
                }
            } );
            slider.addMouseMotionListener( toolTipListener );
            slider.addMouseListener( toolTipListener );
            sliderPanels.put( wrapper, slider );
            return wrapper;
        }

        /**
         * Get the auto or manual config value of the sliders
         * 
         * @param header true if header, otherwise footer
         * @return the size of the header or footer
         */
        private int getFixedSize( boolean header )
        {
            // Reads the header size when header is true, otherwise the footer size.
            return profile.getInt( header ? PDFCProperty.FIXED_HEADER_SIZE : PDFCProperty.FIXED_FOOTER_SIZE );
        }

        /**
         * Put the value of a header or footer
         * 
         * @param value the value
         * @param key the header or footer property
         */
        private void putFixedSize( int value, PDFCProperty<?> key )
        {
            profile.putValue( key, Integer.toString( value ) );
        }
    }

    /**
     * Writes a numeric text field into the profile, parsed for the property's type. Text that
     * matches the last text ignoring case is skipped; an empty field stores the property's default
     * value. Writes are queued on the event dispatch thread and each is followed by a save.
     */
    private class ProfileTextListener implements DocumentListener
    {

        /**
         * the key of the property
         */
        private PDFCProperty<?> key;

        /**
         * Starts empty, so an initially empty document never triggers a write.
         */
        private String lastText = "";

        public ProfileTextListener( PDFCProperty<?> key )
        {
            this.key = key;
        }

        @Override
        public void insertUpdate( DocumentEvent e )
        {
            applyDocumentChange( e );
        }

        @Override
        public void removeUpdate( DocumentEvent e )
        {
            applyDocumentChange( e );
        }

        @Override
        public void changedUpdate( DocumentEvent e )
        {
            applyDocumentChange( e );
        }

        private void applyDocumentChange( DocumentEvent e )
        {
            try
            {
                final String text = e.getDocument().getText( 0, e.getDocument().getLength() );
                if( !lastText.equalsIgnoreCase( text ) )
                {
                    lastText = text;
                    // The profile write and save are queued on the event dispatch thread, so
                    // they run in typing order.
                    SwingUtilities.invokeLater( () -> {
                        if( text.isEmpty() )
                        {
                            profile.putValue( key, "" + key.getDefaultValue() );
                        }
                        else if( key.getType() == Long.class )
                        {
                            profile.putValue( key, "" + Long.parseLong( text ) );
                        }
                        else if( key.getType() == Integer.class )
                        {
                            // Parsed as a long and then cast to int.
                            profile.putValue( key, "" + (int)Long.parseLong( text ) );
                        }
                        else if( key.getType() == Double.class )
                        {
                            profile.putValue( key, "" + Double.parseDouble( text ) );
                        }
                        else if( key.getType() == Float.class )
                        {
                            profile.putValue( key, "" + (float)Double.parseDouble( text ) );
                        }
                        ProfileManager.saveProfile();
                    } );
                }
            }
            catch( BadLocationException e1 )
            {
                String failMsg = Msg.getMsg( "Gui.setting.error.configurationsave.failed" );
                // A bad document range shows the save-failed message.
                new ErrorDialog( null, "Error", failMsg, null, 0 ).setVisible( true );
            }
        }
    }

    /**
     * Shows each ValidValue in the combo list by its display string.
     */
    private class ValidValueRenderer extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
        {
            // show the display string instead of the toString output of ValidValueProvider.ValidValue
            if( value instanceof ValidValueProvider.ValidValue )
            {
                value = ( (ValidValueProvider.ValidValue)value ).getDisplayString();
            }
            return super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
        }
    }

    /**
     * Widens combo popups to fit their longest entry, adds a horizontal scrollbar when needed and
     * places the popup just below the combo. The work is deferred with invokeLater so it runs
     * after the popup has been shown.
     */
    public class ComboPopupAdjuster implements PopupMenuListener
    {

        private JScrollPane scrollPane;

        @Override
        public void popupMenuWillBecomeVisible( PopupMenuEvent e )
        {
            JComboBox<?> source = (JComboBox<?>)e.getSource();
            // An empty combo has no popup list to adjust.
            if( source.getItemCount() == 0 )
            {
                return;
            }
            Accessible child = source.getAccessibleContext().getAccessibleChild( 0 );
            if( child instanceof BasicComboPopup )
            {
                final BasicComboPopup comboPopup = (BasicComboPopup)child;
                SwingUtilities.invokeLater( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        adjustPopup( comboPopup );
                    }
                } );
            }
        }

        @Override
        public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
        {
            // Dropping the scrollbar on close lets resetHorizontalScroll install a fresh one the
            // next time the popup opens.
            if( scrollPane != null )
            {
                scrollPane.setHorizontalScrollBar( null );
            }
        }

        @Override
        public void popupMenuCanceled( PopupMenuEvent e )
        {
        }

        /**
         * Here we do all the changes to the JScrollPane of the JPopupMenu
         * 
         * @param comboPopup the popup of the combo box
         */
        protected void adjustPopup( BasicComboPopup comboPopup )
        {
            // Finds the scroll pane first because the width and scroll steps below use the
            // scrollPane field.
            scrollPane = findScrollPane( comboPopup );
            fitPopupWidth( comboPopup );
            resetHorizontalScroll( comboPopup );
            // place the popup below the combo box
            Component comboBox = (Component)comboPopup.getAccessibleContext().getAccessibleParent();
            Point origin = comboBox.getLocationOnScreen();
            int comboHeight = comboBox.getPreferredSize().height;
            // The second call sets the final position: the popup's top edge at the combo's bottom
            // edge.
            comboPopup.setLocation( origin.x, origin.y + comboHeight - 1 );
            comboPopup.setLocation( origin.x, origin.y + comboHeight );
        }

        /**
         * Adjust the width of the panel.
         * 
         * @param comboPopup the popup of the combo box
         */
        protected void fitPopupWidth( BasicComboPopup comboPopup )
        {
            // The wanted width is the list's width plus 5 plus the vertical bar when one is
            // needed, and it never shrinks below the current width. For example, a 180-pixel list
            // with 10 items, 8 visible rows and a 15-pixel bar gives 200.
            int listWidth = comboPopup.getList().getPreferredSize().width + 5 + getVerticalScrollWidth( comboPopup, scrollPane );
            Dimension preferredSize = scrollPane.getPreferredSize();
            preferredSize.width = Math.max( listWidth, preferredSize.width );
            scrollPane.setPreferredSize( preferredSize );
            scrollPane.setMaximumSize( preferredSize );
        }

        private void resetHorizontalScroll( BasicComboPopup comboPopup )
        {
            // reset horizontal position
            JViewport viewport = scrollPane.getViewport();
            // Scrolls back to the left edge so every opening starts at the first column.
            Point viewPosition = viewport.getViewPosition();
            viewPosition.x = 0;
            viewport.setViewPosition( viewPosition );

            // insert horizontal scroll panel
            JScrollBar horizontalScrollBar = (JScrollBar)scrollPane.getHorizontalScrollBar();
            if( horizontalScrollBar == null )
            {
                horizontalScrollBar = new JScrollBar( JScrollBar.HORIZONTAL );

                scrollPane.setHorizontalScrollBar( horizontalScrollBar );
                scrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
            }

            // adjust height of popup window, if horizontal scroll panel is added
            if( needsHorizontalScroll( comboPopup, scrollPane ) )
            {
                Dimension preferredSize = scrollPane.getPreferredSize();
                preferredSize.height += horizontalScrollBar.getPreferredSize().height;
                scrollPane.setPreferredSize( preferredSize );
                scrollPane.setMaximumSize( preferredSize );
                scrollPane.revalidate();
            }
        }

        private JScrollPane findScrollPane( BasicComboPopup popup )
        {
            JList<?> list = popup.getList();
            // The popup list's nearest JScrollPane ancestor.
            return (JScrollPane)SwingUtilities.getAncestorOfClass( JScrollPane.class, list );
        }

        private int getVerticalScrollWidth( BasicComboPopup popup, JScrollPane scrollPane )
        {
            int verticalScrollWidth = 0;
            JComboBox<?> combo = (JComboBox<?>)popup.getInvoker();
            // A vertical bar is counted only when there are more items than the combo shows at
            // once.
            if( combo.getItemCount() > combo.getMaximumRowCount() )
            {
                verticalScrollWidth = scrollPane.getVerticalScrollBar().getPreferredSize().width;
            }
            return verticalScrollWidth;
        }

        private boolean needsHorizontalScroll( BasicComboPopup popup, JScrollPane scrollPane )
        {
            JList<?> list = popup.getList();
            int verticalScrollWidth = getVerticalScrollWidth( popup, scrollPane );
            // True when the list plus any vertical bar is wider than the pane's preferred width.
            return ( ( list.getPreferredSize().width + verticalScrollWidth ) > scrollPane.getPreferredSize().width );
        }
    }

}
