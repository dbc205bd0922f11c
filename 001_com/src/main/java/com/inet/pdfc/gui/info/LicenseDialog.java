package com.inet.pdfc.gui.info;

import com.inet.pdfc.PDFC;
import com.inet.pdfc.PDFCLicenseResponse;
import com.inet.pdfc.LicenseInfo;
import com.inet.pdfc.LicenseChecker;
import com.inet.pdfc.config.Repository;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.gui.AnimatedFrame;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.GuiUtils;
import com.inet.pdfc.gui.ShapedDialog;
import com.inet.pdfc.gui.SupportDialog;
import com.inet.pdfc.gui.util.SystemInfo;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.ui.PDFCButtonUI;
import com.inet.pdfc.util.RsaUtils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Locale;
import java.util.prefs.BackingStoreException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * License status dialog showing current status and activation options.
 */
public class LicenseDialog extends ShapedDialog {

    /**
     * The license state changed.
     */
    public static final String PROPERTY_LICENSE_STATE = "LICENSE_STATE";

    /**
     * Version string.
     */
    public static final String VERSION = "3.1.77";

    /**
     * A cautionary message on copyright law shown in the dialog.
     */
    public static final String COPYRIGHT_WARNING =
                    "<html>Warning: This computer program is protected by copyright law and international treaties. Unauthorized reproduction or distribution of <br>this program, or any portion of it, may result in severe civil and criminal penalties, and will be prosecuted under the maximum extent <br>possible under law.</html>";

    /**
     * The copyright year.
     */
    public static final int COPYRIGHT_YEAR = 2014;

    /**
     * A statement of ownership that identifies legal rights attached to the software.
     */
    public static final String COPYRIGHT_NOTICE =
                    String.format("© %s Sample Software GmbH, Sampletown. All rights reserved", COPYRIGHT_YEAR);

    /**
     * Current {@link LicenseInfo}.
     */
    private LicenseInfo license;

    /**
     * Allows entering a license key.
     */
    LicenseInfoPanel keyField;

    /**
     * True if the action button shows "Cancel" because no valid license is present.
     */
    private boolean cancelOnly;

    /**
     * Button used to continue or to abort this dialog.
     */
    private JButton actionButton;

    /**
     * Text of {@link #actionButton} shown in non-submit mode.
     */
    private String actionButtonText;

    /**
     * "Change license..."
     */
    private JLabel changeLicenseLabel;

    /**
     * Create the Screen
     *
     * @param parent of this {@link Dialog}.
     * @param license current {@link LicenseInfo} to present. If <code>null</code> a license is fetched.
     */
    LicenseDialog( AnimatedFrame parent, LicenseInfo license )
    {
        super( parent, null, true );

        // Modal dialog prohibits the use of the application until the user takes some action and dismisses the dialog.
        setModalityType( ModalityType.APPLICATION_MODAL );

        if( license == null || license.getState() == 82 )
        {
            cancelOnly = true;
            fetchLicense();
            license = createLicense();
            license.setState( 47 );
        }
        else
        {
            // The state is saved before checkLicense and written back after it. Whatever the check
            // leaves in the state is discarded, and only its boolean result decides cancelOnly.
            int state = license.getState();
            cancelOnly = !LicenseChecker.getInstance().checkLicense( license );
            license.setState( state );
            if( state != 11 )
            {
                // Only licenses whose incoming state is not 11 are validated. A failing one gets
                // the problem dialog.
                reportInvalidLicense( license );
            }
        }

        setLicense( license ); // Use our license that will receive the updated state.

        // Must happen before the dialog becomes displayable, so before pack or setVisible.
        this.setUndecorated( true );
        initContent();

        // In the non-cancel case the button keeps its "Close" text from createCloseButton.
        // actionButtonText only takes effect when setSubmitMode(false) restores it.
        if( cancelOnly )
        {
            // changeLicenseLabel and actionButton exist only after initContent, so this block must
            // stay after it.
            this.changeLicenseLabel.setEnabled( false );
            actionButtonText = Messages.getMsg( "License.Gui.Cancel" );
            actionButton.setText( actionButtonText );
        }
        else
        {
            actionButtonText = Messages.getMsg( "License.Gui.Continue" );
        }

        this.initListeners();

        // Fired before the listener below is added, so that listener never sees the initial state.
        // A null old value always lets the event through.
        firePropertyChange( PROPERTY_LICENSE_STATE, null, license.getState() );
        this.addPropertyChangeListener( PROPERTY_LICENSE_STATE, new PropertyChangeListener()
        {
            @Override
            public void propertyChange( PropertyChangeEvent event )
            {
                Integer newValue = (Integer)event.getNewValue();
                // once activated, the cancel button becomes a continue button
                if( newValue != null
                                && (newValue == 74
                                || newValue == 99)
                                && cancelOnly )
                {
                    actionButtonText = Messages.getMsg( "License.Gui.Continue" );
                    actionButton.setText( actionButtonText );
                }
            }
        } );
    }

    /**
     * @return a new instance of {@link LicenseInfo} to track the state.
     */
    protected LicenseInfo createLicense()
    {
        return new LicenseInfo();
    }

    /**
     * Fetch a license asynchronously.
     */
    void fetchLicense()
    {
        new SwingWorker()
        {
            /**
             * If an exception occurred.
             */
            private IOException ioException = null;

            /**
             * @return either an activated license or <code>null</code> if no license was found.
             */
            protected PDFCLicenseResponse requestLicense() throws Exception
            {
                // keyField may still be null during the constructor's first fetch, which starts
                // before initContent. That fetch then skips the manual key.
                try
                {
                    // check if the user entered a key manually
                    if( keyField != null && keyField.getLicenseField().getText().length() > 0 )
                    {
                        return LicenseChecker.activateLicense( keyField.getLicenseField().getText() );
                    }

                    // use internal storage otherwise to find the best license to use
                    LicenseInfo license = LicenseChecker.getInstance().findBestLicense();
                    // A stored license in any state other than 82 or 61 ends the fetch with null.
                    // done() then sets state 15, the same as when nothing is found.
                    if( license != null && license.getState() != 82
                                    && license.getState() != 61 )
                    {
                        return null;
                    }

                    // no usable stored license, request a new one
                    return LicenseChecker.requestTrialActivation();
                }
                catch( IOException e )
                {
                    // Only I/O errors are kept for done(). Any other exception reaches done()
                    // through get() and ends in state 15 with a stack trace.
                    ioException = e;
                    return null;
                }
            }

            @Override
            protected void done()
            {
                try
                {
                    // get() does not block here because done() runs after the background work has
                    // finished. It also makes the ioException written by the worker visible.
                    PDFCLicenseResponse activation = (PDFCLicenseResponse)get();
                    if( activation == null )
                    {
                        if( ioException == null ) // no response and no error
                        {
                            setLicenseState( 15 );
                        }
                        else // no response due to an I/O error
                        {
                            setLicenseState( -53 );
                        }
                        return; // done
                    }
                    String checksumLicense = activation.getLicenseKeyEncrypted();
                    if( checksumLicense == null )
                    {
                        // A response without an encrypted key is treated like no response at all.
                        setLicenseState( 15 );
                        return; // done
                    }
                    // we found a license from the server
                    applyLicenseKey( checksumLicense );
                    return; // done
                }
                catch( Exception e )
                {
                    setLicenseState( 15 );
                    e.printStackTrace();
                }
                finally
                {
                    // Runs on every path, including the early returns above.
                    repaint();
                }
            }

            @Override
            protected Object doInBackground() throws Exception
            {
                return requestLicense();
            }
        }.execute();
    }

    /**
     * Apply a finally fetched license to the current state.
     *
     * @param checksumLicense the encrypted license key
     */
    void applyLicenseKey( String checksumLicense ) throws Exception
    {

        String licenseKey = RsaUtils.rsaClientDecrypt( checksumLicense );

        // decrypt the license and apply the state
        this.license = LicenseChecker.getInstance().decodeLicense( licenseKey, this.getLicense() );
        boolean scopeMismatch = false;

        // store the license for these states; a false result means a scope mismatch
        int licenseState = this.getLicense().getState();
        // Only states 99 and 82 are stored. 82 is not a failure state below, so it continues to 74
        // and then 99.
        if( licenseState == 99
                        || licenseState == 82 )
        {
            try
            {
                // A false result from storeLicense only produces the wrong-scope dialog after the
                // delay. The activation itself still proceeds.
                scopeMismatch = !LicenseChecker.getInstance()
                                .storeLicense( checksumLicense, this.license.getLicenseType(), this.license.getVersion() );
            }
            catch( BackingStoreException e )
            {
                throw new DiffGroupImpl.LicenseException( Messages.getMsg( "License.FailedToWrite", e.getMessage() ) );
            }
        }

        // failure states
        if( licenseState == 15 || licenseState == 66
                        || licenseState == 61
                        || licenseState == -12 )
        {
            if( licenseState == 15 ) // invalid license key
            {
                reportInvalidLicense( this.getLicense() );
            }
            this.firePropertyChange( LicenseDialog.PROPERTY_LICENSE_STATE, null, licenseState );
            return;
        }

        // success: show the activation state, then the final state after a short delay
        final boolean scopeMismatchFinal = scopeMismatch;
        // The activation state is set on the caller's thread before the delay thread starts.
        setLicenseState( 74 );
        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                synchronized( this )
                {
                    try
                    {
                        // Nothing notifies this monitor, so the wait only acts as a delay of about
                        // 2000 ms. An interrupt prints the trace and moves on to the final state
                        // at once.
                        this.wait( 2000 );
                    }
                    catch( InterruptedException e )
                    {
                        e.printStackTrace();
                    }
                    // This runs on the delay thread, not on the thread that set 74. Listeners of
                    // PROPERTY_LICENSE_STATE receive the event there.
                    setLicenseState( 99 );

                    if( scopeMismatchFinal )
                    {
                        ErrorDialog errorDialog = new ErrorDialog( LicenseDialog.this.getOwner(), //
                                        Messages.getMsg( "License.WrongScope.Title" ), //
                                        Messages.getMsg( "License.WrongScope.Body" ), //
                                        null, //
                                        1 );
                        errorDialog.setVisible( true );
                    }
                }
            }
        } ).start();
    }

    /**
     * Shows a problem message if the license is not valid.
     *
     * @param license to be checked.
     */
    private void reportInvalidLicense( final LicenseInfo license )
    {
        // The dialog is queued with invokeLater, so the caller, such as the constructor, finishes
        // first. The dialog is owned by this dialog.
        if( !LicenseChecker.getInstance().validateLicense( license ) )
        {
            SwingUtilities.invokeLater( new Runnable()
            {
                @Override
                public void run()
                {
                    ErrorDialog errorDialog = new ErrorDialog( LicenseDialog.this, //
                                    Messages.getMsg( "License.Gui.Problem.Title" ), //
                                    Messages.getMsg( "License.Gui.Problem.Message" ), //
                                    null, //
                                    0 );
                    errorDialog.setVisible( true );
                }
            } );
        }
    }

    /**
     * Initialize the components.
     */
    private void initContent()
    {
        JPanel content = new JPanel( new BorderLayout() );
        content.setOpaque( false );

        content.add( this.createHeaderPanel(), BorderLayout.NORTH );
        content.add( this.createContentPanel(), BorderLayout.CENTER );

        super.addContent( content );
        this.setResizable( false );
    }

    /**
     * Upper section of the dialog.
     *
     * @return a {@link JComponent}.
     */
    private JComponent createHeaderPanel()
    {
        // build an html label with the version and the Java runtime it is running on
        String labeltext = "<html>" + "<b>" + PDFC.getVersion( true, true ) + "</b> ";
        labeltext += Messages.getMsg( "system.info.runningOn",
                                      new SystemInfo().getValue( SystemInfo.InfoKey.javaVersion ) );

        JLabel versionInfo = new JLabel( labeltext );
        versionInfo.setForeground( dimGray );
        // Only the size changes; family and style are kept.
        versionInfo.setFont( versionInfo.getFont().deriveFont( 12f ) );
        versionInfo.setOpaque( false );

        JLabel logoImage = new JLabel( GuiUtils.getImageIcon( "titlePDFC.png" ) );
        logoImage.setBorder( new EmptyBorder( 0, 0, 4, 0 ) );
        logoImage.setOpaque( false );

        JPanel infoPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 5, 0 ) );
        infoPanel.setBorder( new EmptyBorder( 10, 20, 0, 0 ) );
        infoPanel.setOpaque( false );
        infoPanel.add( logoImage );
        infoPanel.add( versionInfo );

        return infoPanel;
    }

    /**
     * Create the complete lower part of the dialog.
     *
     * @return a {@link JComponent}.
     */
    private JPanel createContentPanel()
    {
        double fill = TableLayout.FILL;
        double pref = TableLayout.PREFERRED;
        double gap = 20;
        // Seven columns: pref, 20 px, pref, fill, pref, 20 px, pref. Six rows: pref, pref, 40 px,
        // pref, 10 px, pref. The fill column pushes the change and buy links to the right edge.
        JPanel panel = new JPanel( new TableLayout( new double[]{pref, gap, pref, fill, pref, gap, pref},
                                                    new double[]{pref, pref, 40, pref, 10, pref} ) );
        panel.setOpaque( false );
        panel.setBorder( BorderFactory.createEmptyBorder( 30, 60, 10, 60 ) );

        keyField = new LicenseInfoPanel( this );
        // Spans columns 0 to 6 of row 0 and fills the width.
        panel.add( keyField, "0,0,6,0,f,c" );

        panel.add( this.createLinkWithAction( Messages.getMsg( "License.Gui.GetSupport" ), //
                                              true, //
                                              Messages.getMsg( "License.Gui.ContactSupport" ), //
                                              new Runnable()
                                              {
                                                  @Override
                                                  public void run()
                                                  {
                                                      // show the dialog for contacting support

                                                      SwingUtilities.invokeLater( new Runnable()
                                                      {
                                                          @Override
                                                          public void run()
                                                          {
                                                              SupportDialog supportDialog = new SupportDialog( LicenseDialog.this, //
                                                                              Messages.getMsg( "License.Gui.ContactSupport" ), //
                                                                              true );
                                                              // The key typed so far is passed on. It may be
                                                              // empty.
                                                              supportDialog.setActivationKey( keyField.getLicenseField().getText() );
                                                              supportDialog.setVisible( true );
                                                          }

                                                      } );

                                                  }
                                              } ), //
                        "0,1,l,c" );
        panel.add( this.createLink( Messages.getMsg( "License.Gui.VendorWebsite" ), //
                                    true, //
                                    "http://www.vendor.example/products/pdf-content-comparer" ), //
                        "2,1,l,c" );

        changeLicenseLabel = this.createLinkWithAction( Messages.getMsg( "License.Gui.ChangeLicense" ), //
                                                        true, //
                                                        Messages.getMsg( "License.Gui.ChangeLicense.tooltip" ), //
                                                        new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                // Entering state 11 disables this link and, if a key
                                                                // was typed, turns the button into Submit.
                                                                setLicenseState( 11 );
                                                            }
                                                        } );
        changeLicenseLabel.setName( "lblChangeLicense" );
        panel.add( changeLicenseLabel, //
                        "4,1,r,c" );
        String buyURL = "https://www.vendor.example/products/pdf-content-comparer/purchase";
        // Only the country of the default locale is compared, so any language with country DE gets
        // the second link.
        if( Locale.GERMANY.getCountry().equals( Locale.getDefault().getCountry() ) )
        {
            buyURL = "https://www.vendor.example/products/pdf-content-comparer#licensing";
        }
        panel.add( this.createLink( Messages.getMsg( "License.Gui.Buy" ), true, buyURL ), //
                        "6,1,r,c" );

        panel.add( this.createWarningLabel(), //
                        "0,3,6,3,f,c" );

        // Spans columns 0 to 5 of the last row, leaving column 6 to the button.
        panel.add( this.createCopyrightLabel(), //
                        "0,5,5,5,l,c" );
        actionButton = createCloseButton();
        panel.add( actionButton, //
                        "6,5,r,c" );

        return panel;
    }

    /**
     * Create the lower label for the copyright warning.
     *
     * @return the {@link JLabel} containing the copyright warning. Never <code>null</code>.
     */
    private JLabel createWarningLabel()
    {
        JLabel botLeft = new JLabel( COPYRIGHT_WARNING );
        botLeft.setForeground( dimGray );
        botLeft.setFont( botLeft.getFont().deriveFont( 9f ) );
        return botLeft;
    }

    /**
     * Create the lower label for copyright statements.
     *
     * @return the {@link JLabel} containing the copyright statements. Never <code>null</code>.
     */
    private JLabel createCopyrightLabel()
    {
        JLabel botLeft = new JLabel( COPYRIGHT_NOTICE );
        botLeft.setForeground( dimGray );
        botLeft.setFont( botLeft.getFont().deriveFont( 11f ) );
        return botLeft;
    }

    /**
     * Create the button in the lower right of the dialog.
     *
     * @return the close/trial {@link JButton}.
     */
    private JButton createCloseButton()
    {
        JButton closeButton = new JButton( Messages.getMsg( "License.Gui.Close" ) );

        closeButton.setName( "btnClose" );
        closeButton.setUI( new PDFCButtonUI() );
        closeButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent event )
            {
                onActionButton( event );
            }
        } );
        return closeButton;
    }

    /**
     * Currently registers no listeners.
     */
    private void initListeners()
    {
    }

    /**
     * The action button is pressed.
     *
     * @param event
     *            that accompanies this action.
     */
    private void onActionButton( ActionEvent event )
    {
        // The mode is recognised by comparing the button text with the localized Submit message. A
        // null event always takes the close path.
        if( actionButton.getText().equals( Messages.getMsg( "License.Gui.Submit" ) ) && event != null )
        {
            // submit the entered license key
            this.fetchLicense();
            this.setLicense( new LicenseInfo() );
            this.setLicenseState( 47 );
        }
        else
        {
            // close the dialog
            this.onClose( event );
        }
    }

    /**
     * If the dialog somehow may be closed.
     *
     * @param event
     *            the triggering event, may be <code>null</code>.
     */
    @Override
    protected void onClose( ActionEvent event )
    {
        this.dispose();
    }

    /**
     * Terminates the JVM.
     */
    protected void exitApplication()
    {
        System.exit( 0 );
    }

    /**
     * Show the dialog for the given license.
     *
     * @param licenseInfo the license to show, may be <code>null</code>
     */
    public static void show( LicenseInfo licenseInfo )
    {
        AnimatedFrame mainFrame = Repository.get( AnimatedFrame.class );
        LicenseDialog dialog = new LicenseDialog( mainFrame, licenseInfo );
        // Packing first gives the dialog its size, so it is centred correctly on the owner.
        dialog.pack();
        dialog.setLocationRelativeTo( dialog.getOwner() );
        // The dialog is modal, so this call blocks until it is hidden.
        dialog.setVisible( true );
    }

    /**
     * Set the state of this dialog. A state change is reflected in the UI.
     * <p>
     * You can listen to this value by attaching to {@link #PROPERTY_LICENSE_STATE}.
     *
     * @param licenseState
     *            an {@link LicenseInfo} value.
     */
    public void setLicenseState( int licenseState )
    {
        // The event fires only on a real change. The link and button updates below run on every
        // call.
        if( getLicense().getState() != licenseState )
        {
            int previousLicenseState = getLicense().getState();
            getLicense().setState( licenseState );
            this.firePropertyChange( LicenseDialog.PROPERTY_LICENSE_STATE, previousLicenseState, licenseState );
        }

        // the change link is only enabled outside of these states
        changeLicenseLabel.setEnabled( licenseState != 11
                        && licenseState != 15
                        && licenseState != 47 );

        // State 11 switches to Submit only when a key has been typed. Otherwise the button keeps
        // or restores its stored text.
        if( licenseState == 11 )
        {
            setSubmitMode( this.keyField.getLicenseField().getText().length() > 0 );
        }
        else if( this.actionButtonText != null )
        {
            setSubmitMode( false );
        }
    }

    /**
     * Show the info dialog for the currently installed license.
     */
    public static void showInfoDialog()
    {
        LicenseChecker licenseChecker = LicenseChecker.getInstance();
        // A null result is accepted. The constructor then starts a fetch.
        LicenseInfo license = licenseChecker.findBestLicense();

        LicenseDialog.show( license );
    }

    /**
     * Get the license on which we are working.
     *
     * @return the license
     */
    LicenseInfo getLicense()
    {
        return license;
    }

    /**
     * Set the license.
     *
     * @param license the license to set
     */
    void setLicense( LicenseInfo license )
    {
        this.license = license;
    }

    /**
     * Switch the button
     *
     * @param submitMode if <code>true</code> the "Submit" button is shown. If <code>false</code> the button is either "Close" or "Continue".
     */
    void setSubmitMode( boolean submitMode )
    {
        if( submitMode )
        {
            // The text shown right before the switch is saved as the restore text. Switching into
            // submit mode twice in a row saves the Submit text itself.
            actionButtonText = actionButton.getText();
            actionButton.setText( Messages.getMsg( "License.Gui.Submit" ) );
        }
        else
        {
            actionButton.setText( actionButtonText );
        }
    }
}
