package com.inet.pdfc.gui.info;

import com.inet.pdfc.LicenseModel;
import com.inet.pdfc.PDFC;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.pdfc.Startup;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.MainWindow;
import com.inet.pdfc.gui.ThemedDialog;
import com.inet.pdfc.gui.info.LicensePanel.LicenseState;
import com.inet.pdfc.gui.util.SystemInfo;
import com.inet.pdfc.gui.util.SystemInfo.InfoKey;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.ui.PDFCButtonUI;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.ProductLogoProvider;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * Dialog to handle the license of the application. It displays the current license status and allow to enter a new
 * license key or request a trial license. It also displays the main system informations.
 */
public class LicenseDialog extends ThemedDialog {

    private static final String COPYRIGHT_TEXT = String.format("© %s Example Corp, Sample City, Exampleland. All rights reserved", Integer.toString(2024));

    private LicenseModel licenseModel;

    // panel to display the license status
    private LicensePanel statusPanel;

    /**
     * True either when the stored hardware hash does not match this machine, or when there is no
     * usable license. While true, the button offers only Cancel until a valid license arrives.
     */
    private boolean hardwareMismatch;

    // button to close the dialog or to submit the current data if a new license is entered
    private JButton actionButton;

    // text of the action button, which changes depending on the state
    private String actionButtonText;

    // label to change the license. The label should not be visible while a new license is entered
    private JLabel changeLicenseLabel;

    LicenseDialog( MainWindow parent, LicenseModel licenseModel )
    {
        super( parent, null, true );
        // Application-modal blocks every window of the application, not only the parent.
        setModalityType( ModalityType.APPLICATION_MODAL );
        // The hardware check is reached only for a non-trial license or a trial for a sufficient
        // major version; every other case, including null, counts as a mismatch.
        if (licenseModel != null && (!licenseModel.isTrial() || licenseModel.isSufficientMajorVersion())) {
            hardwareMismatch = licenseModel.getHardwareHash() != null
                    && !PDFCLicenseChecker.testForCorrectHardwareHash(licenseModel.getHardwareHash());
            showHardwareMismatchMessage( licenseModel );
        } else {
            // no license or a trial license for an older major version: treat it as hw mismatch and request a license
            hardwareMismatch = true;
            // This runs before buildLayout, so statusPanel can still be null when the background
            // task starts; the null check in resolveLicenseKey then treats the input as empty and
            // goes to the stored-license or trial path.
            requestLicense();
        }
        setLicenseModel( licenseModel );
        buildLayout();
        if( hardwareMismatch ) {
            // if hardware mismatch, the only choice is to cancel
            actionButtonText = Msg.getMsg( "License.Gui.Cancel" );
        } else {
            actionButtonText = licenseModel != null && licenseModel.isValid() ? Msg.getMsg( "License.Gui.Continue" ) : Msg.getMsg( "License.Gui.Close" );
        }
        actionButton.setText( actionButtonText );
        // update the status panel depending on the license model
        if( licenseModel != null && !licenseModel.isExpired() ) {
            if( licenseModel.isValid() ) {
                statusPanel.setState( LicenseState.haslicense );
            } else {
                statusPanel.setState( LicenseState.invalidEntry );
            }
        } else {
            statusPanel.setState( LicenseState.empty );
        }
        // Switches Cancel to Continue once a valid license shows up after a mismatch; it never
        // switches back. Events with an unchanged state are ignored.
        statusPanel.addPropertyChangeListener( "LICENSE_STATE", e -> {
            if( e.getOldValue() == e.getNewValue() ) {
                return;
            }
            LicenseModel lm = getLicenseModel();
            if(    lm != null && lm.isValid()
                && hardwareMismatch )
            {
                actionButtonText = Msg.getMsg( "License.Gui.Continue" );
                actionButton.setText( actionButtonText );
            }
        } );
        revalidate();
    }

    /**
     * Request a new trial license or validate the current entered license key.
     */
    void requestLicense()
    {
        SwingWorker<String, Object> licenseDialog_SwingWorker = new SwingWorker<String, Object>() {

            // Sentinel result meaning a valid license is already present; done() tests it by
            // identity, not by equals.
            private String alreadyLicensed = "alreadyHasALicense";

            protected String resolveLicenseKey() throws Exception
            {
                // Whitespace-only input counts as empty and leads to a trial request instead of a
                // key lookup.
                String dataFieldText = statusPanel != null ? statusPanel.getInputField().getText().trim() : "";
                if( dataFieldText.length() > 0 ) {
                    // user has entered the key manually
                    return PDFCLicenseChecker.requestLicenseKeyAndWait( statusPanel.getInputField().getText() );

                }
                LicenseModel incompleteLicense = PDFCLicenseChecker.getCurrentLicenseModel();
                if( incompleteLicense == null || !incompleteLicense.isValid() ) {
                    // The flag is true only when a stored license exists but is invalid; with no
                    // stored license it is false.
                    return PDFCLicenseChecker.requestTrialKeyAndWait( incompleteLicense != null && !incompleteLicense.isValid() );
                }
                return alreadyLicensed;
            }

            @Override
            protected void done()
            {
                try {
                    // done() runs after doInBackground has finished, so get() does not block; any
                    // exception from resolveLicenseKey arrives wrapped in ExecutionException.
                    String licenseKey = get();
                    // Reference comparison on purpose: only the sentinel instance returned by
                    // resolveLicenseKey matches, so a real key with the same text still goes to
                    // applyLicenseKey.
                    if( licenseKey == alreadyLicensed ) {
                        statusPanel.setState( LicenseState.haslicense );
                    } else if( licenseKey == null || licenseKey.length() == 0 ) {
                        statusPanel.setState( LicenseState.invalidEntry );
                    } else {
                        // license key was submitted by the user or was requested automatically
                        applyLicenseKey( licenseKey );
                    }
                } catch( ExecutionException ex ) {
                    // An IOException cause is shown as a connection error in the panel without a
                    // dialog; every other cause also opens an error dialog. Both paths are logged.
                    if( ex.getCause() instanceof IOException ) {
                        // no connection to license server available
                        statusPanel.setState( LicenseState.connectionerror );
                    } else {
                        statusPanel.setState( LicenseState.invalidEntry );
                        new ErrorDialog( LicenseDialog.this, Msg.getMsg( "License.Gui.Problem.Title" ), ex.getMessage(),
                                ExceptionDataFactory.createExceptionData( ex.getCause() ), 0 ).setVisible( true );
                    }
                    PDFCCore.LOGGER_CORE.error( ex );
                } catch( Exception ex ) {
                    statusPanel.setState( LicenseState.invalidEntry );
                    PDFCCore.LOGGER_CORE.error( ex );
                    new ErrorDialog( LicenseDialog.this, Msg.getMsg( "License.Gui.Problem.Title" ), ex.getMessage(),
                            ExceptionDataFactory.createExceptionData( ex.getCause() != null ? ex.getCause() : ex ), 0 ).setVisible( true );
                } finally {
                    repaint();
                }
            }

            @Override
            protected String doInBackground() throws Exception
            {
                return resolveLicenseKey();
            }

        };
        licenseDialog_SwingWorker.execute();
    }

    /**
     * Apply the given license key to the product.
     *
     * @param licenseKey the license key
     */
    void applyLicenseKey( String licenseKey )
    {
        LicenseModel licenseModel = PDFCLicenseChecker.createModelFromEncryptedLicenseKey( licenseKey );
        // a key that could not be stored is reported as wrong scope
        boolean wrongScope = !PDFCLicenseChecker.storeLicense( licenseKey );
        // Only a valid key replaces the dialog's model; otherwise the previous model stays and
        // decides the panel state below.
        if( licenseModel.isValid() ) {
            this.licenseModel = licenseModel;
            statusPanel.setState( LicenseState.haslicense );
            new Thread( new Runnable() {
                @Override
                public void run()
                {
                    // Nothing calls notify on this Runnable, so the wait acts as a two-second
                    // pause; wait needs the monitor, hence the synchronized block.
                    synchronized( this ) {
                        try {
                            // wait a bit, just to show the user a message that the license was stored
                            wait( 2000 );
                        } catch( InterruptedException e ) {
                            Startup.LOGGER_GUI.error( e );
                        }
                        statusPanel.setState( LicenseState.haslicense );
                        if( wrongScope ) {
                            new ErrorDialog( LicenseDialog.this, Msg.getMsg( "License.WrongScope.Title" ), Msg.getMsg( "License.WrongScope.Body" ),
                                    null, 1 ).setVisible( true );
                        }
                    }
                }
            } ).start();
        } else {
            showNotSavedMessage( licenseModel );
            // Falls back to the previous model: invalidEntry when it held no license, haslicense
            // otherwise.
            statusPanel.setState( this.licenseModel.isNoLicense() ? LicenseState.invalidEntry : LicenseState.haslicense );
        }
    }

    /**
     * Show a message dialog which inform if the license was not stored
     *
     * @param errorLicenseModel the unsaved license model
     */
    private void showNotSavedMessage( LicenseModel errorLicenseModel )
    {
        SwingUtilities.invokeLater( ( ) -> {
            String errorMessage = Msg.getMsg( "License.Gui.Problem.NotSaved" ) + "\n\n";
            // A hardware hash that does not fit this machine takes precedence over the license's
            // own info text.
            if(    errorLicenseModel.getHardwareHash() != null
                && !PDFCLicenseChecker.isValidHardwareHash( errorLicenseModel.getHardwareHash() ) )
            {
                errorMessage += Msg.getMsg( "License.Gui.Problem.Message" );
            } else {
                errorMessage += errorLicenseModel.getLicenseInfoText();
            }
            new ErrorDialog( this, Msg.getMsg( "License.Gui.Problem.Title" ), errorMessage, null, 0 ).setVisible( true );
        } );
    }

    /**
     * Show a message dialog which inform if the hardware of the actual machine did not match the hardware of
     * the license.
     */
    private void showHardwareMismatchMessage( LicenseModel currentLicenseModel )
    {
        if(    currentLicenseModel.getHardwareHash() != null
            && !PDFCLicenseChecker.isValidHardwareHash( currentLicenseModel.getHardwareHash() ) )
        {
            // Deferred to the event queue, so it runs after the constructor. A modal setVisible
            // keeps dispatching events, so the message opens while the license dialog is showing.
            SwingUtilities.invokeLater( ( ) -> {
                new ErrorDialog( this, Msg.getMsg( "License.Gui.Problem.Title" ), Msg.getMsg( "License.Gui.Problem.Message" ), null,
                        0 ).setVisible( true );
            } );
        }
    }

    private void buildLayout()
    {
        JPanel boundingPanel = new JPanel( new BorderLayout() );
        boundingPanel.setOpaque( false );

        boundingPanel.add( createHeader(), BorderLayout.NORTH );
        boundingPanel.add( createContent(), BorderLayout.CENTER );

        addToContentArea( boundingPanel );
        setResizable( false );
    }

    /**
     * Create a header panel with product name and version of the PDF content comparer. It also prints the running PCs system information.
     *
     * @return the header panel which consists of a label with a formated text and an icon.
     */
    private JComponent createHeader()
    {
        String versionText = "<html>" + "<b>" + PDFC.getVersion( true, true ) + "</b> ";
        SystemInfo systemInfo = new SystemInfo();
        // The architecture is followed by ", " only when present; otherwise the placeholder gets
        // an empty string, so no stray separator appears.
        String runningOn = Msg.getMsg( "system.info.runningOn", new Object[] { systemInfo.getValue( InfoKey.javaVersion ),
                                                                               systemInfo.getValue( InfoKey.vm_architecture ) != null
                                                                                                                                       ? systemInfo
                                                                                                                                               .getValue( InfoKey.vm_architecture ) + ", "
                                                                                                                                       : "",
                                                                               systemInfo.getValue( InfoKey.vendor ) } );
        versionText += runningOn;
        JLabel nameLabel = new JLabel( versionText );
        nameLabel.setForeground( paleGrey );
        nameLabel.setFont( nameLabel.getFont().deriveFont( 12f ) );
        nameLabel.setOpaque( false );

        ImageIcon imageIcon;
        // The logo provider plugin is optional; without it the bundled icon is used.
        ProductLogoProvider logoProvider = ServerPluginManager.getInstance().getOptionalInstance( ProductLogoProvider.class );
        if( logoProvider != null ) {
            imageIcon = new ImageIcon( logoProvider.provideLogo( "Example PDFC", 32, false, false ) );
        } else {
            imageIcon = GUIUtils.getImageIcon( "titlePDFC.png" );
        }
        JLabel iconlabel = new JLabel( imageIcon );
        iconlabel.setOpaque( false );

        JPanel panel = new JPanel( new BorderLayout( 7, 0 ) );
        panel.setBorder( new EmptyBorder( 10, 60, 0, 0 ) );
        panel.setOpaque( false );
        JPanel cp = new JPanel( new BorderLayout() );
        cp.setOpaque( false );
        cp.setBorder( new EmptyBorder( 0, 41, 0, 0 ) );
        cp.add( nameLabel, BorderLayout.LINE_END );
        panel.add( iconlabel, BorderLayout.WEST );
        panel.add( cp, BorderLayout.SOUTH );
        return panel;
    }

    /**
     * Create the main content panel which consists of different components and colors, depending on the current license state.
     *
     * @return the main content panel
     */
    private JPanel createContent()
    {
        // In TableLayout, -2 is PREFERRED and -1 is FILL. Columns: preferred, 20 px gap,
        // preferred, fill, preferred, 20 px gap, preferred. Rows: preferred, preferred, 40 px gap,
        // preferred, 10 px gap, preferred.
        final double f = -2;
        final double d = -1;
        final double g = 20;
        JPanel mainPanel = new JPanel( new TableLayout( new double[] { f, g, f, d, f, g, f }, new double[] { f, f, 40, f, 10, f } ) );
        mainPanel.setOpaque( false );
        mainPanel.setBorder( BorderFactory.createEmptyBorder( 30, 60, 10, 60 ) );

        // add the main license panel (status panel)
        statusPanel = new LicensePanel( this );
        // Constraint format is "col1,row1,col2,row2,hAlign,vAlign"; the status panel spans all
        // seven columns of row 0.
        mainPanel.add( statusPanel, "0,0,6,0,f,c" );

        // add the support link
        mainPanel.add( createLinkWithAction( Msg.getMsg( "License.Gui.GetSupport" ), true, Msg.getMsg( "License.Gui.ContactSupport" ), new Runnable() {
            public void run()
            {
                SwingUtilities.invokeLater( ( ) -> {
                    LicenseHelpDialog licenseHelpDialog =
                            new LicenseHelpDialog( LicenseDialog.this, Msg.getMsg( "License.Gui.ContactSupport" ), true );
                    licenseHelpDialog.setActivationKey( statusPanel.getInputField().getText() );
                    licenseHelpDialog.setVisible( true );
                } );
            }
        } ), "0,1,l,c" );

        // add the vendor link
        mainPanel.add(
                createLink( Msg.getMsg( "License.Gui.VendorWebsite" ), true, "https://www.vendor.example/products/pdf-content-comparer" ),
                "2,1,l,c" );

        // add the "change license" command
        changeLicenseLabel =
                createLinkWithAction( Msg.getMsg( "License.Gui.ChangeLicense" ), true, Msg.getMsg( "License.Gui.ChangeLicense.tooltip" ),
                                      ( ) -> {
                                          // Clearing the panel hides this link; the LICENSE_STATE
                                          // listener below shows it again when the state leaves
                                          // empty, requesting or invalidEntry.
                                          statusPanel.setState( LicenseState.empty );
                                          changeLicenseLabel.setVisible( false );
                                      } );
        changeLicenseLabel.setName( "lblChangeLicense" );
        // Column 3 fills the remaining width, so the links in columns 4 and 6 sit at the right
        // edge.
        mainPanel.add( changeLicenseLabel, "4,1,r,c" );
        statusPanel.addPropertyChangeListener( "LICENSE_STATE", e -> {
            if( e.getOldValue() == e.getNewValue() ) {
                return;
            }
            LicenseState newState = (LicenseState)e.getNewValue();
            changeLicenseLabel.setVisible( newState != LicenseState.empty && newState != LicenseState.requesting
                    && newState != LicenseState.invalidEntry );
        } );

        // add the "buy now" link
        // choose sales URL depending on country
        String purchaseUrl = "https://www.vendor.example/products/pdf-content-comparer/purchase";
        // Only the country of the default locale decides; the language is ignored.
        if( Locale.GERMANY.getCountry().equals( Locale.getDefault().getCountry() ) ) {
            purchaseUrl = "https://www.vendor.example/products/pdf-content-comparer#licensing";
        }
        mainPanel.add( createLink( Msg.getMsg( "License.Gui.Buy" ), true, purchaseUrl ), "6,1,r,c" );

        // add the warning label
        mainPanel.add( createWarningLabel(), "0,3,6,3,f,c" );
        // add the copyright label
        mainPanel.add( createCopyrightLabel(), "0,5,5,5,l,c" );

        // close button
        actionButton = createCloseButton();
        mainPanel.add( actionButton, "6,5,r,c" );

        return mainPanel;
    }

    /**
     * Create a warning label to inform the user that the product is protected by copyright laws and treaties.
     *
     * @return the warning label
     */
    private JLabel createWarningLabel()
    {
        String warningText = "<html>Warning: This computer program is protected by copyright law and international treaties. "
                + "Unauthorized reproduction or distribution of <br>this program, or any portion of it, may result in severe civil "
                + "and criminal penalties, and will be prosecuted under the maximum extent <br>possible under law.</html>";

        JLabel label = new JLabel( warningText );
        label.setForeground( dimGrey );
        label.setFont( label.getFont().deriveFont( 9f ) );
        return label;
    }

    /**
     * Create the copyright label.
     *
     * @return the copyright label
     */
    private JLabel createCopyrightLabel()
    {
        JLabel label = new JLabel( COPYRIGHT_TEXT );
        label.setForeground( dimGrey );
        label.setFont( label.getFont().deriveFont( 11f ) );
        return label;
    }

    /**
     * Create a close button with PDF content comparer design.
     *
     * @return the close button
     */
    private JButton createCloseButton()
    {
        JButton button = new JButton( Msg.getMsg( "License.Gui.Close" ) );
        button.setName( "btnClose" );
        button.setUI( new PDFCButtonUI() );
        button.addActionListener( ( e ) -> {
            onButtonClicked( e );
        } );
        return button;
    }

    /**
     * Handle the actions for the different button states.
     *
     * @param e the action event which contains the button code
     */
    private void onButtonClicked( final ActionEvent e )
    {
        // The localized button text serves as the mode flag, so submit mode depends on
        // setSubmitMode having set exactly this text. A null event always closes.
        if( actionButton.getText().equals( Msg.getMsg( "License.Gui.Submit" ) ) && e != null ) {
            // a manual license key submission was requested
            requestLicense();
            // Runs on the event dispatch thread, so the worker's done() cannot run before this
            // state is set and will overwrite it with the result.
            statusPanel.setState( LicenseState.requesting );
        } else {
            close( e );
        }
    }

    @Override
    protected void close( ActionEvent e )
    {
        // Closing only disposes; a license already applied stays stored.
        dispose();
    }

    /**
     * Open the {@link LicenseDialog} to request or enter a new license key for the PDF content comparer.
     *
     * @param parent
     *            the owner window
     */
    public static void showLicenseDialog( LicenseModel oldLicenseModel, MainWindow parent )
    {
        ThemedDialog licenseDialog = new LicenseDialog( parent, oldLicenseModel );
        // pack first so the size is known when centering on the owner; setVisible then blocks
        // until the modal dialog closes.
        licenseDialog.pack();
        licenseDialog.setLocationRelativeTo( licenseDialog.getOwner() );
        licenseDialog.setVisible( true );
    }

    /**
     * Open the {@link LicenseDialog} to request or enter a new license key for the PDF content comparer with the current license model.
     *
     * @param parent
     *            the owner window
     */
    public static void showLicenseDialog( MainWindow parent )
    {
        showLicenseDialog( PDFCLicenseChecker.getCurrentLicenseModel(), parent );
    }

    /**
     * @return the {@link LicenseModel} which represents the current license status
     */
    LicenseModel getLicenseModel()
    {
        return licenseModel;
    }

    /**
     * @param licenseModel sets the {@link LicenseModel} which represents the license fields
     */
    void setLicenseModel( LicenseModel licenseModel )
    {
        this.licenseModel = licenseModel;
    }

    /**
     * Sets the action button in mode for submitting a license key.
     *
     * @param startSubmitMode
     *            <code>true</code> to set to submit mode, <code>false</code> to set to the last mode before (e.g. "Close")
     */
    void setSubmitMode( boolean startSubmitMode )
    {
        if( startSubmitMode ) {
            String oldText = actionButton.getText();
            // Switching to Submit happens only while the button shows the saved text, so repeated
            // true calls do not lose the text restored by a false call.
            if( oldText.equals( actionButtonText ) ) {
                // this allows to toggle the buttontext between submit and the old state
                actionButtonText = oldText;
                actionButton.setText( Msg.getMsg( "License.Gui.Submit" ) );
            }
        } else {
            actionButton.setText( actionButtonText );
        }
    }

}
