/*
 * Accepts an uploaded profile file and stores it as a new profile for the current user. The
 * request must carry a non-empty attachment list and a logged-in account. The multipart part
 * "attachment0" is parsed into a SourceProfile, and its file name comes from the first attachment
 * entry. ProfileImportHelper then picks a unique name, persists the profile and rebuilds the
 * user's profile list. The response carries the new profile's GUID and that list. Expected errors
 * pass through unchanged as ComparisonException; any other failure is logged and reported with its
 * message.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.config.SourceProfile;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.i18n.ComparisonError;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.events.data.DocumentAttachment;
import com.inet.pdfc.webgui.server.model.ImportProfileRequest;
import com.inet.pdfc.webgui.server.model.ImportProfileResponse;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * importconfig-Service to upload a profile
 */
public class ImportProfileMethod extends ServiceMethod<ImportProfileRequest, ImportProfileResponse> {

  @Override
  public String getMethodName() {
    return "importconfig";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public ImportProfileResponse invoke(final HttpServletRequest request, HttpServletResponse response, Object input)
          throws IOException {
    ImportProfileRequest importProfileRequest = (ImportProfileRequest) input;
    // A null request body gives null attachments, so it fails the check below rather than throwing
    // a NullPointerException.
    DocumentAttachment[] attachments = importProfileRequest == null ? null : importProfileRequest.getAttachments();
    if (attachments == null || attachments.length == 0 || request == null) {
      throw new ComparisonException(ComparisonError.importProfileError);
    }
    // Profiles are stored per account, so a call without a logged-in user is rejected before the
    // upload is read.
    GUID userID = UserManager.getInstance().getCurrentUserAccountID();
    if (userID == null) {
      throw new ComparisonException(ComparisonError.importProfileError);
    }
    try {
      // Only the first uploaded part is read; its name pairs with attachments[0], whose name is
      // used below. Further attachments are ignored.
      Part part = request.getPart("attachment0");
      if (part == null) {
        throw new ComparisonException(ComparisonError.importProfileError);
      }
      String originalName = attachments[0].getName();
      try (InputStream in = part.getInputStream()) {
        SourceProfile profile = new SourceProfile(in, originalName);
        // When the request has no locale, the JVM default is passed on for building the profile
        // list.
        ProfileImportHelper.ImportResult importResult = ProfileImportHelper.createImportedProfile(
                PluginManager.getSingleInstance(ProfilePersistenceManager.class),
                userID,
                profile,
                originalName,
                request.getLocale() == null ? Locale.getDefault() : request.getLocale());
        return new ImportProfileResponse(importResult.getGuid().toString(), importResult.getCompareProfiles());
      }
    } catch (ComparisonException e) {
      // Rethrown as is so the catch below does not wrap a specific error into the generic "with
      // cause" error.
      throw e;
    } catch (Exception e) {
      // Parse, I/O and naming failures end up here, including the IllegalArgumentException for a
      // profile without a name.
      PDFCWebGuiServerPlugin.LOGGER.error(e);
      throw new ComparisonException(ComparisonError.importProfileErrorWithCause, e.getLocalizedMessage());
    }
  }
}
