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
 * Observer for the generated chunks.
 */

public class ChunkObserver implements PersistenceObserver {

  /**
   * The connection.
   */
  private WebsocketConnection connection;

  /**
   * The persistence
   */
  private ComparePersistence persistence;

  /**
   * If set to true, the data contains images of the pages.
   */
  private boolean sendPageImages;

  /**
   * Create an observer.
   * 
   * @param connection the connection
   * @param persistence the persistence
   * @param sendPageImages if set to true, the data contains images of the pages.
   */
  public ChunkObserver(WebsocketConnection connection, ComparePersistence persistence, boolean sendPageImages) {
    this.connection = connection;
    this.persistence = persistence;
    this.sendPageImages = sendPageImages;
  }

  @Override
  public boolean isValid()
  {
    return true;
  }

  @Override
  public <T> void changed(EventType<T> type, T eventData, boolean isPassive)
  {
    // Only Chunk data is forwarded; other events are ignored. Send failures are logged and not
    // rethrown, so later events are still handled.
    if (eventData instanceof Chunk)
    {
      try
      {
        sendChunk((Chunk)eventData);
      }
      catch (IOException e)
      {
        PDFCRPCServerPlugin.LOGGER.error(e);
      }
    }
  }

  /**
   * Send a chunk to the client.
   * 
   * @param chunk the chunk to send
   * @throws IOException if sending fails
   */
  public void sendChunk(Chunk chunk) throws IOException {
    // A BasicHighlightDataImpl is copied first, and the JSON and the checks below use the copy.
    Chunk copy = chunk;
    if (chunk instanceof BasicHighlightDataImpl)
    {
      copy = ((BasicHighlightDataImpl)chunk).createCopy();
    }
    // Synchronized so messages from concurrent calls are not interleaved on the connection. The
    // payload is "className;json".
    synchronized (this) {
      String json = new Json().toJson(copy);
      connection.sendEvent(EventCommand.CHUNK.name(), copy.getClass().getName()+";"+json);
    }

    // Send the page images right after the page data
    if (copy instanceof PageData) {
      if (!sendPageImages) {
        return;
      }
      PageData pageData = (PageData)copy;
      boolean isFirst = pageData.isFirst();
      BufferedImage image = persistence.getPageImage(pageData.getPageIndex(), isFirst, 2);
      // No image is available for this page, so only the page data is sent.
      if (image == null) {
        return;
      }
      synchronized (this) {
        // The payload is "pageKey;base64 of the JPEG". If encoding fails, the client gets an error
        // event and the chunk is still counted as sent.
        try (FastByteArrayOutputStream os = new FastByteArrayOutputStream(200000)) {
          ImageIO.write(image, "JPG", os);
          String key = new PageKey(pageData.getPageIndex(), isFirst).getStringKey();
          String base64 = Base64.getEncoder().encodeToString(os.toByteArray());
          connection.sendEvent(EventCommand.IMAGE.name(), key + ";" + base64);
        } catch (IOException e) {
          connection.sendEvent(EventCommand.error.name(), StringFunctions.getUserFriendlyErrorMessage(e));
          PDFCRPCServerPlugin.LOGGER.error(e);
        }
      }
    }

    // Send the result right after the last chunk
    if (copy instanceof PartialDiffs) {
      PartialDiffs partialDiffs = (PartialDiffs)copy;
      // The final difference count is sent once the completed PartialDiffs arrives.
      if (partialDiffs.isCompleted()) {
        PDFCRPCServerPlugin.LOGGER.info("Comparison done in session " + connection.getSession().getId() + ", transmitting final result");
        connection.sendEvent(EventCommand.SEND_RESULT.name(), persistence.getResult().getDifferencesCount(false));
      }
    }
  }

}
