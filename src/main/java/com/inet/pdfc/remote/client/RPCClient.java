package com.inet.pdfc.remote.client;

import com.inet.lib.json.Json;
import com.inet.logging.Logger;
import com.inet.pdfc.generator.ComparatorProperties;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.PageData;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.remote.client.impl.ByteBufferInputStream;
import com.inet.pdfc.remote.client.impl.ConsoleLogger;
import com.inet.pdfc.remote.client.impl.RPCImageStore;
import com.inet.pdfc.remote.client.impl.RPCTypeResolver;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.model.JSONEvent;
import com.inet.pdfc.rpc.model.ResultVerbosity;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;
import javax.websocket.ClientEndpoint;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

/**
 * Client that runs a comparison over a web socket session. The latch is created once per instance,
 * so after one comparison has ended, a further runComparison call returns without waiting.
 */
public class RPCClient implements Closeable {

    private static Logger logger = new ConsoleLogger();

    private RPCClientEndpoint endpoint;

    private CountDownLatch latch = new CountDownLatch( 1 );

    private PdfcServerInfo server;

    private PdfData expected;

    private PdfData actual;

    private Properties config;

    private String configName;

    private ComparatorProperties properties = new ComparatorProperties();

    private ResultVerbosity resultVerbosity = ResultVerbosity.differenceCount;

    private DataGeneratorListener listener;

    private boolean canceled = false;

    private RPCImageStore store = new RPCImageStore();

    /**
     * Stays -1 until the server sends SEND_RESULT. runComparison returns -1 when the session ends
     * without a result.
     */
    private int differencesCount = -1;

    private Throwable error;

    /**
     * Creates a client with the default comparison properties
     */
    public RPCClient()
    {
        //Set the defaults      
        properties.setComparerProperty( ComparatorProperty.createImages, "false" );
        // Data generation is off by default. setCreatePageImages and the related setters below
        // override these defaults.
        properties.setComparerProperty( ComparatorProperty.createTextSelectionData, "false" );
        properties.setComparerProperty( ComparatorProperty.createHighlightData, "false" );
    }

    /**
     * Sets the logger of the client.
     *
     * @param logger the logger, if null a logger to stdout and stderr is used
     */
    public static void setLogger( Logger logger )
    {
        RPCClient.logger = logger != null ? logger : new ConsoleLogger();
    }

    /**
     * The logger of the client
     *
     * @return logger, a logger to stdout and stderr is the default
     */
    public static Logger getLogger()
    {
        return logger;
    }

    /**
     * Set the expected pdf
     *
     * @param expected the expected pdf
     */
    public void setExpected( File expected )
    {
        // The PdfData constructor does no check, so a directory or unreadable file is rejected
        // here, before any connection is made.
        if( !expected.isDirectory() && expected.canRead() )
        {
            this.expected = new PdfData( expected );
        }
        else
        {
            throw new IllegalArgumentException( "The file " + expected + " is not a readable file" );
        }
    }

    /**
     * Set the expected pdf
     *
     * @param expected the expected pdf
     */
    public void setExpected( PdfData expected )
    {
        this.expected = expected;
    }

    /**
     * Set the expected pdf by data
     *
     * @param name the name of the file
     * @param data the file data
     */
    public void setExpected( String name, ByteBuffer data )
    {
        expected = new PdfData( name, data );
    }

    /**
     * Set the actual pdf
     *
     * @param actual the actual pdf
     */
    public void setActual( File actual )
    {
        if( !actual.isDirectory() && actual.canRead() )
        {
            this.actual = new PdfData( actual );
        }
        else
        {
            throw new IllegalArgumentException( "The file " + actual + " is not a readable file" );
        }
    }

    /**
     * Set the actual pdf
     *
     * @param actual the actual pdf
     */
    public void setActual( PdfData actual )
    {
        this.actual = actual;
    }

    /**
     * Set the actual pdf by data
     *
     * @param name the name of the file
     * @param data the data of the file
     */
    public void setActual( String name, ByteBuffer data )
    {
        actual = new PdfData( name, data );
    }

    /**
     * The {@link Throwable} if any error occurs  
     *
     * @return the error or null
     */
    public Throwable getError()
    {
        return error;
    }

    private void setError( Throwable th )
    {
        // The first error stays the reported one. Later errors are attached to it as suppressed
        // exceptions.
        if( error == null )
        {
            error = th;
        }
        else
        {
            error.addSuppressed( th );
        }
    }

    /**
     * Set the server info for this client. If not set a default is given by the {@link PdfcServerInfo}.
     *
     * @param server the server info
     */
    public void setServerInfo( PdfcServerInfo server )
    {
        this.server = server;
    }

    /**
     * Return the current {@link PdfcServerInfo}. If not set a default is returned.
     *
     * @return the server info, never null
     */
    public PdfcServerInfo getServerInfo()
    {
        if( server == null )
        {
            server = new PdfcServerInfo();
        }
        return server;
    }

    private void connect() throws IOException
    {
        if( endpoint != null )
        {
            logger.info( "Already connected, using existing session " + endpoint.currentSession.getId() );
            // On a reused session, only a new handshake is sent. The server's HANDSHAKE reply
            // makes onMessage send config, properties and both PDFs again.
            endpoint.currentSession.getAsyncRemote().sendText( JSONEvent.toJSON( EventCommand.HANDSHAKE, null ) );
            return;
        }
        try
        {
            // The HTTP login has to finish first, because the configurator below sends its cookies
            // with the web socket upgrade request.
            getServerInfo().init();
            ClientEndpointConfig.Configurator configurator = new ClientEndpointConfig.Configurator()
            {

                @Override
                public void beforeRequest( Map<String, List<String>> headers )
                {
                    List<String> cookies = server.getCookies();
                    // All cookies go into one header, separated by "; ", e.g. [a=1, b=2] becomes
                    // "a=1; b=2".
                    StringBuilder builder = new StringBuilder();
                    for( String cookie : cookies )
                    {
                        if( builder.length() > 0 )
                        {
                            builder.append( "; " );
                        }
                        builder.append( cookie );
                    }
                    headers.put( "Cookie", Arrays.asList( builder.toString() ) );
                }
            };

            // ContainerProvider looks up its implementation through the context class loader.
            // Setting it makes a web socket client on this class's loader visible. The previous
            // loader is not restored.
            Thread.currentThread().setContextClassLoader( this.getClass().getClassLoader() );
            ClientEndpointConfig clientConfig = ClientEndpointConfig.Builder.create().configurator( configurator ).build();

            WebSocketContainer container = ContainerProvider.getWebSocketContainer();

            try
            {
                endpoint = new RPCClientEndpoint();
                URI serverURL = new URI( "ws" + server.getServicePath().substring( 4 ) );
                logger.info( "Connecting to " + serverURL );
                container.connectToServer( endpoint, clientConfig, serverURL );
            }
            catch( IOException | DeploymentException | URISyntaxException e )
            {
                logger.error( e );
                endpoint = null;
                // Callers see only IOException. Deployment and URI errors are wrapped with their
                // cause kept.
                throw e instanceof IOException ? (IOException)e : new IOException( e );
            }
        }
        catch( LinkageError | RuntimeException e )
        {
            logger.error( e );
            String msg = "The RPC client of i-net PDFC requires support libraries for web sockets." + //
                         "\nPlease add the following dependencies to your Gradle project:" + //
                         "Mandatory: 'javax.websocket:javax.websocket-api:1.0@jar'\n" + //
                         "Alternatively: 'org.glassfish.tyrus:tyrus-client:1.+@jar' or 'org.eclipse.jetty.websocket:websocket-client:9.+@jar'\n" + //
                         "You may use any other implemenation of a JSR 356 Websocket client as well.";
            throw new RuntimeException( msg, e );
        }

    }

    private void await( CountDownLatch latch )
    {
        try
        {
            latch.await();
        }
        catch( InterruptedException e )
        {
            // An interruption after cancel is expected and not logged. In both cases runComparison
            // returns the current count.
            if( !canceled )
            {
                logger.error( e );
            }
        }
    }

    /**
     * Endpoint that interacts with the server
     */
    @ClientEndpoint
    private class RPCClientEndpoint extends Endpoint implements Closeable {

        private Session currentSession;

        private EventCommand currentCommand;

        private String nextJSONClass;

        @Override
        public void onError( Session session, Throwable thr )
        {
            logger.error( "Error in session " + session.getId() );
            logger.error( thr );
            setError( thr );
            // Releases runComparison on any error, so a failed session does not block the caller.
            latch.countDown();
        }

        @OnOpen
        public void onOpen( Session session, EndpointConfig config )
        {
            logger.info( "Connected with session " + session.getId() );
            currentSession = session;
            // Both handlers are registered, but text messages are ignored. All protocol traffic
            // arrives as binary frames.
            session.addMessageHandler( new MessageHandler.Whole<String>() {

                @Override
                public void onMessage( String message )
                {
                    RPCClientEndpoint.this.onMessage( message, session );
                }
            } );
            session.addMessageHandler( new MessageHandler.Whole<ByteBuffer>() {

                @Override
                public void onMessage( ByteBuffer message )
                {
                    RPCClientEndpoint.this.onMessage( message, session );
                }
            } );
            // The server answers with HANDSHAKE, and that reply starts sending the config and the
            // uploads.
            session.getAsyncRemote().sendText( JSONEvent.toJSON( EventCommand.HANDSHAKE, null ) );
        }

        @OnMessage
        public void onMessage( ByteBuffer data, Session session )
        {
            // A binary frame is a JSON command, unless the previous command was CHUNK or IMAGE. In
            // that case it is the payload for that command, and currentCommand is cleared after
            // handling it.
            if( currentCommand == null )
            {
                // command
                try
                {
                    // Decodes the whole backing array with the platform default charset.
                    JSONEvent event = JSONEvent.fromJSON( new String( data.array() ) );
                    EventCommand command = event.getCommand();
                    logger.debug( "Received command " + command );

                    String msg;

                    switch( command )
                    {
                        case LOGIN_REQUIRED:
                            logger.error( "Login required for session " + session.getId() );
                            // This close uses NORMAL_CLOSURE, so onClose records no error. The
                            // caller gets the count unchanged, usually -1.
                            session.close( new CloseReason( CloseReason.CloseCodes.NORMAL_CLOSURE, "Closed due to insufficent permissions" ) );
                            break;
                        case HANDSHAKE:
                            sendConfig();
                            sendProperties();
                            session.getAsyncRemote().sendText( JSONEvent.toJSON( EventCommand.RESULT_VERBOSITY, resultVerbosity ) );
                            uploadPdf( expected, true );
                            uploadPdf( actual, false );
                            break;
                        case SEND_RESULT:
                            // The payload must be an Integer, or the cast throws.
                            differencesCount = (Integer)event.getPayload();
                            logger.debug( "Difference count for session " + session.getId() + " is " + differencesCount );
                            break;
                        case CHUNK:
                        case IMAGE:
                            // For CHUNK the payload is the class name of the next chunk. For IMAGE
                            // it is the key under which the next frame is stored.
                            nextJSONClass = (String)event.getPayload();
                            currentCommand = command;
                            logger.debug( "Setting next payload type to: " + nextJSONClass );
                            break;
                        case error:
                            msg = "An error occurred on the server: " + event.getPayload();
                            onError( session, new IllegalStateException( msg ) );
                            break;
                        case CANCEL:
                            logger.info( "Session '" + session.getId() + "' is canceled" );
                            session.close( new CloseReason( CloseReason.CloseCodes.NORMAL_CLOSURE, "Terminated due to a cancellation request" ) );
                            break;
                        case QUIT:
                            logger.info( "Session '" + session.getId() + "' is closed" );
                            session.close( new CloseReason( CloseReason.CloseCodes.NORMAL_CLOSURE, "Comparison done" ) );
                            break;
                        case UNKNOWN:
                            break;
                        default:
                            logger.error( "Received unknown command " + command );
                            break;
                    }
                }
                catch( IOException ex )
                {
                    onError( session, ex );
                }
            }
            else
            {
                // data for the last command
                logger.debug( "Received binary data for command " + currentCommand );
                switch( currentCommand )
                {
                    case CHUNK:
                        logger.debug( "Received result chunk of type " + nextJSONClass + " " + new String( data.array() ) );
                        if( listener == null )
                        {
                            logger.error( "There is no DataGeneratorListener registered to process a '" + nextJSONClass + "' result chunk!" );
                            break;
                        }

                        Class<?> clazz;
                        try
                        {
                            // initialize is false, so no static initializer of a server-supplied
                            // class name runs before the Chunk type check below.
                            clazz = Class.forName( nextJSONClass, false, RPCClient.class.getClassLoader() );
                        }
                        catch( ClassNotFoundException e )
                        {
                            logger.error( e );
                            break;
                        }

                        try( InputStreamReader reader = new InputStreamReader( new ByteBufferInputStream( data ) ) )
                        {
                            if( !Chunk.class.isAssignableFrom( clazz ) )
                            {
                                throw new IOException( "Received invalid or unknown chunk type: " + nextJSONClass );
                            }
                            Object chunk = new Json().fromJson( reader, clazz, new RPCTypeResolver() );
                            if( chunk instanceof Chunk )
                            {
                                listener.addData( (Chunk)chunk );
                                if( chunk instanceof PageData )
                                {
                                    store.storePageData( (PageData)chunk );
                                }
                                else if( chunk instanceof ErrorData )
                                {
                                    logger.error( "An error has occured during comparison:\n" + ( (ErrorData)chunk ).getError() );
                                    // An ErrorData chunk releases the waiting caller right away,
                                    // without waiting for the session to close.
                                    latch.countDown();
                                }
                            }
                            else
                            {
                                throw new IOException( "Received invalid or unknown chunk type: " + nextJSONClass );
                            }
                        }
                        catch( IOException e )
                        {
                            onError( session, e );
                        }
                        break;
                    case IMAGE:
                        logger.debug( "Received image for key " + nextJSONClass );
                        if( store == null )
                        {
                            logger.error( "There is no image store registered to store the image" + nextJSONClass );
                            return;
                        }
                        store.storeImage( nextJSONClass, data );
                        break;
                    default:
                        logger.error( "Received unexpected binary data for event '" + currentCommand + "'. This binary data will be ignored." );
                        break;
                }
                currentCommand = null;
            }
        }

        @OnMessage
        public void onMessage( String message, Session session )
        {
            //Only binary messages are processed
        }

        @OnClose
        public void onClose( Session session, CloseReason closeReason )
        {
            logger.info( String.format( "Session %s close because of %s", session.getId(), closeReason ) );
            if( closeReason != null )
            {
                // Only protocol error, abnormal closure and unexpected condition count as
                // failures. A normal close records no error.
                switch( closeReason.getCloseCode().getCode() )
                {
                    case 1002: // protocol error
                    case 1006: // abnormal closure
                    case 1011: // unexpected condition
                        setError( new IllegalStateException( closeReason.getReasonPhrase() ) );
                        break;
                    default:
                        break;
                }
            }
            // Every close releases runComparison, whatever the reason.
            latch.countDown();
        }

        private void sendConfig() throws IOException
        {
            // A full configuration takes precedence over a configuration name. With neither set,
            // nothing is sent and the server's default applies.
            if( config == null && configName == null )
            {
                return;
            }
            if( config == null )
            {
                logger.info( "Sending config per name for session " + currentSession.getId() );
                JSONEvent event = new JSONEvent( EventCommand.COMPARE_CONFIGURATION_NAME, configName );
                // The basic remote blocks until the message is sent.
                currentSession.getBasicRemote().sendText( event.getJSON() );
            }
            else
            {
                logger.info( "Sending config for session " + currentSession.getId() );
                JSONEvent event = new JSONEvent( EventCommand.COMPARE_CONFIG, config );
                currentSession.getBasicRemote().sendText( event.getJSON() );
            }
        }

        private void sendProperties() throws IOException
        {
            if( properties == null )
            {
                return;
            }
            logger.info( "Sending comparison properties for session " + currentSession.getId() );
            JSONEvent event = new JSONEvent( EventCommand.COMPARE_PROPERTIES, properties );
            currentSession.getBasicRemote().sendText( event.getJSON() );
        }

        private void uploadPdf( PdfData pdf, boolean first )
        {
            try
            {
                // first selects the expected PDF, otherwise the actual one.
                JSONEvent event = new JSONEvent( first ? EventCommand.PDF_EXPECTED : EventCommand.PDF_ACTUAL, pdf.getName() );
                RemoteEndpoint.Basic basic = currentSession.getBasicRemote();
                logger.info( "Sending file " + pdf.getName() + " for session " + currentSession.getId() );
                basic.sendText( event.getJSON() );

                pdf.sendContent( first ? EventCommand.PDF_EXPECTED_DATA : EventCommand.PDF_ACTUAL_DATA, currentSession );
            }
            catch( IOException e )
            {
                // An upload failure is recorded as an error and releases the waiting caller. The
                // session stays open.
                onError( currentSession, e );
            }
        }

        @Override
        public void close() throws IOException
        {
            if( currentSession != null && currentSession.isOpen() )
            {
                currentSession.close( new CloseReason( CloseReason.CloseCodes.NORMAL_CLOSURE, "Comparison done" ) );
            }
        }

    }

    /**
     * Set the configuration used for comparison of the PDFs. If set, it is sent to the server
     * instead of the configuration name given by {@link #setConfigName(String)}.
     * 
     * @param properties the comparison configuration
     */
    public void setConfiguration( Properties properties )
    {
        this.config = properties;
    }

    /**
     * Set the name of the configuration used for comparison of the PDFs. If this
     * is set and {@link #setConfiguration(Properties)} is not set, then the named
     * configuration is used for the comparison.
     * 
     * @param name the name of a PDFC configuration
     */
    public void setConfigName( String name )
    {
        this.configName = name;
    }

    /**
     * Run the comparison
     *
     * @return the differences count
     * @throws IOException if fails
     */
    public int runComparison() throws IOException
    {
        connect();
        await( latch );
        return differencesCount;
    }

    /**
     * Set the listener for collecting the generator output. If this listener is set the {@link ResultVerbosity#progressiveModel}
     * is used to collect additional data than returned by {@link ResultVerbosity#differenceCount}.
     *
     * @param listener the listener that collects the comparison data
     */
    public void setDataListener( @Nonnull DataGeneratorListener listener )
    {
        // Setting a listener switches the verbosity to the progressive model. No setter shown
        // switches it back.
        resultVerbosity = ResultVerbosity.progressiveModel;
        this.listener = listener;
    }

    /**
     * Set if the page images need to be created. This value is equivalent
     * to comparison property 'createImages' and can be set on other way
     * than the whole configuration. 
     *
     * @param doCreate true to create the images during generation
     */
    public void setCreatePageImages( boolean doCreate )
    {
        properties.setComparerProperty( ComparatorProperty.createImages, Boolean.toString( doCreate ) );
    }

    /**
     * Set if the text selection data needs to be created. This value is equivalent
     * to comparison property 'createTextSelectionData' and can be set on other way
     * than the whole configuration. 
     *
     * @param doCreate true to create the text selection during generation
     */
    public void setCreateTextSelectionData( boolean doCreate )
    {
        properties.setComparerProperty( ComparatorProperty.createTextSelectionData, Boolean.toString( doCreate ) );
    }

    /**
     * Set if the annotation data should be created. This value is equivalent
     * to comparison property 'createHighlightData' and can be set on other way
     * than the whole configuration. 
     * 
     * @param doCreate true to create the highlight data
     */
    public void setCreateCreateAnnotationData( boolean doCreate )
    {
        properties.setComparerProperty( ComparatorProperty.createHighlightData, Boolean.toString( doCreate ) );
    }

    /**
     * Cancels the current comparison if one is running.
     */
    public void cancel()
    {
        // Set before sending, so an interrupted await is not logged as an error. The session is
        // closed only when the server answers with CANCEL.
        canceled = true;
        try
        {
            if( endpoint != null )
            {
                endpoint.currentSession.getAsyncRemote().sendText( JSONEvent.toJSON( EventCommand.CANCEL, null ) );
            }
        }
        catch( Throwable throwable )
        {
            // ignore
        }
    }

    @Override
    public void close() throws IOException
    {
        if( endpoint != null )
        {
            // The session is closed only if it is still open. Closing without a connection does
            // nothing.
            endpoint.close();
        }
    }

    /**
     * PDF source data
     */
    public static class PdfData {

        private File file;

        private String name;

        private ByteBuffer content;

        private URL url;

        private InputStream input;

        /**
         * PDF source data
         *
         * @param file the pdf
         */
        public PdfData( File file )
        {
            this.file = file;
            name = file.getName();
        }

        /**
         * PDF source data
         *
         * @param url the url of the pdf
         */
        public PdfData( URL url )
        {
            this.url = url;
            // The name is the full URL path, e.g. "/docs/a.pdf", including directories.
            name = url.getPath();
        }

        /**
         * PDF source data
         *
         * @param name the name of the pdf
         * @param input the content
         */
        public PdfData( String name, InputStream input )
        {
            this.name = name;
            this.input = input;
        }

        /**
         * PDF source data
         *
         * @param name the name of the pdf
         * @param content the content
         */
        public PdfData( String name, ByteBuffer content )
        {
            this.name = name;
            this.content = content;
        }

        private InputStream getInputStream() throws IOException
        {
            if( file != null )
            {
                return new FileInputStream( file );
            }
            else if( content != null )
            {
                return new ByteBufferInputStream( content );
            }
            else if( url != null )
            {
                return url.openStream();
            }
            else if( input != null )
            {
                // A file or URL is opened fresh on each send. A supplied stream is closed after
                // the first sendContent, so it can be sent only once.
                return input;
            }
            throw new IOException( "No file content available" );
        }

        /**
         * Sends the command name plus '\n' as the first partial frame, then the content. One chunk
         * is always held back, so the last one can go out with isLast set.
         */
        private void sendContent( EventCommand command, Session session ) throws IOException
        {
            RemoteEndpoint.Basic channel = session.getBasicRemote();

            try( InputStream in = getInputStream() )
            {
                byte[] read = new byte[65536];
                byte[] send = new byte[65536];
                byte[] event = ( command.name() + '\n' ).getBytes();
                ByteBuffer binary = ByteBuffer.wrap( event, 0, event.length );
                int len;
                // Example: 100000 bytes give the frames header (not last), 65536 (not last), 34464
                // (last). Empty input sends a last frame of length 0 after the header.
                while( ( len = in.read( read ) ) >= 0 )
                {
                    channel.sendBinary( binary, false );
                    // The two arrays are swapped so that the next read never overwrites the chunk
                    // still wrapped by binary.
                    byte[] buf = send;
                    send = read;
                    read = buf;
                    binary = ByteBuffer.wrap( send, 0, len );
                }
                channel.sendBinary( binary, true );
            }
        }

        private String getName()
        {
            return name;
        }
    }

    /**
     * Get the image store that contains the image data received during comparison.
     * 
     * @return the {@link PageImageCache} that contains the images used in the comparison
     */
    public PageImageCache getStore()
    {
        return store;
    }
}
