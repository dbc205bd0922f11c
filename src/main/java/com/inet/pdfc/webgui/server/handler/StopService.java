/*
 * Cancels a running comparison identified by the request GUID. A missing GUID or an unknown
 * comparison is ignored, and the call returns null without error.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.webgui.server.model.ExecuteRequest;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StopService extends ServiceMethod<ExecuteRequest, Void> {
    @Override
    public String getMethodName() {
        return "stop";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * This always returns null, so the client gets no confirmation of whether anything was
     * actually cancelled.
     */
    public Void stop(HttpServletRequest req, HttpServletResponse response, ExecuteRequest request) throws IOException {
        GUID guid = request.getGuid();
        if (guid != null) {
            // get the comparison with this id
            PersistenceFactory controller = PluginManager.getSingleInstance(PersistenceFactory.class);
            // The lookup may find nothing for a GUID, which is why the result is checked before
            // cancelling.
            ComparePersistence existingCompare = controller.getPersistence(guid);
            if (existingCompare != null) {
                // cancel the compare action
                existingCompare.cancel(null, false);
            }
        }
        return null;
    }

    @Override
    public Object invoke(HttpServletRequest req, HttpServletResponse response, Object input) throws IOException {
        // The input must be an ExecuteRequest; any other object fails with a ClassCastException.
        return stop(req, response, (ExecuteRequest) input);
    }
}
