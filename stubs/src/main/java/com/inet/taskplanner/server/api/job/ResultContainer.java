// Stand-in for the platform's class com.inet.taskplanner.server.api.job.ResultContainer (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.job;

import com.inet.logging.LogManager;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The results of a run of a job, held in a list.
 */
public class ResultContainer implements JobResultContainer {

    private final List<Result> results;

    private final Map<String, String> properties;

    /**
     * @param results the results
     */
    public ResultContainer( List<Result> results ) {
        this( results, new HashMap<>() );
    }

    /**
     * @param results the results
     * @param properties the values of the placeholders of the job
     */
    public ResultContainer( List<Result> results, HashMap<String, String> properties ) {
        this.results = results;
        this.properties = properties;
    }

    @Override
    public List<ResultFlavor> getFlavors() {
        List<ResultFlavor> flavors = new ArrayList<>();
        for( Result result : results ) {
            for( ResultFlavor flavor : result.getFlavors() ) {
                if( !flavors.contains( flavor ) ) {
                    flavors.add( flavor );
                }
            }
        }
        return flavors;
    }

    @Override
    public List<Result> getResults( ResultFlavor flavor ) {
        List<Result> list = new ArrayList<>();
        for( Result result : results ) {
            if( result.getFlavors().contains( flavor ) ) {
                list.add( result );
            }
        }
        return list;
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public void cleanup() {
        for( Result result : results ) {
            try {
                result.cleanup();
            } catch( Exception ex ) {
                LogManager.getApplicationLogger().error( ex );
            }
        }
    }
}
