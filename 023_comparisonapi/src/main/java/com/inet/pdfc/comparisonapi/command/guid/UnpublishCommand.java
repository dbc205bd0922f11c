/*
 * Withdraws the publication of a stored comparison. handle checks the publish permission, requires
 * a persistence and calls unpublish on it unless the same-doc or preview flag is set. It then
 * returns a Publish element with published false and the one-time flag off.
 */
package com.inet.pdfc.comparisonapi.command.guid;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.Publish;
import com.inet.pdfc.comparisonapi.server.data.GuidCommandBase;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.api.ResponseWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A command to undo the publish of the current online view from the given persistence.
 */
public class UnpublishCommand extends GuidCommandBase
{

    /**
     * Creates a new command.
     */
    public UnpublishCommand()
    {
        super( "unpublish" );
    }

    @Override
    public OutputElement handle( @Nonnull HttpServletRequest request,
                                 @Nonnull HttpServletResponse response,
                                 @Nullable ComparePersistence persistence,
                                 @Nullable GUID guidFromRequest,
                                 @Nullable List<String> path,
                                 boolean sameDocorPreviewMode ) throws IOException
    {
        // The same publish permission guards withdrawing and granting, and it is checked before
        // the persistence is required to be non-null.
        if( !SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_PUBLISH ) )
        {
            ResponseWriter.forbidden( response );
            return null;
        }
        Objects.requireNonNull( persistence );
        if( !sameDocorPreviewMode )
        {
            // Skipped in same-doc or preview mode; the Publish result below is returned either
            // way.
            persistence.unpublish();
        }
        return new Publish( false, guidFromRequest, request, false );
    }

    public String getHelpPageKey()
    {
        return "comparisonapi-guid-unpublishing";
    }
}
