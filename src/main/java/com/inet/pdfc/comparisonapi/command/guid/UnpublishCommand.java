package com.inet.pdfc.comparisonapi.command.guid;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.Publish;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.api.ResponseWriter;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Command that withdraws the publication of a comparison.
 */
public class UnpublishCommand extends com.inet.pdfc.comparisonapi.server.data.ComparisonGuidHandler
{

    /**
     * Create new unpublish command
     */
    public UnpublishCommand()
    {
        super( "unpublish" );
    }

    /**
     * {@inheritDoc}
     *
     * @throws IOException if an input or output exception occurred
     */
    @Override
    public OutputElement buildOutput( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                 @Nullable ComparePersistence persistence, @Nullable GUID guid,
                                 @Nullable List<String> pathTokens, boolean previewMode )
                                                                                         throws IOException
    {
        // This needs the same publish permission as PublishCommand. Without it, a 403 is sent and
        // null is returned.
        if( !SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_PUBLISH ) )
        {
            ResponseWriter.forbidden( resp );
            return null;
        }
        // Throws NullPointerException when no persistence was passed.
        Objects.requireNonNull( persistence );
        // Preview mode skips the unpublish but still answers with Publish(false).
        if( !previewMode )
        {
            persistence.unpublish();
        }
        // The onetime flag is always false for a withdrawal.
        return new Publish( false, guid, req, false );
    }

    /**
     * Returns the key of the help page for this command.
     *
     * @return the help page key
     */
    public String getHelpPageKey()
    {
        return "comparisonapi-guid-unpublishing";
    }
}
