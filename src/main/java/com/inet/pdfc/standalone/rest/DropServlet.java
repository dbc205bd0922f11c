/*
 * Handles /drop by loading one or two local files into a new comparison and redirecting the
 * browser to it on the standalone port. With only one path, that file becomes the first document
 * and no comparison runs; with two, the second document is set and the comparison starts. With
 * neither, the browser goes to the public start page. Errors while creating or filling the
 * comparison are swallowed, and the redirect to the new id happens regardless.
 */
package com.inet.pdfc.standalone.rest;

import com.inet.http.PluginServlet;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.standalone.PDFCStandalonePlugin;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * A servlet that parses and compare two documents from the filesystem.
 *
 */
public class DropServlet implements PluginServlet
{

  @Override
  public String getPathSpec()
  {
    return "/drop";
  }

  @Override
  public void init( ServletConfig config ) throws ServletException
  {
    // Nothing to init
  }

  @Override
  public void destroy()
  {
    // Nothing to destroy
  }

  @Override
  @SuppressFBWarnings( value = { "PATH_TRAVERSAL_IN", "PT_ABSOLUTE_PATH_TRAVERSAL",
      "PT_RELATIVE_PATH_TRAVERSAL", "UNVALIDATED_REDIRECT" }, justification = "static path, no user input" )
  public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
  {
    String path1 = req.getParameter( "path1" );
    String path2 = req.getParameter( "path2" );
    @SuppressWarnings( "unused" )
    String xml = req.getParameter( "xml" ); // currently not supported

    // With no paths, no comparison is created and only the start page opens.
    if( path1 == null && path2 == null )
    {
      String redirect = "http://127.0.0.1:" + PDFCStandalonePlugin.PORT + "/public/";
      resp.sendRedirect( redirect );
      return;
    }
    // A lone path2 is moved into path1, so ?path2=/tmp/a.pdf behaves like ?path1=/tmp/a.pdf.
    if( path1 == null && path2 != null )
    {
      path1 = path2;
      path2 = null;
    }

    // The new id names the comparison, doubles as the session id and becomes the last segment of
    // the redirect URL.
    GUID id = GUID.generateNew();

    PersistenceFactory pf = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
    UserAccount activeUser = UserManager.getInstance().getCurrentUserAccount();
    try
    {
      // The comparison belongs to the current user account and is created under the "standalone"
      // key.
      ComparePersistence persistence = pf.createPersistence( id, new UserSession( activeUser.getID(), id.toString() ), "standalone" );

      if( path1 != null )
      {
        // The local path is turned into a file URL, and the first boolean selects the first
        // document slot.
        persistence.setDocument( new File( path1 ).toURI().toURL(), true, true );
      }
      if( path2 != null )
      {
        persistence.setDocument( new File( path2 ).toURI().toURL(), false, true );
        // The comparison starts only once the second document is in place.
        persistence.comparePersistence( CompareRunnerFactory.createRunner() );
      }
    }
    catch( AccessDeniedException | QuotaExceededException | IllegalArgumentException | IOException ignore )
    {
      // QuotaExceededException Should be ignored here
      // AccessDeniedException Should not occur
      // IllegalArgumentException Bad input files
    }
    // The redirect happens even after a swallowed error, so the page for this id shows whatever
    // state was reached.
    String redirect = "http://127.0.0.1:" + PDFCStandalonePlugin.PORT + "/public/" + id;
    resp.sendRedirect( redirect );
  }
}
