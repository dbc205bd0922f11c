/*
 * Serves the publish sub path of a comparison. It first checks the publish permission, then
 * requires a title unless a one-time publication is requested. Unless the request ends at this
 * path segment, it publishes the persistence hidden for the all-users group. It reports the
 * outcome as a Publish element.
 */
package com.inet.pdfc.comparisonapi.command.guid;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.Publish;
import com.inet.pdfc.comparisonapi.server.data.ComparisonGuidHandler;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler for '.../comparison/guid/publish'
 */
public class PublishHandler extends ComparisonGuidHandler {

    /**
     * Create a new {@link PublishHandler}
     */
    public PublishHandler() {
        super( "publish" );
    }

    @Override
    public OutputElement buildOutput( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                      @Nullable ComparePersistence persistence, @Nullable GUID guid,
                                      @Nullable List<String> paramList, boolean isEOL ) throws IOException {
        // Without the publish permission the response is set to forbidden and null is returned, so
        // nothing is published and no element is built.
        if( !SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_PUBLISH ) ) {
            ResponseWriter.forbidden( resp );
            return null;
        }
        Objects.requireNonNull( persistence );
        // Only the text true, in any letter case, turns onetime on; a missing parameter or any
        // other value leaves it off.
        final boolean onetime = Boolean.TRUE.equals( Boolean.valueOf( req.getParameter( "onetime" ) ) );
        String title = persistence.getMetaData().getProperty( "title" );
        // A persistent publication needs a non-empty title in the metadata; a one-time request
        // skips this check, e.g. onetime=true with no title still continues.
        if( !onetime && ( title == null || title.isEmpty() ) ) {
            throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.publicnotavailable" ) );
        }
        // The persistence is changed only when isEOL is false; at the end of the path only the
        // Publish element is built.
        if( !isEOL ) {
            persistence.publish( ComparePersistence.PUBLICATION_MODE.persistent_hidden,
                                 new HashSet<>( Arrays.asList( new ComparePersistence.UserOrGroup( Type.group, UsersAndGroups.GROUPID_ALLUSERS ) ) ) );
        }
        return new Publish( true, guid, req, onetime );
    }

    @Override
    public String getHelpPageKey() {
        return "comparisonapi-guid-publishing";
    }
}
