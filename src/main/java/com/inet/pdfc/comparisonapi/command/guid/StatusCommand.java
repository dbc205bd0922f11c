/*
 * Reads the stored compare state of a comparison and returns its progress, state and error as a
 * Status element.
 */
package com.inet.pdfc.comparisonapi.command.guid;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.Status;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.CompareState;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Command that returns the current status of the comparison.
 */
public class StatusCommand extends com.inet.pdfc.comparisonapi.server.data.ComparisonGuidHandler
{

    /**
     * Create new status command
     */
    public StatusCommand()
    {
        super( "status" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputElement buildOutput( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                 @Nullable ComparePersistence persistence, @Nullable GUID guid,
                                 @Nullable List<String> pathTokens, boolean previewMode ) throws IOException
    {
        // The persistence argument is used without a null check, so the caller must supply it for
        // this command.
        CompareState compareState = persistence.getCompareState();
        State state = compareState.getState();
        // CLOUDCOMPARE is reported to the client as COMPARING; every other state is passed on
        // unchanged, so CLOUDCOMPARE never appears in this response.
        if( state == State.CLOUDCOMPARE )
        {
            state = State.COMPARING;
        }
        // Progress and error are taken from the same CompareState object that supplied the state.
        return new Status( compareState.getProgress(), state, compareState.getError() );
    }

    /**
     * Returns the key of the help page for this command.
     *
     * @return the help page key
     */
    public String getHelpPageKey()
    {
        return "comparisonapi-guid-status";
    }

}
