/*
 * Runs a settings check when the validate button is pressed. It shows a "validating" status,
 * disables the button, and starts a one-shot Swing timer that after 500 ms reads the needed
 * settings from the property's category and tests them. DATABASE tests a JDBC connection from the
 * cache database URL, user, password and driver. KEYSTORE checks the signing keystore file, key
 * alias, both passwords and the store type. A null result counts as success; otherwise the error
 * text is appended to the failure message. The timer fires on the event dispatch thread, so the
 * delay lets the new status text and the disabled button paint before the check runs.
 */
package com.inet.report.editor.widgets;

import com.inet.report.ReportHelper;
import com.inet.report.config.jdbc.JdbcConnectionSettings;
import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.model.Category;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.properties.NullSafeStrings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * EventListener for an asynchronous validation of some text field. Makes sure, that the UI is locked after pushing the
 * validate button.
 */
class ValidateListener implements java.awt.event.ActionListener
{

    final ValidateEditor editor;

    ValidateListener( ValidateEditor editor )
    {
        this.editor = editor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        editor.statusLabel.setText( LicenseMessages.getInstance().getMsg( "validateValidating" ) );
        // Disabled so the check cannot be started again while one is pending; the DATABASE and
        // KEYSTORE branches enable it again.
        editor.validateButton.setEnabled( false );

        Timer timer = new Timer( 500, new ActionListener()
        {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // All settings are looked up in the category that holds the connection property.
                Category context = editor.model2.getContext();

                switch( editor.model2.getType() )
                {
                    case DATABASE :
                        String url = (String)NullSafeStrings.findProperty( context, ConfigProperty.cacheDbUrl ).getValue();
                        String user = (String)NullSafeStrings.findProperty( context, ConfigProperty.cacheDbUsername ).getValue();
                        String pwd = (String)NullSafeStrings.findProperty( context, ConfigProperty.cacheDbPassword ).getValue();
                        String driver = (String)NullSafeStrings.findProperty( context, ConfigProperty.cacheDbDriverClass ).getValue();
                        // A null result is treated as success; anything else is the error text to
                        // show.
                        String error = new JdbcConnectionSettings( url, user, pwd, driver, "" ).testConnection();
                        if( error == null )
                        {
                            editor.statusLabel
                                .setText( LicenseMessages.getInstance().getMsg( "cacheDbValidateValid" ) );
                        }
                        else
                        {
                            editor.statusLabel
                                .setText( LicenseMessages.getInstance().getMsg( "cacheDbValidateInvalid" ) + " "
                                    + error );
                        }
                        // Re-enabled only after the status text has been updated.
                        editor.validateButton.setEnabled( true );
                        break;
                    case KEYSTORE :
                        String storePath = (String)NullSafeStrings.findProperty( context, ConfigProperty.signKeystoreFile ).getValue();
                        String alias = (String)NullSafeStrings.findProperty( context, ConfigProperty.signKeyName ).getValue();
                        String aliasPwd = (String)NullSafeStrings.findProperty( context, ConfigProperty.signKeyPassword ).getValue();
                        String storePwd = (String)NullSafeStrings.findProperty( context, ConfigProperty.signKeystorePassword ).getValue();
                        String storeType = (String)NullSafeStrings.findProperty( context, ConfigProperty.signKeystoreType ).getValue();

                        // Same convention as above: null means the keystore check passed.
                        error = ReportHelper.checkKeyStore( storePath, alias, aliasPwd, storePwd, storeType );
                        if( error == null )
                        {
                            editor.statusLabel
                                .setText( LicenseMessages.getInstance().getMsg( "pdfKeystoreValidateValid" ) );
                        }
                        else
                        {
                            editor.statusLabel
                                .setText( LicenseMessages.getInstance().getMsg( "pdfKeystoreValidateInvalid" ) + " "
                                    + error );
                        }
                        editor.validateButton.setEnabled( true );
                        break;
                    // Other types change nothing, so the validating text and the disabled button
                    // from the click stay as they are.
                    default :
                        break;
                }

            }
        } );
        // One shot: without this the timer would rerun the check every 500 ms.
        timer.setRepeats( false );
        timer.start();
    }
}
