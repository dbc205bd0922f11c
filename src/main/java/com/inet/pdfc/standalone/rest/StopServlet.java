/*
 * Handles /stop by shutting down the JVM, but only when ProductionEnvironmentCheck reports
 * production; otherwise the request does nothing and the response stays empty. Before exiting,
 * under a privileged user scope, it walks every managed user. For each user it finds the
 * comparisons owned by that user through a search on the owner tag, notifies each viewer of
 * disconnection, and then cleans the user's contingent. Any exception during cleanup is logged and
 * the exit still happens.
 */
package com.inet.pdfc.standalone.rest;

import com.inet.http.PluginServlet;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.standalone.PDFCStandalonePlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.shared.utils.ProductionEnvironmentCheck;
import com.inet.usersandgroups.api.user.UserAccountScope;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * A servlet that stops the main server
 */
public class StopServlet implements PluginServlet
{

  @Override
  public String getPathSpec()
  {
    return "/stop";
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
  public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
  {
    // We should only stop in productive enviroment.
    if( ProductionEnvironmentCheck.inProduction() )
    {
      // The privileged scope lets the lookups cover all users; try-with-resources closes it before
      // the exit below.
      try( UserAccountScope currentUserScope = UserAccountScope.createPrivileged() )
      {
        // Notify users
        PersistenceFactory pf = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        UserPersistenceManager upm = ServerPluginManager.getInstance().getSingleInstance( UserPersistenceManager.class );
        ContingentManager cm = ServerPluginManager.getInstance().getSingleInstance( ContingentManager.class );
        for( GUID u : upm.getManagedUserIDs() )
        {
          // Matches comparisons whose owner tag equals this user's id as a string.
          SearchCondition c = new SearchCondition( PersistenceFactory.TAG.OWNER.getTag().getTag(),
                                                   SearchCondition.SearchTermOperator.Equals,
                                                   u.toString() );
          SearchCommand cmd = new SearchCommand( new SearchExpression[] { c } );
          for( GUID lock : upm.getComparisonIDsForUser( u, cmd ) )
          {
            ComparePersistence persistence = pf.getPersistence( lock );
            // An id without a loaded persistence returns null and is skipped.
            if( persistence != null )
            {
              for( UserSession sess : persistence.getViewers() )
              {
                PDFCStandalonePlugin.getLogger().debug( String.valueOf( sess.getUserID() ) + " will disconnect" );
                // Every viewer session of the comparison receives the DISCONNECTED state.
                persistence.notifyUserAccess( sess, UserState.DISCONNECTED );
              }
            }
          }
          // The contingent is cleaned after all of this user's comparisons have been handled.
          cm.cleanUpContingent( u, null );
          PDFCStandalonePlugin.getLogger().debug( "Clearup " + u );
        }
      }
      catch( Exception ex )
      {
        // Only the message text is logged, not the stack trace, and shutdown continues.
        PDFCStandalonePlugin.getLogger().error( "Error occur by clean " + ex );
      }
      PDFCStandalonePlugin.getLogger().debug( "Background Process will terminate" );
      // Exit code 0 is used whether or not cleanup succeeded.
      System.exit( 0 );
    }
  }
}
