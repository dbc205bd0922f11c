/*
 * Reports data tables that take part in no join and, when there are none, join problems of the
 * database as a whole. findProblems replaces SectionRule's per-section scan. It gathers the table
 * aliases of all connections, removes each alias named as the source or target of a configured
 * join, and reports every alias left over as an ERROR. Only when none are left does it ask the
 * data sources whether the tables are fully joined and whether they are chain joined, adding one
 * ERROR for each condition found.
 */
package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.problemfinder.Problem.ProblemOrigin;
import com.inet.problemfinder.Problem.Severity;
import com.inet.problemfinder.ProblemImpl;
import com.inet.problemfinder.messages.ReportMessages;
import com.inet.report.DatabaseTables;
import com.inet.report.Join;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.ReportContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Detects Tables which are not joined in the database.
 */
public class UnlinkedTablesRule extends SectionRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Problem> findProblems( final ReportEngine engine ) {
        List<Problem> problems = new LinkedList<Problem>();
        if( engine == null )
            return problems;
        try {
            DatabaseTables dbt = engine.getDataSources();
            List<String> allTables = new ArrayList<String>( 20 );
            for( int i = 0; i < dbt.getConnectionCount(); i++ ) {
                // Aliases from every connection go into one list, so an alias that appears in
                // several connections stays as separate entries.
                allTables.addAll( Arrays.asList( dbt.getConnection( i ).getTableAliases() ) );
            }
            // Fewer than two tables need no join, so nothing is reported.
            if( allTables.size() < 2 )
                return problems;
            Vector<Join> configuredJoins = dbt.getJoinsCopy();
            for( Join join : configuredJoins ) {
                // List.remove(Object) drops only the first equal entry, so an alias listed twice
                // keeps one copy unless another join also names it.
                allTables.remove( join.getSourceAlias() );
                allTables.remove( join.getTargetAlias() );
            }
            // E.g. aliases A, B and C with a single join from A to B leave C, giving one problem.
            for( String tableName : allTables ) {
                String msg = ReportMessages.getMsg( "ProblemFinder.Rule.UnlinkedTables.warn", tableName );
                // These problems point to ProblemOrigin.DATATABLE rather than to a report element.
                problems.add( new ProblemImpl( ProblemOrigin.DATATABLE, Severity.ERROR, this, msg, msg ) );
            }
            // further checks only if no unlinked table was found
            if( problems.isEmpty() ) {
                if( !dbt.isFullyJoined() ) {
                    String msg = ReportMessages.getMsg( "ProblemFinder.Rule.UnlinkedTables.warn2" );
                    problems.add( new ProblemImpl( ProblemOrigin.DATABASE, Severity.ERROR, this, msg, msg ) );
                }
                // Unlike the full-join check above, this one reports when the method returns true.
                if( dbt.isChainJoined() ) {
                    String msg = ReportMessages.getMsg( "ProblemFinder.Rule.UnlinkedTables.warn3" );
                    problems.add( new ProblemImpl( ProblemOrigin.DATABASE, Severity.ERROR, this, msg, msg ) );
                }
            }
        } catch( ReportException2 e ) {
            // Failures are logged only in debug mode; any problems added before the failure are
            // still returned.
            if( ReportHelper.isDebug() )
                ReportHelper.debug( e );
        }
        return problems;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return ReportMessages.getMsg( "ProblemFinder.Rule.UnlinkedTables.label" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Problem checkSection( final ReportEngine engine, final ReportContainer section ) {
        // Returns null for every section; all checks in this class run in findProblems, which does
        // not call this method.
        return null;
    }
}
