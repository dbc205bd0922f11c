/*
 * Starts a comparison of two uploaded or linked documents for the current user and returns its
 * result or a redirect to it. execute parses the request and resolves a profile: an uploaded
 * profile file, a named user profile, or the first global profile. createComparePersistence then
 * creates a persistence and stores the name, the profile and both documents. execute sets
 * passwords in parallel, waits until both password flags are known, starts the comparison and, for
 * synchronous result types, waits for it up to ComparisonHelper's timeout. The registered
 * ResultHandler writes the answer; otherwise the client is redirected to the result URL.
 * coreServletHasToHandleRequest decides which requests reach this command.
 */
package com.inet.pdfc.comparisonapi.command;

import com.inet.http.ClientMessageException;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.ComparisonHelper;
import com.inet.pdfc.comparisonapi.command.guid.CommandResult;
import com.inet.pdfc.comparisonapi.command.guid.results.ResultHandler;
import com.inet.pdfc.comparisonapi.command.guid.results.ResultType;
import com.inet.pdfc.comparisonapi.model.ComparisonGUID;
import com.inet.pdfc.comparisonapi.model.FileSource;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.OutputFormat;
import com.inet.pdfc.comparisonapi.model.compare.CompareRequestData;
import com.inet.pdfc.comparisonapi.server.data.ApiCommand;
import com.inet.pdfc.config.SourceProfile;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.ThreadPool;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 *
 * Start a comparison.
 * <pre>{@code
 * /api/comparison/compare
 * }</pre>
 */
@Tag( name = "PDF Comparison", //
      description = "Operations for comparing PDF documents" )
public class CompareCommand extends ApiCommand
{

    public CompareCommand()
    {
        // The command name "compare" is the path segment under /api/comparison that selects this
        // command.
        super( "compare" );
    }

    @Operation( //
                summary = "Compare two PDF files", //
                description = "Initiates a comparison between two PDF files. The endpoint accepts GET query parameters as well as POST bodies. Files can be provided either via direct upload or URLs. An optional comparison profile can be specified to customize the comparison settings. The comparison will be processed asynchronously and a GUID will be returned to track the status.", //
                responses = {
                               @ApiResponse( responseCode = "200", description = "Comparison initiated successfully. Returns a comparison ID (GUID) that can be used to track the comparison status and retrieve results.", content = @Content( schema = @Schema( implementation = ComparisonGUID.class ) ) ),
                               @ApiResponse( responseCode = "400", description = "Invalid request parameters. Common causes: missing files, invalid file format, unsupported PDF version, corrupted files, invalid profile configuration" ),
                               @ApiResponse( responseCode = "401", description = "User not authenticated" ),
                               @ApiResponse( responseCode = "403", description = "User does not have permission to perform comparisons" ),
                               @ApiResponse( responseCode = "413", description = "Files too large or user quota exceeded. Check quota limits using the info endpoint." ),
                }//
    )
    @RequestBody( description = "Optional POST request data containing the files to compare and optional settings. GET query parameters are supported as well.", required = false, content = @Content( schema = @Schema( implementation = CompareRequestData.class ) ) )
    @SuppressFBWarnings( value = "UNVALIDATED_REDIRECT", justification = "The redirect URL is created from internally known parameters without user interaction." )
    @Override
    public OutputElement execute( @Parameter( description = "HTTP request containing comparison data" ) @Nonnull HttpServletRequest req, //
                                  @Parameter( description = "HTTP response for returning results" ) @Nonnull HttpServletResponse resp, //
                                  @Parameter( description = "Optional path parameters" ) @Nullable List<String> pathElements, //
                                  @Parameter( description = "Whether to run in preview mode" ) boolean isPreview )
        throws IOException
    {
        // Merges GET query parameters or a POST body into one object; its temporary files are
        // removed in the finally block at the end of execute.
        CompareRequestData requestData = CompareRequestData.from( req );

        // A result parameter that names no known ResultType is rejected as a client error before
        // any user or profile work is done.
        if( requestData.hasExplicitResultParameter() && requestData.getExplicitResultType() == null )
        {
            throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.resultTypeUnknown", requestData.getResultParameter() ) );
        }

        //user
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        if( currentUser == null )
        {
            // A request without a logged-in user gets a forbidden status and no body; nothing is
            // created.
            ResponseWriter.forbidden( resp );
            return null;
        }

        //profile
        ProfilePersistenceManager pm = ComparisonHelper.getProfilePersistenceManager();

        ProfilePersistence profilePersistence = null;
        String profileFilename = null;
        // An uploaded profile file takes priority over a profile name.
        if( requestData.getProfile() != null && requestData.getProfile().hasFileStream() )
        {
            FileSource fileSource = requestData.getProfile().getFileStream();
            try( InputStream inputStream = fileSource.openStream() )
            {
                SourceProfile sourceProfile = new SourceProfile( inputStream, fileSource.getFileName() );
                @Nonnull
                GUID id = ComparisonHelper.getProfilePersistenceManager().getAllProfiles( null ).get( 0 ).getGUID();
                profilePersistence = new ProfilePersistence( id, currentUser.getID(), sourceProfile );
            }
            // A non-null profileFilename makes createComparePersistence set the profile object
            // itself rather than a profile GUID.
            profileFilename = fileSource.getFileName();
        }
        else if( requestData.getProfileName() != null )
        {
            String profileName = requestData.getProfileName();
            profilePersistence = pm.getUserProfile( currentUser.getID(), profileName );

            if( profilePersistence == null )
            {
                // Builds the list of the user's profile names for the error message; the trailing
                // comma is dropped, so profiles A and B give "A,B", and an empty list stays empty.
                StringBuilder sbuilder = new StringBuilder();
                for( ProfilePersistence profile : pm.getAllProfiles( currentUser.getID() ) )
                {
                    sbuilder.append( profile.getName() ).append( "," );
                }

                if( sbuilder.length() != 0 )
                {
                    sbuilder.deleteCharAt( sbuilder.length() - 1 );
                }

                // The 400 status is set before throwing so the client error keeps it.
                resp.setStatus( HttpServletResponse.SC_BAD_REQUEST );
                String message = ComparisonAPIPlugin.MSG.getMsg( "error.profile.notfound", profileName, sbuilder );
                throw new ClientMessageException( message );
            }
        }
        else
        {
            // With neither an uploaded profile nor a name, the first profile returned for no user
            // (null) is used.
            profilePersistence = pm.getAllProfiles( null ).get( 0 );
        }

        String httpSessionId = SessionStore.getHttpSessionId();

        ComparisonAPIPlugin.LOGGER.debug( httpSessionId + " Compare: first file => " + requestData.getFile1().getFileStream().getFileName() );
        ComparisonAPIPlugin.LOGGER.debug( httpSessionId + " Compare: second file => " + requestData.getFile2().getFileStream().getFileName() );
        ComparisonAPIPlugin.LOGGER.debug( httpSessionId + " Compare: name => " + requestData.getName() );
        ComparisonAPIPlugin.LOGGER.debug( httpSessionId + " Compare: hasProfile => " + (profilePersistence != null) );
        ComparisonAPIPlugin.LOGGER.debug( httpSessionId + " Compare: resultParameter => " + requestData.getResultType() );

        //session
        GUID compareID = GUID.generateNew();
        try
        {
            // Only the PREVIEW result type saves the documents with the preview flag set.
            boolean autoSave = requestData.getResultType() == ResultType.PREVIEW;

            //Create Compare Persistence
            ComparePersistence comparePersistence = this.createComparePersistence( requestData.getFile1().getFileStream(),
                                                                                   requestData.getFile2().getFileStream(),
                                                                                   requestData.getName(),
                                                                                   profilePersistence,
                                                                                   profileFilename,
                                                                                   compareID,
                                                                                   currentUser.getID(),
                                                                                   autoSave );
            // From here on compareID is the GUID the persistence reports, which the log lines, the
            // result handler and the redirect all use.
            compareID = comparePersistence.getGUID();

            //set password asynchronous
            ThreadPool.Work passwordw = ThreadPool.DEFAULT.startSubThread( () -> comparePersistence.setPassword( true, requestData.getFile1().getPasswordDecoded().toCharArray() ), new BaseRunnableSession() );
            // Both passwords are set on separate sub-threads; true marks the first document and
            // false the second.
            ThreadPool.Work passwordw2 = ThreadPool.DEFAULT.startSubThread( () -> comparePersistence.setPassword( false, requestData.getFile2().getPasswordDecoded().toCharArray() ), new BaseRunnableSession() );
            // Both get() calls block until the two password tasks finish, so the metadata polled
            // below reflects both passwords.
            passwordw.get();
            passwordw2.get();

            ComparisonAPIPlugin.LOGGER.debug( SessionStore.getHttpSessionId() + " Compare: create id => " + compareID + "\tfor User " + currentUser.getID() );

            CompareRunner runner = CompareRunnerFactory.createRunner();

            // these result types need no highlight data
            if( requestData.getResultType() == ResultType.INFO || requestData.getResultType() == ResultType.STATE || requestData.getResultType() == ResultType.DIFFERENCES )
            {
                // The INFO, STATE and DIFFERENCES results need no highlight data, so the runner is
                // told not to create it.
                runner.setComparerProperty( ComparatorProperty.createHighlightData, "false" );
            }

            // wait until it is known whether the documents require a password
            long timeout = 10000; 
            // Polls every 10 ms, for about 10000 ms (1000 rounds) at most, until both documents
            // report whether they need a password. If a flag is still unknown after that, the loop
            // ends and the comparison goes on.
            String first = comparePersistence.getMetaData().getProperty( "first.passwordrequired" );
            String second = comparePersistence.getMetaData().getProperty( "second.passwordrequired" );
            while (first == null || second == null) {
                if ( timeout <= 0) {
                    break;
                }
                try
                {
                    Thread.sleep( 10 );
                    timeout -= 10;
                    first = comparePersistence.getMetaData().getProperty( "first.passwordrequired" );
                    second = comparePersistence.getMetaData().getProperty( "second.passwordrequired" );
                }
                catch( InterruptedException ex )
                {   
                    //thread interrupted
                }
            }
            if( "true".equalsIgnoreCase( first ) || "true".equalsIgnoreCase( second ) )
            {
                // a required password is missing
                throw new IllegalStateException( ComparisonAPIPlugin.MSG.getMsg( "error.passwordRequired", compareID ) );
            }
            
            // Starts the comparison with the configured runner; the returned future completes when
            // the comparison ends.
            CompletableFuture<?> future = comparePersistence.comparePersistence( runner );
            
            // wait for the result only if the result type requires it
            if( requestData.getResultType().isSynchronous() )
            {
                //wait for result
                ComparisonAPIPlugin.LOGGER.debug( SessionStore.getHttpSessionId() + " with id => " + compareID + " wait for the result" );

                try
                {
                    // Waits at most getTimeoutSeconds(), which is 120 s with the helper's default
                    // of 120 * 1000 ms.
                    future.get( ComparisonHelper.getTimeoutSeconds(), TimeUnit.SECONDS );
                }
                catch( TimeoutException t )
                {
                    // task running too long
                    String redirectURL = ComparisonHelper.createRedirectUrl( req, comparePersistence.getGUID() + "/result/" + requestData.getResultType().getKey().toLowerCase() );
                    // On timeout the client is sent to the result endpoint for this GUID and
                    // result type, for example <api>/comparison/<guid>/result/<type key in lower
                    // case>, to fetch the result later; the finally block still clears the
                    // temporary files.
                    resp.sendRedirect( redirectURL );
                    return null;
                }
                catch( CancellationException | InterruptedException c )
                {//ignore
                }
                catch( ExecutionException e )
                {
                    Throwable cause = e.getCause();
                    if( cause instanceof Exception )
                    {
                        // The cause is rethrown inside the outer try, so a quota, state or client
                        // error raised by the comparison goes through the same catch blocks as one
                        // raised directly.
                        throw (Exception)cause;
                    }
                    else
                    {
                        // A cause that is not an Exception, such as an Error, is rethrown wrapped;
                        // the generic catch turns it into an IOException unless the result type is
                        // PREVIEW.
                        throw e;
                    }
                }
            }
            long hardTimeout = 10000; 
            // Runs for every result type, synchronous or not. It waits up to 10000 ms in 10 ms
            // steps while the comparison still reports IDLE, and a comparison still IDLE
            // afterwards only causes a warning.
            while ( comparePersistence.getCompareState().getState() == State.IDLE && hardTimeout > 0) {
                try
                {
                    Thread.sleep( 10 );
                    hardTimeout -= 10;
                }
                catch( InterruptedException ex )
                {   
                    //thread interrupted
                }
            }
            if(  comparePersistence.getCompareState().getState() == State.IDLE ) {
                ComparisonAPIPlugin.LOGGER.warn( "Comparison was in idle with the pdfc webapi.");
            }
            
            // if we have a free request set the meta properties
            if( requestData.isFree() )
            {
                // Free requests are marked in the persistence metadata as pdfcfree before the
                // handler runs.
                comparePersistence.setMetaProperty( "pdfcfree", Boolean.TRUE.toString() );
            }

            // handle the result via the registered result handlers
            ResultHandler handler = CommandResult.getCommandResultHandlers().get( requestData.getResultType() );

            if( handler != null )
            {
                // The handler writes the result for the resolved compareID. Afterwards the user's
                // session is marked DISCONNECTED for free requests and IDLE otherwise.
                OutputElement outputElement = handler.handle( req, resp, compareID, currentUser, requestData.isFree() );
                UserSession userSession = new UserSession( currentUser.getID(), compareID.toString() );
                if( requestData.isFree() )
                {
                    comparePersistence.notifyUserAccess( userSession, UserState.DISCONNECTED );
                }
                else
                {
                    comparePersistence.notifyUserAccess( userSession, UserState.IDLE );
                }
                // If no handler is registered for the result type, execution falls through to the
                // redirect after the try block.
                return outputElement;
            }
        }
        catch( QuotaExceededException quota )
        {
            ComparisonAPIPlugin.LOGGER.debug( SessionStore.getHttpSessionId() + " quota exceeded " + quota );
            // For PREVIEW a quota error is logged only and the redirect follows. For other types
            // the persistence under compareID is removed at once and a 403 client error is thrown.
            if( !ResultType.PREVIEW.equals( requestData.getResultType() ) )
            {
                if( compareID != null )
                {
                    // if quota is exceeded we have to remove the persistence immediately
                    ComparisonHelper.getPersistenceFactory().remove( compareID, false );
                }

                resp.setStatus( HttpServletResponse.SC_FORBIDDEN );
                throw new ClientMessageException( quota.getMessage() );
            }
        }
        catch( IllegalStateException state )
        {
            ComparisonAPIPlugin.LOGGER.debug( state );
            if( !ResultType.PREVIEW.equals( requestData.getResultType() ) )
            {
                resp.setStatus( HttpServletResponse.SC_FORBIDDEN );
                throw new ClientMessageException( state.getMessage() );
            }
        }
        catch( ClientMessageException client )
        {
            ComparisonAPIPlugin.LOGGER.debug( client );
            // Client errors are passed on unchanged, keeping any status already set on the
            // response.
            throw client;
        }
        catch( Exception e )
        {
            ComparisonAPIPlugin.LOGGER.debug( e );
            if( !ResultType.PREVIEW.equals( requestData.getResultType() ) )
            {
                // Any other failure becomes an IOException, except for PREVIEW, which continues to
                // the redirect.
                throw new IOException( e );
            }
        } finally {
            // Runs on every exit, including the early returns, so uploaded temporary files never
            // outlive the request.
            requestData.clearTemporaryFiles();
        }

        // The base is the request URL up to the first "comparison"; for example
        // …/api/comparison/compare gives …/api/comparison/<id>/result/<type>. A null result type
        // leaves the last segment empty, and free requests add "?free".
        String redirect = req.getRequestURL().toString().split( "comparison" )[0] + "comparison/" + compareID + "/result/" + (requestData.getResultType() == null ? "" : requestData.getResultType().getKey().toLowerCase()) + (requestData.isFree() ? "?free" : "");
        OutputFormat f = OutputFormat.fromRequest( req );
        if( !OutputFormat.JSON.equals( f ) )
        {
            // A non-JSON output format is added as a query parameter, using "&" when "?free"
            // already starts the query.
            redirect += ((requestData.isFree()) ? "&" : "?") + "format=" + f;
        }
        resp.sendRedirect( redirect );
        return null;
    }

    /**
     * Create compare persistence to perform compare.
     * 
     * @param first source of the first document.
     * @param second source of the second document.
     * @param name Name of result document.
     * @param profilePersistence profile
     * @param profileName file name of the profile
     * @param id guid for the new persistence
     * @param userID id of the user
     * @param preview flag passed on when saving the documents
     * @return ComparePersistence created for compare process.
     * @throws IOException if an I/O error occurs.
     * @throws QuotaExceededException if the quota is exceeded.
     */
    private ComparePersistence createComparePersistence( @Nonnull FileSource first, @Nonnull FileSource second, String name,
                                                         @Nonnull ProfilePersistence profilePersistence,
                                                         String profileName,
                                                         @Nonnull GUID id, GUID userID, boolean preview )
        throws IOException, QuotaExceededException
    {
        // connect to the persistence
        UserSession userSession = new UserSession( userID, id.toString() );
        // The persistence is created for the given id and a user session bound to it, with
        // "comparison.api" as the last argument.
        ComparePersistence comparePersistence = ComparisonHelper.getPersistenceFactory().createPersistence( id, userSession, "comparison.api" );

        //set properties
        if( name != null )
        {
            comparePersistence.setMetaProperty( "title", name );
        }

        //set profile id
        if( profileName != null )
        {
            // An uploaded profile is stored as a profile object with its file name recorded in the
            // metadata. Otherwise only the profile's GUID is set, falling back to the first global
            // profile's GUID when the profile has none.
            comparePersistence.setMetaProperty( "configuration.filename", profileName );
            comparePersistence.setProfile( profilePersistence.getProfile() );
        }
        else
        {
            if( profilePersistence.getGUID() == null )
            {
                comparePersistence.setProfile( ComparisonHelper.getProfilePersistenceManager().getAllProfiles( null ).get( 0 ).getGUID() );
            }
            else
            {
                comparePersistence.setProfile( profilePersistence.getGUID() );
            }
        }

        // Save the input documents
        try( InputStream fileInput = first.openStream() )
        {
            // save
            comparePersistence.saveDocument( first.getFileName(), first.getSize(), fileInput, true, preview );
        }

        // The first document is saved with true and the second with false, matching the true/false
        // document flag used by setPassword in execute.
        try( InputStream fileInput = second.openStream() )
        {
            // save
            comparePersistence.saveDocument( second.getFileName(), second.getSize(), fileInput, false, preview );
        }

        return comparePersistence;
    }

    @Override
    public String getHelpPageKey()
    {
        // Key of the help page shown for this command.
        return "comparisonapi-compare";
    }
    
    
    @Override
    @SuppressFBWarnings(value = "SERVLET_CONTENT_TYPE", justification = "Content Type wird nur auf json gepr\u00fcft.")
	public Boolean coreServletHasToHandleRequest( HttpServletRequest request, List<String> pathElements )
    {
        // A JSON body carries the files itself, so such a request is always handled regardless of
        // query parameters.
        if( CompareRequestData.isJsonContentType( request.getContentType() ) ) {
            return true;
        }

        String file1 = request.getParameter( "file1" );
        String file2 = request.getParameter( "file2" );
        // A request without both file1 and file2 query parameters is not handled by the core
        // servlet.
        if( file1 == null || file2 == null )
        {
            return false;
        }

        String result = request.getParameter( "result" );
        if( result != null )
        {
            // Any result parameter, known or not, makes the core servlet handle the request;
            // execute then checks whether the value is valid.
            if( ResultType.fromParameter( result ) != null )
            {
                return true;
            }
            else
            {
                return true;
            }
        }
        
        // Without a result parameter the base class decides.
        return super.coreServletHasToHandleRequest(request, pathElements);
    }

}
