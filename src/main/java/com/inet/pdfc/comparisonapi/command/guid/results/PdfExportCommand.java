/*
 * Fills the settings for the PDF variant of the report export from request parameters. The base
 * class's export calls applyReportSettings, and this override replaces the base version entirely,
 * so reportformat, detailed and profile are never read here and the export format stays whatever a
 * new ExportSetting holds. Each option is applied only when its parameter is present. It writes
 * either into the per-request ExportSetting or into the user Settings passed alongside it.
 */
package com.inet.pdfc.comparisonapi.command.guid.results;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonApi;
import com.inet.pdfc.comparisonapi.server.RequestParameters;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.server.model.ExportSetting;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Base64;
import java.util.List;

/**
 * Export comparison as pdf.
 */
public class PdfExportCommand extends ReportExportCommand {

  /**
   * {@inheritDoc}
   */
  @Override
  public ResultType getResultType() {
    return ResultType.PDF;
  }

  /**
   * @param request the request with relevant parameters
   * @return a string if requested options are valid, otherwise null
   */
  private String parseOptions(HttpServletRequest request) {
    // Lists the PDF export options, each marked optional; the returned string decides in
    // coreServletHasToHandleRequest whether the core servlet takes the request.
    return ComparisonApi.checkParameters(new RequestParameters(request), "comments;optional", "pageformat;optional", "orientation;optional", "onlyside;optional", "headerandfooter;optional", "fittopage;optional", "onlydifferent;optional", "exportbydiff;optional","fontembedding;optional");
  }

  @Override
  void applyReportSettings( ExportSetting setting, RequestParameters requestParameters, Settings settings )
  {
    String pageformat = requestParameters.getParameter("pageformat");
    if (pageformat != null) {
      ExportSetting.PageFormat format = ExportSetting.PageFormat.getValue(pageformat);
      setting.setPageFormat( format);
      // Choosing AUTO enables automatic page sizing, while any other format given explicitly
      // disables it.
      settings.setEnabled(format==ExportSetting.PageFormat.AUTO,Settings.EXPORT.AUTOPAGESSIZE);
    }
    final String orientation = requestParameters.getParameter("orientation");
    if (orientation != null) {
      setting.setOrientation(ExportSetting.Orientation.getValue(orientation));
    }
    final String onlyside = requestParameters.getParameter("onlyside");
    if (onlyside != null) {
      setting.setExportPage(ExportSetting.ExportPage.getValue(onlyside));
    }
    final String password = requestParameters.getParameter("password");
    if (password != null) {
      // The password arrives Base64 encoded; the decoded bytes become a String in the platform
      // default charset, and malformed Base64 makes the decoder throw IllegalArgumentException.
      setting.setOwnerPass(new String(Base64.getDecoder().decode(password)));
    }
    final String headerandfooter = requestParameters.getParameter("headerandfooter");
    if (headerandfooter != null) {
      // One flag toggles header and footer together; parseBoolean treats anything but "true" in
      // any case as false, so a value of "yes" switches both off.
      settings.setEnabled(Boolean.parseBoolean(headerandfooter), Settings.EXPORT.HEADER, Settings.EXPORT.FOOTER);
    }
    final String fittopage = requestParameters.getParameter("fittopage");
    if (fittopage != null) {
      settings.setEnabled(Boolean.parseBoolean(fittopage), Settings.EXPORT.SCALETOPAGEHEIGHT);
    }
    final String onlydifferent = requestParameters.getParameter("onlydifferent");
    if (onlydifferent != null) {
      settings.setEnabled(Boolean.parseBoolean(onlydifferent), Settings.OPTION.ONLYPAGESWITHDIFFS);
    }
    final String comments = requestParameters.getParameter("comments");
    // only an explicit "false" switches the comments off, otherwise the user setting stays
    if ("false".equalsIgnoreCase(comments)) {
      // Within this branch parseBoolean always yields false.
      settings.setEnabled( Boolean.parseBoolean(comments), Settings.EXPORT.COMMENTS);
    }
    final String fontembedding = requestParameters.getParameter( "fontembedding" );
    if (fontembedding != null) {
      // The fontembedding value is passed as the same boolean to setReplaceSystemFonts.
      setting.setReplaceSystemFonts(Boolean.parseBoolean(fontembedding));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Boolean coreServletHasToHandleRequest( HttpServletRequest request, GUID comparisonId, List<String> path )
  {
    // Returns true whenever checkParameters yields a non-null string for the options listed in
    // parseOptions.
    return parseOptions( request ) != null;
  }
}
