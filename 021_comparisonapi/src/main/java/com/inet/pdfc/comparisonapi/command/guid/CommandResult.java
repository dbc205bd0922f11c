/*
 * Serves result requests for a comparison through one handler per result type, then records the
 * user's session state. A static map, filled in the static initializer, holds the handlers, and
 * addResultHandler refuses a second handler for a type already present. resolveResultHandler picks
 * the type from the first path token, falling back to ResultType.DEFAULT. Both handle and
 * coreServletHasToHandleRequest use it. After the handler returns its output, handle reports the
 * user's access to the comparison as disconnected or idle.
 */
package com.inet.pdfc.comparisonapi.command.guid;

import com.inet.annotations.InternalApi;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.command.guid.results.ChangeListResultHandler;
import com.inet.pdfc.comparisonapi.command.guid.results.DetailResultHandler;
import com.inet.pdfc.comparisonapi.command.guid.results.ImageResultHandler;
import com.inet.pdfc.comparisonapi.command.guid.results.PlainResultHandler;
import com.inet.pdfc.comparisonapi.command.guid.results.ResultHandler;
import com.inet.pdfc.comparisonapi.command.guid.results.ResultType;
import com.inet.pdfc.comparisonapi.command.guid.results.StatisticsResultHandler;
import com.inet.pdfc.comparisonapi.command.guid.results.SummaryResultHandler;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.server.RequestParameters;
import com.inet.pdfc.comparisonapi.server.data.GuidApiCommand;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Delivers the result of a comparison through the registered result handlers.
 */
@InternalApi
public class CommandResult extends GuidApiCommand
{

  /**
   * List of all result handlers. The pattern is as follows:<br>
   * key -> '{resulttype}'<br>
   * value -> Handler
   */
  public static final Map<ResultType, ResultHandler> COMMAND_RESULT_HANDLER = new HashMap<>();

  /**
   * Runs once when the class loads. Two handlers with the same result type here would make
   * addResultHandler throw and fail class initialization.
   */
  static
  {
    addResultHandler( new PlainResultHandler() );
    addResultHandler( new SummaryResultHandler() );
    addResultHandler( new DetailResultHandler() );
    addResultHandler( new ImageResultHandler() );
    addResultHandler( new ChangeListResultHandler() );
    addResultHandler( new StatisticsResultHandler() );
  }

  /**
   * Registers a new result handler.
   *
   * @param resultHandler the handler to register
   */
  public static void addResultHandler( ResultHandler resultHandler )
  {
    // The check uses getResultType, so a later handler can never replace an existing one.
    if( COMMAND_RESULT_HANDLER.containsKey( resultHandler.getResultType() ) )
    {
      throw new IllegalArgumentException(
          "A handler with the type '" + resultHandler.getResultType().getName() + "' is already registered!" );
    }
    COMMAND_RESULT_HANDLER.put( resultHandler.getResultType(), resultHandler );
  }

  /**
   * Creates a new instance for the api.
   */
  public CommandResult()
  {
    super( "result" );
  }

  /**
   * Get an unmodifiable map of the handlers.
   *
   * @return the map
   */
  public static final Map<ResultType, ResultHandler> getCommandResultHandlers()
  {
    // The result is an unmodifiable view of the shared map, so handlers added later through
    // addResultHandler still appear in it.
    return Collections.unmodifiableMap( COMMAND_RESULT_HANDLER );
  }

  @Override
  public OutputElement handle( @Nonnull HttpServletRequest request,
                               @Nonnull HttpServletResponse response,
                               @Nullable ComparePersistence apiService,
                               @Nullable GUID uuid,
                               @Nullable List<String> pathTokens,
                               boolean previewModeEnabled ) throws IOException
  {
    RequestParameters requestParameters = new RequestParameters( request );
    // Resolving first means an unknown result type is rejected before the log line, the handler
    // call or the session notification.
    ResultHandler resultHandler = resolveResultHandler( pathTokens );
    ComparisonAPIPlugin.LOGGER.debug( SessionStore.getHttpSessionId() + " for api call result " + resultHandler.getResultType() + " parameter ->" + requestParameters );

    // the client can set the free parameter
    boolean disconnect = requestParameters.getParameter( "free" ) != null;
    // The "free" parameter counts only by its presence, whatever its value. The current account is
    // passed to the handler, and its id keys the session notification below.
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
    OutputElement handle = resultHandler.handle( request, response, uuid, userAccount, false );

    UserSession userSession = new UserSession( userAccount.getID(), uuid.toString() );
    // The state is reported only after the handler returns, so an exception from the handler skips
    // it. Without "free" the session is marked idle rather than disconnected.
    if( disconnect )
    {
      apiService.notifyUserAccess( userSession, UserState.DISCONNECTED );
    }
    else
    {
      apiService.notifyUserAccess( userSession, UserState.IDLE );
    }
    return handle;
  }

  private ResultHandler resolveResultHandler( List<String> pathTokens ) throws ClientMessageException
  {
    // With no path token the default type is used. A first token that names no known type fails
    // with error.resultTypeUnknown, naming that token.
    ResultType resultType = ResultType.DEFAULT;
    if( pathTokens != null && !pathTokens.isEmpty() )
    {
      resultType = ResultType.fromName( pathTokens.get( 0 ) );
      if( resultType == null )
      {
        throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.resultTypeUnknown", pathTokens.get( 0 ) ) );
      }
    }
    // A known type may still have no registered handler. That case gives the same message, naming
    // the type instead.
    ResultHandler resultHandler = COMMAND_RESULT_HANDLER.get( resultType );
    if( resultHandler == null )
    {
      throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.resultTypeUnknown", resultType.getName() ) );
    }
    return resultHandler;
  }

  @Override
  public Boolean coreServletHasToHandleRequest( HttpServletRequest request, GUID jobID, List<String> pathTokens )
  {
    // If the type cannot be resolved, the superclass decides, so an unknown type does not make
    // this check fail. The error comes later from handle.
    try
    {
      ResultHandler resultHandler = resolveResultHandler( pathTokens );
      return resultHandler.coreServletHasToHandleRequest( request, jobID, pathTokens );
    }
    catch( ClientMessageException e )
    {
      return super.coreServletHasToHandleRequest( request, jobID, pathTokens );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getHelpPageKey()
  {
    return "comparisonapi-guid-result";
  }

}
