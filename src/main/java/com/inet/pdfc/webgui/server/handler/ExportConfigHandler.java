package com.inet.pdfc.webgui.server.handler;

import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * {@link ServiceMethod} to export a configuration file.
 *
 */
public class ExportConfigHandler extends ServiceMethod<Void, Void> {

    @Override
    public String getMethodName() {
        return "exportconfig";
    }

    @Override
    public short getMethodType() {
        return 2;
    }

    /**
     * Export the configuration.
     * 
     * @param httpRequest the request,
     * @param httpResponse the response
     * @param dummy not used
     * @return null
     * @throws IOException if something is wrong
     */
    public Void exportConfig( HttpServletRequest httpRequest, HttpServletResponse httpResponse, Void dummy )
            throws IOException {
        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        // The content type comes from the container's MIME mapping for an .xml name and must be
        // set before the body is written.
        httpResponse.setContentType( httpRequest.getServletContext().getMimeType( "config.xml" ) );
        httpResponse.setHeader( "Content-Transfer-Encoding", "binary" );

        // profile saved in persistence cache
        DefaultProfile profile = null;
        String title = null;

        //TODO: get the information from the special parameter object
        String strGuid = httpRequest.getParameter( "configid" );
        // An id of the form "compare_<guid>" selects the profile stored with a comparison. Any
        // other id is treated as a profile GUID.
        String compareIdf = "compare" + '_';
        // The configid parameter must be present; startsWith is called on it without a null check.
        if (strGuid.startsWith( compareIdf )) {
            // ToDo if compare exist the user must be permission to it.
            ComparePersistence comparePersistence = persistenceFactory.getPersistence( GUID.valueOf( strGuid.substring( compareIdf.length() ) ) );
            if (comparePersistence != null) {
                title = comparePersistence.getMetaData().getProperty( "title" ) + ".xml";
                profile = comparePersistence.getProfile();
            }
        } else {
            GUID guid = GUID.valueOf( strGuid );
            UserAccount account = UserManager.getInstance().getCurrentUserAccount();
            ProfilePersistenceManager profilePersistenceManager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
            // Only profiles returned for the current account are searched, and the first GUID
            // match wins.
            for (ProfilePersistence persistence : profilePersistenceManager.getAllProfiles( account.getID() )) {
                if (guid.equals( persistence.getGUID() )) {
                    title = persistence.getName() + ".xml";
                    profile = persistence.getProfile();
                    break;
                }
            }
        }

        // An unknown id ends the request with the headers set and an empty body.
        if (profile == null) {
            // if no profile was found then return
            return null;
        }

        // A missing or blank title falls back to the localized "Unnamed" for the client's thread
        // locale, for example "Unnamed.xml".
        if (title == null || title.trim().length() == 0) {
            Locale threadLocale = ClientLocale.getThreadLocale();
            ResourceBundle bundle = ResourceBundle.getBundle( "com.inet.pdfc.webgui.i18n.pdfc", threadLocale );
            // set default title
            title = bundle.getString( "Unnamed" ) + ".xml";
        }

        // removes the '"' in title, because the content disposition give an exception if '"' is included
        ServletUtils.setContentDisposition( httpResponse, title.replace( "\"", "" ), false );

        // Create Properties with all settings from the profile
        Properties properties = profile.getProperties();

        // Convert all values from properties which are not String to String,
        // storeToXML will throw an exception if a value isnt a String
        Properties exportProperties = new Properties();
        // The copy receives the conversions and removals below, so they act only on
        // exportProperties.
        exportProperties.putAll( properties );
        // The loop reads the original key set while writing into the copy.
        for (Object key : properties.keySet()) {
            Object value = exportProperties.get( key );
            if (!(value instanceof String)) {
                exportProperties.put( key, String.valueOf( value ) );
            }
        }

        // Deprecated settings should not be saved
        for (PDFCProperty property : PDFCProperty.values()) {
            try {
                // Enum constants are public static fields, and getField also searches
                // superclasses, so this finds the constant's annotation even when the constant has
                // its own class body.
                if (property.getClass().getField( property.name() ).getAnnotation( Deprecated.class ) != null) {
                    exportProperties.remove( property.name() );
                }
            } catch (Exception e) {
                // A failure for one constant is logged and the loop goes on; that property then
                // stays in the export.
                PDFCWebGuiServerPlugin.LOGGER.warn( new Exception( "Remove deprecated profil setting failed.", e ) );
            }
        }

        // storeToXML writes the properties as XML with an empty comment; every value must already
        // be a String.
        exportProperties.storeToXML( httpResponse.getOutputStream(), "" );
        return null;
    }

    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object input ) throws IOException {
        return exportConfig( request, response, (Void)input );
    }

}
