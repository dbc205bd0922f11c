/*
 * Edits a list of trial license keys: a LicenseKeyPanel holds the keys, a button asks a remote
 * service for a new trial key, and a label below them shows the validation result for each key.
 * When the key panel fires its license-changed event, the listener passes the current key list to
 * setValue2 and starts a validation run on a background thread. runValidation checks each key,
 * marks its label valid or invalid in the key panel, builds one HTML result message, and enables
 * the trial button only when no key passed. The validating flag makes startValidation return early
 * while a run is still in progress.
 */
package com.inet.report.license;

import com.inet.report.config.KeyValidation;
import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.d.b.property.StringListItem;
import com.inet.report.config.ui.CategoryView;
import com.inet.report.validation.UiHelper;
import com.inet.report.editor.widgets.FieldEditor;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Panel to edit the trial license.
 */
public class TrialLicensePanel extends FieldEditor<ArrayList<String>>
{

    /**
     * Name of the button defining which generates a trial license.
     */
    public static final String TRIAL_BUTTON_NAME = "btnTrialButton";

    /**
     * Name of the label displaying result of the validation.
     */
    public static final String RESULT_LABEL_NAME = "lblValidationResult";

    private static final long serialVersionUID = 1L;

    /**
     * Returned by getTitleLabel and linked to the key panel through setLabelFor, so it serves as
     * this editor's title label.
     */
    private JLabel hintLabel = new JLabel( "" );

    private JButton trialButton;

    private JLabel resultLabel;

    private LicenseKeyPanel licensePanel;

    /**
     * Flag indicating if currently an validation is running. Used to ensure
     * that only one validation thread is running at a time.
     */
    private boolean validating;

    /**
     * Editor for the trial license key.
     *
     * @param property The property for the trial license
     * @param presenter The presenter
     */
    public TrialLicensePanel( final StringListItem property, CategoryView.CategoryPresenter presenter )
    {
        super( property, presenter );
        setLayout( UiHelper.twoColumnLayout() );
        // The hint label takes cell "0,0" and the panel holding the keys, button and result takes
        // cell "1,0" of the layout from UiHelper.twoColumnLayout.
        add( hintLabel, "0,0" );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setOpaque( false );
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;
        // The key panel is the only component in the first row with a non-zero weightx, so it
        // receives all extra width while the trial button keeps its preferred width.
        c.weightx = 0.5;
        licensePanel = new LicenseKeyPanel( false );
        panel.add( licensePanel, c );

        // now add the key to the component
        for( String key : (ArrayList<String>)property.getValue() )
        {
            // Passing true suppresses the duplicate and replace dialogs while the stored keys are
            // loaded; blank entries make addLicenseKey return null and add nothing, and an entry
            // containing commas becomes several key labels.
            licensePanel.addLicenseKey( key, true );
        }

        // license key field changed
        licensePanel.addPropertyChangeListener( LicenseKeyPanel.LICENSE_CHANGED, new PropertyChangeListener()
        {
            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                // The listener first hands the current key list to setValue2, then starts
                // validation, then calls setModified(false) on the editor context.
                setValue2( licensePanel.getKeyList() );
                startValidation();
                getEditorContext().setModified( false );
            }
        });

        trialButton = new JButton( LicenseMessages.getInstance().getMsg( "license.generateTrial" ) );
        trialButton.setName( TRIAL_BUTTON_NAME );
        // Starts disabled; each validation run sets it to enabled exactly when none of the keys
        // validated.
        trialButton.setEnabled( false );
        trialButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                requestTrialKey();
            }
        });
        c.gridx = 1;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;
        c.weightx = 0.0;
        panel.add( trialButton, c );

        resultLabel = new JLabel();
        resultLabel.setName( RESULT_LABEL_NAME );
        c.gridx = 0;
        c.gridy = 2;
        // The shared constraints object is reused, so every field is set again; the result label
        // sits on row 2, spans both columns and gets a 10-pixel top inset.
        c.insets = new Insets( 10, 0, 0, 0 );
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 2;
        c.weightx = 0.0;
        panel.add( resultLabel, c );

        add( panel, "1,0" );
        
        hintLabel.setLabelFor( licensePanel );

        // start first validation process
        startValidation();
    }


    @Override
    public void setEnabled( boolean enable )
    {
        super.setEnabled( enable );
        hintLabel.setEnabled( enable );
        licensePanel.setEnabled( enable );
        // Enabling here turns the trial button on regardless of the last validation result; the
        // next validation run sets it again from its result.
        trialButton.setEnabled( enable );
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension prefSize = super.getPreferredSize();
        // Keeps the height at least 200 pixels: a computed height of 150 becomes 200, while 240
        // stays 240.
        prefSize.height = Math.max( 200, prefSize.height );
        return prefSize;
    }

    @Override
    public JComponent buildComponent()
    {
        // The editor is its own component, so callers place this panel directly.
        return this;
    }


    @Override
    public JLabel getTitleLabel()
    {
        return hintLabel;
    }


    @Override
    public void setToolTipText( String toolTipText )
    {
        super.setToolTipText( toolTipText );
        licensePanel.setToolTipText( toolTipText );
    }


    /**
     * request a trail license key
     */
    public void requestTrialKey()
    {
        // The hint label's top-level ancestor is cast to Window; it is the dialog owner and the
        // component whose cursor changes during the request.
        Window parent = ( Window )hintLabel.getTopLevelAncestor();
        GenerateTrialLicenseDialog licenseDialog = new GenerateTrialLicenseDialog( parent );
        // Type 0 means the dialog was cancelled; type 2 later adds the Plus parameter to the
        // request.
        int type = licenseDialog.getLicenseType();

        // the user choose to cancel
        if( type == 0 )
        {
            return;
        }

        String hostAddress = licenseDialog.getSelectedHostAddress();

        // Holds the base request URL; the IP address and the remaining query parameters are
        // appended only after the address checks below pass.
        StringBuffer sb = new StringBuffer( "http://www.license-service.example/external-services/licensekeyremoterequest_trial.php?ip=" );
        // The wait cursor is reset after the try block, which also follows both caught exceptions.
        parent.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
        String key = "";
        try
        {
            // add only if the IP address is not 127.0.0.1
            if( hostAddress.matches( "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}" ) )
            {
                // Only dotted four-part numeric addresses reach this check, so host names and IPv6
                // addresses go to the no-IP dialog; these two loopback addresses are refused
                // without sending a request.
                if( hostAddress.equals( "127.0.0.1" ) || hostAddress.equals( "127.0.1.1" ) )
                {
                    // an error message should be displayed to the user
                    JOptionPane.showMessageDialog( parent,
                            LicenseMessages.getInstance().getMsg( "license.localIPNotAllowed.msg" ),
                            LicenseMessages.getInstance().getMsg( "license.localIPNotAllowed.title" ),
                            JOptionPane.ERROR_MESSAGE );
                }
                else
                {
                    sb.append( hostAddress );
                    sb.append( "&version=" );
                    sb.append( 14 );
                    sb.append( "&host=" );
                    sb.append( URLEncoder.encode( InetAddress.getLocalHost().getHostName(), "UTF-8" ) );
                    if( type == 2 )
                    {
                        sb.append( "&type=Plus" );
                    }
                    URL url = new URL( sb.toString() );
                    URLConnection urlC = url.openConnection();
                    urlC.setDoInput( true );
                    urlC.connect();
                    InputStream is = urlC.getInputStream();
                    // The response is read one byte at a time into a fixed 512-byte buffer, so a
                    // 700-byte reply keeps only its first 512 bytes and the rest is never read.
                    byte[] buffer = new byte[512];
                    int value, ix = 0;
                    while( ix < buffer.length && ( value = is.read() ) != -1 )
                    {
                        buffer[ix] = ( byte )value;
                        ix++;
                    }
                    is.close();
                    // Decodes only the ix bytes actually read, using the platform default charset.
                    key = new String( buffer, 0, ix );
                    // addLicenseKey keeps only the parts of the reply that match the key pattern,
                    // or the whole reply if none match, and skips the duplicate dialogs because
                    // true is passed.
                    licensePanel.addLicenseKey( key, true );
                    // Firing the change event runs the listener above, which already starts a
                    // validation, so the call on the next line returns early if that run is still
                    // in progress.
                    licensePanel.fireLicenseChanged();
                    startValidation();
                }
            }
            else
            {
                JOptionPane.showMessageDialog( parent,
                        LicenseMessages.getInstance().getMsg( "license.noIPSelected.msg" ),
                        LicenseMessages.getInstance().getMsg( "license.noIPSelected.title" ),
                        JOptionPane.ERROR_MESSAGE );
            }
        }
        catch( IOException e )
        {
            // Covers connection and read failures as well as an unknown local host name.
            JOptionPane.showMessageDialog( parent,
                    LicenseMessages.getInstance().getMsg( "license.generateFailed.msg" ),
                    LicenseMessages.getInstance().getMsg( "license.generateFailed.title" ),
                    JOptionPane.ERROR_MESSAGE );
        }
        catch( StringIndexOutOfBoundsException e )
        {
            JOptionPane.showMessageDialog( parent,
                    LicenseMessages.getInstance().getMsg( "license.generateFailed.msg" ),
                    LicenseMessages.getInstance().getMsg( "license.generateFailed.title" ),
                    JOptionPane.ERROR_MESSAGE );
        }
        parent.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
    }

    /**
     * Run validation in its one thread when it is not already running.
     */
    public void startValidation()
    {
        if( validating )
        {
            return;
        }
        // The flag is set on the calling thread before the worker starts and cleared in the
        // worker's finally block, so an exception in runValidation does not block later runs.
        validating = true;

        // The trailing line breaks make the placeholder several lines tall while the result is not
        // known yet.
        resultLabel.setText( "<html><i>" + LicenseMessages.getInstance().getMsg( "license.validating" )
                + "</i><br/><br/><br/><br/><br/><br/></html>" );
        // runValidation runs on this new thread, so the label text, key marks and button state are
        // updated from outside the calling thread.
        new Thread( new Runnable()
        {
            public void run()
            {
                try
                {
                    runValidation();
                }
                finally
                {
                    validating = false;
                }
            }
        } ).start();
    }

    /**
     * Run actual validation of the content of the field.
     */
    private void runValidation()
    {
        KeyValidation licenseValidation = null;
        String message = null;
        boolean anyValid = false;
        String[] keyArr = licensePanel.getKeyArray();
        for( int i = 0; i < keyArr.length; i++ )
        {
            String licenseKey = keyArr[i].trim();
            boolean valid = false;
            // Each key is checked in a fixed order: invalid, expired, not commercial, not
            // restricted, not demo; only a key that passes all of them counts as valid and shows
            // its owner.
            licenseValidation = new KeyValidation( licenseKey );
            if( licenseValidation != null && licenseValidation.isValid() )
            {
                if( licenseValidation.isExpired() )
                {
                    if( message == null )
                    {
                        message = "<html><b>" + LicenseMessages.getInstance().getMsg( "license.isExpired" ) + "</b>";
                    }
                    else
                    {
                        message += "<br><br><b>" + LicenseMessages.getInstance().getMsg( "license.isExpired" ) + "</b>";
                    }
                }
                else if( !licenseValidation.isCommercial() )
                {
                    if( message == null )
                    {
                        message = "<html><b>" + LicenseMessages.getInstance().getMsg( "license.isNotValidVersion" ) + "</b>";
                    }
                    else
                    {
                        message += "<br><br><b>" + LicenseMessages.getInstance().getMsg( "license.isNotValidVersion" ) + "</b>";
                    }
                }
                else if( !licenseValidation.isRestricted() )
                {
                    if( message == null )
                    {
                        message = "<html><b>" + LicenseMessages.getInstance().getMsg( "license.isNotValidIPAddress" ) + "</b>";
                    }
                    else
                    {
                        message += "<br><br><b>" + LicenseMessages.getInstance().getMsg( "license.isNotValidIPAddress" ) + "</b>";
                    }
                }
                else if( !licenseValidation.isDemo() )
                {
                    if( message == null )
                    {
                        message = "<html><b>" + LicenseMessages.getInstance().getMsg( "license.isNotValidCPUCount" ) + "</b>";
                    }
                    else
                    {
                        message += "<br><br><b>" + LicenseMessages.getInstance().getMsg( "license.isNotValidCPUCount" ) + "</b>";
                    }
                }
                else
                {
                    if( licenseValidation.isValid() )
                    {
                        if( message == null )
                        {
                            // A permanent key gets the prefix "(Plus) " before the owner name.
                            message = "<html>" + ( licenseValidation.isPermanent() ? "(Plus) " : "" )
                                    + licenseValidation.getOwner();
                        }
                        else
                        {
                            message += "<br><br>" + ( licenseValidation.isPermanent() ? "(Plus) " : "" )
                                    + licenseValidation.getOwner();
                        }
                        anyValid = true;
                        valid = true;
                    }
                    else
                    {
                        if( message == null )
                        {
                            message = "<html><b>" + LicenseMessages.getInstance().getMsg( "license.isNotValid" ) + "</b>";
                        }
                        else
                        {
                            message += "<br><b>" + LicenseMessages.getInstance().getMsg( "license.isNotValid" ) + "</b>";
                        }
                    }
                }
            }
            else
            {
                if( message == null )
                {
                    message = "<html><b>" + LicenseMessages.getInstance().getMsg( "license.isNotValid" ) + "</b>";
                }
                else
                {
                    message += "<br><br><b>" + LicenseMessages.getInstance().getMsg( "license.isNotValid" ) + "</b>";
                }
            }
            if( licenseValidation != null && licenseValidation.getDetails() != null
                    && licenseValidation.getDetails().trim().length() > 0 )
            {
                // Details are appended after each key's status line, with line breaks with or
                // without carriage returns turned into HTML breaks.
                message += "<br><br>" + licenseValidation.getDetails().trim().replaceAll( "\r*\n", "<br>" );
            }
            // Marks every label whose text equals this key, so repeated copies of a key share one
            // status.
            licensePanel.markKeyValid( licenseKey, valid );
        }
        if( message != null )
        {
            message += "</html>";
            // For two keys where the first is expired and the second passes, the text is the bold
            // expired message, two breaks, then the owner, closed by the html end tag.
            resultLabel.setText( message );
        }

        // With no keys the message stays null and setting it clears the label text.
        resultLabel.setText( message );
        // The trial button is offered only when no key validated.
        trialButton.setEnabled( !anyValid );
    }
}
