package com.inet.pdfc.comparisonapi.mcp;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.ComparisonAPIHelper;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.presenter.JsonPresenter;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.api.mcp.McpCallContext;
import com.inet.plugin.webapi.api.mcp.McpToolProvider;
import com.inet.plugin.webapi.api.mcp.McpToolResult;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Common parts of MCP tools that access comparison data.
 */
abstract class ComparisonToolBase implements McpToolProvider {

    /**
     * Callers need both this permission and the own-comparisons permission.
     */
    private static final Permission WEBAPI_PERMISSION = Permission.valueOfExistingOrCreate( "webapi.core" );

    @Override
    public String getAuthenticationPath() {
        return "/comparison";
    }

    @Override
    public boolean isAvailable( @Nonnull McpCallContext context ) {
        // The tool is hidden from users without an account or without the required permissions.
        return currentUserId() != null;
    }

    @Override
    @Nonnull
    public McpToolResult call( @Nonnull Map<String, Object> arguments, @Nonnull McpCallContext context ) throws Exception {
        // Permissions are checked again here, because availability may have been evaluated earlier
        // than this call.
        GUID userId = currentUserId();
        if( userId == null ) {
            return McpToolResult.error( ComparisonAPIPlugin.MSG.getMsg( "mcp.error.permission" ) );
        }
        return execute( arguments, context, userId );
    }

    /**
     * Runs the tool after permissions have been checked.
     *
     * @param arguments tool arguments
     * @param context call context
     * @param userId current user
     * @return result
     * @throws Exception tool error
     */
    @Nonnull
    abstract McpToolResult execute( @Nonnull Map<String, Object> arguments, @Nonnull McpCallContext context, @Nonnull GUID userId ) throws Exception;

    /**
     * Returns the current user when the MCP client may use comparison tools.
     *
     * @return current user or {@code null}
     */
    @Nullable
    static GUID currentUserId() {
        GUID userId = UserManager.getInstance().getCurrentUserAccountID();
        if( userId == null ) {
            return null;
        }
        // Missing permissions return null instead of throwing, so callers treat them like an
        // anonymous user.
        if( !SystemPermissionChecker.checkAccess( WEBAPI_PERMISSION )
                || !SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) ) {
            return null;
        }
        return userId;
    }

    /**
     * Finds a comparison that the current user may use.
     *
     * @param comparisonId comparison id
     * @param userId current user
     * @return comparison or {@code null}
     * @throws IOException comparison data
     */
    @Nullable
    static ComparePersistence findAccessibleComparison( @Nonnull GUID comparisonId, @Nonnull GUID userId ) throws IOException {
        ComparePersistence persistence;
        try {
            persistence = ComparisonAPIHelper.getComparePersistence( comparisonId );
        } catch( AccessDeniedException e ) {
            return null;
        }
        if( persistence == null ) {
            return null;
        }
        // An unpublished comparison is visible only to its owner. Any other publication mode is
        // open to every permitted user.
        if( persistence.getPublicationMode() == ComparePersistence.PUBLICATION_MODE.none
                && !Objects.equals( persistence.getOwnerID(), userId ) ) {
            return null;
        }
        return persistence;
    }

    /**
     * Builds status or summarized differences of a comparison.
     *
     * @param persistence comparison data
     * @param request source request for URL
     * @param userId current user
     * @return MCP result
     * @throws IOException conversion of comparison data
     */
    @Nonnull
    static McpToolResult buildComparisonResult( @Nonnull ComparePersistence persistence, @Nonnull HttpServletRequest request, @Nonnull GUID userId )
            throws IOException {
        GUID comparisonId = persistence.getGUID();
        State state = persistence.getCompareState().getState();
        Map<String, Object> details = new LinkedHashMap<>();
        details.put( "comparison_id", comparisonId.toString() );
        // CANCELING is already reported as failed. Without an error object, the state name, such
        // as "CANCELED", is the error text.
        if( state == State.ERROR || state == State.CANCELED || state == State.CANCELING ) {
            String errorText = persistence.getCompareState().getError() == null
                    ? state.name()
                    : persistence.getCompareState().getError().getMessage();
            return McpToolResult.error( ComparisonAPIPlugin.MSG.getMsg( "mcp.error.failed", errorText ) );
        }
        // Any other unfinished state reports only its progress, and no presenters run.
        if( state != State.FINISHED ) {
            float progress = persistence.getCompareState().getProgress();
            details.put( "status", "running" );
            details.put( "progress", progress );
            return McpToolResult.success( ComparisonAPIPlugin.MSG.getMsg( "mcp.result.running", progress, comparisonId ), details );
        }

        JsonPresenter jsonPresenter = new JsonPresenter();
        // The presenter runs with the current user's settings, so the summary reflects that user's
        // view.
        persistence.executeImmediatelyPresenters( new UserSettingsImpl( userId ), new BasePresenter[] { jsonPresenter } );
        DiffSummary summary = DiffSummary.parse( jsonPresenter.getJson() );
        String profileName = getProfileName( persistence, userId );
        String url = buildComparisonUrl( request, comparisonId );
        details.put( "status", "finished" );
        details.put( "profile", profileName );
        details.put( "differences_total", summary.getTotal() );
        details.put( "content_changes", summary.getContentCount() );
        details.put( "formatting_changes", summary.getFormatCount() );
        details.put( "other_differences", summary.getOtherCount() );
        details.put( "differences", summary.getEntries() );
        // True when fewer entries are listed than the total. For example, a total of 120 with 50
        // entries is truncated.
        details.put( "differences_truncated", summary.getTotal() > summary.getEntries().size() );
        details.put( "url", url );

        List<String> text = new ArrayList<>();
        if( summary.getTotal() == 0 ) {
            text.add( ComparisonAPIPlugin.MSG.getMsg( "mcp.result.identical", profileName ) );
        } else {
            text.add( ComparisonAPIPlugin.MSG.getMsg( "mcp.result.differences", summary.getTotal(), profileName, summary.getContentCount(),
                    summary.getFormatCount(), summary.getOtherCount() ) );
            for( Map<String, Object> entry : summary.getEntries() ) {
                text.add( ComparisonAPIPlugin.MSG.getMsg( "mcp.result.difference", entry.get( "page" ), entry.get( "category" ), entry.get( "message" ) ) );
            }
            // For example, 120 total with 50 listed adds a line for 70 more.
            if( summary.getTotal() > summary.getEntries().size() ) {
                text.add( ComparisonAPIPlugin.MSG.getMsg( "mcp.result.more", summary.getTotal() - summary.getEntries().size() ) );
            }
        }
        text.add( ComparisonAPIPlugin.MSG.getMsg( "mcp.result.link", url ) );
        return McpToolResult.success( String.join( "\n", text ), details );
    }

    /**
     * Reads the profile name of a comparison.
     *
     * @param persistence comparison data
     * @param userId current user
     * @return profile name or empty text if the profile is not found
     * @throws IOException profile lookup
     */
    @Nonnull
    private static String getProfileName( @Nonnull ComparePersistence persistence, @Nonnull GUID userId ) throws IOException {
        String profileId = persistence.getMetaData().getProperty( "configuration.guid" );
        // Without a stored profile id the name is empty, and no lookup is made.
        if( profileId == null || profileId.isEmpty() ) {
            return "";
        }
        try {
            ProfilePersistence profile = ComparisonAPIHelper.getProfilePersistenceManager().getUserProfile( userId, profileId );
            return profile == null ? "" : profile.getName();
        } catch( IllegalArgumentException e ) {
            // unknown profile id
            return "";
        }
    }

    /**
     * Creates the URL of a comparison.
     *
     * @param request source request
     * @param comparisonId comparison id
     * @return URL of the comparison
     */
    @Nonnull
    static String buildComparisonUrl( @Nonnull HttpServletRequest request, @Nonnull GUID comparisonId ) {
        // The base is taken from the incoming request, followed by the context path,
        // "/comparison/" and the id.
        return ProxyHttpServletRequest.getHttpServerPort( request ) + request.getContextPath() + "/comparison/" + comparisonId;
    }

    /**
     * Reads a string argument.
     *
     * @param arguments tool arguments
     * @param name argument name
     * @return trimmed argument
     */
    @Nonnull
    static String requireStringArgument( @Nonnull Map<String, Object> arguments, @Nonnull String name ) {
        Object value = arguments.get( name );
        // Non-string or blank values are rejected, and surrounding whitespace is removed.
        if( value instanceof String text && !text.isBlank() ) {
            return text.trim();
        }
        throw new IllegalArgumentException( ComparisonAPIPlugin.MSG.getMsg( "mcp.error.argument", name ) );
    }
}
