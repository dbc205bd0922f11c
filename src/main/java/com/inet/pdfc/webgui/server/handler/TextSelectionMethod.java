/*
 * Returns the text selection info for one page of one side of a comparison result. The page is
 * chosen by the request's GUID, page index and side. If access is denied, the answer is an empty
 * list for that page rather than an error. If the comparison or its result is missing, the answer
 * is null.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.TextSelectionUtil;
import com.inet.pdfc.webgui.server.model.LoadPageTextSelectionRequest;
import com.inet.pdfc.webgui.server.model.LoadPageTextSelectionResponse;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Service to load text selection on a page.
 */
public class TextSelectionMethod extends ServiceMethod<LoadPageTextSelectionRequest, LoadPageTextSelectionResponse> {
  @Override
  public LoadPageTextSelectionResponse invoke(HttpServletRequest request, HttpServletResponse response, Object input)
          throws IOException {
    LoadPageTextSelectionRequest data = (LoadPageTextSelectionRequest) input;
    PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);
    final ComparePersistence persistence;
    try {
      persistence = persistenceFactory.getPersistence(data.getGuid());
    } catch (AccessDeniedException e) {
      // The page index and side are echoed back, so the client can match the empty answer to its
      // request.
      return new LoadPageTextSelectionResponse(new ArrayList<>(), data.getPageIndex(), data.firstDocument());
    }
    if (persistence == null) {
      return null;
    }
    ResultModel result = persistence.getResult();
    if (result == null) {
      // The comparison exists but has no result model, so there are no pages to read text from.
      return null;
    }
    ResultPage page = result.getPage(data.getPageIndex(), data.firstDocument());
    // The page is picked by index and side; the text infos are extracted from that ResultPage.
    return new LoadPageTextSelectionResponse(TextSelectionUtil.getTextInfos(page), data.getPageIndex(), data.firstDocument());
  }

  @Override
  public String getMethodName() {
    return "loadtextselection";
  }

  @Override
  public short getMethodType() {
    return 1;
  }
}
