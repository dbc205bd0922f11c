/*
 * Swing panel shown inside the license dialog that swaps between a license-key input field and a
 * details view, driven by a LicenseState. setState fires a "LICENSE_STATE" property change that
 * the panel itself listens to, and propertyChange rebuilds the content. The empty, requesting and
 * invalidEntry states show the input field; every other state shows detailsPanel, which
 * updateDetails fills from the owner's LicenseModel using one of two TableLayouts. The key field's
 * document filter keeps only upper-cased letters, hands pastes longer than 100 characters to the
 * owner, and toggles the owner's submit mode together with a document listener. Read-only text
 * areas copy their text to the clipboard when clicked.
 */
package com.inet.pdfc.gui.info;

import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.core.license.LicenseEntry;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.util.NetworkFunctions;
import com.inet.pdfc.LicenseModel;
import com.inet.pdfc.PDFC;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.pdfc.Startup;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.ThemedDialog;
import com.inet.pdfc.gui.TooltipPopup;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.ui.PDFCTextFieldUI;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * Panel that is used inside the {@link LicenseDialog}.
 */
class LicensePanel extends JPanel implements PropertyChangeListener
{

    /**
     * State the panel can have.
     */
    public static enum LicenseState
    {
        /**
         * e.g. initially, after reset
         */
        empty,
        /**
         * during requesting (and "saving" on server) or while validating the license key
         */
        requesting,
        /**
         * if there is a license loaded
         */
        haslicense,
        /**
         * if there is no valid license
         */
        invalidEntry,

        /**
         * if a request failed due to connection error or other error on the web
         */
        connectionerror
    }

    /**
     * In TableLayout a size of -2 is the preferred-size value, so every row or column using it is
     * as large as its largest component.
     */
    private static double FILL_SIZE = -2;

    /**
     * Pixel width of the outer and gutter columns in both layouts.
     */
    private static double horizontalMargin = 20.0;
    /**
     * Pixel height of the top and bottom margin rows; in the valid-license view it is also cast to
     * int for the bottom border.
     */
    private static double verticalMargin = 20.0;

    /**
     * Current state; it is null until the first setState, and propertyChange reads it to pick the
     * content.
     */
    private LicenseState state;

    /**
     * Dialog that supplies the license model and handles requesting, applying keys, submit mode
     * and packing.
     */
    private LicenseDialog owner;

    /**
     * Assigned through setInputField inside buildInputField; the filter and listeners read this
     * field, not the constructor's local variable.
     */
    private LicenseTextField keyField;

    /**
     * Its children are removed and re-added on every updateDetails call, so it holds no content
     * between rebuilds.
     */
    private JPanel detailsPanel;

    /**
     * Kept separately because its pixel width sets the label column of the compact layout.
     */
    private String licensedToText = Msg.getMsg( "License.Gui.LicensedTo" );

    private ImageIcon warningIcon = GUIUtils.getImageIcon( "warning_14.png" );

    private ImageIcon errorIcon = GUIUtils.getImageIcon( "error_14.png" );

    /**
     * Messages for the connectionerror view, placed in compact rows 1 to 3; activateLink goes in
     * row 4 and labels 5 to 7 in rows 5 to 7.
     */
    private JLabel noConnLabel1 = new JLabel( Msg.getMsg( "License.Gui.NoConn1" ) );

    private JLabel noConnLabel2 = new JLabel( Msg.getMsg( "License.Gui.NoConn2" ) );

    private JLabel noConnLabel3 = new JLabel( Msg.getMsg( "License.Gui.NoConn3" ) );

    private JLabel activateLink;

    private JLabel noConnLabel5 = new JLabel( Msg.getMsg( "License.Gui.NoConn5" ) );

    private JLabel noConnLabel6 = new JLabel( Msg.getMsg( "License.Gui.NoConn6" ) );

    private JLabel noConnLabel7 = new JLabel( Msg.getMsg( "License.Gui.NoConn7" ) );

    /**
     * Its font is the base that other labels and the detail rows derive their fonts from.
     */
    private JLabel licensedToLabel = new JLabel( licensedToText );

    private JLabel licenseeLabel = new JLabel();

    private JLabel additionalInfoLabel = new JLabel();

    /**
     * Always the first child of infoPanel; its text and colour are reset by each branch of
     * updateDetails.
     */
    private JLabel licenseInfoLabel = new JLabel();

    private JLabel versionLabel = new JLabel( Msg.getMsg( "License.Info.Version" ) );

    private JLabel commandLineLabel = new JLabel( Msg.getMsg( "License.Info.isCommandLine" ) );

    private JLabel apiLabel = new JLabel( Msg.getMsg( "License.Info.isAPI" ) );

    private JLabel guiLabel = new JLabel( Msg.getMsg( "License.Info.isGui" ) );

    private JLabel serverLabel = new JLabel( Msg.getMsg( "License.Info.isServer" ) );

    private JLabel domainLabel = new JLabel( Msg.getMsg( "License.Info.Domain" ) );

    /**
     * Caption for hardwareIdArea in the valid-license view.
     */
    private JLabel hardwareIdLabel = new JLabel( Msg.getMsg( "License.Gui.LicensedHWID" ) );

    /**
     * Caption for licenseKeyArea; it is placed top-aligned so it lines up with the first line of a
     * wrapped key.
     */
    private JLabel licenseKeyLabel = new JLabel( Msg.getMsg( "License.Gui.LicensedKey" ) );

    //Extras
    private JLabel extraLabel1 = new JLabel();

    private JLabel extraLabel2 = new JLabel();

    private JLabel extraLabel3 = new JLabel();

    private JLabel extraLabel4 = new JLabel();

    private JLabel extraLabel5 = new JLabel();

    /**
     * Click-to-copy areas; their text is set in updateDetails and copied without newlines.
     */
    private JTextArea hardwareIdArea = new JTextArea();

    private JTextArea licenseKeyArea = new JTextArea();

    private JTextArea domainArea = new JTextArea();

    /**
     * Five columns (margin, label width, gutter, preferred, margin) and nine rows: a margin, seven
     * content rows 1 to 7, and a margin.
     */
    private LayoutManager compactLayout;

    /**
     * Replaces the compact layout only for a valid license, where the label column is sized to its
     * widest label.
     */
    private LayoutManager fullLayout;

    /**
     * Holds licenseInfoLabel, a 5-pixel strut and an optional icon or link on one left-aligned
     * line; it is transparent so the charcoal background shows through.
     */
    private JPanel infoPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );

    // clear the input and request a trial license
    private Runnable createTrialAction = () -> {
        // Clearing the field first runs the filter's remove path, which may switch submit mode off
        // before the state change.
        keyField.setText( "" );
        // Switching to requesting shows the input field again before the owner starts the request.
        setState( LicenseState.requesting );
        owner.requestLicense();
    };

    // compose a mail to sales for upgrading the version
    private Runnable contactSalesAction = () -> {
        // Version, hashed hardware key and local host name are passed in this order as arguments
        // for the upgrade mail template.
        String version = PDFC.getVersion( false, false );
        String hardwareKey = PDFCLicenseChecker.getHashedHardwareKey();
        String hostName = NetworkFunctions.getLocalHostName();
        LicenseErrorDialog.sendMail( owner, "Mail.UpgradeVersion.subject", "Mail.UpgradeVersion.body", true, version,
                               hostName, hardwareKey );
    };

    /**
     * Static, so the looked-up domain is shared by every panel instance once it is resolved.
     */
    private static String publicDomain;

    /**
     * @param owner the parent {@link LicenseDialog}
     */
    public LicensePanel( LicenseDialog owner )
    {
        // The CENTER slot holds either the key field or detailsPanel; propertyChange swaps between
        // them.
        super( new BorderLayout() );
        this.owner = owner;

        // buildInputField also stores the field in this.keyField; the local variable only shadows
        // it here.
        JTextField keyField = buildInputField();
        add( keyField, BorderLayout.CENTER );

        detailsPanel = new JPanel();
        detailsPanel.setBackground( LicenseDialog.charcoal );
        // calculate max column width
        Font f = licensedToLabel.getFont();
        // Label column width is the margin plus the text width; for example, a 90-pixel caption
        // gives 20 + 90 = 110 pixels.
        double licensedWidth =
            horizontalMargin + (double)Toolkit.getDefaultToolkit().getFontMetrics( f ).stringWidth( licensedToLabel.getText() );
        compactLayout =
            new TableLayout( new double[]{ horizontalMargin, licensedWidth, horizontalMargin, FILL_SIZE, horizontalMargin },
                             new double[]{ verticalMargin, FILL_SIZE, FILL_SIZE, FILL_SIZE, FILL_SIZE, FILL_SIZE, FILL_SIZE, FILL_SIZE,
                                           verticalMargin } );

        // Rows 1 to 23 lie between one top margin row and the end. The valid-license view uses 12
        // fixed rows plus one row per detail entry that is shown.
        fullLayout =
            new TableLayout( new double[]{ horizontalMargin, //
                                           FILL_SIZE, horizontalMargin, FILL_SIZE, horizontalMargin },
                             new double[]{ verticalMargin, //
                                           FILL_SIZE, FILL_SIZE, FILL_SIZE, //
                                           FILL_SIZE, FILL_SIZE, FILL_SIZE, //
                                           FILL_SIZE, FILL_SIZE, FILL_SIZE, //
                                           FILL_SIZE, FILL_SIZE, FILL_SIZE, //
                                           FILL_SIZE, FILL_SIZE, FILL_SIZE, //
                                           FILL_SIZE, FILL_SIZE, FILL_SIZE, //
                                           FILL_SIZE, FILL_SIZE, FILL_SIZE, //
                                           FILL_SIZE, FILL_SIZE//
                             } );
        // Starts in the compact layout; updateDetails switches to fullLayout only for a valid
        // license.
        detailsPanel.setLayout( compactLayout );
        noConnLabel1.setForeground( Color.RED );
        // All connection-error messages use 14-point text; only the first is red.
        noConnLabel1.setFont( f.deriveFont( 14.0f ) );
        noConnLabel2.setForeground( Color.WHITE );
        noConnLabel2.setFont( f.deriveFont( 14.0f ) );
        noConnLabel3.setForeground( Color.WHITE );
        noConnLabel3.setFont( f.deriveFont( 14.0f ) );
        // the activate link
        activateLink = ThemedDialog.createLinkWithAction( Msg.getMsg( "License.Gui.ClickHere" ), true, //
                                                          Msg.getMsg( "License.Gui.ManualActivate" ),
                                                          () -> // manual check
                                                          SwingUtilities.invokeLater( //
                                                                                      () -> new LicenseHelpDialog( owner, //
                                                                                                                   Msg.getMsg( "License.Gui.ManualActivate" ),
                                                                                                                   true ).setVisible( true ) ) );
        // The link opens LicenseHelpDialog through invokeLater, so the dialog is built on a later
        // pass of the event thread rather than inside the click handling.
        activateLink.setFont( f.deriveFont( 14.0f ) );
        noConnLabel5.setForeground( Color.WHITE );
        noConnLabel5.setFont( f.deriveFont( 14.0f ) );
        noConnLabel6.setForeground( Color.WHITE );
        noConnLabel6.setFont( f.deriveFont( 14.0f ) );
        noConnLabel7.setForeground( Color.WHITE );
        noConnLabel7.setFont( f.deriveFont( 14.0f ) );
        // various styles

        licensedToLabel.setForeground( Color.WHITE );
        // Captions on the left column use bold 13-point text.
        licensedToLabel.setFont( f.deriveFont( Font.BOLD, 13.0f ) );

        versionLabel.setForeground( Color.WHITE );
        versionLabel.setFont( f.deriveFont( Font.BOLD, 13.0f ) );
        commandLineLabel.setForeground( Color.WHITE );
        commandLineLabel.setFont( f.deriveFont( Font.BOLD, 13.0f ) );
        apiLabel.setForeground( Color.WHITE );
        apiLabel.setFont( f.deriveFont( Font.BOLD, 13.0f ) );
        guiLabel.setForeground( Color.WHITE );
        guiLabel.setFont( f.deriveFont( Font.BOLD, 13.0f ) );
        serverLabel.setForeground( Color.WHITE );
        serverLabel.setFont( f.deriveFont( Font.BOLD, 13.0f ) );
        hardwareIdLabel.setForeground( Color.WHITE );
        hardwareIdLabel.setFont( f.deriveFont( Font.BOLD, 13.0f ) );
        licenseKeyLabel.setForeground( Color.WHITE );
        licenseKeyLabel.setFont( f.deriveFont( Font.BOLD, 13.0f ) );
        domainLabel.setForeground( Color.WHITE );
        domainLabel.setFont( f.deriveFont( Font.BOLD, 13.0f ) );

        licenseeLabel.setForeground( Color.WHITE );
        // The licensee name is the largest text in the view, bold 24-point, with additional info
        // below at 18 points.
        licenseeLabel.setFont( f.deriveFont( Font.BOLD, 24.0f ) );

        additionalInfoLabel.setForeground( Color.WHITE );
        additionalInfoLabel.setFont( f.deriveFont( 18.0f ) );

        licenseInfoLabel.setForeground( Color.WHITE );
        licenseInfoLabel.setFont( f.deriveFont( 13.0f ) );
        // A component name, so the label can be found by name.
        licenseInfoLabel.setName( "lblLicenseInfo" );

        extraLabel1.setForeground( Color.WHITE );
        extraLabel1.setFont( f.deriveFont( 13.0f ) );

        extraLabel2.setForeground( Color.WHITE );
        extraLabel2.setFont( f.deriveFont( 13.0f ) );

        extraLabel3.setForeground( Color.WHITE );
        extraLabel3.setFont( f.deriveFont( 13.0f ) );

        extraLabel4.setForeground( Color.WHITE );
        extraLabel4.setFont( f.deriveFont( 13.0f ) );

        extraLabel5.setForeground( Color.WHITE );
        extraLabel5.setFont( f.deriveFont( 13.0f ) );

        //initialize copy areas. set mouse listener and styles
        setupCopyArea( hardwareIdArea, "Tooltip.License.CopiedHWID" );
        // The hardware id wraps at word boundaries to fit the value column.
        hardwareIdArea.setLineWrap( true );
        hardwareIdArea.setWrapStyleWord( true );
        setupCopyArea( licenseKeyArea, "Tooltip.License.CopiedLicense" );
        // Line wrap stays off because wrapKey already breaks the key into 80-character lines.
        licenseKeyArea.setLineWrap( false );
        setupCopyArea( domainArea, "Tooltip.License.CopiedDomain" );
        // Domain text wraps at any character, since word wrap is not enabled.
        domainArea.setLineWrap( true );

        infoPanel.setOpaque( false );
        // The panel listens to its own state property, so each setState that changes the value
        // rebuilds the content through propertyChange.
        addPropertyChangeListener( "LICENSE_STATE", this );
    }

    /**
     * Makes the area read-only, transparent, white monospaced text with a hand cursor, and
     * attaches a listener that copies on click and shows the message under tooltipKey.
     */
    private void setupCopyArea( JTextArea area, String tooltipKey )
    {
        area.setEditable( false );
        area.setForeground( Color.WHITE );
        area.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 13 ) );
        area.setOpaque( false );
        area.setCursor( new Cursor( Cursor.HAND_CURSOR ) );
        area.setToolTipText( Msg.getMsg( "Tooltip.License.ClickToCopy" ) );
        area.addMouseListener( new CopyOnClickListener( area, tooltipKey ) );
    }

    /**
     * Lazy lookup: the first call asks the provider, and a null result is replaced by "-" and
     * cached, so the provider is queried at most once after a non-null result.
     */
    private static String getPublicDomain()
    {
        if( publicDomain == null )
        {
            publicDomain = CoreSystemStructureProvider.getPublicDomain();
            if( publicDomain == null )
            {
                publicDomain = "-";
            }
        }

        return publicDomain;
    }

    /**
     * @return the state
     */
    public LicenseState getState()
    {
        return state;
    }

    /**
     * @param state the state to set
     */
    public void setState( LicenseState state )
    {
        // The old value is captured before the assignment so listeners receive both states.
        LicenseState old = this.state;
        this.state = state;
        // PropertyChangeSupport skips the event when old and new values are equal and non-null, so
        // setting the same state twice does not rebuild the panel.
        firePropertyChange( "LICENSE_STATE", old, state );
    }

    /**
     * Create a new label with registered base font.
     * 
     * @param text to display
     * @param bold Set true for bold font style, false for plain text.
     * @return JLabel
     */
    private JLabel createLabel( String text, boolean bold )
    {
        JLabel label = new JLabel( text );
        label.setForeground( Color.WHITE );
        Font f = label.getFont();
        // Every label made here is 13-point white text, bold only when requested.
        label.setFont( f.deriveFont( bold ? Font.BOLD : Font.PLAIN, 13.0f ) );
        return label;
    }

    /**
     * Build the input field for the license key.
     * 
     * @return {@link JTextField}
     */
    private JTextField buildInputField()
    {
        // The text field receives this panel, and the instance is stored through setInputField
        // before the rest of the method reads it back.
        setInputField( new LicenseTextField( this ) );
        // The cast requires the field's document to be a PlainDocument.
        PlainDocument doc = (PlainDocument)( getInputField().getDocument() );
        // Every insert, replace and remove now passes through UpperCaseFilter before reaching the
        // document.
        doc.setDocumentFilter( new UpperCaseFilter() );

        doc.addDocumentListener( new DocumentListener()
        {

            @Override
            public void removeUpdate( DocumentEvent e )
            {
                // Submit mode follows whether the trimmed text is non-empty after each removal or
                // insertion.
                owner.setSubmitMode( keyField.getText().trim().length() > 0 );
            }

            @Override
            public void insertUpdate( DocumentEvent e )
            {
                owner.setSubmitMode( keyField.getText().trim().length() > 0 );
            }

            // Attribute changes do not alter the text, so submit mode is left unchanged.
            @Override
            public void changedUpdate( DocumentEvent e )
            {
            }
        } );
        // Pressing Enter starts the request first and then moves to the requesting state.
        getInputField().addActionListener( event -> {
            owner.requestLicense();
            setState( LicenseState.requesting );
        } );
        // 20-point text with 10-pixel insets on all sides; the UI cast requires the field to use
        // PDFCTextFieldUI.
        getInputField().setFont( getInputField().getFont().deriveFont( 20.0f ) );
        ( (PDFCTextFieldUI)getInputField().getUI() ).setInsets( new Insets( 10, 10, 10, 10 ) );
        return getInputField();
    }

    /**
     * Read the license states from {@link LicenseModel} and set the labels.
     * 
     * @param model the loaded model.
     */
    private void updateDetails( LicenseModel model )
    {
        // Every call starts from an empty details panel, compact layout and no border, with
        // infoPanel reset to the info label and a 5-pixel strut.
        detailsPanel.removeAll();
        infoPanel.removeAll();
        detailsPanel.setLayout( compactLayout );
        detailsPanel.setBorder( null );
        infoPanel.add( licenseInfoLabel );
        infoPanel.add( Box.createHorizontalStrut( 5 ) );
        // A missing model switches to invalidEntry, which through propertyChange replaces the
        // details panel with the input field.
        if( model == null )
        {
            setState( LicenseState.invalidEntry );
            return;
        }

        // The connection-error state is checked before the model's validity, so even a valid model
        // shows the error view in that state.
        if( state == LicenseState.connectionerror )
        {
            // no connection with license server
            JPanel innerPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 5, 0 ) );
            innerPanel.setOpaque( false );
            innerPanel.add( new JLabel( errorIcon ) );
            detailsPanel.add( innerPanel, "1,1,1,1" );
            detailsPanel.add( noConnLabel1, "2,1,3,1" );
            detailsPanel.add( noConnLabel2, "2,2,3,2" );
            detailsPanel.add( noConnLabel3, "2,3,3,3" );
            detailsPanel.add( activateLink, "2,4,3,4" );
            detailsPanel.add( noConnLabel5, "2,5,3,5" );
            detailsPanel.add( noConnLabel6, "2,6,3,6" );
            detailsPanel.add( noConnLabel7, "2,7,3,7" );
        }
        else if( model.isValid() )
        {
            // Bottom padding of verticalMargin, 20 pixels, is added only in this branch.
            detailsPanel.setBorder( BorderFactory.createEmptyBorder( 0, 0, (int)verticalMargin, 0 ) );
            // The first active entry of the license list supplies the detail rows below.
            LicenseEntry entry = PDFCLicenseChecker.getLicenseList().stream().filter( e -> e.isActive() ).findFirst().get();
            detailsPanel.setLayout( fullLayout );

            // add labels
            int y = 1;
            // The caption goes to column 1 and the licensee to column 3 of the same row; y has
            // already advanced, hence y - 1.
            detailsPanel.add( licensedToLabel, "1," + y++ );
            licenseeLabel.setText( getLicenseModel().getLicensee() );
            detailsPanel.add( licenseeLabel, "3," + ( y - 1 ) );

            additionalInfoLabel.setText( getLicenseModel().getAdditionalInfo() );
            detailsPanel.add( additionalInfoLabel, "3," + y++ );

            licenseInfoLabel.setText( getLicenseModel().getLicenseInfoText() );
            licenseInfoLabel.setForeground( Color.WHITE );
            detailsPanel.add( infoPanel, "3," + y++ );
            // A warning icon follows the info text when fewer than 31 days are left; for example,
            // 30 days shows it and 31 days does not.
            if( getLicenseModel().getDaysLeft() < 31 )
            {
                infoPanel.add( new JLabel( warningIcon ) );
            }

            // An empty spacer label in row 4 and a separator spanning columns 1 to 3 in row 5; y
            // then reaches 6.
            detailsPanel.add( new JLabel( "  " ), "1," + ( y++ ) );
            detailsPanel.add( createSeparator(), "1," + y + ",3," + y++ );

            // Detail rows continue from y, which is 6 at this point.
            int i = y;
            Font f = licensedToLabel.getFont();
            // Details whose displayed value equals the hardware hash, licensee or additional info
            // are skipped because those values already appear elsewhere in this view.
            Set<String> entriesToSkip = new HashSet<>();
            entriesToSkip.add( model.getHardwareHash() );
            entriesToSkip.add( model.getLicensee() );
            entriesToSkip.add( model.getAdditionalInfo() );
            entriesToSkip.add( model.getHardwareHash() );
            for( LocalizedKey localizedKey : entry.getDetails() )
            {
                if( entriesToSkip.contains( localizedKey.getDisplayName() ) )
                {
                    continue;
                }
                // Each remaining detail gets one row: its key with a colon in column 1, bold, and
                // its displayed value in column 3, plain.
                JLabel keyLabel = new JLabel( localizedKey.getKey() + ":" );
                keyLabel.setForeground( Color.WHITE );
                keyLabel.setFont( f.deriveFont( Font.BOLD, 13.0f ) );
                detailsPanel.add( keyLabel, "1," + ( i ) );
                JLabel detailLabel = new JLabel( localizedKey.getDisplayName() );
                detailLabel.setForeground( Color.WHITE );
                detailLabel.setFont( f.deriveFont( Font.PLAIN, 13.0f ) );
                detailsPanel.add( detailLabel, "3," + ( i++ ) );
            }

            // After the details come a separator, a spacer, the hardware id, a spacer, the license
            // key, a separator and the public domain, seven rows in all.
            detailsPanel.add( createSeparator(), "1," + i + ",3," + i++ );
            detailsPanel.add( new JLabel( "  " ), "1," + ( i++ ) );

            //Add hardwareId
            detailsPanel.add( hardwareIdLabel, "1," + ( i ) );
            // The panel shows the checker's current hashed key rather than the model's stored
            // hash; "-" is shown when there is none.
            String hardwareHash = PDFCLicenseChecker.getHashedHardwareKey();
            hardwareIdArea.setText( hardwareHash != null ? hardwareHash : "-" );
            detailsPanel.add( hardwareIdArea, "3," + ( i++ ) );

            detailsPanel.add( new JLabel( "  " ), "1," + ( i++ ) );

            //Add license key
            detailsPanel.add( licenseKeyLabel, "1," + ( i ) + ",l,t" );
            // The caption above is top-left aligned so it stays beside the first line of a key
            // that wrapKey split into several lines.
            licenseKeyArea.setText( wrapKey( getLicenseModel().getKey() ) );
            detailsPanel.add( licenseKeyArea, "3," + ( i++ ) );

            detailsPanel.add( createSeparator(), "1," + i + ",3," + i++ );

            //add public domain
            detailsPanel.add( domainLabel, "1," + ( i ) + ",l,t" );
            // The cached domain, or "-" when the provider had none.
            domainArea.setText( getPublicDomain() );
            detailsPanel.add( domainArea, "3," + ( i++ ) );
        }
        else if( model.isBetaExpired() )
        {
            // Beta expiry uses the same first two rows as the valid view, but stays in the compact
            // layout.
            int y = 1;
            detailsPanel.add( licensedToLabel, "1," + y++ );
            licenseeLabel.setText( getLicenseModel().getLicensee() );
            detailsPanel.add( licenseeLabel, "3," + ( y - 1 ) );

            additionalInfoLabel.setText( getLicenseModel().getAdditionalInfo() );

            detailsPanel.add( additionalInfoLabel, "3," + y++ );

            // The info text is replaced by a fixed red message, and a link is appended after it
            // inside infoPanel.
            licenseInfoLabel.setText( Msg.getMsg( "License.BetaExpiredNoLink" ) );
            licenseInfoLabel.setForeground( Color.RED );
            detailsPanel.add( infoPanel, "3," + y );

            // LEADING text position places the link text before the error icon set below, matching
            // the font of the info label.
            JLabel http = ThemedDialog.createLink( "www.vendor.example", true, //
                                                   Msg.getMsg( "License.VendorWebsite" ) + " " );
            http.setFont( licenseInfoLabel.getFont() );
            http.setHorizontalTextPosition( SwingConstants.LEADING );
            http.setIcon( errorIcon );
            infoPanel.add( http );
        }
        else if( model.isExpired() )
        {
            // Expired licenses show the licensee and the model's info text in red, followed by the
            // error icon.
            int y = 1;
            detailsPanel.add( licensedToLabel, "1," + y++ );
            licenseeLabel.setText( getLicenseModel().getLicensee() );
            detailsPanel.add( licenseeLabel, "3," + ( y - 1 ) );

            additionalInfoLabel.setText( getLicenseModel().getAdditionalInfo() );

            detailsPanel.add( additionalInfoLabel, "3," + y++ );

            licenseInfoLabel.setText( getLicenseModel().getLicenseInfoText() );
            licenseInfoLabel.setForeground( Color.RED );
            detailsPanel.add( infoPanel, "3," + y );
            infoPanel.add( new JLabel( errorIcon ) );
        }
        else if( model.isPerpetual() && !model.isSufficientMajorVersion() )
        {
            // show the perpetual license and ask for a new license e.g. if only 1.1 is license and version 2 started.

            int y = 1;
            // Same header rows as the expired view, plus a line in row 4 offering a trial or
            // contacting sales.
            detailsPanel.add( licensedToLabel, "1," + y++ );
            licenseeLabel.setText( getLicenseModel().getLicensee() );
            detailsPanel.add( licenseeLabel, "3," + ( y - 1 ) );

            additionalInfoLabel.setText( getLicenseModel().getAdditionalInfo() );

            detailsPanel.add( additionalInfoLabel, "3," + y++ );

            licenseInfoLabel.setText( getLicenseModel().getLicenseInfoText() );
            licenseInfoLabel.setForeground( Color.RED );
            // The icon is added before infoPanel is placed; both orders give the same content.
            infoPanel.add( new JLabel( errorIcon ) );
            detailsPanel.add( infoPanel, "3," + y );

            // add create trial and contact sales links
            JLabel detailsLabel = createLabel( Msg.getMsg( "License.Gui.ToContinue" ) + " ", false );

            // The link runs createTrialAction, which clears the field and moves to the requesting
            // state.
            JLabel createTrial = //
                ThemedDialog.createLinkWithAction( Msg.getMsg( "License.Gui.CreateTrial" ), true, //
                                                   Msg.getMsg( "License.Gui.CreateTrial.tooltip" ), createTrialAction );

            JLabel orLabel = createLabel( " " + Msg.getMsg( "License.Gui.Or" ) + " ", false );

            // This link runs contactSalesAction, which opens the upgrade mail prefilled with
            // version, host and hardware key.
            JLabel contact = ThemedDialog.createLinkWithAction( Msg.getMsg( "License.Gui.ContactSales" ),
                                                                true, //
                                                                Msg.getMsg( "License.Gui.ContactSales.tooltip" ), contactSalesAction );

            JPanel labelPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
            // A 16-pixel top gap separates the offer line from the info text in row 3.
            labelPanel.setBorder( BorderFactory.createEmptyBorder( 16, 0, 0, 0 ) );
            labelPanel.setOpaque( false );

            labelPanel.add( detailsLabel );
            labelPanel.add( createTrial );
            labelPanel.add( orLabel );
            labelPanel.add( contact );
            // Row 4 of the compact layout, spanning only the value column.
            detailsPanel.add( labelPanel, "3,4" );
        }
        else
        {
            // Any other model, such as an invalid one, falls back to the input field through the
            // invalidEntry state.
            setState( LicenseState.invalidEntry );
        }
    }

    /**
     * Create a {@link JPanel} that holds the separator. The separator will get small gaps above and below.
     * 
     * @return the created component
     */
    private JComponent createSeparator()
    {
        // A charcoal and dim-grey line inside a transparent panel, so only the line itself is
        // visible.
        JSeparator sep = new JSeparator( SwingConstants.HORIZONTAL );
        sep.setForeground( LicenseDialog.charcoal );
        sep.setBackground( LicenseDialog.dimGrey );

        JPanel sepPanel = new JPanel( new BorderLayout() );
        // The gap is half the preferred height of a caption label; for example, a 16-pixel label
        // gives 8 pixels above and 8 below.
        final int off = ( serverLabel.getPreferredSize().height / 2 );
        sepPanel.setBorder( BorderFactory.createEmptyBorder( off, 0, off, 0 ) );
        sepPanel.add( sep, BorderLayout.CENTER );
        sepPanel.setOpaque( false );
        return sepPanel;
    }

    /**
     * Strips all line breaks and rebuilds the key as lines of 80 characters.
     */
    private String wrapKey( String licenseKey )
    {
        if( licenseKey.contains( "\n" ) || licenseKey.contains( "\r" ) )
        {
            licenseKey = licenseKey.replace( "\n", "" ).replace( "\r", "" );
        }
        int size = 80;
        String out = "";
        int i = 0;
        // The loop adds a full line while another full line still fits. For 200 characters it
        // emits 0–80 and 80–160, then the tail 160–200. For exactly 160 characters it emits 0–80
        // once and the tail 80–160, so no empty last line appears.
        for( ; ( i + 1 ) * size < licenseKey.length(); i++ )
        {
            out += licenseKey.substring( i * size, ( i + 1 ) * size ) + "\n";
        }
        out += licenseKey.substring( i * size, licenseKey.length() );
        return out;
    }

    @Override
    public void propertyChange( PropertyChangeEvent evt )
    {
        // Enum values are compared by identity, so a repeated state does not rebuild the panel.
        if( evt.getOldValue() == evt.getNewValue() )
            return;

        // Content is rebuilt from scratch: detailsPanel for states that show a license or an
        // error, and the re-enabled input field for the empty, requesting and invalidEntry states.
        removeAll();
        if( state != LicenseState.empty && state != LicenseState.requesting && state != LicenseState.invalidEntry )
        {
            add( detailsPanel, BorderLayout.CENTER );
            // updateDetails may call setState again; that nested call replaces detailsPanel with
            // the input field before this method continues.
            updateDetails( getLicenseModel() );
        }
        else
        {
            add( getInputField(), BorderLayout.CENTER );
            getInputField().setEnabled( true );
        }
        if( state != LicenseState.empty )
        {
            // submitting stays disabled unless the panel is empty
            owner.setSubmitMode( false );
        }
        // Repaints the input field synchronously rather than waiting for the queued repaint.
        getInputField().paintImmediately( 0, 0, getInputField().getSize().width,
                                          getInputField().getSize().height );
        // The dialog is packed to the new content, then its bounds are moved back into the visible
        // screen area and applied.
        owner.pack();
        revalidate();
        repaint();
        Rectangle bounds = owner.getBounds();
        GUIUtils.ensureBoundsInVisibleArea( owner, bounds );
        owner.setBounds( bounds );
    }

    /**
     * Read from the owner on each call, so the details always reflect the dialog's current model.
     */
    LicenseModel getLicenseModel()
    {
        return owner.getLicenseModel();
    }

    /**
     * @return the keyField
     */
    public LicenseTextField getInputField()
    {
        return keyField;
    }

    /**
     * @param keyField the keyField to set
     */
    public void setInputField( LicenseTextField keyField )
    {
        // Only stores the reference; adding the field to the panel and attaching the filter and
        // listeners happen in buildInputField.
        this.keyField = keyField;
    }

    /**
     * A {@link DocumentFilter} that accepts only letters and converts all letters to upper case.
     *
     */
    private final class UpperCaseFilter extends DocumentFilter
    {

        /**
         * Return the string with only {@link Character}s that are upper case letters.
         * 
         * @param input the string to filter
         * @return the filtered string
         */
        private String toUpperLetters( String input )
        {
            // Letters are kept and upper-cased, and everything else is dropped; for example,
            // "ab-12c" becomes "ABC".
            StringBuilder sb = new StringBuilder();
            for( int i = 0; i < input.length(); i++ )
            {
                if( Character.isAlphabetic( input.charAt( i ) ) )
                {
                    sb.append( Character.toUpperCase( input.charAt( i ) ) );
                }
            }
            return sb.toString();
        }

        @Override
        public void insertString( DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr )
                throws BadLocationException
        {

            // Typed or inserted text is filtered before it reaches the document.
            string = toUpperLetters( string );

            Document doc = fb.getDocument();
            StringBuilder sb = new StringBuilder();
            sb.append( doc.getText( 0, doc.getLength() ) );
            sb.insert( offset, string );

            // The filtered string is inserted at the original offset.
            super.insertString( fb, offset, string, attr );
        }

        @Override
        public void replace( DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs )
                throws BadLocationException
        {

            // Records whether the field was empty before the change, so submit mode is switched on
            // only on the empty-to-filled transition.
            boolean submit = !keyField.getText().isEmpty();

            // Text over 100 characters, such as a pasted license file, is not inserted; it goes
            // unfiltered to the owner, and only a failure writes "INVALID" over the replaced
            // range.
            if( text.length() > 100 ) // if the key is too long
            {
                try
                {
                    owner.applyLicenseKey( text );
                }
                catch( Exception e )
                {
                    // paste a too long string
                    Startup.LOGGER_GUI.error( e );
                    super.replace( fb, offset, length, "INVALID", attrs ); // set to invalid
                }
            }
            else
            {
                // Shorter text, including ordinary typing, which reaches this method through
                // replace, is filtered to upper-case letters.
                text = toUpperLetters( text );

                Document doc = fb.getDocument();
                StringBuilder sb = new StringBuilder();
                sb.append( doc.getText( 0, doc.getLength() ) );
                sb.replace( offset, offset + length, text );

                super.replace( fb, offset, length, text, attrs );
                if( !submit )
                    owner.setSubmitMode( true );
            }
        }

        @Override
        public void remove( DocumentFilter.FilterBypass fb, int offset, int length ) throws BadLocationException
        {

            // Records whether the field had text, so submit mode is switched off only when a
            // removal empties the field.
            boolean deactivate = keyField.getText().length() > 0;

            Document doc = fb.getDocument();
            StringBuilder sb = new StringBuilder();
            sb.append( doc.getText( 0, doc.getLength() ) );
            sb.delete( offset, offset + length );

            super.remove( fb, offset, length );
            if( deactivate && keyField.getText().length() == 0 )
                owner.setSubmitMode( false );
        }
    }

    /**
     * Copy the text of the component to the clipboard when it is clicked and shows a TooltipPopup with provided text.
     * 
     */
    private final class CopyOnClickListener extends MouseAdapter
    {
        /**
         * Text component whose whole text is copied on each click.
         */
        private JTextComponent component;

        /**
         * Message key for the popup that confirms the copy.
         */
        private String tooltipKey;

        /**
         * @param component -component to copy the text from
         * @param tooltipKey -the key for Tooltip message
         */
        public CopyOnClickListener( JTextComponent component, String tooltipKey )
        {
            this.component = component;
            this.tooltipKey = tooltipKey;
        }

        /*
         * (non-Javadoc)
         * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseClicked( MouseEvent e )
        {
            //copy to clipboard
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents( new StringSelection( component.getText().replace( "\n", "" ) ),
                                                                          ( clipboard, transferable ) -> {
                                                                              // do nothing
                                                                          } );
            // The copied text above has its newlines removed, so a wrapped license key is copied
            // as one string. The confirmation popup appears 20 pixels right of the area's left
            // edge and 15 pixels above its bottom.
            Point p = component.getLocationOnScreen();
            p.y += component.getHeight() - 15;
            p.x += 20;
            //show tooltip
            TooltipPopup.getInstance().show( p.x, p.y, component, Msg.getMsg( tooltipKey ) );
            super.mouseClicked( e );
        }
    }

}
