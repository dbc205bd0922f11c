/*
 * Publishes one comparison to the all-users group after a permission check and a title check, and
 * returns a Publish element describing the result. The onetime request parameter removes the need
 * for a stored title. Preview mode runs every check but leaves the publication state unchanged.
 */
package com.inet.pdfc.comparisonapi.command.guid;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.Publish;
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
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Command that publishes a comparison for all users.
 */
public class PublishCommand extends com.inet.pdfc.comparisonapi.server.data.b
{

    /**
     * Create new publish command
     */
    public PublishCommand()
    {
        super( "publish" );
    }

    /**
     * {@inheritDoc}
     * 
     * @throws IOException if an input or output exception occurred
     */
    @Override
    public OutputElement handle( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                 @Nullable ComparePersistence persistence, @Nullable GUID guid,
                                 @Nullable List<String> pathTokens, boolean previewMode )
                                                                                         throws IOException
    {
        // Without the publish permission the response is set to forbidden and null is returned, so
        // no output element is built and nothing further is checked.
        if( !SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_PUBLISH ) )
        {
            ResponseWriter.forbidden( resp );
            return null;
        }
        Objects.requireNonNull( persistence );
        // Boolean.valueOf yields true only for the text "true", in any letter case; a missing
        // parameter gives false.
        boolean onetime = Boolean.TRUE.equals( Boolean.valueOf( req.getParameter( "onetime" ) ) );
        String publicTitle = persistence.getMetaData().getProperty( "title" );
        // A persistent publication needs a non-empty title in the comparison's metadata. For
        // example, onetime=true with no title passes, while a request without onetime and an empty
        // title fails.
        if( !onetime && ( publicTitle == null || publicTitle.isEmpty() ) )
        {
            throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.publicnotavailable" ) );
        }
        if( !previewMode )
        {
            // The set holds exactly one entry, the all-users group.
            HashSet<ComparePersistence.UserOrGroup> usersAndGroups = new HashSet<>( Arrays.asList( new ComparePersistence.UserOrGroup( Type.group,
                                                                                                 UsersAndGroups.GROUPID_ALLUSERS ) ) );
            persistence.publish( ComparePersistence.PUBLICATION_MODE.persistent_hidden, usersAndGroups );
        }
        // The Publish element is returned in preview mode as well, so the response looks the same
        // whether or not the publication was written.
        return new Publish( true, guid, req, onetime );
    }

    /**
     * Returns the key of the help page for this command.
     *
     * @return the help page key
     */
    public String getHelpPageKey()
    {
        return "comparisonapi-guid-publishing";
    }
}
