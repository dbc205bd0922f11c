package com.inet.pdfc.webgui.server.handler;

import com.inet.annotations.JsonData;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Resolves the sidebar recommendations independently from the current profile content.
 */
public class LoadProfileSidebarRecommendations
    extends ServiceMethod<LoadProfileSidebarRecommendations.LoadProfileSidebarRecommendationsRequest, LoadProfileSidebarUi.ProfileSidebarRecommendationsResponse>
{
  /**
   * Resolves the sidebar recommendations for the supplied profile and comparison.
   *
   * @param request http request
   * @param response http response
   * @param data request payload containing the current profile and comparison ids
   * @return the sidebar recommendation payload
   * @throws IOException if the recommendation query fails
   */
  public LoadProfileSidebarUi.ProfileSidebarRecommendationsResponse loadRecommendations(
      @Nonnull HttpServletRequest request,
      @Nonnull HttpServletResponse response,
      LoadProfileSidebarRecommendationsRequest data ) throws IOException
  {
    // A missing payload is not rejected; both ids are passed on as null.
    return data == null
        ? LoadProfileSidebarUi.buildRecommendations( null, null )
        : LoadProfileSidebarUi.buildRecommendations( data.profileId, data.comparisonId );
  }

  @Override
  public String getMethodName()
  {
    return "profile.sidebar.recommendations";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public Object invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object data ) throws IOException
  {
    // Any other payload type fails here with a ClassCastException.
    return loadRecommendations( request, response, (LoadProfileSidebarRecommendationsRequest)data );
  }

  /**
   * Request payload for one recommendation lookup.
   */
  @JsonData
  public static class LoadProfileSidebarRecommendationsRequest
  {
    private String profileId;

    /**
     * Passed on together with profileId; either may be null.
     */
    private String comparisonId;
  }
}
