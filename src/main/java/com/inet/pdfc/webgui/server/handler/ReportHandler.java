/*
 * Writes a comparison report for the comparison named by the "guid" request parameter straight
 * into the HTTP response. With "preview" set it sends a PNG image of the result; otherwise it
 * exports in the format given by "reportformat", adding details and the profile when "adddetails"
 * and "addprofile" ask for them. The export uses the current user's settings.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.presenter.Preview;
import com.inet.pdfc.server.ServerUtil;
import com.inet.pdfc.server.model.ExportSetting;
import com.inet.pdfc.webgui.server.PDFCClientException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

import javax.imageio.ImageIO;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class ReportHandler extends ServiceMethod<Void, Void> {

    @Override
    public String getMethodName() {
        return "report";
    }

    @Override
    public short getMethodType() {
        return 2;
    }

    /**
     * Get the comparison report.
     *
     * @param request the http request
     * @param response the http response
     * @return always null, the report is written to the response
     * @throws IOException if loading the compare model cause an error
     */
    public Void serveReport(HttpServletRequest request, HttpServletResponse response, Void data) throws IOException {

        GUID guid = GUID.valueOf(request.getParameter("guid"));
        // Rejects a request whose GUID parameter does not yield a value, before any persistence
        // lookup.
        if (guid == null) {
            throw new PDFCClientException("guid.notfound", "<none>");
        }
        boolean isPreview = Boolean.parseBoolean(request.getParameter("preview"));
        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);
        ComparePersistence p = persistenceFactory.getPersistence(guid);

        if (p == null) {
            throw new PDFCClientException("guid.notfound", guid);
        }
        final UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // Without a logged-in user, the settings are created with a null ID.
        UserSettingsImpl userSettings = new UserSettingsImpl(currentUserAccount != null ? currentUserAccount.getID() : null);

        ExportSetting exportSetting = new ExportSetting();
        ExportSetting.ExportFormat format = ExportSetting.ExportFormat.getReportFormat(request.getParameter("reportformat"));
        exportSetting.setReportDetailed(Boolean.parseBoolean(request.getParameter("adddetails")));
        exportSetting.setReportAppendSetting(Boolean.parseBoolean(request.getParameter("addprofile")));
        exportSetting.setExportFormat(format);
        // Set from the chosen format first; the preview branch overrides it with image/png.
        response.setContentType(format.getMimeType());

        if (isPreview) {
            response.setContentType("image/png");
            Preview preview = PluginManager.getSingleInstance(Preview.class);
            try {
                // Renders the result as an image; any failure while rendering or writing becomes a
                // "report.error" client exception.
                ImageIO.write(preview.getPreview(p.getResult(), false), "png", response.getOutputStream());
            } catch (Exception e) {
                throw new PDFCClientException("report.error", e);
            }
            return null;

        } else {
            // Add the header
            response.setHeader("content-disposition", "filename=\"" + ServerUtil.getFileName(p, format.getFileSuffix()) + "\"");
        }

        // Runs after the content-disposition header is set, because headers cannot change once the
        // export has written to the output stream.
        ServerUtil.exportComparePersistence(p, response.getOutputStream(), exportSetting, userSettings);

        return null;
    }
    
    @Override
    public Object invoke(HttpServletRequest request, HttpServletResponse response, Object data) throws IOException {
        return serveReport(request, response, (Void) data);
    }

}
