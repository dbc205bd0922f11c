/*
 * Publishes a stored comparison for the all-users group and, optionally, one group the caller
 * belongs to. handle first requires the publish permission and then demands a title unless the
 * request is a one-time publish. It resolves the optional additionalGroup through findAllowedGroup
 * and finally calls publish on the persistence in persistent_hidden mode. The returned Publish
 * element reports success even when the same-doc or preview flag suppresses the publish call.
 */
package com.inet.pdfc.comparisonapi.command.guid;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.Publish;
import com.inet.pdfc.comparisonapi.server.data.GuidCommandBase;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A command to publish the current online view on the given persistence.
 */
public class PublishCommand extends GuidCommandBase
{

    /**
     * Creates a new command.
     */
    public PublishCommand()
    {
        super( "publish" );
    }

    @Override
    public OutputElement handle( @Nonnull HttpServletRequest request,
                                 @Nonnull HttpServletResponse response,
                                 @Nullable ComparePersistence persistence,
                                 @Nullable GUID guidFromRequest,
                                 @Nullable List<String> path,
                                 boolean sameDocOrPreviewMode ) throws IOException
    {
        // Checked before the persistence is touched, so a caller without the publish permission
        // gets a forbidden response whatever the other parameters are.
        if( !SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_PUBLISH ) )
        {
            ResponseWriter.forbidden( response );
            return null;
        }
        // A null persistence fails here with a NullPointerException rather than later inside
        // getMetaData.
        Objects.requireNonNull( persistence );
        // Boolean.valueOf gives true only for the text 'true' in any letter case; a missing
        // parameter or 'yes' gives false.
        boolean onetime = Boolean.valueOf( request.getParameter( "onetime" ) );
        String title = persistence.getMetaData().getProperty( "title" );
        // A persistent publication needs a non-empty title; with onetime=true an untitled
        // comparison still goes ahead.
        if( !onetime && ( title == null || title.isEmpty() ) )
        {
            throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.publicnotavailable" ) );
        }
        // The all-users group is always included, and because this is a set, an additional group
        // equal to it adds nothing.
        Set<ComparePersistence.UserOrGroup> publishedFor = new HashSet<>( Arrays.asList( new ComparePersistence.UserOrGroup( Type.group, UsersAndGroups.GROUPID_ALLUSERS ) ) );
        String additionalGroup = request.getParameter( "additionalGroup" );
        if( additionalGroup != null )
        {
            GUID groupID = findAllowedGroup( additionalGroup );
            // A malformed id and a group the caller is not a member of both get the same forbidden
            // response.
            if( groupID == null )
            {
                ResponseWriter.forbidden( response );
                return null;
            }
            publishedFor.add( new ComparePersistence.UserOrGroup( Type.group, groupID ) );
        }
        // In same-doc or preview mode nothing is written, yet a Publish element with success true
        // is still returned.
        if( !sameDocOrPreviewMode )
        {
            persistence.publish( ComparePersistence.PUBLICATION_MODE.persistent_hidden, publishedFor );
        }
        return new Publish( true, guidFromRequest, request, onetime );
    }

    /**
     * Returns the parsed GUID only when it matches one of the current account's groups, otherwise
     * null.
     */
    private static @Nullable GUID findAllowedGroup( @Nonnull String additionalGroup )
    {
        GUID groupID;
        try
        {
            groupID = new GUID( additionalGroup );
        }
        catch( IllegalArgumentException ex )
        {
            // invalid GUID
            return null;
        }
        for( UserGroupInfo userGroupInfo : UserGroupManager.getInstance().getGroupsForUser( UserManager.getInstance().getCurrentUserAccountID() ) )
        {
            if( groupID.equals( userGroupInfo.getID() ) )
            {
                return groupID;
            }
        }
        // additionalGroup is not in the current users group list
        return null;
    }

    public String getHelpPageKey()
    {
        return "comparisonapi-guid-publishing";
    }
}
