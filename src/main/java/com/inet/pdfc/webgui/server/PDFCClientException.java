package com.inet.pdfc.webgui.server;

import com.inet.http.ClientMessageException;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;

import java.text.MessageFormat;

/**
 * Basic class for exceptions that need to be shown in the client.
 *
 */
public class PDFCClientException extends ClientMessageException {

  /**
   * Create a new {@link PDFCClientException}.
   *
   * @param key    the message key
   * @param values the message values
   */
  public PDFCClientException( String key, Object... values ) {
    // The key is localized first and then filled by MessageFormat, so placeholders such as {0} and
    // {1} take the values in order.
    super( MessageFormat.format( localize( key ), values ) );
  }

  private static String localize( String key ) {
    return PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( key );
  }

}
