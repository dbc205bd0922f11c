package com.inet.pdfc.webgui.server.handler;

import com.inet.cache.internal.MemoryObserver;
import com.inet.id.GUID;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.pagegraphics.PageGraphicsData;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.PDFCClientException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Loads the page image for an page of an compare persistence.
 *
 */
public class PageImageHandler extends ServiceMethod<Void, Void> {


    @Override
    public String getMethodName() {
        return "pageimage";
    }

    @Override
    public short getMethodType() {
        return 2;
    }

    /**
     * Get image of a page.
     *
     * @param request the http request
     * @param response the http response
     * @return always null, the image is written to the response
     * @throws IOException if loading the page data or preview image cause an error
     */
    public Void servePageImage(HttpServletRequest request, HttpServletResponse response, Void data) throws IOException {
        // Any value other than "true" (case ignored), including a missing one, selects the second
        // document. A missing or non-numeric pageindex throws NumberFormatException.
        boolean isFirst = Boolean.parseBoolean(request.getParameter("first"));
        GUID guid = GUID.valueOf(request.getParameter("guid"));
        int pageindex = Integer.parseInt(request.getParameter("pageindex"));
        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);
        ComparePersistence p = persistenceFactory.getPersistence(guid);

        if (p == null) {
            // An unknown GUID is a client error. A known comparison without this page answers 404
            // instead.
            throw new PDFCClientException("guid.notfound", guid);
        }

        MemoryObserver.checkMemory(); // check for free memory before creating the page image


        PageGraphicsData pageGraphicsData = p.getPageGraphicsData(pageindex, isFirst, 2.0);
        // A missing page gets only a 404 status with no body. Debug logging is checked first so
        // the message is not built otherwise.
        if (pageGraphicsData == null) {
            if (PDFCWebGuiServerPlugin.LOGGER.isDebug()) {
                PDFCWebGuiServerPlugin.LOGGER.debug("Missing page #" + pageindex + "," + (isFirst ? "first" : "second") + " for GUID " + guid);
            }
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }

        PdfSource document = p.getDocument(isFirst);
        // The image bytes are served with the source document's modification time and the page
        // data's own MIME type.
        AngularContentService.serveStaticContent(request, response, new ByteArrayInputStream(pageGraphicsData.getData()), document.getLastModified(), pageGraphicsData.getMimeType(), false);
        return null;
    }

    @Override
    public Object invoke(HttpServletRequest request, HttpServletResponse response, Object data) throws IOException {
        return servePageImage(request, response, (Void) data);
    }

}
