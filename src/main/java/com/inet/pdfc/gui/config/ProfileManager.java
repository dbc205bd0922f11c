package com.inet.pdfc.gui.config;

import com.inet.id.GUID;
import com.inet.pdfc.Startup;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.Palette;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * 
 * Holds the current profile and the GUI settings.
 */
public class ProfileManager implements Palette
{

    /**
     * singleton storage of the current default profile
     */
    private static DefaultProfile currentProfile = new DefaultProfile();

    /**
     * singleton storage of the GUI settings file
     */
    private static Properties settings = loadSettings( getSettingsFile() );

    /**
     * The persistence this profile provider is currently working on. {@code null} means, that the default profile is
     * used.
     */
    private static ProfilePersistence persistence;

    /**
     * Lock for accessing the profile and settings values.
     */
    private static final Object lock = new Object();

    /**
     * Listeners that are informed when the persistence changes.
     */
    private static List<PropertyChangeListener> changeListeners = new ArrayList<>();

    /**
     * If true profile changes are not accepted.
     */
    private static boolean suppressSave = false;

    /**
     * Loads the profile and applies it to the default profile.
     * 
     * @param profilePersistence the profile to be used
     */
    public static void setPersistence( ProfilePersistence profilePersistence )
    {
        // Ignore "null", same persistence or profile changes as a reaction to
        // the GUI.
        // We do not want to re-apply the changes and the profile values.
        if( profilePersistence == null || profilePersistence == persistence || suppressSave )
        {
            return;
        }
        // We have a new profile now. No settings. No changes here.
        ProfilePersistence oldPersistence = persistence;
        // Set before the lock is taken, and readers such as getPersistence do not lock.
        persistence = profilePersistence;

        // Ok, now lets change the internal settings into the given ones.
        DefaultProfile profile = profilePersistence.getProfile();

        // Apply those settings onto the default profile. Just update all
        // properties
        synchronized( lock )
        {
            Properties properties = new Properties();
            // Name and description are copied by key, separately from the PDFCProperty loop.
            properties.setProperty( "PROFIL_NAME", profile.getString( "PROFIL_NAME" ) );
            properties.setProperty( "PROFIL_DESCRIPTION", profile.getString( "PROFIL_DESCRIPTION" ) );
            for( PDFCProperty<?> o : PDFCProperty.values() )
            {
                String value = profile.getString( o );
                Object defaultValue = o.getDefaultValue();
                if( defaultValue != null )
                    defaultValue = defaultValue.toString();

                // Only values that differ from the property default are put. The default is
                // compared as a string, so a default of Boolean.FALSE equals "false". A null
                // default is handled by Objects.equals.
                if( !Objects.equals( defaultValue, value ) )
                {
                    properties.setProperty( o.name(), value );
                }
            }

            // Update those properties
            currentProfile.putValues( properties );
        }

        Properties settings = getSettings();
        String lastConfig = settings.getProperty( "lastConfig" );
        String newConfig = persistence.getGUID().toString();
        // The settings file is rewritten only when the last used GUID actually changes.
        if( !newConfig.equals( lastConfig ) )
        {
            settings.setProperty( "lastConfig", newConfig );

            try
            {
                saveSettings();
            }
            catch( IOException e )
            {
                // A failed settings save is reported, and listeners are still notified.
                ErrorDialog.showError( e, null );
            }
        }

        // Fire the event
        PropertyChangeEvent evt = new PropertyChangeEvent( ProfileManager.class, "profile", oldPersistence, profilePersistence );
        // Each listener is guarded on its own, so one that throws does not stop the rest.
        for( PropertyChangeListener listener : changeListeners )
        {
            try
            {
                listener.propertyChange( evt );
            }
            catch( Throwable e )
            {
                ErrorDialog.showError( e, null );
            }
        }
    }

    /**
     * Saves the current profile into the current persistence, unless that persistence is the default profile.
     */
    public static void saveProfile()
    {
        try
        {
            // While true, setPersistence calls triggered during the save are ignored. The finally
            // block resets it even when something other than IOException is thrown.
            suppressSave = true;
            synchronized( lock )
            {

                if( persistence != null )
                {
                    String metaValue = persistence.getMetaValue( "default" );
                    // Persistences whose "default" meta value is exactly "true" are never written
                    // back.
                    if( metaValue == null || !metaValue.equals( Boolean.TRUE.toString() ) )
                    {
                        persistence.setProfile( new DefaultProfile( getProfile() ) );
                        GUIUtils.getConfigurationManager().save( persistence, GUIUtils.getUserID() );
                    }
                }

            }
        }
        catch( IOException e1 )
        {
            String errorMessage = Msg.getMsg( "Gui.setting.error.configurationsave.failed" );
            new ErrorDialog( null, "Error", errorMessage, null, 0 ).setVisible( true );
        }
        finally
        {
            suppressSave = false;
        }
    }

    /**
     * Applies the profile onto the current profile
     * 
     * @param profile profile to apply
     */
    public static void applyProfile( DefaultProfile profile )
    {
        if( profile == null )
        {
            return;
        }

        synchronized( lock )
        {
            Properties properties = new Properties();
            properties.setProperty( "PROFIL_NAME", profile.getString( "PROFIL_NAME" ) );
            properties.setProperty( "PROFIL_DESCRIPTION", profile.getString( "PROFIL_DESCRIPTION" ) );
            // Unlike setPersistence, this copies every property, including those at their default.
            for( PDFCProperty<?> key : PDFCProperty.values() )
            {
                String value = profile.getString( key );
                properties.setProperty( key.name(), value );
            }
            currentProfile.putValues( properties );
        }
    }

    /**
     * @return profile persistence belonging to the current profile. May be {@code null}
     */
    public static ProfilePersistence getPersistence()
    {
        return persistence;
    }

    /**
     * @return the name of the profile this manager is working on, may be {@code null}
     */
    public static String getProfileName()
    {
        return persistence != null ? persistence.getName() : null;
    }

    /**
     * @return the owner id of the current profile
     */
    public static GUID getOwnerID()
    {
        return persistence != null ? persistence.getOwnerID() : null;
    }

    /**
     * Adds a change listener that is informed when the profile persistence changes.
     * 
     * @param changeListener listener to inform
     */
    public static void addChangeListener( PropertyChangeListener changeListener )
    {
        // Duplicates, judged by equals, are added only once. No method removes a listener.
        if( !changeListeners.contains( changeListener ) )
            changeListeners.add( changeListener );
    }

    /**
     * Loads the settings from a file.
     * 
     * @param file file to load the properties from
     * @return the loaded properties
     */
    private static Properties loadSettings( File file )
    {
        Properties properties = new Properties();
        try( FileInputStream fileInputStream = new FileInputStream( file ) )
        {
            try
            {
                // A malformed or unreadable file is reported, and the properties returned are
                // possibly empty. This method never throws, which keeps the static settings
                // initializer from failing.
                properties.loadFromXML( fileInputStream );
            }
            catch( InvalidPropertiesFormatException e )
            {
                Startup.LOGGER_GUI.error( "GUI configuation file '" + file + "' appears to be corrupted, please delete this file." );
                Startup.LOGGER_GUI.debug( e );
            }
            catch( IOException e )
            {
                ErrorDialog.showError( e, null );
            }
            finally
            {
                fileInputStream.close();
            }
        }
        catch( IOException e )
        {
            ErrorDialog.showError( e, null );
        }
        return properties;
    }

    /**
     * @return the file were the GUI settings are saved
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "SwingGui - User output directory." )
    private static File getSettingsFile()
    {
        // The file sits in the user's home directory. If it is missing, an empty XML properties
        // file is created first so that loadSettings can parse it. saveSettings also goes through
        // here.
        File file = new File( System.getProperty( "user.home" ) + "/.pdfcgui" );
        if( !file.exists() )
        {
            Properties properties = new Properties();
            try( FileOutputStream fileOutputStream = new FileOutputStream( file ) )
            {
                try
                {
                    properties.storeToXML( fileOutputStream, "" );
                }
                finally
                {
                    fileOutputStream.close();
                }
            }
            catch( IOException exc )
            {
                ErrorDialog.showError( exc, null );
            }
        }
        return file;
    }

    /**
     * @return the current default profile
     */
    public static DefaultProfile getProfile()
    {
        return currentProfile;
    }

    /**
     * returns the GUI settings as properties
     * 
     * @return the GUI settings as properties
     */
    public static Properties getSettings()
    {
        // Returns the shared live object. Changes reach the disk only through saveSettings.
        return settings;
    }

    /**
     * stores the settings into the GUI settings file
     * 
     * @throws IOException
     */
    public static void saveSettings() throws IOException
    {
        try( OutputStream outputStream = new FileOutputStream( getSettingsFile() ) )
        {
            // Replaces the whole file with the current settings.
            settings.storeToXML( outputStream, "" );
        }
    }

}
