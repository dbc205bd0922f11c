package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.ReportContainer;

import java.util.LinkedList;
import java.util.List;

/**
 * This rule executes for each section.
 */
public abstract class SectionRule implements ProblemRule {

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Problem> findProblems( final ReportEngine engine ) {
        // A null engine gives an empty list. Null means only that the thread was interrupted.
        List<Problem> problems = new LinkedList<Problem>();
        if( engine == null )
            return problems;
        try {
            // Each data field section goes to checkSection and adds at most one problem.
            for( ReportContainer section : engine.reportData.getReportElements() ) {
                Problem problem = checkSection( engine, section );
                if( problem != null )
                    problems.add( problem );
                if( Thread.currentThread().isInterrupted() )
                    return null;
            }
        } catch( ReportException2 e ) {
            // A read failure returns the problems found so far.
            if( ReportHelper.isDebug() )
                ReportHelper.debug( e );
        }
        return problems;
    }

    /**
     * Execute the test of a section.
     * 
     * @param engine the current report.
     * @param section the section to test.
     * @return null or the detected problem.
     */
    public abstract Problem checkSection( ReportEngine engine, ReportContainer section );

}
