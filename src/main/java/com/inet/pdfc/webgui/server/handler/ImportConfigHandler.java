/*
 * Replaces the settings of an existing profile with a configuration file uploaded in the request.
 * importConfig acts only when the request carries a GUID and at least one attachment; otherwise it
 * returns null without changes. It reads just the first uploaded part, builds a SourceProfile from
 * it and the first attachment's name, and passes it to ProfilePersistenceManager.update for the
 * current user account. invoke casts its input and delegates.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.config.SourceProfile;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.PDFCClientException;
import com.inet.pdfc.webgui.server.events.data.DocumentAttachment;
import com.inet.pdfc.webgui.server.model.ImportProfileRequest;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * {@link ServiceMethod} to import a configuration file.
 *
 */
public class ImportConfigHandler extends ServiceMethod<ImportProfileRequest, Void> {

    @Override
    public String getMethodName() {
        return "importconfig";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Import the configuration.
     * 
     * @param httpRequest the request
     * @param httpResponse the response
     * @param importProfileRequest parameter to import of the file
     * @return null
     * @throws IOException if something is wrong
     */
    public Void importConfig( HttpServletRequest httpRequest, HttpServletResponse httpResponse,
            ImportProfileRequest importProfileRequest ) throws IOException {
        GUID guid = importProfileRequest.getGuid();
        if (guid != null) {
            DocumentAttachment[] attachments = importProfileRequest.getAttachments();
            if (attachments.length > 0) {
                // The part name evaluates to "attachment0", so any further attachments are
                // ignored; try-with-resources closes the part stream.
                try (InputStream in = httpRequest.getPart( "attachment" + 0 ).getInputStream()) {
                    SourceProfile profile = new SourceProfile( in, attachments[0].getName() );
                    if (!PluginManager.getSingleInstance( ProfilePersistenceManager.class ).update( guid, profile,
                            UserManager.getInstance().getCurrentUserAccount() )) {
                        throw new PDFCClientException( "importconfig.error" );
                    }
                } catch( Exception e ) {
                    // has a localText pattern
                    PDFCWebGuiServerPlugin.LOGGER.error( e );
                    // This catch also receives the "importconfig.error" exception thrown above, so
                    // every failure reaches the client as "importconfig.cause.error" with the
                    // caught exception's localized message.
                    throw new PDFCClientException( "importconfig.cause.error", e.getLocalizedMessage() );
                }
            }
        }
        return null;
    }

    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object input ) throws IOException {
        return importConfig( request, response, (ImportProfileRequest)input );
    }

}
