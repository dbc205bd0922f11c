package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.webgui.server.PDFCClientException;
import com.inet.pdfc.webgui.server.model.PublishRequest;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

import java.io.IOException;
import java.util.Collections;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Publishes a compare persistence.
 *
 */
public class PublishHandler extends ServiceMethod<PublishRequest, Void> {

    @Override
    public String getMethodName() {
        return "publish";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Sets the publish flag the given compare model.
     *
     * @param request the http request
     * @param response the http response
     * @param data the guid for the model
     * @return always null
     * @throws IOException if loading the compare model cause an error
     */
    public Void publish(HttpServletRequest request, HttpServletResponse response, PublishRequest data) throws IOException {
        // A null GUID or an unknown comparison does nothing and still returns null, so the client
        // sees success.
        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);

        GUID guid = data.getGuid();

        if (guid != null) {
            final ComparePersistence p = persistenceFactory.getPersistence(guid);
            if (p != null) {


                try {
                    p.publish(ComparePersistence.PUBLICATION_MODE.persistent_hidden, Collections.singleton( new ComparePersistence.UserOrGroup( Type.group, UsersAndGroups.GROUPID_ALLUSERS ) ));
                } catch (AccessDeniedException ex) {
                    // A refused publish becomes a client error keyed "publishconfig.denied", the
                    // same key prefix used for profile publishing.
                    throw new PDFCClientException("publishconfig.denied");
                }
            }
        }

        return null;
    }

    @Override
    public Object invoke(HttpServletRequest request, HttpServletResponse response, Object data) throws IOException {
        return publish(request, response, (PublishRequest) data);
    }

}
