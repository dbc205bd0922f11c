/*
 * Removes a comparison through the persistence factory by its GUID and reports success with a
 * Delete element.
 */
package com.inet.pdfc.comparisonapi.command.guid;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.model.Delete;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.plugin.persistence.ComparePersistence;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Command that deletes a comparison.
 */
public class DeleteCommand extends com.inet.pdfc.comparisonapi.server.data.ComparisonGuidHandler
{

    /**
     * Create new delete compare command
     */
    public DeleteCommand()
    {
        super( "delete" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputElement buildOutput( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                 @Nullable ComparePersistence persistence, @Nullable GUID guid,
                                 @Nullable List<String> pathTokens, boolean previewMode ) throws IOException
    {
        // In preview mode nothing is removed, yet Delete(true) is still returned, so a preview
        // call shows the same answer as a real deletion.
        if( !previewMode )
        {
            // The comparison is found by GUID alone; the persistence argument passed to this
            // method is not used here.
            com.inet.pdfc.comparisonapi.ComparisonAPIHelper.getPersistenceFactory().remove( guid, true );
        }
        return new Delete( true );
    }

    /**
     * Returns the key of the help page for this command.
     *
     * @return the help page key
     */
    public String getHelpPageKey()
    {
        return "comparisonapi-guid-delete";
    }

}
