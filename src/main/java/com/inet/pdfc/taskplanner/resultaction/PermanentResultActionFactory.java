/*
 * Describes the keep-permanently action to the task planner. It offers one text field for the
 * title, shows the title in the summary and accepts only GUID_FLAVOR results. It builds a
 * GuidResultAction from the stored title.
 */
package com.inet.pdfc.taskplanner.resultaction;

import com.inet.id.GUID;
import com.inet.pdfc.taskplanner.utils.ComparisonMessages;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Factory of the action that keeps the comparisons of a job permanently, see {@link GuidResultAction}
 */
public class PermanentResultActionFactory extends ResultActionFactory<GuidResultAction>
{
    /**
     * The title of the kept comparisons
     */
    public static final String KEY_TITLE = "comparison.title";

    /**
     * Registered under the name that the help page of this action looks up
     */
    public PermanentResultActionFactory()
    {
        super( "result.pdfc.permanently" );
    }

    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition )
    {
        // The action declares support only for GUID results, the flavor that GuidResultAction
        // reads.
        return Arrays.asList( GuidResultAction.GUID_FLAVOR );
    }

    @Override
    public ResultActionInfo getInformation( GUID userGUID )
    {
        List<Field> fields = new ArrayList<>();
        // The field uses KEY_TITLE, the same key that getSummary and createInstanceFrom read from
        // the definition.
        TextField title = new TextField( KEY_TITLE, ComparisonMessages.getMsg( "action.permanent.title" ) );
        title.setPlaceholder( ComparisonMessages.getMsg( "action.permanent.title.placeholder" ) );
        fields.add( title );
        // The icon is loaded from the class path; getResource returns null if it is missing.
        return new ResultActionInfo( getExtensionName(), ComparisonMessages.getMsg( "action.permanent.displayname" ),
                                     ComparisonMessages.getMsg( "action.permanent.description" ),
                                     getClass().getResource( "/com/inet/pdfc/taskplanner/pdfc_32.png" ), "taskplanner.action.store", fields );
    }

    @Override
    protected void validate( ResultActionDefinition definition, GUID userGUID )
    {
        // every title is valid, an empty one keeps the comparisons under their GUID
    }

    @Override
    public SummaryInfo getSummary( ResultActionDefinition definition )
    {
        List<SummaryEntry> entries = new ArrayList<>();
        String title = definition.getProperty( KEY_TITLE );
        // Without a title the summary is empty, since the comparisons then keep their GUID as
        // title.
        if( title != null && !title.isEmpty() )
        {
            entries.add( new SummaryEntry( ComparisonMessages.getMsg( "action.permanent.title" ), title ) );
        }
        return new SummaryInfo( entries );
    }

    @Override
    protected GuidResultAction createInstanceFrom( ResultActionDefinition definition )
    {
        // The property may be null or empty; GuidResultAction then titles each comparison with its
        // GUID.
        return new GuidResultAction( definition.getProperty( KEY_TITLE ) );
    }
}
