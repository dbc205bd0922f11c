package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.server.PDFCClientException;
import com.inet.pdfc.webgui.server.model.PublishProfileRequest;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Collections;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Publishes a profile.
 *
 */
public class PublishConfigHandler extends ServiceMethod<PublishProfileRequest, Void> {

    @Override
    public String getMethodName() {
        return "publishconfig";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Publishes the given profile for the current user.
     *
     * @param request the http request
     * @param response the http response
     * @param data the guid for the profile
     * @return always null
     * @throws IOException if publishing the profile cause an error
     */
    public Void publishConfig(HttpServletRequest request, HttpServletResponse response, PublishProfileRequest data) throws IOException {
        // A null GUID skips publishing and returns null without an error.
        ProfilePersistenceManager pMgr = PluginManager.getSingleInstance(ProfilePersistenceManager.class);
        GUID guid = data.getGuid();

        if (guid != null) {
            // The profile is published on behalf of the current user. A false result is reported
            // as a client error rather than ignored.
            if (!pMgr.publish(guid, UserManager.getInstance().getCurrentUserAccountID(), Collections.singleton( new ComparePersistence.UserOrGroup( Type.group, UsersAndGroups.GROUPID_ALLUSERS ) ))) {
                // publish failed
                throw new PDFCClientException("publishconfig.error");
            }
        }

        return null;
    }

    @Override
    public Object invoke(HttpServletRequest request, HttpServletResponse response, Object data) throws IOException {
        return publishConfig(request, response, (PublishProfileRequest) data);
    }

}
