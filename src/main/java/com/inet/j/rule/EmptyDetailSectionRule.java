/*
 * Warns about a detail section that takes up height but holds no elements while the report has a
 * data source with tables or database fields. checkSection scans the report's connections once per
 * call, then tests the section. Any ReportException2 is logged only in debug mode and yields null.
 */
package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.problemfinder.ProblemImpl;
import com.inet.problemfinder.messages.ReportMessages;
import com.inet.report.Datasource;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.ReportContainer;

import javax.swing.AbstractAction;

/**
 * Rule to query for empty detail sections with activ data source
 */
public class EmptyDetailSectionRule extends SectionRule {

    @Override
    public Problem checkSection( ReportEngine report, ReportContainer section )
    {
        try {
            int count = report.getDataSources().getConnectionCount();
            boolean hasSql = false;
            int tables = 0;
            // Only connections with a non-empty data source name count. Their table counts are
            // summed, and a single one sets hasSql.
            for( int i = 0; i < count; i++ ) {
                Datasource ds = report.getDataSources().getConnection( i );
                if( ds.getDataSourceName() != null && ds.getDataSourceName().length() > 0 ) {
                    // has data source
                    hasSql = true;
                    tables += ds.getTableCount();
                }
            }
            // type 2: detail section
            if( ( tables > 0 || ( hasSql && report.getFields().getDatabaseFieldCount() > 0 ) )
                && section.getType() == 2 && !section.isAutoSize()
                && ( section.getSortFormula() == null || section.getSortFormula().isEmpty() ) && section.getHeight() > 0
                && section.getElements().length == 0 ) {
                // All conditions had to hold: tables or database fields, a detail section, not
                // auto-size, no sort formula, height above zero and no elements. For example, an
                // empty detail section of height 0 or one with a sort formula is not reported.
                String section2 = ReportMessages.getGroupDescription( section );
                String message = ReportMessages.getMsg( "ProblemFinder.Rule.EmptyDetailSection.warn", section2 );
                return new ProblemImpl( section, Problem.Severity.WARNING, this, message, section2, (AbstractAction[])null );
            }
        } catch( ReportException2 e ) {
            // A failure while reading data sources or the section is only logged, and the method
            // falls through to return null.
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( e );
            }
        }
        return null;
    }

    @Override
    public String getTitle()
    {
        return ReportMessages.getMsg( "ProblemFinder.Rule.EmptyDetailSection.label" );
    }

}
