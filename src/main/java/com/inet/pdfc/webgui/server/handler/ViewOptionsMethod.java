/*
 * Handles the "viewoptions" service call: it serializes the client's ViewOptionsData to JSON and
 * stores it in the current user's account under the plugin's view-options user field, using
 * UserManager.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.lib.json.Json;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.model.ViewOptionsData;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * method that saves the view options in UM.
 */
public class ViewOptionsMethod extends ServiceMethod<ViewOptionsData, Void>{

    @Override
    public String getMethodName() {
        return "viewoptions";
    }


    @Override
    public short getMethodType() {
        return 1;
    }


    public Void saveViewOptions(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
            ViewOptionsData options)
            throws IOException {
        UserManager um = UserManager.getInstance();
        UserAccount user = um.getCurrentUserAccount();
        // A fresh MutableUserData holds only the view-options field, so that is the only field
        // passed to updateUserData.
        MutableUserData userData = new MutableUserData();
        // The whole options object is stored as one JSON string.
        userData.put( PDFCWebGuiServerPlugin.USERFIELD_PDFCWEBGUIVIEWOPTIONS, new Json().toJson( options ) );
        um.updateUserData( user.getID(), userData );
        return null;
    }


    @Override
    public Object invoke( HttpServletRequest httpRequest, HttpServletResponse httpResponse, Object request )
            throws IOException {
        // The untyped entry point casts the payload to ViewOptionsData and delegates to
        // saveViewOptions.
        return saveViewOptions( httpRequest, httpResponse, (ViewOptionsData)request );
    }

}
