/*
 * Registers the comparison page with the remote GUI through IModule: a fixed name and path, a
 * display name read from the plugin's localized messages, an icon from the class path, and
 * visibility decided on each call by a system permission check.
 */
package com.inet.pdfc.webgui;

import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.IModule;

import java.net.URL;

/**
 * The comparison page as a module of the remote GUI: its name, address and icon, shown to users with the
 * comparison permission.
 */
public class WebGuiModule implements IModule
{

    @Override
    public String getName()
    {
        return "comparison";
    }

    @Override
    public String getDisplayName()
    {
        return PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( "pdfcModuleName" );
    }

    @Override
    public String getPath()
    {
        return "/comparison";
    }

    @Override
    public URL getIcon()
    {
        // The path is resolved relative to this class's package; the result is null if the image
        // is missing.
        return WebGuiModule.class.getResource( "structure/pdfc_html_client_48.png" );
    }

    @Override
    public boolean isAllowed()
    {
        return SystemPermissionChecker.checkAccess( PDFCWebGuiServerPlugin.PERMISSION_COMAPREGUI );
    }
}
