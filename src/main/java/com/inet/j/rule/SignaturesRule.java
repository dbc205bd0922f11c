/*
 * Warns when a PDF signature field sits directly in a detail section. findProblems walks the
 * elements of every container from the report data itself instead of using the base class
 * traversal, and stops at the first finding, so at most one problem is returned. checkElement
 * holds the actual test and is also usable on single elements.
 */
package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.problemfinder.ProblemImpl;
import com.inet.problemfinder.messages.ReportMessages;
import com.inet.report.PdfSignatureField;
import com.inet.report.ReportElement;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.ReportContainer;

import java.util.LinkedList;
import java.util.List;

/**
 * Check for signature fields in detail section
 *
 */
public class SignaturesRule extends ElementRule {

    @Override
    public List<Problem> findProblems( ReportEngine report )
    {
        List<Problem> problems = new LinkedList<Problem>();
        if( report == null ) {
            return problems;
        }
        try {
            // Only direct elements of each container returned by the report data are visited.
            for( ReportContainer sec : report.reportData.getReportElements() ) {
                ReportElement[] elements = sec.getElements();
                for( ReportElement element : elements ) {

                    Problem p = checkElement(report, element);
                    if( p != null ) {
                        problems.add( p );
                        // The scan stops at the first signature field found in a detail section,
                        // so the list holds at most one problem.
                        return problems;
                    }
                    // An interrupted thread makes the method return null instead of a list, so
                    // callers must handle null.
                    if( Thread.currentThread().isInterrupted() ) {
                        // thread is interrupted throw everything away
                        return null;
                    }
                }
            }
        } catch( ReportException2 e ) {
            // A failure while listing containers is logged in debug mode and the problems found so
            // far are returned.
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( e );

            }
        }
        return problems;
    }

    @Override
    public String getTitle()
    {
        return ReportMessages.getMsg( "ProblemFinder.Rule.SignaturesInDetail.label" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Problem checkElement( ReportEngine report, ReportElement elem )
    {
        // Only PDF signature fields whose direct parent is a detail section container are
        // reported. Those in other sections return null.
        if( elem instanceof PdfSignatureField ) {
            Object parent = elem.getParent();
            if( parent instanceof ReportContainer ) {
                // type 2: detail section
                if( ( (ReportContainer)parent ).getType() == 2 ) {
                    String shortDescription = ReportMessages.getMsg( "ProblemFinder.Rule.SignaturesInDetail.warn" );
                    return new ProblemImpl( elem, Problem.Severity.WARNING, this, shortDescription, shortDescription );
                }
            }
        }
        return null;
    }
}
