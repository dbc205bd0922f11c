package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.problemfinder.ProblemImpl;
import com.inet.problemfinder.messages.ReportMessages;
import com.inet.report.ReportElement;
import com.inet.report.ReportEngine;
import com.inet.report.ReportContainer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Element should be added to the pageFooter section with maximum size of section and no down moving is allowed.
 */
public class PageFooterCanGrowRule extends ElementRule {

    @Override
    protected Problem checkElement( ReportEngine report, final ReportElement element )
    {
        // The parent is cast without a check, so every element passed in must sit directly in a
        // ReportContainer.
        ReportContainer sec = (ReportContainer)element.getParent();
        // type 4: page footer section
        if( sec.getType() != 4 || !element.isSuppressIfDuplicate() ) {
            return null;
        }

        // The autofix clears suppress-if-duplicate and also removes the summary formula.
        AbstractAction action = new AbstractAction( ReportMessages.getMsg( "ProblemFinder.Rule.PageFooterCanGrow.AutofixDetail" ) ) {

            @Override
            public void actionPerformed( ActionEvent arg0 )
            {
                element.setSuppressIfDuplicate( false );
                element.setSummaryFormula( null );
            }
        };
        Problem.Severity severity = Problem.Severity.WARNING;
        // In a suppressed page footer section the problem is only info.
        if( sec.isAutoSize() ) {
            severity = Problem.Severity.INFO;
        }
        String e = ReportMessages.describeElement( element );
        String message = ReportMessages.getMsg( "ProblemFinder.Rule.PageFooterCanGrow.warn", e );
        return new ProblemImpl( element, severity, this, message, e, action );
    }

    @Override
    public String getTitle()
    {
        return ReportMessages.getMsg( "ProblemFinder.Rule.PageFooterCanGrow.label" );
    }
}
