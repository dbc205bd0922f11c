/*
 * Saves the current user's view options by serializing the whole request object to JSON and
 * writing it into the user data field named by
 * PDFCWebGuiServerPlugin.USERFIELD_PDFCWEBGUIVIEWOPTIONS.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.lib.json.Json;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.model.ViewOptionsData;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Service for saving the view options of the user
 */
public class ViewOptionsService extends ServiceMethod<ViewOptionsData, Void> {
    @Override
    public String getMethodName() {
        return "viewoptions";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * This method saves the options in the user data
     *
     * @param request
     *            the http request
     * @param response
     *            the http response
     * @param viewOptions
     *            the view options to save
     * @return null
     */
    public Void saveViewOptions(HttpServletRequest request, HttpServletResponse response, ViewOptionsData viewOptions)
            throws IOException {
        // get the user manager that links to the user data
        UserManager um = UserManager.getInstance();
        UserAccount userAccount = um.getCurrentUserAccount();

        // Only the view options field is put into this MutableUserData, so the update carries just
        // that one entry.
        MutableUserData userData = new MutableUserData();
        // Every save stores the complete options object; nothing here is merged with options
        // stored earlier.
        userData.put(PDFCWebGuiServerPlugin.USERFIELD_PDFCWEBGUIVIEWOPTIONS, new Json().toJson(viewOptions));
        // The target is the account of the current request; no user ID is taken from the input.
        um.updateUserData(userAccount.getID(), userData);
        return null;
    }

    @Override
    public Object invoke(HttpServletRequest request, HttpServletResponse response, Object input) throws IOException {
        return saveViewOptions(request, response, (ViewOptionsData) input);
    }
}
