/*
 * Streams the rendered graphic of one page of one side of a stored comparison. The query
 * parameters "first", "guid", "pageindex" and "annotation" select the page. The comparison's
 * persistence supplies the graphic, which is served with its MIME type and the side's
 * last-modified time, or a 404 status when the page has none. While it works, the current thread
 * is renamed after the request, and the old name is restored in finally.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.cache.internal.MemoryObserver;
import com.inet.id.GUID;
import com.inet.pdfc.pagegraphics.PageGraphicsData;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.i18n.ComparisonError;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * pageimage service to serve a page graphics images.
 */
public class PageImageMethod extends ServiceMethod<Void, Void> {
  @Override
  public String getMethodName() {
    return "pageimage";
  }

  @Override
  public short getMethodType() {
    return 2;
  }

  @Override
  public Void invoke(final HttpServletRequest request, HttpServletResponse response, Object requestData) throws IOException {
    // Boolean.parseBoolean gives true only for "true" in any case; a missing or other value
    // selects the second document.
    boolean first = Boolean.parseBoolean(request.getParameter("first"));
    GUID guid;
    try {
      guid = GUID.valueOf(request.getParameter("guid"));
    } catch (IllegalArgumentException e) {
      throw new ComparisonException(ComparisonError.comparisonIDinvalid);
    }
    // A missing or non-numeric page index throws NumberFormatException, which is not caught here
    // and propagates to the caller.
    int pageIndex = Integer.parseInt(request.getParameter("pageindex"));

    boolean onlyAnnotationDifferences = Boolean.parseBoolean(request.getParameter("annotation"));

    Thread thread = Thread.currentThread();
    String tname = thread.getName();
    // Example thread name: "Page image of <guid>, page #3, first". Thread dumps taken during
    // rendering then show which page is being worked on.
    thread.setName("Page image of " + guid + ", " + "page #" + pageIndex + ", " + (first ? "first" : "second"));
    try {
      PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);
      final ComparePersistence persistence = persistenceFactory.getPersistence(guid);
      if (persistence == null) {
        // A well-formed but unknown GUID is reported separately from a malformed one, and the GUID
        // is included in the error.
        throw new ComparisonException(ComparisonError.comparisonIDnotFound, guid);
      }
      MemoryObserver.checkMemory();
      PageGraphicsData data = persistence.getPageGraphicsData(pageIndex, first, true, 2.0, onlyAnnotationDifferences, false);
      if (data == null) {
        // The guard keeps the message from being built when debug logging is off.
        if (PDFCWebGuiServerPlugin.LOGGER.isDebug()) {
          PDFCWebGuiServerPlugin.LOGGER.debug("Missing page #" + pageIndex + "," + (first ? "first" : "second") + " for GUID " + guid);
        }
        // A missing page gets a 404 status with no body.
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      } else {
        long lastModified = 0;
        // The key is "first.lastmodified" or "second.lastmodified". If the property is absent,
        // lastModified stays 0; a non-numeric value throws NumberFormatException.
        String meta = persistence.getMetaProperty(first ? "first" + ".lastmodified" : "second" + ".lastmodified");
        if (meta != null) {
          lastModified = Long.parseLong(meta);
        }
        AngularContentService.serveStaticContent(request, response, new ByteArrayInputStream(data.getData()), lastModified, data.getMimeType(), false);
      }
      return null;
    } finally {
      // Restored even on exceptions, so a reused thread does not keep the request-specific name.
      thread.setName(tname);
    }
  }

}
