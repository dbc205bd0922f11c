/*
 * Streams each Chunk the compare persistence reports to a websocket client as soon as it is
 * stored. Every chunk goes out as a CHUNK event naming its class, followed by its JSON as a binary
 * message. Page data chunks are then followed by an IMAGE event and a JPEG of that page. A
 * completed partial-diffs chunk ends the exchange with a SEND_RESULT event. Each event and its
 * binary payload are sent under this observer's monitor, so pairs from concurrent calls are not
 * interleaved.
 */
package com.inet.pdfc.rpc.websocket.results;

import com.inet.http.websocket.WebsocketConnection;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.PageData;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.model.PageKey;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * {@link PersistenceObserver} that send all chunks via websocket.
 */
public class ChunkWebsocketObserver implements PersistenceObserver
{

    private WebsocketConnection connection;

    private ComparePersistence persistence;

    /**
     * Create the new observer.
     *
     * @param connection the connection
     * @param persistence the persistence
     */
    public ChunkWebsocketObserver( WebsocketConnection connection, ComparePersistence persistence )
    {
        this.connection = connection;
        this.persistence = persistence;
    }

    @Override
    public boolean isValid()
    {
        return true;
    }

    @Override
    public <T> void changed( EventType<T> type, T entry, boolean saveIndex )
    {
        // Only Chunk entries are forwarded; every other event entry is ignored.
        if( entry instanceof Chunk )
        {
            try
            {
                sendChunk( (Chunk)entry );
            }
            catch( IOException e )
            {
                // The send error is logged and swallowed, so it does not propagate to the
                // persistence that notified this observer.
                PDFCRPCServerPlugin.LOGGER.error( e );
            }
        }
    }

    public void sendChunk( Chunk chunk ) throws IOException
    {
        Object toSend = chunk;
        if( toSend instanceof BasicHighlightDataImpl )
        {
            // Highlight data is serialized from a copy made by createCopy, not from the stored
            // instance.
            toSend = ((BasicHighlightDataImpl)toSend).createCopy();
        }

        synchronized( this ) // do not send a second chunk, before the first ist send complete
        {
            // The class name tells the client how to decode the binary JSON that follows, so this
            // event must precede it.
            connection.sendEvent( EventCommand.CHUNK.name(), toSend.getClass().getName() );
            ByteBuffer buffer = ByteBuffer.wrap( new Json().toJson( toSend ).getBytes() );
            connection.getSession().getAsyncRemote().sendBinary( buffer );
        }

        if( toSend instanceof PageData )
        {
            PageData data = ((PageData)toSend);
            boolean left = data.isFirst();
            // The page is rendered from the first document when isFirst is true, otherwise from
            // the second, at scale 2.0.
            BufferedImage pageImage = persistence.getPageImage( data.getPageIndex(), left, 2.0 );
            if( pageImage == null )
            {
                // Returning here also skips the completed-result check below, for a chunk that is
                // both page data and completed partial diffs.
                return;
            }
            synchronized( this )
            {
                connection.sendEvent( EventCommand.IMAGE.name(), new PageKey( data.getPageIndex(), left ).getStringKey() );
                try (FastByteArrayOutputStream buffer = new FastByteArrayOutputStream( 200000 ))
                {
                    ImageIO.write( pageImage, "JPG", buffer );

                    connection.getSession().getAsyncRemote().sendBinary( ByteBuffer.wrap( buffer.toByteArray() ) );
                }
                catch( IOException e )
                {
                    // If JPEG encoding fails, the client receives an error event after the IMAGE
                    // event instead of the image bytes.
                    connection.sendEvent( EventCommand.error.name(), StringFunctions.getUserFriendlyErrorMessage( e ) );
                    PDFCRPCServerPlugin.LOGGER.error( e );
                }
            }
        }

        if( toSend instanceof PartialDiffs && ((PartialDiffs)toSend).isCompleted()  )
        {
            // the comparison is completed -> send the final result
            PDFCRPCServerPlugin.LOGGER
                .info( "Comparison done in session " + connection.getSession().getId() + ", transmitting final result" );
            // The event carries the difference count read from the persistence's final result.
            connection.sendEvent( EventCommand.SEND_RESULT.name(), persistence.getResult().getDifferencesCount( false ) );
        }
    }
}
