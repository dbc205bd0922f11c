/*
 * Sums the fixed heights of all page header and page footer sections and reports one error when
 * that sum exceeds the page height minus the top and bottom margins. findProblems does the whole
 * check in one pass over the report, so checkSection is not used. Sections with a sort formula or
 * auto-size are left out of the sum, and a missing page header or footer area contributes nothing.
 */
package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.problemfinder.ProblemImpl;
import com.inet.problemfinder.messages.ReportMessages;
import com.inet.report.Area2;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.ReportSettings;
import com.inet.report.ReportContainer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Rule that validates that the pageHeader and pageFooter do not use more than the available space on the page.
 */
public class PageHeaderFooterSizeRule extends SectionRule {

    /**
     * Returns an empty list when the report is null or when no overflow is found. At most one
     * problem is added.
     */
    @Override
    public List<Problem> findProblems( ReportEngine report )
    {
        List<Problem> problems = new LinkedList<Problem>();

        if( report == null ) {
            return problems;
        }
        try {
            ReportSettings format = report.getPageFormat();
            // For example, a page height of 16000 with margins of 1000 each leaves 14000 for all
            // header and footer sections together.
            int availableHeight = format.getPageHeight() - format.getMarginBottom() - format.getMarginTop();

            int usedHeight = 0;

            List<ReportContainer> fieldList = new ArrayList<ReportContainer>();
            List<Area2> areas = new ArrayList<Area2>();
            // area 1: page header, area 4: page footer
            areas.add( report.getArea( 1 ) );
            areas.add( report.getArea( 4 ) );

            // Some reports have no page header or page footer area, so null areas are skipped
            // instead of failing.
            for( Area2 pageArea : areas ) {
                // some reports do not have the page header, page footer sections.
                if( pageArea != null ) {
                    int sectionCount = pageArea.getSectionCount();
                    for( int i = 0; i < sectionCount; i++ ) {
                        ReportContainer section = pageArea.getSection( i );
                        // Sections with a sort formula or auto-size are excluded, since their
                        // height is not a fixed amount to count.
                        if( ( section.getSortFormula() == null || section.getSortFormula().isEmpty() ) && !section.isAutoSize() ) {
                            fieldList.add( section );
                        }
                    }
                }
            }

            for( ReportContainer section : fieldList ) {
                usedHeight += section.getHeight();

            }

            // The test is strict: with 14000 available, a total of exactly 14000 passes and 14001
            // fails.
            if( usedHeight > availableHeight ) {
                // The problem is attached to the page header area even when the footer causes the
                // overflow, and its description is empty.
                Problem pageFinderProblem = new ProblemImpl( report.getArea( 1 ),
                                                             Problem.Severity.ERROR,
                                                             this,
                                                             ReportMessages
                                                                 .getMsg( "ProblemFinder.Rule.PageHeaderFooterTooLarge.warn" ),
                                                             "" );
                problems.add( pageFinderProblem );
            }
        } catch( ReportException2 e ) {
            // Page format or area lookup failures are logged in debug mode only, and the list
            // built so far is returned.
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( e );

            }
        }
        return problems;
    }

    /**
     * Always throws, so any caller must use findProblems for this rule.
     */
    @Override
    public Problem checkSection( ReportEngine report, ReportContainer section )
    {
        // not used here, problems are created in the findProblems method
        throw new UnsupportedOperationException( "single section check not used here, as findEroors is overridden." );
    }

    @Override
    public String getTitle()
    {
        return "";
    }

}
