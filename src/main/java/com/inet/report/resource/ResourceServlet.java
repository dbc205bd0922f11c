/*
 * Serves files from the class path below com/inet/report. The request's path info is added to that
 * prefix, and the resource found by this class's loader is sent as static content; if there is
 * none, a not-found answer is sent.
 */
package com.inet.report.resource;

import com.inet.servlet.PluginServlet;
import com.inet.shared.servlet.ServletUtils;

import java.io.IOException;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet serves the static resources of the reporting engine from the class path.
 */
public class ResourceServlet extends HttpServlet implements PluginServlet
{

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getPathSpec()
    {
        // Requests below /resource reach service, with the rest of the path as the path info.
        return "/resource";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        // path below the package of the engine, e.g. "/html2/viewer/a.css" for "com/inet/report/html2/viewer/a.css"
        String pathInfo = request.getPathInfo();
        URL url = null;
        // A missing path info, one that contains "..", or one naming a .class file is never looked
        // up, so it ends in the not-found answer.
        if( pathInfo != null && !pathInfo.contains( ".." ) && !pathInfo.endsWith( ".class" ) )
        {
            // The path info begins with a slash, which joins it to the prefix.
            url = ResourceServlet.class.getClassLoader().getResource( "com/inet/report" + pathInfo );
        }
        if( url == null )
        {
            ServletUtils.sendFileNotExist( request, response );
            return;
        }
        ServletUtils.sendStaticContent( url, this, request, response );
    }
}
