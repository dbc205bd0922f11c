/*
 * Serves the preview image of one side of a comparison. It reads "first", "guid" and an optional
 * "size" from the query. It then streams the stored JPEG preview, or a bundled placeholder image
 * when no preview is stored. For an unknown comparison it returns without writing anything.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

/**
 * Method for the preview images.
 */
public class PreviewMethod extends ServiceMethod<Void, Void> {
  @Override
  public String getMethodName() {
    return "preview";
  }

  @Override
  public short getMethodType() {
    return 2;
  }

  @Override
  public Void invoke(final HttpServletRequest request, HttpServletResponse response, Object data) throws IOException {
    boolean first = Boolean.parseBoolean(request.getParameter("first"));
    GUID guid = GUID.valueOf(request.getParameter("guid"));
    String sizeStr = request.getParameter("size");

    // XL is the default. A given size is upper-cased before the enum lookup, so "xl" gives XL, and
    // an unknown value silently keeps XL.
    ComparePersistence.PREVIEW_SIZE pSizeTmp = ComparePersistence.PREVIEW_SIZE.XL;
    if (sizeStr != null) {
      try {
        pSizeTmp = ComparePersistence.PREVIEW_SIZE.valueOf(sizeStr.toUpperCase());
      } catch (Exception e) {
        // ignore
      }
    }

    final ComparePersistence.PREVIEW_SIZE previewSize = pSizeTmp;

    PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);
    final ComparePersistence persistence = persistenceFactory.getPersistence(guid);
    if (persistence == null) {
      // No status or body is set here, so the client gets whatever the response holds by default.
      return null;
    }
    // try-with-resources accepts a null resource and simply skips close(), which makes the null
    // branch below possible.
    try (InputStream previewImage = persistence.getPreviewImage(first, previewSize)) {
      // The JPEG content type is set before either branch, so it also applies when the placeholder
      // is served.
      response.setContentType("image/jpeg");
      if (previewImage != null) {
        IOFunctions.copyData(previewImage, response.getOutputStream());
      } else {
        AngularContentService.serveStaticContent(request, response,
                                                 PreviewMethod.this.getClass().getResource("/com/inet/pdfc/webgui/client/images/nopreviewborderless.jpg"),
                                                 "", false);
      }
    }
    return null;
  }
}
