package com.inet.pdfc.gui.settings;

import com.inet.id.GUID;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.MainWindow;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;

import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Asks for the name of a new profile and creates it as a copy of a given profile; the copy becomes the current
 * profile.
 */
public class NewProfileDialog {

    /**
     * Told when a new profile has become the current profile.
     */
    public interface ProfileUpdateListener {

        /**
         * Shows the current profile of the {@link ProfileManager}.
         */
        void update();
    }

    /**
     * Asks for a name until it is free or the user cancels, then duplicates the profile.
     *
     * @param source the profile to copy
     * @param owner the owner of the dialog
     * @param listener told when the copy is the current profile
     */
    public static void showDialog( ProfilePersistence source, MainWindow owner, ProfileUpdateListener listener ) {
        ProfilePersistenceManager manager = GUIUtils.getConfigurationManager();
        GUID userID = GUIUtils.getUserID();
        String name = Msg.getMsg( "Settings.gui.configuration.duplicate.name", source.getName() );
        try {
            while( true ) {
                Object input = JOptionPane.showInputDialog( owner, Msg.getMsg( "Settings.gui.configuration.duplicate.message" ),
                                                            Msg.getMsg( "Settings.gui.configuration.duplicate.title" ),
                                                            JOptionPane.QUESTION_MESSAGE, null, null, name );
                if( input == null || input.toString().trim().isEmpty() ) {
                    return;
                }
                name = input.toString().trim();
                String newID;
                try {
                    newID = manager.duplicate( source.getGUID().toString(), userID, name );
                } catch( IllegalArgumentException e ) {
                    newID = null; // the name is taken
                }
                if( newID != null && !newID.isEmpty() ) {
                    ProfileManager.setPersistence( manager.getProfile( userID, GUID.valueOf( newID ) ) );
                    listener.update();
                    return;
                }
                JOptionPane.showMessageDialog( owner, Msg.getMsg( "Settings.gui.configuration.duplicate.exists", name ),
                                               Msg.getMsg( "Settings.gui.configuration.duplicate.title" ), JOptionPane.WARNING_MESSAGE );
            }
        } catch( IOException e ) {
            new ErrorDialog( owner, Msg.getMsg( "Error.Title.Error" ), e.getMessage(), ExceptionDataFactory.createExceptionData( e ), 0 )
                            .setVisible( true );
        }
    }
}
