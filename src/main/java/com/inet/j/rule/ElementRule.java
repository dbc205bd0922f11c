package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.report.ReportElement;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.ReportContainer;

import java.util.LinkedList;
import java.util.List;

/**
 * This rule checks for a simple element problem without more informations.
 */
abstract public class ElementRule implements ProblemRule {
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Problem> findProblems( ReportEngine engine ) {
        // A null engine yields an empty list, not null. Null is kept for an interrupted thread, as
        // ProblemRule documents.
        List<Problem> problems = new LinkedList<Problem>();
        if( engine == null )
            return problems;
        try {
            List<ReportContainer> list = engine.reportData.getReportElements();
            for( ReportContainer section : list ) {
                ReportElement[] elements = section.getElements();
                for( ReportElement element : elements ) {
                    Problem problem = checkElement( engine, element );
                    if( problem != null )
                        problems.add( problem );
                    // Checked after every element, so an interruption throws away the problems
                    // found so far rather than returning a partial list.
                    if( Thread.currentThread().isInterrupted() )
                        return null;
                }
            }
        } catch( ReportException2 e ) {
            // A read failure ends the scan, and the problems collected up to that point are still
            // returned.
            if( ReportHelper.isDebug() )
                ReportHelper.debug( e );
        }
        return problems;
    }

    /**
     * For any report section this method is called for all contained report elements. If the statement is true an
     * corresponding problem can be returned or null.
     * 
     * @param engine the report.
     * @param element the element of the report.
     * @return the problem or null if no problem is available.
     */
    protected abstract Problem checkElement( ReportEngine engine, ReportElement element );
}
