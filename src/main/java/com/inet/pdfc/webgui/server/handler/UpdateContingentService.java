/*
 * Reports how much of their quota the current user has used: disk space and comparisons used, each
 * with its limit, plus the page limit. The user's ID comes from the current account. Usage figures
 * come from UserPersistenceManager and limits from ContingentManager, and all five numbers are
 * packed into a Contingent for the view.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.server.persistence.ContingentManager.QUOTA_TYPE;
import com.inet.pdfc.webgui.server.events.data.Contingent;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This service requests the current contingent of the user for the view
 */
public class UpdateContingentService extends ServiceMethod<Void, Contingent> {
    @Override
    public String getMethodName() {
        return "updatecontingent";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * This method gets the current contingent of the user
     *
     * @param request
     *            the http request
     * @param response
     *            the http response
     * @return Contingent the contingent of the user
     */
    public Contingent getContingent(HttpServletRequest request, HttpServletResponse response, Void none)
            throws IOException {
        // get the user contingent
        UserPersistenceManager userController = ServerPluginManager.getInstance().getSingleInstance(UserPersistenceManager.class);
        ContingentManager contingentController = ServerPluginManager.getInstance().getSingleInstance(ContingentManager.class);

        // No request input is used; the answer always concerns the account logged in for this
        // request.
        GUID guid = UserManager.getInstance().getCurrentUserAccount().getID();
        UserContingent userContingent = userController.getUserContingent(guid);
        long hdd = userContingent.getUsedHardDiskSpace();
        // Limits are looked up by the user ID stored in the contingent record, while the record
        // itself was fetched by the account ID.
        long hddMax = contingentController.getQuotaValue(QUOTA_TYPE.hdd, userContingent.getUserID());
        long comparison = userContingent.getUsedComparison();
        long comparisonMax = contingentController.getQuotaValue(QUOTA_TYPE.comparisons, userContingent.getUserID());
        // Only a maximum is sent for pages; no used-pages figure goes into the Contingent.
        long pagesMax = contingentController.getQuotaValue(QUOTA_TYPE.pages, userContingent.getUserID());

        return new Contingent(hdd, hddMax, comparison, comparisonMax, pagesMax);
    }

    @Override
    public Object invoke(HttpServletRequest request, HttpServletResponse response, Object input) throws IOException {
        // The input is cast to Void, so the only value it can carry is null.
        return getContingent(request, response, (Void) input);
    }
}
