/*
 * Writes the sample dashboard file once. hasPendingTasks reports work while the file is missing,
 * and execute builds one entry per widget type and stores the entries as a JSON array. The step is
 * restricted to a single run, and the file is looked up again through the persistence on each
 * call.
 */
package com.inet.pdfc.server.setup;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates once the sample dashboard with the comparison widgets: the file "dashboard/sample.json" of the persistence
 * with the ID, type and settings of each widget.
 */
public class SampleDashboardSetupStep extends AutoSetupStep<EmptyStepConfig>
{

    private static final StepKey STEP_KEY = new StepKey( "pdfcSampleDashboard" );

    /** The widget types of the sample dashboard. */
    private static final String[] WIDGETS = { "pdfc.dashboard.widget.lastComparisons", "pdfc.dashboard.widget.job",
                    "pdfc.dashboard.widget.contingent", "pdfc.dashboard.widget.comparisonCount30days", "pdfc.dashboard.widget.diskSpaceUsage" };

    @Override
    public StepKey stepKey()
    {
        return STEP_KEY;
    }

    @Override
    public String getStepDisplayName()
    {
        return PDFCServerPlugin.MSG.getMsg( "pdfc.sampleDashboard.displayname" );
    }

    @Override
    public boolean hasPendingTasks()
    {
        // Once the file exists, whether this step wrote it or not, the step reports no pending
        // work.
        return !sampleDashboard().exists();
    }

    @Override
    public SetupStep.ExecutionRestriction getExecutionRestriction()
    {
        return SetupStep.ExecutionRestriction.ONLY_ONCE;
    }

    @Override
    public SetupStepPriority getPriority()
    {
        return new SetupStepPriority( 4720 );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config )
    {
        return () -> PDFCServerPlugin.MSG.getMsg( "pdfc.sampleDashboard.execInfo" );
    }

    @Override
    public void execute( EmptyStepConfig config, Map<String, String> parameters ) throws StepExecutionException
    {
        List<Map<String, Object>> widgets = new ArrayList<>();
        for( String type : WIDGETS )
        {
            // LinkedHashMap keeps the keys in insertion order: id, type, then settings, which
            // always starts as an empty map.
            Map<String, Object> widget = new LinkedHashMap<>();
            // Each widget gets a new GUID on every run.
            widget.put( "id", GUID.generateNew().toString() );
            widget.put( "type", type );
            widget.put( "settings", new LinkedHashMap<>() );
            widgets.add( widget );
        }
        try
        {
            sampleDashboard().setString( new Json().toJson( widgets ) );
        }
        catch( UncheckedIOException e )
        {
            // An UncheckedIOException from writing is turned into a StepExecutionException with
            // the same message and cause.
            throw new StepExecutionException( e.getMessage(), e );
        }
    }

    private static PersistenceEntry sampleDashboard()
    {
        // The same path serves hasPendingTasks and execute, so the check and the write look at one
        // entry.
        return Persistence.getInstance().resolve( "dashboard/sample.json" );
    }
}
