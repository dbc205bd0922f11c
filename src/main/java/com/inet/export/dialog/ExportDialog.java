/*
 * Shows a modal dialog in which the user picks an export format, sets the options for that format
 * and chooses an output file, then turns those choices into a Properties of export options for the
 * caller. Construction filters the static format table against the formats the report allows,
 * builds one option card per format family inside a CardLayout, and restores every control from
 * the caller's savedSettings. Picking a format in the list swaps the visible card and rewrites the
 * extension of the file name. OK, Enter, Cancel, Escape and closing the window all end in
 * finishDialog, which validates input, writes both exportOptions and savedSettings, sets the
 * status and disposes the dialog. The inner card panels assign the dialog's own control fields, so
 * finishDialog can read them only because buildLayout has already created every card.
 */
package com.inet.export.dialog;

import com.inet.viewer.ExportInfo;
import com.inet.viewer.Log2;
import com.inet.viewer.SwingUtil;
import com.inet.viewer.ViewerListener;
import com.inet.ui.controls.TitledSeparator;
import com.inet.pdf.encryption.PdfEncryptionText;
import com.inet.viewer.messages.Messages;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog to query export options.
 */
public class ExportDialog extends JDialog implements ActionListener, WindowListener, ListSelectionListener
{

    /**
     * Owner frame or dialog. It is used to centre this dialog and as the parent of every message
     * box, confirm box and save chooser the dialog opens.
     */
    private final Component parentWindow;
    /**
     * Report description. Its title or fileName seeds the default file name and its lines limit
     * the offered formats. When it is null, filterFormats offers every format and defaultFileName
     * falls back to Report1.
     */
    private final ExportInfo report;
    /**
     * Second choice for the output directory in updateFileName, used only when the stored
     * paths/savePath setting is missing or empty.
     */
    private final String defaultDirectory;
    private final ViewerListener helpBrowser;
    /**
     * Count given by the caller; applyExtension appends a further .zip suffix to image file names
     * when it is greater than one.
     */
    private final int outputCount;

    /**
     * Result handed back by getExportOptions. Only the OK path of finishDialog fills it, with
     * "file", usually "export_fmt", and keys specific to the chosen format.
     */
    private Properties exportOptions = new Properties();
    /**
     * One chooser shared by every dialog instance. getFileChooser creates it lazily and sets its
     * title only at creation.
     */
    private static JFileChooser fChooser;
    /**
     * Stays 0 until finishDialog ends the dialog, then becomes 100 for a confirmed export or 200
     * for a cancel.
     */
    private int status;

    /**
     * Known extensions. The first fourteen line up by index with formatNames, and the later
     * entries only ever matter as known extensions.
     */
    private static ArrayList<String> extensions = new ArrayList<>();
    private static ArrayList<String> formatNames;
    /**
     * Formats offered by the current dialog, rebuilt by filterFormats in each constructor. Being
     * static, they are shared by every instance. Position i in the list of names and position i
     * here describe the same format, and every lookup by list index relies on that.
     */
    private static Object[] availableExtensions;
    private static Object[] availableFormatNames;

    /**
     * Empty border with 10 pixels at the bottom and right, shared by the save-as panel and every
     * card panel.
     */
    private final static EmptyBorder panelBorder = new EmptyBorder( new Insets( 0, 0, 10, 10 ) );

    private JButton OKButton;
    private JButton cancelButton;
    private JButton helpButton;
    private JLabel saveAsLabel;
    private JTextField fileNameField;
    private JButton browseButton;
    private JCheckBox inApplicationCheckBox;
    private JPanel cardPanel;

    /**
     * Holds one card per format family under the names emptyCard, pdfCard, csvCard, htmlCard,
     * rtfCard, xlsCard, psCard, txtCard and imgCard. valueChanged must use exactly these names.
     */
    private CardLayout cardLayout = new CardLayout();
    /**
     * Displays availableFormatNames with single selection; its selected index is used directly as
     * an index into availableExtensions and availableFormatNames.
     */
    private JList formatList;

    // Components CSV.
    private JRadioButton delimiterOtherButton;
    private JRadioButton delimiterTabButton;
    private JRadioButton delimiterCommaButton;
    private JRadioButton delimiterSemicolonButton;
    private JRadioButton delimiterFixedWidthButton;
    private JRadioButton pageBreakLineButton;
    private JRadioButton pageBreakStringButton;
    private JRadioButton pageBreakOtherButton;
    private JRadioButton zoomButton;
    private JRadioButton imageWidthButton;
    private JRadioButton imageHeightButton;

    /**
     * Its item order is bookmarks, pages, none, which finishDialog maps by index: 0 and 1 become a
     * navview option, and 2 adds no navview key.
     */
    private JComboBox pdfNavigationCombo;
    private JCheckBox pdfACheckBox;
    private JCheckBox fastWebViewCheckBox;
    private JCheckBox pdfEncryptionCheckBox;
    private JPasswordField userPasswordField;
    private JPasswordField ownerPasswordField;
    private JComboBox pdfTagsCombo;
    private JTextField delimiterOtherField;
    private JTextField textDelimiterField;
    private JCheckBox csvDataOnlyCheckBox;
    private JCheckBox csvColumnNamesCheckBox;
    private JTextField codepageField;
    private JTextField colsWidthField;
    private JCheckBox multiplePagesCheckBox;
    private JCheckBox concatHeaderFooterCheckBox;
    private JCheckBox editableRtfCheckBox;
    private JComboBox cellTruncateCombo;
    private JComboBox cellDistributionCombo;
    private JCheckBox firstGroupAsSheetsCheckBox;
    private JComboBox groupLevelCombo;
    /**
     * These three buttons are static fields, assigned anew by the PsPanel constructor each time a
     * dialog is built, and read by finishDialog for the PostScript level.
     */
    private static JRadioButton psLevel1Button;
    private static JRadioButton psLevel2Button;
    private static JRadioButton psLevel3Button;

    private JTextField pageBreakOtherField;
    private JComboBox codepageCombo;
    private JComboBox newlineCombo;
    private JComboBox zoomCombo;
    private JTextField imageWidthField;
    private JTextField imageHeightField;
    private JTextField backgroundField;

    /**
     * The caller's Properties. Controls are restored from it during construction, and finishDialog
     * writes the user's choices back into this same object.
     */
    private final Properties savedSettings;

    static{
        // The first fourteen additions must stay in the same order as formatNames, because the two
        // lists are paired by index in filterFormats and in the format list.
        extensions.add( "pdf" ); //$NON-NLS-1$
        extensions.add( "htm" ); //$NON-NLS-1$
        extensions.add( "ps" ); //$NON-NLS-1$
        extensions.add( "rtf" ); //$NON-NLS-1$
        extensions.add( "xls" ); //$NON-NLS-1$
        extensions.add( "ods" ); //$NON-NLS-1$
        extensions.add( "csv" ); //$NON-NLS-1$
        extensions.add( "txt" ); //$NON-NLS-1$
        extensions.add( "xml" ); //$NON-NLS-1$
        extensions.add( "svg" ); //$NON-NLS-1$
        extensions.add( "jpg" ); //$NON-NLS-1$
        extensions.add( "png" ); //$NON-NLS-1$
        extensions.add( "bmp" ); //$NON-NLS-1$
        extensions.add( "gif" ); //$NON-NLS-1$

        // This entry and the ones after it have no display name. extensions.contains in
        // applyExtension uses them to recognise an old suffix (html, ps1 to ps3, zip) that can be
        // stripped.
        extensions.add( "html" ); //$NON-NLS-1$

        // Additional entries for the PostScript levels
        extensions.add( "ps1" ); //$NON-NLS-1$
        extensions.add( "ps2" ); //$NON-NLS-1$
        extensions.add( "ps3" ); //$NON-NLS-1$

        extensions.add( "zip" ); // image file names plus .zip //$NON-NLS-1$

        // Display names for the format list, index-aligned with the first fourteen extensions;
        // changing one list without the other shifts which extension a list row exports.
        formatNames = new ArrayList<>();
        formatNames.add( "Adobe PDF" ); //$NON-NLS-1$
        formatNames.add( "HTML" ); //$NON-NLS-1$
        formatNames.add( "PostScript" ); //$NON-NLS-1$
        formatNames.add( "RTF (Rich Text Format)" ); //$NON-NLS-1$
        formatNames.add( "XLS" ); //$NON-NLS-1$
        formatNames.add( "ODS" ); //$NON-NLS-1$
        formatNames.add( "CSV (Comma-Separated Values)" ); //$NON-NLS-1$
        formatNames.add( "Text" ); //$NON-NLS-1$
        formatNames.add( "XML" ); //$NON-NLS-1$
        formatNames.add( "SVG" ); //$NON-NLS-1$
        formatNames.add( "JPEG" ); //$NON-NLS-1$
        formatNames.add( "PNG" ); //$NON-NLS-1$
        formatNames.add( "BMP" ); //$NON-NLS-1$
        formatNames.add( "GIF" ); //$NON-NLS-1$
    }

    /**
     * Dialog to query export options.
     */
    public ExportDialog( Frame parent, ViewerListener helpBrowser, ExportInfo report, String defaultDirectory, Properties savedSettings,
                         int outputCount )
    {
        // Modal dialog with a localized title owned by the frame.
        super( parent, Messages.getMsg( "export.title" ), true ); //$NON-NLS-1$
        this.parentWindow = parent;
        this.helpBrowser = helpBrowser;
        this.report = report;
        this.defaultDirectory = defaultDirectory;
        this.savedSettings = savedSettings;
        this.outputCount = outputCount;
        // buildLayout reads report, savedSettings, defaultDirectory and outputCount, so it has to
        // run after every field above has been assigned.
        buildLayout();
    }

    /**
     * Dialog to query export options.
     */
    public ExportDialog( Dialog dialog, ViewerListener helpBrowser, ExportInfo report, String defaultDirectory, Properties savedSettings,
                         int outputCount )
    {
        // Same as the frame constructor, but owned by another dialog; the two bodies must stay in
        // step.
        super( dialog, Messages.getMsg( "export.title" ), true ); //$NON-NLS-1$
        this.parentWindow = dialog;
        this.helpBrowser = helpBrowser;
        this.report = report;
        this.defaultDirectory = defaultDirectory;
        this.savedSettings = savedSettings;
        this.outputCount = outputCount;
        buildLayout();
    }

    /**
     * Builds the whole window in a fixed order. The available formats are computed first, then the
     * list, the save-as panel, the cards and the buttons are built. Only after that are the stored
     * format selected, the file name filled in, and the dialog packed, centred and given its key
     * bindings.
     */
    private void buildLayout()
    {
        getContentPane().setLayout( new GridBagLayout() );

        addWindowListener( this );

        // Must run before the list is built, because the list data and every index lookup below
        // read the static arrays that filterFormats fills.
        filterFormats();
        formatList = new JList();
        formatList.setName( "Vlst_ExportFormats" );
        formatList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // The list first gets all fourteen names so its preferred viewport width fits the longest
        // name even when filtering hides it. Two spare rows are added to the height.
        formatList.setVisibleRowCount( formatNames.size() + 2 );
        formatList.setListData( formatNames.toArray() );
        Dimension d = formatList.getPreferredScrollableViewportSize();
        // Widens the measured size by 30 pixels before it is applied as both preferred and minimum
        // size of the scroll pane.
        d.width = d.width + 30;
        // Replaces the measuring data with the filtered names; the scroll pane keeps the size
        // measured from the full list.
        formatList.setListData( availableFormatNames );
        // Registered before any selection is made, so the setSelectedIndex call further down
        // already runs valueChanged.
        formatList.addListSelectionListener( this );
        JScrollPane listScrollPane = new JScrollPane( formatList );
        listScrollPane.setPreferredSize( d );
        listScrollPane.setMinimumSize( d );

        // The save as panel below the option cards.
        JPanel saveAsPanel = new JPanel( new GridBagLayout() );
        saveAsPanel.setBorder( panelBorder );
        saveAsLabel = new JLabel( Messages.getMsg( "export.save_as" ) ); //$NON-NLS-1$
        fileNameField = new JTextField( 50 );
        fileNameField.setName( "Vtf_SaveAs" );
        browseButton = new JButton( "..." ); //$NON-NLS-1$
        browseButton.addActionListener( this );
        inApplicationCheckBox = new JCheckBox( Messages.getMsg( "export.inApplication" ) ); //$NON-NLS-1$
        // The stored text becomes true only when it reads "true", ignoring case; a missing entry
        // gives false.
        inApplicationCheckBox.setSelected( new Boolean( savedSettings.getProperty( "exportInApplication", "false" ) ).booleanValue() );

        saveAsPanel.add( new TitledSeparator( Messages.getMsg( "export.result" ) ),
                         new GridBagConstraints( 0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                                                 new Insets( 0, 0, 10, 0 ), 0, 0 ) );
        saveAsPanel.add( saveAsLabel, new GridBagConstraints( 0, 1, 1, 1, 0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                              new Insets( 2, 10, 5, 5 ), 0, 0 ) );
        saveAsPanel.add( fileNameField, new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                                                                GridBagConstraints.HORIZONTAL, new Insets( 2, 0, 5, 0 ), 0, 0 ) );
        saveAsPanel.add( browseButton, new GridBagConstraints( 2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                                                               GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
        saveAsPanel.add( inApplicationCheckBox,
                         new GridBagConstraints( 0, 2, 3, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                                                 new Insets( 5, 10, 0, 5 ), 0, 0 ) );

        // Card layout.
        cardPanel = new JPanel();
        cardPanel.setLayout( cardLayout );
        // Each card is wrapped in a borderless scroll pane. The card constructors fill the
        // dialog's option fields and restore them from savedSettings, which is why savedSettings
        // must be set before buildLayout.
        cardPanel.add( new CardScrollPane( new EmptyCardPanel( this ) ), "emptyCard" );
        cardPanel.add( new CardScrollPane( new PdfPanel( this ) ), "pdfCard" );
        cardPanel.add( new CardScrollPane( new CsvPanel( this ) ), "csvCard" );
        cardPanel.add( new CardScrollPane( new HtmlPanel( this ) ), "htmlCard" );
        cardPanel.add( new CardScrollPane( new RtfPanel( this ) ), "rtfCard" );
        cardPanel.add( new CardScrollPane( new XlsPanel( this ) ), "xlsCard" );
        cardPanel.add( new CardScrollPane( new PsPanel( this ) ), "psCard" );
        cardPanel.add( new CardScrollPane( new TextPanel( this ) ), "txtCard" );
        cardPanel.add( new CardScrollPane( new ImagePanel( this ) ), "imgCard" );

        // The option cards above the save as panel.
        JPanel optionsAndSaveAsPanel = new JPanel();
        optionsAndSaveAsPanel.setLayout( new BoxLayout( optionsAndSaveAsPanel, BoxLayout.Y_AXIS ) );
        optionsAndSaveAsPanel.add( cardPanel );
        optionsAndSaveAsPanel.add( saveAsPanel );

        // The buttons.
        JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        OKButton = new JButton( Messages.getMsg( "ok" ) ); //$NON-NLS-1$
        OKButton.addActionListener( this );
        cancelButton = new JButton( Messages.getMsg( "cancel" ) ); //$NON-NLS-1$
        cancelButton.addActionListener( this );
        helpButton = new JButton( Messages.getMsg( "help" ) ); //$NON-NLS-1$
        helpButton.addActionListener( this );
        // This command string is what actionPerformed checks, besides the source, to run the help
        // branch.
        helpButton.setActionCommand( "COMMAND_HELP" );

        // F1 as Help-Key
        KeyStroke keyHelp = KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 );
        // WHEN_IN_FOCUSED_WINDOW makes F1 work wherever the focus is inside the dialog, not only
        // on the Help button.
        helpButton.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( keyHelp, "help" ); //$NON-NLS-1$
        helpButton.getActionMap().put( "help", new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                // The key action builds a new event carrying COMMAND_HELP so the shared
                // actionPerformed handler takes its help branch.
                ExportDialog.this.actionPerformed( new ActionEvent( e.getSource(), e.getID(), "COMMAND_HELP" ) );
            }
        } );

        JButton[] buttons = new JButton[]{ OKButton, cancelButton };
        // The OK and Cancel buttons are added in whatever order the array holds after
        // SwingUtil.sortButtons returns.
        SwingUtil.sortButtons( buttons );
        for( int i = 0; i < buttons.length; i++ )
        {
            buttonPanel.add( buttons[i] );
        }
        // Help sits on its own left-aligned panel on the west side, while OK and Cancel fill the
        // right-aligned centre.
        JPanel helpPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 10, 10 ) );
        helpPanel.add( helpButton );
        JPanel buttonAndHelpPanel = new JPanel( new BorderLayout() );
        buttonAndHelpPanel.add( helpPanel, BorderLayout.WEST );
        buttonAndHelpPanel.add( buttonPanel, BorderLayout.CENTER );

        // Add the components to the content pane.
        getContentPane().add( listScrollPane,
                              new GridBagConstraints( 0, 1, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH,
                                                      new Insets( 10, 10, 10, 10 ), 0, 0 ) );
        getContentPane().add( optionsAndSaveAsPanel,
                              new GridBagConstraints( 1, 0, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH,
                                                      new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        getContentPane().add( new TitledSeparator( null ),
                              new GridBagConstraints( 0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                                                      new Insets( 0, 10, 0, 10 ), 0, 0 ) );
        getContentPane().add( buttonAndHelpPanel,
                              new GridBagConstraints( 0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
                                                      new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // The stored value is a position in the filtered list, not a format key. If fewer formats
        // are offered now, say 3 with a stored 5, the first format is selected instead.
        int inx = new Integer( savedSettings.getProperty( "selected_exp_format", "0" ) ).intValue();
        if( inx < availableFormatNames.length )
        {
            // Selecting fires valueChanged, which shows the matching card. The file name field is
            // still empty at this point, so updateFileExtension changes nothing and the name has
            // to be built next.
            formatList.setSelectedIndex( inx );
        }
        else
        {
            formatList.setSelectedIndex( 0 );
        }
        // Builds the full default path only now that a format is selected, because updateFileName
        // looks up the extension of the selected index.
        updateFileName();

        pack();
        // pack runs first so the dialog has its final size before it is centred over the owner.
        setLocationRelativeTo( parentWindow );

        // Escape and Enter are bound only after the buttons exist, since both bindings are stored
        // in the buttons' own input and action maps.
        bindCancelKey();
        bindOkKey();

        // Gives the initial focus to OK, so Space also confirms straight away.
        OKButton.requestFocusInWindow();
    }

    /**
     * Binds the ESCAPE key to the cancel button.
     */
    private void bindCancelKey()
    {

        // If the user presses ESCAPE, we activate the CANCEL button,
        // even if the cancel button doesn't have the focus.
        AbstractAction actionListenerCancel = new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                // Escape skips all validation and ends the dialog as cancelled, with status 200.
                finishDialog( true );
            }
        };
        KeyStroke strokeCancel = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );

        InputMap inputMap = cancelButton.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
        ActionMap actionMap = cancelButton.getActionMap();
        // Only registers the binding when the button supplies both maps.
        if( inputMap != null && actionMap != null )
        {
            inputMap.put( strokeCancel, "cancel" ); //$NON-NLS-1$
            actionMap.put( "cancel", actionListenerCancel ); //$NON-NLS-1$
        }
    }

    /**
     * Binds the ENTER key to the OK button.
     */
    private void bindOkKey()
    {

        // If the user presses ENTER, we activate the OK button,
        // even if the OK button doesn't have the focus.
        AbstractAction actionListenerOk = new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                // Enter runs the same validating path as clicking OK; if a check fails the dialog
                // stays open and the focus moves to the offending field.
                finishDialog( false );
            }
        };
        KeyStroke strokeOk = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );

        InputMap inputMap = OKButton.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
        ActionMap actionMap = OKButton.getActionMap();
        if( inputMap != null && actionMap != null )
        {
            inputMap.put( strokeOk, "ok" ); //$NON-NLS-1$
            actionMap.put( "ok", actionListenerOk ); //$NON-NLS-1$
        }
    }

    // Set the proper filename for extension, default directory, and report name.
    private void updateFileName()
    {
        // Picks the directory in this order: the stored paths/savePath setting, then the
        // constructor's defaultDirectory, then user.home, then the canonical current directory.
        // The sanitized report name and the extension of the selected format are then added. For
        // example, savePath "/home/u" with title "Sales" and pdf selected gives
        // "/home/u/Sales.pdf".
        String fileName = defaultFileName();
        // This local shadows the field of the same name, which is why the field is reached through
        // ExportDialog.this below.
        String defaultDirectory = null;
        try
        {
            defaultDirectory = Log2.getSetting( "paths", "savePath", null );
            if( defaultDirectory == null || defaultDirectory.length() == 0 )
            {
                if( ExportDialog.this.defaultDirectory != null && ExportDialog.this.defaultDirectory.length() > 0 )
                {
                    defaultDirectory = ExportDialog.this.defaultDirectory;
                }
                else
                {
                    try
                    {
                        defaultDirectory = System.getProperty( "user.home" ); //$NON-NLS-1$
                    }
                    catch( Throwable t )
                    {
                        try
                        {
                            // Last resort when reading user.home throws. If this throws a
                            // SecurityException too, the field gets just the bare sanitized name
                            // and the method returns early.
                            defaultDirectory = new File( "." ).getCanonicalPath(); //$NON-NLS-1$
                        }
                        catch( SecurityException ex )
                        {
                            Log2.printStackTrace( ex );
                            fileName = defaultFileName();
                            fileNameField.setText( fileName );
                            return;
                        }
                    }
                }
            }
            File f = new File( defaultDirectory );
            // A stored path that names a file rather than a directory is cut back to its parent.
            // For example "/home/u/reports/last.pdf" becomes "/home/u/reports"; a path without a
            // parent is kept as it is.
            if( f.isDirectory() )
            {
                defaultDirectory = f.getAbsolutePath();
            }
            else
            {
                if( f.getParentFile() != null )
                {
                    defaultDirectory = f.getParentFile().getAbsolutePath();
                }
                else
                {
                    defaultDirectory = f.getAbsolutePath();
                }
            }
            // A separator is added only when the directory does not already end in one, so "C:\"
            // plus "Sales" becomes "C:\Sales", not "C:\\Sales".
            if( !defaultDirectory.endsWith( "/" ) && !defaultDirectory.endsWith( "\\" ) )
            {
                fileName = defaultDirectory + File.separator + fileName;
            }
            else
            {
                fileName = defaultDirectory + fileName;
            }
            String defaultExt = (String)availableExtensions[formatList.getSelectedIndex()];
            // removeAlways is true here, so a known extension that the report title happens to end
            // with is swapped for the extension of the selected format instead of being kept.
            fileName = applyExtension( fileName, defaultExt, true );
        }
        catch( java.io.IOException ex )
        {
            Log2.printStackTrace( ex );
            fileName = defaultFileName();
        }

        fileNameField.setText( fileName );
    }

    /**
     * Uses the trimmed report title, or else the trimmed report fileName, or else Report1.
     * Characters that finishDialog would reject in a file name are then replaced.
     */
    private String defaultFileName()
    {
        String fileName = null;
        if( report != null )
        {
            if( report.title != null && report.title.length() > 0 )
            {
                fileName = report.title.trim();
            }
            else if( report.fileName != null && report.fileName.length() > 0 )
            {
                fileName = report.fileName.trim();
            }
        }
        if( fileName == null )
        {
            fileName = "Report1"; //$NON-NLS-1$
        }

        // Each forbidden character maps to a look-alike: \ and / become _, : becomes ;, * becomes
        // x, ? becomes !, " becomes ', < and > become ( and ), and | becomes I. For example "Q1:
        // A/B?" becomes "Q1; A_B!".
        return fileName.replace( '\\', '_' ).replace( '/', '_' ).replace( ':', ';' ).replace( '*', 'x' ).replace( '?', '!' )
                       .replace( '"', '\'' ).replace( '<', '(' ).replace( '>', ')' ).replace( '|', 'I' );
    }

    // Filter the formats that are available based on report contents.
    private void filterFormats()
    {
        // loop is the next free slot in the filtered arrays, while i walks the full extensions
        // list.
        int loop = 0, i;
        int listCount = 0;

        // If there is no report or no format list, allow all export formats for output.
        if( report != null )
        {
            listCount = report.lines.size();
        }
        // No report, or a report with an empty lines list, offers every entry: all extensions and
        // all fourteen names.
        if( listCount == 0 )
        {
            availableExtensions = extensions.toArray();
            availableFormatNames = formatNames.toArray();
        }
        else
        {
            // "java" has no entry in the format list
            if( report.lines.contains( "java" ) ) //$NON-NLS-1$
            {
                // report.lines may contain "java", which has no row in the format table, so it is
                // taken off the array length.
                listCount--;
            }

            availableExtensions = new Object[listCount];
            availableFormatNames = new Object[listCount];
            for( i = 0; i < extensions.size(); i++ )
            {
                // The result follows the order of the extensions table, not the order of
                // report.lines. For example lines ["xls", "pdf", "java"] give listCount 2 and the
                // arrays ["pdf", "xls"] with ["Adobe PDF", "XLS"].
                if( report.lines.contains( extensions.get( i ) ) )
                {
                    availableExtensions[loop] = extensions.get( i );
                    availableFormatNames[loop++] = formatNames.get( i );
                }
            }
        }
    }

    /**
     * 0 while the dialog is open, 100 after a confirmed export and 200 after a cancel.
     */
    public int getStatus()
    {
        return status;
    }

    // Return the JFileChooser used to pick the filename.
    private javax.swing.JFileChooser getFileChooser( File inFile )
    {
        // The chooser is created once and then reused with whatever directory and filter it was
        // last left with.
        if( fChooser == null )
        {
            fChooser = new javax.swing.JFileChooser();
            fChooser.setDialogTitle( Messages.getMsg( "export.save_as_Title" ) ); //$NON-NLS-1$
        }
        JFileChooser fileChooser = fChooser;
        if( inFile != null )
        {
            // A bare name such as "Report1.pdf" is made absolute against the working directory so
            // the chooser opens in a real folder with the name preselected.
            if( inFile.getParent() == null )
            {

                // No parent directory in file name, so set a complete path.
                inFile = inFile.getAbsoluteFile();
            }
            fileChooser.setSelectedFile( inFile );
        }

        return fileChooser;
    }

    /**
     * Returns the live Properties object; it is empty unless the dialog was confirmed.
     */
    public Properties getExportOptions()
    {
        return exportOptions;
    }

    // Closes the dialog. Unless cancelled, the input is validated first and the
    // export options and settings are collected.
    private void finishDialog( boolean cancel )
    {
        // The format and the trimmed file text are read before the cancel check, so even a cancel
        // looks up the selected index.
        int inx = formatList.getSelectedIndex();
        String exportFormat = (String)availableExtensions[inx];
        String reportOut = fileNameField.getText().trim();

        if( cancel )
        {
            // A cancel writes nothing to exportOptions or savedSettings.
            status = 200; // cancelled
            dispose();
        }
        else if( reportOut == null || reportOut.length() == 0 )
        {
            // An empty name keeps the dialog open and puts the focus back in the name field.
            JOptionPane.showMessageDialog( this.parentWindow, Messages.getMsg( "export.no_export_file" ), Messages.getMsg( "Error" ),
                                           JOptionPane.ERROR_MESSAGE );
            fileNameField.requestFocus();
            return;
        }
        else
        {
            File file = new File( reportOut );
            // Only the last path component is checked, so separators between directories are
            // allowed. For example "C:/out/a?b.pdf" is rejected because of the ? in "a?b.pdf".
            String justName = file.getName();

            // Reject file names with characters that are not allowed in file names.
            if( justName.indexOf( '\\' ) != -1 || justName.indexOf( '/' ) != -1 || justName.indexOf( ':' ) != -1
                || justName.indexOf( '*' ) != -1 || justName.indexOf( '?' ) != -1 || justName.indexOf( '\"' ) != -1
                || justName.indexOf( '<' ) != -1 || justName.indexOf( '>' ) != -1 || justName.indexOf( '|' ) != -1 )
            {
                JOptionPane.showMessageDialog( this.parentWindow, Messages.getMsg( "export.invalidCharacters" ),
                                               Messages.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                fileNameField.requestFocus();
                return;
            }
            // confirmOutputFile adds an extension only when the name has none and may ask about
            // overwriting. A null result means the user declined, so the dialog stays open.
            reportOut = confirmOutputFile( new File( reportOut ).getAbsolutePath(), exportFormat );
            if( reportOut == null )
            {
                return;
            }

            // Remember the directory last used.
            if( reportOut.length() > 0 )
            {
                Log2.setSetting( "paths", "savePath", new File( reportOut ).getParentFile().getAbsolutePath() );
            }

            // exportInApplication is always saved, but it is put into exportOptions only when it
            // is true.
            if( inApplicationCheckBox.isSelected() )
            {
                // From here on, entries are written one step at a time. If a later check returns
                // early, the entries already written stay in both Properties until the next OK
                // writes the same keys again.
                savedSettings.put( "exportInApplication", "true" );
                exportOptions.put( "exportInApplication", "true" );
            }
            else
            {
                savedSettings.put( "exportInApplication", "false" );
            }
            exportOptions.put( "file", reportOut ); //$NON-NLS-1$
            // Saves the list position, which buildLayout restores the next time; it refers to the
            // filtered list in effect now.
            savedSettings.put( "selected_exp_format", String.valueOf( inx ) );

            // Get the export formats stored in the PdfPanel.
            if( exportFormat.equalsIgnoreCase( "pdf" ) ) //$NON-NLS-1$
            {
                // Index 0 maps to bookmarks and 1 to pages; index 2, none, leaves navview out of
                // exportOptions.
                int in = pdfNavigationCombo.getSelectedIndex();
                switch( in )
                {
                    case 0:
                        exportOptions.put( "navview", "bookmarks" ); //$NON-NLS-1$
                        break;
                    case 1:
                        exportOptions.put( "navview", "pages" ); //$NON-NLS-1$
                        break;
                }
                if( pdfACheckBox.isSelected() )
                {
                    exportOptions.put( "pdfa", "true" ); //$NON-NLS-1$
                    savedSettings.put( "pdfa", "true" );
                }
                else
                {
                    exportOptions.put( "pdfa", "false" ); //$NON-NLS-1$
                    savedSettings.put( "pdfa", "false" );
                }

                if( fastWebViewCheckBox.isSelected() )
                {
                    exportOptions.put( "fastwebview", "true" ); //$NON-NLS-1$
                    savedSettings.put( "fastwebview", "true" );
                }
                else
                {
                    exportOptions.put( "fastwebview", "false" ); //$NON-NLS-1$
                    savedSettings.put( "fastwebview", "false" );
                }
                if( pdfEncryptionCheckBox.isSelected() )
                {
                    String upass = new String( userPasswordField.getPassword() );
                    String opass = new String( ownerPasswordField.getPassword() );
                    // With encryption checked, at least one of the two passwords must be
                    // non-empty.
                    if( (upass == null || upass.length() == 0) && (opass == null || opass.length() == 0) )
                    {
                        JOptionPane.showMessageDialog( parentWindow,
                                                       Messages.getMsg( "export.pdfEncryption.emptyPasswords" ),
                                                       Messages.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                        userPasswordField.requestFocus();
                        return;
                    }
                    // An empty user password is allowed when an owner password is given; in that
                    // case no upass key goes into exportOptions.
                    if( upass != null && upass.length() > 0 )
                    {
                        try
                        {
                            // encryptPassword may throw IllegalArgumentException; its message is
                            // shown inside the localized error text and the focus returns to the
                            // field.
                            upass = encryptPassword( upass );
                        }
                        catch( IllegalArgumentException ex )
                        {
                            JOptionPane.showMessageDialog( parentWindow, Messages.formatMessageWithArg(
                                                                                                       "export.pdfEncryption.invalidUserPassword",
                                                                                                       ex.getMessage() ),
                                                           Messages.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                            userPasswordField.requestFocus();
                            return;
                        }
                        // The export option carries the password after it has passed through
                        // encryptPassword and then SwingUtil.encodeValue.
                        exportOptions.put( "upass", SwingUtil.encodeValue( upass ) ); //$NON-NLS-1$
                        savedSettings.put( "upass", upass );
                    }
                    else
                    {
                        savedSettings.put( "upass", "" );
                    }
                    if( opass != null && opass.length() > 0 )
                    {
                        try
                        {
                            opass = encryptPassword( opass );
                        }
                        catch( IllegalArgumentException ex )
                        {
                            JOptionPane.showMessageDialog( parentWindow, Messages.formatMessageWithArg(
                                                                                                       "export.pdfEncryption.invalidOwnerPassword",
                                                                                                       ex.getMessage() ),
                                                           Messages.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                            ownerPasswordField.requestFocus();
                            return;
                        }
                        exportOptions.put( "opass", SwingUtil.encodeValue( opass ) ); //$NON-NLS-1$
                        savedSettings.put( "opass", opass );
                    }
                    else
                    {
                        savedSettings.put( "opass", "" );
                    }
                    savedSettings.put( "pdfencryption", "true" );
                }
                else
                {
                    savedSettings.put( "pdfencryption", "false" );
                }
                // The navigation index is saved after the encryption checks, so a failed password
                // check leaves the old navview setting in place.
                savedSettings.put( "navview", String.valueOf( in ) );
                in = pdfTagsCombo.getSelectedIndex();
                switch( in )
                {
                    case 0:
                        exportOptions.put( "pdftags", "true" ); //$NON-NLS-1$
                        break;
                    case 1:
                        exportOptions.put( "pdftags", "false" ); //$NON-NLS-1$
                        break;
                }
                savedSettings.put( "pdftags", String.valueOf( in ) );
                exportOptions.put( "export_fmt", exportFormat ); //$NON-NLS-1$
            }
            // Get the export formats stored in the CsvPanel.
            else if( exportFormat.equalsIgnoreCase( "csv" ) ) //$NON-NLS-1$
            {
                // The delimiter character goes into exportOptions, while savedSettings keeps the
                // chosen button's name, which CsvPanel compares against when it restores the
                // selection.
                if( delimiterCommaButton.isSelected() )
                {
                    exportOptions.put( "delimiter", "," ); //$NON-NLS-1$
                    savedSettings.put( "delimiter", delimiterCommaButton.getName() );
                }
                else if( delimiterSemicolonButton.isSelected() )
                {
                    exportOptions.put( "delimiter", ";" ); //$NON-NLS-1$
                    savedSettings.put( "delimiter", delimiterSemicolonButton.getName() );
                }
                else if( delimiterTabButton.isSelected() )
                {
                    exportOptions.put( "delimiter", "\t" ); //$NON-NLS-1$
                    savedSettings.put( "delimiter", delimiterTabButton.getName() );
                }
                else if( delimiterOtherButton.isSelected() )
                {
                    try
                    {
                        // The text of the Other field is passed through unchanged; an empty field
                        // gives an empty delimiter.
                        exportOptions.put( "delimiter", delimiterOtherField.getText() ); //$NON-NLS-1$
                    }
                    catch( NullPointerException e )
                    {
                        exportOptions.put( "delimiter", "," ); //$NON-NLS-1$
                    }
                    savedSettings.put( "delimiter", delimiterOtherButton.getName() );
                    savedSettings.put( "delimiter_other", delimiterOtherField.getText() );
                }
                else if( delimiterFixedWidthButton.isSelected() )
                {
                    // Fixed width exports colswidth instead of a delimiter key; the field's text
                    // is passed on unchecked.
                    String width = colsWidthField.getText();
                    try
                    {
                        exportOptions.put( "colswidth", width ); //$NON-NLS-1$
                    }
                    catch( NullPointerException e )
                    {
                        exportOptions.put( "colswidth", "" ); //$NON-NLS-1$
                    }
                    savedSettings.put( "delimiter", delimiterFixedWidthButton.getName() );
                    savedSettings.put( "colswidth", width );
                }
                // No quote character is sent for fixed width columns, matching the disabled text
                // delimiter field for that choice.
                if( !delimiterFixedWidthButton.isSelected() )
                {
                    try
                    {
                        exportOptions.put( "quotechar", textDelimiterField.getText() ); //$NON-NLS-1$
                    }
                    catch( NullPointerException e )
                    {
                        exportOptions.put( "quotechar", "\"" ); //$NON-NLS-1$
                    }
                    savedSettings.put( "quotechar", exportOptions.getProperty( "quotechar" ) );
                }
                try
                {
                    // The encoding is the raw text of the codepage field; it is not checked
                    // against the available charsets here.
                    exportOptions.put( "encoding", codepageField.getText() ); //$NON-NLS-1$
                }
                catch( NullPointerException e )
                {
                    exportOptions.put( "encoding", new OutputStreamWriter( System.out ).getEncoding() ); //$NON-NLS-1$
                }
                savedSettings.put( "encoding", exportOptions.getProperty( "encoding" ) );

                // Data only replaces export_fmt with "data", and only in that mode is columnnames
                // sent.
                if( csvDataOnlyCheckBox.isSelected() )
                {
                    exportOptions.put( "export_fmt", "data" ); //$NON-NLS-1$
                    savedSettings.put( "data_only", "true" );
                    if( csvColumnNamesCheckBox.isSelected() )
                    {
                        exportOptions.put( "columnnames", "true" ); //$NON-NLS-1$
                        savedSettings.put( "data_with_columnNames", "true" );
                    }
                    else
                    {
                        exportOptions.put( "columnnames", "false" ); //$NON-NLS-1$
                        savedSettings.put( "data_with_columnNames", "false" );
                    }
                }
                else
                {
                    exportOptions.put( "export_fmt", exportFormat ); //$NON-NLS-1$
                    savedSettings.put( "data_only", "false" );
                }
            }
            // Get the export formats stored in the HtmlPanel.
            else if( exportFormat.equalsIgnoreCase( "htm" ) ) //$NON-NLS-1$
            {
                // getSelectedObjects returns null for an unchecked box. When multiple pages is
                // off, the layout key is single, or concat when headers and footers are joined;
                // when it is on, no layout key is sent.
                if( multiplePagesCheckBox.getSelectedObjects() == null )
                {
                    savedSettings.put( "multiplePages", "false" );
                    if( concatHeaderFooterCheckBox.getSelectedObjects() == null )
                    {
                        exportOptions.put( "layout", "single" ); //$NON-NLS-1$
                        savedSettings.put( "concatHF", "false" );
                    }
                    else
                    {
                        exportOptions.put( "layout", "concat" ); //$NON-NLS-1$
                        savedSettings.put( "concatHF", "true" );
                    }
                }
                else
                {
                    savedSettings.put( "multiplePages", "true" );
                }

                // Builds the bare file name. With a '/' after the first character it takes the
                // text after that '/' up to the last dot; otherwise it takes the text from the
                // start to the first dot. For example "/tmp/out/Sales.htm" gives "Sales" and
                // export_fmt "htmSales".
                String base = ""; //$NON-NLS-1$
                int idx = reportOut.lastIndexOf( '/' );
                if( idx > 0 )
                {
                    base = reportOut.substring( idx + 1, reportOut.lastIndexOf( '.' ) );
                }
                else
                {
                    base = reportOut.substring( 0, reportOut.indexOf( '.' ) );
                }
                exportOptions.put( "export_fmt", exportFormat + base ); //$NON-NLS-1$
            }
            // Get the export formats stored in the XlsPanel.
            else if( exportFormat.equalsIgnoreCase( "xls" ) || exportFormat.equalsIgnoreCase( "ods" ) ) //$NON-NLS-1$
            {
                // Index 0 maps to true and 1 to false; index 2, the server default, adds no
                // celltruncate key.
                int in = cellTruncateCombo.getSelectedIndex();
                switch( in )
                {
                    case 0:
                        exportOptions.put( "celltruncate", "true" ); //$NON-NLS-1$
                        break;
                    case 1:
                        exportOptions.put( "celltruncate", "false" ); //$NON-NLS-1$
                        break;
                }
                savedSettings.put( "celltruncate", String.valueOf( in ) );
                in = cellDistributionCombo.getSelectedIndex();
                // Indices 0 to 5 map in order to the six distribution keywords and must match the
                // order of distributionOptions in XlsPanel; index 6, the server default, sends
                // nothing.
                switch( in )
                {
                    case 0:
                        exportOptions.put( "celldistribution", "staticlayout" ); //$NON-NLS-1$
                        break;
                    case 1:
                        exportOptions.put( "celldistribution", "oneline" ); //$NON-NLS-1$
                        break;
                    case 2:
                        exportOptions.put( "celldistribution", "linebreak" ); //$NON-NLS-1$
                        break;
                    case 3:
                        exportOptions.put( "celldistribution", "multicells" ); //$NON-NLS-1$
                        break;
                    case 4:
                        exportOptions.put( "celldistribution", "mergecells" ); //$NON-NLS-1$
                        break;
                    case 5:
                        exportOptions.put( "celldistribution", "singlecell" ); //$NON-NLS-1$
                        break;
                }
                savedSettings.put( "celldistribution", String.valueOf( in ) );
                if( firstGroupAsSheetsCheckBox.isSelected() )
                {
                    exportOptions.put( "firstgroupassheets", "true" ); //$NON-NLS-1$
                    savedSettings.put( "firstGroupAsSheets", "true" );
                }
                else
                {
                    savedSettings.put( "firstGroupAsSheets", "false" );
                }

                in = groupLevelCombo.getSelectedIndex();
                // Group level 0 sends no grouplevel, and the saved groupLevelIndex is written only
                // for levels above 0. For example choosing "3" sends grouplevel 3.
                if( in > 0 )
                {
                    exportOptions.put( "grouplevel", new Integer( in ).toString() ); //$NON-NLS-1$
                    savedSettings.put( "groupLevelIndex", exportOptions.get( "grouplevel" ) );
                }
                exportOptions.put( "export_fmt", exportFormat ); //$NON-NLS-1$
            }
            // Get the export formats stored in the PsPanel.
            else if( exportFormat.equalsIgnoreCase( "ps" ) ) //$NON-NLS-1$
            {
                // The PostScript level is carried in export_fmt: level 1 gives "ps", level 2 gives
                // "ps2", and any other state gives "ps3".
                if( psLevel1Button.isSelected() )
                {
                    exportOptions.put( "export_fmt", "ps" ); //$NON-NLS-1$
                    savedSettings.put( "level", "1" );
                }
                else if( psLevel2Button.isSelected() )
                {
                    exportOptions.put( "export_fmt", "ps2" ); //$NON-NLS-1$
                    savedSettings.put( "level", "2" );
                }
                else
                {
                    exportOptions.put( "export_fmt", "ps3" ); //$NON-NLS-1$
                    savedSettings.put( "level", "3" );
                }
            }
            // Get the export formats stored in the RtfPanel.
            else if( exportFormat.equalsIgnoreCase( "rtf" ) ) //$NON-NLS-1$
            {
                // Only a checked box sends editable; an unchecked one just records false in
                // savedSettings.
                if( editableRtfCheckBox.getSelectedObjects() == null )
                {
                    savedSettings.put( "editable", "false" );
                }
                else
                {
                    exportOptions.put( "editable", "true" ); //$NON-NLS-1$
                    savedSettings.put( "editable", "true" );
                }
                exportOptions.put( "export_fmt", exportFormat ); //$NON-NLS-1$
            }
            // Get the export formats stored in the TextPanel.
            else if( exportFormat.equalsIgnoreCase( "txt" ) ) //$NON-NLS-1$
            {
                String pagebreak = null;
                String newline = ""; //$NON-NLS-1$

                // The combo's indices 0, 1 and 2 map to CRLF, CR and LF. The order must match
                // newlineOptions in TextPanel, and savedSettings keeps the index, not the
                // characters.
                int in = newlineCombo.getSelectedIndex();
                switch( in )
                {
                    case 0:
                        newline = "\r\n"; //$NON-NLS-1$
                        break;
                    case 1:
                        newline = "\r"; //$NON-NLS-1$
                        break;
                    case 2:
                        newline = "\n"; //$NON-NLS-1$
                        break;
                }
                exportOptions.put( "newline", newline ); //$NON-NLS-1$
                savedSettings.put( "newline", String.valueOf( in ) );

                // A page-break line sends no pagebreak key, the string option sends a form feed,
                // and Other sends the field's text, which may be empty.
                if( pageBreakLineButton.isSelected() )
                {
                    savedSettings.put( "pagebreak", "0" );
                }
                else if( pageBreakStringButton.isSelected() )
                {
                    pagebreak = "\f"; //$NON-NLS-1$
                    savedSettings.put( "pagebreak", "1" );
                }
                else if( pageBreakOtherButton.isSelected() )
                {
                    try
                    {
                        pagebreak = pageBreakOtherField.getText();
                    }
                    catch( NullPointerException e )
                    {
                        exportOptions.put( "pagebreak", "" ); //$NON-NLS-1$
                    }
                    savedSettings.put( "pagebreak", "2" );
                    savedSettings.put( "pagebreak_Other", pagebreak );
                }

                if( pagebreak != null )
                {
                    exportOptions.put( "pagebreak", pagebreak ); //$NON-NLS-1$
                }
                try
                {
                    // The selected item of the charset combo becomes the encoding; the same value
                    // is saved for the next dialog.
                    exportOptions.put( "encoding", codepageCombo.getSelectedItem() ); //$NON-NLS-1$
                }
                catch( NullPointerException e )
                {
                    exportOptions.put( "encoding", new OutputStreamWriter( System.out ).getEncoding() ); //$NON-NLS-1$
                }
                savedSettings.put( "encoding", exportOptions.getProperty( "encoding" ) );

                exportOptions.put( "export_fmt", exportFormat ); //$NON-NLS-1$
            }
            // SVG has no further options.
            else if( exportFormat.equalsIgnoreCase( "svg" ) ) //$NON-NLS-1$
            {
                exportOptions.put( "export_fmt", exportFormat ); //$NON-NLS-1$
            }
            // XML has no further options.
            else if( exportFormat.equalsIgnoreCase( "xml" ) ) //$NON-NLS-1$
            {
                exportOptions.put( "export_fmt", exportFormat ); //$NON-NLS-1$
            }

            // Get the export formats stored in the ImagePanel.
            else if( exportFormat.equalsIgnoreCase( "jpg" ) || //$NON-NLS-1$
                     exportFormat.equalsIgnoreCase( "png" ) || //$NON-NLS-1$
                     exportFormat.equalsIgnoreCase( "bmp" ) || //$NON-NLS-1$
                     exportFormat.equalsIgnoreCase( "gif" ) ) //$NON-NLS-1$
            {
                String pageOption = null;
                // The zoom text has the form "150%". The last character is cut off and the rest
                // must parse to a positive int, so "150%" passes as 150, "0%" fails with the
                // non-negative message, and "abc" fails with the number-only message.
                if( zoomButton.isSelected() )
                {
                    pageOption = (String)zoomCombo.getSelectedItem();
                    try
                    {
                        int itemp = Integer.parseInt( pageOption.substring( 0, pageOption.length() - 1 ) );
                        if( itemp <= 0 )
                        {
                            JOptionPane.showMessageDialog( parentWindow, Messages.getMsg( "export.no_negative_value" ),
                                                           Messages.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                            zoomCombo.requestFocus();
                            return;
                        }

                    }
                    catch( NumberFormatException err )
                    {
                        JOptionPane.showMessageDialog( parentWindow, Messages.getMsg( "export.number_value_only" ),
                                                       Messages.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                        zoomCombo.requestFocus();
                        return;
                    }

                    // The option keeps the text with its percent sign, and imagesize 0 records
                    // which radio button to restore.
                    exportOptions.put( "zoom", pageOption ); //$NON-NLS-1$
                    savedSettings.put( "zoom", pageOption );
                    savedSettings.put( "imagesize", "0" );

                }
                else if( imageWidthButton.isSelected() )
                {
                    // Width must be a non-empty positive integer without a unit, such as "800"; it
                    // is saved together with imagesize 1.
                    pageOption = imageWidthField.getText();
                    if( pageOption == null || pageOption.length() <= 0 )
                    {
                        JOptionPane.showMessageDialog( parentWindow, Messages.getMsg( "export.number_value_only" ),
                                                       Messages.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                        imageWidthField.requestFocus();
                        return;
                    }
                    try
                    {
                        int itemp = Integer.parseInt( pageOption );
                        if( itemp <= 0 )
                        {
                            JOptionPane.showMessageDialog( parentWindow, Messages.getMsg( "export.no_negative_value" ),
                                                           Messages.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                            imageWidthField.requestFocus();
                            return;
                        }
                    }
                    catch( NumberFormatException err )
                    {
                        JOptionPane.showMessageDialog( parentWindow, Messages.getMsg( "export.number_value_only" ),
                                                       Messages.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                        imageWidthField.requestFocus();
                        return;
                    }

                    exportOptions.put( "width", pageOption ); //$NON-NLS-1$
                    savedSettings.put( "width", pageOption );
                    savedSettings.put( "imagesize", "1" );
                }
                else if( imageHeightButton.isSelected() )
                {
                    // Same rules as the width, saved with imagesize 2.
                    pageOption = imageHeightField.getText();
                    if( pageOption == null || pageOption.length() <= 0 )
                    {
                        JOptionPane.showMessageDialog( parentWindow, Messages.getMsg( "export.number_value_only" ),
                                                       Messages.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                        imageHeightField.requestFocus();
                        return;
                    }
                    try
                    {
                        int itemp = Integer.parseInt( pageOption );
                        if( itemp <= 0 )
                        {
                            JOptionPane.showMessageDialog( parentWindow, Messages.getMsg( "export.no_negative_value" ),
                                                           Messages.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                            imageHeightField.requestFocus();
                            return;
                        }
                    }
                    catch( NumberFormatException err )
                    {
                        JOptionPane.showMessageDialog( parentWindow, Messages.getMsg( "export.number_value_only" ),
                                                       Messages.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                        imageHeightField.requestFocus();
                        return;
                    }

                    exportOptions.put( "height", pageOption ); //$NON-NLS-1$
                    savedSettings.put( "height", pageOption );
                    savedSettings.put( "imagesize", "2" );
                }

                // An empty background adds no option. Otherwise Integer.decode accepts decimal, 0x
                // or # hex and leading-zero octal, so "#FF0000" passes as 16711680 while a
                // negative value is refused.
                pageOption = backgroundField.getText();
                if( pageOption != null && pageOption.length() > 0 )
                {
                    try
                    {
                        int itemp = Integer.decode( pageOption ).intValue();
                        if( itemp < 0 )
                        {
                            JOptionPane.showMessageDialog( parentWindow, Messages.getMsg( "export.no_negative_value" ),
                                                           Messages.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                            backgroundField.requestFocus();
                            return;
                        }
                    }
                    catch( NumberFormatException err )
                    {
                        JOptionPane.showMessageDialog( parentWindow, Messages.getMsg( "export.number_value_only" ),
                                                       Messages.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                        backgroundField.requestFocus();
                        return;
                    }

                    exportOptions.put( "background", pageOption ); //$NON-NLS-1$
                }
                // The background text is saved even when it is empty, so a cleared field stays
                // cleared the next time.
                savedSettings.put( "background", pageOption );
                exportOptions.put( "export_fmt", exportFormat ); //$NON-NLS-1$
            }
            // Only a pass that gets through every check reaches this point and marks the export as
            // confirmed.
            status = 100; // confirmed
            dispose();
        }
    }

    /**
     * When report.flag80 is set, the text goes through PdfEncryptionText.removeInvalidChars;
     * otherwise it goes through PdfEncryptionText.toLatin1Text. An IllegalArgumentException from
     * either one reaches finishDialog, which shows its message.
     */
    private String encryptPassword( String pw ) throws IllegalArgumentException
    {
        if( this.report.flag80 )
        {
            pw = PdfEncryptionText.removeInvalidChars( pw );
        }
        else
        {
            pw = PdfEncryptionText.toLatin1Text( pw );
        }
        return pw;
    }

    /**
     * Returns a new file name that can be used to write the report.
     *
     * @param fileName The default file name
     * @param fileFormat The actual export file format
     * @return A new file name for the report. Null if the user does not want to overwrite.
     */
    private String confirmOutputFile( String fileName, String fileFormat )
    {
        // removeAlways is false, so a name the user gave an extension, such as "out.dat", is kept
        // as is, and only a name without one gets the format's suffix.
        fileName = applyExtension( fileName, fileFormat, false );

        File fileO = new File( fileName );
        if( fileO.exists() )
        {
            int selection = JOptionPane.showConfirmDialog( parentWindow,
                                                           Messages.formatMessageWithArg( "export.File_exists_overwrite", fileName ),
                                                           Messages.getMsg( "export.File_exists_Title" ), JOptionPane.YES_NO_OPTION );
            // Any answer but Yes, including closing the box, returns null so finishDialog keeps
            // the dialog open.
            if( selection == JOptionPane.NO_OPTION || selection == JOptionPane.CANCEL_OPTION || selection == JOptionPane.CLOSED_OPTION )
            {
                return null;
            }
        }

        // Ask before overwriting a file that has the name of the file without its extension.
        if( fileFormat.equalsIgnoreCase( "html" ) || fileFormat.equalsIgnoreCase( "svg" ) ) //$NON-NLS-1$
        {
            // Strips the last extension and asks again when a plain file of that name exists. For
            // example "/tmp/chart.svg.htm" checks "/tmp/chart.svg".
            fileO = new File( fileName.substring( 0, fileName.lastIndexOf( '.' ) ) );
            if( fileO.exists() && !fileO.isDirectory() )
            {
                // No option type is passed, so this box offers Yes, No and Cancel, and both No and
                // Cancel abort.
                int selection = JOptionPane.showConfirmDialog( parentWindow,
                                                               Messages.formatMessageWithArg( "export.Directory_exists_overwrite",
                                                                                              fileO.getName() ) );
                if( selection == JOptionPane.NO_OPTION || selection == JOptionPane.CANCEL_OPTION
                    || selection == JOptionPane.CLOSED_OPTION )
                {
                    return null;
                }
            }
        }

        return fileName;
    }

    /**
     * @param fileName The default file name
     * @param fileFormat The actual export file format
     * @param removeAlways true to replace a known extension, false to keep any existing extension
     * @return The file name with the extension for the export format.
     */
    private String applyExtension( String fileName, String fileFormat, boolean removeAlways )
    {
        // Looks for an existing dot; a name without any dot always just gets the format's suffix
        // appended below.
        int idx = fileName.lastIndexOf( '.' );
        if( idx != -1 )
        {
            // Backslashes become forward slashes, but only for names that contain a dot, so the
            // separators of a path can change when the extension is replaced.
            fileName = fileName.replace( '\\', '/' );
            if( removeAlways )
            {
                String ext = fileName.substring( idx + 1 );
                // A known extension is removed when it does not start with the new format, or when
                // the name ends in ".svg.htm" (the SVG double suffix). For example "/tmp/r.pdf"
                // switching to csv becomes "/tmp/r" and then "/tmp/r.csv".
                if( extensions.contains( ext ) && ( !ext.startsWith( fileFormat ) || fileName.endsWith( ".svg.htm" ) ) )
                {
                    fileName = fileName.substring( 0, idx );
                    // Removes the inner ".svg" of an SVG name too, so "x.svg.htm" switching to htm
                    // becomes "x" and then "x.htm".
                    if( ext.startsWith( "htm" ) && fileName.substring( fileName.lastIndexOf( '.' ) + 1 ).equals( "svg" ) )
                    {
                        fileName = fileName.substring( 0, fileName.lastIndexOf( '.' ) );
                    }
                    else if( ext.startsWith( "zip" )
                             && ( fileName.substring( fileName.lastIndexOf( '.' ) + 1 ).equals( "bmp" )
                                  || fileName.substring( fileName.lastIndexOf( '.' ) + 1 ).equals( "gif" )
                                  || fileName.substring( fileName.lastIndexOf( '.' ) + 1 ).equals( "jpg" )
                                  || fileName.substring( fileName.lastIndexOf( '.' ) + 1 ).equals( "png" ) ) )
                    {
                        // Removes the image suffix before ".zip", so "/tmp/r.png.zip" switching to
                        // pdf becomes "/tmp/r" and then "/tmp/r.pdf".
                        fileName = fileName.substring( 0, fileName.lastIndexOf( '.' ) );
                    }
                }
            }
            else
            {
                // Keep mode: a dot after the last '/' counts as an extension and the name is
                // returned as it is, such as "C:/out/rep.txt". A dot only in a folder name, as in
                // "/tmp/v1.2/rep", does not count, so ".pdf" is appended.
                int ampersand = fileName.lastIndexOf( '.' );
                if( ampersand > -1 && ampersand > fileName.lastIndexOf( '/' ) )
                {
                    return fileName;
                }
            }
        }
        if( fileFormat.equals( "svg" ) )
        {
            // SVG output is named with the double suffix ".svg.htm", which is why the browse
            // filter and the stripping rules treat svg specially.
            fileName += "." + "svg.htm";
        }
        else if( fileFormat.equals( "htm" ) )
        {
            fileName += "." + "htm";
        }
        else if( fileFormat.equals( "bmp" ) || fileFormat.equals( "gif" ) || fileFormat.equals( "jpg" ) || fileFormat.equals( "png" ) )
        {
            // With several outputs the images are packed into one archive, so "r" with png and
            // outputCount 3 becomes "r.png.zip"; with a single output it becomes "r.png".
            if( outputCount > 1 )
            {
                // zip some images into one zip-file
                fileName += "." + fileFormat + "." + "zip";
            }
            else
            {
                fileName += "." + fileFormat;
            }
        }
        else
        {
            // Every other format just appends its extension, such as ".xls" or ".txt".
            fileName += "." + fileFormat;
        }
        return fileName;
    }

    @Override
    public void valueChanged( ListSelectionEvent e )
    {
        Object source = e.getSource();
        // Skips the intermediate events of a selection that is still changing, so the extension
        // and card change once per final selection.
        if( !e.getValueIsAdjusting() )
        {
            // Rewrites the extension of the name in the field before the card is switched, so the
            // file name follows every format change.
            updateFileExtension( (String)availableExtensions[formatList.getSelectedIndex()] );
            String selected = (String)availableExtensions[formatList.getSelectedIndex()];
            if( source == formatList )
            {
                // Chooses the card from the extension: xls and ods share one card, the four image
                // formats share another, and svg, xml and any other extension show the empty card.
                if( selected.equalsIgnoreCase( "pdf" ) ) //$NON-NLS-1$
                {
                    cardLayout.show( cardPanel, "pdfCard" );
                }
                else if( selected.equalsIgnoreCase( "csv" ) ) //$NON-NLS-1$
                {
                    cardLayout.show( cardPanel, "csvCard" );
                }
                else if( selected.equalsIgnoreCase( "htm" ) ) //$NON-NLS-1$
                {
                    cardLayout.show( cardPanel, "htmlCard" );
                }
                else if( selected.equalsIgnoreCase( "rtf" ) ) //$NON-NLS-1$
                {
                    cardLayout.show( cardPanel, "rtfCard" );
                }
                else if( selected.equalsIgnoreCase( "xls" ) || selected.equalsIgnoreCase( "ods" ) ) //$NON-NLS-1$
                {
                    cardLayout.show( cardPanel, "xlsCard" );
                }
                else if( selected.equalsIgnoreCase( "ps" ) ) //$NON-NLS-1$
                {
                    cardLayout.show( cardPanel, "psCard" );
                }
                else if( selected.equalsIgnoreCase( "txt" ) ) //$NON-NLS-1$
                {
                    cardLayout.show( cardPanel, "txtCard" );
                }
                else if( selected.equalsIgnoreCase( "jpg" ) || selected.equalsIgnoreCase( "png" ) || //$NON-NLS-1$
                         selected.equalsIgnoreCase( "bmp" ) || selected.equalsIgnoreCase( "gif" ) ) //$NON-NLS-1$
                {
                    cardLayout.show( cardPanel, "imgCard" );
                }
                else
                {
                    cardLayout.show( cardPanel, "emptyCard" );
                }
            }
        }
    }

    // Ensure the file name contains the proper extension.
    private void updateFileExtension( String checkFormat )
    {
        // An empty field is left empty; otherwise the old known extension is swapped out through
        // applyExtension.
        String reportOut = fileNameField.getText();
        if( reportOut != null && reportOut.length() > 0 )
        {
            fileNameField.setText( applyExtension( reportOut, checkFormat, true ) );
        }
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        // One handler serves the dialog buttons and every radio button that the card panels
        // register with the dialog as listener.
        Object source = e.getSource();
        String actionCommand = e.getActionCommand();
        if( source == cancelButton )
        {
            finishDialog( true );
        }
        else if( source == browseButton )
        {
            // The browse filter uses the selected format, except svg, which filters by "htm"
            // because SVG files are written with the ".svg.htm" suffix.
            int inx = formatList.getSelectedIndex();
            JFileChooser fileChooser = getFileChooser( new File( fileNameField.getText() ) );
            ExtensionFileFilter filter;
            if( availableExtensions[inx].equals( "svg" ) )
            {
                filter = new ExtensionFileFilter( "htm", "SVG" );
            }
            else
            {
                filter = new ExtensionFileFilter( (String)availableExtensions[inx], (String)availableFormatNames[inx] );
            }
            // Clears the filters left by an earlier use of the shared chooser before setting the
            // one for the current format.
            fileChooser.resetChoosableFileFilters();
            fileChooser.setFileFilter( filter );
            int returnVal = fileChooser.showSaveDialog( parentWindow );
            if( returnVal == JFileChooser.APPROVE_OPTION )
            {
                String fName = fileChooser.getSelectedFile().getPath();
                // Keep mode means a name the user picked with its own extension stays as it is;
                // only a name without one gets the format's suffix.
                fName = applyExtension( fName.trim(), (String)availableExtensions[inx], false );
                fileNameField.setText( fName );
            }
        }
        else if( source == OKButton )
        {
            finishDialog( false );
        }
        else if( source == helpButton || "COMMAND_HELP".equals( actionCommand ) )
        {
            // Maps the format to a help page: rtf, svg and xml open the general export-formats
            // page, the image formats share "/image", and the rest use "/" plus the extension, so
            // pdf opens export-formats/pdf.html.
            int inx = formatList.getSelectedIndex();
            String format = (String)availableExtensions[inx];
            String anchor;
            if( ( format == "rtf" || format == "svg" || format == "xml" ) )
            {
                anchor = "";
            }
            else if( ( format == "gif" || format == "jpg" || format == "png" || format == "bmp" ) )
            {
                anchor = "/image";
            }
            else
            {
                anchor = "/" + format;
            }

            // The help location is worked out from where the images/save.gif resource next to Log2
            // is loaded.
            URL imageUrl = Log2.class.getResource( "images/save.gif" ); //$NON-NLS-1$
            try
            {
                URL base;
                // Inside a jar the base is the jar file's own URL. Otherwise it is the folder four
                // levels above the image, so the relative "../client/..." path resolves next to
                // the install.
                if( "jar".equals( imageUrl.getProtocol() ) )
                {
                    JarURLConnection conn = (JarURLConnection)imageUrl.openConnection();
                    base = conn.getJarFileURL();
                }
                else
                {
                    base = new URL( imageUrl, "../../../../" );
                }

                URL fullURL = new URL( base, "../client/documentation/viewer/en/export-formats" + anchor + ".html" ); //$NON-NLS-1$
                helpBrowser.openUrl( fullURL.toString(), null );
            }
            catch( IOException ex )
            {
                // An invalid URL or a failed jar connection is reported through the help listener
                // with this dialog as context.
                helpBrowser.onError( ex, this );
            }
        }
        else if( source == delimiterOtherButton )
        {
            // Other delimiter enables its own field and the quote field and disables the column
            // widths field.
            delimiterOtherField.setEditable( true );
            delimiterOtherField.setEnabled( true );
            colsWidthField.setEditable( false );
            colsWidthField.setEnabled( false );
            textDelimiterField.setEditable( true );
            textDelimiterField.setEnabled( true );
        }
        else if( source == delimiterFixedWidthButton )
        {
            // Fixed width enables only the column widths field; the delimiter and quote fields are
            // disabled, matching finishDialog, which sends no quotechar in that mode.
            colsWidthField.setEditable( true );
            colsWidthField.setEnabled( true );
            delimiterOtherField.setEditable( false );
            delimiterOtherField.setEnabled( false );
            textDelimiterField.setEditable( false );
            textDelimiterField.setEnabled( false );
        }
        else if( source == delimiterTabButton || source == delimiterCommaButton || source == delimiterSemicolonButton )
        {
            // The three fixed delimiters need no extra field, but they still use the quote
            // character.
            delimiterOtherField.setEditable( false );
            delimiterOtherField.setEnabled( false );
            colsWidthField.setEditable( false );
            colsWidthField.setEnabled( false );
            textDelimiterField.setEditable( true );
            textDelimiterField.setEnabled( true );
        }
        else if( source == pageBreakOtherButton )
        {
            // Only the Other page break choice has editable text; the other two buttons disable it
            // again.
            pageBreakOtherField.setEditable( true );
            pageBreakOtherField.setEnabled( true );
        }
        else if( source == pageBreakLineButton || source == pageBreakStringButton )
        {
            pageBreakOtherField.setEditable( false );
            pageBreakOtherField.setEnabled( false );
        }
        else if( source == zoomButton )
        {
            // Each size mode enables just its own input, so only one of zoom, width or height can
            // be edited at a time.
            zoomCombo.setEnabled( true );
            imageWidthField.setEditable( false );
            imageWidthField.setEnabled( false );
            imageHeightField.setEditable( false );
            imageHeightField.setEnabled( false );
        }
        else if( source == imageWidthButton )
        {
            zoomCombo.setEnabled( false );
            imageWidthField.setEditable( true );
            imageWidthField.setEnabled( true );
            imageHeightField.setEditable( false );
            imageHeightField.setEnabled( false );
        }
        else if( source == imageHeightButton )
        {
            zoomCombo.setEnabled( false );
            imageWidthField.setEditable( false );
            imageWidthField.setEnabled( false );
            imageHeightField.setEditable( true );
            imageHeightField.setEnabled( true );
        }
    }

    public void windowActivated( WindowEvent e )
    {
    }

    public void windowClosed( WindowEvent e )
    {
    }

    /**
     * Closing the window by its frame control counts as a cancel and goes through the same path as
     * Escape.
     */
    public void windowClosing( WindowEvent e )
    {
        finishDialog( true );
    }

    public void windowDeactivated( WindowEvent e )
    {
    }

    public void windowDeiconified( WindowEvent e )
    {
    }

    public void windowIconified( WindowEvent e )
    {
    }

    public void windowOpened( WindowEvent e )
    {
    }

    /**
     * The CardPanel, displayed for formats without options.
     */
    private class EmptyCardPanel extends JPanel
    {

        /**
         * Shown for formats without options; it only holds a separator with the "no property"
         * message, and the listener is not used.
         */
        public EmptyCardPanel( ActionListener listener )
        {
            setBorder( panelBorder );
            setLayout( new GridBagLayout() );
            add( new TitledSeparator( Messages.getMsg( "export.noProperty" ) ), //$NON-NLS-1$
                 new GridBagConstraints( 0, 0, 5, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                                         new Insets( 7, 0, 0, 0 ), 0, 0 ) );
        }

    }

    /**
     * The CardPanel, displayed whenever pdf is selected.
     */
    private class PdfPanel extends JPanel implements ItemListener
    {

        /**
         * Item order must match the index mapping for navview in finishDialog: 0 bookmarks, 1
         * pages, 2 none.
         */
        private final String navigationOptions[] =
        { Messages.getMsg( "export.bookmarks" ), Messages.getMsg( "export.pages" ), Messages.getMsg( "export.none" ) }; //$NON-NLS-1$
        private JLabel navigationDescriptionLabel;

        private JLabel userPasswordLabel;
        private JLabel ownerPasswordLabel;

        private JLabel pdfTagsLabel;
        /**
         * The order true, false, server default must match the pdftags mapping in finishDialog.
         */
        private final String pdfTagOptions[] =
        { Messages.getMsg( "prompt.true" ), Messages.getMsg( "prompt.false" ), Messages.getMsg( "export.serverdefault" ) }; //$NON-NLS-1$

        /**
         * Builds the PDF controls, restores them from savedSettings and keeps PDF/A exclusive with
         * fast web view and encryption. The same exclusion is applied both at restore time and
         * later in itemStateChanged.
         */
        public PdfPanel( ActionListener listener )
        {
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );

            // The navigation card.
            pdfNavigationCombo = new JComboBox( navigationOptions );
            pdfNavigationCombo.setToolTipText( Messages.getMsg( "export.pdfNavigationToolTip" ) ); //$NON-NLS-1$
            pdfNavigationCombo.setMinimumSize( pdfNavigationCombo.getPreferredSize() );
            navigationDescriptionLabel = new JLabel( Messages.getMsg( "export.pdfNavigationDescription" ) ); //$NON-NLS-1$

            // PdfA e-Archive
            pdfACheckBox = new JCheckBox( Messages.getMsg( "export.pdfA" ) ); //$NON-NLS-1$
            pdfACheckBox.setName( "Vcb_PdfA" );
            pdfACheckBox.addItemListener( this );

            // FastWebView
            fastWebViewCheckBox = new JCheckBox( Messages.getMsg( "export.pdfFastWebView" ) ); //$NON-NLS-1$
            fastWebViewCheckBox.setName( "Vcb_PdfFastWebView" );
            fastWebViewCheckBox.addItemListener( this );

            // Encryption
            pdfEncryptionCheckBox = new JCheckBox( Messages.getMsg( "export.pdfEncryption" ) ); //$NON-NLS-1$
            pdfEncryptionCheckBox.setName( "Vcb_PdfEncryption" );
            pdfEncryptionCheckBox.addItemListener( this );

            userPasswordLabel = new JLabel( Messages.getMsg( "export.pdfEncryption.UserPassword" ) ); //$NON-NLS-1$
            userPasswordLabel.setToolTipText( Messages.getMsg( "export.pdfEncryption.UserPassword.ToolTip" ) ); //$NON-NLS-1$
            userPasswordField = new JPasswordField();
            userPasswordField.setName( "Vpf_UserPassword" );
            userPasswordField.setToolTipText( Messages.getMsg( "export.pdfEncryption.UserPassword.ToolTip" ) ); //$NON-NLS-1$

            ownerPasswordLabel = new JLabel( Messages.getMsg( "export.pdfEncryption.OwnerPassword" ) ); //$NON-NLS-1$
            ownerPasswordLabel.setToolTipText( Messages.getMsg( "export.pdfEncryption.OwnerPassword.ToolTip" ) ); //$NON-NLS-1$
            ownerPasswordField = new JPasswordField();
            ownerPasswordField.setName( "Vpf_OwnerPassword" );
            ownerPasswordField.setToolTipText( Messages.getMsg( "export.pdfEncryption.OwnerPassword.ToolTip" ) ); //$NON-NLS-1$

            // The tagged pdf card.
            pdfTagsLabel = new JLabel( Messages.getMsg( "export.pdfTagsDescription" ) ); //$NON-NLS-1$
            pdfTagsCombo = new JComboBox( pdfTagOptions );
            pdfTagsCombo.setToolTipText( Messages.getMsg( "export.pdfTagsToolTip" ) ); //$NON-NLS-1$
            pdfTagsCombo.setMinimumSize( pdfTagsCombo.getPreferredSize() );
            // Integer.parseInt throws NumberFormatException for a missing or non-numeric setting,
            // so the default index 2, none, is used.
            int in = 2;
            try
            {
                in = Integer.parseInt( savedSettings.getProperty( "navview" ) );
            }
            catch( NumberFormatException ex )
            {
                in = 2;
            }
            pdfNavigationCombo.setSelectedIndex( in );

            try
            {
                in = Integer.parseInt( savedSettings.getProperty( "pdftags" ) );
            }
            catch( NumberFormatException ex )
            {
                in = 2;
            }
            pdfTagsCombo.setSelectedIndex( in );

            // A value counts as set only when the stored text reads "true", ignoring case; each
            // defaults to false.
            boolean pdfa = new Boolean( savedSettings.getProperty( "pdfa", "false" ) ).booleanValue();
            boolean fastwebview = new Boolean( savedSettings.getProperty( "fastwebview", "false" ) ).booleanValue();
            boolean encryption = new Boolean( savedSettings.getProperty( "pdfencryption", "false" ) ).booleanValue();

            pdfACheckBox.setSelected( pdfa );
            // Restores the exclusion: when fast web view or encryption was saved without PDF/A,
            // the PDF/A box starts disabled, and a saved PDF/A disables the other two.
            if( !pdfa && ( fastwebview || encryption ) )
            {
                pdfACheckBox.setEnabled( false );
            }

            fastWebViewCheckBox.setSelected( fastwebview );
            if( !fastwebview && pdfa )
            {
                fastWebViewCheckBox.setEnabled( false );
            }

            pdfEncryptionCheckBox.setSelected( encryption );
            if( !encryption && pdfa )
            {
                pdfEncryptionCheckBox.setEnabled( false );
            }

            // The password labels and fields are enabled only when encryption was saved as on.
            userPasswordLabel.setEnabled( encryption );
            userPasswordField.setEnabled( encryption );
            if( encryption )
            {
                userPasswordField.setText( savedSettings.getProperty( "upass" ) );
            }

            ownerPasswordLabel.setEnabled( encryption );
            ownerPasswordField.setEnabled( encryption );
            if( encryption )
            {
                ownerPasswordField.setText( savedSettings.getProperty( "opass" ) );
            }

            // Add the components to the navigation card.
            add( new TitledSeparator( Messages.getMsg( "export.pdfNavigation" ) ),
                 new GridBagConstraints( 0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( pdfNavigationCombo, new GridBagConstraints( 0, 1, 4, 1, 0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                             new Insets( 10, 14, 0, 0 ), 0, 0 ) );
            add( navigationDescriptionLabel, new GridBagConstraints( 1, 1, 4, 1, 0, 0.0, GridBagConstraints.NORTHWEST,
                                                                     GridBagConstraints.NONE, new Insets( 14, 10, 0, 0 ), 0, 0 ) );

            // Add pdfA e-Archive
            add( new TitledSeparator( Messages.getMsg( "export.pdfa-titel" ) ), //$NON-NLS-1$
                 new GridBagConstraints( 0, 2, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( pdfACheckBox,
                 new GridBagConstraints( 0, 3, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 11, 0, 0 ), 0, 0 ) );

            // Add FastWebView
            add( new TitledSeparator( Messages.getMsg( "export.pdfFastWebView-titel" ) ), //$NON-NLS-1$
                 new GridBagConstraints( 0, 4, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( fastWebViewCheckBox,
                 new GridBagConstraints( 0, 5, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 11, 0, 0 ), 0, 0 ) );

            // Add encryption.
            add( new TitledSeparator( Messages.getMsg( "export.pdfEncryption.Titel" ) ), //$NON-NLS-1$
                 new GridBagConstraints( 0, 6, 4, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( pdfEncryptionCheckBox,
                 new GridBagConstraints( 0, 7, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 11, 0, 0 ), 0, 0 ) );
            add( userPasswordLabel,
                 new GridBagConstraints( 0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 21, 0, 0 ), 0, 0 ) );
            add( userPasswordField,
                 new GridBagConstraints( 2, 8, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 11, 0, 0 ), 0, 0 ) );
            add( ownerPasswordLabel,
                 new GridBagConstraints( 0, 9, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 12, 21, 0, 0 ), 0, 0 ) );
            add( ownerPasswordField,
                 new GridBagConstraints( 2, 9, 4, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 11, 0, 0 ), 0, 0 ) );

            // Add the components to the tags card.
            add( new TitledSeparator( Messages.getMsg( "export.pdfTags" ) ), //$NON-NLS-1$
                 new GridBagConstraints( 0, 10, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( pdfTagsCombo, new GridBagConstraints( 0, 11, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                       new Insets( 10, 14, 0, 0 ), 0, 0 ) );
            add( pdfTagsLabel, new GridBagConstraints( 1, 11, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                       new Insets( 14, 10, 0, 0 ), 0, 0 ) );
        }

        /**
         * Keeps the options exclusive while the user clicks. Encryption toggles the password
         * controls and PDF/A. PDF/A toggles encryption and fast web view. Fast web view disables
         * PDF/A, and re-enables it on deselect only when encryption is also off.
         */
        public void itemStateChanged( ItemEvent e )
        {
            if( e.getSource() == pdfEncryptionCheckBox )
            {
                if( e.getStateChange() == ItemEvent.SELECTED )
                {
                    ownerPasswordLabel.setEnabled( true );
                    ownerPasswordField.setEnabled( true );
                    userPasswordLabel.setEnabled( true );
                    userPasswordField.setEnabled( true );
                    // Checking encryption disables PDF/A, because the two are offered only as
                    // alternatives.
                    pdfACheckBox.setEnabled( false );
                }
                else
                {
                    ownerPasswordLabel.setEnabled( false );
                    ownerPasswordField.setEnabled( false );
                    userPasswordLabel.setEnabled( false );
                    userPasswordField.setEnabled( false );
                    pdfACheckBox.setEnabled( true );
                }
            }
            else
            if( e.getSource() == pdfACheckBox )
            {
                if( e.getStateChange() == ItemEvent.SELECTED )
                {
                    // PDF/A disables both encryption and fast web view, and unchecking it enables
                    // both again.
                    pdfEncryptionCheckBox.setEnabled( false );
                    fastWebViewCheckBox.setEnabled( false );
                }
                else
                {
                    pdfEncryptionCheckBox.setEnabled( true );
                    fastWebViewCheckBox.setEnabled( true );
                }
            }
            else
            if( e.getSource() == fastWebViewCheckBox )
            {
                if( e.getStateChange() == ItemEvent.SELECTED )
                {
                    pdfACheckBox.setEnabled( false );
                }
                else if( !pdfEncryptionCheckBox.isSelected() )
                {
                    pdfACheckBox.setEnabled( true );
                }
            }
        }
    }

    /**
     * The CardPanel, displayed whenever csv is selected.
     */
    private class CsvPanel extends JPanel implements ItemListener
    {

        private ButtonGroup delimiterButtonGroup;

        /**
         * The dialog is registered as action listener of the delimiter buttons, so it can enable
         * the Other, quote and column width fields in actionPerformed.
         */
        public CsvPanel( ActionListener listener )
        {
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );
            // The delimiter button and panel at the top.
            delimiterCommaButton = new JRadioButton( Messages.getMsg( "export.comma" ) ); //$NON-NLS-1$
            delimiterCommaButton.setName( "Vrb_DelimiterComma" );
            // Comma is selected first as the default; the saved choice below may replace it.
            delimiterCommaButton.setSelected( true );
            delimiterCommaButton.addActionListener( listener );

            delimiterSemicolonButton = new JRadioButton( Messages.getMsg( "export.semicolon" ) ); //$NON-NLS-1$
            delimiterSemicolonButton.setName( "Vrb_DelimiterSemicolon" );
            delimiterSemicolonButton.addActionListener( listener );

            delimiterTabButton = new JRadioButton( Messages.getMsg( "export.tab" ) ); //$NON-NLS-1$
            delimiterTabButton.setName( "Vrb_DelimiterTab" );
            delimiterTabButton.addActionListener( listener );

            delimiterOtherButton = new JRadioButton( Messages.getMsg( "export.other" ) ); //$NON-NLS-1$
            delimiterOtherButton.setName( "Vrb_DelimiterOther" );
            delimiterOtherButton.addActionListener( listener );

            delimiterFixedWidthButton = new JRadioButton( Messages.getMsg( "export.colswidth" ) ); //$NON-NLS-1$
            delimiterFixedWidthButton.setName( "Vrb_DelimiterFixedWidth" );
            delimiterFixedWidthButton.addActionListener( listener );

            delimiterButtonGroup = new ButtonGroup();
            delimiterButtonGroup.add( delimiterCommaButton );
            delimiterButtonGroup.add( delimiterSemicolonButton );
            delimiterButtonGroup.add( delimiterTabButton );
            delimiterButtonGroup.add( delimiterOtherButton );
            delimiterButtonGroup.add( delimiterFixedWidthButton );

            delimiterOtherField = new JTextField();
            delimiterOtherField.setName( "Vtf_DelimiterOther" );
            delimiterOtherField.setColumns( 2 );
            delimiterOtherField.setEditable( false );
            delimiterOtherField.setEnabled( false );

            // The quote character defaults to a double quote when nothing is saved.
            textDelimiterField = new JTextField( savedSettings.getProperty( "quotechar", "\"" ) );
            textDelimiterField.setName( "Vtf_TextDelimiter" );
            textDelimiterField.setColumns( 2 );
            textDelimiterField.setMinimumSize( textDelimiterField.getPreferredSize() );

            codepageField = new JTextField();
            codepageField.setName( "Vtf_CodepageCsv" );
            codepageField.setColumns( 8 );
            // The codepage defaults to the encoding of a writer on System.out, which is the
            // platform default.
            codepageField.setText( savedSettings.getProperty( "encoding", new OutputStreamWriter( System.out ).getEncoding() ) );
            codepageField.setMinimumSize( codepageField.getPreferredSize() );

            colsWidthField = new JTextField();
            colsWidthField.setName( "Vtf_ColsWidthCsv" );
            colsWidthField.setColumns( 18 );
            colsWidthField.setMinimumSize( colsWidthField.getPreferredSize() );
            colsWidthField.setEditable( false );
            colsWidthField.setEnabled( false );

            // Restores the delimiter by comparing the saved button name that finishDialog stored.
            // Any unrecognised value selects Other and puts delimiter_other into its field.
            String delim = savedSettings.getProperty( "delimiter", "Vrb_DelimiterComma" );
            if( delim.equals( "Vrb_DelimiterComma" ) )
            {
                delimiterCommaButton.setSelected( true );
            }
            else if( delim.equals( "Vrb_DelimiterSemicolon" ) )
            {
                delimiterSemicolonButton.setSelected( true );
            }
            else if( delim.equals( "Vrb_DelimiterTab" ) )
            {
                delimiterTabButton.setSelected( true );
            }
            else if( delim.equals( "Vrb_DelimiterFixedWidth" ) )
            {
                // Restoring fixed width also sets the same field states that actionPerformed sets
                // when that button is clicked.
                delimiterFixedWidthButton.setSelected( true );
                colsWidthField.setText( savedSettings.getProperty( "colswidth" ) );
                colsWidthField.setEditable( true );
                colsWidthField.setEnabled( true );
                textDelimiterField.setEditable( false );
                textDelimiterField.setEnabled( false );
            }
            else
            {
                delimiterOtherButton.setSelected( true );
                delimiterOtherField.setText( savedSettings.getProperty( "delimiter_other" ) );
                delimiterOtherField.setEditable( true );
                delimiterOtherField.setEnabled( true );
            }
            delimiterOtherField.setMinimumSize( delimiterOtherField.getPreferredSize() );

            // Column names can only be changed while data only is checked; they default to true
            // when nothing is saved.
            boolean onlyData = new Boolean( savedSettings.getProperty( "data_only", "false" ) ).booleanValue();
            csvDataOnlyCheckBox = new JCheckBox( Messages.getMsg( "export.csvDataOnly" ) ); //$NON-NLS-1$
            csvDataOnlyCheckBox.setName( "Vcb_CsvDataOnly" );
            csvDataOnlyCheckBox.setSelected( onlyData );
            csvDataOnlyCheckBox.addItemListener( this );

            csvColumnNamesCheckBox = new JCheckBox( Messages.getMsg( "export.csvDataColumnNames" ) ); //$NON-NLS-1$
            csvColumnNamesCheckBox.setName( "Vcb_CsvData_ColumnNames" );
            csvColumnNamesCheckBox.setSelected( new Boolean( savedSettings.getProperty( "data_with_columnNames", "true" ) ).booleanValue() );
            csvColumnNamesCheckBox.setEnabled( onlyData );

            // The delimiter.
            add( new TitledSeparator( Messages.getMsg( "export.delimiter" ) ), //$NON-NLS-1$
                 new GridBagConstraints( 0, 0, 5, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( delimiterCommaButton, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                               new Insets( 10, 10, 0, 10 ), 0, 0 ) );
            add( delimiterSemicolonButton, new GridBagConstraints( 1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                                   GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 10 ), 0, 0 ) );
            add( delimiterTabButton, new GridBagConstraints( 2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                             new Insets( 10, 0, 0, 10 ), 0, 0 ) );
            add( delimiterOtherButton, new GridBagConstraints( 3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                               new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( delimiterOtherField, new GridBagConstraints( 4, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                              new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( delimiterFixedWidthButton,
                 new GridBagConstraints( 0, 2, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 10, 0, 0 ), 0, 0 ) );
            add( colsWidthField, new GridBagConstraints( 4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                         new Insets( 10, 0, 0, 0 ), 0, 0 ) );

            // Character delimiting text fields.
            add( new TitledSeparator( Messages.getMsg( "export.quotechar" ) ), //$NON-NLS-1$
                 new GridBagConstraints( 0, 3, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( textDelimiterField, new GridBagConstraints( 0, 4, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                             new Insets( 10, 14, 0, 0 ), 0, 0 ) );

            // CSV with codepage.
            add( new TitledSeparator( Messages.getMsg( "export.codepage" ) ), //$NON-NLS-1$
                 new GridBagConstraints( 0, 5, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( codepageField, new GridBagConstraints( 0, 6, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                        new Insets( 10, 14, 0, 0 ), 0, 0 ) );

            // CSV with data only
            add( new TitledSeparator( Messages.getMsg( "export.data_only" ) ), //$NON-NLS-1$
                 new GridBagConstraints( 0, 7, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( csvDataOnlyCheckBox, new GridBagConstraints( 0, 8, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                                                              GridBagConstraints.HORIZONTAL, new Insets( 10, 11, 0, 0 ), 0, 0 ) );
            add( csvColumnNamesCheckBox, new GridBagConstraints( 0, 9, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                                                                 GridBagConstraints.HORIZONTAL, new Insets( 5, 21, 0, 0 ), 0, 0 ) );
        }

        /**
         * Mirrors data only onto the column names box; its checked state is kept while it is
         * disabled.
         */
        public void itemStateChanged( ItemEvent e )
        {
            if( e.getSource() == csvDataOnlyCheckBox )
            {
                if( e.getStateChange() == ItemEvent.SELECTED )
                {
                    csvColumnNamesCheckBox.setEnabled( true );
                }
                else
                {
                    csvColumnNamesCheckBox.setEnabled( false );
                }
            }
        }
    }

    /**
     * The CardPanel, displayed whenever html is selected.
     */
    private class HtmlPanel extends JPanel implements ItemListener
    {

        /**
         * Multiple pages defaults to on. Joining headers and footers is only available with a
         * single page, so it starts disabled when multiple pages is restored as on.
         */
        public HtmlPanel( ActionListener listener )
        {
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );

            // The multiple 'pages' card.
            multiplePagesCheckBox = new JCheckBox( Messages.getMsg( "export.multiplePages" ) ); //$NON-NLS-1$
            multiplePagesCheckBox.setName( "Vcb_MultiplePages" );
            multiplePagesCheckBox.addItemListener( this );
            concatHeaderFooterCheckBox = new JCheckBox( Messages.getMsg( "export.concatHeaderFooter" ) ); //$NON-NLS-1$
            concatHeaderFooterCheckBox.setName( "Vcb_ConcatHF" );

            add( new TitledSeparator( Messages.getMsg( "export.layout" ) ), //$NON-NLS-1$
                 new GridBagConstraints( 0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( multiplePagesCheckBox,
                 new GridBagConstraints( 0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 5, 10, 0, 0 ), 0, 0 ) );
            add( concatHeaderFooterCheckBox, new GridBagConstraints( 0, 2, 2, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST,
                                                                     GridBagConstraints.HORIZONTAL, new Insets( 5, 20, 0, 0 ), 0, 0 ) );

            boolean multiPages = new Boolean( savedSettings.getProperty( "multiplePages", "true" ) ).booleanValue();
            multiplePagesCheckBox.setSelected( multiPages );
            concatHeaderFooterCheckBox.setSelected( new Boolean( savedSettings.getProperty( "concatHF", "false" ) ).booleanValue() );
            concatHeaderFooterCheckBox.setEnabled( !multiPages );
        }

        /**
         * Turning multiple pages on also unchecks the concat box, so a hidden concat choice never
         * stays selected.
         */
        public void itemStateChanged( ItemEvent e )
        {
            if( e.getSource() == multiplePagesCheckBox )
            {
                if( e.getStateChange() == ItemEvent.SELECTED )
                {
                    concatHeaderFooterCheckBox.setSelected( false );
                    concatHeaderFooterCheckBox.setEnabled( false );
                }
                else
                {
                    concatHeaderFooterCheckBox.setEnabled( true );
                }
            }
        }
    }

    /**
     * The CardPanel, displayed whenever rtf is selected.
     */
    private class RtfPanel extends JPanel
    {

        /**
         * A single checkbox restored from the "editable" setting, false by default.
         */
        public RtfPanel( ActionListener listener )
        {
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );

            // The editable Rtf card.
            editableRtfCheckBox = new JCheckBox( Messages.getMsg( "export.editable.checkbox" ) ); //$NON-NLS-1$
            editableRtfCheckBox.setName( "Vcb_EditableRTF" );

            add( new TitledSeparator( Messages.getMsg( "export.editable.label" ) ), //$NON-NLS-1$
                 new GridBagConstraints( 0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( editableRtfCheckBox,
                 new GridBagConstraints( 0, 1, 2, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 5, 10, 0, 0 ), 0, 0 ) );

            // Rtf select
            boolean editable = new Boolean( savedSettings.getProperty( "editable", "false" ) ).booleanValue();
            editableRtfCheckBox.setSelected( editable );
        }
    }

    /**
     * The CardPanel, displayed whenever xls or ods is selected.
     */
    private class XlsPanel extends JPanel
    {

        private JLabel groupLevelsLabel;
        private JLabel truncateLabel;
        private JLabel distributionLabel;
        /**
         * The order yes, no, server default must match the celltruncate mapping in finishDialog,
         * where index 2 sends nothing.
         */
        private final String truncateOptions[] =
        { Messages.getMsg( "yes" ), Messages.getMsg( "no" ), Messages.getMsg( "export.serverdefault" ) }; //$NON-NLS-1$
        /**
         * Seven entries whose order must match the indices 0 to 5 of the celldistribution switch
         * in finishDialog; index 6, the server default, sends nothing.
         */
        private final String distributionOptions[] =
        { Messages.getMsg( "export.staticlayout" ), Messages.getMsg( "export.oneline" ), Messages.getMsg( "export.linebreak" ),
         Messages.getMsg( "export.multicells" ), Messages.getMsg( "export.mergecells" ), Messages.getMsg( "export.singlecell" ),
         Messages.getMsg( "export.serverdefault" ) }; //$NON-NLS-1$
        /**
         * The index of an entry equals its text, so finishDialog sends the selected index as
         * grouplevel.
         */
        private final String groupLevelOptions[] =
        { "0", "1", "2", "3", "4", "5", "6", "7" }; //$NON-NLS-1$

        public XlsPanel( ActionListener listener )
        {
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );
            int in;

            // XlsLayout
            distributionLabel = new JLabel( Messages.getMsg( "export.cellDistribution" ) ); //$NON-NLS-1$
            distributionLabel.setToolTipText( Messages.getMsg( "export.cellDistributionToolTip" ) ); //$NON-NLS-1$
            cellDistributionCombo = new JComboBox( distributionOptions );
            cellDistributionCombo.setToolTipText( Messages.getMsg( "export.cellDistributionToolTip" ) ); //$NON-NLS-1$
            cellDistributionCombo.setMinimumSize( cellDistributionCombo.getPreferredSize() );

            truncateLabel = new JLabel( Messages.getMsg( "export.cellTruncatingBehaviour" ) ); //$NON-NLS-1$
            truncateLabel.setToolTipText( Messages.getMsg( "export.cellTruncatingBehaviourToolTip" ) ); //$NON-NLS-1$
            cellTruncateCombo = new JComboBox( truncateOptions );
            cellTruncateCombo.setToolTipText( Messages.getMsg( "export.cellTruncatingBehaviourToolTip" ) ); //$NON-NLS-1$
            // The truncate and group level combos take their preferred width from the distribution
            // combo so the column lines up.
            cellTruncateCombo.setPreferredSize( cellDistributionCombo.getPreferredSize() );

            // XlsOutline
            groupLevelsLabel = new JLabel( Messages.getMsg( "export.groupLevels" ) ); //$NON-NLS-1$
            groupLevelsLabel.setToolTipText( Messages.getMsg( "export.groupLevelsToolTip" ) ); //$NON-NLS-1$
            firstGroupAsSheetsCheckBox = new JCheckBox( Messages.getMsg( "export.firstGroupAsSheets" ) ); //$NON-NLS-1$
            firstGroupAsSheetsCheckBox.setToolTipText( Messages.getMsg( "export.firstGroupAsSheetsToolTip" ) ); //$NON-NLS-1$
            firstGroupAsSheetsCheckBox.setName( "Vcb_FirstGroupAsSheets" );
            groupLevelCombo = new JComboBox( groupLevelOptions );
            groupLevelCombo.setToolTipText( Messages.getMsg( "export.groupLevelsToolTip" ) ); //$NON-NLS-1$
            groupLevelCombo.setPreferredSize( cellDistributionCombo.getPreferredSize() );

            // Xls options
            in = 2;
            try
            {
                in = Integer.parseInt( savedSettings.getProperty( "celltruncate" ) );
            }
            catch( NumberFormatException ex )
            {
                in = 2;
            }
            // A missing or non-numeric saved value makes parseInt throw, and the server default
            // index 2 is used.
            cellTruncateCombo.setSelectedIndex( in );
            in = 6;
            try
            {
                in = Integer.parseInt( savedSettings.getProperty( "celldistribution" ) );
            }
            catch( NumberFormatException ex )
            {
                in = 6;
            }
            // Defaults to index 6, the server default entry.
            cellDistributionCombo.setSelectedIndex( in );
            firstGroupAsSheetsCheckBox.setSelected( new Boolean( savedSettings.getProperty( "firstGroupAsSheets", "false" ) ).booleanValue() );

            // A missing groupLevelIndex falls back to 0; finishDialog only saves this key for
            // levels above 0.
            try
            {
                in = Integer.parseInt( savedSettings.getProperty( "groupLevelIndex" ) );
            }
            catch( NumberFormatException ex )
            {
                in = 0;
            }
            groupLevelCombo.setSelectedIndex( in );

            // The layout group.
            add( new TitledSeparator( Messages.getMsg( "export.layout" ) ), //$NON-NLS-1$
                 new GridBagConstraints( 0, 2, 7, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( truncateLabel,
                 new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                         new Insets( 13, 10, 0, 5 ), 0, 0 ) );
            add( cellTruncateCombo, new GridBagConstraints( 4, 3, 3, 1, 0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                            new Insets( 10, 14, 0, 0 ), 0, 0 ) );
            add( distributionLabel,
                 new GridBagConstraints( 0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                         new Insets( 13, 10, 0, 5 ), 0, 0 ) );
            add( cellDistributionCombo, new GridBagConstraints( 4, 4, 3, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                                new Insets( 10, 14, 0, 0 ), 0, 0 ) );
            add( firstGroupAsSheetsCheckBox, new GridBagConstraints( 0, 5, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                                                                     GridBagConstraints.HORIZONTAL, new Insets( 5, 10, 0, 0 ), 0, 0 ) );
            // The outline group.
            add( new TitledSeparator( Messages.getMsg( "export.outline" ) ), //$NON-NLS-1$
                 new GridBagConstraints( 0, 6, 7, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( groupLevelsLabel,
                 new GridBagConstraints( 0, 7, 3, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                         new Insets( 13, 10, 0, 5 ), 0, 0 ) );
            add( groupLevelCombo, new GridBagConstraints( 4, 7, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                          new Insets( 10, 14, 0, 0 ), 0, 0 ) );

        }
    }

    /**
     * The CardPanel, displayed whenever ps is selected.
     */
    private class PsPanel extends JPanel
    {

        private ButtonGroup psLevelGroup;

        /**
         * The saved level 1 or 2 selects that button; anything else, including an unreadable
         * value, selects level 3.
         */
        public PsPanel( ActionListener listener )
        {
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );

            // The PostScript level buttons.
            psLevel1Button = new JRadioButton( Messages.getMsg( "export.psLevel1" ) ); //$NON-NLS-1$
            psLevel1Button.setName( "Vrb_PsLevel1" );

            psLevel2Button = new JRadioButton( Messages.getMsg( "export.psLevel2" ) ); //$NON-NLS-1$
            psLevel2Button.setName( "Vrb_PsLevel2" );

            psLevel3Button = new JRadioButton( Messages.getMsg( "export.psLevel3" ) ); //$NON-NLS-1$
            psLevel3Button.setName( "Vrb_PsLevel3" );

            int in = 3;
            try
            {
                in = Integer.parseInt( savedSettings.getProperty( "level", "3" ) );
            }
            catch( NumberFormatException ex )
            {
                in = 3;
            }
            switch( in )
            {
                case 1:
                    psLevel1Button.setSelected( true );
                    break;
                case 2:
                    psLevel2Button.setSelected( true );
                    break;
                default:
                    psLevel3Button.setSelected( true );
                    break;
            }

            psLevelGroup = new ButtonGroup();
            psLevelGroup.add( psLevel1Button );
            psLevelGroup.add( psLevel2Button );
            psLevelGroup.add( psLevel3Button );

            // Add the components to the panel level card.
            add( new TitledSeparator( Messages.getMsg( "export.psLevel" ) ), //$NON-NLS-1$
                 new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( psLevel1Button,
                 new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 5, 10, 0, 0 ), 0, 0 ) );
            add( psLevel2Button,
                 new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 5, 10, 0, 0 ), 0, 0 ) );
            add( psLevel3Button, new GridBagConstraints( 0, 3, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                         new Insets( 5, 10, 0, 0 ), 0, 0 ) );
        }
    }

    /**
     * The CardPanel, displayed whenever txt is selected.
     */
    private class TextPanel extends JPanel
    {

        private ButtonGroup pageBreakGroup;
        private final String newlineOptions[] =
        { "Windows", "Mac OS", "Unix" }; //$NON-NLS-1$

        /**
         * Restores the newline choice, the page break choice and the encoding, and fills the
         * codepage combo from every charset the JVM knows.
         */
        public TextPanel( ActionListener listener )
        {
            String osname;
            int in;

            setLayout( new GridBagLayout() );
            setBorder( panelBorder );

            // The newline panel.
            newlineCombo = new JComboBox( newlineOptions );
            newlineCombo.setMinimumSize( newlineCombo.getPreferredSize() );

            in = -1;
            // A saved index wins. Without one, the choice follows the OS name: a name containing
            // "win" gives 0 (Windows), one containing "mac" gives 1, and anything else gives 2
            // (Unix).
            try
            {
                in = Integer.parseInt( savedSettings.getProperty( "newline" ) );
            }
            catch( NumberFormatException ex )
            {
                in = -1;
            }

            if( in != -1 )
            {
                newlineCombo.setSelectedIndex( in );
            }
            else
            {
                try
                {
                    // If reading os.name throws, the Windows choice is used.
                    osname = System.getProperty( "os.name" ).toLowerCase();
                }
                catch( Throwable t )
                {
                    osname = "win";
                }
                if( osname.indexOf( "win" ) != -1 ) //$NON-NLS-1$
                {
                    newlineCombo.setSelectedIndex( 0 );
                }
                else if( osname.indexOf( "mac" ) != -1 ) //$NON-NLS-1$
                {
                    newlineCombo.setSelectedIndex( 1 );
                }
                else
                {
                    newlineCombo.setSelectedIndex( 2 );
                }
            }

            // The pagebreak buttons.
            pageBreakLineButton = new JRadioButton( Messages.getMsg( "export.pageBreak_Line" ) ); //$NON-NLS-1$
            pageBreakLineButton.setName( "Vrb_PageBreakLine" );
            pageBreakLineButton.addActionListener( listener );

            pageBreakStringButton = new JRadioButton( Messages.getMsg( "export.pageBreak_StrgL" ) ); //$NON-NLS-1$
            pageBreakStringButton.setName( "Vrb_PageBreakStrgL" );
            pageBreakStringButton.addActionListener( listener );

            pageBreakOtherButton = new JRadioButton( Messages.getMsg( "export.other" ) ); //$NON-NLS-1$
            pageBreakOtherButton.setName( "Vrb_PageBreakOther" );
            pageBreakOtherButton.addActionListener( listener );

            pageBreakGroup = new ButtonGroup();
            pageBreakGroup.add( pageBreakLineButton );
            pageBreakGroup.add( pageBreakStringButton );
            pageBreakGroup.add( pageBreakOtherButton );

            // Text with pagebreak.
            pageBreakOtherField = new JTextField();
            pageBreakOtherField.setName( "Vtf_PageBreakOther" );
            pageBreakOtherField.setColumns( 10 );
            pageBreakOtherField.setEditable( false );
            pageBreakOtherField.setEnabled( false );
            pageBreakOtherField.setMinimumSize( pageBreakOtherField.getPreferredSize() );
            in = 0;
            // Saved value 1 selects the string button and 2 selects Other with its saved text and
            // an enabled field; any other value selects the line button.
            try
            {
                in = Integer.parseInt( savedSettings.getProperty( "pagebreak", "0" ) );
            }
            catch( NumberFormatException ex )
            {
                in = 0;
            }
            switch( in )
            {
                default:
                    pageBreakLineButton.setSelected( true );
                    break;
                case 1:
                    pageBreakStringButton.setSelected( true );
                    break;
                case 2:
                    pageBreakOtherButton.setSelected( true );
                    pageBreakOtherField.setText( savedSettings.getProperty( "pagebreak_Other", "" ) );
                    pageBreakOtherField.setEditable( true );
                    pageBreakOtherField.setEnabled( true );
                    break;
            }

            // Collects each charset's display name and all its aliases in a set so that no name
            // repeats. They are then sorted ignoring case, so "utf-8" and "UTF-16" sort next to
            // each other.
            Set<String> charsetNameSet = new HashSet<>();
            for( Map.Entry<String, Charset> entry : Charset.availableCharsets().entrySet() )
            {
                Charset charset = entry.getValue();
                charsetNameSet.add( charset.displayName() );
                charsetNameSet.addAll( charset.aliases() );
            }
            String[] charsetNames = charsetNameSet.toArray( new String[charsetNameSet.size()] );
            Arrays.sort( charsetNames, String.CASE_INSENSITIVE_ORDER );
            codepageCombo = new JComboBox( charsetNames );
            // AutoCompleteBinder is attached to the combo here.
            new AutoCompleteBinder( codepageCombo );
            codepageCombo.setName( "Vtf_Codepage" );
            // Selects the saved encoding, or the platform default of System.out; the combo ignores
            // a name that is not among its items.
            codepageCombo.setSelectedItem( savedSettings.getProperty( "encoding", new OutputStreamWriter( System.out ).getEncoding() ) );
            codepageCombo.setMinimumSize( codepageCombo.getPreferredSize() );

            // The newline panel.
            add( new TitledSeparator( Messages.getMsg( "export.newline" ) ), //$NON-NLS-1$
                 new GridBagConstraints( 0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( newlineCombo, new GridBagConstraints( 0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                       new Insets( 10, 14, 0, 0 ), 0, 0 ) );

            // The pagebreak section.
            add( new TitledSeparator( Messages.getMsg( "export.pagebreak" ) ), //$NON-NLS-1$
                 new GridBagConstraints( 0, 2, 4, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( pageBreakLineButton,
                 new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 10, 0, 0 ), 0, 0 ) );
            add( pageBreakStringButton,
                 new GridBagConstraints( 1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 10, 0, 0 ), 0, 0 ) );
            add( pageBreakOtherButton,
                 new GridBagConstraints( 2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 10, 0, 0 ), 0, 0 ) );
            add( pageBreakOtherField,
                 new GridBagConstraints( 3, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                         new Insets( 10, 0, 0, 0 ), 0, 0 ) );

            // The codepage section at the bottom.
            add( new TitledSeparator( Messages.getMsg( "export.codepage" ) ), //$NON-NLS-1$
                 new GridBagConstraints( 0, 4, 4, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( codepageCombo,
                 new GridBagConstraints( 0, 5, 4, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                         new Insets( 10, 14, 0, 0 ), 0, 0 ) );
        }
    }

    /**
     * The CardPanel, displayed whenever jpg, png, gif or bmp is selected.
     */
    private class ImagePanel extends JPanel
    {

        private ButtonGroup imageSizeGroup;

        /**
         * Builds the zoom, width and height radio group with their inputs plus the background
         * field, and restores the chosen size mode from imagesize.
         */
        public ImagePanel( ActionListener listener )
        {
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );

            // The image size buttons.
            zoomButton = new JRadioButton( Messages.getMsg( "export.zoom_" ) ); //$NON-NLS-1$
            zoomButton.setName( "Vrb_Zoom" );
            zoomButton.addActionListener( listener );

            imageWidthButton = new JRadioButton( Messages.getMsg( "export.imagewidth_" ) ); //$NON-NLS-1$
            imageWidthButton.setName( "Vrb_ImageWidth" );
            imageWidthButton.addActionListener( listener );

            imageHeightButton = new JRadioButton( Messages.getMsg( "export.imageheight_" ) ); //$NON-NLS-1$
            imageHeightButton.setName( "Vrb_ImageHeight" );
            imageHeightButton.addActionListener( listener );

            imageSizeGroup = new ButtonGroup();
            imageSizeGroup.add( zoomButton );
            imageSizeGroup.add( imageWidthButton );
            imageSizeGroup.add( imageHeightButton );

            // Each entry ends in '%', the one character that finishDialog cuts off before parsing
            // the zoom value.
            String pageOptions[] =
            { "200%", "150%", "100%", "75%", "50%", "25%", "10%" }; //$NON-NLS-1$
            zoomCombo = new JComboBox( pageOptions );
            zoomCombo.setName( "Vcb_Zoom" );
            zoomCombo.setToolTipText( Messages.getMsg( "export.zoomToolTip" ) );
            // Every size input starts disabled; the restore below enables only the one that
            // belongs to the saved mode.
            zoomCombo.setEnabled( false );

            imageWidthField = new JTextField();
            imageWidthField.setName( "Vtf_Width" );
            imageWidthField.setToolTipText( Messages.getMsg( "export.imagewidthToolTip" ) );
            imageWidthField.setEnabled( false );
            // The width field takes the zoom combo's preferred size as its minimum size, while the
            // height field sizes itself from ten columns.
            imageWidthField.setMinimumSize( zoomCombo.getPreferredSize() );

            imageHeightField = new JTextField();
            imageHeightField.setName( "Vtf_Height" );
            imageHeightField.setToolTipText( Messages.getMsg( "export.imageheightToolTip" ) );
            imageHeightField.setColumns( 10 );
            imageHeightField.setEnabled( false );
            imageHeightField.setMinimumSize( imageHeightField.getPreferredSize() );

            // imagesize 1 restores the width mode, 2 the height mode, and anything else the zoom
            // mode with the saved zoom or 100%.
            int in = 0;
            try
            {
                in = Integer.parseInt( savedSettings.getProperty( "imagesize", "0" ) );
            }
            catch( NumberFormatException ex )
            {
                in = 0;
            }
            switch( in )
            {
                case 1:
                    imageWidthButton.setSelected( true );
                    imageWidthField.setText( savedSettings.getProperty( "width", "" ) );
                    imageWidthField.setEnabled( true );
                    break;
                case 2:
                    imageHeightButton.setSelected( true );
                    imageHeightField.setText( savedSettings.getProperty( "height", "" ) );
                    imageHeightField.setEnabled( true );
                    break;
                default:
                    zoomButton.setSelected( true );
                    zoomCombo.setSelectedItem( savedSettings.getProperty( "zoom", "100%" ) );
                    zoomCombo.setEnabled( true );
                    break;
            }

            // The background field is always editable and starts with the saved text, if there is
            // any.
            backgroundField = new JTextField();
            backgroundField.setName( "Vtf_Background" );
            backgroundField.setToolTipText( Messages.getMsg( "export.backgroundToolTip" ) );
            backgroundField.setColumns( 10 );
            backgroundField.setText( savedSettings.getProperty( "background" ) );
            backgroundField.setMinimumSize( backgroundField.getPreferredSize() );

            // The image card.
            add( new TitledSeparator( Messages.getMsg( "export.imagesize" ) ), //$NON-NLS-1$
                 new GridBagConstraints( 0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( zoomButton,
                 new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 10, 0, 0 ), 0, 0 ) );
            add( zoomCombo,
                 new GridBagConstraints( 1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( imageWidthButton,
                 new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 10, 0, 0 ), 0, 0 ) );
            add( imageWidthField,
                 new GridBagConstraints( 1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( imageHeightButton,
                 new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 10, 0, 0 ), 0, 0 ) );
            add( imageHeightField,
                 new GridBagConstraints( 1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( new JLabel(),
                 new GridBagConstraints( 2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 0, 0, 0 ), 0, 0 ) );

            add( new TitledSeparator( Messages.getMsg( "export.background" ) ), //$NON-NLS-1$
                 new GridBagConstraints( 0, 4, 3, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( backgroundField,
                 new GridBagConstraints( 0, 5, 2, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                         new Insets( 10, 14, 0, 0 ), 0, 0 ) );
        }
    }

    /**
     * Wraps each card so that long option panels can scroll, without adding a border of its own or
     * around its viewport.
     */
    private class CardScrollPane extends JScrollPane
    {
        public CardScrollPane( Component view )
        {
            super( view );
            setBorder( null );
            setViewportBorder( null );
        }
    }

}
