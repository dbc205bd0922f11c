/*
 * Handles the "updatecontingent" service call, which reports the current user's quota state. Usage
 * figures come from the user's UserContingent, taken from UserPersistenceManager, and limits come
 * from ContingentManager for each quota type. The result pairs used and maximum values for disk
 * space and comparisons, plus the maximum page count.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.webgui.server.events.data.Contingent;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Returns the contingent data of the current user.
 */
public class UpdateContingentMethod extends ServiceMethod<Void,Contingent> {

    @Override
    public String getMethodName() {
        return "updatecontingent";
    }


    @Override
    public short getMethodType() {
        return 1;
    }


    /**
     * fetches contingent information
     *
     * @param httpRequest the request
     * @param httpResponse the response
     * @param request not used
     * @return the used and maximum values of the current user's contingent
     * @throws IOException in case of an communication error
     */
    public Contingent fetchContingent( final HttpServletRequest httpRequest, final HttpServletResponse httpResponse,
                                                        final Void request ) throws IOException
    {
        UserPersistenceManager upm = ServerPluginManager.getInstance().getSingleInstance(
            UserPersistenceManager.class );
        ContingentManager cm = ServerPluginManager.getInstance().getSingleInstance(
            ContingentManager.class );
        // The contingent is looked up by the current account ID. The quota lookups below then use
        // the user ID stored in that contingent.
        UserContingent uc = upm.getUserContingent( UserManager.getInstance().getCurrentUserAccount().getID() );


        long hddUsed = uc.getUsedHardDiskSpace();
        // Each limit is read from ContingentManager by quota type and user, so different users can
        // have different maximums.
        long hddMax = cm.getQuotaValue( ContingentManager.QUOTA_TYPE.hdd, uc.getUserID() );

        long compareUsed = uc.getUsedComparison();
        long compareMax = cm.getQuotaValue( ContingentManager.QUOTA_TYPE.comparisons, uc.getUserID() );

        // For pages only the maximum is passed on, because no usage count for pages is read here.
        long pagesMax = cm.getQuotaValue( ContingentManager.QUOTA_TYPE.pages, uc.getUserID() );
        return new Contingent( hddUsed, hddMax, compareUsed, compareMax, pagesMax );
    }


    @Override
    public Object invoke( HttpServletRequest httpRequest, HttpServletResponse httpResponse, Object request )
            throws IOException {
        // The request body carries no data, so casting it to Void just passes null through.
        return fetchContingent( httpRequest, httpResponse, (Void)request );
    }

}
