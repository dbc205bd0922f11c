/*
 * Edits a list of license keys that is bound to a configuration property. It lays out a
 * LicensePane for key entry, a trial-license button beside it and a result label below.
 * refreshValue loads the property's LicenseEntry objects into the pane. Each "LicenseChanged"
 * event from the pane starts a background check and writes the pane's keys back to the property.
 * validateAsync lets only one check thread run at a time. validateSync asks the SwingLicenseInfo
 * from ConfigUtils about each key, marks each key in the pane, builds an HTML summary, and enables
 * the trial button only while no key is valid.
 */
package com.inet.swing.configuration.renderer.license;

import com.inet.config.structure.core.license.LicenseEntry;
import com.inet.lib.util.StringFunctions;
import com.inet.swing.LaF;
import com.inet.swing.configuration.renderer.BaseRenderer;
import com.inet.swing.configuration.renderer.Renderer;
import com.inet.swing.configuration.util.ConfigUtils;
import com.inet.swing.configuration.util.DataFactory;
import com.inet.swing.configuration.util.GUIUtils;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This renderer can be used to edit a list of licenses.
 */
public class LicenseRenderer extends BaseRenderer<ArrayList<String>>
{
    /**
     * Name of the trial button
     */
    public static final String                                 NAME_TRIAL_BUTTON          = "btnTrialButton";

    /**
     * Name of the lable which displays the validation result.
     */
    public static final String                                 NAME_VALIDATION_RESULT     = "lblValidationResult";

    /**
     * The key to choose the license state plus or standard
     */
    public static final String                                 LICENSE_TYPE_SELECT = "license.generateTrial.select";
    
    /**
     * string, which can be set at LICENSE_TYPE_SELECT. It generate a plus trial.
     */
    public static final String                                 LICENSE_GENERATE_TRIAL_PLUS = "license.generateTrial.plus";
    
    /**
     * string, which can be set at LICENSE_TYPE_SELECT. It generate a standard trial.
     */
    public static final String                                 LICENSE_GENERATE_TRIAL_STANDARD = "license.generateTrial.standard";

    private static final long                                  serialVersionUID           = 1L;

    private JButton                                            btnTrialButton;

    private JLabel                                             lblValidationResult;

    private LicensePane                                        licensePane;

    private boolean                                            validationRunning;

    /**
     * @param globalprefix the property key
     * @param factory the data factory
     */
    public LicenseRenderer( String globalprefix,
                            DataFactory factory )
    {
        super( globalprefix, factory );
        setLayout( GUIUtils.getDefaultSingleColumnLayout() );
        // The pane sits in column 0 with weightx 0.5 and the button in column 1 with weightx 0, so
        // extra width goes to the pane; the constraints object is reused, so every field that
        // matters is reset before each add.
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setOpaque( false );
        GridBagConstraints c = new GridBagConstraints();
        // Row 1
        // License input
        c.gridy = 0;
        c.gridx = 0;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = 1;
        c.weightx = 0.5;
        licensePane = new LicensePane( false );
        panel.add( licensePane, c );
        licensePane.addPropertyChangeListener( "LicenseChanged", new PropertyChangeListener() //$NON-NLS-1$
        {
            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                // The property value is replaced with a fresh list built from the pane's current
                // keys, so keys removed in the pane also drop out of the property.
                validateAsync();
                ArrayList<LicenseEntry> list = new ArrayList<LicenseEntry>();
                for( String key : licensePane.getLicenseKeyList() )
                {
                    list.add( new LicenseEntry( key ) );
                }
                getProperty().setValue( list );
            }
        } );
        // Trial button
        btnTrialButton = LaF.BUTTONFACTORY.createPlainButton( Renderer.MSG_RENDERER.getMsg( "license.generateTrial" ) ); //$NON-NLS-1$
        btnTrialButton.setName( NAME_TRIAL_BUTTON );
        // Starts disabled; validateSync later sets it to enabled only when no key validates and
        // the renderer itself is enabled.
        btnTrialButton.setEnabled( false );
        btnTrialButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                openGenerateTrialPopup();
            }
        } );
        c.gridx = 1;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;
        c.weightx = 0.0;
        panel.add( btnTrialButton, c );
        // Row 3
        // Validation result
        lblValidationResult = new JLabel();
        lblValidationResult.setName( NAME_VALIDATION_RESULT );
        c.gridx = 0;
        // Row 1 stays empty; the label spans both columns and gets 10 pixels of top spacing.
        c.gridy = 2;
        c.insets = new Insets( 10, 0, 0, 0 );
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 2;
        c.weightx = 0.0;
        panel.add( lblValidationResult, c );
        add( panel, "0,0" ); //$NON-NLS-1$
        // Fills the pane from the property once the components exist, which also starts the first
        // validation.
        refreshValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public void refreshValue()
    {
        // Clearing first keeps repeated refreshes from adding the same keys twice.
        licensePane.clearLicenseKeyList();
        // the property value actually holds LicenseEntry objects
        for( LicenseEntry key : (List<LicenseEntry>)(List)getProperty().getValue() )
        {
            licensePane.addNewLicense( key.getLicenseKey(), true );
        }
        validateAsync();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        licensePane.setEnabled( enabled );
        lblValidationResult.setEnabled( enabled );
        // This enables the trial button even if a valid key exists; the next validateSync
        // recomputes it from the validation result.
        btnTrialButton.setEnabled( enabled );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getPreferredSize()
    {
        Dimension preferredSize = super.getPreferredSize();
        // Keeps the renderer at least 200 pixels tall, so the pane and the multi-line result label
        // have room.
        preferredSize.height = Math.max( 200, preferredSize.height );
        return preferredSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent renderComponent0()
    {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JLabel getLabelElement()
    {
        // No separate label element is supplied for this renderer.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setToolTipText( String text )
    {
        super.setToolTipText( text );
        // Passes the tooltip on to the pane, which covers most of the renderer's area.
        licensePane.setToolTipText( text );
    }

    /**
     * Opens a dialog to request a trial license and adds the generated license to the list.
     */
    @SuppressWarnings({ "javadoc", "boxing" })
    public void openGenerateTrialPopup()
    {
        Window windowAncestor = SwingUtilities.getWindowAncestor( this );
        GenerateTrialLicenseDialog dialog = new GenerateTrialLicenseDialog( windowAncestor ); 

        // A type of 0 means nothing is requested, 2 selects the plus trial, and any other nonzero
        // value selects the standard trial.
        int choosenType = dialog.getChoosenType();
        if( choosenType != 0)
        {
            try
            {
                windowAncestor.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
                Properties props = new Properties();
                props.put( "license.generateTrial.ip", dialog.getSelectedIp() ); //$NON-NLS-1$
                if( choosenType == 2 )
                {
                    props.put( LICENSE_TYPE_SELECT, LICENSE_GENERATE_TRIAL_PLUS );
                }else{
                    props.put( LICENSE_TYPE_SELECT, LICENSE_GENERATE_TRIAL_STANDARD);
                }
                // Any exception from the request or from adding the key is logged at debug level
                // and shown as an error dialog instead of reaching the caller.
                String license = getDataFactory().requestTrialLicense( props );
                licensePane.addNewLicense( license, true );
                // Firing the change runs the pane listener, which validates and writes the
                // property; if the check it started is still running, the call on the next line
                // returns without starting another.
                licensePane.fireLicenseChanged();
                validateAsync();
            }
            catch( Exception e )
            {
                GUIUtils.logger.debug( e );
                JOptionPane.showMessageDialog( windowAncestor, Renderer.MSG_RENDERER.getMsg( "license.generateFailed.msg" ), //$NON-NLS-1$
                    Renderer.MSG_RENDERER.getMsg( "license.generateFailed.title" ), //$NON-NLS-1$
                    JOptionPane.ERROR_MESSAGE );
            }
            // Placed after the try/catch, so the wait cursor is reset after both success and
            // failure.
            windowAncestor.setCursor( new Cursor( Cursor.DEFAULT_CURSOR  ) );
        }
    }

    /**
     * Validates the entered licenses in a background thread and shows the result.
     */
    public void validateAsync()
    {
        // A call made while a check is running is dropped, not queued, so a key change during a
        // running check is not re-checked by this call.
        if( validationRunning )
        {
            return;
        }
        validationRunning = true;
        // Shows a placeholder in italics, followed by six empty lines, until the background check
        // writes its result.
        lblValidationResult.setText( "<html><i>" + Renderer.MSG_RENDERER.getMsg( "license.validating" ) + "</i><br/><br/><br/><br/><br/><br/></html>" ); //$NON-NLS-1$ //$NON-NLS-2$
        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    validateSync();
                }
                finally
                {
                    // The flag is cleared in finally, so a check that throws or returns early does
                    // not block later validations.
                    validationRunning = false;
                }
            }
        } ).start();
    }

    private void validateSync()
    {
        SwingLicenseInfo lkinfo = null;
        boolean hasAnyValid = false;
        String outputLText = null;
        // Works on a snapshot array of the keys, taken once before the loop.
        String[] licenseKeys = licensePane.getLicenseKeyArray();
        for( int i = 0; i < licenseKeys.length; i++ )
        {
            String lktotest = licenseKeys[i].trim();
            // If no SwingLicenseInfo is available, the method stops here without changing the
            // label or the button, so the placeholder text remains.
            if( ConfigUtils.getSwingLicenseInfo() == null )
            {
                return;
            }
            lkinfo = ConfigUtils.getSwingLicenseInfo().createLicenseInfo( lktotest );
            boolean validmarker = false;
            if( !lkinfo.isValid() )
            {
                // The first entry opens the html tag and later entries follow after a blank line;
                // for example, invalid key A then valid key B gives "<html>" + red bold error of A
                // + "<br><br><b>" + text of B + "</b>" + "</html>".
                if( outputLText == null )
                {
                    outputLText = "<html><font color=\"#aa0000\"><b>" + lkinfo.getErrorMessage() + "</b></font>"; //$NON-NLS-1$ //$NON-NLS-2$
                }
                else
                {
                    outputLText += "<br><br><font color=\"#aa0000\"><b>" + lkinfo.getErrorMessage() + "</b></font>"; //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            else
            {
                if( outputLText == null )
                {
                    // The license text is HTML-encoded before it is embedded in the label.
                    outputLText = "<html><b>" + StringFunctions.encodeHTML( lkinfo.getLicenseText(), false ) + "</b>"; //$NON-NLS-1$ //$NON-NLS-2$
                }
                else
                {
                    outputLText += "<br><br><b>" + StringFunctions.encodeHTML( lkinfo.getLicenseText(), false ) + "</b>"; //$NON-NLS-1$ //$NON-NLS-2$
                }
                hasAnyValid = true;
                validmarker = true;
            }
            // A non-blank licensee is appended after each key's entry, HTML-encoded, with every
            // newline and any carriage returns before it turned into a line break.
            if( lkinfo.getLicensee() != null && lkinfo.getLicensee().trim().length() > 0 )
            {
                outputLText += "<br><br>" //$NON-NLS-1$
                                + StringFunctions.encodeHTML( lkinfo.getLicensee().trim(), false ).replaceAll( "\r*\n", "<br>" ); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Marks the key using its trimmed form, the same string that was validated.
            licensePane.markLicenseValid( lktotest, validmarker );
        }
        // With no keys, outputLText stays null, so no closing tag is added and the label is
        // cleared.
        if( outputLText != null )
        {
            outputLText += "</html>"; //$NON-NLS-1$
            lblValidationResult.setText( outputLText );
        }
        lblValidationResult.setText( outputLText );
        // Offers a trial only while no key validates and the renderer is enabled.
        btnTrialButton.setEnabled( !hasAnyValid && isEnabled() );
    }

    /**
     * Set focus to input elements.
     */
    @Override
    public void focusInput()
    {
        licensePane.getLicenseTextField().requestFocus();
    }

}
