package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Loads the two preview images of an compare persistence.
 *
 */
public class PreviewHandler extends ServiceMethod<Void, Void> {


    @Override
    public String getMethodName() {
        return "preview";
    }

    @Override
    public short getMethodType() {
        return 2;
    }

    /**
     * Get pdf preview.
     *
     * @param request the http request
     * @param response the http response
     * @return always null, the image is written to the response
     * @throws IOException if loading the preview image cause an error
     */
    public Void servePreview(HttpServletRequest request, HttpServletResponse response, Void data) throws IOException {
        // Any value other than "true" (case ignored) selects the second document.
        boolean isFirst = Boolean.parseBoolean(request.getParameter("first"));
        GUID guid = GUID.valueOf(request.getParameter("guid"));
        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);
        ComparePersistence p = persistenceFactory.getPersistence(guid);
        // An unknown GUID ends the request with an empty response and no error, unlike the other
        // handlers here.
        if (p == null) {
            return null;
        }
        // try-with-resources accepts a null stream and then closes nothing, so the null case below
        // is reached safely.
        try (InputStream in = p.getPreviewImage(isFirst)) {
            // Set before choosing the source, since both the stored preview and the placeholder
            // are served as JPEG.
            response.setContentType("image/jpeg");
            if (in != null) {
                IOFunctions.copyData(in, response.getOutputStream());
            } else {
                // Comparisons without a stored preview get the bundled placeholder image.
                AngularContentService.serveStaticContent(request, response, getClass().getResource("/com/inet/pdfc/webgui/client/images/nopreviewborderless.jpg"), "", false);
            }
        }
        return null;
    }

    @Override
    public Object invoke(HttpServletRequest request, HttpServletResponse response, Object data) throws IOException {
        return servePreview(request, response, (Void) data);
    }

}
