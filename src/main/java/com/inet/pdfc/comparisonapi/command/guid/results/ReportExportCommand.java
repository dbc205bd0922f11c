/*
 * Exports a stored comparison as a report file written straight into the HTTP response. export
 * builds a fresh ExportSetting and lets applyReportSettings fill it and change the current user's
 * settings; subclasses such as the PDF command override that step. It then sets the content type
 * and file name from the chosen export format and streams the export through ServerUtil. The
 * exportbydiff and exportifdiff flags skip the export when the comparison has no differences.
 */
package com.inet.pdfc.comparisonapi.command.guid.results;

import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.ComparisonApi;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.ResultFormat;
import com.inet.pdfc.comparisonapi.server.RequestParameters;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.server.ServerUtil;
import com.inet.pdfc.server.model.ExportSetting;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Base64;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Export the comparison as report.
 */
public class ReportExportCommand extends ResultBlocking {

  /**
   * {@inheritDoc}
   */
  @Override
  public ResultType getResultType() {
    return ResultType.REPORT;
  }

  @Override
  OutputElement export(HttpServletRequest request, @Nonnull HttpServletResponse response, ComparePersistence cp, ResultFormat format )
      throws IOException
  {
    // A new setting per request, so options from one call never carry into the next.
    ExportSetting old = new ExportSetting();
    RequestParameters requestParameters = new RequestParameters(request);
    String exportbydiff = requestParameters.getParameter("exportbydiff");
    String exportifdiff = requestParameters.getParameter("exportifdiff");
    // Either flag must be "true"; with zero differences nothing is written and no headers are set.
    if ( ( Boolean.parseBoolean(exportbydiff) || Boolean.parseBoolean(exportifdiff) ) &&
            cp.getResult().getDifferencesCount(true) == 0 ) {
      ComparisonAPIPlugin.LOGGER.debug(SessionStore.getHttpSessionId()+" for api call result "+getResultType().getType()+" has no difference");
      return null;
    }
    UserAccount user = UserManager.getInstance().getCurrentUserAccount();
    // Needs a current user account; the settings object is keyed by that user's id and receives
    // the toggles from applyReportSettings.
    UserSettingsImpl settings = new UserSettingsImpl( user.getID() );
    // Must run before the headers below, because the mime type and file suffix come from the
    // export format it sets.
    applyReportSettings( old, requestParameters, settings);
    response.setContentType(old.getExportFormat().getMimeType());
    // The file name comes from ServerUtil.getFileName for this comparison and the format's suffix,
    // and is wrapped in quotes.
    response.setHeader("content-disposition",
        "filename=\"" + ServerUtil.getFileName(cp, old.getExportFormat().getFileSuffix()) + "\"");
    // Only logs; the export below still runs.
    if (cp.getResult() == null && ComparisonAPIPlugin.LOGGER.isDebug()) {
      ComparisonAPIPlugin.LOGGER.debug(SessionStore.getHttpSessionId() + " result is empty!");
    }
    ServerUtil.exportComparePersistence(cp, response.getOutputStream(), old, settings);
    // The output is already in the response body, so this command returns no OutputElement on
    // either path.
    return null;
  }

  /**
   * @param request the request with relevant parameters
   * @return a string if requested options are valid, otherwise null
   */
  private String parseOptions(HttpServletRequest request) {
    return ComparisonApi.checkParameters(new RequestParameters(request), "reportformat;optional", "detailed;optional", "profile;optional", "exportbydiff;optional");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Boolean coreServletHasToHandleRequest(HttpServletRequest request, GUID comparisonGuid, List<String> pathParams) {
    // Returns true whenever checkParameters yields a non-null string for the report options.
    return parseOptions(request) != null;
  }

  void applyReportSettings( ExportSetting setting, RequestParameters requestParameters, Settings settings )
  {
    // The parameter value gets the prefix "report" before the lookup; an absent parameter produces
    // the string "reportnull".
    setting.setExportFormat(ExportSetting.ExportFormat.getReportFormat("report" + requestParameters.getParameter("reportformat")));

    final String password = requestParameters.getParameter("password");
    if (password != null) {
      // Same Base64 decoding as in the PDF command: default charset, and IllegalArgumentException
      // on malformed input.
      setting.setOwnerPass(new String(Base64.getDecoder().decode(password)));
    }
    final String detailed = requestParameters.getParameter("detailed");
    if (detailed != null) {
      // detailed and profile are applied only when present; parseBoolean turns any value but
      // "true" into false.
      setting.setReportDetailed(Boolean.parseBoolean(detailed));
    }
    final String profile = requestParameters.getParameter("profile");
    if (profile != null) {
      setting.setReportAppendSetting(Boolean.parseBoolean(profile));
    }
  }
}
