package com.inet.pdfc.rpc.websocket;

import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.ComparatorProperties;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.error.RpcErrorMessages;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.model.ResultVerbosity;
import com.inet.pdfc.rpc.websocket.results.ChunkWebsocketObserver;
import com.inet.pdfc.rpc.websocket.results.DiffCountPresenter;
import com.inet.pdfc.rpc.websocket.results.ErrorObserver;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CancellationException;

/**
 * Class buffering and connecting the user input with backend comparison calls.
 */
public class ComparisonSession implements Serializable
{

    /**
     * Bit 1 means the first document is saved, bit 2 the second, bit 4 the comparison has been
     * started.
     */
    private int flags;

    private String firstFileName;

    private String secondFileName;

    private GUID sessionGuid;

    private Properties profileProperties;

    private ResultVerbosity verbosity = ResultVerbosity.differenceCount;

    private ComparatorProperties comparatorProperties;

    private CompareRunner compareRunner;

    private UserSession userSession;

    private PersistenceObserver observer;

    private UserAccount userAccount;

    /**
     * Stays null until the first getComparePersistence call creates the persistence; disconnect
     * uses null to mean nothing to release.
     */
    private GUID persistenceGuid;

    /**
     * Create a new comparison session with a unique session identifier.
     *
     * @param guid the session id, provide it by the user
     */
    public ComparisonSession( GUID guid )
    {
        // Must be constructed on a thread with a current user, otherwise AccessDeniedException is
        // thrown.
        sessionGuid = guid;
        userAccount = UserManager.getInstance().getCurrentUserAccount();
        if( userAccount == null )
        {
            throw new AccessDeniedException();
        }
        userSession = new UserSession( userAccount.getID(), guid.toString() );
    }

    /**
     * @return the file based comparison persistence factory
     */
    private PersistenceFactory getPersistenceFactory()
    {
        return ServerPluginManager.getInstance().getSingleInstanceByName( PersistenceFactory.class,
                                                                          "filepersistence", true );
    }

    /**
     * @return the active persistence of the session.
     * @throws IOException if a server side exception occurs
     * @throws QuotaExceededException if the quota is exceeded but userSession persistence has to be saved
     */
    private ComparePersistence getComparePersistence() throws IOException, QuotaExceededException
    {
        // Locked so two concurrent uploads cannot both see a null GUID and create two
        // persistences.
        synchronized( this )
        {
            PersistenceFactory pf = getPersistenceFactory();
            ComparePersistence strategy;

            if( persistenceGuid == null )
            {
                // Created only once per session; later calls look it up by the stored GUID.
                strategy = pf.createPersistence( sessionGuid, userSession, "comparison.rpc" );
                persistenceGuid = strategy.getGUID();
            }
            else
            {
                strategy = pf.getPersistence( persistenceGuid );
            }

            return strategy;
        }
    }

    /**
     * @param fileName the file name to set
     * @param first specify if first or second file
     * @throws IOException never thrown by this implementation
     */
    public void setDocumentName( String fileName, boolean first ) throws IOException
    {
        if( first )
        {
            firstFileName = fileName;
        }
        else
        {
            secondFileName = fileName;
        }
    }

    /**
     * @param inputStream the stream having the pdf content
     * @param first specify if first or second file
     * @param wsc the pdfc websocket connection to use when both streams have been provided
     * @throws IOException if the read process failed to read the bytes of the inputStream
     * @throws QuotaExceededException if the quota is exceeded but userSession persistence has to be saved
     */
    public void saveDocument(
                              InputStream inputStream, boolean first, WebsocketConnection wsc )
                                                                                                 throws IOException,
                                                                                                 QuotaExceededException
    {
        // Null if setDocumentName was not called for this side first.
        String fileName = first ? firstFileName : secondFileName;
        ComparePersistence strategy = getComparePersistence();
        // Callers treat a null persistence as nothing to do and return silently.
        if( strategy == null )
        {
            return;
        }
        try
        {
            strategy.saveDocument( fileName, System.currentTimeMillis(), inputStream, first );
        }
        finally
        {
            // The stream is closed even when saving fails; the exception then propagates and the
            // flags stay unchanged.
            inputStream.close();
        }

        boolean both;
        synchronized( this )
        {
            // Example: first upload gives 1; second gives 3, so both is true and flags becomes 7.
            // A repeated upload leaves flags at 7, never 3, so the comparison starts only once.
            flags |= first ? 1 : 2;
            both = flags == 3;
            if( both )
            {
                flags |= 4;
            }
        }

        if( both )
        {
            // Runs outside the lock, on the thread of whichever upload completed the pair.
            startComparison( wsc );
        }
    }

    /**
     * @param properties of the profile
     * @throws IOException if a server side exception occurs
     * @throws QuotaExceededException if the quota is exceeded but userSession persistence has to be saved
     */
    public void setProfileProperties( Properties properties ) throws IOException, QuotaExceededException
    {
        // Also kept in the field because startComparison applies these properties to the runner.
        this.profileProperties = properties;

        ComparePersistence strategy = getComparePersistence();
        if( strategy == null )
        {
            return;
        }
        if( properties != null )
        {
            DefaultProfile profile = new DefaultProfile();
            profile.getProperties().putAll( properties );
            strategy.setProfile( profile );
        }
        else
        {
            // A null argument clears the profile on the persistence as well.
            strategy.setProfile( (DefaultProfile)null );
        }
    }

    /**
     * @param profileName of the profile
     * @throws IOException if the given name can't be resolved
     * @throws PdfcException if the profile could not be found
     */
    public void setProfileName( String profileName ) throws IOException, PdfcException
    {
        if( profileName == null || profileName.isEmpty() )
        {
            // An empty name only clears the inline properties; a profile already set on the
            // persistence is left as it is.
            this.profileProperties = null;
        }
        else
        {
            ComparePersistence strategy = getComparePersistence();
            if( strategy == null )
            {
                return;
            }
            // Throws for an unknown name before anything is changed on the persistence.
            ProfilePersistence userProfile = loadProfile( profileName );
            GUID guid = userProfile.getGUID();
            strategy.setProfile( guid );
        }
    }

    private ProfilePersistence loadProfile( String profileName ) throws PdfcException
    {
        try
        {
            ProfilePersistenceManager manager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
            ProfilePersistence userProfile = manager.getUserProfile( userAccount.getID(), profileName );
            if( userProfile == null )
            {
                // Builds the list of valid names for the error message, e.g. " 'A', 'B',"; the
                // substring below drops the trailing comma.
                String profileNames = manager.getAllProfiles( userAccount.getID() ).stream()
                                             .map( p -> p.getName( Locale.ENGLISH ) )
                                             .collect( StringBuilder::new, ( b, s ) ->
                                             {
                                                 b.append( " '" );
                                                 b.append( s );
                                                 b.append( "'," );
                                             }, ( b1, b2 ) ->
                                             {
                                             } )
                                             .toString();
                throw PdfcException.create( RpcErrorMessages.invalidProfileName, profileName,
                                            profileNames.substring( 0, profileNames.length() - 1 ) );
            }
            return userProfile;
        }
        catch( PdfcException e )
        {
            // Rethrown unchanged so only IOException gets wrapped.
            throw e;
        }
        catch( IOException e )
        {
            throw PdfcException.create( e );
        }
    }

    /**
     * Start the comparison if all files were transmitted and the session inputs (profile, verbosity) were set.
     *
     * @param wsc the websocket connection to use for answers
     * @throws IOException if a server side exception occurs
     * @throws QuotaExceededException if the quota is exceeded but userSession persistence has to be saved
     */
    public void startComparison( WebsocketConnection wsc ) throws IOException, QuotaExceededException
    {
        ComparePersistence strategy = getComparePersistence();
        if( strategy == null )
        {
            return;
        }
        // Marks the user active before the runner is created and the inputs are checked.
        strategy.notifyUserAccess( userSession, UserState.ACTIVE );

        CompareRunnerFactory crFactory = CompareRunnerFactory.createFactory();
        if( "rpc".equalsIgnoreCase( crFactory.getExtensionName() ) )
        { // while using the default implementation use a default runner
            compareRunner = ServerPluginManager.getInstance()
                                               .getSingleInstanceByName( CompareRunnerFactory.class, "pooled", true )
                                               .createInstance();
        }
        else
        {
            // use an alternative comparison implementation if one is
            // registered
            compareRunner = crFactory.createInstance();
        }

        // Reached when startComparison is called directly before both uploads finished.
        if( strategy.getDocument( true ) == null )
        {
            throw new IllegalStateException( "Missing first file!" );
        }

        if( strategy.getDocument( false ) == null )
        {
            throw new IllegalStateException( "Missing second file!" );
        }

        // Only inline properties go to the runner; a profile chosen by name was already set on the
        // persistence.
        if( this.profileProperties != null )
        {
            DefaultProfile profile = new DefaultProfile();
            profile.getProperties().putAll( profileProperties );
            compareRunner.setProfile( profile );
        }

        BasePresenter presenter;
        // verbosity is never null because setVerbosity falls back to differenceCount.
        switch( verbosity )
        {
            case differenceCount:
                // For differenceCount, the count presenter runs after completion; for
                // progressiveModel, results are streamed only through the chunk observer.
                presenter = new DiffCountPresenter( wsc );

                // The observer is kept in a field so disconnect can remove it again.
                observer = new ErrorObserver( wsc );
                strategy.addObserver( observer );
                break;
            case progressiveModel:
                presenter = null;

                observer = new ChunkWebsocketObserver( wsc, strategy );
                strategy.addObserver( observer );
                break;
            default:
                throw new IllegalArgumentException( "Verbosity type '" + this.verbosity + "' not supported yet." );
        }

        if( comparatorProperties != null )
        {
            // Every ComparatorProperty is copied, including ones never set, using whatever
            // getProperty returns.
            for( ComparatorProperty property : ComparatorProperty.values() )
            {
                compareRunner.setComparerProperty( property, comparatorProperties.getProperty( property ) );
            }
        }

        // The callback runs asynchronously when the comparison ends; every outcome sends exactly
        // one final event.
        strategy.comparePersistence( compareRunner ).whenComplete( ( result, throwable ) ->
        {

            if( throwable != null )
            {
                if( !( throwable instanceof CancellationException ) )
                {
                    wsc.sendEvent( EventCommand.error.name(),
                                   StringFunctions.getUserFriendlyErrorMessage( throwable ) );
                }
                else
                {
                    // Cancellation is reported as CANCEL with no payload rather than as an error.
                    wsc.sendEvent( EventCommand.CANCEL.name(), null );
                }
            }
            else
            {
                // The presenter runs before QUIT, so the count result reaches the client before
                // the quit event.
                executePresenter( presenter );
                wsc.sendEvent( EventCommand.QUIT.name(), wsc.getSession().getId() );
            }
        } );

    }

    /**
     * Errors are only logged because this runs inside the completion callback; QUIT is still sent
     * afterwards.
     */
    private void executePresenter( BasePresenter presenter )
    {
        if( presenter != null )
        {
            try
            {
                ComparePersistence compareStrategy = getComparePersistence();
                if( compareStrategy != null )
                {
                    compareStrategy.executeImmediatelyPresenters( null, presenter );
                }
            }
            catch( IOException e )
            {
                PDFCRPCServerPlugin.LOGGER.error( e );
            }
            catch( Exception e )
            {
                PDFCRPCServerPlugin.LOGGER.error( e );
            }
        }
    }

    /**
     * Disconnects the user from the comparison. MUST be triggered when a user leaves the site and might be triggered
     * when the user want to start a new comparison.
     *
     * @param removeComparePersistence the flag marks if the persistence has to be removed completely
     * @throws IOException if a server side exception occurs
     */
    public void disconnect( boolean removeComparePersistence ) throws IOException
    {
        if( persistenceGuid == null )
        {
            return;
        }
        ComparePersistence persistence;
        // The lookup runs under the session owner's account scope, which closes right after the
        // lookup.
        try (UserAccountScope account = UserAccountScope.create( userAccount.getID() ))
        {
            PersistenceFactory pf = getPersistenceFactory();
            persistence = pf.getPersistence( persistenceGuid );
        }

        if( persistence == null )
        {
            return;
        }
        // Viewers are notified of the disconnect before the observer and the persistence are
        // removed.
        persistence.notifyUserAccess( userSession, UserState.DISCONNECTED );
        if( observer != null )
        {
            persistence.removeObserver( observer );
        }

        if( removeComparePersistence )
        {
            PersistenceFactory factory = getPersistenceFactory();
            try (UserAccountScope activatedScope = UserAccountScope.create( userAccount.getID() ))
            {
                factory.remove( sessionGuid, true );
            }
            catch( IOException | AccessDeniedException e )
            {
                PDFCRPCServerPlugin.LOGGER
                                          .error( "Unable to remove comparison " + persistence.getGUID()
                                                  + " because of '" + e.getMessage() + "'" );
                PDFCRPCServerPlugin.LOGGER.warn( e );
                StringBuilder builder = new StringBuilder();
                for( UserSession session : persistence.getViewers() )
                {
                    if( builder.length() > 0 )
                    {
                        builder.append( ", " );
                    }
                    UserAccount ua = UserManager.getInstance().getUserAccount( session.getUserID() );
                    builder.append( ua != null ? ua.getDisplayName() : "user#" + session.getUserID() );
                    builder.append( " IDLE=" );
                    // Idle means the last access was more than 15 minutes ago (900,000 ms).
                    builder.append( System.currentTimeMillis() - session.getLastAccess() > 15 * 60 * 1000 );
                }
                PDFCRPCServerPlugin.LOGGER
                                          .warn( "Connected viewers are " + builder + ", state is  "
                                                 + persistence.getCompareState().getState() );
            }
        }
    }

    /**
     * @param verbosity the result verbosity to set
     */
    public void setVerbosity( ResultVerbosity verbosity )
    {
        // Null resets to the differenceCount default.
        this.verbosity = verbosity != null ? verbosity : ResultVerbosity.differenceCount;
    }

    /**
     * @param comparatorProperties to set
     */
    public void setComparatorProperties( ComparatorProperties comparatorProperties )
    {
        this.comparatorProperties = comparatorProperties;
    }

    /**
     * Cancels the comparison.
     */
    public void cancel()
    {
        // Does nothing before startComparison, because the runner is created only there.
        if( compareRunner != null )
        {
            compareRunner.cancel();
        }
    }
}
