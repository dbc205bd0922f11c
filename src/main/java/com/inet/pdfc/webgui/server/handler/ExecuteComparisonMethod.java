/*
 * Handles the "execute" service call, which starts a comparison that already exists. It loads the
 * comparison's persistence, switches to the requested profile if one is given, and prepares a
 * fresh CompareRunner with highlight data creation turned off and the settings of the comparison's
 * owner. The persistence then runs the compare with that runner. A request without a GUID does
 * nothing and still returns normally.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.i18n.ComparisonError;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.model.ExecuteRequest;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Execute a comparison
 *
 */
public class ExecuteComparisonMethod extends ServiceMethod<ExecuteRequest,Void> {

    @Override
    public String getMethodName() {
        return "execute";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Executes a compare
     *
     * @param httpRequest the request
     * @param httpResponse the response
     * @param request the request data
     * @return allways null
     * @throws IOException in case of a communication problem
     */
    public Void executeComparison( HttpServletRequest httpRequest,
                                HttpServletResponse httpResponse,
                                ExecuteRequest request ) throws IOException {
        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        final GUID guid = request.getGuid();
        if (guid != null) {
            // A new runner is created for each request, so the property and settings below affect
            // only this run.
            CompareRunner compareRunner = CompareRunnerFactory.createRunner();
            // The property value is passed as the string "false", not as a boolean.
            compareRunner.setComparerProperty( ComparatorProperty.createHighlightData, "false" );
            ComparePersistence persistence = persistenceFactory.getPersistence( guid );

            if (persistence == null) {
                throw new ComparisonException(ComparisonError.comparisonIDnotFound, request.getGuid());
            }
            // The configuration arrives as a string and is parsed with GUID.valueOf before it is
            // stored on the comparison. When it is null, the profile already set is kept.
            String profile = request.getConfiguration();
            if( profile != null )
            {
                persistence.setProfile( GUID.valueOf( profile ) );
            }
            // The settings come from the comparison's owner (persistence.getOwnerID()), not from
            // the caller, so a shared comparison runs with its owner's settings.
            compareRunner.setSettings( new UserSettingsImpl( persistence.getOwnerID() ).copy() );
            try {
                // When the IllegalStateException below is caught, the method still returns null,
                // so the client gets no error for a second execute request.
                persistence.comparePersistence( compareRunner );
            } catch (QuotaExceededException e) {
                // A quota failure while running the compare is turned into the client-facing
                // executeQuoataExceeded error.
                throw new ComparisonException(ComparisonError.executeQuoataExceeded);
            } catch (IllegalStateException e)  {
                // the comparison is already running, only log it
                PDFCWebGuiServerPlugin.LOGGER.debug( new Exception( "Comparison is already running", e ) );
            }

        }
        return null;
    }

    @Override
    public Object invoke( HttpServletRequest httpRequest, HttpServletResponse httpResponse, Object request )
            throws IOException {
        // The untyped entry point casts the payload to ExecuteRequest and delegates to
        // executeComparison.
        return executeComparison( httpRequest, httpResponse, (ExecuteRequest)request );
    }

}
