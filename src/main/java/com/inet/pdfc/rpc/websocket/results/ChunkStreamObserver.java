/*
 * Streams comparison results to a WebSocket client as they are persisted. changed filters
 * persistence events down to Chunk payloads and hands them to sendChunk. sendChunk sends each
 * chunk as JSON prefixed by its class name, can follow a PageData chunk with a JPEG image of that
 * page, and sends the difference count once a completed PartialDiffs chunk arrives. The
 * connection, the persistence and the image flag are set at construction and shared by every call.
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
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * An observer used to write the chunk stream to a {@link WebsocketConnection}
 *
 */
public class ChunkStreamObserver implements PersistenceObserver {

    /**
     * Receives every CHUNK, IMAGE, error and SEND_RESULT event this observer sends.
     */
    private WebsocketConnection connection;

    /**
     * Supplies the page images and the final result whose difference count is sent.
     */
    private ComparePersistence persistence;

    /**
     * When false, PageData chunks are sent as JSON only and no page image is fetched.
     */
    private boolean sendPageImages;


    /**
     * Creates a new instance of {@link ChunkStreamObserver}
     *
     * @param connection the {@link WebsocketConnection}
     * @param persistence the {@link ComparePersistence}
     * @param sendPageImages True if page images are send along PageData
     */
    public ChunkStreamObserver( WebsocketConnection connection, ComparePersistence persistence, boolean sendPageImages ) {
        this.connection = connection;
        this.persistence = persistence;
        this.sendPageImages = sendPageImages;
    }


    @Override
    public boolean isValid() {
        // Always true, so this observer never reports itself as invalid.
        return true;
    }


    @Override
    public <T> void changed( EventType<T> type, T eventData, boolean isPassive ) {
        // The event type is not checked: any payload that is a Chunk is sent, and everything else
        // is ignored.
        if( eventData instanceof Chunk ) {
            try {
                sendChunk( (Chunk)eventData );
            } catch( IOException e ) {
                // A send failure is logged and swallowed, so it does not propagate out of changed.
                PDFCRPCServerPlugin.LOGGER.error( e );
            }
        }
    }


    /**
     * Send one chunk to the client
     *
     * @param chunk the {@link Chunk}
     * @throws IOException if the connection gets interrupted
     */
    @SuppressWarnings("resource")
    public void sendChunk( Chunk chunk ) throws IOException {
        Object toSend = chunk;
        if( toSend instanceof BasicHighlightDataImpl ) {
            // A BasicHighlightDataImpl is replaced by the result of createCopy; from here on the
            // copy is what gets serialized, tested and sent.
            toSend = ((BasicHighlightDataImpl)toSend).createCopy();
        }
        // Serializing and sending while holding the lock on this observer keeps concurrent
        // sendChunk calls from overlapping. The message is the class name, a semicolon and the
        // JSON; for example, a PageData chunk becomes its fully qualified class name followed by
        // ";{...}".
        synchronized( this ) {
            String json = new Json().toJson( toSend );
            connection.sendEvent( EventCommand.CHUNK.name(), toSend.getClass().getName() + ";" + json );
        }

        if( toSend instanceof PageData ) {
            // Both returns below end sendChunk, so a PageData chunk reaches the completion check
            // at the end only after its image has been sent.
            if( !sendPageImages ) {
                return;
            }
            PageData pageData = (PageData)toSend;
            boolean isFirst = pageData.isFirst();
            BufferedImage image = persistence.getPageImage( pageData.getPageIndex(), isFirst, 2.0 );// double resolution
            // A null image means no IMAGE event is sent for this page.
            if( image == null ) {
                return;
            }
            synchronized( this ) {
                // The buffer starts with room for 200000 bytes. The IMAGE message is the PageKey
                // string, a semicolon and the Base64 text of the JPEG bytes.
                try( FastByteArrayOutputStream baos = new FastByteArrayOutputStream( 200000 ) ) {
                    ImageIO.write( image, "JPG", baos );
                    String key = new PageKey( pageData.getPageIndex(), isFirst ).getStringKey();
                    connection.sendEvent( EventCommand.IMAGE.name(), key + ";" + Base64.getEncoder().encodeToString( baos.toByteArray() ) );
                } catch( IOException e ) {
                    connection.sendEvent( EventCommand.error.name(), StringFunctions.getUserFriendlyErrorMessage( e ) );
                    PDFCRPCServerPlugin.LOGGER.error( e );
                }
            }
        }

        // Only a PartialDiffs chunk that reports itself completed triggers the final result. It is
        // sent outside the lock, as the difference count taken from persistence.getResult().
        if( toSend instanceof PartialDiffs && ((PartialDiffs)toSend).isCompleted() ) {
            PDFCRPCServerPlugin.LOGGER.info( "Comparison done in session " + connection.getSession().getId() + ", transmitting final result" );
            connection.sendEvent( EventCommand.SEND_RESULT.name(), persistence.getResult().getDifferencesCount( false ) );
        }
    }
}
