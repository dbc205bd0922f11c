package com.inet.report.biff;

import com.inet.report.PromptRequestException;
import com.inet.report.ReportEngine;
import com.inet.report.ReportEnvironment;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.ReportPropertyConfigurer;
import com.inet.report.ReportRefresher;
import com.inet.report.cache.CacheReportFactory;

import java.util.Properties;

/**
 * Opens a report with definition from the given <code>Properties</code>.
 */
public class ReportOpener
{

    /**
     * Creates a <code>ReportEngine</code> with the given <code>CacheReportFactory</code> and configures it with the
     * given configurator.
     *
     * @param properties contains all parameters
     * @param configurator configure a report with properties
     * @param factory factory to create the report
     * @param context the context
     * @return the report
     * @throws ReportException2 if the report can't be created or the configurator fails
     */
    public static ReportEngine createReport( Properties properties, ReportPropertyConfigurer configurator, CacheReportFactory factory, Object context ) throws ReportException2
    {
        // The factory builds the report from the same properties that the configurator and the
        // refresh check read below.
        ReportEngine report = factory.createReport( properties );
        // Check the report properties ...
        if( configurator != null )
        {
            // The configurator only runs when one is given; without it the report is returned as
            // the factory built it.
            try
            {
                configurator.configureWithContext( report, properties, context );
            }
            catch( ReportException2 e )
            {
                // an error in the configurator => show this error
                // and do not open the report
                ReportHelper.printStackTrace( e );
                // A ReportException2 from the configurator is rethrown, so the caller gets no
                // report. Any other Throwable is only logged, and the report is still returned.
                throw e;
            }
            catch( Throwable e )
            {
                if( ReportHelper.isWarning() )
                {
                    ReportHelper.warn( "Could not check properties:" ); //$NON-NLS-1$
                }
                ReportHelper.printStackTrace( e );
            }
        }

        // Only the "rfsh" command sets a finished engine back to ready, so the report runs again. This runs after
        // configuration.
        if( "rfsh".equals( properties.getProperty( "cmd" ) ) ) //$NON-NLS-1$ //$NON-NLS-2$
        {
            report.resetStateIfNeeded();
        }

        return report;
    }

    /**
     * Copies the properties of the report to the report root and if promptIfNeeded is true prepares for prompting.
     *
     * @param report the report whose properties are applied
     * @param promptIfNeeded if true the report is prompted.
     * @throws ReportException2 in case that a report couldn't show
     * @throws PromptRequestException is thrown to signal that there are additional parameter needed and therefore the
     *             report can't be shown
     */
    public static void applyProperties( ReportEngine report, boolean promptIfNeeded ) throws ReportException2, PromptRequestException
    {
        Properties properties = report.getProperties();
        // This may throw PromptRequestException when further parameters are needed before the
        // report can be shown.
        ReportRefresher.promptIfNeeded( ReportEnvironment.getReportRoot( report ), properties, promptIfNeeded );
    }
}
